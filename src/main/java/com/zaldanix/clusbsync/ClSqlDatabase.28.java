package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
    private Context mContext = null;

    /**
     * Create a vCal entry for the timezone
     * @param tz The TimeZone to create
     * @return The vCal entry which will be converted to a string
     */
    public VCalData.VEntry createTimeZoneVCal(TimeZone tz)
    {
        // Stays null when tz is null.
        VCalData.VEntry entryRet = null;
        ClxSimpleDateFormat formatEvent = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
        if(tz != null)
        {
            entryRet = new VCalData.VEntry("VTIMEZONE");
            entryRet.add(new VCalData.VLine("TZID", tz.getID()));

            // Either value may be null. When both are present, a DAYLIGHT block is added.
            // Otherwise only STANDARD is written, with a fixed DTSTART and with an RRULE only if
            // an end exists.
            Calendar calStart = TimeZoneEntry.getDSTStart(tz);
            Calendar calEnd = TimeZoneEntry.getDSTEnd(tz);

            VCalData.VEntry entryStandard = new VCalData.VEntry("STANDARD");
            VCalData.VEntry entryDaylight = null;
            if(calStart != null && calEnd != null)
                entryStandard.add(new VCalData.VLine("DTSTART", formatEvent.format(calDSTToDate(calEnd, 1601))));
            else
                entryStandard.add(new VCalData.VLine("DTSTART", "16010101T000000"));

            if(calEnd != null)
                entryStandard.add(new VCalData.VLine("RRULE", calDSTToRRule(calEnd)));
            // STANDARD goes from daylight offset to raw offset, and DAYLIGHT the reverse. For
            // example, raw -18000000 ms with 3600000 ms savings gives FROM -14400000 and TO
            // -18000000 before offsetToString.
            entryStandard.add(new VCalData.VLine("TZOFFSETFROM", offsetToString(tz.getRawOffset() + tz.getDSTSavings())));
            entryStandard.add(new VCalData.VLine("TZOFFSETTO", offsetToString(tz.getRawOffset())));
            if(calEnd != null && calStart != null)
            {
                entryDaylight = new VCalData.VEntry("DAYLIGHT");
                entryDaylight.add(new VCalData.VLine("DTSTART", formatEvent.format(calDSTToDate(calStart, 1601))));

                if(calStart != null)
                    entryDaylight.add(new VCalData.VLine("RRULE", calDSTToRRule(calStart)));
                entryDaylight.add(new VCalData.VLine("TZOFFSETFROM", offsetToString(tz.getRawOffset())));
                entryDaylight.add(new VCalData.VLine("TZOFFSETTO", offsetToString(tz.getRawOffset() + tz.getDSTSavings())));
            }

            // STANDARD is always added, and always ahead of DAYLIGHT.
            entryRet.add(entryStandard);
            if(entryDaylight != null)
                entryRet.add(entryDaylight);
        }
        return entryRet;
    }

    /*
     * 	00-STARTER			0
        01-SUBJECT			1
        02-LAST_NAME		2
        03-START_TIME		3
        04-END_TIME			4
        05-ALLDAY			5
        06-CATEGORY			6
        07-DETAILS			7
        08-LOCATION			8
        09-TIME_CHANGED		9
        10-MESSAGE			10
        11-RECURRENCE		11
        12-REM_DATETIME		12
        13-REM_MINUTES		13
        14-TIMEZONE			14
        15-RESERVED1		15
        16-RESERVED2		16
        17-NOTE				17
        18-LOCATION			18
        19-TIMEZONE			19
        20-ICONRESOURCE		20
        21-CATEGORY			21
        22-COMPANY			22
        23-GIVENNAME		23
        24-RTF				24
        25-SUBJECTHEIGHT	25
        26-BITMAPWIDTH		26
        27-BITMAPHEIGHT		27
     */
    /**
     * Create a vCal entry from the cursor data
     * @param c The cursor with the event data
     * @param timeZoneStartEnd 1 = write start and end in UTC, otherwise in the local time zone with a TZID
     * @return The vCal entry which will be converted to a string
     */
    public VCalData.VEntry createEventVCal(Cursor c, int timeZoneStartEnd)
    {
        // Column indexes follow the table above, for example 3 start, 4 end, 5 all-day and 14 time
        // zone. Returns null for a null cursor.
        VCalData.VEntry entryRet = null;
        TimeZone tz = null;

        ClxSimpleDateFormat formatEventUTC = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        ClxSimpleDateFormat formatEvent = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
        ClxSimpleDateFormat formatUntimeDate = new ClxSimpleDateFormat("yyyyMMdd");
        if(c != null)
        {
            // A TZID is written only for timed events whose stored zone equals the device default.
            // All-day events never take this branch. Column 14 is read only for timed events and
            // must then be non-null.
            if(c.getInt(5) == 0 && c.getString(14).equals(TimeZone.getDefault().getID()))
            {
                tz = TimeZone.getDefault();
                formatEvent.setTimeZone(tz);
            }

            formatEventUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            formatUntimeDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            entryRet = new VCalData.VEntry("VEVENT");

            if(tz != null)
            {
                // 1 writes both times in UTC even though the zone is known. Any other value writes
                // local time with a TZID parameter.
                if(timeZoneStartEnd == 1)
                {
                    entryRet.add(new VCalData.VLine("DTSTART", formatEventUTC.format(c.getLong(3))));
                    entryRet.add(new VCalData.VLine("DTEND", formatEventUTC.format(c.getLong(4))));
                }
                else
                {
                    entryRet.add(new VCalData.VLine("DTSTART", formatEvent.format(c.getLong(3)), new VCalData.VParam("TZID", tz.getID())));
                    entryRet.add(new VCalData.VLine("DTEND", formatEvent.format(c.getLong(4)), new VCalData.VParam("TZID", tz.getID())));
                }
            }
            else
            {
                // All-day events are written as DATE values in UTC, with DTEND one day after the
                // stored end because DTEND is exclusive. A stored end at 00:00 UTC on the 15th
                // gives DTEND of the 16th. parseVEvent subtracts the day again.
                if(c.getInt(5) == 1)
                {
                    Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calEnd.setTimeInMillis(c.getLong(4));
                    calEnd.add(Calendar.DATE, 1);

                    entryRet.add(new VCalData.VLine("DTSTART",
                            formatUntimeDate.format(c.getLong(3)),
                            new VCalData.VParam("VALUE", "DATE")));
                    entryRet.add(new VCalData.VLine("DTEND",
                            formatUntimeDate.format(calEnd.getTimeInMillis()),
                            new VCalData.VParam("VALUE", "DATE")));
                }
                else
                {
                    entryRet.add(new VCalData.VLine("DTSTART", formatEventUTC.format(c.getLong(3))));
                    entryRet.add(new VCalData.VLine("DTEND", formatEventUTC.format(c.getLong(4))));
                }
            }

            String category = c.getString(21);
            if(category != null && category.length() > 0)
            {
                // vCal separates categories with commas and the database with semicolons. Only one
                // leading and one trailing separator are removed, so ";Work;Home;" becomes
                // "Work,Home".
                category = category.replace(";", ",");
                if(category.startsWith(","))
                    category = category.substring(1);
                if(category.endsWith(","))
                    category = category.substring(0, category.length() - 1);

                entryRet.add(new VCalData.VLine("CATEGORIES", category));
            }

            String note = c.getString(17);
            if(note != null && note.length() > 0)
                entryRet.add(new VCalData.VLine("DESCRIPTION", note));

            String subject = c.getString(1);
            if(subject != null && subject.length() > 0)
                entryRet.add(new VCalData.VLine("SUMMARY", subject));

            String location = c.getString(18);
            if(location != null && location.length() > 0)
                entryRet.add(new VCalData.VLine("LOCATION", location));

            String reoccur = c.getString(11);
            if(reoccur != null && reoccur.trim().length() > 0)
            {
                // Only recurrences stored as "RRULE:..." are exported, matched case-insensitively.
                // substring(6) drops the six-character prefix, and other formats are skipped.
                if(reoccur.toLowerCase().startsWith("rrule:"))
                    entryRet.add(new VCalData.VLine("RRULE", reoccur.substring(6)));
            }

            entryRet.add(new VCalData.VLine("CLASS", "PUBLIC"));
            // CREATED and LAST-MODIFIED carry the export time, not times taken from the record.
            entryRet.add(new VCalData.VLine("CREATED", formatEventUTC.format(System.currentTimeMillis())));
            entryRet.add(new VCalData.VLine("LAST-MODIFIED", formatEventUTC.format(System.currentTimeMillis())));
            entryRet.add(new VCalData.VLine("PRIORITY", "5"));
            entryRet.add(new VCalData.VLine("SEQUENCE", "0"));
            entryRet.add(new VCalData.VLine("TRANSP", "OPAQUE"));
        }
        return entryRet;
    }

    /*
        VTODO TASK
        0-TASK_ID
        1-SUBJECT
        2-BODY
        3-PRIORITY
        4-DUE_DATE_TIME
        5-ALARM
        6-DETAILS
        7-LOCATION
        8-MESSAGE
        9-CATEGORY
        10-COMPANY
        11-TIMEZONE
        12-COMPLETED
        13-START
        14-NOTE
        15-HOURS_ESTIMATED
        16-CATEGORY2
        17-CATEGORY3
        18-CATEGORY4
        19-RTF
        20-PROJECT
        21-RECURRENCE
        22-CHECK
        23-COMPLETION
        24-RESERVED1
        25-RESERVED2
        26-CLXID
        27-MODIFIED_HH
     */
    /**
     * Create a vCal entry from the cursor data
     * @param c The cursor with the task data
     * @return The vCal entry which will be converted to a string
     */
    public VCalData.VEntry createTaskVCal(Cursor c)
    {
        VCalData.VEntry entryRet = null;

        ClxSimpleDateFormat formatEventUTC = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        ClxSimpleDateFormat formatEvent = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        if(c != null)
        {
            formatEventUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            formatEvent.setTimeZone(TimeZone.getTimeZone("UTC"));

            entryRet = new VCalData.VEntry("VTODO");

            // A zero or negative start is treated as no start, and the same holds for due below.
            long timestampLong = c.getLong(13);
            if(timestampLong > 0)
                entryRet.add(new VCalData.VLine("DTSTART", formatEventUTC.format(timestampLong)));
            timestampLong = c.getLong(4);
            if(timestampLong > 0)
                entryRet.add(new VCalData.VLine("DUE", formatEventUTC.format(timestampLong)));

            String category = c.getString(9);
            if(category != null && category.length() > 0)
            {
                category = category.replace(";", ",");
                if(category.startsWith(","))
                    category = category.substring(1);
                if(category.endsWith(","))
                    category = category.substring(0, category.length() - 1);

                entryRet.add(new VCalData.VLine("CATEGORIES", category));
            }

            String note = c.getString(6);
            if(note != null && note.length() > 0)
                entryRet.add(new VCalData.VLine("DESCRIPTION", note));

            String subject = c.getString(1);
            if(subject != null && subject.length() > 0)
                entryRet.add(new VCalData.VLine("SUMMARY", subject));

            String location = c.getString(7);
            if(location != null && location.length() > 0)
                entryRet.add(new VCalData.VLine("LOCATION", location));

            String reoccur = c.getString(21);
            if(reoccur != null && reoccur.trim().length() > 0)
            {
                if(reoccur.toLowerCase().startsWith("rrule:"))
                    entryRet.add(new VCalData.VLine("RRULE", reoccur.substring(6)));
            }

            entryRet.add(new VCalData.VLine("CLASS", "PUBLIC"));
            entryRet.add(new VCalData.VLine("CREATED", formatEvent.format(System.currentTimeMillis())));
            entryRet.add(new VCalData.VLine("LAST-MODIFIED", formatEvent.format(System.currentTimeMillis())));
            // The priority is always written as 2 and column 3 is not read.
            entryRet.add(new VCalData.VLine("PRIORITY", "2"));
            entryRet.add(new VCalData.VLine("SEQUENCE", "0"));
            entryRet.add(new VCalData.VLine("TRANSP", "OPAQUE"));
        }

        return entryRet;
    }

    /**
     * Convert the vCal file to a list of Content Values that
     * can added to the database
     * @param szVCal The vCal data to add to the database
     * @param progressCallback If not null then call onProgress every so often
     * @return A record set of data to be added to the database
     */
    public ArrayList<ContentValues> parseVCal(String szVCal, DejaLink.GenericProgressCallback progressCallback)
    {
        // Returns null for null input or an unparsable vCal. A valid vCal with no events or tasks
        // gives an empty list.
        ArrayList<ContentValues> aryRet = new ArrayList<ContentValues>();
        VCalData vcalData = new VCalData();
        int i;
        int iSize;

        if(szVCal == null)
            return null;

        Log.d("ClSqlDatabase", "parseVCal() START");

        // The callback is told the work has started, and onComplete below runs on success and on
        // parse failure alike.
        if(progressCallback != null)
            progressCallback.onProgress(null, 0, 0, 0);

        if(vcalData.parse(szVCal))
        {
            iSize = vcalData.Entries.size();
            // Stops at the first entry that reports cancel or error. Records gathered before that
            // are kept and returned.
            for(i = 0; i < iSize; i++)
                if(parseVCalEntry(vcalData.Entries.get(i), aryRet, progressCallback) == false)
                    break;
        }
        else
        {
            aryRet = null; // parse failure
        }

        if(progressCallback != null)
            progressCallback.onComplete();

        if(aryRet != null)
            Log.d("ClSqlDatabase", "parseVCal() END - Returning " + aryRet.size() + " records");
        else
            Log.d("ClSqlDatabase", "parseVCal() END - Returning no records");

        return aryRet;
    }

    /**
     * Recursive function to check for all entries that is needed
     * @param vEntry The entry whose child entries are parsed
     * @param records The list the parsed records are added to
     * @param progressCallback If not null then called with the progress
     * @return true if should continue, false if stops
     */
    protected boolean parseVCalEntry(VCalData.VEntry vEntry, ArrayList<ContentValues> records, DejaLink.GenericProgressCallback progressCallback)
    {
        // Returns false when the callback cancels or any exception occurs. Records added before
        // that stay in the list.
        boolean bRet = false;

        try {

            int i;
            int iSize;
            VCalData.VEntry vTimeZone = null;
            VCalData.VEntry vChild;
            TimeZone tz = null;
            ContentValues cv;

            // A VTIMEZONE at this level applies to every VEVENT and VTODO below it, unless a child
            // has its own.
            vTimeZone = vEntry.getEntry("VTIMEZONE");
            if(vTimeZone != null)
                tz = parseVTimeZone(vTimeZone);

            bRet = true;
            iSize = vEntry.Entries.size();
            for(i = 0; i < iSize; i++)
            {
                if(progressCallback != null)
                {
                    // Percent of children done so far; 3 of 8 gives 37. iSize is at least 1 inside
                    // the loop. A nested VCALENDAR reports its own percentages from 0 again.
                    if(progressCallback.onProgress(null, (i * 100) / iSize, 0, 0) == false)
                    {
                        bRet = false;
                        break;
                    }
                }

                vChild = vEntry.Entries.get(i);
                if(vChild.Name.equalsIgnoreCase("VCALENDAR"))
                {
                    // Nested calendars are parsed with the same records list, so their records
                    // land in order.
                    parseVCalEntry(vChild, records, progressCallback);
                }
                else if(vChild.Name.equalsIgnoreCase("VEVENT"))
                {
                    cv = parseVEvent(vChild, tz);
                    // Events or tasks that fail to parse come back null and are skipped.
                    if(cv != null)
                        records.add(cv);
                }
                else if(vChild.Name.equalsIgnoreCase("VTODO"))
                {
                    cv = parseVTodo(vChild, tz);
                    if(cv != null)
                        records.add(cv);
                }

            }
        }
        catch (Exception e) {
            Log.e("ClSqlDatabase", "parseVCalEntry()", e);
            bRet = false;
        }

        return bRet;
    }

    /**
     * Parse the vEntry to SQL
     * @param vEntry The VEVENT entry
     * @param tz The time zone to use if the entry has no VTIMEZONE, may be null
     * @return The content values of the event, or null on error
     */
    protected ContentValues parseVEvent(VCalData.VEntry vEntry, TimeZone tz)
    {
        // Any unexpected exception makes the whole event null, while date parse errors only leave
        // that field out.
        ContentValues cv = new ContentValues();
        ClxSimpleDateFormat formatEventUTC = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        ClxSimpleDateFormat formatEvent = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
        ClxSimpleDateFormat formatUntimeDate = new ClxSimpleDateFormat("yyyyMMdd");
        long usePhoneLocalTime = App.getPrefLong(App.sDejaLink, "usePhoneLocalTime", -1);

        try {

            // Use the VTIMEZONE sub-entry if there is one
            VCalData.VEntry vTimeZone = vEntry.getEntry("VTIMEZONE");
            // An own VTIMEZONE overrides the zone passed in from the parent.
            if(vTimeZone != null)
                tz = parseVTimeZone(vTimeZone);

            // Times without "Z" are read in this zone. With no zone, formatEvent keeps its
            // default.
            if(tz != null)
                formatEvent.setTimeZone(tz);

            formatEventUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Deal with category
            VCalData.VLine vLine = vEntry.getLine("CATEGORIES");
            if(vLine != null)
            {
                // Ignore categories given as http links
                if(vLine.Value.toLowerCase().startsWith("http") == false)
                {
                    String categories = vLine.Value.replace(",", ";");
                    categories = CL_Tables.Categories.getNormalizedCategoryList(categories);
                    cv.put("clxcategory", CL_Tables.Categories.getFirstCategory(categories));
                    cv.put("multiCategory", categories);
                }
            }

            vLine = vEntry.getLine("DESCRIPTION");
            if(vLine != null)
                cv.put("note", vLine.Value);

            vLine = vEntry.getLine("LOCATION");
            if(vLine != null)
                cv.put("location", vLine.Value);

            vLine = vEntry.getLine("SUMMARY");
            if(vLine != null)
                cv.put("subject", vLine.Value);

            vLine = vEntry.getLine("X-MICROSOFT-CDO_BUSYSTATYS");
            if(vLine != null)
            {
                // Maps TENTATIVE to 1, BUSY to 2, FREE to 0 and OOF to 3. Other values leave
                // busyStatus unset.
                if(vLine.Value.equalsIgnoreCase("TENTATIVE"))
                    cv.put("busyStatus", 1);
                else if(vLine.Value.equalsIgnoreCase("BUSY"))
                    cv.put("busyStatus", 2);
                else if(vLine.Value.equalsIgnoreCase("FREE"))
                    cv.put("busyStatus", 0);
                else if(vLine.Value.equalsIgnoreCase("OOF"))
                    cv.put("busyStatus", 3);
            }

            vLine = vEntry.getLine("DTSTART");
            if(vLine != null)
            {
                try {
                    VCalData.VParam vParam = vLine.getParam("VALUE");

                    // VALUE=DATE marks an all-day event, and only DTSTART sets allDay.
                    if(vParam != null && vParam.Value.equalsIgnoreCase("DATE"))
                    {
                        cv.put("startTimestampUTC", Utility.verifyUntimedDateInUTC(formatUntimeDate.parse(vLine.Value).getTime()));
                        cv.put("allDay", 1);
                    }
                    else if(vLine.Value.endsWith("Z") == true)
                        cv.put("startTimestampUTC", formatEventUTC.parse(vLine.Value).getTime());
                    else
                        cv.put("startTimestampUTC", formatEvent.parse(vLine.Value).getTime());
                    // Both keys hold the same UTC-based value. On a parse error neither is set.
                    cv.put("startTimestampLocal", cv.getAsLong("startTimestampUTC"));
                }
                catch(ParseException ex)
                {
                }
            }
            vLine = vEntry.getLine("DTEND");
            if(vLine != null)
            {
                try {
                    VCalData.VParam vParam = vLine.getParam("VALUE");

                    if(vParam != null && vParam.Value.equalsIgnoreCase("DATE"))
                    {
                        cv.put("endTimestampUTC", Utility.verifyUntimedDateInUTC(formatUntimeDate.parse(vLine.Value).getTime()));
                    }
                    else if(vLine.Value.endsWith("Z") == true)
                        cv.put("endTimestampUTC", formatEventUTC.parse(vLine.Value).getTime());
                    else
                        cv.put("endTimestampUTC", formatEvent.parse(vLine.Value).getTime());
                    cv.put("endTimestampLocal", cv.getAsLong("endTimestampUTC"));
                }
                catch(ParseException ex)
                {
                }
            }

            // This must run after DTSTART is parsed, because that is where allDay gets set.
            if(tz == null)
            {
                // Without a time zone, all day events use UTC and the rest the local time zone
                if(cv.containsKey("allDay") && cv.getAsInteger("allDay") == 1)
                    tz = TimeZone.getTimeZone("UTC");
                else
                    tz = TimeZone.getDefault();
            }

            vLine = vEntry.getLine("RRULE");
            if(vLine != null)
            {
                // The "RRULE:" prefix is put back because export strips it. If DTSTART was missing
                // or unparsable, the start passed here is null.
                RecurringHelper rh = new RecurringHelper("RRULE:" + vLine.Value, cv.getAsLong("startTimestampUTC"));
                int i;
                int iSize;
                iSize = vEntry.Lines.size();
                for(i = 0; i < iSize; i++)
                {
                    vLine = vEntry.Lines.get(i);
                    // Only EXDATE lines carrying a TZID are used. They are parsed as local times
                    // in tz and reduced to a date in that zone. EXDATEs without a TZID are
                    // ignored.
                    if(vLine.Name.equalsIgnoreCase("EXDATE") && vLine.getParam("TZID") != null)
                    {
                        try {
                            rh.addException(Utility.getDateOnly(formatEvent.parse(vLine.Value).getTime(), tz.getID()));
                        }
                        catch (ParseException ex) {
                        }
                    }
                }

                cv.put("rrule", rh.toRRule());
                if(rh.getExceptionCount() > 0)
                    cv.put("exceptionDates", rh.getExceptions());
            }

            // The final zone, either the entry's own or the fallback from above, is stored for
            // both the event and its rule.
            cv.put("eventTZ", tz.getID());
            cv.put("rruleTZ", tz.getID());
            cv.put("eventTZInfo", CL_Tables.Events.getTimeZoneInfo(mContext, tz));

            // The DTEND of an all day event is the following day, move it back one day
            if(cv.containsKey("allDay") && cv.getAsInteger("allDay") == 1)
            {
                // An all-day DTEND is exclusive, so one UTC day is taken off to get the stored
                // inclusive end. For example, DTEND 00:00 UTC on the 16th is stored as 00:00 UTC
                // on the 15th. This reverses the +1 day in createEventVCal. If DTEND was missing
                // or failed to parse, the unboxing throws and the whole event becomes null.
                Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calEnd.setTimeInMillis(cv.getAsLong("endTimestampUTC"));
                calEnd.add(Calendar.DATE, -1);
                cv.put("endTimestampUTC", calEnd.getTimeInMillis());
                cv.put("endTimestampLocal", calEnd.getTimeInMillis());
            }

            // If use phone local time is set then set events to the local time zone
            if(tz != null && tz.getID() != TimeZone.getDefault().getID() &&
                    (usePhoneLocalTime == 1 || usePhoneLocalTime == 2))
            {
                tz = TimeZone.getDefault();
                cv.put("eventTZ", tz.getID());
                cv.put("rruleTZ", tz.getID());
                cv.put("eventTZInfo", CL_Tables.Events.getTimeZoneInfo(mContext, tz));
            }

            // Record type 2 marks events and 3 marks tasks.
            cv.put("recordType", (short) 2);
            cv.put("modifiedHH", System.currentTimeMillis());
        }
        catch(Exception ex) {
            Log.e("ClSqlDatabase", "parseVEvent()", ex);
            cv = null;
        }

        return cv;
    }

    /**
     * Parse the vEntry to SQL
     * @param vEntry The VTODO entry
     * @param tz The time zone to use if the entry has no VTIMEZONE, may be null
     * @return The content values of the task, or null on error
     */
    protected ContentValues parseVTodo(VCalData.VEntry vEntry, TimeZone tz)
    {
        // Any unexpected exception makes the whole task null, while bad dates or priority only
        // leave that field out.
        ContentValues cv = new ContentValues();
        ClxSimpleDateFormat formatEventUTC = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        ClxSimpleDateFormat formatEvent = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
        ClxSimpleDateFormat formatUntimeDate = new ClxSimpleDateFormat("yyyyMMdd");

        try {

            // Use the VTIMEZONE sub-entry if there is one
            VCalData.VEntry vTimeZone = vEntry.getEntry("VTIMEZONE");
            if(vTimeZone != null)
                tz = parseVTimeZone(vTimeZone);

            if(tz != null)
                formatEvent.setTimeZone(tz);

            formatEventUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Deal with category
            VCalData.VLine vLine = vEntry.getLine("CATEGORIES");
            if(vLine != null)
            {
                // Ignore categories given as http links
                if(vLine.Value.toLowerCase().startsWith("http") == false)
                {
                    String categories = vLine.Value.replace(",", ";");
                    categories = CL_Tables.Categories.getNormalizedCategoryList(categories);
                    cv.put("clxcategory", CL_Tables.Categories.getFirstCategory(categories));
                    cv.put("multiCategory", categories);
                }
            }

            vLine = vEntry.getLine("DESCRIPTION");
            if(vLine != null)
                cv.put("note", vLine.Value);

            vLine = vEntry.getLine("LOCATION");
            if(vLine != null)
                cv.put("location", vLine.Value);

            vLine = vEntry.getLine("SUMMARY");
            if(vLine != null)
                cv.put("subject", vLine.Value);

            // A non-numeric PRIORITY is ignored and no priority is stored.
            try {

                vLine = vEntry.getLine("PRIORITY");
                if(vLine != null)
                    cv.put("priority", Integer.parseInt(vLine.Value));
            }
            catch(NumberFormatException ex)
            {
            }

            // DTSTART goes to startDate2. All three date forms pass through
            // verifyUntimedDateInUTC.
            vLine = vEntry.getLine("DTSTART");
            if(vLine != null)
            {
                try {
                    VCalData.VParam vParam = vLine.getParam("VALUE");

                    if(vParam != null && vParam.Value.equalsIgnoreCase("DATE"))
                    {
                        cv.put("startDate2", Utility.verifyUntimedDateInUTC(formatUntimeDate.parse(vLine.Value).getTime()));
                    }
                    else if(vLine.Value.endsWith("Z") == true)
                        cv.put("startDate2", Utility.verifyUntimedDateInUTC(formatEventUTC.parse(vLine.Value).getTime()));
                    else
                        cv.put("startDate2", Utility.verifyUntimedDateInUTC(formatEvent.parse(vLine.Value).getTime()));
                }
                catch(ParseException ex)
                {
                }
            }
            // DUE is stored in startTimestamp, and the recurrence below is anchored on it.
            vLine = vEntry.getLine("DUE");
            if(vLine != null)
            {
                try {
                    VCalData.VParam vParam = vLine.getParam("VALUE");

                    if(vParam != null && vParam.Value.equalsIgnoreCase("DATE"))
                        cv.put("startTimestamp", Utility.verifyUntimedDateInUTC(formatUntimeDate.parse(vLine.Value).getTime()));
                    else if(vLine.Value.endsWith("Z") == true)
                        cv.put("startTimestamp", Utility.verifyUntimedDateInUTC(formatEventUTC.parse(vLine.Value).getTime()));
                    else
                        cv.put("startTimestamp", Utility.verifyUntimedDateInUTC(formatEvent.parse(vLine.Value).getTime()));
                }
                catch(ParseException ex)
                {
                }
            }

            vLine = vEntry.getLine("RRULE");
            if(vLine != null)
            {
                RecurringHelper rh = new RecurringHelper("RRULE:" + vLine.Value, cv.getAsLong("startTimestamp"));
                int i;
                int iSize;
                iSize = vEntry.Lines.size();
                for(i = 0; i < iSize; i++)
                {
                    vLine = vEntry.Lines.get(i);
                    if(vLine.Name.equalsIgnoreCase("EXDATE") && vLine.getParam("TZID") != null)
                    {
                        try {
                            rh.addException(Utility.getDateOnly(formatEvent.parse(vLine.Value).getTime(), tz.getID()));
                        }
                        catch (ParseException ex) {
                        }
                    }
                }

                cv.put("rrule", rh.toRRule());
                if(rh.getExceptionCount() > 0)
                    cv.put("exceptionDates", rh.getExceptions());
            }

            cv.put("recordType", (short) 3);
            cv.put("modifiedHH", System.currentTimeMillis());
        }
        catch(Exception ex) {
            Log.e("ClSqlDatabase", "parseVTodo()", ex);
            cv = null;
        }

        return cv;
    }

}
