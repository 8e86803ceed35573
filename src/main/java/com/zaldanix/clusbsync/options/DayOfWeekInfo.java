/*
 * Produces column headers for a run of consecutive days. Each DayOfWeekInfo holds a short weekday
 * label and, when a start calendar is given, that day's year, month and day. getAll starts from
 * the given calendar's date, or else from a fixed week where the requested first weekday falls. It
 * then formats one label per day, stepping one day at a time.
 */
package com.zaldanix.clusbsync.options;

import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.Calendar;

public class DayOfWeekInfo
{
    public final static String TAG = "DayOfWeekInfo";
    
    public String m_sSymbol = null;
    public int m_iYear = 0;
    public int m_iMonth = 0;
    public int m_iDay = 0;
    
    public DayOfWeekInfo(String sSymbol)
    {
        m_sSymbol = sSymbol;
    }
    
    public static DayOfWeekInfo[] getAll(int iNum, int iFirstDayOfWeek, boolean bAppendDate, Calendar calendar)
    {
        // Defaults the divider to a line break.
        return getAll(iNum, iFirstDayOfWeek, bAppendDate, calendar, "\n");
    }
    
    public static DayOfWeekInfo[] getAll(int iNum, int iFirstDayOfWeek, boolean bAppendDate, Calendar calendar, String sDivider)
    {
        int iDayOfWeek = 0;
        ClxSimpleDateFormat simpleDateFormat = null;
        DayOfWeekInfo[] dayOfWeekInfoList = null;
        Calendar calendarTemp = null;
        
        // A negative count returns null; zero gives an empty array.
        if (iNum < 0) {
            Log.d(TAG, "getAll() failed, invalid iNum (" + iNum + ")");
            return null;
        }
        
        dayOfWeekInfoList = new DayOfWeekInfo[iNum];
        
        // If you set the date format pattern EEEE it will return Monday, Tuesday, while EEE returns Mon, Tue.
        simpleDateFormat = new ClxSimpleDateFormat("EEE");
        calendarTemp = Calendar.getInstance();
        // In March 2010, day (iFirstDayOfWeek + 6) falls on that day of the week
        calendarTemp.set(2010, 2, iFirstDayOfWeek + 6, 0, 0, 0);
        
        if (calendar != null) {
            // Copies the instant but keeps calendarTemp's default time zone, then moves to noon of
            // that date in that zone.
            calendarTemp.setTimeInMillis(calendar.getTimeInMillis());
            calendarTemp.set(Calendar.HOUR_OF_DAY, 12);
        }
        
        // The formatter uses calendarTemp's zone, so each label matches the date read from it.
        simpleDateFormat.setTimeZone(calendarTemp.getTimeZone());
        
        if (sDivider == null || sDivider.length() == 0)
            sDivider = "\n";
        
        for (iDayOfWeek = 0; iDayOfWeek < iNum; iDayOfWeek++) {
            String sSymbol = simpleDateFormat.format(calendarTemp);
            
            // With a date appended, a label is the weekday text, the divider and the day number;
            // on the 15th with "\n" it ends in "\n15".
            if (bAppendDate && calendarTemp != null)
                sSymbol += sDivider + calendarTemp.get(Calendar.DAY_OF_MONTH);
            
            dayOfWeekInfoList[iDayOfWeek] = new DayOfWeekInfo(sSymbol);
            
            // Date fields are filled only when a calendar was passed; otherwise they stay 0.
            if (calendar != null) {
                dayOfWeekInfoList[iDayOfWeek].m_iYear = calendarTemp.get(Calendar.YEAR);
                dayOfWeekInfoList[iDayOfWeek].m_iMonth = calendarTemp.get(Calendar.MONTH);
                dayOfWeekInfoList[iDayOfWeek].m_iDay = calendarTemp.get(Calendar.DAY_OF_MONTH);
            }
            
            calendarTemp.add(Calendar.DATE, 1);
        }
        
        return dayOfWeekInfoList;
    }
}
