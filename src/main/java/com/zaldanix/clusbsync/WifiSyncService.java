/*
 * Runs an Android service that listens for incoming wireless sync connections and runs each sync
 * on a background thread while holding a partial wake lock. After a sync it refreshes the app
 * database and widgets, then posts a new listening cycle. Control flows from onStart or
 * onStartCommand into handleCommand and startListening, which hands WifiSync a listener. That
 * listener's onSyncStart calls syncWifi, whose thread runs startSync and then onWifiSyncComplete,
 * which posts startListening back to the main handler. The static Instance reference and the
 * static service callback are shared with outside code; the callback is guarded by
 * m_LockSyncServiceCallback, and stopService tears all of this down.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.zaldanix.clusbsync.database.ClSqlDatabase;

public class WifiSyncService extends Service {
      /** Used for logging */
      @SuppressWarnings("unused")
      public  static final String  TAG                            = "WifiSyncService";

      /**
       * Returned from onStartCommand so the system recreates the service after killing it; such a
       * restart delivers a null intent, which handleCommand ignores.
       */
      protected static final int START_STICKY = 1;
      /**
       * Set again by every entry point and cleared by stopService and onDestroy, so outside code
       * can reach the running service through it.
       */
      public static WifiSyncService Instance = null;  // Will get set in onCreate()
      /**
       * Set true at the start of stopService and reset by startListening; both restart paths check
       * it so the listener is not re-armed during shutdown.
       */
      public static boolean m_bStopping = false;
      
      /** Callback for syncing events */
      protected WifiSync.WifiSyncCallback m_cWifiCallback = null;
      /** is true while a wifi sync is in progress */
      protected boolean              m_bSyncingWifi               = false;
      /** is true is this is currently listening for a wireless sync */
      protected boolean              m_bListeningForWifi          = false;
      /** current wireless sync */
      protected WifiSync     m_cWifiSync                  = null;
      
      /** the wakelock to use in sync */
      protected PowerManager.WakeLock m_cWakeLock = null;

    /** thread used to run the wifi sync */
    protected Thread                    m_threadSyncWifi              = null;
      /** handler for the main thread so we can run updates on the correct thread */
      protected Handler                   m_handlerMain                 = null;
      
      /**
       * Static, so it outlives any one service instance; every read and write goes through
       * m_LockSyncServiceCallback, and stopService clears it, so clients must register again after
       * a stop.
       */
      protected static WifiSyncServiceCallback m_cSyncServiceCallback = null;
      protected static Object m_LockSyncServiceCallback = new Object();

    /** Perform this when the service is first created.
     *  @see      Service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Instance is set before the callback fires, so a callback that reaches back through
        // Instance sees this service.
        Instance = this;
        synchronized(m_LockSyncServiceCallback) {
            if (m_cSyncServiceCallback != null)
                m_cSyncServiceCallback.onCreate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from the teardown are only logged, so Instance is still cleared below.
        try {
           stopService();
        } catch(Exception ex) {
            Log.e(TAG, "onDestroy()", ex);
        }
        
        Instance = null;
        Log.d(TAG, "onDestroy() completed");
    }

      @Override
      public IBinder onBind(Intent intent) {
            // Binding is not supported; clients use the static Instance and the static setters
            // instead.
            return null;
      } // public IBinder onBind(Intent intent) {
      
    /** Handles the start intent.
     *  @see      Service
     * @param intent Intent Object
     * @param startId Integer
     */
    @Override
    public void onStart(Intent intent, int startId) {
     	Log.d(TAG, "onStart()");
      
        super.onStart(intent, startId);
        Instance = this;
        handleCommand(intent);
    }

    /** Handles the start intent.
     *  @see      Service
     * @param intent Intent Object
     * @param flags
     * @param startId Integer
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand()");
        Instance = this;
        handleCommand(intent);
        return START_STICKY;
    }

    protected void handleCommand(Intent intent) {
        // A null intent comes from a sticky restart; it is ignored, so the listener only starts on
        // an explicit start request.
        if (intent == null) {
            Log.d(TAG, "No intent available, ignoring since likely a restarted service");
            return;
        }
        
        enableOnPowerFilter(true);

        startListening();
    }

    public void enableOnPowerFilter(boolean bEnable)
    {
    }

    protected void startListening()
    {
        Instance = this;
        m_bStopping = false;
        
        // Guards against starting a second listener; the flag is cleared by the listener's
        // onStopListening or by stopService.
        if (!m_bListeningForWifi) {
            // On failure the flag stays false, so a later start request tries initialisation
            // again.
            if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
            {
                Log.d(TAG, "startListening() - Unable to initialize, ignoring");
                return;
            }
            
            m_bListeningForWifi = true;
            Log.d(TAG, "startListening() - Listening for connection");
            // The handler binds to the thread of the first startListening call (the service's main
            // thread when it comes from onStartCommand), and restart requests are later posted to
            // it.
            if (m_handlerMain == null)
                m_handlerMain = new Handler();

            try {
                WifiSync.WifiSyncStartListener cListener = new WifiSync.WifiSyncStartListener() {
                    @Override
                    public void onSyncStart() {
                        syncWifi();
                    }  // public void onSyncStart()

                    @Override
                    public void onStopListening() {
                        synchronized (m_LockSyncServiceCallback) {
                            if (m_cSyncServiceCallback != null)
                                m_cSyncServiceCallback.onStopListeningForConnection();
                        }
                        // Clearing the flag lets the next startListening call register a new
                        // listener.
                        m_bListeningForWifi = false;
                    } // public void onStopListening()
                }; // WifiSyncStartListener cListener = new WifiSyncStartListener()
                // A missing preference yields 8, which the check below turns into 3; a stored 6 or
                // 7 is passed through unchanged.
                long lSyncType = App.getPrefLong("syncType", 8L);
                // Only sync types 6 and 7 are kept, everything else falls back to 3
                if (lSyncType != 6L && lSyncType != 7L)
                    lSyncType = 3L;
                WifiSync.startListeningForConnection(this, cListener, lSyncType);
            } catch (Exception ex) {
                Log.e(TAG, "startListening()", ex);
            }
        } // if (!m_bListeningForWifi) {
        else {
            Log.d(TAG, "startListening() - Already listening");
        }
    } // protected void startListening()
      
    protected void syncWifi()
    {
        Instance = this;
        // The initialisation result is ignored here; App.DB being non-null is the actual
        // precondition for syncing.
        App.initialize(this);
        if (App.DB != null)
        {
            // A second sync start that arrives while a sync is running is dropped.
            if (!m_bSyncingWifi)
            {
                // The database is backed up before the sync changes anything.
                App.backupDatabase(this);
                synchronized(m_LockSyncServiceCallback)
                {
                    if (m_cSyncServiceCallback != null)
                        m_cSyncServiceCallback.onSyncStart();
                }
                Log.d(TAG, "syncWifi()");
                m_bSyncingWifi = true;
                m_cWifiSync = new WifiSync(this);
                // Copies the current status callback; setSyncCallback also updates m_cWifiSync if
                // it changes while the sync runs.
                m_cWifiSync.m_cSyncCallback = m_cWifiCallback;

                // Only one wake lock is held at a time; it is released in the thread's finally
                // block or by stopService.
                if (m_cWakeLock == null)
                {
                    PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                    m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                                                    "CL Tag");
                    m_cWakeLock.acquire();
                }
            
                m_threadSyncWifi = new Thread()
                {
                    @Override
                    public void run ()
                    {
                        try {
                            Log.d(TAG, "syncWifi() thread start");
                            if (m_cWifiSync != null)
                            {
                                // startSync blocks this background thread, so onWifiSyncComplete
                                // also runs here rather than on the main thread; if startSync
                                // throws, the completion step is skipped and only a listener
                                // restart is posted.
                                m_cWifiSync.startSync();
                                onWifiSyncComplete();
                            } //if (m_cWifiSync != null)
                        } catch(Exception ex) {
                            Log.e(TAG, "m_threadSyncWifi.run()", ex);
                            // Restart the wifi listener
                            if (!m_bStopping && m_handlerMain != null)
                                m_handlerMain.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            startListening();
                                        }
                                });
                        } finally {
                            // Runs whether the sync succeeded or threw, so the syncing flag and
                            // the wake lock are always reset when the thread ends.
                            m_bSyncingWifi = false;

                            try {
                                if (m_cWakeLock != null)
                                {
                                    m_cWakeLock.release();
                                    m_cWakeLock = null;
                                } //if (m_cWakeLock != null)
                            } catch(Exception ex) {
                                Log.e(TAG, "m_threadSyncWifi.run() (wakelock)", ex);
                            }
                            Log.d(TAG, "syncWifi() thread end");
                        }
                    } //public void run ()
                };
            
                m_threadSyncWifi.start();
            } // if (!m_bSyncingWifi)                  
        } // if (App.DB != null)
        else
        {
            Log.d(TAG, "syncWifi() - Unable to sync, unable to open internal database");
        }
        
    } // protected void syncWifi()
    
    protected void onWifiSyncComplete()
    {
        Instance = this;
        Log.d(TAG, "onWifiSyncComplete()");
        synchronized(m_LockSyncServiceCallback)
        {
            if (m_cSyncServiceCallback != null)
                m_cSyncServiceCallback.onSyncComplete();
        }

        // Clean up different values and get everything ready to launch
        try
        {
            if (App.DB != null)
            {
                AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to wifi sync completing");
                // These counters are static fields of WifiSync, filled during the sync just
                // finished; contact-derived events are rebuilt first only when the cloud changed
                // contacts.
                if (WifiSync.iContactChangesFromCloud > 0)
                    App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
                if (WifiSync.iCalendarChangesFromCloud > 0)
                    App.DB.updateEventLocalTimes();
                App.DB.createPriorityString();
                App.DB.restoreRingtones();
                App.DB.updateOldCompletedEvents();
                App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
                App.DB.rebuildHolidayInternalEvents();
                // The second argument is true only when calendar changes came from the cloud.
                WidgetHelper.updateWidgets(this,
                        WifiSync.iCalendarChangesFromCloud > 0 ? true : false);
                // The next alarm is recalculated after all the rebuilds above, so it reflects the
                // synced data.
                App.DB.setNextAlarm(0);
            }
            // Contact groups are created even when App.DB is null; any error here is logged and
            // does not stop the restart below.
            ContactsSync.createAllContactGroups(this);
        } catch(Exception ex) {
            Log.e(TAG, "onWifiSyncComplete()", ex);
        }
        // Restart the wifi listener
        if (!m_bStopping && m_handlerMain != null)
            m_handlerMain.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Runs on the main handler's thread; if m_bListeningForWifi is still true,
                        // startListening only logs.
                        startListening();
                    }
            });
        
    } //protected void onWifiSyncComplete()

      public boolean isSyncing()
      {
            return m_bSyncingWifi;
      } // public boolean isSyncing()
      
    public boolean isListeningForWifi()
    {
          return m_bListeningForWifi;
    } // public boolean isListeningForWifi()
      
    public void stopService() {
        stopService((WifiSyncServiceStopListener) null);
    } //void stopService()
      
    public void stopService(final WifiSyncServiceStopListener cListener) {
        Log.d(TAG, "stopService()");
        try
        {
            // Set first so a sync thread finishing during teardown does not post a new
            // startListening.
            m_bStopping = true;
            WifiSync.stopListeningForConnection();
            Log.d(TAG, "stopListeningForConnection() completed");
            enableOnPowerFilter(false);

        if (m_threadSyncWifi != null)
            {
                    if (m_cWifiSync != null)
                    {
                        Log.d(TAG, "Canceling current wifi sync");
                        // Cancelling first lets the sync thread end, so the join below can finish
                        // within its 2000 ms limit; a thread still alive after that is
                        // interrupted.
                        m_cWifiSync.cancel();
                        m_cWifiSync = null;
                    }
                    else
                        Log.d(TAG, "Wifi not currently syncing");

                    m_threadSyncWifi.join(2000);
                    if (m_threadSyncWifi.isAlive())
                        m_threadSyncWifi.interrupt();
                    m_threadSyncWifi = null;
                    Log.d(TAG, "Joined with threadSyncWifi");
            } // if (m_threadSyncWifi != null)
            else
                Log.d(TAG, "No threadSyncWifi running");

        }
        catch (Exception ex)
        {
                Log.e(TAG, "stopService()", ex);
                if (m_threadSyncWifi != null)
                {
                    try
                    {
                        m_threadSyncWifi.stop();
                    } catch(Exception ex2) {
                        Log.e(TAG, "stopService() thread.stop",ex2);
                    }
                } // if (m_threadSyncWifi != null)
                m_threadSyncWifi = null;
        }
        try {
            if (m_cWakeLock != null) {
                m_cWakeLock.release();
                m_cWakeLock = null;
            }
        } catch(Exception ex){
            Log.e(TAG, "stopService() (wakelock)", ex);
        }
        Log.d(TAG, "stopSelf()");
        // The service is stopped before the static state is cleared; the stop listener is notified
        // last, on the caller's thread.
        stopSelf();
        m_bListeningForWifi = false;
        Instance = null;
        synchronized(m_LockSyncServiceCallback)
        {
            m_cSyncServiceCallback = null;
        }
        Log.d(TAG, "stopService() completed"); 
        if (cListener != null)
        {
            cListener.onStopService();
        } //if (cListener != null)
      
    } // public void stopService()
      
    /**
     * Static, so it can be called before the service exists; onCreate then notifies the registered
     * callback.
     */
    public static void setWifiSyncServiceCallback(WifiSyncServiceCallback cCallback)
    {
        synchronized(m_LockSyncServiceCallback)
        {
            m_cSyncServiceCallback = cCallback;
        }
    } //public static void setWifiSyncServiceCallback(WifiSyncServiceCallback cCallback)
      
    /**
     * Each method is called while m_LockSyncServiceCallback is held, on the thread that raised the
     * event; for example, onSyncComplete runs on the sync thread.
     */
    public interface WifiSyncServiceCallback {
        public void onCreate();
        public void onSyncStart();
        public void onSyncComplete();
        public void onStopListeningForConnection();
    } // public interface WifiSyncServiceCallback {
      
    /**
     * onStopService is called once, at the very end of stopService, after the wake lock is
     * released and the static state is cleared.
     */
    public interface WifiSyncServiceStopListener {
        public void onStopService();
    } // public interface WifiSyncServiceStopListener {

    /**
     * Sets the callback to call notify the application layer with status information about the current sync.
     * @param cCallback
     */
    public void setSyncCallback(WifiSync.WifiSyncCallback cCallback)
    {
        // The callback is stored for future syncs and also handed to a sync that is already
        // running.
        m_cWifiCallback = cCallback;
        if (m_cWifiSync != null)
            m_cWifiSync.m_cSyncCallback = m_cWifiCallback;
    } //public void setSyncCallback(WifiSync.WifiSyncCallback cCallback)
    
    protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;
    
} // public class WifiSyncService extends Service
