/*
 * Turns spoken commands into new records and screen launches for contacts, events, tasks, memos,
 * expenses, history entries and categories. Text goes through VoiceCommand.parse, and
 * processCommand then routes by action code to the add, open, read or snooze handlers. Each add
 * handler builds ContentValues with the matching voiceCommandTo*Values converter, stamps a
 * modification time, inserts the row and opens the edit screen for it. The converters share
 * parseDate, parseTime and parseDuration, which resolve spoken words against a context date into
 * UTC-field values. Expense and history lookups are built on first use and cached in instance
 * fields, and mergeValues folds one value set into another, with name and phone-slot rebuilding
 * for contacts.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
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

/**
 * Each instance keeps its own lookup caches, so a cache built by one expense or history conversion
 * is reused by later conversions on the same instance and is never rebuilt.
 */
public class VoiceHelper
{
	/**
	 * Used as the log tag by every failure message in the add, open and read handlers.
	 */
	public static final String  TAG = "VoiceHelper";
	
	/**
	 * Every resource string and every activity start goes through this context, and whether it is
	 * an Activity decides if launches need the new-task flag.
	 */
	private Context m_cContext                  = null;
	
	/**
	 * Keys are upper-cased type names, so a spoken type is matched case-insensitively; the map
	 * stays null until the first expense conversion calls getExpenseTypes.
	 */
	private HashMap<String, ClSqlDatabase.ExpenseTypeInfo> m_hashExpenseTypes 		= null;
	/**
	 * Keys are upper-cased method names plus the camel-case and spaced variants that
	 * fillExpenseMethodsHashMap adds, so several spoken forms reach the same method.
	 */
	private HashMap<String, ClSqlDatabase.ExpenseMethodInfo> m_hashExpenseMethods 		= null;
	/**
	 * Keys are upper-cased names for the seven history type indexes plus an extra "E-MAIL" key,
	 * filled on the first history conversion that has a Type.
	 */
	private HashMap<String, HistoryTypeInfo> m_hashHistoryTypes 		= null;
	/**
	 * Set only as a side effect of getExpenseTypes, from the first cursor row or the first
	 * fallback type; it supplies the type when a command names none.
	 */
	private ClSqlDatabase.ExpenseTypeInfo  m_expenseTypeDefault                = null;
	
	public VoiceHelper(Context cContext)
	{
		// Stored as given with no null check, and every later launch or resource lookup depends on
		// it.
		m_cContext = cContext;
	}
	
	private Context getContext()
	{
		return m_cContext;
	}

	/**
	 * Parses strText and keeps only whether VoiceCommand.parse produced a command, so a caller
	 * that then calls processCommand parses the same text a second time.
	 */
	public boolean isCommand(String strText)
	{
		boolean bSuccess = false;
		
        VoiceCommand command = VoiceCommand.parse(strText);
        if (command != null)
        	bSuccess = true;
        
        return bSuccess;
	}
	
	/** Join the space separated words of strText into one camel case word. */
	static public String convertToCamelCase(String strText)
	{
		// Null and empty input come back unchanged before any substring call can run.
		if (strText == null || strText.length() == 0)
			return strText;

		// Walks the string one space at a time, for example "american express card" gives
		// "american", then "Express", then "Card", and the final lower-casing gives
		// "americanExpressCard".
		int	  nNextSpace   = strText.indexOf(" ");
		String strLastWord = "";
		int	  nStart       = 0;
		while (nNextSpace >= 0)
		{
			String strWord = strText.substring(nStart, nNextSpace).trim();
			
			// The first word is appended as it stands; only later words get their first letter
			// raised.
			if (strLastWord.length() > 0)
				strWord = strWord.substring(0, 1).toUpperCase() + strWord.substring(1);
			
			strLastWord += strWord;
			
			// Steps past the found space and then past any further spaces, so a run such as
			// "credit   card" still yields the two words "credit" and "Card".
			nNextSpace++;
			nStart = nNextSpace;
			while (nStart < strText.length() && strText.charAt(nStart) == ' ')
				nStart++;

			nNextSpace = strText.indexOf(" ", nStart);
		}
		
		// The text after the last space is always appended with a capital; with no spaces at all
		// this is the whole input, so "Cash" becomes "Cash" here and "cash" after the next steps.
		String strWord = strText.substring(nStart).trim();
		strWord = strWord.substring(0, 1).toUpperCase() + strWord.substring(1);
		strLastWord += strWord;

		strLastWord = strLastWord.trim();
		// Only the very first character is lowered, whatever case the first word arrived in.
		strLastWord = strLastWord.substring(0, 1).toLowerCase() + strLastWord.substring(1);
		
		return strLastWord;		
	}
	
	/** Split a camel case string into lower case words separated by spaces. */
	static public String convertCamcelCaseToSpaces(String strText)
	{
		// Null and empty input come back unchanged before charAt(0) can run.
		if (strText == null || strText.length() == 0)
			return strText;

		String strResult = "";
		int nLength = strText.length();
		
		// A space is only inserted at a lower-to-upper step, so runs of capitals stay together:
		// "MasterCard" gives "Master card" and "ATMCard" gives "atmcard".
		boolean bLastUpper = Character.isUpperCase(strText.charAt(0));
		// The first character is copied without lowering, so a leading capital survives into the
		// result.
		strResult = strText.substring(0, 1);
		for (int nIndex = 1; nIndex < nLength; nIndex++)
		{
			boolean bThisUpper = Character.isUpperCase(strText.charAt(nIndex));

			if (bLastUpper == false && bThisUpper == true)
				strResult += " ";
			
			// Spaces already in the input are dropped, and a space counts as not upper, so "Credit
			// Card" still gives "Credit card" while "cash card" gives "cashcard".
			if (strText.charAt(nIndex) != ' ')
				strResult += Character.toLowerCase(strText.charAt(nIndex));
			
			bLastUpper = bThisUpper;
		}
		
		return strResult.trim();
	}
	
	/** Parse strText and process it if it is a command. See VoiceCommand for
	 *  information about potential commands. Always returns false. */
	public boolean processCommand(String strText)
	{
        // Whatever the routed handler returns is dropped here.
        VoiceCommand command = VoiceCommand.parse(strText);

        if (command != null)
        	processCommand(command);
        
        return false;
	}

	/** Run the action of command. Returns false for unknown actions. */
	public boolean processCommand(VoiceCommand command)
	{
        // Action 1 adds a record, 3 opens a list, 4 opens a list to be read aloud and 5 snoozes;
        // action 2 and every other code returns false without doing anything.
        if (command.getAction() == 1)
        	return processAddCommand(command);
        else if (command.getAction() == 3)
        {
        	return processOpenCommand(command);
        }
        else if (command.getAction() == 4)
        {
        	return processReadCommand(command);
        }
        else if (command.getAction() == 5)
        {
        	return processSnoozeCommand(command);
        }
        
        return false;
	}
	
	public boolean processAddCommand(VoiceCommand cCommand)
	{
		boolean bSuccess = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand() failed, invalid command");
			return false;
		}
		
