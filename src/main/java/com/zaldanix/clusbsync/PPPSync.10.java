package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Fills FieldInfo lists from event and to-do records for sending. A paging call with bFirst true
 * opens a cursor, and later calls advance it.
 */
public class PPPSync
{
    // Last synchronization time, so we only sync records modified since then
    protected long m_lLastSyncTime = 0;
    
    // When set, all records are read again instead of only those modified since the last sync
    private boolean m_bRereadHH = false;
    
    /**
     * When true, the modifiedHH filter is skipped and all records are read on every pass.
     */
    private boolean DEBUG_SEND_ALL_PACKETS = false;

    // Autoids of the records that have already been synced
    private Hashtable<Long,Boolean> m_mapSyncedAutoidD = null;
    /**
     * Both maps are read with containsKey in getNextEvent and getNextToDo, so they must be
     * non-null before either method is called.
     */
    private Hashtable<Long,Boolean> m_mapSyncedAutoidT = null;

    // Used to save where we are in a list of records
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;

    /**
     * This format has no time zone, so the output uses the formatter's own zone.
     */
    private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    // Get the next event record from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getNextEvent(boolean bFirst, ArrayList<FieldInfo> arrFields, int iOffset, int iCount)
    {
        boolean bReturned = false;
        
        if(bFirst == true)
        {
            String strWhere = null;
            String[] strArgs = null;
            String strLimit = null;
            
            // With no previous sync time (0) or a reread requested, there is no filter and every
            // record is read.
            if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
            {
                strWhere = "modifiedHH>?";
                strArgs = new String[] {Long.toString(m_lLastSyncTime)};
            }
            
            // This is a LIMIT clause as "offset,count". Offset 20 with count 10 gives "20,10",
            // meaning rows 21 to 30. Offset 20 with count 0 gives "20,0", which returns no rows.
            if(iOffset > 0 || iCount > 0)
                strLimit = iOffset + "," + iCount;
            
            // Records come back in modifiedHH order, so offset/count pages follow modification
            // time.
            if(m_cursorRecordsD != null)
                m_cursorRecordsD.close();
            m_cursorRecordsD = App.DB.getEvents(Events.EVENTS_FIELDS_ALL, 
                    strWhere, strArgs, "modifiedHH", strLimit);

            bReturned = m_cursorRecordsD.moveToFirst();
        }
        else
        {
            // Calling with bFirst false needs an earlier call with bFirst true, because the cursor
            // is only opened there.
            bReturned = m_cursorRecordsD.moveToNext();
        }

        // The progress update runs before already-synced rows are skipped, so the position shown
        // can trail the row actually returned.
        if(m_cursorRecordsD != null)
            updateDisplay(8, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());
        
        // Skip the records that were already synced
        while(bReturned)
        {
            long lAutoID = m_cursorRecordsD.getLong(0);
            
            // The loop stops on the first unsynced row and leaves the cursor there. The next
            // call's moveToNext continues from that row.
            if(m_mapSyncedAutoidD.containsKey(lAutoID) == false)
                break;
            
            bReturned = m_cursorRecordsD.moveToNext();
        }
        
        // We succeeded so lets get the data
        if(bReturned)                 
            bReturned = getEvent(m_cursorRecordsD, arrFields);
        
        return bReturned;
    }
    
    // Get the specified event record from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getEvent(long lAutoID, ArrayList<FieldInfo> arrFields)
    {
        boolean bReturned = false;
        // This cursor is closed here, unlike the paging cursors, which stay open between calls.
        Cursor cursor = App.DB.getEvent(lAutoID);
        
        if(cursor != null)
            bReturned = cursor.moveToFirst();
        
        // We succeeded so lets get the data
        if(bReturned == true)
        {
            bReturned = getEvent(cursor, arrFields);
        }

        if(cursor != null)
            cursor.close();        
        
        return bReturned;
    }

