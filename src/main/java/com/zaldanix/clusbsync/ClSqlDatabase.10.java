package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
    public SQLiteDatabaseHelper                 mySqlDatabaseHelper        = null;

	/**
	 * Add an internal event based on the ContentValues passed in.
	 * @param cvEvent ContentValues of data needing to be added
	 * @param lRangeStart Start of the requested range (not used)
	 * @param lRangeEnd The latest date we care about
	 * @return Number of internal event rows inserted
	 */
	public int addInternalEventFromContentValues(ContentValues cvEvent, long lRangeStart, long lRangeEnd)
	{
		long    lServerTimestamp   = System.currentTimeMillis();
		long    lStartTime         = 0;
		long    lEndTime           = 0;
		long    lRecurringParentId = 0;
		long    lAlarm             = 0;
		long    lAlarmTime         = 0;
		long    lAlarmMins         = 0;
		long    lIsAllDay          = 0;
		long    lRecordType        = 0;
		long    lLastSnooze        = 0;
		long    lLastSnoozeTime    = 0;
		long    lMinAlarmTime      = Long.MAX_VALUE;
		int     iInsertCount       = 0;
		String  sCategory          = null;
		String  sRRule             = null;
		String  sTimeZone          = null;
		String  sExceptionDates    = null;
		String  sCustomDates       = null;
		Calendar utc               = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar local             = Calendar.getInstance();
		long l=0;

		try
		{
			// All inserts and updates run in one transaction, which is ended on every path,
			// including after an exception.
			beginTransaction();

	        long    lAlarmOffset        = 0;
			long    lRecurringFirstDate = 0;
			long    lRecurringLastDate  = 0;
			
			// Every key read with getAsLong or getAsInteger into a primitive must be present and
			// non-null. A missing key throws NullPointerException on unboxing, and the catch below
			// then logs the id and inserts nothing more.
			l = cvEvent.getAsLong("id");
			if (l < 68)
				l = l;
			
			lStartTime      = cvEvent.getAsLong("startTimestampUTC");
			lEndTime        = cvEvent.getAsLong("endTimestampUTC");
			lIsAllDay       = cvEvent.getAsLong("allDay");
			lRecordType     = cvEvent.getAsLong("recordType");
			sRRule          = cvEvent.getAsString("rrule");
			sTimeZone       = cvEvent.getAsString("eventTZ");
			lRecurringFirstDate = cvEvent.getAsLong("firstInstanceDate");
			lRecurringLastDate  = cvEvent.getAsLong("lastInstanceDate");
			sExceptionDates     = cvEvent.getAsString("exceptionDates");
			sCustomDates        = cvEvent.getAsString("customDates");

			lMinAlarmTime   = cvEvent.getAsLong("minAlarmTime");
			lLastSnoozeTime = cvEvent.getAsLong("lastSnoozeTime");
			lLastSnooze     = cvEvent.getAsLong("lastSnooze");
			int iLocalTime  = cvEvent.getAsInteger("localTime");

			// Local time modes 1 and 3 use the phone time zone
			boolean bUsePhoneTimeZone = false;
			if (App.usePhoneLocalTimeHomeTZOnly() == true)
			{
				if (iLocalTime == 1 || iLocalTime == 3)
					bUsePhoneTimeZone = true;
			}
			else 
			{
				bUsePhoneTimeZone = App.usePhoneLocalTime();
			}
			
			if (lStartTime == Long.MAX_VALUE || lStartTime == Long.MIN_VALUE || lEndTime == Long.MAX_VALUE || lEndTime == Long.MIN_VALUE)
			{
				lStartTime = lStartTime; // Do nothing
			}

			if (sRRule != null)	        	
				sRRule = sRRule.trim();
			
			// All-day events are always handled in UTC, whatever zone was supplied.
			if (lIsAllDay == 1)
			{
				sTimeZone = "UTC";
			}
			
			// An empty or missing zone falls back to the phone's default zone.
			if (sTimeZone == null || sTimeZone.length() == 0)
			{
				sTimeZone = TimeZone.getDefault().getID();
			}
			
			long lLocalStartTimestamp = lStartTime;
			if (cvEvent.containsKey("startTimestampLocal") == true)
				lLocalStartTimestamp = cvEvent.getAsLong("startTimestampLocal");

			sCategory    =  cvEvent.getAsString("clxcategory");
			
			// All day events whose start is not on a UTC day boundary are moved to the local start
			if (lIsAllDay == 1 && lLocalStartTimestamp != 0)
			{
				if (lStartTime != Utility.verifyUntimedDateInUTC(lStartTime))
				{
					// The offset is UTC start minus local start. With a UTC start 6 hours after
					// the local start, the offset is 6 h and lLocalStart lands on the local start.
					long lTimezoneOffset = (lStartTime - lLocalStartTimestamp); // calculate timezone offset
					long lLocalStart     = lStartTime - lTimezoneOffset;
					lStartTime = Utility.DateToLocal(lLocalStart);
					lEndTime   = Utility.DateToLocal(lEndTime - (lLocalStart - lLocalStartTimestamp));
				}
			}
			
			// If phone has indicated we should use local time zone change all zones to the default.
			if (bUsePhoneTimeZone == true && lIsAllDay == 0)
			{
		        // Only non-recurring events are shifted here. Recurring instances are shifted one
		        // by one in the loop below.
		        if ((sRRule == null || sRRule.length() == 0) && sTimeZone.equalsIgnoreCase(TimeZone.getDefault().getID()) == false)
		        {
                    lStartTime      = changeTimeZoneAndKeepTime(lStartTime, sTimeZone);
                    lEndTime        = changeTimeZoneAndKeepTime(lEndTime, sTimeZone);
		        }
			}
			
			if (lIsAllDay == 1)
			{
				lStartTime = Utility.verifyUntimedDateInUTC(lStartTime);
				lEndTime   = Utility.verifyUntimedDateInUTC(lEndTime);
				// The end is clamped so an all-day event never ends before it starts.
				if (lEndTime < lStartTime)
					lEndTime = lStartTime;
			}

			lAlarmMins   = cvEvent.getAsLong("alarmMins");
	        // The offset is in milliseconds, e.g. 15 minutes gives 900,000.
	        lAlarmOffset = lAlarmMins * 60*1000;
            lAlarmTime   = getInternalEventAlarmTime(lStartTime, lAlarmMins, (lIsAllDay == 1));
	        // A snoozed alarm fires at the last snooze time plus the snooze length. It replaces
	        // the computed alarm only when later and a computed alarm exists.
	        if (lLastSnoozeTime > 0 && lLastSnooze > 0)
	        {
	            lAlarm = lLastSnoozeTime + lLastSnooze;
	        }
	        
	        if (lAlarmTime != 0 && lAlarm > lAlarmTime)
	        {
	            lAlarmTime = lAlarm;
	        }
		
			if (lRecordType == 5)
	            lRecurringParentId = -666; // record type 5 gets the recurring marker
	        else if (sRRule != null && sRRule.length() > 5)
			{
	            // Recurring rows carry the master id so they can be traced to their parent event.
	            lRecurringParentId = l;
			}
			else
	            lRecurringParentId = 0;

			long lDisplayDay  = 0;
			long lDisplayTime = 0;
			if (lIsAllDay == 1)
			{
				lDisplayDay = changeTimeZoneAndKeepTime(lStartTime, "UTC", TimeZone.getDefault().getID());
				lDisplayDay = GetDateWithoutTime(lDisplayDay);
				// Noon is 43,200,000 ms after midnight.
				lDisplayTime = 12*60*60*1000; // NOON, half way through the day in milliseconds since midnight
			}
			else
			{
				// Position of the event within its day
				lDisplayDay = GetDateWithoutTime(lStartTime);
				// A negative offset from midnight is clamped to 0.
				lDisplayTime = lStartTime - lDisplayDay;
				if (lDisplayTime < 0)
					lDisplayTime = 0;
			}

			RecurringHelper recurrence = null;
			if (sRRule != null && sRRule.length() > 0)
			{	            
	            recurrence = new RecurringHelper(sRRule, lStartTime, sExceptionDates, sCustomDates);
	            // A recurrence that ends before its own start produces no rows.
	            if (recurrence != null && recurrence.m_lRecurrenceEndDate > 0 && recurrence.m_lRecurrenceEndDate < lStartTime)
	            {
	                Log.d("ClSqlDatabase", "addInternalEventFromContentValues() skipping record, recurring end date ends before startdate");
	                // The early return skips the final endTransaction, so the transaction has to
	                // be ended before leaving.
	                endTransaction();
	                return 0;
	            }
			}
			
			long lDuration = lEndTime - lStartTime;
			// This is 365 days in milliseconds (365 × 86,400,000). Longer events get no rows. The
			// transaction is ended here because the return skips the endTransaction at the bottom.
			if (lDuration > 31536000000L) // 365 days
			{
				Log.d("ClSqlDatabase", "addInternalEventFromContentValues() skipping record, start/end date range > 365 days");
				endTransaction();
				return 0;				
			}
			
			ContentValues c = new ContentValues();
			c.put("master_id",              l);
			c.put("isAllDay",               lIsAllDay);
			c.put("recurring_parentId",     lRecurringParentId);
			c.put("displayTime",            lDisplayTime);
			c.put("colorInt",               (long) getCategoryColor(2, sCategory));
			c.put("displayDay",             lDisplayDay);
			c.put("startUTC",               lStartTime);
			c.put("endUTC",                 lEndTime);
			c.put("internal_recordType",    lRecordType);
			c.put("subject",                cvEvent.getAsString("subject"));
			c.put("clxcategory",            cvEvent.getAsString("clxcategory"));
			c.put("location",               cvEvent.getAsString("location"));
			c.put("rrule",                  cvEvent.getAsString("rrule"));
			c.put("private",                cvEvent.getAsInteger("private"));
			c.put("multiContactNames",      cvEvent.getAsString("multiContactNames"));
			c.put("multiCategory",          cvEvent.getAsString("multiCategory"));
			c.put("completed",              cvEvent.getAsInteger("completed"));
			c.put("multiContactIds",        cvEvent.getAsString("multiContactIds"));
			c.put("busyStatus",             cvEvent.getAsInteger("busyStatus"));
	        c.put("lastSnooze",             cvEvent.getAsLong("lastSnooze"));
			c.put("lastSnoozeTime",         cvEvent.getAsLong("lastSnoozeTime"));
			c.put("alarmTone",              cvEvent.getAsString("alarmTone"));
			// Non-recurring events always keep their alarm. Recurring ones keep it only if it is
			// still in the future.
			if (lAlarmTime > lServerTimestamp || recurrence == null)
			{
				c.put("alarmInstance",         lAlarmTime);
			}
			else
			{
				c.put("alarmInstance",         0);
			}
						
			// Only an event that has never been expanded and has no recurrence gets this base row.
			// Recurring events get their rows from the generated instances instead.
			if (lRecurringFirstDate == 0 && recurrence == null)
			{
				if (insert(CL_Tables.InternalEvents.CONTENT_URI, c) > 0)
					iInsertCount++;
			}

			// Start or end outside these bounds drops the recurrence, so the event is stored as a
			// single, non-recurring one.
			if (lStartTime < -5364662400000L || lStartTime > 7258118400000L || lEndTime < -5364662400000L || lEndTime > 7258118400000L)
				recurrence = null;
			
			// This is 366 days in milliseconds (366 × 86,400,000).
			if (recurrence != null && lDuration > 31622400000L) // 366 days
			{
				Log.d("ClSqlDatabase", "Appointment over 1 year in duration, ignoring recurring");
				recurrence = null;
			}
			
			if (recurrence != null)
			{
				int iMaxDays = 0;
				// The day limit of 10 applies only when the requested range has no end. Otherwise
				// 0 is passed.
				if (lRangeEnd == Long.MAX_VALUE)
					iMaxDays = 10;
				
				ArrayList<RecurringHelper.RecurringInstance> list = recurrence.getInstances(lRecurringLastDate, lRangeEnd, iMaxDays, lDuration, sTimeZone);
				if (list != null && list.size() > 0)
				{
					long    lFirstDate       = 0;
					long    lLastDate        = 0;
					int     iListCount       = list.size();
					int     iListStart       = 0;
					
					boolean bIgnoreFirstDate = false;
					// If the first instance repeats the stored first date, or the second repeats
					// the stored last date, index 1 is used for the alarm check below.
					if (iListCount > 1 && (list.get(0).m_lStartDate == lRecurringFirstDate || list.get(1).m_lStartDate == lRecurringLastDate))
						bIgnoreFirstDate = true;
					if (bIgnoreFirstDate)
						iListStart = 1;
					
					// Alarms before this time are not set on the instances
					long lAlarmThreshold = lMinAlarmTime;
					if (lMinAlarmTime == 0)
						lAlarmThreshold = lServerTimestamp;
					
					// Setting -1 means minAlarmTime is not written back. Setting 0 means the first
					// alarm stored in the loop becomes the new minimum.
					if ((lRecurringLastDate > lAlarmThreshold && lAlarmThreshold != 0) || (lAlarmThreshold > lServerTimestamp && list.get(iListStart).m_lStartDate > System.currentTimeMillis()))
						lMinAlarmTime = -1; // ignore min alarm time, already set
					else if (lAlarmThreshold > lServerTimestamp)
					{
						lAlarmThreshold = lServerTimestamp;
						lMinAlarmTime   = 0;
					}
					
					for (int i = 0; i < iListCount; i++)
					{
						RecurringHelper.RecurringInstance instance = list.get(i);
						// Because of the i == 0 test, lFirstDate is always the first instance's
						// start.
						if (i == 0 && (lFirstDate == 0 || instance.m_lStartDate < lFirstDate))
							lFirstDate      = instance.m_lStartDate;
						
						if (i == (iListCount-1))
						{
							lLastDate = instance.m_lStartDate;
							if (recurrence.m_lLastInstanceGeneratedDate > lLastDate)
								lLastDate = recurrence.m_lLastInstanceGeneratedDate;
							
							// Once the recurrence end is reached, the last date becomes
							// Long.MAX_VALUE. Later calls then take neither branch below and
							// expansion stops.
							if ((recurrence.m_lRecurrenceEndDate != -1 && instance.m_lEndDate >= recurrence.m_lRecurrenceEndDate) || 
							    (recurrence.m_lLastInstanceDate != 0 && recurrence.m_lLastInstanceDate >= recurrence.m_lRecurrenceEndDate))
								lLastDate = Long.MAX_VALUE; // We have reached the last possible date for this recurring event so last date will remain unlimited
						}
	
						// Instances on the stored first or last date were inserted by an earlier
						// call and are skipped to avoid duplicate rows.
						if (instance.m_lStartDate != lRecurringFirstDate && instance.m_lStartDate != lRecurringLastDate)
						{
							if (bUsePhoneTimeZone == true && lIsAllDay == 0)
							{
								instance.m_lStartDate = changeTimeZoneAndKeepTime(instance.m_lStartDate, sTimeZone);
								instance.m_lEndDate   = changeTimeZoneAndKeepTime(instance.m_lEndDate, sTimeZone);
							}

							lDisplayDay = GetDateWithoutTime(instance.m_lStartDate, (lIsAllDay == 1));
								
							c.put("displayDay",            lDisplayDay);
							c.put("startUTC",              instance.m_lStartDate);
							c.put("endUTC",                instance.m_lEndDate);
						
							lAlarmTime = calculateInstanceAlarmTime(instance.m_lStartDate, lIsAllDay, lAlarmOffset);
							// An instance keeps its alarm only if the next instance's alarm has
							// not already passed. This way only the latest past-due alarm remains.
							if (((i+1) < iListCount) && (lAlarmMins != -1))
							{
					            long ll = calculateInstanceAlarmTime(list.get(i+1).m_lStartDate, lIsAllDay, lAlarmOffset);
					            if (lAlarmTime != 0 && ll != 0 && ll < lServerTimestamp)
					            	lAlarmTime = 0;
							}
							
							// A snooze later than the computed alarm replaces it, as long as the
							// computed alarm is not below the threshold.
							if (lAlarmMins != -1 && lAlarmTime != 0 && lAlarm > lAlarmTime && lAlarmTime >= lAlarmThreshold)
							{
								lAlarmTime = lAlarm; // This alarm was snoozed then we need to make sure it is in sync with database.
							}
			            
				            if (lAlarmMins != -1 && lAlarmTime >= lAlarmThreshold)
				            {
				                c.put("alarmInstance", lAlarmTime);
				                // The first alarm stored after a reset to 0 becomes the event's
				                // minimum alarm time.
				                if (lMinAlarmTime == 0)
				                	lMinAlarmTime = lAlarmTime;
				            }
				            else
				            {
					            c.put("alarmInstance", 0);
				            }
				            
				            if (mySqlDatabaseHelper.insert("internal_events", null, c) > 0)
				            	iInsertCount++;
				            
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(lDisplayDay);
                            calendar.add(Calendar.DATE, 1);
                            long lNextDay = calendar.getTimeInMillis();
                            // Adds one row per extra day an instance spans. startUTC and endUTC
                            // stay the instance's own; the alarm is 0 so only the first day's row
                            // alarms.
                            while (instance.m_lStartDate < lNextDay && (instance.m_lEndDate > lNextDay) && lNextDay < Long.MAX_VALUE)
                            {
                                long lDay = lNextDay;
                                c.put("displayDay",            lDay);
                                c.put("alarmInstance",         0);

                                if (mySqlDatabaseHelper.insert("internal_events", null, c) > 0)
                                	iInsertCount++;
                                
                                calendar.add(Calendar.DATE, 1);
                                lNextDay = calendar.getTimeInMillis();
                            }
						}
					}
	
					if (iListCount > 0)
					{
						RecurringHelper.RecurringInstance instance = list.get(iListCount-1);
						if (instance.m_lEndDate >= recurrence.m_lRecurrenceEndDate && recurrence.m_lRecurrenceEndDate > 0)
							lLastDate = Long.MAX_VALUE;
					}
					
					ContentValues cvRecurring = new ContentValues();
					// The stored window is only widened: the first date moves earlier and the last
					// date moves later, never the reverse.
					if (lRecurringFirstDate == 0 || lFirstDate < lRecurringFirstDate)
						cvRecurring.put("firstInstanceDate",  lFirstDate);
					
					if (lRecurringLastDate == 0 || lLastDate > lRecurringLastDate)
						cvRecurring.put("lastInstanceDate",   lLastDate);
					
					if (lMinAlarmTime != -1)
					{
						cvRecurring.put("minAlarmTime",       lMinAlarmTime); // -1 means the min alarm time does not need to be stored
					}

					if (cvRecurring.size() > 0)
						updateEvent(l, cvRecurring);
				}
				else if (lRecurringLastDate != Long.MAX_VALUE)
				{
					// No instances were generated, only move the last instance date forward
					long lNewLastDate = recurrence.m_lLastInstanceGeneratedDate;
					// Reaching the recurrence end marks expansion complete with Long.MAX_VALUE.
					if (recurrence.m_lLastInstanceDate >= recurrence.m_lRecurrenceEndDate)
						lNewLastDate = Long.MAX_VALUE;
					
					if (lNewLastDate > lRecurringLastDate)
					{
						ContentValues cvRecurring = new ContentValues();
						cvRecurring.put("lastInstanceDate",   lNewLastDate);
						updateEvent(l, cvRecurring);
					}
				}
			}
			else
			{
				// A non-recurring event gets up to 366 extra day rows. If an rrule exists but the
				// recurrence was dropped, only one extra day row is added.
				int  iDays    = 366;
				int  iCount   = 0;
				long lNextDay = 0;
				if (sRRule != null && sRRule.length() > 0)
					iDays = 1;
				
				if (lIsAllDay == 1)
				{
					// All-day day boundaries are computed in UTC, while displayDay holds the local
					// date.
					utc.setTimeInMillis(changeTimeZoneAndKeepTime(lDisplayDay, TimeZone.getDefault().getID(), "UTC"));
					utc.add(Calendar.DATE, 1);
					lNextDay = utc.getTimeInMillis();
				}
				else
				{
					local.setTimeInMillis(lDisplayDay);
					local.add(Calendar.DATE, 1);
					lNextDay = local.getTimeInMillis();
				}

				// Add an entry for each further day the event spans
				while ((lEndTime > lNextDay) && (++iCount <= iDays))
				{
					local.setTimeInMillis(lDisplayDay);
					local.add(Calendar.DATE, 1);
					lDisplayDay = local.getTimeInMillis();
					local.add(Calendar.DATE, 1);
					lNextDay = local.getTimeInMillis();
					
		            c.put("displayDay",            lDisplayDay);
		            c.put("alarmInstance",         0);
					if (insert(CL_Tables.InternalEvents.CONTENT_URI, c) > 0)
			        	iInsertCount++;
					
					if (lIsAllDay == 1)
					{
						utc.setTimeInMillis(changeTimeZoneAndKeepTime(lDisplayDay, TimeZone.getDefault().getID(), "UTC"));
						utc.add(Calendar.DATE, 1);
						lNextDay = utc.getTimeInMillis();
					}
				}

				ContentValues cvRecurring = new ContentValues();
				// Long.MIN_VALUE and Long.MAX_VALUE mark the event as fully expanded.
				cvRecurring.put("firstInstanceDate",  Long.MIN_VALUE);
				cvRecurring.put("lastInstanceDate",   Long.MAX_VALUE);
				updateEvent(l, cvRecurring);
			}
		}
		catch (Exception ex)
		{
			Log.e("ClSqlDatabase", "AddInternalEvent failed", ex);
			Log.w("ClSqlDatabase", "Id: " + Long.toString(l));
		}
		
		endTransaction();

		return iInsertCount;
	}
}
