package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Functionality specific to Android 2.0 for ContactsSync.
 */
public class ContactsSync20 implements ContactsSyncInterface {

	/** Context */
	private Context mContext = null;
	
	/** ContentResolver */
	private ContentResolver mContent = null;
	
	/** Hashtable to hold the group ids and names */
	private Hashtable<Long, String> m_hashGroupIdToName = null;
	
	/** String to hold the currently sync'ing accounts name */
	private String m_sAccountName = null;
	
	/** String to hold the currently sync'ing accounts type */
	private String m_sAccountType = null;

	/** Boolean to keep track of whether notes field is supported or not */
	private boolean m_bSyncNotes = true;
	
	/** Boolean to keep track of whether birthday / anniversary should be synced */
	private boolean m_bSyncBirthdayAnniversary = false;

	/** String for owner name sync setting */
	private String m_sOwnerName = null;
	
	/** Contact account uri for android 2.x+ */
	private Uri CONTACT_URI = null;
	
	/** Contact uri selection for android 2.x+ */
	private String CONTACT_URI_SELECTION = null;
	
	/** Contact uri projection for android 2.x+ */
	private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;
	
	/** All fields projection for data2 table for android 2.x+ */
	private final String[] FIELDS2_DATA_ALL = new String[] 
	{
		ContactsContract.Data.DATA1,			ContactsContract.Data.DATA2,			ContactsContract.Data.DATA3,
		ContactsContract.Data.DATA4,			ContactsContract.Data.DATA5,			ContactsContract.Data.DATA6,
		ContactsContract.Data.DATA7,			ContactsContract.Data.DATA8,			ContactsContract.Data.DATA9,
		ContactsContract.Data.DATA10,			ContactsContract.Data.DATA15,			ContactsContract.CommonDataKinds.Phone.MIMETYPE,
		ContactsContract.Data._ID,				ContactsContract.Data.RAW_CONTACT_ID,	ContactsContract.Data.CONTACT_ID
	};
	
	/** Date format for event fields (birthday and anniversary) */
	private ClxSimpleDateFormat m_dtFmtEvent = null;
	
	/** Alternate date format for event fields */
	private ClxSimpleDateFormat m_dtFmtEventAlt = null;

	/** Mime type for email */
    private String MIMETYPE_EMAIL;

    /** Mime type for name2 */
    private String MIMETYPE_NAME2;
    /** Mime type for phone2 */
    private String MIMETYPE_PHONE2;
    /** Mime type for email2 */
    private String MIMETYPE_EMAIL2;
    /** Mime type for groupmembership2 */
    private String MIMETYPE_GROUPMEMBERSHIP2;
    /** Mime type for postaladdress2 */
    private String MIMETYPE_POSTALADDRESS2;
    /** Mime type for organization2 */
    private String MIMETYPE_ORGANIZATION2;
    /** Mime type for note2 */
    private String MIMETYPE_NOTE2;
    /** Mime type for im2 */
    private String MIMETYPE_IM2;
    /** Mime type for website2 */
    private String MIMETYPE_WEBSITE2;
    /** Mime type for nickname2 */
    private String MIMETYPE_NICKNAME2;
    /** Mime type for event data */
    private String MIMETYPE_EVENT;
    /** Mime type for phone dispatch */
    private String MIMETYPE_DISPATCH;

	/** Count for total contacts updated for sync result for sync logging */
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
	/** Count for total contacts added to sync result for sync logging */
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
	/** Count for total contact updates that failed for sync result for sync logging */
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	/** Count for total contact adds that failed for sync result for sync logging */
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;
	
	/** Total time spent reading */
	private long m_lTotalReadTime = 0;
	
	/** Total time spent writing */
	private long m_lTotalWriteTime = 0;
	
	/** Default Category for contacts added from phone to desktop */
	private String m_sDefaultCategory = null;

	/** Geocode data of an address already stored for a contact */
    private class ExistingAddressInfo {
    	/**
    	 * One entry per stored address slot, 1 to 3, in slot order.
    	 */
    	public String AddressFreeform = null;
    	public String MapFile = null;
    	public String MapFileOther = null;
    	public double Latitude = 0L;
    	public double Longitude = 0L;	
    }
    
	/**
	 * Boolean indicating whether to use consequtive dedupe logic or not (It will check faster and speed things up
	 * for things that are already deduped and are in order)
	 */
	protected boolean m_bUseDedupeConsecutiveLogic = false;

	/**
	 * Last dedupe value
	 */
	protected long m_lLastDedupeId = 0L;
	
