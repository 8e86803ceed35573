package com.zaldanix.clusbsync.sync;

import android.database.Cursor;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Hashtable;

// Handles the synchronization functions for native contacts
public class ContactsSync16 implements com.zaldanix.clusbsync.sync.ContactsSyncInterface
{
    /**
     * Written to lastContactId only after a purge.
     */
    private long m_lHighestContactID = 0L;
    private boolean m_bCancel = false;
    private ArrayList<Long> m_arraySyncAutoIds = null;
    public boolean SYNCRESULT_PURGED;
    public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
    private long m_lTotalReadTime;
    private long m_lTotalWriteTime;
    private boolean m_bSyncPrivate;

    @Override
    public boolean syncToAndroidDB()
    {
        Runtime         theRuntime = Runtime.getRuntime();
        // Keyed by local id and holding ids the main pass attempted.
        Hashtable<Long, Boolean> writtenOut = new Hashtable<Long, Boolean>();

        Log.d("ContactsSync16", "syncToAndroidDB()");

        loadSettings();
        initializeSync();

        m_lTotalWriteTime = 0;
        m_lTotalReadTime  = 0;

        Log.d("ContactsSync16", "Free Memory (START): " + theRuntime.freeMemory());

        long            lLastSyncFromAndroidPcTime = 0;      // Last PC time already processed
        long            lLastSyncToAndroidHandheldTime = 0;  // Last time records were sent to the device

        App.DB.getPrefLong("lastSync_PcTime", 0);
        lLastSyncFromAndroidPcTime = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);

        String strPurge = App.DB.getPrefStr("purge", null);
        App.DB.getPrefStr("excludedCategoriesA", null);

        lLastSyncToAndroidHandheldTime = App.DB.getPrefLong("lastSyncToAndroid", 0);
        boolean bPurgeNeeded = false;
        if (strPurge != null && (strPurge.contains("A") || strPurge.contains("a")))
        {
            // A failed purge returns before any preference is touched, so the purge flag stays set
            // and is retried on the next sync.
            if (!purgeContacts()) return false;
            SYNCRESULT_PURGED = true;
            // Zeroing both times makes every non-deleted row eligible again. Existing device ids
            // still count as edits unless purgeContacts clears them.
            lLastSyncToAndroidHandheldTime = 0;
            lLastSyncFromAndroidPcTime = 0;
            bPurgeNeeded = true;
        }

        // Make sure there are contacts still in the database
        long lCount = getAndroidCount();
        Log.d("ContactsSync16", "Records in native: " + lCount);
        // An empty native store forces a full resend without setting bPurgeNeeded, so
        // lastContactId is left as it was.
        if(lCount == 0)
        {
            Log.d("ContactsSync16", "No records detected in native, performing reread of DJO");
            lLastSyncFromAndroidPcTime = 0;
            lLastSyncToAndroidHandheldTime = 0;
        }

        theRuntime.gc();

        // Columns used below: 0 local id, 1 device id as text, 2 delete mode, 3 last modified, 5
        // and 6 categories, 9 edit source stamp.
        Cursor cursor = App.DB.getContactIds(lLastSyncFromAndroidPcTime, lLastSyncToAndroidHandheldTime, "_id ASC", m_bSyncPrivate);

        Log.d("ContactsSync16", "Retrieving contacts since " + lLastSyncFromAndroidPcTime + " (LastSyncToAndroid = " + lLastSyncToAndroidHandheldTime + ")");

