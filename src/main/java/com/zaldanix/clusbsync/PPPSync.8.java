package com.zaldanix.clusbsync;

import android.database.Cursor;

import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds PPP sync packets from the records in the database.
 *
 * The mechanism for making the packets works as follows:
 *	- A request for the first record of a type indicates a new set of records needs to be
 *	  fetched from the database and a new packet is started.
 *	- MakeRecord() calls add the records to the packet.
 *  - When MakeRecord() returns false the packet is full, so it is finished and a new packet
 *    is started with the header rows before the record is added again.
 *  - Once no more records are found the last packet is finished.
 */
public class PPPSync 
{
	
	/**
	 * When this is true, every contact is read again instead of only those modified since the last
	 * sync.
	 */
	private boolean DEBUG_SEND_ALL_PACKETS = false;

	/**
	 * This pattern formats the modified time sent in the contact id fields.
	 */
	private ClxSimpleDateFormat  m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// Host service that builds the packets
	private ClxPPPHostService m_cHost = null;

	// Last sync time, records modified after this time are synced
	protected long m_lLastSyncTime = 0;
	
	// Set this to true to cause all of the records to be re-read from the handheld
	private boolean m_bRereadHH = false;

	// These maps hold the definitions of the fields sent in the header of each record type
	private Hashtable<String, PPPSync.FieldInfo> m_cHeaderMapA = null;
	private Hashtable<String, PPPSync.FieldInfo> m_cHeaderMapD = null;
	private Hashtable<String, PPPSync.FieldInfo> m_cHeaderMapT = null;
	private Hashtable<String, PPPSync.FieldInfo> m_cHeaderMapM = null;
	private Hashtable<String, PPPSync.FieldInfo> m_cHeaderMapH = null;
	/**
	 * These keys are contact autoids already sent during this sync. Only their presence is
	 * checked.
	 */
	private Hashtable<Long, Boolean>             m_mapSyncedAutoidA = null;
	
	/**
	 * The header row is built on the first packet and repeated at the start of every later packet
	 * of the same type.
	 */
	private String m_sHeaderRow = null;
	
	// Query to the contacts table
	private Cursor m_cursorRecordsA = null;
	private Cursor m_cursorDeletedRecordsA = null;
	private Cursor m_cursorDeletedRecordsD = null;
	private Cursor m_cursorDeletedRecordsT = null;
	private Cursor m_cursorDeletedRecordsM = null;
	private Cursor m_cursorDeletedRecordsH = null;
	
	// Keep track of the number of packets we sent
	private int m_iPacketsSyncedToWeb = 0;

