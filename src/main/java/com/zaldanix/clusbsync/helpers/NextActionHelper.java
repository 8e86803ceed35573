package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.CL_Tables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/*
 * Helper class used for finding the next action to display
 * on the contacts edit screen.
 */
public class NextActionHelper
{
	private static final String TAG = "NextActionHelper";
	
	public NextActionHelper()
	{
		
	}
	
	/*
	 * FollowupItemType specifies the type of followup item.
	 * It will always be either LastAction or NextAction.
	 */
	public enum FollowupItemType
	{
		LastAction,
		NextAction,
		;
	}
	
	/*
	 * Class containing the details of the next action /
	 * follow up / etc for the given contact.
	 */
	public static class FollowupItem
	{
		public long ID     						= 0;
		public long ID2    						= 0; // This only really applies to internal events
		public short RecordType 				= 0;
		public String Subject    				= null;
		public String Emoji						= null;
		public long StartTime    				= 0;
		public long EndTime						= 0;
		public long Priority					= 0;
		public boolean Allday					= false;
		public String PriorityString			= null;
		public String Category    				= null;
		public String MultiCategory				= null;
		public String Location    				= null;
		public boolean Completed				= false;
		public String Status					= null;
		public int HistoryType					= 1;
		public String NoteLine					= null;
		public FollowupItemType FollowupType	= FollowupItemType.NextAction;
		public boolean Private					= false;
		public boolean IsDivider				= false;
		public long CompletionDate				= 0;
		
		/**
		 * Maps RecordType to a settings drawable and uses the newer-interface variant when
		 * App.useInterfaceV4OrHigher is true. Types not listed, such as 5, return 0.
		 */
		public int getIcon(Context context)
		{
			int imageResourceID = 0;
			
	       	switch (RecordType)
			{
				case CL_Tables.CONTACTS_RECORD_TYPE: 
					if (App.useInterfaceV4OrHigher(context)) imageResourceID = R.drawable.settings_contacts_newinterface;
					else imageResourceID = R.drawable.settings_contacts;
					break; // Contact
				case CL_Tables.EVENTS_RECORD_TYPE: 
					if (App.useInterfaceV4OrHigher(context)) imageResourceID = R.drawable.settings_calendar_newinterface;
					else imageResourceID = R.drawable.settings_calendar;
					break; // Calendar
				case CL_Tables.TASKS_RECORD_TYPE: 
					if (App.useInterfaceV4OrHigher(context)) imageResourceID = R.drawable.settings_tasks_newinterface;
					else imageResourceID = R.drawable.settings_tasks;
					break; // Task
				case CL_Tables.MEMO_RECORD_TYPE: 
					if (App.useInterfaceV4OrHigher(context)) imageResourceID = R.drawable.settings_notepad_newinterface;
					else imageResourceID = R.drawable.settings_notepad;
					break; // Notepad
				case CL_Tables.EXPENSE_RECORD_TYPE: 
					if (App.useInterfaceV4OrHigher(context)) imageResourceID = R.drawable.settings_expense_newinterface;
					else imageResourceID = R.drawable.settings_expense;
					break; // Expense
				case CL_Tables.HISTORY_RECORD_TYPE: 
					if (App.useInterfaceV4OrHigher(context)) imageResourceID = R.drawable.settings_journal_newinterface;
					else imageResourceID = R.drawable.settings_journal;
					break; // Journal
				// Internal event types 10000 to 10002 all share the calendar icon.
				case CL_Tables.BIRTHDAY_RECORD_TYPE: // Internal event types
				case CL_Tables.ANNIVERSARY_RECORD_TYPE:
				case CL_Tables.HOLIDAYS_RECORD_TYPE:
					if (App.useInterfaceV4OrHigher(context)) imageResourceID = R.drawable.settings_calendar_newinterface;
					else imageResourceID = R.drawable.settings_calendar;
					break;
			}
	       	
	       	return imageResourceID;
		}
	     
	}

	/*
	 * Compare objects for sort by start time.
	 */
	protected static class ComapreFollowupByStartTime implements Comparator<FollowupItem>
	{
	    /**
	     * Orders by StartTime ascending. Items with equal StartTime are ordered by Subject.
	     */
	    @Override
	    public int compare(FollowupItem a, FollowupItem b)
	    {
	    	if(a.StartTime < b.StartTime) return -1;
	    	if(a.StartTime > b.StartTime) return 1;
	    	else if(a.Subject == null || b.Subject == null) return (a.Subject == null ? 0 : 1) - (b.Subject == null ? 0 : 1);
	    	else return a.Subject.compareTo(b.Subject);
	    }
	}

