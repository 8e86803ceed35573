/*
 * Copies one device contact into one row of the local contacts database. The contact is read
 * through a ContentResolver by its device id from several data URIs: emails, phones, name, IM,
 * addresses, organization, notes and group memberships. syncRecordToCLDB queries each kind in turn
 * with the contact id as the only selection argument and caps repeating kinds at fixed slot
 * counts. It then inserts a new row or updates an existing one, depending on whether a local
 * autoid exists. A CRC of the stored row, compared with the previously synced version, decides
 * whether to stamp a new version and time, attach the photo and bump the public counters.
 */
package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Holds per-instance sync state; the public result counters and the timing totals are never reset
 * in this class, so they keep growing across calls on the same instance.
 */
public class ContactsSync16 implements ContactsSyncInterface
{	
	/**
	 * Every device query goes through this resolver; if it is null when the first query runs, the
	 * catch logs stage 4 plus a warning and the method returns false.
	 */
	private ContentResolver mContent = null;
	/**
	 * Maps a group row id to its group name; membership rows are turned into category names
	 * through it, and while it is null no categories are collected.
	 */
	private Hashtable<Long,String> m_hashGroupIdToName = null;
	/**
	 * When true, the version and modification time are rewritten even if the CRC matches, which
	 * also triggers photo handling and the counters.
	 */
	private boolean m_bRereadDevice = false;
	/**
	 * When false, the notes query is skipped and no "notes" key is put into the values at all.
	 */
	private boolean m_bSyncNotes = true;
	
	/**
	 * Data URIs queried per kind, each paired with a selection and a projection below;
	 * CONTACT_NAME_URI is queried twice, for the name and for the push-to-talk number.
	 */
	private Uri CONTACT_NAME_URI = null;
	private Uri CONTACT_EMAIL_URI = null;
	private Uri CONTACT_PHONE_URI = null;
	private Uri CONTACT_ORGANIZATION_URI = null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
	private Uri CONTACT_ADDRESS_URI = null;
	private Uri CONTACT_NOTES_URI = null;
	private Uri CONTACT_IM_URI = null;
	
	/**
	 * Every selection is queried with a single argument, the device contact id as a string.
	 */
	private String CONTACT_NAME_URI_SELECTION = null;
	private String CONTACT_EMAIL_URI_SELECTION = null;
	private String CONTACT_PHONE_URI_SELECTION = null;
	private String CONTACT_ORGANIZATION_URI_SELECTION = null;
	private String CONTACT_ADDRESS_URI_SELECTION = null;
	private String CONTACT_IM_URI_SELECTION = null;
	private String CONTACT_NOTES_URI_SELECTION = null;
	private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;

	/**
	 * Columns are read by position, so order matters: value then label for email, phone and
	 * address; IM also reads column 2 as protocol text; name reads full name then display text;
	 * organization reads columns 0 and 2; group membership reads column 1.
	 */
	private String FIELDS_NAME[] = null;
	private String FIELDS_EMAIL[] = null;
	private String FIELDS_PHONE[] = null;
	private String FIELDS_GROUPMEMBERSHIP[] = null;
	private String FIELDS_ADDRESS[] = null;
	private String FIELDS_ORGANIZATION[] = null;
	private String FIELDS_NOTES[] = null;
	private String FIELDS_IM[] = null;
	
	/**
	 * Public tallies for the caller, bumped only when the version was rewritten, split by insert
	 * or update and by success or failure.
	 */
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;
	
	/**
	 * Milliseconds summed across records, accumulated only when the version was rewritten.
	 */
	private long m_lTotalReadTime = 0;
	private long m_lTotalWriteTime = 0;
	
