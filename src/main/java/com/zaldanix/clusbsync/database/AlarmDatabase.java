/*
 * Keeps a local SQLite table of pending event and task alarms, plus a small name/value preference
 * table, and turns those rows into AlarmManager schedules. buildAlarmTable fills the alarms table
 * from a ClSqlDatabase in three passes: pending events, pending tasks, then a refresh of rows that
 * neither pass produced. setNextAlarm then either schedules one PendingIntent per alarm row
 * through setAlarms41, when AlarmBroadcast reports the 41 style, or arms a single shared intent
 * for the earliest event and another for the earliest task. Dismiss, snooze and complete calls
 * write straight to the main database when one is given; otherwise they mark the alarm row with a
 * status and a MODIFIED time, which updateDatabaseAlarms replays later. Static fields carry state
 * across instances: the map of scheduled alarm IDs to times, the persistent-alarm snapshot and the
 * last time an alarm rang.
 */
package com.zaldanix.clusbsync.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.zaldanix.clusbsync.AlarmBroadcast;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class AlarmDatabase
{
	public final static String TAG   					= "AlarmDatabase";

	/**
	 * Refreshed from the "alarmTimeCompensation" preference (true only when it equals 1) each time
	 * setAlarms41 or setNextAlarm runs; addAlarmClockCheck does nothing while it is false.
	 */
	public static boolean      m_bUseAlarmTimeAdjustment = false;
	/**
	 * Only read in this class: when nonzero, setAlarms41 reschedules an alarm that has dropped out
	 * of m_hashScheduledAlarms41 but still has a visible notification and persistence on, instead
	 * of skipping it.
	 */
	public static long         m_lAlarmTimeAdjustment    = 0;
	/**
	 * With this flag and m_bUseAlarmClock both false, every schedule made here uses
	 * ELAPSED_REALTIME_WAKEUP, with wall-clock times converted by getElapsedAlarmTime.
	 */
	protected static boolean   m_bUseRTC                 = false; // Set to true if alarms should use RTC instead of elapsed realtime
	protected static boolean   m_bUseAlarmClock          = false; // Set to true if we should use the setAlarmClock setAlarm

	/**
	 * Snapshot of the earliest event alarm that setNextAlarm stores while persistence is on. A
	 * later call with a nonzero earliest time re-arms this snapshot instead of a later alarm, and
	 * onEventAlarm pushes its time forward by the interval.
	 */
	protected static long      m_lPersistentEventID         = 0;
	protected static long      m_lPersistentEventTime       = 0;
	protected static String    m_sPersistentEventDescription= null;
	protected static String    m_sPersistentEventLocation   = null;
	protected static int       m_iPersistentEventAlarmCount = 0; // How many event alarms are going off at time
	protected static boolean   m_bPersistentEventAnyAlarmsPrivate = false;
	public static String       m_sPersistentEventSoundUri   = null; // Null means default
	
	/**
	 * setNextAlarmEvent delays a new event alarm to at least one minute after
	 * m_lLastEventAlarmTimeRang, which onEventAlarm sets. The ID is updated only when a full
	 * rebuild switches to a different internal event.
	 */
	protected static long      m_lLastEventAlarmID = 0;
	protected static long      m_lLastEventAlarmTimeRang = 0;

	/**
	 * Task counterpart of the persistent event snapshot, written and read in the task half of
	 * setNextAlarm and advanced by onTaskAlarm.
	 */
	protected static long      m_lPersistentTaskID          = 0;
	protected static long      m_lPersistentTaskTime        = 0;
	protected static String    m_sPersistentTaskDescription = null;
	protected static String    m_sPersistentTaskLocation    = null;
	protected static int       m_iPersistentTaskAlarmCount  = 0; // How many task alarms are going off at time
	protected static boolean   m_bPersistentTaskAnyAlarmsPrivate  = false;
	public static String       m_sPersistentTaskSoundUri    = null; // Null means default
	
	/**
	 * Task counterpart of the last-rang pair, read by setNextAlarmTask for its one-minute and
	 * persistent-interval delays.
	 */
	protected static long      m_lLastTaskAlarmID = 0;
	protected static long      m_lLastTaskAlarmTimeRang = 0;

	/**
	 * Static, so the 10-minute throttle in openDatabase applies across every AlarmDatabase
	 * instance in the process.
	 */
	protected static long      m_lLastAlarmClockCheck       = 0; // When we last checked for the alarm clock status
	
	// Used for notification 4.1 style
	public static Hashtable<Long,Long> m_hashScheduledAlarms41 = new Hashtable<Long,Long>(); // key = AlarmID, data = scheduled alarm time (to detect if we already set a given alarm)

	/**
	 * Supplies preferences, the AlarmManager service and the 41-style check used by most methods.
	 */
	protected Context   m_cContext				= null;
	/**
	 * Resolved once from App.getStorageFileAlarmDb; openDatabase opens this file only when
	 * App.getStorageLocationDb() exists.
	 */
	protected String    m_sDatabasePath 		= null;
	/**
	 * Null means closed. The add, update, delete and query methods test it and return 0, false or
	 * null instead of touching the database.
	 */
	protected SQLiteDatabase	m_cDB 			= null;

	/**
	 * Only stores the context and resolves the file path; nothing is opened until openDatabase is
	 * called.
	 */
	public AlarmDatabase(Context context)
	{
		m_cContext = context;

		m_sDatabasePath = App.getStorageFileAlarmDb(m_cContext);
	}

	/**
	 * Returns true at once if already open. Otherwise it opens or creates the file, drops the
	 * alarms table if its schema is stale, creates both tables if missing, may start an
	 * alarm-clock check and copies missing alarm preferences; any exception leaves the handle null
	 * and returns false.
	 */
	public boolean openDatabase()
	{
		boolean     result = true;

		if(isDBOpen() == true)
			return true;

		// If the storage directory does not exist, m_cDB stays null, the CREATE statements below
		// throw, and the outer catch returns false.
		try
		{
			Log.d(TAG, "openDatabase()");

			// make sure the db directory exists
			if(new File(App.getStorageLocationDb()).exists() == true)
			{
				// open or create the database
				m_cDB = SQLiteDatabase.openOrCreateDatabase(new File(m_sDatabasePath), null);
			}

			// validate the alarms table
			try
			{
				// Only the last column in FIELDS_ALL is checked; if it is missing, the whole table
				// is dropped, losing every stored alarm, and recreated by the CREATE below. When
				// the table does not exist yet, the DROP fails and the empty catch swallows it.
				if (isField(AlarmEntry.FIELDS_ALL[AlarmEntry.FIELDS_ALL.length-1]) == false)
				{
					// Table must have changed, delete existing table and recreate
					Log.d(TAG, "Alarm database table different since last time, deleting and recreating alarm table");
					m_cDB.execSQL("DROP TABLE " + TABLE_ALARMS);
				}
			}
			catch (Exception e)
			{}
			
			// If the table does not exist, this will create it
			m_cDB.execSQL(CREATE_TABLE_ALARMS);
			
			// make sure our preferences table exists
			m_cDB.execSQL(CREATE_TABLE_ALARM_PREFERENCES);

			// Schedule an alarm clock check at most every 10 minutes
			if (System.currentTimeMillis() - m_lLastAlarmClockCheck > 600000) // 600000 = 10 minutes
			{
				// The check runs on its own thread so opening does not wait on AlarmManager;
				// m_lLastAlarmClockCheck is stamped only after addAlarmClockCheck returns.
				new Thread()
				{
					public void run()
					{
						// addAlarmClockCheck returns immediately unless m_bUseAlarmTimeAdjustment
						// is true, so the thread often does nothing.
						addAlarmClockCheck(m_cContext);
						m_lLastAlarmClockCheck = System.currentTimeMillis();
					}  
				}.start();
			}
		
			
			// Verify the preferences
			verifyAlarmPrefs();
		}
		catch(Exception e)
		{
			Log.e(TAG, "openDatabase()", e);
			result = false;
		}

		// Clearing the handle on failure makes isDBOpen report false and makes the guarded methods
		// refuse work.
		if(result == false)
			m_cDB = null;
		
		return result;
	}

	/**
	 * Closing when already closed only logs; exceptions from close are logged, not thrown.
	 */
	public void closeDatabase()
	{
		Log.d(TAG, "closeDatabase()");

		try
		{
			if(m_cDB != null)
			{
				// close the database
				m_cDB.close();
				m_cDB = null;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "closeDatabase()", e);
		}
	}

	public boolean isDBOpen()
	{
		// returns true is the database is opened, false otherwise
		return m_cDB != null;
	}

	/**
	 * Column names and matching cursor indexes for the alarms table. COL_* values are positions in
	 * FIELDS_ALL, so a cursor must be queried with FIELDS_ALL, as getAlarms() does, before COL_*
	 * can index it.
	 */
	public static final class AlarmEntry
	{
		// table fields
        public static final String ID      		= "_id";

        /**
         * Written as CL_Tables.EVENTS_RECORD_TYPE or CL_Tables.TASKS_RECORD_TYPE by
         * addInternalEventAlarm and addTaskAlarm; other values are skipped by
         * updateDatabaseAlarms.
         */
        public static final String RECORD_TYPE  = "recordType";    // Event/Task/etc
        public static final String NAME        	= "name";          // Event/Task description

        /**
         * Wall-clock milliseconds. Snoozing overwrites it with the end of the snooze, and addAlarm
         * rejects any value in or before 1971.
         */
        public static final String ALARM_TIME   = "alarmTime";     // Next alarm time for event/task
        /**
         * Written only by the offline snooze paths; updateDatabaseAlarms subtracts it from
         * ALARM_TIME to get the moment the snooze began.
         */
        public static final String LAST_SNOOZE  = "lastSnooze";    // How long the last snooze was
        /**
         * A nonzero value marks a row whose status change still has to be replayed into the main
         * database by updateDatabaseAlarms.
         */
        public static final String MODIFIED     = "modified";      // Time of a pending change, 0 = none
        
        /**
         * Holds the event ID for event rows and the task ID for task rows, so lookups always pair
         * it with RECORD_TYPE.
         */
        public static final String PARENTID     = "parentId";      // Corresponding Event/Task ID
        /**
         * Filled only for event rows, with the internal event ID; deleteInternalEventAlarm and
         * getAlarmByInternalEventID match on it.
         */
        public static final String PARENTID2    = "parentId2";     // Corresponding Internal Event ID
        /**
         * One of the STATUS_* constants below; new and rebuilt rows are written as STATUS_ACTIVE.
         */
        public static final String STATUS  		= "status";        // Alarm status		        

        public static final String LOCATION     = "location";      // Event/Task location
        
        /**
         * Set to 1 only when the source record has a non-blank recurrence value; otherwise the
         * column default 0 applies to new rows.
         */
        public static final String ISRECURRING  = "isRecurring";   // True/false
        public static final String PRIVATE      = "private";       // Whether alarm is private, true/false
        public static final String START_TIME   = "startTime";     // For events, this is the event start time
        
        public static final String ALARM_SOUND_URI   = "alarmSoundUri";  // Alarm sound file to use, NULL or "" means use default
        /**
         * addTaskAlarm always writes 1 here; event rows copy the event's own all-day value.
         */
        public static final String ALLDAY      = "allday";         // This is set to true for Tasks (acting like an "all day") and Events that are "all day"
        /**
         * Local midnight of the alarm day, recomputed on every snooze; addAlarm rejects values of
         * 0 or below.
         */
        public static final String DISPLAYDAY  = "displayDay";     // This is the day of the alarm at midnight

        public static final String MULTICATEGORY  = "multiCategory";     // Multi-category setting for event/task
        
        /**
         * getAlarmCount, setAlarms41 and setNextAlarm exclude DISMISSED and COMPLETED rows; ACTIVE
         * and SNOOZED rows are scheduled.
         */
        public static final int STATUS_ACTIVE    	= 0;   // Active/ready for alarm
        public static final int STATUS_SNOOZED  	= 1;   // Event/Task has snoozed
        public static final int STATUS_DISMISSED 	= 2;   // Event/Task has been dismissed
        public static final int STATUS_COMPLETED    = 3;   // Event/Task has been completed

        /**
         * Positions in FIELDS_ALL; they must change together with that array.
         */
        public static final int COL_ID           	= 0;
        public static final int COL_RECORD_TYPE  	= 1;
    	public static final int COL_NAME     		= 2;
    	public static final int COL_ALARM_TIME      = 3;
        public static final int COL_LAST_SNOOZE 	= 4;
        public static final int COL_MODIFIED 		= 5;
        public static final int COL_PARENTID  		= 6;
        public static final int COL_PARENTID2  		= 7;
        public static final int COL_STATUS     		= 8;
        public static final int COL_LOCATION     	= 9;
        public static final int COL_ISRECURRING     = 10;
        public static final int COL_PRIVATE         = 11;
        public static final int COL_START_TIME      = 12;
        public static final int COL_ALARM_SOUND_URI = 13;
        public static final int COL_ALLDAY          = 14;
        public static final int COL_DISPLAYDAY      = 15;
        public static final int COL_MULTICATEGORY   = 16;
        

        /**
         * Order must match the COL_* indexes. openDatabase treats the last element as the schema
         * marker, so a new column must go at the end here and in CREATE_TABLE_ALARMS, or existing
         * tables will be dropped on every open.
         */
        public static final String[] FIELDS_ALL = 
        {	   
        	ID,            // 0
            RECORD_TYPE,   // 1
            NAME,          // 2
            ALARM_TIME,    // 3
            LAST_SNOOZE,   // 4
            MODIFIED,      // 5
            PARENTID,      // 6
            PARENTID2,     // 7
            STATUS,        // 8
            LOCATION,      // 9
            ISRECURRING,   // 10
            PRIVATE,       // 11
            START_TIME,    // 12
            ALARM_SOUND_URI,// 13
            ALLDAY,        // 14
            DISPLAYDAY,    // 15
            MULTICATEGORY  // 16
        };
	} // public static final class AlarmEntry

	/**
	 * Name/value rows for this database. Each row has a string and an integer slot, and setPrefStr
	 * and setPrefLong each write only their own slot, so one name can carry both.
	 */
	public static final class AlarmPreference
	{
        public static final String ID      		= "_id";
        public static final String NAME        	= "name";
        public static final String VALUE_STR    = "value_str";
        public static final String VALUE_INT    = "value_int";

        public static final int COL_ID           	= 0;
    	public static final int COL_NAME     		= 1;
    	public static final int COL_VALUE_STR       = 2;
        public static final int COL_VALUE_INT 	    = 3;

        /**
         * These names are not final. PREF_LAST_BUILD_ALARMS is read and written through
         * App.getPrefLong and App.setPrefLong, not through this table.
         */
        public static String PREF_LAST_INTERNALEVENT_ID = "lastInternalEventID";
        public static String PREF_LAST_TASK_ID          = "lastTaskID";
        public static String PREF_LAST_BUILD_ALARMS     = "lastBuildAlarms";     // Timestamp of when we last fully built the alarms table
	        
        /**
         * Order must match COL_ID to COL_VALUE_INT, since getPrefCursor queries with this array.
         */
        public static final String[] FIELDS_ALL = 
        {	   
        	ID,    // 0
            NAME,  // 1
            VALUE_STR, // 2
            VALUE_INT  // 3
        };
	} // public static final class AlarmPreference

	// table creation
	protected static final String TABLE_ALARMS  				= "alarms";
	/**
	 * The preference table lives in the same file as the alarms table.
	 */
	protected static final String TABLE_ALARM_PREFERENCES  		= "alarmpreferences";

	/**
	 * IF NOT EXISTS lets openDatabase run this on every open. The defaults give 0 or '' to any
	 * column a caller leaves out of its ContentValues.
	 */
	protected static final String CREATE_TABLE_ALARMS =
		"CREATE TABLE IF NOT EXISTS " + TABLE_ALARMS + " " +
		"(" + 
			AlarmEntry.ID        		+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			AlarmEntry.RECORD_TYPE  	+ " INTEGER DEFAULT 0, " +
			AlarmEntry.NAME    			+ " TEXT DEFAULT '', " +
			AlarmEntry.ALARM_TIME 		+ " INTEGER DEFAULT 0, " +
			AlarmEntry.LAST_SNOOZE 	    + " INTEGER DEFAULT 0, " +
			AlarmEntry.MODIFIED  		+ " INTEGER DEFAULT 0, " +
			AlarmEntry.PARENTID 	    + " INTEGER DEFAULT 0, " +
			AlarmEntry.PARENTID2  		+ " INTEGER DEFAULT 0, " +
			AlarmEntry.STATUS    		+ " INTEGER DEFAULT 0, " +
			AlarmEntry.LOCATION     	+ " TEXT DEFAULT '', " +
			AlarmEntry.ISRECURRING  	+ " INTEGER DEFAULT 0, " +
			AlarmEntry.PRIVATE  	    + " INTEGER DEFAULT 0, " +
			AlarmEntry.START_TIME  	    + " INTEGER DEFAULT 0, " +
			AlarmEntry.ALARM_SOUND_URI  + " TEXT DEFAULT '', " +
			AlarmEntry.ALLDAY  	        + " INTEGER DEFAULT 0, " +
			AlarmEntry.DISPLAYDAY       + " INTEGER DEFAULT 0, " +
			AlarmEntry.MULTICATEGORY    + " TEXT DEFAULT ''" +
		")";

	/**
	 * NAME has no unique constraint; setPrefStr and setPrefLong avoid duplicates by looking the
	 * name up first.
	 */
	protected static final String CREATE_TABLE_ALARM_PREFERENCES =
		"CREATE TABLE IF NOT EXISTS " + TABLE_ALARM_PREFERENCES + "(" +
			AlarmPreference.ID      	+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			AlarmPreference.NAME		+ " TEXT, " +
			AlarmPreference.VALUE_STR   + " TEXT, " +
			AlarmPreference.VALUE_INT   + " INTEGER DEFAULT 0" + 
		");";
	
	/**
	 * Inserts one row and returns its new _id. It returns 0 when the database is closed, the alarm
	 * time falls in or before 1971, the display day is 0 or below, or an exception occurs, and -1
	 * when SQLite's insert itself fails.
	 */
	public long addAlarm(ContentValues values)
	{
		long      result    = 0;
		int       eventType = 0;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "addAlarm() - No DB available");
			return 0;
		}

		try
		{
			// reject alarms with very old dates
			if (values.containsKey(AlarmEntry.ALARM_TIME))
			{
				// A present but null ALARM_TIME throws on unboxing; the outer catch then leaves
				// result at 0.
				long lTime = values.getAsLong(AlarmEntry.ALARM_TIME);
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(lTime);
				
				// The year is taken in the local time zone. A time of 0 falls in 1970 and is
				// rejected, as is any time up to the end of 1971 and every negative time.
				if (cal.get(Calendar.YEAR) <= 1971) 
				{
					Log.d(TAG, "addAlarm() ignoring alarm, very old date (" + lTime + ")");
					return 0;
				}
			}

			// reject alarms with an invalid display day
			if (values.containsKey(AlarmEntry.DISPLAYDAY))
			{
				long lTime = values.getAsLong(AlarmEntry.DISPLAYDAY);
				
				// A missing DISPLAYDAY key is accepted, but then the column default 0 is stored.
				if (lTime <= 0) 
				{
					Log.d(TAG, "addAlarm() ignoring alarm, displayday is very old date (" + lTime + ")");
					return 0;
				}
			}

			result      = m_cDB.insert(TABLE_ALARMS, null, values);
			
			try
			{
				// Logging has its own try, so a missing RECORD_TYPE, which fails on unboxing,
				// cannot undo the insert already done above.
				eventType = values.getAsInteger(AlarmEntry.RECORD_TYPE);
				
				logAlarm(TAG, "addAlarm() (" + 
						(eventType == CL_Tables.EVENTS_RECORD_TYPE ? "Event" : eventType == CL_Tables.TASKS_RECORD_TYPE ? "Task" : "Unknown") + 
						") Name: " + values.getAsString(AlarmEntry.NAME) + ", Time: " + ClxSimpleDateFormat.formatCL(m_cContext, values.getAsLong(AlarmEntry.ALARM_TIME)) +
						", AlarmID: " + result + ", ParentID: " + values.getAsString(AlarmEntry.PARENTID) + ", ParentID2: " + values.getAsString(AlarmEntry.PARENTID2));
			}
			catch (Exception e)
			{
				Log.e(TAG, "addAlarm()", e);
			}			
		}
		catch(Exception e)
		{
			Log.e(TAG, "addAlarm()", e);
		}

		// The debug text is built only when logging is enabled, so release builds skip the date
		// formatting.
		String sDebugValues = "";
		
		if (Log.isEnabled() == true)
		{
			sDebugValues = values.getAsString(AlarmEntry.NAME) + " [" + ClxSimpleDateFormat.formatCL(m_cContext, values.getAsLong(AlarmEntry.ALARM_TIME)) + "]";
		} // if (Log.isEnabled() == true)
		
		if (result > 0)
			Log.d(TAG, "addAlarm() succeeded (" + result + ") " + sDebugValues);
		else
			Log.d(TAG, "addAlarm() failed");
		
		return result;
	}
	
	/**
	 * Updates the row with this _id from values and returns true only if at least one row changed;
	 * an unknown ID or a closed database gives false.
	 */
	public boolean updateAlarm(long lId, ContentValues values)
	{
		boolean			result  = false;
		String 			sAlarmName  = "";
		long 			lAlarmTime  = 0;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "updateAlarm() - No DB available");
			return false;
		}
		
		try
		{
			if (m_cDB.update(TABLE_ALARMS, values, AlarmEntry.ID + "=?", new String[]{Long.toString(lId)}) > 0)
			{
				result = true;
				
				if (values.containsKey(AlarmEntry.NAME) == true)
					sAlarmName = values.getAsString(AlarmEntry.NAME);

				if (values.containsKey(AlarmEntry.ALARM_TIME) == true)
					lAlarmTime = values.getAsLong(AlarmEntry.ALARM_TIME);
				
				// A time of 0 means ALARM_TIME was not among the updated values, so the log prints
				// a placeholder instead of formatting.
				logAlarm(TAG, "updateAlarm() " +  "Name: " + sAlarmName + ", Time: " + (lAlarmTime == 0 ? "<Unknown>" : ClxSimpleDateFormat.formatCL(m_cContext, values.getAsLong(AlarmEntry.ALARM_TIME))));
				
				result = true;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "updateAlarm()", e);
		}

		if (result == true)
			Log.d(TAG, "updateAlarm(" + lId + ") succeeded");
		else
			Log.d(TAG, "updateAlarm(" + lId + ") failed");
		
		return result;
	}
	
	/**
	 * Deletes the row and returns true if a row went. In 41 style it also cancels the AlarmManager
	 * intent and the notification for this ID even when no row existed, so scheduling for an
	 * already removed row is still cleaned up.
	 */
	public boolean deleteAlarm(long lId)
	{
		boolean			result = false;
		int				iCount = 0;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "deleteAlarm() - No DB available");
			return false;
		}
		
		try
		{
			if ((iCount=m_cDB.delete(TABLE_ALARMS, AlarmEntry.ID + "=?", new String[]{Long.toString(lId)})) > 0)
			{
				result = true;
				
				logAlarm(TAG, "deleteAlarm() " + "AlarmID: " + lId);
			}
			
			// Cancelling goes through removeAlarm41, which also drops the ID from
			// m_hashScheduledAlarms41 so setAlarms41 will not treat it as scheduled.
			if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
			{
				removeAlarm41(m_cContext, lId);
				
				// Dismiss notification if required
				AlarmBroadcast.dismissAlarmNotification41(m_cContext, lId);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "deleteAlarm()", e);
		}

		if (result == true)
			Log.d(TAG, "deleteAlarm(" + lId + ") succeeded");
		else if (iCount == 0)
			Log.d(TAG, "deleteAlarm(" + lId + ") deleted 0 records");
		else
			Log.d(TAG, "deleteAlarm(" + lId + ") failed");

		return result;
	}
	
	/**
	 * Clears every alarm row and returns true unless the database is closed or an exception
	 * occurs. The order matters: in 41 style, notifications and scheduled intents are removed
	 * first, because removeAllAlarm41 rebuilds each intent from the rows still in App.AlarmDB.
	 */
	public boolean deleteAllAlarms()
	{
		boolean       result = false;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "deleteAllAlarms() - No DB available");
			return false;
		}

		try
		{
			// The map is cleared here and again inside removeAllAlarm41, so no alarm counts as
			// scheduled afterwards.
			if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
			{
				// Dismiss all alarms
				AlarmBroadcast.dismissAllAlarmNotifications41(m_cContext);
				
				if (m_hashScheduledAlarms41 != null)
					m_hashScheduledAlarms41.clear();
				
				removeAllAlarm41(m_cContext);
			}
			
			// Resetting PREF_LAST_BUILD_ALARMS to 0 makes validateAlarmTable rebuild the table on
			// its next call.
			m_cDB.delete(TABLE_ALARMS, null, null);
			
			// Reset the last built time
			App.setPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, 0);
			
			result = true;
			
			logAlarm(TAG, "deleteAllAlarms()");
			
			result = true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "deleteAllAlarms()", e);
		}
		
		if (result == true)
			Log.d(TAG, "deleteAllAlarms() succeeded");
		else
			Log.d(TAG, "deleteAllAlarms() failed");
		
		return result;
	}
	
	/**
	 * Removes all alarm rows for one event, since each internal event can add its own row with the
	 * same PARENTID.
	 */
	public boolean deleteEventAlarm(long lEventID)
	{
		boolean result      = false;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "deleteEventAlarm() - No DB available");
			return false;
		}
			
		// In 41 style each matching row goes through deleteAlarm, so its intent and notification
		// are cancelled too. This branch returns true even when no rows matched.
		if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		{
			Cursor cursor = getAlarmByEventID(lEventID);

			if (cursor != null)
			{
				for (boolean bMoveResult=cursor.moveToFirst(); bMoveResult==true; bMoveResult=cursor.moveToNext())
				{
					deleteAlarm(cursor.getLong(AlarmEntry.COL_ID));
				}
				
				cursor.close();
			}

			return true;
		} // if (isNotification41Style())
		else
		{
			try
			{
				// The non-41 path deletes rows directly with one statement and does not touch
				// scheduled intents.
				m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID + "=? AND " + AlarmEntry.RECORD_TYPE + "=?", new String[]{Long.toString(lEventID), Integer.toString(CL_Tables.EVENTS_RECORD_TYPE)});
				result = true;
				logAlarm(TAG, "deleteEventAlarm() " + "EventID: " + lEventID);
				result = true;
			}
			catch(Exception e)
			{
				Log.e(TAG, "deleteEventAlarm()", e);
			}
		} // if (isNotification41Style() == false)

		if (result == true)
			Log.d(TAG, "deleteEventAlarm() succeeded");
		else
			Log.d(TAG, "deleteEventAlarm() failed");
		
		return result;		
	}
	
	/**
	 * Removes the alarm for one internal event and returns the outcome of the removal.
	 */
	public boolean deleteInternalEventAlarm(long lInternalEventID)
	{
		boolean result      = false;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "deleteInternalEventAlarm() - No DB available");
			return false;
		}
		
		if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		{
			// Only the first matching row is handled; when none is found, deleteAlarm(0) deletes
			// nothing and returns false.
			return deleteAlarm(getAlarmIDByInternalEventID(lInternalEventID));
		} // if (isNotification41Style())
		else
		{
			try
			{
				// Matches PARENTID2 alone, without RECORD_TYPE; only event rows set that column.
				m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID2 + "=?", new String[]{Long.toString(lInternalEventID)});
				result = true;
				logAlarm(TAG, "deleteInternalEventAlarm() " + "InternalEventID: " + lInternalEventID);
				result = true;
			}
			catch(Exception e)
			{
				Log.e(TAG, "deleteInternalEventAlarm()", e);
			}
		} // if (isNotification41Style() == false)
		
		if (result == true)
			Log.d(TAG, "deleteInternalEventAlarm(" + lInternalEventID + ") succeeded");
		else
			Log.d(TAG, "deleteInternalEventAlarm(" + lInternalEventID + ") failed");
		
		return result;		
	}
	
	/**
	 * Removes the alarm row(s) of one task; in 41 style only the first match is removed through
	 * deleteAlarm.
	 */
	public boolean deleteTaskAlarm(long lId)
	{
		boolean result      = false;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "deleteTaskAlarm() - No DB available");
			return false;
		}
		
		if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		{
			return deleteAlarm(getAlarmIDByTaskID(lId));
		} // if (isNotification41Style())
		else
		{
			try
			{
				// Task rows are matched on PARENTID together with the task record type, so an
				// event with the same numeric ID is untouched.
				m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID + "=? AND " + AlarmEntry.RECORD_TYPE + "=?", new String[]{Long.toString(lId), Integer.toString(CL_Tables.TASKS_RECORD_TYPE)});
				result = true;
				logAlarm(TAG, "deleteTaskAlarm() " + "TaskID: " + lId);
				result = true;
			}
			catch(Exception e)
			{
				Log.e(TAG, "deleteTaskAlarm()", e);
			}
		} // if (isNotification41Style() == false)
		
		if (result == true)
			Log.d(TAG, "deleteTaskAlarm() succeeded");
		else
			Log.d(TAG, "deleteTaskAlarm() failed");
		
		return result;		
	}	
	
	/**
	 * Thin wrapper over SQLiteDatabase.query on the alarms table; returns null when closed or on
	 * error. The caller owns the cursor and must close it.
	 */
	public Cursor getAlarms(String[] sFields, String sSelection, String[] sSelectionArgs, String sSortOrder)
	{
		Cursor cursor = null;
		
		if(m_cDB == null)
		{
			Log.d(TAG, "getAlarms() - No DB available");
			return null;
		}

		try
		{
			cursor = m_cDB.query(TABLE_ALARMS, sFields, sSelection, sSelectionArgs, null, null, sSortOrder);
		}
		catch(Exception e)
		{
			Log.e(TAG, "getAlarms()", e);
		}
		
		return cursor;
	}

	/**
	 * Every column in FIELDS_ALL order with no sort, so COL_* indexes work on the result.
	 */
	public Cursor getAlarms()
	{
		return getAlarms(AlarmEntry.FIELDS_ALL, null, null, null);
	}
	
	/**
	 * Counts rows that are neither dismissed nor completed. An iRecordType of 0 counts every type;
	 * any other value restricts to that RECORD_TYPE. lRangeEnd does not enter the query.
	 */
	public int getAlarmCount(int iRecordType, long lRangeEnd)
	{
		int iCount = 0;
		Cursor c = null;
		String   sSelection     = "";
		String[] sSelectionArgs = null;

		if (iRecordType == 0)
		{
			sSelection = AlarmEntry.STATUS + "!=? AND " +
					AlarmEntry.STATUS + "!=?";
	    	sSelectionArgs = new String[] {
	    		Integer.toString(AlarmEntry.STATUS_DISMISSED),
	    		Integer.toString(AlarmEntry.STATUS_COMPLETED)
	    	};
		} // if (iRecordType == 0)
		else
		{
			sSelection = AlarmEntry.STATUS + "!=? AND " +
					AlarmEntry.STATUS + "!=? AND " +
					AlarmEntry.RECORD_TYPE + "=?";
	    	sSelectionArgs = new String[] {
	    		Integer.toString(AlarmEntry.STATUS_DISMISSED),
	    		Integer.toString(AlarmEntry.STATUS_COMPLETED),
	    		Long.toString(iRecordType)
	    	};
		}
		
		// The count(*) projection yields one row whose column 0 is the count; a null cursor leaves
		// the count at 0.
		c = getAlarms(new String[] {"count(*)"}, sSelection, sSelectionArgs, null);
		
		if (c != null)
		{
			if (c.moveToFirst() == true)
				iCount = c.getInt(0);
			
			c.close();
		}
		
		return iCount;
	}
		
	/**
	 * Builds the table for a window that ends at local midnight seven days after today. For
	 * example, a call on a Tuesday at 15:00 ends the window at 00:00 the following Tuesday; 2 is
	 * passed through unchanged as the range start.
	 */
	public boolean buildAlarmTable(ClSqlDatabase database)
	{
		boolean		bResult      			= false;		
		Calendar	calNow  				= Calendar.getInstance();

		calNow.set(Calendar.HOUR_OF_DAY, 0);
		calNow.set(Calendar.MINUTE, 0);
		calNow.set(Calendar.SECOND, 0);
		calNow.set(Calendar.MILLISECOND, 0);
		calNow.add(Calendar.DAY_OF_MONTH, 7); // A week into the future
		
		bResult = buildAlarmTable(database, 2, calNow.getTimeInMillis());
		
		return bResult;
	}

	/**
	 * Returns the first non-empty sound ID among the categories, in list order, for the given
	 * record type, or null. For example, with categories A then B where A has no event sound and B
	 * has one, the event lookup returns B's value; any type other than event or task always gives
	 * null.
	 */
	public static String getAlarmSoundUriFromCategories(String sCategories, Hashtable<String,ClSqlDatabase.CategoryInfo> hashCategories, int iEventType)
	{
		String   sValue = null;
		String[] sList  = Categories.categoriesToArray(sCategories);
		
		if (sList != null)
		{
			for (String s : sList)
			{
				// Keys are looked up upper-cased, so the map passed in must use upper-case
				// category names.
				ClSqlDatabase.CategoryInfo category = hashCategories.get(s.toUpperCase());
				
				if (category != null)
				{
					if (iEventType == CL_Tables.EVENTS_RECORD_TYPE) // Event
					{
						if (category.m_sEventAlarmID != null && category.m_sEventAlarmID.length() > 0)
						{	
							sValue = category.m_sEventAlarmID;
						}
					}
					else if (iEventType == CL_Tables.TASKS_RECORD_TYPE) // Task
					{
						if (category.m_sTaskAlarmID != null && category.m_sTaskAlarmID.length() > 0)
						{
							sValue = category.m_sTaskAlarmID;
						}
					}
				}
				
				if (sValue != null)
					return sValue;
			} // for (String s : sList)
		} // if (sList != null)
		
		return sValue;
	}
		
	/**
	 * Rebuilds alarms for records pending in [lRangeStart, lRangeEnd] from the main database.
	 * Events are added first, then tasks, and finally rows still in the table that neither pass
	 * touched are refreshed from their source record. Returns true on success, or at once when
	 * alarms are disabled.
	 */
	public boolean buildAlarmTable(ClSqlDatabase database, long lRangeStart, long lRangeEnd)
	{
		Cursor 		cursor           = null;
		boolean		bResult      	 = false;		
		boolean		bInTransaction	 = false;
		int			iRecords		 = 0;
		Cursor      internalEvent    = null;
		Cursor      task             = null;
		Hashtable<Long,Boolean> listEventAlarmsChecked = new Hashtable<Long,Boolean>();
		
		if(m_cDB == null)
		{
			Log.d(TAG, "buildAlarmTable() - No DB available");
			return false;
		}		
		
		if(database == null)
		{
			Log.d(TAG, "buildAlarmTable() - ClSqlDatabase invalid");
			return false;
		}
			
		// Runs before the disabled check, so old task alarms are fixed even when alarm ringing is
		// switched off.
		database.fixOldTaskAlarms();
		
		// A "calendarAlarmRing" of 0 in the main database leaves the table untouched and still
		// returns true.
		if (database.getPrefLong("calendarAlarmRing", 1) == 0)
		{
			Log.d(TAG, "buildAlarmTable() - Alarms disabled");
			return true;
		}
				
		try
		{
			Log.d(TAG, "buildAlarmTable()");
			logAlarm(TAG, "buildAlarmTable()");

			// Default sounds and both category maps are read once here and reused for every record
			// in all three passes.
			String sDefaultEventSoundUri = database.getPrefStr("alarmSoundUriEvent", null);
			String sDefaultTaskSoundUri  = database.getPrefStr("alarmSoundUriTask", null);
			Hashtable<String,ClSqlDatabase.CategoryInfo> hashCategoriesEvent = database.getCategoryListMap(CL_Tables.EVENTS_RECORD_TYPE);
			Hashtable<String,ClSqlDatabase.CategoryInfo> hashCategoriesTask  = database.getCategoryListMap(CL_Tables.TASKS_RECORD_TYPE);
			
			// The table is wiped unless 41 style is on with at least one alarm scheduled. Keeping
			// rows lets addInternalEventAlarm and addTaskAlarm find existing IDs and leave
			// unchanged schedules alone. The wipe runs before the transaction starts.
			if (AlarmBroadcast.isNotification41Style(m_cContext) == false || 
				m_hashScheduledAlarms41.size() == 0) // if 0 alarms scheduled, start from scratch
			{
				deleteAllAlarms();
			}
			
			m_cDB.beginTransaction();
			bInTransaction = true;
			// Column positions in this cursor are read by addInternalEventAlarm and
			// getAlarmSoundUri, so its shape must match what they expect.
			cursor = database.getPendingAlarms(lRangeStart, lRangeEnd);
			
			if(cursor != null)
			{
				for(boolean result=cursor.moveToFirst(); result==true; result=cursor.moveToNext())
				{
					// A commit every 20 rows keeps transactions short. The counter carries across
					// all three passes; for example, 45 events commit after rows 20 and 40, and
					// the last 5 share a batch with the first tasks.
					if (iRecords >= 20)
					{
						m_cDB.setTransactionSuccessful();
						m_cDB.endTransaction();
						m_cDB.beginTransaction();
						iRecords = 0;
					} // if (iRecords >= 20)
					
					iRecords++;
					
					// The returned alarm ID marks the row as handled. A skipped record returns 0,
					// and key 0 never matches a row because AUTOINCREMENT IDs start at 1.
					listEventAlarmsChecked.put(addInternalEventAlarm(cursor, getAlarmSoundUri(cursor, sDefaultEventSoundUri, hashCategoriesEvent, CL_Tables.EVENTS_RECORD_TYPE)), true);
				}
				
				cursor.close();
			} // if(cursor != null)
			
			cursor = database.getPendingAlarms_Todos(lRangeStart, lRangeEnd);

			if(cursor != null)
			{
				for(boolean result=cursor.moveToFirst(); result==true; result=cursor.moveToNext())
				{
					if (iRecords >= 20)
					{
						m_cDB.setTransactionSuccessful();
						m_cDB.endTransaction();
						m_cDB.beginTransaction();
						iRecords = 0;
					} // if (iRecords >= 20)

					iRecords++;
					
					// Same as the event pass, but a task cursor goes through addTaskAlarm, which
					// reads a different set of column positions.
					listEventAlarmsChecked.put(addTaskAlarm(cursor, getAlarmSoundUri(cursor, sDefaultTaskSoundUri , hashCategoriesTask, CL_Tables.TASKS_RECORD_TYPE)), true);
				} // for(boolean result=cursor.moveToFirst(); result==true; result=cursor.moveToNext())
				
				cursor.close();
			} // if(cursor != null)

			// Alarms already in the table that were not returned for this range are refreshed from their event/task
			
			cursor = getAlarms();
			
			// Third pass: a row not produced above, such as one left over in 41 style or snoozed
			// outside the window, is re-added from its source. Event rows look up their internal
			// event by PARENTID2 and task rows their task by PARENTID; if the source is gone, the
			// row stays as it was.
			if(cursor != null)
			{
				long lAlarmID     = 0;
				int  iRecordType  = 0;
				
				for(boolean result=cursor.moveToFirst(); result==true; result=cursor.moveToNext())
				{
					if (iRecords >= 20)
					{
						m_cDB.setTransactionSuccessful();
						m_cDB.endTransaction();
						m_cDB.beginTransaction();
						iRecords = 0;
					} // if (iRecords >= 20)
					
					iRecords++;

					lAlarmID     = cursor.getLong(AlarmEntry.COL_ID);
					
					// Rows added during this build are skipped, so each source record is written
					// at most once by the first two passes.
					if (listEventAlarmsChecked.containsKey(lAlarmID) == false)
					{
						iRecordType  = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
						
						if (iRecordType == CL_Tables.EVENTS_RECORD_TYPE) // Event
						{
							// The second argument true is passed through to getInternalEvent; the
							// returned cursor is expected in the same shape as getPendingAlarms
							// rows.
							internalEvent = database.getInternalEvent(cursor.getLong(AlarmEntry.COL_PARENTID2), true);
							
							if (internalEvent != null)
							{
								if (internalEvent.moveToFirst() == true)
								{
									Log.d(TAG, "Updating alarm since previously in table but not in date range (event) (AlarmID=" + lAlarmID + ")");

									addInternalEventAlarm(internalEvent, getAlarmSoundUri(internalEvent, sDefaultEventSoundUri, hashCategoriesEvent, CL_Tables.EVENTS_RECORD_TYPE));
								}
	
								internalEvent.close();
							} // if (internalEvent != null)
						} // if (iRecordType == CL_Tables.EVENTS_RECORD_TYPE)
						else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE) // Task
						{
							task = database.getTask(cursor.getLong(AlarmEntry.COL_PARENTID));
							
							if (task != null)
							{
								if (task.moveToFirst() == true)
								{
									Log.d(TAG, "Updating alarm since previously in table but not in date range (task) (AlarmID=" + lAlarmID + ")");

									addTaskAlarm(task, getAlarmSoundUri(task, sDefaultTaskSoundUri, hashCategoriesTask, CL_Tables.TASKS_RECORD_TYPE));
								}
	
								task.close();
							} // if (task != null)
						} // else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE)
					} // if (listEventAlarmsChecked.containsKey(lAlarmID) == false)
				} // for(boolean result=cursor.moveToFirst(); result==true; result=cursor.moveToNext())
				
				cursor.close(); // close alarm cursor
			} // if (cursor != null)
			
			// Commit the update table changes
			m_cDB.setTransactionSuccessful();
			// Cleared before endTransaction so the catch below never ends the same transaction a
			// second time.
			bInTransaction = false;
			m_cDB.endTransaction();

			// validateAlarmTable compares this timestamp against its 12-hour limit to decide on
			// the next rebuild.
			App.setPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, System.currentTimeMillis());

			bResult = true;
		}
		catch(Exception e)
		{	
			// Ending without setTransactionSuccessful rolls back only the current batch; batches
			// committed every 20 rows stay written.
			Log.e(TAG, "buildAlarmTable()", e);
			if (cursor != null) cursor.close();
			if (bInTransaction) m_cDB.endTransaction();
		}
		
		return bResult;
	}

	/**
	 * Uses no custom sound, leaving the ALARM_SOUND_URI column null.
	 */
	public long addInternalEventAlarm(Cursor cursor)
	{
		return addInternalEventAlarm(cursor, null);
	}
	
	/**
	 * Reads fixed column positions from an internal event row: 0 internal ID, 1 event ID, 7 alarm
	 * time, 23 alarm offset, 24 next start time, and so on. It derives the display day as local
	 * midnight of the alarm time and returns the alarm ID, or 0 when the alarm time is 0 or
	 * negative.
	 */
	public long addInternalEventAlarm(Cursor cursor, String sAlarmSoundUri)
	{
		long         lAlarmID        = 0;

		if(cursor == null)
			return 0;
		
		Calendar     calTime         = Calendar.getInstance();
		
		long         internalEventID = cursor.getLong(0);
		long         parentEventID   = cursor.getLong(1);
		String	     name            = cursor.getString(13);
		String	     location        = cursor.getString(15);
		long         alarmTime       = cursor.getLong(7);
		String		 recurrenceValue = cursor.getString(16);
		long		 alarmOffset     = cursor.getLong(23);
		long         nextStartTime   = cursor.getLong(24);
		long         lPrivate        = cursor.getLong(17);
		long         lStartTime      = cursor.getLong(4);
		long         lAllday         = cursor.getLong(6);
		long         lDisplayDay     = cursor.getLong(2);
		String       sMultiCategory  = cursor.getString(19);
		
		if (alarmTime != 0 && alarmTime >= 0)
		{
			// Truncating to midnight gives the display day. For example, an alarm at 14:30 on some
			// day yields 00:00 of that same local day.
			calTime.setTimeInMillis(alarmTime);
			calTime.set(Calendar.HOUR_OF_DAY, 0);
			calTime.set(Calendar.MINUTE, 0);
			calTime.set(Calendar.SECOND, 0);
			calTime.set(Calendar.MILLISECOND, 0);
			lAlarmID = addInternalEventAlarm(parentEventID, internalEventID, name, location, alarmTime, 
					recurrenceValue, alarmOffset, nextStartTime, lPrivate, lStartTime, lAllday, calTime.getTimeInMillis(), sMultiCategory, sAlarmSoundUri);
		} // if (alarmTime != 0 && alarmTime >= 0)
		else
			Log.d(TAG, "addInternalEventAlarm() ignoring alarm, alarm is not set or invalid");
		
		return lAlarmID;
	}
	
	/**
	 * Inserts or updates the row for one internal event and returns its alarm ID, or 0 when the
	 * alarm is over a week old, dropped by addAlarm, or the update fails. In 41 style an existing
	 * row is reused only if its recorded schedule is at or after lAlarmTime; otherwise it is
	 * deleted, which cancels its intent, and a fresh row is inserted.
	 */
	public long addInternalEventAlarm(long         lParentEventID,
							          long         lInternalEventID,
							          String	   sSubject,
							          String	   sLocation,
							          long         lAlarmTime,
							          String	   sRecurrenceValue,
							          long		   lAlarmOffset,
							          long         lNextStartTime,
							          long         lPrivate,
							          long         lStartTime,
							          long         lAllday,
							          long         lDisplayDay,
							          String       sMultiCategory,
							          String       sAlarmSoundUri)
	{
		long		   lAlarmID     = 0;		
		// One week in milliseconds, 604,800,000, fits in an int, so the product does not overflow.
		long           lOldestAllowed = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000); /* oldest we are allowed, set to a week ago */
		ContentValues  values       = new ContentValues();
		
		if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		{						
			lAlarmID = getAlarmIDByInternalEventID(lInternalEventID);
			
			// The check uses lAlarmTime before the next-occurrence adjustment below.
			if (lAlarmID != 0 && isScheduledAlarm41(lAlarmID, lAlarmTime) == false)
			{
				if (lAlarmID != 0)
				{
					// We have the id, but the alarm is not scheduled, therefore we must make it again
					if (m_hashScheduledAlarms41.get(lAlarmID) == null)
						Log.d(TAG, "Alarm has id but not scheduled, remaking alarm [" + lAlarmTime + "] [ID=" + lAlarmID + "]");
					else
						Log.d(TAG, "Alarm already exists, but scheduled for different time, remaking [" + lAlarmTime + " vs " + m_hashScheduledAlarms41.get(lAlarmID) + "] [ID=" + lAlarmID + "]");
					
					deleteAlarm(lAlarmID);
				}
				
				lAlarmID = 0;
			}
		} // if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		
		// If the next start time is later than the alarm time, set the alarm relative to the next occurrence
		if (!(lNextStartTime == 0 || lNextStartTime <= lAlarmTime))
		{
			// When the next occurrence starts after the stored alarm time, the alarm moves
			// relative to that occurrence. For example, alarm 1000, next start 5000 and offset
			// -600 give 4400; a next start of 0 or one not later than the alarm time keeps 1000.
			lAlarmTime = lNextStartTime + lAlarmOffset;			
		}
			
		// Alarms more than a week in the past are not written; the method returns 0 and leaves any
		// existing row as it is.
		if (lAlarmTime > lOldestAllowed)
		{
			values.put(AlarmEntry.NAME, sSubject);
			values.put(AlarmEntry.LOCATION, sLocation);
			values.put(AlarmEntry.ALARM_TIME, lAlarmTime);
			values.put(AlarmEntry.PARENTID, lParentEventID);
			values.put(AlarmEntry.PARENTID2, lInternalEventID);
			values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_ACTIVE);
			values.put(AlarmEntry.RECORD_TYPE, CL_Tables.EVENTS_RECORD_TYPE);
			values.put(AlarmEntry.PRIVATE, lPrivate);
			values.put(AlarmEntry.START_TIME, lStartTime);
			values.put(AlarmEntry.ALARM_SOUND_URI, sAlarmSoundUri);
			values.put(AlarmEntry.ALLDAY, lAllday);
			values.put(AlarmEntry.DISPLAYDAY, lDisplayDay);
			values.put(AlarmEntry.MULTICATEGORY, sMultiCategory);
			
			// A blank recurrence does not write the column, so a new row keeps its default of 0.
			if (sRecurrenceValue != null && sRecurrenceValue.trim().length() > 0)
				values.put(AlarmEntry.ISRECURRING, 1);
			
			// No usable existing ID means a fresh insert through addAlarm, with its own year and
			// display-day checks.
			if (lAlarmID <= 0)
				return addAlarm(values);
			
			// A failed update falls through and returns 0 instead of the existing ID.
			if (updateAlarm(lAlarmID, values) == true) // if we updated an existing alarm
				return lAlarmID;
		} // if (lAlarmTime > lOldestAllowed)
		
		return 0;
	}
	
	/**
	 * Uses no custom sound, leaving the ALARM_SOUND_URI column null.
	 */
	public long addTaskAlarm(Cursor cursor)
	{
		return addTaskAlarm(cursor, null);
	}
	
	/**
	 * Inserts, updates or removes the row for one task cursor and returns the alarm ID, or 0 when
	 * nothing is stored. An existing row whose task alarm time became 0 is deleted. Every task row
	 * is marked all-day, with its display day at local midnight of the alarm time.
	 */
	public long addTaskAlarm(Cursor cursor, String sAlarmSoundUri)
	{
		long 		   lAlarmID     = 0;
		long	       lTaskID      = 0;
		// Same one-week limit as for events, but here it only applies together with the
		// modified-time rule below.
		long           lOldestAllowed = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000); /* oldest we are allowed, set to a week ago */
		ContentValues  values       = new ContentValues();
		Calendar       calTime      = Calendar.getInstance();
        long           lAlarmTime   = 0;
        long           lPrivate     = 0;
        long           lStartTime   = 0;
        long           lModified    = 0;
		
        String	       name            = null;        		
	    String	       location        = null;        
	    String	       recurrenceValue = null; 		
		
		if(cursor == null)
			return 0;
		
		// Fixed column positions in the task cursor: 0 task ID, 1 name, 8 alarm time, 7 location,
		// 21 recurrence, 14 private, 9 categories, 18 modified time.
		lTaskID         = cursor.getLong(0);
		name            = cursor.getString(1);
        lAlarmTime      = cursor.getLong(8);               
	    location        = cursor.getString(7);
		recurrenceValue = cursor.getString(21); 		
	    lPrivate        = cursor.getLong(14);       
		lStartTime      = cursor.getLong(4);     	
		// Column 13 is the fallback start time when column 4 holds 0.
		if (lStartTime == 0)
			lStartTime  = cursor.getLong(13);
		String sMultiCategory = cursor.getString(9);      
	    lModified       = cursor.getLong(18);  
	    
		// A task alarm time of 0 still gets a display day here, but addAlarm rejects the row on
		// its 1970 date.
		calTime.setTimeInMillis(lAlarmTime);
		calTime.set(Calendar.HOUR_OF_DAY, 0);
		calTime.set(Calendar.MINUTE, 0);
		calTime.set(Calendar.SECOND, 0);
		calTime.set(Calendar.MILLISECOND, 0);
		
		long lDisplayDay = calTime.getTimeInMillis(); // set DisplayDay to just the day
		
		long lTempAlarmID = 0;
		
		// Same 41-style reconcile as addInternalEventAlarm: an existing row not scheduled at or
		// after this time is deleted so the insert below recreates it.
		if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		{			
			lTempAlarmID = getAlarmIDByTaskID(lTaskID);
			
			if (lTempAlarmID != 0 && isScheduledAlarm41(lTempAlarmID, lAlarmTime) == false)
			{
				if (lTempAlarmID != 0)
				{
					// We have the id, but the alarm is not scheduled, therefore we must make it again
					if (m_hashScheduledAlarms41.get(lTempAlarmID) == null)
						Log.d(TAG, "Alarm has id but not scheduled, remaking alarm [" + lAlarmTime + "] [ID=" + lTempAlarmID + "]");
					else
						Log.d(TAG, "Alarm already exists, but scheduled for different time, remaking [" + lAlarmTime + " vs " + m_hashScheduledAlarms41.get(lTempAlarmID) + "] [ID=" + lTempAlarmID + "]");
					
					deleteAlarm(lTempAlarmID);
				}
				
				lTempAlarmID = 0;
			}
		} // if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		
		// Skips a task whose alarm is over a week old only if the task has a modified time and
		// that time is over 15 minutes ago. For example, an alarm 10 days old modified an hour ago
		// is skipped, but one modified 5 minutes ago is kept; a modified time of 0 never triggers
		// the skip.
		if (lModified > 0 && lAlarmTime < lOldestAllowed) // don't add alarms if records are old and were modified more than 15 minutes ago
		{	
			if (lModified < (System.currentTimeMillis() - (15 * 60 * 1000)))
			{
				Log.d(TAG, "addTaskAlarm() Skipping alarm, over 1 week old and not modified in last 15 minutes");
				return 0;
			}								
		}
		
		values.put(AlarmEntry.NAME, name);
		values.put(AlarmEntry.LOCATION, location);
		values.put(AlarmEntry.ALARM_TIME, lAlarmTime);
		values.put(AlarmEntry.PARENTID, lTaskID);		
		values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_ACTIVE);				
		values.put(AlarmEntry.RECORD_TYPE, CL_Tables.TASKS_RECORD_TYPE);
		values.put(AlarmEntry.PRIVATE, lPrivate);
		values.put(AlarmEntry.START_TIME, lStartTime);
		values.put(AlarmEntry.ALARM_SOUND_URI, sAlarmSoundUri);				
		// Tasks have no time-of-day display, so ALLDAY is always 1 regardless of the task's data.
		values.put(AlarmEntry.ALLDAY, 1); // allday
		values.put(AlarmEntry.DISPLAYDAY, lDisplayDay);				
		values.put(AlarmEntry.MULTICATEGORY, sMultiCategory);				
		
		if (recurrenceValue != null && recurrenceValue.trim().length() > 0)
			values.put(AlarmEntry.ISRECURRING, 1);
		
		if (lTempAlarmID > 0)
		{
			// An existing row whose task alarm time is now 0 is removed, cancelling its 41-style
			// intent.
			if (lAlarmTime == 0)
			{
				deleteAlarm(lTempAlarmID);							
				return 0;
			}

			// Update
			if (updateAlarm(lTempAlarmID, values) == true)
				return lTempAlarmID;
		}
		else
		{
			// Insert
			lAlarmID = addAlarm(values);		
		}
		
		return lAlarmID;
	}
	
	/** UTILITY FUNCTIONS BELOW **/
	
	/**
	 * Applies alarm changes that were stored while the main database was unavailable
	 * (alarms with a modified time) to the main database.
	 * @param database The main database to update
	 */
	public boolean updateDatabaseAlarms(ClSqlDatabase database)
	{
		// Replays offline dismiss, snooze and complete actions, stored as rows with MODIFIED > 0,
		// into the main database, then clears or removes those rows. It returns false only when a
		// database is missing or an exception escapes.
		Cursor				cursor       = null;
		int					iStatus      = 0;
		int					iRecordType  = 0;
		long				lAlarmID     = 0;
		long				lParentID	 = 0;
		long				lParentID2	 = 0;
		boolean				bResult      = false;
		ContentValues       values       = new ContentValues();
		
		if(m_cDB == null)
		{
			Log.d(TAG, "updateDatabaseAlarms() - No DB available");
			return false;
		}

		if(database == null)
		{
			Log.e(TAG, "updateDatabaseAlarms() - ClSqlDatabase invalid");
			return false;
		}
			
		try
		{
			Log.d(TAG, "updateDatabaseAlarms()");
			// Work on the main database is grouped; the transaction is ended and restarted after
			// every 20 rows.
			database.beginTransaction("updateDatabaseAlarms()");
			// Only rows flagged by the offline paths are read; untouched rows have MODIFIED 0.
			cursor = getAlarms(AlarmEntry.FIELDS_ALL, AlarmEntry.MODIFIED + ">?", new String[] {Long.toString(0)}, null);
					
			if(cursor != null)
			{
				long 	lTime = 0;
				boolean bRecurring;
				int     iRecords = 0;
				
				for(boolean result=cursor.moveToFirst(); result==true; result=cursor.moveToNext())
				{
					if (iRecords >= 20)
					{
						database.endTransaction();
						database.beginTransaction("updateDatabaseAlarms()");
						iRecords = 0;
					} // if (iRecords >= 20)
					
					iRecords++;
					
					lAlarmID	   = cursor.getLong(AlarmEntry.COL_ID);
					iStatus        = cursor.getInt(AlarmEntry.COL_STATUS);
					lTime          = cursor.getLong(AlarmEntry.COL_ALARM_TIME);					
					lParentID      = cursor.getLong(AlarmEntry.COL_PARENTID);
					lParentID2     = cursor.getLong(AlarmEntry.COL_PARENTID2);
					iRecordType    = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
					bRecurring     = cursor.getInt(AlarmEntry.COL_ISRECURRING) == 1;
					
					// Events: dismissed rows go through dismissEvent, which deletes the row;
					// snoozed rows go through snoozeEvent, which clears MODIFIED; any other status
					// only clears MODIFIED.
					if (iRecordType == CL_Tables.EVENTS_RECORD_TYPE) // Event
					{
						if (iStatus == AlarmEntry.STATUS_DISMISSED)
						{
							dismissEvent(database, lAlarmID, lParentID, lParentID2, bRecurring);
						}
						else
						{	
							if (iStatus == AlarmEntry.STATUS_SNOOZED)
							{
								// The snooze start is ALARM_TIME minus LAST_SNOOZE. For example,
								// an offline 5-minute snooze taken at 10:00 stores 10:05 and
								// 300000, giving 10:00. snoozeEvent then sets the new alarm to the
								// replay time plus 5 minutes, not to 10:05.
								snoozeEvent(database, lAlarmID, lParentID, lParentID2, cursor.getLong(AlarmEntry.COL_LAST_SNOOZE), lTime - cursor.getLong(AlarmEntry.COL_LAST_SNOOZE));
							}
							else
							{
								// reset the modified flag
								values.clear();
								values.put(AlarmEntry.MODIFIED, 0);
								updateAlarm(lAlarmID, values);
							}
						}
					}
					else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE) // Task
					{
						if (iStatus == AlarmEntry.STATUS_DISMISSED)
						{
							dismissTask(database, lAlarmID, lParentID);
						}
						else
						{
							if (iStatus == AlarmEntry.STATUS_SNOOZED)
							{
								// The four-argument snoozeTask sets the snooze end to the current
								// time plus LAST_SNOOZE.
								snoozeTask(database, lAlarmID, lParentID, cursor.getLong(AlarmEntry.COL_LAST_SNOOZE));
							}
							else if (iStatus == AlarmEntry.STATUS_COMPLETED)
							{								
								// Completion is replayed with no note; the row is deleted
								// afterwards.
								completeTask(database, lAlarmID, lParentID, null);
							}
							else
							{
								// reset the modified flag
								values.clear();
								values.put(AlarmEntry.MODIFIED, 0);
								updateAlarm(lAlarmID, values);
							}
						}
					}
					else
					{
						// Rows of any other type keep MODIFIED set, so they are read again on
						// every replay.
						Log.d(TAG, "updateDatabaseAlarm() - Unsupported alarm type: " + iRecordType);											
					}
				}
				
				cursor.close();
			}
			
			database.endTransaction();
			
			bResult = true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "updateDatabaseAlarms()", e);
		}
		
		return bResult;
	}
		
	/**
	 * Reads the event IDs and recurring flag from the alarm row and dismisses through App.DB;
	 * returns false when the row does not exist.
	 */
	public boolean dismissEvent(long lAlarmID)
	{
		boolean result = false;
		long    lInternalEventID = 0;
		long    lEventID         = 0;
		boolean bRecurring       = false;
		Cursor  cursor           = getAlarmByID(lAlarmID);

		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				lEventID         = cursor.getLong(AlarmEntry.COL_PARENTID);
				lInternalEventID = cursor.getLong(AlarmEntry.COL_PARENTID2);
				if (cursor.getLong(AlarmEntry.COL_ISRECURRING) == 1)
					bRecurring = true;
				
				result = dismissEvent(App.DB, lAlarmID, lEventID, lInternalEventID, bRecurring);
			}
			else
				Log.d(TAG, "dismissEvent(" + lAlarmID + ") failed, record not found");
			
			cursor.close();
		} // if (cursor != null)
		
		return result;
	}
	
	/**
	 * Works out whether the event recurs: first from the alarm row, and if that row is missing,
	 * from column 11 of the main event record. Then delegates to the five-argument form.
	 */
	public boolean dismissEvent(ClSqlDatabase database, long lAlarmID, long lEventID, long lInternalEventID)
	{
		Cursor	cursor = null;
		boolean bFound = false;
		boolean bRecurring = false;

		if(lAlarmID != 0)
		{
			cursor = getAlarmByID(lAlarmID);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					bFound = true;
					if (cursor.getLong(AlarmEntry.COL_ISRECURRING) == 1)
						bRecurring = true;
				}
				
				cursor.close();
			}
		} // if(lAlarmID != 0)
		
		// If we could not find corresponding alarm, determine if this is a recurring event using the main database
		
		if (bFound == false && lEventID != 0 && database != null)
		{
			// Needs both an event ID and a database; without them a missing row is treated as
			// non-recurring.
			cursor = database.getEvent(lEventID);
			
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					String recurrenceValue = cursor.getString(11);
					if (recurrenceValue != null && recurrenceValue.trim().length() > 0)
						bRecurring = true;
				}
				
				cursor.close();
			}			
		} // if (bFound == false && lEventID != 0 && database != null)
		
		return dismissEvent(database, lAlarmID, lEventID, lInternalEventID, bRecurring);
	}
	
	/**
	 * With a database, it clears the internal event's alarm instance, then updates the event:
	 * alarmMins -1 when non-recurring, or minAlarmTime set to the next occurrence's alarm time
	 * when recurring. It then refreshes the contact next action and deletes the alarm row. Without
	 * a database it only marks the row dismissed and modified, for updateDatabaseAlarms.
	 */
	public boolean dismissEvent(ClSqlDatabase database, long lAlarmID, long lEventID, long lInternalEventID, boolean bRecurring)
	{
		boolean bResult = false;
		ContentValues values = new ContentValues();
		
		try
		{
			// If the alarm ID was not given, look it up from the internal event or event ID
			if (lAlarmID == 0 && lInternalEventID != 0)
			{
				// A missing alarm ID is looked up by internal event first, since that identifies
				// one occurrence; the event ID lookup below returns only the first of possibly
				// several rows.
				lAlarmID = getInternalEventAlarmId(lInternalEventID);
			}
			
			if (lAlarmID == 0 && lEventID != 0)
			{
				lAlarmID = getEventAlarmId(lEventID);
			}
			
			if(database != null)
			{
				// Missing event IDs are filled from the alarm row, which must still exist at this
				// point.
				if (lInternalEventID == 0 && lAlarmID != 0)
					lInternalEventID = getInternalEventIdFromAlarmId(lAlarmID);
							
				if (lEventID == 0 && lAlarmID != 0)
					lEventID = getEventIdFromAlarmId(lAlarmID);
				Log.d(TAG, "dismissEvent(" + lAlarmID + ", " + lEventID + ", " + lInternalEventID + ", " + bRecurring + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "dismissEvent() (db valid) AlarmID: " + lAlarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);
				
				// Setting alarmInstance to 0 clears the alarm state of this single occurrence in
				// the main database.
				if (lInternalEventID != 0)
				{
					// Clear the alarm instance of the internal event
					values.clear();
					values.put("alarmInstance", 0);
					database.updateInternalEvent(lInternalEventID, values);
				}
				
				// For a one-off event, alarmMins -1 is written to the event so the alarm does not
				// return.
				if (!bRecurring)
				{
					if (lEventID != 0)
					{
						values.clear();
						values.put("alarmMins", -1);
						database.updateEvent(lEventID, values);
						database.updateContactNextAction(CL_Tables.EVENTS_RECORD_TYPE, lEventID); // this is the corresponding ID within main database
						
						Log.d(TAG, "dismissEvent() Dismissed non-recurring alarm");
					} // if (lEventID != 0)
				}
				else
				{
					// For a recurring event the event itself stays, and only its next alarm time
					// advances past this occurrence.
					long lStartTime = 0;
					long lNextAlarmTime = 0;
					Cursor c = null;

					// Get the start time of this internal event
					if (lInternalEventID != 0)
					{
						// Column 4 of the internal event is its start time, used to find the
						// following occurrence.
						c = database.getInternalEvent(lInternalEventID);
						if (c != null)
						{
							if (c.moveToFirst() == true)
								lStartTime = c.getLong(4);
							
							c.close();
						} // if (c != null)
					}
					
					// Set next alarm date
					if (lEventID != 0)
					{
						if (lStartTime != 0)
						{
							// Column 7 of the next internal event is its alarm time. Without a
							// start time, or without a later occurrence, minAlarmTime is written
							// as 0.
							c = database.getInternalEventNext(lEventID, lStartTime);
														
							if (c != null)
							{
								if (c.moveToFirst() == true)
									lNextAlarmTime = c.getLong(7);
								
								c.close();
							} // if (c != null)
							
							if (lNextAlarmTime == 0)
								lNextAlarmTime = 0;
						}

						values.clear();
						values.put("minAlarmTime", lNextAlarmTime);
						
						if (database.updateEvent(lEventID, values) <= 0)
						{
							Log.d(TAG, "dismissEvent() failed to updateEvent()");
						}
						
						Log.d(TAG, "dismissEvent() " + "Updated min alarm time for recurring: " + lNextAlarmTime + " (" + ClxSimpleDateFormat.formatCL(getContext(), lNextAlarmTime) + ")");
						
						database.updateContactNextAction(CL_Tables.EVENTS_RECORD_TYPE, lEventID); // this is the corresponding ID within main database
					} // if (lEventID != 0)
				} // if (!bRecurring)
				
				// delete entry from our alarm database	
				bResult = deleteAlarm(lAlarmID);
			}
			else
			{
				// No database available or invalid, mark it as modified for later update
				Log.d(TAG, "dismissEvent(" + lAlarmID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "dismissEvent() (db not valid) AlarmID: " + lAlarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);

				// With no alarm ID there is nothing to mark, and the method returns false.
				if(lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_DISMISSED);
					values.put(AlarmEntry.MODIFIED, System.currentTimeMillis());	
					bResult = updateAlarm(lAlarmID, values);
										
					if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
					{
						removeAlarm41(m_cContext, lAlarmID);
						
						// If we needed to dismiss the alarm AND remove the notification, dismiss the notification
						AlarmBroadcast.dismissAlarmNotification41(this.m_cContext, lAlarmID);
					}
				} // if(lAlarmID != 0)
			} // if(database != null)
		}
		catch(Exception e)
		{
			Log.e(TAG, "dismissEvent()", e);
		}
		
		return bResult;
	}
	
	/**
	 * Reads both event IDs from the alarm row and snoozes through App.DB; returns false when the
	 * row does not exist.
	 */
	public boolean snoozeEvent(long lAlarmID, long lSnoozeMillis)
	{
		boolean result = false;
		long    lInternalEventID = 0;
		long    lEventID         = 0;
		Cursor  cursor           = getAlarmByID(lAlarmID);

		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				lEventID         = cursor.getLong(AlarmEntry.COL_PARENTID);
				lInternalEventID = cursor.getLong(AlarmEntry.COL_PARENTID2);
				
				result = snoozeEvent(App.DB, lAlarmID, lEventID, lInternalEventID, lSnoozeMillis);
			}
			else
				Log.d(TAG, "snoozeEvent(" + lAlarmID + ") failed, record not found");
			
			cursor.close();
		} // if (cursor != null)
		
		return result;
	}
	
	/**
	 * A last-snooze time of 0 makes the full form stamp the current time.
	 */
	public boolean snoozeEvent(ClSqlDatabase database, long lAlarmID, long lEventID, long lInternalEventID, long lSnoozeMillis)
	{
		return snoozeEvent(database, lAlarmID, lEventID, lInternalEventID, lSnoozeMillis, 0);
	}
	
	/**
	 * Moves the alarm to now + lSnoozeMillis and sets the display day to that moment's local
	 * midnight. For example, snoozing 5 minutes at 23:58 gives 00:03 and next day's midnight. With
	 * a database, the internal event and event are updated and the row keeps its status with
	 * MODIFIED cleared; without one, the row is marked snoozed for later replay.
	 */
	public boolean snoozeEvent(ClSqlDatabase database, long lAlarmID, long lEventID, long lInternalEventID, long lSnoozeMillis, long lLastSnoozeTime)
	{
		boolean bResult = false;
		ContentValues values = new ContentValues();
		Calendar      cal    = Calendar.getInstance();
		
		try
		{
			long        lNow = System.currentTimeMillis() + lSnoozeMillis;
			cal.setTimeInMillis(lNow);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long        lDateAtMidnight = cal.getTimeInMillis(); // Set DisplayDay data to just the day
						
			// lNow already includes the snooze, so subtracting it gives the current time.
			if (lLastSnoozeTime == 0)
				lLastSnoozeTime = lNow - lSnoozeMillis;
						
			// If the alarm ID was not given, look it up from the internal event or event ID
			if (lAlarmID == 0 && lInternalEventID != 0)
			{
				lAlarmID = getInternalEventAlarmId(lInternalEventID);
			}
			
			if (lAlarmID == 0 && lEventID != 0)
			{
				lAlarmID = getEventAlarmId(lEventID);
			}
								
			// In 41 style the old intent and notification are cancelled before any other step.
			// Dropping the ID from the scheduled map lets setAlarms41 schedule the new time.
			if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
			{
				removeAlarm41(m_cContext, lAlarmID);
				
				// If we needed to dismiss the alarm AND remove the notification, dismiss the notification
				AlarmBroadcast.dismissAlarmNotification41(this.m_cContext, lAlarmID);
			}
			
			if(database != null)
			{
				if (lInternalEventID == 0 && lAlarmID != 0)
					lInternalEventID = getInternalEventIdFromAlarmId(lAlarmID);

				if (lEventID == 0 && lAlarmID != 0)
					lEventID = getEventIdFromAlarmId(lAlarmID);
				
				Log.d(TAG, "snoozeEvent(" + lAlarmID + ", " + lEventID + ", " + lInternalEventID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "snoozeEvent() (db valid) AlarmID: " + lAlarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);
									
				if (lInternalEventID != 0)
				{					
					// Set the alarm instance to the snoozed time
					values.clear();
					// The internal event's alarm instance receives the snooze end, so the main
					// database knows when this occurrence rings again.
					values.put("alarmInstance", lNow);
					database.updateInternalEvent(lInternalEventID, values);
				}
				
				if (lEventID != 0)
				{
					values.clear();
					// Both the length and the start of the snooze are stored on the event.
					values.put("lastSnooze", lSnoozeMillis);
					values.put("lastSnoozeTime", lLastSnoozeTime);

					if (database.updateEvent(lEventID, values) <= 0)
					{
						Log.d(TAG, "snoozeEvent() failed to updateEvent()");
					}
				
					// Update contact next action						
					database.updateContactNextAction(CL_Tables.EVENTS_RECORD_TYPE, lEventID);
				}
								
				// The main database has been updated by now; only the local row update is skipped
				// when no alarm row exists.
				if (lAlarmID == 0)
				{
					return false;
				}
				
				// MODIFIED is cleared because the main database already holds this snooze.
				values.clear();
				values.put(AlarmEntry.ALARM_TIME, lNow);
				values.put(AlarmEntry.MODIFIED, 0);
				values.put(AlarmEntry.DISPLAYDAY, lDateAtMidnight);
				
				bResult = updateAlarm(lAlarmID, values);
			}
			else
			{
				// No database avaialble or invalid, mark it as modified for later update
				Log.d(TAG, "snoozeEvent(" + lAlarmID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "snoozeEvent() (db not valid) AlarmID: " + lAlarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);

				// Offline, the status, new time, display day and snooze length are stored so
				// updateDatabaseAlarms can replay them.
				if(lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_SNOOZED);
					values.put(AlarmEntry.ALARM_TIME, lNow);
					values.put(AlarmEntry.DISPLAYDAY, lDateAtMidnight);
					values.put(AlarmEntry.LAST_SNOOZE, lSnoozeMillis);
					values.put(AlarmEntry.MODIFIED, System.currentTimeMillis());		
					bResult = updateAlarm(lAlarmID, values);					
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "snoozeEvent()", e);
		}
		
		return bResult;
	}
	
	/**
	 * Reads the task ID from the alarm row and dismisses through App.DB; returns false when the
	 * row does not exist.
	 */
	public boolean dismissTask(long lAlarmID)
	{
		boolean bResult = false;
		long lTaskID = 0;
		Cursor cursor = getAlarmByID(lAlarmID);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				lTaskID = cursor.getLong(AlarmEntry.COL_PARENTID);
				
				bResult = dismissTask(App.DB, lAlarmID, lTaskID);
			}
			else
				Log.d(TAG, "dismissTask(" + lAlarmID + ") failed, record not found");
			
			cursor.close();
		} // if (cursor != null)
		
		return bResult;
	}
	
	/**
	 * With a database, it clears the task's alarmDateTime, refreshes the contact next action and
	 * deletes the row, returning the outcome of the deletion. Without one, it marks the row
	 * dismissed and modified and cancels the 41-style intent and notification.
	 */
	public boolean dismissTask(ClSqlDatabase database, long lAlarmID, long lTaskID)
	{
		boolean bResult = false;
		ContentValues values = new ContentValues();
		
		try
		{
			// The alarm row is found from the task ID when only the task is known.
			if (lAlarmID == 0 && lTaskID != 0)
				lAlarmID = getTaskAlarmId(lTaskID);

			if(database != null)
			{
				if (lTaskID == 0 && lAlarmID != 0)
					lTaskID = getTaskIdFromAlarmId(lAlarmID);
					
				boolean bRecurring = false;
				long lStartTime = 0;
				
				// Recurrence and start time come from the alarm row, so a row already deleted
				// counts as non-recurring with no start time.
				if (lAlarmID != 0)
				{
					Cursor cursor = getAlarmByID(lAlarmID);
					if (cursor != null)
					{
						if (cursor.moveToFirst() == true)
						{
							if (cursor.getLong(AlarmEntry.COL_ISRECURRING) == 1)
								bRecurring = true;
							
							lStartTime = cursor.getLong(AlarmEntry.COL_START_TIME);
						}
						
						cursor.close();
					}
				} // if (lAlarmID != 0)
				
				Log.d(TAG, "dismissTask(" + lAlarmID + ", " + lTaskID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "dismissTask() (db valid) AlarmID: " + lAlarmID + ", TaskID: " + lTaskID);
				
				if (lTaskID != 0)
				{
					values.clear();
					values.put("alarmDateTime", 0);
					// originalAlarm is reset only for a one-off task without a start time;
					// recurring or dated tasks keep it.
					if (bRecurring == false && lStartTime == 0)
						values.put("originalAlarm", 0);

					if (database.updateTask(lTaskID, values) <= 0)
					{
						Log.d(TAG, "dismissTask() failed to updateTask()");
					}
					
					// Update contact next action										
					database.updateContactNextAction(3, lTaskID);
				}
				
				// No alarm row means nothing to delete, so the result is false even though the
				// task was updated.
				if (lAlarmID != 0)
				{
					// delete entry from our alarm database	
					bResult = deleteAlarm(lAlarmID);
				}
				else
					bResult = false;
			}
			else
			{
				// No database avaialble or invalid, mark it as modified for later update
				Log.d(TAG, "dismissTask(" + lAlarmID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "dismissTask() (db not valid) AlarmID: " + lAlarmID + ", TaskID: " + lTaskID);

				// Offline marking needs a row ID; without one, false is returned and nothing is
				// stored.
				if(lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_DISMISSED);
					values.put(AlarmEntry.MODIFIED, System.currentTimeMillis());	
					bResult = updateAlarm(lAlarmID, values);

					if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
					{
						removeAlarm41(m_cContext, lAlarmID);
						
						// If we needed to dismiss the alarm AND remove the notification, dismiss the notification
						AlarmBroadcast.dismissAlarmNotification41(this.m_cContext, lAlarmID);
					}

				}
				else
					bResult = false;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "dismissTask()", e);
		}
		
		return bResult;
	}

	/**
	 * A snooze-until time of 0 makes the full form use the current time plus the snooze length.
	 */
	public boolean snoozeTask(long lAlarmID, long lSnoozeMillis)
	{
		return snoozeTask(lAlarmID, lSnoozeMillis, 0);
	}
	
	/**
	 * Reads the task ID from the alarm row and snoozes through App.DB; returns false when the row
	 * does not exist.
	 */
	public boolean snoozeTask(long lAlarmID, long lSnoozeMillis, long lNowTime)
	{
		boolean bResult = false;
		long lTaskID = 0;
		Cursor cursor = getAlarmByID(lAlarmID);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				lTaskID = cursor.getLong(AlarmEntry.COL_PARENTID);
				
				bResult = snoozeTask(App.DB, lAlarmID, lTaskID, lSnoozeMillis, lNowTime);
			}
			else
				Log.d(TAG, "snoozeTask(" + lAlarmID + ") failed, record not found");
			
			cursor.close();
		} // if (cursor != null)
		
		return bResult;
	}
	
	/**
	 * The snooze end is fixed here from the current clock, so a replay snoozes from the moment of
	 * the call.
	 */
	public boolean snoozeTask(ClSqlDatabase database, long lAlarmID, long lTaskID, long lSnoozeMillis)
	{
		return snoozeTask(database, lAlarmID, lTaskID, lSnoozeMillis, System.currentTimeMillis() + lSnoozeMillis);
	}
	
	/**
	 * Moves the task alarm to lSnoozeUntilTime, or to now + lSnoozeMillis when that is 0, with the
	 * display day at its local midnight. The main-database and offline branches mirror
	 * snoozeEvent.
	 */
	public boolean snoozeTask(ClSqlDatabase database, long lAlarmID, long lTaskID, long lSnoozeMillis, long lSnoozeUntilTime)
	{
		boolean bResult = false;
		ContentValues values = new ContentValues();
		Calendar      cal    = Calendar.getInstance();

		try
		{
			long        lNow = lSnoozeUntilTime;

			if (lSnoozeUntilTime == 0)
				lNow = System.currentTimeMillis() + lSnoozeMillis;
			
			cal.setTimeInMillis(lNow);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long        lDateAtMidnight = cal.getTimeInMillis(); // Set DisplayDay data to just the day
			
			// An alarm ID is found from the task ID only when missing; an ID of 0 reaches
			// removeAlarm41 unchanged.
			if (lAlarmID == 0 && lTaskID != 0)
				lAlarmID = getTaskAlarmId(lTaskID);

			// Cancelling first makes setAlarms41 see the alarm as unscheduled and schedule the new
			// time.
			if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
			{
				removeAlarm41(m_cContext, lAlarmID);
				
				// If we needed to dismiss the alarm AND remove the notification, dismiss the notification
				AlarmBroadcast.dismissAlarmNotification41(this.m_cContext, lAlarmID);
			}
						
			if(database != null)
			{					
				if (lTaskID == 0 && lAlarmID != 0)
					lTaskID = getTaskIdFromAlarmId(lAlarmID);
					
				Log.d(TAG, "snoozeTask(" + lAlarmID + ", " + lTaskID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "snoozeTask() (db valid) AlarmID: " + lAlarmID + ", TaskID: " + lTaskID);
				
				if (lTaskID != 0)
				{					
					values.clear();
					// The task's own alarmDateTime moves to the snooze end, and its lastSnooze
					// length is stored with it.
					values.put("alarmDateTime", lNow);
					values.put("lastSnooze", lSnoozeMillis);

					if (database.updateTask(lTaskID, values) <= 0)
					{
						Log.d(TAG, "snoozeTask() failed to updateTask()");
					}
					
					// Update contact next action
					database.updateContactNextAction(3, lTaskID);
				}
				
				// MODIFIED is cleared because the main database already holds the change.
				if (lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmEntry.MODIFIED, 0);
					values.put(AlarmEntry.ALARM_TIME, lNow);
					values.put(AlarmEntry.DISPLAYDAY, lDateAtMidnight);
					bResult = updateAlarm(lAlarmID, values);
				}
				else
					bResult = false;
			}
			else
			{
				// No database avaialble or invalid, mark it as modified for later update
				Log.d(TAG, "snoozeTask(" + lAlarmID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "snoozeTask() (db not valid) AlarmID: " + lAlarmID + ", TaskID: " + lTaskID);

				// The offline snooze records what updateDatabaseAlarms needs to replay it: status,
				// time, display day, length and modified time.
				if(lAlarmID != 0)
				{
					values.clear();
					values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_SNOOZED);
					values.put(AlarmEntry.ALARM_TIME, lNow);
					values.put(AlarmEntry.DISPLAYDAY, lDateAtMidnight);
					values.put(AlarmEntry.LAST_SNOOZE, lSnoozeMillis);
					values.put(AlarmEntry.MODIFIED, System.currentTimeMillis());	
					bResult = updateAlarm(lAlarmID, values);					
				}
				else
					bResult = false;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "snoozeTask()", e);
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Passes true as the complete-status flag.
	 */
	public boolean completeTask(ClSqlDatabase database, long lAlarmID, long lTaskID, String sCompletionNote)
	{
		return completeTask(database, lAlarmID, lTaskID, sCompletionNote, true);
	}
	
	/**
	 * With a database, it marks the task completed with the note, refreshes the contact next
	 * action and deletes the alarm row. Without one, it marks the row completed and modified for
	 * updateDatabaseAlarms and cancels the 41-style intent and notification.
	 */
	public boolean completeTask(ClSqlDatabase database, long lAlarmID, long lTaskID, String sCompletionNote, boolean bChangeCompleteStatus)
	{
		boolean bResult = false;
		ContentValues values = new ContentValues();
		
		try
		{
			if (lAlarmID == 0 && lTaskID != 0)
				lAlarmID = getTaskAlarmId(lTaskID);

			if(database != null)
			{
				if (lTaskID == 0 && lAlarmID != 0)
					lTaskID = getTaskIdFromAlarmId(lAlarmID);
					
				Log.d(TAG, "completeTask(" + lAlarmID + ", " + lTaskID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "completeTask() (db valid) AlarmID: " + lAlarmID + ", TaskID: " + lTaskID);
				
				database.completeTask(lTaskID, true, sCompletionNote);
				
				// Update contact next action										
				database.updateContactNextAction(3, lTaskID);
				
				// delete entry from our alarm database	
				bResult = deleteAlarm(lAlarmID);
			}
			else
			{
				// No database avaialble or invalid, mark it as modified for later update
				Log.d(TAG, "completeTask(" + lAlarmID + ") dbvalid = " + (database != null));
				
				logAlarm(TAG, "completeTask() (db not valid) AlarmID: " + lAlarmID + ", TaskID: " + lTaskID);

				// Unlike dismissTask, there is no ID guard here; an alarm ID of 0 matches no row,
				// so the update returns false.
				values.clear();
				values.put(AlarmEntry.STATUS, AlarmEntry.STATUS_COMPLETED);
				values.put(AlarmEntry.MODIFIED, System.currentTimeMillis());	
				bResult = updateAlarm(lAlarmID, values);			
								
				if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
				{
					removeAlarm41(m_cContext, lAlarmID);
					
					// If we needed to dismiss the alarm AND remove the notification, dismiss the notification
					AlarmBroadcast.dismissAlarmNotification41(this.m_cContext, lAlarmID);
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "completeTask()", e);
		}
		
		return bResult;
	}

	/**
	 * An ID of 0 gives null instead of reaching getAlarm, where all-zero arguments would select
	 * every row.
	 */
	public Cursor getAlarmByID(long lId)
	{
		if (lId == 0)
			return null;
		
		return getAlarm(lId, 0, 0, 0);
	}
	
	/**
	 * Event rows match on PARENTID and the event record type; several rows can come back, one per
	 * internal event.
	 */
	private Cursor getAlarmByEventID(long lId)
	{
		if (lId == 0)
			return null;
		
		return getAlarm(0, lId, 0, CL_Tables.EVENTS_RECORD_TYPE);
	}
	
	/**
	 * Matches on PARENTID2 and the event record type; null for an ID of 0.
	 */
	public Cursor getAlarmByInternalEventID(long lId)
	{
		if (lId == 0)
			return null;
		
		return getAlarm(0, 0, lId, CL_Tables.EVENTS_RECORD_TYPE);
	}

	/**
	 * Task rows match on PARENTID and the task record type; null for an ID of 0.
	 */
	public Cursor getAlarmByTaskID(long lId)
	{
		if (lId == 0)
			return null;
		
		return getAlarm(0, lId, 0, CL_Tables.TASKS_RECORD_TYPE);
	}
	
	/**
	 * Returns only the first matching row's ID, or 0. An event can have several rows, and
	 * deleteEventAlarm walks them all instead.
	 */
	public long getAlarmIDByEventID(long lId)
	{
		long lAlarmID = 0;
		
		Cursor cursor = getAlarmByEventID(lId);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
				lAlarmID = cursor.getLong(AlarmEntry.COL_ID);
			
			cursor.close();
		}
	
		return lAlarmID;
	}
	
	/**
	 * Same first-match lookup by internal event, logging when nothing is found; many callers test
	 * for 0 to choose between update and insert.
	 */
	public long getAlarmIDByInternalEventID(long lId)
	{
		long lAlarmID = 0;
		
		Cursor cursor = getAlarmByInternalEventID(lId);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
				lAlarmID = cursor.getLong(AlarmEntry.COL_ID);
			
			cursor.close();
		}
		
		if (lAlarmID == 0)
			Log.d(TAG, "getAlarmIDByInternalEventID(" + lId + ") failed to find alarm id");
	
		return lAlarmID;
	}
	
	/**
	 * First-match lookup of a task's alarm row ID, 0 when none.
	 */
	public long getAlarmIDByTaskID(long lId)
	{
		long lAlarmID = 0;
		
		Cursor cursor = getAlarmByTaskID(lId);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
				lAlarmID = cursor.getLong(AlarmEntry.COL_ID);
			
			cursor.close();
		}
				
		return lAlarmID;
	}
	
	/**
	 * Builds the selection from the first nonzero key: alarm ID, then PARENTID with type, then
	 * PARENTID2 with type. With all three keys 0 the selection stays null and every row is
	 * returned, which is why the public wrappers reject 0.
	 */
	protected Cursor getAlarm(long lId, long lParentId, long lParentId2, int iRecordType)
	{
		Cursor    cursor;		
		String    sSelection     = null;
		String[]  sSelectionArgs = null;
			
		try
		{
			if (lId != 0)
			{
				sSelection = AlarmEntry.ID + "=?";
				sSelectionArgs = new String[] {Long.toString(lId)};
			}
			else if (lParentId != 0)
			{
	        	sSelectionArgs = new String[] {
	        			Long.toString(lParentId),
	        			Integer.toString(iRecordType)
	        		};
	        	sSelection = AlarmEntry.PARENTID + "=? AND " + AlarmEntry.RECORD_TYPE + "=?";
			}
			else if (lParentId2 != 0)
			{
				sSelection = AlarmEntry.PARENTID2 + "=? AND " + AlarmEntry.RECORD_TYPE + "=?";
				sSelectionArgs = new String[] {Long.toString(lParentId2), Integer.toString(iRecordType)};
			}
			
			cursor  = getAlarms(AlarmEntry.FIELDS_ALL, sSelection, sSelectionArgs, null);
			
			return cursor;
		}
		catch(Exception e)
		{
			Log.e(TAG, "getAlarm()", e);
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getAlarmIDByEventID, but exceptions are caught and give 0.
	 */
	public long getEventAlarmId(long lEventID)
	{
		long lResult = 0;
		
		try
		{
			Cursor cursor = getAlarmByEventID(lEventID);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					lResult = cursor.getLong(AlarmEntry.COL_ID);					
				}
				
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "getEventAlarmId()", e);
		}
		
		return lResult;
	}
	
	/**
	 * Same lookup as getAlarmIDByInternalEventID without the log line, with exceptions caught.
	 */
	public long getInternalEventAlarmId(long lInternalEventID)
	{
		long lResult = 0;
		
		try
		{
			Cursor cursor = getAlarmByInternalEventID(lInternalEventID);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					lResult = cursor.getLong(AlarmEntry.COL_ID);					
				}
				
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "getInternalEventAlarmId()", e);
		}
		
		return lResult;
	}
	
	/**
	 * Same lookup as getAlarmIDByTaskID, with exceptions caught.
	 */
	public long getTaskAlarmId(long lTaskID)
	{
		long lResult = 0;
		
		try
		{
			Cursor cursor = getAlarmByTaskID(lTaskID);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					lResult = cursor.getLong(AlarmEntry.COL_ID);					
				}
				
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "getTaskAlarmId()", e);
		}
		
		return lResult;
	}
	
	/**
	 * Returns PARENTID of the row, which holds the task ID for task rows; 0 when the row is
	 * missing.
	 */
	public long getTaskIdFromAlarmId(long lAlarmID)
	{
		long lResult = 0;
		
		Cursor cursor = getAlarmByID(lAlarmID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				lResult = cursor.getLong(AlarmEntry.COL_PARENTID);					
			}
			
			cursor.close();
		}
		
		return lResult;
	}
	
	/**
	 * Reads the same PARENTID column as getTaskIdFromAlarmId; for event rows it holds the event
	 * ID.
	 */
	public long getEventIdFromAlarmId(long lAlarmID)
	{
		long lResult = 0;
		
		Cursor cursor = getAlarmByID(lAlarmID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				lResult = cursor.getLong(AlarmEntry.COL_PARENTID);					
			}
			
			cursor.close();
		}
		
		return lResult;
	}
	
	/**
	 * Returns PARENTID2, the internal event ID, or 0 when the row is missing or is a task row.
	 */
	public long getInternalEventIdFromAlarmId(long lAlarmID)
	{
		long lResult = 0;
		
		Cursor cursor = getAlarmByID(lAlarmID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				lResult = cursor.getLong(AlarmEntry.COL_PARENTID2);					
			}
			
			cursor.close();
		}
		
		return lResult;
	}
	
	/**
	 * Schedules one AlarmManager alarm per active row, earliest first, with at most
	 * getNotificationMax alarms per type. Rows already scheduled at a time at or after their alarm
	 * time, or with a visible notification, are left alone but still count toward the cap. The
	 * last alarm allowed in each type carries how many are held back.
	 */
	public void setAlarms41()
	{
		int			iEventRecords = 0;
		int			iTaskRecords  = 0;
		
		try
		{
			Log.d(TAG, "setAlarms41()");
	
			// A persistence setting of 0 zeroes the interval below, which getAlarmIntent then
			// passes as the persistent extra.
			long         lPersistent             = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 1);
			long         lPersistentInterval     = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 1 * 1 * 60000);// default to 1 minute if not set
			ClxSimpleDateFormat df = ClxSimpleDateFormat.getDateTimeFormatCL(m_cContext);
			int          iMaxNotificationForCategory = AlarmBroadcast.getNotificationMax(m_cContext);
					
			// Refreshed on every call so a change to the preference takes effect at the next
			// schedule.
			m_bUseAlarmTimeAdjustment = (App.getPrefLong(m_cContext, "alarmTimeCompensation", 0) == 1);
			
			long		 lNow		  		= System.currentTimeMillis();

			// May rebuild the whole table from App.DB first, when the last build is over 12 hours
			// old.
			validateAlarmTable();
			
			if (lPersistent == 0)
				lPersistentInterval = 0; // Set persistent time to 0

			// These counts cover every active row of the type, whatever its time, and feed the
			// held-back number below.
			int iEventAlarmCount = getAlarmCount(CL_Tables.EVENTS_RECORD_TYPE, lNow);
			int iTaskAlarmCount = getAlarmCount(CL_Tables.TASKS_RECORD_TYPE, lNow);
		
			Cursor cursor = null;
			String[]  sSelectionArgs = {
					Integer.toString(AlarmEntry.STATUS_DISMISSED),
					Integer.toString(AlarmEntry.STATUS_COMPLETED)
				};
			
			// Time order matters: the cap keeps the earliest alarms of each type.
			cursor = getAlarms(AlarmEntry.FIELDS_ALL, AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?", sSelectionArgs, AlarmEntry.ALARM_TIME + " ASC");
			
			if(cursor != null)
			{						
				Log.d(TAG, "Alarm count in db: " + cursor.getCount());
				
				long	lAlarmTime		 = 0;
				String  sDescription     = "";
				long    lAlarmID         = 0;
				long    lParentID        = 0;
				int     iRecordType      = 0;
				
				boolean bSkipPersistentCheck = false;
				
				for(boolean bMoveResult=cursor.moveToFirst(); bMoveResult==true; bMoveResult=cursor.moveToNext())
				{					
					lAlarmID        = cursor.getLong(AlarmEntry.COL_ID);						
					lAlarmTime      = cursor.getLong(AlarmEntry.COL_ALARM_TIME);
					sDescription    = cursor.getString(AlarmEntry.COL_NAME);
					lParentID       = cursor.getLong(AlarmEntry.COL_PARENTID);
					iRecordType     = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
					
					bSkipPersistentCheck = false;

					// This override only runs when m_lAlarmTimeAdjustment is nonzero and
					// persistence is on.
					if (m_lAlarmTimeAdjustment != 0)
					{
						if (isScheduledAlarm41(lAlarmID, lAlarmTime) == false && lPersistent == 1 && AlarmBroadcast.isAlarmNotification41(lAlarmID) == true)
						{
							// Must reschedule this alarm since it is not scheduled anymore, but notification exists and is persistent
							bSkipPersistentCheck = true;
							Log.d(TAG, "Must reschedule this alarm since it is not scheduled anymore, but notification exists and is persistent");
						}
					}
										
					// Skipped rows still increase the per-type counter, so alarms already on
					// screen use up part of the cap.
					if ((bSkipPersistentCheck == false && 
						(isScheduledAlarm41(lAlarmID, lAlarmTime) == true || // If already scheduled, skip, otherwise add as normal
						AlarmBroadcast.isAlarmNotification41(lAlarmID) == true))) // If alarm is already visible in notification area, skip it
					{
						if (iRecordType == CL_Tables.EVENTS_RECORD_TYPE) // Event
						{
							iEventRecords++;
						}
						else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE) // Task
						{
							iTaskRecords++;
						}
						
						String sExtraDebug = "";
						if (isScheduledAlarm41(lAlarmID, lAlarmTime) == true)
							sExtraDebug += " (scheduled with same time)";
						
						if (AlarmBroadcast.isAlarmNotification41(lAlarmID, lAlarmTime) == true)
							sExtraDebug += " (notification already visible)";
						
						Log.d(TAG, "Alarm already scheduled, ignoring: " + sDescription + "[" + df.format(lAlarmTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]" + sExtraDebug);
						
						continue; // Alarm is already scheduled, don't modify it
					}
					
					// If an alarm with this ID is scheduled, remove it first so it can be rescheduled
					if (isScheduledAlarm41(lAlarmID) == true)
					{
						// A row with an older or later schedule is cancelled first so the alarm
						// below replaces it.
						removeAlarm41(m_cContext, lAlarmID);
					} // if (isScheduledAlarm41(lAlarmID) == true)
										
					if (iRecordType == CL_Tables.EVENTS_RECORD_TYPE) // Event
					{
						iEventRecords++;

						if (iEventRecords <= iMaxNotificationForCategory) // Only show maximum number of notifications per category type (events/tasks)
						{
							int iExtra = 0;
							
							// Example: a cap of 3 with 5 active event alarms gives the third
							// scheduled one an extra of 5 - 3 + 1 = 3, covering itself and the two
							// held back.
							if (iEventRecords == iMaxNotificationForCategory && iEventAlarmCount > iMaxNotificationForCategory)
								iExtra = iEventAlarmCount - iMaxNotificationForCategory + 1;
							
							Log.d(TAG, "Event Alarm: " + sDescription + " [" + df.format(lAlarmTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
							
							addAlarm41(m_cContext, iRecordType, lAlarmID, lAlarmTime, lPersistentInterval, iExtra);
						}
						else
						{
							Log.d(TAG, "Skipping Event Alarm (too many scheduled): " + sDescription + " [" + df.format(lAlarmTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
						}
					} // if (iRecordType == CL_Tables.EVENTS_RECORD_TYPE)
					else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE) // Task
					{
						iTaskRecords++;
						
						if (iTaskRecords <= iMaxNotificationForCategory) // Only show maximum number of notifications per category type (events/tasks)
						{
							int iExtra = 0;

							Log.d(TAG, "Task Alarm: " + sDescription + " [" + df.format(lAlarmTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
								
							if (iTaskRecords == iMaxNotificationForCategory && iTaskAlarmCount > iMaxNotificationForCategory)
								iExtra = iTaskAlarmCount - iMaxNotificationForCategory + 1;
							
							addAlarm41(m_cContext, iRecordType, lAlarmID, lAlarmTime, lPersistentInterval, iExtra);
						}
						else
						{
							Log.d(TAG, "Skipping Task Alarm (too many scheduled): " + sDescription + " [" + df.format(lAlarmTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
						}						
					} // else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE)
					
					// The loop ends early only after both types pass the cap; if one type stays
					// under it, every row is visited.
					if (iEventRecords > iMaxNotificationForCategory && iTaskRecords > iMaxNotificationForCategory)
						break;
				} // for(boolean bMoveResult=cursor.moveToFirst(); bMoveResult==true; bMoveResult=cursor.moveToNext())
				
				cursor.close();
			} // if(cursor != null)
			else			
				Log.d(TAG, "Unable to load alarm cursor");
				
			return;
		}
		catch(Exception e)
		{
			Log.e(TAG, "setAlarms41()", e);
		}
	}
	
	// Pass in lEarliestAlarmTime if you only want to set alarms that are later
	// than lEarliestAlarmTime, 0 rebuilds from all alarms
	public void setNextAlarm()
	{
		// 0 asks for a full rebuild from every active alarm.
		setNextAlarm(0);
	}
	
	/**
	 * In 41 style this hands off to setAlarms41, which does not use lEarliestAlarmTime. Otherwise
	 * it arms one intent for the earliest active event and one for the earliest task, counting
	 * alarms that are due together. A nonzero lEarliestAlarmTime restricts both queries to later
	 * alarms and enables reuse of the persistent snapshot.
	 */
	public void setNextAlarm(long lEarliestAlarmTime)
	{
		Cursor		 cursor;
		long		 lNextAlarm   		= 0;
		long		 lNextAlarmTaskId   = 0;
		long         lInternalEventID   = 0;
		String       sName;
		String       sLocation;
		String 		 sSelection         = "";
		boolean 	 bAlarmPrivate      = false;
		long 		 lPrivate           = 0;
		long		 lRecordID			= 0;
		boolean		bFromStart			= false;
		long		 lNow					= System.currentTimeMillis();
		ClxSimpleDateFormat df = ClxSimpleDateFormat.getDateTimeFormatCL(m_cContext);
		long         lStartAlarmTime      = 0;
		long         lPersistent          = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 1);
		long         lPersistentInterval  = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 1 * 1 * 60000); // default to 1 minute if not set
		
		String       sAlarmSoundUri = null;
		
		// bFromStart lets setNextAlarmEvent and setNextAlarmTask clear the old notification when
		// the alarm moves to a different record.
		if (lEarliestAlarmTime == 0)
		{
			bFromStart = true; /* Going to rebuild all alarms */
		}

		if (lPersistent == 0)
			lPersistentInterval = 0; // Set persistent time to 0
	
		if (AlarmBroadcast.isNotification41Style(m_cContext) == true)
		{
			setAlarms41();
			return;
		}
		else
			Log.d(TAG, "setNextAlarm(" + lEarliestAlarmTime + ") Persistent: " + lPersistent + ", PersistentInterval: " + lPersistentInterval);
				
		try
		{
			// Refreshed here as well so addAlarmClockCheck follows the current preference.
			m_bUseAlarmTimeAdjustment = (App.getPrefLong(m_cContext, "alarmTimeCompensation", 0) == 1);
			
			// This check reads App preferences, while buildAlarmTable reads the same name from the
			// main database.
			if (App.getPrefLong(m_cContext, "calendarAlarmRing", 1) == 0)
			{
				Log.d(TAG, "DejaOffice Alarms disabled in settings, ignoring alarms");				
				return;
			}
			String[]  sSelectionArgs2;

			// Both selections keep only event rows that are not dismissed or completed; the second
			// also requires ALARM_TIME after the given time.
			if (lEarliestAlarmTime == 0)
			{				
				sSelectionArgs2 = new String[] {
			        	Short.toString(CL_Tables.EVENTS_RECORD_TYPE),
			        	Integer.toString(AlarmEntry.STATUS_DISMISSED),
			        	Integer.toString(AlarmEntry.STATUS_COMPLETED)
			        };
				sSelection = AlarmEntry.RECORD_TYPE + "=? AND " +
							 AlarmEntry.STATUS + "!=? AND " +
							 AlarmEntry.STATUS + "!=?";				
			}
			else
			{
				sSelectionArgs2 = new String[] {
			        	Short.toString(CL_Tables.EVENTS_RECORD_TYPE),
			        	Integer.toString(AlarmEntry.STATUS_DISMISSED),
			        	Integer.toString(AlarmEntry.STATUS_COMPLETED),
			        	Long.toString(lEarliestAlarmTime)
			        };
				sSelection = AlarmEntry.RECORD_TYPE + "=? AND " +
						 AlarmEntry.STATUS + "!=? AND " +
						 AlarmEntry.STATUS + "!=? AND " + AlarmEntry.ALARM_TIME + ">?";
			}
			
			cursor = getAlarms(AlarmEntry.FIELDS_ALL,
					sSelection, sSelectionArgs2, AlarmEntry.ALARM_TIME + " ASC");
			
			if(cursor != null)
			{						
				if(cursor.moveToFirst())
				{	
					lNextAlarm		   = cursor.getLong(AlarmEntry.COL_ALARM_TIME);
					lInternalEventID   = cursor.getLong(AlarmEntry.COL_PARENTID2);
					sName			   = cursor.getString(AlarmEntry.COL_NAME);
					sLocation          = cursor.getString(AlarmEntry.COL_LOCATION);
					lStartAlarmTime	   = cursor.getLong(AlarmEntry.COL_START_TIME);
					lRecordID          = cursor.getLong(AlarmEntry.COL_ID);
					lPrivate           = cursor.getLong(AlarmEntry.COL_PRIVATE);
					bAlarmPrivate      = (lPrivate == 1 ? true : false);
					sAlarmSoundUri     = cursor.getString(AlarmEntry.COL_ALARM_SOUND_URI);
					
					// The count includes the first row, then every following row that is overdue
					// or shares its time. For example, with rows at 9:00 and 9:30 and the next at
					// 10:00 while it is 9:45, the count is 2.
					int count = 0;
					boolean bResult = true;
	
					// Count alarms that are already due or share the first alarm time
					while (bResult == true && (cursor.getLong(AlarmEntry.COL_ALARM_TIME) < lNow || cursor.getLong(AlarmEntry.COL_ALARM_TIME) == lNextAlarm))
					{
						count++;
						
						Log.d(TAG, "Event Alarm at " + df.format(cursor.getLong(AlarmEntry.COL_ALARM_TIME)) + ": " + cursor.getString(AlarmEntry.COL_NAME));

						bResult = cursor.moveToNext();
					} // while
																	
					// An overdue alarm is armed for the current time so it rings at once instead
					// of being lost.
					if (lNextAlarm < lNow)
					{						
						lNextAlarm = lNow;
					}

					// When rescheduling from a nonzero time, a stored persistent event earlier
					// than the new alarm wins and is re-armed. Its stored time moves to now +
					// interval only if it is already due.
					if (lPersistentInterval > 0 && lEarliestAlarmTime > 0)
					{
						if (AlarmDatabase.m_lPersistentEventTime < lNextAlarm && AlarmDatabase.m_lPersistentEventTime != 0)
						{
							Log.d(TAG, "Using persistent event alarm instead of next scheduled one (" + ClxSimpleDateFormat.formatCL(m_cContext, AlarmDatabase.m_lPersistentEventTime) + ", " + AlarmDatabase.m_sPersistentEventDescription + ")");									
							setNextAlarmEvent(m_cContext, AlarmDatabase.m_lPersistentEventID, AlarmDatabase.m_lPersistentEventTime, AlarmDatabase.m_sPersistentEventDescription, AlarmDatabase.m_sPersistentEventLocation, m_iPersistentEventAlarmCount, AlarmDatabase.m_bPersistentEventAnyAlarmsPrivate, bFromStart, lStartAlarmTime, lRecordID, AlarmDatabase.m_sPersistentEventSoundUri);
							if (AlarmDatabase.m_lPersistentEventTime <= lNow)
							{
								// Only change if the alarm time is now or earlier
								AlarmDatabase.m_lPersistentEventTime = lNow + lPersistentInterval;
							}
						}
						else
						{
							if (lPersistentInterval > 0)
							{
								AlarmDatabase.m_lPersistentEventID          = lInternalEventID;
								AlarmDatabase.m_lPersistentEventTime        = lNextAlarm + lPersistentInterval;
								AlarmDatabase.m_sPersistentEventDescription = sName;
								AlarmDatabase.m_sPersistentEventLocation    = sLocation;
								AlarmDatabase.m_iPersistentEventAlarmCount  = count;
								AlarmDatabase.m_bPersistentEventAnyAlarmsPrivate = bAlarmPrivate;
								AlarmDatabase.m_sPersistentEventSoundUri    = sAlarmSoundUri;
								
								Log.d(TAG, "Storing next persistent event alarm time: " + AlarmDatabase.m_lPersistentEventTime + " (" + AlarmDatabase.m_sPersistentEventDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, AlarmDatabase.m_lPersistentEventTime));
							}
							
							// A new snapshot is stored with time = next alarm + interval. For
							// example, a 10:00 alarm with a one-minute interval stores 10:01.
							setNextAlarmEvent(m_cContext, lInternalEventID, lNextAlarm, sName, sLocation, count, bAlarmPrivate, bFromStart, lStartAlarmTime, lRecordID, sAlarmSoundUri);							
						}
					}
					else
					{
						// A full rebuild always stores a fresh snapshot and arms the earliest
						// alarm, ignoring any earlier snapshot.
						if (lPersistentInterval > 0)
						{
							AlarmDatabase.m_lPersistentEventID          = lInternalEventID;
							AlarmDatabase.m_lPersistentEventTime        = lNextAlarm + lPersistentInterval;
							AlarmDatabase.m_sPersistentEventDescription = sName;
							AlarmDatabase.m_sPersistentEventLocation    = sLocation;
							AlarmDatabase.m_iPersistentEventAlarmCount  = count;
							AlarmDatabase.m_bPersistentEventAnyAlarmsPrivate = bAlarmPrivate;
							AlarmDatabase.m_sPersistentEventSoundUri    = sAlarmSoundUri;
							
							Log.d(TAG, "Storing next persistent event alarm time (2): " + AlarmDatabase.m_lPersistentEventTime + " (" + AlarmDatabase.m_sPersistentEventDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, AlarmDatabase.m_lPersistentEventTime));
						}
						
						setNextAlarmEvent(m_cContext, lInternalEventID, lNextAlarm, sName, sLocation, count, bAlarmPrivate, bFromStart, lStartAlarmTime, lRecordID, sAlarmSoundUri);							
					}						
					
					cursor.moveToNext();
				}			
				
				cursor.close();
				cursor = null;
			} // if(cursor != null)
			
			if (lEarliestAlarmTime == 0)
			{
				sSelectionArgs2 = new String[] {
						Short.toString(CL_Tables.TASKS_RECORD_TYPE),
			        	Integer.toString(AlarmEntry.STATUS_DISMISSED),
			        	Integer.toString(AlarmEntry.STATUS_COMPLETED)
			        };
				sSelection = AlarmEntry.RECORD_TYPE + "=? AND " +
							 AlarmEntry.STATUS + "!=? AND " +
							 AlarmEntry.STATUS + "!=?";
			} // if (lEarliestAlarmTime == 0)
			else
			{
				sSelectionArgs2 = new String[] {
						Short.toString(CL_Tables.TASKS_RECORD_TYPE),
			        	Integer.toString(AlarmEntry.STATUS_DISMISSED),
			        	Integer.toString(AlarmEntry.STATUS_COMPLETED),
			        	Long.toString(lEarliestAlarmTime)
			        };
				sSelection = AlarmEntry.RECORD_TYPE + "=? AND " +
							 AlarmEntry.STATUS + "!=? AND " +
							 AlarmEntry.STATUS + "!=? AND " + AlarmEntry.ALARM_TIME + ">?";				
			} // else if (lEarliestAlarmTime == 0)
	
			// The task query goes through App.AlarmDB rather than this instance's handle.
			cursor = App.AlarmDB.getAlarms(AlarmEntry.FIELDS_ALL,
					sSelection, sSelectionArgs2, AlarmEntry.ALARM_TIME + " ASC");
	
			if(cursor != null)
			{						
				if(cursor.moveToFirst())
				{	
					lNextAlarm		   = cursor.getLong(AlarmEntry.COL_ALARM_TIME);
					lNextAlarmTaskId   = cursor.getLong(AlarmEntry.COL_PARENTID);
					sName			   = cursor.getString(AlarmEntry.COL_NAME);
					sLocation          = cursor.getString(AlarmEntry.COL_LOCATION);
					lStartAlarmTime	   = cursor.getLong(AlarmEntry.COL_START_TIME);
					lRecordID          = cursor.getLong(AlarmEntry.COL_ID);
					lPrivate           = cursor.getLong(AlarmEntry.COL_PRIVATE);
					bAlarmPrivate      = (lPrivate == 1 ? true : false);
					sAlarmSoundUri     = cursor.getString(AlarmEntry.COL_ALARM_SOUND_URI);
					
					// Tasks are counted the same way as events, starting with the first row.
					int count = 0;
					boolean bResult = true;
	
					// Count alarms that are already due or share the first alarm time
					while (bResult == true && (cursor.getLong(AlarmEntry.COL_ALARM_TIME) < lNow || cursor.getLong(AlarmEntry.COL_ALARM_TIME) == lNextAlarm))
					{
						count++;
						
						Log.d(TAG, "Task Alarm at " + df.format(cursor.getLong(AlarmEntry.COL_ALARM_TIME)) + ": " + cursor.getString(AlarmEntry.COL_NAME));

						bResult = cursor.moveToNext();
					} // while
																	
					if (lNextAlarm < lNow)
					{						
						lNextAlarm = lNow;
					}
	
					// Unlike events, the snapshot and the arm below also run on a full rebuild,
					// and the snapshot is stored only when persistence is on.
					if (lPersistentInterval > 0 && lEarliestAlarmTime > 0 && AlarmDatabase.m_lPersistentTaskTime < lNextAlarm && AlarmDatabase.m_lPersistentTaskTime != 0)
					{
						Log.d(TAG, "Using persistent task alarm instead of next scheduled one");
						setNextAlarmTask(m_cContext, AlarmDatabase.m_lPersistentTaskID, AlarmDatabase.m_lPersistentTaskTime, AlarmDatabase.m_sPersistentTaskDescription, AlarmDatabase.m_sPersistentTaskLocation, AlarmDatabase.m_iPersistentTaskAlarmCount, AlarmDatabase.m_bPersistentTaskAnyAlarmsPrivate, bFromStart, lStartAlarmTime, lRecordID, AlarmDatabase.m_sPersistentTaskSoundUri);
						if (AlarmDatabase.m_lPersistentTaskTime <= lNow)
						{
							// Only change if the alarm time is now or earlier
							AlarmDatabase.m_lPersistentTaskTime = lNow + lPersistentInterval;
						}
					}
					else
					{
						if (lPersistentInterval > 0)
						{
							AlarmDatabase.m_lPersistentTaskID          = lNextAlarmTaskId;
							AlarmDatabase.m_lPersistentTaskTime        = lNextAlarm + lPersistentInterval;
							AlarmDatabase.m_sPersistentTaskDescription = sName;
							AlarmDatabase.m_sPersistentTaskLocation    = sLocation;
							AlarmDatabase.m_iPersistentTaskAlarmCount  = count;
							AlarmDatabase.m_bPersistentTaskAnyAlarmsPrivate = bAlarmPrivate;
							AlarmDatabase.m_sPersistentTaskSoundUri    = sAlarmSoundUri;
						}
						
						Log.d(TAG, "Storing next persistent task alarm time: " + AlarmDatabase.m_lPersistentTaskTime + " (" + AlarmDatabase.m_sPersistentTaskDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, AlarmDatabase.m_lPersistentTaskTime));
						setNextAlarmTask(m_cContext, lNextAlarmTaskId, lNextAlarm, sName, sLocation, count, bAlarmPrivate, bFromStart, lStartAlarmTime, lRecordID, sAlarmSoundUri);						
					}
					
					cursor.moveToNext();
				}			
				
				cursor.close();
				cursor = null;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "setNextAlarm()", e);
		}
	}

	/**
	 * Short form used for cancelling. Intent matching ignores extras, so an intent with zeroed
	 * extras but the same action, component and data URI matches the scheduled one.
	 */
	public static PendingIntent getAlarmIntent(Context context, int iType, long lAlarmID)
	{
	    return getAlarmIntent(context, iType, lAlarmID, 0, 0, 0);
	}
	
	/**
	 * Builds the broadcast intent for one alarm row. The data URI ends with the alarm ID, so each
	 * ID gets its own PendingIntent even with request code 0, and FLAG_UPDATE_CURRENT replaces the
	 * extras of an existing one.
	 */
	public static PendingIntent getAlarmIntent(Context context, int iType, long lAlarmID, long lAlarmTime, long lPersistentInterval, int iExtra)
	{
	    Intent intent = null;

		if (iType == CL_Tables.EVENTS_RECORD_TYPE) // Event
		{
			intent = new Intent(context, EventAlarm.class);
		}
		else if (iType == CL_Tables.TASKS_RECORD_TYPE) // Task
		{
			intent = new Intent(context, TaskAlarm.class);
		}

		// The parent IDs come from App.AlarmDB's row and stay 0 when that database is missing or
		// the row is gone.
		long lParentID = 0;
		long lParentID2 = 0;
        Cursor   cursor = null;
        
        if (App.AlarmDB != null)
        	cursor = App.AlarmDB.getAlarmByID(lAlarmID);

        if (cursor != null)
        {
    		if (cursor.moveToFirst() == true)
    		{
        		lParentID = cursor.getLong(AlarmEntry.COL_PARENTID);
    			lParentID2 = cursor.getLong(AlarmEntry.COL_PARENTID2);
    		}
    		
    		cursor.close();
        } // if (cursor != null)
        
		// The action and data URI identify the intent; removeAlarm41 and removeAllAlarm41 rely on
		// rebuilding exactly these values.
		intent.setAction("actionAlarm");
		
		Uri uri = Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID));
		intent.setData(uri);
		intent.putExtra("extraAlarmID", lAlarmID);
		intent.putExtra("extraAlarmType", iType);
		intent.putExtra("extraAlarmTime", lAlarmTime);
		intent.putExtra("extraAlarmPersistent", lPersistentInterval);
		intent.putExtra("extraAlarmCount", iExtra);
		intent.putExtra("extraAlarmParentID", lParentID);
		intent.putExtra("extraAlarmParentID2", lParentID2);
		
		// FLAG_IMMUTABLE means receivers cannot change the extras set here.
		int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(context, 0, intent, iFlag);
	}

	/**
	 * Schedules one 41-style alarm and records it in m_hashScheduledAlarms41 under its row alarm
	 * time. A time already past fires 3 seconds from now; for example, an 08:00 alarm handled at
	 * 08:10 triggers at 08:10:03, but 08:00 is stored.
	 */
	public static void addAlarm41(Context context, int iType, long lAlarmID, long lAlarmTime, long lPersistentInterval, int iExtra)
	{
		long lNow = System.currentTimeMillis();
		long lTriggerTime = lAlarmTime;
		
		try
		{
			if (lAlarmTime < lNow)
			{
				lTriggerTime = lNow + (3000); // 3 seconds into future
			}
			
			PendingIntent pendingIntent = getAlarmIntent(context, iType, lAlarmID, lTriggerTime, lPersistentInterval, iExtra);
			
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
			// On SDK 23 and later, either flag selects RTC_WAKEUP through addAlarm60; otherwise
			// the elapsed clock is used.
			if (App.GetSdkVersion() >= 23)
			{
				if (m_bUseAlarmClock == true)
					addAlarm60(alarmMgr, AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), pendingIntent);
				else if (m_bUseRTC)
					addAlarm60(alarmMgr, AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), pendingIntent);
				else
					addAlarm60(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lTriggerTime), pendingIntent);			
			} // if (App.GetSdkVersion() >= 23)
			else if (App.GetSdkVersion() >= 19)
			{
				// On SDK 19 to 22 the alarm-clock flag applies only from 21, where addAlarm44 can
				// use setAlarmClock.
				if (m_bUseAlarmClock == true && App.GetSdkVersion() >= 21)
					addAlarm44(alarmMgr, AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), pendingIntent);
				else if (m_bUseRTC)
					addAlarm44(alarmMgr, AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), pendingIntent);
				else
					addAlarm44(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lTriggerTime), pendingIntent);
			} // else if (App.GetSdkVersion() >= 19)
			else
			{
				// Below SDK 19 only the plain set call is used.
				if (m_bUseRTC)
					alarmMgr.set(AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), pendingIntent);
				else
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lTriggerTime), pendingIntent);
			} // else if (App.GetSdkVersion() >= 19)
			
			// The original alarm time is stored, not the 3-second trigger, so isScheduledAlarm41
			// compares against the row's own ALARM_TIME.
			if (m_hashScheduledAlarms41 != null)
				m_hashScheduledAlarms41.put(lAlarmID, lAlarmTime); // Store the alarm time this alarm was scheduled for
		}
		catch(Exception e)
		{
			Log.e(TAG, "addAlarm41()", e);		
		}
	}
	
	/**
	 * Uses setExact unless the alarm-clock flag is on and the SDK is 21 or later; setAlarmClock
	 * ignores iType and uses the wall-clock time.
	 */
	@TargetApi(21)
	@SuppressLint("NewApi") 
	public static void addAlarm44(AlarmManager alarmMgr, int iType, long lTriggerAtMillis, PendingIntent pendingIntent)
	{
		try
		{
			if (m_bUseAlarmClock == false || App.GetSdkVersion() < 21)
			{
				alarmMgr.setExact(iType, lTriggerAtMillis, pendingIntent);
			}
			else
			{
				AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(lTriggerAtMillis, pendingIntent);
				alarmMgr.setAlarmClock(alarmClockInfo, pendingIntent);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "addAlarm44()", e);		
		}		
	}
	
	/**
	 * setExactAndAllowWhileIdle keeps the given type and may fire while the device is idle;
	 * setAlarmClock always takes a wall-clock time.
	 */
	@TargetApi(23)
	@SuppressLint("NewApi") 
	public static void addAlarm60(AlarmManager alarmMgr, int iType, long lTriggerAtMillis, PendingIntent pendingIntent)
	{
		try
		{
			if (m_bUseAlarmClock == true)
			{
				AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(lTriggerAtMillis, pendingIntent);
				alarmMgr.setAlarmClock(alarmClockInfo, pendingIntent);
			}
			else
			{
				alarmMgr.setExactAndAllowWhileIdle(iType, lTriggerAtMillis, pendingIntent);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "addAlarm60()", e);		
		}		
	}
	
	/**
	 * 1000 * 1 * 10 is 10,000 ms, so the check fires 10 seconds from now.
	 */
	public static void addAlarmClockCheck(Context context)
	{
		addAlarmClockCheck(context, 1000 * 1 * 10); // 10 seconds
	}
	
	/**
	 * lSeconds is added to currentTimeMillis, so it is a millisecond count. The fixed
	 * "alarmClockCheck" URI makes each call replace the previous pending check.
	 */
	public static void addAlarmClockCheck(Context context, long lSeconds)
	{
		if (m_bUseAlarmTimeAdjustment == false)
			return;
		
		try
		{
			long lNow = System.currentTimeMillis();
			long lThen = lNow + lSeconds;
			
			Log.d(TAG, "addAlarmClockCheck(" + lSeconds + ") START");
			
			Intent i = new Intent(context, AlarmBroadcast.class);
			i.setAction("actionAlarmClockCheck");
			
			// A data URI separate from any alarm ID keeps this intent from matching an alarm's
			// PendingIntent.
			Uri uri = Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, "alarmClockCheck");
			i.setData(uri);
			
			// Receivers get both the intended time and the creation time.
			i.putExtra("extraAlarmTime", lThen);
			i.putExtra("extraAlarmCreatedTime", lNow);
			
			int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, iFlag);			
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);			
			Log.d(TAG, "Retrieving AlarmManager");
			
			if (App.GetSdkVersion() >= 23)
			{
				if (m_bUseRTC)
					addAlarm60(alarmMgr, AlarmManager.RTC_WAKEUP, lThen, pendingIntent);
				else
					addAlarm60(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lThen), pendingIntent);				
			}
			else if (App.GetSdkVersion() >= 19)
			{
				if (m_bUseRTC)
					addAlarm44(alarmMgr, AlarmManager.RTC_WAKEUP, lThen, pendingIntent);
				else
					addAlarm44(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lThen), pendingIntent);
			} // if (App.GetSdkVersion() >= 19)
			else
			{
				if (m_bUseRTC)
					alarmMgr.set(AlarmManager.RTC_WAKEUP, lThen, pendingIntent);
				else
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lThen), pendingIntent);
			} // else if (App.GetSdkVersion() >= 19)
		
			Log.d(TAG, "addAlarmClockCheck(" + lSeconds + ") END");
		}
		catch(Exception e)
		{
			Log.e(TAG, "addAlarmClockCheck()", e);		
		}
	}

	/**
	 * The row's type is not looked up, so both the event and the task variant of the intent are
	 * cancelled; only intents with this alarm's URI match.
	 */
	public static void removeAlarm41(Context context, long lAlarmID)
	{
		Log.d(TAG, "removeAlarm41() removing AlarmID=" + lAlarmID);
		
		PendingIntent pendingIntent1 = getAlarmIntent(context, CL_Tables.EVENTS_RECORD_TYPE, lAlarmID);
		PendingIntent pendingIntent2 = getAlarmIntent(context, CL_Tables.TASKS_RECORD_TYPE, lAlarmID);
		
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmMgr.cancel(pendingIntent1);
		alarmMgr.cancel(pendingIntent2);		

		// Dropping the ID makes isScheduledAlarm41 false for it, so setAlarms41 will schedule it
		// again.
		if (m_hashScheduledAlarms41 != null)
			m_hashScheduledAlarms41.remove(lAlarmID);
	}
	
	/**
	 * Arms the single shared event alarm for the non-41 path; every call builds the same
	 * PendingIntent, with no data URI and request code 0, so it replaces the previous one. The
	 * time is delayed for the one-minute gap, for the persistent interval of the same event and
	 * for meetings; a deleted or invalid event cancels the intent instead.
	 */
	public static void setNextAlarmEvent(Context context, long lInternalEventID, long alarmTime, String description, String location, int alarmCount, boolean bAlarmPrivate, boolean bFromStart, long lStartTime, long lRecordID, String sAlarmSoundUri)
	{
		Intent i = new Intent(context, EventAlarm.class);
		long  lVibrate            = 0;
		long  lSound              = 0;
		long  lPersistent		  = 0;
		long  lPersistentInterval = 0;
		long  lNoSoundDuringMeetings = 0;
	    boolean bNoSound = false;
		
		lVibrate = App.getPrefLong(context, "calendarAlarmVibrate", 1);
		lSound   = App.getPrefLong(context, "calendarAlarmSound", 0);
		lPersistent = App.getPrefLong(context, "calendarAlarmInsistent", 1);
		lPersistentInterval = App.getPrefLong(context, "calendarAlarmInsistentInterval", 1 * 1 * 60000);
		lNoSoundDuringMeetings = App.getPrefLong(context, "noAlarmSoundDuringMeetings", 0);
		
		try
		{
			if (lNoSoundDuringMeetings == 1)
				bNoSound = true;
			
			Log.d(TAG, "setNextAlarmEvent(" + description + ")");

			// On Android 8.0 and later the sound setting is always on
			if (App.GetSdkVersion() >= 26)
				lSound = 1;
			
			// An internal event ID of 0 or below means no alarm, which leads to the cancel branch.
			boolean bValidTime = (lInternalEventID > 0);
			
			// Time used for the meeting check, at least 5 seconds from now
			long lCheckTime = alarmTime;
			// Meeting checks use at least 5 seconds from now, so a past alarm is checked against
			// the near future.
			if (alarmTime < System.currentTimeMillis() + 1000 * 5 * 1)
				lCheckTime = System.currentTimeMillis() + 1000 * 5 * 1;

			if (lPersistent == 0)
				lPersistentInterval = 0; // Set persistent time to 0
			
			// The count sent to the receiver is at least 1.
			if (alarmCount < 1)
				alarmCount = 1;
			
			// Example: last alarm rang at 10:00:00 and the next is due at 10:00:30, so it moves to
			// 10:01:00. This applies only while the last ring time is less than an hour ahead of
			// now.
			if (alarmTime <= m_lLastEventAlarmTimeRang + (1 * 60 * 1000) &&
					    m_lLastEventAlarmTimeRang < (System.currentTimeMillis() + 1 * 60 * 60 * 1000)) // only calculate delay if previous alarm time < 1 hr from now
					{
						// There has already been an event notification in the past minute, delay the next one
						alarmTime = m_lLastEventAlarmTimeRang + (1 * 60 * 1000);
						Log.d(TAG, "Delaying next event alarm to wait atleast 1 minute since last alarm (" + ClxSimpleDateFormat.formatCL(context, alarmTime) + ")");
					}
			
			// Example: with a 5-minute interval, the same event that rang at 10:00 and is due
			// again at 10:02 moves to 10:05.
			if (lInternalEventID == m_lLastEventAlarmID)
			{
				if (lPersistent == 1 && lPersistentInterval > 0)
				{
					if (alarmTime < m_lLastEventAlarmTimeRang + lPersistentInterval)
					{
						// There has already been an event notification for this event in the past
						alarmTime = m_lLastEventAlarmTimeRang + lPersistentInterval;
						Log.d(TAG, "Delaying next event alarm to wait persistent interval since last alarm (" + ClxSimpleDateFormat.formatCL(context, alarmTime) + ")");
					}
				}
			} // if (lInternalEventID == m_lLastEventAlarmID)
						
			// On a full rebuild that switches to a different event, the old notification is
			// dismissed and the new event becomes the last one.
			if (lInternalEventID != m_lLastEventAlarmID && bFromStart == true)
			{
				EventAlarm.dismissNotificationMgr(context, 0);
				m_lLastEventAlarmID = lInternalEventID;
			}
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			// Make sure the internal event still exists and move the alarm past meetings if required
			if (bValidTime == true && App.DB != null)
			{
				// An empty cursor means the occurrence was deleted, which disables the alarm; a
				// null cursor leaves it valid.
				Cursor internalEvent = App.DB.getInternalEvent(lInternalEventID, false);
				
				if (internalEvent != null)
				{
					bValidTime = false; // This single occurring event must have been deleted
					if (internalEvent.moveToFirst() == true)
					{
						bValidTime = true;
					}
					
					internalEvent.close();
				} // if (internalEvent != null)

				// When the no-sound-in-meetings setting is on and lCheckTime falls in a meeting,
				// the alarm moves to the next non-meeting time from App.DB.
				if (bValidTime == true && bNoSound == true)
				{
					if (App.DB.isInMeeting(lCheckTime, lInternalEventID) == true)
					{
						alarmTime = App.DB.getNextNonMeetingTime(lCheckTime, lInternalEventID, true);
					}
				}
			} // if (bValidTime == true && App.DB != null)
			
			if (bValidTime == true)
			{
				i.putExtra("subject", description);
				i.putExtra("_id", lInternalEventID);
				i.putExtra("location", location);
				i.putExtra("_count", alarmCount);
				i.putExtra("extraAlarmVibrate", lVibrate);
				i.putExtra("extraAlarmSound", lSound);
				i.putExtra("extraAlarmPersistent", lPersistent);
				// The type extra is the short 2 here and 3 in setNextAlarmTask.
				i.putExtra("extraAlarmType", (short)2);
				i.putExtra("extraAlarmTime", alarmTime);
				// The list holds only this single time.
				i.putExtra("ALARMLIST", new long[] { alarmTime });
				i.putExtra("extraAlarmSoundUri", sAlarmSoundUri);
				i.putExtra("extraAlarmPrivate", bAlarmPrivate);
				i.putExtra("extraAlarmStartTime", lStartTime);
				i.putExtra("extraAlarmID", lRecordID);

				int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, iFlag);

				Log.d(TAG, "Creating alarm notification (event) (Adjustment=" + getAlarmTimeAdjustment() + ")");
				// With persistence the alarm repeats every interval until it is cancelled or
				// replaced; otherwise it fires once.
				if (lPersistentInterval > 0)
				{									
					if (m_bUseRTC)
						alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime + getAlarmTimeAdjustment(), lPersistentInterval, pendingIntent);
					else
						alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(alarmTime), lPersistentInterval, pendingIntent);
				}
				else
				{
					if (m_bUseRTC)
						alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime + getAlarmTimeAdjustment(), pendingIntent);
					else
						alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(alarmTime), pendingIntent);
				}
				
				Log.d(TAG, "setNextAlarmEvent(" + lInternalEventID + ", " + alarmTime + ", " + lPersistentInterval + ", " + description +  ") " + new Date(alarmTime).toString());
				logAlarm(TAG, "setNextAlarmEvent() Subject: " + description + ", Time: " + ClxSimpleDateFormat.formatCL(context, alarmTime) + ", Count: " + alarmCount + ", InternalEventID: " + lInternalEventID);
			}
			
			if (bValidTime == false)
			{	
				Log.d(TAG, "setNextAlarmEvent(" + lInternalEventID + ", " + alarmTime + ") - No Alarm");
				
				Log.d(TAG, "Dismissing alarm notification (event)");
				
				// Cancelling with the bare intent still matches the armed one, because extras do
				// not take part in intent matching.
				int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, iFlag);
				alarmMgr.cancel(pendingIntent);
				
				// Log anyway
				logAlarm(TAG, "setNextAlarmEvent() No alarm passed in, removing any potential existing alarms");
			} // if (bValidTime == false)
		} catch(Exception e) {
			Log.e(TAG, "setNextAlarmEvent()", e);
		}
	}
	
	
	/**
	 * Task counterpart of setNextAlarmEvent, with the same delays and shared-intent replacement.
	 * It differs in three ways: validity needs a positive task ID, the meeting check is not tied
	 * to this record, and a move past a meeting also turns the sound off.
	 */
	public static void setNextAlarmTask(Context context, long alarmTaskId, long alarmTime, String description, String location, int alarmCount, boolean bAlarmPrivate, boolean bFromStart, long lStartTime, long lRecordID, String sAlarmSoundUri)
	{
		Intent i = new Intent(context, TaskAlarm.class);
		long  lVibrate            = 0;
		long  lSound              = 0;
		long  lPersistent		  = 0;
		long  lPersistentInterval = 0;
		long  lNoSoundDuringMeetings = 0;
	    boolean bNoSound = false;
		
		lVibrate = App.getPrefLong(context, "calendarAlarmVibrate", 1);
		lSound   = App.getPrefLong(context, "calendarAlarmSound", 0);
		lPersistent = App.getPrefLong(context, "calendarAlarmInsistent", 1);
		lPersistentInterval = App.getPrefLong(context, "calendarAlarmInsistentInterval", 1 * 1 * 60000);
		lNoSoundDuringMeetings = App.getPrefLong(context, "noAlarmSoundDuringMeetings", 0);

		if (lNoSoundDuringMeetings == 1)
			bNoSound = true;
		
		try
		{
			Log.d(TAG, "setNextAlarmTask(" + description + ")");

			// On Android 8.0 and later the sound setting is always on
			if (App.GetSdkVersion() >= 26)
				lSound = 1;
			
			// Any task ID of 0 or below gives an invalid time and leads to the cancel branch.
			boolean bValidTime = !(alarmTaskId == 0 || alarmTaskId < 0);
			
			// Time used for the meeting check, at least 5 seconds from now
			long lCheckTime = alarmTime;
			if (alarmTime < System.currentTimeMillis() + 1000 * 5 * 1)
				lCheckTime = System.currentTimeMillis() + 1000 * 5 * 1;
			
			if (lPersistent == 0)
				lPersistentInterval = 0; // Set persistent time to 0

			if (alarmCount < 1)
				alarmCount = 1;
			
			if (alarmTime <= m_lLastTaskAlarmTimeRang + (1 * 60 * 1000) &&
				m_lLastTaskAlarmTimeRang < (System.currentTimeMillis() + 1 * 60 * 60 * 1000)) // only calculate delay if previous alarm time < 1 hr from now
			{
				// There has already been an task notification in the past minute, delay the next one
				alarmTime = m_lLastTaskAlarmTimeRang + (1 * 60 * 1000);
				Log.d(TAG, "Delaying next task alarm to wait atleast 1 minute since last alarm (" + ClxSimpleDateFormat.formatCL(context, alarmTime) + ")");
			}
			
			// The persistent-interval delay applies only when the same task is armed again.
			if (alarmTaskId == m_lLastTaskAlarmID)
			{				
				if (lPersistent == 1 && lPersistentInterval > 0)
				{
					if (alarmTime < m_lLastTaskAlarmTimeRang + lPersistentInterval)
					{
						// There has already been an alarm notification for this same task in the past
						alarmTime = m_lLastTaskAlarmTimeRang + lPersistentInterval;
						Log.d(TAG, "Delaying next task alarm to wait persistent interval since last alarm (" + ClxSimpleDateFormat.formatCL(context, alarmTime) + ")");
					}
				}				
			}
			
			// A full rebuild that switches to a different task dismisses the previous task
			// notification.
			if (alarmTaskId != m_lLastTaskAlarmID && bFromStart == true)
			{
				TaskAlarm.dismissNotificationMgr(context, 0);
				m_lLastTaskAlarmID = alarmTaskId;
			}
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);			
		
			// Make sure the task still exists and move the alarm past meetings if required
			if (bValidTime == true && App.DB != null)
			{
				// An empty task cursor marks the task as deleted; a null cursor keeps the alarm
				// valid.
				Cursor task = App.DB.getTask(alarmTaskId);
				
				if (task != null)
				{
					bValidTime = false;
					if (task.moveToFirst() == true)
					{
						bValidTime = true;
					}
					
					task.close();
				} // if (task != null)

				if (bValidTime == true && bNoSound == true)
				{
					// When the task alarm moves past a meeting, the sound extra is set to 0 for
					// that alarm.
					if (App.DB.isInMeeting(lCheckTime, 0) == true)
					{
						alarmTime = App.DB.getNextNonMeetingTime(lCheckTime, alarmTaskId, true);
						lSound = 0;
					}
				}
			} // if (bValidTime == true && App.DB != null)
			
			if (bValidTime == true)
			{
				i.putExtra("extraAlarmTime", alarmTime);
				i.putExtra("subject", description);
				i.putExtra("autoid", alarmTaskId);
				i.putExtra("location", location);
				// The task ID goes out as "autoid", while events use "_id".
				i.putExtra("extraAlarmType", (short)3);
				i.putExtra("_count", alarmCount);
				i.putExtra("extraAlarmVibrate", lVibrate);
				i.putExtra("extraAlarmSound", lSound);
				i.putExtra("extraAlarmPersistent", lPersistent);
				i.putExtra("extraAlarmSoundUri", sAlarmSoundUri);
				i.putExtra("extraAlarmPrivate", bAlarmPrivate);
				i.putExtra("extraAlarmStartTime", lStartTime);
				i.putExtra("extraAlarmID", lRecordID);

				Log.d(TAG, "Alarm Count: " + alarmCount);
				
				int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, iFlag);

				Log.d(TAG, "Creating alarm notification (task) (Adjustment=" + getAlarmTimeAdjustment() + ")");
				if (lPersistentInterval > 0)
				{				
					if (m_bUseRTC)
						alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime + getAlarmTimeAdjustment(), lPersistentInterval, pendingIntent);
					else
						alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(alarmTime), lPersistentInterval, pendingIntent);
				}
				else
				{
					if (m_bUseRTC)
						alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime + getAlarmTimeAdjustment(), pendingIntent);
					else
						alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(alarmTime), pendingIntent);
				}
				
				Log.d(TAG, "setNextAlarmTask(" + alarmTaskId + ", " + alarmTime + ", " + lPersistentInterval + ", " + description + ") " + new Date(alarmTime).toString());
				logAlarm(TAG, "setNextAlarmTask() Subject: " + description + ", Time: " + ClxSimpleDateFormat.formatCL(context, alarmTime) + ", Count: " + alarmCount + ", TaskID = " + alarmTaskId);
			}
			
			if (bValidTime == false)
			{
				Log.d(TAG, "setNextAlarmTask(" + alarmTaskId + ", " + alarmTime + ") - No Alarm");
				
				Log.d(TAG, "Dismissing alarm notification (task)");
				
				// The bare TaskAlarm intent matches the armed one, since extras are ignored when
				// matching.
				int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, iFlag);
				alarmMgr.cancel(pendingIntent);
	
				// Log anyway
				logAlarm(TAG, "setNextAlarmTask() No alarm passed in, removing any potential existing alarms");
			} // if (bValidTime == false)
		}
		catch(Exception e)
		{
			Log.e(TAG, "setNextAlarmTask()", e);
		}
	}
	
	/**
	 * In 41 style every row's intent is cancelled; otherwise the two shared event and task intents
	 * are cancelled.
	 */
	public static void cancelAlarms(Context context)
	{
		try
		{
			Log.d(TAG, "cancelAlarms()");

			if (AlarmBroadcast.isNotification41Style(context) == true)
			{
				removeAllAlarm41(context);			
			}
			else
			{
				PendingIntent eventIntent = null;
				PendingIntent taskIntent = null;
				
				AlarmManager alarmMgr        = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent       eventIntentRaw  = new Intent(context, EventAlarm.class);
				// FLAG_CANCEL_CURRENT drops any existing PendingIntent for these intents, and the
				// fresh one is then passed to AlarmManager.cancel.
				int          iFlag           = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				eventIntent = PendingIntent.getBroadcast(context, 0, eventIntentRaw, iFlag);
			    Intent       intentRaw       = new Intent(context, TaskAlarm.class);					         
			    taskIntent = PendingIntent.getBroadcast(context, 0, intentRaw, iFlag);
							
				Log.d(TAG, "Dismissing alarm notifications (event and task)");
				
				alarmMgr.cancel(eventIntent);
				alarmMgr.cancel(taskIntent);
						
				logAlarm(TAG, "cancelAlarms()");				
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "cancelAlarms()", e);		
		}
	}
	
	/**
	 * Returns the upper-cased column names of a table. A query selecting _id 1 still reports the
	 * columns when no row matches, and the whole-table query runs only if that first query threw.
	 * Errors give an empty or partial map rather than null.
	 */
	protected Hashtable<String, Boolean> buildFieldMap(String tableName)
	{
		Hashtable<String, Boolean> map    	  = null;
		Cursor 							info  = null;
		
		try
		{
			map = new Hashtable<String, Boolean>();
			
			// query the database for a single record only
			try
			{
				info  = m_cDB.query(tableName, null, AlarmEntry.ID + "=?", new String[]{"1"}, null, null, null);
			}
			catch(Exception e) { }
			
			if(info == null)
				info = m_cDB.query(tableName, null, null, null, null, null, null);
			
			if(info != null)
			{
				// store the column names in a map
				for(int i=0, size=info.getColumnCount(); i<size; i++)
				{
					// Upper-casing here pairs with isField, which upper-cases its argument too.
					map.put(info.getColumnName(i).toUpperCase(), true);
				}
				
				info.close();
				info = null;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "buildFieldMap()", e);
		}
		
		if(info != null)
			info.close();
		
		return map;
	}

	/**
	 * Case-insensitive column check. A missing table gives false, which openDatabase treats as a
	 * stale schema.
	 */
	protected boolean isField(String field)
	{
		Hashtable<String, Boolean> map    	  = null;
		
		map = buildFieldMap(TABLE_ALARMS);
		if(map != null)
		{
			return map.containsKey(field.toUpperCase());
		}
		
		return false;
	}
	
	/**
	 * The argument is compared with the persistent event ID and logged as an internal event ID, so
	 * callers pass an ID despite its name.
	 */
	public void onEventAlarm(long lTime)
	{
		long         lPersistent             = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 1);
		long         lPersistentInterval     = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 1 * 1 * 60000);// default to 1 minute if not set

		if (lPersistent == 0)
			lPersistentInterval = 0; // Set persistent time to 0
		
		Log.d(TAG, "onEventAlarm(" + lTime + ")");
		// When the event that rang is the persistent one, its next repeat moves to now + interval.
		if (AlarmDatabase.m_lPersistentEventID == lTime && lPersistentInterval > 0)
		{
			Log.d(TAG, "Updating persistent event time");
			AlarmDatabase.m_lPersistentEventTime = (System.currentTimeMillis() + lPersistentInterval);			
		}
		
		// Stamped on every ring; setNextAlarmEvent uses it for the one-minute gap.
		AlarmDatabase.m_lLastEventAlarmTimeRang = System.currentTimeMillis();
		
		logAlarm(TAG, "onEventAlarm() InternalEventID=" + lTime);
	}
	
	/**
	 * Task counterpart of onEventAlarm; the argument is compared with the persistent task ID.
	 */
	public void onTaskAlarm(long lTime)
	{
		long         lPersistent             = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 1);
		long         lPersistentInterval     = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 1 * 1 * 60000);// default to 1 minute if not set

		if (lPersistent == 0)
			lPersistentInterval = 0; // Set persistent time to 0

		Log.d(TAG, "onTaskAlarm(" + lTime + ")");
		if (AlarmDatabase.m_lPersistentTaskID == lTime && lPersistentInterval > 0)
		{
			Log.d(TAG, "Updating persistent task time");
			AlarmDatabase.m_lPersistentTaskTime = (System.currentTimeMillis() + lPersistentInterval);			
		}
		
		AlarmDatabase.m_lLastTaskAlarmTimeRang = System.currentTimeMillis();
		
		logAlarm(TAG, "onTaskAlarm() TaskID=" + lTime);
	}
	
    public static void logAlarm(String sTAG, String s)
    {
    	// File logging happens only when the log level is below 50.
    	if(Log.getLogLevel() >= 50)
    		return;
    	
    	Log.logToFile("alarmlog.txt", "[" + sTAG + "] " + s);
    }
    
    /**
     * Checks only whether the ID is present, whatever time it was scheduled for.
     */
    public static boolean isScheduledAlarm41(long lAlarmID)
    {
    	if (m_hashScheduledAlarms41 != null)
    	{
    		return m_hashScheduledAlarms41.containsKey(lAlarmID);
    	} // if (m_hashScheduledAlarms41 != null)
    	
    	return false;
    }
    
    /**
     * True when the ID is scheduled for a time at or after lTime. For example, scheduled at 10:00
     * and asked about 09:50 gives true, but asked about 10:05 gives false, which callers treat as
     * a reason to reschedule.
     */
    public static boolean isScheduledAlarm41(long lAlarmID, long lTime)
    {
    	if (m_hashScheduledAlarms41 != null)
    	{
    		return (m_hashScheduledAlarms41.containsKey(lAlarmID) && m_hashScheduledAlarms41.get(lAlarmID) >= lTime);
    	} // if (m_hashScheduledAlarms41 != null)
    	
    	return false;
    }
    
    /**
     * Returns -1 outside 41 style, the number of scheduled entries inside it, and 0 if the map is
     * null.
     */
    public static int countScheduledAlarms41(Context context)
    {
    	if (AlarmBroadcast.isNotification41Style(context) == true)
    	{
	    	if (m_hashScheduledAlarms41 != null)
	    	{
	    		return m_hashScheduledAlarms41.size();
	    	} // if (m_hashScheduledAlarms41 != null)	
    	} // if (AlarmBroadcast.isNotification41Style(context) == true)
    	else
    		return -1;

    	return 0;
    }
    
    /**
     * Cancels the intent of every row in App.AlarmDB, opening it first if needed, then clears the
     * scheduled map. Visible notifications are left in place.
     */
    public static void removeAllAlarm41(Context context)
	{
    	try
    	{
    		Log.d(TAG, "removeAllAlarm41() START");
			
    		if (App.AlarmDB == null)
    			App.openAlarmDatabase(context);
    		
    		if (App.AlarmDB == null)
    		{
    			Log.d(TAG, "removeAllAlarm41() END (Unable to open AlarmDB)");
    			return;
    		}

    		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
    		// This will remove the pending intent which will cancel any associated alarms, notifications will remain visible though
	    	long lAlarmID = 0;
	    	int  iRecordType = 0;
			Cursor cursor = App.AlarmDB.getAlarms();
			if (cursor != null)
			{
				for (boolean bResult=cursor.moveToFirst(); bResult==true; bResult=cursor.moveToNext())
				{
					lAlarmID   = cursor.getLong(AlarmEntry.COL_ID);
					iRecordType= cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
					
					Log.d(TAG, "removeAllAlarms41() removing AlarmID=" + lAlarmID);
					
					// Each intent is rebuilt with the row's own type; rows of any other type are
					// not handled by getAlarmIntent.
					PendingIntent pendingIntent = getAlarmIntent(context, iRecordType, lAlarmID);
					alarmMgr.cancel(pendingIntent);
				}
				
				cursor.close();
			}
					
			if (m_hashScheduledAlarms41 != null)
				m_hashScheduledAlarms41.clear();
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "removeAllAlarms41()", e);
    	}
    	
    	Log.d(TAG, "removeAllAlarm41() END");
	}
    
    /**
	 * Get a preference 
	 * @param sName The name of the preference
	 * @return A database cursor, NULL on error
	 */
	private Cursor getPrefCursor(String sName)
	{
		// Returns a cursor over rows with this name, or null on error; callers must close it.
		Cursor cursor = null;
		
		try
		{
			String sSelection = AlarmPreference.NAME + "=?";
			String[] sSelectionArgs = new String[] {sName};

			cursor = m_cDB.query(TABLE_ALARM_PREFERENCES, AlarmPreference.FIELDS_ALL, sSelection, sSelectionArgs, null, null, null);
		}
		catch(Exception e)
		{
			Log.e(TAG, "getPrefCursor() failed", e);
		}
		
		return cursor;
	}
	
	/**
	 * Get a preference 
	 * @param sName The name of the preference
	 * @return The database ID for the preference, zero if not found
	 */
	private long getPrefID(String sName)
	{
		// Reads the first matching row; 0 means not found, since AUTOINCREMENT IDs start at 1.
		long   lId = 0;
		Cursor cursor = getPrefCursor(sName);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst() == true)
				lId = cursor.getLong(AlarmPreference.COL_ID);
			
			cursor.close();
			cursor = null;
		}
		
		return lId;
	}
	
	/**
	 * Returns if a preference field has been set or not.
	 * @param sName The field to get
	 * @return True if the preference exists in the table, false if not set.
	 */
	public boolean isPrefSet(String sName)
	{
		// True when a row exists, even if the requested slot holds NULL or 0.
		boolean bIsSet  = false;
		Cursor  cursor = getPrefCursor(sName);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst() == true)
				bIsSet = true;
			
			cursor.close();
			cursor = null;
		}
		
		return bIsSet;
	}
	
	/**
	 * This returns the preference as a string.  If the preference does not exist, the default value will be returned
	 * @param sName The name of the preference to retrieve
	 * @param sDefaultValue The value to return if the preference does not exist
	 * @return The preference as a string
	 */
	public String getPrefStr(String sName, String sDefaultValue)
	{
		// An existing row replaces the default even when its string slot is NULL. For example,
		// after setPrefLong("x", 5), getPrefStr("x", "d") returns null.
		Cursor cursor = getPrefCursor(sName);

		if(cursor != null)
		{
			if(cursor.moveToFirst() == true)
				sDefaultValue = cursor.getString(AlarmPreference.COL_VALUE_STR);
			
			cursor.close();
			cursor = null;
		}
		
		return sDefaultValue;
	}

	/**
	 * This returns the preference as a long.  If the preference does not exist, the default value will be returned
	 * @param sName The name of the preference to retrieve
	 * @param lDefaultValue The value to return if the preference does not exist
	 * @return The preference as a long
	 */
	public long getPrefLong(String sName, long lDefaultValue)
	{
		// An existing row replaces the default with its integer slot. For example, after
		// setPrefStr("x", "a"), getPrefLong("x", 7) returns the column default 0.
		Cursor cursor = getPrefCursor(sName);

		if(cursor != null)
		{
			if(cursor.moveToFirst() == true)
				lDefaultValue = cursor.getLong(AlarmPreference.COL_VALUE_INT);
			
			cursor.close();
			cursor = null;
		}
		
		return lDefaultValue;
	}
	
	/**
	 * Sets a preference for a given name
	 * @param sName The name of the preference to set
	 * @param sValue The string value to set it to
	 */
	public void setPrefStr(String sName, String sValue)
	{
		// Updates the first row with this name or inserts a new one; the integer slot of a new row
		// takes its column default.
		ContentValues values = new ContentValues();
		long lID = getPrefID(sName);
		values.put(AlarmPreference.VALUE_STR, sValue);
		
		if(lID == 0)
		{
			// no id exists so add a new preference
			values.put(AlarmPreference.NAME, sName);
			m_cDB.insert(TABLE_ALARM_PREFERENCES, null, values);
		}
		else
		{
			// update an existing preference
			m_cDB.update(TABLE_ALARM_PREFERENCES, values, AlarmPreference.ID + "=?", new String[]{Long.toString(lID)});
		}
	}
	
	/**
	 * Sets a preference for a given name
	 * @param sName The name of the preference to set
	 * @param lValue The long value to set it to
	 */
	public void setPrefLong(String sName, long lValue)
	{
		// Same insert-or-update by name, writing only the integer slot, so a new row's string slot
		// stays NULL.
		ContentValues values = new ContentValues();
		long lID = getPrefID(sName);
		values.put(AlarmPreference.VALUE_INT, lValue);
		
		if(lID == 0)
		{
			// no id exists so add a new preference
			values.put(AlarmPreference.NAME, sName);
			m_cDB.insert(TABLE_ALARM_PREFERENCES, null, values);
		}
		else
		{
			// update an existing preference
			m_cDB.update(TABLE_ALARM_PREFERENCES, values, AlarmPreference.ID + "=?", new String[]{Long.toString(lID)});
		}
	}
	
	/**
	 * Rebuilds from App.DB when the table was never built or is over 12 hours old (43,200,000 ms);
	 * without App.DB nothing happens.
	 */
	protected void validateAlarmTable()
	{
		// Check to see if the alarm table should be rebuilt due to old data
		if (App.DB != null)
		{
			long lLastBuilt = App.getPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, 0);
			
			// Were more than 12 hours since the alarm table was last built, or the alarm table was not ever built.
			if (System.currentTimeMillis() > lLastBuilt + (12 * 60 * 60 * 1000) || lLastBuilt == 0)
			{
				Log.d(TAG, "validateAlarmTable() building new alarms");
				
				// Build the alarm table
				buildAlarmTable(App.DB);
			}
		}
	}
	
	/**
	 * If any of the four alarm preferences is missing here, App.DB copies its values into this
	 * database; otherwise nothing is read.
	 */
	public void verifyAlarmPrefs()
	{
		if (isPrefSet("calendarAlarmInsistent") == false || isPrefSet("calendarAlarmInsistentInterval") == false ||
				isPrefSet("calendarAlarmVibrate") == false || isPrefSet("calendarAlarmSound") == false)
		{
			// Copy main database alarm prefs into this database (they might not be set here yet)
			if (App.DB != null)
			{
				App.DB.updateAlarmDBPrefs(this);
			}
		}
	}
	
	// Converts a wall clock alarm time into an elapsed realtime trigger time
	protected static long getElapsedAlarmTime(long lAlarmTime)
	{
		// Example: an alarm 90 seconds ahead gives elapsedRealtime() + 90000. A past alarm clamps
		// to 0 and fires at once.
		long lTriggerAtTime = lAlarmTime + getAlarmTimeAdjustment() - System.currentTimeMillis();
		
		if (lTriggerAtTime < 0)
			lTriggerAtTime = 0; // This would mean it would get called immediately
				
		return SystemClock.elapsedRealtime() + lTriggerAtTime;
	}
	
    /**
     * Snoozes every row whose alarm time is already past, by the App "snoozeTime" length, using
     * the single-ID forms that work through App.DB.
     */
    public void snoozeAll()
    {
    	Log.d(TAG, "snoozeAll()");
		
		try
		{
			long lSnoozeTime = App.getPrefLong("snoozeTime");
			long lTime = System.currentTimeMillis();
			// The selection is on time alone, so rows in any status with a past time are included.
			Cursor cursor = getAlarms(AlarmEntry.FIELDS_ALL, AlarmEntry.ALARM_TIME + " < ?", new String[]{Long.toString(lTime)}, null);
			
			if(cursor != null)
			{
				long	lAlarmID     	= 0;
				int		iRecordType  	= 0;
				
				for(boolean bHasData=cursor.moveToFirst(); bHasData==true; bHasData=cursor.moveToNext())
				{
					lAlarmID        = cursor.getLong(AlarmEntry.COL_ID);						
					iRecordType     = cursor.getInt(AlarmEntry.COL_RECORD_TYPE);
					
					if(iRecordType == CL_Tables.EVENTS_RECORD_TYPE) // Event
					{
						snoozeEvent(lAlarmID, lSnoozeTime);
					}
					else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE) // Task
					{
						snoozeTask(lAlarmID, lSnoozeTime);
					}
				}
				
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "snoozeAll()", e);
		}
    }
    
	/**
	 * Returns 0, so adding it to a trigger time leaves that time unchanged.
	 */
	static public long getAlarmTimeAdjustment()
	{
		return 0;
	}
    
    /**
     * Picks the sound in order: the record's own value (column 25 for events, 32 for tasks), then
     * the first category with a sound, then the default. The cursor must have the shape that
     * addInternalEventAlarm or addTaskAlarm reads.
     */
    private String getAlarmSoundUri(Cursor cursor, String sDefaultAlarmSoundUri, Hashtable<String,ClSqlDatabase.CategoryInfo> hashCategories, int iRecordType)
    {
    	String sAlarmSoundUri = null;
    	
		if (iRecordType == CL_Tables.EVENTS_RECORD_TYPE) // Event
		{
			// Column 19 holds event categories, the same column addInternalEventAlarm reads.
			String sMultiCategory = cursor.getString(19);
			
			sAlarmSoundUri = cursor.getString(25);
			
			if (sAlarmSoundUri == null || sAlarmSoundUri.length() == 0)
			{
				sAlarmSoundUri = getAlarmSoundUriFromCategories(sMultiCategory, hashCategories, CL_Tables.EVENTS_RECORD_TYPE);
				if (sAlarmSoundUri == null || sAlarmSoundUri.length() == 0)
					sAlarmSoundUri = sDefaultAlarmSoundUri;
			}		
		}
		else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE) // Task
		{
			// Column 9 holds task categories, the same column addTaskAlarm reads.
			String sMultiCategory = cursor.getString(9);
			
			sAlarmSoundUri = cursor.getString(32);

			if (sAlarmSoundUri == null || sAlarmSoundUri.length() == 0)
			{
				sAlarmSoundUri = getAlarmSoundUriFromCategories(sMultiCategory, hashCategories, CL_Tables.TASKS_RECORD_TYPE);
				if (sAlarmSoundUri == null || sAlarmSoundUri.length() == 0)
					sAlarmSoundUri = sDefaultAlarmSoundUri;
			}			
		} // else if (iRecordType == CL_Tables.TASKS_RECORD_TYPE)

		return sAlarmSoundUri;
    }

    /**
     * Logs up to the first 20 alarm rows in time order.
     */
    public void logAlarmTable()
    {
    	Cursor cursor = getAlarms(AlarmEntry.FIELDS_ALL, null, null, AlarmEntry.ALARM_TIME + " ASC");
    	
    	if (cursor != null)
    	{
    		Log.logCursor("logAlarmTable() (First 20 alarms)", cursor, null, 20);
    		
    		cursor.close();
    	} // if (cursor != null)
    }

    /**
     * Uses the current time as the cutoff, so only alarms already due are dismissed.
     */
    public void dismissAll()
    {
    	dismissAll(System.currentTimeMillis());
    }
    
    /**
     * A time of 0 dismisses every row; otherwise rows with ALARM_TIME at or before it. Task rows
     * go through dismissTask and any other type through dismissEvent. With App.DB null, each row
     * is only marked dismissed for later replay.
     */
    public void dismissAll(long lTime)
    {
    	Cursor   cursor = null;
    	
    	try
		{
			if (lTime == 0)
				cursor = getAlarms(AlarmEntry.FIELDS_ALL, null, null, null);
			else
				cursor = getAlarms(AlarmEntry.FIELDS_ALL, AlarmEntry.ALARM_TIME + "<=?", new String[] {Long.toString(lTime)}, null);
			
			if(cursor != null)
			{
				long	lAlarmID     	= 0;
				long	lParentID  		= 0;				
				long	lInternalEventID= 0;
				long	lRecordType     = 0;
				boolean bRecurring      = false;
				
				for(boolean bHasData=cursor.moveToFirst(); bHasData==true; bHasData=cursor.moveToNext())
				{
					lAlarmID        = cursor.getLong(AlarmEntry.COL_ID);						
					lParentID       = cursor.getLong(AlarmEntry.COL_PARENTID);
					lInternalEventID= cursor.getLong(AlarmEntry.COL_PARENTID2);
					
					bRecurring      = cursor.getLong(AlarmEntry.COL_ISRECURRING) == 1;
					lRecordType     = cursor.getLong(AlarmEntry.COL_RECORD_TYPE);
					
					if (lRecordType == CL_Tables.TASKS_RECORD_TYPE) // Task
						dismissTask(App.DB, lAlarmID, lParentID);
					else // Event
						dismissEvent(App.DB, lAlarmID, lParentID, lInternalEventID, bRecurring);
				} // for(boolean bHasData=cursor.moveToFirst(); bHasData==true; bHasData=cursor.moveToNext())
				
			} // if(cursor != null)
		}
		catch(Exception e)
		{
			Log.e(TAG, "onDismissAll()", e);
		}
	
    	if (cursor != null)
    		cursor.close();
    }
    
    private Context getContext() { return m_cContext; }
    
    /**
     * Seeds zero defaults into the given map; a null map is ignored.
     */
    public static void addDefaultPrefs(HashMap<String,Object> map)
    {
    	if (map == null)
    		return;

    	map.put(AlarmPreference.PREF_LAST_BUILD_ALARMS, 0);
    	map.put(AlarmPreference.PREF_LAST_INTERNALEVENT_ID, 0);
    	map.put(AlarmPreference.PREF_LAST_BUILD_ALARMS, 0);
    }
    
    /**
     * Runs setNextAlarm on App.AlarmDB in the background, using the earliest time given to the
     * constructor (0 means a full rebuild).
     */
    public static class SetNextAlarmTask extends AsyncTask<Void, Void, Void> 
    {
    	private long m_lEarliestAlarmTime = 0;
    	
    	public SetNextAlarmTask()
    	{
    		m_lEarliestAlarmTime = 0;
    	}
    	
    	public SetNextAlarmTask(long lEarliestAlarmTime)
    	{
    		m_lEarliestAlarmTime = lEarliestAlarmTime;
    	}

    	@Override
    	protected Void doInBackground(Void... params)
    	{
    		try
    		{
	    		// A null App.AlarmDB leaves the task doing nothing.
	    		if (App.AlarmDB != null)
	    		{
	    			App.AlarmDB.setNextAlarm(m_lEarliestAlarmTime);
	    		}
    		}
    		catch(Exception e)
    		{
    			Log.e(TAG, "SetNextAlarmTask.doInBackground()", e);
    		}
    		
			return null;
    	}
    }
}