	/*
	 * Returns an InternalEvent Followup item from the data in the cursor
	 * values must contain fields listed
	 * @param cursor
	 * @return The FollowupItem or null if the cursor is null
	 */
	public static FollowupItem followupItemFromInternalEvent(Cursor cursor)
	{
		FollowupItem item = null;
		
		if( cursor != null )
		{
			// Column indexes are looked up by name, so the cursor must project every column read
			// here. ID comes from master_id and ID2 from the row's own _id.
			item = new FollowupItem();
			item.Subject		= cursor.getString(cursor.getColumnIndex("subject"));
			item.StartTime		= cursor.getLong(cursor.getColumnIndex("startUTC"));
			item.EndTime		= cursor.getLong(cursor.getColumnIndex("endUTC"));
			item.Location		= cursor.getString(cursor.getColumnIndex("location"));
			item.Category		= cursor.getString(cursor.getColumnIndex("clxcategory"));
			item.MultiCategory	= cursor.getString(cursor.getColumnIndex("multiCategory"));
			item.ID				= cursor.getLong(cursor.getColumnIndex("master_id"));
			item.ID2			= cursor.getLong(cursor.getColumnIndex("_id"));
			item.Emoji			= cursor.getString(cursor.getColumnIndex("emoji"));
			// Flags are stored as integers, and only the value 1 counts as true.
			item.Completed		= cursor.getLong(cursor.getColumnIndex("completed")) == 1;
			// Unlike tasks, the record type comes from the row, so it can be one of the internal
			// event types handled in getIcon.
			item.RecordType		= (short) cursor.getLong(cursor.getColumnIndex("internal_recordType"));
			item.Private		= cursor.getLong(cursor.getColumnIndex("private")) == 1;
			item.Allday			= cursor.getLong(cursor.getColumnIndex("isAllDay")) == 1;
		}
		
		return item;
	}

	/*
	 * Returns a Task Followup item from the data in the cursor
	 * values must contain fields listed
	 * @param cursor
	 * @return The FollowupItem or null if the cursor is null
	 */
	public static FollowupItem followupItemFromTask(Cursor cursor)
	{
		FollowupItem item = null;
		
		if( cursor != null )
		{
			item = new FollowupItem();
			item.Subject		= cursor.getString(cursor.getColumnIndex("subject"));
			// Tasks only carry a start timestamp, so EndTime stays 0.
			item.StartTime		= cursor.getLong(cursor.getColumnIndex("startTimestamp"));
			item.Location		= cursor.getString(cursor.getColumnIndex("location"));
			item.Category		= cursor.getString(cursor.getColumnIndex("clxcategory"));
			item.MultiCategory	= cursor.getString(cursor.getColumnIndex("multiCategory"));
			item.ID				= cursor.getLong(cursor.getColumnIndex("autoid"));
			item.Completed		= cursor.getLong(cursor.getColumnIndex("completed")) == 1;
			// Tasks have no record type column. The value 3 picks the task icon in getIcon.
			item.RecordType		= CL_Tables.TASKS_RECORD_TYPE;
			item.Status			= cursor.getString(cursor.getColumnIndex("status"));
			item.Priority		= cursor.getLong(cursor.getColumnIndex("priority"));
			item.PriorityString	= cursor.getString(cursor.getColumnIndex("priorityString"));
			item.Private		= cursor.getLong(cursor.getColumnIndex("private")) == 1;
			item.Allday			= true; // Always true for tasks
			item.CompletionDate	= cursor.getLong(cursor.getColumnIndex("completedDate"));
		}
		
		return item;
	}
	
