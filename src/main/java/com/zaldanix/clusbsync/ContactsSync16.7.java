/*
 * Mirrors deletions from the Android contacts provider into the app's own contact database, and
 * clears contacts and groups out of that provider. syncDeleteAndroidRecords walks the stored
 * records alongside a cursor of device row ids. It collects stored records whose device id has
 * vanished and whose account appears in m_sAccountEntries, then deletes them from the app database
 * unless nearly all would go. buildGroupMap fills the group id/name tables and the system Contacts
 * group id from the provider. It then keys the app's contact groups by name and account, so it
 * must run before isGroupSyncable or getGroupID can find anything. The purge methods bulk-delete
 * first, then remove any remaining rows one at a time while reporting progress.
 */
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

public class ContactsSync16 implements ContactsSyncInterface {
	/**
	 * Picks which of the two cursor-advance loops syncDeleteAndroidRecords uses.
	 */
	private static boolean USE_MERGED_RECORDS;
	
	private Context mContext = null;
	private ContentResolver mContent = null;
	private Hashtable<Long, String> m_hashGroupIdToName = null; // Map of GroupId's to Name
	private Hashtable<String, Long> m_hashGroupNameToId = null; // Map of Groupnames to ID
	private boolean m_bCancel = false;
	
	// Contact Groups
	private long m_lSystemGroupContactsID = 0; // The system group ID for Contacts
	
	/**
	 * Provider URIs and column names read by every query and delete below; they start null, so
	 * they must hold values before any sync or purge method runs.
	 */
	private Uri CONTACT_URI = null;
	private Uri CONTACT_GROUP_URI = null;
	private String[] FIELDS_GROUP = null;
	private String FIELD_ROWID = null;
	private String FIELD_DELETED = null;
	private String FIELD_ACCOUNTNAME = null;
	private String FIELD_ACCOUNTTYPE = null;
	
	/**
	 * Running totals bumped once per attempted delete in syncDeleteAndroidRecords; nothing here
	 * resets them.
	 */
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
	
	/**
	 * Each row holds an account type at index 0 and an account name at index 1, compared
	 * case-insensitively against stored records.
	 */
	private String[][] m_sAccountEntries;
	/**
	 * Keys are NAME-ACCOUNTNAME-ACCOUNTTYPE in upper case, or NAME-- when either account field is
	 * null.
	 */
	private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
	
