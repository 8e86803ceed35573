package com.zaldanix.clusbsync.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's own contacts or calendar store, which Robolectric lacks: one in-memory SQLite table
 * per first path segment of the provider's URIs (raw_contacts, data, groups, calendars, events,
 * reminders, ...). Columns are made as the code names them, so the code's own queries, inserts,
 * updates, deletes and applyBatch operations run as written. As Android's contacts store does,
 * a raw contact is its own contact (contact_id = _id, version counts its changes) and a data row
 * carries its raw contact's columns; data/phones, data/emails and data/postals hold only their kind.
 * Columns have numeric affinity as the platform's do (the generic data1..data15 and sync1..sync10
 * are text), so "deleted=?" with "0" matches.
 */
public class StoreProvider extends ContentProvider
{
	private SQLiteDatabase m_db;

	@Override
	public boolean onCreate()
	{
		m_db = SQLiteDatabase.create(null);
		return true;
	}

	private static final String[][] KINDS = {
		{"phones", "vnd.android.cursor.item/phone_v2"},
		{"emails", "vnd.android.cursor.item/email_v2"},
		{"postals", "vnd.android.cursor.item/postal-address_v2"}};

	/** Table, the row id the URI names (or -1) and the kind a data URI is limited to. */
	private static class Target
	{
		String sTable;
		long lId = -1;
		String sMimeType;
	}

	private Target target(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		Target t = new Target();
		t.sTable = segments.isEmpty() ? "root" : segments.get(0);
		for (int i = 1; i < segments.size(); i++)
		{
			String s = segments.get(i);
			if (s.matches("\\d+"))
				t.lId = Long.parseLong(s);
			else
				for (String[] kind : KINDS)
					if (kind[0].equals(s))
						t.sMimeType = kind[1];
		}
		ensureTable(t.sTable);
		return t;
	}

	private String where(Target t, String sSelection)
	{
		String s = sSelection == null || sSelection.trim().length() == 0 ? null : "(" + sSelection + ")";
		if (t.lId >= 0)
			s = (s == null ? "" : s + " AND ") + "_id=" + t.lId;
		if (t.sMimeType != null)
			s = (s == null ? "" : s + " AND ") + "mimetype='" + t.sMimeType + "'";
		return s;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String sSelection, String[] args, String sOrder)
	{
		final Target t = target(uri);
		if (projection != null)
			for (String s : projection)
				if (s.matches("[A-Za-z_][A-Za-z0-9_]*"))
					ensureColumn(t.sTable, s);
		final String sWhere = where(t, sSelection);
		return retry(t.sTable, () -> {
			Cursor c = m_db.query(t.sTable, projection, sWhere, args, null, null, sOrder);
			c.getCount();
			return c;
		});
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		final Target t = target(uri);
		final ContentValues v = new ContentValues(values);
		for (String s : v.keySet())
			ensureColumn(t.sTable, s);
		if (t.sMimeType != null && !v.containsKey("mimetype"))
			v.put("mimetype", t.sMimeType);
		if (t.sTable.equals("data") && v.containsKey("raw_contact_id"))
			copyRawContact(v, v.getAsLong("raw_contact_id"));
		if (t.sTable.equals("raw_contacts"))
		{
			ensureColumn("raw_contacts", "version");
			ensureColumn("raw_contacts", "deleted");
			ensureColumn("raw_contacts", "dirty");
			if (!v.containsKey("deleted"))
				v.put("deleted", 0);
			v.put("version", 1);
			v.put("dirty", 1);
		}
		if (t.sTable.equals("events") || t.sTable.equals("groups") || t.sTable.equals("calendars"))
		{
			ensureColumn(t.sTable, "deleted");
			if (!v.containsKey("deleted"))
				v.put("deleted", 0);
		}
		long lId = m_db.insertOrThrow(t.sTable, null, v);
		if (t.sTable.equals("raw_contacts"))
		{
			ensureColumn("raw_contacts", "contact_id");
			m_db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=" + lId);
		}
		touch(t.sTable, "_id=" + lId);
		return ContentUris.withAppendedId(uri, lId);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String sSelection, String[] args)
	{
		final Target t = target(uri);
		for (String s : values.keySet())
			ensureColumn(t.sTable, s);
		final String sWhere = where(t, sSelection);
		List<Long> ids = ids(t.sTable, sWhere, args);
		int n = retry(t.sTable, () -> m_db.update(t.sTable, values, sWhere, args));
		for (long lId : ids)
			touch(t.sTable, "_id=" + lId);
		return n;
	}

