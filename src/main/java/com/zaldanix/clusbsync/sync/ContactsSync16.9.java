package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.MediaScan;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Syncs contacts with the native contacts provider. The provider URIs and column names are held in
 * fields, and the code branches on App.useContact20() where the two contact APIs differ.
 */
public class ContactsSync16 implements ContactsSyncInterface {
	private Context         mContext = null;
	private ContentResolver mContent = null;
	private Hashtable<Long, Boolean> m_hashSyncedRecords    = null;
	private Hashtable<Long, String>  m_hashGroupIdToName    = null;
	private boolean                  m_bCancel              = false;
	private String                   m_sDataFolder          = null;
	private String                   m_sPictureFolder       = null;
	private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
	private Hashtable<String, String> m_hashSyncableAccounts = null;
	private boolean                  m_bSkipMyContacts      = false;
	private boolean                  m_bSyncUsingCategories = false;
	private boolean                  m_bSyncAllAndroidToPC  = false;
	private boolean                  m_bSyncAllPCToAndroid  = false;
	protected int                    m_iMaxBatchSize        = 50;
	private boolean                  m_bSyncNotes           = true;
	private Uri                      CONTACT_URI                 = null;
	private Uri                      CONTACT_GROUPMEMBERSHIP_URI = null;
	private Uri                      CONTACT_PHOTO_URI           = null;
	private Uri                      CONTACT_UPDATE_PHOTO_URI    = null;
	private String                   CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
	private String                   CONTACT_PHOTO_URI_SELECTION = null;
	private String[]                 FIELDS_GROUPMEMBERSHIP      = null;
	private String[]                 FIELDS_PHOTO                = null;
	private String                   FIELD_MIMETYPE              = null;
	private String                   FIELD_ROWID                 = null;
	private String                   FIELD_DELETED               = null;
	private String                   FIELD_ACCOUNTTYPE           = null;
	private String                   MIMETYPE_PHOTO2;
	private boolean                  m_bInitialized;
	private boolean                  m_bSyncAllCategories;
	private long                     m_lTotalReadTime;
	private long                     m_lTotalWriteTime;
	private ArrayList<String>        m_arrayTimeUsed;
	private boolean                  m_bSyncPrivate;
	private boolean                  m_bSyncGroupToCategory;
	private String                   m_sDefaultCategory;
	protected boolean                m_bUseDedupeConsecutiveLogic;
	protected long                   m_lLastDedupeId;
	protected int                    m_iDedupeConsecutiveMatches;
	protected boolean                m_bUsingCategoryAccounts;
	
