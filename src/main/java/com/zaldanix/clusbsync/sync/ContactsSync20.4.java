package com.zaldanix.clusbsync.sync;

import android.database.Cursor;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Syncs contacts from the PC to the Android database.
 */
public class ContactsSync20 implements ContactsSyncInterface
{
    //The highest contact id as we process the records. If we purged then we set the pref to this value when doing the last step
    private long m_lHighestContactID = 0;
    
    //When we need to cancel the sync we set this to true
    private boolean m_bCancel = false;

    //The account that we are currently syncing to
    private String m_sAccountName = null;     

    //Should we sync using categories?
    private boolean m_bSyncUsingCategories = false;

    //Should we sync from the PC to Android?
    private boolean m_bSyncPCToAndroid = false;

    //An optional list of IDs that we will force sync
    private ArrayList<Long> m_arraySyncAutoIds = null;
    
    /**
     * Public result counters. This method only increments them and never resets them, so they add
     * up across calls on the same instance.
     */
    public boolean SYNCRESULT_PURGED;
    public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE          = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE        = 0;
    public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE        = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE   = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE = 0;    

    private long m_lTotalReadTime;
    private long m_lTotalWriteTime;
    private boolean m_bSyncPrivate;

    @Override
    public boolean syncToAndroidDB() 
    {
        // Used for memory stats and garbage collection
        Runtime rt = Runtime.getRuntime();

        Hashtable<Long, Boolean> syncedContacts = new Hashtable<Long, Boolean>();
        
        Log.d("ContactsSync20", "syncToAndroidDB()");
        
        // Load any setup/options we need
        loadSettings();
        
        // Perform any needed setup/initialization
        initializeSync();

        // If this is not a two way sync then skip processing
        if(!m_bSyncPCToAndroid)
        {
            Log.d("ContactsSync20", "syncToAndroidDB() skipping, set for one way sync");
            // Returning here happens before any pref is read or written, so a one-way sync leaves
            // every sync marker untouched.
            return false;
        } // If we are not syncing to android then don't even bother
        
        Cursor cursorContacts = null;
        long lContactAndroidId = 0;
        long lContactPCId = 0;
        long lContactModDate = 0;
        long lContactDeleted = 0;
        long lLastModDate = 0;
        long lLatestModDate = 0;
        String sPurge = null;
        long lContactLastModToAndroid = 0;
        boolean bPurging = false;     
        String sAccount = null;
        
        int i = 0;
        // The timing totals start from zero on every run that gets past the one-way check.
        m_lTotalWriteTime = 0;
        m_lTotalReadTime = 0;

        Log.d("ContactsSync20", "Free Memory (START): " + rt.freeMemory());

        // Read the last PC sync time from the DB (the value is not used here)
        App.DB.getPrefLong("lastSync_PcTime", 0);
        
        // Get the pre-processed last PC sync time from the DB.  This is used to OVERRIDE the PC as the last sync time, so
        // contacts that have not changed can be forced over to the android device.
        lLastModDate = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);

        // Check to see if there are any contacts that need to be purged,
        // if so treat this like a first sync.
        sPurge              = App.DB.getPrefStr("purge", null);
        App.DB.getPrefStr("excludedCategoriesA", null);
        
        // Get the last time this addon was synced to android
        long lLastSyncToAndroid = App.DB.getPrefLong("lastSyncToAndroid", 0);
        

        // A purge is requested by an 'A' or 'a' anywhere in the pref. If purgeContacts fails, the
        // method returns false before any marker or the purge flag is changed, so the purge is
        // attempted again next run.
        if(sPurge != null && (sPurge.contains("A") || sPurge.contains("a")))
        {
            // To remove possibly inconsistent data we will purge all contacts and force a total resync
            if(purgeContacts() == true)
                SYNCRESULT_PURGED = true;
            else
                return(false);

            // bPurging makes the final step store lastContactId, which only a full resync does.
            bPurging = true;

            // Start at time 0 so this will be treated as a first sync
            lLastModDate = 0;

            // The resync flag was set so set the sync time to the beginning of time
            lLastSyncToAndroid = 0;
        } // IF we are at a point that we need all android records to be pushed again
        
