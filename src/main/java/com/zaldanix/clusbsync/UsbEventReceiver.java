/*
 * Handles storage mount broadcasts. A mount does not act at once: it schedules an alarm two
 * seconds later, and that alarm sends a private action back to this receiver, which then runs
 * onMediaMounted. An unmount only drops the shared App.DB reference. onMediaMounted does one of
 * two things. If DejaLink.sStartHHSyncOnMount is set, it starts the DejaLink activity. Otherwise
 * it reads the sync preferences from the database and settles the next alarm and the wifi service.
 * When the stored source package is this app's own, it then either starts a sync or tells the
 * running DejaLink that no sync follows.
 */
package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClSqlDatabase;

public class UsbEventReceiver extends BroadcastReceiver
{
	public static final String  TAG = "UsbEventReceiver";

	public static final String ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK = "actionScheduleMediaMountedCheck";
	
	@Override
	public void onReceive(Context c, Intent intent)
	{
		String sAction = intent.getAction(); 
		
		if(sAction != null)
		{
	        try
	        {
				App.verifyLogging(c);

				try
				{
					android.util.Log.d(TAG,sAction);
				    // The custom action only arrives from the alarm set in
				    // scheduleMediaMountedCheck, so the mounted work always runs after that delay.
				    if(sAction.equals(Intent.ACTION_MEDIA_MOUNTED))
				    	scheduleMediaMountedCheck(c);
				    else if(sAction.equals(Intent.ACTION_MEDIA_UNMOUNTED))
				    	App.DB = null;
				    else if(sAction.equals(ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK))
				    	onMediaMounted(c);
				}
				catch(Exception e) { Toast.makeText(c, e.toString(), Toast.LENGTH_LONG).show(); }
	        }
	        catch(Exception ex) { Log.e(TAG,"onReceive()",ex); }
		}
	}

	/**
	 * Schedules an alarm that calls back into this receiver to run onMediaMounted().
	 * @param context
	 */
	public void scheduleMediaMountedCheck(Context context)
	{
		try
		{
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if(am != null)
			{
				Intent intent = new Intent(context, UsbEventReceiver.class);
				intent.setAction(ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK);
				// A fixed request code of 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent
				// on every mount, so a second mount within two seconds replaces the pending alarm
				// instead of adding one.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi); // Run after 2 seconds
			}
		}
		catch (Exception e) { Log.e(TAG,"scheduleMediaMountedCheck()",e); }
	}
	
	public void onMediaMounted(Context context)
	{
		Log.d(TAG,"onMediaMounted() START");
		DejaLink.sRefreshInfo = true;
		
        if(DejaLink.sStartHHSyncOnMount)
        {
			Log.d(TAG,"onMediaMounted() - StartHHSyncOnMount");
	        App.setLocalSetting(context, "UnmountingForEndOfSync", 0L);
			Intent intent = new Intent(context,DejaLink.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
        }
        else
        {
	    	boolean bClose = false;
			// Records whether the database was opened here, so it is closed afterwards only in
			// that case and a database already open elsewhere stays open.
			if(App.DB == null)
				bClose = true;
			ClSqlDatabase.OpenDatabaseResult openResult = App.openDatabase(context);
			boolean bAutoSync = false;
			String sSyncSourcePackage = null;
			if(openResult == ClSqlDatabase.OpenDatabaseResult.Success)
			{
				long lAutoSync = App.DB.getPrefLong("sync",0L);
				// Only a stored value of -1 enables auto sync; the default 0 or any other value
				// leaves it off.
				if(lAutoSync == -1)
				{
					bAutoSync = true;
					Log.d(TAG,"Setting autosync to true");
				}
				
				sSyncSourcePackage = App.DB.getPrefStr("syncSourcePackage", null);
			}
			else Log.d(TAG,"Failed to open database");

			// No auto sync shortly after boot
			if(SystemClock.elapsedRealtime() < 90000L)
				bAutoSync = false;
			
			if(App.DB != null && bAutoSync == false)
				App.DB.setNextAlarm(1);
			
			if(App.isBlackBerry(context) == false)
			{
				boolean bPurgeBackupFile = true;
				DejaLink.stopWifiService(bPurgeBackupFile,context,null);
			}
			
			if(bClose == true && App.DB != null)
				App.closeDatabase();
			
			// sSyncSourcePackage stays null when the database failed to open or the preference is
			// absent, and then neither branch below runs.
			if(sSyncSourcePackage != null && sSyncSourcePackage.equalsIgnoreCase(context.getPackageName()) == true)
			{
				Log.d(TAG,"Source package matches");
				if(bAutoSync == true)
				{
					Log.d(TAG,"onMediaMounted() autoSync is true");
			        App.setLocalSetting(context, "UnmountingForEndOfSync", 0L);
					Intent intent = new Intent(context,DejaLink.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The extra is keyed by TAG with value true, which lets the started activity
					// tell a mount-triggered launch from a normal one.
					intent.putExtra(TAG, true);
			        context.startActivity(intent);
					
					DejaLink.sStartPCSyncOnMount = true;
				}
				else
				{
					Log.d(TAG,"Autosync set to false");
					if(App.sDejaLink != null)
						App.sDejaLink.onNoPCSync();
				}
			}
			else Log.d(TAG,"Source package does not match");
        }
	    Log.d(TAG,"onMediaMounted() END");
	}
}
