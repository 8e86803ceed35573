/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteConnection (SQLCipher for Android, net.zetetic:sqlcipher-android).
 * It is what a SQLiteDatabaseHook receives: the JDBC connection of the database being opened (SQLite3
 * Multiple Ciphers, io.github.willena:sqlite-jdbc). executeForString runs one statement on it, e.g.
 * "PRAGMA cipher_migrate;" in postKey (SQLite3 Multiple Ciphers has no such pragma and ignores it).
 */
package net.zetetic.database.sqlcipher;

import android.os.CancellationSignal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class SQLiteConnection
{
	private final Connection m_cConnection;

	SQLiteConnection(Connection cConnection)
	{
		m_cConnection = cConnection;
	}

	/**
	 * Runs the statement and returns the first column of its first row, or null when it gives no row.
	 */
	public String executeForString(String sql, Object[] bindArgs, CancellationSignal cancellationSignal)
	{
		if(cancellationSignal != null)
			cancellationSignal.throwIfCanceled();

		try(PreparedStatement cStatement = m_cConnection.prepareStatement(sql))
		{
			SQLiteDatabase.bindArgs(cStatement, bindArgs);
			if(cStatement.execute() == false)
				return null;
			try(ResultSet cResult = cStatement.getResultSet())
			{
				return cResult.next() ? cResult.getString(1) : null;
			}
		}
		catch(SQLException e)
		{
			throw SQLiteDatabase.toAndroidException(e);
		}
	}
}
