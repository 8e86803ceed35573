package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class PPPSync {
    // The time the last record synced (i.e. only get records that changed after this time)
    protected long m_lLastSyncTime = Long.valueOf(0);
    
    // If true then all records are read instead of only those modified since the last sync
    private boolean m_bRereadHH = false;
    
    // If true then records are read regardless of the last sync time
    private boolean DEBUG_SEND_ALL_PACKETS = false;
    
	// IDs of records that have already been synced
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	
	// Records used by the iterator functions
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;
    private Cursor m_cursorRecordsM = null;
    
    // Date and time format used for modified timestamps
    private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   
    /**
     * Get the date, time and repeat information for a calendar event and prepare
     * it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     * @return true if an event was found
     */
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		// These will also be set if this is a repeating event
		long       lModifiedTimeMS  = 0;
		String     sSubject         = null;
		long       lEventTimeMS     = 0;
		boolean    bAllDayEvent     = false;
		String     sRRule           = null;
		String     sCategory        = null;
	
		// The recurrence information if there is one
		RepeatInfo repeat = null;
	
		Calendar calendarEvent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// Calculate SQL offset and record limit
		String sLimit = null;
		// The limit string uses the SQL "offset,count" form. For example, iOffset 20 and
		// iRecordLimit 10 give "20,10": skip 20 rows and return up to 10. When both are 0 the
		// string stays null and every matching row is returned.
		if( iOffset > 0 || iRecordLimit > 0 )
			sLimit = iOffset + "," + iRecordLimit; 
		
		if( bFirst == true ) {
			// Only get the records modified since the last sync
			String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			// The comparison is strictly greater, so a record whose modifiedHH equals
			// m_lLastSyncTime is not read again. A last sync time of 0 means no filter, so every
			// record is read.
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
            final String[] projection = { 
           		"_id",
           		"modifiedHH",
           		"subject",
           		"startTimestampUTC",
           		"allDay",
           		"rrule",
           		"multiCategory",
            };
            // Rows are ordered by modifiedHH ascending, so records come back oldest change first.
            // The cursor is kept in m_cursorRecordsD so later calls with bFirst false can continue
            // from it; a call with bFirst false must therefore follow one with bFirst true.
            m_cursorRecordsD = App.DB.getEvents(projection, sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            if( m_cursorRecordsD.moveToFirst() == false )
            	return false;
		} else {
			// Move to the next record if there is one
			if( m_cursorRecordsD.moveToNext() == false  )
				return false;
		}

		// Column indexes follow the order of the projection above: 0 _id, 1 modifiedHH, 2 subject,
		// 3 startTimestampUTC, 4 allDay, 5 rrule, 6 multiCategory. Reordering the projection
		// requires changing these indexes too.
		long lEventID = m_cursorRecordsD.getLong(0);
		lModifiedTimeMS = m_cursorRecordsD.getLong(1);
		sSubject = m_cursorRecordsD.getString(2);
		lEventTimeMS = m_cursorRecordsD.getLong(3);
		bAllDayEvent = m_cursorRecordsD.getLong(4) == 1;
		sRRule = m_cursorRecordsD.getString(5);
		sCategory = m_cursorRecordsD.getString(6);

		// All-day events are sent as midnight UTC
		if( bAllDayEvent == true ) {
            // Only the hour is cleared, in the UTC calendar. For example, 12:00 UTC becomes 00:00
            // UTC on the same day, while minutes and seconds are kept as they are.
            lEventTimeMS = Utility.verifyUntimedDateInUTC(lEventTimeMS);
			calendarEvent.setTimeInMillis(lEventTimeMS);
			calendarEvent.set(Calendar.HOUR_OF_DAY, 0);
			lEventTimeMS = calendarEvent.getTimeInMillis();
		}
		
		// Create the repeat information
		if( sRRule != null && sRRule.length() > 0 ) {
			repeat = new RepeatInfo();
			repeat.parseRRule(sRRule, lEventTimeMS, null, null, bAllDayEvent);

			// A parsed rule with a repeat type of 0 is treated as not repeating. Field 11 is then
			// left untouched.
			if( repeat.m_iRepeat == 0 )
				repeat = null;
		}

	    // Get the data for each field as a string
	    for( int i=0; i<m_allFields.size(); i++ ) {
	        FieldInfo field = m_allFields.get(i);
	        
	        // Field type is tested before field ID. A field of type 6 or 7 always gets the ID or
	        // "update" whatever its field ID is.
	        if( field.m_iFieldType == 6 ) {
	        	field.m_sData = Long.toString(lEventID);

	        // Modified type
	        } else if( field.m_iFieldType == 7 ) {
	        	field.m_sData = "update";

	        // Modified Datetime
	        } else if( field.m_lFieldID == 8 )
	        	field.m_sData = m_dtfmtCL.format(new Date(lModifiedTimeMS));
	        else if( field.m_lFieldID == 1 )
	        	field.m_sData = sSubject;
	        else if( field.m_lFieldID == 3 && 
	        		 field.m_iFieldType == 3 ) {
	        	String sDate = Helper.ConvertDate(new Date(lEventTimeMS), 3, true);
	        	field.m_sData = sDate;
	        } else if( field.m_lFieldID == 3 && 
		            	 	 field.m_iFieldType == 4 ) {
	            String sDate = Helper.ConvertDate(new Date(lEventTimeMS), 4, true);
        		field.m_sData = sDate;        		
	        } else if( field.m_lFieldID == 5 ) {
	        	if( bAllDayEvent == true )
	        		field.m_sData = "1"; // 1 for All Day, 0 for Timed
        		else
	        		field.m_sData = "0"; // 1 for All Day, 0 for Timed
	        } else if( field.m_lFieldID == 11 ) {
	        	// Send the repeat type or the repeat end
	        	if( repeat != null ) {
		            // Flag 1 asks for the repeat type and flag 10 asks for the repeat end. Any
		            // other flag leaves the field as it is.
		            switch( field.m_iFlag ) {
		            case 1:
		            	field.m_sData = Integer.toString(repeat.m_iRepeat);
		                break;
		            case 10:
		            	field.m_sData = repeat.m_sRepeatEnd;
		                break;
		            default:
		        		break;
		            }
	        	}
			} else if( field.m_lFieldID == 21 ) {
	    		field.m_sData = normalizeCategoryForWifi(sCategory);
	        } 

	        // All other fields are left as they are
	    }
	    
	    return true;
    }
    
    /**
     * Get the information for the next ToDo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> m_allFields) {
    	return getNextToDo(bFirst, m_allFields, 0, 0);
    }
    
    /**
     * Get the information for the next ToDo that has not been synced yet and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		boolean bFound;
		if( bFirst == true ) {
			// Only get the records modified since the last sync
	        String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
    		// Calculate SQL offset and record limit
			String sLimit = null;
			if( iOffset > 0 || iRecordLimit > 0 )
				sLimit = iOffset + "," + iRecordLimit;

			m_cursorRecordsT = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, 
					sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            bFound = m_cursorRecordsT.moveToFirst();
		} else {
			// Move to the next record if there is one
			bFound = m_cursorRecordsT.moveToNext();
		}

		// Progress is reported before already-synced records are skipped. The position shown is
		// the one the cursor had before the skip loop.
		if( m_cursorRecordsT != null )
			updateDisplay(9, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());
		
		// Advance through the records to get to one that has not been synced yet
		while( bFound == true ) {
			long lAutoID = m_cursorRecordsT.getLong(0);
			
			// Auto IDs present in m_mapSyncedAutoidT are skipped. When every remaining row is in
			// the map, the method returns false.
			if( m_mapSyncedAutoidT.containsKey(lAutoID) == false )
				break;
			
			bFound = m_cursorRecordsT.moveToNext();
		}
        
		if( bFound == true )
			return getToDo(m_cursorRecordsT, m_allFields);
		else
			return false;
    }
    
    /**
     * Get the specified ToDo
     * @param lEventId ID of the task
     * @param m_allFields An array of all the fields we will need to create a packet.
     * @return true if the ToDo was found and getToDo() was successful
     */
    public boolean getToDo(long lEventId, ArrayList<FieldInfo> m_allFields) {
		// This method opens the cursor itself and closes it again on every path. It returns false
		// when no task has this ID.
		Cursor cursor = App.DB.getTask(lEventId);
		boolean bReturn = false;
		
		if( cursor != null )
			bReturn = cursor.moveToFirst();
		
    	if( bReturn == true ) 
    		bReturn = getToDo(cursor, m_allFields);
    	
    	if( cursor != null )
    		cursor.close();
    	
    	return bReturn;
    }
    
    /**
     * Get the information for ToDo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param cursor Cursor positioned on the task
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getToDo(Cursor cursor, ArrayList<FieldInfo> m_allFields) {
        Calendar calendarTask = Calendar.getInstance();
        // Setting the zone to UTC makes the HOUR_OF_DAY check further down compare in UTC.
        calendarTask.setTimeZone(TimeZone.getTimeZone("UTC"));
        
		long lTaskID = cursor.getLong(0);
		String sWirelessID = cursor.getString(17);
	    
	    // If the wirelessID wasn't found get a new one
		boolean bNewWirelessID = false;
	    // A missing or empty wireless ID marks the task as new. It is then sent as "add" instead
	    // of "update", and the new ID is saved once the fields are filled.
	    if( sWirelessID == null || sWirelessID.length() == 0 ) {
	    	// Give the task a new wireless ID
	    	sWirelessID = Helper.generatePPPID();
	    	bNewWirelessID = true;
	    }
		
		String sSubject = cursor.getString(1);
		String sCategory = cursor.getString(9);
		// When column 9 has no category, the category from column 2 is used instead.
		if( sCategory == null || sCategory.length() == 0 )
			sCategory = cursor.getString(2);
		String sOwnerNames   = null;
		String sOwnerPhones  = null;
		String sOwnerEmails  = null;
		Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(16), cursor.getString(15));
		// Without linked contacts the three owner strings stay null. With them, each string lists
		// one entry per contact, separated by tabs. For example, two contacts give "name1\tname2".
		if( contacts != null && contacts.length > 0 ) {
			sOwnerNames   = "";
			sOwnerPhones  = "";
			sOwnerEmails  = "";

			// Concatenate common fields to a list separated by a tab
			int iContactsSize = contacts.length;
			for( int iRow=0; iRow<iContactsSize; iRow++ ) {
				if( iRow > 0 ) {
					sOwnerNames   += "\t";
					sOwnerPhones  += "\t";
					sOwnerEmails  += "\t";
				}
				sOwnerNames     += contacts[iRow].sName;
				sOwnerPhones    += contacts[iRow].sPhone;
				sOwnerEmails    += contacts[iRow].sEmail;
			}
		}
	
	    // Get the data for each field as a string
	    for( int i=0; i<m_allFields.size(); i++ ) {
	        FieldInfo field = m_allFields.get(i);
	        
	        if( field.m_iFieldType == 6 ) {
	        	// Flag 1 asks for the local row ID. Any other flag asks for the wireless ID.
	        	if( field.m_iFlag == 1 )
	        		field.m_sData = Long.toString(lTaskID);
	        	else 
	        		field.m_sData = sWirelessID;
	        } else if( field.m_iFieldType == 7 ) {
	        	if( bNewWirelessID == true )
	        		field.m_sData = "add";
	        	else
	        		field.m_sData = "update";
	        } else if( field.m_lFieldID == 100001 ) {
	        	// Both flag fields read column 8. Any positive value becomes "1", and zero or a
	        	// negative value becomes "0".
	        	long lFlagged = cursor.getLong(8);
	        	if( lFlagged <= 0 )
	        		field.m_sData = "0";
	        	else
	        		field.m_sData = "1";
	        } else if( field.m_lFieldID == 100002 ) {
	        	long lFlagged = cursor.getLong(8);
	        	if( lFlagged <= 0 )
	        		field.m_sData = "0";
	        	else
	        		field.m_sData = "1";
	        } else if( field.m_lFieldID == 100003 ) {
	        	field.m_sData = Integer.toString(Tasks.getMaxPriority());
	        } else if( field.m_lFieldID == 8 ) {
	        	// For IDs below 100000 the field ID doubles as the cursor column index. When the
	        	// value is 0 or less, m_sData keeps whatever it held before.
	        	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	    		
	    		if( lFieldLong > 0 ) {
		        	if( field.m_iFieldType == 4 )
		        		field.m_sData = Helper.ConvertDate(new Date(lFieldLong), 4, false);
		        	else if( field.m_iFieldType == 3 )
		        		field.m_sData = Helper.ConvertDate(new Date(lFieldLong), 3, false);
	    		}
	        } else if( field.m_lFieldID == 9 ) {
	        	field.m_sData = normalizeCategoryForWifi(sCategory);
	        } else if( field.m_lFieldID == 100004 ) {
	        	field.m_sData = getCategoryColor(sCategory);
	        } else if( field.m_lFieldID == 100005 ) {
	        	field.m_sData = getCategoryIndex(sCategory);
	        } else if( field.m_lFieldID == 100007 )
	        	field.m_sData = sOwnerNames;
	        else if( field.m_lFieldID == 100008 )
	        	field.m_sData = sOwnerPhones;
	        else if( field.m_lFieldID == 100009 )
	        	field.m_sData = sOwnerEmails;
	        else if( field.m_lFieldID == 4 ||
	        		field.m_lFieldID == 13 || 
	        		field.m_lFieldID == 22 ) 
	        {	        	
	        	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	    		
	        	// Untimed dates are stored at 12:00, send them at 00:00
	        	calendarTask.setTimeInMillis(lFieldLong);
				// Only an hour of exactly 12 in UTC is moved, and the minutes are kept. For
				// example, 12:30 UTC becomes 00:30, while 13:00 is sent unchanged.
				if( calendarTask.get(Calendar.HOUR_OF_DAY) == 12 )
				{
					calendarTask.set(Calendar.HOUR_OF_DAY, 0);
				}
        	
	        	if( field.m_iFieldType == 3 )
	        		field.m_sData = Helper.ConvertDate(calendarTask, 3);
	        	else if( field.m_iFieldType == 4 )
	        		field.m_sData = Helper.ConvertDate(calendarTask, 4);	
	        } 
	        else if( field.m_lFieldID == 100035 ) {
	        	field.m_sData = getAttachmentsJSON(3, lTaskID);
	        }
	        
	        // All other values can be pulled from the cursor
	        else if( field.m_iFieldType == 11 ) {
				// This branch and the ones after it read the cursor column whose index equals the
				// field ID. IDs of 100000 and above are values built here and are never cursor
				// columns.
				int iFieldInt = cursor.getInt((int)field.m_lFieldID);
				field.m_sData = Integer.toString(iFieldInt);
		    } else if( field.m_iFieldType == 0 ) {
		    	if( field.m_lFieldID < 100000 )
		    		field.m_sData = cursor.getString((int)field.m_lFieldID);
		        
		        // Large values are only logged; they are sent in full.
		        if( field.m_sData != null && field.m_sData.length() > 50000 )
		        	Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sSubject + ")");
		    } else if( field.m_iFieldType == 3 ) {
		    	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	        	field.m_sData = Helper.ConvertDate(new Date(lFieldLong), 3, false);
		    } else if( field.m_iFieldType == 4 ) {
		    	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	        	field.m_sData = Helper.ConvertDate(new Date(lFieldLong), 4, false);
	        } else if( field.m_iFieldType == 9 ) {
	        	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	        	field.m_sData = m_dtfmtCL.format(new Date(lFieldLong));
	        }

	        // All other fields are left as they are
	    }
	    
	    // If we include a new record then we need to update the wirelessID 
	    if( bNewWirelessID == true ) {
			// The ID is written back only after all fields are filled. Later syncs then find it
			// and send "update".
			ContentValues cvValues = new ContentValues();
			cvValues.put("wirelessID", sWirelessID);
			App.DB.updateTask(lTaskID, cvValues);
	    }
	    
	    Log.d("PPPSync", "getNextToDo() returning " + sSubject);
	    
	    return true;
    }
    
    /**
     * Get the ID, modified time, subject, start date and category of the next task
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> m_allFields) {
    	return getNextToDoId(bFirst, m_allFields, 0, 0);
    }

    /**
     * Get the ID, modified time, subject, start date and category of the next task
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		long       lModifiedTimeMS  = 0;
		String     sSubject         = null;
		long       lTaskTimeMS      = 0;
		String     sCategory        = null;
	
		Calendar calendarTask = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
	    // Calculate SQL offset and record limit
		String sLimit = null;
		if( iOffset > 0 || iRecordLimit > 0 )
			sLimit = iOffset + "," + iRecordLimit; 

	    if( bFirst == true ) {
			// Only get the records modified since the last sync
	    	String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
            final String[] projection = { 
           		"_id",
           		"modifiedHH",
           		"subject",
           		"startTimestamp",
           		"multiCategory",
            };
            // Column indexes below follow this projection: 0 _id, 1 modifiedHH, 2 subject, 3
            // startTimestamp, 4 multiCategory.
            m_cursorRecordsT = App.DB.getTasks(projection, sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            if( m_cursorRecordsT.moveToFirst() == false ) {
            	return false;
            }
		} else {
			// Move to the next record if there is one
			if( m_cursorRecordsT.moveToNext() == false  )
				return false;
		}

		long lTaskAutoID = m_cursorRecordsT.getLong(0);
		lModifiedTimeMS = m_cursorRecordsT.getLong(1);
		sSubject = m_cursorRecordsT.getString(2);
		lTaskTimeMS = m_cursorRecordsT.getLong(3);
		sCategory = m_cursorRecordsT.getString(4);

		// Send the start date as midnight UTC
		calendarTask.setTimeInMillis(Utility.verifyUntimedDateInUTC(lTaskTimeMS));
		calendarTask.set(Calendar.HOUR_OF_DAY, 0);
		lTaskTimeMS = calendarTask.getTimeInMillis();

        // Get the data for each field as a string
        for( int i=0; i<m_allFields.size(); i++ ) {
            FieldInfo field = m_allFields.get(i);

        	if( field.m_iFieldType == 6 )
	        	field.m_sData = Long.toString(lTaskAutoID);
	        else if( field.m_iFieldType == 7 )
	        	field.m_sData = "update";
	        else if( field.m_lFieldID == 18 )
	        	field.m_sData = m_dtfmtCL.format(new Date(lModifiedTimeMS));
	        else if( field.m_lFieldID == 1 )
	        	field.m_sData = sSubject;
	        else if( field.m_lFieldID == 4 && 
	        	 	 field.m_iFieldType == 3 ) {
	        	field.m_sData = Helper.ConvertDate(new Date(lTaskTimeMS), 3, true);
	        } else if( field.m_lFieldID == 4 && 
		            	 	 field.m_iFieldType == 4 ) {
        		field.m_sData = Helper.ConvertDate(new Date(lTaskTimeMS), 4, true);        		
	        } else if( field.m_lFieldID == 9 )
	        	field.m_sData = normalizeCategoryForWifi(sCategory);
	        // All other fields are left as they are
        }
	    
	    return true;
    }
    
    /**
     * Get the information for the next Memo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> m_allFields) {
     	return getNextMemo(bFirst, m_allFields, 0, 0);
    }
    
    /**
     * Get the information for the next Memo that has not been synced yet and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		boolean bFound;
		if( bFirst == true ) {
			// Only get the records modified since the last sync
	        String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
    		// Calculate SQL offset and record limit
			String sLimit = null;
			if( iOffset > 0 || iRecordLimit > 0 )
				sLimit = iOffset + "," + iRecordLimit;

			m_cursorRecordsM = App.DB.getMemos(Memos.Fields.FIELDS_ALL, 
					sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            bFound = m_cursorRecordsM.moveToFirst();
		} else {
			// Move to the next record if there is one
			bFound = m_cursorRecordsM.moveToNext();
		}
		
		// Progress is reported before already-synced memos are skipped.
		if( m_cursorRecordsM != null )
			updateDisplay(10, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());
		
		// Advance through the records to get to one that has not been synced yet
		while( bFound == true )
		{
			long lAutoID = m_cursorRecordsM.getLong(0);
			
			// Auto IDs present in m_mapSyncedAutoidM are skipped. When every remaining row is in
			// the map, the method returns false.
			if( m_mapSyncedAutoidM.containsKey(lAutoID) == false )
				break;
			
			bFound = m_cursorRecordsM.moveToNext();
		}		
		
        if( bFound == true )
        	return getMemo(m_cursorRecordsM, m_allFields);
        else
            return false;
	}

    /**
     * Get a memo
     * @param lEventId ID of the memo
     * @param m_allFields An array of all the fields we will need to create a packet.
     * @return true if memo found else false
     */
    public boolean getMemo(long lEventId, ArrayList<FieldInfo> m_allFields) {
		// This method opens the cursor itself and closes it again on every path. It returns false
		// when no memo has this ID.
		Cursor cursor = App.DB.getMemo(lEventId);
		boolean bReturn = false;
		
		if( cursor != null )
			bReturn = cursor.moveToFirst();
		
    	if( bReturn == true ) 
    		bReturn = getMemo(cursor, m_allFields);
    	
    	if( cursor != null )
    		cursor.close();
    	
    	return bReturn;
    }
    
    /**
     * Get the information for Memo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param cursor for memo
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getMemo(Cursor cursor, ArrayList<FieldInfo> m_allFields) {
		long lMemoID = cursor.getLong(0);
		String sWirelessID = cursor.getString(6);
	    
	    // If the wirelessID wasn't found get a new one
	    boolean bNewWirelessID = false;
	    if( sWirelessID == null || sWirelessID.length() == 0 ) {
	    	// Give the memo a new wireless ID
	    	sWirelessID = Helper.generatePPPID();
	    	bNewWirelessID = true;
	    }
		
		// Subject is only used for logging, so shorten it
		String sSubject = cursor.getString(3);
		// For example, a 50-character subject becomes its first 40 characters plus "...", which is
		// 43 characters in total.
		if( sSubject != null && sSubject.length() > 40 )
			sSubject = sSubject.substring(0, 40) + "...";
		
		String sCategory = cursor.getString(4);
		// When column 4 has no category, the category from column 2 is used instead.
		if( sCategory == null || sCategory.length() == 0 )
			sCategory = cursor.getString(2);
	    
		String sOwnerNames   = null;
		String sOwnerPhones  = null;
		String sOwnerEmails  = null;
		Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(11), cursor.getString(10));
		if( contacts != null && contacts.length > 0 ) {
			sOwnerNames   = "";
			sOwnerPhones  = "";
			sOwnerEmails  = "";

			// Concatenate common fields to a list separated by a tab
			int iContactsSize = contacts.length;
			for( int iRow=0; iRow<iContactsSize; iRow++ ) {
				if( iRow > 0 ) {
					sOwnerNames    += "\t";
					sOwnerPhones   += "\t";
					sOwnerEmails   += "\t";
				}
				sOwnerNames    += contacts[iRow].sName;
				sOwnerPhones   += contacts[iRow].sPhone;
				sOwnerEmails   += contacts[iRow].sEmail;
			}
		}
	
	    // Get the data for each field as a string
	    for( int i=0; i<m_allFields.size(); i++ ) {
	        FieldInfo field = m_allFields.get(i);
	        
	        if( field.m_iFieldType == 6 ) {
	        	if( field.m_iFlag == 1 )
	        		field.m_sData = Long.toString(lMemoID);
	        	else 
	        		field.m_sData = sWirelessID;
	        } else if( field.m_iFieldType == 7 ) {
	        	if( bNewWirelessID == true )
	        		field.m_sData = "add";
	        	else
	        		field.m_sData = "update";
	        } else if( field.m_lFieldID == 4 )
	        	field.m_sData = normalizeCategoryForWifi(sCategory);
	        else if( field.m_lFieldID == 100004 )
	        	field.m_sData = getCategoryColor(sCategory);
	        else if( field.m_lFieldID == 100005 )
	        	field.m_sData = getCategoryIndex(sCategory);
	        else if( field.m_lFieldID == 100035 )
	        	field.m_sData = getAttachmentsJSON(4, lMemoID);
	        else if( field.m_lFieldID == 100007 )
	        	field.m_sData = sOwnerNames;
	        else if( field.m_lFieldID == 100008 )
	        	field.m_sData = sOwnerPhones;
	        else if( field.m_lFieldID == 100009 )
	        	field.m_sData = sOwnerEmails;
	        
	        // All other values can be pulled from the cursor
		    else if( field.m_iFieldType == 0 ) 
		    {
		    	// Only IDs below 100000 are read from the cursor. A text field with a higher ID
		    	// keeps the value it already had.
		    	if( field.m_lFieldID < 100000 )
		    		field.m_sData = cursor.getString((int)field.m_lFieldID);
		        
		        if( field.m_sData != null && field.m_sData.length() > 50000 )
		        	Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sSubject + ")");
		    } else if( field.m_iFieldType == 9 ) {
		    	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
		    	field.m_sData = m_dtfmtCL.format(new Date(lFieldLong));
		    }
	        
	        // All other fields are left as they are
	    }
	    
	    // If we include a new record then we need to update the wirelessID 
	    if( bNewWirelessID == true ) {
			ContentValues cvValues = new ContentValues();
			// Column 0 is the memo's _id, the same value as lMemoID. The new wireless ID is saved
			// so later syncs send "update".
			long lCategoryID = cursor.getLong(0);
			cvValues.put("wirelessID", sWirelessID);
			App.DB.updateMemo(lCategoryID, cvValues);
	    }
	    
	    Log.d("PPPSync", "getNextMemo() returning " + sSubject);
	    
	    return true;
    }
    
}
