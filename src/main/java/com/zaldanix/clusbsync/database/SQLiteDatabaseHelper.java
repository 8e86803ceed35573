/*
 * Wraps either a platform android.database.sqlite.SQLiteDatabase or a SQLCipher database behind
 * one set of methods, so callers can run SQL, queries, inserts and transactions without knowing
 * which kind is open. Each static open method builds a helper, opens the database and hands it to
 * setDatabase, whose overload sets m_bUseEncryption. Every other method branches on that flag and
 * forwards to the matching field. The factories fill just one of the two database fields, so
 * setDatabase must run before any forwarding call, and the choice holds until setDatabase is
 * called again.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.zaldanix.clusbsync.helpers.Log;

import java.util.Locale;

import net.zetetic.database.DatabaseErrorHandler;
import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

/**
 * This class duplicates the SQLiteDatabase functions so that helpers
 * can determine if the database is encrypted or not and handle the
 * two different options and it's differences.
 */
public class SQLiteDatabaseHelper
{
	/**
	 * Tag passed to Log.d by the corruption handlers below.
	 */
	private static final String TAG = "SQLiteDatabaseHelper";
	
	/**
	 * True after the SQLCipher overload of setDatabase and false after the platform one.
	 * SQLiteQueryBuilderHelper reads the database fields directly, so its own flag must agree with
	 * this one.
	 */
	public boolean m_bUseEncryption = false;
	
	/**
	 * Public so that SQLiteQueryBuilderHelper can hand these objects straight to its builders.
	 * Each factory fills only the field matching the flag and leaves the other null.
	 */
	public SQLiteDatabase                       mySqlDatabase = null;
	public net.zetetic.database.sqlcipher.SQLiteDatabase mySqlDatabaseEncrypted = null;

	// ============================================================================
	// openOrCreateDatabase()
	//
	// This mimics the SQLiteDatabase.openOrCreateDatabase() function
	// but uses the the custom SQLiteDatabase class
	//
	// Inputs: 
	//   String   - path
	//   String   - password 
	//   CursorFactory - 
	//
	// Returns: 
	//   SQLiteDatabaseHelper - Wraps the newly created database or existing database.
	// ============================================================================
	public static SQLiteDatabaseHelper openOrCreateDatabase(String path, String password, net.zetetic.database.sqlcipher.SQLiteDatabase.CursorFactory factory)
	{
		SQLiteDatabaseHelper myDatabaseHelper = new SQLiteDatabaseHelper();
		// Opens or creates a SQLCipher database keyed with the password. The corruption handler
		// only writes a debug log line, so corruption is reported but nothing else is done about
		// it here.
		net.zetetic.database.sqlcipher.SQLiteDatabase mySqlDatabase = net.zetetic.database.sqlcipher.SQLiteDatabase.openOrCreateDatabase(path, password, factory, new DatabaseErrorHandler() 
		{
			@Override
			public void onCorruption(net.zetetic.database.sqlcipher.SQLiteDatabase dbObj, SQLiteException e)
			{
				Log.d(TAG, "onCorruption()");
			}
		});		
		// The SQLCipher overload of setDatabase marks the helper as encrypted, so all later calls
		// go to mySqlDatabaseEncrypted.
		myDatabaseHelper.setDatabase(mySqlDatabase);
		
		return myDatabaseHelper;
	}
	
