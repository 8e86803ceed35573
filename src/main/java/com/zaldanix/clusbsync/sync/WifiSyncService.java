/*
 * Runs an Android service that waits for a sync connection over wifi, USB debug socket or
 * bluetooth, as chosen by the "syncType" preference, and then runs the sync on a worker thread.
 * startWifiService sends a start intent, and onStartCommand or onStart passes it to handleCommand,
 * then startListening, then WifiSync.startListeningForConnection. The listener's onSyncStart calls
 * syncWifi, which on API 26+ first makes the service a foreground service, restarting it through
 * onDestroy if needed, then holds a partial wake lock while a thread runs WifiSync.startSync.
 * onWifiSyncComplete rebuilds data derived from the database, tells the registered callbacks on
 * the main handler and resumes listening. The static Instance, m_bStopping, the restart flag and
 * the two static callbacks guarded by m_LockSyncServiceCallback are shared with static callers.
 * stopWifiService stops the service on a separate thread, and WifiSyncCheckTask cancels a sync
 * that has received no command for 2 minutes.
 */
package com.zaldanix.clusbsync.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.services.FirebaseMessageService;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class WifiSyncService extends Service
{
   public static final String TAG = "WifiSyncService";
   
   /**
    * Static handle to the live service. It is set in onCreate, onStart, onStartCommand,
    * startListening, syncWifi and onWifiSyncComplete, and cleared by stopService and onDestroy.
    * startWifiService and stopWifiService read it to decide whether a service is already listening
    * or syncing.
    */
   public static WifiSyncService Instance = null;
   /**
    * Set by stopService and cleared by startListening. onWifiSyncComplete reads it so that a sync
    * that ends because of a stop does not reopen the listener.
    */
   public static boolean m_bStopping=false;

   /**
    * Static so it survives from one service instance to the next. syncWifi sets it before stopping
    * itself, onDestroy then restarts the service with the foreground extra, and the new instance's
    * startListening clears it and goes straight to syncWifi instead of listening.
    */
   protected static boolean m_bRestartServiceWithWifiSyncActive = false;
   /**
    * Boolean intent extra. When it is true, handleCommand records that the service should run in
    * the foreground and calls beginForeground26 before listening.
    */
   public static final String EXTRA_RUNNING_AS_FOREGROUND = "runningAsForeground";
   public static final String CHANNEL_ID = "com.zaldanix.clusbsync.sync.wifisyncservice";
   /**
    * The same id is used for startForeground and notify, so a change of mode updates the one
    * notification instead of adding a second.
    */
   public static final int NOTIFICATION_ID = 8732481;

   /**
    * Copied onto every new WifiSync created in syncWifi. setSyncCallback updates this field and
    * the running WifiSync together.
    */
   protected WifiSync.WifiSyncCallback m_cWifiCallback = null;
   
   /**
    * Set before the worker thread starts and cleared in that thread's finally block. While it is
    * true, syncWifi ignores further start requests, and when it turns false, WifiSyncCheckTask
    * stops watching.
    */
   protected boolean   m_bSyncingWifi = false;  // True when wifi sync in progress
   public    boolean   m_bListeningForWifi = false;  // True when listening for wifi sync to start
   protected WifiSync  m_cWifiSync = null;      // WifiSync object when wifi syncing in progress
   /**
    * Created and acquired once per sync in syncWifi. It is released and nulled either in the
    * worker's finally block or in stopService.
    */
   protected PowerManager.WakeLock m_cWakeLock = null;   // Used to keep the CPU awake during syncing
   
   /**
    * stopService waits up to 2 s for this thread and interrupts it if it is still alive.
    */
   protected Thread m_threadSyncWifi = null; // Thread used to sync wifi
   /**
    * Only created when handleCommand is called with bUseMainHandler. A Handler built with no
    * argument binds to the calling thread's looper, and onWifiSyncComplete posts callbacks and the
    * listening restart to it.
    */
   protected Handler m_handlerMain = null;
   
   /**
    * Two independent listener slots. Slot 1 is replaced by setWifiSyncServiceCallback,
    * startListening and startWifiService, and is cleared by stopService. Slot 2 only changes
    * through setWifiSyncServiceCallback2.
    */
   protected static WifiSyncServiceCallback m_cSyncServiceCallback = null;
   protected static WifiSyncServiceCallback m_cSyncServiceCallback2 = null;
   /**
    * Guards both callback slots. onCreate, onStopListening, syncWifi and onWifiSyncComplete notify
    * the slots while holding this lock.
    */
   protected static Object m_LockSyncServiceCallback = new Object();
   
   /**
    * onCreate comes from the service's onCreate, and onSyncStart from the thread that calls
    * syncWifi. onSyncComplete is posted to the main handler, and onStopListeningForConnection and
    * onPairedDevice come from the WifiSync listener.
    */
   public interface WifiSyncServiceCallback
   {
      public void onCreate();
      public void onSyncStart();
      public void onSyncComplete();
      public void onStopListeningForConnection();
      public void onPairedDevice();
   }
   
   protected boolean m_bUseForegroundServiceWhileListening = false;

   /**
    * Selects the text of the foreground notification. None means beginForeground26 may still call
    * startForeground, and endForeground26 returns the mode to None.
    */
   private enum SyncMode {
      None,
      Listening,
      Syncing
   }
   protected SyncMode m_eCurrentSyncMode = SyncMode.None;
   /**
    * Built on the first beginForeground26 call and reused afterwards, so its title, which depends
    * on the sync type, stays fixed for the life of this instance.
    */
   protected NotificationCompat.Builder m_notificationBuilderForeground = null;
   
   protected long m_lServiceStartTime = 0;

   /**
    * Consumed once by onDestroy, which then starts a new instance. It is set when listening stops
    * while idle, and by syncWifi when it needs a foreground restart.
    */
   protected boolean m_bRestartService = false;

   /**
    * Comes from the EXTRA_RUNNING_AS_FOREGROUND extra of the latest intent and is reset in
    * onDestroy.
    */
   protected boolean m_bRunningAsForeground = false;

   /**
    * True after startForeground has been called. It is reset on every start command and by
    * endForeground26, so beginForeground26 only calls startForeground once per foreground period.
    */
   protected boolean m_bStartedForeground = false;
   
   @Override
   public IBinder onBind(Intent arg0)
   {
      // Binding is not supported. The service is controlled only through start intents and the
      // static methods.
      return null;
   }

   @Override
   public void onCreate()
   {  
      super.onCreate();
      
      // Only logged. A second instance still replaces the first in Instance.
      if (WifiSyncService.Instance != null && 
          WifiSyncService.Instance != this)
         Log.d(TAG, "onCreate() Instance already exists");
      WifiSyncService.Instance = this;
      m_lServiceStartTime = System.currentTimeMillis();
      
      synchronized(m_LockSyncServiceCallback) {
         if (null != m_cSyncServiceCallback) 
            m_cSyncServiceCallback.onCreate(); 
         if (null != m_cSyncServiceCallback2) 
            m_cSyncServiceCallback2.onCreate(); 
      }
   }

   @Override
   public void onDestroy()
   {  
      super.onDestroy();
      
      try {
         // A service started with startForegroundService must call startForeground, so if this
         // instance was started that way and never reached startForeground, it enters the
         // foreground before stopping.
         if (App.GetSdkVersion() >= 26 &&
             m_bRunningAsForeground && 
             !m_bStartedForeground) {
            beginForeground26(WifiSyncService.SyncMode.None);
         }

         // Cancels any sync, waits for the worker, releases the wake lock and clears Instance and
         // slot-1 callback.
         stopService();
      } catch (Exception e) {
         Log.e(TAG, "onDestroy()", e);
      }

      WifiSyncService.Instance = null;
      Log.d(TAG, "onDestroy() completed");

      // Example: syncWifi on API 26+ set both restart flags, so a new intent carrying the
      // foreground extra is sent. The new instance's handleCommand calls startForeground, and its
      // startListening then sees the static flag and calls syncWifi directly.
      if (m_bRestartService) {
         m_bRestartService = false;
         try {
            Intent intent = new Intent(getContext(), WifiSyncService.class);
            if (m_bRestartServiceWithWifiSyncActive &&
                App.GetSdkVersion() >= 26) {
               intent.putExtra(EXTRA_RUNNING_AS_FOREGROUND, true);
               startForegroundService26(getContext(), intent);
            } else {
               startService(intent);
            }
         } catch (Exception e) {
            Log.e(TAG, "onDestroy()", e);
         }
      }
      // Reset last so the foreground check at the top of onDestroy could still see the old value.
      m_bRunningAsForeground = false;
   }
   
   /**
    * Legacy entry point. It does the same work as onStartCommand, including resetting the
    * foreground flag before handling the intent.
    */
   @Override
   public void onStart(Intent intent, int startId)
   {
      Log.d(TAG, "onStart()");
      super.onStart(intent, startId);
      Instance = this;
      
      m_bStartedForeground = false;
      
      handleCommand(intent, true);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
       Log.d(TAG, "onStartCommand()");
       Instance = this;
       
       m_bStartedForeground = false;
       
       handleCommand(intent, true);
       
       // START_STICKY lets the system recreate the service after it is killed, and it then
       // delivers a null intent, which handleCommand treats as a restart.
       return START_STICKY;
   }
   
   protected void handleCommand(Intent intent, boolean bUseMainHandler)
   {
      Log.d(TAG, "handleCommand() " + (intent != null? intent.toString(): "no intent"));

      // A null intent starts no listening. It only enters the foreground if this instance was
      // already marked as foreground but has not called startForeground yet.
      if (intent == null) {
         if (App.GetSdkVersion() >= 26 &&
             m_bRunningAsForeground &&
             !m_bStartedForeground) {
            beginForeground26(WifiSyncService.SyncMode.None);
         }
         Log.d(TAG, "No intent available, ignoring since likely a restarted service");
         return;
      }

      // We can't create the main handler if already in the background, otherwise nothing else
      // will run on the main thread for the application.
      if (bUseMainHandler) {
         if (m_handlerMain == null)
            m_handlerMain = new Handler();
      }

      // Reset on each command so that only the current intent's extra decides: an intent without
      // the extra is a background start.
      m_bRunningAsForeground = false;
      if (intent != null &&
          intent.hasExtra(EXTRA_RUNNING_AS_FOREGROUND)) {
         m_bRunningAsForeground = intent.getBooleanExtra(EXTRA_RUNNING_AS_FOREGROUND, false);
      }
      Log.d(TAG, "Running as foreground: " + m_bRunningAsForeground);
      Log.d(TAG, "Started foreground: " + m_bStartedForeground);
      Log.d(TAG, "Listening: " + m_bListeningForWifi);
      Log.d(TAG, "Restart: " + m_bRestartServiceWithWifiSyncActive);

      // Example: startWifiService(context, true) on API 26+ puts the extra true, so this calls
      // startForeground with the None mode before listening begins.
      if (m_bRunningAsForeground &&
          !m_bStartedForeground) {
         beginForeground26(WifiSyncService.SyncMode.None); // Initially WifiSyncService.SyncMode.None
      }

      enableOnPowerFilter(true);

      startListening();
   }

   /**
    * Either starts a pending foreground-restart sync or registers a connection listener with
    * WifiSync. Calls made while a sync is still active, or while already listening, return without
    * doing anything.
    */
   protected void startListening()
   {
      WifiSyncService.Instance = this;
      m_bStopping = false;

      // Set by syncWifi on the previous instance. Clearing it here means only the first start
      // after a restart skips listening.
      if (WifiSyncService.m_bRestartServiceWithWifiSyncActive) {
         Log.d(TAG, "startListening() syncWifi() starting immediately");
         m_bRestartServiceWithWifiSyncActive = false;
         if (App.sDejaLink != null)
            WifiSyncService.setWifiSyncServiceCallback(App.sDejaLink.m_cWifiSyncServiceCallback);
         syncWifi();
         return;
      } else if (m_cSyncServiceCallback == null &&
                 App.sDejaLink != null) {
         WifiSyncService.setWifiSyncServiceCallback(App.sDejaLink.m_cWifiSyncServiceCallback);
      }

      // A sync counts as still running when a WifiSync exists, it is in its server loop and the
      // last command arrived under 60 s ago. Example: a command 45 s ago returns here, while one
      // 75 s ago falls through and listening starts again.
      if (!m_bListeningForWifi &&
          m_cWifiSync != null &&
          WifiSync.m_bInServerLoop &&
          System.currentTimeMillis() - WifiSync.getLastWifiCommandTime() < 60 * 1000) {
         // m_bListeningForWifi may not be set correctly while a sync is still running
         Log.d(TAG, "startListening() returning early, ListeningForWifi is false, but m_cWifiSync is running");
         return;
      } else if (m_bListeningForWifi) {
         Log.d(TAG, "startListening() - Already listening");
         return;
      }

      // Listening needs the internal database open, and anything other than Success leaves the
      // service idle.
      if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success) {
         Log.d(TAG, "startListening() - Unable to initialize, ignoring");
         return;
      }

      m_bUseForegroundServiceWhileListening = App.getPrefBool("allowSyncStartFromPC");
      if (App.GetSdkVersion() < 26)
         m_bUseForegroundServiceWhileListening = false;

      // The foreground service is not used while listening for wifi/usb
      m_bUseForegroundServiceWhileListening = false;
      // Set before registering so that a repeated call returns at the "Already listening" check.
      m_bListeningForWifi = true;
      Log.d(TAG, "startListening() - Listening for connection (Foreground=" + m_bUseForegroundServiceWhileListening + ", SdkVersion=" + App.GetSdkVersion() + ")");

      try {
         // Connection has been selected, start listening for connection
         // Backwards compatible, if no connection type then wifi
         long lSyncType = App.getPrefLong("syncType", 8L);
         if (lSyncType != 6L &&
             lSyncType != 7L) {
            lSyncType = 3L;
         }

         WifiSync.startListeningForConnection(this, new WifiSync.WifiSyncStartListener() {
            // Per-listener flag that separates a stop after a sync has begun from a stop while
            // idle.
            private boolean m_bSyncing = false;
            @Override
            public void onSyncStart()
            {
               m_bSyncing = true;
               // On API 26+ this may restart the service into the foreground instead of syncing
               // right away.
               syncWifi();
            }

            @Override
            public void onStopListening()
            {
               synchronized(m_LockSyncServiceCallback) {
                  if (null != m_cSyncServiceCallback) 
                     m_cSyncServiceCallback.onStopListeningForConnection(); 
                  if (null != m_cSyncServiceCallback2) 
                     m_cSyncServiceCallback2.onStopListeningForConnection(); 
               }
               m_bListeningForWifi = false;

               if (!m_bSyncing) {
                  // If we were not in the process of syncing (which normally doesn't return until finished, then
                  // if this callback is called we should restart the service as the wifi method likely supports
                  // restarting due to an error.

                  // Since the wifi is no longer listening for the sync to start, need to restart the listener service
                  Log.d(TAG, "onStopListening() restarting service");
                  // onDestroy reads this after stopService has run and starts a new instance of
                  // the service.
                  m_bRestartService = true;
                  stopSelf();
               }
            }

            @Override
            public void onPairedDevice()
            {
               if (null != m_cSyncServiceCallback)
                  m_cSyncServiceCallback.onPairedDevice();
               if (null != m_cSyncServiceCallback2)
                  m_cSyncServiceCallback2.onPairedDevice();
            }
         }, lSyncType);
      } catch (Exception e) {
         Log.e(TAG, "startListening()", e);
      }
   }

   /**
    * Starts a sync on a worker thread. On API 26+ it first makes sure the service is in the
    * foreground, and if the service is not yet started foreground and the mode is None, it
    * restarts itself instead of syncing.
    */
   protected void syncWifi()
   {
      Log.d(TAG, "syncWifi(" + m_bRunningAsForeground + ", " + m_bStartedForeground + ")");
      WifiSyncService.Instance = this;
      App.initialize(this);
      // Reached from the listener without handleCommand having started the foreground, so the
      // service stops listening, flags a foreground restart and stops itself. onDestroy then does
      // the restart.
      if (App.GetSdkVersion() >= 26 &&
          m_eCurrentSyncMode == WifiSyncService.SyncMode.None &&
          !m_bStartedForeground) {
         // Trying to start sync without going through handleCommand()
         Log.d(TAG, "syncWifi() Restarting service so it can be a foreground service");
         m_bRestartService = true;
         WifiSyncService.m_bRestartServiceWithWifiSyncActive = true;
         try {
            WifiSync.stopListeningForConnection();
            stopSelf();
         } catch (Exception e) {
            Log.e(TAG, "syncWifi() stopSelf()", e);
         }
         return;
      } else if (App.GetSdkVersion() >= 26 && !m_bStartedForeground) {
         // The mode is already past None here, so the notification is moved to the Syncing mode.
         beginForeground26(WifiSyncService.SyncMode.Syncing);
      }

      // App.DB is null when the internal database could not be opened, and then no sync starts.
      if (App.DB != null)
      {
         {
            // Prevents a second WifiSync and worker when another start request arrives mid-sync.
            if (!m_bSyncingWifi) {
               // At most one backup per day is taken, and it runs before the sync changes the
               // database.
               if (!BackupHelper.isLatestBackupForToday(this))
                  BackupHelper.backupDatabase(this);

               synchronized(m_LockSyncServiceCallback) {
                  if (null != m_cSyncServiceCallback) 
                     m_cSyncServiceCallback.onSyncStart(); 
                  if (null != m_cSyncServiceCallback2) 
                     m_cSyncServiceCallback2.onSyncStart(); 
               }

               Log.d(TAG, "syncWifi()");
               m_bSyncingWifi = true;

               // A fresh WifiSync per sync, which stopService can cancel and null out.
               m_cWifiSync = new WifiSync(this);
               m_cWifiSync.m_cSyncCallback = m_cWifiCallback;
               
               // Need to keep the CPU turned on when we sync
               if (m_cWakeLock == null) {
                  PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                  m_cWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zaldanix.clusbsync:WifiSyncService");
                  m_cWakeLock.acquire();
               }
               
               // startSync blocks until the sync ends, so onWifiSyncComplete runs on this worker
               // thread. If startSync throws, onWifiSyncComplete is skipped and only the finally
               // block runs.
               m_threadSyncWifi = new Thread() 
               {
                  public void run() 
                  {
                     try
                     {
                        Log.d(TAG, "syncWifi() thread start");
                        if (m_cWifiSync != null)
                        {
                           m_cWifiSync.startSync();
                           onWifiSyncComplete();
                        }
                        Log.d(TAG, "syncWifi() thread end");
                     }  catch (Exception e) {
                        Log.e(TAG, "m_threadSyncWifi.run()", e);
                     } finally {
                        // Runs even when the sync throws, so the syncing flag and the wake lock
                        // never outlive the thread.
                        m_bSyncingWifi = false;

                        // Data sync is complete so release the block on CPU turning off
                        if (m_cWakeLock != null) {
                           try {
                              m_cWakeLock.release();
                           } catch (Exception e) { }
                           m_cWakeLock = null;
                        }
                     }

                     // Ends the foreground notification only if it is still shown.
                     // WifiSyncCheckTask can end it first, and endForeground26 clears
                     // m_bStartedForeground.
                     if (App.GetSdkVersion() >= 26 &&
                         m_bStartedForeground) {
                        endForeground26();
                     } else {
                        Log.d(TAG, "Foreground notification not running");
                     }
                  }
               };
               m_threadSyncWifi.start();
            }   
         }
      }
      else
         Log.d(TAG, "syncWifi() - Unable to sync, unable to open internal database");      
   }
   
   /**
    * Called on the sync worker thread after startSync returns. It posts the completion callbacks
    * to the main handler and rebuilds derived data on the worker, then schedules listening to
    * start again unless a stop is in progress.
    */
   protected void onWifiSyncComplete()
   {
      WifiSyncService.Instance = this;
      // Posted so that listeners run on the main thread. FCM notifications are removed at the same
      // time, inside the callback lock.
      m_handlerMain.post(new Runnable() 
      {
          public void run() 
          {
             Log.d(TAG, "onWifiSyncComplete()");
             synchronized(m_LockSyncServiceCallback) {
                if (null != m_cSyncServiceCallback) 
                   m_cSyncServiceCallback.onSyncComplete(); 
                if (null != m_cSyncServiceCallback2) 
                   m_cSyncServiceCallback2.onSyncComplete(); 
                FirebaseMessageService.removeFCMNotifications(getContext());
             }
          }
      });
      
      try
      {
         Log.d(TAG, "onWifiSyncComplete() Stopping: " + m_bStopping);
         // Contact changes from the cloud trigger a rebuild of the birthday and anniversary
         // events. Calendar changes trigger local-time and holiday rebuilds. The remaining steps
         // run after every sync.
         if (App.DB != null)
         {
            // Once sync is complete, if any changes we have to rebuild the internal alarm events
            AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to wifi sync completing");
            if (WifiSync.iContactChangesFromCloud > 0)
               App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
            if (WifiSync.iCalendarChangesFromCloud > 0) {
               App.DB.updateEventLocalTimes();
               App.DB.rebuildHolidayInternalEvents();
            }
            App.DB.createPriorityString();
            App.DB.restoreRingtones();
            App.DB.updateOldCompletedEvents();

            WidgetHelper.updateWidgets(this, WifiSync.iCalendarChangesFromCloud > 0);  // request full update if calendar changed

            // Set the alarm for any pending internal events
            App.DB.setNextAlarm();         
         }
         // Runs even when App.DB is null. Its exceptions share the catch below, so a failure only
         // skips the remaining rebuild steps.
         ContactsSync.createAllContactGroups(this);   // After sync refresh the contact groups
      } catch (Exception e) {
         Log.e(TAG, "onWifiSyncComplete()", e);
      }
      
      // stopService sets m_bStopping, so a sync that ended because it was cancelled does not
      // reopen the listener.
      if (!m_bStopping) {
         if (m_handlerMain != null) {
            // Need to wait and call startListening sometime after this call finishes
            // and the sync thread has been released, otherwise startListening might
            // return early.  Posting to the handler will call this in the next
            // 'tick'.
            m_handlerMain.post(new Runnable()
            {
               @Override
               public void run()
               {
                  startListening();
               }
            });
         } else {
            startListening();
         }
      }

   }
   
   public boolean isSyncing()
   {
      return m_bSyncingWifi;
   }
   
   public boolean isListeningForWifi()
   {
      return m_bListeningForWifi;
   }
   
   public void stopService()
   {
      stopService((WifiSyncServiceStopListener) null);
   }
   
   /**
    * Steps run in order: mark stopping, stop the listener, cancel the sync, wait up to 2 s for the
    * worker, release the wake lock and stop the service. The stop listener is called last, after
    * Instance is cleared, so a restart from it sees no running service.
    */
   public void stopService(WifiSyncServiceStopListener cStopListener)
   {
      Log.d(TAG, "stopService()");
      try
      {
         m_bStopping = true;
         WifiSync.stopListeningForConnection();
         Log.d(TAG, "stopListeningForConnection() completed");

         enableOnPowerFilter(false);
         
         if (m_cWifiSync != null)
         {
            Log.d(TAG, "Canceling current wifi sync");
            m_cWifiSync.cancel();
            m_cWifiSync = null;
         }
         else
            Log.d(TAG, "Wifi not currently syncing");
         
         if (m_threadSyncWifi != null)
         {
            // Cancel is asked for first, so the worker normally ends within the wait. Otherwise it
            // is interrupted and dropped.
            m_threadSyncWifi.join(2000);
            if (m_threadSyncWifi.isAlive())
               m_threadSyncWifi.interrupt();
            
            m_threadSyncWifi = null;
            Log.d(TAG, "Joined with threadSyncWifi");
         }
         else
            Log.d(TAG, "No threadSyncWifi running");
      }
      catch (Exception e) 
      {
         Log.e(TAG, "stopService()", e);
         // If stopping fails, for example when the join is interrupted, the worker is stopped
         // outright rather than left running.
         if (m_threadSyncWifi != null)
         {
            try
            {
               m_threadSyncWifi.stop();
            } catch (Exception e2) {
               Log.e(TAG, "stopService() thread.stop", e2);
            }
         }
         m_threadSyncWifi = null;
      }
      
      try
      {
         if (m_cWakeLock != null) 
         {  
            m_cWakeLock.release();
            m_cWakeLock = null;
         }
      } catch (Exception e) {
         Log.e(TAG, "stopService() (wakelock)", e);
      }
      
      Log.d(TAG, "stopSelf()");
      stopSelf();
      // Cleared after stopSelf, so isListeningForWifi reports false from this point.
      m_bListeningForWifi = false;

      WifiSyncService.Instance = null;
      synchronized(m_LockSyncServiceCallback) {
         // Only slot 1 is cleared, and slot 2 stays registered across stops.
         m_cSyncServiceCallback = null;
      }
      Log.d(TAG, "stopService() completed");
      
      if (cStopListener != null)
         cStopListener.onStopService();
   }
      
   public static void setWifiSyncServiceCallback(WifiSyncServiceCallback cBack)
   {
      synchronized(m_LockSyncServiceCallback) {
         m_cSyncServiceCallback = cBack;
      }
   }

   public static void setWifiSyncServiceCallback2(WifiSyncServiceCallback cBack)
   {
      synchronized(m_LockSyncServiceCallback) {
         m_cSyncServiceCallback2 = cBack;
      }
   }
   
   /**
    * Also applies to a sync already running, and to every later WifiSync through m_cWifiCallback.
    */
   public void setSyncCallback(WifiSync.WifiSyncCallback cBack)
   {
      m_cWifiCallback = cBack;
      if (m_cWifiSync != null)
         m_cWifiSync.m_cSyncCallback = cBack;
   }
   
   public void enableOnPowerFilter(boolean enable) {
      // No power filter is used, nothing to enable or disable
   }
   
   private Context getContext() {
      return this;
   }

   /**
    * Creates the notification channel, picks the text for the given mode, calls startForeground
    * only on the first entry (mode None and not yet started), records the mode and starts a new
    * WifiSyncCheckTask. Exceptions are logged and do not propagate.
    */
   private void beginForeground26(WifiSyncService.SyncMode syncMode) {
      try {
         Log.d(TAG, "beginForeground26(" + syncMode + ")");

         Intent notificationIntentOriginal = new Intent(getContext(), DejaLink.class);
         // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same activity. API 31+
         // requires a mutability flag, so FLAG_IMMUTABLE is set.
         PendingIntent notificationIntent = PendingIntent.getActivity(getContext(), 0, notificationIntentOriginal, PendingIntent.FLAG_CANCEL_CURRENT |PendingIntent.FLAG_IMMUTABLE);

         NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
         if (notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.Sync), NotificationManager.IMPORTANCE_LOW);
            // Recreating a channel with the same id on each call is harmless and keeps the channel
            // present.
            notificationManager.createNotificationChannel(notificationChannel);
         }

         CharSequence csContentText = null;
         // Listening shows the waiting text, and both None and Syncing show the sync-in-progress
         // text.
         switch(syncMode) {
            case Listening:
               csContentText = getString(R.string.waiting_for_sync_to_start);
               break;
            default:
               csContentText = getString(R.string.sync_in_progress);
               break;
         }

         if (m_notificationBuilderForeground == null) {
            long lSyncType = App.getPrefLong("syncType");
            CharSequence csNotification = null;
            // Type 7 is labelled bluetooth, 6 USB debug socket and every other value wifi.
            if (lSyncType == 7L) {
               csNotification = getText(R.string.sync_type_bluetooth);
            } else if (lSyncType == 6L) {
               csNotification = getText(R.string.sync_type_usb_debug_socket);
            } else {
               csNotification = getText(R.string.sync_type_wifi);
            }

            m_notificationBuilderForeground =
                    new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                       .setContentTitle(csNotification)
                       .setContentText(csContentText)
                       .setSmallIcon(R.drawable.icon_newinterface)
                       .setContentIntent(notificationIntent)
                       .setTicker(csNotification)
                       .setChannelId(CHANNEL_ID)
                       .setCategory(NotificationCompat.CATEGORY_PROGRESS);
         }

         Notification notification = m_notificationBuilderForeground.build();
         if (m_eCurrentSyncMode != SyncMode.None &&
             m_eCurrentSyncMode != syncMode) {
            // If the original mode and the new mode are different, then change text on the notification
            m_notificationBuilderForeground.setContentText(csContentText);
            notificationManager.notify(NOTIFICATION_ID, notification);
         } else if (m_eCurrentSyncMode == SyncMode.None &&
                    !m_bStartedForeground) {
            // Only mark as foreground service if not already marked as a foreground service.
            Log.d(TAG, "beginForeground26() - Starting as foreground");
            // Declares the data-sync foreground type on API 29+, which startForegroundX handles.
            startForegroundX(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            m_bStartedForeground = true;
         }

         // Track the type of sync we started with.  If they change type, we'll update the notification.
         m_eCurrentSyncMode = syncMode;

         // A watchdog is started on each call, and each one ends once the service stops syncing or
         // goes away.
         final WifiSyncCheckTask task = new WifiSyncCheckTask(this);
         task.execute();
      } catch (Exception e) {
         Log.e(TAG, "beginForeground26()", e);
      }
   }
   
   private void startForegroundX(int id, Notification notification, int foregroundServiceType) {
      if (android.os.Build.VERSION.SDK_INT >= 29) {
         startForeground29(id, notification, foregroundServiceType);
      } else {
         startForeground(id, notification);
      }
   }

   /**
    * Kept apart so the typed overload is only reached behind the SDK 29 check.
    */
   private void startForeground29(int id, Notification notification, int foregroundServiceType) {
      startForeground(id, notification, foregroundServiceType);
   }

   /**
    * Returns the mode to None and clears the started flag, so a later beginForeground26 calls
    * startForeground again. stopForeground(true) also removes the notification.
    */
   private void endForeground26() {
      Log.d(TAG, "endForeground26()");
      
      m_eCurrentSyncMode = SyncMode.None;
      m_bStartedForeground = false;
      
      stopForeground(true);
   }
   
   public static boolean startWifiService(Context context) {
      return startWifiService(context, false);
   }

   /**
    * Returns true when a service is already active or the start intent was accepted. It returns
    * false for sync types other than 3, 6 or 7, when App.DB is null (the type stays 0), when the
    * bluetooth permission is missing or when the start fails.
    */
   public static boolean startWifiService(Context context, boolean bForeground) {
      boolean bSuccess = false;
      try {
         long lSyncType = 0;
         if (App.DB != null)
            lSyncType = App.DB.getPrefLong("syncType", 8L);
         // On API 31+ bluetooth sync needs the BLUETOOTH_CONNECT runtime permission, so the
         // service is not started without it.
         if (lSyncType == 7L &&
             App.GetSdkVersion() >= 31 &&
             !App.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            Log.d(TAG, "startWifiService() failed, BLUETOOTH_CONNECT permission not allowed");
            return false;
         }

         // Only wifi, usb debug socket and bluetooth sync types use this service
         if (lSyncType == 3L ||
             lSyncType == 6L ||
             lSyncType == 7L) {
            if (null != context) {
               App.getPrefBool(context, "allowSyncStartFromPC");
               Log.d(TAG, "startWifiService() - Running startWifiService() (Foreground=" + bForeground + ")");
               // The following code is needed to handle the system starting the service, so calling again to start it
               // might cause an exception.
               boolean bListeningForWifi = WifiSyncService.Instance != null &&
                                           WifiSyncService.Instance.m_bListeningForWifi;

               // Somehow m_cWifiSync is hanging around
               boolean bCurrentlySyncing = WifiSyncService.Instance != null &&
                                           WifiSyncService.Instance.m_cWifiSync != null &&
                                           WifiSync.m_bInServerLoop;
               // Example: a WifiSync in its server loop whose last command came 90 s ago is
               // treated as idle, so a new start intent is sent.
               if (bCurrentlySyncing &&
                   System.currentTimeMillis() - WifiSync.getLastWifiCommandTime() >= 60 * 1000) {
                  // No command for at least 1 minute, treat it as not syncing
                  bCurrentlySyncing = false;
               }
               if (bListeningForWifi ||
                   bCurrentlySyncing) {
                  // An active service is left alone unless the caller wants the foreground and the
                  // running one is not foreground. In that case a foreground intent is sent to the
                  // running service.
                  if ((bForeground && WifiSyncService.Instance.m_bRunningAsForeground) ||
                      !bForeground) {
                     Log.d(TAG, "startWifiService() - Ignoring, already running");
                     return true;
                  }
               }

               Intent wifiServiceStartCode = new Intent(context, WifiSyncService.class);
               // Foreground starts exist only on API 26+. Otherwise startService reports success
               // by returning a non-null ComponentName.
               if (bForeground &&
                   App.GetSdkVersion() >= 26) {
                  wifiServiceStartCode.putExtra(EXTRA_RUNNING_AS_FOREGROUND, true);
                  bSuccess = startForegroundService26(context, wifiServiceStartCode);
               } else {
                  if (context.startService(wifiServiceStartCode) != null)
                     bSuccess = true;
               }

               if (bSuccess) {
                  Log.d(TAG, "startWifiService() - Starting wifi sync service");
                  if (App.sDejaLink != null)
                     WifiSyncService.setWifiSyncServiceCallback(App.sDejaLink.m_cWifiSyncServiceCallback);
               } else {
                  Log.d(TAG, "startWifiService() - Failed to start sync service");
               }
            } else {
               Log.d(TAG, "startWifiService() - Invalid context");
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "startWifiService()", e);
      }
      return bSuccess;
   }

   /**
    * Any exception from startForegroundService is logged and reported as false instead of being
    * thrown to the caller.
    */
   private static boolean startForegroundService26(Context context, Intent wifiServiceStartCode) {
      try {
         Log.d(TAG, "Starting service as foreground");
         context.startForegroundService(wifiServiceStartCode);
         return true;
      } catch (Exception e) {
         Log.e(TAG, "startForegroundService26()", e);
         return false;
      }
   }

   public static void stopWifiService() {
      WifiSyncService.stopWifiService(false, null, null);
   }

   public static void stopWifiService(final boolean bRestartService, final Context context, final WifiSyncServiceStopListener wifiServiceStopListener) {
      stopWifiService(bRestartService, context, wifiServiceStopListener, false);
   }

   /**
    * A restart is only done from the UI thread. When called from a background thread with
    * bRestartService, it returns without stopping anything.
    */
   public static void stopWifiService(final boolean bRestartService, final Context context, final WifiSyncServiceStopListener wifiServiceStopListener, final boolean bForeground) {
      if (bRestartService &&
          !App.isUIThread()) {
         // If asked to restart the service and currently running in a background thread
         // then don't support restarting.
         Log.d(TAG, "stopWifiService() skipping restart, since background thread");
         return;
      }

      try {
         // When nothing is syncing or listening, the service is not stopped. Only the restart and
         // the listener are done.
         if (WifiSyncService.Instance != null &&
             (WifiSyncService.Instance.isSyncing() ||
              WifiSyncService.Instance.isListeningForWifi())) {
            Log.d(TAG, "stopWifiService() - stopping service");
            // Runs on a new thread because stopService can block for up to 2 s on the worker. The
            // restart and the caller's listener then run on that thread once the stop completes.
            Thread threadStopService = new Thread() {
               @Override
               public void run() {
                  try {
                     Log.d(TAG, "stopWifiService() thread start");
                     WifiSyncService.Instance.stopService(new WifiSyncServiceStopListener() {
                        @Override
                        public void onStopService() {
                           if (bRestartService) {
                              // If asked to restart the service, start it again
                              Log.d(TAG, "stopWifiService() - restarting service");
                              // Instance is already null here, so startWifiService sends a fresh
                              // intent instead of treating the service as running.
                              startWifiService(context, bForeground);
                           }
                           
                           if (wifiServiceStopListener != null)
                              wifiServiceStopListener.onStopService();
                        }
                     });
                     Log.d(TAG, "stopWifiService() thread end");
                  } catch (Exception e) {
                     Log.e(TAG, "stopWifiService().thread.run()", e);
                  }
               }
            };
            threadStopService.start();
         } else {
            Log.d(TAG, "stopWifiService() - Not running");
            // When nothing is active, the restart and the listener run immediately on the caller's
            // thread.
            if (bRestartService)
               startWifiService(context, bForeground);

            if (wifiServiceStopListener != null)
               wifiServiceStopListener.onStopService();
         }
      } catch (Exception e) {
         Log.e(TAG, "stopWifiService()", e);
      }
   }
   
   public interface WifiSyncServiceStopListener
   {
      public void onStopService();
   }

   /**
    * Watchdog started by beginForeground26. It polls in the background while a sync runs, cancels
    * a stalled sync and ends the foreground notification on the main thread when it finishes.
    */
   public static class WifiSyncCheckTask extends AsyncTask<Void, Void, Void>
   {
      /**
       * Weak so that a pending task does not keep a destroyed service in memory.
       */
      private WeakReference<WifiSyncService> m_service = null;

      public WifiSyncCheckTask(WifiSyncService service)
      {
         m_service = new WeakReference<>(service);
      }

      @Override
      protected Void doInBackground(Void... params)
      {
         Log.d(TAG, "WifiSyncCheckTask.doInBackground() START");

         boolean bFirst = true;

         try {
            while (true) {
               // The first check waits 5 s, and later checks follow every 1 s.
               if (bFirst) {
                  // On the first occurrence, wait longer to give the service a chance to start properly
                  Thread.sleep(5000);
                  bFirst = false;
               } else {
                  Thread.sleep(1000);
               }

               WifiSyncService service = m_service.get();

               // A collected service ends the loop, and onPostExecute then finds nothing to close.
               if (service == null) {
                  Log.d(TAG, "WifiSyncCheckTask.doInBackground() Service no longer available");
                  break;  // Service doesn't exist anymore, nothing we can do
               } else if (!service.isSyncing()) {
                  if (service.m_bStartedForeground)
                     Log.d(TAG, "WifiSyncCheckTask.doInBackground() Service no longer syncing, but foreground notification still showing");
                  else
                     Log.d(TAG, "WifiSyncCheckTask.doInBackground() Service no longer syncing, foreground notification already closed");
                  break;
               } else if (System.currentTimeMillis() - WifiSync.getLastWifiCommandTime() > 2 * 60 * 1000) {
                  // If the command was not called in the last 2 minutes then something went wrong and cancel the current sync
                  Log.d(TAG, "WifiSyncCheckTask.doInBackground() Sync running, too long since last command (Last Command: " + ((System.currentTimeMillis() - WifiSync.getLastWifiCommandTime()) / 1000) + " s)");
                  // Example: with the last command 130 s ago, more than the 120 s limit, the sync
                  // is cancelled. The worker's finally block then clears the syncing flag.
                  if(null != service.m_cWifiSync)
                     service.m_cWifiSync.cancel();
                  break;
               } else {
                  // A command under 120 s ago keeps the task polling.
                  Log.d(TAG, "WifiSyncCheckTask.doInBackground() Sync running (Last Command: " + ((System.currentTimeMillis() - WifiSync.getLastWifiCommandTime()) / 1000) + " s)");
                  continue;
               }
            }
         }  catch (Exception e) {
            Log.e(TAG, "SyncCheckTask.doInBackground()", e);
         }

         Log.d(TAG, "WifiSyncCheckTask.doInBackground() END");
         return null;
      }

      @Override
      protected void onPostExecute(Void aVoid)
      {
         super.onPostExecute(aVoid);

         try {
            WifiSyncService service = m_service.get();
            // onPostExecute runs on the main thread, and the notification is only ended if the
            // service is still in the foreground.
            if (service != null &&
                    service.m_bStartedForeground) {
               Log.d(TAG, "WifiSyncCheckTask.onPostExecute() closing foreground notification");
               service.endForeground26();
            } else {
               Log.d(TAG, "WifiSyncCheckTask.onPostExecute()");
            }
         } catch (Exception e) {
            Log.e(TAG, "WifiSyncCheckTask.onPostExecute()", e);
         }
      }
   }
}
