/*
 * Mirrors pending event and task alarms from the main ClSqlDatabase into an SQLite alarm table and
 * schedules those rows with AlarmManager. buildAlarmTable copies a date window in. setNextAlarm
 * keeps one entry per record type, or hands off to setAlarms41, which keeps one exact entry per
 * row, when AlarmBroadcast.isNotification41Style is true. Dismiss, snooze and complete update the
 * main database when they are given one; otherwise they mark the row and set MODIFIED so
 * updateDatabaseAlarms can replay it. Static fields, shared by all instances, hold the 41-style
 * schedule map, the persistent re-ring snapshot and the last ring times. Table methods need
 * openDatabase first.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Each instance owns one connection, m_cDB, to the file named in the constructor. The static
 * scheduling methods instead reach the table through App.AlarmDB and read their settings through
 * App preferences, so they need only a Context.
 */
public class AlarmDatabase
{
	public final static String TAG = "AlarmDatabase";
	
	protected Context           m_cContext    = null;
	/**
	 * Full path of the alarm database file, resolved once in the constructor. openDatabase opens
	 * or creates it only when the directory from App.getStorageLocationDb exists.
	 */
	protected String            m_sDatabasePath     = null;
	/**
	 * Null means closed. Every table method checks it and returns 0, false or null instead of
	 * throwing. openDatabase resets it to null after any failure, so a later call retries from
	 * scratch.
	 */
	protected SQLiteDatabase    m_cDB               = null;
	
	/**
	 * Maps an alarm row ID to the alarm time that addAlarm41 registered with AlarmManager.
	 * removeAlarm41 removes single entries, and removeAllAlarm41 and deleteAllAlarms clear the
	 * map. It lives only in memory, so it is empty after a process restart; buildAlarmTable then
	 * sees size 0 and wipes and rebuilds the table.
	 */
	public static Hashtable<Long, Long> m_hashScheduledAlarms41 = new Hashtable<Long, Long>();
	
	/**
	 * When true, getAlarmTimeAdjustment returns m_lAlarmTimeAdjustment, and that offset is added
	 * to scheduled times. setAlarms41 and setNextAlarm refresh this flag on each call from the
	 * alarmTimeCompensation preference, where 1 means on. addAlarmClockCheck does nothing while
	 * the flag is false.
	 */
	protected static boolean  m_bUseAlarmTimeAdjustment = false;
	/**
	 * Selects the clock type for every AlarmManager call in this class. True uses RTC_WAKEUP with
	 * wall-clock times; false uses ELAPSED_REALTIME_WAKEUP with times converted by
	 * getElapsedAlarmTime. The default false means the elapsed clock is used unless something sets
	 * it.
	 */
	protected static boolean  m_bUseRTC                 = false;
	protected static long     m_lAlarmTimeAdjustment    = 0;
	/**
	 * Wall-clock time of the last clock-check scheduling. openDatabase starts a new check only
	 * when more than 600,000 ms (ten minutes) have passed since then.
	 */
	protected static long     m_lLastAlarmClockCheck    = 0;

	/**
	 * Used by the legacy path only. m_lLastEventAlarmID is the internal event ID whose
	 * notification setNextAlarmEvent last cleared, and onEventAlarm sets
	 * m_lLastEventAlarmTimeRang. Together they keep successive event alarms at least one minute
	 * apart, or one persistent interval apart for the same event.
	 */
	protected static long m_lLastEventAlarmID       = 0;
	protected static long m_lLastEventAlarmTimeRang = 0;

	/**
	 * Snapshot of the event alarm that setNextAlarm last scheduled while persistence is on: ID,
	 * next re-ring time, text, count, privacy and sound. A later setNextAlarm call with a non-zero
	 * minTime reuses it when its time is earlier than the next row. onEventAlarm moves its time
	 * forward by one interval each time that event rings.
	 */
	protected static long m_lPersistentEventID         = 0;
	protected static long m_lPersistentEventTime       = 0;
	protected static String m_sPersistentEventDescription;
	protected static String m_sPersistentEventLocation;
	protected static int  m_iPersistentEventAlarmCount    = 0;
	protected static boolean m_bPersistentEventAnyAlarmsPrivate = false;
	public    static String m_sPersistentEventSoundUri;

	/**
	 * Task counterparts of the event ring-spacing fields, set by setNextAlarmTask and onTaskAlarm.
	 */
	protected static long m_lLastTaskAlarmID       = 0;
	protected static long m_lLastTaskAlarmTimeRang = 0;
	
	/**
	 * Task counterpart of the persistent event snapshot. The task half of setNextAlarm fills and
	 * reuses it, and onTaskAlarm advances it.
	 */
	protected static long m_lPersistentTaskID          = 0;
	protected static long m_lPersistentTaskTime        = 0;
	protected static String m_sPersistentTaskDescription;
	protected static String m_sPersistentTaskLocation;
	protected static int    m_iPersistentTaskAlarmCount  = 0;
	protected static boolean m_bPersistentTaskAnyAlarmsPrivate = false;
	public    static String m_sPersistentTaskSoundUri;
	
	/**
	 * Column names, positions and status codes of the alarms table. RECORD_TYPE 2 marks event rows
	 * and 3 marks task rows, as the labels in addAlarm show. Event rows carry the event ID in
	 * PARENTID and the internal event ID in PARENTID2. Task rows carry the task ID in PARENTID and
	 * leave PARENTID2 at its default 0.
	 */
	public static final class AlarmEntry
	{
		public static final String ID             = "_id";
		public static final String RECORD_TYPE    = "recordType";
		public static final String NAME           = "name";
		public static final String ALARM_TIME     = "alarmTime";
		public static final String LAST_SNOOZE    = "lastSnooze";
		public static final String MODIFIED       = "modified";
		public static final String PARENTID       = "parentId";
		public static final String PARENTID2      = "parentId2";
		public static final String STATUS         = "status";
		public static final String LOCATION       = "location";
		public static final String ISRECURRING    = "isRecurring";
	    public static final String PRIVATE        = "private";
	    public static final String START_TIME     = "startTime";
	    public static final String ALARM_SOUND_URI = "alarmSoundUri";
	    public static final String ALLDAY         = "allday";
	    public static final String DISPLAYDAY     = "displayDay";
	    public static final String MULTICATEGORY  = "multiCategory";
	    
		/**
		 * Order matters: each COL_ constant below is the position of its name here, so any cursor
		 * queried with FIELDS_ALL can be read with the COL_ indexes. openDatabase uses the last
		 * entry as its schema probe. A new column therefore belongs at the end, with a matching
		 * COL_ constant and a clause in CREATE_TABLE_ALARMS.
		 */
		public static final String[] FIELDS_ALL = 
		{
			AlarmEntry.ID,
			AlarmEntry.RECORD_TYPE,
			AlarmEntry.NAME,
			AlarmEntry.ALARM_TIME,
			AlarmEntry.LAST_SNOOZE,
			AlarmEntry.MODIFIED,
			AlarmEntry.PARENTID,
			AlarmEntry.PARENTID2,
  		  	AlarmEntry.STATUS,
  		  	AlarmEntry.LOCATION,
  		  	AlarmEntry.ISRECURRING,
  		  	AlarmEntry.PRIVATE,
  		  	AlarmEntry.START_TIME,
  		  	AlarmEntry.ALARM_SOUND_URI,
  		  	AlarmEntry.ALLDAY,
  		  	AlarmEntry.DISPLAYDAY,
  		  	AlarmEntry.MULTICATEGORY
		};

		/**
		 * Indexes into FIELDS_ALL, valid only for cursors that request those exact columns in that
		 * order. For example, COL_STATUS is 8 because STATUS is the ninth name.
		 */
		public static final int COL_ID        = 0;
		public static final int COL_RECORD_TYPE = 1;
		public static final int COL_NAME      = 2;
		public static final int COL_ALARM_TIME = 3;
		public static final int COL_LAST_SNOOZE = 4;
		public static final int COL_MODIFIED  = 5;
		public static final int COL_PARENTID  = 6;
		public static final int COL_PARENTID2 = 7;
		public static final int COL_STATUS    = 8;
		public static final int COL_LOCATION  = 9;
		public static final int COL_ISRECURRING = 10;
		public static final int COL_PRIVATE   = 11;
		public static final int COL_START_TIME = 12;
	    public static final int COL_ALARM_SOUND_URI = 13;
	    public static final int COL_ALLDAY    = 14;
	    public static final int COL_DISPLAYDAY = 15;
	    public static final int COL_MULTICATEGORY = 16;
	    
	    // Dismissed/completed alarms can stay in the table until they are applied to the main database
	    public static final int STATUS_ACTIVE    = 0;    // Pending or not yet shown
	    public static final int STATUS_SNOOZED   = 1;    // Snoozed via the alarm, needs to update DB
	    public static final int STATUS_DISMISSED = 2;    // User dismissed
	    public static final int STATUS_COMPLETED = 3;	 // User completed the task via the completion option
	}
	
	/**
	 * Name and value store kept in its own table. A row holds a string in VALUE_STR and a number
	 * in VALUE_INT, and each getter reads only the column for its own type.
	 */
	public static final class AlarmPreference
	{
		public static final String ID         = "_id";
		public static final String NAME       = "name";
		public static final String VALUE_STR  = "value_str";
		public static final String VALUE_INT  = "value_int";
		
		public static final String[] FIELDS_ALL = 
		{
  		  	AlarmPreference.ID,
  		  	AlarmPreference.NAME,
  		  	AlarmPreference.VALUE_STR,
  		  	AlarmPreference.VALUE_INT,
		};

		public static final int COL_ID        = 0;
		public static final int COL_NAME      = 1;
		public static final int COL_VALUE_STR = 2;
		public static final int COL_VALUE_INT = 3;
		
		/**
		 * These keys are non-final statics. PREF_LAST_BUILD_ALARMS is read and written through
		 * App.getPrefLong and App.setPrefLong, not through this class's preference table.
		 */
		public static String PREF_LAST_INTERNALEVENT_ID = "lastInternalEventID";
		public static String PREF_LAST_TASK_ID          = "lastTaskID";
		
		public static String PREF_LAST_BUILD_ALARMS     = "lastBuildAlarms";
	}
	
	protected static final String TABLE_ALARMS        = "alarms";
	/**
	 * IF NOT EXISTS lets openDatabase run this on every open without error. The defaults fill any
	 * column an insert leaves out. Task rows never set PARENTID2, and ISRECURRING is only put when
	 * the recurrence text is non-blank, so both read back as 0 on a fresh row.
	 */
	protected static final String CREATE_TABLE_ALARMS = "CREATE TABLE IF NOT EXISTS " + TABLE_ALARMS + " (" + 
														AlarmEntry.ID         + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
														AlarmEntry.RECORD_TYPE + " INTEGER DEFAULT 0, " +
														AlarmEntry.NAME       + " TEXT DEFAULT '', " + 
														AlarmEntry.ALARM_TIME + " INTEGER DEFAULT 0, " + 
														AlarmEntry.LAST_SNOOZE + " INTEGER DEFAULT 0, " + 
														AlarmEntry.MODIFIED   + " INTEGER DEFAULT 0, " + 
														AlarmEntry.PARENTID   + " INTEGER DEFAULT 0, " + 
														AlarmEntry.PARENTID2  + " INTEGER DEFAULT 0, " + 
														AlarmEntry.STATUS     + " INTEGER DEFAULT 0, " + 
														AlarmEntry.LOCATION   + " TEXT DEFAULT '', " +
														AlarmEntry.ISRECURRING + " INTEGER DEFAULT 0, " +
														AlarmEntry.PRIVATE    + " INTEGER DEFAULT 0, " +
														AlarmEntry.START_TIME + " INTEGER DEFAULT 0, " +
														AlarmEntry.ALARM_SOUND_URI + " TEXT DEFAULT '', " +
														AlarmEntry.ALLDAY     + " INTEGER DEFAULT 0, " +
														AlarmEntry.DISPLAYDAY + " INTEGER DEFAULT 0, " +
														AlarmEntry.MULTICATEGORY + " TEXT DEFAULT ''" +
														")";

	protected static final String TABLE_ALARM_PREFERENCES = "alarmpreferences";
	/**
	 * Also created on every open. NAME has no unique constraint, so setPrefStr and setPrefLong
	 * first look up an existing row by name to avoid duplicates.
	 */
	protected static final String CREATE_TABLE_ALARM_PREFERENCES = "CREATE TABLE IF NOT EXISTS " + TABLE_ALARM_PREFERENCES + "(" + 
														AlarmPreference.ID   + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
														AlarmPreference.NAME + " TEXT, " + 
														AlarmPreference.VALUE_STR  + " TEXT, " + 
														AlarmPreference.VALUE_INT  + " INTEGER DEFAULT 0" + 
														");";

    /**
     * Only stores the context and resolves the file path. openDatabase must be called before the
     * table can be used.
     */
    public AlarmDatabase(Context context)
    {
    	m_cContext = context;

    	m_sDatabasePath  = App.getStorageFileAlarmDb(context);    		
    }
    
    /**
     * Opens or creates the alarm file, brings the alarms table up to the current column set and
     * makes sure both tables exist. It also starts a clock check at most every ten minutes and
     * copies missing alarm preferences. Returns true at once when already open, and false with
     * m_cDB left null on any exception.
     */
    public boolean openDatabase()
    {
		boolean     bReturn    = true;
    	
    	if (m_cDB != null) return true;
    	
    	try
		{
	    	Log.d(TAG, "openDatabase()");
	    	
	        // If the storage directory is missing, m_cDB stays null and the execSQL calls below
	        // throw. The catch then turns the call into a false return.
	        if (new File(App.getStorageLocationDb()).exists())
	        {
	    	 	m_cDB = SQLiteDatabase.openOrCreateDatabase(new File(m_sDatabasePath), null);
	        }
	    	
	    	try
	    	{
		        // Schema probe: if the last FIELDS_ALL column (MULTICATEGORY) is not in the table,
		        // the alarms table is dropped and recreated empty. Its rows are lost until
		        // buildAlarmTable refills it. When no alarms table exists at all, isField also
		        // returns false and the DROP throws; the empty catch absorbs that, and creation
		        // follows.
		        if (!isField(AlarmEntry.FIELDS_ALL[AlarmEntry.FIELDS_ALL.length-1]))   // Is MULTICATEGORY (if new)
		        {
		        	Log.d(TAG, "Alarm database table different since last time, deleting and recreating alarm table");
		        	
		            m_cDB.execSQL("DROP TABLE " + TABLE_ALARMS);
		        }
	    	}
	    	catch (Exception e) { }

			// Both statements use IF NOT EXISTS, so an intact table from a previous run keeps its
			// rows.
			m_cDB.execSQL(CREATE_TABLE_ALARMS);
			m_cDB.execSQL(CREATE_TABLE_ALARM_PREFERENCES);
			
			// Schedule an alarm clock check, at most every 10 minutes
			if ((System.currentTimeMillis() - m_lLastAlarmClockCheck) > (1000*60*10))
			{
				// The check is scheduled on a separate thread, and m_lLastAlarmClockCheck is
				// stamped only inside that thread, after addAlarmClockCheck returns. Example: an
				// open at 10:00 starts a check. Another open at 10:05 sees 300,000 ms elapsed,
				// below 600,000, and skips it.
				new Thread()
			    {
					@Override
				    public void run() 
				    {
						addAlarmClockCheck(m_cContext);
						m_lLastAlarmClockCheck = System.currentTimeMillis();
				    }
				}.start();
			}
			
			// Runs last, once the preference table is known to exist, because verifyAlarmPrefs
			// queries that table.
			verifyAlarmPrefs();
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "openDatabase()", e);
    		bReturn = false;
		}
			
        // Leaving m_cDB null on failure makes isDBOpen false and lets the next openDatabase call
        // run the whole sequence again.
        if (!bReturn) m_cDB = null;