    // Fill the fields from the event record at the current cursor position
    // Returns true even if reading the record failed, so the sync goes on with the next one
    public boolean getEvent(Cursor cursor, ArrayList<FieldInfo> arrFields)
    {
        RecurringHelper recurring = new RecurringHelper();
        
        long lAutoID=0;
        String sWirelessID = null;
        String sContacts = null;
        String sContacts_phone = null;
        String sContacts_email = null;
        boolean bAdd = false; // True if this is a new record
        
        try
        {
            // Each stage number marks progress through the record, so a failure can be traced to a
            // stage. The stage is reset to 0 after the try block.
            Log.setLogStage(1);
            lAutoID = cursor.getLong(0);
            sWirelessID = cursor.getString(30);
            // A missing wireless ID marks the record as new. The generated ID is written back
            // after the fields are filled, so later syncs report the record as "update".
            if(sWirelessID == null || sWirelessID.length() == 0)
            {
                sWirelessID = Helper.generatePPPID();
                bAdd = true;
            }
            
            Log.setLogStage(2);
            String sTitle = cursor.getString(1);
            String sCategory = cursor.getString(21);
            // Column 21 is preferred, and column 2 is used only when column 21 is null or empty.
            if(sCategory == null || sCategory.length() == 0)
                sCategory = cursor.getString(2);

            // Get a string record with only those that are contacts separated by tabs
            Log.setLogStage(3);
            Record.Contact[] arrContact = Record.getLinkingInfo(cursor.getString(23), cursor.getString(22));
            // The contact strings stay null when there are no linked contacts. Names, phones and
            // emails are kept in parallel tab-separated lists, for example "A\tB" with phones
            // "p1\tp2".
            if(arrContact != null && arrContact.length > 0)
            {
                sContacts = "";
                sContacts_phone = "";
                sContacts_email = "";
                int iFields = arrContact.length;
                for(int iField = 0; iField < iFields; iField++)
                {
                    if(iField > 0)
                    {
                        sContacts += "\t";
                        sContacts_phone += "\t";
                        sContacts_email += "\t";
                    }
                
                    sContacts += arrContact[iField].sName;
                    sContacts_phone += arrContact[iField].sPhone;
                    sContacts_email += arrContact[iField].sEmail;
                }
            }
            
            Log.setLogStage(4);
            // A negative alarm time means no alarm, and the enabled flag below is sent as "0".
            long lAlarmTime = cursor.getLong(6);
            boolean bAllday = false;
            if(cursor.getLong(5)==1)
                bAllday=true;

            // Get the repeat information
            Log.setLogStage(5);
            RepeatInfo repeat = null;
            String sRRule = cursor.getString(11);
            if(sRRule != null && sRRule.length() > 0)
            {
                long lStartTimeUTC = cursor.getLong(3);
                String sRepeatDt = cursor.getString(12);
                String sRepeatExclude = cursor.getString(13);

                repeat = new RepeatInfo();
                repeat.parseRRule(sRRule, lStartTimeUTC, sRepeatDt, sRepeatExclude, bAllday);
                // If this is not repeating then set it to null
                if(repeat.m_iRepeat == 0)
                    repeat = null;
            }
            else
            {
                // A record without an RRule but with a parent ID gets repeat info holding only
                // m_sParentId. Every other repeat value stays at its default.
                String sParentId = cursor.getString(28);
                if(sParentId != null && sParentId.length() > 0)
                {
                    repeat = new RepeatInfo();
                    repeat.m_sParentId = sParentId;
                }
            }

            Log.setLogStage(6);
            int iFields = arrFields.size();
            for(int iField = 0; iField < iFields; iField++)
            {
                FieldInfo field = arrFields.get(iField);

                // Branch order matters: the type 6 and 7 checks come first, then fixed field IDs,
                // then the generic field types. A field whose ID is listed above is never sent
                // through its generic type branch, so field 5 always goes out as "1" or "0".
                if(field.m_iFieldType == 6)
                {
                    // If it is for the device only then send the autoID
                    if(field.m_iFlag == 1)
                        field.m_sData = Long.toString(lAutoID);
                    else // Otherwise send the wireless id
                        field.m_sData = sWirelessID;
                }
                // Tell whether this is a new record
                else if(field.m_iFieldType == 7)
                {
                    if(bAdd == true)
                        field.m_sData = "add";
                    else
                        field.m_sData = "update";
                }
                else if(field.m_lFieldID == 100001) // Alarm enabled flag
                {
                    if(lAlarmTime < 0)
                        field.m_sData = "0";
                    else
                        field.m_sData = "1";
                }
                else if(field.m_lFieldID == 5)
                {
                    // Field IDs below 100000 are used directly as cursor column indexes. IDs of
                    // 100000 and up are computed values with no column, which is why the type 0
                    // branch checks the range before reading.
                    if(cursor.getLong((int)field.m_lFieldID) == 1)
                        field.m_sData = "1";
                    else
                        field.m_sData = "0";
                }
                // The RRule is sent as separate repeat fields, the flag selects which one
                else if(field.m_lFieldID == 11)
                {
                    // With no repeat info, m_sData is not assigned here and keeps whatever it held
                    // before.
                    if(repeat != null)
                    {
                        switch(field.m_iFlag)
                        {
                            case 1:
                                field.m_sData = Integer.toString(repeat.m_iRepeat);
                                break;
                            case 2:
                                field.m_sData = Integer.toString(repeat.m_iInterval);
                                break;
                            case 3:
                                field.m_sData = Integer.toString(repeat.m_iDayMask);
                                break;
                            case 4:
                                field.m_sData = Integer.toString(repeat.m_iDayOfMonth);
                                break;
                            case 5:
                                field.m_sData = Integer.toString(repeat.m_iDayOccur);
                                break;
                            case 6:
                                field.m_sData = Integer.toString(repeat.m_iDayType);
                                break;
                            case 7:
                                // The month is sent one higher than stored, so 0 goes out as "1".
                                field.m_sData = Integer.toString(repeat.m_iMonth + 1);
                                break;
                            case 8:
                                field.m_sData = Integer.toString(repeat.m_iReptEndOpt);
                                break;
                            case 9:
                                field.m_sData = Integer.toString(repeat.m_iOccurs);
                                break;
                            case 10:
                                field.m_sData = repeat.m_sRepeatEnd;
                                break;
                            case 11:
                                field.m_sData = repeat.m_sRepeatExceptions;
                                break;
                            case 12:
                                field.m_sData = repeat.m_sOrigDate;
                                break;
                            case 13:
                                field.m_sData = repeat.m_sParentId;
                                break;
                            case 14:
                                field.m_sData = Integer.toString(repeat.m_iReptDayOpt);
                                break;
                        }
                    }
                }
                else if(field.m_lFieldID == 21)
                {
                    field.m_sData = normalizeCategoryForWifi(sCategory);
                }
                else if(field.m_lFieldID == 100004) // Category color
                {
                    field.m_sData = getCategoryColor(sCategory);
                }
                else if(field.m_lFieldID == 100005) // Category index
                {
                    field.m_sData = getCategoryIndex(sCategory);
                }
                else if(field.m_lFieldID == 100007) // Contact names
                {
                    field.m_sData = sContacts;
                }
                else if(field.m_lFieldID == 100008) // Contact phones
                {
                    field.m_sData = sContacts_phone;
                }
                else if(field.m_lFieldID == 100009) // Contact emails
                {
                    field.m_sData = sContacts_email;
                }
                else if(field.m_lFieldID == 13)
                {
                    // The stored exclusion dates are parsed and written out again through
                    // RecurringHelper rather than passed on raw.
                    recurring.parseRDate(cursor.getString((int)field.m_lFieldID));
                    field.m_sData = recurring.toRDate(true);
                }
                else if(field.m_lFieldID == 35)
                {
                    field.m_sData = cursor.getString((int)field.m_lFieldID);
                }
                else if(field.m_lFieldID == 100035) // Attachments
                {
                    field.m_sData = getAttachmentsJSON(2, lAutoID);
                }
                else if(field.m_iFieldType == 0)
                {
                    if(field.m_lFieldID < 100000)
                        field.m_sData = cursor.getString((int)field.m_lFieldID);
                }
                else if(field.m_iFieldType == 3)
                {
                    // Send the date from UTC, since we are sending back the UTC field
                    long lDate = cursor.getLong((int)field.m_lFieldID);
                    field.m_sData = Helper.ConvertDate(new Date(lDate),3,true);
                }
                else if(field.m_iFieldType == 4)
                {
                    // Send the time from UTC
                    long lDate = cursor.getLong((int)field.m_lFieldID);
                    // All-day start and end columns (3, 4, 20, 29) are first normalized by
                    // verifyUntimedDateInUTC. A result at 12:00 UTC is then moved to 0:00 the same
                    // day, for example 12:30 UTC becomes 0:30. Any other hour is left as is.
                    if(bAllday == true && (
                            field.m_lFieldID == 3 || field.m_lFieldID == 4 ||
                            field.m_lFieldID == 20 || field.m_lFieldID == 29))
                    {
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        calendar.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDate));
                        if(calendar.get(Calendar.HOUR_OF_DAY) == 12) // Untimed dates at 12:00 are sent as 0:00
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                        lDate = calendar.getTimeInMillis();
                    }
                    
                    field.m_sData = Helper.ConvertDate(new Date(lDate),4,true);
                }
                else if(field.m_iFieldType == 9)
                {
                    // Use our own date format
                    long lDate = cursor.getLong((int)field.m_lFieldID);
                    
                    field.m_sData = m_dtfmtCL.format(new Date(lDate));
                }
                else if(field.m_iFieldType == 11)
                {
                    field.m_sData = Long.toString(cursor.getLong((int)field.m_lFieldID));
                }
                else if(field.m_iFieldType == 10)
                {
                    field.m_sData = Long.toString(cursor.getLong((int)field.m_lFieldID));
                }
            }
            
