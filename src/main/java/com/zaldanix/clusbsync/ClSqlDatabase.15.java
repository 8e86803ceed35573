package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("SpellCheckingInspection")
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
	private static HashMap<String, String> sCategoriesHashMap;

	/**
	 * Database helper used for all queries
	 */
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;

	/**
	 * This holds the last query built by getCategoryCursor, getCategory or getCategoryId.
	 */
	public QueryInfo m_cLastQueryInfo = null;

	/**
	 * Besides the entries keyed by name, "" holds the cached No Category record.
	 */
	protected Hashtable<String, CategoryInfo> m_hashCategoryMap = null;
	
	/**
	 * Class used to store all the information about categories.
	 */
	public static class CategoryInfo
	{
		public long    m_lID           = 0;
		public String  m_sName         = null;
		public String  m_sAccountName  = null;
		public String  m_sAccountType  = null;
		public int     m_iColor        = 0;
		public int     m_iSpecialCode  = 0;
		/**
		 * -1 means no palette index is set. Values 0 to 24 select an entry from
		 * CL_Tables.Categories.COLORS.
		 */
		public int     m_iColorIndex   = -1;
		public int     m_iColorBorder  = -1;
		
		public long    m_lModifiedPC   = 0;   //Date (in millis) that the record was last modified on the PC
		public long    m_lModifiedHH   = 0;   //Date (in millis) that the record was last modified on the hand held
		public long    m_lCalendarId   = 0;   //Calendar id of the account

		public boolean m_bChecked      = false; //Track if this category has been selected
		public boolean m_bIsContact    = true;  //Tracks if this category is valid for contact records
		public boolean m_bIsCalendar   = true;  //Tracks if this category is valid for calendar records
		public boolean m_bIsTask       = true;  //Tracks if this category is valid for todo records
		public boolean m_bIsMemo       = true;  //Tracks if this category is valid for memo records
		public boolean m_bIsExpense    = true;  //Tracks if this category is valid for expense records
		public boolean m_bIsHistory    = true;  //Tracks if this category is valid for history records
		public boolean m_bPrivate      = false; //Tracks if this category is private
		
		public long     m_lRingtoneID        = 0;
		public String   m_sEventAlarmID      = null;
		public String   m_sTaskAlarmID       = null;
                                             
		public String toString()   {return m_sName;}
	}

	/**
	 * Get a cursor (groupname, groupname2, _id) with the distinct contact values for the given grouping.
	 * For category grouping the multi category field is split on ";" into single categories.
	 * @param groupType          The grouping type (0 none, 1 category, 2 city, 3 city/zip, 4 company, 6 country, 7 country/zip)
	 * @return The cursor containing the group fields
	 */
	public Cursor getContactsGroups(long groupType)
	{
		Cursor      oCursor = null;
		String      sSql = null;
		String[]    asStateCountryGroupFields = {"groupname", "groupname2", "_id"};
		MatrixCursor	mat   = null;
		HashMap<String, Boolean> hashAdded = new HashMap<String, Boolean>();
		
		mat   = new MatrixCursor(asStateCountryGroupFields);
		
		// A grouping not listed here, such as 5, leaves sSql null and returns an empty cursor.
		switch ((int)groupType)
		{
		case 0:
			MatrixCursor.RowBuilder mrb = mat.newRow();
			mrb.add("");
			mrb.add(0);
			break;
		case 1:
			sSql = "SELECT DISTINCT multiCategory FROM contacts";
			break;
		case 2:
			sSql = "SELECT DISTINCT addrCity1 FROM contacts";
			break;
		case 3:
			sSql = "SELECT DISTINCT addrCity1, addrZipCode1 FROM contacts";
			break;
		case 4:
			sSql = "SELECT DISTINCT companyName FROM contacts";
			break;
		case 6:
			sSql = "SELECT DISTINCT addrCountry1 FROM contacts";
			break;
		case 7:
			sSql = "SELECT DISTINCT addrCountry1, addrZipCode1 FROM contacts";
			break;
		}

		if (sSql != null)
		{
			MatrixCursor.RowBuilder mrb = null;
			
			// Add No group
			long lOffsetID = 0;
			// In the category grouping, the first row is "No group" with id 0, so the real
			// categories start at id 1.
			if (groupType == 1)
			{
				mrb = mat.newRow();
				mrb.add("");
				mrb.add("");
				mrb.add(0L);
				lOffsetID++;
			}
			
			oCursor = mySqlDatabaseHelper.rawQuery(sSql, null);
			
			if (oCursor != null)
			{
				for (boolean bValid = oCursor.moveToFirst(); bValid; bValid = oCursor.moveToNext())
				{
					if (groupType == 1)
					{
						//Multiple categories needs to be split up so loop through
						String      sCategories = oCursor.getString(0);
						
						if (sCategories != null && sCategories.length() > 0)
						{
							String[] asCategoryList = sCategories.split(";");
							
							for (String sCategory : asCategoryList)
							{
								if (sCategory.length() > 0)
								{
									//Make sure we don't already have this item when adding it
									if (!hashAdded.containsKey(sCategory.toUpperCase()))
									{
										mrb = mat.newRow();
										mrb.add(sCategory);
										mrb.add("");
										// The _id is the running row position, not a database id.
										mrb.add(lOffsetID);
										
										hashAdded.put(sCategory.toUpperCase(), true);
										
										lOffsetID++;
									}
								}
							}
						}
					}
					else
					{
						mrb = mat.newRow();
						mrb.add(oCursor.getString(0));
						// Only grouping 3 copies the second selected column into groupname2. Every
						// other grouping writes an empty string there.
						if (groupType == 3)
							mrb.add(oCursor.getString(1));
						else
							mrb.add("");
						
						mrb.add(lOffsetID);
						
						lOffsetID++;
					}
				}
				oCursor.close();
			}
		}
		
		return mat;
	}
	
	/**
	 * Simple checksum of a string, each character weighted by its position
	 * @param sString
	 * @return the CRC
	 */
	@SuppressWarnings("unused")
	private long calculateCRC(String sString)
	{
		long lReturn = 0;
		
		if (sString != null && sString.length() > 0)
		{
			int iLen = sString.length();
			for (int i=0; i < iLen; i++)
			{
				// Each character is weighted by its index, so the first character has weight 0 and
				// never changes the result. Example: "ab" gives 'a'*0 + 'b'*1 = 98.
				lReturn += sString.charAt(i) * i;
			}
		}
		
		return lReturn;
	}
	
	/**
	 * Get a Cursor containing all the categories
	 * @return
	 */
	public Cursor getCategoryCursor()
	{
		return getCategoryCursor(0, null);
	}
	
	
	/**
	 * Get a Cursor containing all the categories
	 * @param sWhere string to use as sql where clause (optional)
	 * @return
	 */
	public Cursor getCategoryCursor(String sWhere)
	{
		return getCategoryCursor(0, sWhere);
	}	
	
	/**
	 * Get a Cursor containing all the categories
	 * @param iRecordType what type of record (0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6 expense)
	 * @return a cursor to the category details
	 */
	public Cursor getCategoryCursor(int iRecordType, String sWhere)
	{
		// This path passes bIncludeAllCat for both special flags. With false, both the All
		// Categories (90) and No Category (100) rows are left out.
		return getCategoryCursor(iRecordType, sWhere, false);
	}
	
	/**
	 * Get a Cursor containing all the categories
	 * @param sWhere string to use as sql where clause (optional)
	 * @param asParams string array to use as sql parameters for the ? placeholders in sWhere (optional)
	 * @return
	 */
	public Cursor getCategoryCursor(String sWhere, String[] asParams)
	{
		// Unlike the (int, String) overloads, this one always includes both the 90 and 100 special
		// rows.
		return getCategoryCursor(0, sWhere, asParams, null, true, true);
	}
	
	/**
	 * Get a Cursor containing all the categories
	 * @param iRecordType what type of record (0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6 expense)
	 * @return a cursor to the category details
	 */
	public Cursor getCategoryCursor(int iRecordType, String sWhere, boolean bIncludeAllCat)
	{
		return getCategoryCursor(iRecordType, sWhere, null, "specialCode DESC, clxcategory COLLATE NOCASE", bIncludeAllCat);
	}	

	public Cursor getCategoryCursor(int iRecordType, String sWhere, String[] asParams, String sOrderBy, boolean bIncludeAllCat)
	{
		// A single flag controls both the 90 and the 100 special rows.
		return getCategoryCursor(iRecordType, sWhere, asParams, sOrderBy, bIncludeAllCat, bIncludeAllCat);
	}
		
	public Cursor getCategoryCursor(int iRecordType, String sWhere, String[] asParams, String sOrderBy, boolean bIncludeAllCat, boolean bIncludeNoCat)
	{
		return getCategoryCursor(iRecordType, CL_Tables.Categories.CATEGORIES_FIELDS_ALL, sWhere, asParams, sOrderBy, bIncludeAllCat, bIncludeNoCat);
	}	
	
	/**
	 * Get a Cursor containing all the categories
	 * @param iRecordType what type of record (0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6 expense)
	 * @param sWhere with an optional WHERE filter or null (to read all Categories)
	 * @return a cursor to the category details
	 */
	public Cursor getCategoryCursor(int iRecordType, String[] fields, String sWhere, String[] asParams, String sOrderBy, boolean bIncludeAllCat, boolean bIncludeNoCat)
	{
		Cursor oReturn = null;
		String sWhereTmp = "";
		
		try
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
            qb.setTables("categories");
            qb.setProjectionMap(sCategoriesHashMap);

            if (fields == null || fields.length == 0)
            	fields = CL_Tables.Categories.CATEGORIES_FIELDS_ALL;
            
            // Record type 0, or any value not listed here (for example 5), adds no record type
            // filter.
            if (iRecordType == 1)
            	sWhereTmp = "isContact=1";
            else if (iRecordType == 2)
            	sWhereTmp = "isCalendar=1";
            else if (iRecordType == 3)
            	sWhereTmp = "isTask=1";
            else if (iRecordType == 4)
            	sWhereTmp = "isMemo=1";
            else if (iRecordType == 6)
            	sWhereTmp = "isExpense=1";

            if (sWhere != null)
            {
            	if (sWhereTmp != null && sWhereTmp.length() != 0)
            		sWhereTmp = sWhereTmp + " AND (" + sWhere + ")";
            	else
            		sWhereTmp = "(" + sWhere + ")";
            }
            
            //Always include regular categories
            String sWhereSpecial = "(specialCode='0' OR specialCode IS NULL";
            //Add the All Categories entry if requested
            if (bIncludeAllCat)
            	sWhereSpecial = sWhereSpecial + " OR specialCode='90'";

            //Add the No Category entry if requested
            if (bIncludeNoCat)
            	sWhereSpecial = sWhereSpecial + " OR specialCode='100'";
            
            sWhereSpecial = sWhereSpecial  + ")";
            
            // Example: record type 2, sWhere "x=1", bIncludeAllCat true and bIncludeNoCat false
            // give "isCalendar=1 AND (x=1) AND (specialCode='0' OR specialCode IS NULL OR
            // specialCode='90')".
            if (sWhereTmp != null && sWhereTmp.length() != 0)
        		sWhereTmp = sWhereTmp + " AND " + sWhereSpecial;
        	else
        		sWhereTmp = sWhereSpecial;

            //Store the last query
            m_cLastQueryInfo = new QueryInfo("categories", fields, sWhereTmp, asParams, sOrderBy);
            oReturn = qb.query(mySqlDatabaseHelper, fields, sWhereTmp, asParams, null, null, sOrderBy);
		}
		catch (Exception e)
		{
			// Any failure is logged and the method returns null, so callers must check for null.
			Log.e("ClSqlDatabase", "getCategoryCursor failed", e);
		}
		
		return oReturn;
	}
	
	/**
	 * Get a Cursor containing all the category records for the list of names passed in
	 * @param asNames an Array of category names to get the some details for
	 * @return a cursor to the category details
	 */
	public Cursor getCategories(String asNames[])
	{
		Cursor oReturn = null;
		int    iCount = 0;
		
		// A null or empty array returns null, not an empty cursor.
		if (asNames != null && asNames.length > 0)
		{
			iCount = asNames.length;
			
			String[] asParams = new String[iCount];
			
			String sWhere = "";
			for (int i=0; i < iCount; i++)
			{
				if (sWhere.length() > 0)
					sWhere = sWhere + " OR ";
				
				// LIKE treats % and _ in a name as wildcards, and SQLite's LIKE ignores ASCII
				// case.
				sWhere = sWhere + "clxcategory LIKE ?";
				asParams[i] = asNames[i];
			}
			
			
			oReturn = getCategoryCursor(sWhere, asParams);
		}
		
		return oReturn;
	}
	
	/**
	 * Get a array list of category name strings for all the stored categories
	 * @return the list of name strings
	 */
	public ArrayList<String>getCategoryList()
	{
		return getCategoryList(0, null);
	}
	
	/**
	 * Get a array list of category name strings for all the stored categories
	 * @return the list of name strings
	 */
	public ArrayList<String>getCategoryList(String sWhere)
	{
		return getCategoryList(0, sWhere);
	}
	
	/**
	 * Get a array list of category name strings for all the stored categories
	 * @param iRecordType what type of record (0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6 expense)
	 * @return the list of name strings
	 */
	public ArrayList<String>getCategoryList(int iRecordType, String sWhere)
	{
		ArrayList<String> oReturn = new ArrayList<String>();
		
		Cursor cCategoryCursor = null;
		try 
		{
			cCategoryCursor = getCategoryCursor(iRecordType, sWhere);

			if (cCategoryCursor != null)
			{
				for (boolean bValid = cCategoryCursor.moveToFirst(); bValid; bValid = cCategoryCursor.moveToNext())
					oReturn.add(cCategoryCursor.getString(1));
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getCategoryList failed", e);
		}
		
		if (cCategoryCursor != null)
			cCategoryCursor.close();
	
		return oReturn;		
	}	
	
	/**
	 * Get a hashtable of ClSqlDatabase.CategoryInfo class instances representing each category key is the category name
	 * @return
	 */
	public Hashtable<String, CategoryInfo> getCategoryListMap()
	{
		return getCategoryListMap(0);
	}
	
	/**
	 * Get the category info from the database using the category name
	 * @param sCategoryName name to lookup the category information in the database
	 * @return returns a reference to the category info or null if not found
	 */
	public CategoryInfo getCategoryInfo(String sCategoryName)
	{
		CategoryInfo    cReturn = null;
		
		Cursor cCategoryCursor = getCategoryByName(sCategoryName);
		if (cCategoryCursor != null)
		{
			if (cCategoryCursor.moveToFirst())
				cReturn = getCategoryInfo(cCategoryCursor);
			cCategoryCursor.close();
		}
		
		return cReturn;
	}	
	
	/**
	 * Get the category info from the current row of a category cursor
	 * @param cCategoryCursor a cursor to the category in question
	 * @return returns a reference to the category info or null if the cursor is null
	 */
	public CategoryInfo getCategoryInfo(Cursor cCategoryCursor)
	{
		CategoryInfo	cTmpCategory = null;
		
		if (cCategoryCursor != null)
		{
			cTmpCategory 				 = new CategoryInfo();
			// The column positions assume the CATEGORIES_FIELDS_ALL order. A cursor with fewer
			// columns, such as the three-column one in getCategoryId, cannot be passed here.
			// Column 18 is not read.
			cTmpCategory.m_lID           = cCategoryCursor.getLong   (0);
			cTmpCategory.m_sName         = cCategoryCursor.getString (1);
			cTmpCategory.m_iColor        = CL_Tables.Categories.ColorToAndroid(cCategoryCursor.getString (2));
			cTmpCategory.m_iColorIndex   = cCategoryCursor.getInt    (6);
			cTmpCategory.m_sAccountName  = cCategoryCursor.getString (3);
			
			cTmpCategory.m_sAccountType  = cCategoryCursor.getString (4);
			cTmpCategory.m_iSpecialCode  = cCategoryCursor.getInt    (5);
			cTmpCategory.m_lModifiedHH   = cCategoryCursor.getLong   (8);
			cTmpCategory.m_lModifiedPC   = cCategoryCursor.getLong   (7);
			cTmpCategory.m_lCalendarId   = cCategoryCursor.getLong   (9);

			cTmpCategory.m_bIsContact    = (cCategoryCursor.getInt(10) == 1);
			cTmpCategory.m_bIsCalendar   = (cCategoryCursor.getInt(11) == 1);
			cTmpCategory.m_bIsTask       = (cCategoryCursor.getInt(12) == 1);
			cTmpCategory.m_bIsMemo       = (cCategoryCursor.getInt(13) == 1);
			cTmpCategory.m_bIsExpense    = (cCategoryCursor.getInt(14) == 1);
			cTmpCategory.m_bIsHistory    = (cCategoryCursor.getInt(16) == 1);
			
			cTmpCategory.m_lRingtoneID   = cCategoryCursor.getLong(15);
			cTmpCategory.m_bPrivate      = (cCategoryCursor.getInt(17) == 1);
			cTmpCategory.m_sEventAlarmID = cCategoryCursor.getString(19);
			cTmpCategory.m_sTaskAlarmID  = cCategoryCursor.getString(20);
			
			if (cTmpCategory.m_sName != null)
				cTmpCategory.m_sName = cTmpCategory.m_sName.trim();

			// A color index from 0 to 24 replaces the stored color with that palette entry. The
			// default of -1, or any value outside that range, keeps the color read from column 2.
			if (cTmpCategory.m_iColorIndex >= 0 && cTmpCategory.m_iColorIndex < 25)
				cTmpCategory.m_iColor = CL_Tables.Categories.COLORS[cTmpCategory.m_iColorIndex];
			
			// The border is worked out after the palette override, so it always matches the final
			// m_iColor.
			cTmpCategory.m_iColorBorder = CL_Tables.Categories.borderColor(cTmpCategory.m_iColor);
		}
		
		return cTmpCategory;
	}	
	
	
	
	/**
	 * Get the category info from the database using the category special code
	 * @param iSpecialCode special code to lookup the category info
	 * @return returns a reference to the category info or null if not found
	 */
	public CategoryInfo getCategoryInfoBySpecialCode(int iSpecialCode)
	{
		CategoryInfo    cReturn = null;
		
		Cursor cCategoryCursor = getCategoryBySpecialCode(iSpecialCode);
		if (cCategoryCursor != null)
		{
			if (cCategoryCursor.moveToFirst())
				cReturn = getCategoryInfo(cCategoryCursor);
			cCategoryCursor.close();
		}
		
		return cReturn;
	}	
	
	/**
	 * Get a hashtable of ClSqlDatabase.CategoryInfo class instances representing each category key is the category name
	 * @param iRecordType what type of record (0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6 expense)
	 * @return
	 */
	public Hashtable<String, CategoryInfo> getCategoryListMap(int iRecordType)
	{
		return getCategoryListMap(iRecordType, true);
	}
	
	/**
	 * Get a hashtable of ClSqlDatabase.CategoryInfo class instances representing each category key is the category name
	 * @param iRecordType what type of record (0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6 expense)
	 * @param bUseUpper if true then this uses uppercase names to for the key into the hash map
	 * @return
	 */
	public Hashtable<String, CategoryInfo> getCategoryListMap(int iRecordType, boolean bUseUpper)
	{
		return getCategoryListMap(iRecordType, bUseUpper, false);
	}
	
	/**
	 * Get a hashtable of ClSqlDatabase.CategoryInfo class instances representing each category key is the category name
	 * @param iRecordType what type of record (0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6 expense)
	 * @param bUseUpper if true then this uses uppercase names to for the key into the hash map
	 * @param bIncludeAllCat true to include the special categories and false to not
	 * @return
	 */
	public Hashtable<String, CategoryInfo> getCategoryListMap(int iRecordType, boolean bUseUpper, boolean bIncludeAllCat)
	{
		Hashtable<String, CategoryInfo> oReturn = new Hashtable<String, CategoryInfo>();
		String   sCategoryName = null;
		CategoryInfo    cTmpCategory = null;
		
		Cursor cCategoryCursor = getCategoryCursor(iRecordType, null, bIncludeAllCat);
		if (cCategoryCursor != null)
		{
			for (boolean bValid = cCategoryCursor.moveToFirst(); bValid; bValid = cCategoryCursor.moveToNext())
			{
				sCategoryName = cCategoryCursor.getString(1);
				if (sCategoryName != null)
					sCategoryName = sCategoryName.trim();
				// Blank names are skipped. The key is the trimmed name, in upper case when
				// bUseUpper is set.
				if (sCategoryName == null || sCategoryName.length() == 0)
					continue;
				
				if (bUseUpper && sCategoryName != null)
					sCategoryName = sCategoryName.toUpperCase();
				
				cTmpCategory = getCategoryInfo(cCategoryCursor);
				// The first row wins for each key. Rows come ordered by specialCode DESC, so
				// special rows come before regular ones with the same key.
				if (!oReturn.containsKey(sCategoryName))
					oReturn.put(sCategoryName, cTmpCategory);
				
				//Always add the no category option
				if (bIncludeAllCat && cTmpCategory.m_iSpecialCode == 100)
					oReturn.put("", cTmpCategory);
			}
			cCategoryCursor.close();
		}
		
		return oReturn;
	}
	
	public Hashtable<Long, CategoryInfo> getCategoryListIDMap(int iRecordType, boolean bIncludeAllCat)
	{
		Hashtable<Long, CategoryInfo> oReturn = new Hashtable<Long, CategoryInfo>();
		
		//Loop though all the categories and add them into the hash table
		Hashtable<String, CategoryInfo> hashCategory = getCategoryListMap(iRecordType, false, bIncludeAllCat);
		ArrayList<ClSqlDatabase.CategoryInfo> alCategories = ClSqlDatabase.categoryInfoHashToList(hashCategory);
		
		// The No Category object can appear twice in the list, under its name and under "". Both
		// copies have the same id, so they collapse into one entry.
		for (ClSqlDatabase.CategoryInfo categoryTmp : alCategories)
			oReturn.put(categoryTmp.m_lID, categoryTmp);
		
		return oReturn;
	}	
	
	public static ArrayList<CategoryInfo> categoryInfoHashToList(Hashtable<String, CategoryInfo> hash)
	{
		ArrayList<CategoryInfo> alReturn = new ArrayList<CategoryInfo>();
	
		Set<Map.Entry<String, CategoryInfo>> setCategories = hash.entrySet();
		if (setCategories != null)
		{
			//Its easier to sort as a Java ArrayList
			for (Map.Entry<String, CategoryInfo> entryCategory : setCategories)
				alReturn.add(entryCategory.getValue());
		}
		
		//Sort the array list
		Collections.sort(alReturn, new Comparator<CategoryInfo>()
				{ 
					public int compare(CategoryInfo cat1, CategoryInfo cat2) 
					{ 
						// Names are never null here when the map comes from getCategoryListMap,
						// because that method skips rows with blank names.
						return cat1.m_sName.compareToIgnoreCase(cat2.m_sName);
					} 
				});
		
		return alReturn;
	}	
	
	
	
	public int getCategoryColor(int iRecordType, String sCategory)
	{
		Cursor			oCursor = null;
		int    			iReturn = 0;
		String 			sColor = "";
		
		try 
		{
			if (sCategory == null || sCategory.length() <= 0)
			{
				if (sCategory == null || sCategory.length() == 0)
				{
					//Check for the No category option in our map
					if (m_hashCategoryMap == null)
						refreshCategoryMap();
					
					// The No Category record is cached under the "" key after its first lookup, so
					// later calls skip the query.
					ClSqlDatabase.CategoryInfo cat = m_hashCategoryMap.get("");
					if (cat == null)
					{
						Cursor cNoCategoryCursor = getNoCategoryCursor();
						
						if (cNoCategoryCursor != null)
						{
							if (cNoCategoryCursor.moveToFirst())
							{
								cat = getCategoryInfo(cNoCategoryCursor);
								
								//Cache it so we don't have to look it up again
								m_hashCategoryMap.put("", cat);
								
								iReturn = cat.m_iColor;
							}
							cNoCategoryCursor.close();
						}
						
					}
					else
					{
						iReturn = cat.m_iColor;
					}
				}
			}
			else
			{
				if (m_hashCategoryMap == null)
					refreshCategoryMap();
				
				// The cache is looked up by the upper-case name. On a miss the database is queried
				// with LIKE, and that result is not cached.
				ClSqlDatabase.CategoryInfo cat = m_hashCategoryMap.get(sCategory.toUpperCase());
				
				if (cat != null)
				{
					iReturn = cat.m_iColor;
				}
				else
				{
					oCursor = getCategoryCursor("clxcategory LIKE ?", new String[]{sCategory});
					if (oCursor != null)
					{
						if (oCursor.moveToFirst())
						{
							sColor = oCursor.getString(2);
							if (sColor != null)
								iReturn = CL_Tables.Categories.ColorToAndroid(sColor);
						}
					}
				}
			}
		}
    	catch(Exception e)
    	{
    		Log.e("ClSqlDatabase", "getCategoryColor failed", e);
    		// iRecordType is only used in this log line and does not affect the lookup.
    		Log.d("ClSqlDatabase", "Category: " + sCategory + ", Color: " + sColor + ", RecordType: " + iRecordType);
    	}
		
		if (oCursor != null)
			oCursor.close();
		
		// The result is 0 when no category matches or when the lookup fails.
		return iReturn;
	}
	
	/**
	 * Get a Cursor to the no category record (special code 100)
	 * @return
	 */
	public Cursor getNoCategoryCursor()
	{
		String fields[] = CL_Tables.Categories.CATEGORIES_FIELDS_ALL;
		
		SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());            
        String[] asParams = {Integer.toString(100)};            
		
        qb.setTables("categories");
        qb.setProjectionMap(sCategoriesHashMap);
        // There is no try block here, so exceptions reach the caller. m_cLastQueryInfo is not
        // updated by this query.
        return qb.query(mySqlDatabaseHelper, fields, "specialCode=?", asParams, null, null, null);
	}
	
	/**
	 * Get the color currently set for the no category record
	 * @return the category android color (like Color.RED)
	 */
	public int getNoCategoryColor()
	{
		Cursor           oCursor = null;
		int              iReturn = 0;
		
		try
		{
			oCursor = getNoCategoryCursor();
			if (oCursor != null)
			{
				if (oCursor.moveToFirst())
				{
					// Only the stored color column is read here. The colorIndex palette override
					// that getCategoryInfo applies is not used.
					iReturn = CL_Tables.Categories.ColorToAndroid(oCursor.getString(2));
				}
				oCursor.close();
			}
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "getNoCategoryColor()", e);
		}
		
		return iReturn;
	}
	
	/**
	 * Get a Cursor to the category with the given id
	 * @return
	 */
	public Cursor getCategory(long lID)
	{
		Cursor           oReturn = null;
		
		SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
		String fields[] = CL_Tables.Categories.CATEGORIES_FIELDS_ALL;
		
		try
		{
            qb.setTables("categories");
            qb.setProjectionMap(sCategoriesHashMap);
            
            String sWhere = "_id=?";
            String[] asParams = {Long.toString(lID)};
            
            //Store the last query
            m_cLastQueryInfo = new QueryInfo("categories", fields, sWhere, asParams, null);
            oReturn = qb.query(mySqlDatabaseHelper, fields, sWhere, asParams, null, null, null);
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "getCategory()", e);
		}
		
		return oReturn;
	}	
	
	
	public long getCategoryId(String sCategory)
	{
		Cursor cursor = null;
		SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
		long lReturn = 0;
		
		String fields[] = new String[]{"_id", "clxcategory", "color"};
		
		try
		{
			//Set up the query object
	        qb.setTables("categories");
	        qb.setProjectionMap(sCategoriesHashMap);	        
	        
	        //Build the where condition
	        String sWhere = "clxcategory LIKE ?";
	        String[] asParams = new String[]{sCategory};

	        //Store the last query
	        m_cLastQueryInfo = new QueryInfo("categories", fields, sWhere, asParams, null);
            cursor = qb.query(mySqlDatabaseHelper, fields, sWhere, asParams, null, null, null);
            if (cursor != null)
            {
            	if (cursor.moveToFirst())
            		lReturn = cursor.getLong(0);
            	cursor.close();
            }
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "getCategory()", e);
		}
		
		return lReturn;
	}

	/**
	 * Create/update the category
	 * @param iAutoID value of the category to create or update (0 to create new)
	 * @param cTmpCategory category information to store
	 */
	public long updateCategory(long iAutoID, CategoryInfo cTmpCategory)
	{
		ContentValues cvUpdate = new ContentValues();
		
		cvUpdate.put("clxcategory", cTmpCategory.m_sName);
		cvUpdate.put("color", CL_Tables.Categories.AndroidToColor(cTmpCategory.m_iColor));
		cvUpdate.put("accountName", cTmpCategory.m_sAccountName);
		cvUpdate.put("accountType", cTmpCategory.m_sAccountType);
		cvUpdate.put("colorIndex", cTmpCategory.m_iColorIndex);
		cvUpdate.put("specialCode", cTmpCategory.m_iSpecialCode);
		cvUpdate.put("modifiedHH", cTmpCategory.m_lModifiedHH);
		cvUpdate.put("modifiedPC", cTmpCategory.m_lModifiedPC);
		cvUpdate.put("accountCalendarId", cTmpCategory.m_lCalendarId);
		// The booleans are stored as 1/0, which is what the readers test with == 1.
		cvUpdate.put("isContact", cTmpCategory.m_bIsContact);

		cvUpdate.put("isCalendar", cTmpCategory.m_bIsCalendar);
		cvUpdate.put("isTask", cTmpCategory.m_bIsTask);
		cvUpdate.put("isMemo", cTmpCategory.m_bIsMemo);
		cvUpdate.put("isExpense", cTmpCategory.m_bIsExpense);
		cvUpdate.put("isHistory", cTmpCategory.m_bIsHistory);
		// The private flag and the alarm ids are not written. An update leaves them as stored, and
		// an insert gets the column defaults.
		cvUpdate.put("ringtoneID", cTmpCategory.m_lRingtoneID);
		
		return updateCategory(iAutoID, cvUpdate);
	}
	
	/**
	 * Create/update the category
	 * @param iAutoID value of the category to create or update (0 to create new)
	 * @param cvUpdate ContentValues with the updated values to store
	 */
	public long updateCategory(long iAutoID, ContentValues cvUpdate)
	{
		long lReturn = 0;
		
		try
		{
			//Check if we are doing an update
			if (iAutoID > 0)
			{
				String strFilter = "AUTOID=?";
				String[] asParams = new String[] {Long.toString(iAutoID)};	
				
				// The id is returned only when a row was actually changed. An id that matches
				// nothing gives 0.
				if (mySqlDatabaseHelper.update("categories", cvUpdate, strFilter, asParams) > 0)
					lReturn = iAutoID;
			}
			else if (iAutoID == 0)
			{
				//Check it this is to be an insert of a new record
				lReturn = mySqlDatabaseHelper.insert("categories", null, cvUpdate);
			}
			else
			{
				//Negative ids are returned unchanged
				lReturn = iAutoID;
			}
		}
		catch (Exception e)
		{
			// On failure the method returns 0, the same value as a failed update.
			Log.e("ClSqlDatabase", "updateCategory()", e);
		}
		return lReturn;
	}
	
	/**
	 * Update the category color in internal_events
	 * @param lAutoID the autoid of the category
	 */
	public void updateCategoryForInternalEvents(long lAutoID)
	{
		Cursor cursor = null;
		String sSQL = null;
		String aSqlParams[] = null;
		
		try
		{
			cursor = getCategory(lAutoID);
			
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String sCategoryName = cursor.getString(1);
					int iColor = CL_Tables.Categories.ColorToAndroid(cursor.getString(2));
					
					// The No Category record (special code 100) recolors events whose calendar
					// master has an empty or null category. Any other category matches events by
					// exact name, and unlike LIKE the = comparison is case-sensitive.
					if (cursor.getInt(5) == 100)
					{
						sSQL =  "UPDATE internal_events SET colorInt=? WHERE master_id IN (SELECT autoid FROM calendar WHERE length(clxcategory)=0 OR clxcategory ISNULL)";
						// The int color is passed as decimal text. Colors with the high alpha bit
						// set stay negative.
						aSqlParams = new String[]{Long.toString(iColor)};
					}
					else
					{
						sSQL =  "UPDATE internal_events SET colorInt=? WHERE clxcategory=?";
						aSqlParams = new String[]{Long.toString(iColor), sCategoryName};
					}
					mySqlDatabaseHelper.execSQL(sSQL, aSqlParams);
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "updateCategoryForInternalEvents()", e);
		}
	}	
	
	/**
	 * Update the all the category names with sNewName
	 * @param sOldName the name of the category that is being replaced
	 * @param sNewName the new replacement name of the category
	 */
	public void updateCategoryNames(String sOldName, String sNewName)
	{
		removeUpdateCategoryFromTables(sOldName, sNewName);
	}	
	
	public void updateCategories(ContentValues cvUpdate, String sWhere, String[] asParams)
	{
		mySqlDatabaseHelper.update("categories", cvUpdate, sWhere, asParams);
	}
	
	/**
	 * Delete the category based on ID
	 * @param lCategoryId
	 * @return number of records deleted
	 */
	public int deleteCategory(long lCategoryId)
	{
		int iReturn = 0;
		
		try
		{
			iReturn = delete(CL_Tables.Categories.CONTENT_URI, lCategoryId);
		}
		catch(Exception e)
		{
			// A failure is logged and counted as 0 records deleted.
			Log.e("ClSqlDatabase", "deleteCategory()", e);
		}
		
		return iReturn;
	}
	
	/**
	 * Remove the category name from the category list on each record
	 * @param sOldName name of category to remove
	 * @return the result of removeUpdateCategoryFromTables
	 */
	public boolean removeCategoryFromTables(String sOldName)
	{
		// A null new name means the category is removed from records instead of renamed.
		return removeUpdateCategoryFromTables(sOldName, null);
	}    
}
