package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
    static private HashMap<String, String> sPrefsHashMap;
    
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private Context             mContext            = null;

    protected ContentValues m_cvCopiedEventValues   = null; //Store an event to copy/paste
    protected long    m_lCopiedEventID     = 0; //The ID of the event that was copied
    protected boolean m_bCopiedEventCut    = false; //Are we copying or cutting the event to paste

    protected HashMap<String, String> m_hashPrefsStr     = null;
    protected HashMap<String, Long>   m_hashPrefsLong    = null;
    protected ArrayList<PrefSaveCache> m_arrayPrefSaveCache = null;
    protected long  m_lNextPrefCommit  = 0;

    /**
     * A pending preference write. Only one value field is meant to be set: a non-null ValueLong
     * marks a long preference, and anything else is saved as a string.
     */
    protected static class PrefSaveCache
    {
        public String  Name = null;
        public String  ValueStr = null;
        public Long    ValueLong = null;

        public PrefSaveCache() {};
        
        public PrefSaveCache(String name, String value) {Name = name; ValueStr = value;};
        public PrefSaveCache(String name, long value) {Name = name; ValueLong = value;};
    }

    public String getRingtoneAndroidId(long lRingtoneID)
    {
        // Stays null when the ringtone is missing or the lookup throws. Otherwise it holds column
        // 1 of the ringtone row.
        String strRet = null;

        try
        {
            Cursor c = getRingtone(lRingtoneID);
            if(c != null)
            {
                if(c.moveToFirst()) strRet = c.getString(1);
                else Log.d("ClSqlDatabase", "getRingtoneAndroidId(" + lRingtoneID + ") failed to find ringtone");
                c.close();
            }
            else Log.d("ClSqlDatabase", "getRingtoneAndroidId(" + lRingtoneID + ") failed to find ringtone (2)");
        }
        catch (Exception e) {Log.e("ClSqlDatabase", "getRingtoneAndroidId()", e);}

        return(strRet);
    }

    public long addRingtone(ContentValues newRingtone)
    {
        // Stays -1 if the insert throws.
        long lRet = -1;

        try
        {
            lRet = mySqlDatabaseHelper.insert("ringtones", null, newRingtone);
        }
        catch (Exception e) {Log.e("ClSqlDatabase", "addRingtone()", e);}

        return(lRet);
    }

    public boolean updateRingtone(long lRingtoneID, ContentValues cv)
    {
        // True unless an exception is thrown, even when no row has that autoid.
        boolean bRet = true;

        try
        {
            String[] strArgs = {Long.toString(lRingtoneID)};
            mySqlDatabaseHelper.update("ringtones", cv, "autoid=?", strArgs);
        }
        catch (Exception e) { bRet = false; Log.e("ClSqlDatabase", "updateRingtone()", e);}

        return(bRet);
    }

    public boolean deleteRingtone(long lRingtoneID)
    {
        // True unless an exception is thrown, even when no row has that autoid.
        boolean bRet = true;

        try
        {
            String[] strArgs = {Long.toString(lRingtoneID)};
            mySqlDatabaseHelper.delete("ringtones", "autoid=?", strArgs);
        }
        catch (Exception e) { bRet = false; Log.e("ClSqlDatabase", "deleteRingtone()", e);}

        return(bRet);
    }

    /**
     * Set the ringtone phone numbers based on the contact associated to the ringtone
     *
     * @param lContactID    The contact ID to get the phone numbers from
     * @param lRingtoneID   The ringtone ID to update the phone numbers for
     * @return true if the contact was found and the ringtone updated
     */
    public boolean updateRingtonePhones(long lContactID, long lRingtoneID)
    {
        boolean bRet = false;

        ContentValues cvRingtone = new ContentValues();
        Cursor cContact = getContact(lContactID);
        if(cContact != null)
        {
            if(cContact.moveToFirst())
            {
                // Contact columns 40 to 42 are copied into phone1 to phone3. The result reports
                // that the contact was found, not whether the update succeeded.
                cvRingtone.put("phone1", cContact.getString(40));
                cvRingtone.put("phone2", cContact.getString(41));
                cvRingtone.put("phone3", cContact.getString(42));
                updateRingtone(lRingtoneID, cvRingtone);
                bRet = true;
            }
            cContact.close();
        }

        return(bRet);
    }

    /**
     * Return the category ringtone for this category.
     * @param strSemicolonDelimited Semicolon delimited categories associated to this item
     * @return the ID of the category ringtone for this item
     */
    public long getRingtoneForCategories(String strSemicolonDelimited)
    {
        String[] strCategories;
        Cursor cCategory;
        // 0 means no ringtone was found.
        long   lReturn = 0;

        // The first non-empty category, in list order, with a non-zero ringtone wins. split()
        // drops trailing empty pieces, and empty pieces between ";;" are skipped. For example,
        // "Work;;Home" tries Work, then Home.
        if(strSemicolonDelimited != null && strSemicolonDelimited.length() > 0)
        {
            //Find the first category that has a ringtone set
            strCategories = strSemicolonDelimited.split(";");
            for (String strCategory : strCategories)
            {
                if (lReturn == 0)
                {
                    if (strCategory != null && strCategory.length() > 0)
                    {
                        cCategory = getCategoryByName(strCategory);
                        if (cCategory != null)
                        {
                            if (cCategory.moveToFirst()) lReturn = cCategory.getLong(15);
                            cCategory.close();
                        }
                    }
                }
            }

            //If no category had a ring tone set then use the "All Categories" ringtone
            if(lReturn == 0)
            {
                cCategory = getCategoryBySpecialCode(90);
                if (cCategory != null)
                {
                    if (cCategory.moveToFirst()) lReturn = cCategory.getLong(15);
                    cCategory.close();
                }
            }
        }
        else if(strSemicolonDelimited == null || strSemicolonDelimited.equalsIgnoreCase("-") || strSemicolonDelimited.length() == 0)
        {
            //No category name was found so set this to "No Category"
            cCategory = getCategoryBySpecialCode(100);
            if (cCategory != null)
            {
                if (cCategory.moveToFirst()) lReturn = cCategory.getLong(15);
                cCategory.close();
            }
        }

        return(lReturn);
    }

    /**
     * This will attempt to match up ringtones to contacts based on the
     * ringtone phone numbers information loaded from the database.
     * @return true if the operation ran without error, false otherwise
     */
    public boolean restoreRingtones()
    {
        boolean bRet = false;

        ArrayList<Long> arrayRingtoneIDs        = new ArrayList<Long>();
        ArrayList<Long> arrayContactRingtoneIDs = new ArrayList<Long>();
        ArrayList<Long> arrayIDs                = null;

        Cursor cContacts;
        long lRingToneID;
        String[] strContactFields = {"_id", "ringtoneID"};

        String[] strRingtoneFields = {"autoid"};

        try
        {
            Log.d("ClSqlDatabase", "restoreRingtones() START");

            //Collect the ringtone IDs already assigned to contacts
            cContacts = getContacts(strContactFields, "ringtoneID" + "!=?", new String[]{"0"}, "ringtoneID");
            if(cContacts != null)
            {
                if(cContacts.moveToFirst())
                {
                    do
                    {
                        lRingToneID = cContacts.getLong(1);
                        arrayContactRingtoneIDs.add(lRingToneID);
                    } while(cContacts.moveToNext());
                }
                cContacts.close();
                cContacts = null;
            }
            //Collect the ringtones that have phone numbers stored
            cContacts = getRingtones(strRingtoneFields, "length(" + "phone1" + ")>0 OR length(" + "phone2" + ")>0 OR length(" + "phone3" + ")>0", null, "autoid");
            if(cContacts != null)
            {
                if(cContacts.moveToFirst())
                {
                    do
                    {
                        lRingToneID = cContacts.getLong(0);
                        arrayRingtoneIDs.add(lRingToneID);
                    } while(cContacts.moveToNext());
                }
                cContacts.close();
                cContacts = null;
            }

            //Walk both sorted lists, removing ringtone IDs that are already assigned to a contact
            int i, j, nSizeRingtones, nSizeContacts;
            long lContactRingtoneID;
            nSizeRingtones = arrayRingtoneIDs.size();
            nSizeContacts  = arrayContactRingtoneIDs.size();
            Log.d("ClSqlDatabase", "RingtoneCount = " + nSizeRingtones + ", ContactCount = " + nSizeContacts);

            i = 0;
            j = 0;
            // Both ID lists come back sorted ascending, so this is a merge walk that removes every
            // ringtone already held by a contact. When the contact list runs out, lRingToneID+1
            // stands in as a value that is always greater, so the rest of the ringtones are kept.
            // On a match, i is not advanced because remove(i) shifts the next ringtone into slot
            // i. For example, ringtones [3,5,8] and contact IDs [5,9] leave [3,8].
            while((i < nSizeRingtones) && nSizeRingtones > 0)
            {
                lRingToneID = arrayRingtoneIDs.get(i);
                if(j < nSizeContacts) lContactRingtoneID = arrayContactRingtoneIDs.get(j);
                else                  lContactRingtoneID = lRingToneID+1;

                if (lRingToneID == lContactRingtoneID)
                {
                    arrayRingtoneIDs.remove(i);
                    nSizeRingtones--;
                    j++;
                }
                else if      (lRingToneID < lContactRingtoneID) i++;
                else if (lRingToneID > lContactRingtoneID) j++;
            }

            //Match the remaining ringtones to contacts by phone number
            long lContactId;
            // Only ringtones that no contact points to get here. Each one goes to the first
            // contact found for phone1, then phone2, then phone3. If several contacts share the
            // number, only the first returned ID is linked.
            for(i=0; i<nSizeRingtones; i++)
            {
                lRingToneID = arrayRingtoneIDs.get(i);
                Cursor c = getRingtone(lRingToneID);
                if(c != null)
                {
                    if(c.moveToFirst())
                    {
                        //Try each stored phone number in turn
                        arrayIDs = findContactByPhone(c.getString(2));
                        if(arrayIDs == null || arrayIDs.size() == 0) arrayIDs = findContactByPhone(c.getString(3));
                        if(arrayIDs == null || arrayIDs.size() == 0) arrayIDs = findContactByPhone(c.getString(4));

                        //Link up ringtone ID with contact
                        if(arrayIDs != null && arrayIDs.size() > 0)
                        {
                            lContactId = arrayIDs.get(0);
                            ContentValues cv = new ContentValues();
                            cv.put("ringtoneID", lRingToneID); //assign this ringtone to the contact
                            updateContact(lContactId, cv);
                            Log.d("ClSqlDatabase", "restoreRingtones() matching up ringtone id " + lRingToneID + " to contact id " + lContactId);
                        }
                        else Log.d("ClSqlDatabase", "restoreRingtones() unable to find match for ringtone id " + lRingToneID);
                    }
                    c.close();
                }
            }
            bRet = true;
        }
        catch (Exception e) {Log.e("ClSqlDatabase", "restoreRingtones()", e);}
        Log.d("ClSqlDatabase", "restoreRingtones() END");
        return(bRet);
    }

    protected void fixRecurring_103()
    {
        Cursor cEvents;
        long lEventID, lStartDate;
        RecurringHelper rr;
        String strRRule;

        Calendar calGMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Log.d("ClSqlDatabase", "fixRecurring_103()");
        try
        {
            //Convert recurrences on the 5th occurrence of a day to the last occurrence
            String[] str = {"_id", "startTimestampUTC", "rrule"};
            cEvents = getEvents(str, "length(" + "rrule" + ")>0", null, null);
            if(cEvents != null)
            {
                if(cEvents.moveToFirst())
                {
                    do
                    {
                        lEventID   = cEvents.getLong(0);
                        lStartDate = cEvents.getLong(1);
                        strRRule   = cEvents.getString(2);

                        if(strRRule != null && strRRule.length() > 0)
                        {
                            rr = new RecurringHelper(strRRule, lStartDate);
                            // Only rules whose m_iByDay is 5 with recurrence type 5 or 3 are
                            // rewritten. m_iByDay -1 replaces them.
                            if((rr.m_iRecurrenceType == 5 || rr.m_iRecurrenceType == 3) && rr.m_iByDay == 5)
                            {
                                ContentValues cv;

                                rr.m_iByDay = -1;
                                // Calendar.DAY_OF_WEEK runs from 1 to 7. The weekday is replaced
                                // only when it already holds one of those values. The replacement
                                // is read from the UTC calendar, so it is the start date's weekday
                                // in UTC.
                                if (rr.m_iDayOfWeek == 1 || rr.m_iDayOfWeek == 2 || rr.m_iDayOfWeek == 3 || rr.m_iDayOfWeek == 4 || rr.m_iDayOfWeek == 5 || rr.m_iDayOfWeek == 6 || rr.m_iDayOfWeek == 7)
                                {
                                    //Set the day of the week to match our start date
                                    calGMT.setTimeInMillis(lStartDate);
                                    rr.m_iDayOfWeek = calGMT.get(Calendar.DAY_OF_WEEK);
                                }
                                cv = new ContentValues();
                                cv.put("rrule", rr.toRRule());
                                // The instance dates are zeroed and the master's internal rows are
                                // deleted so nothing derived from the old rule remains.
                                cv.put("lastInstanceDate", 0);
                                cv.put("firstInstanceDate", 0);
                                updateEvent(lEventID, cv);
                                deleteInternalEvent_Master(lEventID);
                            }
                        }
                    } while(cEvents.moveToNext());
                }
                cEvents.close();
                cEvents = null;
            }
        }
        catch (Exception e) {Log.e("ClSqlDatabase", "fixRecurring_103()", e);}
    }

    public boolean isInMeeting(long lStartTime, long lCurrentEventId) { return(isInMeeting(lStartTime, lCurrentEventId, true)); }

    public boolean isInMeeting(long lStartTime, long lCurrentEventId, boolean bBuildTable)
    {
        boolean bRet = false;
        int nCount = 0;
        Cursor c = getMeetingsInConflict(lStartTime, lCurrentEventId, bBuildTable);
        if(c != null)
        {
            if(c.moveToFirst())
            {
                do
                {
                    nCount++;
                    Log.d("ClSqlDatabase", "Found conflicting event: " + c.getLong(0) + " (" + c.getString(11) + ")");
                } while(c.moveToNext());
            }

            // A non-null cursor always has at least one row, so any returned cursor means a
            // conflict.
            if(nCount > 0) bRet = true;
            c.close();
            c = null;
        }
        Log.d("ClSqlDatabase", "isInMeeting(" + lStartTime + ") found " + nCount + " records at this time");
        return(bRet);
    }

    public Cursor getMeetingsInConflict(long lStartTime, long lCurrentEventId, boolean bBuildTable)
    {
        // The table is built for the single instant lStartTime, so only events covering that
        // moment are considered.
        if(bBuildTable) buildInternalTable(lStartTime, lStartTime);
        String[] strArgs = {Long.toString(lStartTime), Long.toString(lStartTime), "0", Long.toString(lCurrentEventId)};
        //Find all records timestamps where there is a record that intersects
        String strFilter = "startUTC" + "<=? AND " + "endUTC" + ">=?" +
                " AND " + "isAllDay" + "=?" +
                " AND " + "_id"  + " != ?"; //filter out meetings when we are looking for conflicts with that meeting's id
        Cursor c = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, strFilter, strArgs, null);
        if(c != null)
        {
            // This never returns an empty cursor: no rows gives null. Callers treat null as "no
            // conflict".
            if(!c.moveToFirst())
            {
                c.close();
                c = null;
            }
        }
        return(c);
    }

    /**
     * Will find the next available time for a meeting.  It basically just
     * skips past any meetings until it finds an open time.
     * @param lStartTime        Time you want to schedule
     * @param lCurrentEventId   The ID of the event we are checking with (used to filter out meetings with this id)
     * @param bBuildTable       Do we build the internal table (set to false if you have already built out event timestamps)
     * @return the first time at or after lStartTime that has no conflicting meeting
     */
    public long getNextNonMeetingTime(long lStartTime, long lCurrentEventId, boolean bBuildTable)
    {
        boolean bCheckNext;
        long lRet, lMeetingEnd, lExtra;

        bCheckNext = true;
        lRet = lStartTime;
        lExtra = 60*1000; //Add one minute to each meeting to prevent back to back meetings from stopping us
        // The loop ends only when getMeetingsInConflict returns null, meaning nothing overlaps
        // lRet. Every conflicting row has an end at or after lRet, so each pass moves lRet forward
        // by at least one minute. For example, starting at 10:00 with meetings ending 10:30 and
        // 11:00, the next check is at 11:01.
        while(bCheckNext == true)
        {
            lMeetingEnd   = 0;
            // When bBuildTable is true, the internal table is rebuilt for each new lRet on every
            // pass, not just once.
            Cursor c = getMeetingsInConflict(lRet, lCurrentEventId, bBuildTable);
            bCheckNext = false;
            if(c != null)
            {
                //Find the end time of the latest ending meeting
                if(c.moveToFirst())
                {
                    do
                    {
                        if(lMeetingEnd == 0 || c.getLong(5) > lMeetingEnd)
                        {
                            lMeetingEnd = c.getLong(5);
                        }
                    } while(c.moveToNext());
                }
                lRet = lMeetingEnd + lExtra; //Now check from the end of the meeting again
                c.close();
                c = null;
                bCheckNext = true;
            }
        }

        if(lStartTime != lRet) Log.d("ClSqlDatabase", "getNextNonMeetingTime(" + ClxSimpleDateFormat.formatCL(mContext, lStartTime) + ") " + ClxSimpleDateFormat.formatCL(mContext, lRet));

        return(lRet);
    }

    /**
     * Keeps a single "No Category" and a single "All Categories" entry,
     * clearing the special code on any duplicates.
     */
    protected void fixCategories_107()
    {
        long              lNoCategoryID        = 0;
        long              lAllCategoryID       = 0;
        Cursor            cCategories;
        ArrayList<Long>   arrayNoCategoryIDs  = new ArrayList<Long>();
        ArrayList<Long>   arrayAllCategoryIDs = new ArrayList<Long>();
        ContentValues     cv;
        long              lCurrentId;
        int               nSpecialCod;
        String            strName;

        cv = new ContentValues();
        try
        {
            cCategories = getCategoryCursor("specialCode" + "!=?", new String[]{Integer.toString(0)});
            if (cCategories != null)
            {
                // The scan runs only when more than two special-code categories exist. Otherwise
                // both ID lists stay empty and nothing is updated.
                if(cCategories.getCount() > 2)
                {
                    String strNoCategory  = mContext.getString(R.string.no_category);
                    String strAllCategory = mContext.getString(R.string.all_categories);
                    if(cCategories.moveToFirst())
                    {
                        do
                        {
                            lCurrentId    = cCategories.getLong(0);
                            nSpecialCod   = cCategories.getInt(5);
                            strName       = cCategories.getString(1);

                            if(nSpecialCod == 100) //No Category
                            {
                                arrayNoCategoryIDs.add(lCurrentId);
                                // A row whose name matches the localized string, ignoring case, is
                                // preferred as the one to keep. The last such row in cursor order
                                // wins.
                                if(strName != null && strName.equalsIgnoreCase(strNoCategory)) lNoCategoryID = lCurrentId;
                            }
                            else if(nSpecialCod == 90) //All Categories
                            {
                                arrayAllCategoryIDs.add(lCurrentId);
                                if(strName != null && strName.equalsIgnoreCase(strAllCategory)) lAllCategoryID = lCurrentId;
                            }
                        } while (cCategories.moveToNext());
                    }
                }

                //Fix up the IDs if we did not find the items we wanted to keep
                if(lNoCategoryID == 0 && arrayNoCategoryIDs.size() > 0) lNoCategoryID = arrayNoCategoryIDs.get(0);
                if(lAllCategoryID == 0 && arrayAllCategoryIDs.size() > 0) lAllCategoryID = arrayAllCategoryIDs.get(0);

                // The same ContentValues is reused for every demoted duplicate. It only resets
                // specialCode to 0 and leaves the row in place.
                cv.put("specialCode", 0);
                int i, nSize;
                nSize = arrayNoCategoryIDs.size();
                for(i=0; i<nSize; i++)
                {
                    lCurrentId = arrayNoCategoryIDs.get(i);
                    if(lCurrentId != lNoCategoryID) updateCategory(lCurrentId, cv);
                }

                nSize = arrayAllCategoryIDs.size();
                for(i=0; i<nSize; i++)
                {
                    lCurrentId = arrayAllCategoryIDs.get(i);
                    if(lCurrentId != lAllCategoryID) updateCategory(lCurrentId, cv);
                }
                cCategories.close();
            }
        }
        catch (Exception e) {Log.e("ClSqlDatabase", "fixCategories_107", e);}
    }

    /**
     * Save the ContentValues of the event that is passed to our
     * internal list so we can paste the same event back later
     *
     * @param lEventID      The Event ID to save to the clipboard
     * @param bCutNotCopy   Are we cutting instead of copying
     *
     * @return TRUE if the event was successfully copied to our clipboard
     */
    public boolean copyEvent(long lEventID, boolean bCutNotCopy)
    {
        boolean bRet = false;

        Cursor cEvent = getEvent(lEventID);
        if(cEvent != null)
        {
            if(cEvent.moveToFirst())
            {
                ContentValues cv = new ContentValues();
                // Clipboard state changes only when the event row is found. On failure, the
                // previous copy stays.
                m_lCopiedEventID    = lEventID;
                m_bCopiedEventCut   = bCutNotCopy;
                int nSize = cEvent.getColumnCount();
                for(int i=0; i<nSize; i++)
                {
                    //Skip the ID field and other columns that are not copied
                    if(i == 0) continue;
                    if(i == 7) continue;
                    if(i == 15) continue;
                    if(i == 16) continue;
                    if(i == 19) continue;
                    if(i == 26) continue;
                    if(i == 27) continue;
                    if(i == 28) continue;
                    if(i == 30) continue;
                    if(i == 33) continue;

                    // Type 2 is read as long, type 3 as int, and everything else as a string.
                    if(CL_Tables.Events.getFieldType(i) == 2) //long
                    {
                        cv.put(cEvent.getColumnName(i), cEvent.getLong(i));
                    }
                    else if(CL_Tables.Events.getFieldType(i) == 3) //int
                    {
                        cv.put(cEvent.getColumnName(i), cEvent.getInt(i));
                    }
                    else
                    {
                        cv.put(cEvent.getColumnName(i), cEvent.getString(i));
                    }
                }
                Log.d("ClSqlDatabase", "copyEvent()");
                m_cvCopiedEventValues = cv;
                bRet = true;
            }
            cEvent.close();
            cEvent = null;
        }
        return(bRet);
    }

    /**
     * Paste a previously copied event into the database.
     * This should be called after copyEvent or else nothing will happen.
     * @return true if the paste was successful
     */
    public boolean pasteEvent()
    {
        // Returns true whenever the clipboard held values.
        boolean bRet = false;

        ContentValues cv = getCopiedEvent();
        if(cv != null)
        {
            // The copy is inserted before the cut source is deleted, so the source is removed only
            // after its copy has been inserted.
            insertEvent(cv);
            if(m_bCopiedEventCut) deleteEvent(m_lCopiedEventID, 0L);
            // The clipboard is cleared after any paste, so both a cut and a copy paste only once.
            clearCopiedEventData();
            bRet = true;
            Log.d("ClSqlDatabase", "pasteEvent()");
        }
        return(bRet);
    }

    public ContentValues getCopiedEvent() { return(m_cvCopiedEventValues); }
    public long          getCopiedEventID() { return(m_lCopiedEventID); }
    public boolean       getCopiedEventCut() { return(m_bCopiedEventCut); }
    public void          clearCopiedEventData() { m_cvCopiedEventValues = null; m_lCopiedEventID = 0; m_bCopiedEventCut = false;}

    public void fillEventTimeZones()
    {
        TimeZone TzLocal = TimeZone.getDefault();
        TimeZone TzUtc   = TimeZone.getTimeZone("UTC");

        StringBuilder sbFilter = new StringBuilder();

        try
        {
            Log.d("ClSqlDatabase", "fillEventTimeZones()");
            //All day events without a time zone get UTC
            sbFilter.append("(" + "eventTZ" + " ISNULL OR " + "eventTZ" + "=?)");
            sbFilter.append(" AND " + "allDay" + "=?");
            String[] strParams = {"", "1"};
            ContentValues cv = new ContentValues();
            cv.put("eventTZ", TzUtc.getID());
            cv.put("rruleTZ", TzUtc.getID());
            updateEvent(sbFilter.toString(), strParams, cv);

            //Other events without a time zone get the local time zone
            sbFilter = new StringBuilder();
            sbFilter.append("(" + "eventTZ" + " ISNULL OR " + "eventTZ" + "=?)");
            sbFilter.append(" AND " + "allDay" + "!=?");
            String[] strParams2 = {"", "1"};
            ContentValues cv2 = new ContentValues();
            cv2.put("eventTZ", TzLocal.getID());
            cv2.put("rruleTZ", TzLocal.getID());
            updateEvent(sbFilter.toString(), strParams2, cv2);
        }
        catch (Exception e) {Log.e("ClSqlDatabase", "fillEventTimeZones()", e);}
    }

    /**
     * This will convert the old way of setting complete that used / to them using the completed flag (if necessary)
     */
    public void updateOldCompletedEvents()
    {
        String strFields[] = {"_id", "subject", "completed"};
        ContentValues cv = new ContentValues();
        Cursor cEvents;
        String strSubject;
        long lId;
        try
        {
            // "\\%" in Java is a backslash followed by %. Without an ESCAPE clause, that backslash
            // matches literally in SQLite LIKE. Only rows not yet flagged completed are selected,
            // and a NULL subject never matches LIKE.
            cEvents = getEvents(strFields, "(" + "subject" + " LIKE ? OR " + "subject" + " LIKE ?)" + " AND " + "completed" + "=?", new String[]{"/%", "\\%", "0"}, null);
            if (cEvents != null)
            {
                Log.d("ClSqlDatabase", "updateOldCompletedEvents() updating " + cEvents.getCount() + " records");
                if(cEvents.moveToFirst())
                {
                    do
                    {
                        lId        = cEvents.getLong(0);
                        strSubject = cEvents.getString(1);

                        cv.clear();
                        // The leading "/" or "\" is dropped, so "/Call back" becomes "Call back".
                        cv.put("subject", strSubject.substring(1));
                        cv.put("completed", 1);
                        cv.put("lastInstanceDate", 0);
                        cv.put("firstInstanceDate", 0);
                        updateEvent(lId, cv);
                        // As with recurrence fixes, the instance dates are zeroed and the internal
                        // rows are removed after the change.
                        deleteInternalEvent_Master(lId);
                    } while (cEvents.moveToNext());
                }
                cEvents.close();
                cEvents = null;
            }
        }
        catch (Exception e) {Log.e("ClSqlDatabase", "updateOldCompletedEvents()", e);}
    }

    /**
     * Loads all preferences into memory caches so they do not have to be
     * read from the database every time. Pending changes are written back
     * by checkCommitPrefs() when forced, when enough changes are pending,
     * or once a minute.
     */
    public void cachePrefs()
    {
        String strName, strStr;
        Long   lLng;

        Log.d("ClSqlDatabase", "cachePrefs() START");
        // The caches are replaced wholesale, and any writes still pending in the old save list are
        // dropped.
        m_hashPrefsStr      = new HashMap<String, String>();
        m_hashPrefsLong     = new HashMap<String, Long>();
        m_arrayPrefSaveCache = new ArrayList<PrefSaveCache>();

        SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
        qb.setTables("preferences");
        qb.setProjectionMap(sPrefsHashMap);
        final Cursor cPrefs = qb.query(mySqlDatabaseHelper, CL_Tables.CLPreferences.PREFERENCES_FIELDS_ALL, null, null, null, null, null);
        if(cPrefs != null)
        {
            if(cPrefs.moveToFirst())
            {
                do
                {
                    // Column 1 is the name, column 2 the long value and column 3 the string value.
                    // Every name is stored in both maps.
                    strName = cPrefs.getString(1);
                    strStr  = cPrefs.getString(3);
                    lLng    = cPrefs.getLong(2);

                    m_hashPrefsStr.put(strName, strStr);
                    m_hashPrefsLong.put(strName, lLng);
                } while(cPrefs.moveToNext());
            }
            cPrefs.close();
        }
        // The first timed commit can happen no sooner than one minute after caching.
        m_lNextPrefCommit = System.currentTimeMillis() + 60 * 1000; //One minute from now
        Log.d("ClSqlDatabase", "cachePrefs() END");
    }

    public void checkCommitPrefs() { checkCommitPrefs(false); }
    public void checkCommitPrefs(boolean bForce)
    {
        HashMap<String, String> hashPrefStrTemp  = null;
        HashMap<String, Long>   hashPrefLngTemp  = null;

        // Before cachePrefs() has run, there is nothing to commit and nothing to lock on.
        if(m_arrayPrefSaveCache == null)
        {
            Log.d("ClSqlDatabase", "checkCommitPrefs() has null cache");
            return;
        }

        // Locking on the save list serializes commits on this object.
        synchronized (m_arrayPrefSaveCache)
        {
            //Save pending changes when forced, when ten or more are pending, or once a minute
            if (bForce || m_arrayPrefSaveCache.size() >= 10 || System.currentTimeMillis() > m_lNextPrefCommit)
            {
                Log.d("ClSqlDatabase", "checkCommitPrefs() committing preferences");
                beginTransaction();
                // The caches are detached while pending values are written and then reattached.
                // The same map objects are restored, so cached values survive the commit.
                hashPrefStrTemp  = m_hashPrefsStr;
                hashPrefLngTemp  = m_hashPrefsLong;
                m_hashPrefsStr = null;
                m_hashPrefsLong = null;
                // Entries are written in the order they were queued, so a later change to the same
                // name is written last and wins.
                for(PrefSaveCache cache : m_arrayPrefSaveCache)
                {
                    if(cache.ValueLong != null) App.setPrefLong(cache.Name, cache.ValueLong);
                    else                        App.setPrefStr(cache.Name, cache.ValueStr);
                }
                m_hashPrefsStr  =  hashPrefStrTemp;
                m_hashPrefsLong =  hashPrefLngTemp;
                endTransaction();
                // The list is cleared only after the transaction ends, and the next timed commit
                // is pushed a minute out.
                m_arrayPrefSaveCache.clear();
                m_lNextPrefCommit = System.currentTimeMillis() + 60 * 1000; //One minute from now
                Log.d("ClSqlDatabase", "checkCommitPrefs() preferences saved");
            }
        }
    }
}
