/*
 * Collects the events, linked contacts, tasks, memos, expenses and history entries that reference
 * one record ID within a date range, as a single sorted list of LinkedRecord subclasses.
 * getRecordList queries each source in turn and passes each result to a private reader that turns
 * rows into subclass instances and closes its cursor. It then trims every kind but events with
 * filterDates and appends the result. Each reader picks the column that becomes lTimestamp, the
 * common key for date filtering and date ordering. Sorting runs the base compareTo for group and
 * type order, then a per-subclass tie-breaker for same-type records. Static fields hold date
 * formats and sort settings that getRecordList sets before reading and sorting.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Natural order comes from compareTo here plus a subclass tie-breaker that runs only when the base
 * comparison returns 0 for two records of the same type.
 */
public abstract class LinkedRecord implements Comparable<LinkedRecord>  {
	private static final String TAG = "LinkedRecord";

	public long m_lID = 0;
	public boolean bPrivate = false;
	public String sCategory = null;
	public String sName = null;
	/**
	 * Display date text; only events and tasks with a due time fill it, the other kinds keep the
	 * empty default.
	 */
	public String sDateTime = "";
	public String sLocation = null;
	public boolean bAlarmed = false;
	public boolean bRecurring = false;
	/**
	 * Common time for every kind: filterDates tests it against the requested range and group-by 2
	 * sorts on it. Each reader chooses which column supplies it.
	 */
	public long lTimestamp;
	
	/**
	 * Read by Task.compareTo on every comparison; getRecordList sets it true when the task
	 * priority style is 2, just before sorting.
	 */
	private static boolean m_bUsePriorityString = false;
    /**
     * Sort mode read by compareTo: 1 orders by type rank, 2 by timestamp, and any other value
     * leaves only the type fallback. getRecordList loads it from a preference that defaults to 2.
     */
    private static long m_lGroupBy = 0;
    /**
     * Assigned at the start of getRecordList; getInternalEvents and getTasks format with these, so
     * those readers depend on getRecordList having set them first.
     */
    private static ClxSimpleDateFormat m_dtFormat = null;
    private static ClxSimpleDateFormat m_dtFormatTime = null;

	public abstract int getType();

    /**
     * Maps the subclass type code to a localized label; a code without a case, such as 5, gives an
     * empty string.
     */
    public String getTypeString(Context c) {
    	String sType = "";
    	
		switch (getType()) {
			case 1:
				sType = c.getString(R.string.contact);
				break;
			case 2:
				sType = c.getString(R.string.Event);
				break;
			case 3:
				sType = c.getString(R.string.Task);
				break;
			case 4:
				sType = c.getString(R.string.note);
				break;
			case 6:
				sType = c.getString(R.string.expense);
				break;
			case 7:
				sType = c.getString(R.string.app_name_Journal);
				break;
		}
		
		return sType;
    }

    /**
     * Same code mapping as getTypeString but to a drawable ID; an unmatched code returns 0.
     */
    public int getIcon() {
    	int iID = 0;
    	
		switch (getType()) {
			case 1:
				iID = R.drawable.settings_contacts;
				break;
			case 2:
				iID = R.drawable.settings_calendar;
				break;
			case 3:
				iID = R.drawable.settings_tasks;
				break;
			case 4:
				iID = R.drawable.settings_notepad;
				break;
			case 6:
				iID = R.drawable.settings_expense;
				break;
			case 7:
				iID = R.drawable.settings_journal;
				break;
		}
		
		return iID;
    }

    /**
     * Display rank per type: events 1, tasks 2, contacts 3, memos 4, expenses 5, journal 6. An
     * unknown code gets -1 and so ranks ahead of all of them.
     */
    private int getTypeOrder() {
    	int iID = -1;
    	
		switch (getType()) {
			case 2:
				iID = 1;
				break;
			case 3:
				iID = 2;
				break;
			case 1:
				iID = 3;
				break;
			case 4:
				iID = 4;
				break;
			case 6:
				iID = 5;
				break;
			case 7:
				iID = 6;
				break;
		}
		
		return iID;
    }

