package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
* <p>Description:  Class to connect to the application's database</p>
*/

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	static boolean bLoadedLibs = false;
	
	public String mDatabasePath = null;
	private String mFullDatabasePath = null;
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	private Context mContext = null;
	
	// Forwards progress to the base callback and remembers when the user cancels
	protected static class EncryptDecryptProgress implements DejaLink.GenericProgressCallback
	{
		public int m_iTotalRecords = 0;
		public int m_iOnRecord = 0;
		public DejaLink.GenericProgressCallback m_cBaseCallback = null;
		public boolean m_bCanceling = false;
		
		@Override
		public boolean onProgress(String sMessage, int iProgress, int iMax, int iType)
		{
			boolean bContinue = true;
			
			// Without a base callback the operation always continues.
			if (m_cBaseCallback != null)
				bContinue = m_cBaseCallback.onProgress(sMessage, iProgress, iMax, iType);
			
			// Once set, the cancel flag is never cleared by a later call that returns true.
			if (bContinue == false)
				m_bCanceling = true;
			
			return bContinue;
		}
		
		@Override
		public void onComplete()
		{
			if (m_cBaseCallback != null)
				m_cBaseCallback.onComplete();
		}
	}
	
	public static class ExpenseTypeInfo
	{
		public long ID = 0;
		public String Name = null;
		
		public ExpenseTypeInfo()
		{
		}
		
		public ExpenseTypeInfo(long id, String name)
		{
			ID = id;			
			Name = name;
		}
	}

	public static class ExpenseCurrencyInfo
	{
		public long ID = 0;
		public String Symbol = null;
		public int Digits = 0;
		public boolean ReadOnly = false;
	}

	/**
	 * Rebuilds the database by creating each table in a fresh file and copying its rows. The old
	 * file is then kept as a timestamped backup and the copy takes its path. Returns false on
	 * error or cancel, and in that case the live file is left where it is.
	 */
	public static boolean recreateCopyDatabase(Context c, String sPassword, boolean bEncrypted, DejaLink.GenericProgressCallback cCallback)
	{
		SQLiteDatabaseHelper myOldDatabaseHelper = new SQLiteDatabaseHelper();
		SQLiteDatabaseHelper myNewDatabaseHelper = new SQLiteDatabaseHelper();
		String sDatabasePath = App.getStorageLocationDb(c) + App.getDatabaseName(c, bEncrypted);
		String sNewDatabasePath = null;
		ClxSimpleDateFormat clDateFormat = new ClxSimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		boolean bSuccess = false;
		EncryptDecryptProgress cProgress = null;
		
		// Every ".db" in the path is replaced, so "data.db" becomes "data_mod.db" and the copy is
		// built beside the live file.
		sNewDatabasePath = sDatabasePath.replace(".db", "_mod.db");
		
		Log.d("ClSqlDatabase", "recreateCopyDatabase(" + bEncrypted + ")");

		try
		{
			if (App.DB != null)
				App.DB.close();
			
			
	        // A copy left over from an earlier failed or canceled run is removed first, so every
	        // CREATE TABLE below runs against an empty file.
	        File f = new File(sNewDatabasePath);
	        
	        if (f.exists() == true)
	        	f.delete();
	        
			// The SQLCipher native libraries must be loaded before either database is opened.
			loadEncryptionLibs(c);		        
	        
			// The copy is opened with the same password as the source, so it keeps the same
			// encryption state.
			if (bEncrypted == false)
			{
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening existing database");
				myOldDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sDatabasePath, null);
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening new database");
				myNewDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sNewDatabasePath, null);
			}
			else
			{
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening existing database");
				myOldDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sDatabasePath, sPassword, null);
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening new database");
				myNewDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sNewDatabasePath, sPassword, null);
			}
			
			cProgress = new EncryptDecryptProgress();
			cProgress.m_cBaseCallback = cCallback;

			bSuccess = true;
			
			Cursor myCursor = null;
			String sTablesToFind[] = new String[1];
			int iTotalRecordsToCopy = 0;
			
			sTablesToFind[0] = "table";

			Log.d("ClSqlDatabase", "recreateCopyDatabase() Querying table names");
			String sColumns[] = {"name", "sql"};
			// Only rows of type 'table' are read, so indexes, triggers and views in the old file
			// are not recreated in the copy.
			myCursor = myOldDatabaseHelper.query("sqlite_master", sColumns , "type=?", sTablesToFind, null, null, null);
			
			if (myCursor == null)
			{
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Failed to find table names");
			}
			else
			{
				// First pass counts the records, second pass creates and copies the tables
				for (int b = 0; b < 2; b++)
				{
					// The total is set before the second pass, so progress has its maximum before
					// copying starts.
					if (b == 1)
					{
						Log.d("ClSqlDatabase", "recreateCopyDatabase() - Total records: " + iTotalRecordsToCopy);
						cProgress.m_iTotalRecords = iTotalRecordsToCopy;
					}
					
					// moveToFirst rewinds the same cursor for each pass.
					for (boolean bTable = myCursor.moveToFirst(); bTable == true; bTable = myCursor.moveToNext())
					{
						String sTableName = myCursor.getString(0);
						String sTableSql = myCursor.getString(1);
						
						// These tables are managed by SQLite or the Android layer itself and must
						// not be created from their stored SQL.
						if (	(sTableName.equalsIgnoreCase("android_metadata") == false) && 
								(sTableName.equalsIgnoreCase("sqlite_sequence") == false) && 
								(sTableName.equalsIgnoreCase("sqlite_master") == false))
						{
							if (b == 0)
							{
								// The internal_events table is created but its records are not copied
								if (sTableName.equalsIgnoreCase("internal_events") == false)
									iTotalRecordsToCopy += getRecordCount(sTableName, myOldDatabaseHelper);
							}
							else
							{
								// internal_events gets its schema here, but its rows are never
								// counted or copied.
								myNewDatabaseHelper.execSQL(sTableSql);
								
								if ((sTableName.equalsIgnoreCase("internal_events") == false) && (cloneTable(c, myOldDatabaseHelper, myNewDatabaseHelper, sTableName, cProgress) == false))
								{
									bSuccess = false;
									// This break only leaves the table loop, but it can only
									// happen in the second and last pass, so the copy ends here.
									break;
								}
								
								// Cancel is checked only between tables, so the table in progress
								// is finished first.
								if (cProgress.m_bCanceling == true)
									break;
							}
						}
					}
				}
				
				myCursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "recreateCopyDatabase()", e);
			bSuccess = false;
		}
			
		// A cancel overrides success, so the files are not swapped. The partial copy stays on disk
		// until the next run deletes it.
		if ((cProgress != null) && (cProgress.m_bCanceling == true))
		{
			Log.d("ClSqlDatabase", "recreateCopyDatabase() aborting, user canceled");
			bSuccess = false;
		}
		
		if (bSuccess == true)
		{
			String sBackupFile = null;
			
			// Both files are closed and released before any rename, so no open handle points at a
			// file being moved.
			myOldDatabaseHelper.close();
			myNewDatabaseHelper.close();
			
			myOldDatabaseHelper.releaseReference();
			myNewDatabaseHelper.releaseReference();
			
			Log.d("ClSqlDatabase", "recreateCopyDatabase() Making backup of old db");
			File fOld = new File(sDatabasePath);
			
			// getBackupList and deleteUnencryptedBackups treat a backup as encrypted by the "_enc"
			// in its name. The time pattern uses underscores, so no colon ends up in the file
			// name.
			if (bEncrypted == true)
				sBackupFile = fOld.getParent() + "/Backup/appvendor-pre-recreate" + clDateFormat.format(System.currentTimeMillis()) + "_enc.db";
			else
				sBackupFile = fOld.getParent() + "/Backup/appvendor-pre-recreate" + clDateFormat.format(System.currentTimeMillis()) + ".db";
			
			// The old file has to leave sDatabasePath before the copy can be renamed onto that
			// path.
			fOld.renameTo(new File(sBackupFile));
			fOld.delete();
			
			Log.d("ClSqlDatabase", "recreateCopyDatabase() Switching to use new db");
			File fNew = new File(sNewDatabasePath);
			
			fNew.renameTo(new File(sDatabasePath));
			
			// App.DB was closed at the start of this method and is not reopened here; only its
			// stored paths are refreshed.
			App.DB.mDatabasePath = ClSqlDatabase.getDatabasePath(c);
			App.DB.mFullDatabasePath = ClSqlDatabase.getFullDatabasePath(c);			
		}
		
		// Called on success, failure and cancel alike.
		if (cCallback != null)
		{
			cCallback.onComplete();
		}
		
		Log.d("ClSqlDatabase", "recreateCopyDatabase() returning " + bSuccess);
		
		return bSuccess;
	}
	
	/**
	 * Loads the SQLCipher libraries at most once per process. If loading throws, the flag stays
	 * false and the next call tries again.
	 */
	public static void loadEncryptionLibs(Context context)
	{
		try
		{
	        //load the exported SQLCipher libs
	        if (bLoadedLibs == false)
	        {
				Log.d("ClSqlDatabase", "loadEncryptionLibs() START");
				SQLiteDatabase.loadLibs(context);
				bLoadedLibs = true;
				Log.d("ClSqlDatabase", "loadEncryptionLibs() END");
	        }
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "loadEncryptionLibs()", e);
		}		
	}
	
	/**
	 * A .db file counts as encrypted when its name contains "_enc" or "-pre-decrypt", e.g.
	 * "x_enc.db". Files not ending in .db are ignored. A missing folder, or false for both flags,
	 * gives an empty list, never null.
	 */
	public static ArrayList<File> getBackupList(Context c, boolean bUnencrypted, boolean bEncrypted)
	{
		String sBackupPath = App.getStorageLocationBackups(c);
		ArrayList<File> cList = new ArrayList<File>();
		String sLowerCase = null;
		boolean bEnc = false;
		
		Log.d("ClSqlDatabase", "getBackupList()");

        File folder = new File(sBackupPath);

        if ((folder.isDirectory()) && (folder.exists()))
        {
        	String[] sFiles = folder.list();
        	
        	if ((sFiles != null) && (sFiles.length > 0))
        	{
        		int i = 0;
        		int iCount = sFiles.length;
        		
        		for (i = 0; i < iCount; i++)
        		{
        			sLowerCase = sFiles[i].toLowerCase();
        			bEnc = false;
        			
        			if (sLowerCase.endsWith(".db"))
        			{
        				if ((sLowerCase.indexOf("_enc") >= 0) || (sLowerCase.indexOf("-pre-decrypt") >= 0))
        					bEnc = true;
        				else
        					bEnc = false;
        				
        				if ((bEnc == false) && (bUnencrypted == true))
        				{
        					// The file name is appended directly, so the backup path must end with
        					// a separator.
        					cList.add(new File(sBackupPath + sFiles[i]));
        				}
        				else if ((bEnc == true) && (bEncrypted == true))
        				{
        					cList.add(new File(sBackupPath + sFiles[i]));
        				}
        			}
        		}
        	}
        }
        
        return cList;
	}
	
	/**
	 * Deletes only the .db files that the same naming rule treats as unencrypted. Encrypted
	 * backups and other files stay.
	 */
	public static void deleteUnencryptedBackups()
	{
		String sBackupPath = App.getStorageLocationBackups(null);
		String sLowerCase = null;
		boolean bEnc = false;
		
		Log.d("ClSqlDatabase", "deleteUnencryptedBackups()");

        File folder = new File(sBackupPath);

        if ((folder.isDirectory()) && (folder.exists()))
        {
        	String[] sFiles = folder.list();
        	
        	if ((sFiles != null) && (sFiles.length > 0))
        	{
        		int i = 0;
        		int iCount = sFiles.length;
        		
        		for (i = 0; i < iCount; i++)
        		{
        			sLowerCase = sFiles[i].toLowerCase();
        			bEnc = false;
        			
        			if (sLowerCase.endsWith(".db"))
        			{
        				if ((sLowerCase.indexOf("_enc") >= 0) || (sLowerCase.indexOf("-pre-decrypt") >= 0))
        					bEnc = true;
        				else
        					bEnc = false;
        				
        				if (bEnc == false)
        				{
        					Log.d("ClSqlDatabase", "Deleting backup file: " + sFiles[i]);
        					new File(sBackupPath + sFiles[i]).delete();
        				}
        			}
        		}
        	}
        }
	}
	
	/**
	 * Sorted by name with the LOCALIZED collation. Returns null if the query throws, so callers
	 * must check for null.
	 */
	public Cursor getExpenseTypes()
	{
		Cursor cCursor = null;
		
		try
		{
			cCursor = getExpenseTypes(null, null, "name COLLATE LOCALIZED");
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getExpenseTypes()", e);
		}
		
		return cCursor;
	}
	
	public Cursor getExpenseTypes(String sqlWhere, String[] whereArgs, String orderBy)
	{
		Cursor cCursor = null;
		
		try
		{
			cCursor = mySqlDatabaseHelper.query("expense_types", CL_Tables.ExpenseTypes.FIELDS_ALL, sqlWhere, whereArgs, null, null, orderBy);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getExpenseTypes()", e);
		}
		
		return cCursor;
	}
	
	public Cursor getExpenseType(long id)
	{
		return getExpenseTypes("_id=?", new String[]{Long.toString(id)}, null);
	}

	public String getExpenseTypeName(long id)
	{
		Cursor cursor = getExpenseType(id);
		String name = null;
		
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
				name = cursor.getString(1);
			cursor.close();
		}
		
		return name;
	}

	/**
	 * Returns an empty map when the query fails.
	 */
	public HashMap<Long, String> getExpenseTypeNameMap()
	{
		HashMap<Long, String> cMap = new HashMap<Long, String>();
		Cursor cursor = getExpenseTypes();
		
		if (cursor != null)
		{
			boolean bResult = cursor.moveToFirst();
			while(bResult == true)
			{
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				
				cMap.put(id, name);
				
				bResult = cursor.moveToNext();
			}
			cursor.close();
		}
		
		cursor = null;
		
		return cMap;
	}

	/**
	 * Reads the row the cursor is on, so the caller must position it first.
	 */
	public ExpenseTypeInfo getExpenseTypeInfo(Cursor c)
	{
		if (c == null)
			return null;
		
		ExpenseTypeInfo eInfo = new ExpenseTypeInfo();
		
		eInfo.ID = c.getLong(0);
		eInfo.Name = c.getString(1);
		
		return eInfo;
	}
	
	protected void addDefaultExpenseTypes()
	{
		// Ids are fixed, so a given name always gets the same _id. Names come from resources, so
		// they are stored in the language active at insert time.
		addDefaultExpenseType(0, mContext.getString(R.string.Airfare));
		addDefaultExpenseType(1, mContext.getString(R.string.Breakfast));
		addDefaultExpenseType(2, mContext.getString(R.string.Bus));
		addDefaultExpenseType(3, mContext.getString(R.string.BusinessMeals));
		addDefaultExpenseType(4, mContext.getString(R.string.CarRental));
		addDefaultExpenseType(5, mContext.getString(R.string.Dinner));
		addDefaultExpenseType(6, mContext.getString(R.string.Entertainment));
		addDefaultExpenseType(7, mContext.getString(R.string.Fax));
		addDefaultExpenseType(8, mContext.getString(R.string.Gas));
		addDefaultExpenseType(9, mContext.getString(R.string.Gifts));
		addDefaultExpenseType(10, mContext.getString(R.string.Hotel));
		addDefaultExpenseType(11, mContext.getString(R.string.Incidentals));
		addDefaultExpenseType(12, mContext.getString(R.string.Laundry));
		addDefaultExpenseType(13, mContext.getString(R.string.Limo));
		addDefaultExpenseType(14, mContext.getString(R.string.Lodging));
		addDefaultExpenseType(15, mContext.getString(R.string.Lunch));
		addDefaultExpenseType(16, mContext.getString(R.string.Mileage));
		addDefaultExpenseType(17, mContext.getString(R.string.Parking));
		addDefaultExpenseType(18, mContext.getString(R.string.Postage));
		addDefaultExpenseType(19, mContext.getString(R.string.Snack));
		addDefaultExpenseType(20, mContext.getString(R.string.Subway));
		addDefaultExpenseType(21, mContext.getString(R.string.Supplies));
		addDefaultExpenseType(22, mContext.getString(R.string.Taxi));
		addDefaultExpenseType(23, mContext.getString(R.string.Telephone));
		addDefaultExpenseType(24, mContext.getString(R.string.Tips));
		addDefaultExpenseType(25, mContext.getString(R.string.Tolls));
		addDefaultExpenseType(26, mContext.getString(R.string.Train));
		addDefaultExpenseType(27, mContext.getString(R.string.Other));
	}
	
	protected void addDefaultExpenseType(long ID, String name)
	{
		ContentValues Values = new ContentValues();
		
		Values.put("_id", ID);
		Values.put("name", name);
		
		insertExpenseType(Values);		
	}
	
	public Cursor getExpenseCurrencies()
	{
		Cursor cCursor = null;
		
		try
		{
			cCursor = getExpenseCurrencies(null, null, "name COLLATE LOCALIZED");
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getExpenseCurrencies()", e);
		}
		
		return cCursor;
	}
	
	public Cursor getExpenseCurrencies(String sqlWhere, String[] whereArgs, String orderBy)
	{
		Cursor cCursor = null;
		
		try
		{
			cCursor = mySqlDatabaseHelper.query("expense_currency", CL_Tables.ExpenseCurrency.FIELDS_ALL, sqlWhere, whereArgs, null, null, orderBy);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getExpenseCurrencies()", e);
		}
		
		return cCursor;
	}

	public Cursor getExpenseCurrency(long id)
	{
		return getExpenseCurrencies("_id=?", new String[]{Long.toString(id)}, null);
	}

	public String getExpenseCurrencyName(long id)
	{
		Cursor cursor = getExpenseCurrency(id);
		String name = null;
		
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
				name = cursor.getString(1);
			cursor.close();
		}
		
		return name;
	}

	public ExpenseCurrencyInfo getExpenseCurrencyInfo(long id)
	{
		Cursor cursor = getExpenseCurrency(id);
		ExpenseCurrencyInfo info = null;
		
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
				info = getExpenseCurrencyInfo(cursor);
			cursor.close();
		}
		
		return info;
	}

	/**
	 * Unlike getExpenseTypeInfo, this has no null check: the cursor must be non-null and on a row.
	 */
	public ExpenseCurrencyInfo getExpenseCurrencyInfo(Cursor c)
	{
		ExpenseCurrencyInfo eInfo = new ExpenseCurrencyInfo();
		
		eInfo.ID = c.getLong(0);
		eInfo.Symbol = c.getString(1);
		eInfo.Digits = c.getInt(2);
		// Any value other than 1 gives false.
		eInfo.ReadOnly = c.getInt(3) == 1 ? true:false;
		
		return eInfo;
	}

	public HashMap<Long, ExpenseCurrencyInfo> getExpenseCurrencyInfoMap()
	{
		HashMap<Long, ExpenseCurrencyInfo> cMap = new HashMap<Long, ExpenseCurrencyInfo>();
		Cursor cursor = getExpenseCurrencies();
		
		if (cursor != null)
		{
			boolean bResult = cursor.moveToFirst();
			while(bResult == true)
			{
				ExpenseCurrencyInfo info = getExpenseCurrencyInfo(cursor);
				
				cMap.put(info.ID, info);
				
				bResult = cursor.moveToNext();
			}
			cursor.close();
		}
		
		cursor = null;
		
		return cMap;
	}
	
	protected void addDefaultExpenseCurrencies()
	{
		// Id 4 must stay 'Other', because updateOtherCurrency looks up the currency row and the
		// expenses' currency column by that literal id.
		addDefaultExpenseCurrency(0, "$", 2, true);
		addDefaultExpenseCurrency(1, "£", 2, true);
		addDefaultExpenseCurrency(2, "€", 2, true);
		addDefaultExpenseCurrency(3, "¥", 0, true);
		addDefaultExpenseCurrency(4, mContext.getString(R.string.Other), 2, false);
		
		// 'Other' is inserted editable and then either deleted or kept, so it survives only if
		// some expense already uses currency 4.
		updateOtherCurrency();
	}
	
	protected void addDefaultExpenseCurrency(long ID, String name, int digits, boolean readOnly)
	{
		ContentValues Values = new ContentValues();
		
		Values.put("_id", ID);
		Values.put("name", name);
		Values.put("digits", digits);
		Values.put("readOnly", readOnly == true ? 1:0);
		
		insertExpenseCurrency(Values);		
	}
	
	protected void updateOtherCurrency()
	{
		// Removes the readonly flag of the 'Other' currency if expenses use it,
		// otherwise deletes the 'Other' currency.
		
		boolean bOtherUsed = false;
		boolean bOtherExists = false;
		ContentValues Values = new ContentValues();
		
		Cursor cursor = getExpenses(Expenses.EXPENSE_FIELDS_ALL, "currency=?", new String[]{"4"}, null);
		
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
				bOtherUsed = true;
			
			cursor.close();
		}
		
		cursor = getExpenseCurrencies("_id=?", new String[]{"4"}, null);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				String name = cursor.getString(1);
				
				// The stored name is compared with the current locale's 'Other' text. If they
				// differ, the row is neither deleted nor changed.
				if (name.equalsIgnoreCase(mContext.getString(R.string.Other)))
					bOtherExists = true;
			}
			
			cursor.close();
		}

		if ((bOtherExists == true) && (bOtherUsed == false))
		{
			//No expenses are found using 'Other' currency and 'Other' currency exists. Delete it.
			deleteExpenseCurrency(4);
		}
		else if ((bOtherExists == true) && (bOtherUsed == true))
		{
			//Expenses are using the existing 'Other' currency. Make it editable.
			Values.put("readOnly", 0);
			updateExpenseCurrency(4, Values);
		}
	}
	
    /**
     * Always restores over the unencrypted database name, whatever encryption is in use.
     */
    public static void restoreInvalidDB(Context c)
    {
		String sBackupPath = App.getStorageLocationBackups(c);
		File fOpenBackupFailedPath = new File(sBackupPath + App.getBaseDatabaseNameNoExtension(c) + "_openbackup_failed.db");
		
		if (fOpenBackupFailedPath.exists() == true)
		{
			File fDatabasePath = new File(App.getStorageLocationDb(c) + App.getDatabaseName(c, false));
			
			// File.renameTo is not guaranteed to replace an existing file, so the target is
			// deleted first.
			if (fDatabasePath.exists() == true)
				fDatabasePath.delete();
			
			fOpenBackupFailedPath.renameTo(fDatabasePath);
		}    	
    }
    
    public static void removeDBMissingFlag(Context c)
    {
		File fDBMissingIndicatorFile = new File(App.getStorageLocationDb(c) + "db_missing.txt");
		
		if (fDBMissingIndicatorFile.exists() == true)
			fDBMissingIndicatorFile.delete();
    }
    
    /**
     * Discards the failed-open copy instead of restoring it.
     */
    public static void removeDBFailedDB(Context c)
    {
		String sBackupPath = App.getStorageLocationBackups(c);
		File fOpenBackupFailedPath = new File(sBackupPath + App.getBaseDatabaseNameNoExtension(c) + "_openbackup_failed.db");
		
		if (fOpenBackupFailedPath.exists() == true)
			fOpenBackupFailedPath.delete();
    }
}