		// The database check runs for every record type, including history, which inserts through
		// History rather than App.DB.
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand() failed, no db access");
			return false;
		}

		// Each of the type codes 1, 2, 3, 4, 6, 7 and 8 has its own handler; type 5 and unknown
		// types leave bSuccess false without logging.
		if (cCommand.getType() == 1)
		{	
			bSuccess = processAddCommand_Contact(cCommand);
		}
		else if (cCommand.getType() == 2)
		{	
			bSuccess = processAddCommand_Event(cCommand);
		}
		else if (cCommand.getType() == 3)
		{	
			bSuccess = processAddCommand_Task(cCommand);
		}
		else if (cCommand.getType() == 4)
		{	
			bSuccess = processAddCommand_Memo(cCommand);
		}
		else if (cCommand.getType() == 6)
		{	
			bSuccess = processAddCommand_Expense(cCommand);
		}
		else if (cCommand.getType() == 7)
		{	
			bSuccess = processAddCommand_History(cCommand);
		}
		else if (cCommand.getType() == 8)
		{	
			bSuccess = processAddCommand_Category(cCommand);
		}
		
		return bSuccess;
	}
	
	private boolean processAddCommand_Contact(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand_Contact() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand_Contact() failed, no db access");
			return false;
		}
		
		long     lNewRecordID = 0;
		long     lNow         = System.currentTimeMillis();
		// The values come from the same converter voiceCommandToValues uses, and the timestamps
		// below are added on top of them.
		ContentValues cvValues     = voiceCommandToContactValues(cCommand);
		
		// Both modification stamps get the same instant, so they compare equal right after the
		// insert.
		cvValues.put("modifiedHH",         lNow);
		cvValues.put("modifiedForAndroid", lNow);
			
		// A returned ID above zero is taken as success; zero or a negative ID skips the launch and
		// returns false.
		lNewRecordID = App.DB.insertContact(cvValues);

		if (lNewRecordID > 0)
		{
			bSuccess = true;
			
			Intent intentLaunch = new Intent(getContext(), ContactEditActivity.class);
			// Builds the row URI by appending the new ID to the contact content URI, which the
			// edit screen receives as its data.
			Uri cUri = Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lNewRecordID));
			intentLaunch.setData(cUri);
			intentLaunch.setAction(Intent.ACTION_EDIT);
			// Android requires the new-task flag when an activity is started from a context that
			// is not an Activity, such as a service or the application context.
			if (!(getContext() instanceof Activity))
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getContext().startActivity(intentLaunch);
		}
		
		return bSuccess;
	}

	private boolean processAddCommand_Event(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand_Event() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand_Event() failed, no db access");
			return false;
		}
		
		long     lNewRecordID = 0;
		long     lNow         = System.currentTimeMillis();
		// Event values carry start and end instants already converted to the local time zone by
		// voiceCommandToEventValues.
		ContentValues cvValues     = voiceCommandToEventValues(cCommand);
		
		cvValues.put("modifiedHH",         lNow);
		cvValues.put("modifiedForAndroid", lNow);
			
		lNewRecordID = App.DB.insertEvent(cvValues);

		if (lNewRecordID > 0)
		{
			bSuccess = true;
			
	        // The internal event entry is added first and its ID is looked up afterwards; the edit
	        // screen is opened on that internal ID, not on the row ID insertEvent returned.
	        App.DB.addInternalEvent(lNewRecordID);
	        long lEventID = App.DB.getInternalEventId(lNewRecordID);
	        
			Intent intentLaunch = new Intent(getContext(), EventActivity.class);
			Uri cUri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lEventID));
			intentLaunch.setData(cUri);
			intentLaunch.setAction(Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity))
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getContext().startActivity(intentLaunch);
		}
		
		return bSuccess;
	}
	
	private boolean processAddCommand_Task(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand_Task() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand_Task() failed, no db access");
			return false;
		}
		
		long     lNewRecordID = 0;
		long     lNow         = System.currentTimeMillis();
		ContentValues cvValues     = voiceCommandToTaskValues(cCommand);
		
		// Only modifiedHH is stamped here, unlike contacts and events, which also set
		// modifiedForAndroid.
		cvValues.put("modifiedHH",          lNow);
			
		lNewRecordID = App.DB.insertTask(cvValues);

		if (lNewRecordID > 0)
		{
			bSuccess = true;
			
			Intent intentLaunch = new Intent(getContext(), TaskActivity.class);
			Uri cUri = Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lNewRecordID));
			intentLaunch.setData(cUri);
			intentLaunch.setAction(Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity))
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
			getContext().startActivity(intentLaunch);
		}
		
		return bSuccess;
	}

	private boolean processAddCommand_Memo(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand_Memo() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand_Memo() failed, no db access");
			return false;
		}
		
		long     lNewRecordID = 0;
		long     lNow         = System.currentTimeMillis();
		ContentValues cvValues     = voiceCommandToMemoValues(cCommand);
		
		// Memos get the same single modifiedHH stamp as tasks.
		cvValues.put("modifiedHH",          lNow);
			
		lNewRecordID = App.DB.insertMemo(cvValues);

		if (lNewRecordID > 0)
		{
			bSuccess = true;
			
			Intent intentLaunch = new Intent(getContext(), MemoActivity.class);
			Uri cUri = Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lNewRecordID));
			intentLaunch.setData(cUri);
			intentLaunch.setAction(Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity))
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
			getContext().startActivity(intentLaunch);
		}
		
		return bSuccess;
	}
	
	private boolean processAddCommand_Expense(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand_Expense() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand_Expense() failed, no db access");
			return false;
		}
		
		long     lNewRecordID = 0;
		long     lNow         = System.currentTimeMillis();
		// The expense converter may build and cache the type and method lookups on this first
		// call, which can run database queries.
		ContentValues cvValues     = voiceCommandToExpenseValues(cCommand);
		
		// Only modifiedHH is stamped for expenses.
		cvValues.put("modifiedHH",       lNow);
			
		lNewRecordID = App.DB.insertExpense(cvValues);

		if (lNewRecordID > 0)
		{
			bSuccess = true;
			
			Intent intentLaunch = new Intent(getContext(), ExpenseActivity.class);
			Uri cUri = Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lNewRecordID));
			intentLaunch.setData(cUri);
			intentLaunch.setAction(Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity))
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
			getContext().startActivity(intentLaunch);
		}
		
		return bSuccess;
	}

	private boolean processAddCommand_History(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand_History() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand_History() failed, no db access");
			return false;
		}
		
		long     lNewRecordID = 0;
		long     lNow         = System.currentTimeMillis();
		ContentValues cvValues     = voiceCommandToHistoryValues(cCommand);
		
		cvValues.put("modifiedHH",        lNow);
			
		// The insert goes through the static History.insert, not App.DB, even though the App.DB
		// check above still gates it.
		lNewRecordID = History.insert(cvValues);

		if (lNewRecordID > 0)
		{
			bSuccess = true;
			
			Intent intentLaunch = new Intent(getContext(), HistoryEditActivity.class);
			Uri cUri = Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lNewRecordID));
			intentLaunch.setData(cUri);
			intentLaunch.setAction(Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity))
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
			getContext().startActivity(intentLaunch);
		}
		
		return bSuccess;
	}
	
	private boolean processAddCommand_Category(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processAddCommand_Category() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processAddCommand_Category() failed, no db access");
			return false;
		}
		
		long     lNewRecordID = 0;
		long     lNow         = System.currentTimeMillis();
		ContentValues cvValues     = voiceCommandToCategoryValues(cCommand);
		
		cvValues.put("modifiedHH",     lNow);
			
		// The category row carries a random color chosen by voiceCommandToCategoryValues, so
		// repeating the command yields different colors.
		lNewRecordID = App.DB.insertCategory(cvValues);

		if (lNewRecordID > 0)
		{
			bSuccess = true;
			
			Intent intentLaunch = new Intent(getContext(), CategoryEditActivity.class);
			Uri cUri = Uri.withAppendedPath(Categories.CONTENT_URI, Long.toString(lNewRecordID));
			intentLaunch.setData(cUri);
			intentLaunch.setAction(Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity))
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
			getContext().startActivity(intentLaunch);
		}
		
		return bSuccess;
	}
	
	/** Birthdays and anniversaries are stored as "yyyyMMdd" text; lDate is the UTC midnight
	 *  parseDate gives, or 0 when nothing was understood. */
	private static String toBirthdayAnniversary(long lDate)
	{
		// Zero, the value parseDate gives when it understood nothing, becomes an empty string, so
		// an unparsed birthday or anniversary is stored as empty text.
		if (lDate == 0)
			return "";
		// The UTC zone matches the UTC midnight parseDate returns, so the calendar day written out
		// is the one parsed, as eight digits: four for the year, then two each for month and day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(lDate));
	}
	
	/** This will look through strDate for recognizable date values and return the
	 *  first one it finds. */
	public long parseDate(String strDate)
	{
		// Uses the current instant as context, so relative words such as weekday names resolve
		// from today.
		return parseDate(strDate, System.currentTimeMillis());
	}
	
	/** This will look through strDate for recognizable date values and return the
	 *  first one it finds, as UTC midnight, relative to lContextDate. */
	public long parseDate(String strDate, long lContextDate)
	{
		long lDate = 0;

		// Null or empty text returns 0, the same value used everywhere for "no date found".
		if (strDate == null || strDate.length() == 0)
			return 0L;
		
		// The target calendar is in UTC so the result is UTC midnight of the chosen day, while the
		// context is read in the default zone, so the local calendar day is what gets copied.
		Calendar cdsTarget  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar cdsContext = Calendar.getInstance();
		
		Calendar clTemp = Calendar.getInstance();

		// clTemp and cdsContext both start at the context instant; clTemp is then moved by
		// keywords while cdsContext stays fixed for later comparisons.
		clTemp.setTimeInMillis(lContextDate);
		cdsContext.setTimeInMillis(clTemp.getTimeInMillis());
		
		boolean bDayKeywordFound = false;
		// The keyword must be the whole string, compared without case, so "tomorrow morning" does
		// not match here.
		if (strDate.equalsIgnoreCase(getContext().getString(R.string.Tomorrow)) == true)
		{
			clTemp.add(Calendar.DATE, 1);
			
			bDayKeywordFound = true;
		}
		else if (strDate.equalsIgnoreCase(getContext().getString(R.string.today)) == true)
			bDayKeywordFound = true;
		else if (strDate.equalsIgnoreCase(getContext().getString(R.string.yesterday)) == true)
		{
			clTemp.add(Calendar.DATE, -1);
			bDayKeywordFound = true;
		}
		
		// Copies the local year, month and day into the UTC calendar and clears the clock fields,
		// giving UTC midnight of that local day.
		if (bDayKeywordFound == true)
		{
			cdsTarget.set(Calendar.YEAR,  clTemp.get(Calendar.YEAR));
			cdsTarget.set(Calendar.MONTH, clTemp.get(Calendar.MONTH));
			cdsTarget.set(Calendar.DATE,  clTemp.get(Calendar.DATE));
			
			cdsTarget.set(Calendar.HOUR_OF_DAY, 0);
			cdsTarget.set(Calendar.MINUTE,      0);
			cdsTarget.set(Calendar.SECOND,      0);
			cdsTarget.set(Calendar.MILLISECOND, 0);

			lDate = cdsTarget.getTimeInMillis();
		}
		
		// Find day names: "Sunday", "Monday", "Tuesday", etc. and move forward to
		// the next matching day
		if (lDate == 0)
		{
			int nSearchDay = -1;
			if (strDate.equalsIgnoreCase(getContext().getString(R.string.Sunday)) == true)
				nSearchDay = Calendar.SUNDAY;
			else if (strDate.equalsIgnoreCase(getContext().getString(R.string.Monday)) == true)
				nSearchDay = Calendar.MONDAY;
			else if (strDate.equalsIgnoreCase(getContext().getString(R.string.Tuesday)) == true)
				nSearchDay = Calendar.TUESDAY;
			else if (strDate.equalsIgnoreCase(getContext().getString(R.string.Wednesday)) == true)
				nSearchDay = Calendar.WEDNESDAY;
			else if (strDate.equalsIgnoreCase(getContext().getString(R.string.Thursday)) == true)
				nSearchDay = Calendar.THURSDAY;
			else if (strDate.equalsIgnoreCase(getContext().getString(R.string.Friday)) == true)
				nSearchDay = Calendar.FRIDAY;
			else if (strDate.equalsIgnoreCase(getContext().getString(R.string.Saturday)) == true)
				nSearchDay = Calendar.SATURDAY;
	
			if (nSearchDay != -1)
			{
				// Starts from the context day itself, so naming today's weekday gives today, not a
				// week later; from a Wednesday, "Friday" advances two days.
				clTemp.setTimeInMillis(cdsContext.getTimeInMillis());
				while (clTemp.get(Calendar.DAY_OF_WEEK) != nSearchDay)
					clTemp.add(Calendar.DATE, 1);

				cdsTarget.set(Calendar.YEAR,  clTemp.get(Calendar.YEAR));
				cdsTarget.set(Calendar.MONTH, clTemp.get(Calendar.MONTH));
				cdsTarget.set(Calendar.DATE,  clTemp.get(Calendar.DATE));
				
				cdsTarget.set(Calendar.HOUR_OF_DAY, 0);
				cdsTarget.set(Calendar.MINUTE,      0);
				cdsTarget.set(Calendar.SECOND,      0);
				cdsTarget.set(Calendar.MILLISECOND, 0);
			
				lDate = cdsTarget.getTimeInMillis();
			}
		}

		// Remove ordinal suffixes such as "5th" so the rest can be parsed as numbers
		if (lDate == 0)
			strDate = stripNumberParts(strDate);
		
		// Try the "Month Day" format
		if (lDate == 0)
		{
			// The context month is the reference for the year roll-over rule in this step.
			int nSearchMonth = cdsContext.get(Calendar.MONTH);
	
			String[] arSplit = Utility.splitString(strDate, " ");
			// Only text of exactly two words, such as "March 5", is tried with the "MMMM d"
			// pattern.
			if (arSplit != null && arSplit.length == 2)
			{
				ClxSimpleDateFormat sdf = null;
				Date dtDate = null;
				
				sdf = new ClxSimpleDateFormat("MMMM d");
				try 
				{
					dtDate = sdf.parse(strDate);
				}
				catch (ParseException e) {}
						
				if (dtDate != null)
				{
					clTemp.setTimeInMillis(dtDate.getTime());
					int nYear = 0;
					// A parsed month more than three months before the context month moves to next
					// year; with an October context, "January 5" (0 < 6) goes to next year while
					// "July 5" (6) stays in this year.
					if (clTemp.get(Calendar.MONTH) < nSearchMonth - 3)
						nYear = 1;

					// The year is set before month and day so the roll-over add lands on the right
					// year.
					cdsTarget.set(Calendar.YEAR,  cdsContext.get(Calendar.YEAR));
					if (nYear != 0)
						cdsTarget.add(Calendar.YEAR, nYear);
					cdsTarget.set(Calendar.MONTH, clTemp.get(Calendar.MONTH));
					cdsTarget.set(Calendar.DATE,  clTemp.get(Calendar.DATE));
					
					cdsTarget.set(Calendar.HOUR_OF_DAY, 0);
					cdsTarget.set(Calendar.MINUTE,      0);
					cdsTarget.set(Calendar.SECOND,      0);
					cdsTarget.set(Calendar.MILLISECOND, 0);

					lDate = cdsTarget.getTimeInMillis();
				}
			}
		}
		
		// Split the words into a month name, a day number and the numbers of a year
		if (lDate == 0)
		{
			// Fallback word scan: a month name anywhere sets the month, a number before the month
			// becomes the day, and numbers after the month are collected as parts of a year.
			HashMap<String, Integer> hashMonths = getMonthHashMap();
			int     nYear      = -1;
			int     nMonth     = -1;
			int     nDay       = -1;
			
			ArrayList<Long> arlYearParts = new ArrayList<Long>();
			
			String[] arWords = strDate.split(" ");
			for (String strWord : arWords)
			{
				// Month names are matched case-insensitively
				strWord = strWord.toUpperCase();
				
				if (hashMonths.containsKey(strWord) == true)
					nMonth = hashMonths.get(strWord);

				// Until a month or day is found, each word is tried as the day, so a leading
				// non-number leaves nDay at -1 and the next word gets the same try.
				if (nMonth == -1 && nDay == -1)
					nDay = (int)VoiceCommand.stringToNumber(strWord, nDay);
				else if (nMonth == -1 || nYear != -1)
				{
					long lTempNumber = VoiceCommand.stringToNumber(strWord, -1);
					if (lTempNumber != -1)
						arlYearParts.add(lTempNumber);
				}
				else
				{
					// The first word after the month is tentatively taken as the year and also
					// recorded as the first year part.
					nYear = (int)VoiceCommand.stringToNumber(strWord, -1);
					if (nYear != -1)
						arlYearParts.add((long)nYear);
				}
			}
			
			// A number above 31 can't be the day
			if (nDay != -1 && nYear != -1)
			{
				// A day above 31 is impossible, so the number after the month becomes the day if
				// it is 31 or less; if both exceed 31, no day is kept and no date results.
				if (nDay > 31)
				{
					if (nYear > 31)
						nDay = -1;
					else
						nDay = nYear;
				}
			}
			// If only a number follows the month, that number is the day and not
			// part of the year
			else if (nDay == -1 && nYear != -1)
			{
				// nDay stays -1 only if no number came before the month, so nothing was collected
				// earlier and the first year part is the one that set nYear; it is removed and
				// used as the day.
				arlYearParts.remove(0);
				nDay   = nYear;
			}
			
			// Whatever parts remain are combined into one year by
			// VoiceCommand.numberArrayToNumber.
			nYear = (int) VoiceCommand.numberArrayToNumber(arlYearParts);
			
			// A year outside 1900 to 2100, including no year at all, falls back to the context
			// year below.
			if (nYear < 1900 || nYear > 2100)
				nYear = -1;
			
			if (nMonth != -1 && nDay != -1)
			{
				if (nYear == -1)
					cdsTarget.set(Calendar.YEAR, cdsContext.get(Calendar.YEAR));
				else
					cdsTarget.set(Calendar.YEAR, nYear);
				cdsTarget.set(Calendar.MONTH, nMonth);
				cdsTarget.set(Calendar.DATE,  nDay);
				
				cdsTarget.set(Calendar.HOUR_OF_DAY, 0);
				cdsTarget.set(Calendar.MINUTE,      0);
				cdsTarget.set(Calendar.SECOND,      0);
				cdsTarget.set(Calendar.MILLISECOND, 0);

				// Applies the same three-month roll-over as the "Month Day" step, but only when no
				// year was spoken.
				if (nYear == -1 && cdsTarget.get(Calendar.MONTH) < cdsContext.get(Calendar.MONTH) - 3)
					cdsTarget.add(Calendar.YEAR, 1);
				
				lDate = cdsTarget.getTimeInMillis();
			}
		}

		// Now try and find a known day of the month by number. This is searched AFTER
		// month-date combinations.
		if (lDate == 0)
		{
			// The context day of month is the reference for the month roll-over rule in this step.
			int nSearchDay = cdsContext.get(Calendar.DATE);
	
			ClxSimpleDateFormat sdf = null;
			Date dtDate = null;
			
			sdf = new ClxSimpleDateFormat("d");
			try 
			{
				dtDate = sdf.parse(strDate);
				if (dtDate != null)
					clTemp.setTimeInMillis(dtDate.getTime());
			}
			catch (ParseException e) {}
			
			if (dtDate != null)
			{
				// If we are a week prior, it is probably next month
				int nMonth = 0;
				// A day more than seven days before the context day goes to next month; on the
				// 20th, "10" (10 < 13) goes to next month while "15" stays in this month.
				if (clTemp.get(Calendar.DATE) < nSearchDay - 7)
					nMonth = 1;

				cdsTarget.set(Calendar.YEAR,  cdsContext.get(Calendar.YEAR));
				cdsTarget.set(Calendar.MONTH, cdsContext.get(Calendar.MONTH));
				// The day is reset to 1 before adding a month so a context on the 31st cannot
				// spill past the end of a shorter next month.
				cdsTarget.set(Calendar.DATE,  1);
				if (nMonth != 0)
					cdsTarget.add(Calendar.MONTH, nMonth);
				// The spoken day is set last; Calendar is lenient by default, so a day too large
				// for the month rolls into the following month.
				cdsTarget.set(Calendar.DATE,  clTemp.get(Calendar.DATE));
				
				cdsTarget.set(Calendar.HOUR_OF_DAY, 0);
				cdsTarget.set(Calendar.MINUTE,      0);
				cdsTarget.set(Calendar.SECOND,      0);
				cdsTarget.set(Calendar.MILLISECOND, 0);

				lDate = cdsTarget.getTimeInMillis();
			}
		}
		
		// Zero means none of the rules above understood the text.
		return lDate;
	}
	
	/** Combine the date lDate (today when 0) with a time in "HH:mm" format.
	 *  Returns 0 if strTime can't be parsed. */
	public long parseTime(long lDate, String strTime)
	{
		long lTime = 0;
		
		ClxSimpleDateFormat sdf = null;
		Date dtTime = null;
		Calendar clTime = Calendar.getInstance();

		// The result is built in UTC so its fields carry the spoken wall-clock time, matching the
		// UTC midnight parseDate returns.
		Calendar cdsTargetTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));;
		Calendar cdsTargetDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));;
		
    	sdf = new ClxSimpleDateFormat("HH:mm");
		try 
		{
			dtTime = sdf.parse(strTime);
		}
		catch (Exception e) {}
		
		if (dtTime != null)
		{
			clTime.setTime(dtTime);
			// With no date given, today is read from a default-zone calendar so the local date is
			// used; a given date is read in UTC, as parseDate produced it.
			if (lDate == 0)
			{
				lDate = System.currentTimeMillis();
				cdsTargetDate = Calendar.getInstance();
			}

			cdsTargetDate.setTimeInMillis(lDate);
			
			cdsTargetTime.set(Calendar.YEAR,  cdsTargetDate.get(Calendar.YEAR));
			cdsTargetTime.set(Calendar.MONTH, cdsTargetDate.get(Calendar.MONTH));
			cdsTargetTime.set(Calendar.DATE,  cdsTargetDate.get(Calendar.DATE));
			
			// The hour and minute go into UTC fields, so "14:30" on a parsed day gives that day at
			// 14:30 UTC, which convertFromUTCToLocalKeepTime later turns into 14:30 local.
			cdsTargetTime.set(Calendar.HOUR_OF_DAY, clTime.get(Calendar.HOUR_OF_DAY));
			cdsTargetTime.set(Calendar.MINUTE,      clTime.get(Calendar.MINUTE));
			cdsTargetTime.set(Calendar.SECOND,      0);
			cdsTargetTime.set(Calendar.MILLISECOND, 0);
			
			lTime = cdsTargetTime.getTimeInMillis();
		}
		
		return lTime;
	}
	
	public long parseDuration(long lContextDate, String strDuration)
	{
		// An empty or null duration leaves the context instant unchanged.
		if (strDuration == null || strDuration.length() == 0)
			return lContextDate;
		
		Calendar cdsTarget = Calendar.getInstance();
		
		int  nTempHour   = 0;
		int  nTempMinute = 0;
		int  nTempDay    = 0;
		long lCurrent    = 0;
		
		// Numbers accumulate in lCurrent until a unit word takes them; "1 hour 30 minutes" sets
		// one hour and thirty minutes, adding ninety minutes in all.
		String[] arValues = strDuration.split(" ");
		
		for (String strValue: arValues)
		{
			if (strValue.equalsIgnoreCase("minute") || strValue.equalsIgnoreCase("minutes"))
			{
				// A unit word with no number before it leaves the earlier amount alone, and a
				// repeated unit replaces rather than adds: "1 hour 2 hours" gives two hours.
				if (lCurrent != 0)
					nTempMinute = (int)lCurrent;
				lCurrent = 0;
			}
			else if (strValue.equalsIgnoreCase("hour") || strValue.equalsIgnoreCase("hours"))
			{
				if (lCurrent != 0)
					nTempHour = (int)lCurrent;
				lCurrent = 0;
			}
			else if (strValue.equalsIgnoreCase("day") || strValue.equalsIgnoreCase("days"))
			{
				if (lCurrent != 0)
					nTempDay = (int)lCurrent;
				lCurrent = 0;
			}
			else if (strValue.equalsIgnoreCase("allday") || strValue.equalsIgnoreCase("untimed") || strValue.equalsIgnoreCase("all") )
			{
				// "all day" or "untimed" lasts one day
				nTempDay = 1;
				lCurrent = 0;
			}
			else
			{
				// Consecutive number words are summed, so spoken parts such as "twenty" then
				// "five" add up before a unit takes them.
				long lCurrentParsed = VoiceCommand.stringToNumber(strValue, -1);
				if (lCurrentParsed != -1)
					lCurrent += lCurrentParsed;
			}
		}
		
		// Only positive amounts are added below, so a zero or missing unit changes nothing.
		cdsTarget.setTimeInMillis(lContextDate);
		
		if (nTempMinute > 0)
			cdsTarget.add(Calendar.MINUTE, nTempMinute);
		
		if (nTempHour > 0)
			cdsTarget.add(Calendar.HOUR_OF_DAY, nTempHour);
		
		if (nTempDay > 0)
			cdsTarget.add(Calendar.DATE, nTempDay);
		
		return cdsTarget.getTimeInMillis();
	}
	
	/** Map upper case month names, from the resources and from the default locale,
	 *  to Calendar MONTH values. */
	private HashMap<String, Integer> getMonthHashMap()
	{
		// A new map is built on every call, holding the names from the app's own strings and the
		// month names of the default locale.
		HashMap<String, Integer> hashMonths = new HashMap<String, Integer>();
		
		// Formatting with the default locale adds the device language's month names, so both
		// spellings map to the same Calendar month.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
    	Calendar cal = Calendar.getInstance();
		
    	// Keys are upper-cased to match the upper-cased words parseDate looks up; a name found in
    	// both sources simply overwrites with the same index.
    	hashMonths.put(getContext().getString(R.string.January).toUpperCase(),   0);
    	hashMonths.put(getContext().getString(R.string.February).toUpperCase(),  1);
    	hashMonths.put(getContext().getString(R.string.March).toUpperCase(),     2);
    	hashMonths.put(getContext().getString(R.string.April).toUpperCase(),     3);
    	hashMonths.put(getContext().getString(R.string.May).toUpperCase(),       4);
    	hashMonths.put(getContext().getString(R.string.June).toUpperCase(),      5);
    	hashMonths.put(getContext().getString(R.string.July).toUpperCase(),      6);
    	hashMonths.put(getContext().getString(R.string.August).toUpperCase(),    7);
    	hashMonths.put(getContext().getString(R.string.September).toUpperCase(), 8);
    	hashMonths.put(getContext().getString(R.string.October).toUpperCase(),   9);
    	hashMonths.put(getContext().getString(R.string.November).toUpperCase(),  10);
    	hashMonths.put(getContext().getString(R.string.December).toUpperCase(),  11);

    	cal.set(Calendar.MONTH, Calendar.JANUARY);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 0);

    	cal.set(Calendar.MONTH, Calendar.FEBRUARY);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 1);
    	
    	cal.set(Calendar.MONTH, Calendar.MARCH);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 2);
    	
    	cal.set(Calendar.MONTH, Calendar.APRIL);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 3);
    	
    	cal.set(Calendar.MONTH, Calendar.MAY);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 4);
    	
    	cal.set(Calendar.MONTH, Calendar.JUNE);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 5);
    	
    	cal.set(Calendar.MONTH, Calendar.JULY);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 6);
    	
    	cal.set(Calendar.MONTH, Calendar.AUGUST);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 7);
    	
    	cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 8);
    	
    	cal.set(Calendar.MONTH, Calendar.OCTOBER);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 9);
    	
    	cal.set(Calendar.MONTH, Calendar.NOVEMBER);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 10);
    	
    	cal.set(Calendar.MONTH, Calendar.DECEMBER);
    	hashMonths.put(sdf.format(cal.getTime()).toUpperCase(), 11);
 		
		return hashMonths;
	}
	
	private HashMap<String, ClSqlDatabase.ExpenseTypeInfo> getExpenseTypes()
	{
		HashMap<String, ClSqlDatabase.ExpenseTypeInfo> hashTypes = new HashMap<String, ClSqlDatabase.ExpenseTypeInfo>();
		
		// Without a database, three types from resources with IDs 0, 1 and 2 stand in, and the
		// first becomes the default.
		if (App.DB == null)
		{
			ClSqlDatabase.ExpenseTypeInfo info = new ClSqlDatabase.ExpenseTypeInfo(0L, getContext().getString(R.string.Airfare)); 
			hashTypes.put(info.Name.toUpperCase(), info);
			m_expenseTypeDefault = info;
			
			info = new ClSqlDatabase.ExpenseTypeInfo(1L, getContext().getString(R.string.Breakfast)); 
			hashTypes.put(info.Name.toUpperCase(), info);
			
			info = new ClSqlDatabase.ExpenseTypeInfo(2L, getContext().getString(R.string.Bus)); 
			hashTypes.put(info.Name.toUpperCase(), info);
		}
		else
		{
			Cursor cCursor = App.DB.getExpenseTypes();
			
			if (cCursor != null)
			{
				boolean bSuccess = cCursor.moveToFirst();
				while (bSuccess)
				{
					ClSqlDatabase.ExpenseTypeInfo info = App.DB.getExpenseTypeInfo(cCursor);
					if (info != null && info.Name != null)
						hashTypes.put(info.Name.toUpperCase(), info);
					
					// The default is taken from the first row and kept once set, so later rows
					// never replace it.
					if (m_expenseTypeDefault == null)
						m_expenseTypeDefault = info;
					
					bSuccess = cCursor.moveToNext();
				}
				
				// The cursor is closed after the last row so the query's resources are released.
				cCursor.close();
			}
		}
		
		return hashTypes;
	}
	
	private HashMap<String, ClSqlDatabase.ExpenseMethodInfo> getExpenseMethods()
	{
		HashMap<String, ClSqlDatabase.ExpenseMethodInfo> hashTypes = new HashMap<String, ClSqlDatabase.ExpenseMethodInfo>();
		
		// Without a database, four methods from resources with IDs 0 to 3 stand in, and spoken
		// variants are still added.
		if (App.DB == null)
		{
			ClSqlDatabase.ExpenseMethodInfo info = new ClSqlDatabase.ExpenseMethodInfo(0L, getContext().getString(R.string.AmericanExpress)); 
			hashTypes.put(info.Name.toUpperCase(), info);
			
			info = new ClSqlDatabase.ExpenseMethodInfo(1L, getContext().getString(R.string.Cash)); 
			hashTypes.put(info.Name.toUpperCase(), info);

			info = new ClSqlDatabase.ExpenseMethodInfo(2L, getContext().getString(R.string.CreditCard)); 
			hashTypes.put(info.Name.toUpperCase(), info);

			info = new ClSqlDatabase.ExpenseMethodInfo(3L, getContext().getString(R.string.MasterCard)); 
			hashTypes.put(info.Name.toUpperCase(), info);

			fillExpenseMethodsHashMap(hashTypes);
		}
		else
		{
			Cursor cCursor = Expenses.getMethods();
			
			if (cCursor != null)
			{
				boolean bSuccess = cCursor.moveToFirst();
				while (bSuccess)
				{
					ClSqlDatabase.ExpenseMethodInfo info = Expenses.getMethod(cCursor);
					if (info != null && info.Name != null)
						hashTypes.put(info.Name.toUpperCase(), info);
					
					bSuccess = cCursor.moveToNext();
				}
				
				cCursor.close();
			}
			
			// Variants are added for database methods too, so a method stored as "MasterCard" also
			// answers to "master card".
			fillExpenseMethodsHashMap(hashTypes);	
		}
		
		return hashTypes;
	}

	private void fillExpenseMethodsHashMap(HashMap<String, ClSqlDatabase.ExpenseMethodInfo> hash)
	{
		// Add any spoken variants
		HashMap<String, ClSqlDatabase.ExpenseMethodInfo> hashAdditions = new HashMap<String, ClSqlDatabase.ExpenseMethodInfo>();
		for (ClSqlDatabase.ExpenseMethodInfo info: hash.values())
		{
			// "American Express" gives "americanExpress", which differs from the name and is added
			// under "AMERICANEXPRESS"; a name with no spaces gives itself with a lowered first
			// letter and is skipped.
			String strConverted = VoiceHelper.convertToCamelCase(info.Name);
			
			if (info.Name.equalsIgnoreCase(strConverted) == false)
			{
				hashAdditions.put(strConverted.toUpperCase(), info);
			}
			
			// "MasterCard" gives "Master card", added under "MASTER CARD"; "American Express"
			// gives "American express", which equals the name ignoring case and is skipped.
			strConverted = VoiceHelper.convertCamcelCaseToSpaces(info.Name);
			
			if (info.Name.equalsIgnoreCase(strConverted) == false)
			{
				hashAdditions.put(strConverted.toUpperCase(), info);
			}
		}
			
		hash.putAll(hashAdditions);
	}
	
	private HashMap<String, HistoryTypeInfo> getHistoryTypes()
	{
		HashMap<String, HistoryTypeInfo> hashTypes = new HashMap<String, HistoryTypeInfo>();
		
		// The seven type indexes 0 to 6 are named by History.getType, and each name maps back to
		// its index.
		for (int nType = 0; nType < 7; nType++)
		{
			HistoryTypeInfo info = new HistoryTypeInfo(nType, History.getType(getContext(), nType)); 
			hashTypes.put(info.Name.toUpperCase(), info);
			
			// Index 4 also answers to the spelling "E-Mail", mapped to the same index.
			if (info.ID == 4L)
			{
				info = new HistoryTypeInfo(nType, "E-Mail"); 
				hashTypes.put(info.Name.toUpperCase(), info);
			}
		}
		
		return hashTypes;
	}
	
    /** Take the date and time fields of lUTC in UTC and return the same wall clock
     *  time in the local time zone. */
    private long convertFromUTCToLocalKeepTime(long lUTC)
    {
        // The input is read in UTC and its fields are written into a default-zone calendar, so
        // 14:30 UTC fields become 14:30 local; in a zone two hours ahead, the value drops by two
        // hours.
        Calendar clCurrent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar clLocal   = Calendar.getInstance();

        clCurrent.setTimeInMillis(lUTC);
                
        // Every field down to milliseconds is overwritten, so nothing of the current time the
        // local calendar started with remains.
        clLocal.set(Calendar.YEAR,  clCurrent.get(Calendar.YEAR));
        clLocal.set(Calendar.MONTH, clCurrent.get(Calendar.MONTH));
        clLocal.set(Calendar.DATE,  clCurrent.get(Calendar.DATE));
        
        clLocal.set(Calendar.HOUR_OF_DAY, clCurrent.get(Calendar.HOUR_OF_DAY));
        clLocal.set(Calendar.MINUTE,      clCurrent.get(Calendar.MINUTE));
        clLocal.set(Calendar.SECOND,      clCurrent.get(Calendar.SECOND));
        clLocal.set(Calendar.MILLISECOND, clCurrent.get(Calendar.MILLISECOND));
		
		return clLocal.getTimeInMillis();
    }
    
	public ContentValues voiceCommandToValues(VoiceCommand cCommand)
	{
		ContentValues cvValues = null;
		
        // Uses the same type codes as processAddCommand; type 5 and unknown types return null.
        switch (cCommand.getType())
		{
			case 1:
				cvValues = voiceCommandToContactValues(cCommand);
				break;
				
    		case 2:
    			cvValues = voiceCommandToEventValues(cCommand);
    			break;
    			
    		case 3:
    			cvValues = voiceCommandToTaskValues(cCommand);
    			break;
    			
    		case 4:
    			cvValues = voiceCommandToMemoValues(cCommand);
    			break;
    			
    		case 6:
    			cvValues = voiceCommandToExpenseValues(cCommand);
    			break;
    			
    		case 7:
    			cvValues = voiceCommandToHistoryValues(cCommand);
    			break;
    			
    		case 8:
    			cvValues = voiceCommandToCategoryValues(cCommand);
    			break;
		}
        
		return cvValues;
	}
	
	public ContentValues voiceCommandToContactValues(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;
		
		ContentValues values = new ContentValues();
		
		String strName    = cCommand.getVariable("Name");
		String strCompany = cCommand.getVariable("Company");
		
		if (strName != null && strName.length() > 0)
		{
			// The split yields five parts in the order prefix, first, middle, last and suffix, as
			// the puts below use them.
			String[] strNameParts = ClxContacts.splitFullName(strName);
			
			values.put("fullName", strName);
			values.put("prefix",   strNameParts[0]);
			values.put("firstName",   strNameParts[1]);
			values.put("middleName",  strNameParts[2]);
			values.put("lastName",    strNameParts[3]);
			values.put("suffix",      strNameParts[4]);
			
			// The display text is built from the split name parts plus the company.
			values.put("displayText", ClxContacts.createFileAs(strNameParts[1], strNameParts[2], strNameParts[3], strCompany));
		}
		
		if (strCompany != null && strCompany.length() > 0)
		{
			values.put("companyName", strCompany);

			// A company alone supplies the display text only when no name was given.
			if (strName == null || strName.length() == 0)
				values.put("displayText", strCompany);
		}
		
		if (cCommand.hasVariable("Phone") == true)
		{
			values.put("phoneValue1", 		cCommand.getVariable("Phone"));
			// The generic Phone goes in slot 1 with label code 2, the same code MobilePhone uses
			// below.
			values.put("phoneLabel1", 		2);
		}
			
		if (cCommand.hasVariable("E-Mail") == true)
		{
			values.put("emailValue1", 		cCommand.getVariable("E-Mail"));
			values.put("emailLabel1", 		1);
		}
		
		if (cCommand.hasVariable("Category") == true)
		{
			String strListNormal = cCommand.getVariable("Category");
			values.put("clxcategory", strListNormal);
			values.put("multiCategory", CL_Tables.normalizeList(strListNormal));
		}
	
		if (cCommand.hasVariable("Note") == true)
		{
			values.put("notes", 		   cCommand.getVariable("Note"));
			// hasNote is 1 when a note is present and 2 when it is absent.
			values.put("hasNote", 		1);
		}
		else
			values.put("hasNote", 		2);
		
		values.put("recordType", (short) 1);
		
		// Explicit name parts overwrite the parts split from Name, while fullName and displayText
		// keep what the split produced.
		if (cCommand.hasVariable("FirstName") == true)
			values.put("firstName",	   cCommand.getVariable("FirstName"));

		if (cCommand.hasVariable("MiddleName") == true)
			values.put("middleName",	   cCommand.getVariable("MiddleName"));

		if (cCommand.hasVariable("LastName") == true)
			values.put("lastName",	   cCommand.getVariable("LastName"));

		if (cCommand.hasVariable("Prefix") == true)
			values.put("prefix",	   cCommand.getVariable("Prefix"));

		if (cCommand.hasVariable("Suffix") == true)
			values.put("suffix",	   cCommand.getVariable("Suffix"));

		if (cCommand.hasVariable("Nickname") == true)
			values.put("nickname",	   cCommand.getVariable("Nickname"));

		if (cCommand.hasVariable("JobTitle") == true)
			values.put("jobTitle",	   cCommand.getVariable("JobTitle"));

		if (cCommand.hasVariable("Department") == true)
			values.put("department",	   cCommand.getVariable("Department"));

		if (cCommand.hasVariable("Spouse") == true)
			values.put("spouse",	   cCommand.getVariable("Spouse"));

		if (cCommand.hasVariable("Children") == true)
			values.put("children",	   cCommand.getVariable("Children"));

		if (cCommand.hasVariable("Birthday") == true)
			values.put("birthday",	   toBirthdayAnniversary(parseDate(cCommand.getVariable("Birthday"))));

		if (cCommand.hasVariable("Anniversary") == true)
			values.put("anniversary",	   toBirthdayAnniversary(parseDate(cCommand.getVariable("Anniversary"))));

		// Phones fill the phone slots in order, starting at phone 1
		int nOpenPhone = 1;
		
		if (cCommand.hasVariable("WorkPhone") == true)
		{
			values.put(ClxContacts.getPhoneValue(nOpenPhone), 		cCommand.getVariable("WorkPhone"));
			values.put(ClxContacts.getPhoneLabel(nOpenPhone), 		3);

			nOpenPhone++;
		}
		
		if (cCommand.hasVariable("HomePhone") == true)
		{
			values.put(ClxContacts.getPhoneValue(nOpenPhone), 		cCommand.getVariable("HomePhone"));
			values.put(ClxContacts.getPhoneLabel(nOpenPhone), 		1);

			nOpenPhone++;
		}
		
		if (cCommand.hasVariable("MobilePhone") == true)
		{
			values.put(ClxContacts.getPhoneValue(nOpenPhone), 		cCommand.getVariable("MobilePhone"));
			values.put(ClxContacts.getPhoneLabel(nOpenPhone), 		2);

			nOpenPhone++;
		}
		
		if (cCommand.hasVariable("WorkFax") == true)
		{
			values.put(ClxContacts.getPhoneValue(nOpenPhone), 		cCommand.getVariable("WorkFax"));
			values.put(ClxContacts.getPhoneLabel(nOpenPhone), 		4);

			nOpenPhone++;
		}
		
		if (cCommand.hasVariable("AssistantPhone") == true)
		{
			values.put(ClxContacts.getPhoneValue(nOpenPhone), 		cCommand.getVariable("AssistantPhone"));
			values.put(ClxContacts.getPhoneLabel(nOpenPhone), 		19);

			nOpenPhone++;
		}
		
		if (cCommand.hasVariable("CompanyPhone") == true)
		{
			values.put(ClxContacts.getPhoneValue(nOpenPhone), 		cCommand.getVariable("CompanyPhone"));
			values.put(ClxContacts.getPhoneLabel(nOpenPhone), 		10);

			nOpenPhone++;
		}
		
		if (cCommand.hasVariable("OtherPhone") == true)
		{
			values.put(ClxContacts.getPhoneValue(nOpenPhone), 		cCommand.getVariable("OtherPhone"));
			values.put(ClxContacts.getPhoneLabel(nOpenPhone), 		7);
		}
		
		if (cCommand.hasVariable("Website") == true)
		{
			values.put(ClxContacts.getURLURL(1),	 	cCommand.getVariable("Website"));
			values.put(ClxContacts.getURLLabel(1), 		5);
		}
		
		if (cCommand.hasVariable("IMChat") == true)
		{
			values.put(ClxContacts.getIMValue(1),	 	cCommand.getVariable("IMChat"));
			values.put(ClxContacts.getIMLabel(1), 		1);
		}
		
		// The search fields are derived last so they see the final fullName and companyName.
		if (values.containsKey("fullName"))
			values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
		if (values.containsKey("companyName"))
			values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
		
		return values;
	}
	
	public ContentValues voiceCommandToEventValues(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;
		
		ContentValues values = new ContentValues();
		
		String strName     = cCommand.getVariable("Name");
		
		if (strName != null && strName.length() > 0)
			values.put("subject", strName);
		
        String strOn       = cCommand.getVariable("On");
        String strStart    = cCommand.getVariable("StartTime");
        String strEnd      = cCommand.getVariable("EndTime");
        String strDuration = cCommand.getVariable("Duration");
        
		long lDateTemp  = 0;
		long lStartTemp = 0;
		long lEndTemp   = 0;
		
		// The date is UTC midnight from parseDate, and both times below are placed on it; without
		// a date, parseTime uses today.
		if (strOn != null && strOn.length() > 0)
			lDateTemp = parseDate(strOn);
		
		if (strStart != null && strStart.length() > 0)
			lStartTemp = parseTime(lDateTemp, strStart);
		
		if (strEnd != null && strEnd.length() > 0)
			lEndTemp = parseTime(lDateTemp, strEnd);

		// With neither time given, the event starts and ends at the next full hour; at 23:xx the
		// lenient calendar rolls the hour 24 into 00:00 of the next day.
		if (lStartTemp == 0 && lEndTemp == 0)
		{
			// If no start or end times, start and end at the next full hour
	    	Calendar cdsNow = Calendar.getInstance();
			Calendar cdsTargetTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));;
	    	
			// Local now fields are copied into a UTC calendar, the same UTC-field convention
			// parseTime uses.
			cdsTargetTime.set(Calendar.YEAR,  cdsNow.get(Calendar.YEAR));
			cdsTargetTime.set(Calendar.MONTH, cdsNow.get(Calendar.MONTH));
			cdsTargetTime.set(Calendar.DATE,  cdsNow.get(Calendar.DATE));
			
			cdsTargetTime.set(Calendar.HOUR_OF_DAY, cdsNow.get(Calendar.HOUR_OF_DAY) + 1);
			cdsTargetTime.set(Calendar.MINUTE,      0);
			cdsTargetTime.set(Calendar.SECOND,      0);
			cdsTargetTime.set(Calendar.MILLISECOND, 0);
			
			lStartTemp = lEndTemp = cdsTargetTime.getTimeInMillis();
		}
		
		// A start with no end gets an end one hour (3,600,000 ms) later.
		if (lEndTemp == 0 && lStartTemp != 0)
			lEndTemp = lStartTemp + (1 * 60 * 60 * 1000);
		// An end with no start makes a zero-length event at the end time.
		if (lStartTemp == 0)
			lStartTemp = lEndTemp;
		
		// An end time before the start time would fall on the following day
		if (lEndTemp < lStartTemp)
		{
			Calendar cdsStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar cdsEnd   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			
			cdsStart.setTimeInMillis(lStartTemp);
			cdsEnd.setTimeInMillis(lEndTemp);
			
			cdsEnd.set(Calendar.YEAR,  cdsStart.get(Calendar.YEAR));
			cdsEnd.set(Calendar.MONTH, cdsStart.get(Calendar.MONTH));
			cdsEnd.set(Calendar.DATE,  cdsStart.get(Calendar.DATE));
			
			cdsEnd.set(Calendar.HOUR_OF_DAY, cdsEnd.get(Calendar.HOUR_OF_DAY));
			cdsEnd.set(Calendar.MINUTE,      cdsEnd.get(Calendar.MINUTE));
			cdsEnd.set(Calendar.SECOND,      0);
			cdsEnd.set(Calendar.MILLISECOND, 0);

			cdsEnd.add(Calendar.DATE, 1);
			lEndTemp = cdsEnd.getTimeInMillis();
		}

		// If strDuration is specified and there is NO end time, strDuration is used
		// to calculate the end time/date
		if (strDuration != null && strDuration.length() > 0 && (strEnd == null || strEnd.length() == 0))
			lEndTemp = parseDuration(lStartTemp, strDuration);
		
        // Turns the UTC-field values into real instants in the default zone, so the spoken clock
        // time holds locally.
        lStartTemp = convertFromUTCToLocalKeepTime(lStartTemp);
        lEndTemp   = convertFromUTCToLocalKeepTime(lEndTemp);
        
        values.put("startTimestampUTC",           lStartTemp);
        values.put("endTimestampUTC",             lEndTemp);
		// The local columns add the zone offset back, so 14:00 in a UTC+2 zone is stored as 12:00
		// UTC in the UTC column and as 14:00-as-UTC milliseconds here.
		values.put("startTimestampLocal",         lStartTemp + TimeZone.getDefault().getOffset(lStartTemp));
		values.put("endTimestampLocal",           lEndTemp   + TimeZone.getDefault().getOffset(lEndTemp));
		
		// The device's default zone is stored as both the event zone and the recurrence-rule zone.
		String strTimeZoneID = TimeZone.getDefault().getID();
		
		values.put("eventTZ",  strTimeZoneID);
		values.put("rruleTZ",  strTimeZoneID);
	
		if (strTimeZoneID != null && strTimeZoneID.length() > 0)
			values.put("eventTZInfo",  Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(strTimeZoneID)));
		
		if (cCommand.hasVariable("Location") == true)
			values.put("location",	   cCommand.getVariable("Location"));
		
		if (cCommand.hasVariable("Category") == true)
		{
			String strListNormal = cCommand.getVariable("Category");
			values.put("clxcategory", strListNormal);
			values.put("multiCategory", CL_Tables.normalizeList(strListNormal));
		}
				
		if (cCommand.hasVariable("Note") == true)
			values.put("note",	   cCommand.getVariable("Note"));
		
		values.put("recordType", (short) 2);
		
		return values;
	}
	
	public ContentValues voiceCommandToTaskValues(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;
		
		ContentValues values = new ContentValues();
		
		String strName     = cCommand.getVariable("Name");
		String strOn       = cCommand.getVariable("On");
		String strStart    = cCommand.getVariable("StartTime");
		String strEnd      = cCommand.getVariable("EndTime");
		String strDuration = cCommand.getVariable("Duration");
		
		if (strName != null && strName.length() > 0)
			values.put("subject", strName);
		
		long lStartTemp = 0;
    	long lEndTemp   = 0;
		
    	// A spoken day sets both the start and the end date.
    	if (strOn != null && strOn.length() > 0)
    		lStartTemp = lEndTemp = parseDate(strOn);
    	
    	// For tasks, StartTime and EndTime go through parseDate, so they are understood as dates
    	// such as "Friday", not as clock times.
    	if (strStart != null && strStart.length() > 0)
    		lStartTemp = parseDate(strStart);
    	
    	if (strEnd != null && strEnd.length() > 0)
    		lEndTemp = parseDate(strEnd);

    	// If both dates are specified, the start time can not be greater than the end time
    	if (lEndTemp != 0 && lStartTemp != 0)
    	{
    		// An end before the start pulls the start back to the end date.
    		if (lEndTemp < lStartTemp)
    			lStartTemp = lEndTemp;
    	}
    	
		// If strDuration is specified and there is NO end time, strDuration is used
		// to calculate the end time/date
		if (strDuration != null && strDuration.length() > 0 && (strEnd == null || strEnd.length() == 0))
		{
			// Without a start date, start at the next full hour
			if (lStartTemp == 0)
			{
				Calendar cdsNow = Calendar.getInstance();
				Calendar cdsTargetTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));;
				
				cdsTargetTime.set(Calendar.YEAR,  cdsNow.get(Calendar.YEAR));
				cdsTargetTime.set(Calendar.MONTH, cdsNow.get(Calendar.MONTH));
				cdsTargetTime.set(Calendar.DATE,  cdsNow.get(Calendar.DATE));
						
				cdsTargetTime.set(Calendar.HOUR_OF_DAY, cdsNow.get(Calendar.HOUR_OF_DAY) + 1);
				cdsTargetTime.set(Calendar.MINUTE,      0);
				cdsTargetTime.set(Calendar.SECOND,      0);
				cdsTargetTime.set(Calendar.MILLISECOND, 0);
		    	
				lStartTemp = cdsTargetTime.getTimeInMillis();
			}
			
			// The duration is added to the start to give the end; when EndTime was spoken, this
			// step is skipped.
			lEndTemp = parseDuration(lStartTemp, strDuration);
		}
		
		// Dates that are set are stored as untimed UTC dates
        if (lStartTemp != 0)
            lStartTemp = Utility.verifyUntimedDateInUTC(lStartTemp);
        if (lEndTemp != 0)
            lEndTemp   = Utility.verifyUntimedDateInUTC(lEndTemp);
		
		// The start goes into "startDate2" and the end into "startTimestamp", as these column
		// names stand.
		values.put("startDate2",       lStartTemp);
		values.put("startTimestamp",     lEndTemp);

		if (cCommand.hasVariable("Location") == true)
			values.put("location",	   cCommand.getVariable("Location"));
		
		if (cCommand.hasVariable("Category") == true)
		{
			String strListNormal = cCommand.getVariable("Category");
			values.put("clxcategory", strListNormal);
			values.put("multiCategory", CL_Tables.normalizeList(strListNormal));
		}
		
		if (cCommand.hasVariable("Note") == true)
			values.put("note",	   cCommand.getVariable("Note"));
		
		values.put("recordType", (short) 3);
		
		return values;
	}
	
	public ContentValues voiceCommandToMemoValues(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;
		
		ContentValues values = new ContentValues();
		
		String strName     = cCommand.getVariable("Name");
		
		if (strName != null && strName.length() > 0)
			values.put("subject", strName);
		
		if (cCommand.hasVariable("Category") == true)
		{
			String strListNormal = cCommand.getVariable("Category");
			values.put("clxcategory", strListNormal);
			values.put("multiCategory", CL_Tables.normalizeList(strListNormal));
		}
		
		if (cCommand.hasVariable("Note") == true)
			values.put("note",	   cCommand.getVariable("Note"));
		
		// Memos carry only a subject, categories, a note and the record type.
		values.put("recordType", (short) 4);
		
		return values;
	}

	public ContentValues voiceCommandToExpenseValues(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;

		ContentValues values = new ContentValues();
		
		String strName     = cCommand.getVariable("Name");
		
		if (strName != null && strName.length() > 0)
			values.put("vendor", strName);

		// The amount is turned into a whole number of minor units, with the number of decimal
		// digits taken from the currency.
		if (cCommand.hasVariable("Amount") == true)
		{
			String strAmount = cCommand.getVariable("Amount");
			long   lCurrency = -1;
			int    nDigits   = 2;
			int    nCurrencyDigits = 0;
			
			// Try and find a currency ID for the leading symbol
			if (App.DB != null && strAmount != null && strAmount.length() > 0)
			{
				// Only the first character is tried as a currency symbol, and only when it is not
				// a digit, a dot or a comma.
				String strSymbol = strAmount.substring(0, 1);
				
				if (Utility.isNumber(strSymbol.charAt(0)) == false && 
					strSymbol.equalsIgnoreCase(".") == false &&
					strSymbol.equalsIgnoreCase(",") == false)
				{
					// Currencies are looked up by name equal to the symbol; column 0 gives the ID
					// and column 2 the digit count.
					Cursor cCurrencies = App.DB.getExpenseCurrencies("name=?", new String[] {strSymbol}, null);
					if (cCurrencies != null)
					{
						boolean bValid = cCurrencies.moveToFirst();
						if (bValid)
						{
							nCurrencyDigits = cCurrencies.getInt(2);
							lCurrency       = cCurrencies.getLong(0);
							
							// The symbol is removed only when a matching currency was found.
							strAmount = strAmount.substring(1);
						}
						
						cCurrencies.close();
					}
				}
			}
			
			// No currency found for the symbol, use the default currency
			if (lCurrency == -1)
			{
				ClSqlDatabase.ExpenseCurrencyInfo currencyInfo = null;
				
				if (App.DB != null)
					currencyInfo = App.DB.getExpenseCurrencyInfo(0L);
					
				if (currencyInfo != null)
				{
					lCurrency = currencyInfo.ID;
					nDigits   = currencyInfo.Digits;
				}
				else
				{
					// With no database currency, the dollar, pound, euro and yen signs map to IDs
					// 0, 1, 2 and 3; yen uses zero decimal digits and the others two.
					if (strAmount.startsWith("$") || strAmount.startsWith("\u20AC") || strAmount.startsWith("\u00A3"))
					{
						if (strAmount.startsWith("$"))
							lCurrency = 0;
						else if (strAmount.startsWith("\u00A3"))
							lCurrency = 1;
						else if (strAmount.startsWith("\u20AC"))	
							lCurrency = 2;
						
						nDigits   = 2;
						strAmount = strAmount.substring(1);
					}
					else if (strAmount.startsWith("\u00A5"))
					{
						lCurrency = 3;
						nDigits   = 0;
						strAmount = strAmount.substring(1);
					}
					else
						nDigits = nCurrencyDigits;
				}
			}
			else
				nDigits = nCurrencyDigits;
			
			// A missing decimal point is appended so that "7" with two digits becomes "7." and
			// then "7.00".
			int nSeperator = strAmount.indexOf(".");
			if (nSeperator < 0)
			{
				strAmount += ".";
				nSeperator = strAmount.indexOf(".");
			}
			
			// Pads with as many zeros as there are digits so the substring below never runs short;
			// "12.5" becomes "12.500".
			for (int nPad = 0; nPad < nDigits; nPad++)
				strAmount += "0";
			
			if (nSeperator >= 0)
				strAmount = strAmount.substring(0, nSeperator) + strAmount.substring(nSeperator + 1, nSeperator + 1 + nDigits);
			
			long lConverted = 0;
			
			try
			{
				lConverted = Long.parseLong(strAmount);
				values.put("amount",     lConverted);
				values.put("currency",   lCurrency);
			}
			catch(NumberFormatException e) {}
		}
		
		if (cCommand.hasVariable("Type") == true)
		{
			if (m_hashExpenseTypes == null)
				m_hashExpenseTypes = this.getExpenseTypes();
				
			if (m_hashExpenseTypes != null)
			{
				String strType = cCommand.getVariable("Type");
				
				// The type is matched by its upper-cased name; an unknown name adds no type
				// columns.
				ClSqlDatabase.ExpenseTypeInfo info = m_hashExpenseTypes.get(strType.toUpperCase());
				if (info != null)
				{
					values.put("type",     info.ID);
					values.put("typeString",     info.Name);
				}
			}
		}
		else
		{
			// The cache is built even when no type was spoken, because m_expenseTypeDefault is
			// only filled as a side effect of getExpenseTypes.
			if (m_hashExpenseTypes == null)
				m_hashExpenseTypes = this.getExpenseTypes();
				
			if (m_hashExpenseTypes != null)
			{
				ClSqlDatabase.ExpenseTypeInfo info = this.m_expenseTypeDefault;
				if (info != null)
				{
					values.put("type",     info.ID);
					values.put("typeString",     info.Name);
				}
			}
		}
		
		if (cCommand.hasVariable("Payment") == true)
		{
			if (m_hashExpenseMethods == null)
				m_hashExpenseMethods = this.getExpenseMethods();
				
			if (m_hashExpenseMethods != null)
			{
				String strMethod = cCommand.getVariable("Payment");
				
				// The method is tried as spoken, then in its spaced form, then in its camel-case
				// form, and the first match wins.
				ClSqlDatabase.ExpenseMethodInfo info = m_hashExpenseMethods.get(strMethod.toUpperCase());
				
				if (info == null)
					info = m_hashExpenseMethods.get(VoiceHelper.convertCamcelCaseToSpaces(strMethod).toUpperCase());
				
				if (info == null)
					info = m_hashExpenseMethods.get(VoiceHelper.convertToCamelCase(strMethod).toUpperCase());

				if (info != null)
					values.put("payment",     info.ID);
			}
		}
		
		if (cCommand.hasVariable("Location") == true)
			values.put("location",	   cCommand.getVariable("Location"));
		
		if (cCommand.hasVariable("Category") == true)
		{
			String strListNormal = cCommand.getVariable("Category");
			values.put("clxcategory", strListNormal);
			values.put("multiCategory", CL_Tables.normalizeList(strListNormal));
		}
				
		if (cCommand.hasVariable("Note") == true)
			values.put("note",	   cCommand.getVariable("Note"));
		
		values.put("recordType", (short) 6);
		
		return values;
	}

	public ContentValues voiceCommandToHistoryValues(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;
		
		ContentValues values = new ContentValues();
		
		String strName     = cCommand.getVariable("Name");
		
		if (strName != null && strName.length() > 0)
			values.put("subject", strName);
		
		if (cCommand.hasVariable("Type") == true)
		{
			if (m_hashHistoryTypes == null)
				m_hashHistoryTypes = this.getHistoryTypes();
				
			if (m_hashHistoryTypes != null)
			{
				String strType = cCommand.getVariable("Type");
				
				// The history type is matched by upper-cased name, which also finds the "E-Mail"
				// alias.
				HistoryTypeInfo info = m_hashHistoryTypes.get(strType.toUpperCase());
				if (info != null)
					values.put("type",     info.ID);
			}
		}
		
		long lDateTemp  = 0;
		long lStartTemp = 0;
		long lEndTemp   = 0;
		
        String strOn       = cCommand.getVariable("On");
        String strStart    = cCommand.getVariable("StartTime");
        String strEnd      = cCommand.getVariable("EndTime");
        String strDuration = cCommand.getVariable("Duration");
        
		// Dates and times are resolved the same way as for events, against the spoken day or
		// today.
		if (strOn != null && strOn.length() > 0)
			lDateTemp = parseDate(strOn);
		
		if (strStart != null && strStart.length() > 0)
			lStartTemp = parseTime(lDateTemp, strStart);
		
		if (strEnd != null && strEnd.length() > 0)
			lEndTemp = parseTime(lDateTemp, strEnd);
		
		if (lEndTemp == 0 && lStartTemp != 0)
			lEndTemp = lStartTemp + (1 * 60 * 60 * 1000);
		if (lStartTemp == 0)
			lStartTemp = lEndTemp;
		
		// Unlike events, an end before the start is clamped to the start, not moved to the next
		// day.
		if (lEndTemp < lStartTemp)
			lEndTemp = lStartTemp;

		// If strDuration is specified and there is NO end time, strDuration is used
		// to calculate the end time/date
		if (strDuration != null && strDuration.length() > 0 && (strEnd == null || strEnd.length() == 0))
			lEndTemp = parseDuration(lStartTemp, strDuration);
		
		// Time and duration are stored only when both ends are known; the duration is in whole
		// minutes, so 14:00 to 15:30 gives 90.
		if (lStartTemp != 0 && lEndTemp != 0)
		{
			long lStartLocal = convertFromUTCToLocalKeepTime(lStartTemp);
			long lEndLocal   = convertFromUTCToLocalKeepTime(lEndTemp);
			
			values.put("timeStamp",          lStartLocal);
			values.put("duration",           (lEndLocal - lStartLocal) / (60 * 1000));
		}

		if (cCommand.hasVariable("Location") == true)
			values.put("location",	   cCommand.getVariable("Location"));
		
		if (cCommand.hasVariable("Category") == true)
		{
			String strListNormal = cCommand.getVariable("Category");
			// History stores categories under "category", whereas the other record types use
			// "clxcategory".
			values.put("category", strListNormal);
			values.put("multiCategory", CL_Tables.normalizeList(strListNormal));
		}
		
		if (cCommand.hasVariable("Note") == true)
			values.put("note",	   cCommand.getVariable("Note"));
		
		values.put("recordType", (short) 7);
		
		return values;
	}

	public ContentValues voiceCommandToCategoryValues(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;
		
		ContentValues values = new ContentValues();
		
		// The color value is derived from the same random index, so colorIndex and color always
		// agree.
		int nColor = Categories.getRandomColorIndex();

		String strName     = cCommand.getVariable("Name");
		
		if (strName != null && strName.length() > 0)
			values.put("clxcategory", strName);
		
		values.put("colorIndex", nColor);
		values.put("color",       Categories.AndroidToColor(Categories.getColorByIndex(nColor)));
		
		// The new category is enabled for all six record kinds.
		values.put("isContact",        1);
		values.put("isCalendar",       1);
		values.put("isTask",           1);
		values.put("isMemo",           1);
		values.put("isExpense",        1);
		values.put("isHistory",        1);
		
		return values;
	}
	
	/** Convert the command cCommand to a feedback text for the user. Without a name
	 *  the name variable itself is returned. */
	public String voiceCommandToToastText(VoiceCommand cCommand)
	{
		if (cCommand == null)
			return null;

		String strName     = cCommand.getVariable("Name");
		String strText    = strName;
		
		if (strName != null && strName.length() > 0)
		{
			// The feedback text is the voice_command_feedback string filled with the record type
			// name and the spoken name.
			String strType = Record.getTypeString(getContext(), cCommand.getType());
			
			strText = Utility.getString(getContext().getString(R.string.voice_command_feedback), strType, strName);
		}
		
		return strText;
	}

	public boolean processOpenCommand(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processOpenCommand() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processOpenCommand() failed, no db access");
			return false;
		}
		
		// Opening a list uses the non-reading variant of getIntentForApp; an unknown app code
		// gives no intent and returns false.
		Intent intent = getIntentForApp(cCommand.getApp(), false);
		if (intent != null)
		{
			if (!(getContext() instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getContext().startActivity(intent);
			bSuccess = true;
		}
		
		return bSuccess;
	}

	public boolean processReadCommand(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;
		
		if (cCommand == null)
		{
			Log.d(TAG, "processReadCommand() failed, invalid command");
			return false;
		}
	
		if (App.DB == null)
		{
			Log.d(TAG, "processReadCommand() failed, no db access");
			return false;
		}
		
		Intent intent = getIntentForApp(cCommand.getApp(), true);
		if (intent != null)
		{
			// The extra asks the opened screen to start reading aloud.
			intent.putExtra("extraLaunchTTS", true);
			if (!(getContext() instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getContext().startActivity(intent);
			bSuccess = true;
		}
		
		return bSuccess;
	}

	private Intent getIntentForApp(int nApp, boolean bRead)
	{
	    Intent intent = null;
	    
		// App codes 1 to 10 each map to a launch intent; any other code returns null.
		switch (nApp)
		{
			case 1:
				intent = DejaLink.getLaunchIntent(getContext());
				break;
				
			case 2:
				intent = ContactsListActivity.getLaunchIntent(getContext());
				break;
				
			case 3:
				// For app 3, reading opens the events list while opening goes to the event screen.
				if (bRead)
					intent = EventsListActivity.getLaunchIntent(getContext());
				else
					intent = DejaLink.getEventActivityIntent(getContext());
				break;
				
			case 4:
				intent = TasksListActivity.getLaunchIntent(getContext());
				break;
				
			case 5:
				intent = MemosListActivity.getLaunchIntent(getContext());
				break;
				
			case 6:
				intent = ExpensesListActivity.getLaunchIntent(getContext());
				break;
				
			case 7:
				intent = HistoryListActivity.getLaunchIntent(getContext());
				break;
				
			case 8:
				intent = CategoryListActivity.getLaunchIntent(getContext());
				break;
				
			case 9:
				intent = TodayListActivity.getLaunchIntent(getContext());
				break;
				
			case 10:
				intent = AlarmAppListActivity.getLaunchIntent(getContext());
				break;
		}
		
		return intent;
	}

	private boolean processSnoozeCommand(VoiceCommand cCommand)
	{
		boolean bSuccess   = false;

		// Depends only on the alarm database being present; the command's contents are not used.
		if (App.AlarmDB != null)
		{
			App.AlarmDB.snoozeAll();
			bSuccess = true;
		}
		
		return bSuccess;
	}

	/** Merge cvMergeValues into cvRealValues. Values in cvMergeValues win. For contacts
	 *  (nType 1) the names are rebuilt and phones are matched to existing slots. */
	public boolean mergeValues(int nType, ContentValues cvRealValues, ContentValues cvMergeValues)
	{
		if (cvRealValues == null)
			return false;
		
		if (cvMergeValues == null)
			return false;

		// Find the keys of cvMergeValues that are missing or different in cvRealValues
		ArrayList<String> arKeyUpdates = getChangedKeys(cvRealValues, cvMergeValues);
		
		// Other record types take every merge value outright; only contacts get the field-by-field
		// treatment.
		if (nType != 1)
			cvRealValues.putAll(cvMergeValues);
		else
			updateMergedValues_Contact(cvRealValues, cvMergeValues, arKeyUpdates);
		
		return true;
	}
	
	/** Given two ContentValues objects, return the set of varriables that will be modified
	 *  from cvRealValues into cvMergeValues. */
	public ArrayList<String> getChangedKeys(ContentValues cvRealValues, ContentValues cvMergeValues)
	{
		if (cvRealValues == null)
			return null;
		
		if (cvMergeValues == null)
			return null;
		
		ArrayList<String> arKeyUpdates = new ArrayList<String>();

		// which values are changing becuase they are in cvMergeValues but are not in
		// cvRealValues or if they are different
		for (Map.Entry<String, Object> entry : cvMergeValues.valueSet()) 
		{
			// If it doesn't exist in the original values, it is definitely changing
			if (cvRealValues.containsKey(entry.getKey()) == false)
			{
				arKeyUpdates.add(entry.getKey());
				continue;
			}
			
			Object cvRealValue = cvRealValues.get(entry.getKey());
			
			// A null merge value only changes a non-null real value
			if (entry.getValue() == null)
			{
				if (cvRealValue != null)
					arKeyUpdates.add(entry.getKey());
			}
			else
			{
				// equals also compares boxed types, so an Integer 1 against a Long 1 counts as a
				// change.
				if (entry.getValue().equals(cvRealValue) == false)
					arKeyUpdates.add(entry.getKey());
			}
		}

		return arKeyUpdates;
	}
	
	// Apply the changed keys arKeyUpdates from cvMergeValues to cvRealValues, then
	// rebuild the name fields and the phone slots as needed.

	private void updateMergedValues_Contact(ContentValues cvRealValues, ContentValues cvMergeValues, ArrayList<String> arKeyUpdates)
	{
		ArrayList<String> arPhoneUpdates = new ArrayList<String>();
		boolean bFullNameUpdate = false;
		boolean bNameUpdate     = false;
		boolean bPhoneUpdate    = false;
		
		// Phone keys are collected and handled separately, everything else is merged directly
		for (String strKeyMerge : arKeyUpdates)
		{
			// For any values that we are going to update, we take that value from cvMergeValues so go ahead
			// and upper case it here
			upperKey(cvMergeValues, strKeyMerge);

			if (strKeyMerge.equalsIgnoreCase("fullName"))
				bFullNameUpdate = true;
			else if (strKeyMerge.equalsIgnoreCase("firstName") ||
				     strKeyMerge.equalsIgnoreCase("middleName") ||
					 strKeyMerge.equalsIgnoreCase("lastName") ||
					 strKeyMerge.equalsIgnoreCase("prefix") ||
					 strKeyMerge.equalsIgnoreCase("suffix"))
			{
				bNameUpdate = true;
			}

			// Phone keys are not merged one by one; only phoneValue keys drive the slot merge, and
			// a changed label alone still triggers compression below.
			if (strKeyMerge.startsWith("phoneValue") || strKeyMerge.startsWith("phoneLabel") || strKeyMerge.startsWith("phoneCustomLabel") )
			{
				if (strKeyMerge.startsWith("phoneValue"))
					arPhoneUpdates.add(strKeyMerge);
				
				bPhoneUpdate = true;
			}
			else
				mergeValue(strKeyMerge, cvRealValues, cvMergeValues);
		}
		
		// A new full name is split again and replaces all five name parts, including any parts
		// merged just before.
		if (bFullNameUpdate == true)
		{
			String[] strNameParts = ClxContacts.splitFullName(cvRealValues.getAsString("fullName"));
			
			String strCompany = cvRealValues.getAsString("companyName");

			cvRealValues.put("prefix",   strNameParts[0]);
			cvRealValues.put("firstName",   strNameParts[1]);
			cvRealValues.put("middleName",  strNameParts[2]);
			cvRealValues.put("lastName",    strNameParts[3]);
			cvRealValues.put("suffix",      strNameParts[4]);
			
			cvRealValues.put("displayText", ClxContacts.createFileAs(strNameParts[1], strNameParts[2], strNameParts[3], strCompany));
		}
		
		// Rebuilds the full name from the parts; when the full name also changed, the parts here
		// come from its split.
		if (bNameUpdate == true)
		{
			String strFirstName   = cvRealValues.getAsString("firstName");
			String strMiddleName  = cvRealValues.getAsString("middleName");
			String strLastName    = cvRealValues.getAsString("lastName");
			String strPrefix      = cvRealValues.getAsString("prefix");
			String strSuffix      = cvRealValues.getAsString("suffix");
			String strCompanyName = cvRealValues.getAsString("companyName");

			cvRealValues.put("fullName", ClxContacts.createFullName(strFirstName, strMiddleName, strLastName, strPrefix, strSuffix));
			cvRealValues.put("displayText", ClxContacts.createFileAs(strFirstName, strMiddleName, strLastName, strCompanyName));
		}
		
		// Phones are matched against existing numbers and labels before using an empty slot
		if (bPhoneUpdate == true)
		{
			for (String strKeyPhone: arPhoneUpdates)
			{
				try
				{
					// The slot number is read from the key suffix, so "phoneValue3" gives 3; a
					// non-numeric suffix is skipped.
					int nNumber = Integer.parseInt(strKeyPhone.substring("phoneValue".length()));

					mergePhoneValue(cvRealValues, cvMergeValues.getAsString(ClxContacts.getPhoneValue(nNumber)), cvMergeValues.getAsInteger(ClxContacts.getPhoneLabel(nNumber)) );
				}
				catch (NumberFormatException e) {}
			}
			
			// Move phones up to fill any empty slots
			compressPhones(cvRealValues);
		}
	}

	private void mergeValue(String strKey, ContentValues cvRealValues, ContentValues cvMergeValues)
	{
        if (cvMergeValues.containsKey(strKey))
        {
        	// ContentValues.put is overloaded by type, so the value is cast to its runtime type to
        	// keep that type in the real values; a key missing from the merge values is left
        	// alone.
        	Object objValue = cvMergeValues.get(strKey);

        	// Put the object into the correct data type of real values during the merge. Merging null will remove
            // the value.
        	if (objValue == null)
        		cvRealValues.remove(strKey);
        	else if (objValue instanceof String)
        		cvRealValues.put(strKey, (String)objValue);
        	else if (objValue instanceof Integer)
        		cvRealValues.put(strKey, (Integer)objValue);
        	else if (objValue instanceof Long)
        		cvRealValues.put(strKey, (Long)objValue);
        	else if (objValue instanceof Short)
        		cvRealValues.put(strKey, (Short)objValue);
        	else if (objValue instanceof Boolean)
        		cvRealValues.put(strKey, (Boolean)objValue);
        	else if (objValue instanceof Float)
        		cvRealValues.put(strKey, (Float)objValue);
        	else if (objValue instanceof Double)
        		cvRealValues.put(strKey, (Double)objValue);
        	else if (objValue instanceof Byte)
        		cvRealValues.put(strKey, (Byte)objValue);
        	else if (objValue instanceof byte[])
        		cvRealValues.put(strKey, (byte[])objValue);
        }		
	}

	private void mergePhoneValue(ContentValues cvRealValues, String strPhone, int nLabel)
	{
		int nMatchingValue = -1;
		int nMatchingLabel = -1;
		int nEmpty         = -1;
		
		// Scans all ten phone slots, noting the first slot with the same number, the first with
		// the same label and the first unused slot.
		for (int nIndex = 1; nIndex <= 10; nIndex++)
		{
			if (cvRealValues.containsKey(ClxContacts.getPhoneValue(nIndex)))
			{
				String strMatch = cvRealValues.getAsString(ClxContacts.getPhoneValue(nIndex));
				int    nLabelMatch = cvRealValues.getAsInteger(ClxContacts.getPhoneLabel(nIndex));
				
				// First slot with the same number
				if (nMatchingValue == -1 && strMatch != null && strMatch.equalsIgnoreCase(strPhone) )
					nMatchingValue = nIndex;
					
				// First slot with the same label
				if (nMatchingLabel == -1 && nLabelMatch == nLabel)
					nMatchingLabel = nIndex;
			}			
			else
			{
				// We prefer re-using the first empty location in the list
				if (nEmpty == -1)
					nEmpty = nIndex;
			}
		}
		
		// A number already present only gets its label updated; if slot 1 holds "555" with label
		// 3, merging "555" with label 2 changes slot 1's label to 2.
		if (nMatchingValue != -1)
		{
			cvRealValues.put(ClxContacts.getPhoneLabel(nMatchingValue), 		nLabel);
		}
		else if (nMatchingLabel != -1)
		{
			// A matching label with no number clears that slot's number, which compression can
			// later fill.
			if (nMatchingLabel != -1 && strPhone == null)
			{
				// If only the label type was set but no actual number was sent, just
				// clear the number of the matching label
				cvRealValues.put(ClxContacts.getPhoneValue(nMatchingLabel), 		(String) null);
			}
			else
			{
				// A new number goes into the first unused slot, even when another slot already has
				// the same label.
				cvRealValues.put(ClxContacts.getPhoneValue(nEmpty), 		strPhone);
				cvRealValues.put(ClxContacts.getPhoneLabel(nEmpty), 		nLabel);
			}			
		}
		else
		{
			cvRealValues.put(ClxContacts.getPhoneValue(nEmpty), 		strPhone);
			cvRealValues.put(ClxContacts.getPhoneLabel(nEmpty), 		nLabel);	
		}		
	}
	
	/** Work on cvRealValues so if a phone is blank in the middle of perfectly written
	 *  phone numbers it will be filled in. */
	private void compressPhones(ContentValues cvRealValues)
	{
		String strPhone = null;
		int    nLabel  = 0;
		
		int nIndex = 1;
		// Example: with slots 1 "A", 2 empty and 3 "B", slot 2 takes "B" and its label, slot 3 is
		// cleared with label 0, and at slot 3 the search finds nothing and ends.
		while (nIndex <= 10)
		{
			strPhone = null;
			if (cvRealValues.containsKey(ClxContacts.getPhoneValue(nIndex)) == true)
				strPhone = cvRealValues.getAsString(ClxContacts.getPhoneValue(nIndex));
			
			if (strPhone == null || strPhone.length() == 0 )
			{
				int nSearch = nIndex + 1;
				while (nSearch <= 10)
				{
					// Reading a missing key from ContentValues gives null, so slots that were
					// never set count as empty.
					strPhone = cvRealValues.getAsString(ClxContacts.getPhoneValue(nSearch));
					
					if (cvRealValues.containsKey(ClxContacts.getPhoneLabel(nSearch)) == true)
						nLabel = cvRealValues.getAsInteger(ClxContacts.getPhoneLabel(nSearch));
						
					// Something left, translate Search into this slot.
					if (strPhone != null && strPhone.length() > 0)
					{
						cvRealValues.put(ClxContacts.getPhoneValue(nIndex),    strPhone);
						cvRealValues.put(ClxContacts.getPhoneLabel(nIndex),    nLabel);
						cvRealValues.put(ClxContacts.getPhoneValue(nSearch),   (String)null);
						cvRealValues.put(ClxContacts.getPhoneLabel(nSearch),   (int) 0);
						break;
					}
					
					nSearch++;
				}
				
				// If we didn't copy from a later value into this one, there are no
				// more phones
				if (strPhone == null || strPhone.length() == 0)
					break;
			}

			nIndex++;
		}
	}
	
	private void upperKey(ContentValues cvValues, String strKey)
	{
		if (cvValues.containsKey(strKey) == false)
			return;
		
		Object objValue = cvValues.get(strKey);
		// Only non-empty strings change, and only their first character; other types and empty
		// strings are left as they are.
		if (objValue instanceof String && ((String)objValue).length() > 0)
		{
			String strText = (String)objValue;
			strText = strText.substring(0, 1).toUpperCase() + strText.substring(1);
			cvValues.put(strKey, strText);
		}
	}
	
	/** Strip the ordinal suffixes st, nd, rd and th that follow a digit in strDate. */
	static public String stripNumberParts(String strDate)
	{
		// Each suffix is removed only after a digit, so "22nd" becomes "22" while a word such as
		// "first" stays intact.
		strDate = stripNumberPart(strDate, "st");
		strDate = stripNumberPart(strDate, "nd");
		strDate = stripNumberPart(strDate, "rd");
		strDate = stripNumberPart(strDate, "th");
		
		return strDate;
	}
	
	/** Remove formattedSuffix wherever it follows a digit in strDate. Something like
	 *  "4th November 1974" will become "4 November 1974"*/
	static public String stripNumberPart(String strDate, String formattedSuffix)
	{
		if (strDate == null || strDate.length() == 0 )
			return strDate;

		if (formattedSuffix == null || formattedSuffix.length() == 0)
			return strDate;

		// Matching uses lower-cased copies, but the pieces are cut from the original, so "5TH"
		// becomes "5" and the case of the rest is kept.
		String strInvariantDate = strDate.toLowerCase();
		String strResult = "";
		String strInvariantMarker = formattedSuffix.toLowerCase();

		int nOffset = 0;
		int nStart  = 0;
		while (nOffset >= 0)
		{
			// The search starts after the current offset, so a match at index 0 is never taken; it
			// could not follow a digit anyway.
			nOffset = strInvariantDate.indexOf(strInvariantMarker, nOffset + 1);
					
			if (nOffset > 0 && Character.isDigit(strInvariantDate.charAt(nOffset - 1)) == true)
			{
				strResult += strDate.substring(nStart, nOffset);
				// After a removal, searching resumes at the end of the removed suffix; the loop
				// ends when indexOf finds no more matches.
				nStart    = nOffset + strInvariantMarker.length();
				nOffset   = nStart;
			}
		}

		// Appends everything after the last removed suffix, or the whole string when nothing was
		// removed.
		strResult += strDate.substring(nStart);
		
		return strResult;
	}

	/** Class that holds a type ID and Name */
	private static class HistoryTypeInfo
	{
		/**
		 * Holds the type index passed in by getHistoryTypes, which is written to the history
		 * "type" column.
		 */
		public long ID      = 0;
		public String Name  = null;
		
		public HistoryTypeInfo()
		{
		}
		
		public HistoryTypeInfo(long lID, String strName)
		{
			ID    = lID;
			Name  = strName;
		}
	}

}
