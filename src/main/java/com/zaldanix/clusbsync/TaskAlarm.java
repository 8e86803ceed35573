package com.zaldanix.clusbsync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.zaldanix.clusbsync.activities.alarms.AlarmsListActivityTodos;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;

public class TaskAlarm extends AlarmBroadcast
{
	public static final String TAG = "AlarmBroadcast";
	public static int TASK_ALARM_ID = 220000;

	@Override public void onReceive(Context context, Intent intent) 
	{
		if(isNotification41Style(context)==true)
		{
			// Notification 4.1 style is handled by onReceive41()
			onReceive41(context, intent);	
		}
		else
		{
			// Captured before super.onReceive() runs, so only alarms timed before this moment are
			// counted as having fired.
			long lAlarmTime = System.currentTimeMillis();
			// Assigned before delegating, so the inherited field holds the task alarm ID during
			// super.onReceive().
			CL_Usb_ALARM_ID = TASK_ALARM_ID; 
			super.onReceive(context, intent);
			// The launch below happens only if m_bAlarmSet is true after the inherited handling.
			if( (m_bAlarmSet==true) && (isNotification41Style(context)==false) )
			{
				PowerManager.WakeLock wakelock = null;
				
				try
				{
					// Wake the device while the view activity is launched
					PowerManager cPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					wakelock = cPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.zaldanix.clusbsync:TaskAlarm");
					wakelock.acquire();
					
					App.initialize(context);
					Log.d(TAG, "onReceive()");
					long lTaskID = intent.getLongExtra("autoid", 0);
					long[] arrayAlarms = intent.getLongArrayExtra("ALARMLIST");
					long lTime = intent.getLongExtra("extraAlarmTime", 0);
					
					// If the extraAlarmTime extra is missing it reads as 0, so the difference is
					// huge and the activity is not launched.
					long lAlarmDifference = System.currentTimeMillis() - lTime;
					int iAlarmCount = 0;
					if(arrayAlarms!=null)
					{
						for(long lAlarm : arrayAlarms)
						{
							// For example, ALARMLIST {now-5000, now+60000} counts 1, and a
							// "_count" extra of 3 then raises the count to 3.
							if(lAlarm<lAlarmTime)
								iAlarmCount++;
						}
					}
						
					// Check for the _count field which is the count of all the notifications we are currently holding onto. If that 
					// is higher then the count of alarms we found that has happened now.
					if(intent.getIntExtra("_count", 0)>iAlarmCount)
						iAlarmCount = intent.getIntExtra("_count", 0);

					boolean bForceEdit = intent.getBooleanExtra("extraAlarmPrivate", false); // Private alarms open the alarm list
					// A zero task ID or a broadcast arriving 90 seconds or more after its alarm
					// time skips the launch. For example, 100000 ms late is not less than 90000
					// ms.
					if( (lTaskID!=0) && (lAlarmDifference<90000L) )
					{
						Intent intentActivity = null;
						// More than one fired alarm, or a private alarm, opens the list instead of
						// a single task.
						if( (iAlarmCount>1) || (bForceEdit==true) )
							intentActivity = new Intent(context, AlarmsListActivityTodos.class);
						else
							intentActivity = new Intent(context, TaskViewActivity.class);
						intentActivity.setAction(Intent.ACTION_MAIN);
						intentActivity.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lTaskID)));
						intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intentActivity.putExtra("extraWakeDevice", true);
						intentActivity.putExtra("extraLaunchedAsAlarm", true);
						PendingIntent cPendingIntent = PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						
						// If send() throws, the catch below logs the error and the wake lock is
						// released after it.
						cPendingIntent.send(); // Throw up the clock immediately
					}
					else
						Log.d(TAG, "Not launching view activity for alarm (lAlarmDifference = " + lAlarmDifference + ")");
	
					// Blocks this receiver call for 3 seconds while the wake lock keeps the screen
					// on.
					Thread.sleep(3000); // Wait a few seconds before allowing the phone to sleep again.
					wakelock.release();
					wakelock = null;
				}
				catch(Exception err)
				{
					Log.e(TAG, "onReceive()", err);
				}

