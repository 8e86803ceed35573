package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;

public class ContactsSync20 implements ContactsSyncInterface
{
	private Context               mContext                      = null;
	private ContentResolver       mContent                      = null;
	private ContactsSync.SyncCallback mSyncCallback             = null;
	private boolean               m_bCancel                     = false;
	private String m_sDefaultAccountName                   = null;
	private String m_sDefaultAccountType                   = null;
	private boolean               m_bSyncAndroidToPC            = false;
	private boolean               m_bSyncPCToAndroid            = false;
	private ArrayList<Long>       m_arraySyncAutoIds            = null;
	protected boolean m_bSyncing = false;
	private boolean               m_bIsReadAndroidData          = false;

	private Uri CONTACT_URI = null;
	private Uri CONTACT_NAME_URI = null;
	private Uri CONTACT_EMAIL_URI = null;
	private Uri CONTACT_PHONE_URI = null;
	private Uri CONTACT_ORGANIZATION_URI = null;
	private Uri CONTACT_GROUP_URI = null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
	private String FIELD_CONTACTID = null;
	private String FIELD_MIMETYPE = null;
	private String FIELD_ROWID = null;
	
	// The following are the sync results
	public		boolean						SYNCRESULT_RESULT;
	public		boolean						SYNCRESULT_PURGED;
	public		int							SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
	public		int							SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
	public		int							SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
	public		int							SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
	public		int							SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
	public		int							SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
	public		int							SYNCRESULT_CONTACTS_READ_FROM_DEVICE;
	public		int							SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE;
	public		int							SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
	public		int							SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
	public		int							SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
	public		int							SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
	public		int							SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
	public		int							SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;	
	public		boolean						SYNCRESULT_NO_CATEGORIES_SYNCABLE;

	private void logUris()
	{
		if(Log.isEnabled() == false)
			return;
		
		logUri(CONTACT_URI);
		logUri(CONTACT_NAME_URI);
		logUri(CONTACT_ORGANIZATION_URI);
		logUri(CONTACT_PHONE_URI);
		logUri(CONTACT_EMAIL_URI);
		logUri(CONTACT_GROUP_URI);
		// Only the group membership URI is null-checked before logging.
		if(CONTACT_GROUPMEMBERSHIP_URI != null)
			logUri(CONTACT_GROUPMEMBERSHIP_URI);
	}

		@Override
		public boolean sync()
		{
			// Direction 0 means both ways.
			return sync(0, false, false);
		}
		
		@Override
		public boolean sync(long lSyncDirection)
		{
			return sync(lSyncDirection, false, false);
		}
		
		@Override
		public boolean sync(long lSyncDirection, ArrayList<Long> arraySyncAutoIds)
		{
			// The list is kept in the field, not passed down. The other overloads do not reset it,
			// so later calls still see it.
			m_arraySyncAutoIds = arraySyncAutoIds;
			
			return sync(lSyncDirection, false, false);
		}
	
		@Override
		public boolean sync(long lSyncDirection, boolean bFullSync, boolean bUseConduits)
		{
			return sync(lSyncDirection, bFullSync, bUseConduits, false);
		}
	
