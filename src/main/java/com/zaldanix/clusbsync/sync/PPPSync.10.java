package com.zaldanix.clusbsync.sync;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Streams local records to the host as PPP packets, one record type at a time ('A', 'D', 'T', 'M',
 * 'H', 'O'), sending changed records first and then that type's deletions.
 */
public class PPPSync
{
	private ClxPPPHostService            m_cHost         = null;
	/**
	 * Zero means no previous sync, so every record is sent instead of only those with modifiedHH
	 * after this time.
	 */
	protected long                       m_lLastSyncTime = 0L;
	private boolean                      m_bRereadHH     = false;

    private Hashtable<String, FieldInfo> m_cHeaderMapA   = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapD   = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapT   = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapM   = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapH   = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapO   = null;
	/**
	 * Contact autoids listed here are skipped by getNextContact, so each is sent at most once
	 * while it is listed. Must be non-null before contacts are streamed.
	 */
	private Hashtable<Long, Boolean>     m_mapSyncedAutoidA = null;

	private String                       m_sHeaderRow    = null;

    /**
     * Shared by getNextContactId and getNextContact, so a stream from one must finish before the
     * other starts with bFirst.
     */
    private Cursor                       m_cursorRecordsA = null;
	/**
	 * Each deleted-records cursor is null until the updates for its type run out, and again after
	 * its deletions have been sent and cleared.
	 */
	private Cursor                       m_cursorDeletedRecordsA = null;
	private Cursor                       m_cursorDeletedRecordsD = null;
	private Cursor                       m_cursorDeletedRecordsT = null;
	private Cursor                       m_cursorDeletedRecordsM = null;
	private Cursor                       m_cursorDeletedRecordsH = null;
	private Cursor                       m_cursorDeletedRecordsO = null;

	private ClxSimpleDateFormat m_dtfmtCL        = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int                 m_iPacketsSyncedToWeb = 0;

	private boolean             DEBUG_SEND_ALL_PACKETS = false;
	
