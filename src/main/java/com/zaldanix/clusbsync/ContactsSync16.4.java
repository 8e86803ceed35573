/*
 * Copies one record from the app's own contact database into the Android contacts provider, either
 * creating a new provider contact or rewriting an existing one. syncRecordToAndroidDB reads the
 * local record, checks whether the given Android id still exists, and inserts a base row if it
 * does not. It then writes group memberships, name and notes, phones, emails, addresses,
 * organization, instant messaging and photo through the URI, column-name and kind fields held by
 * the instance. initializeSync() is called before any of those fields are used. Afterwards it
 * stores the Android id and a version or CRC back in the local database, and updates state kept
 * across calls: the synced-id table, the highest Android id written and running read and write
 * timings.
 */
package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import com.zaldanix.clusbsync.database.ClxContacts;
import java.util.ArrayList;
import java.util.Hashtable;

public class ContactsSync16 implements ContactsSyncInterface {
	/**
	 * Resolver used for every provider query, insert, update, bulk insert and delete in this
	 * class.
	 */
	private ContentResolver mContent = null;
	
	/**
	 * Android ids written by successful syncs, each mapped to true; an entry is added only after a
	 * record has been fully written.
	 */
	private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
	
	/**
	 * Largest Android id written so far; it is raised only when a record completes without an
	 * exception.
	 */
	private long                                    m_lHighestContactID     = 0;
	/**
	 * Cache from trimmed group name to provider group id, consulted before any new group is
	 * created.
	 */
	private Hashtable<String, Long>                 m_hashGroupNameToId     = null;
	/**
	 * Set the first time adding to My Contacts throws; nothing here resets it, so every later
	 * record on this instance skips that call.
	 */
	private boolean									m_bSkipMyContacts		= false;
	
	private Uri     CONTACT_URI                      = null;
	private Uri     CONTACT_ORGANIZATION_URI         = null;
	private Uri     CONTACT_UPDATE_NAME_URI          = null;
	private Uri     CONTACT_UPDATE_EMAIL_URI         = null;
	private Uri     CONTACT_UPDATE_PHONE_URI         = null;
	private Uri     CONTACT_UPDATE_ORGANIZATION_URI  = null;
	private Uri     CONTACT_UPDATE_GROUPMEMBERSHIP_URI = null;
	private Uri     CONTACT_UPDATE_ADDRESS_URI		= null;
	private Uri     CONTACT_UPDATE_IM_URI			= null;
	
	private String   CONTACT_URI_SELECTION                = null;
	private String[] CONTACT_URI_FIND_PROJECTION          = null;
	private String[] CONTACT_URI_VERSION_PROJECT          = null;
	
	private String[] FIELDS_NAME                          = null;
	private String[] FIELDS_EMAIL                         = null;
	private String[] FIELDS_PHONE                         = null;
	private String[] FIELDS_GROUPMEMBERSHIP               = null;
	private String[] FIELDS_ADDRESS                       = null;
	private String[] FIELDS_ORGANIZATION                  = null;
	private String[] FIELDS_NOTES						  = null;
	private String[] FIELDS_IM							  = null;
	
	private String   FIELD_CONTACTID                      = null;
	private String   FIELD_MIMETYPE                       = null;
	private String   FIELD_KIND                           = null;
	private String   FIELD_ROWID                          = null;
	
	/**
	 * Kind values written into FIELD_KIND, and passed as strings to deleteDataRows to limit which
	 * rows are removed.
	 */
	private int      KIND_EMAIL;
	private int      KIND_IM;
	private int      KIND_POSTAL;
	
	/**
	 * Mimetype strings written only when App.useContact20() is true.
	 */
	private String   MIMETYPE_PHONE2;
	private String   MIMETYPE_EMAIL2;
	private String   MIMETYPE_GROUPMEMBERSHIP2;
	
	/**
	 * Milliseconds added up over all calls; read time covers only fetching the local record, write
	 * time covers all provider work.
	 */
	private long     m_lTotalReadTime  = 0;
	private long     m_lTotalWriteTime = 0;
	