    public int compareTo(LinkedRecord another) {    	
       	LinkedRecord entry1 = this;
    	LinkedRecord entry2 = another;
    	int iCompare = 0;

    	// Group-by 1 orders by getTypeOrder(). Group-by 2 orders by lTimestamp. Records of
    	// different types still left equal are ordered by type, so only records of the same type
    	// reach the subclass tie-breakers.
    	if (m_lGroupBy == 1) {
	    	if (entry1.getTypeOrder() < entry2.getTypeOrder())
	    		iCompare = -1;
	    	else
	    		if (entry1.getTypeOrder() > entry2.getTypeOrder())
	    			iCompare = 1;
    	}
    	else if (m_lGroupBy == 2) {
    		//Date Order
	    	if (entry1.lTimestamp < entry2.lTimestamp)
	    		iCompare = -1;
	    	else
	    		if (entry1.lTimestamp > entry2.lTimestamp)
	    			iCompare = 1;
    	}

    	// A subclass compareTo casts the other record to its own type whenever this returns 0, so
    	// any pair of different types must come out non-zero here. Example with group-by 2 and
    	// equal timestamps: a task (rank 2) against a memo (rank 4) gives -1. The getType
    	// comparison separates two unknown codes that share rank -1.
    	if (iCompare == 0 && entry1.getType() != entry2.getType()) {
    		if (entry1.getTypeOrder() != entry2.getTypeOrder())
    			iCompare = entry1.getTypeOrder() < entry2.getTypeOrder() ? -1 : 1;
    		else
    			iCompare = entry1.getType() < entry2.getType() ? -1 : 1;
    	}

    	return iCompare;
    }
    
    /**
     * Removes, in place, records whose timestamp lies outside the range; both bounds are
     * inclusive.
     */
    private static void filterDates(ArrayList<LinkedRecord> listItems, long lStartDate, long lEndDate) {
   		for (int i=0; i < listItems.size(); i++) {
   			LinkedRecord rec = listItems.get(i);
   			if (rec.lTimestamp < lStartDate || rec.lTimestamp > lEndDate) {
   				listItems.remove(i);
   				// Steps back so the element shifted into slot i is tested next. Example: in [a, b,
   				// c] with b out of range at i=1, b is removed, i drops to 0, the loop raises it to
   				// 1 and tests c.
   				i--;
   			}
   		}
    }
    
