/*
 * Runs a one-shot copy of SMS/MMS data into the app database as an Android started service.
 * startSync launches the service unless the static Instance reports a run in progress. Each start
 * command calls sync, which broadcasts a start intent, takes a partial wake lock and runs
 * SmsMmsHelper.synchronizeToDB on a low-priority thread. That thread broadcasts a refresh intent
 * only if the helper reported changes, then an end intent, releases the lock, clears the syncing
 * flag and stops the service. stopService instead cancels the helper and joins the thread before
 * releasing the lock.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class SmsMmsSyncService extends Service {
	public static final String TAG = "SmsMmsSyncService";
    public final static String INTENT_SMSMMS_REFRESH      = "intentSmsMmsRefresh";
    public final static String INTENT_SMSMMS_SYNC_STARTED = "intentSmsMmsSyncStarted";
    public final static String INTENT_SMSMMS_SYNC_ENDED   = "intentSmsMmsSyncEnded";
    
	/**
	 * Guards against overlapping runs; it is set on the caller's thread in sync and cleared by the
	 * worker thread as it finishes.
	 */
	private boolean             m_bSyncing           = false;
    private PowerManager.WakeLock m_cWakeLock        = null;
    private SmsMmsHelper        m_cSmsMmsHelper       = null;
    private Thread              m_threadSync         = null;
	
	/**
	 * Written by the worker thread just before onSyncComplete reads it, so it normally describes
	 * the run that just ended.
	 */
	private boolean m_bChangesLastSync = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Instance lets startSync and other callers query isSyncing or attach a listener without
		// binding.
		Instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A running sync is cancelled and joined and the wake lock released before Instance is
		// cleared.
		stopService();
		Instance = null;
        Log.d(TAG, "onDestroy() completed");
	}
	
	@Override
	public void onStart(Intent cIntent, int startId) {
        Log.d(TAG, "onStart()");

        super.onStart(cIntent, startId);
        Instance = this;

        // Every start command triggers a sync attempt; handleCommand ignores the intent's
        // contents.
        handleCommand(cIntent);
	}

	@Override
	public int onStartCommand(Intent cIntent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        Instance = this;
        handleCommand(cIntent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent cIntent) {
		return null;
	}
	
	private void handleCommand(Intent cIntent) {
		sync();
	}
	
	private void sync() {
		try {
			App.initialize(this);
			// If App.initialize leaves DB null, no thread starts and no broadcasts are sent.
			if(App.DB!=null) {
				if(m_bSyncing == false) {
					m_bSyncing = true;
					
					Log.d(TAG, "sync()");
					
					onSyncStart();
			        
			        // Taken only when none is held; the worker thread or stopService releases it
			        // and nulls the field.
			        if(m_cWakeLock == null) {
				        PowerManager cPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
				        m_cWakeLock = cPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
				        m_cWakeLock.acquire();
			        }
					
					// A new helper is made for each run; stopService and cancel reach it through
					// this field to abort it.
					m_cSmsMmsHelper = new SmsMmsHelper(getContext());
					
					m_threadSync = new Thread() {
			        	@Override
			        	public void run() {
			        		try {
			        			m_cSmsMmsHelper.synchronizeToDB();
			        			m_bChangesLastSync = m_cSmsMmsHelper.isSyncChanged();
			        		}catch(Exception e) { Log.e(TAG, "sync() synchronizeToDB()", e); }
			        		
			        		// Reached even when synchronizeToDB throws, since the catch only logs;
			        		// in that case m_bChangesLastSync keeps the value from the previous
			        		// run.
			        		onSyncComplete();
			        		if(m_cWakeLock != null) {
			        			m_cWakeLock.release();
			        			m_cWakeLock = null;
			        		}
			        		
							m_bSyncing = false;
							
							stopSelf();
			        		
			                Log.d(TAG, "sync() thread end");
			        	}
			        };
	
			        // Priority 3 is below Thread.NORM_PRIORITY (5), so the sync yields CPU to
			        // normal-priority threads.
			        m_threadSync.setPriority(3);
			        m_threadSync.start();
				} else {
	                Log.d(TAG, "sync() already running, skipping");
				}
			} else {
                Log.d(TAG, "sync() unable to sync, no database access");
			}
		}catch(Exception e) { Log.e(TAG, "sync()", e); }
	}
	
	public void stopService () {
		Log.d(TAG, "stopService()");
		try {
			// The helper is cancelled first so that join returns once it stops, rather than after
			// a full sync.
			if(m_threadSync!=null) {
                if(m_cSmsMmsHelper!=null) {
                    m_cSmsMmsHelper.cancel();
                    m_cSmsMmsHelper = null;
                }
                
                m_threadSync.join();
				m_threadSync = null;
			}
		}catch(Exception e) {
		    Log.e(TAG, "stopService()", e);
		    
		    // Used only if the cancel-and-join path throws, for example when join is interrupted.
		    if(m_threadSync!=null) {
		        try {
		            m_threadSync.stop();
	                m_threadSync = null;
		        }catch(Exception e2) {
	                Log.e(TAG, "stopService() thread.stop", e2);
		        }
		    }
		}
		
		if(m_cWakeLock != null) {
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
		
		// Also runs when called from onDestroy.
		stopSelf();
	}
	
    /**
     * Called when the sync is starting, notifies the activity that a sync is starting
     */
	private void onSyncStart() {
		Log.d(TAG, "onSyncStart()");
		Intent cIntent = new Intent(INTENT_SMSMMS_SYNC_STARTED);
		getContext().sendBroadcast(cIntent);
	}
	
	/**
	 * Called when the sync has completed, notifies the activity that a sync completed
	 */
	private void onSyncComplete() {
		Log.d(TAG, "onSyncComplete()");

		// REFRESH goes out only when the helper reported changes; SYNC_ENDED is sent on every
		// completion, after it.
		if(m_bChangesLastSync == true) {
            // notify about refresh
            Intent cIntent = new Intent(INTENT_SMSMMS_REFRESH);
            getContext().sendBroadcast(cIntent);
		}

		Intent cIntent = new Intent(INTENT_SMSMMS_SYNC_ENDED);
		getContext().sendBroadcast(cIntent);
	}
	
	public boolean isSyncing() {
		return m_bSyncing;
	}
	
    static public boolean isSyncEnabled(Context cContext) {
        // True only when useDejaJournal is exactly 1 and collectSMS is nonzero; e.g. values 1 and
        // 2 give true, 2 and 1 give false.
        return (App.getPrefLong(cContext, "useDejaJournal") == 1) && (App.getPrefLong(cContext, "collectSMS") != 0);
    }
	
	public static void startSync(Context cContext) {
		if(cContext!=null) {
            // Without READ_SMS nothing starts; the attempt is only logged.
            if(App.hasPermission(cContext, Manifest.permission.READ_SMS) == true) {
                Log.d(TAG, "startSync()");
                // check if we are already syncing
                if(Instance!=null && Instance.isSyncing()) {
                    Log.d(TAG,"startSync() sync already running, skipping");
                }else{
                    Intent cIntent = new Intent(cContext, SmsMmsSyncService.class);
                    cContext.startService(cIntent);
                }
            } else {
                Log.d(TAG, "startSync() failed, app does not have READ_SMS permission");
            }
		} else {
            Log.d(TAG, "startSync() failed, invalid context");
		}
	}

	public void setSmsMmsSyncProgressListener(SmsMmsHelper.SmsMmsSyncProgressListener cProgressListener) {
	    // The listener reaches only the helper of the latest run; before any run it is discarded.
	    if(m_cSmsMmsHelper!=null)
	        m_cSmsMmsHelper.setSmsMmsSyncProgressListener(cProgressListener);
	}
	
	   /**
     * Cancel the sync as soon as possible
     */
    public void cancel() {
        // Unlike stopService, this neither joins the thread nor releases the wake lock; the worker
        // thread still performs its own cleanup.
        if(m_cSmsMmsHelper!=null)
            m_cSmsMmsHelper.cancel();
    }
    
	private Context getContext() {
		return this;
	}
	
	/**
	 * Set on create and on each start command, cleared in onDestroy; null means no live service.
	 */
	public static SmsMmsSyncService Instance = null;
}
