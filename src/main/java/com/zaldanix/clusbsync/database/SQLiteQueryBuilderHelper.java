/*
 * Holds either a platform SQLiteQueryBuilder or a SQLCipher one, chosen once in the constructor,
 * and forwards table, projection, query and build calls to it. Callers set tables and the
 * projection map first, then call query, rawQuery or the build methods. query and rawQuery read
 * the database field of the SQLiteDatabaseHelper they are given directly, so the flag passed here
 * must match that helper's own encryption flag. Sort clauses get the same LOCALIZED-to-NOCASE
 * rewrite that the helper applies.
 */
package com.zaldanix.clusbsync.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.CancellationSignal;

import java.util.Map;

/**
 * 
 *  Helper class for the SQLiteQueryBuilder
 *
 */
public class SQLiteQueryBuilderHelper 
{
	/**
	 * Only the builder matching m_bUseEncryption is created. The other stays null, since this
	 * class never changes the flag after construction.
	 */
	protected SQLiteQueryBuilder m_qb = null;
	protected net.zetetic.database.sqlcipher.SQLiteQueryBuilder m_qbEncrypted = null;
	
	protected boolean m_bUseEncryption = false;
	
	public SQLiteQueryBuilderHelper(boolean bUseEncryption)
	{
		m_bUseEncryption = bUseEncryption;
		
		if(m_bUseEncryption == true)
			m_qbEncrypted = new net.zetetic.database.sqlcipher.SQLiteQueryBuilder();
		else
			m_qb = new SQLiteQueryBuilder();
	}
	
	public void setTables(String sTables)
	{
		if(m_bUseEncryption == true)
			m_qbEncrypted.setTables(sTables);
		else
			m_qb.setTables(sTables);
	}
	
	public void setProjectionMap(Map<String, String> columns)
	{
		if(m_bUseEncryption == true)
			m_qbEncrypted.setProjectionMap(columns);
		else
			m_qb.setProjectionMap(columns);
	}

	/**
	 * 
	 * @param oDatabase
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param sortOrder
	 * @param limit
	 * @return
	 */
	public Cursor query(SQLiteDatabaseHelper oDatabase, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit)
	{
		// Delegates with a null CancellationSignal, so no cancellation is possible through this
		// overload.
		return(query(oDatabase, columns, selection, selectionArgs, groupBy, having, sortOrder, limit, null));
	}
	public Cursor query(SQLiteDatabaseHelper oDatabase, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit, CancellationSignal signal)
	{
		// Example: a sortOrder of "title COLLATE LOCALIZED" becomes "title COLLATE NOCASE" when
		// encrypted. The encrypted builder is called without the signal, so cancellation takes
		// effect only for the platform database.
		String sSortOrder = sortOrder;
		if(sSortOrder != null)
		{
			if(isCollateLocalizedSupported() == false)
				sSortOrder = sSortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		}
		
		if(m_bUseEncryption == true)
			return 	m_qbEncrypted.query(oDatabase.mySqlDatabaseEncrypted, columns, selection, selectionArgs, groupBy, having, sSortOrder, limit);
		return 	m_qb.query(oDatabase.mySqlDatabase, columns, selection, selectionArgs, groupBy, having, sSortOrder, limit, signal);
	}
	
	/**
	 * 
	 * @param oDatabase
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param sortOrder
	 * @return
	 */
	public Cursor query(SQLiteDatabaseHelper oDatabase, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder)
	{
		// The cast selects the CancellationSignal overload below rather than the one taking a
		// String limit, which a bare null would make ambiguous.
		return(query(oDatabase, columns, selection, selectionArgs, groupBy, having, sortOrder, (CancellationSignal)null));
	}
	public Cursor query(SQLiteDatabaseHelper oDatabase, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, CancellationSignal signal)
	{
		String sSortOrder = sortOrder;
		if(sSortOrder != null)
		{
			if(isCollateLocalizedSupported() == false)
				sSortOrder = sSortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		}
		
		if(m_bUseEncryption == true)
			return 	m_qbEncrypted.query(oDatabase.mySqlDatabaseEncrypted, columns, selection, selectionArgs, groupBy, having, sSortOrder);
		// The platform builder receives null as its limit, so no LIMIT clause is added.
		return 	m_qb.query(oDatabase.mySqlDatabase, columns, selection, selectionArgs, groupBy, having, sSortOrder, null, signal);
	}

	/**
	 * 
	 * @param oDatabase
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public Cursor rawQuery(SQLiteDatabaseHelper oDatabase, String sql, String[] selectionArgs)
	{
		if(m_bUseEncryption == true)
			return oDatabase.mySqlDatabaseEncrypted.rawQuery(sql, selectionArgs);
		return oDatabase.mySqlDatabase.rawQuery(sql, selectionArgs);
	}
	/**
	 * As with query, the signal is passed only to the platform database's rawQuery.
	 */
	public Cursor rawQuery(SQLiteDatabaseHelper oDatabase, String sql, String[] selectionArgs, CancellationSignal signal)
	{
		if(m_bUseEncryption == true)
			return oDatabase.mySqlDatabaseEncrypted.rawQuery(sql, selectionArgs);
		return oDatabase.mySqlDatabase.rawQuery(sql, selectionArgs, signal);
	}
	
	/**
	 * 
	 * @param subQueries
	 * @param sortOrder
	 * @param limit
	 * @return
	 */
	public String buildUnionQuery(String[] subQueries, String sortOrder, String limit)
	{
		// buildUnionQuery and buildQuery only produce SQL text. Nothing runs until the caller
		// passes that text to rawQuery or execSQL.
		if(m_bUseEncryption == true)
			return m_qbEncrypted.buildUnionQuery(subQueries, sortOrder, limit);
		return m_qb.buildUnionQuery(subQueries, sortOrder, limit);
	}
	
	/**
	 * 
	 * @param projectionIn
	 * @param selection
	 * @param groupBy
	 * @param having
	 * @param sortOrder
	 * @param limit
	 * @return
	 */
	public String buildQuery(String[] projectionIn, String selection, String groupBy, String having, String sortOrder, String limit)
	{
		// The SQLCipher builder's buildQuery takes one more argument before groupBy, which is
		// given null here.
		if(m_bUseEncryption == true)
			return m_qbEncrypted.buildQuery(projectionIn, selection, null, groupBy, having, sortOrder, limit);
		return m_qb.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
	}
	
	/**
	 * Setting the locale is not supported by the encrypted database
	 * 
	 * @return
	 */
	public boolean isSetLocaleSupported()
	{
		return(m_bUseEncryption == false);
	}
	
	/**
	 * Encrypted database does not support COLLATE LOCALIZED, COLLATE NOCASE
	 * is used instead
	 * @return
	 */
	public boolean isCollateLocalizedSupported()
	{
		return(m_bUseEncryption == false);
	}

}
