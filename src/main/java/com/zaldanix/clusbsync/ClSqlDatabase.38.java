package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Suppresses the lint hint that prefers sparse arrays over HashMap with Long keys.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
   private Context mContext = null;
   
	// Structure to hold all currency information
	public static class ExpenseCurrencyInfo
	{
		public long ID = 0;
		public String Symbol = null;
		public int Digits = 0;
		public boolean ReadOnly = false;
	}
	
	// Container for category information
	public static class CategoryInfo 
	{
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
		
		// used by the UI to display a "checked" category
		public boolean m_bChecked = false;
		  
		public boolean m_bIsContact = true;
		public boolean m_bIsCalendar = true;
		public boolean m_bIsTask = true;
		public boolean m_bIsMemo = true;
		public boolean m_bIsExpense = true;
		public boolean m_bIsHistory = true;
		public boolean m_bPrivate = false;
		public long m_lRingtoneID = 0;
		public String m_sEventAlarmID = null;
		public String m_sTaskAlarmID = null;

      /**
       * Override so we can add this object to an ArrayAdapter return
       * the m_sName field on the toString() command
       */
      @Override
		public String toString()
		{
         // Returns null when no name has been set.
         return(m_sName);
		}
	}
	
   /**
    * Builds a string of the fields in the Expense to be spoken by the Phone.
    * Will look up things like Expense Method and Currency
    * 
    * @param lExpenseID ID of Expense to return
    * @return ArrayList<String> strings to speak
    */
   public ArrayList<String> getTTSForExpense(long lExpenseID)
   {
      ArrayList<String> alText = new ArrayList<String>();
      ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
      ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext(), false);      
      Cursor expense = getExpense(lExpenseID);
      String sPayee;
      String sDetail;
      String sCategories;
      String sLinkingInfo;
      long lMethod;
      long lAmount;
      long longDate;
      String sNotes;
      long lDate;
      String sLocation;
      long lCurrency;
      HashMap<Long, ExpenseCurrencyInfo> hashExpenseCurrencyInfo = null;
      ExpenseCurrencyInfo expenseCurrencyInfo = null;
      
      // If the record is missing, an empty list is returned. The cursor is closed whenever it was
      // obtained.
      if(expense != null)
      {
         if(expense.moveToFirst()==true)
         {
            // Payee
            sPayee = expense.getString(13);
            if(sPayee != null && sPayee.length() > 0)
               alText.add(sPayee);
               
            sDetail = expense.getString(17);
            if(sDetail != null && sDetail.length() > 0)
               alText.add(sDetail);
               
            // Read Amount like expense account quicklist
            lAmount = expense.getLong(6);
            // A zero amount is not spoken. When the currency ID has no entry in the currency map,
            // the amount adds nothing to the list.
            if(lAmount != 0)
            {
               lCurrency = expense.getLong(11);
               hashExpenseCurrencyInfo = getExpenseCurrencyInfoMap();
               if(hashExpenseCurrencyInfo != null)
                  expenseCurrencyInfo = hashExpenseCurrencyInfo.get(lCurrency);

               if(expenseCurrencyInfo != null)
                  alText.add(Expenses.getFormattedCurrency(expenseCurrencyInfo.Symbol,expenseCurrencyInfo.Digits,lAmount));
               else 
                  Long.toString(lAmount);
            }
            
            // Read Payment method
            lMethod = expense.getLong(10);
            if(lMethod != 0)
            {
               String sMethod = Expenses.getMethodName(lMethod);
               alText.add(mContext.getString(R.string.ExpensePayment) + ", " + sMethod);
            }
               
            // Date and Time
            longDate = expense.getLong(8);
            if(longDate != 0)
            {
               lDate = longDate;
               String sDate = dateFormat.format(lDate);
               sDate += " ";
               sDate += timeFormat.format(lDate);
               alText.add(mContext.getString(R.string.Date) + ", " + sDate); 
            }
            
            // Categories
            sCategories = expense.getString(2);
            if(sCategories != null && sCategories.length() > 0)
            {
               // Strips leading and trailing separators, then joins the remaining entries with
               // commas. For example, ";A;B;" is spoken as "A, B".
               while(sCategories.startsWith(";"))
                  sCategories = sCategories.substring(1);
                  
               while(sCategories.endsWith(";"))
                  sCategories = sCategories.substring(0, sCategories.length()-1);
                  
               sCategories = sCategories.replace(";", ", ");
               alText.add(mContext.getString(R.string.categories) + ", " + sCategories);
            }
				
				// Location
				sLocation = expense.getString(12);
				if(sLocation != null && sLocation.length() > 0)
				{
					alText.add(mContext.getString(R.string.Location) + ", " + sLocation);
				}
				
				// Linking information
				sLinkingInfo = expense.getString(15);
				if(sLinkingInfo != null && sLinkingInfo.length() > 0)
				{
					while(sLinkingInfo.startsWith(";"))
						sLinkingInfo = sLinkingInfo.substring(1);
					
					while(sLinkingInfo.endsWith(";"))
						sLinkingInfo = sLinkingInfo.substring(0,sLinkingInfo.length()-1);
						
					sLinkingInfo = sLinkingInfo.replace(";", ", ");
					alText.add(mContext.getString(R.string.field_linking_info) + ", " + sLinkingInfo);
				}

            // Notes
            sNotes = expense.getString(7);
            if(sNotes != null && sNotes.length() > 0)
            {
               // Split the notes into sentences
         	   ArrayList<String> alNotes = TTSHelper.splitTextIntoSentences(sNotes);
         	   if(alNotes != null && alNotes.size() > 0)
         	   {
                  // Only the first sentence gets the "note" label, so the label is spoken once
                  // before all the notes.
                  alNotes.set(0, mContext.getString(R.string.note) + ", " + alNotes.get(0));
         	      alText.addAll(alNotes);
         	   }
            }
         }
         expense.close();
      }

      return(alText);
   }
   
   /**
    * Builds a string of the fields in the History entry to be spoken by the Phone.
    * 
    * @param lHistoryID ID of History entry to return
    * @return ArrayList<String> strings to speak
    */
   public ArrayList<String> getTTSForHistory(long lHistoryID)
   {
      ArrayList<String> alText = new ArrayList<String>();
      ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
      ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext(), false);      
      Cursor history = History.getRecord(lHistoryID);
      String sSubject;
      String sCategories;
      String sLinkingInfo;
      String sNotes;
      int iType;
      String sType;
      long longStartDate;
      long longDuration;
      String sDateStart;
      String sDuration;
      
      if(history != null)
      {
         if(history.moveToFirst()==true)
         {
            // Subject
         	sSubject = history.getString(9);
            if(sSubject != null && sSubject.length() > 0)
               alText.add(sSubject);
               
            // Type
            iType = history.getInt(11);
            sType = History.getType(getContext(), iType);
            // The type is always spoken, even when the subject and other fields are empty.
            alText.add(mContext.getString(R.string.field_type) + ", " + sType);
            
            // Start Date and Time
            longStartDate = history.getLong(6);
            if(longStartDate != 0)
            {
               sDateStart = dateFormat.format(longStartDate);
               sDateStart += " ";
               sDateStart += timeFormat.format(longStartDate);
               alText.add(mContext.getString(R.string.Date) + ", " + sDateStart); 
            }
           
            // Duration
            longDuration = history.getLong(7);
            if(longDuration != 0)
            {
               // The duration is narrowed to int before formatting.
               sDuration = Utility.getDuration(getContext(), (int)longDuration);
               alText.add(mContext.getString(R.string.field_duration) + ", " + sDuration); 
            }
        
            // Categories
            sCategories = history.getString(3);
            if(sCategories != null && sCategories.length() > 0)
            {
               while(sCategories.startsWith(";"))
                  sCategories = sCategories.substring(1);
                  
               while(sCategories.endsWith(";"))
                  sCategories = sCategories.substring(0, sCategories.length()-1);
                  
               sCategories = sCategories.replace(";", ", ");
               alText.add(mContext.getString(R.string.categories) + ", " + sCategories);
            }
			
				// Linking information
				sLinkingInfo = history.getString(13);
				if(sLinkingInfo != null && sLinkingInfo.length() > 0)
				{
					while(sLinkingInfo.startsWith(";"))
						sLinkingInfo = sLinkingInfo.substring(1);
					
					while(sLinkingInfo.endsWith(";"))
						sLinkingInfo = sLinkingInfo.substring(0,sLinkingInfo.length()-1);
						
					sLinkingInfo = sLinkingInfo.replace(";", ", ");
					alText.add(mContext.getString(R.string.field_linking_info) + ", " + sLinkingInfo);
				}
            
            // Notes
            sNotes = history.getString(10);
            if(sNotes != null && sNotes.length() > 0)
            {
               // Split the notes into sentences
         	   ArrayList<String> alNotes = TTSHelper.splitTextIntoSentences(sNotes);
         	   if(alNotes != null && alNotes.size() > 0)
         	   {
                  alNotes.set(0, mContext.getString(R.string.note) + ", " + alNotes.get(0));
					   alText.addAll(alNotes);
         	   }
            }
         }
         history.close();
      }

      return(alText);
   }
   
   /**
    * Updates any preferences that the alarm database uses in the App
    * 
    * @param clDB alarm database to update
    */
   public void updateAlarmDBPrefs(AlarmDatabase clDB)
   {
   	if(clDB == null)
   		return;
   	
   	if(CL_Tables.CLPreferences.m_hashDefaults == null)
   		return;
   	
   	Log.d("ClSqlDatabase", "updateAlarmDBPrefs()");
   	String sPref;
		HashMap<String, Boolean> hashSettings = App.getAlarmSettingStorableHash();
		Iterator<?> iter = null;
		
		if(hashSettings != null)
			iter = hashSettings.keySet().iterator();
		
		if(iter != null)
		{
			while(iter.hasNext() == true)
			{
				sPref = (String)iter.next();
				// Only settings that are both storable for alarms and listed in the defaults are
				// copied.
				if(sPref != null && CL_Tables.CLPreferences.m_hashDefaults.containsKey(sPref) == true)
				{
					Object type = CL_Tables.CLPreferences.m_hashDefaults.get(sPref);
					if(type != null)
					{
						// The type of the default value decides the storage. Long, Integer and
						// Boolean defaults are copied as longs, and everything else as strings.
						if(type instanceof Long || type instanceof Integer || type instanceof Boolean)
						{
							clDB.setPrefLong(sPref, getPrefLong(sPref));
						}
						else
						{
							clDB.setPrefStr(sPref, getPrefStr(sPref));
						}
					}
				}
			}
		}
   }
   
   /**
    * Returns what time the alarm for this internal calendar event should be for,
    * or if it should be none
    * 
    * @param lStartTime calendar events default start time
    * @param lAlarmOffset minutes before the calendar event we should set off its reminder
    * @param bAllDay is this is an untimed event
    * @return time the reminder/alarm should fire
    */
   public static long getInternalEventAlarmTime(long lStartTime, long lAlarmOffset, boolean bAllDay)
   {
   	long lAlarmTime = 0;
   	Calendar clEventDateStart = null;
   	Calendar clNow = null;
   	long lOffsetMilliseconds = 0;
   	
		clNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		clEventDateStart = Calendar.getInstance(TimeZone.getDefault());
   	// Converts minutes to milliseconds. For example, an offset of 15 gives 900,000 ms.
   	lOffsetMilliseconds = lAlarmOffset*60*1000;
   	
      // An offset of -1 means no alarm
		if(lAlarmOffset != -1)
		{
	      // An untimed event's UTC year, month and day are rebuilt as local midnight of that same
	      // day, and the offset is counted back from there. A timed event counts back from its
	      // start instant.
	      if(bAllDay == true)
	      {
	         // Make sure the untimed date is really in UTC
	         lStartTime = Utility.verifyUntimedDateInUTC(lStartTime);
	         
	         // Alarm relative to local midnight of the event's day
	         clNow.setTimeInMillis(lStartTime);
	         clEventDateStart.set(Calendar.YEAR, clNow.get(Calendar.YEAR));
	         clEventDateStart.set(Calendar.MONTH, clNow.get(Calendar.MONTH));
	         clEventDateStart.set(Calendar.DAY_OF_MONTH, clNow.get(Calendar.DAY_OF_MONTH));
	         clEventDateStart.set(Calendar.HOUR_OF_DAY, 0);
	         clEventDateStart.set(Calendar.MINUTE, 0);
	         clEventDateStart.set(Calendar.SECOND, 0);
	         clEventDateStart.set(Calendar.MILLISECOND, 0);
	         lAlarmTime = clEventDateStart.getTimeInMillis() - lOffsetMilliseconds;
	      }
	      else
	      {
	         lAlarmTime = lStartTime - lOffsetMilliseconds;
	      }
		}
		
		// Returns 0 when there is no alarm.
		return(lAlarmTime);
   }
   
   protected boolean isLeapYear(int iYear)
   {
       // Gregorian rule: divisible by 4, except century years not divisible by 400. So 1900 is not
       // a leap year and 2000 is.
       if (iYear % 4 == 0 && (iYear % 400 == 0 || iYear % 100 != 0))
           return(true);
       return(false);
   }
   
   /**
    * Converts all contacts with a birthday into internal calendar events
    */
	protected void addBirthdaysToInternalEvents()
	{
		// 10000 = birthday record type
		addBirthdayAnniversaryToInternalEvents(10000);
		
		// We have done the check/adding of events. No need to check next time
		setPrefLong("builtBirthdays", 1);
	}
	
	/**
	 * Converts all contacts with a anniversary into internal calendar events
	 */
	protected void addAnniversariesToInternalEvents()
	{
	    // 10001 = anniversary record type
	    addBirthdayAnniversaryToInternalEvents(10001);
	    
	    // We have done the check/adding of events. No need to check next time
	    setPrefLong("builtAnniversaries", 1);
	}

	/**
	 * Returns 0 when the offset is -1. Otherwise it works on the local calendar day of
	 * anniversarytime, so a noon UTC start maps to that day's local date.
	 */
	protected long getAnniversaryBirthdayAlarm(long alarmoffsetms, long anniversarytime)
	{
		long alarmtime = 0;
		long minutes = 0;
		long resultdays = 0;
		long resulthours = 0;
		long resultminutes = 0;
		
		if(alarmoffsetms != -1)
		{
			// Convert this to days, hours, minutes
			minutes = alarmoffsetms / 1000 / 60;
			// Days come off the date, but the remaining hours and minutes become the alarm's clock
			// time rather than being subtracted. For example, 33 hours (118,800,000 ms) gives 1
			// day and 9 hours, so the alarm is 09:00 the day before. 90 minutes gives 01:30 on the
			// event day itself.
			resulthours = minutes / 60;
			resultminutes = minutes % 60;
			
			resultdays = resulthours / 24;
			resulthours = resulthours % 24;
			
			Calendar clDate = Calendar.getInstance();
			clDate.setTimeInMillis(anniversarytime);
			clDate.set(Calendar.HOUR_OF_DAY, 0);
			clDate.set(Calendar.MINUTE, 0);
			clDate.set(Calendar.SECOND, 0);
			clDate.set(Calendar.MILLISECOND, 0);
			
			// Take away this time
			clDate.add(Calendar.DAY_OF_MONTH, (int)resultdays * -1);
			
			clDate.set(Calendar.HOUR_OF_DAY, (int)resulthours);
			clDate.set(Calendar.MINUTE, (int)resultminutes);
			alarmtime = clDate.getTimeInMillis();
		}
		return(alarmtime);
	}
	
	/**
	 * Converts all contacts with a birthday (10000) or anniversary (10001) into internal calendar events
	 */
	protected void addBirthdayAnniversaryToInternalEvents(int iType)
	{
		Calendar clDate = Calendar.getInstance();
		Cursor contacts = null;
		String sPrefix = "";
		String sWhere = "";
		// Selects only contacts whose clxdeleted equals 0.
		String[] saSelectionArgs = {"0"};
		
		try
		{
	    	// Older dates are shifted to year Y-1 before July and Y-2 from July on, where Y is the
	    	// current year. Since each contact gets one row per year from its base year up to the
	    	// current year plus four, this keeps a few rows per contact instead of one per year
	    	// since the original date.
	    	int iYearLeapYear = clDate.get(Calendar.YEAR) - 1;
	    	int iYear = clDate.get(Calendar.YEAR) - 1;
	    	// Older dates are moved up to last year, or to the year before from July on
			if(clDate.get(Calendar.MONTH) >= Calendar.JULY)
			{
				iYear = iYearLeapYear = iYear - 1;
			}
	    	
	    	// Find a leap year at or before that year for February 29 dates
	    	while(isLeapYear(iYearLeapYear) == false)
	    		iYearLeapYear--;
			
         int iAddCount = 0;
         int iOverallCount = 0;
         int iPendingCount = 0;
         boolean bCategoryCreated = false;
	      
	      Log.d("ClSqlDatabase", "addBirthdayAnniversaryToInternalEvents(" + (iType==10000?"Birthday":"Anniversary") + ") START");
	      
	      if(iType == 10000)
      	{
	      	sWhere = "birthday NOT NULL AND length(birthday)>0 AND clxdeleted=?";
      	}
      	else if(iType == 10001)
      	{
	      	sWhere = "anniversary NOT NULL AND length(anniversary)>0 AND clxdeleted=?";
      	}
			
            long lDefaultAlarm = 0;
            if(iType == 10000)
            {
               sPrefix = getContext().getString(R.string.label_contact_birthday);
               lDefaultAlarm = getPrefLong("birthdayReminder");
            }
            
            if(iType == 10001)
            {
               sPrefix = getContext().getString(R.string.label_contact_anniversary);
               // Anniversaries always get -1, meaning no alarm. Only birthdays read a reminder
               // preference.
               lDefaultAlarm = -1;
            }
            
            // fetch the default calendar color
            int iCalColorMap = 0;
            iCalColorMap = getCategoryColor(2, sPrefix);
            Hashtable<String, CategoryInfo> hashCats = getCategoryListMap(2);

            // Get the default sound uri from the alarm DB
            String sDefaultSoundUri = App.AlarmDB!=null?App.AlarmDB.getPrefStr("alarmSoundUriEvent", null):null;
            // And the category specific one if one exists
            String sCategorySoundUri = AlarmDatabase.getAlarmSoundUriFromCategories(CL_Tables.normalizeList(sPrefix), hashCats, 2);
            if(sCategorySoundUri == null || sCategorySoundUri.length() == 0)
               sCategorySoundUri = sDefaultSoundUri;
            
	      if(sWhere != null && sWhere.length() > 0)
	      {
            contacts = getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, sWhere, saSelectionArgs);
            if(contacts != null)
            {
	            boolean bRecord = contacts.moveToFirst();
	            long lContactID = 0;
	            String sContactName = null;
	            String sLabel = null;
	            boolean bPrivate = false;
	            long longBirthdayAnniversary = 0;
	            String sCategories = null;
	            
	            boolean bStartedTransaction = false;
	            
	            while(bRecord == true)
	            {
               // The category is created only when at least one matching contact exists. The color
               // is read again afterwards because the lookup before creation may not find it.
               if(bCategoryCreated == false)
               {
               	Log.d("ClSqlDatabase", "Creating birthday/anniversary category");
               	createBirthdayAnniversaryCategory(iType);
               	bCategoryCreated = true;
               	
               	// Now that we have created the category we need to update the color
                  iCalColorMap = getCategoryColor(2, sPrefix);
               }
               
	            	if(iOverallCount%50 == 0)
	            	{
	            		Log.d("ClSqlDatabase", "addBirthdayAnniversaryToInternalEvents() on record " + iOverallCount);
	            	}
	            		
	            	lContactID = contacts.getLong(0);
				   // Contact name
				   sContactName = contacts.getString(102);				   
				   // Private flag
				   bPrivate = contacts.getInt(128) == 1?true:false;
					
						// Birthday/Anniversary plus the contact's own categories
						sCategories = sPrefix;
						sLabel = contacts.getString(127);
					   if(sLabel != null && sLabel.length() > 0)
					   {
						   sCategories = sPrefix + CL_Tables.normalizeList(sLabel);
					   }
						
					   // Birthday or anniversary date text
					   sLabel = null;
					   if(iType == 10000)
					   	sLabel = contacts.getString(105);
					   if(iType == 10001)
					   	sLabel = contacts.getString(106);

				      longBirthdayAnniversary = 0;
				      Date dateBirthdayAnniversary = CL_Tables.ClxContacts.convertBirthdayAnniversary(sLabel);
				   	if(dateBirthdayAnniversary != null)
				   	{
				   		longBirthdayAnniversary = dateBirthdayAnniversary.getTime();
				   	}					   
					    				   
				   	// Contacts with no name or no parseable date are skipped. A transaction is
				   	// opened only once there is something to insert.
				   	if(sContactName != null && sContactName.length() > 0 && longBirthdayAnniversary != 0)
				   	{
					   	if(bStartedTransaction == false)
					   	{
					   		bStartedTransaction = true;
					   		beginTransaction();
					   	}

					   	// If the date is before the base year... convert it up to that year
					   	long lEventDate = longBirthdayAnniversary;
					   	clDate.setTimeInMillis(longBirthdayAnniversary);
					   	
					   	if(clDate.get(Calendar.YEAR) < iYear)
					   	{
					   		// February 29 goes to a leap year so the day exists. In a non-leap
					   		// year the lenient Calendar would roll it to March 1.
					   		if(clDate.get(Calendar.MONTH) == Calendar.FEBRUARY && clDate.get(Calendar.DAY_OF_MONTH) == 29)
					   		{
					   			clDate.set(Calendar.YEAR, iYearLeapYear);				   			
					   		}
					   		else
					   		{
						   		clDate.set(Calendar.YEAR, iYear);
					   		}
					   		lEventDate = clDate.getTimeInMillis();
					   	}
					   	
					   	iPendingCount += addBirthdayAnniversaryInternalEvent(lContactID, sContactName, lEventDate, 
					   					 										iType, bPrivate, sCategories, 
																				iCalColorMap, lDefaultAlarm, sCategorySoundUri, longBirthdayAnniversary/*lRefDate*/);
					   	iOverallCount++;
					   	// Commits once more than 100 instances are pending, so one long
					   	// transaction does not hold the database for the whole contact list.
					   	if(iPendingCount > 100)
					   	{
					   		Log.d("ClSqlDatabase", "addBirthdayAnniversaryToInternalEvents() commiting transaction of 100 records");
               			
               			// End the transaction so other work can use the database
               			endTransaction(); 
               			iAddCount += iPendingCount;
               			bStartedTransaction = false;
               			iPendingCount = 0;
					   	}
				   	}
				    	
				   	bRecord = contacts.moveToNext();
	            }
	            contacts.close();
	            
	            // Commits any final batch that stayed at or under the threshold.
	            if(bStartedTransaction == true)
	            {
	            	endTransaction(); 
	            	iAddCount += iPendingCount;
	            }
            } // End if contacts != null
	      }
	      
	      Log.d("ClSqlDatabase", "addBirthdayAnniversaryToInternalEvents(" + (iType==10000?"Birthday":"Anniversary") + ") END (" + iOverallCount + " records, " + iAddCount + " instances)");
	
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "addBirthdayAnniversaryToInternalEvents()", ex);
		}
	}

	/**
	 * Adds the internal calendar events for the specified birthday/anniversary
	 * 
	 * @param lcontactid ID of contact to add
	 * @param sfullname full name of contact
	 * @param ldate date of the birthday/anniversary
	 * @param itype 10000 for a birthday, 10001 for an anniversary
	 * @param bprivate is this event marked as private or not
	 * @return count of events added
	 */
	protected int addBirthdayAnniversaryInternalEvent(long lcontactid, String sfullname, long ldate, int itype, boolean bprivate)
	{
		// Unlike the batch path, this overload does not move the date to a recent year. The given
		// date is used both as the first date and as the reference date.
		String sPrefix = null;
		String sCategories = null;
		long lDefaultAlarm = 0;
		Cursor contactRecord = null;
		
		if(itype == 10000)
	   {
	      sPrefix = getContext().getString(R.string.label_contact_birthday);
	      lDefaultAlarm = getPrefLong("birthdayReminder");
	   }
	   
	   if(itype == 10001)
	   {
	      sPrefix = getContext().getString(R.string.label_contact_anniversary);
	      lDefaultAlarm = -1;
	   }

		// Get the default sound uri from the alarm DB
      String sDefaultSoundUri = App.AlarmDB!=null?App.AlarmDB.getPrefStr("alarmSoundUriEvent", null):null;

      // Find the contact and get their categories
		contactRecord = getContact(lcontactid);
		if(contactRecord != null)
		{
			if(contactRecord.moveToFirst() == true)
			{
				sCategories = contactRecord.getString(127);
			}
			contactRecord.close();
		}
		
		// This is Birthday/Anniversary and our categories mashed together
		if(sCategories != null && sCategories.length() > 0)
			sCategories = sPrefix + CL_Tables.normalizeList(sCategories);
		else
			sCategories = sPrefix;
		
		// Ensures the prefix category exists before its color and sound are looked up.
		createBirthdayAnniversaryCategory(itype);
   	
		// The color comes from the first category in the list, which is always the birthday or
		// anniversary prefix.
		int iCalColorMap = getCategoryColor(2, CL_Tables.getFirstEntryInList(sCategories));
      Hashtable<String, CategoryInfo> hashCats = getCategoryListMap(2);
      String sCategorySoundUri = AlarmDatabase.getAlarmSoundUriFromCategories(CL_Tables.normalizeList(sCategories), hashCats, 2);
      if(sCategorySoundUri == null || sCategorySoundUri.length() == 0)
         sCategorySoundUri = sDefaultSoundUri;
		
	return(addBirthdayAnniversaryInternalEvent(lcontactid, sfullname, ldate, itype, bprivate, sCategories, 
														  iCalColorMap, lDefaultAlarm, sCategorySoundUri, 
														  ldate/*lRefDate*/));
	}
	
	/**
     * Adds yearly birthday/anniversary events from the given date up to five years past the current year
     * 
     * @param lcontactid ID of contact record this event is created for
     * @param sfullname name of the contact
     * @param ldate first date of the event
     * @param itype 10000 for a birthday, 10001 for an anniversary
     * @param bprivate whether to create this event private or not
     * @param scategories semi-colon delimited list of categories for the birthday/anniversary
     * @param icolor color of category for this event
     * @param lalarmoffsetms number of milliseconds before the event should alarm, -1 for none
     * @param sSoundUri alarm sound uri for the events
     * @param lRefDate original birthday/anniversary date, used for the years shown in the subject
     * @return number of events added, 0 if no event was added
     */
    protected int addBirthdayAnniversaryInternalEvent(long lcontactid, String sfullname, long ldate, int itype, boolean bprivate, String scategories, int icolor, long lalarmoffsetms, String sSoundUri, long lRefDate)
    {
    	ContentValues cvEvent = new ContentValues();
        int iNumRecords = 0;
        Calendar wantedCalendar = null;
        
        // Make sure we are trying to add something with a good date
        if(ldate == 0)
        	return(0);
        
        // Only works for birthdays and anniversaries
        if(10000 != itype && 10001 != itype)
	    	return(0);
        
    	if(sfullname == null || sfullname.length()==0)
    		return(0);
	    
    	if(lcontactid == 0)
    		return(0);
    	
		// Skip if this event already exists
		if(isBirthdayAnniversary(lcontactid, sfullname, ldate, itype) == true)
			return(0);
    	
        // These values are shared by every yearly row. The loop below overwrites only the per-year
        // fields.
        cvEvent.put("alarmInstance", 0L);
        cvEvent.put("isAllDay", 1);
        cvEvent.put("master_id", lcontactid);
        cvEvent.put("internal_modifiedHH", System.currentTimeMillis());
        cvEvent.put("internal_recordType", itype);
        cvEvent.put("recurring_parentId", 0);
        
        // Create events up to five years past the current year
		wantedCalendar = Calendar.getInstance();
		int iAddSixYears = wantedCalendar.get(Calendar.YEAR) + 5;
		int iMaxYears = wantedCalendar.getMaximum(Calendar.YEAR);
		long lTimeNow = System.currentTimeMillis();
		long lTimeInOneWeek = System.currentTimeMillis() + (1000*60*60*24*7);
		Calendar clRef = Calendar.getInstance();
		Calendar clNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// Caps the end year at the largest year Calendar accepts.
		if(iAddSixYears > iMaxYears)
			iAddSixYears = iMaxYears;
		
		clRef.setTimeInMillis(lRefDate);
        wantedCalendar.setTimeInMillis(ldate);
   	 	wantedCalendar.set(Calendar.HOUR_OF_DAY, 0);
   	 	wantedCalendar.set(Calendar.MINUTE, 0);
   	 	wantedCalendar.set(Calendar.SECOND, 0);
   	 	wantedCalendar.set(Calendar.MILLISECOND, 0);
        
		int baseyear = 0;
		int basemonth = 0;
		int basedate = 0;
			
	   baseyear = wantedCalendar.get(Calendar.YEAR);
	   basemonth = wantedCalendar.get(Calendar.MONTH);
	   basedate = wantedCalendar.get(Calendar.DAY_OF_MONTH);
	   
		clNow.set(Calendar.YEAR, wantedCalendar.get(Calendar.YEAR));
		clNow.set(Calendar.MONTH, wantedCalendar.get(Calendar.MONTH));
		clNow.set(Calendar.DAY_OF_MONTH, wantedCalendar.get(Calendar.DAY_OF_MONTH));
		// Noon UTC so the date stays the same in other time zones
		clNow.set(Calendar.HOUR_OF_DAY, 12);
		clNow.set(Calendar.MINUTE, 0);
		clNow.set(Calendar.SECOND, 0);
		clNow.set(Calendar.MILLISECOND, 0);
		
		String sTitle = null;
	   if(itype == 10000)
			sTitle = getContext().getString(R.string.persons_birthday);
		if(itype == 10001)
			sTitle = getContext().getString(R.string.persons_anniversary);
		
		String sSubject = Utility.getString(sTitle, sfullname);
        cvEvent.put("subject", sSubject);
      	cvEvent.put("clxcategory", CL_Tables.getFirstEntryInList(scategories));
      	cvEvent.put("multiCategory", CL_Tables.normalizeList(scategories));
   		cvEvent.put("location", "");
   		cvEvent.put("rrule", "RRULE:FREQ=YEARLY;INTERVAL=1");
	    cvEvent.put("private", bprivate==true?1:0);
	    cvEvent.put("multiContactNames", CL_Tables.normalizeList(sfullname));
		cvEvent.put("multiContactIds", CL_Tables.normalizeList(Long.toString(lcontactid)));
		cvEvent.put("completed", 0);
		cvEvent.put("busyStatus", 0);
		
		// Snooze fields are left at their defaults
		cvEvent.put("lastSnooze", 0);
		cvEvent.put("lastSnoozeTime", 0);
		
		// This is needed for sorting and such
		cvEvent.put("alarmTone", "");
		
		cvEvent.put("colorInt", icolor);
				
		int iDisplayDay = 0;
		long lStartDate = 0;
		long lStartUTC = 0;
		long lDisplayTime = 0;
		long lAlarmTime = 0;
		
		// The loop stops before the current year plus five, so the last row is for the current
		// year plus four. A base year at or past that limit adds no rows.
		for(iDisplayDay=baseyear; iDisplayDay < iAddSixYears; iDisplayDay++)
		{
			wantedCalendar.set(Calendar.YEAR, iDisplayDay);
			wantedCalendar.set(Calendar.MONTH, basemonth);
			
			// In non-leap years a February 29 date is shown on February 28.
			if(basemonth == Calendar.FEBRUARY && basedate == 29 && isLeapYear(iDisplayDay) == false)
				wantedCalendar.set(Calendar.DAY_OF_MONTH,28);
			else
				wantedCalendar.set(Calendar.DAY_OF_MONTH, basedate);
			
			wantedCalendar.set(Calendar.HOUR_OF_DAY, 0);
			
			clNow.set(Calendar.YEAR, wantedCalendar.get(Calendar.YEAR));
			clNow.set(Calendar.MONTH, wantedCalendar.get(Calendar.MONTH));
			clNow.set(Calendar.DAY_OF_MONTH, wantedCalendar.get(Calendar.DAY_OF_MONTH));
			
			// Start and end are noon UTC, display day is local midnight
			lStartUTC = clNow.getTimeInMillis();
			lStartDate = wantedCalendar.getTimeInMillis();
			// DISPLAY TIME = noon
			lDisplayTime = 12*60*60*1000L;
			
			cvEvent.put("displayDay", lStartDate);
			cvEvent.put("displayTime", lDisplayTime);
			cvEvent.put("startUTC", lStartUTC);
         	cvEvent.put("endUTC", lStartUTC);
         	// cvEvent is reused for every year, so the alarm is reset here. Without this, one
         	// year's alarm time would carry into the next row.
         	cvEvent.put("alarmInstance", 0);
            // The stored subject gets a per-year suffix built from the reference date and this
            // year's date. The alarm at 870 uses the bare subject.
            cvEvent.put("subject", sSubject + " (" + ContactViewActivity.dateToYearString(clRef, wantedCalendar, itype==10001, getContext(), false) + ")");
            lAlarmTime = 0;
            if(lalarmoffsetms != -1)
            {
               lAlarmTime = getAnniversaryBirthdayAlarm(lalarmoffsetms, lStartUTC);
				// Past alarm times are never stored, so a year already gone keeps alarmInstance at
				// 0.
				if(lAlarmTime >= lTimeNow)
	               cvEvent.put("alarmInstance", lAlarmTime);
            }
				
		  	long lRecID = insertInternalEvent(cvEvent);
		  	// Counts every attempted insert, whether or not a record ID came back.
		  	iNumRecords++;
         
		  	if(lRecID != 0)
		  	{
		  		if(cvEvent.getAsLong("alarmInstance").longValue() != 0)
		  		{
		  			// Only register alarms that fall within the next week
		  			if(App.AlarmDB != null && lAlarmTime <= lTimeInOneWeek)
		  			{
		  				App.AlarmDB.addInternalEventAlarm(lcontactid, lRecID, sSubject, "", 
    	                        				  lAlarmTime, "",
		  												 0L, 0L, bprivate==true?1L:0L, 
		  												 lStartUTC, 1L, lStartDate, CL_Tables.normalizeList(scategories), sSoundUri);
		  			}
		  		}
		  	}
		}
	    
    return(iNumRecords);
    }
}
