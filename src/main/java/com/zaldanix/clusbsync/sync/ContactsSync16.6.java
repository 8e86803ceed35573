package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;

public class ContactsSync16 implements ContactsSyncInterface 
{
    private Context 							mContext = null;
    private ContentResolver 					mContent = null;
    private ContactsSync.SyncCallback	        mSyncCallback = null;
	private boolean                         	m_bCancel = false;
	private ArrayList<Long>                 	m_arraySyncAutoIds = null;
	protected boolean                 			m_bSyncing = false;
	private boolean                             m_bIsReadAndroidData = false;

	private Uri CONTACT_URI = null;
	private Uri CONTACT_NAME_URI = null;
	private Uri CONTACT_EMAIL_URI = null;
	private Uri CONTACT_PHONE_URI = null;
	private Uri CONTACT_ORGANIZATION_URI = null;
	private Uri CONTACT_GROUP_URI = null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
	
	private String FIELD_CONTACTID = null;
	private String FIELD_MIMETYPE = null;
	private String FIELD_KIND = null;
	private String FIELD_ROWID = null;

	public boolean SYNCRESULT_RESULT;  // True if sync was successful, otherwise false
	public boolean SYNCRESULT_PURGED;  // True if all contacts were purged from the device, otherwise false

	public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;

	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE;  // If no categories are enabled for sync, this will be true, otherwise false
	
	private void logUris()
	{
		if (Log.isEnabled())
		{
			logUri(CONTACT_URI);
			logUri(CONTACT_NAME_URI);
			logUri(CONTACT_ORGANIZATION_URI);
		    logUri(CONTACT_PHONE_URI);
		    logUri(CONTACT_EMAIL_URI);
	        logUri(CONTACT_GROUP_URI);
	        logUri(Contacts.Extensions.CONTENT_URI);
	        
	        // Only log the group membership URI if it is set
	        if (CONTACT_GROUPMEMBERSHIP_URI != null)
			    logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}

	@Override
    public boolean sync()
	{
		// Direction 0 syncs both ways.
		return sync(0);
	}

	@Override
    public boolean sync(long lSyncDirection)
	{
		return sync(lSyncDirection, false, false);
	}

	@Override
	public boolean sync(long lSyncDirection, ArrayList<Long> arraySyncAutoIds)
	{
		// The ID list stays in the field and is still set for later sync calls that don't pass
		// one.
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(lSyncDirection, false, false);
	}

	@Override
	public boolean sync(long lSyncDirection, boolean bSyncRecordSet, boolean bCheckConduits)
	{
		return sync(lSyncDirection, bSyncRecordSet, bCheckConduits, false);
	}

	@Override
	public boolean sync(long lSyncDirection, boolean bSyncRecordSet, boolean bCheckConduits, boolean bIsReadAndroidData)
	{
		boolean bResult = false;
		long lTimeA = 0;
		
		// Cleared again at the end of this method.
		m_bSyncing = true;
		m_bIsReadAndroidData = bIsReadAndroidData;

		try
		{
			Log.d("ContactsSync16", "SYNC START");

			// Get the start time for the calculation at the end
		    lTimeA = System.currentTimeMillis();

			if (lSyncDirection == 1)
				Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");

			if (lSyncDirection == 0)
				Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_BOTH");

			if (lSyncDirection == -1)
				Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
			if (App.isMotoBlur(mContext))
				Log.d("ContactsSync16", "Device uses MotoBlur");

			loadSettings();
		    	
			initializeSync(true);
        	
	        // Results are reset after loadSettings() and initializeSync(), so the counters only
	        // describe this run.
	        SYNCRESULT_RESULT = false;
	        SYNCRESULT_PURGED = false;
	        
	    	SYNCRESULT_CONTACTS_ADDED_TO_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_DELETED_TO_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE = 0;

	    	SYNCRESULT_CONTACTS_READ_FROM_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	    	SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;

	    	SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;

	    	// If no categories are set to sync then we abort sync
			if (!IsAnyCategorySyncable())
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync16", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				return false;
			}

			boolean bPurge = false;
			String strPurge = App.DB.getPrefStr("purge", null);
			// Purge is on when the purge pref contains "A" in either case. A missing pref means no
			// purge.
			if (strPurge != null && (strPurge.contains("A") || strPurge.contains("a")))
				bPurge = true;
			
			// See if conduits has been set up to sync Contacts at all
			boolean bSyncRecord = true;
				
			// If it has not been set, we'll default it to all sync types
			String strConduits = App.DB.getPrefStr("conduits", "ADTM");
			
			// Contacts sync only when the conduits pref contains "A" in either case. The default
			// "ADTM" includes it.
			if (strConduits != null && (strConduits.contains("A") || strConduits.contains("a")))
				bSyncRecord = true;
			else
				bSyncRecord = false;

			// An empty conduits string turns contacts sync on rather than off.
			if (strConduits == null || strConduits.equals(""))
				bSyncRecord = true;
				
			// If conduits aren't checked then we will sync regardless of the conduits setting
			if (bCheckConduits == false)
				bSyncRecord = true;
				
			// Log some of the sync settings
			Log.d("ContactsSync16", "-- Sync Settings --");
			Log.d("ContactsSync16", "  Purging: " + bPurge);
			Log.d("ContactsSync16", "  Syncing Groups: " + isGroupSupported());

			bResult = true;

			// Check the conduits
			if (bSyncRecord == true)
			{
				// When purging, device changes are not synced to the database
				if (bPurge == true)
				{
					bResult = true;
				}
				else
				{
					// Device-to-database changes are read first, so the database already holds
					// them when syncToAndroidDB() runs. Direction 0 means both ways, -1 device to
					// PC only.
					if (m_bCancel == false && (lSyncDirection == 0 || lSyncDirection == -1))
					    bResult = syncToCLDB();
				}

				if (bResult == true)
				{
					// Direction 0 or 1 writes database changes to the device. With -1 this half is
					// skipped and still counts as success.
					if (m_bCancel == false && (lSyncDirection == 0 || lSyncDirection == 1))
					    bResult = syncToAndroidDB();
					else if (m_bCancel == false && lSyncDirection == -1)
						bResult = true;
					else if (m_bCancel == true)
						Log.d("ContactsSync16", "Skipping syncToAndroidDB() since canceling");
				}
				
				// Only set the tracker after the sync if it was successful
				if (bResult == true)
				{
					// Only reached when every step that ran succeeded.
					App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1L, false);
				}
				
				// A cancel always reports failure, even when both halves returned true. It comes
				// after the tracker pref is written, so that pref may already be set.
				if (m_bCancel)
					bResult = false;
			}

	        // Store the version of the OS
	        App.DB.setPrefLong("deviceOsVersion", App.GetSdkVersion(), false);
			
			logTimeUsed();
		}
		catch (Exception e)
		{
			Log.e("ContactsSync16", "ContactsSync16.sync()", e);
		}
			