	/**
	 * Retrieves next record of specified type
	 * @param iRecordType Type of record I.E 'A' for Address, 'H' for History, 'M' for Memo, etc
	 * @param bFirst TRUE to retrieve first record 
	 * @return TRUE if data retrieved
	 */
	private boolean getNextRecord(int iRecordType, boolean bFirst)
	{
		// Call with bFirst true once per type before any later calls. Any exception is logged and
		// returns false, which ends the type for the caller.
		boolean                bResult = false;
		StringBuffer           sbFields = null;
		Enumeration<String>    cKeys    = null;
		ArrayList<FieldInfo>   aFieldData = new ArrayList<FieldInfo>();
	    // Only the six listed types are handled; any other leaves this map null and fails on the
	    // next use.
	    Hashtable<String, FieldInfo> cHeaderMap = null;
	    Cursor                       cursorDeleted = null;

		try
		{
			switch (iRecordType)
			{
			case 'A':
				cHeaderMap = m_cHeaderMapA;
				cursorDeleted = m_cursorDeletedRecordsA;
				break;
			case 'D':
				cHeaderMap = m_cHeaderMapD;
				cursorDeleted = m_cursorDeletedRecordsD;
				break;
			case 'T':
				cHeaderMap = m_cHeaderMapT;
				cursorDeleted = m_cursorDeletedRecordsT;
				break;
			case 'M':
				cHeaderMap = m_cHeaderMapM;
				cursorDeleted = m_cursorDeletedRecordsM;
				break;
			case 'H':
				cHeaderMap = m_cHeaderMapH;
				cursorDeleted = m_cursorDeletedRecordsH;
				break;
			case 'O':
				cHeaderMap = m_cHeaderMapO;
				cursorDeleted = m_cursorDeletedRecordsO;
				break;
			}
			if( bFirst )
			{
				sbFields = new StringBuffer(); 
				sbFields.append("Action");
				sbFields.append("\tUID");
			}
			// Loop through the columns and get their data
			cKeys = cHeaderMap.keys();
			// Action and UID always take slots 0 and 1, matching the start of the header row.
			// getNextDelete writes to those two slots by position.
			aFieldData.add(new FieldInfo(cHeaderMap.get("ACTION")));
			aFieldData.add(new FieldInfo(cHeaderMap.get("UID")));
			// The header row is built only on the first call. Later rows follow this same
			// enumeration order, so the header map must not change until the type is done.
			while( cKeys.hasMoreElements() )
			{
				String sKey = cKeys.nextElement();
				if( sKey.equalsIgnoreCase("Action") ||
					sKey.equalsIgnoreCase("UID") )
					continue;
				FieldInfo cField = cHeaderMap.get(sKey);
				aFieldData.add(new FieldInfo(cField));		
				if( bFirst )
					sbFields.append("\t" + sKey);
			}
			if( bFirst )
			{
				m_sHeaderRow = sbFields.toString();
			}
			// An open deleted cursor means the updates for this type are used up. From then on
			// only deletions are read, so updates always come before deletes.
			if( cursorDeleted == null )
			{
				switch (iRecordType)
				{
				case 'A':
					bResult = getNextContact(bFirst, aFieldData);
					break;
				case 'D':
					bResult = getNextEvent(bFirst, aFieldData);
					break;
				case 'T':
					bResult = getNextToDo(bFirst, aFieldData);
					break;
				case 'M':
					bResult = getNextMemo(bFirst, aFieldData);
					break;
				case 'H':
					bResult = getNextHistory(bFirst, aFieldData);
					break;
				case 'O':
					bResult = getNextOpportunity(bFirst, aFieldData);
					break;
				}
			}
			if( !bResult )
				bResult = getNextDelete( iRecordType, aFieldData);
	
			if( bResult == true )
			{
				ClxPPPData cData = new ClxPPPData();
				cData.m_sType = String.valueOf((char)iRecordType);
				
				cData.m_iDataFlag = 0;
				// This type code and the encoding chosen below must agree: UTF-8 bytes with 3,
				// platform default charset with 1.
				if( m_cHost.IsCompressionSupported() )
					cData.m_iDataType = 3; // 3 if UTF-8 NULL terminated
				else
					cData.m_iDataType = 1; // 1 if non-Unicode NULL terminated
				
				// Make our data string
				StringBuffer cSB = new StringBuffer(1000);
				int iCount = aFieldData.size();
				for( int i = 0; i < iCount; i++ )
				{
					if( i > 0 )
						cSB.append((char)0x09); // Add horizontal tab to separate the data
					FieldInfo cField = aFieldData.get(i);
					if( cField.m_sData != null )
						cSB.append(translateToPC(cField.m_sData));
				}
				if( m_cHost.IsCompressionSupported() )
					cData.m_cbData = cSB.toString().getBytes("UTF-8");
				else
					cData.m_cbData = cSB.toString().getBytes();
				cData.m_iDataSize = cData.m_cbData.length;

				// A new packet always starts with the packet header, then the command row, then
				// the header row, and then the first record.
				if( bFirst )
				{
		           	// Make our ClxPPPPacketHeader and then convert it to bytes
		           	ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
		           	cHeader.m_dSyncTime = new Date(System.currentTimeMillis());
		           	m_cHost.MakePacket(cHeader);

		           	// Add our command row
		           	addCommandRow(iRecordType);
		           	
		           	// Add the header row
					addHeaderRow(iRecordType, m_sHeaderRow);
		           	
					m_cHost.MakeRecord(cData);
		        }
				else
				{
					// False means the record did not fit. The full packet is closed, and a new one
					// gets the same command and header rows before the record is sent again, so no
					// record is dropped.
					if( m_cHost.MakeRecord(cData) == false )
					{
						// Done with last packet
						m_cHost.MakePacketDone();

			           	// Make our ClxPPPPacketHeader and then convert it to bytes
			           	ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
			           	cHeader.m_dSyncTime = new Date(System.currentTimeMillis());
			           	m_cHost.MakePacket(cHeader);

			           	// Add our command row
			           	addCommandRow(iRecordType);

			           	// Add the header row
						addHeaderRow(iRecordType, m_sHeaderRow);
			           	
			           	// This is a new packet so send the record as the first of a new packet
						m_cHost.MakeRecord(cData);
						m_iPacketsSyncedToWeb++;						
					}									
				}
			}
			
			// With no records at all on the first call no packet was opened, so nothing is closed.
			if( bResult == false && !bFirst )
			{
	    		// Done with type
				m_cHost.MakePacketDone();
				m_iPacketsSyncedToWeb++;
			}
		}
		catch(Exception ex )
		{
			Log.e("PPPSync", "getNextRecord()", ex);
		}
		return bResult;
	}

