package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

/** Service that syncs contacts and calendar with Android in a background thread.
 * The running service is available through the static Instance value so other
 * classes can check whether it is syncing, pause it or stop it. A callback can be
 * set to be told when the sync starts and completes.
 */
public class AndroidSyncService extends Service {
	public interface AndroidSyncServiceCallback {
	    public void onSyncStart();
	    public void onSyncComplete(ContactsSyncInterface syncInterface);
	    public void onCreate();
	}

	public interface AndroidSyncServiceStopListener {
	    public void onStopService();
	}

    final static public String TAG = "AndroidSyncService";
	static public AndroidSyncService Instance = null;
	static public Object InstanceSynchronized = new Object();
	final public static String EXTRA_REASON = "extraReason";
	final public static String EXTRA_NO_SYNC_START = "noSyncStart";
	protected static final int START_STICKY = 1;
	static protected AndroidSyncServiceCallback m_cSyncServiceCallback = null;	
    protected ContactsSync.SyncCallback m_cAndroidCallback = null;
	protected boolean m_bSyncingAndroid = false;
    protected ContactsSyncInterface m_cContactsSync = null;
    protected CalendarSync m_cCalendarSync = null;
	protected PowerManager.WakeLock m_cWakeLock = null;
	protected Thread m_threadSyncAndroid = null;
	protected Handler m_handlerMain = null;

	/** Class for clients to access the service */
	public class AndroidSyncServiceBinder extends Binder {
		AndroidSyncService getService() {
	        return AndroidSyncService.this;
	    }
	}
	/** Binder implementation to send back so activities can access it */
	protected final IBinder m_Binder = new AndroidSyncServiceBinder();
	
    @Override
    public IBinder onBind(Intent intent) {
    	return m_Binder;
    }
    
    @Override
    public void onCreate() {
    	Log.d(TAG, "onCreate()");
    	super.onCreate();
    	synchronized (InstanceSynchronized) {
    		Instance = this;
    	}
    	if (m_cSyncServiceCallback != null) {
    		m_cSyncServiceCallback.onCreate();
    	}
    }

    /** called when the service is no longer active */
    public void onDestroy() {
    	super.onDestroy();
    	// Cancels any running sync and releases the wake lock before the instance is cleared.
    	stopService();
    	synchronized (InstanceSynchronized) {
    		Instance = null;
    	}
    	Log.d(TAG, "onDestroy() completed");
    }

	/** Called when the service starts. Might be called multiple times if it was already started.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart()");
		super.onStart(intent, startId);
    	synchronized (InstanceSynchronized) {
    		Instance = this;
    	}
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
    	synchronized (InstanceSynchronized) {
    		Instance = this;
    	}
		handleCommand(intent);
        // Has the same value as Service.START_STICKY, so the system restarts the service after it
        // is killed.
        return START_STICKY;
	}	
	
	/** Does the actual work after called from an intent */
	protected void handleCommand(Intent intent) {
		try {
			// A sticky service restarted by the system receives a null intent; nothing is done in
			// that case.
			if (intent == null) {
				Log.d(TAG, "No intent available, ignoring since likely a restarted service");				
				return;
			}
			
			// If this is just a command to set the instance, only do that without starting a sync
			if (intent != null && intent.getBooleanExtra(EXTRA_NO_SYNC_START, false)) {
				Log.d(TAG, "handleCommand() setting Instance");
		    	synchronized (InstanceSynchronized) {
		    		Instance = this;
		    	}				
		    	return;
			}
			
			Log.d(TAG, "handleCommand() Reason=" + ((intent != null && intent.hasExtra(EXTRA_REASON))?intent.getStringExtra(EXTRA_REASON):""));
			// Reschedules one minute later (60000 ms) when the Wi-Fi service, the wireless
			// service or this service reports syncing; in every other case a sync is attempted
			// at once.
			if ((WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing() == true)
			 || (WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing() == true)
			 || isInstanceSyncing() == true) {
				Log.d(TAG, "handleCommand() - Different sync running, rescheduling android autosync");
				DejaLink.scheduleNextAndroidAutoSync(this, 60000L, "AndroidSyncService.handleCommand() rescheduling since already running");								
			} else {
				syncAndroid();
			}
		} catch (Exception ex) {
		   	Log.e(TAG, "handleCommand()", ex);
		}
	}
	
