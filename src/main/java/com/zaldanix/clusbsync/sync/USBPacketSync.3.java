package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a USB packet sync. Device changes are sent to the PC in JSON batches, and PC packets are
 * applied to the local database, one type letter at a time.
 */
public class USBPacketSync {
    // Number of records to collect before sending them as one batch
    public static int UPDATE_BATCH_SIZE = 100;

    private Context m_cContext = null;          // Context used for the history lookups
    private boolean m_bCancel = false;          // Cancel the current action and return as soon as possible
    private ContactsSyncInterface m_cContactsSync = null; // Syncs with the Android contacts database
    private CalendarSync m_cCalendarSync = null;          // Syncs with the Android calendar database
    public Callback m_cSyncCallback = null;               // Notified when the sync completes
    private boolean m_bSyncToAndroidContact = false;      // If true, then we are going to sync to the Android contacts database
    private boolean m_bSyncToAndroidCalendar = false;     // If true, then we are going to sync to the Android calendar database

    // Saved as the "cloudRereadHH" preference
    private boolean m_bRereadHH = false;
    
    // Ids of changed contacts whose hasHistory flag is updated at the end of the sync
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
    
    // Settings - sync direction for each type
    private int[] m_iSync = {1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Both arrays are static, so they are shared by every instance.
     */
    private static long[] m_lastSyncTime;   // Time of the last sync for each type
    private static final int[] m_iTypes;    // Type letter of each conduit
    // Set when records are exchanged with the PC
    private boolean m_bPCChanged = false;
    // Set when deletes were found on the device
    private boolean m_bDeviceChanged = false;        
    private boolean m_bSyncAttachments = false;

    // The type currently being synced
    private int m_iCurrentType = 0;

    // The index of our current packet
    private int m_iPacketIndex = 0;

    // Can be used to prevent duplicate records
    private boolean m_bDedupeRecords = true;
    
    // Link info collected during the sync, used to update the contact links at the end
    public ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();

    // True if categories should be created from the synced records
    private boolean m_bCreateCategoriesFromSync = true;
    
    /**
     * Read* stages mark device changes being sent to the PC. Write* stages mark PC packets being
     * applied on the device.
     */
    public enum SyncStage
    {
        None,
        Start,
        ReadNativeContacts,
        ReadNativeEvents,
        ReadContacts,
        ReadEvents,
        ReadTasks,
        ReadMemos,
        ReadHistories,
        ReadExpenses,
        ReadOpportunities,

        WaitPC,
        WriteContacts,
        WriteEvents,
        WriteTasks,
        WriteMemos,
        WriteHistories,
        WriteExpenses,
        WriteOpportunities,

        WriteNativeContacts,
        WriteNativeEvents,

        Cleanup,
        End
    }
    
    private void loadSettings() {
        Log.d("USBPacketSync", "loadSettings()");

        // Select and Update to the Android database
        long nSyncAndroidContacts = App.DB.getPrefLong("syncAndroidContactsToPC", 1);
        // Contacts default to enabled (1) when the preference is missing. The calendar defaults to
        // disabled (0).
        m_bSyncToAndroidContact = (nSyncAndroidContacts != 0);
        long nSyncAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0);
        m_bSyncToAndroidCalendar = (nSyncAndroidCalendar != 0);

        // Sync direction of each type
        long usbpacketSyncA = App.getPrefLong("usbpacketSyncA");
        long usbpacketSyncD = App.getPrefLong("usbpacketSyncD");
        long usbpacketSyncT = App.getPrefLong("usbpacketSyncT");
        long usbpacketSyncM = App.getPrefLong("usbpacketSyncM");
        long usbpacketSyncH = App.getPrefLong("usbpacketSyncH");
        long usbpacketSyncX = App.getPrefLong("usbpacketSyncX");
        long usbpacketSyncO = App.getPrefLong("usbpacketSyncO");

        // Last sync time of each type
        long usbpacketLastSyncA = App.getPrefLong("usbpacketLastSyncA");
        long usbpacketLastSyncD = App.getPrefLong("usbpacketLastSyncD");
        long usbpacketLastSyncT = App.getPrefLong("usbpacketLastSyncT");
        long usbpacketLastSyncM = App.getPrefLong("usbpacketLastSyncM");
        long usbpacketLastSyncH = App.getPrefLong("usbpacketLastSyncH");
        long usbpacketLastSyncX = App.getPrefLong("usbpacketLastSyncX");
        long usbpacketLastSyncO = App.getPrefLong("usbpacketLastSyncO");
        // 8 must match the lengths of m_iTypes, m_iSync and m_lastSyncTime.
        for (int i = 0; i < 8; i++)
        {
            switch(m_iTypes[i])
            {
            case 'A':
                m_iSync[i] = (int)usbpacketSyncA; 
                m_lastSyncTime[i] = usbpacketLastSyncA;
                break;
            case 'D':
                m_iSync[i] = (int)usbpacketSyncD; 
                m_lastSyncTime[i] = usbpacketLastSyncD;
                break;
            case 'T':
                m_iSync[i] = (int)usbpacketSyncT; 
                m_lastSyncTime[i] = usbpacketLastSyncT;
                break;
            case 'M':
                m_iSync[i] = (int)usbpacketSyncM; 
                m_lastSyncTime[i] = usbpacketLastSyncM;
                break;
            case 'H':
                m_iSync[i] = (int)usbpacketSyncH; 
                m_lastSyncTime[i] = usbpacketLastSyncH;
                break;
            case 'X':
                m_iSync[i] = (int)usbpacketSyncX; 
                m_lastSyncTime[i] = usbpacketLastSyncX;
                break;
            case 'O':
                m_iSync[i] = (int)usbpacketSyncO; 
                m_lastSyncTime[i] = usbpacketLastSyncO;
                break;
            case 'Y':
                // 'Y' never reads or writes a last sync time, and saveSettings does not store one.
                m_iSync[i] = 0; // Categories are never sent from the device
                break;
            }
        }
        
        m_bRereadHH = App.getPrefBool("cloudRereadHH");
        m_bDedupeRecords = App.getPrefBool("dedupeRecords");
        m_bCreateCategoriesFromSync = App.getPrefBool("categoryCreateCategoriesFromSync");
        m_bSyncAttachments = App.getPrefBool("syncAttachmentsUSBPacket");
        
        Log.d("USBPacketSync", "CreateCategoriesFromSync: " + m_bCreateCategoriesFromSync);
    }
    
