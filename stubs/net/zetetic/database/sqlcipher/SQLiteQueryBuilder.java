/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteQueryBuilder (SQLCipher for Android, net.zetetic:sqlcipher-android).
 * It builds the SQL with Android's own android.database.sqlite.SQLiteQueryBuilder and runs it on the
 * stand-in SQLiteDatabase. Only the members the app calls are here.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;

import java.util.Map;

public final class SQLiteQueryBuilder
{
	private final android.database.sqlite.SQLiteQueryBuilder m_cBuilder = new android.database.sqlite.SQLiteQueryBuilder();

	public void setTables(String inTables)
	{
		m_cBuilder.setTables(inTables);
	}

	public void setProjectionMap(Map<String, String> columnMap)
	{
		m_cBuilder.setProjectionMap(columnMap);
	}

	public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder)
	{
		return query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, null);
	}

	/**
	 * Returns null when no tables are set, as Android's builder does.
	 */
	public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit)
	{
		if(m_cBuilder.getTables() == null)
			return null;
		String sql = m_cBuilder.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
		return db.rawQuery(sql, selectionArgs);
	}

	public String buildQuery(String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit)
	{
		return m_cBuilder.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
	}

	public String buildUnionQuery(String[] subQueries, String sortOrder, String limit)
	{
		return m_cBuilder.buildUnionQuery(subQueries, sortOrder, limit);
	}
}