	/**
	 * Deletes the records in the native contact database.
	 * Records that are only in the comma separated excluded categories are kept.
	 */
	@Override
	public boolean purgeContacts(String sExcludeCategories) {
		boolean bAborted       = true;
		int     iDeleteCount   = 0;
		String  sSelection     = null;
		List<String> arraySelectionArgs = null;
		Cursor  cursorContacts = null;
		Hashtable<String, Integer> hashExcludeCategories = new Hashtable<String, Integer>();

		Log.d("ContactsSync16", "purgeContacts()");
		
		// Parse
		if(sExcludeCategories != null) sExcludeCategories = sExcludeCategories.trim();
		// A whitespace-only list is treated as no exclusions, so the simple purge is used.
		if(sExcludeCategories != null && sExcludeCategories.length() == 0) sExcludeCategories = null;
		String[]              arrayCategories = null;
		if(sExcludeCategories != null && sExcludeCategories.equals("") == false) {
			arrayCategories = sExcludeCategories.split(",");
			for(String sCategory : arrayCategories) {
				if(sCategory != null && sCategory.equals("") == false)
					hashExcludeCategories.put(sCategory, 1);
			}
		}
		
		// The bulk delete is tried only when nothing is excluded. Exclusions need the per-record
		// group check below.
		if(arrayCategories == null) {
			Log.d("ContactsSync16", "purgeContacts() - No excluded categories, using simple purge method");
			try {
				bAborted = true;
				updateSyncCallback(4, 0,  0);
				if(App.useContact20() == false) {
					// On the older contact API every contact row is deleted, with no filter.
					iDeleteCount = mContent.delete(CONTACT_URI, null, null);
					bAborted = false;
				} else {
					sSelection           = "";
					arraySelectionArgs = new ArrayList<String>();
					// The placeholders are filled in the order the args are added: deleted = "0",
					// then account type != "DeviceOnly".
					sSelection += FIELD_DELETED + "=?";
					sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
					arraySelectionArgs.add("0");
					arraySelectionArgs.add("DeviceOnly");
					sSelection += ")";
					
					iDeleteCount = mContent.delete(CONTACT_URI, sSelection, (String[]) arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]));
				
					// If a second delete still removes records, the first call did not work,
					// so fall back to the manual delete.
					int iSecondDeleteAttempt = mContent.delete(CONTACT_URI, sSelection, (String[]) arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]));
					// A second identical delete that still removes at least as many rows as the
					// first, and more than zero, means the first call did not take effect. In that
					// case the manual purge runs instead. For example, first 0 and second 5 goes
					// manual; first 10 and second 0 counts as done.
					if(iSecondDeleteAttempt >= iDeleteCount && iSecondDeleteAttempt > 0) {
						Log.d("ContactsSync16", "Delete call failed, using manual delete mode");
						bAborted = true;
					} else bAborted = false;
				}
				Log.d("ContactsSync16", "purgeContacts() deleted " + iDeleteCount + " records");
			} catch(Exception ex) {
				bAborted = true;
			}
		}
		
		// Use the manual record delete mode when categories are excluded or the simple method failed
		if(bAborted) {
			int iPurgeCount = 0;
			int iCount = 0;
			int iDeleteFailed = 0;
			Log.d("ContactsSync16", "purgeContacts() - Using manual purge method (slower)");
			
			if(m_hashGroupIdToName == null) buildGroupMap();
			
			// Build a list of records to delete
			iPurgeCount = 0;
			boolean bDone = false;
			List<Long> arrayIdsToPurge = new ArrayList<Long>();
			// This reuses the filter from the simple path, so a fallback purge still skips deleted
			// and DeviceOnly rows. With excluded categories, or on the older API, both values are
			// null and every contact row is scanned.
			String[] arrayArgs = (arraySelectionArgs != null) ? (String[]) arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]) : null;
			Cursor cursor = mContent.query(CONTACT_URI, new String[]{FIELD_ROWID}, sSelection, arrayArgs, null);
			if(cursor != null) {
				iCount = cursor.getCount();
				for(bDone = cursor.moveToFirst(), iPurgeCount = 0; bDone && m_bCancel == false; bDone = cursor.moveToNext()) {
					iPurgeCount++;
					updateSyncCallback(4, iPurgeCount,  iCount);

					long lContactId = cursor.getLong(0);
					
					boolean bDeleteRecord = true;
					if(hashExcludeCategories.size() > 0) {
						cursorContacts = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[] {Long.toString(lContactId)}, null);
						if(cursorContacts != null) {
							boolean bDoneGroups = cursorContacts.moveToFirst();
							// A contact with no membership rows is always purged. Otherwise it
							// starts as kept and is purged only by a non-excluded group, or by an
							// unknown group that is its sole membership.
							bDeleteRecord = !bDoneGroups; // Records without groups are deleted.
							
							for(; bDoneGroups && m_bCancel == false; bDoneGroups = cursorContacts.moveToNext()) {
								long   lGroupId = cursorContacts.getLong(1);
								String sGroup   = m_hashGroupIdToName.get(lGroupId);
								
								if(sGroup != null && sGroup.equals("") == false) {
									// Matching is exact and case-sensitive against the comma-split
									// entries, which are not trimmed one by one. " Work" and
									// "Work" are different keys.
									if(hashExcludeCategories.get(sGroup) == null) { 
										bDeleteRecord = true; // This record is in a category that is not excluded.
										break;
									}
								} else {
									// Group not found, delete the record if it is the only group.
									if(cursorContacts.getCount() == 1) {
										bDeleteRecord = true;
									}
									continue;
								}
							}
						}
					}
					
					if(bDeleteRecord) {
						arrayIdsToPurge.add(Long.valueOf(lContactId));
					}
				}
			}
			if(cursor != null) cursor.close();
			if(cursorContacts != null) cursorContacts.close();
			
			// Delete the records
			int iPurgeTotal = arrayIdsToPurge.size();
			sSelection     = FIELD_ROWID + "=?";
			String[] arraySelectionIds = new String[1];
			for(int i = 0; i < iPurgeTotal && m_bCancel == false; i++) {
				if(iPurgeCount % 100 == 0) Log.d("ContactsSync16", "Deleting record " + iPurgeCount + " of " + iCount);
				
				long lId = arrayIdsToPurge.get(i);
				arraySelectionIds[0] = Long.toString(lId);
				
				try {
					// A failing delete is counted and the loop continues with the next id.
					iDeleteCount += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lId)), sSelection, arraySelectionIds);
				} catch(Exception ex) {
					Log.e("ContactsSync16", "purgeContacts() - deleting record", ex);
					iDeleteFailed++;
				}
			}
			
			Log.d("ContactsSync16", "purgeContacts() deleted " + iDeleteCount + " records (" + iDeleteFailed + " failed)");
			
			// Abort the sync when many deletes failed and nothing was deleted.
			if(iDeleteFailed > 10 && iDeleteCount == 0) {
				Log.d("ContactsSync16", "purgeContacts() failed! Aborting sync");
				return false;
			}
		}
		// This also returns true after a cancel, even if only part of the list was deleted.
		return true;
	}
	
	
	@Override
	public void cancel() {
		Log.d("ContactsSync16", "cancel()");
		// Loops in purgeContacts() stop at their next row once this is set. initializeSync()
		// clears it again.
		m_bCancel = true;
	}
	
	/**
	 * Given the contact ID, get the record from the photos table.
	 * Save it to storage and return the resulting file name.
	 * Return null for no picture data found.
	 * @param lContactId
	 * @param lPimRecordId
	 * @return
	 */
	private String getContactPhoto(long lContactId, long lPimRecordId) {
		String sReturn = null;
		File   fileDestination = null;
		FileOutputStream file = null;
		
		Uri cursorUri = Uri.withAppendedPath(CONTACT_PHOTO_URI, Long.toString(lContactId));
		Cursor cursor = mContent.query(cursorUri, FIELDS_PHOTO, CONTACT_PHOTO_URI_SELECTION, null, null);
		if(cursor != null) {
			String sPhotoUri = null;
			byte[] blob = null;
			for(boolean bDone = cursor.moveToFirst(); bDone; bDone = cursor.moveToNext()) {
				// Get the photo from the photo URI first, then the stored photo data.
				if(FIELDS_PHOTO.length >= 3) {
					sPhotoUri = cursor.getString(2);
					if(sPhotoUri != null && sPhotoUri.length() > 0) {
						blob = getPhotoFromUri(sPhotoUri);
					}
				}
				if(blob == null || blob.length == 0) {
					blob = cursor.getBlob(0);
				}
				
				if(blob != null) {
					// From the blob we will read the image.
					String sPicture = "picture_" + lPimRecordId + ".jpg";
					// The bare file name is set before writing. If the file cannot be created, or
					// the write throws, the caller gets "picture_<id>.jpg" without the
					// "ContactPictures/" prefix.
					sReturn = sPicture;
					fileDestination  = new File(m_sPictureFolder + "/" + sPicture); 
					
					try {
						if(fileDestination.exists() == true) fileDestination.delete();
						if(fileDestination.createNewFile() == true) {
							file = new FileOutputStream(fileDestination, false);
							file.write(blob);
							file.close();
							sReturn = "ContactPictures/" + sPicture;
							
							// The media scan is requested only on SDK 11 and later.
							if(App.GetSdkVersion() >= 11) {
								// Show in gallery app.
								MediaScan.scanFile(mContext, fileDestination.getPath());
							}
						}
					} catch(Exception ex) {
						Log.e("ContactsSync16", "getContactPhoto()", ex);
					}
				} else {
					// No picture data, read the photo URI once more.
					getPhotoFromUri(sPhotoUri);
				}
			}
			cursor.close();
		}
		return sReturn;
	}
	
	/**
	 * Gets the photo byte array from the Uri.
	 * @param sUri
	 * @return Image data, or null for failure.
	 */
	private byte[] getPhotoFromUri(String sUri) {
		try {
			// Any failure, such as a bad URI or no descriptor, falls to the catch and yields null.
			AssetFileDescriptor afd = mContent.openAssetFileDescriptor(Uri.parse(sUri), "r");
			InputStream is = afd.createInputStream();
			byte[] btData = Utility.getBytesFromInputStream(is);
			return btData;
		} catch(Exception ex) {
			Log.e("ContactsSync16", "getPhotoFromUri(" + sUri + ")", ex);
			return null;
		}
	}
	
	/**
	 * Put the contact picture store in the ContactPictures folder to the contact.
	 * @param lContactId
	 * @param sPictureFilePath
	 * @return
	 */
	private boolean putContactPhoto(long lContactId, String sPictureFilePath) {
		ContentValues values = new ContentValues();
		boolean bReturn = false;
		
		if(sPictureFilePath != null && sPictureFilePath.equals("") == false) {
			File fileDest = new File(m_sDataFolder + "/" + sPictureFilePath);
			
			// Only files of 1 to 1048575 bytes (under 1 MiB) are loaded. That bound also keeps the
			// int casts below in range.
			if(fileDest != null && fileDest.exists() && fileDest.length() > 0 && fileDest.length() < 1048576) {
				try {
					byte[] by = new byte[(int) fileDest.length()];
					FileInputStream in = new FileInputStream(fileDest);
					// A single read is made, and any positive byte count is accepted.
					int iHasReadLength = in.read(by, 0, (int) fileDest.length());
					
					if(iHasReadLength > 0) {
						values.clear();
					    values.put(FIELDS_PHOTO[0], by);
					    values.put(FIELDS_PHOTO[1], lContactId);
					    
						if(App.useContact20()) {
							values.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);
						}
						
					    // Insert the photo, fall back to an update if the insert throws.
					    Uri uriResult = null;
					    try {
					    	// A null result is only logged. Only an exception leads to the update
					    	// fallback.
					    	uriResult = mContent.insert(CONTACT_UPDATE_PHOTO_URI, values);
					    	if(uriResult == null) {
					    		Log.d("ContactsSync16", "putContactPhoto() failed to update photo");
					    	}
					    } catch(Exception ex) {
					    	// The update matches on the contact id through the selection, so that
					    	// column is removed from the values before updating.
					    	String sSelection = FIELDS_PHOTO[1] + "=?";
					    	String[] sSelectionArgs = new String[] {Long.toString(lContactId)};
					    	
						    values.remove(FIELDS_PHOTO[1]);
					    	mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lContactId)), values, sSelection, sSelectionArgs);
					    }
					}
				} catch(Exception ex) {
					Log.e("ContactsSync16", "putContactPhoto()", ex);
				}
			} else {
				Log.d("ContactsSync16", "putContactPhoto() - Picture file does not exist: " + fileDest.getAbsolutePath());
			}
		}
		
		Log.d("ContactsSync16", "putContactPhoto() returning " + bReturn + " [" + sPictureFilePath + "]");
		return bReturn;
	}
	
	/**
	 * Lists all packages for debugging.
	 */
	private void logPackages() {
		PackageManager pm            = mContext.getPackageManager();
		List<PackageInfo> listPackageInfo = null;

		Log.d("ContactsSync16", "logPackages()");
		listPackageInfo = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		int iCount = listPackageInfo.size();
		for(int i = 0; i < iCount; i++) {
			PackageInfo packageInfo = listPackageInfo.get(i);
			Log.d("ContactsSync16", "Package(" + i + " of " + iCount + "): " + packageInfo.packageName);
			if(packageInfo.providers != null) {
				int iCountProvider = packageInfo.providers.length;
				for(int ii = 0; ii < iCountProvider; ii++)
					Log.d("ContactsSync16", "  Provider (" + ii + " of " + iCountProvider + ") name: " + packageInfo.providers[ii].name + "     authority: " + packageInfo.providers[ii].authority);
			}
		}
	}
	
	@Override
	public long getNewAndroidContactCount() {
		long lReturn = 0;
		long lLastContactId = App.DB.getPrefLong("lastContactId", 0);
		
		String[] arrayColumns = {
			FIELD_ROWID
		};
		
		// The selection is qualified with the "people" table. With the pref unset (0), every
		// contact row is counted.
		String sSelection = "people." + FIELD_ROWID + ">?";
		String[] arraySelectionArgs = new String[] {
			Long.toString(lLastContactId)
		};
		Cursor cursor = mContent.query(CONTACT_URI, arrayColumns, sSelection, arraySelectionArgs, null);
		if(cursor != null) {
			lReturn = cursor.getCount();
			cursor.close();
		}
		
		return lReturn;
	}
	
	private void initializeSync() {
		initializeSync(false);
	}
	
	/**
	 * Sets the object state to ready for processing records.
	 */
	private void initializeSync(boolean bForce) 
	{
		// State is rebuilt once per object unless forced. The flag is set afterwards whether or
		// not this block ran.
		if(m_bInitialized == false || bForce == true) 
		{
			Log.d("ContactsSync16", "initializeSync()");
			
			// This must come before buildCategoryToAccountMap(), which reads
			// m_bSyncUsingCategories at its end.
			loadSettings();
			
			m_bCancel = false;
			
			// Make sure folders exist
			File files = new File(m_sPictureFolder);
			// mkdir() creates only the last path level.
			if(files.exists() == false) files.mkdir();
			
			m_bSkipMyContacts = false;
			buildCategoryToAccountMap();
			logAccounts(); // DEBUG
			
			buildGroupMap();
			m_hashSyncedRecords = new Hashtable<Long, Boolean>();
			m_lTotalReadTime  = 0;
			m_lTotalWriteTime = 0;
			m_arrayTimeUsed.clear();

			// Optional features
			if(App.DB.getPrefLong("syncPrivate", 1) == 0) {
				m_bSyncPrivate = false;
				Log.d("ContactsSync16", "Not synchronizing private records");
			} else {
				m_bSyncPrivate = true;
				Log.d("ContactsSync16", "Synchronizing private records");
			}
			
			m_hashSyncableAccounts = null;
			// This is enabled only for the exact value 1.
			if(App.getPrefLong("syncGroupToCategory", 0) == 1) m_bSyncGroupToCategory = true;
			else m_bSyncGroupToCategory = false;
			
			m_sDefaultCategory = getDefaultCategory();
			
			// Allow user configurable batch size
			m_iMaxBatchSize = (int) App.DB.getPrefLong("contactBatchSize", 50);
			
			m_bUseDedupeConsecutiveLogic = false;
			m_lLastDedupeId = 0;
			m_iDedupeConsecutiveMatches = 0;
			
			// Android contact notes.  Default is yes.
			m_bSyncNotes = App.DB.getPrefLong("syncAndroidContactNotes", 1) == 1;
		}
		m_bInitialized = true;
	}
	
	private void loadSettings() {
		// Option to clear some settings.
		if(App.getPrefBool("nativeRereadContacts")) {
			Log.d("ContactsSync16", "loadSettings() Reread native contacts is set, clearing other sync flags");
			App.setPrefStr("purge", ""); // Sync with no purge
			App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
			App.setPrefLong("lastSyncToAndroid", 0);
		}

		m_bSyncUsingCategories = isAnyCategoryAccountSet();
		// Any non-zero value enables this, and an unset pref counts as enabled.
		m_bSyncAllAndroidToPC = App.DB.getPrefLong("syncAndroidContactsToPC", 1) != 0;
	}
	
	/**
	 * Read the categories for chosen accounts.  When the category has an "account", then we will only
	 * sync to a specific account for the category.
	 * 
	 * An account with type and name "-" stores the category to the local device only.
	 */
	private void buildCategoryToAccountMap() {
		m_bUsingCategoryAccounts = false;
		m_bSyncAllCategories = false;
		m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
		
		// Default account
		String sAccountType = null;
		String sAccountName = null;
		String sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
		if(sDefaultAccount != null && sDefaultAccount.length() > 0) {
			// The default account is stored as "type;name", with the type first.
			String[] arrayAccount = sDefaultAccount.split(";");
			sAccountType = arrayAccount[0];
			sAccountName = arrayAccount[1];
		}
		
		// Columns used: 1 is the category name, 3 the account name, 4 the account type, 5 the
		// category type code.
		Cursor cursor = App.DB.getCategoryCursor(48, null, true);
		if(cursor != null) {
			for(boolean bDone = cursor.moveToFirst(); bDone; bDone = cursor.moveToNext()) {
				String sCategory       = cursor.getString(1);
				String sAccountNameTmp = cursor.getString(3);
				String sAccountTypeTmp = cursor.getString(4);
				int    iType           = cursor.getInt(5);
				
				ContactsSync.ClxAccount account = new ContactsSync.ClxAccount();
				account.sAccountName = sAccountNameTmp;
				account.sAccountType = sAccountTypeTmp;
				
				// A category with neither account name nor type inherits the default account. An
				// explicit "-" type means device-only storage and does not count as a category
				// account.
				if((account.sAccountName == null || account.sAccountName.length() == 0) && (account.sAccountType == null || account.sAccountType.length() == 0)) {
					account.sAccountName = sAccountName;
					account.sAccountType = sAccountType;
				} else if(account.sAccountType.equalsIgnoreCase("-") == false) m_bUsingCategoryAccounts = true;
				
				// Type 100 is stored under the blank key. Type 90 is never added to the map.
				if(iType == 100) sCategory = "";           // Assign blank category to blank
				else if(iType == 90) sCategory = null;     // Exclude the category from saving in contact.
				
				if(sCategory != null) {
					// Keys are upper-cased here and in getAccountByCategory(), so category lookups
					// ignore case.
					sCategory = sCategory.toUpperCase();
					m_hashCategoryToAccount.put(sCategory, account);
				}
			}
			cursor.close();
		}
		
		// Make sure the blank category has an account, using the default account.
		if(m_hashCategoryToAccount.containsKey("") == false) {
			sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
			if(sDefaultAccount != null && sDefaultAccount.length() > 0) {
				String[] arrayAccount = sDefaultAccount.split(";");
				
				if(arrayAccount != null && arrayAccount.length == 2) {
					ContactsSync.ClxAccount account = new ContactsSync.ClxAccount();
					account.sAccountName = arrayAccount[1];
					account.sAccountType = arrayAccount[0];
					
					m_hashCategoryToAccount.put("", account);
				}
			}
		}
		
		if(m_bSyncUsingCategories == false && m_bSyncAllPCToAndroid == true) m_bSyncAllCategories = true;
	}
	
	/**
	 * Determine if the category has been selected to sync.
	 * @param sCategory
	 * @return True when the category, or one of the categories in the list, has an account mapped.
	 */
	private boolean isCategorySyncable(String sCategory) {
		boolean bReturn = false;
		
		if(m_bSyncAllCategories) {
			return true;
		}
		// The category string is a ";"-separated list and is syncable if any entry maps to an
		// account. When it yields no entries, the whole string is looked up.
		String[] arrayCategory = CL_Tables.listToArray(sCategory, ";");
		int iCount = (arrayCategory != null) ? arrayCategory.length : 0;
		
		if(iCount > 0) {
			for(int i = 0; i < iCount; i++) {
				ContactsSync.ClxAccount account = getAccountByCategory(arrayCategory[i]);
				if(account != null) {
					bReturn = true;
					break;
				}
			}
		} else {
			ContactsSync.ClxAccount account = getAccountByCategory(sCategory);
			if(account != null) {
				bReturn = true;
			}
		}
		return bReturn;
	}
	
	/**
	 * Given the category, what is the primary account.
	 * @param sCategory
	 * @return
	 */
	private ContactsSync.ClxAccount getAccountByCategory(String sCategory) {
		ContactsSync.ClxAccount accountReturn = null;
		
		if(sCategory == null) {
			sCategory = "";
		}
		// Only the first category of a list picks the account.
		String sFirstCategory = Categories.getFirstCategory(sCategory);
		if(sFirstCategory == null) sFirstCategory = "";
		sFirstCategory = sFirstCategory.toUpperCase();
		
		accountReturn = m_hashCategoryToAccount.get(sFirstCategory);
		
		if(accountReturn == null) {
			// With a blank-key mapping, any unmapped category falls back to it. For example,
			// "Work" unmapped and "" mapped returns the blank entry's account.
			accountReturn = m_hashCategoryToAccount.get("");
		}
		
		// If the account type is local only (No sync account), return null for account
		if(accountReturn != null && "-".equalsIgnoreCase(accountReturn.sAccountType) && "-".equalsIgnoreCase(accountReturn.sAccountName)) {
			accountReturn = null;
		}
		
		return accountReturn;
	}
	
}
