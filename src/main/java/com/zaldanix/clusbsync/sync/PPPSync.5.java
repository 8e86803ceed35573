package com.zaldanix.clusbsync.sync;

import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxStringToken;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PPPSync
{
    private Vector<FieldInfo>           m_cHeaderFields = null;
    private Hashtable<String,Long>      m_mapWirelessToAutoidA = null; // map to convert from the wireless id field to a autoid for Accounts
    private Hashtable<String,Long>      m_mapWirelessToAutoidD = null; // map to convert from the wireless id field to a autoid for Events
    private Hashtable<String,Long>      m_mapWirelessToAutoidT = null; // map to convert from the wireless id field to a autoid for Tasks
    private Hashtable<String,Long>      m_mapWirelessToAutoidM = null; // map to convert from the wireless id field to a autoid for Memos
    private Hashtable<String,Long>      m_mapWirelessToAutoidH = null; // map to convert from the wireless id field to a autoid for History
    private Hashtable<String,Long>      m_mapWirelessToAutoidO = null; // map to convert from the wireless id field to a autoid for Opportunities
    private Hashtable<String,Long>      m_mapTempIDToAutoIDD = null; // map to convert from a temporary id to a autoid for Events
    
	/**********************************************************
	* Used to parse incoming data and information
	* to the appropriate handler sub-function
	***********************************************************
	*/
	private boolean updateRecord(ClxPPPData cPPPData, int iRecordType)
	{
		try
		{
        	boolean     bReturn = true;
        	byte cbBuffer[] = cPPPData.m_cbData;
        	String      sData = "";
        	
    		// Data type 3 is decoded as UTF-8. Any other type uses the platform default charset.
    		if(cPPPData.m_iDataType == 3) // UTF-8 data
	    		sData = new String(cbBuffer,"UTF-8");
            else
            	sData = new String(cbBuffer);

        	// parse the response to get the fields
        	ArrayList<FieldInfo>    cFieldInfo = new ArrayList<FieldInfo>(); // list of the fields in this update
			ClxStringToken		   cStringToken = new ClxStringToken(sData, '\t');
			int                    iToken = 0;
			int                    iTokens = m_cHeaderFields.size();
			int                    iField = 0;
			String                 sCmd = null;
			String                 sWirelessID = null; // used to store the wireless_id when adding a new record
			String                 sTokenFirst = null;
            FieldInfo              cFieldInfoIndex = null;
            FieldInfo              cFieldInfo2 = null;

			while(cStringToken.hasMoreTokens())
			{
				// Tokens past the header field count have no field definition. They are still
				// consumed so the tokenizer stays in step with the header.
				if(iToken < iTokens)
					cFieldInfoIndex = m_cHeaderFields.get(iToken);
				else
					cFieldInfoIndex = null;
					
				if(cFieldInfoIndex != null)
				{
					// The header entry is a shared template for every record, so each value goes
					// into a copy.
					cFieldInfo2         = new FieldInfo(cFieldInfoIndex); 
					iField              = cFieldInfo2.m_iFieldType;
					cFieldInfo2.m_sData = translateToHH(cStringToken.getNextToken());

					// Only the final field is trimmed, which removes the line ending. Inner fields
					// keep their whitespace.
					if(!cStringToken.hasMoreTokens()) // last field, strip off trailing whitespace such as \r\n
						cFieldInfo2.m_sData = cFieldInfo2.m_sData.trim();

					cFieldInfo.add(cFieldInfo2);
                	
					switch(iField)
					{
						case 6: // wireless id field
							// If the header has several fields of this type, the last one wins.
							sWirelessID = cFieldInfo2.m_sData;
							break;
						
						case 7: // command field
							sCmd = cFieldInfo2.m_sData;
							break;
					}
					
					if(sTokenFirst == null)
						sTokenFirst = cFieldInfo2.m_sData;
				}
				else
					cStringToken.getNextToken(); // parse the token we are skipping
				
				iToken++;
				
				// At most 151 tokens are read; any further fields in the line are dropped without
				// being parsed.
				if(iToken > 150)
				{
					Log.d("PPPSync", "updateRecord() - Ending early, too many fields");
					break;
				}
			}
			
			// A first field starting with "clxppp" means a protocol command ended up inside record
			// data. The rest of the packet is ignored and false is returned; every other path
			// returns true.
			if(sTokenFirst.startsWith("clxppp"))
            {
				Log.d("PPPSync", "WARNING!! Found clxppp command in middle of packet! Ignoring remainder of packet");
                return(false);
            }
            
			// This is 0 when the wireless id has no local record yet, which is the usual case for
			// an "add".
			long                lModId = getAutoIdFromPPPId(iRecordType, sWirelessID);
            
            // Commands are matched case-insensitively. A missing or unknown command, or an
            // unlisted record type, changes nothing and still returns true.
            if(sCmd != null && (sCmd.equalsIgnoreCase("change") || sCmd.equalsIgnoreCase("add")))
            {
            	switch(iRecordType)
            	{
            		case 65: // CLU_ACCOUNT_RECORD
            			updateContact(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 68: // CLU_APPOINTMENT_RECORD
            			updateEvent(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 84: // CLU_TASK_RECORD
            			updateToDo(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 77: // CLU_MEMO
            			updateMemo(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 72: // CLU_HISTORY_RECORD
            			updateHistory(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 79: // CLU_OPPORTUNITY_RECORD
            			updateOpportunity(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            	}
            }
            else if(sCmd != null && sCmd.equalsIgnoreCase("delete"))
            {
	        	switch(iRecordType)
	        	{
            		case 65: // CLU_ACCOUNT_RECORD
            			deleteContact(lModId, sWirelessID);
            			break;
            			
            		case 68: // CLU_APPOINTMENT_RECORD
            			deleteEvent(lModId, sWirelessID);
            			break;
            			
            		case 84: // CLU_TASK_RECORD
            			deleteToDo(lModId, sWirelessID);
            			break;
            			
            		case 77: // CLU_MEMO
            			deleteMemo(lModId, sWirelessID);
            			break;
            			
            		case 72: // CLU_HISTORY_RECORD
            			deleteHistory(lModId, sWirelessID);
            			break;
            			
            		case 79: // CLU_OPPORTUNITY_RECORD
            			deleteOpportunity(lModId, sWirelessID);
            			break;
            			
            	}
            }
            
			return(bReturn);
		}
		catch(Exception e)
		{
			// Any failure while parsing or applying the record is logged and reported as success,
			// so the caller keeps going.
			Log.e("PPPSync", "updateRecord()", e);
		}
		
		return(true);
	}

	/***********************************************************************
	* returns the autoid or 0 based on the input parameter
	************************************************************************
	*/
    protected long getAutoIdFromPPPId(int iRecordType, String sWirelessID)
    {
        Long lReturn = null;
        
    	// Record types not listed here always resolve to 0.
    	switch(iRecordType)
    	{
            case 65: // CLU_ACCOUNT_RECORD
            	// Each map is built once, on first use for its record type, and then reused for
            	// the rest of the sync.
            	if(m_mapWirelessToAutoidA == null)
            		m_mapWirelessToAutoidA = buildWirelessIdMap(65);
            	
            	lReturn = m_mapWirelessToAutoidA.get(sWirelessID);
            	break;
                        	
            case 68: // CLU_APPOINTMENT_RECORD
            	if(m_mapWirelessToAutoidD == null)
            		m_mapWirelessToAutoidD = buildWirelessIdMap(68);
            	
            	lReturn = m_mapWirelessToAutoidD.get(sWirelessID);
            	// Events not found by wireless id fall back to the temporary-id map, but only once
            	// that map exists.
            	if(lReturn == null && m_mapTempIDToAutoIDD != null)
            		lReturn = m_mapTempIDToAutoIDD.get(sWirelessID);
            	break;
    
            case 84: // CLU_TASK_RECORD
            	if(m_mapWirelessToAutoidT == null)
            		m_mapWirelessToAutoidT = buildWirelessIdMap(84);
            	
            	lReturn = m_mapWirelessToAutoidT.get(sWirelessID);
            	break;

            case 77: // CLU_MEMO
            	if(m_mapWirelessToAutoidM == null)
            		m_mapWirelessToAutoidM = buildWirelessIdMap(77);
            	
            	lReturn = m_mapWirelessToAutoidM.get(sWirelessID);
            	break;
            	
            case 72: // HISTORY
            	if(m_mapWirelessToAutoidH == null)
            		m_mapWirelessToAutoidH = buildWirelessIdMap(72);
            	
            	lReturn = m_mapWirelessToAutoidH.get(sWirelessID);
            	break;
            	
            case 79: // OPPORTUNITY
            	if(m_mapWirelessToAutoidO == null)
            		m_mapWirelessToAutoidO = buildWirelessIdMap(79);
            	
            	lReturn = m_mapWirelessToAutoidO.get(sWirelessID);
            	break;
    	}
    	
    	// If the record is not found the return 0
    	if(lReturn != null)
    		return(lReturn.longValue());
    	else
    		return(0);
    }
}
