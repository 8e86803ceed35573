/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabase (SQLCipher for Android, net.zetetic:sqlcipher-android),
 * whose native library is built for Android and does not load on the JVM (Robolectric).
 *
 * It hands the work on to SQLite3 Multiple Ciphers through its JDBC driver (io.github.willena:sqlite-jdbc)
 * with the SQLCipher 4 scheme, so a database opened with a password is encrypted on disk (no plain
 * "SQLite format 3" header, no readable text), reopens with the same password and refuses a wrong or
 * missing one with "file is not a database" (SQLiteDatabaseCorruptException), as SQLCipher does.
 * A null or empty password opens a plain file, as with SQLCipher.
 *
 * Only the members the app calls are here. They follow android.database.sqlite.SQLiteDatabase:
 * nested transactions with the success flag, -1 from a failed insert, Cursors (filled MatrixCursors),
 * android.database.sqlite exceptions. One JDBC connection serves the database; a lock lets one thread
 * at a time use it, and a transaction keeps it for its thread until the outermost endTransaction.
 * Not done: setLocale (there is no LOCALIZED collation; the app never calls it on an encrypted
 * database), CursorFactory (the app always passes null), and preKey runs after the key is set (the
 * driver keys the file while opening it).
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.util.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.zetetic.database.DatabaseErrorHandler;

import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

public final class SQLiteDatabase
{
	private static final String TAG = "SQLiteDatabase";

	// The flag values of android.database.sqlite.SQLiteDatabase
	private static final int OPEN_READONLY = 0x00000001;
	private static final int CREATE_IF_NECESSARY = 0x10000000;

	/**
	 * The app always passes null; no cursor factory is used.
	 */
	public interface CursorFactory
	{
	}

	private final String m_sPath;
	private final int m_iFlags;
	private final ReentrantLock m_cLock = new ReentrantLock(true);
	private Connection m_cConnection = null;
	private int m_iReferenceCount = 1;
	private int m_iTransactionDepth = 0;
	private boolean m_bLevelSuccessful = false;
	private boolean m_bChildFailed = false;

	private SQLiteDatabase(String sPath, int iFlags)
	{
		m_sPath = sPath;
		m_iFlags = iFlags;
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, DatabaseErrorHandler errorHandler)
	{
		return openDatabase(path, password, factory, CREATE_IF_NECESSARY, errorHandler, null);
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, DatabaseErrorHandler errorHandler, SQLiteDatabaseHook databaseHook)
	{
		return openDatabase(path, password, factory, CREATE_IF_NECESSARY, errorHandler, databaseHook);
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, DatabaseErrorHandler errorHandler, SQLiteDatabaseHook databaseHook)
	{
		SQLiteDatabase db = new SQLiteDatabase(path, flags);
		// As in Android: a file that is not a database (with SQLCipher also a wrong key) is reported
		// to the error handler, and the open is tried once more.
		try
		{
			db.open(password, databaseHook);
		}
		catch(SQLiteDatabaseCorruptException e)
		{
			if(errorHandler != null)
				errorHandler.onCorruption(db, e);
			db.open(password, databaseHook);
		}
		return db;
	}

	private void open(String sPassword, SQLiteDatabaseHook cHook)
	{
		if((m_iFlags & CREATE_IF_NECESSARY) == 0 && new File(m_sPath).exists() == false)
			throw new SQLiteCantOpenDatabaseException("unable to open database file: " + m_sPath);

		SQLiteConfig cConfig;
		if(sPassword == null || sPassword.length() == 0)
			cConfig = new SQLiteConfig();
		else
			// The driver writes the key into "pragma key = '...'" as it is, so quotes are doubled here.
			cConfig = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(sPassword.replace("'", "''")).build();
		if((m_iFlags & OPEN_READONLY) != 0)
			cConfig.setReadOnly(true);

		try
		{
			// The driver checks the key (it reads the schema) before it hands the connection back.
			m_cConnection = cConfig.createConnection("jdbc:sqlite:" + m_sPath);
		}
		catch(SQLException e)
		{
			throw toAndroidException(e);
		}

		if(cHook != null)
		{
			SQLiteConnection cConnection = new SQLiteConnection(m_cConnection);
			cHook.preKey(cConnection);
			cHook.postKey(cConnection);
		}
	}

	// ------------------------------------------------------------------------
	// Reference counting and closing, as SQLiteClosable
	// ------------------------------------------------------------------------

	public void close()
	{
		releaseReference();
	}

	public void releaseReference()
	{
		boolean bClose;
		synchronized(this)
		{
			bClose = (--m_iReferenceCount == 0);
		}
		if(bClose)
		{
			m_cLock.lock();
			try
			{
				m_cConnection.close();
			}
			catch(SQLException e)
			{
				Log.e(TAG, "close()", e);
			}
			finally
			{
				m_cLock.unlock();
			}
		}
	}

	public boolean isOpen()
	{
		synchronized(this)
		{
			return m_iReferenceCount > 0;
		}
	}

