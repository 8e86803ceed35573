/*
 * Receives three app-defined broadcast actions and passes each to a handler. One starts a wireless
 * or cloud auto sync when an interval is set, one restarts the wireless sync service, and one asks
 * DejaLink to schedule the next auto sync. The first two handlers call App.initialize and go on
 * only when the database opens successfully.
 */
package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;

public class LocalBroadcastReceiver extends BroadcastReceiver 
{
    public static final String TAG = "LocalBroadcastReceiver";
        
    public static final String ACTION_START_AUTOSYNC = "com.zaldanix.clusbsync.SCHEDULE_NEXT_AUTOSYNC";
    public static final String ACTION_RESTART_WIRELESSSYNC = "com.zaldanix.clusbsync.SCHEDULE_RESTART_WIRELESSSYNC";
    public static final String ACTION_CHECK_AUTOSYNC = "com.zaldanix.clusbsync.SCHEDULE_CHECK_NEXT_AUTOSYNC";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action is ignored, and actions are matched case-insensitively; unrecognised ones
        // are only logged. Exceptions from the handlers are caught and logged, so onReceive does
        // not throw them.
        String sAction = intent.getAction();
        if(sAction != null)
        {
            try
            {
                if(sAction.equalsIgnoreCase(ACTION_START_AUTOSYNC))
                    onScheduleNextAutoSync(context);
                else if(sAction.equalsIgnoreCase(ACTION_RESTART_WIRELESSSYNC))
                    onRestartWirelessSyncService(context);
                else if(sAction.equalsIgnoreCase(ACTION_CHECK_AUTOSYNC))
                    onCheckAutoSync(context);
                else
                    Log.logIntent(intent, "onReceive()");
            }
            catch(Exception ex)
            {
                Log.e(TAG, "onReceive()", ex);
            }
        }
    }
    
    /**
     * Starts a sync right away rather than scheduling one. Example: syncType 8 with a
     * cloudAutoSyncTime of 30 calls CloudSyncService.startSync with 'A'. A syncType other than 2
     * or 8 leaves the time at 0, so the sync is skipped.
     */
    protected void onScheduleNextAutoSync(Context context)
    {
        Log.startTimer();
        Log.d(TAG,"START");
        
        if(App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success)
        {
            Log.d(TAG, "onScheduleNextAutoSync()");
            Log.d(TAG, "Context = " + context.toString());
            
            // Sync type 2 is wireless, 8 is cloud
            long lSyncOption = App.getPrefLong(context, "syncType", 8L);
            Log.d(TAG, "SyncType:" + lSyncOption);
            long lAutoSyncTime = 0;
            if(lSyncOption == 2L)
            {
                lAutoSyncTime = App.getPrefLong(context, "wirelessAutoSyncTime", 0L);

            }
            else if(lSyncOption == 8L)
                lAutoSyncTime = App.getPrefLong(context, "cloudAutoSyncTime", 0L);
            
            if(lAutoSyncTime > 0)
            {
                Log.d(TAG, "Starting sync service");
                // Reaching this point means the type is 2 or 8, since any other type kept the time
                // at 0.
                if(lSyncOption == 2L)
                    context.startService(new Intent(context, WirelessSyncService.class));
                else
                    CloudSyncService.startSync(context, 'A', "onScheduleNextAutoSync()");
            }
            else
                Log.d(TAG, "Skipping auto sync since disabled");
        }
        else
            Log.d(TAG, "Failed to initialize database");
        Log.d(TAG,"END, " + Log.endTimer());
    }
    
    protected void onRestartWirelessSyncService(Context context)
    {
        if(App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success)
        {
            Log.d(TAG, "onRestartWirelessSyncService()");
            // Stopping first means a running instance is asked to stop before the new start
            // request is sent.
            context.stopService(new Intent(context, WirelessSyncService.class));
            context.startService(new Intent(context, WirelessSyncService.class));
        }
    }
    
    protected void onCheckAutoSync(Context context)
    {
        Log.d(TAG, "onCheckAutoSync()");
        // Runs without App.initialize, unlike the other two handlers.
        DejaLink.scheduleNextAutoSync(context);
    }
}
