/*
 * Wraps one SQLite handle that is either a plain Android database or an SQLCipher encrypted one,
 * and forwards each call to whichever handle is set. The static factories open the database and
 * pass it to setDatabase, whose overload picks the field to fill and sets m_bUseEncryption. Every
 * forwarding method then branches on that flag. Encrypted mode reports no support for setLocale or
 * COLLATE LOCALIZED, so both query methods rewrite that collation to COLLATE NOCASE before
 * forwarding. SQLiteQueryBuilderHelper reads the two public database fields directly, so their
 * names and meaning are shared with it.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

// Wraps either a plain Android database or an SQLCipher encrypted database
public class SQLiteDatabaseHelper {
	/**
	 * Set only in plain mode; stays null when the helper was built by an encrypted factory.
	 */
	public SQLiteDatabase mySqlDatabase = null;
	/**
	 * Set only in encrypted mode; each factory fills exactly one of these two fields on a fresh
	 * helper.
	 */
	public net.sqlcipher.database.SQLiteDatabase mySqlDatabaseEncrypted = null;
	/**
	 * Chooses the branch in every forwarding method; set by whichever setDatabase overload ran
	 * last.
	 */
	public boolean m_bUseEncryption = false;
	
	/**
	 * Opens or creates an SQLCipher database keyed by sPassword and returns a new helper in
	 * encrypted mode.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String sFile, String sPassword, net.sqlcipher.database.SQLiteDatabase.CursorFactory cursorFactory) {
		SQLiteDatabaseHelper oSqLiteDatabaseHelper = new SQLiteDatabaseHelper();
		oSqLiteDatabaseHelper.setDatabase(net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(sFile, sPassword, cursorFactory));
		return oSqLiteDatabaseHelper;
	}
	
	/**
	 * Same as the three-argument encrypted factory, but also hands hook to SQLCipher's open call.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String sFile, String sPassword, net.sqlcipher.database.SQLiteDatabase.CursorFactory cursorFactory, SQLiteDatabaseHook hook) {
		SQLiteDatabaseHelper oSqLiteDatabaseHelper = new SQLiteDatabaseHelper();
		oSqLiteDatabaseHelper.setDatabase(net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(sFile, sPassword, cursorFactory, hook));
		return oSqLiteDatabaseHelper;
	}
	
	/**
	 * Plain-mode factory: no password, and the file is opened with the Android framework's SQLite.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String sFile, android.database.sqlite.SQLiteDatabase.CursorFactory cursorFactory) {
		SQLiteDatabaseHelper oSqLiteDatabaseHelper = new SQLiteDatabaseHelper();
		oSqLiteDatabaseHelper.setDatabase(SQLiteDatabase.openOrCreateDatabase(sFile, cursorFactory));
		return oSqLiteDatabaseHelper;
	}

	/**
	 * nFlags goes unchanged to the framework's openDatabase, so its open-mode constants apply.
	 */
	public static SQLiteDatabaseHelper openDatabase(String sFile, android.database.sqlite.SQLiteDatabase.CursorFactory cursorFactory, int nFlags) {
		SQLiteDatabaseHelper oSqLiteDatabaseHelper = new SQLiteDatabaseHelper();
		oSqLiteDatabaseHelper.setDatabase(SQLiteDatabase.openDatabase(sFile, cursorFactory, nFlags));
		return oSqLiteDatabaseHelper;
	}
	
	/**
	 * Encrypted counterpart of the flag-taking factory; nFlags is forwarded to SQLCipher.
	 */
	public static SQLiteDatabaseHelper openDatabase(String sFile, String sPassword, net.sqlcipher.database.SQLiteDatabase.CursorFactory cursorFactory, int nFlags) {
		SQLiteDatabaseHelper oSqLiteDatabaseHelper = new SQLiteDatabaseHelper();
		oSqLiteDatabaseHelper.setDatabase(net.sqlcipher.database.SQLiteDatabase.openDatabase(sFile, sPassword, cursorFactory, nFlags));
		return oSqLiteDatabaseHelper;
	}
	
	public boolean useEncryption() {
		return m_bUseEncryption;
	}
	
	/**
	 * Switches the helper to plain mode but leaves the encrypted field as it was, so if both
	 * overloads run on one instance, only the handle from the last call is used.
	 */
	public void setDatabase(SQLiteDatabase _db) {
		mySqlDatabase = _db;
		m_bUseEncryption = false;
	}
	public void setDatabase(net.sqlcipher.database.SQLiteDatabase _db) {
		mySqlDatabaseEncrypted = _db;
		m_bUseEncryption = true;
	}
	/**
	 * Closes only the handle that belongs to the current mode.
	 */
	public void close() { 
		if (m_bUseEncryption) 
			mySqlDatabaseEncrypted.close();
		else
			mySqlDatabase.close();
	}

    /***
    *
    *
    *	Commands which behave differently depending on the implementation
    *
    *
    */
	public boolean isSetLocaleSupported() {
		return !m_bUseEncryption;
	}
	/**
	 * Callers can check isSetLocaleSupported() first, because the locale only reaches the plain
	 * database.
	 */
	public void setLocale(Locale locale) { 
		if (m_bUseEncryption) {
			if (isCollateLocalizedSupported()) mySqlDatabaseEncrypted.setLocale(locale);
		} else
			mySqlDatabase.setLocale(locale); 
	}

	/**
	 * False in encrypted mode, which makes both query methods swap COLLATE LOCALIZED for COLLATE
	 * NOCASE.
	 */
	public boolean isCollateLocalizedSupported() {
		return !m_bUseEncryption;
	}

    /***
    *
    *
    *	Commands with the same syntax and behavior
    *
    *
    */
	
	public void execSQL(String sql) {
		if (m_bUseEncryption) 
			mySqlDatabaseEncrypted.execSQL(sql);
		else
			mySqlDatabase.execSQL(sql);
	}
	/**
	 * bindArgs fill the ? placeholders of sql in order on either backend.
	 */
	public void execSQL(String sql, String[] bindArgs) {
		if (m_bUseEncryption) 
			mySqlDatabaseEncrypted.execSQL(sql, bindArgs);
		else
			mySqlDatabase.execSQL(sql, bindArgs);
	}
	/**
	 * Always compiles against the plain database, so it can only be used when useEncryption() is
	 * false; encrypted callers use compileStatementEncrypted instead.
	 */
	public SQLiteStatement compileStatement(String sql) throws SQLException {
		return mySqlDatabase.compileStatement(sql);
	}
	/**
	 * Package-private encrypted counterpart that returns SQLCipher's statement type, not the
	 * Android SQLiteStatement.
	 */
	net.sqlcipher.database.SQLiteStatement compileStatementEncrypted(String sql) throws SQLiteException { return mySqlDatabaseEncrypted.compileStatement(sql); }
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		if (m_bUseEncryption) return mySqlDatabaseEncrypted.rawQuery(sql, selectionArgs);
		return mySqlDatabase.rawQuery(sql, selectionArgs);
	}

    /***
    *
    *  The main CRUD operations
    *
    */
	public long insert (String sTableName, String nullColumnHack, ContentValues oContentValues) {
		// Returns the new row id, or -1 when the insert fails; nullColumnHack is passed through
		// for rows with no values.
		if (m_bUseEncryption) return mySqlDatabaseEncrypted.insert(sTableName, nullColumnHack, oContentValues);
		return mySqlDatabase.insert(sTableName, nullColumnHack, oContentValues);
	}
	
	/**
	 * Returns how many rows matched sWhereClause and were changed; a null clause updates every
	 * row.
	 */
	public int update(String sTable, ContentValues oContentValues, String sWhereClause, String[] whereArgs) {
		if (m_bUseEncryption) return mySqlDatabaseEncrypted.update(sTable, oContentValues, sWhereClause, whereArgs);
		return mySqlDatabase.update(sTable, oContentValues, sWhereClause, whereArgs);
	}

	/**
	 * Returns the number of rows removed; a null clause deletes every row.
	 */
	public int delete(String sTable, String sWhereClause, String[] whereArgs) {
		if (m_bUseEncryption) return mySqlDatabaseEncrypted.delete(sTable, sWhereClause, whereArgs);
		return mySqlDatabase.delete(sTable, sWhereClause, whereArgs);
	}
	
	/**
	 * Example in encrypted mode: orderBy "name COLLATE LOCALIZED ASC" is sent as "name COLLATE
	 * NOCASE ASC". The match is literal and case-sensitive, so "collate localized" passes through
	 * unchanged.
	 */
	public Cursor query(String sTableName, String columns[], String whereClause, String selectionArgs[], String groupBy, String having, String orderBy, String limit) {
		if (orderBy != null && !isCollateLocalizedSupported()) orderBy = orderBy.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		if (m_bUseEncryption)
			return mySqlDatabaseEncrypted.query(sTableName, columns, whereClause, selectionArgs, groupBy, having, orderBy, limit);
		return mySqlDatabase.query(sTableName, columns, whereClause, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	/**
	 * Same collation rewrite as the limit-taking overload, without a LIMIT clause.
	 */
	public Cursor query(String sTableName, String columns[], String whereClause, String selectionArgs[], String groupBy, String having, String orderBy) {
		if (orderBy != null && !isCollateLocalizedSupported()) orderBy = orderBy.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		if (m_bUseEncryption)
			return mySqlDatabaseEncrypted.query(sTableName, columns, whereClause, selectionArgs, groupBy, having, orderBy);
		return mySqlDatabase.query(sTableName, columns, whereClause, selectionArgs, groupBy, having, orderBy);
	}
	
    /***
    *
    *
    *	Transaction support
    *
    *
    */
	public void beginTransaction() {
		// Pair with setTransactionSuccessful() and with endTransaction() in a finally block;
		// endTransaction commits only if the transaction was marked successful.
		if (m_bUseEncryption) 
			mySqlDatabaseEncrypted.beginTransaction();
		else
			mySqlDatabase.beginTransaction();
	}
	public void endTransaction() {
		if (m_bUseEncryption) 
			mySqlDatabaseEncrypted.endTransaction();
		else
			mySqlDatabase.endTransaction();
	}
	
	/**
	 * Marks the current transaction to commit at the next endTransaction() instead of rolling
	 * back.
	 */
	public void setTransactionSuccessful() {
		if (m_bUseEncryption) 
			mySqlDatabaseEncrypted.setTransactionSuccessful();
		else
			mySqlDatabase.setTransactionSuccessful();
	}
	
	public boolean inTransaction() {
		if (m_bUseEncryption)
			return mySqlDatabaseEncrypted.inTransaction();
		else
			return mySqlDatabase.inTransaction();
	}
	
	public boolean isOpen() {
		if (m_bUseEncryption) 
			return  mySqlDatabaseEncrypted.isOpen();
		else
			return mySqlDatabase.isOpen();
	}
	
	/**
	 * Drops one reference on the handle of the current mode; the other handle is untouched.
	 */
	public void releaseReference() {
		if (m_bUseEncryption) 
			mySqlDatabaseEncrypted.releaseReference();
		else
			mySqlDatabase.releaseReference();
	}
	
}
