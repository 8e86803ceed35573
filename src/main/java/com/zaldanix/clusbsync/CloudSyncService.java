/*
 * Runs at most one cloud sync at a time on a background thread inside a started service. startSync
 * records the trigger in a static field and starts the service with a reason extra, and each start
 * command calls sync. sync gives up when another sync service is busy, no cloud username is
 * stored, the intent is null, or a push-triggered sync finds push disabled. The worker thread runs
 * CloudSync.sync and onSyncComplete, which rebuilds derived events and alarms, reschedules and
 * refreshes widgets. It then stops the service, releases the wake lock and may chain one more sync
 * requested meanwhile. The static Instance and callback let other components observe the service.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.zaldanix.clusbsync.database.ClSqlDatabase;

/**
 * Service that runs a cloud sync in a background thread and stops itself when the sync ends.
 */
public class CloudSyncService extends Service {
	public final static String TAG = "CloudSyncService";
	
	public final static String EXTRA_SYNC_REASON = "syncReason";
	
    /**
     * Same value as the platform's START_STICKY, so the system may restart a killed service with a
     * null intent, which sync ignores.
     */
    protected static final int START_STICKY = 1;
	/**
	 * Set in onCreate and on each start, and cleared in onDestroy, so other components can query
	 * the running service.
	 */
	public static CloudSyncService Instance = null;

    public static interface CloudSyncServiceCallback {
    	void onSyncStart();
    	void onSyncComplete(int iError);
    	void onCreate();
    }
    
    /**
     * One-letter codes for what triggered a sync. They are logged, and only PUSH changes
     * behaviour, in sync and in the worker thread.
     */
    public final static char SYNC_START_UNKNOWN = 'U',	SYNC_START_AUTO = 'A',
    	SYNC_START_MANUAL = 'M',	SYNC_START_XMPP = 'X',
    	SYNC_START_PUSH = 'P',
    	SYNC_START_NETWORK = 'N';
    /**
     * Static and written by startSync before the service handles the intent, so a second startSync
     * that comes first overwrites the trigger of the first.
     */
    public static char m_syncStart = SYNC_START_UNKNOWN;

    private CloudSync.Callback m_cCloudCallback = null;
	private boolean m_bSyncing = false;
	private CloudSync m_cCloudSync = null;
    private PowerManager.WakeLock m_cWakeLock = null;
    private Thread m_threadSyncCloud = null;
	private static CloudSyncServiceCallback m_cSyncServiceCallback = null;
	/**
	 * Set when a request arrives during a sync. Several such requests collapse into the single
	 * extra sync that the thread starts at its end.
	 */
	private boolean	m_bSyncAgainAfterSync = false;