	/**
	 * Gets the next delete record for the specified type
	 * @param iRecordType Type of record I.E 'A' for Address
	 * @param aFieldData ArrayList of FieldInfo
	 * @return TRUE if a delete record was retrieved
	 */
	public boolean getNextDelete(int iRecordType, ArrayList<FieldInfo> aFieldData)
	{
		// Returns false and clears this type's deletion log only after every deletion since
		// m_lLastSyncTime has been read. The numeric table code in each getDeleted case must match
		// the one passed to clearDeleted.
		boolean  bResult        = false;
		boolean  bNeedToCreate  = false;
		Cursor   cursorDeleted  = null;
		
		switch (iRecordType)
		{
		case 'A':
			cursorDeleted = m_cursorDeletedRecordsA;
			break;
		case 'D':
			cursorDeleted = m_cursorDeletedRecordsD;
			break;
		case 'T':
			cursorDeleted = m_cursorDeletedRecordsT;
			break;
		case 'M':
			cursorDeleted = m_cursorDeletedRecordsM;
			break;
		case 'H':
			cursorDeleted = m_cursorDeletedRecordsH;
			break;
		case 'O':
			cursorDeleted = m_cursorDeletedRecordsO;
			break;
		}
		if( cursorDeleted == null )
		{
			bNeedToCreate = true;
			switch (iRecordType)
			{
			case 'A':
				cursorDeleted = App.DB.getDeleted(1, m_lLastSyncTime, true);
				m_cursorDeletedRecordsA = cursorDeleted;
				break;
			case 'D':
				cursorDeleted = App.DB.getDeleted(2, m_lLastSyncTime, true);
				m_cursorDeletedRecordsD = cursorDeleted;
				break;
			case 'T':
				cursorDeleted = App.DB.getDeleted(3, m_lLastSyncTime, true);
				m_cursorDeletedRecordsT = cursorDeleted;
				break;
			case 'M':
				cursorDeleted = App.DB.getDeleted(4, m_lLastSyncTime, true);
				m_cursorDeletedRecordsM = cursorDeleted;
				break;
			case 'H':
				cursorDeleted = App.DB.getDeleted(7, m_lLastSyncTime, true);
				m_cursorDeletedRecordsH = cursorDeleted;
				break;
			case 'O':
				cursorDeleted = App.DB.getDeleted(9, m_lLastSyncTime, true);
				m_cursorDeletedRecordsO = cursorDeleted;
				break;
			}
		}
		
		// A fresh cursor starts at its first row, and a kept cursor advances one row per call.
		if( bNeedToCreate == true )
			bResult = cursorDeleted.moveToFirst();
		else
			bResult = cursorDeleted.moveToNext();
		if( bResult )
		{
			aFieldData.get(0).m_sData = "delete";
			// Column 6 of the deleted cursor supplies the UID sent with the "delete" action.
			aFieldData.get(1).m_sData = cursorDeleted.getString(6);
		}
		else
		{
			// The field is set to null after closing, so a later call runs a new query.
			cursorDeleted.close();
			switch (iRecordType)
			{
			case 'A':
				m_cursorDeletedRecordsA = null;
				App.DB.clearDeleted(1, true);
				break;
			case 'D':
				m_cursorDeletedRecordsD = null;
				App.DB.clearDeleted(2, true);
				break;
			case 'T':
				m_cursorDeletedRecordsT = null;
				App.DB.clearDeleted(3, true);
				break;
			case 'M':
				m_cursorDeletedRecordsM = null;
				App.DB.clearDeleted(4, true);
				break;
			case 'H':
				m_cursorDeletedRecordsH = null;
				App.DB.clearDeleted(7, true);
				break;
			case 'O':
				m_cursorDeletedRecordsO = null;
				App.DB.clearDeleted(9, true);
				break;
			}
		}
		return bResult;
	}
	
