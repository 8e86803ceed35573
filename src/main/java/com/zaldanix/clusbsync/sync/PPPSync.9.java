package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.DealStages;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PPPSync {
    private ClxPPPHostService m_cHost = null;

    /**
     * Do we want to add items in HH into Contacts
     */
    protected boolean m_bSyncToAndroidContact = false;

    /**
     * Do we want to add items in HH to Google Calendar
     */
    protected boolean m_bSyncToAndroidCalendar = false;

    /**
     * Interface into android contacts
     */
    private ContactsSyncInterface m_cContactsSync = null;

    /**
     * Interface into google calendar
     */
    private CalendarSync m_cCalendarSync = null;

    /**
     * Header map into PC (for addresses)
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapA = null;

    /**
     * Header map into PC (for calendar)
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapD = null;

    /**
     * Header map into PC (for todos)
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapT = null;

    /**
     * Header map into PC (for memos)
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapM = null;

    /**
     * Header map into PC (for history)
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapH = null;

    /**
     * Header map into PC (for opportunities)
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapO = null;

    /**
     * Quick lookup to convert the wireless IDs of opportunities into auto ids in the database.
     * updateOpportunity adds new records to it as they are added
     */
    private Hashtable<String, Long> m_mapWirelessToAutoidO = null;

    /**
     * Quick lookup to track which opportunity records in the database
     * have been synced during this sync
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidO = null;

    /**
     * The exact time of the start of the sync
     */
    public long m_lSyncStart = 0;

    /**
     * When false, duplicates found for a new record are ignored if they were
     * already synced during this sync. When true, such records may be used
     * as the duplicate match.
     */
    private boolean m_bAllowDedupeToRecordsThisSync = false;
    ArrayList<Deals.DealStageInfo> m_listStages = null;
    protected long updateOpportunity(long lRecID, String sWirelessID, String sAction, ArrayList<FieldInfo> listFields) {
        ContentValues values = new ContentValues();
        String fieldName = null;
        String subject = null;
        String description = null;
        String category = null;
        String category2 = null;
        String category3 = null;
        String firstName = null;
        String lastName = null;
        String company = null;
        
        for(FieldInfo info : listFields) {
            // Field ids below 100000 index the deal field names
            if(info.m_lFieldID < 100000) {
        	fieldName = Deals.Fields.FIELDS_ALL[(int) info.m_lFieldID];
            }
            
            // Skip field types 6 and 7
            if(info.m_iFieldType == 7 || info.m_iFieldType == 6)
        	continue;
            
            if(info.m_lFieldID == 8) {
                // We will deal with the categories later
                category = info.m_sData;
            } else if(info.m_lFieldID == 100004) {
                // We will deal with the categories later
                category2 = info.m_sData;
            } else if(info.m_lFieldID == 100005) {
                // We will deal with the categories later
                category3 = info.m_sData;
            } else if(info.m_lFieldID == 5) {
        	description = info.m_sData;
            } else if(info.m_lFieldID == 1) {
        	subject = info.m_sData;
            } else if(info.m_lFieldID == 100035) {
        	// Ignored
        	
            } else if(info.m_lFieldID == 100007) {
        	firstName = info.m_sData;
            } else if(info.m_lFieldID == 100008) {
        	lastName = info.m_sData;
            } else if(info.m_lFieldID == 100009) {
        	company = info.m_sData;
            } else if(info.m_lFieldID == 37) {
        	// We use our own stage table
        	if(m_listStages == null)
            	    m_listStages = Deals.getStages(getContext());
        	
        	final String stageName = info.m_sData != null ? info.m_sData.trim() : "";
        	Deals.DealStageInfo stageInfo = null;
        	for(Deals.DealStageInfo stage : m_listStages) {
        	    if(stage.Name != null && stage.Name.equalsIgnoreCase(stageName)) {
        		stageInfo = stage;
        		break;
        	    }
        	}
        	// Unknown stages, other than the closed and inactive ones, get added to the stage table
        	if(stageInfo == null && stageName != null && stageName.length() > 0 && 
        		!stageName.equalsIgnoreCase("ClosedWon") && 
        		!stageName.equalsIgnoreCase("ClosedLost") && 
        		!stageName.equalsIgnoreCase("Inactive")) {
                    // We didn't find a stage that matches this one, add it
                    long lStartTime = System.currentTimeMillis();
                    long lSortOrder = DealStages.Instance.getHighestSortOrder() + 1;
                    ContentValues newValues = new ContentValues();
                    newValues.put("name", stageName);
                    newValues.put("sortorder", lSortOrder);
                    newValues.put("modifiedHH", lStartTime);
                    newValues.put("createDate", lStartTime);            
                     
                    long lRecordID = DealStages.Instance.addRecord(newValues);
                    stageInfo = new Deals.DealStageInfo(lRecordID, stageName, 1L);
                     
                    m_listStages.add(stageInfo);            	    
        	}
        	if(stageInfo != null) {
        	    values.put("stage", stageInfo != null ? stageInfo.Stage : 0L);
        	}
            } else if(info.m_iFieldType == 0) {
        	values.put(fieldName, info.m_sData);
            }
        }

        values.put("subject", subject);
        values.put("note", description);
        
        // See if we need to update the categories
        category = normalizeCategoryFromPC(category);
        values.put("clxcategory", Categories.getFirstCategory(category, ";"));
        values.put("multiCategory", category);
        if(category != null && category.length() > 0)
        {
            addOrUpdateCategories(category, category2, category3, 9);
        }
        
        // Find any linked records to this opportunity
        if(firstName != null || lastName != null || company != null)
        {
            ClSqlDatabase.LinkingInfo info = App.DB.findLinkingInfo(firstName, lastName, company, "\t");
            if(info != null)
            {
        	    values.put("multiContactIds", info.m_sMultipleContactIds);
        	    values.put("multiContactNames", info.m_sMultipleContactNames);
        	    
        	    addChangedLinkedContactIds(info.m_sMultipleContactIds);
            }
        }
        
        // Set deleted to false since the user just updated it
        values.put("clxdeleted", Integer.valueOf(0));
        
        // Make sure we update the wireless id 
        if(sWirelessID != null)
    	values.put("wirelessID", sWirelessID);

        // Set the last date this record was modified
        values.put("modifiedHH", Long.valueOf(m_lSyncStart));

        if(App.DB != null)
        {       
            // Just remove any fields we don't use
            ClSqlDatabase.removeUnsupported(values);
            
            // Initialize to the record they gave us
            long lRecordID = lRecID;   

            // If they didn't give us a record id, see if we can find
            // a duplicate record before we add it
            if(lRecordID == 0)
            {
                long[] alRecords = App.DB.findDuplicateDeals(values);
                if(alRecords != null && alRecords.length > 0)
                {
                    for(long lDupeRecordID : alRecords)
                    {
                        // Unless dedupe to records of this sync is allowed, a
                        // duplicate that was already synced during this sync is ignored
                        if(m_bAllowDedupeToRecordsThisSync || (m_mapSyncedAutoidO != null && !m_mapSyncedAutoidO.containsKey(lDupeRecordID)))
                        {
                            lRecordID = lDupeRecordID;
                            Log.d("PPPSync", "Found duplicate match (" + lRecordID + ")");
                            break;
                        }
                        
                        Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lDupeRecordID + ")");
                    }
                }
            }
                
            // See if we found a deal
            if(lRecordID != 0)
            {            
                Log.d("PPPSync", "updateDeal() updating " + subject);
                
                // Update the deal
                if(App.DB.updateDeal(lRecordID, values) < 0)
                   Log.d("PPPSync", "WARNING!! update FAILED!");
            }                
            else
            {
                Log.d("PPPSync", "updateDeal() adding " + subject);
                
                // Save this deal to the database
                lRecordID = App.DB.insertDeal(values);
                if(lRecordID < 0)
                {
                    Log.d("PPPSync", "WARNING!! add FAILED!!");
                }
                else
                {
                    // Add this wireless id to the map so we find this deal next time if they edit it in the same sync
                    if(m_mapWirelessToAutoidO != null)
                	m_mapWirelessToAutoidO.put(sWirelessID, lRecordID);                    
                }
            }            
                        
            // Keep track of the fact that we synced this record this sync
            if(lRecordID >= 0)
        	m_mapSyncedAutoidO.put(lRecordID, true);
            
            return lRecordID;
        } 
        
        // Return the record id they sent us
        return lRecID;
    }
    
    /**
     * Build a map to lookup records using the wireless id
     * @param iSyncType
     * @return
     */
    private Hashtable<String, Long> buildWirelessIdMap(int iSyncType)
    {
        Hashtable<String, Long> map = new Hashtable<String, Long>();
        String sId = null;
        
        if(App.DB != null)
        {
            Cursor cur = null;
            
            switch(iSyncType)
            {
                case 65: // 'A'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getContacts(fields, null, null);
                    break;
                }
                case 79: // 'O'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getDeals(fields, null, null, null);
                    break;
                }
                case 77: // 'M'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getMemos(fields, null, null, null);
                    break;
                }
                case 84: // 'T'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getTasks(fields, null, null, null);
                    break;
                }
                case 72: // 'H'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = History.getHistory(fields, null, null, null);
                    break;
                }
                case 68: // 'D'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getEvents(fields, null, null, null);
                    break;
                }
            }
            
            if(cur != null)
            {
                for(boolean bNext = cur.moveToFirst(); bNext; bNext = cur.moveToNext())
                {
                    long lAutoID = cur.getLong(0);
                    sId = cur.getString(1);
                    
                    map.put(sId, lAutoID);
                }
                cur.close();
            }
        }
        
        return map;
    }
    
    /**
     * Translate text from the PC format into the handheld format
     * @param sTranslate
     * @return
     */
    public static String translateToHH(String sTranslate)
    {
        String sRet = sTranslate;
        
        if(sRet != null)
        {
            // Carriage returns become new lines
            sRet = sRet.replace('\r', '\n');
            
            // The bell character stands for a tab
            sRet = sRet.replace('\u0007', '\t');
        }
        
        return sRet;
    }
    
    /**
     * Translate text from the handheld format into the PC format
     * @param sTranslate
     * @return
     */
    public static String translateToPC(String sTranslate)
    {
        String sRet = sTranslate;
        
        if(sRet != null)
        {
            // New lines become carriage returns
            sRet = sRet.replace('\n', '\r');
            
            // Tabs are sent as the bell character
            sRet = sRet.replace('\t', '\u0007');
            
            // Strip null characters
            sRet = sRet.replace("\0", "");
        }
        
        return sRet;
    }    
    
    /**
     * Normalize this priority to the task priority style in use
     * @param iPriority The priority to normalize
     * @param iMaxPriority The maximum priority of the other application 
     * @return the priority scaled to the task priority style
     */
    private int normalizePriority(int iPriority, int iMaxPriority)
    {
        final long style = Tasks.getPriorityStyle();
        int iMaxStyle = 3;
        if(style == 1L)
    	iMaxStyle = 5;
        
        // Re-distribute this priority for this app, rounding up when
        // the other application has more priority levels than we do
        int iPriorityRet = iPriority;
        if(iMaxPriority > 0)
        {
            if(iMaxStyle < iMaxPriority)
            	iPriorityRet = (iPriority * iMaxStyle + (iMaxPriority-1)) / iMaxPriority;
            else
            	iPriorityRet = (iPriority * iMaxStyle / iMaxPriority);
        }
        
        // Anything at or below 1 maps to priority 1
        if(iPriority <= 1)
    	iPriorityRet = 1;
        
        // Anything at or above the other application's max maps to our max
        if(iMaxPriority >= 0 && iPriority >= iMaxPriority)
    	iPriorityRet = iMaxStyle;
        
        // Make sure we can't be above the max style
        if(iPriorityRet > iMaxStyle)
    	iPriorityRet = iMaxStyle;
        
        return iPriorityRet;
    }
    
    /**
     * Delete a contact
     * @param iRec
     * @param sAction
     */
    protected void deleteContact(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteContact(" + iRec + ", " + sAction + ")");
        
        // Delete the android contact too
        if(m_bSyncToAndroidContact)
        {
            m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(iRec));
        }
        
        // Now remove it from our database
        Log.d("PPPSync", "Deleted " + App.DB.deleteContact(iRec) + " contacts");
    }
    
    /**
     * Delete a calendar event
     * @param iRec
     * @param sAction
     */
    protected void deleteEvent(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteEvent(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getEvent(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(22); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        // Delete the android appointment too
        if(m_bSyncToAndroidCalendar)
        {
            m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(iRec));
        }
        
        App.DB.deleteEvent(iRec);
        
        // We also need to delete any alarm associated to this record
        if(App.AlarmDB != null)
            App.AlarmDB.deleteEventAlarm(iRec);
    }
    
    /**
     * Delete a task/todo
     * @param iRec
     * @param sAction
     */
    protected void deleteToDo(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteToDo(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getTask(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(15); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        App.DB.deleteTask(iRec);
        
        // We also need to delete any alarm associated to this record
        if(App.AlarmDB != null)
            App.AlarmDB.deleteTaskAlarm(iRec);
    }
    
    /**
     * Delete a memo
     * @param iRec
     * @param sAction
     */
    protected void deleteMemo(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteMemo(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getMemo(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(10); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        App.DB.deleteMemo(iRec);
    }
    
    /**
     * Delete a history item
     * @param iRec
     * @param sAction
     */
    protected void deleteHistory(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteHistory(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = History.getRecord(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(12); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        History.delete(iRec);
    }
    
    /**
     * Delete an opportunity
     * @param iRec
     * @param sAction
     */
    protected void deleteOpportunity(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteOpportunity(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getDeal(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(13); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        App.DB.deleteDeal(iRec);
    }
    
    /**
     * Send the update command row for this sync type to the host
     */
    private void addCommandRow(int iSyncType)
    {
        try
        {
            String sCommand = null;
            
            // Get the command of this sync type
            switch(iSyncType)
            {
                case 65: // 'A'
                {
                    sCommand = "clxppp-update\taddr";
                    break;
                }
                case 84: // 'T'
                {
                    sCommand = "clxppp-update\ttodo";
                    break;
                }
                case 77: // 'M'
                {
                    sCommand = "clxppp-update\tmemo";
                    break;
                }
                case 68: // 'D'
                {
                    sCommand = "clxppp-update\tcal";
                    break;
                }
            }
            
            ClxPPPData cData = new ClxPPPData();
            cData.m_sType = String.valueOf((char)iSyncType);
            cData.m_iDataFlag = 0;

            // Send UTF-8 bytes when the host supports compression
            if(m_cHost.IsCompressionSupported())
            {
                cData.m_iDataType = 3;
                cData.m_cbData = sCommand.getBytes("UTF-8"); 
            }
            else
            {
                cData.m_iDataType = 1;
                cData.m_cbData = sCommand.getBytes();
            }
            cData.m_iDataSize = cData.m_cbData.length;
                
            // Send this row to the host
            m_cHost.MakeRecord(cData);
        }
        catch(Exception ex)
        {   
            Log.e("PPPSync", "addCommandRow()", ex);

        }
    }
    
    /**
     * Send a header row for this sync type to the host
     */
    private void addHeaderRow(int iSyncType, String cData)
    {
        try
        {
            ClxPPPData cPPPData = new ClxPPPData();
            cPPPData.m_sType = String.valueOf((char)iSyncType);
            cPPPData.m_iDataFlag = 0;

            // Send UTF-8 bytes when the host supports compression
            if(m_cHost.IsCompressionSupported())
            {
                cPPPData.m_iDataType = 3;
                cPPPData.m_cbData = cData.getBytes("UTF-8"); 
            }
            else
            {
                cPPPData.m_iDataType = 1;
                cPPPData.m_cbData = cData.getBytes();
            }
            cPPPData.m_iDataSize = cPPPData.m_cbData.length;
                
            // Send this row to the host
            m_cHost.MakeRecord(cPPPData);
        }
        catch(Exception ex)
        {   
            Log.e("PPPSync", "addHeaderRow()", ex);

        }
    }
    
    public String getHeaders(final int iSyncType, boolean bForProgress)
    {
    	setHeaderMaps();
    	
    	Hashtable<String, FieldInfo> map = null;
    	switch(iSyncType)
    	{
	        case 65: // 'A'
	        	map = m_cHeaderMapA;
	        	break;
	        case 68: // 'D'
	        	map = m_cHeaderMapD;
	        	break;
	        case 72: // 'H'
	        	map = m_cHeaderMapH;
	        	break;
	        case 79: // 'O'
	        	map = m_cHeaderMapO;
	        	break;
	        case 84: // 'T'
	        	map = m_cHeaderMapT;
	        	break;
	        case 77: // 'M'
	        	map = m_cHeaderMapM;
	        	break;
	        default:
	        	map = null;
	        	break;
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("Action");
    	sb.append("\t");
    	sb.append("UID");
    	if(bForProgress)
    	{
    		sb.append("\t");
    		sb.append("LASTMODIFIED");
    		
	    	switch(iSyncType)
	    	{
		        case 65: // 'A'
		        	sb.append("\t");
		        	sb.append("NEWFNAME");
		        	
		        	sb.append("\t");
		        	sb.append("NEWLNAME");

		        	sb.append("\t");
		        	sb.append("COMPANY");

		        	sb.append("\t");
		        	sb.append("HASPICTURE");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 72: // 'H'
		        	sb.append("\t");
		        	sb.append("SUBJECT");
		        	
		        	sb.append("\t");
		        	sb.append("TIMESTAMP");
		        	
		        	sb.append("\t");
		        	sb.append("TYPE");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 79: // 'O'
		        	sb.append("\t");
		        	sb.append("SUBJECT");
		        	
		        	sb.append("\t");
		        	sb.append("OPENDATE");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 84: // 'T'
		        	sb.append("\t");
		        	sb.append("SUBJECT");
		        	
		        	sb.append("\t");
		        	sb.append("DUEDATE");
		        	
		        	sb.append("\t");
		        	sb.append("DUETIME");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 77: // 'M'
		        	sb.append("\t");
		        	sb.append("NOTE");

		        	sb.append("\tCATEGORY");
		        	break;
	        	case 68: // 'D'
		        	sb.append("\t");
		        	sb.append("SUBJECT");

		        	sb.append("\t");
		        	sb.append("GMTSTARTDATE");
		        	
		        	sb.append("\t");
		        	sb.append("GMTSTARTTIME");
		        	
		        	sb.append("\t");
		        	sb.append("TYPE");
		        	
		        	sb.append("\t");
		        	sb.append("REPEAT");
		        	
		        	sb.append("\t");
		        	sb.append("REPEATEND");

		        	sb.append("\tCATEGORY");
		        	break;
	    	}
	    	
	    	String sHeader = sb.toString();
	    	return sHeader;
    	}
    	
    	Enumeration<String> keys = map.keys();
    	for(String key = null; keys.hasMoreElements();)
    	{
    		key = keys.nextElement();
    		if(key.equalsIgnoreCase("Action") || key.equalsIgnoreCase("UID"))
    			continue;
    		sb.append("\t" + key);
    	}
    	String sHeader = sb.toString();
    	
    	return sHeader;
    }
    
    /**
     * Get the header map for this fieldlist
     * @param iSyncType
     * @return
     */
    public Hashtable<String, FieldInfo> getHeaderMap(final int iSyncType)
    {
        Hashtable<String, FieldInfo> map = null;
        
        // Make sure we have populated our header maps
        setHeaderMaps();
        
        // Get the correct header
        switch(iSyncType)
        {
            case 65: // 'A'
            {
                map = m_cHeaderMapA;
                break;
            }
            case 68: // 'D'
            {
                map = m_cHeaderMapD;
                break;
            }
            case 79: // 'O'
            {
                map = m_cHeaderMapO;
                break;
            }
            case 77: // 'M'
            {
                map = m_cHeaderMapM;
                break;
            }
            case 84: // 'T'
            {
                map = m_cHeaderMapT;
                break;
            }
            case 72: // 'H'
            {
                map = m_cHeaderMapH;
                break;
            }
        }
        
        return map;
    }
    
    /**
     * Get a new list with all of the fields we want to return to the PC
     * @param iSyncType
     * @param listFields
     */
    public void initializeFieldList(final int iSyncType, ArrayList<FieldInfo>listFields, boolean bForProgress)
    {
    	Hashtable<String, FieldInfo> map = null;
    	switch(iSyncType)
    	{
	        case 65: // 'A'
	        	map = m_cHeaderMapA;
	        	break;
	        case 68: // 'D'
	        	map = m_cHeaderMapD;
	        	break;
	        case 72: // 'H'
	        	map = m_cHeaderMapH;
	        	break;
	        case 79: // 'O'
	        	map = m_cHeaderMapO;
	        	break;
	        case 84: // 'T'
	        	map = m_cHeaderMapT;
	        	break;
	        case 77: // 'M'
	        	map = m_cHeaderMapM;
	        	break;
	        default:
	        	map = null;
	        	break;
    	}
    	FieldInfo info = null;
	Enumeration<String> keys = map.keys();
    	listFields.clear();
    	listFields.add(new FieldInfo(map.get("ACTION")));
    	listFields.add(new FieldInfo(map.get("UID")));
    	
    	if(bForProgress)
    	{
    		// Add the add/modified time field
        	listFields.add(new FieldInfo(map.get("LASTMODIFIED")));
    		
	    	switch(iSyncType)
	    	{
		        case 65: // 'A'
		        	listFields.add(new FieldInfo(map.get("NEWFNAME")));
		        	listFields.add(new FieldInfo(map.get("NEWLNAME")));
		        	listFields.add(new FieldInfo(map.get("COMPANY")));
		        	listFields.add(new FieldInfo(map.get("HASPICTURE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 68: // 'D'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("GMTSTARTDATE")));
		        	listFields.add(new FieldInfo(map.get("GMTSTARTTIME")));
		        	listFields.add(new FieldInfo(map.get("TYPE")));
		        	listFields.add(new FieldInfo(map.get("REPEAT")));
		        	listFields.add(new FieldInfo(map.get("REPEATEND")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 72: // 'H'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("TIMESTAMP")));
		        	listFields.add(new FieldInfo(map.get("TYPE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 79: // 'O'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("OPENDATE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 84: // 'T'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("DUEDATE")));
		        	listFields.add(new FieldInfo(map.get("DUETIME")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 77: // 'M'
		        	listFields.add(new FieldInfo(map.get("NOTE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
	    	}
    	}
    	else
    	{
    		String sKey = null;
    		while(keys.hasMoreElements())
    		{
    			sKey = keys.nextElement();
    			if(sKey.equalsIgnoreCase("Action") || sKey.equalsIgnoreCase("UID"))
    				continue; // Added to all lists above
    			info = map.get(sKey);
    			listFields.add(new FieldInfo(info));
    		}
    	}
    }
}