        // Get the total number of records in the android contacts DB
        long lAndroidCount = getAndroidCount();
        Log.d("ContactsSync20", "Records in native: " + lAndroidCount);
        // An empty native store forces a full pass even without a purge flag. Both markers drop to
        // 0, so every non-deleted record passes the filter below.
        if(lAndroidCount == 0)
        {
            Log.d("ContactsSync20", "No records detected in native, performing reread of DJO");
            lLastSyncToAndroid = 0;
            lLastModDate = 0;
        } // IF no records were detected in the DB we will do a full resync
        
        // Perform garbage collection
        rt.gc();        
        cursorContacts = App.DB.getContactIds(lLastModDate, lLastSyncToAndroid, "_id ASC", m_bSyncPrivate);
        Log.d("ContactsSync20", "Retrieving contacts since " + lLastModDate + " (LastSyncToAndroid = " + lLastSyncToAndroid + ")");
        
        // Progress counters
        int iTotalToSync = 0;
        int iCurrentSync = 0;
        // A null or empty cursor only skips this loop. The forced id list and the deletion pass
        // still run.
        if(cursorContacts != null && cursorContacts.getCount() > 0)
        {
            iTotalToSync = cursorContacts.getCount();
            Log.d("ContactsSync20", "Found " + iTotalToSync + " contacts");
            boolean bContinue = cursorContacts.moveToFirst(); 
            while(bContinue && !m_bCancel)
            {
                if(App.DB == null)
                {
                    Log.d("ContactsSync20", "DB null, stopping sync");
                    break;
                } // IF the DB has gone away then stop processing
                
                // Check to see if the syncing has been paused
                checkPause();
                
                iCurrentSync++;
                updateSyncCallback(1, iCurrentSync, iTotalToSync);

                // Logs on the 25th, 50th, 75th contact and so on.
                if(iCurrentSync % 25 == 0)
                {
                    // Print the free memory upon every 25 contacts
                    Log.d("ContactsSync20", "Free Memory: " + rt.freeMemory());
                } // IF we are at the 25th contact so print stats
                
                // Default any values we are going to read from the contact
                lContactPCId = 0;
                
                // Read the device id of the contact (zero if it is not on the device yet)
                String sContactId = cursorContacts.getString(1);
                // An empty or unparsable id leaves lContactPCId at 0, so the record is treated as
                // not yet on the device and counted as an add.
                if(sContactId != null && !sContactId.equals(""))
                {
                    try
                    {lContactPCId = Long.parseLong(sContactId);}
                    catch(NumberFormatException ne)
                    {Log.e("ContactsSync20", "Invalid contact id for edit: " + sContactId, ne);}
                }  // IF we could read the contact's device id
                
                // Remember the local id of this contact
                lContactAndroidId = cursorContacts.getLong(0);
                
                // Remember when this contact was last modified
                lContactModDate = cursorContacts.getLong(3);
                
                // Remember if this contact was deleted
                lContactDeleted = cursorContacts.getLong(2);
                
                cursorContacts.getLong(8);
                
                // Remember the latest record mod date
                lContactLastModToAndroid = cursorContacts.getLong(9);
                
                // Track the latest mod date of all records read
                if(lContactModDate > lLatestModDate)
                    lLatestModDate = lContactModDate;
                    
                // Remember the contact's category from CL
                sAccount = cursorContacts.getString(6);

                // If the account data field is not there then try and grab the data from the older field
                if(sAccount == null || sAccount.length() == 0)
                    sAccount = cursorContacts.getString(5);            
                
                // A record is sent if it is not deleted and any of these hold: it changed after
                // lLastModDate, it has no device id, this is a full pass (lLastModDate 0), or its
                // to-Android stamp is newer than a nonzero last sync to Android. Example: with
                // lLastModDate 1000 and lLastSyncToAndroid 0, a record with mod date 900 and
                // device id 42 is skipped, while mod date 1200 is sent.
                if(
                    (
                      lContactModDate                > lLastModDate
                      || lContactPCId                       == 0
                      || lLastModDate == 0
                      || (lContactLastModToAndroid > lLastSyncToAndroid && lLastSyncToAndroid > 0)
                    ) && lContactDeleted == 0
                  )  
                {    
                    // Check to see if this contact should be synced
                    if(isCategorySyncable(sAccount))
                    {
                        // Use the account that matches the contact's category
                        if(m_bSyncUsingCategories)
                            m_sAccountName = getAccount(sAccount);

                        if(syncRecordToAndroidDB(lContactAndroidId, lContactPCId) == true)
                        {
                            // Add versus update depends only on whether the device id was 0 before
                            // the call.
                            if(lContactPCId == 0)
                                SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                            else
                                SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                        }
                        else
                        {
                            if(lContactPCId == 0)
                                SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                            else
                                SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                        } // If we could not sync the data
                        
                        // Ids are recorded whether the sync succeeded or failed, so the forced
                        // list below never retries them in this run. Records skipped by category
                        // are not recorded.
                        syncedContacts.put(lContactAndroidId, true);
                    } // IF the contact category is not excluded.
                    else
                    {
                        // Record is in category that is not supposed to be synced
                        Log.d("ContactsSync20", "Record is in category not enabled for sync, ignoring");
                    } // IF the category of this record should not be sync'd
                } // IF we have a record pending
                else if(lContactDeleted != 0)
                    Log.d("ContactsSync20", "Record flagged as deleted, ignoring");                    
                else
                    Log.d("ContactsSync20", "Record not modified, not sending");
                
                bContinue = cursorContacts.moveToNext(); 
            } // While there are more records to process
        } // IF we read some records
        else
            Log.d("ContactsSync20", "Found 0 contacts");