	/** needs to be called on the main thread and will spawn a thread to
	 * actual do the work
	 */
	protected void syncAndroid() {
		Log.d(TAG, "syncAndroid()");
    	synchronized (InstanceSynchronized) {
    		Instance = this;
    	}
		
		try {
			App.initialize(this);
			if (App.DB != null) {
				// Determine if we need to sync
				long lSyncContactsFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsFromAndroid", 0);
				long lSyncCalendarFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarFromAndroid", 0);
				long lSyncContactsToAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsToAndroid", 0);
				long lSyncCalendarToAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarToAndroid", 0);
				boolean bAnySyncOn = (lSyncContactsFromAndroid != 0 || lSyncCalendarFromAndroid != 0
									|| lSyncContactsToAndroid != 0 || lSyncCalendarToAndroid != 0);
			
				// A new sync starts only if none is running and at least one of the four flags is
				// nonzero.
				if (m_bSyncingAndroid == false && bAnySyncOn == true) {
					if (m_cSyncServiceCallback != null) {
						m_cSyncServiceCallback.onSyncStart();
					}
					
					Log.d(TAG, "syncAndroid()");
					m_bSyncingAndroid = true;
					m_cContactsSync = ContactsSync.newInstance(this, null);
					m_cCalendarSync = new CalendarSync(this, null);
					// The new sync objects pick up any callback set earlier, because it is kept in
					// m_cAndroidCallback.
					setSyncCallback(m_cAndroidCallback);
			
					// Only one partial wake lock is held at a time; it keeps the CPU running
					// during the sync and is released at the end of the thread or in
					// stopService().
					if (m_cWakeLock == null) {
						PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);  
						m_cWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
						m_cWakeLock.acquire();
					}
			
					m_threadSyncAndroid = new Thread() {
			            public void run() { 
			               	Log.d(TAG, "syncAndroid() thread start");
			            	try	{
			            		// Sync direction: 0 both ways, -1 from Android, 1 to Android, -2 no sync
			            		long lSyncContactsFromAndroid, lSyncCalendarFromAndroid;				
								
			            		// Get the flags whether we need to sync contacts/calendar
								if (App.DB != null) {
									// The flags are read again on the sync thread, so a flag
									// changed after syncAndroid() checked it is still honoured.
									long lFlagContactsFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsFromAndroid", 0);
									long lFlagCalendarFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarFromAndroid", 0);
									long lFlagContactsToAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsToAndroid", 0);
									long lFlagCalendarToAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarToAndroid", 0);
									// Maps the two stored flags to a sync direction. For example
									// From=1, To=0 gives -1 (from Android only) and From=0, To=1
									// gives 1; both 0, or any value other than 0 or 1, gives -2
									// and that part is skipped.
									if (lFlagContactsFromAndroid == 1 && lFlagContactsToAndroid == 1)
										lSyncContactsFromAndroid = 0;
									else if (lFlagContactsFromAndroid == 1 && lFlagContactsToAndroid == 0)
										lSyncContactsFromAndroid = -1;
									else if (lFlagContactsFromAndroid == 0 && lFlagContactsToAndroid == 1)
										lSyncContactsFromAndroid = 1;
									else
										lSyncContactsFromAndroid = -2;
									
									if (lFlagCalendarFromAndroid == 1 && lFlagCalendarToAndroid == 1)
										lSyncCalendarFromAndroid = 0;
									else if (lFlagCalendarFromAndroid == 1 && lFlagCalendarToAndroid == 0)
										lSyncCalendarFromAndroid = -1;
									else if (lFlagCalendarFromAndroid == 0 && lFlagCalendarToAndroid == 1)
										lSyncCalendarFromAndroid = 1;
									else
										lSyncCalendarFromAndroid = -2;
								} else {
									lSyncCalendarFromAndroid = -2;
									lSyncContactsFromAndroid = -2;
								}
		            		
			            		// Sync the contacts
			            		if (m_cContactsSync != null && lSyncContactsFromAndroid != -2) {
			            			if (lSyncContactsFromAndroid == 0
			            			 || lSyncContactsFromAndroid == 1) {
				            			// Set contact sync time based on PC time contacts. This will make it 
				            			// so next sync cannot sync to PC since it will see modified on PC is
				            			// less than last sync time.
			            				long lLastModifiedPC = getLatestModifiedContactPCTime();
			            				if (lLastModifiedPC != 0) {
			            					// Applies only when syncing to Android (0 or 1). The
			            					// stored PC sync time is set one past the contact
			            					// time, e.g. 5000 becomes 5001, and is not written
			            					// when no contact is found.
			            					long lNewSyncTime = lLastModifiedPC+1;
			            					Log.d(TAG, "Setting Last PC Sync time (old): " + lNewSyncTime);
	    									if (App.DB != null)
	    										App.DB.setPrefLong("lastSync_PcTime", lNewSyncTime);	    									
			            				}
			            			}
			            			if (m_cContactsSync != null)
			            				m_cContactsSync.sync(lSyncContactsFromAndroid);
			            		}
			            		
			            		// Sync the calendar
			            		if (m_cCalendarSync != null && lSyncCalendarFromAndroid != -2) {
			            			m_cCalendarSync.sync(lSyncCalendarFromAndroid);
			            		}			            			
			            	} catch (Exception ex) {
			            		Log.e(TAG, "AndroidSyncService.syncAndroid( thread", ex);
			            	}
			            	
		            		// Clear the pending sync flags
	            			setFlagContactsFromAndroid(false);
	            			setFlagCalendarFromAndroid(false);
	            			setFlagContactsToAndroid(false);
	            			setFlagCalendarToAndroid(false);
		            		
		            		onAndroidSyncComplete();
		            		WidgetHelper.updateWidgets(AndroidSyncService.this);			            		
			            	
							// The flag is cleared only after the completion callback and the
							// widget update, so isSyncing() still returns true while those run.
							m_bSyncingAndroid = false;
						    try {
								if (m_cWakeLock != null) {
									m_cWakeLock.release();
									m_cWakeLock = null;
								}
					    	} catch(Exception exd){
					    		Log.e(TAG, "m_cWakeLock.release()", exd);			    					    		
					    	}		
			            	Log.d(TAG, "syncAndroid() thread done");
			            }
					};
					m_threadSyncAndroid.start();
				} else {
					Log.d(TAG, "Sync not required, no contact/calendar changes since last attempt");
				}
			} else {
				Log.d(TAG, "syncAndroid() - Unable to sync, unable to open internal database");
			}		
		} catch (Exception ex) {
			Log.e(TAG, "syncAndroid()", ex);			
		}
	}	
		    
	/** Called when the Android sync thread has finished */
	protected void onAndroidSyncComplete() {
		if (App.DB == null) {
			Log.d(TAG, "onAndroidSyncComplete() Warning!! DB not available");
			return;
		}
		Log.d(TAG, "onAndroidSyncComplete()");
    	synchronized (InstanceSynchronized) {
    		Instance = this;
    	}
		try {
			// Notify the Activity because it might have requested a sync
			if (m_cSyncServiceCallback != null) {
				// Passes m_cContactsSync, which is null if stopService() ran during the sync.
				m_cSyncServiceCallback.onSyncComplete(m_cContactsSync);
			}
			
			// Every completed sync schedules the next automatic sync.
			DejaLink.scheduleNextAndroidAutoSync(this, "AndroidSyncService.onAndroidSyncComplete()");
			
			App.DB.restoreRingtones();
			App.DB.updateOldCompletedEvents();
			App.DB.setNextAlarm(0);
		} catch (Exception ex) {
			Log.e(TAG, "onAndroidSyncComplete()", ex);
		}			
    }

	/** For an external service to access the sync class so it can be monitored */
	public static boolean isInstanceSyncing() {
    	synchronized (InstanceSynchronized) {
    		// The lock is held across the check and the call, so Instance cannot be cleared
    		// between them.
    		return (Instance != null && Instance.isSyncing());
    	}		
	}

	public static void waitForInstanceSync() {
		Log.d(TAG, "waitForInstanceSync() START");
		try {
			// Polls once a second and blocks the caller until no sync is running; an interrupt
			// ends the wait early.
			while(isInstanceSyncing() == true) {
				Thread.sleep(1000);
			}
		} catch (Exception ex) {
			Log.e(TAG, "waitForInstanceSync()");
		}
		Log.d(TAG, "waitForInstanceSync() END");
	}

	/** For an external service to determine if this instance is running */
	public boolean isSyncing() {
		// Make sure our variable matches what our thread shows
		if (m_threadSyncAndroid == null && m_bSyncingAndroid == true) {
			m_bSyncingAndroid = false;
			Log.d(TAG, "isSyncing() - thread is null, setting syncing flag to false");
		}
		return m_bSyncingAndroid;
	}
	
	/** First checks to see if there is an instance and if so 
	 * tells the instance to stop. */
	public static void stopInstanceService() {
		AndroidSyncService instance = null;
		synchronized (AndroidSyncService.InstanceSynchronized) {
			// The instance is copied under the lock and stopped outside it, so the lock is not
			// held during the up to one-second join.
			instance = Instance;
		}
		
		if (instance != null)
			instance.stopService();
	}

	/** Called when the service is stopped from external service */
	public void stopService() {
		stopService((AndroidSyncServiceStopListener) null);
	}

	/** Called when the service is stopped from external service */
	public void stopService(AndroidSyncServiceStopListener listener) {
		Log.d(TAG, "stopService()");
		
		try	{
			if (m_threadSyncAndroid != null) {
				// Try to cancel before we let the stop continue
                if (m_cContactsSync != null) {
                    // Cancelling first gives the thread a chance to end within the one-second join
                    // below.
                    m_cContactsSync.cancel();
                    m_cContactsSync = null;
                }
                if (m_cCalendarSync != null) {
                    m_cCalendarSync.cancel();
                    m_cCalendarSync = null;
                }
				
				// Waits at most 1000 ms. The field is cleared afterwards whether or not the thread
				// has ended.
				m_threadSyncAndroid.join(1000);
				m_threadSyncAndroid = null;
			}
	    } catch(Exception ex){
    		Log.e(TAG, "stopService()", ex);
   			if (m_threadSyncAndroid != null) {
	    	    try	{
					m_threadSyncAndroid.stop();
			    } catch(Exception exd){
			    	Log.e(TAG, "AndroidSyncService() thread.stop", exd);
			    }
				m_threadSyncAndroid = null;
   			}
	    }
	    try {
			if (m_cWakeLock != null) {
				m_cWakeLock.release();
				m_cWakeLock = null;
			}
    	} catch(Exception ex){
    		Log.e(TAG, "stopService()", ex);
    		m_cWakeLock = null;
    	}		

	    stopSelf();
    	synchronized (InstanceSynchronized) {
    		Instance = null;
    	}
	    // The static callback is dropped on every stop, so it must be set again for the next
	    // service instance.
	    m_cSyncServiceCallback = null;
		Log.d(TAG, "stopService() completed");
		
		if (listener != null) {
			listener.onStopService();
		}
	}

    
    /** Sets the callback so the service can call back to the application to
     * let them know events.
     */
    static public void setAndroidSyncServiceCallback(AndroidSyncServiceCallback callback) {
    	m_cSyncServiceCallback = callback;
    }

    static public void setInstanceSyncCallback(ContactsSync.SyncCallback syncCallback) {
    	synchronized (AndroidSyncService.InstanceSynchronized) {
        	// Requires a running instance, because Instance is used without a null check.
        	Instance.setSyncCallback(syncCallback);
    	}
    }

    /** Sets the callback passed on to the contacts and calendar sync so the
     * application is told about sync events.
     */
    public void setSyncCallback(ContactsSync.SyncCallback syncCallback) {
        m_cAndroidCallback = syncCallback;
        if (m_cContactsSync != null)
        	m_cContactsSync.setSyncCallback(m_cAndroidCallback);
        if (m_cCalendarSync != null)
        	m_cCalendarSync.setSyncCallback(m_cAndroidCallback);
    }
    
    /** Sets the flag to sync the contacts from Android */
	static public void setFlagContactsFromAndroid(boolean bEnabled) {
		if (App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncContactsFromAndroid", (!bEnabled) ? 0 : 1);		
	}
    
    /** Sets the flag to sync the calendar from Android */
	static public void setFlagCalendarFromAndroid(boolean bEnabled) {
		if (App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncCalendarFromAndroid", (!bEnabled) ? 0 : 1);		
	}
    
    /** Sets the flag to sync the contacts to Android */
	static public void setFlagContactsToAndroid(boolean bEnabled) {
        Log.d(TAG, "setFlagContactsToAndroid("+bEnabled+")");	
		if (App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncContactsToAndroid", (!bEnabled) ? 0 : 1);
		else
	        Log.d(TAG, "setFlagContactsToAndroid() failed, no db access");	
	}
    
    /** Sets the flag to sync the calendar to Android */
	static public void setFlagCalendarToAndroid(boolean bEnabled) {
        Log.d(TAG, "setFlagCalendarToAndroid("+bEnabled+")");	
		if (App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncCalendarToAndroid", (!bEnabled) ? 0 : 1);		
		else
	        Log.d(TAG, "setFlagCalendarToAndroid() failed, no db access");	

	}
    
    /** Gets the PC modified time of the last contact sorted by PC modified time. 
     * @return PC modified time, or 0 if none */
    protected long getLatestModifiedContactPCTime() {
    	long lTime = 0;
    	
    	String[] ANDROID_CONTACTS_MODIFIED_PROJECTION = {"modifiedPC"};
    	if (App.DB != null) {  
        	Cursor cursor = App.DB.getContacts(ANDROID_CONTACTS_MODIFIED_PROJECTION, null, null, "modifiedPC");
        	if (cursor != null) {
        		// Returns modifiedPC of the last row in modifiedPC order, or 0 when there are no
        		// rows.
        		if (cursor.moveToLast())
        			lTime = cursor.getLong(0);
        		cursor.close();
        	}
    	}
    	return lTime;
    }
    
    /** Pauses the sync operation.
	 * @param lMillis milliseconds to pause
     */
    public void pauseSync(long lMillis) {
		Log.d(TAG, "pauseSync(" + lMillis + ")");
		
		if (isSyncing()) {
			boolean bPaused = false;
			// bPaused reports whether a sync object exists, not whether that object was actually
			// running.
			if (m_cContactsSync != null) {
				m_cContactsSync.pauseSync(lMillis);
				bPaused = true;
			}

			if (m_cCalendarSync != null) {
				m_cCalendarSync.pauseSync(lMillis);
				bPaused = true;
			}
			
			if (bPaused == false) {
				Log.d(TAG, "pauseSync() - Contacts/Calendar not syncing, ignoring");				
			}
		} else {
			Log.d(TAG, "pauseSync() - Not syncing, ignoring");
		}
    }

}
