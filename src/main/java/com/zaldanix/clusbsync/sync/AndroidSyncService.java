/*
 * Runs the on-device contacts and calendar sync as a started service, driven by four preference
 * flags stored in App.DB. A start intent goes to handleCommand, which either only records the
 * instance, reschedules when another sync is running, or calls syncAndroid. syncAndroid reads the
 * flags, creates ContactsSync and CalendarSync objects, takes a partial wake lock and runs both
 * syncs on a worker thread. That thread clears all four flags, runs onAndroidSyncComplete to
 * notify the static callback and schedule the next auto sync, then releases the wake lock. The
 * static Instance, guarded by InstanceSynchronized, lets other code query, pause or stop the
 * running service.
 */
package com.zaldanix.clusbsync.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.helpers.Log;

public class AndroidSyncService extends Service {
	/** This is set when the service is started, our onCreate() */
    public static AndroidSyncService Instance = null;
    /**
     * Monitor for every read and write of Instance, so callers on other threads see either this
     * service or null, never a half-published value.
     */
    public static Object InstanceSynchronized = new Object();
    /**
     * Static, so it outlives any one service object; stopService sets it back to null, so a
     * listener must register again after each stop.
     */
    protected static AndroidSyncServiceCallback m_cSyncServiceCallback = null;
    
    protected final IBinder m_Binder = new AndroidSyncServiceBinder();
    /**
     * Kept so that syncAndroid can attach it to the fresh ContactsSync and CalendarSync objects it
     * creates on each run.
     */
    protected ContactsSync.SyncCallback m_cAndroidCallback = null;
    
    /**To handle restarting our service if killed by the system */
    protected final static int START_STICKY = 1;
    
    /**
     * Set just before the worker thread starts and cleared at its end; syncAndroid checks it so a
     * second start during a run does not launch another thread.
     */
    protected boolean m_bSyncingAndroid = false;
    public static final String EXTRA_REASON = "extraReason";
    public static final String EXTRA_NO_SYNC_START = "noSyncStart"; // don't trigger sync, just setup the service instance
    
    protected ContactsSyncInterface m_cContactsSync = null;
    protected CalendarSync m_cCalendarSync = null;
    
    protected PowerManager.WakeLock m_cWakeLock = null;
    /**
     * Stays non-null after the thread finishes, until stopService clears it.
     */
    protected Thread m_threadSyncAndroid = null;
    
    /** Handler we create to access the UI thread. */
    protected Handler m_handlerMain = null;
    
    public static final String TAG = "AndroidSyncService";
    
    /**
     * getService is package-private, so only classes in this package can reach the service object
     * through a bound connection.
     */
    public class AndroidSyncServiceBinder extends Binder {
    	AndroidSyncService getService() {
            return AndroidSyncService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return m_Binder;
	}
	
