package com.zaldanix.clusbsync.sync;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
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
 * Table URIs, column names and the photo MIME type are instance fields rather than constants, and
 * every query below is built from them, so they must be set before any method here runs.
 */
public class ContactsSync20 implements ContactsSyncInterface
{
	private Context 		mContext = null;
    private ContentResolver mContent = null;
    private Hashtable<Long, String>	m_hashGroupIdToName = null;
	private boolean			m_bCancel = false;
    private String 			m_sPictureFolder = null;
    private String			m_sAccountName = null;
    private String			m_sAccountType = null;
    private Uri           CONTACT_URI = null;
    private Uri           CONTACT_GROUP_URI = null;
    private Uri           CONTACT_GROUPMEMBERSHIP_URI = null;
    private Uri           CONTACT_PHOTO_URI = null;
    private Uri           CONTACT_UPDATE_PHOTO_URI = null;
    private String        CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
    private String        CONTACT_PHOTO_URI_SELECTION = null;
    private String[]      FIELDS_GROUPMEMBERSHIP = null;
    private String[]      FIELDS_PHOTO = null;
    private String        FIELD_MIMETYPE = null;
    private String        FIELD_ROWID = null;
    private String        FIELD_DELETED = null;
    private String        FIELD_ACCOUNTNAME = null;
    private String        FIELD_ACCOUNTTYPE = null;
    private String        MIMETYPE_PHOTO2;
    
    protected boolean       m_bUsingCategoryAccounts = false;

