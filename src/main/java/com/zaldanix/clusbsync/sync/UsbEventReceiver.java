/*
 * Reacts to storage mount broadcasts only on SDK 14 or lower. A mount schedules a self-broadcast
 * two seconds later, and an unmount drops the shared database reference. The delayed broadcast
 * runs onMediaMounted. If a handheld sync was requested, that method launches DejaLink directly.
 * Otherwise it reads the sync preference and source package from the database, then either
 * launches DejaLink for a PC sync or resets alarms, and it stops the wifi sync service.
 */
package com.zaldanix.clusbsync.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;

public class UsbEventReceiver extends BroadcastReceiver 
{
	public static final String TAG 								= "UsbEventReceiver";
	public static final String ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK 		= "actionScheduleMediaMountedCheck";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{    		
		String action = intent.getAction();
		// Broadcasts are ignored entirely on newer SDK versions or when the action is null.
		if (App.GetSdkVersion() <= 14 && action != null)
		{    		    			
			try
			{        			
	    		App.verifyLogging(context);
	    		
	    		try
	    		{
	    			android.util.Log.d(TAG, action);
	    			if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
	    				scheduleMediaMountedCheck(context);
	    			else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
	    			{
	    				// Clear the database reference
	    				App.DB = null;
	    			}
	    			else if (action.equals(ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK))
						onMediaMounted(context);
	    		}
	    		catch(Exception e)
	    		{
	    			// Errors from the action handling are shown as a long toast instead of logged;
	    			// the outer catch only covers what the inner one does not.
	    			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
	    		}
			}
	    	catch(Exception e)
	    	{
	    		Log.e(TAG, "onReceive()", e);
	    	}    			
		}
	}
	
	/** Schedules a call to onMediaMounted() */
	public void scheduleMediaMountedCheck(Context context)
	{
		try
		{
			AlarmManager cAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (cAlarmManager != null)
			{
				Intent cIntent = new Intent(context, UsbEventReceiver.class);
				cIntent.setAction(ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK);
				
				PendingIntent cPendingIntent = PendingIntent.getBroadcast(context, 
							0, cIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Wakes the device at wall-clock now plus 2000 ms and delivers
				// ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK back to this receiver. Request code 0 with
				// FLAG_UPDATE_CURRENT makes repeated mounts reuse one pending intent, so a new
				// mount replaces the pending alarm rather than adding another.
				cAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, cPendingIntent);
			}
		}
		catch(Exception e)
		{Log.e(TAG, "scheduleMediaMountedCheck()", e);}		
	}
	
    public void onMediaMounted(Context context) 
    {   	
    	// Second version gate, separate from the one in onReceive, using MountUsbManager's
    	// threshold.
    	if (App.GetSdkVersion() > MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER)
    		return;
    	
    	Log.d(TAG, "onMediaMounted() START");

    	DejaLink.sRefreshInfo = true;
    	if (DejaLink.sStartHHSyncOnMount == true)
   		{
   			Log.d(TAG, "onMediaMounted() - StartHHSyncOnMount");
   			App.setLocalSetting(context, "UnmountingForEndOfSync", 0L);
			
			Intent cIntent = new Intent(context, DejaLink.class);
			cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(cIntent);    			
    	}
    	else
    	{
	    	// Records whether the database was closed on entry so it is closed again at the end
	    	// only in that case, leaving an already open shared database untouched.
	    	boolean bOpenedDB = false;
	    	if (App.DB == null)
	    		bOpenedDB = true;
	    	
	    	// See if we should start the sync activity 
	    	boolean bStartPCSync = false;
	    	String sSourcePackage = null;
	    	if (App.openDatabase(context) == ClSqlDatabase.OpenDatabaseResult.Success)
	    	{
	    		long lSyncSetting = App.DB.getPrefLong("sync", 0L);
	    		// Only a stored value of -1 turns on the PC sync; the default 0 and any other
	    		// value leave it off.
	    		if (lSyncSetting == -1)
	    		{
	        		Log.d(TAG, "Setting autosync to true");
	    			bStartPCSync = true;
	    		}
	    		sSourcePackage = App.DB.getPrefStr("syncSourcePackage", null);    			
	    	}
	    	else
	    		Log.d(TAG, "Failed to open database");
	    	
			// Don't start sync on mounted if the device just booted
			if (SystemClock.elapsedRealtime() < (1000 * 90))
				bStartPCSync = false;
	    	
	    	// If the device booted less than 90 seconds ago (elapsedRealtime below 90000),
	    	// bStartPCSync has been forced false, so this path resets the alarms instead.
	    	if (App.DB != null && bStartPCSync == false)
            	App.DB.setNextAlarm(false, false);
	    	
	    	// Stop the wifi sync service unless on BlackBerry
	    	if (App.isBlackBerry(context) == false)
	    	{
	    		WifiSyncService.stopWifiService(true, context, null);
	    	}
	    	
	    	if (bOpenedDB == true)
	    	{
		    	if (App.DB != null)
		    		App.closeDatabase();	    		
	    	}
	    	
	    	// A null source package, as when opening the database failed, skips both the launch
	    	// and onNoPCSync; the comparison ignores case.
	    	if (sSourcePackage != null && sSourcePackage.equalsIgnoreCase(context.getPackageName()) == true)
	    	{
	        	Log.d(TAG, "Source package matches");
	        	if (bStartPCSync == true)
	    		{
		        	Log.d(TAG, "onMediaMounted() autoSync is true");
					App.setLocalSetting(context, "UnmountingForEndOfSync", 0L);
					
			        Intent cIntent = new Intent(context, DejaLink.class);
		        	cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		        	
					cIntent.putExtra("UsbEventReceiver", true);
	    			context.startActivity(cIntent);
	    			// The static flag is set only after the activity launch has been requested.
	    			DejaLink.sStartPCSyncOnMount = true;
	    		}
	    		else
	    		{
	    			Log.d(TAG, "Autosync set to false");
	    			if (App.sDejaLink != null)
	    				App.sDejaLink.onNoPCSync();
	    		}
	    	}
	    	else
	        	Log.d(TAG, "Source package does not match");
    	}
    	
		Log.d(TAG, "onMediaMounted() END");		
    }

}
