package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import java.util.ArrayList;

public class ContactsSync16 implements ContactsSyncInterface {
    private Context mContext = null;
    private ContentResolver mContent = null;
    private Handler mHandler = null;
    private String m_sDataFolder = null;
    private String m_sPictureFolder = null;
    /**
     * URIs of the legacy tables used for reads. Email, IM and address all resolve to
     * contact_methods, and name and notes resolve to people, so the matching selection string is
     * what tells those kinds apart.
     */
    private Uri CONTACT_URI = null;
    private Uri CONTACT_NAME_URI = null;
    private Uri CONTACT_EMAIL_URI = null;
    private Uri CONTACT_PHONE_URI = null;
    private Uri CONTACT_ORGANIZATION_URI = null;
    private Uri CONTACT_GROUP_URI = null;
    private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
    private Uri CONTACT_ADDRESS_URI = null;
    private Uri CONTACT_NOTES_URI = null;
    private Uri CONTACT_IM_URI = null;
    private Uri CONTACT_PHOTO_URI = null;
    /**
     * Write-side URIs. The constructor gives each one the same table as its read counterpart, so
     * reads and writes of a kind go to one table.
     */
    private Uri CONTACT_UPDATE_URI = null;
    private Uri CONTACT_UPDATE_NAME_URI = null;
    private Uri CONTACT_UPDATE_EMAIL_URI = null;
    private Uri CONTACT_UPDATE_PHONE_URI = null;
    private Uri CONTACT_UPDATE_ORGANIZATION_URI = null;
    private Uri CONTACT_UPDATE_GROUP_URI = null;
    private Uri CONTACT_UPDATE_GROUPMEMBERSHIP_URI = null;
    private Uri CONTACT_UPDATE_ADDRESS_URI = null;
    private Uri CONTACT_UPDATE_NOTES_URI = null;
    private Uri CONTACT_UPDATE_IM_URI = null;
    private Uri CONTACT_UPDATE_PHOTO_URI = null;
    /**
     * Where clauses with one ? each. The email, IM and address clauses also pin the kind column to
     * a fixed code.
     */
    private String CONTACT_URI_SELECTION = null;
    private String CONTACT_NAME_URI_SELECTION = null;
    private String CONTACT_EMAIL_URI_SELECTION = null;
    private String CONTACT_PHONE_URI_SELECTION = null;
    private String CONTACT_ORGANIZATION_URI_SELECTION = null;
    private String CONTACT_GROUP_URI_SELECTION = null;
    private String CONTACT_ADDRESS_URI_SELECTION = null;
    private String CONTACT_IM_URI_SELECTION = null;
    private String CONTACT_NOTES_URI_SELECTION = null;
    private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
    /**
     * Projection holding only the people _id column, for lookups that need just the row id.
     */
    private String[] CONTACT_URI_FIND_PROJECTION = null;
    /**
     * Column lists for the legacy queries. Their order decides the cursor index at which each
     * value is read.
     */
    private String[] FIELDS_NAME = null;
    private String[] FIELDS_EMAIL = null;
    private String[] FIELDS_PHONE = null;
    private String[] FIELDS_GROUP = null;
    private String[] FIELDS_GROUPMEMBERSHIP = null;
    private String[] FIELDS_ADDRESS = null;
    private String[] FIELDS_ORGANIZATION = null;
    private String[] FIELDS_NOTES = null;
    private String[] FIELDS_IM = null;
    private String[] FIELDS_DELETED = null;
    private String[] FIELDS_PHOTO = null;
    /**
     * Column names that code looks up by role rather than by table. FIELD_MIMETYPE stays null in
     * this class.
     */
    private String FIELD_PEOPLE_ID = null;
    private String FIELD_CONTACTID = null;
    private String FIELD_MIMETYPE = null;
    private String FIELD_KIND = null;
    private String FIELD_ROWID = null;
    private String FIELD_SYSTEMID = null;

    private final String FIELD2_EMAIL_DATA = CommonDataKinds.Email.DATA;
    private final String FIELD2_EMAIL_TYPE = CommonDataKinds.Email.TYPE;
    private final String FIELD2_EMAIL_LABEL = CommonDataKinds.Email.LABEL;

