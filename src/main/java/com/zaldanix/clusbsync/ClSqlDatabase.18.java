package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
	/**
	 * Same as createDefaultCategories(true).
	 */
	public void createDefaultCategories()
	{
		createDefaultCategories(true);
	}
	
	
	
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	/**
	 * The tables that are asked for their own schema updates during updateDatabaseSchema, in list
	 * order.
	 */
	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();

	/**
	 * Set to true once an upgrade has run through without an uncaught exception. It is never reset
	 * here.
	 */
	public boolean m_bUpdatedDbSchema 		= false;
	/**
	 * The schema number the database had before the last upgrade that completed. It stays 0 until
	 * one completes.
	 */
	public long m_lOldSchema = 0;
	
	
	

	/**************************************************************************
	 *																		  *
	 * Handle updating the database schema									  *
	 *																 		  *
	 **************************************************************************/
	private void updateDatabaseSchema(long lOldSchema, long lNewSchema)
	{
		// Statements are collected first and executed together later, so the version blocks only
		// decide what to run, not when it runs.
		ArrayList<String> arrayUpdates = new ArrayList<String>();
		ContentValues values = new ContentValues();
		
		try 
		{
			Log.d("ClSqlDatabase","updateDatabaseSchema(" + lOldSchema + ", " + lNewSchema + ")");
			Log.logToFile("log_db.txt","ClSqlDatabase.updateDatabaseSchema(" + lOldSchema + ", " + lNewSchema + ")");

			// A new block must use a number above 58. Blocks are cumulative, so an older database
			// also needs every earlier block's columns.
			if (lOldSchema < 2)
			{
				arrayUpdates.add("ALTER TABLE categories ADD accountName TEXT");
				arrayUpdates.add("ALTER TABLE categories ADD accountType TEXT");
				arrayUpdates.add("ALTER TABLE categories ADD specialCode INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE categories ADD colorIndex INTEGER DEFAULT -1");				
			}
			if (lOldSchema < 3)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD version INTEGER DEFAULT 0");
			}
			if (lOldSchema < 4)
			{
				arrayUpdates.add("ALTER TABLE categories ADD accountCalendarId INTEGER DEFAULT 0");
			}
			if (lOldSchema < 5)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD multiCategory TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD multiCategory TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD multiContactIds TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD multiContactNames TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD multiCategory TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD status TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD percentComplete INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD priorityString TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD startDate2 INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE memos ADD multiCategory TEXT DEFAULT ''");
			}
			if (lOldSchema < 6)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD private INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE calendar ADD private INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD private INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE memos ADD private INTEGER DEFAULT 0");
			}
			if (lOldSchema < 7)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD multiContactIds TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD multiContactNames TEXT DEFAULT ''");
			}
			if (lOldSchema < 8)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD droidAlarm INTEGER DEFAULT -1");
			}
			if (lOldSchema < 9)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD firstInstanceDate INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE calendar ADD lastInstanceDate INTEGER DEFAULT 0");
			}
			if (lOldSchema < 10)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD wirelessID TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD wirelessID TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD wirelessID TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE memos ADD wirelessID TEXT DEFAULT ''");
			}
			if (lOldSchema < 11)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD originalInstanceDate INTEGER DEFAULT 0");
			}
			if (lOldSchema < 12)
			{
				arrayUpdates.add("ALTER TABLE categories ADD isExpense INTEGER DEFAULT 0");
			}
			if (lOldSchema < 13)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD project TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE memos ADD newnote TEXT DEFAULT ''");
			}
			if (lOldSchema < 14)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD rrule TEXT");
				arrayUpdates.add("ALTER TABLE tasks ADD recurrenceStartDate INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD parentId TEXT");
			}
			if (lOldSchema < 15)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD lastSnooze INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD lastSnooze INTEGER DEFAULT 0");
			}
			if (lOldSchema < 16)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD ringtoneID INTEGER DEFAULT 0");
			}
			if (lOldSchema < 17)
			{
				arrayUpdates.add("ALTER TABLE categories ADD ringtoneID INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE ringtones ADD category INTEGER DEFAULT 0");
			}
			if (lOldSchema < 18)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD modifiedForAndroid INTEGER DEFAULT 0");
			}
			if (lOldSchema < 19)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD modifiedForAndroid INTEGER DEFAULT 0");
			}
			if (lOldSchema < 20)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD originalAlarm INTEGER DEFAULT 0");
			}
			if (lOldSchema < 21)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD eventTZInfo TEXT DEFAULT ''");
			}
			if (lOldSchema < 22)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD completed INTEGER DEFAULT 0");
			}
			if (lOldSchema < 23)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD androidAccountName TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD androidAccountType TEXT DEFAULT ''");
			}
			if (lOldSchema < 24)
			{
				arrayUpdates.add("ALTER TABLE categories ADD isHistory INTEGER DEFAULT 0");
			}
			if (lOldSchema < 25)
			{
				arrayUpdates.add("ALTER TABLE categories ADD private INTEGER DEFAULT 0");
			}
			if (lOldSchema < 26)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD multiContactIds TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD multiContactNames TEXT DEFAULT ''");
			}
			if (lOldSchema < 27)
			{
				arrayUpdates.add("ALTER TABLE memos ADD multiContactIds TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE memos ADD multiContactNames TEXT DEFAULT ''");
			}
			if (lOldSchema < 28)
			{
				// Its default of 2 differs from the 0 that the backfill below gives to all-day
				// events.
				arrayUpdates.add("ALTER TABLE calendar ADD busyStatus INTEGER DEFAULT 2");
			}
			if (lOldSchema < 29)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD lastSnoozeTime INTEGER DEFAULT 0");
			}
			if (lOldSchema < 30)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD firstInstanceDate INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD lastInstanceDate INTEGER DEFAULT 0");
			}
			if (lOldSchema < 31)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD hasNote INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD hasHistory INTEGER DEFAULT 0");
			}
			if (lOldSchema < 32)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD department TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD addrLong1 REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD addrLat1 REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD addrLong2 REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD addrLat2 REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD addrLong3 REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD addrLat3 REAL DEFAULT 0");
			}
			if (lOldSchema < 33)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD locLong REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD locLat REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE calendar ADD locLong REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE calendar ADD locLat REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE expenses ADD locLong REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE expenses ADD locLat REAL DEFAULT 0");
			}
			if (lOldSchema < 34)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD phoneDisplay TEXT DEFAULT ''");
			}
			if (lOldSchema < 35)
			{
				arrayUpdates.add("ALTER TABLE categories ADD wirelessID TEXT DEFAULT ''");
			}
			if (lOldSchema < 36)
			{
				arrayUpdates.add("ALTER TABLE categories ADD eventAlarmID TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE categories ADD taskAlarmID TEXT DEFAULT ''");
			}
			if (lOldSchema < 37)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD alarmTone TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD alarmTone TEXT DEFAULT ''");
			}
			if (lOldSchema < 38)
			{
				arrayUpdates.add("ALTER TABLE memos ADD sortTime INTEGER DEFAULT 0");
			}
			if (lOldSchema < 39)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD locName TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD locCompany TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD locStreet TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD locCity TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD locState TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD locZip TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD locCountry TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE tasks ADD locMapType INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD locMapFile TEXT DEFAULT ''");
			}
			if (lOldSchema < 40)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD locMapFileOther TEXT DEFAULT ''");
			}
			if (lOldSchema < 41)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD locName TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locCompany TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locStreet TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locCity TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locState TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locZip TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locCountry TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locMapType INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE calendar ADD locMapFile TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE calendar ADD locMapFileOther TEXT DEFAULT ''");
			}
			if (lOldSchema < 42)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD locMapFileOther TEXT DEFAULT ''");
			}
			if (lOldSchema < 43)
			{
				arrayUpdates.add("ALTER TABLE expenses ADD locName TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locCompany TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locStreet TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locCity TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locState TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locZip TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locCountry TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locMapType INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE expenses ADD locMapFile TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE expenses ADD locMapFileOther TEXT DEFAULT ''");
			}
			if (lOldSchema < 44)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapType1 INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapType2 INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapType3 INTEGER DEFAULT 0");

				arrayUpdates.add("ALTER TABLE contacts ADD addrMapFile1 TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapFile2 TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapFile3 TEXT DEFAULT ''");
				
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapFileOther1 TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapFileOther2 TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD addrMapFileOther3 TEXT DEFAULT ''");
			}
			if (lOldSchema < 45)
			{
				// The size and crc values for existing attachments are filled in by
				// fixAttachmentValues45 after all ALTERs have run.
				arrayUpdates.add("ALTER TABLE attachments ADD size INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE attachments ADD crc INTEGER DEFAULT 0");
			}
			if (lOldSchema < 46)
			{
				// Existing rows get their hasAttachment values from fixHasAttachment46 after all
				// ALTERs have run.
				arrayUpdates.add("ALTER TABLE contacts ADD hasAttachment INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE calendar ADD hasAttachment INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE tasks ADD hasAttachment INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE memos ADD hasAttachment INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE expenses ADD hasAttachment INTEGER DEFAULT 0");
				
				arrayUpdates.add("ALTER TABLE history ADD hasAttachment INTEGER DEFAULT 0");
			}
			if (lOldSchema < 47)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD minAlarmTime INTEGER DEFAULT 0");
			}
			if (lOldSchema < 48)
			{
				arrayUpdates.add("ALTER TABLE attachments ADD masterID INTEGER DEFAULT 0");
			}
			if (lOldSchema < 49)
			{
				arrayUpdates.add("ALTER TABLE history ADD priority INTEGER DEFAULT 2");
				arrayUpdates.add("ALTER TABLE history ADD priorityString TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD location TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locLong REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE history ADD locLat REAL DEFAULT 0");
				arrayUpdates.add("ALTER TABLE history ADD locName TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locCompany TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locStreet TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locCity TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locState TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locZip TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locCountry TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locMapType TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locMapFile TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD locMapFileOther TEXT DEFAULT ''");
			}
			if (lOldSchema < 50)
			{
				arrayUpdates.add("ALTER TABLE internal_events ADD subject TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE internal_events ADD clxcategory TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE internal_events ADD location TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE internal_events ADD rrule TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE internal_events ADD private INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE internal_events ADD multiContactNames TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE internal_events ADD multiCategory TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE internal_events ADD completed INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE internal_events ADD multiContactIds TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE internal_events ADD busyStatus INTEGER DEFAULT 2");
				arrayUpdates.add("ALTER TABLE internal_events ADD lastSnooze INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE internal_events ADD lastSnoozeTime INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE internal_events ADD alarmTone TEXT DEFAULT ''");
			}
			if (lOldSchema < 51)
			{
				arrayUpdates.add("ALTER TABLE history ADD nativeId INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE history ADD smsThreadId INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE history ADD smsAddress TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE history ADD smsMmsType INTEGER DEFAULT 0");
			}
			if (lOldSchema < 52)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD localTime INTEGER DEFAULT 0");
			}
			if (lOldSchema < 53)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD completedDate INTEGER DEFAULT 0");
			}
			if (lOldSchema < 54)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionTextA TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionTextD TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionTextT TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionIDA INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionIDD INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionIDT INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionTimeA INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionTimeD INTEGER DEFAULT 0");
				arrayUpdates.add("ALTER TABLE contacts ADD nextActionTimeT INTEGER DEFAULT 0");
			}
			if (lOldSchema < 55)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD searchName TEXT DEFAULT ''");
				arrayUpdates.add("ALTER TABLE contacts ADD searchCompany TEXT DEFAULT ''");
			}
			if (lOldSchema < 56)
			{
				arrayUpdates.add("ALTER TABLE tasks ADD specialType INTEGER DEFAULT 0");
			}
			if (lOldSchema < 57)
			{
				arrayUpdates.add("ALTER TABLE calendar ADD colorInt INTEGER DEFAULT 0");
			}
			if (lOldSchema < 58)
			{
				arrayUpdates.add("ALTER TABLE contacts ADD multiContactEmails TEXT DEFAULT ''");
			}
			
			// Each table may contribute its own schema updates
			for (TableBase table : m_arrayTables)
			{
				// The tables get both schema numbers. A null or empty result adds nothing. Their
				// statements run after the core ALTERs and before the data fixes.
				ArrayList<String> arraySubUpdates = table.updateDatabaseSchema(lOldSchema, lNewSchema);
				if (arraySubUpdates != null && arraySubUpdates.size() > 0)
					arrayUpdates.addAll(arraySubUpdates);
			}
			
			int nSize = arrayUpdates.size();
			for (int nIndex = 0; nIndex < nSize; nIndex++)
			{
				// Each statement is tried on its own. A failing ALTER, such as one for a column
				// that already exists, is logged and skipped instead of aborting the rest of the
				// upgrade.
				try
				{
					mySqlDatabaseHelper.execSQL(arrayUpdates.get(nIndex));
				}
				catch (Exception e) 
				{
					Log.e("ClSqlDatabase","updateDatabaseSchema()", e);
					// When the old schema is 0 or 1, failures go only to Log.e and are not written
					// to logErrors.txt.
					if (lOldSchema > 1)
						Log.logToFile("logErrors.txt", "updateDatabaseSchema() : " + e.toString());
				}
			}
			
			// The data fixes must run after every ALTER above, because they write columns that
			// those statements add, such as isExpense, busyStatus and hasNote. Running them
			// earlier would hit missing columns.
			if (lOldSchema < 12)
			{
				// The same ContentValues is reused for each update. Clearing it first keeps an
				// earlier column from being written into a later table.
				values.clear();
				values.put("isExpense", 1);
				// There is no where clause, so every category that existed before schema 12 is
				// marked as an expense category.
				mySqlDatabaseHelper.update("categories", values, null, null);
			}
			if (lOldSchema < 28)
			{
				values.clear();
				values.put("busyStatus", 0);
				// The new busyStatus column defaults to 2 for every row. Only all-day events are
				// then set to 0.
				mySqlDatabaseHelper.update("calendar", values, "allDay=?", new String []{"1"});
			}
			if (lOldSchema < 31)
			{
				values.clear();
				values.put("hasNote", 1);
				// Together, these two updates cover every row. Non-empty notes give 1, and empty
				// or null notes give 2, so no contact keeps the column default of 0.
				mySqlDatabaseHelper.update("contacts", values, "length(notes)>0", null);

				values.clear();
				values.put("hasNote", 2);
				mySqlDatabaseHelper.update("contacts", values, "length(notes)=0 OR notes ISNULL", null);
			}
			if (lOldSchema < 38)
			{
				fixMemoSortTimes();
			}
			if (lOldSchema < 45)
			{
				fixAttachmentValues45();
			}
			if (lOldSchema < 46)
			{
				fixHasAttachment46();
			}
			
			// Only record the new schema once every field is present
			if (!isAnyFieldMissing())
				App.setPrefLong("tableSchema", lNewSchema);
			
			// These flags are set only when no exception reaches the outer catch. If a data fix
			// throws, they keep their earlier values.
			m_bUpdatedDbSchema = true;
			this.m_lOldSchema = lOldSchema;
		}
		catch (Exception err)
		{
			// Errors from the data fixes or the schema check end up here and are not rethrown, so
			// the caller cannot tell that the upgrade stopped partway.
			Log.e("ClSqlDatabase","updateDatabaseSchema(" + lOldSchema + ", " + lNewSchema + ")", err);
		}
	}	
	
	
	
	
	
}
