package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Hashtable;

public class ContactsSync16 implements ContactsSyncInterface
{
	private ContentResolver 		mContent 						= null;
	private Hashtable<Long, Boolean>m_hashSyncedRecords				= null;		// Hashtable of the ids of all records synced in this sync
	private long					m_lHighestContactID				= 0;		// The highest Android contact ID synced so far
	private Hashtable<String, Long>	m_hashGroupNameToId				= null;		// Map that maps a group name to an ID of the group in Android Address book
	private boolean					m_bSkipMyContacts				= false;	// When we try to add a contact to the MyContacts group and it fails, skip that feature from now on

	private Uri						CONTACT_URI                     = null;
	private Uri						CONTACT_ORGANIZATION_URI		= null;
	private Uri						CONTACT_UPDATE_NAME_URI			= null;
	private Uri						CONTACT_UPDATE_EMAIL_URI		= null;
	private Uri						CONTACT_UPDATE_PHONE_URI		= null;
	private Uri						CONTACT_UPDATE_ORGANIZATION_URI	= null;
	private Uri						CONTACT_UPDATE_GROUPMEMBERSHIP_URI=null;
	private Uri						CONTACT_UPDATE_ADDRESS_URI		= null;
	private Uri						CONTACT_UPDATE_IM_URI			= null;
	
	private String					CONTACT_URI_SELECTION			= null;
	private String[]                CONTACT_URI_FIND_PROJECTION     = null;
	private String[]                CONTACT_URI_VERSION_PROJECT     = null;
	
	private String[]				FIELDS_NAME						= null;
	private String[]				FIELDS_EMAIL					= null;
	private String[]				FIELDS_PHONE					= null;	
	private String[]				FIELDS_GROUPMEMBERSHIP			= null;
	private String[]				FIELDS_ADDRESS					= null;
	private String[]				FIELDS_ORGANIZATION				= null;
	private String[]				FIELDS_NOTES					= null;
	private String[]				FIELDS_IM						= null;
	
	private String					FIELD_CONTACTID					= null;
	private String					FIELD_MIMETYPE					= null;
	private String					FIELD_KIND						= null;
	private String					FIELD_ROWID						= null;

	private int                     KIND_EMAIL                      = 0;
	private int                     KIND_IM                         = 0;
	private int                     KIND_POSTAL                     = 0;
	private String					MIMETYPE_PHONE2;
	private String					MIMETYPE_EMAIL2;
	private String					MIMETYPE_GROUPMEMBERSHIP2;
	
	private long					m_lTotalReadTime				= 0;
	private long					m_lTotalWriteTime				= 0;		
	
