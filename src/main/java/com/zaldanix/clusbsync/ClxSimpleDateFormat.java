/*
 * Formats and parses dates from pattern strings or platform DateFormat objects, optionally
 * replacing weekday and month names with localized strings that initialize loads once and all
 * instances share. Static factories build instances from string resources and fall back to
 * built-in patterns when a resource is empty. Some factories turn on week-number substitution of
 * %week and %day, using values computed by getWeekNumber. On each call, format rewrites the stored
 * pattern into a fresh SimpleDateFormat, under one static lock that also guards initialize.
 * getTimeFormat adapts the platform time format to the device's 12/24-hour setting with one-letter
 * lowercase AM/PM markers, and getDateTimeDisplay joins date and time strings into a start-end
 * range for events.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Instances hold a pattern (m_sFormat), a wrapped DateFormat, or both. When both exist, format
 * uses the pattern while parse prefers the wrapped object.
 */
public class ClxSimpleDateFormat {
    public static final String TAG = "ClxSimpleDateFormat";

    /**
     * getDateFormat and getMediumDateFormat read this only when they run, so a change affects
     * instances created afterwards, not existing ones.
     */
    public static boolean m_bUseISODate = false;

    /**
     * Indexed directly by Calendar.DAY_OF_WEEK (1 to 7), so slot 0 stays null. It is null until
     * initialize runs, and while it is null, format leaves weekday tokens to SimpleDateFormat.
     */
    protected static String[] m_sDaysOfWeek = null;
    protected static String[] m_sDaysOfWeekAbbrev = null;
    /**
     * Indexed directly by Calendar.MONTH (0 to 11) in a 13-slot array. While it is null, format
     * leaves month tokens untouched.
     */
    protected static String[] m_sMonthsOfYear = null;
    protected static String[] m_sMonthsOfYearAbbrev = null;
    /**
     * Set true only after every name array has been filled without an exception.
     */
    protected static boolean m_bInitialized = false;

    /**
     * Pattern in SimpleDateFormat syntax, possibly with %week and %day markers. format never
     * changes it and works on a rewritten copy on each call.
     */
    protected String m_sFormat = null;
    /**
     * format uses this only when m_sFormat is null, and parse uses it whenever it is a
     * SimpleDateFormat. Both set m_timezone on this object itself, so the zone stays set on it.
     */
    protected DateFormat m_dtFmtOriginal = null;
    /**
     * Symbols taken from a wrapped SimpleDateFormat. They are reapplied to each formatter that
     * format builds, so custom AM/PM strings survive the pattern rewrite.
     */
    protected DateFormatSymbols m_dtFmtOriginalSymbols = null;
    /**
     * Null means the default zone of Calendar and SimpleDateFormat is used.
     */
    protected TimeZone m_timezone = null;

    /**
     * When true, format replaces %week and %day before any other rewriting.
     */
    public boolean m_bWeekNumberFormat = false;
    /**
     * Calendar day constant that starts a week; getWeekNumber uses it both for the week count and
     * for DayInWeek.
     */
    public int m_iFirstDayOfWeek = Calendar.SUNDAY;

    /**
     * Static, so format calls on any instance and initialize run one at a time. This keeps the
     * shared name arrays from changing while format reads them.
     */
    private static final Object m_lock = new Object();

