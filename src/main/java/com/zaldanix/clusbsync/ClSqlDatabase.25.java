package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null; 

	public QueryInfo m_cLastQueryInfo = null;
	
    public long completeTask(long lRowId, boolean bCompleted)
    {
    	long	lNewInstanceId = 0;
    	
        Cursor  cursrTasks            = null;
    	long    lDueDate              = 0;
    	long    lAlarmDate            = 0;
    	String  sRRuleField           = null;
        long    lTaskStartDate        = 0;
        long    lStartDate            = 0;
        long    lCompletedDate        = System.currentTimeMillis();
        Calendar alarm               = Calendar.getInstance();
        Calendar cal                 = Calendar.getInstance();
        boolean bUseJournal = true;
        // History entries are written only when both preferences are nonzero. useDejaJournal
        // defaults to 1.
        long lUseJournal = App.getPrefLong("useDejaJournal", 1); 
        if ( lUseJournal == 0 )
        	bUseJournal = false;
        else
        	bUseJournal = true;	
        if ( App.getPrefLong("historyAddAfterCompletion") == 0 )
        	bUseJournal = false;
        
        try
        {
        	// Columns are read by position: 21 is the rrule, 22 the recurrence start, 4 the due
        	// date, 13 the start date and 8 the alarm.
        	cursrTasks = getTask(lRowId);
        	if ( cursrTasks != null && cursrTasks.moveToFirst() )
        	{
        		sRRuleField	    = cursrTasks.getString(21);
        		
                lDueDate 	    = cursrTasks.getLong(4);
                lStartDate      = cursrTasks.getLong(13);
                lAlarmDate      = cursrTasks.getLong(8);
                
                // Use the overridden alarm date for incrementing
                long lOriginalAlarm = cursrTasks.getLong(25);
                // A nonzero original alarm (column 25) replaces the current alarm as the base for
                // moving, so later instances follow the original alarm rather than the current
                // one.
                if ( lOriginalAlarm != 0 )
                	lAlarmDate = lOriginalAlarm;

                lTaskStartDate  = cursrTasks.getLong(22);
                
                if ( bCompleted && bUseJournal == true )
                {
                	ContentValues values = new ContentValues();
                	values.put("subject", cursrTasks.getString(1));
                	values.put("private", cursrTasks.getLong(14));
                	values.put("category", cursrTasks.getString(2));
                	values.put("multiCategory", cursrTasks.getString(9));
                	values.put("contactIds", cursrTasks.getString(15));
                	values.put("contactNames", cursrTasks.getString(16));
                	values.put("modifiedHH", lCompletedDate);
                	values.put("type", 2);
                	values.put("priority", cursrTasks.getInt(3));
                	values.put("priorityString", cursrTasks.getString(12));
                	values.put("location", cursrTasks.getString(7));
                	values.put("locLong", cursrTasks.getDouble(28));
                	values.put("locLat", cursrTasks.getDouble(29));
                	values.put("locName", cursrTasks.getString(33));
                	values.put("locCompany", cursrTasks.getString(34));
                	values.put("locStreet", cursrTasks.getString(35));
                	values.put("locCity", cursrTasks.getString(36));
                	values.put("locState", cursrTasks.getString(37));
                	values.put("locZip", cursrTasks.getString(38));
                	values.put("locMapType", cursrTasks.getString(40));
                	values.put("locMapFile", cursrTasks.getString(41));
                	values.put("locMapFileOther", cursrTasks.getString(42));
                	
                	// The history timestamp is the completion moment in UTC, cut to the whole
                	// minute.
                	Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                	utc.set(Calendar.SECOND, 0);
                	utc.set(Calendar.MILLISECOND, 0);
                	
                	values.put("timeStamp", utc.getTimeInMillis());

            		ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormat(mContext);
            		String sNoteText = "";
            		String sLocation = cursrTasks.getString(7);
            		
        			long lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
        			
        	        String sPriority = "";
        	        // Style 2 shows the priority text from column 12 and style 1 shows the number.
        	        // Any other style maps 1 to High, 2 to Normal and every other value to Low.
        	        if ( lPriorityStyle == 2 )
        	        	sPriority = cursrTasks.getString(12);
        	        else if ( lPriorityStyle == 1 )
        	        {
                        int iNumber = cursrTasks.getInt(3);   	
                        if ( lPriorityStyle == 1 )
                            sPriority = Integer.toString(iNumber);
                    }
                    else
                    {
                        int iPriority = cursrTasks.getInt(3);
                        if ( lPriorityStyle == 1 )
                            sPriority = Integer.toString(iPriority);
                        else
                        {
                            switch ( (int)iPriority )
                            {
                            case 1:     sPriority = mContext.getString(R.string.High); break;
                            case 2:     sPriority = mContext.getString(R.string.Normal); break;
                            default:    sPriority = mContext.getString(R.string.Low); break;
                            }
                        }
                    }
            		
    				sNoteText += mContext.getString(R.string.Priority) + ": " + sPriority + "\n";
            		
            		if ( lStartDate > 0 )
            			sNoteText += mContext.getString(R.string.field_startdate) + ": " + sdf.format(lStartDate) + "\n";
            		if ( lDueDate > 0 )
            			sNoteText += mContext.getString(R.string.Due_Date) + ": " + sdf.format(lDueDate) + "\n";
            		if ( sLocation != null && sLocation.length() > 0 )
            			sNoteText += mContext.getString(R.string.Location) + ": " + sLocation + "\n";
            		// The summary lines come first, then a "---" line, then the task's own note.
            		sNoteText += "---\n";
                	
                	values.put("note", sNoteText + cursrTasks.getString(6));
                	
                	History.insert(values);
                }
        	}
        	else
        	{
                // A missing row is handled as a non-recurring task, so the update below still runs
                // on lRowId.
                lTaskStartDate  = 0;
                lStartDate      = 0;
                lDueDate 	    = 0;
                sRRuleField	    = null;
                lAlarmDate      = 0;
        	}
            
        	lNewInstanceId = 0;

            // A null or empty rrule makes this a single task that is updated in place. No copy is
            // made and 0 is returned.
            if ( sRRuleField == null || sRRuleField.length() == 0 )
            {
            	ContentValues valuesTasksModify = new ContentValues();
            	valuesTasksModify.put("completed", (  bCompleted ? 1 : 0 ));
            	if ( bCompleted == true )
            	{
            		valuesTasksModify.put("percentComplete", 100);                        
            		valuesTasksModify.put("status",         mContext.getString(R.string.task_completed) );
        		    // Completing clears both the alarm and the original alarm. Un-completing does
        		    // not restore them.
        		    valuesTasksModify.put("alarmDateTime",  0); // Clear the alarm        		    
                    valuesTasksModify.put("originalAlarm",  0); // Clear original alarm field
            		
                    valuesTasksModify.put("completedDate",  lCompletedDate);
                    
                    // Move up non-recurring tasks that have a past due date and are completed
	                if ( App.isPlanPlus(getContext()) && lDueDate != 0 )
	                {
	    				Calendar calNowLocal = Calendar.getInstance();
	    				Calendar calTaskDueUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    				Calendar calTaskDueLocal = Calendar.getInstance();
	
	    				calTaskDueUTC.setTimeInMillis(lDueDate);
	    				
	    				// Keep the day of the due date, but use the current local time
	    				calTaskDueLocal.set(Calendar.YEAR, calTaskDueUTC.get(Calendar.YEAR));
	    				// The due day is read in UTC and the time of day is taken from now in
	    				// local time. A task due today then compares equal to now and is not
	    				// moved; only an earlier day is.
	    				calTaskDueLocal.set(Calendar.MONTH, calTaskDueUTC.get(Calendar.MONTH));
	    				calTaskDueLocal.set(Calendar.DAY_OF_MONTH, calTaskDueUTC.get(Calendar.DAY_OF_MONTH));
	
	    				calTaskDueLocal.set(Calendar.HOUR_OF_DAY, calNowLocal.get(Calendar.HOUR_OF_DAY));
	    				calTaskDueLocal.set(Calendar.MINUTE, calNowLocal.get(Calendar.MINUTE));
	    				calTaskDueLocal.set(Calendar.SECOND, calNowLocal.get(Calendar.SECOND));
	    				calTaskDueLocal.set(Calendar.MILLISECOND, calNowLocal.get(Calendar.MILLISECOND));
	    				
	    				long lTaskDueDateMoved = calTaskDueLocal.getTimeInMillis();
	                    if ( lTaskDueDateMoved < calNowLocal.getTimeInMillis())
	                    {
	        				// Move the due date to today at noon UTC
	        				calTaskDueUTC.set(Calendar.YEAR, calNowLocal.get(Calendar.YEAR));
	        				// The local date of today is stored at 12:00 UTC, which falls on that
	        				// same calendar day for UTC offsets from -12 to +11 hours.
	        				calTaskDueUTC.set(Calendar.MONTH, calNowLocal.get(Calendar.MONTH));
	        				calTaskDueUTC.set(Calendar.DAY_OF_MONTH, calNowLocal.get(Calendar.DAY_OF_MONTH));
	        				calTaskDueUTC.set(Calendar.HOUR_OF_DAY, 12);
	        				calTaskDueUTC.set(Calendar.MINUTE, 0);
	        				calTaskDueUTC.set(Calendar.SECOND, 0);
	        				calTaskDueUTC.set(Calendar.MILLISECOND, 0);
	        				
	                    	valuesTasksModify.put("startTimestamp", calTaskDueUTC.getTimeInMillis());
	                    }
	                }            		
            	}
            	else
            	{
            		valuesTasksModify.put("percentComplete", 0);                        
            		valuesTasksModify.put("status",         mContext.getString(R.string.status_not_started) );
            		valuesTasksModify.put("completedDate",  0);
            	}
            	
            	valuesTasksModify.put("modifiedHH", lCompletedDate);
                updateTask(lRowId, valuesTasksModify);
            }
            else
            {
                RecurringHelper recurringHelper = new RecurringHelper(sRRuleField, lTaskStartDate);
                
                // Get the recurring events for the current task
                ArrayList<RecurringHelper.RecurringInstance> arInstances = null;
                if ( recurringHelper.m_bRegenerative == true )
				{
					Calendar calNew = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    Calendar calNow = Calendar.getInstance();
                    
                    calNew.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
                    calNew.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
                    calNew.set(Calendar.DAY_OF_MONTH, calNow.get(Calendar.DAY_OF_MONTH));
                    calNew.set(Calendar.HOUR_OF_DAY, 12);
                    calNew.set(Calendar.MINUTE, 0);
                    calNew.set(Calendar.SECOND, 0);
                    calNew.set(Calendar.MILLISECOND, 0);
                    
					// Regenerative rules count from today's local date at 12:00 UTC, not from the
					// old due date, so the next date depends on when the task is completed.
					arInstances = recurringHelper.getInstances(calNew.getTimeInMillis(), Long.MAX_VALUE, 2, 0, "UTC");
				}
				else
					arInstances = recurringHelper.getInstances(lDueDate, Long.MAX_VALUE, 2, 0, "UTC");

                // No dates, then this is the final instance
                if ( arInstances == null || (arInstances.size() <= 1 && recurringHelper.m_bRegenerative == false) )
                {
                	ContentValues valuesTasksModify = new ContentValues();
                	
                    valuesTasksModify.clear();
                    valuesTasksModify.put("completed", (  bCompleted ? 1 : 0 ));
                    valuesTasksModify.put("alarmDateTime",          0);
                    if ( bCompleted == false )
                    {
                    	valuesTasksModify.put("status",         mContext.getString(R.string.status_not_started) );
                    	valuesTasksModify.put("percentComplete", 0); 
                        valuesTasksModify.put("completedDate",  0);
                    }
                    else
                    {
                    	valuesTasksModify.put("percentComplete", 100);                        
                    	valuesTasksModify.put("status",         mContext.getString(R.string.task_completed));
                        valuesTasksModify.put("completedDate",  lCompletedDate);
                    }
                    
                    valuesTasksModify.put("modifiedHH", lCompletedDate);
                    updateTask(lRowId, valuesTasksModify);
                    Log.d("ClSqlDatabase", "completeTask() updating recurring instance (last instance");
                }
                else
                {
                	// Instance handling
                	RecurringHelper.RecurringInstance recInstance = null;

                	if ( arInstances.size() <= 1 )
                	{
                		recInstance = null;
                	}
                	else
                	{
						// The next instance, the task header is moved forward to it
				        recInstance = arInstances.get(1);
                    
                        ContentValues valuesCopy = new ContentValues();
                        
                		int iSize = CL_Tables.Tasks.TASKS_FIELDS_ALL.length;
                        for ( int i = 0; i < iSize; i++ )
                        {
                            // Don't copy certain fields
                            if  ( i == 0 || i == 21 || i == 22 || i == 23 || i == 4 ||
                                            i == 13 || i == 5 || i == 8 || i == 11 ||
                                            i == 17 || i == 10 || i == 18 || i == 19 ||
                                            i == 5 )
                                continue;
    
                            // Columns are copied as text, read by position. TASKS_FIELDS_ALL must
                            // list the columns in the same order as the cursor from getTask.
                            valuesCopy.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[i], cursrTasks.getString(i));
                        }
                        
                        valuesCopy.put("completed", 1);
                        // The completed copy keeps the dates of the occurrence it records, while
                        // the header moves on.
                        valuesCopy.put("startTimestamp",         lDueDate);
                        valuesCopy.put("startDate2",       lStartDate);
                        
                        valuesCopy.put("percentComplete", 100);
                        valuesCopy.put("status",          mContext.getString(R.string.task_completed));
                        
                        // Link the completed copy to its parent task
                        valuesCopy.put("parentId", lRowId);

                        valuesCopy.put("completedDate", lCompletedDate);
                        valuesCopy.put("modifiedHH", lCompletedDate);
					
                        // This row id is what the method returns. It stays 0 whenever no copy is
                        // made.
                        lNewInstanceId = insertTask(valuesCopy);
                        Log.d("ClSqlDatabase", "completeTask() added completed instance");
                	}
			        
                	ContentValues valuesTasksModify = new ContentValues();
                	if ( recInstance != null )
                    	valuesTasksModify.put("startTimestamp", Utility.verifyUntimedDateInUTC(recInstance.m_lStartDate) );
                	
                    // A regenerative task on its last occurrence stays completed, otherwise the header is reset
                    if ( recurringHelper.m_bRegenerative == true && (recurringHelper.m_iOccurrences <= 1 && recurringHelper.m_iOccurrences >= 0) )
                    {
                        valuesTasksModify.put("completed",        1);
                        valuesTasksModify.put("percentComplete",  100);                        
                        valuesTasksModify.put("status",          mContext.getString(R.string.task_completed));
                        valuesTasksModify.put("completedDate",  lCompletedDate);
                    }
                    else
                    {
                        valuesTasksModify.put("completed",        0);
                        valuesTasksModify.put("percentComplete",  0);
                        valuesTasksModify.put("status",         mContext.getString(R.string.status_not_started) );
                        valuesTasksModify.put("completedDate",  0);
                    }

                    // Keep the distance between start date and due date
                    if ( lStartDate > 0 && recInstance != null )
                    	valuesTasksModify.put("startDate2", Utility.verifyUntimedDateInUTC(recInstance.m_lStartDate - (lDueDate - lStartDate)) );
					
				    if ( recInstance != null )
				    {
                        // Move recurrence alarm up
                        if ( lAlarmDate > 0 )
                        {
				            // Copy the original time to the alarm as the time
                            alarm.setTimeInMillis(lAlarmDate);
                            // The alarm keeps its lead time before the recurrence start, measured
                            // back from the next instance, and then takes the original alarm's
                            // local time of day. Example: recurrence start on the 10th, alarm on
                            // the 9th at 09:00, and a next instance on the 17th give an alarm on
                            // the 16th at 09:00.
                            cal.setTimeInMillis(Utility.verifyUntimedDateInUTC(recInstance.m_lStartDate) - (lTaskStartDate - lAlarmDate));
                            
                            cal.set(Calendar.HOUR_OF_DAY, alarm.get(Calendar.HOUR_OF_DAY));
                            cal.set(Calendar.MINUTE, alarm.get(Calendar.MINUTE));
                            cal.set(Calendar.SECOND, alarm.get(Calendar.SECOND));
                            cal.set(Calendar.MILLISECOND, 0);
                            
                            // Don't move the alarm up unless the new date/time is in the future
                            if ( cal.getTimeInMillis() >= lCompletedDate)
                            { 
                                valuesTasksModify.put("alarmDateTime",  cal.getTimeInMillis() );
                                Log.d("ClSqlDatabase", "completeTask() updating alarm for recurring to: " + ClxSimpleDateFormat.formatCL(getContext(), cal.getTimeInMillis()) + " (" + cal.getTimeInMillis() + ")");
                            }
                            else
                            {
                                valuesTasksModify.put("alarmDateTime",  0 );
                                Log.d("ClSqlDatabase", "completeTask() removing alarm, new instance would be past due: " + ClxSimpleDateFormat.formatCL(getContext(), cal.getTimeInMillis()) + " (" + cal.getTimeInMillis() + ")");
                                Log.d("ClSqlDatabase", "Recurrence Start Date: " + ClxSimpleDateFormat.formatCL(getContext(), lTaskStartDate) + " (" + lTaskStartDate +")");
                                Log.d("ClSqlDatabase", "Original Alarm Date: " + ClxSimpleDateFormat.formatCL(getContext(), lAlarmDate) + " (" + lAlarmDate +")");
                                Log.d("ClSqlDatabase", "Instance Date: " + ClxSimpleDateFormat.formatCL(getContext(), recInstance.m_lStartDate) + " (" + recInstance.m_lStartDate +")");
                            }
                        }
				    }
                    
                    // Update the occurrence count
                    if ( recurringHelper.m_bRegenerative == true  )
                    {
                        // The count is decremented before the rule is rewritten, and a count of 0
                        // stays 0. The rewritten rrule is stored on the header.
                        if ( recurringHelper.m_iOccurrences > 0 )
                            recurringHelper.m_iOccurrences--;
				
                        String sUpdatedRRule = recurringHelper.toRRule();
                        valuesTasksModify.put("rrule", sUpdatedRRule);
                    }

                    valuesTasksModify.put("modifiedHH", lCompletedDate);
                    
                    // Make sure there is always an alarm field and if not set it to not-set
                    if ( valuesTasksModify.containsKey("alarmDateTime") == false )
                    {
                    	valuesTasksModify.put("alarmDateTime",  0);
                    	Log.d("ClSqlDatabase", "No alarm for updated task, setting alarm to Not Set");
                    }
                    
                	updateTask(lRowId, valuesTasksModify);                    
                	Log.d("ClSqlDatabase", "completeTask() updating recurring instance");
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "completeTask()", ex);
        }
        
        // Any failure is only logged. The cursor is still closed, and the id so far is returned,
        // which is 0 unless the copy was inserted.
        if ( cursrTasks != null )
        	cursrTasks.close();
        
        return lNewInstanceId;
    }

    // Move the task instance instead of completing it
    public void moveTaskInstance(long lRowId)
    {
        // Skips the current occurrence without writing a completed copy or a history entry. A
        // non-recurring or missing task is left unchanged.
        Cursor  cursrTasks      = null;
    	ContentValues values = new ContentValues();
    	
        String  sRRuleField           = null;
        long    lTaskStartDate        = 0;
        long    lDueDate              = 0;
        long    lStartDate            = 0;
        long    lAlarmDate            = 0;
        Calendar alarm               = Calendar.getInstance();
        Calendar cal                 = Calendar.getInstance();
        
        try
        {
        	cursrTasks = getTask(lRowId);
        	if ( cursrTasks != null && cursrTasks.moveToFirst() )
        	{
        		sRRuleField	    = cursrTasks.getString(21);
        		
                lDueDate 	    = cursrTasks.getLong(4);
                lStartDate      = cursrTasks.getLong(13);
                lAlarmDate      = cursrTasks.getLong(8);
                
                // Use the overridden alarm date for incrementing
                long lOriginalAlarm = cursrTasks.getLong(25);
                if ( lOriginalAlarm != 0 )
                	lAlarmDate = lOriginalAlarm;
                
                lTaskStartDate  = cursrTasks.getLong(22);
        	}
        	else
        	{
                lTaskStartDate  = 0;
                lStartDate      = 0;
                lDueDate 	    = 0;
                sRRuleField	    = null;
                lAlarmDate      = 0;
        	}
            
            // Instances are always counted from the due date here, regenerative rules included.
            if ( sRRuleField != null && sRRuleField.length() != 0 )
            {
                RecurringHelper recurringHelper = new RecurringHelper(sRRuleField, lTaskStartDate);
                
                // Get the recurring events for the current task
                ArrayList<RecurringHelper.RecurringInstance> arInstances = recurringHelper.getInstances(lDueDate, Long.MAX_VALUE, 2, 0, "UTC");

                // No further dates, then this is the final instance
                if ( arInstances == null || arInstances.size() <= 1 )
                {
                	// With no next occurrence, the task row itself is deleted rather than marked
                	// complete.
                	deleteTask(lRowId);
                }
                else
                {
                	// Instance handling
                	RecurringHelper.RecurringInstance recInstance = null;

                	// The next instance, the task header is moved forward to it
			        recInstance = arInstances.get(1);
			        
			        values.clear();
			        values.put("startTimestamp", Utility.verifyUntimedDateInUTC(recInstance.m_lStartDate) );

                    // Clear the completed flag
                    values.put("completed",       0);
                    values.put("percentComplete",  0);
                	values.put("status",         mContext.getString(R.string.status_not_started) );

                    // Keep the distance between start date and due date
                    if ( lStartDate > 0 )
                    	values.put("startDate2", Utility.verifyUntimedDateInUTC(recInstance.m_lStartDate - (lDueDate - lStartDate)) );

                    // Move recurrence alarm up
                    if ( recInstance != null && lAlarmDate > 0 )
                    {
			            // Copy the original time to the alarm as the time
                        alarm.setTimeInMillis(lAlarmDate);
                        // The alarm is placed the same way as in completeTask. Here the new alarm
                        // is stored even when it is already past, and the occurrence count in the
                        // rrule is left unchanged.
                        cal.setTimeInMillis(Utility.verifyUntimedDateInUTC(recInstance.m_lStartDate) - (lTaskStartDate - lAlarmDate));
                        
                        cal.set(Calendar.HOUR_OF_DAY, alarm.get(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, alarm.get(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, alarm.get(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, 0);
                        
                        values.put("alarmDateTime",  cal.getTimeInMillis() );
                    }

                    values.put("modifiedHH", System.currentTimeMillis());
                	updateTask(lRowId, values);                    
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "moveTaskInstance()", ex);
        }
        
        if ( cursrTasks != null )
        	cursrTasks.close();
    }
    
	/**
	 * Opens a throwaway in-memory database only to ask the SQLite library for its version. Returns
	 * "" rather than null when no row comes back.
	 */
	public static String getSQLVersion()
	{
		String vers = null;
        android.database.sqlite.SQLiteDatabase myDb = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(  ":memory:",  null);
        
        if ( myDb != null )
    	{
	        Cursor myCursor = myDb.rawQuery( "select sqlite_version() AS sqlite_version",  null);
	        if ( myCursor != null )
	        {
	            if ( myCursor.moveToFirst() )
	            	vers = myCursor.getString(0);
	            myCursor.close();
	        }
	        
	        myDb.close();
    	}
        
        if ( vers == null )
        	vers = "";
        
		return vers;
	}

	public ArrayList<Long> findContactByPhone(String sNumber)
	{
		ArrayList<Long> arContactIds = new ArrayList<Long>();
		ArrayList<String> arSelectionArgs = new ArrayList<String>();
		ArrayList<String> arProjection = new ArrayList<String>();
		HashMap<String,String>	projectionMap = new HashMap<String,String>();
		
		// Null or empty input returns an empty list and no match returns null. A failure returns
		// whatever ids were collected before it.
		if ( sNumber != null && sNumber.length() > 0 )
		{
			try
			{
				SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
		
				// Example: "1 (555) 123-4567" becomes "15551234567" and is cut to the last 10
				// digits, "5551234567". A shorter number with a leading 1 loses the 1 instead.
				// Characters other than the four stripped ones stay in.
				sNumber = sNumber.replace("-", "");
				sNumber = sNumber.replace("(", "");
				sNumber = sNumber.replace(")", "");
				sNumber = sNumber.replace(" ", "");
				if ( sNumber.length() > 10 )
					sNumber = sNumber.substring(sNumber.length() - 10);
				if ( sNumber.startsWith("1") )
					sNumber = sNumber.substring(1);
				
				String sRawQueryWhere = "";
				arProjection.add("autoid");
				
				projectionMap.put("autoid", "autoid as _id");
				
				// Each of the 10 phone columns is projected through the same stripping as the
				// search number and aliased with "Fixed". The WHERE clause tests those aliases
				// with a substring LIKE, and one argument is added per column in placeholder
				// order.
				for ( int i = 1; i <= 10; i++ )
				{
					String sRawType = "replace(replace(replace(replace(phonevalue, \"-\", \"\"), \"(\", \"\"), \")\", \"\"), \" \", \"\") As phonefixed";
					
					sRawType = sRawType.replace("phonevalue", CL_Tables.ClxContacts.getPhoneValue(i));
					sRawType = sRawType.replace("phonefixed", CL_Tables.ClxContacts.getPhoneValue(i) + "Fixed");
					
					projectionMap.put(CL_Tables.ClxContacts.getPhoneValue(i), sRawType);
					arProjection.add(CL_Tables.ClxContacts.getPhoneValue(i));

					arSelectionArgs.add("%" + sNumber + "%");
					
					if ( i == 1 )
						sRawQueryWhere = CL_Tables.ClxContacts.getPhoneValue(i) + "Fixed LIKE ?";
					else
						sRawQueryWhere += " OR " + CL_Tables.ClxContacts.getPhoneValue(i) + "Fixed LIKE ?";
				}
				
				String[] ar = new String[arProjection.size()];
				ar = arProjection.toArray(ar);

				sRawQueryWhere = "(" + sRawQueryWhere + ") AND clxdeleted=?";
				// This last argument fills clxdeleted=?, so deleted contacts are never returned.
				arSelectionArgs.add("0");
				
				String[] arSelection = new String[arSelectionArgs.size()];
				arSelection = arSelectionArgs.toArray(arSelection);
				queryBuilder.setTables("contacts");
				queryBuilder.setProjectionMap(projectionMap);
				// Records the query for later inspection. It is overwritten by each call that
				// reaches this point.
				m_cLastQueryInfo = new QueryInfo("contacts", ar, sRawQueryWhere, arSelection, null);
		
				Cursor cursor = queryBuilder.query(mySqlDatabaseHelper, ar, sRawQueryWhere, arSelection, null, null, null, null);
				
				if ( cursor != null )
				{
					for ( boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext() )
						arContactIds.add(cursor.getLong(0));
					cursor.close();
				}
				
				if ( arContactIds.size() == 0 )
					arContactIds = null;
			}
			catch (Exception ex)
			{
				Log.e("ClSqlDatabase", "findContactByPhone()", ex);
			}
		}
		
		return arContactIds;
	}
	
	@SuppressWarnings("resource")
	public Cursor getRingtone(long lId)
	{
		Cursor cursorRingtones = null;
		
		// The caller owns the returned cursor and must close it. It is null when the query fails.
		cursorRingtones = getRingtones(CL_Tables.Ringtones.FIELDS_ALL, "autoid=?", new String[]{ Long.toString(lId) }, null);
		
		return cursorRingtones;
	}
	
	@SuppressWarnings("resource")
	public Cursor getRingtones(String[] projection, String sWhere, String[] selectionArgs, String sSortOrder)
	{
		Cursor cursor = null;
		
		try
		{
	        // Exceptions are logged and give null, so callers must check for null as well as for
	        // an empty cursor.
	        cursor = mySqlDatabaseHelper.query(
	        		"ringtones",  
	        		projection, 
	        		sWhere,
	        		selectionArgs,
	        		null, 
	        		null, 
	        		sSortOrder);
		}
		catch (Exception ex)
		{
	          Log.e("ClSqlDatabase", "getRingtones()", ex);
	          cursor = null;
		}

		return cursor;
	}
}
