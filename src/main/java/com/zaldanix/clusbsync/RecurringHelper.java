package com.zaldanix.clusbsync;

import android.content.Context;

import com.zaldanix.ppp.ClxStringToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Holds one recurrence pattern, converts it to and from RRULE, RDATE and exception-date strings,
 * and expands it into instances. Fields are public, and several methods write them back, such as
 * m_iInterval, m_iDayOfWeek and the last-instance fields.
 */
public class RecurringHelper
{
	public static final String TAG = "RecurringHelper";
	
	public static final int RECURRENCETYPE_NEVER        = 0;
	public static final int RECURRENCETYPE_DAILY        = 1;
	public static final int RECURRENCETYPE_WEEKLY       = 2;
	public static final int RECURRENCETYPE_MONTHLY_BYDAY= 3;		// Example: 3rd monday every 2 months
	public static final int RECURRENCETYPE_MONTHLY_BYDATE=4;		// Example: same date (2nd) every 3 months
	public static final int RECURRENCETYPE_YEARLY_BYDAY = 5;		// Example: 3rd monday of february every year
	public static final int RECURRENCETYPE_YEARLY_BYDATE = 6;		// Example: same date (June 2nd) every 2 years
	public static final int RECURRENCETYPE_CUSTOM        = 7;		// Example: custom list of dates with no regular interval or pattern
	
	/**
	 * One bit per day, Sunday lowest, so a set of days is an OR of flags. WEEKDAYS is 0x3E and
	 * WEEKENDS is 0x41.
	 */
	public static final int DAYOFWEEK_SUNDAY            =0x01;
	public static final int DAYOFWEEK_MONDAY            =0x02;
	public static final int DAYOFWEEK_TUESDAY           =0x04;
	public static final int DAYOFWEEK_WEDNESDAY         =0x08;
	public static final int DAYOFWEEK_THURSDAY          =0x10;
	public static final int DAYOFWEEK_FRIDAY            =0x20;
	public static final int DAYOFWEEK_SATURDAY          =0x40;
	public static final int DAYOFWEEK_ALL               =0x7f;
	public static final int DAYOFWEEK_WEEKDAYS          =DAYOFWEEK_MONDAY+DAYOFWEEK_TUESDAY+DAYOFWEEK_WEDNESDAY+DAYOFWEEK_THURSDAY+DAYOFWEEK_FRIDAY;
	public static final int DAYOFWEEK_WEEKENDS          =DAYOFWEEK_SUNDAY+DAYOFWEEK_SATURDAY;
	
	/**
	 * ENDDATE_NONE and BYDAY_LAST share the value -1 but belong to different fields.
	 */
	public static final long ENDDATE_NONE               =-1;
	public static final int BYDAY_LAST                  =-1;

	/**
	 * Computed in int arithmetic. 604,800,000 still fits in an int, but a larger product would
	 * overflow before widening to long.
	 */
	public static final long MILLISECONDS_PER_WEEK 	=7*24*60*60*1000;
	public static final long MILLISECONDS_PER_DAY 		=24*60*60*1000;
	
	/**
	 * Start and end in milliseconds. This is an inner, non-static class, so creating one needs an
	 * enclosing RecurringHelper.
	 */
	public class RecurringInstance
	{
		public long m_lStartDate = 0;
		public long m_lEndDate = 0;
	}

	public int m_iRecurrenceType = RECURRENCETYPE_NEVER;
	public long m_lRecurrenceStartDate = 0;
	public long m_lRecurrenceEndDate = ENDDATE_NONE;
	
	public int m_iInterval = 0;		// Every X days, weeks, months or years
	public int m_iDayOfWeek = 0;		// The day of the week (if specified 1st monday every month, days of the week for weekly recurrence), OR-ed together
	/**
	 * toRRule writes 5 as -1, and parseRRule stores 5 as BYDAY_LAST.
	 */
	public int m_iByDay = 0;			// Week of month (occurrence in month) 1=1st, 2=2nd, etc, etc, 5=5th, -1=Last
	
	/**
	 * Ascending UTC-midnight millisecond values, searched by isException.
	 */
	public ArrayList<Long> m_arrayExceptions = new ArrayList<Long>();
	/**
	 * Kept sorted by start by parseRDate.
	 */
	public ArrayList<RecurringInstance> m_arrayCustomDates = new ArrayList<RecurringInstance>();
	
	public long m_lLastInstanceDate = 0;				// The date of the last instance, not necessarily the same as the EndDate
	public long m_lLastInstanceGeneratedDate = 0;		// The location/date of the last instance generated (used for internal INstance generation)
	public boolean m_bAllday = false;
	public boolean m_bRegenerative = false;				// Regenerates/repeats based on last completed instance + some interval
	/**
	 * -1 means no count. It is written as COUNT only for regenerative rules.
	 */
	public int m_iOccurrences = -1;
	/**
	 * null means no BYMONTHDAY; values are days of the month in the order they were listed.
	 */
	public int[] m_iByMonthDay = null;
	
    public RecurringHelper() {
    	super();
    }

	public RecurringHelper(int iRecurrenceType, long lRecurrenceStartDate, long lRecurrenceEndDate, int iInterval,
						   int iDayOfWeek, int iByDay, String strExceptions) {
    	super();
		m_iRecurrenceType = iRecurrenceType;
		m_lRecurrenceStartDate = lRecurrenceStartDate;
		m_lRecurrenceEndDate = lRecurrenceEndDate;
		m_iInterval = iInterval;
		m_iDayOfWeek = iDayOfWeek;
		m_iByDay = iByDay;

		parseExceptions(strExceptions);
    }

