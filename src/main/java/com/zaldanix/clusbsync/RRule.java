package com.zaldanix.clusbsync;

import android.content.ContentValues;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Parses an RRULE string and walks a Calendar forward one instance at a time. Call setStartDate
 * after construction and before asking for instances, since it sets the instance cap that
 * getNextInstance_Internal checks.
 */
public class RRule {
    private static final String TAG = "RRule";    
	public int    mFrequecyType;
	public int    mInterval;
    
    private String mRawRRuleStr = null;
    private String mRawExceptionsStr = null; // EXDATE
    private String mRawCustomDatesStr = null; // RDATE
    
    private boolean mIsValid = false;
    
    // This is the start date for the recurring appointment
    private long   mOrig_StartDate_mSec = 0;
    private long   mOrig_EndDate_mSec   = 0;
    private long   mOrig_Alarm_mSec      = -1; // Signifies no alarm
    private long   mOrig_Duration_mSec   = 0;
    
    // Start date for the *CURRENT* occurance
    Calendar mCur_CalendarStartDate = null;
    
    // Keep track of which instance we are at, allows us to limit the number
    // of instances so they don't spawn forever
    private int  mCur_InstanceIndex = 0;
    
	// UNTIL date of the rule, 0 if none
	private long   mRRule_EndDate_mSec;
	
	/**
	 * Just simple variables to handle what day of the week this instance is for,
	 * simple meaning it is just one day
	 */
	private int mRRule_SimpleDayOfWeek;
	private String []mRRule_ComplexDaysOfWeekStrs;
	private int mRRule_WeekOfMonth;
	private int mRRule_DayOfMonth;
	private int mRRule_MonthOfYear;
    
	/**
	 * Limits how long we will spawn instances
	 */
	private int mRRule_MaxInstanceCnt = 0;
	
	/**
	 * This defines the 'global' start and end date for instances spawned
	 * First time called, default is start date for us is 3 months before
	 * current date and the end date we pass to the plugin is 3 months after
	 * current date.
	 * 
	 * Why?  We don't want to generate an infinate number of instances so this
	 * gives a solid time line of instances we should be displaying.
	 */ 
	public long sGlobalStartDate_mSec = 0;
	public long sGlobalEndDate_mSec   = -1;
	
	private static final String kFrequecyStr = "FREQ";
	private static final int kFrequencyKeyEnum = 1;
	
	private static final String kIntervalStr = "INTERVAL";
	private static final int kIntervalKeyEnum = 2;
	
	private static final String kUntilStr = "UNTIL";
	private static final int kUntilKeyEnum = 3;
	
	private static final String kByDayStr = "BYDAY";
	private static final int kByDayKeyEnum = 4;
	
	private static final String kDailyStr       = "DAILY";
	private static final int kDailyEnum   = 1;	// Once per day, I guess that is having an interval of 1
	
	private static final String kWeeklyStr    = "WEEKLY";
	private static final int kWeeklyEnum    = 2;
	
	private static final String kMonthlyStr    = "MONTHLY";
	private static final int kMonthlyEnum    = 3;
	
	private static final String kYearlyStr    = "YEARLY";
	private static final int kYearlyEnum    = 4;
	
	// Index 0 is unused so Calendar.DAY_OF_WEEK values index directly
	private static final String sDaysOfWeekStrs[] = {"x","SU","MO","TU","WE","TH","FR","SA"};
	
	private static final String kSundayStr = "SU";
	private static final String kMondayStr = "MO";
	private static final String kTuesdayStr = "TU";
	private static final String kWednesdayStr = "WE";
	private static final String kThursdayStr = "TH";
	private static final String kFridayStr = "FR";
	private static final String kSaturdayStr = "SA";
	
	private static SimpleDateFormat sUntil_DateFormat = null;
	private static SimpleDateFormat sException_DateFormat = null;
	private static HashMap<String, Integer> sRRuleHashMap = new HashMap<String, Integer>();
	private static HashMap<String, Integer> sFreqHashMap;
	private static HashMap<String, Integer> sWeekdayHashMap;
	
