package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
	/**
	 * Projection map shared by all instances. This class only reads it, or copies it before
	 * changing anything.
	 */
	private static HashMap<String, String> sInternalEventsHashMap;
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	public QueryInfo m_cLastQueryInfo = null;

	/**
	 * Returns the alarm instant for one instance. For a one-off event it is the start minus the
	 * reminder. For a recurring event it is local midnight of the UTC start date, minus the
	 * reminder. With a 900000 ms reminder, the alarm fires at 23:45 local on the previous evening.
	 */
	private long calculateInstanceAlarmTime( long startTime, long isRecurring, long reminderTime )
	{
		Calendar startCal = null;
		Calendar alarmCal = null;
		long instanceAlarmTime = 0;
		
		startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Left in the default zone, so the midnight built below is local, while startCal reads the
		// date in GMT.
		alarmCal = Calendar.getInstance();
		if( isRecurring == 0 )
			instanceAlarmTime = startTime - reminderTime;
		else
		{
			// Recurring events are stored as UTC, so take the date in UTC and
			// trigger based on the start of that day in local time
			startTime = Utility.verifyUntimedDateInUTC(startTime);
			
			startCal.setTimeInMillis(startTime);
			
			alarmCal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
			alarmCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
			alarmCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
			alarmCal.set(Calendar.HOUR_OF_DAY, 0);
			alarmCal.set(Calendar.MINUTE, 0);
			alarmCal.set(Calendar.SECOND, 0);
			alarmCal.set(Calendar.MILLISECOND, 0);
			
			instanceAlarmTime = alarmCal.getTimeInMillis() - reminderTime;
		}
		
		return instanceAlarmTime;
	}

	public int AddInternalTask(ContentValues values, long startDate, long endDate)
	{
		Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar endCal = Calendar.getInstance();
		String category = null;
		long start = 0;
		long stop = 0;
		long id = 0;
		long recordType = 0;
		long firstInstanceDate = 0;
		
		int result = 0;

		try 
		{
			beginTransaction();
			
			// getAsLong returns null for a missing key, and unboxing it throws. The catch below
			// then logs the error, and the count of rows inserted so far is returned.
			id = values.getAsLong("id");
			
			start = values.getAsLong("startDate2");
			stop = values.getAsLong("startTimestamp");
			recordType = values.getAsLong("recordType");
			firstInstanceDate = values.getAsLong("firstInstanceDate");
			
			category = values.getAsString("clxcategory");
			
			// Since we want this to be an all day event we dont care about the start/end time
			// we just care about the date so use whatever one is set
			if( start == 0 )
				start = stop;
			if( stop == 0 )
				stop = start;
			
			// Tasks without any date are not added
			if( start != 0 && stop != 0 )
			{
				// These dates are stored as UTC. For the daily calendar display they need to be
				// converted to local time and an entry added for each day from start to stop
				start = Utility.verifyUntimedDateInUTC(start);
				stop = Utility.verifyUntimedDateInUTC(stop);
				// displayDay is the local day that has the same calendar date as the UTC start. It
				// is not the local day the UTC instant falls on.
				long displayDay = GetDateWithoutTime(changeTimeZoneAndKeepTime(start, "UTC", TimeZone.getDefault().getID()));

				ContentValues cv = new ContentValues();
				cv.put("master_id", id);
				cv.put("isAllDay", 1L);
				cv.put("displayTime", 43200000L); // (12 * 60 * 60 * 1000) = 43200000 this is 12 hours from midnight in milliseconds
				cv.put("colorInt", (long) getCategoryColor(3, category));
				cv.put("displayDay", displayDay);
				cv.put("startUTC", start );
				cv.put("endUTC", stop );
				cv.put("internal_recordType", recordType);
				cv.put("alarmInstance", 0);
				
				// The first day is only added when the task has no instance dates yet
				if( firstInstanceDate == 0 )
				{
					if( insert(CL_Tables.InternalEvents.CONTENT_URI, cv) > 0 )
						result++;
				}
				
				// Create a separate entry for each of the dates covered by this event
				// Skip start since that was the first day
				startCal.setTimeInMillis(changeTimeZoneAndKeepTime(displayDay, TimeZone.getDefault().getID(), "UTC"));
				startCal.add(Calendar.DATE, 1);
				long reset = startCal.getTimeInMillis();
				
				int maxDays = 0;
				// Each pass inserts the next display day and moves reset to the day after it. Rows
				// continue while stop lies beyond the last added day, so a stop exactly on a
				// boundary adds no row for that day.
				while( stop > reset )
				{
					maxDays++;
					// The cap bounds the number of extra rows at 10000, whatever the stop date.
					if( maxDays > 10000 ) // No event should ever be this long, prevent crash from infinite loop
						break;

					endCal.setTimeInMillis(displayDay);
					endCal.add(Calendar.DATE, 1);
					displayDay = endCal.getTimeInMillis();
					endCal.add(Calendar.DATE, 1);
					reset = endCal.getTimeInMillis();
					
					cv.put("displayDay", displayDay);
					
					if(insert(CL_Tables.InternalEvents.CONTENT_URI, cv) > 0 )
						result++;
				}

				// Set the task's instance range to cover all dates
				ContentValues taskCv = new ContentValues();
				// The task's firstInstanceDate becomes non-zero, so a later call skips the
				// first-day insert.
				taskCv.put("firstInstanceDate", Long.MIN_VALUE);
				taskCv.put("lastInstanceDate", Long.MAX_VALUE);
				
				updateTask(id, taskCv);
			}
		} 
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "AddInternalTask failed", e);
			Log.w("ClSqlDatabase", "Id: " + Long.toString(id));
		}
		// Runs on both the normal and the exception path, so the transaction begun above is always
		// ended.
		this.endTransaction();
		
		return result;
	}

	// Change time zones but try to keep the time the same
	public static long changeTimeZoneAndKeepTime(long datetime, String fromTimeZone)
	{
		return changeTimeZoneAndKeepTime(datetime, fromTimeZone, TimeZone.getDefault().getID());
	}

	/**
	 * Copies the wall-clock fields from one zone into another. For example, 09:00 UTC becomes
	 * 09:00 local, which is 07:00 UTC at UTC+2. A null zone means the default zone. Milliseconds
	 * are zeroed only when the zones differ; equal IDs, ignoring case, return the input unchanged.
	 */
	public static long changeTimeZoneAndKeepTime(long datetime, String fromTimeZone, String toTimeZone)
	{
		Calendar currentCalendar = Calendar.getInstance();
		Calendar destCalendar = Calendar.getInstance();
		
		if( fromTimeZone == null )
			fromTimeZone = TimeZone.getDefault().getID();
		if( toTimeZone == null )
			toTimeZone = TimeZone.getDefault().getID();
		
		// Dont waste time converting if were converting to the same timezone
		if( !fromTimeZone.equalsIgnoreCase(toTimeZone) )
		{
			currentCalendar.setTimeZone(TimeZone.getTimeZone(fromTimeZone));
			destCalendar.setTimeZone(TimeZone.getTimeZone(toTimeZone));
			currentCalendar.setTimeInMillis(datetime);

			destCalendar.set(currentCalendar.get(Calendar.YEAR), 
							 currentCalendar.get(Calendar.MONTH), 
							 currentCalendar.get(Calendar.DAY_OF_MONTH), 
							 currentCalendar.get(Calendar.HOUR_OF_DAY), 
							 currentCalendar.get(Calendar.MINUTE), 
							 currentCalendar.get(Calendar.SECOND));
			destCalendar.set(Calendar.MILLISECOND, 0);
			
			datetime = destCalendar.getTimeInMillis();
		}
		
		return datetime;
	}

	public Cursor getInternalEvents(String subject, String wildcardCategory, String additionalWhere, long startDate)
	{
		return getInternalEvents(subject, wildcardCategory, additionalWhere, startDate, 0);
	}

	public Cursor getInternalEvents(String subject, String wildcardCategory, String additionalWhere, long startDate, long startDate3)
	{
		return getInternalEvents(subject, wildcardCategory, additionalWhere, startDate, startDate3, false);
	}

	public Cursor getInternalEvents(String subject, String wildcardCategory, String additionalWhere, long startDate, long startDate3, boolean categoryJoin)
	{
		return getInternalEvents(subject, wildcardCategory, additionalWhere, startDate, startDate3, categoryJoin, true);
	}
	
	public Cursor getInternalEvents(String subject, String selection, String additionalWhere, long startDate, long startDate3, boolean categoryJoin, boolean bAllowPrivates)
	{
		return getInternalEvents(subject, selection, additionalWhere, startDate, startDate3, categoryJoin, bAllowPrivates, 1);
	}
	
	/**
	 * completed: 0 gives only uncompleted rows and 1 gives all rows. 2 to 6 also include rows
	 * whose start or end falls on or after local midnight minus 1, 2, 5, 10 or 30 days. Any other
	 * value uses today's midnight. additionalWhere is used as the sort order.
	 */
	public Cursor getInternalEvents(String subject, String wildcardCategory, String additionalWhere, long startDate, long startDate3, boolean categoryJoin, boolean bAllowPrivates, long completed )
	{
		Cursor cursor = null;
		ArrayList<String> argsArray = new ArrayList<String>();
		String selection = null;

		try 
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());

			qb.setTables("internal_events");
			qb.setProjectionMap(sInternalEventsHashMap);

			String[] projection = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED;
			String sortOrder = null;
			
			// A single date may be passed in either argument
			if( startDate == 0 && startDate3 != 0 )
			{
				startDate = startDate3;
				startDate3 = 0;
			}
			
			// Subject Criteria
			if( subject != null && subject.length() > 0 )
			{
				selection = "(subject LIKE ?)";
				argsArray.add("%" + subject + "%");
			}
			else
				selection = null;

			// Date criteria, either a range or a single day
			if( startDate > 0 )
			{
				String sDateRestriction = "";
				
				if( startDate3 != 0 )
				{
					sDateRestriction += "displayDay>=?";
					argsArray.add(Long.toString(startDate));
					
					sDateRestriction += " AND ";
					
					sDateRestriction += "displayDay<?";
					argsArray.add(Long.toString(startDate3));
				}
				else
				{
					sDateRestriction += "displayDay=?";
					argsArray.add(Long.toString(startDate));
				}

				if( selection != null )
					selection += " AND " + sDateRestriction;
				else
					selection = sDateRestriction;
			}

			// Category criteria
			if( wildcardCategory != null && wildcardCategory.equalsIgnoreCase("*") == false && wildcardCategory.length() > 0 )
			{
				if( selection != null && selection.length() > 0 )
					selection += " AND (";
				else
					selection = "(";

				QueryInfo qi = null;
				String[] categoryArray = CL_Tables.Categories.categoriesToArray(wildcardCategory);
				String[] notCategoryArray = null;
				boolean bUseNotCategories = false;
				
				// We can only query for so many categories at a time so if they select enough categories
				// decide if it is less to not included the ones they did not select
				if( categoryArray.length > 20 )
				{
					notCategoryArray = getExcludedCategories(2, categoryArray);
		
					if( notCategoryArray.length < categoryArray.length )
					{
						Log.d("ClSqlDatabase", "Using exclusive categories instead of inclusive");
						bUseNotCategories = true;
					}
				}
				
				if( bUseNotCategories == false )
					qi = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", categoryArray, null);
				else
					qi = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, notCategoryArray);
				if( qi.m_sSelection != null )
				{
					selection += qi.m_sSelection;
	
					if( qi.m_sSelectionArgs != null )
					{
						for( String arg : qi.m_sSelectionArgs )
							argsArray.add(arg);
					}
				}

				selection += ")";
			}
			
			if( additionalWhere != null && additionalWhere.length() > 0 )
				sortOrder = additionalWhere;
			
			// When privates are not allowed, only rows whose private column is 0 are kept.
			if( bAllowPrivates == false )
			{
				if( selection != null )
					selection += " AND ";
				else
					selection = "";
				
				selection += "(private=?)";
				
				argsArray.add("0");
			}
			
			if( completed == 0 )
			{
				if( selection != null )
					selection += " AND ";
				else
					selection = "";
				
				selection += "(completed=?)";
				
				argsArray.add("0");				
			}
			else if( completed == 1 )
			{
				// Show everything, completed or not
			}
			else
			{
				// Show uncompleted ones plus those within the chosen number of past days
				Calendar currentCal = Calendar.getInstance();

				currentCal.set(Calendar.HOUR_OF_DAY, 0);
				currentCal.set(Calendar.MINUTE, 0);
				currentCal.set(Calendar.SECOND, 0);
				currentCal.set(Calendar.MILLISECOND, 0);
				
				if( completed == 2 )
					currentCal.add(Calendar.DATE, -1);
				else if( completed == 3 )
					currentCal.add(Calendar.DATE, -2);
				else if( completed == 4 )
					currentCal.add(Calendar.DATE, -5);
				else if( completed == 5 )
					currentCal.add(Calendar.DATE, -10);
				else if( completed == 6 )
					currentCal.add(Calendar.DATE, -30);
				
				long date = currentCal.getTimeInMillis();
				
				if( selection != null )
					selection += " AND ";
				else
					selection = "";
				
				// Keeps uncompleted rows, plus any row that starts or ends on or after the cutoff.
				selection += "(completed=? OR (startUTC>=? OR endUTC>=?))";
				
				argsArray.add("0");
				argsArray.add(Long.toString(date));
				argsArray.add(Long.toString(date));
			}
			
			// The arguments are added in the same order as their placeholders appear: subject,
			// dates, categories, private, completed. A new criterion must add its arguments at the
			// same point it adds its clause.
			cursor = getInternalEvents(projection, selection, argsArray.toArray(new String[argsArray.size()]), sortOrder, categoryJoin);
		} 
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "getInternalEvents failed", e);
		}
		
		return cursor;
	}

	public Cursor getInternalEvents(String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return getInternalEvents(projection, selection, selectionArgs, sortOrder, false);
	}

	public Cursor getInternalEvents(String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean categoryJoin)
	{
		return getInternalEvents(projection, selection, selectionArgs, sortOrder, categoryJoin, null);
	}

	public Cursor getInternalEvents(String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean categoryJoin, String limit)
	{
		Cursor cursor = null;
		HashMap<String, String> tableColumnNames = sInternalEventsHashMap;
		
		try
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			
			// Works on a copy, so the shared static map keeps its unjoined mappings for later
			// queries.
			if( categoryJoin == true )
			{
				tableColumnNames = new HashMap<String, String>();
				tableColumnNames.putAll(sInternalEventsHashMap);
				
				tableColumnNames.put("clxcategory", "categories.clxcategory AS clxcategory");
				tableColumnNames.put("internal_modifiedHH", "categories.internal_modifiedHH AS internal_modifiedHH");
				tableColumnNames.put("internal_modifiedPC", "categories.internal_modifiedPC AS internal_modifiedPC");
				tableColumnNames.put("private", "calendar.private AS private");
				tableColumnNames.put("wirelessID", "calendar.wirelessID AS wirelessID");
				
				// Lets a projection entry of "distinct displayDay" resolve to the plain column.
				tableColumnNames.put("distinct displayDay", "displayDay");

				tableColumnNames.put("subject", "internal_events.subject");
				tableColumnNames.put("location", "internal_events.location");
				tableColumnNames.put("rrule", "internal_events.rrule");
				
				tableColumnNames.put("multiContactNames", "internal_events.multiContactNames");
				tableColumnNames.put("multiCategory", "internal_events.multiCategory");
				
				tableColumnNames.put("completed", "internal_events.completed");
				tableColumnNames.put("multiContactIds", "internal_events.multiContactIds");
				
				tableColumnNames.put("busyStatus", "internal_events.busyStatus");
				
				tableColumnNames.put("lastSnooze", "internal_events.lastSnooze");
				tableColumnNames.put("lastSnoozeTime", "internal_events.lastSnoozeTime");
				
				tableColumnNames.put("alarmTone", "internal_events.alarmTone");
				
				tableColumnNames.put("colorInt", "internal_events.colorInt");
				
				// Qualify the column names that exist in more than one of the joined tables
				if( selection != null )
				{
					selection = selection.replace("calendar.private", "private");
					// Strip any existing qualifier before adding it, so "calendar.private" does
					// not become "calendar.calendar.private". The same two-step order is used
					// below for clxcategory, _id and private.
					selection = selection.replace("private", "calendar.private");
					
					selection = selection.replace("wirelessID", "calendar.wirelessID");
					
					selection = selection.replace("subject", "internal_events.subject");
					selection = selection.replace("completed", "internal_events.completed");
				}
				
				if( sortOrder != null )
				{
					sortOrder = sortOrder.replace("categories.clxcategory", "clxcategory");
					sortOrder = sortOrder.replace("clxcategory", "categories.clxcategory");
					
					sortOrder = sortOrder.replace("internal_events._id", "_id");
					sortOrder = sortOrder.replace("_id", "internal_events._id");
					
					sortOrder = sortOrder.replace("calendar.private", "private");
					sortOrder = sortOrder.replace("private", "calendar.private");
					
					sortOrder = sortOrder.replace("subject", "internal_events.subject");
				}
				
				// Fix the selection to include only our selected categories				
				String origSelection = "";
				boolean hasOrigSelection = false;
				if( selection != null )
				{
					if( selection.length() > 0 )
					{
						// The caller's selection is wrapped in its own parentheses, so any OR
						// inside it cannot combine with the join conditions that follow.
						origSelection = "(" + selection + ") AND (";
						hasOrigSelection = true;
					}
				}
				
				// AND binds tighter than OR. A row matches when the event's multiCategory contains
				// ";name;", or when the event has no category and the joined category has
				// specialCode '100'.
				selection = origSelection + "(calendar.multiCategory LIKE ('%;' || categories.clxcategory || ';%') OR (calendar.clxcategory='' OR calendar.clxcategory IS NULL) AND categories.specialCode='100')";
				selection += " AND (internal_events.master_id=calendar.autoid)";
				
				if( hasOrigSelection == true )
					selection += ")";
	
				qb.setTables("internal_events, calendar, categories");
			}
			else
				qb.setTables("internal_events");
			
			qb.setProjectionMap(tableColumnNames);

			// Recorded before the query runs, so it holds this query even when the query throws.
			m_cLastQueryInfo = new QueryInfo("internal_events", projection, selection, selectionArgs, sortOrder);
			
			cursor = qb.query(mySqlDatabaseHelper, projection, selection, selectionArgs, null, null, sortOrder, limit);
		}
		catch( Exception e )
		{
			Log.e("ClSqlDatabase", "getInternalEvents()", e);
		}
		return cursor;
	}

	/**
	 * startDate is not used. The result is the single row with the smallest startUTC strictly
	 * after lastStartDate, positioned on that row, or null when there is none. The caller closes
	 * it.
	 */
	public Cursor getInternalEventNext(long startDate, long lastStartDate)
	{
		Cursor cursor = null;
		String selection = "";
		String[] selectionArgs = new String[] { Long.toString(lastStartDate) };
		
		selection = "startUTC>?";
		
		if( (cursor = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, selection, selectionArgs, "startUTC", false, "1")) != null )
		{
			if( cursor.moveToFirst() == false )
			{
				cursor.close();
				cursor = null;
			}
		}

		return cursor;
	}

	public Cursor getInternalEventDisplayDays(long minDate, long maxDate)
	{
		Cursor cursor = null;
		
		try
		{
			// Both bounds are inclusive here, unlike the half-open range in getInternalEvents.
			String sQueryString = "SELECT distinct displayDay FROM internal_events" + " WHERE displayDay>=? AND displayDay<=?";
										
			String[] selectionArgs = new String[] { Long.toString(minDate), Long.toString(maxDate) };
	
			cursor = mySqlDatabaseHelper.rawQuery(sQueryString, selectionArgs);
		}
		catch( Exception e )
		{
			Log.e("ClSqlDatabase", "getInternalEventDisplayDays()", e);
		}
		return cursor;
	}

	public Cursor getInternalEvent(long id)
	{
		return getInternalEvent(id, false);
	}

	public Cursor getInternalEvent(long id, boolean joinCategories)
	{
		Cursor cursor = null;
		
		try
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());

			qb.setTables("internal_events");
			qb.setProjectionMap(sInternalEventsHashMap);

			String projection[] = null; 
			if( joinCategories )
				projection = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED;
			else
				projection = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL;
			
			String selection = "_id=?";
				
			String[] selectionArgs = new String[] { Long.toString(id) };
	
			m_cLastQueryInfo = new QueryInfo("internal_events", projection, selection, selectionArgs, null);
			
			cursor = qb.query(mySqlDatabaseHelper, projection, selection, selectionArgs, null, null, null);
		}
		catch( Exception e )
		{
			Log.e("ClSqlDatabase", "getInternalEvent failed", e);
		}
		return cursor;
	}

	/**
	 * Returns the _id of the first row with this master_id. A task can have one row per day, and
	 * no order is given. The result is 0 when nothing matches or the query fails.
	 */
	public long getInternalEventId(long master_id)
	{
		long id = 0;
		Cursor cursor = null;

		try
		{
			String projection[] = new String[] { "_id" };
			String selection = "master_id=?";
			String[] selectionArgs = new String[] { Long.toString(master_id) };
			
			m_cLastQueryInfo = new QueryInfo("internal_events", projection, selection, selectionArgs, null);
			cursor = mySqlDatabaseHelper.query("internal_events", projection, selection, selectionArgs, null, null, null);
			
			if( cursor != null )
			{
				if( cursor.moveToFirst() )
					id = cursor.getLong(0);

				cursor.close();
				cursor = null;
			}
		}
		catch( Exception e )
		{
			Log.e("ClSqlDatabase", "getInternalEventId()", e);
		}

		// Reached with an open cursor only when an exception was thrown after the query returned.
		if( cursor != null )
			cursor.close();
		
		return id;
	}

	public Cursor getInternalEvents(String wildcardCategory, long startDate, long startDate3, boolean categoryJoin)
	{
		return getInternalEvents(wildcardCategory, startDate, startDate3, categoryJoin, 1);
	}
	
	public Cursor getInternalEvents(String wildcardCategory, long startDate, long startDate3, boolean categoryJoin, long completed )
	{
		return getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, wildcardCategory, startDate, startDate3, categoryJoin, completed);
	}

	public Cursor getInternalEvents(String[] projection, String wildcardCategory, long startDate, long startDate3, boolean categoryJoin, long completed )
	{
		return getInternalEvents(projection, wildcardCategory, startDate, startDate3, categoryJoin, completed, false);
	}

	public Cursor getInternalEvents(String[] projection, String wildcardCategory, long startDate, long startDate3, boolean categoryJoin, long completed, boolean bAppend )
	{
		return getInternalEvents(projection, wildcardCategory, startDate, startDate3, categoryJoin, completed, bAppend, true);
	}
}
