/*
 * Builds the sorted history of events and tasks that reference one contact record, and defines how
 * those entries order against each other. getHistoryList queries events and then tasks whose
 * multiContactIds column holds the record ID between semicolons. It fills an Event or Task from
 * each cursor row, refreshes the shared priority-style flag, and sorts the combined list. The base
 * compareTo ranks entries by type code, and each subclass breaks ties within its type by times,
 * name and, for tasks, priority. Any exception during the lookup yields an empty list.
 */
package com.zaldanix.clusbsync;

import android.database.Cursor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

//-----------------------------------------------------------------------------------------------------------
public abstract class HistoryItem implements Comparable<HistoryItem>
{
	private static final String TAG = "HistoryItem";

	public long   m_lID      = 0;
	public String sName      = null;
	public String sCategory  = null;    
	public String sLocation  = null;
	public boolean bAlarmed    = false;
	public boolean bRecurring  = false;
	public boolean bPrivate    = false;
	public int iColor          = 0;
	
	/**
	 * Shared by every Task comparison to choose between collating the priority symbol and
	 * comparing the numeric priority; getHistoryList refreshes it just before sorting, so a sort
	 * done elsewhere uses whatever value was cached last.
	 */
	private static boolean m_bUsePriorityString = false;
	
	/**
	 * Type code that drives compareTo: events return 2 and tasks return 3, and the base ordering
	 * puts 2 first, then 3, then 1.
	 */
	public abstract int getType();

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public int compareTo(HistoryItem entry2)
	{
		// Only type codes are compared here, giving the order 2, 3, 1; a zero result, as for two
		// entries of the same type, leaves the subclass to compare its own fields.
		int iCmp = 0;

		if (this.getType() == entry2.getType())
			iCmp = 0;
		else if (this.getType() == 2 && entry2.getType() != 2) // force events on top
			iCmp = -1;
		else if (this.getType() == 1 && entry2.getType() != 1)
			iCmp = 1;
		else if (this.getType() == 3 && entry2.getType() == 2) // tasks after events
			iCmp = 1;
		else if (this.getType() == 3 && entry2.getType() == 1)
			iCmp = -1;
		
		return iCmp;
	}

	//-----------------------------------------------------------------------------------------------------------
	public static class Task extends HistoryItem
	{
		public long    lDueTime     = 0;
		public int     iPriority    = 0;
		public String  sPriority    = null;
		public boolean bOverdue     = false;
		public boolean bCompleted   = false;
		public String  sStatus      = null;
		public int     iPercentComplete = 0;
		
		@Override
		public int getType()
		{
			return 3;
		}
		
		@Override
		public int compareTo(HistoryItem entry2)
		{
			int iComp = super.compareTo(entry2);
			
			if (iComp == 0)
			{
				long lDate1     = this.lDueTime;
				long lDate2     = ((Task)entry2).lDueTime;
				int iDate       = 0;
				int iName       = 0;
				int iPriority   = 0;
				Collator collator = Collator.getInstance();
				
				// Adding Long.MIN_VALUE to a positive due time makes it negative, so overdue tasks
				// sort ahead of every task with a non-negative due time while keeping their order
				// among themselves; for example 1000 becomes -9223372036854774808. bOverdue is
				// only set for due times above zero, so the sum cannot wrap.
				if (this.bOverdue)
					lDate1 += Long.MIN_VALUE;
				
				if (((Task)entry2).bOverdue)
					lDate2 += Long.MIN_VALUE;
					
				// compare dates
				if (lDate1 < lDate2)
					iDate = -1;
				else if (lDate1 > lDate2)
					iDate = 1;
				else
					iDate = 0;
	
				// compare names
				iName = collator.compare(this.sName, ((Task)entry2).sName);
				// Collator results are clamped to -1, 0 or 1 so every key has the same range.
				if (iName < 0)
					iName = -1;
				else if (iName > 0)
					iName = 1;
			
				// compare priorities
				iPriority = 0;
				// When the priority style is 2 the displayed priority symbols are collated;
				// otherwise the raw integers are compared, lower first.
				if (m_bUsePriorityString)
				{
					iPriority = collator.compare(this.sPriority, ((Task)entry2).sPriority);
					if (iPriority < 0)
						iPriority = -1;
					else if (iPriority > 0)
						iPriority = 1;
				}
				else
				{
					if (this.iPriority < ((Task)entry2).iPriority)
						iPriority = -1;
					else if (this.iPriority > ((Task)entry2).iPriority)
						iPriority = 1;
					else
						iPriority = 0;
				}
				
				// Keys apply in the order adjusted due time, then priority, then name, so the name
				// only decides between tasks equal on both earlier keys.
				iComp = iDate;
			
				if (iComp == 0)
					iComp = iPriority;
				
				if (iComp == 0)
					iComp = iName;
			}
			
			return iComp;
		}
	}
	//-----------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------
	public static class Event extends HistoryItem
	{
		public boolean bAllday        = false;
		public long    lStartTime     = 0;
		public long    lEndTime       = 0;
		public String  sRelativeDate  = null;
		