	/**
	 * Dedupe consequtive match value to help determine whether to consequtive logic mode
	 */
	protected int m_iDedupeConsecutiveMatches = 0;

	/**
	 * Group name that is removed from the synced group list
	 */
	protected String m_sDJOGroupName;

	/**
	 * Sync CLDB item from raw contact to CLDB
	 * 
	 * @param lAndroidID Android ID for raw contact
	 * @param lVersion Version
	 * @param lContactID Contact ID 
	 * @param sRingtone Ringtone setting
	 * @return true on success
	 */
	protected boolean syncRecordToCLDB2(long lAndroidID, long lVersion, long lContactID, String sRingtone) {
		boolean bResult = false;
		boolean bAdded = false;
		long lAutoID = 0;
		String[] args = new String[] {Long.toString(lAndroidID)};
		
		// Rows are fetched for this raw contact or for any raw contact joined to the same
		// aggregate contact, sorted by raw contact id, so data from linked raw contacts is merged
		// into one record.
		String dataWhereClause = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?)";
		String [] dataWhereArgs = new String[] {Long.toString(lAndroidID), Long.toString(lContactID)};

		ContentValues valuesContact = new ContentValues();
		ContentValues valuesRingtone = new ContentValues();
		String sFullName = null;
		String sName = null;
		long lRingtone = 0;
		boolean bRingtoneInheritFromCategory = false;
		String sDBRingtoneAndroidID = null;
		
		// Used to skip duplicate entries
	    HashMap<String,Boolean> hashEmails = new HashMap<String,Boolean>();
	    HashMap<String,Boolean> hashPhones = new HashMap<String,Boolean>();
	    HashMap<String,Boolean> hashAddresses = new HashMap<String,Boolean>();
	    HashMap<String,Boolean> hashIMs = new HashMap<String,Boolean>();
	    HashMap<String,Boolean> hashWebsites = new HashMap<String,Boolean>();

	    // Email columns that are still free
	    ArrayList<Integer> alAvailableEmailFields = new ArrayList<Integer>();

	    // Geocode data of the addresses already stored for this contact
	    ArrayList<ExistingAddressInfo> alExistingAddresses = new ArrayList<ExistingAddressInfo>();
		
		// Fields are seeded with blanks so a value deleted on the device also clears the stored
		// record. On a dedupe match the blanks are stripped again before writing.
		try {
			if (m_bSyncNotes)
				valuesContact.put("notes", "");
			
			valuesContact.put("companyName", "");
			valuesContact.put("nickname", "");
			valuesContact.put("jobTitle", "");
			valuesContact.put("clxcategory", "");
			valuesContact.put("multiCategory", "");
			
			// Email slots 1 to 3 start free and are removed as they are filled.
			for (int iLoop=1; iLoop<=3; iLoop++) {
				alAvailableEmailFields.add(iLoop);
			}
			
			// Existing CLDB record for this Android id
			lAutoID = App.DB.getContactAutoid(lAndroidID);

			// Read time covers the account, record and data queries, up to the end of the data
			// loop.
			long lStartTime = System.currentTimeMillis();
			
			String sAccountCategory = null;
			// Columns 2, 3 and 4 of the account query hold the version, account type and account
			// name. If no row is found, the account fields keep their values from the previous
			// call.
			Cursor cursorAccount = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, args, null);
			if(cursorAccount != null) {
				if (cursorAccount.moveToFirst()) {
					valuesContact.put("version", cursorAccount.getInt(2));
					
					m_sAccountType = cursorAccount.getString(3);
					m_sAccountName = cursorAccount.getString(4);
					sAccountCategory = getCategoryForAccount(m_sAccountName, m_sAccountType);
					
					// Without a category mapped to the account, the default category is used if
					// one is set.
					if (sAccountCategory == null || sAccountCategory.length() == 0) {
						if (m_sDefaultCategory != null && m_sDefaultCategory.length() > 0)
							sAccountCategory = m_sDefaultCategory;
					}
					
				}
				cursorAccount.close();
			}
			
			String sCategory = null;

