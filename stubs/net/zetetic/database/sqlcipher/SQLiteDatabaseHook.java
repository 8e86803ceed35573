/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabaseHook (SQLCipher for Android, net.zetetic:sqlcipher-android).
 * The stand-in SQLiteDatabase calls both methods once the connection is open. The driver it hands on to
 * applies the key while it opens the file, so here preKey also runs after the key is set.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook
{
	void preKey(SQLiteConnection connection);

	void postKey(SQLiteConnection connection);
}
