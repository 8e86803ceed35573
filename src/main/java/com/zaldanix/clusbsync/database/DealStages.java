/*
 * Defines the deal stages table and a BaseTable subclass that supplies its schema and column
 * names, adds default rows and reads from them. The static Instance is built from App.DB's
 * database helper when the class loads, so App.DB must already be set by then. addDefaults inserts
 * five stages with localized names inside one transaction when the table is empty.
 * getHighestSortOrder reads the largest sort order among rows not marked deleted.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;

public class DealStages extends BaseTable 
{
	public static final String TABLE_NAME = "deals_stages";
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/dealstages");
    public static final DealStages Instance = new DealStages(App.DB.mySqlDatabaseHelper);
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
    		Fields.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
    		Fields.NAME + " TEXT DEFAULT '', " +
    		Fields.CREATEDATE + " INTEGER DEFAULT 0, " +
    		Fields.CLX_DELETED + " INTEGER DEFAULT 0, " +
    		Fields.SORTORDER + " INTEGER DEFAULT 0, " +
    		Fields.MODIFIED_PC + " INTEGER DEFAULT 0, " +
    		Fields.MODIFIED_HH + " INTEGER DEFAULT 0" +
			")";
	
    public static class Fields
    {
    	public static final String ID = "_id";
    	public static final String NAME = "name";
    	public static final String CREATEDATE = "createDate";
    	public static final String CLX_DELETED = "clxdeleted";
    	public static final String SORTORDER = "sortorder";
    	public static final String MODIFIED_PC = "modifiedPC";
    	public static final String MODIFIED_HH = "modifiedHH";

    	/**
    	 * COL_ indexes follow FIELDS_ALL, not CREATE_TABLE: MODIFIED_HH comes before MODIFIED_PC
    	 * here, so a cursor projected with FIELDS_ALL holds HH at 5 and PC at 6.
    	 */
    	public static final short COL_ID = 0;
    	public static final short COL_NAME = 1;
    	public static final short COL_CREATEDATE = 2;
    	public static final short COL_CLX_DELETED = 3;
    	public static final short COL_SORTORDER = 4;
    	public static final short COL_MODIFIED_HH = 5;
    	public static final short COL_MODIFIED_PC = 6;

    	public static final String[] FIELDS_ALL = {
    		ID,
    		NAME,
    		CREATEDATE,
    		CLX_DELETED,
    		SORTORDER,
    		MODIFIED_HH,
    		MODIFIED_PC,
    		};
    }
	
	public DealStages(SQLiteDatabaseHelper databaseHelper) 
	{
		super(databaseHelper);
	}

	@Override public String getTableName() 			{ return TABLE_NAME;}
	@Override public String getCreateTable()		{ return CREATE_TABLE; }
	@Override public String[] getAllFields()		{ return Fields.FIELDS_ALL;}
	@Override public String getIDField()			{ return Fields.ID;}
	/**
	 * BaseTable is given MODIFIED_HH, not MODIFIED_PC, as the modified column.
	 */
	@Override public String getModifiedField() 		{ return Fields.MODIFIED_HH; }
	@Override public String getDeletedField()		{ return Fields.CLX_DELETED; }
	@Override public String getCreatedField()		{ return Fields.CREATEDATE; }
	@Override public Uri getContentUri()			{ return CONTENT_URI; }
	@Override public int getRecordType()			{ return 0; }

	public void addDefaults() 
	{
		// Seeds only an empty table, so repeated calls add nothing once any row exists; the five
		// inserts share one transaction with sort orders 1 to 5.
		if(getRecordCount() == 0)
		{
			beginTransaction("addDefaults()");
			
			Context context = getContext();

			addDefault(context.getString(R.string.stage_started),1);
			addDefault(context.getString(R.string.stage_pre_sales),2);
			addDefault(context.getString(R.string.stage_in_process),3);
			addDefault(context.getString(R.string.stage_ask_for_close),4);
			addDefault(context.getString(R.string.stage_delayed),5);
			
			endTransaction();
		}
	}

	private void addDefault(String szName, long nSortOrder)
	{
		ContentValues values = new ContentValues();
		// One timestamp in milliseconds serves as both the create time and the HH modified time;
		// MODIFIED_PC and CLX_DELETED keep their column defaults of 0.
		long nTime = System.currentTimeMillis();

		values.put(Fields.NAME, szName);
		values.put(Fields.SORTORDER, nSortOrder);
		values.put(Fields.CREATEDATE, nTime);
		values.put(Fields.MODIFIED_HH, nTime);
		addRecord(values);
	}
	
	public long getHighestSortOrder()
	{
		long nHighestSort = 1;
		// Non-deleted rows in descending sort order, so the first row holds the largest value,
		// e.g. 5 after addDefaults; with no rows or a null cursor the result stays 1.
		Cursor c = getRecords(new String[] {Fields.SORTORDER}, Fields.CLX_DELETED + "=?", new String[] {"0"}, Fields.SORTORDER + " DESC"); 
		if(c != null) 
		{
			if(c.moveToFirst()) nHighestSort = c.getLong(0);
			c.close(); c = null;
		}
		return nHighestSort;
	}
}
