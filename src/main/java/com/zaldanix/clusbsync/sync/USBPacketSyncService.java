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

/**
 * Started service that runs one USB packet sync per start command. The command is handed to a new
 * thread so onStartCommand returns at once, and on API 26+ the service enters the foreground
 * first.
 */
public class USBPacketSyncService extends Service 
{
    public static final String TAG = "USBPacketSyncService";

    public static USBPacketSyncService Instance = null;

    /** The callback interface for notifying on specific events */
    public interface USBPacketSyncServiceCallback 
	{
		/** Notifies that the service was created */
		void onCreate();
		
        /** Called when a sync is completed. */
    	void onSyncComplete(int iValue);

    	/** Called when a sync is started */
    	void onSyncStart();
    }

    /** The sync callback */
    private static USBPacketSyncServiceCallback m_cSyncServiceCallback = null;
    
    /** The callback interface for communicating with the service */
    private USBPacketSync.Callback m_cSyncCallback = null;
    
    /** True while a sync is running */
    private boolean m_bSyncing = false;
    
    /** The USB packet sync being performed */
    private USBPacketSync m_cUSBPacketSync = null;
    
    /** If syncing this will be set and released after sync completes */
	private PowerManager.WakeLock m_cWakeLock = null;
    
	/** The thread performing the sync */
	private Thread m_threadSync = null;
	
	/** The service start time */
	protected long m_lServiceStartTime = 0;
	
	/** If true the service will be restarted after stopping */
	protected boolean m_bRestartService = false;

	/** The sync reason to pass on when the service is restarted */
	private String m_sRestartSyncReason = null;

	
	/** 
	 * The following are for foreground services (only used for Oreo and higher
	 *  devices though)
	 */	

	/** Set to true when started using startForeground() */
	protected boolean m_bStartedForeground = false;
	
	/** Used to check whether the foreground notification should still be showing */
	private USBPacketSyncCheckTask SyncCheckTask = null;
	
	/** The Notification channel ID we'll use for Oreo and up */
	public static final String CHANNEL_ID = "com.zaldanix.clusbsync.sync.usbpacketsync";

	/** The notification ID */
	public static final int NOTIFICATION_ID = 8732876;
	
	/** The extra field used with an Intent to pass the sync reason */
	public static final String EXTRA_SYNC_REASON = "syncReason";
	
	
    @Override
    public void onCreate() 
    {
    	super.onCreate();
		Instance = this;

		m_lServiceStartTime = System.currentTimeMillis();

    	// Notify we have created
		if (m_cSyncServiceCallback != null)
        	m_cSyncServiceCallback.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();                
        try
        {
            Log.d(TAG, "onDestroy()");
            stopService();
        }
        catch(Exception e)
        {
        	Log.e(TAG, "onDestroy()", e);        	
        }
        Instance = null;
        
        Log.d(TAG, "onDestroy() completed");
    	// Set only by sync() for the 5 second rule. It is cleared before restarting so each flag
    	// gives at most one restart.
    	if (m_bRestartService == true)
    	{
    		m_bRestartService = false;
    		try
    		{
    			startSync(getContext(), m_sRestartSyncReason);
    		}
    		catch(Exception e)
    		{
    			Log.e(TAG, "onDestroy() failed to restart service", e);
    		}
    	}
    }

	@Override
	public IBinder onBind(Intent intent)
	{
        return null;
    }

    @Override
    public void onStart(final Intent intent, final int startId) 
    {
    	Log.d(TAG, "onStart()");
        super.onStart(intent, startId);
		Instance = this;
        // Cleared on every start; beginForeground26 sets it again only if startForeground
        // succeeds.
        m_bStartedForeground = false;
		handleCommand(intent);
		
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) 
    {
        Log.d(TAG, "onStartCommand()");
		Instance = this;
        m_bStartedForeground = false;
    	handleCommand(intent);
        // START_STICKY lets the system recreate the service with a null intent. sync() makes the
        // daily backup check and then returns on that null intent without syncing.
        return START_STICKY;
    }

