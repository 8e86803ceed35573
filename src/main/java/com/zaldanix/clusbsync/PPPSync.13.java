/*
 * Holds the data types used while syncing: a progress callback, a link record, a field descriptor
 * (FieldInfo) and recurrence settings (RepeatInfo). RepeatInfo converts its fields to an RRULE
 * string through RecurringHelper in toRRule, and parseRRule reads an RRULE back into the same
 * fields. toRRule and parseRRule share the type codes listed in toRRule, and the two
 * convertDayMask methods translate between RepeatInfo's day codes 0 to 9 and a seven-bit weekday
 * mask. toExceptionDates turns the tab-separated exception list into the form RecurringHelper
 * returns.
 */
package com.zaldanix.clusbsync;
import com.zaldanix.ppp.Helper;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PPPSync 
{
	public interface PPPSyncCallback
	{
		public void onStage(int iStage, int iProgress);
		public void onComplete();
	}
	
	/**
	 * Static nested class, so it can be created without a PPPSync instance, unlike FieldInfo and
	 * RepeatInfo, which are inner classes and need one, as in sync.new FieldInfo(id).
	 */
	public static class LinkInfo
	{
		long   lId; 
		String sNames;
		String sPhones;
		String sEmails;
	}
	
	public class FieldInfo
	{
		public static final int DATEFLAG_LOCAL = 0;
		public static final int DATEFLAG_GMT   = 1;
		
		public static final int IDFLAG_PPPID      = 0;
		public static final int IDFLAG_CLID       = 1;
		
		public static final int REPEATFLAG_REPEAT           = 1;
		public static final int REPEATFLAG_INTERVAL         = 2;
		public static final int REPEATFLAG_DAYMASK          = 3;
		public static final int REPEATFLAG_DAYOFMONTH       = 4;
		public static final int REPEATFLAG_DAYOCCUR         = 5;
		public static final int REPEATFLAG_DAYTYPE          = 6;
		public static final int REPEATFLAG_MONTH            = 7;
		public static final int REPEATFLAG_REPTENDOPT       = 8;
		public static final int REPEATFLAG_OCCURS           = 9;
		public static final int REPEATFLAG_REPEATEND        = 10;
		public static final int REPEATFLAG_REPEATEXCEPTIONS = 11;
		public static final int REPEATFLAG_ORIGDATE         = 12;
		public static final int REPEATFLAG_PARENTID         = 13;
		public static final int REPEATFLAG_REPTDAYOPT       = 14;
		
		public static final int FIELDTYPE_GENERIC  = 0;
		public static final int FIELDTYPE_PHONE    = 1;
		public static final int FIELDTYPE_ADDRESS  = 2;
		public static final int FIELDTYPE_DATE     = 3;
		public static final int FIELDTYPE_TIME     = 4;
		public static final int FIELDTYPE_REPEAT   = 5;
		public static final int FIELDTYPE_ID       = 6;
		public static final int FIELDTYPE_ACTION   = 7;
		public static final int FIELDTYPE_URL      = 8;
		public static final int FIELDTYPE_CLDATETIME = 9;
		public static final int FIELDTYPE_BOOLEAN  = 10;
		public static final int FIELDTYPE_INTEGER  = 11;
		
		public long   m_lFieldID   = 0;
		public int    m_iFieldType = FIELDTYPE_GENERIC;
		public int    m_iFlag      = 0;
		public int    m_iFlag2     = 0;
		/**
		 * Stays null in every constructor except the one that copies another FieldInfo together
		 * with new data.
		 */
		public String m_sData      = null;
		
		/**
	     *	Constructor
	     */
		public FieldInfo(long lFieldID)
		{
			m_lFieldID = lFieldID;
		}

		public FieldInfo(long lFieldID, int iFieldType)
		{
			m_lFieldID   = lFieldID;
			m_iFieldType = iFieldType;
		}

		public FieldInfo(long lFieldID, int iFieldType, int iFlag)
		{
			m_lFieldID   = lFieldID;
			m_iFieldType = iFieldType;
			m_iFlag      = iFlag;
		}

		public FieldInfo(long lFieldID, int iFieldType, int iFlag, int iFlag2)
		{
			m_lFieldID   = lFieldID;
			m_iFieldType = iFieldType;
			m_iFlag      = iFlag;
			m_iFlag2     = iFlag2;
		}

		/**
		 * Copies the id, type and both flags but not m_sData, so the copy starts with null data.
		 */
		public FieldInfo(FieldInfo oldFieldInfo)
		{
			m_lFieldID   = oldFieldInfo.m_lFieldID;
			m_iFieldType = oldFieldInfo.m_iFieldType;
			m_iFlag      = oldFieldInfo.m_iFlag;
			m_iFlag2     = oldFieldInfo.m_iFlag2;
		}
		
		/**
		 * Copies the field's metadata from an existing FieldInfo and attaches new data to it.
		 */
		public FieldInfo(FieldInfo oldFieldInfo, String sData)
		{
			m_lFieldID   = oldFieldInfo.m_lFieldID;
			m_iFieldType = oldFieldInfo.m_iFieldType;
			m_iFlag      = oldFieldInfo.m_iFlag;
			m_iFlag2     = oldFieldInfo.m_iFlag2;
			m_sData      = sData;
		}
	}
	
	public class RepeatInfo
	{
	    public static final int REPEATTYPE_NONE    = 0;
	    public static final int REPEATTYPE_DAILY   = 1;
	    public static final int REPEATTYPE_WEEKLY  = 2;
	    public static final int REPEATTYPE_MONTHLY = 3;
	    public static final int REPEATTYPE_YEARLY  = 4;
	    public static final int REPEATTYPE_CUSTOM  = 5;
		
	    /**
	     * These are single codes, not bits; convertDayMaskToAndroid turns them into bit masks for
	     * RecurringHelper.
	     */
	    public static final int DAYMASK_EVERYDAY = 0;
	    public static final int DAYMASK_WEEKDAYS = 1;
	    public static final int DAYMASK_WEEKEND  = 2;
	    public static final int DAYMASK_SUNDAY   = 3;
	    public static final int DAYMASK_MONDAY   = 4;
	    public static final int DAYMASK_TUESDAY  = 5;
	    public static final int DAYMASK_WEDNESDAY= 6;
	    public static final int DAYMASK_THURSDAY = 7;
	    public static final int DAYMASK_FRIDAY   = 8;
	    public static final int DAYMASK_SATURDAY = 9;

		public int  m_iRepeat     = 0;
		public int  m_iInterval   = 0;
		public int  m_iDayMask    = 0;
		public int  m_iDayOfMonth = 0;
		public int  m_iDayOccur   = 0;
		public int  m_iDayType    = 0;
		public int  m_iMonth      = 0;
		public int  m_iOccurs     = 0;
		/**
		 * Unlike the other int fields, this defaults to 2 rather than 0; no method here reads it.
		 */
		public int  m_iReptEndOpt = 2;
		public String m_sRepeatEnd = null;
		public String m_sRepeatExceptions = null;
		/**
		 * Passed as the start time to RecurringHelper in toRRule; parseRRule takes its start as a
		 * parameter and leaves this field unchanged.
		 */
		public long m_lRepeatStart    = 0;
		public String m_sOrigDate     = null;
		public String m_sParentId     = null;
		public int  m_iReptDayOpt = 0;
	
		/**
		 * Returns null when m_iRepeat is REPEATTYPE_NONE; otherwise it maps the repeat settings to
		 * a RecurringHelper type code and returns that helper's rule string.
		 */
		public String toRRule()
		{
			String sRRule = null;
			
			if (m_iRepeat != 0)
			{
				// RecurringHelper types: 1 daily, 2 weekly, 3/4 monthly, 5/6 yearly, 7 custom
				int iRecurrenceType = 0;
				int iDayOfWeek = 0;
				int iByDay = 0;
				
			    // A m_iRepeat value not handled below leaves iRecurrenceType at 0.
			    switch (m_iRepeat)
			    {
				    case REPEATTYPE_DAILY:
				    {
		    		    // Option 2 makes a daily repeat weekly on Monday to Friday: 2+4+8+16+32 =
		    		    // 62. Any other option value gives a plain daily repeat.
		    		    if (m_iReptDayOpt == 2) // Every Weekday
		    		    {
		    		    	iRecurrenceType = 2;
		    		    	iDayOfWeek = 62; // Monday to Friday
		    		    }
		    		    else 
		    		    {
		    		    	iRecurrenceType = 1;
		    		    }
		    		    break;
		    	    }

				    case REPEATTYPE_WEEKLY:
				    {
		    		    iRecurrenceType = 2;
		    		    // The weekly mask is passed without conversion, and parseRRule stores the
		    		    // weekly mask the same way, so for weekly repeats m_iDayMask holds the bit
		    		    // form.
		    		    iDayOfWeek = m_iDayMask;
		    		    break;
		    	    }
		    	    
		    	    case REPEATTYPE_MONTHLY:
		    	    {
		    	    	// Option 1 means the n-th weekday of the month; for example DAYMASK_FRIDAY
		    	    	// (8) with m_iDayOccur 2 gives bits 32 and occurrence 2.
		    	    	if (m_iReptDayOpt == 1) 
		    	    	{
			    	    	iRecurrenceType = 3;
			    	    	iByDay = m_iDayOccur;
			    	    	iDayOfWeek = convertDayMaskToAndroid(m_iDayMask);
		    			}
		    			else
		    			{
		    		    	iRecurrenceType = 4;
		    			}
		    	    	break;
		    	    }
		    	    
		    	    case REPEATTYPE_YEARLY:
		    	    {
		    	    	if (m_iReptDayOpt == 1)
		    	    	{
		    	    		iRecurrenceType = 5;
		    	    		iByDay = m_iDayOccur;
		    	    		iDayOfWeek = convertDayMaskToAndroid(m_iDayMask);
		    	    	}
		    	    	else 
		    	    	{
		    	    		iRecurrenceType = 6;
		    	    	}
		    	    	break;
		    	    }
		    	    
		            case REPEATTYPE_CUSTOM: 
		            {
		    		    iRecurrenceType = 7;
		    		    break;
		    		}
				    	    	
			    }
			    
			    // -1 stands for no end date; parseRRule tests for the same value.
			    long lRecurrenceEndDate = -1;
			    int iInterval = m_iInterval;
			    
			    // An interval below 1, such as the default 0, is raised to 1.
			    if (iInterval < 1)
			    	iInterval = 1;
			    
			    if (m_sRepeatEnd != null && m_sRepeatEnd.length() > 0)
			    	lRecurrenceEndDate = Helper.ConvertDate(m_sRepeatEnd, 2, true).getTime();
			    
			    RecurringHelper recurringHelper = new RecurringHelper(iRecurrenceType, m_lRepeatStart, lRecurrenceEndDate, iInterval, iDayOfWeek, iByDay, null);
			    
			    sRRule = recurringHelper.toRRule();
			}
			
			return sRRule;
		}
		
		/**
		 * Fills the repeat fields from an RRULE. The start time is used to read the day of the
		 * month and the month for yearly rules.
		 */
		public void parseRRule(String sRRule, long lStart, String sExceptionDates, String sTimeZoneId, boolean bDateOnly)
		{
			Calendar calendarStart = null;
			
			// For date-only items the start is read in UTC, so a midnight-UTC start is not moved
			// to the previous day in a time zone west of UTC.
			if (bDateOnly)
				calendarStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			else
				calendarStart = Calendar.getInstance();
			
			calendarStart.setTimeInMillis(lStart);
			
			RecurringHelper recurringHelper = new RecurringHelper(sRRule, lStart, sExceptionDates, sTimeZoneId);
			
			// Type 0 only sets REPEATTYPE_NONE and leaves every other field unchanged. Any other
			// type without a case here, such as 7, leaves m_iRepeat as it was but still sets the
			// interval, the end date and the exceptions.
			if (recurringHelper.m_iRecurrenceType != 0)
			{
				switch (recurringHelper.m_iRecurrenceType)
				{
					case 1:    // Every n days
					{
						m_iRepeat    = REPEATTYPE_DAILY;
						// Stored as option 1, while toRRule checks only for 2, so a weekday-only
						// rule comes back from the helper as weekly with mask 62 rather than
						// daily.
						m_iReptDayOpt = 1;
						break;
					}
					
					case 2:    // Weekly
					{
						m_iRepeat    = REPEATTYPE_WEEKLY;
						m_iReptDayOpt = 0;
						m_iDayMask  = recurringHelper.m_iDayOfWeek;
						break;
					}
					
					case 4:    // Monthly on a day of the month
					{
						m_iRepeat = REPEATTYPE_MONTHLY;
						m_iReptDayOpt = 0;
						break;
					}
					
					case 3:    // Monthly on the n-th weekday
					{
						m_iRepeat = REPEATTYPE_MONTHLY;
						m_iReptDayOpt = 1;
						m_iDayMask  = convertDayMaskToPC(recurringHelper.m_iDayOfWeek);
						m_iDayOccur = recurringHelper.m_iByDay;
						break;
					}
					
					case 6:    // Yearly on a date
					{
						m_iRepeat     = REPEATTYPE_YEARLY;
						m_iReptDayOpt = 0;
						m_iDayOfMonth = calendarStart.get(Calendar.DAY_OF_MONTH);
						// Calendar.MONTH is zero-based, so January is stored as 0.
						m_iMonth      = calendarStart.get(Calendar.MONTH);
						break;
					}
					
					case 5:    // Yearly on the n-th weekday
					{
						m_iRepeat     = REPEATTYPE_YEARLY;
						m_iReptDayOpt = 1;
						m_iDayMask    = convertDayMaskToPC(recurringHelper.m_iDayOfWeek);
						m_iDayOccur   = recurringHelper.m_iByDay;
						m_iMonth      = calendarStart.get(Calendar.MONTH);
						break;
					}
				}
				
				m_iInterval = recurringHelper.m_iInterval;
				
				if (m_iInterval < 1)
					m_iInterval = 1;
				
				// With no end date in the rule, m_sRepeatEnd keeps its previous value.
				if (recurringHelper.m_lRecurrenceEndDate != -1)
				    m_sRepeatEnd = Helper.ConvertDate(new Date(recurringHelper.m_lRecurrenceEndDate), 3, true);
				
				int iCount = recurringHelper.getExceptionCount();
				
				if (iCount > 0)
				{
					// Exception dates are joined with tabs, so two exceptions give "d1\td2", which
					// is the form toExceptionDates splits.
					m_sRepeatExceptions = "";
					
					for (int i = 0; i < iCount; i++)
					{
						if (i > 0)
							m_sRepeatExceptions += "\t";
						
						long lException = recurringHelper.getException(i);
						
						m_sRepeatExceptions += Helper.ConvertDate(new Date(lException), 3, true);
					}
				}
				else
					m_sRepeatExceptions = null;
			}
			else
			{
				m_iRepeat = REPEATTYPE_NONE;
			}
		}
		
		public String toExceptionDates()
		{
			RecurringHelper recurringHelper = new RecurringHelper();
			
			// Returns null for a null or empty list. Otherwise each tab-separated date, after
			// trimming the whole string, is added to a new RecurringHelper, and the result is that
			// helper's combined exceptions.
			if (m_sRepeatExceptions != null && m_sRepeatExceptions.length() > 0)
			{
				String[] saExceptionDates = m_sRepeatExceptions.trim().split("\t");
				
				int iCount = 0;
				
				if (saExceptionDates != null)
					iCount = saExceptionDates.length;
				
				for (int i = 0; i < iCount; i++)
					recurringHelper.addException(saExceptionDates[i]);
				
				return recurringHelper.getExceptions();
			}
			
			return null;
		}
		
		// Android day bits: Sunday 1, Monday 2, ... Saturday 64; unknown values pass through
		private int convertDayMaskToAndroid(int iDayMaskFromPC)
		{
			// Starts from the input, so a value outside 0 to 9 is returned unchanged.
			int iDayMaskFromAndroid = iDayMaskFromPC;
			
		    switch (iDayMaskFromPC)
		    {
			    // 127 sets all seven day bits, and the weekend value 65 is Sunday 1 plus Saturday
			    // 64.
			    case DAYMASK_EVERYDAY: iDayMaskFromAndroid  = 127; break;
			    case DAYMASK_WEEKDAYS: iDayMaskFromAndroid  = 62; break;
			    case DAYMASK_WEEKEND:  iDayMaskFromAndroid  = 65; break;
			    case DAYMASK_MONDAY:   iDayMaskFromAndroid  = 2; break;
			    case DAYMASK_TUESDAY:  iDayMaskFromAndroid  = 4; break;
			    case DAYMASK_WEDNESDAY:iDayMaskFromAndroid  = 8; break;
			    case DAYMASK_THURSDAY: iDayMaskFromAndroid  = 16; break;
			    case DAYMASK_FRIDAY:   iDayMaskFromAndroid  = 32; break;
			    case DAYMASK_SATURDAY: iDayMaskFromAndroid  = 64; break;
			    case DAYMASK_SUNDAY:   iDayMaskFromAndroid  = 1; break;
		    }
		    
		    return iDayMaskFromAndroid;
		}
		
		/**
		 * Reverse of convertDayMaskToAndroid. A combined mask with no matching code, such as 6
		 * (Monday plus Tuesday), is returned unchanged.
		 */
		private int convertDayMaskToPC(int iDayMaskFromAndroid)
		{
			int iDayMaskFromPC = iDayMaskFromAndroid;
			
		    switch (iDayMaskFromAndroid)
		    {
			    case 127: iDayMaskFromPC = DAYMASK_EVERYDAY; break;
			    case 62:  iDayMaskFromPC = DAYMASK_WEEKDAYS; break;
			    case 65:  iDayMaskFromPC = DAYMASK_WEEKEND; break;
			    case 2:   iDayMaskFromPC = DAYMASK_MONDAY; break;
			    case 4:   iDayMaskFromPC = DAYMASK_TUESDAY; break;
			    case 8:   iDayMaskFromPC = DAYMASK_WEDNESDAY; break;
			    case 16:  iDayMaskFromPC = DAYMASK_THURSDAY; break;
			    case 32:  iDayMaskFromPC = DAYMASK_FRIDAY; break;
			    case 64:  iDayMaskFromPC = DAYMASK_SATURDAY; break;
			    case 1:   iDayMaskFromPC = DAYMASK_SUNDAY; break;
		    }
		    
		    return iDayMaskFromPC;
		}
	}
	
}
