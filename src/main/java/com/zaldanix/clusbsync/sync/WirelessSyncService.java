package com.zaldanix.clusbsync.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;

// Service that runs a wireless sync on its own thread
public class WirelessSyncService extends Service
{
    public static final String TAG = "WirelessSyncService";
    protected static final int START_STICKY = 1;

    public static WirelessSyncService Instance = null;

    // Callback so any clients can get sync progress
    protected PPPSync.PPPSyncCallback m_cWirelessCallback = null;
    protected boolean m_bSyncingWireless          = false;
    protected PPPSync m_cPPPSync                  = null;
    protected PowerManager.WakeLock m_cWakeLock   = null;
    
    // Allow for events in this service
    public interface WirelessSyncServiceCallback
    {
        public void onCreate();
        public void onSyncStart();
        public void onSyncComplete(int iSuccess);
    }
    protected static WirelessSyncServiceCallback m_cSyncServiceCallback = null;
    
    // The thread if we need to perform a wireless sync
    protected Thread m_threadSyncWireless         = null;
        
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        Instance = this;
        
        if (m_cSyncServiceCallback != null)
            m_cSyncServiceCallback.onCreate();
    }
    
    // Called when the service is destroyed.
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        stopService();
        
        Instance = null;
        
        Log.d(TAG, "onDestroy() completed");
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.d(TAG, "onStart()");
        super.onStart(intent, startId);
        Instance = this;
        
        handleCommand(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int iFlags, int iStartId)
    {
        Log.d(TAG, "onStartCommand()");
        Instance = this;
        
        handleCommand(intent);
        
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
    
    protected void handleCommand(Intent intent)
    {
        if (intent == null)
        {
            Log.d(TAG, "No intent available, ignoring since likely a restarted service");
            return;
        }
        
        syncWireless();
    }
        
    protected void syncWireless()
    {
        App.initialize(this);
        if (App.DB == null)
        {
            Log.d(TAG, "syncWireless() - Unable to sync, unable to open internal database");
            return;
        }

        // Initiate the wireless sync immediately            
        if (m_bSyncingWireless == false)
        {
            // Check if we have already made a backup for today and if not create one
            if (BackupHelper.isLatestBackupForToday(this) == false)
                BackupHelper.backupDatabase(this);
            
            if (m_cSyncServiceCallback != null)
                m_cSyncServiceCallback.onSyncStart();
            
            Log.d(TAG, "syncWireless()");
            
            m_bSyncingWireless = true;
            m_cPPPSync = new PPPSync(this);
            m_cPPPSync.m_cSyncCallback = m_cWirelessCallback;
            
            // Create a PowerManager.PARTIAL_WAKE_LOCK so that the sync will still occur if the phone goes off
            if (m_cWakeLock == null)
            {
                final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
                m_cWakeLock.acquire();
            }
            
            m_threadSyncWireless = new Thread() 
            {
                public void run() 
                {
                    Log.d(TAG, "syncWireless() thread start");
                    if (m_cPPPSync != null)
                    {
                        int iSuccess = m_cPPPSync.sync();
                        
                        onWirelessSyncComplete(iSuccess);
                    }
                    
                    m_bSyncingWireless = false;
                    
                    // Once we complete the sync we can stop the service and unwind its controls
                    stopSelf();
                    
                    if (m_cWakeLock != null)
                    {
                        m_cWakeLock.release();
                        m_cWakeLock = null;
                    }
                    
                    Log.d(TAG, "syncWireless() thread end");
                }
            }; 
            m_threadSyncWireless.start();
        }
    }
    
    // Called once the wireless sync is complete
    protected void onWirelessSyncComplete(int iSuccess)
    {
        Log.d(TAG, "onWirelessSyncComplete(" + iSuccess + ")");
        if (m_cSyncServiceCallback != null)
            m_cSyncServiceCallback.onSyncComplete(iSuccess);
        
        // Don't schedule the next sync for result 1000002
        if (iSuccess != 1000002)
            DejaLink.scheduleNextAutoSync(this);
        
        // If the sync returned 0 then update the widgets' UI
        if (iSuccess == 0)
            WidgetHelper.updateWidgets(this);
       
    }
    
    public boolean isSyncing()
    {
        return m_bSyncingWireless;
    }
    
    //Stops the threads and stops the service
    public void stopService() 
    {
        Log.d(TAG, "stopService()");
        try
        {
            if (m_threadSyncWireless != null)
            {
                if (m_cPPPSync != null)
                {
                    m_cPPPSync.cancel();
                    m_cPPPSync = null;
                }
                    
                m_threadSyncWireless.join(1000);
                m_threadSyncWireless = null;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "stopService()", e);
            
            if (m_threadSyncWireless != null)
            {
                try 
                {
                    m_threadSyncWireless.stop();
                } 
                catch (Exception e1) 
                {
                    Log.e(TAG, "stopService() thread.stop", e1);
                }
            }
            
            m_threadSyncWireless = null;
        }
        
        if (m_cWakeLock != null)
        {
            m_cWakeLock.release();
            m_cWakeLock = null;
        }
        
        stopSelf();
    }
    
    public static void setWirelessSyncServiceCallback(WirelessSyncServiceCallback cCallback)
    {
        m_cSyncServiceCallback = cCallback;
    }
    
    public void setPPPSyncCallback(PPPSync.PPPSyncCallback cCallback)
    {
        m_cWirelessCallback = cCallback;
        
        if (m_cPPPSync != null)
            m_cPPPSync.m_cSyncCallback = cCallback;
    }
}
