/*
 * Defines the memos table: its column names, the FIELDS_ALL projection with matching cursor
 * indices, its content URI, default sort order and CREATE_TABLE SQL, plus a helper that splits
 * free text into a subject and a note. Code querying with FIELDS_ALL reads values back by the COL_
 * constants, which must stay equal to each column's position in that array. A joined full name
 * follows at COL_JOINED_FULLNAME, right after the last regular column. splitNoteField uses none of
 * the table constants and works only on the string it is given.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class Memos {
	public static final String TABLE_NAME = "memos";

	/**
	 * Implements BaseColumns, so the _ID that FIELDS_ALL puts first is the standard "_id" name,
	 * distinct from AUTOID and ID.
	 */
	public static class Fields implements BaseColumns {

		// Column Field Names
		public static final String AUTOID				= "autoid";
		public static final String ID					= "id";
		public static final String EXTERNAL_ID			= "externalId";
		public static final String NOTE					= "note";
		public static final String SUBJECT				= "subject";
		public static final String CATEGORY				= "clxcategory";
		public static final String MODIFIED_PC			= "modifiedPC";
		public static final String MODIFIED_HH			= "modifiedHH";
		public static final String CLX_DELETED			= "clxdeleted";
		public static final String RECORD_TYPE			= "recordType";
		
		public static final String MULTICATEGORY		= "multiCategory";
		public static final String PRIVATE				= "private";
		public static final String WIRELESSID			= "wirelessID";
		public static final String NEWNOTE				= "newnote";
		public static final String MULTICONTACTIDS		= "multiContactIds";
		public static final String MULTICONTACTNAMES	= "multiContactNames";
		public static final String SORTTIME				= "sortTime";
		public static final String HASATTACHMENT		= "hasAttachment";
		public static final String LOCATION				= "location";
		public static final String USERID				= "userID";
		
		public static final String LOCATION_LONGITUDE	= "locLong";
		public static final String LOCATION_LATITUDE	= "locLat";
		public static final String LOCATION_NAME		= "locName";
		public static final String LOCATION_COMPANY		= "locCompany";
		public static final String LOCATION_STREET		= "locStreet";
		public static final String LOCATION_CITY		= "locCity";
		public static final String LOCATION_STATE		= "locState";
		public static final String LOCATION_ZIP			= "locZip";
		public static final String LOCATION_COUNTRY		= "locCountry";
		public static final String LOCATION_MAPTYPE		= "locMapType";
		public static final String LOCATION_MAPFILE		= "locMapFile";
		public static final String LOCATION_MAPFILE_OTHER	= "locMapFileOther";
		/**
		 * Table-qualified names, usable only in queries that join tables named categories and
		 * contacts.
		 */
		public static final String JOINED_CATEGORY		= "categories.clxcategory";
		public static final String JOINED_FULLNAME		= "contacts.fullName";
		public static final String DATE					= "date";
		
		// A well known list of all fields for SQL queries in their default order.
		// IMPORTANT: ID field must always be first!
		public final static String[] FIELDS_ALL = { 
			_ID,
			SUBJECT,
			CATEGORY,
			NOTE,
			MULTICATEGORY,
			PRIVATE,
			WIRELESSID,
			MODIFIED_HH,
			MODIFIED_PC,
			NEWNOTE,
			MULTICONTACTIDS,
			MULTICONTACTNAMES,
			ID,
			EXTERNAL_ID,	
			SORTTIME,
			HASATTACHMENT,
			LOCATION,
			LOCATION_LONGITUDE,
			LOCATION_LATITUDE,
			LOCATION_NAME,
			LOCATION_COMPANY,
			LOCATION_STREET,
			LOCATION_CITY,
			LOCATION_STATE,
			LOCATION_ZIP,
			LOCATION_COUNTRY,
			LOCATION_MAPTYPE,
			LOCATION_MAPFILE,
			LOCATION_MAPFILE_OTHER,
			DATE,
			USERID
		};

		// Points just past the index of the last field defined in FIELDS_ALL,
		// so joined columns follow the regular ones.
		public final static short COL_JOINED_FULLNAME = (short) Fields.FIELDS_ALL.length;
		
		/**
		 * Each index equals its column's position in FIELDS_ALL, which holds 31 names, so
		 * COL_USERID is 30 and COL_JOINED_FULLNAME evaluates to 31; reordering the array means
		 * renumbering these.
		 */
		public final static short COL_ID				= 0;
		public final static short COL_SUBJECT			= 1;
		public final static short COL_CATEGORY			= 2;
		public final static short COL_NOTE				= 3;
		public final static short COL_MULTICATEGORY		= 4;
		public final static short COL_PRIVATE			= 5;
		public final static short COL_WIRELESSID		= 6;
		public final static short COL_MODIFIED_HH		= 7;
		public final static short COL_MODIFIED_PC		= 8;
		public final static short COL_NEWNOTE			= 9;
		public final static short COL_MULTICONTACTIDS	= 10;
		public final static short COL_MULTICONTACTNAMES	= 11;
		/**
		 * COL_ANDROID_ID reads the ID column, which sits at position 12 in FIELDS_ALL.
		 */
		public final static short COL_ANDROID_ID		= 12;
		public final static short COL_EXTERNAL_ID		= 13;
		public final static short COL_SORTTIME			= 14;
		public final static short COL_HASATTACHMENT		= 15;
		public final static short COL_LOCATION			= 16;
		public final static short COL_LOCATION_LONGITUDE= 17;
		public final static short COL_LOCATION_LATITUDE	= 18;
		public final static short COL_LOCATION_NAME		= 19;
		public final static short COL_LOCATION_COMPANY	= 20;
		public final static short COL_LOCATION_STREET	= 21;
		public final static short COL_LOCATION_CITY		= 22;
		public final static short COL_LOCATION_STATE	= 23;
		public final static short COL_LOCATION_ZIP		= 24;
		public final static short COL_LOCATION_COUNTRY	= 25;
		public final static short COL_LOCATION_MAPTYPE	= 26;
		public final static short COL_LOCATION_MAPFILE	= 27;
		public final static short COL_LOCATION_MAPFILE_OTHER	= 28;
		public final static short COL_DATE				= 29;
		public final static short COL_USERID			= 30;
	}

	/**
	 * Returns a two-element array, subject first and note second; for "Buy milk\nand eggs" the
	 * subject is "Buy milk" and the note "and eggs". A null value throws NullPointerException, and
	 * an empty value yields two empty strings because "".split returns one empty element.
	 */
	public static String[] splitNoteField(String value) {
		// String.split drops trailing empty elements, so "abc\n" gives one line, subject "abc",
		// and the note is the trimmed remainder "\n", which is empty.
		String[] lines = value.split("\n");
		// A single line longer than 255 characters is split at the first space instead
		String[] parts = (lines.length == 1 && lines[0].length() > 255) ? value.split(" ") : lines;
		// A single line of 255 characters or fewer, or a longer one with no space, becomes the
		// whole subject with an empty note. If value starts with a newline, or in the long case
		// with a space, parts[0] is empty and so is the subject.
		String subject = parts[0].trim();
		// The note is everything past the untrimmed first part, trimmed, so it holds the later lines
		// or words.
		String note = value.substring(parts[0].length()).trim();
		
		return ( new String[] { subject, note } );		
	}
	
	public final static Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/" + TABLE_NAME);
	/**
	 * A bare column name with no direction, so SQL sorts by subject ascending.
	 */
	public static final String DEFAULT_SORT_ORDER = Fields.SUBJECT;
	/**
	 * Rows are keyed by the autoincrementing autoid, while id and externalId are text with no
	 * default and stay NULL unless supplied. The alarmTone column is created here without a Fields
	 * constant, and it, clxdeleted and recordType (defaulting to 0 and 4) are all absent from
	 * FIELDS_ALL.
	 */
	public static final String CREATE_TABLE = 
		   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
		   Fields.AUTOID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		   Fields.ID + " TEXT, " +
		   Fields.EXTERNAL_ID + " TEXT, " +
		   Fields.NOTE + " TEXT DEFAULT '', " +
		   Fields.SUBJECT + " TEXT DEFAULT '', " +
		   Fields.CATEGORY + " TEXT DEFAULT '', " + 
		   Fields.MODIFIED_PC + " INTEGER DEFAULT 0, " + 
		   Fields.MODIFIED_HH + " INTEGER DEFAULT 0, " + 
		   Fields.CLX_DELETED + " INTEGER DEFAULT 0, " + 
		   Fields.RECORD_TYPE + " INTEGER DEFAULT 4, " +
		   Fields.MULTICATEGORY + " TEXT DEFAULT '', " +
		   Fields.PRIVATE + " INTEGER DEFAULT 0, " +
		   Fields.WIRELESSID + " TEXT DEFAULT '', " +
	   	   Fields.NEWNOTE + " TEXT DEFAULT '', " +
	   	   Fields.MULTICONTACTIDS + " TEXT DEFAULT '', " +
	   	   Fields.MULTICONTACTNAMES + " TEXT DEFAULT '', " +
	   	   
	   	   // Additional columns
	   	   Fields.SORTTIME + " INTEGER DEFAULT 0, " + 
	   	   Fields.HASATTACHMENT + " INTEGER DEFAULT 0, " +
		   Fields.LOCATION + " TEXT DEFAULT '', " +
		   Fields.LOCATION_LONGITUDE + " REAL DEFAULT 0, " +
		   Fields.LOCATION_LATITUDE + " REAL DEFAULT 0, " +
		   "alarmTone TEXT DEFAULT '', " +
		   Fields.LOCATION_NAME + " TEXT DEFAULT '', " +
		   Fields.LOCATION_COMPANY + " TEXT DEFAULT '', " +
		   Fields.LOCATION_STREET + " TEXT DEFAULT '', " +
		   Fields.LOCATION_CITY + " TEXT DEFAULT '', " +
		   Fields.LOCATION_STATE + " TEXT DEFAULT '', " +
		   Fields.LOCATION_ZIP + " TEXT DEFAULT '', " +
		   Fields.LOCATION_COUNTRY + " TEXT DEFAULT '', " +
		   Fields.LOCATION_MAPTYPE + " INTEGER DEFAULT 0, " +
		   Fields.LOCATION_MAPFILE + " TEXT DEFAULT '', " +
		   Fields.LOCATION_MAPFILE_OTHER + " TEXT DEFAULT '', " +		   
		   Fields.DATE + " INTEGER DEFAULT 0, " +
		   Fields.USERID + " INTEGER DEFAULT 0" +
		   ")";		
}
