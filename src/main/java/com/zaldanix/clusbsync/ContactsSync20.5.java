package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;

/**
 * Runs contact sync against the Android contacts provider. The SYNCRESULT_ fields hold the
 * counters of the most recent sync() call and are reset at the start of each run.
 */
@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface 
{
	private Context mContext = null;
	private ContentResolver mContent = null;
	private ContactsSync.SyncCallback mSyncCallback = null;
	private boolean m_bCancel = false;
	private String m_sDefaultAccountName = null;
	private String m_sDefaultAccountType = null;
	private ArrayList<Long> m_arraySyncAutoIds = null;
	protected boolean m_bSyncing = false;
	private boolean m_bIsReadAndroidData = false;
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

	public boolean SYNCRESULT_RESULT 										= false;
	public boolean SYNCRESULT_PURGED 										= false;
	public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE 							= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE 					= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE 					= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE 				= 0;
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE 						= false;
	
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
			// This URI can be null, so it is only logged when set.
			if (CONTACT_GROUPMEMBERSHIP_URI != null)
				logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}
	
	@Override
	public boolean sync()
	{
		return sync(0, false, false);
	}

	@Override
	public boolean sync(long lSyncMode)
	{
		return sync(lSyncMode, false, false);
	}

	@Override
	public boolean sync(long lSyncMode, ArrayList<Long> arraySyncAutoIds) {
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(lSyncMode, false, false);
	}

	@Override
	public boolean sync(long lSyncMode, boolean bIsSyncAdapter, boolean bValidateSettings)
	{
		return  sync(lSyncMode, bIsSyncAdapter, bValidateSettings, false);
	}

	// Sync directions: 1 = PC to handheld, 0 = both, -1 = handheld to PC
	@Override
	public boolean sync(long lSyncMode, boolean bIsSyncAdapter, boolean bValidateSettings, boolean isReadAndroidData)
	{
		boolean bRet = false;
		long lStartTime = 0;

		if (!hasPermissions())
		{
			Log.d("ContactsSync20", "sync() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}

		if (App.DB == null) {
			Log.d("ContactsSync20", "sync() failed, no database access");
			return false;
		}

		m_bSyncing = true;
		m_bIsReadAndroidData = isReadAndroidData;

		try 
		{
			Log.d("ContactsSync20", "SYNC START");
			
			lStartTime = System.currentTimeMillis();

			if (lSyncMode == 1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_PC_TO_HH"); 
			if (lSyncMode == 0)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_BOTH");
			if (lSyncMode == -1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");

			if (App.isMotoBlur(mContext))
				Log.d("ContactsSync20", "Device uses MotoBlur");

			loadSettings();
			initializeSync(true);
			
			// Counters are cleared before the category check, so a run with no syncable categories
			// reports zeros rather than the previous run's numbers.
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
			if (IsAnyCategorySyncable() == false)
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync20", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				Log.d("ContactsSync20", "SYNC END (false)");
				m_bSyncing = false;
				return false;
			}
			
			String sPurge = App.DB.getPrefStr("purge", null);
			boolean bPurge = false;
			// Purging is on when the purge pref contains "A" in either case. In that case the
			// device-to-CL pass is skipped.
			if ((sPurge != null) && ((sPurge.contains("A")) || (sPurge.contains("a"))))
				bPurge = true;
			// Contacts take part when the conduits pref contains "A". A missing pref defaults to
			// "ADTM", and an empty value also counts as enabled. When bValidateSettings is false,
			// contacts always sync.
			String sConduits = App.DB.getPrefStr("conduits", "ADTM");
			boolean bConduits = false;
			if ((sConduits != null) && ((sConduits.contains("A")) || (sConduits.contains("a"))))
				bConduits = true;
			if ((sConduits == null) || (sConduits.equals("")))
				bConduits = true;
			if (bValidateSettings == false)
				bConduits = true;
			
			/*
			 * Determine whether or not to read from contacts android provider
			 */
			boolean bLastTrackCheckReadDevice = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts") == 0;
			boolean bForceReadDevice = false;

			bForceReadDevice = App.DB.getPrefLong("lastSyncToAndroid") == 0;

			Log.d("ContactsSync20", "-- Sync Settings --");
			Log.d("ContactsSync20", "  Purging: " + bPurge);
			Log.d("ContactsSync20", "  Default Account Name: " + m_sDefaultAccountName);
			Log.d("ContactsSync20", "  Default Account Type: " + m_sDefaultAccountType);
			Log.d("ContactsSync20", "  Syncing Groups: " + isGroupSupported());
			Log.d("ContactsSync20", "  Reread Native: " + bLastTrackCheckReadDevice);
			Log.d("ContactsSync20", "  Reread DJO: " + bForceReadDevice);
			
			if (bConduits == true)
			{
				bRet = true;
				// Device changes are read into the CL database first. The write back to Android
				// runs only if that step returned true.
				if ((bPurge == false) && (m_bCancel == false) && ((lSyncMode == 0) || (lSyncMode == -1)))
					bRet = syncToCLDB();
	
				if (bRet == true)
				{
					if ((m_bCancel == false) && ((lSyncMode == 0) || (lSyncMode == 1)))
						bRet = syncToAndroidDB();
					else if ((m_bCancel == false) && (lSyncMode == -1))
					{}
					else if (m_bCancel == true)
						Log.d("ContactsSync20", "Skipping syncToAndroidDB() since canceling");
				}
				
				// This is only recorded after a successful run, so a failed run leaves the pref at
				// its old value.
				if (bRet == true)
					App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1, false);
				
				// Cancelling makes the result false even though the passes that finished are kept.
				if (m_bCancel == true)
					bRet = false;
			}
			else
				bRet = true;

			// Stored even when the contact conduit is off, but skipped if an exception is thrown
			// earlier.
			int nSdkVersion = App.GetSdkVersion();
			App.DB.setPrefLong("deviceOsVersion", nSdkVersion, false);			

			logTimeUsed();
		}
		catch (Exception e) 
		{
			Log.e("ContactsSync20", "ContactsSync20.sync()", e);
			bRet = false;
		}
		
		long lEndTime = System.currentTimeMillis();
		// Whole seconds, e.g. 125000 ms gives 125, logged as "2 minutes, 5 seconds".
		long lTotalTime = (lEndTime - lStartTime) / 1000;
		Log.d("ContactsSync20", "Sync Time: " + lTotalTime / 60 + " minutes, " + lTotalTime % 60 + " seconds"); 
		
		SYNCRESULT_RESULT = bRet;
		Log.d("ContactsSync20", "SYNC END (" + bRet + ")");

		m_bSyncing = false;
		return bRet;
	}
	
	//In order to delete a contact you must pass in the Contact URI and Contacts.Data.CONTACT_ID
	@Override
	public boolean deleteRecord(long lID)
	{
		boolean bRet = true;
		boolean bAlternateDeleted = false;

		if (!hasPermissions())
		{
			Log.d("ContactsSync20", "deleteRecord() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}

		try
		{
			String selection = FIELD_CONTACTID + "=?";
			String[] selectionArgs = new String[1];
			selectionArgs[0] = Long.toString(lID);

			Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lID));
			// If the delete with the contact id selection throws, the same URI is deleted again
			// with no selection.
			try
			{
				mContent.delete(uri, selection, selectionArgs);
			}
			catch (Exception eContactDelete)
			{
				Log.e("ContactsSync20", "deleteRecord(" + lID + ")", eContactDelete);
				mContent.delete(uri, null, null);
				bAlternateDeleted = true;
				Log.d("ContactsSync20", "deleteRecod() alternate delete successful");
			}
		}
		catch (Exception e)
		{
			Log.e("ContactsSync20", "deleteRecord(" + lID + ")", e);
			// False when the retry also throws. A successful retry returns without reaching this
			// catch.
			bRet = bAlternateDeleted;
		}
		
		return bRet;
	}

	// Helper function to delete all rows in a data table of a given contact id for a contact
	//which are of the passed in mime type
	private int deleteDataRows(long lID, Uri uriContentURI, String sMimeType)
	{
		String selection = FIELD_CONTACTID + "=?"; 
		selection += " AND " + FIELD_MIMETYPE + "=?";

		String[] selectionArgs = new String[2];
		selectionArgs[0] = Long.toString(lID);
		selectionArgs[1] = sMimeType;
		
		return mContent.delete(uriContentURI, selection, selectionArgs);
	}
	
	//Helper function to find the first data row id of the given data field type
	private long findFirstDataRow(long lID, Uri uriContentURI, String sMimeType)
	{
		long lRowId = 0;
		
		String selection = FIELD_CONTACTID + "=?";
		String[] selectionArgs = null;
		if (sMimeType != null && sMimeType.equals("") == false)
		{
			selection += "AND " + FIELD_MIMETYPE + "=?";
			selectionArgs = new String[2];
			// Index 1 holds the mime type and index 0 the contact id, matching the order of the
			// placeholders.
			selectionArgs[1] = sMimeType;
		}
		else
			selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(lID);
		
		Cursor c = mContent.query(uriContentURI, new String[] { FIELD_ROWID }, selection, selectionArgs, null);
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			lRowId = c.getLong(0);
		}
		
		if (c != null)
			c.close();
			
		return lRowId;
	}

	private void updateSyncCallback(int nStepCurrent, int nStepHres, int nStepVres)
	{
		if (mSyncCallback != null)
		{
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(nStepCurrent, nStepHres, nStepVres);
		}
	}

	@Override
	public void setSyncCallback(ContactsSync.SyncCallback c)
	{
		mSyncCallback = c;
	}
	
	// Syncs a single record to the CL database without a profile or originating device override
	protected boolean syncRecordToCLDB2(long syncFlags, long uid)
	{
		return syncRecordToCLDB2(syncFlags, uid, 0, null);
	}
}