    /**
     * Saves the settings 
     */
    private void saveSettings() {
        Log.d("USBPacketSync", "saveSettings()");
                
        if(App.DB != null) {
            long lLatestLastSyncTime = 0; 
            
            // Groups the preference writes so they are saved together.
            App.DB.beginTransaction("saveSettings()");
                       
            for (int i = 0; i < 8; i++)
            {
                // The latest time is only logged, not stored.
                if(m_lastSyncTime[i] > lLatestLastSyncTime)
                    lLatestLastSyncTime = m_lastSyncTime[i];
                
                switch(m_iTypes[i])
                {
                case 'A':    App.setPrefLong("usbpacketLastSyncA", m_lastSyncTime[i]); break;
                case 'D':    App.setPrefLong("usbpacketLastSyncD", m_lastSyncTime[i]); break;
                case 'T':    App.setPrefLong("usbpacketLastSyncT", m_lastSyncTime[i]); break;
                case 'M':    App.setPrefLong("usbpacketLastSyncM", m_lastSyncTime[i]); break;
                case 'H':    App.setPrefLong("usbpacketLastSyncH", m_lastSyncTime[i]); break;
                case 'X':    App.setPrefLong("usbpacketLastSyncX", m_lastSyncTime[i]); break;
                case 'O':    App.setPrefLong("usbpacketLastSyncO", m_lastSyncTime[i]); break;
                }
            }

            App.DB.setPrefBool("cloudRereadHH", m_bRereadHH);
            
            Log.d("USBPacketSync", "saveSettings() Latest Last Sync Time: " + lLatestLastSyncTime);
            App.DB.endTransaction();
            
            // true forces the preferences to be written now instead of later.
            App.DB.checkCommitPrefs(true); // Save the preferences right now
        }
    }    
    