    public RecurringHelper(int iRecurrenceType, long lRecurrenceStartDate, long lRecurrenceEndDate, int iInterval,
                           int iDayOfWeek, String strExceptions) {
    	super();
		Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		m_iRecurrenceType = iRecurrenceType;
		m_lRecurrenceStartDate = lRecurrenceStartDate;
    	m_lRecurrenceEndDate = lRecurrenceEndDate;
		m_iInterval = iInterval;
    	m_iDayOfWeek = iDayOfWeek;
    	
		// If we know a month recurrence type already set the iByDay value 
		parseExceptions(strExceptions);
		// m_iByDay comes from the start date's week in month in UTC, 1 to 5, with 5 kept as is.
		if(( iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDAY) ||
				iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY)
		{
			UTCCalendar.setTimeInMillis(m_lRecurrenceStartDate);

			// What week of the month is the start date in.  For example, 1st Wednsday
			m_iByDay = UTCCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);	
		}
    }

    public RecurringHelper(int iRecurrenceType, long lRecurrenceStartDate, long lRecurrenceEndDate, int iInterval, String strExceptions) {
		m_iRecurrenceType = iRecurrenceType;
		m_lRecurrenceStartDate = lRecurrenceStartDate;
		m_lRecurrenceEndDate = lRecurrenceEndDate;
		m_iInterval = iInterval;
		
		parseExceptions(strExceptions);
    }
    
    public RecurringHelper(String strRRule, long lStartDate) {
    	m_lRecurrenceStartDate = lStartDate;
    	parseRRule(strRRule);
    }
    
    public RecurringHelper(String strRRule, long lStartDate, String strExceptions, String strCustomDatesRDate) {
    	m_lRecurrenceStartDate = lStartDate;
    	parseRRule(strRRule);
		parseExceptions(strExceptions);
		// parseRDate switches the type to CUSTOM only while it is still NEVER, so it runs after
		// parseRRule. An RRULE that parsed keeps its own type.
		parseRDate(strCustomDatesRDate);
    }
    
	// Get the RecurrenceType based on the string found in FREQ
	protected static int frequencyToType(String strFreq)
	{
		// Unknown values give 0, which is RECURRENCETYPE_NEVER. "CUSTOM" is case-sensitive; the
		// standard names are not.
		int iReturn = 0;
		
		if(strFreq.equalsIgnoreCase("DAILY") == true)
			iReturn = RECURRENCETYPE_DAILY;
		else if(strFreq.equalsIgnoreCase("WEEKLY") == true)
			iReturn = RECURRENCETYPE_WEEKLY;
		else if(strFreq.equalsIgnoreCase("MONTHLY") == true)
			iReturn = RECURRENCETYPE_MONTHLY_BYDATE;
		else if(strFreq.equalsIgnoreCase("YEARLY") == true)
			iReturn = RECURRENCETYPE_YEARLY_BYDATE;
		// Our custom "extended" recurrence type
		else if(strFreq.equals("CUSTOM") == true)
			iReturn = RECURRENCETYPE_CUSTOM;
		
		return iReturn;
	}
	
	/**
	 * Emits codes in Sunday-to-Saturday order, comma separated. MO|WE|FR (0x2A) gives "MO,WE,FR",
	 * and 0 gives "".
	 */
	protected static String getDayOfWeek(int iDayOfWeek)
	{
		String strReturn = "";
		ArrayList<String> arrayDays = new ArrayList<String>();
		
		if((iDayOfWeek&DAYOFWEEK_SUNDAY) != 0)
			arrayDays.add("SU");
		if((iDayOfWeek&DAYOFWEEK_MONDAY) != 0)
			arrayDays.add("MO");
		if((iDayOfWeek&DAYOFWEEK_TUESDAY) != 0)
			arrayDays.add("TU");
		if((iDayOfWeek&DAYOFWEEK_WEDNESDAY) != 0)
			arrayDays.add("WE");
		if((iDayOfWeek&DAYOFWEEK_THURSDAY) != 0)
			arrayDays.add("TH");
		if((iDayOfWeek&DAYOFWEEK_FRIDAY) != 0)
			arrayDays.add("FR");
		if((iDayOfWeek&DAYOFWEEK_SATURDAY) != 0)
			arrayDays.add("SA");
		
		final int iCount = arrayDays.size();
		for(int iCount2=0; iCount2<iCount; iCount2++)
		{
			if(iCount2>0)
				strReturn += ",";
			
			strReturn += arrayDays.get(iCount2);
		}
		
		return strReturn;
	}
	
	/**
	 * Matching is case-sensitive and whole-item only, and unknown items add nothing. "MO,FR" gives
	 * 0x22, and "2MO" gives 0.
	 */
	protected static int getDayOfWeek(String strDayOfWeek)
	{
		int iReturn = 0;
		strDayOfWeek = ","+strDayOfWeek+",";	//Padd the string with commas for better comparasons
		
		if(strDayOfWeek.indexOf(",SU,") >= 0)
			iReturn |= DAYOFWEEK_SUNDAY;
		if(strDayOfWeek.indexOf(",MO,") >= 0)
			iReturn |= DAYOFWEEK_MONDAY;
		if(strDayOfWeek.indexOf(",TU,") >= 0)
			iReturn |= DAYOFWEEK_TUESDAY;
		if(strDayOfWeek.indexOf(",WE,") >= 0)
			iReturn |= DAYOFWEEK_WEDNESDAY;
		if(strDayOfWeek.indexOf(",TH,") >= 0)
			iReturn |= DAYOFWEEK_THURSDAY;
		if(strDayOfWeek.indexOf(",FR,") >= 0)
			iReturn |= DAYOFWEEK_FRIDAY;
		if(strDayOfWeek.indexOf(",SA,") >= 0)
			iReturn |= DAYOFWEEK_SATURDAY;
		
		return iReturn;
	}

	/**
	 * Builds an iCalendar-style rule, including the local REGEN and CUSTOM extensions. With a
	 * day-of-week type and no day set, it also fills m_iDayOfWeek from the start date's weekday in
	 * the default zone.
	 */
	public String toRRule()
	{
		String strRRULE = "RRULE:FREQ=";
		boolean bHasDayOfWeek = false;
		Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		SimpleDateFormat LocalSDF = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		Calendar LocalCalendar = Calendar.getInstance();
		
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		UTCCalendar.setTimeInMillis(m_lRecurrenceStartDate);
		LocalCalendar.setTimeInMillis(m_lRecurrenceStartDate);
		
		switch(m_iRecurrenceType)
		{
			case RECURRENCETYPE_DAILY: 		
				strRRULE = "RRULE:FREQ="+"DAILY";
				break;
			case RECURRENCETYPE_WEEKLY:	
				strRRULE = "RRULE:FREQ="+"WEEKLY";
				bHasDayOfWeek = true;
				break;
			case RECURRENCETYPE_MONTHLY_BYDAY:	
				strRRULE = "RRULE:FREQ="+"MONTHLY";
				bHasDayOfWeek = true;
				break;
			case RECURRENCETYPE_MONTHLY_BYDATE:
				strRRULE = "RRULE:FREQ="+"MONTHLY";
				break;
			case RECURRENCETYPE_YEARLY_BYDAY:
				strRRULE = "RRULE:FREQ="+"YEARLY";
				bHasDayOfWeek = true;
				break;
			case RECURRENCETYPE_YEARLY_BYDATE:
				strRRULE = "RRULE:FREQ="+"YEARLY";
				break;
			case RECURRENCETYPE_CUSTOM:			
				strRRULE = "RRULE:FREQ="+"CUSTOM";
				break;
		}
		
		strRRULE += ";INTERVAL="+m_iInterval;

		if(bHasDayOfWeek == true)
		{
			if(m_iDayOfWeek == 0)
				m_iDayOfWeek = convertCalendarDayOfWeek(LocalCalendar.get(Calendar.DAY_OF_WEEK));  // If no day is set assume the start date day
			if(m_iRecurrenceType != RECURRENCETYPE_WEEKLY)
			{
				// The ordinal is written directly before the day codes. m_iByDay 3 with Wednesday
				// gives "BYDAY=3WE"; 5 or BYDAY_LAST gives "BYDAY=-1WE"; several days give
				// "BYDAY=2MO,WE".
				if(m_iByDay == 5)
					strRRULE += ";BYDAY=-1"; // 5 means last so "-1"
				else
					strRRULE += ";BYDAY="+m_iByDay;
				strRRULE += getDayOfWeek(m_iDayOfWeek);
			}
			else
				strRRULE+= ";BYDAY="+getDayOfWeek(m_iDayOfWeek);	// For weekly this specifies the days of the week to recur on
		}
		
		if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDATE)
		{
			// The day of month comes from the start in the default zone. A start on the 15th
			// writes BYMONTHDAY=15.
			strRRULE += ";BYMONTHDAY="+LocalCalendar.get(Calendar.DAY_OF_MONTH);
		}
		
		// COUNT for regenerative recurrences with occurrences, otherwise UNTIL
		if(m_bRegenerative == true && m_iOccurrences >= 0)
			strRRULE += ";COUNT="+m_iOccurrences;
		else
		{
			if(m_lRecurrenceEndDate != ENDDATE_NONE)
			{
				strRRULE += ";UNTIL="+SDF.format(m_lRecurrenceEndDate);
			}
		}
		
		if(m_bRegenerative == true)
		{
			strRRULE += ";REGEN=1";
		}

		return strRRULE;
	}
	
	public String toRDate()
	{
		return toRDate(false);
	}
	
	/**
	 * Returns null unless the type is CUSTOM. The full form is "RDATE;VALUE=PERIOD:start/end,..."
	 * and the date-only form is "yyyy-MM-dd,...". Both formatters use the default zone, as
	 * parseRDate does, so output from one reads back in the other.
	 */
	public String toRDate(boolean bDatesOnly)
	{
		String strReturn = null;
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		SimpleDateFormat SDF_DatesOnly = new SimpleDateFormat("yyyy-MM-dd");
		
		if(m_iRecurrenceType == RECURRENCETYPE_CUSTOM)
		{
			strReturn = "";
			
			if(bDatesOnly == false)
				strReturn = "RDATE;VALUE=PERIOD:";
			
			final int iCount = m_arrayCustomDates.size();
			for(int iCount2=0; iCount2<iCount; iCount2++)
			{
				RecurringInstance RI = m_arrayCustomDates.get(iCount2);
				
				if(iCount2>0)
					strReturn += ",";
				
				if(bDatesOnly == true)
					strReturn += SDF_DatesOnly.format(new Date(RI.m_lStartDate));
				else
					strReturn += SDF.format(new Date(RI.m_lStartDate))+"/"+SDF.format(new Date(RI.m_lEndDate));
			}
		}

		return strReturn;
	}
	
	/**
	 * Only strings starting with "RRULE:" are read; anything else returns false and leaves the
	 * fields unchanged. Type, interval, end date, BYDAY ordinal, count and the regenerative flag
	 * are reset to defaults first, so parts missing from the rule do not keep earlier values.
	 * m_iDayOfWeek and m_iByMonthDay are not reset. Any exception is logged and false is returned,
	 * possibly with some fields already changed.
	 */
	public boolean parseRRule(String strRRule)
	{
		boolean bReturn = false;
		String strParse = strRRule;
		boolean bChangedToByDay = false;
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		Calendar LocalCalendar = Calendar.getInstance();
		
		try
		{
			SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			if(strRRule != null && strRRule.startsWith("RRULE:") == true)
			{
				strParse = strRRule.substring(6);
				
				// Defaults
				m_iRecurrenceType = RECURRENCETYPE_DAILY;
				m_iInterval = 1;
				m_lRecurrenceEndDate = ENDDATE_NONE;
				m_iByDay = 0;
				m_iOccurrences = -1;
				m_bRegenerative = false;
				
				String[] arrayParams = strParse.split(";");
				if(arrayParams != null)
				{
					final int iCount = arrayParams.length;
					for(int iCount2=0; iCount2<iCount; iCount2++)
					{
						// A part without exactly one '=' is ignored.
						String[] arrayParam = arrayParams[iCount2].split("=");
						
						if(arrayParam != null && arrayParam.length == 2)
						{
							if(arrayParam[0].equalsIgnoreCase("FREQ") == true)
								m_iRecurrenceType = frequencyToType(arrayParam[1]);
							else if(arrayParam[0].equalsIgnoreCase("INTERVAL") == true)
							{
								m_iInterval = Integer.parseInt(arrayParam[1]);
								// INTERVAL below 1 becomes 1. A non-numeric value throws and ends
								// the parse.
								if(m_iInterval < 1)
									m_iInterval = 1;
							}
							else if(arrayParam[0].equalsIgnoreCase("BYDAY") == true)
							{
								bChangedToByDay = true;
								String strDayOfWeek = arrayParam[1];
								int iParam = strDayOfWeek.length();
								final int iEnd = iParam;
								// This splits a leading ordinal from the day codes. "-1FR" gives
								// m_iByDay -1 and "FR"; "2MO,WE" gives 2 and "MO,WE". With no
								// digits, m_iByDay keeps its default of 0.
								for(int iCount3=0; iCount3<iEnd; iCount3++)
								{
									char c = strDayOfWeek.charAt(iCount3);
									boolean bNumber = false;

									switch(c)
									{
										case '-':
										case '0':
										case '1':
										case '2':
										case '3':
										case '4':
										case '5':
										case '6':
										case '7':
										case '8':
										case '9':
											bNumber = true;
											break;
									}

									if(bNumber == false)
									{
										if(iCount3 > 0)
										{
											m_iByDay = Integer.parseInt(strDayOfWeek.substring(0, iCount3));
											strDayOfWeek = strDayOfWeek.substring(iCount3);
										}
										
										break;
									}
								}
								
								m_iDayOfWeek = getDayOfWeek(strDayOfWeek);
								// Any negative value, and 5 or more, becomes BYDAY_LAST, so "5MO"
								// is stored as the last Monday.
								if(m_iByDay < 0 || m_iByDay >= 5)
									m_iByDay = BYDAY_LAST;
							} else if(arrayParam[0].equalsIgnoreCase("BYMONTHDAY") == true){
								ArrayList<Integer> listDays = new ArrayList<Integer>();
								
								String paramString = arrayParam[1];

								for(String string : Utility.splitString(paramString, ",")) {
									try {
										listDays.add(Integer.parseInt(string));
									} catch(NumberFormatException e) {
										
									}
								}
								
								if(listDays.size() > 0) {
									m_iByMonthDay = new int[listDays.size()];
									for(int i = 0; i < listDays.size(); i++) {
										m_iByMonthDay[i] = listDays.get(i);
									}
								}
								
							} else if(arrayParam[0].equalsIgnoreCase("UNTIL") == true)
								m_lRecurrenceEndDate = SDF.parse(arrayParam[1]).getTime();
							else if(arrayParam[0].equalsIgnoreCase("WKST") == true)
							{
								// This is something about localization and what start day the week is based off of
								// Has no relation to week in month (BYDAY), so it is ignored
							}
							else if(arrayParam[0].equalsIgnoreCase("COUNT") == true)
								m_iOccurrences = Integer.parseInt(arrayParam[1]);
							else if(arrayParam[0].equalsIgnoreCase("REGEN") == true)
								m_bRegenerative = true;
							else
							{
								Log.d(TAG, "parseRRule() - Unknown parameter: '"+arrayParam[0]+"' in "+strParse);								
							}
						}
					}
				}
				
				// If BYDAY is used, swap monthly or yearly to monthly by day or yearly by day
				if(bChangedToByDay == true)
				{
					// FREQ=MONTHLY and FREQ=YEARLY first map to the by-date types, and BYDAY turns
					// them into the by-day types. A BYDAY with no ordinal then takes the start
					// date's week in month in the default zone, with a fifth week stored as last.
					if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDATE)
						m_iRecurrenceType = RECURRENCETYPE_MONTHLY_BYDAY;
					else if(m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDATE)
						m_iRecurrenceType = RECURRENCETYPE_YEARLY_BYDAY;
					
					if(m_iByDay == 0)
					{
						LocalCalendar.setTimeInMillis(m_lRecurrenceStartDate);

						// What week of the month is the start date in.  For example, 1st Wednsday
						m_iByDay = LocalCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
						if(m_iByDay == 5)
							m_iByDay = BYDAY_LAST;
					}
				}
				
				// With COUNT and a known start, a non-regenerative rule gets an end date: the
				// start of the last instance generated within the search range. Regenerative rules
				// keep COUNT only in m_iOccurrences.
				if(m_lRecurrenceStartDate != 0 && m_iOccurrences > 0 && m_bRegenerative == false)
				{
					long lRange = 1471228928L;  // Default search range

					if(m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY || m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDATE)
						lRange *= (10*m_iInterval);
					
					ArrayList<RecurringInstance> arrayInstances = getInstances(m_lRecurrenceStartDate, m_lRecurrenceStartDate+lRange, m_iOccurrences, 0, null);
					
					if(arrayInstances != null)
						m_lRecurrenceEndDate = arrayInstances.get(arrayInstances.size()-1).m_lStartDate;
				}
				
				bReturn = true;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "parseRRule() "+strParse, e);
		}
		
		return bReturn;
	}
	
	/**
	 * Exceptions are stored as UTC-midnight milliseconds read from comma-separated yyyyMMdd dates.
	 * New dates are appended to those already present, and duplicates in the string are kept. A
	 * date that fails to parse ends the parse; dates before it stay in the list.
	 */
	public void parseExceptions(String strExDates)
	{
		SimpleDateFormat SDF=new SimpleDateFormat("yyyyMMdd");
		
		try
		{
			SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			if(strExDates != null)
				strExDates = strExDates.trim();
			
			if(strExDates != null && strExDates.length() > 0)
			{
				String[] arrayDates = strExDates.split(",");
				
				final int iCount = arrayDates.length;
				for(int iCount2 = 0; iCount2 < iCount; iCount2++)
				{
					Date date = SDF.parse(arrayDates[iCount2]);
					
					if(date != null)
						m_arrayExceptions.add(date.getTime());
				}
				
				// Make sure we always sort the exceptions so we can do binary searches
				Collections.sort(m_arrayExceptions, new Comparator<Long>() {
					public int compare(Long lhs, Long rhs)
					{
						return lhs.compareTo(rhs);
					}
				});			
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "parseExceptions()", e);
		}
	}
	
	public String getExceptions()
	{
		String strReturn = "";
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
	
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		final int iCount = m_arrayExceptions.size();
		for(int iCount2=0; iCount2<iCount; iCount2++)
		{
			if(iCount2 > 0)
				strReturn += ",";
			
			strReturn += SDF.format(new Date(m_arrayExceptions.get(iCount2)));
		}
		
		return strReturn;
	}
	
	/**
	 * An index past the end returns 0.
	 */
	public long getException(int iIndex)
	{
		if(m_arrayExceptions.size() > iIndex)
			return m_arrayExceptions.get(iIndex);
		
		return 0;
	}
	
	public int getExceptionCount()
	{
		return m_arrayExceptions.size();
	}
	
	/**
	 * Only an exact match counts: lInstanceDate must be the same UTC-midnight value that was
	 * stored.
	 */
	public boolean isException(long lInstanceDate)
	{
		ArrayList<Long> arrayExceptions = m_arrayExceptions;
		
		if(arrayExceptions == null)
			return false;
		
		int iIndex = Collections.binarySearch(arrayExceptions, lInstanceDate, new Comparator<Long>() {
		public int compare(Long lhs, Long rhs)
			{
				return lhs.compareTo(rhs);
			}
		});	
		
		if(iIndex >= 0)
			return true;
		
		return false;
	}
	
	public void addException(long lInstanceDate)
	{
		// The list is kept sorted, insert at the search position
		int iIndex = Collections.binarySearch(m_arrayExceptions, lInstanceDate, new Comparator<Long>() {
		public int compare(Long lhs, Long rhs)
			{
				return lhs.compareTo(rhs);
			}
		});	
		
		// A negative result encodes the insertion point as -(point)-1. A value already present is
		// not added again.
		if(iIndex < 0)
			m_arrayExceptions.add((-iIndex)-1, lInstanceDate);
	}

	/**
	 * Truncates to midnight of the instant's UTC date.
	 */
	public void addExceptionUTCDate(long lInstanceDate)
	{
		Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		UTCCalendar.setTimeInMillis(lInstanceDate);
		UTCCalendar.set(Calendar.HOUR_OF_DAY, 0);
		UTCCalendar.set(Calendar.MINUTE, 0);
		UTCCalendar.set(Calendar.SECOND, 0);
		UTCCalendar.set(Calendar.MILLISECOND, 0);
		
		addException(UTCCalendar.getTimeInMillis());
	}

	// Uses the local date of the instance as the UTC exception date
	public void addExceptionLocalDate(long lInstanceDate)
	{
		// For an instance at 23:30 local time in a UTC-5 zone, which is 04:30 UTC the next day,
		// addExceptionUTCDate records the next day, while this method records the local day.
		Calendar LocalCalendar = Calendar.getInstance();
		Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		LocalCalendar.setTimeInMillis(lInstanceDate);
		
		UTCCalendar.set(Calendar.YEAR, LocalCalendar.get(Calendar.YEAR));
		UTCCalendar.set(Calendar.MONTH, LocalCalendar.get(Calendar.MONTH));
		UTCCalendar.set(Calendar.DAY_OF_MONTH, LocalCalendar.get(Calendar.DAY_OF_MONTH));
		UTCCalendar.set(Calendar.HOUR_OF_DAY, 0);
		UTCCalendar.set(Calendar.MINUTE, 0);
		UTCCalendar.set(Calendar.SECOND, 0);
		UTCCalendar.set(Calendar.MILLISECOND, 0);
		
		addException(UTCCalendar.getTimeInMillis());
	}

	/**
	 * Any string of 8 or more characters is read by position as yyyyMMdd. The month is 1-based in
	 * the string and made 0-based for Calendar. Null, empty or "-" adds nothing, and errors are
	 * logged, not thrown.
	 */
	public void addException(String strException)
	{
		if(strException != null)
		{
			// convert: 20070101
            if(strException.length() >= 8)
                strException = strException.substring(0,4)+"-"+strException.substring(4,6)+"-"+strException.substring(6,8);
		}
		
		try
		{
			if(strException != null && strException.equals("") == false && strException.equals("-") == false)
			{
				ClxStringToken STToken = new ClxStringToken(strException, "-");
				int iYear = Integer.valueOf(STToken.getNextToken("-"));
				int iMonth = Integer.valueOf(STToken.getNextToken("-"));
				int iDay = Integer.valueOf(STToken.getNextToken(" "));
				
				Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				
				UTCCalendar.set(Calendar.YEAR, iYear);
				UTCCalendar.set(Calendar.MONTH, iMonth-1);
				UTCCalendar.set(Calendar.DAY_OF_MONTH, iDay);
				UTCCalendar.set(Calendar.HOUR_OF_DAY, 0);
				UTCCalendar.set(Calendar.MINUTE, 0);
				UTCCalendar.set(Calendar.SECOND, 0);
				UTCCalendar.set(Calendar.MILLISECOND, 0);

				addException(UTCCalendar.getTimeInMillis());
			}			
		}
		catch(Exception e)
		{
			Log.e(TAG, "RecurringHelper.addException("+strException+")", e);
		}
	}

	/**
	 * Out-of-range indexes are ignored.
	 */
	public void removeException(int iIndex)
	{
		if(iIndex >= 0 && iIndex < m_arrayExceptions.size())
			m_arrayExceptions.remove(iIndex);
	}
	
	public void clearExceptions()
	{
		m_arrayExceptions.clear();
	}

	// Parses RDATE;VALUE=PERIOD:start/end,... or a date-only list such as 2013-05-20,2013-06-20
	public void parseRDate(String strRDate)
	{
		// Custom dates are appended to m_arrayCustomDates, and the list is re-sorted by start.
		// Without the "RDATE;" prefix, a '-' anywhere marks a date-only list. Date-only items must
		// be exactly 10 characters, and one that fails to parse ends the parse. Bad PERIOD entries
		// are logged and skipped one at a time.
		String strParse = strRDate;
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		SimpleDateFormat SDF_DateOnly = new SimpleDateFormat("yyyy-MM-dd");
		
		try
		{
			if(m_iRecurrenceType == RECURRENCETYPE_NEVER && strRDate != null && strRDate.trim().length() > 0)
				m_iRecurrenceType = RECURRENCETYPE_CUSTOM;
			
			if(strRDate != null && strRDate.length() > 0)
			{
				boolean bDateOnly = false;
				String[] arrayRDates = null;

				if(strRDate.startsWith("RDATE;") == true)
				{
					strParse = strRDate.substring(6);
					bDateOnly = false;
				}
				else if(strRDate.indexOf("-") >= 0)
					bDateOnly = true;	// Date-only list
				
				if(bDateOnly == true)
					arrayRDates = strParse.split(",");
				else
					arrayRDates = strParse.split(";");
				
				final int iCount = arrayRDates != null ? arrayRDates.length : 0;
				for(int iCount2=0; iCount2<iCount; iCount2++)
				{
					if(arrayRDates[iCount2].startsWith("VALUE") == true)
					{
						String[] arrayValue = arrayRDates[iCount2].split("=");
						if(arrayValue != null && arrayValue.length == 2)
						{
							String strValue = arrayValue[1];
							
							if(strValue.startsWith("PERIOD:") == true)
							{
								String[] arrayPeriods = strValue.substring(7).split(",");
								final int iCount3 = arrayPeriods != null ? arrayPeriods.length : 0;
								for(int iCount4=0; iCount4<iCount3; iCount4++)
								{
									String[] arrayDates = arrayPeriods[iCount4].split("/");
									if(arrayDates != null && arrayDates.length == 2)
									{
										try
										{
											RecurringInstance RI = new RecurringInstance();
											
											RI.m_lStartDate = SDF.parse(arrayDates[0]).getTime();
											RI.m_lEndDate = SDF.parse(arrayDates[1]).getTime();
											
											m_arrayCustomDates.add(RI);
										}
										catch(ParseException e)
										{
											Log.e(TAG, "parseRDate() (Period)", e);
										}
									}
								}
							}
						}
					}
					// Date-only values with no time, such as 2013-05-20
					else if(bDateOnly == true && arrayRDates[iCount2] != null && arrayRDates[iCount2].length() == 10)
					{
						RecurringInstance RI = new RecurringInstance();
						
						RI.m_lStartDate = SDF_DateOnly.parse(arrayRDates[iCount2]).getTime();
						RI.m_lEndDate = RI.m_lStartDate;
						
						m_arrayCustomDates.add(RI);
					}
				}
			}
			
			
			// Keep the custom dates sorted by start date
			Collections.sort(m_arrayCustomDates, new Comparator<RecurringInstance>() {
				public int compare(RecurringInstance lhs, RecurringInstance rhs)
				{
					return Long.valueOf(lhs.m_lStartDate).compareTo(rhs.m_lStartDate);
				}
			});		
		}
		catch(Exception e)
		{
			Log.e(TAG, "parseRDate()", e);
		}
	}

	// iMaxInstances - Max number of instances to maintainer (zero for all), this is used if the 
	//  pattern never ends to limit how many it generates, the first instance used for UNTIL or COUNT
	//  calculations of the list
	// lInstanceDuration - Instance duration, the difference between lStartDate and lEndDate
	// strTimeZone - The timezone to retrieve instances in
	// Returns an ArrayList of RecurringInstances
	public ArrayList<RecurringInstance> getInstances(long lStartDate, long lEndDate, int iMaxInstances,
													 long lInstanceDuration, String strTimeZone)
	{
		// Returns null for an inverted range and for RECURRENCETYPE_NEVER. Otherwise it returns a
		// list, possibly empty.
		if(lStartDate > lEndDate)
			return null;
		
		ArrayList<RecurringInstance> arrayReturn = null;
		Calendar TimeZoneCalendar;
		RecurringInstance RI = null;
		long lCurrentDate = 0;
		TimeZone localTimeZone = TimeZone.getDefault();
		boolean bKeepGoing = true;
		long lERT_END_Date = m_lRecurrenceEndDate;
		Calendar UTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar LocalCalendar = Calendar.getInstance();
		int[] iMonthsDays = m_iByMonthDay;
		
		// Both tracking fields are reset on every call, so they describe only the most recent
		// call.
		m_lLastInstanceDate = 0;
		
		m_lLastInstanceGeneratedDate = 0;
		
		if(m_lRecurrenceEndDate != ENDDATE_NONE)
		{
			// The end date is treated as a calendar date. Its UTC year, month and day are set to
			// 23:59:59.999 in the given zone, so an instance at any time on the UNTIL day is still
			// included. All-day items, and calls with no zone, use that moment in UTC instead.
			if(m_bAllday == false && strTimeZone != null && strTimeZone.length() != 0)
			{
				// Treat the end date as a date in the given timezone and move it to the end of that day
				UTCCalendar.setTimeInMillis(lERT_END_Date);

				// Get the local calendar for the timezone chosen
				Calendar LocalTimeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));

				// Set it to the year/month/day (but end of day) so we can get the local ms time of the start (in THIS timezone)
				LocalTimeZoneCalendar.set(Calendar.YEAR, UTCCalendar.get(Calendar.YEAR));
				LocalTimeZoneCalendar.set(Calendar.MONTH, UTCCalendar.get(Calendar.MONTH));
				LocalTimeZoneCalendar.set(Calendar.DAY_OF_MONTH, UTCCalendar.get(Calendar.DAY_OF_MONTH));
				LocalTimeZoneCalendar.set(Calendar.HOUR_OF_DAY, 23);
				LocalTimeZoneCalendar.set(Calendar.MINUTE, 59);
				LocalTimeZoneCalendar.set(Calendar.SECOND, 59);
				LocalTimeZoneCalendar.set(Calendar.MILLISECOND, 999);

				lERT_END_Date = LocalTimeZoneCalendar.getTimeInMillis();
			}
			else
			{
				// No timezone set, just treat the date as a UTC date and set to end of the day in UTC
				UTCCalendar.setTimeInMillis(lERT_END_Date);

				UTCCalendar.set(Calendar.HOUR_OF_DAY, 23);
				UTCCalendar.set(Calendar.MINUTE, 59);
				UTCCalendar.set(Calendar.SECOND, 59);
				UTCCalendar.set(Calendar.MILLISECOND, 999);

				lERT_END_Date = UTCCalendar.getTimeInMillis();
			}
		}
		
		// Our custom "extended" recurrence type
		if(m_iRecurrenceType == RECURRENCETYPE_CUSTOM)
		{
			// Make sure we use the VALID passed in timezone if not empty
			if(strTimeZone != null && strTimeZone.length() != 0)
				TimeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));
			else
				TimeZoneCalendar = Calendar.getInstance();
			
			Calendar StartCalendar = Calendar.getInstance(TimeZoneCalendar.getTimeZone());
			
			arrayReturn = new ArrayList<RecurringInstance>();
			
			final int iCount = m_arrayCustomDates.size();
			for(int iCount2=0; iCount2<iCount; iCount2++)
			{
				RecurringInstance RIFromList = m_arrayCustomDates.get(iCount2);
				RI = new RecurringInstance();
				
				// Instances from the list are always in UTC, so we will set the time to
				// match the original recurrence start date
				TimeZoneCalendar.setTimeInMillis(RIFromList.m_lStartDate);
				StartCalendar.setTimeInMillis(m_lRecurrenceStartDate);

				TimeZoneCalendar.set(Calendar.HOUR_OF_DAY, StartCalendar.get(Calendar.HOUR_OF_DAY));
				TimeZoneCalendar.set(Calendar.MINUTE, StartCalendar.get(Calendar.MINUTE));
				TimeZoneCalendar.set(Calendar.SECOND, StartCalendar.get(Calendar.SECOND));
				TimeZoneCalendar.set(Calendar.MILLISECOND, 0);

				RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();
				RI.m_lEndDate = RI.m_lStartDate+lInstanceDuration;
				
				// A custom date is included when either its start or its end lies within
				// [lStartDate, lEndDate], both ends inclusive.
				if((RI.m_lStartDate >= lStartDate && RI.m_lStartDate <= lEndDate) || (RI.m_lEndDate >= lStartDate && RI.m_lEndDate <= lEndDate))
					arrayReturn.add(RI);
			}
		}
		else if(m_iRecurrenceType != RECURRENCETYPE_NEVER)
		{
			// Make sure we use the VALID passed in timezone if not empty
			if(strTimeZone != null && strTimeZone.length() != 0)
				TimeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));
			else
				TimeZoneCalendar = Calendar.getInstance();

			arrayReturn = new ArrayList<RecurringInstance>();

			lCurrentDate = m_lRecurrenceStartDate;
			
			// Adjust out start date (when we start returning ) to this instead of starting at the
			// original start date
			if(lStartDate > lCurrentDate && lStartDate != 0)
				lCurrentDate = lStartDate;
			
			TimeZoneCalendar.setTimeInMillis(m_lRecurrenceStartDate);
			// When several bits are set, convertToCalendarDayOfWeek returns the earliest day
			// counting from Sunday. The single-day branches use only that day.
			int iMonthlyRecurringDayOfWeek = convertToCalendarDayOfWeek(m_iDayOfWeek);
			// Day of month and week in month are read once from the recurrence start in the
			// instance zone. Clamping in one month therefore never carries into the next.
			int iMonthlyRecurringDayOfMonth = TimeZoneCalendar.get(Calendar.DAY_OF_MONTH);
			int iMonthlyRecurringWeekInMonth = TimeZoneCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			int iRecurringDayOfWeek = convertCalendarDayOfWeek(iMonthlyRecurringDayOfWeek);
			boolean bTimeChanged = localTimeZone.inDaylightTime(new Date(lCurrentDate));
			long lDSTSavings = 0;
			int iNumberOfDaysSet = getNumberOfDaysSet(m_iDayOfWeek);	// How many day-of-weeks are set (important for a lot of our calculations)
			
			lDSTSavings = localTimeZone.getDSTSavings();
			
			// This writes back to m_iInterval, so a zero or negative interval stays stored as 1
			// after the first call.
			if(m_iInterval < 1)
				m_iInterval = 1;
			
			boolean bFirstInstance = true;
			boolean bSkipInstance = false;	// Set when the calculated date is not a valid instance
			boolean bStopNext = false;		// Set when the loop should end after the next pass
			int iChecks = 0;
			
			while(bKeepGoing == true)
			{
				iChecks++;
				
				// Max number of instances to return
				if(iMaxInstances > 0 && iChecks > iMaxInstances)
					break;
				
				RI = new RecurringInstance();
				bSkipInstance = false;
				
				// The first pass returns lCurrentDate unchanged, without checking it against the
				// pattern. Every later pass steps from the previous generated start.
				if(iChecks == 1)
				{
					bFirstInstance = true;
					RI.m_lStartDate = lCurrentDate;
				}
				else
				{
					bFirstInstance = false;
					
					switch(m_iRecurrenceType)
					{
						case RECURRENCETYPE_DAILY:
						{
							TimeZoneCalendar.setTimeInMillis(lCurrentDate);
							TimeZoneCalendar.add(Calendar.DATE, m_iInterval);
							RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();
							break;
						}
						case RECURRENCETYPE_WEEKLY:
						{
							int iDaysInterval = 0;
							
							// Regenerative weekly recurrences are based on the last instance completed which could theoretically be any day
							if(m_bRegenerative == true)
							{
								TimeZoneCalendar.setTimeInMillis(lCurrentDate);
								
								// Move to today's date, keeping the time of day
								TimeZoneCalendar.set(Calendar.YEAR, LocalCalendar.get(Calendar.YEAR));
								TimeZoneCalendar.set(Calendar.MONTH, LocalCalendar.get(Calendar.MONTH));
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, LocalCalendar.get(Calendar.DAY_OF_MONTH));

								// If that is earlier than now but later than the current date, continue from there
								if(TimeZoneCalendar.getTimeInMillis() < LocalCalendar.getTimeInMillis() && TimeZoneCalendar.getTimeInMillis() > lCurrentDate)
									lCurrentDate = TimeZoneCalendar.getTimeInMillis();
								
								// If the interval is greater then 1 then this always is +1 the interval weeks
								if(m_iInterval > 1)
									iDaysInterval = 7*m_iInterval;
								else
									iDaysInterval = 7;
							}
							else
							{
								TimeZoneCalendar.setTimeInMillis(lCurrentDate);
								int iDayOfTheWeekLong = convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK));
								
								// If this starts on one of the days set, we need to find the NEXT day set as we pass
								if(bFirstInstance == false)
								{
									iDaysInterval = 1;
									
									iDayOfTheWeekLong = iDayOfTheWeekLong<<1;
								}
								
								// Work our way until we find a set day in the rest of this week
								while(iDayOfTheWeekLong <= DAYOFWEEK_SATURDAY && (m_iDayOfWeek&iDayOfTheWeekLong) == 0)
								{
									iDayOfTheWeekLong = iDayOfTheWeekLong<<1;
									iDaysInterval++;
								}
								
								// We must be past the last day so set this event in the next interval
								if(iDayOfTheWeekLong > DAYOFWEEK_SATURDAY)
								{
									// Keep counting from Sunday until the first day set
									for(int iDay = DAYOFWEEK_SUNDAY; iDay <= DAYOFWEEK_SATURDAY && (m_iDayOfWeek&iDay) == 0; iDay = iDay<<1)
										iDaysInterval++;
									
									// Skip the remaining weeks of the interval
									if(m_iInterval > 1)
										iDaysInterval = iDaysInterval+(7*(m_iInterval-1));
								}
							}
							
							// Get that right date ms using the current date + days interval
							TimeZoneCalendar.setTimeInMillis(lCurrentDate);
							TimeZoneCalendar.add(Calendar.DATE, iDaysInterval);
							RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();
							break;
						}
						case RECURRENCETYPE_MONTHLY_BYDAY:
						{	
							if(iNumberOfDaysSet > 1)
							{
								TimeZoneCalendar.setTimeInMillis(lCurrentDate);
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, 1);
								TimeZoneCalendar.add(Calendar.MONTH, m_iInterval);	// Set to next month

								if(m_iByDay == BYDAY_LAST)
									TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, TimeZoneCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
								
								// Step through the days (backwards for the last) until the wanted occurrence of a set day is found
								int iFound = 0;
								while(true)
								{
									if((m_iByDay == BYDAY_LAST && iFound != 0) || (m_iByDay != BYDAY_LAST && iFound >= m_iByDay))
										break;
									
									if((convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK))&m_iDayOfWeek) != 0)
										iFound++;
									
									if((m_iByDay == BYDAY_LAST && iFound != 0) || (m_iByDay != BYDAY_LAST && iFound >= m_iByDay))
										break;
									
									if(m_iByDay == BYDAY_LAST)
										TimeZoneCalendar.add(Calendar.DAY_OF_MONTH, -1);  // subtract one day
									else
										TimeZoneCalendar.add(Calendar.DAY_OF_MONTH, 1);  // add one day
								}
								
								RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();
							}
							else
							{
								TimeZoneCalendar.setTimeInMillis(lCurrentDate);
								
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, 1);
								TimeZoneCalendar.add(Calendar.MONTH, m_iInterval);
								int iDayOfTheWeek = TimeZoneCalendar.get(Calendar.DAY_OF_WEEK);
								
								// Move forward to the recurring day of the week
								if(iMonthlyRecurringDayOfWeek < iDayOfTheWeek)
									TimeZoneCalendar.add(Calendar.DATE, 7-(iDayOfTheWeek-iMonthlyRecurringDayOfWeek));
								else
									TimeZoneCalendar.add(Calendar.DATE, iMonthlyRecurringDayOfWeek-iDayOfTheWeek);
								
								// The week in month comes from the recurrence start
								// (iMonthlyRecurringWeekInMonth), not from m_iByDay. m_iByDay only
								// selects the last-week case.
								if(m_iByDay == BYDAY_LAST)
									TimeZoneCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, TimeZoneCalendar.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
								else
									TimeZoneCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, iMonthlyRecurringWeekInMonth);

								RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();					
							}
							break;
						}
						case RECURRENCETYPE_MONTHLY_BYDATE:
						{
							TimeZoneCalendar.setTimeInMillis(lCurrentDate);
							// Moving to the 1st before adding months keeps Calendar from clamping
							// the day during the add. The wanted day is then clamped to the
							// month's length. A start on the 31st gives the 30th, 29th or 28th in
							// shorter months, and the 31st again where it exists.
							TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, 1);
							TimeZoneCalendar.add(Calendar.MONTH, m_iInterval);	// Set to next month
							
							// Check if we have greater days in month than the recurring object, if so set to the LAST day of month
							int daysInMonth = TimeZoneCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
							if(iMonthlyRecurringDayOfMonth > daysInMonth)
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, daysInMonth);
							else
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, iMonthlyRecurringDayOfMonth);
							
							RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();					
							break;
						}
						case RECURRENCETYPE_YEARLY_BYDAY:
						{
							if(iNumberOfDaysSet > 1)
							{
								TimeZoneCalendar.setTimeInMillis(lCurrentDate);
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, 1);
								TimeZoneCalendar.add(Calendar.YEAR, m_iInterval);	// Set to next year
								
								if(m_iByDay == BYDAY_LAST)
									TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, TimeZoneCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
								
								// Use the first BYMONTHDAY that falls on a set day of the week
								if(iMonthsDays != null && iMonthsDays.length > 0) {
									bSkipInstance = true;

									final int iMonthbyDayCount = iMonthsDays.length;
									for(int i = 0; i < iMonthbyDayCount; i++)
									{
										TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, iMonthsDays[i]);
										
										if((convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK))&m_iDayOfWeek) != 0)
										{
											bSkipInstance = false;
											break;
										}
									}
								}								
								// Step through the days (backwards for the last) until the wanted occurrence of a set day is found
								else
								{
									int iFound = 0;
									while(true)
									{
										if((m_iByDay == BYDAY_LAST && iFound != 0) || (m_iByDay != BYDAY_LAST && iFound >= m_iByDay))
											break;
										
										if((convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK))&m_iDayOfWeek) != 0)
											iFound++;
										
										if((m_iByDay == BYDAY_LAST && iFound != 0) || (m_iByDay != BYDAY_LAST && iFound >= m_iByDay))
											break;
										
										if(m_iByDay == BYDAY_LAST)
											TimeZoneCalendar.add(Calendar.DAY_OF_MONTH, -1);  // subtract one day
										else
											TimeZoneCalendar.add(Calendar.DAY_OF_MONTH, 1);  // add one day
									}
								}
								
								RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();
							}
							else
							{
								TimeZoneCalendar.setTimeInMillis(lCurrentDate);
								
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, 1);
								TimeZoneCalendar.add(Calendar.YEAR, m_iInterval);
								
								// If we have monthbyday set we need to use it to set the month and the date but if
								// not just use the one selected in the week in month and day in week settings
								if(iMonthsDays != null && iMonthsDays.length > 0) {
									// The first BYMONTHDAY value sets where the weekday search
									// starts. The week in month is then not applied.
									TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, iMonthsDays[0]);
								}
								
								int iDayOfTheWeek = TimeZoneCalendar.get(Calendar.DAY_OF_WEEK);
								
								// Move forward to the recurring day of the week
								if(iMonthlyRecurringDayOfWeek < iDayOfTheWeek)
									TimeZoneCalendar.add(Calendar.DATE, 7-(iDayOfTheWeek-iMonthlyRecurringDayOfWeek));
								else
									TimeZoneCalendar.add(Calendar.DATE, iMonthlyRecurringDayOfWeek-iDayOfTheWeek);
								
								// If the MonthByDay is set then this is handled above and we do not need to worry about finding a "week" (5th week, etc) for the month
								if(iMonthsDays == null || iMonthsDays.length == 0) {
									if(m_iByDay == BYDAY_LAST)
										TimeZoneCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, TimeZoneCalendar.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
									else
										TimeZoneCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, iMonthlyRecurringWeekInMonth);
								}
							
								RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();					
							}
							
							// With MonthByDay set, a date that is not on a selected day is skipped
							if(iMonthsDays != null && iMonthsDays.length > 0) {
								if(isDay(TimeZoneCalendar.get(Calendar.DAY_OF_MONTH), m_iByMonthDay) == false)
									bSkipInstance = true;
								
								// Continue from the first selected day of the next interval
								if(bSkipInstance == true)
								{
									TimeZoneCalendar.setTimeInMillis(lCurrentDate);
									TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, 1);
									TimeZoneCalendar.add(Calendar.YEAR, m_iInterval);    // Go to the next Year
									
									TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, iMonthsDays[0]);
									RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();
								}
							}
							
							break;
						}
						case RECURRENCETYPE_YEARLY_BYDATE:
						{
							TimeZoneCalendar.setTimeInMillis(lCurrentDate);
							// The same rule applies by year, within the month of lCurrentDate. A
							// start on the 29th of February gives the 28th in years without it and
							// the 29th in leap years.
							TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, 1);
							TimeZoneCalendar.add(Calendar.YEAR, m_iInterval);	// Set to next year
							
							// Check if we have greater days in month than the recurring object, if so set to the LAST day of month
							int daysInMonth = TimeZoneCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
							if(iMonthlyRecurringDayOfMonth > daysInMonth)
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, daysInMonth);
							else
								TimeZoneCalendar.set(Calendar.DAY_OF_MONTH, iMonthlyRecurringDayOfMonth);
							
							RI.m_lStartDate = TimeZoneCalendar.getTimeInMillis();					
							break;
						}							
					}
				}
				
				// Every generated instance gets the same length, lInstanceDuration.
				RI.m_lEndDate = RI.m_lStartDate+lInstanceDuration;
				
				// If we include this in the instance list
				long lCompareDate;

				if(m_bAllday == true)
				{
					TimeZoneCalendar.setTimeInMillis(RI.m_lStartDate);

					// All-day instances are matched by the year, month and day read in the
					// instance zone, rebuilt as UTC midnight, so isException can compare exact
					// millisecond values.
					UTCCalendar.set(TimeZoneCalendar.get(Calendar.YEAR), TimeZoneCalendar.get(Calendar.MONTH), TimeZoneCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					UTCCalendar.set(Calendar.MILLISECOND, 0);

					lCompareDate = UTCCalendar.getTimeInMillis();
				}
				else
				{
					TimeZoneCalendar.setTimeInMillis(RI.m_lStartDate);

					TimeZoneCalendar.set(Calendar.HOUR_OF_DAY, 0);
					TimeZoneCalendar.set(Calendar.MINUTE, 0);
					TimeZoneCalendar.set(Calendar.SECOND, 0);
					TimeZoneCalendar.set(Calendar.MILLISECOND, 0);
					
					lCompareDate = TimeZoneCalendar.getTimeInMillis();
					
					// Convert to UTC so we can compare to exceptions which are saved off as UTC dates with no times
					lCompareDate += TimeZoneCalendar.getTimeZone().getOffset(lCompareDate);
				}
				
				// isException only finds exact matches, so lCompareDate must be a UTC midnight.
				// The end test uses lERT_END_Date, the end of the UNTIL day, not the raw end date.
				if((m_lRecurrenceEndDate == ENDDATE_NONE || RI.m_lStartDate <= lERT_END_Date) && isException(lCompareDate) == false)
				{
					// Check for regenerative instances
					if(m_bRegenerative == false ||
						(m_bRegenerative == true && (arrayReturn.size() < m_iOccurrences || m_iOccurrences < 0)))
					{
						if(bSkipInstance == false)
							arrayReturn.add(RI);
					}
				}
				
				lCurrentDate = RI.m_lStartDate;
				
				// Stop one pass after an instance outside the range or past the end was generated
				if(bStopNext == true)
					bKeepGoing = false;
				
				// An instance whose start and end both fall outside [lStartDate, lEndDate] lets
				// one more pass run before the loop ends, through bStopNext above. The last
				// generated date can therefore lie past the range.
				if((RI.m_lStartDate < lStartDate || RI.m_lStartDate > lEndDate) && (RI.m_lEndDate < lStartDate || RI.m_lEndDate > lEndDate))
					bStopNext = true;
				
				// Reaching the range end, or the end of the UNTIL day, also ends the loop after
				// one more pass.
				if(lCurrentDate >= lEndDate || (m_lRecurrenceEndDate != ENDDATE_NONE && lCurrentDate >= lERT_END_Date))
					bStopNext = true;
				
				if(m_lRecurrenceEndDate != ENDDATE_NONE && lCurrentDate >= lERT_END_Date)
				{
					// m_lLastInstanceDate is set only once the recurrence end is reached inside
					// this call. It stays 0 when the requested range ends first.
					m_lLastInstanceDate = RI.m_lStartDate;
				}
				
				// This records the last date generated, even one that was excepted or fell outside
				// the range.
				m_lLastInstanceGeneratedDate = RI.m_lStartDate;
			}
		}
		
		return arrayReturn;		
	}

	public String getDisplayText(Context context)
	{
		return getDisplayText(context, "\n");
	}
	
	/**
	 * The end date is formatted in UTC, the zone UNTIL is parsed in.
	 */
	public String getDisplayText(Context context, String strSeperator)
	{
		ClxSimpleDateFormat clxLongDateFormat = ClxSimpleDateFormat.getLongDateFormat(context);
		clxLongDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return getDisplayText(context, strSeperator, clxLongDateFormat);
	}
	
	// Builds a readable description of the recurrence, the end date is formatted with clxLongDateFormat
	public String getDisplayText(Context context, String strSeperator, ClxSimpleDateFormat clxLongDateFormat)
	{
		String strOutput = "";
		String strFormat = null;
		String strIntervalFormat = null;
		ClxSimpleDateFormat SDF = new ClxSimpleDateFormat("MMMM d");  // ex: January 31
		ClxSimpleDateFormat SDF_MonthName = new ClxSimpleDateFormat("MMMM");  // ex: January
		ArrayList<String> arrayDays = new ArrayList<String>();  // Day of the week, plural, ex: Sundays
		int iNumberDaysSet = 0;	// How many days are in the dayofweek of the instance
		Calendar localCalendar = Calendar.getInstance();
		TimeZone timezone = TimeZone.getDefault();
		
		switch(m_iRecurrenceType)
		{
			case RECURRENCETYPE_DAILY:
				strOutput += context.getString(R.string.Recur_Day);
				strIntervalFormat = context.getString(R.string.every_x_days);
				break;
			case RECURRENCETYPE_WEEKLY:
				strOutput += context.getString(R.string.Recur_Week);
				strIntervalFormat = context.getString(R.string.every_x_weeks);
				break;
			case RECURRENCETYPE_MONTHLY_BYDAY:
				strOutput += context.getString(R.string.Recur_MonthByDay);
				strIntervalFormat = context.getString(R.string.every_x_months);
				break;
			case RECURRENCETYPE_MONTHLY_BYDATE:
				strOutput += context.getString(R.string.Recur_MonthByDate);
				strIntervalFormat = context.getString(R.string.every_x_months);
				break;
			case RECURRENCETYPE_YEARLY_BYDAY:
				strOutput += context.getString(R.string.Recur_YearByDay);
				strIntervalFormat = context.getString(R.string.every_x_years);
				break;
			case RECURRENCETYPE_YEARLY_BYDATE:
				strOutput += context.getString(R.string.Recur_YearByDate);
				strIntervalFormat = context.getString(R.string.every_x_years);
				break;
		}
		
		strOutput += strSeperator;

		// Collect the names of the days of the week that are set
		if((m_iDayOfWeek&DAYOFWEEK_SUNDAY) == DAYOFWEEK_SUNDAY)
		{
			iNumberDaysSet++;
			arrayDays.add(getString_DayOfWeek(DAYOFWEEK_SUNDAY));
		}
		if((m_iDayOfWeek&DAYOFWEEK_MONDAY) == DAYOFWEEK_MONDAY)
		{
			iNumberDaysSet++;
			arrayDays.add(getString_DayOfWeek(DAYOFWEEK_MONDAY));
		}
		if((m_iDayOfWeek&DAYOFWEEK_TUESDAY) == DAYOFWEEK_TUESDAY)
		{
			iNumberDaysSet++;
			arrayDays.add(getString_DayOfWeek(DAYOFWEEK_TUESDAY));
		}
		if((m_iDayOfWeek&DAYOFWEEK_WEDNESDAY) == DAYOFWEEK_WEDNESDAY)
		{
			iNumberDaysSet++;
			arrayDays.add(getString_DayOfWeek(DAYOFWEEK_WEDNESDAY));
		}
		if((m_iDayOfWeek&DAYOFWEEK_THURSDAY) == DAYOFWEEK_THURSDAY)
		{
			iNumberDaysSet++;
			arrayDays.add(getString_DayOfWeek(DAYOFWEEK_THURSDAY));
		}
		if((m_iDayOfWeek&DAYOFWEEK_FRIDAY) == DAYOFWEEK_FRIDAY)
		{
			iNumberDaysSet++;
			arrayDays.add(getString_DayOfWeek(DAYOFWEEK_FRIDAY));
		}
		if((m_iDayOfWeek&DAYOFWEEK_SATURDAY) == DAYOFWEEK_SATURDAY)
		{
			iNumberDaysSet++;
			arrayDays.add(getString_DayOfWeek(DAYOFWEEK_SATURDAY));
		}
		
		// List format for the number of days set, ex: "Mondays, Wednesdays and Fridays"
		switch(iNumberDaysSet)
		{
			case 1:
				strFormat = "%1";
				break;
			case 2:
				strFormat = context.getString(R.string.list2);
				break;
			case 3:
				strFormat = context.getString(R.string.list3);
				break;
			case 4:
				strFormat = context.getString(R.string.list4);
				break;
			case 5:
				strFormat = context.getString(R.string.list5);
				break;
			case 6:
				strFormat = context.getString(R.string.list6);
				break;
			case 7:
				strFormat = context.getString(R.string.list7);
				break;
		}
		
		if(strFormat != null)
		{
			String[] arrayDaysStr = arrayDays.toArray(new String[arrayDays.size()]);
			strFormat = Utility.getString(strFormat, arrayDaysStr);
		}
		
		// The week, month, and year can end up having only one day of the weeks set (so "on the fist staurday".. or "every year on the 3rd wednesday of march"
		if(m_iRecurrenceType == RECURRENCETYPE_WEEKLY && m_bRegenerative == false)
		{
			strOutput += strFormat;
			strOutput += strSeperator;
		}
		else if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDAY || m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY)
		{
			// Float the TimeZone to UTC if an All-day event
			if(m_bAllday == true)
				timezone = TimeZone.getTimeZone("UTC");

			SDF.setTimeZone(timezone);
			SDF_MonthName.setTimeZone(timezone);
			
			String strWeekInOrdinal  = null;
			// m_iByDay outside 1..5 and not BYDAY_LAST leaves the ordinal null.
			if(m_iByDay != BYDAY_LAST)
			{
				// First, Second, Third, Fourth
				switch(m_iByDay)
				{
					case 1:
						strWeekInOrdinal = context.getString(R.string.first);
						break;
					case 2:
						strWeekInOrdinal = context.getString(R.string.second);
						break;
					case 3:
						strWeekInOrdinal = context.getString(R.string.third);
						break;
					case 4:
						strWeekInOrdinal = context.getString(R.string.fourth);
						break;
					case 5:
						strWeekInOrdinal = context.getString(R.string.fifth);
						break;
				}
			}
			else
				strWeekInOrdinal = context.getString(R.string.last);

			// Yearby
			if(m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY)
			{
				// "Every year on the third wednesday of march"
				ClxSimpleDateFormat SDF_YearMonth = new ClxSimpleDateFormat("MMMM");
				localCalendar.setTimeInMillis(m_lRecurrenceStartDate);
				String strYearMonth = SDF_YearMonth.format(localCalendar.getTime());

				strFormat = Utility.getString(context.getString(R.string.byday_year), strWeekInOrdinal, strFormat, strYearMonth);
			}
			else
				strFormat = Utility.getString(context.getString(R.string.byday_month), strWeekInOrdinal, strFormat);
			
			strFormat = strFormat.substring(0, 1).toUpperCase()+strFormat.substring(1);

			strOutput += strFormat;
			strOutput += strSeperator;
		}
		
		if(strIntervalFormat != null && m_iInterval > 1)
		{
			strOutput += strIntervalFormat.replace("%1", Integer.toString(m_iInterval));
			strOutput += strSeperator;
		}
		
		// Regenerative rules show the occurrence count instead of an end date.
		if(m_bRegenerative == true)
		{
			strOutput += context.getString(R.string.regenerates);
			strOutput += strSeperator;
			
			if(m_iOccurrences >= 0)
			{
				strOutput += Utility.getString(context.getString(R.string.x_occurences), Integer.toString(m_iOccurrences));
				strOutput += strSeperator;
			}
		}
		else
		{
			if(m_lRecurrenceEndDate != ENDDATE_NONE)
			{
				String strUntilDate = clxLongDateFormat.format(new Date(m_lRecurrenceEndDate));
				
				strOutput += Utility.getString(context.getString(R.string.ends), strUntilDate);
				strOutput += strSeperator;
			}
		}

		// Removes the trailing separator so the text does not end with one.
		if(strOutput.endsWith(strSeperator) == true)
			strOutput = strOutput.substring(0, strOutput.length()-strSeperator.length());
		
		strOutput = strOutput.trim();
		
		return strOutput;
	}

	//Get the day name based on a long set
	protected static String getString_DayOfWeek(int iLongDayOfWeek)
	{
		 Calendar oCalendar = Calendar.getInstance();
		 SimpleDateFormat oFormatter = new SimpleDateFormat("EEEE"); // Monday, Tuesday, etc.

		 int iDayOfWeek = convertToCalendarDayOfWeek(iLongDayOfWeek);
		 oCalendar.set(Calendar.DAY_OF_WEEK, iDayOfWeek);

		 return oFormatter.format(oCalendar.getTime());
	}
	
	/**
	 * Returns the generated instance start nearest to lStartDate, or 0 when there is none. NEVER
	 * and CUSTOM types always return 0 because their search range stays empty. The range ends
	 * interval+1 periods past lStartDate, so a weekly rule with interval 2 looks three weeks
	 * ahead. getInstances also overwrites the last-instance fields.
	 */
	protected long getOriginalInstanceDate(long lStartDate)
	{
		// Get the original start date of the recuring object by back tracking from the start
		// as if there were NO exceptions on the path back
		long lReturn = 0;
		ArrayList<Long> arrayExceptions = m_arrayExceptions;
		
		try
		{
			// Exceptions are swapped for an empty list so that excepted dates are still generated.
			// The original list is put back below, even after a caught exception.
			m_arrayExceptions = new ArrayList<Long>();
			
			long lOffsetDate = 0;
			ArrayList<RecurringInstance> arrayRI = null;
			int iCount = 0;
		
			switch(m_iRecurrenceType)
			{
				case RECURRENCETYPE_DAILY:
					lOffsetDate = lStartDate+(MILLISECONDS_PER_DAY*(m_iInterval+1));
					break;
				case RECURRENCETYPE_WEEKLY:
					lOffsetDate = lStartDate+(MILLISECONDS_PER_WEEK*(m_iInterval+1));
					break;
				case RECURRENCETYPE_MONTHLY_BYDAY:
				case RECURRENCETYPE_MONTHLY_BYDATE:
					lOffsetDate = lStartDate+(MILLISECONDS_PER_DAY*31*(m_iInterval+1));
					break;
				case RECURRENCETYPE_YEARLY_BYDAY:
				case RECURRENCETYPE_YEARLY_BYDATE:
					lOffsetDate = lStartDate+((MILLISECONDS_PER_DAY*366)*(m_iInterval+1));
					break;
			}
			
			if(lOffsetDate > lStartDate)
			{
				// Now get instances with no exceptions that contain our instance
				// now when we compare the lStartDate we want the one with the shortest difference
				arrayRI = getInstances(m_lRecurrenceStartDate, lOffsetDate, 0, 0, null);
				iCount = 0;
				if(arrayRI != null)
					iCount = arrayRI.size();

				long lSmallestDiff = 0;
				if(iCount > 0)
				{
					// Check all entries and get the smallest difference between our instance date and the occurrences
					Iterator<RecurringInstance> i = arrayRI.iterator();
					
					while(i.hasNext())
					{
						RecurringInstance RI = i.next();
						
						long lDiff = Math.abs(lStartDate-RI.m_lStartDate);
						
						if(lReturn == 0 || lDiff < lSmallestDiff)
						{
							lReturn = RI.m_lStartDate;
							lSmallestDiff = lDiff;
						}
					}
				}
		
				if(lReturn == 0)
					Log.d(TAG, "getOriginalInstanceDate("+lStartDate+") failed: "+toRRule()+", EndRange: "+lOffsetDate+", Count: "+iCount);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "getOriginalInstanceDate()", e);
		}
		
		m_arrayExceptions = arrayExceptions;
		
		return lReturn;
	}
	
	//Sun 1st = DayOfWeek(1), (yyyy, mm, 1, 1)
	public static int getDayOfMonthForNthDayOfWeek(int iYear, int iMonth, int iDayOfWeek, int iWeekInMonth)
	{
		// iMonth is 0-based and iDayOfWeek is a Calendar constant, read in the default zone. Week
		// 5 and BYDAY_LAST both mean the last such weekday, which may be the 4th. Any input out of
		// range returns -1. In a month whose 1st is a Thursday, the 2nd Monday is the 5th plus 7,
		// the 12th.
		int iReturn = -1;
		Calendar oCalendar = Calendar.getInstance();
		
		if(iWeekInMonth == RecurringHelper.BYDAY_LAST)
			iWeekInMonth = 5;
		
		if(iWeekInMonth < 1 || iWeekInMonth > 5)
		{
			return iReturn;
		}
		
		if(iMonth < 0 || iMonth > 11)
		{
			return iReturn;
		}
		
		if(iDayOfWeek != Calendar.SUNDAY && iDayOfWeek != Calendar.MONDAY && iDayOfWeek != Calendar.TUESDAY &&
		   iDayOfWeek != Calendar.WEDNESDAY && iDayOfWeek != Calendar.THURSDAY && iDayOfWeek != Calendar.FRIDAY &&
		   iDayOfWeek != Calendar.SATURDAY)
		{
			return iReturn;
		}
		
		// Set up the 1st of the month
		oCalendar.set(iYear, iMonth, 1, 12, 0, 0);
		oCalendar.set(Calendar.MILLISECOND, 0);
		if(iWeekInMonth <= 4)
		{
			// Set to the day of the week passed in for the 1st week of the month
			while(oCalendar.get(Calendar.DAY_OF_WEEK) != iDayOfWeek)
				oCalendar.add(Calendar.DAY_OF_MONTH, 1);
			
			// Set into the correct week of the month if passed in
			oCalendar.add(Calendar.DAY_OF_MONTH, (iWeekInMonth-1)*7);
		}
		else
		{
			// Go to the last day of the month
			oCalendar.set(iYear, iMonth, 1, 12, 0, 0);
			oCalendar.add(Calendar.MONTH, 1);
			oCalendar.add(Calendar.DAY_OF_WEEK, -1);

			// Work our way backward until we find the dayofweek we want
			while(oCalendar.get(Calendar.DAY_OF_WEEK) != iDayOfWeek)
				oCalendar.add(Calendar.DAY_OF_WEEK, -1);
		}
		
		iReturn = oCalendar.get(Calendar.DAY_OF_MONTH);
		
		return iReturn;
	}

	//Given a day of the month, determins which "week number" in the month it is
	//such as 1st monday or 2nd tuesday, 5th weekday
	public static int getWeekInstanceInMonth(int iDayOfMonth)
	{
		// Days 1 to 7 are week 1, days 8 to 14 week 2, and so on.
		return ((iDayOfMonth-1)/7)+1;  // 5th Sunday=29/30/31
	}

	//Given the month and year, the last instance of a weekday (such as 5th monday, 4th tuesday)
	//This is needed so we can validate our getDayOfMonthForNthDayOfWeek to ensure we're not past the
	//5th week and generate a 6th week when doing a "Last day" calculation 
	public static int getWeekInstanceMaxInMonth(int iYear, int iMonth, int iDayOfWeek)
	{
		// Returns 4 or 5, the week number of the month's last iDayOfWeek, or -1 for an invalid
		// month or weekday.
		Calendar oCalendar = Calendar.getInstance();
		
		if(iMonth < 0 || iMonth > 11)
		{
			return -1;
		}
		
		if(iDayOfWeek != Calendar.SUNDAY && iDayOfWeek != Calendar.MONDAY && iDayOfWeek != Calendar.TUESDAY &&
		   iDayOfWeek != Calendar.WEDNESDAY && iDayOfWeek != Calendar.THURSDAY && iDayOfWeek != Calendar.FRIDAY &&
		   iDayOfWeek != Calendar.SATURDAY)
		{
			return -1;
		}
		
		//Set up to next month
		oCalendar.set(iYear, iMonth, 1, 12, 0, 0);
		oCalendar.set(Calendar.MILLISECOND, 0);
		oCalendar.add(Calendar.MONTH, 1);
		
		//Work our way backward from the 1st of next month minus one day to the
		//last next instance on the passed in day of week
		oCalendar.add(Calendar.DAY_OF_MONTH, -1);
		while(oCalendar.get(Calendar.DAY_OF_WEEK) != iDayOfWeek)
			oCalendar.add(Calendar.DAY_OF_MONTH,-1);
		
		//Return the week-instance-in-month of this date
		return getWeekInstanceInMonth(oCalendar.get(Calendar.DAY_OF_MONTH));
	}
	
	
	// Changes the start date of the recurrence object and updates m_iByDay and m_iDayOfWeek
	// to match the new start date in the given timezone
	public void changeStartDate(long lNewStartDate, String strTimeZone)
	{
		// Weekly recurrences are reduced to the single weekday of the new start. For every type,
		// m_iByDay 0 becomes 1, and 5 or more becomes BYDAY_LAST. A zone ID TimeZone does not
		// recognise falls back to GMT.
		Calendar TimeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));
		
		TimeZoneCalendar.setTimeInMillis(lNewStartDate);

		if(m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY)
		{
			// If we just have one day set we assume this is the intention
			m_iDayOfWeek = convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK));
		}
		else if(m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY ||
				m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY)
		{
			// What week of the month is the start date in.  For example, 1st Wednsday
			m_iByDay = TimeZoneCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			m_iDayOfWeek = convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK));
		}
		
		m_lRecurrenceStartDate = lNewStartDate;

		// Default to the first week
		if(m_iByDay == 0)
			m_iByDay = 1;
		
		// The 5th week is treated as the last
		if(m_iByDay >= 5)
			m_iByDay = BYDAY_LAST;
	}
	
	/**
	 * Linear scan; iDayArray must not be null.
	 */
	private boolean isDay(int iDay, int[] iDayArray)
	{
		boolean bReturn = false;
		
		for(int iCount = 0; iCount < iDayArray.length; iCount++) {
			if(iDayArray[iCount] == iDay) {
				bReturn = true;
				break;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Returns the start of the last instance returned within the first iOccurrences generated
	 * dates. It returns 0 without a start or when iOccurrences is below 1. Excepted dates still
	 * use up a pass, so they count toward iOccurrences here.
	 */
	public long calculateRecurringEndDate(int iOccurrences)
	{
		long lReturn = 0;
		
		// Must be at least an occurence of 1
		if(m_lRecurrenceStartDate != 0 && iOccurrences > 0)
		{
			ArrayList<RecurringInstance> arrayInstances = getInstances(m_lRecurrenceStartDate, Long.MAX_VALUE, iOccurrences, 0, null);
			
			if(arrayInstances != null)
				lReturn = arrayInstances.get(arrayInstances.size()-1).m_lStartDate;
		}
		
		return lReturn;
	}
	
	/**
	 * Returns -1 when the count is unbounded or undefined. Otherwise it returns the number of
	 * instances up to the end date, which leaves out excepted dates.
	 */
	public int calculateOccurrences()
	{
		// Cannot calculate occurences without a recurrence
		if(m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER)
			return -1;
		
		// For recurring objects that have an end date we CAN calculate occurrences, for those with a date range just means go forever
		if(m_lRecurrenceEndDate == RecurringHelper.ENDDATE_NONE)
			return -1;
		
		// Recurrence must have a valid start date
		if(m_lRecurrenceStartDate == 0)
			return -1;

		// 0 occurrences means go until the end date
		ArrayList<RecurringInstance> arrayInstances = getInstances(m_lRecurrenceStartDate, Long.MAX_VALUE, 0, 0, null);

		if(arrayInstances != null)
			return arrayInstances.size();
		
		return 0;
	}	
	
	// Changes the start date and updates the days of the week, days of the month and m_iByDay to match it
	public void changeStartDate(long lNewStartDate)
	{
		// Uses the default zone. A mask with zero or one day follows the new start's weekday. The
		// start's day of month is appended to m_iByMonthDay when missing. For the by-day types,
		// m_iByDay takes the new week in month, 1 to 5, with 5 left as is.
		Calendar TimeZoneCalendar = Calendar.getInstance();
		
		TimeZoneCalendar.setTimeInMillis(lNewStartDate);

		// With a single day selected, follow the day of the new start date
		if(getNumberOfDaysSet(m_iDayOfWeek) <= 1)
			m_iDayOfWeek = convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK));
		else
		{
			int iLongStartDay = convertCalendarDayOfWeek(TimeZoneCalendar.get(Calendar.DAY_OF_WEEK));
			if((m_iDayOfWeek&iLongStartDay) != 0)
				m_iDayOfWeek |= iLongStartDay;
		}

		if(m_iByMonthDay != null && m_iByMonthDay.length > 0)
		{
			// Make sure our new start day of month is set
			boolean bDayOfMonthSelected = false;
			
			final int iCount = m_iByMonthDay.length;
			for(int i = 0; i < iCount; i++)
			{
				if(m_iByMonthDay[i] == TimeZoneCalendar.get(Calendar.DAY_OF_MONTH))
				{
					bDayOfMonthSelected = true;
					break;
				}
			}
			
			// If the start date's day of month is not present, add it
			if(bDayOfMonthSelected == false)
			{
				int [] iTempArray = new int[m_iByMonthDay.length+1];
				
				for(int i = 0; i < iCount; i++)
					iTempArray[i] = m_iByMonthDay[i];
				
				iTempArray[iTempArray.length-1] = TimeZoneCalendar.get(Calendar.DAY_OF_MONTH);
				
				m_iByMonthDay = iTempArray;
			}	
		}
		
		if(m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY ||
				m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY)
		{
			// What week of the month is the start date in.  For example, 1st Wednsday
			m_iByDay = TimeZoneCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		}		
		
		m_lRecurrenceStartDate = lNewStartDate;

	}
	
	/**
	 * Compares the start's date in the default zone with the end's UTC date. The same day counts
	 * as before.
	 */
	public boolean isRecurringStartBeforeEnd()
	{
		if(m_lRecurrenceEndDate == RecurringHelper.ENDDATE_NONE)
			return true;
		
		Calendar StartCalendar = Calendar.getInstance();
		Calendar EndCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		StartCalendar.setTimeInMillis(m_lRecurrenceStartDate);
		EndCalendar.setTimeInMillis(m_lRecurrenceEndDate);
		
		if((StartCalendar.get(Calendar.YEAR) < EndCalendar.get(Calendar.YEAR)) ||
		   (StartCalendar.get(Calendar.YEAR) == EndCalendar.get(Calendar.YEAR) && StartCalendar.get(Calendar.MONTH) < EndCalendar.get(Calendar.MONTH)) ||
		   (StartCalendar.get(Calendar.YEAR) == EndCalendar.get(Calendar.YEAR) && StartCalendar.get(Calendar.MONTH) == EndCalendar.get(Calendar.MONTH) && StartCalendar.get(Calendar.DAY_OF_MONTH) <= EndCalendar.get(Calendar.DAY_OF_MONTH)))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Maps Calendar.SUNDAY..SATURDAY (1..7) to the single-bit flags. Any other value gives 0.
	 */
	public static int convertCalendarDayOfWeek(int iCalendarDayOfWeek)
	{
		int iReturn = 0;
		
		switch(iCalendarDayOfWeek)
		{
			case Calendar.SUNDAY:
				iReturn = DAYOFWEEK_SUNDAY;
				break;
			case Calendar.MONDAY:
				iReturn = DAYOFWEEK_MONDAY;
				break;
			case Calendar.TUESDAY:
				iReturn = DAYOFWEEK_TUESDAY;
				break;
			case Calendar.WEDNESDAY:
				iReturn = DAYOFWEEK_WEDNESDAY;
				break;
			case Calendar.THURSDAY:
				iReturn = DAYOFWEEK_THURSDAY;
				break;
			case Calendar.FRIDAY:
				iReturn = DAYOFWEEK_FRIDAY;
				break;
			case Calendar.SATURDAY:
				iReturn = DAYOFWEEK_SATURDAY;
				break;
		}
		
		return iReturn;
	}

	/**
	 * With several bits set, the earliest day counting from Sunday wins, so MO|FR gives
	 * Calendar.MONDAY. 0 gives 0, which is not a valid Calendar day.
	 */
	public static int convertToCalendarDayOfWeek(int iDayOfWeek)
	{
		int iReturn = 0;
		
		switch(iDayOfWeek)
		{
			case DAYOFWEEK_SUNDAY:
				iReturn = Calendar.SUNDAY;
				break;
			case DAYOFWEEK_MONDAY:
				iReturn = Calendar.MONDAY;
				break;
			case DAYOFWEEK_TUESDAY:
				iReturn = Calendar.TUESDAY;
				break;
			case DAYOFWEEK_WEDNESDAY:
				iReturn = Calendar.WEDNESDAY;
				break;
			case DAYOFWEEK_THURSDAY:
				iReturn = Calendar.THURSDAY;
				break;
			case DAYOFWEEK_FRIDAY:
				iReturn = Calendar.FRIDAY;
				break;
			case DAYOFWEEK_SATURDAY:
				iReturn = Calendar.SATURDAY;
				break;
			default:
				if((iDayOfWeek&DAYOFWEEK_SUNDAY) == DAYOFWEEK_SUNDAY)
					iReturn = Calendar.SUNDAY;
				else if((iDayOfWeek&DAYOFWEEK_MONDAY) == DAYOFWEEK_MONDAY)
					iReturn = Calendar.MONDAY;				
				else if((iDayOfWeek&DAYOFWEEK_TUESDAY) == DAYOFWEEK_TUESDAY)
					iReturn = Calendar.TUESDAY;
				else if((iDayOfWeek&DAYOFWEEK_WEDNESDAY) == DAYOFWEEK_WEDNESDAY)
					iReturn = Calendar.WEDNESDAY;
				else if((iDayOfWeek&DAYOFWEEK_THURSDAY) == DAYOFWEEK_THURSDAY)
					iReturn = Calendar.THURSDAY;
				else if((iDayOfWeek&DAYOFWEEK_FRIDAY) == DAYOFWEEK_FRIDAY)
					iReturn = Calendar.FRIDAY;
				else if((iDayOfWeek&DAYOFWEEK_SATURDAY) == DAYOFWEEK_SATURDAY)
					iReturn = Calendar.SATURDAY;
				
				break;
		}
		
		return iReturn;
	}
	
	/**
	 * Only bits 0x01 to 0x40 are counted; higher bits are ignored.
	 */
	public static int getNumberOfDaysSet(int iLongDayOfWeek)
	{
		int iReturn = 0;
		
		//When doing a for loop cycle through all possible selections
		//1 2 4 8 16 32 64 = 1+2+4+8+16+32+64 = 127 = 1111111
		for(int iCount2=1; iCount2<=64; iCount2 = iCount2<<1)
		{
			if((iLongDayOfWeek&iCount2) != 0)
				iReturn++;
		}
		
		return iReturn;
	}
}