    /**
     * Returns the records linked to lRecordID, sorted. The result is never null, because a failure
     * yields an empty list.
     */
    public static ArrayList<LinkedRecord> getRecordList(Context context, long lRecordID, long lStartDate, long lEndDate) {
    	ArrayList<LinkedRecord> listItems = null;
		Cursor cursor = null;
		String[] vArgs = new String[1];
		
		m_dtFormat = ClxSimpleDateFormat.getDateFormat(context);
		m_dtFormatTime = ClxSimpleDateFormat.getTimeFormat(context);

		// LIKE pattern that matches the ID only where it sits between semicolons in a stored ID
		// list: for 42, "%;42;%" matches ";7;42;9;" but not ";142;".
		vArgs[0] = "%;" + Long.toString(lRecordID) + ";%";
    	
    	try {
    		ArrayList<LinkedRecord> tempListItems = null;
    		long lStartDay = 0;
    		long lEndDay = 0;
    		
    		// Both bounds are cut to local midnight to line up with the day-level displayDay
    		// column; the raw bounds stay in use for filterDates on the other kinds.
    		Calendar cal = Calendar.getInstance();
    		cal.setTimeInMillis(lStartDate);
    		cal.set(Calendar.HOUR_OF_DAY, 0);
    		cal.set(Calendar.MINUTE, 0);
    		cal.set(Calendar.SECOND, 0);
    		cal.set(Calendar.MILLISECOND, 0);
    		lStartDay = cal.getTimeInMillis();
    		
    		cal.setTimeInMillis(lEndDate);
    		cal.set(Calendar.HOUR_OF_DAY, 0);
    		cal.set(Calendar.MINUTE, 0);
    		cal.set(Calendar.SECOND, 0);
    		cal.set(Calendar.MILLISECOND, 0);
    		lEndDay = cal.getTimeInMillis();
    		
    		//Events
            App.DB.buildInternalTable(lStartDay, lEndDay);
            
            // Lower day bound inclusive, upper exclusive. Events are filtered here in SQL and
            // never pass through filterDates.
            String selection = "(displayDay>=? AND displayDay<? AND multiContactIds LIKE ?)";
            String[] selectionArgs = {Long.toString(lStartDay), Long.toString(lEndDay), "%;" + Long.toString(lRecordID) + ";%"};
            cursor = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, selection, selectionArgs, null);
            // This list becomes the accumulator that every later kind is appended to.
            listItems = LinkedRecord.getInternalEvents(cursor);

    		//Contacts
    		ArrayList<Long> listItemsIDs = new ArrayList<Long>();
            cursor = App.DB.getContact(lRecordID);
            if (cursor != null) {
	    		if (cursor.moveToFirst()) {
		            // Column 134 of the contact row holds a semicolon-separated list of linked
		            // contact IDs; empty pieces and "0" are skipped. A non-numeric piece makes
		            // parseLong throw, which lands in the catch below.
		            String sIDs = cursor.getString(134);
		            String[] vIDs = Utility.splitString(sIDs, ";");
		            int iLength = 0;
		            
		            if (vIDs != null)
		    	        iLength = vIDs.length;
		            
		            for (int i= 0; i < iLength; i++) {
		            	if (vIDs[i] != null && vIDs[i].length() > 0 && !vIDs[i].equals("0"))
		            		listItemsIDs.add(Long.parseLong(vIDs[i]));
		            }
	    		}
	    		
	    		cursor.close();
            }
    		tempListItems = LinkedRecord.getContacts(listItemsIDs);
    		filterDates(tempListItems, lStartDate, lEndDate);
    		listItems.addAll(tempListItems);

    		//Tasks
            selection = "(multiContactIds LIKE ?)";
            cursor = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, selection, vArgs, "");
            tempListItems = LinkedRecord.getTasks(cursor);
            filterDates(tempListItems, lStartDate, lEndDate);
            listItems.addAll(tempListItems);

    		//Memos
            selection = "(multiContactIds LIKE ?)";
            cursor = App.DB.getMemos(Memos.Fields.FIELDS_ALL, selection, vArgs, "");
            tempListItems = LinkedRecord.getMemos(cursor);
            filterDates(tempListItems, lStartDate, lEndDate);
            listItems.addAll(tempListItems);

    		//Expenses
            selection = "(multiContactIds LIKE ?)";
            cursor = App.DB.getExpenses(Expenses.Fields.FIELDS_ALL, selection, vArgs, "");
            tempListItems = LinkedRecord.getExpenses(cursor);
            filterDates(tempListItems, lStartDate, lEndDate);
            listItems.addAll(tempListItems);

    		//History
            selection = "(contactIds LIKE ?)";
            cursor = History.getHistory(History.Fields.FIELDS_ALL, selection, vArgs, "");
            tempListItems = LinkedRecord.getHistory(cursor, context);
            filterDates(tempListItems, lStartDate, lEndDate);
            listItems.addAll(tempListItems);

