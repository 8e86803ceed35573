package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings("deprecation")
@SuppressLint("UseSparseArrays") 
public class ClSqlDatabase
{	
	private static HashMap<String, String>	sUserfieldsHashMap;
	private SQLiteStatement				mySql_GetClId_FromAndroidId = null;
	public SQLiteDatabaseHelper			mySqlDatabaseHelper = null;
	private Context						mContext = null;
	long								mInternalEvents_UpdatedCnt = 0;
	public boolean						mOpenValidDb = false;
	public QueryInfo					m_cLastQueryInfo = null;
	
	public static class CategoryInfo
	{
		public long		m_lID = 0;
		public String 	m_sName = null;
		public String	m_sAccountName = null;
		public String	m_sAccountType = null;
		public int		m_iColor = 0x00000000;
		public int		m_iSpecialCode = 0;
		public int		m_iColorIndex = -1;
		public int		m_iColorBorder = -1;
		public long		m_lModifiedPC = 0;
		public long		m_lModifiedHH = 0;
		public long		m_lCalendarId = 0;
		public boolean	m_bChecked = false;
		
		public boolean m_bIsContact = true;
		public boolean m_bIsCalendar = true;
		public boolean m_bIsTask = true;
		public boolean m_bIsMemo = true;
		public boolean m_bIsExpense = true;
		public boolean m_bIsHistory = true;
		
		public boolean	m_bPrivate = false;
		
		public long		m_lRingtoneID = 0;
		public String	m_sEventAlarmID = null;
		public String	m_sTaskAlarmID = null;
		
		public String toString() { return m_sName; }
	}
			