			// Only existing records are read back from the database
			if (lAutoID > 0) {
				Cursor cursorContact = App.DB.getContact(lAutoID);
				if(cursorContact != null) {
					if (cursorContact.moveToFirst()) {
						// Columns are read by fixed position in the cursor from getContact: 130 is
						// the ringtone, 127 the category and 102 the full name.
						lRingtone = cursorContact.getLong(130); // Ringtone id

						// Get the category for this record
						sCategory = cursorContact.getString(127);
						
						// Also get the full name
						sFullName = cursorContact.getString(102);

						for (int iLoop=1; iLoop<=3; iLoop++) {
							ExistingAddressInfo ExistingAddress = new ExistingAddressInfo();
							
					    	ExistingAddress.AddressFreeform = cursorContact.getString(ClxContacts.getAddressFreeformAddressCol(iLoop));
					    	ExistingAddress.MapFile = cursorContact.getString(ClxContacts.getAddressMapFileCol(iLoop));
					    	ExistingAddress.MapFileOther = cursorContact.getString(ClxContacts.getAddressMapFileOtherCol(iLoop));
					    	ExistingAddress.Latitude = cursorContact.getDouble(ClxContacts.getAddressLatitudeCol(iLoop));
					    	ExistingAddress.Longitude = cursorContact.getDouble(ClxContacts.getAddressLongitudeCol(iLoop));
					    	
					    	alExistingAddresses.add(ExistingAddress);
						}
					}
					cursorContact.close();
					
					// Set ringtone from category if not set yet for contact
					if (lRingtone == 0) {
						lRingtone = App.DB.getRingtoneForCategories(sCategory);
						if (lRingtone > 0)
							bRingtoneInheritFromCategory = true;
					}
				}
			}

			Cursor dataCursor = mContent.query(ContactsContract.Data.CONTENT_URI, FIELDS2_DATA_ALL, dataWhereClause, dataWhereArgs, ContactsContract.Data.RAW_CONTACT_ID);
			
			// Returns false before any counter is updated.
			if(dataCursor == null)
				return false;
			
			int iPhoneIndex = 1;
			int iEmailIndex = 1;
			int iAddressIndex = 1;
			int iIMIndex = 1;	
			int iWebsiteIndex = 1;
			
			String sNewGroups = null;
			Date dtEvent = null;
			
