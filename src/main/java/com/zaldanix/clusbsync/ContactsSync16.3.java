/*
 * Moves contacts in both directions between the Android contacts provider and the local database
 * App.DB. syncToCLDB collects Android row ids from CONTACT_URI and pairs each with a value looked
 * up from local rows. It hands each row to syncRecordToCLDB inside an App.DB transaction that is
 * reopened as records are synced, and after a full scan it calls syncDeleteAndroidRecords.
 * syncToAndroidDB walks local rows selected by the stored pre-processed sync time and pushes them
 * with syncRecordToAndroidDB, then pushes the ids in m_arraySyncAutoIds, then rows flagged as
 * deleted, and finally saves the new sync times and clears the contacts purge letters. Both
 * methods call loadSettings and initializeSync first, stop their loops once m_bCancel is set, and
 * add to the public SYNCRESULT counters.
 */
package com.zaldanix.clusbsync;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.database.ClxContacts;
import java.util.ArrayList;
import java.util.Hashtable;

// Syncs contacts between the Android address book and the ZaldaNix database.
public class ContactsSync16 implements ContactsSyncInterface {
    /**
     * Selects how syncToCLDB reads Android ids: 0 queries every row id, 1 only ids above the saved
     * lastContactId. It is forced to 0 when the lastTrackCheck preference reads 0.
     */
    private long    m_lSyncMode                             = 0;

    private     ContentResolver     mContent                = null;
    /**
     * Static switch, so it is shared by every instance; it is read only inside the useContact20
     * branch of the syncToCLDB scan loop.
     */
    private static boolean          USE_MERGED_RECORDS      = false;

    /**
     * Android ids already synced in this run. syncToCLDB reads it without a null check, so it must
     * be set before the scan loop starts, and any id found in it is skipped.
     */
    private Hashtable<Long, Boolean> m_hashSyncedRecords    = null;
    
    /**
     * Highest Android row id seen by a syncToCLDB scan; saved as lastContactId so that mode 1
     * queries only newer ids.
     */
    private long    m_lHighestContactID                     = 0;
    
    /**
     * Polled by every sync loop. The syncToCLDB catch block also sets it, which turns that run's
     * result into false.
     */
    private boolean m_bCancel                               = false;
    
    
    /**
     * When built, only Android ids present as keys are synced by syncToCLDB. It stays null when
     * m_bSyncAllAndroidToPC is true, which lets every id through.
     */
    private Hashtable<Long, Long>   m_hashAndroidIdToCLId   = null;
    /**
     * Set when the lastTrackCheck preference reads 0; while set, the deletion pass at the end of
     * syncToCLDB is skipped.
     */
    private boolean                 m_bRereadDevice         = false;
    private boolean                 m_bSyncAllAndroidToPC   = false;
    /**
     * Local record ids that syncToAndroidDB pushes after its main cursor, skipping any already
     * sent from that cursor.
     */
    private ArrayList<Long>         m_arraySyncAutoIds      = null;
    
    /**
     * Provider table and column names used by the Android id queries and by logUri.
     */
    private Uri                     CONTACT_URI             = null;
    private String                  FIELD_ROWID             = null;
    private String                  FIELD_DELETED           = null;
    
    /**
     * Results read by callers: syncToAndroidDB raises PURGED and the _TO_DEVICE counters,
     * syncToCLDB raises the two READ counters, and both log their summaries from these fields.
     */
    public boolean  SYNCRESULT_PURGED                           = false;
    public int      SYNCRESULT_CONTACTS_ADDED_TO_DEVICE         = 0;
    public int      SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE       = 0;
    public int      SYNCRESULT_CONTACTS_DELETED_TO_DEVICE       = 0;
    public int      SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE      = 0;
    public int      SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE    = 0;
    public int      SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE    = 0;
    
    public int      SYNCRESULT_CONTACTS_READ_FROM_DEVICE        = 0;
    public int      SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;

