package com.zaldanix.clusbsync;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxStringToken;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PPPSync 
{
    private Vector<FieldInfo>   m_cHeaderFields      = null; 

    
    private Hashtable<String, Long> m_mapWirelessToAutoidA  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidM  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH  = null;

    private Hashtable<String, Long> m_mapTempIDToAutoIDD    = null;

    /***************************************************************
    * Parse a tab separated record packet and add, change or delete
    * the matching record. Returns false if another clxppp command
    * was found inside the packet.
    ***************************************************************/
    private boolean updateRecord(ClxPPPData p, int dRecordType)
    {
        try
        {
            String sData = null;
            // Data type 3 is decoded as UTF-8; any other type uses the platform default charset.
            if ( p.m_iDataType == 3 )
                sData = new String(p.m_cbData, "UTF-8");
            else
                sData = new String(p.m_cbData);
            
            ArrayList<FieldInfo> cRecFields = new ArrayList<FieldInfo>(); //Store all of the fields from the packet
            ClxStringToken   cTok;
            
            String              sWirelessID = null;
            String              sAction     = null;
            String              sNextToken	= null;
            String              sFirstToken = null;
            FieldInfo           cHeaderInfo = null;
            FieldInfo           cFI         = null;
            int                 x, dTokens = 0;
            
            cTok = new ClxStringToken(sData, '\t');
            dTokens = m_cHeaderFields.size();
            x = 0;
            
            while ( cTok.hasMoreTokens())
            {
                cHeaderInfo = null;
                // Tokens past the header's field count are still read so the count advances, but
                // they are dropped.
                if ( x < dTokens )
                    cHeaderInfo = m_cHeaderFields.get(x);

                sNextToken = null;
                if ( cHeaderInfo != null )
                {
                    cFI = new FieldInfo(cHeaderInfo);
                    sNextToken = cTok.getNextToken();
                    cFI.m_sData = translateToHH(sNextToken);
                        
                    // Only the last field is trimmed, removing trailing whitespace or a line
                    // ending left on the packet; inner fields keep their spaces.
                    if ( cTok.hasMoreTokens() == false )
                        cFI.m_sData = cFI.m_sData.trim();
                    
                    cRecFields.add(cFI);
                    
                    if ( cFI.m_iFieldType == 6 ) //Wireless id field
                        sWirelessID = cFI.m_sData;
                    else if ( cFI.m_iFieldType == 7 ) //Action field
                        sAction = cFI.m_sData;
    
                    if ( sFirstToken == null )
                        sFirstToken = cFI.m_sData;
                }
                else
                    sNextToken = cTok.getNextToken();    
                
                x++;
                
                // Stops after 151 tokens have been read, whatever the header holds, so a runaway
                // packet cannot loop on forever.
                if ( x > 150 )
                {
                    Log.d("PPPSync", "updateRecord() - Ending early, too many fields");
                    break;
                }
            }

            // Only a first field starting with clxppp makes this method return false; a packet
            // whose parsing throws is logged and still returns true.
            if ( sFirstToken.startsWith("clxppp") == true ) //For some reason we have found the start of another packet in the middle of this one! Ignore the rest
            {
                Log.d("PPPSync", "WARNING!! Found clxppp command in middle of packet! Ignoring remainder of packet");
                return false;
            }

            // Looked up before the action is checked; 0 means no local record is mapped to this
            // wireless id.
            long    dAutoID = getAutoIdFromPPPId(dRecordType, sWirelessID);

            // Actions match case-insensitively; any other action, or none, leaves the record
            // untouched.
            if ( sAction != null && (sAction.equalsIgnoreCase("change") == true || sAction.equalsIgnoreCase("add") == true ) )
            {
                switch ( dRecordType )
                {
                case 'A': //65
                    updateContact(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'D': //68
                    updateEvent(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'T': //84
                    updateToDo(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'M': //77
                    updateMemo(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'H': //72
                    updateHistory(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                }
            }
            else if ( sAction != null && sAction.equalsIgnoreCase("delete") == true)
            {
                switch ( dRecordType )
                {
                case 'A': //65
                    deleteContact(dAutoID, sWirelessID );
                    break;
                case 'D': //68
                    deleteEvent(dAutoID, sWirelessID );
                    break;
                case 'T': //84
                    deleteToDo(dAutoID, sWirelessID );
                    break;
                case 'M': //77
                    deleteMemo(dAutoID, sWirelessID );
                    break;
                case 'H': //72
                    deleteHistory(dAutoID, sWirelessID );
                    break;
                }
            }
            
        }
        catch ( Exception e )
        {
            // Errors are logged and swallowed so the caller goes on with the next packet.
            Log.e("PPPSync", "updateRecord()", e);
        }
        
        return true;
    }

    /**
     * Maps a wireless id to a local auto id for record type 'A', 'D', 'T', 'M' or 'H'. Each type's
     * map is built on first use and then reused. Returns 0 for an unknown type or an id with no
     * entry.
     */
    protected long getAutoIdFromPPPId(int dRecordType, String sWirelessID)
    {
        Long    dID         = null;
        long    dAutoID     = 0;

        switch ( dRecordType )
        {
        case 'A': //65
            if ( m_mapWirelessToAutoidA == null )
                m_mapWirelessToAutoidA = buildWirelessIdMap(65);
            
            dID = m_mapWirelessToAutoidA.get(sWirelessID);
            break;
        case 'D': //68
            if ( m_mapWirelessToAutoidD == null )
                m_mapWirelessToAutoidD = buildWirelessIdMap(68);
            
            dID = m_mapWirelessToAutoidD.get(sWirelessID);
            // Events alone also fall back to the temporary id map, when it exists.
            if ( dID == null && m_mapTempIDToAutoIDD != null )
                dID = m_mapTempIDToAutoIDD.get(sWirelessID);
            break;
        case 'T': //84
            if ( m_mapWirelessToAutoidT == null )
                m_mapWirelessToAutoidT = buildWirelessIdMap(84);
            
            dID = m_mapWirelessToAutoidT.get(sWirelessID);
            break;
        case 'M': //77
            if ( m_mapWirelessToAutoidM == null )
                m_mapWirelessToAutoidM = buildWirelessIdMap(77);

            dID = m_mapWirelessToAutoidM.get(sWirelessID);
            break;
        case 'H': //72
            if ( m_mapWirelessToAutoidH == null )
                m_mapWirelessToAutoidH = buildWirelessIdMap(72);
                
            dID = m_mapWirelessToAutoidH.get(sWirelessID);
            break;
        default:
            dID = null;
            break;
        }
        
        if ( dID != null )
            dAutoID = dID;
        
        return dAutoID;
    }
}
