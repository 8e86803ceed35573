package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Syncs contacts through the ContentResolver, using the provider URIs and column names held in the
 * fields below.
 */
@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface {
	private static boolean USE_MERGED_RECORDS;

	private Context                          mContext                = null;
	private ContentResolver                  mContent                = null;
	private Hashtable<Long, String>         m_hashGroupIdToName = null;
	private Hashtable<Long, String>         m_hashGroupIdToType = null;
	private Hashtable<String, Long>         m_hashGroupNameToId = null;
	private boolean                         m_bCancel           = false;

	private long                            m_lSystemGroupContactsID      = 0;

	private String													m_sAccountName						= null;
	private String													m_sAccountType						= null;

	private Uri														CONTACT_URI 							= null;
	private Uri														CONTACT_GROUP_URI					= null;

	private String[]												FIELDS_GROUP							= null;

	private String													FIELD_ROWID 									= null;
	private String													FIELD_DELETED									= null;
	private String													FIELD_ACCOUNTNAME 						= null;
	private String													FIELD_ACCOUNTTYPE 						= null;
	private String													FIELD_MASTER_CONTACTID				= null;
	
	/**
	 * These count successful and failed local deletes made by syncDeleteAndroidRecords.
	 */
	public int															SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
	public int															SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
	
	// String[account type][account name], used for deletion
	private String[][]                        m_sAccountEntries;
	
	// This stores the group key (name-account name-account type, upper case) and the contact group
	private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
	
	@SuppressLint("UseSparseArrays")
	@Override
	public boolean syncDeleteAndroidRecords() {
		ArrayList<Long> saiAutoIdsToDelete		= new ArrayList<Long>();
		HashMap<Long, Long> hashMergedMasters = new HashMap<Long, Long>();
		
		ArrayList<String> sTempArgsAccounts	= new ArrayList<String>();
		String sqAccountRestrictions 				= "";
		String[] sAccountRestrictionArgs 			= null;
		
		String sProjectionName[] = {"fullName", "_id"};	// We use this for debugging purposes
		String sProjectionAutoId[] = {FIELD_ROWID};
		String sTempNull[] = {"0"}; // We put this here since it use used often
		
		Cursor CursorAuto = null;
		
		try {
			Log.d("ContactsSync20", "syncDeleteAndroidIds()");
			
			loadSettings();

			initializeSync();
			
			long time = System.currentTimeMillis();
			
			// BEGIN Build list of accounts restricted
			
			// Only check for deleted records in account that are active
			if (m_sAccountEntries != null) {
				sTempArgsAccounts.clear();
				// With two accounts this gives "(deleted=?) AND ((type=? AND name=?) OR (type=?
				// AND name=?))" with args {"0", t1, n1, t2, n2}. Args must be added in placeholder
				// order, type before name, which matches entry [0] then [1].
				sqAccountRestrictions += "(" + FIELD_DELETED + "=?) AND (";
				sTempArgsAccounts.add("0"); // For deleted field
				
				for (int i = 0, c = m_sAccountEntries.length; i < c; i++) {
					if (i > 0)
						sqAccountRestrictions += " OR ";
									
					sqAccountRestrictions += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
					sTempArgsAccounts.add(m_sAccountEntries[i][0]);
					sTempArgsAccounts.add(m_sAccountEntries[i][1]);
				}
				
				sqAccountRestrictions += ")";
				
				sAccountRestrictionArgs = (String[]) sTempArgsAccounts.toArray(new String[sTempArgsAccounts.size()]);
				
			// If all our accounts are removed, then we still need to check for deletes
			} else {
				sqAccountRestrictions += FIELD_DELETED + "=?";
				sAccountRestrictionArgs = new String[] {"0"}; 
			}
			
			// END Build list of accounts restricted
			
			CursorAuto = mContent.query(CONTACT_URI, new String[] {FIELD_ROWID, FIELD_MASTER_CONTACTID}, sqAccountRestrictions, sAccountRestrictionArgs, FIELD_ROWID + " ASC"); // We sort this since our db does
			Log.d("ContactsSync20", "Building id list from our db");
			 	
			ArrayList<ClSqlDatabase.IdInfo> aIds = App.DB.getContactIdInfo(0, "id ASC");
			boolean bMoved = CursorAuto.moveToFirst();
			final int COLUMN_AUTOID = 0;
			final int COLUMN_MASTERID = 1;
			int c = aIds.size();
			long lCompareId = 0, lCompareMasterId = 0;
	 	 	
			if (bMoved) {
	 	 		lCompareId = CursorAuto.getLong(COLUMN_AUTOID);
	 	 		lCompareMasterId = CursorAuto.getLong(COLUMN_MASTERID);
	 	 	}
	 	 	
			addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - time);
			
			Log.d("ContactsSync20", "CL Count: " + c + ", Android Count: " + CursorAuto.getCount());
			int iAccountCount = m_sAccountEntries.length;
			time = System.currentTimeMillis();
			
			// We loop through each set of ids in DJO, and compare them with each of
			// the ids in Android.  If there is a match, then we move to the the next
			// Android id and record in DJO.  If they are different, then we assume the
			// id in DJO was deleted.
			//
			// NOTE: Both lists are expected to be sorted by id (ORDER BY in both queries).
			for (int i = 0; i < c && !m_bCancel; i++) {
				checkPause();
				
				updateSyncCallback(3, i + 1, i + 2);
				ClSqlDatabase.IdInfo IdInfo = aIds.get(i);
	 	 		long lAutoId = IdInfo.m_lAutoId;
	 	 		long lAndroidId = IdInfo.m_lAndroidId;
	 	 		
	 	 		// In merged mode, cursor rows whose master id was already seen are skipped even at
	 	 		// or past the target id. Every row stepped over records its master id, so later
	 	 		// rows of the same master are skipped as well. The row the walk stops on is not
	 	 		// recorded.
	 	 		if (bMoved && USE_MERGED_RECORDS) {
	 	 			do {
		 	 			// The walk stops only on a row at or past the target whose master has not
		 	 			// been seen.
		 	 			if (lCompareId >= lAndroidId && hashMergedMasters.get(lCompareMasterId) == null) {
		 	 				break;
		 	 			} else {
		 	 				if (hashMergedMasters.get(lCompareMasterId) != null) {
		 	 					Log.d("ContactsSync20", "Skipping over merged record: " + lCompareId);
		 	 				}
		 	 				
			 	 			// Store the master if any
			 	 			hashMergedMasters.put(lCompareMasterId, lCompareId);
			 	 			
		 	 				bMoved = CursorAuto.moveToNext();
		 	 				
		 	 				if (bMoved) {
		 	 					lCompareId = CursorAuto.getLong(COLUMN_AUTOID);
		 	 					lCompareMasterId = CursorAuto.getLong(COLUMN_MASTERID);
		 	 				} else {
		 	 					break;
		 	 				}
		 	 			}
	 	 			} while (true);
	 	 		} else {
		 	 		// Find an id that is >= to what we are comparing
		 	 		while (bMoved && lCompareId < lAndroidId) {
		 	 			// Move to next one
		 	 			bMoved = CursorAuto.moveToNext();
		 	 			
		 	 			if (bMoved)
		 	 				lCompareId = CursorAuto.getLong(COLUMN_AUTOID);
		 	 		}
	 	 		}
	 	 		
	 	 		// If they are not the same, then the android id was deleted
	 	 		if ((lCompareId > lAndroidId || !bMoved) && lAndroidId != 0) {
		 	 		// Only delete records whose account is one of the accounts being synced
		 	 		boolean bAccountFound = false;
		 	 		
		 	 		for (int iAccount = 0; iAccount < iAccountCount; iAccount++) {
		 	 			// The match ignores case and needs both name and type to be non-empty. A
		 	 			// record with no account is never deleted here.
		 	 			if (IdInfo.m_sAccountName != null && IdInfo.m_sAccountType != null
		 	 					&& IdInfo.m_sAccountName.length() > 0 && IdInfo.m_sAccountType.length() > 0
		 	 					&& IdInfo.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[iAccount][1])
		 	 					&& IdInfo.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[iAccount][0])) {
		 	 				bAccountFound = true;
		 	 			}
		 	 		}
		 	 		
		 	 		if (!bAccountFound) {
		 	 			Log.d("ContactsSync20", "Ignoring delete since account not in sync (" + IdInfo.m_sAccountName + ", " + IdInfo.m_sAccountType + ") " + lAutoId);
		 	 		} else if (IdInfo.m_sAccountType != null && IdInfo.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(mContext))) {
		 	 			Log.d("ContactsSync20", "Ignoring delete since in DJO account");
		 	 		} else {
		 	 			saiAutoIdsToDelete.add(lAutoId);
		 	 		}
		 	 	}
	 	 	}
	 	 	
	 	 	addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - time);
	 	 	time = System.currentTimeMillis();
	 	 	
		 	int iCount = saiAutoIdsToDelete.size();
	 	 	Log.d("ContactsSync20", "syncDeleteAndroidRecords() found " + iCount + " deletes");
	 	 	
	 	 	Log.d("ContactsSync20", "Records in DJO: " + c + ", Records deleted in native: " + iCount);
	 	 	
	 	 	// Failsafe: if 90% or more of the records would be removed, the deletions are ignored
	 	 	boolean bIgnoreDeletes = false; 
	 	 	
	 	 	final double DEFAULT_IGNORE_NATIVE_DELETE_PERCENT = 0.9;
	 	 	// The cutoff truncates toward zero. For example, 100 records give 90 and 10 give 9, so
	 	 	// 9 or more planned deletes out of 10 are all skipped. With 1 record the cutoff is 0,
	 	 	// so every delete is ignored, and 2 records give a cutoff of 1.
	 	 	int lIgnoreCount = (int) ((double)c * DEFAULT_IGNORE_NATIVE_DELETE_PERCENT);
	 	 	
 		 	if (iCount >= lIgnoreCount) {
				Log.d("ContactsSync20", "Ignoring deletes, since too many deleted in native");
				bIgnoreDeletes = true;
			}
 		 	
	 	 	if (!bIgnoreDeletes) {
		 	 	// Delete all the records from DJO that did not exist in Android
		 	 	for (int i = 0; i < iCount && !m_bCancel; i++) {
		 	 		checkPause();
		 	 		
		 	 		long lAutoId = saiAutoIdsToDelete.get(i);
		 	 		
		 	 		// Only the first five deletes are logged by name. The name lookup runs only
		 	 		// when logging is enabled, which saves a query per record.
		 	 		if (i < 5) {
		 	 			if (Log.isEnabled()) {
				 	 		String sContact = "";
				 	 		// The one-element args array is reused for each lookup.
				 	 		sTempNull[0] = Long.toString(lAutoId);
				 	 		Cursor CursorNames = App.DB.getContacts(sProjectionName, "_id=?", sTempNull);
				 	 		if (CursorNames != null) {
				 	 			if (CursorNames.moveToFirst()) 
				 	 				sContact = CursorNames.getString(0);
				 	 			CursorNames.close();
			 	 			}
				 	 		
				 	 		Log.d("ContactsSync20", "Deleting id " + lAutoId + " (" + sContact + ")");
		 	 			}
		 	 		} else if (i == 5) {
		 	 			Log.d("ContactsSync20", "Deleting more...");
		 	 		}
		 	 		
		 	 		long lResult = App.DB.deleteContact(lAutoId); 
		 	 		
		 	 		// A non-positive result counts as a failed delete.
		 	 		if (lResult > 0) {
		 	 			SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
		 	 		} else {
		 	 			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
		 	 		}
		 	 	}
		 	 	
		 	 	long lElapsedTime = System.currentTimeMillis() - time;
		 	 	Log.d("ContactsSync20", "syncDeleteAndroidRecords() - deletes completed (" + lElapsedTime + "ms)");
		 	 	addTimeUsed("Sync deletes from android", lElapsedTime);
	 	 	}
	 	} catch (Exception ex) {
	 	 	Log.e("ContactsSync20", "syncDeleteAndroidRecords()", ex);
	 	} finally {
	 	 	// The cursor is closed on every path, including exceptions and cancel.
	 	 	if (CursorAuto != null) {
	 	 		CursorAuto.close();
	 	 		CursorAuto = null;
 	 		}
	 	}
		
		// Callers get false on every path.
		return false;
	}
	
	
	private String lookupGroupName(long lId) {
		String sReturn = null;
		
		// Returns the first projected column of the group with this id, or null when no row
		// matches.
		Cursor Cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, "_id=?", new String[] {Long.toString(lId)}, null);
		if (Cursor != null) {
			if (Cursor.moveToFirst()) {
				sReturn = Cursor.getString(0);
			}
			
			Cursor.close();
			Cursor = null;
		}
		
		return sReturn;
	}
 	
	private boolean buildGroupMap() {
		boolean bReturn = false;
		Cursor Cursor = null;
		
		Log.d("ContactsSync20", "buildGroupMap()");

		try {
			// The maps are replaced before the query, so a failed query leaves them empty rather
			// than stale, and the final size log can still read them.
			m_hashGroupIdToName = new Hashtable<Long, String>();
			m_hashGroupNameToId = new Hashtable<String, Long>();
			m_hashGroupIdToType = new Hashtable<Long, String>();
			
			Cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, "deleted=?", new String[] { "0" }, null);

			m_lSystemGroupContactsID = 0;
			long lPossibleSystemGroupId = 0; // We store the id of the system Contacts group in case the system id is not found
			
			if (Cursor != null) {
				Log.d("ContactsSync20", "Found " + Cursor.getCount() + " groups");

				final int COLUMN_NAME = 0;
				final int COLUMN_ID = 1;
				final int COLUMN_SYSTEM_ID = 2;
				final int COLUMN_ACCOUNT_NAME = 4;
				final int COLUMN_ACCOUNT_TYPE = 5;
				final int COLUMN_GROUP_TYPE = 4;
				
				if (Cursor.moveToFirst()) {
					do {
						String sGroupName = Cursor.getString(COLUMN_NAME);
						long lGroupId = Cursor.getLong(COLUMN_ID);
						String sGroupSystemId = Cursor.getString(COLUMN_SYSTEM_ID);
						
						String sAccountName = "";
						String sAccountType = "";
						
						// Account columns are read only when the projection has more than five
						// columns. Otherwise both stay empty and appear only in the logs.
						if (FIELDS_GROUP.length > 5) {
							sAccountName = Cursor.getString(COLUMN_ACCOUNT_NAME);
							sAccountType = Cursor.getString(COLUMN_ACCOUNT_TYPE);
						}
						
						final String sCategoryName = Cursor.getString(COLUMN_GROUP_TYPE);
						
						// Hashtable rejects null values, so a missing type is left out instead of
						// stored.
						if (sCategoryName != null)
							m_hashGroupIdToType.put(lGroupId, sCategoryName);
						
						if (sGroupName != null) {
							// The "Contacts" system group is kept out of the name maps. A later
							// group with the same name replaces the earlier id in the name-to-id
							// map.
							if (sGroupSystemId == null || sGroupSystemId.equalsIgnoreCase("Contacts") == false) {
								Log.d("ContactsSync20", "Group: \"" + sGroupName + "\" [" + lGroupId + "] (" + sAccountName + ", " + sAccountType + ")");
								
								m_hashGroupIdToName.put(lGroupId, sGroupName);
								m_hashGroupNameToId.put(sGroupName, lGroupId);
								
								if (sGroupName.equalsIgnoreCase("System Group: My Contacts"))
									lPossibleSystemGroupId = lGroupId;
							}
							
							if (sGroupSystemId != null && sGroupSystemId.equalsIgnoreCase("Contacts")) {
								Log.d("ContactsSync20", "Group: \"" + sGroupName + "\" [" + lGroupId + "] (Contact System Group) (" + sAccountName + ", " + sAccountType + ")");
								
								// The first "Contacts" system group wins. Later ones are only
								// logged.
								if (m_lSystemGroupContactsID  == 0)
									m_lSystemGroupContactsID = lGroupId;
							}
						}
					} while (Cursor.moveToNext());
				}
				
				Cursor.close();
				Cursor = null;
				
				// Needed for phones where the system id was removed
				if (m_lSystemGroupContactsID == 0 && lPossibleSystemGroupId != 0) {
					Log.d("ContactsSync20", "Using potential system group as actual system group (" + lPossibleSystemGroupId + ")");
					m_lSystemGroupContactsID = lPossibleSystemGroupId;
				}
				
				// Look for the system group among the deleted groups too
				if (m_lSystemGroupContactsID == 0) {
					Log.d("ContactsSync20", "No system group found, checking for deleted system group");
					
					String sqRestrictions = "system_id=?";
					String[] saRestrictions = new String[] {"Contacts"};

					// This query has no deleted filter, so it can also return a deleted system
					// group.
					Cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sqRestrictions, saRestrictions, null);
					if (Cursor != null) {
						if (Cursor.moveToFirst()) {
							m_lSystemGroupContactsID = Cursor.getLong(COLUMN_ID);
						}
						
						Cursor.close();
						Cursor = null;
					}
				}

				if (m_lSystemGroupContactsID == 0) {
					Log.d("ContactsSync20", "Unable to find system group");
				} else {
					Log.d("ContactsSync20", "Found system group " + m_lSystemGroupContactsID);
				}
			}
		} catch (Exception ex) {
			Log.e("ContactsSync20", "buildGroupMap()", ex);
			
		} finally {
			if (Cursor != null) {
				Cursor.close();
				Cursor = null;
			}
		}
		
		try {
			ArrayList<ContactsSync.ContactGroup> aGroups = ContactsSync20.getContactGroups(mContext, m_sAccountName, m_sAccountType);
			m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>(); 
			
			if (aGroups != null) {
				for (int i = 0, c = aGroups.size(); i < c; i++) {
					ContactsSync.ContactGroup Group = aGroups.get(i);
					
					// A null name becomes "" so the key does not contain the text "null".
					if (Group.m_sName == null)
						Group.m_sName = "";
					
					String sGroupKey;
					// Need to make sure we don't add groups twice (which each unique account / name combo) 
					if (Group.m_sAccountName != null && Group.m_sAccountType != null) {
						sGroupKey = Group.m_sName + "-" + Group.m_sAccountName + "-" + Group.m_sAccountType;
					} else {
						sGroupKey = Group.m_sName + "--"; // It's still unique after the m_sName
					}
					
					// We upper case since we may store the first letter as lower or upper
					sGroupKey = sGroupKey.toUpperCase();
					
					m_hashGroupNameToContactGroup.put(sGroupKey, Group);
				}
				
				Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found " + aGroups.size() + " records");
			} else {
				Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found no records");
			}
		} catch (Exception ex) {
			Log.e("ContactsSync20", "buildGroupMap() (2)", ex);
		}
		
		Log.d("ContactsSync20", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");
		
		return bReturn;
	}
  
	protected boolean isGroupSyncable(String sGroupName) {
		boolean bReturn = false;
  	
		// Now check our group map to see what groups we should sync
		if (m_hashGroupNameToContactGroup != null) {
			ContactsSync.ContactGroup Group = null;
			
			String m_sKey;
			
			// Need to make sure we don't add groups twice (which each unique account / name combo) 
			if (m_sAccountName != null && m_sAccountType != null) {
				m_sKey = sGroupName + "-" + m_sAccountName + "-" + m_sAccountType;
			} else {
				m_sKey = sGroupName + "--"; // It's still unique after the m_sName
			}
			
			// We upper case since we may store the first letter as lower or upper
			m_sKey = m_sKey.toUpperCase();
			
			Group = m_hashGroupNameToContactGroup.get(m_sKey);
			
			if (Group != null) {
				// Groups of a google account are only synced if the group is marked as synced
				if (Group.m_sAccountType != null && Group.m_sAccountType.equalsIgnoreCase("com.google") && !Group.m_bSynced) {
					Log.d("ContactsSync20", "isGroupSyncable() returning false (google account and group not in sync");
					bReturn = false;
				} else {
					Log.d("ContactsSync20", "isGroupSyncable() returning true (not google account or group is in sync");

					bReturn = true;
				}
				
			} else {
				// New groups are not synced on google accounts
				if (m_sAccountType != null && m_sAccountType.equalsIgnoreCase("com.google")) {
					Log.d("ContactsSync20", "isGroupSyncable() returning false (new group and is google account)");
					bReturn = false;
				} else {
					Log.d("ContactsSync20", "isGroupSyncable() returning true (new group and not google account)");
					bReturn = true;
				}
			}
		} else {
			// Without a group map, no group is syncable.
			Log.d("ContactsSync20", "isGroupSyncable() m_hashGroupNameToContactGroup is null");
		}

		return bReturn;
	}

	protected long getGroupID(String sGroupName) {
		return getGroupID(sGroupName, m_sAccountType, m_sAccountName);
	}
	
	/**
	 * Parameters come type first, but the key puts the name before the type. The one-argument
	 * overload passes them in this order.
	 */
	protected long getGroupID(String sGroupName, String sAccountType, String sAccountName) {
		long lReturn = 0;
		
		if (m_hashGroupNameToContactGroup != null) {
			ContactsSync.ContactGroup Group = null;
			
			String m_sKey;
			
			// Need to make sure we don't add groups twice (which each unique account / name combo) 
			if (sAccountName != null && sAccountType != null) {
				m_sKey = sGroupName + "-" + sAccountName + "-" + sAccountType;
			} else {
				m_sKey = sGroupName + "--"; // It's still unique after the m_sName
			}
			
			// We upper case since we may store the first letter as lower or upper
			m_sKey = m_sKey.toUpperCase();
			
			Group = m_hashGroupNameToContactGroup.get(m_sKey);
			
			// Returns 0 when the map is not built or no group matches the key.
			if (Group != null)
				lReturn = Group.m_lID;
		}
		
		return lReturn;
	}
	
	@Override
	public boolean debugPurgeAllContacts() {
		return debugPurgeAllContacts(null);
	}
	
	/**
	 * Purges all contacts and contact groups from the device.
	 * 
	 * @param Callback notified of delete progress and completion, may be null
	 * @return true if the bulk delete of the contacts succeeded
	 */
	@Override
	public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback Callback) {
		boolean bResult = false;
		String sqRestrictions;
		ArrayList<Long> lRecordList = new ArrayList<Long>();
		
		try {
			Log.d("ContactsSync20", "debugPurgeAllContacts() START");
			
			// Delete records that using the DELETE method (quicker)
			sqRestrictions = FIELD_DELETED + "=?";		
			// The result reflects only this bulk delete. The row-by-row pass below cannot change
			// it.
			mContent.delete(CONTACT_URI, sqRestrictions, new String[] { "0" });
			bResult = true;
			
			Log.d("ContactsSync20", "debugPurgeAllContacts() END");
		} catch (Exception ex) {
			Log.e("ContactsSync20", "debugPurgeAllContacts()", ex);
		}
		
		try {
			// Delete any remaining records one by one
			sqRestrictions = FIELD_DELETED + "=?";
			
			Cursor Cursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sqRestrictions, new String[] { "0" }, null);
			
			if (Cursor != null) {
				if (Cursor.moveToFirst()) {
					do {
						lRecordList.add(Cursor.getLong(0));
					} while (Cursor.moveToNext());
				}
				
				Cursor.close();
				Cursor = null;
			}
			
			final int c = lRecordList.size();
			String sRecordLookup = FIELD_ROWID + "=?";
			String[] sArgs = new String[] { null };
			
			int iDeleted = 0;
			int iDeleteFailed = 0;
			
			Log.d("ContactsSync20", "debugPurgeAllContacts() deleting " + c + " records manually");

			for (int i = 0; i < c && !m_bCancel; i++) {
				Long lRecord = lRecordList.get(i);
				
				sArgs[0] = Long.toString(lRecord);
				
				try {
					// Each remaining row is deleted through its own id URI with the matching
					// selection. A failure is counted and the loop goes on.
					iDeleted += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lRecord)), sRecordLookup, sArgs);
				} catch (Exception ex) {
					Log.e("ContactsSync20", "debugPurgeAllContacts() - deleting record", ex);
					iDeleteFailed++;
				}
				
				// The callback gets running totals of deleted and failed rows out of the total
				// found.
				if (Callback != null)
					Callback.OnDelete(iDeleted, c, iDeleteFailed);
			}
			
			// Delete all groups
			mContent.delete(CONTACT_GROUP_URI, null, null);
		} catch (Exception ex) {
			Log.e("ContactsSync20", "debugPurgeAllContacts() (2)", ex);
		}
		
		// Completion is reported even when either step threw.
		if (Callback != null)
			Callback.OnComplete();
		
		return bResult;
	}
	
	@Override
	public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback Callback) {
		String sqRestrictions;
		String[] saRestrictionsArgs;
		boolean bReturn = false;
		ArrayList<Long> lRecordList = new ArrayList<Long>();
		
		// Without permissions this returns before any deletes, and the callback never gets
		// onComplete.
		if (!hasPermissions()) {
			Log.d("ContactsSync20", "purgeContactsByAccount() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		
		Log.d("ContactsSync20", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType + ") START");
		
		// Without an account name only the account type restricts the records
		try {
			if (sAccountName == null || sAccountName.length() <= 0) {
				sqRestrictions = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
				saRestrictionsArgs = new String[] { "0", sAccountType };
			} else {
				sqRestrictions = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
				saRestrictionsArgs = new String[] { "0", sAccountName, sAccountType };
			}
			
			// The bulk delete runs first, and any rows it leaves behind are deleted one by one
			// below.
			mContent.delete(CONTACT_URI, sqRestrictions, saRestrictionsArgs);
			
			bReturn = true;
		} catch (Exception ex) {
			Log.e("ContactsSync20", "purgeContactsByAccount()", ex);
		}
		
		try {
			if (sAccountName == null || sAccountName.length() <= 0) {
				sqRestrictions = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
				saRestrictionsArgs = new String[] { "0", sAccountType };
			} else {
				sqRestrictions = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
				saRestrictionsArgs = new String[] { "0", sAccountName, sAccountType };
			}
			
			Cursor Cursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sqRestrictions, saRestrictionsArgs, null);
			
			if (Cursor != null) {
				if (Cursor.moveToFirst()) {
					do {
						lRecordList.add(Cursor.getLong(0));
					} while (Cursor.moveToNext());
				}
				
				Cursor.close();
				Cursor = null;
			}
			
			final int c = lRecordList.size();
			String sRecordLookup = FIELD_ROWID + "=?";
			String[] sArgs = new String[] { null };
			Log.d("ContactsSync20", "purgeContactsByAccount() deleting " + c + " records manually");

			for (int i = 0; i < c && !m_bCancel; i++) {
				Long lRecord = lRecordList.get(i);
				Uri ContactsRow = null;
				
				sArgs[0] = Long.toString(lRecord);
				
				try {
					ContactsRow = Uri.withAppendedPath(CONTACT_URI, Long.toString(lRecord));
					
					mContent.delete(ContactsRow, sRecordLookup, sArgs);
				} catch (Exception ex) {
					Log.e("ContactsSync20", "purgeContactsByAccount() - deleting record", ex);
				}
				
				// The user can stop the purge based on what the callback returns
				if (Callback != null) {
					// Progress runs from 0 up to below 100. For example, 4 rows report 0, 25, 50
					// and 75. c is at least 1 inside the loop, so there is no division by zero.
					if (!Callback.onProgress(null, (i * 100 / c), 0, 0))
						break;
				}
			}
			
			// Groups are purged by the same account rule as contacts, by name and type, or by type
			// alone.
			if (sAccountName != null && sAccountName.length() > 0) {
				mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] { sAccountName, sAccountType });
			} else {
				mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTTYPE + "=?", new String[] { sAccountType });
			}
			
			// Success from either step leaves the result true.
			bReturn = true;
		} catch (Exception ex) {
			Log.e("ContactsSync20", "purgeContactsByAccount() (2)", ex);
		}
		
		if (Callback != null)
			Callback.onComplete();
		
		Log.d("ContactsSync20", "purgeContactsByAccount() END");
		
		return bReturn;
	}
	
	@Override
	public boolean purgeContacts() {
		// Delegates with the stored excluded-categories preference, or "" when it is not set.
		return purgeContacts(App.DB.getPrefStr("excludedCategoriesA", ""));
	}
}
