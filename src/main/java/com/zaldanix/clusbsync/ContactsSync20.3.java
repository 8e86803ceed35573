package com.zaldanix.clusbsync;
import android.annotation.SuppressLint;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.ClxContacts;
import java.util.ArrayList;
import java.util.Hashtable;

@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface {
	private long          m_lHighestContactID = 0;
	private boolean       m_bCancel = false;
	private String        m_sAccountName = null;
	private boolean       m_bSyncUsingCategories = false;
	private ArrayList<Long>    m_arraySyncAutoIds = null;
	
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
	
	/**
	 * Pushes contacts from the local sync database into the Android contacts database,
	 * handling purges, adds, updates, deletions and saving of the sync times.
	 */
	@Override
	public boolean syncToAndroidDB() {
	    final Runtime runtime;    
		Cursor            cUpdated;
		Cursor            cDeleted;
		long              lRecordId = 0;
		long              lRecordAndroidId = 0;
		long              lModifiedTime_PC = 0;
		long              lDeletedTime_PC = 0;
		long              lModifiedTime_Android = 0;
		String            sPurge;
        String            sPurgeNew = null;
		long              lLastSyncToAndroid = 0;
		long              lLastSyncToAndroidPC = 0;
		long              lLastSync = 0;
		long              lAndroidCount = 0;
		boolean           bPurged = false;

        // Records that were sent to the device
        Hashtable<Long,Boolean> sentIds = new Hashtable<Long,Boolean>();

		runtime = Runtime.getRuntime();

		Log.d("ContactsSync20", "syncToAndroidDB()");

		loadSettings();
		initializeSync();
		
		m_lTotalWriteTime = 0;
		m_lTotalReadTime = 0;
		
		Log.d("ContactsSync20", "Free Memory (START): " + runtime.freeMemory());

		App.DB.getPrefLong("lastSync_PcTime", 0);
		lLastSync = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);
		sPurge = App.DB.getPrefStr("purge", null);
		App.DB.getPrefStr("excludedCategoriesA", null);
		lLastSyncToAndroid = App.DB.getPrefLong("lastSyncToAndroid", 0);

		// The purge flag is a string of letters, and 'A' or 'a' marks a contacts purge. A failed
		// purge ends the sync before anything is read or saved.
		if (sPurge != null && (sPurge.contains("A") || sPurge.contains("a")))
		{
			if (purgeContacts() == false)
				return false;

			SYNCRESULT_PURGED = true;

            // Purged, we need to re-read all records
            lLastSync = 0;
            lLastSyncToAndroid = 0;
            bPurged = true;
		}
		
		lAndroidCount = getAndroidCount();
		Log.d("ContactsSync20", "Records in native: " + lAndroidCount);
		// An empty native store forces a full resend, the same as after a purge.
		if (lAndroidCount == 0)	// Nothing on device, re-read all records
		{
			Log.d("ContactsSync20", "No records detected in native, performing reread of DJO");
			
			lLastSync = 0;
            lLastSyncToAndroid = 0;
		}
		
		// First pass through all of the updated local records
		runtime.gc();
		cUpdated = App.DB.getContactIds(lLastSync, lLastSyncToAndroid, "_id ASC", m_bSyncPrivate);
		Log.d("ContactsSync20", "Retrieving contacts since " + lLastSync + " (LastSyncToAndroid = " + lLastSyncToAndroid + ")");
		if (cUpdated != null && cUpdated.getCount() > 0)
		{
			int nCount = 0;
            int nTotal = cUpdated.getCount();
            Log.d("ContactsSync20", "Found " + nTotal + " contacts");
		    // The condition folds the cancel flag into the cursor result, so the loop ends at the
		    // last row or as soon as m_bCancel is set, and the row already fetched is not
		    // processed.
		    for (boolean bContinue = cUpdated.moveToFirst(); bContinue = (bContinue) && (m_bCancel == false); bContinue = cUpdated.moveToNext())
			{
		        if (App.DB == null)
		        {
		            // Database is gone, stop the sync
		            Log.d("ContactsSync20", "DB null, stopping sync");
		            break;
		        }
		        
		        checkPause();
		        
			    nCount++;
			    updateSyncCallback(1, nCount, nTotal);	// 1 = sync to device
		        
			    if (nCount % 25 == 0)
			    {
    				Log.d("ContactsSync20", "Free Memory: " + runtime.freeMemory());
			    }
			    
				// Get the Android/native record id (2nd column), may be empty string if new record
				String sAndroidID = cUpdated.getString(1);
				// A missing or unparseable native id stays 0, so the record is written and counted
				// as an add.
				lRecordAndroidId = 0;
				if (sAndroidID != null && !sAndroidID.equals(""))
				try {
					lRecordAndroidId = Long.parseLong(sAndroidID);
				} catch (NumberFormatException nfe) {
				    lRecordAndroidId = 0;
					Log.e("ContactsSync20", "Invalid contact id for edit: " + sAndroidID, nfe);
				}					

				lRecordId = cUpdated.getLong(0);
			    lModifiedTime_PC = cUpdated.getLong(3);
			    lDeletedTime_PC = cUpdated.getLong(2);
			    cUpdated.getLong(8);
                lModifiedTime_Android = cUpdated.getLong(9);
                
                // Keeps the highest PC modified time among all returned rows, including deleted
                // and skipped ones. It is saved later only if it is above lLastSync.
                if (lModifiedTime_PC > lLastSyncToAndroidPC)
                    lLastSyncToAndroidPC = lModifiedTime_PC;

				// Column 6 is used for the category, falling back to column 5 when it is null or
				// empty.
				String category = cUpdated.getString(6);
				if (category == null || category.length() == 0)
					category = cUpdated.getString(5);

                // Send the record if it was modified on the PC since the last sync, has no Android id yet,
                // no sync was done before, or it was modified since the last sync to Android.
                // Records flagged as deleted are never sent.
                if (
                        (lModifiedTime_PC > lLastSync || lRecordAndroidId == 0 || lLastSync == 0 ||
                        (lModifiedTime_Android > lLastSyncToAndroid && lLastSyncToAndroid > 0)) &&
                        lDeletedTime_PC == 0
                    )
                {
					if (isCategorySyncable(category))
					{
						// The account is picked per record before the write, so each record can go
						// to a different account.
						if (m_bSyncUsingCategories)	// If enabled account names based on categories
							m_sAccountName = getAccount(category);
						
						// Actually write record to Android DB
						if(syncRecordToAndroidDB(lRecordId, lRecordAndroidId))
						{
							if (lRecordAndroidId == 0)
								SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
							else
								SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
						}
						else
						{
							if (lRecordAndroidId == 0)
								SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
							else
								SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
						}
						
						// Remember that this record was already sent
						sentIds.put(lRecordId, true);
					}
					else
					{
						Log.d("ContactsSync20", "Record is in category not enabled for sync, ignoring");
					}
                }
                else if (lDeletedTime_PC != 0)
				{
					Log.d("ContactsSync20", "Record flagged as deleted, ignoring");
				}
                else
                {
                    Log.d("ContactsSync20", "Record not modified, not sending");
                }
			}
		}
		else
		    Log.d("ContactsSync20", "Found 0 contacts");

        if (m_arraySyncAutoIds != null)
        {
            int totalCount = m_arraySyncAutoIds.size();
            Log.d("ContactsSync20", "syncToAndroidDB() processing passed in id list: " + totalCount + " records");

            for (int i=0; i<totalCount; i++)
            {
                // This counter starts at 0, while the first pass reports from 1.
                updateSyncCallback(1, i, totalCount);	// 1 = sync to device
                checkPause();
                long djoId = m_arraySyncAutoIds.get(i);
                
                // Ids already handled in the first pass are skipped. Every other listed id is
                // written with no modified-time check.
                if (sentIds.containsKey(djoId))   // Already processed this id
                    continue;

                long nativeId = App.DB.getContactAndroidId(djoId);

                // Sync the record if we do NOT have an id for it on Android, meaning it's not already on the device
                // OR if we have an id for it but it did NOT get handled by the processing above, meaning it's
                // already on the device and we didn't need to update it. We'll do the update now without checks
                if (syncRecordToAndroidDB(djoId, nativeId))
                {
                    if (nativeId == 0)
                        SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                }
                else
                {
                    if (nativeId == 0)
                        SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                }
            }
        }

		if (cUpdated != null)
		{
			cUpdated.close();
			cUpdated = null;
		}	
        
		// Second pass through all of the deleted records
        cDeleted = null;
        if (m_bCancel == false)
        {
    		cDeleted = App.DB.getContactDeletedIds();
    		if (cDeleted != null && cDeleted.getCount() > 0)
    		{
    			// After a purge or with an empty device lLastSync is 0, so no device deletes are
    			// made. The local rows flagged as deleted are still removed below.
    			if (lLastSync > 0)// Only bother deleting if previously synced
    			{
        			boolean bContinue = cDeleted.moveToFirst();
        			ArrayList<Long> deletedIds = new ArrayList<Long>();
        
        			while (bContinue && (m_bCancel == false))
        			{
        				checkPause();
    					// Get the Android/native record id (2nd column)
    					String sAndroidID = cDeleted.getString(1);
    					lRecordAndroidId = 0;
    					if (sAndroidID != null && !sAndroidID.equals(""))
    				    try {
                            lRecordAndroidId = Long.parseLong(sAndroidID);
    				    } catch (NumberFormatException nfe) {
    				        lRecordAndroidId = 0;
    				    	Log.e("ContactsSync20", "Invalid contact id for edit: " + sAndroidID, nfe);
    				    }
    					
    					if (deleteRecord(lRecordAndroidId) == true)
    					{
    						SYNCRESULT_CONTACTS_DELETED_TO_DEVICE++;
    						deletedIds.add(cDeleted.getLong(0));
    					}
    					else
    						SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE++;
        				bContinue = cDeleted.moveToNext();
        			}
        			
        			// Only the rows removed from the device are removed locally, the rest are retried.
        			for (Long deletedId : deletedIds)
        				App.DB.delete(ClxContacts.CONTENT_URI, "autoid=?", new String[]{Long.toString(deletedId)});
    			}
    			
    			// Matches clxdeleted=1. This runs only when no device deletes were made above,
    			// so those rows are gone after this pass.
    			String[] whereArgs = new String[]{Integer.toString(1)};
    			if (lLastSync <= 0)
    			    App.DB.delete(ClxContacts.CONTENT_URI, "clxdeleted=?", whereArgs);
    		}
        }

		if (cDeleted != null)
		{
			cDeleted.close();
			cDeleted = null;
		}

		// On cancel nothing is saved: sync times, purge flag and lastContactId stay as they were,
		// so the next run reads the same records again.
		if(m_bCancel == false)
		{
			if (lLastSyncToAndroidPC > lLastSync)
			{
				App.DB.setPrefLong("lastSync_PcTime", lLastSyncToAndroidPC);
				Log.d("ContactsSync20", "Latest mod time on record(s) is later than pref value, using record mod time instead");
			}
			else
				lLastSyncToAndroidPC = lLastSync;
			
            // Stores 1 rather than 0 so the next run does not see lLastSync == 0, which would
            // resend every record as on a first sync.
            if (lLastSyncToAndroidPC == 0)
                lLastSyncToAndroidPC = 1;
            
			Log.d("ContactsSync20", "Saving last PC sync date: " + lLastSyncToAndroidPC);
			App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lLastSyncToAndroidPC, false);
            Log.d("ContactsSync20", "Setting Last PC Sync time: " + lLastSyncToAndroidPC);
			
			// Remove pending purge for contacts
	        if(sPurge != null)
	        {
	            // Only the contacts letter is removed, so other pending purge letters are kept.
	            sPurgeNew = sPurge.replace("A", "");
	            sPurgeNew = sPurgeNew.replace("a", "");
	            App.DB.setPrefStr("purge", sPurgeNew, false);
	            Log.d("ContactsSync20", "syncToAndroidDB() - Clearing purge flag for contacts: " + sPurgeNew);
	        }

	        if(bPurged == true)
	        {
	            // Saved only when this run purged.
	            App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
	        }

            // Uses the device clock. The next run compares it with the Android modified time in
            // column 9 to find records changed on the device.
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
		}
		else
		    Log.d("ContactsSync20", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + sPurge);

		// Runs even after a cancel, so changes already made to the device are committed.
		commitAndroidChanges();	// Commit any pending native changes
		
		Log.d("ContactsSync20", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " +
				SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " +
				SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
		
		if (SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 || 
				SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 ||
				SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0)
		Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " +
				SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " +
				SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");

		Log.d("ContactsSync20", "Free Memory (END): " + runtime.freeMemory());
		
		return true;
	}
}