	/**
	 * Given a record type, this will add the next contact,appointment,todo, etc...
	 * to the current packet, starting a new packet when needed.
	 * 
	 * @param iRecordType
	 *            the record type ((int)'A',(int)'D', etc..)
	 * @param bFirstPacket
	 *            true if this is the first record, so a new packet is started
	 * @return true if a record was added
	 */
	private boolean getNextRecord(int iRecordType, boolean bFirstPacket)
	{
		ArrayList<PPPSync.FieldInfo> cValues = new ArrayList<PPPSync.FieldInfo>();
		StringBuffer cTitles = null;
		Hashtable<String, PPPSync.FieldInfo> cHeader = null;
		Cursor cDeleted = null;
		ClxPPPData data;
		boolean bRet = false;
		
		try
		{
			switch (iRecordType)
			{
			case (int)'A':
				cHeader= m_cHeaderMapA;
				cDeleted= m_cursorDeletedRecordsA;
				break;

			case (int)'D':
				cHeader= m_cHeaderMapD;
				cDeleted= m_cursorDeletedRecordsD;
				break;
				
			case (int)'M':
				cHeader= m_cHeaderMapM;
				cDeleted= m_cursorDeletedRecordsM;
				break;

			case (int)'T':
				cHeader= m_cHeaderMapT;
				cDeleted= m_cursorDeletedRecordsT;
				break;
				
			case (int)'H':
				cHeader= m_cHeaderMapH;
				cDeleted= m_cursorDeletedRecordsH;
				break;
			}
			
			if(bFirstPacket == true)
				cTitles = new StringBuffer();

	    	// Since action and UID are in the header map and they are not a field, we must take
			// care of them before trying to go through the fields. This will make sure they are
			// first in the list of fields
			Enumeration<String> keys = cHeader.keys();
			// Slots 0 and 1 are always ACTION and UID. getNextDelete writes straight into those
			// two indexes.
			cValues.add(new FieldInfo(cHeader.get("ACTION")));
			cValues.add(new FieldInfo(cHeader.get("UID")));
			
	    	if(bFirstPacket == true)
	    		cTitles.append("Action\tUID"); // These are set later
	    	
	    	while (keys.hasMoreElements()) 
	    	{
	    		String sKey= keys.nextElement();
	    		
	    		// We already handled these so ignore them here
	    		if(sKey.equalsIgnoreCase("Action") == true || sKey.equalsIgnoreCase("UID") == true)
	    			continue;
	    		FieldInfo cField = cHeader.get(sKey);

	    		// Add an item to the candidate storage so we know where to put data and what field
	    		// is in this slot
	    		cValues.add(new FieldInfo(cField));
	    		
	    		// On the first packet add to the header
	    		if(bFirstPacket == true)
	    			cTitles.append("\t" + sKey);
	        }
			
	    	// Save off the first row for sending when needed
	    	if(bFirstPacket == true)
	    		m_sHeaderRow = cTitles.toString();

	    	// Once a delete cursor exists, this type's records are already used up. Later calls
	    	// skip the record query and go straight to the next delete, so records always come
	    	// before deletes within a type.
	    	if(cDeleted != null)
	    		bRet = false; // If we have previously found the first delete then only grab the next one
	    	else
			{
				// 'H' has no case here, so its bRet stays false and only its deletes are ever
				// sent.
				switch (iRecordType)
				{
				case (int)'A':
					bRet = getNextContact(bFirstPacket, cValues);
			    	break;

				case (int)'D':
					bRet = getNextEvent(bFirstPacket, cValues);
			    	break;
					
				case (int)'M':
					bRet = getNextMemo(bFirstPacket, cValues);
					break;

				case (int)'T':
					bRet = getNextToDo(bFirstPacket, cValues);
					break;
				}
	    	}
		
	    	// Now, if no records where found, see if we have any deletes
	    	if(bRet == false)
	    		bRet = getNextDelete(iRecordType, cValues);
	    	
	    	// If we set this up to get a record then send it if we can
	    	if(bRet == true)
	    	{
		    	data = new ClxPPPData();
		    	data.m_sType = String.valueOf((char)iRecordType); 
		    	
				// The data type depends on whether the host supports compression
				data.m_iDataFlag = 0;
		    	if(m_cHost.IsCompressionSupported() == true)
		    		data.m_iDataType = 3;
		    	else
		    		data.m_iDataType = 1;
		    	
				// Now we walk through each of the candidate values and if they are set, they are fields
		    	// we use and they should be added to our buffer for the packet
				StringBuffer sRecord= new StringBuffer(1000);
				int iFieldSize = cValues.size();
				// Column order here must match m_sHeaderRow. Later packets rebuild cValues from
				// the same Hashtable without rebuilding the titles, so the header map must not
				// change between packets or the columns will no longer line up.
				for(int iField = 0; iField < iFieldSize; iField++)
				{
					// Separate the values by a tab except for the first one
					if(iField > 0)
						sRecord.append('\t');

					FieldInfo fieldcheck = cValues.get(iField);
					// A null value still gets its tab separator, so later columns keep their
					// positions. For example, values "a", null, "c" give "a\t\tc".
					if(fieldcheck.m_sData != null)
						sRecord.append(translateToPC(fieldcheck.m_sData));
				}
				
		    	// Get the byte buffer filled with the next record
				if(m_cHost.IsCompressionSupported() == true)
					data.m_cbData= sRecord.toString().getBytes("UTF-8");
				else
					data.m_cbData= sRecord.toString().getBytes();
				// This is the size in bytes, not characters. With UTF-8, one non-ASCII character
				// can take more than one byte.
				data.m_iDataSize = data.m_cbData.length;
				
	    		// See if this is the first record of the packet
	    		if (bFirstPacket == true)
				{
					// Start the packet
	    			ClxPPPPacketHeader header = new ClxPPPPacketHeader();
	    			header.m_dSyncTime = new java.util.Date(System.currentTimeMillis()); 
					// The first record's MakeRecord result is not checked. It goes into a fresh
					// packet right after the two header rows.
					m_cHost.MakePacket(header);
					
					// Now add the header so the host knows what the data is
					addCommandRow(iRecordType);
					addHeaderRow(iRecordType, m_sHeaderRow);
					
		    		// Now we need to add the actual data to the packet
					m_cHost.MakeRecord(data);
				}
				else
				{
					// Here we KNOW we have data to add to the record so add it and check the status
					// If MakeRecord returns false, we need to start a new packet
					if (m_cHost.MakeRecord(data) == false)
					{
						// Done with packet and add the packet to the list of packets for this sync call
						m_cHost.MakePacketDone();
		    			ClxPPPPacketHeader header = new ClxPPPPacketHeader();
		    			header.m_dSyncTime = new java.util.Date(System.currentTimeMillis()); 
						m_cHost.MakePacket(header);
						
						// Now add the header so the host knows what the data is
						addCommandRow(iRecordType);
						addHeaderRow(iRecordType, m_sHeaderRow);
						
						// Add the record after the header rows of the new packet
						m_cHost.MakeRecord(data);
						
						// Increment the counter of packets send to the web for tracking purposes
						m_iPacketsSyncedToWeb++;
					}
				}
	    	} // if(bRet == true)
	    	
		    // If no more records were found, close off the current packet so it can be sent
		    if(bRet == false && bFirstPacket == false)
			{
				// Done with packet and add the packet to the list of packets for this sync call
				m_cHost.MakePacketDone();
				
				// Increment the counter of packets send to the web for tracking purposes
				m_iPacketsSyncedToWeb++;
			}
		}
		catch (Exception e) {Log.e("PPPSync", "getNextRecord()", e);}    

		
	    return bRet;
	}
	
