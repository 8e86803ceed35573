package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.TimeZone;

/**
 * Reacts to device time zone changes by rebuilding local event times, or by flagging a prompt when
 * the user has not yet chosen whether to use phone time.
 */
public class TimeZoneChangedReceiver extends BroadcastReceiver
{
    /// Used for debugging
	public static final String TAG = "TimeZoneChangedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			String strAction = intent.getAction();
			// Only the time zone change action is handled, compared case-insensitively; a null or
			// other action is ignored.
			if (strAction != null && strAction.equalsIgnoreCase("android.intent.action.TIMEZONE_CHANGED"))
				onTimeZoneChanged(context);
		}
		catch(Exception ex)
		{
			// Any failure is logged and swallowed so it never escapes the broadcast.
			Log.e(TAG, "onReceive()", ex);
		}
	}
	
	/** Timezone changed, update the alarm if necessary.
	 */
	protected void onTimeZoneChanged(Context context)
	{			
		ClxSimpleDateFormat.getDateTimeFormatCL(context);
		
		boolean bDBInitialized = (App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success);
		TimeZone tz = TimeZone.getDefault();
		String strTimeZone = "";
		String strTzNew = "";
		String strTzPrevious = "";
		if(tz != null) 
		{
			strTimeZone = tz.getID();
			strTzNew = TimeZoneEntry.tzToString(tz, context);
		}
				
		// If we have not previously saved the time zone, then set it to the current time zone.
		String strTimeZone_Previous = App.getLocalSetting(context, "lastDeviceTimezone", "");
		// On first run the current zone is stored as the previous one, so the comparison below
		// sees no change and only clears the prompt flag.
		if(strTimeZone_Previous == null || strTimeZone_Previous.length() == 0) 
		{
			strTimeZone_Previous = TimeZone.getDefault().getID();
			App.setLocalSetting(context, "lastDeviceTimezone", strTimeZone_Previous);
		}
		if(strTimeZone_Previous != null && strTimeZone_Previous.length() > 0)
		{
			TimeZone tzPrevious = TimeZone.getTimeZone(strTimeZone_Previous);
			strTzPrevious = TimeZoneEntry.tzToString(tzPrevious, context);
		}
		
		Log.d(TAG, "onTimeZoneChanged(" + strTimeZone + ") [DBInitialized=" + bDBInitialized + "] START");
		// The change log is trimmed with a limit of 100000 before the three new lines are
		// appended.
		Log.trimLog("LogTimeZoneChanges.txt", 100000);
        Log.logToFile("LogTimeZoneChanges.txt", "Timezone change");
        Log.logToFile("LogTimeZoneChanges.txt", "  Current:  " + strTzNew);
        Log.logToFile("LogTimeZoneChanges.txt", "  Previous: " + strTzPrevious);
		
		// First check to see if the time zone has actually changed
		if(isTimezoneSame(context, strTimeZone, strTimeZone_Previous) == true)
		{
			// The time zone has not actually changed
			Log.d(TAG, "Ignoring timezone change, as time values would not shift");
			Log.logToFile("LogTimeZoneChanges.txt", "  Ignoring timezone change, as time values would not shift");
			// A prompt flag of 0 clears any pending request; 1 asks the user to configure
			// phone-time use.
			App.setLocalSetting(context, "timezonePrompt", 0L);
		}
		else
		{
			long lUsePhoneTime = App.getPrefLong(context, "usePhoneLocalTime", -1L);
			// -1 means the preference was never set, so times are left alone and the user is
			// prompted instead.
			if(lUsePhoneTime == -1L)
			{
				// use phone time isn't set, let's go reminder so the user can configure it.
				App.setLocalSetting(context, "timezonePrompt", 1L);			
			}
			else
			{
	            if(App.DB != null)
	            {
					// Update local times (and rebuild appointments, projects, etc)
					AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to timezone change event");
					// Local times are updated first and internal events rebuilt after; keep this
					// order.
					App.DB.updateEventLocalTimes();
					App.DB.rebuildInternalEvents(context);
					App.setLocalSetting(context, "lastDeviceTimezone", strTimeZone);
	            }
	            else
	            {
	                AlarmDatabase.logAlarm(TAG, "Unable to rebuild events due to timezone change event due to db being encrypted");
	            }
			}
		}		
		
		// Recreate the time zone array as it may have changed
		TimeZoneEntry.TZ_ALL = null;
		Log.d(TAG, "onTimeZoneChangedReceiver() END");
	}

	/** Determine if the given two time zones have the same times.
	 * @param context App context
	 * @param strTimeZone Time zone to compare
	 * @param strTimeZone_Previous Previous time zone to compare
	 * @return True if the time values would not shift with the new timezone.
	 */
	public static boolean isTimezoneSame(Context context, String strTimeZone, String strTimeZone_Previous)
	{
		// First check to see if the time zone has actually changed
		if(context != null)
		{
			// Identical IDs (ignoring case), a null ID or a null context all count as the same
			// zone.
			if(strTimeZone != null && strTimeZone_Previous != null && strTimeZone.equalsIgnoreCase(strTimeZone_Previous) == false)
			{
				// A blank zone against a non-blank one always counts as a change.
				if(Utility.isNullOrWhiteSpace(strTimeZone) != Utility.isNullOrWhiteSpace(strTimeZone_Previous))
					return false;
				
				// Check to see if the times will shift.
				ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateTimeFormatCL(context);
				
				String strTimePrevious = null;
				String strTimeNew = null;
				// Both zones format the same instant, so equal strings mean wall-clock values
				// would not shift right now. For example, two IDs with the same current offset
				// give identical strings.
				long lMilliseconds = System.currentTimeMillis();
				if(strTimeZone != null && strTimeZone.length() > 0 && strTimeZone_Previous != null && strTimeZone_Previous.length() > 0)
				{
					dateFormat.setTimeZone(TimeZone.getTimeZone(strTimeZone));
					strTimeNew = dateFormat.format(lMilliseconds);
					dateFormat.setTimeZone(TimeZone.getTimeZone(strTimeZone_Previous));
					strTimePrevious = dateFormat.format(lMilliseconds);
				}
				if(strTimeNew != null && strTimeNew.equalsIgnoreCase(strTimePrevious))
				{
					// The time zone has not actually changed
					return true;
				}
				return false;
			}
		}
		return true;
	}
}