    /***********************************************************************************************
     **********************************************************************************************/
    public ClxSimpleDateFormat() {
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public ClxSimpleDateFormat(String sFormat) {
        m_sFormat = sFormat;
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public ClxSimpleDateFormat(DateFormat dt) {
        // A SimpleDateFormat gives up its pattern and symbols, so format can take the
        // pattern-rewriting path. Any other DateFormat is kept only for the fallback path.
        if (dt instanceof SimpleDateFormat) {
            SimpleDateFormat sdt = (SimpleDateFormat) dt;
            m_sFormat = sdt.toPattern();
            m_dtFmtOriginalSymbols = sdt.getDateFormatSymbols();
        }

        m_dtFmtOriginal = dt;
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public String format(Date date) {
        String sRet = null;
        // Used only to read the weekday and month of date, in m_timezone when one is set, so that
        // the inserted names match the formatted day.
        Calendar calendar = Calendar.getInstance();

        synchronized (m_lock) {
            sRet = m_sFormat;

            // A null date yields null. A null pattern falls to the wrapped DateFormat, and failing
            // that to a default SimpleDateFormat.
            if (date != null) {
                if (sRet != null) {
                    if (m_timezone != null) calendar.setTimeZone(m_timezone);
                    calendar.setTime(date);
                    int iDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Sunday = 1
                    int iMonth = calendar.get(Calendar.MONTH);            // January = 0

                    // Done first, so numbers are in place before name rewriting; with week 2 and
                    // day 5, the marker text w%week-%day becomes w2-5.
                    if (m_bWeekNumberFormat) {
                        WeekNumberInfo info = getWeekNumber(calendar, m_iFirstDayOfWeek);
                        sRet = sRet.replace("%week", Integer.toString(info.WeekNumber));
                        sRet = sRet.replace("%day", Integer.toString(info.DayInWeek));
                    }

                    // Weekday tokens are rewritten longest first, so EEEE becomes %1 before the
                    // shorter replacements can split it; for example, EEEE, MMM d becomes %1, MMM
                    // d here. Placeholders are used so that names inserted later, which may
                    // contain E or M, are not rewritten again.
                    if (m_sDaysOfWeek != null) {
                        sRet = sRet.replace("EEEE", "%1");
                        sRet = sRet.replace("EEE", "%2");
                        sRet = sRet.replace("EE", "%3");
                        sRet = sRet.replace("E", "%4");
                    }

                    // Months use the same longest-first order. MM and M are parked as %7 and %8
                    // only so the single-M step leaves them whole; they are restored unchanged
                    // below, so numeric months still come from SimpleDateFormat.
                    if (m_sMonthsOfYear != null) {
                        sRet = sRet.replace("MMMM", "%5");
                        sRet = sRet.replace("MMM", "%6");
                        sRet = sRet.replace("MM", "%7");
                        sRet = sRet.replace("M", "%8");
                    }

                    // Names go in single quotes so SimpleDateFormat prints them as literal text.
                    // EEEE takes the full name, and EEE, EE and E all take the abbreviation.
                    if (m_sDaysOfWeek != null) sRet = sRet.replace("%1", "'" + m_sDaysOfWeek[iDayOfWeek] + "'");
                    if (m_sDaysOfWeekAbbrev != null) sRet = sRet.replace("%2", "'" + m_sDaysOfWeekAbbrev[iDayOfWeek] + "'");
                    if (m_sDaysOfWeekAbbrev != null) sRet = sRet.replace("%3", "'" + m_sDaysOfWeekAbbrev[iDayOfWeek] + "'");
                    if (m_sDaysOfWeekAbbrev != null) sRet = sRet.replace("%4", "'" + m_sDaysOfWeekAbbrev[iDayOfWeek] + "'");

                    // MMMM takes the full month name and MMM the abbreviation. Continuing the
                    // example, %1, %6 d becomes the quoted full weekday, a comma, the quoted short
                    // month and the day number.
                    if (m_sMonthsOfYear != null) sRet = sRet.replace("%5", "'" + m_sMonthsOfYear[iMonth] + "'");
                    if (m_sMonthsOfYearAbbrev != null) sRet = sRet.replace("%6", "'" + m_sMonthsOfYearAbbrev[iMonth] + "'");
                    if (m_sMonthsOfYearAbbrev != null) sRet = sRet.replace("%7", "MM");
                    if (m_sMonthsOfYearAbbrev != null) sRet = sRet.replace("%8", "M");

                    try {
                        // A new formatter per call keeps this method off shared formatter state.
                        // If the rewritten pattern is rejected, the exception is swallowed and the
                        // rewritten pattern text itself is returned.
                        SimpleDateFormat formatter = new SimpleDateFormat(sRet);
                        if (m_timezone != null) formatter.setTimeZone(m_timezone);
                        // Wrapped symbols, such as the one-letter AM/PM markers from getTimeFormat
                        // or getDateTimeFormat, replace the default ones.
                        if (m_dtFmtOriginalSymbols != null) formatter.setDateFormatSymbols(m_dtFmtOriginalSymbols);
                        sRet = formatter.format(date);
                    } catch (IllegalArgumentException ex) {}
                } else if (m_dtFmtOriginal != null) {
                    // The zone is set on the wrapped object itself, so it stays set for later
                    // calls and for parse.
                    if (m_timezone != null) m_dtFmtOriginal.setTimeZone(m_timezone);
                    sRet = m_dtFmtOriginal.format(date);
                } else {
                    // Uses the default pattern and locale of SimpleDateFormat.
                    sRet = new SimpleDateFormat().format(date);
                }
            } else {
                sRet = null;
            }
        }

        return sRet;
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public String format(Calendar calendar) {
        // Only the instant is passed on, so output uses m_timezone or the default zone, not the
        // calendar's own zone.
        Date date = calendar.getTime();
        return format(date);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public String format(long lDate) {
        // lDate is milliseconds since the epoch, as Date takes it.
        Date date = new Date(lDate);
        return format(date);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static void initialize(Context context) {
        // Loads localized names from string resources into the shared arrays that format reads;
        // call it before formatting if those names should replace SimpleDateFormat's own. Any
        // exception is logged and swallowed. Arrays already assigned then stay as they are, and
        // m_bInitialized is not set.
        try {
            synchronized (m_lock) {
                // Size 8 so that Calendar.SUNDAY (1) through SATURDAY (7) index it directly.
                m_sDaysOfWeek = new String[8];
                m_sDaysOfWeek[Calendar.SUNDAY] = context.getString(R.string.Sunday);
                m_sDaysOfWeek[Calendar.MONDAY] = context.getString(R.string.Monday);
                m_sDaysOfWeek[Calendar.TUESDAY] = context.getString(R.string.Tuesday);
                m_sDaysOfWeek[Calendar.WEDNESDAY] = context.getString(R.string.Wednesday);
                m_sDaysOfWeek[Calendar.THURSDAY] = context.getString(R.string.Thursday);
                m_sDaysOfWeek[Calendar.FRIDAY] = context.getString(R.string.Friday);
                m_sDaysOfWeek[Calendar.SATURDAY] = context.getString(R.string.Saturday);

                m_sDaysOfWeekAbbrev = new String[8];
                m_sDaysOfWeekAbbrev[Calendar.SUNDAY] = context.getString(R.string.Sun);
                m_sDaysOfWeekAbbrev[Calendar.MONDAY] = context.getString(R.string.Mon);
                m_sDaysOfWeekAbbrev[Calendar.TUESDAY] = context.getString(R.string.Tue);
                m_sDaysOfWeekAbbrev[Calendar.WEDNESDAY] = context.getString(R.string.Wed);
                m_sDaysOfWeekAbbrev[Calendar.THURSDAY] = context.getString(R.string.Thur);
                m_sDaysOfWeekAbbrev[Calendar.FRIDAY] = context.getString(R.string.Fri);
                m_sDaysOfWeekAbbrev[Calendar.SATURDAY] = context.getString(R.string.Sat);

                // Size 13 so that JANUARY (0) through DECEMBER (11) index it directly; the last
                // slot is never filled.
                m_sMonthsOfYear = new String[13];
                m_sMonthsOfYear[Calendar.JANUARY] = context.getString(R.string.January);
                m_sMonthsOfYear[Calendar.FEBRUARY] = context.getString(R.string.February);
                m_sMonthsOfYear[Calendar.MARCH] = context.getString(R.string.March);
                m_sMonthsOfYear[Calendar.APRIL] = context.getString(R.string.April);
                m_sMonthsOfYear[Calendar.MAY] = context.getString(R.string.May);
                m_sMonthsOfYear[Calendar.JUNE] = context.getString(R.string.June);
                m_sMonthsOfYear[Calendar.JULY] = context.getString(R.string.July);
                m_sMonthsOfYear[Calendar.AUGUST] = context.getString(R.string.August);
                m_sMonthsOfYear[Calendar.SEPTEMBER] = context.getString(R.string.September);
                m_sMonthsOfYear[Calendar.OCTOBER] = context.getString(R.string.October);
                m_sMonthsOfYear[Calendar.NOVEMBER] = context.getString(R.string.November);
                m_sMonthsOfYear[Calendar.DECEMBER] = context.getString(R.string.December);

                m_sMonthsOfYearAbbrev = new String[13];
                m_sMonthsOfYearAbbrev[Calendar.JANUARY] = context.getString(R.string.January_short);
                m_sMonthsOfYearAbbrev[Calendar.FEBRUARY] = context.getString(R.string.February_short);
                m_sMonthsOfYearAbbrev[Calendar.MARCH] = context.getString(R.string.March_short);
                m_sMonthsOfYearAbbrev[Calendar.APRIL] = context.getString(R.string.April_short);
                m_sMonthsOfYearAbbrev[Calendar.MAY] = context.getString(R.string.May_short);
                m_sMonthsOfYearAbbrev[Calendar.JUNE] = context.getString(R.string.June_short);
                m_sMonthsOfYearAbbrev[Calendar.JULY] = context.getString(R.string.July_short);
                m_sMonthsOfYearAbbrev[Calendar.AUGUST] = context.getString(R.string.August_short);
                m_sMonthsOfYearAbbrev[Calendar.SEPTEMBER] = context.getString(R.string.September_short);
                m_sMonthsOfYearAbbrev[Calendar.OCTOBER] = context.getString(R.string.October_short);
                m_sMonthsOfYearAbbrev[Calendar.NOVEMBER] = context.getString(R.string.November_short);
                m_sMonthsOfYearAbbrev[Calendar.DECEMBER] = context.getString(R.string.December_short);

                m_bInitialized = true;
            }
        } catch (Exception ex) { Log.e(TAG, "initialize()"); }
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public void setTimeZone(TimeZone timeZone) { m_timezone = timeZone; }

     /***********************************************************************************************
     ** getDateFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getDateFormat(Context context) {
        // Picks the ISO or the regular date resource according to m_bUseISODate. An empty resource
        // falls back to a numeric month/day/year pattern.
        String sFormat = null;
        if (m_bUseISODate) sFormat = context.getString(R.string.format_date_10_iso);
        else sFormat = context.getString(R.string.format_date_10);

        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "M/d/yyyy";   // 1/1/2000 or 11/15/2000
        }

        return new ClxSimpleDateFormat(sFormat);
    }

     /***********************************************************************************************
     ** getShortDateFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getShortDateFormat(Context context) {
        // An empty resource falls back to a numeric month/day pattern without a year.
        String sFormat = context.getString(R.string.format_date_4);
        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "M/d";   // 1/1 or 11/15
        }

        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     ** getMediumDateFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getMediumDateFormat(Context context) {
        // Chooses between the ISO and regular resource in the same way as getDateFormat, with an
        // abbreviated-month fallback.
        String sFormat = null;
        if (m_bUseISODate) sFormat = context.getString(R.string.format_mediumdate_12_iso);
        else sFormat = context.getString(R.string.format_mediumdate_12);

        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "MMM d, yyyy";   // Jan 1, 2000
        }

        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     ** getLongDateFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getLongDateFormat(Context context) {
        // An empty resource falls back to the full month name, day and year.
        String sFormat = context.getString(R.string.format_longdate);
        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "MMMM d, yyyy";   // January 1, 2000
        }

        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     ** getLongDateNoYearFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getLongDateNoYearFormat(Context context) {
        String sFormat = context.getString(R.string.format_longdate_noyear);
        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "MMMM d";   // January 1
        }

        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     ** getLongDateFormatWithDayOfWeek
     **********************************************************************************************/
    public static ClxSimpleDateFormat getLongDateFormatWithDayOfWeek(Context context) {
        // Prepends the full weekday token; format replaces it with the loaded weekday name once
        // initialize has run.
        String sFormat = "EEEE, " + context.getString(R.string.format_longdate);
        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "EEEE, MMMM d, yyyy";   // Sunday, January 1, 2000
        }

        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     ** getLongDateFormatWithDayOfWeekWN
     **********************************************************************************************/
    public static ClxSimpleDateFormat getLongDateFormatWithDayOfWeekWN(Context context, int iFirstDayOfWeek) {
        // The instance is flagged for week-number substitution after construction. The resource is
        // expected to carry %week and %day markers, as the fallback pattern does.
        String sFormat = "EEEE, " + context.getString(R.string.format_longdate_wn);
        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "EEEE, MMMM d, yyyy 'w%week-%day'";   // Sunday, January 1, 2000 w1-5
        }

        ClxSimpleDateFormat format = new ClxSimpleDateFormat(sFormat);
        format.m_bWeekNumberFormat = true;
        format.m_iFirstDayOfWeek = iFirstDayOfWeek;

        return format;
    }

    /***********************************************************************************************
     ** getLongDateWNFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getLongDateWNFormat(Context context, int iFirstDayOfWeek) {
        // Delegates with the short week description.
        return getLongDateWNFormat(context, iFirstDayOfWeek, false);
    }

    /***********************************************************************************************
     ** getLongDateWNFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getLongDateWNFormat(Context context, int iFirstDayOfWeek, boolean bShowFullWeekNumberDescription) {
        String sFormat = null;
        // The flag chooses a short or a spelled-out week description; each has its own resource
        // and fallback.
        if (!bShowFullWeekNumberDescription) {
            sFormat = context.getString(R.string.format_longdate_wn);
            if (sFormat == null || sFormat.length() == 0) {
                sFormat = "MMMM d, yyyy 'w%week-%day'";   // January 1, 2000 w1-5
            }
        } else {
            sFormat = context.getString(R.string.format_longdate_wn_full);
            if (sFormat == null || sFormat.length() == 0) {
                sFormat = "MMMM d, yyyy 'Week %week Day %day'";   // January 1, 2000 Week 1 Day 5
            }
        }

        ClxSimpleDateFormat format = new ClxSimpleDateFormat(sFormat);
        format.m_bWeekNumberFormat = true;
        format.m_iFirstDayOfWeek = iFirstDayOfWeek;

        return format;
    }

    /***********************************************************************************************
     ** getMediumDateWNFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getMediumDateWNFormat(Context context, int iFirstDayOfWeek) {
        // Week-number substitution is switched on, but the fallback pattern has no markers, so it
        // has an effect only when the resource contains %week or %day.
        String sFormat = context.getString(R.string.format_mediumdate_wn);
        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "MMM d, yyyy";   // Jan 1, 2000
        }

        ClxSimpleDateFormat format = new ClxSimpleDateFormat(sFormat);
        format.m_bWeekNumberFormat = true;
        format.m_iFirstDayOfWeek = iFirstDayOfWeek;

        return format;
    }

    /***********************************************************************************************
     ** getWNFormat
     **********************************************************************************************/
    public static ClxSimpleDateFormat getWNFormat(Context context, int iFirstDayOfWeek) {
        // Flagged the same way as the other week-number factories, so %week is replaced on every
        // format call.
        String sFormat = context.getString(R.string.format_week_number);
        if (sFormat == null || sFormat.length() == 0) {
            sFormat = "w%week";   // w1
        }

        ClxSimpleDateFormat format = new ClxSimpleDateFormat(sFormat);
        format.m_bWeekNumberFormat = true;
        format.m_iFirstDayOfWeek = iFirstDayOfWeek;

        return format;
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static ClxSimpleDateFormat getTimeFormat(Context context) {
        // Delegates with lowercasing of the AM/PM markers turned on.
        return getTimeFormat(context, true);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static ClxSimpleDateFormat getTimeFormat(Context context, boolean bMakeAmPmLowercase) {
        // Starts from the platform time format for the device's locale and settings. When the
        // result is not a SimpleDateFormat, or lowercasing is off, it is wrapped unchanged.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);

        if (dateFormat instanceof SimpleDateFormat && bMakeAmPmLowercase) {
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateFormat;
            DateFormatSymbols dfs = simpleDateFormat.getDateFormatSymbols();
            String[] sAmPm = dfs.getAmPmStrings();

            // Each marker is lowercased and cut to its first character, so AM and PM become a and
            // p. The check skips the change when markers are missing or null.
            if (sAmPm != null && sAmPm.length >= 2 && sAmPm[0] != null && sAmPm[1] != null) {
                String[] sAmPmLowercase = new String[2];
                sAmPmLowercase[0] = sAmPm[0].toLowerCase().substring(0, 1);  // lowercase and only the first char
                sAmPmLowercase[1] = sAmPm[1].toLowerCase().substring(0, 1);  // lowercase and only the first char
                dfs.setAmPmStrings(sAmPmLowercase);
            }

            // The symbols are set back on the formatter before its pattern is read and reapplied.
            simpleDateFormat.setDateFormatSymbols(dfs);
            String sFormat = simpleDateFormat.toPattern();
            // The pattern is changed only when it disagrees with the device's hour setting. In
            // 24-hour mode with no H, h turns into H and the marker a is dropped; in 12-hour mode
            // with no h, H and K turn into h and a marker is appended if none exists.
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                // Need to have 24 hour
                if (!sFormat.contains("H")) {
                    sFormat = sFormat.replace("h", "H");
                    sFormat = sFormat.replace("a", "");
                    sFormat = sFormat.trim();
                }
            } else {
                // Need to have 12 hour format
                if (!sFormat.contains("h")) {
                    sFormat = sFormat.replace("H", "h");
                    sFormat = sFormat.replace("K", "h");

                    if (!sFormat.contains("a")) {
                        sFormat += " a";
                    }
                    sFormat = sFormat.trim();
                }
            }
            // Remove the space before the a
            sFormat = sFormat.replace(" a", "a");
            // The pattern is applied back to the platform object, which the wrapper then reads.
            // For example, h:mm a ends as h:mma and prints like 3:05p with the shortened markers.
            simpleDateFormat.applyPattern(sFormat);
        }

        // The constructor takes this pattern and these symbols, so format uses the pattern path
        // with the lowercase markers.
        return new ClxSimpleDateFormat(dateFormat);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static ClxSimpleDateFormat getDateTimeFormat(Context context, boolean b12HourFormat) {
        // Joins the date pattern and the time pattern with a space; for example, M/d/yyyy and
        // h:mma give M/d/yyyy h:mma.
        ClxSimpleDateFormat dateFormat = getDateFormat(context);
        ClxSimpleDateFormat timeFormat = getTimeFormat(context);
        String sFormat = dateFormat.m_sFormat + " " + timeFormat.m_sFormat;

        SimpleDateFormat format = new SimpleDateFormat(sFormat);
        // The joined pattern drops the time format's own symbols, so the default-locale symbols of
        // a fresh formatter get the same one-letter lowercase markers as in getTimeFormat.
        DateFormatSymbols dfs = format.getDateFormatSymbols();
        String[] sAmPm = dfs.getAmPmStrings();

        if (sAmPm != null && sAmPm.length >= 2 && sAmPm[0] != null && sAmPm[1] != null) {
            String[] sAmPmLowercase = new String[2];
            sAmPmLowercase[0] = sAmPm[0].toLowerCase().substring(0, 1);  // lowercase and only the first char
            sAmPmLowercase[1] = sAmPm[1].toLowerCase().substring(0, 1);  // lowercase and only the first char
            dfs.setAmPmStrings(sAmPmLowercase);
        }

        format.setDateFormatSymbols(dfs);
        // Wrapping a SimpleDateFormat keeps both the joined pattern and the changed symbols for
        // format.
        return new ClxSimpleDateFormat(format);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static ClxSimpleDateFormat getDateFormatCL(Context context) {
        // Fixed numeric pattern with no resource lookup, so the output does not vary with language
        // resources.
        String sFormat = "yyyy-MM-dd";
        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static ClxSimpleDateFormat getTimeFormatCL(Context context) {
        // Fixed 24-hour pattern with zero-padded fields and no resource lookup.
        String sFormat = "HH:mm:ss";
        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static ClxSimpleDateFormat getDateTimeFormatCL(Context context) {
        // Fixed date-and-time pattern combining the two above with a space.
        String sFormat = "yyyy-MM-dd HH:mm:ss";
        return new ClxSimpleDateFormat(sFormat);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static String formatCL(Context context, long lDate) {
        // Builds a new formatter on each call. The output has the shape yyyy-MM-dd HH:mm:ss with a
        // 24-hour clock in the default zone.
        return getDateTimeFormatCL(context).format(lDate);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static WeekNumberInfo getWeekNumber(Calendar calendar, int iFirstDayOfWeek) {
        // Counts weeks from iFirstDayOfWeek, where week one is the week holding the first
        // Thursday, and counts days within the week from 1. The result is a new WeekNumberInfo.
        WeekNumberInfo info = new WeekNumberInfo();
        int iRet = 0;
        boolean bJanuaryFirstInWeekOne = false;

        // Day of year in the calendar's own zone.
        int iDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        // Figure out what day is limit of the first week and start of the second week.
        Calendar beginningOfYear = Calendar.getInstance();
        // Built in the default zone at midnight on January 1 of the calendar's year; milliseconds
        // are cleared so the day stays exact.
        beginningOfYear.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        beginningOfYear.set(Calendar.MILLISECOND, 0);

        // If January 1 is in week one check to see when the rest of the dates start. Week one
        // holds the first Thursday; days are counted from iFirstDayOfWeek, so January 1 is in it
        // when it comes no later in its week than Thursday.
        if ((beginningOfYear.get(Calendar.DAY_OF_WEEK) - iFirstDayOfWeek + 7) % 7 <= (Calendar.THURSDAY - iFirstDayOfWeek + 7) % 7) bJanuaryFirstInWeekOne = true;

        // Example with Monday first: if January 1 is a Wednesday, (4-2+7)%7 = 2 and Thursday gives
        // 3, so January 1 is in week one. iRet starts at 1 and becomes 2 on the next line, because
        // the partial week counts as week one.
        iRet = bJanuaryFirstInWeekOne ? 1 : 0;
        // A January 1 not on iFirstDayOfWeek starts a partial week that gets its
        // own number, so the first full week is numbered one higher.
        if (beginningOfYear.get(Calendar.DAY_OF_WEEK) != iFirstDayOfWeek) iRet++;

        while (beginningOfYear.get(Calendar.DAY_OF_WEEK) != iFirstDayOfWeek) beginningOfYear.add(Calendar.DAY_OF_MONTH, 1);

        // Offset from the start of the first full week, which is the first iFirstDayOfWeek day on
        // or after January 1. Continuing the example, that Monday is day 6 of the year, so day 10
        // gives 4 and adds 4/7 = 0 weeks, which leaves week 2. Day 3 gives -3, which sets iRet to
        // 0.
        int iDayInWeekOne = iDayOfYear - beginningOfYear.get(Calendar.DAY_OF_YEAR);
        if (iDayInWeekOne >= 0) iRet += iDayInWeekOne / 7;
        else iRet = 0;
        // Java's % keeps the sign, so negative offsets are shifted into 0 to 6 before 1 is added.
        // For example, -3 gives 4 and then 5, the fifth day counted from Monday. The result is
        // always 1 to 7.
        info.DayInWeek = iDayInWeekOne % 7;
        if (info.DayInWeek < 0) info.DayInWeek += 7;
        info.DayInWeek++;

        // A zero means the date lies before the first full week. It is week 1 when January 1
        // belongs to week one. Otherwise it belongs to the last week of the previous year: 53 when
        // that year began or ended on a Thursday, and 52 otherwise.
        if (iRet == 0) {
            if (bJanuaryFirstInWeekOne) {
                iRet = 1;
            } else {
                Calendar endOfYear = Calendar.getInstance();
                endOfYear.set(calendar.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1, 0, 0, 0);
                if (endOfYear.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) iRet = 53;
                else iRet = 52;

                endOfYear.set(calendar.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31, 0, 0, 0);
                if (endOfYear.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) iRet = 53;
            }
        }

        // Deal with week 53
        // If the date one week later falls in week 2, this date belongs to week 1
        if (iRet == 53) {
            // A week-53 date is checked again one week later; if that later date gets week 2, this
            // date is part of the new year's week 1. The check covers both late-December dates
            // counted as 53 and early-January dates assigned 53 above.
            Calendar week53 = Calendar.getInstance();
            week53.setTimeInMillis(calendar.getTimeInMillis());
            week53.add(Calendar.DAY_OF_MONTH, 7);
            WeekNumberInfo infoWeek53 = getWeekNumber(week53, iFirstDayOfWeek);
            if (infoWeek53.WeekNumber == 2) iRet = 1;
        }

        info.WeekNumber = iRet;

        return info;
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static class WeekNumberInfo {
        /**
         * Positive week number computed by getWeekNumber.
         */
        public int WeekNumber = 0;
        /**
         * Day within the week, from 1 to 7, counted from the requested first day of week.
         */
        public int DayInWeek = 0;
    }
    /***********************************************************************************************
     **********************************************************************************************/
    public Date parse(String sDate) throws ParseException {
        Date date;
        SimpleDateFormat formatter = null;
        // A wrapped SimpleDateFormat is used directly, so the zone set below stays on it.
        // Otherwise a formatter is built from the pattern, or a default one when there is none.
        // Unlike format, this runs outside m_lock, and neither %week markers nor the loaded names
        // play any part.
        if (m_dtFmtOriginal != null && m_dtFmtOriginal instanceof SimpleDateFormat) {
            formatter = (SimpleDateFormat) m_dtFmtOriginal;
        } else if (m_sFormat == null) {
            formatter = new SimpleDateFormat();
        } else {
            formatter = new SimpleDateFormat(m_sFormat);
        }

        if (m_timezone != null) formatter.setTimeZone(m_timezone);

        // A ParseException from SimpleDateFormat passes to the caller unchanged.
        date = formatter.parse(sDate);

        return date;
    }

    /***********************************************************************************************
     ** iDayOfWeek: Sunday = 1
     **********************************************************************************************/
    public String getDayOfWeekNameSingleLetter(int iDayOfWeek) {
        // Week days SMTWTFS
        Calendar calendar = Calendar.getInstance();

        // Set a date that is a Sunday.
        calendar.set(Calendar.YEAR, 2020);
        // The year is set on the line above. This month and day fix a known Sunday, and clearing
        // the time fields puts the date at midnight.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 5);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Adds iDayOfWeek - 1 days to reach the requested weekday. A value outside SUNDAY to
        // SATURDAY matches no case and keeps the Sunday.
        switch (iDayOfWeek) {
            case Calendar.SUNDAY:
                // Do nothing
                break;
            case Calendar.MONDAY:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case Calendar.TUESDAY:
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                break;
            case Calendar.WEDNESDAY:
                calendar.add(Calendar.DAY_OF_MONTH, 3);
                break;
            case Calendar.THURSDAY:
                calendar.add(Calendar.DAY_OF_MONTH, 4);
                break;
            case Calendar.FRIDAY:
                calendar.add(Calendar.DAY_OF_MONTH, 5);
                break;
            case Calendar.SATURDAY:
                calendar.add(Calendar.DAY_OF_MONTH, 6);
                break;
        }

        // The five-letter weekday pattern is formatted in the default locale; the name arrays from
        // initialize are not used here.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEE");
        return sdf.format(calendar.getTime());
    }

    /***********************************************************************************************
     ** getDuration
     */
    public String getDuration(Context context, int iSeconds) {
        // Forwards to the three-argument form with bAppendingToExistingTime false.
        return getDuration(context, iSeconds, false);
    }

    /***********************************************************************************************
     ** getDuration
     */
    public String getDuration(Context context, int iSeconds, boolean bAppendingToExistingTime) {
        // All the work is in Utility.getDuration; this instance's pattern and zone are not used.
        return Utility.getDuration(context, iSeconds, bAppendingToExistingTime);
    }

    /***********************************************************************************************
     **********************************************************************************************/
    public static String getDateTimeDisplay(Context context, long lStart, long lEnd, boolean bIsAllDay, boolean bForceDateString) {
        // Builds a start-to-end string for an event from millisecond times, where a value of zero
        // or less counts as absent. Start and end each consist of an optional date part and, for
        // timed events, a time part.
        String sRet = "";
        String sStart = "";
        String sEnd = "";

        boolean bIsOneDay = EventViewInfo.isOnSameDay(lStart, lEnd, bIsAllDay);
        // Two medium-date formatters are built so that only the all-day one gets the GMT zone,
        // while timed dates stay in the device zone.
        ClxSimpleDateFormat dateAllDay   = getMediumDateFormat(context);
        ClxSimpleDateFormat dateNotAllDay   = getMediumDateFormat(context);
        ClxSimpleDateFormat timeNotAllDay   = getTimeFormat(context);

        // All day dates are formatted in GMT
        dateAllDay.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The start date appears when the event spans days, is all day, or bForceDateString asks
        // for it. A one-day all-day event shows the all-day label instead, unless forced.
        if (lStart > 0) {
            Date startDate = new Date(lStart);

            if (!bIsOneDay || bIsAllDay || bForceDateString) {
                if (bIsAllDay) {
                    if (bIsOneDay && !bForceDateString) {
                        sStart = context.getString(R.string.all_day);
                    } else {
                        sStart = dateAllDay.format(lStart);
                    }
                } else {
                    sStart = dateNotAllDay.format(startDate);
                }
            }

            // Timed events append the time, after a comma when a date part exists. A one-day timed
            // event therefore shows only its time, such as 9:00a.
            if (!bIsAllDay) {
                if (sStart.length() > 0) sStart += ", ";
                sStart += timeNotAllDay.format(startDate);
            }
        }

        if (lEnd > 0) {
            Date endDate = new Date(lEnd);

            // The end follows the same rules, except that bForceDateString is ignored and an
            // all-day end always shows its date.
            if (!bIsOneDay || bIsAllDay) {
                if (bIsAllDay) {
                    sEnd = dateAllDay.format(lEnd);
                } else {
                    sEnd = dateNotAllDay.format(endDate);
                }
            }

            if (!bIsAllDay) {
                if (sEnd.length() > 0) sEnd += ", ";
                sEnd += timeNotAllDay.format(endDate);
            }
        }

        // One-day all-day events show only the start part; otherwise both parts are joined with a
        // dash, such as 9:00a - 10:00a for a one-day timed event. When only one time is present,
        // that part alone is returned, and when neither is present the result is empty.
        if (lStart > 0 && lEnd > 0) {
            if (bIsAllDay && bIsOneDay) {
                sRet = sStart;
            } else {
                sRet = sStart + " - " + sEnd;
            }
        } else if (lStart > 0) {
            sRet = sStart;
        } else {
            sRet = sEnd;
        }

        return sRet;
    }
}
