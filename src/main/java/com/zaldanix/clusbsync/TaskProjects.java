/*
 * Defines the task_projects table: its create statement, column names and matching cursor indexes.
 * It also has thin wrappers that insert and delete through App.DB and query through
 * App.DB.mySqlDatabaseHelper. getName() builds on get(long), which builds on the general get().
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.helpers.Log;

public class TaskProjects implements BaseColumns
{
	private static final String TAG                 = "TaskProjects";
	public static final String  TABLE_NAME  = "task_projects";
	public static final Uri     CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/taskprojects");

	// Column Definitions for task projects table
	public static final String _ID         = "_id";
	public static final String NAME        = "name";   
	/**
	 * This order must match COL_ID and COL_NAME, since getName() reads columns by these indexes.
	 */
	public static final String[] FIELDS_ALL = { _ID, NAME };
	
	public static final boolean INCLUDE  = false;  // Included in sync
	public static final short COL_ID     = 0; 
	public static final short COL_NAME   = 1; 

	public static final String createTableStr = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
		+ _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
		+ NAME + " TEXT DEFAULT '');";
	
	public long insert(ContentValues cvInsertValues)
	{
		return App.DB.insert(CONTENT_URI, cvInsertValues);
	}

	public void delete(long lID)
	{
		App.DB.delete(CONTENT_URI, lID);
	}

	public Cursor get(long lID)
	{
		return get(_ID + "=?", new String[] {Long.toString(lID)}, null);
	}
	
	public Cursor get(String strSelection, String[]strSelectionArgs, String strSortBy)
	{
		try
		{
			// The caller owns the returned cursor and must close it. Any exception is logged and
			// gives null.
			return App.DB.mySqlDatabaseHelper.query(TABLE_NAME, FIELDS_ALL, strSelection, strSelectionArgs, null, null, strSortBy);
		}
		catch(Exception err)
		{
			Log.e(TAG, "get()", err);
			return null;
		}
	}

	
	/**
	 * Gets the name of a task project.
	 * INPUTS:  lID - The _id of the project
	 * RETURNS: String - The project name, or null if not found
	 */
	public String getName(long lID)
	{
		Cursor cursor = get(lID);
		String strResult = null;
		if(cursor!=null)
		{
			// A missing row leaves the result null, and the cursor is closed either way.
			if(cursor.moveToFirst())
				strResult = cursor.getString(COL_NAME);
			cursor.close();
		}
		
		return strResult;
	}
	
	protected void addDefaults(Context context)
	{
	}
	
	/**
	 * Puts an explicit _id, so the given ID is stored instead of an autoincremented one.
	 */
	protected void add(long lID, String strName)
	{
		ContentValues cv = new ContentValues();
		cv.put(_ID, lID);
		cv.put(NAME, strName);
		insert(cv);		
	}
}