	@SuppressLint("UseSparseArrays")
	@Override
	public boolean syncDeleteAndroidRecords() {
		Cursor cursorCL = null;
		int iCursorIndex = 0;
		long lAndroidId = 0;
		long lCursorAndroidId = 0;
		boolean bContinue = false;
		int iProgress = 0;
		
		String FIELDS_SYNC_ID[] = new String[1];
		FIELDS_SYNC_ID[0] = FIELD_ROWID;
		
		ArrayList<Long> arrayDeleteAndroidIds = new ArrayList<Long>();
		
		HashMap<Long,Long> hmapAndroidId = new HashMap<Long,Long>();
		ArrayList<ClSqlDatabase.IdInfo> arrayIdInfo = new ArrayList<ClSqlDatabase.IdInfo>();
		
		String FIELDS_ZAP_ID[] = new String[2];
		FIELDS_ZAP_ID[0] = "fullName";
		FIELDS_ZAP_ID[1] = "_id";			
		String[] lookupArgs = new String[1];
		String sContactName = "";
		Cursor cursor = null;
		boolean bResult = false;
		
		long lAutoId = 0;
		long lProgressStartTime = 0;
		int iAccountIndex = 0;
		int iTotalAccounts = 0;
		boolean bAccountFound = false;
		int iTotalCLRecords = 0;
		
		try {
			Log.d("ContactsSync16", "syncDeleteAndroidIds()");
			
			// Load settings
			loadSettings();
			initializeSync();
			
			lProgressStartTime = System.currentTimeMillis();
			
			// Device ids arrive in ascending order, and the walk below only moves this cursor
			// forward.
			cursor = mContent.query(CONTACT_URI, FIELDS_SYNC_ID, null, null, FIELD_ROWID + " ASC");
			
			// Build a list of all IDs on the device
			Log.d("ContactsSync16", "Building id list from our db");
			arrayIdInfo = App.DB.getContactIdInfo(0, "id ASC");
	
			boolean bAndroidIdExists = cursor.moveToFirst();
			if(bAndroidIdExists)
				lCursorAndroidId = cursor.getLong(0);
			addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - lProgressStartTime);
			lProgressStartTime = System.currentTimeMillis();
			
			Log.d("ContactsSync16", "CL Count: " + arrayIdInfo.size() + ", Android Count: " + cursor.getCount());
			
			iTotalAccounts = m_sAccountEntries.length;
			
			iTotalCLRecords = arrayIdInfo.size();
			// With no stored records the scan loop never runs, and the 90% check later sees 0 >= 0
			// and skips deleting.
			bContinue = arrayIdInfo.size() > 0;
			
			for(iCursorIndex = 0; bContinue && !m_bCancel; iCursorIndex++) {
				checkPause();
				
				iProgress++;
			    updateSyncCallback(3, iProgress, iProgress + 1);
			    
				// The stored list is indexed directly, so bContinue must keep iCursorIndex below
				// its size.
				ClSqlDatabase.IdInfo idInfo = arrayIdInfo.get(iCursorIndex);
				String sAccountName = "";
				String sAccountType = "";
				lAutoId = idInfo.m_lAutoId;
				lAndroidId = idInfo.m_lAndroidId;

				// Each branch leaves the cursor on the first device id not below this record's
				// android id, or past the end of the cursor.
				if(bAndroidIdExists && USE_MERGED_RECORDS) {
					// Move the device cursor up to this record's android id, skipping merged records
					while(bAndroidIdExists) {
						if(lCursorAndroidId >= lAndroidId && hmapAndroidId.get(0L) == null)
							break;
						
						if(hmapAndroidId.get(0L) != null)
							Log.d("ContactsSync16", "Skipping over merged record: " + lCursorAndroidId);
						
						bAndroidIdExists = cursor.moveToNext();
						if(bAndroidIdExists)
							lCursorAndroidId = cursor.getLong(0);
					}
				} else {
					// Example: device ids 3, 5, 9 and a record with android id 7 moves the cursor
					// from 5 to 9, which is greater than 7, so the record counts as gone.
					while(bAndroidIdExists && lCursorAndroidId < lAndroidId) {
						bAndroidIdExists = cursor.moveToNext();
						if(bAndroidIdExists)
							lCursorAndroidId = cursor.getLong(0);
					}
				}
				
				// The record's android id is no longer on the device
				if((!bAndroidIdExists || lCursorAndroidId > lAndroidId) && lAndroidId != 0) {
					// We want to be sure the account of the record
					// is one we are syncing.  If it is not we don't want to delete it.
					bAccountFound = false;
					for(iAccountIndex = 0; iAccountIndex < iTotalAccounts; iAccountIndex++) {
						// Records with a null or empty account name or type never match any entry,
						// so they are never queued for deletion.
						if(idInfo.m_sAccountName != null && idInfo.m_sAccountType != null && idInfo.m_sAccountName.length() > 0 && idInfo.m_sAccountType.length() > 0) {
							sAccountName = idInfo.m_sAccountName;
							sAccountType = idInfo.m_sAccountType;
							
							if(sAccountName.equalsIgnoreCase(m_sAccountEntries[iAccountIndex][1]) &&
							   sAccountType.equalsIgnoreCase(m_sAccountEntries[iAccountIndex][0])) {
								bAccountFound = true;
								break;
							}
						}
					}
					
					// The queued value is the app's auto id, not the device id, because
					// deleteContact works on the app database.
					if(bAccountFound)
						arrayDeleteAndroidIds.add(lAutoId);
					else
						Log.d("ContactsSync16", "Ignoring delete since account not in sync (" + idInfo.m_sAccountName + ", " + idInfo.m_sAccountType + ") " + lAutoId);
				}

				bContinue = (iCursorIndex + 1) < arrayIdInfo.size();
		    }
			
			addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - lProgressStartTime);
			lProgressStartTime = System.currentTimeMillis();
		    
