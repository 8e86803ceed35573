package com.zaldanix.clusbsync.database;

import android.net.Uri;

/**
 * <code><pre>
 * CREATE TABLE templates (
 *   _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 *   recordType INTEGER DEFAULT 0,
 *   name TEXT DEFAULT '',
 *   data TEXT DEFAULT '',
 *   modifiedHH INTEGER DEFAULT 0
 * );
 * </pre></code>
 */
public final class Template
{
    /**
     * CREATE_TABLE uses IF NOT EXISTS, so running it against a database that already has this
     * table does nothing.
     */
    public static final String TABLE_NAME = "templates";
    
    // Creates a new string containing the query to create the templates table.
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + Template.TABLE_NAME + "(" +
              Fields._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
              Fields.RECORD_TYPE + " INTEGER DEFAULT 0, " +
              Fields.NAME + " TEXT DEFAULT '', " +
              Fields.DATA + " TEXT DEFAULT '', " +
              Fields.MODIFIED_HH + " INTEGER DEFAULT 0" +
              ");";

    public static final Uri    CONTENT_URI        = Uri.parse("content://com.zaldanix.clusb/template");

    /**
     * Defines the fields that are used by the templates sqlite table.
     */
    public static final class Fields
    {
        /** <P>Type: Long</P> 
         * The row ID (auto-generated). */
        public static final String _ID = "_id";

        /** <P>Type: Integer</P> 
         * The type of template. */
        public static final String RECORD_TYPE = "recordType";

        /** <P>Type: String</P> 
         * The name of the template. */
        public static final String NAME = "name";

        /** <P>Type: String</P> 
         * The data of the template. */
        public static final String DATA = "data";

        /** <P>Type: Integer</P> 
         * Whether the record has been modified. */
        public static final String MODIFIED_HH = "modifiedHH";

        /**
         * NAME comes before RECORD_TYPE here, unlike the column order in CREATE_TABLE. The COL_
         * constants below follow this array, so reorder both together. Cursors must be projected
         * with FIELDS_ALL for those indices to hold.
         */
        public static final String[] FIELDS_ALL = {
        	_ID, 
        	NAME,
        	RECORD_TYPE,
        	DATA,
        	MODIFIED_HH,
		};
        
        /** COLumn INdex for {@linkplain #_ID}. */
        public static final short COL_ID          = 0; 
        
        /** COLumn INdex for {@linkplain #NAME}. */
        public static final short COL_NAME        = 1;
        
        /** COLumn INdex for {@linkplain #RECORD_TYPE}. */
        public static final short COL_RECORD_TYPE = 2; 

        /** COLumn INdex for {@linkplain #DATA}. */
        public static final short COL_DATA        = 3; 

        /** COLumn INdex for {@linkplain #MODIFIED_HH}. */
        public static final short COL_MODIFIED_HH        = 4; 
    }
}
