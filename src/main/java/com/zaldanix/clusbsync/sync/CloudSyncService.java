/*
 * Runs cloud sync as an Android service. The static startSync or startSync26 record the start type
 * in a shared static field and start the service with a reason extra. Each start command first
 * posts a foreground notification on SDK 26 and up, then hands the intent to sync() on a new
 * thread. sync() checks app state and, if this instance is not already syncing, runs a CloudSync
 * on its own worker thread under a partial wake lock. When that thread finishes, onSyncComplete
 * rebuilds local events, alarms and widgets, the service stops itself, and a follow-up sync may be
 * queued. On SDK 26 and up a CloudSyncCheckTask polls the service and drops the notification once
 * syncing ends, and onDestroy can relaunch the service in foreground mode.
 */
package com.zaldanix.clusbsync.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudSyncService extends Service 
{
	public static final String TAG = "CloudSyncService";
	
    /**
     * One-letter codes for what started a sync. Only SYNC_START_PUSH changes behavior here: it
     * triggers the push-enabled check and sets the reconnect flag after a result of 9001.
     */
    public static final char SYNC_START_UNKNOWN = 'U';
    public static final char SYNC_START_AUTO    = 'A';
    public static final char SYNC_START_MANUAL  = 'M';
    public static final char SYNC_START_NETWORK = 'N';
    public static final char SYNC_START_PUSH    = 'P';
    public static final char SYNC_START_XMPP    = 'X';
    /**
     * Static, so it outlives a destroyed instance. startSync and startSync26 write it before
     * starting the service, and onDestroy reuses it when relaunching.
     */
    public static char m_syncStart = SYNC_START_UNKNOWN;
    /**
     * Set in onCreate and on each start command, and cleared in onDestroy.
     */
    public static CloudSyncService Instance = null;
    
    public static final String EXTRA_SYNC_REASON = "syncReason";
    
    public interface CloudSyncServiceCallback 
    {
        void onCreate();
        void onSyncStart();
        void onSyncComplete(int iResult);
    }
    /**
     * Progress callback handed to each new CloudSync. setSyncCallback also applies it to a sync
     * already running.
     */
    private CloudSync.Callback m_cCloudCallback    = null;
    /**
     * Static, so a listener can be registered before any instance exists. It is told about create,
     * sync start and sync completion.
     */
    private static CloudSyncServiceCallback m_cSyncServiceCallback = null;

    /**
     * True from the moment a CloudSync is built until its worker thread finishes or throws. sync()
     * uses it to choose between starting a sync and setting m_bSyncAgainAfterSync, and
     * CloudSyncCheckTask polls it through isSyncing().
     */
    private boolean       m_bSyncing        = false;
    private CloudSync     m_cCloudSync      = null;
    /**
     * Acquired in sync() only when null. It is released and nulled by the worker thread or by
     * stopService.
     */
    private PowerManager.WakeLock m_cWakeLock = null;
    private Thread        m_threadSyncCloud = null;
    private boolean       m_bSyncAgainAfterSync = false;  // If we try and start another sync while syncing, set this flag and start another sync when this one completes
    
    /**
     * Creation time in milliseconds, compared against the 5000 ms threshold in sync().
     */
    protected long m_lServiceStartTime = 0;
    /**
     * Set by sync() just before stopSelf. onDestroy reads it, clears it and relaunches through
     * startSync26.
     */
    protected boolean m_bRestartService = false;
    
    private CloudSyncCheckTask SyncCheckTask = null;
    
    /**
     * True while the notification posted by beginForeground26 is up. It is reset on each start
     * command and by endForeground26, and CloudSyncCheckTask reads it to decide whether it must
     * take the notification down.
     */
    protected boolean m_bStartedForeground = false;

	@Override
	public void onCreate() 
	{
	    super.onCreate();

	    // Keep this singleton
	    Instance = this;
	    
	    m_lServiceStartTime = System.currentTimeMillis();

        // Runs after Instance and the start time are set, so a listener reacting here already sees
        // this instance through Instance.
        if (m_cSyncServiceCallback != null)
        {
            m_cSyncServiceCallback.onCreate();
        }        
	}
	
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        try
        {
            Log.d(TAG, "onDestroy()");
            // stopService cancels any running CloudSync, waits up to one second for its thread,
            // cancels the watchdog task and releases the wake lock.
            stopService();
        }
        catch(Exception e)
        {
            Log.e(TAG, "onDestroy()", e);
        }

        // Clear singleton
        Instance = null;

        Log.d(TAG, "onDestroy() completed");

        // The relaunch passes a null reason, so the next sync logs its reason as Unknown.
        if (m_bRestartService)
        {
            m_bRestartService = false;
            try
            {
                startSync26(getContext(), m_syncStart, null);
            }
            catch(Exception e)
            {
                Log.e(TAG, "onDestroy() failed to restart service", e);
            }
        }
    }
    
    /**
     * Returns null, so the service can only be started, not bound.
     */
    public IBinder onBind(Intent intent)
    {
        return null;
    }

	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startId)
    {
		Log.d(TAG, "onStart()");
		super.onStart(intent, startId);

        // Keep singleton
        Instance = this;
        
        // Does the same work as onStartCommand: resets the foreground flag and routes the intent
        // to handleCommand.
        m_bStartedForeground = false;

        // Handle the command being sent to the service
		handleCommand(intent);
    }

	@Override
    public int onStartCommand(Intent intent, int iFlags, int iStartID)
    {
		Log.d(TAG, "onStartCommand()");
		
        // Keep singleton
        Instance = this;
        
        m_bStartedForeground = false;

        // Handle the command being sent to the service
		handleCommand(intent);

        // START_STICKY lets the system recreate a killed service with a null intent. sync()
        // ignores that intent, but only after the daily backup check.
        return START_STICKY;
    }

	/**
	 * The notification is posted on the calling thread before any sync work starts. A service
	 * launched with startForegroundService must call startForeground soon after it starts.
	 */
	private void handleCommand(final Intent intent)
	{
    	if (App.GetSdkVersion() >= 26)
    	{
    		beginForeground26();
    	}
        
        // A new thread is made for each command. Because sync() is synchronized, overlapping
        // commands run one after another.
        Thread threadSyncCloud = new Thread(new Runnable() 
        {
            public void run() 
            {
            	sync(intent);
            }
        });            
        threadSyncCloud.start();
	}
	
	/**
	 * Decides whether a command runs a sync, restarts the service or is dropped. The guards run in
	 * this order: an app-wide sync in progress, the 5-second restart rule on SDK 26 and up, app
	 * and database setup, a non-empty username, then the local m_bSyncing flag.
	 */
	private synchronized void sync(Intent intent)
	{
        try
        {
    		if (DejaLink.isSyncInProgress())
    		{
                Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync (2)");    		    
    			return;
    		}    
        
        	// Restart the service so it can run as a foreground service
    		if (App.GetSdkVersion() >= 26)
    		{
    			// Make sure we have waited a few seconds so we are sure we can restart
    			if (System.currentTimeMillis() - m_lServiceStartTime >= 5000)
    			{
    				// Example: a command 6000 ms after onCreate gives 6000 >= 5000, so the service
    				// flags a restart and stops itself. onDestroy then relaunches it, and the new
    				// instance, under 5000 ms old, goes on to sync.
    				Log.d(TAG, "sync() Restarting service so it can be a foreground service");
            		m_bRestartService = true;
            		
                	try
                	{
                		// stopSelf leads to onDestroy, which reads m_bRestartService, so the flag
                		// has to be set before this call.
                		this.stopSelf();
                	}
                	catch(Exception e)
                	{
                    	Log.e(TAG, "sync() stopSelf()", e);
                	}

            		return;
    			}
    		}
    		
    		// Make sure the app is initialized
    		App.initialize(this);
    		App.verifyLogging(this);

        	// Make sure our database was initialized
    		if (App.DB == null)
    		{
    	    	// App.initialize can leave DB null. Without a database the command is ignored.
    	    	Log.d(TAG, "sync() - Unable to sync, unable to open internal database");
    	    	return;
    		}
    		
	    	// If no user entered, return
	    	String strUsername = App.getPrefStr(getContext(), "cloudUsername", "");
	        if (strUsername == null || strUsername.length() == 0)
	        {
	            Log.d(TAG, "sync() Cloud username not set, skipping");
	    	    return;
	        }
    		
    		// Only start a new sync if one is not already running
    		if (!m_bSyncing)
    		{
        	    // Make sure we have done this last backup today
        	    if (!BackupHelper.isLatestBackupForToday(this))
        	    {
        	        // The backup runs before the intent is checked, so a sticky restart with a
        	        // null intent can still make one.
        	        BackupHelper.backupDatabase(this);
        	    }

        	    // Log so we can confirm service is running it's onStartCommand()
    	        Log.logIntent(intent, TAG + ".sync()");

    	        if (intent == null)
	            {
                    Log.d(TAG, "No intent available, ignoring since likely a restarted service");
	                return;
	            }
    	        
    		    if (m_cSyncServiceCallback != null)
    		    {
                    Log.d(TAG, "onSyncStart()");
    		        m_cSyncServiceCallback.onSyncStart();
    		    }

    		    Log.d(TAG, "sync() " + m_syncStart);
    		    
    		    // If started via push sync, make sure push sync is still enabled before syncing
    		    if (m_syncStart == SYNC_START_PUSH && !App.isCloudPushSync(getContext()))
    		    {
    	            // A push-started sync is rechecked against the current push setting at run
    	            // time.
    	            Log.d(TAG, "sync() skipping, started by push sync but push sync is disabled");
    		        return;
    		    }

        	    // The reason becomes Unknown both when there is no intent and when the extra is
        	    // missing or null.
        	    String strSyncReason = "Unknown";
        	    if (intent != null)
        	    {
					strSyncReason = intent.getStringExtra(CloudSyncService.EXTRA_SYNC_REASON);
        	    }
        	    if (strSyncReason == null)
        	    {
        	        strSyncReason = "Unknown";
        	    }
                Log.d(TAG, "Sync Reason: " + strSyncReason);
                Log.logToFile("log_syncs.txt", "CloudSync syncing, reason: " + strSyncReason);
        	    
                // Make sure we are not autostarting again
    		    m_bSyncing = true;
    		    // Each sync gets a fresh CloudSync that carries the current progress callback.
    		    m_cCloudSync = new CloudSync(this);
    		    m_cCloudSync.m_cSyncCallback = m_cCloudCallback;
    		    
        		if (m_cWakeLock == null)
        		{
            		PowerManager cPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            		// A partial wake lock keeps the CPU running with the screen off until a
            		// release. Creating it only when null keeps it from being acquired twice.
            		m_cWakeLock = cPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clusbsync:CL Tag");
            		m_cWakeLock.acquire();
        		}

		    	// Create the sync thread and start it
		    	m_threadSyncCloud = new Thread() 
		        {
					// Runs the sync and reports the result, then clears m_bSyncing, stops the
					// service and releases the wake lock. After that it adjusts the reconnect flag
					// and may queue a follow-up sync.
					public void run() 
					{
						Log.d(TAG, "sync() thread start");

						// Stays 9999 when stopService has already nulled m_cCloudSync, so neither
						// the 9001 branch nor the 0 branch runs.
						int iSyncResult = 9999;
						
						try
						{
							if (m_cCloudSync != null)
							{
	                            iSyncResult = m_cCloudSync.sync();
	                            // onSyncComplete runs before m_bSyncing is cleared, so a command
	                            // that arrives during the rebuild becomes a queued follow-up
	                            // rather than a parallel sync.
	                            onSyncComplete(iSyncResult);
							}
							m_bSyncing = false;
							stopSelf();
							
							if (m_cWakeLock != null)
							{
								m_cWakeLock.release();
								m_cWakeLock = null;
							}

					    	Log.d(TAG, "sync() thread end");
	
					    	// On a connection error during a push sync, flag a sync for when the connection returns
					    	if (iSyncResult == 9001)
					    	{
					    		if (m_syncStart == SYNC_START_PUSH)
					    		{
						    		// Stored as a long of 1. Only a result of exactly 0 clears it,
						    		// so other failures leave it unchanged.
						    		App.setPrefLong(getContext(), "cloudSyncOnConnect", 1);
						    	    Log.d(TAG, "Setting SyncOnConnect flag to trigger a sync later, since connection error this push sync");
					    		}
					    	}
					    	else if (iSyncResult == 0) // don't call this for rejected logins!
					    	{
					    		// Clear due to connection error, now that we connected again
					    		App.setPrefLong(getContext(), "cloudSyncOnConnect", 0);
					    	}
					    	
					    	// Since we got new data, sync again to push any new data since we just got
					    	if (m_bSyncAgainAfterSync)
					    	{
					    	    Log.d(TAG, "Starting another sync as this one finishes");
					    		m_bSyncAgainAfterSync = false;
					    		// The follow-up goes through startSync with the unknown start
					    		// type, which overwrites m_syncStart and issues a new service
					    		// command.
					    		CloudSyncService.startSync(getContext(), CloudSyncService.SYNC_START_UNKNOWN, "sync() again");
					    	}
						}
						catch (Exception e)
						{
					    	// On an exception the service is not stopped and no follow-up starts;
					    	// only the flag and the wake lock are reset.
					    	Log.e(TAG, "sync() thread exception", e);
					    	m_bSyncing = false;
					    	if (m_cWakeLock != null)
					    	{
					    		m_cWakeLock.release();
					    		m_cWakeLock = null;
					    	}
						}
						
				    	// Reached after both the normal path and the exception path.
				    	if (App.GetSdkVersion() >= 26)
				    	{
				    		endForeground26();
				    	}
				    }
		        };
	    	    	
		        // Start up to handle stuff in the background
		        m_threadSyncCloud.setPriority(3);
		        // Priority 3 is below Thread.NORM_PRIORITY (5), so the sync yields to
		        // normal-priority work.
		        m_threadSyncCloud.start();
    		}
    		else
    		{
                // If already syncing, set a flag so we can sync again as soon as the current sync completes, since we probably have new data to push
    			m_bSyncAgainAfterSync = true;
                // Only one follow-up is remembered, so several commands during a sync still lead
                // to a single extra sync.
                Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync");
    		}
        }
        catch(Exception e)
        {
        	Log.e(TAG, "sync()", e);
        }
	}
	
    /**
     * Brings local data up to date using the change counters on CloudSync. Example: calendar 3 and
     * tasks 2 rebuilds holiday events, recomputes event local times and sets the next alarm once.
     * Calendar 0 and tasks 2 only sets the next alarm. An exception stops the remaining steps.
     */
    protected void onSyncComplete(int iResult) 
    {
        Log.d(TAG, "onSyncComplete(" + iResult + ")");

        String strSyncResult = "sync failed";
        if (iResult == 0)
        {
            strSyncResult = "sync successful";
        }
        
        try
        {
            Log.d(TAG, "onSyncCompleted() " + strSyncResult);
            
            // Rebuild internal events and alarms from the synced data
        	if (App.DB == null)
        	{
        		// If the database stays null, the rebuilds are skipped. Contact groups, the
        		// listener, auto-sync scheduling and widgets still run.
        		App.initialize(getContext());
        	}
        	if (App.DB != null)
        	{
        		if (CloudSync.iContactChangesFromCloud > 0)
        		{
            		App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
        		}
        		
        		if (CloudSync.iCalendarChangesFromCloud > 0)
        		{
        			App.DB.rebuildHolidayInternalEvents();
        		}
        	    
        	    // Rebuild alarms on scheduler if we received any new appointments or tasks from cloud
                if (CloudSync.iCalendarChangesFromCloud > 0)
                {
                    AlarmDatabase.logAlarm("CloudSyncService", "Verifying events alarms due to cloud sync completing");
                    App.DB.updateEventLocalTimes();
                    App.DB.setNextAlarm();
                }
                else if (CloudSync.iTaskChangesFromCloud > 0)
                {
                    AlarmDatabase.logAlarm("CloudSyncService", "Rebuilding task alarms due to cloud sync completing");
                    App.DB.setNextAlarm();
                }
                
                // These run after every completed sync that has an open database, whatever the
                // counters say.
                App.DB.createPriorityString();
                
                App.DB.restoreRingtones();
                App.DB.updateOldCompletedEvents();
            }

            // Contact groups are created only when the result is 0.
            if (iResult == 0)
            {
            	// Create ContactGroup entries for groups that have ever been part of a contact
            	ContactsSync.createAllContactGroups(getContext());
            }
            
            if (m_cSyncServiceCallback != null)
            {
                m_cSyncServiceCallback.onSyncComplete(iResult);
            }
            
        	// Reschedule next auto sync
    		DejaLink.scheduleNextAutoSync(this);

    		// Widgets always update. The second argument is true only when calendar data changed.
    		WidgetHelper.updateWidgets(this, CloudSync.iCalendarChangesFromCloud > 0);
        }
        catch(Exception e)
        {
            Log.e(TAG, "onSyncComplete()", e);
        }
    }
    
    /**
     * Reports only this instance's flag, not the app-wide state checked in sync().
     */
    public boolean isSyncing()
    {
        return m_bSyncing;
    }

    /**
     * Cancels the running CloudSync and waits at most 1000 ms for its thread. It then cancels the
     * watchdog, releases the wake lock and stops the service. If the cancel or the join throws, it
     * calls stop on the thread as a last resort.
     */
    public void stopService()
    {
        Log.d(TAG, "stopService()");
        
        try 
        {
            if (m_threadSyncCloud != null)
            {
                if (m_cCloudSync != null)
                {
                    m_cCloudSync.cancel();
                    // A worker that has not yet read this field then skips the sync and keeps the
                    // result 9999.
                    m_cCloudSync = null;
                }
                
                // Wait for it to exit
                m_threadSyncCloud.join(1000);
                m_threadSyncCloud = null;
            }
            
            try
            {
                if (SyncCheckTask != null && !SyncCheckTask.isCancelled())
                {
                    Log.d(TAG, "stopService() Canceling SyncCheckTask");
                	// cancel(true) interrupts the task thread, so a sleep in its loop throws and
                	// the loop ends in its catch block. isCancelled() also becomes true at once.
                	SyncCheckTask.cancel(true);
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "stopService() failed to stop SyncCheckTask", e);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "stopService()", e);
            if (m_threadSyncCloud != null)
            {
                try
                {
                    m_threadSyncCloud.stop();
                }
                catch (Exception e2)
                {
                    Log.e(TAG, "stopService() thead.stop", e2);
                }
                m_threadSyncCloud = null;
            }
        }
        
        if (m_cWakeLock != null)
        {
        	m_cWakeLock.release();
            m_cWakeLock = null;
        }
        
        stopSelf();
    }
    
    /**
     * Replaces the listener for all instances. Passing null removes it.
     */
    public static void setServiceCallback(CloudSyncServiceCallback a_syncServiceCallback)
    {
        m_cSyncServiceCallback = a_syncServiceCallback;
    }
    
    /**
     * Kept for future syncs and also applied to a CloudSync that is already running.
     */
    public void setSyncCallback(CloudSync.Callback a_syncCallback)
    {
        m_cCloudCallback = a_syncCallback;
        
        if (m_cCloudSync != null) 
        {
            m_cCloudSync.m_cSyncCallback = a_syncCallback;
        }
    }
    
    /**
     * Starts a sync only when both the stored username and password are non-empty, and returns
     * false otherwise. On SDK 26 and up it delegates to startSync26. Below that it calls
     * startService and returns true when a component name comes back.
     */
    public static boolean startSync(Context cContext, char a_startType, String strReason)
    {
        // Make sure the username and password are not empty 
    	String strUsername = App.getPrefStr("cloudUsername");
    	String strPassword = App.getPrefStr("cloudPassword");
        if (strUsername != null && strUsername.length() != 0 &&
        	strPassword != null && strPassword.length() != 0)
        {
    		if (App.GetSdkVersion() >= 26)
    		{
    			return startSync26(cContext, a_startType, strReason);
    		}
    		else
    		{
		        // Start the service that will handle actually connecting and syncing
				try
				{
			        Log.d(TAG, "startSync()");
			        
			        // Store the type of sync to do
			        m_syncStart = a_startType;

			        // Start up the sync service, which is what actually does the sync
		            Intent intent = new Intent(cContext, CloudSyncService.class);
		            intent.putExtra(EXTRA_SYNC_REASON, strReason);
	    	    	ComponentName cComponentName = cContext.startService(intent);	
	    	    	if (cComponentName != null)
	    	    	{
	    	    	    return true;
	    	    	}
				}
				catch(Exception e)
				{
					Log.e(TAG, "startSync()");
				}
    		}
        }
    	
    	return false;
    }    

   
    /**
     * Stores the start type and calls startForegroundService. Unlike startSync it does not check
     * credentials, and onDestroy calls it directly. Returns false on an exception or a null
     * component.
     */
    public static boolean startSync26(Context cContext, char a_startType, String strReason)
    {
        // Start the service that will handle actually connecting and syncing
    	try
    	{
	        Log.d(TAG, "startSync26()");
	        
	        // Store the type of sync to do
	        m_syncStart = a_startType;

	        // Start up the sync service, which is what actually does the sync
            Intent intent = new Intent(cContext, CloudSyncService.class);
            intent.putExtra(EXTRA_SYNC_REASON, strReason);
	    	ComponentName cComponentName = cContext.startForegroundService(intent);	
	    	if (cComponentName != null)
	    	{
	    	    return true;
	    	}    	    
    	}
    	catch(Exception e)
    	{
			Log.e(TAG, "startSync()");
    	}
    	
    	return false;
    }    
   

    public static boolean isSetup(Context cContext)
    {
        // True only when the stored sync type is 8 and both the username and password are
        // non-empty.
        if (App.getPrefLong(cContext, "syncType") == 8L)
        {
            String strUsername = App.getPrefStr(cContext, "cloudUsername");
            String strPassword = App.getPrefStr(cContext, "cloudPassword");
            
            if (strUsername != null && strUsername.length() > 0 &&
                    strPassword != null && strPassword.length() > 0)
            {
                return true;
            }
        }

        return false;
    }
    
	/**
	 * Makes sure the sync channel exists, logging errors instead of throwing them.
	 */
	public static void verifySyncNotificationChannel(Context cContext)
	{
		try
		{
			getSyncNotificationChannel(cContext);
		}
		catch(Exception e)
		{
			Log.e(TAG, "verifySyncNotificationChannel()", e);
		}
	}
	
	public static String getSyncNotificationChannelID()
	{
		return "DejaOfficeSyncChannel";
	}
	
    /**
     * Looks up the channel by ID, ignoring case, and creates it with the localized Sync name if it
     * is absent. Returns null only when no NotificationManager is available.
     */
    public static NotificationChannel getSyncNotificationChannel(Context cContext)
    {
    	NotificationChannel cNotificationChannel = null;
    	
    	// Get the notification manager
    	NotificationManager cNotificationManager = cContext.getSystemService(NotificationManager.class);
    	
    	String strChannelID = getSyncNotificationChannelID();
    	
    	if (cNotificationManager != null)
    	{
            // Get a channel that's used for showing our sync icon on lockscreen
            List<NotificationChannel> listNotificationChannels = cNotificationManager.getNotificationChannels();
        	for (NotificationChannel cNotificationChannelTemp : listNotificationChannels)
        	{
        		if (cNotificationChannelTemp.getId().equalsIgnoreCase(strChannelID))
        		{
        			cNotificationChannel = cNotificationChannelTemp;
        			break;
        		}
        	}
        	
        	// This will not replace an existing notification channel, even if you try and use the old ID
        	if (cNotificationChannel == null)
        	{
        		// Low importance shows the notification without sound. Creating an ID that already
        		// exists does not change the existing channel.
        		cNotificationChannel = new NotificationChannel(strChannelID, cContext.getString(R.string.Sync), NotificationManager.IMPORTANCE_LOW);
        		cNotificationManager.createNotificationChannel(cNotificationChannel);
        	}
    	}
    	
    	return cNotificationChannel;
    }    
	
    /**
     * Fixed ID, so startForeground and stopForeground refer to the same notification.
     */
    public static final int NOTIFICATION_ID = 8732871;
    /**
     * Passed to the builder, but setChannelId below replaces it with the looked-up channel's ID.
     */
    public static final String CHANNEL_ID = "com.zaldanix.clusbsync.sync.cloudsyncservice";

    /**
     * Builds a progress notification that opens an app activity when tapped and promotes the
     * service to the foreground with it. It then starts a CloudSyncCheckTask. A failure is logged
     * and leaves m_bStartedForeground false with no watchdog started.
     */
    private void beginForeground26()
    {
    	try 
    	{
    		Log.d(TAG, "beginForeground26()");

            Intent notifyIntent = new Intent(getContext(), DejaLink.class);
            
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
            // FLAG_IMMUTABLE sets the mutability that newer platforms require.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(getContext(), 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // If this returns null, getId below throws and the handler in this method catches it.
            NotificationChannel cNotificationChannel = getSyncNotificationChannel(getContext());
            Notification cNotification = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                    .setContentTitle(getText(R.string.sync_type_dejacloud))
                    .setContentText(getString(R.string.sync_in_progress))
                    .setSmallIcon(R.drawable.icon_newinterface)
                    .setContentIntent(notifyPendingIntent)
                    .setTicker(getString(R.string.sync_type_dejacloud))
                    .setChannelId(cNotificationChannel.getId())
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .build();

            // Type flag 1 is passed only on SDK 29 and up.
            startForegroundX(NOTIFICATION_ID, cNotification, 1);
            
            m_bStartedForeground = true;
            
            // A new watchdog is made on each start command, and SyncCheckTask keeps only the
            // latest one.
            SyncCheckTask = new CloudSyncCheckTask(this);
            SyncCheckTask.execute();
            
	    	Log.d(TAG, "beginForeground26() completed");
        }
    	catch(Exception e)
    	{
    		Log.e(TAG, "beginForeground26()", e);
    	}
    }
    
	private Context getContext()
	{
		return this;
	}

	/**
	 * Chooses the startForeground overload by platform version. The type flags are ignored below
	 * 29.
	 */
	private void startForegroundX(int iNotificationID, Notification cNotification, int iForegroundServiceTypeFlags)
    {
    	if (Build.VERSION.SDK_INT >= 29)
    	{
    		startForeground29(iNotificationID, cNotification, iForegroundServiceTypeFlags);
    	}
    	else
    	{
    		this.startForeground(iNotificationID, cNotification);
    	}
    }
    
    /**
     * Reached only when SDK_INT is 29 or more, where the three-argument startForeground exists.
     */
    private void startForeground29(int iNotificationID, Notification cNotification, int iForegroundServiceTypeFlags)
    {
    	this.startForeground(iNotificationID, cNotification, iForegroundServiceTypeFlags);
    }
    
    /**
     * stopForeground(true) also removes the notification. Both the worker thread and
     * CloudSyncCheckTask call this.
     */
    private void endForeground26()
    {
    	Log.d(TAG, "endForeground26()");
    	this.stopForeground(true);
    	m_bStartedForeground = false;
    }
    
    /**
     * Polls the service while a sync runs, logs its state, and ends the foreground notification
     * once the sync is done or has never started. It holds the service through a weak reference.
     */
    public static class CloudSyncCheckTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<CloudSyncService> m_service = null;
        /**
         * Set from onCancelled and checked in the loop alongside isCancelled().
         */
        private boolean m_bCancel = false;

        public CloudSyncCheckTask(CloudSyncService service)
        {
        	m_service = new WeakReference<>(service);
        }
        
        @Override
        protected void onCancelled() 
        {
        	super.onCancelled();
        	
        	// Set our own flag we can check for
        	m_bCancel = true;
        }
        
        @Override
        protected void onCancelled(Void result) 
        {
        	super.onCancelled(result);
        	
        	// Set our own flag we can check for
        	m_bCancel = true;
        }

        /**
         * Waits 5000 ms, then polls every 1000 ms. It stops when cancelled, when the service is
         * gone, when no sync has begun about 15 s after the task started, or when isSyncing()
         * turns false. Example: a sync that ends 8.5 s in is noticed at the check near 9 s.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
        	long lTimeStarted = System.currentTimeMillis();
        	
        	// Names the current step, so a logged exception shows where the loop was.
        	String strStep = "";
        	try
        	{
	        	Log.d(TAG, "CloudSyncCheckTask.doInBackground() START");
	        	
	        	boolean bFirstCall = true;
	        	boolean bTimerStarted = false;
				while(true)
				{
					strStep = "Top of loop";
		        	if (m_bCancel || this.isCancelled())
		        	{
		        		Log.d(TAG, "CloudSyncCheckTask.doInBackground() Canceling");
		        		break;
		        	}
		
		        	// Give it time to start
		        	if (bFirstCall)
		        	{
		        		bFirstCall = false;
		        		strStep = "Sleeping first call";
		        		Thread.sleep(5000);
		        	}
		        	else
		        	{
		        		strStep = "Sleeping later call";
		        		Thread.sleep(1000);
		        	}

		        	strStep = "Getting service";
	        		CloudSyncService service = m_service.get();
					if (service == null)
					{
			        	Log.d(TAG, "CloudSyncCheckTask.doInBackground() Service no longer available");
						break;
					}
					
		        	//
		        	// This should never really happen. So the following checks wouldn't always be necessary, but it might be useful to look for in the log
		        	//
		        	if (!bTimerStarted && System.currentTimeMillis() - lTimeStarted >= 15000)
		        	{
		        		// Checked once: with no CloudSync, or with getSyncStart() at 0, the task
		        		// gives up. Otherwise bTimerStarted stops the check from repeating.
		        		if (service.m_cCloudSync == null || service.m_cCloudSync.getSyncStart() == 0)
		        		{
				        	Log.d(TAG, "CloudSyncCheckTask.doInBackground() Service is running, but sync is not after 15 seconds");
				        	break;
		        		}
		        		
		        		bTimerStarted = true;
		        	}
		        	
		        	strStep = "Checking isSyncing()";
		        	// Ending the loop normally leads to onPostExecute. A cancelled task gets
		        	// onCancelled instead, so it leaves the notification to the worker thread.
		        	if (!service.isSyncing())
		        	{
		        		strStep = "Checking StartedForeground";
		        		if (service.m_bStartedForeground)
		        		{
				        	Log.d(TAG, "CloudSyncCheckTask.doInBackground() Service no longer syncing, but foreground notification still showing");
		        		}
		        		else
		        		{
				        	Log.d(TAG, "CloudSyncCheckTask.doInBackground() Service no longer syncing, foreground notification already closed");
		        		}
			        	break;
		        	}
		        	
		        	// Log if we are still running
		        	strStep = "Sync is running";
		        	Log.d(TAG, "CloudSyncCheckTask.doInBackground() Sync running");
		        	strStep = "Done with loop pass";
				}
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG, "CloudSyncCheckTask.doInBackground() [" + strStep + "]", e);
        	}
        	        	
        	Log.d(TAG, "CloudSyncCheckTask.doInBackground() END");

			return null;
        }
        
        /**
         * Runs on the main thread. It ends the foreground state only when the service still exists
         * and its flag is still set.
         */
        @Override
        protected void onPostExecute(Void voidValue)
        {
        	try
        	{
	            super.onPostExecute(voidValue);
	            
	            CloudSyncService service = m_service.get();
	            if (service != null && service.m_bStartedForeground)
	            {
		        	Log.d(TAG, "CloudSyncCheckTask.onPostExecute() closing foreground notification");
		        	service.endForeground26();
	            }
	            else
	            {
		        	Log.d(TAG, "CloudSyncCheckTask.onPostExecute()");
	            }
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG, "onPostExecute()", e);
        	}
        }
    }
}