			int iDeleteTotalRecords = arrayDeleteAndroidIds.size();
			Log.d("ContactsSync16", "syncDeleteAndroidRecords() found " + iDeleteTotalRecords + " deletes");
			Log.d("ContactsSync16", "Records in DJO: " + iTotalCLRecords + ", Records deleted in native: " + iDeleteTotalRecords);
							
		    boolean bIgnoreDeletes = false;
			// Guards against a wiped or unreadable device store. With 100 stored records the
			// threshold is 90, so 90 or more deletes are all skipped and 89 are applied. With 2
			// records the threshold is (int)1.8 = 1, so a single delete is skipped.
			if(iDeleteTotalRecords >= (int)((double)iTotalCLRecords * 0.9)) {
		    	Log.d("ContactsSync16", "Ignoring deletes, since too many deleted in native");
		    	bIgnoreDeletes = true;
		    }
			
			if(!bIgnoreDeletes) {
				for(int iDeleteIndex = 0; iDeleteIndex < iDeleteTotalRecords && !m_bCancel; iDeleteIndex++) {
					checkPause();
					
					Long lDeleteAutoId = arrayDeleteAndroidIds.get(iDeleteIndex);
							
					// Only the first five deletions look up and log a contact name, and only when
					// logging is on, to keep large delete runs cheap.
					if(iDeleteIndex < 5) {
						if(Log.isEnabled()) {
							bResult = false;
							sContactName = "";
							lookupArgs[0] = Long.toString(lDeleteAutoId); 
							cursorCL = App.DB.getContacts(FIELDS_ZAP_ID, "_id=?", lookupArgs);
							if(cursorCL != null) {
								bResult = cursorCL.moveToFirst();
		
								if(bResult)
									sContactName = cursorCL.getString(0);
								cursorCL.close();
							}
							
							Log.d("ContactsSync16", "Deleting id " + lDeleteAutoId + " (" + sContactName + ")");
						}
					} else if(iDeleteIndex == 5) {
						Log.d("ContactsSync16", "Deleting more...");
					}
	
					// A return above zero counts as a successful delete; zero counts as a failure,
					// and the loop carries on either way.
					if(App.DB.deleteContact(lDeleteAutoId) > 0)
						SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
					else
						SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;				    
				}
	
				long lElapsed = System.currentTimeMillis() - lProgressStartTime;
				Log.d("ContactsSync16", "syncDeleteAndroidRecords() - deletes completed (" + lElapsed + "ms)");
				addTimeUsed("Sync deletes from android", lElapsed);
			}
		} catch (Exception ex) {
			Log.e("ContactsSync16", "syncDeleteAndroidRecords()", ex);
		}
		
		// The device cursor is closed here rather than inside the try, so it is also released
		// after an exception.
		if(cursor != null)
			cursor.close();
		
		return false;
	}

	private boolean buildGroupMap() {
		boolean bResult = false;       
		boolean bContinue = false;
		
		Log.d("ContactsSync16", "buildGroupMap()");
		
		Cursor cursor = null;
		try {
			m_hashGroupIdToName = new Hashtable<Long, String>();
			m_hashGroupNameToId = new Hashtable<String, Long>();
			
			// Columns are read by position: 0 group name, 1 group id, 2 system id, so FIELDS_GROUP
			// must list them in that order.
			cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, null, null, null);

			m_lSystemGroupContactsID = 0;
			
			if(cursor != null) {
				long lPartialSystemGroupContactsID = 0;
				
				Log.d("ContactsSync16", "Found " + cursor.getCount() + " groups");
				
				String sGroupName;
				String sSystemId;
				long lGroupId;
				for(bContinue = cursor.moveToFirst(); bContinue; bContinue = cursor.moveToNext()) {
					sGroupName = cursor.getString(0);
					lGroupId = cursor.getLong(1);
					sSystemId = cursor.getString(2);
					// Unnamed groups are left out of both name tables and cannot become the system
					// group.
					if(sGroupName == null)
						continue;
					
					// Groups other than the system Contacts group go into both tables. A later
					// group with the same name replaces the earlier name-to-id entry, while both
					// ids keep their id-to-name entries.
					if(sSystemId == null || !sSystemId.equalsIgnoreCase("Contacts")) {
						Log.d("ContactsSync16", "Group: \"" + sGroupName + "\" [" + lGroupId + "]");
						
						m_hashGroupIdToName.put(lGroupId, sGroupName);
						m_hashGroupNameToId.put(sGroupName, lGroupId);
						
						// A group named this way is kept as a fallback in case no group carries
						// the Contacts system id.
						if(sGroupName.equalsIgnoreCase("System Group: My Contacts"))
							lPartialSystemGroupContactsID = lGroupId;
					}					
					
					// If this is a contacts system group (the first one found is used)
					if(sSystemId != null && sSystemId.equalsIgnoreCase("Contacts")) {
						if(m_lSystemGroupContactsID == 0)
							m_lSystemGroupContactsID = lGroupId;
	
						Log.d("ContactsSync16", "Group: \"" + sGroupName + "\" [" + lGroupId + "] (Contact System Group)");
					}					
				}
				
				cursor.close();
		        
				// If we couldn't find any system groups, and we found a potential system group
				// we will use that
				if(m_lSystemGroupContactsID == 0 && lPartialSystemGroupContactsID != 0) {
					Log.d("ContactsSync16", "Using potential system group as actual system group (" + lPartialSystemGroupContactsID + ")");
					m_lSystemGroupContactsID = lPartialSystemGroupContactsID;
				}
				
				// If we couldn't find the group, lets go with the one that was deleted and take that system group
				if(m_lSystemGroupContactsID == 0) {
					Log.d("ContactsSync16", "No system group found, checking for deleted system group");
					cursor = mContent.query(CONTACT_GROUP_URI,
											FIELDS_GROUP,
											"system_id=?",
											new String[] {"Contacts"},
											null);
					if(cursor != null) {
						if(cursor.moveToFirst())
							m_lSystemGroupContactsID = cursor.getLong(1);
						cursor.close();
					}
				}		
				
				if(m_lSystemGroupContactsID == 0)
					Log.d("ContactsSync16", "Unable to find system group");
				else
					Log.d("ContactsSync16", "Found system group " + m_lSystemGroupContactsID);		
			}
		}catch(Exception ex) {
			// The first try closes its own cursor on failure so the account-group lookup below
			// still runs.
			if(cursor != null)
				cursor.close();
			Log.e("ContactsSync16", "buildGroupMap()", ex);
		}

		// Lookup our contact groups
		try {
			ArrayList<ContactsSync.ContactGroup> arrayGroups = getContactGroups(mContext);
			m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
			ContactsSync.ContactGroup group = null;
			String key = null;
			if(arrayGroups != null) {
				int iTotal = arrayGroups.size();
				for(int i = 0; i < iTotal; i++) {
					group = arrayGroups.get(i);
					if(group.m_sName == null)
						group.m_sName = "";
					
					// Example: group "Family" on account "a" of type "com.google" gets key
					// FAMILY-A-COM.GOOGLE, while a group with no account gets FAMILY--.
					if(group.m_sAccountName != null && group.m_sAccountType != null)
						key = group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
					else
						key = group.m_sName + "--";
					m_hashGroupNameToContactGroup.put(key.toUpperCase(), group);
				}
				Log.d("ContactsSync16", "getContactGroups() found " + arrayGroups.size() + " records");
			} else {
				Log.d("ContactsSync16", "getContactGroups() found no records");
			}
		} catch (Exception e) {
			Log.e("ContactsSync16", "buildGroupMap() (2)", e);
		}
		
		Log.d("ContactsSync16", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");
		
		return bResult;
	}
	
	/**
	 * Returns false until buildGroupMap has built the map, and true afterwards. The one exception
	 * is a group found under the name-only key whose account type is com.google and whose
	 * m_bSynced flag is off.
	 */
	protected boolean isGroupSyncable(String sName) {
		boolean bResult = false;
		
		if(m_hashGroupNameToContactGroup != null) {
			bResult = true;
			String key = sName + "--";
			key = key.toUpperCase();
			ContactsSync.ContactGroup group = m_hashGroupNameToContactGroup.get(key);
			if(group != null) {
				if(group.m_sAccountType != null && group.m_sAccountType.equalsIgnoreCase("com.google") && !group.m_bSynced)
					bResult = false;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Looks up only the name-only key, so it returns 0 both before buildGroupMap runs and for
	 * names with no account-less group.
	 */
	protected long getGroupID(String sName) {
		long lResult = 0;
		
		if(m_hashGroupNameToContactGroup != null) {
			String key = sName + "--";
			key = key.toUpperCase();
			ContactsSync.ContactGroup group = m_hashGroupNameToContactGroup.get(key);
			if(group != null) {
				lResult = group.m_lID;
			}
		}
		
		return lResult;
	}
	
	@Override
	public boolean debugPurgeAllContacts() {
		return debugPurgeAllContacts(null);
	}

	@Override
	public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback deleteCallback) {
		boolean bResult = false;
		
		ArrayList<Long> idList = new ArrayList<Long>();
	    
	    try {
	    	Log.d("ContactsSync16", "debugPurgeAllContacts() START");
	    	// The bulk delete alone decides the return value; the one-by-one pass below does not
	    	// change it.
	    	mContent.delete(CONTACT_URI, null, null);
	    	bResult = true;
	    	Log.d("ContactsSync16", "debugPurgeAllContacts() END");
	    	bResult = true;
	    } catch (Exception e) {
			Log.e("ContactsSync16", "debugPurgeAllContacts()", e);
		}

	    // Secondary delete of the remaining records, one at a time
	    try {
			// Rows still flagged as not deleted after the bulk delete are gathered first, so the
			// delete loop does not run against an open cursor.
			String accountSelection = FIELD_DELETED + "=?";
			String[] accountSelectionArgs = {"0"};
			Cursor c = mContent.query(CONTACT_URI, new String[] {FIELD_ROWID}, accountSelection, accountSelectionArgs, null);
			
			long lId;
			if(c != null) {
				for(boolean bResutlt = c.moveToFirst(); bResutlt; bResutlt = c.moveToNext()) {
					lId = c.getLong(0);
					idList.add(lId);
				}
				c.close();
			}
			
			int iListSize = idList.size();
			int iCount = 0;
			
			String deleteSelection = FIELD_ROWID + "=?";
			String[] deleteSelectionArgs = new String[1];
	
			int iTotal = 0;
			int iFailed = 0;
			
			Log.d("ContactsSync16", "debugPurgeAllContacts() deleting " + iListSize + " records manually");
			
			// enumerate through all the list of contacts and delete them
			for(iCount = 0; iCount < iListSize && !m_bCancel; iCount++) {
				lId = idList.get(iCount);
				deleteSelectionArgs[0] = Long.toString(lId);
				
				try{
					// The row is addressed both by appended id and by selection. iTotal sums the
					// returned counts, so the callback sees rows actually removed, not rows tried.
					iTotal += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lId)), deleteSelection, deleteSelectionArgs);	
				}catch(Exception ex) {
					Log.e("ContactsSync16", "debugPurgeAllContacts() - deleting record", ex);
					iFailed++;
				}
				
				if(deleteCallback != null)
					deleteCallback.OnDelete(iTotal, iListSize, iFailed);
			}
			
			// Groups are cleared only after the contact pass finishes or is cancelled.
			mContent.delete(CONTACT_GROUP_URI, null, null);
		} catch(Exception ex) {
			Log.e("ContactsSync16", "debugPurgeAllContacts() (2)", ex);
		}
	    
	    // OnComplete fires even when either block threw, so a caller can always close its progress
	    // display.
	    if(deleteCallback != null)
	    	deleteCallback.OnComplete();
	    
		return bResult;
	}

	@Override
	public boolean purgeContactsByAccount(String accountName, String accountType, DejaLink.GenericProgressCallback progressCallback) {
		boolean bResult = false;
		
		ArrayList<Long> idList = new ArrayList<Long>();
	    
	    Log.d("ContactsSync16", "purgeContactsByAccount(" + accountName + ", " + accountType + ") START");
	    try {
	    	mContent.delete(CONTACT_URI, null, null);
	    	bResult = true;
	    } catch (Exception e) {
			Log.e("ContactsSync16", "purgeContactsByAccount()", e);
		}

		try {
			// Also delete the account's records one at a time
			String accountSelection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
			String[] accountSelectionArgs = {"0", accountName, accountType};
			Cursor c = mContent.query(CONTACT_URI, new String[] {FIELD_ROWID}, accountSelection, accountSelectionArgs, null);
			
			long lId;
			if(c != null) {
				for(boolean bResutlt = c.moveToFirst(); bResutlt; bResutlt = c.moveToNext()) {
					lId = c.getLong(0);
					idList.add(lId);
				}
				c.close();
			}
			
			int iListSize = idList.size();
			int iCount = 0;
			
			String deleteSelection = FIELD_ROWID + "=?";
			String[] deleteSelectionArgs = new String[1];
	
			boolean bContinue = true;
			
			Log.d("ContactsSync16", "purgeContactsByAccount() deleting " + iListSize + " records manually");
			
			// enumerate through all the list of contacts and delete them
			for(iCount = 0; iCount < iListSize && !m_bCancel; iCount++) {
				lId = idList.get(iCount);
				deleteSelectionArgs[0] = Long.toString(lId);
	
				try{
					mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lId)), deleteSelection, deleteSelectionArgs);	
				}catch(Exception ex) {
					Log.e("ContactsSync16", "purgeContactsByAccount() - deleting record", ex);
				}
				
				// The loop only runs when iListSize > 0, so the division is safe. With 4 rows the
				// callback sees 0, 25, 50 and 75, and never 100 from inside the loop.
				if(progressCallback != null)
					bContinue = progressCallback.onProgress(null, iCount * 100 / iListSize, 0, 0);
				
				// A false return from the callback stops the per-row deletes, but the account's
				// groups below are still deleted.
				if(!bContinue)
					break;
			} // for
			
			String deleteSelectionGroup = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
		    mContent.delete(CONTACT_GROUP_URI, deleteSelectionGroup, new String[] {accountName, accountType});
		    // True here means the per-row pass and the group delete both reached their end,
		    // whatever the bulk delete did.
		    bResult = true;
		}catch(Exception ex) {
			Log.e("ContactsSync16", "purgeContactsByAccount() (2)", ex);
		}
	    
	    if(progressCallback != null)
	    	progressCallback.onComplete();
	    
	    Log.d("ContactsSync16", "purgeContactsByAccount() END");
	    
		return bResult;
	}

	@Override
	public boolean purgeContacts() {
		// The excluded-categories preference defaults to an empty string when it is unset.
		return purgeContacts(App.DB.getPrefStr("excludedCategoriesA", ""));
	}

}