	/**
	 * Writes one CLX contact into the Android address book and returns true only when every step
	 * finishes and the CLX record has been linked to the Android id. It returns false when the CLX
	 * record is not found exactly once, when creating the base record fails, or when any exception
	 * is thrown, which is logged. A non-zero lAndroidContactIdToSync is reused only if that
	 * contact still exists; otherwise a new contact is created.
	 */
	@Override
	public boolean syncRecordToAndroidDB(long clxContactId, long lAndroidContactIdToSync)
	{
		Cursor cursorContact = null;
		boolean bReturn = false;
		Cursor cursorContactId = null;
		Cursor crcCursor = null;
		
		try
		{
			long lAndroidContactId = 0;
			ArrayList<ContentValues> arrayBulkInserts = new ArrayList<ContentValues>();
			ArrayList<Long> arrayBulkInsertsCLXContactId = new ArrayList<Long>(); 

			// Called before any URI or field below is used, because they all start out null.
			initializeSync();
			
			long lRead = System.currentTimeMillis();
			cursorContact = App.DB.getContact(clxContactId);
			lRead = System.currentTimeMillis()-lRead;
			
			// If we could not find a contact record for the clx conact id, do nothing.
			if(cursorContact == null || cursorContact.getCount() != 1) 
				return bReturn;
			
			cursorContact.moveToFirst();
			
			ContentValues values = new ContentValues();
			long lWrite = System.currentTimeMillis();
			String[] sArguments = null;
		
			// Use the android contact ID we were passed if it still exists.
			if(lAndroidContactIdToSync!=0)
			{
				String sContactId 	= Long.toString(lAndroidContactIdToSync);
				String sSelection 	= CONTACT_URI_SELECTION;
				sArguments = new String[]{sContactId};
				cursorContactId = mContent.query(CONTACT_URI, CONTACT_URI_FIND_PROJECTION, sSelection, sArguments, null);
				
				if(cursorContactId == null || cursorContactId.getCount() <= 0)
				{
					lAndroidContactIdToSync = 0; // The android contact ID we we're given does not exist, continue and insert the record as new
					// Cleared so the CRC query further down builds its arguments from the new
					// contact's id, not from the id that no longer exists.
					sArguments = null;
				}
			
				if(cursorContactId != null)
				{
					// Nulled after closing so the finally block does not close this cursor a
					// second time.
					cursorContactId.close();
					cursorContactId = null;
				}
			}
				
			Uri uri = null;
			boolean bCreatedNew = false;
			
			// We did not find an android contact with the ID we were passed or we were not passed an ID. Create a basic contact and we will populate it next
			if(lAndroidContactIdToSync == 0) 
			{
				bCreatedNew = true;
				
				// Insert the name
				String sName = stripSalutation(cursorContact.getString(102), cursorContact.getString(50));
				values.put(FIELDS_NAME[0], sName);

				// Create a base record for the contact
				uri = mContent.insert(CONTACT_URI, values);	
			}
			
			// A null uri is expected when an existing contact is being updated; it is a failure
			// only when an insert was attempted.
			if(uri==null && lAndroidContactIdToSync == 0)
			{
				Log.d("ContactsSync16", "WARNING!! Failed to create base record for new contact");
				return bReturn;
			}
			
			String lastPath = null;
			
			if(uri!=null)
				lastPath = uri.getLastPathSegment();
			
			// A new contact's id is the last path segment of the inserted URI; for an existing
			// contact uri stays null and the verified id is used.
			if(lastPath!=null)
				lAndroidContactId = Integer.parseInt(lastPath);
			else
				lAndroidContactId = lAndroidContactIdToSync;
	
			// Add to MyContacts group
			if(!m_bSkipMyContacts)
			{
				// Any exception here turns the feature off for the rest of this object's life, so
				// later records do not retry a call that already failed.
				try
				{
					Contacts.People.addToMyContactsGroup(mContent, lAndroidContactId);
				}
				catch (Exception e)
				{ 
					Log.d("ContactsSync16", "Failed to add to MyContacts group, skipping from now on"); 
					m_bSkipMyContacts = true;
				}
			}

			// Add group membership
			if(isGroupSupported())
			{
                // Column 127 is preferred, and column 1 is used when it is null or empty. Each
                // piece is trimmed, and blank pieces are skipped.
                String sGroups = cursorContact.getString(127);
                if(sGroups == null || sGroups.length()==0)
                    sGroups = cursorContact.getString(1);

				String[] sGroupStrings = Utility.splitString(sGroups, ";");

                int nCount = sGroupStrings!=null ? sGroupStrings.length : 0;
                for(int i=0; i<nCount; i++)
                {
                    String sGroup = sGroupStrings[i];

                    if(sGroup!=null)
                        sGroup = sGroup.trim();

                    if(sGroup==null || sGroup.equals(""))
                        continue;

					Long lId = m_hashGroupNameToId.get(sGroup);
					
					long lSyncedCategoryId = 0;
					// Use the known group id; otherwise add the group if it is one we sync with.
					if(lId != null)
						lSyncedCategoryId=lId;
					else if(isGroupSyncable(sGroup))
						lSyncedCategoryId = addGroup(sGroup);

					// An id of zero means the group is neither known nor syncable, or it could not
					// be added, so no membership row is written.
					if(lSyncedCategoryId > 0)
					{
						values.clear();
						values.put(FIELDS_GROUPMEMBERSHIP[0], lAndroidContactId);
						values.put(FIELDS_GROUPMEMBERSHIP[1], lSyncedCategoryId);
						
                        if(App.useContact20())
                            values.put(FIELD_MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
						
                        mContent.insert(CONTACT_UPDATE_GROUPMEMBERSHIP_URI, values);
					}	
                }
			}

			// Update contact name information records
			String sNotes 	    = cursorContact.getString(79);
			String sRecordName  = cursorContact.getString(102);
			values.clear();
			String sName = stripSalutation(cursorContact.getString(102), cursorContact.getString(50));
			values.put(FIELDS_NAME[0], sName);
			// && binds tighter than ||, so a new contact gets notes only when they are non-empty.
			// An existing contact always has notes written, even null or empty, which clears notes
			// that were removed in CLX.
			if(sNotes != null && sNotes.equals("")==false || bCreatedNew==false) // Existing contacts always get their notes overwritten
				values.put(FIELDS_NOTES[0], sNotes);
			
			if(mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_NAME_URI, Long.toString(lAndroidContactId)), values, null, null) <= 0)
				Log.d("ContactsSync16", "WARNING!! Failed to set name section of contact");

			// Phones, e-mails, addresses and IMs are replaced, not merged. For an existing contact
			// the old rows of that kind are deleted first, then every non-blank CLX value is
			// inserted again, so a value removed in CLX also disappears from Android.
			arrayBulkInserts.clear();
			
            // If the contact was just created then we don't need to go looking for existing rows and deleting them.
            if(bCreatedNew==false)
			    deleteDataRows(lAndroidContactId, CONTACT_UPDATE_PHONE_URI, null);
			
			// Insert phones
			for(int i=1; i<=10; i++)
			{
				short sLabelCol = ClxContacts.Fields.getPhoneLabelCol(i);
				short sNumberCol = ClxContacts.Fields.getPhoneValueCol(i);
				int lPhoneType = cursorContact.getInt(sLabelCol);
		
				String sPhoneNumber = cursorContact.getString(sNumberCol);

				if(sPhoneNumber != null)
					sPhoneNumber = sPhoneNumber.trim();
				
				if(sPhoneNumber==null || sPhoneNumber.equals(""))
					continue;
					
				values.clear();

				if(lPhoneType == 14 && ContactsSync.hasPushToTalk() && sPhoneNumber.startsWith("0*0*"))
					continue;

				// Labels above 7 are stored as 7, for example 9 becomes 7.
				if(lPhoneType > 7)
					lPhoneType = 7;
				
				values.put(FIELD_CONTACTID, lAndroidContactId);
				
                if(App.useContact20())
                    values.put(FIELD_MIMETYPE, MIMETYPE_PHONE2);			

				values.put(FIELDS_PHONE[0], sPhoneNumber);
				values.put(FIELDS_PHONE[1], lPhoneType);
				arrayBulkInserts.add(values);
				// A fresh ContentValues is needed after each add because the list keeps the
				// reference; clearing and reusing one object would make every queued row the same
				// last value.
				values = new ContentValues();
			}
			
			if(arrayBulkInserts.size() > 0)
                mContent.bulkInsert(CONTACT_UPDATE_PHONE_URI, arrayBulkInserts.toArray(new ContentValues[arrayBulkInserts.size()]));
			
			arrayBulkInserts.clear();
			
            // If the contact was just created then we don't need to go looking for existing rows and deleting them.
            if(bCreatedNew==false)
			    deleteDataRows(lAndroidContactId, CONTACT_UPDATE_EMAIL_URI, Integer.toString(KIND_EMAIL));
			
			// Insert e-mails
			for(int i=1; i<=3; i++)
			{
				short sLabelCol = ClxContacts.Fields.getEmailLabelCol(i);
				short sValueCol = ClxContacts.Fields.getEmailValueCol(i);
				String sEmail = cursorContact.getString(sValueCol);
				
				if(sEmail != null)
					sEmail = sEmail.trim();				
				
				if(sEmail==null || sEmail.equals(""))
					continue;
				
				values.clear();
				
				values.put(FIELD_CONTACTID, lAndroidContactId);
			
                if(App.useContact20())
                    values.put(FIELD_MIMETYPE, MIMETYPE_EMAIL2);
				else
                    values.put(FIELD_KIND, KIND_EMAIL);
				
				values.put(FIELDS_EMAIL[0], sEmail);
				values.put(FIELDS_EMAIL[1], cursorContact.getInt(sLabelCol));
								
				arrayBulkInserts.add(values);
				values = new ContentValues();
			}
			
			if(arrayBulkInserts.size() > 0)
                mContent.bulkInsert(CONTACT_UPDATE_EMAIL_URI, arrayBulkInserts.toArray(new ContentValues[arrayBulkInserts.size()]));
				
			arrayBulkInserts.clear();

            // If the contact was just created then we don't need to go looking for existing rows and deleting them.
            if(bCreatedNew==false)
			    deleteDataRows(lAndroidContactId, CONTACT_UPDATE_ADDRESS_URI, Integer.toString(KIND_POSTAL));
			
			// Insert addresses
			for(int i=1; i<=3; i++)
			{
                String sAddress = cursorContact.getString(ClxContacts.Fields.getAddressStreetAddressCol(i));

				if(sAddress != null)
					sAddress = sAddress.trim();
				
				if(sAddress==null || sAddress.equals(""))
					continue;
				
				values.clear();

				values.put(FIELD_CONTACTID, lAndroidContactId);
				values.put(FIELD_KIND, KIND_POSTAL);
				
				// FREE FORM ADDRESS
				values.put(FIELDS_ADDRESS[0], trim(cursorContact.getString(ClxContacts.Fields.getAddressFreeformAddressCol(i))));
				values.put(FIELDS_ADDRESS[1], cursorContact.getInt(ClxContacts.Fields.getAddressLabelCol(i)));

				arrayBulkInserts.add(values);
				values = new ContentValues();
			}

			if(arrayBulkInserts.size() > 0)
                mContent.bulkInsert(CONTACT_UPDATE_EMAIL_URI, arrayBulkInserts.toArray(new ContentValues[arrayBulkInserts.size()]));
			
			// Update the existing organization row if there is one, otherwise insert it.
			long lOrgRowID = findFirstDataRow(lAndroidContactId, CONTACT_ORGANIZATION_URI, null);
			String sJobTitle = cursorContact.getString(78);
			String sCompany = cursorContact.getString(77);

			if((sJobTitle != null && !sJobTitle.equals("")) || (sCompany != null && !sCompany.equals("")))
			{
				values.clear();
					
				values.put(FIELD_CONTACTID, lAndroidContactId);
				
				values.put(FIELDS_ORGANIZATION[0], sCompany);
				values.put(FIELDS_ORGANIZATION[2], sJobTitle);
				values.put(FIELDS_ORGANIZATION[1], Contacts.OrganizationColumns.TYPE_WORK);
								
				// An existing row is updated in place by its row id, so the contact keeps a single
				// organization row.
				if(lOrgRowID!=0)
				{
					String sOrgRowSelection = FIELD_ROWID + "=?";
					String[] sOrgRowId = {Long.toString(lOrgRowID)};
					Uri uriOrg = Uri.withAppendedPath(CONTACT_UPDATE_ORGANIZATION_URI, Long.toString(lAndroidContactId)); 
					mContent.update(uriOrg, values, sOrgRowSelection, sOrgRowId);
				}
				else
					mContent.insert(CONTACT_UPDATE_ORGANIZATION_URI, values);
			}
			else 
				deleteDataRows(lAndroidContactId, CONTACT_ORGANIZATION_URI, null);
			
			arrayBulkInserts.clear();

            // If the contact was just created then we don't need to go looking for existing rows and deleting them.
            if(bCreatedNew==false)
			    deleteDataRows(lAndroidContactId, CONTACT_UPDATE_IM_URI, Integer.toString(KIND_IM));
	
			values.clear();

			// Insert IMs
			for(int i=1; i<=3; i++)
			{
				String sIMHandle = cursorContact.getString(ClxContacts.Fields.getIMValueCol(i));
				
				if(sIMHandle != null)
					sIMHandle = sIMHandle.trim();				
				
				if(sIMHandle==null || sIMHandle.equals(""))
					continue;
				
				short sLabelCol = ClxContacts.Fields.getIMLabelCol(i);
				int iServiceProtocol = cursorContact.getInt(ClxContacts.Fields.getIMServiceProtocolCol(i));
				
				values.clear();
				values.put(FIELD_CONTACTID, lAndroidContactId);
				values.put(FIELD_KIND, KIND_IM);
				
				// IM handle
				values.put(FIELDS_IM[0], cursorContact.getString(ClxContacts.Fields.getIMValueCol(i)));
				values.put(FIELDS_IM[1], cursorContact.getInt(sLabelCol));
				// Negative protocols are stored as 0, so -1 gives "pre:0" and 3 gives "pre:3".
				if(iServiceProtocol < 0)
					iServiceProtocol = 0;
				values.put(FIELDS_IM[2], "pre:"+iServiceProtocol);

				arrayBulkInserts.add(values);
				values = new ContentValues();
			}			
			
			
			if(arrayBulkInserts.size() > 0)
                mContent.bulkInsert(CONTACT_UPDATE_IM_URI, arrayBulkInserts.toArray(new ContentValues[arrayBulkInserts.size()]));

			arrayBulkInserts.clear();
						
			// Add thumbnail if appropriate
			putContactPhoto(lAndroidContactId, cursorContact.getString(103));

			// Get some information we will save to the CLXSync table.
			long lCRC = 0;

            // Without Contacts 2.0 the value comes from the CLX record. With 2.0 it is column 1 of
            // the Android contact's version projection, and it stays 0 when the query returns null
            // or no row.
            if(App.useContact20()==false)
            {
                lCRC = App.DB.calculateContactCRC(clxContactId);
            }
            else
            {
                // sArguments still holds the verified existing id here. For a newly created
                // contact it was left null or cleared, so the new id is used instead.
                String[] sSelectionArgs = sArguments;
                if(sSelectionArgs == null)
                    sSelectionArgs = new String[]{Long.toString(lAndroidContactId)};

                crcCursor = mContent.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, CONTACT_URI_SELECTION, sSelectionArgs, null); 

                if(crcCursor == null)
                {
                    lCRC = 0;
                }
                else
                {
                    if(crcCursor.moveToFirst())
                        lCRC = crcCursor.getInt(1);

                    crcCursor.close();
                    crcCursor = null;
                }
            }

