package com.zaldanix.clusbsync.sync;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Syncs android contacts into the CL database, by full scan with version comparison or by new ids
 * only.
 */
public class ContactsSync20 implements ContactsSyncInterface
{
	private static boolean USE_MERGED_RECORDS;			// If True then only one raw contact per linked contact is synced
	
	private android.content.ContentResolver mContent = null;
	private long 							m_lSyncMode = 0;				// 0 = scan all records, 1 = only records with an id above the last synced contact id
	private Hashtable<Long, Boolean> 		m_hashSyncedRecords = null;		// Hashtable that keeps track of all records that have been synced in this session (each android/CL record should only be synced once)
	private long							m_lHighestContactID = 0;		// Variable to track the highest contact id which should be used as the highest record id to sync with next time
	private boolean							m_bCancel = false;
	private Hashtable<Long, Long> 			m_hashAndroidIdToCLId = null;	// Hashtable of android ids to DJO ids, used to check for ringtone changes on records whose version did not change
	private String							m_sAccountName = null;
	private String							m_sAccountType = null;
	private boolean							m_bRereadDevice = false;		// If True then we will resync all records, even if the version numbers match
	private boolean							m_bSyncAndroidToPC = false;		// If False then syncing records from android to the DJO database is skipped
	private ArrayList<Long>					m_arraySyncAutoIds = null;
	protected int							m_iBatchSizeToDJODB = 10;		// Variable to describe the size of batches when writing to the DJO database
	
	private Uri	CONTACT_URI				= null;
	private String	FIELD_ROWID	= null;
	private String	FIELD_VERSION	= null;
	private String	FIELD_DELETED	= null;
	private String	FIELD_ACCOUNTNAME	= null;
	private String	FIELD_ACCOUNTTYPE	= null;
	private String	FIELD_MASTER_CONTACTID	= null;
	private String	FIELD_CUSTOM_RINGTONE	= null;
	
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE 		= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE 	= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE 	= 0;
	
	private long m_lTotalReadTime  = 0;
	private long m_lTotalWriteTime = 0;
	
	private String[][] m_sAccountEntries = null; 		// Two dimensional array in the form of {AccountType, AccountName} used for accounts to pull over while in one-way from native to clusb
	
