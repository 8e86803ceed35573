package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.Hashtable;

/**
 * Wraps SQLiteDatabaseHelper, caches the database's table names for isTable(), and applies
 * versioned upgrades in updateDatabase().
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{    
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null; 
    private Context mContext = null;

    private Hashtable<String,Boolean> m_hashTables = null;
    /**
     * Exceptions from listing the tables are logged and swallowed, and null is returned.
     */
    private Hashtable<String,Boolean> buildTableMap()
    {
    	Hashtable<String,Boolean> hashTables = null;
    	
    	try
    	{
	    	hashTables = buildTableMap2();
    	}
    	catch (Exception ex)
    	{
    		Log.e("ClSqlDatabase", "buildTableMap()", ex);
    	}
    	return hashTables;
    }
    
    private Hashtable<String,Boolean> buildTableMap2()
    {
    	Hashtable<String,Boolean> hashTables = null;
    	
    	String list[] = this.getTableList();
    	
    	if (list != null)
    	{
    		hashTables = new Hashtable<String,Boolean>();
    		
    		for(String tableName:list)
    			hashTables.put(tableName.toUpperCase(), true);
    	}
    	return hashTables;
    }
    
    public boolean isTable(String tableName)
    {
    	boolean result = false;
    	
    	// The table map is built lazily on first use. If building fails or getTableList() returns
    	// null, the field stays null and the next call tries again, returning false meanwhile.
    	if (m_hashTables == null)
    		m_hashTables = buildTableMap();
    	
    	if (m_hashTables != null)
    	{
    		// Lookups ignore case because keys are stored upper-cased. A null tableName throws
    		// here, since this method has no catch.
    		Boolean bTemp = m_hashTables.get(tableName.toUpperCase());
    		if (bTemp != null)
    			result = bTemp;
    	}
    	
    	return result;
    }
    
    /**
     * This also returns true when the table does not exist or the count fails, because
     * getRecordCount() reports 0 in those cases.
     */
    public boolean isTableEmpty(final String tableName)
    {
    	return getRecordCount(tableName) == 0;
    }

    public long getRecordCount(final String tableName)
    {
        return getRecordCount(tableName, mySqlDatabaseHelper);
    }

    public static long getRecordCount(final String tableName, final SQLiteDatabaseHelper database)
    {
    	long result = 0;

    	try
    	{
            // A missing table, a failed query or a null helper all end in the catch or a null
            // cursor, so the result is 0.
            Cursor cursor = database.rawQuery("SELECT count(*) FROM " + tableName, null);
	    	if (cursor != null)
	    	{
	    		// count(*) yields one row. The check only guards against a cursor with no rows.
	    		if (cursor.moveToFirst() == true)
	    			result = cursor.getLong(0);

	    		cursor.close();
	    	}
    	} 
    	catch (Exception ex)
    	{
    		Log.e("ClSqlDatabase", "getRecordCount()", ex);				
    	}
    	
    	return result;
    }

    public boolean recreateDb()
    {
    	boolean bSuccess = false;
    	
    	try
    	{
			// IF EXISTS keeps a table that was never created from throwing and aborting the rest
			// of the drops.
			final String sqlDropTable = "DROP TABLE IF EXISTS ";
			mySqlDatabaseHelper.execSQL(sqlDropTable + "contacts");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "calendar");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "internal_events");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "tasks");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "memos");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "categories");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "preferences");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "userfields");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "deleted");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "ringtones");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "expenses");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "history");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "autocomplete");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "templates");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "attachments");
			mySqlDatabaseHelper.execSQL(sqlDropTable + "priorityStrings");		
			
			// Of the dropped tables, only contacts is recreated here. The rest are left to
			// onCreate().
			mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS contacts(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, anniversary TEXT DEFAULT '', birthday TEXT DEFAULT '', children TEXT DEFAULT '', companyName TEXT DEFAULT '', displayText TEXT DEFAULT '', externalId TEXT, extraDetails TEXT DEFAULT '', firstName TEXT DEFAULT '', id TEXT, imAvatarLoc TEXT DEFAULT '', jobTitle TEXT DEFAULT '', lastName TEXT DEFAULT '', middleName TEXT DEFAULT '', nickname TEXT DEFAULT '', notes TEXT DEFAULT '', prefix TEXT DEFAULT '', spouse TEXT DEFAULT '', suffix TEXT DEFAULT '', url TEXT DEFAULT '', clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, addrCity1 TEXT DEFAULT '', addrCountry1 TEXT DEFAULT '', addrCustomLabel1 TEXT, addrFreeformAddress1 TEXT DEFAULT '', addrLabel1 INTEGER DEFAULT 0, addrState1 TEXT DEFAULT '', addrStreetAddress1 TEXT DEFAULT '', addrZipCode1 TEXT DEFAULT '', addrCity2 TEXT DEFAULT '', addrCountry2 TEXT DEFAULT '', addrCustomLabel2 TEXT, addrFreeformAddress2 TEXT DEFAULT '', addrLabel2 INTEGER DEFAULT 0, addrState2 TEXT DEFAULT '', addrStreetAddress2 TEXT DEFAULT '', addrZipCode2 TEXT DEFAULT '', addrCity3 TEXT DEFAULT '', addrCountry3 TEXT DEFAULT '', addrCustomLabel3 TEXT, addrFreeformAddress3 TEXT DEFAULT '', addrLabel3 INTEGER DEFAULT 0, addrState3 TEXT DEFAULT '', addrStreetAddress3 TEXT DEFAULT '', addrZipCode3 TEXT DEFAULT '', customName1 TEXT DEFAULT '', customValue1 TEXT DEFAULT '', customName2 TEXT DEFAULT '', customValue2 TEXT DEFAULT '', customName3 TEXT DEFAULT '', customValue3 TEXT DEFAULT '', customName4 TEXT DEFAULT '', customValue4 TEXT DEFAULT '', customName5 TEXT DEFAULT '', customValue5 TEXT DEFAULT '', customName6 TEXT DEFAULT '', customValue6 TEXT DEFAULT '', customName7 TEXT DEFAULT '', customValue7 TEXT DEFAULT '', customName8 TEXT DEFAULT '', customValue8 TEXT DEFAULT '', customName9 TEXT DEFAULT '', customValue9 TEXT DEFAULT '', emailCustomLabel1 TEXT DEFAULT '', emailLabel1 INTEGER DEFAULT 0, emailValue1 TEXT DEFAULT '', emailCustomLabel2 TEXT DEFAULT '', emailLabel2 INTEGER DEFAULT 0, emailValue2 TEXT DEFAULT '', emailCustomLabel3 TEXT DEFAULT '', emailLabel3 INTEGER DEFAULT 0, emailValue3 TEXT DEFAULT '', imCustomLabel1 TEXT DEFAULT '', imLabel1 INTEGER DEFAULT 0, imServiceProtocol1 INTEGER DEFAULT 0, imValue1 TEXT DEFAULT '', imCustomLabel2 TEXT DEFAULT '', imLabel2 INTEGER DEFAULT 0, imServiceProtocol2 INTEGER DEFAULT 0, imValue2 TEXT DEFAULT '', imCustomLabel3 TEXT DEFAULT '', imLabel3 INTEGER DEFAULT 0, imServiceProtocol3 INTEGER DEFAULT 0, imValue3 TEXT DEFAULT '', phoneCustomLabel1 TEXT DEFAULT '', phoneLabel1 INTEGER DEFAULT 0, phoneValue1 TEXT DEFAULT '', phoneCustomLabel2 TEXT DEFAULT '', phoneLabel2 INTEGER DEFAULT 0, phoneValue2 TEXT DEFAULT '', phoneCustomLabel3 TEXT DEFAULT '', phoneLabel3 INTEGER DEFAULT 0, phoneValue3 TEXT DEFAULT '', phoneCustomLabel4 TEXT DEFAULT '', phoneLabel4 INTEGER DEFAULT 0, phoneValue4 TEXT DEFAULT '', phoneCustomLabel5 TEXT DEFAULT '', phoneLabel5 INTEGER DEFAULT 0, phoneValue5 TEXT DEFAULT '', phoneCustomLabel6 TEXT DEFAULT '', phoneLabel6 INTEGER DEFAULT 0, phoneValue6 TEXT DEFAULT '', phoneCustomLabel7 TEXT DEFAULT '', phoneLabel7 INTEGER DEFAULT 0, phoneValue7 TEXT DEFAULT '', phoneCustomLabel8 TEXT DEFAULT '', phoneLabel8 INTEGER DEFAULT 0, phoneValue8 TEXT DEFAULT '', phoneCustomLabel9 TEXT DEFAULT '', phoneLabel9 INTEGER DEFAULT 0, phoneValue9 TEXT DEFAULT '', phoneCustomLabel10 TEXT DEFAULT '', phoneLabel10 INTEGER DEFAULT 0, phoneValue10 TEXT DEFAULT '', urlLabel1 TEXT DEFAULT '', urlURL1 TEXT DEFAULT '', urlLabel2 TEXT DEFAULT '', urlURL2 TEXT DEFAULT '', urlLabel3 TEXT DEFAULT '', urlURL3 TEXT DEFAULT '', pictureLocSquare BLOB, recordType INTEGER DEFAULT 1, pictureFile TEXT, phoneQuickdial1 TEXT, phoneQuickdial2 TEXT, phoneQuickdial3 TEXT, phoneQuickdial4 TEXT, phoneQuickdial5 TEXT, phoneQuickdial6 TEXT, phoneQuickdial7 TEXT, phoneQuickdial8 TEXT, phoneQuickdial9 TEXT, phoneQuickdial10 TEXT, pictureFileSquare TEXT, version INTEGER DEFAULT 0, urlLabelValue1 TEXT DEFAULT '', urlLabelValue2 TEXT DEFAULT '', urlLabelValue3 TEXT DEFAULT '', fullName TEXT DEFAULT '', multiCategory TEXT DEFAULT '', private INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', ringtoneID INTEGER DEFAULT 0, modifiedForAndroid INTEGER DEFAULT 0, androidAccountName TEXT DEFAULT '',androidAccountType TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '',hasNote INTEGER DEFAULT 0, hasHistory INTEGER DEFAULT 0, department TEXT DEFAULT '', addrLong1 REAL DEFAULT 0,addrLat1 REAL DEFAULT 0, addrLong2 REAL DEFAULT 0, addrLat2 REAL DEFAULT 0, addrLong3 REAL DEFAULT 0,addrLat3 REAL DEFAULT 0, phoneDisplay TEXT DEFAULT '', addrMapType1 INTEGER DEFAULT 0, addrMapType2 INTEGER DEFAULT 0,addrMapType3 INTEGER DEFAULT 0, addrMapFile1 TEXT DEFAULT '', addrMapFile2 TEXT DEFAULT '', addrMapFile3 TEXT DEFAULT '',addrMapFileOther1 TEXT DEFAULT '', addrMapFileOther2 TEXT DEFAULT '', addrMapFileOther3 TEXT DEFAULT '',hasAttachment INTEGET DEFAULT 0, nextActionTextA TEXT DEFAULT '', nextActionTextD TEXT DEFAULT '', nextActionTextT TEXT DEFAULT '',nextActionIDA INTEGER DEFAULT 0, nextActionIDD INTEGER DEFAULT 0, nextActionIDT INTEGER DEFAULT 0, nextActionTimeA INTEGER DEFAULT 0,nextActionTimeD INTEGER DEFAULT 0, nextActionTimeT INTEGER DEFAULT 0, searchName TEXT DEFAULT '', searchCompany TEXT DEFAULT '',multiContactEmails TEXT DEFAULT '')");

			Log.d("ClSqlDatabase", "recreateDb() closing SQL database");
			// From here until onCreate() returns, mySqlDatabaseHelper is null. If onCreate()
			// throws, the method returns false with no helper set.
			mySqlDatabaseHelper.close();
			mySqlDatabaseHelper = null;
			// The cached table names would be stale after the drops. Clearing the cache makes
			// isTable() rebuild it on its next call.
			m_hashTables = null;
			mOpenValidDb = false;
			
			//Recreate the database
			onCreate();
			
			bSuccess = true;
    	}
    	catch (Exception ex)
    	{
    		Log.e("ClSqlDatabase", "recreateDb()", ex);
    	}
    	
    	return bSuccess;
    }
    
	/**
	 * Cleared by recreateDb() after the helper is closed.
	 */
	public boolean mOpenValidDb = false;
    /**
     * m_bUpdatedDb and m_lOldVersion are set only when updateDatabase() finishes without an
     * exception.
     */
    public boolean m_bUpdatedDb = false;
    public long m_lOldVersion = 0;
    /**
     * Steps are cumulative and run in ascending order. Each block runs when the stored version is
     * below its threshold, so a database several versions behind passes through every later block.
     * From 500, for example, everything from the 519 block on runs, including
     * rebuildInternalEvents() once for each of the 561, 568, 585, 694, 774 and 798 blocks.
     */
    private void updateDatabase(long lOldVersion, long lNewVersion)
    {
    	try
    	{
    		Log.d("ClSqlDatabase", "updateDatabase("+lOldVersion+", "+lNewVersion+")");
    		// A stored version of 0 skips every upgrade step, but versionCode is still written
    		// below.
    		if (lOldVersion > 0)
    		{
        		// The table is dropped and recreated first so createDefaultUserFields() fills an
        		// empty table.
        		if (lOldVersion < 13)
        		{
        			//Recreate the user fields table
        			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS userfields");
        			mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS userfields(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userindex INTEGER DEFAULT 0, name TEXT);");
        			
        			createDefaultUserFields();
        			cleanCategories(true, null);
        		}
        		if (lOldVersion <= 18)
        		{
        			DejaLink.clearDisplaySizes(mContext);
        			DejaLink.saveDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL, 2);
        			App.saveTheme(mContext, App.THEME_KEY_ALL, 0);
        		}
        		if (lOldVersion < 29)
        		{
        			cleanFakeEvents();
            		
            		AlarmDatabase.logAlarm("ClSqlDatabase", "Rebuilding internal events due to database upgrade");
            		rebuildInternalEvents(mContext, false);
        		}
        		if (lOldVersion < 51)
        		{
        			createPriorityString();
        		}
        		if (lOldVersion < 54)
        		{
        			//disable tablet mode
        			App.setPrefLong("tabletMode", 0);        			
        		}
        		if (lOldVersion < 58)
        		{
        			updateNewnoteField();
        			App.setPrefLong("syncCategoriesToAccounts", 0);  
        		}
        		if (lOldVersion < 61)
        		{
        			mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expenses (autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, externalId TEXT, clxcategory TEXT DEFAULT '', multiCategory TEXT DEFAULT '', recordType INTEGER DEFAULT 6, modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, private INTEGER DEFAULT 0, amount INTEGER DEFAULT 0, note TEXT DEFAULT '', datetime INTEGER DEFAULT 0, type INTEGER DEFAULT 0, payment INTEGER DEFAULT 0, currency INTEGER DEFAULT 0, location TEXT DEFAULT '', vendor TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '', wirelessID TEXT DEFAULT '', typeString TEXT DEFAULT '', locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType INTEGER DEFAULT 0, locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', hasAttachment INTEGER DEFAULT 0)");
        		}
        		if (lOldVersion < 83)
        		{
        			ContactsSync.fixNoAccountRecords(mContext);
        		}
    			if (lOldVersion < 92)
    			{
    				//Set a default value for advertisements
    				App.setPrefLong("advertisements", 0);
    			}
    			if (lOldVersion < 95)
    			{
    				//Set a default value for advertisements
    				App.setPrefLong("advertisements", 0);
    			}
    			if (lOldVersion < 100)
    			{
    				//Set a default value for advertisements
    				App.setPrefLong("advertisements", 0);
    			}
    			if (lOldVersion < 103)
    			{
    				fixRecurring_103();
    			}
    			if (lOldVersion < 104)
    			{
    				App.setPrefLong("manualSync", 0);
    			}
    			if (lOldVersion < 108)
    			{
    				fixCategories_107();
    			}
    			if (lOldVersion < 131)
    			{
    				fillEventTimeZones();
    			}
    			if (lOldVersion < 147)
    			{
    				updateOldCompletedEvents();
    			}
    			if (lOldVersion < 178)
    			{
					// The manual sync options are turned on only on Nook devices. Other devices
					// keep their current values.
					if (App.isNook())
					{
						App.setPrefLong("showManualSyncOption", 1);
						App.setPrefLong("manualSync", 1);
					}
    			}
    			if (lOldVersion < 228)
    			{
					// Only sync with the Android contacts if it makes sense to do so
					if (App.isNativeContactsSyncable(mContext) == false)
						App.setPrefLong("syncAndroidContactsToPC", 0);
					
					// Only sync with the Android calendars if it makes sense to do so
					if (App.isNativeCalendarSyncable(mContext) == false)
						App.setPrefLong("syncAndroidCalendarToPC", 0);
    			}
    			if (lOldVersion < 236)
    			{
					App.setPrefLong("shakeBrightTimeout", 0);
    			}
    			if (lOldVersion < 265)
        		{
    				// Any font setting other than 5 is reset to 5.
    				if (App.getPrefLong("font", 5) != 5)
    					App.setPrefLong("font", 5);
        		}
    			if (lOldVersion < 288)
        		{
    				// The account flags are updated only when native contacts sync is possible and
    				// the SDK level is at least 5.
    				if (App.isNativeContactsSyncable(mContext) && App.GetSdkVersion() >= 5)
    				{
    					AccountHelper.updateAccountFlags(mContext);		    					
    				}
        		}
    			if (lOldVersion < 296)
    			{
    				// Recreate the expense currency table
    				mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS expense_currency");
    				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expense_currency(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', digits INTEGER DEFAULT 0, readOnly INTEGER DEFAULT 0);");
    				
    				addDefaultExpenseCurrencies();
    				
    				App.setPrefLong("searchMode", 1);
    			}
    			if (lOldVersion < 298)
    			{
    				App.setPrefLong("timePickerInterval", 5);
    			}
				if (lOldVersion < 310)
				{
					// The setting is written only when it was never stored, so a value the user
					// already chose is kept.
					if (App.getPrefLong("privacyUnlockMode", -1) == -1)
						App.setPrefLong("privacyUnlockMode", 0);
				}
    			if (lOldVersion < 314)
    			{
    				updateOtherCurrency();
    			}
    			if (lOldVersion < 347)
    			{
					// Switch to WPD backup/sync on Motorola honeycomb and up
					// Honeycomb is version 11 and up
					if (App.isMotorola() && App.GetSdkVersion() >= 11)
					{
						App.setPrefLong("mtpSyncMode", 1);
						DejaLink.isWPDSupported(true);
					}
    			}
    			if (lOldVersion < 374)
    			{
    				updateOldTaskRecStartDate();
    			}
    			if (lOldVersion < 379)
				{
    				// Change push default
					App.setPrefLong("pushSync", 2);
				}
    			if (lOldVersion < 419)
				{
    				fixHistoryCategories();
				}
    			if (lOldVersion < 451)
				{
    				fixHistoryCategories();
				}
    			if (lOldVersion < 474)
    			{
    				fixAlldayEventAlarms();
    			}
    			
    			if (lOldVersion < 486)
    			{
    				rebuildInternalEvents(mContext, false);
    			}
    			
    			if (lOldVersion < 497)
    			{
    		    	// Mark all categories as History categories
    		    	ContentValues values = new ContentValues();
    		    	values.put("isHistory", 1); 

    		    	updateCategories(values, null, null);
    			}
    			if (lOldVersion < 519)
    			{
    				fixAddressLabels();
    			}
    			if (lOldVersion < 561)
    			{
    				rebuildInternalEvents(mContext, false);
    				
					boolean bAlarmDbOpened = false;
					// The alarm database is opened only if none is open, and closed only if this
					// block opened it, so an instance already held in App.AlarmDB stays open.
					if (App.AlarmDB == null)
					{
						App.AlarmDB = new AlarmDatabase(mContext);
						App.AlarmDB.openDatabase();
						bAlarmDbOpened = true;
					}
					
	    			if (App.AlarmDB != null)
	    			{
	    				App.AlarmDB.deleteAllAlarms();
	    				if (bAlarmDbOpened == true)
	    				{
	    					App.AlarmDB.closeDatabase();
	    					App.AlarmDB = null;
	    				}
	    			}
	    			
				}
    			if (lOldVersion < 568)
    			{
    				rebuildInternalEvents(mContext, false);
    			}
    			if (lOldVersion < 585)
				{
    				rebuildInternalEvents(mContext, false);
				}
    			if (lOldVersion < 614)
				{
    				// Only the values 4 and 5 are remapped, to 1 and 3. Every other value is left
    				// as it is.
    				long lOption = App.getPrefLong("todayShowOptions", 0);
    				if (lOption == 4)
    					App.setPrefLong("todayShowOptions", 1);
    				else if (lOption == 5)
    					App.setPrefLong("todayShowOptions", 3);
				}
    			if (lOldVersion < 694)
				{
    				rebuildInternalEvents(mContext, false);
				}
    			if (lOldVersion < 774)
				{
    				rebuildInternalEvents(mContext, false);
				}
    			if (lOldVersion < 798)
				{
    				rebuildInternalEvents(mContext, false);
				}
    			if (lOldVersion < 812)
    			{
    				if (App.isPlanPlus(getContext()))
    				{
    					setDefaultPreferencesPlanPlus();
    				}
    			}
    			if (lOldVersion < 816)
    			{
    				if (App.isPlanPlus(getContext()))
    				{
    					setDefaultPreferencesPlanPlus();
    				}
    			}
    			if (lOldVersion < 840)
    			{
    				if (App.isPlanPlus(getContext()))
    				{
    					setDefaultPreferencesPlanPlus();
    				}
    			}
    			if (lOldVersion < 891)
    			{
    				App.setPrefLong("newInterface", 1);
    			}
    			if (lOldVersion < 896)
    			{
    				updateContactSearchFields();
    			}
    			if (lOldVersion < 907)
    			{
    				fixAttachment907();
    			}
    			if (lOldVersion < 918)
    			{
    				clearContactHasHistory();
    			}
    			if (lOldVersion < 949)
    			{
    				// Search fields are cleared before being refilled, so no earlier values
    				// survive the rebuild.
    				clearContactSearchFields();
    				updateContactSearchFields();
    			}
    			if (lOldVersion < 950)
    			{
    				clearInvalidAddressLongLat();
    			}
    			if (lOldVersion < 951)
    			{
    				clearInvalidAddressLongLat();
    			}
    			if (lOldVersion < 968)
    			{
    				// Change the default value for the high resolution font
    				setPrefLong("dayWeekViewHighResFont", 0);
    			}
    			if (lOldVersion < 1031)
    			{
    				setPrefLong("locationPicker", 1);
    			}
    		}
    		
    		// This is written only after every step succeeds. An exception in any step jumps to
    		// the catch, so versionCode keeps its old value and m_bUpdatedDb and m_lOldVersion are
    		// left unchanged.
    		setPrefLong("versionCode", lNewVersion);
    		m_bUpdatedDb = true;
    		m_lOldVersion = lOldVersion;
    	}
    	catch (Exception ex)
		{
			Log.e("ClSqlDatabase", "updateDatabase()", ex);		
		}
    }
}
