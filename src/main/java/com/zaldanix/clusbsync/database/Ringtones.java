/*
 * Holds the column names, FIELDS_ALL projection, cursor indices and CREATE_TABLE SQL for a
 * ringtones table, plus constants for a silent ringtone. Each COL_ constant is the position of its
 * column in FIELDS_ALL.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;

public final class Ringtones {
	public final static String TABLE_NAME = "ringtones";
	
	public static class Fields {
		// Column Field Names
		public final static String AUTOID	= "autoid";
		public final static String ID		= "id";
		public final static String PHONE1 	= "phone1";
		public final static String PHONE2 	= "phone2";	
		public final static String PHONE3 	= "phone3";
		public final static String FILE 	= "file";
		public final static String TITLE 	= "title";
		public final static String CATEGORY	= "category";

		// A well known list of all fields for SQL queries in their default order.
		public final static String[] FIELDS_ALL = { 
				AUTOID,
				ID,				
				PHONE1,
				PHONE2,
				PHONE3,
				FILE,
				TITLE,
				CATEGORY
			};
		
		/**
		 * COL_ID reads the autoid key and COL_ID2 the text id column, matching positions 0 and 1
		 * of FIELDS_ALL.
		 */
		public final static short COL_ID 		= 0;
		public final static short COL_ID2 		= 1;
		public final static short COL_PHONE1 	= 2;				
		public final static short COL_PHONE2 	= 3;				
		public final static short COL_PHONE3 	= 4;				
		public final static short COL_FILE		= 5;				
		public final static short COL_TITLE 	= 6;				
		public final static short COL_CATEGORY 	= 7;
	}

	public final static Uri RINGTONE_SILENT_URI = Uri.parse("content://settings/system/ringtone/-1");
	/**
	 * Equals the final path segment of RINGTONE_SILENT_URI.
	 */
	public final static long RINGTONE_SILENT_ID = -1;

	/**
	 * Apart from autoid, every column is text defaulting to the empty string, so an insert may
	 * supply any subset.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + 
			Fields.AUTOID   + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			Fields.ID       + " TEXT DEFAULT '', " + 
		    Fields.PHONE1   + " TEXT DEFAULT '', " +
		    Fields.PHONE2   + " TEXT DEFAULT '', " +
		    Fields.PHONE3   + " TEXT DEFAULT '', " +		    
		    Fields.FILE     + " TEXT DEFAULT '', " +
		    Fields.TITLE   	+ " TEXT DEFAULT '', " +
		    Fields.CATEGORY + " TEXT DEFAULT ''" +
		    ");";	   
}
