/*
 * Runs an SMS/MMS sync into a database as a started Android service. The sync runs on one
 * background thread while the service holds a partial wake lock. Callers use the static startSync,
 * which checks its arguments, stores an optional progress listener in a static field and starts
 * the service (as a foreground service on API 26+). Every start command reaches sync, which on API
 * 26+ shows a progress notification and starts a worker only when none is running. The worker
 * drives an SmsMmsHelper, routes its progress through an internal listener, then releases the wake
 * lock and stops the service.
 */
package com.zaldanix.clusbsync.sync;

import android.annotation.TargetApi;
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

import androidx.core.app.NotificationCompat;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;

public class SmsMmsSyncService extends Service {
    private static final String TAG = "SmsMmsSyncService";
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists;
	 * startSync reads it to skip a start while a sync runs.
	 */
	public static SmsMmsSyncService Instance = null;
	
	private static final String  CHANNEL_ID              = "com.zaldanix.clusb.smsmmssyncservice";    // id for notification channel
    private static final int     NOTIFICATION_ID         = 12837182;

	private static final String EXTRA_PARAM_DATABASE_FILE = "com.zaldanix.clusbsync.extra.DATABASE_FILE";

    /**
     * Guards against a second worker: set on the calling thread before the worker starts and
     * cleared only in the worker's finally block.
     */
    private boolean         m_bSyncing     = false;
    private Thread          m_threadSync   = null;
    private PowerManager.WakeLock m_cWakeLock = null;
	private SmsMmsHelper    m_helper       = null;
	/**
	 * Static so a listener passed to startSync before the service exists is still used once the
	 * service is created and the helper reports progress.
	 */
	private static SmsMmsHelper.SmsMmsSyncProgressListener m_listener = null;
	private SmsMmsHelper.SmsMmsSyncProgressListener m_cSmsMmsSyncProgressListenerService = null;
    private NotificationCompat.Builder m_notificationForeground = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;

