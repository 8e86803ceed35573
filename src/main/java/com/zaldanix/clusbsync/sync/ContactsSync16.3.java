package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Syncs native Android contacts into the CL database, either as a full pass over all rows or as a
 * partial pass over rows newer than the last stored ID.
 */
public class ContactsSync16 implements ContactsSyncInterface
{
    // Application's ContentResolver to gain access to native data
    private ContentResolver mContent = null;

    // This is used to determine if we fully sync or partially sync
    private long m_lSyncMode = 0;

    // Holds records we have already synced that way we don't sync them twice
    private Hashtable<Long, Boolean> m_hashSyncedRecords = null;

    // Used to hold the largest ID we retrieved from the Android device so we can store it in the preferences
    // so it can be loaded into a partial sync
    private long m_lHighestContactID = 0;

    // Indicates that the calling application has requested to cancel the sync operation
    private boolean m_bCancel = false;

    // This holds a map of the Android ContactID to CLID
    private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;

    // This is set to true if you wish to force a reread of all Android data
    private boolean m_bRereadDevice = false;

    // When true, the Android ID to CL ID map is not built, so every Android record is synced to the PC
    private boolean m_bSyncAllAndroidToPC = false;

    private Uri CONTACT_URI = null;
    private String FIELD_ROWID = null;
    private String FIELD_DELETED = null;

    // Sync Results
    public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;

    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;

    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;

    // How much total read/write time we used
    private long m_lTotalReadTime = 0;
    private long m_lTotalWriteTime = 0;

    private static boolean USE_MERGED_RECORDS = false;

    protected void logUri(Uri uri) 
    {
        String sWhere = null;
        String[] sWhereParams = null;
        // Under Contacts 2.0, logging the contact URI is limited to rows whose deleted flag is 0.
        if (uri.equals(CONTACT_URI) && App.useContact20()) {
            sWhere = FIELD_DELETED + "=?";
            sWhereParams = new String[] {"0"};
        }
        Log.logUri(uri, mContent, sWhere, sWhereParams);
    }
    
    /**
     * This syncs records from Android to the CL database using the stored sync mode.
     */
    @Override
    public boolean syncToCLDB()
    {
        // A missing syncMode preference defaults to 0, which is a full sync.
        return syncToCLDB(App.DB.getPrefLong("syncMode", 0));
    }

    @Override
    public boolean syncToCLDB(ArrayList<AndroidAccount> aaToSyncTo)
    {
        // Syncing to a list of accounts always uses a full sync.
        return syncToCLDB(0, aaToSyncTo);
    }

    @Override
    public boolean syncToCLDB(long lSyncMode)
    {
        return syncToCLDB(lSyncMode, null);
    }

