/*
 * Declares the autocomplete table, which stores suggestion strings keyed by an integer field ID,
 * together with its column names, their positions in FIELDS_ALL, its content URI and its create
 * statement.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;

public final class Autocomplete {
	public static final String TABLE_NAME = "autocomplete";
	
	public static class Fields {
		public static final String _ID = "_id";
		public static final String FIELDID = "fieldID";
		public static final String VALUE = "value";			// The suggestion.
		
		public static final short COL_ID = 0;
		public static final short COL_FIELDID = 1;
		public static final short COL_VALUE = 2;
		
		public static final String[] FIELDS_ALL = new String[] {_ID, FIELDID, VALUE};
	}
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/autocomplete");
	
	/**
	 * A row inserted without fieldID gets 0, and one without value gets an empty string.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS autocomplete(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fieldID INTEGER DEFAULT 0, value TEXT DEFAULT '');";
}
