/*
 * Bridges the app's own contact records and the Android contacts provider through one
 * ContentResolver: it purges synced contacts from the provider, copies contact photos between the
 * provider and the picture folder, counts contacts added since a stored row id, and resolves the
 * account that new contacts are saved to. The URI, selection and column-name fields start null and
 * must hold provider values before any of these methods run. The cancel flag set by cancel() is
 * read by the loops in the purge and the account scan. The group-id-to-name map is built lazily,
 * the first time a manual purge needs it.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface
{
	/**
	 * Context used for the package manager, the media scanner and resolving picture paths.
	 */
	private Context 			mContext 		= null;
	private ContentResolver 	mContent		= null;
    
    /**
     * Cache of group row id to group name, filled by buildGroupMap() on the first manual purge;
     * excluded categories are matched against these names.
     */
    private Hashtable<Long, String> m_hashGroupIdToName = null;

	/**
	 * Once set by cancel(), the purge loops and the account scan stop early; nothing shown sets it
	 * back to false.
	 */
	private boolean m_bCancel = false;
	
	/**
	 * Provider URIs that every query, insert and delete here goes through.
	 */
	private Uri CONTACT_URI								= null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI				= null;
	private Uri CONTACT_PHOTO_URI						= null;
	private Uri CONTACT_UPDATE_PHOTO_URI				= null;
	
	/**
	 * Each selection takes one argument: the group selection is given a contact row id, the photo
	 * selection a raw contact id.
	 */
	private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION= null;
	private String CONTACT_PHOTO_URI_SELECTION			= null;
	
	/**
	 * FIELDS_GROUPMEMBERSHIP index 1 is read as the group id; FIELDS_PHOTO index 0 is the image
	 * blob, index 1 the raw contact id column, and an optional index 2 a photo URI string.
	 */
	private String[] FIELDS_GROUPMEMBERSHIP				= null;
	private String[] FIELDS_PHOTO						= null;
	
	private String FIELD_MIMETYPE						= null;
	private String FIELD_ROWID							= null;
	private String FIELD_VERSION						= null;
	private String FIELD_DELETED						= null;
	private String FIELD_ACCOUNTNAME					= null;
	private String FIELD_ACCOUNTTYPE					= null;
	/**
	 * Mime type written with each stored photo and used to delete the raw contact's earlier photo
	 * rows.
	 */
	private String MIMETYPE_PHOTO2;
	
	/**
	 * Folder that getContactPhoto() writes into, although the value it returns is the relative
	 * "ContactPictures/" path.
	 */
	private String m_sPictureFolder 	= null;
	/**
	 * Current target account, reassigned by each getAccount() call and used by the purge filter
	 * when category accounts are off.
	 */
	private String m_sAccountName 		= null;
	private String m_sAccountType 		= null;
	
	private String m_sDefaultAccountName= null;
	private String m_sDefaultAccountType= null;
	
	/**
	 * When true, getAccount() picks the account by category rather than using the default account.
	 */
	private boolean m_bSyncUsingCategories = false;
	/**
	 * When true, the purge filter is not narrowed to the current account.
	 */
	protected boolean m_bUsingCategoryAccounts;

	/**
	 * Deletes synced contacts from the provider and returns true on success. sCategories is a
	 * comma-separated list of excluded categories; a contact whose named groups all lie in that
	 * list is kept. Without a list, one bulk delete is tried; with a list, or when the bulk delete
	 * throws or proves ineffective, rows are selected, checked one by one and deleted by id.
	 */
	@Override
	public boolean purgeContacts(final String sCategories)
	{
		int nDeleted = 0;
		boolean bResult = false;
		
		// Without both contact permissions nothing is queried or deleted.
		if (this.hasPermissions() == false)
		{
			Log.d("ContactsSync20", "purgeContacts() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		
		Hashtable<String, Integer> hashPurgeCategories = new Hashtable<String, Integer>();
		
		Log.d("ContactsSync20", "purgeContacts()");

		String[] args = null;
		String   sSelection = null;
		
		// A null, empty or all-blank argument all lead to the simple bulk-delete path.
		String sCategoriesTrimmed = null;
		if (sCategories != null)
			sCategoriesTrimmed = sCategories.trim();
		if ((sCategoriesTrimmed != null) && (sCategoriesTrimmed.length() == 0))
			sCategoriesTrimmed = null;
		
		String[] sExcludedCategories = null;
		if ((sCategoriesTrimmed != null) && (sCategoriesTrimmed.equals("") == false))
		{
			// Only the whole string was trimmed, so for "Work, Home" the keys are "Work" and "
			// Home" with its leading space.
			sExcludedCategories = sCategoriesTrimmed.split(",");
			int nCat = 0;
			int nCount = sExcludedCategories.length;
			
			for(nCat = 0; nCat < nCount; nCat++)
			{
				// Empty entries such as those from ",," are skipped, and duplicates collapse into
				// one key.
				if ((sExcludedCategories[nCat] != null) && (sExcludedCategories[nCat].equals("") == false))
					 hashPurgeCategories.put(sExcludedCategories[nCat], Integer.valueOf(1));
			}
		}			
		
		boolean bComplexPurge = false;
		
		// The sourceid clause is only added when the provider's raw contacts table has that
		// column.
		boolean bHasSourceId = this.isField(ContactsContract.RawContacts.CONTENT_URI, "sourceid");
		
		if (sExcludedCategories == null)
		{
			Log.d("ContactsSync20", "purgeContacts() - No excluded categories, using simple purge method");
			try
			{
				// Progress is reported with zero counts, since no count is known before the bulk
				// delete.
				updateSyncCallback(4, 0, 0);
				
				// Example filter with sourceid and display name present and category accounts off:
				// deleted=0 AND (type!=DeviceOnly OR sourceid NOT LIKE HTC%) AND name!=Me AND
				// (type=current AND name=current), giving six arguments.
				sSelection = FIELD_DELETED + "=?";
				ArrayList<String> aryArgs = new ArrayList<String>();
				aryArgs.add("0");
				
				sSelection += " AND (" 					+ FIELD_ACCOUNTTYPE + "!=?";
				aryArgs.add("DeviceOnly");
				
				if (bHasSourceId == true)
				{
					sSelection += " OR "				+ "sourceid NOT LIKE ?";
					aryArgs.add("HTC%");
				}
				
				sSelection += ")";
				
				if (isField(CONTACT_URI, ContactsContract.Contacts.DISPLAY_NAME))
				{
					sSelection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + "!=?";
					aryArgs.add("Me");
				}
				
				if (m_bUsingCategoryAccounts == false)
				{
					sSelection += " AND ("		+ FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)"; 
					aryArgs.add(m_sAccountType);
					aryArgs.add(m_sAccountName);
				}
				
				args = aryArgs.toArray(new String[aryArgs.size()]);
				
				// nDeleted keeps this count, so if the manual path runs afterwards these rows are
				// added into its total.
				nDeleted = mContent.delete(CONTACT_URI, 	sSelection, args);
				
				// The delete is run a second time; if it removes at least as many
				// records again, the delete call does not work on this device and
				// the records are deleted one by one instead.
				final int fNumInitialDeleted = nDeleted;				
				int nSecondDeletedCount = mContent.delete(CONTACT_URI, 	sSelection, args);
				// Example: the first delete reports 5 and the second 5, so manual mode follows; if
				// the second reports 0, the simple result stands.
				if ((nSecondDeletedCount >= fNumInitialDeleted) && (nSecondDeletedCount > 0))
				{
					Log.d("ContactsSync20", "Delete call failed, using manual delete mode");
					
					bComplexPurge = true;
				}
				
				Log.d("ContactsSync20", "purgeContacts() deleted " + nDeleted + " records");
				
				bResult = true;
			} 
			catch (Exception e)
			{
				// Any exception from the bulk delete falls back to the row-by-row method.
				bComplexPurge = true;
			}
		}
		else
		{
			bComplexPurge = true;
		}
		
		if (bComplexPurge == true)
		{
			Log.d("ContactsSync20", "purgeContacts() - Using manual purge method (slower)");
			
			// Reset so that in manual mode only the failure check at the end decides the result.
			bResult = false;
			
			if (m_hashGroupIdToName == null)
				buildGroupMap();
			
			ArrayList<Long> arrayContactRowIDsToDelete = new ArrayList<Long>();			
			
			// The same filter as the simple path, so both modes select the same rows.
			sSelection = FIELD_DELETED + "=?";
			ArrayList<String> aryArgs = new ArrayList<String>();
			aryArgs.add("0");
			
			sSelection += " AND (" 					+ FIELD_ACCOUNTTYPE + "!=?";
			aryArgs.add("DeviceOnly");
			
			if (bHasSourceId == true)
			{
				sSelection += " OR "				+ "sourceid NOT LIKE ?";
				aryArgs.add("HTC%");
			}
			
			sSelection += ")";
			
			if (isField(CONTACT_URI, ContactsContract.Contacts.DISPLAY_NAME))
			{
				sSelection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + "!=?";
				aryArgs.add("Me");
			}
			
			if (m_bUsingCategoryAccounts == false)
			{
				sSelection += " AND ("		+ FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)"; 
				aryArgs.add(m_sAccountType);
				aryArgs.add(m_sAccountName);
			}
			
			args = aryArgs.toArray(new String[aryArgs.size()]);
			
			int nContactCount 	= 0;
			int nContactIndex 	= 0;
			
			// Only row ids are fetched; they are collected first and deleted after the cursor is
			// closed.
			Cursor crsContacts = mContent.query(CONTACT_URI, new String[]{FIELD_ROWID}, sSelection, args, null);
			if (crsContacts != null)
			{
				long lContactRowID = 0;
				Cursor crsGroups = null;
				
				boolean bHasRecord = false;
				
				boolean bValidGroupFound = false;
				
				nContactCount = crsContacts.getCount();
				
				// Each pass reports progress and decides whether the contact is deleted;
				// cancelling stops the pass but keeps the ids already collected.
				for (bHasRecord = crsContacts.moveToFirst();bHasRecord == true && m_bCancel == false; bHasRecord = crsContacts.moveToNext())
				{
					nContactIndex++;
					
					updateSyncCallback(4, nContactIndex, nContactCount);
					
					lContactRowID = crsContacts.getLong(0);
					
					bValidGroupFound = false;
					
					// With no excluded categories every selected contact is deleted.
					if (hashPurgeCategories.size() > 0)
					{
						//delete the contact if it has no group or a group that is not excluded
						crsGroups = mContent.query(CONTACT_GROUPMEMBERSHIP_URI,  FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[]{Long.toString(lContactRowID)}, null);
						
						if (crsGroups != null)
						{
							boolean bHasGroup = crsGroups.moveToFirst();
							if (bHasGroup == false)
								 bValidGroupFound = true;
							
							// Examples: groups Work (excluded) and Family mark the contact for
							// deletion because Family is not excluded; only Work keeps it; one
							// group with no known name deletes it; an unnamed group plus Work
							// keeps it.
							for (; bHasGroup == true && m_bCancel == false; bHasGroup = crsGroups.moveToNext())
							{
								// Column 1 of the group projection holds the group row id used as
								// the map key.
								long lGroupId = crsGroups.getLong(1);
								
								String sGroupName 	= null;
								sGroupName = m_hashGroupIdToName.get(lGroupId);
								
								if ((sGroupName == null) || (sGroupName.equals("") == true))
								{
									//a contact whose only group has no known name is deleted too
									if (crsGroups.getCount() == 1)
										bValidGroupFound = true;
									
									continue;
								}
								else if (hashPurgeCategories.get(sGroupName) == null)
								{
									bValidGroupFound = true;
									break;
								}
							}
							crsGroups.close();
							crsGroups = null;
						}
						else
						{
							// A failed group query treats the contact as deletable.
							bValidGroupFound = true;
						}
					}
					else
					{
						//no category list, so just let everything be enabled
						bValidGroupFound = true;
					}
					
					if (bValidGroupFound == true)
					{
						arrayContactRowIDsToDelete.add(lContactRowID);
					}
				}
				if (crsContacts != null)
					crsContacts.close();
				if (crsGroups != null)
					crsGroups.close();
			}
			
			int nTotalCount	= 0;
			int nNumFailed 	= 0;
			
			// Each row is deleted through a URI ending in its id, with the same id as the
			// selection argument.
			sSelection 	= FIELD_ROWID + "=?";
			nNumFailed 	= 0;
			nTotalCount = arrayContactRowIDsToDelete.size();
				
			// The delete loop also checks the cancel flag, so after cancel() no further rows are
			// deleted.
			for(int nIndex = 0; nIndex < nTotalCount && m_bCancel == false; nIndex++)
			{
				if ((nContactIndex % 100) == 0)
					Log.d("ContactsSync20", "Deleting record " + nContactIndex + " of " + nContactCount);

				long lContactRowID = arrayContactRowIDsToDelete.get(nIndex).longValue();
				
				args = new String[]{Long.toString(lContactRowID)};
				
				try
				{
					// A failed row is counted and the loop goes on to the next id.
					nDeleted += mContent.delete(
							Uri.withAppendedPath(CONTACT_URI,
							Long.toString(lContactRowID)), sSelection, args);
				}
				catch (Exception e)
				{
					Log.e("ContactsSync20", "purgeContacts() - deleting record", e);
					nNumFailed++;
				}
			}
			
			Log.d("ContactsSync20", "purgeContacts() deleted " + nDeleted + " records (" + nNumFailed + " failed)");
			
			//more than 10 failures with nothing deleted fails the purge
			if ((nNumFailed > 10) && (nDeleted == 0))
			{
				Log.d("ContactsSync20", "purgeContacts() failed! Aborting sync");
			}
			else
			{
				// Example: 12 failures and 0 deleted fail the purge; 12 failures and 1 deleted, or
				// any number up to 10 failures, succeed.
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Sets the flag that the purge and account loops check; a cancel during photo work has no
	 * effect until one of those loops runs.
	 */
	@Override
	public void cancel()
	{
		Log.d("ContactsSync20", "cancel()");
		this.m_bCancel = true;
	}
	
	/**
	 * Retrieves a contact photo from the native android contacts database and saves it
	 * to the picture folder if it is larger than the existing picture.
	 * 
	 * @param lRawContactId		The raw contact id in the android contacts database.
	 * @param lContactId 		the contact id (_id) to access for comparison for changes.
	 * @return					the stored picture file name, or null if failed or no photo.
	 */
	private String getContactPhoto(long lRawContactId, long lContactId)
	{
		// Compares against the size of the picture file already recorded for this contact, then
		// writes the provider's photo to picture_<contactId>.jpg in the picture folder only when
		// the new image has more bytes.
		String sFile = null;
		
		Cursor cur = null;

		long lOldFilesize				= 0;
		
		byte[] data = null;
		
		String sOldPictureFile  = null;
		String sNewPictureFile  = "";
		
		String sWhere = CONTACT_PHOTO_URI_SELECTION;
		String[] aryPhotoQuery    = new String[]{Long.toString(lRawContactId)};
		
		Uri uri = CONTACT_PHOTO_URI;

		// The stored picture name is read from column 103, or from column 126 when that is empty.
		Cursor crs = App.DB.getContact(lContactId);
		if (crs != null)
		{
			if (crs.moveToFirst() == true)
			{
				sOldPictureFile = crs.getString(103);
				if ((sOldPictureFile == null) || (sOldPictureFile.length() == 0))
					sOldPictureFile = crs.getString(126);
				
				if ((sOldPictureFile != null) && (sOldPictureFile.length() > 0))
				{
					File fOldPicture = new File(App.getStorageLocationPictures(getContext(), sOldPictureFile));
					if (fOldPicture.exists() == true)
					{
						// lOldFilesize stays 0 when there is no old picture or its file is gone,
						// so any non-empty photo is then written.
						lOldFilesize = fOldPicture.length();
					}
					Log.d("ContactsSync20", "getContactPhoto() existing picture size: " + lOldFilesize);
				}
			}

			crs.close();
		}
		
		cur = mContent.query(uri, FIELDS_PHOTO, sWhere, aryPhotoQuery, null);
		
		if (cur != null)
		{
			if (cur.moveToFirst() == true)
			{
				do 
				{
					// The photo URI is only read when the projection has a third column; the blob
					// in column 0 is the fallback.
					if (FIELDS_PHOTO.length >= 3)
					{
						String sPhotoUri = cur.getString(2);
						
						if ((sPhotoUri != null) && (sPhotoUri.length() > 0))
						{
							data = this.getPhotoFromUri(sPhotoUri);
						}
					}
					
					if ((data == null) || (data.length == 0))
					{
						data = cur.getBlob(0);
					}
					
					// Example: an old file of 20000 bytes and a new photo of 15000 bytes is only
					// logged and null is returned; 25000 bytes replaces the file.
					if ((data != null) && (data.length > lOldFilesize))
					{
						// The name depends only on the contact id, so each new photo overwrites
						// the same file.
						sNewPictureFile = "picture_" + lContactId + ".jpg";
						
						File fNewPicture = new File(m_sPictureFolder + "/" + sNewPictureFile);
						try
						{
							// Deleting an existing file first is needed because createNewFile()
							// returns false when the file already exists.
							if (fNewPicture.exists() == true)
						        fNewPicture.delete();
							
							if (fNewPicture.createNewFile() == true)
							{
								FileOutputStream outStream = new FileOutputStream(fNewPicture, false);
						        outStream.write(data);
						        outStream.close();
						        // A relative path is returned rather than the full file path.
						        sFile = "ContactPictures/" + sNewPictureFile;
						        
						        // The media scan runs only on SDK 11 and above.
						        if (App.GetSdkVersion() >= 11)
						        	MediaScan.scanFile(mContext, fNewPicture.getPath());
							}
							else
							{
								sFile = null;
							}
						}
						catch (Exception e) 
						{
							Log.e("ContactsSync20", "getContactPhoto()", e);
							sFile = null;
						}
					}
					else if ((data != null) && (data.length <= lOldFilesize))
					{
						// With several photo rows, lOldFilesize is not updated, so each row larger
						// than the old file rewrites the same file.
						Log.d("ContactsSync20", "getContactPhoto() ignoring picture change, since smaller file size (" + data.length + " vs " + lOldFilesize + ")");
					}
				} 
				while(cur.moveToNext() == true);
			}
			cur.close();
		}

		return sFile;
	}
	
	/**
	 * Reads the whole content behind a content URI through an asset file descriptor; returns null
	 * on an empty URI or any error, and the nested finally blocks close the stream before the
	 * descriptor.
	 */
	private byte[] getPhotoFromUri(String sUri)
	{
		byte[] bytes = null;
		
		if ((sUri != null) && (sUri.length() != 0))
		{
			try 
			{
				AssetFileDescriptor afd = mContent.openAssetFileDescriptor(Uri.parse(sUri), "r");
				try
				{
					InputStream in = afd.createInputStream();
					try
					{
						bytes = Utility.getBytesFromInputStream(in);
					}
					finally
					{
						in.close();
					}
				}
				finally
				{
					afd.close();
				}
			}
			catch (Exception e)
			{
				Log.e("ContactsSync20", "getPhotoFromUri(" + sUri + ")", e);
			}
		}
		
		return bytes;
	}
	
	/**
	 * Puts the contact photo to the native android contacts database
	 * 
	 * @param lRawContactId		The raw contact id in the android contacts database.
	 * @param sPictureName		The picture file name.
	 * @return					true if the photo was stored.
	 */
	private boolean putContactPhoto(long lRawContactId, String sPictureName)
	{
		// Reads the named picture file whole, removes the raw contact's existing photo rows and
		// inserts the bytes as a new photo row, falling back to an update if the insert throws.
		ContentValues values 	= new ContentValues();

		boolean bResult 		= false;
		boolean bHasMax			= false;
		
		long lSdkVersion		= App.GetSdkVersion();
		
		//DroidX and SDK versions below 14 limit the photo to 1 MB
		long lMaxFileSize 		= 0;
		// On these devices the file must be strictly below 1048576 bytes; a file of exactly
		// 1048576 bytes is rejected.
		if ((App.isDroidX() == true) || (lSdkVersion < 14))
		{
			lMaxFileSize = 1024 * 1024;
			bHasMax = true;
		}

		if ((sPictureName != null) && (sPictureName.equals("") == false))
		{
			File fPicture = new File(App.getStorageLocationPictures(mContext, sPictureName));
			if ((fPicture.exists() == true) && (fPicture.length() > 0) && ((bHasMax == false) || (fPicture.length() < lMaxFileSize)))
			{
				int nBytesRead = 0;
				byte[] buf = new byte[(int)fPicture.length()];

				FileInputStream inStream = null;
				try 
				{
					inStream = new FileInputStream(fPicture);
					// A single read call is made; if it returns fewer bytes the rest of the buffer
					// stays zero and only a log line marks it.
					nBytesRead = inStream.read(buf, 0, (int)fPicture.length());
					
					if (nBytesRead > 0)
					{
						if (nBytesRead != fPicture.length())
							Log.d("ContactsSync20", "putContactPhoto() only read " + nBytesRead + " bytes vs actual " + fPicture.length() + " bytes");
						values.clear();
						
						values.put(FIELDS_PHOTO[0], buf);
						values.put(FIELDS_PHOTO[1], lRawContactId);
						values.put(FIELD_MIMETYPE,  MIMETYPE_PHOTO2);
						
						// Old photo rows are removed before the insert so the raw contact is left
						// with only the new photo row.
						this.deleteDataRows(lRawContactId, this.CONTACT_PHOTO_URI, MIMETYPE_PHOTO2);
						
						try
						{
							Uri updateUri = mContent.insert(CONTACT_UPDATE_PHOTO_URI,
							        values);
							// A null URI from insert means the provider stored nothing.
							if (updateUri == null)
							{
								Log.d("ContactsSync20", "putContactPhoto() failed to update photo");
								bResult = false;
							}
							else
							{
								bResult = true;
								Log.d("ContactsSync20", "putContactPhoto() succeeded");
							}
						}
						catch (Exception eInsert)
						{
							//insert failed, so update the photo row of the raw contact instead
							try
							{
								String sSelection = FIELDS_PHOTO[1] + "=?";
								String[] sArgs = new String[]{Long.toString(lRawContactId)};
								// The raw contact id moves from the values into the URI path and
								// the selection for the update.
								values.remove(FIELDS_PHOTO[1]);
								mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lRawContactId)),
								        values, sSelection, sArgs);
								bResult = true;
								Log.d("ContactsSync20", "putContactPhoto() succeeded (2)");
							}
							catch (Exception eUpdate)
							{
								Log.e("ContactsSync20", "putContactPhoto()", eUpdate);
							}
						}
					}
					else
					{
						Log.d("ContactsSync20", "putContactPhoto() failed to read binary data");
					}
				} 
				catch (Exception e) 
				{
					Log.e("ContactsSync20", "putContactPhoto()", e);
				}
				finally
				{
					if (inStream != null)
					{
						try
						{
							inStream.close();
						}
						catch (Exception eClose)
						{
							Log.e("ContactsSync20", "putContactPhoto() - closing picture file", eClose);
						}
					}
				}
			}
			else if (fPicture.exists() == false)
			{
				Log.d("ContactsSync20", "putContactPhoto() - Picture file does not exist: " + fPicture.getAbsolutePath());
			}
			else
			{
				// Reached for an existing file that is empty or at or above the size limit.
				Log.d("ContactsSync20", "putContactPhoto() - File is too large: " + fPicture.length() + " picture size vs " + lMaxFileSize + " max size");
			}
		}
		else
		{
			Log.d("ContactsSync20", "putContactPhoto() - Picture file not specified");
		}
		
		Log.d("ContactsSync20", "putContactPhoto() returning " + bResult + " [" + sPictureName + "]");
		
		return bResult;
	}
	
	/**
	 * Logs all installed packages and their content providers.
	 */
	private void logPackages()
	{
		int nPackage = 0;
		int nProvider = 0;
		final PackageManager packageManager = mContext.getPackageManager();

		Log.d("ContactsSync20", "logPackages()");
		// GET_PROVIDERS fills each package's providers array, which is null when the package
		// declares none.
		List<PackageInfo> packList = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
		int nCount = packList.size();
		for(nPackage = 0; nPackage < nCount; nPackage++)
		{
			PackageInfo packageInfo = packList.get(nPackage); 
			
			Log.d("ContactsSync20", "Package(" + nPackage + " of " + nCount + "): " + packageInfo.packageName);

			if (packageInfo.providers != null)
			{
			    int nProviders = packageInfo.providers.length;
			    for(nProvider = 0; nProvider < nProviders; nProvider++)
			    {
			    	Log.d("ContactsSync20", "  Provider (" + nProvider + " of " + nProviders + ") name: " + packageInfo.providers[nProvider].name + "     authority: " + packageInfo.providers[nProvider].authority);
			    }
			}
		}
	}
	
	/**
	 * Logs the contact accounts on the device with their number of
	 * non-deleted contact records.
	 */
	private void logAccounts()
	{
		// Returns before any query when logging is off, so this costs nothing in that case.
		if (Log.isEnabled() == false)
			return;
		
		Log.d("ContactsSync20", "logAccounts()");
		try 
		{
			checkForPhoneAccount(mContext);
			ArrayList<AndroidAccount> aryAccounts = getContactAccounts(mContext, false);
			if (aryAccounts != null)
			{
				AndroidAccount account = null;
				int nIndex = 0;
				int nSize = aryAccounts.size();
				
				int nRecordCount = 0;						
				Cursor crsContacts = null;
	
				String sSelection = null;
				String[] aryArgs = null;
				
				for(nIndex = 0; nIndex < nSize; nIndex++)
				{
					account = aryAccounts.get(nIndex);
					if (sSelection == null)
						sSelection = FIELD_ACCOUNTNAME + "=?" + " AND " + FIELD_ACCOUNTTYPE + "=?" + " AND " + FIELD_DELETED + "=?";
					aryArgs = new String[]{account.m_sAccountName, account.m_sAccountType,"0"};
					
					crsContacts = mContent.query(CONTACT_URI, new String[]{FIELD_ROWID}, sSelection, aryArgs, null);
					if (crsContacts != null)
					{
						nRecordCount = crsContacts.getCount();						
						crsContacts.close();
					}
					
					Log.d("ContactsSync20", "Account (" + (nIndex + 1) + " of " + nSize + "): " + account.m_sAccountName + " [" + account.m_sAccountType + "] " + nRecordCount + " records");
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("ContactsSync20", "logAccounts()", e);
		}
	}

	@Override
	public long getNewAndroidContactCount()
	{
		long lNewAndroidContactCount = 0;
		
		// The stored last contact id defaults to 0, which makes every non-deleted row count as
		// new.
		long clastContactId = App.DB.getPrefLong("lastContactId",0);

		String[] projection = {FIELD_ROWID, FIELD_VERSION};
		
		// Example: with a last id of 250 and non-deleted rows 251 and 260, the count is 2.
		String sSelection = FIELD_DELETED        + "=?"
				+ " AND " + FIELD_ROWID        + ">?";
		String[] aryArgs  = new String[]{"0",Long.toString(clastContactId)};
		
		// Count the non-deleted contacts with a row id above the last known one
		Cursor rowCursor = mContent.query(	CONTACT_URI, 
											projection,
											sSelection, 
											aryArgs,
											null);
		
		// A null cursor leaves the count at 0.
		if (rowCursor != null)
		{
			lNewAndroidContactCount = rowCursor.getCount();
			rowCursor.close();
		}

		return lNewAndroidContactCount;
	}
	
	/**
	 * Retrieves the current account for saving new contacts to.
	 * 
	 * @return the account name
	 */
	private String getAccount()
	{
		// Resolves the account with no category, which uses the default account unless categories
		// are on.
		return getAccount(null);
	}
	
	/**
	 * Resolves the target account, stores its name and type in the fields used by the purge, and
	 * returns the name. A category or default account comes first; only when that leaves name or
	 * type null are the device accounts scanned, and the first one of type "com.google" is chosen.
	 * If cancel() ran before one was found, the result stays null.
	 */
	private String getAccount(String sCategory)
	{
		String sPreviousAccountName		= m_sAccountName;
		String sPreviousAccountType		= m_sAccountType;
		
		m_sAccountName				= null;
		m_sAccountType				= null;
		
		if (m_bSyncUsingCategories == true)
		{
			ContactsSync.ClxAccount clxAccount = getAccountByCategory(sCategory);
			if (clxAccount != null)
			{
				m_sAccountName	= clxAccount.sAccountName;
				m_sAccountType	= clxAccount.sAccountType;
			}
		}
		else
		{
			//if we are not using multiple contact sources (aka just 1 source, then just use that contact source
			m_sAccountName 	= m_sDefaultAccountName;
			m_sAccountType 	= m_sDefaultAccountType;
		}

		ContactsSync.ClxAccount aryClxAccounts[] = null;
		int nAccountPriority = -1;
		
		// The scan runs only when either part of the account is still unknown.
		if ((m_sAccountName == null) || (m_sAccountType == null))
		{
			aryClxAccounts = ContactsSync.getAccounts(mContext);
			
			if (aryClxAccounts != null)
			{
				int nAccount = 0;
				int nAccountCount = aryClxAccounts.length;

				int nRecordCount = 0;						
				Cursor crsContacts = null;
	
				String sSelection = null;
				String[] aryArgs = null;
				
				for(nAccount = 0; (nAccount < nAccountCount && m_bCancel == false); nAccount++)
				{
					// Per-account record counts are queried only when logging is on; otherwise the
					// logged count is not refreshed.
					if (Log.isEnabled() == true)
					{
						if (sSelection == null)
							sSelection = FIELD_ACCOUNTNAME + "=?" + " AND " + FIELD_ACCOUNTTYPE + "=?" + " AND " + FIELD_DELETED + "=?";
						aryArgs = new String[]{aryClxAccounts[nAccount].sAccountName, aryClxAccounts[nAccount].sAccountType,"0"};
							
						crsContacts = mContent.query(CONTACT_URI, new String[]{FIELD_ROWID}, sSelection, aryArgs, null);
						if (crsContacts != null)
						{
							nRecordCount = crsContacts.getCount();						
							crsContacts.close();
						}
					}
					
					Log.d("ContactsSync20", "Account (" + (nAccount + 1) + " of " + nAccountCount + "): " + aryClxAccounts[nAccount].sAccountName + " [" + aryClxAccounts[nAccount].sAccountType + "] " + nRecordCount + " records");
					
					if (aryClxAccounts[nAccount].sAccountType.equalsIgnoreCase("com.google") == true)
					{
						if (nAccountPriority < 0)
							nAccountPriority = nAccount;
					}
					
				}
			}
		}
		
		// Called whatever account was found.
		DejaLink.useContactAccounts();
		
		//use the first google account if no account was set
		if (nAccountPriority >= 0)
		{
			// nAccountPriority is only set inside the scan, so a Google account never replaces an
			// account already found.
			m_sAccountName				= aryClxAccounts[nAccountPriority].sAccountName;
			m_sAccountType				= aryClxAccounts[nAccountPriority].sAccountType;
		}
		
		// Logs only on a change, compared without case; for example "A@X" after "a@x" of the same
		// type is not logged.
		if (sPreviousAccountName == null || m_sAccountName == null || sPreviousAccountName.equalsIgnoreCase(m_sAccountName) == false
		||	sPreviousAccountType == null || m_sAccountType == null || sPreviousAccountType.equalsIgnoreCase(m_sAccountType) == false)
		{
			Log.d("ContactsSync20", "Using account: " + m_sAccountName + " [" + m_sAccountType + "]");
		}
		
		return m_sAccountName;
	}	
	
	private void initializeSync()
	{
		initializeSync(false);
	}
}
