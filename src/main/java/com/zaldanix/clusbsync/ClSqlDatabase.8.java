package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	private static HashMap<String, String> sEventsHashMap;
    private static HashMap<String, String> sTasksHashMap;
	
	private SQLiteStatement mySql_GetClId_FromAndroidId = null;
	private net.sqlcipher.database.SQLiteStatement mySql_GetClId_FromAndroidIdEncrypted = null;
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	public QueryInfo m_cLastQueryInfo = null;
	
	public static class BuildInternalTableResult
	{
		public int m_iTotalRecords     = 0;
		public int m_iRecurringRecords = 0;
		public int m_iNonRecurringRecords = 0;
	}
	
	// Return the autoid of the event with the given android id, or -1 if nothing found.
	public long getEventFromAndroidId(long lAndroidId)
	{
		long lPimId = -1;

		try
		{
			// Returns -1 without touching the database when no helper is set.
			if (mySqlDatabaseHelper == null) 
				return lPimId;
			
			// Compile the lookup statement
			if (mySql_GetClId_FromAndroidId == null && mySql_GetClId_FromAndroidIdEncrypted == null)
			{
				// Only one of the two statement fields is ever set, and which one depends on
				// whether the database is encrypted.
				if (isEncrypted())
					mySql_GetClId_FromAndroidIdEncrypted = mySqlDatabaseHelper.compileStatementEncrypted("SELECT autoid FROM calendar WHERE id = ?");
				else
					mySql_GetClId_FromAndroidId = mySqlDatabaseHelper.compileStatement("SELECT autoid FROM calendar WHERE id = ?");
			}
			
			// If the query throws, for example when no row matches, the close below is skipped.
			// The field keeps the compiled statement, and the next call reuses it instead of
			// compiling again. The outer catch then returns -1.
			if (mySql_GetClId_FromAndroidId != null)
			{
				mySql_GetClId_FromAndroidId.bindLong(1,  lAndroidId);
	
				// This is what we return
				lPimId = mySql_GetClId_FromAndroidId.simpleQueryForLong();

		    	// On success the statement is closed and cleared, so the next call compiles it
		    	// again.
		    	mySql_GetClId_FromAndroidId.close();
		    	mySql_GetClId_FromAndroidId = null;
			}

			
			if (mySql_GetClId_FromAndroidIdEncrypted != null)
			{
				mySql_GetClId_FromAndroidIdEncrypted.bindLong(1,  lAndroidId);

				// This is what we return
				lPimId = mySql_GetClId_FromAndroidIdEncrypted.simpleQueryForLong();

				try
				{
					mySql_GetClId_FromAndroidIdEncrypted.close();
			    	mySql_GetClId_FromAndroidIdEncrypted = null;
		    	}catch(Exception e){}
			}	    	
		}
		catch(Exception e)
		{
		}

		return lPimId;
	}
	
	// Do a query to the database to get a cursor to the calendar item using the android id
	//
	// Caller should close the cursor using "cursor.close()"
	public Cursor getEventCursorFromAndroidId(long lAndroidId, String[] astrFieldsToReturn)
	{
		String[]    astrWhere = null;
		String      strWhere  = null;
		
		strWhere = "id=?";
		astrWhere = new String[] {Long.toString(lAndroidId)};
		
		return getEvents(astrFieldsToReturn, strWhere, astrWhere, null);
	}

	public void updateEventId(long lAutoId, long lAndroidId, long lCLVersion, long lModifiedHH)
	{
		ContentValues contentValues = null;
		String        strWhere      = null;

		try
		{
			contentValues = new ContentValues();

			contentValues.put("id", lAndroidId);
			contentValues.put("version", lCLVersion);
			contentValues.put("modifiedHH", lModifiedHH);

			strWhere = "autoid=?";

			String[] whereArgs = {Long.toString(lAutoId)};

			mySqlDatabaseHelper.update("calendar", contentValues, strWhere, whereArgs);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "updateEventId()", e); 
		}	
	}
	
	// Update the CL pim id version from android
	public void updateEventId(long lAutoId, long lAndroidId)
	{
		updateEventId(lAutoId, lAndroidId, null);
	}

	public void updateEventId(long lAutoId, long lAndroidId, ContentValues contentValues)
	{
		String              strWhere = null;

		try
		{
			// A ContentValues passed in is modified in place, and all its entries are written
			// together with the version.
			if (contentValues == null) contentValues = new ContentValues();

			// The second argument is stored in the version column. The id column is not touched by
			// this overload.
			contentValues.put("version", lAndroidId);

			strWhere = "autoid=?";

			String[] whereArgs = {Long.toString(lAutoId)};

			mySqlDatabaseHelper.update("calendar", contentValues, strWhere, whereArgs);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "updateEventId()", e); 
		}
	}
	
	public long getEventVersion(long lAutoId)
	{
		String[]    astrFields        = new String[] {"version"};
		String      strWhere          = "autoid=?";
		String[]    astrWhere         = {Long.toString(lAutoId)};
		long        lVersion          = 0;
		Cursor      cursor            = null;
		
		// Recorded before the query runs, so it describes this query even if the query fails.
		m_cLastQueryInfo = new QueryInfo
		(
			"calendar",
			astrFields,
			strWhere,
			astrWhere,
			null
		);
		
		cursor = mySqlDatabaseHelper.query("calendar", astrFields, strWhere, astrWhere, null, null, null);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				// Returns 0 when no row has this autoid. Query exceptions are not caught here and
				// reach the caller.
				lVersion = cursor.getLong(0);
			}
			
			cursor.close();
		}
		
		return lVersion;
	}

	public Cursor getEventIds()
	{
		Cursor cursor = null;

		try
		{
			String[] astrFields = CL_Tables.Events.EVENTS_FIELDS_IDLIST;

			m_cLastQueryInfo = new QueryInfo
			(
					"calendar",
					astrFields,
					null,
					null,
					null
					);

			// Returns null if the query throws. The caller owns the cursor and must close it.
			cursor = mySqlDatabaseHelper.query("calendar", astrFields, null, null, null, null, null);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getEventIds()", e); 
		}

		return cursor;
	}

	// Get an android id from a CL id
	public long getEventAndroidId(long lClId)
	{
		long lAndroidId = 0;

		try
		{
	    	SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
	        queryBuilder.setTables("calendar");
	        queryBuilder.setProjectionMap(sEventsHashMap);
	        String   strWhere = "_id=?";
	        String[] asFields = {"_id", "id"};
	        String[] asWhere  = {Long.toString(lClId)};
	        
			m_cLastQueryInfo = new QueryInfo
			(
					"calendar",
					asFields,
					strWhere,
					asWhere,
					null
	        );
	        
			Cursor cursor = queryBuilder.query
			(
				mySqlDatabaseHelper,
				asFields,
		        strWhere,
		        asWhere,
		        null,
		        null,
		        null
		    );

	        if (cursor != null)
	        {
	        	if (cursor.moveToFirst() == true)
	        	{
	        		// Column 1 is "id" from asFields. The result stays 0 when no row matches or
	        		// the query fails.
	        		lAndroidId = cursor.getLong(1);
	        	}
	        	
	        	cursor.close();
	        }
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getEventAndroidId()", e); 
		}

        return lAndroidId;
	}
	
	///////////////////////////////////
	// Internal Events - BEGIN
	///////////////////////////////////

	// Open the table of internal events, which is a list of each repeat and non-repeating event
	public int OpenInternalEvents(boolean bCreateNew)
	{
		// Open the internal events database
		if (mySqlDatabaseHelper != null)
		{
			// Delete and create and empty one
			if (bCreateNew == true)
			{
				// Without the drop, CREATE TABLE IF NOT EXISTS leaves an existing table and its
				// old columns unchanged.
				mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS internal_events");
			}
			
			String strCreate = "CREATE TABLE IF NOT EXISTS internal_events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"master_id"            + " INTEGER, " +
				"startUTC"             + " INTEGER DEFAULT 0, " +
				"endUTC"               + " INTEGER DEFAULT 0, " +
				"isAllDay"             + " INTEGER DEFAULT 0, " +
				"alarmInstance"        + " INTEGER DEFAULT 0, " +
				"colorInt"             + " INTEGER DEFAULT 0, " +
				"displayDay"           + " INTEGER DEFAULT 0, " +
				"displayTime"          + " INTEGER DEFAULT 0, " +
				"internal_recordType"  + " INTEGER DEFAULT 2, " +
				"recurring_parentId"   + " INTEGER DEFAULT 0, " +
				"internal_modifiedPC"  + " INTEGER DEFAULT 0, " +
				"internal_modifiedHH"  + " INTEGER DEFAULT 0, " +
				"subject"              + " TEXT DEFAULT '', " +
				"clxcategory"          + " TEXT DEFAULT '', " +
				"location"             + " TEXT DEFAULT '', " +
				"rrule"                + " TEXT DEFAULT '', " +
				"private"              + " INTEGER DEFAULT 0, " +
				"multiContactNames"    + " TEXT DEFAULT '', " +
				"multiCategory"        + " TEXT DEFAULT '', " +
				"completed"            + " INTEGER DEFAULT 0, " +
				"multiContactIds"      + " TEXT DEFAULT '', " +
				"busyStatus"           + " INTEGER DEFAULT 2, " +
				"lastSnooze"           + " INTEGER DEFAULT 0, " +
				"lastSnoozeTime"       + " INTEGER DEFAULT 0, " +
				"alarmTone"            + " TEXT DEFAULT ''";
			strCreate += ")";
	
			mySqlDatabaseHelper.execSQL(strCreate);
		}
	
		// Always returns 0, and nothing is created when the helper is null.
		return 0;
	}
		
	// Return the number of records that would be processed when building the internal table for the start and end range
	public int countInternalTableChanges(long lStartTime, long lEndTime)
	{
		return countInternalTableChanges(lStartTime, lEndTime, false, 0);
	}
	
	// Return the number of records that would be processed when building the internal table for the start and end range
	public int countInternalTableChanges(long lStartTime, long lEndTime, boolean bAlarmableOnly, long lContactId)
	{
		int                 iCount   = 0;
		
		try
		{
        	Cursor cursor = getBuildInternalTableCursor(lStartTime, lEndTime, bAlarmableOnly, lContactId);
        	if (cursor != null)
        	{
        		iCount = cursor.getCount();
        		cursor.close();
        	}
	        	
        	// Each enabled set that is not yet built counts as one extra unit of work, matching
        	// the add calls in buildInternalTable. This is added even when the build is
        	// alarmable-only, where those sets are skipped.
        	if (getPrefLong("showBirthdays") == 1 && getPrefLong("builtBirthdays") == 0) iCount++;
        	if (getPrefLong("showAnnviersaries") == 1 && getPrefLong("builtAnniversaries") == 0) iCount++;
        	if (getPrefLong("showHolidays") == 1 && getPrefLong("builtHolidays") == 0) iCount++;
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "countInternalTableChanges()", e);
		}
		
		return iCount;
		
	}
		
	// This is the cursor that is used again in the buildInternalTable() method
	protected Cursor getBuildInternalTableCursor(long lStartTime, long lEndTime, boolean bAlarmableOnly)
	{
		return getBuildInternalTableCursor(lStartTime, lEndTime, bAlarmableOnly, 0);
	}
	
	// This is the cursor that is used again in the buildInternalTable() method
	protected Cursor getBuildInternalTableCursor(long lStartTime, long lEndTime, boolean bAlarmableOnly, long lContactId)
	{
		String              strWhere         = null;
		Cursor              curEvents        = null;
		ArrayList<String>   listSelectionArgs = new ArrayList<String>();
		
		SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
        queryBuilder.setTables("calendar");
        queryBuilder.setProjectionMap(sEventsHashMap);
		
    	// Get a list of all events within the start and end time that are not deleted
        if (lContactId > 0) // Special case - just get events for a specific contact
        {
        	strWhere = "(";
        	strWhere = strWhere + "multiContactIds LIKE ? AND firstInstanceDate=?";
        	strWhere = strWhere + ")";
			
        	// The pattern matches only an id enclosed by semicolons, so contact 42 gives "%;42;%"
        	// and does not match 142.
        	listSelectionArgs.add("%;" + Long.toString(lContactId) + ";%");
        	listSelectionArgs.add("0");
        }
        else
        {
        	strWhere = "((";
        	strWhere = strWhere + "(startTimestampUTC>=? AND startTimestampUTC<=?)";
        	strWhere = strWhere + " OR (endTimestampUTC>=? AND endTimestampUTC<=?)";
        	// The third test catches events that span the whole range, which neither endpoint test
        	// sees: for a 100 to 200 range, an event from 50 to 300 matches only here. Both of its
        	// arguments are lStartTime.
        	strWhere = strWhere + " OR (startTimestampUTC<=? AND endTimestampUTC>=?)";
        	strWhere = strWhere + ")";
        	
        	strWhere = strWhere + " AND (firstInstanceDate=?))";
        	
			// Arguments are appended in the same order as the ? placeholders above. Any new clause
			// must add its arguments at the matching position.
			listSelectionArgs.add(Long.toString(lStartTime));
			listSelectionArgs.add(Long.toString(lEndTime));
			
			listSelectionArgs.add(Long.toString(lStartTime));
			listSelectionArgs.add(Long.toString(lEndTime));
			
			listSelectionArgs.add(Long.toString(lStartTime));
			listSelectionArgs.add(Long.toString(lStartTime));
			
			listSelectionArgs.add("0");
        }
        

		// Also include recurring events from other days that may occur in the search range
		strWhere = strWhere + " OR ("; 
		strWhere = strWhere + "((length(rrule)>0)";
		strWhere = strWhere + " AND (";
		strWhere = strWhere + "firstInstanceDate=?" + " OR " +
			                  "lastInstanceDate=?" + " OR " +
			                  "lastInstanceDate<?";
		strWhere = strWhere + ")";
		strWhere = strWhere + "))";
		listSelectionArgs.add("0");
		listSelectionArgs.add("0");
		listSelectionArgs.add(Long.toString(lEndTime));
		
		// Only include events that have an alarm
		if (bAlarmableOnly == true)
		{
			Log.d("ClSqlDatabase", "Only building alarmed events");
			// Wrapping in parentheses first makes the alarm filter apply to the whole OR
			// expression, not just its last operand. An alarmMins of -1 is excluded.
			strWhere = "(" + strWhere + ") AND (alarmMins!=?)";
			listSelectionArgs.add("-1");
		}
		
		// Always skip deleted records
		strWhere = "(" + strWhere + ") AND clxdeleted=?";
		listSelectionArgs.add("0");
		
		String[] fieldValuesArray = (String[])listSelectionArgs.toArray(new String[listSelectionArgs.size()]);
		curEvents = queryBuilder.query
		(
				mySqlDatabaseHelper,
				CL_Tables.Events.EVENTS_FIELDS_ALL,
				strWhere,
				fieldValuesArray,
				null,
				null,
				null
        );

		return curEvents;
	}

	// Cursor of the tasks within the start and end time that are not deleted
	protected Cursor getBuildInternalTableCursorTasks(long lStartTime, long lEndTime, boolean bAlarmableOnly)
	{
		String              strWhere          = null;
		Cursor              curTasks          = null;
		ArrayList<String>   listSelectionArgs = new ArrayList<String>();
		
		SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
        queryBuilder.setTables("tasks");
        queryBuilder.setProjectionMap(sTasksHashMap);
		
        strWhere = "((";
        // Zero is excluded from both date ranges, so a task whose start date is unset does not
        // match a range that begins at 0.
        strWhere = strWhere + "(startTimestamp>=? AND startTimestamp<=? AND startTimestamp!=?)";
        strWhere = strWhere + " OR (startDate2>=? AND startDate2<=? AND startDate2!=?)";
        strWhere = strWhere + ")";
        
    	strWhere = strWhere + " AND (firstInstanceDate=?))";
    	
		listSelectionArgs.add(Long.toString(lStartTime));
		listSelectionArgs.add(Long.toString(lEndTime));
		listSelectionArgs.add(Long.toString(0)); // 0 is default value we should ignore
		
		listSelectionArgs.add(Long.toString(lStartTime));
		listSelectionArgs.add(Long.toString(lEndTime));
		listSelectionArgs.add(Long.toString(0)); // 0 is default value we should ignore
		
		listSelectionArgs.add("0");
		 
		// Only include tasks that have an alarm
		if (bAlarmableOnly == true)
		{
			Log.d("ClSqlDatabase", "Only building alarmed tasks");
			strWhere = "(" + strWhere + ") AND (alarmDateTime!=?)";
			listSelectionArgs.add(Long.toString(0));
		}
		
		// Always skip deleted records
		strWhere = "(" + strWhere + ") AND clxdeleted=?";
		listSelectionArgs.add("0");
		
		String[] fieldValuesArray = (String[])listSelectionArgs.toArray(new String[listSelectionArgs.size()]);
		curTasks = queryBuilder.query
		(
				mySqlDatabaseHelper,
				CL_Tables.Tasks.TASKS_FIELDS_ALL,
				strWhere,
				fieldValuesArray,
				null,
				null,
				null
    	);

		return curTasks;
	}

	public void addInternalEvent(long lEventId)
	{
		addInternalEvent(lEventId, 0, 0);
	}

	// Add a record to the internal events for a specific event
	public void addInternalEvent(long lEventId, long lBeginDate, long lEndDate)
	{
		Cursor cursorEvent = null;
    	
		cursorEvent = getEvent(lEventId);
		if (cursorEvent != null)
		{
			if (cursorEvent.moveToFirst() == true)
			{
				// A zero argument means no range was given, so column 3 of the event row is used
				// instead.
				if (lBeginDate == 0)
					lBeginDate = cursorEvent.getLong(3);
				if (lEndDate == 0)
					lEndDate = cursorEvent.getLong(4) + 2678400000L; // Add a buffer of 31 days
				
				buildInternalTableFromCursor(cursorEvent, lBeginDate, lEndDate, false);
			}
			
			cursorEvent.close();
		}
	}
	
	private boolean m_bBuildingInternalTable = false;
	public int buildInternalTable(long lStartTime, long lEndTime)
	{
		return buildInternalTable(lStartTime, lEndTime, false); 
	}
	
	// Synchronized so that only one thread builds the internal table at a time
	public synchronized int buildInternalTable(long lStartTime, long lEndTime, boolean bAlarmableOnly)
	{
		return buildInternalTable(lStartTime, lEndTime, bAlarmableOnly, 0);
	}
	
	// Synchronized so that only one thread builds the internal table at a time
	public synchronized int buildInternalTable(long lStartTime, long lEndTime, boolean bAlarmableOnly, long lContactId)
	{
		int                 iCount      = 0;
		long                lLastId     = 0;
		Cursor              curEvents   = null;
		BuildInternalTableResult result = null;
		
		try
		{
			Log.setLogStage(0);
			
			// Make sure the category map is current
			refreshCategoryMap();
			
			// The method is synchronized and Java locks are reentrant, so this flag only stops a
			// nested call from the same thread. Returning here skips the reset at the end, which
			// leaves the outer run's flag set.
			if (m_bBuildingInternalTable == true)
			{
				Log.d("ClSqlDatabase", "buildInternalTable() already running");
				return 0;
			}
			
			m_bBuildingInternalTable = true;
			
			// Also holds the helper's lock, so code that synchronizes on the helper waits for the
			// build to finish. A null helper throws here, and the catch below still clears the
			// flag.
			synchronized(mySqlDatabaseHelper) 
			{
				Log.d("ClSqlDatabase", "buildInternalTable() START");
				
				if (bAlarmableOnly == false)
				{
					// These preference keys must match the ones in countInternalTableChanges, or
					// the progress count will be off by the sets built here.
					if (getPrefLong("showBirthdays") == 1 && getPrefLong("builtBirthdays") == 0)
						addBirthdaysToInternalEvents();
					if (getPrefLong("showAnnviersaries") == 1 && getPrefLong("builtAnniversaries") == 0)
						addAnniversariesToInternalEvents();
					if (getPrefLong("showHolidays") == 1 && getPrefLong("builtHolidays") == 0)
						addHolidaysToInternalEvents();
				}
				
				Log.setLogStage(1);
				
	        	curEvents = getBuildInternalTableCursor(lStartTime, lEndTime, bAlarmableOnly, lContactId);
		        Log.setLogStage(2);
				
	        	Log.setLogStage(3);
 		    	// If the cursor is null or the build returns no result, the count stays 0.
 		    	if (curEvents != null && (result = buildInternalTableFromCursor(curEvents, lStartTime, lEndTime, bAlarmableOnly)) != null)
		    	{
		    		iCount = result.m_iTotalRecords;
		    	}
 		    	if (result != null)
 		    		Log.d("ClSqlDatabase", "buildInternalTable(" + lStartTime + ", " + lEndTime + ") END - created " + result.m_iTotalRecords + " records (" + result.m_iRecurringRecords + " were recurring instances, " + result.m_iNonRecurringRecords + " were non-recurring)");
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "buildInternalTable()", e);
			Log.d("ClSqlDatabase", "On record = 0 of 0 (iCount = " + iCount + ") (last id = " + lLastId + ")");
		}

		// This sits outside the try, so the cursor is closed on both the success and the exception
		// path.
		if (curEvents != null) curEvents.close();

		m_bBuildingInternalTable = false;
		Log.setLogStage(0);
		
        return iCount;
	}
	
	///////////////////////////////////
	// Internal Events - END
	///////////////////////////////////
}