	/**
	 * Gets next contact ID in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData Contact ID info
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> aFieldData)
	{
		// Zeroes for both limits mean no LIMIT clause is added.
		return getNextContactId(bFirst, aFieldData, 0, 0);
	}

	/**
	 * Gets next contact ID in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData Contact ID info
	 * @param iLimitBegin Start reading from this record number
	 * @param iLimitCount Number of records to return
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> aFieldData, int iLimitBegin, int iLimitCount)
	{
		// Sends only the identifying fields and a picture flag for each contact, not the full
		// record.
		String         sWhereClause = null;
		String[]       aWhereParams = null;
		String         sLimit       = null;
		String[]       aColumns     = null;
		boolean        bResult      = false;

	   	if( bFirst )
	   	{
			// If we're limiting the return then specify our LIMIT
			if( iLimitBegin > 0 || iLimitCount > 0 )
				sLimit = iLimitBegin + "," + iLimitCount;

			aColumns = new String[] { "_id",
									  "modifiedHH",
									  "firstName",
									  "lastName",
									  "companyName",
									  "pictureFile",
									  "pictureFileSquare",
									  "multiCategory"
									};
			
			// If we're only sending the records that changed since our last sync then limit the query
			if( DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false )
			{
			    sWhereClause = "modifiedHH>?";
		        aWhereParams = new String[] { Long.toString(m_lLastSyncTime) };
			}
			
			m_cursorRecordsA = App.DB.getContacts(aColumns, sWhereClause, aWhereParams, "modifiedHH", sLimit);
			bResult = m_cursorRecordsA.moveToFirst();
		}
		else
			bResult = m_cursorRecordsA.moveToNext();

		if( bResult == true )
		{
			// These indices follow the order of aColumns above.
			long     lAutoid          = m_cursorRecordsA.getLong(0);
			long     lModifiedHH      = m_cursorRecordsA.getLong(1);
			String   sFirstName       = m_cursorRecordsA.getString(2);
			String   sLastName        = m_cursorRecordsA.getString(3);
			String   sCompanyName     = m_cursorRecordsA.getString(4);
			String   sPictureFile     = m_cursorRecordsA.getString(5);
			String   sPictureFile2    = m_cursorRecordsA.getString(6);
			String   sMultiCategory   = m_cursorRecordsA.getString(7);
			
			int iCount = aFieldData.size();
			for( int i = 0; i < iCount; i++ )
			{
				FieldInfo cFI = aFieldData.get(i);
				if( cFI.m_iFieldType == 6 ) // UID field
					cFI.m_sData = Long.toString(lAutoid);
				else if( cFI.m_iFieldType == 7 ) // Action field
					cFI.m_sData = "update";
				else if( cFI.m_lFieldID == 17L )
					cFI.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if( cFI.m_lFieldID == 13L )
					cFI.m_sData = sFirstName;
				else if( cFI.m_lFieldID == 15L )
					cFI.m_sData = sLastName;
				else if( cFI.m_lFieldID == 77L )
					cFI.m_sData = sCompanyName;
				else if( cFI.m_lFieldID == 100019L )
				{
					if( (sPictureFile != null && sPictureFile.length() > 0) ||
						(sPictureFile2 != null && sPictureFile2.length() > 0) )
					{
						boolean bPictureFound = false;
			        	// Only the main picture path goes through the storage lookup; the square
			        	// path is checked exactly as stored. The flag is "1" only when one of the
			        	// two files exists on disk.
			        	sPictureFile = App.getStorageLocationPictures(getContext(), sPictureFile);
			        	if( sPictureFile != null && sPictureFile.length() > 0 )
			        	{
			        		File cPicture = new File(sPictureFile);
			        		if( cPicture != null )
			        		{
			        			if( cPicture.exists() == true )
			        				bPictureFound = true;
			        		}
			        	}
			        	if( bPictureFound == false &&
			        		(sPictureFile2 != null && sPictureFile2.length() > 0) )
			        	{
			        		// If the main picture wasn't found then try the squared version
			        		File cPicture = new File(sPictureFile2);
			        		if( cPicture != null )
			        		{
			        			if( cPicture.exists() == true )
			        				bPictureFound = true;
			        		}
			        	}

						// If a contact has a picture then just set the ID field to 1 but if they don't
			        	// then set to 0.
			        	if( bPictureFound == true )
							cFI.m_sData = "1";
						else
							cFI.m_sData = "0";
					}
					else
						cFI.m_sData = "0";
				}
				else if( cFI.m_lFieldID == 127L )
						cFI.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}								
		}
		return bResult;
	}

	/**
	 * Gets next contact in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData ArrayList of FieldInfo
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> aFieldData)
	{
	    return getNextContact(bFirst, aFieldData, 0, 0);
	}

	/**
	 * Gets next contact in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData ArrayList of FieldInfo
	 * @param iLimitBegin Start reading from this record number
	 * @param iLimitCount Number of records to return
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> aFieldData, int iLimitBegin, int iLimitCount)
	{
		// Without an earlier call with bFirst true, m_cursorRecordsA is null or left from another
		// stream.
		String         sWhereClause = null;
		String[]       aWhereParams = null;
		String         sLimit       = null;
		boolean        bResult      = false;

	   	if( bFirst )
	   	{
			// If we're limiting the return then specify our LIMIT
			if( iLimitBegin > 0 || iLimitCount > 0 )
				sLimit = iLimitBegin + "," + iLimitCount;

		    // If we're only sending the records that changed since our last sync then limit the query
			if( DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false )
			{
			    sWhereClause = "modifiedHH>?";
		        aWhereParams = new String[] { Long.toString(m_lLastSyncTime) };
			}
		    
	   		m_cursorRecordsA = App.DB.getContacts(ClxContacts.Fields.FIELDS_ALL, sWhereClause, aWhereParams, "modifiedHH", sLimit);
		    bResult = m_cursorRecordsA.moveToFirst();
		}
		else
			bResult = m_cursorRecordsA.moveToNext();

	   	// Progress shows the position before already-synced contacts are skipped.
	   	if( m_cursorRecordsA != null )
	   		updateDisplay(7, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());
		
   		// Make sure the autoid returned isn't in our map, if it is skip it and move to next
		// until we find one that we haven't sync'd since we enabled WiFi Sync
    	while( bResult == true )
    	{
    		long lAutoid = m_cursorRecordsA.getLong(0);
    		// Found one we need to sync
    		if( m_mapSyncedAutoidA.containsKey(lAutoid) == false )
    			break;
    		
        	bResult = m_cursorRecordsA.moveToNext();
    	}

    	if( bResult == true )
	    	bResult = getContact(m_cursorRecordsA, aFieldData);

	    return bResult;
	}

	/**
	 * Gets specified contact in the sync stream
	 * @param lAutoid Record autoid
	 * @param aFieldData ArrayList of FieldInfo
	 * @return TRUE if success
	 */
	public boolean getContact(long lAutoid, ArrayList<FieldInfo> aFieldData)
	{
		// Returns false when the autoid has no row. The cursor is closed whether or not it is
		// read.
		boolean bResult  = false;
		Cursor  cursor   = App.DB.getContact(lAutoid);
		if( cursor != null )
			bResult = cursor.moveToFirst();

	   	if( bResult == true )
			bResult = getContact(cursor, aFieldData);
	   	
	   	if( cursor != null )
	   		cursor.close();
	   	
	   	return bResult;
	}	
}