	/*************************************************************
	METHOD:	logUri()

	DESCRIPTION:  Log the contents of the specified Uri (include all fields)
		
	PARAMETERS:
		uri - The URI to return information for
	 *************************************************************/
	protected void logUri(Uri uri)
	{
		String sSelection = null;
		String[] sSelectionArgs = null;
		
		if (uri.equals(CONTACT_URI))
		{	
			sSelection = FIELD_DELETED+"=?";
			sSelectionArgs = new String[1];
			sSelectionArgs[0] = "0";
		}
		
		Log.logUri(uri, mContent, sSelection, sSelectionArgs);
	}// logUri()
	
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
		   
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB()
	{
		App.DB.getPrefLong ("syncMode", 0);
		
		return syncToCLDB(0);
	}// syncToCLDB
	
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
	PARAMETERS: 
		ArrayList<AndroidAccount> arrayAccounts_p - Array of account names/types to pull all the contacts from (used in one-way from native to clusb mode, could be null if all records should be synced)
		
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB(ArrayList<AndroidAccount> arrayAccounts_p)
	{
		return syncToCLDB(0, arrayAccounts_p);
	}// syncToCLDB()
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
	PARAMETERS: 
		long lLastTrackCheck_p - Sync mode (0 = scan all records, 1 = only new records)
		
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB(long lLastTrackCheck_p)
	{
		return syncToCLDB(lLastTrackCheck_p, null);
	}// syncToCLDB()
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
	PARAMETERS: 
		long lLastTrackCheck_p - Sync mode (0 = scan all records, 1 = only new records)
		ArrayList<AndroidAccount> arrayAccounts_p - Array of account names/types to pull all the contacts from (used in one-way from native to clusb mode, could be null if all records should be synced)
		
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB(long lLastTrackCheck_p, ArrayList<AndroidAccount> arrayAccounts_p)
	{
		// Maps each linked contact id to the first android id synced for it.
		Hashtable<Long, Long> hashMergedRecords = new Hashtable<Long, Long>();
		Cursor cursor = null;
		android.database.Cursor dbCursor = null;
		Runtime runtime = Runtime.getRuntime();
		ArrayList<String> listSelectionArgs = new ArrayList<String>();
		long lStartTime = 0;
		long lElapsed = 0;
		boolean bSuccess = false;
		
		Log.d("ContactsSync20", "syncToCLDB()");
		
		try
		{
			loadSettings();
			initializeSync();
			
			if (m_bSyncAndroidToPC)
			{
				m_bRereadDevice = false;
				
				if (arrayAccounts_p != null && arrayAccounts_p.size() > 0)
				{
					// Load the external lists into the internal list
					m_sAccountEntries = new String[arrayAccounts_p.size()][2];
					for (int i=0, iMax=arrayAccounts_p.size(); i<iMax; i++)
					{
						m_sAccountEntries[i][0] = arrayAccounts_p.get(i).m_sAccountType;
						m_sAccountEntries[i][1] = arrayAccounts_p.get(i).m_sAccountName;
						
						Log.d("ContactsSync20", "Syncing using account: "+m_sAccountEntries[i][0]+" ("+m_sAccountEntries[i][1]+")");
					}
					// An explicit account list forces every matching record to be reread, whatever
					// its version.
					m_bRereadDevice = true;
					m_bSyncAndroidToPC = true;
					m_sAccountType = m_sAccountEntries[0][0];
					m_sAccountName = m_sAccountEntries[0][1];
				}
			}// if(m_bSyncAndroidToPC)
			else
			{
				Log.d("ContactsSync20", "syncToCLDB() skipping, set for one way sync");
				// When one-way sync skips android-to-PC, nothing is read from the device and false
				// is returned.
				return false;
			}
			
			m_lTotalWriteTime = 0;
			m_lTotalReadTime = 0;
			Log.d("ContactsSync20", "Free Memory (START): "+runtime.freeMemory());
			
			m_lSyncMode = lLastTrackCheck_p;
			// The parameter is reused here for the last check time, so the sync mode must be
			// copied into m_lSyncMode first.
			lLastTrackCheck_p = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			// A cleared preference overrides mode 1 and forces a full scan that rereads every
			// record.
			if (lLastTrackCheck_p == 0)
			{
				Log.d("ContactsSync20", "Setting reread flag, since lastTrackCheck preference was cleared");
				m_bRereadDevice = true;
				m_lSyncMode = 0;
			}
			
			Log.d("ContactsSync20", "Last check time: "+lLastTrackCheck_p);
			
			if (isNativeSyncToDJOAllowed())
			{
				Hashtable<Long, Long> hashCLVersions = new Hashtable<Long, Long>();
				
				// Get the android ids and versions already stored in the CL database
				lStartTime = System.currentTimeMillis();
				cursor = App.DB.getContactIds(0);
				if (cursor != null && cursor.getCount() > 0)
				{
					boolean bMoreRecords = cursor.moveToFirst();
					while (bMoreRecords && !m_bCancel)
					{
						checkPause();
						// Column 1 holds the android id and column 4 the version, keyed so the
						// android scan below can look up each row.
						long lId = cursor.getLong(1);
						long lVersion = cursor.getLong(4);
						hashCLVersions.put(lId, lVersion);
						bMoreRecords = cursor.moveToNext();
					}// while(bMoreRecords && m_bCancel == false)
				}
				lElapsed = System.currentTimeMillis()-lStartTime;
				Log.d("ContactsSync20", "List of "+hashCLVersions.size()+" CL records created ("+lElapsed+"ms)");
				addTimeUsed("Create list of CL records", lElapsed);
				
				String sSelection = "";
				String[] sSelectionArgs = null;
				if (m_lSyncMode == 0)
				{
					String[] sProjection = {FIELD_ROWID, FIELD_VERSION, FIELD_MASTER_CONTACTID, FIELD_CUSTOM_RINGTONE};
					
					if (m_sAccountEntries != null)
					{
						int iIndex = 0;
						
						listSelectionArgs.clear();
						
						// Worked example for two accounts: "(deleted=?) AND ((type=? AND name=?)
						// OR (type=? AND name=?))" with args {"0", type1, name1, type2, name2}.
						// Each account adds one OR group and two args, in the same order as
						// m_sAccountEntries.
						sSelection = "("+FIELD_DELETED+"=?) AND (";
						listSelectionArgs.add("0");
						for (int i=0, iMax=m_sAccountEntries.length; i<iMax; i++)
						{
							if (iIndex>0)
								sSelection += " OR ";
							
							sSelection += "("+FIELD_ACCOUNTTYPE+"=? AND "+FIELD_ACCOUNTNAME+"=?)";
							
							listSelectionArgs.add(m_sAccountEntries[i][0]);
							listSelectionArgs.add(m_sAccountEntries[i][1]);
							
							iIndex++;
						}// for(i)
						sSelection += ")";
						
						sSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);
					}
					else
					{
						sSelection = FIELD_DELETED+"=?";
						sSelectionArgs = new String[1];
						sSelectionArgs[0] = "0";
					}

					Log.d("ContactsSync20", "Selection: "+sSelection);
					if (sSelectionArgs != null)
					{
						String sLog = null;
						for (String sTemp:sSelectionArgs)
						{
							if (sLog != null)
								sLog += ", "+sTemp;
							else
								sLog = sTemp;
						}
						Log.d("ContactsSync20", "Selection Args: "+sLog);
					}
					
					lStartTime = System.currentTimeMillis();
					dbCursor = mContent.query(CONTACT_URI, sProjection, sSelection, sSelectionArgs, null);
					
					lElapsed = System.currentTimeMillis()-lStartTime;
					addTimeUsed("Retrieve android cursor of ids", lElapsed);
					if (dbCursor != null)
						Log.d("ContactsSync20", "Retrieved android cursor of "+dbCursor.getCount()+" ids ("+lElapsed+"ms)");
					else
						Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
				}// if(m_lSyncMode==0)
				else if (m_lSyncMode == 1)
				{
					m_lHighestContactID = App.DB.getPrefLong("lastContactId", 0);
					
					String[] sProjection = {FIELD_ROWID, FIELD_VERSION, FIELD_MASTER_CONTACTID, FIELD_CUSTOM_RINGTONE};
					
					// Only rows with an id above the last synced contact id are returned, so edits
					// to older contacts and deletions are not seen in this mode.
					sSelection = FIELD_DELETED+"=? AND "+FIELD_ROWID+">?";
					sSelectionArgs = new String[2];
					sSelectionArgs[0] = "0";
					sSelectionArgs[1] = Long.toString(m_lHighestContactID);
					
					lStartTime = System.currentTimeMillis();
					dbCursor = mContent.query(CONTACT_URI, sProjection, sSelection, sSelectionArgs, null);
					lElapsed = System.currentTimeMillis()-lStartTime;
					addTimeUsed("Retrieve android cursor of ids", lElapsed);
					if (dbCursor != null)
						Log.d("ContactsSync20", "Retrieved android cursor of "+dbCursor.getCount()+" ids ("+lElapsed+"ms)");
					else
						Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
				}// if(m_lSyncMode==1)
				
				// The android-to-CL id map is rebuilt on every sync so ringtone and link lookups
				// use current data.
				m_hashAndroidIdToCLId = null;
				buildAndroidIdToCLIdMap();
				
				HashMap<Long, String> hashRingtones = ContactsSync.getRingtoneMap();
				
				long lRecordCount = dbCursor.getCount();
				runtime.gc();
				lStartTime = System.currentTimeMillis();
				
				long lCLId = 0;
				long lAndroidVersion = 0;
				long lAndroidId = 0;
				long lLinkedId = 0;
				long lCLVersion = 0;
				boolean bSyncRecord = false;
				
				int iBatch = 0;
				int iIndex = 0;
				
				int iRecordCount = dbCursor.getCount();
				
				bSuccess = dbCursor.moveToFirst();
				
				App.DB.beginTransaction("syncToCLDB()");
				
				String sRingtone = null;
				String sRingtoneCL = null;
				while (bSuccess)
				{
					if (m_bCancel)
						break;
					checkPause();
	
					iIndex++;
					updateSyncCallback(2, iIndex, iRecordCount);
					
					// Commit the transaction after every batch of synced records
					if ((iBatch%m_iBatchSizeToDJODB) == 0 && iBatch > 0)
					{
						Log.d("ContactsSync20", "Committing transaction");
						App.DB.endTransaction();
						App.DB.beginTransaction("syncToCLDB()");
						Log.d("ContactsSync20", "Free Memory: "+runtime.freeMemory());
					}
					
					// The column indexes follow sProjection: 0 row id, 1 version, 2 linked contact
					// id, 3 ringtone.
					lAndroidId = dbCursor.getLong(0);
					lLinkedId = dbCursor.getLong(2);
					sRingtone = dbCursor.getString(3);
					
					Long longCLVersion = hashCLVersions.get(lAndroidId);
					if (longCLVersion != null)
						lCLVersion = longCLVersion.longValue();
					else
						lCLVersion = 0;
					
					if (m_lSyncMode == 0)
					{
						// Only sync if the versions don't match
						lAndroidVersion = dbCursor.getLong(1);
						// A CL version of 0 means the android id is not yet in the CL database, so
						// the record is always synced.
						if (lCLVersion == 0 || lAndroidVersion != lCLVersion || m_bRereadDevice)
							bSyncRecord = true;
						else
							bSyncRecord = false;
						
						// If we aren't syncing, then lets see if we need to now
						if (!bSyncRecord)
						{
							// A ringtone change does not alter the contact version, so records
							// with matching versions are still synced when their ringtone differs
							// from the one stored for the linked CL record.
							if (m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.containsKey(lAndroidId))
							{
								// Check to see if the ringtone needs to be synced
								sRingtoneCL = hashRingtones.get(m_hashAndroidIdToCLId.get(lAndroidId));
								if (!Utility.isStringSame(sRingtone, sRingtoneCL, true, true))
									bSyncRecord = true;
							}
						}
						
						// Per-record version logging is limited to small result sets (fewer than
						// 10 rows).
						if (lRecordCount < 10)
							Log.d("ContactsSync20", "AndroidVersion: "+lAndroidVersion+", CLVersion: "+lCLVersion+", ID: "+lAndroidId);
					}// if(m_lSyncMode==0)
					
					// In mode 1 every returned row is new, so each one is synced without a version
					// comparison.
					if (m_lSyncMode == 1)
						bSyncRecord = true;
					
					// Look up the DJO id linked to this android id
					if (m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.get(lAndroidId) != null)
						lCLId = m_hashAndroidIdToCLId.get(lAndroidId);
					else
						lCLId = 0;
					
					if (lCLId != 0)
					{
						if (m_arraySyncAutoIds != null && m_arraySyncAutoIds.contains(lAndroidId))
						{
							Log.d("ContactsSync20", "Skipping record since not in list of records passed in for sync");
							bSyncRecord = false;
						}
					}
					
					// Prevent duplicate syncing of records that share the same linked contact
					if (USE_MERGED_RECORDS)
					{
						// The first raw contact seen for each linked id is kept and later ones are
						// skipped. The query has no sort order, so which raw contact wins depends
						// on the order the provider returns.
						if (hashMergedRecords.get(lLinkedId) == null)
							hashMergedRecords.put(lLinkedId, lAndroidId);
						else
						{
							Log.d("ContactsSync20", "Skipping record since merged record and linked record has already synced");
							bSyncRecord = false;
						}
					}// if(USE_MERGED_RECORDS)
	
					if (bSyncRecord)
					{
						// When merging is off, the linked id is passed as 0.
						if (!USE_MERGED_RECORDS)
							lLinkedId = 0;
						
						// Each android id is written at most once per session, even if it is
						// reached again.
						if (m_hashSyncedRecords.get(lAndroidId) == null)
						{
							iBatch++;
							
							if (syncRecordToCLDB2(lAndroidId, lAndroidVersion, lLinkedId, sRingtone))
								SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;									
							else
								SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
						}
						
					}// if(bSyncRecord)
					
					bSuccess = dbCursor.moveToNext();	
					// The highest id is tracked over every row, including skipped ones. It is
					// saved only when the scan was not cancelled.
					if (lAndroidId > m_lHighestContactID)
						m_lHighestContactID = lAndroidId;
				}// while(bSuccess)
				
				App.DB.endTransaction();
				
				addTimeUsed("Scan and sync changes phase", System.currentTimeMillis()-lStartTime);
					
				// Now we need to check for deletions
				if (!m_bCancel)
				{
					// Deletions are only checked on a full scan without reread, since mode 1 only
					// sees ids above the last synced one.
					if (m_lSyncMode == 0 && m_bRereadDevice == false)
					{
						// With no native records, deletion checking is skipped so an empty query
						// result cannot remove every CL record.
						if (lRecordCount>0)
							syncDeleteAndroidRecords();
						else
							Log.d("ContactsSync20", "Ignoring deleted records, since native had 0 records at start of sync");
					}
					
					App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
				}
			}// if(isNativeSyncToDJOAllowed())
			else
			{
				Log.d("ContactsSync20", "Syncing to just the DJO account, skipping syncToCLDB(), since edits not allowed on device");
				// When native edits are not allowed, the device is not scanned and the sync counts
				// as successful.
				return true;
			}
		}// try
		catch(Exception e)
		{
			Log.e("ContactsSync20", "syncToCLDB()", e);
			// Any exception cancels the sync, so the deletion pass and the lastContactId save are
			// not reached.
			m_bCancel = true;
			bSuccess = false;
		}// catch
	
		if (cursor != null)
			cursor.close();
		cursor = null;
		
		if (dbCursor != null)
			dbCursor.close();
		dbCursor = null;
		
		// The result is true whenever the sync was not cancelled, and only falls back to bSuccess
		// after a cancel or an exception.
		boolean bSucess = m_bCancel==false ? true : bSuccess;
		
		Log.d("ContactsSync20", "Sync Summary: "+SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE+" added, "+SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE+" updated, "+SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE+" deleted");
		if (SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0)
			Log.d("ContactsSync20", "Failures: "+SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE+" adds failed, "+SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE+" updates failed, "+SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE+" deletes failed");
		
		Log.d("ContactsSync20", "Free Memory (END): "+runtime.freeMemory());
		
		return bSucess;
	}// syncToCLDB
};
