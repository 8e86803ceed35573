/*
 * Runs a call-info synchronization in a background Android service. Callers use the static
 * startSync, which checks its input, stores an optional progress listener in a static field and
 * starts the service with the database path as an extra. On API 26+ the service is started as a
 * foreground service. Each start command calls sync, which on API 26+ puts the service in the
 * foreground with a progress notification. Unless a sync is already flagged, sync then holds a
 * partial wake lock and runs CallInfoHelper.synchronizeToDB on a low-priority worker thread.
 * Progress flows from the helper through an internal listener that updates the notification and
 * forwards to the static listener; the worker's finally block releases the wake lock, clears the
 * flag and stops the service.
 */
package com.zaldanix.clusbsync.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;

public class CallInfoSyncService extends Service 
{
	private static final String TAG = "CallInfoSyncService";
	/**
	 * Set in onCreate and cleared in onDestroy; startSync reads it to avoid sending a start intent
	 * while a sync is running.
	 */
	public static CallInfoSyncService Instance;
	private static final String EXTRA_PARAM_DATABASE_FILE = "com.zaldanix.clusbsync.extra.DATABASE_FILE";
	
	private boolean m_bSyncing = false;
	private Thread m_threadSync = null;
	private PowerManager.WakeLock m_cWakeLock = null;
	private CallInfoHelper m_helper = null;
	/**
	 * Static so that a listener handed to startSync before any service instance exists is still
	 * there when the forwarding listener built in onCreate reads it.
	 */
	private static CallInfoHelper.CallInfoSyncProgressListener m_listener;
	private CallInfoHelper.CallInfoSyncProgressListener m_cSyncProgressListenerService = null;
	
	//Foreground service/notification
	private NotificationCompat.Builder m_notificationForeground = null;
	private static final int NOTIFICATION_ID = 12837183; // id of our notification
	private static final String CHANNEL_ID = "com.zaldanix.clusb.callinfosyncservice";
	