    private void onComplete() {
        Log.d("USBPacketSync", "onComplete()");
        
        // The callback is optional. A null callback means no notification.
        if(m_cSyncCallback != null)
            m_cSyncCallback.onComplete();
    }
    
    /**
     * Loads the records from the Android system database if enabled through preferences
     */
    private void syncFromAndroidDb() {
        Log.d("USBPacketSync", "syncFromAndroidDb() START");
        
        // Skipped while the Android sync service is running, so the two syncs do not read the
        // native databases at the same time.
        if(!AndroidSyncService.isInstanceSyncing()) {
            if(m_bSyncToAndroidContact && m_cContactsSync != null) {               
                Log.d("USBPacketSync", "syncFromAndroidDb() syncing contacts");
                // Both read and write permission are needed. Without them this step is only
                // logged, and the sync goes on.
                if(App.hasPermission(getContext(), new String[] {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}))
                    m_cContactsSync.sync(-1); // -1 means check on all contacts
                else
                    Log.d("USBPacketSync", "Unable to sync contacts, permission not allowed");
            }
            
            // Handle Calendar if enabled
            if(m_bSyncToAndroidCalendar && m_cCalendarSync != null) {
                Log.d("USBPacketSync", "syncFromAndroidDb() syncing calendar");
                if(App.hasPermission(getContext(), new String[] {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}))
                    m_cCalendarSync.sync(-1); // -1 means check on all events
                else
                    Log.d("USBPacketSync", "Unable to sync calendar, permission not allowed");
            }
        }
        else
            Log.d("USBPacketSync", "syncFromAndroidDb() skipping sync, since already running");
        
        Log.d("USBPacketSync", "syncFromAndroidDb() END");
    }
    
    /**
     * Adds the contact id's of a ";" separated list
     * @param szList String to parse to get the contact id's from
     */
    protected void addChangedLinkedContactIds(String szList) {
        String[] szContactIds = CL_Tables.listToArray(szList, ";"); 
        if(szContactIds != null)
        {
            for(int i = 0, iCount = szContactIds.length; i < iCount; i++)
            {
                // The Hashtable keeps each id once. A non-numeric entry throws
                // NumberFormatException, and ids added before it stay in the table.
                m_hashChangedLinkedContactIds.put(Long.parseLong(szContactIds[i]), true);
            }
        }
    }
    