		// Log the sync time
 		long lTimeB = System.currentTimeMillis();
		// Elapsed time is split into whole minutes and leftover seconds, so 125000 ms logs as "2
		// minutes, 5 seconds".
		Log.d("ContactsSync16", "Sync Time: " + (((lTimeB - lTimeA)/1000) / 60) + " minutes, " + (((lTimeB - lTimeA)/1000) % 60) + " seconds");

		SYNCRESULT_RESULT = bResult;
		Log.d("ContactsSync16", "SYNC END (" + bResult + ")");
		m_bSyncing = false;
		return bResult;
	}

	@Override
    public boolean deleteRecord(long lUid)
    {
		try
		{
		    Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lUid));
            mContent.delete(uri, null, null);
		}
		catch(Exception e)
		{
			Log.e("ContactsSync16", "deleteRecord(" + lUid + ")", e);
			return false;
		}
		return true;
    }

	/**
	 * Returns the number of rows the provider reports as deleted. A null strMimeType matches every
	 * row of the contact. A non-null one is compared against FIELD_KIND, not FIELD_MIMETYPE.
	 */
	private int deleteDataRows(long lUid, Uri uri, String strMimeType)
	{
		int nDeletedCount = 0;
	    Cursor cursor = null;
	    String[] whereParams = null;
		String where = this.FIELD_CONTACTID + "=?";
		ArrayList<Long> arrayRowIds = new ArrayList<Long>();

	    if (strMimeType != null)
	    {
	    	// Build the where clause to get the contact's rows of this kind
	        where = where + " AND " + this.FIELD_KIND + "=?";
	    	whereParams = new String[] { Long.toString(lUid), strMimeType };
	    }
	    else
	    {
		    // Build the where clause to get all rows for the contact
	    	whereParams = new String [] { Long.toString(lUid) };
	    }
        cursor = mContent.query(uri, new String[] { this.FIELD_ROWID }, where, whereParams, null);
		if (cursor != null)
		{
			// Row IDs are gathered and the cursor is closed before deleting, so no delete runs
			// while the query cursor is open.
			for (boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
				arrayRowIds.add(cursor.getLong(0));
		
			if (cursor != null)
				cursor.close();
		}
		
		// Now delete all the records
		for (int i = 0; i < arrayRowIds.size(); i++)
			nDeletedCount += mContent.delete(Uri.withAppendedPath(uri, Long.toString(arrayRowIds.get(i))), null, null);
			
    	return nDeletedCount;	
	}
	
	
	/**
	 * Returns 0 when no row matches or the query gives no cursor. Callers must treat 0 as "not
	 * found".
	 */
	private long findFirstDataRow(long lUid, Uri uri, String strMimeType)
	{
		long lRowUid = 0;
	    Cursor cursor = null;
	    String[] whereParams = null;
		String where = this.FIELD_CONTACTID + "=?";

	    // Both null and "" match every row of the contact, whatever its type.
	    if (strMimeType != null && (strMimeType.equals("") == false))
	    {
	    	// Build the where clause to get the contact's rows of this mime type
	    	where += "AND " + this.FIELD_MIMETYPE + "=?";
	    	whereParams = new String[] { Long.toString(lUid), strMimeType };
	    }
	    else
	    {
		    // Build the where clause to get all rows for the contact
	    	whereParams = new String [] { Long.toString(lUid) };
	    }
	    cursor = mContent.query(uri, new String[] { this.FIELD_ROWID }, where, whereParams, null);
		
		if (cursor != null && cursor.getCount() > 0)
    	{
    		cursor.moveToFirst();
    		
			lRowUid = cursor.getLong(0);
    	}

		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
    	return lRowUid;	
	}

	private void updateSyncCallback(int nProgress, int nMax, int nTotalRecords)
	{
		// The callback is optional. Progress is dropped when none is set.
		if (mSyncCallback != null)
		{
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(nProgress, nMax, nTotalRecords);
		}
	}

	@Override
	public void setSyncCallback(ContactsSync.SyncCallback callback)
	{
		mSyncCallback = callback;
	}
	
	protected boolean syncRecordToCLDB(long lUid, long lSyncMode)
	{
    	// Passes 0 as the third argument.
    	return syncRecordToCLDB(lUid, lSyncMode, 0);
	}
}