        // If we were passed in a list of ids to be sync'd then process them
        if(m_arraySyncAutoIds != null)
        {
            // iTotalToSync and the progress callback are reused for this second phase. Progress
            // here starts at 0, so for 3 ids the callback reports 0, 1 and 2 of 3.
            iTotalToSync = m_arraySyncAutoIds.size();
             
            Log.d("ContactsSync20", "syncToAndroidDB() processing passed in id list: " + iTotalToSync + " records");
            
            for(i = 0; i < iTotalToSync; i++)
            {
                updateSyncCallback(1, i, iTotalToSync);                
                 
                // Check to see if the syncing has been paused
                checkPause();

                // Get the id and make sure it has not already been synced
                long lSyncId = m_arraySyncAutoIds.get(i);
                // Forced ids bypass the modification-date filter and the category check. Only ids
                // already handled by the first loop are skipped.
                if(!syncedContacts.containsKey(lSyncId))
                {
                    // Process the record
                    lContactAndroidId = App.DB.getContactAndroidId(lSyncId);
                    if(syncRecordToAndroidDB(lSyncId, lContactAndroidId) == true)
                    {
                        if(lContactAndroidId == 0)
                            SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                        else
                            SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                    }
                    else
                    {
                        if(lContactAndroidId == 0)
                            SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                        else
                            SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                    } // If we could not sync the data
                } // IF we have not synced this id yet
            }            
        } // We were passed a list of ids to force a sync on
       

        // We have synced all the records that have been modified, now process the records
        // flagged for deletion.
        if(cursorContacts != null)
            cursorContacts.close();        
        cursorContacts = null;
        
