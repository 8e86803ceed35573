/*
 * Describes a two-column priorityStrings table and exposes it through BaseTable, whose overrides
 * here report its name, URI, id field, creation SQL and projection. The shared Instance is built
 * during class initialisation from App.DB.mySqlDatabaseHelper, so App.DB must be set before any
 * code first touches PriorityStrings. The table has no created, modified or deleted columns, so
 * those overrides return null.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.net.Uri;

import com.zaldanix.clusbsync.App;

public class PriorityStrings extends BaseTable {
	public static final String TABLE_NAME = "priorityStrings";

	public static class Fields {

		// Column Field Names
		public static final String NAME					= "name";
		public static final String _ID = "_id";
		
		// A well known list of all fields for SQL queries in their default order.
		// IMPORTANT: ID field must always be first!
		public final static String[] FIELDS_ALL = { 
			_ID,
			NAME
		};

		public final static int COL_ID					= 0;
		public final static int COL_NAME				= 1;
	}

	/**
	 * The path is written out in lower case rather than built from TABLE_NAME.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/prioritystrings");
	public static final String CREATE_TABLE = 
		   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
		   Fields._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		   Fields.NAME + " TEXT DEFAULT ''" + 
		   ")";	
	   
	public final static PriorityStrings Instance = new PriorityStrings(App.DB.mySqlDatabaseHelper);

	/**
	 * Only used by the singleton to create it. Please use PriorityStrings.Instance to access
	 * instead of creating another instance of this.
	 */
	public PriorityStrings(SQLiteDatabaseHelper sqlHelper) {
		super(sqlHelper);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getIDField() {
		return Fields._ID;
	}
	
	@Override
	public String getCreateTable() {
		return CREATE_TABLE;
	}

	@Override
	public String getCreatedField() {
		return null;
	}

	@Override
	public String getModifiedField() {
		return null;
	}

	@Override
	public String getDeletedField() {
		return null;
	}

	@Override
	public String[] getAllFields() {
		return Fields.FIELDS_ALL;
	}

	public void createDefaultEntries() {
		// One ContentValues is reused: each put replaces the NAME key before the next addRecord,
		// so the nine calls add A1 through C3 in that order.
		ContentValues cv = new ContentValues();
		
		cv.put(Fields.NAME, "A1");
		addRecord(cv);
		
		cv.put(Fields.NAME, "A2");
		addRecord(cv);

		cv.put(Fields.NAME, "A3");
		addRecord(cv);

		cv.put(Fields.NAME, "B1");
		addRecord(cv);

		cv.put(Fields.NAME, "B2");
		addRecord(cv);

		cv.put(Fields.NAME, "B3");
		addRecord(cv);

		cv.put(Fields.NAME, "C1");
		addRecord(cv);

		cv.put(Fields.NAME, "C2");
		addRecord(cv);

		cv.put(Fields.NAME, "C3");
		addRecord(cv);
	}

	public void resetDefaultEntries()
	{
		// Deletion runs first so that the nine defaults are inserted after it.
		deleteRecords(null, null);
		createDefaultEntries(); 
	}	
}