	/**
	 * Copy the device contact data into the local database.
	 * @param lContactLookupId The device contact id
	 * @param lCLDBVersion The previously synced CRC of the record
	 * @param lContactPhotoVersion Not used
	 * @return true if no exception occurred. If an exception occurred, false when it happened
	 * 			before the record was written, otherwise whether the write succeeded.
	 */
	protected boolean syncRecordToCLDB(long lContactLookupId, long lCLDBVersion, long lContactPhotoVersion)
	{
		// The one selection argument shared by every query below.
		String sArgs[] = new String[1];
		sArgs[0] = Long.toString(lContactLookupId);
		// Slots are 1-based and advance only when a distinct value is stored, so each counter
		// always names the next free slot.
		int iPhone = 1;
		int iEmail = 1;
		int iAddress = 1;
		int iIM = 1;
		String sRecordName = null;
		String sCategories = "";
		long lContactAutoid = 0;
		long lStartTime = 0;
		// Incremented after each step and reported by the catch block, so a logged stage locates
		// the failing step.
		int iStage = 1;
		// Stays false until the write branch sets it, so an exception before the write makes the
		// method return false.
		boolean bProcessSuccessful = false;
		boolean bAdded = false;
		Cursor cur = null;
		
		// Collects every column for the insert or update, then is cleared and reused for the
		// version and photo updates.
		final ContentValues values = new ContentValues();
		// Seen-set of values, cleared before each kind so duplicates are detected only within that
		// kind.
		HashMap<String,Boolean>hashValues = new HashMap<String,Boolean>();
		String sPhotoFile = null;
		ArrayList<Long>alReadTimes = new ArrayList<Long>();

		try
		{
			lStartTime = System.currentTimeMillis();
			
			initializeSync();
			iStage++;
			
			// A result of 0 means no local row exists yet; this picks insert over update and
			// allows categories to be written.
			lContactAutoid = App.DB.getContactAutoid(lContactLookupId);
			iStage++;
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
			
			// Emails (up to 3, duplicates skipped)
			iEmail = 1;
			hashValues.clear();
			// Example: emails a, a, b, c, d fill slots 1=a, 2=b, 3=c, and the loop stops once
			// iEmail reaches 4.
			cur = mContent.query(CONTACT_EMAIL_URI, FIELDS_EMAIL, CONTACT_EMAIL_URI_SELECTION, sArgs, null);
			
			if(cur!=null)
			{
				boolean bMoreRecords = cur.moveToFirst();
				while(bMoreRecords)
				{
					String sName = cur.getString(0);
			        // Duplicates are judged on the value text alone, so a repeat with a different
			        // label is dropped.
			        if(hashValues.get(sName) == null)
			        {
			        	hashValues.put(sName, true);
			        	values.put(ClxContacts.getEmailValue(iEmail), sName);
			        	values.put(ClxContacts.getEmailLabel(iEmail), cur.getInt(1));
			        	iEmail++;
			        }
			        
			        bMoreRecords = cur.moveToNext();
			        // Checked after moveToNext, so the loop ends as soon as the last slot is
			        // filled even when rows remain.
			        if(iEmail>3)
			        	bMoreRecords = false;
				}
			}
			if(cur!=null)
				cur.close();
			
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
			
			// Phone numbers (up to 10, duplicates skipped)
			hashValues.clear();
			// Same pattern as emails with ten phone slots.
			cur = mContent.query(CONTACT_PHONE_URI, FIELDS_PHONE, CONTACT_PHONE_URI_SELECTION, sArgs, null);
			if(cur!=null)
			{
				boolean bMoreRecords = cur.moveToFirst();
				while(bMoreRecords)
				{
					String sName = cur.getString(0);
					int iLabel = cur.getInt(1);
					if(hashValues.get(sName) == null)
					{
						hashValues.put(sName, true);
						values.put(ClxContacts.getPhoneValue(iPhone), cur.getString(0));
			        	values.put(ClxContacts.getPhoneLabel(iPhone), cur.getInt(1));
			        	iPhone++;
					}
					
			        bMoreRecords = cur.moveToNext();
			        if(iPhone>10)
			        	bMoreRecords = false;
				}
			}
			if(cur!=null)
				cur.close();
			
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
	
			// Name fields
			hashValues.clear();
			cur = mContent.query(CONTACT_NAME_URI, FIELDS_NAME, CONTACT_NAME_URI_SELECTION, sArgs, null);

			if(cur!=null)
			{
				// Only the first name row is used; splitFullName yields prefix, first, middle,
				// last and suffix at positions 0 to 4, and on null only fullName and displayText
				// are stored.
				if(cur.moveToFirst())
				{
					String mvNames[] = ClxContacts.splitFullName(cur.getString(0));
					sRecordName = cur.getString(0);
					
					values.put("fullName", cur.getString(0));
					values.put("displayText", cur.getString(1));
					
					if(mvNames != null)
					{
						values.put("prefix", mvNames[0]);
						values.put("firstName", mvNames[1]);
						values.put("middleName", mvNames[2]);
						values.put("lastName", mvNames[3]);
						values.put("suffix", mvNames[4]);
					}
				}
			}
			if(cur!=null)
				cur.close();
			
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;

			// Instant messaging addresses (up to 3, duplicates skipped)
			hashValues.clear();
			cur = mContent.query(CONTACT_IM_URI, FIELDS_IM, CONTACT_IM_URI_SELECTION, sArgs, null);
			
			if(cur!=null)
			{
				boolean bMoreRecords = cur.moveToFirst();
				while(bMoreRecords)
				{
					int iIMType = cur.getInt(1);
					String sName = cur.getString(0);
					int iLabel = cur.getInt(1);
			        if(hashValues.get(sName) == null)
			        {
			        	hashValues.put(sName, true);
			        	values.put(ClxContacts.getIMValue(iIM), sName);
			        	values.put(ClxContacts.getIMLabel(iIM), iLabel);
			        	
			        	// Predefined protocols are stored as "pre:<number>"
			        	String sCustomName = cur.getString(2);
			        	int iProtocol = 0;
			        	// Example: "pre:5" gives protocol 5; a non-numeric tail after "pre:", or
			        	// text without that prefix, leaves 0.
			        	if(sCustomName != null && sCustomName.startsWith("pre:"))
			        	{
			        		sCustomName = sCustomName.substring(4);
			        		try
			        		{
			        			iProtocol = Integer.parseInt(sCustomName);
			        		}
			        		catch(NumberFormatException e)
			        		{
			        		}
			        	}
			        	
			        	// The protocol is stored for every filled IM slot, 0 included.
			        	values.put(ClxContacts.getIMServiceProtocol(iIM), iProtocol);
			        	iIM++;
			        }
			        
			        bMoreRecords = cur.moveToNext();
			        if(iIM>3)
			        	bMoreRecords = false;
				}
			}
			if(cur!=null)
				cur.close();
			
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
			
			// Addresses (up to 3, duplicates skipped)
			hashValues.clear();
			cur = mContent.query(CONTACT_ADDRESS_URI, FIELDS_ADDRESS, CONTACT_ADDRESS_URI_SELECTION, sArgs, null);
			
			if(cur!=null)
			{
				boolean bMoreRecords = cur.moveToFirst();
				while(bMoreRecords)
				{
					String sName = cur.getString(0);
					int iLabel = cur.getInt(1);
			        if(hashValues.get(sName) == null)
			        {
			        	hashValues.put(sName, true);
			        	// The address is kept as a single free-form text from column 0.
			        	values.put(ClxContacts.getAddressFreeFormAddress(iAddress), sName);
			        	values.put(ClxContacts.getAddressLabel(iAddress), iLabel);
			        	iAddress++;
			        }
			        
			        bMoreRecords = cur.moveToNext();
			        if(iAddress>3)
			        	bMoreRecords = false;
				}
			}
			if(cur!=null)
				cur.close();
			
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
			
			// Organization fields
			hashValues.clear();
			cur = mContent.query(CONTACT_ORGANIZATION_URI, FIELDS_ORGANIZATION, CONTACT_ORGANIZATION_URI_SELECTION, sArgs, null);
			
			if(cur!=null)
			{
				// Only the first organization row is read, and its column 1 is skipped.
				if(cur.moveToFirst())
				{
					values.put("companyName", cur.getString(0));
					values.put("jobTitle", cur.getString(2));
				}
			}
			if(cur!=null)
				cur.close();
			
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
				
			if(m_bSyncNotes)
			{
				hashValues.clear();
				cur = mContent.query(CONTACT_NOTES_URI, FIELDS_NOTES, CONTACT_NOTES_URI_SELECTION, sArgs, null);
				
				if(cur!=null)
				{
					// With a cursor but no rows, notes are explicitly set to an empty string; with
					// a null cursor nothing is put.
					if(cur.moveToFirst())
						values.put("notes", cur.getString(0));
					else
						values.put("notes", "");
				}
				if(cur!=null)
					cur.close();
			}
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
			
	        hashValues.clear();
	        alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
	        iStage++;
	        
	        hashValues.clear();
	        alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
	        iStage++;
	        
			// Read the categories from the group memberships
			if(isGroupSupported())
			{
					// Column 1 of each membership row is the group row id.
					Cursor contactGroups = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, sArgs, null);
					if(contactGroups != null)
					{
						boolean bMoreGroups = contactGroups.moveToFirst();
						while(bMoreGroups==true && contactGroups!=null)
						{
							// Get the GROUP_ROW_ID
							long lGroupID = contactGroups.getLong(1);
							String sGroup = null;
							
							// Look up the group name in the cached group table
							if(lGroupID != 0)
							{
								if(m_hashGroupIdToName!=null)
									sGroup = m_hashGroupIdToName.get(lGroupID);
								
								if(sGroup != null)
								{
									// Strip the system group prefix
									sGroup = sGroup.replace("System Group:", "");
									sGroup = sGroup.trim();
									sCategories = sCategories + ";" + sGroup;	// Each category is preceded by a semicolon
								}
							}
							bMoreGroups = contactGroups.moveToNext();
						}
						contactGroups.close();
					}
					// Close the list with a trailing separator
					if(sCategories.length()>0)
						sCategories = sCategories + ";";
					
					// Categories are only set for newly added contacts
					if(lContactAutoid == 0)
					{
						values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
						values.put("clxcategory", Categories.getFirstCategory(sCategories));
					}
			}
	        
			// Add the push-to-talk (iDEN) number as an extra phone
			if(ContactsSync.hasPushToTalk() && iPhone<10)
			{
				cur = mContent.query(CONTACT_NAME_URI, new String[]{"iden_number"}, CONTACT_NAME_URI_SELECTION, sArgs, null);
				if(cur != null && cur.moveToFirst())
				{
					values.put(ClxContacts.getPhoneValue(iPhone), cur.getString(0));
					values.put(ClxContacts.getPhoneLabel(iPhone), 14);
				}
				if(cur!=null)
					cur.close();
			}
			
			alReadTimes.add(new Long(System.currentTimeMillis() - lStartTime));
			iStage++;
			
			// Store the device contact id with the record
			values.put("id", lContactLookupId);
			iStage++;
			
			// Fill in the search fields in the values mapping
			if(values.containsKey("fullName")==true)
				values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
			if(values.containsKey("companyName")==true)
				values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
			
			// Write the record to the local database
			long lReadTime = System.currentTimeMillis() - lStartTime;
			long lWriteStartTime = System.currentTimeMillis();
			
			if(lContactAutoid != 0)
			{
				// An existing row is written only when isContactChanged reports a difference; an
				// unchanged row counts as success without a write.
				if(App.DB.isContactChanged(values, lContactAutoid) == true)
				{
					if(App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), values, null, null) > 0)
						bProcessSuccessful = true;
					else
						bProcessSuccessful = false;
				}
				else
					bProcessSuccessful = true;
			}
			else
			{
				bAdded = true;
				// The insert returns the new autoid; 0 or below counts as failure, and that value
				// is still used for the CRC below.
				lContactAutoid = App.DB.insert(ClxContacts.CONTENT_URI, values);
				if(lContactAutoid > 0)
					bProcessSuccessful = true;
				else
					bProcessSuccessful = false;
			}
			
			iStage++;
			
			// The CRC is taken from the stored row after the write and compared with the version
			// from the last sync.
			long lNewCRC = App.DB.calculateContactCRC(lContactAutoid);
			// If the CRC differs from the synced version (or a reread is forced),
			// store the new CRC and the modification time.
			boolean bDidUpdate = false;
			// Example: stored version 123, new CRC 123 and no forced reread leave bDidUpdate
			// false, so this record gets no photo, counters or timing, yet still returns true.
			if(lNewCRC!=lCLDBVersion || m_bRereadDevice==true)
			{
				values.clear();
				values.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
				values.put("version", lNewCRC);
				App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), values, null, null);
				bDidUpdate = true;
			}
			iStage++;
			
			if(bDidUpdate == true)
			{
				// The photo is fetched only when the version was rewritten, and both picture
				// columns get the same file.
				sPhotoFile = getContactPhoto(lContactLookupId, lContactAutoid);
				if(sPhotoFile != null)
				{
					values.clear();
					values.put("pictureFile", sPhotoFile);
					values.put("pictureFileSquare", sPhotoFile);
					App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), values, null, null);
				}
				
				long lWriteTime = System.currentTimeMillis() - lWriteStartTime;
				m_lTotalReadTime = m_lTotalReadTime + lReadTime;
				m_lTotalWriteTime = m_lTotalWriteTime + lWriteTime;
				
				if(bProcessSuccessful == true)
				{
					if(bAdded)
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record added: " + sRecordName + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms)");
						SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
					}
					else
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record updated: " + sRecordName);
						SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
					}
				}
				else
				{
					if(bAdded)
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record failed to add: " + sRecordName);
						SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
					}
					else
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record failed to update: " + sRecordName);
						SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
					}
				}
			}
	
			// True whenever no exception is thrown, even if the insert or update failed; that
			// failure shows only in the counters and log.
			return true;
		}		
		catch(Exception e)
		{
			Log.e("ContactsSync16", "syncRecordToCLDB() (Stage = " + iStage + ") (ContactID = " + lContactLookupId + ")", e);
			if(mContent == null)
				Log.d("ContactsSync16", "WARNING!! mContent is null!");
		}
			
		// Reached only after an exception.
		return bProcessSuccessful;
	}
}