        // After a cancel, the deletion pass and the purge of deleted rows are skipped. Because the
        // markers below are not advanced either, the next run covers the same range again.
        if(m_bCancel == false)
        {
            cursorContacts = App.DB.getContactDeletedIds();
            if(cursorContacts != null && cursorContacts.getCount() > 0)
            {
                // If we are not performing a first sync then process the deleted records
                if(lLastModDate > 0)
                {
                    boolean bContinue = cursorContacts.moveToFirst(); 
                    while(bContinue && !m_bCancel)
                    {
                        // Check to see if the syncing has been paused
                        checkPause();

                        // Read the device id for deleting
                        String sContactId = cursorContacts.getString(1);
                        // An empty or unparsable id passes 0 to deleteRecord.
                        lContactPCId = 0;
                        if(sContactId != null && !sContactId.equals(""))
                        {
                            try
                            {lContactPCId = Long.parseLong(sContactId);}
                            catch(NumberFormatException ne)
                            {Log.e("ContactsSync20", "Invalid contact id for edit: " + sContactId, ne);}
                        }  // IF we could read the contact's device id

                        // Delete this record
                        if(deleteRecord(lContactPCId) == true)
                        {
                            SYNCRESULT_CONTACTS_DELETED_TO_DEVICE++;
                        }
                        else
                            SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE++;
                        
                        bContinue  = cursorContacts.moveToNext();
                    } // While there are more records to process
                } // IF this is not a first sync

                // Remove all contacts from CL that are marked for deletion
                String[] sDeleteWhereArgs = new String[1];
                sDeleteWhereArgs[0] = Integer.toString(1);
                // Rows with clxdeleted=1 are removed only after the device deletions above, and
                // regardless of whether each of those deletions succeeded.
                App.DB.delete(ClxContacts.CONTENT_URI, "clxdeleted=?", sDeleteWhereArgs);
            } // If there are records flagged as deleted we need to delete those from the DB
        } // m_bCancel
        
        if(cursorContacts != null)
            cursorContacts.close();        
       
        // If not cancelled
        if(!m_bCancel)
        {
            // If we sync'd a record in the future, set the last mod date to the future date so we start there and not with an invalid date
            if(lLatestModDate > lLastModDate)
            {
                App.DB.setPrefLong("lastSync_PcTime", lLatestModDate);
                Log.d("ContactsSync20", "Latest mod time on record(s) is later than pref value, using record mod time instead");
                lLastModDate = lLatestModDate;
            } // IF a record has a later mod date than the pref

            // If this is the first time through then we need to set the last mod date time so the next sync to PC goes faster
            if(lLastModDate == 0)
                lLastModDate = 1; // Not zero because we do not want to be treated as a first sync next time

            // Always save the last mod time of the run
            Log.d("ContactsSync20", "Saving last PC sync date: " + lLastModDate);
            // This pre-processed time becomes lLastModDate at the start of the next run.
            App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lLastModDate, Boolean.FALSE);
            
            Log.d("ContactsSync20", "Setting Last PC Sync time: " + lLastModDate);

            // Clear the Android flag from the purge pref
            if(sPurge != null)
            {
                // Only the Android flag letters are removed, and other letters stay. Example: "AC"
                // becomes "C".
                sPurge = sPurge.replace("A", "");
                sPurge = sPurge.replace("a", "");
                
                // Save the purge preferences to the DB
                App.DB.setPrefStr("purge", sPurge, Boolean.FALSE);
                Log.d("ContactsSync20", "syncToAndroidDB() - Clearing purge flag for contacts: " + sPurge);
            } // IF we need to update the purge flag

            // If we performed a full 'A'ndroid resync then save the last contact id
            if(bPurging == true)
                App.DB.setPrefLong("lastContactId", m_lHighestContactID, Boolean.FALSE);
            
            // Set the last sync time to the android DB
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
        } // IF track this sync
        else
        {
            Log.d("ContactsSync20", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + sPurge);
        } // If we canceled the sync
        
        // Try to commit any changes made to the providers
        commitAndroidChanges();

        // Log the results, and the failures if there were any
        Log.d("ContactsSync20", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
        // Failure counts are logged only when at least one failure occurred.
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0)
            Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");
        
        Log.d("ContactsSync20", "Free Memory (END): " + rt.freeMemory());
        return(true);
    }
}