            Log.setLogStage(7);
            if(bAdd == true)
            {
                // Save the newly generated wireless id with the record
                ContentValues values = new ContentValues();
                values.put("wirelessID", sWirelessID);
                // This runs only after every field is built, so an exception above leaves the
                // record without a saved wireless ID.
                App.DB.updateEvent(lAutoID, values);
            }
            
            Log.setLogStage(8);
            Log.d("PPPSync", "getNextEvent() returning " + sTitle);
        } 
        catch(Exception err)
        {
            Log.e("PPPSync", "getNextEvent() failed", err);
            Log.d("PPPSync", "Autoid: " + lAutoID + ", WirelessID: " + sWirelessID );
        }        
        Log.setLogStage(0);
        
        // Returns true even when the try block failed, so the paging loop keeps going. In that
        // case arrFields may hold a mix of this record's values and older ones, and a newly
        // generated wireless ID is not saved.
        return true;
    }

    
    // Get the next Event Record ID from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> arrFields)
    {
        // Offset 0 and count 0 mean no LIMIT, so all matching records are paged.
        return getNextEventId(bFirst, arrFields, 0, 0);
    }
    
    // Get the next Event Record ID from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> arrFields, int iOffset, int iCount)
    {
        boolean bReturned = false;
        // The calendar is in UTC so that setting the hour to 0 below means midnight UTC.
        Calendar dtStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        if(bFirst == true)
        {
            String strWhere = null;
            String[] strArgs = null;
            String strLimit = null;
            
            if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
            {
                strWhere = "modifiedHH>?";
                strArgs = new String[] {Long.toString(m_lLastSyncTime)};
            }
            
            if(iOffset > 0 || iCount > 0)
                strLimit = iOffset + "," + iCount;
            
            // Get only the fields we need to make up the ID record
            String[] arrFields_ID = {
                    "_id",
                    "modifiedHH",
                    "subject",
                    "startTimestampUTC",
                    "allDay",
                    "rrule",
                    "multiCategory"};
            
            // This shares m_cursorRecordsD with getNextEvent. Starting one pass replaces the
            // cursor used by the other, so the two cannot be interleaved.
            if(m_cursorRecordsD != null)
                m_cursorRecordsD.close();
            m_cursorRecordsD = App.DB.getEvents(arrFields_ID, 
                    strWhere, strArgs, "modifiedHH", strLimit);

            bReturned = m_cursorRecordsD.moveToFirst();
        }
        else
        {
            bReturned = m_cursorRecordsD.moveToNext();
        }
        
        // We succeeded so lets get the data
        if(bReturned)                 
        {
            // These column indexes follow the order of arrFields_ID above. Changing that list
            // means changing the indexes too.
            long lAutoID=m_cursorRecordsD.getLong(0);
            long lModifiedHH=m_cursorRecordsD.getLong(1);
            String sTitle=m_cursorRecordsD.getString(2);
            long lStartTimeUTC=m_cursorRecordsD.getLong(3);
            long lAllday=m_cursorRecordsD.getLong(4);
            String sRRule=m_cursorRecordsD.getString(5);
            String sCategory=m_cursorRecordsD.getString(6);
            
            // Adjust times if this is an all day or untimed event so it shows up on the correct day
            if(lAllday == 1)
            {
                dtStart.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartTimeUTC));
                dtStart.set(Calendar.HOUR_OF_DAY, 0);
                lStartTimeUTC = dtStart.getTimeInMillis();
            }
            
            // Get the repeat information
            RepeatInfo repeat = null;
            if(sRRule != null && sRRule.length() > 0)
            {
                repeat = new RepeatInfo();
                // Repeat dates and exclusions are not loaded by the ID query, so null is passed
                // for them. Only flags 1 and 10 are filled below.
                repeat.parseRRule(sRRule, lStartTimeUTC, null, null, lAllday == 1);
                // If this is not repeating then set it to null
                if(repeat.m_iRepeat == 0)
                    repeat = null;
            }

            int iFields = arrFields.size();
            for(int iField = 0; iField < iFields; iField++)
            {
                FieldInfo field = arrFields.get(iField);
                
                // In the ID pass the autoid is always sent regardless of m_iFlag, and the record
                // is always reported as "update". Synced autoids are not skipped here.
                if(field.m_iFieldType == 6)
                {
                    field.m_sData = Long.toString(lAutoID);
                }
                else if(field.m_iFieldType == 7)
                {
                    field.m_sData = "update";
                }
                else if(field.m_lFieldID == 8)
                {
                    // In the ID pass, field 8 carries modifiedHH in the yyyy-MM-dd HH:mm:ss
                    // format.
                    field.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
                }
                else if(field.m_lFieldID == 1)
                {
                    field.m_sData = sTitle;
                }
                else if(field.m_lFieldID == 3 && field.m_iFieldType == 3)
                {
                    field.m_sData = Helper.ConvertDate(new Date(lStartTimeUTC),3,true);
                }
                else if(field.m_lFieldID == 3 && field.m_iFieldType == 4)
                {
                    field.m_sData = Helper.ConvertDate(new Date(lStartTimeUTC),4,true);
                }
                else if(field.m_lFieldID == 5)
                {
                    if(lAllday == 1)
                        field.m_sData = "1";
                    else
                        field.m_sData = "0";
                }
                // The RRule is sent as separate repeat fields, the flag selects which one
                else if(field.m_lFieldID == 11)
                {
                    if(repeat != null)
                    {
                        switch(field.m_iFlag)
                        {
                            case 1:
                                field.m_sData = Integer.toString(repeat.m_iRepeat);
                                break;
                            case 10:
                                field.m_sData = repeat.m_sRepeatEnd;
                                break;
                        }
                    }
                }
                else if(field.m_lFieldID == 21)
                {
                    field.m_sData = normalizeCategoryForWifi(sCategory);
                }
            }
        }

        
        return bReturned;        
    }

    // Get the next ToDo from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> arrFields)
    {
        // Offset 0 and count 0 mean no LIMIT, so all matching records are paged.
        return getNextToDo(bFirst, arrFields, 0, 0);
    }
    
    // Get the next ToDo from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> arrFields, int iOffset, int iCount)
    {
        boolean bReturned = false;
        
        if(bFirst == true)
        {
            String strWhere = null;
            String[] strArgs = null;
            String strLimit = null;
            
            if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
            {
                strWhere = "modifiedHH>?";
                strArgs = new String[] {Long.toString(m_lLastSyncTime)};
            }
            
            if(iOffset > 0 || iCount > 0)
                strLimit = iOffset + "," + iCount;
            
            if(m_cursorRecordsT != null)
                m_cursorRecordsT.close();
            m_cursorRecordsT = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, 
                    strWhere, strArgs, "modifiedHH", strLimit);

            bReturned = m_cursorRecordsT.moveToFirst();
        }
        else
            bReturned = m_cursorRecordsT.moveToNext();

        if(m_cursorRecordsT != null)
            updateDisplay(9, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());
        
        // Skip the records that were already synced
        while(bReturned)
        {
            long lAutoID = m_cursorRecordsT.getLong(0);
            
            if(m_mapSyncedAutoidT.containsKey(lAutoID) == false)
                break;
            
            bReturned = m_cursorRecordsT.moveToNext();
        }
        
        // We succeeded so lets get the data
        if(bReturned)                 
            bReturned = getToDo(m_cursorRecordsT, arrFields);
        
        return bReturned;        
    }
    
    // Get the specified ToDo from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getToDo(long lAutoID, ArrayList<FieldInfo> arrFields)
    {
        boolean bReturned = false;
        Cursor cursor = App.DB.getTask(lAutoID);
        if(cursor != null)
            bReturned = cursor.moveToFirst();
        
        // We succeeded so lets get the data
        if(bReturned == true)                 
            bReturned = getToDo(cursor, arrFields);
        
        if(cursor != null)
            cursor.close();        
        
        return bReturned;
    }
        
    // Fill the fields from the ToDo record at the current cursor position
    // Always returns true
    public boolean getToDo(Cursor cursor, ArrayList<FieldInfo> arrFields)
    {
        Calendar dtCalendar = Calendar.getInstance();
        dtCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Lets get the data already
        long lAutoID=cursor.getLong(0);

        // Get the wireless ID if there is one, or make one
        boolean bAdd = false;
        // Column 17 holds the to-do's wireless ID, and an empty value is treated like a missing
        // one.
        String sWirelessID = cursor.getString(17);

        if(sWirelessID == null || sWirelessID.length() == 0)
        {
            sWirelessID = Helper.generatePPPID();
            bAdd = true;
        }                        
        
        String sTitle=cursor.getString(1);
        
        String sCategory = cursor.getString(9);
        if(sCategory == null || sCategory.length() == 0)
            sCategory = cursor.getString(2);
        
        long lComplete=cursor.getLong(8);
        
        boolean bDueDate=false;
        long lDueDate=cursor.getLong(4);
        if(lDueDate>0)
            bDueDate=true;

        // Get a string record with only those that are contacts separated by commas
        Record.Contact[] arrContact = Record.getLinkingInfo(cursor.getString(16), cursor.getString(15));
        String sContacts = null;
        String sContacts_phone = null;
        String sContacts_email = null;
        // To-do contact lists are comma-separated, while event contact lists use tabs.
        if(arrContact != null && arrContact.length > 0)
        {
            sContacts = "";
            sContacts_phone = "";
            sContacts_email = "";
            int iFields = arrContact.length;
            for(int iField = 0; iField < iFields; iField++)
            {
                if(iField > 0)
                {
                    sContacts += ",";
                    sContacts_phone += ",";
                    sContacts_email += ",";
                }
            
                sContacts += arrContact[iField].sName;
                sContacts_phone += arrContact[iField].sPhone;
                sContacts_email += arrContact[iField].sEmail;
            }
        }
        
        int iFields = arrFields.size();
        for(int iField = 0; iField < iFields; iField++)
        {
            FieldInfo field = arrFields.get(iField);
            
            if(field.m_iFieldType == 6 && field.m_iFlag == 1)
                field.m_sData = Long.toString(lAutoID);
            else if(field.m_iFieldType == 6)
                field.m_sData = sWirelessID;
            // Tell whether this is a new record
            else if(field.m_iFieldType == 7)
            {
                if(bAdd == true)
                    field.m_sData = "add";
                else
                    field.m_sData = "update";
            }
            else if(field.m_lFieldID == 100001)
            {
                // Write out "1" or "0" to indicate an alarm
                if(lComplete <= 0)
                    field.m_sData = "0";
                else
                    field.m_sData = "1";
            }
            else if(field.m_lFieldID == 100002)
            {
                // Write out "1" or "0" to indicate has due date
                if(bDueDate == false)
                    field.m_sData = "0";
                else
                    field.m_sData = "1";
            }
            else if(field.m_lFieldID == 100003)
            {
                // Every to-do gets the same value here, the highest priority allowed.
                field.m_sData = Integer.toString(Tasks.getMaxPriority());
            }                        
            else if(field.m_lFieldID == 8)
            {
                // Only send the due date if there is one
                long lDateTimeUTC = cursor.getLong((int)field.m_lFieldID);
                // A due date of 0 or less means none, and m_sData is left unassigned.
                if(lDateTimeUTC > 0)
                {
                    if(field.m_iFieldType == 4)
                        field.m_sData = Helper.ConvertDate(new Date(lDateTimeUTC),4,false);
                    else if(field.m_iFieldType == 3)
                        field.m_sData = Helper.ConvertDate(new Date(lDateTimeUTC),3,false);
                }
            }                        
            else if(field.m_lFieldID == 9)
            {
                field.m_sData = normalizeCategoryForWifi(sCategory);
            }
            else if(field.m_lFieldID == 100004) // Category color
            {
                field.m_sData = getCategoryColor(sCategory);
            }
            else if(field.m_lFieldID == 100005) // Category index
            {
                field.m_sData = getCategoryIndex(sCategory);
            }
            else if(field.m_lFieldID == 100007) // Contact names
            {
                field.m_sData = sContacts;
            }
            else if(field.m_lFieldID == 100008) // Contact phones
            {
                field.m_sData = sContacts_phone;
            }
            else if(field.m_lFieldID == 100009) // Contact emails
            {
                field.m_sData = sContacts_email;
            }
            // These are all saved as UTC date fields so make sure they have the time to 0:00 and send them in UTC
            else if(field.m_lFieldID == 4 ||
                     field.m_lFieldID == 13 ||
                     field.m_lFieldID == 22)
            {
                // Change 12:00 to 0:00 so only the date is used
                dtCalendar.setTimeInMillis(cursor.getLong((int)field.m_lFieldID));
                if(dtCalendar.get(Calendar.HOUR_OF_DAY) == 12)
                    dtCalendar.set(Calendar.HOUR_OF_DAY, 0);
                
                if(field.m_iFieldType == 3)
                    field.m_sData = Helper.ConvertDate(dtCalendar,3);
                else if(field.m_iFieldType == 4)
                    field.m_sData = Helper.ConvertDate(dtCalendar,4);
            }
            else if(field.m_lFieldID == 100035) // Attachments
            {
                field.m_sData = getAttachmentsJSON(3, lAutoID);
            }
            else if(field.m_iFieldType == 11)
                field.m_sData = Integer.toString(cursor.getInt((int)field.m_lFieldID));
            else if(field.m_iFieldType == 0)
            {
                if(field.m_lFieldID < 100000)
                    field.m_sData = cursor.getString((int)field.m_lFieldID);
            }
            else if(field.m_iFieldType == 3)
            {
                // Send the date from UTC
                long lDate = cursor.getLong((int)field.m_lFieldID);
                field.m_sData = Helper.ConvertDate(new Date(lDate),3,false);
            }
            else if(field.m_iFieldType == 4)
            {
                // Send the time from UTC
                long lTime = cursor.getLong((int)field.m_lFieldID);
                field.m_sData = Helper.ConvertDate(new Date(lTime),4,false);
            }
            else if(field.m_iFieldType == 9)
            {
                // Use our own date format
                long lDate = cursor.getLong((int)field.m_lFieldID);
                
                field.m_sData = m_dtfmtCL.format(new Date(lDate));
            }
        }
        
        if(bAdd == true)
        {
            // Save the newly generated wireless id with the record
            ContentValues values = new ContentValues();
            values.put("wirelessID", sWirelessID);
            App.DB.updateTask(lAutoID, values);
        }

        Log.d("PPPSync", "getNextToDo() returning " + sTitle);
    
        // There is no try/catch here, so unlike getEvent, an exception reaches the caller.
        return true;
    }

    
    // Get the next ToDo Record ID from the database to be sent in the next packet
    // Returns true if there is data returned and false if there is none
    public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> arrFields)
    {
        // Offset 0 and count 0 mean no LIMIT, so all matching records are paged.
        return getNextToDoId(bFirst, arrFields, 0, 0);
    }
    
}