	public boolean removeUpdateCategoryFromTables(String sOldName, String sNewName)
    {
        boolean bResult = false;

        ContactsSyncInterface cs = ContactsSync.newInstance(mContext,null);

        ArrayList<Long> arClIDs = new ArrayList<Long>();
        ArrayList<Long> arAndroidIDs = new ArrayList<Long>();

        try
        {
            // An empty new name is turned into null, which makes this a removal instead of a
            // rename.
            if(sNewName != null && sNewName.length() == 0)
                sNewName = null;

            // Android contacts are pushed only when this pref is 1; it defaults to 1 when unset.
            int iUpdateAndroidIDs = App.getPrefLong("syncAndroidContactsToPC", 1) == 1 ? 1 : 0;

            beginTransaction();

            // The LIKE pattern expects multiCategory to be stored with a semicolon before and
            // after every name, e.g. ";Work;Home;", so "Work" does not match ";Workshop;". SQLite
            // LIKE ignores case only for ASCII letters.
            String sWhere = "%;" + sOldName + ";%";
            String[] sWhereArray = {sWhere};
            String sWhereClause = null;
            String sTable = null;
            String[] sSelect = null;

            // Iterations 0 to 4 are the record tables and 5 is history. The switch must set sTable
            // and sSelect on every pass, because the query below uses them.
            for(int iCntr = 0; iCntr < 6; iCntr++)
            {
                arClIDs.clear();
                arAndroidIDs.clear();

                switch(iCntr)
                {
                    case 0:
                        sTable = "contacts";
                        // Column order matters: index 0 is the row key, 1 the category list, 2 the
                        // single category, 3 the modified time and 4 the Android id. The update
                        // below writes by index 1 to 3.
                        sSelect = new String[] {"autoid", "multiCategory", "clxcategory", "modifiedHH", "id"};
                        sWhereClause = "multiCategory LIKE ?";
                        break;

                    case 1:
                        sTable = "calendar";
                        sSelect = new String[] {"autoid", "multiCategory", "clxcategory", "modifiedHH", "id"};
                        sWhereClause = "multiCategory LIKE ?";
                        break;

                    case 2:
                        sTable = "tasks";
                        sSelect = new String[] {"autoid", "multiCategory", "clxcategory", "modifiedHH", "id"};
                        sWhereClause = "multiCategory LIKE ?";
                        break;

                    case 3:
                        sTable = "memos";
                        sSelect = new String[] {"autoid", "multiCategory", "clxcategory", "modifiedHH", "id"};
                        sWhereClause = "multiCategory LIKE ?";
                        break;

                    case 4:
                        sTable = "expenses";
                        sSelect = new String[] {"autoid", "multiCategory", "clxcategory", "modifiedHH", "id"};
                        sWhereClause = "multiCategory LIKE ?";
                        break;

                    case 5:
                        sTable = "history";
                        // History has no id column and names its single category field "category",
                        // so it selects only four columns.
                        sSelect = new String[] {"_id", "multiCategory", "category", "modifiedHH"};
                        sWhereClause = "multiCategory LIKE ?";
                        break;

                    default:
                        break;
                }

                Cursor cursor = mySqlDatabaseHelper.query(sTable, sSelect, sWhereClause, sWhereArray, null, null, null);

                if(cursor != null)
                {
                    long lAutoIDFieldPtr = 0;
                    // Column 4 exists only for the first five tables. For history the length check
                    // below fails, so lClID stays 0.
                    long lClIDFieldPtr = 4;

                    boolean bRet = cursor.moveToFirst();
                    while(bRet == true)
                    {
                        long lAutoID = cursor.getLong((int)lAutoIDFieldPtr);
                        // Splitting ";Work;Home;" gives "", "Work" and "Home". The empty leading
                        // entry is skipped by the length check, and trailing empty entries are
                        // dropped by split.
                        String[] sCategories = cursor.getString(1).split(";");
                        long lClID = 0;

                        if(sSelect != null && sSelect.length > lClIDFieldPtr)
                            lClID = cursor.getLong((int)lClIDFieldPtr);

                        int iTotalCnt = sCategories.length;
                        //Now go through the categories checking for a match
                        String sNewCategoryList = null;
                        for(int iCntr2 = 0; iCntr2 < iTotalCnt; iCntr2++)
                        {
                            if(sCategories[iCntr2] != null && sCategories[iCntr2].length() > 0)
                            {
                                // With old "Work" and new "Job", ";Work;Home;" becomes
                                // ";Job;Home;". With a null new name it becomes ";Home;".
                                if(sCategories[iCntr2].equalsIgnoreCase(sOldName))
                                    sCategories[iCntr2] = sNewName;

                                //If after processing, the category is not null append it onto the list
                                if(sCategories[iCntr2] != null)
                                {
                                    if(sNewCategoryList == null)
                                        sNewCategoryList = ";";

                                    sNewCategoryList += sCategories[iCntr2] + ";";
                                }
                            }
                        }

                        // When every category was removed, the list is stored as an empty string,
                        // not null.
                        if(sNewCategoryList == null)
                        	sNewCategoryList = "";

                        //Now update the record in the database
                        ContentValues cv = new ContentValues();
                        cv.put(sSelect[1], sNewCategoryList);
                        cv.put(sSelect[2], CL_Tables.Categories.getFirstCategory(sNewCategoryList));
                        // The modified column is set to the current time.
                        cv.put(sSelect[3], System.currentTimeMillis());

                        // arClIDs and arAndroidIDs are parallel lists: entry i of each belongs to
                        // the same record. Both are cleared for each table.
                        arClIDs.add(lAutoID);
                        arAndroidIDs.add(lClID);

                        if(sTable.equals("contacts"))
                        {
                            updateContact(lAutoID, cv);
                        }
                        else if(sTable.equals("calendar"))
                            updateEvent(lAutoID, cv);
                        else if(sTable.equals("tasks"))
                            updateTask(lAutoID, cv);
                        else if(sTable.equals("memos"))
                            updateMemo(lAutoID, cv);
                        else if(sTable.equals("expenses"))
                            updateExpense(lAutoID, cv);
                        else if(sTable.equals("history"))
                            History.update(lAutoID, cv);

                        //Move forward to the next record
                        bRet = cursor.moveToNext();

                    }

                    cursor.close();
                    cursor = null; //Done with the cursor


                    //Push the changed contacts to the Android database
                    if(iUpdateAndroidIDs == 1)
                    {
                        // Only contacts are pushed to Android. This runs after the cursor is
                        // closed, and changes are committed once for the whole table.
                        if(sTable.equals("contacts"))
                        {
                            int iCntr2 = 0;
                            int iTotal2 = arClIDs.size();
                            for(iCntr2 = 0; iCntr2 < iTotal2; iCntr2++)
                                cs.syncRecordToAndroidDB(arClIDs.get(iCntr2), arAndroidIDs.get(iCntr2));

                            cs.commitAndroidChanges();
                        }
                    }
                }
            }

            endTransaction();
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "removeCategoryFromTables()", e);
        }