        // For each record since the last sync
        long lLatestPcTime = 0;
        if (cursor != null && cursor.getCount() > 0)
        {
            int     iTotal = cursor.getCount();
            String  strDatabaseId;
            long    lEditId, lId, lDeleteMode, lLastMod, lEditSourceStamp;
            String  strCategories;

            Log.d("ContactsSync16", "Found " + iTotal + " contacts");
            int     i = 0;
            // Cancel stops this loop. The deletion pass and preference updates check m_bCancel
            // again, but the passed-in id loop does not.
            for (boolean bContinue = cursor.moveToFirst(); bContinue && m_bCancel == false; bContinue = cursor.moveToNext())
            {
                checkPause();

                i++;
                updateSyncCallback(1,  i,  iTotal);

                if((i % 25) == 0) Log.d("ContactsSync16", "Free Memory: " + theRuntime.freeMemory());

                // An empty or unparsable device id becomes 0, and the record is then added as a
                // new contact instead of updated.
                strDatabaseId = cursor.getString(1);
                // If we have a contact id then we have to update, if not then we need to add a new contact
                if(strDatabaseId != null && strDatabaseId.equals("") == false)
                {
                    try
                    {
                        lEditId = Long.parseLong(strDatabaseId);
                    }
                    catch(java.lang.NumberFormatException e)
                    {
                        Log.e("ContactsSync16", "Invalid contact id for edit: " + strDatabaseId, e);
                        lEditId = 0;
                    }
                }
                else
                {
                    lEditId = 0;
                }

                lId = cursor.getLong(0);
                lLastMod        = cursor.getLong(3);
                lDeleteMode     = cursor.getLong(2);
                cursor.getLong(8);
                lEditSourceStamp = cursor.getLong(9);

                // This runs before the skip check, so unchanged and deleted rows also raise the
                // high-water mark that is saved at the end.
                if(lLastMod > lLatestPcTime) lLatestPcTime = lLastMod;

                // If the first category column is empty, fall back to the second one
                strCategories = cursor.getString(6);
                // Column 6 is preferred and column 5 is used only when 6 is null or empty.
                if(strCategories == null || strCategories.length() == 0)
                    strCategories = cursor.getString(5);

                // Skip records not modified since the last sync, and records flagged as deleted
                if((lLastMod <= lLastSyncFromAndroidPcTime && lEditId != 0 && lLastSyncFromAndroidPcTime != 0 && (lEditSourceStamp <= lLastSyncToAndroidHandheldTime || lLastSyncToAndroidHandheldTime <= 0)) || lDeleteMode != 0)
                {
                    // Deleted rows are always skipped here because the deletion pass below handles
                    // them. Other rows are resent when any of these hold: modified after the last
                    // processed PC time, no device id yet, no stored PC time, or an edit stamp
                    // newer than a positive last-sync-to-device time.
                    if(lDeleteMode != 0)
                    {
                        Log.d("ContactsSync16", "Record flagged as deleted, ignoring");
                    }
                    else
                    {
                        Log.d("ContactsSync16", "Record not modified, not sending");
                    }
                }
                else
                {
                    // If the category is the one we want to sync then export the record
                    if(isCategorySyncable(strCategories))
                    {
                        if(syncRecordToAndroidDB(lId, lEditId))
                        {
                            if(lEditId == 0)
                            {
                                SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                            }
                            else
                            {
                                SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                            }
                        }
                        else
                        {
                            if(lEditId == 0)
                            {
                                SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                            }
                            else
                            {
                                SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                            }
                        }
                        // Marked whether the write succeeded or failed, so the passed-in id list
                        // below does not retry a record this pass already attempted.
                        writtenOut.put(lId, true);
                    }
                    else
                    {
                        Log.d("ContactsSync16", "Record is in category not enabled for sync, ignoring");
                    }
                }
            }
        }
        else
        {
            Log.d("ContactsSync16", "Found 0 contacts");
        }
        // End loop

        // Process any contacts passed in from a Sync Record(s) call
        if(m_arraySyncAutoIds != null)
        {
            long lId, lEditId;
            int iTotal = m_arraySyncAutoIds.size();
            Log.d("ContactsSync16", "syncToAndroidDB() processing passed in id list: " + iTotal + " records");
            for (int i = 0; i < iTotal; i++)
            {
                updateSyncCallback(1,  i,  iTotal);
                checkPause();

                lId = m_arraySyncAutoIds.get(i);
                // Only ids from the main pass are in writtenOut, so an id repeated within this
                // list is sent once for each occurrence.
                if(writtenOut.containsKey(lId) == false)
                {
                    lEditId = App.DB.getContactAndroidId(lId);
                    if(syncRecordToAndroidDB(lId, lEditId))
                    {
                        if(lEditId == 0)
                        {
                            SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                        }
                        else
                        {
                            SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                        }
                    }
                    else
                    {
                        if(lEditId == 0)
                        {
                            SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                        }
                        else
                        {
                            SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                        }
                    }
                }
            }
        }
        // Cleanup
        if(cursor != null) cursor.close();
        cursor = null;