    /**
     * Updates the hasHistory flag of every changed contact
     */
    protected void updateChangedLinkedContactIds() {
        Log.d("USBPacketSync", "updateChangedLinkedContactIds() START");
        
        try
        {
            // Nothing to check. Returns before any transaction is opened.
            if(m_hashChangedLinkedContactIds.size() == 0)
            {
                Log.d("USBPacketSync", "updateChangedLinkedContactIds() END, no changed contacts to check linked records for");
                return;
            }
            
            ContentValues values = new ContentValues();
            long lStartTime = System.currentTimeMillis();
            
            Log.d("USBPacketSync", "Checking " + m_hashChangedLinkedContactIds.size() + " contacts");
            
            Record.HasHistoryInfo cInfo = null; 
            // Record.HasHistoryInfo is built only for 50 or more contacts. Below that, null is
            // passed and each lookup runs on its own.
            if(m_hashChangedLinkedContactIds.size() >= 50) {
                // There are a lot of updates need processing, lets calc the info we will need up front to make things go faster
                cInfo = new Record.HasHistoryInfo();
                
                Log.d("USBPacketSync", "Using HasHistoryInfo speed improvements for larger list");
            }
            
            if(App.DB.inTransaction())
                Log.d("USBPacketSync", "updateChangedLinkedContactIds() Currently in a transaction");
            
            App.DB.beginTransaction("updateChangedLinkedContactIds()");
            
            Iterator<Map.Entry<Long, Boolean>> hashIterator = null;
            Set<Map.Entry<Long, Boolean>> hashSet = m_hashChangedLinkedContactIds.entrySet();
            if(hashSet != null)
                hashIterator = hashSet.iterator();
            
            int iIndex = 0;
            int iSaveIndex = 0;
            
            while(hashIterator != null && hashIterator.hasNext()) {
                if(iIndex % 10 == 0)
                    Log.d("USBPacketSync", "updateChangedLinkedContactIds() on contact #" + iIndex);
                
                // Tested before the increment, so each transaction commits 20 contacts. The first
                // commit comes just before the 21st.
                if(iSaveIndex >= 20) { // Save changes every x number of updates
                    App.DB.endTransaction();
                    App.DB.beginTransaction("updateChangedLinkedContactIds()");
                    iSaveIndex = 0;
                }
                iSaveIndex++;
            
                Map.Entry<Long, Boolean> kvpEntry = hashIterator.next();                              
                try
                { 
                    values.put("hasHistory", Record.hasHistory(m_cContext, kvpEntry.getKey(), cInfo));
                }
                catch (Exception ex)
                {
                    // A failed lookup still writes 0, so the contact is updated rather than
                    // skipped.
                    values.put("hasHistory", 0);
                    Log.e("USBPacketSync", "updateChangedLinkedContactIds() failed for contact, setting to undefined", ex);
                }
                
                App.DB.updateContact(kvpEntry.getKey(), values);
                
                iIndex++;               
                
                // After 10 seconds the loop stops. The clear() below still drops the unchecked
                // ids, so they are not retried in a later call.
                if(System.currentTimeMillis() - lStartTime > 1000 * 10) { // 10 seconds
                    Log.d("USBPacketSync", "updateChangedLinkedContactIds() Taking too long, skipping remainder (On #" + iIndex + ")");
                    break;
                }
            }
            
            App.DB.endTransaction();
            // Not reached when an exception is thrown, so the ids stay queued for the next call.
            m_hashChangedLinkedContactIds.clear();
            
            Log.d("USBPacketSync", "updateChangedLinkedContactIds() END (" + iIndex + " contacts)");
        }
        catch (Exception ex)
        {
            Log.e("USBPacketSync", "updateChangedLinkedContactIds()", ex);
        }
    }
    