            // Links the CLX record to the Android id together with the value computed above, and
            // only after every data section has been written.
            App.DB.updateContactId(clxContactId, lAndroidContactId, lCRC);
			m_hashSyncedRecords.put(lAndroidContactId, true);
			
			if(lAndroidContactId > m_lHighestContactID)
				m_lHighestContactID = lAndroidContactId;
			
			bReturn = true;
			
			// Timings are added only for records that reach this point; failed records do not
			// count toward the totals.
			lWrite = System.currentTimeMillis()-lWrite;
			m_lTotalWriteTime += lWrite;
			m_lTotalReadTime += lRead;
			
			if(bCreatedNew == true)
				Log.d("ContactsSync16", "syncRecordToAndroidDB() added " + sRecordName + " (RT: " + lRead + ", WT: " + lWrite + ")");
			else
				Log.d("ContactsSync16", "syncRecordToAndroidDB() updated " + sRecordName + " (RT: " + lRead + ", WT: " + lWrite + ")");
			
			Log.d("ContactsSync16", "");
		}
		catch(Exception ex)
		{
			Log.e("ContactsSync16", "syncRecordToAndroidDB("+clxContactId+")", ex);
		}
		finally
		{
			// Every cursor opened above is closed here on all paths, including early returns and
			// exceptions. Cursors already closed were set to null, so none is closed twice.
			if(cursorContact != null)
				cursorContact.close();
			
			if(cursorContactId != null)
				cursorContactId.close();

			if(crcCursor != null)
				crcCursor.close();
		}
		
		return bReturn;
	}	

}