        Cursor cursorDeleted = null;

        // Delete all contacts with deleted flags set
        if(!m_bCancel)
        {
            // Obtain the list of deleted contacts to delete
            cursorDeleted = App.DB.getContactDeletedIds();
            // Flagged rows are removed from the local table even when the time check skips the
            // device deletes. This happens after a purge or when the native store was empty,
            // because both cases reset the PC time to 0.
            if(cursorDeleted != null && cursorDeleted.getCount() > 0)
            {
                // Make sure we have a date to compare to before deleting
                if(lLastSyncFromAndroidPcTime > 0)
                {
                    long lId;
                    String strContactId;

                    // For each record to delete
                    for (boolean bContinue = cursorDeleted.moveToFirst(); bContinue && m_bCancel == false; bContinue = cursorDeleted.moveToNext())
                    {
                        checkPause();

                        strContactId = cursorDeleted.getString(1);
                        if(strContactId != null && strContactId.equals("") == false)
                        {
                            try
                            {
                                lId = Long.parseLong(strContactId);
                            }
                            catch(java.lang.NumberFormatException e)
                            {
                                Log.e("ContactsSync16", "Invalid contact id for edit: " + strContactId, e);
                                lId = 0;
                            }
                        }
                        else
                        {
                            lId = 0;
                        }

                        // Attempt to delete this record
                        if(deleteRecord(lId))
                        {
                            SYNCRESULT_CONTACTS_DELETED_TO_DEVICE++;
                        }
                        else
                        {
                            SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE++;
                        }
                    }
                }

                // Now remove all the rows that were marked as deleted
                String arrayWhereValues[] = {Integer.toString(1)};
                // The "1" matches rows whose clxdeleted flag is set. These are the same rows the
                // cursor above returned.
                App.DB.delete(ClxContacts.CONTENT_URI, "clxdeleted=?", arrayWhereValues);
            }
        }
        if(cursorDeleted != null) cursorDeleted.close();
        cursorDeleted = null;

        // Update last sync time
        if(m_bCancel == false)
        {
            // The saved PC time only moves forward. The latest record time replaces it only when
            // newer.
            if(lLatestPcTime > lLastSyncFromAndroidPcTime)
            {
                App.DB.setPrefLong("lastSync_PcTime", lLatestPcTime);
                Log.d("ContactsSync16", "Latest mod time on record(s) is later than pref value, using record mod time instead");
                lLastSyncFromAndroidPcTime = lLatestPcTime;
            }

            // Never save zero as the last sync time
            if(lLastSyncFromAndroidPcTime == 0) lLastSyncFromAndroidPcTime = 1;

            Log.d("ContactsSync16", "Saving last PC sync date: " + lLastSyncFromAndroidPcTime);
            App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lLastSyncFromAndroidPcTime, false);          // prevents reprocessing records already exported during the last sync

            Log.d("ContactsSync16", "Setting Last PC Sync time: " + lLastSyncFromAndroidPcTime);

            // Only the contact letters are stripped, and any other purge letters are kept, e.g.
            // "aB" becomes "B".
            if(strPurge != null)
            {
                strPurge = strPurge.replace("A", "");
                strPurge = strPurge.replace("a", "");

                App.DB.setPrefStr("purge", strPurge, false);
                Log.d("ContactsSync16", "syncToAndroidDB() - Clearing purge flag for contacts: " + strPurge);
            }
            // Only after a purge does the highest contact id get stored, since that is when the
            // device list was rebuilt.
            if(bPurgeNeeded) App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);

            // Wall-clock time, compared on the next run against each record's edit source stamp.
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
        }
        else
        {
            // On cancel no time or purge preference is saved, so the next run re-reads the same
            // records.
            Log.d("ContactsSync16", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + strPurge);
        }

        // This runs on cancel too, so writes made before the cancel are still committed.
        commitAndroidChanges();

        Log.d("ContactsSync16", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0)
        {
            Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");
        }

        Log.d("ContactsSync16", "Free Memory (END): " + theRuntime.freeMemory());
        return true;
    }
}
