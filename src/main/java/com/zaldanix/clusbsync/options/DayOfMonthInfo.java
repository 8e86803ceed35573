/*
 * Builds calendar grid cells; each DayOfMonthInfo holds one date, with a 0-based month as Calendar
 * uses, plus display data that starts empty. getAll returns whole weeks of consecutive days. They
 * start on the chosen first weekday on or before the 1st and end with the week holding the month's
 * last day, giving 28, 35 or 42 cells.
 */
package com.zaldanix.clusbsync.options;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DayOfMonthInfo
{
    public int m_iDay = 0;
    public int m_iMonth = 0;
    public int m_iYear = 0;
    public boolean m_bHasRecord = false;
    public int m_iColor = 0;
    public ArrayList<Object> m_listObjects = new ArrayList<Object>();
    public String m_sEmoji = null;
    public ArrayList<Integer> m_listDotColors = new ArrayList<Integer>();
    
    public DayOfMonthInfo(int iYear, int iMonth, int iDay, boolean bHasRecord, int iColor)
    {
        m_iYear = iYear;
        m_iMonth = iMonth;
        m_iDay = iDay;
        m_bHasRecord = bHasRecord;
        m_iColor = iColor;
    }
    
    /**
     * Returns midnight UTC of this day, in milliseconds.
     */
    public long getTimeUTC()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        // clear() drops the current time fields, milliseconds included, so the result is exactly
        // midnight.
        calendar.clear();
        calendar.set(m_iYear, m_iMonth, m_iDay, 0, 0, 0);
        return calendar.getTimeInMillis();
    }
    
    public static DayOfMonthInfo[] getAll(int iYear, int iMonth, int iStartDayOfWeek)
    {
        // Passes Calendar.SATURDAY - Calendar.SUNDAY, which is 6.
        return getAll(iYear, iMonth, iStartDayOfWeek, Calendar.SATURDAY - Calendar.SUNDAY);
    }
    
    public static DayOfMonthInfo[] getAll(int iYear, int iMonth, int iStartDayOfWeek, int iNumDaysAfterStart)
    {
        DayOfMonthInfo[] infoList = null;
        Calendar calendarMonth = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();
        int iIndex = 0;
        int iDayOfWeekDiff = 0;
        int iDayOfWeek = 0;
        // Start with four full weeks
        int iNumDays = 28;
        
        calendarMonth.set(iYear, iMonth, 1);
        iDayOfWeek = calendarMonth.get(Calendar.DAY_OF_WEEK);
        // Steps back to the nearest iStartDayOfWeek on or before the 1st; with a Monday start (2)
        // and a Sunday 1st (1), that is 7 - 2 + 1 = 6 days back.
        if (iDayOfWeek != iStartDayOfWeek) {
            if (iDayOfWeek > iStartDayOfWeek)
                iDayOfWeekDiff = iDayOfWeek - iStartDayOfWeek;
            else if (iDayOfWeek < iStartDayOfWeek)
                iDayOfWeekDiff = 7 - iStartDayOfWeek + iDayOfWeek;
            
            calendarMonth.add(Calendar.DATE, iDayOfWeekDiff * -1);
        }
        
        // Find out how long the last week should be
        calendarEnd.setTimeInMillis(calendarMonth.getTimeInMillis());
        // This is the last cell of four weeks, always on or after the 22nd of the month.
        calendarEnd.add(Calendar.DATE, iNumDays - 1);
        // Each pass checks the day after the current week end. If that day has left the month, the
        // end is restored and the loop stops; otherwise a week is added. For December, iMonth + 1
        // is 12, which MONTH never returns, so only the break stops it. A 31-day month starting on
        // a Saturday, with a Sunday start, extends from the 22nd to the 29th and then into the
        // next month, giving 42 days.
        while (calendarEnd.get(Calendar.MONTH) != iMonth + 1) {
            calendarEnd.add(Calendar.DATE, 1);
            // If we went to the next month, we were on the last day of the month
            if (calendarEnd.get(Calendar.MONTH) != iMonth) {
                calendarEnd.add(Calendar.DATE, -1);
                break;
            }                               
             
            calendarEnd.add(Calendar.DATE, 6);
            iNumDays += 7;
        }
        
        infoList = new DayOfMonthInfo[iNumDays];
        // Each cell copies calendarMonth's date and then advances it a day, so cells stay
        // consecutive across month borders.
        for (iIndex = 0; iIndex < iNumDays; iIndex++) {
            infoList[iIndex] = new DayOfMonthInfo(calendarMonth.get(Calendar.YEAR), calendarMonth.get(Calendar.MONTH), calendarMonth.get(Calendar.DAY_OF_MONTH), false, 0);
            calendarMonth.add(Calendar.DATE, 1);
        }
        
        return infoList;
    }
}
