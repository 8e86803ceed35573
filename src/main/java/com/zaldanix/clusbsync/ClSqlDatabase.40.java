package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	
	/**
	 * Returns the number of holiday instances in the year window, 0 when the subject is empty or
	 * lStartTime is 0. A row is inserted only when no existing record has the same startUTC.
	 */
	protected int addHoliday(String sEventName, long lStartTime, String sRecurringEvent, String sCategory, ArrayList<String> arrayInternalEventRecords)
	{
		int iColor = 0;
		long lModifiedHH = 0;
		long lDisplayDay = 0;
		Calendar cal = null;
		ContentValues cv = null;
		int iReturnValue = 0;
		int iYear = 0;
		int iMinYear = 0;
		int iMaxYear = 0;
		int iStartYear = 0;
		int iTempYear = 0;
		HashMap<Long, Boolean> mapInternalEventRecords = null;
		ArrayList<RecurringHelper.RecurringInstance> arrayInstances = null;
		RecurringHelper recurringEvent = null;
		
        if( sEventName == null || sEventName.length() == 0 )
        {
            Log.d("ClSqlDatabase", "addHoliday() failed, invalid subject");
            return 0;
        }
        
		if( lStartTime == 0 )
		{
		    Log.d("ClSqlDatabase", "addHoliday(" + sEventName + ") failed, invalid StartDate");
		    return 0;
		}
		
		cal = Calendar.getInstance();
		cv = new ContentValues();
		
		lModifiedHH = System.currentTimeMillis();
		
        iYear = cal.get(Calendar.YEAR) + 5;
		iMaxYear = cal.getMaximum(Calendar.YEAR);
        
        iColor = getCategoryColor(2, CL_Tables.getFirstEntryInList(sCategory));

        //Build a map of internal event records which already exist so that
        //we don't create duplicates
        mapInternalEventRecords = getHolidayInstanceMap(sEventName, arrayInternalEventRecords);
        
		//Instances start last year, or the year before that in the second half of the year
        iMinYear = cal.get(Calendar.YEAR) - 1;
        if( cal.get(Calendar.MONTH) >= Calendar.JULY )
            iMinYear--;
        
        if( iYear <= iMaxYear )
            iMaxYear = iYear;
        
        cal.setTimeInMillis(lStartTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        lDisplayDay = cal.getTimeInMillis();
        iStartYear = cal.get(Calendar.YEAR);
                    	         
        cv.put("subject", sEventName);
        cv.put("internal_modifiedHH", lModifiedHH);
        cv.put("clxcategory", sCategory);
        cv.put("multiCategory", CL_Tables.normalizeList(sCategory));
        cv.put("startUTC", lStartTime);
        // Without a recurrence, the end equals the start. Recurring instances set their own end
        // below.
        cv.put("endUTC", lStartTime);
        cv.put("displayDay", lDisplayDay);
        // Holidays are all-day and placed at noon: 12 * 60 * 60 * 1000 = 43,200,000 ms after
        // displayDay.
        cv.put("displayTime", 12L * 1000 * 60 * 60);
        cv.put("isAllDay", 1);
        // Holiday rows are tagged 10002. deleteAllHolidayInternalEvents removes rows by this same
        // value, so the two must match.
        cv.put("internal_recordType", Short.valueOf((short) 10002));
        cv.put("alarmInstance", 0);
        cv.put("master_id", 0);
        cv.put("recurring_parentId", 0);
        cv.put("location", "");
        cv.put("rrule", sRecurringEvent);
        cv.put("private", 0);
        cv.put("completed", 0);
        cv.put("busyStatus", 0);
        cv.put("lastSnooze", 0);
        cv.put("lastSnoozeTime", 0);
        cv.put("alarmTone", "");
        cv.put("colorInt", iColor);
        
        // A non-empty rule inserts one row per generated instance. Otherwise, the single start
        // date is inserted if its year is in the window.
        if( sRecurringEvent != null && sRecurringEvent.length() != 0 )
        {
    		Calendar calEnd = Calendar.getInstance();
    		// Only the year changes, so the range ends at the current day and time within
    		// iMaxYear. Later instances in that year are not generated.
    		calEnd.set(Calendar.YEAR, iMaxYear);
        	
    		recurringEvent = new RecurringHelper(sRecurringEvent, lStartTime);
			arrayInstances = recurringEvent.getInstances(lStartTime, calEnd.getTimeInMillis(), -1, 0L, "UTC");

			if( arrayInstances != null )
			{
				iReturnValue = 0;
				for( RecurringHelper.RecurringInstance e : arrayInstances )
				{
					cal.setTimeInMillis(e.m_lStartDate);
				    cal.set(Calendar.HOUR_OF_DAY, 0);
				    cal.set(Calendar.MINUTE, 0);
				    cal.set(Calendar.SECOND, 0);
				    cal.set(Calendar.MILLISECOND, 0);
				    lDisplayDay = cal.getTimeInMillis();
				    
				    iTempYear = cal.get(Calendar.YEAR);
				    // Instances outside the year window are skipped. The count includes instances
				    // that already existed and were not inserted again.
				    if( iTempYear >= iMinYear && iTempYear <= iMaxYear )
				    {
						// cv is reused for every instance, so only the per-instance fields are
						// overwritten here. The rest stay as set above.
						cv.put("displayDay", lDisplayDay);
						cv.put("displayTime", 12L * 1000 * 60 * 60);
						cv.put("startUTC", e.m_lStartDate);
						cv.put("endUTC", e.m_lEndDate);
					    
					    //Does this event already exist?
					    if( !mapInternalEventRecords.containsKey(cv.getAsLong("startUTC")) )
					        insertInternalEvent(cv);
					    iReturnValue++;
				    }
				}
				// A recurring rule that yields no instance list falls through to return 0.
				return iReturnValue;
			}
        }
        else if( iStartYear >= iMinYear && iStartYear <= iMaxYear )
        {
            //Does this event already exist?
            if( !mapInternalEventRecords.containsKey(cv.getAsLong("startUTC")) )
                insertInternalEvent(cv);
            return 1;
        }
        
		return 0;
	}
	
    protected void deleteAllHolidayInternalEvents()
    {
        // Must match the record type written by addHoliday.
        String[] selectionArgs =
        {
            Integer.toString(10002)
        };
        
        //Delete all existing HH Holiday Internal Entries
        delete(CL_Tables.InternalEvents.CONTENT_URI, "internal_recordType=?", selectionArgs);
    }
    
    /**
     * Clearing the flag after deleting makes the holidays get built again.
     */
    public void rebuildHolidayInternalEvents()
    {
    	//Delete all existing HH Holiday Internal Entries
    	deleteAllHolidayInternalEvents();
    	
    	//Set the flag so that all the holidays will be rebuilt
    	App.setPrefLong("builtHolidays", 0L);
    }
    
    public void createHolidayCategory(String sCategory)
    {
        ContentValues cv = null;
        
        if( !isCategory(sCategory) )
        {
            cv = new ContentValues();
            //Create the category
            cv.put("clxcategory", sCategory);
            cv.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[5]));
            cv.put("colorIndex", 5);
            cv.put("isContact", false);
            cv.put("isCalendar", true);
            cv.put("isTask", false);
            cv.put("isMemo", false);
            cv.put("isExpense", false);
            updateCategory(0L, cv);
            Log.d("ClSqlDatabase", "createHolidayCategory() creating category: " + cv.getAsString("clxcategory"));
        }
    }
    
	/**
	 * Call this function to get the last SQL DB version that was loaded
	 * @param oContext Context used to find the database storage location
	 * @return String representing the version of the Database, empty string is returned if error
	 */
	public static String getLastSQLVersion(Context oContext)
	{
		String sVersion = null;
		String sLocation = null;
		
		sLocation = App.getStorageLocationDb(oContext);
		if( sLocation != null && sLocation.length() > 0 )
		{
			// The location is joined directly to the file name, so it must end with a path
			// separator.
			sVersion = Utility.fileToString(sLocation + "dbinfo.txt");
		}
		
		// An empty string means no location or no readable version file.
		return sVersion == null ? "" : sVersion;
	}
	
	//This will update the local time value for all events to allow
	//for using either the local time for the phone or the local time
	//where the event was created.
	public void updateEventLocalTimes()
	{
		String[] arrayColumnsToReturn = null;
		Cursor oCursor = null;
		ContentValues cv = new ContentValues();
		ArrayList<String> arraySelectArgs = new ArrayList<String>();
		boolean bResult = false;
		int iCount = 0;
		long lEventID = 0;
		String sTimeZone = null;
		
		// When this setting is off, nothing is reset or rewritten.
		if( !App.usePhoneLocalTimeHomeTZOnly() )
		{
			//Get out of here if we are not using the phone
			//or home time zone
			return;
		}
		
		//This will update the local time values for all events
		Log.d("ClSqlDatabase", "updateEventLocalTimes() START");
		
		//Reset the local time of all events marked with 1 or 2 back to 0
		cv.clear();
		cv.put("localTime", 0);
		arraySelectArgs.clear();
		arraySelectArgs.add(Integer.toString(1));
		arraySelectArgs.add(Integer.toString(2));
		mySqlDatabaseHelper.update("calendar", cv, 
	    											"localTime=? OR localTime=?", 
	    											arraySelectArgs.toArray(new String[arraySelectArgs.size()]));
		
		//Get all timed, non deleted events whose local time is 0
		arrayColumnsToReturn = new String[]
		{
			"_id",
			"eventTZ"
		};
		arraySelectArgs.clear();
		arraySelectArgs.add(Integer.toString(0));
		arraySelectArgs.add(Integer.toString(0));
		arraySelectArgs.add(Integer.toString(0));
		oCursor = getEvents(arrayColumnsToReturn, 
												"localTime=? AND allDay=? AND clxdeleted=?", 
												arraySelectArgs.toArray(new String[arraySelectArgs.size()]), null);
		if( oCursor != null )
		{
			bResult = oCursor.moveToFirst();
			if( bResult )
			{
				//Wrap all the SQL updates in a transaction to speed things up a bit
				beginTransaction();
				iCount = 0;
				while( bResult )
				{
					lEventID = oCursor.getLong(0);
					sTimeZone = oCursor.getString(1);
					cv.clear();
					//1 when the event uses the phone local time, 2 otherwise
					if( App.usePhoneLocalTime(sTimeZone) )
					{
						cv.put("localTime", 1);
					}
					else
					{
						cv.put("localTime", 2);
					}
					updateEvent(lEventID, cv);
					iCount++;
					//Commit every hundred
					if( iCount % 100 == 0 )
					{
						endTransaction();
						beginTransaction();
					}
					
					//Get the next event
					bResult = oCursor.moveToNext();
				}
				//Commit the transaction
				endTransaction();
			}
			oCursor.close();
		}
		
		//Done with the update
		Log.d("ClSqlDatabase", "updateEventLocalTimes() END");
	}

	public Cursor getPriorityStrings(String sSelection, String[] arraySelectArgs)
	{
	    return getPriorityStrings(PriorityStrings.FIELDS_ALL, sSelection, arraySelectArgs);
	}
	
    public Cursor getPriorityStrings(String[] arrayColumnsToReturn, String sSelection, String[] arraySelectArgs)
    {
        Cursor cs = null;
        
        try
        {
            cs = mySqlDatabaseHelper.query("priorityStrings", arrayColumnsToReturn, sSelection, arraySelectArgs, null, null, null);
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "getPriorityStrings()", e);
        }

        // Null when the query throws, so callers must check.
        return cs;
    }
	
	private void initializeTables()
	{
	    initializeTables(getContext(), m_arrayTables);
	}
	
	/**
	 * PriorityStrings is always registered; Missions and Values only on PlanPlus.
	 */
	private static void initializeTables(Context context, ArrayList<TableBase> arrayTables)
	{
        arrayTables.add(PriorityStrings.Instance);
        
        if( App.isPlanPlus(context) )
        {
            arrayTables.add(Missions.Instance);
            arrayTables.add(Values.Instance);
        }
	}
	
	public void setDefaultPreferencesPlanPlus()
	{
	    // Does nothing outside PlanPlus.
	    if( !App.isPlanPlus(getContext()) )
	        return;
	    
	    setPrefLong("syncType", 9L);
	    setPrefLong("priorityStyle", 2L);
	    setPrefLong("font", 7L);
	    setPrefLong("addressFormat", 1L);
	    setPrefLong("usePhoneLocalTime", 1L);
	    setPrefLong("templatePrompt", 0L);
	    setPrefLong("todayShowContacts", 0L);
	    setPrefLong("todayPastEvents", 1L);
	    setPrefStr("memoPrimarySort", "modifiedHH");
	    setPrefStr("memoPrimarySortDirection", "ASC");
	    setPrefStr("memoSecondarySort", "subject");
	    setPrefStr("memoSecondarySortDirection", "ASC");
	    
	    // Sizes are cleared first, so the all-sizes entry saved next is the only one left.
	    DejaLink.clearDisplaySizes(getContext());
        DejaLink.saveDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL, 1);
        
        //Reset the priority entries to use the default names
        if( PriorityStrings.Instance != null )
            PriorityStrings.Instance.resetDefaultEntries();
	}
	
	/**
	 * Types default to usable by every data type and colors to -1.
	 */
	public static class CategoryInfo {
	    public long m_lID = 0;
	    public String m_sName = null;
	    public String m_sAccountName = null;
	    public String m_sAccountType = null;
	    public int m_iColor = 0;
	    public int m_iSpecialCode = 0;
	    public int m_iColorIndex = -1;
	    public int m_iColorBorder = -1;
	    public long m_lModifiedPC = 0;
	    public long m_lModifiedHH = 0;
	    public long m_lCalendarId = 0;

	    public boolean m_bChecked = false;
	    //Which data types is this category used on.
	    public boolean m_bIsContact = true;
	    public boolean m_bIsCalendar = true;
	    public boolean m_bIsTask = true;
	    public boolean m_bIsMemo = true;
	    public boolean m_bIsExpense = true;
	    public boolean m_bIsHistory = true;
	    //Indicates this is a special "private" category
	    public boolean m_bPrivate = false;
	    public long m_lRingtoneID = 0;
	    //Alarm IDs for events and tasks
	    public String m_sEventAlarmID = null;
	    public String m_sTaskAlarmID = null;
	    
        @Override
        public String toString()
        {
            // The name is what a list showing this object displays, and it can be null.
            return m_sName;
        }
	}
	
	protected QueryInfo getCategorySelectionQuery(String sCategoryColumn, String sMultiCategoryColumn, String[] arrayIncluded, String[] arrayExcluded)
	{
	    QueryInfo info = new QueryInfo();
	    String sIncluded = "";
	    String sExcluded = "";
	    ArrayList<String> arrayIncludedArgs = new ArrayList<String>();
	    ArrayList<String> arrayExcludedArgs = new ArrayList<String>();
	    ArrayList<String> arraySelectArgs = new ArrayList<String>();
	    boolean bCategory = sCategoryColumn != null && sCategoryColumn.length() > 0;
	    boolean bMultiCategory = sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0;
	    boolean bIncludeUncategorized = true;
	    int iCount = 0;
	    
	    if( arrayIncluded != null )
	    {
	        //Only the first 20 categories are used
	        iCount = 0;
	        for( String sName : arrayIncluded )
	        {
	            // Only the first 20 names are turned into conditions; the rest are ignored.
	            if( ++iCount > 20 )
	                break;
	            if( sIncluded.length() > 0 )
	                sIncluded = sIncluded + " OR ";
	            if( sName.equalsIgnoreCase("-") )
	            {
	                //"-" matches records without a category
	                if( bCategory )
	                {
	                    sIncluded = sIncluded + sCategoryColumn + " LIKE ? OR " + sCategoryColumn + " ISNULL";
	                    arrayIncludedArgs.add("");
	                }
	                else if( bMultiCategory )
	                {
	                    sIncluded = sIncluded + sMultiCategoryColumn + " LIKE ? OR " + sMultiCategoryColumn + " ISNULL";
	                    arrayIncludedArgs.add("");
	                }
	            }
	            else if( bCategory && bMultiCategory )
	            {
	                sIncluded = sIncluded + sCategoryColumn + " LIKE ? OR " + sMultiCategoryColumn + " LIKE ?";
	                arrayIncludedArgs.add(sName);
	                // multiCategory holds a ";"-delimited list such as ";Work;Home;", so a name
	                // matches only as a whole entry. For example, "Work" binds "%;Work;%".
	                arrayIncludedArgs.add("%;" + sName + ";%");
	            }
	            else if( bCategory )
	            {
	                sIncluded = sIncluded + sCategoryColumn + " LIKE ?";
	                arrayIncludedArgs.add(sName);
	            }
	            else if( bMultiCategory )
	            {
	                sIncluded = sIncluded + sMultiCategoryColumn + " LIKE ?";
	                arrayIncludedArgs.add("%;" + sName + ";%");
	            }
	        }
	    }
	    
	    if( arrayExcluded != null )
	    {
	        //Only the first 20 categories are used
	        iCount = 0;
	        for( String sName : arrayExcluded )
	        {
	            if( ++iCount > 20 )
	                break;
	            if( sName.equalsIgnoreCase("-") )
	            {
	                //"-" excludes records without a category
	                bIncludeUncategorized = false;
	            }
	            else
	            {
	                if( sExcluded.length() > 0 )
	                    sExcluded = sExcluded + " AND ";
	                if( bCategory && bMultiCategory )
	                {
	                    sExcluded = sExcluded + sCategoryColumn + " NOT LIKE ? AND " + sMultiCategoryColumn + " NOT LIKE ?";
	                    arrayExcludedArgs.add(sName);
	                    arrayExcludedArgs.add("%;" + sName + ";%");
	                }
	                else if( bCategory )
	                {
	                    sExcluded = sExcluded + sCategoryColumn + " NOT LIKE ?";
	                    arrayExcludedArgs.add(sName);
	                }
	                else if( bMultiCategory )
	                {
	                    sExcluded = sExcluded + sMultiCategoryColumn + " NOT LIKE ?";
	                    arrayExcludedArgs.add("%;" + sName + ";%");
	                }
	            }
	        }
	        
	        if( !bIncludeUncategorized )
	        {
	            if( bCategory )
	            {
	                if( sExcluded.length() > 0 )
	                    sExcluded = "(" + sCategoryColumn + " NOT NULL AND length(" + sCategoryColumn + ")>0) AND (" + sExcluded + ")";
	                else
	                    sExcluded = "(" + sCategoryColumn + " NOT NULL AND length(" + sCategoryColumn + ")>0)";
	            }
	            else if( bMultiCategory )
	            {
	                if( sExcluded.length() > 0 )
	                    sExcluded = "(" + sMultiCategoryColumn + " NOT NULL AND length(" + sMultiCategoryColumn + ")>0) AND (" + sExcluded + ")";
	                else
	                    sExcluded = "(" + sMultiCategoryColumn + " NOT NULL AND length(" + sMultiCategoryColumn + ")>0)";
	            }
	        }
	        else if( bCategory )
	        {
	            // Unless "-" was excluded, uncategorized rows are ORed back in, because NOT LIKE
	            // against a NULL column yields NULL and would otherwise drop them from the result.
	            if( sExcluded.length() > 0 )
	                sExcluded = "(" + sCategoryColumn + " ISNULL OR length(" + sCategoryColumn + ")=0) OR (" + sExcluded + ")";
	            else
	                sExcluded = "(" + sCategoryColumn + " ISNULL OR length(" + sCategoryColumn + ")=0)";
	        }
	        else if( bMultiCategory )
	        {
	            if( sExcluded.length() > 0 )
	                sExcluded = "(" + sMultiCategoryColumn + " ISNULL OR length(" + sMultiCategoryColumn + ")=0) OR (" + sExcluded + ")";
	            else
	                sExcluded = "(" + sMultiCategoryColumn + " ISNULL OR length(" + sMultiCategoryColumn + ")=0)";
	        }
	    }
	    
	    if( sIncluded.length() > 0 )
	    {
	        info.m_sSelection = "(" + sIncluded + ")";
	        if( arrayIncludedArgs.size() > 0 )
	            arraySelectArgs.addAll(arrayIncludedArgs);
	    }
	    
	    if( sExcluded.length() > 0 )
	    {
	        if( info.m_sSelection != null && info.m_sSelection.length() > 0 )
	            info.m_sSelection = "(" + info.m_sSelection + ") AND (" + sExcluded + ")";
	        else
	            info.m_sSelection = "(" + sExcluded + ")";
	        if( arrayExcludedArgs.size() > 0 )
	            arraySelectArgs.addAll(arrayExcludedArgs);
	    }
	    
	    // Included arguments are added before excluded ones, matching the order of their
	    // placeholders in m_sSelection. When neither list adds a condition, both selection and
	    // arguments stay null.
	    if( arraySelectArgs.size() > 0 )
	        info.m_sSelectionArgs = arraySelectArgs.toArray(new String[arraySelectArgs.size()]);
	    
	    return info;
	}

	public String[] getExcludedCategories(int iType, String[] arrayCategories)
	{
	    ArrayList<String> arrayExludedCategories = new ArrayList<String>();
	    Hashtable<String,CategoryInfo> hashCategories = null;
	    ArrayList<CategoryInfo> listCategories = null;
	    
	    // Null means nothing is excluded: an empty list, or one whose first entry is "*".
	    if( arrayCategories == null || arrayCategories.length == 0 )
	        return null;
	    if( arrayCategories[0].equalsIgnoreCase("*") )
	    {
	        return null;
	    }

        hashCategories = App.DB.getCategoryListMap(iType);
        
        listCategories = categoryInfoHashToList(hashCategories);
	    HashMap<String,Boolean> hashIncluded = new HashMap<String,Boolean>();
	    boolean bExcludeDashes = true;
	    
	    //Build a hash map of the included categories
	    for( String sCategory : arrayCategories )
	    {
	        if( sCategory.equalsIgnoreCase("-") )
	            bExcludeDashes = false;
	        // Names are compared upper-cased, so inclusion ignores case.
	        hashIncluded.put(sCategory.toUpperCase(), true);
	    }

	    //now find the categories which are excluded
	    for( CategoryInfo info : listCategories )
	    {
	        // Categories with a special code are never put in the excluded list.
	        if( info.m_iSpecialCode == 0 )
	        {
        	    //Is this one we want excluded?
        	    if( !hashIncluded.containsKey(info.m_sName.toUpperCase()) )
        	        arrayExludedCategories.add(info.m_sName);
	        }
	    }
	    
	    // Uncategorized records, "-", are excluded unless "-" was among the included names.
	    if( bExcludeDashes == true )
	        arrayExludedCategories.add("-");

	    return arrayExludedCategories.toArray(new String[arrayExludedCategories.size()]);
	}
	
	public void addCategoryToContact(String sCategory, long lIDContact, boolean bHasMultiCategory)
	{
		Cursor csContact = null;
		ContentValues cv = new ContentValues();
		String sMultiCategory = null, sCategoryPrimary = null;
		
		// When bHasMultiCategory is true, the record is not read. The primary category is then
		// always set, and multiCategory is replaced with ";" + sCategory + ";".
		if( bHasMultiCategory == false )
		{
			csContact = getContact(lIDContact);
			if( csContact != null )
			{
				if( csContact.moveToFirst() )
				{
					sCategoryPrimary = csContact.getString(1);
					// This index depends on the column order of the cursor returned by getContact.
					sMultiCategory = csContact.getString(127);
				}
				csContact.close();
			}
		}
		
		if( sCategoryPrimary == null || sCategoryPrimary.length() == 0 )
			cv.put("clxcategory", sCategory);
		if( sMultiCategory == null || sMultiCategory.length() == 0 )
			sMultiCategory = ";" + sCategory + ";";
		else
		{
			//Is this overlap?
			if( sMultiCategory.indexOf(";" + sCategory + ";") < 0 )
			{
				// A trailing ";" is added before appending. For example, "A;B" with "C" becomes
				// "A;B;C;".
				if( !sMultiCategory.endsWith(";") )
					sMultiCategory = sMultiCategory + ";";
				
				sMultiCategory = sMultiCategory + sCategory + ";";
			}
		}
		cv.put("multiCategory", sMultiCategory);
		cv.put("modifiedHH", System.currentTimeMillis());
		updateContact(lIDContact, cv);
	}
	
	public void addCategoryToEvent(String sCategory, long lIDEvent, boolean bHasMultiCategory)
	{
		Cursor csEvent = null;
		ContentValues cv = new ContentValues();
		String sMultiCategory = null, sCategoryPrimary = null;
		
		if( bHasMultiCategory == false )
		{
			csEvent = getEvent(lIDEvent);
			if( csEvent != null )
			{
				if( csEvent.moveToFirst() )
				{
					sCategoryPrimary = csEvent.getString(2);
					// Indexes 2 and 21 depend on the column order of the cursor returned by
					// getEvent.
					sMultiCategory = csEvent.getString(21);
				}
				csEvent.close();
			}
		}
		
		if( sCategoryPrimary == null || sCategoryPrimary.length() == 0 )
			cv.put("clxcategory", sCategory);
		if( sMultiCategory == null || sMultiCategory.length() == 0 )
			sMultiCategory = ";" + sCategory + ";";
		else
		{
			//Is this overlap?
			if( sMultiCategory.indexOf(";" + sCategory + ";") < 0 )
			{
				if( !sMultiCategory.endsWith(";") )
					sMultiCategory = sMultiCategory + ";";
				
				sMultiCategory = sMultiCategory + sCategory + ";";
			}
		}
		cv.put("multiCategory", sMultiCategory);
		cv.put("modifiedHH", System.currentTimeMillis());
		updateEvent(lIDEvent, cv);
		
		//Ensure the categories in the internal events table are also updated
		cv.remove("modifiedHH");
		updateInternalEventByMasterID(lIDEvent, cv);
	}
	
	public void addCategoryToTask(String sCategory, long lIDTask, boolean bHasMultiCategory)
	{
		Cursor csTask = null;
		ContentValues cv = new ContentValues();
		String sMultiCategory = null, sCategoryPrimary = null;
		
		if( bHasMultiCategory == false )
		{
			csTask = getTask(lIDTask);
			if( csTask != null )
			{
				if( csTask.moveToFirst() )
				{
					sCategoryPrimary = csTask.getString(2);
					// Indexes 2 and 9 depend on the column order of the cursor returned by
					// getTask.
					sMultiCategory = csTask.getString(9);
				}
				csTask.close();
			}
		}
		
		if( sCategoryPrimary == null || sCategoryPrimary.length() == 0 )
			cv.put("clxcategory", sCategory);
		if( sMultiCategory == null || sMultiCategory.length() == 0 )
			sMultiCategory = ";" + sCategory + ";";
		else
		{
			//Is this overlap?
			if( sMultiCategory.indexOf(";" + sCategory + ";") < 0 )
			{
				if( !sMultiCategory.endsWith(";") )
					sMultiCategory = sMultiCategory + ";";
				
				sMultiCategory = sMultiCategory + sCategory + ";";
			}
		}
		cv.put("multiCategory", sMultiCategory);
		cv.put("modifiedHH", System.currentTimeMillis());
		updateTask(lIDTask, cv);
	}
	
	public void addCategoryToMemo(String sCategory, long lIDMemo, boolean bHasMultiCategory)
	{
		Cursor csMemo = null;
		ContentValues cv = new ContentValues();
		String sMultiCategory = null, sCategoryPrimary = null;
		
		if( bHasMultiCategory == false )
		{
			csMemo = getMemo(lIDMemo);
			if( csMemo != null )
			{
				if( csMemo.moveToFirst() )
				{
					sCategoryPrimary = csMemo.getString(2);
					// Indexes 2 and 4 depend on the column order of the cursor returned by
					// getMemo.
					sMultiCategory = csMemo.getString(4);
				}
				csMemo.close();
			}
		}
		
		if( sCategoryPrimary == null || sCategoryPrimary.length() == 0 )
			cv.put("clxcategory", sCategory);
		if( sMultiCategory == null || sMultiCategory.length() == 0 )
			sMultiCategory = ";" + sCategory + ";";
		else
		{
			//Is this overlap?
			if( sMultiCategory.indexOf(";" + sCategory + ";") < 0 )
			{
				if( !sMultiCategory.endsWith(";") )
					sMultiCategory = sMultiCategory + ";";
				
				sMultiCategory = sMultiCategory + sCategory + ";";
			}
		}
		cv.put("multiCategory", sMultiCategory);
		cv.put("modifiedHH", System.currentTimeMillis());
		updateMemo(lIDMemo, cv);
	}
	
	public void addCategoryToExpense(String sCategory, long lIDExpense, boolean bHasMultiCategory)
	{
		Cursor csExpense = null;
		ContentValues cv = new ContentValues();
		String sMultiCategory = null, sCategoryPrimary = null;
		
		if( bHasMultiCategory == false )
		{
			csExpense = getExpense(lIDExpense);
			if( csExpense != null )
			{
				if( csExpense.moveToFirst() )
				{
					sCategoryPrimary = csExpense.getString(1);
					// Indexes 1 and 2 depend on the column order of the cursor returned by
					// getExpense.
					sMultiCategory = csExpense.getString(2);
				}
				csExpense.close();
			}
		}
		
		if( sCategoryPrimary == null || sCategoryPrimary.length() == 0 )
			cv.put("clxcategory", sCategory);
		if( sMultiCategory == null || sMultiCategory.length() == 0 )
			sMultiCategory = ";" + sCategory + ";";
		else
		{
			//Is this overlap?
			if( sMultiCategory.indexOf(";" + sCategory + ";") < 0 )
			{
				if( !sMultiCategory.endsWith(";") )
					sMultiCategory = sMultiCategory + ";";
				
				sMultiCategory = sMultiCategory + sCategory + ";";
			}
		}
		cv.put("multiCategory", sMultiCategory);
		cv.put("modifiedHH", System.currentTimeMillis());
		updateExpense(lIDExpense, cv);
	}
}
