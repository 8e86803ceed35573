/*
 * Missions is a BaseTable subclass whose constructor passes the SQLiteDatabaseHelper to the base
 * class, while each table-description override returns null and getAllFields returns an empty
 * array. The static Instance and CONTENT_URI both start as null.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;

public class Missions extends BaseTable {
	public static Missions Instance = null;
	public static Uri CONTENT_URI;
	
	public Missions(SQLiteDatabaseHelper sqlHelper) {
		super(sqlHelper);
	}

	@Override
	public String getTableName() {
		return null;
	}

	@Override
	public Uri getContentUri() {
		return null;
	}

	@Override
	public String getIDField() {
		return null;
	}

	@Override
	public String getCreateTable() {
		return null;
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
		return new String[]{ };
	}
	
	
}