				if(wakelock!=null)
					wakelock.release();
			}
		}
	}
	
	/**
	 * Method meant to be called by other classes to dismiss the task alarm notification.
	 * INPUTS:  context, lAlarmID - The alarm ID to dismiss the notification for
	 * RETURNS: 
	 */
	public static void dismissNotificationMgr(Context context, long lAlarmID)
	{
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(manager!=null)
			{
				Log.d(TAG, "Dismissing alarm notification (task) (AlarmID=" + lAlarmID + ")");
				// An alarm ID of 0 always falls through to cancelling the fixed TASK_ALARM_ID, and
				// lAlarmID is then unused.
				if(isNotification41Style(context)==true && lAlarmID != 0)
				{
					AlarmBroadcast.dismissAlarmNotification41(context, lAlarmID);
				}
				else
				{
					manager.cancel(TASK_ALARM_ID);
				}
			}
	}

	@Override protected void onDismiss(Context context, Intent intent) 
	{
		if(App.AlarmDB==null)
			return;

		Log.d(TAG, "onDismiss()");
		App.dismissTaskAlarm(context, intent.getLongExtra("extraAlarmID", 0), intent.getLongExtra("extraAlarmParentID", 0)); 
		refreshActivity();
	}
	
	@Override protected void onSnooze(Context context, Intent intent) 
	{
		if(App.AlarmDB==null)
			return;			

		Log.d(TAG, "onSnooze()");

		long lSnooze = App.getPrefLong("snoozeTime", CLPreferences.SNOOZE_TIME_DEFAULT);
		long lParentID = intent.getLongExtra("extraAlarmParentID", 0);
		App.snoozeTaskAlarm(context, intent.getLongExtra("extraAlarmID", 0), lParentID, lSnooze);
		
		refreshActivity();
	}
	
	@Override protected void onDelete(Context context, Intent intent) 
	{
		// The preference defaults to 1, so insistent mode is on unless it is set to 0.
		boolean bInsistent = (App.getPrefLong(context, "calendarAlarmInsistent", 1) != 0);

		if(App.AlarmDB==null)
			return;
		Log.d(TAG, "onDelete()");
		long lParentID = intent.getLongExtra("extraAlarmParentID", 0);
		long lNotificationCreateTime = intent.getLongExtra("extraAlarmNotificationCreateTime", 0);
		long lAlarmID = intent.getLongExtra("extraAlarmID", 0);
		
		// If persistent alarm notifications are turned on then ignore this message. 
		if(bInsistent==false)
		{
			// Ignore deletes arriving within 1 second of the notification being created
			if((lNotificationCreateTime==0) || ((lNotificationCreateTime+1000)<System.currentTimeMillis()) )
				App.dismissTaskAlarm(context, lAlarmID, lParentID);
			else
				Log.d(TAG, "onDelete() Ignoring dismissTaskAlarm() since within 1 second of alarm notification creation");
		}
		else
			Log.d(TAG, "onDelete() Ignoring dismissTaskAlarm() since persistent alarms enabled");

		refreshActivity();
	}
	
    @Override public void onReceive41(Context context, Intent intent) 
    {
    	super.onReceive41(context, intent);
    }
	
	@Override protected void onComplete(Context context, Intent intent) 
	{
		if(App.AlarmDB == null)
			return;

		Log.d(TAG, "onComplete()");
		long lAlarmID = intent.getLongExtra("extraAlarmID", 0);
		long lTaskID = App.AlarmDB.getTaskIdFromAlarmId(lAlarmID);
		// With the completion dialog enabled, completion is left to TransparentActivity, and
		// closing system dialogs collapses the notification shade so the dialog can be seen.
		if(App.getPrefBool("historyUseCompletionDialog")==true)
		{
        	Intent activityIntent = new Intent(context , TransparentActivity.class);
        	activityIntent.putExtra("extraDisplayDialog", 6);
        	activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	activityIntent.putExtra("id", lTaskID);
        	context.startActivity(activityIntent);                	
        	context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));        	
		}
		else
		{
			// Without the dialog the task is completed at once, and a push sync is checked
			// afterward.
			App.completeTask(context, lTaskID, true, null);
			checkForPushSync(context);
		}

		refreshActivity();
	}
}