    public int      SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE         = 0;
    public int      SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE         = 0;
    public int      SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE           = 0;
    
    public int      SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE  = 0;
    public int      SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE    = 0;
    
    /**
     * Both are set to 0 at the start of each sync direction.
     */
    private long    m_lTotalReadTime                        = 0;
    private long    m_lTotalWriteTime                       = 0;
    /**
     * Passed to App.DB.getContactIds in syncToAndroidDB and so affects which local rows are
     * selected.
     */
    private boolean m_bSyncPrivate                          = false;

    /**
     * For the contacts uri on the useContact20 path, only rows whose deleted column equals "0" are
     * logged; any other uri is logged unfiltered.
     */
    protected void logUri(Uri uri) {
        String       sectionFilter = null;
        String[]    selectionArgs  = null; 
        
        if(uri.equals(CONTACT_URI) && App.useContact20()) {
            sectionFilter   = FIELD_DELETED + "=?";
            selectionArgs   = new String[] { "0" };
        }
        Log.logUri(uri, mContent, sectionFilter, selectionArgs);
    }
    
    /**
     * Mode comes from the syncMode preference and defaults to 0, the full scan.
     */
    @Override
    public boolean syncToCLDB() {
        return(syncToCLDB(App.DB.getPrefLong("syncMode", 0)));
    }
    @Override
    public boolean syncToCLDB(ArrayList<AndroidAccount> alExcludeAccounts) { return(syncToCLDB(0, alExcludeAccounts)); }
    @Override
    public boolean syncToCLDB(long lMode) { return(syncToCLDB(lMode, null)); }
    /**
     * Returns true whenever the run was not canceled. An exception is logged, ends any open
     * transaction, sets m_bCancel and returns false.
     */
    @Override
    public boolean syncToCLDB(long lMode, ArrayList<AndroidAccount> alExcludeAccounts) {
        Cursor                  pCursorAndroid  = null;
        Cursor                  pCursorCL       = null;
        Hashtable<Long, Long>   hashIds         = new Hashtable<Long, Long>();
        Hashtable<Long, Long>   hashMergedIds   = new Hashtable<Long, Long>();
        String                  sSelection      = null;
        String[]                args            = null;
        long                    lId             = 0;
        long                    lCLId           = 0;
        Runtime                 rt              = Runtime.getRuntime();
        ArrayList<AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();
        boolean                 bInTransaction  = false;

        Log.d("ContactsSync16", "syncToCLDB()");
        
        boolean bResult = false;
        
        try {
            loadSettings();
            initializeSync();
            
            m_bRereadDevice     = false;
            m_lTotalWriteTime   = 0;
            m_lTotalReadTime    = 0;
            
            Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());
            
            m_lSyncMode = lMode;

            // A value of 0 turns the run into a full scan and sets m_bRereadDevice, which later
            // suppresses the deletion pass.
            long lLastTrackCheckPreTime = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
            if(lLastTrackCheckPreTime == 0) {
                Log.d("ContactsSync16", "Setting reread flag, since lastTrackCheck preference was cleared");
                m_bRereadDevice = true;
                m_lSyncMode     = 0;
            }
            Log.d("ContactsSync16", "Last check time: " + lLastTrackCheckPreTime);
            
            long lStart   = System.currentTimeMillis();
            int  nCount   = 0;

            // Retrieve existing records
            pCursorCL = App.DB.getContactIds(0);
            // For every local row, column 1 becomes the key and column 4 the value that is later
            // passed to syncRecordToCLDB; a later row with the same key replaces the earlier
            // entry.
            if(pCursorCL != null && pCursorCL.getCount() > 0) {
                nCount = 0;
                for(boolean bLoop = pCursorCL.moveToFirst(); bLoop == true && m_bCancel == false; bLoop = pCursorCL.moveToNext()) {
                    checkPause();

                    lId         = pCursorCL.getLong(1);
                    lCLId       = pCursorCL.getLong(4);
                    hashIds.put(lId, lCLId);
                }
            }

            long lDuration = System.currentTimeMillis() - lStart;
            Log.d("ContactsSync16", "List of " + hashIds.size() + " CL records created (" + lDuration + "ms)");
            addTimeUsed("Create list of CL records", lDuration);
            
            // Read the contacts
            if(m_lSyncMode == 0) {
                String           sField;
                
                sField = FIELD_ROWID;
                
                String[] arrayFields = { sField };
                
                Log.d("ContactsSync16", "Selection: " + sSelection);
                
                lStart   = System.currentTimeMillis();
                // Full scan: only the row id column is requested and there is no selection, so
                // every row of CONTACT_URI comes back.
                pCursorAndroid = mContent.query(CONTACT_URI, arrayFields, null, null, null);
                
                lDuration = System.currentTimeMillis() - lStart;
                
                addTimeUsed("Retrieve android cursor of ids", lDuration);
                
                if(pCursorAndroid != null) {
                    Log.d("ContactsSync16", "Retrieved android cursor of " + pCursorAndroid.getCount() + " ids (" + lDuration + "ms)");
                } else {
                    Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
                }
            } else if(m_lSyncMode == 1) {
                // Incremental scan: with lastContactId 120 the selection is people.<rowid> > 120,
                // so only ids 121 and up are returned.
                m_lHighestContactID = App.DB.getPrefLong("lastContactId", 0);
                
                String[] arrayFields = { FIELD_ROWID };
                sSelection    = "people." + FIELD_ROWID + ">?";
                args          = new String[] { Long.toString(m_lHighestContactID) };
                
                lStart            = System.currentTimeMillis();
                pCursorAndroid    = mContent.query(CONTACT_URI, arrayFields, sSelection, args, null);

                lDuration = System.currentTimeMillis() - lStart;
                
                addTimeUsed("Retrieve android cursor of ids", lDuration);
                
                if(pCursorAndroid != null) {
                    Log.d("ContactsSync16", "Retrieved android cursor of " + pCursorAndroid.getCount() + " ids (" + lDuration + "ms)");
                } else {
                    Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
                }
            }

            // Build list of android record ids with their associated CL id
            m_hashAndroidIdToCLId   = null;
            if(m_bSyncAllAndroidToPC == false) {
                buildAndroidIdToCLIdMap();
            } 
            
            // If the query returned null, or the mode was neither 0 nor 1 so no query ran, this
            // call throws and the run ends in the catch block with a false result.
            long lContactsCount = pCursorAndroid.getCount();

            long    lDateModified   = 0;
            
            rt.gc();
            long lProcessStart   = System.currentTimeMillis();
            nCount  = pCursorAndroid.getCount();
            int nOffset = 0;
            int nRecords = 0;
            boolean bLoop = pCursorAndroid.moveToFirst();
            boolean bSync = true;
            // bInTransaction tells the catch block whether a transaction is open and must be
            // ended.
            App.DB.beginTransaction("syncToCLDB()");
            bInTransaction = true;
            while(bLoop == true && m_bCancel == false) {
                checkPause();

                updateSyncCallback(2, ++nOffset, nCount);
                
                // Commit periodically so the transaction does not grow too large
                if(nRecords % 20 == 0 && nRecords > 0) {
                    Log.d("ContactsSync16", "Committing transaction");
                    App.DB.endTransaction();
                    App.DB.beginTransaction("syncToCLDB()");
                    
                    Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
                }
                
                // Column 0 is the only requested column, the row id; an id with no entry in
                // hashIds gets lCLId 0.
                lId         = pCursorAndroid.getLong(0);
                
                lCLId = 0;
                Long nCLId = hashIds.get(lId);
                if(nCLId != null) {
                    lCLId = nCLId;
                }
                
                // Both supported modes start each row as syncable; the filters below may then turn
                // it off.
                if(m_lSyncMode == 0) {
                    if(lContactsCount < 10) {
                        Log.d("ContactsSync16", "AndroidVersion: " + lDateModified + ", CLVersion: " + lCLId + ", ID: " + lId);
                    }
                    bSync = true;
                }

                if(m_lSyncMode == 1) {
                    bSync = true;
                }
                
                // With the map built, an Android id that is not a key in it is skipped.
                if(m_hashAndroidIdToCLId != null) {
                    Long lHashId = m_hashAndroidIdToCLId.get(lId);
                    if(lHashId == null) {
                        bSync = false;
                    }
                }
                
                if(App.useContact20()) {
                    if(USE_MERGED_RECORDS) {
                        Long lFindId = hashMergedIds.get((long)0);
                        if(lFindId == null) {
                            hashMergedIds.put((long)0, lId);
                        } else {
                            bSync = false;
                        }
                    }
                }
                
                // Rows skipped here are not counted in nRecords and do not move the periodic
                // commit.
                if(bSync == true) {
                    Boolean bExists = m_hashSyncedRecords.get(lId);
                    if(bExists == null) {
                        nRecords++;
                        
                        // Success and failure land in the READ and READ_FAILED counters.
                        if(syncRecordToCLDB(lId, lCLId, lDateModified)) {
                            SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;
                        } else {
                            SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
                        }
                    }
                }
                
                // The cursor advances before the highest id is updated, so lId still holds the row
                // just handled. Every row counts, synced or not: ids 121 and 125 after
                // lastContactId 120 leave 125.
                bLoop = pCursorAndroid.moveToNext();
                
                // Track the highest android id seen
                if(lId > m_lHighestContactID) {
                    m_lHighestContactID = lId;
                }
            }
            
            App.DB.endTransaction();
            bInTransaction = false;
            
            lDuration = System.currentTimeMillis() - lProcessStart;
            addTimeUsed("Scan and sync changes phase", lDuration);
            
            // After a cancel nothing below runs, so lastContactId keeps its old value and the next
            // mode 1 run scans the same ids again.
            if(m_bCancel == false) {
                // The deletion pass runs only for a full scan without a reread, and never when the
                // device cursor had 0 rows.
                if(m_lSyncMode == 0 && m_bRereadDevice == false) {
                    // Only delete items that were not synced if this is a full sync, and we did not just reread DJO
                    if(nCount > 0) {
                        syncDeleteAndroidRecords();
                    } else {
                        Log.d("ContactsSync16", "Ignoring deleted records, since native had 0 records at start of sync");
                    }
                }
                App.DB.setPrefLong("lastContactId", m_lHighestContactID, Boolean.valueOf(false));
            }
            
            // bLoop is false after a normal end of the cursor; the m_bCancel check after cleanup
            // sets the final result.
            bResult = bLoop;
        } catch(Exception e) {
            Log.e("ContactsSync16", "syncToCLDB()", e);
            if(bInTransaction) {
                App.DB.endTransaction();
            }
            bResult     = false;
            m_bCancel   = true;
        }
        