	/**
	 * Given a list of field defs for deletes, fetch the next delete from the delete tracking
	 * table and attach it to the field defs.
	 * 
	 * Tables of the deletes:
	 *   1=contacts
	 *   2=calendar/appointments
	 *   3=ToDos/Tasks
	 *   4=Memos
	 *   7=Meetings
	 *
	 * @param iRecordType - The record type ((int)'A',(int)'D', etc..)
	 * @param cFieldDefs - The field defs used to track this record
	 * @return True=A record was found and added.  False=No records were found.
	 */
	public boolean getNextDelete(int iRecordType, ArrayList<PPPSync.FieldInfo> cFieldDefs)
	{
		Cursor     cDeletedRecords = null;  // Cursor with the deleted records we should process
		boolean    bSuccess = false;        // Set to true if the next delete was found
		boolean    bFirst = false;
		
		// Get the current delete list based on the record type
		switch (iRecordType)
		{
		case (int)'A':
			cDeletedRecords = m_cursorDeletedRecordsA;
	    	break;

		case (int)'D':
			cDeletedRecords= m_cursorDeletedRecordsD;
	    	break;

		case (int)'T':
			cDeletedRecords= m_cursorDeletedRecordsT;
	    	break;

		case (int)'M':
			cDeletedRecords= m_cursorDeletedRecordsM;
	    	break;

		case (int)'H':
			cDeletedRecords= m_cursorDeletedRecordsH;
	    	break;
		}

		// A null cursor means this is the first delete request for this type. The deletes since
		// m_lLastSyncTime are queried once and then walked with moveToNext.
		if(cDeletedRecords == null)
		{
			bFirst = true;
			
			// Determine what table we are working with
			switch (iRecordType)
			{
			case (int)'A':
				m_cursorDeletedRecordsA= App.DB.getDeleted(1, m_lLastSyncTime, true);
				cDeletedRecords= m_cursorDeletedRecordsA; 
		    	break;

			case (int)'D':
				m_cursorDeletedRecordsD= App.DB.getDeleted(2, m_lLastSyncTime, true);
				cDeletedRecords= m_cursorDeletedRecordsD;
		    	break;

			case (int)'T':
				m_cursorDeletedRecordsT= App.DB.getDeleted(3, m_lLastSyncTime, true);
				cDeletedRecords= m_cursorDeletedRecordsT;
		    	break;

			case (int)'M':
				m_cursorDeletedRecordsM= App.DB.getDeleted(4, m_lLastSyncTime, true);
				cDeletedRecords= m_cursorDeletedRecordsM;
		    	break;

			case (int)'H':
				m_cursorDeletedRecordsH= App.DB.getDeleted(7, m_lLastSyncTime, true);
				cDeletedRecords= m_cursorDeletedRecordsH;
		    	break;
			}
		}
		
		// See what kind of move to need to make
		if(bFirst == true)
			bSuccess= cDeletedRecords.moveToFirst();
		else
			bSuccess= cDeletedRecords.moveToNext();
		
		if(bSuccess == true)
		{
			// Action and UID are always the first two fields
			cFieldDefs.get(0).m_sData = "delete";
			// Column 6 of the deleted-record cursor is sent as the UID.
			cFieldDefs.get(1).m_sData= cDeletedRecords.getString(6);
		}
		else
		{
			// Since we are done processing deletes we should close this cursor
			cDeletedRecords.close();
			
			// Based on the current record type set the proper global variable
			// to null and clear the processed deletes
			switch (iRecordType)
			{
			case (int)'A':
				m_cursorDeletedRecordsA = null;
				App.DB.clearDeleted(1, true);
		    	break;

			case (int)'D':
				m_cursorDeletedRecordsD = null;
				App.DB.clearDeleted(2, true);
		    	break;

			case (int)'T':
				m_cursorDeletedRecordsT = null;
				App.DB.clearDeleted(3, true);
		    	break;

			case (int)'M':
				m_cursorDeletedRecordsM = null;
				App.DB.clearDeleted(4, true);
		    	break;

			case (int)'H':
				m_cursorDeletedRecordsH = null;
				App.DB.clearDeleted(7, true);
		    	break;
			}
		}
		
		return bSuccess;
	}
	