	@Override
	public synchronized int delete(Uri uri, String sSelection, String[] args)
	{
		final Target t = target(uri);
		final String sWhere = where(t, sSelection);
		if (t.sTable.equals("raw_contacts"))
			for (long lId : ids(t.sTable, sWhere, args))
			{
				ensureTable("data");
				ensureColumn("data", "raw_contact_id");
				m_db.delete("data", "raw_contact_id=" + lId, null);
			}
		return retry(t.sTable, () -> m_db.delete(t.sTable, sWhere, args));
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	// ---- the store's own bookkeeping ----

	private List<Long> ids(String sTable, String sWhere, String[] args)
	{
		List<Long> ids = new ArrayList<Long>();
		Cursor c = retry(sTable, () -> m_db.query(sTable, new String[] {"_id"}, sWhere, args, null, null, null));
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	/** A change to a raw contact or its data counts up the raw contact's version. */
	private void touch(String sTable, String sWhere)
	{
		if (sTable.equals("raw_contacts"))
			m_db.execSQL("UPDATE raw_contacts SET version=version+1 WHERE " + sWhere + " AND version IS NOT NULL");
		else if (sTable.equals("data") && hasColumn("data", "raw_contact_id"))
		{
			ensureTable("raw_contacts");
			ensureColumn("raw_contacts", "version");
			m_db.execSQL("UPDATE raw_contacts SET version=version+1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE " + sWhere + ")");
		}
	}

	private static final String[] RAW_COLUMNS = {"contact_id", "account_name", "account_type", "deleted", "version", "display_name", "starred", "sourceid"};

	private void copyRawContact(ContentValues v, Long lRawId)
	{
		if (lRawId == null)
			return;
		ensureTable("raw_contacts");
		for (String s : RAW_COLUMNS)
		{
			ensureColumn("raw_contacts", s);
			ensureColumn("data", s);
		}
		Cursor c = m_db.query("raw_contacts", RAW_COLUMNS, "_id=" + lRawId, null, null, null, null);
		if (c.moveToFirst())
			for (int i = 0; i < RAW_COLUMNS.length; i++)
				if (!v.containsKey(RAW_COLUMNS[i]))
					v.put(RAW_COLUMNS[i], c.getString(i));
		c.close();
	}

	private void ensureTable(String sTable)
	{
		m_db.execSQL("CREATE TABLE IF NOT EXISTS \"" + sTable + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
	}

	private boolean hasColumn(String sTable, String sColumn)
	{
		Cursor c = m_db.rawQuery("PRAGMA table_info(\"" + sTable + "\")", null);
		try
		{
			while (c.moveToNext())
				if (c.getString(1).equalsIgnoreCase(sColumn))
					return true;
			return false;
		}
		finally
		{
			c.close();
		}
	}

	private void ensureColumn(String sTable, String sColumn)
	{
		if (!hasColumn(sTable, sColumn))
			m_db.execSQL("ALTER TABLE \"" + sTable + "\" ADD COLUMN \"" + sColumn + "\" " + (sColumn.matches("(data|sync)\\d+") ? "TEXT" : "NUMERIC"));
	}

	private interface Call<T> { T run(); }

	private static final Pattern NO_COLUMN = Pattern.compile("no such column: (?:[A-Za-z_]+\\.)?([A-Za-z_][A-Za-z0-9_]*)");

	/** Runs a statement, making each column it names that the table lacks yet. */
	private <T> T retry(String sTable, Call<T> call)
	{
		for (int i = 0; ; i++)
		{
			try
			{
				return call.run();
			}
			catch (SQLException | IllegalArgumentException e)
			{
				Matcher m = NO_COLUMN.matcher(String.valueOf(e.getMessage()));
				if (i > 100 || !m.find())
					throw e;
				ensureColumn(sTable, m.group(1));
			}
		}
	}

	/** Rows of a table as the test reads them back. */
	public synchronized List<ContentValues> rows(String sTable, String sWhere, String... args)
	{
		ensureTable(sTable);
		List<ContentValues> list = new ArrayList<ContentValues>();
		Cursor c = retry(sTable, () -> m_db.query(sTable, null, sWhere, args.length == 0 ? null : args, null, null, null));
		while (c.moveToNext())
		{
			ContentValues v = new ContentValues();
			android.database.DatabaseUtils.cursorRowToContentValues(c, v);
			list.add(v);
		}
		c.close();
		return list;
	}
}