    //#########################################################################
    //
    // Functions used to send data (the updates)
    //
    //#########################################################################
    
    
    /**
     * Sends the inserts, updates and deletes of every type that syncs from the device in batches
     * @return 2 if cancelled, otherwise 1
     */
    private int processChangesFromDevice() {
        Log.d("USBPacketSync", "processChangesFromDevice() START");
    
        boolean bFailed = false;

        try
        {
            if(m_bCancel == true)
            {
                Log.d("USBPacketSync", "processChangesFromDevice() returning early - m_bCancel = true");
                return 2;
            }
                 
            // Make it so all the attachments associated w/ records can be marked as changed
            if(m_bSyncAttachments)
            	App.DB.updateAttachmentChangesInTable();
            
            // Put the main data in
        	for(int i = 0; i < m_iTypes.length; i++)
            {
        		// m_iSync per type: 1 or 3 sends device changes, and 1 or 2 receives PC changes
        		// (see processChangesFromPC). So 1 is both ways, 3 is device to PC only, 2 is PC
        		// to device only, and any other value (such as 0) skips the type.
        		if(m_iSync[i] != 1 && m_iSync[i] != 3)
        		{
        			Log.d("USBPacketSync", "Skipping conduit " + (char)m_iTypes[i] + ", not enabled for sync");
        			continue;
        		}
        		
        		m_iCurrentType = m_iTypes[i];
        		// Reset for every type, so packet numbering starts over per conduit.
        		m_iPacketIndex = 1; // 1 means we are at the beginning.

                switch(m_iCurrentType)
                {
                case 'A':
                	Log.d("USBPacketSync", "------- Sending Contact Changes -------");
                	updateDisplay(SyncStage.ReadContacts, 0, 0);
                	break;
                case 'T':
                	Log.d("USBPacketSync", "------- Sending ToDo Changes ----------");
                	updateDisplay(SyncStage.ReadTasks, 0, 0);
                	break;
                case 'D':
                	Log.d("USBPacketSync", "------- Sending Event Changes ---------");
                	updateDisplay(SyncStage.ReadEvents, 0, 0);
                	break;
                case 'M':
                	Log.d("USBPacketSync", "------- Sending Memo Changes ----------");
                	updateDisplay(SyncStage.ReadMemos, 0, 0);
                	break;
                case 'H':
                	Log.d("USBPacketSync", "------- Sending History Changes -------");
                	updateDisplay(SyncStage.ReadHistories, 0, 0);
                	break;
                case 'O':
                	Log.d("USBPacketSync", "------- Sending Deal Changes -------");
                	updateDisplay(SyncStage.ReadOpportunities, 0, 0);
                	break;
                case 'X':
                	Log.d("USBPacketSync", "------- Sending Expense Changes -------");
                	updateDisplay(SyncStage.ReadExpenses, 0, 0);
                	break;
                }

                // Use a JSONArray of JSONObjects
                JSONArray jsonInserts = new JSONArray();
                JSONArray jsonUpdates = new JSONArray();
                JSONArray jsonDeletes = new JSONArray();

                int iWritten = 0;
                // true starts at the first changed record of the type. false continues from the
                // last one.
                JSONObject jsonContactUpdate = getNextRecord(m_iCurrentType, true);
                while(jsonContactUpdate != null)
                {  
                    m_bPCChanged = true;
                    iWritten++;

                    // A record without "Id" throws here. The outer catch then ends the whole pass,
                    // including all later types.
                    String sRecordID = jsonContactUpdate.getString("Id");
                    
                    // If File Attachments are enabled, then read and send them
                    if(m_bSyncAttachments)
                    	jsonContactUpdate.put("Attachments", updateDeviceAttachments(getAutoIdFromPPPId(m_iTypes[i], sRecordID), CL_Tables.clTypeToDJOType(m_iTypes[i])));
                    
                    // isAdd decides whether the record is sent as an insert or an update.
                    if(isAdd(m_iCurrentType, sRecordID) == true)
                    {
                        jsonInserts.put(jsonContactUpdate);                       
                    }
                    else
                    {
                        jsonUpdates.put(jsonContactUpdate);
                    }

                    // Checked after the record is queued, so the record just read still goes out
                    // with the remaining batch.
                    if(m_bCancel == true)
                    {
                        Log.d("USBPacketSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                        break;
                    }

                    // Only the updates count toward the batch limit here. Inserts keep collecting
                    // in jsonInserts until the delete pass or the final send below.
                    if(jsonUpdates.length() >= UPDATE_BATCH_SIZE)
                    {
                        // Send the batch and then create the array again
                        if(sendUpdates(m_iCurrentType, jsonInserts, jsonUpdates, jsonDeletes) == true)
                        {
                            jsonUpdates = new JSONArray();
                            jsonContactUpdate = getNextRecord(m_iCurrentType, false);       
                        }
                        else
                        {
                    		bFailed = true;
                    		// A failed send skips the delete pass. bFailed is never reset, so
                    		// every later type also skips its deletes. Whatever is still queued
                    		// for this type is tried once more by the final send.
                    		break;
                        }
                    }
                    else
                    {
                        jsonContactUpdate = getNextRecord(m_iCurrentType, false);
                    }
                }

                Log.d("USBPacketSync", "Finished processing " + iWritten + " records");
            
                JSONObject jsonDeleteUpdate;
                iWritten = 0;
                
                if(bFailed == false)
                {
	                // Now lets deal with all the deleted records
	                jsonDeleteUpdate = getNextDelete(m_iCurrentType, true);
	                while(jsonDeleteUpdate != null)
	                {                   
	                    m_bDeviceChanged = true;
	                    // Checked before the delete is added, so no batch exceeds
	                    // UPDATE_BATCH_SIZE entries. With 100, holding 60 updates and 40 deletes
	                    // sends the batch before the 101st entry is queued.
	                    if(jsonInserts.length() + jsonUpdates.length() + jsonDeletes.length() >= UPDATE_BATCH_SIZE)
	                    {
	                        // Send a batch and reset                                            
	                        sendUpdates(m_iCurrentType, jsonInserts, jsonUpdates, jsonDeletes);
	                        jsonInserts = new JSONArray();
	                        jsonUpdates = new JSONArray();
	                        jsonDeletes = new JSONArray();                    
	                    }
	
	                    iWritten++;
	
	                    // Add the delete
	                    jsonDeletes.put(jsonDeleteUpdate);
	                                    
	                    if(m_bCancel == true)
	                    {
	                        Log.d("USBPacketSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
	                        break;
	                    }
	
	                    // Now lets get another record
	                    jsonDeleteUpdate = getNextDelete(m_iCurrentType, false);
	                }
	
	                Log.d("USBPacketSync", "Finished processing " + iWritten + " deletes");            
                }
                                
                // Leftovers are sent even after a cancel, so records already read are not left
                // half sent.
                if(jsonInserts.length() > 0 || jsonUpdates.length() > 0 || jsonDeletes.length() > 0)
                {
                	if (sendUpdates(m_iCurrentType, jsonInserts, jsonUpdates, jsonDeletes) == false)
                	{
                		bFailed = true;
                	}
                }     
			}
			
        }
        catch (Exception ex)
        {
        	Log.e("USBPacketSync", "processChangesFromDevice()", ex);
        }        
        
        // Done
        m_iCurrentType = 0;
        Log.d("USBPacketSync", "processChangesFromDevice() END");
        // Also reached after a cancel inside the loops, a failed send or an exception. Callers get
        // 2 only from the check at the top.
        return 1;
    }
    
    
    //#########################################################################
    //
    // Functions used to receive and deal with data updates from the PC
    //
    //#########################################################################

    
    /**
     * Gets the changes from the PC and applies them to the handheld database.
     * @return 2 if cancelled, otherwise 1
     */
    private int processChangesFromPC() {
        Log.d("USBPacketSync", "processChangesFromPC() START");
        int iPacketsProcessed = 0;
        SyncStage cPacketState = SyncStage.WriteContacts; // Used to tell the display what we are doing      

        try {
            if(m_bCancel == true) {
                Log.d("USBPacketSync", "processChangesFromPC() returning early - m_bCancel = true");
                return 2;
            }
            
            // Stored before any packet arrives, so it is set even if the pass is later cancelled
            // or fails.
            long lSyncTime = System.currentTimeMillis();
            App.DB.setPrefLong("lastSync_PcTime", lSyncTime);
            Log.d("USBPacketSync", "Setting Last PC Sync time: " + lSyncTime);

            // Loop through all records getting/updating as we go
            for(int i = 0; i < m_iTypes.length; i++)
            {
                // Only types whose direction includes PC to device (1 or 2) are received.
                if(m_iSync[i] != 1 && m_iSync[i] != 2) // Only types that sync from the PC
                {
                    Log.d("USBPacketSync", "Skipping conduit " + (char)m_iTypes[i] + ", not enabled for sync");
                    continue;
                }
                
                m_iCurrentType = m_iTypes[i];
                switch(m_iCurrentType)
                {
                case 'A':    cPacketState = SyncStage.WriteContacts;         App.DB.getRecordCount("contacts"); break;
                case 'D':    cPacketState = SyncStage.WriteEvents;           App.DB.getRecordCount("calendar"); break;
                case 'M':    cPacketState = SyncStage.WriteMemos;            App.DB.getRecordCount("memos"); break;
                case 'T':    cPacketState = SyncStage.WriteTasks;            App.DB.getRecordCount("tasks"); break;
                case 'H':    cPacketState = SyncStage.WriteHistories;        App.DB.getRecordCount("history"); break;
                case 'X':    cPacketState = SyncStage.WriteExpenses;         App.DB.getRecordCount("expenses"); break;
                case 'O':    cPacketState = SyncStage.WriteOpportunities;    App.DB.getRecordCount("deals"); break;
                // Categories have no stage of their own and show as WriteHistories.
                case 'Y':    cPacketState = SyncStage.WriteHistories;        App.DB.getRecordCount("categories"); break;
                }
                
                updateDisplay(cPacketState, 0, 0);
                
                if(m_bCancel == true) {
                    Log.d("USBPacketSync", "processChangesFromPC() returning early - m_bCancel = true");
                    return 2;
                }
                    
                // getData takes the index into m_iTypes, not the type letter. true asks for the
                // first packet.
                JSONObject jReceivedPacket = getData(i, true);
                iPacketsProcessed = 0;
                // A null or empty packet ends this type.
                while(jReceivedPacket != null && jReceivedPacket.length() > 0)
                {
                    m_bPCChanged = true;                    
                    
                    if(m_bCancel == true)
                    {
                        Log.d("USBPacketSync", "processChangesFromPC() returning early - m_bCancel = true");
                        // Only leaves this type's packet loop. The next type returns 2 at the
                        // check above. After the last type, labels and links are still updated.
                        break;
                    }
                    
                    Log.d("USBPacketSync", "Records: " + jReceivedPacket.toString());
                    
                    // The purge runs before the packet's inserts, updates and deletes, so the
                    // records the packet brings are kept.
                    int nPurge = jsonGetInt(jReceivedPacket, "Purge", 0);
                    if(nPurge == 1) {
                        // Collect the excluded category names, if any
                        String[] szCategoriesAllowedToDelete = null;                        
                        JSONArray jExcluded = jsonGetArray(jReceivedPacket, "ExcludedCategories");
                        if(jExcluded != null && jExcluded.length() > 0) {
                            // Create the array
                            szCategoriesAllowedToDelete = new String[jExcluded.length()];
                            for(int ii = 0, jj = jExcluded.length(); ii < jj; ii++) {
                                szCategoriesAllowedToDelete[ii] = jExcluded.getString(ii);
                            }
                        }
                    
                        // Clear the list of all records
                        purgeHH(m_iCurrentType, szCategoriesAllowedToDelete);
                    }
                    
                    JSONArray jInserts = jsonGetArray(jReceivedPacket, "Inserts");
                    JSONArray jUpdates = jsonGetArray(jReceivedPacket, "Updates");
                    JSONArray jDeletes = jsonGetArray(jReceivedPacket, "Deletes");                    

                    Log.d("USBPacketSync", "processChangesFromPC() Packet: " + ((jInserts != null) ? jInserts.length() : 0) + 
                              " inserts, " + ((jUpdates != null) ? jUpdates.length() : 0) + "updates, " + 
                              ((jDeletes != null) ? jDeletes.length() : 0) + " deletes");
                    
                    // Inserts, then updates, then deletes, so a record added and removed in the
                    // same packet ends up deleted.
                    if(jInserts != null) 
                    	processUpdateBatch(jInserts, cPacketState, iPacketsProcessed);

                    if(jUpdates != null) 
                    	processUpdateBatch(jUpdates, cPacketState, iPacketsProcessed);
                    
                    if(jDeletes != null)
                    	processDeleteBatch(jDeletes, cPacketState, iPacketsProcessed);                                      
                    
                    // Now lets get another packet
                    iPacketsProcessed++;
                    jReceivedPacket = this.getData(i, false);
                }
            }
            
            // Runs once after all types. It is skipped when the pass returns early on cancel or
            // throws.
            updateUserLabels();
            
            // Update the contact links collected during the sync
            PPPSync.updateContactLinks(m_listLinkInfo);
        }
        catch (Exception e) {
        	Log.e("USBPacketSync", "processChangesFromPC()", e);
        }
  
        m_iCurrentType = 0;
        Log.d("USBPacketSync", "processChangesFromPC() END");
        return 1;
    }
    
    /**
     * Implemented by the caller to follow progress and completion. onStage may be called many
     * times, and onComplete is called once the sync finishes.
     */
    public interface Callback {
        /**
         * Called by the sync class to indicate the current stage
         * @param stage Stage of the sync
         * @param progress Progress of the stage
         */
        public void onStage(SyncStage stage, int progress);
        
        /**
         * Gets called when the sync is complete
         */
        public void onComplete();
    }
}
