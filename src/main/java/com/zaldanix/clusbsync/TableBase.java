/*
 * Base for table classes whose subclasses supply the table name, ID field, column list and content
 * URI through overridable getters. Its record methods build selections from those getters and run
 * them on the shared App.DB through its SQLiteDatabaseHelper. When App.DB is null they return
 * null, 0, false or -1 instead. getRecords stores each successful query in m_cLastQueryInfo.
 * isRecordChanged compares a stored row with new values and skips any fields the subclass lists.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TableBase {
	public static final String AUTHORITY = "com.zaldanix.clusb";

	private String TAG = null;

	/**
	 * Replaced after each getRecords query that does not throw; an exception leaves the previous
	 * value.
	 */
	public ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	
	// Functions our inherited classes are expected to override
	public int getRecordType() {return 0;}
	public Uri getContentUri() { return null; }
	public String[] getFields() { return null; }
	public String getCreateTable() { return null; }
	public String getTableName() { return ""; }
	public String getIDField() { return null; }
	public String getTag() { return "TableBase"; }
	public void createDeletedEntry(long recordId) { } // Some tables don't support deleted entries

	protected ArrayList<String> getRecordChangedIgnoreFields() {
		// Fields to skip when comparing records, null means compare all fields
		return null;
	}

	public ArrayList<String> updateDatabaseSchema(long nCurrentSchemaVersion, long nNewSchemaVersion) { return null; }
	
	/**
	 * getTag() runs the subclass override while the subclass's own fields are still uninitialized,
	 * so overrides should return a constant.
	 */
	public TableBase() {
		TAG = getTag();
	}
	
	/**
	 * Appends a "#" path segment to getContentUri(); the base getter returns null, so subclasses
	 * must override it first.
	 */
	public Uri getContentUri2() {
		return Uri.withAppendedPath(getContentUri(), "#");
	}
	
	public Cursor getSearchResults(Context context, String sFilter, int nRecordType, String sortBy, String[] arrFields) {
		return null;
	}
	protected ClSqlDatabase.QueryInfo getSearchQuery(String[] projection, String sFilter, int nRecordType, String sortOrder, String[] arrFields) {
		return null;
	}
	
	public Cursor getRecords(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		
		if (App.DB == null) return null;
		
		// Errors are logged and leave cursor null, so callers get the same null as when App.DB is
		// missing.
		try {
			cursor = App.DB.mySqlDatabaseHelper.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
			m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(getTableName(), projection, selection, selectionArgs, sortOrder);
		} catch (Exception ex) {
			Log.e(TAG, "getRecords()", ex);
		}
		
		return cursor;
	}
	
	public Cursor getRecords(String selection, String[] selectionArgs) {
		return getRecords(getFields(), selection, selectionArgs, null);
	}
	
	public Cursor getRecords() {
		return getRecords(getFields(), null, null, null);
	}
	
	/**
	 * Example: with ID field "_id" and recordId 42, the selection is "_id=?" bound to "42".
	 */
	public Cursor getRecord(long recordId) {
		return getRecords(getIDField() + "=?", new String[] { Long.toString(recordId) });
	}	
	
	public long addRecord(ContentValues cvNew) {
		// 0 means no database; a failed insert returns -1 from the helper.
		if (App.DB == null) return 0;
		long id = App.DB.mySqlDatabaseHelper.insert(getTableName(), null, cvNew);
		
		return id;
	}			

	// Update the database record with the provided values
	public boolean updateRecord(long recordId, ContentValues cvModify) {
		if (App.DB == null) return false;
		
		return App.DB.mySqlDatabaseHelper.update(getTableName(), cvModify, getIDField() + "=?", new String[] { Long.toString(recordId) }) > 0;
	}

	public boolean deleteRecord(long recordId) {
		if (App.DB == null) return false;
		
		// Runs before the delete, whether or not a row with recordId exists, so an override still
		// sees the row if it is present.
		createDeletedEntry(recordId);
		return App.DB.mySqlDatabaseHelper.delete(getTableName(), getIDField()+ "=?", new String[] { Long.toString(recordId) }) > 0;
	}

	public int deleteRecords(String sWhere, String[] arrFields) {
		// -1 separates "no database" from a delete that matched 0 rows.
		if (App.DB == null) return -1;
		
		return App.DB.mySqlDatabaseHelper.delete(getTableName(), sWhere, arrFields);
	}	

	/**
	 * Returns false when no row has this id; otherwise the result comes from
	 * ClSqlDatabase.isRecordChanged with the subclass's ignore fields.
	 */
	public boolean isRecordChanged(ContentValues cvNew, long id) {
		Cursor c = getRecord(id);
		boolean bChanged = false;
		HashMap<String, Boolean>mapIgnoreFields = new HashMap<String, Boolean>();
		
		if (c != null) {
			if (c.moveToFirst() == true) {			
				ArrayList<String> listIgnoreFields = getRecordChangedIgnoreFields();

				// If this table does not reimplement getRecordChangedIgnoreFields() then
				// we will not ignore any fields
				if (null != listIgnoreFields) {
					for (String s : listIgnoreFields) {
						mapIgnoreFields.put(s, true);
					}
				}				
				bChanged = ClSqlDatabase.isRecordChanged(c, cvNew, mapIgnoreFields);
			}
			c.close();
		}
		
		return bChanged;
	}

	public int getRecordCount(String selection, String[] selectionArgs) {
		int nCount = 0;
		
		try {
			// Counts the non-null ID values of matching rows; any failure, including App.DB being
			// null, is logged and yields 0.
			Cursor myCursor = App.DB.mySqlDatabaseHelper.query(getTableName(), new String[] { "COUNT(" + getIDField() +  ")" }, selection, selectionArgs, null, null, null);
			if (null != myCursor) {
				if (myCursor.moveToFirst()) nCount = myCursor.getInt(0);
				myCursor.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "getRecords()", ex);
		}

		return nCount;
	}
	
}