	/**
	 * The LOCALIZED collation that setLocale needs is not there; the app calls this only for a plain
	 * database.
	 */
	public void setLocale(Locale locale)
	{
		throw new SQLiteException("setLocale is not supported by this SQLCipher stand-in (no LOCALIZED collation)");
	}

	// ------------------------------------------------------------------------
	// Statements
	// ------------------------------------------------------------------------

	public void execSQL(String sql)
	{
		acquire();
		try(Statement cStatement = m_cConnection.createStatement())
		{
			cStatement.execute(sql);
		}
		catch(SQLException e)
		{
			throw toAndroidException(e);
		}
		finally
		{
			m_cLock.unlock();
		}
	}

	public void execSQL(String sql, Object[] bindArgs)
	{
		if(bindArgs == null)
			throw new IllegalArgumentException("Empty bindArgs");
		execute(sql, bindArgs);
	}

	public SQLiteStatement compileStatement(String sql) throws android.database.SQLException
	{
		acquire();
		try
		{
			return new SQLiteStatement(this, m_cConnection.prepareStatement(sql));
		}
		catch(SQLException e)
		{
			throw toAndroidException(e);
		}
		finally
		{
			m_cLock.unlock();
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		acquire();
		try(PreparedStatement cStatement = m_cConnection.prepareStatement(sql))
		{
			bindArgs(cStatement, selectionArgs);
			if(cStatement.execute() == false)
				return new MatrixCursor(new String[0]);
			try(ResultSet cResult = cStatement.getResultSet())
			{
				return toCursor(cResult);
			}
		}
		catch(SQLException e)
		{
			throw toAndroidException(e);
		}
		finally
		{
			m_cLock.unlock();
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		String sql = android.database.sqlite.SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy, having, orderBy, limit);
		return rawQuery(sql, selectionArgs);
	}

	/**
	 * Returns the row id of the new row, or -1 on an error (which is logged), as in Android.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values)
	{
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append('(');
		ArrayList<Object> cArgs = new ArrayList<Object>();
		if(values != null && values.size() > 0)
		{
			StringBuilder sValues = new StringBuilder();
			for(Map.Entry<String, Object> cEntry : values.valueSet())
			{
				if(cArgs.size() > 0)
				{
					sql.append(',');
					sValues.append(',');
				}
				sql.append(cEntry.getKey());
				sValues.append('?');
				cArgs.add(cEntry.getValue());
			}
			sql.append(") VALUES (").append(sValues).append(')');
		}
		else
			sql.append(nullColumnHack).append(") VALUES (NULL)");

		acquire();
		try
		{
			if(execute(sql.toString(), cArgs.toArray()) <= 0)
				return -1;
			try(Statement cStatement = m_cConnection.createStatement(); ResultSet cResult = cStatement.executeQuery("SELECT last_insert_rowid()"))
			{
				cResult.next();
				return cResult.getLong(1);
			}
		}
		catch(SQLException | android.database.SQLException e)
		{
			Log.e(TAG, "Error inserting " + values, e);
			return -1;
		}
		finally
		{
			m_cLock.unlock();
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		if(values == null || values.size() == 0)
			throw new IllegalArgumentException("Empty values");

		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		ArrayList<Object> cArgs = new ArrayList<Object>();
		for(Map.Entry<String, Object> cEntry : values.valueSet())
		{
			if(cArgs.size() > 0)
				sql.append(',');
			sql.append(cEntry.getKey()).append("=?");
			cArgs.add(cEntry.getValue());
		}
		if(whereClause != null && whereClause.length() > 0)
			sql.append(" WHERE ").append(whereClause);
		if(whereArgs != null)
			for(String sArg : whereArgs)
				cArgs.add(sArg);

		return execute(sql.toString(), cArgs.toArray());
	}

	public int delete(String table, String whereClause, String[] whereArgs)
	{
		String sql = "DELETE FROM " + table + ((whereClause != null && whereClause.length() > 0) ? " WHERE " + whereClause : "");
		return execute(sql, whereArgs);
	}

	// ------------------------------------------------------------------------
	// Transactions, as in Android: nested levels, the whole is rolled back when any level ends
	// without setTransactionSuccessful. The connection stays with the thread until the outermost end.
	// ------------------------------------------------------------------------

	public void beginTransaction()
	{
		acquire();
		if(m_iTransactionDepth == 0)
		{
			try(Statement cStatement = m_cConnection.createStatement())
			{
				cStatement.execute("BEGIN EXCLUSIVE");
			}
			catch(SQLException e)
			{
				m_cLock.unlock();
				throw toAndroidException(e);
			}
			m_bChildFailed = false;
		}
		m_iTransactionDepth++;
		m_bLevelSuccessful = false;
	}

	public void setTransactionSuccessful()
	{
		if(inTransaction() == false)
			throw new IllegalStateException("Cannot perform this operation because there is no current transaction.");
		if(m_bLevelSuccessful)
			throw new IllegalStateException("Cannot perform this operation because the transaction has already been marked successful.");
		m_bLevelSuccessful = true;
	}

	public void endTransaction()
	{
		if(inTransaction() == false)
			throw new IllegalStateException("Cannot perform this operation because there is no current transaction.");
		try
		{
			if(m_bLevelSuccessful == false)
				m_bChildFailed = true;
			m_bLevelSuccessful = false;
			if(--m_iTransactionDepth == 0)
			{
				try(Statement cStatement = m_cConnection.createStatement())
				{
					cStatement.execute(m_bChildFailed ? "ROLLBACK" : "COMMIT");
				}
				catch(SQLException e)
				{
					throw toAndroidException(e);
				}
			}
		}
		finally
		{
			m_cLock.unlock();
		}
	}

	public boolean inTransaction()
	{
		return m_cLock.isHeldByCurrentThread() && m_iTransactionDepth > 0;
	}

	// ------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------

	/**
	 * Takes the connection for this thread; the caller unlocks m_cLock.
	 */
	void acquire()
	{
		m_cLock.lock();
		if(isOpen() == false)
		{
			m_cLock.unlock();
			throw new IllegalStateException("attempt to re-open an already-closed object: SQLiteDatabase: " + m_sPath);
		}
	}

	void release()
	{
		m_cLock.unlock();
	}

	/**
	 * Runs one statement with its arguments and returns the number of rows it changed.
	 */
	private int execute(String sql, Object[] args)
	{
		acquire();
		try(PreparedStatement cStatement = m_cConnection.prepareStatement(sql))
		{
			bindArgs(cStatement, args);
			if(cStatement.execute())
				return 0;
			return cStatement.getUpdateCount();
		}
		catch(SQLException e)
		{
			throw toAndroidException(e);
		}
		finally
		{
			m_cLock.unlock();
		}
	}

	/**
	 * Binds values the way Android's DatabaseUtils.bindObjectToProgram does.
	 */
	static void bindArgs(PreparedStatement cStatement, Object[] args) throws SQLException
	{
		if(args == null)
			return;
		for(int i = 0; i < args.length; i++)
		{
			Object o = args[i];
			if(o == null)
				cStatement.setNull(i + 1, java.sql.Types.NULL);
			else if(o instanceof Double || o instanceof Float)
				cStatement.setDouble(i + 1, ((Number)o).doubleValue());
			else if(o instanceof Number)
				cStatement.setLong(i + 1, ((Number)o).longValue());
			else if(o instanceof Boolean)
				cStatement.setLong(i + 1, ((Boolean)o) ? 1 : 0);
			else if(o instanceof byte[])
				cStatement.setBytes(i + 1, (byte[])o);
			else
				cStatement.setString(i + 1, o.toString());
		}
	}

	private static Cursor toCursor(ResultSet cResult) throws SQLException
	{
		ResultSetMetaData cMeta = cResult.getMetaData();
		int iColumns = cMeta.getColumnCount();
		String[] sColumns = new String[iColumns];
		for(int i = 0; i < iColumns; i++)
			sColumns[i] = cMeta.getColumnLabel(i + 1);

		MatrixCursor cCursor = new MatrixCursor(sColumns);
		while(cResult.next())
		{
			Object[] cRow = new Object[iColumns];
			for(int i = 0; i < iColumns; i++)
				cRow[i] = cResult.getObject(i + 1);
			cCursor.addRow(cRow);
		}
		return cCursor;
	}

	/**
	 * Maps a driver error to the android.database.sqlite exception SQLCipher for Android throws for
	 * the same SQLite result code.
	 */
	static SQLiteException toAndroidException(SQLException e)
	{
		String sMessage = e.getMessage();
		SQLiteException cException;
		switch(e.getErrorCode() & 0xff)
		{
			case 5:		// SQLITE_BUSY
			case 6:		// SQLITE_LOCKED
				cException = new SQLiteDatabaseLockedException(sMessage);
				break;
			case 8:		// SQLITE_READONLY
				cException = new SQLiteReadOnlyDatabaseException(sMessage);
				break;
			case 10:	// SQLITE_IOERR
				cException = new SQLiteDiskIOException(sMessage);
				break;
			case 11:	// SQLITE_CORRUPT
			case 26:	// SQLITE_NOTADB: also a wrong or missing key
				cException = new SQLiteDatabaseCorruptException(sMessage);
				break;
			case 13:	// SQLITE_FULL
				cException = new SQLiteFullException(sMessage);
				break;
			case 14:	// SQLITE_CANTOPEN
				cException = new SQLiteCantOpenDatabaseException(sMessage);
				break;
			case 19:	// SQLITE_CONSTRAINT
				cException = new SQLiteConstraintException(sMessage);
				break;
			default:
				return new SQLiteException(sMessage, e);
		}
		cException.initCause(e);
		return cException;
	}
}