	/**
	 * Same as the overload above, except that oHook is passed through to SQLCipher's
	 * openOrCreateDatabase along with the logging corruption handler.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String path, String password, net.zetetic.database.sqlcipher.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook oHook)
	{
		SQLiteDatabaseHelper myDatabaseHelper = new SQLiteDatabaseHelper();
		net.zetetic.database.sqlcipher.SQLiteDatabase mySqlDatabase = net.zetetic.database.sqlcipher.SQLiteDatabase.openOrCreateDatabase(path, password, factory, new DatabaseErrorHandler() 
		{
			@Override
			public void onCorruption(net.zetetic.database.sqlcipher.SQLiteDatabase dbObj, SQLiteException e)
			{
				Log.d(TAG, "onCorruption()");
			}
		}, oHook);
		myDatabaseHelper.setDatabase(mySqlDatabase);
		
		return myDatabaseHelper;
	}
	
	/**
	 * Opens or creates an unencrypted platform database. The platform overload of setDatabase then
	 * clears the encryption flag.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String path, SQLiteDatabase.CursorFactory factory)
	{
		SQLiteDatabaseHelper myDatabaseHelper = new SQLiteDatabaseHelper();
		SQLiteDatabase mySqlDatabase = SQLiteDatabase.openOrCreateDatabase(path, factory);
		myDatabaseHelper.setDatabase(mySqlDatabase);
		return myDatabaseHelper;
	}
	
	/**
	 * This mimics the SQLiteDatabase openDatabase() function but for a non-encrypted database
	 * 
	 * @param path
	 * @param factory
	 * @param flags
	 * @return
	 */
	public static SQLiteDatabaseHelper openDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags)
	{
		SQLiteDatabaseHelper myDatabaseHelper = new SQLiteDatabaseHelper();
		SQLiteDatabase mySqlDatabase = SQLiteDatabase.openDatabase(path, factory, flags);
		myDatabaseHelper.setDatabase(mySqlDatabase);
		return myDatabaseHelper;
	}
	
	/**
	 * This mimics the SQLiteDatabase openDatabase() function but for an encrypted database 
	 * 
	 * @param path
	 * @param password
	 * @param factory
	 * @param flags
	 * @return
	 */
	public static SQLiteDatabaseHelper openDatabase(String path, String password, net.zetetic.database.sqlcipher.SQLiteDatabase.CursorFactory factory, int flags)
	{
		SQLiteDatabaseHelper myDatabaseHelper = new SQLiteDatabaseHelper();
		// The error handler and both hook callbacks are empty. This open therefore adds nothing
		// beyond SQLCipher's own open with the password and flags.
		net.zetetic.database.sqlcipher.SQLiteDatabase mySqlDatabase = net.zetetic.database.sqlcipher.SQLiteDatabase.openDatabase(path, password, factory, flags, 
				new DatabaseErrorHandler() 
				{
					@Override
					public void onCorruption(net.zetetic.database.sqlcipher.SQLiteDatabase dbObj, SQLiteException arg1)
					{
					}
				}, new SQLiteDatabaseHook() 
				{
					@Override
					public void preKey(SQLiteConnection dbConnection)
					{
					}

					@Override
					public void postKey(SQLiteConnection dbConnection) 
					{
						
					}
				});
		myDatabaseHelper.setDatabase(mySqlDatabase);
		return myDatabaseHelper;
	}
	
	/**
	 * Will we be using the encrypted database or no?
	 * 
	 * @return
	 */
	public boolean useEncryption()
	{
		return(m_bUseEncryption);
	}
	
	/**
	 * Set the non-encrypted database that this class maintains
	 * 
	 * @param oDatabase - The SQLiteDatabase, must not be null
	 */
	public void setDatabase(SQLiteDatabase oDatabase)
	{
		// Only the plain field is replaced. A previously set encrypted database stays referenced
		// but is ignored, because the flag now reads false.
		mySqlDatabase = oDatabase;
		m_bUseEncryption = false;
	}
	
	/**
	 * Set the encrypted database that this class maintains
	 * 
	 * @param oDatabase - The SQLiteDatabase, must not be null
	 */
	public void setDatabase(net.zetetic.database.sqlcipher.SQLiteDatabase oDatabase)
	{
		// Only the encrypted field is replaced. An earlier platform database is kept in
		// mySqlDatabase but no longer used by any forwarding method.
		mySqlDatabaseEncrypted = oDatabase;
		m_bUseEncryption = true;
	}
	
	public void close()
	{
		// Like every forwarding method below, close reaches only the database the flag selects.
		// The other field, if it was ever set, is not closed.
		if(m_bUseEncryption == true)
			mySqlDatabaseEncrypted.close();
		else
			mySqlDatabase.close();
	}
	
	/**
	 * This function is not implemented in the encrpyted database
	 * @param locale
	 */
	public void setLocale(Locale locale)
	{
		if(m_bUseEncryption == true)
		{
			// This guard calls isCollateLocalizedSupported, which returns false whenever
			// encryption is on. As a result, only the platform database ever receives the locale.
			if(isCollateLocalizedSupported() == true)
				mySqlDatabaseEncrypted.setLocale(locale);
		}
		else
			mySqlDatabase.setLocale(locale);
	}

	public void execSQL(String sql)
	{
		if(m_bUseEncryption == true)
			mySqlDatabaseEncrypted.execSQL(sql);
		else
			mySqlDatabase.execSQL(sql);
	}
	
	public void execSQL(String sql, String[] bindArgs)
	{
		if(m_bUseEncryption == true)
			mySqlDatabaseEncrypted.execSQL(sql, bindArgs);
		else
			mySqlDatabase.execSQL(sql, bindArgs);
	}
	
	public SQLiteStatement compileStatement(String sql) throws SQLException
	{
		// Only uses the non-encrypted database
		return mySqlDatabase.compileStatement(sql);
	}
	/**
	 * Package-private counterpart of compileStatement. It needs its own name because it differs
	 * only in return type, a SQLCipher statement rather than the platform SQLiteStatement, and
	 * Java cannot overload on return type alone.
	 */
	net.zetetic.database.sqlcipher.SQLiteStatement compileStatementEncrypted(String sql) throws SQLException
	{
		// Only uses the encrypted database
		return mySqlDatabaseEncrypted.compileStatement(sql);
	}
	
	public Cursor rawQuery (String sql, String[] selectionArgs)
	{
		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.rawQuery(sql, selectionArgs);
		return mySqlDatabase.rawQuery(sql, selectionArgs);
	}
	
	/**
	 * Returns whatever the selected database returns: the new row id, or -1 when the platform
	 * insert fails. update and delete likewise pass back the affected row count.
	 */
	public long insert(String table, String nullColumnHack, ContentValues contentValues)
	{
		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.insert(table, nullColumnHack, contentValues);
		return mySqlDatabase.insert(table, nullColumnHack, contentValues);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.update(table, values, whereClause, whereArgs);
		return mySqlDatabase.update(table, values, whereClause, whereArgs);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs)
	{
		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.delete(table, whereClause, whereArgs);
		return mySqlDatabase.delete(table, whereClause, whereArgs);
	}
	
	public Cursor query (String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		// The sort clause is rewritten before dispatch because isCollateLocalizedSupported reports
		// false for encrypted databases. For example, "name COLLATE LOCALIZED ASC" becomes "name
		// COLLATE NOCASE ASC" when encrypted, and is passed unchanged to the platform database. A
		// null orderBy stays null.
		String sOrderBy = orderBy;
		if(sOrderBy != null)
		{
			if(isCollateLocalizedSupported() == false)
				sOrderBy = sOrderBy.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		}

		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.query(table , columns, selection, selectionArgs, groupBy, having, sOrderBy, limit);
		return mySqlDatabase.query(table , columns, selection, selectionArgs, groupBy, having, sOrderBy, limit);
	}
	
	public Cursor query (String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		// Same rewrite as the overload with a limit. Only the exact uppercase text "COLLATE
		// LOCALIZED" is matched, so other spellings pass through unchanged.
		String sOrderBy = orderBy;
		if(sOrderBy != null)
		{
			if(isCollateLocalizedSupported() == false)
				sOrderBy = sOrderBy.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		}

		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.query(table , columns, selection, selectionArgs, groupBy, having, sOrderBy);
		return mySqlDatabase.query(table , columns, selection, selectionArgs, groupBy, having, sOrderBy);
	}
	
	/**
	 * The flag is read afresh on each call. beginTransaction, setTransactionSuccessful and
	 * endTransaction reach the same database only if setDatabase is not called between them.
	 */
	public void beginTransaction()
	{
		if(m_bUseEncryption == true)
			mySqlDatabaseEncrypted.beginTransaction();
		else
			mySqlDatabase.beginTransaction();
	}
	
	public void endTransaction()
	{
		if(m_bUseEncryption == true)
			mySqlDatabaseEncrypted.endTransaction();
		else
			mySqlDatabase.endTransaction();
	}
	
	public void setTransactionSuccessful()
	{
		if(m_bUseEncryption == true)
			mySqlDatabaseEncrypted.setTransactionSuccessful();
		else
			mySqlDatabase.setTransactionSuccessful();

	}
	
	public boolean inTransaction()
	{
		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.inTransaction();
		return mySqlDatabase.inTransaction();
	}
	
	public boolean isOpen()
	{
		if(m_bUseEncryption == true)
			return mySqlDatabaseEncrypted.isOpen();

		return mySqlDatabase.isOpen();
	}
	
	/**
	 * Forwards releaseReference to the selected database, one reference per call.
	 */
	public void releaseReference()
	{
		if(m_bUseEncryption == true)
			mySqlDatabaseEncrypted.releaseReference();
		else
			mySqlDatabase.releaseReference();
	}
	
	/**
	 * Both support checks derive from the flag alone: true for the platform database, false for
	 * SQLCipher. query and setLocale consult them before deciding what to send.
	 */
	public boolean isSetLocaleSupported()
	{
		return(m_bUseEncryption == false);
	}
	
	public boolean isCollateLocalizedSupported()
	{
		return(m_bUseEncryption == false);
	}
}
