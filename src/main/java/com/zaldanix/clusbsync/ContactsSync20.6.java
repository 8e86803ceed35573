/*
 * Copies one Android contact into the app's contact table, either adding a new row or updating the
 * matching one, and keeps running counters and timings across calls. syncRecordToCLDB2 first reads
 * the contact's account details and category, plus any stored row with its ringtone and saved
 * address positions. It then walks every ContactsContract data row of the contact and fills one
 * ContentValues with fixed-size email, phone, IM, address and website slots, plus name, company,
 * notes, events and group names. Empty slots are then blanked, the ringtone is recorded, and a new
 * record may be merged into a duplicate row before the insert or update. The dedupe fields and
 * account fields are instance state shared between successive calls, so each call's outcome shapes
 * how the next new contact is matched.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

@SuppressLint("NewApi")

public class ContactsSync20 implements ContactsSyncInterface
{
	/**
	 * Context used only to resolve the contact's ringtone URI into a Ringtone and read its title.
	 */
	private Context mContext = null;
	/**
	 * Resolver for both queries made per contact: the account lookup on CONTACT_URI and the read
	 * of all ContactsContract.Data rows.
	 */
	private ContentResolver mContent = null;
	
	/**
	 * Cache of group id to group name, consulted before lookupGroupName; it may be null, in which
	 * case every group row falls through to the lookup.
	 */
	private Hashtable<Long, String> m_hashGroupIdToName = null;
	
	/**
	 * Overwritten from the account query of each synced contact, then read by the event-date
	 * parsing and written into the androidAccountName and androidAccountType columns.
	 */
	private String  m_sAccountName = null;
	private String  m_sAccountType = null;
	/**
	 * When true, notes are preset to an empty string, so a contact whose note was removed on the
	 * device also has its stored note cleared.
	 */
	private boolean m_bSyncNotes = true;
	/**
	 * Event rows (birthday, anniversary) are ignored entirely unless this is true.
	 */
	private boolean m_bSyncBirthdayAnniversary = false;
	
	/**
	 * The account query reads columns 2, 3 and 4 of this projection, so it must hold at least five
	 * columns in that order.
	 */
	private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;
	
	/**
	 * Column order is load-bearing: the data loop reads by position, so 0 to 9 are DATA1 to
	 * DATA10, 10 is DATA15, 11 the MIME type, 12 the row id, 13 the raw contact id and 14 the
	 * contact id. Inserting or reordering a column shifts every kind's parsing.
	 */
	private final String[] FIELDS2_DATA_ALL = { 
        ContactsContract.Data.DATA1,
        ContactsContract.Data.DATA2,
        ContactsContract.Data.DATA3,
        ContactsContract.Data.DATA4,
        ContactsContract.Data.DATA5,
        ContactsContract.Data.DATA6,
        ContactsContract.Data.DATA7,
        ContactsContract.Data.DATA8,
        ContactsContract.Data.DATA9,
        ContactsContract.Data.DATA10,
        ContactsContract.Data.DATA15,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data._ID,
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.Data.CONTACT_ID
	};
	
	/**
	 * Queried with a single selection argument, the Android id, to get the version and account of
	 * one contact.
	 */
	private Uri             CONTACT_URI = null;
	private String          CONTACT_URI_SELECTION = null;
	/**
	 * Parser for string event dates from the account types that store them as text; parse failures
	 * are caught per row.
	 */
	private ClxSimpleDateFormat m_dtFmtEvent = null;
	/**
	 * MIME type strings compared case-insensitively against each data row; emails match either of
	 * two values, and the dispatch type adds extra phone entries.
	 */
	private String          MIMETYPE_EMAIL;
	private String          MIMETYPE_NAME2;
	private String          MIMETYPE_PHONE2;
	private String          MIMETYPE_EMAIL2;
	private String          MIMETYPE_GROUPMEMBERSHIP2;
	private String          MIMETYPE_POSTALADDRESS2;
	private String          MIMETYPE_ORGANIZATION2;
	private String          MIMETYPE_NOTE2;
	private String          MIMETYPE_IM2;
	private String          MIMETYPE_WEBSITE2;
	private String          MIMETYPE_NICKNAME2;
	private String          MIMETYPE_EVENT;
	private String          MIMETYPE_DISPATCH;
	
	public int    SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE      = 0; // Track records updated from the Android
	public int    SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE        = 0; // Track records added from the Android (did not already exist in CL)
	/**
	 * The two failure counters grow only when the insert returned no id or the update touched no
	 * rows; exceptions and a null data cursor change no counter.
	 */
	public int    SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	public int    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;
	
	/**
	 * Running totals across all calls, each one fed by the per-contact read and write durations
	 * measured in syncRecordToCLDB2.
	 */
	private long m_lTotalReadTime  = 0;
	private long m_lTotalWriteTime = 0;
	
	/**
	 * Fallback category used when the contact's account maps to no category.
	 */
	private String m_sDefaultCategory = null;
	
	// Used to improve the dedupe logic when importing from the device
	protected boolean m_bUseDedupeConsecutiveLogic = false; // We start by searching for dupes across all contacts, but if we get dupe matches on consecutive autoids, we change to the condensed logic
	/**
	 * Autoid of the last row a new contact was merged into; it starts at 0, so a first
	 * consecutive-mode search would begin at row 1.
	 */
	protected long    m_lLastDedupeId; 
	protected int     m_iDedupeConsecutiveMatches = 0;
	
	// We need to remember the lat/lon/mapfile of the existing address since we may not get these details resynced the next time.
	private class ExistingAddressInfo
	{
		/**
		 * One snapshot per address slot of the stored row, so lat/long and map files can be
		 * carried over when the same freeform address arrives again, even in a different slot.
		 */
		public String AddressFreeform = null;
		public String MapFile         = null;
		public String MapFileOther    = null;
		public double Latitude        = 0;
		public double Longitude       = 0;
	}
	
	/**************************************************************************
	* syncRecordToCLDB2
	* 
	* Reads one Android contact and adds or updates it in the CL database.
	**************************************************************************/
	protected boolean syncRecordToCLDB2(long androidId, long androidContactVersion, long androidContactId, String sRingtoneUri)
	{
		// Both arrays carry the ids used as selection arguments; the order in SELDATA_CLXRAW must
		// match the RAW_CONTACT_ID then CONTACT_ID placeholders of the data query.
		final String[] SELDATA_CONTACTRAW          = { Long.toString(androidId) };
		final String[] SELDATA_CLXRAW              = { Long.toString(androidId), Long.toString(androidContactId) };
		ContentValues      values                  = new ContentValues();
		ContentValues  ringtoneValues              = new ContentValues();
		// Per-kind duplicate filters keyed by the raw string, so only exact repeats are skipped;
		// the same number written two ways fills two slots.
		HashMap<String, Boolean> hashEmailAddresses= new HashMap<String, Boolean>();
		HashMap<String, Boolean> hashPhoneNumbers  = new HashMap<String, Boolean>();
		HashMap<String, Boolean> hashAddresses     = new HashMap<String, Boolean>();
		HashMap<String, Boolean> hashIMs           = new HashMap<String, Boolean>();
		HashMap<String, Boolean> hashWebsites      = new HashMap<String, Boolean>();
		ArrayList               arGroupIds         = new ArrayList();
		// Zero means no stored row is known; it becomes the stored row id, the id of a duplicate
		// row, or the id returned by the insert.
		long                    lAutoId            = 0;
		boolean                 bResult            = false;
		boolean                 bNew               = false; // Indicates if this is a record insert or update
		// Set when a ringtone was written or a duplicate row was matched; it forces the update
		// even if isContactChanged would report no change.
		boolean                 bValueUpdated      = false;
		String                  sGroupConcat       = null;
		String                  sCategory          = null;
        // Ringtone row of the stored contact, or the category default when the contact has none,
        // in which case bUpdateRingtone marks it as shared.
        long    lRingtoneId     = 0;
        boolean bUpdateRingtone = false;
        
		Runtime rt              = Runtime.getRuntime();
		long    lStartTime      = 0;
		long    lReadTime       = 0;
		long    lWriteTime      = 0;
		String  sName           = null;
		String  sFullNameBefore = null;
		
		try
		{
			// Filled only when a stored row exists, with one entry for each of the three address
			// slots, blank or not.
			ArrayList<ExistingAddressInfo> stlstresFreeformFromCLDB = new ArrayList<ExistingAddressInfo>();
			// Pool of free email slots 1 to 3; each email takes its preferred slot if still free,
			// otherwise the lowest remaining one, which keeps the three email fields distinct.
			ArrayList<Integer> alFreeFormFieldsEntries=new ArrayList<Integer>();
			for (int i=1; i<=3; i++)
				alFreeFormFieldsEntries.add(i);
			
	        // Presetting these to empty strings means a field that no data row supplies overwrites
	        // the stored value with blank instead of leaving it untouched.
	        if (m_bSyncNotes)
	        	values.put("notes", "");
	        
	        values.put("companyName", "");
	        values.put("nickname", "");
	        values.put("jobTitle", "");
	        values.put("clxcategory", "");
	        values.put("multiCategory", "");
	        
	        // Look up the existing CL record for this android id
	        lAutoId = App.DB.getContactAutoid(androidId);
	        
	        // Read the account information for this contact and the category assigned to that account
	        // (columns: 2 = version, 3 = account type, 4 = account name)
	        lStartTime = System.currentTimeMillis();
	        // Column 2 supplies the version stored with the record, and columns 3 and 4 decide the
	        // account category and later the event date format.
	        Cursor cursorAccounts = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, SELDATA_CONTACTRAW, null);
	        if (cursorAccounts != null)
	        {
	        	if (cursorAccounts.moveToFirst())
	        	{
	        		values.put("version", cursorAccounts.getInt(2));
	        		m_sAccountType = cursorAccounts.getString(3);
	        		m_sAccountName = cursorAccounts.getString(4);
	        		
	        		sCategory = getCategoryForAccount(m_sAccountName, m_sAccountType);
	        		
	        		// The account's category wins; the default category applies only when that
	        		// lookup gives null or an empty string.
	        		if ((sCategory == null || sCategory.length() == 0) && m_sDefaultCategory != null && m_sDefaultCategory.length() > 0)
	        			sCategory = m_sDefaultCategory;
	        	}
	        	cursorAccounts.close();
	        }
	        
	        // Read in the existing record, if there is one
	        if (lAutoId > 0)
	        {
	        	Cursor cursorContacts = App.DB.getContact(lAutoId);
	        	if (cursorContacts != null)
	        	{
	        		String sExistingCategory = null;
	        		
	        		if (cursorContacts.moveToFirst())
	        		{
	        			// Column indices are fixed positions in the stored contact cursor and must
	        			// follow its column layout.
	        			lRingtoneId       = cursorContacts.getLong(130);   // ringtone id
	        			sExistingCategory = cursorContacts.getString(127); // category
	        			sFullNameBefore   = cursorContacts.getString(102); // full name
	        			
        		        // Each of the three slots is captured, even empty ones, so the address
        		        // matching below can compare against every stored address.
        		        for (int i=1; i<=3; i++)
        		        {
				        	String sFreeform = cursorContacts.getString(ClxContacts.getAddressFreeformAddressCol(i));
				        	String sMapFile      = cursorContacts.getString(ClxContacts.getAddressMapFileCol(i));
				        	String sMapFileOther = cursorContacts.getString(ClxContacts.getAddressMapFileOtherCol(i));
				        	double dlLatitude    = cursorContacts.getDouble(ClxContacts.getAddressLatitudeCol(i));
				        	double dlLongitude   = cursorContacts.getDouble(ClxContacts.getAddressLongitudeCol(i));
				        	
			        		String sAddressFreeform = sFreeform;
			        		
			        		ExistingAddressInfo existingAddressInfo = new ExistingAddressInfo();
			        		existingAddressInfo.AddressFreeform = sAddressFreeform;
			        		existingAddressInfo.MapFile         = sMapFile;
			        		existingAddressInfo.MapFileOther    = sMapFileOther;
			        		existingAddressInfo.Latitude        = dlLatitude;
			        		existingAddressInfo.Longitude       = dlLongitude;
		        	
			        		stlstresFreeformFromCLDB.add(existingAddressInfo);
			        	}
	        		}
	        		
        			cursorContacts.close();
	        			
	        		// If there is no ringtone for this contact yet then we check the category default ringtone
	        		if (lRingtoneId == 0)
	        		{
	        			// Falling back to the category ringtone marks it as shared, so a new
	        			// device ringtone later adds its own entry instead of overwriting the
	        			// category's.
	        			lRingtoneId      = App.DB.getRingtoneForCategories(sExistingCategory);
	        			if (lRingtoneId > 0)
	        				bUpdateRingtone  = true;
	        		}
	        	}
	        }
		        
           	// Read all data rows of this contact
	        Cursor cursor = mContent.query(ContactsContract.Data.CONTENT_URI, FIELDS2_DATA_ALL, "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?)", SELDATA_CLXRAW, ContactsContract.Data.RAW_CONTACT_ID);
	        
	        // A null data cursor ends the sync with false before any counter or timing total is
	        // touched.
	        if (cursor == null)
	        	return false;
	        
	        // Each counter is the next free 1-based slot for its kind; the limits are 3 for
	        // emails, IMs, addresses and websites and 10 for phones, and extra rows beyond a limit
	        // are dropped.
	        int iPhoneNum = 1;
	        int iEmailNum = 1;
	        int iAddrNum  = 1;
	        int iImNum    = 1;
	        int iUrlNum   = 1;
	        Date dtGeneric= null;
	        
	        if (cursor != null && cursor.moveToFirst())
	        {
	        	do
	        	{
	        		String  sMIMEType  = cursor.getString(11);
	        		// The variable names are crossed: this one holds column 14, the contact id,
	        		// and the next holds column 13, the raw contact id.
	        		long    iContactID_RawContact = cursor.getLong(14);
	        		long    iRawID_ContactsRaw = cursor.getLong(13);
	        		
	        		// The query already selects on these ids; this repeats the check per row and
	        		// logs any row that matches neither.
	        		if (iContactID_RawContact == androidContactId || iRawID_ContactsRaw == androidId)
	        		{
		        		if (sMIMEType.equalsIgnoreCase(MIMETYPE_EMAIL2) || sMIMEType.equalsIgnoreCase(MIMETYPE_EMAIL))
		        		{
		        			// Only the first three distinct emails are kept; this cap also
		        			// guarantees the slot pool is never empty when its first entry is
		        			// taken.
		        			if (iEmailNum <= 3)
		        			{
		        				String sEmail = cursor.getString(0);
		        				
		        				// Skip duplicate values
		        				if (hashEmailAddresses.get(sEmail) == null)
		        				{
		        					hashEmailAddresses.put(sEmail, true);
		        				
		        					int iType = cursor.getInt(1);
			        			
		        					// Custom types get a label based on their position
		        					if (iType == 0)
		        					{
		        						switch(iEmailNum)
				        				{
				        					case 1:
				        						iType = 2;
				        						break;
				        						
				        					case 2:
				        						iType = 1;
				        						break;
				        						
				        					case 3:
				        						iType = 3;
				        						break;
				        						
				        					default:
				        						iType = 3;
				        						break;
				        				}
		        					}
		        					
		        					// Map the label to the email field index
		        					int iIndex;
		        					// With the Android constants HOME=1, WORK=2 and OTHER=3, home
		        					// maps to slot 2, work to slot 1 and other or anything else to
		        					// slot 3. Three custom emails therefore land in slots 1, 2 and
		        					// 3 in order.
		        					switch(iType)
			        				{
			        					case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
			        						iIndex = 2;
			        						break;
			        						
			        					case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
			        						iIndex = 1;
			        						break;
			        						
			        					case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
			        						iIndex = 3;
			        						break;
			        						
			        					default:
			        						iIndex = 3;
			        						break;
			        				}
		        				
		        					// Make sure that the mapped index can be used, otherwise we use the next one available from our list
		        					if (alFreeFormFieldsEntries.contains(iIndex) == false)
		        						iIndex = alFreeFormFieldsEntries.get(0);
		        				
		        					// Remove the current index from our usable list so that unique email fields are maintained
		        					alFreeFormFieldsEntries.remove(Integer.valueOf(iIndex));
			        			
		        					// Example: a home email first takes slot 2, leaving [1,3]; a
		        					// second custom email becomes type 1, whose slot 2 is taken,
		        					// so it goes to slot 1 while still labelled type 1.
		        					values.put(ClxContacts.getEmailValue(iIndex), sEmail);
		        					values.put(ClxContacts.getEmailLabel(iIndex), iType);
		        					
		        					// This advances only after a stored email, so duplicates do
		        					// not use up one of the three places.
		        					iEmailNum++;
		        				}
		        			}
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_PHONE2))
		        		{
		        			// Phones fill slots 1 to 10 in arrival order, with the device's type
		        			// stored as-is as the label.
		        			if (iPhoneNum <= 10)
		        			{
		        				String sPhone = cursor.getString(0);
		        			
		        				// Skip duplicate values
		        				if (hashPhoneNumbers.get(sPhone) == null)
		        				{
		        					hashPhoneNumbers.put(sPhone, true);
		        				
		        					values.put(ClxContacts.getPhoneValue(iPhoneNum), sPhone);
		        					values.put(ClxContacts.getPhoneLabel(iPhoneNum), cursor.getInt(1));
		        	
		        					iPhoneNum++;
		        				}
                		     }
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_IM2))
		        		{
		        			// IMs fill slots in order; the type comes from DATA2, a custom label
		        			// from DATA3 when the type is 0, and the protocol from DATA5.
		        			if (iImNum <= 3)
		        			{
		        				String sIm = cursor.getString(0);
		        				int    iLabel = cursor.getInt(1);
		        			
		        				// Skip duplicate values
		        				if (hashIMs.get(sIm) == null)
		        				{
		        					hashIMs.put(sIm, true);
		        				
		        					values.put(ClxContacts.getIMValue(iImNum), sIm);
		        					values.put(ClxContacts.getIMLabel(iImNum), iLabel);
		        					
				        			if (iLabel == 0)
				        				values.put(ClxContacts.getIMCustomLabel(iImNum), cursor.getString(2));
				        			
				        			values.put(ClxContacts.getIMServiceProtocol(iImNum), cursor.getInt(4));
		        	
		        					iImNum++;
		        				}
                		     }
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
		        		{
		        			// Addresses fill slots 1 to 3 in order; DATA1 is the freeform text and
		        			// DATA2 and DATA3 the type and custom label.
		        			if (iAddrNum <= 3)
		        			{
		        				String sAddress = cursor.getString(0);
		        				int    iLabel   = cursor.getInt(1);
		        			
		        				// Skip duplicate values
		        				if (hashAddresses.get(sAddress) == null)
		        				{
		        					hashAddresses.put(sAddress, true);
		        				
		        					values.put(ClxContacts.getAddressFreeFormAddress(iAddrNum), sAddress);
		        					values.put(ClxContacts.getAddressLabel(iAddrNum), iLabel);
		        					
				        			if (iLabel == 0)
				        				values.put(ClxContacts.getAddressCustomLabel(iAddrNum), cursor.getString(2));
				                		 
				                	// Cursor positions 3, 6, 7, 8 and 9 are DATA4, DATA7, DATA8,
				                	// DATA9 and DATA10 in the projection above.
				                	values.put(ClxContacts.getAddressStreetAddress(iAddrNum), cursor.getString(3));
				                	values.put(ClxContacts.getAddressCity(iAddrNum), cursor.getString(6));
				                	values.put(ClxContacts.getAddressState(iAddrNum), cursor.getString(7));
				                	values.put(ClxContacts.getAddressZipCode(iAddrNum), cursor.getString(8));
				                	values.put(ClxContacts.getAddressCountry(iAddrNum), cursor.getString(9));
            		        	
				                	// If the values aren't proper we clear out values
				                	if (isBlankString(values, ClxContacts.getAddressStreetAddress(iAddrNum)) || 
				                		isBlankString(values, ClxContacts.getAddressCity(iAddrNum)) ||
				                		isBlankString(values, ClxContacts.getAddressState(iAddrNum)) ||
				                		isBlankString(values, ClxContacts.getAddressZipCode(iAddrNum)) ||
				                		isBlankString(values, ClxContacts.getAddressCountry(iAddrNum)))
                		        	{
				                		// If isBlankString reports any of the five structured
				                		// parts blank, the freeform text, coordinates and map
				                		// files of this slot are cleared.
				                		values.put(ClxContacts.getAddressLatitude(iAddrNum), 0);
				                		values.put(ClxContacts.getAddressLongitude(iAddrNum), 0);
				                		values.put(ClxContacts.getAddressFreeFormAddress(iAddrNum), "");
				                		values.put(ClxContacts.getAddressMapFile(iAddrNum), "");
				                		values.put(ClxContacts.getAddressMapFileOther(iAddrNum), "");
                		        	}
				                	
				                	// Keep the stored position and map files if the address hasn't changed
				                	for (ExistingAddressInfo existingAddressInfo : stlstresFreeformFromCLDB)
				                	{
				                		// A cleared freeform is an empty string and never matches
				                		// a non-empty stored address, so stored coordinates and
				                		// map files return only for an address kept intact. A
				                		// match against any stored slot counts, which is how an
				                		// address that moved slots keeps its data.
				                		if (existingAddressInfo.AddressFreeform != null && existingAddressInfo.AddressFreeform.length() > 0 && values.containsKey(ClxContacts.getAddressFreeFormAddress(iAddrNum)))
				                		{
				                			String sAddressFreeform = existingAddressInfo.AddressFreeform;
				                			if (sAddressFreeform.equalsIgnoreCase(values.getAsString(ClxContacts.getAddressFreeFormAddress(iAddrNum))))
				                			{
				                				values.put(ClxContacts.getAddressLatitude(iAddrNum), existingAddressInfo.Latitude);
				                				values.put(ClxContacts.getAddressLongitude(iAddrNum), existingAddressInfo.Longitude);
				                				values.put(ClxContacts.getAddressMapFile(iAddrNum), existingAddressInfo.MapFile);
				                				values.put(ClxContacts.getAddressMapFileOther(iAddrNum), existingAddressInfo.MapFileOther);
				                		
				                				Log.d("ContactsSync20", "Address index changed, copying lat/long/mapfile to new index");
				                			}
				                		}
				                	}
				        		 
				                	iAddrNum++;
		        				}
                		     }
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
		        		{
		        			// Company comes from DATA1 and job title from DATA4; a later
		        			// organization row overwrites an earlier one.
		        			values.put("companyName", cursor.getString(0));
		        			
				        	String sJobTitle = cursor.getString(3);
            		        		 
				        	// A title of exactly one space is stored as empty; other whitespace is
				        	// kept.
				        	if (sJobTitle != null && sJobTitle.equals(" "))
				        		sJobTitle = "";
		        			values.put("jobTitle", sJobTitle);
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_NOTE2))
		        		{
		        			// Notes pass through removeHTCTag before storing, and only when note
		        			// syncing is on.
		        			if (m_bSyncNotes)
		        				values.put("notes", removeHTCTag(cursor.getString(0)));
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_NICKNAME2))
		        			values.put("nickname", cursor.getString(0));
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_WEBSITE2))
		        		{
		        			if (iUrlNum <= 3)
		        			{
		        				String sWebsite = cursor.getString(0);
		        				int    iLabel   = cursor.getInt(1);
		        			
		        				// Skip duplicate values
		        				if (hashWebsites.get(sWebsite) == null)
		        				{
		        					hashWebsites.put(sWebsite, true);
		        				
		        					values.put(ClxContacts.getURLLabel(iUrlNum), iLabel);
		        					values.put(ClxContacts.getURLURL(iUrlNum), sWebsite);
		        					
		        					if (iLabel == 0)
		        						values.put(ClxContacts.getURLLabelValue(iUrlNum), cursor.getString(2));
				        	
		        					iUrlNum++;
		        				}
                		     }
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_GROUPMEMBERSHIP2))
		        		{
		        			// A group id of 0 is skipped; names come from the cache, else from
		        			// lookupGroupName, and unresolved ids are dropped.
		        			if (isGroupSupported())
		        			{
	        					long lGroupId = cursor.getLong(0);
	        					if (lGroupId != 0)
	        					{
	        						String sGroup = null;
				        			
	        						if (m_hashGroupIdToName != null)
	        							sGroup = m_hashGroupIdToName.get(lGroupId);
				        			
	        						if (sGroup == null)
	        							sGroup = lookupGroupName(lGroupId);
			        			
	        						if (sGroup != null)
	        						{
	        							if (sGroupConcat == null)
	        								sGroupConcat = "";
				        		
	        							// Each name is appended with a leading separator, so
	        							// groups "Friends" and "System Group:Family" give
	        							// ";Friends;Family".
	        							sGroupConcat += ";" + sGroup.replace("System Group:", "").trim();
	        						}
	        					}
		        			}
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_NAME2))
		        		{
		        			sName = cursor.getString(0); // DISPLAY_NAME
		        			values.put("displayText", cursor.getString(0)); // DISPLAY_NAME
		        			values.put("firstName", cursor.getString(1));  // GIVEN_NAME
		        			values.put("lastName", cursor.getString(2)); // FAMILY_NAME
		        			values.put("prefix", cursor.getString(3));    // PREFIX
		        			values.put("middleName", cursor.getString(4)); // MIDDLE_NAME
		        			values.put("suffix", cursor.getString(5));   // SUFFIX
		        			// Display name, given, family, prefix, middle and suffix come from
		        			// DATA1 to DATA6; the full name is rebuilt from the parts rather than
		        			// taken from the display name.
		        			values.put("fullName", ClxContacts.createFullName(cursor.getString(1), cursor.getString(4), cursor.getString(2), cursor.getString(3), cursor.getString(5)));
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_EVENT))
		        		{
		        			if (m_bSyncBirthdayAnniversary)
		        			{
		        				int iType = cursor.getInt(1);
		        				// For this account type DATA1 is read as a millisecond timestamp.
		        				if ("com.motorola.android.buacontactadapter".equalsIgnoreCase(m_sAccountType))
		        				{
		        					long lDate = cursor.getLong(0);
		        					dtGeneric = new Date(lDate);
		        				}
		        				else if ("com.google".equalsIgnoreCase(m_sAccountType) || "com.htc.android.pcsc".equalsIgnoreCase(m_sAccountType) || "vnd.sec.contact.phone".equalsIgnoreCase(m_sAccountType))
		        				{
		        					// For these three account types DATA1 is a date string parsed
		        					// with m_dtFmtEvent; for any other account type no date is
		        					// read from this row.
		        					String sDate = cursor.getString(0);
			        			
		        					try
		        					{
		        						dtGeneric = m_dtFmtEvent.parse(sDate);
		        					}
		        					catch(Exception ex)
		        					{
		        						Log.e("ContactsSync20", "Failed to parse contact  event field: " + sDate + " (Type: " + iType + ")"); 
		        					}
		        				}
			        		
		        				// Only birthday and anniversary types are stored; other event
		        				// types are ignored.
		        				if (dtGeneric != null)
		        				{
		        					if (iType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
		        					{
		        						values.put("birthday", ClxContacts.convertBirthdayAnniversary(dtGeneric));
		        					}
		        					else if (iType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
		        					{
		        						values.put("anniversary", ClxContacts.convertBirthdayAnniversary(dtGeneric));
		        					}
		        				}
		        			}
		        		}
		        		else if (sMIMEType.equalsIgnoreCase(MIMETYPE_DISPATCH) && ContactsSync.hasDirectConnectNumber())
		        		{
		        			// Dispatch numbers share the phone slots, counter and duplicate
		        			// filter, so they compete with ordinary phones for the ten places and
		        			// are given label 14.
		        			if (iPhoneNum <= 10)
		        			{
		        				String sPhone = cursor.getString(0);
		        			
		        				// Skip duplicate values
		        				if (hashPhoneNumbers.get(sPhone) == null)
		        				{
		        					hashPhoneNumbers.put(sPhone, true);
		        				
		        					values.put(ClxContacts.getPhoneValue(iPhoneNum), sPhone);
		        					values.put(ClxContacts.getPhoneLabel(iPhoneNum), 14); // Direct connect label
		        	
		        					iPhoneNum++;
		        				}
                		     }
		        		}
	        		}
	        		else
	        		{
		        		Log.d("ContactsSync20", "Contact id for data type is not correct, ignoring");
	        		}
	        	} while (cursor.moveToNext());
	        }
        	cursor.close();
        	
        	// Read time covers the account query, the stored-record read and the data-row walk,
        	// because lStartTime was taken before the account query.
        	lReadTime = System.currentTimeMillis() - lStartTime;
	        
        	// Setup the category and multicategory
	        if (lAutoId == 0 && sCategory != null && sCategory.length() > 0) // Use the group from the account since this is a new record
	        {
	    		// New records take the account's category; group memberships are ignored in that
	    		// case.
	    		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
	    		values.put("clxcategory", Categories.getFirstCategory(sCategory));
	        }
	        else
	        {
	        	// Otherwise the concatenated device groups supply the categories, when groups are
	        	// supported and at least one name was collected.
	        	if (isGroupSupported() == true && (sGroupConcat != null && sGroupConcat.length() > 0))
	        	{
		        	values.put("multiCategory", Categories.getNormalizedCategoryList(sGroupConcat));
		        	values.put("clxcategory", Categories.getFirstCategory(sGroupConcat));
	        	}
	        	
	        	// Category keys left blank are removed so they don't overwrite a stored category
	        	// with nothing.
	        	if (isBlankString(values, "clxcategory") || isBlankString(values, "multiCategory"))
	        	{
	        		values.remove("multiCategory");
	        		values.remove("clxcategory");
	        	}
	        	
	        	// No matter what, we ignore the group assignment when the record already exists
	        	if (lAutoId != 0)
	        	{
	        		// For stored records both keys are removed, so a device sync never changes an
	        		// existing record's categories; only new rows, including duplicates found
	        		// later, get them.
	        		values.remove("multiCategory");
	        		values.remove("clxcategory");
	        	}
	        }
        	
        	// Blank out address entries which were not returned from android
    		for (int i=iAddrNum; i<=3; i++)
    		{
    			// Every slot from the next free one up to 3 is wiped, including position and map
    			// files, so addresses deleted on the device disappear from the stored record.
    			values.put(ClxContacts.getAddressFreeFormAddress(i), "");
    			values.put(ClxContacts.getAddressCustomLabel(i), "");
    			values.put(ClxContacts.getAddressStreetAddress(i), "");
    			values.put(ClxContacts.getAddressCity(i), "");
    			values.put(ClxContacts.getAddressState(i), "");
    			values.put(ClxContacts.getAddressZipCode(i), "");
    			values.put(ClxContacts.getAddressCountry(i), "");
    			values.put(ClxContacts.getAddressLatitude(i), 0);
    			values.put(ClxContacts.getAddressLongitude(i), 0);
    			values.put(ClxContacts.getAddressMapFile(i), "");
    			values.put(ClxContacts.getAddressMapFileOther(i), "");
    		}
    		
        	// Blank out phone entries which were not returned from android
    		for (int i=iPhoneNum; i<=10; i++)
    		{
    			// Only the phone value is cleared for unused slots; their labels keep whatever was
    			// stored.
    			values.put(ClxContacts.getPhoneValue(i), "");
    		}
    		
    		// Blank out email entries which were not returned from android
    		for (int i=1; i<=3; i++)
    		{
    			// Make sure there is no value already (we use ContentValue data from above)
        		if (values.containsKey(ClxContacts.getEmailValue(i)) == false)
        			values.put(ClxContacts.getEmailValue(i), "");
    		}

        	// Blank out website entries which were not returned from android
    		for (int i=iUrlNum; i<=3; i++)
    		{
    			// URLs and IMs fill slots in order, so clearing from the next counter is enough;
    			// emails are checked per slot because they can land out of order.
    			values.put(ClxContacts.getURLURL(i), "");
    		}

        	// Blank out IM entries which were not returned from android
    		for (int i=iImNum; i<=3; i++)
    		{
    			values.put(ClxContacts.getIMValue(i), "");
    		}
    		
    		// See if the fullname changed on us
    		if (values.containsKey("fullName") && sFullNameBefore != null && sFullNameBefore.equalsIgnoreCase(values.getAsString("fullName")) == false)
    		{
    			// This is only logged; the new full name is still written.
    			Log.d("ContactsSync20", "WARNING!! syncRecordToCLDB2() - Fullname field changed on update: '" + sFullNameBefore + "' changed to '" + values.getAsString("fullName") + "'");
    		}
    		
    		// A non-empty ringtone URI is compared with the one stored for the current ringtone
    		// row, and only a difference or a missing row causes a write.
    		if (App.isRingtoneSupported() == true)
    		{
		    	if (sRingtoneUri != null && sRingtoneUri.length() > 0)
		    	{
		    		// If the ringtone has changed then we need to setup the new ringtone settings
		    		String sStoredAndroidId = null;
		    		if (lRingtoneId > 0)
		    			sStoredAndroidId = App.DB.getRingtoneAndroidId(lRingtoneId);
		    	
		    		if (sStoredAndroidId == null || sStoredAndroidId.equalsIgnoreCase(sRingtoneUri) == false)
		    		{
		    			Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(sRingtoneUri));
		    	
		    			// If the URI does not resolve to a Ringtone, nothing is written and the
		    			// stored ringtone stays as it was.
		    			if (ringtone != null)
		    			{
		    				// A category ringtone is not overwritten, the contact's ringtone is added as a new entry
		    				if (bUpdateRingtone == true)
		    					lRingtoneId = 0;
		        			
		    				ringtoneValues.put("id", sRingtoneUri);
		    		    	if (values.containsKey("phoneValue1"))
		    		    		ringtoneValues.put("phone1", values.getAsString("phoneValue1"));
		    		    	if (values.containsKey("phoneValue2"))
		    		    		ringtoneValues.put("phone2", values.getAsString("phoneValue2"));
		    		    	if (values.containsKey("phoneValue3"))
		    		    		ringtoneValues.put("phone3", values.getAsString("phoneValue3"));
		    		    	ringtoneValues.put("title", ringtone.getTitle(mContext));
		    		    	
		    		    	// An own ringtone row is updated in place; otherwise a new row is
		    		    	// added and its id is stored in the contact. An id that was reset
		    		    	// because it was a category ringtone always gets a new row.
		    		    	if (lRingtoneId > 0)
		    		    		App.DB.updateRingtone(lRingtoneId, ringtoneValues);
		    		    	else
		    			    {
		    		    		lRingtoneId = App.DB.addRingtone(ringtoneValues);
		    					values.put("ringtoneID", lRingtoneId);
		    			    }
		    		    	
		    		    	// A ringtone write forces the contact update even if no other field
		    		    	// changed.
		    		    	bValueUpdated = true;
		    			}
		    		}
		    	}
		    	else
		    		values.put("ringtoneID", 0);	// No ringtone set for this record
    		} // App.isRingtoneSupported()
	    	
	    	// Populate the search columns
	    	if (values.containsKey("fullName"))
	    		values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
	    	
	    	// companyName is always present because it was preset, so the search company is always
	    	// rebuilt, from an empty string when there is no company.
	    	if (values.containsKey("companyName"))
	    		values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
	        
	        // Setup the android account info
			values.put("androidAccountName", m_sAccountName);
			// These are the account values read for this contact, or the ones left from the
			// previous call when this contact's account query returned no row.
			values.put("androidAccountType", m_sAccountType);
			
			// Time last modified
			values.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
			
			// Only a new record carries the Android id; if a duplicate is found below, that id
			// goes with the update into the matched row.
			if (lAutoId == 0)
				values.put("id", androidId);
			
	        // Find a dupe to write into
	        if (lAutoId == 0)
	        {
	        	// Try to write into the dupe record if this was a new record
	        	long[] dupeIds = null;
	        	
	        	// In consecutive mode the search starts at the row after the last match, which
	        	// scans fewer rows when a device list is imported in the same order as the stored
	        	// rows.
	        	if (m_bUseDedupeConsecutiveLogic == false)
	        		dupeIds = App.DB.findDuplicateContacts(values);
	        	else
	        		dupeIds = App.DB.findDuplicateContacts(values, m_lLastDedupeId+1);	// Only check rows after the last dupe

	        	if (dupeIds != null && dupeIds.length > 0)
	        	{
	        		// The first returned id is taken as the merge target.
	        		lAutoId = (long)dupeIds[0];
	        		
	        		Log.d("ContactsSync20", "Deduping record to android id " + androidId + " [Autoid=" + lAutoId + "]");
	        		
	        		// Here is where I see if we get too many consequtive dedupe matches
	        		if (lAutoId == m_lLastDedupeId+1)
	        			m_iDedupeConsecutiveMatches++;
	        		else
	        			m_iDedupeConsecutiveMatches= 0;
	        		
	        		// Example: with the last match at 40, matches at 41, 42 and 43 raise the count
	        		// to 1, 2 and 3, and consecutive mode turns on at the third. A match anywhere
	        		// else resets the count and turns the mode off.
	        		if (m_iDedupeConsecutiveMatches >= 3)
	            	{
	            		if (m_bUseDedupeConsecutiveLogic == false)
	            		{
	            			m_bUseDedupeConsecutiveLogic = true;
	            			Log.d("ContactsSync20", "Enabling consequtive dedupe logic mode for faster results");
	            		}
	            	}
	            	else
	            	{
	            		if (m_bUseDedupeConsecutiveLogic)
	            		{
		            		m_bUseDedupeConsecutiveLogic = false;
		            		Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since match found is not consequtive");
	            		}
	            	}
	        		
	        		// The matched id becomes the new base for the consecutive check; after the
	        		// forced update flag is set, blank values are stripped so the merge only adds
	        		// data and never erases fields of the matched row.
	        		m_lLastDedupeId = lAutoId;
	        		
	        		// Force the update of the matched record
	        		bValueUpdated = true;
	        		
	        		// Don't overwrite the matched record with blank values
	        		removeBlankValues(values);
	        	}
	        	else if (m_bUseDedupeConsecutiveLogic == true)
	        	{
	        		// Disable this if we got zero matches
	        		m_bUseDedupeConsecutiveLogic = false;
	        		// A failed search in consecutive mode may only mean the duplicate lies before
	        		// the search start, so the mode is dropped and the next new contact is checked
	        		// against every row.
	        		Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since no match found");
	        	}
	        }
	       
	        // Write time is measured from here through the photo update.
	        lStartTime = System.currentTimeMillis();
	        
	        if (lAutoId == 0)
	        {
	        	bNew = true;
	        	// The insert returns the new row id; a value of 0 or less counts as a failed add.
	        	lAutoId = App.DB.insert(ClxContacts.CONTENT_URI, values);
	        	if (lAutoId > 0)
				    bResult = true;
	        }
	        else
	        {
		        // Double check if we actually need to update this contact. If no changes detected, we skip it
	        	if (bValueUpdated == true || App.DB.isContactChanged(values, lAutoId))
	        	{
	        		// Use the clx id instead of the android id, in case they are different
	        		int iRowsUpdated = App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lAutoId)), values, null, null);
	        		// Updates address the row by its own autoid, which may differ from the Android
	        		// id after dedupe. The ringtone phones are refreshed only when an update
	        		// actually ran.
	        		if (iRowsUpdated> 0)
	        			bResult = true;
	        		
	        		// Associate the new ringtone with this existing contact
	    	        if (lRingtoneId > 0)
	    	        	if (App.isRingtoneSupported() == true)
	    	        		App.DB.updateRingtonePhones(lAutoId, lRingtoneId);
	        	}
	        	else
	        	{
	        		// Nothing differs, so this counts as a successful update.
	        		bResult = true; // Say that we updated it properly since its already up to date
	        		
	        		// If this wasn't a new record, lets mark the version as updated since the record hasn't changed on the android OS itself
	        		values.clear();
	        		// Only the version passed in by the caller is written, marking the row as
	        		// current with the device without touching any other field.
	        		values.put("version", androidContactVersion);
	        		
	        		App.DB.updateContact(lAutoId, values);
	        	}
	        }
	        
	        // The photo is saved separately after the main write, with its own update of both
	        // picture columns and the modified time.
	        String sPhotoFile = getContactPhoto(androidId, lAutoId);
	        if (sPhotoFile != null && sPhotoFile.length() > 0)
	        {
	        	values.clear();
	        	values.put("pictureFile", sPhotoFile);
	        	values.put("pictureFileSquare", sPhotoFile);
	        	values.put("modifiedHH", System.currentTimeMillis());
	        	
	        	App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lAutoId)), values, null, null);
	        }
	        
	        // Reference the company for the record name when there is no name
	        if (sName == null && values.containsKey("companyName"))
	        	sName = "Company: " + values.getAsString("companyName");
	        
		    // This is the point where the read time of this contact and the write time up to here
		    // are added to the running totals.
		    lWriteTime = System.currentTimeMillis() - lStartTime;
		    
			m_lTotalReadTime += lReadTime;
			m_lTotalWriteTime += lWriteTime;
		    
	        // Exactly one of the four counters grows per call that reaches this point, chosen by
	        // whether the row was new and whether the write succeeded.
	        if (bResult == true)
	        {
	        	if (bNew == true)
	        	{
	        		Log.d("ContactsSync20", "syncRecordToCLDB2() record added: " + sName + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms) [Autoid=" + lAutoId + "]");
	        		SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
	        	}
	        	else
	        	{
	        		Log.d("ContactsSync20", "syncRecordToCLDB2() record updated: " + sName + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms) [Autoid=" + lAutoId + "]");
	        		SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
	        	}
	        }
	        else
	        {
	        	if (bNew == true)
	        	{
	        		Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to add: " + sName);
	        		SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
	        	}
	        	else
	        	{
	        		Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to update: " + sName);
	        		SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
	        	}
	        }
		}
		catch(Exception ex)
		{
			// Any exception is logged and swallowed; the method then returns whatever bResult held
			// when it was thrown, without touching the counters.
			Log.e("ContactsSync20", "syncRecordToCLDB2", ex);
		}
		
		// The caller receives true for a successful insert, a successful update or an
		// already-current record, and false otherwise.
		return bResult;
	}
}