		return bReturn;
    }

    /**
     * Calling this when already closed does nothing. Errors from close are logged and swallowed,
     * and m_cDB is cleared only after a successful close.
     */
    public void closeDatabase()
	{
    	Log.d(TAG, "closeDatabase()");

		try
		{
			if (m_cDB != null)
			{
				m_cDB.close();
				m_cDB = null;
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "closeDatabase()", e);
		}
	}

    public boolean isDBOpen()
    {
    	return m_cDB != null;
    }
    
    /**
     * Inserts a full alarm row and returns its new _id. It returns 0 when the database is closed
     * or the insert itself throws, and -1 when SQLiteDatabase.insert reports a failed insert. The
     * insert comes before the logging, so an exception while building the log text still leaves
     * the row in place and its ID returned.
     */
    public long addAlarm(ContentValues values)
    {
    	long     lReturn    = 0;
		String   sDebug = "";
    	
		if (m_cDB == null)
		{
		    Log.d(TAG, "addAlarm() - No DB available");
		    return 0;
		}
		
		try
		{
	    	lReturn = m_cDB.insert(TABLE_ALARMS, null, values);
	    	String sRecordType = "Unknown";
	    	// values must contain RECORD_TYPE. getAsInteger returns null for a missing key, the
	    	// switch then throws while unboxing, and the catch logs it. Types other than 2 and 3
	    	// are labelled Unknown.
	    	switch (values.getAsInteger(AlarmEntry.RECORD_TYPE))
	    	{
	    	case 2: sRecordType = "Event"; break;
	    	case 3: sRecordType = "Task";  break;
	    	}
	    	
	    	logAlarm(TAG, "addAlarm() (" + sRecordType + ") Name: " + values.getAsString(AlarmEntry.NAME) + ", Time: " + ClxSimpleDateFormat.formatCL(m_cContext, values.getAsLong(AlarmEntry.ALARM_TIME)) + ", AlarmID: " + lReturn + ", ParentID: " + values.getAsString(AlarmEntry.PARENTID) + ", ParentID2: " + values.getAsString(AlarmEntry.PARENTID2));
		} 
		catch (Exception e)
		{
		    Log.e(TAG, "addAlarm()", e);
		}
		
    	// Built only when logging is on, so the date formatting is skipped otherwise. Results of
    	// -1 and 0 both report failure below.
    	if (Log.isEnabled()) sDebug = values.getAsString(AlarmEntry.NAME) + " [" + ClxSimpleDateFormat.formatCL(m_cContext, values.getAsLong(AlarmEntry.ALARM_TIME)) + "]";
    	
		if (lReturn > 0) Log.d(TAG, "addAlarm() succeeded (" + lReturn + ") " + sDebug);
		else             Log.d(TAG, "addAlarm() failed");
		
    	return lReturn;
    }

    /**
     * Updates the row with the given _id using only the keys in values, so callers can pass
     * partial sets such as MODIFIED alone. Returns true only when at least one row changed, so a
     * missing ID gives false without an exception.
     */
    public boolean updateAlarm(long lID, ContentValues values)
    {
    	boolean     bReturn    = false;
    	
    	if (m_cDB == null)
		{
		    Log.d(TAG, "updateAlarm() - No DB available");
		    return false;
		}
    	
    	try
		{
			if (m_cDB.update(TABLE_ALARMS, values, AlarmEntry.ID + "=?", new String[] { Long.toString(lID) }) > 0) 
			{
				// Name and time are optional in values, so the log falls back to an empty name and
				// an <Unknown> time instead of unboxing a missing Long.
				long lTime = values.containsKey(AlarmEntry.ALARM_TIME) ? values.getAsLong(AlarmEntry.ALARM_TIME) : 0;
				logAlarm(TAG, "updateAlarm() Name: " + ((values.containsKey(AlarmEntry.NAME)) ? values.getAsString(AlarmEntry.NAME) : "") + ", Time: " + ((lTime != 0) ? ClxSimpleDateFormat.formatCL(m_cContext, values.getAsLong(AlarmEntry.ALARM_TIME)) : "<Unknown>"));
				
				bReturn = true;
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "updateAlarm()", e);
		}
    	
    	if (bReturn) Log.d(TAG, "updateAlarm(" + lID + ") succeeded");
    	else         Log.d(TAG, "updateAlarm(" + lID + ") failed");
    	
    	return bReturn;
    }

    /**
     * Deletes one row by _id. In the 41 style it also cancels the row's AlarmManager entry and
     * removes its notification, even when no row matched, which clears a schedule whose row is
     * already gone. An ID of 0, as the lookup helpers return on a miss, deletes nothing and
     * returns false.
     */
    public boolean deleteAlarm(long lID)
    {
    	boolean   bReturn  = false;
    	int       iDeleted = 0;
		
    	if (m_cDB == null)
		{
		    Log.d(TAG, "deleteAlarm() - No DB available");
		    return false;
		}
		
		try
		{
			iDeleted = m_cDB.delete(TABLE_ALARMS, AlarmEntry.ID + "=?", new String[] { Long.toString(lID) });
			if (iDeleted > 0)
			{
				logAlarm(TAG, "deleteAlarm() AlarmID: " + lID);
				
				bReturn = true;
			}

			if (AlarmBroadcast.isNotification41Style(m_cContext))
			{
				removeAlarm41(m_cContext, lID);
				AlarmBroadcast.dismissAlarmNotification41(m_cContext, lID);
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "deleteAlarm()", e);
		}
    	
		// The third message appears only when a row was deleted but a later exception left bReturn
		// false.
		if (bReturn)             Log.d(TAG, "deleteAlarm(" + lID + ") succeeded");
		else if (iDeleted == 0)  Log.d(TAG, "deleteAlarm(" + lID + ") deleted 0 records");
		else                     Log.d(TAG, "deleteAlarm(" + lID + ") failed");
    	
    	return bReturn;
    }

    /**
     * Empties the alarms table. In the 41 style it first removes every notification and
     * AlarmManager entry; removeAllAlarm41 builds its PendingIntents from the table rows, so it
     * must run before the delete. Resetting the last-build preference to 0 makes
     * validateAlarmTable rebuild on its next call.
     */
    public boolean deleteAllAlarms()
    {
    	boolean     bReturn    = false;
		
    	if (m_cDB == null)
		{
		    Log.d(TAG, "deleteAllAlarms() - No DB available");
		    return false;
		}
		
		try
		{
			if (AlarmBroadcast.isNotification41Style(m_cContext))
			{
				AlarmBroadcast.dismissAllAlarmNotifications41(m_cContext);
				
				if (m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.clear();
				removeAllAlarm41(m_cContext);
			}
			
			m_cDB.delete(TABLE_ALARMS, null, null);
			
			App.setPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, 0);
			
			logAlarm(TAG, "deleteAllAlarms()");
				
			bReturn = true;
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "deleteAllAlarms()", e);
		}
    	
    	if (bReturn) Log.d(TAG, "deleteAllAlarms() succeeded");
    	else         Log.d(TAG, "deleteAllAlarms() failed");
    	
    	return bReturn;
    }

    /**
     * In the 41 style, each matching event row is removed through deleteAlarm so its AlarmManager
     * entry and notification go with it, and the result is true even when nothing matched.
     * Otherwise all rows whose PARENTID equals the ID are removed in one statement, which returns
     * true without checking how many were removed.
     */
    public boolean deleteEventAlarm(long lParentID)
    {
    	boolean     bReturn    = false;
		
    	if (m_cDB == null)
		{
		    Log.d(TAG, "deleteEventAlarm() - No DB available");
		    return false;
		}
		
    	if (AlarmBroadcast.isNotification41Style(m_cContext))
		{    	
	        Cursor cursor = getAlarmByEventID(lParentID);
	        if (cursor != null)
	        {
	        	for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext())
	    	    {
	        		deleteAlarm(cursor.getLong(AlarmEntry.COL_ID));
	    	    }
	        	
	        	cursor.close();
	        	cursor = null;
	        }
	        
	        return true;
		}
    	
		try
		{
			m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID + "=?", new String[] { Long.toString(lParentID) });
			logAlarm(TAG, "deleteEventAlarm() EventID: " + lParentID);
				
			bReturn = true;
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "deleteEventAlarm()", e);
		}
    	
    	if (bReturn) Log.d(TAG, "deleteEventAlarm() succeeded");
    	else         Log.d(TAG, "deleteEventAlarm() failed");
    	
    	return bReturn;
    }

    /**
     * Removes the alarm for one internal event. The 41 path looks up the first row with that
     * PARENTID2 and returns deleteAlarm's result, so a missing row gives false. The other path
     * deletes every matching row and returns true whatever the count.
     */
    public boolean deleteInternalEventAlarm(long lParentID2)
    {
    	boolean     bReturn    = false;
		
    	if (m_cDB == null)
		{
		    Log.d(TAG, "deleteInternalEventAlarm() - No DB available");
		    return false;
		}
		
    	if (AlarmBroadcast.isNotification41Style(m_cContext))
		{    		
    		long alarmID = this.getAlarmIDByInternalEventID(lParentID2);
    			
    		return deleteAlarm(alarmID);
		}    	
    	
		try
		{
			m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID2 + "=?", new String[] { Long.toString(lParentID2) });
			logAlarm(TAG, "deleteInternalEventAlarm() InternalEventID: " + lParentID2);
				
			bReturn = true;
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "deleteInternalEventAlarm()", e);
		}
    	
    	if (bReturn) Log.d(TAG, "deleteInternalEventAlarm() succeeded");
    	else         Log.d(TAG, "deleteInternalEventAlarm() failed");
    	
    	return bReturn;
    }

    /**
     * Same shape as deleteInternalEventAlarm, keyed on a task's PARENTID. The 41 path limits the
     * lookup to record type 3 through getAlarmIDByTaskID.
     */
    public boolean deleteTaskAlarm(long lParentID)
    {
    	boolean     bReturn    = false;
		
    	if (m_cDB == null)
		{
		    Log.d(TAG, "deleteTaskAlarm() - No DB available");
		    return false;
		}
		
    	if (AlarmBroadcast.isNotification41Style(m_cContext))
		{    		
    		long alarmID = this.getAlarmIDByTaskID(lParentID);
    			
    		return deleteAlarm(alarmID);
		}
    	
		try
		{
			m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID + "=?", new String[] { Long.toString(lParentID) });
			logAlarm(TAG, "deleteTaskAlarm() TaskID: " + lParentID);
				
			bReturn = true;
		}
		catch (Exception e)
		{
    		Log.e(TAG, "deleteTaskAlarm()", e);
		}
    	
    	if (bReturn) Log.d(TAG, "deleteTaskAlarm() succeeded");
    	else         Log.d(TAG, "deleteTaskAlarm() failed");
    	
    	return bReturn;
    }

	/**
	 * This returns a cursor ready for looping through the Alarm entries.
	 * The results should be closed when finished, by invoking close() method.
     * @param aiColumns Columns to return
     * @param asWhere Optional where statement
     * @param aiWhereArgs Optional arguments to where statement
     * @param asOrderBy Optional order by statement
	 */
	public Cursor getAlarms(String[] aiColumns, String asWhere, String[] aiWhereArgs, String asOrderBy)
	{
		Cursor c = null;
		
		// Null comes back both when the database is closed and when the query throws, so each
		// caller null-checks before moving the cursor and is responsible for closing it.
		if (m_cDB == null)
		{
		    Log.d(TAG, "getAlarms() - No DB available");
		    return null;
		}
		
		try
		{
			c = m_cDB.query(TABLE_ALARMS, aiColumns, asWhere, aiWhereArgs, null, null, asOrderBy);
		}
		catch (Exception e)
		{
		    Log.e(TAG, "getAlarms()", e);
		}
		
		return c;
	}

	/**
	 * This returns a cursor ready for looping through all alarm entries.
	 * The results should be closed when finished, by invoking close() method.
	 * This will return all alarm columns.
	 */
	public Cursor getAlarms()
	{
		return getAlarms(AlarmEntry.FIELDS_ALL, null, null, null);
	}

	
	/**
	 * Counts rows that are still live, meaning any status except DISMISSED and COMPLETED, so
	 * active and snoozed rows both count whatever their time. A type of 0 counts both types; 2 or
	 * 3 adds a record-type filter. setAlarms41 uses these counts for the overflow figure on the
	 * last notification slot.
	 */
	public int getAlarmCount(int iRecordType, long lTimeAfter)
	{
		int iReturn = 0;
		
		String[] asFields = {"count(*)"};
		String   sWhere   = null;
		String[] asArgs   = null;
		
		if (iRecordType == 0)
		{
			sWhere = AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?";
			asArgs = new String[] {Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
		}
		else
		{
			// Arguments are bound in the order the placeholders appear: the two excluded statuses,
			// then the record type.
			asArgs = new String[] {Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED), Long.toString(iRecordType)};
			sWhere = AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.RECORD_TYPE + "=?";
		}
		
		Cursor cursor = this.getAlarms(asFields, sWhere, asArgs, null);
		if (cursor != null)
		{
			// count(*) always yields exactly one row, so the result stays 0 only if that row
			// cannot be read.
			if (cursor.moveToFirst()) iReturn = cursor.getInt(0);
			
			cursor.close();
		}
		
		return iReturn;
	}

	/**
	 * Builds the table for a window that ends at local midnight seven days after today's midnight,
	 * passing 2 as the start value. Example: called at 15:30 on a Monday, the time is truncated to
	 * Monday 00:00 and moved to the following Monday 00:00. The window therefore reaches six days
	 * and eight and a half hours ahead.
	 */
	public boolean buildAlarmTable(ClSqlDatabase db)
    {
		long      lStopDate  = 0;

   		Calendar cTime = Calendar.getInstance();
		cTime.set(Calendar.HOUR_OF_DAY, 0);
		cTime.set(Calendar.MINUTE, 0);
		cTime.set(Calendar.SECOND, 0);
		cTime.set(Calendar.MILLISECOND, 0);
	    cTime.add(Calendar.DATE, 7);        // Go ahead a week
		lStopDate = cTime.getTimeInMillis();
    	
    	return buildAlarmTable(db, 2, lStopDate);
    }

	/**
	 * Returns the alarm sound ID of the first category, in list order, that has a non-empty one
	 * for the type: m_sEventAlarmID for 2, m_sTaskAlarmID for 3. Lookups uppercase the name, so
	 * hsCategories must be keyed in upper case. Returns null when categoriesToArray gives null, no
	 * category is known, none has a sound, or the type is neither 2 nor 3.
	 */
	public static String getAlarmSoundUriFromCategories(String sCategoryNames, Hashtable<String, ClSqlDatabase.CategoryInfo> hsCategories, int iType)
	{
		String      sReturn    = null;
		
		String[] asCategories = Categories.categoriesToArray(sCategoryNames);

	    if (asCategories != null)
	    {
	    	for (String sCategory : asCategories)
	    	{
	    		ClSqlDatabase.CategoryInfo categoryInfo = hsCategories.get(sCategory.toUpperCase());

	            if (categoryInfo != null)
	            {
	        		if (iType == 2)
	        		{
	        			if (categoryInfo.m_sEventAlarmID != null && categoryInfo.m_sEventAlarmID.length() > 0)
	        			{
	        				sReturn = categoryInfo.m_sEventAlarmID;
	        			}
	        		}
	        		else if (iType == 3)
	        		{
	        			if (categoryInfo.m_sTaskAlarmID != null && categoryInfo.m_sTaskAlarmID.length() > 0)
	        			{
	        				sReturn = categoryInfo.m_sTaskAlarmID;
	        			}
	        		}
	            }
	            if (sReturn != null) break;
	    	}
	    }
		
		return sReturn;
	}
	
    /**
     * Fills the alarms table in one transaction from the main database's pending event and task
     * alarms between the two times. In the legacy style, or in the 41 style when nothing is
     * scheduled, the table is emptied and rebuilt; otherwise rows are updated in place. A final
     * pass refreshes untouched existing rows from their parent records. Returns true without
     * changes when ringing is disabled, and false for a closed database, a null db or any
     * exception.
     */
    public boolean buildAlarmTable(ClSqlDatabase db, long lStartDate, long lStopDate)
    {
    	boolean       bReturn    = true;
    	Cursor        cursor     = null;
    	// Collects the IDs returned by the add calls. Skipped entries return 0, which matches no
    	// real row because AUTOINCREMENT IDs start at 1.
    	HashMap<Long, Boolean> hsTempDisplay = new HashMap<Long, Boolean>();    // Alarms added or updated in this pass
    	boolean       bInTransaction = false;
    	
    	if (m_cDB == null)
		{
		    Log.d(TAG, "buildAlarmTable() - No DB available");
		    return false;
		}
    	if (db == null)
		{
		    Log.d(TAG, "buildAlarmTable() - ClSqlDatabase invalid");
		    return false;
		}
    	
    	// Runs before the ringing check, so it happens even when alarms are turned off.
    	db.fixOldTaskAlarms();

  	    // Get this user's setting for ringing of alarms
  		if (db.getPrefLong("calendarAlarmRing", 1) == 0)
        {
  			// Returns true, the same as a successful build, but leaves the table and the
  			// last-build time unchanged.
  			Log.d(TAG, "buildAlarmTable() - Alarms disabled");
  			return true;
        }

	    try
		{
			Log.d(TAG, "buildAlarmTable()");
			
			logAlarm(TAG, "buildAlarmTable()");
			
		    boolean   bDeleteAll = true;

			// Get this user's setting for event alarm sound uri
			String sAlarmUriDefaultEvent = db.getPrefStr("alarmSoundUriEvent", null);
			String sAlarmUriDefaultTask  = db.getPrefStr("alarmSoundUriTask",  null);
			
			Hashtable<String, ClSqlDatabase.CategoryInfo> hsCategoriesEvent = db.getCategoryListMap(2);
			Hashtable<String, ClSqlDatabase.CategoryInfo> hsCategoriesTask  = db.getCategoryListMap(3);
		    
			// Wiping the table while 41-style alarms are scheduled would orphan the row IDs that
			// their PendingIntents and notifications carry. In that case the existing rows are
			// kept, and the add calls find and update them by parent ID.
			if (AlarmBroadcast.isNotification41Style(m_cContext))
			{
				// Only delete all, if no alarms are scheduled yet
				if (m_hashScheduledAlarms41.size() != 0) bDeleteAll = false;
			}
			
			// This delete runs outside the transaction below. A later failure therefore rolls back
			// only the new inserts and leaves the table empty; the old rows are not restored.
			if (bDeleteAll) deleteAllAlarms();
			
			// One transaction covers all inserts and updates, so an exception anywhere in the
			// three passes discards every change made after this point.
			m_cDB.beginTransaction();
			bInTransaction = true;

		    // Loop through the pending event alarms in the local database, and add entries to the alarm database
	    	cursor = db.getPendingAlarms(lStartDate, lStopDate);
		    if (cursor != null)
		    {
                for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext())
                {
    		    	// The same cursor row feeds both the alarm and its sound lookup.
    		    	// getAlarmSoundUri reads event positions 18 and 24 from it, so the cursor must
    		    	// have the layout addInternalEventAlarm expects.
    		    	long lAlarmID = addInternalEventAlarm(cursor, getAlarmSoundUri(cursor, sAlarmUriDefaultEvent, hsCategoriesEvent, 2));
                	
                	hsTempDisplay.put(lAlarmID, true);
                }
                
                cursor.close();
		    }
		    cursor = null;
		    
		    // Loop through the pending task alarms in the local database, and add entries to the alarm database
	    	cursor = db.getPendingAlarms_Todos(lStartDate, lStopDate);
		    if (cursor != null)
		    {
                for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext())
                {
    		    	// Task cursors use a different column layout from event cursors. addTaskAlarm,
    		    	// and getAlarmSoundUri with type 3, both read positions fixed for that layout.
    		    	long lAlarmID = addTaskAlarm(cursor, getAlarmSoundUri(cursor, sAlarmUriDefaultTask, hsCategoriesTask, 3));
                	
                	hsTempDisplay.put(lAlarmID, true);
                }
                
                cursor.close();
		    }
		    cursor = null;

    		// Third pass: rows that were in the table before this build and whose IDs were not
    		// returned above. Such rows exist only when the table was not emptied, that is in the
    		// 41 style with alarms scheduled. Each parent record is reloaded and passed back
    		// through the add method; a parent that no longer loads leaves its row untouched.
    		Cursor cursorAlarm = getAlarms();
    		if (cursorAlarm != null)
    		{
    		    for (boolean bRet = cursorAlarm.moveToFirst(); bRet; bRet = cursorAlarm.moveToNext())
                {
            		long lAlarmID = cursorAlarm.getLong(AlarmEntry.COL_ID);
                    if (!hsTempDisplay.containsKey(lAlarmID))
                    {
                    	int iRecordType = cursorAlarm.getInt(AlarmEntry.COL_RECORD_TYPE);
                    	
                    	if (iRecordType == 2)
                        {
                        	long lInternalEventID = cursorAlarm.getLong(AlarmEntry.COL_PARENTID2);
                        	// This cursor goes into addInternalEventAlarm, which reads by fixed
                        	// position, so getInternalEvent with this flag must return the same
                        	// layout as getPendingAlarms.
                        	cursor = db.getInternalEvent(lInternalEventID, true);
    					    if (cursor != null)
    					    {
    		                    if (cursor.moveToFirst())
    		                    {
    		                    	// If the AlarmID was in the table, but the InternalEvent wasn't pending, update the alarm to reflect something changed (in date range)
    		                       	Log.d(TAG, "Updating alarm since previously in table but not in date range (event) (AlarmID=" + lAlarmID + ")");
    		                       	addInternalEventAlarm(cursor, getAlarmSoundUri(cursor, sAlarmUriDefaultEvent, hsCategoriesEvent, 2));
    		                    }
    		                    
    		                    cursor.close();
    	    			    }
    					    cursor = null;
    				    }
    					else if (iRecordType == 3)
                        {
                        	long lTaskID = cursorAlarm.getLong(AlarmEntry.COL_PARENTID);
                        	cursor = db.getTask(lTaskID);
                        	if (cursor != null)
    					    {
    		                    if (cursor.moveToFirst())
    		                    {
    		                    	// If the AlarmID was in the table, but the Task wasn't pending, update the alarm to reflect something changed (in date range)
    		                       	Log.d(TAG, "Updating alarm since previously in table but not in date range (task) (AlarmID=" + lAlarmID + ")");
    		                       	addTaskAlarm(cursor, getAlarmSoundUri(cursor, sAlarmUriDefaultTask, hsCategoriesTask, 3));
    		                    }
    		                    
    		                    cursor.close();
                        	}
                        	cursor = null;
                        }
                    }
                }
    			cursorAlarm.close();
    			cursorAlarm = null;
    		}

    		// bInTransaction is cleared before endTransaction, so if endTransaction itself throws,
    		// the catch block does not end the transaction a second time.
    		m_cDB.setTransactionSuccessful();
			bInTransaction = false;
			m_cDB.endTransaction();
			
			// Stamped only after a committed build. validateAlarmTable compares this time against
			// its twelve-hour limit.
			App.setPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, System.currentTimeMillis());
		}
	    catch (Exception e)
		{
		    Log.e(TAG, "buildAlarmTable()", e);
		    bReturn = false;
		    if (cursor != null) cursor.close();
		    if (bInTransaction) m_cDB.endTransaction();
		}

		return bReturn;
    }

	/**
	 * Convenience overload that stores no sound URI.
	 */
	public long addInternalEventAlarm(Cursor cursor)
    {
    	return addInternalEventAlarm(cursor, null);
    }
    
    /**
     * Unpacks one event row by fixed positions, including the internal event ID from position 0
     * and the event ID from position 1, and hands the values to the full overload. The display day
     * is the alarm time truncated to local midnight: an alarm at 14:45 stores 00:00 of that date.
     * A null cursor returns 0.
     */
    public long addInternalEventAlarm(Cursor cursor, String sAlarmSoundUri)
    {
   		if (cursor == null) return 0;
   		
	    Calendar cTime = Calendar.getInstance();

		long lParentID       = cursor.getLong(1);
		long lParentID2      = cursor.getLong(0);
		String sSubject      = cursor.getString(12);
		String sLocation     = cursor.getString(14);
		long lAlarmTimeTrue  = cursor.getLong(7);
		String sRecurrence   = cursor.getString(15);
		long lAdvanceTime    = cursor.getLong(22);
		long lAlarmInstance  = cursor.getLong(23);
		long lPrivate	     = cursor.getLong(16);
		long lStartTime      = cursor.getLong(4);
        long lAllday         = cursor.getLong(6);
		String sMultiCategory = cursor.getString(18);
        
		cTime.setTimeInMillis(lAlarmTimeTrue);
		cTime.set(Calendar.HOUR_OF_DAY, 0);
		cTime.set(Calendar.MINUTE, 0);
		cTime.set(Calendar.SECOND, 0);
		cTime.set(Calendar.MILLISECOND, 0);
		
		return addInternalEventAlarm(lParentID, lParentID2, sSubject, sLocation, lAlarmTimeTrue, sRecurrence, lAdvanceTime, lAlarmInstance, lPrivate, lStartTime, lAllday, cTime.getTimeInMillis(), sMultiCategory, sAlarmSoundUri);
    }
	
    /**
     * Creates or refreshes the alarm row for one internal event and returns its ID, or 0 when it
     * is skipped or fails. In the 41 style an existing row survives only when its scheduled time
     * covers the new one; otherwise it is deleted along with its AlarmManager entry and
     * re-inserted. A later alarm instance replaces the stored time, and alarms more than a week
     * old are dropped.
     */
    public long addInternalEventAlarm(long lParentID, long lParentID2, String sSubject, String sLocation, long lAlarmTimeTrue, String sRecurrence, long lAdvanceTime, long lAlarmInstance, long lPrivate, long lStartTimeUTC, long lAllday, long lDisplayDay, String sMultiCategory, String sAlarmSoundUri)
    {
    	long lReturn    = 0;
    	// 604,800,000 ms, seven days before now. The int product stays below Integer.MAX_VALUE, so
    	// it does not overflow before widening.
    	long lThreshold = System.currentTimeMillis() - (60 * 60 * 24 * 1000 * 7);   // Go back a week
    	ContentValues values = new ContentValues();
    	long alarmID = 0;
    	
    	if (AlarmBroadcast.isNotification41Style(m_cContext))
        {
    		// The test below keeps this row only when isScheduledAlarm41 finds it scheduled at or
    		// after the new time. Example: with the row scheduled for 10:00, a new time of 10:05
    		// fails and the alarm is remade. A new time of 09:55 passes, and the row is updated in
    		// place further down.
    		alarmID = this.getAlarmIDByInternalEventID(lParentID2);
    		
    		// If the alarm exists, but isn't marked as scheduled alarm, or marked scheduled for different time, remake
    		if (alarmID != 0 && (!isScheduledAlarm41(alarmID, lAlarmTimeTrue)))
    		{
    			if (m_hashScheduledAlarms41.get(Long.valueOf(alarmID)) == null)
    			{
    				Log.d(TAG, "Alarm has id but not scheduled, remaking alarm [" + lAlarmTimeTrue + "] [ID=" + alarmID + "]");
    			}
    			else
    			{
    				Log.d(TAG, "Alarm already exists, but scheduled for different time, remaking [" + lAlarmTimeTrue + " vs " + m_hashScheduledAlarms41.get(Long.valueOf(alarmID)) + "] [ID=" + alarmID + "]");
    			}
    			
    			// deleteAlarm also cancels the AlarmManager entry and the notification. Setting
    			// alarmID to 0 sends the code down the insert path, which gives the alarm a new
    			// ID.
    			deleteAlarm(alarmID);
    			alarmID = 0;
    		}
        }
    	
		// A non-zero instance later than the stored alarm time wins, shifted by the advance value.
		// Example: alarm time 1,000,000, instance 1,600,000 and advance 0 give 1,600,000. An
		// instance of 900,000 is ignored.
		if (lAlarmInstance != 0 && lAlarmInstance > lAlarmTimeTrue)
		{
			lAlarmTimeTrue = lAlarmInstance + lAdvanceTime;
		}

		// Don't add alarms older than a week
	    if (lAlarmTimeTrue <= lThreshold) return 0;
	        
   		// Reached only for alarms newer than the threshold. The remake step runs before that
   		// check, so an old 41-style row may already have been deleted, and it is not re-added.
   		values.put(AlarmEntry.NAME, sSubject);
   		values.put(AlarmEntry.LOCATION, sLocation);
   		values.put(AlarmEntry.ALARM_TIME, lAlarmTimeTrue);
   		values.put(AlarmEntry.PARENTID, lParentID);
   		values.put(AlarmEntry.PARENTID2, lParentID2);
   		values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_ACTIVE);
   		values.put(AlarmEntry.RECORD_TYPE, (short) 2);
   		values.put(AlarmEntry.PRIVATE, lPrivate);
   		values.put(AlarmEntry.START_TIME, lStartTimeUTC);
   		values.put(AlarmEntry.ALARM_SOUND_URI, sAlarmSoundUri);
   		values.put(AlarmEntry.ALLDAY, lAllday);
   		values.put(AlarmEntry.DISPLAYDAY, lDisplayDay);
   		values.put(AlarmEntry.MULTICATEGORY, sMultiCategory);
   		
		// ISRECURRING is written only when the recurrence is non-blank. On insert, the column
		// default 0 applies otherwise; on update, the row keeps whatever value it had.
		if (sRecurrence != null && sRecurrence.trim().length() > 0) values.put(AlarmEntry.ISRECURRING, 1);
   		
   		// alarmID is non-zero here only in the 41 style, for a row that passed the schedule check.
   		// Every other case inserts a new row.
   		if (alarmID > 0)
		{
			if (updateAlarm(alarmID, values)) lReturn = alarmID;
		}
   		else
		{
			lReturn = addAlarm(values);
		}
   		
   		return lReturn;
    }

    public long addTaskAlarm(Cursor cursor)
    {
    	return addTaskAlarm(cursor, null);
    }
    
    /**
     * Builds or refreshes the alarm row for one task from a task cursor read by fixed positions,
     * returning the row ID or 0. The start time falls back to position 13 when position 4 is 0.
     * The display day is the alarm time truncated to local midnight, and every task row is stored
     * as all-day.
     */
    public long addTaskAlarm(Cursor cursor, String sAlarmSoundUri)
    {
		long       lID        = 0;
		long       lThreshold = System.currentTimeMillis() - (60 * 60 * 24 * 1000 * 7);  // Go back a week
		// 900,000 ms, fifteen minutes before now.
		long       lClosedThreshold = System.currentTimeMillis() - (60 * 15 * 1000);     // Go back 15 minutes
   		long       lStartTime = 0;
   		long       lAlarmTimeTrue = 0;
   		String     sSubject   = "";
   		long       lDateClosed = 0;
   		ContentValues values    = new ContentValues();
   		long alarmID = 0;
        Calendar   cTime         = Calendar.getInstance();
        
        if (cursor == null) return 0;
        
        lID          = cursor.getLong(0);
        sSubject     = cursor.getString(1);
        String sLocation = cursor.getString(7);
		lAlarmTimeTrue = cursor.getLong(8);
		String sRecurrence = cursor.getString(21);
		long lPrivate = cursor.getLong(14);
		lStartTime = cursor.getLong(4);
		
		if (lStartTime == 0) lStartTime = cursor.getLong(13);
		
		String sMultiCategory = cursor.getString(9);
		lDateClosed = cursor.getLong(18);
        
        cTime.setTimeInMillis(lAlarmTimeTrue);
		cTime.set(Calendar.HOUR_OF_DAY, 0);
		cTime.set(Calendar.MINUTE, 0);
		cTime.set(Calendar.SECOND, 0);
		cTime.set(Calendar.MILLISECOND, 0);
		
        // Same remake rule as addInternalEventAlarm, keyed on the task ID. A row that is not
        // scheduled, or whose recorded schedule time is earlier than the new alarm time, is
        // deleted along with its AlarmManager entry and then re-inserted.
        if (AlarmBroadcast.isNotification41Style(m_cContext))
        {
        	alarmID = this.getAlarmIDByTaskID(lID);
        	
        	// If the alarm exists, but isn't marked as scheduled alarm, or marked scheduled for different time, remake
    		if (alarmID != 0 && (!isScheduledAlarm41(alarmID, lAlarmTimeTrue)))
    		{
    			if (m_hashScheduledAlarms41.get(Long.valueOf(alarmID)) == null)
    			{
    				Log.d(TAG, "Alarm has id but not scheduled, remaking alarm [" + lAlarmTimeTrue + "] [ID=" + alarmID + "]");
    			}
    			else
    			{
    				Log.d(TAG, "Alarm already exists, but scheduled for different time, remaking [" + lAlarmTimeTrue + " vs " + m_hashScheduledAlarms41.get(Long.valueOf(alarmID)) + "] [ID=" + alarmID + "]");
    			}
    			
    			deleteAlarm(alarmID);
    			alarmID = 0;
    		}
        }
	    
   		// A task is skipped only when all three hold: it has a closed date, its alarm is more than
   		// a week old, and it was closed more than fifteen minutes ago. Example: closed two days
   		// ago with an alarm ten days ago, it is skipped. Closed five minutes ago, it is kept. An
   		// open task, with closed date 0, is kept however old its alarm.
   		if (lDateClosed > 0 &&
   			lAlarmTimeTrue < lThreshold &&
   			lDateClosed    < lClosedThreshold)
		{
			Log.d(TAG, "addTaskAlarm() Skipping alarm, over 1 week old and not modified in last 15 minutes");
			return 0;
		}
   		
   		values.put(AlarmEntry.NAME, sSubject);
   		values.put(AlarmEntry.LOCATION, sLocation);
   		values.put(AlarmEntry.ALARM_TIME, lAlarmTimeTrue);
   		values.put(AlarmEntry.PARENTID, lID);
   		values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_ACTIVE);
   		values.put(AlarmEntry.RECORD_TYPE, (short) 3);
   		values.put(AlarmEntry.PRIVATE, lPrivate);
   		values.put(AlarmEntry.START_TIME, lStartTime);
   		values.put(AlarmEntry.ALARM_SOUND_URI, sAlarmSoundUri);
   		values.put(AlarmEntry.ALLDAY, 1);
   		values.put(AlarmEntry.DISPLAYDAY, cTime.getTimeInMillis());
   		values.put(AlarmEntry.MULTICATEGORY, sMultiCategory);
   		
		if (sRecurrence != null && sRecurrence.trim().length() > 0) values.put(AlarmEntry.ISRECURRING, 1);
   		
   		// With an existing row, an alarm time of 0 deletes the row and returns 0, and a failed
   		// update also returns 0. Without an existing row, the task is inserted even when its alarm
   		// time is 0.
   		if (alarmID > 0)
		{
   			if (lAlarmTimeTrue == 0)
   			{
   				deleteAlarm(alarmID);
   			}
   			else if (updateAlarm(alarmID, values))
			{
				return alarmID;
			}
		}
   		else
		{
			return addAlarm(values);
		}

		return 0;
    }

    // Apply alarm changes (dismiss, snooze, complete) stored in the alarm table to the main database
    public boolean updateDatabaseAlarms(ClSqlDatabase db)
    {
    	// Replays every row whose MODIFIED is above 0, which the null-database paths of dismiss,
    	// snooze and complete set. With a valid db, dismiss and complete delete the row and snooze
    	// sets MODIFIED back to 0, so each row is replayed once. Rows whose status has no action
    	// just get MODIFIED cleared. Returns false for a closed database, a null db or any
    	// exception.
    	boolean       bReturn    = true;
    	Cursor        cursor     = null;
    	ContentValues values     = new ContentValues();
		long          lID        = 0;
        int           iStatus    = 0;
		long          lAlarmTime = 0;
		long          lParentID  = 0;
		long          lParentID2 = 0;
		int           iRecordType = 0;
		boolean       bIsRecurring = false;
		long          lLastSnooze = 0;
    	
    	if (m_cDB == null)
		{
		    Log.d(TAG, "updateDatabaseAlarms() - No DB available");
		    return false;
		}
    	if (db == null)
		{
		    Log.e(TAG, "updateDatabaseAlarms() - ClSqlDatabase invalid");
		    return false;
		}

	    try
		{
			Log.d(TAG, "updateDatabaseAlarms()");
			
			String sWhere = AlarmDatabase.AlarmEntry.MODIFIED + ">?";
			String[] asFields = AlarmDatabase.AlarmEntry.FIELDS_ALL;
			String[] asWhereArgs = new String[] {"0"};
			
			db.beginTransaction("updateDatabaseAlarms()");
			
    		cursor = getAlarms(asFields, sWhere, asWhereArgs, null);
    		if (cursor != null)
    		{
    		    for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext())
                {
            		lID          = cursor.getLong(AlarmEntry.COL_ID);
                    iStatus      = cursor.getInt(AlarmEntry.COL_STATUS);
               		lAlarmTime   = cursor.getLong(AlarmEntry.COL_ALARM_TIME);
               		lParentID    = cursor.getLong(AlarmEntry.COL_PARENTID);
               		lParentID2   = cursor.getLong(AlarmEntry.COL_PARENTID2);
               		iRecordType  = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
               		bIsRecurring = (cursor.getInt(AlarmEntry.COL_ISRECURRING) == 1);
               		lLastSnooze  = cursor.getLong(AlarmEntry.COL_LAST_SNOOZE);
                	
               		// Only record types 2 and 3 are handled. Any other type is logged and keeps
               		// MODIFIED set, so it is selected again on the next replay.
               		if (iRecordType == 2)
                    {
               			if (iStatus == AlarmEntry.STATUS_DISMISSED)
               			{
               				dismissEvent(db, lID, lParentID, lParentID2, bIsRecurring);
               			}
               			else if (iStatus == AlarmEntry.STATUS_SNOOZED)
               			{
               				// The stored row holds ALARM_TIME as the snooze moment plus
               				// LAST_SNOOZE, so subtracting gives the moment snooze was pressed.
               				// Example: snoozed at 10:00 for 300,000 ms, the row stores 10:05 and
               				// 300,000, and 10:00 is passed on. snoozeEvent still counts the new
               				// ring time from the moment of this replay.
               				snoozeEvent(db, lID, lParentID, lParentID2, lLastSnooze, lAlarmTime - lLastSnooze);               				
               			}
               			else
               			{
               				// Active rows with a MODIFIED stamp only need the stamp cleared, so
               				// they are not selected again.
               				values.clear();
                            values.put(AlarmEntry.MODIFIED, 0);
                            updateAlarm(lID, values);
               			}
                    }
               		else if (iRecordType == 3)
                    {
               			if (iStatus == AlarmEntry.STATUS_DISMISSED)
                		{
               				dismissTask(db, lID, lParentID);
                		}
               			else if (iStatus == AlarmEntry.STATUS_SNOOZED)
                		{
               				// The task replay passes only the snooze length, so snoozeTask counts
               				// the new time from now, not from when snooze was pressed.
               				snoozeTask(db, lID, lParentID, lLastSnooze);  
                		}
               			else if (iStatus == AlarmEntry.STATUS_COMPLETED)
                		{
               				completeTask(db, lID, lParentID, null); 
                		}
               			else
               			{
							values.clear();
							values.put(AlarmEntry.MODIFIED, 0);
							updateAlarm(lID, values);
               			}
                    }
               		else Log.d(TAG, "updateDatabaseAlarm() - Unsupported alarm type: " + iRecordType);
                }
    			cursor.close();
    			cursor = null;
    		}
			
			db.endTransaction();
		}
	    catch (Exception e)
		{
		    Log.e(TAG, "updateDatabaseAlarms()", e);
		    bReturn = false;
		}

		return bReturn;
    }
    
    /**
     * Dismisses an event alarm by row ID alone, taking the parent IDs and recurrence flag from the
     * row and using App.DB as the main database. Returns false when the row is missing.
     */
    public boolean dismissEvent(long alarmID)
    {
    	Cursor cursor = this.getAlarmByID(alarmID);
    	
    	boolean result = false;
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			long parentID = cursor.getLong(AlarmEntry.COL_PARENTID);
    			long parentID2 = cursor.getLong(AlarmEntry.COL_PARENTID2);
    			long isRecurring = cursor.getLong(AlarmEntry.COL_ISRECURRING);
    			boolean bIsRecurring = isRecurring == 1;
    			
    			result = dismissEvent(App.DB, alarmID, parentID, parentID2, bIsRecurring);
    		}
    		else
    		{
    			Log.d(TAG, "dismissEvent(" + alarmID + ") failed, record not found");
    		}
    		
    		cursor.close();
    	}
    	
    	return result;
    }
    
	/**
	 * Works out whether the event recurs before dismissing it. The alarm row's ISRECURRING is used
	 * first. Only when that row is missing is the main event's recurrence text at position 11
	 * checked, where any non-blank text counts as recurring. With neither available, the event is
	 * treated as non-recurring.
	 */
	public boolean dismissEvent(ClSqlDatabase db, long alarmID, long parentID, long parentID2)
    {
    	boolean bIsRecurring = false;
    	
    	boolean bCursorFound = false;
    	
    	Cursor cursor = this.getAlarmByID(alarmID);
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			long lIsRecurring = cursor.getLong(AlarmEntry.COL_ISRECURRING);
    			bIsRecurring = lIsRecurring == 1;
    			bCursorFound = true;
    		}
    		
    		cursor.close();
    	}
    	
    	if (!bCursorFound)
    	{
	    	if (parentID != 0 && db != null)
	    	{
	    		Cursor eventCursor = db.getEvent(parentID);
	    		if (eventCursor != null)
	    		{
	    			if (eventCursor.moveToFirst())
	    			{
	    	    		String recurrence = eventCursor.getString(11);
	    	    		bIsRecurring = (recurrence != null && recurrence.trim().length() > 0);
	    			}
	    			
	    			eventCursor.close();
	    		}
	    	}
    	}
	    
    	return dismissEvent(db, alarmID, parentID, parentID2, bIsRecurring);
    }
			
    /**
     * Dismisses one event alarm, first filling missing IDs from each other through the alarm
     * table. With a main database it clears the internal event's alarmInstance. A single event
     * then gets alarmMins -1; a recurring one gets minAlarmTime set to the next instance's alarm
     * time, or 0. Contacts are refreshed and the row is deleted. Without a main database, the row
     * is only marked DISMISSED with MODIFIED stamped.
     */
    public boolean dismissEvent(ClSqlDatabase db, long lAlarmID, long lParentID, long lParentID2, boolean bIsRecurring)
    {
		ContentValues values = new ContentValues();				
		boolean bReturn = false;
    	
		long nextMinAlarmTime = 0;
		
    	try
		{
    		// The internal event lookup runs first, so when both parent IDs are given, the alarm
    		// is the one tied to PARENTID2. Each lookup takes the first matching row.
    		if (lAlarmID == 0 && lParentID2 != 0)
    		{
    			lAlarmID = this.getInternalEventAlarmId(lParentID2);
    		}
    		
    		if (lAlarmID == 0 && lParentID != 0)
    		{
    			lAlarmID = this.getEventAlarmId(lParentID);
    		}
    		
    		if (db != null)
			{
    			// The reverse lookups fill in parent IDs from the alarm row. Both return 0 when
    			// the row is missing, which switches off the matching updates below.
    			if (lParentID2 == 0 && lAlarmID != 0) lParentID2 = this.getInternalEventIdFromAlarmId(lAlarmID);
    			if (lParentID  == 0 && lAlarmID != 0) lParentID  = this.getEventIdFromAlarmId(lAlarmID);
    			
    			Log.d(TAG, "dismissEvent(" + lAlarmID + ", " + lParentID + ", " + lParentID2 + ") dbvalid = " + (db != null));
    			
				logAlarm(TAG, "dismissEvent() (db valid) AlarmID: " + lAlarmID + ", EventID: " + lParentID + ", InternalEventID: " + lParentID2);
				
				if (lParentID2 != 0)
					{
				    values.clear();
				    values.put("alarmInstance", 0);
					db.updateInternalEvent(lParentID2, values);
					}

				if (!bIsRecurring)
				{
					if (lParentID != 0)
					{
					    values.clear();
					    values.put("alarmMins", -1);
						db.updateEvent(lParentID, values);
						db.updateContactNextAction(2, lParentID);
					}
				}
	    		else
	    		{
	    			// lTrueInstance stays 0 when there is no internal event ID or its record is
	    			// not found; minAlarmTime is then written as 0.
	    			long lTrueInstance = 0;
	    			
	    			if (lParentID2 != 0)
	    			{
	    				Cursor cursor3 = db.getInternalEvent(lParentID2);
	    		    	if (cursor3 != null)
	    		    	{
	    		    		if (cursor3.moveToFirst())
	    		    		{
	    		    			lTrueInstance = cursor3.getLong(4);
	    		    		}
	    		    		
	    		    		cursor3.close();
	    		    	}
	    			}
	    	
	    			if (lParentID != 0)
	    			{
	    		    	// Update this event's minimum alarm time column to the next pending instance
		    			if (lTrueInstance != 0)
		    		    {
			    			nextMinAlarmTime = 0;
			    			
			        		// Asks for the internal event that follows lTrueInstance for this
			        		// event. A missing record, or a zero value at position 7, leaves the
			        		// minimum alarm time at 0.
			        		Cursor eventCursor2 = db.getInternalEventNext(lParentID, lTrueInstance);
			        	    if (eventCursor2 != null)
			        	    {
			        	    	if (eventCursor2.moveToFirst())
			        	    	{
			        	    		long nextAlarmInstance = eventCursor2.getLong(7);
			        	    		if (nextAlarmInstance != 0)
			        	    		{
			        	    			nextMinAlarmTime = nextAlarmInstance;
			        	    		}
			        	    	}
			        	    	
			        	    	eventCursor2.close();
			        	    	eventCursor2 = null;
			        	    }
		    		    }
	    		    	
	    		    	values.clear();
	                    values.put("minAlarmTime", nextMinAlarmTime);
		    			if (db.updateEvent(lParentID, values) <= 0)
		    			{
		    				Log.d(TAG, "dismissEvent() failed to updateEvent()");
		    			}
		    			
		    			// Update dependent contacts nextAction field
		    			db.updateContactNextAction(2, lParentID);
	    			}
	    		}
    				
				// The result reflects only the row delete. The main database updates above stand
				// even when this returns false.
				bReturn = deleteAlarm(lAlarmID);
			}
			else
			{
				Log.d(TAG, "dismissEvent(" + lAlarmID + ") dbvalid = " + (db != null));
				
				logAlarm(TAG, "dismissEvent() (db not valid) AlarmID: " + lAlarmID + ", EventID: " + lParentID + ", InternalEventID: " + lParentID2);
				
				// Without a main database, STATUS and a non-zero MODIFIED mark the row for replay.
				// In the 41 style the schedule and notification are dropped now, because the row
				// stays until the replay deletes it.
				if (lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmDatabase.AlarmEntry.STATUS, AlarmDatabase.AlarmEntry.STATUS_DISMISSED);
					values.put(AlarmDatabase.AlarmEntry.MODIFIED, System.currentTimeMillis());
					bReturn = updateAlarm(lAlarmID, values);
					
					if (AlarmBroadcast.isNotification41Style(m_cContext))
					{
						removeAlarm41(m_cContext, lAlarmID);
						AlarmBroadcast.dismissAlarmNotification41(m_cContext, lAlarmID);
					}
				}
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "dismissEvent()", e);
		}
    	
    	return bReturn;
    }
    
	/**
	 * Snoozes an event alarm by row ID for lTime milliseconds, taking the parent IDs from the row
	 * and using App.DB. Returns false when the row is missing.
	 */
	public boolean snoozeEvent(long lAlarmID, long lTime)
	{
    	Cursor cursor = this.getAlarmByID(lAlarmID);
    	
    	boolean result = false;
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			long parentID = cursor.getLong(AlarmEntry.COL_PARENTID);
    			long parentID2 = cursor.getLong(AlarmEntry.COL_PARENTID2);
    			
    			result = snoozeEvent(App.DB, lAlarmID, parentID, parentID2, lTime);
    		}
    		else
    		{
    			Log.d(TAG, "snoozeEvent(" + lAlarmID + ") failed, record not found");
    		}
    		
    		cursor.close();
    	}
    	
    	return result;
	}
	
    // Update associated ContentValues to db, to show that the event has been snoozed
    public boolean snoozeEvent(ClSqlDatabase db, long lAlarmID, long lParentID, long lParentID2, long lTime)
    {
    	// A last snooze time of 0 makes the full overload use the current time.
    	return snoozeEvent(db, lAlarmID, lParentID, lParentID2, lTime, 0);
    }
    
	/**
	 * Moves one event alarm to now plus lTime. In the 41 style its AlarmManager entry and
	 * notification are removed first, on both paths. With a main database it updates the internal
	 * event's alarmInstance, the event's lastSnooze and lastSnoozeTime, and the row's time, and
	 * clears MODIFIED. Without one, the row is marked SNOOZED with the new time and length for
	 * updateDatabaseAlarms.
	 */
	public boolean snoozeEvent(ClSqlDatabase db, long lAlarmID, long lParentID, long lParentID2, long lTime, long lLastSnoozeTime)
    {
		ContentValues values = new ContentValues();				
		boolean       bReturn    = false;
		long          alarmTime = 0;
		long lLastSnoozeTime2 = 0;

    	try
		{
    		alarmTime = System.currentTimeMillis() + lTime;
    		// alarmTime minus lTime is the current time read just above. Example: at 10:00 with
    		// lTime 300,000, alarmTime is 10:05 and the last snooze time is 10:00, unless a
    		// non-zero value was passed.
    		lLastSnoozeTime2 = (lLastSnoozeTime != 0) ? lLastSnoozeTime : alarmTime - lTime;
    		
    		if (lAlarmID == 0 && lParentID2 != 0)
    		{
    			lAlarmID = this.getInternalEventAlarmId(lParentID2);
    		}
    		
    		if (lAlarmID == 0 && lParentID != 0)
    		{
    			lAlarmID = this.getEventAlarmId(lParentID);
    		}
    		
    		if (AlarmBroadcast.isNotification41Style(m_cContext))
            {
            	removeAlarm41(m_cContext, lAlarmID);
            	AlarmBroadcast.dismissAlarmNotification41(m_cContext, lAlarmID);
            }
    		
    		if (db != null)
			{
    			if (lParentID2 == 0 && lAlarmID != 0) lParentID2 = this.getInternalEventIdFromAlarmId(lAlarmID);
    			if (lParentID  == 0 && lAlarmID != 0) lParentID  = this.getEventIdFromAlarmId(lAlarmID);
    			
    			Log.d(TAG, "snoozeEvent(" + lAlarmID + ", " + lParentID + ", " + lParentID2 + ") dbvalid = " + (db != null));

				logAlarm(TAG, "snoozeEvent() (db valid) AlarmID: " + lAlarmID + ", EventID: " + lParentID + ", InternalEventID: " + lParentID2);
				
				if (lParentID2 != 0)
				{
				    values.clear();
				    values.put("alarmInstance", alarmTime);
					db.updateInternalEvent(lParentID2, values);
				}

				if (lParentID != 0)
				{
				    values.clear();
				    values.put("lastSnooze", lTime);
				    values.put("lastSnoozeTime", lLastSnoozeTime2);
					if (db.updateEvent(lParentID, values) <= 0)
	    			{
	    				Log.d(TAG, "snoozeEvent() failed to updateEvent()");
	    			}
					
		        	// Update dependent contacts nextAction field
		        	db.updateContactNextAction(2, lParentID);
				}
				
				// Reached after the main database writes, so a missing row still leaves the event
				// snoozed there while this returns false.
				if (lAlarmID == 0) return false;
				
			    values.clear();
			    values.put(AlarmEntry.ALARM_TIME, alarmTime);
			    values.put(AlarmEntry.MODIFIED, 0);
				return updateAlarm(lAlarmID, values);
			}
			else
			{
		    	Log.d(TAG, "snoozeEvent(" + lAlarmID + ") dbvalid = " + (db != null));
		    
			    logAlarm(TAG, "snoozeEvent() (db not valid) AlarmID: " + lAlarmID + ", EventID: " + lParentID + ", InternalEventID: " + lParentID2);

			    if (lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmDatabase.AlarmEntry.STATUS, AlarmDatabase.AlarmEntry.STATUS_SNOOZED);
					values.put(AlarmDatabase.AlarmEntry.ALARM_TIME, alarmTime);
					values.put(AlarmDatabase.AlarmEntry.LAST_SNOOZE, lTime);
					values.put(AlarmDatabase.AlarmEntry.MODIFIED, System.currentTimeMillis());
					return updateAlarm(lAlarmID, values);
				}
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "snoozeEvent()", e);
		}
    	
    	return bReturn;
    }

    // Update associated records in db, to show that the task has been dismissed
    public boolean dismissTask(long lAlarmID)
    {
    	// Returns false when the row is missing. Otherwise the parent task ID comes from the row,
    	// and App.DB serves as the main database.
    	Cursor cursor = this.getAlarmByID(lAlarmID);
    	
    	boolean result = false;
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			long parentID = cursor.getLong(AlarmEntry.COL_PARENTID);
    			
    			result = dismissTask(App.DB, lAlarmID, parentID);
    		}
    		else
    		{
    			Log.d(TAG, "dismissTask(" + lAlarmID + ") failed, record not found");
    		}
    		
    		cursor.close();
    	}
    	
    	return result;
    }
    
    // Update associated records in db, to show that the task has been dismissed
    public boolean dismissTask(ClSqlDatabase db, long lAlarmID, long lParentID)
    {
		// With a main database, clears the task's alarmDateTime, refreshes contacts and deletes
		// the row. Recurrence and start time are read from the alarm row before the delete because
		// they decide whether originalAlarm is cleared too. Without one, the row is marked
		// DISMISSED with MODIFIED stamped, and in the 41 style its schedule and notification are
		// removed at once.
		ContentValues	values    = new ContentValues();
		boolean         bReturn   = false;
    	
    	try
		{
    		if (lAlarmID == 0 && lParentID != 0)
    		{
    			lAlarmID = this.getTaskAlarmId(lParentID);
    		}

    		if (db != null)
			{
    			if (lParentID == 0 && lAlarmID != 0) lParentID = this.getTaskIdFromAlarmId(lAlarmID);
    			
    			long lStartTime = 0;
    			boolean bIsRecurring = false;
    			
    			if (lAlarmID != 0)
    			{
    				Cursor cursor = this.getAlarmByID(lAlarmID);
    				if (cursor != null)
    				{
    					if (cursor.moveToFirst())
    					{
    						long lIsRecurring = cursor.getLong(AlarmEntry.COL_ISRECURRING);
    						bIsRecurring      = ((lIsRecurring == 1) ? true : false);
    						lStartTime        = cursor.getLong(AlarmEntry.COL_START_TIME);	
    					}
    					
    					cursor.close();
    				}
    			}
    					
    			Log.d(TAG, "dismissTask(" + lAlarmID + ", " + lParentID + ") dbvalid = " + (db != null));

				logAlarm(TAG, "dismissTask() (db valid) AlarmID: " + lAlarmID + ", TaskID: " + lParentID);

				if (lParentID != 0)
				{
				    values.clear();
				    values.put("alarmDateTime", 0);
				    // originalAlarm is cleared only for a non-recurring task with no start time.
				    // Example: a one-off task with start time 0 loses both fields, while a
				    // recurring task, or one with a start time, keeps originalAlarm. When the
				    // alarm row was missing, both values keep their defaults, so originalAlarm is
				    // cleared.
				    if (!bIsRecurring && (lStartTime == 0)) values.put("originalAlarm", 0);
					if (db.updateTask(lParentID, values) <= 0)
	    			{
	    				Log.d(TAG, "dismissTask() failed to updateTask()");
	    			}
					
		        	// Update dependent contacts nextAction field
		        	db.updateContactNextAction(3, lParentID);
				}

				// bReturn stays false when no alarm row was found, even though the task itself was
				// updated.
				if (lAlarmID != 0)
					bReturn = deleteAlarm(lAlarmID);
			}
			else
			{
    			Log.d(TAG, "dismissTask(" + lAlarmID + ") dbvalid = " + (db != null));
    				
				logAlarm(TAG, "dismissTask() (db not valid) AlarmID: " + lAlarmID + ", TaskID: " + lParentID);

				if (lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmDatabase.AlarmEntry.STATUS, AlarmDatabase.AlarmEntry.STATUS_DISMISSED);
					values.put(AlarmDatabase.AlarmEntry.MODIFIED, System.currentTimeMillis());
					bReturn = updateAlarm(lAlarmID, values);
					
					if (AlarmBroadcast.isNotification41Style(m_cContext))
					{
						removeAlarm41(m_cContext, lAlarmID);
						AlarmBroadcast.dismissAlarmNotification41(m_cContext, lAlarmID);
					}
				}
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "dismissTask()", e);
		}

    	return bReturn;
    }
    
    public boolean snoozeTask(long lAlarmID, long lTime)
	{
    	// A true time of 0 makes the full overload compute now plus lTime.
    	return snoozeTask(lAlarmID, lTime, 0);
	}
    
    /**
     * Snoozes a task alarm by row ID, with an optional explicit new time lTimeTrue. The task ID
     * comes from the row and App.DB is used. Returns false when the row is missing.
     */
    public boolean snoozeTask(long lAlarmID, long lTime, long lTimeTrue)
	{
    	Cursor cursor = this.getAlarmByID(lAlarmID);
    	
    	boolean result = false;
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			long lParentID   = cursor.getLong(AlarmEntry.COL_PARENTID);
    			
    			result = snoozeTask(App.DB, lAlarmID, lParentID, lTime, lTimeTrue);
    		}
    		else
    		{
    			Log.d(TAG, "snoozeTask(" + lAlarmID + ") failed, record not found");
    		}
    		
    		cursor.close();
    	}
    	
    	return result;
	}
    
    public boolean snoozeTask(ClSqlDatabase db, long lAlarmID, long lParentID, long lTime)
    {
    	// Fixes the new time at now plus lTime before delegating.
    	return snoozeTask(db, lAlarmID, lParentID, lTime, System.currentTimeMillis() + lTime);
    }
    
    // Update associated records in db, to show that the task has been snoozed
    public boolean snoozeTask(ClSqlDatabase db, long lAlarmID, long lParentID, long lTime, long lTimeTrue)
    {
		// Moves one task alarm to lTimeTrue. In the 41 style the current schedule and notification
		// are removed first. With a main database, the task gets alarmDateTime and lastSnooze, and
		// the row gets the new time with MODIFIED cleared. Without one, the row is marked SNOOZED
		// with the time and length for updateDatabaseAlarms. The result is that of the row update.
		ContentValues	values    = new ContentValues();
		boolean         bReturn   = false;

		// Example: lTime 600,000 at 10:00 with no true time gives 10:10.
		if (lTimeTrue == 0) lTimeTrue = System.currentTimeMillis() + lTime;
		
    	try
		{
    		if (lAlarmID == 0 && lParentID != 0)
    		{
    			lAlarmID = this.getTaskAlarmId(lParentID);
    		}
    		
    		if (AlarmBroadcast.isNotification41Style(m_cContext))
            {
            	removeAlarm41(m_cContext, lAlarmID);
            	AlarmBroadcast.dismissAlarmNotification41(m_cContext, lAlarmID);
            }

    		if (db != null)
			{
    			if (lParentID == 0 && lAlarmID != 0) lParentID = this.getTaskIdFromAlarmId(lAlarmID);
    			
    			Log.d(TAG, "snoozeTask(" + lAlarmID + ", " + lParentID + ") dbvalid = " + (db == null ? false : true));
    			
				logAlarm(TAG, "snoozeTask() (db valid) AlarmID: " + lAlarmID + ", TaskID: " + lParentID);

				if (lParentID != 0)
				{
				    values.clear();
				    values.put("alarmDateTime", lTimeTrue);
				    values.put("lastSnooze", lTime);
					if (db.updateTask(lParentID, values) <= 0)
	    			{
	    				Log.d(TAG, "snoozeTask() failed to updateTask()");
	    			}
					
		        	// Update dependent contacts nextAction field
		        	db.updateContactNextAction(3, lParentID);
				}

				if (lAlarmID != 0)
				{
				    values.clear();
				    values.put(AlarmDatabase.AlarmEntry.MODIFIED, 0);
				    values.put(AlarmDatabase.AlarmEntry.ALARM_TIME, lTimeTrue);
					bReturn = updateAlarm(lAlarmID, values);
				}
			}
			else
			{
    			Log.d(TAG, "snoozeTask(" + lAlarmID + ") dbvalid = " + (db != null));
    				
				logAlarm(TAG, "snoozeTask() (db not valid) AlarmID: " + lAlarmID + ", TaskID: " + lParentID);

				if (lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmDatabase.AlarmEntry.STATUS, AlarmDatabase.AlarmEntry.STATUS_SNOOZED);
					values.put(AlarmDatabase.AlarmEntry.ALARM_TIME, lTimeTrue);
					values.put(AlarmDatabase.AlarmEntry.LAST_SNOOZE, lTime);
					values.put(AlarmDatabase.AlarmEntry.MODIFIED, System.currentTimeMillis());
					bReturn = updateAlarm(lAlarmID, values);
				}
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "snoozeTask()", e);
		}

    	return bReturn;
    }
    
    /**
     * Completes the task behind an alarm. With a main database it calls db.completeTask, refreshes
     * contacts and deletes the row; in the 41 style the delete also cancels the schedule and
     * notification. Without one, the row is marked COMPLETED with MODIFIED stamped, so
     * updateDatabaseAlarms completes it later with null completion text.
     */
    public boolean completeTask(ClSqlDatabase db, long lAlarmID, long lParentID, String sCompletion)
    {
		ContentValues	values    = new ContentValues();
		boolean         bReturn   = false;
    	
    	try
		{
    		if (lAlarmID == 0 && lParentID != 0)
    		{
    			lAlarmID = this.getTaskAlarmId(lParentID);
    		}
    		
    		if (db != null)
			{
    			if (lParentID == 0 && lAlarmID != 0) lParentID = this.getTaskIdFromAlarmId(lAlarmID);
    			
    			Log.d(TAG, "completeTask(" + lAlarmID + ", " + lParentID + ") dbvalid = " + (db != null));
    			
				logAlarm(TAG, "completeTask() (db valid) AlarmID: " + lAlarmID + ", TaskID: " + lParentID);

				db.completeTask(lParentID, true, sCompletion);
				
	        	// Update dependent contacts nextAction field
	        	db.updateContactNextAction(3, lParentID);
				
				bReturn = deleteAlarm(lAlarmID);
			}
			else
			{
    			Log.d(TAG, "completeTask(" + lAlarmID + ") dbvalid = " + (db != null));
    				
				logAlarm(TAG, "completeTask() (db not valid) AlarmID: " + lAlarmID + ", TaskID: " + lParentID);
    			
				values.clear();
				values.put(AlarmDatabase.AlarmEntry.STATUS, AlarmDatabase.AlarmEntry.STATUS_COMPLETED);
				values.put(AlarmDatabase.AlarmEntry.MODIFIED, System.currentTimeMillis());
				bReturn = updateAlarm(lAlarmID, values);
				
				if (AlarmBroadcast.isNotification41Style(m_cContext))
	            {
	            	removeAlarm41(m_cContext, lAlarmID);
	            	AlarmBroadcast.dismissAlarmNotification41(m_cContext, lAlarmID);
	            }
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "completeTask()", e);
		}
    	
    	return bReturn;
    }

    /**
     * Returns a cursor over the row with this _id, or null for ID 0, because getAlarm with all
     * keys zero would return the whole table.
     */
    public Cursor getAlarmByID(long lID)
    {
    	if (lID == 0) return null;
    	
    	// Pass in 0 for type, since we only have the ID
    	return getAlarm(lID, 0, 0, 0);
	}
    
    /**
     * PARENTID holds event IDs for type 2 rows and task IDs for type 3 rows, so each parent lookup
     * also filters on record type.
     */
    private Cursor getAlarmByEventID(long lParentID)
    {
    	if (lParentID == 0) return null;
    	
    	return getAlarm(0, lParentID, 0, 2);
    }
	
    public Cursor getAlarmByInternalEventID(long lParentID2)
	{
		if (lParentID2 == 0) return null;
		
		return getAlarm(0, 0, lParentID2, 2);
	}
    
    public Cursor getAlarmByTaskID(long lParentID)
	{
    	if (lParentID == 0) return null;
    	
		return getAlarm(0, lParentID, 0, 3);
	}
    
    /**
     * Returns the _id of the first matching row, or 0 when there is none. There is no ORDER BY, so
     * among duplicates SQLite decides which row comes first.
     */
    public long getAlarmIDByEventID(long parentID)
    {
    	long alarmID = 0;
    	
    	Cursor cursor = this.getAlarmByEventID(parentID);
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			alarmID = cursor.getLong(AlarmEntry.COL_ID);
    		}
    		
    		cursor.close();
    	}
    	
    	return alarmID;
    }
    
    /**
     * Same as getAlarmIDByEventID, keyed on PARENTID2 of event rows.
     */
    public long getAlarmIDByInternalEventID(long parentID2)
    {
    	long alarmID = 0;
    	
    	Cursor cursor = this.getAlarmByInternalEventID(parentID2);
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			alarmID = cursor.getLong(AlarmEntry.COL_ID);
    		}
    		
    		cursor.close();
    	}
    	
    	return alarmID;
    }
    
    /**
     * Same as getAlarmIDByEventID, restricted to task rows.
     */
    public long getAlarmIDByTaskID(long parentID)
    {
    	long alarmID = 0;
    	
    	Cursor cursor = this.getAlarmByTaskID(parentID);
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			alarmID = cursor.getLong(AlarmEntry.COL_ID);
    		}
    		
    		cursor.close();
    	}
    	
    	return alarmID;
    }
    
	/**
	 * Builds the WHERE clause from the first non-zero key, in the order row ID, parent ID,
	 * internal parent ID, and returns every column. type is used only with a parent key. With all
	 * three keys 0, sWhere stays null and the whole table comes back, which is why the public
	 * wrappers reject 0. Example: getAlarm(0, 0, 5, 2) selects rows with PARENTID2 5 and
	 * RECORD_TYPE 2.
	 */
	protected Cursor getAlarm(long lID, long lParentID, long lParentID2, int type)
	{
		Cursor      cReturn   = null;
		String      sWhere    = null;
		String[]    asWhere   = null;
		
		try
		{
			if (lID != 0)
			{
				asWhere = new String[] {Long.toString(lID)};
				sWhere  = AlarmEntry.ID + "=?";
			}
			else if (lParentID != 0)
			{
				sWhere  = AlarmEntry.PARENTID + "=? AND " + AlarmEntry.RECORD_TYPE + "=?";
				
				asWhere = new String[] {Long.toString(lParentID), Integer.toString(type)};
			}
			else if (lParentID2 != 0)
			{
				sWhere  = AlarmEntry.PARENTID2 + "=? AND " + AlarmEntry.RECORD_TYPE + "=?";
				
				asWhere = new String[] {Long.toString(lParentID2), Integer.toString(type)};
			}
			
			cReturn = getAlarms(AlarmEntry.FIELDS_ALL, sWhere, asWhere, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "getAlarm()", e);
		}
	
		return cReturn;
	}

    /**
     * Same lookup as getAlarmIDByEventID, but exceptions are caught and logged, so a failure
     * returns 0.
     */
    public long getEventAlarmId(long parentID)
    {
    	long alarmID = 0;
    	
    	try
		{
			Cursor cursor = this.getAlarmByEventID(parentID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					alarmID = cursor.getLong(AlarmEntry.COL_ID);
				}
				
				cursor.close();
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "getEventAlarmId()", e);
		}
    	
    	return alarmID;
    }

	/**
	 * Internal event variant of getEventAlarmId; exceptions give 0.
	 */
	public long getInternalEventAlarmId(long parentID2)
	{
		long alarmID = 0;
    	
    	try
		{
			Cursor cursor = this.getAlarmByInternalEventID(parentID2);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					alarmID = cursor.getLong(AlarmEntry.COL_ID);
				}
				
				cursor.close();
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "getInternalEventAlarmId()", e);
		}
    	
    	return alarmID;
    }

    /**
     * Task variant of getEventAlarmId; exceptions give 0.
     */
    public long getTaskAlarmId(long parentID)
    {
    	long alarmID = 0;
    	
    	try
		{
			Cursor cursor = this.getAlarmByTaskID(parentID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					alarmID = cursor.getLong(AlarmEntry.COL_ID);
				}
				
				cursor.close();
			}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "getTaskAlarmId()", e);
		}
    	
    	return alarmID;
    }

    /**
     * Reads PARENTID, which holds the task ID for task rows. Returns 0 when the row is missing or
     * the ID is 0.
     */
    public long getTaskIdFromAlarmId(long lID)
    {
    	long lParentID = 0;
    	
		Cursor cAlarm = getAlarmByID(lID);
		if (cAlarm != null)
		{
			if (cAlarm.moveToFirst())
			{
				lParentID = cAlarm.getLong(AlarmEntry.COL_PARENTID);
			}
			
			cAlarm.close();
			cAlarm = null;
		}
		
		return lParentID;
    }

    /**
     * Same PARENTID read as getTaskIdFromAlarmId; for event rows that column holds the event ID.
     */
    public long getEventIdFromAlarmId(long lID)
    {
    	long lParentID = 0;

		Cursor cAlarm = getAlarmByID(lID);
		if (cAlarm != null)
		{
		    if (cAlarm.moveToFirst())
		    {
		    	lParentID = cAlarm.getLong(AlarmEntry.COL_PARENTID);
		    }
		    
		    cAlarm.close();
			cAlarm = null;
		}
		
		return lParentID;
    }

    /**
     * Reads PARENTID2, the internal event ID. Task rows give 0.
     */
    public long getInternalEventIdFromAlarmId(long lID)
    {
    	long lParentID2 = 0;
    	
		Cursor cAlarm = getAlarmByID(lID);
		if (cAlarm != null)
		{
			if (cAlarm.moveToFirst())
			{
				lParentID2 = cAlarm.getLong(AlarmEntry.COL_PARENTID2);
			}
			
			cAlarm.close();
			cAlarm = null;
		}
		
		return lParentID2;
    }

    /**
     * Schedules the table's live rows earliest first, one AlarmManager entry each, with at most
     * getNotificationMax entries per record type. It first refreshes the time-adjustment flag and
     * lets validateAlarmTable rebuild a stale table. A row already covered by a schedule or a
     * visible notification is left alone, but it still takes a slot in its type's count.
     */
    protected void setAlarms41()
	{
		Cursor       cursor = null;
		long         lPersistent =         App.getPrefLong(m_cContext, "calendarAlarmInsistent",         1);
		long         lPersistentInterval = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 1000 * 60);
		ClxSimpleDateFormat dateFormat    = ClxSimpleDateFormat.getDateTimeFormatCL(m_cContext);
		int          iNotificationMax  = AlarmBroadcast.getNotificationMax(m_cContext);
		
		try
		{
			Log.d(TAG, "setAlarms41()");
			
			m_bUseAlarmTimeAdjustment = App.getPrefLong(m_cContext, "alarmTimeCompensation", 0) == 1;
			long lNow = System.currentTimeMillis();
			
			validateAlarmTable();
			
			// With persistence off, each alarm is given an interval of 0.
			if (lPersistent == 0) lPersistentInterval = 0;
			
			int eventAlarmCount = getAlarmCount(2, lNow);
			int taskAlarmCount  = getAlarmCount(3, lNow);
			
			String sWhere = AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?";
			String[] asWhereArgs = new String[] {Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
			String sSort = AlarmEntry.ALARM_TIME + " ASC";
			
			cursor = getAlarms(AlarmEntry.FIELDS_ALL, sWhere, asWhereArgs, sSort);
			if (cursor == null) 
			{
				Log.d(TAG, "Unable to load alarm cursor");
				return;
			}
			
			int count = cursor.getCount();
			Log.d(TAG, "Alarm count in db: " + count);
			
			int iEventCount = 0;
			int iTaskCount  = 0;
			
			for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext())
			{
				long alarmTime = cursor.getLong(AlarmEntry.COL_ALARM_TIME);
				long alarmID = cursor.getLong(AlarmEntry.COL_ID);
				String desc = cursor.getString(AlarmEntry.COL_NAME);
				long parentID = cursor.getLong(AlarmEntry.COL_PARENTID);
				int recordType = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
				boolean bRemakeAlarm = false;
				
				// Remaking applies only with persistence on (preference 1), when a notification
				// for this ID is showing but its covering schedule is gone.
				if (!isScheduledAlarm41(alarmID, alarmTime) && (lPersistent == 1) && AlarmBroadcast.isAlarmNotification41(alarmID))
				{
					bRemakeAlarm = true;
				}
				
				if (bRemakeAlarm)
				{
					Log.d(TAG, "Must reschedule this alarm since it is not scheduled anymore, but notification exists and is persistent");
				}
				
				// Cases: a row scheduled at or after its time goes to the else branch. A row with
				// no schedule and no notification is scheduled. A row with no schedule but a
				// visible notification is scheduled only when remaking; with persistence off it is
				// ignored.
				if ((!isScheduledAlarm41(alarmID, alarmTime) && !AlarmBroadcast.isAlarmNotification41(alarmID)) || bRemakeAlarm)
				{
					// A schedule for this ID with an earlier time than the row is cancelled and
					// dropped from the map before the new one is added.
					if (isScheduledAlarm41(alarmID)) removeAlarm41(m_cContext, alarmID);
					
					if (recordType == 2)
					{
						iEventCount++;
						
						if (iEventCount <= iNotificationMax)
						{
							int             iOverflowTotal = 0;	
							
							// Only the last allowed slot carries an overflow figure, counting
							// itself plus every live alarm of that type beyond the limit. Example:
							// a limit of 5 with 8 live event alarms gives the fifth scheduled
							// alarm 8 - 5 + 1 = 4.
							if (iEventCount == iNotificationMax && eventAlarmCount > iNotificationMax) iOverflowTotal = eventAlarmCount - iNotificationMax + 1;  // Add 1, since this will be one 
							
							Log.d(TAG, "Event Alarm: " + desc + " [" + dateFormat.format(alarmTime) + "] [ID=" + parentID + "] [AlarmID=" + alarmID + "]");
							addAlarm41(m_cContext, recordType, alarmID, alarmTime, lPersistentInterval, iOverflowTotal);
						}
						else
						{
							Log.d(TAG, "Skipping Event Alarm (too many scheduled): " + desc + " [" + dateFormat.format(alarmTime) + "] [ID=" + parentID + "] [AlarmID=" + alarmID + "]");
						}
					}
					else if (recordType == 3)
					{
						iTaskCount++;
						
						if (iTaskCount <= iNotificationMax)
						{
							int             iOverflowTotal = 0;	
							
							if (iTaskCount == iNotificationMax && taskAlarmCount > iNotificationMax) iOverflowTotal = taskAlarmCount - iNotificationMax + 1;  // Add 1, since this will be one 
							
							Log.d(TAG, "Task Alarm: " + desc + " [" + dateFormat.format(alarmTime) + "] [ID=" + parentID + "] [AlarmID=" + alarmID + "]");
							addAlarm41(m_cContext, recordType, alarmID, alarmTime, lPersistentInterval, iOverflowTotal);
						}
						else
						{
							Log.d(TAG, "Skipping Task Alarm (too many scheduled): " + desc + " [" + dateFormat.format(alarmTime) + "] [ID=" + parentID + "] [AlarmID=" + alarmID + "]");
						}
					}
					
					// A counter passes the limit only after one row beyond it has been seen, so
					// the loop stops once both types have overflowed.
					if (iEventCount > iNotificationMax && iTaskCount > iNotificationMax) break;  // Go ahead and break, since we don't have any room ANYWAY
				}
				else
				{
					// Rows that are already scheduled still use a slot, which keeps the per-type
					// limit accurate across calls.
					if (recordType == 2) iEventCount++;
					else if (recordType == 3) iTaskCount++;
					
					String schedString = "";
					
					if (isScheduledAlarm41(alarmID, alarmTime)) schedString += " (scheduled with same time)";
					if (AlarmBroadcast.isAlarmNotification41(alarmID, alarmTime)) schedString += " (notification already visible)";
					
					Log.d(TAG, "Alarm already scheduled, ignoring: " + desc + "[" + dateFormat.format(alarmTime) + "] [ID=" + parentID + "] [AlarmID=" + alarmID + "]" + schedString);
				}
			}
			
			cursor.close();
			cursor = null;
		}
		catch (Exception e)
		{
			Log.e(TAG, "setAlarms41()", e);
		}
	}
	
    public void setNextAlarm()
    {
    	// A minTime of 0 means no lower bound on alarm time, and it lets setNextAlarmEvent and
    	// setNextAlarmTask clear old notifications.
    	setNextAlarm(0);
    }
    
	/**
	 * Legacy scheduler: picks the earliest live event row and the earliest live task row after
	 * minTime and hands each to setNextAlarmEvent or setNextAlarmTask, which keep one AlarmManager
	 * entry per type. The 41 style goes to setAlarms41 instead. With persistence on, the chosen
	 * alarm's details are saved in the static snapshot. Does nothing when calendarAlarmRing is 0.
	 */
	public void setNextAlarm(long minTime) 
	{
		long                    lNow        = System.currentTimeMillis();
		long                    regTime     = 0;
		Cursor                  cursor      = null;
		ClxSimpleDateFormat     dateFormat  = ClxSimpleDateFormat.getDateTimeFormatCL(m_cContext);
		long                    iPersistent         = App.getPrefLong(m_cContext, "calendarAlarmInsistent",         1);
		long                    iPersistentInterval = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 1000 * 60);	// default to 1 minute
		int                     iAlarmCount        = 0;
		boolean                 dismissOld = (minTime == 0);
	    
	    if (iPersistent == 0) iPersistentInterval = 0;

	    if (AlarmBroadcast.isNotification41Style(m_cContext))
	    {
	    	setAlarms41();
	    	return;
	    }
	    
		Log.d(TAG, "setNextAlarm(" + minTime + ") Persistent: " + iPersistent + ", PersistentInterval: " + iPersistentInterval);

		try
		{
			m_bUseAlarmTimeAdjustment = App.getPrefLong(m_cContext, "alarmTimeCompensation", 0) == 1;
			
			long lRing = App.getPrefLong(m_cContext, "calendarAlarmRing", 1);
			if (lRing == 0)
			{
				Log.d(TAG, "DejaOffice Alarms disabled in settings, ignoring alarms");
				return;
			}
			
			String[] asWhereArgs  = null;
			String[] asFields     = AlarmEntry.FIELDS_ALL;
			String   sOrderBy     = AlarmEntry.ALARM_TIME + " ASC";
			String   sWhere       = AlarmEntry.RECORD_TYPE + "=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?";
			// minTime adds a strict ALARM_TIME > minTime condition, so a row exactly at minTime is
			// excluded.
			if (minTime == 0) 
			{
				asWhereArgs = new String[] {Short.toString((short) 2), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
			}
			else
			{
				asWhereArgs = new String[] {Short.toString((short) 2), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED), Long.toString(minTime)};
				sWhere      = AlarmEntry.RECORD_TYPE + "=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.ALARM_TIME + ">?";
			}
			
			String sAlarmSoundUri = null;
			long   lAlarmID = 0;
			
			// Find the next event alarm and schedule it
			//===============================================
			cursor = getAlarms(asFields, sWhere, asWhereArgs, sOrderBy);
			if (cursor != null)
			{
				if (cursor.moveToFirst()) 
				{
					// For event rows, the ID passed on is PARENTID2, the internal event ID that
					// setNextAlarmEvent checks and puts in the intent.
					long	lParentID             = cursor.getLong(AlarmEntry.COL_PARENTID2);
					String	sSubject              = cursor.getString(AlarmEntry.COL_NAME);
					long	lTestAlarm            = cursor.getLong(AlarmEntry.COL_ALARM_TIME);
					String  sLocation             = cursor.getString(AlarmEntry.COL_LOCATION);
					boolean bAnyAlarmsPrivate     = (cursor.getLong(AlarmEntry.COL_PRIVATE) == 1);
					long    lStartTime            = cursor.getLong(AlarmEntry.COL_START_TIME);
					lAlarmID              = cursor.getLong(AlarmEntry.COL_ID);
					sAlarmSoundUri		  = cursor.getString(AlarmEntry.COL_ALARM_SOUND_URI);
					
					// Count alarms that are past due or due at the same time as the first one
					for (boolean bRet = true; bRet && (cursor.getLong(AlarmEntry.COL_ALARM_TIME) < lNow || cursor.getLong(AlarmEntry.COL_ALARM_TIME) == lTestAlarm); bRet = cursor.moveToNext())
					{
						// Example: at 10:00 with rows at 09:30, 09:50, 10:15 and 10:15, the count
						// is 2, since 10:15 is neither past due nor equal to 09:30. Only the first
						// row's fields, read above, are scheduled.
						iAlarmCount++;
						
						Log.d(TAG, "Event Alarm at " + dateFormat.format(cursor.getLong(AlarmEntry.COL_ALARM_TIME)) + ": " + cursor.getString(AlarmEntry.COL_NAME));
					}
			  		
					regTime = lTestAlarm;
				    // A past-due first row is registered for now.
				    if (regTime < lNow) regTime = lNow;

				    // Only a call with a non-zero minTime and persistence on may prefer the
				    // snapshot. If the stored re-ring time is set and earlier than the next row,
				    // the snapshot rings instead, and a stored time already past is pushed to now
				    // plus one interval. Otherwise, and on every call with minTime 0, the next row
				    // becomes the new snapshot at its time plus one interval.
				    if (iPersistentInterval > 0 && minTime > 0)
			    	{
				    	if (m_lPersistentEventTime < regTime && m_lPersistentEventTime != 0)
				    	{
				    		Log.d(TAG, "Using persistent event alarm instead of next scheduled one (" + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentEventTime) + ", " + m_sPersistentEventDescription + ")");
				    		regTime = m_lPersistentEventTime;
				    		setNextAlarmEvent(m_cContext, m_lPersistentEventID, regTime, m_sPersistentEventDescription, m_sPersistentEventLocation, m_iPersistentEventAlarmCount, m_bPersistentEventAnyAlarmsPrivate, dismissOld, lStartTime, lAlarmID, m_sPersistentEventSoundUri);
				    		if (m_lPersistentEventTime <= lNow) m_lPersistentEventTime = (lNow + iPersistentInterval);
				    	}
				    	else
					    {
						    if (iPersistentInterval > 0)
						    {
					    		m_lPersistentEventID           = lParentID;
						    	m_lPersistentEventTime         = regTime + iPersistentInterval;
						    	m_sPersistentEventDescription  = sSubject;
						    	m_sPersistentEventLocation     = sLocation;
						    	m_iPersistentEventAlarmCount   = iAlarmCount;
						    	m_bPersistentEventAnyAlarmsPrivate = bAnyAlarmsPrivate;
						    	m_sPersistentEventSoundUri     = sAlarmSoundUri;
					    		Log.d(TAG, "Storing next persistent event alarm time: " + m_lPersistentEventTime + " (" + m_sPersistentEventDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentEventTime));
						    }
					    	setNextAlarmEvent(m_cContext, lParentID, regTime, sSubject, sLocation, iAlarmCount, bAnyAlarmsPrivate, dismissOld, lStartTime, lAlarmID, sAlarmSoundUri);
					    }
			    	}
				    else
				    {
					    if (iPersistentInterval > 0)
					    {
				    		m_lPersistentEventID           = lParentID;
					    	m_lPersistentEventTime         = regTime + iPersistentInterval;
					    	m_sPersistentEventDescription  = sSubject;
					    	m_sPersistentEventLocation     = sLocation;
					    	m_iPersistentEventAlarmCount   = iAlarmCount;
					    	m_bPersistentEventAnyAlarmsPrivate = bAnyAlarmsPrivate;
					    	m_sPersistentEventSoundUri     = sAlarmSoundUri;
				    		Log.d(TAG, "Storing next persistent event alarm time (2): " + m_lPersistentEventTime + " (" + m_sPersistentEventDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentEventTime));
					    }
				    	setNextAlarmEvent(m_cContext, lParentID, regTime, sSubject, sLocation, iAlarmCount, bAnyAlarmsPrivate, dismissOld, lStartTime, lAlarmID, sAlarmSoundUri);
				    }
			    }
				
				cursor.close();
				cursor = null;
			}

			// Find the next task alarm and schedule it
			//===============================================
			iAlarmCount = 0;
			// The task half repeats the event query with record type 3, reusing the field list and
			// ordering.
			if (minTime == 0) 
			{
				asWhereArgs = new String[] {Short.toString((short) 3), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
			}
			else
			{
				asWhereArgs = new String[] {Short.toString((short) 3), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED), Long.toString(minTime)};
				sWhere      = AlarmEntry.RECORD_TYPE + "=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.ALARM_TIME + ">?";
			}
			
			cursor = App.AlarmDB.getAlarms(asFields, sWhere, asWhereArgs, sOrderBy);
			if (cursor != null)
			{
				if (cursor.moveToFirst()) 
				{
					// Task rows pass PARENTID, the task ID, which setNextAlarmTask checks against
					// App.DB.getTask.
					long	lParentID		  = cursor.getLong(AlarmEntry.COL_PARENTID);
					String  sSubject          = cursor.getString(AlarmEntry.COL_NAME);
					long    lTestAlarm        = cursor.getLong(AlarmEntry.COL_ALARM_TIME);
					String  sLocation         = cursor.getString(AlarmEntry.COL_LOCATION);
					boolean bAnyAlarmsPrivate = (cursor.getLong(AlarmEntry.COL_PRIVATE) == 1);
					long    lStartTime        = cursor.getLong(AlarmEntry.COL_START_TIME);
					lAlarmID          = cursor.getLong(AlarmEntry.COL_ID);
					sAlarmSoundUri    = cursor.getString(AlarmEntry.COL_ALARM_SOUND_URI);
					
					// Count alarms that are past due or due at the same time as the first one
					for (boolean bRet = true; bRet && (cursor.getLong(AlarmEntry.COL_ALARM_TIME) < lNow || cursor.getLong(AlarmEntry.COL_ALARM_TIME) == lTestAlarm); bRet = cursor.moveToNext())
					{
						iAlarmCount++;
						
						Log.d(TAG, "Task Alarm at " + dateFormat.format(cursor.getLong(AlarmEntry.COL_ALARM_TIME)) + ": " + cursor.getString(AlarmEntry.COL_NAME));
					}

					regTime = lTestAlarm;
				    if (regTime < lNow) regTime = lNow;
					
					if (iPersistentInterval > 0 && minTime > 0)
			    	{
						if (m_lPersistentTaskTime < regTime && m_lPersistentTaskTime != 0)
				    	{
				    		Log.d(TAG, "Using persistent task alarm instead of next scheduled one");
				    		regTime = m_lPersistentTaskTime;
				    		setNextAlarmTask(m_cContext, m_lPersistentTaskID, regTime, m_sPersistentTaskDescription, m_sPersistentTaskLocation, m_iPersistentTaskAlarmCount, m_bPersistentTaskAnyAlarmsPrivate, dismissOld, lStartTime, lAlarmID, m_sPersistentTaskSoundUri);
				    		if (m_lPersistentTaskTime <= lNow) m_lPersistentTaskTime = (lNow + iPersistentInterval);
				    	}
						else
						{
				    		m_lPersistentTaskID           = lParentID;
					    	m_lPersistentTaskTime         = regTime + iPersistentInterval;
					    	m_sPersistentTaskDescription  = sSubject;
					    	m_sPersistentTaskLocation     = sLocation;
					    	m_iPersistentTaskAlarmCount   = iAlarmCount;
					    	m_bPersistentTaskAnyAlarmsPrivate = bAnyAlarmsPrivate;
					    	m_sPersistentTaskSoundUri     = sAlarmSoundUri;
					    	Log.d(TAG, "Storing next persistent task alarm time: " + m_lPersistentTaskTime + " (" + m_sPersistentTaskDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentTaskTime));
				    		setNextAlarmTask(m_cContext, lParentID, regTime, sSubject, sLocation, iAlarmCount, bAnyAlarmsPrivate, dismissOld, lStartTime, lAlarmID, sAlarmSoundUri);
						}
			    	}
				    else
				    {
				    	if (iPersistentInterval > 0)
				    	{
					    	m_lPersistentTaskID           = lParentID;
					    	m_lPersistentTaskTime         = regTime + iPersistentInterval;
					    	m_sPersistentTaskDescription  = sSubject;
					    	m_sPersistentTaskLocation     = sLocation;
					    	m_iPersistentTaskAlarmCount   = iAlarmCount;
					    	m_bPersistentTaskAnyAlarmsPrivate = bAnyAlarmsPrivate;
					    	m_sPersistentTaskSoundUri     = sAlarmSoundUri;
				    	}
				    	Log.d(TAG, "Storing next persistent task alarm time: " + m_lPersistentTaskTime + " (" + m_sPersistentTaskDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentTaskTime));
			    		setNextAlarmTask(m_cContext, lParentID, regTime, sSubject, sLocation, iAlarmCount, bAnyAlarmsPrivate, dismissOld, lStartTime, lAlarmID, sAlarmSoundUri);
				    }
			    }
				
				cursor.close();
				cursor = null;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "setNextAlarm()", e);
		}
	}
	
	public static PendingIntent getAlarmIntent(Context context, int recordType, long lAlarmID)
    {
		// Short form with zero extras. PendingIntent matching ignores extras, so this matches the
		// entry created with full extras for the same type and ID, which is all that cancel needs.
		return getAlarmIntent(context, recordType, lAlarmID, 0, 0, 0);
    }
    
    /**
     * Builds the broadcast PendingIntent for one alarm row. The data URI ends with the alarm ID,
     * which keeps each row's PendingIntent distinct although all use request code 0, and the
     * target class differs by type. Parent IDs come from App.AlarmDB and stay 0 when it is null or
     * the row is gone. FLAG_UPDATE_CURRENT replaces the extras of a matching existing
     * PendingIntent.
     */
    public static PendingIntent getAlarmIntent(Context context, int recordType, long lAlarmID, long lAlarmTime, long lPersistentInterval, int iAlarmCount)
    {
    	PendingIntent pendingIntent;
    	Intent        alarmIntent = null;
    	
		if (recordType == 2) 
			alarmIntent = new Intent(context, EventAlarm.class);
		else if (recordType == 3)
			alarmIntent = new Intent(context, TaskAlarm.class);
		
		long lParentID = 0;
		long lParentID2 = 0;
		
		if (App.AlarmDB != null)
		{
			Cursor cursor = App.AlarmDB.getAlarmByID(lAlarmID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					lParentID  = cursor.getLong(AlarmEntry.COL_PARENTID);
					lParentID2 = cursor.getLong(AlarmEntry.COL_PARENTID2);
				}
				
				cursor.close();
			}
		}
		
		alarmIntent.setAction("actionAlarm");
		alarmIntent.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID)));
		alarmIntent.putExtra("extraAlarmID",     lAlarmID);
		alarmIntent.putExtra("extraAlarmType",   recordType);
		alarmIntent.putExtra("extraAlarmTime",   lAlarmTime);
	    alarmIntent.putExtra("extraAlarmPersistent", lPersistentInterval);
	    alarmIntent.putExtra("extraAlarmCount",  iAlarmCount);
	    alarmIntent.putExtra("extraAlarmParentID", lParentID);
	    alarmIntent.putExtra("extraAlarmParentID2", lParentID2);
	    
	    pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    return pendingIntent;
    }

    /**
     * Registers one AlarmManager entry for a row, choosing the call by API level:
     * setExactAndAllowWhileIdle from 23, setExact from 19, set below that. Past-due alarms fire
     * three seconds from now. The map records the row's own time, not the registration time, so
     * isScheduledAlarm41 still matches the row. Example: an alarm for 09:00 handled at 10:00 is
     * registered for 10:00:03 and stored as 09:00.
     */
    public static void addAlarm41(Context context, int recordType, long lAlarmID, long lAlarmTime, long lAlarmInterval, int iAlarmCount)
	{
		long now = System.currentTimeMillis();
		long lRegTime = lAlarmTime;
		
		// Past-due alarms are scheduled 3 seconds from now
		if (lAlarmTime < now) lRegTime = now + (1000 * 3);
		
		try
		{
			PendingIntent pendingIntent = getAlarmIntent(context, recordType, lAlarmID, lRegTime, lAlarmInterval, iAlarmCount);
	        AlarmManager  alarmMgr      = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
	        
	        // Use exact alarms that also fire while idle on API 23 and later
	        if (App.GetSdkVersion() >= 23)
	        {
	        	if (m_bUseRTC) addAlarm60(alarmMgr, AlarmManager.RTC_WAKEUP            , lRegTime + getAlarmTimeAdjustment(), pendingIntent);
				else           addAlarm60(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lRegTime),               pendingIntent);
	        }
	        else if (App.GetSdkVersion() >= 19)  
	        {
				if (m_bUseRTC) addAlarm44(alarmMgr, AlarmManager.RTC_WAKEUP            , lRegTime + getAlarmTimeAdjustment(), pendingIntent);
				else           addAlarm44(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lRegTime),               pendingIntent);
	        }
			else
			{
		        if (m_bUseRTC) alarmMgr.set(AlarmManager.RTC_WAKEUP            , lRegTime + getAlarmTimeAdjustment(), pendingIntent);
				else           alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lRegTime),               pendingIntent);
			}
	        
	        // Storing lAlarmTime rather than lRegTime is what lets a past-due row count as
	        // scheduled on the next setAlarms41 pass.
	        if (m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.put(Long.valueOf(lAlarmID), lAlarmTime);
		}
		catch (Exception e)
		{
			Log.e(TAG, "addAlarm41()", e);
		}
	}
    
    /**
     * Lint is suppressed because addAlarm41 and addAlarmClockCheck call this only on API 19 or
     * later, where setExact exists. Failures are logged, not thrown.
     */
    @SuppressLint("NewApi")
    public static void addAlarm44(AlarmManager alarmMgr, int type, long lRegTime, PendingIntent pendingIntent)
    {
    	try
		{
    		// Exact alarm, only available on API 19 (KitKat) and later
    		alarmMgr.setExact(type, lRegTime, pendingIntent);
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "addAlarm44()", e);
		}
    }
    
    /**
     * Same arrangement for API 23 and setExactAndAllowWhileIdle; failures are logged, not thrown.
     */
    @SuppressLint("NewApi")
    public static void addAlarm60(AlarmManager alarmMgr, int type, long lRegTime, PendingIntent pendingIntent)
    {
    	try
		{
    		// Exact alarm that also fires while idle, only available on API 23 (Marshmallow) and later
    		alarmMgr.setExactAndAllowWhileIdle(type, lRegTime, pendingIntent);
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "addAlarm60()", e);
		}
    }
    
    public static void addAlarmClockCheck(Context context)
	{
    	// Schedules the check 10,000 ms ahead by default.
    	addAlarmClockCheck(context, 1000 * 10);  // default trigger time of 10 seconds
	}
    
    /**
     * Schedules a broadcast to AlarmBroadcast lWait ms ahead, carrying both its planned time and
     * its creation time. It is skipped while time adjustment is off. The data URI is fixed, so a
     * new check replaces a pending one with the same identity.
     */
    public static void addAlarmClockCheck(Context context, long lWait)
	{
	    // Schedules a check alarm at a known time so the alarm clock offset can be verified
    	if (!m_bUseAlarmTimeAdjustment) return;
    	
    	try
		{
	        long lNow = System.currentTimeMillis();
	        long lRegTime = lNow + lWait;
	        
	        Log.d(TAG, "addAlarmClockCheck(" + lWait + ") START");
	        
	        PendingIntent  pendingIntent;
	        Intent         alarmIntent = new Intent(context, AlarmBroadcast.class);
	        AlarmManager   alarmMgr;
	        
	        alarmIntent.setAction("actionAlarmClockCheck");
			alarmIntent.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, "alarmClockCheck"));
			alarmIntent.putExtra("extraAlarmTime",   lRegTime);
			alarmIntent.putExtra("extraAlarmCreatedTime", lNow);
		    pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
		    alarmMgr = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		    Log.d(TAG, "Retrieving AlarmManager");
	        if (App.GetSdkVersion() >= 23)
	        {
	        	if (m_bUseRTC) addAlarm60(alarmMgr, AlarmManager.RTC_WAKEUP            , lRegTime, pendingIntent);
				else           addAlarm60(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lRegTime), pendingIntent);
	        }
	        else if (App.GetSdkVersion() >= 19)  
	        {
				if (m_bUseRTC) addAlarm44(alarmMgr, AlarmManager.RTC_WAKEUP            , lRegTime, pendingIntent);
				else           addAlarm44(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lRegTime), pendingIntent);
	        }
			else
			{
		        if (m_bUseRTC) alarmMgr.set(AlarmManager.RTC_WAKEUP            , lRegTime, pendingIntent);
				else           alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lRegTime), pendingIntent);
			}
		    
		    Log.d(TAG, "addAlarmClockCheck(" + lWait + ") END");
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "addAlarmClockCheck()", e);
		}
	}
    
    /**
     * Cancels a row's entry under both record types, since the caller may not know the type;
     * cancelling an entry that does not exist has no effect. The ID is then dropped from the
     * scheduled map.
     */
    public static void removeAlarm41(Context context, long lAlarmID)
    {
    	Log.d(TAG, "removeAlarm41() removing AlarmID=" + lAlarmID);
    	
		PendingIntent pendingIntentEvent = getAlarmIntent(context, 2, lAlarmID);
		PendingIntent pendingIntentTask  = getAlarmIntent(context, 3, lAlarmID);
    	
        AlarmManager alarmMgr = (AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ));
        alarmMgr.cancel(pendingIntentEvent);
        alarmMgr.cancel(pendingIntentTask);
        
        if (m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.remove(Long.valueOf(lAlarmID));
    }
    
    /**
     * Legacy scheduler for the single event alarm. The time is held at least one minute after the
     * last event ring, or one persistent interval for the same event, and dismissOld clears the
     * old notification for a new event. The internal event must still load from App.DB; with the
     * meeting option on, a time inside a meeting moves to its end. Persistent alarms repeat, and
     * with no valid event the entry is cancelled.
     */
    @SuppressWarnings("deprecation")
	public static void setNextAlarmEvent(Context context, long lParentID2, long lNextTime, String sSubject, String sLocation, int iAlarmCount, boolean bAnyAlarmsPrivate, boolean dismissOld, long startTime, long lAlarmID, String sAlarmSoundUri)
	{
		Intent         		alarmIntent = new Intent(context, EventAlarm.class);
		AlarmManager   		alarmMgr;
		PendingIntent  		pendingIntent;
		long 				insistentInterval;
		boolean				hasAlarm = false;
		
	    long                    iVibrate             = App.getPrefLong(context, "calendarAlarmVibrate",            1);//default to true
	    long                    iSound               = App.getPrefLong(context, "calendarAlarmSound",              0);
	    long                    iPersistent          = App.getPrefLong(context, "calendarAlarmInsistent",          1);
	    long                    iPersistentInterval  = App.getPrefLong(context, "calendarAlarmInsistentInterval", 60000); // default to 1 minute
	    boolean                 bNoAlarmsDuringMeeting = App.getPrefLong(context, "noAlarmSoundDuringMeetings",       0) == 1;
		
		try
		{
			Log.d(TAG, "setNextAlarmEvent(" + sSubject + ")");
	
			if (App.GetSdkVersion() >= 26) iSound = 1;  // Always play the default sound if no alarm sound is specified (android O or higher (API 26))
			
			// A non-positive ID means there is no alarm, which leads to the cancel branch below.
			if (lParentID2 > 0) hasAlarm = true;
			// Time used for the meeting check, at least 5 seconds from now
		    long lCheckTime = (lNextTime < System.currentTimeMillis() + (1000 * 5)) ? System.currentTimeMillis() + (1000 * 5) : lNextTime;
			if (iPersistent == 0) iPersistentInterval = 0;
			
			if (iAlarmCount < 1) iAlarmCount = 1;
			
	    	// Spacing rule. Example: a last ring at 10:00:00 and a requested time of 10:00:30
	    	// become 10:01:00.
	    	if (lNextTime <= m_lLastEventAlarmTimeRang + (1000 * 60) &&
	    		m_lLastEventAlarmTimeRang < System.currentTimeMillis() + (1000 * 60 * 60))
	    	{
	    		lNextTime = m_lLastEventAlarmTimeRang + (1000 * 60);  //make it 1 minute apart
	    		Log.d(TAG, "Delaying next event alarm to wait atleast 1 minute since last alarm (" + ClxSimpleDateFormat.formatCL(context, lNextTime) + ")");
	    	}
	    	
	    	// Same persistent alarm: wait the persistent interval since it last rang
	    	if (lParentID2 == m_lLastEventAlarmID && iPersistent == 1 && iPersistentInterval > 0 && lNextTime < m_lLastEventAlarmTimeRang + iPersistentInterval)
	    	{
	    		// Example: for the same event, an interval of 120,000 and a last ring at 10:00
	    		// push a 10:01 request to 10:02.
	    		lNextTime = m_lLastEventAlarmTimeRang + iPersistentInterval;  
	    		Log.d(TAG, "Delaying next event alarm to wait persistent interval since last alarm (" + ClxSimpleDateFormat.formatCL(context, lNextTime) + ")");
	    	}
	    	
	    	// Clear the notifications, if this is a new alarm
	    	if (lParentID2 != m_lLastEventAlarmID && dismissOld)
	    	{
	    		EventAlarm.dismissNotificationMgr(context, 0);
	    		m_lLastEventAlarmID = lParentID2;
	    	}
	    	
	        alarmMgr = (AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ));
	
	        insistentInterval = iPersistentInterval;

			// A record that no longer loads turns hasAlarm off. When App.DB is null, the check is
			// skipped and the alarm is set on the ID alone.
			if (hasAlarm && App.DB != null)
			{
				Cursor cursor = App.DB.getInternalEvent(lParentID2, false);
				if (cursor != null)
				{
					hasAlarm = cursor.moveToFirst();
					cursor.close();
					cursor = null;
				}
				
				// The meeting test uses lCheckTime, which was computed before the spacing rules
				// and clamped to at least five seconds from now.
				if (hasAlarm && bNoAlarmsDuringMeeting && App.DB.isInMeeting(lCheckTime, lParentID2))
				{
					// This is in a meeting (and that option is set), move the alarm to the end of the meeting
					lNextTime = App.DB.getNextNonMeetingTime(lCheckTime, lParentID2, true);
				}
			}
	        
			if (hasAlarm)
	        {
		        alarmIntent.putExtra( "subject", sSubject );
		        alarmIntent.putExtra( "_id", lParentID2 );
		        alarmIntent.putExtra( "location", sLocation);
		        alarmIntent.putExtra( "_count", iAlarmCount);
		        alarmIntent.putExtra( "extraAlarmVibrate", iVibrate);
		        alarmIntent.putExtra( "extraAlarmSound", iSound);
		        alarmIntent.putExtra( "extraAlarmPersistent", iPersistent);
		        alarmIntent.putExtra( "extraAlarmType", (short) 2);
		        alarmIntent.putExtra( "extraAlarmTime", lNextTime); 
		        long[] lTime = {lNextTime};
		        alarmIntent.putExtra( "ALARMLIST", lTime);
		        alarmIntent.putExtra( "extraAlarmSoundUri", sAlarmSoundUri );
		        alarmIntent.putExtra( "extraAlarmPrivate", bAnyAlarmsPrivate );
		        alarmIntent.putExtra( "extraAlarmStartTime", startTime );
		        alarmIntent.putExtra( "extraAlarmID" , lAlarmID );
		        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				Log.d(TAG, "Creating alarm notification (event) (Adjustment=" + getAlarmTimeAdjustment() + ")");
				
				// With an interval, the entry repeats until it is cancelled or replaced, which is
				// how persistent alarms keep ringing.
				if (insistentInterval > 0)
				{
			        if (m_bUseRTC) alarmMgr.setRepeating( AlarmManager.RTC_WAKEUP            , lNextTime + getAlarmTimeAdjustment(), insistentInterval, pendingIntent);
					else           alarmMgr.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lNextTime)   , insistentInterval, pendingIntent);
				}
				else
				{
			        if (m_bUseRTC) alarmMgr.set( AlarmManager.RTC_WAKEUP            , lNextTime + getAlarmTimeAdjustment(), pendingIntent);
					else           alarmMgr.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lNextTime)   , pendingIntent);
				}
				
				Log.d(TAG, "setNextAlarmEvent(" + lParentID2 + ", " + lNextTime + ", " +  insistentInterval + ", " + sSubject + ") " + new Date(lNextTime).toString());
				logAlarm(TAG, "setNextAlarmEvent() Subject: " + sSubject + ", Time: " + ClxSimpleDateFormat.formatCL(context, lNextTime) + ", Count: " + iAlarmCount + ", InternalEventID: " + lParentID2);
	        }
	        else
	        {
				Log.d(TAG, "setNextAlarmEvent(" + lParentID2 + ", " + lNextTime + ") - No Alarm");
	        }
	        
	        if (!hasAlarm)
	        {
				Log.d(TAG, "Dismissing alarm notification (event)");
		        // The bare intent has the same target class and no action or data, so it matches
		        // the event PendingIntent set earlier, and cancel removes it.
		        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        alarmMgr.cancel(pendingIntent);
		        
				logAlarm(TAG, "setNextAlarmEvent() No alarm passed in, removing any potential existing alarms");
	        }
		}
		catch (Exception e)
		{
			Log.e(TAG, "setNextAlarmEvent()", e);
		}
	}

	/**
	 * Task counterpart of setNextAlarmEvent. It checks the task through App.DB.getTask, passes 0
	 * instead of the ID to isInMeeting, and mutes the sound when the time is moved out of a
	 * meeting.
	 */
	@SuppressWarnings("deprecation")
	public static void setNextAlarmTask(Context context, long lParentID, long lNextTime, String sSubject, String sLocation, int iAlarmCount, boolean bAnyAlarmsPrivate, boolean dismissOld, long startTime, long lAlarmID, String sAlarmSoundUri)
	{
		Intent         		alarmIntent = new Intent(context, TaskAlarm.class);
		AlarmManager   		alarmMgr;
		PendingIntent  		pendingIntent;
		long 				insistentInterval;
        boolean              hasAlarm = false;
        
	    long                    iVibrate             = App.getPrefLong(context, "calendarAlarmVibrate",            1);//default to true
	    long                    iSound               = App.getPrefLong(context, "calendarAlarmSound",              0);
	    long                    iPersistent          = App.getPrefLong(context, "calendarAlarmInsistent",          1);
	    long                    iPersistentInterval  = App.getPrefLong(context, "calendarAlarmInsistentInterval", 60000); // default to 1 minute
	    boolean                 bNoAlarmsDuringMeeting = App.getPrefLong(context, "noAlarmSoundDuringMeetings",       0) == 1;
	    
		try
		{
			Log.d(TAG, "setNextAlarmTask(" + sSubject + ")");

			if (App.GetSdkVersion() >= 26) iSound = 1;  // Always play the default sound if no alarm sound is specified (android O or higher (API 26))

			if (lParentID > 0) hasAlarm = true;
			// Time used for the meeting check, at least 5 seconds from now
		    long lCheckTime = (lNextTime < System.currentTimeMillis() + (1000 * 5)) ? System.currentTimeMillis() + (1000 * 5) : lNextTime;
			if (iPersistent == 0) iPersistentInterval = 0;
			
			if (iAlarmCount < 1) iAlarmCount = 1;
			
	    	if (lNextTime <= m_lLastTaskAlarmTimeRang + (1000 * 60) &&
		    	m_lLastTaskAlarmTimeRang < System.currentTimeMillis() + (1000 * 60 * 60))
	    	{
	    		lNextTime = m_lLastTaskAlarmTimeRang + (1000 * 60);  //make it 1 minute apart
	    		Log.d(TAG, "Delaying next task alarm to wait atleast 1 minute since last alarm (" + ClxSimpleDateFormat.formatCL(context, lNextTime) + ")");
	    	}
	    	
	    	// Same persistent alarm: wait the persistent interval since it last rang
	    	if (lParentID == m_lLastTaskAlarmID && iPersistent == 1 && iPersistentInterval > 0 && lNextTime < m_lLastTaskAlarmTimeRang + iPersistentInterval)
	    	{
	    		lNextTime = m_lLastTaskAlarmTimeRang + iPersistentInterval;   
	    		Log.d(TAG, "Delaying next task alarm to wait persistent interval since last alarm (" + ClxSimpleDateFormat.formatCL(context, lNextTime) + ")");
	    	}
	    	
	    	// Clear the notifications, if this is a new alarm
	    	if (lParentID != m_lLastTaskAlarmID && dismissOld)
	    	{
	    		TaskAlarm.dismissNotificationMgr(context, 0);
	    		m_lLastTaskAlarmID = lParentID;
	    	}
	    	
	        alarmMgr = (AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ));
	
	        insistentInterval = iPersistentInterval;

			if (hasAlarm && App.DB != null)
			{
				Cursor cursor = App.DB.getTask(lParentID);
				if (cursor != null)
				{
					hasAlarm = cursor.moveToFirst();
					cursor.close();
				}
				
				if (hasAlarm && bNoAlarmsDuringMeeting && App.DB.isInMeeting(lCheckTime, 0))
				{
					// This is in a meeting (and that option is set), move the notification to the end of the meeting, without sound
		        	lNextTime = App.DB.getNextNonMeetingTime(lCheckTime, lParentID, true);
		        	// Muting applies to this task path only; the event path keeps its sound
		        	// setting.
		        	iSound = 0;
				}
			}
	        
			if (hasAlarm)
	        {
			    alarmIntent.putExtra( "extraAlarmTime",       lNextTime );
			    alarmIntent.putExtra( "subject",              sSubject );
			    alarmIntent.putExtra( "autoid",               lParentID );
			    alarmIntent.putExtra( "location",             sLocation );
			    alarmIntent.putExtra( "extraAlarmType",       (short) 3 );
			    alarmIntent.putExtra( "_count",               iAlarmCount);
			    alarmIntent.putExtra( "extraAlarmVibrate",    iVibrate);
			    alarmIntent.putExtra( "extraAlarmSound",      iSound);
			    alarmIntent.putExtra( "extraAlarmPersistent", iPersistent);
			    alarmIntent.putExtra( "extraAlarmSoundUri",   sAlarmSoundUri );
			    alarmIntent.putExtra( "extraAlarmPrivate",    bAnyAlarmsPrivate );
			    alarmIntent.putExtra( "extraAlarmStartTime",  startTime );
			    alarmIntent.putExtra( "extraAlarmID" ,        lAlarmID );
			    
				Log.d(TAG, "Alarm Count: " + iAlarmCount);
				
			    pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	       
				Log.d(TAG, "Creating alarm notification (task) (Adjustment=" + getAlarmTimeAdjustment() + ")");
				
				if (insistentInterval > 0)
				{
			        if (m_bUseRTC) alarmMgr.setRepeating( AlarmManager.RTC_WAKEUP            , lNextTime + getAlarmTimeAdjustment(), insistentInterval, pendingIntent);
					else           alarmMgr.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lNextTime)   , insistentInterval, pendingIntent);
				}
				else
				{
			        if (m_bUseRTC) alarmMgr.set( AlarmManager.RTC_WAKEUP            , lNextTime + getAlarmTimeAdjustment(), pendingIntent);
					else           alarmMgr.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lNextTime)   , pendingIntent);
				}
				
				Log.d(TAG, "setNextAlarmTask(" + lParentID + ", " + lNextTime + ", " + insistentInterval + ", " + sSubject + ") " + new Date(lNextTime).toString());
				logAlarm(TAG, "setNextAlarmTask() Subject: " + sSubject + ", Time: " + ClxSimpleDateFormat.formatCL(context, lNextTime) + ", Count: " + iAlarmCount + ", TaskID = " + lParentID);
	        }
	        else
	        {
				Log.d(TAG, "setNextAlarmTask(" + lParentID + ", " + lNextTime + ") - No Alarm");
	        }

	        if (!hasAlarm)
	        {
				Log.d(TAG, "Dismissing alarm notification (task)");
		        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        alarmMgr.cancel(pendingIntent);
				logAlarm(TAG, "setNextAlarmTask() No alarm passed in, removing any potential existing alarms");
	        }
		}
		catch (Exception e)
		{
			Log.e(TAG, "setNextAlarmTask()", e);
		}
	}

	/**
	 * Cancels pending alarms in either style. In the legacy style, bare intents match the
	 * PendingIntents from setNextAlarmEvent and setNextAlarmTask because extras do not count for
	 * matching. FLAG_CANCEL_CURRENT cancels any existing PendingIntent before a new one is made,
	 * and AlarmManager.cancel then removes matching entries. The 41 style goes through
	 * removeAllAlarm41.
	 */
	public static void cancelAlarms(Context context)
	{
		PendingIntent	pendingIntent = null;
		
		try
		{
			Log.d(TAG, "cancelAlarms()");
			
			if (AlarmBroadcast.isNotification41Style(context))
			{
				removeAllAlarm41(context);
				return;
			}
			
	        AlarmManager alarmMgr = (AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ));
	        
			pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, EventAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT);
		
			Log.d(TAG, "Dismissing alarm notifications (event and task)");
			alarmMgr.cancel(pendingIntent);
	
			pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TaskAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT);
	        alarmMgr.cancel(pendingIntent);
			logAlarm(TAG, "cancelAlarms()");
		}
		catch (Exception e)
		{
			Log.e(TAG, "cancelAlarms()", e);
		}
	}

	/**
	 * Returns the upper-cased column names of a table, or an empty map on failure. A cursor
	 * reports its column names even when it holds no rows, so the query for _id 1 is enough; the
	 * unfiltered query is tried only if that one throws.
	 */
	protected Hashtable<String, Boolean> buildFieldMap(String sTable)
	{
	    Cursor		cursor		= null;
	    Hashtable<String, Boolean> hsFields = null;
		
		try
		{
			hsFields = new Hashtable<String, Boolean>();
			
			try
			{
			    cursor = m_cDB.query(sTable, null, "_id=?", new String[] { "1" }, null, null, null);
			}
			catch (Exception e) {}
			
			// Fall back to an unfiltered query if the first one failed
			if (cursor == null)
			{
			    cursor = m_cDB.query(sTable, null, null, null, null, null, null);
			}
			
			if (cursor != null)
			{
		        int iCols = cursor.getColumnCount();
		        
		        for (int iCol=0; iCol<iCols; iCol++)
		        {
		            hsFields.put(cursor.getColumnName(iCol).toUpperCase(), true);
		        }
		        
		        cursor.close();
		        cursor = null;
			}
		}
		catch (Exception e)
		{
		    Log.e(TAG, "buildFieldMap()", e);
		}
		
		if (cursor != null) cursor.close();
		
		return hsFields;
	}

	/**
	 * Case-insensitive column test, used by the schema probe in openDatabase.
	 */
	protected boolean isField(String sField)
	{
	    boolean bReturn = false;
	    
		Hashtable<String, Boolean> hsFields = buildFieldMap(TABLE_ALARMS);
		if (hsFields != null) 
		{
			if (hsFields.containsKey(sField.toUpperCase())) bReturn = true;
		}
			
		return bReturn;
	}
    
	/**
	 * Called with the internal event ID when an event alarm rings. For the persisted event, the
	 * next re-ring moves to one interval from now, and the ring time is recorded for the spacing
	 * rules in setNextAlarmEvent. Example: an interval of 60,000 and a ring at 10:00 set the
	 * persistent time to 10:01.
	 */
	protected void onEventAlarm(long lID)
	{
		long lPersistent         = App.getPrefLong(m_cContext, "calendarAlarmInsistent",          1);
	    long lPersistentInterval = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 60000);	// default to 1 minute
	    
	    if (lPersistent == 0) lPersistentInterval = 0;

		Log.d(TAG, "onEventAlarm(" + lID + ")");
		
		if (m_lPersistentEventID == lID && lPersistentInterval > 0)
		{
	    	Log.d(TAG, "Updating persistent event time");
	    	m_lPersistentEventTime = System.currentTimeMillis() + lPersistentInterval;
		}
		
    	m_lLastEventAlarmTimeRang = System.currentTimeMillis();

		logAlarm(TAG, "onEventAlarm() InternalEventID=" + lID);
	}
	
	/**
	 * Task counterpart of onEventAlarm, keyed on the task ID and feeding the spacing rules in
	 * setNextAlarmTask.
	 */
	protected void onTaskAlarm(long lID)
	{
		long lPersistent         = App.getPrefLong(m_cContext, "calendarAlarmInsistent",          1);
	    long lPersistentInterval = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 60000);	// default to 1 minute
		
	    if (lPersistent == 0) lPersistentInterval = 0;

	    Log.d(TAG, "onTaskAlarm(" + lID + ")");
		
		if (m_lPersistentTaskID == lID && lPersistentInterval > 0)
		{
	    	Log.d(TAG, "Updating persistent task time");
	    	m_lPersistentTaskTime = System.currentTimeMillis() + lPersistentInterval;
		}
		
    	m_lLastTaskAlarmTimeRang = System.currentTimeMillis();
    	
		logAlarm(TAG, "onTaskAlarm() TaskID=" + lID);
	}

	
	/**
	 * Appends to alarmlog.txt only when the log level is below 50.
	 */
	public static void logAlarm(String sTag, String sText)
	{
		if (Log.getLogLevel() >= 50) return;    // Only log to the alarm log file below log level 50
		
		Log.logToFile("alarmlog.txt", "[" + sTag + "] " + sText);
	}
	
	/**
	 * True when the row ID is in the scheduled map, whatever its time.
	 */
	public static boolean isScheduledAlarm41(long lAlarmID)
	{
		if (m_hashScheduledAlarms41 != null)
		{
			return m_hashScheduledAlarms41.containsKey(Long.valueOf(lAlarmID));
		}
		else return false;
	}

	/**
	 * True only when the row is scheduled for a time at or after lTime. Example: stored 10:00
	 * gives true for lTime 09:30 and false for lTime 10:30. containsKey is checked first, so get
	 * does not return null here.
	 */
	public static boolean isScheduledAlarm41(long lAlarmID, long lTime)
	{
		if (m_hashScheduledAlarms41 != null)
		{
			return (m_hashScheduledAlarms41.containsKey(Long.valueOf(lAlarmID)) && (m_hashScheduledAlarms41.get(Long.valueOf(lAlarmID)) >= lTime));
		}
		else return false;
	}
	
	/**
	 * Returns the number of rows in the scheduled map in the 41 style, or -1 in the legacy style,
	 * where no per-row map is kept.
	 */
	public static int countScheduledAlarms41(Context context)
	{
		int iReturn = 0;
		
		if (AlarmBroadcast.isNotification41Style(context))
		{
			if (m_hashScheduledAlarms41 != null)
			{
				iReturn = m_hashScheduledAlarms41.size();
			}
		}
		else
		{
			iReturn = -1;
		}
		
		return iReturn;
	}
	
	/**
	 * Cancels every row's AlarmManager entry under its own record type, whatever its status, then
	 * empties the scheduled map. It opens App.AlarmDB if needed; if that fails it returns early
	 * and leaves the map as it was.
	 */
	public static void removeAllAlarm41(Context context)
	{
		try
		{
			Log.d(TAG, "removeAllAlarm41() START");
			
			if (App.AlarmDB == null) App.openAlarmDatabase(context);
			if (App.AlarmDB == null)
			{
				Log.d(TAG, "removeAllAlarm41() END (Unable to open AlarmDB)");
				return;
			}
			
	        AlarmManager  alarmMgr = (AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ));
		
			PendingIntent pendingIntent;
			
			Cursor cursor = App.AlarmDB.getAlarms();
			if (cursor != null)
			{
				for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext())
				{
					long alarmID = cursor.getLong(AlarmEntry.COL_ID);
					int recordType = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
					
					Log.d(TAG, "removeAllAlarms41() removing AlarmID=" + alarmID);
					// Using the row's own type reproduces the exact PendingIntent identity,
					// whereas removeAlarm41 cancels under both types.
					pendingIntent = getAlarmIntent(context, recordType, alarmID);
					alarmMgr.cancel(pendingIntent);
				}
				
				cursor.close();
				cursor = null;
			}
			
			if (m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.clear();
		}
		catch (Exception e)
		{
			Log.e(TAG, "removeAllAlarms41()", e);
		}
		
		Log.d(TAG, "removeAllAlarm41() END");
	}

	/*****************************************************************************************************************
	 * ALARM PREFERENCE FUNCTIONS
	 ****************************************************************************************************************/
    private Cursor getPrefCursor(String sName)
    {
    	// Null comes back when the query throws, including when m_cDB is null. Every caller
    	// null-checks and closes the cursor.
    	Cursor cursor = null;
    	
    	try
    	{
    		cursor = m_cDB.query(TABLE_ALARM_PREFERENCES, AlarmPreference.FIELDS_ALL, AlarmPreference.NAME + "=?", new String[] { sName }, null, null, null);
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "getPrefCursor() failed", e);
    	}
    	
    	return cursor;
    }
    
    /**
     * 0 means not found, since AUTOINCREMENT IDs start at 1. The setters use this to choose
     * between insert and update.
     */
    private long getPrefID(String sName)
    {
    	long lReturn = 0;
    	
    	Cursor cursor = getPrefCursor(sName);
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst()) lReturn = cursor.getLong(AlarmPreference.COL_ID);
    		
    		cursor.close();
    	}
    	
    	return lReturn;
    }
    
    /**
     * A row counts as set whatever its values, so a name stored only by setPrefLong also counts as
     * set for string reads.
     */
    public boolean isPrefSet(String sName)
    {
    	boolean bReturn = false;
    	Cursor  cPref       = getPrefCursor(sName);
    	if (cPref != null)
    	{
    		if (cPref.moveToFirst()) bReturn = true;
    		cPref.close();
    	}
		
		return bReturn;
    }
    
    /**
     * The default applies only when no row exists. A row created by setPrefLong has a NULL
     * VALUE_STR, and getString then returns null instead of the default.
     */
    public String getPrefStr(String sName, String sDefault)
    {
    	String  sReturn = sDefault;
    	Cursor  cPref   = getPrefCursor(sName);
    	if (cPref != null)
    	{
    		if (cPref.moveToFirst()) sReturn = cPref.getString(AlarmPreference.COL_VALUE_STR);
    		cPref.close();
    	}
		
		return sReturn;
    }
    
    /**
     * Likewise, a row created by setPrefStr has VALUE_INT at its default 0, and that 0 is returned
     * instead of lDefault.
     */
    public long getPrefLong(String sName, long lDefault)
    {
    	long    lReturn = lDefault;
    	Cursor  cPref   = getPrefCursor(sName);
    	if (cPref != null)
    	{
    		if (cPref.moveToFirst()) lReturn = cPref.getLong(AlarmPreference.COL_VALUE_INT);
    		cPref.close();
    	}
		
		return lReturn;
    }
    
    /**
     * Updates the string of the existing row with this name, or inserts a new row. On update, the
     * integer column is left unchanged.
     */
    public void setPrefStr(String sName, String sValue)
    {
    	long lPrefID = 0;
        ContentValues cv = new ContentValues();
        cv.put(AlarmPreference.VALUE_STR, sValue);
    	lPrefID = getPrefID(sName);
        if (lPrefID == 0)
        {
        	cv.put(AlarmPreference.NAME, sName);
        	m_cDB.insert(TABLE_ALARM_PREFERENCES, null, cv);
        }
        else
        {
        	m_cDB.update(TABLE_ALARM_PREFERENCES, cv, AlarmPreference.ID + "=?", new String[] { Long.toString(lPrefID) });
        }
    }
    
    /**
     * Integer twin of setPrefStr; on update, the string column is left unchanged.
     */
    public void setPrefLong(String sName, long lValue)
    {
    	long lPrefID = 0;
        ContentValues cv = new ContentValues();
        cv.put(AlarmPreference.VALUE_INT, lValue);
    	lPrefID = getPrefID(sName);
        if (lPrefID == 0)
        {
        	cv.put(AlarmPreference.NAME, sName);
        	m_cDB.insert(TABLE_ALARM_PREFERENCES, null, cv);
        }
        else
        {
        	m_cDB.update(TABLE_ALARM_PREFERENCES, cv, AlarmPreference.ID + "=?", new String[] { Long.toString(lPrefID) });
        }
    }
    
    /**
     * Rebuilds the table through App.DB when the last build time is 0 or more than 43,200,000 ms
     * (twelve hours) ago. Example: a last build at 08:00 triggers a rebuild on any call after
     * 20:00.
     */
    protected void validateAlarmTable()
    {
    	if (App.DB == null) return;
    	
    	long lLastBuildTime = App.getPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, 0);   // If its been over 12 hours, rebuild table
    	
    	if ((System.currentTimeMillis() > (lLastBuildTime + (1000 * 60 * 60 * 12))) ||
    		lLastBuildTime == 0)
    	{
    		Log.d(TAG, "validateAlarmTable() building new alarms");
    		buildAlarmTable(App.DB);
    	}
    }
    
    /**
     * Returns 0 unless compensation is on, so the stored offset has no effect while the preference
     * is off.
     */
    public static long getAlarmTimeAdjustment()
    {
    	return (m_bUseAlarmTimeAdjustment) ? m_lAlarmTimeAdjustment : 0;
    }
    
    /**
     * If any of the four alarm settings is missing from the preference table, App.DB is asked to
     * write the preferences into this object. Nothing happens when App.DB is null.
     */
    public void verifyAlarmPrefs()
    {
    	if (!isPrefSet("calendarAlarmInsistent") ||
    		!isPrefSet("calendarAlarmInsistentInterval") ||
    		!isPrefSet("calendarAlarmVibrate") ||
    		!isPrefSet("calendarAlarmSound"))
    	{
    		if (App.DB != null) App.DB.updateAlarmDBPrefs(this);
    	}
    }

    /**
     * Converts a wall-clock time into an elapsedRealtime target by adding the time remaining.
     * Example: a target 300,000 ms ahead with no adjustment gives elapsedRealtime() + 300,000. A
     * target in the past is clamped to elapsedRealtime(), so it fires at once.
     */
    protected static long getElapsedAlarmTime(long lTime)
    {
    	// When using ELAPSED time, we have to convert from UTC to system uptime.
    	// This does not handle negatives, so check it here
    	long lReturn   = (lTime + getAlarmTimeAdjustment()) - System.currentTimeMillis();
    	if (lReturn < 0) lReturn = 0;    // just wait no time

    	return lReturn + SystemClock.elapsedRealtime();
    }
    
    /**
     * Snoozes every row whose alarm time is before now, whatever its status, routing each by
     * record type. Each snooze goes through the by-ID overloads, which use App.DB.
     */
    public void snoozeAll()
    {
		Log.d(TAG, "snoozeAll()");
		
    	try
		{
    		// The preference value is passed on as the snooze length, and the snooze methods add
    		// it to the current time in milliseconds.
    		long lDefaultSnoozeTime = App.getPrefLong("snoozeTime");
    		
    		Cursor cursor = null;
    		String sWhere = AlarmEntry.ALARM_TIME + " < ?";
    		String[] arrayWhere = new String[] { Long.toString(System.currentTimeMillis()) };
			
    		cursor = this.getAlarms(AlarmEntry.FIELDS_ALL, sWhere, arrayWhere, null);
    		if (cursor != null)
    		{
    			for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext())
			    {
    				long lAlarmID = cursor.getLong(AlarmEntry.COL_ID);
    				int recordType = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
			    	
			    	if (recordType == 2)
			    	{
			    		this.snoozeEvent(lAlarmID, lDefaultSnoozeTime);
			    	}
			    	else if (recordType == 3)
			    	{
			    		this.snoozeTask(lAlarmID, lDefaultSnoozeTime);
			    	}
			    }
    			
    			cursor.close();
    		}
		}
    	catch (Exception e)
		{
    		Log.e(TAG, "snoozeAll()", e);
		}
    }

    // The cursor is an event or task record from the main database
    private String getAlarmSoundUri(Cursor cursor, String sAlarmUriDefault, Hashtable<String, ClSqlDatabase.CategoryInfo> hsCategories, int iRecordType)
    {
    	// Choice order: the record's own sound (position 24 for events, 32 for tasks), then the
    	// first category with a sound, then the user default. Empty strings count as unset.
    	// Categories come from position 18 for events and 9 for tasks, the same positions the add
    	// methods store as MULTICATEGORY.
    	String sReturn = null;
		
		if (iRecordType == 2)
		{
			String sCategories = cursor.getString(18);
			
			sReturn = cursor.getString(24);
			
			if (sReturn == null || sReturn.length() == 0) sReturn = AlarmDatabase.getAlarmSoundUriFromCategories(sCategories, hsCategories, 2);
			
			if (sReturn == null || sReturn.length() == 0) sReturn = sAlarmUriDefault;
		}
		else if (iRecordType == 3)
		{
			String sCategories = cursor.getString(9);
			
			sReturn = cursor.getString(32);
			if (sReturn == null || sReturn.length() == 0) sReturn = AlarmDatabase.getAlarmSoundUriFromCategories(sCategories, hsCategories, 3);
			
			if (sReturn == null || sReturn.length() == 0) sReturn = sAlarmUriDefault;			
		}
		
   		return sReturn;
    }
    
	/**
	 * Writes up to 20 rows to the log, earliest alarm first, and closes the cursor.
	 */
	protected void logAlarmTable()
    {
    	Cursor cursor = getAlarms(AlarmEntry.FIELDS_ALL, null, null, AlarmEntry.ALARM_TIME + " ASC");
    	if (cursor != null)
    	{
    		Log.logCursor("logAlarmTable() (First 20 alarms)", cursor, null, 20);
    		cursor.close();
    		cursor = null;
    	}
    }

}