        return bResult;
    }
	
	/**
	 * Merges categories found in record tables and in hNewCategories into the categories table.
	 * Lookups use upper-case names as keys. iAdded counts both inserts and updates.
	 */
	public void cleanCategories(boolean bForce, Hashtable<String, CategoryInfo> hNewCategories)
	{
		String[] sCategoryField = {"autoid", "clxcategory"};
		int iAdded = 0;
		
		try
		{
			Log.d("ClSqlDatabase", "cleanCategories() START");
			long lLastSyncPC = getPrefLong("lastSync_PcTime_PreProcessed", 0);
			long lLastSyncHH = getPrefLong("lastSync_PcTime", 0);

            // Duplicate removal and flag reset run only when the two last-sync prefs differ, or
            // when bForce is set.
            if(lLastSyncPC != lLastSyncHH || bForce == true)
			{
				long 	lID = 0;

				//First remove any duplicates
				String sLastCategory = null;
				String sName = null;
				m_cLastQueryInfo = new QueryInfo("categories", sCategoryField, null, null, "clxcategory");
    			// Rows are sorted by clxcategory so that duplicates sit next to each other. Only
    			// neighbouring rows in that order are compared.
    			Cursor cursor = mySqlDatabaseHelper.query("categories", sCategoryField, null, null, null, null, "clxcategory");
    			if(cursor != null)
				{
					boolean bRet = cursor.moveToFirst();
					while(bRet == true)
					{
						lID = cursor.getLong((int)0);
						sName = cursor.getString((int)1);
					
						if(sName != null)
							sName = sName.trim();
						
						// The first row of each run is kept. sLastCategory still advances after a
						// delete, so a run of three keeps one row and deletes two.
						if(sLastCategory != null && sName != null && sName.equalsIgnoreCase(sLastCategory) == true)
						{
							Log.d("ClSqlDatabase","Deleting duplicate category: " + sName);
							deleteCategory(lID);
						}
						
						//Move forward to the next record
						bRet = cursor.moveToNext();
						sLastCategory = sName;
					}
					
					cursor.close();
					cursor = null;
				}
    			
    			//Enable all the non-special categories in the categories table
    			ContentValues cv = new ContentValues();
    			cv.put("isContact", true);
    			cv.put("isCalendar", true);
    			cv.put("isTask", true);
    			cv.put("isMemo", true);
    			cv.put("isExpense", true);
    			cv.put("isHistory", true);
    			String[] sArgs = {"0"};
    			// The filter matches rows whose specialCode differs from 0.
    			mySqlDatabaseHelper.update("categories", cv, "specialCode!=?", sArgs);
			}
			
			//Now that duplicates have been removed get a list in a hashtable
			Hashtable<String, CategoryInfo> hCategories = getCategoryListMap(0, true, true);
			if(hCategories != null)
			{
				String sName = null;
				ArrayList<String> arNames = null;

				//Populate from existing categories
				iAdded = 0;
				for(int iCntr = 0; iCntr < 6; iCntr++)
				{
					switch(iCntr)
					{
					
						case 0:
							arNames = getCategoriesInTable("contacts");
							break;
	
						case 1:
							arNames = getCategoriesInTable("calendar");
							break;
	
						case 2:
							arNames = getCategoriesInTable("tasks");
							break;
	
						case 3:
							arNames = getCategoriesInTable("memos");
							break;
	
						case 4:
							arNames = getCategoriesInTable("expenses");
							break;
	
						case 5:
							// Pass 5 adds only the "no category" and "all categories" names, and
							// only when hNewCategories holds them under their upper-case keys.
							arNames = new ArrayList<String>();
							if(hCategories != null && hNewCategories != null)
							{
								//"<No Category>"
								if(hNewCategories.containsKey(mContext.getString(R.string.no_category).toUpperCase()) == true)
									arNames.add(mContext.getString(R.string.no_category));
								
								//"<All Categories>"
								if(hNewCategories.containsKey(mContext.getString(R.string.all_categories).toUpperCase()) == true)
									arNames.add(mContext.getString(R.string.all_categories));
							}
							break;
					}
					
					CategoryInfo cat = null;
					int iCntr2 = 0;
					int iTotal = arNames.size();
					for(iCntr2 = 0; iCntr2 < iTotal; iCntr2++)
					{
						//Trim the name off
						sName = arNames.get(iCntr2).trim();
						if(sName.equals("") == false)
						{
							CategoryInfo catMatch = null;
							CategoryInfo catNew = null;

									if(sName != null && sName.length() > 0)
									{	
										// A name already in hCategories takes the else branch,
										// which can only update it. Otherwise it is inserted.
										catMatch = hCategories.get(sName.toUpperCase());
										if(catMatch == null)
										{
                                            //Search the appropriate hashList for the category to match
                                            if(hNewCategories != null)
                                                catMatch = hNewCategories.get(sName.toUpperCase());

                                            if(catMatch == null)
                                            {
                                                //Create a new category entry and insert it into the database
                                                catNew = new CategoryInfo();

                                                catNew.m_sName = sName;
                                                // COLORS is indexed by the random index, so m_iColor
                                                // and m_iColorIndex stay consistent.
                                                catNew.m_iColorIndex = CL_Tables.Categories.getRandomColorIndex();
                                                catNew.m_iColor = CL_Tables.Categories.COLORS[catNew.m_iColorIndex];
                                            }
                                            else
                                                catNew = catMatch;

                                            //Mark which table this category is in
                                            switch(iCntr)
                                            {
                                                case 0:
                                                    //Mark that the category is used in contacts
                                                    catNew.m_bIsContact = true;
                                                    break;

                                                case 1:
                                                    //Mark that the category is used in events
                                                    catNew.m_bIsCalendar = true;
                                                    break;

                                                case 2:
                                                    //Mark that the category is used in tasks
                                                    catNew.m_bIsTask = true;
                                                    break;

                                                case 3:
                                                    //Mark that the category is used in memos
                                                    catNew.m_bIsMemo = true;
                                                    break;

                                                case 4:
                                                    //Mark that the category is used in expense
                                                    catNew.m_bIsExpense = true;
                                                    break;

                                                default:
                                                    break;
                                            }

                                            addCategory(catNew);
                                            // Adding the name here means later tables find it in
                                            // hCategories, and it is not inserted a second time.
                                            hCategories.put(sName.toUpperCase(), catNew);
                                            iAdded++;
                                            Log.d("ClSqlDatabase", "Adding category: " + catNew.m_sName + ", ColorIndex: " + catNew.m_iColorIndex + ", Color: " + catNew.m_iColor);
                                        }
                                        else
                                        {
                                            CategoryInfo catPrev = null;
                                            if(hNewCategories != null)
                                            {
                                                cat = hNewCategories.get(sName.toUpperCase());
                                                catPrev = hCategories.get(sName.toUpperCase());
                                                // Only names present in both maps are updated. When
                                                // the inserted object came from hNewCategories, cat
                                                // and catPrev are the same object.
                                                if(cat != null && catPrev != null)
                                                {
                                                    //Copy the category's 'used' fields from the existing entry
                                                    cat.m_bIsContact = catPrev.m_bIsContact;
                                                    cat.m_bIsCalendar = catPrev.m_bIsCalendar;
                                                    cat.m_bIsTask = catPrev.m_bIsTask;
                                                    cat.m_bIsMemo = catPrev.m_bIsMemo;
                                                    cat.m_bIsExpense = catPrev.m_bIsExpense;
                                                    cat.m_bIsHistory = catPrev.m_bIsHistory;

                                                    //Mark which table this category is in
                                                    switch(iCntr)
                                                    {
                                                        case 0:
                                                            //Mark that the category is used in contacts
                                                            cat.m_bIsContact = true;
                                                            break;

                                                        case 1:
                                                            //Mark that the category is used in events
                                                            cat.m_bIsCalendar = true;
                                                            break;

                                                        case 2:
                                                            //Mark that the category is used in tasks
                                                            cat.m_bIsTask = true;
                                                            break;

                                                        case 3:
                                                            //Mark that the category is used in memos
                                                            cat.m_bIsMemo = true;
                                                            break;

                                                        case 4:
                                                            //Mark that the category is used in expense
                                                            cat.m_bIsExpense = true;
                                                            break;

                                                        default:
                                                            break;
                                                    }

                                                    // Differing ids force an update. With equal ids, the
                                                    // row is updated only when the color is not one of
                                                    // the listed black, white or grey values.
                                                    if(cat.m_lID != catPrev.m_lID)
                                                    {
                                                        updateCategory(catPrev.m_lID, cat);
                                                        iAdded++;
                                                        Log.d("ClSqlDatabase", "Updating category: " + cat.m_sName + ", ColorIndex: " + cat.m_iColorIndex + ", Color: " + cat.m_iColor);
                                                    }
                                                    else if(cat.m_iColor != Color.rgb(0, 0, 0) && cat.m_iColor != 0xFFFFFFFF && cat.m_iColor != 0xFF000000 && cat.m_iColor != Color.rgb(256, 256, 256) && cat.m_iColor != Color.rgb(126, 126, 126) && cat.m_iColor != 0xFFFFFFFF)
                                                    {
                                                        updateCategory(catPrev.m_lID, cat);
                                                        iAdded++;
                                                        Log.d("ClSqlDatabase", "Updating category: " + cat.m_sName + ", ColorIndex: " + cat.m_iColorIndex + ", Color: " + cat.m_iColor);
                                                    }
                                                }
                                            }
                                        }
                                    }
							}
					}
				}
            }

            //Create default categories
            createDefaultCategories();
            
            Log.d("ClSqlDatabase", "cleanCategories() END (" + iAdded + " updated)");
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "cleanCategories()", e);
		}
	}

    public ArrayList<String> getCategoriesForAccountsContacts()
    {
        return getCategoryList("accountName NOT NULL AND accountType NOT NULL AND accountName !='' AND accountType != ''");
    }
	
	/**
	 * Code 0 is never treated as special, and no query is run for it.
	 */
	public boolean isSpecialCategory(int iCode)
	{
		boolean bRet = false;
		
		if(iCode != 0)
		{
			Cursor cursor = getCategoryBySpecialCode(iCode);
			if(cursor != null)
	        {
				if(cursor.moveToFirst() == true)
					bRet = true;
				
				cursor.close();
	        }
		}
			
		return bRet;
	}
	
	public boolean isCategory(String sName)
	{
		// An unknown name is expected to give id 0.
		if(getCategoryId(sName) != 0)
			return true;
		else
			return false;
	}
	
	public Cursor getCategoryByName(String sName)
	{
		// LIKE is used here, so the match ignores ASCII case, and any % or _ in sName acts as a
		// wildcard.
		return getCategoryCursor(0, "clxcategory LIKE ?", new String[]{sName}, null, true);
	}
	
	public Cursor getCategoryBySpecialCode(int iCode)
	{
		return getCategoryCursor(0, "specialCode=?", new String[]{Long.toString(iCode)}, null, true);
	}
	
	/**
	 * Returns each category name once, compared without case. The first spelling seen is kept, in
	 * order of first appearance. Returns an empty list on error, never null.
	 */
	public ArrayList<String> getCategoriesInTable(String sTable)
	{
		ArrayList<String> ar = new ArrayList<String>();
		String sCategoryList = null;
        String sCategory = null;
        String[] arCategories = null;
        int iCntr = 0;
        int iTotal = 0;
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		
		try
		{
			Log.d("ClSqlDatabase","getCategoriesInTable(" + sTable + ")");
			
			// sTable is pasted into the SQL text, so it must be a plain table name. DISTINCT
			// removes only identical whole lists, so names are deduplicated again below.
			String sSql = "SELECT DISTINCT multiCategory FROM " + sTable;
			Cursor cursor = mySqlDatabaseHelper.rawQuery(sSql, null);
			if(cursor != null)
			{
				boolean bRet = cursor.moveToFirst();
				while(bRet)
				{
					sCategoryList = cursor.getString(0);
				
					if(sCategoryList != null)
						sCategoryList = sCategoryList.trim();
					
					if(sCategoryList != null && sCategoryList.length() > 0)
					{
						arCategories = CL_Tables.Categories.categoriesToArray(sCategoryList);

						iTotal = arCategories.length;
						for(iCntr = 0; iCntr < iTotal; iCntr++)
						{
                            sCategory = arCategories[iCntr];
                            if(map.containsKey(sCategory.toUpperCase()) == false)
                            {
                                ar.add(sCategory);
                                map.put(sCategory.toUpperCase(), true);
                            }
						}
					}
					
					bRet = cursor.moveToNext();
				}
				
				cursor.close();
				cursor = null;
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase","getCategoriesInTable(" + sTable + ")", e);
		}
		
		return ar;
	}
	
	/**
	 * Short form: no color index (-1), special code 0, no account, zero times, calendar id 0, and
	 * all six is* flags true.
	 */
	public long addCategory(String sName, int iColor)
	{
		return addCategory(sName, iColor, -1, 0, null, null, 0, 0, 0);
	}
	
	public long addCategory(String sName, int iColor, int iColorIndex, int iSpecialCode, String sAccountName, String sAccountType, long lCalendarId)
	{
		return addCategory(sName, iColor, iColorIndex, iSpecialCode, sAccountName, sAccountType, 0, 0, lCalendarId);
	}
	
	public long addCategory(CategoryInfo cat)
	{	
		return addCategory(cat.m_sName, cat.m_iColor, cat.m_iColorIndex, cat.m_iSpecialCode, cat.m_sAccountName, cat.m_sAccountType, cat.m_lModifiedHH, cat.m_lModifiedPC, cat.m_lCalendarId);
	}
	
	public long addCategory(String sName, int iColor, int iColorIndex, int iSpecialCode, String sAccountName, String sAccountType, long lModifiedHH, long lModifiedPC, long lCalendarId)
	{
		return addCategory(sName, iColor, iColorIndex, iSpecialCode, sAccountName, sAccountType, lModifiedHH, lModifiedPC, lCalendarId, true,true,true,true,true,true);
	}
		
	public long addCategory(String sName, int iColor, int iColorIndex, int iSpecialCode, String sAccountName, String sAccountType, long lModifiedHH, long lModifiedPC, long lCalendarId
							, boolean bIsContact, boolean bIsCalendar, boolean bIsTask, boolean bIsMemo, boolean bIsExpense, boolean bIsHistory)
	{
		long lResult = 0;
	
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("clxcategory", sName);
			// The color is stored in the form AndroidToColor produces, not as the raw Android int.
			cv.put("color", CL_Tables.Categories.AndroidToColor(iColor));

			cv.put("accountName", sAccountName);
			cv.put("accountType", sAccountType);
			cv.put("colorIndex", iColorIndex);
			cv.put("specialCode", iSpecialCode);
			cv.put("isContact", bIsContact);
			cv.put("isCalendar", bIsCalendar);
			cv.put("isTask", bIsTask);
			cv.put("isMemo", bIsMemo);
			cv.put("isExpense", bIsExpense);
			cv.put("isHistory", bIsHistory);

			cv.put("modifiedHH", lModifiedHH);
			cv.put("modifiedPC", lModifiedPC);

            cv.put("accountCalendarId", lCalendarId);
			insertCategory(cv);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase","addCategory()", e);
		}
		
		return lResult;
	}
	
	public Cursor getUserfields()
	{
		Cursor cursor = null;
    	try
		{
    		SQLiteQueryBuilderHelper mySqlQueryBuilder = new SQLiteQueryBuilderHelper(this.isEncrypted());
        	mySqlQueryBuilder.setTables("userfields");
        	mySqlQueryBuilder.setProjectionMap(sUserfieldsHashMap);
    	    // Column order is relied on by callers: 0 is _id, 1 is name, 2 is userindex.
    	    String [] projectionIn = {
    	    		"_id",
					"name",
					"userindex",
			};

			m_cLastQueryInfo = new QueryInfo("userfields", projectionIn, null, null, null);
    	    cursor = mySqlQueryBuilder.query(
    	    		mySqlDatabaseHelper, projectionIn,
	    	            null,		// WHERE
	    	            null,		// WHERE args
	    	            null, 		// GROUP BY
	    	            null,		// HAVING
	    	            null);		// ORDER BY
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getUserfields()", e);
			cursor = null;
		}

		return cursor;
	}
	
	/**
	 * Returns an empty array, not null, when the query fails.
	 */
	public CL_Tables.Userfields.ClxUserField[] getUserfieldsArray()
	{
		ArrayList<CL_Tables.Userfields.ClxUserField> arUserfield = new ArrayList<CL_Tables.Userfields.ClxUserField>();
		Cursor cursor = getUserfields();
    	if(cursor != null)
        {
	        boolean bRet = cursor.moveToFirst();
			while(bRet)
			{
				long lId = cursor.getLong(0);
				String sName = cursor.getString(1);
				int iIndex = cursor.getInt(2);
				arUserfield.add(new CL_Tables.Userfields.ClxUserField(sName, lId, iIndex));

				// Now onto the next row
	        	bRet = cursor.moveToNext();
			}
        	cursor.close();
        }
    	
    	return arUserfield.toArray(new CL_Tables.Userfields.ClxUserField[arUserfield.size()]);
	}
	
	/**
	 * Ensures user fields 1 to 9 exist. Existing indexes are left untouched and only missing ones
	 * are inserted.
	 */
	public boolean createDefaultUserFields()
	{
		boolean bRet = false;
		long lID = 0;
		int iIndex = 0;
		Hashtable<Integer, Long> hIndexes = new Hashtable<Integer, Long>();
		
		try
		{
			//Load the hashtable with the currently existing indexes
			Cursor cursor = getUserfields();
	    	if(cursor != null)
	        {
		        bRet = cursor.moveToFirst();
				while(bRet)
				{
					
					lID = cursor.getLong(0);
					iIndex = cursor.getInt(2);
					
					hIndexes.put(iIndex, lID);
					bRet = cursor.moveToNext();
				}
	        	cursor.close();
	        }
	    	
	    	String sDefault = mContext.getString(R.string.user_field);
	    	ContentValues cvNew;
	    	for(iIndex = 1; iIndex <= 9; iIndex++)
	    	{
	    		if(hIndexes.get(iIndex) == null)
	    		{
	    			cvNew = new ContentValues();
		    		cvNew.put("userindex", iIndex);
		    		// Every "%1" in the template is replaced by the index, so index 7 puts "7" in
		    		// its place.
		    		cvNew.put("name", sDefault.replace("%1", Integer.toString(iIndex)));
					mySqlDatabaseHelper.insert("userfields", null, cvNew);
	    		}
	    	}
	    	
	    	bRet = true;
		}
		catch(Exception e)
		{
			bRet = false;
			Log.e("ClSqlDatabase", "createDefaultUserFields()", e);
		}
		
		return bRet;
	}
		
	/**
	 * Fills subject and newnote for memos whose newnote is empty or null. Column 3 must be the
	 * note column in MEMOS_FIELDS_ALL.
	 */
	public boolean updateNewnoteField()
	{
		boolean bRet = false;
		long lID = 0;
		String sNote = null;
		String[] sSubjectNote = null;
		
		try
		{
			Log.d("ClSqlDatabase","updateNewnoteField() begin");
			
			String[] sWhereArgs = {new String("")};
    	    Cursor cursor = getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, "(newnote=? OR newnote ISNULL)", sWhereArgs, null);
	    	if(cursor != null)
	        {
		        bRet = cursor.moveToFirst();
				while(bRet)
				{
				
					lID = cursor.getLong(0);
					sNote = cursor.getString(3);
					
					sSubjectNote = CL_Tables.Memos.splitNoteField(sNote);
					
					ContentValues cv = new ContentValues();
					cv.put("subject", sSubjectNote[0]);
					cv.put("newnote", sSubjectNote[1]);
					updateMemo(lID, cv);
					
					bRet = cursor.moveToNext();
				}
				
				cursor.close();
	        }
	    	
	    	bRet = true;
		}
		catch(Exception e)
		{
			bRet = false;
            Log.e("ClSqlDatabase", "updateNewnoteField()", e);
		}
		
		return bRet;
	}

    /**
     * For every key without a dot, adds a copy with both key and value prefixed by the table name.
     * For example, "name" -> "name" with "contacts" adds "contacts.name" -> "contacts.name".
     * Original entries are kept, and keys that already contain a dot are skipped.
     */
    public static void addBaseNameToMap(HashMap<String, String> hm, String sTableBaseName)
    {
        HashMap<String, String> hmTemp = new HashMap<String, String>();

        //Iterate thru the hashmap and
        //save the fields to a new map with leading table names
        for(Map.Entry<String, String> entry : hm.entrySet())
        {
            // New entries go into hmTemp first, because putting into hm while iterating its
            // entrySet would throw ConcurrentModificationException.
            if(entry.getKey().indexOf(".") < 0)
            {
                hmTemp.put(sTableBaseName + "." + entry.getKey(), sTableBaseName + "." + entry.getValue());
            }
        }

        //Append hmTemp to the main hashmap
        hm.putAll(hmTemp);
        hmTemp.clear();
    }
	
	public long getInternalEvents_UpdatedCnt()
	{
		return mInternalEvents_UpdatedCnt;
	}
	
	public void close()
	{
		try
		{
			Log.logToFile("log_db.txt","ClSqlDatabase.close()");

			// Prefs are committed before the database is closed.
			checkCommitPrefs(true);

			if(mySql_GetClId_FromAndroidId != null)
			{
				mySql_GetClId_FromAndroidId.close();
				mySql_GetClId_FromAndroidId = null;
			}
		    
            if(mySqlDatabaseHelper != null)
            {
                // Every nested transaction still open is marked successful and ended, so pending
                // work is committed rather than rolled back.
                while(mySqlDatabaseHelper.inTransaction() == true)
		        {
                    Log.d("ClSqlDatabase","close() completing unfinished transaction");
                    mySqlDatabaseHelper.setTransactionSuccessful();
		        	mySqlDatabaseHelper.endTransaction();
		        }

                Log.d("ClSqlDatabase","close() closing SQL database");
                mySqlDatabaseHelper.close();
                mySqlDatabaseHelper.releaseReference();
                mySqlDatabaseHelper = null;
            }
			
			android.database.sqlite.SQLiteDatabase.releaseMemory();
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "close()", e);
			Log.logToFile("log_db.txt","ClSqlDatabase.close() " + e.toString());

            //Release all references
			mySql_GetClId_FromAndroidId = null;
			mySqlDatabaseHelper = null;
        }
		
		// The flag is cleared even when closing failed.
		mOpenValidDb = false;

	}

	public String[] getTableList()
	{
		// Stays null when sqlite_master lists no tables, so callers get null rather than an empty
		// array.
		String[] sTables = null;
		
		//SELECT name FROM sqlite_master WHERE type='table' 
		String[] projectionIn = {"name"};
		String where = "type=?";
		String[] whereArgs = {"table"};
		m_cLastQueryInfo = new QueryInfo("sqlite_master", projectionIn, where, whereArgs, null);
	    Cursor cursor = mySqlDatabaseHelper.query("sqlite_master", projectionIn, where, whereArgs, null, null, null);
	    if(cursor != null)
	    {
	    	boolean bRet = cursor.moveToFirst();
	    	if(bRet)
	    		sTables = new String[cursor.getCount()];
	    	
		    int iCntr = 0;
			while(bRet)
			{
				sTables[iCntr] = cursor.getString(0);
				bRet = cursor.moveToNext();
				iCntr++;
			}
			
			cursor.close();
			cursor = null;
	    }
		
		return sTables;
	}

}