    @Override
	public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback callback) 
	{
		if( !hasPermissions() )
		{
			Log.d("ContactsSync20", "purgeContactsByAccount() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		else
		{
            ArrayList<Long> aList = new ArrayList<Long>();			
			boolean bRtn = false;
			
			Log.d("ContactsSync20", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType +") START");
			try
			{
                // A null or empty account name widens the purge to every account of the given
                // type. Only rows whose deleted flag is 0 are matched.
                if( sAccountName != null && sAccountName.length() > 0 )
                    mContent.delete(CONTACT_URI, FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] {"0", sAccountName, sAccountType});
                else
                {
                    mContent.delete(CONTACT_URI, FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] {"0", sAccountType});
                }
                
                bRtn = true;
			}
			catch (Exception ex)
			{
				Log.e("ContactsSync20", "purgeContactsByAccount()", ex);
			}
			
			// Second pass: whatever the bulk delete left is removed one row at a time. bRtn is
			// already true if the bulk delete did not throw, so a failure here still returns true.
			try
			{
                //Collect the row ids of the account's remaining contacts
                String sSelection = null;
                String aArgs[] = null;
                if( sAccountName != null && sAccountName.length() > 0 )
                {
                    sSelection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
                    aArgs = new String[] {"0", sAccountName, sAccountType};
                }
                else
                {
                    sSelection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
                    aArgs = new String[] {"0", sAccountType}; 
                }
                
                Cursor cursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sSelection, aArgs, null);
                if( cursor != null )
                {
                	boolean bMoved = cursor.moveToFirst();
                	while(bMoved)
                	{
                		long lRowId = cursor.getLong(0);
                		aList.add(lRowId);
                		
                		bMoved = cursor.moveToNext();
                	}
                	cursor.close();
                }
                
                //Manually delete the rows which are still there
                int nCount = aList.size();
                String sSelectionId = FIELD_ROWID + "=?";
                String aSelectionId[] = new String[1];
                Log.d("ContactsSync20", "purgeContactsByAccount() deleting " + nCount + " records manually");
                // Cancel and the callback stop only this row loop; the groups below are still
                // deleted.
                for( int i = 0; i < nCount && !m_bCancel; i++ )
                {
                	long lRowId = aList.get(i);
                	aSelectionId[0] = Long.toString(lRowId);
                	try
                	{
                		mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lRowId)), sSelectionId, aSelectionId);
                	}
                    catch (Exception ex)
                    {
                        Log.e("ContactsSync20", "purgeContactsByAccount() - deleting record", ex);
                    }

	                // The percent uses the index of the row just handled, so with 200 rows it
	                // reports 0, 0, 1 ... 99 and never 100; onComplete marks the end. nCount is at
	                // least 1 inside the loop, so there is no division by zero.
	                if( callback != null && !callback.onProgress(null, (i * 100) / nCount, 0, 0) )
	                {
	                    //Stop when the callback asks for it
	                    break;
	                }
                }

                //Now delete the groups for the sync account
                if( sAccountName != null && sAccountName.length() > 0 )
                {
                	sSelection = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
                	aArgs  = new String[] {sAccountName, sAccountType};
                	mContent.delete(CONTACT_GROUP_URI, sSelection, aArgs);
                }
                else
                {
                	mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTTYPE + "=?", new String[] {sAccountType});
                }
                
                bRtn = true;
			}
			catch (Exception ex)
			{
                Log.e("ContactsSync20", "purgeContactsByAccount() (2)", ex);
			}
			
            // onComplete is called whether or not either pass failed, but not when permissions are
            // missing.
            if( callback != null )
                callback.onComplete();
			
            Log.d("ContactsSync20", "purgeContactsByAccount() END");
			return bRtn;
		}
	}
	
	@Override
	public boolean purgeContacts() 
	{
	    // The stored preference defaults to empty, which excludes nothing.
	    String sExcludedCategories = App.DB.getPrefStr("excludedCategoriesA", "");
		return purgeContacts(sExcludedCategories);
	}
	
	@Override
	public boolean purgeContacts(String sExcludedCategories) 
	{
        if( !hasPermissions() )
        {
            Log.d("ContactsSync20", "purgeContacts() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
            return false;
        }
        else
        {
	        Hashtable<String, Integer> hashCategories = new Hashtable<String, Integer>();
	        boolean bRtn = false;
	        
	        Log.d("ContactsSync20", "purgeContacts()");
	        
	        String sCategories[] = null;
	        if( sExcludedCategories != null )
	            sExcludedCategories = sExcludedCategories.trim();
	
	        if( sExcludedCategories != null && sExcludedCategories.length() == 0)
	            sExcludedCategories = null;
	        
	        if( sExcludedCategories != null && !sExcludedCategories.equals("") )
	        {
	            // The list is comma separated. Empty entries are dropped, but entries are not
	            // trimmed, so "Work, Home" excludes "Work" and " Home". Names are matched exactly
	            // against group names from the map.
	            sCategories = sExcludedCategories.split(",");
	            int nCount = sCategories.length;            
	            for( int i = 0; i < nCount; i++ )
	            {
	                String sCategory = sCategories[i];
	                if( sCategory != null && !sCategory.equals("") )
	                {
	                    hashCategories.put(sCategories[i], 1);
	                }
	            }
	        }
	
	        //Start by trying the simple SQL way to delete, should be much faster than querying for all rows than deleting manually
	        boolean bHasSourceId = isField(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.SOURCE_ID);
	        boolean bManualDelete = false;
	        int nTotal = 0;
	        int nRow = 0;
	        int nFail = 0;
	        int nRecords = 0;
	        // Any exclusion forces the manual path, since the group check needs each row's
	        // memberships.
	        if( sCategories == null )
	        {
	            //Use the Simple SQL way, it should be faster if there are no restrictions
	            Log.d("ContactsSync20", "purgeContacts() - No excluded categories, using simple purge method");
	            try
	            {
	                updateSyncCallback(4, 0, 0);
	                ArrayList<String> aList = new ArrayList<String>();
	                String sSelection = FIELD_DELETED + "=?";
	                // With every clause added, the selection reads deleted=0 AND (type!=DeviceOnly
	                // OR source id NOT LIKE the prefix) AND name!=Me AND (own type and name).
	                // Under SQL rules a DeviceOnly row with a null source id, or any row with a
	                // null display name, fails its test and is kept.
	                sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
	                aList.add("0");     //Deleted
	                aList.add("DeviceOnly");
	                
	                // The source id clause is added only if the column exists; without it every
	                // DeviceOnly row is kept.
	                if( bHasSourceId == true )
	                {
	                    //DeviceOnly rows are only purged when their source id does not start with HTC
	                    sSelection += " OR " + ContactsContract.RawContacts.SOURCE_ID + " NOT LIKE ?";
	                    aList.add("HTC%");
	                }
	                
	                sSelection += ")";
	                
	                if( isField(CONTACT_URI, ContactsContract.Contacts.DISPLAY_NAME) )
	                {
	                    //Make sure we don't delete the "Me" record which represents the local contacts user
	                    sSelection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + "!=?";
	                    aList.add("Me");
	                }
	                
	                // With category accounts in use, rows from every account that match the rest
	                // of the selection are purged.
	                if( m_bUsingCategoryAccounts == false )
	                {
	                    //Only purge rows in our own account
	                    sSelection += " AND " + "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
	                    aList.add(m_sAccountType);
	                    aList.add(m_sAccountName);
	                }
	                
	                String []aArgs = (String[])aList.toArray(new String[aList.size()]);
	                nTotal = mContent.delete(CONTACT_URI, sSelection, aArgs);
	                
	                //If a second delete still finds rows, the first one did not work
	                int nRslt = mContent.delete(CONTACT_URI, sSelection, aArgs);
	                // This catches a provider that reports deletes without removing rows. If the
	                // first delete returns 5 and the repeat still returns 5 or more, the rows
	                // count as not deleted and the per-row purge runs. A repeat returning 0 means
	                // the bulk delete worked.
	                if( nRslt >= nTotal && nRslt > 0 )
	                {
	                    Log.d("ContactsSync20", "Delete call failed, using manual delete mode");
	                    bManualDelete = true;
	                }
	                
	                Log.d("ContactsSync20", "purgeContacts() deleted " + nTotal + " records");
	                bRtn = true;
	            }
	            catch (Exception ex)
	            {
	                // Any error in the bulk path falls back to the manual purge, and bRtn then
	                // comes from the manual result.
	                bManualDelete = true;
	            }
	        }
	        else
	        {
	            //We need to check for excluded categories, which is done record by record
        		bManualDelete = true;
	        }
            	
            if( bManualDelete == true )
            {
                Log.d("ContactsSync20", "purgeContacts() - Using manual purge method (slower)");
	            //Get all the matching records, check their groups and then delete them one by one
	            if( m_hashGroupIdToName == null )
	                buildGroupMap();
	            
	            ArrayList<Long> aList = new ArrayList<Long>();
	            ArrayList<String> aListWhere = new ArrayList<String>();
	            String sSelection = FIELD_DELETED + "=?";
	            sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
	            aListWhere.add("0");     //Deleted
	            aListWhere.add("DeviceOnly");
	            
	            if( bHasSourceId == true )
	            {
	                //DeviceOnly rows are only purged when their source id does not start with HTC
	                sSelection += " OR " + ContactsContract.RawContacts.SOURCE_ID + " NOT LIKE ?";
	                aListWhere.add("HTC%");
	            }
	            
	            sSelection += ")";
	            
	            if( isField(CONTACT_URI, ContactsContract.Contacts.DISPLAY_NAME) )
	            {
	                //Make sure we don't delete the "Me" record which represents the local contacts user
	                sSelection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + "!=?";
	                aListWhere.add("Me");
	            }
	            
	            if( m_bUsingCategoryAccounts == false )
	            {
	                //Only purge rows in our own account
	                sSelection += " AND " + "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
	                aListWhere.add(m_sAccountType);
	                aListWhere.add(m_sAccountName);
	            }
	            
	            String sOrder = null;
	            String []aArgs = (String[])aListWhere.toArray(new String[aListWhere.size()]);
	            
	            Cursor cursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sSelection, aArgs, sOrder);
	            Cursor cGroupMembership = null;
	            if( cursor != null )
	            {
	                //Check the groups of every matching row and add the ones to purge to a list
	                nRecords = cursor.getCount();
	                boolean bMoved = cursor.moveToFirst();
	                while(bMoved && !m_bCancel)
	                {
	                    nRow++;
	                    long lRowId = cursor.getLong(0);
	                    boolean bPurge = true;
	                    updateSyncCallback(4, nRow, nRecords);
	                    
	                    // A row is kept only when every named group it belongs to is excluded.
	                    // With Work excluded, {Work} keeps it, while {Work, Family} and no groups
	                    // at all purge it. A single unnamed or unknown group purges it, but an
	                    // unnamed group beside excluded ones does not.
	                    if( hashCategories.size() > 0 )
	                    {
	                        //Check and see if the record is assigned to one of our group (categories)
	                    	cGroupMembership = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[] {Long.toString(lRowId)}, null);
	                        if( cGroupMembership != null )
	                        {
	                            // bMoved is reused for the membership cursor; it is set again from
	                            // the outer cursor at the end of the row, so the outer walk is
	                            // unaffected.
	                            bMoved = cGroupMembership.moveToFirst();
	                            //A record without any group is purged
	                            bPurge = !bMoved;
	                            while( bMoved && !m_bCancel )
	                            {
	                                long lGroupId = cGroupMembership.getLong(1);
	                                String sGroupName = m_hashGroupIdToName.get(lGroupId);
	                                if( sGroupName != null && sGroupName.equals("") == false )
	                                {
	                                    //Purge the record if it is in a group which is not excluded
	                                    if( hashCategories.get(sGroupName) == null )
	                                    {
	                                        bPurge = true;
	                                        break;
	                                    }
	                                }
	                                else if( cGroupMembership.getCount() == 1 )
	                                {
	                                    //The only group is blank, purge the record
	                                    bPurge = true;
	                                }
	                                
	                                bMoved = cGroupMembership.moveToNext();
	                            }
	                            cGroupMembership.close();
	                            cGroupMembership = null;
	                        }
	                    }
	
	                    if( bPurge == true )
	                        aList.add(lRowId);
	                        
	                    bMoved = cursor.moveToNext();
	                }                             
	            }
	            
	            if( cursor != null )
	                cursor.close();
	            
	            if( cGroupMembership != null )
	                cGroupMembership.close();
	                
	            int nCount = aList.size();
	            String sSelectionId = FIELD_ROWID + "=?";
	            String aSelectionId[] = new String[1];
	            for( int i = 0; i < nCount && !m_bCancel; i++ )
	            {
	                if( nRow % 100 == 0 )
	                    Log.d("ContactsSync20", "Deleting record " + nRow + " of " + nRecords);
	            	long lRowId = aList.get(i);
	            	
                	aSelectionId[0] = Long.toString(lRowId);
                	try
                	{
                		// The appended id and the selection both name the same row.
                		nTotal += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lRowId)), sSelectionId, aSelectionId);
                    }
                    catch (Exception ex)
                    {
                        Log.e("ContactsSync20", "purgeContacts() - deleting record", ex);
                        nFail++;
                    }
	            }
	            
	            Log.d("ContactsSync20", "purgeContacts() deleted " + nTotal + " records (" + nFail + " failed)");
	            // A run fails only with more than 10 failures and nothing deleted: 11 failed and 0
	            // deleted returns false, 11 failed and 1 deleted returns true. nTotal still
	            // includes any count from the bulk attempt.
	            if( nFail > 10 && nTotal == 0 )
	            {
	                Log.d("ContactsSync20", "purgeContacts() failed! Aborting sync");
	                bRtn = false;
	            }
	            else
	            	bRtn = true;  //Even if no records are deleted, still logically a success 
	        }
	       	
	        return bRtn;
        }
	}
	
	@Override
	public void cancel()
	{
		Log.d("ContactsSync20", "cancel()");
		// The purge loops check this flag between rows; a provider call already running finishes
		// first.
		m_bCancel = true;
	}
	
	/**
	 * Copies the contact's photo from the provider into m_sPictureFolder as
	 * picture_<lOriginalDBId>.jpg and returns ContactPictures/picture_<id>.jpg, or null when
	 * nothing was written. A new image replaces the stored one only when it is strictly larger, so
	 * a 40,000-byte image over a 40,000-byte file is ignored. Every photo row writes to the same
	 * file name.
	 */
	private String getContactPhoto(long lRowId, long lOriginalDBId)
	{
		Uri photoUri = null;
		String []aDataColumns = FIELDS_PHOTO;
		String sField = CONTACT_PHOTO_URI_SELECTION;
		String aData[] = {Long.toString(lRowId)};
		long lOldPictureLength = 0;
		
		photoUri = CONTACT_PHOTO_URI;
        
        //Check and see if there is an existing picture
        //if it is a smaller file size than what we have stored then we don't replace it
        Cursor c = App.DB.getContact(lOriginalDBId);
        if( c != null )
        {
    		if( c.moveToFirst() )
    		{
	    		String sPicture;
	            // Columns 103 and 126 of the local record are read in that order; the first
	            // non-empty one names the stored picture.
	            sPicture = c.getString(103);
	            if( sPicture == null || sPicture.length() == 0 )
	            {
	                //Fall back to the other picture column
                	sPicture = c.getString(126);
	            }
	            
	            if( sPicture != null && sPicture.length() > 0 )
	            {
                    //Convert to absolute path
                    String sPicturePath = App.getStorageLocationPictures(getContext(), sPicture);
                    File f = new File(sPicturePath);
                    if( f.exists() == true )
                    {
                    	lOldPictureLength = f.length();
                    }
	        		Log.d("ContactsSync20", "getContactPhoto() existing picture size: " + lOldPictureLength);
	        	}
    		}
            c.close();
        }            
		
		Cursor cursor = mContent.query(photoUri, aDataColumns, sField, aData, null);
		String sFileName = null;
		if( cursor != null )
    	{
			boolean bMoved = cursor.moveToFirst();
			byte[] aImageBlob = null;
			while(bMoved)
			{
				//The third column, if there is one, holds a photo URI
				if( aDataColumns.length >= 3 )
				{
					String sPhotoUri = cursor.getString(2);
					
		            if( sPhotoUri != null && sPhotoUri.length() > 0 )
		            {
		            	aImageBlob = getPhotoFromUri(sPhotoUri);
		            }
				}
				
				if( aImageBlob == null || aImageBlob.length == 0 )
					aImageBlob = cursor.getBlob(0);
				
				if( aImageBlob != null && aImageBlob.length > lOldPictureLength )
				{
					sFileName = "picture_" + lOriginalDBId + ".jpg";
					File file = new File(m_sPictureFolder + "/" + sFileName);
			        FileOutputStream fo = null;
			        
			        try
			        {
		                // Any existing file is removed first; if createNewFile still returns
		                // false, the result is null.
		                if( file.exists() == true )
		                    file.delete();

			            if( file.createNewFile() == true )
		            	{
			            	fo = new FileOutputStream(file, false);
		                    fo.write(aImageBlob);
		                    fo.close();
		                    
	                    	sFileName = "ContactPictures/" + sFileName;
                            // Media scanning runs only on SDK 11 and later.
                            if( App.GetSdkVersion() >= 11 )
                                MediaScan.scanFile(mContext, file.getPath());
		                }
		                else
		                {
		                	sFileName = null;
		                }
			        }
			        catch (Exception ex)
		            {
			        	Log.e("ContactsSync20", "getContactPhoto()", ex);
			        	sFileName = null;
		            }
		        }
				else if( aImageBlob != null && aImageBlob.length <= lOldPictureLength )
				{
	        		Log.d("ContactsSync20", "getContactPhoto() ignoring picture change, since smaller file size (" + aImageBlob.length + " vs " + lOldPictureLength + ")");
				}
				
				bMoved = cursor.moveToNext();
			}
	        cursor.close();
    	}
		
		return sFileName;
	}
	
	/**
	 * Returns null for a null or empty URI, or when opening or reading fails; errors are logged,
	 * not thrown.
	 */
	private byte[] getPhotoFromUri(String sPhotoUri)
	{
		byte[] aData = null;
		
		if( sPhotoUri != null && sPhotoUri.length() != 0 )
		{
			AssetFileDescriptor fd = null;
			try 
            {
				Uri uri = Uri.parse(sPhotoUri);
				fd = mContent.openAssetFileDescriptor(uri, "r");
				
				InputStream is = fd.createInputStream();
				aData = Utility.getBytesFromInputStream(is);
            }
            catch (Exception e) 
            {
                Log.e("ContactsSync20", "getPhotoFromUri("+ sPhotoUri + ")", e);
            } 
		}
		
		return aData;
	}
	
	/**
	 * Writes the stored picture named by lPhotoRowId into the provider as the contact's photo.
	 * Existing MIMETYPE_PHOTO2 rows for the contact are deleted first. Returns true only when the
	 * insert or the fallback update went through.
	 */
	private boolean putContactPhoto(long lOriginalDbId, String lPhotoRowId)
	{
		//Update our photo if we have one on the SD card
		ContentValues values = new ContentValues();
		boolean bReturn = false;
		
		long lMaxBinaryData = 0;
		// When App.isDroidX() is true or the SDK is below 14, photos must be under 1,048,576
		// bytes, so a file of exactly that size is rejected. A value of 0 means no limit.
		if( App.isDroidX() || (App.GetSdkVersion() >= 14) == false )
		{
			lMaxBinaryData = 1 * 1024 * 1024;
		}
		
		if( lPhotoRowId != null && !lPhotoRowId.equals("") )
		{
			String sPhotoPath = App.getStorageLocationPictures(mContext, lPhotoRowId);
			File file = new File(sPhotoPath);
			if( file.exists() && file.length() > 0 && (lMaxBinaryData == 0 || file.length() < lMaxBinaryData) )
			{
				int nBytesRead = 0;
				try
				{
					FileInputStream is = new FileInputStream(file);
					// The buffer is sized to the whole file; a short single read leaves the tail
					// as zeros, and the full buffer is still stored.
					byte aPhotoData[] = new byte[(int)file.length()];
					nBytesRead = is.read(aPhotoData, 0, (int)file.length());
                    if( nBytesRead > 0 )
                    {
                        //Don't warn if we read the same number of bytes that the file has
                        if( nBytesRead != file.length() )
                            Log.d("ContactsSync20", "putContactPhoto() only read " + nBytesRead + " bytes vs actual " + file.length() + " bytes");
	
                        values.clear();
						values.put(FIELDS_PHOTO[0], aPhotoData);
						values.put(FIELDS_PHOTO[1], lOriginalDbId);
						values.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);

						//Delete any existing contact photos
						deleteDataRows(lOriginalDbId, CONTACT_PHOTO_URI, MIMETYPE_PHOTO2);
						
						//Save the Photo, if the insert throws update the existing row instead
						try
						{
							bReturn = mContent.insert(CONTACT_UPDATE_PHOTO_URI, values) != null;
							if( bReturn == true )
							{
								Log.d("ContactsSync20", "putContactPhoto() succeeded");
							}
							else
							{
				                Log.d("ContactsSync20", "putContactPhoto() failed to update photo");
							}
						}
						catch (Exception ex)
						{
		                    // The fallback for a throwing insert updates the row at the contact's
		                    // URI instead, moving the contact id out of the values and into the
		                    // where clause.
		                    try
		                    {
		                    	String sWhere = FIELDS_PHOTO[1] + "=?";
		                    	String aData[] = {Long.toString(lOriginalDbId)}; 
								values.remove(FIELDS_PHOTO[1]);
		        				mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lOriginalDbId)), values, sWhere, aData);
		        				Log.d("ContactsSync20", "putContactPhoto() succeeded (2)");
		        				bReturn = true;
		        			}
							catch (Exception ex2)
							{
								bReturn = false;
								Log.e("ContactsSync20", "putContactPhoto()", ex2);						
							}
						}
                    }
                    else
                        Log.d("ContactsSync20", "putContactPhoto() failed to read binary data");
				}
				catch (Exception ex)
				{
					bReturn = false;
					Log.e("ContactsSync20", "putContactPhoto()", ex);
				}
			}
			else
			{
				if( file.exists() == false )
				{
					Log.d("ContactsSync20", "putContactPhoto() - Picture file does not exist: " + file.getAbsolutePath());
				}
				else
				{
					Log.d("ContactsSync20", "putContactPhoto() - File is too large: " + file.length() + " picture size vs " + lMaxBinaryData + " max size");
				}
			}
		}
		else
		{
			Log.d("ContactsSync20", "putContactPhoto() - Picture file not specified");
		}
		
		Log.d("ContactsSync20", "putContactPhoto() returning " + bReturn + " [" + lPhotoRowId + "]");
		
		return bReturn;
	}
	
	/**
	 * Only writes to the log and changes nothing: every installed package with its providers'
	 * names and authorities.
	 */
	private void logPackages()
	{
		PackageManager pm = mContext.getPackageManager();
		
		Log.d("ContactsSync20", "logPackages()");
		List<PackageInfo> aPackages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		int nCount = aPackages.size();
		for( int i=0; i < nCount; i++ )
		{
			PackageInfo pi = aPackages.get(i);
			Log.d("ContactsSync20", "Package(" + i + " of " + nCount + "): " + pi.packageName);
			
			if( pi.providers != null )
			{
				int nProviders = pi.providers.length;
				for( int j = 0; j < nProviders; j++ )
				{
					Log.d("ContactsSync20", "  Provider (" + j + " of " + nProviders + ") name: " + pi.providers[j].name + "     authority: " + pi.providers[j].authority);
				}
			}
		}
	}
}
