package com.zaldanix.clusbsync.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <code><pre>
 * CREATE TABLE userfields (
 *   autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 *   userindex INTEGER DEFAULT 0,
 *   name TEXT
 * );
 * </pre></code>
 */
public final class Userfields
{
    public static final String TABLE_NAME = "userfields";
    
    // Creates a new string containing the query to create the userfields table.
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + Userfields.TABLE_NAME + "(" +
              Fields.AUTOID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
              Fields.USERINDEX + " INTEGER DEFAULT 0, " +
              Fields.NAME + " TEXT" +
              ");";
    
    /**
     * Must stay in step with the content provider authority that serves this table.
     */
    public static final Uri    CONTENT_URI     = Uri.parse("content://com.zaldanix.clusb/userfields");
    
    public static final int    USERFIELD_MAX = 20;
    
    /** Private constructor to deter instantiation of this static class */
    private Userfields()
    {
    }

    /**
     * Defines the fields that are used by the userfields sqlite table.
     */
    public static class Fields implements BaseColumns
    {
        /** <P>Type: INTEGER</P> 
         * The row ID that is auto incremented for newly inserted rows. */
        public static final String AUTOID = "autoid";
        
        /** <P>Type: INTEGER</P> 
         * The index of the user field. */
        public static final String USERINDEX = "userindex";
        
        /** <P>Type: TEXT</P> 
         * The name of the user field. */
        public static final String NAME = "name";
        
        /**
         * The COL_ indices below follow this array order: _ID 0, NAME 1, USERINDEX 2. Changing the
         * order without the constants misreads columns.
         */
        public static final String[] FIELDS_ALL = {
        	_ID, 
        	NAME,
        	USERINDEX,
		};
        
        /** COLumn INdex for {@linkplain #_ID}. */
        public static final short COL_ID        = 0; 
        
        /** COLumn INdex for {@linkplain #NAME}. */
        public static final short COL_NAME      = 1;
        
        /** COLumn INdex for {@linkplain #USERINDEX}. */
        public static final short COL_USERINDEX = 2; 
    }
    
    /**
     * Value holder for one user field. toString returns only m_sName, so anything that renders
     * items by toString shows the name, or null if the name was null.
     */
    public static class ClxUserField
    {
    	public String m_sName     = null;
    	public long   m_lID       = 0;
    	public int    m_iUserIndex = 0;
    	
    	public ClxUserField(String sName, long lID, int iUserIndex)
    	{
    		m_sName      = sName;
    		m_lID        = lID;
    		m_iUserIndex = iUserIndex;
    	}
    	
    	@Override
    	public String toString()
    	{
    		return(m_sName);
    	}
    }
}