    /**
     * Cursor positions in a data-table projection. Each position is one less than the dataN
     * number: data1 is 0, data2 is 1 and data3 is 2. A projection in any other order would read
     * the wrong columns.
     */
    private final int FIELD2_EMAIL_DATA_COL = 0;
    private final int FIELD2_EMAIL_TYPE_COL = 1;
    private final int FIELD2_EMAIL_LABEL_COL = 2;

    private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID = GroupMembership.GROUP_ROW_ID; // data1

    private final int FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL = 0;

    private final String FIELD2_IM_DATA = CommonDataKinds.Im.DATA;
    private final String FIELD2_IM_TYPE = CommonDataKinds.Im.TYPE;
    private final String FIELD2_IM_LABEL = CommonDataKinds.Im.LABEL;
    private final String FIELD2_IM_PROTOCOL = CommonDataKinds.Im.PROTOCOL; // data5
    private final String FIELD2_IM_CUSTOM_PROTOCOL = CommonDataKinds.Im.CUSTOM_PROTOCOL; // data6

    private final int FIELD2_IM_DATA_COL = 0;
    private final int FIELD2_IM_TYPE_COL = 1;
    private final int FIELD2_IM_LABEL_COL = 2;
    /**
     * PROTOCOL is data5 and CUSTOM_PROTOCOL is data6, so they take positions 4 and 5 under the
     * same dataN-minus-one layout. Position 3 (data4) has no IM name.
     */
    private final int FIELD2_IM_PROTOCOL_COL =4;
    private final int FIELD2_IM_CUSTOM_PROTOCOL_COL =5;

    private final String FIELD2_NICKNAME_NAME = CommonDataKinds.Nickname.NAME; // data1
    private final String FIELD2_NICKNAME_TYPE = CommonDataKinds.Nickname.TYPE; // data2
    private final String FIELD2_NICKNAME_LABEL = CommonDataKinds.Nickname.LABEL; // data3

    private final int FIELD2_NICKNAME_NAME_COL = 0;
    private final int FIELD2_NICKNAME_TYPE_COL = 1;
    private final int FIELD2_NICKNAME_LABEL_COL = 2;

    private final String FIELD2_NOTE_NOTE = CommonDataKinds.Note.NOTE; // data1
    private final int FIELD2_NOTE_NOTE_COL = 0;

    private final String FIELD2_ORGANIZATION_COMPANY = CommonDataKinds.Organization.COMPANY; //data1
    private final String FIELD2_ORGANIZATION_TYPE = CommonDataKinds.Organization.TYPE; //data2
    private final String FIELD2_ORGANIZATION_LABEL = CommonDataKinds.Organization.LABEL; //data3

    private final String FIELD2_PHONE_NUMBER = CommonDataKinds.Phone.NUMBER; // data1