            // Both sort settings must be in place before sorting, since compareTo reads these
            // statics on every comparison.
            m_lGroupBy = App.getPrefLong("groupByLinkedRecord", 2L);
            m_bUsePriorityString = (Tasks.getPriorityStyle() == 2L);
        	// Collections.sort is stable. Records that compare equal keep their gathering order.
        	Collections.sort(listItems);
    	}
    	catch (Exception e) {
    		Log.e(TAG, "getTodayList()", e);
    		// Any exception discards everything gathered so far, so a partial list is never
    		// returned.
    		listItems = new ArrayList<LinkedRecord>();
    	}
		
		return listItems;
    }
    
    /**
     * Loads each linked contact by ID. The record keeps the requested ID rather than one read from
     * the row, and its timestamp is the larger of columns 17 and 18.
     */
    private static ArrayList<LinkedRecord> getContacts(ArrayList<Long> listItemsIDs) {
    	ArrayList<LinkedRecord> listItems = new ArrayList<LinkedRecord>();
		Cursor cursor = null;
		long lID = 0;
		
    	for (int i=0; i < listItemsIDs.size(); i++) {
			lID = listItemsIDs.get(i);
			
			cursor = App.DB.getContact(lID);
			if (cursor != null) {
			  	boolean bLoop = cursor.moveToFirst();  		
			  	while (bLoop) {
	    			Contact entry = new Contact();
	    			
	    			entry.m_lID = lID;
	    			entry.sName = cursor.getString(102);
	    			entry.sCategory = cursor.getString(127);
	    			entry.bPrivate = cursor.getLong(128) == 1;
	    			
	                long lHHDate = cursor.getLong(17);
	                long lPDADate = cursor.getLong(18);
	                
	                if (lHHDate > lPDADate)
	                	entry.lTimestamp = lHHDate;
	                else
	                	entry.lTimestamp = lPDADate;
	    			
	    			listItems.add(entry);
			    	bLoop = cursor.moveToNext();
			  	}
				
				cursor.close();
			}
    	}
    	
    	return listItems;
    }
    
    /**
     * Builds Event records from the joined internal events cursor. The timestamp is the start
     * time, and sDateTime joins the formatted start date and start time with a space.
     */
    private static ArrayList<LinkedRecord> getInternalEvents(Cursor cursor) {
    	ArrayList<LinkedRecord> listItems = new ArrayList<LinkedRecord>();
		Event event;
	    String sRRule;
    	
		if (cursor != null) {
	    	boolean bLoop = cursor.moveToFirst();
	    	while (bLoop) {
	    		event = new Event();
	    		
	    		event.m_lID = cursor.getLong(0);
	    		event.sName = cursor.getString(11);
	    		event.sLocation = cursor.getString(13);
	    		event.lStartTime = cursor.getLong(4);
	    		event.lEndTime = cursor.getLong(5);
	    		event.bAllday = cursor.getInt(6) == 1;
	    		event.bAlarmed = cursor.getLong(7) > 0;
	    		
	    		event.sDateTime = m_dtFormat.format(event.lStartTime) + " " + m_dtFormatTime.format(event.lStartTime);
	            
	            sRRule = cursor.getString(14);
	            if (sRRule != null)
	                sRRule = sRRule.trim();
	            
	            // A recurrence value that is null, blank after trimming, or "-" means not
	            // recurring; getTasks applies the same rule to column 21.
	            if (sRRule != null && !sRRule.equals("") && !sRRule.equals("-")) 	            	
	            	event.bRecurring = true;
	    		
	            event.lTimestamp = event.lStartTime;
	            
				listItems.add(event);
		    	bLoop = cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
		}
		
    	return listItems;
    }    
    
    /**
     * Builds Task records. A due time of 0 means none: sDateTime stays empty and the timestamp
     * falls back to the larger of columns 18 and 19.
     */
    private static ArrayList<LinkedRecord> getTasks(Cursor cursor) {
    	ArrayList<LinkedRecord> listItems = new ArrayList<LinkedRecord>();
		Task entry;
		long lDueTime = 0;
	    long lStartDayUTC = 0;
	    Calendar cal;
	    
	    // Today's local midnight, passed through Utility.DateToGMT, is the overdue cut-off: a task
	    // whose positive due time lies before it is marked overdue.
	    cal = Calendar.getInstance();
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    lStartDayUTC = Utility.DateToGMT(cal.getTimeInMillis());
	    
		if (cursor != null) {
	    	boolean bLoop = cursor.moveToFirst();
	    	while (bLoop) {
	    		entry = new Task();
	    		
	    		entry.m_lID = cursor.getLong(0);
	    		entry.sName = cursor.getString(1);

	            lDueTime = cursor.getLong(4);
	            // The normalized value feeds the overdue test, the display date and the timestamp
	            // alike.
	            lDueTime = Utility.verifyUntimedDateInUTC(lDueTime);
	            entry.lDueTime = lDueTime;

	            if (lDueTime > 0 && lDueTime < lStartDayUTC)
	        	    entry.bOverdue = true;

	    		entry.iPriority = cursor.getInt(3);
	    		String sPriority = cursor.getString(12);
	    		// The display symbol combines the numeric priority from column 3 with the text in
	    		// column 12, and it is what the string-style priority sort compares.
	    		entry.sPriority = TasksListActivity.getPrioritySymbol(entry.iPriority, sPriority);
	    		entry.bCompleted = cursor.getInt(5) == 1;
	    		entry.sCategory = cursor.getString(2);
	    		entry.bAlarmed = cursor.getLong(8) > 0;
	    		entry.bPrivate = cursor.getLong(14) == 1;
	    		entry.iPercentComplete = cursor.getInt(11);
	    		entry.sLocation = cursor.getString(7);
	    		entry.sStatus = cursor.getString(10);
	    		
	            if (lDueTime > 0)
                    entry.sDateTime = m_dtFormat.format(lDueTime);	            

	            String sRRule = cursor.getString(21);
	            if (sRRule != null)
	                sRRule = sRRule.trim();
	            
	            if (sRRule != null && !sRRule.equals("") && !sRRule.equals("-"))
	        	    entry.bRecurring = true;
	            
                long lHHDate = cursor.getLong(18);
                long lPDADate = cursor.getLong(19);
	            
                if (lDueTime > 0)
                	entry.lTimestamp = lDueTime;
                else if (lHHDate > lPDADate)
                	entry.lTimestamp = lHHDate;
                else
                	entry.lTimestamp = lPDADate;
                
				listItems.add(entry);
		    	bLoop = cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
		}
		
    	return listItems;
    }
    
    /**
     * Builds Memo records; the timestamp comes from column 7.
     */
    private static ArrayList<LinkedRecord> getMemos(Cursor cursor) {
    	ArrayList<LinkedRecord> listItems = new ArrayList<LinkedRecord>();
		Memo entry;
	    
		if (cursor != null) {
	    	boolean bLoop = cursor.moveToFirst();
	    	while (bLoop) {
	    		entry = new Memo();
	    	    
	    		entry.m_lID = cursor.getLong(0);

	    		entry.sName = cursor.getString(1);

	    		entry.sCategory = cursor.getString(4);
	    		entry.bPrivate = cursor.getLong(5) == 1;
	    		
                long lHHDate = cursor.getLong(7);
                long lPDADate = cursor.getLong(7);
                
                if (lHHDate > lPDADate)
                	entry.lTimestamp = lHHDate;
                else
                	entry.lTimestamp = lPDADate;
                
				listItems.add(entry);
		    	bLoop = cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
		}
		
    	return listItems;
    } 
    
    /**
     * Builds Expense records named after the type looked up from column 9. The timestamp is column
     * 8, and only when that is 0 does it fall back to the larger of columns 4 and 3: for 0, 500
     * and 300 it becomes 500.
     */
    private static ArrayList<LinkedRecord> getExpenses(Cursor cursor) {
    	ArrayList<LinkedRecord> listItems = new ArrayList<LinkedRecord>();
		Expense entry;
	    
		if (cursor != null) {
	    	boolean bLoop = cursor.moveToFirst();
	    	while (bLoop) {
	    		entry = new Expense();
	    	    
	    		entry.m_lID = cursor.getLong(0);

	    		int iExpenseType = cursor.getInt(9);
	    		entry.sType = App.DB.getExpenseTypeName(iExpenseType);

	    		entry.lTimestamp = cursor.getLong(8);
	    		entry.sName = entry.sType;
	    		
	    		entry.sCategory = cursor.getString(2);
	    		entry.bPrivate = cursor.getLong(5) == 1;
	    		entry.sLocation = cursor.getString(12);
	    		
                long lHHDate = cursor.getLong(4);
                long lPDADate = cursor.getLong(3);
                
                if (entry.lTimestamp == 0 && lHHDate > lPDADate)
                	entry.lTimestamp = lHHDate;
                else if (entry.lTimestamp == 0)
                	entry.lTimestamp = lPDADate;
                
				listItems.add(entry);
		    	bLoop = cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
		}
		
    	return listItems;
    } 

    /**
     * Builds Journal records from history rows: type text from History.getType on column 11,
     * timestamp from column 6, name from column 9.
     */
    private static ArrayList<LinkedRecord> getHistory(Cursor cursor, Context context) {
    	ArrayList<LinkedRecord> listItems = new ArrayList<LinkedRecord>();
		Journal entry;
	    
		if (cursor != null) {
	    	boolean bLoop = cursor.moveToFirst();
	    	while (bLoop) {
	    		entry = new Journal();
	    	    
	    		entry.m_lID = cursor.getLong(0);

	    		int iHisType = cursor.getInt(11);
	    		entry.sType = History.getType(context, iHisType);

	    		entry.lTimestamp = cursor.getLong(6);
	    		entry.sName = cursor.getString(9);
	    		entry.sCategory = cursor.getString(3);
	    		entry.bPrivate = cursor.getLong(8) == 1;
	    		
				listItems.add(entry);
		    	bLoop = cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
		}
		
    	return listItems;
    } 
    
    public static class Contact extends LinkedRecord {
    	
    	public int getType() {
    		return 1;
    	}

	    /**
	     * Contacts tie-break by name with the default-locale Collator, clamped to -1, 0 or 1.
	     */
	    public int compareTo(LinkedRecord another) {    	
	       	int iCompare = super.compareTo(another);
	    	
	    	if (iCompare == 0)  {
	    		Contact entry2 = (Contact)another;
	    		
	            Collator collator = Collator.getInstance();
	            String sKey1Name = sName;
	            String sKey2Name = entry2.sName;    	

	            iCompare = collator.compare(sKey1Name, sKey2Name);
	            if (iCompare < 0)
	            	iCompare = -1;
	            else
		            if (iCompare > 0)
		            	iCompare = 1;
	    	}
	    	
	    	return iCompare;
	    }
    }
    
    public static class Task extends LinkedRecord {
    	public long lDueTime = 0;
    	public int iPriority = 0;
    	public String sPriority = null;
    	public boolean bOverdue = false;
    	public boolean bCompleted = false;
    	public String sStatus = null;
    	public int iPercentComplete = 0;

    	public int getType() {
    		return 3;
    	}

	    /**
	     * Tie-break order is due time, then priority, then name. Name and priority results are
	     * computed up front but decide only when the earlier keys are equal.
	     */
	    public int compareTo(LinkedRecord another) {    	
	       	int iCompare = super.compareTo(another);
	    	
	    	if (iCompare == 0)  {
	    		Task entry2 = (Task)another;
	    		
	    		long lDueTime1 = lDueTime;
	    		long lDueTime2 = entry2.lDueTime;
	    		int iDueTimeCompare = 0;
	    		int iNameCompare = 0;
	    		int iPriorityCompare = 0;
	    		
	    	    // Adding Long.MIN_VALUE to a positive due time makes it negative, so overdue tasks
	    	    // sort before all others yet keep their relative order. Example: 1000 (overdue)
	    	    // against 500 (not) compares as 1000 + Long.MIN_VALUE < 500. bOverdue is only set
	    	    // for positive due times.
	    	    if (bOverdue)
	    	    	lDueTime1 += Long.MIN_VALUE;
	    	    
	    	    if (entry2.bOverdue)
	    	    	lDueTime2 += Long.MIN_VALUE;
	    	    
	    	    if (lDueTime1 < lDueTime2)
	    	    	iDueTimeCompare = -1;
	    	    else
		    	    if (lDueTime1 > lDueTime2)
		    	    	iDueTimeCompare = 1;
	    	    	else
	    	    		iDueTimeCompare = 0;

	            Collator collator = Collator.getInstance();
	            String sKey1Name = sName;
	            String sKey2Name = entry2.sName;    	

	            iNameCompare = collator.compare(sKey1Name, sKey2Name);
	            if (iNameCompare < 0)
	            	iNameCompare = -1;
	            else
		            if (iNameCompare > 0)
		            	iNameCompare = 1;

		    	// With priority style 2 the symbols are compared as text; otherwise numeric
		    	// priorities ascend, so 1 sorts before 3.
		    	if (m_bUsePriorityString) {
	    	        String s1 = sPriority;
	    	        String s2 = entry2.sPriority;    	
	    	        
	    	        iPriorityCompare = collator.compare(s1, s2);
	    	        if (iPriorityCompare < 0)
	    	        	iPriorityCompare = -1;
	    	        else
	    	            if (iPriorityCompare > 0)
	    	            	iPriorityCompare = 1;
		    	}
		    	else {
			    	if (iPriority < entry2.iPriority)
			    		iPriorityCompare = -1;
			    	else
			    		if (iPriority > entry2.iPriority)
			    			iPriorityCompare = 1;
		    	}
		    	
		    	iCompare = iDueTimeCompare;			    	
		    	if (iCompare == 0)
		    		iCompare = iPriorityCompare;	    	
		    	if (iCompare == 0)
		    		iCompare = iNameCompare;	    	
	    	}
	    	
	    	return iCompare;
	    }
    }
    
    public static class Event extends LinkedRecord {
    	public boolean bAllday = false;
    	public long lStartTime = 0;
    	public long lEndTime = 0;
    	public String sRelativeDate = null;

    	public int getType() {
    		return 2;
    	}

	    /**
	     * Events tie-break by start time, then end time, then name; of two events with the same
	     * start, the one ending sooner comes first.
	     */
	    public int compareTo(LinkedRecord another) {    	
	       	int iCompare = super.compareTo(another);
	    	
	    	if (iCompare == 0)  {
	    		Event entry2 = (Event)another;
	    		
	    		long lStartTime1 = lStartTime;
	    		long lStartTime2 = entry2.lStartTime;
	    		long lEndTime1 = lEndTime;
	    		long lEndTime2 = entry2.lEndTime;
	    		
	    		if (lStartTime1 < lStartTime2)
	    			iCompare = -1;
	    		else
	    			if (lStartTime1 > lStartTime2)
	    				iCompare = 1;
	    		
	    		if (iCompare == 0) {
	    			if (lEndTime1 < lEndTime2)
	    				iCompare = -1;
	    			else
	    				if (lEndTime1 > lEndTime2)
	    					iCompare = 1;
	    		}

	    		if (iCompare == 0)  {
		            Collator collator = Collator.getInstance();
		            String sKey1Name = sName;
		            String sKey2Name = entry2.sName;    	

		            iCompare = collator.compare(sKey1Name, sKey2Name);
		            if (iCompare < 0)
		            	iCompare = -1;
		            else
			            if (iCompare > 0)
			            	iCompare = 1;
	    		}
	    	}
	    	
	    	return iCompare;
	    }
    }
    
    public static class Journal extends LinkedRecord {
    	public String sType;

    	public int getType() {
    		return 7;
    	}

	    /**
	     * Journal entries tie-break by timestamp, then type text, then name, both text keys
	     * compared with the default Collator.
	     */
	    public int compareTo(LinkedRecord another) {    	
	       	int iCompare = super.compareTo(another);
	    	
	    	if (iCompare == 0)  {
	    		Journal entry2 = (Journal)another;
	    		
	    		long lStartTime1 = lTimestamp;
	    		long lStartTime2 = entry2.lTimestamp;
	    		
	    		if (lStartTime1 < lStartTime2)
	    			iCompare = -1;
	    		else
	    			if (lStartTime1 > lStartTime2)
	    				iCompare = 1;

	    		if (iCompare == 0)  {
		            Collator collator = Collator.getInstance();
		            String sKey1Name = sType;
		            String sKey2Name = entry2.sType;    	

		            iCompare = collator.compare(sKey1Name, sKey2Name);
		            if (iCompare < 0)
		            	iCompare = -1;
		            else
			            if (iCompare > 0)
			            	iCompare = 1;
	    		}
	    		
	    		if (iCompare == 0)  {
		            Collator collator = Collator.getInstance();
		            String sKey1Name = sName;
		            String sKey2Name = entry2.sName;    	

		            iCompare = collator.compare(sKey1Name, sKey2Name);
		            if (iCompare < 0)
		            	iCompare = -1;
		            else
			            if (iCompare > 0)
			            	iCompare = 1;
	    		}
	    	}
	    	
	    	return iCompare;
	    }    	
    }
    
    public static class Expense extends LinkedRecord {
    	public String sType;
    	public long lAmount = 0;

    	public int getType() {
    		return 6;
    	}

	    /**
	     * Expenses tie-break by timestamp, then type name, then amount ascending.
	     */
	    public int compareTo(LinkedRecord another) {    	
	       	int iCompare = super.compareTo(another);
	    	
	    	if (iCompare == 0)  {
	    		Expense entry2 = (Expense)another;
	    		
	    		long lStartTime1 = lTimestamp;
	    		long lStartTime2 = entry2.lTimestamp;
	    		
	    		if (lStartTime1 < lStartTime2)
	    			iCompare = -1;
	    		else
	    			if (lStartTime1 > lStartTime2)
	    				iCompare = 1;

	    		if (iCompare == 0)  {
		            Collator collator = Collator.getInstance();
		            String sKey1Name = sType;
		            String sKey2Name = entry2.sType;    	

		            iCompare = collator.compare(sKey1Name, sKey2Name);
		            if (iCompare < 0)
		            	iCompare = -1;
		            else
			            if (iCompare > 0)
			            	iCompare = 1;
	    		}
	    		
	    		if (iCompare == 0)  {	    		
	    			if (lAmount < entry2.lAmount)
	    				iCompare = -1;
	    			else
	    				if (lAmount > entry2.lAmount)
	    					iCompare = 1;
	    		}
	    	}
	    	
	    	return iCompare;
	    }    	
    }
    
    public static class Memo extends LinkedRecord {
    	
    	public int getType() {
    		return 4;
    	}

	    /**
	     * Memos tie-break by name only.
	     */
	    public int compareTo(LinkedRecord another) {    	
	       	int iCompare = super.compareTo(another);
	    	
	    	if (iCompare == 0)  {
	    		Memo entry2 = (Memo)another;
	    		
	            Collator collator = Collator.getInstance();
	            String sKey1Name = sName;
	            String sKey2Name = entry2.sName;    	

	            iCompare = collator.compare(sKey1Name, sKey2Name);
	            if (iCompare < 0)
	            	iCompare = -1;
	            else
		            if (iCompare > 0)
		            	iCompare = 1;
	    	}
	    	
	    	return iCompare;
	    }
    }
}