	/*
	 * Returns The next actions for the given contact.
	 * @param contactID The contact ID to get a next action
	 * @param maxItems Maximum number of items to return
	 * @param includeCompleted Whether or not to include completed items
	 * @return The next action data, or null for invalid arguments
	 */
	public static ArrayList<FollowupItem> getNextActions(long contactID, int maxItems, boolean includeCompleted)
	{
		Cursor cursor = null;
		ArrayList<FollowupItem> nextActions = null;
		
		// Invalid arguments return null rather than an empty list, so callers must check for null.
		if( contactID <= 0 ) return null;
		if( maxItems < 1 ) return null;
		
		nextActions = new ArrayList<FollowupItem>();
		
		ArrayList<NextActionHelper.FollowupItem> Appointments = new ArrayList<>();
		ArrayList<NextActionHelper.FollowupItem> Tasks = new ArrayList<>();
		
		// This list must include every column that followupItemFromInternalEvent reads.
		String[] columns = new String[]{
				"subject",
				"startUTC", 
				"location",
				"clxcategory",
				"multiCategory",
				"master_id",
				"_id",
				"emoji",
				"completed", 
				"internal_recordType",
				"endUTC",
				"private",
				"isAllDay"
			};
		
		// Appointments
		cursor = App.DB.getNextActionForContact_InternalEvents(contactID, columns, includeCompleted);
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				do
				{
					FollowupItem item = followupItemFromInternalEvent(cursor);
					if( item != null ) 
					{
						item.FollowupType = FollowupItemType.NextAction;
						Appointments.add(item);
					}
					
					// Each source is capped at maxItems before merging, because the final list can
					// never hold more than maxItems from either one.
					if( Appointments.size() >= maxItems ) break;
				}
				while( cursor.moveToNext() );
			}
			cursor.close();
		}
			
		// This list must include every column that followupItemFromTask reads.
		columns = new String[]{
				"autoid",
				"subject",
				"startTimestamp",
				"location",
				"clxcategory",
				"multiCategory",
				"id",
				"completed",
				"status",
				"priority",
				"priorityString",
				"private",
				"completedDate"
			};
		
		// Tasks
		cursor = App.DB.getNextActionForContact_Tasks(contactID, columns, includeCompleted);
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				do
				{
					FollowupItem item = followupItemFromTask(cursor);
					if( item != null ) 
					{
						item.FollowupType = FollowupItemType.NextAction;
						Tasks.add(item);
					}
					
					if( Tasks.size() >= maxItems ) break;
				}
				while( cursor.moveToNext() );
			}
			cursor.close();
		}
		
		// Combine and sort the two lists
		nextActions.addAll(Appointments);
		nextActions.addAll(Tasks);
		// Sorting after the merge interleaves appointments and tasks by start time. For example,
		// with maxItems 3, 3 appointments and 2 tasks give 5 items, which are sorted and then cut
		// to the 3 earliest.
		Collections.sort(nextActions, new ComapreFollowupByStartTime());
		
		// Remove extra entries at the end
		while( nextActions.size() > maxItems ) nextActions.remove(nextActions.size()-1);
		
		return nextActions;
	}

	/*
	 * Returns The last actions that occurred for the given contact.
	 * @param contactID The contact ID to get a last action
	 * @param maxItems Maximum number of items to return
	 * @param includeCompleted Whether or not to include completed items
	 * @return The last action data, or null for invalid arguments
	 */
	public static ArrayList<FollowupItem> getLastActions(long contactID, int maxItems, boolean includeCompleted)
	{
		// Same flow as getNextActions, but it uses the last-action queries. The merged list is
		// also sorted ascending and trimmed from the end, so the latest start times are the ones
		// dropped.
		Cursor cursor = null;
		ArrayList<FollowupItem> lastActions = null;
		
		if( contactID <= 0 ) return null;
		if( maxItems < 1 ) return null;
		
		lastActions = new ArrayList<FollowupItem>();
		
		ArrayList<NextActionHelper.FollowupItem> Appointments = new ArrayList<>();
		ArrayList<NextActionHelper.FollowupItem> Tasks = new ArrayList<>();
		
		String[] columns = new String[]{
				"subject",
				"startUTC", 
				"location",
				"clxcategory",
				"multiCategory",
				"master_id",
				"_id",
				"emoji",
				"completed", 
				"internal_recordType",
				"endUTC",
				"private",
				"isAllDay"
			};
		
		// Appointments
		cursor = App.DB.getLastActionForContact_InternalEvents(contactID, columns, includeCompleted);
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				do
				{
					FollowupItem item = followupItemFromInternalEvent(cursor);
					if( item != null ) 
					{
						item.FollowupType = FollowupItemType.LastAction;
						Appointments.add(item);
					}
					
					if( Appointments.size() >= maxItems ) break;
				}
				while( cursor.moveToNext() );
			}
			cursor.close();
		}
			
		columns = new String[]{
				"autoid",
				"subject",
				"startTimestamp",
				"location",
				"clxcategory",
				"multiCategory",
				"id",
				"completed",
				"status",
				"priority",
				"priorityString",
				"private",
				"completedDate"
			};
		
		// Tasks
		cursor = App.DB.getLastActionForContact_Tasks(contactID, columns, includeCompleted);
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				do
				{
					FollowupItem item = followupItemFromTask(cursor);
					if( item != null ) 
					{
						item.FollowupType = FollowupItemType.LastAction;
						Tasks.add(item);
					}
					
					if( Tasks.size() >= maxItems ) break;
				}
				while( cursor.moveToNext() );
			}
			cursor.close();
		}
		
		// Combine and sort the two lists
		lastActions.addAll(Appointments);
		lastActions.addAll(Tasks);
		Collections.sort(lastActions, new ComapreFollowupByStartTime());
		
		// Remove extra entries at the end
		while( lastActions.size() > maxItems ) lastActions.remove(lastActions.size()-1);
		
		return lastActions;
	}
	
	/**
	 * onComplete receives the number of contacts that were processed.
	 */
	public static interface FillNextActionCompleted 
	{
	    public void onComplete(long totalNumber);
	}
	
	/*
	 * Fill in the next action data for all contacts that
	 * still need it, or for the given contact.
	 */
	public static class FillNextActionTask extends AsyncTask<Void, Integer, Long>
	{
		/**
		 * A ContactID of 0 processes every contact from getContactNextActionBuildList. Any other
		 * value processes only that contact.
		 */
		public static final String TAG = "FillNextActionTask";
		
		private long ContactID = 0;
		
		private FillNextActionCompleted OnComplete = null;
		
		public FillNextActionTask(FillNextActionCompleted callback)
		{
			OnComplete = callback;
		}
		
		public FillNextActionTask(FillNextActionCompleted callback, long contactID)
		{
			OnComplete = callback;
			ContactID = contactID;
		}
		
		@Override
		protected Long doInBackground(Void... params)
		{
			long progress  = 0;
			
			try
			{
				Log.d(TAG, TAG + ".doInBackground() START");
				if( App.DB != null )
				{
					ArrayList<Long> contactIDs = null;
					
					Calendar cal = Calendar.getInstance();
					
					if( ContactID == 0 )
					{
						contactIDs = App.DB.getContactNextActionBuildList();
					}
					else
					{
						contactIDs = new ArrayList<Long>();
						contactIDs.add(ContactID);
					}
					
					if( contactIDs.size() > 0 )
					{
						progress = 0;
						Log.d(TAG, TAG + "() " + "filling in " + contactIDs.size() + " contacts");
						
						Log.d(TAG, TAG + ".doInBackground() Building internal events START");
						// The internal events table is built once, from now through 14 days ahead,
						// before any contact is updated. Every updateContactNextAction call below
						// depends on it. A run started at noon covers up to noon 14 days later.
						long startUTC = cal.getTimeInMillis();
						cal.add(Calendar.DATE, 14); // Only build two weeks ahead
						long endUTC = cal.getTimeInMillis();
						
						App.DB.buildInternalTable(startUTC, endUTC);
						Log.d(TAG, TAG + ".doInBackground() Building internal events END");
						
						for(Long id: contactIDs)
						{
							// Cancellation is checked between contacts. The count reached so far
							// is still returned.
							if( this.isCancelled() )
							{
								Log.d(TAG, TAG + ".doInBackground() " + "Canceling after " + progress + " entries");
								break;
							}
							
							App.DB.updateContactNextAction(id);
							
							progress++;
							if( progress % 100 == 0 ) Log.d(TAG, TAG + ".doInBackground() on record " + progress);
						}
					}
					else
					{
						Log.d(TAG, TAG + "() " + "nextaction field already set for all records");
					}
				}
				
				Log.d(TAG, TAG + ".doInBackground() END");
			}
			catch (Exception ex)
			{
				// Any failure ends the loop early. progress still holds the number of contacts
				// updated before the failure.
				Log.e(TAG, "doInBackground()", ex);
			}
			
			// This count is passed to onPostExecute and then to the callback.
			return progress;
		}
		
	    @Override
	    protected void onPostExecute(Long total)
	    {
	        super.onPostExecute(total);
	        
	        try
	        {    
	            Log.d(TAG, TAG + ".onPostExecute() refreshing list");
	            
	            if( OnComplete != null) 
	            {
	            	OnComplete.onComplete(total);
	            }
	            
	            Log.d(TAG, TAG + ".onPostExecute() filled in " + total + " entries");
	        }
	    	catch (Exception e)
	    	{
	    		Log.e(TAG, TAG + ".onPostExecute()", e);
	    	} 
	    }
	    
	    @Override
		protected void onCancelled()
	    {
	    	super.onCancelled();
			Log.d(TAG, TAG + ".onCancelled()");
	    }
	}
}