    @Override 
	public void onCreate() {
		super.onCreate();
		
		Instance = this;
		// The callback is static, so it outlives service instances and hears about every creation.
		if(m_cSyncServiceCallback != null) {
			m_cSyncServiceCallback.onCreate();
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();

    	try {
    		// Cancels any running sync and releases the wake lock before the instance is dropped.
    		stopService();
    	} catch(Exception e) {
    		Log.e(TAG, "onDestroy()", e);
    	}

		Instance = null;
    	Log.d(TAG, "onDestroy() completed");
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart()");
        
        super.onStart(intent, startId);

        Instance = this;
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(TAG, "onStartCommand()");
        
    	Instance = this;
        handleCommand(intent);

        return START_STICKY;
    }

    private void handleCommand(Intent intent) {
	    sync(intent);
	}

    private void sync(Intent intent) {
    	try {
    		// A busy WiFi, wireless or Android sync drops this request; it is not queued for
    		// later.
    		if(	(	(WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing()) ||
	    				(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing()) ||
    					(AndroidSyncService.isInstanceSyncing())) ) {
    			Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync (2)");
    			return;
    		}

    		App.initialize(this);
    		App.verifyLogging(getContext());
    		if(App.DB != null) {
    			String sCloudUsername = App.getPrefStr(getContext(), "cloudUsername", "");
    			// Only emptiness is tested, since the stored username is encrypted.
    			if(sCloudUsername == null || sCloudUsername.length() == 0) {
    				Log.d(TAG, "sync() Cloud username not set, skipping");
    				return;
    			}
    			
	    		// Only one worker thread at a time; a request during a sync just sets
	    		// m_bSyncAgainAfterSync.
	    		if(!m_bSyncing) {
	    			// The backup runs before the null-intent and push checks, so it happens even
	    			// when those checks then return.
	    			App.backupDatabase(this);

	    			String sSyncReason = null;

	    			Log.logIntent(intent, "CloudSyncService.sync()");

	    			// A service restarted by the OS has no intent, so ignore it
	    			if(intent == null) {
	    				Log.d(TAG, "No intent available, ignoring since likely a restarted service");
	    				return;
	    			}

	    			
	    			if(m_cSyncServiceCallback != null) {
	    				m_cSyncServiceCallback.onSyncStart();
	    			}
	
	    			Log.d(TAG, "sync() " + m_syncStart);
	    			// A push-triggered request is dropped when push sync is now off, and
	    			// m_bSyncing stays false.
	    			if(m_syncStart == SYNC_START_PUSH) {
	    				if(App.isCloudPushSync(getContext()) == false) {
	    					Log.d(TAG, "sync() skipping, started by push sync but push sync is disabled");
	    					return;
	    				}
	    			}
	    			
	    			if(intent != null) {
	    				sSyncReason = intent.getStringExtra(EXTRA_SYNC_REASON);
	    			}
	    			if(sSyncReason == null) {
	    				sSyncReason = "Unknown";
	    			}
	    			Log.d(TAG, "Sync Reason: " + sSyncReason);
	    			Log.logToFile("log_syncs.txt", "CloudSync syncing, reason: " + sSyncReason);

	    			// Set before the thread starts, so a request arriving meanwhile takes the
	    			// sync-again branch.
	    			m_bSyncing = true;
	
	    			m_cCloudSync = new CloudSync(this);
					m_cCloudSync.m_cSyncCallback = m_cCloudCallback;
	
	    			// A partial wake lock keeps the CPU running during the sync. It is acquired
	    			// only when none is held and released at the end of the thread or in
	    			// stopService.
	    			if(m_cWakeLock == null) {
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
						m_cWakeLock.acquire();
	    			}

	    			m_threadSyncCloud = new Thread() {
	    				@Override
	    				public void run() {
	    					// Keeps 9999 when m_cCloudSync was cleared, for example by
	    					// stopService, and then onSyncComplete is skipped.
	    					int iError = 9999;
	
							Log.d(TAG, "sync() thread start");
							
	    					if(m_cCloudSync != null) {
		    					iError = m_cCloudSync.sync();
		    					onSyncComplete(iError);
	    					}
	    					
	    					m_bSyncing = false;
	    					
	    					// stopSelf comes before the cleanup below, which still runs on this
	    					// thread.
	    					stopSelf();

	    					if(m_cWakeLock != null) {
	    	    				m_cWakeLock.release(); 
	    	    				m_cWakeLock = null;
	    					}
	    					Log.d(TAG, "sync() thread end");

	    					// 9001 is a connection error
	    					if(iError == 9001) {
	    						if(m_syncStart == CloudSyncService.SYNC_START_PUSH) {
	    							App.setPrefLong(getContext(), "cloudSyncOnConnect", 1L);
	    							Log.d(TAG, "Setting SyncOnConnect flag to trigger a sync later, since connection error this push sync");
	    						}
	    					} else if(iError == 0) {
	    						App.setPrefLong(getContext(), "cloudSyncOnConnect", 0L);
	    					}
	    					if(m_bSyncAgainAfterSync) {
	    						Log.d(TAG, "Starting another sync as this one finishes");
		    					m_bSyncAgainAfterSync = false;
		    					// The follow-up request goes through startService with trigger
		    					// UNKNOWN, so it passes all the checks in sync again.
		    					startSync(getContext(), CloudSyncService.SYNC_START_UNKNOWN, "sync() again");
	    					}
	    				}
	    			};
					// Runs at priority NORM_PRIORITY - 2 = 3 so the sync yields to foreground
					// work.
					m_threadSyncCloud.setPriority(Thread.NORM_PRIORITY - 2);
					m_threadSyncCloud.start();
	    		} else {
	    			m_bSyncAgainAfterSync = true;
	    			Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync");
	    		}
    		} else {
    			Log.d(TAG, "sync() - Unable to sync, unable to open internal database");
    		}
    	} catch (Exception e) {
    		Log.e(TAG, "sync()", e);
    	}
    }
    
    protected void onSyncComplete(int iError) {
    	Log.d(TAG, "onSyncComplete(" + iError + ")");
    	try {
    		Log.d(TAG, "onSyncCompleted() " + ((iError == 0)?"sync successful":"sync failed"));
    		
    		// Reopens the database if it was closed while the thread ran.
    		if(App.DB == null) {
    			App.initialize(getContext());
    		}
    		ClSqlDatabase database = App.DB;
    		if(database != null) {
    			// If the contacts list changed, then rebuild the contact birthday/anniversary events
    			// If the calendar list changed, then rebuild the holiday events
    			if(CloudSync.iContactChangesFromCloud > 0) {
    				App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
    			}

    			if(CloudSync.iCalendarChangesFromCloud > 0) {
    				App.DB.rebuildHolidayInternalEvents();
    			}
    			
				// If the calendar table changed, then rebuild the entire alarms table
				//    else if the task table changed, then just rebuild the task alarms
				if(CloudSync.iCalendarChangesFromCloud > 0) {
					AlarmDatabase.logAlarm(TAG, "Verifying events alarms due to cloud sync completing");
					App.DB.updateEventLocalTimes();
					App.DB.setNextAlarm(0);
				} else if(CloudSync.iTaskChangesFromCloud > 0) {
					AlarmDatabase.logAlarm(TAG, "Rebuilding task alarms due to cloud sync completing");
					App.DB.setNextAlarm(0);
				}

    			// Rebuild the priority strings if needed
    			App.DB.createPriorityString();

    			// Restore the ringtones
    			App.DB.restoreRingtones();

    			// Update old completed events
    			App.DB.updateOldCompletedEvents();

    		}

    		// Contact groups are only rebuilt after a successful sync.
    		if(iError == 0) {
    			// Make sure all contacts groups are created and correct
    			ContactsSync.createAllContactGroups(getContext());
    		}
    		
    		if(m_cSyncServiceCallback != null) {
    			m_cSyncServiceCallback.onSyncComplete(iError);
    		}

    		// The next auto sync is scheduled after every sync, whether it failed or not.
    		DejaLink.scheduleNextAutoSync(this);

			// Widgets are force-refreshed only when calendar entries arrived from the cloud.
			boolean bForce = CloudSync.iCalendarChangesFromCloud > 0;
			WidgetHelper.updateWidgets(this, bForce);
    	} catch(Exception e) {
    		Log.e(TAG, "onSyncComplete()", e);
    	}
    }
    
    public boolean isSyncing() {
    	return m_bSyncing; 
    }

    public void stopService() {
    	Log.d(TAG, "stopService()");

    	try {
			// Cancels the sync, then waits up to 1000 ms for the thread. If waiting throws, the
			// thread is stopped directly.
			if (m_threadSyncCloud != null) {
				if (m_cCloudSync != null) {
					m_cCloudSync.cancel();
					m_cCloudSync = null;
				}
				m_threadSyncCloud.join(1000);
				m_threadSyncCloud = null;
			}
		} catch (Exception e) {
    		Log.e(TAG, "stopService()", e);
			if(m_threadSyncCloud != null) {
				try {
					m_threadSyncCloud.stop();
				} catch(Exception e1) {
					Log.e(TAG, "stopService() thead.stop", e1);
				}
				m_threadSyncCloud = null;
			}
    		
		}

		// Releases any wake lock the worker thread had not yet released.
		if(m_cWakeLock != null) {
			m_cWakeLock.release(); 
			m_cWakeLock = null;
		}
    	stopSelf();
	}

	/**
	 * Set a callback to listen for service create, sync start and sync complete messages.
	 * 
	 * @param syncServiceCallback
	 */
	public static void setServiceCallback(CloudSyncServiceCallback syncServiceCallback) {
		m_cSyncServiceCallback = syncServiceCallback;
	}
	
	/**
	 * Applies to the current CloudSync object and to those created by later syncs.
	 */
	public void setSyncCallback(CloudSync.Callback callback) {
		m_cCloudCallback = callback;
		if(m_cCloudSync != null) {
			m_cCloudSync.m_cSyncCallback = m_cCloudCallback; 
		}
	}
    

	public static boolean startSync(Context cContext, char chSyncStart, String sSyncReason) {
		boolean bStarted = false;
		
		try {
			Intent intent;

			m_syncStart = chSyncStart;
			intent = new Intent(cContext, CloudSyncService.class);
			intent.putExtra(CloudSyncService.EXTRA_SYNC_REASON, sSyncReason);
			// startService returns null when the service cannot be found, and then bStarted stays
			// false; it also stays false on an exception.
			if(cContext.startService(intent) != null) {
				bStarted = true;
			}
		} catch (Exception e) {
    		Log.e(TAG, "startSync()");
		}

		return bStarted;
	}
	
	public static boolean isSetup(Context cContext) {
		boolean bConfigured = false;
		// Sync type 8 is cloud sync
		if(App.getPrefLong(cContext, "syncType") == 8L) {
			String sCloudUsername = App.getPrefStr(cContext, "cloudUsername");
			String sCloudPassword = App.getPrefStr(cContext, "cloudPassword");
			if(	sCloudUsername != null && sCloudUsername.length() > 0 &&
				sCloudPassword != null && sCloudPassword.length() > 0) {
				bConfigured = true;
			}
		}
		
		return bConfigured; 
	}

	private Context getContext() {
		return this;
	}
}