		@Override 
		public int getType()
		{
			return 2;
		}
		
		@Override
		public int compareTo(HistoryItem entry2)
		{
			int iCmp = super.compareTo(entry2);
			// A nonzero base result means the type codes differ, so the field comparison below
			// only runs when both entries report type 2.
			if (iCmp != 0)
				return iCmp;
			
			long lStartTime1 = this.lStartTime;
			long lStartTime2 = ((Event)entry2).lStartTime;
			long lEndTime1   = this.lEndTime;
			long lEndTime2   = ((Event)entry2).lEndTime;
			
			// Events order by start time, then end time, then collated name; for example two
			// events starting at 900 and ending at 1200 and 1000 put the one ending at 1000 first.
			if (lStartTime1 < lStartTime2)
				iCmp = -1;
			else if (lStartTime1 > lStartTime2)
				iCmp = 1;

			if (iCmp == 0)
			{
				if (lEndTime1 < lEndTime2)
					iCmp = -1;
				else if (lEndTime1 > lEndTime2)
					iCmp = 1;
			}

			if (iCmp == 0)
			{
				Collator collator = Collator.getInstance();

				iCmp = collator.compare(this.sName, ((Event)entry2).sName);
				if (iCmp < 0)
					iCmp = -1;
				else if (iCmp > 0)
					iCmp = 1;
			}
			
			return iCmp;
		}
	}
	//-----------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------	
	/**
	Get a list of all events/tasks linked to a particular contact record.
	@param lRecordId The ID of the contact record to lookup.
	*/
	public static ArrayList<HistoryItem> getHistoryList(long lRecordId)
	{
		return getHistoryList(lRecordId, false);
	}
	//-----------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------	
	/**
	Get a list of all events/tasks linked to a particular contact record.
	@param lRecordId The ID of the contact record to lookup.
	@param bShowPrivate Currently ignored.
	*/
	public static ArrayList<HistoryItem> getHistoryList(long lRecordId, boolean bShowPrivate)
	{
		boolean bLoop = true;
		Calendar calToday = Calendar.getInstance();
	    long lStartDayUTC = 0;
		ArrayList<HistoryItem> data = new ArrayList<HistoryItem>(); 
		
		try
		{
			// determine the beginning of the current day
			calToday.set(Calendar.MINUTE, 0);
			calToday.set(Calendar.SECOND, 0);
			calToday.set(Calendar.MILLISECOND, 0);
			calToday.set(Calendar.HOUR_OF_DAY, 0);
			lStartDayUTC = Utility.DateToGMT(calToday.getTimeInMillis());

			// create the where clause to look for the contact record
 			String sSelection = "(multiContactIds LIKE ?)";
 			// The pattern matches the ID only with a semicolon on each side, so ID 42 matches
 			// ";17;42;" but not ";142;".
 			String[] sSelectionArgs = {"%;" + Long.toString(lRecordId) + ";%"};
 			
 			// lookup all events with that contact ID
 			Cursor cursor = App.DB.getEvents(sSelection, sSelectionArgs, "");
			// Columns are read by fixed position, so these indexes must stay in step with the
			// column order getEvents returns.
			if (cursor != null)
			{
		        // add each matching event
				if (cursor.moveToFirst())
				{
					bLoop = true;
					while (bLoop)
					{
						Event entry = new Event();

						entry.m_lID             = cursor.getLong(0);
						entry.sName             = cursor.getString(1);
						entry.sLocation         = cursor.getString(18);

						// get event times
						entry.lStartTime     = cursor.getLong(3);
						entry.lEndTime         = cursor.getLong(4);
						entry.bAllday         = cursor.getInt(5) == 1;
						entry.bAlarmed     = cursor.getLong(6) > 0;

						// process the recurring field
						String sRRule = cursor.getString(11);
						// A recurrence rule that is null, blank after trimming or a single dash
						// marks the entry as non-recurring, and anything else counts as recurring;
						// the task loop applies the same rule to column 21.
						if (sRRule != null)
							sRRule = sRRule.trim();
						
						if (sRRule == null || sRRule.equals("") || sRRule.equals("-"))
							entry.bRecurring = false;
						else
							entry.bRecurring = true;
						
						data.add(entry);
				        bLoop = cursor.moveToNext();
					}
				}
				cursor.close();
			}
			
 			// lookup all tasks with that contact ID
 			cursor = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, sSelection, sSelectionArgs, "");
			if (cursor != null)
			{
		        // add each matching task
				if (cursor.moveToFirst())
				{
					bLoop = true;
					while (bLoop)
					{
						Task task = new Task();

						task.m_lID          = cursor.getLong(0);
						task.sName          = cursor.getString(1);
						// After passing through Utility.verifyUntimedDateInUTC, a task counts as
						// overdue only when its due time is above zero and earlier than today's
						// midnight, so a zero due time is never overdue.
						task.lDueTime       = Utility.verifyUntimedDateInUTC(cursor.getLong(4));
							
						// determine if the task is overdue
						if (task.lDueTime > 0 && task.lDueTime < lStartDayUTC)
							task.bOverdue = true;
						
						task.iPriority      = cursor.getInt(3);
						String sPriority = cursor.getString(12);
						// The symbol is derived from both the numeric priority and the stored
						// priority text in column 12.
						task.sPriority = TasksListActivity.getPrioritySymbol(task.iPriority, sPriority);
						task.bCompleted     = (cursor.getInt(5) == 1);
						task.sCategory      = cursor.getString(2);
						task.bAlarmed       = cursor.getLong(8) > 0;
						task.bPrivate       = cursor.getLong(14) == 1;
						task.iPercentComplete = cursor.getInt(11);
						task.sLocation      = cursor.getString(7);
						task.sStatus        = cursor.getString(10);
						
						// process the recurring field
						String sRRule = cursor.getString(21);
						if (sRRule != null)
							sRRule = sRRule.trim();
						
						if (sRRule == null || sRRule.equals("") || sRRule.equals("-"))
							task.bRecurring = false;
						else
							task.bRecurring = true;
						
						data.add(task);
				        bLoop = cursor.moveToNext();
					}
				}
				cursor.close();
			}
			
			// update the cached value for the priority style
			m_bUsePriorityString = Tasks.getPriorityStyle() == 2; 
			
			// now sort the list
			Collections.sort(data);
		}
		catch (Exception e)
		{
			// The catch discards any entries already collected, so callers receive either the full
			// sorted list or an empty one.
			Log.e(TAG, "getTodayList()", e);
			data.clear();
		}
		
		return data;
	}
	//-----------------------------------------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------------------------------------