		/**
		 * Start the sync process
		 * @param lSyncDirection The direction of the sync
		 * <br><br>
		 * 1 (SYNC_DIRECTION_PC_TO_HH) = Syncing from the PC to the handheld
		 * <br><br>
		 * 0 (SYNC_DIRECTION_BOTH) = Synchronize records between the PC and the handheld
		 * <br><br>
		 * -1 (SYNC_DIRECTION_HH_TO_PC) = Syncing from the handheld to the PC
		 * <br><br>
		 * @param bFullSync Not used here
		 * @param bUseConduits Sync using the user's conduits (true) or always sync contacts (false)
		 * @param bIsReadAndroidData This is a Read Android operation
		 * @return true if the sync succeeded
		 */
	@Override
	public boolean sync(long lSyncDirection, boolean bFullSync, boolean bUseConduits, boolean bIsReadAndroidData)
	{
		boolean bResult = true;
		long lTimeStarted = 0;
		boolean bPurgeDb = false;
		boolean bDbBasedConduits = false;
		boolean bReread = false;
		boolean bReread_DjoBased = false;
		
		// These early returns come before the results are reset, so the SYNCRESULT fields keep the
		// values from the previous run.
		if(hasPermissions() == false)
		{
			Log.d("ContactsSync20", "sync() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		
		if(App.DB == null)
		{
			Log.d("ContactsSync20", "sync() failed, no database access");
			return false;
		}
		
		m_bSyncing = true;
		m_bIsReadAndroidData = bIsReadAndroidData;
		
		try
		{
			Log.d("ContactsSync20", "SYNC START");
			lTimeStarted = System.currentTimeMillis();
			
			if(lSyncDirection == 1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
			
			if(lSyncDirection == 0)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_BOTH");
			
			if(lSyncDirection == -1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
		    if(App.isMotoBlur(mContext))
		    	Log.d("ContactsSync20", "Device uses MotoBlur");
			
			loadSettings();
			initializeSync(true);
   
			// Reset the sync results
			SYNCRESULT_RESULT                               = false;
			SYNCRESULT_PURGED                               = false;
			SYNCRESULT_CONTACTS_ADDED_TO_DEVICE             = 0;
			SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE           = 0;
			SYNCRESULT_CONTACTS_DELETED_TO_DEVICE           = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE      = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE    = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE    = 0;
			
			SYNCRESULT_CONTACTS_READ_FROM_DEVICE            = 0;
			SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE     = 0;
			SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE         = 0;
			SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE         = 0;
			SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE           = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE  = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE  = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE    = 0;
			
			SYNCRESULT_NO_CATEGORIES_SYNCABLE               = false;
			
			// If none of the categories are syncable, then we exit here
			if(!IsAnyCategorySyncable())
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync20", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				// SYNCRESULT_RESULT was reset to false above, so callers see false together with
				// SYNCRESULT_NO_CATEGORIES_SYNCABLE.
				return false;
			}
			
			// Determine if we should do a purge based upon the conduit option
			String sPurge = App.DB.getPrefStr("purge", null);
			// The purge flag matches an "A" anywhere in the pref, in either case.
			if(sPurge != null && (sPurge.contains("A") || sPurge.contains("a")))
				bPurgeDb = true;
			
			// Determine if we are database conduits
			String sConduits = App.DB.getPrefStr("conduits", "ADTM"); // Default is to have ALL conduits enabled
			// The default "ADTM" contains "A", so conduits are database based when the pref is
			// unset.
			if(sConduits != null && (sConduits.contains("A") || sConduits.contains("a")))
				bDbBasedConduits = true;

			// An empty conduit string is also treated as database based.
			if(sConduits == null || sConduits.equals(""))
				bDbBasedConduits = true;
			
			// Always specify database based conduits
			if(!bUseConduits)
				bDbBasedConduits = true;

			bReread = false;
			if(App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts") == 0)
				bReread = true;

			bReread_DjoBased = false;
			if(App.DB.getPrefLong("lastSyncToAndroid") == 0)
				bReread_DjoBased = true;

			Log.d("ContactsSync20", "-- Sync Settings --");
			Log.d("ContactsSync20", "  Purging: " + bPurgeDb);
			Log.d("ContactsSync20", "  Default Account Name: " + m_sDefaultAccountName);
			Log.d("ContactsSync20", "  Default Account Type: " + m_sDefaultAccountType);
			Log.d("ContactsSync20", "  Syncing Groups: " + isGroupSupported());
			Log.d("ContactsSync20", "  Reread Native: " + bReread);
			Log.d("ContactsSync20", "  Reread DJO: " + bReread_DjoBased);
			
			// Translate SYNC_DIRECTION_BOTH to SYNC_DIRECTION_HH_TO_PC if sync PC to android is disabled
			if(m_bSyncPCToAndroid == false && lSyncDirection == 0)
				lSyncDirection = -1;
			
			// Stop from the CLDB to Android if sync android to PC is disabled. Translate SYNC_DIRECTION_BOTH to SYNC_DIRECTION_PC_TO_HH
			if(m_bSyncAndroidToPC == false && lSyncDirection == 0)
				lSyncDirection = 1;
			
			// Errors from here on are logged but leave the result as it was
			try
			{
				// By this point, direction 0 has been narrowed to -1 or 1 by the settings. When
				// the conduits are not database based, no records move and bResult stays true.
				if(bDbBasedConduits)
				{
					// A purge skips reading device contacts into the CLDB. With a purge and
					// direction -1, neither step runs and the result stays true.
					if(!bPurgeDb && !m_bCancel && (lSyncDirection == 0 || lSyncDirection == -1))
						bResult = syncToCLDB();
					else
						bResult = true;

					if(bResult)
					{
						// Direction -1 has already been pushed to the CLDB, so there is nothing
						// left to do here. On a cancel, bResult keeps the value from the first
						// step.
						if(!m_bCancel && (lSyncDirection == 0 || lSyncDirection == 1))
							bResult = syncToAndroidDB();
						else if(!m_bCancel && lSyncDirection == -1)
							bResult = true;
						else if(m_bCancel)
							Log.d("ContactsSync20", "Skipping syncToAndroidDB() since canceling");
					}
					
					// If the sync was successful, then set the pre track time
					if(bResult)
					{
						App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1, false);
						App.DB.setPrefBool("nativeRereadContacts", false);
					}
						
					// A cancel overrides any earlier success, after the prefs above have already
					// been written.
					if(m_bCancel == true)
						bResult = false;
				}

				// This runs whether or not the conduits are database based, and also after a
				// failed sync.
				int iDeviceVersion = App.GetSdkVersion();
				App.DB.setPrefLong("deviceOsVersion", iDeviceVersion, false);
				
				logTimeUsed();
			}
			catch(Exception e)
			{
				// The inner catch leaves bResult at its last value, so a throw after a successful
				// step can still report true.
				Log.e("ContactsSync20", "ContactsSync20.sync()", e);
			}
		}
		catch(Exception e)
		{
			bResult = false;
			Log.e("ContactsSync20", "ContactsSync20.sync()", e);
		}

		// Whole seconds, split for the log. For example, 125 s is logged as "2 minutes, 5
		// seconds".
		long lTimeUsed = ((System.currentTimeMillis() - lTimeStarted) / 1000);
		Log.d("ContactsSync20", "Sync Time: " + lTimeUsed/60 + " minutes, " + lTimeUsed%60 + " seconds");
		
		SYNCRESULT_RESULT = bResult;
		
		Log.d("ContactsSync20", "SYNC END (" + bResult + ")");

		m_bSyncing = false;
		return bResult;
	}

	/**
	 * Remove a specific record by the Android contact ID
	 * @param lID The Android contact ID
	 * @return false if the delete failed
	 */
	@Override
	public boolean deleteRecord(long lID)
	{
		boolean bResult = true;
		
		if(hasPermissions() == false)
		{
			Log.d("ContactsSync20", "deleteRecord() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		
		try
		{
			String sWhere = FIELD_CONTACTID + "=?";
			String[] arraySelectionArgs = { Long.toString(lID) };
			// The delete uses the contact URI with the ID appended and also filters on the contact
			// ID.
			Uri uriContact = Uri.withAppendedPath(CONTACT_URI, Long.toString(lID));

			try
			{
				// The row count is not checked, so deleting a missing contact still returns true.
				mContent.delete(uriContact, sWhere, arraySelectionArgs);
			}
			catch(Exception e)
			{
				Log.e("ContactsSync20", "deleteRecord(" + lID + ")", e);
				// If the filtered delete throws, the delete is retried without a selection. A
				// second throw is caught below and returns false.
				mContent.delete(uriContact, null, null);
				Log.d("ContactsSync20", "deleteRecord() alternate delete successful");
			}
		}
		catch(Exception e)
		{
			bResult = false;
			Log.e("ContactsSync20", "deleteRecord(" + lID + ")", e);
		}

		return bResult;
	}

	private int deleteDataRows(long lAndroidContactID, Uri uri, String sMimeType)
	{
		int iDeleted = 0;
		String sWhere = FIELD_CONTACTID + "=?";
		sWhere += " AND " + FIELD_MIMETYPE + "=?";
		String[] arraySelectionArgs = { Long.toString(lAndroidContactID), sMimeType };

		// This returns the number of rows deleted. Provider exceptions propagate to the caller.
		iDeleted = mContent.delete(uri, sWhere, arraySelectionArgs);
		return iDeleted;
	}
	
	private long findFirstDataRow(long lAndroidContactID, Uri uri, String sMimeType)
	{
		long lDataID = 0;
		
		String sWhere = FIELD_CONTACTID + "=?";
		String[] arraySelectionArgs;

		// A null or empty MIME type matches every data row of the contact.
		if(sMimeType != null && sMimeType.equals("") == false)
		{
			sWhere += "AND " + FIELD_MIMETYPE + "=?";
			arraySelectionArgs = new String[2];
			arraySelectionArgs[1] = sMimeType;
		}
		else
			arraySelectionArgs = new String[1];
		
		// The contact ID always binds to the first placeholder, and the MIME type, when present,
		// binds to the second.
		arraySelectionArgs[0] = Long.toString(lAndroidContactID);
		
		String sColumns[] = {FIELD_ROWID};
		Cursor cursor = mContent.query(uri, 
								sColumns,
								sWhere,
								arraySelectionArgs, 
								null);
		// This returns 0 when the cursor is null or empty. No sort order is given, so "first" is
		// the provider's default order.
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			lDataID = cursor.getLong(0);
		}
		
		if(cursor != null)
			cursor.close();
		
		return lDataID;
	}	

	private void updateSyncCallback(int iRecordsLeft, int iCurrentRecord, int iFailedRecords)
	{
		// Status is forwarded only when a callback has been set.
		if(mSyncCallback != null)
		{
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(iRecordsLeft, iCurrentRecord, iFailedRecords);
		}
	}

	/**
	 * Set the callback for updating the UI
	 * @param syncCallback
	 */
	@Override
	public void setSyncCallback(ContactsSync.SyncCallback syncCallback)
	{
		mSyncCallback = syncCallback;
	}

////////////////////////////////////// SYNCING TO CLDB DATABASE FILE //////////////////////////////////////

	protected boolean syncRecordToCLDB2(long lAndroidID_Contact, long lAndroidID_RawContact)
	{
		return syncRecordToCLDB2(lAndroidID_Contact, lAndroidID_RawContact, 0, null);
	}
}