	/**
	 * Context must be non-null. It is dereferenced for the content resolver, both storage folders
	 * and the app name, and a null value would throw NullPointerException at the first of these.
	 * The handler is stored as given.
	 */
	public ContactsSync16(Context context, Handler handler) {
        // Data column names and their positions in the projections
        FIELD2_ORGANIZATION_TITLE = "data4";
        FIELD2_ORGANIZATION_DEPARTMENT = "data5";
        FIELD2_ORGANIZATION_JOB_DESCRIPTION = "data6";
        FIELD2_ORGANIZATION_SYMBOL = "data7";
        FIELD2_ORGANIZATION_PHONETIC_NAME = "data8";
        FIELD2_ORGANIZATION_OFFICE_LOCATION = "data9";
        FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE = "data10";
        FIELD2_ORGANIZATION_COMPANY_COL = 0;
        FIELD2_ORGANIZATION_TYPE_COL = 1;
        FIELD2_ORGANIZATION_LABEL_COL = 2;
        FIELD2_ORGANIZATION_TITLE_COL = 3;
        FIELD2_ORGANIZATION_DEPARTMENT_COL = 4;
        FIELD2_ORGANIZATION_JOB_DESCRIPTION_COL = 5;
        FIELD2_ORGANIZATION_SYMBOL_COL = 6;
        FIELD2_ORGANIZATION_PHONETIC_NAME_COL = 7;
        FIELD2_ORGANIZATION_OFFICE_LOCATION_COL = 8;
        FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL = 9;
        FIELD2_PHONE_TYPE = "data2";
        FIELD2_PHONE_LABEL = "data3";
        FIELD2_PHONE_NUMBER_COL = 0;
        FIELD2_PHONE_TYPE_COL = 1;
        FIELD2_PHONE_LABEL_COL = 2;
        FIELD2_PHOTO_PHOTO = "data15";
        // Photo bytes live in data15 but take position 10, right after the ten dataN slots used by
        // organization and postal address. Positions 0 to 9 map to data1 to data10, and position
        // 10 maps to data15.
        FIELD2_PHOTO_PHOTO_COL = 10;
        FIELD2_RELATION_NAME = "data1";
        FIELD2_RELATION_TYPE = "data2";
        FIELD2_RELATION_LABEL = "data3";
        FIELD2_RELATION_NAME_COL = 0;
        FIELD2_RELATION_TYPE_COL = 1;
        FIELD2_RELATION_LABEL_COL = 2;
        FIELD2_STRUCTUREDNAME_DISPLAY_NAME = "data1";
        FIELD2_STRUCTUREDNAME_GIVEN_NAME = "data2";
        FIELD2_STRUCTUREDNAME_FAMILY_NAME = "data3";
        FIELD2_STRUCTUREDNAME_PREFIX_NAME = "data4";
        FIELD2_STRUCTUREDNAME_MIDDLE_NAME = "data5";
        FIELD2_STRUCTUREDNAME_SUFFIX_NAME = "data6";
        FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME = "data7";
        FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME = "data8";
        FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME = "data9";
        FIELD2_STRUCTUREDNAME_DISPLAY_NAME_COL = 0;
        FIELD2_STRUCTUREDNAME_GIVEN_NAME_COL = 1;
        FIELD2_STRUCTUREDNAME_FAMILY_NAME_COL = 2;
        FIELD2_STRUCTUREDNAME_PREFIX_NAME_COL = 3;
        FIELD2_STRUCTUREDNAME_MIDDLE_NAME_COL = 4;
        FIELD2_STRUCTUREDNAME_SUFFIX_NAME_COL = 5;
        FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME_COL = 6;
        FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME_COL = 7;
        FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME_COL = 8;
        FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS = "data1";
        FIELD2_STRUCTUREDPOSTAL_TYPE = "data2";
        FIELD2_STRUCTUREDPOSTAL_LABEL = "data3";
        FIELD2_STRUCTUREDPOSTAL_STREET = "data4";
        FIELD2_STRUCTUREDPOSTAL_POBOX = "data5";
        FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD = "data6";
        FIELD2_STRUCTUREDPOSTAL_CITY = "data7";
        FIELD2_STRUCTUREDPOSTAL_REGION = "data8";
        FIELD2_STRUCTUREDPOSTAL_POSTCODE = "data9";
        FIELD2_STRUCTUREDPOSTAL_COUNTRY = "data10";
        FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS_COL = 0;
        FIELD2_STRUCTUREDPOSTAL_TYPE_COL = 1;
        FIELD2_STRUCTUREDPOSTAL_LABEL_COL = 2;
        FIELD2_STRUCTUREDPOSTAL_STREET_COL = 3;
        FIELD2_STRUCTUREDPOSTAL_POBOX_COL = 4;
        FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD_COL = 5;
        FIELD2_STRUCTUREDPOSTAL_CITY_COL = 6;
        FIELD2_STRUCTUREDPOSTAL_REGION_COL = 7;
        FIELD2_STRUCTUREDPOSTAL_POSTCODE_COL = 8;
        FIELD2_STRUCTUREDPOSTAL_COUNTRY_COL = 9;
        FIELD2_WEBSITE_URL = "data1";
        FIELD2_WEBSITE_TYPE = "data2";
        FIELD2_WEBSITE_LABEL = "data3";
        FIELD2_WEBSITE_URL_COL = 0;
        FIELD2_WEBSITE_TYPE_COL = 1;
        FIELD2_WEBSITE_LABEL_COL = 2;
        FIELD2_MIMETYPE = "mimetype";
        // Mimetype at 11, raw contact id at 13 and contact id at 14 extend the same layout. One
        // projection can therefore carry the data columns plus these identifiers.
        FIELD2_MIMETYPE_COL = 11;
        FIELD2_RAWCONTACTID_COL = 13;
        FIELD2_CONTACTID_COL = 14;
        FIELD2_RAWCONTACTID = "raw_contact_id";
        FIELD2_EVENT_DATE = "data1";
        FIELD2_EVENT_TYPE = "data2";
        FIELD2_EVENT_DATE_COL = 0;
        FIELD2_EVENT_TYPE_COL = 1;
        FIELD2_RAW_CONTACT_ID1 = "raw_contact_id1";
        FIELD2_RAW_CONTACT_ID2 = "raw_contact_id2";
        FIELD2_TYPE = "type";
        FIELD2_DIRECTCONNECT_NUMBER_COL = 0;
        // Event dates use a dash-separated year-month-day pattern with a four-digit year and a
        // two-digit month and day. The formatter is created once per instance and reused.
        m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");

        // MIMETYPE_EMAIL lacks the _v2 suffix of MIMETYPE_EMAIL2. The two group-membership
        // constants hold the same string, so a comparison against either one matches the same
        // rows.
        MIMETYPE_EMAIL = "vnd.android.cursor.item/email";
        MIMETYPE_GROUPMEMBERSHIP = "vnd.android.cursor.item/group_membership";

        // "kind" values of the legacy contact_methods table
        KIND_EMAIL = 1;
        // These codes are spliced into the selection strings below as quoted text. For example,
        // KIND_EMAIL 1 becomes a kind='1' test, so changing a value here changes which
        // contact_methods rows each query returns.
        KIND_IM = 3;
        KIND_ORGANIZATION = 4;
        KIND_PHONE = 5;
        KIND_POSTAL = 2;

        MIMETYPE_NAME2 = "vnd.android.cursor.item/name";
        MIMETYPE_PHONE2 = "vnd.android.cursor.item/phone_v2";
        MIMETYPE_EMAIL2 = "vnd.android.cursor.item/email_v2";
        MIMETYPE_GROUPMEMBERSHIP2 = "vnd.android.cursor.item/group_membership";
        MIMETYPE_POSTALADDRESS2 = "vnd.android.cursor.item/postal-address_v2";
        MIMETYPE_ORGANIZATION2 = "vnd.android.cursor.item/organization";
        MIMETYPE_NOTE2 = "vnd.android.cursor.item/note";
        MIMETYPE_IM2 = "vnd.android.cursor.item/im";
        MIMETYPE_WEBSITE2 = "vnd.android.cursor.item/website";
        MIMETYPE_NICKNAME2 = "vnd.android.cursor.item/nickname";
        MIMETYPE_PHOTO2 = "vnd.android.cursor.item/photo";
        MIMETYPE_EVENT = "vnd.android.cursor.item/contact_event";
        MIMETYPE_HTC_EVENT = "vnd.android.cursor.item/htc_event_v2";
        MIMETYPE_DISPATCH = "vnd.android.cursor.item/dispatch_v2";

        // Result counters start at zero and result flags at false, so a fresh instance reports no
        // work done. To-device and from-device results are counted separately, with a failed
        // counter beside each added, updated, deleted and read count.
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
        SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
        SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
        SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
        SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
        SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
        SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;
        SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;

        // Every option flag in this block starts false except m_bSyncPrivate, which starts true.
        // Both timing totals start at zero, and the time list starts empty.
        m_bInitialized = false;
        m_bSyncRecordsNotInCLDB = false;
        m_bSyncAllCategories = false;
        m_lTotalReadTime = 0L;
        m_lTotalWriteTime = 0L;
        m_arrayTimeUsed = new ArrayList<>();
        m_bSyncPrivate = true;
        m_sAccountEntries = null;
        m_sDefaultAccount = null;
        m_sMotorolaAccountName = null;
        m_sMotorolaAccountType = null;
        m_bSyncGroupToCategory = false;
        // The account names, the group-name map and the default category start null, so code
        // reading them before they are set must handle null.
        m_hashGroupNameToContactGroup = null;
        m_sDefaultCategory = null;
        m_bUseDedupeConsecutiveLogic = false;
        // Dedupe tracking starts with a last id of 0 and no consecutive matches.
        m_lLastDedupeId = 0L;
        m_iDedupeConsecutiveMatches = 0;
        m_bUsingCategoryAccounts = false;
        m_sDJOGroupName = null;

		mContext     = context;
		// The resolver is taken once and kept in mContent for later queries and writes.
		mContent     = mContext.getContentResolver();
		mHandler     = handler;
		m_sDataFolder = App.getStorageLocationDb(context);
		m_sPictureFolder = App.getStorageLocationPictures(context);
        // The group name is the app_name string resource with " Group" appended, so it varies if
        // that resource differs by locale.
        m_sDJOGroupName = context.getString(R.string.app_name) + " Group";

        // Legacy android.provider.Contacts tables
		CONTACT_URI            = Uri.parse("content://contacts/people");
		// Name and notes share the people URI with CONTACT_URI because both are columns of the
		// people row, read through FIELDS_NAME and FIELDS_NOTES.
		CONTACT_NAME_URI       = Uri.parse("content://contacts/people");
        CONTACT_EMAIL_URI      = Uri.parse("content://contacts/contact_methods");
		CONTACT_PHONE_URI      = Uri.parse("content://contacts/phones");
		CONTACT_ORGANIZATION_URI = Uri.parse("content://contacts/organizations");
		CONTACT_GROUP_URI        = Uri.parse("content://contacts/groups");
		CONTACT_GROUPMEMBERSHIP_URI = Uri.parse("content://contacts/groupmembership");
		CONTACT_IM_URI         = Uri.parse("content://contacts/contact_methods");
		CONTACT_ADDRESS_URI    = Uri.parse("content://contacts/contact_methods");
		CONTACT_NOTES_URI      = Uri.parse("content://contacts/people");
        // Photos use the platform constant Contacts.Photos.CONTENT_URI rather than a parsed
        // string, and the update field below does the same.
        CONTACT_PHOTO_URI      = Contacts.Photos.CONTENT_URI;
		
		CONTACT_UPDATE_URI            = Uri.parse("content://contacts/people");
		CONTACT_UPDATE_NAME_URI       = Uri.parse("content://contacts/people");
		CONTACT_UPDATE_EMAIL_URI      = Uri.parse("content://contacts/contact_methods");
		CONTACT_UPDATE_PHONE_URI      = Uri.parse("content://contacts/phones");
		CONTACT_UPDATE_ORGANIZATION_URI = Uri.parse("content://contacts/organizations");
        CONTACT_UPDATE_GROUP_URI        = Uri.parse("content://contacts/groups");
		CONTACT_UPDATE_GROUPMEMBERSHIP_URI= Uri.parse("content://contacts/groupmembership");
		CONTACT_UPDATE_ADDRESS_URI    = Uri.parse("content://contacts/contact_methods");
		CONTACT_UPDATE_IM_URI         = Uri.parse("content://contacts/contact_methods");
		CONTACT_UPDATE_NOTES_URI      = Uri.parse("content://contacts/people");
		CONTACT_UPDATE_PHOTO_URI      = Contacts.Photos.CONTENT_URI;
		
		FIELDS_NAME = new String[] {Contacts.People.NAME,
				                    Contacts.People.DISPLAY_NAME};
		
		// FIELDS_EMAIL and FIELDS_ADDRESS hold the same two columns because both read
		// contact_methods. Index 0 is the value and index 1 is its type code.
		FIELDS_EMAIL = new String[] {Contacts.ContactMethods.DATA,
				                     Contacts.ContactMethods.TYPE};
		
		FIELDS_PHONE = new String[] {Contacts.Phones.NUMBER,
				                     Contacts.Phones.TYPE};
		
		// Group rows bring name, _id and system id. CONTACT_GROUP_URI_SELECTION matches by name,
		// so groups that share a name all come back together.
		FIELDS_GROUP = new String[] {Contacts.Groups.NAME,
				                     Contacts.Groups._ID,
		                             Contacts.Groups.SYSTEM_ID};

		// Membership rows pair a person id with a group id and are filtered by person through
		// CONTACT_GROUPMEMBERSHIP_URI_SELECTION.
		FIELDS_GROUPMEMBERSHIP = new String[] {Contacts.GroupMembership.PERSON_ID,
				                               Contacts.GroupMembership.GROUP_ID};

		FIELDS_ADDRESS = new String[] {Contacts.ContactMethods.DATA,
				                       Contacts.ContactMethods.TYPE};
		
		// Organization rows add TITLE at index 2 after the company and type columns.
		FIELDS_ORGANIZATION = new String[] {Contacts.Organizations.COMPANY,
				                            Contacts.Organizations.TYPE,
				                            Contacts.Organizations.TITLE};

		// IM adds AUX_DATA at index 2, on top of the data and type columns it shares with email.
		FIELDS_IM = new String[] {Contacts.ContactMethods.DATA,
				                  Contacts.ContactMethods.TYPE,
                                  Contacts.ContactMethods.AUX_DATA};
		
		FIELDS_NOTES = new String[] {Contacts.People.NOTES};

        FIELDS_DELETED = new String[] {Contacts.People._ID};

		// Photo rows carry PERSON_ID at index 1, so each photo can be tied back to its person.
		FIELDS_PHOTO = new String[] {Contacts.Photos.DATA,
                                     Contacts.Photos.PERSON_ID};

        // The people selections qualify the column as people._id. CONTACT_URI, name and notes all
        // use this same one-argument filter.
        CONTACT_URI_SELECTION = "people._id=?";
        CONTACT_NAME_URI_SELECTION = "people._id=?";
        // With KIND_EMAIL 1, this builds the person-id column =? AND the kind column ='1'. The
        // kind is compared as quoted text, and the single ? still needs the person id as the only
        // selection argument.
        CONTACT_EMAIL_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " +
                                      Contacts.ContactMethodsColumns.KIND + "='" +
                                      KIND_EMAIL + "'";
        // Phones and organizations have their own tables, so a person-id match alone selects their
        // rows without a kind test.
        CONTACT_PHONE_URI_SELECTION = Contacts.Phones.PERSON_ID + "=?";
        CONTACT_GROUP_URI_SELECTION = Contacts.Groups.NAME + "=?";
        CONTACT_IM_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " +
                                   Contacts.ContactMethodsColumns.KIND + "='" +
                                   KIND_IM + "'";
        CONTACT_ADDRESS_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " +
                                        Contacts.ContactMethodsColumns.KIND + "='" +
                                        KIND_POSTAL + "'";
        CONTACT_ORGANIZATION_URI_SELECTION = Contacts.Organizations.PERSON_ID + "=?";
        CONTACT_NOTES_URI_SELECTION = "people._id=?";
        CONTACT_GROUPMEMBERSHIP_URI_SELECTION = Contacts.GroupMembership.PERSON_ID + "=?";
        
        CONTACT_URI_FIND_PROJECTION = new String[] { Contacts.People._ID };

        // FIELD_PEOPLE_ID and FIELD_ROWID both resolve to the people _id column. FIELD_CONTACTID
        // is the person-id column of the phones table.
        FIELD_PEOPLE_ID = Contacts.People._ID;
        FIELD_CONTACTID = Contacts.Phones.PERSON_ID;
        // Legacy rows are told apart by FIELD_KIND, the same kind column pinned in the selections
        // above, so FIELD_MIMETYPE is left null for this provider.
        FIELD_MIMETYPE = null;
        FIELD_KIND = Contacts.ContactMethodsColumns.KIND;
        FIELD_ROWID = Contacts.People._ID;
        FIELD_SYSTEMID = Contacts.GroupsColumns.SYSTEM_ID;
	}

}
