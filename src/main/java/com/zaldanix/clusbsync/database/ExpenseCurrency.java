/*
 * Defines the expense_currency table: its content URI, its four column names, and a FIELDS_ALL
 * projection whose positions match the COL_ indexes.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;

public final class ExpenseCurrency 
{
    public static final Uri     CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/expensecurrency");
    public static final String  TABLE_NAME = "expense_currency";	
	/**
	 * Rerunning this leaves an existing table untouched. New rows get an empty name and 0 for
	 * digits and readOnly unless those values are supplied.
	 */
	public static final String  CREATE_TABLE =
	    	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("+
	    		Fields._ID         + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
	    		Fields.NAME        + " TEXT DEFAULT '', " +
	    		Fields.DIGITS      + " INTEGER DEFAULT 0, " +
	    		Fields.READONLY    + " INTEGER DEFAULT 0" +
	    	");";
	
	/**
	 * This Fields class does not implement BaseColumns and declares its own _ID as "_id".
	 */
	public static class Fields
	{
		public static final String _ID                    = "_id";
		public static final String NAME        	  	  	  = "name";
		public static final String DIGITS        	  	  = "digits";
		public static final String READONLY        	  	  = "readOnly";

		public static final short COL_ID			  = 0;
		public static final short COL_NAME			  = 1;
		public static final short COL_DIGITS		  = 2;
		public static final short COL_READONLY		  = 3;
		
        public static final String[] FIELDS_ALL = 
        { 
        	_ID,
        	NAME,
        	DIGITS,
        	READONLY
        };	  						
	}	
}