        // Cursors are closed on both the normal and the exception path.
        if(pCursorCL != null) {
            pCursorCL.close();
        }
        if(pCursorAndroid != null) {
            pCursorAndroid.close();
        }
        
        // A run that was not canceled always reports true, whatever the per-record failures.
        if(m_bCancel == false) {
            bResult = true;
        }
        Log.d("ContactsSync16", "Sync Summary: " + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " +
        						      SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " + 
        						      SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");
        
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 || SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 || SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0) {
            Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " +
                    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " updates failed, " +
                    SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");
        }
        
        Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());

        return(bResult);
    }
    
    
    /**
     * Returns false only when the purge fails; that return happens before any cursor is opened,
     * and no preferences are saved. Otherwise it returns true, even after a cancel, with
     * per-record failures left in the _FAILED_TO_DEVICE counters.
     */
    @Override
    public boolean syncToAndroidDB() {
        boolean      bResult                    = false;
        long         lId                        = 0;
        long         lCount                     = 0;
        long         lModTime                   = 0;
        long         lHighestModTime            = 0;
        long         lLastSync                  = 0;
        long         lLastSyncPre               = 0;
        long         lLastSyncAndroid           = 0;
        String       sPurge                     = null;   // Purge flags ("A"/"a" requests a contacts purge)
        String       sCategory                  = null;
        boolean      bDeleteFromPurge           = false;  // True if contacts were purged during this sync
        int          nCount                     = 0;      // Running count of records processed
        Hashtable<Long, Boolean> hashProcessed  = new Hashtable<Long, Boolean>();
        Runtime rt = Runtime.getRuntime();

        Log.d("ContactsSync16", "syncToAndroidDB()");
        loadSettings();
        
        initializeSync();
        m_lTotalWriteTime = 0;
        m_lTotalReadTime  = 0;
        
        Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());
        
        // lastSync_PcTime is read here but replaced by the pre-processed time before the query, so
        // only lastSync_PcTime_PreProcessed and lastSyncToAndroid decide which rows are sent.
        lLastSync       = App.DB.getPrefLong("lastSync_PcTime", 0);
        lLastSyncPre    = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);
		
        sPurge          = App.DB.getPrefStr("purge", null);
        App.DB.getPrefStr("excludedCategoriesA", null);

    	lLastSyncAndroid    = App.DB.getPrefLong("lastSyncToAndroid", 0);
    	// An A or a in the purge preference runs purgeContacts first and resets all three sync
    	// times to 0, so every local row qualifies for sending; a failed purge aborts the run.
    	if(sPurge != null && (sPurge.contains("A") == true || sPurge.contains("a"))) {
            if(purgeContacts() == false) {
                return(false);
            }
            SYNCRESULT_PURGED     = true;
            bDeleteFromPurge      = true;
            lLastSync             = 0;
            lLastSyncPre          = 0;
            lLastSyncAndroid      = 0;
    	}
    	
    	long lRecordCount = 0;
    	lRecordCount = getAndroidCount();
    	Log.d("ContactsSync16", "Records in native: " + lRecordCount);
    	// An empty device gets the same reset as a purge, so every local record qualifies to be
    	// pushed again.
    	if(lRecordCount == 0) {
    		Log.d("ContactsSync16", "No records detected in native, performing reread of DJO");
    		lLastSync       = 0;
    		lLastSyncPre    = 0;
    		lLastSyncAndroid= 0;
    	}
        
        rt.gc();
        
        // Records are selected by the pre-processed sync time
        lLastSync = lLastSyncPre;

        // Rows come in ascending _id order. Column 0 is read as the local id, 1 as the Android id
        // text, 2 as the deleted flag, 3 as the modification time, 5 and 6 as the category, and 9
        // as the Android version.
        Cursor pCursor = App.DB.getContactIds(lLastSync, lLastSyncAndroid, "_id ASC", m_bSyncPrivate);
        
		Log.d("ContactsSync16", "Retrieving contacts since " + lLastSync + " (LastSyncToAndroid = " + lLastSyncAndroid + ")");
        
        if(pCursor != null && pCursor.getCount() > 0) {
            int nCount2 = pCursor.getCount();
            Log.d("ContactsSync16", "Found " + nCount2 + " contacts");
            
			boolean bLoop  = pCursor.moveToFirst();

            while(bLoop == true && m_bCancel == false) {
                checkPause();
                nCount++;
                updateSyncCallback(1, nCount, nCount2);
                
                if(nCount % 25 == 0) {
                    Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
                }
				
				// Get Values from CL record
				String sId = pCursor.getString(1);

				// A null, empty or non-numeric Android id becomes 0, which this loop counts as an
				// add rather than an update.
				try {
            		if(sId != null && sId.equals("") == false) {
            			lId = Long.parseLong(sId);
            		} else {
            			lId = 0;
            		}
            	} catch(NumberFormatException e) {
            		Log.e("ContactsSync16", "Invalid contact id for edit: " + sId, e);
            		lId = 0;
            	}				
				
                lCount         = pCursor.getLong(0);
                
                lModTime    = pCursor.getLong(3);
                
                long lDeleted = pCursor.getLong(2);
                
                pCursor.getLong(8);
                									
                long lAndroidVersion = pCursor.getLong(9);
                
                // Track greatest modified time
                if(lModTime > lHighestModTime) {
                    lHighestModTime = lModTime;
                }
                
                // Column 6 is used first; column 5 is the fallback when it is null or empty.
                sCategory = pCursor.getString(6);
                if(sCategory == null || sCategory.length() == 0) {
                    sCategory = pCursor.getString(5);
                }
                
                // Example: with lLastSync 1000, a row with mod time 900 and Android id 55 is still
                // sent if lastSyncToAndroid is 5000 and its column 9 holds 6000. When
                // lastSyncToAndroid is 0 that last clause never applies, while lLastSync 0 sends
                // every row.
                if(lModTime > lLastSync || lId == 0 || lLastSync == 0 || (lAndroidVersion > lLastSyncAndroid && lLastSyncAndroid > 0)) {
                    // We have a mod time, or it has changed on android, send to android
                    boolean bSync = true;
                    
            	    // Deleted rows and rows in a category that is not syncable are never sent from
            	    // here; deleted rows are handled by the deletion pass below.
            	    if(lDeleted != 0) {
            	        bSync = false;
            	        Log.d("ContactsSync16", "Record flagged as deleted, ignoring");
            	    } else {
            	        if(isCategorySyncable(sCategory) == false) {
            	            Log.d("ContactsSync16", "Record is in category not enabled for sync, ignoring");
            	            bSync = false;
            	        }
            	    }

                    if(bSync == true) {
                        boolean bSuccess = syncRecordToAndroidDB(lCount, lId);
                        
                        if(bSuccess == true) {
                            if(lId == 0) {
                                SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                            } else {
                                SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                            }
                        } else {
                            if(lId == 0) {
                                SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                            } else {
                                SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                            }
                        }
                        
                        // Only rows actually sent are recorded, keyed by local id, so the id-list
                        // pass can still send a row this loop skipped.
                        hashProcessed.put(lCount, true);
                    }
                } else {
                    if(lDeleted != 0) {
                        Log.d("ContactsSync16", "Record flagged as deleted, ignoring");
                    } else {
                        Log.d("ContactsSync16", "Record not modified, not sending");
                    }
                }
                
                bLoop = pCursor.moveToNext();
            }
        } else {
			Log.d("ContactsSync16", "Found 0 contacts");
        }
			
        // Each listed local id is looked up for its Android id; 0 is counted as an add, anything
        // else as an update.
        if(m_arraySyncAutoIds != null) {
            Log.d("ContactsSync16", "syncToAndroidDB() processing passed in id list: " + m_arraySyncAutoIds.size() + " records");
            for(int n = 0; n < m_arraySyncAutoIds.size(); n++) {
                updateSyncCallback(1, n, m_arraySyncAutoIds.size());
                checkPause();

                lId = m_arraySyncAutoIds.get(n);
                
                // Skip records already synced above
                if(hashProcessed.containsKey(lId) == false) {
                    long lAndroidId = App.DB.getContactAndroidId(lId);
                    boolean bSuccess = syncRecordToAndroidDB(lId, lAndroidId);
                    
                    if(bSuccess == true) {
                        if(lAndroidId == 0) {
                            SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                        } else {
                            SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                        }
                    } else {
                        if(lAndroidId == 0) {
                            SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                        } else {
                            SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                        }
                    }
                }
            }
        }
        
        if(pCursor != null) {
            pCursor.close();
            pCursor = null;
        }        
        // Skipped after a cancel, so flagged rows stay in place for the next run.
        if(m_bCancel == false) {
            // Delete record that we have flagged as deleted
            pCursor = App.DB.getContactDeletedIds();
            if(pCursor != null && pCursor.getCount() > 0) {
                // Deletes reach the device only when there is a previous sync time; after a purge
                // or with an empty device the flagged rows are only removed locally.
                if(lLastSync > 0) {
                    boolean bLoop  = pCursor.moveToFirst();
                    String sId  = "";   
                    lId         = 0;                    
                    while(bLoop == true && m_bCancel == false) {
                    		checkPause();

                    		// A null, empty or non-numeric id reaches deleteRecord as 0.
                    		sId = pCursor.getString(1);
                    		
                    		if(sId != null && sId.equals("") == false) {
                    			try {
                    				lId = Long.parseLong(sId);
                    			} catch(NumberFormatException e) {
                    				Log.e("ContactsSync16", "Invalid contact id for edit: " + sId, e);
                    				lId = 0;
                    			}
                    		} else {
                    			lId = 0;
                    		}
                    		
                    		if(deleteRecord(lId) == true) {
                    		    SYNCRESULT_CONTACTS_DELETED_TO_DEVICE++;
                    		} else {
                                SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE++;
                    		}
                    	
                        bLoop = pCursor.moveToNext();
                    }
                }
                
                // Mark these records as handled, do a single database call, not one per item deleted
                String  sWhere                = "clxdeleted" + "=?";
                String  sValue                = Integer.toString(1);
                String[] asValues = new String[1];
                asValues[0] = sValue;
                // Runs once for the whole batch, also when the device deletes were skipped or
                // ended by a cancel, so every row with clxdeleted=1 is removed whether or not its
                // device delete succeeded.
                App.DB.delete(ClxContacts.CONTENT_URI, sWhere, asValues);
            }
        }
        
        if(pCursor != null) {
            pCursor.close();
        }
        
        if(m_bCancel == false) {
        	// With lLastSync 1000 and a newest mod time of 1500, both lastSync_PcTime and the
        	// pre-processed time become 1500. If nothing newer was read, only the pre-processed
        	// time is written, with the old 1000.
        	if(lHighestModTime > lLastSync) {    	
        		App.DB.setPrefLong("lastSync_PcTime", lHighestModTime);
                Log.d("ContactsSync16", "Latest mod time on record(s) is later than pref value, using record mod time instead");
        	} else {
        		// Using the old lLastSync value
        		lHighestModTime = lLastSync;
        	}
        	// A stored 0 would make the next run's lLastSync == 0 test send every record again.
        	if(lHighestModTime == 0) {
        		// Zero is reserved, so store 1 instead
        		lHighestModTime = 1;
        	}
            Log.d("ContactsSync16", "Saving last PC sync date: " + lHighestModTime);
            App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lHighestModTime, Boolean.valueOf(false));
            Log.d("ContactsSync16", "Setting Last PC Sync time: " + lHighestModTime);
            if(sPurge != null) {
    			// Only the contacts letters are removed; any other characters in the purge string
    			// are saved back unchanged.
    			sPurge = sPurge.replace("A", "").replace("a", "");
                App.DB.setPrefStr("purge", sPurge, Boolean.valueOf(false));
                Log.d("ContactsSync16", "syncToAndroidDB() - Clearing purge flag for contacts: " + sPurge);
            }
            
            if(bDeleteFromPurge == true) {
                // Stores the current m_lHighestContactID, which the loops of this method do not
                // update; after a purge this resets the starting id for mode 1 scans.
                App.DB.setPrefLong("lastContactId", m_lHighestContactID, Boolean.valueOf(false));
            }
                
            // Saved as wall-clock time and compared on the next run with each row's Android
            // version in column 9.
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
        } else {
            Log.d("ContactsSync16", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + sPurge);
        }

        // Called on the canceled path as well, so the final call is made even when the loops
        // stopped early.
        commitAndroidChanges();

        bResult = true;
        
        Log.d("ContactsSync16", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " +
                              SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + 
                              SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
        
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 || 
           SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 || 
           SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0) {
            Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " +
                    SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " +
                    SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");
        }
        
        Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());
        
        return(bResult);
    }

}
