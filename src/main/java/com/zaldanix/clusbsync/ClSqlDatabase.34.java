package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Utility class for access to the SQLite database.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
	/**
	 * The helper to handle building, opening and managing the SQLite database
	 */
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	/**
	 * The Context to use with this database.
	 */
	private Context mContext = null;
    
	/**
	 * The last structure used with a query call, useful for debugging queries
	 */
	public QueryInfo m_cLastQueryInfo = null;

	/**
	 * Currency settings for one expense currency. Symbol and Digits are passed to
	 * Expenses.getFormattedCurrency when an amount is shown.
	 */
	public static class ExpenseCurrencyInfo
	{
		public long ID = 0L;
		public String Symbol = null;
		public int Digits = 0;
		public boolean ReadOnly = false;
	}
	
	/**
	 * Builds a plain-text summary of one contact: a heading line, then one line per field, then
	 * the note. Returns null when the contact cannot be read or has no row. Column numbers are
	 * fixed positions in the cursor from getContact and must match its projection.
	 */
	public String contactToString(long lID)
	{
		String strRet = null;
		Cursor cContact = null;
		String strTemp = null;
		String strNote = null;
		ArrayList<String> listString = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		// The custom field loop reads labels 0 to 8, so this list must hold at least nine entries.
		ArrayList<String>listLabels = getContactUserLabels();
		Date dateTemp = null;
		
		cContact = getContact(lID);
		if(cContact != null)
		{
			if(cContact.moveToFirst())
			{
				strNote = cContact.getString(79);
				if(strNote != null)
					strNote = strNote.trim();
				
				// Birthday and anniversary are parsed from stored strings. A value that does not
				// convert gives null, and that line carries no date.
				dateTemp = CL_Tables.ClxContacts.convertBirthdayAnniversary(cContact.getString(105));
				if(dateTemp != null)
				{
					cal.setTime(dateTemp);
					strTemp = ContactViewActivity.dateToYearString(cal,false,mContext);
				}
				else
					strTemp = null;
				String strBirthday = strTemp;
				
				dateTemp = CL_Tables.ClxContacts.convertBirthdayAnniversary(cContact.getString(106));
				if(dateTemp != null)
				{
					cal.setTime(dateTemp);
					strTemp = ContactViewActivity.dateToYearString(cal,true,mContext);
				}
				else
					strTemp = null;
				String strAnniversary = strTemp;
								
				listString.add(mContext.getString(R.string.Contacts));

				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_name),cContact.getString(102)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_company),cContact.getString(77)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_jobtitle),cContact.getString(78)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_department),cContact.getString(138)));
				
				// Emails
				for(int n = 1; n <= 3; n++)
					listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_email),cContact.getString(CL_Tables.ClxContacts.getEmailValueCol(n))));

				// Phones
				for(int n = 1; n <= 10; n++)					
					listString.add(fieldToDisplayString(
							ContactViewActivity.getPhoneLabel(cContact.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(n)),null, mContext),
							cContact.getString(CL_Tables.ClxContacts.getPhoneValueCol(n))));
	
				// Web Pages
				for(int n = 1; n <= 3; n++)
					listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_url),cContact.getString(CL_Tables.ClxContacts.getURLURLCol(n))));

				// Address
				for(int n = 1; n <= 3; n++)					
					listString.add(fieldToDisplayString(
							ContactViewActivity.getAddressLabel(cContact.getInt(CL_Tables.ClxContacts.getAddressLabelCol(n)), mContext),
							cContact.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(n))));
	
				// Custom
				for(int n = 1; n <= 9; n++)
					listString.add(fieldToDisplayString(listLabels.get(n-1),cContact.getString(CL_Tables.ClxContacts.getCustomValueCol(n))));

				// IM
				for(int n = 1; n <= 3; n++)					
					listString.add(fieldToDisplayString(
							ContactViewActivity.getIMChatLabel(cContact.getInt(CL_Tables.ClxContacts.getIMServiceProtocolCol(n)), null, mContext),
							cContact.getString(CL_Tables.ClxContacts.getIMValueCol(n))));
	
				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_birthday),strBirthday));
				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_anniversary),strAnniversary));
				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_spouse),cContact.getString(107)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.label_contact_children),cContact.getString(104)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.categories),CL_Tables.Categories.getFriendlyName(cContact.getString(127))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info),CL_Tables.Categories.getFriendlyName(cContact.getString(135))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_private),(cContact.getInt(128) == 1) ? mContext.getString(R.string.Yes) : mContext.getString(R.string.No)));

				if(strNote != null && strNote.length() > 0)
					listString.add(mContext.getString(R.string.note) + ":\n" + strNote);

				// Joins only non-null, non-empty lines with "\n", so there is no leading, trailing
				// or doubled newline. A record whose lines are all empty would still give at least
				// the heading.
				strRet = "";
				for(String str : listString)
				{
					if(str != null && str.length() > 0)
					{
						if(strRet.length() > 0)
							strRet = strRet + "\n";
						strRet = strRet + str;
					}
				}
			}
			// Closed whether or not a row was found.
			cContact.close();
		}
		return strRet;
	}

	/**
	 * Builds a plain-text summary of one calendar event, using the same layout and null rules as
	 * contactToString.
	 */
	public String eventToString(long lID)
	{
		String strRet = null;
		Cursor cEvent = null;
		String strTemp = null;
		String strStartDate = null;
		String strEndDate = null;
		String strAllDay = null;
		String strTimezone = null;
		String strBusyStatus = null;
		String strReminderTime = null;
		String strRecurrenceText = null;
		String strComplete = null;
		long lTemp = 0;
		ArrayList<String> listString = new ArrayList<String>();

		TimeZone timeZone = TimeZone.getDefault();
		RecurringHelper recurringHelper = null;
		
		cEvent = getEvent(lID);
		if(cEvent != null)
		{
			if(cEvent.moveToFirst())
			{
				// Complete
				lTemp = cEvent.getLong(36);
				if(lTemp == 1)
					strComplete = mContext.getString(R.string.Yes);
				else
					strComplete = mContext.getString(R.string.No);
				
				// Start date & time
				lTemp = cEvent.getLong(3);
				// A stored time of 0 means no date, and the Start line is then left without a
				// value.
				if(lTemp != 0)
				{
					strStartDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lTemp) + " " + 
							ClxSimpleDateFormat.getTimeFormat(mContext).format(lTemp);
				}
				else
					strStartDate = null;
				
				// End date & time
				lTemp = cEvent.getLong(4);
				if(lTemp != 0)
				{
					strEndDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lTemp) + " " + 
							ClxSimpleDateFormat.getTimeFormat(mContext).format(lTemp);
				}
				else
					strEndDate = null;

				// All Day
				if(cEvent.getInt(5) == 1)
					strAllDay = mContext.getString(R.string.Yes);
				else
					strAllDay = mContext.getString(R.string.No);
				
				// Timezone
				strTimezone = cEvent.getString(14);
				// A null or empty stored zone keeps the device default. A non-empty ID that Java
				// does not recognise gives GMT, not an error.
				if(strTimezone != null && strTimezone.length() > 0)
					timeZone = TimeZone.getTimeZone(strTimezone);
				strTimezone = timeZone.getDisplayName();
				
				// Reminder Time
				lTemp = cEvent.getInt(6);
				// A reminder value of -1 means no reminder, so no alarm text is built. Any other
				// value is passed on as an int duration.
				if(lTemp != -1)
					strReminderTime = Utility.getDuration(mContext, (int)lTemp);
				else
					strReminderTime = null;

				strTemp = cEvent.getString(17);
				if(strTemp != null)
					strTemp = strTemp.trim();
				
				strRecurrenceText = cEvent.getString(11);
				if(strRecurrenceText != null && strRecurrenceText.length() > 0)
				{
					// Event recurrence text is anchored on the start time (column 3). Tasks anchor
					// theirs on the due date instead.
					recurringHelper = new RecurringHelper(strRecurrenceText,cEvent.getLong(3));
					strRecurrenceText = recurringHelper.getDisplayText(mContext);
				}
				else
					strRecurrenceText = null;
				
				// Busy status codes 0 to 4 each map to a label. Any other value leaves
				// strBusyStatus null.
				switch(cEvent.getInt(37))
				{
				case 0:
					strBusyStatus = mContext.getString(R.string.status_free);
					break;
				case 1:
					strBusyStatus = mContext.getString(R.string.status_tentative);
					break;
				case 2:
					strBusyStatus = mContext.getString(R.string.status_busy);
					break;
				case 3:
					strBusyStatus = mContext.getString(R.string.status_outofoffice);
					break;
				case 4:
					strBusyStatus = mContext.getString(R.string.status_working_elsewhere);
					break;
				}
				
				listString.add(mContext.getString(R.string.calendar));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Subject),cEvent.getString(1)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Priority),null));
				listString.add(fieldToDisplayString(mContext.getString(R.string.action_complete),strComplete));
				listString.add(fieldToDisplayString(mContext.getString(R.string.categories),CL_Tables.Categories.getFriendlyName(cEvent.getString(21))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_startdate),strStartDate));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_enddate),strEndDate));
				listString.add(fieldToDisplayString(mContext.getString(R.string.all_day),strAllDay));
				listString.add(fieldToDisplayString(mContext.getString(R.string.timezone),strTimezone));
				listString.add(fieldToDisplayString(mContext.getString(R.string.alarm),strReminderTime));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Recurrence),strRecurrenceText));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info),CL_Tables.Categories.getFriendlyName(cEvent.getString(23))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Location),cEvent.getString(18)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_private),(cEvent.getInt(24) == 1) ? mContext.getString(R.string.Yes) : mContext.getString(R.string.No)));

				if(strTemp != null && strTemp.length() > 0)
					listString.add(mContext.getString(R.string.note) + ":\n" + strTemp);
								
				strRet = "";
				for(String str : listString)
				{
					if(str != null && str.length() > 0)
					{
						if(strRet.length() > 0)
							strRet = strRet + "\n";
						strRet = strRet + str;
					}
				}
			}
			cEvent.close();
		}
		return strRet;
	}

	/**
	 * Builds a plain-text summary of one task, using the same layout and null rules as
	 * contactToString.
	 */
	public String taskToString(long lID)
	{
		String strRet = null;
		Cursor cTask = null;
		String strTemp = null;
		ArrayList<String> listString = new ArrayList<String>();
		long lTemp = 0;

		cTask = getTask(lID);
		if(cTask != null)
		{
			if(cTask.moveToFirst())
			{
				// Priority
				String strPriorityText = null;				
				// Priority style 2 shows the free-text priority in column 12. Style 1 shows the
				// raw number. Any other style maps 1 to High, 2 to Normal and every other value,
				// including 0, to Low.
				long lStyle = CL_Tables.Tasks.getPriorityStyle();
				if(lStyle == 2L)
					strPriorityText = cTask.getString(12);
				else
				{
					int iPriority = cTask.getInt(3);
					if(lStyle == 1L)
						strPriorityText = Integer.toString(iPriority);
					else
					{
						switch(iPriority)
						{
						case 1:
							strPriorityText = mContext.getString(R.string.High);
							break;
						case 2:
							strPriorityText = mContext.getString(R.string.Normal);
							break;						
						default:
							strPriorityText = mContext.getString(R.string.Low);
							break;
						}
					}
				}

				// Complete
				String strComplete = null;
				// A complete flag of 1 shows the completed label. Otherwise the percent column is
				// shown, e.g. 40 becomes "40%".
				lTemp = cTask.getLong(5);
				if(lTemp == 1)
					strComplete = mContext.getString(R.string.task_completed);
				else
					strComplete = cTask.getLong(11) + "%";
				
				// Start Date
				lTemp = cTask.getLong(13);
				String strStartDate = null;
				// Start, due and reminder times of 0 mean unset. Start and due show a date only,
				// while the reminder also shows the time.
				if(lTemp != 0)
				{
					strStartDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lTemp);
				}
				
				// Due Date
				lTemp = cTask.getLong(4);
				String strDueDate = null;
				if(lTemp != 0)
				{
					strDueDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lTemp);
				}

				// Reminder
				lTemp = cTask.getLong(8);
				String strReminder = null;
				if(lTemp != 0)
				{
					strReminder = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lTemp) + " " + 
							ClxSimpleDateFormat.getTimeFormat(mContext).format(lTemp);
				}

				// Note
				strTemp = cTask.getString(6);
				if(strTemp != null)
					strTemp = strTemp.trim();
				
				// Recurrence
				String strRecurrenceText = cTask.getString(21);
				if(strRecurrenceText != null && strRecurrenceText.length() > 0)
				{
					// Task recurrence is anchored on the due date (column 4), not the start date
					// (column 13).
					RecurringHelper recurringHelper = new RecurringHelper(strRecurrenceText,cTask.getLong(4));
					strRecurrenceText = recurringHelper.getDisplayText(mContext);
				}
				else
					strRecurrenceText = null;
				
				listString.add(mContext.getString(R.string.Tasks));

				listString.add(fieldToDisplayString(mContext.getString(R.string.Subject),cTask.getString(1)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Priority),strPriorityText));
				listString.add(fieldToDisplayString(mContext.getString(R.string.action_complete),strComplete));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_status),cTask.getString(10)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.categories),CL_Tables.Categories.getFriendlyName(cTask.getString(9))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_startdate),strStartDate));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Due_Date),strDueDate));
				listString.add(fieldToDisplayString(mContext.getString(R.string.alarm),strReminder));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Recurrence),strRecurrenceText));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info),CL_Tables.Categories.getFriendlyName(cTask.getString(16))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Location),cTask.getString(7)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_project),cTask.getString(20)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_private),(cTask.getInt(14) == 1) ? mContext.getString(R.string.Yes) : mContext.getString(R.string.No)));

				if(strTemp != null && strTemp.length() > 0)
					listString.add(mContext.getString(R.string.note) + ":\n" + strTemp);

				strRet = "";
				for(String str : listString)
				{
					if(str != null && str.length() > 0)
					{
						if(strRet.length() > 0)
							strRet = strRet + "\n";
						strRet = strRet + str;
					}
				}
			}
			cTask.close();
		}
		return strRet;
	}

	/**
	 * Builds a plain-text summary of one memo: subject, categories, linking info, private flag and
	 * note.
	 */
	public String memoToString(long lID)
	{
		String strRet = null;
		Cursor cMemo = null;
		String strTemp = null;
		ArrayList<String> listString = new ArrayList<String>();

		cMemo = getMemo(lID);
		if(cMemo != null)
		{
			if(cMemo.moveToFirst())
			{
				strTemp = cMemo.getString(9);
				if(strTemp != null)
					strTemp = strTemp.trim();
				
				listString.add(mContext.getString(R.string.Memos));
				
				listString.add(fieldToDisplayString(mContext.getString(R.string.Subject),cMemo.getString(1)));

				listString.add(fieldToDisplayString(mContext.getString(R.string.categories),CL_Tables.Categories.getFriendlyName(cMemo.getString(4))));				
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info),CL_Tables.Categories.getFriendlyName(cMemo.getString(11))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_private),(cMemo.getInt(5) == 1) ? mContext.getString(R.string.Yes) : mContext.getString(R.string.No)));

				if(strTemp != null && strTemp.length() > 0)
					listString.add(mContext.getString(R.string.note) + ":\n" + strTemp);

				strRet = "";
				for(String str : listString)
				{
					if(str != null && str.length() > 0)
					{
						if(strRet.length() > 0)
							strRet = strRet + "\n";
						strRet = strRet + str;
					}
				}
			}
			cMemo.close();
		}
		return strRet;
	}

	/**
	 * Builds a plain-text summary of one expense, using the same layout and null rules as
	 * contactToString.
	 */
	public String expenseToString(long lID)
	{
		String strRet = null;
		Cursor cExpense = null;
		String strTemp = null;
		ArrayList<String> listString = new ArrayList<String>();
		long lTemp = 0;
		HashMap<Long,ClSqlDatabase.ExpenseCurrencyInfo>mapCurrencyInfo = getExpenseCurrencyInfoMap();
		ExpenseCurrencyInfo currencyInfo = null;
		int iPaymentMethod = 0;
		int iType = 0;
		long lCurrencyID = 0;
		long lAmount = 0;
		
		cExpense = getExpense(lID);
		if(cExpense != null)
		{
			if(cExpense.moveToFirst())
			{
				// Time
				String strTime = null;				
				lTemp = cExpense.getLong(8);
				// A time of 0 leaves the Date line without a value.
				if(lTemp != 0)
					strTime = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lTemp) + " " + ClxSimpleDateFormat.getTimeFormat(mContext).format(lTemp);

				// Details
				strTemp = cExpense.getString(7);
				if(strTemp != null)
					strTemp = strTemp.trim();
				
				// Currency
				lCurrencyID = cExpense.getLong(11);
				
				// Amount
				lAmount = cExpense.getLong(6);
				
				// Payment
				iPaymentMethod = cExpense.getInt(10);
				
				iType = cExpense.getInt(9);
				
				// The currency ID is looked up in a map built once per call. If the ID has no
				// entry, the Amount line is left out rather than shown unformatted.
				currencyInfo = mapCurrencyInfo.get(lCurrencyID);
								
				listString.add(mContext.getString(R.string.app_name_Expense));
				listString.add(fieldToDisplayString(mContext.getString(R.string.ExpensePayment),getExpenseTypeName(iType)));
				if(currencyInfo != null)
					listString.add(fieldToDisplayString(mContext.getString(R.string.Amount),Expenses.getFormattedCurrency(currencyInfo.Symbol, currencyInfo.Digits, lAmount)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.ExpenseVendor),cExpense.getString(13)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.ExpensePayment),Expenses.getMethodName(iPaymentMethod)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Date),strTime));

				listString.add(fieldToDisplayString(mContext.getString(R.string.categories),CL_Tables.Categories.getFriendlyName(cExpense.getString(2))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Location),cExpense.getString(12)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info),CL_Tables.Categories.getFriendlyName(cExpense.getString(15))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_private),(cExpense.getInt(5) == 1) ? mContext.getString(R.string.Yes) : mContext.getString(R.string.No)));

				if(strTemp != null && strTemp.length() > 0)
					listString.add(mContext.getString(R.string.note) + ":\n" + strTemp);

				strRet = "";
				for(String str : listString)
				{
					if(str != null && str.length() > 0)
					{
						if(strRet.length() > 0)
							strRet = strRet + "\n";
						strRet = strRet + str;
					}
				}
			}
			cExpense.close();
		}
		return strRet;
	}
	
	/**
	 * Builds a plain-text summary of one journal entry, read through History.getRecord rather than
	 * a method of this class.
	 */
	public String historyToString(long lID)
	{
		String strRet = null;
		Cursor cHistory = null;
		String strTemp = null;
		ArrayList<String> listString = new ArrayList<String>();
		long lTemp = 0;
		
		cHistory = History.getRecord(lID);
		if(cHistory != null)
		{
			if(cHistory.moveToFirst())
			{
				String strTime = null;
				int iDurationMin = 0;
				
				strTemp = cHistory.getString(10);
				if(strTemp != null)
					strTemp = strTemp.trim();
				
				int iType = cHistory.getInt(11);
				// Duration is stored in whole minutes and is always passed to Utility.getDuration,
				// even when it is 0.
				iDurationMin = cHistory.getInt(7);
				
				// Start time
				lTemp = cHistory.getLong(6);
				if(lTemp != 0)
					strTime = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lTemp) + " " + ClxSimpleDateFormat.getTimeFormat(mContext).format(lTemp);
				
				listString.add(mContext.getString(R.string.app_name_Journal));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_type),History.getType(mContext, iType)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Subject),cHistory.getString(9)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.Date),strTime));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_duration),Utility.getDuration(mContext, iDurationMin)));
				listString.add(fieldToDisplayString(mContext.getString(R.string.categories),CL_Tables.Categories.getFriendlyName(cHistory.getString(3))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info),CL_Tables.Categories.getFriendlyName(cHistory.getString(13))));
				listString.add(fieldToDisplayString(mContext.getString(R.string.field_private),(cHistory.getInt(8) == 1) ? mContext.getString(R.string.Yes) : mContext.getString(R.string.No)));

				if(strTemp != null && strTemp.length() > 0)
					listString.add(mContext.getString(R.string.note) + ":\n" + strTemp);

				strRet = "";
				for(String str : listString)
				{
					if(str != null && str.length() > 0)
					{
						if(strRet.length() > 0)
							strRet = strRet + "\n";
						strRet = strRet + str;
					}
				}
			}
			cHistory.close();
		}
		return strRet;
	}

	/**
	 * Retrieve the autocomplete table's cursor
	 * 
	 * @param Columns		columns to return
	 * @param strWhere		criteria to be met
	 * @param Args			replacement arguments for criteria
	 * @param strOrderBy	return order by
	 * 
	 * @return table cursor
	 */
	public Cursor getAutocomplete(String[] Columns, String strWhere, String[] Args, String strOrderBy)
	{
		Cursor cAutocomplete = null;
		
		try
		{
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("autocomplete");
			
			// Recorded before the query runs, so after a failure it still describes the query that
			// failed.
			m_cLastQueryInfo = new QueryInfo("autocomplete",Columns,strWhere,Args,strOrderBy);
			// The caller owns the returned cursor and must close it.
			cAutocomplete = qb.query(mySqlDatabaseHelper, Columns, strWhere, Args, null, null, strOrderBy);
		}
		catch(Exception e)
		{
			// Any exception is logged and turned into a null return, so callers must check for
			// null.
			Log.e("ClSqlDatabase", "getAutocomplete()", e);
			cAutocomplete = null;
		}
		return cAutocomplete;
	}

	/**
	 * Builds the filter from whichever inputs are set. A field ID of 0 means any field, and a null
	 * or empty value means any value. With neither set the WHERE is empty, so every row is
	 * returned, sorted by value. Example: field 5 and "ab" give "fieldID=? AND value LIKE ?" with
	 * args {"5", "%ab%"}.
	 */
	public Cursor getAutocompleteForFieldID(long lFieldID, String strValue)
	{
		String strWhere = "";
		ArrayList<String> listArgs = new ArrayList<String>();

		if(lFieldID != 0)
		{
			if(strWhere.length() > 0)
				strWhere = strWhere + " AND ";
			strWhere = strWhere + "fieldID=?";
			listArgs.add(Long.toString(lFieldID));
		}

		if(strValue != null && strValue.length() > 0)
		{
			if(strWhere.length() > 0)
				strWhere = strWhere + " AND ";
			strWhere = strWhere + "value LIKE ?";
			// Matches the value anywhere in the text. A % or _ inside strValue also acts as a LIKE
			// wildcard.
			listArgs.add("%" + strValue + "%");
		}
		
		return getAutocomplete(CL_Tables.Autocomplete.FIELDS_ALL, strWhere, 
				(String[])listArgs.toArray(new String[listArgs.size()]), "value");
	}
	
	/**
	 * Stores a value for a field unless the exact same fieldID and value pair is already present.
	 * Null or empty values are ignored, and unlike the lookup a field ID of 0 is stored as is.
	 */
	public void addAutocomplete(long lFieldID, String strValue)
	{
		Cursor cExists = null;
		ArrayList<String> listArgs = new ArrayList<String>();
		boolean bExists = false;
		
		if(strValue == null || strValue.length() < 1)
			return;
		
		try
		{
			listArgs.add(Long.toString(lFieldID));
			String strWhere = "fieldID=?";
			strWhere = strWhere + " AND " + "value=?";
			listArgs.add(strValue);
			
			cExists = getAutocomplete(CL_Tables.Autocomplete.FIELDS_ALL, strWhere, 
					(String[])listArgs.toArray(new String[listArgs.size()]), null);
			if(cExists != null)
			{
				// Any row at all counts as a match, and the cursor is closed before the insert.
				if(cExists.moveToFirst())
					bExists = true;
				cExists.close();
				cExists = null;
			}
			
			if(!bExists)
			{
				ContentValues values = new ContentValues();
				values.put("fieldID", lFieldID);
				values.put("value", strValue);
				insertAutocomplete(values);
			}
		}
		catch(Exception e)
		{
			// Failures are logged only, so the caller cannot tell whether the value was stored.
			Log.e("ClSqlDatabase", "addAutocomplete()", e);
		}
	}
}
