package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Database access for preferences, with an optional in-memory cache, and for contact queries
 * through SQLiteQueryBuilderHelper.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	private static HashMap<String, String> sPrefsHashMap;
	private static HashMap<String, String> sContactsHashMap;

	public SQLiteDatabaseHelper	mySqlDatabaseHelper	= null;
	private Context 				mContext 			= null;
	
	public QueryInfo			m_cLastQueryInfo = null;
	protected HashMap<String, Long> m_hashPrefsLong = null;					// Keep prefs in memory. Changed keys are queued and committed by checkCommitPrefs()
	protected ArrayList<PrefSaveCache>	m_arrayPrefSaveCache = null;
	
	/**
	 * Pairs a row's autoid with the device id and account stored for it.
	 */
	public static class IdInfo
	{
		public long		m_lAutoId 			= 0;		// autoid in database
		public long		m_lAndroidId 		= 0;		// id in android db that we store in the contacts table
		public String 	m_sAccountName 		= null; 	// account name
		public String 	m_sAccountType 		= null;		// account type

		public IdInfo(long lAutoId, long lAndroidId, String sAccountName, String sAccountType)
		{
			m_lAutoId 			= lAutoId;
			m_lAndroidId 		= lAndroidId;
			m_sAccountName 		= sAccountName;
			m_sAccountType 		= sAccountType;
		}
	}
	
	/**
	 * A queued preference change. Each constructor sets only one of ValueStr or ValueLong.
	 */
	protected static class PrefSaveCache
	{
		public String Name 		= null;		// Name of setting
		public String ValueStr 	= null;
		public Long ValueLong 	= null;

		public PrefSaveCache() {}
		
		public PrefSaveCache(String sName, long lValue)
		{
			Name = sName;
			ValueLong = lValue;
		}
		
		public PrefSaveCache(String sName, String sValue)
		{
			Name = sName;
			ValueStr = sValue;
		}
	}	
		
	public long setPrefLong(String sName, long lValue, Boolean bUseExisting)
	{
		Cursor 		cursor		=	null;
		boolean		bUpdateIt 	= 	true;
		long		lResult		=	0;
		
		// Keep prefs in memory. Changed keys are queued and committed by checkCommitPrefs()
		try
		{
			boolean bChanged = false;
			
			if(m_hashPrefsLong != null)
			{
				// Falls back to the given value if the cached value can't be read
				lResult = lValue;

				if(bUseExisting == true)
				{
					// With bUseExisting, a cached key wins and lValue is ignored. Only a missing
					// key is stored and queued.
					if(m_hashPrefsLong.containsKey(sName) == true)
						lResult = m_hashPrefsLong.get(sName);
					else
					{
						bChanged = true;
						m_hashPrefsLong.put(sName, lValue);
						lResult = lValue;								
					}
				}
				else
				{
					// A key that is present but mapped to null is neither replaced nor queued.
					if(m_hashPrefsLong.containsKey(sName) == false ||
					   (m_hashPrefsLong.get(sName) != null && m_hashPrefsLong.get(sName).longValue() != lValue))
					{
						bChanged = true;
						m_hashPrefsLong.put(sName, lValue);
						lResult = lValue;	
					}
					else 
						lResult = lValue;
				}

				if(bChanged)
				{
					// The queue is shared, so it is locked while adding. The hash map itself is
					// not locked.
					synchronized (m_arrayPrefSaveCache) 
					{
						// The queued entry holds lValue, which is the value just placed in the
						// cache.
						m_arrayPrefSaveCache.add(new PrefSaveCache(sName, lValue));						
					}
					
					checkCommitPrefs();
				}
				
				return(lResult);
			}
			else	// m_hashPrefsLong was not created yet so use the database directly
			{	
				// When there is no cache, the local and alarm copies are written before
				// bUseExisting is checked. They therefore receive lValue even when the database
				// keeps an existing value.
				if(App.isLocalSettingStorable(sName) == true)
					App.setLocalSetting(mContext, sName, lValue);

				if(App.isAlarmSettingStorable(sName) == true && App.AlarmDB != null)
					App.AlarmDB.setPrefLong(sName, lValue);
				
				cursor = getPrefCursor(sName);
		
				if	(cursor != null)
				{
					int iCount = cursor.getCount();
					
					if(bUseExisting == true && iCount > 0)
					{
						cursor.moveToFirst();
						// Column 3 of the preference row is read as the stored long value.
						lResult = cursor.getLong(3);
						bUpdateIt = false;
					}
					
					if(bUpdateIt == true)
					{
						Uri uri =	Uri.withAppendedPath(CL_Tables.CLPreferences.CONTENT_URI, sName);	
				        ContentValues values = new ContentValues();
						values.put("name", sName);
						values.put("value_int", lValue);
						
						if(iCount > 0)
							update(uri, values, null, null);
						else
							insert(uri, values);
						lResult = lValue;
					}
					
					cursor.close();
					cursor = null;
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "setPrefLong failed (" + sName + "=" + lValue + ")", e);
		}
		
		if	(cursor != null)
			cursor.close();

		return(lResult);
	}

	public void clearPreferences(Context context, String sName)
	{
		try 
		{
			Cursor 		cursor 			= null;
			// The name is used as a LIKE prefix, so "%" or "_" inside sName also act as wildcards.
			String[] 	selectionArgs 	= {sName  + "%"};
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			
			qb.setTables("preferences");
			qb.setProjectionMap(sPrefsHashMap);

			cursor = qb.query(mySqlDatabaseHelper, CL_Tables.CLPreferences.PREFERENCES_FIELDS_ALL, null, null, null, null, null);
			
			if(cursor != null)
			{
				for(boolean loop = cursor.moveToFirst(); loop == true; loop = cursor.moveToNext())
					App.clearLocalSetting(context, cursor.getString(1));
				
				cursor.close();
			}
			
			mySqlDatabaseHelper.delete("preferences", "name LIKE ?", selectionArgs);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "clearPreferences(" + sName + ")", e);
		}		
	}
	
	public boolean loadLoggingLevel()
	{
		boolean 	bSuccess 	= false;
		long		lLevel		= App.getPrefLong("logging", -1);
		long		lLogEnd		= 0;

		if(lLevel > 0)
		{
			lLogEnd = App.getPrefLong("logEndTime", 0);
			// The end time is fixed the first time logging is found on, so later loads keep the
			// same deadline. 172800 * 1000 = 172,800,000 fits in an int before it is added to the
			// long time.
			if(lLogEnd == 0)
			{
				// Default is 48 hours (172800 seconds * 1000 (milliseconds))
				lLogEnd = System.currentTimeMillis() + (172800) * (1000);
				App.setPrefLong("logEndTime", lLogEnd);
			}
		}
		
		// Disable log if timer passed
		if(lLevel > 0 && lLogEnd < System.currentTimeMillis())
		{
			Log.d("ClSqlDatabase", "Disabling logging due to log timer");
			App.setPrefLong("logEndTime", 0);
			App.setPrefLong("logging", 0);
			lLevel = 0;
		}
		
		// The stored level is 0 once the timer has expired and -1 when the preference is unset.
		App.setLocalSetting(mContext, "logging", lLevel);
		
		// Then set the CL log level
		if	(lLevel >= 0)
		{
			Log.setLogLevel(lLevel);
			bSuccess = true;
		}
		else
			android.util.Log.w("ClSqlDatabase", "Failed trying to Load 'logging' preference, the CL log level was NOT set.");
			
		return(bSuccess);
	}

	/**
	 * True only if a row with this _id exists. A failed query also gives false.
	 */
	public boolean isContact(long lId)
	{
		boolean bSuccess = false;
		Cursor cursor = getContact(lId, new String[]{"_id"});
		
		if(cursor != null)
		{
			if(cursor.moveToFirst() == true)
				bSuccess = true;
			
			cursor.close();
		}
			
		return(bSuccess);
	}	
	
	public Cursor getContact(long lId)
	{
		return(getContact(lId, CL_Tables.ClxContacts.CONTACT_FIELDS_ALL));
	}

	public Cursor getContact(long lId, String[] sFields) 
	{
		Cursor 		cursor 			= null;
		
		try 
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			// lId is a long, so concatenating it cannot alter the SQL.
			String 		selection		= "_id=" + Long.toString(lId);
			
			qb.setTables("contacts");
			qb.setProjectionMap(sContactsHashMap);

			m_cLastQueryInfo = new QueryInfo("contacts", sFields, selection, null, null);

			cursor = qb.query(mySqlDatabaseHelper, sFields, selection, null, null, null, null);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "getContact failed", e);
		}	
		
		return(cursor);
	}	
	
	// Description: Get the AUTO id for a contact in the database based on the ID
	//				Note: The _id is the same as the auto id, so we will just set it as _id
	public long getContactAutoid(long lContactId) 
	{
		long	auto_id		= 0;
		
		try 
		{
			SQLiteQueryBuilderHelper qb 	= new SQLiteQueryBuilderHelper(isEncrypted());			
			String[] 	projection 			= {"_id", "id"};
			// This matches on the device id column and returns _id. The sibling method below does
			// the reverse. Both return 0 when nothing matches or the query fails.
			String 		selection			= "id=?";
			String[] 	selectionArgs		= {Long.toString(lContactId)};
			
			qb.setTables("contacts");
			qb.setProjectionMap(sContactsHashMap);

			m_cLastQueryInfo = new QueryInfo("contacts", projection, selection, selectionArgs, null);
							
			Cursor cursor = qb.query(mySqlDatabaseHelper, projection, "id=?", selectionArgs, null, null, null);
			
			if	(cursor != null)
			{
				if(cursor.moveToFirst() == true)
				{
					auto_id = cursor.getLong(0);
				}
				
				cursor.close();
			}			
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "getContactAutoid()", e);
		}
		
		return(auto_id);
	}

	public long getContactAndroidId(long lContactId) 
	{
		long	androidId		= 0;
		
		try 
		{
			SQLiteQueryBuilderHelper qb 	= new SQLiteQueryBuilderHelper(isEncrypted());
			String[] 	projection 			= {"_id", "id"};
			String 		selection			= "_id=?";
			String[] 	selectionArgs		= {Long.toString(lContactId)};
			
			qb.setTables("contacts");
			qb.setProjectionMap(sContactsHashMap);

			m_cLastQueryInfo = new QueryInfo("contacts", projection, selection, selectionArgs, null);
							
			Cursor cursor = qb.query(mySqlDatabaseHelper, projection, "_id=?", selectionArgs, null, null, null);
			
			if	(cursor != null)
			{
				if(cursor.moveToFirst() == true)
					androidId = cursor.getLong(1);
				
				cursor.close();
			}			
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "getContactAndroidId()", e);
		}
		
		return(androidId);
	}

	public Cursor getContactIds(long lModBy) 
	{
		Cursor cursor = getContactIds(lModBy, "_id ASC", true);
		return(cursor);
	}

	public Cursor getContactIds(long lModBy, String sSortOrder) 
	{
		Cursor cursor = getContactIds(lModBy, sSortOrder, true);
		return(cursor);
	}

	public Cursor getContactIds(long lModBy, String sSortOrder, boolean bIncludePrivate) 
	{
		Cursor cursor = getContactIds(lModBy, 0, sSortOrder, bIncludePrivate);
		return(cursor);
	}
	
	public Cursor getContactIds(long lModBy, long lCLSyncDate, String sSortOrder, boolean bIncludePrivate) 
	{
		Cursor cursor = null;
		
		try 
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			String 		selection			= "";
			ArrayList<String> alSelectionArgs	= new ArrayList<String>();
			
			qb.setTables("contacts");
			qb.setProjectionMap(sContactsHashMap);

			String[] projection = CL_Tables.ClxContacts.CONTACT_FIELDS_IDLIST;

			// With lModBy 0, every non-deleted contact is returned and lCLSyncDate is ignored.
			if(lModBy == 0)			// if(lModBy == 0) then ModifiedBy doesn't matter so ignore the Modifiedby field
			{
				selection = "clxdeleted=?";
				alSelectionArgs.add("0");
			}
			else
			{
				if(lCLSyncDate > 0)
				{
					// The placeholder order must match the arguments added below. For example,
					// lModBy=5, lCLSyncDate=9 and bIncludePrivate false give {"5", "", "9", "9",
					// "0", "0"}.
					selection = "(" + "modifiedPC" + ">?" + " OR " + "id" + "=?" + " OR " + "id" + " ISNULL" + 
							  " OR " + "modifiedForAndroid" + ">?" + " OR " + "modifiedHH" + ">?"; 
				}
				else
					selection = "(" + "modifiedPC" + ">?" + " OR " + "id" + "=?" + " OR " + "id" + " ISNULL"; 
	
				selection += ")" + " AND " + "clxdeleted" + "=?";

				// Rows whose id is empty or null are also selected, whatever their modification
				// time.
				alSelectionArgs.add(Long.toString(lModBy));
				alSelectionArgs.add("");

				if(lCLSyncDate > 0)
				{
					alSelectionArgs.add(Long.toString(lCLSyncDate));
					alSelectionArgs.add(Long.toString(lCLSyncDate));
				}
				
				alSelectionArgs.add("0");
			}
			
			// This wraps the whole earlier selection so that its OR terms cannot escape the
			// private filter.
			if(bIncludePrivate == false)
			{
				selection = "(" + selection + ")" + " AND " + "(" + "private" + "=?" + ")";
				alSelectionArgs.add("0");
			}

			String[] 	selectionArgs 		= (String[])alSelectionArgs.toArray(new String[alSelectionArgs.size()]);
			
			m_cLastQueryInfo = new QueryInfo("contacts", projection, selection, selectionArgs, sSortOrder);
			
			cursor = qb.query(mySqlDatabaseHelper, projection, selection, selectionArgs, null, null, sSortOrder);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "getContactIds failed", e);
		}	
		
		return(cursor);
	}

	public ArrayList<IdInfo> getContactIdInfo(long lModBy, String sSortOrder)
	{
		ArrayList<IdInfo> 	alIdInfo 	= new ArrayList<IdInfo>();
		Cursor 				cursorIds 	= getContactIds(lModBy, sSortOrder);
		
		if(cursorIds != null)
		{
			for(boolean loop = cursorIds.moveToFirst(); loop == true; loop = cursorIds.moveToNext())
				alIdInfo.add(new IdInfo(cursorIds.getLong(0), cursorIds.getLong(1), cursorIds.getString(10), cursorIds.getString(11)));
			
			cursorIds.close();
		}
		
		// The query could have returned the list sorted by the auto id field which could be in a different order than the actual android id
		if(sSortOrder != null && (sSortOrder.equals("id") == true || sSortOrder.equals("id" + " ASC") == true || sSortOrder.equals("id" + " DESC") == true))
		{
			boolean bAscending = !sSortOrder.equals("id" + " DESC");
			
			Collections.sort(alIdInfo, new Comparator<IdInfo>() 
			{
				@Override
			    public int compare(IdInfo idInfo1, IdInfo idInfo2)
			    {
					int iOrder = 0;
					
					if(idInfo1.m_lAndroidId > idInfo2.m_lAndroidId)
						iOrder = 1;
					else if(idInfo1.m_lAndroidId < idInfo2.m_lAndroidId)
						iOrder = -1;
					
					// The comparator compares the longs directly instead of subtracting them, so
					// large ids cannot overflow the result.
					if(bAscending == false)
					{
						if(iOrder == 1)
							iOrder = -1;
						else if(iOrder == -1)
							iOrder = 1;
					}
					
			        return iOrder;
			    }
			});
		}
		
		return(alIdInfo);
	}
	
	public Cursor getContactDeletedIds() 
	{
		Cursor cursor = null;
		
		try 
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());			
			
			qb.setTables("contacts");
			qb.setProjectionMap(sContactsHashMap);

			String[] projection = CL_Tables.ClxContacts.CONTACT_FIELDS_IDLIST;
			String 	selection	= "clxdeleted=?";
			String[] selectionArgs = {"1"};
			
			m_cLastQueryInfo = new QueryInfo("contacts", projection, selection, selectionArgs, null);
							
			cursor = qb.query(mySqlDatabaseHelper, projection, selection, selectionArgs, null, null, null);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "getContactDeletedIds failed", e);
		}	
		
		return(cursor);
	}
	
	// Description: Updates the database with the actual unique ID used by the device
	//				for the record with the given auto id.
	public void updateContactId(long lCPAutoId, long lCPId)
	{
		ContentValues values = new ContentValues();
		
		try
		{
			values.put("id", lCPId);
			String[] selectionArgs = {Long.toString(lCPAutoId)};
			// The row is matched on autoid. If no row matches, nothing changes, and failures are
			// only logged.
			mySqlDatabaseHelper.update("contacts", values, "autoid=?", selectionArgs);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "updateContactId()", e);
		}
	}
	
	public void updateContactId(long lCPAutoId, long lCPId, long lVersion)
	{
		ContentValues values = new ContentValues();
		
		try
		{
			values.put("id", lCPId);
			values.put("version", lVersion);
			String[] selectionArgs = {Long.toString(lCPAutoId)};
			mySqlDatabaseHelper.update("contacts", values, "autoid=?", selectionArgs);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "updateContactId()", e);
		}
	}
	
	public void updateContactId(long lCPAutoId, long lCPId, long lVersion, String sAccountName, String sAccountType)
	{
		ContentValues values = new ContentValues();
		
		try
		{
			values.put("id", lCPId);
			values.put("version", lVersion);
			values.put("androidAccountName", sAccountName);
			values.put("androidAccountType", sAccountType);
			String[] selectionArgs = {Long.toString(lCPAutoId)};
			mySqlDatabaseHelper.update("contacts", values, "autoid=?", selectionArgs);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "updateContactId()", e);
		}
	}
	
	public long calculateContactCRC(long lId)
	{
		Cursor 		cursor	= null;
		long		lCRC	= 0;
		
		try 
		{
			cursor = getContact(lId);
			
			if	(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				// Add the CRCs of all columns together, skipping the excluded column indexes
				int iColumns = cursor.getColumnCount();
				
				for(int i=0; i<iColumns; i++)
				{
					// These are positions in CONTACT_FIELDS_ALL, so reordering that array changes
					// which columns are left out. Because the CRCs are summed, values swapped
					// between two columns give the same total, and the long sum wraps on overflow.
					if(	i != 17 && i != 18 && 
						i != 14 && 
						i != 14 && 
						i != 101
						)
					{
						lCRC += calculateCRC(cursor.getString(i));
					}
				}
			}				
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "calculateContactCRC()", e);
		}
		
		if(cursor != null)
			cursor.close();
		
		// 0 is returned both for a missing contact and for a failed query.
		return(lCRC);
	}	
	
	public Cursor getContacts(String[] sFields, String sSelection, String[] sSelectionArgs)
	{
		return(getContacts(sFields, sSelection, sSelectionArgs, null, null));
	}	
	
	public Cursor getContacts(String[] sFields, String sSelection, String[] sSelectionArgs, String sSortOrder)
	{
		return(getContacts(sFields, sSelection, sSelectionArgs, sSortOrder, null));
	}	

	public Cursor getContacts(String[] sFields, String sSelection, String[] sSelectionArgs, String sSortOrder, String sLimit)
	{
		return(getContacts(sFields, sSelection, sSelectionArgs, sSortOrder, sLimit, null));
	}	
	
	public Cursor getContacts(String[] sFields, String sSelection, String[] sSelectionArgs, String sSortOrder, String sLimit, String sGroupBy)
	{
		return(getContacts(sFields, sSelection, sSelectionArgs, sSortOrder, sLimit, sGroupBy, false));
	}	
	
	public Cursor getContacts(String[] sFields, String sSelection, String[] sSelectionArgs, String sSortOrder, String sLimit, String sGroupBy, boolean bJoinCategory)
	{
		Cursor cursor = null;
		HashMap<String, String> hash;
		
		try 
		{
			hash = sContactsHashMap;
			
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			
			if(bJoinCategory == false)
				qb.setTables("contacts");
			else
			{
				// Create a new HashMap.
				hash = new HashMap<String, String>();
				// The join aliases are put into a copy so that the shared static map keeps its
				// plain column names.
				hash.putAll(sContactsHashMap);
				
				hash.put("_id", "contacts.autoid AS _id");
				hash.put("clxcategory", "categories.clxcategory AS clxcategory");
				hash.put("private", "contacts.private AS private");
				hash.put("wirelessID", "contacts.wirelessID AS wirelessID");
				
				if(sSelection != null)
				{
					// Prefix the selection columns with the contacts table
					sSelection = sSelection.replace("contacts.clxdeleted", "clxdeleted");
					// Each column is first stripped of its table prefix and then prefixed, so a
					// name already written as "contacts.private" ends as "contacts.private" again
					// rather than "contacts.contacts.private". The replacement is by plain
					// substring, so any other text containing these names is rewritten too.
					sSelection = sSelection.replace("clxdeleted", "contacts.clxdeleted");

					sSelection = sSelection.replace("contacts.clxcategory", "clxcategory");
					sSelection = sSelection.replace("clxcategory", "contacts.clxcategory");

					sSelection = sSelection.replace("contacts.private", "private");
					sSelection = sSelection.replace("private", "contacts.private");

					sSelection = sSelection.replace("wirelessID", "contacts.wirelessID");
				}
				
				if(sSortOrder != null)
				{
					sSortOrder = sSortOrder.replace("categories.clxcategory", "clxcategory");
					sSortOrder = sSortOrder.replace("clxcategory", "categories.clxcategory");

					sSortOrder = sSortOrder.replace("contacts.autoid", "autoid");
					sSortOrder = sSortOrder.replace("autoid", "contacts.autoid");

					sSortOrder = sSortOrder.replace("contacts.private", "private");
					sSortOrder = sSortOrder.replace("private", "contacts.private");
				}
				
				// Join each contact with every category listed in its multiCategory field, or with the unfiled category when it has none
				String sqlTables = "contacts" + " INNER JOIN " + "categories" + " ON (" + "contacts.multiCategory" + " LIKE ('%;' || " + "categories.clxcategory" + " || ';%') OR ((" + "contacts.clxcategory" + "='' OR " + "contacts.clxcategory" + " IS NULL) AND " + "categories.specialCode" + "='" + "100" + "')" + ")";
				
				// A contact is joined to every category whose name appears between semicolons in
				// multiCategory, so ";Work;Home;" yields two rows, one for "Work" and one for
				// "Home". A contact with an empty or null clxcategory is joined to the category
				// whose specialCode is 100.
				qb.setTables(sqlTables);
			}

			qb.setProjectionMap(hash);

			// Fields given as "field AS alias" are mapped by their alias
			for(int i=0; i<sFields.length; i++)
			{
				if(sFields[i].contains(" AS ") == true)
				{
					String[] arr = sFields[i].split(" AS ");

					if(arr != null && arr.length == 2)
					{
						// Without the join, hash is the shared static map, so an alias added here
						// stays in it for later queries. The caller's sFields array is also
						// rewritten in place to hold only the alias.
						hash.put(arr[1], sFields[i]);
						sFields[i] = arr[1];			// Set the Fields to the new name				
					}
				}
			}
			
			// A null selection means only non-deleted rows, and it replaces any arguments the
			// caller passed.
			if(sSelection == null)
			{
				sSelection = "clxdeleted=?";
				sSelectionArgs = new String[]{"0"};
			}
			
			if(sSortOrder == null)
				sSortOrder = "_id ASC";
			
			// This records the query as it was finally run, after defaults and alias rewriting.
			m_cLastQueryInfo = new QueryInfo("contacts", sFields, sSelection, sSelectionArgs, sSortOrder, bJoinCategory);
			m_cLastQueryInfo.m_sGroupBy = sGroupBy;
			
			cursor = qb.query(mySqlDatabaseHelper, sFields, sSelection, sSelectionArgs, sGroupBy, null, sSortOrder, sLimit);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "getContacts()", e);
			Log.d("ClSqlDatabase", "Fields: " + Utility.arrayToString(sFields));
			Log.d("ClSqlDatabase", "Selection: " + sSelection);
			Log.d("ClSqlDatabase", "SelectionArgs: " + Utility.arrayToString(sSelectionArgs));
			Log.d("ClSqlDatabase", "SortOrder: " + sSortOrder);
			Log.d("ClSqlDatabase", "Limit: " + sLimit);
			Log.d("ClSqlDatabase", "GroupBy: " + sGroupBy);
			Log.d("ClSqlDatabase", "JoinCategory: " + bJoinCategory);
		}	
		
		return(cursor);
	}	

	public Cursor getContacts(QueryInfo q)
	{
		return(getContacts(q.m_sFields, q.m_sSelection, q.m_sSelectionArgs, q.m_sSortOrder, q.m_sLimit, q.m_sGroupBy, q.m_bJoinCategory));
	}	
	
}
