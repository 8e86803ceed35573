/*
 * Defines the expense_types table, a list of names keyed by an autoincrement _id, along with its
 * content URI and a two-column projection whose order matches COL_ID and COL_NAME.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;

public final class ExpenseTypes 
{
    public static final Uri     CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/expensetypes");
    public static final String  TABLE_NAME = "expense_types";	
	/**
	 * IF NOT EXISTS makes repeated creation a no-op, and a row inserted without a name gets an
	 * empty string.
	 */
	public static final String  CREATE_TABLE =
	    	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("+
	    		Fields._ID     + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
	    		Fields.NAME    + " TEXT DEFAULT ''" +
	    	");";
	
	public static class Fields
	{
		public static final String _ID                    = "_id";
		public static final String NAME        	  	  	  = "name";

		public static final short COL_ID			  = 0;
		public static final short COL_NAME			  = 1;
		
        public static final String[] FIELDS_ALL = 
        { 
        	_ID,
        	NAME
        };		
	}	
}
