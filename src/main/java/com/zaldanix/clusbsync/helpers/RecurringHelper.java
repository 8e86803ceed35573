package com.zaldanix.clusbsync.helpers;

import android.content.Context;

import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.ppp.ClxStringToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/** Class that stores recurrence information based on the standard RRule and
 *  expands it into instances as needed.
 */
public class RecurringHelper {
	public static final String TAG = "RecurringHelper";
	
	// Types of recurrence
	public static final int RECURRENCETYPE_NEVER        	 = 0;
	public static final int RECURRENCETYPE_DAILY        	 = 1;
	public static final int RECURRENCETYPE_WEEKLY       	 = 2;
	public static final int RECURRENCETYPE_MONTHLY_BYDAY	 = 3;
	public static final int RECURRENCETYPE_MONTHLY_BYDATE	 = 4;
	public static final int RECURRENCETYPE_YEARLY_BYDAY		 = 5;
	public static final int RECURRENCETYPE_YEARLY_BYDATE	 = 6;
	public static final int RECURRENCETYPE_CUSTOM            = 7;

	// What day of the month to recur
	public static final int BYDAY_LAST                       = -1;
	
	// What day of the week to recur (bit set)
	public static final int DAYOFWEEK_ALL                    = 127;
	/**
	 * 62 = Monday through Friday (2+4+8+16+32), and 65 = Sunday + Saturday (1+64).
	 */
	public static final int DAYOFWEEK_WEEKDAYS               = 62;
	public static final int DAYOFWEEK_WEEKENDS               = 65;
	/**
	 * One bit per day, Sunday = 1 up to Saturday = 64, so any mix fits in 127.
	 */
	public static final int DAYOFWEEK_SUNDAY                 = 1;
	public static final int DAYOFWEEK_MONDAY                 = 2;
	public static final int DAYOFWEEK_TUESDAY                = 4;
	public static final int DAYOFWEEK_WEDNESDAY              = 8;
	public static final int DAYOFWEEK_THURSDAY               = 16;
	public static final int DAYOFWEEK_FRIDAY                 = 32;
	public static final int DAYOFWEEK_SATURDAY               = 64;
	
	/**
	 * Fixed 24-hour days, with no daylight saving shift. These are used only for search ranges.
	 */
	public static final long   MILLISECONDS_PER_DAY          = 86400000L;
	public static final long   MILLISECONDS_PER_WEEK         = MILLISECONDS_PER_DAY * 7L;

	public static final long   ENDDATE_NONE                  = -1L;
	
	public int    m_iRecurrenceType        				 = RECURRENCETYPE_NEVER; // RECURRENCETYPE_*
	public long   m_lRecurrenceStartDate   				 = 0L;
	public long   m_lRecurrenceEndDate     				 = ENDDATE_NONE;
	public int    m_iInterval     		  				 = 0;
	public int    m_iDayOfWeek             				 = 0;
	/**
	 * 1-4 is the week in the month, BYDAY_LAST is the last, and 0 means unset.
	 */
	public int    m_iByDay                 				 = 0;
	public ArrayList<Long> m_arrayExceptions				 = new ArrayList<Long>();
	public ArrayList<RecurringInstance> m_arrayCustomDates= new ArrayList<RecurringInstance>();
	/**
	 * Set by getInstances: the first generated start on or past the until date, if one was
	 * reached.
	 */
	public long   m_lLastInstanceDate  	  				 = 0;
	public long   m_lLastInstanceGeneratedDate  	  		 = 0;
	public boolean m_bAllday           	  				 = false;
	public boolean m_bRegenerative           	  		 = false;
	public int     m_iOccurrences             	  		 = -1; // COUNT, -1 if not set
	/**
	 * Null when no BYMONTHDAY is known.
	 */
	public int[]   m_iByMonthDay     				 	 = null;
	
	/**
	 * End is start plus the caller's duration in getInstances. Date-only RDATE entries store end
	 * equal to start.
	 */
	public static class RecurringInstance {
		/** The starting date of the instance */
		public long m_lStartDate = 0L; 

		/** Then end date of the instance if start and end differ */
		public long m_lEndDate = 0L;
	}
	
	/** Constructor - Default */
	public RecurringHelper() {
		m_iRecurrenceType    = RECURRENCETYPE_NEVER;
		m_lRecurrenceStartDate = 0L;
		m_lRecurrenceEndDate = ENDDATE_NONE;
		m_iInterval    = 0;
		m_arrayCustomDates.clear();
	}
	
	/** Constructor */
	public RecurringHelper(int a_iType, long a_iStartDate, long a_iEndDate, int a_iInterval,
			int a_iDayOfWeek, int a_iByDay, String a_strExceptions) {
		m_iRecurrenceType    = a_iType;
		m_lRecurrenceStartDate = a_iStartDate;
		m_lRecurrenceEndDate = a_iEndDate;
		m_iInterval    = a_iInterval;
		m_iDayOfWeek     = a_iDayOfWeek;
		m_iByDay         = a_iByDay;
		
		parseExceptions(a_strExceptions);
	}
	
	/** Constructor */
	public RecurringHelper(int a_iType, long a_iStartDate, long a_iEndDate, int a_iInterval,
			int a_iDayOfWeek, String a_strExceptions) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		m_iRecurrenceType    = a_iType;
		m_lRecurrenceStartDate = a_iStartDate;
		m_lRecurrenceEndDate = a_iEndDate;
		m_iInterval    = a_iInterval;
		m_iDayOfWeek     = a_iDayOfWeek;
		
		parseExceptions(a_strExceptions);
		