    private void handleCommand(final Intent intent)
	{
		// Go into the foreground on Oreo and up
		if (App.GetSdkVersion() >= 26)
		{
			// Runs on the calling thread before any sync work, because a service started with
			// startForegroundService must call startForeground within a few seconds.
			beginForeground26();
		}

		// Sync in a new thread
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{ sync(intent); }
		});
		thread.start();
	}

    /** Performs a sync */
    private synchronized void sync(final Intent intent)
    {
        try
        {
        	// A start that arrives during another sync is dropped, not queued.
        	if (DejaLink.isSyncInProgress() == true)
        	{
        		Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync (2)");
       			return;
        	}

			// Restart the service if on Oreo and have had the service running for over 5 seconds
			if (App.GetSdkVersion() >= 26 && (System.currentTimeMillis() - m_lServiceStartTime) >= (5 * 1000))
			{
				Log.d(TAG, "sync() Restarting service so it can be a foreground service");
				m_sRestartSyncReason = (intent != null) ? intent.getStringExtra(EXTRA_SYNC_REASON) : null;
				m_bRestartService = true;
				try
				{ stopSelf(); }
				catch (Exception e)
				{ Log.e(TAG, "sync() stopSelf()", e); }

				return;
			}

        	App.initialize(this);
        	App.verifyLogging(getContext());
			
			if (App.DB == null)
			{
				Log.d(TAG, "sync() - Unable to sync, unable to open internal database");
				return;
			}			
			
        	// Guards one sync per instance; a second command while this stays true does nothing.
        	if (m_bSyncing == false)
        	{        		
        		// Check to see if we have backed up today
        		if (BackupHelper.isLatestBackupForToday(this) == false)        		
        		{
                	BackupHelper.backupDatabase(this);
        		}

				Log.logIntent(intent, "USBPacketSyncService.sync()");
        		if (intent == null)
        		{
        			Log.d(TAG, "No intent available, ignoring since likely a restarted service");
        			return;
        		}
                	
        		// Notify we are to start sync
        		if (m_cSyncServiceCallback != null)
        		{
                	Log.d(TAG, "onSyncStart()");
        			m_cSyncServiceCallback.onSyncStart();
        		}

            	Log.d(TAG, "sync()");

				String syncReason = null;
				if (intent != null)
					syncReason = intent.getStringExtra(EXTRA_SYNC_REASON);
				if (syncReason == null)
					syncReason = "Unknown";

				Log.d(TAG, "Sync Reason: " + syncReason);
				Log.logToFile("log_syncs.txt", "USBPacketSync syncing, reason: " + syncReason);
            	
            	// Set before the sync thread starts so a command arriving meanwhile sees it and
            	// skips.
            	m_bSyncing = true;                        		
        		m_cUSBPacketSync = new USBPacketSync(this);
        		// setSyncCallback also writes to the live sync object, so a callback set mid-sync
        		// still reaches it.
        		m_cUSBPacketSync.m_cSyncCallback = m_cSyncCallback;

        		// Create and acquire wake lock for the duration of the sync
        		if (m_cWakeLock == null)
        		{
					m_cWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).
							newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clusbsync:CL Tag");
        			m_cWakeLock.acquire();        			
        		}        		        	
        		
        		m_threadSync = new Thread()
				{
					@Override
					public void run() 
					{
						// Stays 3 when m_cUSBPacketSync was cleared by stopService; onSyncComplete
						// is then skipped. Only 1 counts as success.
						int iReturn = 3;
						Log.d(TAG, "sync() thread start");
	        			try
	        			{ 
	        				if (m_cUSBPacketSync != null)
	        				{
	        					iReturn = m_cUSBPacketSync.sync();
	        					onSyncComplete(iReturn);
	        				}
	        			}
	        			catch(Exception e)
	        			{
	        				Log.e(TAG, "sync() thread exception", e);
	        			}
	        			try
	        			{
							// Cleared before stopSelf so the check task sees the sync as finished
							// on its next poll.
							m_bSyncing = false;
							stopSelf();

		        			// Release the CPU lock
		        			if (m_cWakeLock != null)
		        			{
		        				m_cWakeLock.release();
		        				m_cWakeLock = null;
		        			}	        			
							Log.d(TAG, "sync() thread end");
							if (iReturn == 1)
								Log.d(TAG, "sync() succeeded");
							else
								Log.d(TAG, "sync() failed: " + iReturn);
	        			}	  
	        			catch(Exception e)
	        			{        		
	        				Log.e(TAG, "sync() thread exception", e);
	        			}

	        			// Outside the try, so the foreground notification is removed even when the
	        			// sync threw.
	        			if (App.GetSdkVersion() >= 26)
	        				endForeground26();
					}
				};
				// Below Thread.NORM_PRIORITY (5).
				m_threadSync.setPriority(3);
				m_threadSync.start();        		
        	}
        }
        catch(Exception e)
        {
        	Log.e(TAG, "sync()", e);    
        }    	    			
    }
    
    /** Called by the sync thread when the sync is completed */
    protected void onSyncComplete(int iReturn)
    {
		Log.d(TAG, "onSyncComplete(" + iReturn +")");
        try
        {
        	Log.d(TAG, "onSyncCompleted() " + (iReturn == 1 ? "sync successful" : "sync failed"));
            
        	
    		// App.DB can be null here, for instance after a media unmount cleared it, so reopen
    		// before the rebuild steps.
    		if (App.DB == null)
    			App.initialize(getContext());

            if (App.DB != null)
            {
				// Rebuild contact internal events
				if (USBPacketSync.m_iContactChangesFromPC > 0)
           			App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
			
    			// Rebuild calendar internal events
				if (USBPacketSync.m_iCalendarChangesFromPC > 0)
					App.DB.rebuildHolidayInternalEvents();
				
    			// Rebuild alarms 
    			if (USBPacketSync.m_iCalendarChangesFromPC > 0)
    			{
                	AlarmDatabase.logAlarm(TAG, "Verifying events alarms due to usbpacket sync completing");
                	App.DB.updateEventLocalTimes();
                	App.DB.setNextAlarm();
    			}
    			else if (USBPacketSync.m_iTaskChangesFromPC > 0)
    			{
                	AlarmDatabase.logAlarm(TAG, "Rebuilding task alarms due to usbpacket sync completing");
                	App.DB.setNextAlarm();
    			}
    			
    			App.DB.createPriorityString();
    			App.DB.restoreRingtones();
    			
            	App.DB.updateOldCompletedEvents();
            }

            // Contact groups are built only after a successful sync; the steps below run on
            // failure too.
            if (iReturn == 1)
            	ContactsSync.createAllContactGroups(getContext());

			// Notify sync completed
			if (m_cSyncServiceCallback != null)
		        m_cSyncServiceCallback.onSyncComplete(iReturn);
            
		    // Schedule next auto if it's scheduled
	    	DejaLink.scheduleNextAutoSync(this);

			// Update the widgets
			WidgetHelper.updateWidgets(this, USBPacketSync.m_iCalendarChangesFromPC > 0);
        }
        catch(Exception e)
        {
        	Log.e(TAG, "onSyncComplete()", e);
        }
    }
    
    /** @return true if currently syncing */
    public boolean isSyncing()
    { return m_bSyncing;}
        
    /** After calling this the service is closed */
    public void stopService()
    {
     	Log.d(TAG, "stopService()");
       	try
    	{
        	if (m_threadSync != null)
        	{
        		// Cancel the sync and wait briefly for the thread to end
        		if (m_cUSBPacketSync != null)
        		{
        			m_cUSBPacketSync.cancel();
        			m_cUSBPacketSync = null;
        		}
        		// Waits at most 1000 ms. The sync thread can still be running afterwards, with
        		// m_threadSync already cleared.
        		m_threadSync.join(1000);
        		m_threadSync = null;
        	}
       		
       		// Try to stop the sync check task if it's running
       		try
       		{
               	if (SyncCheckTask != null && SyncCheckTask.isCancelled() == false)
               	{ 
               		Log.d(TAG, "stopService() Canceling SyncCheckTask");
               		SyncCheckTask.cancel(true); 
               	}
       		}
       		catch (Exception e)
       		{ Log.e(TAG, "stopService() failed to stop SyncCheckTask", e); }
    	}
    	catch(Exception e)
    	{ 
    		Log.e(TAG, "stopService()", e);
    		if (m_threadSync != null)
    		{
        		try { m_threadSync.stop(); }
        		catch (Exception e2) { Log.e(TAG, "stopService() thead.stop", e2); }
    			m_threadSync = null;
    		}
    	}    				    	

    	// Release the CPU lock
		if (m_cWakeLock != null)
		{
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
    	
        stopSelf();                
    }

    /** Sets the callbacks to notify on special events */
    public static void setServiceCallback(USBPacketSyncServiceCallback cCallback)
   	{ m_cSyncServiceCallback = cCallback; }

	/** Sets the sync callback */
	public void setSyncCallback(USBPacketSync.Callback cCallback)
    { 
		m_cSyncCallback = cCallback;
		if (m_cUSBPacketSync != null)
			m_cUSBPacketSync.m_cSyncCallback = cCallback;
	}
	
    /** @return true if synchronizing is set up properly */
	public static boolean isSetup(Context context)
    { return true; }
	
    public static boolean startSync(Context context, String syncReason)
    {  
    	if (isSetup(context) == false)
    		return false;	    	

    	if (App.GetSdkVersion() >= 26)    	
    		return startSync26(context, syncReason);
    	else
    	{    		
	    	ComponentName cCn = null;
	    	try
	    	{
	    		Log.d(TAG, "startSync()");
	    		Intent syncService = new Intent(context, USBPacketSyncService.class);
				syncService.putExtra(EXTRA_SYNC_REASON, syncReason);
				cCn = context.startService(syncService);	    		
	    	}
	    	catch (Exception e1)
	    	{
	    		Log.e(TAG, "startSync()");
	    		return false;
	    	}
	    	// False when startService threw or the system returned no component.
	    	return cCn != null;
    	}
    }
    
    /** Starts the sync as a foreground service, for Oreo and up */
    public static boolean startSync26(Context context, String syncReason) 
    {
    	ComponentName cCn = null;
    	try
    	{
    		Log.d(TAG, "startSync26()");
    		Intent syncService = new Intent(context, USBPacketSyncService.class);
			syncService.putExtra(EXTRA_SYNC_REASON, syncReason);
			// The service must call startForeground after this; handleCommand does it through
			// beginForeground26.
			cCn = context.startForegroundService(syncService);    		
    	}
    	catch (Exception e1)
    	{
    		Log.e(TAG, "startSync()");
    		return false;
    	}
    	return cCn != null;
    }   
    
	/** Call for Oreo and up (SDK version 26). Verifies we have a notification channel for our service  */
	public static void verifySyncNotificationChannel(Context context)
	{
    	try
    	{    		    
			getSyncNotificationChannel(context);
    	}
    	catch(Exception e)
    	{ Log.e(TAG, "verifySyncNotificationChannel()", e); }    			
	}	
	
    /** Gets the sync notification channel ID, this is for Android Oreo and up.  */
    public static String getSyncNotificationChannelID()
    { return "DejaOfficeSyncChannel"; }
    
	/** Returns the NotificationChannel for Android Oreo and up.  This will create
	 *      the channel if one does not exist. Returns null if the notification manager isn't available.
	 */
	public static NotificationChannel getSyncNotificationChannel(Context context)
	{
		NotificationChannel cChannel = null;
    	NotificationManager cNotificationManager = context.getSystemService(NotificationManager.class);
    	String sChannelID = getSyncNotificationChannelID();
    	
		if (cNotificationManager != null)
		{
    		// Existing channels are matched ignoring case. A channel is created only when none
    		// matches, with low importance.
    		List<NotificationChannel> cList = cNotificationManager.getNotificationChannels(); 
    		for (int i = 0; i < cList.size();i++)
    		{
    			if (cList.get(i).getId().equalsIgnoreCase(sChannelID) == true)
    			{
    				cChannel = cList.get(i);
    				break;
    			}
    		}

    		if (cChannel == null)
    		{
	    		cChannel = new NotificationChannel(sChannelID,
	    				context.getString(R.string.Sync), 
						NotificationManager.IMPORTANCE_LOW);
	    		cNotificationManager.createNotificationChannel(cChannel);
    		}
		}
		
		return cChannel;
	}
	
    /** Called when a sync starts, tells Android we're in the foreground.  This is for Oreo and up */
    private void beginForeground26()
    {
    
    	Notification cNotification = null;
    	int iNotificationId = 1;
    	try
    	{
    		Log.d(TAG, "beginForeground26()");
    		
    		Intent notificationIntent = new Intent(getContext(), DejaLink.class);
    		PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),
    				0, notificationIntent,
    				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		
        	NotificationChannel cChannel = getSyncNotificationChannel(getContext());
        	
    		// setChannelId below replaces CHANNEL_ID, so the notification is posted on the
    		// "DejaOfficeSyncChannel" channel. If the notification manager is missing, cChannel is
    		// null: the exception is logged and the service stays out of the foreground.
    		cNotification = new NotificationCompat.Builder(getContext(),
    				CHANNEL_ID)     			
    				.setContentTitle(getText(R.string.sync_type_usbpacket))
    				.setContentText(getString(R.string.sync_in_progress))
    				.setSmallIcon(R.drawable.icon_newinterface)
    				.setContentIntent(pendingIntent)
    				.setTicker(getString(R.string.sync_type_usbpacket))    		
    				.setChannelId(cChannel.getId())   
    				.setCategory("progress")
    				.build(); 
    		
    		// startForeground needs a non-zero ID; the initial 1 is never used.
    		iNotificationId = NOTIFICATION_ID;
    		startForegroundX(iNotificationId, cNotification, 1);
    		
    		m_bStartedForeground = true;    		
    		// Start the SyncCheckTask, so the foreground notification is closed if it stays up after sync completes
    		SyncCheckTask = new USBPacketSyncCheckTask(this);
    		SyncCheckTask.execute(); 

    		Log.d(TAG, "beginForeground26() completed");
    	}
    	catch (Exception e1)
    	{Log.e(TAG, "beginForeground26()", e1);}

    }

	/** Replacement method to call startForeground with the required pass flags */
	private void startForegroundX(int notificationID, Notification notification, int foregroundServiceType)
	{
		// The service type is passed on only for API 29+; older versions use the two-argument
		// call.
		if (Build.VERSION.SDK_INT >= 29)
			startForeground29(notificationID, notification, foregroundServiceType);
		else
			startForeground(notificationID, notification);
	}

	/** Replacement method to call startForeground for Android 10 and up */
	private void startForeground29(int notificationID, Notification notification, int foregroundServiceType)
	{
		startForeground(notificationID, notification, foregroundServiceType);
	}

    private void endForeground26()
    {
    	Log.d(TAG, "endForeground26()");
    	// true removes the notification as well as leaving the foreground.
    	stopForeground(true);
    	m_bStartedForeground = false;
    }
    
    /** This closes the foreground notification if it is still showing
     *      after the sync is done or the sync never started.
     */
    public static class USBPacketSyncCheckTask extends AsyncTask<Void, Void, Void> 
    {
    	/** Reference to the service */
    	private WeakReference<USBPacketSyncService> m_service = null;
    	
    	/** Set to cancel */
    	private boolean m_bCancel = false;
    	
    	/** The constructor */
    	public USBPacketSyncCheckTask(USBPacketSyncService service)
    	{ m_service = new WeakReference<USBPacketSyncService>(service); }

    	/** Called when task is cancelled */
    	@Override
    	protected void onCancelled()
    	{   		
       		super.onCancelled();
       		m_bCancel = true;
    	}    	

    	@Override
    	protected void onCancelled(Void result)
    	{
    		super.onCancelled(result);
    		m_bCancel = true;
    	}    	    	
    	
    	/** The task which polls until the service is gone or no longer syncing */
        @Override
        protected Void doInBackground(Void... params) 
        {
        	long lStartTime = System.currentTimeMillis();
        	boolean bFirst = true;
        	boolean bSyncing = false;
        	// Records the last step reached so the exception log shows where the loop failed.
        	String sStep = "";
        	Log.d(TAG, "USBPacketSyncCheckTask.doInBackground() START");
    	
        	try
        	{
				while (true)
				{
					sStep = "Top of loop";
					
					// cancel(true) can also interrupt a sleep. The InterruptedException is logged
					// with sStep, and after cancellation AsyncTask calls onCancelled instead of
					// onPostExecute.
					if (m_bCancel == true || isCancelled() == true)
					{
	                    Log.d(TAG, "USBPacketSyncCheckTask.doInBackground() Canceling");
	                    break;					
					}					
					
					// Polls at about 5 s, then every second. For example, a sync ending at 40 s
					// ends the loop by about 41 s.
					if (bFirst == true)
					{
						sStep = "Sleeping first call";
						Thread.sleep(5000);
						bFirst = false;						
					}
					else	
					{
						sStep = "Sleeping later call";
						Thread.sleep(1000);
					}
					sStep = "Getting service";
					USBPacketSyncService service = m_service.get();
					if (service == null)
					{
	                    Log.d(TAG, "USBPacketSyncCheckTask.doInBackground() Service no longer available");
						break;					
					}					
					
					// If after 15 seconds the sync has not started, stop the service
					if (bSyncing == false && (System.currentTimeMillis() - lStartTime) >= (1000 * 15))
					{
						if (service.m_cUSBPacketSync == null || service.m_cUSBPacketSync.getSyncStart() == 0)
						{
		                    Log.d(TAG, "USBPacketSyncCheckTask.doInBackground() Service is running, but sync is not after 15 seconds");
							break;	
						}
						else
							bSyncing = true;
					}
					
					sStep = "Checking isSyncing()";
					// Both branches end the loop. If m_bSyncing is still false at the 5 s poll,
					// the notification is dropped even though the sync may start later.
					if (service.isSyncing() == false)
					{
						sStep = "Checking StartedForeground";
						if (service.m_bStartedForeground == true)
						{
		                    Log.d(TAG, "USBPacketSyncCheckTask.doInBackground() Service no longer syncing, but foreground notification still showing");	
		                    break;							
						}
						else
						{
		                    Log.d(TAG, "USBPacketSyncCheckTask.doInBackground() Service no longer syncing, foreground notification already closed");
							break;							
						}
					}
					else
						sStep = "Sync is running";
					sStep = "Done with loop pass";
				}
        	}
        	catch(Exception e)
        	{Log.e(TAG, "USBPacketSyncCheckTask.doInBackground() [" + sStep + "]", e);}
            Log.d(TAG, "USBPacketSyncCheckTask.doInBackground() END");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
        	try
        	{
        		super.onPostExecute(result);
        		USBPacketSyncService service = m_service.get();
        		if (service != null && service.m_bStartedForeground == true)
        		{
                    Log.d(TAG, "USBPacketSyncCheckTask.onPostExecute() closing foreground notification");
        			service.endForeground26();
        		}
        		else
                    Log.d(TAG, "USBPacketSyncCheckTask.onPostExecute()");
        	}
        	catch(Exception e)
        	{Log.e(TAG, "onPostExecute()", e);}
        }
    }    

    private Context getContext()
    { return this; }

}
