package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class PPPSync {
    protected long m_lLastSyncTime = 0;                  //The time of the last sync
    private boolean m_bRereadHH = false;                 //If true we will re-read all records without examining modifiedHH
    private boolean DEBUG_SEND_ALL_PACKETS = false;      //DEBUG code. Send all packets, not just those after the lastmodified date
    /**
     * Autoids already sent in this sync; it is read by getNextEvent, so it must be set before that
     * is called.
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    
    private Cursor m_cursorRecordsD = null;              //For D (download) records
    
    private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public boolean getNextEvent(boolean bRequery, ArrayList<FieldInfo> arrRequestedFields) {
        return getNextEvent(bRequery, arrRequestedFields, 0, 0);
    }
    
    /**
     * Retrieve an Event from the phone and populate the arrRequestedFields fields with values from that event
     * @param bRequery Supply true the first time your function is called and false for any subsequent calls
     * @param arrRequestedFields An ArrayList of FieldInfo data structures which are setup by the client 
     * @param lOffset The row offset from which to start, useful for paging or chunking
     * @param lAmount The number of records to return, useful for paging or chunking
     * @return True if a record was found and false if no record was found
     */
    public boolean getNextEvent(boolean bRequery, ArrayList<FieldInfo> arrRequestedFields, int lOffset, int lAmount) {
        boolean bRet = false;
        
        //The first time we are called we do nothing but retrieve the first row in the DB.
        //Each subsequent call will load the next row
        if(bRequery) {
            String sCursorWhere = null;
            String [] listSelectionArgs = null;
            
            //Only read records modified since the last sync unless all records should be sent or re-read
            if( !DEBUG_SEND_ALL_PACKETS && m_lLastSyncTime > 0 && 
                m_bRereadHH == false
              ) {
                sCursorWhere = "modifiedHH>?";
                listSelectionArgs = new String[] {Long.toString(m_lLastSyncTime)};
            } 
            
            // Rows come in order of modifiedHH, oldest change first, so pages taken with offset
            // and amount follow the same order.
            String sOrder = "modifiedHH";
            String sLimit = null;
            // Both values go into one "offset,amount" string, e.g. offset 20 and amount 10 give
            // "20,10"; when both are 0 no limit is passed.
            if(lOffset > 0 || lAmount > 0) sLimit = lOffset + "," + lAmount;
            m_cursorRecordsD = App.DB.getEvents(Events.Fields.FIELDS_ALL, sCursorWhere, listSelectionArgs, sOrder, sLimit);
            bRet = m_cursorRecordsD.moveToFirst();
        } else {
            // A call with bRequery false relies on the cursor opened by an earlier call with
            // bRequery true.
            bRet = m_cursorRecordsD.moveToNext();
        }
        
        // Progress is reported for the row reached before already-synced rows are skipped.
        if(m_cursorRecordsD!= null) updateDisplay(8, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());   
        
        //Do not return any records that have been previously synced to the PPP 
        while(bRet) {
            long lAutoid = m_cursorRecordsD.getLong(0);
            if(m_mapSyncedAutoidD.containsKey(lAutoid)) bRet = m_cursorRecordsD.moveToNext();
            else                                     break;
        }
        
        //Populate our client with the data from the DB in the format the client requested
        if(bRet) bRet = getEvent(m_cursorRecordsD, arrRequestedFields);
        
        return bRet;
    }
    
    /**
     * Retrieve an Event from the phone and populate the arrRequestedFields fields with values from that event
     * @param lAutoid The autoid of the record to retrieve
     * @param arrRequestedFields An ArrayList of FieldInfo data structures which are setup by the client 
     * @return True if a record was found and false if no record was found
     */
    public boolean getEvent(long lAutoid, ArrayList<FieldInfo> arrRequestedFields) {
        boolean bRet = false;
        // The cursor is closed on every path; a missing row returns false without touching the
        // requested fields.
        Cursor cursor = App.DB.getEvent(lAutoid);
        
        if(cursor != null) bRet = cursor.moveToFirst();
        if(bRet)           bRet = getEvent(cursor, arrRequestedFields);
        if(cursor != null) cursor.close();
        
        return bRet;
    }
    

    
    /**
     * Populate the arrRequestedFields fields with values from the event at the cursor's current row
     * @param cursor A cursor positioned on the event row
     * @param arrRequestedFields An ArrayList of FieldInfo data structures which are setup by the client 
     * @return Always returns true, useful for easy loops as the caller will get the return true/false from getNextEvent above in their calling loop
     */
    public boolean getEvent(Cursor cursor, ArrayList<FieldInfo> arrRequestedFields) {
        RecurringHelper rheperEvent = new RecurringHelper();
        // One UTC calendar is reused for every all-day date field of this event.
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean bRet = false;

        //Keep track of where we are so we can dump out useful debugging information in case of failure
        String sWirelessID = null;
        long   lAutoid = 0;
        try {
            // Each stage marks how far this event got, so a failure log shows where it stopped;
            // the stage is reset to 0 after success and after failure alike.
            Log.setLogStage(1);
            lAutoid = cursor.getLong(0);
            sWirelessID = cursor.getString(30);
            
            //This code forces an event that does not have a WirelessID to get one; the event is then sent as an add
            int iOpType = 0;
            // A null or empty WirelessID gets a new one, and the event is reported as an add
            // instead of an update.
            if(sWirelessID == null || sWirelessID.length() == 0) {
                sWirelessID = Helper.generatePPPID();
                iOpType = 1;
            }
            Log.setLogStage(2);
            String sTitle = cursor.getString(1);
            String sCategory = cursor.getString(21);
            // Column 21 is the preferred category; column 2 is used only when column 21 is null or
            // empty.
            if(sCategory == null || sCategory.length() == 0) sCategory = cursor.getString(2); 
            Log.setLogStage(3);
            Record.Contact[] arrContactLink = Record.getLinkingInfo( cursor.getString(23), 
                                                                     cursor.getString(22));
            
            //Convert the linking info to '\t' delimited strings
            String sLinkingName = null;
            String sLinkingEmail = null;
            String sLinkingPhone = null;
            // With no linked contacts the three strings stay null; with contacts they are joined
            // by tabs, e.g. two names give "name1\tname2", and the email and phone strings keep
            // the same positions.
            if(arrContactLink != null && arrContactLink.length > 0) {
                sLinkingName  = "";
                sLinkingEmail = "";
                sLinkingPhone = "";
                for (int i = 0, j = arrContactLink.length; i < j; i++) {
                    if(i > 0) {   //add '\t' delimiter between rows
                        sLinkingName  += "\t";
                        sLinkingEmail += "\t";
                        sLinkingPhone += "\t";
                    }
                    sLinkingName  += arrContactLink[i].sName;
                    sLinkingEmail += arrContactLink[i].sEmail;
                    sLinkingPhone += arrContactLink[i].sPhone;
                }
            }
            
            Log.setLogStage(4);
            long lRepeatType = cursor.getLong(6);
            boolean bAllDayEvent = (cursor.getLong(5) == 1);        //should we treat this as an all day event-style or date-time style?
            
            Log.setLogStage(5);
            String sRRule = cursor.getString(11);
            RepeatInfo riRepeat = null;
            if(sRRule != null && sRRule.length() > 0) {
                long lStartDate = cursor.getLong(3);
                String sRDate = cursor.getString(12);
                String sExDate = cursor.getString(13);  
                riRepeat = new RepeatInfo();
                riRepeat.parseRRule(sRRule, lStartDate, sRDate, sExDate, bAllDayEvent);
                // A rule that parses to m_iRepeat 0 counts as not recurring, so recurrence fields
                // are left untouched.
                if(riRepeat.m_iRepeat == 0) riRepeat = null;
            } else {
                // Without an rrule, a row that names an original WirelessID gets a RepeatInfo that
                // carries only the parent id; the other recurrence flags then send that object's
                // default values.
                String sOriginalWirelessId = cursor.getString(28);
                if(sOriginalWirelessId != null && sOriginalWirelessId.length() > 0) {
                    riRepeat = new RepeatInfo();
                    riRepeat.m_sParentId = sOriginalWirelessId;
                }
            }
            
            //Loop through all the FieldInfo's that the caller is interested in and populate those fields
            Log.setLogStage(6);
            int lRequestedFields = arrRequestedFields.size();
            for(int i = 0; i < lRequestedFields; i++) {
                FieldInfo field = arrRequestedFields.get(i);
                // Field type is tested before field ID, so types 6 and 7 win whatever m_lFieldID
                // they carry.
                if(field.m_iFieldType == 6) {
                    //Record id: flag 1 asks for the autoid, otherwise the WirelessID
                    if(field.m_iFlag == 1) {
                        field.m_sData = Long.toString(lAutoid); 
                    } else {
                        field.m_sData = sWirelessID; 
                    }
                } else if(field.m_iFieldType == 7) {
                    //Operation type
                    if(iOpType == 1) field.m_sData = "add";
                    else             field.m_sData = "update";
                } else if(field.m_lFieldID == 100001) {
                    // The alarm flag comes from the sign of column 6: negative sends "0", zero or
                    // above sends "1".
                    if(lRepeatType < 0) {
                        field.m_sData = "0";     //for 100001 (hasAlarm)  
                    } else {
                        field.m_sData = "1";     //for 100001 (hasAlarm)  
                    }
                } else if(field.m_lFieldID == 5) {
                    // Only a stored 1 sends "1"; every other value, including 0 and -1, sends "0".
                    if(cursor.getLong((int)field.m_lFieldID) == 1) field.m_sData = "1";
                    else                                              field.m_sData = "0";
                } else if(field.m_lFieldID == 11) {
                    //Recurrence values are taken from the parsed rrule
                    if(riRepeat != null) {
                        switch(field.m_iFlag) {
                        case 1:
                            field.m_sData = Integer.toString(riRepeat.m_iRepeat);
                            break;
                            
                        case 2:
                            field.m_sData = Integer.toString(riRepeat.m_iInterval);
                            break;
                            
                        case 3:
                            field.m_sData = Integer.toString(riRepeat.m_iDayMask);
                            break;
                            
                        case 4:
                            field.m_sData = Integer.toString(riRepeat.m_iDayOfMonth);
                            break;
                            
                        case 5:
                            field.m_sData = Integer.toString(riRepeat.m_iDayOccur);
                            break;
                            
                        case 6:
                            field.m_sData = Integer.toString(riRepeat.m_iDayType);
                            break;

                        case 7:
                            // The value sent is m_iMonth plus one, e.g. 0 goes out as "1".
                            field.m_sData = Integer.toString(riRepeat.m_iMonth + 1);
                            break;
                            
                        case 8:
                            field.m_sData = Integer.toString(riRepeat.m_iReptEndOpt);
                            break;
                            
                        case 9:
                            field.m_sData = Integer.toString(riRepeat.m_iOccurs);
                            break;
                            
                        case 10:
                            field.m_sData = riRepeat.m_sRepeatEnd;
                            break;
                            
                        case 11:
                            field.m_sData = riRepeat.m_sRepeatExceptions;
                            break;
                            
                        case 12:
                            field.m_sData = riRepeat.m_sOrigDate;
                            break;
                            
                        case 13:
                            field.m_sData = riRepeat.m_sParentId;
                            break;
                            
                        case 14:
                            field.m_sData = Integer.toString(riRepeat.m_iReptDayOpt);
                            break;
                            
                        default:
                            break;
                        }
                    }
                } else if(field.m_lFieldID == 21) {
                    field.m_sData = normalizeCategoryForWifi(sCategory);
                } else if(field.m_lFieldID == 100004) {
                    field.m_sData = getCategoryColor(sCategory);
                } else if(field.m_lFieldID == 100005) {
                    field.m_sData = getCategoryIndex(sCategory);
                } else if(field.m_lFieldID == 100007) {
                    field.m_sData = sLinkingName;
                } else if(field.m_lFieldID == 100008) {
                    field.m_sData = sLinkingPhone;
                } else if(field.m_lFieldID == 100009) {
                    field.m_sData = sLinkingEmail;
                } else if(field.m_lFieldID == 13) {
                    // The same helper is reused for every RDATE field; each call parses the column
                    // again before formatting.
                    rheperEvent.parseRDate(cursor.getString((int)field.m_lFieldID));
                    field.m_sData = rheperEvent.toRDate(true);
                } else if(field.m_lFieldID == 35) {
                    field.m_sData = cursor.getString((int)field.m_lFieldID);
                } else if(field.m_lFieldID == 100035) {
                    String sJson = getAttachmentsJSON(2, lAutoid);
                    field.m_sData = sJson; 
                } else if(field.m_iFieldType != 0) {
                    //We are looking up a date or numeric field so we must convert it to the format we need
                    if(field.m_iFieldType == 3) {
                        long lMillis = cursor.getLong((int)field.m_lFieldID);
                        field.m_sData = Helper.ConvertDate(new Date(lMillis), 3, true);
                    } else if(field.m_iFieldType == 4) {
                        long lMillis = cursor.getLong((int)field.m_lFieldID);

                        //For all day events these date fields are converted to a UTC date at midnight
                        if(bAllDayEvent == true && ( 
                            field.m_lFieldID == 3  ||
                            field.m_lFieldID == 4  ||
                            field.m_lFieldID == 20 ||
                            field.m_lFieldID == 29
                           )) {
                            lMillis = Utility.verifyUntimedDateInUTC(lMillis);
                            calUTC.setTimeInMillis(lMillis);
                            // Only a UTC hour of exactly 12 is pulled back to 0, so a date held at
                            // 12:00 UTC goes out as 00:00 UTC on the same day; any other hour
                            // passes through unchanged.
                            if(calUTC.get(Calendar.HOUR_OF_DAY) == 12) calUTC.set(Calendar.HOUR_OF_DAY, 0);
                            lMillis = calUTC.getTimeInMillis();
                        }
                        
                        field.m_sData = Helper.ConvertDate(new Date(lMillis), 4, true);
                        
                    //Type 9 is an iso style date
                    } else if(field.m_iFieldType == 9) {
                        field.m_sData = m_dtfmtCL.format(new Date(cursor.getLong((int)field.m_lFieldID)));
                    } else if(field.m_iFieldType == 11) {
                        field.m_sData = Long.toString(cursor.getLong((int)field.m_lFieldID));
                    } else if(field.m_iFieldType == 10) {
                        field.m_sData = Long.toString(cursor.getLong((int)field.m_lFieldID));
                    }
                } else {
                    //Plain text column
                    if(field.m_lFieldID < 100000) {
                        field.m_sData = cursor.getString((int)field.m_lFieldID);
                    }
                    if(field.m_sData != null && field.m_sData.length() > 50000) {
                        Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sTitle + ")");
                    }
                }
            }
            
            Log.setLogStage(7);
            
            //If our type was insert then store the new wirelessID on the event
            if(iOpType == 1) {
                ContentValues cvValues = new ContentValues();
                cvValues.put("wirelessID", sWirelessID);      //Store this new WirelessID
                App.DB.updateEvent(lAutoid, cvValues);
            }

            Log.setLogStage(8);
            Log.d("PPPSync", "getNextEvent() returning " + sTitle);
            bRet = true;
        } catch (Exception e) {
            Log.e("PPPSync", "getNextEvent() failed" , e);
            Log.d("PPPSync", "Autoid: " + lAutoid + ", WirelessID: " + sWirelessID);
            // Fields filled before the exception keep their new values and the rest keep whatever
            // they held, so the caller gets a partly updated list with no error signal; the
            // generated WirelessID is not stored either.
            bRet = true; //We return true (continue) so an error only affects this event
        }
        
        Log.setLogStage(0);

        return bRet;
    }
    
    public boolean getNextEventId(boolean bRequery, ArrayList<FieldInfo> arrRequestedFields) {
        return getNextEventId(bRequery, arrRequestedFields, 0, 0);
    }
    
}
