package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactsSync16 implements ContactsSyncInterface
{
    /**
     * Positions within a two-string account entry: type at 0, name at 1.
     */
    private static final int ACCOUNTENTRY_NAME = 1;
    private static final int ACCOUNTENTRY_TYPE = 0;
    /**
     * Same numbering as the platform raw contact aggregation modes, 0 default through 3 disabled.
     * They are plain ints, so they must stay in step with that numbering.
     */
    private static final int AGGREGATION_MODE_DEFAULT = 0;
    private static final int AGGREGATION_MODE_DISABLED = 3;
    private static final int AGGREGATION_MODE_IMMEDIATE = 1;
    private static final int AGGREGATION_MODE_SUSPENDED = 2;
    private static final String DATA = "data1";
    /**
     * Event type values of the platform event data kind. Birthday is 3, not 1, and 1 is
     * anniversary.
     */
    private static final int DATETYPE_ANNIVERSARY = 1;
    private static final int DATETYPE_BIRTHDAY = 3;
    private static final int DATETYPE_OTHER = 2;
    private static final String LABEL = "data3";
    private static final String TAG = "ContactsSync16";
    /**
     * Generic data row columns. For most contact data kinds, data1 holds the value, data2 its type
     * and data3 the custom label used when the type is TYPE_CUSTOM.
     */
    private static final String TYPE = "data2";
    private static final int TYPE_CUSTOM = 0;
    /**
     * Platform nickname type for a default nickname.
     */
    private static final int TYPE_DEFAULT_NICKNAME = 1;
    /**
     * Values of the platform aggregation exception types: 0 automatic, 1 keep together, 2 keep
     * separate. TYPE_CUSTOM is also 0, so these must not be mixed with data row type values.
     */
    private static final int TYPE_KEEP_AUTOMATIC = 0;
    private static final int TYPE_KEEP_SEPARATE = 2;
    private static final int TYPE_KEEP_TOGETHER = 1;
    /**
     * Platform organization type for work.
     */
    private static final int TYPE_WORK_ORGANIZATION = 1;
    /**
     * Static and not final, so one value is shared by every instance of this class. It starts
     * false.
     */
    private static boolean USE_MERGED_RECORDS;
    public static final boolean sAPI5 = true;

    /**
     * A picture queued in m_arrayPictureFiles until the contact it belongs to exists on the
     * device.
     */
    protected static class PictureFile
    {
        public long ID_CL = 0;          //This is the ID stored in the CLDB
        public long ID_Android = 0;     //This is the ID for the record inserted into the device
        public String File = null;      //This is the file name for the picture
    };
    private Context mContext = null;
    private ContentResolver mContent = null;
    private Handler mHandler = null;
    private ContactsSync.SyncCallback mSyncCallback = null;
    
    //The value passed when beginning sync
    private long m_lSyncMode = 0;

    //IDs of records already synced
    private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
    //Highest Android contact ID found on the device
    private long m_lHighestContactID = 0;
    
    //Lookups between group IDs and group names
    private Hashtable<Long, String> m_hashGroupIdToName = null;
    /**
     * Kept as a pair with m_hashGroupIdToName, and a change to one must be mirrored in the other
     * so lookups agree both ways. Hashtable rejects null keys and values, so a group with no name
     * cannot be stored in either map.
     */
    private Hashtable<String, Long> m_hashGroupNameToId = null;
    
    //Set to true to cancel the sync
    private boolean m_bCancel = false;

    //ID of the "My Contacts" system group
    private long m_lSystemGroupContactsID = 0;

    private String m_sDataFolder = null;
    private String m_sPictureFolder = null;
    
    private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
    
	/**
	 * A Hashtable throws on a null key or value, so an ID must be known before it is stored. A
	 * lookup of an unmapped ID returns null, which throws if unboxed straight into a long.
	 */
	private Hashtable<Long,Long> m_hashAndroidIdToCLId = null;
	
	private Hashtable<String, String> m_hashSyncableAccounts = null;
	
	private boolean m_bRereadDevice = false;
	
	//Used to skip Motorola MyContacts
	private boolean m_bSkipMyContacts = false;
	private boolean m_bSyncUsingCategories = false;
	
	//Sync all Android records to the PC regardless of category
	private boolean m_bSyncAllAndroidToPC = false;
	
	//Sync all PC records to Android regardless of category
	private boolean m_bSyncAllPCToAndroid = false;
	
	//IDs of the records to sync in auto sync mode
	private ArrayList<Long> m_arraySyncAutoIds = null;
    
    //Android contact fields that are synced
    private Hashtable<String, Boolean> m_hashAndroidFields = null;
    
    protected boolean m_bSyncing = false;

    //Time stamp of the last pause between operations
    private long m_lPauseTime = 0;

    //This is the maximum number of records we are allowed to update in the contacts DB in one 
    //apply batch
    protected int m_iMaxBatchSize = 50;

    //This holds all pictures that need to be stored after the contacts master record has been added
    private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<ContactsSync16.PictureFile>();
    
    //Records waiting to be written to the DB in one batch
    private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String,Object>>();
    
    private boolean m_bIsReadAndroidData = false;

    /**
     * Notes are synced unless this is cleared. Unlike the other option flags, it starts true.
     */
    private boolean m_bSyncNotes = true;
    
    //This is used to store the time taken to access the Android contact database
    private long m_lTotalReadTime;
    /**
     * Write-side counterpart of m_lTotalReadTime.
     */
    private long m_lTotalWriteTime;
    private ArrayList<String> m_arrayTimeUsed;
    
    protected boolean m_bUsingCategoryAccounts;
    
    protected boolean m_bUseDedupeConsecutiveLogic;
    protected long m_lLastDedupeId;
    protected int m_iDedupeConsecutiveMatches;
    protected String m_sDJOGroupName;
    
    //Contact provider URIs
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
	private Uri CONTACT_WEBSITE_URI = null;
	private Uri CONTACT_NICKNAME_URI = null;
	private Uri CONTACT_PHOTO_URI = null;
	private Uri CONTACT_AGGREGATION_EXCEPTIONS = null;
	/**
	 * URIs used for writes, one for each query URI above, each null until set.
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
	private Uri CONTACT_UPDATE_WEBSITE_URI = null;
	private Uri CONTACT_UPDATE_NICKNAME_URI = null;
	private Uri CONTACT_UPDATE_PHOTO_URI = null;
	private Uri CONTACT_UPDATE_AGGREGATION_EXCEPTIONS = null;
    /**
     * Selection strings used with the URIs above, null until set. A null selection in a content
     * query matches every row.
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
    private String CONTACT_NICKNAME_URI_SELECTION = null;
    private String CONTACT_WEBSITE_URI_SELECTION = null;
    private String CONTACT_DELETED_URI_SELECTION = null;
    private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
    private String CONTACT_PHOTO_URI_SELECTION = null;
    private String[] CONTACT_URI_FIND_PROJECTION = null;
    private String[] CONTACT_URI_VERSION_PROJECT = null;
    private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;
    
    private String[] FIELDS_NAME = null;
    private String[] FIELDS_EMAIL = null;
    private String[] FIELDS_PHONE = null;
    private String[] FIELDS_GROUP = null;
    private String[] FIELDS_GROUPMEMBERSHIP = null;
    private String[] FIELDS_ADDRESS = null;
    private String[] FIELDS_ORGANIZATION = null;
    private String[] FIELDS_NOTES = null;
    private String[] FIELDS_IM = null;
    private String[] FIELDS_WEBSITE = null;
    private String[] FIELDS_NICKNAME = null;
    private String[] FIELDS_DELETED = null;
    private String[] FIELDS_PHOTO = null;
    
	private String FIELD_PEOPLE_ID = null;
	private String FIELD_CONTACTID = null;
	private String FIELD_MIMETYPE = null;
	private String FIELD_KIND = null;
	private String FIELD_ROWID = null;
	private String FIELD_VERSION = null;
	private String FIELD_DELETED = null;
	private String FIELD_ACCOUNTNAME = null;
	private String FIELD_ACCOUNTTYPE = null;
	private String FIELD_SYSTEMID = null;
	private String FIELD_AGGREGATION_MODE = null;
	private String FIELD_MASTER_CONTACTID = null;
	private String FIELD_CUSTOM_RINGTONE = null;
	
	//All data columns read from the contact data table
	private final String[] FIELDS2_DATA_ALL = new String[] { "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data15", "mimetype", "_id", "raw_contact_id", "contact_id" };

	//These are fields used in the mime objects
	//Email fields
	private final String FIELD2_EMAIL_DATA;
	private final String FIELD2_EMAIL_TYPE;
	private final String FIELD2_EMAIL_LABEL;
	/**
	 * These blank finals must each be assigned exactly once in every constructor, so adding a
	 * field to this block means adding its assignment there too.
	 */
	private final int FIELD2_EMAIL_DATA_COL;
	private final int FIELD2_EMAIL_TYPE_COL;
	private final int FIELD2_EMAIL_LABEL_COL;
	//GroupMembership fields
	private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID;
	private final int FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL;
	//IM fields
	private final String FIELD2_IM_DATA;
	private final String FIELD2_IM_TYPE;
	private final String FIELD2_IM_LABEL;
    private final String FIELD2_IM_PROTOCOL;
    private final String FIELD2_IM_CUSTOM_PROTOCOL;
	private final int FIELD2_IM_DATA_COL;
	private final int FIELD2_IM_TYPE_COL;
	private final int FIELD2_IM_LABEL_COL;
    private final int FIELD2_IM_PROTOCOL_COL;
    private final int FIELD2_IM_CUSTOM_PROTOCOL_COL;
	//Nickname fields
	private final String FIELD2_NICKNAME_NAME;
	private final String FIELD2_NICKNAME_TYPE;
	private final String FIELD2_NICKNAME_LABEL;
	private final int FIELD2_NICKNAME_NAME_COL;
	private final int FIELD2_NICKNAME_TYPE_COL;
	private final int FIELD2_NICKNAME_LABEL_COL;
	//Notes fields
	private final String FIELD2_NOTE_NOTE;
	private final int FIELD2_NOTE_NOTE_COL;
	//Organization fields
	private final String FIELD2_ORGANIZATION_COMPANY;
	private final String FIELD2_ORGANIZATION_TYPE;
	private final String FIELD2_ORGANIZATION_LABEL;
	private final String FIELD2_ORGANIZATION_TITLE;
	private final String FIELD2_ORGANIZATION_DEPARTMENT;
	private final String FIELD2_ORGANIZATION_JOB_DESCRIPTION;
	private final String FIELD2_ORGANIZATION_SYMBOL;
	private final String FIELD2_ORGANIZATION_PHONETIC_NAME;
	private final String FIELD2_ORGANIZATION_OFFICE_LOCATION;
	private final String FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE;
	private final int FIELD2_ORGANIZATION_COMPANY_COL;
	private final int FIELD2_ORGANIZATION_TYPE_COL;
	private final int FIELD2_ORGANIZATION_LABEL_COL;
	private final int FIELD2_ORGANIZATION_TITLE_COL;
	private final int FIELD2_ORGANIZATION_DEPARTMENT_COL;
	private final int FIELD2_ORGANIZATION_JOB_DESCRIPTION_COL;
	private final int FIELD2_ORGANIZATION_SYMBOL_COL;
	private final int FIELD2_ORGANIZATION_PHONETIC_NAME_COL;
	private final int FIELD2_ORGANIZATION_OFFICE_LOCATION_COL;
	private final int FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL;
	//Phone fields
	private final String FIELD2_PHONE_NUMBER;
	private final String FIELD2_PHONE_TYPE;
	private final String FIELD2_PHONE_LABEL;
	private final int FIELD2_PHONE_NUMBER_COL;
	private final int FIELD2_PHONE_TYPE_COL;
	private final int FIELD2_PHONE_LABEL_COL;
	//Photo fields
	private final String FIELD2_PHOTO_PHOTO;
	private final int FIELD2_PHOTO_PHOTO_COL;
	//Relations fields
	private final String FIELD2_RELATION_NAME;
	private final String FIELD2_RELATION_TYPE;
	private final String FIELD2_RELATION_LABEL;
	private final int FIELD2_RELATION_NAME_COL;
	private final int FIELD2_RELATION_TYPE_COL;
	private final int FIELD2_RELATION_LABEL_COL;
	//StructuredName fields
	private final String FIELD2_STRUCTUREDNAME_DISPLAY_NAME;
	private final String FIELD2_STRUCTUREDNAME_GIVEN_NAME;
	private final String FIELD2_STRUCTUREDNAME_FAMILY_NAME;
	private final String FIELD2_STRUCTUREDNAME_PREFIX_NAME;
	private final String FIELD2_STRUCTUREDNAME_MIDDLE_NAME;
	private final String FIELD2_STRUCTUREDNAME_SUFFIX_NAME;
	private final String FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME;
	private final String FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME;
	private final String FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME;
	private final int FIELD2_STRUCTUREDNAME_DISPLAY_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_GIVEN_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_FAMILY_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_PREFIX_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_MIDDLE_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_SUFFIX_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME_COL;
	private final int FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME_COL;
	//StructuredPostal fields
	private final String FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS;
	private final String FIELD2_STRUCTUREDPOSTAL_TYPE;
	private final String FIELD2_STRUCTUREDPOSTAL_LABEL;
	private final String FIELD2_STRUCTUREDPOSTAL_STREET;
	private final String FIELD2_STRUCTUREDPOSTAL_POBOX;
	private final String FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD;
	private final String FIELD2_STRUCTUREDPOSTAL_CITY;
	private final String FIELD2_STRUCTUREDPOSTAL_REGION;
	private final String FIELD2_STRUCTUREDPOSTAL_POSTCODE;
	private final String FIELD2_STRUCTUREDPOSTAL_COUNTRY;
	private final int FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_TYPE_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_LABEL_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_STREET_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_POBOX_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_CITY_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_REGION_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_POSTCODE_COL;
	private final int FIELD2_STRUCTUREDPOSTAL_COUNTRY_COL;
	//Website fields
	private final String FIELD2_WEBSITE_URL;
	private final String FIELD2_WEBSITE_TYPE;
	private final String FIELD2_WEBSITE_LABEL;
	private final int FIELD2_WEBSITE_URL_COL;
	private final int FIELD2_WEBSITE_TYPE_COL;
	private final int FIELD2_WEBSITE_LABEL_COL;
	private final String FIELD2_MIMETYPE;
	/**
	 * In FIELDS2_DATA_ALL, data15 sits at position 10, mimetype at 11, _id at 12, raw_contact_id
	 * at 13 and contact_id at 14, because data11 to data14 are left out. Any column position taken
	 * from that array must follow these numbers, and inserting a column there shifts every later
	 * one.
	 */
	private final int FIELD2_MIMETYPE_COL;
	private final int FIELD2_RAWCONTACTID_COL;
	private final int FIELD2_CONTACTID_COL;
	private final String FIELD2_RAWCONTACTID;
	private final String FIELD2_EVENT_DATE;
	private final String FIELD2_EVENT_TYPE;
	private final int FIELD2_EVENT_DATE_COL;
	private final int FIELD2_EVENT_TYPE_COL;
	
	private final String FIELD2_RAW_CONTACT_ID1;
	private final String FIELD2_RAW_CONTACT_ID2;

	private final String FIELD2_TYPE;
	
	
	private final int FIELD2_DIRECTCONNECT_NUMBER_COL;
	
	private ClxSimpleDateFormat m_dtFmtEvent;
	
	//Value for MIMETYPE fields
	private String MIMETYPE_EMAIL = null;
	private String MIMETYPE_GROUPMEMBERSHIP = null;
	
	/**
	 * Unassigned kinds stay 0, the default for an int, so a zero here cannot be told apart from an
	 * unset value.
	 */
	private int KIND_EMAIL = 0;
	private int KIND_IM = 0;
	private int KIND_ORGANIZATION = 0;
	private int KIND_PHONE = 0;
	private int KIND_POSTAL = 0;
	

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
	private String MIMETYPE_PHOTO2;
	private String MIMETYPE_EVENT;
	private String MIMETYPE_HTC_EVENT;
	
	private String MIMETYPE_DISPATCH = null;

	/**
	 * Per-instance results that start at false or zero. The _TO_DEVICE counters cover changes
	 * written to Android, and the _FROM_DEVICE counters cover records taken from it. Each has a
	 * matching _FAILED_ counter.
	 */
	public boolean SYNCRESULT_RESULT = false;
	public boolean SYNCRESULT_PURGED = false;
	public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;
	
	//This is set to true if no categories in the contact DB are setup for sync
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;

    private boolean m_bInitialized = false;
    
    //Sync records that are not in the CLDB
    public boolean m_bSyncRecordsNotInCLDB = false;
    
    private boolean m_bSyncAllCategories = false;
    
    private boolean m_bSyncPrivate = false;
    
    private String[][] m_sAccountEntries;
    private String[] m_sDefaultAccount;
    private String m_sMotorolaAccountName;
    private String m_sMotorolaAccountType;
    
    //Set to true to sync contact groups with categories
    private boolean m_bSyncGroupToCategory = false;
    
    //This is a hashtable of all groups by name
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
    
    //Default category for contact records without a category
    private String m_sDefaultCategory = null;

}