	/*
	 * Writes one local contact record into the Android contacts store: name, notes,
	 * groups, phones, emails, addresses, organization, instant messaging and photo.
	 */
	@Override
	public boolean syncRecordToAndroidDB(long lClusbId, long m_lAndroidId) { 
		// Stays false unless the whole write sequence reaches its end without an exception.
		boolean     bRet                = false;
		Cursor      cursor              = null;
		Cursor      cursorVersion       = null;
		Uri         uriNewContact       = null;
		Cursor      Contact             = null;
		String[]    fieldsContactID     = null;
		String      sName               = "";
		ArrayList<ContentValues> valuesArray = null;
		ContentValues values = null;
		long        lStartTime          = 0;
		long        lReadTime           = 0;
		// Starts as update and changes to add only when a fresh base row is inserted; mode then
		// decides whether old data rows are deleted first and whether empty notes are written.
		int 		mode = 1; // 0 = add, 1 = update
		
		try {
			initializeSync();
				
			valuesArray = new ArrayList<ContentValues>();
	    	lStartTime = System.currentTimeMillis();
			// Timed on its own so the read cost can be logged apart from the write cost.
			Contact     = App.DB.getContact(lClusbId);
			lReadTime = System.currentTimeMillis() - lStartTime;
			
			// Nothing to sync if the record wasn't found
			if(Contact == null || Contact.getCount() != 1) {
				// A count of zero, or two or more, also returns false; the cursor is closed here
				// because this early return skips the closes at the end.
				if(Contact != null)
					Contact.close();
				return bRet;
			}
				
			Contact.moveToFirst();

			values = new ContentValues();
			
	    	lStartTime = System.currentTimeMillis();
			// A nonzero id is checked against the provider first; if the query returns null or no
			// rows, the id is reset to 0 so a new contact is created rather than updating a row
			// that is gone.
			if(m_lAndroidId != 0) {
				fieldsContactID = new String[]{Long.toString(m_lAndroidId)};
				cursor = mContent.query(CONTACT_URI, CONTACT_URI_FIND_PROJECTION, CONTACT_URI_SELECTION, fieldsContactID, null);
				if(cursor == null || cursor.getCount() <= 0)
					m_lAndroidId = 0;
					
				if(cursor != null)
					cursor.close();
				// Nulled so the closes at the end of the method do not close it a second time.
				cursor = null;
			}
			
			// Add Name
			if(m_lAndroidId==0) {
				// The name goes into the insert so the base row is created with it; the name
				// update further down writes it again for both modes.
				sName = stripSalutation(Contact.getString(102), Contact.getString(50));
				values.put(FIELDS_NAME[0], sName);
				uriNewContact = mContent.insert(CONTACT_URI, values);
				mode = 0;
			}
			
			// Continues only when the insert returned a URI or an existing id survived the check;
			// otherwise the warning below is logged and false is returned.
			if(uriNewContact != null || m_lAndroidId != 0) {
				if(uriNewContact != null) {			
					// The new id is the last path segment of the returned URI, e.g. a URI ending
					// in /42 gives 42.
					String sId = uriNewContact.getLastPathSegment(); 
					if(sId != null)
						m_lAndroidId = Integer.parseInt(sId);
				}
				
				// Add to group "My Contacts"
				if(m_bSkipMyContacts == false) {
		            // A failure here does not stop this record; it only turns the call off for
		            // later records.
		            try {
		            	Contacts.People.addToMyContactsGroup(mContent, m_lAndroidId);
		            } catch(Exception e) {
		    			Log.d("ContactsSync16", "Failed to add to MyContacts group, skipping from now on");
		    			m_bSkipMyContacts = true;
		            }
				}
	            
	            // Add Group Memberships
	            if(isGroupSupported()) {
	            	long     lGroupId     = 0;
	            	String   sCategories  = "";
	            	String[] asGroupNames = null;
	            	
	            	sCategories = Contact.getString(127);
	            	if(sCategories == null || sCategories.length() == 0)
	            		sCategories = Contact.getString(1); // fall back to column 1 when no categories are set
	            		
	            	// Names are split on ";" and then trimmed, with blanks skipped, e.g. "Work;
	            	// Friends;;" yields Work and Friends.
	            	asGroupNames = Utility.splitString(sCategories, ";");
	            	
	            	int nCatCount = 0;
	            	if(asGroupNames != null)
	            		nCatCount = asGroupNames.length;
	            		
	            	for(int nIndex=0; nIndex<nCatCount; nIndex++) {
	            		String sName1 = asGroupNames[nIndex];
	            		if(sName1 != null)
	            			sName1 = sName1.trim();
	            			
	            		if(sName1 == null || sName1.equals(""))
	            			continue;
	            		
	            		// A cached id is used first; otherwise a group is created only if
	            		// isGroupSyncable allows it, and 0 means the name is skipped.
	            		Long lId = m_hashGroupNameToId.get(sName1);
	            		if(lId != null)
	            			lGroupId = lId;
	            		else if(isGroupSyncable(sName1) == true)
	            			lGroupId = addGroup(sName1);
	            		else
	            			lGroupId = 0;
	            			
	            		// Add it to the group
	            		if(lGroupId > 0) {
	    		            values.clear();
	    		            values.put(FIELDS_GROUPMEMBERSHIP[0], m_lAndroidId);
	    		            values.put(FIELDS_GROUPMEMBERSHIP[1], lGroupId);
	    		            if(App.useContact20())
	    		            	values.put(FIELD_MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
	    		            mContent.insert(CONTACT_UPDATE_GROUPMEMBERSHIP_URI, values);
	            		}
	            	}
	            }
				
				// Update Name
				String sNote = Contact.getString(79);
	            // The shared values object still holds group-membership keys, so it must be
	            // cleared before the name update.
	            values.clear();
	            sName = Contact.getString(102);
				String sStrippedName = stripSalutation(Contact.getString(102), Contact.getString(50));
	            values.put(FIELDS_NAME[0], sStrippedName);
	            
	            // Write notes if there is a notes entry, or always when updating an existing contact
	            if((sNote != null && !sNote.equals("")) || mode == 1) {
		            values.put(FIELDS_NOTES[0], sNote);
	            }
	            
	            Uri uriModifyName = Uri.withAppendedPath(CONTACT_UPDATE_NAME_URI, Long.toString(m_lAndroidId));
	            // The row is chosen by appending the Android id to the URI, with no where clause;
	            // a count of zero is only logged and the sync goes on.
	            int nRecordsCount = mContent.update(uriModifyName, values, null, null);
	            if(nRecordsCount <= 0)
	    			Log.d("ContactsSync16", "WARNING!! Failed to set name section of contact");
	            
	            // Update Phone
	            valuesArray.clear();
	            // When updating, every existing phone row is deleted before inserting, so a repeat
	            // sync replaces numbers instead of duplicating them; a new contact has none to
	            // delete.
	            if(mode == 1)
		            this.deleteDataRows(m_lAndroidId, CONTACT_UPDATE_PHONE_URI, null);
	            // Ten phone slots are read through the ClxContacts column helpers; slots whose
	            // value is null or blank after trimming are skipped.
	            for(int nIndex=1; nIndex<=10; nIndex++) {
	            	short nLabelField = ClxContacts.getPhoneLabelCol(nIndex);
	            	short nTypeField  = ClxContacts.getPhoneValueCol(nIndex);
		            int   nLabel      = Contact.getInt(nLabelField);
		            String sValue     = Contact.getString(nTypeField);
		            if(sValue != null)
		            	sValue = sValue.trim();
		            if(sValue == null || sValue.equals(""))
		            	continue;
		            
		            values.clear();
		            
		            // Skip Push to Talk numbers
		            if(nLabel == 14 && ContactsSync.hasPushToTalk() == true) {
		            	// With label 14 and push-to-talk present, numbers starting with "0*0*" are
		            	// dropped; any other label-14 number falls through and is stored with
		            	// label 7.
		            	if(sValue.startsWith("0*0*"))
		            		continue;
		            }
		            
		            // Labels above 7 are mapped to 7
		            if(nLabel > 7)
		            	nLabel = 7;
		            
		            values.put(FIELD_CONTACTID, m_lAndroidId);
		            if(App.useContact20())
		            	values.put(FIELD_MIMETYPE, MIMETYPE_PHONE2);
		            values.put(FIELDS_PHONE[0], sValue);
		            values.put(FIELDS_PHONE[1], nLabel);
		            valuesArray.add(values);
		            // A fresh object is needed for each slot because the list keeps references;
		            // reusing one would make every queued row the same.
		            values = new ContentValues();
	            }
	            
	            // bulkInsert is called only when at least one slot had a value.
	            if(valuesArray.size() > 0)
	            	mContent.bulkInsert(CONTACT_UPDATE_PHONE_URI, valuesArray.toArray(new ContentValues[valuesArray.size()]));

	            // Update Email
				valuesArray.clear();
	            if(mode == 1)
		            this.deleteDataRows(m_lAndroidId, CONTACT_UPDATE_EMAIL_URI, Integer.toString(KIND_EMAIL));
	            for(int nIndex=1; nIndex<=3; nIndex++) {
	            	short nLabelField = ClxContacts.getEmailLabelCol(nIndex);
		            String sValue     = Contact.getString(ClxContacts.getEmailValueCol(nIndex));
		            if(sValue != null)
		            	sValue = sValue.trim();
		            if(sValue == null || sValue.equals(""))
		            	continue;
		            	
	            	values.clear();
		            values.put(FIELD_CONTACTID,   m_lAndroidId);
		            // Under Contacts 2.0 the row type comes from the mimetype; otherwise it comes
		            // from the kind column.
		            if(App.useContact20())
		            	values.put(FIELD_MIMETYPE, MIMETYPE_EMAIL2);
		            else
		            	values.put(FIELD_KIND,        KIND_EMAIL);
		            values.put(FIELDS_EMAIL[0], sValue);
		            values.put(FIELDS_EMAIL[1], Contact.getInt(nLabelField));
		            valuesArray.add(values);
		            
		            values = new ContentValues();
	            }
	            if(valuesArray.size() > 0)
	            	mContent.bulkInsert(CONTACT_UPDATE_EMAIL_URI, valuesArray.toArray(new ContentValues[valuesArray.size()]));
	            	
	            // Update Address
	            valuesArray.clear();
	            if(mode == 1)
		            this.deleteDataRows(m_lAndroidId, CONTACT_UPDATE_ADDRESS_URI, Integer.toString(KIND_POSTAL));
	            // An address slot is written only when its street column holds non-blank text.
	            for(int nIndex=1; nIndex<=3; nIndex++) {
		            String sValue     = Contact.getString(ClxContacts.getAddressStreetAddressCol(nIndex));
		            if(sValue != null)
		            	sValue = sValue.trim();
		            if(sValue == null || sValue.equals(""))
		            	continue;
		            	
	            	values.clear();
		            values.put(FIELD_CONTACTID,   m_lAndroidId);
		            values.put(FIELD_KIND,        KIND_POSTAL);
		            values.put(FIELDS_ADDRESS[0], trim(Contact.getString(ClxContacts.getAddressFreeformAddressCol(nIndex))));
		            values.put(FIELDS_ADDRESS[1], Contact.getInt(ClxContacts.getAddressLabelCol(nIndex)));
		            valuesArray.add(values);
		            
		            values = new ContentValues();
	            }
	            if(valuesArray.size() > 0)
	            	mContent.bulkInsert(CONTACT_UPDATE_ADDRESS_URI, valuesArray.toArray(new ContentValues[valuesArray.size()]));
	           
	            // Update Organization
	            
	            // Only the first organization row is updated
	            long lOrganizationRowId = this.findFirstDataRow(m_lAndroidId, CONTACT_ORGANIZATION_URI, null);
	            	            
	            String sCompany2 = null;
	            String sCompany1 = null;
	            sCompany2 = Contact.getString(78);
	            sCompany1 = Contact.getString(77);
	            
	            // If there is no company, then remove any old company rows we have
	            if((sCompany2==null || sCompany2.equals("")) && (sCompany1==null || sCompany1.equals(""))) {
	            	// Both company columns null or empty removes every organization row for the
	            	// contact.
	            	deleteDataRows(m_lAndroidId, CONTACT_ORGANIZATION_URI, null);
	            } else {
	            	values.clear();
	            	values.put(FIELD_CONTACTID,         (long)m_lAndroidId);
	            	values.put(FIELDS_ORGANIZATION[0],  (String)sCompany1);
	            	values.put(FIELDS_ORGANIZATION[2],  (String)sCompany2);
	            	// Index 1 is always given the constant 1 for this row.
	            	values.put(FIELDS_ORGANIZATION[1],  1);

	            	// If we are updating, modify the first entry only
	            	if(lOrganizationRowId != 0) {
	            		String       sWhereClause  = FIELD_ROWID       + "=?";
	            		String[]     asWhereVars   = new String[] {Long.toString(lOrganizationRowId)};
	            	
	            		Uri uriModifyOrganization = Uri.withAppendedPath(CONTACT_UPDATE_ORGANIZATION_URI, Long.toString(m_lAndroidId));
	            		mContent.update(uriModifyOrganization, values, sWhereClause, asWhereVars);
	            	} else {
	            		mContent.insert(CONTACT_UPDATE_ORGANIZATION_URI, values);
	            	}
	            }
	            valuesArray.clear();
	            
	            // Update Instant Messaging (IM)
	            if(mode == 1)
		            this.deleteDataRows(m_lAndroidId, CONTACT_UPDATE_IM_URI, Integer.toString(KIND_IM));
	            values.clear();
	            for(int nIndex=1; nIndex<=3; nIndex++) {
		            String sValue     = Contact.getString(ClxContacts.getIMValueCol(nIndex));
		            if(sValue != null)
		            	sValue = sValue.trim();
		            if(sValue == null || sValue.equals(""))
		            	continue;
		            	
		            short nLabel   = ClxContacts.getIMLabelCol(nIndex);
		            // A negative protocol is clamped to 0 before being stored as "pre:" plus the
		            // number, e.g. -1 gives "pre:0" and 5 gives "pre:5".
		            int nProtocol = Contact.getInt(ClxContacts.getIMServiceProtocolCol(nIndex));
		            
	            	values.clear();
		            values.put(FIELD_CONTACTID,   m_lAndroidId);
		            values.put(FIELD_KIND,		  KIND_IM);
		            values.put(FIELDS_IM[0], 	  Contact.getString(ClxContacts.getIMValueCol(nIndex)));
		            values.put(FIELDS_IM[1], 	  Contact.getInt(nLabel));
		            if(nProtocol < 0)
		            	nProtocol = 0;
		            values.put(FIELDS_IM[2], 	  "pre:" + nProtocol);
		            valuesArray.add(values);
		            
		            values = new ContentValues();
	            }
	            if(valuesArray.size() > 0)
	            	mContent.bulkInsert(CONTACT_UPDATE_IM_URI, valuesArray.toArray(new ContentValues[valuesArray.size()]));
	            valuesArray.clear();
	            
	            // Update Photo
	            putContactPhoto(m_lAndroidId, Contact.getString(103));
	           
	            // Store the Android id and the version (Contacts 2.0) or CRC for this record
	            long lCRC = 0;
	            // Under Contacts 2.0 the value stored is the integer in column 1 of a provider
	            // query, with the id argument built here for newly created contacts; if no row
	            // comes back, 0 is stored.
	            if(App.useContact20()) {
	            	if(fieldsContactID == null)
	            		fieldsContactID = new String[]{Long.toString(m_lAndroidId)};
	            	cursorVersion = mContent.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, CONTACT_URI_SELECTION, fieldsContactID, null);
	            	if(cursorVersion != null) {
	            		if(cursorVersion.moveToFirst())
	            			lCRC = (long)cursorVersion.getInt(1);
	            		cursorVersion.close();
	            		cursorVersion = null;
	            	}
	            } else {
	            	// Recalculate CRC after updating phones, emails, etc...
	            	lCRC = App.DB.calculateContactCRC(lClusbId);
	            }
	            
	            // Link the record to the android id
	            App.DB.updateContactId(lClusbId, m_lAndroidId, lCRC);
	            
	            // Remember the android id as synced
	            m_hashSyncedRecords.put(m_lAndroidId, true);
	            
	            // Updated only on success, so a failed record never raises the highest id.
	            if(m_lAndroidId > m_lHighestContactID)
	            	m_lHighestContactID = m_lAndroidId;
	      
	            // Covers everything from the existence check onward, including group, data row and
	            // photo writes.
	            long lTotalTime = System.currentTimeMillis() - lStartTime;
	            this.m_lTotalWriteTime += lTotalTime;
	            this.m_lTotalReadTime  += lReadTime;
	            if(mode == 0) {
	            	Log.d("ContactsSync16", "syncRecordToAndroidDB() added "   + sName + " (RT: " + lReadTime + ", WT: " + lTotalTime + ")");
	            } else {
	            	Log.d("ContactsSync16", "syncRecordToAndroidDB() updated " + sName + " (RT: " + lReadTime + ", WT: " + lTotalTime + ")");
	            }
	            
	            Log.d("ContactsSync16", "");
	            
				bRet = true;
			} else {
    			Log.d("ContactsSync16", "WARNING!! Failed to create base record for new contact");
			}
		} catch(Exception ex) {
			// Any exception ends the sync with false; rows already written to the provider stay in
			// place and the record is not linked or marked as synced.
			Log.e("ContactsSync16", "syncRecordToAndroidDB(" + lClusbId + ")", ex);
		}
		// Runs after both the success path and the exception path, so cursors left open by either
		// are closed here.
		if(Contact != null)
			Contact.close();
		if(cursor != null)
			cursor.close();
		if(cursorVersion != null)
			cursorVersion.close();
		
		return bRet;
	}


}