        // Wraps the static listener so the notification progress is updated even when no external
        // listener is set. The static field is read at each callback, so calling setListener
        // during a sync redirects the later events.
        m_cSmsMmsSyncProgressListenerService = new SmsMmsHelper.SmsMmsSyncProgressListener() {
			@Override
			public void onProgressSMS(int count, int totalCount) {
				if ( m_listener != null )
					m_listener.onProgressSMS(count, totalCount);
			}
			
			@Override
			public void onProgressMMS(int count, int totalCount) {
				if ( m_listener != null )
					m_listener.onProgressMMS(count, totalCount);
			}
			
			@Override
			public void onComplete(int totalSentMMS, int totalIncomingMMS, int totalConversationSMS) {
                // The progress bar only exists when beginForeground26 ran on API 26+; completion
                // forces it to full, 100 of 100.
                if (App.GetSdkVersion() >= 26)
                    updateNotificationProgress(100, 100);                   // update progress

				if ( m_listener != null )
					m_listener.onComplete(totalSentMMS, totalIncomingMMS, totalConversationSMS);
			}

            @Override
            public void onProgress(int progress, int maxProgress) {
                if (App.GetSdkVersion() >= 26)
                    updateNotificationProgress(progress, maxProgress);      // update progress

                if (m_listener != null)
                    m_listener.onProgress(progress, maxProgress);
            }
        };
    }
    
    /**
     * Handles backwards compatibility if needed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        handleCommand(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        handleCommand(intent);

        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Instance = null;
    }

    private void handleCommand(Intent intent) {
    	sync(intent);
    }

    private void sync(final Intent intent) {
    	try {
            // Runs on every start, even when a sync is already running, because a service started
            // through startForegroundService must call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= 26)
                beginForeground26();

    		Log.d(TAG, "sync()");

    		if ( m_bSyncing == false ) {
    			m_bSyncing = true;
    			onSyncStart();
	    		
	    		// Acquire a wakelock while syncing
	    		if ( m_cWakeLock == null )
				{
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// A partial wake lock keeps the CPU running while the screen may turn off. It
					// is acquired only when none is held and released by the worker's finally
					// block or by stopService.
					m_cWakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "clusbsync:CLTag");
					m_cWakeLock.acquire();
				}
	    		
				m_threadSync = new Thread() {
					public void run() {
						try {
				    		Log.d(TAG, "sync() thread START");
							
							m_helper = new SmsMmsHelper(getContext());
							m_helper.setSmsMmsSyncProgressListener(m_cSmsMmsSyncProgressListenerService);

				    		// startSync always puts the phone-number extra, possibly with a null
				    		// value, so the helper gets whatever the caller passed; the
				    		// database-file extra is present only when it was non-null.
				    		if ( intent.hasExtra(Intent.EXTRA_PHONE_NUMBER) )
				    			m_helper.setPhoneNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
				    		if ( intent.hasExtra(EXTRA_PARAM_DATABASE_FILE) )
				    			m_helper.setDatabaseSource(intent.getStringExtra(EXTRA_PARAM_DATABASE_FILE));

							m_helper.synchronizeToDB();
						} catch (Exception e) {
							Log.e(TAG, "sync() thread", e);
						} finally {
							// Runs after success or exception: it releases the wake lock, clears
							// the flag so a new sync may start, and stops the service so it does
							// not outlive one sync.
							if ( m_cWakeLock != null ) {
								m_cWakeLock.release();
								m_cWakeLock = null;
							}
						
							m_bSyncing = false;
							onSyncComplete();
							stopSelf();
				    		Log.d(TAG, "sync() thread END");
						}
					}
				};
				m_threadSync.setPriority(Thread.MIN_PRIORITY);
				m_threadSync.start();
	    	}
    	} catch ( Exception e ) {
    		Log.e(TAG, "sync()", e);
    	}
    }
	
	public boolean isSyncing() {
		return m_bSyncing;
	}
	
	/**
	 * Asks the helper to cancel and then blocks the calling thread in join until the worker's
	 * finally block has run. If that throws, it falls back to Thread.stop, then releases any
	 * remaining wake lock and stops the service.
	 */
	public void stopService() {
		Log.d(TAG, "stopService()");
		try {
			if ( m_threadSync != null ) {
				m_helper.cancel();
				m_threadSync.join();
				m_threadSync = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "stopService()", e);
			if ( m_threadSync != null ) {
				try {
					m_threadSync.stop();
					m_threadSync = null;
				} catch (Exception e2) {
					Log.e(TAG, "stopService() thread.stop", e2);
				}
			}
		}

		if ( m_cWakeLock != null ) {
			m_cWakeLock.release();
			m_cWakeLock = null;
		}

		stopSelf();
	}
	
	/**
	 * Starts a sync operation through the service.
	 * @param context
	 * @param phoneNumber restricts sync to specific number only
	 */
	public static void startSync(Context context, String phoneNumber, String databaseFile) {
		startSync(context, phoneNumber, databaseFile, null);
	}

    /**
     * Starts a sync operation through the service.
     * @param context
     * @param phoneNumber restricts sync to specific number only
     */
    public static void startSync(Context context, String phoneNumber, String databaseFile, final SmsMmsHelper.SmsMmsSyncProgressListener listener) {
    	// A null context only logs; nothing is started and no listener is stored.
    	if ( context != null ) {
			// When DejaHelper mode is on, a database file is required; a null or empty name
			// returns before the listener is stored.
			if ( DejaHelper.useDejaHelper() ) {
				if ( databaseFile == null || databaseFile.length() == 0 ) {
					Log.d(TAG, "startSync() failed, invalid database file");
		            return;
				}
			}

    		Log.d(TAG, "startSync()");

			// Stored before the running-sync check, so a caller whose start is skipped still
			// receives the progress of the sync already running.
			if ( listener != null )
				SmsMmsSyncService.setListener(listener);

			if ( Instance != null && Instance.isSyncing() ) {
				Log.d(TAG, "startSync() sync already running, skipping");
	            return;
			}
			
	        Intent backupIntent = new Intent(context, SmsMmsSyncService.class);
	        backupIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
			if ( databaseFile != null )
				backupIntent.putExtra(EXTRA_PARAM_DATABASE_FILE, databaseFile);
	        startService(context, backupIntent);
    	}
    	else
    		Log.d(TAG, "startSync() failed, invalid context");
    }
    
    private static void startService(Context context, Intent intent) {
        // From API 26 a background app must use startForegroundService, which obliges the service
        // to call startForeground; beginForeground26 makes that call.
        if ( Build.VERSION.SDK_INT >= 26 )
        	startService26(context, intent);
        else
        	context.startService(intent);
	}

	@TargetApi(26)
    private static void startService26(Context context, Intent intent) {
        context.startForegroundService(intent);
	}

    @TargetApi(26)
    private void beginForeground26() {
        try {
            Log.d(TAG, "beginForeground26()");

            // intent for dejalink
            Intent appIntent = new Intent(getContext(), DejaLink.class);
            // The mutability flag is required for PendingIntents on newer platforms;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, appIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager notificationManger = getContext().getSystemService(NotificationManager.class);
            if ( notificationManger != null ) {

                // instance of the notification channel
                NotificationChannel channelNotification = new NotificationChannel("DejaHelperSyncChannel", getString(R.string.scanning_sms),
                        NotificationManager.IMPORTANCE_LOW);

                notificationManger.createNotificationChannel(channelNotification);
            }

            // Kept in a field so updateNotificationProgress can rebuild the same notification with
            // a new progress value. setChannelId puts the notification on the channel created
            // above.
            m_notificationForeground = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getString(R.string.scanning_sms))
                    .setSmallIcon(R.drawable.icon_newinterface)
                    .setContentIntent(pendingIntent)
                    .setTicker(getString(R.string.app_name))
                    .setChannelId("DejaHelperSyncChannel")
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS);

            Notification notification = m_notificationForeground.build();

            // Declares the foreground service as data sync, which API 29+ receives through
            // startForegroundX.
            startForegroundX(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        } catch (Exception e) {
            Log.e(TAG, "beginForeground26()", e);
        }
    }

    private void startForegroundX(int notificationId, Notification notification, int foregroundType) {
        // The startForeground overload that takes a foreground service type exists only from API
        // 29, so older versions use the two-argument form.
        if ( Build.VERSION.SDK_INT >= 29 )
            startForeground29(notificationId, notification, foregroundType);
        else
            startForeground(notificationId, notification);
    }

    @TargetApi(29)
    private void startForeground29(int notificationId, Notification notification, int foregroundType) {
        startForeground(notificationId, notification, foregroundType);
    }

	public static void setListener(SmsMmsHelper.SmsMmsSyncProgressListener listener) {
		m_listener = listener;
	}

    private void updateNotificationProgress(int progress, int maxProgress) {
        if ( m_notificationForeground == null )
            return;

        // NotificationCompat takes the maximum first, so onProgress(40, 200) shows a bar at 20%.
        // Posting with NOTIFICATION_ID replaces the foreground notification in place.
        m_notificationForeground.setProgress(maxProgress, progress, false);
        NotificationManager notificationManger = getContext().getSystemService(NotificationManager.class);

        notificationManger.notify(NOTIFICATION_ID, m_notificationForeground.build());
    }

    private Context getContext() {
    	return this;
    }

	/**
	 * Empty hook; it is called on the worker thread after the flag is cleared, while onSyncStart
	 * is called on the calling thread.
	 */
	private void onSyncComplete() {
	}

	private void onSyncStart() {
	}
}
