package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class PPPSync
{
	/**
	 * 0 means no previous sync, which makes the next-record queries return every row.
	 */
	protected long		m_lLastSyncTime				= 0;
	private boolean		m_bRereadHH					= false;
	
	private boolean		DEBUG_SEND_ALL_PACKETS		= false;
	
	/**
	 * Keys are local autoids already sent in this session. The next-record methods skip them, so
	 * these maps must be set before those are called.
	 */
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidH	= null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidO	= null;
	private Cursor								m_cursorRecordsM	= null;
	private Cursor								m_cursorRecordsH	= null;
	private Cursor								m_cursorRecordsO	= null;
	private ClxSimpleDateFormat 				m_dtfmtCL 			= new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	ArrayList<Deals.DealStageInfo>				m_listStages		= null;

	public boolean getNextMemoId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
	{
	    return getNextMemoId(bStart, listFields, 0, 0);
	}
	
	public boolean getNextMemoId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields, int iLimitOffset,
	                             int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			// Incremental read: only rows changed after the last sync are picked. With no previous
			// sync (0) or a forced reread, every row is read.
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			String[] saFields = new String[]{"_id", "modifiedHH", "note", "multiCategory"};
			m_cursorRecordsM = App.DB.getMemos(saFields, sSelection, saWhereArgs, "modifiedHH", sLimit);
            // The cursor is kept in a field so later calls with bStart false continue from it. The
            // first call must pass bStart true. An empty result returns false.
            bRet = m_cursorRecordsM.moveToFirst();
		}
		else
			bRet = m_cursorRecordsM.moveToNext();
		
		if(bRet)
		{
			long lAutoid = m_cursorRecordsM.getLong(0);
			long lModifiedHH = m_cursorRecordsM.getLong(1);
			String sNote = m_cursorRecordsM.getString(2);
			String sCategory = m_cursorRecordsM.getString(3);
			
			// Trim the description if needed
			if(sNote != null && sNote.length() > 20)
				sNote = sNote.substring(0, 20);
			
			// Fill in all fields of the packet (6 = record id, 7 = operation)
			for(int i=0; i<listFields.size(); i++)
			{
				PPPSync.FieldInfo field = (PPPSync.FieldInfo)listFields.get(i);
				
				// Types 6 and 7 are tested before field IDs, so the record ID and operation never
				// come from the ID-based mapping.
				if(field.m_iFieldType == 6)
					field.m_sData = Long.toString(lAutoid);
				else if(field.m_iFieldType == 7)
					field.m_sData = "update";
				else if(field.m_lFieldID == 7L)
					field.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if(field.m_lFieldID == 3L)
					field.m_sData = sNote;
				else if(field.m_lFieldID == 4L)
					field.m_sData = normalizeCategoryForWifi(sCategory);
			}
		}
		return bRet;
	}

	public boolean getHistory(long lHistory, ArrayList<PPPSync.FieldInfo> listFields)
	{
		boolean bRet = false;
		// This overload opens and closes its own cursor. The Cursor overload leaves closing to its
		// caller.
		Cursor cursorRecords = History.getRecord(lHistory);
		
		if(cursorRecords != null)
			bRet = cursorRecords.moveToFirst();
		
		if(bRet)
			bRet = getHistory(cursorRecords, listFields);
			
		if(cursorRecords != null)
			cursorRecords.close();
		
		return bRet;
	}
	
	/**
	 * Given a properly positioned cursor add the history record to the packet.
	 */
	public boolean getHistory(Cursor cursorRecords, ArrayList<PPPSync.FieldInfo> listFields)
	{
		Calendar dateCal  = Calendar.getInstance();
		TimeZone myTimeZone = TimeZone.getTimeZone("UTC");
	    dateCal.setTimeZone(myTimeZone);

		long lHistoryId = cursorRecords.getLong(0);
		String sGuid = cursorRecords.getString(1);
		
		// If there is no GUID then generate one and save it to the database
		int nNewRecord = 0;
		// A record with no GUID is new to the other side. It gets a fresh PPP ID and operation
		// "add". The ID is written back only after all fields are filled, so the next sync finds
		// it and sends "update" with the same ID.
		if(sGuid == null || sGuid.length() == 0)
		{
			nNewRecord = 1;
			sGuid = Helper.generatePPPID();
		}
		
		// Get the category
		String sCategory = cursorRecords.getString(3);
		// An empty category in column 3 falls back to column 2.
		if(sCategory == null || sCategory.length() == 0)
			sCategory = cursorRecords.getString(2);
		
		// Linked Records
		String sLinkedName = cursorRecords.getString(12);
		String sLinkedId = cursorRecords.getString(13);
		String sLinkedNames = null;
		String sLinkedPhones = null;
		String sLinkedEmails = null;
		
		Record.Contact[] contactarrayLinked = Record.getLinkingInfo(sLinkedId, sLinkedName);
		if(contactarrayLinked != null && contactarrayLinked.length > 0)
		{
			sLinkedNames = "";  
			sLinkedPhones = "";
			sLinkedEmails = "";
			for(int i=0; i<contactarrayLinked.length; i++)
			{
				// Names, phones and emails are joined by comma in contact order, so the three
				// lists stay aligned by position. With no linked contacts all three stay null.
				if(i > 0) 
				{
					sLinkedNames += ",";
					sLinkedPhones += ",";
					sLinkedEmails += ",";
				}
				
				sLinkedNames += contactarrayLinked[i].sName;
				sLinkedPhones += contactarrayLinked[i].sPhone;
				sLinkedEmails += contactarrayLinked[i].sEmail;
			}
		}
		
		// Fill in all fields of the packet
		String sNote = cursorRecords.getString(9);
		for(int i=0; i<listFields.size(); i++)
		{
			PPPSync.FieldInfo field = (PPPSync.FieldInfo)listFields.get(i);
			
			if(field.m_iFieldType == 6)
			{
				// Flag 1 asks for the local row ID. Any other flag gets the PPP GUID.
				if(field.m_iFlag == 1) // Local (android) ID
					field.m_sData = Long.toString(lHistoryId);
				else // PPP ID
					field.m_sData = sGuid;
			}
			else if(field.m_iFieldType == 7)
			{
				if(nNewRecord == 1)
					field.m_sData = "add";
				else
					field.m_sData = "update";
			}
			else if(field.m_lFieldID == 3L)
				field.m_sData = normalizeCategoryForWifi(sCategory);
			else if(field.m_lFieldID == 100004L)
				field.m_sData = getCategoryColor(sCategory);
			else if(field.m_lFieldID == 100005L)
				field.m_sData = getCategoryIndex(sCategory);

			// Attached To
			else if(field.m_lFieldID == 100007L)
				field.m_sData = sLinkedNames;
			else if(field.m_lFieldID == 100008L)
				field.m_sData = sLinkedPhones;
			else if(field.m_lFieldID == 100009L)
				field.m_sData = sLinkedEmails;
			
			// Attachments
			else if(field.m_lFieldID == 100035L)
			{
				field.m_sData = getAttachmentsJSON(7, lHistoryId);
			}

			// Read the other information directly from the database
			else if(field.m_iFieldType == 11)
			{
				// Type 11 reads the column at index m_lFieldID as an int and sends it as decimal
				// text.
				field.m_sData = Integer.toString(cursorRecords.getInt((int)field.m_lFieldID));
			}
			else if(field.m_iFieldType == 0)
			{
				// For plain fields the field ID doubles as the cursor column index. IDs from
				// 100000 up are computed fields handled above. An unhandled one leaves m_sData as
				// it was.
				if(field.m_lFieldID < 100000L)
					field.m_sData = cursorRecords.getString((int)field.m_lFieldID);
				
				// Oversized values are only logged and are still sent in full.
				if(field.m_sData != null && field.m_sData.length() > 50000)
					Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sNote + ")");
			}
			else if(field.m_iFieldType == 9)
			{
				// Convert epoch time to the PPP date format
				field.m_sData = m_dtfmtCL.format(new Date(cursorRecords.getLong((int)field.m_lFieldID)));
			}
		}
		
		// If this is a new record then save the wifi id to the database
		if(nNewRecord == 1)
		{
			// This runs after the packet is filled, so the packet already carries the same GUID
			// that is stored here.
			ContentValues values = new ContentValues();
			
			values.put("wirelessID", sGuid);
			History.update(lHistoryId, values);
		}
		Log.d("PPPSync", "getHistory() returning " + sNote);
		return true;
	}
	
    public boolean getNextHistoryId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
    {
        return getNextHistoryId(bStart, listFields, 0, 0);
    }
	
	public boolean getNextHistoryId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields,
	                                int iLimitOffset, int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}

			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			// This reads only the columns needed to list IDs. It never generates a GUID, so the
			// operation is always "update".
			String[] saFields = new String[]{"_id", "modifiedHH", "subject", "timeStamp", "type", "multiCategory"};
			m_cursorRecordsH = History.getHistory(saFields, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsH.moveToFirst();
		}
		else
			bRet = m_cursorRecordsH.moveToNext();
		
		if(bRet)
		{
			long lAutoid = m_cursorRecordsH.getLong(0);
			long lModifiedHH = m_cursorRecordsH.getLong(1);
			String sSubject = m_cursorRecordsH.getString(2);
			long lTimestamp = m_cursorRecordsH.getLong(3);
			int nType = m_cursorRecordsH.getInt(4);
			String sCategory = m_cursorRecordsH.getString(5);
			
			// Fill in all fields of the packet
			for(int i=0; i<listFields.size(); i++)
			{
				PPPSync.FieldInfo field = (PPPSync.FieldInfo)listFields.get(i);
				if(field.m_iFieldType == 6)
					field.m_sData = Long.toString(lAutoid);
				else if(field.m_iFieldType == 7)
					field.m_sData = "update";
				else if(field.m_lFieldID == 5L)
					field.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if(field.m_lFieldID == 9L)
					field.m_sData = sSubject;
				else if(field.m_lFieldID == 6L)
					field.m_sData = m_dtfmtCL.format(new Date(lTimestamp));
				else if(field.m_lFieldID == 11L)
					field.m_sData = Integer.toString(nType);
				else if(field.m_lFieldID == 3L)
					field.m_sData = normalizeCategoryForWifi(sCategory);
			}
		}
		
		return bRet;
	}
	
    public boolean getNextHistory(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
    {
        return getNextHistory(bStart, listFields, 0, 0);
    }
    
	public boolean getNextHistory(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields, int iLimitOffset,
	                              int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			m_cursorRecordsH = History.getHistory(History.Fields.FIELDS_ALL, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsH.moveToFirst();
		}
		else
			bRet = m_cursorRecordsH.moveToNext();
		
		// Display progress
		if(m_cursorRecordsH != null)
		    updateDisplay(11, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());

		// Skip records that were already synced
        while(bRet == true)
        {
            long lRecordId = m_cursorRecordsH.getLong(0);
            if(m_mapSyncedAutoidH.containsKey(lRecordId) == false)
                break;

            bRet = m_cursorRecordsH.moveToNext();
        }

		// If we have a record
		if(bRet == true)
		{
		    bRet = getHistory(m_cursorRecordsH, listFields);
		}
		return bRet;
	}
	
    public boolean getNextOpportunity(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
    {
        return getNextOpportunity(bStart, listFields, 0, 0);
    }
    
	public boolean getNextOpportunity(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields,
	        int iLimitOffset, int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			m_cursorRecordsO = App.DB.getDeals(Deals.Fields.FIELDS_ALL, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsO.moveToFirst();
		}
		else
			bRet = m_cursorRecordsO.moveToNext();
		
		// Display progress
		if(m_cursorRecordsO != null)
		{
		    updateDisplay(11, m_cursorRecordsO.getPosition(), 
		                m_cursorRecordsO.getCount());
		}
		// Skip records that were already synced
        while(bRet == true)
        {
            long lRecordId = m_cursorRecordsO.getLong(0);
            if(m_mapSyncedAutoidO.containsKey(lRecordId) == false)
                break;

            bRet = m_cursorRecordsO.moveToNext();
        }

		// If we have a record
		if(bRet == true)
		{
		    bRet = getOpportunity(m_cursorRecordsO, listFields);
		}
		return bRet;
	}
	
	public boolean getOpportunity(long lOpportunity, ArrayList<PPPSync.FieldInfo> listFields)
	{
		boolean bRet = false;
		Cursor cursorRecords = App.DB.getDeal(lOpportunity);
		
		if(cursorRecords != null)
			bRet = cursorRecords.moveToFirst();
			
		if(bRet)
			bRet = getOpportunity(cursorRecords, listFields);
			
		if(cursorRecords != null)
			cursorRecords.close();
		
		return bRet;
	}
    
    /**
     * Given a properly positioned cursor add the Opportunity to the packet.
     */
    public boolean getOpportunity(Cursor cursorRecords, ArrayList<PPPSync.FieldInfo> listFields)
    {
        long lOpportunityId = cursorRecords.getLong(0);
        String sGuid = cursorRecords.getString(15);
        
        // If there is no GUID then generate one and save it to the database
        int nNewRecord = 0;
        // Same rule as for history: a missing GUID in column 15 makes this an "add", and the new
        // ID is saved to wirelessID below.
        if(sGuid == null || sGuid.length() == 0)
        {
            nNewRecord = 1;
            sGuid = Helper.generatePPPID();
        }
        
        // Get the category
        String sName = cursorRecords.getString(1);
        String sCategory = cursorRecords.getString(8);
        if(sCategory == null || sCategory.length() == 0)
            sCategory = cursorRecords.getString(2);
        
        // Linked Records
        String sLinkedName = cursorRecords.getString(13);
        String sLinkedId = cursorRecords.getString(14);
        String sLinkedNames = null;
        String sLinkedPhones = null;
        String sLinkedEmails = null;
        
        Record.Contact[] contactarrayLinked = Record.getLinkingInfo(sLinkedId, sLinkedName);
        if(contactarrayLinked != null && contactarrayLinked.length > 0)
        {
            sLinkedNames = "";  
            sLinkedPhones = "";
            sLinkedEmails = "";
            for(int i=0; i<contactarrayLinked.length; i++)
            {
                // Multiple values are TAB delimited rather than comma delimited
                if(i > 0) 
                {
                    // Opportunity link lists use tabs, while history uses commas. Two contacts
                    // give "Ann\tBob", with phones and emails in the same order. A null part is
                    // appended as the text "null".
                    sLinkedNames += "\t";
                    sLinkedPhones += "\t";
                    sLinkedEmails += "\t";
                }
                
                sLinkedNames += contactarrayLinked[i].sName;
                sLinkedPhones += contactarrayLinked[i].sPhone;
                sLinkedEmails += contactarrayLinked[i].sEmail;
            }
        }
        
        // Fill in all fields of the packet
        for(int i=0; i<listFields.size(); i++)
        {
            PPPSync.FieldInfo field = (PPPSync.FieldInfo)listFields.get(i);
            
            if(field.m_iFieldType == 6)
            {
                if(field.m_iFlag == 1) // Local (android) ID
                    field.m_sData = Long.toString(lOpportunityId);
                else // PPP ID
                    field.m_sData = sGuid;
            }
            else if(field.m_iFieldType == 7)
            {
                if(nNewRecord == 1)
                    field.m_sData = "add";
                else
                    field.m_sData = "update";
            }
            else if(field.m_lFieldID == 8L)
                field.m_sData = normalizeCategoryForWifi(sCategory);
            else if(field.m_lFieldID == 100004L)
                field.m_sData = getCategoryColor(sCategory);
            else if(field.m_lFieldID == 100005L)
                field.m_sData = getCategoryIndex(sCategory);

            // Attachments
            else if(field.m_lFieldID == 100035L)
            {
                field.m_sData = getAttachmentsJSON(9, lOpportunityId);
            }
            
            // Attached To
            else if(field.m_lFieldID == 100007L)
                field.m_sData = sLinkedNames;
            else if(field.m_lFieldID == 100008L)
                field.m_sData = sLinkedPhones;
            else if(field.m_lFieldID == 100009L)
                field.m_sData = sLinkedEmails;
            
            else if(field.m_lFieldID == 37L)
            {
                // Stages are loaded once and cached for the life of this instance, so later calls
                // reuse the same list.
                if(m_listStages == null)
                    m_listStages = Deals.getStages(getContext());

                // Column 37 holds the stage and column 9 holds the status. Field 37 is built from
                // both and is not read as a plain column.
                long lStageId = cursorRecords.getLong(37);
                long lStatusId = cursorRecords.getLong(9);
                field.m_sData = "";

                // Status: 1 = open, 2 = inactive, 3 = closed won, 4 = closed lost
                for(Deals.DealStageInfo info : m_listStages)
                {
                    // Only status 1 (open) is looked up by stage. Statuses 2, 3 and 4 take the
                    // first pass through the loop and break, so they depend on m_listStages
                    // holding at least one entry. With an empty list the field stays "" whatever
                    // the status. An open deal whose stage matches no entry also stays "".
                    if(lStatusId == 1L && info != null && info.Stage == lStageId)
                    {
                        field.m_sData = info.Name;

                        break;
                    }
                    
                    if(lStatusId == 3L)
                    {
                        field.m_sData = "ClosedWon";
                        break;
                    }
                    else if(lStatusId == 4L)
                    {
                        field.m_sData = "ClosedLost";
                        break;
                    }
                    else if(lStatusId == 2L)
                    {
                        field.m_sData = "Inactive";
                        break;
                    }
                    
                }
            }
            
            // Read the other information directly from the database
            else if(field.m_iFieldType == 0)
            {
                if(field.m_lFieldID < 100000L)
                    field.m_sData = cursorRecords.getString((int)field.m_lFieldID);
                
                if(field.m_sData != null && field.m_sData.length() > 50000)
                    Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sName + ")");
            }
            else if(field.m_iFieldType == 9)
            {
                // Convert epoch time to the PPP date format
                field.m_sData = m_dtfmtCL.format(new Date(cursorRecords.getLong((int)field.m_lFieldID)));
            }
        }
        
        // If this is a new record then save the wifi id to the database
        if(nNewRecord == 1)
        {
            ContentValues values = new ContentValues();
            
            values.put("wirelessID", sGuid);
            // Stores the generated ID so the next sync sends this deal as an "update".
            App.DB.updateDeal(lOpportunityId, values);
        }
        Log.d("PPPSync", "getNextOpportunity() returning " + sName);
        return true;
    }

	
	public boolean getNextOpportunityId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
	{
	    return getNextOpportunityId(bStart, listFields, 0, 0);
	}
	
	public boolean getNextOpportunityId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields, 
            int iLimitOffset, int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}

            // Set the limit for this query
            if(iLimitOffset > 0 || iLimitRows > 0)
                sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
            
			// The ID list reads the opportunity "note" column, cut to 20 characters below like
			// memos.
			String[] saFields = new String[]{"_id", "modifiedHH", "note", "multiCategory"};
			m_cursorRecordsO = App.DB.getDeals(saFields, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsO.moveToFirst();
		}
		else
			bRet = m_cursorRecordsO.moveToNext();
		
		if(bRet)
		{
			long lAutoid = m_cursorRecordsO.getLong(0);
			long lModifiedHH = m_cursorRecordsO.getLong(1);
			String sNote = m_cursorRecordsO.getString(2);
			String sCategory = m_cursorRecordsO.getString(3);
			
			// Trim the description if needed
			if(sNote != null && sNote.length() > 20)
				sNote = sNote.substring(0, 20);
			
			// Fill in all fields of the packet
			for(int i=0; i<listFields.size(); i++)
			{
				PPPSync.FieldInfo field = (PPPSync.FieldInfo)listFields.get(i);
				if(field.m_iFieldType == 6)
					field.m_sData = Long.toString(lAutoid);
				else if(field.m_iFieldType == 7)
					field.m_sData = "update";
				else if(field.m_lFieldID == 16L)
					field.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if(field.m_lFieldID == 5L)
					field.m_sData = sNote;
				else if(field.m_lFieldID == 8L)
					field.m_sData = normalizeCategoryForWifi(sCategory);
			}	
		}
		
		return bRet;
	}
	
}
