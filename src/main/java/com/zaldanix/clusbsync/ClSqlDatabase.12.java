package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
  public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
  
  private Context mContext = null;
  
  public QueryInfo m_cLastQueryInfo = null;
  
  private static HashMap<String, String>sInternalEventsHashMap;

  public Cursor getInternalEvents(String[] p_cFields, String p_szFilter, long p_dtStart, long p_dtEnd, boolean p_bShowPrivate, long p_nCompleteType, boolean p_bShowOnlyAppts, boolean p_bIncludeAllDay)
  {
    Cursor         cCursor = null;
    String         szWhere = null;
    ArrayList<String> cArguments = new ArrayList<String>(); 
    String         szTables = null;
    
    HashMap<String, String> cHashMap = sInternalEventsHashMap;
    
    try
    {
      SQLiteQueryBuilderHelper cBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
      
      boolean bJoinTables = false;
      
      for (String szField : p_cFields) 
      {
        if (szField.equalsIgnoreCase("note")) 
        {
          bJoinTables = true;
          break;
        }
      }

      if (bJoinTables == true)
      {
        // The shared static map is copied before adding the qualified names, so those entries
        // never leak into queries that do not join.
        cHashMap = new HashMap<String, String>();
        cHashMap.putAll(sInternalEventsHashMap);
        szTables = "internal_events LEFT JOIN calendar ON (master_id=autoid)";
        
        for (int i = 0, nLen = p_cFields.length; i < nLen; i++)
        {
          // "_id" keeps its unqualified name and resolves through the entry copied from the shared
          // map.
          if (p_cFields[i].equalsIgnoreCase("_id") == true)
            continue;
          // This rewrites the caller's p_cFields array in place, so the same array later goes to
          // QueryInfo and the query with "calendar." or "internal_events." prefixes.
          if (p_cFields[i].equalsIgnoreCase("note") == true)
            p_cFields[i] = "calendar." + p_cFields[i];
          else
            p_cFields[i] = "internal_events." + p_cFields[i];
          
          // Each qualified name maps to itself so the builder's projection map accepts it.
          cHashMap.put(p_cFields[i], p_cFields[i]);
        }
      }
      else
        szTables = "internal_events";
      
      cBuilder.setTables(szTables);
      cBuilder.setProjectionMap(cHashMap);
      
      szWhere = "displayDay>=? AND displayDay<?";
      cArguments.add(Long.toString(p_dtStart));
      cArguments.add(Long.toString(p_dtEnd));
      
      if (p_bShowOnlyAppts == true)
      {
        szWhere = szWhere + " AND internal_recordType=?";
        cArguments.add(Long.toString(10002L));
      }
      
      if (p_bIncludeAllDay == false)
      {
        szWhere = szWhere + " AND isAllDay=?";
        cArguments.add("0");
      }
      
      //add categories - if any
      if ((p_szFilter != null) && (!p_szFilter.equalsIgnoreCase("*")) && (p_szFilter.length() > 0))
      {
        if ((szWhere != null) && (szWhere.length() > 0))
          szWhere = szWhere + " AND (";
        else
          szWhere = "(";
        
        String[] szCategories = CL_Tables.Categories.categoriesToArray(p_szFilter);
        
        for (int i = 0, nLen = szCategories.length; i < nLen; i++)
        {
          if (szCategories[i].equalsIgnoreCase("-"))
          {
            //get records with no category
            if (i > 0)
              szWhere = szWhere + " OR ";
            szWhere = szWhere + "internal_events.clxcategory LIKE ? OR internal_events.clxcategory ISNULL";
            
            // LIKE with an empty argument matches only empty strings, so "-" picks records whose
            // category is empty or NULL.
            cArguments.add("");
          }
          else
          {
            if (i > 0)
              szWhere = szWhere + " OR ";
            szWhere = szWhere + "internal_events.clxcategory=? OR internal_events.multiCategory LIKE ?";
            
            cArguments.add(szCategories[i]);
            // Wrapping the category in semicolons, e.g. "%;Work;%", stops "Work" from matching
            // "Workout" inside multiCategory.
            cArguments.add("%;" + szCategories[i] + ";%");
          }
        }
        // The closing parenthesis keeps the category OR terms from binding with the ANDed date and
        // type conditions.
        szWhere = szWhere + ")";
      }
      
      if (p_bShowPrivate == false)
      {
        szWhere = szWhere + " AND internal_events.private=?";
        cArguments.add("0");
      }
      
      //add the complete filter
      if (p_nCompleteType == 0) //0-> Hide all completed
      {
        if (szWhere != null)
          szWhere = szWhere + " AND ";
        else
          szWhere = "";
        szWhere = szWhere + "(internal_events.completed=?)";
        cArguments.add("0");
      }
      else if (p_nCompleteType == 1) //1-> Show all
      {
        //do nothing - show all
      }
      else
      {
        //other values show items completed since a date in the past
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        if (p_nCompleteType == 2)
        {
          //remove one day
          calendar.add(Calendar.DATE, -1);
        }
        else if (p_nCompleteType == 3)
        {
          //remove two days
          calendar.add(Calendar.DATE, -2);
        }
        else if (p_nCompleteType == 4)
        {
          //remove five days
          calendar.add(Calendar.DATE, -5);
        }
        else if (p_nCompleteType == 5)
        {
          //remove ten days
          calendar.add(Calendar.DATE, -10);
        }
        else if (p_nCompleteType == 6)
        {
          //remove thirty days
          calendar.add(Calendar.DATE, -30);
        }
        
        long nDate = calendar.getTimeInMillis();
        
        if (szWhere != null)
          szWhere = szWhere + " AND ";
        else
          szWhere = "";
        // A completed item stays visible if it starts or ends on or after the cutoff. Incomplete
        // items always pass.
        szWhere = szWhere + "(internal_events.completed=? OR (internal_events.startUTC>=? OR internal_events.endUTC>=?))";
        cArguments.add("0");
        cArguments.add(Long.toString(nDate));
        cArguments.add(Long.toString(nDate));
      }
      
      m_cLastQueryInfo = new QueryInfo("internal_events", p_cFields, szWhere, cArguments.toArray(new String[cArguments.size()]), "displayDay");
      
      cCursor = cBuilder.query(mySqlDatabaseHelper, p_cFields, szWhere, cArguments.toArray(new String[cArguments.size()]), null, null, "displayDay");
    }
    catch (Exception e)
    {
      // Any failure returns null, so callers must check for null before using the cursor.
      cCursor = null;
      Log.e("ClSqlDatabase", "getInternalEvents failed", e);
    }
    
    return cCursor;
  }  
  
  public int deleteInternalEvent_Master(long p_nMasterId)
  {
    String szSelection = null;
    int    nRows = 0;
    
    String szId = Long.toString(p_nMasterId);
    
    // Negative ids delete nothing and leave alarms untouched. A valid id also drops the master's
    // alarms.
    if (p_nMasterId >= 0)
    {
      szSelection = "master_id=" + szId;
      nRows += delete(CL_Tables.InternalEvents.CONTENT_URI, szSelection, null);
      
      if (App.AlarmDB != null)
        App.AlarmDB.deleteEventAlarm(p_nMasterId);
    }
    
    return nRows;
  }

  public void deleteEvent(long id, long androidId)
  {
    // An androidId of 0 means it is unknown, so it is looked up before the local row is removed.
    // The Android calendar record is deleted only for a positive id.
    if (androidId == 0)
      androidId = getEventAndroidId(id);

    deleteEvent(id);

    if (androidId > 0)
    {
      CalendarSync cCalendarSync = new CalendarSync(mContext, null);
      cCalendarSync.deleteRecord(androidId);
    }
  }

  public void deleteEventInstance(long p_nMasterId, long p_tStartDate)
  {
    deleteEventInstance(p_nMasterId, p_tStartDate, 0);
  }

  public void deleteEventInstance(long p_nMasterId, long p_tStartDate, long p_tOriginalDate)
  {
    Cursor           cCursor = null;
    RecurringHelper  cRecurringHelper = new RecurringHelper();
    ContentValues    cValues = new ContentValues();
    
    cCursor = getEvent(p_nMasterId);
    if (cCursor != null)
    {
      if (cCursor.moveToFirst() == true)
      {
        long tCompare = 0;
        
        //get the date only to compare
        if (p_tOriginalDate > 0)
          tCompare = Utility.getDateOnly(p_tOriginalDate, null);
        else
          tCompare = Utility.getDateOnly(p_tStartDate, null);
        
        // Column 12 of the getEvent cursor is read as the existing exception list. The new date is
        // added to it and written back.
        cRecurringHelper.parseExceptions(cCursor.getString(12));
        cRecurringHelper.addException(tCompare);
        cValues.put("exceptionDates", cRecurringHelper.getExceptions());
        cValues.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
        
        if (updateEvent(p_nMasterId, cValues) <= 0)
          Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to update main event: " + p_nMasterId);
        
        // The instance row is matched on the exact start time p_tStartDate, not on the original
        // date.
        String[]    args = {Long.toString(p_nMasterId), Long.toString(p_tStartDate) };
        
        if (App.AlarmDB != null)
        {
          // The alarm lookup must run before the delete, because it needs the instance row's id.
          // Only the first matching row's alarm is removed.
          Cursor cCursorAlarm = mySqlDatabaseHelper.query("internal_events", CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, "master_id=? AND startUTC=?", args, null, null, null);
          if (cCursorAlarm != null)
          {
            if (cCursorAlarm.moveToFirst() == true)
            {
              App.AlarmDB.deleteInternalEventAlarm(cCursorAlarm.getLong(0));
            }
            cCursorAlarm.close();
            cCursorAlarm = null;
          }
        }
        
        if (mySqlDatabaseHelper.delete("internal_events", "master_id=? AND startUTC=?", args) <= 0)
          Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to delete internal event: " + p_nMasterId);
      }
      else
        Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to find event: " + p_nMasterId);
        
      cCursor.close();
      cCursor = null;
    }
    else
      Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to find event(2): " + p_nMasterId);
  }
  
  public long getInternalEventIDFromEventDate(long p_nMasterId, long p_dtStartUTC)
  {
    return getInternalEventIDFromEventDate(p_nMasterId, p_dtStartUTC, false, false);
  }
  
  public long getInternalEventIDFromEventDate(long p_nMasterId, long p_dtStartUTC, boolean p_bGetNearest, boolean p_bAddIfMissing)
  {
    Cursor cCursor = null;
    long   nRet = 0;
    
    if (p_bAddIfMissing == true)
    {
      //make sure to add an instance if needed (31 days ahead)
      addInternalEvent(p_nMasterId, 0, p_dtStartUTC + 2678400000L);
    }
    
    String[] szSelectionArgs = {Long.toString(p_nMasterId), Long.toString(p_dtStartUTC) };
    
    // This is an exact startUTC match. A mismatch in time of day gives 0 unless p_bGetNearest is
    // set.
    cCursor = getInternalEvents(new String[] { "_id" }, "master_id=? AND startUTC=?", szSelectionArgs, null);
    if (cCursor != null)
    {
      if (cCursor.moveToFirst() == true)
      {
        nRet = cCursor.getLong(0);
      }
      cCursor.close();
      cCursor = null;
    }
    
    if ((nRet == 0) && (p_bGetNearest == true))
    {
      long dtNearest = 0;
      
      //there is no instance on this date, lets find a close date
      String[] szDateArgs = {Long.toString(p_nMasterId) };
      
      cCursor = getInternalEvents(new String[] { "_id", "startUTC" }, "master_id=?", szDateArgs, null);
      if (cCursor != null)
      {
        if (cCursor.moveToFirst() == true)
        {
          do
          {
            long nId2 = cCursor.getLong(0);
            long dtDate = cCursor.getLong(1);
            
            // dtNearest of 0 means nothing has been found yet. On equal distance the first row
            // from the cursor is kept.
            if ((dtNearest == 0) || (Math.abs(p_dtStartUTC - dtDate) < Math.abs(p_dtStartUTC - dtNearest)))
            {
              nRet = nId2;
              dtNearest = dtDate;
            }
          } while (cCursor.moveToNext() == true);
        }
        cCursor.close();
      }
    }
    
    return nRet;
  }

  public long getInternalEventIDFromDisplayDay(long p_nMasterId, long p_dtDisplayDay, boolean p_bGetNearest, boolean p_bAddIfMissing)
  {
    Cursor cCursor = null;
    long   nRet = 0;
    
    if (p_bAddIfMissing == true)
    {
      //make sure to add an instance if needed (31 days ahead)
      addInternalEvent(p_nMasterId, 0, p_dtDisplayDay + 2678400000L);
    }
    
    String[] szSelectionArgs = {Long.toString(p_nMasterId), Long.toString(p_dtDisplayDay) };
    
    // This is an exact displayDay match. p_dtDisplayDay must hold the same value stored in
    // displayDay.
    cCursor = getInternalEvents(new String[] { "_id" }, "master_id=? AND displayDay=?", szSelectionArgs, null);
    if (cCursor != null)
    {
      if (cCursor.moveToFirst() == true)
      {
        nRet = cCursor.getLong(0);
      }
      cCursor.close();
      cCursor = null;
    }
    
    if ((nRet == 0) && (p_bGetNearest == true))
    {
      long dtNearest = 0;
      
      //there is no instance on this date, lets find a close date
      String[] szDateArgs = {Long.toString(p_nMasterId) };
      
      cCursor = getInternalEvents(new String[] { "_id", "displayDay" }, "master_id=?", szDateArgs, null);
      if (cCursor != null)
      {
        if (cCursor.moveToFirst() == true)
        {
          do
          {
            long nId2 = cCursor.getLong(0);
            long dtDate = cCursor.getLong(1);
            
            if ((dtNearest == 0) || (Math.abs(p_dtDisplayDay - dtDate) < Math.abs(p_dtDisplayDay - dtNearest)))
            {
              nRet = nId2;
              dtNearest = dtDate;
            }
          } while (cCursor.moveToNext() == true);
        }
        cCursor.close();
      }
    }
    
    return nRet;
  }

  private static HashMap<String, String>sTasksHashMap;

  public Cursor getPendingAlarms(long p_tStartUTC, long p_tEndUTC)
  {
    Cursor         cReturn = null;
    String         szSelect = null;
    String[]       cSelectionArgs = null;
    SQLiteQueryBuilderHelper  cBuilder = null;
    String[]       szFields = null;
    
    try
    {
      if ((mySqlDatabaseHelper != null) && (mySqlDatabaseHelper.isOpen()))
      {
        cBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
        cBuilder.setTables("internal_events");
        cBuilder.setProjectionMap(sInternalEventsHashMap);
        
        szFields = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED;
        
        String szLower = null;
        String szUpper = null;
        
        // A bound of 1 or less counts as absent. Both bounds are exclusive, and with neither set
        // the selection is null and every row is returned.
        if (p_tStartUTC > 1)
          szLower = "(alarmInstance > " + Long.toString(p_tStartUTC) + ")";
        
        if (p_tEndUTC > 1)
          szUpper = "(alarmInstance < " + Long.toString(p_tEndUTC) + ")";
        
        if ((szLower == null) && (szUpper != null))
          szSelect = szUpper;
        else if ((szLower != null) && (szUpper == null))
          szSelect = szLower;
        else if ((szLower != null) && (szUpper != null))
          szSelect = szLower + " AND " + szUpper;
          
        m_cLastQueryInfo = new QueryInfo("internal_events", szFields, szSelect, cSelectionArgs, "alarmInstance");
        cReturn = cBuilder.query(mySqlDatabaseHelper, szFields, szSelect, cSelectionArgs, null, null, "alarmInstance");
      }
      else
        Log.e("ClSqlDatabase", "mySqlDatabase not open");
    }
    catch (Exception e)
    {
      Log.e("ClSqlDatabase", "getPendingAlarms failed", e);
    }
    
    return cReturn;
  }

  public Cursor getPendingAlarms_Todos(long p_tStartUTC, long p_tEndUTC)
  {
    Cursor         cCursor = null;
    
    String[]       szFields = CL_Tables.Tasks.TASKS_FIELDS_ALL;
    
    try
    {
      if ((mySqlDatabaseHelper != null) && (mySqlDatabaseHelper.isOpen()))
      {
        SQLiteQueryBuilderHelper  cBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
        cBuilder.setTables("tasks");
        cBuilder.setProjectionMap(sTasksHashMap);
        
        String   szWhere = null;
        String[] szSelectionArgs = new String[2];
        
        szSelectionArgs[0] = Long.toString(p_tStartUTC);
        szSelectionArgs[1] = Long.toString(p_tEndUTC);
        
        // Both alarm bounds are exclusive. An alarm exactly at p_tStartUTC or p_tEndUTC is not
        // returned.
        szWhere = "alarmDateTime>? AND alarmDateTime<?";
        
        m_cLastQueryInfo = new QueryInfo("internal_events", szFields, szWhere, szSelectionArgs, "alarmDateTime");
        cCursor = cBuilder.query(mySqlDatabaseHelper, szFields, szWhere, szSelectionArgs, null, null, "alarmDateTime");
      }
    }
    catch (Exception e)
    {
      Log.e("ClSqlDatabase", "getPendingAlarms_Todos()", e);
    }
    
    return cCursor;
  }

  public int setNextAlarm(int p_nDaysToBuild)
  {
    Calendar cCalendar = Calendar.getInstance();

    if (App.AlarmDB == null)
      return 0;

    // Zero triggers a full rebuild. Notifications are dismissed, instances are built through
    // midnight seven days ahead, and then the alarm table is built. Any other value only
    // reschedules the next alarm.
    if (p_nDaysToBuild == 0)
    {
      EventAlarm.dismissNotificationMgr(mContext, 0L);
      TaskAlarm.dismissNotificationMgr(mContext, 0L);

      cCalendar.set(Calendar.HOUR_OF_DAY, 0);
      cCalendar.set(Calendar.MINUTE, 0);
      cCalendar.set(Calendar.SECOND, 0);
      cCalendar.set(Calendar.MILLISECOND, 0);
      // Reading the time makes the calendar recompute from the fields just set, before seven days
      // are added.
      cCalendar.getTimeInMillis();

      cCalendar.add(Calendar.DATE, 7);
      long nNextDay = cCalendar.getTimeInMillis();

      //build a week ahead
      buildInternalTable(2L, nNextDay, true);

      //Now build the alarms
      if (App.AlarmDB != null)
        App.AlarmDB.buildAlarmTable(this);
    }

    if (App.AlarmDB != null)
      App.AlarmDB.setNextAlarm();
    // The result is always 0 whatever was built.
    return 0;
  }
}
