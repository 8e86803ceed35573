/*
 * Builds and runs SQL queries through either the Android framework's SQLiteQueryBuilder or
 * SQLCipher's, chosen once in the constructor and never changed. Each method forwards to the
 * builder for that mode. query() takes a SQLiteDatabaseHelper and reads the database field that
 * matches this builder's mode, so both helpers must be in the same mode. When encrypted, sort
 * orders get the same COLLATE LOCALIZED to COLLATE NOCASE rewrite as SQLiteDatabaseHelper.query.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;

import java.util.Map;

public class SQLiteQueryBuilderHelper { 
	protected SQLiteQueryBuilder m_qb = null;
	protected net.sqlcipher.database.SQLiteQueryBuilder m_qbEncrypted = null;
	protected boolean m_bUseEncryption = false;
	
	/**
	 * bSecure fixes the mode: only the matching builder is created and the other stays null.
	 */
	public SQLiteQueryBuilderHelper(boolean bSecure) {
		m_bUseEncryption = bSecure;
		if (m_bUseEncryption)
			m_qbEncrypted = new net.sqlcipher.database.SQLiteQueryBuilder();
		else
			m_qb = new SQLiteQueryBuilder();
	}
	
	public boolean isSetLocaleSupported() {
		return !m_bUseEncryption;
	}
	public boolean isCollateLocalizedSupported() {
		return !m_bUseEncryption;
	}

	public void setTables(String inTables) {
		if (m_bUseEncryption)
			m_qbEncrypted.setTables(inTables);
		else
			m_qb.setTables(inTables);
	}
	
	public void setProjectionMap(Map<String, String> columnMap) {
		if (m_bUseEncryption)
			m_qbEncrypted.setProjectionMap(columnMap);
		else
			m_qb.setProjectionMap(columnMap);
	}
	
	/**
	 * Example with bSecure true: sortOrder "title COLLATE LOCALIZED" becomes "title COLLATE
	 * NOCASE" before SQLCipher sees it.
	 */
	public Cursor query(SQLiteDatabaseHelper db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy,
            String having, String sortOrder, String limit) {

		if (sortOrder != null && !isCollateLocalizedSupported()) sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		if (m_bUseEncryption)
			return m_qbEncrypted.query(db.mySqlDatabaseEncrypted, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
		return m_qb.query(db.mySqlDatabase, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
	 }
	
	public Cursor query(SQLiteDatabaseHelper db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy,
            String having, String sortOrder) {
		
		if (sortOrder != null && !isCollateLocalizedSupported()) sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		if (m_bUseEncryption)
			 return m_qbEncrypted.query(db.mySqlDatabaseEncrypted, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
		return m_qb.query(db.mySqlDatabase, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
	 }
	
	public String buildUnionQuery(String[] subQueries, String sortOrder, String limit) {
		if (m_bUseEncryption)
			return m_qbEncrypted.buildUnionQuery(subQueries, sortOrder, limit);
		return m_qb.buildUnionQuery(subQueries, sortOrder, limit);
	}
	
	/**
	 * SQLCipher's buildQuery takes an extra third argument, passed here as null; the annotation
	 * covers the framework overload in the plain branch.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public String buildQuery (String[] projectionIn, String selection, String groupBy, 
					            String having, String sortOrder, String limit) {
		if (m_bUseEncryption)
            return m_qbEncrypted.buildQuery (projectionIn, selection, null, groupBy, having, sortOrder, limit);
	    return m_qb.buildQuery (projectionIn, selection, groupBy, having, sortOrder, limit);
    }
	
}
