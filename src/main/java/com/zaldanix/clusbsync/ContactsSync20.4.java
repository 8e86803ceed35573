/*
 * Writes one local contact record into the Android contacts provider by queuing
 * ContentProviderOperations on a batch that is shared across calls. First it resolves the target
 * raw contact: the given ID, a duplicate found in Android, or a new raw contact insert in an
 * account. It then reads the contact's existing data rows into a map keyed by mime type and value.
 * Each local field then either updates the matching row or inserts a new one, and rows left
 * unmatched are deleted. m_arrayOps, m_arrayOperationInfo, m_arrayPictureFiles and
 * m_arrayRecordsInBatch grow with each call until the record count reaches m_iMaxBatchSize and
 * commitAndroidChanges() runs. Group membership deletes, group creation and ringtone updates go
 * straight through the resolver instead of the batch.
 */
package com.zaldanix.clusbsync;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import com.zaldanix.clusbsync.database.ClxContacts;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * @class ContactsSync20
 * 
 * Class to sync records with the Android contacts database.
 */
@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface 
{
	/** App context. */
	private Context mContext=null;
	
	/** Content resolver. */
	private ContentResolver mContent=null;
	
	/** Group id of the system contacts group. */
	private long m_lSystemGroupContactsID=0;
	
	/** If false contacts are not added to the app's own group. */
	private boolean m_bAddDJOGroup = true;
	
	/** If false contacts are not added to the Android system group. */
	private boolean m_bAddSystemGroup = true;
	
	/** The account name of the contact being synced. */
	private String  m_sAccountName=null;
	
	/** The account type of the contact being synced. */
	private String  m_sAccountType=null;
	
	/** The default account name. */
	private String  m_sDefaultAccountName=null;
	
	/** The default account type. */
	private String  m_sDefaultAccountType=null;
	
	/** The batch update instructions to be applied to the Android database. */	
	private ArrayList<ContentProviderOperation> m_arrayOps = null;
	
	/**
	 * One entry is added for each record whose operations were queued. Its size, not the number of
	 * operations, is compared with m_iMaxBatchSize to decide when to commit, so a batch of 50
	 * records can hold many hundreds of operations.
	 */
	private ArrayList<OperationInfo> m_arrayOperationInfo = new ArrayList<OperationInfo>();
	
	/**
	 * Ties a local contact to its slice of m_arrayOps, so results of an applied batch can be
	 * matched back to the record that produced them.
	 */
	protected class OperationInfo
	{
		public long ID_CL=0;
		/**
		 * The Android ID as resolved when the record was queued. It is 0 for a raw contact being
		 * inserted, whose real ID exists only in the batch result at Index.
		 */
		public long ID_Android=0;
		/**
		 * Index into m_arrayOps of this record's first operation, captured before anything for the
		 * record was added. For a new contact that operation is the raw contact insert.
		 */
		public int  Index=-1;
	}
	
	/** Information needed to store image files to disk. */
	protected class PictureFile
	{
		public long ID_CL=0;
		/**
		 * Copied from the resolved Android ID when the picture is queued, so it is 0 for a contact
		 * inserted in the same batch.
		 */
		public long ID_Android=0;
		/**
		 * The local record's picture column as read. An entry is only queued when that value is
		 * non-empty.
		 */
		public String File=null;
	}
	
	/** Maximum number of records to be processed in a single batch. */
	protected int m_iMaxBatchSize = 50;
	
	/** Information about the picture files to write. */
	private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();
	
	/** The list of all records in the batch. */
	private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
	
	/** If set to true then map Notes to Contact Notes. */
	private boolean m_bSyncNotes = true;
	
	/** If set to true we will map birthday and anniversary. */
	private boolean m_bSyncBirthdayAnniversary = false;
	
	/** The URI of the Android contacts database. */
	private Uri CONTACT_URI=null;
	
	/** The selection used to find a contact by its ID. */
	private String  CONTACT_URI_SELECTION=null; 
	
	/** The list of fields to return when getting contacts from the URI. */
	private String[] CONTACT_URI_ACCOUNT_PROJECTION=null;
	
	/**
	 * Column names used in selections, projections and raw contact inserts. FIELD_ROWID builds the
	 * "=?" selection attached to every update and delete queued here.
	 */
	private String FIELD_ROWID=null;
	private String FIELD_ACCOUNTNAME=null;
	private String FIELD_ACCOUNTTYPE=null;
	/**
	 * Set to AGGREGATION_MODE_DISABLED on new raw contacts, but only when canSetAggregationMode()
	 * returns true.
	 */
	private String FIELD_AGGREGATION_MODE=null; 
	private String FIELD_MASTER_CONTACTID=null;
	/**
	 * For new raw contacts it goes into the insert. For existing ones it is written at once to the
	 * aggregate contact row found through FIELD_MASTER_CONTACTID.
	 */
	private String FIELD_CUSTOM_RINGTONE=null; 
	
	/** The date format to use for all event details. */
	private ClxSimpleDateFormat m_dtFmtEvent;
	
	/**
	 * These mime type strings are used three ways: as query arguments when existing rows are read,
	 * as the first part of each key in mapExistingFields, and as the MIMETYPE value of inserted
	 * rows. Keys are lowercased, so matching ignores case.
	 */
	private String MIMETYPE_NAME2;
	private String MIMETYPE_PHONE2;
	private String MIMETYPE_EMAIL2;
	private String MIMETYPE_GROUPMEMBERSHIP2;
	private String MIMETYPE_POSTALADDRESS2;
	private String MIMETYPE_ORGANIZATION2;
	private String MIMETYPE_NOTE2;
	private String MIMETYPE_IM2;
	private String MIMETYPE_WEBSITE2;
	private String MIMETYPE_NICKNAME2;
	/**
	 * Photo rows are only read for the app's own account type and never get a matching key, so
	 * each one found is queued for deletion. The picture itself goes through m_arrayPictureFiles.
	 */
	private String MIMETYPE_PHOTO2;
	/**
	 * Only used when m_bSyncBirthdayAnniversary is true, both in the existing-row query and in the
	 * birthday and anniversary rows.
	 */
	private String MIMETYPE_EVENT;
	
	/** The name of the app's own contact group. */
	protected String m_sDJOGroupName; 
	
	/***
	 * Write this specified contact to the Android contacts database.
	 * @param lAutoIdContact The ID of the contact in the local database.
	 * @param lAutoIdContactAndroid The ID of the contact in the Android database, if 0 then an add is assumed.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean syncRecordToAndroidDB(long lAutoIdContact, long lAutoIdContactAndroid) 
{
		// Checked before any shared batch state is touched, so a refused call leaves m_arrayOps
		// and every record list unchanged.
		if(hasPermissions()==false)
		{
			Log.d("ContactsSync20", "syncRecordToAndroidDB() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		
		boolean bRC = false;
		ContentResolver cr = mContent;
		int iOpIndex = 0;

		// Maps a lowercase key (mime type, tab, comparison value) to the ID of an existing data
		// row. A value of 0 means the row was reused by an update. Any ID still nonzero at the end
		// is queued for deletion.
		HashMap<String, Object> mapCurrentRecord = new HashMap<String, Object>();
		HashMap<String, Long>   mapExistingFields = new HashMap<String, Long>();
		// Passed with the row ID as argument on every update and delete, in addition to the ID
		// already appended to the data URI.
		String         sSelection = FIELD_ROWID + "=?";
		Cursor         cursor = null;
		try
		{
			// Runs on every call, before the shared operation list is created if it is still null.
			initializeSync();

			long lAutoIdAndroidContact = lAutoIdContactAndroid;
			if(m_arrayOps==null)
				m_arrayOps = new ArrayList<ContentProviderOperation>();
			
			// The map keeps the Android ID exactly as the caller passed it, not the one later
			// found by duplicate search. It is added to m_arrayRecordsInBatch even when the method
			// later returns false.
			mapCurrentRecord.put("lAutoid", 		 lAutoIdContact);
			mapCurrentRecord.put("lRawContactID", lAutoIdAndroidContact);
			m_arrayRecordsInBatch.add(mapCurrentRecord);
			
			long lTimeStart = System.currentTimeMillis();
			cursor = App.DB.getContact(lAutoIdContact);
			if(cursor!=null)
			{
				// Captured before this record queues anything. Every back reference of a new
				// contact points here, where the raw contact insert will sit. For example, it is
				// 12 when earlier records already queued 12 operations.
				iOpIndex = m_arrayOps.size();
				if(cursor.moveToFirst()==true)
				{
					long lRT = System.currentTimeMillis() - lTimeStart;
					long lWriteTimeStart = System.currentTimeMillis();
					
					Log.startTimer();
					// With no known Android ID, the first duplicate found is reused instead of
					// inserting, so syncing an unlinked record again links it rather than adding a
					// copy.
					if(lAutoIdAndroidContact==0)
					{
						// Check if the contact exists in Android. If it does then link to this record
						// and update it, otherwise we will add a new contact.
						long[] arrayIDs = findDuplicatesInAndroid(cursor);
						if(arrayIDs!=null && arrayIDs.length>0)
							lAutoIdAndroidContact = arrayIDs[0];
					}
					
					// If we have an ID, suggesting we are updating, then we will first get 
					// the existing fields so we can determine if we should insert new ones or update existing ones.
					Cursor cursorContactData = null;
					String sAccountInfo = "";
					long   lTimerDupes = 0;
					long   lTimerOldFields = 0;
					if(lAutoIdAndroidContact!=0)
					{
						String[] aselection = new String[1];
						aselection[0] = Long.toString(lAutoIdAndroidContact);
						// Columns 1, 3, 4 and, when present, 5 of CONTACT_URI_ACCOUNT_PROJECTION
						// are read below as the deleted flag, account type, account name and extra
						// account text.
						cursorContactData = cr.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, aselection, null);
						
						// If the contact can't be found by its ID then look for a duplicate instead.
						if(cursorContactData==null || cursorContactData.getCount()==0)
						{
							if(cursorContactData!=null)
							{
								cursorContactData.close();
								cursorContactData = null;
							}
							long[] arrayIDs = findDuplicatesInAndroid(cursor);
							if(arrayIDs!=null && arrayIDs.length>0)
							{
								lAutoIdAndroidContact = arrayIDs[0];
								aselection[0] = Long.toString(lAutoIdAndroidContact);
								cursorContactData = cr.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, aselection, null);
							}
						}
						
						lTimerDupes = Log.endTimer();
						Log.startTimer();
						
						if(cursorContactData!=null && cursorContactData.getCount()>0)
						{
							cursorContactData.moveToFirst();
							
							// A deleted flag of 1 resets the ID to 0, so a new raw contact is
							// inserted instead of writing into a row marked deleted. The account
							// read from that row is kept for now.
							long lDeleted = cursorContactData.getLong(1);
							m_sAccountType = cursorContactData.getString(3);
							m_sAccountName = cursorContactData.getString(4);
							// The extra account column is only read when the projection has more
							// than five entries. The resulting text is used only in the log line.
							if(CONTACT_URI_ACCOUNT_PROJECTION.length>5)
								sAccountInfo = cursorContactData.getString(5);
							else
								sAccountInfo = "";
						
							if(lDeleted==1)
								lAutoIdAndroidContact = 0;
						}
						else
						{
							sAccountInfo = "";
							lAutoIdAndroidContact = 0;
						}
						
						if(cursorContactData!=null)
							cursorContactData.close();
						
						lTimerOldFields = Log.endTimer();
					}
					else
					{
						// New contacts start from the default account. The insert path below may
						// change it through getAccount.
						m_sAccountName = this.m_sDefaultAccountName;
						m_sAccountType = this.m_sDefaultAccountType;
						sAccountInfo = "";
					}
					
					boolean bSkipAccount = false;
					// On the device types these App checks identify, an empty account type does
					// not stop the sync. Everywhere else it makes the method return.
					if(App.isNookHD() || App.isESI() || App.isBlackPhone())
						bSkipAccount = true;
					
					// No account to sync to, skip this record.
					if(((m_sAccountType==null || m_sAccountType.length()==0) && bSkipAccount==false))
					{
						// Closes the cursor and returns false before anything is queued for this
						// record. The entry already added to m_arrayRecordsInBatch stays.
						if(cursor!=null)
						{
							cursor.close();
							cursor = null;
						}
						
						Log.d("ContactsSync20", "syncRecordToAndroidDB() - Skipping, no account name/type set");
						return false;
					}
					
					long lRingtoneID = 0;
					String sRingtonePath = null;
					Log.startTimer();
					if(App.isRingtoneSupported()==true)
					{
						// A ringtone ID stored on the local record wins. A value of 0 falls back
						// to one chosen from the record's categories, and only a positive ID is
						// turned into an Android ringtone path.
						lRingtoneID   = cursor.getLong(130);
						if(lRingtoneID==0)
						{
							String sCategories = cursor.getString(127);
							lRingtoneID = App.DB.getRingtoneForCategories(sCategories);
						}
						if(lRingtoneID>0)
						{
							sRingtonePath = App.DB.getRingtoneAndroidId(lRingtoneID);
							Log.d("ContactsSync20", "Ringtone: " + sRingtonePath);
						}
					}
					
					long lTimerRingtoneDJO = Log.endTimer();
					
					Log.startTimer();
					// If we are updating then we need to clear out the old data
					if(lAutoIdAndroidContact!=0)
					{
						// Old group memberships are deleted at once through the resolver, not in
						// the batch, so they are gone before this record's queued operations run.
						// The groups steps below insert each current membership again.
						if(isGroupSupported())
						{
							String   sGroupAutoSelect = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
							String[] aselGroup = new String[2];
							aselGroup[0] = Long.toString(lAutoIdAndroidContact);
							aselGroup[1] = MIMETYPE_GROUPMEMBERSHIP2;
							cr.delete(ContactsContract.Data.CONTENT_URI, sGroupAutoSelect, aselGroup);
						}
						
						// The selection starts with the raw contact ID and eight fixed MIMETYPE
						// tests. Optional tests are appended after them, while their arguments sit
						// earlier in arrayParams. This still lines up, because every placeholder
						// after the first is a MIMETYPE test in one OR list and their order does
						// not matter.
						String   sRawSelection = Data.RAW_CONTACT_ID + "=? AND (" + Data.MIMETYPE + "=? OR " + 
									             Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=? OR " +
									             Data.MIMETYPE + "=? OR " + 
									             Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=? OR ";
							
						sRawSelection += Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?";
						ArrayList<String> arrayParams = new ArrayList<String>();
						arrayParams.add(Long.toString(lAutoIdAndroidContact));
						arrayParams.add(MIMETYPE_PHONE2);
						arrayParams.add(MIMETYPE_NAME2);
						arrayParams.add(MIMETYPE_ORGANIZATION2);
						if(m_bSyncNotes==true)
						{
							sRawSelection += " OR " + Data.MIMETYPE + "=?";
							arrayParams.add(MIMETYPE_NOTE2);
						}
						if(isGroupSupported()==true)
						{
							sRawSelection += " OR " + Data.MIMETYPE + "=?";
							arrayParams.add(MIMETYPE_GROUPMEMBERSHIP2);
						}
						if(m_bSyncBirthdayAnniversary==true)
						{
							sRawSelection += " OR " + Data.MIMETYPE + "=?";
							arrayParams.add(MIMETYPE_EVENT);
						}
						arrayParams.add(MIMETYPE_EMAIL2);
						arrayParams.add(MIMETYPE_POSTALADDRESS2);
						arrayParams.add(MIMETYPE_IM2);
						arrayParams.add(MIMETYPE_WEBSITE2);
						arrayParams.add(MIMETYPE_NICKNAME2);
						// Photo rows join the query only for the app's own account type.
						if(m_sAccountType!=null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
						{
							sRawSelection += " OR " + Data.MIMETYPE + "=?";
							arrayParams.add(MIMETYPE_PHOTO2);
						}
							
						String[] aselection = arrayParams.toArray(new String[arrayParams.size()]);
						sRawSelection += ")";
						
						// Indexes 2 to 5 of this projection are DATA1 to DATA4, which the key
						// building below reads.
						String[] aprojection = {Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4};
						cursorContactData = cr.query(ContactsContract.Data.CONTENT_URI, aprojection, sRawSelection, aselection, null);
						
						if(cursorContactData!=null)
						{
							boolean bExists = cursorContactData.moveToFirst();
							while(bExists==true)
							{
								String sMimeType = cursorContactData.getString(1);
								if(sMimeType!=null)
								{
									// Each key holds the same value the matching write step
									// compares later. For example, a phone row with DATA1 "555
									// 0100" becomes the phone mime type, a tab and "555 0100",
									// lowercased. A null value concatenates as the text "null" on
									// both sides, so null still matches null.
									if(sMimeType.equalsIgnoreCase(MIMETYPE_EMAIL2)==true)
										sMimeType += "\t" + cursorContactData.getString(2);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_NAME2)==true)
										sMimeType += "\t" + cursorContactData.getString(3) + "\t" + cursorContactData.getString(4);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2)==true)
										sMimeType += "\t" + cursorContactData.getString(2);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_NOTE2)==true)
									{
										// Notes compare only on their first 100 characters, the
										// same cut the notes step makes. A 250-character note
										// therefore matches when its first 100 characters agree.
										String sNote = cursorContactData.getString(2);
										if(sNote!=null && sNote.length()>100)
											sNote = sNote.substring(0, 100);
										sMimeType += "\t" + sNote;
									}
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_PHONE2)==true)
										sMimeType += "\t" + cursorContactData.getString(2);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2)==true)
										sMimeType += "\t" + cursorContactData.getString(5);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_IM2)==true)
										sMimeType += "\t" + cursorContactData.getString(2);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_WEBSITE2)==true)
										sMimeType += "\t" + cursorContactData.getString(2);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_NICKNAME2)==true)
										sMimeType += "\t" + cursorContactData.getString(2);
									else if(sMimeType.equalsIgnoreCase(MIMETYPE_EVENT)==true)
										sMimeType += "\t" + cursorContactData.getString(2);
								}
								
								// Mime types with no branch above, such as photo, keep the bare
								// mime type as their key. When two rows share a key, only the
								// later row's ID stays in the map.
								mapExistingFields.put(sMimeType.toLowerCase(), cursorContactData.getLong(0));
								
								bExists = cursorContactData.moveToNext();
							}
							
							cursorContactData.close();
						}
					}
					
					long lTimerClearOldRows = Log.endTimer();
					ContentProviderOperation.Builder builder = null;
					Log.startTimer();
					
					// The raw contact insert must be the first operation queued for a new contact,
					// because each of its data rows refers back to index iOpIndex.
					if(lAutoIdAndroidContact==0)
					{
						// Create the raw contact, falling back to the default account.
						String sAccountName = "";
						String sAccountType = "";
						String sCLAccountName = cursor.getString(1);
						// getAccount is given the local record's account name. If either account
						// field is then null, both revert to the defaults together.
						getAccount(sCLAccountName);
						if(m_sAccountType==null || m_sAccountName==null)
						{
							m_sAccountName = this.m_sDefaultAccountName;
							m_sAccountType = this.m_sDefaultAccountType;
						}
						if(m_sAccountName!=null && m_sAccountName.length()>0)
							sAccountName = m_sAccountName;
						if(m_sAccountType!=null && m_sAccountType.length()>0)
							sAccountType = m_sAccountType;
						
						builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
						// Account columns are set only when both name and type are non-empty.
						// Otherwise the insert carries neither.
						if(m_sAccountName!=null && m_sAccountType!=null && m_sAccountName.length()>0 && m_sAccountType.length()>0)
						{
							builder.withValue(FIELD_ACCOUNTTYPE, sAccountType); 
							builder.withValue(FIELD_ACCOUNTNAME, sAccountName);
						}
						
						if(sRingtonePath!=null && sRingtonePath.length()>0 && App.isRingtoneSupported())
							builder.withValue(FIELD_CUSTOM_RINGTONE, sRingtonePath);
						
						if(canSetAggregationMode()==true)
							builder.withValue(FIELD_AGGREGATION_MODE,ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED); 
						m_arrayOps.add(builder.build());
					}
					else
					{
						// Set the custom ringtone on the aggregate contact of this raw contact.
						if(App.isRingtoneSupported()==true)
						{
							// Get the master contact for this raw contact
							builder = null;
							String sSelect = FIELD_ROWID + "=?";
							String[] asSelect = new String[1];
							asSelect[0] = Long.toString(lAutoIdAndroidContact);
							String[] asProjection = new String[1];
							asProjection[0] = FIELD_MASTER_CONTACTID;
							// Finds the aggregate contact that owns this raw contact, because the
							// ringtone is written on the contact row rather than the raw contact.
							Cursor cursorMasterID = cr.query(ContactsContract.RawContacts.CONTENT_URI, asProjection, sSelect, asSelect, null);
							long lMasterID = 0;
							if(cursorMasterID!=null)
							{
								if(cursorMasterID.moveToFirst())
									lMasterID = cursorMasterID.getLong(0);
								cursorMasterID.close();
							}
							
							if(lMasterID>0)
							{
								sSelect = FIELD_ROWID + "=?";
								asSelect = new String[1];
								asSelect[0] = Long.toString(lMasterID);
								
								ContentValues values = new ContentValues();
								values.put(FIELD_CUSTOM_RINGTONE, sRingtonePath);
								// Applied immediately, outside the batch. sRingtonePath is written
								// even when null, so a contact without a ringtone gets a null
								// custom ringtone value.
								cr.update(ContactsContract.Contacts.CONTENT_URI, values, sSelect, asSelect);
								
								if(sRingtonePath!=null && sRingtonePath.length()>0)
									Log.d("ContactsSync20", "Setting ringtone (ContactID=" + lMasterID + "): " + sRingtonePath);
							}
							else if(sRingtonePath!=null && sRingtonePath.length()>0)
								Log.d("ContactsSync20", "Unable to find contact for ringtone");
						}
					}
					
					long lTimerAccountRingtone = Log.endTimer();
					Log.startTimer();
					
					// Add the structured name info.
					String sFirstName   = cursor.getString(13);
					String sName 		= cursor.getString(2);
					String sSalutation  = cursor.getString(50);
					String sNickName  	= cursor.getString(102);
					String sLastName    = cursor.getString(15);
					// The display name falls back in order: the name without its salutation, then
					// the nickname column, the last name and the first name. It is cleared when
					// nickname, first name and last name are all empty, and a null display name
					// means no name row is written.
					String sFileAs 		= stripSalutation(sName, sSalutation);
					if(sFileAs==null || sFileAs.length()==0)
						sFileAs = sNickName;
					if(sFileAs==null || sFileAs.length()==0)
						sFileAs = sLastName;
					if(sFileAs==null || sFileAs.length()==0)
						sFileAs = sFirstName;
					if((sNickName==null || sNickName.length()==0) && (sFirstName==null || sFirstName.length()==0) && (sLastName==null || sLastName.length()==0))
						sFileAs = null;
					
					// Strip the salutation off the first name if it begins with it
					if(sSalutation!=null && sSalutation.length()>0 && sFirstName!=null && sFirstName.length()>0 && 
					   sFirstName.toUpperCase().startsWith(sSalutation.toUpperCase())==true)
					{
						Log.d("ContactsSync20", "Stripping duplicate prefix off first name");
						// For example, salutation "Dr" and first name "Dr. Ann" give ". Ann" after
						// the cut and trim, then "Ann" once the leading dot is dropped.
						sFirstName = sFirstName.substring(sSalutation.length()).trim();
						if(sFirstName.startsWith("."))
							sFirstName = sFirstName.substring(1).trim();
					}
					
					if(sFileAs!=null && sFileAs.length()>0)
					{
						if(lAutoIdAndroidContact>0)
						{
							// The key uses the first name after salutation stripping. An existing
							// row that stores the unstripped given name does not match, so it is
							// replaced by an insert plus a delete.
							String sKey = MIMETYPE_NAME2 + "\t" + sFirstName + "\t" + sLastName;
							sKey = sKey.toLowerCase();
							Long  objID = mapExistingFields.get(sKey);
							if(objID==null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] asSelection = new String[1];
								asSelection[0] = Long.toString(objID);
								// A matched row is updated in place, and its map value is set to 0
								// so the cleanup loop at the end keeps it. Every keyed field below
								// follows this same pattern.
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
								builder.withSelection(sSelection, asSelection);
								
								mapExistingFields.put(sKey, (long)0);
							}
							builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							// When the batch is applied, the raw contact ID is filled in from the
							// result of the insert at iOpIndex.
							builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
						}
						builder.withValue(Data.MIMETYPE, 					    MIMETYPE_NAME2);
						builder.withValue(StructuredName.DISPLAY_NAME, 		    sFileAs);
						builder.withValue(StructuredName.GIVEN_NAME,   		 	sFirstName);
						builder.withValue(StructuredName.MIDDLE_NAME,   	    cursor.getString(16));
						builder.withValue(StructuredName.FAMILY_NAME,   	    sLastName);
						builder.withValue(StructuredName.PREFIX,   		    	sSalutation);
						builder.withValue(StructuredName.SUFFIX,   		    	cursor.getString(52));
						
						m_arrayOps.add(builder.build());
					}
					
					long lTimerFullContact = Log.endTimer();
					Log.startTimer();
					
					// Add the organization/department name - if it exists.
					String sDepartment = cursor.getString(78);
					String sCompanyName = cursor.getString(77);
					if((sDepartment!=null && sDepartment.length()>0) || (sCompanyName!=null && sCompanyName.length()>0))
					{
						if(lAutoIdAndroidContact>0)
						{
							// The key uses the company only, so a changed department under the
							// same company still updates the existing row.
							String sKey = MIMETYPE_ORGANIZATION2 + "\t" + sCompanyName;
							sKey = sKey.toLowerCase();
							Long  objID = mapExistingFields.get(sKey);
							if(objID==null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] asSelection = new String[1];
								asSelection[0] = Long.toString(objID);
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
								builder.withSelection(sSelection, asSelection);
								
								mapExistingFields.put(sKey, (long)0);
							}
							builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
						}
		
						// An empty or null department is written as a single space, so DATA4
						// always receives a non-empty value.
						if(sDepartment==null || sDepartment.equals("")==true)
							sDepartment = " ";
						builder.withValue(Data.MIMETYPE, 							  MIMETYPE_ORGANIZATION2);
						builder.withValue(Data.DATA4, 								  sDepartment);
						builder.withValue(Organization.COMPANY,    					  sCompanyName);
						builder.withValue(Organization.TYPE,               Organization.TYPE_WORK);
						m_arrayOps.add(builder.build());
					}
										
					long lTimerOrganization = Log.endTimer();
					Log.startTimer();
					
					// Add a link row pointing back to the app's own contact.
					if(lAutoIdAndroidContact==0 && this.m_sAccountType!=null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
					{
						// Runs only for new raw contacts in the app's own account type. It adds a
						// custom mime row, built from the package name, that holds the local
						// contact ID in DATA1 and two resource strings in DATA2 and DATA3.
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
						builder.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd." + mContext.getPackageName() + ".contact_link");
						builder.withValue(Data.DATA1, 		Long.toString(lAutoIdContact));
						builder.withValue(Data.DATA2,	 	mContext.getString(R.string.Contacts));
						builder.withValue(Data.DATA3, 		mContext.getString(R.string.view_dejaoffice_contact));
						
						m_arrayOps.add(builder.build());
					}
	
					long lTimerDJOLink = Log.endTimer();
					Log.startTimer();
					
					// Add note if you turned on notes syncing.
					if(m_bSyncNotes==true)
					{
						// With notes sync on, a note row is queued even when the local note is
						// null or empty.
						String sNotes = cursor.getString(79);
						if(lAutoIdAndroidContact>0)
						{
							String sCheckNotes = sNotes;
							if(sCheckNotes!=null && sCheckNotes.length()>100)
								sCheckNotes = sCheckNotes.substring(0, 100);
							String sKey = MIMETYPE_NOTE2 + "\t" + sCheckNotes;
							sKey = sKey.toLowerCase();
							Long  objID = mapExistingFields.get(sKey);
							if(objID==null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] asSelection = new String[1];
								asSelection[0] = Long.toString(objID);
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
								builder.withSelection(sSelection, asSelection);
								
								mapExistingFields.put(sKey, (long)0);
							}
							builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
						}
						builder.withValue(Data.MIMETYPE, MIMETYPE_NOTE2);
						builder.withValue(Note.NOTE, 	 sNotes);
						
						m_arrayOps.add(builder.build());					
					}
									
					long lTimerNotes = Log.endTimer();
					Log.startTimer();
					
					// Add the groups/categories, if any exist.
					if(isGroupSupported()==true)
					{
						// Categories come from one column, or from another column when the first
						// is empty, and are split with ";" as separator. For example, "Work;
						// Family" gives "Work" and "Family" after trimming. Each is looked up as
						// "System Group: Work" first, then as "Work", and is created only when
						// isGroupSyncable allows it.
						String sCategories = cursor.getString(127);
						if(sCategories==null || sCategories.length()==0)
							sCategories = cursor.getString(1);
						String[] asCategories = Utility.splitString(sCategories, ";");
						int iCategories = 0;
						if(asCategories!=null)
							iCategories = asCategories.length;
						for(int iIndex=0; iIndex<iCategories; iIndex++)
						{
							String   sCategory = asCategories[iIndex];
							long     lGroupID  = 0;
							
							if(sCategory!=null)
								sCategory = sCategory.trim();
								
							if(sCategory!=null && sCategory.equals("")==false)
							{
								// Look for a matching system group first
								String sCategoryCheck = "System Group: " + sCategory;
								Long objGroupID = getGroupID(sCategoryCheck);
								if(objGroupID!=null && objGroupID.longValue()!=0)
								{
									lGroupID = objGroupID;
								}
								else
								{
									// If you don't have a system category try looking for it without the system group: 
									objGroupID = getGroupID(sCategory);
									if(objGroupID!=null && objGroupID.longValue()!=0)
									{
										lGroupID = objGroupID;
									}
									else if(isGroupSyncable(sCategory)==true)
									{	
										// Not found, so add it as a regular group.
										lGroupID = addGroup(sCategory);
									}
									else
									{
										Log.d("ContactsSync20", "Ignoring group, not syncable: " + sCategory);
									}
								}
							}
							
							// Membership rows are always inserts, without key matching, because
							// old memberships were already deleted when groups are supported.
							if(lGroupID>0)
							{
								if(lAutoIdAndroidContact>0)
								{
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
								}
								else
								{
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
								}
								builder.withValue(Data.MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
								builder.withValue(GroupMembership.GROUP_ROW_ID, lGroupID);
								m_arrayOps.add(builder.build());
							}
							else
							{
								Log.d("ContactsSync20", "Invalid group id, ignoring group (" + sCategory + ")");
							}
						}
					}
					
					long lTimerGroups = Log.endTimer();
					Log.startTimer();
					
					// Add them to the system contacts group.
					if(m_lSystemGroupContactsID!=0 && (lAutoIdAndroidContact==0 || isGroupSupported()==true))
					{
						boolean bSkipSystemGroup = false;
						if(this.m_sAccountType!=null &&
						    (m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) ||
							 m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc")))
							bSkipSystemGroup = true;
						
						if((bSkipSystemGroup==false) && (m_bAddSystemGroup==true))
						{
							if(lAutoIdAndroidContact>0)
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
							}
							builder.withValue(Data.MIMETYPE,          	   MIMETYPE_GROUPMEMBERSHIP2);
							builder.withValue(GroupMembership.GROUP_ROW_ID, m_lSystemGroupContactsID);
							m_arrayOps.add(builder.build());
						}
					}
					
					long lTimerGroups2 = Log.endTimer();
					Log.startTimer();
					// The DJO group is looked up by name and created when missing. A contact joins
					// it only in the app's own account type, with m_bAddDJOGroup on, and under the
					// same new-or-groups-supported rule as above.
					if((lAutoIdAndroidContact==0 || isGroupSupported()==true) && (this.m_sAccountType!=null && m_sAccountType.equals(AccountHelper.getAccountType(getContext()))==true && m_bAddDJOGroup==true))
					{
						// Add them to the app's own group.
						long lDJOGroupID = getGroupID(m_sDJOGroupName);
						if(lDJOGroupID<=0)
							lDJOGroupID = addGroup(m_sDJOGroupName);
						if(lDJOGroupID>0)
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							if(lAutoIdAndroidContact>0)
							{
								builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
							}
							else
							{
								builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
							}
							
							builder.withValue(Data.MIMETYPE, 			MIMETYPE_GROUPMEMBERSHIP2);
							builder.withValue(GroupMembership.GROUP_ROW_ID, lDJOGroupID);
							
							m_arrayOps.add(builder.build());
							
							Log.d("ContactsSync20", "Adding contact to group: " + m_sDJOGroupName);
						}
					}
					
					long lTimerGroups3 = Log.endTimer();
					Log.startTimer();
					
					// Add the phone numbers.
					for(int iIndex=1; iIndex<=10; iIndex++)
					{
						// ClxContacts maps each of the ten slot numbers to its label and value
						// columns. The label integer goes unchanged into Phone.TYPE.
						short     shLabelCol = ClxContacts.getPhoneLabelCol(iIndex);
						short     shValueCol = ClxContacts.getPhoneValueCol(iIndex);
						int       iLabel     = cursor.getInt(shLabelCol);
						String    sValue     = cursor.getString(shValueCol);
						
						if(sValue!=null)
							sValue = sValue.trim();
						if(sValue!=null && sValue.equals("")==false)
						{
							if(lAutoIdAndroidContact>0)
							{
								// The key is the trimmed number, so an existing row matches only
								// when its stored number is identical apart from letter case.
								String sKey = MIMETYPE_PHONE2 + "\t" + sValue;
								sKey = sKey.toLowerCase();
								Long  objID = mapExistingFields.get(sKey);
								if(objID==null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] asSelection = new String[1];
									asSelection[0] = Long.toString(objID);
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
									builder.withSelection(sSelection, asSelection);
									
									mapExistingFields.put(sKey, (long)0);
								}
								builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
							}
							
							builder.withValue(Data.MIMETYPE, 	MIMETYPE_PHONE2);
							builder.withValue(Phone.NUMBER, 	sValue);
							builder.withValue(Phone.TYPE, 		iLabel);
							m_arrayOps.add(builder.build());
						}
					}
					
					long lTimerPhone = Log.endTimer();
					Log.startTimer();
					
					// Add the email addresses.
					for(int iIndex=1; iIndex<=3; iIndex++)
					{
						// Three email slots, handled like phones. The label column is read only
						// when a value is present.
						short     shLabelCol = ClxContacts.getEmailLabelCol(iIndex);
						short     shValueCol = ClxContacts.getEmailValueCol(iIndex);
						String    sValue     = cursor.getString(shValueCol);
						
						if(sValue!=null)
							sValue = sValue.trim();
						if(sValue!=null && sValue.equals("")==false)
						{
							if(lAutoIdAndroidContact>0)
							{
								String sKey = MIMETYPE_EMAIL2 + "\t" + sValue;
								sKey = sKey.toLowerCase();
								Long  objID = mapExistingFields.get(sKey);
								if(objID==null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] asSelection = new String[1];
									asSelection[0] = Long.toString(objID);
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
									builder.withSelection(sSelection, asSelection);
									
									mapExistingFields.put(sKey, (long)0);
								}
								builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
								
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
							}
							builder.withValue(Data.MIMETYPE, 			   MIMETYPE_EMAIL2);
							builder.withValue(Email.DATA,     		       sValue);
							builder.withValue(Email.TYPE,      cursor.getInt(shLabelCol));
							
							m_arrayOps.add(builder.build());
						}
					}
					
					long lTimerEmail = Log.endTimer();
					Log.startTimer();
					
					// Add any data for the addresses.
					for(int iIndex=1; iIndex<=3; iIndex++)
					{
						// An address counts as present when either its street or its free-form
						// column has text. Only the street is written, though.
						String sValue = cursor.getString(ClxContacts.getAddressStreetAddressCol(iIndex));
						if(sValue!=null)
							sValue = sValue.trim();
						if(sValue==null || sValue.length()==0)
						{
							sValue = cursor.getString(ClxContacts.getAddressFreeformAddressCol(iIndex));
							if(sValue!=null)
								sValue = sValue.trim();
						}
						if(sValue!=null && sValue.equals("")==false)
						{
							// sValue is read again as the street, so an address known only by its
							// free-form text queues a row with its other parts but no street, and
							// a key built on that street value.
							sValue = trim(cursor.getString(ClxContacts.getAddressStreetAddressCol(iIndex)));
							
							String sCity = trim(cursor.getString(ClxContacts.getAddressCityCol(iIndex)));
							String sState = trim(cursor.getString(ClxContacts.getAddressStateCol(iIndex)));
							String sZip = trim(cursor.getString(ClxContacts.getAddressZipCodeCol(iIndex)));
							String sCountry = trim(cursor.getString(ClxContacts.getAddressCountryCol(iIndex)));
							
							if(lAutoIdAndroidContact>0)
							{
								String sKey = MIMETYPE_POSTALADDRESS2 + "\t" + sValue;
								sKey = sKey.toLowerCase();
								Long  objID = mapExistingFields.get(sKey);
								if(objID==null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] asSelection = new String[1];
									asSelection[0] = Long.toString(objID);
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
									builder.withSelection(sSelection, asSelection);
									
									mapExistingFields.put(sKey, (long)0);
								}
								builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);	
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
							}
							builder.withValue(Data.MIMETYPE, 	    MIMETYPE_POSTALADDRESS2);
							// Each address part is set only when non-empty, so missing parts are
							// left off the row.
							builder.withValue(StructuredPostal.TYPE,  cursor.getInt(ClxContacts.getAddressLabelCol(iIndex)));
							
							if(sValue!=null && sValue.length()>0)
								builder.withValue(StructuredPostal.STREET,       sValue); 
							if(sCity!=null && sCity.length()>0)
								builder.withValue(StructuredPostal.CITY,         sCity);
							if(sState!=null && sState.length()>0)
								builder.withValue(StructuredPostal.REGION,       sState); 
							if(sZip!=null && sZip.length()>0)
								builder.withValue(StructuredPostal.POSTCODE,     sZip); 
							if(sCountry!=null && sCountry.length()>0)
								builder.withValue(StructuredPostal.COUNTRY,      sCountry); 
							
							m_arrayOps.add(builder.build());
						}
					}
					
					long lTimerAddress = Log.endTimer();
					Log.startTimer();
					
					// Add the IM addresses.
					for(int iIndex=1; iIndex<=3; iIndex++)
					{
						short     shValueCol = ClxContacts.getIMValueCol(iIndex);
						String    sValue     = cursor.getString(shValueCol);
						
						if(sValue!=null)
							sValue = sValue.trim();
						if(sValue!=null && sValue.equals("")==false)
						{
							int       iLabel   = cursor.getInt(ClxContacts.getIMLabelCol(iIndex));
							
							if(lAutoIdAndroidContact>0)
							{
								String sKey = MIMETYPE_IM2 + "\t" + sValue;
								sKey = sKey.toLowerCase();
								Long  objID = mapExistingFields.get(sKey);
								if(objID==null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] asSelection = new String[1];
									asSelection[0] = Long.toString(objID);
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
									builder.withSelection(sSelection, asSelection);
									
									mapExistingFields.put(sKey, (long)0);
								}
								builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
							}
							builder.withValue(Data.MIMETYPE, 	    MIMETYPE_IM2);
							builder.withValue(StructuredPostal.DATA1,  cursor.getString(ClxContacts.getIMValueCol(iIndex)));
							builder.withValue(StructuredPostal.TYPE,   iLabel);
							// The IM value goes to DATA1, its label to the TYPE column and its
							// protocol to DATA5. A label of 0 is the custom type, whose text is
							// read from the custom label column into DATA3.
							builder.withValue(StructuredPostal.DATA5,  cursor.getString(ClxContacts.getIMServiceProtocolCol(iIndex)));
							
							// A label of 0 means a custom label
							if(iLabel==0)
								builder.withValue(Data.DATA3, cursor.getString(ClxContacts.getIMCustomLabelCol(iIndex)));
							
							m_arrayOps.add(builder.build());
						}
					}
					
					long lTimerIM = Log.endTimer();
					Log.startTimer();
					
					// Add the URLs.
					for(int iIndex=1; iIndex<=3; iIndex++)
					{
						short     shValueCol = ClxContacts.getURLURLCol(iIndex);
						String    sValue     = cursor.getString(shValueCol);
						
						if(sValue!=null)
							sValue = sValue.trim();
						
						if(sValue!=null && sValue.equals("")==false)
						{
							int       iLabel     = cursor.getInt(ClxContacts.getURLLabelCol(iIndex));
							
							if(lAutoIdAndroidContact>0)
							{
								String sKey = MIMETYPE_WEBSITE2 + "\t" + sValue;
								sKey = sKey.toLowerCase();
								Long  objID = mapExistingFields.get(sKey);
								if(objID==null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] asSelection = new String[1];
									asSelection[0] = Long.toString(objID);
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
									builder.withSelection(sSelection, asSelection);
									
									mapExistingFields.put(sKey, (long)0);
								}
								builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
							}
							builder.withValue(Data.MIMETYPE, 			MIMETYPE_WEBSITE2);
							// The label goes to Website.TYPE and the URL is both the value and the
							// key. A label of 0 writes the custom label text into DATA3.
							builder.withValue(Website.TYPE,    			iLabel);
							builder.withValue(Website.URL,     			sValue);
							
							// A label of 0 means a custom label
							if(iLabel==0)
								builder.withValue(Data.DATA3, cursor.getString(ClxContacts.getURLLabelValueCol(iIndex)));
							
							m_arrayOps.add(builder.build());
						}
					}
						
					long lTimerWeb = Log.endTimer();
					Log.startTimer();
					
					// If we have the required name fields then add the nickname.
					sNickName  	= cursor.getString(19);
					// This nickname comes from a different local column than the one used for the
					// display name fallback. A row is written whenever a display name exists; a
					// missing nickname becomes "", which gives a key of the mime type plus a tab.
					if((sFileAs!=null && sFileAs.length()>0) || (sNickName!=null && sNickName.length()>0))
					{
						if(sNickName==null)
							sNickName = "";
						
						if(lAutoIdAndroidContact>0)
						{
							String sKey = MIMETYPE_NICKNAME2 + "\t" + sNickName;
							sKey = sKey.toLowerCase();
							Long  objID = mapExistingFields.get(sKey);
							if(objID==null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] asSelection = new String[1];
								asSelection[0] = Long.toString(objID);
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
								builder.withSelection(sSelection, asSelection);
								
								mapExistingFields.put(sKey, (long)0);
							}
							builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
						}
						builder.withValue(Data.MIMETYPE, 			MIMETYPE_NICKNAME2);
						builder.withValue(Nickname.NAME,            sNickName);
						builder.withValue(Nickname.TYPE,  			Nickname.TYPE_DEFAULT);
						
						m_arrayOps.add(builder.build());
					}
					
					long lTimerNickname = Log.endTimer();
					Log.startTimer();
					
					// Add the birthday.
					if(m_bSyncBirthdayAnniversary==true)
					{
						// An event row is produced only when convertBirthdayAnniversary returns a
						// date and isDateFieldSupported accepts the current account type.
						Date dtValue = ClxContacts.convertBirthdayAnniversary(cursor.getString(105));
						if(dtValue!=null)
						{
							if(isDateFieldSupported(getContext(), m_sAccountType)==true)
							{
								// The formatted date is the key, matching DATA1 of existing event
								// rows. Birthday and anniversary share this key format.
								String sValue = m_dtFmtEvent.format(dtValue);
								if(lAutoIdAndroidContact>0)
								{
									String sKey = MIMETYPE_EVENT + "\t" + sValue;
									sKey = sKey.toLowerCase();
									Long  objID = mapExistingFields.get(sKey);
									if(objID==null)
										builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									else
									{
										String[] asSelection = new String[1];
										asSelection[0] = Long.toString(objID);
										builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
										builder.withSelection(sSelection, asSelection);
										
										mapExistingFields.put(sKey, (long)0);
									}
									builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
								}
								else
								{
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
								}
								builder.withValue(Data.MIMETYPE, 			MIMETYPE_EVENT);
								builder.withValue(Event.TYPE,      			Event.TYPE_BIRTHDAY);
								// One listed account type gets the date as epoch milliseconds,
								// four others (including the app's own) get the formatted string,
								// and any other account type gets an event row with no DATA1.
								if(m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter")==true)
								{
									// This account type takes the date as milliseconds.
									builder.withValue(Data.DATA1,  dtValue.getTime());
								}
								else if(m_sAccountType.equalsIgnoreCase("com.google" )==true ||
									   (m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") ==true) ||
									   (m_sAccountType.equals("vnd.sec.contact.phone")==true) ||
									   (m_sAccountType.equals(AccountHelper.getAccountType(getContext()))==true))
									builder.withValue(Data.DATA1,  m_dtFmtEvent.format(dtValue));
								m_arrayOps.add(builder.build());
							}
						}
						
						// Add the anniversary.
						dtValue = ClxContacts.convertBirthdayAnniversary(cursor.getString(106));
						if(dtValue!=null)
						{
							if(isDateFieldSupported(getContext(), m_sAccountType)==true)
							{
								String sValue = m_dtFmtEvent.format(dtValue);
								if(lAutoIdAndroidContact>0)
								{
									String sKey = MIMETYPE_EVENT + "\t" + sValue;
									sKey = sKey.toLowerCase();
									Long  objID = mapExistingFields.get(sKey);
									if(objID==null)
										builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									else
									{
										String[] asSelection = new String[1];
										asSelection[0] = Long.toString(objID);
										builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
										builder.withSelection(sSelection, asSelection);
										
										mapExistingFields.put(sKey, (long)0);
									}
									builder.withValue(Data.RAW_CONTACT_ID, lAutoIdAndroidContact);
								}
								else
								{
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									builder.withValueBackReference(Data.RAW_CONTACT_ID, iOpIndex);
								}
								builder.withValue(Data.MIMETYPE, 			MIMETYPE_EVENT);
								builder.withValue(Event.TYPE,      			Event.TYPE_ANNIVERSARY);
								if(m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter")==true)
									builder.withValue(Data.DATA1,  dtValue.getTime());
								else if((m_sAccountType.equalsIgnoreCase("com.google" )==true) ||
									    (m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") ==true) ||
									   (m_sAccountType.equals("vnd.sec.contact.phone")==true) ||
									   (m_sAccountType.equals(AccountHelper.getAccountType(getContext()))==true))
									builder.withValue(Data.DATA1,  m_dtFmtEvent.format(dtValue));
								m_arrayOps.add(builder.build());
							}
						}
					}
					
					long lTimerBirthday = Log.endTimer();
					
					// Delete any existing fields that weren't updated above.
					Long[] arrayLongs = new Long[mapExistingFields.values().size()];
					arrayLongs = mapExistingFields.values().toArray(arrayLongs);
					for(Long objID : arrayLongs)
					{
						if(objID != 0)
						{
							Log.d("ContactsSync20", "Deleting field row " + objID);
							
							builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(objID)));
							String[] aselection = new String[1];
							aselection[0] = Long.toString(objID);
							builder.withSelection(sSelection, aselection);
							
							m_arrayOps.add(builder.build());
						}
					}
					
					bRC = false;
					if(m_arrayOps!=null)
					{
						// Store where this record's operations start, for checking the status later
						OperationInfo info = new OperationInfo();
						// This entry is recorded after all of the record's operations were queued,
						// so Index marks where they start in m_arrayOps.
						info.ID_CL = lAutoIdContact;
						info.ID_Android = lAutoIdAndroidContact;
						info.Index      = iOpIndex;
						m_arrayOperationInfo.add(info);
					}
					
					// Queue the contact picture, if any, to be written later.
					String sPicture = cursor.getString(103);
					// The picture is only queued here, keyed by both IDs, and is not part of
					// m_arrayOps.
					if(sPicture!=null && sPicture.length()>0 && m_arrayPictureFiles!=null)
					{
						PictureFile file = new PictureFile();
						file.ID_CL = lAutoIdContact;
						file.ID_Android = lAutoIdAndroidContact;
						file.File = sPicture;
						
						m_arrayPictureFiles.add(file);
					}
					
					bRC = true;
					
					// Commit the batch once it is full.
					if(m_arrayOperationInfo.size()>=m_iMaxBatchSize)
						commitAndroidChanges();
					
					// Measured after any commit above, so the write times include commit time when
					// one happened.
					long lWriteTime = System.currentTimeMillis() - lWriteTimeStart;
					
					long lRegLookupTime = 0;
					boolean bAdded = true;
					if(lAutoIdAndroidContact!=0)
						bAdded = false;
					
					long lTimeRecord = System.currentTimeMillis() - lWriteTimeStart;
					long lModified = cursor.getLong(18);
					if(bAdded==true)
						Log.d("ContactsSync20", "syncRecordToAndroidDB() added " + sFileAs + " [" + sAccountInfo + "] (RT: " + lRT + ", WT: " + lWriteTime + ", WT2: " + lTimeRecord + ", RLRRT: " + lRegLookupTime + ", UDWT: 0) (Modified " + lModified + ")");
					else
						Log.d("ContactsSync20", "syncRecordToAndroidDB() updated " + sFileAs + " [" + sAccountInfo + "] (RT: " + lRT + ", WT: " + lWriteTime + ", WT2: " + lTimeRecord + ") (Modified " + lModified + ")");
					
					// The per-phase timing breakdown is logged only when writing the record took
					// more than 2000 ms.
					if(lWriteTime>2000)
					{
						String sLog = "Write Times: FindDupes=" + lTimerDupes +
								      ", GetOldFields=" + lTimerOldFields + 
								      ", RingtoneDJO=" + lTimerRingtoneDJO +
								      ", DeleteOldRows=" + lTimerClearOldRows +
								      ", AddAccountOrRingtone=" + lTimerAccountRingtone +
								      ", NameFields=" + lTimerFullContact +
								      ", Organization=" + lTimerOrganization +
								      ", DJOLink=" + lTimerDJOLink +
								      ", Notes=" + lTimerNotes +
								      ", Groups1=" + lTimerGroups +
								      ", Groups2=" + lTimerGroups2 + 
								      ", Groups3=" + lTimerGroups3 + 
								      ", Phones=" + lTimerPhone +
								      ", Emails=" + lTimerEmail +
								      ", Addresses=" + lTimerAddress +
								      ", IM=" + lTimerIM +
								      ", Web=" + lTimerWeb +
								      ", Nickname=" + lTimerNickname +
								      ", BirthdayAnniversary=" + lTimerBirthday;
						Log.d("ContactsSync20", sLog);
					}
				}
				else
					bRC = false;
				
				cursor.close();
				cursor = null;
			}
			else
				bRC = false;
		}
		catch (Exception e) 
		{
			// Exceptions are logged, not rethrown. The return value is whatever bRC held when the
			// exception was thrown.
			Log.e("ContactsSync20", "syncRecordToAndroidDB()", e);
		}
		
		// Closes the local cursor on paths that left it open, such as an exception partway through
		// the sync.
		if(cursor!=null)
		{
			cursor.close();
			cursor = null;
		}
		
		return bRC;
	}

}