			while (dataCursor.moveToNext()) {
				String sType = dataCursor.getString(11);
				long lRecordsContactID = dataCursor.getLong(14);
				long lRecordsAndroidID = dataCursor.getLong(13);
				
				// A row is kept when either its contact id or its raw contact id matches,
				// mirroring the OR in the where clause.
				if (lRecordsContactID != lContactID && lRecordsAndroidID != lAndroidID) {
					Log.d("ContactsSync20", "Contact id for data type is not correct, ignoring");
					continue;
				}

				if (sType.equalsIgnoreCase(MIMETYPE_EMAIL2) || sType.equalsIgnoreCase(MIMETYPE_EMAIL)) {
					if (iEmailIndex <= 3) {
						String sEmail = dataCursor.getString(0);
						// Duplicates are detected by exact string, so case or formatting
						// differences count as separate entries.
						if (hashEmails.get(sEmail) == null) {
							hashEmails.put(sEmail, true);
								
							/* Gets the data saved in the data column. */
							int iEmailType = dataCursor.getInt(1);
							
							// An untyped email is typed by its position: first is 2, second is 1,
							// third is 3.
							if (iEmailType == 0) {
								if (iEmailIndex == 1) iEmailType = 2; // Work
								else if (iEmailIndex == 2) iEmailType = 1; // Home
								else iEmailType = 3; // Other
							}
							
							int iEmailMappedType = 0;
							// Android email types map onto the three email slots crosswise: type 1
							// goes to slot 2, type 2 to slot 1, anything else to slot 3. The label
							// column keeps the Android type, not the slot number.
							if (iEmailType == 1) { // Home
								iEmailMappedType = 2;
							} else if (iEmailType == 2) { // Work
								iEmailMappedType = 1;
							} else {
								iEmailMappedType = 3; // Other
							}

							// Make sure email mapped type is available
							if (!alAvailableEmailFields.contains(iEmailMappedType)) {
								iEmailMappedType = alAvailableEmailFields.get(0);
							}
							
							// The cast makes this remove(Object), dropping the slot number rather
							// than the element at that position.
							alAvailableEmailFields.remove((Integer)iEmailMappedType);

							valuesContact.put(ClxContacts.getEmailValue(iEmailMappedType), sEmail);
							valuesContact.put(ClxContacts.getEmailLabel(iEmailMappedType), iEmailType);
							
							iEmailIndex++;
						}
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_PHONE2)) {
					// Phones and dispatch numbers share the ten phone slots, filled in cursor
					// order.
					if (iPhoneIndex <= 10) {
						String sPhone = dataCursor.getString(0);
						if (hashPhones.get(sPhone) == null) {
							hashPhones.put(sPhone, true);
								
							/* Gets the data saved in the data column. */
							int iPhoneType = dataCursor.getInt(1);
							String sLabel = dataCursor.getString(2);
							boolean bCustomLabel = false;
							// An untyped phone with a custom label is stored as type 7.
							if (iPhoneType == 0 && sLabel != null && sLabel.length() > 0)
								bCustomLabel = true;
							
							if (bCustomLabel)
								iPhoneType = 7; // Others
							
							valuesContact.put(ClxContacts.getPhoneValue(iPhoneIndex), sPhone);
							valuesContact.put(ClxContacts.getPhoneLabel(iPhoneIndex), iPhoneType);
							
							iPhoneIndex++;
						}
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2)) { // Company
					String sCompanyName = dataCursor.getString(0);
					valuesContact.put("companyName", sCompanyName);
					String sJobTitle = dataCursor.getString(3);
					if (sJobTitle != null) {
						// A single space is stored as blank
						if (sJobTitle.equals(" ")) sJobTitle = "";
					}
					valuesContact.put("jobTitle", sJobTitle);
					valuesContact.put("department", dataCursor.getString(4));
				} else if (sType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2)) { // Address Data
					if (iAddressIndex <= 3) {
						String sStreet = dataCursor.getString(0);
						
						/* Gets the data saved in the data column. */
						int iAddressType = dataCursor.getInt(1);

						// Addresses are deduplicated on the formatted address in column 0.
						if (hashAddresses.get(sStreet) == null) {
							hashAddresses.put(sStreet, true);
							
							valuesContact.put(ClxContacts.getAddressFreeFormAddress(iAddressIndex), sStreet);
							valuesContact.put(ClxContacts.getAddressLabel(iAddressIndex), iAddressType);
							
							// Only insert custom label if iAddressType is 0
							if (iAddressType == 0)
								valuesContact.put(ClxContacts.getAddressCustomLabel(iAddressIndex), dataCursor.getString(2));

							valuesContact.put(ClxContacts.getAddressStreetAddress(iAddressIndex), dataCursor.getString(3));
							valuesContact.put(ClxContacts.getAddressCity(iAddressIndex), dataCursor.getString(6));
							valuesContact.put(ClxContacts.getAddressState(iAddressIndex), dataCursor.getString(7));
							valuesContact.put(ClxContacts.getAddressZipCode(iAddressIndex), dataCursor.getString(8));
							valuesContact.put(ClxContacts.getAddressCountry(iAddressIndex), dataCursor.getString(9));
	
							// If any address part is blank, clear the geocode data
							if (isBlankString(valuesContact, ClxContacts.getAddressStreetAddress(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.getAddressCity(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.getAddressState(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.getAddressZipCode(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.getAddressCountry(iAddressIndex))) {
								valuesContact.put(ClxContacts.getAddressLatitude(iAddressIndex), 0);
								valuesContact.put(ClxContacts.getAddressLongitude(iAddressIndex), 0);
								valuesContact.put(ClxContacts.getAddressFreeFormAddress(iAddressIndex), "");
								valuesContact.put(ClxContacts.getAddressMapFile(iAddressIndex), "");
								valuesContact.put(ClxContacts.getAddressMapFileOther(iAddressIndex), "");								
							}
							
							// Keep the geocode data of an existing address that moved to another index
							for (ExistingAddressInfo ExistingAddressCur : alExistingAddresses) {
								if (ExistingAddressCur.AddressFreeform != null && ExistingAddressCur.AddressFreeform.length() > 0) {
									if (valuesContact.containsKey(ClxContacts.getAddressFreeFormAddress(iAddressIndex))) {
										if (ExistingAddressCur.AddressFreeform.equalsIgnoreCase(valuesContact.getAsString(ClxContacts.getAddressFreeFormAddress(iAddressIndex)))) {
											valuesContact.put(ClxContacts.getAddressLatitude(iAddressIndex), ExistingAddressCur.Latitude);
											valuesContact.put(ClxContacts.getAddressLongitude(iAddressIndex), ExistingAddressCur.Longitude);
											valuesContact.put(ClxContacts.getAddressMapFile(iAddressIndex), ExistingAddressCur.MapFile);
											valuesContact.put(ClxContacts.getAddressMapFileOther(iAddressIndex), ExistingAddressCur.MapFileOther);
											Log.d("ContactsSync20", "Address index changed, copying lat/long/mapfile to new index");
										}
									}
								}
							}
							
							iAddressIndex++;
						}
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_IM2)) { // IM Data
					if (iIMIndex <= 3) {
						String sIMAdress = dataCursor.getString(0);
						
						/* Gets the data saved in the data column. */
						int iIMType = dataCursor.getInt(1);
							
						if (hashIMs.get(sIMAdress) == null) {
							hashIMs.put(sIMAdress, true);
							
							valuesContact.put(ClxContacts.getIMValue(iIMIndex), sIMAdress);
							valuesContact.put(ClxContacts.getIMLabel(iIMIndex), iIMType);
							
							// Only insert custom label if iIMType is 0
							if (iIMType == 0)
								valuesContact.put(ClxContacts.getIMCustomLabel(iIMIndex), dataCursor.getString(2));

							valuesContact.put(ClxContacts.getIMServiceProtocol(iIMIndex), dataCursor.getInt(4));
							
							iIMIndex++;
						}
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_NOTE2)) { // Notes Data
					if (m_bSyncNotes) {
						// HTC tags are removed before the notes are stored.
						String sContactNotes = removeHTCTag(dataCursor.getString(0));
						valuesContact.put("notes", sContactNotes);
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_NICKNAME2)) { // Nickname Data
					valuesContact.put("nickname", dataCursor.getString(0));
				} else if (sType.equalsIgnoreCase(MIMETYPE_WEBSITE2)) { // Website Data
					if (iWebsiteIndex <= 3) {
						String sWebsite = dataCursor.getString(0);
						
						/* Gets the data saved in the data column. */
						int iWebsiteType = dataCursor.getInt(1);
							
						if (hashWebsites.get(sWebsite) == null) {
							hashWebsites.put(sWebsite, true);
							
							valuesContact.put(ClxContacts.getURLLabel(iWebsiteIndex), iWebsiteType);
							valuesContact.put(ClxContacts.getURLURL(iWebsiteIndex), sWebsite);

							// Only insert custom label if iWebsiteType is 0
							if (iWebsiteType == 0)
								valuesContact.put(ClxContacts.getURLLabelValue(iWebsiteIndex), dataCursor.getString(2));
							
							iWebsiteIndex++;
						}
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_GROUPMEMBERSHIP2)) { // Groups Data
					if (isGroupSupported()) {
						long lGroup = dataCursor.getLong(0);
						// Group id 0 never becomes a category. The cached name is tried first,
						// then a lookup.
						if (lGroup != 0) { // Group id 0 is skipped
							String sGroup = null;
							if (m_hashGroupIdToName != null) {
								sGroup = m_hashGroupIdToName.get(lGroup);
							}
								
							if (sGroup == null)
								sGroup = lookupGroupName(lGroup);
						
							if (sGroup != null) {							
								if (sNewGroups == null) {
									sNewGroups = "";
								}
								// Group names build up as ";A;B" with a leading semicolon, and the
								// "System Group:" prefix is stripped.
								sNewGroups += ";" + sGroup.replace("System Group:", "").trim();
							}
						}
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_NAME2)) { // Name Data
					/* Gets the data saved in the data columns. */
					sName = dataCursor.getString(0);
					
					valuesContact.put("displayText", dataCursor.getString(0));
					valuesContact.put("firstName", dataCursor.getString(1));
					valuesContact.put("lastName", dataCursor.getString(2));
					valuesContact.put("prefix", dataCursor.getString(3));
					valuesContact.put("middleName", dataCursor.getString(4));
					valuesContact.put("suffix", dataCursor.getString(5));
					valuesContact.put("fullName", ClxContacts.createFullName(dataCursor.getString(1), dataCursor.getString(4), dataCursor.getString(2), dataCursor.getString(3), dataCursor.getString(5)));
				} else if (sType.equalsIgnoreCase(MIMETYPE_EVENT)) {
					if (m_bSyncBirthdayAnniversary) {
						int iEventType = dataCursor.getInt(1);
						
						// Motorola accounts store the event date in milliseconds, the others as text
						if (m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter")) {
							long lEventDate = dataCursor.getLong(0);
							dtEvent = new Date(lEventDate);
						}
						else if (m_sAccountType.equalsIgnoreCase("com.google") || 
								m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") ||
								m_sAccountType.equalsIgnoreCase("vnd.sec.contact.phone") ||
								m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext()))) {
							String sEventDate = dataCursor.getString(0);
							try {
								dtEvent = m_dtFmtEvent.parse(sEventDate);
							} catch (Exception e) {
								try {
									dtEvent = m_dtFmtEventAlt.parse(sEventDate);
									if (dtEvent != null) {
										// Date.setYear counts from 1900, so 50 sets the year to
										// 1950.
										dtEvent.setYear(50);
									}
								} catch (Exception e2) {
									Log.e("ContactsSync20", "Failed to parse contact  event field: " + sEventDate + " (Type: " + iEventType + ")");									
								}
							}
						}

						if (dtEvent != null) {
							// Only event types 3 and 1 are stored; other event types are ignored.
							if (iEventType == 3) { // Birthday
								valuesContact.put("birthday", ClxContacts.convertBirthdayAnniversary(dtEvent));
							} else if (iEventType == 1) { // Anniversary
								valuesContact.put("anniversary", ClxContacts.convertBirthdayAnniversary(dtEvent));
							}
						}
					}
				} else if (sType.equalsIgnoreCase(MIMETYPE_DISPATCH)) { // Direct Connect number
					if (ContactsSync.hasDirectConnectNumber()) { // Make sure direct connect button is enabled
						if (iPhoneIndex <= 10) {
							String sPhone = dataCursor.getString(0);
							if (hashPhones.get(sPhone) == null) {
								hashPhones.put(sPhone, true);
								
								valuesContact.put(ClxContacts.getPhoneValue(iPhoneIndex), sPhone);
								valuesContact.put(ClxContacts.getPhoneLabel(iPhoneIndex), 14);
								
								iPhoneIndex++;
							}
						}
					}
				}
			}
			dataCursor.close();

			long lSyncReadTime = System.currentTimeMillis() - lStartTime;

			// A new record whose account has a category takes that category, and its group
			// memberships are ignored.
			if (lAutoID == 0 && sAccountCategory != null && sAccountCategory.length() > 0) {
				// New records get the category of their account
				valuesContact.put("multiCategory", Categories.getNormalizedCategoryList(sAccountCategory));
				valuesContact.put("clxcategory", Categories.getFirstCategory(sAccountCategory));
			} else {
				if (isGroupSupported() && sNewGroups != null && sNewGroups.length() > 0) {
					// The excluded group is dropped only where it sits between two semicolons in
					// the list.
					sNewGroups = Categories.removeDuplicates(sNewGroups).replace(";" + m_sDJOGroupName + ";", ";");
					valuesContact.put("multiCategory", Categories.getNormalizedCategoryList(sNewGroups));
					valuesContact.put("clxcategory", Categories.getFirstCategory(sNewGroups));
				}
				
				// Don't store blank categories
				if (isBlankString(valuesContact, "clxcategory") || isBlankString(valuesContact, "multiCategory")) {
					valuesContact.remove("multiCategory");
					valuesContact.remove("clxcategory");
				}

				boolean bDeviceGroup = false;
				if (sNewGroups != null) {
					if (sNewGroups.toUpperCase().contains("MY CONTACTS"))
						bDeviceGroup = true;
				}
				
				// Existing records in a "My Contacts" group keep their categories
				if (lAutoID != 0 && bDeviceGroup) {
					valuesContact.remove("multiCategory");
					valuesContact.remove("clxcategory");
				}
			}
			
			// Unused trailing slots are blanked so values left from an earlier sync are cleared.
			for (;iPhoneIndex <= 10;iPhoneIndex++) { // Clear out phone fields not affected
				valuesContact.put(ClxContacts.getPhoneValue(iPhoneIndex), "");
			}
			
			// Email slots fill out of order, so each one is checked by key rather than continuing
			// from the index.
			for (int iFieldIndex=1;iFieldIndex <= 3;iFieldIndex++) { // Clear out email fields not affected
				if (!valuesContact.containsKey(ClxContacts.getEmailValue(iFieldIndex)))
					valuesContact.put(ClxContacts.getEmailValue(iFieldIndex), "");
			}
			
			// Unused address slots also lose their geocode data.
			for (;iAddressIndex <= 3;iAddressIndex++) {
				valuesContact.put(ClxContacts.getAddressFreeFormAddress(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressCustomLabel(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressStreetAddress(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressCity(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressState(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressZipCode(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressCountry(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressLatitude(iAddressIndex), 0);
				valuesContact.put(ClxContacts.getAddressLongitude(iAddressIndex), 0);
				valuesContact.put(ClxContacts.getAddressMapFile(iAddressIndex), "");
				valuesContact.put(ClxContacts.getAddressMapFileOther(iAddressIndex), "");
			}
			for (;iIMIndex <= 3;iIMIndex++) { // Clear out IM fields not affected
				valuesContact.put(ClxContacts.getIMValue(iIMIndex), "");
			}
			for (;iWebsiteIndex <= 3;iWebsiteIndex++) { // Clear out website fields not affected
				valuesContact.put(ClxContacts.getURLURL(iWebsiteIndex), "");
			}

			// This only logs; the new full name is still written.
			if (valuesContact.containsKey("fullName") && sFullName != null) {
				if (!sFullName.equalsIgnoreCase(valuesContact.getAsString("fullName")))
					Log.d("ContactsSync20", "WARNING!! syncRecordToCLDB2() - Fullname field changed on update: '" + sFullName + "' changed to '" + valuesContact.getAsString("fullName") + "'");
			}
			
			boolean bRingtoneChanged = false;
			if (App.isRingtoneSupported()) {
				if (sRingtone != null && (sRingtone.length() > 0)) {	
					if (lRingtone > 0) {
						sDBRingtoneAndroidID = App.DB.getRingtoneAndroidId(lRingtone);
					}
					
					// The ringtone is written only when the stored one has a different Android id,
					// and only if RingtoneManager can resolve the URI.
					if (sDBRingtoneAndroidID == null || !sDBRingtoneAndroidID.equalsIgnoreCase(sRingtone)) {
						Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(sRingtone));
						if (ringtone != null) {
							// Don't change the ringtone of the category, add a new one instead
							if (bRingtoneInheritFromCategory)
								lRingtone = 0;
	
							valuesRingtone.put("id", sRingtone);
							// The ringtone row records the first three phone numbers from this
							// sync.
							if (valuesContact.containsKey("phoneValue1"))
								valuesRingtone.put("phone1", valuesContact.getAsString("phoneValue1"));
							if (valuesContact.containsKey("phoneValue2"))
								valuesRingtone.put("phone2", valuesContact.getAsString("phoneValue2"));
							if (valuesContact.containsKey("phoneValue3"))
								valuesRingtone.put("phone3", valuesContact.getAsString("phoneValue3"));
							valuesRingtone.put("title", ringtone.getTitle(mContext));
							
							// Add or update depending on if ID is set
							if (lRingtone > 0) {
								App.DB.updateRingtone(lRingtone, valuesRingtone);
							} else {
								lRingtone = App.DB.addRingtone(valuesRingtone);
								valuesContact.put("ringtoneID", lRingtone);
							}
							bRingtoneChanged = true;
						}
					}
				} else {
					// An empty or null ringtone setting clears the contact's ringtone link.
					valuesContact.put("ringtoneID", 0); // Reset ringtone
				}
			}
			
			if (valuesContact.containsKey("fullName"))
				valuesContact.put("searchName", ClxContacts.getSearchName(valuesContact.getAsString("fullName")));
			
			if (valuesContact.containsKey("companyName"))
				valuesContact.put("searchCompany", ClxContacts.getSearchCompany(valuesContact.getAsString("companyName")));
			
			// Add or update account details for this record
			valuesContact.put("androidAccountName", m_sAccountName);
			valuesContact.put("androidAccountType", m_sAccountType);
			valuesContact.put("modifiedHH", Calendar.getInstance().getTimeInMillis());

			// The Android id is written only for a new record. A dedupe match below may still turn
			// this into an update.
			if (lAutoID == 0)
				valuesContact.put("id", lAndroidID);
			
			boolean bDeDupeSuccessful = false;
			// Dedupe runs only for records not yet linked to a CLDB row. In consecutive mode the
			// search starts at the autoid right after the last match.
			if (lAutoID == 0) { // Only dedupe if this is an insert action
				long[] lDuplicateRecordAutoIDs;
				if (m_bUseDedupeConsecutiveLogic)
					lDuplicateRecordAutoIDs = App.DB.findDuplicateContacts(valuesContact, m_lLastDedupeId + 1);
				else
					lDuplicateRecordAutoIDs = App.DB.findDuplicateContacts(valuesContact);
				
				if (lDuplicateRecordAutoIDs != null && lDuplicateRecordAutoIDs.length > 0) {
					lAutoID = lDuplicateRecordAutoIDs[0];

					Log.d("ContactsSync20", "Deduping record to android id " + lAndroidID + " [Autoid=" + lAutoID + "]");
					
					/**
					 * Keep track of last ID so the next sync can be sequential and easier to do
					 */
					if (lAutoID == (m_lLastDedupeId + 1))
						m_iDedupeConsecutiveMatches++;
					else
						m_iDedupeConsecutiveMatches = 0;

					/**
					 * If we get 3 in a row or more, enable the consequtive logic if it isn't already enabled
					 */
					if (m_iDedupeConsecutiveMatches >= 3) {
						if (!m_bUseDedupeConsecutiveLogic) {
							m_bUseDedupeConsecutiveLogic = true;
							Log.d("ContactsSync20", "Enabling consequtive dedupe logic mode for faster results");
						}
					} else {
						if (m_bUseDedupeConsecutiveLogic) {
							m_bUseDedupeConsecutiveLogic = false;
							Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since match found is not consequtive");
						}
					}
					
					// Update the last dedupe autoid found
					m_lLastDedupeId = lAutoID;
					
					// Also make sure to strip out blanks so they don't overwrite data already in the record
					removeBlankValues(valuesContact);

					bDeDupeSuccessful = true;
				} else {
					if (m_bUseDedupeConsecutiveLogic) {
						m_bUseDedupeConsecutiveLogic = false;
						Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since no match found");
					}
				}
			}
			
			// New contacts get the owner
			if (lAutoID == 0 && isOwnerSupported()) {
				valuesContact.put("userID", m_sOwnerName);
			}

			boolean bDataUpdated = false;
			
			long lWriteStartTime = System.currentTimeMillis();
			if (lAutoID != 0) { // Update
				boolean bContactChanged = false;
				// A ringtone change forces a full update even when no contact field differs.
				if (bRingtoneChanged)
					bContactChanged = true;
				else
					bContactChanged = App.DB.isContactChanged(valuesContact, lAutoID);

				if (bContactChanged) {
					// Success means at least one row was updated.
					bDataUpdated = App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lAutoID)), valuesContact, null, null) > 0;
					bResult = bDataUpdated;
						
					if (lRingtone > 0) {
						if (App.isRingtoneSupported()) {
							// Links the record's phones to its ringtone, and only after a real
							// update.
							App.DB.updateRingtonePhones(lAutoID, lRingtone);
						}
					}
				} else { // Just update versions number to cut down on comparing for future synch tests
					bResult = true;
					Log.d("ContactsSync20", "No fields changed");

					// With nothing changed, only the version is written, plus the id when this row
					// was just deduped, so the record links to this Android contact.
					valuesContact.clear();
					valuesContact.put("version", lVersion);
					// If deduping, also update the ID we match against
					if (bDeDupeSuccessful)
						valuesContact.put("id", lAutoID);

					App.DB.updateContact(lAutoID, valuesContact);
				}
			} else { // Insert
				bAdded = true;
				lAutoID = App.DB.insert(ClxContacts.CONTENT_URI, valuesContact);

				if (lAutoID > 0) {
					bResult = true;
				}
			}

			// Store the contact picture
			String sContactPic = getContactPhoto(lAndroidID, lAutoID);
			if (sContactPic != null && sContactPic.length() > 0) {
				valuesContact.clear();
				valuesContact.put("pictureFile", sContactPic);
				valuesContact.put("pictureFileSquare", sContactPic);
				valuesContact.put("modifiedHH", System.currentTimeMillis());
				App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lAutoID)), valuesContact, null, null);
			}

			if (sName == null && valuesContact.containsKey("companyName")) {
				sName = "Company: " + valuesContact.getAsString("companyName");
			}

			long lWriteTime = System.currentTimeMillis() - lWriteStartTime;
			m_lTotalReadTime += lSyncReadTime;
			m_lTotalWriteTime += lWriteTime;

			if (bResult) {
				if (bAdded) {
					SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
					Log.d("ContactsSync20", "syncRecordToCLDB2() record added: " + sName + " (RT: " + lSyncReadTime + "ms, WT: " + lWriteTime + "ms)" + " [Autoid=" + lAutoID + "]");
				} else {
					SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
					Log.d("ContactsSync20", "syncRecordToCLDB2() record updated: " + sName + " (RT: " + lSyncReadTime + "ms, WT: " + lWriteTime + "ms)" + " [Autoid=" + lAutoID + "]");
				}
			} else {
				if (bAdded) {
					SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
					Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to add: " + sName);
				} else {
					SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
					Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to update: " + sName);
				}
			}
		} catch (Exception e) { 
			Log.e("ContactsSync20", "syncRecordToCLDB2", e);
		}

		return bResult;
	}

}
