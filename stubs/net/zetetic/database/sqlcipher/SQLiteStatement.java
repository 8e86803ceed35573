/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteStatement (SQLCipher for Android, net.zetetic:sqlcipher-android).
 * A statement compiled by the stand-in SQLiteDatabase: a prepared statement of its JDBC connection
 * (SQLite3 Multiple Ciphers, io.github.willena:sqlite-jdbc). Bound values stay until the next bind,
 * as in Android. Only the members the app calls are here.
 */
package net.zetetic.database.sqlcipher;

import android.database.sqlite.SQLiteDoneException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class SQLiteStatement
{
	private final SQLiteDatabase m_cDatabase;
	private final PreparedStatement m_cStatement;

	SQLiteStatement(SQLiteDatabase cDatabase, PreparedStatement cStatement)
	{
		m_cDatabase = cDatabase;
		m_cStatement = cStatement;
	}

	public void bindLong(int index, long value)
	{
		m_cDatabase.acquire();
		try
		{
			m_cStatement.setLong(index, value);
		}
		catch(SQLException e)
		{
			throw SQLiteDatabase.toAndroidException(e);
		}
		finally
		{
			m_cDatabase.release();
		}
	}

	/**
	 * Returns the first column of the first row; throws SQLiteDoneException when there is no row.
	 */
	public long simpleQueryForLong()
	{
		m_cDatabase.acquire();
		try(ResultSet cResult = m_cStatement.executeQuery())
		{
			if(cResult.next() == false)
				throw new SQLiteDoneException();
			return cResult.getLong(1);
		}
		catch(SQLException e)
		{
			throw SQLiteDatabase.toAndroidException(e);
		}
		finally
		{
			m_cDatabase.release();
		}
	}

	public void close()
	{
		try
		{
			m_cStatement.close();
		}
		catch(SQLException e)
		{
			throw SQLiteDatabase.toAndroidException(e);
		}
	}
}
