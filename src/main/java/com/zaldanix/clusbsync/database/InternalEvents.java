/*
 * Describes the SQLite table of internal event rows: its column names, the projections used to
 * query it, the cursor indices that go with them, its content URI and the SQL that creates it.
 * Callers pass FIELDS_ALL or FIELDS_JOINED as a projection and then read the cursor by the
 * matching COL_ constants, so each index must equal the position of its column in that array.
 * CREATE_TABLE lists columns in its own order, which does not affect the projections because they
 * name every column they read.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class InternalEvents {
	public final static String TABLE_NAME = "internal_events";
	
	/**
	 * Because Fields implements BaseColumns, Fields._ID is the standard "_id" name, the same
	 * string as ID, and both projections put it first.
	 */
	public static class Fields implements BaseColumns {
		// Column Field Names
		public final static String ID = "_id";
		public final static String MASTER_ID = "master_id";
		public final static String DISPLAY_DAY = "displayDay";
		public final static String DISPLAY_TIME = "displayTime";
		public final static String START_TIME_UTC = "startUTC";
		public final static String END_TIME_UTC = "endUTC";
		public final static String ALL_DAY = "isAllDay";
		public final static String ALARM_INSTANCE = "alarmInstance"; // Shortcut way of uniquely identifying an alarm
		public final static String COLOR_INT = "colorInt"; // Color as a standard Integer value
		public final static String RECURRING_PARENT_ID = "recurring_parentId";
		public final static String RECORD_TYPE = "internal_recordType";
		/**
		 * MODIFIED_PC and MODIFIED_HH are created by CREATE_TABLE but appear in neither
		 * projection, so no COL_ index reads them.
		 */
		public final static String MODIFIED_PC = "internal_modifiedPC";
		public final static String MODIFIED_HH = "internal_modifiedHH";
		
		/**
		 * A table-qualified name that resolves only in a query joining a table named calendar;
		 * neither projection includes it.
		 */
		public final static String JOINED_NOTE = "calendar.note";
		public final static String SUBJECT = "subject";
		public final static String CATEGORY = "clxcategory";
		public final static String LOCATION = "location";
		public final static String COMPLETED = "completed";
		public final static String RRULE = "rrule";
		public final static String PRIVATE = "private";
		public final static String MULTICONTACTNAMES = "multiContactNames";
		public final static String MULTICATEGORY = "multiCategory";
		public final static String MULTICONTACTIDS = "multiContactIds";
		public final static String BUSY_STATUS	= "busyStatus";
		public final static String LASTSNOOZE	= "lastSnooze";
		public final static String LASTSNOOZETIME = "lastSnoozeTime";
		public final static String ALARMTONE = "alarmTone";
		public final static String EMOJI = "emoji";
		public final static String ACTIVITY_TYPE = "activityType";
		public final static String ACTIVITY_TYPE_ID = "activityTypeID";
		public final static String USERID = "userID";
		
		// A well known list of all fields for SQL queries in their default order.
		// IMPORTANT: ID field must always be first!
		public static final String[] FIELDS_ALL = { 
				Fields._ID,
				Fields.MASTER_ID,
				Fields.DISPLAY_DAY,
				Fields.DISPLAY_TIME,
				Fields.START_TIME_UTC,
				Fields.END_TIME_UTC,
				Fields.ALL_DAY,
				Fields.ALARM_INSTANCE,
				Fields.COLOR_INT,
				Fields.RECURRING_PARENT_ID,
				Fields.RECORD_TYPE,
				Fields.EMOJI,
				Fields.USERID
				};

		/**
		 * Each COL_ value is the position of its column in FIELDS_ALL, and the same positions hold
		 * in FIELDS_JOINED because that array starts with the same thirteen names; adding or
		 * reordering a column means updating both arrays and these indices.
		 */
		public final static short COL_ID = 0;
		public final static short COL_MASTER = 1;
		public final static short COL_DISPLAY_DAY = 2;
		public final static short COL_DISPLAY_TIME = 3;
		public final static short COL_START_TIME_UTC = 4;
		public final static short COL_END_TIME_UTC = 5;
		public final static short COL_ALL_DAY = 6;
		public final static short COL_ALARM_INSTANCE = 7;
		public final static short COL_COLOR_INT = 8;
		public final static short COL_RECURRING_PARENT_ID = 9;
		public final static short COL_RECORD_TYPE = 10;
		public final static short COL_EMOJI = 11;
		// Index of the last column that is not joined from the events table
		private final static short COL_LAST_NOT_JOINED = 12;
		
		/**
		 * Joined indices run from 13 to 27 in FIELDS_JOINED order, so FIELDS_JOINED[16] is RRULE,
		 * matching COL_RRULE_JOINED. They are valid only on a cursor opened with the 28-column
		 * FIELDS_JOINED, not the 13-column FIELDS_ALL.
		 */
		public final static short COL_SUBJECT_JOINED = 13;
		public final static short COL_CATEGORY_JOINED = 14;
		public final static short COL_LOCATION_JOINED = 15;
		public final static short COL_RRULE_JOINED = 16;
		public final static short COL_PRIVATE_JOINED = 17;
		public final static short COL_MULTICONTACTNAMES_JOINED = 18;
		public final static short COL_MULTICATEGORY_JOINED = 19;
		public final static short COL_COMPLETED_JOINED = 20;
		public final static short COL_MULTICONTACTIDS_JOINED = 21;
		public final static short COL_BUSYSTATUS_JOINED = 22;
		public final static short COL_LASTSNOOZE_JOINED = 23;
		public final static short COL_LASTSNOOZETIME_JOINED = 24;
		public final static short COL_ALARMTONE_JOINED = 25;
		public final static short COL_ACTIVITY_TYPE_JOINED = 26;
		public final static short COL_ACTIVITY_TYPE_ID_JOINED = 27;
		/**
		 * USERID is at position 12 in both projections, equal to COL_LAST_NOT_JOINED, making it
		 * the last column the two arrays share.
		 */
		public final static short COL_USERID = 12;
		
		public final static String[] FIELDS_JOINED = {
			Fields._ID,
			Fields.MASTER_ID,
			Fields.DISPLAY_DAY,
			Fields.DISPLAY_TIME,
			Fields.START_TIME_UTC,
			Fields.END_TIME_UTC,
			Fields.ALL_DAY,
			Fields.ALARM_INSTANCE,
			Fields.COLOR_INT,
			Fields.RECURRING_PARENT_ID,
			Fields.RECORD_TYPE,
			Fields.EMOJI,
			Fields.USERID,
			Fields.SUBJECT,
			Fields.CATEGORY,
			Fields.LOCATION,
			Fields.RRULE,
			Fields.PRIVATE,
			Fields.MULTICONTACTNAMES,
			Fields.MULTICATEGORY,
			Fields.COMPLETED,
			Fields.MULTICONTACTIDS,
			Fields.BUSY_STATUS,
			Fields.LASTSNOOZE,
			Fields.LASTSNOOZETIME,
			Fields.ALARMTONE,
			Fields.ACTIVITY_TYPE,
			Fields.ACTIVITY_TYPE_ID
			};
	}

	/**
	 * TABLE_NAME becomes the path under the content authority, so renaming the table also changes
	 * this URI.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/" + TABLE_NAME);	
		
	/**
	 * Used as the SQL default for ALARM_INSTANCE, so a row inserted without an alarm instance
	 * reads back 0.
	 */
	public static final int ALARM_NOT_SET = 0;
	/**
	 * Every column except _id and MASTER_ID has a default, so an insert may supply any subset;
	 * RECORD_TYPE and BUSY_STATUS default to 2, the other integers to 0 and text to the empty
	 * string. The columns Fields labels as joined are created in this table as well.
	 */
	public static final String CREATE_TABLE = 
		   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				   Fields._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				   Fields.MASTER_ID + " INTEGER, " +
				   Fields.START_TIME_UTC + " INTEGER DEFAULT 0, " +
				   Fields.END_TIME_UTC + " INTEGER DEFAULT 0, " +
				   Fields.ALL_DAY + " INTEGER DEFAULT 0, " +
				   Fields.ALARM_INSTANCE + " INTEGER DEFAULT " + ALARM_NOT_SET + ", " +
				   Fields.COLOR_INT + " INTEGER DEFAULT 0, " +

				   Fields.DISPLAY_DAY + " INTEGER DEFAULT 0, " +
				   Fields.DISPLAY_TIME + " INTEGER DEFAULT 0, " +
				   Fields.RECORD_TYPE + " INTEGER DEFAULT 2, " + 
				   Fields.RECURRING_PARENT_ID + " INTEGER DEFAULT 0, " + 
				   Fields.MODIFIED_PC + " INTEGER DEFAULT 0, " + 
				   Fields.MODIFIED_HH + " INTEGER DEFAULT 0, " +
				   
				   Fields.SUBJECT + " TEXT DEFAULT '', " +
				   Fields.CATEGORY + " TEXT DEFAULT '', " +
				   Fields.LOCATION + " TEXT DEFAULT '', " +
				   Fields.RRULE + " TEXT DEFAULT '', " +
				   Fields.PRIVATE + " INTEGER DEFAULT 0, " +
				   Fields.MULTICONTACTNAMES + " TEXT DEFAULT '', " +
				   Fields.MULTICATEGORY + " TEXT DEFAULT '', " +
				   Fields.COMPLETED + " INTEGER DEFAULT 0, " +
				   Fields.MULTICONTACTIDS + " TEXT DEFAULT '', " +
				   Fields.BUSY_STATUS + " INTEGER DEFAULT 2, " +
				   Fields.LASTSNOOZE + " INTEGER DEFAULT 0, " +
				   Fields.LASTSNOOZETIME + " INTEGER DEFAULT 0, " +
				   Fields.ALARMTONE + " TEXT DEFAULT '', " +
				   Fields.EMOJI + " TEXT DEFAULT '', " +
				   Fields.ACTIVITY_TYPE + " TEXT DEFAULT '', " +
				   Fields.ACTIVITY_TYPE_ID + " INTEGER DEFAULT 0, " +
				   Fields.USERID + " TEXT DEFAULT ''" +
				   ")";
}