	/**
	 * Fill the field values with the id fields of the next contact.
	 * The UID and ACTION fields are filled as well.
	 */
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> cValues)
	{
		return getNextContactId(bFirst, cValues, 0, 0);
	}
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> cValues, int iStart, int iLimit)
	{
		boolean    bReply = false;        // Set to true if a record was found
		long       hhAutoID= 0;
		long       lModified = 0;
		String     sFirstName= "";
		String     sLastName= "";
		String     sCompanyName= "";
		String sPictureFileSmall = "";
		String sPictureFileLarge = "";
		String sMultiCategory = "";
		
	    // See what kind of move to need to make
		if(bFirst == true)
		{
			String   sWhere = null;
			String[] sWhereArgs = null;
			String   sLimit = null;
			
			// On a full sync all records are read, otherwise only the records modified since the last sync
			if(DEBUG_SEND_ALL_PACKETS == true || m_lLastSyncTime <= 0 || m_bRereadHH == true)
			{
				sWhere = null;
				sWhereArgs = null;
			}
			else
			{
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(m_lLastSyncTime)};
			}

			// If they pass stuff for limit and limit start, then create that string
			if(iStart > 0 || iLimit > 0)
				sLimit = iStart + "," + iLimit;

			// Get the fields we need to send
			String[] saSelectionArguments= new String[] {"_id", "modifiedHH", "firstName",
					 "lastName", "companyName", "pictureFile",
					 "pictureFileSquare", "multiCategory"};
			// This cursor is shared with getNextContact. Starting either walk replaces the other's
			// cursor, so the two cannot be interleaved.
			m_cursorRecordsA= App.DB.getContacts(saSelectionArguments, sWhere, sWhereArgs, "modifiedHH", sLimit);
			
			bReply = m_cursorRecordsA.moveToFirst();
		}
		else
		{
			bReply= m_cursorRecordsA.moveToNext();
		}
		
		// Now we need to fill the various field values in the field info class
		if(bReply == true)
		{
			// Process the record, this means getting all of the fields that we are syncing
			// and putting them in our fieldinfo array
			hhAutoID= m_cursorRecordsA.getLong(0);
			lModified = m_cursorRecordsA.getLong(1);
			sFirstName = m_cursorRecordsA.getString(2);
			sLastName = m_cursorRecordsA.getString(3);
			sCompanyName = m_cursorRecordsA.getString(4);
			sPictureFileLarge = m_cursorRecordsA.getString(5);
			sPictureFileSmall = m_cursorRecordsA.getString(6);
			sMultiCategory = m_cursorRecordsA.getString(7);

			// Now we walk through each of the fields and if they match our UID, Action, or one of the other
			// fields, then fill in its value
			int iFieldSize = cValues.size();
			for(int iField = 0; iField < iFieldSize; iField++)
			{
				FieldInfo info = cValues.get(iField);
				
				// Make sure the UID is the hhautoid
				if(info.m_iFieldType == 6)
					info.m_sData = Long.toString(hhAutoID);
				else if(info.m_iFieldType == 7)
					info.m_sData= "update";
				else if(info.m_lFieldID == 17L)
					info.m_sData= m_dtfmtCL.format(new java.util.Date(lModified));
				else if(info.m_lFieldID == 13L)
					info.m_sData= sFirstName;
				else if(info.m_lFieldID == 15L)
					info.m_sData= sLastName;
				else if(info.m_lFieldID == 77L)
					info.m_sData= sCompanyName;
				else if(info.m_lFieldID == 100019L)
				{
					// Only mark the picture as (has picture) if we have data in the fields and it is a real file
					if ( (sPictureFileLarge != null && sPictureFileLarge.length() > 0) ||
						 (sPictureFileSmall != null && sPictureFileSmall.length() > 0) )
					{
						// Only the large path goes through the picture storage location. The small
						// path is checked exactly as stored.
						sPictureFileLarge = App.getStorageLocationPictures(getContext(), sPictureFileLarge);
						
						boolean bHasPicture = false;
						if(sPictureFileLarge != null && sPictureFileLarge.length() > 0) {
							if ((new File(sPictureFileLarge)).exists() == true)
								bHasPicture = true;
						}
						if(bHasPicture == false)
						{
							if(sPictureFileSmall != null && sPictureFileSmall.length() > 0)
							{
								if ((new File(sPictureFileSmall)).exists() == true)
									bHasPicture = true;
							}
						}

						// If the large or small file exists then indicate it

						if(bHasPicture == true)
							info.m_sData = "1";
						else
							info.m_sData = "0";
					}
					else // No fields for pictures so it can't have a picture
					{
						// "0" is sent even when both picture fields are empty, so the column is
						// never blank for a found contact.
						info.m_sData = "0";
					}
				}
				else if(info.m_lFieldID == 127L)
				{
					// Normalize the categories for WiFi
					info.m_sData= normalizeCategoryForWifi(sMultiCategory);
				}
			}
		} // if (bReply == true)
		
		return bReply;
	}	

	
	/**
	 * Fill the field values with the next contact that has not been synced yet.
	 */
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> cValues)
	{
		return getNextContact(bFirst, cValues, 0, 0);
	}
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> cValues, int iStart, int iLimit)
	{
		boolean    bReply = false;        // Set to true if a record was found
		long       hhautoID= 0;   		  // The AutoID of the current contact
		
	    // See what kind of move to need to make
		if(bFirst == true)
		{
			String   sWhere = null;
			String[] sWhereArgs = null;
			String   sLimit = null;
			
			// On a full sync all records are read, otherwise only the records modified since the last sync
			if(DEBUG_SEND_ALL_PACKETS == true || m_lLastSyncTime <= 0 || m_bRereadHH == true)
			{
				sWhere = null;
				sWhereArgs = null;
			}
			else
			{
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(m_lLastSyncTime)};
			}

			// If they pass stuff for limit and limit start, then create that string
			if(iStart > 0 || iLimit > 0)
				sLimit = iStart + "," + iLimit;
			
			// Get cursor of records that we need to process
			m_cursorRecordsA= App.DB.getContacts(ClxContacts.CONTACT_FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", sLimit);
			
			bReply = m_cursorRecordsA.moveToFirst();
		}
		else
		{
			bReply= m_cursorRecordsA.moveToNext();
		}
		
		// Update our UI
		if(m_cursorRecordsA != null)
			updateDisplay(7, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());

		// This will find the first contact we haven't already sent
		while(bReply == true)
		{
			hhautoID= m_cursorRecordsA.getLong(0);
			
			// See if this id exists in our map, if it doesn't then we can also break out of the loop
			if(m_mapSyncedAutoidA.containsKey(hhautoID) == false)
				break;
			
			// Already sent, so skip it
			bReply = m_cursorRecordsA.moveToNext();
		}
		
		// Now we need to fill the various field values in the field info class
		if(bReply == true)
			bReply= getContact(m_cursorRecordsA, cValues);
		
		return bReply;
	}
	
	/**
	 * Given the id of a contact record fill all of the field definitions
	 * in the field def array
	 * 
	 * @param lhhautoid - The id of the contact
	 * @param arrayFieldDefs - The field def objects that we are supposed to fill
	 * @return - true=ok false=failed
	 */
	public boolean getContact(long lhhautoid, ArrayList<FieldInfo> arrayFieldDefs)
	{
		boolean bReturn = false;
		
		// The cursor is closed on every path where it was opened. A missing contact returns false.
		Cursor cursor = App.DB.getContact(lhhautoid);
		if(cursor != null)
			bReturn = cursor.moveToFirst();
		if(bReturn == true)
			bReturn = getContact(cursor, arrayFieldDefs);
		if(cursor != null)
			cursor.close();
		
		return bReturn;
	}
}
