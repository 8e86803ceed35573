/*
 * Broadcast receiver for calendar event alarms, built on AlarmBroadcast. Under the 4.1-style
 * notification setting onReceive hands the whole intent to the base class; otherwise the base
 * class handles the alarm first, and this class then holds a screen-waking wake lock while it
 * opens the event view or the alarm list. The dismiss, snooze, delete and map overrides act only
 * when App.AlarmDB is already open and work on the alarm through App; the first three then refresh
 * the activity.
 */
package com.zaldanix.clusbsync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import com.zaldanix.clusbsync.activities.alarms.AlarmsListActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.helpers.Log;

public class EventAlarm extends AlarmBroadcast {
	public static final String TAG = "EventAlarm";
	
	/**
	 * Notification ID of the shared event alarm notification, set as CL_Usb_ALARM_ID before the
	 * base class runs.
	 */
	public static int EVENT_ALARM_ID = 120000; 

	@Override
	public void onReceive(Context c, Intent intent) {
		// Taken before any other work and used to decide which scheduled alarm times are already
		// due.
		long lStartTime = System.currentTimeMillis();
		
		if(isNotification41Style(c) == true) {
			onReceive41(c, intent);
			return;
		}

		CL_Usb_ALARM_ID = EVENT_ALARM_ID;
		
		super.onReceive(c, intent);
		// Nothing is launched unless the base class set m_bAlarmSet while handling the intent.
		if(this.m_bAlarmSet == false || isNotification41Style(c) == true) return;
		
	 	PowerManager.WakeLock wl = null;		
		try {
			ClSqlDatabase.OpenDatabaseResult rc = App.initialize(c);
			// Continues when the database opened, or when it did not but encryption is on and App
			// reports the database available; any other result returns before a wake lock is
			// taken.
			if((rc != ClSqlDatabase.OpenDatabaseResult.Success) && (!ClSqlDatabase.useEncryption(c) || !App.isDBAvailable())) return;
				
			Log.d(TAG, "onReceive() START");

        	PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);

        	// A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
        	// ON_AFTER_RELEASE keeps it on a little longer after release.
        	int levelAndFlags = PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                PowerManager.ON_AFTER_RELEASE;

        	wl = pm.newWakeLock(levelAndFlags, "com.zaldanix.clusbsync:EventAlarm");
        	wl.acquire();
			
        	long lEventID = intent.getLongExtra("_id", 0);
        	long[] lAlarmList = intent.getLongArrayExtra("ALARMLIST");
        	long lAlarmTime = intent.getLongExtra("extraAlarmTime", 0);
        	long lAlarmDifference = System.currentTimeMillis() - lAlarmTime;
        	// Each scheduled time earlier than lStartTime counts. Example: times 9:00, 9:05 and
        	// 9:30 received at 9:06 give 2, so the alarm list opens; a larger _count extra
        	// replaces the result.
        	int iAlarmCount = 0;
        	// If we have a non null alarm list then determine what the current alarm count is
        	if(lAlarmList != null) {
        		// Determine the correct alarm count for the current time
	        	for (long l : lAlarmList) {
	        		if(l < lStartTime) iAlarmCount++;
	        	}
        	}
        	// If our standard alarm count is larger then use that
        	if(intent.getIntExtra("_count", 0) > iAlarmCount) iAlarmCount = intent.getIntExtra("_count", 0);
        	boolean bPrivate = intent.getBooleanExtra("extraAlarmPrivate", false);
			
        	// Pop up the event view, or the alarm list for several or private alarms
        	if(lEventID != 0) {
        		Intent	intentViewEvent = null;
        		// A single due alarm that is not private opens the event itself; private alarms or
        		// more than one due alarm open the list, which still gets the event URI as data.
        		if(iAlarmCount <= 1 && bPrivate == false) {
		        	intentViewEvent = new Intent(c, EventViewActivity.class);
        		} else {
		        	intentViewEvent = new Intent(c, AlarmsListActivity.class);
        		}
		        	
                intentViewEvent.setAction(Intent.ACTION_MAIN);
                intentViewEvent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lEventID)));
				intentViewEvent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Create a new activity
				intentViewEvent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // Reuse the activity if it is already on top
        	
		        Log.d(TAG, "Launching view activity for alarm");
		        
		        intentViewEvent.putExtra("extraWakeDevice", true);
				intentViewEvent.putExtra("extraLaunchedAsAlarm", true);
				// Sent at once; the extras tell the opened activity that an alarm launched it and
				// that it should wake the device.
				PendingIntent pendingEvent = PendingIntent.getActivity(c, 0, intentViewEvent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				pendingEvent.send();
        	} else {
        		Log.d(TAG, "Not launching view activity for alarm (lAlarmDifference = " + lAlarmDifference + ")");
        	}

        	// Wait for a few seconds to allow the activity to trigger before releasing our wake lock
        	Thread.sleep(3000);

	        // Nulling the lock after release keeps the finally block from releasing it twice; if
	        // anything above throws, the finally block releases it instead.
	        wl.release();
	        wl = null;
        	Log.d(TAG, "onReceive() END");
	            
        } catch(Exception e) {
        	Log.e(TAG, "onReceive()", e);
		}   finally {
			if(null != wl) wl.release();
		}
	}
	
	static public void dismissNotificationMgr(Context c, long lAlarmID) {
		NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		if(null == nm) {
	    	// do nothing;
		} else {
	 		Log.d(TAG, "Dismissing alarm notification (event) (AlarmID=" + lAlarmID + ")");
	        
			// Under the 4.1 style a non-zero alarm ID dismisses only that alarm's notification; ID
			// 0, or the older style, cancels the one EVENT_ALARM_ID notification.
			if(isNotification41Style(c) == true) {
		        if(lAlarmID != 0) dismissAlarmNotification41(c, lAlarmID);
		    	else              nm.cancel(EVENT_ALARM_ID);
			} else {
				nm.cancel(EVENT_ALARM_ID);
			}
		}
	}
	
	@Override
	protected void onDismiss(Context c, Intent i) {
		// Don't create the database, bail if not already open.
		if(App.AlarmDB == null) return;
        Log.d(TAG, "onDismiss()");

		App.dismissEventAlarm(c, i.getLongExtra("extraAlarmID", 0), i.getLongExtra("extraAlarmParentID", 0), i.getLongExtra("extraAlarmParentID2", 0));
        
		this.refreshActivity();
	}
	
	@Override
	protected void onSnooze(Context c, Intent i) {
		// Don't create the database, bail if not already open.
		if(App.AlarmDB == null) return;
		
        Log.d(TAG, "onSnooze()");

		long lSnoozeTime = App.getPrefLong("snoozeTime", CLPreferences.SNOOZE_TIME_DEFAULT);  // 5 Minutes
		long lParentID   = i.getLongExtra("extraAlarmParentID", 0);
		long lParentID2  = i.getLongExtra("extraAlarmParentID2", 0);
		
		App.snoozeEventAlarm(c, i.getLongExtra("extraAlarmID", 0), lParentID, lParentID2, lSnoozeTime); 

		this.refreshActivity();
	}
	
	@Override
	protected void onDelete(Context c, Intent i) {
		// Insistent alarms are on unless the stored value is 0.
		boolean bInsistentAlarms = (App.getPrefLong(c, "calendarAlarmInsistent", 1) != 0);
		
		// Don't create the database, bail if not already open.
		if(App.AlarmDB == null) return;
        Log.d(TAG, "onDelete()");

		long lParentID              = i.getLongExtra("extraAlarmParentID", 0);
		long lParentID2             = i.getLongExtra("extraAlarmParentID2", 0);
		// A delete within a second of creating the notification is ignored
		long lNotificationCreateTime = i.getLongExtra("extraAlarmNotificationCreateTime", 0);
		long lAlarmID               = i.getLongExtra("extraAlarmID", 0);
		
		// With insistent alarms a delete never dismisses. Otherwise a delete within 1000 ms of
		// creation is ignored: created at t, a delete at t+800 ms is skipped and one at t+1500 ms
		// dismisses; a create time of 0 never suppresses. The activity is refreshed in every case.
		if(bInsistentAlarms == false) {
			if(lNotificationCreateTime != 0 && (lNotificationCreateTime + 1000) >= System.currentTimeMillis()) {
		        Log.d(TAG, "onDelete() Ignoring dismissEventAlarm() since within 1 second of alarm notification creation");
			} else {
		        App.dismissEventAlarm(c, lAlarmID, lParentID, lParentID2);
			}
		} else {
	        Log.d(TAG, "onDelete() Ignoring dismissEventAlarm() since persistent alarms enabled");
		}
		
		this.refreshActivity();
	}
	
	@Override
	protected void onMap(Context c, Intent i) {
		// Don't create the database, bail if not already open.
		if(App.AlarmDB == null) return;
		
		long lAlarmID = i.getLongExtra("extraAlarmID", 0);
		String sLocation = null;
		// sLocation stays null when the cursor is null or empty, and it is passed to App.launchMap
		// as it is.
		Cursor MyCursor = App.AlarmDB.getAlarmByID(lAlarmID);
		if(MyCursor != null) {
			if(MyCursor.moveToFirst()) {
				sLocation = MyCursor.getString(9);  // Location column
			}
			MyCursor.close();
		}
		App.launchMap(c, sLocation);  
	}	
	
	@Override
	public void onReceive41(Context context, Intent intent) {
		super.onReceive41(context,intent);
	}
}