    static {
    	sRRuleHashMap.put(kFrequecyStr, kFrequencyKeyEnum);
    	sRRuleHashMap.put(kIntervalStr, kIntervalKeyEnum);
    	sRRuleHashMap.put(kUntilStr, kUntilKeyEnum); 
    	sRRuleHashMap.put(kByDayStr, kByDayKeyEnum);
    	
    	sFreqHashMap = new HashMap<String, Integer>();
    	sFreqHashMap.put(kDailyStr, kDailyEnum);
    	sFreqHashMap.put(kWeeklyStr, kWeeklyEnum);
    	sFreqHashMap.put(kMonthlyStr, kMonthlyEnum);
    	sFreqHashMap.put(kYearlyStr, kYearlyEnum);
    	
    	sWeekdayHashMap = new HashMap<String, Integer>();
    	sWeekdayHashMap.put(kSundayStr, Calendar.SUNDAY);
    	sWeekdayHashMap.put(kMondayStr, Calendar.MONDAY);
    	sWeekdayHashMap.put(kTuesdayStr, Calendar.TUESDAY);
    	sWeekdayHashMap.put(kWednesdayStr, Calendar.WEDNESDAY);
    	sWeekdayHashMap.put(kThursdayStr, Calendar.THURSDAY);
    	sWeekdayHashMap.put(kFridayStr, Calendar.FRIDAY);
    	sWeekdayHashMap.put(kSaturdayStr, Calendar.SATURDAY);
    }
	
	RRule(String rawRRuleStr, String rawExceptionsStr, String rawCustomDatesStr) {
		mRawRRuleStr = rawRRuleStr;
		
		// Exception text of 8 characters or fewer is dropped, and the rule then behaves as if it
		// had no exceptions.
		if(rawExceptionsStr != null && rawExceptionsStr.length() > 8) {
			mRawExceptionsStr = new String(rawExceptionsStr);
		}else{
			mRawExceptionsStr = null;
		}
		
		if(rawCustomDatesStr != null && rawCustomDatesStr.length() > 8) {
			mRawCustomDatesStr = new String(rawCustomDatesStr);
		}
		
		// These fields are per instance despite their names, so each new RRule sets them here. The
		// long casts matter because 1000*60*60*24*90 is 7,776,000,000 ms, which overflows an int.
		if(sGlobalStartDate_mSec == 0) {
			sGlobalStartDate_mSec = new Date().getTime() - (((long)1000 * (long)60 * (long)60 * (long)24 * (long)90)); // 3 Months before
		}
		
		if(sGlobalEndDate_mSec == -1) {
			sGlobalEndDate_mSec = new Date().getTime() + (((long)1000 * (long)60 * (long)60 * (long)24 * (long)90)); // 3 Months after
		}
		
		ParseRRule();
	}
	
