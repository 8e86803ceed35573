/*
 * Copies contacts from the Android contacts provider into the app database (App.DB), deciding row
 * by row which contacts need copying. syncToCLDB first loads the stored version of every copied
 * contact into a map keyed by Android row id. It then queries the provider for all non-deleted
 * rows of the chosen accounts (mode 0) or only for rows above the saved "lastContactId" (mode 1).
 * Each row is checked by version, reread flag, ringtone, id lists and merged master id, and chosen
 * rows go to syncRecordToCLDB2 inside transactions committed in batches. A full pass may then run
 * the delete step, and the highest id seen is saved for the next incremental pass.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface
{
    /**
     * When true, only the first provider row seen for each master contact id is synced and that
     * master id is passed down; when false the master id passed is 0. Nothing in this class
     * assigns it.
     */
    private static boolean USE_MERGED_RECORDS;
    private ContentResolver              		mContent                = null;
    private long								m_lSyncMode				= 0;
	/**
	 * Looked up by Android row id before each sync; a chosen row whose id already has an entry
	 * here is not synced again.
	 */
	private Hashtable<Long, Boolean>			m_hashSyncedRecords 	= null;
    /**
     * Highest Android row id seen in a pass; it is saved as "lastContactId" after an uncancelled
     * pass so that mode 1 queries only newer rows.
     */
    private long  								m_lHighestContactID 	= 0;
    /**
     * Checked at the top of each loop; once true, the loops stop and the delete step and id save
     * are skipped. It is also set by the catch block.
     */
    private boolean           					m_bCancel             	= false;
    /**
     * Android row id to app database id, cleared and rebuilt on each pass; it drives the ringtone
     * comparison and the m_arraySyncAutoIds check.
     */
    private Hashtable<Long, Long> 				m_hashAndroidIdToCLId 	= null;
	private String								m_sAccountName			= null;
	private String								m_sAccountType			= null;
	/**
	 * In mode 0 this selects every row for sync and also suppresses the delete step at the end of
	 * the pass.
	 */
	private boolean								m_bRereadDevice			= false;
	private boolean								m_bSyncAllAndroidToPC	= false;
	/**
	 * Consulted only for rows that already map to an app database id.
	 */
	private ArrayList <Long>					m_arraySyncAutoIds		= null;
	/**
	 * Synced rows per transaction. The check runs at the start of each row, so after 10 syncs the
	 * commit happens before the next row is handled. If the rows that follow are not synced, the
	 * count stays at 10, and the end/begin pair repeats on each of those rows until another sync
	 * raises it.
	 */
	protected int								m_iBatchSizeToDJODB		= 10;
	
    /**
     * Provider URI and column names for the queries; they start null and are concatenated into the
     * selection strings as they stand, so they must be assigned before syncToCLDB queries.
     */
    private Uri CONTACT_URI = null;
    private String FIELD_ROWID = null;
    private String FIELD_VERSION = null;
    private String FIELD_DELETED = null;
    
    private String FIELD_ACCOUNTNAME = null;
    private String FIELD_ACCOUNTTYPE = null;
    
    private String FIELD_MASTER_CONTACTID = null;
    
    private String FIELD_CUSTOM_RINGTONE = null;
    
    /**
     * Running totals; this method increments only the two READ counters and resets none of them,
     * so their values carry over between calls.
     */
    public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;
    
    private long m_lTotalReadTime;
    private long m_lTotalWriteTime;
    /**
     * Pairs of account type (index 0) and account name (index 1). They are assigned only when a
     * non-empty list is given, so a later call without accounts keeps the previous filter.
     */
    private String[][] m_sAccountEntries;
    
    /**
     * For the contacts URI it passes a filter so only rows with deleted = 0 are logged; any other
     * URI gets a null selection and null arguments.
     */
    protected void logUri(Uri uri)
    {
    	String 		sWhere 		= null;
    	String 		sWhereValues[] = null;
    	
    	if (uri.equals(CONTACT_URI) == true)
    	{	
    		sWhere = FIELD_DELETED + "=?";
    		sWhereValues = new String[1];
    		sWhereValues [0] = "0";
    	}
    	
    	Log.logUri(uri, mContent, sWhere, sWhereValues);
    }
    
    /**
     * Runs a full pass (mode 0) with no explicit account list.
     */
    @Override
    public boolean syncToCLDB()
    {
        App.DB.getPrefLong("syncMode", 0);
        
    	return (syncToCLDB(0));
    }
    
    @Override
    public boolean syncToCLDB(ArrayList<AndroidAccount> accounts)
    {
    	return (syncToCLDB (0, accounts));
    }

    /**
     * Passing null keeps whatever account filter m_sAccountEntries already holds.
     */
    @Override
    public boolean syncToCLDB(long lSyncMode)
    {
    	return (syncToCLDB (lSyncMode, null));
    }
    
    @Override
    public boolean syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> accounts)
    {
        Cursor              myCursorCLDB    		= null;
        Cursor              myCursorAndroid 		= null;
        String              sWhere          		= null;
        String[]            sWhereValues    		= null;
        String              sSort           		= null;
        boolean             bRet            		= false;
    	// Android row id to the version stored in the app database, so each provider row is
    	// compared without querying the database for that row.
    	Hashtable<Long, Long> 	hashAndroidIdToVersion = new Hashtable<Long, Long>();
    	// Master contact id to the first Android row id seen for it; used only when
    	// USE_MERGED_RECORDS is true.
    	Hashtable<Long, Long> 	hashMergedContactIds   = new Hashtable<Long, Long>();
		String[]            projection      = null;
		long                lAndroidVersion = 0;
		boolean             bSyncRecord     = false;
    	long				lAndroidId		= 0;
		long 				lCLVersion 		= 0;
		long 				lMasterId 		= 0;
		String 				sCustomRingtone = null;
    	Runtime 			runtime 		= null;
    	ArrayList<String> 	arrayAccountFilter = new ArrayList<String>(); 
    	
    	runtime = Runtime.getRuntime();
    	boolean bInTransaction = false;

    	Log.d("ContactsSync20", "syncToCLDB()");
        
        try
        {
            loadSettings();
            
            // Both setup calls run before the reread flag is reset, so the reset below overrides
            // any value they leave in m_bRereadDevice.
            initializeSync();

            // Reset the reread device flag, it is set again below when needed
        	m_bRereadDevice = false;
	        
			if (accounts != null && accounts.size() > 0)
			{
		        // The first account also becomes the single m_sAccountType/m_sAccountName pair.
		        m_sAccountEntries = new String [accounts.size()][2];
		        
		        for (int iLoop = 0; iLoop < accounts.size(); iLoop++)
		        {
		            m_sAccountEntries[iLoop][0] = accounts.get(iLoop).m_sAccountType;
		            m_sAccountEntries[iLoop][1] = accounts.get(iLoop).m_sAccountName;
                    Log.d("ContactsSync20", "Syncing using account: " + m_sAccountEntries[iLoop][0] + " (" + m_sAccountEntries[iLoop][1] + ")");
		        }
		        
		        // Explicitly specified the list of accounts so we need to reread the devices
		    	m_bRereadDevice = true;
		        // Because reread is now set, every returned row is synced in mode 0 and the delete
		        // step is skipped.
		        m_bSyncAllAndroidToPC = true;
		        m_sAccountType = m_sAccountEntries [0][0];
		        m_sAccountName = m_sAccountEntries [0][1];
			} 
            
	        m_lTotalWriteTime = 0;
	        m_lTotalReadTime  = 0;
		    
            Log.d("ContactsSync20", "Free Memory (START): " + runtime.freeMemory());
            
        	// Retrieve the last time this was synced
        	m_lSyncMode = lSyncMode;
        	// A stored value of 0 forces a full pass with reread whatever mode was requested; for
        	// example, a mode 1 request runs as mode 0.
        	long lTimeOfRefresh = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
        	if (lTimeOfRefresh == 0)
        	{
    	    	Log.d("ContactsSync20", "Setting reread flag, since lastTrackCheck preference was cleared");
        		m_bRereadDevice = true;
        		m_lSyncMode = 0;
        	}
        	
        	Log.d("ContactsSync20", "Last check time: " + lTimeOfRefresh);
        	
        	// If not allowed to sync with native records, skip the sync
        	if (isNativeSyncToDJOAllowed() == true)
        	{
		    	long					lStartTime = System.currentTimeMillis();
		    	
		    	// Retrieve the list of CL ContactIDs, so we can also check the version numbers
		    	myCursorCLDB = App.DB.getContactIds(0);
		    	
		    	if (myCursorCLDB != null && myCursorCLDB.getCount() > 0)
		    	{
		    		bRet = myCursorCLDB.moveToFirst();
		    		while (bRet == true)
		    		{
	    	    		if (m_bCancel == true)
	    	    			break;
	    	    		checkPause();
	    	    		
	    	    		lAndroidId = myCursorCLDB.getLong(1);
	    	    		lCLVersion = myCursorCLDB.getLong(4);

	    	    		// A duplicate Android id overwrites the earlier entry; an id missing from
	    	    		// the map counts as version 0 below.
	    	    		hashAndroidIdToVersion.put(lAndroidId, lCLVersion);
	    	    		
	    	    		bRet = myCursorCLDB.moveToNext();
		    		}
		    	}
		    				    	
		    	lStartTime = System.currentTimeMillis() - lStartTime;
	            Log.d("ContactsSync20", "List of " + hashAndroidIdToVersion.size() + " CL records created (" + lStartTime + "ms)");
	            addTimeUsed("Create list of CL records", lStartTime);
		    	
		    	// On a full sync, read all records of the selected accounts from the device
		    	if (m_lSyncMode == 0)
		    	{
		            // The projection order fixes the indices read in the loop: 0 row id, 1
		            // version, 2 master contact id, 3 custom ringtone.
		            projection =    new String[]{ FIELD_ROWID, FIELD_VERSION, FIELD_MASTER_CONTACTID, FIELD_CUSTOM_RINGTONE };
		            
		            if (m_sAccountEntries != null)
		            {
		            	arrayAccountFilter.clear();
		            	
		                // With two accounts this builds (DELETED=?) AND ((TYPE=? AND NAME=?) OR
		                // (TYPE=? AND NAME=?)) with the arguments 0, type1, name1, type2, name2,
		                // so placeholders and arguments stay in the same order.
		                sWhere          = "(" + FIELD_DELETED + "=?) AND (";
		                arrayAccountFilter.add("0");
		                
		                for (int iLoop = 0; iLoop < m_sAccountEntries.length; iLoop++)
		                {
		                    if (iLoop > 0)
		                        sWhere += " OR ";
		                    
		                    sWhere += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
		                	arrayAccountFilter.add(m_sAccountEntries[iLoop][0]);
		                	arrayAccountFilter.add(m_sAccountEntries[iLoop][1]);
		                }
		                
		                sWhere += ")";
		                sWhereValues = arrayAccountFilter.toArray(new String[arrayAccountFilter.size()]);
		            }
		            else
		            {		            	
		                sWhere          = FIELD_DELETED + "=?";
		                sWhereValues    = new String[1];
		                sWhereValues [0] = "0";
		            }
		            
		            Log.d("ContactsSync20", "Selection: " + sWhere);
		            if (sWhereValues != null)
		            {
			            String sValues = null;
			            
			            // Joins the arguments with ", " for the log line only.
			            for (int iLoop = 0, iLoopMax = sWhereValues.length; iLoop < iLoopMax; iLoop++)
			            {
			            	String sValue = null;
			            	
			            	sValue = sWhereValues[iLoop]; 
			            	if (sValues != null)
			            		sValues += ", " + sValue;
			            	else
			            		sValues = sValue;
			            }
		            	
			            Log.d("ContactsSync20", "Selection Args: " + sValues);
		            }
		            
		    		lStartTime = System.currentTimeMillis();
	                myCursorAndroid = mContent.query(CONTACT_URI, projection, sWhere, sWhereValues, sSort); 
	                lStartTime = System.currentTimeMillis() - lStartTime;
	                addTimeUsed("Retrieve android cursor of ids", lStartTime);
	                if (myCursorAndroid != null)
	                	Log.d("ContactsSync20", "Retrieved android cursor of " + myCursorAndroid.getCount() + " ids (" + lStartTime + "ms)");
	                else
	                	Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
		    	}
	        	
	        	// When syncing new records, read only the records after the last synced id
	        	if (m_lSyncMode == 1)
	        	{
		            // The highest-id tracker starts at the saved id, so saving it after the pass
		            // can never lower it.
		            long lLastId = App.DB.getPrefLong("lastContactId", 0);
		            m_lHighestContactID = lLastId;
		            
		            projection =    new String[]{ FIELD_ROWID, FIELD_VERSION, FIELD_MASTER_CONTACTID, FIELD_CUSTOM_RINGTONE };
	                // Returns only non-deleted rows above the saved id; for example, with
	                // lastContactId 120, rows 121 and up are returned.
	                sWhere = FIELD_DELETED + "=? AND " + FIELD_ROWID + ">?";
	                sWhereValues = new String[2];
	                sWhereValues [0] = "0";
	                sWhereValues [1] = Long.toString(lLastId);
	                
		            lStartTime = System.currentTimeMillis();
	                //Does only records not yet imported
			        myCursorAndroid = mContent.query(CONTACT_URI, projection, sWhere, sWhereValues, sSort); 
		            lStartTime = System.currentTimeMillis() - lStartTime;
		            addTimeUsed("Retrieve android cursor of ids", lStartTime);
	                if (myCursorAndroid != null)
	                	Log.d("ContactsSync20", "Retrieved android cursor of " + myCursorAndroid.getCount() + " ids (" + lStartTime + "ms)");
	                else
	                	Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
	            }
		            
		    	// Cleared before the rebuild so the loop reads only the map made for this pass.
		    	m_hashAndroidIdToCLId = null;
                buildAndroidIdToCLIdMap();
	    	
		    	// App database id to stored ringtone, read once and used in mode 0 when the
		    	// version check alone would not select a row.
		    	HashMap<Long, String> hashContactRingtones = ContactsSync.getRingtoneMap();
	            
	    	    //Loop through records, find if there are any saved records, only checking the version number
	        	lStartTime = System.currentTimeMillis();
	        	
	        	// The row count at the start; it limits per-row logging to small result sets and
	        	// later decides whether the delete step may run.
	        	long lCount = myCursorAndroid.getCount();
                runtime.gc();  
                
                int     iDJOPos = 0;
                int     iSyncedCount = 0;
                
	            bRet = myCursorAndroid.moveToFirst();
	            int iResultCount = myCursorAndroid.getCount();
	            // One transaction around the loop, ended and reopened in batches; bInTransaction
	            // lets the catch block close it.
	            App.DB.beginTransaction("syncToCLDB()");
	            bInTransaction = true;
	            while (bRet == true)
	            {		    	    	
	            	if (m_bCancel == true)
	            		break;
	            	checkPause();
					//callback to show the data being synced
					iDJOPos++;
					// Progress is the position out of the cursor's row count, and the position
					// advances for every row, synced or not.
					this.updateSyncCallback(2, iDJOPos, iResultCount);
	            	
	            	// Commit the transaction once every m_iBatchSizeToDJODB synced records
	            	if (iSyncedCount % m_iBatchSizeToDJODB == 0 && iSyncedCount > 0)
	            	{
	                    // Ending and beginning here commits the records written so far, so a later
	                    // failure loses at most the current batch.
	                    Log.d("ContactsSync20", "Committing transaction");
	            		App.DB.endTransaction();
	            		App.DB.beginTransaction("syncToCLDB()");
	                    Log.d("ContactsSync20", "Free Memory: " + runtime.freeMemory());
	            	}				                
	            	
	            	lAndroidId = myCursorAndroid.getLong(0);
                    lMasterId = myCursorAndroid.getLong(2);
                    sCustomRingtone = myCursorAndroid.getString(3);
                    
	            	// Rows with no stored version get 0, which always selects them in mode 0.
	            	Long lVersion = hashAndroidIdToVersion.get(lAndroidId);
	            	if (lVersion != null)
	            		lCLVersion = lVersion; 
	            	else
	            		lCLVersion = 0;
	            	
	            	if (m_lSyncMode == 0)
	            	{
	            		// The provider version is read only in mode 0; in mode 1 lAndroidVersion
	            		// is never assigned, so 0 is passed to syncRecordToCLDB2.
	            		lAndroidVersion = myCursorAndroid.getLong(1);
	            	
		                // A row is selected when it has no stored version, when its version
		                // differs (for example, provider 7 against stored 6), or when reread is
		                // set.
		                bSyncRecord = false;
		                
		            	// Sync if the versions don't match or the device has to be reread
	                	if (lCLVersion == 0 || lAndroidVersion != lCLVersion || m_bRereadDevice == true)
		            		bSyncRecord = true;
	                	
	                	// Also sync if the ringtone differs from the one stored in CL
	                	if (bSyncRecord == false && m_hashAndroidIdToCLId != null)
	                	{
	                		// When the versions match, a difference between the provider ringtone
	                		// and the stored one still selects the row.
	                		if (m_hashAndroidIdToCLId.containsKey(lAndroidId))
	                		{
		                		long lId = m_hashAndroidIdToCLId.get(lAndroidId);
			                	String sCLRingtone = hashContactRingtones.get(lId);
	                			
			                	if (!Utility.isStringSame(sCustomRingtone, sCLRingtone, true, true))
		                		{
		                			bSyncRecord = true;
		                		}
	                		}
	                	}
	            	
		                // Per-row version logging only happens when fewer than 10 rows were
		                // returned.
		                if (lCount < 10)
		                	Log.d("ContactsSync20", "AndroidVersion: " + lAndroidVersion + ", CLVersion: " + lCLVersion + ", ID: " + lAndroidId);
	            	}
	            	
	            	if (m_lSyncMode == 1)
	            	{
	            		// Mode 1 selects every returned row, since all of them are newer than the
	            		// saved id.
	            		bSyncRecord = true;
	            	}

	            	// A value of 0 means the row has no entry in the Android-to-app id map.
	            	long lId = 0;
	            	if (m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.get(lAndroidId) != null)
	            	{
	            		lId = m_hashAndroidIdToCLId.get(lAndroidId);
	            	}
	            	
	            	if (lId != 0 && (m_arraySyncAutoIds != null && m_arraySyncAutoIds.contains(lAndroidId) == true))
	            	{
                        Log.d("ContactsSync20", "Skipping record since not in list of records passed in for sync");
	            		bSyncRecord = false;
	            	}
	            	
	            	// The first row for each master id claims it; for example, rows 40 and 52
	            	// sharing master 40 sync only whichever one the cursor returns first.
	            	if (ContactsSync20.USE_MERGED_RECORDS == true)
	            	{
	            		Long lLinkedId = hashMergedContactIds.get(lMasterId);	
	            		if (lLinkedId == null)
	            		{
	            			hashMergedContactIds.put(lMasterId, lAndroidId);
	            		}
	            		else
	            		{
	                        Log.d("ContactsSync20", "Skipping record since merged record and linked record has already synced");
	        				// The merged record has already been synced, so skip this record
	            			bSyncRecord = false;
	            		}
	            	}
	            	
	            	if (bSyncRecord == true)
	            	{
		            	if (ContactsSync20.USE_MERGED_RECORDS == false)
		            		lMasterId = 0;
		            	
		            	if (m_hashSyncedRecords.get(lAndroidId) == null)
		            	{
		            		// Counted before the call, so failed syncs also advance the batch
		            		// counter.
		            		iSyncedCount++;
		            		
			            	// If an error occurred, let's keep count
			            	if(syncRecordToCLDB2(lAndroidId, lAndroidVersion, lMasterId, sCustomRingtone) == true)
			            	{
								SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;
			            	}
			            	else
			            	{
								SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
			            	}
		            	}
	            	}
	            	
	                bRet = myCursorAndroid.moveToNext();
	                // lAndroidId still holds this row's id after the move, so the maximum covers
	                // every returned row, synced or not.
	                if (lAndroidId > m_lHighestContactID)
	                	m_lHighestContactID  = lAndroidId;
	            }
	               
	            // Commits the last batch; the flag is cleared so the catch block does not end the
	            // transaction a second time.
	            App.DB.endTransaction();
	            bInTransaction = false;
	            
	            lStartTime = System.currentTimeMillis() - lStartTime;
	            addTimeUsed("Scan and sync changes phase", lStartTime);
	            
	            // The delete step runs only on a full pass without reread, and only when the
	            // provider returned rows, so an empty result cannot remove records. The saved last
	            // id is updated on any uncancelled pass.
	            if (m_bCancel == false)
	            {
	            	if (m_lSyncMode == 0 && m_bRereadDevice == false)
		            {
	            		if (lCount > 0)
	            			syncDeleteAndroidRecords();
	            		else
	            	    	Log.d("ContactsSync20", "Ignoring deleted records, since native had 0 records at start of sync");
		            }
		        
		            // Since we are done syncing, update the last contact id
					App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
	            }
        	}
        	else
        	{
                Log.d("ContactsSync20", "Syncing to just the DJO account, skipping syncToCLDB(), since edits not allowed on device");
                // Returns before any cursor is opened and without changing any counter.
                return true;
        	}
        }
        catch (Exception e)
        {
            // Any exception ends the pass as cancelled and closes an open transaction, so the
            // method returns false.
            Log.e("ContactsSync20", "syncToCLDB()", e);
            m_bCancel = true;
            bRet = false;
            if (bInTransaction == true)
            {
                bInTransaction = false;
                App.DB.endTransaction();
            }
        }
        
        // The cursors are closed on every path that reaches here, including after an exception.
        if (myCursorAndroid != null)
        {
            myCursorAndroid.close();
            myCursorAndroid = null;
        }

        if (myCursorCLDB != null)
        {
            myCursorCLDB.close();
            myCursorCLDB = null;
        }

        // Without cancellation the result is true, whatever the last cursor move returned.
        if (m_bCancel == false)
            bRet = true;
            
        // The added, updated and deleted totals logged here are not changed by this method.
        Log.d("ContactsSync20", "Sync Summary: " + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");
        if (SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 || SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
        	SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0)
        {
            Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " +
            		SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " updates failed, " + 
            		SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");
        }
        
        Log.d("ContactsSync20", "Free Memory (END): " + runtime.freeMemory());
    	
    	return (bRet);
    }
}
