/*
 * Stand-in for net.zetetic.database.DatabaseErrorHandler (SQLCipher for Android, net.zetetic:sqlcipher-android).
 * The stand-in SQLiteDatabase calls onCorruption when a file cannot be opened as a database, which with
 * SQLCipher also means a wrong or missing key.
 */
package net.zetetic.database;

import android.database.sqlite.SQLiteException;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public interface DatabaseErrorHandler
{
	void onCorruption(SQLiteDatabase dbObj, SQLiteException exception);
}