	/**
	 * Initializes all the fields to unused values
	 */
	private void init() {
		mFrequecyType = 0;
    	mInterval = 0;
		mRRule_EndDate_mSec = 0;
		mRRule_SimpleDayOfWeek = 0;
		mRRule_ComplexDaysOfWeekStrs = null;
		mRRule_WeekOfMonth = 0;
		mRRule_DayOfMonth = 0;
		// -1 marks "unset" because Calendar.MONTH is 0-based, so 0 is a real month.
		mRRule_MonthOfYear = -1;
		mCur_InstanceIndex = 0;
		
		// The formats are static and shared by every RRule, so parsing and formatting through them
		// should stay on one thread at a time.
		if(sUntil_DateFormat == null) {
			// UNTIL is read as GMT, while the exception format below uses the default zone, like
			// the Calendar from setStartDate.
			sUntil_DateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			sUntil_DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		if(sException_DateFormat == null) {
			sException_DateFormat = new SimpleDateFormat("yyyyMMdd");
		}
	}
	
	/**
	 * Using the string passed to us, lets see if we can parse it
	 * @return True if successfully parsed
	 */
	public boolean ParseRRule() {
		int           keyCnt;
		String       []keyValuePair;
		String         keyStr;
		String         valueStr;
		int            x;
		int            colonIndex;
		Date           endDate = null;
		
		// Cleared first so that input without the prefix, or a thrown exception, returns false.
		mIsValid = false;
		init();
		try {        
	        if(mRawRRuleStr != null) {
	        	keyCnt = mRawRRuleStr.length();
	            if(keyCnt > 0 && mRawRRuleStr.startsWith("RRULE:")) {
	            	Integer   keyInteger       = 0;
	            	Integer   valueInteger     = 0;
	            	
	            	// The rule counts as valid once the prefix matches. Unknown keys and unknown
	            	// FREQ values are ignored rather than rejected.
	            	mIsValid = true;
	            	// Skips the 6-character prefix, for example "RRULE:FREQ=WEEKLY;BYDAY=MO"
	            	// becomes ["FREQ=WEEKLY", "BYDAY=MO"].
	            	keyValuePair = mRawRRuleStr.substring(6).split(";");
	                keyCnt = keyValuePair.length;
	                
	                for(x = 0; x < keyCnt; x++) {		                	
	                	colonIndex = keyValuePair[x].indexOf('=');
	                	// Pairs with no '=' or with an empty key are skipped.
	                	if(colonIndex > 0) {
	                		keyStr   = keyValuePair[x].substring(0,colonIndex);
	                		valueStr = keyValuePair[x].substring(colonIndex + 1);
	                		keyInteger = sRRuleHashMap.get(keyStr);
	                		
	                		if(keyInteger != null) { 
	                			int keyInt = keyInteger;
	                			switch(keyInt) {
	                			case kFrequencyKeyEnum:
	                				// An unknown FREQ leaves mFrequecyType at 0, so no instance is
	                				// ever produced.
	                				valueInteger = sFreqHashMap.get(valueStr);
	                				if(valueInteger != null) {
	                					mFrequecyType = valueInteger;
	                				}
	                				break;
	                			case kIntervalKeyEnum:
	                				// A non-numeric INTERVAL throws here, and the catch below
	                				// marks the whole rule invalid.
	                				mInterval = Integer.parseInt(valueStr);
	                				break;
	                			case kUntilKeyEnum:	                	
	                				endDate = sUntil_DateFormat.parse(valueStr);
	                					
	                				if(endDate != null) {
		                				// We finish at open ended, so lets go an extra day, so we actually get
		                				// the full day
		                				mRRule_EndDate_mSec = endDate.getTime();
		                				mRRule_EndDate_mSec = ClSqlDatabase.GetDateWithoutTime(mRRule_EndDate_mSec) + 86400000; // 1 Day later
		                			}else{
	                					mRRule_EndDate_mSec = 0;
	                				}
	                				
	                				break;
	                			case kByDayKeyEnum:
	                				// ParseByDay reads mFrequecyType, so a day list is only split
	                				// when FREQ=WEEKLY comes before BYDAY in the string.
	                				ParseByDay(valueStr);
	                				break;
	                			}
	                		}
	                	}
	                }      
	            }
	        }
		}catch(Exception ex) {
			Log.e(TAG, "ParseRRule failed", ex);
			mIsValid = false;
		}
		
		return mIsValid;
	}

	private void ParseByDay(String valueStr) {
   		// Expects a single day (FR), a list of days (WE,FR) or a week number and day (2TU)
		if(valueStr != null) {
			int len = valueStr.length();
			// Values shorter than 2 characters set nothing.
			if(len > 1) {
				String dayStr = valueStr;
				
				// A leading digit gives the week of the month
				char firstChar = valueStr.charAt(0);
				// Only one leading digit is read: "2TU" gives week 2 and day "TU".
				if(firstChar >= '0' && firstChar <= '9') {
					String weekStr = valueStr.substring(0, 1); 
					mRRule_WeekOfMonth = Integer.parseInt(weekStr);
					dayStr = valueStr.substring(1, len);
				}
				
	   			// The length includes any leading digit. "WE,FR" (5) is split, while "MO" (2) and
	   			// "2TU" (3) go to the single-day lookup.
	   			if(mFrequecyType == kWeeklyEnum && len > 3) {
	   				mRRule_ComplexDaysOfWeekStrs = dayStr.split(",");
	   			}
	   			
	   			// A list that was split leaves the simple day at 0. An unrecognised day string
	   			// leaves it at 0 as well.
	   			if(mRRule_ComplexDaysOfWeekStrs == null) {
	   				Integer valueInteger = sWeekdayHashMap.get(dayStr);
	   				if(valueInteger != null) {
	   					mRRule_SimpleDayOfWeek = valueInteger;
	   				}
	   			}
			}
		}
	}
	
	/**
	 * Performs Exception check on top of getNextInstance_Internal
	 * @return True if a valid instance that is not an exception date was found
	 */
	public boolean GetNextInstance() {
        boolean     validInstance    = getNextInstance_Internal();
        String      curDateStr;
        Date        curDate;
        boolean     isExceptionDate  = false;
        
        // A match is a plain substring search for the yyyyMMdd form of the instance day anywhere
        // in the EXDATE text. Each skipped instance still counts toward the instance cap.
        if(validInstance && mRawExceptionsStr != null) {
        	curDate = mCur_CalendarStartDate.getTime();
        	curDateStr = sException_DateFormat.format(curDate);
        	isExceptionDate = mRawExceptionsStr.contains(curDateStr);
        	while(isExceptionDate == true && validInstance == true) {
        		validInstance = getNextInstance_Internal();
        		if(validInstance == true) {
        			curDate = mCur_CalendarStartDate.getTime();
                	curDateStr = sException_DateFormat.format(curDate);
                	isExceptionDate = mRawExceptionsStr.contains(curDateStr);
        		}
        	}
        }
        
        return validInstance;
	}
	
    /**
     * Advances the current start date to the next instance of the rule
     * @return True if a valid instance was produced, false once there are
     * no more instances to spawn
     */
	private boolean getNextInstance_Internal() {
        boolean              validInstance    = false;
        long                 longDate;
        int                  cnt;
        int                  x;
        int                  hours;
        String               curDayOfWeekStr;
        int                  curDayOfWeek;
        boolean              found;
        Integer              androidDayOfWeekInteger;
        int                  androidDayOfWeek;
        
        // The cap is 0 until setStartDate runs, so no instance is produced before then.
        if(mCur_InstanceIndex < mRRule_MaxInstanceCnt) {
        	if(mCur_CalendarStartDate != null) {
		    	switch(mFrequecyType) {
	    		case kDailyEnum:
	    			if(mInterval > 0) {
	    				hours = mInterval * 24;
	    			}else{
	    				hours = 24; // One day
	    			}
	    			
	    			// Adding HOUR steps elapsed time, not calendar days. Across a daylight-saving
	    			// change the local start time moves by the shift.
	    			mCur_CalendarStartDate.add(Calendar.HOUR, hours);
	    			
	    			validInstance = true;
	    			break;
	    		case kWeeklyEnum:
	    			// Several days per week: move to the next listed day, wrapping to the
	    			// first listed day (and forward by the interval) after the last one
	    			if(mRRule_ComplexDaysOfWeekStrs != null) {
	    				curDayOfWeek = mCur_CalendarStartDate.get(Calendar.DAY_OF_WEEK);
	    				curDayOfWeekStr = sDaysOfWeekStrs[curDayOfWeek];
	    				cnt = mRRule_ComplexDaysOfWeekStrs.length;
	    				found = false;
	    				
	    				// On a match, x-- cancels the loop's x++, so x is left at the matching
	    				// index. Example: with [MO,WE,FR] and the current day WE, x ends at 1 and
	    				// the next day is FR. From FR, x is the last index, so the list wraps to
	    				// MO.
	    				for(x = 0; x < cnt && found == false; x++) {
 	    					if(curDayOfWeekStr.equals(mRRule_ComplexDaysOfWeekStrs[x])) {
	    						found = true;
	    						x--;
	    					}
	    				}
	    				
	    				if(found == false) {
	    					// A current day that is not in the list wraps to the first listed day.
	    					x = -1;
	    				}
	    				
	    				if(x >= 0 && x < (cnt - 1)) {
	    					x++;
	    				}else{
	    					x = 0;
	    					if(mInterval > 0) {
	    						// 168 hours is one week, so INTERVAL=2 moves 336 hours.
	    						hours = mInterval * 168;	    						
	    						mCur_CalendarStartDate.add(Calendar.HOUR, hours);
	    					}else{
	    						mCur_CalendarStartDate.add(Calendar.HOUR, 168);
	    					}
	    				}
	    				
	    				curDayOfWeekStr = mRRule_ComplexDaysOfWeekStrs[x];	
	    				androidDayOfWeekInteger = sWeekdayHashMap.get(curDayOfWeekStr);
	    				if(androidDayOfWeekInteger != null) {
	    					androidDayOfWeek = androidDayOfWeekInteger;
	    					// Calendar places DAY_OF_WEEK within the calendar's current week, as
	    					// bounded by its first day of week.
	    					mCur_CalendarStartDate.set(Calendar.DAY_OF_WEEK, androidDayOfWeek);
	    				}
	    			}else{
	    				// Forward by the interval in weeks, it is simpler
	    				if(mInterval > 0) {
	    					hours = mInterval * 168;	    						
							mCur_CalendarStartDate.add(Calendar.HOUR, hours);
	    				}else{
	    					mCur_CalendarStartDate.add(Calendar.HOUR, 168);
	    				}
		    			
		    			if(mRRule_SimpleDayOfWeek > 0) {
		    				mCur_CalendarStartDate.set(Calendar.DAY_OF_WEEK, mRRule_SimpleDayOfWeek);
		    			}
		    			
		    			if(mRRule_WeekOfMonth > 0) {
		    				mCur_CalendarStartDate.set(Calendar.WEEK_OF_MONTH, mRRule_WeekOfMonth);
		    			}
	    			}
	    			
	    			validInstance = true;
	    			break;
	    		case kMonthlyEnum:
	    			if(mInterval > 0) {
	    				// Adding months clamps the day, so day 31 lands on the last day of a
	    				// shorter month.
	    				mCur_CalendarStartDate.add(Calendar.MONTH, mInterval);
	    			}else{
	    				mCur_CalendarStartDate.add(Calendar.MONTH, 1);
	    			}
	    			
	    			if(mRRule_SimpleDayOfWeek > 0) {
	    				mCur_CalendarStartDate.set(Calendar.DAY_OF_WEEK, mRRule_SimpleDayOfWeek);
	    			}
	    			
	    			if(mRRule_WeekOfMonth > 0) {
	    				mCur_CalendarStartDate.set(Calendar.WEEK_OF_MONTH, mRRule_WeekOfMonth);
	    			} 
	    			
	    			if(mRRule_DayOfMonth > 0) {
	    				mCur_CalendarStartDate.set(Calendar.DAY_OF_MONTH, mRRule_DayOfMonth);
	    			}
	    			
	    			validInstance = true;
	    			break;
	    		case kYearlyEnum:
	    			if(mInterval > 0) {
	    				mCur_CalendarStartDate.add(Calendar.YEAR, mInterval);
	    			}else{
	    				mCur_CalendarStartDate.add(Calendar.YEAR, 1);
	    			}
	    			
	    			if(mRRule_MonthOfYear > -1) {
	    				mCur_CalendarStartDate.set(Calendar.MONTH, mRRule_MonthOfYear);
	    			}
	    			
	    			if(mRRule_SimpleDayOfWeek > 0) {
	    				mCur_CalendarStartDate.set(Calendar.DAY_OF_WEEK, mRRule_SimpleDayOfWeek);
	    			} 

	    			if(mRRule_WeekOfMonth > 0) {
	    				mCur_CalendarStartDate.set(Calendar.WEEK_OF_MONTH, mRRule_WeekOfMonth);
	    			} 
	    			
	    			if(mRRule_DayOfMonth > 0) {
	    				mCur_CalendarStartDate.set(Calendar.DAY_OF_MONTH, mRRule_DayOfMonth);
	    			}
	    			validInstance = true;
	    			break;
	    		}
        	}

        	// For an unrecognised frequency the date does not move, and validInstance stays false.
        	longDate = mCur_CalendarStartDate.getTimeInMillis();

        	// If we are passed the UNTIL date, then we no longer have a valid instance
        	if(validInstance && mRRule_EndDate_mSec > 0 && longDate > mRRule_EndDate_mSec) {
        		validInstance = false;
        	}   	

        	// Count this instance and stop once past the instance limit
        	if(validInstance) {
        		// Only produced instances count. The check at the top caps them at
        		// mRRule_MaxInstanceCnt.
        		mCur_InstanceIndex++;
        		if(mRRule_MaxInstanceCnt > 0) {
        			if(mCur_InstanceIndex > mRRule_MaxInstanceCnt) {
        				validInstance = false;
        			}
        		}
        	}
        }
        
        return validInstance;
	}
	
	/**
	 * Using values passed in and the cached start time, actually set the correct
	 * dates
	 * @param values
	 * @return Always false
	 */
	public boolean setRecurringValues(ContentValues values) {
		boolean valid = false;		
		long startDate;
		long endDate;
		long justDay;
		long alarmInstance = 0;
		
		try {	    	
	    	startDate = mCur_CalendarStartDate.getTimeInMillis();
	    	endDate   = startDate + mOrig_Duration_mSec;
	    	
	    	// This should be midnight
	    	justDay = ClSqlDatabase.GetDateWithoutTime(startDate);
	    	
	    	if(mOrig_Alarm_mSec >= 0) {
	    		// The alarm is an offset before the start: 900000 ms puts alarmInstance 15 minutes
	    		// before startUTC. With no alarm it stays 0.
	    		alarmInstance = startDate - mOrig_Alarm_mSec;
	    	}
	    	
	    	values.put("displayDay", justDay);
	    	values.put("startUTC", startDate);
	    	values.put("endUTC",   endDate);
	    	values.put("alarmInstance", alarmInstance);
		}catch(Exception ex) {
			Log.e(TAG, "setRecurringValues failed", ex);
		}
		
		return valid;
	}
	
	public boolean isValid() {
		return mIsValid;
	}
	
	public void setStartDate(long startDate_mSec, long endDate_mSec, long alarm_mSec) {
        Date   prevDate;
        long   curDate_mSec;
        boolean isValidInstance;
        long dispayDays;
        int cntEventsPerWeek;
        int totalEvents;
        Calendar previousInstance = null;
		
		mOrig_StartDate_mSec = startDate_mSec;
		mOrig_EndDate_mSec   = endDate_mSec;
		mOrig_Duration_mSec  = mOrig_EndDate_mSec - mOrig_StartDate_mSec;
		mOrig_Alarm_mSec     = alarm_mSec;
		
		mCur_CalendarStartDate = Calendar.getInstance();
		mCur_CalendarStartDate.setTimeInMillis(mOrig_StartDate_mSec);
		
		// If this would start before our global start date, lets generate the appropriate
		// instances we wont show
		if(mOrig_StartDate_mSec < sGlobalStartDate_mSec) {
			// This temporary cap bounds the catch-up loop for very old start dates.
			mRRule_MaxInstanceCnt = 10000;
			curDate_mSec = 0;
			isValidInstance = true;
			// curDate_mSec starts at 0, so the loop always runs at least once, and
			// previousInstance is never null afterwards.
			while(isValidInstance == true && curDate_mSec < sGlobalStartDate_mSec) {
				previousInstance = (Calendar)mCur_CalendarStartDate.clone();
				isValidInstance = getNextInstance_Internal();
				if(isValidInstance == true) {
					prevDate = mCur_CalendarStartDate.getTime();
					if(prevDate != null) {
						curDate_mSec = prevDate.getTime();
					}
				}
			}
			
			// Keeps the last instance before the global start, so the next GetNextInstance lands
			// on the first instance at or after it.
			mCur_CalendarStartDate = previousInstance;
			
			if(mCur_InstanceIndex > 0) {
				android.util.Log.d(TAG, "starting recur at instance: " + Long.toString(mCur_InstanceIndex));
			}
			
			// Reset so the skipped instances do not use up the cap computed below.
			mCur_InstanceIndex = 0;
		}
		
		// This is a big hueristic, but the idea is,if the calendar frequency is daily, are
		// we going to show only 1 week of activity?  We don't want to generate a huge number of
		// them.
		dispayDays = ((sGlobalEndDate_mSec - sGlobalStartDate_mSec) / 86400000) + 35; // ... take 5 weeks
		switch(mFrequecyType) {
		case kDailyEnum:
			// Daily rules are capped at 31 to 365 instances, which is 215 by default.
			if(dispayDays > 365) {
				mRRule_MaxInstanceCnt = 365;
			}else{
				if(dispayDays < 31) {
					mRRule_MaxInstanceCnt = 31;
				}else{
					mRRule_MaxInstanceCnt = (int)dispayDays;
				}
			}
			break;
		case kWeeklyEnum:
			// Make sure we are dealing with basically in week increments
			
			// If they pick a week off date, then how many weeks will they select on, if set, they
			// all spawn at the same time
			cntEventsPerWeek = 1;
			if(mRRule_ComplexDaysOfWeekStrs != null) {
				cntEventsPerWeek = mRRule_ComplexDaysOfWeekStrs.length;
			}
			
			// Def, 2 years worth
			mRRule_MaxInstanceCnt = 104;
			
			// Example: 215 / 7 = 30 weeks, times 3 listed days gives 90. The result is clamped to
			// 6 to 365.
			totalEvents = (((int)(dispayDays / 7)) * cntEventsPerWeek);
			if(totalEvents > 365) {
				mRRule_MaxInstanceCnt = 365;
			}else{
				if(totalEvents < 6) {
					mRRule_MaxInstanceCnt = 6;
				}else{
					mRRule_MaxInstanceCnt = totalEvents;
				}
			}
			break;
		case kMonthlyEnum:
			// Example: 215 / 29 = 7 instances. The result is clamped to 6 to 24.
			dispayDays = (dispayDays / 29);
			if(dispayDays > 24) {
				mRRule_MaxInstanceCnt = 24;
			}else{
				if(dispayDays < 6) {
					mRRule_MaxInstanceCnt = 6;
				}else{
					mRRule_MaxInstanceCnt = (int)dispayDays;
				}
			}
			break;
		case kYearlyEnum:
			// Example: 215 / 365 = 0, which raises to the minimum of 6. The result is clamped to 6
			// to 12.
			dispayDays = dispayDays / 365;
			if(dispayDays > 12) {
				mRRule_MaxInstanceCnt = 12;
			}else{
				if(dispayDays < 6) {
					mRRule_MaxInstanceCnt = 6;
				}else{
					mRRule_MaxInstanceCnt = (int)dispayDays;
				}
			}
			break;
		}
	}
}