		// The week-in-month is read in UTC, and a fifth week stays 5. toRRule writes 5 as -1.
		if (a_iType == RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY || a_iType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY) {
			cal.setTimeInMillis(m_lRecurrenceStartDate);
			m_iByDay = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		}
	}
	
	/** Constructor */
	public RecurringHelper(int a_iType, long a_iStartDate, long a_iEndDate, int a_iInterval, String a_strExceptions) {
		m_iRecurrenceType    = a_iType;
		m_lRecurrenceStartDate = a_iStartDate;
		m_lRecurrenceEndDate = a_iEndDate;
		m_iInterval    = a_iInterval;

		parseExceptions(a_strExceptions);
	}
	
	/** Constructor */
	public RecurringHelper(String a_strRRule, long a_iStartDate) {
		m_lRecurrenceStartDate = a_iStartDate;
		
		parseRRule(a_strRRule);		
	}
	
	/** Constructor */
	public RecurringHelper(String a_strRRule, long a_iStartDate, String a_strExceptions, String a_strRDate) {
		m_lRecurrenceStartDate = a_iStartDate;
		
		// The order matters. The start date must be set before parsing because BYMONTH, BYSETPOS
		// and COUNT work from it. parseRDate runs last because it switches to CUSTOM only when the
		// rule left the type at NEVER.
		parseRRule(a_strRRule);
		parseExceptions(a_strExceptions);
		parseRDate(a_strRDate);
	}
	
	/** Convert a frequency (FREQ=DAILY|WEEKLY|MONTHLY|YEARLY) to Type */
	protected static int frequencyToType(String str) {
		int iType = RECURRENCETYPE_NEVER;
		
		// MONTHLY and YEARLY map to the by-date types, and parseRRule promotes them when BYDAY is
		// present. CUSTOM must be upper case, and unknown values give NEVER.
		if (str.equalsIgnoreCase("DAILY"))
			iType = RECURRENCETYPE_DAILY;
		else if (str.equalsIgnoreCase("WEEKLY"))
			iType = RECURRENCETYPE_WEEKLY;
		else if (str.equalsIgnoreCase("MONTHLY"))
			iType = RECURRENCETYPE_MONTHLY_BYDATE;
		else if (str.equalsIgnoreCase("YEARLY"))
			iType = RECURRENCETYPE_YEARLY_BYDATE;
		else if (str.equals("CUSTOM"))
			iType = RECURRENCETYPE_CUSTOM;
		
		return iType;
	}
	 
	/** Returns the days of the week set in the bit set as a comma separated
	 *  list such as "MO,WE".
	 *  
	 * @param iDayOfWeek A bit set of days of the week
	 * @return String formatted as per the BYDAY RRULE field.
	 */
	protected static String getDayOfWeek(int iDayOfWeek) {
		int iCount;
		int iMaxCount;
		String strResult;
		ArrayList<String> arrayString;
		
		arrayString = new ArrayList<String>();
		
		if ((iDayOfWeek & RecurringHelper.DAYOFWEEK_SUNDAY) != 0)
			arrayString.add("SU");
		if ((iDayOfWeek & RecurringHelper.DAYOFWEEK_MONDAY) != 0)
			arrayString.add("MO");
		if ((iDayOfWeek & RecurringHelper.DAYOFWEEK_TUESDAY) != 0)
			arrayString.add("TU");
		if ((iDayOfWeek & RecurringHelper.DAYOFWEEK_WEDNESDAY) != 0)
			arrayString.add("WE");
		if ((iDayOfWeek & RecurringHelper.DAYOFWEEK_THURSDAY) != 0)
			arrayString.add("TH");
		if ((iDayOfWeek & RecurringHelper.DAYOFWEEK_FRIDAY) != 0)
			arrayString.add("FR");
		if ((iDayOfWeek & RecurringHelper.DAYOFWEEK_SATURDAY) != 0)
			arrayString.add("SA");
		
		iMaxCount = arrayString.size();
		strResult = "";
		// Days are emitted in order from Sunday to Saturday, and an empty mask gives "".
		for (iCount=0; iCount<iMaxCount; iCount++) {
			if (strResult.length() > 0)
				strResult += ",";
			
			strResult += arrayString.get(iCount);
		}
		
		return strResult;
	}
	
	/** Convert a string with days such as "MO,TU,WE" to a bitset */
	protected static int getDayOfWeek(String str) {
		int iDayOfWeek = 0;
		
		// Wrapping in commas makes each code match only as a whole entry. Matching is
		// case-sensitive, and unknown codes are ignored.
		str = "," + str + ",";
		if (str.indexOf(",SU,") >= 0)
			iDayOfWeek |= RecurringHelper.DAYOFWEEK_SUNDAY;
		if (str.indexOf(",MO,") >= 0)
			iDayOfWeek |= RecurringHelper.DAYOFWEEK_MONDAY;
		if (str.indexOf(",TU,") >= 0)
			iDayOfWeek |= RecurringHelper.DAYOFWEEK_TUESDAY;
		if (str.indexOf(",WE,") >= 0)
			iDayOfWeek |= RecurringHelper.DAYOFWEEK_WEDNESDAY;
		if (str.indexOf(",TH,") >= 0)
			iDayOfWeek |= RecurringHelper.DAYOFWEEK_THURSDAY;
		if (str.indexOf(",FR,") >= 0)
			iDayOfWeek |= RecurringHelper.DAYOFWEEK_FRIDAY;
		if (str.indexOf(",SA,") >= 0)
			iDayOfWeek |= RecurringHelper.DAYOFWEEK_SATURDAY;
		
		return iDayOfWeek;
	}
	
	public static boolean isCalendarDayOfWeekRecurrenceDayOfWeek(int iCalendarDayOfWeek, int iRecurrenceDayOfWeek) {
		int iDayOfWeek;
		
		iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(iCalendarDayOfWeek);
		return ((iDayOfWeek & iRecurrenceDayOfWeek) != 0);
	}
	
	public String toRRule() {
		Calendar  cal         = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		SimpleDateFormat sdfTZ  = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		Calendar calTimeZone = Calendar.getInstance();
		String   strRRule;
		boolean  bAddDayOfWeek;
		
		strRRule = "";
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(m_lRecurrenceStartDate);
		calTimeZone.setTimeInMillis(m_lRecurrenceStartDate);
		bAddDayOfWeek = false;
		
		switch (m_iRecurrenceType) {
		case RECURRENCETYPE_DAILY:
			strRRule += "RRULE:FREQ=DAILY"; 
			break;
		case RECURRENCETYPE_WEEKLY: 
			strRRule += "RRULE:FREQ=WEEKLY"; 
			bAddDayOfWeek = true;
			break;
		case RECURRENCETYPE_MONTHLY_BYDAY: 
			strRRule += "RRULE:FREQ=MONTHLY"; 
			bAddDayOfWeek = true;
			break;
		case RECURRENCETYPE_MONTHLY_BYDATE: 
			strRRule += "RRULE:FREQ=MONTHLY"; 
			break;
		case RECURRENCETYPE_YEARLY_BYDAY: 
			strRRule += "RRULE:FREQ=YEARLY"; 
			bAddDayOfWeek = true;
			break;
		case RECURRENCETYPE_YEARLY_BYDATE: 
			strRRule += "RRULE:FREQ=YEARLY"; 
			break;
		case RECURRENCETYPE_CUSTOM: 
			strRRule += "RRULE:FREQ=CUSTOM"; 
			break;
		default:
			strRRule += "RRULE:FREQ="; // Shouldn't happen
			break;
		}
		
		strRRule += ";INTERVAL=" + m_iInterval;
		if (bAddDayOfWeek == true) {
			// We use calTimeZone here because day of week is affected by time zone.
			if (m_iDayOfWeek == 0)
				m_iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(calTimeZone.get(Calendar.DAY_OF_WEEK)); 
			
			if (m_iRecurrenceType == RECURRENCETYPE_WEEKLY) {
				strRRule += ";BYDAY=" + getDayOfWeek(m_iDayOfWeek);
			} else {
				// A fifth week and BYDAY_LAST (-1) are both written as -1, followed by the day
				// codes. Example: "BYDAY=-1FR".
				if (m_iByDay == 5)
					strRRule += ";BYDAY=-1";
				else
					strRRule += ";BYDAY=" + m_iByDay;
				
				strRRule += getDayOfWeek(m_iDayOfWeek);
			}
		}
		
		// We use calTimeZone here because day of month is affected by time zone.
		if (m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDATE)
			strRRule += ";BYMONTHDAY=" + calTimeZone.get(Calendar.DAY_OF_MONTH);
		
		// COUNT is written only for regenerative rules with a count. Other rules fall back to
		// UNTIL, formatted in UTC without a trailing Z.
		if (m_bRegenerative == true && m_iOccurrences >= 0)
			strRRule += ";COUNT=" + m_iOccurrences;
		else {			
			if (m_lRecurrenceEndDate != ENDDATE_NONE)
				strRRule += ";UNTIL=" + sdf.format(m_lRecurrenceEndDate);
		}
		
		if (m_bRegenerative == true)
			strRRule += ";REGEN=1";
		
		return strRRule;
	}

	/** Returns a date list of our custom dates */
	public String toRDate() {
		return toRDate(false);
	}
	
	/** Returns a date list of our custom dates 
	 * @param bDateOnly true for a list of dates (yyyy-MM-dd) instead of an RDATE PERIOD list with times.
	 */
    public String toRDate(boolean bDateOnly) {
		SimpleDateFormat sdfTime   = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		SimpleDateFormat sdfDate   = new SimpleDateFormat("yyyy-MM-dd");
		String strResult;
		RecurringInstance recurring;
		
		// Only CUSTOM recurrences have an RDATE; other types return null.
		if (m_iRecurrenceType != RecurringHelper.RECURRENCETYPE_CUSTOM)
			return null;
		
		strResult = "";
		if (bDateOnly == false)
			strResult = "RDATE;VALUE=PERIOD:";
		int iMaxCount = m_arrayCustomDates.size();
		for (int c=0; c<iMaxCount; c++) {
			recurring = m_arrayCustomDates.get(c);
			if (c > 0)
				strResult += ",";
			if (bDateOnly == true)
				strResult += sdfDate.format(new Date(recurring.m_lStartDate));
			else
				strResult += sdfTime.format(new Date(recurring.m_lStartDate)) + "/" + sdfTime.format(new Date(recurring.m_lEndDate));
		}
		
		return strResult;
	}
	
    /** Parses the recurring rule string. 
     * @param a_strRRule String to be parsed.
     * */
    public boolean parseRRule(String a_strRRule) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		boolean bResult = false;
		String[] array;
		String strByDay;
		int      iMonth;
		int      iSetPos;
		boolean  bByDay;
		
		Calendar cal = Calendar.getInstance();
		
		// Any NumberFormatException or ParseException from a value ends the whole parse with
		// false. Fields set before the bad part stay changed.
		try {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Without the "RRULE:" prefix nothing is changed and false is returned.
			if (a_strRRule != null && a_strRRule.startsWith("RRULE:")) {
				a_strRRule = a_strRRule.substring(6);
			} else
				return false;
	
			// Defaults apply for each parse: DAILY when FREQ is missing, interval 1, no end, no
			// count. m_iDayOfWeek and m_iByMonthDay are not reset, so earlier values remain when
			// the rule has no BYDAY or BYMONTHDAY.
			m_iRecurrenceType       = RECURRENCETYPE_DAILY;
			m_iInterval             = 1;
			m_lRecurrenceEndDate    = ENDDATE_NONE;		
			m_iByDay                = 0;
			bByDay                  = false;
			iMonth                  = 0;
			iSetPos                 = 0;
			m_iOccurrences          = -1;
			m_bRegenerative         = false;
			
			array = a_strRRule.split(";");
			if (array != null) {
				for (String str : array) {
					// Reassigning array here does not disturb the loop, which iterates over the
					// original split. Parts without exactly one '=' are ignored.
					array = str.split("=");
					if (array != null && array.length == 2) {
						if (array[0].equalsIgnoreCase("FREQ"))
							m_iRecurrenceType = frequencyToType(array[1]);
						else if (array[0].equalsIgnoreCase("INTERVAL")) {
							m_iInterval = Integer.parseInt(array[1]);
							if (m_iInterval < 1)
								m_iInterval = 1;
						} else if (array[0].equalsIgnoreCase("BYDAY")) {
							// Optional leading week number such as "-1" or "2" followed by the days
							strByDay = array[1];
							int length = strByDay.length();
							// Leading sign and digits are the week number and the rest are day
							// codes. Examples: "2TU" gives 2 and TU, "-1SU" gives -1, "MO,WE"
							// leaves m_iByDay at 0. Only the first entry's number is read.
							for (int i = 0; i < length; i++) {
								char c = strByDay.charAt(i);
								if (c == '-' || (c >= '0' && c <= '9')) {
									continue;
								}
								if (i > 0) {
									m_iByDay = Integer.parseInt(strByDay.substring(0, i));
								}
								strByDay = strByDay.substring(i);
								break;
							}
							m_iDayOfWeek = getDayOfWeek(strByDay);
							// Any negative week, and any week of 5 or more, is stored as
							// BYDAY_LAST.
							if (m_iByDay < 0 || m_iByDay >= 5)
								m_iByDay = BYDAY_LAST;
							bByDay = true;
						} else if (array[0].equalsIgnoreCase("BYMONTHDAY")) {
							// Entries that are not numbers are dropped. If none remain,
							// m_iByMonthDay keeps its previous value.
							String[] arrayString = Utility.splitString(array[1], ",");
							ArrayList<Integer> arrayListInt = new ArrayList<Integer>();
							for (String strTemp : arrayString) {
								try {
									arrayListInt.add(Integer.parseInt(strTemp));
								} catch (NumberFormatException e) {
								}
							}
							if (arrayListInt.size() > 0) {
								m_iByMonthDay = new int[arrayListInt.size()];
								for (int i=0; i<arrayListInt.size(); i++) 
									m_iByMonthDay[i] = arrayListInt.get(i);
							}
						} else if (array[0].equalsIgnoreCase("UNTIL")) {
							// UNTIL is read as UTC yyyyMMdd'T'HHmmss; characters after the
							// pattern, such as a trailing Z, are not read. A date-only value fails
							// the parse.
							m_lRecurrenceEndDate = sdf.parse(array[1]).getTime();
						} else if (array[0].equalsIgnoreCase("WKST")) {
							// Week start is ignored
						} else if (array[0].equalsIgnoreCase("COUNT")) {
							m_iOccurrences = Integer.parseInt(array[1]);
						} else if (array[0].equalsIgnoreCase("REGEN")) {
							m_bRegenerative = true;
						} else if (array[0].equalsIgnoreCase("BYMONTH")) {
							iMonth = Integer.parseInt(array[1]);
						} else if (array[0].equalsIgnoreCase("BYSETPOS")) {
							iSetPos = Integer.parseInt(array[1]);
						} else {
							Log.d(TAG, "parseRRule() - Unknown parameter: '" + array[0] + "' in " + a_strRRule);
						}
					}
				}
			}
			
			// BYMONTH moves the start into that month in the default zone and keeps the day of
			// month.
			if (iMonth != 0) {
				// example: FREQ=YEARLY;COUNT=1;BYMONTH=1;BYDAY=TU
				cal.setTimeInMillis(m_lRecurrenceStartDate);
				cal.set(Calendar.MONTH, iMonth - 1);
				m_lRecurrenceStartDate = cal.getTimeInMillis();
			}
			
			// This requires m_iDayOfWeek to have a bit set; the first set day is searched for from
			// the 1st of the month. A positive position moves forward (iSetPos - 1) weeks. A
			// negative position with every day selected means the month's last day; otherwise it
			// means the last occurrence of that weekday.
			if (iSetPos != 0) {
				// example: FREQ=MONTHLY;COUNT=1;BYDAY=2TU 
				// example: FREQ=YEARLY;COUNT=1;BYMONTH=1;BYDAY=2SU;BYSETPOS=8,-1 
				cal.setTimeInMillis(m_lRecurrenceStartDate);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				
				// First find the proper day of the week
				int iCalendarDayOfWeek;
				iCalendarDayOfWeek = convertToCalendarDayOfWeek(m_iDayOfWeek);
				while (iCalendarDayOfWeek != 0 && cal.get(Calendar.DAY_OF_WEEK) != iCalendarDayOfWeek)
					cal.add(Calendar.DAY_OF_MONTH, 1);
				
				// Next set to the requested iSetPos
				if (iSetPos >= 0) {
					for (int iCount=1; iCount != iSetPos; iCount++)
						cal.add(Calendar.DAY_OF_MONTH, 7);
				} else if (m_iDayOfWeek == DAYOFWEEK_ALL) {
					// Last day of the month
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				} else {
					int iStartingMonth = cal.get(Calendar.MONTH);
					while (cal.get(Calendar.MONTH) == iStartingMonth)
						cal.add(Calendar.DAY_OF_MONTH, 7);
					cal.add(Calendar.DAY_OF_MONTH, -7);
				}
				
				m_lRecurrenceStartDate = cal.getTimeInMillis();
			}
			
			// BYDAY turns the by-date monthly and yearly types into by-day. A missing week number
			// is taken from the start date, with a fifth week stored as BYDAY_LAST.
			if (bByDay == true) {
				if (m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDATE)
					m_iRecurrenceType = RECURRENCETYPE_MONTHLY_BYDAY;
				else if (m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDATE)
					m_iRecurrenceType = RECURRENCETYPE_YEARLY_BYDAY;
				
				if (m_iByDay == 0) {
					cal.setTimeInMillis(m_lRecurrenceStartDate);
					m_iByDay = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
					if (m_iByDay == 5)
						m_iByDay = BYDAY_LAST;
					
					// If using BYSETPOS=-1 then the m_iByDay should be saved as -1
					if (iSetPos == -1)
						m_iByDay = BYDAY_LAST;
				}
			}
			
			// A weekly rule without BYDAY repeats on the start's weekday, taken as toRRule takes it.
			if (m_iRecurrenceType == RECURRENCETYPE_WEEKLY && m_iDayOfWeek == 0 && m_lRecurrenceStartDate != 0) {
				cal.setTimeInMillis(m_lRecurrenceStartDate);
				m_iDayOfWeek = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
			}
			
			// Events with a count are expanded and the last instance is used as the end date.
			if (m_lRecurrenceStartDate != 0 && m_iOccurrences > 0 && m_bRegenerative == false) {
				// Yearly recurrences use a range based on the interval; others are bounded by COUNT.
				// Thirteen intervals, so a COUNT up to 13 still reaches its last instance.
				long lEndDate = Long.MAX_VALUE;
				if (m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY || m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDATE)
					lEndDate = m_lRecurrenceStartDate + (365 * MILLISECONDS_PER_DAY * (m_iInterval * 13));
				
				ArrayList<RecurringInstance> array2 = getInstances(m_lRecurrenceStartDate, lEndDate, m_iOccurrences, 0, null);
				if (array2 != null)
					m_lRecurrenceEndDate = array2.get(array2.size()-1).m_lStartDate;
			}
			
			bResult = true;
		} catch (Exception e) {
			Log.e(TAG, "parseRRule() " + a_strRRule, e);
		}
		
		return bResult;
	}
	
    public void parseExceptions(String a_strExceptions) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String[] array;
		
    	try {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			if (a_strExceptions != null)
				a_strExceptions = a_strExceptions.trim();
	    	
			if (a_strExceptions != null && a_strExceptions.length() > 0) {
	        	// Entries are appended to any existing ones and each must be UTC yyyyMMdd. Unlike
	        	// addException, duplicates are kept here.
	        	array = a_strExceptions.split(",");
	        	
	        	for (String str : array) {
		        	Date date = sdf.parse(str);
		        	
		        	if (date != null)
		        		m_arrayExceptions.add(date.getTime());
		    	}
	        	
	        	// We must sort the exceptions so we can use a binary search on them later.
	        	Collections.sort(m_arrayExceptions, new Comparator<Long>() {
					@Override
					public int compare(Long l1, Long l2) {
						return l1.compareTo(l2);
					} 
				});
	        }
		} catch (Exception e) {
			Log.e(TAG, "parseExceptions()", e);
		}
	}
	
    /** Gets a comma delimited date string containing only the days that we have
     *  exceptions for. The exception dates are formatted as UTC yyyyMMdd. */
	public String getExceptions() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		int iMaxCount;
		String strResult;

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		strResult = "";
		
		iMaxCount = m_arrayExceptions.size();
		for (int c=0; c<iMaxCount; c++) {
			if (c > 0)
				strResult += ",";
			strResult += sdf.format(new Date(m_arrayExceptions.get(c)));
		}
		
		return strResult;
	}
	
	public long getException(int iIndex) {
		long lResult;
		
		lResult = 0;
		
		if (m_arrayExceptions.size() > iIndex)
			lResult = m_arrayExceptions.get(iIndex);
		
		return lResult;
	}

	public int getExceptionCount() {
	    return m_arrayExceptions.size();
	}
	
	/** Given a date will return true of the date is an exception for this appointment
	 * @param lUTCDate A date that has been converted to UTC Time
	 * @return True if the date is an exception, false otherwise.
	 */
	public boolean isException(long lUTCDate) {
	    boolean bResult;
	    int iIndex;
		
		bResult = false;

		if (m_arrayExceptions != null) {
	        // The match is exact to the millisecond, so lUTCDate must be midnight UTC of the date,
	        // as getInstances builds it.
	        iIndex = Collections.binarySearch(m_arrayExceptions, lUTCDate, new Comparator<Long>() {
	            @Override
	            public int compare(Long l1, Long l2) {
	                return l1.compareTo(l2);
	            }
	        }); 

			if (iIndex >= 0)
				bResult = true;
		}
		
		return bResult;
	}
	
	public void addException(long lDate) {
	    int iResult;
	    
        iResult = Collections.binarySearch(m_arrayExceptions, lDate, new Comparator<Long>() {
            @Override
            public int compare(Long l1, Long l2) {
                return l1.compareTo(l2);
            }
        }); 
			
        // The value is not found so we can simply add it
        if (iResult < 0)
            m_arrayExceptions.add(-iResult - 1, lDate);
	}
	
	/** Adds an exception for the UTC date of the timestamp */
	public void addExceptionUTCDate(long a_lTimeStamp) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		cal.setTimeInMillis(a_lTimeStamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		addException(cal.getTimeInMillis());
	}
	
	/** Adds an exception for the local date of the timestamp, stored as midnight UTC */
	public void addExceptionLocalDate(long a_lTimeStamp) {
		Calendar cal = Calendar.getInstance();
		Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		cal.setTimeInMillis(a_lTimeStamp);
		// This takes the local calendar date, unlike addExceptionUTCDate. Example: 01:00 on the
		// 6th in UTC+2 is 23:00 UTC on the 5th. This method stores the 6th, while
		// addExceptionUTCDate stores the 5th.
		calUTC.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		calUTC.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		calUTC.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		calUTC.set(Calendar.HOUR_OF_DAY, 0);
		calUTC.set(Calendar.MINUTE, 0);
		calUTC.set(Calendar.SECOND, 0);
		calUTC.set(Calendar.MILLISECOND, 0);
		
		addException(calUTC.getTimeInMillis());
	}
    
    /** Add timestamp which is stored in yyyyMMdd format */
    public void addException(String a_strDate) {
        Calendar cal;
        ClxStringToken token;
        int iYear;
        int iMonth;
        int iDayOfMonth;
        
        // Strings of 8 or more characters are taken as compact yyyyMMdd, and anything after the
        // 8th character is dropped. Shorter strings must already use dashes.
        if (a_strDate != null && a_strDate.length() >= 8)
        	a_strDate = a_strDate.substring(0, 4) + "-" + a_strDate.substring(4, 6) + "-" + a_strDate.substring(6, 8);
        try {
            if (a_strDate != null && !a_strDate.equals("") && !a_strDate.equals("-")) {
                token  = new ClxStringToken(a_strDate, "-");
                
                iYear       = Integer.valueOf(token.getNextToken("-"));
                iMonth      = Integer.valueOf(token.getNextToken("-"));
                iDayOfMonth = Integer.valueOf(token.getNextToken(" "));

                cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                
                // Set the date at midnight UTC
                cal.set(Calendar.YEAR, iYear);
                cal.set(Calendar.MONTH, iMonth-1);
                cal.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                
                addException(cal.getTimeInMillis());
            }
        } catch (Exception e) {
            Log.e(TAG, "RecurringHelper.addException(" + a_strDate + ")", e);
        }
    }
	
	public void removeException(int iIndex) {
		if (iIndex >= 0 && iIndex < m_arrayExceptions.size())
			m_arrayExceptions.remove(iIndex);
	}
	
	public void clearExceptions() {
		m_arrayExceptions.clear();
	}
	
	/** Parses the recurring date list Example:
	 *   RDATE;VALUE=PERIOD:19960403T020000Z/19960403T040000Z,19960404T010000Z/19960404T030000Z
	 *   or a comma separated list of yyyy-MM-dd dates.
	 * @param a_strRDate String to be parsed.
	 * */
	public void parseRDate(String a_strRDate) {
		SimpleDateFormat sdfPeriod = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		SimpleDateFormat sdfDate   = new SimpleDateFormat("yyyy-MM-dd");
		RecurringInstance recurring;
		String[] array;
		String[] arrayValue;
		String[] arrayPeriods;
		String[] arrayPeriod;
		int iCount;
		int iMaxCount;
		int iCountInner;
		int iMaxCountInner;
		boolean bIsDate;
		
		try {
			// An RDATE list turns a recurrence with no type into CUSTOM. An existing RRULE type is
			// kept.
			if (m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER && a_strRDate != null && a_strRDate.trim().length() > 0)
				m_iRecurrenceType = RecurringHelper.RECURRENCETYPE_CUSTOM;
			
			if (a_strRDate != null && a_strRDate.length() > 0) {
				bIsDate = false;
				
				// With the "RDATE;" prefix the parts are split on ';' and read as VALUE=PERIOD
				// start/end pairs. Otherwise a '-' marks a comma-separated yyyy-MM-dd list. Both
				// formats are parsed in the default time zone, matching toRDate.
				if (a_strRDate.startsWith("RDATE;")) {
					bIsDate    = false;
					a_strRDate = a_strRDate.substring(6);
				} else if (a_strRDate.indexOf("-") >= 0) {
					bIsDate    = true;
				}
					
				if (bIsDate == true)
					array = a_strRDate.split(",");
				else
					array = a_strRDate.split(";");
				
				iMaxCount = 0;
				if (array != null)
					iMaxCount = array.length;
				
				iMaxCountInner = 0;
				for (iCount=0; iCount<iMaxCount; iCount++) {
					// Process VALUE=PERIOD 
					if (array[iCount].startsWith("VALUE")) {
						arrayValue = array[iCount].split("=");
						
						// VALUE
						if (arrayValue != null && arrayValue.length == 2) {
							// PERIOD
							if (arrayValue[1].startsWith("PERIOD:")) {
								arrayPeriods = arrayValue[1].substring(7).split(",");
								if (arrayPeriods != null)
									iMaxCountInner = arrayPeriods.length;
								
								for (iCountInner=0; iCountInner<iMaxCountInner; iCountInner++) {
									arrayPeriod = arrayPeriods[iCountInner].split("/");
									
									if (arrayPeriod != null && arrayPeriod.length == 2) {
										try {
											recurring = new RecurringInstance();
											recurring.m_lStartDate = sdfPeriod.parse(arrayPeriod[0]).getTime();
											recurring.m_lEndDate   = sdfPeriod.parse(arrayPeriod[1]).getTime();
											m_arrayCustomDates.add(recurring);
										} catch (ParseException e) {
											Log.e(TAG, "parseRDate() (Period)", e);
										}								
									}
								}
							} // PERIOD
						} //(VALUE=)
					} else if (bIsDate == true) {
						// Date-only entries must be exactly 10 characters; others are skipped.
						// Their end equals their start.
						if (array[iCount] != null && array[iCount].length() == 10) {
							// Only allow YYYY-MM-DD format
							recurring = new RecurringInstance();
							recurring.m_lStartDate = sdfDate.parse(array[iCount]).getTime();
							recurring.m_lEndDate   = recurring.m_lStartDate;
							m_arrayCustomDates.add(recurring);
						}
					}
				}
			}
			
			// Custom dates are kept sorted by start so getInstances and toRDate emit them in
			// order.
			Collections.sort(m_arrayCustomDates, new Comparator<RecurringInstance>() {
	            @Override
	            public int compare(RecurringInstance r1, RecurringInstance r2) {
	                return ((Long)r1.m_lStartDate).compareTo(r2.m_lStartDate);
	            }
	        }); 				
		} catch (Exception e) {
			Log.e(TAG, "parseRDate()", e);
		}
	}
	
	/** Calculates the start and end dates for the recurrence */
	public ArrayList<RecurringInstance> getInstances(long a_lRangeStart, long a_lRangeEnd, 
			int a_iMaxCount, long a_lDuration, String a_strTimeZone) {
		ArrayList<RecurringInstance> arrayResult = null;
		RecurringInstance recurringInstance;
		Calendar calUTC        = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calLocal      = Calendar.getInstance();
		Calendar cal;
		int      iCount;
		int      iMaxCount;
		int      iDaysPer;
		int      iDaysSet;
		int      iDayOfWeek;
		int      iCalendarDayOfWeek;
		int      iCurrentDayOfWeek;
		int      iMatchCount;
		int      iDayOfMonth;
		int      iWeekInMonth;
		long     lDate;
		long     lDateUTC;
		long     lInterval;
		long     lTemp;
		long     lUntilDate;
		boolean  bLoop;
		boolean  bSkip;
		boolean  bEventStartsBeyondRange;
		TimeZone tz;

		if (a_lRangeStart > a_lRangeEnd)
			return null;
		
		tz = TimeZone.getDefault();
		
		if (m_lRecurrenceEndDate == ENDDATE_NONE)
			lUntilDate = ENDDATE_NONE;
		else {
			// The until value is widened to 23:59:59.999 on its UTC calendar date so that an
			// instance on the final day is included. For timed events with a zone, that end of day
			// is taken in the event's zone instead of UTC.
			if (m_bAllday == false && a_strTimeZone != null && a_strTimeZone.length() != 0) {
				calUTC.setTimeInMillis(m_lRecurrenceEndDate);
				Calendar calTimeZone = Calendar.getInstance(TimeZone.getTimeZone(a_strTimeZone));
				calTimeZone.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
				calTimeZone.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
				calTimeZone.set(Calendar.DAY_OF_MONTH, calUTC.get(Calendar.DAY_OF_MONTH));
				
				calTimeZone.set(Calendar.HOUR_OF_DAY, 23);
				calTimeZone.set(Calendar.MINUTE, 59);
				calTimeZone.set(Calendar.SECOND, 59);
				calTimeZone.set(Calendar.MILLISECOND, 999);
				lUntilDate = calTimeZone.getTimeInMillis();
			} else {
				calUTC.setTimeInMillis(m_lRecurrenceEndDate);
				
				// Force the end date so that it will include the last day
				calUTC.set(Calendar.HOUR_OF_DAY, 23);
				calUTC.set(Calendar.MINUTE, 59);
				calUTC.set(Calendar.SECOND, 59);
				calUTC.set(Calendar.MILLISECOND, 999);
				lUntilDate = calUTC.getTimeInMillis();
			}
		}

		m_lLastInstanceDate = 0;
		m_lLastInstanceGeneratedDate = 0;
		
		if (m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_CUSTOM) {
			cal = Calendar.getInstance();
			if (a_strTimeZone != null && a_strTimeZone.length() != 0)
				cal = Calendar.getInstance(TimeZone.getTimeZone(a_strTimeZone));
			
			Calendar calStart = Calendar.getInstance(cal.getTimeZone());
			
			arrayResult = new ArrayList<RecurringInstance>();
			
			iMaxCount = m_arrayCustomDates.size();
			for (iCount=0; iCount<iMaxCount; iCount++) {
				recurringInstance = m_arrayCustomDates.get(iCount);
				RecurringInstance recurringData = new RecurringInstance();

				// Each custom date keeps its own calendar date but takes the hour, minute and
				// second of the recurrence start in the chosen zone.
				cal.setTimeInMillis(recurringInstance.m_lStartDate);
				calStart.setTimeInMillis(m_lRecurrenceStartDate);

				cal.set(Calendar.HOUR_OF_DAY, calStart.get(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE));
				cal.set(Calendar.SECOND, calStart.get(Calendar.SECOND));
				cal.set(Calendar.MILLISECOND, 0);
				recurringData.m_lStartDate = cal.getTimeInMillis();
				recurringData.m_lEndDate   = recurringData.m_lStartDate + a_lDuration;

				// Custom dates are kept when either their start or their end lies within the
				// range.
				if (recurringData.m_lStartDate < a_lRangeStart || recurringData.m_lStartDate > a_lRangeEnd) {
					if (recurringData.m_lEndDate < a_lRangeStart || recurringData.m_lEndDate > a_lRangeEnd) {
						continue;
					}
				}
				arrayResult.add(recurringData);
			}
			
		} else if (m_iRecurrenceType != RecurringHelper.RECURRENCETYPE_NEVER) {
			cal = Calendar.getInstance();
			if (a_strTimeZone != null && a_strTimeZone.length() != 0)
				cal = Calendar.getInstance(TimeZone.getTimeZone(a_strTimeZone));
			
			arrayResult = new ArrayList<RecurringInstance>();
    
			// The first instance is the later of the recurrence start and a non-zero range start.
			// The pattern is stepped forward from that date.
			lDate                       = m_lRecurrenceStartDate;
			if (a_lRangeStart > lDate && a_lRangeStart != 0)
				lDate = a_lRangeStart;
			
			cal.setTimeInMillis(m_lRecurrenceStartDate);
			iCalendarDayOfWeek       = convertToCalendarDayOfWeek(m_iDayOfWeek);
			iDayOfMonth              = cal.get(Calendar.DAY_OF_MONTH);
			iWeekInMonth             = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			bEventStartsBeyondRange  = false;
			iDayOfWeek               = convertCalendarDayOfWeek(iCalendarDayOfWeek);
			iDaysSet                 = getNumberOfDaysSet(m_iDayOfWeek);
			bLoop                    = true;
			iCount                   = 0;
			
			if (m_iInterval < 1)
				m_iInterval = 1;

			// Daylight savings adjustment of the start date (not used)
			if (tz.inDaylightTime(new Date(lDate)) == true) {
				lInterval = lDate + tz.getDSTSavings();
			} else {
				lInterval = lDate - tz.getDSTSavings();
			}
			
			while (bLoop == true) {
				iCount++;
				
				// Prevent infinite loop. Return what we have.
				if (a_iMaxCount > 0 && iCount > a_iMaxCount)
					break; 
	
				recurringInstance = new RecurringInstance();
				bSkip = false;

				if (iCount == 1)
					recurringInstance.m_lStartDate = lDate;
				else {
					switch (m_iRecurrenceType) {
					case RECURRENCETYPE_DAILY:
						cal.setTimeInMillis(lDate);
						cal.add(Calendar.DAY_OF_MONTH, m_iInterval);
						recurringInstance.m_lStartDate = cal.getTimeInMillis();
						break;
						
					case RECURRENCETYPE_WEEKLY:
						iDaysPer = 1;
						
						if (m_bRegenerative == true) {
							// Regenerative events continue from today's date once the time of day has passed
							cal.setTimeInMillis(lDate);
							cal.set(Calendar.YEAR, calLocal.get(Calendar.YEAR));
							cal.set(Calendar.MONTH, calLocal.get(Calendar.MONTH));
							cal.set(Calendar.DAY_OF_MONTH, calLocal.get(Calendar.DAY_OF_MONTH));
	
							if (cal.getTimeInMillis() < calLocal.getTimeInMillis() && cal.getTimeInMillis() > lDate)
								lDate = cal.getTimeInMillis();
							
							// Only have to advance by 1 week when interval is 1
							if (m_iInterval > 1)
								iDaysPer = m_iInterval * 7;
							else
								iDaysPer = 7;
						} else {
							cal.setTimeInMillis(lDate);
							iDayOfWeek               = cal.get(Calendar.DAY_OF_WEEK);
							iDayOfWeek               = convertCalendarDayOfWeek(iDayOfWeek);
							
							// Start looking from the day after the previous instance
							if (iCount != 1) {
								// This is needed to prevent us from getting stuck in an infinite loop
								iDayOfWeek = iDayOfWeek << 1;
								iDaysPer = 1;
								
								// Look for a day of the week that is set
								while (iDayOfWeek <= RecurringHelper.DAYOFWEEK_SATURDAY && (m_iDayOfWeek & iDayOfWeek) == 0) {
									iDaysPer++;
									iDayOfWeek = iDayOfWeek << 1;
								}
								
								
								// We reached the end of the week and need to advance by
								// m_iInterval and reset our iDayOfWeek
								if (iDayOfWeek > RecurringHelper.DAYOFWEEK_SATURDAY) {
									iDayOfWeek = 1;
									while (iDayOfWeek <= RecurringHelper.DAYOFWEEK_SATURDAY && (m_iDayOfWeek & iDayOfWeek) == 0) {
										iDaysPer++;
										iDayOfWeek = iDayOfWeek << 1;
									}
									
									if (m_iInterval > 1)
										iDaysPer += (m_iInterval - 1) * 7;
								}
							}
						}
						cal.setTimeInMillis(lDate);
						cal.add(Calendar.DAY_OF_MONTH, iDaysPer);
						recurringInstance.m_lStartDate = cal.getTimeInMillis();
						break;
						
					case RECURRENCETYPE_MONTHLY_BYDATE:
						cal.setTimeInMillis(lDate);
						// The day is set to 1 before adding months so a long month does not spill
						// into the next one. The original day is then clamped to the new month's
						// length. Example: a start on the 31st yields the 30th in a 30-day month
						// and the 31st again where it exists, because iDayOfMonth always comes
						// from the recurrence start.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.add(Calendar.MONTH, m_iInterval);
						
						lTemp = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						if (iDayOfMonth > lTemp)
							cal.set(Calendar.DAY_OF_MONTH, (int)lTemp);
						else
							cal.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
						
						recurringInstance.m_lStartDate = cal.getTimeInMillis();
						break;
						
					case RECURRENCETYPE_MONTHLY_BYDAY:
						if (iDaysSet > 1) {
							cal.setTimeInMillis(lDate);
							cal.set(Calendar.DAY_OF_MONTH, 1);
							cal.add(Calendar.MONTH, m_iInterval);
							
							// BYDAY_LAST starts from the month's final day and walks backwards.
							if (m_iByDay == BYDAY_LAST)
								cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
							
							// Move forward to the nth matching day, or back from the end of the month for the last one
							iMatchCount = 0;
							// This walks day by day and counts days whose bit is in m_iDayOfWeek.
							// It stops on the m_iByDay-th match. For BYDAY_LAST it walks backwards
							// from the month's last day to the first match. Example: m_iByDay 2
							// with DAYOFWEEK_WEEKDAYS gives the second weekday of the month.
							while ((m_iByDay != BYDAY_LAST && iMatchCount < m_iByDay) || (m_iByDay == BYDAY_LAST && iMatchCount == 0)) {
								if ((RecurringHelper.convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK)) & m_iDayOfWeek) != 0) {
									iMatchCount++;
								}
								
								if (iMatchCount >= m_iByDay && (m_iByDay != BYDAY_LAST || iMatchCount != 0))
									continue;
								
								if (m_iByDay == BYDAY_LAST)
									cal.add(Calendar.DAY_OF_MONTH, -1);
								else
									cal.add(Calendar.DAY_OF_MONTH, 1);
							}
							
							recurringInstance.m_lStartDate = cal.getTimeInMillis();
						} else {
							cal.setTimeInMillis(lDate);
							cal.set(Calendar.DAY_OF_MONTH, 1);
							cal.add(Calendar.MONTH, m_iInterval);
							iCurrentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
							if (iCalendarDayOfWeek < iCurrentDayOfWeek)
								cal.add(Calendar.DAY_OF_MONTH, (7 - (iCurrentDayOfWeek - iCalendarDayOfWeek)));
							else
								cal.add(Calendar.DAY_OF_MONTH, (iCalendarDayOfWeek - iCurrentDayOfWeek));
							
							// A single weekday keeps the week-in-month of the original start date
							// (iWeekInMonth), not m_iByDay. BYDAY_LAST picks the month's final
							// occurrence of that weekday.
							if (m_iByDay == BYDAY_LAST)
								cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, cal.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
							else
								cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, iWeekInMonth);
							
							recurringInstance.m_lStartDate = cal.getTimeInMillis();
						}
						break;
						
					case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
						if (iDaysSet > 1) {
							cal.setTimeInMillis(lDate);
							cal.set(Calendar.DAY_OF_MONTH, 1);
							cal.add(Calendar.YEAR, m_iInterval);
							
							if (m_iByDay == BYDAY_LAST)
								cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
								
							// The first listed day of the month that falls on a selected weekday
							// is used. If none does, the instance is marked to skip.
							if (m_iByMonthDay != null && m_iByMonthDay.length > 0) {
								// Use the first listed day of the month that falls on a selected day of the week
								bSkip = true;
								for (int iDay : m_iByMonthDay) {
									cal.set(Calendar.DAY_OF_MONTH, iDay);
									if ((RecurringHelper.convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK)) & m_iDayOfWeek) != 0) {
										bSkip = false;
										break;
									}
								}
							} else {
								// Move forward to the nth matching day, or back from the end of the month for the last one
								iMatchCount = 0;
								while ((m_iByDay != BYDAY_LAST && iMatchCount < m_iByDay) || (m_iByDay == BYDAY_LAST && iMatchCount == 0)) {
									if ((RecurringHelper.convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK)) & m_iDayOfWeek) != 0) {
										iMatchCount++;
									}
									
									if (iMatchCount >= m_iByDay && (m_iByDay != BYDAY_LAST || iMatchCount != 0))
										continue;
									
									if (m_iByDay == BYDAY_LAST)
										cal.add(Calendar.DAY_OF_MONTH, -1);
									else
										cal.add(Calendar.DAY_OF_MONTH, 1);
								}
							}
							
							recurringInstance.m_lStartDate = cal.getTimeInMillis();
						} else {
							cal.setTimeInMillis(lDate);
							cal.set(Calendar.DAY_OF_MONTH, 1);
							cal.add(Calendar.YEAR, m_iInterval);
							
							if (m_iByMonthDay != null && m_iByMonthDay.length > 0 ) {
								cal.set(Calendar.DAY_OF_MONTH, m_iByMonthDay[0]);
							}
							
							iCurrentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
							if (iCalendarDayOfWeek < iCurrentDayOfWeek)
								cal.add(Calendar.DAY_OF_MONTH, (7 - (iCurrentDayOfWeek - iCalendarDayOfWeek)));
							else
								cal.add(Calendar.DAY_OF_MONTH, (iCalendarDayOfWeek - iCurrentDayOfWeek));
		
							if (m_iByMonthDay == null || m_iByMonthDay.length == 0) {
								if (m_iByDay == BYDAY_LAST)
									cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, cal.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
								else
									cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, iWeekInMonth);
							}
							
							recurringInstance.m_lStartDate = cal.getTimeInMillis();
						}
						
						// If we are supposed to fall on a certain day of the month make sure our start date matches
						if (m_iByMonthDay != null && m_iByMonthDay.length > 0) {
							if (!isDay(cal.get(Calendar.DAY_OF_MONTH),m_iByMonthDay))
								bSkip = true;
							
							// When the generated day is not in m_iByMonthDay, the first listed day
							// of that year's month is used as the next base date. bSkip keeps it
							// out of the results.
							if (bSkip == true) {
								cal.setTimeInMillis(lDate);
								cal.set(Calendar.DAY_OF_MONTH, 1);
								cal.add(Calendar.YEAR, m_iInterval);
								cal.set(Calendar.DAY_OF_MONTH, m_iByMonthDay[0]); // Supports only 1 so we use the first
								recurringInstance.m_lStartDate = cal.getTimeInMillis();
							}
						}
						break;
						
					case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
						cal.setTimeInMillis(lDate);
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.add(Calendar.YEAR, m_iInterval);
						
						// As with monthly, the 29th of February becomes the 28th in non-leap years
						// and returns to the 29th in leap years.
						lTemp = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						if (iDayOfMonth > lTemp)
							cal.set(Calendar.DAY_OF_MONTH, (int)lTemp);
						else
							cal.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
						
						recurringInstance.m_lStartDate = cal.getTimeInMillis();
						break;
					} // switch (m_iType)
					
				} // if (iCount == 1)
				
				recurringInstance.m_lEndDate = recurringInstance.m_lStartDate + a_lDuration;

				// As with custom dates, an instance past the range end is not kept; generation ends there.
				if (recurringInstance.m_lStartDate > a_lRangeEnd)
					break;

				// This builds the key that exceptions are matched against: the instance's calendar
				// date as midnight UTC. For all-day events the date is taken from cal and rebuilt
				// in UTC. For timed events, local midnight has its zone offset added back.
				// Example: midnight in UTC-5 is 05:00 UTC, and adding -5h gives 00:00 UTC on the
				// same date, matching the yyyyMMdd form used by parseExceptions.
				if (m_bAllday == true) {
					cal.setTimeInMillis(recurringInstance.m_lStartDate);
					calUTC.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0 , 0);
					calUTC.set(Calendar.MILLISECOND, 0);
					lDateUTC = calUTC.getTimeInMillis();
				} else {
					cal.setTimeInMillis(recurringInstance.m_lStartDate);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					lDateUTC = cal.getTimeInMillis();
					lDateUTC += cal.getTimeZone().getOffset(lDateUTC);
				}
				
				// Add the instance if it is not beyond the end date and it is not an exception
				if ((m_lRecurrenceEndDate == ENDDATE_NONE || recurringInstance.m_lStartDate <= lUntilDate) && 
						isException(lDateUTC) == false) {
					if ((m_bRegenerative == false || arrayResult.size() < m_iOccurrences || m_iOccurrences < 0) && bSkip == false)
						arrayResult.add(recurringInstance);
				}
				// lDate advances to every generated date, including exceptions and bSkip
				// placeholders. This keeps excluded dates from stalling the sequence.
				lDate = recurringInstance.m_lStartDate;
	
				// Once past the range, stop when the end date was passed or an instance was found
				if (bEventStartsBeyondRange == true && ((m_lRecurrenceEndDate != ENDDATE_NONE && recurringInstance.m_lStartDate > lUntilDate) || arrayResult.size() > 0)) {
					bLoop = false;
				}
					
				if ((recurringInstance.m_lStartDate < a_lRangeStart || recurringInstance.m_lStartDate > a_lRangeEnd) &&
						(recurringInstance.m_lEndDate < a_lRangeStart || recurringInstance.m_lEndDate > a_lRangeEnd)) {
					bEventStartsBeyondRange = true;
				}

				if (lDate >= a_lRangeEnd || (m_lRecurrenceEndDate != ENDDATE_NONE && lDate >= lUntilDate))
					bEventStartsBeyondRange = true;
				
				if (m_lRecurrenceEndDate != ENDDATE_NONE && lDate >= lUntilDate) {
					m_lLastInstanceDate = recurringInstance.m_lStartDate; 
				}

				m_lLastInstanceGeneratedDate = recurringInstance.m_lStartDate;
			}
		}
		
		return arrayResult;
	} // ArrayList<RecurringInstance> getInstances
	
    public String getDisplayText(Context context) {
		return getDisplayText(context, "\n");
	}
    
    public String getDisplayText(Context context, String strCRLF) {
    	ClxSimpleDateFormat formatDate = ClxSimpleDateFormat.getLongDateFormat(context);

    	formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return getDisplayText(context, strCRLF, formatDate);
    }
    
    public String getDisplayText(Context context, String strCRLF, ClxSimpleDateFormat formatDate) {
		ClxSimpleDateFormat formatDayTime = new ClxSimpleDateFormat("MMMM d");
		ClxSimpleDateFormat formatDayTimeYear = new ClxSimpleDateFormat("MMMM");
		ArrayList<String> arrayString;
		Calendar cal = Calendar.getInstance();
		String strResult;
		String strTemp;
		String strInterval;
		String strDay;
		String strOrdinal;
		String strByDay;
		TimeZone tz;
		int iCount;
    	
    	strResult = "";
    	strInterval = null;
    	tz = TimeZone.getDefault();

		switch (m_iRecurrenceType) {
    	case RecurringHelper.RECURRENCETYPE_DAILY:
    		strResult += context.getString(R.string.Recur_Day);
    		strInterval = context.getString(R.string.every_x_days);
    		break;
    	case RecurringHelper.RECURRENCETYPE_WEEKLY:
    		strResult += context.getString(R.string.Recur_Week);
    		strInterval = context.getString(R.string.every_x_weeks);
    		break;
    	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
    		strResult += context.getString(R.string.Recur_MonthByDay);
    		strInterval = context.getString(R.string.every_x_months);
    		break;
    	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
    		strResult += context.getString(R.string.Recur_MonthByDate);
    		strInterval = context.getString(R.string.every_x_months);
    		break;
    	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
    		strResult += context.getString(R.string.Recur_YearByDay);
    		strInterval = context.getString(R.string.every_x_years);
    		break;
    	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
    		strResult += context.getString(R.string.Recur_YearByDate);
    		strInterval = context.getString(R.string.every_x_years);
    		break;
		} // switch (m_iType) 
    	
    	strResult += strCRLF;

    	
    	strDay = "";
    	arrayString = new ArrayList<String>();
    	if (m_iDayOfWeek == RecurringHelper.DAYOFWEEK_ALL)
    		strDay = context.getString(R.string.Day);
    	else if (m_iDayOfWeek == RecurringHelper.DAYOFWEEK_WEEKDAYS) {
			strDay = context.getString(R.string.weekday);
    	} else {
    		iCount = 0;
        	if ((m_iDayOfWeek & RecurringHelper.DAYOFWEEK_SUNDAY) == RecurringHelper.DAYOFWEEK_SUNDAY) {
        		arrayString.add(getString_DayOfWeek(RecurringHelper.DAYOFWEEK_SUNDAY));
        		iCount++;
        	}
        	if ((m_iDayOfWeek & RecurringHelper.DAYOFWEEK_MONDAY) == RecurringHelper.DAYOFWEEK_MONDAY) {
        		arrayString.add(getString_DayOfWeek(RecurringHelper.DAYOFWEEK_MONDAY));
        		iCount++;
        	}
        	if ((m_iDayOfWeek & RecurringHelper.DAYOFWEEK_TUESDAY) == RecurringHelper.DAYOFWEEK_TUESDAY) {
        		arrayString.add(getString_DayOfWeek(RecurringHelper.DAYOFWEEK_TUESDAY));
        		iCount++;
        	}
        	if ((m_iDayOfWeek & RecurringHelper.DAYOFWEEK_WEDNESDAY) == RecurringHelper.DAYOFWEEK_WEDNESDAY) {
        		arrayString.add(getString_DayOfWeek(RecurringHelper.DAYOFWEEK_WEDNESDAY));
        		iCount++;
        	}
        	if ((m_iDayOfWeek & RecurringHelper.DAYOFWEEK_THURSDAY) == RecurringHelper.DAYOFWEEK_THURSDAY) {
        		arrayString.add(getString_DayOfWeek(RecurringHelper.DAYOFWEEK_THURSDAY));
        		iCount++;
        	}
        	if ((m_iDayOfWeek & RecurringHelper.DAYOFWEEK_FRIDAY) == RecurringHelper.DAYOFWEEK_FRIDAY) {
        		arrayString.add(getString_DayOfWeek(RecurringHelper.DAYOFWEEK_FRIDAY));
        		iCount++;
        	}
        	if ((m_iDayOfWeek & RecurringHelper.DAYOFWEEK_SATURDAY) == RecurringHelper.DAYOFWEEK_SATURDAY) {
        		arrayString.add(getString_DayOfWeek(RecurringHelper.DAYOFWEEK_SATURDAY));
        		iCount++;
        	}

	   		 switch (iCount) {
	         case 1: strDay = "%1"; break;
	         case 2: strDay = context.getString(R.string.list2); break;
	         case 3: strDay = context.getString(R.string.list3); break;
	         case 4: strDay = context.getString(R.string.list4); break;
	         case 5: strDay = context.getString(R.string.list5); break;
	         case 6: strDay = context.getString(R.string.list6); break;
	         case 7: strDay = context.getString(R.string.list7); break;
	         default: strDay = null; break;
			}
	   		
	   		 if (strDay != null)
	   			 strDay = Utility.getString(strDay, arrayString.toArray(new String[arrayString.size()]));
    	}

		if (m_iRecurrenceType == RECURRENCETYPE_WEEKLY && m_bRegenerative == false) {
			strResult += strDay;
			strResult += strCRLF; 
		} else if (m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDAY || m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY) {
			if (m_bAllday == true) 
				tz = TimeZone.getTimeZone("UTC");
			
			formatDayTime.setTimeZone(tz);
			formatDayTimeYear.setTimeZone(tz);
			
			strOrdinal = null;
			switch (m_iByDay) {
			case 1: strOrdinal = context.getString(R.string.first);   break;
			case 2: strOrdinal = context.getString(R.string.second);  break;
			case 3: strOrdinal = context.getString(R.string.third);   break;
			case 4: strOrdinal = context.getString(R.string.fourth);  break;
			case 5: strOrdinal = context.getString(R.string.fifth);   break;
			case BYDAY_LAST: strOrdinal = context.getString(R.string.last); break;
			}
	    		
			strByDay = null;
			if (m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY) {
				formatDayTimeYear = new ClxSimpleDateFormat("MMMM");
				cal.setTimeInMillis(m_lRecurrenceStartDate);
				strTemp = formatDayTimeYear.format(cal.getTime());
				strByDay = Utility.getString(context.getString(R.string.byday_year), strOrdinal, strDay, strTemp);
			} else {
				strByDay = Utility.getString(context.getString(R.string.byday_month), strOrdinal, strDay);
			}
			// Only the first letter is upper-cased, because resource strings may begin with the
			// ordinal in lower case.
			strByDay = strByDay.substring(0, 1).toUpperCase() + strByDay.substring(1);
			strResult += strByDay;
			strResult += strCRLF;
		}
		
		// An interval of 1 adds no "every x" line.
		if (strInterval != null && m_iInterval > 1) {
			strResult += strInterval.replace("%1", Integer.toString(m_iInterval));
			strResult += strCRLF;
		}
			
		// Regenerative rules show their count instead of an end date.
		if (m_bRegenerative == true) {
			strResult += context.getString(R.string.regenerates);
			strResult += strCRLF;
			
			if (m_iOccurrences >= 0) {
				strTemp = context.getString(R.string.x_occurences);
				strTemp = Utility.getString(strTemp, Integer.toString(m_iOccurrences));
				strResult += strTemp;
				strResult += strCRLF;
			}
		} else if (m_lRecurrenceEndDate != ENDDATE_NONE) {
			strResult += Utility.getString(context.getString(R.string.ends), formatDate.format(new Date(m_lRecurrenceEndDate)));
			strResult += strCRLF;
		}
		
		// Remove the last CRLF
		if (strResult.endsWith(strCRLF))
			strResult = strResult.substring(0, strResult.length() - strCRLF.length()); 

        return strResult.trim();
    }
	
	/** Converts our recurrence bit to a string for a day of the week. */
    static protected String getString_DayOfWeek(int i) {
    	SimpleDateFormat format = new SimpleDateFormat("EEEE");
    	Calendar cal = Calendar.getInstance();
    	
    	// The name comes from a date in the current week moved to that weekday. A multi-bit value
    	// uses its first day.
    	cal.set(Calendar.DAY_OF_WEEK, convertToCalendarDayOfWeek(i));
    	return format.format(cal.getTime());
	}
	
	/** Given a date that represents an instance of the recurrence will return
	 *  the closest generated instance date. Exceptions are ignored while the
	 *  instances are generated.
	 *  
	 *  This can be slow because it generates the instances from the
	 *  recurrence start date.
	 */
	public long getOriginalInstanceDate(long lStartDate) {
		ArrayList<Long> arrayException;
		ArrayList<RecurringInstance> array;
		long lResult;
		long lDate;
		long lDifference;
		long lDifferenceCurrent;
		long lEndRange;
		int  iCount;
		
		lResult = 0;
		arrayException = m_arrayExceptions;
		
		try {
			// Exceptions are swapped for an empty list so dates that were excepted still take
			// part. The original list is put back after the try, even when generation throws.
			m_arrayExceptions = new ArrayList<Long>();
	
			// The range goes one interval past the date to make sure it is wide enough to get our instance
			lEndRange = 0;
			// The search range reaches (m_iInterval + 1) units past lStartDate. Example: weekly
			// with interval 2 searches 3 weeks ahead. NEVER and CUSTOM leave it at 0, so 0 is
			// returned.
			switch (m_iRecurrenceType) {
			case RecurringHelper.RECURRENCETYPE_DAILY:
				lEndRange = (lStartDate + ((m_iInterval + 1) * MILLISECONDS_PER_DAY));   
				break;
				
			case RecurringHelper.RECURRENCETYPE_WEEKLY:
				lEndRange = (lStartDate + ((m_iInterval + 1) * MILLISECONDS_PER_WEEK));
				break;
				
			case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
			case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
				lEndRange = (lStartDate + ((m_iInterval + 1) * MILLISECONDS_PER_DAY * 31L));
				break;
				
			case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
			case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
				lEndRange = (lStartDate + ((m_iInterval + 1) * MILLISECONDS_PER_DAY * 366L));
			}
			
			if (lEndRange > lStartDate) {
				lDifference            = 0;
				lDifferenceCurrent     = 0;
				array = getInstances(m_lRecurrenceStartDate, lEndRange, 0, 0, null);
				iCount = 0;
				if (array != null)
					iCount = array.size();
				
				if (iCount > 0) {
					for (RecurringInstance e : array) {
						lDate = e.m_lStartDate;
						lDifferenceCurrent = Math.abs(lStartDate - lDate);
						// The closest start wins, comparing distance in either direction. lResult
						// 0 doubles as "none found yet".
						if (lResult == 0 || lDifferenceCurrent < lDifference) {
							lDifference = lDifferenceCurrent;
							lResult = lDate;
						}
					}
				}
				
				if (lResult == 0)
					Log.d(TAG, "getOriginalInstanceDate(" + lStartDate + ") failed: " + toRRule() + ", EndRange: " + lEndRange + ", Count: " + iCount);
			}
		} catch (Exception e) {
			lResult = 0;
			Log.e(TAG, "getOriginalInstanceDate()", e);
		}
		
		m_arrayExceptions = arrayException;
		return lResult;
	} // public long getOriginalInstanceDate(long iStartDate)
	
	/** Calculates the day of the month for a given year, month, day of the week 
	 *  and week. Example: The second Sunday in December of 2009 is the 13th
	 *  
	 * @param year Must be a 4 digit year such as 2009 
	 * @param month 0-11 
	 * @param dayOfWeek java.util.Calendar.DAY_OF_WEEK
	 * @param week 1-5 or BYDAY_LAST
	 * @return The day of the month or -1 if a parameter is invalid
	 */
	static public int getDayOfMonthForNthDayOfWeek(int year, int month, int dayOfWeek, int week) {
		Calendar cal = Calendar.getInstance();
		
		// Week 5 is treated the same as BYDAY_LAST: the month's final occurrence of that weekday,
		// even when that is only the fourth.
		switch (week) {
		case BYDAY_LAST: // -1:
			week = 5;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			break;
			
		default:
			// week isn't in valid range 
			return -1;
		}
		
		if (month < 0 || month > 11) {
			// month is not in the valid range
			return -1;
		}
		
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
		case Calendar.MONDAY:
		case Calendar.TUESDAY:
		case Calendar.WEDNESDAY:
		case Calendar.THURSDAY:
		case Calendar.FRIDAY:
		case Calendar.SATURDAY:
			break;
			
		default:
			// dayOfWeek is invalid 
			return -1;
		}
		
		// Move the cal to the first day of the month with noon to prevent
		// DST problems of switching to the previous day.
		cal.set(year, month, 1, 12, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// Now move forward to the first week
		if (week <= 4) {
			while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
				cal.add(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.DAY_OF_MONTH, (week-1) * 7);
		} else {
			// This rebuilds the 1st at noon, moves one month ahead and steps back a day to reach
			// the month's last day. Example: a 30-day month lands on the 30th.
			cal.set(year, month, 1, 12, 0, 0);
			
			// Go to the last day of the month and move back to the day of the week
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
				cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		return cal.get(Calendar.DAY_OF_MONTH);
	} // static public int getDayOfMonthForNthDayOfWeek(int year, int month, int dayOfWeek, int week)
	
	/** Simple calculation of the week instance in a month
	 * @param dayOfMonth
	 * @return The week instance, 1 based
	 */
	static public int getWeekInstanceInMonth(int dayOfMonth) {
		// Days 1-7 give 1, 8-14 give 2 and 29-31 give 5. Example: (13 - 1) / 7 + 1 = 2.
		return (((dayOfMonth-1)/7) + 1);
	}
	
	/** Calculates the week index of the last given day of the week in a month
	 *  for a given year and month.
	 *  
	 * @param year Must be a 4 digit year such as 2009 
	 * @param month 0-11 
	 * @param dayOfWeek java.util.Calendar.DAY_OF_WEEK
	 * @return The week instance or -1 if a parameter is invalid
	 */
	static public int getWeekInstanceMaxInMonth(int year, int month, int dayOfWeek) {
		Calendar cal = Calendar.getInstance();
		int iDayOfMonth;
		
		if (month < 0 || month > 11) {
			// month is not in the valid range
			return -1;
		}
		
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
		case Calendar.MONDAY:
		case Calendar.TUESDAY:
		case Calendar.WEDNESDAY:
		case Calendar.THURSDAY:
		case Calendar.FRIDAY:
		case Calendar.SATURDAY:
			break;
			
		default:
			// dayOfWeek is invalid 
			return -1;
		}
		
		// Move the cal to the first day of the month with noon to prevent
		// DST problems of switching to the previous day.
		cal.set(year, month, 1, 12, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// Just go to the next month and subtract 1
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
			cal.add(Calendar.DAY_OF_MONTH, -1);
		
		iDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		
		// Simple calculation
		return getWeekInstanceInMonth(iDayOfMonth);
	}
    
    /** This will keep the start date and the info about the recurring in sync
     *  it should be called when the start date is changed.
     * @param lStartDate
     * @param strTimeZone
     */
    public void changeStartDate(long lStartDate, String strTimeZone) {
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));
    	
    	cal.setTimeInMillis(lStartDate);
    	
    	// If the new start date is not valid for the frequency then correct it here
    	if (m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY) {
    		// A weekly rule is narrowed to the new start's single weekday, taken in strTimeZone.
    		m_iDayOfWeek           = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
    	} else if (m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY || m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY) {
    		m_iByDay               = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    		m_iDayOfWeek           = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
    	}
    	
    	m_lRecurrenceStartDate = lStartDate;
    	
		// These run for every type: 0 becomes 1, and 5 or more becomes BYDAY_LAST.
		if (m_iByDay == 0)
			m_iByDay = 1;
		if (m_iByDay >= 5)
			m_iByDay = BYDAY_LAST;
    }
    
    /**
     * A linear scan, because the list holds only a few days.
     */
    private boolean isDay(int day, int[] m_iByMonthDay) {
    	for (int sel: m_iByMonthDay) {
    		if (sel == day)
    			return true;
    	}
    	
    	return false;
	}
	
    /** Calculates the end date for recurring event based on the number of occurrences.
     * @param a_iOccurrences
     * @return The start date of the last instance or 0
     */
    public long calculateRecurringEndDate(int a_iOccurrences) {
    	long lResult;
		ArrayList<RecurringInstance> array2;
    	
		lResult = 0;
		// Up to a_iOccurrences iterations are run from the start with no upper range. The result
		// is the start of the last kept instance.
		if (m_lRecurrenceStartDate != 0 && a_iOccurrences > 0) {
			array2 = getInstances(m_lRecurrenceStartDate, Long.MAX_VALUE, a_iOccurrences, 0, null);
			if (array2 != null && array2.size() > 0)
				lResult = array2.get(array2.size()-1).m_lStartDate;
		}
		
		return lResult;
    }
    
    /** Calculate the number of occurrences for the event. 
     * @return The number if occurrences or -1 if no valid end date is set. 0 will be returned
     * if no recurring instances could be generated. */ 
    public int calculateOccurrences() {
    	int iResult = -1;
		ArrayList<RecurringInstance> array2;
    	
    	if (m_iRecurrenceType == RECURRENCETYPE_NEVER)
    		iResult = -1;
    	else if (m_lRecurrenceEndDate == ENDDATE_NONE)
    		iResult = -1;
    	else if (m_lRecurrenceStartDate == 0)
    		iResult = -1;
    	else {
    		iResult = 0;
    		// There is no iteration cap, so the until date is what ends generation.
    		array2 = getInstances(m_lRecurrenceStartDate, Long.MAX_VALUE, 0, 0, null);
			if (array2 != null)
				iResult = array2.size();
    	}
		
    	return iResult;
    }
	
	/** This will keep the start date and the info about the recurring in sync
	 *  it should be called when the start date is changed.
	 */
   	public void changeStartDate(long lStartDate) {
    	Calendar cal = Calendar.getInstance();
    	
    	cal.setTimeInMillis(lStartDate);
		
		m_lRecurrenceStartDate = lStartDate;

    	// If the new start date is not valid for the frequency then correct it here
		if (getNumberOfDaysSet(m_iDayOfWeek) <= 1) { 
			m_iDayOfWeek = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
		} else {
			// If the new day of the week is not selected in m_iDayOfWeek then we don't do anything
			int iNewDayOfWeek = 0;
	    	iNewDayOfWeek = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
	    	if ((m_iDayOfWeek & iNewDayOfWeek) != 0)
	    		m_iDayOfWeek = m_iDayOfWeek | iNewDayOfWeek;
		}
		
		// If the new day of month is not listed, it is appended, so the list only grows.
		if (m_iByMonthDay != null && m_iByMonthDay.length > 0) {
			boolean bFound = false;
			for (int day : m_iByMonthDay) {
				if (day == cal.get(Calendar.DAY_OF_MONTH)) {
						bFound = true;
						break;
				}
			}
			
			if (!bFound) {
				int[] m_iByMonthDayNew = new int[m_iByMonthDay.length + 1];
				for (int c = 0; c < m_iByMonthDay.length; c++)
					m_iByMonthDayNew[c] = m_iByMonthDay[c];
				m_iByMonthDayNew[m_iByMonthDayNew.length - 1] = cal.get(Calendar.DAY_OF_MONTH);
				m_iByMonthDay = m_iByMonthDayNew;
			}
		}
		
		// Here a fifth week stays 5 rather than becoming BYDAY_LAST.
		if (m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY || m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY)
			m_iByDay = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }
   	
   	/** Used to be sure the recurring start date is not after the end date.
   	 */
   	public boolean isRecurringStartBeforeEnd() {
   		Calendar calStart = Calendar.getInstance();
   		Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // RRULE are usually in UTC
		boolean bResult;
		
		bResult = true;
		if (m_lRecurrenceEndDate != ENDDATE_NONE) {
			calStart.setTimeInMillis(m_lRecurrenceStartDate);
			calEnd.setTimeInMillis(m_lRecurrenceEndDate);
			
			// Only calendar dates are compared. The start is read in the default zone and the end
			// in UTC. Equal dates count as in order, and no end date always passes.
			if (calStart.get(Calendar.YEAR) < calEnd.get(Calendar.YEAR))
				bResult = true;
			else if (calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)) {
				if (calStart.get(Calendar.MONTH) < calEnd.get(Calendar.MONTH))
					bResult = true;
				else if (calStart.get(Calendar.MONTH) == calEnd.get(Calendar.MONTH)) {
					if (calStart.get(Calendar.DAY_OF_MONTH) <= calEnd.get(Calendar.DAY_OF_MONTH))
						bResult = true;
					else
						bResult = false;
				} else
					bResult = false;
			} else
				bResult = false;
		}
		
		return bResult;
   	}

   	/** Converts our day of the week bit to a calendar day of the week. If more
   	 *  than one bit is set the first day of the week is used. */
	static public int convertToCalendarDayOfWeek(int i) {
		// A single bit maps directly. Otherwise the earliest set day from Sunday on is used, and 0
		// is returned when no bit is set.
		switch (i) {
		case RecurringHelper.DAYOFWEEK_SUNDAY:    return Calendar.SUNDAY;
		case RecurringHelper.DAYOFWEEK_MONDAY:    return Calendar.MONDAY;
		case RecurringHelper.DAYOFWEEK_TUESDAY:   return Calendar.TUESDAY;
		case RecurringHelper.DAYOFWEEK_WEDNESDAY: return Calendar.WEDNESDAY;
		case RecurringHelper.DAYOFWEEK_THURSDAY:  return Calendar.THURSDAY;
		case RecurringHelper.DAYOFWEEK_FRIDAY:    return Calendar.FRIDAY;
		case RecurringHelper.DAYOFWEEK_SATURDAY:  return Calendar.SATURDAY;
		}

		// Find the day of the week
		if ((i & RecurringHelper.DAYOFWEEK_SUNDAY) == RecurringHelper.DAYOFWEEK_SUNDAY)
			return Calendar.SUNDAY;
		if ((i & RecurringHelper.DAYOFWEEK_MONDAY) == RecurringHelper.DAYOFWEEK_MONDAY)
			return Calendar.MONDAY;
		if ((i & RecurringHelper.DAYOFWEEK_TUESDAY) == RecurringHelper.DAYOFWEEK_TUESDAY)
			return Calendar.TUESDAY;
		if ((i & RecurringHelper.DAYOFWEEK_WEDNESDAY) == RecurringHelper.DAYOFWEEK_WEDNESDAY)
			return Calendar.WEDNESDAY;
		if ((i & RecurringHelper.DAYOFWEEK_THURSDAY) == RecurringHelper.DAYOFWEEK_THURSDAY)
			return Calendar.THURSDAY;
		if ((i & RecurringHelper.DAYOFWEEK_FRIDAY) == RecurringHelper.DAYOFWEEK_FRIDAY)
			return Calendar.FRIDAY;
		if ((i & RecurringHelper.DAYOFWEEK_SATURDAY) == RecurringHelper.DAYOFWEEK_SATURDAY)
			return Calendar.SATURDAY;
		
		return 0;
	}
	
	/** Converts a calendar day of the week to our day of the week bit. */
	static public int convertCalendarDayOfWeek(int i) {
		switch (i) {
    	case Calendar.SUNDAY:    return RecurringHelper.DAYOFWEEK_SUNDAY;
    	case Calendar.MONDAY:    return RecurringHelper.DAYOFWEEK_MONDAY;
    	case Calendar.TUESDAY:   return RecurringHelper.DAYOFWEEK_TUESDAY;
    	case Calendar.WEDNESDAY: return RecurringHelper.DAYOFWEEK_WEDNESDAY;
    	case Calendar.THURSDAY:  return RecurringHelper.DAYOFWEEK_THURSDAY;
    	case Calendar.FRIDAY:    return RecurringHelper.DAYOFWEEK_FRIDAY;
    	case Calendar.SATURDAY:  return RecurringHelper.DAYOFWEEK_SATURDAY;
    	}
    	
    	// 0 is returned for values outside Calendar.SUNDAY to Calendar.SATURDAY.
    	return 0;
	}
	
	public static int getNumberOfDaysSet(int iDayOfWeek) {
		int iCount = 0;
		
    	// Only bits 1 to 64 are counted. Example: DAYOFWEEK_WEEKDAYS (62) gives 5.
    	for (int iStart=RecurringHelper.DAYOFWEEK_SUNDAY; iStart<=DAYOFWEEK_SATURDAY; iStart = iStart << 1) {
    		if ((iStart & iDayOfWeek) != 0)
    			iCount++;
    	}
    	
    	return iCount;
	}
}