	@Override
	public void onCreate() 
	{
        super.onCreate();
        Instance = this;
        // The only listener given to each CallInfoHelper. It reads m_listener at every callback,
        // so a setListener call takes effect in the middle of a sync.
        m_cSyncProgressListenerService = new CallInfoHelper.CallInfoSyncProgressListener()
        {
			@Override
			public void onProgress(int nProgress, int nMax) 
			{
				if (App.GetSdkVersion() >= 26)
					updateNotificationProgress(nProgress, nMax);
				if (m_listener != null)
					m_listener.onProgress(nProgress, nMax);
			}

			@Override
			public void onComplete(int nProgress, int nMax) 
			{
				// On completion the bar is drawn full (100 of 100), whatever counts the helper
				// passes; the real counts go only to m_listener.
				if (App.GetSdkVersion() >= 26)
					updateNotificationProgress(100, 100);
				if (m_listener != null)
					m_listener.onComplete(nProgress, nMax);
			}
        };
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);
		handleCommand(intent);
		// START_STICKY lets the system recreate the service after killing it, which again routes
		// through handleCommand.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Instance = null;
	}

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	private void handleCommand(final Intent intent)
	{
		sync(intent);
	}
	
	private void sync(final Intent intent)
	{
		try
		{
			// Runs on every start command, even during a running sync, so each
			// startForegroundService call is matched by a startForeground call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				beginForeground26();
			Log.d(TAG, "sync()");
			// A start that arrives while syncing only refreshes the foreground notification; its
			// intent extras are not used.
			if (m_bSyncing == false)
			{
				m_bSyncing = true;
				onSyncStart();

				//Acquire the WakeLock
				if (m_cWakeLock == null)
				{
					PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
					m_cWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clusbsync:CLTag");
					m_cWakeLock.acquire();
				}

				//Start worker thread
				m_threadSync = new Thread() 
				{
					public void run() 
					{
						try
						{
							Log.d(TAG, "sync() thread START");

							// The helper is created on the worker thread but kept in a field, so
							// stopService can call cancel on it from another thread.
							m_helper = new CallInfoHelper(getContext());
							m_helper.setSyncProgressListener(m_cSyncProgressListenerService);
							// Without the extra, the helper keeps whatever database source it uses
							// by default.
							if (intent.hasExtra(EXTRA_PARAM_DATABASE_FILE))
								m_helper.setDatabaseSource(intent.getStringExtra(EXTRA_PARAM_DATABASE_FILE));
							
							m_helper.synchronizeToDB();
						}
						catch (Exception e) {}
						finally
						{
							//Release our WakeLock
							if (m_cWakeLock != null)
							{
								// Runs in finally whether synchronizeToDB returns or throws. The
								// lock is nulled so that a later sync acquires a fresh one.
								m_cWakeLock.release();
								m_cWakeLock = null;
							}
							m_bSyncing = false;
							onSyncComplete();
							// Each finished sync ends the service; onDestroy then clears Instance,
							// so the next startSync sends a new intent.
							stopSelf();

							Log.d(TAG, "sync() thread END");
						}
					}
				};
				// Minimum priority keeps the long database pass from competing with foreground
				// work.
				m_threadSync.setPriority(Thread.MIN_PRIORITY);
				m_threadSync.start();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "sync()", e);
		}
	}
	
	public boolean isSyncing()
	{
		return m_bSyncing;
	}
	
	public void stopService()
	{
		Log.d(TAG, "stopService()");
        
		try
		{
			// cancel asks the helper to stop, and join waits until the worker's finally block has
			// run. If either throws, the catch falls back to Thread.stop.
			if (m_threadSync != null)
			{
				m_helper.cancel();
				m_threadSync.join();
				m_threadSync = null;
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "stopService()", e);
			if (m_threadSync != null)
			{
				try 
				{
					m_threadSync.stop();
					m_threadSync = null;
				}
				catch (Exception e2) 
				{
					Log.e(TAG, "stopService() thread.stop", e2);
				}
			}
		}
		
		// After a normal join the worker has already released and nulled the lock, so this mainly
		// covers the fallback path.
		if (m_cWakeLock != null)
		{
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
		
        this.stopSelf();
	}
	
	/**
	 * Helper method to start our sync service without a listener.
	 * @param context context to be used to start the service
	 */
	public static void startSync(final Context context, final String sPhoneNumber, final String sDatabaseFile)
	{
		startSync(context, sPhoneNumber, sDatabaseFile, null);
	}
	
	/**
	 * Start our sync service with an optional listener parameter via a static variable 
	 * @param context context to be used to start the service
	 * @param sDatabaseFile database to use instead of the on on the device. NOTE: Can be null
	 * @param listener progress listener for the sync, NOTE: Can be null
	 */
	public static void startSync(final Context context, final String sPhoneNumber, final String sDatabaseFile, CallInfoHelper.CallInfoSyncProgressListener listener)
	{
		if (context == null)
		{
			Log.d(TAG, "startSync() failed, invalid context");
			return;
		}
		// When DejaHelper.useDejaHelper() is true, a non-empty database path is required and the
		// call returns early without it. Otherwise a null path is allowed and the extra is simply
		// left out.
		if (DejaHelper.useDejaHelper() == true)
		{
			if (sDatabaseFile == null || sDatabaseFile.length() == 0)
			{
				Log.d(TAG, "startSync() failed, invalid database file");
				return;
			}
		}

		Log.d(TAG, "startSync()");
		
		//Store our provided listener
		if (listener != null)
			m_listener = listener;
		
		//Make sure we are not already running
		if (Instance != null && Instance.isSyncing())
    	{
			Log.d(TAG, "startSync() sync already running, skipping");
    	}
		else
		{
	        Intent intentStartSyncService = new Intent(context, CallInfoSyncService.class);
	        intentStartSyncService.putExtra(Intent.EXTRA_PHONE_NUMBER, sPhoneNumber);
	        if (sDatabaseFile != null)
	        	intentStartSyncService.putExtra(EXTRA_PARAM_DATABASE_FILE, sDatabaseFile);
	        
	    	startService(context, intentStartSyncService);
		}
	}
	
	private static void startService(final Context context, final Intent intentStartSyncService)
	{
       	// From API 26 a background caller must use startForegroundService, which is why sync calls
       	// beginForeground26 on every start.
       	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          	startService26(context, intentStartSyncService);
       	else
       		context.startService(intentStartSyncService);
	}

	//Start service as a foreground service for SDK version 26+
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void startService26(final Context context, final Intent intentStartSyncService)
	{
		context.startForegroundService(intentStartSyncService);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void beginForeground26()
	{
		try 
		{
			Log.d(TAG, "beginForeground26()");
			
			Intent notificationIntent = new Intent(getContext(), DejaLink.class);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same activity, and
			// FLAG_IMMUTABLE stops the receiver from altering it.
			PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 
					PendingIntent.FLAG_IMMUTABLE |
							PendingIntent.FLAG_CANCEL_CURRENT);

			String channelId = "DejaHelperSyncChannel";
			NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
			// Creating a channel whose id already exists does not add a second one, so calling
			// this on each start is harmless.
			if (notificationManager != null)
	            notificationManager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.scanning_calls), NotificationManager.IMPORTANCE_LOW));
			
			// The later setChannelId call replaces the channel id passed here, so the notification
			// is posted on the channel created above.
			m_notificationForeground = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
					.setContentTitle(getText(R.string.app_name))
					.setContentText(getString(R.string.scanning_calls))
					.setSmallIcon(R.drawable.icon_newinterface)
					.setContentIntent(pendingIntent)
					.setTicker(getString(R.string.app_name))
					.setChannelId(channelId)
					.setCategory(Notification.CATEGORY_PROGRESS);
			
			Notification notification = m_notificationForeground.build();
			// The data-sync type is only passed on API 29 and above; see startForegroundX.
			startForegroundX(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "beginForeground26()", e);
		}
	}

	private void startForegroundX(int id, Notification notification, int serviceType) 
	{
	    // The three-argument startForeground that takes a service type exists only from API 29
	    // (Q).
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
	    	startForeground29(id, notification, serviceType);
	    else 
	    	startForeground(id, notification);
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	private void startForeground29(int id, Notification notification, int serviceType) 
	{
	    startForeground(id, notification, serviceType);
	}
	
	//Set a new callback/listener
	public static void setListener(CallInfoHelper.CallInfoSyncProgressListener listener)
	{
		m_listener = listener;
	}
	
	private void onSyncStart()
	{

	}
	
	private void onSyncComplete()
	{
		
	}
	
	private void updateNotificationProgress(int nProgress, int nMax)
	{
		// Stays null if beginForeground26 never ran or threw before building, so progress updates
		// are skipped silently.
		if (m_notificationForeground == null)
			return;
		
		// The bar is determinate: onProgress(25, 200) shows 25 of 200, about 12.5% full. The
		// notification is re-posted under the same id so it replaces the foreground one.
		m_notificationForeground.setProgress(nMax, nProgress, false);
		NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
		notificationManager.notify(NOTIFICATION_ID, m_notificationForeground.build());
	}
	
    private Context getContext()
    {
        // The service itself is the Context used for notifications, system services and the
        // helper.
        return this;
    }
}