	@Override
	public void onCreate() {
		Log.d( TAG, "onCreate()" );

		super.onCreate();
		
        // Instance is published before the listener runs, so the listener can already use the
        // static helpers.
        synchronized( InstanceSynchronized ) {
        	Instance = this;
        }
        
        // Notify our listener if available
        if (m_cSyncServiceCallback != null) {
        	m_cSyncServiceCallback.onCreate();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any running sync and releases the wake lock before Instance is cleared.
		stopService();
		
        synchronized( InstanceSynchronized ) {
        	Instance = null;
        }
        
        Log.d( TAG, "onDestroy() completed" );
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
        Log.d( TAG, "onStart()" );
        
        super.onStart( intent, startId );

        synchronized( InstanceSynchronized ) {
        	Instance = this;
        }
        
        // Since onStartCommand is overridden without calling super, the platform's default
        // forwarding to onStart does not happen there, so each start request reaches handleCommand
        // once.
        handleCommand( intent );
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
        Log.d( TAG, "onStartCommand()" );

        synchronized( InstanceSynchronized ) {
        	Instance = this;
        }
    
        handleCommand( intent );
        
        // A restart after the process is killed delivers a null intent, which handleCommand
        // ignores.
        return START_STICKY;
	}
	
	protected void handleCommand( final Intent intent ) {
		try {
			// Three cases: a null intent does nothing, EXTRA_NO_SYNC_START only sets Instance, and
			// any other intent tries a sync.
			if( intent == null ) {
				// If intent is null, likely the system restarted this service
	    		// Since we're already running, just ignore this
	    		Log.d( TAG, "No intent available, ignoring since likely a restarted service");
	    		
	    	} else if( intent.getBooleanExtra( EXTRA_NO_SYNC_START, false ) == true ) {
	    		// only the instance variable is needed
	    		Log.d( TAG, "handleCommand() setting Instance" );
	            synchronized( InstanceSynchronized ) {
	            	Instance = this;
	            }
	    		
			} else { // no extras
				// The reason is only used for logging.
				String strReason = "";
	    		if( intent != null && intent.hasExtra( EXTRA_REASON ) == true ) {
		    		strReason = intent.getStringExtra( EXTRA_REASON );
	    		}
	    		
		    	Log.d( TAG, "handleCommand() Reason="+strReason );
		    	
		    	// Rescheduling happens when any of the three services reports a sync in progress;
		    	// otherwise the Android sync is attempted now. The delay 60 * 1000L is 60000 ms,
		    	// one minute.
		    	if( (WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing()) ||
		    		(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing()) ||
		    		isInstanceSyncing() ) {
		    		Log.d( TAG, "handleCommand() - Different sync running, rescheduling android autosync" );
		    		
		    		DejaLink.scheduleNextAndroidAutoSync(this, (60 * 1000L), "AndroidSyncService.handleCommand() rescheduling since already running");
		    		
		    	} else {
			        syncAndroid();
		    	}
	    	}

		} catch( Exception ex ) {
			// Exceptions are logged and swallowed so a bad intent cannot crash the service.
			Log.e( TAG, "handleCommand()", ex );
		}
	}
	
	protected void syncAndroid() {
		Log.d( TAG, "syncAndroid()" );

        synchronized( AndroidSyncService.InstanceSynchronized ) {
        	AndroidSyncService.Instance = this;
        }
        
		try {
	        long lContactsFromAndroid = 0;
	        long lCalendarFromAndroid = 0;
	        long lContactsToAndroid = 0;
	        long lCalendarToAndroid = 0;
	        boolean bRun = true;
	        
	        // If the database cannot be opened, the method returns before m_bSyncingAndroid is
	        // set, so nothing is left marked as syncing.
	        App.initialize( this );
	        if ( App.DB == null ) {
	        	Log.d( TAG, "syncAndroid() - Unable to sync, unable to open internal database" );
	        	return;
	        }
	        
		    lContactsFromAndroid = App.DB.getPrefLong( "androidAutoSyncSyncContactsFromAndroid", 0 );
		    lCalendarFromAndroid = App.DB.getPrefLong( "androidAutoSyncSyncCalendarFromAndroid", 0 );
		    lContactsToAndroid = App.DB.getPrefLong( "androidAutoSyncSyncContactsToAndroid", 0 );
		    lCalendarToAndroid = App.DB.getPrefLong( "androidAutoSyncSyncCalendarToAndroid", 0 );
		    
		    // Any one nonzero flag is enough; for example, only CalendarToAndroid = 1 gives bRun
		    // true.
		    if (lContactsFromAndroid != 0 || lCalendarFromAndroid != 0 || lContactsToAndroid != 0 || lCalendarToAndroid != 0) {
		    	bRun = true;
		    
		    } else
		    {
		    	// nothing flagged in either direction, don't run
		    	bRun = false;
		    }
	        
	        // When a run is already active or no flag is set, the method only logs and returns.
	        if ( !m_bSyncingAndroid && (bRun == true) ) {
	        	if ( m_cSyncServiceCallback != null ) {
	        		m_cSyncServiceCallback.onSyncStart();
	        	}
	        	Log.d( TAG, "syncAndroid()" );

	            m_bSyncingAndroid = true;
	            
	            // New sync objects are created for every run, replacing any left over from a
	            // previous run.
	            m_cContactsSync = ContactsSync.newInstance( this, null );
	            m_cCalendarSync = new CalendarSync( this, null );

	            setSyncCallback( m_cAndroidCallback );
	    	
	            // A partial wake lock keeps the CPU running while the thread works; it is released
	            // at the thread's end or in stopService.
	            if ( m_cWakeLock == null ) {
		            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
				    
				    m_cWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zaldanix.clusbsync:AndroidSyncService" );
				    m_cWakeLock.acquire();
	            }
			    
	            m_threadSyncAndroid = new Thread() {
	                @Override
	                public void run() {
	                	Log.d( TAG, "syncAndroid() thread start" );
	                    
				    	try {
				    		// Direction: 0 = both, -1 = from android only, 1 = to android only, -2 = none
							long lContactsDir = -2;
							long lCalendarDir = -2;
					    	
					    	// The flags are read again at thread start, so any value written after
					    	// the bRun check is the one used.
					    	if( App.DB != null ) {
							    long lContactsFrom = App.DB.getPrefLong( "androidAutoSyncSyncContactsFromAndroid", 0 );
							    long lCalendarFrom = App.DB.getPrefLong( "androidAutoSyncSyncCalendarFromAndroid", 0 );
							    long lContactsTo = App.DB.getPrefLong( "androidAutoSyncSyncContactsToAndroid", 0 );
							    long lCalendarTo = App.DB.getPrefLong( "androidAutoSyncSyncCalendarToAndroid", 0 );
								// From=1 and To=1 gives 0; From=1 and To=0 gives -1; From=0 and
								// To=1 gives 1; any other pair, such as both 0, gives -2, which
								// skips that data type.
								if( lContactsFrom == 1 && lContactsTo == 1 )
									lContactsDir = 0; 
								else if( lContactsFrom == 1 && lContactsTo == 0 )
									lContactsDir = -1; 
								else if( lContactsFrom == 0 && lContactsTo == 1 )
									lContactsDir = 1;
								else
									lContactsDir = -2;

								if( lCalendarFrom == 1 && lCalendarTo == 1 )
									lCalendarDir = 0; 
								else if( lCalendarFrom == 1 && lCalendarTo == 0 )
									lCalendarDir = -1; 
								else if( lCalendarFrom == 0 && lCalendarTo == 1 )
									lCalendarDir = 1;
								else
									lCalendarDir = -2;
					    	}
					    	
					    	if( m_cContactsSync != null && lContactsDir != -2 ) {
					    		if( lContactsDir == 0 || lContactsDir == 1 ) {
					    			// Only directions that write to Android (0 or 1) update the PC
					    			// sync time.
					    			long lLatestModifiedTime = getLatestModifiedContactPCTime();
					    			if( lLatestModifiedTime != 0 ) { // if no time exists, then ignore this
						    			// Next time we have to sync our last PC sync time needs to be before the latest modified time if the
						    			// user adds 1 contact. If we set the last PC sync time to the latest modified time, then it won't get
						    			// synced because the modified time is equal to not greater than the lastPCSync time set in the prefs.
					    				long lNewLastSync_PCTime = lLatestModifiedTime + 1;
					    				// For example, a latest modifiedPC of 5000 stores 5001
					    				// under lastSync_PcTime.
					    				Log.d( TAG, "Setting Last PC Sync time (old): "+lNewLastSync_PCTime );
						    			if(App.DB != null) App.DB.setPrefLong( "lastSync_PcTime", lNewLastSync_PCTime );
					    			}
					    		}
					    		// Checked again because stopService on another thread can set the
					    		// field to null after the check above.
					    		if( m_cContactsSync != null)	m_cContactsSync.sync( lContactsDir );
					    	}
		                	
		                    if( m_cCalendarSync != null && lCalendarDir != -2 ) {
		                    	m_cCalendarSync.sync( lCalendarDir );
		                    }
		                    
	                    } catch ( Exception ex ) {
				    		Log.e( TAG, "AndroidSyncService.syncAndroid( thread", ex );
	                    }
				    	
			    		// All four flags are cleared whether the syncs finished or threw, so the
			    		// next syncAndroid sees nothing to do until something sets a flag again.
			    		AndroidSyncService.setFlagContactsFromAndroid( false );
			    		AndroidSyncService.setFlagCalendarFromAndroid( false );
			    		AndroidSyncService.setFlagContactsToAndroid( false );
			    		AndroidSyncService.setFlagCalendarToAndroid( false );
			    	
			    		onAndroidSyncComplete();
				    	
				    	WidgetHelper.updateWidgets( AndroidSyncService.this );
					    
				    	// Cleared only after completion handling and the widget update, so
				    	// isSyncing stays true until those finish.
				    	m_bSyncingAndroid = false;	
				    	
				    	try {
					    	if( m_cWakeLock != null ) {
					    		m_cWakeLock.release();
					    		m_cWakeLock = null;
					    	}
					    	
						} catch ( Exception ex ) {
				    		Log.e( TAG, "m_cWakeLock.release()", ex );
						}
					    
					    Log.d( TAG, "syncAndroid() thread done" );
	                }
	            };
	            
	            m_threadSyncAndroid.start();
	            
	        } else {
	        	Log.d( TAG, "Sync not required, no contact/calendar changes since last attempt" );
	        }
	        
		} catch( Exception ex ) {
			Log.e( TAG, "syncAndroid()", ex );
		}
	}
	
	protected void onAndroidSyncComplete() {
    	// Runs on the worker thread; without a database the whole step is skipped, including
    	// scheduling the next auto sync.
    	if( App.DB == null ) {
    		Log.d( TAG, "onAndroidSyncComplete() Warning!! DB not available" );

    	} else {
    		Log.d( TAG, "onAndroidSyncComplete()" );

            synchronized( AndroidSyncService.InstanceSynchronized) {
            	AndroidSyncService.Instance = this;
            }
            
			try {
		        // Notify our listener if available
		        if( m_cSyncServiceCallback != null ) {
		        	// m_cContactsSync can be null here if stopService has already cleared it.
		        	m_cSyncServiceCallback.onSyncComplete( m_cContactsSync );
		        }

		        // Schedule the next auto sync
	    		DejaLink.scheduleNextAndroidAutoSync(this, "AndroidSyncService.onAndroidSyncComplete()");
		        
				// reset our ringtones back if any are custom
				App.DB.restoreRingtones();
				
	    		// Make sure any events that were marked to be tracked are moved to completed
	    		App.DB.updateOldCompletedEvents();

	    		App.DB.setNextAlarm();

			} catch( Exception ex ) {
				Log.e( TAG, "onAndroidSyncComplete()", ex );
			}
    	}
	}
	
	/**
	 * The check runs under the lock, so Instance cannot become null between the null test and the
	 * isSyncing call.
	 */
	public static boolean isInstanceSyncing() {
    	boolean bIs = false;
    	
    	synchronized( InstanceSynchronized ) {
    		if( Instance != null ) {
    			bIs = Instance.isSyncing();
    		}
    	}

		return( bIs);
	}
	
	/**
	 * Polls once per second with no timeout; it returns once Instance is null or idle, and an
	 * interrupt ends the wait through the catch.
	 */
	public static void waitForInstanceSync() {
		Log.d( TAG, "waitForInstanceSync() START" );
		
		try {
			// Give the service a chance to finish syncing
			while( isInstanceSyncing() == true ) {
				// Wait 1 seconds
				Thread.sleep( (long)1000 );
			}
			
		} catch( Exception ex ) {
    		Log.e( TAG, "waitForInstanceSync()" );
		}
		
		Log.d( TAG, "waitForInstanceSync() END" );
	}

    /**
     * After stopService sets the thread to null, the next call also resets the flag, so a stopped
     * run does not report syncing forever.
     */
    public boolean isSyncing() {
    	// If our thread turned null, then we may have gotten shutdown early (unlikely but let's trap it)
    	if( m_threadSyncAndroid == null && m_bSyncingAndroid == true) {
			m_bSyncingAndroid = false;
			Log.d( TAG, "isSyncing() - thread is null, setting syncing flag to false" );
    	}
    	
    	return m_bSyncingAndroid;
    }
    
    /**
     * Instance is copied under the lock and stopService runs outside it, so the lock is not held
     * through the thread join of up to one second.
     */
    public static void stopInstanceService() {
    	AndroidSyncService service;
        synchronized( InstanceSynchronized ) {
        	service = Instance;
        }
        if( service != null ) {
        	service.stopService();
        }
    }
    
    public void stopService() {
    	stopService( (AndroidSyncServiceStopListener) null );
    }
	
	public void stopService( final AndroidSyncServiceStopListener listener ) {
		Log.d( TAG, "stopService()" );

	    try {
		    // Both syncs are cancelled first so the worker can exit; join waits at most 1000 ms,
		    // and the thread may still be running afterwards.
		    if( m_threadSyncAndroid != null ) {
		    	if( m_cContactsSync != null ) {
			    	m_cContactsSync.cancel();			    		
		    		m_cContactsSync = null;
			    }
		    	if( m_cCalendarSync != null ) {
			    	m_cCalendarSync.cancel();			    		
		    		m_cCalendarSync = null;
			    }

		    	m_threadSyncAndroid.join( 1000 );
		    	m_threadSyncAndroid = null;
		    }
		    
	    } catch (Exception ex) {
			Log.e( TAG, "stopService()", ex );
	    	
	        if( m_threadSyncAndroid != null ) {
		    	try {
			    	// Reached only when cancel or join threw; the thread is forced to stop and the
			    	// field cleared.
			    	m_threadSyncAndroid.stop();
		    	} catch (Exception ex2) {
					Log.e( TAG, "AndroidSyncService() thread.stop", ex2 );
		    	}
		    	
		    	m_threadSyncAndroid = null;
	        }
	    }

		try {
	    	if( m_cWakeLock != null ) {
		    	m_cWakeLock.release();
		    	m_cWakeLock = null;
	    	}
		} catch ( Exception ex ) {
    		Log.e( TAG, "stopService()", ex );
    		m_cWakeLock = null;
		}

        // Stops the service, then clears Instance and the static callback, so later static helpers
        // find no service.
        stopSelf();
		
        synchronized( InstanceSynchronized) {
        	Instance = null;
        }

        m_cSyncServiceCallback = null;
	    
	    Log.d( TAG, "stopService() completed" );

        // The listener runs last, on the caller's thread, after the service state is torn down.
        if( listener != null ) {
        	listener.onStopService();
        }
	}
	
    public static void setAndroidSyncServiceCallback( AndroidSyncServiceCallback callback ) {
    	AndroidSyncService.m_cSyncServiceCallback = callback;
    }
    
    /**
     * Holding the lock keeps Instance from becoming null between the check and the call.
     */
    public static void setInstanceSyncCallback( ContactsSync.SyncCallback callback ) {
		synchronized( AndroidSyncService.InstanceSynchronized) {
			if( AndroidSyncService.Instance != null ) {
				AndroidSyncService.Instance.setSyncCallback( callback );
			}
		}
    }
    
	/**
	 * The callback is stored even when no sync objects exist yet; syncAndroid applies it to the
	 * new objects on the next run.
	 */
	public void setSyncCallback( ContactsSync.SyncCallback callback ) {
		m_cAndroidCallback = callback;
		if( m_cContactsSync != null  ) {
			m_cContactsSync.setSyncCallback( m_cAndroidCallback );
		}
		if( m_cCalendarSync != null  ) {
			m_cCalendarSync.setSyncCallback( m_cAndroidCallback );
		}
	}

	/**
	 * true stores 1 and false stores 0, which are the values syncAndroid and the worker thread
	 * test.
	 */
	public static void setFlagContactsFromAndroid( boolean bFlag ) {
		if( App.DB != null ) App.DB.setPrefLong( "androidAutoSyncSyncContactsFromAndroid", bFlag==false ? 0:1 );
	}

	public static void setFlagCalendarFromAndroid( boolean bFlag ) {
		if( App.DB != null ) App.DB.setPrefLong( "androidAutoSyncSyncCalendarFromAndroid", bFlag==false ? 0:1 );
	}
	
	public static void setFlagContactsToAndroid( boolean bFlag ) {
		Log.d( TAG, "setFlagContactsToAndroid("+bFlag+")" );
		if( App.DB != null ) App.DB.setPrefLong( "androidAutoSyncSyncContactsToAndroid", bFlag==false ? 0:1 );
		else Log.d( TAG, "setFlagContactsToAndroid() failed, no db access" );
	}

	public static void setFlagCalendarToAndroid( boolean bFlag ) {
		Log.d( TAG, "setFlagCalendarToAndroid("+bFlag+")" );
		if( App.DB != null ) App.DB.setPrefLong( "androidAutoSyncSyncCalendarToAndroid", bFlag==false ? 0:1 );
		else Log.d( TAG, "setFlagCalendarToAndroid() failed, no db access" );
	}
	
	/**
	 * Returns the first column of the last row ordered by modifiedPC. It is 0 when the DB is
	 * unavailable or there are no contacts, and callers treat 0 as no time.
	 */
	protected long getLatestModifiedContactPCTime() {
		String[] proj = { "modifiedPC" };
		long lValue = 0;
		Cursor c = null;
		
		if( App.DB != null ) {
			// Returns 0 when there is no database, the query gives no cursor or there are no rows;
			// the cursor is closed after a successful query.
			if( (c = App.DB.getContacts(proj, null, null, "modifiedPC") ) != null ) {
				if( c.moveToLast() == true ) {
					lValue = c.getLong( 0 );
				}
				
				c.close();
			}
		}

		return( lValue );
	}

	/**
	 * Pause syncing for the given amount of time in milliseconds
	 */
	public void pauseSync( long lMS ) {
		Log.d( TAG, "pauseSync("+lMS+")" );

		// The pause is forwarded to both sync objects; it is ignored when no run is active or
		// neither object exists.
		if( isSyncing() == true ) {
			boolean bHandled = false;
			if( m_cContactsSync != null ) {
				m_cContactsSync.pauseSync( lMS );
				bHandled = true;
			}
			
			if( m_cCalendarSync != null ) {
				m_cCalendarSync.pauseSync( lMS );
				bHandled = true;
			}
			
			if( bHandled == false ) {
				Log.d( TAG, "pauseSync() - Contacts/Calendar not syncing, ignoring" );
			}
			
		} else {
			Log.d( TAG, "pauseSync() - Not syncing, ignoring" );
		}
	}

	/** Simple helper function for starting a sync, returns true if scheduled (not necessarily complete) */
	public static boolean startSync( final Context context, final String strReason ) {
		boolean bSuccess = false;
		
		Log.d( TAG, "startSync() "+strReason );

		try {
			// The intent carries a reason but not EXTRA_NO_SYNC_START, so handleCommand takes the
			// sync branch.
			Intent intent = new Intent(context, com.zaldanix.clusbsync.sync.AndroidSyncService.class);
			
			intent.putExtra( EXTRA_REASON, strReason);
			// startService returns null when the service cannot be found, which is reported as
			// false.
			if( (context.startService( intent )) != null ) {
				bSuccess = true;
			}
			
		} catch( Exception ex ) {
			Log.e( TAG, "startSync()" );
		}
		
		return( bSuccess );
	}
	
    /**
     * Callbacks for service creation and sync start/completion
     */
    public interface AndroidSyncServiceCallback {
    	/**
    	 * Called from this service's onCreate, after Instance is set.
    	 */
    	void onCreate();
    	/**
    	 * Called on the thread that runs syncAndroid, before the worker thread starts.
    	 */
    	void onSyncStart();
    	/**
    	 * Called on the worker thread; the argument may be null if the run was stopped.
    	 */
    	void onSyncComplete( final ContactsSyncInterface cContactsSync );
    };
    
    public interface AndroidSyncServiceStopListener {
    	/**
    	 * Called at the end of stopService, after the wake lock is released and Instance is
    	 * cleared.
    	 */
    	void onStopService();
    };
}