    @Override
    public boolean syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> aaToSyncTo)
    {
        boolean bRet = false;
        Hashtable<Long, Long> hashAndroidIds_CLRecordVersion = new Hashtable<Long, Long>();
        Cursor cAndroid = null;
        Cursor cCL = null;
        long lStartingMax = 0;
        Hashtable<Long, Long> hashMerged = new Hashtable<Long, Long>();
        Long lCompositeKey = (long) 0;
        
        Runtime rt = Runtime.getRuntime();
        ArrayList<Long> alIDs = new ArrayList<Long>();

        Log.d("ContactsSync16", "syncToCLDB()");
        
        try
        {
            loadSettings();
            initializeSync();
            
            m_bRereadDevice = false;
            m_lTotalWriteTime = 0;
            m_lTotalReadTime = 0;
            
            Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());
            
            m_lSyncMode = lSyncMode;

            // If the last track check time was cleared, force a full reread of the device
            long lastTrackCheck_PreTime_Contacts = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
            // A zero value means the preference was never set or was cleared. Forcing mode 0
            // rereads every Android record, and the reread flag also makes the deletion pass below
            // skip this run.
            if(lastTrackCheck_PreTime_Contacts == 0)
            {
                Log.d("ContactsSync16", "Setting reread flag, since lastTrackCheck preference was cleared");
                m_bRereadDevice = true;
                m_lSyncMode = 0;
            }
            Log.d("ContactsSync16", "Last check time: " + lastTrackCheck_PreTime_Contacts);

            // Build the list of CL records and versions
            long lStart = System.currentTimeMillis();
            cCL = App.DB.getContactIds(0);
            if(cCL != null && cCL.getCount() > 0)
            {
                for(boolean bMore=cCL.moveToFirst(); bMore==true; bMore=cCL.moveToNext())
                {
                    // Check if we have been asked to abort
                    if(m_bCancel)
                        break;
                    
                    checkPause();

                    // Hold the Android ID and its version
                    long lID = cCL.getLong(1);
                    // Column 1 of getContactIds holds the Android ID and column 4 holds the CL
                    // record version.
                    long lVersion = cCL.getLong(4);
                    hashAndroidIds_CLRecordVersion.put(lID, lVersion);
                }
            }
            long lEnd = System.currentTimeMillis();
            Log.d("ContactsSync16", "List of " + hashAndroidIds_CLRecordVersion.size() + " CL records created (" + (lEnd-lStart) + "ms)");
            addTimeUsed("Create list of CL records", lEnd-lStart);

            // Get the Android records
            if(m_lSyncMode == 0)
            {
                String[] projection = null;
                projection = new String[] {
                        FIELD_ROWID
                };
                String selection = null;
                String[] selectionArgs = null;

                Log.d("ContactsSync16", "Selection: " + selection);
                
                lStart = System.currentTimeMillis();
                cAndroid = mContent.query(CONTACT_URI, projection, selection, selectionArgs, null);
                lEnd = System.currentTimeMillis();
                addTimeUsed("Retrieve android cursor of ids", (lEnd-lStart));
                if(cAndroid != null)
                    Log.d("ContactsSync16", "Retrieved android cursor of " + cAndroid.getCount() + " ids (" + (lEnd-lStart) + "ms)");
                else
                    Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
            }
            else if(m_lSyncMode == 1)
            {
                // The highest-ID tracker starts at the stored value, so lastContactId never goes
                // below its previous value, even when no newer rows exist.
                long lPreviousMax = m_lHighestContactID = App.DB.getPrefLong("lastContactId", 0);
                
                String[] projection = null;
                projection = new String[] {
                        FIELD_ROWID
                };

                String selection = null;
                String[] selectionArgs = null;

                // Only rows with an ID greater than the last stored highest ID are returned, for
                // example IDs 101 and up when lastContactId is 100.
                selection = "people." + FIELD_ROWID + ">";
                selection += "?";
                selectionArgs = new String[] {
                        Long.toString(lPreviousMax)
                };
                
                // Get the contact records
                lStart = System.currentTimeMillis();
                cAndroid = mContent.query(CONTACT_URI, projection, selection, selectionArgs, null);
                lEnd = System.currentTimeMillis();
                addTimeUsed("Retrieve android cursor of ids", (lEnd-lStart));
                if(cAndroid != null)
                    Log.d("ContactsSync16", "Retrieved android cursor of " + cAndroid.getCount() + " ids (" + (lEnd-lStart) + "ms)");
                else
                    Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
            }

            // The map is reset to null first so that, when m_bSyncAllAndroidToPC is set, the
            // account check in the loop is skipped and every record stays eligible.
            m_hashAndroidIdToCLId = null;
            if(m_bSyncAllAndroidToPC == false)                
                buildAndroidIdToCLIdMap();
            
            // If no Android cursor was obtained (the query returned null, or the mode was neither
            // 0 nor 1), this throws and the catch below ends the sync with a false result. The
            // count taken here is the row count at the start of the scan, used to limit logging
            // and to guard the deletion pass.
            lStartingMax = cAndroid.getCount();

            // Run garbage collection to free memory before the scan
            rt.gc();
            
            // Now walk the Android records and sync each one to the CL database
            lStart = System.currentTimeMillis();
            int nTotal = cAndroid.getCount();
            int nProgress = 0;
            int nTotalChanged = 0;
            boolean bMore = cAndroid.moveToFirst();
            // One transaction stays open for the whole walk and is committed in batches, so an
            // interrupted run keeps the records already committed.
            App.DB.beginTransaction("syncToCLDB()");
            while(bMore)
            {
                // Check if we have been asked to abort
                if(m_bCancel)
                    break;
                
                checkPause();

                // Update the progress
                nProgress++;
                
                // Phase 2 of the sync progress reports the current position out of the total
                // Android rows.
                updateSyncCallback(2, nProgress, nTotal);
                
                // The check runs before each record, so the commit happens on the first record
                // after the 20th, 40th, and later changed records.
                if((nTotalChanged % 20) == 0 && nTotalChanged > 0) {
                    // Commit every 20 changed records
                    Log.d("ContactsSync16", "Committing transaction");
                    App.DB.endTransaction();
                    App.DB.beginTransaction("syncToCLDB()");
                    Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
                }
                
                // Get the Android ID and see what version it is
                long lID = cAndroid.getLong(0);
                long lVersion = 0;
                // An Android ID with no CL record is passed to the record sync with version 0.
                Long LTmp = hashAndroidIds_CLRecordVersion.get(lID);
                if(LTmp != null)
                    lVersion = LTmp.longValue();

                boolean bSync = false;
                
                // If we are doing a full sync we always sync
                if(m_lSyncMode == 0)
                {
                    bSync = true;
                    
                    // Per-record logging is limited to devices that had fewer than 10 rows at the
                    // start.
                    if(lStartingMax < 10)
                        Log.d("ContactsSync16", "AndroidVersion: 0, CLVersion: " +lVersion + ", ID: " + lID);
                }
                
                // A partial sync only returned newer records, so sync each of them
                if(m_lSyncMode == 1)
                    bSync = true;
                
                // If we're only syncing contacts from existing Android accounts then we need to make sure the contact was synced from an
                // account on Android
                if(m_hashAndroidIdToCLId != null)
                {
                    Long LCLAccountId = m_hashAndroidIdToCLId.get(lID);
                    if(LCLAccountId == null)
                        bSync = false;
                }
                
                if(App.useContact20() && USE_MERGED_RECORDS)
                {
                    lCompositeKey = 0L;
                    LTmp = hashMerged.get(lCompositeKey);
                    if(LTmp == null)
                        hashMerged.put(lCompositeKey, lID);
                    else
                    {
                        // Only the first record with this key is synced to the CL database
                        bSync = false;
                    }
                }
                
                // If we have not already sync'd this CL Record
                if(bSync && m_hashSyncedRecords.get(lID) == null) {
                    nTotalChanged++;
                    
                    if(syncRecordToCLDB(lID, lVersion, 0))
                        SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
                }
                
                // Move forward
                bMore = cAndroid.moveToNext();
                
                // The highest ID is tracked over every row walked, including rows skipped by the
                // account or duplicate checks, so a later partial sync does not return them again.
                if(lID > m_lHighestContactID) {
                    m_lHighestContactID = lID;
                }
            }
            
            App.DB.endTransaction();
            
            lEnd = System.currentTimeMillis();
            addTimeUsed("Scan and sync changes phase", (lEnd-lStart));

            // Skip the deleted records pass and the stored highest id if we were asked to abort
            if(!m_bCancel)
            {
                // Deleted records are only synced during a full sync that is not a forced reread
                if(m_lSyncMode == 0 && m_bRereadDevice == false)
                {
                    // If there were no native records at the start, the deletion pass is skipped.
                    if(lStartingMax > 0) {
                        syncDeleteAndroidRecords();
                    }
                    else {
                        Log.d("ContactsSync16", "Ignoring deleted records, since native had 0 records at start of sync");
                    }
                }

                App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
            }
            
            bRet = bMore;
        }
        catch(Exception e)
        {
            Log.e("ContactsSync16", "syncToCLDB()", e);
            bRet = false;
            m_bCancel = true;
        }

        // Cleanup
        if(cAndroid != null) {
            cAndroid.close();
            cAndroid = null;
        }
        if(cCL != null) {
            cCL.close();
            cCL = null;
        }
        
        // Any run that ends without a cancel or an exception reports success, whatever bRet was
        // set to above.
        if(m_bCancel == false)
            bRet = true;
            
        Log.d("ContactsSync16", "Sync Summary: " 
                + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " 
                + SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " 
                + SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");

        // ALWAYS LOG FAILURES
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0)
            Log.d("ContactsSync16", "Failures: " 
                + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " 
                + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " updates failed, " 
                + SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");

        Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());
        
        return bRet;
    }
}
