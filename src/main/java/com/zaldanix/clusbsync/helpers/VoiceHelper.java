package com.zaldanix.clusbsync.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.VoiceCommand;
import com.zaldanix.clusbsync.activities.alarms.AlarmAppListActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryEditActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase.ExpenseCurrencyInfo;
import com.zaldanix.clusbsync.database.ClSqlDatabase.ExpenseMethodInfo;
import com.zaldanix.clusbsync.database.ClSqlDatabase.ExpenseTypeInfo;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VoiceHelper {
	// Holds a history type id and its name
	private static class HistoryTypeInfo {
        public long ID;
        public String Name;

        public HistoryTypeInfo() {
            this.ID = 0;
            this.Name = null;
        }

        public HistoryTypeInfo(long id, String name) {
            this.ID = id;
            this.Name = name;
        }
    };
    
    //------------------------------------------------------------------------
    //  Public Section
    //------------------------------------------------------------------------
    public static final String TAG = "VoiceHelper";
    
    //------------------------------------------------------------------------
    //  Private Section
    //------------------------------------------------------------------------
    private Context     m_cContext = null;
    private HashMap<String, ExpenseTypeInfo> m_hashExpenseTypes = null;
    private HashMap<String, ExpenseMethodInfo> m_hashExpenseMethods = null;
    private HashMap<String, HistoryTypeInfo> m_hashHistoryTypes = null;
    private ExpenseTypeInfo m_expenseTypeDefault = null;
    
    //------------------------------------------------------------------------
    //  Constructor/Destructor/Init Section
    //------------------------------------------------------------------------

    /*
     * Create a helper that works with the passed context.
     */
    public VoiceHelper(Context context) {
        // The context is used both for string resources and for starting activities. A
        // non-activity context makes every launch add FLAG_ACTIVITY_NEW_TASK.
        this.m_cContext = context;
        m_hashExpenseTypes = null;
        m_hashExpenseMethods = null;
        m_hashHistoryTypes = null;
    }
    
    //------------------------------------------------------------------------
    //  Properties Section
    //------------------------------------------------------------------------

	/**
	 * @return the m_cContext
	 */
	private Context getContext() {
		return m_cContext;
	}
    
    //------------------------------------------------------------------------
    //  Methods Section
    //------------------------------------------------------------------------
    
    /**
     * Check if the specified string is a voice command
     * @param speech The speech text to parse
     * @return true if the specified string is a voice command false if not
     */
    public boolean isCommand(String speech) {
    	VoiceCommand command = VoiceCommand.parse(speech);
    	return (command != null);
    }
    
	/**
	 * Convert the passed string to a camel case version. A camel case version
	 * has the first word lowercase and then all the remaining words with the
	 * first letter upper case with the spaces removed.
	 * 
	 * EX: Short Text Test should become shortTextTest
	 * 
	 * @param strStringToConvert String to convert
	 * @return String The converted camel case string.
	 */
	public static String convertToCamelCase(String strStringToConvert) {
		// Null and empty input are returned as they are. Runs of spaces are skipped, and only the
		// first letter of each word after the first is upper-cased.
		if(strStringToConvert == null || strStringToConvert.length() == 0)  return strStringToConvert;

		int intSpace = strStringToConvert.indexOf(" ");
		int intStartIndex = 0;
		String strFinal = "";
		
		while(intSpace >= 0) {
			String strWord = strStringToConvert.substring(intStartIndex, intSpace).trim();
			
			// The first word stays as written because strFinal is still empty for it. Later words
			// get a capital first letter, and the rest of the word is left unchanged.
			if (strFinal.length() > 0) strWord = strWord.substring(0,1).toUpperCase() + strWord.substring(1);
			strFinal += strWord;
			
			// Move past any other spaces
			intSpace++;
			intStartIndex = intSpace;
			while (intStartIndex < strStringToConvert.length() && strStringToConvert.charAt(intStartIndex) == ' ')
				intStartIndex++;
			intSpace = strStringToConvert.indexOf(" ",intStartIndex);
		}
		
		// Get the last word
		String strWord = strStringToConvert.substring(intStartIndex).trim();
		strWord = strWord.substring(0,1).toUpperCase() + strWord.substring(1);
		strFinal += strWord;
		
		// Only the very first character is lower-cased. "AMERICAN EXPRESS" becomes
		// "aMERICANEXPRESS".
		strFinal = strFinal.trim();
		
		// Lowercase the first letter
		strFinal = strFinal.substring(0,1).toLowerCase() + strFinal.substring(1);
		
		return strFinal;
	}
	
	/**
	 * Convert the passed camel case string to a string with spaces between
	 * each word.
	 * 
	 * EX: shortTextTest should become short text test
	 * 
	 * @param strStringToConvert String to convert
	 * @return String The converted version of the camel case string 
	 */
	public static String convertCamcelCaseToSpaces(String strStringToConvert) {
		if(strStringToConvert == null || strStringToConvert.length() == 0)  return strStringToConvert;

		int intStringLength = strStringToConvert.length();
		int intIndex = 1;
		// The first character is copied without lower-casing, so "MasterCard" becomes "Master
		// card". Lookups upper-case the result, so this does not affect matching.
		boolean lastCharWasUpper = Character.isUpperCase(strStringToConvert.charAt(0));
		String strFinal = strStringToConvert.substring(0, 1);
		
		while(intIndex < intStringLength) {
			boolean isCurrentCharUpper = Character.isUpperCase(strStringToConvert.charAt(intIndex));
			
			// A space goes in only where an upper-case letter follows a non-upper-case one. A run
			// of capitals therefore stays one word.
			if(lastCharWasUpper == false && isCurrentCharUpper == true) strFinal += " ";
			// Spaces in the input are dropped, but they still count as not upper-case. "Credit
			// Card" becomes "credit card" with a single space.
			if(strStringToConvert.charAt(intIndex) != ' ') strFinal += Character.toLowerCase(strStringToConvert.charAt(intIndex));
			
			intIndex++;
			lastCharWasUpper = isCurrentCharUpper;
		}
		
		strFinal = strFinal.trim();
		return strFinal;
	}
    
	/**
     * Process a speech string
     * @param speech The speech text to parse
     * @return always false
     */
    public boolean processCommand(String speech) {
    	// The result of the dispatched command is not passed on, so callers always get false here.
    	VoiceCommand command = VoiceCommand.parse(speech);
    	if (command != null)
    		processCommand(command);
        
        return false;
    }
    
    /**
     * Process the passed command
     * @param command
     * @return true if the command was processed
     */
    public boolean processCommand(VoiceCommand command) {
    	// Action codes 1, 3, 4 and 5 are handled. Any other code does nothing and returns false.
    	if (command.getAction() == VoiceCommand.ACTION_ADD)
    		return processAddCommand(command);
    	else if (command.getAction() == VoiceCommand.ACTION_OPEN)
    		return processOpenCommand(command);
    	else if (command.getAction() == VoiceCommand.ACTION_READ)
    		return processReadCommand(command);
    	else if (command.getAction() == VoiceCommand.ACTION_SNOOZE)
    		return processSnoozeCommand(command);
    	
    	return false;
    }
    
    /**
     * Create a new record based on the command
     * @param command
     * @return true if a record was added
     */
    public boolean processAddCommand(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand() failed, no db access");
    	    return false;
    	}
    	
    	// Record types 1 to 4 and 6 to 8 are handled, and type 5 falls through to false.
    	// voiceCommandToValues uses the same set of types.
    	if (command.getType() == CL_Tables.CONTACTS_RECORD_TYPE)
    		return processAddCommand_Contact(command);
    	else if (command.getType() == CL_Tables.EVENTS_RECORD_TYPE)
    		return processAddCommand_Event(command);
    	else if (command.getType() == CL_Tables.TASKS_RECORD_TYPE)
    		return processAddCommand_Task(command);
    	else if (command.getType() == CL_Tables.MEMO_RECORD_TYPE)
    		return processAddCommand_Memo(command);
    	else if (command.getType() == CL_Tables.EXPENSE_RECORD_TYPE)
    		return processAddCommand_Expense(command);
    	else if (command.getType() == CL_Tables.HISTORY_RECORD_TYPE)
    		return processAddCommand_History(command);
    	else if (command.getType() == CL_Tables.CATEGORY_RECORD_TYPE)
    		return processAddCommand_Category(command);
    	
		return false;
    }
    
    /**
     * Create a new contact based on the command
     * @param command
     * @return true if a contact was added
     */
    private boolean processAddCommand_Contact(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand_Contact() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand_Contact() failed, no db access");
    	    return false;
    	}
    	
    	long lCurrentTime = System.currentTimeMillis();
    	long lID = 0;
    	
    	ContentValues values = voiceCommandToContactValues(command);
    	
    	// Both change stamps get the same moment. Tasks, memos, expenses, history and categories
    	// set only modifiedHH.
    	values.put("modifiedHH", lCurrentTime);
    	values.put("modifiedForAndroid", lCurrentTime);
    	
    	lID = App.DB.insertContact(values);
    	// The editor opens only for a positive id. Any other insert result leaves the user where
    	// they were and reports false.
    	if (lID > 0) {
    		Intent intent = new Intent(getContext(), ContactEditActivity.class);
    		intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lID)));
    		intent.setAction(Intent.ACTION_EDIT);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Create a new event based on the command
     * @param command
     * @return true if an event was added
     */
    private boolean processAddCommand_Event(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand_Event() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand_Event() failed, no db access");
    	    return false;
    	}
    	
    	long lCurrentTime = System.currentTimeMillis();
    	long lID = 0;
    	
    	ContentValues values = voiceCommandToEventValues(command);
    	
    	values.put("modifiedHH", lCurrentTime);
    	values.put("modifiedForAndroid", lCurrentTime);
    	
    	lID = App.DB.insertEvent(values);
    	if (lID > 0) {
    		// The internal event row must be created before its id is fetched. The editor is
    		// opened with that internal id, not with the id returned by the insert.
    		App.DB.addInternalEvent(lID);
    		long lInternalID = App.DB.getInternalEventId(lID);
    		
    		Intent intent = new Intent(getContext(), EventActivity.class);
    		intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lInternalID)));
    		intent.setAction(Intent.ACTION_EDIT);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	
    	return false;
    }
 
    /**
     * Create a new task based on the command
     * @param command
     * @return true if a task was added
     */
    private boolean processAddCommand_Task(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand_Task() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand_Task() failed, no db access");
    	    return false;
    	}
    	
    	long lCurrentTime = System.currentTimeMillis();
    	long lID = 0;
    	
    	ContentValues values = voiceCommandToTaskValues(command);
    	
    	values.put("modifiedHH", lCurrentTime);
    	
    	lID = App.DB.insertTask(values);
    	if (lID > 0) {
    		Intent intent = new Intent(getContext(), TaskActivity.class);
    		intent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lID)));
    		intent.setAction(Intent.ACTION_EDIT);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Create a new memo based on the command
     * @param command
     * @return true if a memo was added
     */
    private boolean processAddCommand_Memo(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand_Memo() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand_Memo() failed, no db access");
    	    return false;
    	}
    	
    	long lCurrentTime = System.currentTimeMillis();
    	long lID = 0;
    	
    	ContentValues values = voiceCommandToMemoValues(command);
    	
    	values.put("modifiedHH", lCurrentTime);
    	
    	lID = App.DB.insertMemo(values);
    	if (lID > 0) {
    		Intent intent = new Intent(getContext(), MemoActivity.class);
    		intent.setData(Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lID)));
    		intent.setAction(Intent.ACTION_EDIT);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Create a new expense based on the command
     * @param command
     * @return true if a expense was added
     */
    private boolean processAddCommand_Expense(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand_Expense() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand_Expense() failed, no db access");
    	    return false;
    	}
    	
    	long lCurrentTime = System.currentTimeMillis();
    	long lID = 0;
    	
    	ContentValues values = voiceCommandToExpenseValues(command);
    	
    	values.put("modifiedHH", lCurrentTime);
    	
    	lID = App.DB.insertExpense(values);
    	if (lID > 0) {
    		Intent intent = new Intent(getContext(), ExpenseActivity.class);
    		intent.setData(Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lID)));
    		intent.setAction(Intent.ACTION_EDIT);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	
    	return false;
    }    

    /**
     * Create a new history based on the command
     * @param command
     * @return true if a history was added
     */
    private boolean processAddCommand_History(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand_History() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand_History() failed, no db access");
    	    return false;
    	}
    	
    	long lCurrentTime = System.currentTimeMillis();
    	long lID = 0;
    	
    	ContentValues values = voiceCommandToHistoryValues(command);
    	
    	values.put("modifiedHH", lCurrentTime);
    	
    	lID = History.insert(values);
    	if (lID > 0) {
    		Intent intent = new Intent(getContext(), HistoryEditActivity.class);
    		intent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lID)));
    		intent.setAction(Intent.ACTION_EDIT);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	
    	return false;
    }    
    
    /**
     * Create a new category based on the command
     * @param command
     * @return true if a category was added
     */
    private boolean processAddCommand_Category(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processAddCommand_Category() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processAddCommand_Category() failed, no db access");
    	    return false;
    	}
    	
    	long lCurrentTime = System.currentTimeMillis();
    	long lID = 0;
    	
    	ContentValues values = voiceCommandToCategoryValues(command);
    	
    	values.put("modifiedHH", lCurrentTime);
    	
    	lID = App.DB.insertCategory(values);
    	if (lID > 0) {
    		Intent intent = new Intent(getContext(), CategoryEditActivity.class);
    		intent.setData(Uri.withAppendedPath(Categories.CONTENT_URI, Long.toString(lID)));
    		intent.setAction(Intent.ACTION_EDIT);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Birthdays and anniversaries are stored as "yyyyMMdd" text; lDate is the UTC midnight
     * parseDate gives, or 0 when nothing was understood.
     */
    private static String toBirthdayAnniversary(long lDate) {
    	if (lDate == 0)
    		return "";
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return sdf.format(new Date(lDate));
    }
    
    public long parseDate(String date) {
    	return parseDate(date, System.currentTimeMillis());
    }
    
	/**
	 * Parse the passed date based off a certain day
	 * @param date The date text in either english or spoken method
	 * @param lDayInMillis The day to calculate off of
	 * @return The parsed date or 0 if we failed to parse
	 */
	public long parseDate(String date, long lDayInMillis) {
		// Dates are returned as UTC midnight of a calendar day picked in local time. Every stage
		// below sets calParse's fields from a local calendar and zeroes the time. Callers treat a
		// result of 0 as "not understood".
		Calendar calParse = null;
		long lDate = 0;
		boolean bFound = false;
		
		if(date == null || date.length() == 0)  return 0;
		
		// NOTE: Always work in UTC time zone
		calParse = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// Get the calendar we are basing our date off of
		Calendar calDay = Calendar.getInstance();
		Calendar calDayLocal = Calendar.getInstance();
		calDayLocal.setTimeInMillis(lDayInMillis);
		// calDay is the working copy that gets shifted. calDayLocal keeps the untouched base day
		// for the later stages, which read the current day, month and year from it.
		calDay.setTimeInMillis(calDayLocal.getTimeInMillis());
		
		// Try to parse the string in different ways
		if (date.equalsIgnoreCase(getContext().getString(R.string.Tomorrow))) {
			calDay.add(Calendar.DAY_OF_MONTH, 1);
			bFound = true;
		}
		else if (date.equalsIgnoreCase(getContext().getString(R.string.today)))
			bFound = true;
		else if (date.equalsIgnoreCase(getContext().getString(R.string.yesterday))) {
			calDay.add(Calendar.DAY_OF_MONTH, -1);
			bFound = true;
		}
		else {
			// A spoken weekday only ever moves forward from the base day, by 0 to 6 days. Naming
			// the base day's own weekday gives the base day itself, never the same weekday a week
			// later.
			int intMatchCalendarDay = -1;
			
			// Check if the date contains a day of the week
			if (date.equalsIgnoreCase(getContext().getString(R.string.Sunday)))
				intMatchCalendarDay = Calendar.SUNDAY;
			else if (date.equalsIgnoreCase(getContext().getString(R.string.Monday)))
				intMatchCalendarDay = Calendar.MONDAY;
			else if (date.equalsIgnoreCase(getContext().getString(R.string.Tuesday)))
				intMatchCalendarDay = Calendar.TUESDAY;
			else if (date.equalsIgnoreCase(getContext().getString(R.string.Wednesday)))
				intMatchCalendarDay = Calendar.WEDNESDAY;
			else if (date.equalsIgnoreCase(getContext().getString(R.string.Thursday)))
				intMatchCalendarDay = Calendar.THURSDAY;
			else if (date.equalsIgnoreCase(getContext().getString(R.string.Friday)))
				intMatchCalendarDay = Calendar.FRIDAY;
			else if (date.equalsIgnoreCase(getContext().getString(R.string.Saturday)))
				intMatchCalendarDay = Calendar.SATURDAY;
			
			// Did we match a day of the week?
			if (intMatchCalendarDay != -1) {
				// Get a copy of the calendar to search through
				calDay.setTimeInMillis(calDayLocal.getTimeInMillis());
				
				// Keep incrementing until we find the day
				while (calDay.get(Calendar.DAY_OF_WEEK) != intMatchCalendarDay)
					calDay.add(Calendar.DAY_OF_MONTH, 1);
				
				bFound = true;
			}
		}
		
		// If we found a match then we need to update the final calendar
		if (bFound) {
			// The year, month and day come from the local calendar but are written into the UTC
			// calendar. With a local base day of the 5th, "tomorrow" gives the 6th at 00:00 UTC,
			// whatever the device offset.
			calParse.set(Calendar.YEAR, calDay.get(Calendar.YEAR));
			calParse.set(Calendar.MONTH, calDay.get(Calendar.MONTH));
			calParse.set(Calendar.DAY_OF_MONTH, calDay.get(Calendar.DAY_OF_MONTH));
			calParse.set(Calendar.HOUR_OF_DAY, 0);
			calParse.set(Calendar.MINUTE, 0);
			calParse.set(Calendar.SECOND, 0);
			calParse.set(Calendar.MILLISECOND, 0);
			
			lDate = calParse.getTimeInMillis();
		}
		
		// If we haven't found the date yet we will strip off the number suffix
		// (st, nd, rd, th) that follows a digit.
		String strDateWithoutSuffix = date;
		// Suffixes are stripped only when the relative words did not match. Every later stage then
		// works on the stripped text, so "August 21st" reaches them as "August 21".
		if (lDate == 0)
			strDateWithoutSuffix = stripNumberParts(date);
			
		// If we haven't found the date yet, check if it is in the format
		// of "[Month] [Day]".
		if (lDate == 0) {
			// Get the month we are currently in
			int intCurrentMonth = calDayLocal.get(Calendar.MONTH);

			// Check for the day and month and add the appropriate year if needed
			String[] strParts = Utility.splitString(strDateWithoutSuffix, " ");
			// This stage handles only two-word input such as "December 1". Longer or shorter text
			// falls through to the word scan below.
			if (strParts != null && strParts.length == 2)	{	// We need exactly 2 parts
				// Scan for the old style date - MMMM d
				Date parsedDate = null;
				try {
					ClxSimpleDateFormat format = new ClxSimpleDateFormat("MMMM d");
					parsedDate = format.parse(strDateWithoutSuffix);
				}
				catch (ParseException e) {
				}
				
				if (parsedDate != null) {
					calDay.setTimeInMillis(parsedDate.getTime());
					
					// Get the information from the calendar and come up with a valid month and day
					int intNeededMonth = calDay.get(Calendar.MONTH);
					
					// If the month is more than three months ago then we should assume next year
					boolean bCanAssumeNext = false;
					// A month more than three months behind the base month is taken as next year.
					// With the base in November (index 10), "February" (index 1) is below 7 and
					// goes to next year, while "August" (index 7) stays in this year. For base
					// months January to April nothing is ever pushed forward.
					if (intNeededMonth < intCurrentMonth - 3)
						bCanAssumeNext = true;
					
					calParse.set(Calendar.YEAR, calDayLocal.get(Calendar.YEAR));
					if (bCanAssumeNext)
						calParse.add(Calendar.YEAR, 1);
					calParse.set(Calendar.MONTH, calDay.get(Calendar.MONTH));
					calParse.set(Calendar.DAY_OF_MONTH, calDay.get(Calendar.DAY_OF_MONTH));
					calParse.set(Calendar.HOUR_OF_DAY, 0);
					calParse.set(Calendar.MINUTE, 0);
					calParse.set(Calendar.SECOND, 0);
					calParse.set(Calendar.MILLISECOND, 0);
					
					lDate = calParse.getTimeInMillis();
				}
			}
		}
			
		// If we still haven't found the date then we will search through all
		// the related text to try and find the date parts any way we can that 
		// makes sense.
		if (lDate == 0) {
			// Word-by-word fallback. A known month name sets the month, a number before it is the
			// day candidate, the first number after it is a second candidate, and all later
			// numbers are collected to build the year.
			HashMap<String, Integer> hashMonths = getMonthHashMap();
	        ArrayList<Long> arrNumbers = new ArrayList<Long>();
			String[] strParts = strDateWithoutSuffix.split(" ");
			int intMonthNumber = -1, intDayNumber = -1, intNextNumber = -1, intYearNumber = -1;
			
			for(String strWord : strParts) {
				String strWordUpper = strWord.toUpperCase();
				if(hashMonths.containsKey(strWordUpper) == true)
					intMonthNumber = hashMonths.get(strWordUpper);
				
				// intDayNumber is passed as the default, so a word that is not a number leaves it
				// at -1. The next word before the month can then still supply the day.
				if(intMonthNumber == -1 && intDayNumber == -1) {
					// A number before the month
					intDayNumber = (int)VoiceCommand.stringToNumber(strWordUpper, intDayNumber);
				}
				else if(intMonthNumber != -1 && intNextNumber == -1) {
					// The first number after the month
					intNextNumber = (int)VoiceCommand.stringToNumber(strWordUpper, -1);
					if (intNextNumber != -1)
						arrNumbers.add((long)intNextNumber);
				}
				else {
					long lTemp = VoiceCommand.stringToNumber(strWordUpper, -1);
					if(lTemp != -1) arrNumbers.add(lTemp);
				}
			}
			
			// Fix the day if both are set
			if (intDayNumber != -1 && intNextNumber != -1) {
				// We need to validate the day to figure out which is the real value. The
				// day should always be a number in 1..31
				if (intDayNumber > 31) {
					// When numbers sit on both sides of the month, the one before it wins unless
					// it is over 31. In that case the one after it becomes the day. If both are
					// over 31, the day is unknown and no date is produced by this stage.
					if(intNextNumber > 31) {  // Invalid day
						intDayNumber = -1;
					}
					else intDayNumber = intNextNumber;
				}
			}
			else if (intDayNumber == -1 && intNextNumber != -1) {
				// The first number after the month is the day
				arrNumbers.remove(0);
				// The first number after the month is the day here, so it is dropped from the year
				// digits. When the day came from before the month instead, that number stays in
				// arrNumbers and takes part in the year.
				intDayNumber = intNextNumber;
			}
			
			// The remaining numbers make up the year
			intYearNumber = (int)VoiceCommand.numberArrayToNumber(arrNumbers);

			// Validate the year
			if (intYearNumber < 1900 || intYearNumber > 2100)
				intYearNumber = -1;

			// A year outside 1900..2100 was reset to -1 above, and the base year is used instead.
			// Calendar is lenient by default, so a day such as 31 in a 30-day month carries into
			// the first of the next month.
			if (intMonthNumber != -1 && intDayNumber != -1) {
				// Get the information from the calendar and come up with a valid month and day
				if (intYearNumber == -1)
					calParse.set(Calendar.YEAR, calDayLocal.get(Calendar.YEAR));
				else
					calParse.set(Calendar.YEAR, intYearNumber);
				calParse.set(Calendar.MONTH, intMonthNumber);
				calParse.set(Calendar.DAY_OF_MONTH, intDayNumber);
				calParse.set(Calendar.HOUR_OF_DAY, 0);
				calParse.set(Calendar.MINUTE, 0);
				calParse.set(Calendar.SECOND, 0);
				calParse.set(Calendar.MILLISECOND, 0);
				
				// If the year is not set and the month is more than 3 months in the past
				// move it to next year
				if (intYearNumber == -1 && calParse.get(Calendar.MONTH) < calDayLocal.get(Calendar.MONTH) - 3)
					calParse.add(Calendar.YEAR, 1);
				
				lDate = calParse.getTimeInMillis();
			}
		}
		
		// If we still haven't found the date then we will use a heuristics
		// algorithm to determine the date. The rules are:
		//  1. If the number is not more than 7 days before the current day assume the current month
		//  2. If the number is over 7 days before current day assume next month
		if (lDate == 0) {
			// Get the current day
			int intCurrentDay = calDayLocal.get(Calendar.DAY_OF_MONTH);
			
			try {
				// Parse the date into what we are interested in looking at
				ClxSimpleDateFormat format = new ClxSimpleDateFormat("d");
				calDay.setTimeInMillis(format.parse(strDateWithoutSuffix).getTime());
				
				boolean bToNextMonth = false;
				// Day-only text, such as "10th", is read as this month unless it is more than 7
				// days before the base day. With a base day of 20, "10" is below 13 and gives the
				// 10th of next month, while "15" gives the 15th of this month even though it has
				// passed.
				if (calDay.get(Calendar.DAY_OF_MONTH) < (intCurrentDay - 7))
					bToNextMonth = true;
				
				// Build the final calendar object
				calParse.set(Calendar.YEAR, calDayLocal.get(Calendar.YEAR));
				calParse.set(Calendar.MONTH, calDayLocal.get(Calendar.MONTH));
				// The day is forced to 1 before the month is advanced, so the month add starts
				// from a day every month has. The real day is set only afterwards.
				calParse.set(Calendar.DAY_OF_MONTH, 1);
				if (bToNextMonth)
					calParse.add(Calendar.MONTH, 1);
				calParse.set(Calendar.DAY_OF_MONTH, calDay.get(Calendar.DAY_OF_MONTH));
				calParse.set(Calendar.HOUR_OF_DAY, 0);
				calParse.set(Calendar.MINUTE, 0);
				calParse.set(Calendar.SECOND, 0);
				calParse.set(Calendar.MILLISECOND, 0);
				
				lDate = calParse.getTimeInMillis();
			}
			catch (ParseException e) {
			}
		}
		
		// 0 means no stage understood the text. The On callers pass it straight through, and
		// Birthday and Anniversary store it as empty text.
		return lDate;
	}
    
	/**
	 * Parse the passed time and date based off a certain day
	 * @param lDayToCalculate The day to calculate off of
	 * @param strTime Time String to convert
	 * @return The parsed time or 0 if we failed to parse
	 */
	public long parseTime(long lDayToCalculate, String strTime) {
		// The time text must be in 24-hour "HH:mm" form. Anything that fails to parse, including
		// null text, ends in the catch and returns 0.
		ClxSimpleDateFormat format = new ClxSimpleDateFormat("HH:mm");
		Calendar calTime = Calendar.getInstance();
		Calendar calDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calReturn = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		try {
			// Try to parse out the time
			Date time = format.parse(strTime);
			
			// If the time was able to be parsed, then return it based on the day
			if (time != null) {
				// Setup the time variable
				calTime.setTime(time);
				
				// Use today if no day was passed
				if (lDayToCalculate == 0) {
					// With no day given, today's fields are read from a local calendar. A day
					// produced by parseDate is instead read back in UTC, the zone it was built in.
					lDayToCalculate = System.currentTimeMillis();
					calDay = Calendar.getInstance();
				}
				
		        // Build the final calendar object
				calDay.setTimeInMillis(lDayToCalculate);
		        calReturn.set(Calendar.YEAR, calDay.get(Calendar.YEAR));
		        calReturn.set(Calendar.MONTH, calDay.get(Calendar.MONTH));
		        calReturn.set(Calendar.DAY_OF_MONTH, calDay.get(Calendar.DAY_OF_MONTH));
		        calReturn.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
		        calReturn.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
		        calReturn.set(Calendar.SECOND, 0);
		        calReturn.set(Calendar.MILLISECOND, 0);

		        // The result carries the spoken clock time in UTC fields. A day at 00:00 UTC plus
		        // "14:30" gives 14:30 UTC on that day. convertFromUTCToLocalKeepTime later turns
		        // it into 14:30 local.
		        return calReturn.getTimeInMillis();
			}
		}
		catch (Exception e) {
		}
		
		return 0;
	}   
	
	/**
	 * Add the passed duration to a certain time
	 * @param lDayToCalculate The time to calculate off of
	 * @param strDuration Duration String to parse and calculate
	 * @return The calculated time
	 */
	public long parseDuration(long lDayToCalculate, String strDuration) {
		if (strDuration == null || strDuration.length() == 0)
			return lDayToCalculate;
		
		Calendar cal = Calendar.getInstance();
		String[] strParts = strDuration.split(" ");
		// Number words add up in lTemp until a unit word claims them. "1 hour 30 minutes" gives
		// lHours 1 and lMinutes 30. A unit with no number before it, or a number with no unit
		// after it, is ignored.
		long lMinutes = 0, lHours = 0, lDays = 0, lTemp = 0;
		
		// Process the duration looking for formats we understand
    	for(String str : strParts) {
    		if (str.equalsIgnoreCase("minute") || str.equalsIgnoreCase("minutes")) {
    			if (lTemp != 0)
    				lMinutes = lTemp;
    			lTemp = 0;
    		}
    		else if (str.equalsIgnoreCase("hour") || str.equalsIgnoreCase("hours")) {
    			if (lTemp != 0)
    				lHours = lTemp;
    			lTemp = 0;
    		}
    		else if (str.equalsIgnoreCase("day") || str.equalsIgnoreCase("days")) {
    			if (lTemp != 0)
    				lDays= lTemp;
    			lTemp = 0;
    		}
    		else if (str.equalsIgnoreCase("allday") || str.equalsIgnoreCase("untimed") || str.equalsIgnoreCase("all")) {
    			// "all day" sets one day through "all". The following "day" then finds lTemp at 0
    			// and leaves lDays unchanged.
    			lDays = 1;
    			lTemp = 0;
    		}
    		else {
    			// Consecutive numbers are summed rather than concatenated, so words giving 20 and
    			// 5 count as 25.
    			long lNum = VoiceCommand.stringToNumber(str, -1);
    			if (lNum != -1)
    				lTemp += lNum;
    		}
    	}
		
        // Build the final calendar object
		cal.setTimeInMillis(lDayToCalculate);
		// Only positive amounts are applied, and the arithmetic runs on a local calendar. With no
		// recognised parts, the input time is returned unchanged.
		if (lMinutes > 0)
			cal.add(Calendar.MINUTE, (int)lMinutes);
		if (lHours > 0)
			cal.add(Calendar.HOUR_OF_DAY, (int)lHours);
		if (lDays > 0)
			cal.add(Calendar.DAY_OF_MONTH, (int)lDays);

		// Return the new date
		return cal.getTimeInMillis();
	}
    
    // Return a hashmap with the months of the year
    private HashMap<String, Integer> getMonthHashMap() {
    	// Keys are upper case so parseDate can look up upper-cased words. Each month maps to its
    	// Calendar index, 0 for January through 11 for December.
    	HashMap<String, Integer> hash = new HashMap<String, Integer>();
    	SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
    	Calendar cal = Calendar.getInstance();
    	
    	// Manually add the months
    	hash.put(getContext().getString(R.string.January).toUpperCase(), 0);
    	hash.put(getContext().getString(R.string.February).toUpperCase(), 1);
    	hash.put(getContext().getString(R.string.March).toUpperCase(), 2);
    	hash.put(getContext().getString(R.string.April).toUpperCase(), 3);
    	hash.put(getContext().getString(R.string.May).toUpperCase(), 4);
    	hash.put(getContext().getString(R.string.June).toUpperCase(), 5);
    	hash.put(getContext().getString(R.string.July).toUpperCase(), 6);
    	hash.put(getContext().getString(R.string.August).toUpperCase(), 7);
    	hash.put(getContext().getString(R.string.September).toUpperCase(), 8);
    	hash.put(getContext().getString(R.string.October).toUpperCase(), 9);
    	hash.put(getContext().getString(R.string.November).toUpperCase(), 10);
    	hash.put(getContext().getString(R.string.December).toUpperCase(), 11);
    	
    	// Matchup user current locale
		cal.set(Calendar.MONTH, 0);
    	// Month names of the default locale are added next to the resource names. When both spell
    	// a month the same, the key is written twice with the same index.
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 0);
		cal.set(Calendar.MONTH, 1);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 1);
		cal.set(Calendar.MONTH, 2);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 2);
		cal.set(Calendar.MONTH, 3);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 3);
		cal.set(Calendar.MONTH, 4);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 4);
		cal.set(Calendar.MONTH, 5);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 5);
		cal.set(Calendar.MONTH, 6);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 6);
		cal.set(Calendar.MONTH, 7);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 7);
		cal.set(Calendar.MONTH, 8);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 8);
		cal.set(Calendar.MONTH, 9);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 9);
		cal.set(Calendar.MONTH, 10);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 10);
		cal.set(Calendar.MONTH, 11);
    	hash.put(sdf.format(cal.getTime()).toUpperCase(), 11);
		
		return hash;
    }
    
	// Load the expense types into a hashmap
    private HashMap<String, ExpenseTypeInfo> getExpenseTypes() {
    	// The result is keyed by upper-cased name, which makes type lookup case-insensitive. This
    	// method also sets m_expenseTypeDefault as a side effect.
    	HashMap<String, ExpenseTypeInfo> hash = new HashMap<String, ExpenseTypeInfo>();
    	
    	if (App.DB == null) {
    		// If we don't have access to the DB then just build a few variables
    		ExpenseTypeInfo type = new ExpenseTypeInfo(0, getContext().getString(R.string.Airfare));
    		// Without a database the first built-in type becomes the default, and only three types
    		// can be matched.
    		m_expenseTypeDefault = type;
    		hash.put(type.Name.toUpperCase(), type);
    		type = new ExpenseTypeInfo(1, getContext().getString(R.string.Breakfast));
    		hash.put(type.Name.toUpperCase(), type);
    		type = new ExpenseTypeInfo(2, getContext().getString(R.string.Bus));
    		hash.put(type.Name.toUpperCase(), type);
    	}
    	else {
	    	// Load the expense types table
	    	Cursor cursor = App.DB.getExpenseTypes();
	    	if (cursor != null) {
	    		for (boolean bHasMore = cursor.moveToFirst(); bHasMore; bHasMore = cursor.moveToNext()) {
	    			// The first non-null row read becomes the default type. If the table is empty
	    			// the default stays null, and new expenses get no type.
	    			ExpenseTypeInfo info = App.DB.getExpenseTypeInfo(cursor);
	    			if (info != null && info.Name != null)
	    				hash.put(info.Name.toUpperCase(), info);
	    			
	    			// Make sure we have a default expense
	    			if (m_expenseTypeDefault == null)
	    				m_expenseTypeDefault = info;
	    		}
	    		
	    		cursor.close();
	    	}
	    }
    	
    	return hash;
	}    
	
	// Load the expense payment methods into a hashmap
    private HashMap<String, ExpenseMethodInfo> getExpenseMethods() {
    	HashMap<String, ExpenseMethodInfo> hash = new HashMap<String, ExpenseMethodInfo>();
    	
    	if (App.DB == null) {
    		// If we don't have access to the DB then just build a few variables
    		ExpenseMethodInfo type = new ExpenseMethodInfo(0, getContext().getString(R.string.AmericanExpress));
    		hash.put(type.Name.toUpperCase(), type);
    		type = new ExpenseMethodInfo(1, getContext().getString(R.string.Cash));
    		hash.put(type.Name.toUpperCase(), type);
    		type = new ExpenseMethodInfo(2, getContext().getString(R.string.CreditCard));
    		hash.put(type.Name.toUpperCase(), type);
    		type = new ExpenseMethodInfo(3, getContext().getString(R.string.MasterCard));
    		hash.put(type.Name.toUpperCase(), type);
    		// Both branches add the alternate spellings, so payment matching works the same with
    		// or without a database.
    		fillExpenseMethodsHashMap(hash);
    	}
    	else {
	    	// Load the expense methods table
	    	Cursor cursor = Expenses.getMethods();
	    	if (cursor != null) {
	    		for (boolean bHasMore = cursor.moveToFirst(); bHasMore; bHasMore = cursor.moveToNext()) {
	    			ExpenseMethodInfo info = Expenses.getMethod(cursor);
	    			if (info != null && info.Name != null)
	    				hash.put(info.Name.toUpperCase(), info);
	    		}
	    		
	    		cursor.close();
	    	}
	    	
	    	fillExpenseMethodsHashMap(hash);
	    }
    	
    	return hash;
	}
    
    /**
     * Add camel case and space seperated names for the method
     * @param hash
     */
    private void fillExpenseMethodsHashMap(HashMap<String, ExpenseMethodInfo> hash) {
    	HashMap<String, ExpenseMethodInfo> hashTemp = new HashMap<String, ExpenseMethodInfo>();
    	
    	// New keys are gathered in hashTemp because adding to hash while iterating its values
    	// would throw ConcurrentModificationException.
    	for (ExpenseMethodInfo method : hash.values()) {
    		// An alternate key is added only when it differs from the name ignoring case. "Credit
    		// Card" adds "CREDITCARD", and "MasterCard" adds "MASTER CARD".
    		String strCamel = convertToCamelCase(method.Name);
    		if (!method.Name.equalsIgnoreCase(strCamel))
    			hashTemp.put(strCamel.toUpperCase(), method);
    		strCamel = convertCamcelCaseToSpaces(method.Name);
    		if (!method.Name.equalsIgnoreCase(strCamel))
    			hashTemp.put(strCamel.toUpperCase(), method);
    	}
    	
    	// putAll overwrites on a clash, so an alternate spelling that equals another method's name
    	// takes over that key.
    	hash.putAll(hashTemp);
    }
    
	// Load the History types into a hashmap
    private HashMap<String, HistoryTypeInfo> getHistoryTypes() {
    	HashMap<String, HistoryTypeInfo> hash = new HashMap<String, HistoryTypeInfo>();
    	
    	// Ids 0 to 9 are probed, and ids with no text are skipped. The id stored is the loop
    	// index.
    	for (int i = 0; i < 10; i++) {
    		// Get the text for this type
    		String strText = History.getType(getContext(), i);
    		if (strText != null && strText.length() != 0) {
    			HistoryTypeInfo type = new HistoryTypeInfo((long)i, strText);
    			hash.put(type.Name.toUpperCase(), type);
    		
        		// Check if this is the email type
        		if (type.ID == 4) {
        			// Id 4 can also be matched by the extra spelling "E-Mail", next to its
        			// localized text.
        			HistoryTypeInfo typeA = new HistoryTypeInfo((long)i, "E-Mail");
        			hash.put(typeA.Name.toUpperCase(), typeA);
        		}
    		}
    	}
    	
    	return hash;
	}

    /**
     * Modify the passed time from being in UTC to local, keeping the same clock time
     * @param lDateUTC
     * @return
     */
    private long convertFromUTCToLocalKeepTime(long lDateUTC) {
    	// The clock fields are kept and the instant is moved. 14:30 UTC becomes 14:30 local, which
    	// in a zone at UTC+2 is two hours earlier as an instant.
    	Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	Calendar calLocal = Calendar.getInstance();
    	
    	calUTC.setTimeInMillis(lDateUTC);
    	
    	calLocal.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
    	calLocal.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
    	calLocal.set(Calendar.DAY_OF_MONTH, calUTC.get(Calendar.DAY_OF_MONTH));
    	calLocal.set(Calendar.HOUR_OF_DAY, calUTC.get(Calendar.HOUR_OF_DAY));
    	calLocal.set(Calendar.MINUTE, calUTC.get(Calendar.MINUTE));
    	calLocal.set(Calendar.SECOND, calUTC.get(Calendar.SECOND));
    	calLocal.set(Calendar.MILLISECOND, calUTC.get(Calendar.MILLISECOND));
    	
    	return calLocal.getTimeInMillis();
    }
    
    /**
     * Convert the voice command into values based on the command's type
     * @param command
     * @return
     */
	public ContentValues voiceCommandToValues(VoiceCommand command) {
		// Unhandled types, including 5, return null rather than empty values.
		switch (command.getType()) {
			case CL_Tables.CONTACTS_RECORD_TYPE:
				return voiceCommandToContactValues(command);
			case CL_Tables.EVENTS_RECORD_TYPE:
				return voiceCommandToEventValues(command);
			case CL_Tables.TASKS_RECORD_TYPE:
				return voiceCommandToTaskValues(command);
			case CL_Tables.MEMO_RECORD_TYPE:
				return voiceCommandToMemoValues(command);
			case CL_Tables.EXPENSE_RECORD_TYPE:
				return voiceCommandToExpenseValues(command);
			case CL_Tables.HISTORY_RECORD_TYPE:
				return voiceCommandToHistoryValues(command);
			case CL_Tables.CATEGORY_RECORD_TYPE:
				return voiceCommandToCategoryValues(command);
        }
		
		return null;
	}
	
	/**
     * Convert the passed command into a contact ContentValues object
     * @param command The command to convert
     * @return ContentValues The filled in object using the command
     */
    public ContentValues voiceCommandToContactValues(VoiceCommand command) {
    	if (command == null) return null;
    	
    	ContentValues values = new ContentValues();
    	
    	String strName = command.getVariable("Name");
    	String strCompany = command.getVariable("Company");
    	
    	// Setup the name and company
        if (strName != null && strName.length() > 0) {
    		// The full name is split into five parts in the order prefix, first, middle, last,
    		// suffix, and those parts also build the file-as display text.
    		String[] strNames = ClxContacts.splitFullName(strName);
        	values.put("fullName", strName);
        	values.put("prefix", strNames[0]);
        	values.put("firstName", strNames[1]);
        	values.put("middleName", strNames[2]);
        	values.put("lastName", strNames[3]);
        	values.put("suffix", strNames[4]);
        	values.put("displayText", ClxContacts.createFileAs(strNames[1], strNames[2], strNames[3], strCompany));
        }
        if (strCompany != null && strCompany.length() > 0) {
        	values.put("companyName", strCompany);
        	// The company becomes the display text only when no name was spoken.
        	if (strName == null || strName.length() == 0)
        		values.put("displayText", strCompany);
        }
        
        // Phone
        if (command.hasVariable("Phone")) {
        	// A plain "Phone" goes into slot 1 with the same label MobilePhone uses below.
        	values.put("phoneValue1", command.getVariable("Phone"));
        	values.put("phoneLabel1", 2);
        }
        
        // E-Mail
        if (command.hasVariable("E-Mail")) {
        	values.put("emailValue1", command.getVariable("E-Mail"));
        	values.put("emailLabel1", 1);
        }
        
        // Category
        if (command.hasVariable("Category")) {
        	String strValue = command.getVariable("Category");
        	values.put("clxcategory", strValue);
        	values.put("multiCategory", CL_Tables.normalizeList(strValue));
        }
        
        // Note
        if (command.hasVariable("Note")) {
        	values.put("notes", command.getVariable("Note"));
        	values.put("hasNote", 1);
        }
        else
        	values.put("hasNote", 2);
        
        // Set the record type
        values.put("recordType", (short) 1);
        
        // Now check for all contact fields
        if (command.hasVariable("FirstName"))
        	values.put("firstName", command.getVariable("FirstName"));
        // Explicit name-part variables, including FirstName just above, overwrite the parts split
        // from Name. displayText still holds the text built from the split parts.
        if (command.hasVariable("MiddleName"))
        	values.put("middleName", command.getVariable("MiddleName"));
        if (command.hasVariable("LastName"))
        	values.put("lastName", command.getVariable("LastName"));
        if (command.hasVariable("Prefix"))
        	values.put("prefix", command.getVariable("Prefix"));
        if (command.hasVariable("Suffix"))
        	values.put("suffix", command.getVariable("Suffix"));
        if (command.hasVariable("Nickname"))
        	values.put("nickname", command.getVariable("Nickname"));
        if (command.hasVariable("JobTitle"))
        	values.put("jobTitle", command.getVariable("JobTitle"));
        if (command.hasVariable("Department"))
        	values.put("department", command.getVariable("Department"));
        if (command.hasVariable("Spouse"))
        	values.put("spouse", command.getVariable("Spouse"));
        if (command.hasVariable("Children"))
        	values.put("children", command.getVariable("Children"));
        if (command.hasVariable("Birthday"))
        	values.put("birthday", toBirthdayAnniversary(parseDate(command.getVariable("Birthday"))));
        if (command.hasVariable("Anniversary"))
        	values.put("anniversary", toBirthdayAnniversary(parseDate(command.getVariable("Anniversary"))));
        
        // Now add all the phone numbers
        int intNextPhone = 1;
        // Typed phones fill slots upward from slot 1, in a fixed order, with a slot used only when
        // its variable is present.
        if (command.hasVariable("WorkPhone")) {
        	values.put(ClxContacts.Fields.getPhoneValue(intNextPhone), command.getVariable("WorkPhone"));
        	values.put(ClxContacts.Fields.getPhoneLabel(intNextPhone), 3);
        	intNextPhone++;
        }
        if (command.hasVariable("HomePhone")) {
        	values.put(ClxContacts.Fields.getPhoneValue(intNextPhone), command.getVariable("HomePhone"));
        	values.put(ClxContacts.Fields.getPhoneLabel(intNextPhone), 1);
        	intNextPhone++;
        }
        if (command.hasVariable("MobilePhone")) {
        	values.put(ClxContacts.Fields.getPhoneValue(intNextPhone), command.getVariable("MobilePhone"));
        	values.put(ClxContacts.Fields.getPhoneLabel(intNextPhone), 2);
        	intNextPhone++;
        }
        if (command.hasVariable("WorkFax")) {
        	values.put(ClxContacts.Fields.getPhoneValue(intNextPhone), command.getVariable("WorkFax"));
        	values.put(ClxContacts.Fields.getPhoneLabel(intNextPhone), 4);
        	intNextPhone++;
        }
        if (command.hasVariable("AssistantPhone")) {
        	values.put(ClxContacts.Fields.getPhoneValue(intNextPhone), command.getVariable("AssistantPhone"));
        	values.put(ClxContacts.Fields.getPhoneLabel(intNextPhone), 19);
        	intNextPhone++;
        }
        if (command.hasVariable("CompanyPhone")) {
        	values.put(ClxContacts.Fields.getPhoneValue(intNextPhone), command.getVariable("CompanyPhone"));
        	values.put(ClxContacts.Fields.getPhoneLabel(intNextPhone), 10);
        	intNextPhone++;
        }
        if (command.hasVariable("OtherPhone")) {
        	values.put(ClxContacts.Fields.getPhoneValue(intNextPhone), command.getVariable("OtherPhone"));
        	values.put(ClxContacts.Fields.getPhoneLabel(intNextPhone), 7);
        }
        
        // Add the website
        if (command.hasVariable("Website")) {
        	values.put(ClxContacts.Fields.getURLURL(1), command.getVariable("Website"));
        	values.put(ClxContacts.Fields.getURLLabel(1), 5);
        }

        // Add the IMs
        if (command.hasVariable("IMChat")) {
        	values.put(ClxContacts.Fields.getIMValue(1), command.getVariable("IMChat"));
        	values.put(ClxContacts.Fields.getIMLabel(1), 1);
        }
    	
    	// Make sure the search fields are set
       	if (values.containsKey("fullName"))
       		values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
       	// Search columns are derived from the final fullName and companyName, after every earlier
       	// put.
       	if (values.containsKey("companyName"))
       		values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
    	
    	return values;
    }
    
    /**
     * Convert the passed command into an EVENT ContentValues object
     * @param command The command to convert
     * @return ContentValues The filled in object using the command
     */
    public ContentValues voiceCommandToEventValues(VoiceCommand command) {
    	if (command == null) return null;
    	
    	ContentValues values = new ContentValues();
    	
    	String strName = command.getVariable("Name");
    	String strOn = command.getVariable("On");
    	String strStartTime = command.getVariable("StartTime");
    	String strEndTime = command.getVariable("EndTime");
    	String strDuration = command.getVariable("Duration");
    	// Start and end are built as clock times in UTC fields, the same convention parseDate and
    	// parseTime use. They are moved to real local instants only near the end.
    	long lOn = 0, lStartTime = 0, lEndTime = 0;
    	
    	// Setup the name
        if (strName != null && strName.length() > 0)
        	values.put("subject", strName);
        
        // Figure out the date, start and end of the event
        if (strOn != null && strOn.length() > 0)
        	lOn = parseDate(strOn);
        
        // Parse out the start and end time
        if (strStartTime != null && strStartTime.length() > 0)
        	lStartTime = parseTime(lOn, strStartTime);
       
        // With no On date, lOn stays 0 and parseTime falls back to today.
        if (strEndTime != null && strEndTime.length() > 0)
        	lEndTime = parseTime(lOn, strEndTime);
        
        // Check if we need to update the date and the final results
        if (lStartTime == 0 && lEndTime == 0) {
        	// Default to the next hour today
        	Calendar calNow = Calendar.getInstance();
        	// The default start is the next full hour of local time, stored in UTC fields like the
        	// parsed times.
        	Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        	
        	calUTC.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
        	calUTC.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
        	calUTC.set(Calendar.DAY_OF_MONTH, calNow.get(Calendar.DAY_OF_MONTH));
        	// At 23:xx the hour becomes 24, and the lenient calendar carries it to 00:00 on the
        	// next day.
        	calUTC.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY) + 1);
        	calUTC.set(Calendar.MINUTE, 0);
        	calUTC.set(Calendar.SECOND, 0);
        	calUTC.set(Calendar.MILLISECOND, 0);
        	
        	lStartTime = calUTC.getTimeInMillis();
        	// With no times spoken, start and end are equal. The one-hour default below applies
        	// only when end is 0.
        	lEndTime = lStartTime;
        }
        // Only a start was given, so the event lasts one hour: 1 * 1000 * 60 * 60 = 3,600,000 ms.
        if (lEndTime == 0 && lStartTime != 0)
        	lEndTime = lStartTime + (1 * 1000 * 60 * 60);
        // Only an end was given, so the event becomes zero-length at that time.
        if (lStartTime == 0)
        	lStartTime = lEndTime;
        
        // Validate the end time
        if (lEndTime < lStartTime) {
        	// An end earlier than the start is placed on the day after the start, keeping its own
        	// clock time. Start 22:00 with end 01:00 gives 01:00 on the following day.
        	Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        	Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        	
        	// Start off with the start date but move to the next day
        	calStart.setTimeInMillis(lStartTime);
        	calEnd.setTimeInMillis(lEndTime);
        	calEnd.set(Calendar.YEAR, calStart.get(Calendar.YEAR));
        	calEnd.set(Calendar.MONTH, calStart.get(Calendar.MONTH));
        	calEnd.set(Calendar.DAY_OF_MONTH, calStart.get(Calendar.DAY_OF_MONTH));
        	calEnd.set(Calendar.HOUR_OF_DAY, calEnd.get(Calendar.HOUR_OF_DAY));
        	calEnd.set(Calendar.MINUTE, calEnd.get(Calendar.MINUTE));
        	calEnd.set(Calendar.SECOND, 0);
        	calEnd.set(Calendar.MILLISECOND, 0);
        	
        	// Move the date 1 day ahead
        	calEnd.add(Calendar.DAY_OF_MONTH, 1);
        	lEndTime = calEnd.getTimeInMillis();
        }
     
        // Check if we need to work with a duration and not an end time
        if (strDuration != null && strDuration.length() > 0) {
        	// A spoken duration replaces the computed end only when no EndTime text was given.
        	if (strEndTime == null || strEndTime.length() == 0)
        		lEndTime = parseDuration(lStartTime, strDuration);
        }

        // Convert into local time keeping the same time
        lStartTime = convertFromUTCToLocalKeepTime(lStartTime);
        lEndTime = convertFromUTCToLocalKeepTime(lEndTime);
        
        // Set the start and end time
        values.put("startTimestampUTC", lStartTime);
        values.put("endTimestampUTC", lEndTime);
        // The local columns add the default zone's offset at each instant. At UTC+2, a stored
        // 12:00 UTC gives a local value two hours larger.
        values.put("startTimestampLocal", lStartTime + TimeZone.getDefault().getOffset(lStartTime));
        values.put("endTimestampLocal", lEndTime + TimeZone.getDefault().getOffset(lEndTime));
        
        // Setup the time zone information
        String strTimeZone = TimeZone.getDefault().getID();
        // The event and its recurrence rule share the device zone id. The VTIMEZONE text is added
        // only for a non-empty id.
        values.put("eventTZ", strTimeZone);
        values.put("rruleTZ", strTimeZone);
        if (strTimeZone != null && strTimeZone.length() > 0) {
        	String strVTIMEZONE = Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(strTimeZone));
        	values.put("eventTZInfo", strVTIMEZONE);
        }
    	
        // Location
        if (command.hasVariable("Location"))
        	values.put("location", command.getVariable("Location"));
        
        // Category
        if (command.hasVariable("Category")) {
        	String strValue = command.getVariable("Category");
        	values.put("clxcategory", strValue);
        	values.put("multiCategory", CL_Tables.normalizeList(strValue));
        }
        
        // Note
        if (command.hasVariable("Note"))
        	values.put("note", command.getVariable("Note"));
        
        // Set the record type
        values.put("recordType", (short) 2);
        
    	return values;
    }
    
    /**
     * Convert the passed command into a TASK ContentValues object
     * @param command The command to convert
     * @return ContentValues The filled in object using the command
     */
    public ContentValues voiceCommandToTaskValues(VoiceCommand command) {
    	if (command == null) return null;
    	
    	ContentValues values = new ContentValues();
    	
    	String strName = command.getVariable("Name");
    	String strOn = command.getVariable("On");
    	String strStartTime = command.getVariable("StartTime");
    	String strEndTime = command.getVariable("EndTime");
    	String strDuration = command.getVariable("Duration");
    	// For tasks, StartTime and EndTime are read as dates through parseDate, not as clock
    	// times.
    	long lOn = 0, lStartTime = 0, lEndTime = 0;
    	
    	// Setup the name
        if (strName != null && strName.length() > 0)
        	values.put("subject", strName);
        
        // Figure out the date, start and end of the task
        if (strOn != null && strOn.length() > 0)
        	lOn = parseDate(strOn);
        // Without its own start or end text, each side falls back to the On date, or to 0.
        lStartTime = lOn;
        lEndTime = lOn;
        
        // Parse out the start and end date
        if (strStartTime != null && strStartTime.length() > 0)
        	lStartTime = parseDate(strStartTime);
       
        if (strEndTime != null && strEndTime.length() > 0)
        	lEndTime = parseDate(strEndTime);
        
        // Check if we need to update the date and the final results
        if (lEndTime != 0 && lStartTime != 0) {
        	// An end before the start pulls the start down to the end, so the dates end up equal.
        	if (lEndTime < lStartTime)
        		lStartTime = lEndTime;	// Make them equal
        }
        
        if (strDuration != null && strDuration.length() > 0) {
        	if (strEndTime == null || strEndTime.length() == 0) {
	        	// A duration with no start begins at the next full local hour, written in UTC
	        	// fields like the event default.
	        	if (lStartTime == 0) {
	            	// Default to the next hour today
	            	Calendar calNow = Calendar.getInstance();
	            	Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	            	
	            	calUTC.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
	            	calUTC.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
	            	calUTC.set(Calendar.DAY_OF_MONTH, calNow.get(Calendar.DAY_OF_MONTH));
	            	calUTC.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY) + 1);
	            	calUTC.set(Calendar.MINUTE, 0);
	            	calUTC.set(Calendar.SECOND, 0);
	            	calUTC.set(Calendar.MILLISECOND, 0);
	            	
	            	lStartTime = calUTC.getTimeInMillis();
	        	}
        	
        		lEndTime = parseDuration(lStartTime, strDuration);
        	}
        }
        
        // We need to verify that the values are 'untimed'. That is the
        // problem with tasks because they are using dates and not timestamps.
        if (lStartTime != 0) lStartTime = Utility.verifyUntimedDateInUTC(lStartTime);
    	// 0 means no date and is left as 0. Any other value is passed through
    	// Utility.verifyUntimedDateInUTC.
    	if (lEndTime != 0) lEndTime = Utility.verifyUntimedDateInUTC(lEndTime);
        
        // Set the start and end time
        values.put("startDate2", lStartTime);
        values.put("startTimestamp", lEndTime);
     
        // Location
        if (command.hasVariable("Location"))
        	values.put("location", command.getVariable("Location"));
        
        // Category
        if (command.hasVariable("Category")) {
        	String strValue = command.getVariable("Category");
        	values.put("clxcategory", strValue);
        	values.put("multiCategory", CL_Tables.normalizeList(strValue));
        }
        
        // Note
        if (command.hasVariable("Note"))
        	values.put("note", command.getVariable("Note"));
        
        // Set the record type
        values.put("recordType", (short) 3);
        
    	return values;
    }

    
    /**
     * Convert the passed command into an MEMO ContentValues object
     * @param command The command to convert
     * @return ContentValues The filled in object using the command
     */
    public ContentValues voiceCommandToMemoValues(VoiceCommand command) {
    	if (command == null) return null;
    	
    	ContentValues values = new ContentValues();
    	
    	String strName = command.getVariable("Name");
    	
    	// Setup the name
        if (strName != null && strName.length() > 0)
        	values.put("subject", strName);
        
        // Category
        if (command.hasVariable("Category")) {
        	String strValue = command.getVariable("Category");
        	values.put("clxcategory", strValue);
        	values.put("multiCategory", CL_Tables.normalizeList(strValue));
        }
        
        // Note
        if (command.hasVariable("Note"))
        	values.put("note", command.getVariable("Note"));
        
        // Set the record type
        values.put("recordType", (short) 4);
        
    	return values;
    }
    
    /**
     * Convert the passed command into an EXPENSE ContentValues object
     * @param command The command to convert
     * @return ContentValues The filled in object using the command
     */
    public ContentValues voiceCommandToExpenseValues(VoiceCommand command) {
    	if (command == null) return null;
    	
    	ContentValues values = new ContentValues();
    	
    	String strName = command.getVariable("Name");
    	
    	// Setup the name
        if (strName != null && strName.length() > 0)
        	values.put("vendor", strName);
        
        // Setup the amount
        if (command.hasVariable("Amount")) {
       		// The amount is stored as a whole number of minor units, with intDigits giving the
       		// decimal places of the currency.
       		long lAmount = 0;
       		long lCurrency = -1;
       		int intDigits = 0;
       		String strAmount = command.getVariable("Amount");
       		
       		// Try to find a currency for the symbol
       		if (App.DB != null && strAmount != null && strAmount.length() > 0) {
       			// A leading character that is not a digit, "." or "," is looked up as a currency
       			// name. It is removed from the amount only when a currency row matches.
       			String strSymbol = strAmount.substring(0, 1);
       			if (!Utility.isNumber(strSymbol.charAt(0))) {
       				if (!strSymbol.equalsIgnoreCase(".") && !strSymbol.equalsIgnoreCase(",")) {
	       				// Find the money that uses this symbol
	       				Cursor cursorCurrency = App.DB.getExpenseCurrencies("name=?", new String[] {strSymbol}, null);
	       				if (cursorCurrency != null) {
	       					if (cursorCurrency.moveToFirst()) {
	       						// Column 0 of the currency row holds the id and column 2 holds the
	       						// digit count.
	       						intDigits = cursorCurrency.getInt(2);
	       						lCurrency = cursorCurrency.getLong(0);
	       						strAmount = strAmount.substring(1);
	       					}
	       					cursorCurrency.close();
	       				}
       				}
       			}
       		}
       		
       		// If we don't have a currency then we will try to determine the currency info
       		if (lCurrency == -1) {
               	// Default the currency
               	ExpenseCurrencyInfo info = null;
               	// Currency 0 from the database becomes the default. The built-in symbols below are
               	// checked only when that lookup gives nothing, for example when there is no
               	// database.
               	if (App.DB != null) info = App.DB.getExpenseCurrencyInfo(0);
               	if (info != null) {
               		lCurrency = info.ID;
               		intDigits = info.Digits;
               	}
               	else {
               		// "$", "£" and "€" are read with two decimals, and "¥" with none. Any other
               		// leading symbol is left in the text.
               		if (strAmount.startsWith("$") || strAmount.startsWith("\u20ac") || strAmount.startsWith("\u00a3")) {
               			if (strAmount.startsWith("$"))  lCurrency = 0;               			
               			else if (strAmount.startsWith("\u00a3"))  lCurrency = 1;
               			else if (strAmount.startsWith("\u20ac"))  lCurrency = 2;
               			
               			strAmount = strAmount.substring(1);
               			intDigits = 2;
               		}
               		else if (strAmount.startsWith("\u00a5")) {
               			strAmount = strAmount.substring(1);
               			lCurrency = 3;
               			intDigits = 0;
               		}
               	}
       		}
       		
       		// If we don't have a decimal then assume it at the end
       		int intDecimal = strAmount.indexOf(".");
       		// A whole amount gets a decimal point at the end. "7" with two digits becomes "7.",
       		// then "7.00", then 700.
       		if (intDecimal < 0) {
       			strAmount = strAmount + ".";
       			intDecimal = strAmount.indexOf(".");
       		}
       		
       		// Ensure we have the right number of digits
       		for (int i = 0; i < intDigits; i++)
       			strAmount = strAmount + "0";
       		
       		// Now shift in the parts we support
       		if (intDecimal >= 0) {
       			// The point is removed and the digits after it are cut to intDigits. "12.5" gives
       			// "12.500", then "12" plus "50", then 1250. "1.239" gives 123, so extra decimals
       			// are truncated rather than rounded.
       			String strBeforeDecimal = strAmount.substring(0, intDecimal);
       			String strAfterDecimal = strAmount.substring(intDecimal + 1, intDecimal + 1 + intDigits);
       			strAmount = strBeforeDecimal + strAfterDecimal;
       		}
       		
       		// If parsing fails, neither amount nor currency is stored. That happens when any
       		// symbol, letter or second point is still in the text.
       		try {
       			lAmount = Long.parseLong(strAmount);
       			values.put("amount", lAmount);
       			values.put("currency", lCurrency);
       		}
       		catch (NumberFormatException e) {
       		}
        }
        
        // Type of expense item bought
        if (command.hasVariable("Type")) {
        	// Types are loaded once per helper instance. Rows added to the table later are not
        	// seen by this instance.
        	if (m_hashExpenseTypes == null) m_hashExpenseTypes = getExpenseTypes();
        	
        	// Check for a match
        	if (m_hashExpenseTypes != null) {
        		ExpenseTypeInfo type = m_hashExpenseTypes.get(command.getVariable("Type").toUpperCase());
        		if (type != null) {
        			values.put("type", type.ID);
        			values.put("typeString", type.Name);
        		}
        	}
        }
        else {
        	// Default the type
        	if (m_hashExpenseTypes == null) m_hashExpenseTypes = getExpenseTypes();
        	
        	// The default is set only as a side effect of getExpenseTypes, which is why the types
        	// are loaded first even though no name is looked up.
        	if (m_expenseTypeDefault != null) {
    			values.put("type", m_expenseTypeDefault.ID);
    			values.put("typeString", m_expenseTypeDefault.Name);
        	}
        }
        
        // Payment Method
        if (command.hasVariable("Payment")) {
        	if (m_hashExpenseMethods == null) m_hashExpenseMethods = getExpenseMethods();
        	
        	// Check for a match
        	if (m_hashExpenseMethods != null) {
        		String strPayment = command.getVariable("Payment");
        		
        		// The spoken payment is tried as written, then split into words, then joined into
        		// camel case, and the first match wins.
        		ExpenseMethodInfo method = m_hashExpenseMethods.get(strPayment.toUpperCase());
        		if (method == null) method = m_hashExpenseMethods.get(convertCamcelCaseToSpaces(strPayment).toUpperCase());
        		if (method == null) method = m_hashExpenseMethods.get(convertToCamelCase(strPayment).toUpperCase());
        		if (method != null)
        			values.put("payment", method.ID);
        	}
        }
        
        // Location
        if (command.hasVariable("Location"))
        	values.put("location", command.getVariable("Location"));
        
        // Category
        if (command.hasVariable("Category")) {
        	String strValue = command.getVariable("Category");
        	values.put("clxcategory", strValue);
        	values.put("multiCategory", CL_Tables.normalizeList(strValue));
        }
        
        // Note
        if (command.hasVariable("Note"))
        	values.put("note", command.getVariable("Note"));
        
        // Set the record type
        values.put("recordType", (short) 6);
        
    	return values;
    }
    
    /**
     * Convert the passed command into an HISTORY ContentValues object
     * @param command The command to convert
     * @return ContentValues The filled in object using the command
     */
    public ContentValues voiceCommandToHistoryValues(VoiceCommand command) {
    	if (command == null) return null;
    	
    	ContentValues values = new ContentValues();
    	
    	String strName = command.getVariable("Name");
    	
    	// Setup the name
        if (strName != null && strName.length() > 0)
        	values.put("subject", strName);
        
    	// Type
    	if (command.hasVariable("Type")) {
    		// Check for a match of local values
    		if (m_hashHistoryTypes == null) m_hashHistoryTypes = getHistoryTypes();
    		
    		// Check for a match
    		if (m_hashHistoryTypes != null) {
        		// Matching is case-insensitive against the cached type texts. An unknown type
        		// leaves the column unset.
        		HistoryTypeInfo type = m_hashHistoryTypes.get(command.getVariable("Type").toUpperCase());
        		if (type != null)
        			values.put("type", type.ID);
    		}
    	}
    	
        // Figure out the date, start and end of the history
        String strOn = command.getVariable("On");
    	String strStartTime = command.getVariable("StartTime");
    	String strEndTime = command.getVariable("EndTime");
    	String strDuration = command.getVariable("Duration");
    	long lOn = 0, lStartTime = 0, lEndTime = 0;
    	
        if (strOn != null && strOn.length() > 0)
        	lOn = parseDate(strOn);
        
        // Parse out the start and end time
        if (strStartTime != null && strStartTime.length() > 0)
        	lStartTime = parseTime(lOn, strStartTime);
       
        if (strEndTime != null && strEndTime.length() > 0)
        	lEndTime = parseTime(lOn, strEndTime);
        
        // Check if we need to update the date and the final results
        if (lEndTime == 0 && lStartTime != 0)
        	lEndTime = lStartTime + (1 * 1000 * 60 * 60);
        // If neither time is given, both stay 0 and no timestamp or duration is stored below. An
        // end before the start is clamped to the start, so history never rolls over to the next
        // day the way events do.
        if (lStartTime == 0)
        	lStartTime = lEndTime;
        
        // Validate the end time
        if (lEndTime < lStartTime)
        	lEndTime = lStartTime;
     
        // Check if we need to work with a duration and not an end time
        if (strDuration != null && strDuration.length() > 0) {
        	if (strEndTime == null || strEndTime.length() == 0)
        		lEndTime = parseDuration(lStartTime, strDuration);
        }
        
        // Store the date, time and the duration
        if (lStartTime != 0 && lEndTime != 0) {
        	// Convert the UTC to local times
        	lStartTime = convertFromUTCToLocalKeepTime(lStartTime);
        	lEndTime = convertFromUTCToLocalKeepTime(lEndTime);
        	
        	values.put("timeStamp", lStartTime);
        	// Whole minutes by integer division: 5,400,000 ms / 60,000 = 90, and any seconds are
        	// dropped.
        	values.put("duration", (lEndTime - lStartTime) / (1 * 1000 * 60));	// Number of minutes
        }
        
        // Location
        if (command.hasVariable("Location"))
        	values.put("location", command.getVariable("Location"));
        
        // Category
        if (command.hasVariable("Category")) {
        	String strValue = command.getVariable("Category");
        	// History stores the category in the "category" column. The other record types above
        	// use "clxcategory".
        	values.put("category", strValue);
        	values.put("multiCategory", CL_Tables.normalizeList(strValue));
        }
        
        // Note
        if (command.hasVariable("Note"))
        	values.put("note", command.getVariable("Note"));
        
        // Set the record type
        values.put("recordType", (short) 7);
        
    	return values;
    }
    
    /**
     * Convert a command into a CATEGORY values object
     * @param command
     * @return ContentValues The content values to update
     */
    public ContentValues voiceCommandToCategoryValues(VoiceCommand command) {
    	if (command == null) return null;
    	
    	ContentValues values = new ContentValues();
    	// The same random index sets both colorIndex and the derived color, so the two always
    	// agree.
    	int intColorIndex = Categories.getRandomColorIndex();
    	String strName = command.getVariable("Name");
    	
    	// Setup the name
        if (strName != null && strName.length() > 0)
        	values.put("clxcategory", strName);
    	
        // Set the category color and color index
       	values.put("colorIndex", intColorIndex);
       	values.put("color", Categories.AndroidToColor(Categories.getColorByIndex(intColorIndex)));

       	// Make the category available for every record type
       	values.put("isContact", 1);
        values.put("isCalendar", 1);
        values.put("isTask", 1);
        values.put("isMemo", 1);
        values.put("isExpense", 1);
        values.put("isHistory", 1);
    	
    	return values;
    }
    
    /**
     * Convert the passed command into the text to display in a toast message
     * @param command
     * @return
     */
    public String voiceCommandToToastText(VoiceCommand command) {
    	if (command == null) return null;
    	
    	// Get the necessary information
    	String strName = command.getVariable("Name");
    	// A command with no name gives null or empty text, which means no toast.
    	if (strName == null || strName.length() == 0)  return strName;
   		String strType = Record.getTypeString(getContext(), command.getType());
    	return Utility.getString(getContext().getString(R.string.voice_command_feedback), strType, strName);
    }
    
    public boolean processOpenCommand(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processOpenCommand() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processOpenCommand() failed, no db access");
    	    return false;
    	}
    	
    	Intent intent = getIntentForApp(command.getApp(), false);
    	if (intent != null) {
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	return false;
    }
    
    public boolean processReadCommand(VoiceCommand command) {
    	if (command == null) {
    		Log.d(TAG, "processReadCommand() failed, invalid command");
    		return false;
    	}
    	
    	if (App.DB == null) {
    		Log.d(TAG, "processReadCommand() failed, no db access");
    	    return false;
    	}
    	
    	Intent intent = getIntentForApp(command.getApp(), true);
    	if (intent != null) {
    		// The extra tells the opened list to read its content aloud.
    		intent.putExtra("extraLaunchTTS", true);
            if (!(getContext() instanceof Activity))
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Needed when the context is not an activity
            
            getContext().startActivity(intent); 
            
    		return true;
    	}
    	return false;
    }
    
    /**
     * Return the appropiate Intent for the type based on the app enum passed in.
     * @param e The application enum
     * @param bRead True if the app is opened to be read aloud
     * @return Intent
     */
	private Intent getIntentForApp(int e, boolean bRead) {
    	switch (e) {
    	case VoiceCommand.APP_DEJAOFFICE:
    		return DejaLink.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJACONTACTS:
        	return ContactsListActivity.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJACALENDAR:
    		// Reading events opens the events list. Opening them goes to the event view from
    		// DejaLink instead.
    		if (bRead) return EventsListActivity.getLaunchIntent(getContext());
    		return DejaLink.getEventActivityIntent(getContext());
    	case VoiceCommand.APP_DEJATASKS:
    		return TasksListActivity.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJAMEMOS:
    		return MemosListActivity.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJAEXPENSE:
    		return ExpensesListActivity.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJAJOURNAL:
    		return HistoryListActivity.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJACATEGORY:
    		return CategoryListActivity.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJATODAY:
    		return TodayListActivity.getLaunchIntent(getContext());
    	case VoiceCommand.APP_DEJAALARMS:
    		return AlarmAppListActivity.getLaunchIntent(getContext());
    	}
    	
		return null;
    }
    
    /**
     * Snooze all alarms
     * @param command
     * @return true if the alarms were snoozed
     */
    private boolean processSnoozeCommand(VoiceCommand command) {
    	// Snoozing depends only on the alarm database, so App.DB is not checked here.
    	if (App.AlarmDB != null) {
    		App.AlarmDB.snoozeAll();
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Merge valuesNew into valuesTarget using the logic specific to the record type
     * @param lType The type of data being merged
     * @param valuesTarget The content values to save/change in the database, this 
     * 		is the values to merge into (changes are put into valuesTarget)
     * @param valuesNew The new values to save, this is the values to merge into 
     * 		valuesTarget
     * @return boolean True if the values were successfully merged together
     */
    public boolean mergeValues(int lType, ContentValues valuesTarget, ContentValues valuesNew) {
    	if (valuesTarget == null) return false;
    	if (valuesNew == null) return false;

        // Changed keys are worked out before the merge, while valuesTarget still holds the old
        // values.
        ArrayList<String> arrChangedFields = getChangedKeys(valuesTarget, valuesNew);

        switch (lType) {
        case CL_Tables.CONTACTS_RECORD_TYPE:
        	updateMergedValues_Contact(valuesTarget, valuesNew, arrChangedFields);
        	break;
        default:
        	// Types other than contacts take every new value as is, overwriting matching keys.
        	valuesTarget.putAll(valuesNew);
        }

    	return true;
    }
    
    /**
     * Get the array of all the changed keys between the current values and the new values
     * @param valuesTarget Current values to modify
     * @param valuesNew The new values to save
     * @return ArrayList A string list of the keys changed which exists in valuesNew
     */
    public ArrayList<String> getChangedKeys(ContentValues valuesTarget, ContentValues valuesNew) {
    	if (valuesTarget == null) return null;
    	if (valuesNew == null) return null;

        ArrayList<String> arrValuesChanged = new ArrayList<String>();
        // A key counts as changed when it is missing from the target or its value is not equal().
        // Integer 1 against Long 1 counts as changed, because Integer.equals(Long) is false.
        for (Map.Entry<String, Object> entry : valuesNew.valueSet()) {
        	if (!valuesTarget.containsKey(entry.getKey()))
        		arrValuesChanged.add(entry.getKey());
        	else {
        		Object objSource = valuesTarget.get(entry.getKey());
        		
        		if (entry.getValue() == null && objSource != null)
        			arrValuesChanged.add(entry.getKey());
        		else if (entry.getValue() != null && !entry.getValue().equals(objSource))
        			arrValuesChanged.add(entry.getKey());
        	}
        }
        
        return arrValuesChanged;
    }
    
    /**
     * Merge the values from valuesSource into valuesTarget for the contact type
     * @param valuesTarget The values to end up calling account database changes on
     * @param valuesSource The new values to merge into ValuesTarget
     * @param arrChangedFields The array of fields in valuesSource which have changed
     */
	private void updateMergedValues_Contact(ContentValues valuesTarget, ContentValues valuesSource, ArrayList<String> arrChangedFields) {
    	boolean bCheckName = false;
    	boolean bBuidName = false;
    	boolean bCheckPhones = false;
    	ArrayList<String> arrPhones = new ArrayList<String>();
    	for (String strKeyTemp : arrChangedFields) {
    		String strKey = strKeyTemp;
    		// This upper-cases the first letter of every changed string value in valuesSource
    		// itself, before it is merged.
    		upperKey(valuesSource, strKey);

    		if (strKey.equalsIgnoreCase("fullName")) {
    			bCheckName = true;
    		}
    		else if (strKey.equalsIgnoreCase("firstName") ||
    			strKey.equalsIgnoreCase("middleName") ||
    			strKey.equalsIgnoreCase("lastName") ||
    			strKey.equalsIgnoreCase("prefix") ||
    			strKey.equalsIgnoreCase("suffix")) {
    			bBuidName = true;
    		}
    		
    		// Phone fields are merged separately below
    		if (strKey.startsWith("phoneValue") ||
	    			strKey.startsWith("phoneLabel") ||
	    			strKey.startsWith("phoneCustomLabel")) {
    			// Only phoneValue keys drive the phone merge. A change to just a label or a custom
    			// label still sets bCheckPhones, so compressPhones runs.
    			if (strKey.startsWith("phoneValue"))
    				arrPhones.add(strKey);
    			bCheckPhones = true;
    		}
    		else
    			mergeValue(strKey, valuesTarget, valuesSource);
    	}
    	
    	// If the name was updated then we must make sure the first, middle,
    	// last, and prefix are all updated with the new name
    	if (bCheckName) {
    		// Split the name into its values
    		String[] strNames = ClxContacts.splitFullName(valuesTarget.getAsString("fullName"));
    		// The split reads the fullName that was just merged into valuesTarget, so this must
    		// come after the loop.
    		String strCompany = valuesTarget.getAsString("companyName");

    		// Now set these in to the local content values
    		valuesTarget.put("prefix", strNames[0]);
    		valuesTarget.put("firstName", strNames[1]);
    		valuesTarget.put("middleName", strNames[2]);
    		valuesTarget.put("lastName", strNames[3]);
    		valuesTarget.put("suffix", strNames[4]);
    		valuesTarget.put("displayText", ClxContacts.createFileAs(
    			strNames[1], strNames[2], strNames[3], strCompany));
    	}
    	
    	// If the name needs to be built, build the full name based off
    	// the name parts.
    	if (bBuidName) {
    		String strFirstName = valuesTarget.getAsString("firstName");
    		String strMiddleName = valuesTarget.getAsString("middleName");
    		String strLastName = valuesTarget.getAsString("lastName");
    		String strPrefix = valuesTarget.getAsString("prefix");
    		String strSuffix = valuesTarget.getAsString("suffix");
    		String strCompany = valuesTarget.getAsString("companyName");
        	
        	// This runs after the fullName split. When both the full name and its parts changed,
        	// the parts rebuild fullName and win.
        	valuesTarget.put("fullName", ClxContacts.createFullName(strFirstName,strMiddleName,strLastName,strPrefix,strSuffix));
        	valuesTarget.put("displayText", ClxContacts.createFileAs(strFirstName,strMiddleName,strLastName,strCompany));
    	}
    	
    	// When checking phones we must try to see if the passed phone
    	// value and label already exists. If it does, just update the
    	// label. If it doesn't, but the label does exist, take the
    	// first empty field and put it there instead of the label.
    	if (bCheckPhones) {
    		for (String strPhoneValue : arrPhones) {
    			try {
    				// The slot number is the text after "phoneValue", so "phoneValue3" gives 3.
    				// Keys with no number after the prefix are skipped.
    				int intIndex = Integer.parseInt(strPhoneValue.substring("phoneValue".length()));
    				String strValueToMerge = valuesSource.getAsString(ClxContacts.Fields.getPhoneValue(intIndex));
    				int intLabelToMerge = valuesSource.getAsInteger(ClxContacts.Fields.getPhoneLabel(intIndex));
    				mergePhoneValue(valuesTarget, strValueToMerge, intLabelToMerge);
    			}
    			catch(NumberFormatException e) {
    			}
    		}
    		
    		// Compaction runs after all phones are merged, so a slot freed during the merge does
    		// not leave a gap.
    		compressPhones(valuesTarget);
    	}
    }
    
    /**
     * Populate the destination value based on the source
     * @param strValueName
     * @param valuesDest
     * @param valuesSource
     */
    private void mergeValue(String strValueName, ContentValues valuesDest, ContentValues valuesSource) {
		// If valuesSource has this entry with a null value then remove it from valuesDest
		if (valuesSource.containsKey(strValueName)) {
			Object objValue = valuesSource.get(strValueName);
			
			// A null in the source removes the key from the destination instead of storing a null.
			// Value types not listed here are ignored.
			if (objValue == null)  valuesDest.remove(strValueName);
			else if (objValue instanceof String) valuesDest.put(strValueName, (String)objValue);
			else if (objValue instanceof Integer) valuesDest.put(strValueName, (Integer)objValue);
			else if (objValue instanceof Long) valuesDest.put(strValueName, (Long)objValue);
			else if (objValue instanceof Short) valuesDest.put(strValueName, (Short)objValue);
			else if (objValue instanceof Boolean) valuesDest.put(strValueName, (Boolean)objValue);
			else if (objValue instanceof Float) valuesDest.put(strValueName, (Float)objValue);
			else if (objValue instanceof Double) valuesDest.put(strValueName, (Double)objValue);
			else if (objValue instanceof Byte) valuesDest.put(strValueName, (Byte)objValue);
			else if (objValue instanceof byte[]) valuesDest.put(strValueName, (byte[])objValue);
		}
    }

    /**
     * Attempt to merge the passed phone value into the passed values
     * @param valuesDest The values to modify
     * @param strValue The phone value that should be used
     * @param intLabel The label to set the value to, this value may already exist, in which case it will be updated to the passed value
     */
    private void mergePhoneValue(ContentValues valuesDest, String strValue, int intLabel) {
		int intPhoneValueSet = -1;
		int intPhoneLabelSet = -1;
		int intPhoneEmpty = -1;
		
		// Slots 1 to 10 are scanned. A slot counts as used when its value key exists, even if the
		// value is null.
		for (int i = 1; i <= 10; i++) {
			if (valuesDest.containsKey(ClxContacts.Fields.getPhoneValue(i))) {
				String strTemp = valuesDest.getAsString(ClxContacts.Fields.getPhoneValue(i));
				int intTemp = valuesDest.getAsInteger(ClxContacts.Fields.getPhoneLabel(i));
				
				if (intPhoneValueSet == -1 && strTemp != null && strTemp.equalsIgnoreCase(strValue))
					intPhoneValueSet = i;
				if (intPhoneLabelSet == -1 && intTemp == intLabel)
					intPhoneLabelSet = i;
			}
			else if (intPhoneEmpty == -1)
				intPhoneEmpty = i;
		}

		// A matching number, compared ignoring case, only gets its label updated. Otherwise, a
		// slot already holding the label is cleared when the new value is null. In every other
		// case the value goes to the first empty slot.
		if (intPhoneValueSet != -1) {
			// The value exists so just update the label
			valuesDest.put(ClxContacts.Fields.getPhoneLabel(intPhoneValueSet), intLabel);
		}
		else if (intPhoneLabelSet != -1) {
			// Check if we need to clear the value
			if (strValue == null) {
				// The label stays in place and only the number is cleared.
				valuesDest.put(ClxContacts.Fields.getPhoneValue(intPhoneLabelSet), (String)null);
			}
			else {	// Put the value into an empty spot
				valuesDest.put(ClxContacts.Fields.getPhoneValue(intPhoneEmpty), strValue);
				valuesDest.put(ClxContacts.Fields.getPhoneLabel(intPhoneEmpty), intLabel);
			}
		}
		else {
			valuesDest.put(ClxContacts.Fields.getPhoneValue(intPhoneEmpty), strValue);
			valuesDest.put(ClxContacts.Fields.getPhoneLabel(intPhoneEmpty), intLabel);
		}
    }
    
    /**
     * Check for any blank phone fields and promote any non-blank values into them.
     * @param values The content values to map phone numbers into
     */
    private void compressPhones(ContentValues values) {
    	String strPhoneValue = "";
		int intPhoneLabel = 0;
		
    	// Blank slots are filled from later ones in order. With slot 1 empty, slot 2 "555" and
    	// slot 3 "777", the result is 1 "555" and 2 "777", with slot 3 cleared.
    	for (int i = 1; i <= 10; i++) {
    		// Check if the value at this field is empty
    		if (values.containsKey(ClxContacts.Fields.getPhoneValue(i)))
    			strPhoneValue = values.getAsString(ClxContacts.Fields.getPhoneValue(i));
    		else
    			strPhoneValue = null;
			
    		if (strPhoneValue == null || strPhoneValue.length() == 0) {
    			// We have a blank field, now search for a non-blank one
    			for (int j = i + 1; j <= 10; j++) {
    				strPhoneValue = values.getAsString(ClxContacts.Fields.getPhoneValue(j));
    				
    				if (values.containsKey(ClxContacts.Fields.getPhoneLabel(j)))
    					intPhoneLabel = values.getAsInteger(ClxContacts.Fields.getPhoneLabel(j));
    				
        			if (strPhoneValue != null && strPhoneValue.length() > 0) {
        				// Copy this one to the i field
        				values.put(ClxContacts.Fields.getPhoneValue(i), strPhoneValue);
        				values.put(ClxContacts.Fields.getPhoneLabel(i), intPhoneLabel);
        				// Now clear out this field
        				values.put(ClxContacts.Fields.getPhoneValue(j), (String)null);
        				// The source slot is emptied by a null value and label 0 rather than by
        				// removing its keys.
        				values.put(ClxContacts.Fields.getPhoneLabel(j), 0);
        				break;
        			}
    			}
    			
    			// Check if we had no more non-blanks already
    			if (strPhoneValue == null || strPhoneValue.length() == 0)
    				break;
    		}
    	}
    }

    /**
     * Upper case the first letter of a value
     * @param values
     * @param strKey
     */
    private void upperKey(ContentValues values, String strKey) {
    	if (values.containsKey(strKey)) {
    		Object obj = values.get(strKey);
    		// Only the first character is upper-cased, and empty strings and values that are not
    		// strings are left alone.
    		if (obj instanceof String && ((String)obj).length() > 0) {
    			String str = (String)obj;
    			str = str.substring(0, 1).toUpperCase() + str.substring(1);
    			values.put(strKey, str);
    		}
    	}
    }
    
    /**
     * Strip off all the number suffixes - like st,nd,rd,th from numbers
     * @param strDate
     * @return String The string without numerical suffixes
     */
    public static String stripNumberParts(String strDate) {
    	// Each suffix is removed only right after a digit. "1st of December" becomes "1 of
    	// December", while "first" and "August" are left alone.
    	strDate = stripNumberPart(strDate, "st");
    	strDate = stripNumberPart(strDate, "nd");
    	strDate = stripNumberPart(strDate, "rd");
    	strDate = stripNumberPart(strDate, "th");
    	
    	return strDate;
    }
    
    /**
     * Strip off a certain suffix from the date string where it follows a digit
     * @param strDate
     * @param strToRemove
     * @return
     */
    public static String stripNumberPart(String strDate, String strToRemove) {
    	if (strDate == null || strDate.length() == 0)  return strDate;
    	if (strToRemove == null || strToRemove.length() == 0)  return strDate;
    	
    	// We have a string like "1st of December" but want to strip the suffix
    	// from 1st but not all 'st' suffixes.
    	String strFinal = "";
    	int intLastPart = 0;
    	int intIndex = 0;
    	
    	// The search runs on a lower-case copy so the suffix matches in any case. Text is cut from
    	// the original, so the remaining characters keep their case.
    	String strDateLower = strDate.toLowerCase();
    	strToRemove = strToRemove.toLowerCase();
    	
    	// Check for all the suffixes and verify the previous character
    	// was numeric or not
    	while (intIndex >= 0) {
    		// The search starts one past the last position. A suffix at index 0 has no digit
    		// before it, so skipping it changes nothing, and the loop ends when indexOf returns
    		// -1.
    		intIndex++;
    		intIndex = strDateLower.indexOf(strToRemove, intIndex);
    		if (intIndex > 0 && Character.isDigit(strDateLower.charAt(intIndex - 1))) {
    			// Add on from where we were to the number
    			strFinal += strDate.substring(intLastPart, intIndex);
    			// Move past the stuff we need to remove
    			intLastPart = intIndex + strToRemove.length();
    			intIndex = intLastPart;
    		}
    	}
    	
    	// Add on the rest of the string after the last removed part
    	strFinal += strDate.substring(intLastPart);
    	
    	return strFinal;
    }
}
