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
import android.provider.Contacts;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import android.database.Cursor;
import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.database.ClxContacts;
import android.content.ContentValues;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.database.Categories;
import java.util.Calendar;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.helpers.MediaScan;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import android.provider.CallLog;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContactsSync16 implements ContactsSyncInterface
{
    /**
     * Column indexes into each row of m_sAccountEntries. initializeSync fills column 0 with the
     * account type and column 1 with the account name, and syncDeleteAndroidRecords compares
     * against them in that order.
     */
    private static final int ACCOUNTENTRY_NAME = 1;
    private static final int ACCOUNTENTRY_TYPE = 0;
    private static final int AGGREGATION_MODE_DEFAULT = 0;
    private static final int AGGREGATION_MODE_DISABLED = 3;
    private static final int AGGREGATION_MODE_IMMEDIATE = 1;
    private static final int AGGREGATION_MODE_SUSPENDED = 2;
    private static final String DATA = "data1";
    private static final int DATETYPE_ANNIVERSARY = 1;
    private static final int DATETYPE_BIRTHDAY = 3;
    private static final int DATETYPE_OTHER = 2;
    private static final String LABEL = "data3";
    private static final String TAG = "ContactsSync16";
    private static final String TYPE = "data2";
    private static final int TYPE_CUSTOM = 0;
    private static final int TYPE_DEFAULT_NICKNAME = 1;
    private static final int TYPE_KEEP_AUTOMATIC = 0;
    private static final int TYPE_KEEP_SEPARATE = 2;
    private static final int TYPE_KEEP_TOGETHER = 1;
    private static final int TYPE_WORK_ORGANIZATION = 1;
    /**
     * Gates the merged-record handling in syncToCLDB and syncDeleteAndroidRecords; both branches
     * are skipped while it is false.
     */
    private static boolean USE_MERGED_RECORDS = false;
    public static final boolean sAPI5 = true;

    /**
     * Pairs a local record id with the device contact id and picture file name, so a picture can
     * be written once the device contact it belongs to exists; instances are held in
     * m_arrayPictureFiles.
     */
    protected static class PictureFile
    {
        public long ID_CL = 0;          //This is the ID stored in the CLDB
        public long ID_Android = 0;     //This is the ID for the record inserted into the device
        public String File = null;      //This is the file name for the picture
    };
    private Context mContext = null;
    /**
     * Resolver used for every provider query, insert, update and delete in this class; taken from
     * the constructor's context.
     */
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
     * Both maps come from the provider's groups table in buildGroupMap and are extended by
     * addGroup, so a group created during a run is found by name on the next record.
     */
    private Hashtable<String, Long> m_hashGroupNameToId = null;
    
    //Set to true to cancel the sync
    private boolean m_bCancel = false;

    //ID of the "My Contacts" system group
    private long m_lSystemGroupContactsID = 0;

    /**
     * Root folder for picture paths stored in local records; putContactPhoto joins it with the
     * stored relative path.
     */
    private String m_sDataFolder = null;
    /**
     * Folder that getContactPhoto writes picture files into; initializeSync creates it when
     * missing.
     */
    private String m_sPictureFolder = null;
    
    /**
     * Keys are upper-cased category names, and the empty key stands for the blank category and
     * doubles as the fallback account. Built by buildCategoryToAccountMap and read by
     * getAccountByCategory and initializeSync.
     */
    private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
    
	/**
	 * Device contact id to local record id, for local rows that already carry a device id. It
	 * stays null when every device contact is synced to the PC; otherwise syncToCLDB skips device
	 * ids missing from it.
	 */
	private Hashtable<Long,Long> m_hashAndroidIdToCLId = null;
	
	private Hashtable<String, String> m_hashSyncableAccounts = null;
	
	/**
	 * Set in syncToCLDB when the track-check preference is 0. It suppresses the deleted-records
	 * pass and makes syncRecordToCLDB rewrite the version and modified time of every record it
	 * reads.
	 */
	private boolean m_bRereadDevice = false;
	
	//Used to skip Motorola MyContacts
	private boolean m_bSkipMyContacts = false;
	/**
	 * Result of isAnyCategoryAccountSet, refreshed by each loadSettings call;
	 * buildCategoryToAccountMap reads it.
	 */
	private boolean m_bSyncUsingCategories = false;
	
	//Sync all Android records to the PC regardless of category
	private boolean m_bSyncAllAndroidToPC = false;
	
	//Sync all PC records to Android regardless of category
	private boolean m_bSyncAllPCToAndroid = false;
	
	//IDs of the records to sync in auto sync mode
	private ArrayList<Long> m_arraySyncAutoIds = null;
    
    //Android contact fields that are synced
    private Hashtable<String, Boolean> m_hashAndroidFields = null;
    
    /**
     * True only while sync(long, boolean, boolean, boolean) runs; pauseSync ignores requests when
     * it is false.
     */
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
    
    /**
     * Records the flag passed to the last sync() call.
     */
    private boolean m_bIsReadAndroidData = false;

    /**
     * Read from the syncAndroidContactNotes preference (default 1); when false, syncRecordToCLDB
     * does not query the notes and sends no notes value.
     */
    private boolean m_bSyncNotes = true;
    
    //This is used to store the time taken to access the Android contact database
    private long m_lTotalReadTime = 0;
    private long m_lTotalWriteTime = 0;
    /**
     * Timing lines added by addTimeUsed in the form "text (Nms)", printed by logTimeUsed at the
     * end of sync() and cleared by initializeSync.
     */
    private ArrayList<String> m_arrayTimeUsed = null;
    
    /**
     * Set by buildCategoryToAccountMap when a category names its own account whose type is not
     * "-".
     */
    protected boolean m_bUsingCategoryAccounts;
    
    protected boolean m_bUseDedupeConsecutiveLogic;
    protected long m_lLastDedupeId;
    protected int m_iDedupeConsecutiveMatches;
    /**
     * Set in the constructor to the application's name followed by " Group".
     */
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
	 * URIs used for inserts, updates and deletes; they point at the same tables as the query URIs
	 * above.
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
     * Selection strings whose "?" is bound to a device contact id. The contact_methods selections
     * also carry a fixed kind, so the email one becomes "person=? AND kind='1'".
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
    /**
     * Projection of only the row id, used by syncRecordToAndroidDB to test whether a device
     * contact still exists.
     */
    private String[] CONTACT_URI_FIND_PROJECTION = null;
    private String[] CONTACT_URI_VERSION_PROJECT = null;
    private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;
    
    /**
     * Projections whose column order is relied on by index; for instance syncRecordToCLDB reads
     * FIELDS_IM index 2 (aux_data) for the "pre:" protocol value and FIELDS_ORGANIZATION indexes 0
     * and 2 for company and title.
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
    private String[] FIELDS_WEBSITE = null;
    private String[] FIELDS_NICKNAME = null;
    private String[] FIELDS_DELETED = null;
    private String[] FIELDS_PHOTO = null;
    
	/**
	 * Column names for the legacy tables; FIELD_CONTACTID ("person") links each phone, method,
	 * organization and membership row to its people row, and FIELD_KIND selects the kind within
	 * contact_methods.
	 */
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
    private final String           FIELD2_EMAIL_DATA                            = "data1";
    private final String           FIELD2_EMAIL_TYPE                            = "data2";
    private final String           FIELD2_EMAIL_LABEL                           = "data3";
    private final int              FIELD2_EMAIL_DATA_COL                        = 0;
    private final int              FIELD2_EMAIL_TYPE_COL                        = 1;
    private final int              FIELD2_EMAIL_LABEL_COL                       = 2;
	//GroupMembership fields
    private final String           FIELD2_GROUPMEMBERSHIP_GROUPROWID            = "data1";
    private final int              FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL        = 0;
	//IM fields
    private final String           FIELD2_IM_DATA                               = "data1";
    private final String           FIELD2_IM_TYPE                               = "data2";
    private final String           FIELD2_IM_LABEL                              = "data3";
    private final String           FIELD2_IM_PROTOCOL                           = "data5";
    private final String           FIELD2_IM_CUSTOM_PROTOCOL                    = "data6";
    private final int              FIELD2_IM_DATA_COL                           = 0;
    private final int              FIELD2_IM_TYPE_COL                           = 1;
    private final int              FIELD2_IM_LABEL_COL                          = 2;
    private final int              FIELD2_IM_PROTOCOL_COL                       = 4;
    private final int              FIELD2_IM_CUSTOM_PROTOCOL_COL                = 5;
	//Nickname fields
    private final String           FIELD2_NICKNAME_NAME                         = "data1";
    private final String           FIELD2_NICKNAME_TYPE                         = "data2";
    private final String           FIELD2_NICKNAME_LABEL                        = "data3";
    private final int              FIELD2_NICKNAME_NAME_COL                     = 0;
    private final int              FIELD2_NICKNAME_TYPE_COL                     = 1;
    private final int              FIELD2_NICKNAME_LABEL_COL                    = 2;
	//Notes fields
    private final String           FIELD2_NOTE_NOTE                             = "data1";
    private final int              FIELD2_NOTE_NOTE_COL                         = 0;
	//Organization fields
    private final String           FIELD2_ORGANIZATION_COMPANY                  = "data1";
    private final String           FIELD2_ORGANIZATION_TYPE                     = "data2";
    private final String           FIELD2_ORGANIZATION_LABEL                    = "data3";
	/**
	 * These final fields have no initializer here; the constructor assigns each one exactly once,
	 * as Java requires for a blank final.
	 */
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
    private final String           FIELD2_PHONE_NUMBER                          = "data1";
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
	
	
	/**
	 * Position of the number within a dispatch data row, read by index like the other *_COL
	 * values.
	 */
	private final int FIELD2_DIRECTCONNECT_NUMBER_COL;
	
	/**
	 * Formats and parses event dates as year-month-day, for example 2001-02-03.
	 */
	private ClxSimpleDateFormat m_dtFmtEvent;
	
	//Value for MIMETYPE fields
	private String MIMETYPE_EMAIL = null;
	private String MIMETYPE_GROUPMEMBERSHIP = null;
	
	/**
	 * Values of the kind column in contact_methods: email 1, postal 2, IM 3, with organization 4
	 * and phone 5 kept alongside; the selections and inserts in this class embed them.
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
	
	/**
	 * Mimetype of dispatch data rows, paired with FIELD2_DIRECTCONNECT_NUMBER_COL.
	 */
	private String MIMETYPE_DISPATCH = null;

	/**
	 * Public result counters. The constructor and each sync() call reset them; the TO_DEVICE
	 * counters are raised by syncToAndroidDB, and the FROM_DEVICE and READ counters by syncToCLDB,
	 * syncRecordToCLDB and syncDeleteAndroidRecords.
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

    /**
     * Lets initializeSync() skip rebuilding its tables after the first call; sync() passes true to
     * initializeSync to rebuild anyway.
     */
    private boolean m_bInitialized = false;
    
    //Sync records that are not in the CLDB
    public boolean m_bSyncRecordsNotInCLDB = false;
    
    /**
     * When true, isCategorySyncable accepts every category without consulting the account map.
     */
    private boolean m_bSyncAllCategories = false;
    
    /**
     * Passed to App.DB.getContactIds in syncToAndroidDB; initializeSync reloads it from the
     * syncPrivate preference (default 1, which keeps it true).
     */
    private boolean m_bSyncPrivate = false;
    
    private String[][] m_sAccountEntries  = null; // Entries in this array are array entries of [0]AccountType, [1]AccountName
    private String[] m_sDefaultAccount;
    private String m_sMotorolaAccountName;
    private String m_sMotorolaAccountType;
    
    //Set to true to sync contact groups with categories
    private boolean m_bSyncGroupToCategory = false;
    
    //This is a hashtable of all groups by name
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup = null;
    
    //Default category for contact records without a category
    private String m_sDefaultCategory = null;

    /**
     * Assigns the fixed column names, data-row positions, mimetypes, legacy URIs, projections and
     * selections, and resets every counter and flag. The context is used at once for the content
     * resolver, the storage folders and the application name, so it must not be null. The
     * deprecation warning suppressed here comes from the legacy Contacts API used for the photo
     * URIs.
     */
    @SuppressWarnings("deprecation")
    public ContactsSync16(Context context, Handler handler)
    {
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
        // One format object is kept for the lifetime of the instance rather than built per event.
        m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");
        MIMETYPE_EMAIL = "vnd.android.cursor.item/email";
        MIMETYPE_GROUPMEMBERSHIP = "vnd.android.cursor.item/group_membership";
        KIND_EMAIL = 1;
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

        // Results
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

        m_bInitialized = false;
        m_bSyncRecordsNotInCLDB = false;
        m_bSyncAllCategories = false;
        m_lTotalReadTime = 0L;
        m_lTotalWriteTime = 0L;
        m_arrayTimeUsed = new ArrayList<>();
        // Private records are included until initializeSync reads the syncPrivate preference.
        m_bSyncPrivate = true;
        m_sAccountEntries = null;
        m_sDefaultAccount = null;
        m_sMotorolaAccountName = null;
        m_sMotorolaAccountType = null;
        m_bSyncGroupToCategory = false;
        m_hashGroupNameToContactGroup = null;
        m_sDefaultCategory = null;
        m_bUseDedupeConsecutiveLogic = false;
        m_lLastDedupeId = 0L;
        m_iDedupeConsecutiveMatches = 0;
        m_bUsingCategoryAccounts = false;
        m_sDJOGroupName = null;

        // Save the context
        mContext = context;
        mContent = context.getContentResolver();
        mHandler = handler;

        // Both folders come from App settings for this context: the database storage location and
        // the pictures location.
        m_sDataFolder = App.getStorageLocationDb(context);
        m_sPictureFolder = App.getStorageLocationPictures(context);
        
        m_sDJOGroupName = context.getString(R.string.app_name) + " Group";
        
        // Setup our uri to point to the contacts database
        CONTACT_URI = Uri.parse("content://contacts/people");
        CONTACT_NAME_URI = Uri.parse("content://contacts/people");
        CONTACT_EMAIL_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_PHONE_URI = Uri.parse("content://contacts/phones");
        CONTACT_ORGANIZATION_URI = Uri.parse("content://contacts/organizations");
        CONTACT_GROUP_URI = Uri.parse("content://contacts/groups");
        CONTACT_GROUPMEMBERSHIP_URI = Uri.parse("content://contacts/groupmembership");
        CONTACT_IM_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_ADDRESS_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_NOTES_URI = Uri.parse("content://contacts/people");
        // The photo URIs use the library constant rather than a parsed string.
        CONTACT_PHOTO_URI = Contacts.Photos.CONTENT_URI;
        
        // Setup our uri to point to the contacts database (to use for update operations)
        CONTACT_UPDATE_URI = Uri.parse("content://contacts/people");
        CONTACT_UPDATE_NAME_URI = Uri.parse("content://contacts/people");
        CONTACT_UPDATE_EMAIL_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_UPDATE_PHONE_URI = Uri.parse("content://contacts/phones");
        CONTACT_UPDATE_ORGANIZATION_URI = Uri.parse("content://contacts/organizations");
        CONTACT_UPDATE_GROUP_URI = Uri.parse("content://contacts/groups");
        CONTACT_UPDATE_GROUPMEMBERSHIP_URI = Uri.parse("content://contacts/groupmembership");
        CONTACT_UPDATE_ADDRESS_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_UPDATE_IM_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_UPDATE_NOTES_URI = Uri.parse("content://contacts/people");
        CONTACT_UPDATE_PHOTO_URI = Contacts.Photos.CONTENT_URI;
                
        // Index 0 (name) is what inserts and updates write; index 1 (display_name) is only read
        // back by syncRecordToCLDB.
        FIELDS_NAME = new String[] {
            "name", "display_name"
        };
        FIELDS_EMAIL = new String[] {
            "data", "type"
        };
        FIELDS_PHONE = new String[] {
            "number", "type"
        };
        FIELDS_GROUP = new String[] {
                "name", "_id", "system_id"
        };
        FIELDS_GROUPMEMBERSHIP = new String[] {
                "person", "group_id"
        };
        FIELDS_ADDRESS = new String[] {
            "data", "type"
        };
        // Order matters: index 0 is company, 1 is the type and 2 is the title, and
        // syncRecordToAndroidDB writes them by these indexes.
        FIELDS_ORGANIZATION = new String[] {
            "company", "type", "title"
        };
        // aux_data (index 2) carries the IM protocol as "pre:" followed by a number.
        FIELDS_IM = new String[] {
            "data", "type", "aux_data"
        };
        FIELDS_NOTES = new String[] {
            "notes"
        };
        FIELDS_DELETED = new String[] {
            "_id"
        };
        // Index 0 is the photo data blob and index 1 links the photo to its person row.
        FIELDS_PHOTO = new String[] {
            "data", "person"
        };

        // The people selections qualify _id with the table name, as in "people._id=?".
        CONTACT_URI_SELECTION = "people._id=?";
        CONTACT_NAME_URI_SELECTION = "people._id=?";
        // KIND_EMAIL is concatenated into the text, so this selection reads "person=? AND
        // kind='1'" and only the contact id remains a bound parameter.
        CONTACT_EMAIL_URI_SELECTION = "person=? AND kind='" + KIND_EMAIL + "'";
        CONTACT_PHONE_URI_SELECTION = "person=?";
        CONTACT_GROUP_URI_SELECTION = "name=?";
        CONTACT_IM_URI_SELECTION = "person=? AND kind='" + KIND_IM + "'";
        CONTACT_ADDRESS_URI_SELECTION = "person=? AND kind='" + KIND_POSTAL + "'";
        CONTACT_ORGANIZATION_URI_SELECTION = "person=?";
        CONTACT_NOTES_URI_SELECTION = "people._id=?";
        CONTACT_GROUPMEMBERSHIP_URI_SELECTION = "person=?";
        // Just the row id: enough to test existence without loading the whole row.
        CONTACT_URI_FIND_PROJECTION = new String[] {
            "_id"
        };

        // Column names used when building where clauses and inserts elsewhere in the class.
        FIELD_PEOPLE_ID = "_id";
        FIELD_CONTACTID = "person";
        FIELD_MIMETYPE = null;
        FIELD_KIND = "kind";
        FIELD_ROWID = "_id";
        FIELD_SYSTEMID = "system_id";
    }

    /**
     * Logs the rows behind a URI through the project's Log helper. For the people URI under the
     * contacts 2.0 scheme it adds a filter on FIELD_DELETED equal to "0", so only live contacts
     * are listed.
     */
    protected void logUri(Uri uri) 
    {
        String sWhere = null;
        String[] sWhereParams = null;
        if (uri.equals(CONTACT_URI) && App.useContact20()) {
            sWhere = FIELD_DELETED + "=?";
            sWhereParams = new String[] {"0"};
        }
        Log.logUri(uri, mContent, sWhere, sWhereParams);
    }
    
    /**
     * This syncs records from Android to the CL database using the stored sync mode.
     */
    @Override
    public boolean syncToCLDB()
    {
        // The mode comes from the syncMode preference, default 0 (a full scan of every device
        // contact).
        return syncToCLDB(App.DB.getPrefLong("syncMode", 0));
    }

    @Override
    public boolean syncToCLDB(ArrayList<AndroidAccount> aaToSyncTo)
    {
        // Runs a full scan, mode 0.
        return syncToCLDB(0, aaToSyncTo);
    }

    @Override
    public boolean syncToCLDB(long lSyncMode)
    {
        // Delegates with no account list.
        return syncToCLDB(lSyncMode, null);
    }

    /**
     * Copies device contacts into the local table. It loads the stored versions of local records,
     * queries device ids (all of them in mode 0, only ids above lastContactId in mode 1), filters
     * them, syncs each through syncRecordToCLDB inside database transactions, then checks for
     * device-side deletes. It returns true unless the run was cancelled or failed.
     */
    @Override
    public boolean syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> aaToSyncTo)
    {
        boolean bRet = false;
        // Device id to the version stored with its local record; syncRecordToCLDB compares this to
        // the freshly computed value to decide whether the record changed. A device id missing
        // from the map gets version 0.
        Hashtable<Long, Long> hashAndroidIds_CLRecordVersion = new Hashtable<Long, Long>();
        Cursor cAndroid = null;
        Cursor cCL = null;
        long lStartingMax = 0;
        Hashtable<Long, Long> hashMerged = new Hashtable<Long, Long>();
        Long lCompositeKey = (long) 0;
        
        Runtime rt = Runtime.getRuntime();
        ArrayList<Long> alIDs = new ArrayList<Long>();
        boolean bInTransaction = false;

        Log.d("ContactsSync16", "syncToCLDB()");
        
        try
        {
            // loadSettings runs first so preference-driven flags such as m_bSyncAllAndroidToPC are
            // current; initializeSync then only rebuilds its tables if no earlier call has.
            loadSettings();
            initializeSync();
            
            m_bRereadDevice = false;
            m_lTotalWriteTime = 0;
            m_lTotalReadTime = 0;
            
            Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());
            
            // Saved so later steps can see which mode the caller asked for; the check below may
            // override it.
            m_lSyncMode = lSyncMode;

            // If the last track check time was cleared, force a full reread of the device
            long lastTrackCheck_PreTime_Contacts = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
            if(lastTrackCheck_PreTime_Contacts == 0)
            {
                Log.d("ContactsSync16", "Setting reread flag, since lastTrackCheck preference was cleared");
                m_bRereadDevice = true;
                m_lSyncMode = 0;
            }
            Log.d("ContactsSync16", "Last check time: " + lastTrackCheck_PreTime_Contacts);

            // Build the list of CL records and versions
            long lStart = System.currentTimeMillis();
            // Each row is checked against m_bCancel and checkPause, so a large local table can be
            // abandoned or paused partway.
            cCL = App.DB.getContactIds(0);
            if(cCL != null && cCL.getCount() > 0)
            {
                for(boolean bMore=cCL.moveToFirst(); bMore==true; bMore=cCL.moveToNext())
                {
                    // Check if we have been asked to abort
                    if(m_bCancel)
                        break;
                    
                    checkPause();

                    // Hold the Android ID and its version
                    long lID = cCL.getLong(1);
                    long lVersion = cCL.getLong(4);
                    hashAndroidIds_CLRecordVersion.put(lID, lVersion);
                }
            }
            long lEnd = System.currentTimeMillis();
            Log.d("ContactsSync16", "List of " + hashAndroidIds_CLRecordVersion.size() + " CL records created (" + (lEnd-lStart) + "ms)");
            addTimeUsed("Create list of CL records", lEnd-lStart);

            // Get the Android records
            if(m_lSyncMode == 0)
            {
                String[] projection = null;
                projection = new String[] {
                        FIELD_ROWID
                };
                String selection = null;
                String[] selectionArgs = null;

                Log.d("ContactsSync16", "Selection: " + selection);
                
                lStart = System.currentTimeMillis();
                cAndroid = mContent.query(CONTACT_URI, projection, selection, selectionArgs, null);
                lEnd = System.currentTimeMillis();
                addTimeUsed("Retrieve android cursor of ids", (lEnd-lStart));
                if(cAndroid != null)
                    Log.d("ContactsSync16", "Retrieved android cursor of " + cAndroid.getCount() + " ids (" + (lEnd-lStart) + "ms)");
                else
                    Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
            }
            else if(m_lSyncMode == 1)
            {
                long lPreviousMax = m_lHighestContactID = App.DB.getPrefLong("lastContactId", 0);
                
                String[] projection = null;
                projection = new String[] {
                        FIELD_ROWID
                };

                String selection = null;
                String[] selectionArgs = null;

                selection = "people." + FIELD_ROWID + ">";
                selection += "?";
                selectionArgs = new String[] {
                        Long.toString(lPreviousMax)
                };
                
                // Get the contact records
                lStart = System.currentTimeMillis();
                cAndroid = mContent.query(CONTACT_URI, projection, selection, selectionArgs, null);
                lEnd = System.currentTimeMillis();
                addTimeUsed("Retrieve android cursor of ids", (lEnd-lStart));
                if(cAndroid != null)
                    Log.d("ContactsSync16", "Retrieved android cursor of " + cAndroid.getCount() + " ids (" + (lEnd-lStart) + "ms)");
                else
                    Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
            }

            // The map is cleared first so a previous run's filter is never reused; it is rebuilt
            // only when not every device contact is to be synced.
            m_hashAndroidIdToCLId = null;
            if(m_bSyncAllAndroidToPC == false)                
                buildAndroidIdToCLIdMap();
            
            // The starting count gates two later decisions: verbose per-record logging below 10
            // contacts, and skipping the delete pass when the device had no contacts. A null
            // cursor throws here, and the catch block then cancels the run.
            lStartingMax = cAndroid.getCount();

            // Run garbage collection to free memory before the scan
            rt.gc();
            
            // Now walk the Android records and sync each one to the CL database
            lStart = System.currentTimeMillis();
            int nTotal = cAndroid.getCount();
            int nProgress = 0;
            int nTotalChanged = 0;
            boolean bMore = cAndroid.moveToFirst();
            // A single transaction wraps the writes; bInTransaction tells the catch block that it
            // must close it.
            App.DB.beginTransaction("syncToCLDB()");
            bInTransaction = true;
            while(bMore)
            {
                // Check if we have been asked to abort
                if(m_bCancel)
                    break;
                
                checkPause();

                // Update the progress
                nProgress++;
                
                updateSyncCallback(ContactsSync.SyncCallback.STAGE_HH_TO_PC, nProgress, nTotal);
                
                // nTotalChanged counts records actually synced, so the records of the first 20
                // changes share one transaction and the iteration after the 20th change commits
                // and opens a new one.
                if((nTotalChanged % 20) == 0 && nTotalChanged > 0) {
                    // Commit every 20 changed records
                    Log.d("ContactsSync16", "Committing transaction");
                    App.DB.endTransaction();
                    App.DB.beginTransaction("syncToCLDB()");
                    Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
                }
                
                // Get the Android ID and see what version it is
                long lID = cAndroid.getLong(0);
                long lVersion = 0;
                Long LTmp = hashAndroidIds_CLRecordVersion.get(lID);
                if(LTmp != null)
                    lVersion = LTmp.longValue();

                boolean bSync = false;
                
                // If we are doing a full sync we always sync
                if(m_lSyncMode == 0)
                {
                    bSync = true;
                    
                    if(lStartingMax < 10)
                        Log.d("ContactsSync16", "AndroidVersion: 0, CLVersion: " +lVersion + ", ID: " + lID);
                }
                
                // A partial sync only returned newer records, so sync each of them
                if(m_lSyncMode == 1)
                    bSync = true;
                
                // If we're only syncing contacts from existing Android accounts then we need to make sure the contact was synced from an
                // account on Android
                if(m_hashAndroidIdToCLId != null)
                {
                    Long LCLAccountId = m_hashAndroidIdToCLId.get(lID);
                    if(LCLAccountId == null)
                        bSync = false;
                }
                
                if(App.useContact20() && USE_MERGED_RECORDS)
                {
                    lCompositeKey = 0L;
                    LTmp = hashMerged.get(lCompositeKey);
                    if(LTmp == null)
                        hashMerged.put(lCompositeKey, lID);
                    else
                    {
                        // Only the first record with this key is synced to the CL database
                        bSync = false;
                    }
                }
                
                // If we have not already sync'd this CL Record
                if(bSync && m_hashSyncedRecords.get(lID) == null) {
                    nTotalChanged++;
                    
                    if(syncRecordToCLDB(lID, lVersion, 0))
                        SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
                }
                
                // Move forward
                bMore = cAndroid.moveToNext();
                
                // The highest id is tracked over every scanned row, skipped ones included, so the
                // next mode-1 scan starts after all of them.
                if(lID > m_lHighestContactID) {
                    m_lHighestContactID = lID;
                }
            }
            
            // Commits the last group of changes before the delete pass, which runs outside this
            // transaction.
            App.DB.endTransaction();
            bInTransaction = false;
            
            lEnd = System.currentTimeMillis();
            addTimeUsed("Scan and sync changes phase", (lEnd-lStart));

            // Skip the deleted records pass and the stored highest id if we were asked to abort
            if(!m_bCancel)
            {
                // Deleted records are only synced during a full sync that is not a forced reread
                if(m_lSyncMode == 0 && m_bRereadDevice == false)
                {
                    // An empty device list at the start never removes local records.
                    if(lStartingMax > 0) {
                        syncDeleteAndroidRecords();
                    }
                    else {
                        Log.d("ContactsSync16", "Ignoring deleted records, since native had 0 records at start of sync");
                    }
                }

                App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
            }
            
            bRet = bMore;
        }
        catch(Exception e)
        {
            Log.e("ContactsSync16", "syncToCLDB()", e);
            if(bInTransaction)
                App.DB.endTransaction();
            bRet = false;
            m_bCancel = true;
        }

        // Cleanup
        if(cAndroid != null) {
            cAndroid.close();
            cAndroid = null;
        }
        if(cCL != null) {
            cCL.close();
            cCL = null;
        }
        
        // Without a cancel the method reports success, even when individual records failed and
        // were counted as failures.
        if(m_bCancel == false)
            bRet = true;
            
        Log.d("ContactsSync16", "Sync Summary: " 
                + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " 
                + SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " 
                + SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");

        // ALWAYS LOG FAILURES
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0)
            Log.d("ContactsSync16", "Failures: " 
                + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " 
                + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " updates failed, " 
                + SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");

        Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());
        
        return bRet;
    }

    /**
     * Sends local changes to the device. It handles a pending purge, picks records modified since
     * the saved marks, writes each syncable one through syncRecordToAndroidDB, writes any ids
     * passed to sync(), deletes device contacts for locally deleted rows, then advances the marks.
     * It returns false only when the purge fails.
     */
    @Override
    public boolean syncToAndroidDB()
    {
        Runtime         theRuntime = Runtime.getRuntime();
        // Local ids written in the main pass, so the id-list pass after it does not write the same
        // record twice.
        Hashtable<Long, Boolean> writtenOut = new Hashtable<Long, Boolean>();

        Log.d("ContactsSync16", "syncToAndroidDB()");

        // Settings load first so the category and account flags used by isCategorySyncable are
        // current.
        loadSettings();
        initializeSync();

        m_lTotalWriteTime = 0;
        m_lTotalReadTime  = 0;

        Log.d("ContactsSync16", "Free Memory (START): " + theRuntime.freeMemory());

        long            lLastSyncFromAndroidPcTime = 0;      // Last PC time already processed
        long            lLastSyncToAndroidHandheldTime = 0;  // Last time records were sent to the device

        App.DB.getPrefLong("lastSync_PcTime", 0);
        // Newest local modification time handled by the previous run; records not modified after
        // it can be skipped below.
        lLastSyncFromAndroidPcTime = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);

        // The purge preference holds letters; the presence of "A" or "a" means device contacts
        // must be purged. A failed purge ends the method with false; otherwise both marks drop to
        // 0, so every record is rewritten.
        String strPurge = App.DB.getPrefStr("purge", null);
        App.DB.getPrefStr("excludedCategoriesA", null);

        // Wall-clock time when the previous local-to-device pass finished.
        lLastSyncToAndroidHandheldTime = App.DB.getPrefLong("lastSyncToAndroid", 0);
        boolean bPurgeNeeded = false;
        if (strPurge != null && (strPurge.contains("A") || strPurge.contains("a")))
        {
            if (!purgeContacts()) return false;
            SYNCRESULT_PURGED = true;
            lLastSyncToAndroidHandheldTime = 0;
            lLastSyncFromAndroidPcTime = 0;
            bPurgeNeeded = true;
        }

        // Make sure there are contacts still in the database
        long lCount = getAndroidCount();
        Log.d("ContactsSync16", "Records in native: " + lCount);
        if(lCount == 0)
        {
            Log.d("ContactsSync16", "No records detected in native, performing reread of DJO");
            lLastSyncFromAndroidPcTime = 0;
            lLastSyncToAndroidHandheldTime = 0;
        }

        theRuntime.gc();

        // As used below, column 0 is the local id, 1 the device id as text, 2 the delete mode, 3
        // the last modification time, 5 and 6 the category lists and 9 the edit-source stamp.
        Cursor cursor = App.DB.getContactIds(lLastSyncFromAndroidPcTime, lLastSyncToAndroidHandheldTime, "_id ASC", m_bSyncPrivate);

        Log.d("ContactsSync16", "Retrieving contacts since " + lLastSyncFromAndroidPcTime + " (LastSyncToAndroid = " + lLastSyncToAndroidHandheldTime + ")");

        // For each record since the last sync
        long lLatestPcTime = 0;
        if (cursor != null && cursor.getCount() > 0)
        {
            int     iTotal = cursor.getCount();
            String  strDatabaseId;
            long    lEditId, lId, lDeleteMode, lLastMod, lEditSourceStamp;
            String  strCategories;

            Log.d("ContactsSync16", "Found " + iTotal + " contacts");
            int     i = 0;
            for (boolean bContinue = cursor.moveToFirst(); bContinue && m_bCancel == false; bContinue = cursor.moveToNext())
            {
                checkPause();

                i++;
                updateSyncCallback(ContactsSync.SyncCallback.STAGE_PC_TO_HH,  i,  iTotal);

                if((i % 25) == 0) Log.d("ContactsSync16", "Free Memory: " + theRuntime.freeMemory());

                // An empty or unparsable device id becomes 0, which makes syncRecordToAndroidDB
                // create a new device contact.
                strDatabaseId = cursor.getString(1);
                // If we have a contact id then we have to update, if not then we need to add a new contact
                if(strDatabaseId != null && strDatabaseId.equals("") == false)
                {
                    try
                    {
                        lEditId = Long.parseLong(strDatabaseId);
                    }
                    catch(java.lang.NumberFormatException e)
                    {
                        Log.e("ContactsSync16", "Invalid contact id for edit: " + strDatabaseId, e);
                        lEditId = 0;
                    }
                }
                else
                {
                    lEditId = 0;
                }

                lId = cursor.getLong(0);
                lLastMod        = cursor.getLong(3);
                lDeleteMode     = cursor.getLong(2);
                cursor.getLong(8);
                lEditSourceStamp = cursor.getLong(9);

                // The newest modification time seen becomes the next run's mark.
                if(lLastMod > lLatestPcTime) lLatestPcTime = lLastMod;

                // If the first category column is empty, fall back to the second one
                strCategories = cursor.getString(6);
                if(strCategories == null || strCategories.length() == 0)
                    strCategories = cursor.getString(5);

                // Skip records not modified since the last sync, and records flagged as deleted
                if((lLastMod <= lLastSyncFromAndroidPcTime && lEditId != 0 && lLastSyncFromAndroidPcTime != 0 && (lEditSourceStamp <= lLastSyncToAndroidHandheldTime || lLastSyncToAndroidHandheldTime <= 0)) || lDeleteMode != 0)
                {
                    if(lDeleteMode != 0)
                    {
                        Log.d("ContactsSync16", "Record flagged as deleted, ignoring");
                    }
                    else
                    {
                        Log.d("ContactsSync16", "Record not modified, not sending");
                    }
                }
                else
                {
                    // If the category is the one we want to sync then export the record
                    if(isCategorySyncable(strCategories))
                    {
                        // A device id of 0 means the record was added rather than updated, which
                        // decides which counter moves.
                        if(syncRecordToAndroidDB(lId, lEditId))
                        {
                            if(lEditId == 0)
                            {
                                SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                            }
                            else
                            {
                                SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                            }
                        }
                        else
                        {
                            if(lEditId == 0)
                            {
                                SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                            }
                            else
                            {
                                SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                            }
                        }
                        // The id is recorded even after a failed write, so the id-list pass does
                        // not retry it.
                        writtenOut.put(lId, true);
                    }
                    else
                    {
                        Log.d("ContactsSync16", "Record is in category not enabled for sync, ignoring");
                    }
                }
            }
        }
        else
        {
            Log.d("ContactsSync16", "Found 0 contacts");
        }
        // End loop

        // Process any contacts passed in from a Sync Record(s) call
        if(m_arraySyncAutoIds != null)
        {
            long lId, lEditId;
            int iTotal = m_arraySyncAutoIds.size();
            Log.d("ContactsSync16", "syncToAndroidDB() processing passed in id list: " + iTotal + " records");
            for (int i = 0; i < iTotal; i++)
            {
                updateSyncCallback(ContactsSync.SyncCallback.STAGE_PC_TO_HH,  i,  iTotal);
                checkPause();

                lId = m_arraySyncAutoIds.get(i);
                if(writtenOut.containsKey(lId) == false)
                {
                    lEditId = App.DB.getContactAndroidId(lId);
                    if(syncRecordToAndroidDB(lId, lEditId))
                    {
                        if(lEditId == 0)
                        {
                            SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                        }
                        else
                        {
                            SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                        }
                    }
                    else
                    {
                        if(lEditId == 0)
                        {
                            SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                        }
                        else
                        {
                            SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                        }
                    }
                }
            }
        }
        // Cleanup
        if(cursor != null) cursor.close();
        cursor = null;

        Cursor cursorDeleted = null;

        // Delete all contacts with deleted flags set
        if(!m_bCancel)
        {
            // Obtain the list of deleted contacts to delete
            cursorDeleted = App.DB.getContactDeletedIds();
            // All flagged rows are removed from the local table when the time check skips the
            // device deletes. This happens after a purge or when the native store was empty,
            // because both cases reset the PC time to 0.
            if(cursorDeleted != null && cursorDeleted.getCount() > 0)
            {
                // Make sure we have a date to compare to before deleting
                if(lLastSyncFromAndroidPcTime > 0)
                {
                    long lId;
                    String strContactId;
                    ArrayList<Long> arrayDeletedIds = new ArrayList<Long>();

                    // For each record to delete
                    for (boolean bContinue = cursorDeleted.moveToFirst(); bContinue && m_bCancel == false; bContinue = cursorDeleted.moveToNext())
                    {
                        checkPause();

                        // The device id is stored as text; an empty or unparsable value becomes 0.
                        strContactId = cursorDeleted.getString(1);
                        if(strContactId != null && strContactId.equals("") == false)
                        {
                            try
                            {
                                lId = Long.parseLong(strContactId);
                            }
                            catch(java.lang.NumberFormatException e)
                            {
                                Log.e("ContactsSync16", "Invalid contact id for edit: " + strContactId, e);
                                lId = 0;
                            }
                        }
                        else
                        {
                            lId = 0;
                        }

                        // Attempt to delete this record
                        if(deleteRecord(lId))
                        {
                            SYNCRESULT_CONTACTS_DELETED_TO_DEVICE++;
                            arrayDeletedIds.add(cursorDeleted.getLong(0));
                        }
                        else
                        {
                            SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE++;
                        }
                    }

                    // Only the rows removed from the device are removed locally, the rest are retried
                    for(Long lDeletedId : arrayDeletedIds)
                        App.DB.delete(ClxContacts.CONTENT_URI, "autoid=?", new String[] {Long.toString(lDeletedId)});
                }
                else
                {
                // Now remove all the rows that were marked as deleted
                String arrayWhereValues[] = {Integer.toString(1)};
                App.DB.delete(ClxContacts.CONTENT_URI, "clxdeleted=?", arrayWhereValues);
                }
            }
        }
        if(cursorDeleted != null) cursorDeleted.close();
        cursorDeleted = null;

        // Update last sync time
        if(m_bCancel == false)
        {
            // The mark advances to the newest modification time written. With a mark of 1000 and
            // records modified up to 1500, 1500 is saved, both as lastSync_PcTime and as the
            // preprocessed mark.
            if(lLatestPcTime > lLastSyncFromAndroidPcTime)
            {
                App.DB.setPrefLong("lastSync_PcTime", lLatestPcTime);
                Log.d("ContactsSync16", "Latest mod time on record(s) is later than pref value, using record mod time instead");
                lLastSyncFromAndroidPcTime = lLatestPcTime;
            }

            // Never save zero as the last sync time
            if(lLastSyncFromAndroidPcTime == 0) lLastSyncFromAndroidPcTime = 1;

            Log.d("ContactsSync16", "Saving last PC sync date: " + lLastSyncFromAndroidPcTime);
            App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lLastSyncFromAndroidPcTime, false);          // prevents reprocessing records already exported during the last sync

            Log.d("ContactsSync16", "Setting Last PC Sync time: " + lLastSyncFromAndroidPcTime);

            // Only this conduit's letters are removed from the purge preference, so a value of
            // "AD" becomes "D" and other conduits still purge.
            if(strPurge != null)
            {
                strPurge = strPurge.replace("A", "");
                strPurge = strPurge.replace("a", "");

                App.DB.setPrefStr("purge", strPurge, false);
                Log.d("ContactsSync16", "syncToAndroidDB() - Clearing purge flag for contacts: " + strPurge);
            }
            // After a purge the highest device id is saved, so the next partial scan does not
            // treat the contacts just recreated on the device as new ones.
            if(bPurgeNeeded) App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);

            // Records this pass's end time, which the skip test above compares against edit stamps
            // next run.
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
        }
        else
        {
            Log.d("ContactsSync16", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + strPurge);
        }

        // Returns true and does no work in this class.
        commitAndroidChanges();

        Log.d("ContactsSync16", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0)
        {
            Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");
        }

        Log.d("ContactsSync16", "Free Memory (END): " + theRuntime.freeMemory());
        // Every path past the purge check reports true; failures appear only in the counters.
        return true;
    }
		
	
	/**
	 * Writes one local record to the device. It reuses the given device id if that contact still
	 * exists, otherwise inserts a new people row, then writes group memberships, name and notes,
	 * replaces phones, emails, addresses and IMs, updates or inserts the organization and adds the
	 * photo. Last it stores the device id and version on the local record. Any exception is logged
	 * and gives false.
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

			// The tables used below (group maps, synced ids) must exist before the record is
			// written.
			initializeSync();
			
			long lRead = System.currentTimeMillis();
			// Column numbers used below are positions in the local contact row returned by
			// App.DB.getContact; 102 is the full name, 50 the salutation, 79 the notes and 103 the
			// picture path.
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
					sArguments = null;
				}
			
				if(cursorContactId != null)
				{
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
			
			// If the insert returned no URI, nothing has been written and the method reports
			// failure.
			if(uri==null && lAndroidContactIdToSync == 0)
			{
				Log.d("ContactsSync16", "WARNING!! Failed to create base record for new contact");
				return bReturn;
			}
			
			String lastPath = null;
			
			if(uri!=null)
				lastPath = uri.getLastPathSegment();
			
			// The new contact's id is the last path segment of the returned URI; for an existing
			// contact the given id is used.
			if(lastPath!=null)
				lAndroidContactId = Integer.parseInt(lastPath);
			else
				lAndroidContactId = lAndroidContactIdToSync;
	
			// Add to MyContacts group
			if(!m_bSkipMyContacts)
			{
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
			if(sNotes != null && sNotes.equals("")==false || bCreatedNew==false) // Existing contacts always get their notes overwritten
				values.put(FIELDS_NOTES[0], sNotes);
			
			// A failed name update is only logged; the remaining fields are still written.
			if(mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_NAME_URI, Long.toString(lAndroidContactId)), values, null, null) <= 0)
				Log.d("ContactsSync16", "WARNING!! Failed to set name section of contact");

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

				if(lPhoneType > 7)
					lPhoneType = 7;
				
				values.put(FIELD_CONTACTID, lAndroidContactId);
				
                if(App.useContact20())
                    values.put(FIELD_MIMETYPE, MIMETYPE_PHONE2);			

				values.put(FIELDS_PHONE[0], sPhoneNumber);
				values.put(FIELDS_PHONE[1], lPhoneType);
				arrayBulkInserts.add(values);
				// A fresh ContentValues is needed for each row because the list holds references;
				// reusing one object would make every queued row the same.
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
                mContent.bulkInsert(CONTACT_UPDATE_ADDRESS_URI, arrayBulkInserts.toArray(new ContentValues[arrayBulkInserts.size()]));
			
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
								
				if(lOrgRowID!=0)
				{
					String sOrgRowSelection = FIELD_ROWID + "=?";
					String[] sOrgRowId = {Long.toString(lOrgRowID)};
					Uri uriOrg = Uri.withAppendedPath(CONTACT_UPDATE_ORGANIZATION_URI, Long.toString(lOrgRowID)); 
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
				// The protocol goes into aux_data as "pre:" plus a number, with negatives sent as
				// 0: protocol 5 becomes "pre:5" and -1 becomes "pre:0". syncRecordToCLDB parses
				// this form back.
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

            if(App.useContact20()==false)
            {
                lCRC = App.DB.calculateContactCRC(clxContactId);
            }
            else
            {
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

            // Linking the local record to the device id, and marking that id as synced, stops
            // syncToCLDB from copying the just-written contact back in this cycle.
            App.DB.updateContactId(clxContactId, lAndroidContactId, lCRC);
			m_hashSyncedRecords.put(lAndroidContactId, true);
			
			if(lAndroidContactId > m_lHighestContactID)
				m_lHighestContactID = lAndroidContactId;
			
			bReturn = true;
			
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
			if(cursorContact != null)
				cursorContact.close();
			
			if(cursorContactId != null)
				cursorContactId.close();

			if(crcCursor != null)
				crcCursor.close();
		}
		
		return bReturn;
	}
	
	/**
	 * Only when logging is enabled, dumps the main provider URIs to the log; the membership URI
	 * only when set.
	 */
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
	        logUri(Contacts.Extensions.CONTENT_URI);
	        
	        // Only log the group membership URI if it is set
	        if (CONTACT_GROUPMEMBERSHIP_URI != null)
			    logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}

	@Override
    public boolean sync()
	{
		// Defaults to direction 0, both ways.
		return sync(0);
	}

	@Override
    public boolean sync(long lSyncDirection)
	{
		return sync(lSyncDirection, false, false);
	}

	@Override
	public boolean sync(long lSyncDirection, ArrayList<Long> arraySyncAutoIds)
	{
		// The id list is kept for syncToAndroidDB to write after its main scan.
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(lSyncDirection, false, false);
	}

	@Override
	public boolean sync(long lSyncDirection, boolean bSyncRecordSet, boolean bCheckConduits)
	{
		// Delegates with bIsReadAndroidData false.
		return sync(lSyncDirection, bSyncRecordSet, bCheckConduits, false);
	}

	/**
	 * Runs one complete sync. Direction 1 sends local records to the device, -1 reads device
	 * contacts into the local table, and 0 does both, reading first. The result is true only if
	 * every stage that ran succeeded and nothing cancelled; it is also stored in
	 * SYNCRESULT_RESULT.
	 */
	@Override
	public boolean sync(long lSyncDirection, boolean bSyncRecordSet, boolean bCheckConduits, boolean bIsReadAndroidData)
	{
		boolean bResult = false;
		long lTimeA = 0;
		
		m_bSyncing = true;
		m_bIsReadAndroidData = bIsReadAndroidData;

		try
		{
			Log.d("ContactsSync16", "SYNC START");

			// Get the start time for the calculation at the end
		    lTimeA = System.currentTimeMillis();

			if (lSyncDirection == 1)
				Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");

			if (lSyncDirection == 0)
				Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_BOTH");

			if (lSyncDirection == -1)
				Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
			if (App.isMotoBlur(mContext))
				Log.d("ContactsSync16", "Device uses MotoBlur");

			loadSettings();
		    	
			// Forcing reinitialization rebuilds every table from current settings and clears any
			// earlier cancel.
			initializeSync(true);
        	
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

	    	// If no categories are set to sync then we abort sync
			if (!IsAnyCategorySyncable())
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync16", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				m_bSyncing = false;
				return false;
			}

			boolean bPurge = false;
			// A pending purge is detected the same way syncToAndroidDB checks it, by an "A" or "a"
			// in the purge preference.
			String strPurge = App.DB.getPrefStr("purge", null);
			if (strPurge != null && (strPurge.contains("A") || strPurge.contains("a")))
				bPurge = true;
			
			// See if conduits has been set up to sync Contacts at all
			boolean bSyncRecord = true;
				
			// If it has not been set, we'll default it to all sync types
			String strConduits = App.DB.getPrefStr("conduits", "ADTM");
			
			if (strConduits != null && (strConduits.contains("A") || strConduits.contains("a")))
				bSyncRecord = true;
			else
				bSyncRecord = false;

			if (strConduits == null || strConduits.equals(""))
				bSyncRecord = true;
				
			// If conduits aren't checked then we will sync regardless of the conduits setting
			if (bCheckConduits == false)
				bSyncRecord = true;
				
			// Log some of the sync settings
			Log.d("ContactsSync16", "-- Sync Settings --");
			Log.d("ContactsSync16", "  Purging: " + bPurge);
			Log.d("ContactsSync16", "  Syncing Groups: " + isGroupSupported());

			bResult = true;

			// Check the conduits
			if (bSyncRecord == true)
			{
				// When purging, device changes are not synced to the database
				if (bPurge == true)
				{
					bResult = true;
				}
				else
				{
					// Reading the device comes first, and its failure prevents the local-to-device
					// pass below.
					if (m_bCancel == false && (lSyncDirection == 0 || lSyncDirection == -1))
					    bResult = syncToCLDB();
				}

				if (bResult == true)
				{
					if (m_bCancel == false && (lSyncDirection == 0 || lSyncDirection == 1))
					    bResult = syncToAndroidDB();
					else if (m_bCancel == false && lSyncDirection == -1)
						bResult = true;
					else if (m_bCancel == true)
						Log.d("ContactsSync16", "Skipping syncToAndroidDB() since canceling");
				}
				
				// Only set the tracker after the sync if it was successful
				if (bResult == true)
				{
					// Marks a completed run; while this preference is 0 the next syncToCLDB does a
					// full reread.
					App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1L, false);
				}
				
				if (m_bCancel)
					bResult = false;
			}

	        // Store the version of the OS
	        App.DB.setPrefLong("deviceOsVersion", App.GetSdkVersion(), false);
			
			logTimeUsed();
		}
		catch (Exception e)
		{
			Log.e("ContactsSync16", "ContactsSync16.sync()", e);
			bResult = false;
		}
			
		// Log the sync time
 		long lTimeB = System.currentTimeMillis();
		// Splits elapsed milliseconds into minutes and seconds; 125000 ms logs as 2 minutes, 5
		// seconds.
		Log.d("ContactsSync16", "Sync Time: " + (((lTimeB - lTimeA)/1000) / 60) + " minutes, " + (((lTimeB - lTimeA)/1000) % 60) + " seconds");

		SYNCRESULT_RESULT = bResult;
		Log.d("ContactsSync16", "SYNC END (" + bResult + ")");
		m_bSyncing = false;
		return bResult;
	}

	/**
	 * Deletes the people row for the id; returns true whenever the provider call does not throw,
	 * even when no row matched.
	 */
	@Override
    public boolean deleteRecord(long lUid)
    {
		try
		{
		    Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lUid));
            mContent.delete(uri, null, null);
		}
		catch(Exception e)
		{
			Log.e("ContactsSync16", "deleteRecord(" + lUid + ")", e);
			return false;
		}
		return true;
    }

	/**
	 * Collects the matching row ids first and then deletes each row by its own URI, returning how
	 * many the provider reported deleted. The last argument is a kind value compared to
	 * FIELD_KIND; null deletes every row of the contact in that table.
	 */
	private int deleteDataRows(long lUid, Uri uri, String strMimeType)
	{
		int nDeletedCount = 0;
	    Cursor cursor = null;
	    String[] whereParams = null;
		String where = this.FIELD_CONTACTID + "=?";
		ArrayList<Long> arrayRowIds = new ArrayList<Long>();

	    if (strMimeType != null)
	    {
	    	// Build the where clause to get the contact's rows of this kind
	        where = where + " AND " + this.FIELD_KIND + "=?";
	    	whereParams = new String[] { Long.toString(lUid), strMimeType };
	    }
	    else
	    {
		    // Build the where clause to get all rows for the contact
	    	whereParams = new String [] { Long.toString(lUid) };
	    }
        cursor = mContent.query(uri, new String[] { this.FIELD_ROWID }, where, whereParams, null);
		if (cursor != null)
		{
			for (boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
				arrayRowIds.add(cursor.getLong(0));
		
			if (cursor != null)
				cursor.close();
		}
		
		// Now delete all the records
		for (int i = 0; i < arrayRowIds.size(); i++)
			nDeletedCount += mContent.delete(Uri.withAppendedPath(uri, Long.toString(arrayRowIds.get(i))), null, null);
			
    	return nDeletedCount;	
	}
	
	
	/**
	 * Returns the id of the first row in the table that belongs to the contact, or 0 when there is
	 * none, which callers read as "no row yet".
	 */
	private long findFirstDataRow(long lUid, Uri uri, String strMimeType)
	{
		long lRowUid = 0;
	    Cursor cursor = null;
	    String[] whereParams = null;
		String where = this.FIELD_CONTACTID + "=?";

	    if (strMimeType != null && (strMimeType.equals("") == false))
	    {
	    	// Build the where clause to get the contact's rows of this mime type
	    	where += "AND " + this.FIELD_MIMETYPE + "=?";
	    	whereParams = new String[] { Long.toString(lUid), strMimeType };
	    }
	    else
	    {
		    // Build the where clause to get all rows for the contact
	    	whereParams = new String [] { Long.toString(lUid) };
	    }
	    cursor = mContent.query(uri, new String[] { this.FIELD_ROWID }, where, whereParams, null);
		
		if (cursor != null && cursor.getCount() > 0)
    	{
    		cursor.moveToFirst();
    		
			lRowUid = cursor.getLong(0);
    	}

		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
    	return lRowUid;	
	}

	/**
	 * Sets the conduit code before each status update, and does nothing when no callback is set.
	 */
	private void updateSyncCallback(int nStage, int nProgress, int nTotalRecords)
	{
		if (mSyncCallback != null)
		{
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(nStage, nProgress, nTotalRecords);
		}
	}

	@Override
	public void setSyncCallback(ContactsSync.SyncCallback callback)
	{
		mSyncCallback = callback;
	}
	
	/**
	 * Delegates with a local id of 0.
	 */
	protected boolean syncRecordToCLDB(long lUid, long lSyncMode)
	{
    	return syncRecordToCLDB(lUid, lSyncMode, 0);
	}

    /**
     * Sync a contact record to the clx contact database.
     * @param lContactId device contact id
     * @param lContactClxCrc CRC stored for the clx record
     * @param lContactClxAutoid clx record autoid
     * @return true when the record was processed
     */
    protected boolean syncRecordToCLDB(long lContactId, long lContactClxCrc, long lContactClxAutoid) {
        // Records false until a stage succeeds; the catch block returns this value.
        boolean bSuccess = false;

        String strPictureFile = null;
        
        String strContactName = null;
        long lContactAutoid = 0;
        String strContactIdArray[] = {Long.toString(lContactId)};
        ContentValues values = new ContentValues();
        HashMap<String,Boolean> hashUsedValues = new HashMap<String,Boolean>();
        Boolean boolContinue = true;

        // Stage number reached, logged with any exception to show which query or write failed.
        int iStage = 1;
        
        long lTime;

        // A little array to hold millisecond times
        ArrayList<Long> arrayTiming = new ArrayList<Long>();

        try{
            lTime = System.currentTimeMillis();
            initializeSync();
            iStage = 2;
            // 0 means no local record is linked to this device id: the record is inserted below,
            // and only then are its category fields filled.
            lContactAutoid = App.DB.getContactAutoid(lContactId);
            iStage = 3;
            arrayTiming.add(System.currentTimeMillis()-lTime);
            arrayTiming.add(System.currentTimeMillis()-lTime);
            Cursor cursor = null;
            String strPhoneNumber = null;
            int iPhoneIndex = 1;
            String strEmailAddress = null;
            int iEmailIndex = 1;

            // Emails
            iStage = 4;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_EMAIL_URI, FIELDS_EMAIL, this.CONTACT_EMAIL_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor != null){
                boolean bContinue = cursor.moveToFirst();
                while(bContinue){
                  strEmailAddress = cursor.getString(0);
                  if(hashUsedValues.get(strEmailAddress)==null){
                      hashUsedValues.put(strEmailAddress,boolContinue);
                      values.put(ClxContacts.Fields.getEmailValue(iEmailIndex),strEmailAddress);
                      values.put(ClxContacts.Fields.getEmailLabel(iEmailIndex), cursor.getInt(1));
                      iEmailIndex++;
                  }
                  bContinue = cursor.moveToNext();
                  if(iEmailIndex > 3)bContinue = false;
                }
                cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // Phone numbers
            iStage = 5;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_PHONE_URI, FIELDS_PHONE, this.CONTACT_PHONE_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor != null){
                boolean bContinue = cursor.moveToFirst();
                while(bContinue){
                  strPhoneNumber = cursor.getString(0);
                  int iPhoneType = cursor.getInt(1);
                  if(hashUsedValues.get(strPhoneNumber)==null){
                    hashUsedValues.put(strPhoneNumber,boolContinue);
                    values.put(ClxContacts.Fields.getPhoneValue(iPhoneIndex),strPhoneNumber);
                    values.put(ClxContacts.Fields.getPhoneLabel(iPhoneIndex), iPhoneType);
                    iPhoneIndex++;
                  }
                  bContinue = cursor.moveToNext();
                  if(iPhoneIndex > 10)bContinue = false;
                }
                cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);

            // Name
            iStage = 6;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_NAME_URI, FIELDS_NAME, this.CONTACT_NAME_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    // Break the full name into pieces
                    String strNamePieces[] = ClxContacts.splitFullName(cursor.getString(0));
                    strContactName = cursor.getString(0);
                    values.put("fullName", cursor.getString(0));
                    values.put("displayText", cursor.getString(1));
                    if(strNamePieces!=null){
                        values.put("prefix", strNamePieces[0]);
                        values.put("firstName", strNamePieces[1]);
                        values.put("middleName", strNamePieces[2]);
                        values.put("lastName", strNamePieces[3]);
                        values.put("suffix", strNamePieces[4]);
                    }
                }
                cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // IM addresses
            iStage = 7;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_IM_URI, FIELDS_IM, this.CONTACT_IM_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor!=null){
              int iIMIndex = 1;
              int iProtocol = 0;
              boolean bContinue = cursor.moveToFirst();
              while(bContinue){
                String strIM = cursor.getString(0);
                int iType = cursor.getInt(1);
                if(hashUsedValues.get(strIM)==null){
                  hashUsedValues.put(strIM,boolContinue);
                  values.put(ClxContacts.Fields.getIMValue(iIMIndex),strIM);
                  values.put(ClxContacts.Fields.getIMLabel(iIMIndex), iType);
                  String strProtocol = cursor.getString(2);
                  if(strProtocol!=null && strProtocol.startsWith("pre:")){
                    strProtocol = strProtocol.substring(4);
                    iProtocol = 0;
                    // Not a number: the protocol stays 0
                    try{  iProtocol = Integer.parseInt(strProtocol); }catch (NumberFormatException nfe){}
                  }
                  values.put(ClxContacts.Fields.getIMServiceProtocol(iIMIndex), iProtocol);
                  iIMIndex++;
                }
                bContinue = cursor.moveToNext();
                if(iIMIndex > 3)bContinue = false;
              }
              cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);

            // Addresses
            iStage = 8;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_ADDRESS_URI, FIELDS_ADDRESS, this.CONTACT_ADDRESS_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor!=null){
              int iAddressIndex = 1;
              boolean bContinue = cursor.moveToFirst();
              while(bContinue){
                String strAddress = cursor.getString(0);
                int iType = cursor.getInt(1);
                if(hashUsedValues.get(strAddress)==null){
                  hashUsedValues.put(strAddress,boolContinue);
                  values.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddressIndex),strAddress);
                  values.put(ClxContacts.Fields.getAddressLabel(iAddressIndex), iType);
                  iAddressIndex++;
                }
                bContinue = cursor.moveToNext();
                if(iAddressIndex > 3)bContinue = false;
              }  
              cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 9;

            // Organization
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_ORGANIZATION_URI, FIELDS_ORGANIZATION, this.CONTACT_ORGANIZATION_URI_SELECTION,
                strContactIdArray, null);
            if(cursor!=null){
              if(cursor.moveToFirst()){
                values.put("companyName", cursor.getString(0));
                values.put("jobTitle", cursor.getString(2));            
              }
              cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // Notes
            iStage = 10;
            String strGroups = "";
            if(m_bSyncNotes){
              hashUsedValues.clear();
              cursor = mContent.query(this.CONTACT_NOTES_URI, FIELDS_NOTES, this.CONTACT_NOTES_URI_SELECTION,
                    strContactIdArray, null);
              if(cursor!=null){
                if(cursor.moveToFirst()){
                    values.put("notes", cursor.getString(0));
                }else{
                    values.put("notes", "");                
                }
                cursor.close();
              }
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 11;

            hashUsedValues.clear();
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 12;
            hashUsedValues.clear();
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 13;
                    
            // Contact Groups
            if(isGroupSupported()){
                cursor = mContent.query(this.CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, this.CONTACT_GROUPMEMBERSHIP_URI_SELECTION,
                        strContactIdArray, null);
                if(cursor!=null){
                    strGroups = "";
                    String strGroup = null;
                    for(boolean bContinue=cursor.moveToFirst(); bContinue; bContinue=cursor.moveToNext()){
                        long lGroupId = cursor.getLong(1);
                        if(lGroupId!=0){
                          if(m_hashGroupIdToName!=null){
                              strGroup = m_hashGroupIdToName.get(lGroupId);
                          }
                          if(strGroup!=null){
                              strGroup = strGroup.replace("System Group:","").trim();
                              strGroups += ";" + strGroup;
                          }
                        }
                    }
                    cursor.close();
                }
                
                if(strGroups.length()>0)strGroups += ";";
                
                // Categories are only filled on insert, so a local record's own categories are
                // never replaced from the device groups.
                if(lContactAutoid==0){ // Don't let us modify the category fields if a matching record was found
                    values.put("multiCategory", Categories.getNormalizedCategoryList(strGroups));
                    values.put("clxcategory", Categories.getFirstCategory(strGroups));
                }
            }
            
            // Push to Talk (We do not keep this info, we just create a phone number label for it)
            boolean bPushToTalk = ContactsSync.hasPushToTalk();
            if(bPushToTalk && iPhoneIndex < 10){
                cursor = mContent.query(this.CONTACT_NAME_URI, new String[] {"iden_number"}, this.CONTACT_NAME_URI_SELECTION,
                        strContactIdArray, null);
                if(cursor!=null){
                    if(cursor.moveToFirst()){
                        values.put(ClxContacts.Fields.getPhoneValue(iPhoneIndex),cursor.getString(0));
                        // Phone label used for the iDEN number
                        values.put(ClxContacts.Fields.getPhoneLabel(iPhoneIndex), 14);
                    }
                    cursor.close();
                }
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // ContactId
            iStage = 14;
            // The device id is stored on the record, linking it for later runs.
            values.put("id", lContactId);
            
            // Calculate the searchName and searchCompany
            if(values.containsKey("fullName")) {
              values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
            }
            if(values.containsKey("companyName")){
              values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
            }        
            
            // Create/Update contact record
            iStage = 15;
            boolean bNewRecord = false;            
            bSuccess = false;
                        
            long lTimeReadEnd = System.currentTimeMillis()-lTime;
            long lTimeWriteOffset = System.currentTimeMillis();
            
            // An existing record is written only when isContactChanged reports a difference; an
            // unchanged record counts as success.
            if(lContactAutoid!=0){
                if(!App.DB.isContactChanged(values, lContactAutoid)){
                    bSuccess = true;
                }else{
                    if(App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), 
                            values, null, null)>0) bSuccess = true;                                    
                }
            }else{
                // Any positive id returned by the insert counts as success; that id is used for
                // the version and picture updates below.
                lContactAutoid = App.DB.insert(ClxContacts.CONTENT_URI, values);
                if(lContactAutoid > 0) bSuccess = true;
                bNewRecord = true;
            }

            iStage = 16;

            // Update the CRC and modified time when the record changed
            long lContactClxCrcAfterWrite = App.DB.calculateContactCRC(lContactAutoid);
            
            if(lContactClxCrcAfterWrite!=lContactClxCrc || m_bRereadDevice){
                values.clear();
                values.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
                values.put("version", lContactClxCrcAfterWrite);
                App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), 
                        values, null, null);
            
                // Get the image if necessary
                iStage = 17;
                // The picture file is named after the local id, so each record keeps one file that
                // later runs overwrite.
                strPictureFile = getContactPhoto(lContactId, lContactAutoid);
                if(strPictureFile!=null){
                    values.clear();
                    values.put("pictureFile",strPictureFile);
                    values.put("pictureFileSquare",strPictureFile);
                    App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), 
                          values, null, null);
                }
            
                long lTimeWriteEnd = System.currentTimeMillis()-lTimeWriteOffset;
                
                m_lTotalReadTime += lTimeReadEnd;
                m_lTotalWriteTime += lTimeWriteEnd;
                            
                // Log changes
                if(bSuccess){
                    if(bNewRecord){
                    Log.d("ContactsSync16", "syncRecordToCLDB() record added: " + strContactName + " (RT: " + lTimeReadEnd + "ms, WT: " + lTimeWriteEnd + "ms)");
                    SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
                    }else{
                    Log.d("ContactsSync16", "syncRecordToCLDB() record updated: " + strContactName);
                    SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
                    }
                }else{
                    if(bNewRecord){
                    Log.d("ContactsSync16", "syncRecordToCLDB() record failed to add: " + strContactName);
                    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
                    }else{
                    Log.d("ContactsSync16", "syncRecordToCLDB() record failed to update: " + strContactName);
                    SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
                    }
                }
            }
            // Completing without an exception returns true; a failed write shows up in the FAILED
            // counters rather than in the return value.
            return true;
        }catch(Exception e){
            Log.e("ContactsSync16", "syncRecordToCLDB() (Stage = " + iStage + ") (ContactID = " + lContactId + ")", e);
            if(mContent == null) Log.d("ContactsSync16", "WARNING!! mContent is null!");
        }
        
        return bSuccess;
    }
    
	/**
	 * Finds local records whose device contact no longer exists and deletes them locally. It walks
	 * the local rows and the device ids side by side, both sorted ascending, and deletes a missing
	 * one only when its account is one of the accounts in sync. Deletes are skipped when the scan
	 * would remove 90% or more of the local records.
	 */
	@Override
    public boolean syncDeleteAndroidRecords()
	{
		boolean bSuccess             = false;
		String[] FIELDS_ANDROIDIDS   = new String[] { FIELD_ROWID };
        long lTotal                  = 0; // Number of records from our db
		long lAndroidId              = 0; // Current id of the android cursor
        long lClAndroidId            = 0; // Android id stored in our db
        long lClDjoId                = 0;
        long lSystemTimeStart        = 0;  
        ArrayList<Long> oAndroidIdsToDelete = new ArrayList<Long>();
        Cursor cursorAndroidIds      = null;
        ArrayList<ClSqlDatabase.IdInfo> idInfo = null;
        HashMap<Long, Long> hashMerged = new HashMap<Long, Long>();
        ArrayList<Long> oAndroidIdsToMerge = new ArrayList<Long>();
        String[] FIELDS_CONTACTS = { "fullName", "_id" };
        String[] ARGS_CONTACTS = { "0" };
        
		try
		{
			Log.d("ContactsSync16", "syncDeleteAndroidIds()");
            
	        // Load the account information for verification later
	        loadSettings();
	        
	        // Initialize the contact sync
	        initializeSync();
			
	        lSystemTimeStart = System.currentTimeMillis();
	        
	        // Build a list of ids from both our database and the android database, they must be in order!
	        cursorAndroidIds = mContent.query(
                    CONTACT_URI,
                    FIELDS_ANDROIDIDS,
                    null, // selection
                    null, // selection args
                    FIELD_ROWID + " ASC");
	        
	        Log.d("ContactsSync16", "Building id list from our db");
	        // Each entry gives a local row's id, its device id and the account it came from.
	        idInfo = App.DB.getContactIdInfo(0L, "id ASC");
	        boolean bMoreAndroidIds = cursorAndroidIds.moveToFirst();
	        lTotal = idInfo.size();
	        if(bMoreAndroidIds)
	            lAndroidId = cursorAndroidIds.getLong(0);
	        
	        addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - lSystemTimeStart);
	        Log.d("ContactsSync16", "CL Count: " + lTotal + ", Android Count: " + cursorAndroidIds.getCount());
	        
	        // m_sAccountEntries holds the accounts in sync, built by initializeSync().
	        int nLength = m_sAccountEntries.length;
	        
            // See if any of the ids in our db do not exist in the androidid list, delete 
            // those from our db
            lSystemTimeStart = System.currentTimeMillis();
            boolean bMoreRecords = lTotal > 0;
            int i = 0;
            int nIndex = 0;
            // For each local row, the device cursor moves past smaller ids; if it then stands on a
            // larger id or is exhausted, the row's device id is gone. With device ids 3, 5, 9 and
            // local device ids 3, 4, 9, the row with 4 meets 5 and is marked; rows with device id
            // 0 are never marked.
            while(bMoreRecords && !m_bCancel)
            {
                checkPause();
                
				updateSyncCallback(ContactsSync.SyncCallback.STAGE_CHECKING_FOR_DELETES, ++i, i + 1);

				lClDjoId = idInfo.get(nIndex).m_lAutoId;
                lClAndroidId = idInfo.get(nIndex).m_lAndroidId;
                
                // If we are supposed to skip over merged records, do that
                if(bMoreAndroidIds && USE_MERGED_RECORDS)
                {
	                while(bMoreAndroidIds && (lAndroidId < lClAndroidId || hashMerged.get(0L) != null))
	                {
	                	if(hashMerged.get(0L) != null)
	                		Log.d("ContactsSync16", "Skipping over merged record: " + lAndroidId);
	                	bMoreAndroidIds = cursorAndroidIds.moveToNext();
	                	if(bMoreAndroidIds)
	                		lAndroidId = cursorAndroidIds.getLong(0);
	                }
                }
                // Not merged records, make sure we skipped any under a specific id
                else if(bMoreAndroidIds)
                {
                    while(bMoreAndroidIds && lAndroidId < lClAndroidId)
                    {
                        bMoreAndroidIds = cursorAndroidIds.moveToNext();
                        if(bMoreAndroidIds)
                        	lAndroidId = cursorAndroidIds.getLong(0);
                    }
                }
                
                if((lAndroidId > lClAndroidId || !bMoreAndroidIds) && lClAndroidId != 0)
                {
                    // Case-insensitive match of the row's account name and type against every
                    // account in sync; a row with an empty account or one outside the list is kept
                    // and logged.
                    boolean bInAccountList = false;
                    for(int n = 0; n < nLength; n++)
                    {
                        // Verify that the account is in our custom accounts list, if it is not, then
                        // an account was removed
                        if(idInfo.get(nIndex).m_sAccountName != null && idInfo.get(nIndex).m_sAccountType != null &&
                                idInfo.get(nIndex).m_sAccountName.length() > 0 && idInfo.get(nIndex).m_sAccountType.length() > 0 &&
                                idInfo.get(nIndex).m_sAccountName.equalsIgnoreCase(m_sAccountEntries[n][1]) &&
                                idInfo.get(nIndex).m_sAccountType.equalsIgnoreCase(m_sAccountEntries[n][0]))
                        {
                            bInAccountList = true;
                        }
                    }

                    if(bInAccountList)
                        oAndroidIdsToDelete.add(lClDjoId);
                    else
                        Log.d("ContactsSync16", "Ignoring delete since account not in sync (" + idInfo.get(nIndex).m_sAccountName + 
                                ", " + idInfo.get(nIndex).m_sAccountType + ") " + lClDjoId);
                }
                nIndex++;
                
                bMoreRecords = nIndex < lTotal;
            }
            
            addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - lSystemTimeStart);
            
            // Loop through each of the ids to delete and delete the contact
            lSystemTimeStart = System.currentTimeMillis();
            nLength = oAndroidIdsToDelete.size();
            Log.d("ContactsSync16", "syncDeleteAndroidRecords() found " + nLength + " deletes");
            Log.d("ContactsSync16", "Records in DJO: " + lTotal + ", Records deleted in native: " + nLength);
            
            // If 90% or more of our records appear deleted in native, skip the deletes so
            // our database is never cleared by a faulty scan.
            if(nLength >= (int)((double)lTotal * 0.9))
            	Log.d("ContactsSync16", "Ignoring deletes, since too many deleted in native");
            else
            {
	            for(int n = 0; n < nLength && !m_bCancel; n++)
	            {
	                checkPause();
	                
	                lClDjoId = oAndroidIdsToDelete.get(n);
	                
	                // Only the first five deletes are logged with the contact name, which needs an
	                // extra query each; the rest log once as a group.
	                if(n < 5)
	                {
	                	if(Log.isEnabled())
	                	{
	                		String sName = "";
		                	ARGS_CONTACTS[0] = Long.toString(lClDjoId);
			                Cursor cursorContacts = App.DB.getContacts(FIELDS_CONTACTS, "_id=?", ARGS_CONTACTS);
			                if(cursorContacts != null)
			                {
			                	if(cursorContacts.moveToFirst())
			                		sName = cursorContacts.getString(0);
			                	cursorContacts.close();
			                }
			                Log.d("ContactsSync16", "Deleting id " + lClDjoId + " (" + sName + ")");
	                	}
	                }
	                else if(n == 5)
	                	Log.d("ContactsSync16", "Deleting more...");
	                	
	                // Each local delete raises the deleted or the failed counter.
	                if(App.DB.deleteContact(lClDjoId) > 0)
	                    SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
	                else
	                    SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
	            }
                
	            lSystemTimeStart = System.currentTimeMillis() - lSystemTimeStart;
	            Log.d("ContactsSync16", "syncDeleteAndroidRecords() - deletes completed (" + lSystemTimeStart + "ms)");
	            addTimeUsed("Sync deletes from android", lSystemTimeStart);
            }
		}
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "syncDeleteAndroidRecords()", ex);    
        }
        
        if(cursorAndroidIds != null)
        	cursorAndroidIds.close();
		
		return bSuccess;
	}
	
    /**
     * Rebuilds the group lookups from the provider's groups table and finds the My Contacts system
     * group id, then builds the name-keyed group table from getContactGroups. Failures in either
     * half are logged and leave whatever was built.
     */
    private boolean buildGroupMap()
    {
        Cursor cursor  = null;

        Log.d("ContactsSync16", "buildGroupMap()");
        
        String sName = null;
        long lId = 0;
        String sSystemId = null;
        long lContactsID = 0;
        try
        {
            // New tables replace the old ones so groups deleted on the device drop out.
            m_hashGroupIdToName = new Hashtable<Long,String>();
            m_hashGroupNameToId = new Hashtable<String, Long>();

            cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, null, null, null);
            m_lSystemGroupContactsID = 0;
            if(null != cursor)
            {
	            Log.d("ContactsSync16", "Found " + cursor.getCount() + " groups");
	
	            boolean bMoreMap = cursor.moveToFirst();
	            while(bMoreMap)
	            {
	                sName = cursor.getString(0);
	                lId = cursor.getLong(1);
	                sSystemId = cursor.getString(2);
	                // Unnamed groups are ignored. The group whose system_id is "Contacts" is kept
	                // out of the name tables and becomes the system group; a group named "System
	                // Group: My Contacts" is remembered as a fallback.
	                if(null != sName)
	                {
		                if(null == sSystemId || !sSystemId.equalsIgnoreCase("Contacts"))
		                {
		                    Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "]");
		                    m_hashGroupIdToName.put(lId, sName);
		                    m_hashGroupNameToId.put(sName, lId);
		                    if(sName.equalsIgnoreCase("System Group: My Contacts"))
		                    {
		                        lContactsID = lId;
		                    }
		                }
		                if(null != sSystemId)
		                {
		                    if(sSystemId.equalsIgnoreCase("Contacts"))
		                    {
		                        if(0 == m_lSystemGroupContactsID)
		                            m_lSystemGroupContactsID = lId;
		                        Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "] (Contact System Group)");
		                    }
		                }
	                }
	
	                bMoreMap = cursor.moveToNext();
	            }
	            cursor.close();
	            cursor = null;
	
	            // Fall back to the group found by name if no system group was found
	            if(0 == m_lSystemGroupContactsID && 0 != lContactsID)
	            {
	                Log.d("ContactsSync16", "Using potential system group as actual system group (" + lContactsID + ")");
	                m_lSystemGroupContactsID = lContactsID;
	            }
	
	            // Last attempt to find the system group, it may have been deleted
	            if(0 == m_lSystemGroupContactsID)
	            {
	                Log.d("ContactsSync16", "No system group found, checking for deleted system group");
	                String sWhereClauseSystemId = "system_id=?";
	                String [] sWhereArgsSystemId = new String[] { "Contacts" };
	                cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhereClauseSystemId, sWhereArgsSystemId, null);
	                if(null != cursor)
	                {
	                    if(cursor.moveToFirst())
	                        m_lSystemGroupContactsID = cursor.getLong(1);
	                    cursor.close();
	                    cursor = null;
	                }
	            }
	
	            if(0 == m_lSystemGroupContactsID)
	                Log.d("ContactsSync16", "Unable to find system group");
	            else
	                Log.d("ContactsSync16", "Found system group " + m_lSystemGroupContactsID);
            }
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap()", ex);
        }

        if(null != cursor)
            cursor.close();
        
        // Load the list of groups available on the device
        try
        {
	        ArrayList<ContactsSync.ContactGroup> arrayGroups = getContactGroups(mContext);
	        m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
	        if(arrayGroups != null)
	        {
	        	int nLength = arrayGroups.size();
	        	for(int n = 0; n < nLength; n++)
	        	{
	        		ContactsSync.ContactGroup contactGroup = arrayGroups.get(n);
	
	        		// The name is our key
	        		String sKey = null;
	        		
	        		if(contactGroup.m_sName == null)
	        			contactGroup.m_sName = "";
	        		
	        		if(contactGroup.m_sAccountName != null && contactGroup.m_sAccountType != null)
	        			sKey = contactGroup.m_sName + "-" + contactGroup.m_sAccountName + "-" + contactGroup.m_sAccountType;
	        		else
	        			sKey = contactGroup.m_sName + "--"; // We add the extra trailing dash since if it does exist, it will be sorounded by acount name and type
	        		
	        		sKey = sKey.toUpperCase();
	        		m_hashGroupNameToContactGroup.put(sKey, contactGroup);
	        	}
	        	
	        	Log.d("ContactsSync16", "getContactGroups() found " + arrayGroups.size() + " records");
	        }
	        else
	        	Log.d("ContactsSync16", "getContactGroups() found no records");
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap() (2)", ex);
        }
        
        Log.d("ContactsSync16", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");

        return false;
    }
    
    /**
     * Does the group specified exist in google and are we syncing it?
     * @param sGroupName The group name to be checked.
     * @return true if the group is unknown, not a google group, or a synced google group
     */
    protected boolean isGroupSyncable(String sGroupName)
    {
    	if(m_hashGroupNameToContactGroup != null)
    	{
	    	boolean bFoundGroup = false;
	    	String sKey = sGroupName + "--";
	    	sKey = sKey.toUpperCase();
	        ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
	        if(contactGroup != null)
	        {
	    		if(contactGroup.m_sAccountType != null && contactGroup.m_sAccountType.equalsIgnoreCase("com.google"))
	        	{
	        		if(contactGroup.m_bSynced)
	        			bFoundGroup = true;
	        	}
	    		else
	    			bFoundGroup = true;
	        }
	        else
	        	bFoundGroup = true;
	        
	        return bFoundGroup;
    	}
    	
    	return false;
    }
    
    /**
     * Returns the group's id from the name-keyed table, or 0 when the table is missing or has no
     * such group.
     */
    protected long getGroupID(String sGroupName)
    {
    	if(m_hashGroupNameToContactGroup != null)
    	{
	    	String sKey = sGroupName + "--";
	    	sKey = sKey.toUpperCase();
	        ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
	        if(contactGroup != null)
	        	return contactGroup.m_lID;
    	}
    	
    	return 0;
    }
	
	/**
	 * This is a purge for testing, it deletes all contacts and contact groups.
	 */
    @Override
    public boolean debugPurgeAllContacts()
    {
        // Runs with no progress callback.
        return debugPurgeAllContacts(null);
    }
    
    /**
     * Deletes every contact with one bulk call, then looks for contacts still present and deletes
     * them one by one, reporting progress after each, and finally deletes all groups. Returns true
     * when the bulk delete did not throw.
     */
    @Override
    public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback oCallback)
    {
        ArrayList<Long> oAndroidIdsToDelete = new ArrayList<Long>();
        String[] FIELDS_ANDROIDIDS   = new String[] { FIELD_ROWID };
        String sDeleteWhere          = FIELD_DELETED + "=?";
        String[] sDeleteWhereArgs    = new String[] { "0" };
        String sIdWhere              = FIELD_ROWID + "=?";
        String[] sIdWhereArgs        = new String[1];
        Cursor cursorAndroidIds      = null;
        int nDeleted                 = 0;
        int nTotal                   = 0;
        int nFailed                  = 0;
        boolean bSuccess             = false;
        
        try
        {
            Log.d("ContactsSync16", "debugPurgeAllContacts() START");

            mContent.delete(CONTACT_URI, null, null);
            bSuccess = true;
            
            Log.d("ContactsSync16", "debugPurgeAllContacts() END");
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts()", ex);    
        }
        
        try
        {
            // Build a list of the ids that are still not deleted in the android database
            cursorAndroidIds = mContent.query(
                    CONTACT_URI,
                    FIELDS_ANDROIDIDS,
                    sDeleteWhere, // selection
                    sDeleteWhereArgs, // selection args
                    null);
            
            if(null != cursorAndroidIds)
            {
                boolean bMore = cursorAndroidIds.moveToFirst();
                while(bMore)
                {
                    oAndroidIdsToDelete.add(cursorAndroidIds.getLong(0));
                    bMore = cursorAndroidIds.moveToNext();
                }

                cursorAndroidIds.close();
            }

            nTotal = oAndroidIdsToDelete.size();

            Log.d("ContactsSync16", "debugPurgeAllContacts() deleting " + nTotal + " records manually");

            // Each row is deleted separately so one failure is counted and the rest continue;
            // m_bCancel stops the loop.
            for(int nIndex = 0; nIndex < nTotal && !m_bCancel; nIndex++)
            {
            	Long lnResult = oAndroidIdsToDelete.get(nIndex);
            	sIdWhereArgs[0] = Long.toString(lnResult.longValue());

            	try
            	{
            		Uri u = Uri.withAppendedPath(CONTACT_URI, Long.toString(lnResult.longValue()));
            		nDeleted += mContent.delete(u, sIdWhere, sIdWhereArgs);
            	}
            	catch(Exception ex)
            	{
            		Log.e("ContactsSync16", "debugPurgeAllContacts() - deleting record", ex);
            		nFailed++;
            	}
        		if(oCallback != null)
        			oCallback.OnDelete(nDeleted, nTotal, nFailed);
            }
            
            // Delete the contact groups
            mContent.delete(CONTACT_GROUP_URI, null, null);
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts() (2)", ex);    
        }
        
        if(oCallback != null)
        	oCallback.OnComplete();
        
        return bSuccess;
    }

	/**
	 * Deletes contacts for purging an account, one by one with percent progress, then the
	 * account's groups. Returns true when the second stage completes without an exception.
	 */
	@Override
	public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback callback)
	{
		ArrayList<Long> oAndroidIdsToDelete = new ArrayList<Long>();
	    String[] FIELDS_ANDROIDIDS = new String[] { FIELD_ROWID };
	    String sDeleteWhere        = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
	    String[] sDeleteWhereArgs  = new String[] { "0", sAccountName, sAccountType };
	    String sIdWhere            = FIELD_ROWID + "=?";
	    String[] sIdWhereArgs      = new String[1];
	    Cursor cursorAndroidIds      = null;
	    int nTotal                   = 0;
	    boolean bSuccess             = false;
	    
	    Log.d("ContactsSync16", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType + ") START");
	
	    try
	    {
	        mContent.delete(CONTACT_URI, null, null);
	        bSuccess = true;
	        
	    }
	    catch(Exception ex)
	    {
	        Log.e("ContactsSync16", "purgeContactsByAccount()", ex);    
	    }
	    
	    try
	    {
	        // Build a list of the account's ids that are still not deleted in the android database
	        cursorAndroidIds = mContent.query(
	                CONTACT_URI,
	                FIELDS_ANDROIDIDS,
	                sDeleteWhere, // selection
	                sDeleteWhereArgs, // selection args
	                null);
	        
	        if(null != cursorAndroidIds)
	        {
	            boolean bMore = cursorAndroidIds.moveToFirst();
	            while(bMore)
	            {
	                oAndroidIdsToDelete.add(cursorAndroidIds.getLong(0));
	                bMore = cursorAndroidIds.moveToNext();
	            }
	
	            cursorAndroidIds.close();
	        }
	
	        nTotal = oAndroidIdsToDelete.size();
	
	        Log.d("ContactsSync16", "purgeContactsByAccount() deleting " + nTotal + " records manually");
	
	        for(int nIndex = 0; nIndex < nTotal && !m_bCancel; nIndex++)
	        {
	        	long lnResult = oAndroidIdsToDelete.get(nIndex);
	        	sIdWhereArgs[0] = Long.toString(lnResult);
	        	
	        	try
	        	{
	        		mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lnResult)), sIdWhere, sIdWhereArgs);
	        	}
	        	catch(Exception ex)
	        	{
	        		Log.e("ContactsSync16", "purgeContactsByAccount() - deleting record", ex);
	        	}
	        	
	        	if(callback != null)
	        	{
	        		// Progress is a whole percent, 50 of 200 giving 25; a callback returning false
	        		// stops the loop.
	        		if(!callback.onProgress(null, nIndex * 100 / nTotal, 0, 0))
	        			break;
	        	}
	        }
	        
	        // Delete the contact groups
	        sDeleteWhere = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
	        sDeleteWhereArgs = new String[] { sAccountName, sAccountType };
	        
	    	mContent.delete(CONTACT_GROUP_URI, sDeleteWhere, sDeleteWhereArgs);
	        
	        bSuccess = true;
	    }
	    catch(Exception ex)
	    {
	        Log.e("ContactsSync16", "purgeContactsByAccount() (2)", ex);    
	    }
	    
	    if(callback != null)
	    	callback.onComplete();
	    
	    Log.d("ContactsSync16", "purgeContactsByAccount() END");
	    
	    return bSuccess;
	}
    
    @Override
    public boolean purgeContacts()
    {
        // The excluded categories come from the excludedCategoriesA preference, default empty.
        return purgeContacts(App.DB.getPrefStr("excludedCategoriesA", ""));
    }
	
	/**
	 * Deletes the records in the native contact database.
	 * Records that are only in the comma separated excluded categories are kept.
	 */
	@Override
	public boolean purgeContacts(String sExcludeCategories) {
		boolean bAborted       = true;
		int     iDeleteCount   = 0;
		String  sSelection     = null;
		List<String> arraySelectionArgs = null;
		Cursor  cursorContacts = null;
		Hashtable<String, Integer> hashExcludeCategories = new Hashtable<String, Integer>();

		Log.d("ContactsSync16", "purgeContacts()");
		
		// Parse
		if(sExcludeCategories != null) sExcludeCategories = sExcludeCategories.trim();
		if(sExcludeCategories != null && sExcludeCategories.length() == 0) sExcludeCategories = null;
		String[]              arrayCategories = null;
		if(sExcludeCategories != null && sExcludeCategories.equals("") == false) {
			arrayCategories = sExcludeCategories.split(",");
			for(String sCategory : arrayCategories) {
				if(sCategory != null && sCategory.equals("") == false)
					hashExcludeCategories.put(sCategory, 1);
			}
		}
		
		// With no exclusions a bulk delete is tried first. Under the legacy scheme one call
		// deletes every contact; under the contacts 2.0 scheme the selection keeps contacts of the
		// DeviceOnly account type.
		if(arrayCategories == null) {
			Log.d("ContactsSync16", "purgeContacts() - No excluded categories, using simple purge method");
			try {
				bAborted = true;
				updateSyncCallback(ContactsSync.SyncCallback.STAGE_PURGING_CONTACTS, 0,  0);
				if(App.useContact20() == false) {
					iDeleteCount = mContent.delete(CONTACT_URI, null, null);
					bAborted = false;
				} else {
					sSelection           = "";
					arraySelectionArgs = new ArrayList<String>();
					sSelection += FIELD_DELETED + "=?";
					sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
					arraySelectionArgs.add("0");
					arraySelectionArgs.add("DeviceOnly");
					sSelection += ")";
					
					iDeleteCount = mContent.delete(CONTACT_URI, sSelection, arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]));
				
					// If a second delete still removes records, the first call did not work,
					// so fall back to the manual delete.
					int iSecondDeleteAttempt = mContent.delete(CONTACT_URI, sSelection, arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]));
					if(iSecondDeleteAttempt >= iDeleteCount && iSecondDeleteAttempt > 0) {
						Log.d("ContactsSync16", "Delete call failed, using manual delete mode");
						bAborted = true;
					} else bAborted = false;
				}
				Log.d("ContactsSync16", "purgeContacts() deleted " + iDeleteCount + " records");
			} catch(Exception ex) {
				bAborted = true;
			}
		}
		
		// Use the manual record delete mode when categories are excluded or the simple method failed
		if(bAborted) {
			int iPurgeCount = 0;
			int iCount = 0;
			int iDeleteFailed = 0;
			Log.d("ContactsSync16", "purgeContacts() - Using manual purge method (slower)");
			
			if(m_hashGroupIdToName == null) buildGroupMap();
			
			// Build a list of records to delete
			iPurgeCount = 0;
			boolean bDone = false;
			List<Long> arrayIdsToPurge = new ArrayList<Long>();
			String[] arrayArgs = (arraySelectionArgs != null) ? arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]) : null;
			Cursor cursor = mContent.query(CONTACT_URI, new String[]{FIELD_ROWID}, sSelection, arrayArgs, null);
			if(cursor != null) {
				iCount = cursor.getCount();
				for(bDone = cursor.moveToFirst(), iPurgeCount = 0; bDone && m_bCancel == false; bDone = cursor.moveToNext()) {
					iPurgeCount++;
					updateSyncCallback(ContactsSync.SyncCallback.STAGE_PURGING_CONTACTS, iPurgeCount,  iCount);

					long lContactId = cursor.getLong(0);
					
					boolean bDeleteRecord = true;
					// With exclusions, a contact is kept only when all its groups are excluded.
					// Groups {Private} with "Private" excluded keep it; {Private, Work} delete it;
					// a contact with no groups is deleted, as is one whose single group is
					// unknown.
					if(hashExcludeCategories.size() > 0) {
						cursorContacts = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[] {Long.toString(lContactId)}, null);
						if(cursorContacts != null) {
							boolean bDoneGroups = cursorContacts.moveToFirst();
							bDeleteRecord = !bDoneGroups; // Records without groups are deleted.
							
							for(; bDoneGroups && m_bCancel == false; bDoneGroups = cursorContacts.moveToNext()) {
								long   lGroupId = cursorContacts.getLong(1);
								String sGroup   = m_hashGroupIdToName.get(lGroupId);
								
								if(sGroup != null && sGroup.equals("") == false) {
									if(hashExcludeCategories.get(sGroup) == null) { 
										bDeleteRecord = true; // This record is in a category that is not excluded.
										break;
									}
								} else {
									// Group not found, delete the record if it is the only group.
									if(cursorContacts.getCount() == 1) {
										bDeleteRecord = true;
									}
									continue;
								}
							}
							cursorContacts.close();
							cursorContacts = null;
						}
					}
					
					if(bDeleteRecord) {
						arrayIdsToPurge.add(Long.valueOf(lContactId));
					}
				}
			}
			if(cursor != null) cursor.close();
			if(cursorContacts != null) cursorContacts.close();
			
			// Delete the records
			int iPurgeTotal = arrayIdsToPurge.size();
			sSelection     = FIELD_ROWID + "=?";
			String[] arraySelectionIds = new String[1];
			for(int i = 0; i < iPurgeTotal && m_bCancel == false; i++) {
				if(iPurgeCount % 100 == 0) Log.d("ContactsSync16", "Deleting record " + iPurgeCount + " of " + iCount);
				
				long lId = arrayIdsToPurge.get(i);
				arraySelectionIds[0] = Long.toString(lId);
				
				try {
					iDeleteCount += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lId)), sSelection, arraySelectionIds);
				} catch(Exception ex) {
					Log.e("ContactsSync16", "purgeContacts() - deleting record", ex);
					iDeleteFailed++;
				}
			}
			
			Log.d("ContactsSync16", "purgeContacts() deleted " + iDeleteCount + " records (" + iDeleteFailed + " failed)");
			
			// Abort the sync when many deletes failed and nothing was deleted.
			if(iDeleteFailed > 10 && iDeleteCount == 0) {
				Log.d("ContactsSync16", "purgeContacts() failed! Aborting sync");
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	public void cancel() {
		Log.d("ContactsSync16", "cancel()");
		m_bCancel = true;
	}
	
	/**
	 * Given the contact ID, get the record from the photos table.
	 * Save it to storage and return the resulting file name.
	 * Return null for no picture data found.
	 * @param lContactId
	 * @param lPimRecordId
	 * @return
	 */
	private String getContactPhoto(long lContactId, long lPimRecordId) {
		String sReturn = null;
		File   fileDestination = null;
		FileOutputStream file = null;
		
		Uri cursorUri = Uri.withAppendedPath(CONTACT_PHOTO_URI, Long.toString(lContactId));
		Cursor cursor = mContent.query(cursorUri, FIELDS_PHOTO, CONTACT_PHOTO_URI_SELECTION, null, null);
		if(cursor != null) {
			String sPhotoUri = null;
			byte[] blob = null;
			for(boolean bDone = cursor.moveToFirst(); bDone; bDone = cursor.moveToNext()) {
				// Get the photo from the photo URI first, then the stored photo data.
				if(FIELDS_PHOTO.length >= 3) {
					sPhotoUri = cursor.getString(2);
					if(sPhotoUri != null && sPhotoUri.length() > 0) {
						blob = getPhotoFromUri(sPhotoUri);
					}
				}
				if(blob == null || blob.length == 0) {
					blob = cursor.getBlob(0);
				}
				
				if(blob != null) {
					// From the blob we will read the image.
					String sPicture = "picture_" + lPimRecordId + ".jpg";
					sReturn = sPicture;
					fileDestination  = new File(m_sPictureFolder + "/" + sPicture); 
					
					try {
						if(fileDestination.exists() == true) fileDestination.delete();
						if(fileDestination.createNewFile() == true) {
							file = new FileOutputStream(fileDestination, false);
							file.write(blob);
							file.close();
							sReturn = "ContactPictures/" + sPicture;
							
							// From SDK 11 the new file is handed to the media scanner.
							if(App.GetSdkVersion() >= 11) {
								// Show in gallery app.
								MediaScan.scanFile(mContext, fileDestination.getPath());
							}
						}
					} catch(Exception ex) {
						Log.e("ContactsSync16", "getContactPhoto()", ex);
					}
				} else {
					// No picture data, read the photo URI once more.
					getPhotoFromUri(sPhotoUri);
				}
			}
			cursor.close();
		}
		return sReturn;
	}
	
	/**
	 * Gets the photo byte array from the Uri.
	 * @param sUri
	 * @return Image data, or null for failure.
	 */
	private byte[] getPhotoFromUri(String sUri) {
		try {
			AssetFileDescriptor afd = mContent.openAssetFileDescriptor(Uri.parse(sUri), "r");
			InputStream is = afd.createInputStream();
			return Utility.getBytesFromInputStream(is);
		} catch(Exception ex) {
			Log.e("ContactsSync16", "getPhotoFromUri(" + sUri + ")", ex);
			return null;
		}
	}
	
	/**
	 * Put the contact picture store in the ContactPictures folder to the contact.
	 * @param lContactId
	 * @param sPictureFilePath
	 * @return
	 */
	private boolean putContactPhoto(long lContactId, String sPictureFilePath) {
		ContentValues values = new ContentValues();
		boolean bReturn = false;
		
		if(sPictureFilePath != null && sPictureFilePath.equals("") == false) {
			File fileDest = new File(m_sDataFolder + "/" + sPictureFilePath);
			
			if(fileDest != null && fileDest.exists() && fileDest.length() > 0 && fileDest.length() < 1048576) {
				try {
					byte[] by = new byte[(int) fileDest.length()];
					FileInputStream in = new FileInputStream(fileDest);
					int iHasReadLength = in.read(by, 0, (int) fileDest.length());
					in.close();
					
					if(iHasReadLength > 0) {
						values.clear();
					    values.put(FIELDS_PHOTO[0], by);
					    values.put(FIELDS_PHOTO[1], lContactId);
					    
						if(App.useContact20()) {
							values.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);
						}
						
					    // Insert the photo, fall back to an update if the insert throws.
					    Uri uriResult = null;
					    // If the insert throws, the same photo is written as an update on the
					    // contact's photo URI, with the person column moved from the values into
					    // the selection.
					    try {
					    	uriResult = mContent.insert(CONTACT_UPDATE_PHOTO_URI, values);
					    	if(uriResult == null) {
					    		Log.d("ContactsSync16", "putContactPhoto() failed to update photo");
					    	}
					    } catch(Exception ex) {
					    	String sSelection = FIELDS_PHOTO[1] + "=?";
					    	String[] sSelectionArgs = new String[] {Long.toString(lContactId)};
					    	
						    values.remove(FIELDS_PHOTO[1]);
					    	mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lContactId)), values, sSelection, sSelectionArgs);
					    }
					}
				} catch(Exception ex) {
					Log.e("ContactsSync16", "putContactPhoto()", ex);
				}
			} else {
				Log.d("ContactsSync16", "putContactPhoto() - Picture file does not exist: " + fileDest.getAbsolutePath());
			}
		}
		
		Log.d("ContactsSync16", "putContactPhoto() returning " + bReturn + " [" + sPictureFilePath + "]");
		return bReturn;
	}
	
	/**
	 * Lists all packages for debugging.
	 */
	private void logPackages() {
		PackageManager pm            = mContext.getPackageManager();
		List<PackageInfo> listPackageInfo = null;

		Log.d("ContactsSync16", "logPackages()");
		listPackageInfo = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		int iCount = listPackageInfo.size();
		for(int i = 0; i < iCount; i++) {
			PackageInfo packageInfo = listPackageInfo.get(i);
			Log.d("ContactsSync16", "Package(" + i + " of " + iCount + "): " + packageInfo.packageName);
			if(packageInfo.providers != null) {
				int iCountProvider = packageInfo.providers.length;
				for(int ii = 0; ii < iCountProvider; ii++)
					Log.d("ContactsSync16", "  Provider (" + ii + " of " + iCountProvider + ") name: " + packageInfo.providers[ii].name + "     authority: " + packageInfo.providers[ii].authority);
			}
		}
	}
	
	@Override
	public long getNewAndroidContactCount() {
		long lReturn = 0;
		long lLastContactId = App.DB.getPrefLong("lastContactId", 0);
		
		String[] arrayColumns = {
			FIELD_ROWID
		};
		
		String sSelection = "people." + FIELD_ROWID + ">?";
		String[] arraySelectionArgs = new String[] {
			Long.toString(lLastContactId)
		};
		Cursor cursor = mContent.query(CONTACT_URI, arrayColumns, sSelection, arraySelectionArgs, null);
		if(cursor != null) {
			lReturn = cursor.getCount();
			cursor.close();
		}
		
		return lReturn;
	}
	
	/**
	 * Reinitializes only if nothing has initialized this object yet.
	 */
	private void initializeSync() {
		initializeSync(false);
	}
	
	/**
	 * Sets the object state to ready for processing records.
	 */
	private void initializeSync(boolean bForce) 
	{
		if(m_bInitialized == false || bForce == true) 
		{
			Log.d("ContactsSync16", "initializeSync()");
			
			loadSettings();
			
			m_bCancel = false;
			
			// Make sure folders exist
			File files = new File(m_sPictureFolder);
			if(files.exists() == false) files.mkdir();
			
			m_bSkipMyContacts = false;
			// The category map must exist before m_sAccountEntries is built from it below.
			buildCategoryToAccountMap();
			logAccounts(); // DEBUG
			
			buildGroupMap();
			// A new table means ids written to the device before this point no longer stop
			// syncToCLDB from reading them.
			m_hashSyncedRecords = new Hashtable<Long, Boolean>();
			m_lTotalReadTime  = 0;
			m_lTotalWriteTime = 0;
			m_arrayTimeUsed.clear();

			// Optional features
			if(App.DB.getPrefLong("syncPrivate", 1) == 0) {
				m_bSyncPrivate = false;
				Log.d("ContactsSync16", "Not synchronizing private records");
			} else {
				m_bSyncPrivate = true;
				Log.d("ContactsSync16", "Synchronizing private records");
			}
			
			m_hashSyncableAccounts = null;
			// The accounts in sync are those of the category map, the default account included.
			m_sAccountEntries = new String[m_hashCategoryToAccount.size()][2];
			int iEntry = 0;
			for(ContactsSync.ClxAccount account : m_hashCategoryToAccount.values()) {
				m_sAccountEntries[iEntry][ACCOUNTENTRY_TYPE] = account.sAccountType;
				m_sAccountEntries[iEntry++][ACCOUNTENTRY_NAME] = account.sAccountName;
			}
			if(App.getPrefLong("syncGroupToCategory", 0) == 1) m_bSyncGroupToCategory = true;
			else m_bSyncGroupToCategory = false;
			
			m_sDefaultCategory = getDefaultCategory();
			
			// Allow user configurable batch size
			m_iMaxBatchSize = (int) App.DB.getPrefLong("contactBatchSize", 50);
			
			m_bUseDedupeConsecutiveLogic = false;
			m_lLastDedupeId = 0;
			m_iDedupeConsecutiveMatches = 0;
			
			// Android contact notes.  Default is yes.
			m_bSyncNotes = App.DB.getPrefLong("syncAndroidContactNotes", 1) == 1;
		}
		m_bInitialized = true;
	}
	
	/**
	 * Refreshes the preference-driven flags. While nativeRereadContacts is set, each call clears
	 * the purge flag and resets the track-check and time marks, so both directions read and write
	 * everything on the next run.
	 */
	private void loadSettings() {
		// Option to clear some settings.
		if(App.getPrefBool("nativeRereadContacts")) {
			Log.d("ContactsSync16", "loadSettings() Reread native contacts is set, clearing other sync flags");
			App.setPrefStr("purge", ""); // Sync with no purge
			App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
			App.setPrefLong("lastSyncToAndroid", 0);
		}

		m_bSyncUsingCategories = isAnyCategoryAccountSet();
		// Any nonzero value, including the default 1, means every device contact goes to the PC.
		m_bSyncAllAndroidToPC = App.DB.getPrefLong("syncAndroidContactsToPC", 1) != 0;
	}
	
	/**
	 * Read the categories for chosen accounts.  When the category has an "account", then we will only
	 * sync to a specific account for the category.
	 * 
	 * An account with type and name "-" stores the category to the local device only.
	 */
	private void buildCategoryToAccountMap() {
		m_bUsingCategoryAccounts = false;
		m_bSyncAllCategories = false;
		m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
		
		// Default account
		String sAccountType = null;
		String sAccountName = null;
		String sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
		if(sDefaultAccount != null && sDefaultAccount.length() > 0) {
			// The default account preference is "type;name": part 0 is the type and part 1 the
			// name.
			String[] arrayAccount = sDefaultAccount.split(";");
			sAccountType = arrayAccount[0];
			sAccountName = arrayAccount[1];
		}
		
		Cursor cursor = App.DB.getCategoryCursor(48, null, true);
		if(cursor != null) {
			for(boolean bDone = cursor.moveToFirst(); bDone; bDone = cursor.moveToNext()) {
				String sCategory       = cursor.getString(1);
				String sAccountNameTmp = cursor.getString(3);
				String sAccountTypeTmp = cursor.getString(4);
				int    iType           = cursor.getInt(5);
				
				ContactsSync.ClxAccount account = new ContactsSync.ClxAccount();
				account.sAccountName = sAccountNameTmp;
				account.sAccountType = sAccountTypeTmp;
				
				// Blank account fields fall back to the default account; any other type except "-"
				// counts as a category-specific account.
				if((account.sAccountName == null || account.sAccountName.length() == 0) && (account.sAccountType == null || account.sAccountType.length() == 0)) {
					account.sAccountName = sAccountName;
					account.sAccountType = sAccountType;
				} else if("-".equalsIgnoreCase(account.sAccountType) == false) m_bUsingCategoryAccounts = true;
				
				// Special code 100 is stored under the empty key, and code 90 leaves the category
				// out of the map.
				if(iType == 100) sCategory = "";           // Assign blank category to blank
				else if(iType == 90) sCategory = null;     // Exclude the category from saving in contact.
				
				if(sCategory != null) {
					// Keys are upper-cased so getAccountByCategory can match regardless of case.
					sCategory = sCategory.toUpperCase();
					m_hashCategoryToAccount.put(sCategory, account);
				}
			}
			cursor.close();
		}
		
		// Make sure the blank category has an account, using the default account.
		if(m_hashCategoryToAccount.containsKey("") == false) {
			sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
			if(sDefaultAccount != null && sDefaultAccount.length() > 0) {
				String[] arrayAccount = sDefaultAccount.split(";");
				
				if(arrayAccount != null && arrayAccount.length == 2) {
					ContactsSync.ClxAccount account = new ContactsSync.ClxAccount();
					account.sAccountName = arrayAccount[1];
					account.sAccountType = arrayAccount[0];
					
					m_hashCategoryToAccount.put("", account);
				}
			}
		}
		
		// With no category-specific accounts and every PC record meant for the device, the
		// category check is bypassed.
		if(m_bSyncUsingCategories == false && m_bSyncAllPCToAndroid == true) m_bSyncAllCategories = true;
	}
	
	/**
	 * Determine if the category has been selected to sync.
	 * @param sCategory
	 * @return True when the category, or one of the categories in the list, has an account mapped.
	 */
	private boolean isCategorySyncable(String sCategory) {
		boolean bReturn = false;
		
		if(m_bSyncAllCategories) {
			return true;
		}
		String[] arrayCategory = CL_Tables.listToArray(sCategory, ";");
		int iCount = (arrayCategory != null) ? arrayCategory.length : 0;
		
		if(iCount > 0) {
			for(int i = 0; i < iCount; i++) {
				ContactsSync.ClxAccount account = getAccountByCategory(arrayCategory[i]);
				if(account != null) {
					bReturn = true;
					break;
				}
			}
		} else {
			ContactsSync.ClxAccount account = getAccountByCategory(sCategory);
			if(account != null) {
				bReturn = true;
			}
		}
		return bReturn;
	}
	
	/**
	 * Given the category, what is the primary account.
	 * @param sCategory
	 * @return
	 */
	private ContactsSync.ClxAccount getAccountByCategory(String sCategory) {
		ContactsSync.ClxAccount accountReturn = null;
		
		if(sCategory == null) {
			sCategory = "";
		}
		String sFirstCategory = Categories.getFirstCategory(sCategory);
		if(sFirstCategory == null) sFirstCategory = "";
		sFirstCategory = sFirstCategory.toUpperCase();
		
		accountReturn = m_hashCategoryToAccount.get(sFirstCategory);
		
		if(accountReturn == null) {
			accountReturn = m_hashCategoryToAccount.get("");
		}
		
		// If the account type is local only (No sync account), return null for account
		if(accountReturn != null && "-".equalsIgnoreCase(accountReturn.sAccountType) && "-".equalsIgnoreCase(accountReturn.sAccountName)) {
			accountReturn = null;
		}
		
		return accountReturn;
	}
    /**
     * Stored lines look like "Scan for deleted ids (12ms)".
     */
    protected void addTimeUsed(String sText, long lTime) {
    	m_arrayTimeUsed.add(sText + " (" + lTime + "ms)");
    }
    /**
     * Prints every stored timing line in the order they were added.
     */
    protected void logTimeUsed() {
    	Log.d("ContactsSync16", "logTimeUsed()");
    	
    	String sLog = null;
    	int nCount = m_arrayTimeUsed.size();
    	for(int i=0; i<nCount; i++) {
    		sLog = m_arrayTimeUsed.get(i);
    		Log.d("ContactsSync16", "TimeUsed: " + sLog);
    	}
    }
    
    @Override
	public long getAndroidCount() {
    	long lCount = -1;

		Cursor cursorContacts = null;
        String[] cols = new String[] {FIELD_ROWID};
    
		try {
	        cursorContacts = mContent.query(CONTACT_URI, cols, null, null, null);
	        if(cursorContacts!=null) {
	        	lCount = cursorContacts.getCount();
	        	cursorContacts.close();
	        	cursorContacts = null;
	        }
	    }
	    catch(Exception ex) { Log.e("ContactsSync16","getAndroidCount()",ex); }
		
		return lCount;
	}
    
    @Override
	public long getAndroidCount(String sAccountName, String sAccountType) {
		return getAndroidCount();
	}
    
    /**
     * Column 0 is the local id and column 1 the device id; rows with device id 0 have no device
     * contact and are left out.
     */
    private void buildAndroidIdToCLIdMap() {
    	m_hashAndroidIdToCLId = new Hashtable<Long,Long>();
    	
		Long lID_Android = 0L;
		Long lID_CL = 0L;
		
    	Cursor cursor = App.DB.getContactIds(0);
    	if(cursor!=null) {
    		boolean bReturn = cursor.moveToFirst();
	    	for(;bReturn;bReturn=cursor.moveToNext()) {
	    		lID_CL = cursor.getLong(0);
	    		lID_Android = cursor.getLong(1);
	    		
	    		if(lID_Android!=0)
	    			m_hashAndroidIdToCLId.put(lID_Android, lID_CL);
	    	}
	    	
	    	cursor.close();
    	}
    }
		
	// Returns the group id of the new group, or 0 on failure.
	private long addGroup(String sGroupName) {
		long l = 0;
		
		l = addGroup(sGroupName, mContent);

	    if(m_hashGroupNameToId!=null) {
	        m_hashGroupNameToId.put(sGroupName, l);
	    }
	    if(m_hashGroupIdToName!=null) {
	    	m_hashGroupIdToName.put(l, sGroupName);
	    }
	    
	    if(m_hashGroupNameToContactGroup!=null) {
	    	ContactsSync.ContactGroup g = new ContactsSync.ContactGroup();
	    	// The key gets an extra "--" appended and is upper-cased.
	    	String sKey = ((sGroupName + "--").toUpperCase());
	    	g.m_sName = sGroupName;
	    	g.m_lID = l;
	    	m_hashGroupNameToContactGroup.put(sKey, g);
	    }
		
		return l;
	}
	
	/**
	 * Inserts a group with only its name into the legacy groups table and takes its id from the
	 * last segment of the returned URI; returns 0 when no URI or segment comes back.
	 */
	public static long addGroup(String sGroupName, ContentResolver cr) {
		long l = 0;

		ContentValues cv = new ContentValues();
        Uri BASE_URI = Uri.parse("content://contacts/groups");
		String[] from = new String[] {"name", "_id", "system_id"};
		
		cv.clear();
		cv.put(from[0], sGroupName);
		
		// The returned uri ends with the new group id.
		Uri returnUri = cr.insert(BASE_URI, cv);
		if(returnUri!=null) {
			String sId = returnUri.getLastPathSegment();
			if(sId!=null) {
				l = Long.parseLong(sId);
				
	            Log.d("ContactsSync16", "addGroup(" + sGroupName + ") id = " + l);
			} else {
	            Log.d("ContactsSync16", "addGroup(" + sGroupName + ") failed! (2)");
			}
		} else {
            Log.d("ContactsSync16", "addGroup(" + sGroupName + ") failed!");
		}
		
		return l;
	}
	
	private String lookupGroupName(long lGroup) {
		return null;
	}
	
    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sClxJoin) { return null; }
    
    /**
     * Returns null unchanged instead of throwing.
     */
    protected String trim(String s) {
    	String sReturn = s;
    	if(s!=null)
    		sReturn = s.trim();
    	
    	return sReturn;
    }
    
    // Account types that support the date field.
    public static boolean isDateFieldSupported(String sAccountType) {
    	if(	sAccountType.equalsIgnoreCase("com.google") ||
    		sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
    		sAccountType.equalsIgnoreCase("com.htc.android.pcsc"))
    		return true;
    	
    	return false;
    }
    
    protected String stripSalutation(String sText, String sSalutation) {
    	// Returns the text unchanged when either the text or the salutation is null or empty.
    	if(sText!=null && sSalutation!=null && sText.length()>0 && sSalutation.length()>0) {
    		// Every whole-word occurrence of the salutation is removed, then one leading and one
    		// trailing comma or period. Example: "Dr., John" with "Dr" gives "John". No trim follows
    		// the trailing cut.
    		String sReturn = sText.replaceAll("(?<![\\p{L}\\p{N}])" + java.util.regex.Pattern.quote(sSalutation) + "(?![\\p{L}\\p{N}])", "");
    		sReturn = sReturn.trim();
    		if(sReturn.startsWith(",") || sReturn.startsWith(".")) {
    			sReturn = sReturn.substring(1);
    			sReturn = sReturn.trim();
    		}
    		if(sReturn.endsWith(",") || sReturn.endsWith(".")) {
    			sReturn = sReturn.substring(0, sReturn.length()-1);
    		}
    		
    		return sReturn;
    	}
    	
   		return sText;
    }
    
    // Groups are supported above SDK 4 when syncing groups to categories is enabled.
    protected boolean isGroupSupported() {
    	if(m_bSyncGroupToCategory==false) return false;
    	if(App.GetSdkVersion()<=4) return false;
    	
    	return true;
    }
    
    /*
     * Returns true if any category is set to an account other than the default contact account.
     */
    protected boolean isAnyCategoryAccountSet() {
    	String sAccountContactDefault = App.DB.getPrefStr("accountContactDefault", null);
        String sDefaultAccountName = null;
        String sDefaultAccountType = null;
        String[] arrayFields = null;
        
        if(sAccountContactDefault!=null && sAccountContactDefault.length()>0) {
        	// Format is really "name; type"
        	arrayFields = sAccountContactDefault.split(";");
        	if(arrayFields!=null && arrayFields.length>=2) {
        		sDefaultAccountName = arrayFields[0];
        		sDefaultAccountType = arrayFields[1];
        	}
        }

        boolean bReturn = false;
    	String sName = null;
    	String sType = null;
    	
    	// Loop thru the list.
    	Cursor cursor = App.DB.getCategoryCursor("length(accountType)>0", null);
    	if(cursor!=null) {
    		boolean bFound = cursor.moveToFirst();
	    	while(bFound) {
		    	// Column 3 is read as the account type and column 4 as the account name.
		    	sType = cursor.getString(3);
		    	sName = cursor.getString(4);
		    	
		    	if(sType!=null && sName!=null) {
		    		if(sName.equalsIgnoreCase("-")==false) {
				    	// An account other than the default is set.
				    	if(!(sType.equalsIgnoreCase(sDefaultAccountType) && sName.equalsIgnoreCase(sDefaultAccountName))) {
				    		bReturn = true;
				    		break;
				    	}
		    		}
		    	}
		    	
		    	bFound = cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
    	}
    	
    	return bReturn;
    }
    
    /**
     * Lists the groups of the legacy groups table with name and id only; an empty result or a
     * failed query gives null rather than an empty list.
     */
    public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context) {
    	ArrayList<ContactsSync.ContactGroup> arrayGroups = new ArrayList<ContactsSync.ContactGroup>();
    	
    	if(context!=null) {
    		try {
    			Cursor cursor = context.getContentResolver().query(Uri.parse("content://contacts/groups"), new String[] {"name", "_id", "system_id"}, null, null, null);
    			if(cursor!=null) {
    				boolean bFound = cursor.moveToFirst();
    				for(;bFound;bFound=cursor.moveToNext()) {
    					ContactsSync.ContactGroup g = new ContactsSync.ContactGroup();
    					g.m_sName = cursor.getString(0);
    					g.m_lID = cursor.getLong(1);
    					arrayGroups.add(g);
    				}
    				
    				cursor.close();
    			}
    		} catch(Exception ex) { Log.e("ContactsSync16","getContactGroups()",ex); }
    	}
    	
    	if(arrayGroups.size()==0)
    		return null;
    	
    	return arrayGroups;
    }
    
    private void logAccounts() {
    }
    
    /**
     * A pending pause ends every open App.DB transaction, remembering each one's info, sleeps,
     * then begins the same number again with those infos in order; two nested transactions are
     * ended twice and restarted twice. Without a pending pause it does nothing.
     */
    protected void checkPause() {
		try {
			if(m_lPauseTime>0) {
		    	Log.d("ContactsSync16", "Pausing");

		    	if(App.DB.inTransaction()) {
		    		App.DB.logTransactionInfos();
		    	}
		    	
		    	int nTransactionLevel = 0;
		    	ArrayList<String> a = new ArrayList<String>();
		    	while(App.DB.inTransaction()) {
		    		a.add(App.DB.getTransactionInfo());
		    		
		    		nTransactionLevel++;
		    		
		    		App.DB.endTransaction();
		    		
		    		Log.d("ContactsSync16", "Ending transaction");
		    	}
		    	
				Thread.sleep(m_lPauseTime);
				m_lPauseTime = 0;
				
				int i = 0;
				while(nTransactionLevel>0) {
					App.DB.beginTransaction(a.get(i));
					
					nTransactionLevel--;
					i++;
				}
		    	Log.d("ContactsSync16", "Unpausing");
			}
			
		} catch (InterruptedException e) {
			Log.e("ContactsSync16","checkPause()", e);
		}
	}
    
    @Override
	public void pauseSync(long lTime) {
		if(m_bSyncing) {
			m_lPauseTime = lTime;
		}
	}
	
    /**
     * True when at least one contact category has no account type or one other than "-", meaning
     * some category can sync to the device.
     */
    public static boolean IsAnyCategorySyncable() {
		boolean bReturn = false;
		
		Cursor cursor = App.DB.getCategoryCursor(1, "(accountType IS NULL OR accountType!=?) AND isContact=?", new String[] {"-", "1"}, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
		if(cursor!=null) {
			if(cursor.getCount()>0) bReturn=true;
			
			cursor.close();
			cursor = null;
		}
		
		return bReturn;
	}
    
    public static ContactsSync.ClxAccount[] getAccounts(Context context) {
    	ContactsSync.ClxAccount[] arrayAccounts = null;
    	
		return arrayAccounts;
    }
    
    /**
     * Keeps only the digits of the number, so "(555) 123" becomes "555123", and matches it exactly
     * against the call log, newest call first. With no match, or on failure, the duration is -1
     * and the time 0.
     */
    public static ContactsSync.CallInfo getLastCallInfo(Context context, String sNumber) {
    	ContactsSync.CallInfo info = new ContactsSync.CallInfo();
    	
    	int nSeconds = -1;
    	long lDate = 0;  // ms since 1970.
    	try {
	        String[] callColumnFields = new String[] { "number", "date", "duration"};
	        
	        // Keep only the digits of the number.
	        String sStrippedNumber = "";
	        int nLength = sNumber.length();
	        for(int i=0; i<nLength; i++) {
	        	if(sNumber.charAt(i)>=0x30 && sNumber.charAt(i)<=0x39)
	        		sStrippedNumber+=sNumber.charAt(i);
	        }
	        
	        String[] callWhereFields = new String[] { sStrippedNumber };
	        String callWhere = "number=?";
	        Cursor cursorCallLog = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, callColumnFields, callWhere, callWhereFields, "date DESC");
	        if(cursorCallLog!=null) {
	        	if(cursorCallLog.moveToFirst()) { // Most recent call first.
	        		nSeconds = cursorCallLog.getInt(2);
	        		lDate = cursorCallLog.getLong(1);
	        	}
	        	
	        	cursorCallLog.close();
	        	cursorCallLog = null;
	        }
	        
	        Log.d("ContactsSync16", "getLastCallInfo(" + sNumber + ") " + nSeconds + " seconds");
	
    	} catch(Exception ex) { Log.e("ContactsSync16","getLastCallInfo(" + sNumber + ")",ex); }
    	
    	info.Number = sNumber;
    	info.DurationSeconds = nSeconds;
    	info.Time = lDate;
    	return info;
    }
    
    /**
     * Getters and setters for the public result flags, letting callers read and reset them through
     * the interface.
     */
    @Override
	public void setSyncResultNoCategoriesSyncable(boolean bSet) {
		SYNCRESULT_NO_CATEGORIES_SYNCABLE = bSet;
	}
	@Override
	public boolean getSyncResultNoCategoriesSyncable() {
		return SYNCRESULT_NO_CATEGORIES_SYNCABLE;
	}
	
    @Override
	public void setSyncResult(boolean bSet) {
		SYNCRESULT_RESULT = bSet;
	}
	@Override
	public boolean getSyncResult() {
		return SYNCRESULT_RESULT;
	}
	@Override
	public void setSyncResultPurged(boolean bSet) {
		SYNCRESULT_PURGED = bSet;
	}
	@Override
	public boolean getSyncResultPurged() {
		return SYNCRESULT_PURGED;
	}
	
	/**
	 * Returns false for the one device model App checks for, true everywhere else.
	 */
	public static boolean canSetAggregationMode() {
		if(App.isMyTouch4G()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Removes each tagged block, both tags included, with the tags matched in any letter case; for
	 * input text, then a block, then more text, only the two pieces of text are left. An opening
	 * tag with no closing tag returns the string as processed so far.
	 */
	public static String removeHTCTag(String s) {
		int nStart = 0;
		int nEnd = 0;
		
		if(s!=null && s.length()>0) {
			String sUpper = s.toUpperCase();
			nStart = sUpper.indexOf("<HTCDATA>");
			while(nStart>=0) {
				nEnd = sUpper.indexOf("</HTCDATA>", nStart);
				if(nEnd<0)
					return s;  // Malformed.
				
				// Strip out the HTC data including both tags.
				s = s.substring(0, nStart) + s.substring(nEnd + "</HTCDATA>".length());
				sUpper = s.toUpperCase();
				
				nStart = sUpper.indexOf("<HTCDATA>");
			}
		}
		
		return s;
	}
	
    public static long getDJOIdFromDataID(Context context, long lDataID) {
    	return 0;    	
    }
    
	/**
	 * Returns null when the category with special code 100 has an account other than "-"/"-".
	 * Otherwise it returns the first category, other than that one, whose account name and type
	 * match the default account, or whose name is empty; null when none matches.
	 */
	public static String getDefaultCategory() {
		String sDefault = null;
        String sAccountContactDefault = App.DB.getPrefStr("accountContactDefault", null);
        String sDefaultAccountName = null;
        String sDefaultAccountType = null;
        String[] arrayFields = null;
        boolean bFoundDefault = false;
        
        if(sAccountContactDefault!=null && sAccountContactDefault.length()>0) {
        	// Format is really "name; type"
        	arrayFields = sAccountContactDefault.split(";");
        	if(arrayFields!=null && arrayFields.length>=2) {
        		sDefaultAccountName = arrayFields[0];
        		sDefaultAccountType = arrayFields[1];
        	}
        }
        
        // If the category with the default special code has an account set, nothing is searched.
        // Otherwise look for a category matching the default account.
        Cursor cursor = App.DB.getCategoryBySpecialCode(100);
        if(cursor!=null) {
        	if(cursor.moveToFirst()) {
	        	String sAccount = cursor.getString(4);
	        	String sType = cursor.getString(3);
	        	
	            if(!(sAccount!=null && sAccount.equals("-") && sType!=null && sType.equals("-")))
	            	bFoundDefault = true;
				
        	}
        	
        	cursor.close();
        }
        
        if(!bFoundDefault && sDefaultAccountName != null && sDefaultAccountType != null) {
        	cursor = App.DB.getCategoryCursor(0, null, true);
        	if(cursor!=null) {
        		String sName = null;
        		String sCategory = null;
        		String sType = null;
        		
	        	boolean bFound = cursor.moveToFirst();
	        	while(bFound) {
	        		sCategory = cursor.getString(1);
	        		sName  = cursor.getString(4);
	        		sType = cursor.getString(3);
	        		int nSpecialCode = cursor.getInt(5);
	        		
	        		if(sName!=null && (sDefaultAccountName.equals(sName) || sName.length()==0) && sType!=null && (sDefaultAccountType.equals(sType)||sName.length()==0) && nSpecialCode!=100) {
	        			sDefault = sCategory;
	        			
	        			break;  // Found the default account.
	        		}
	        		
	        		bFound = cursor.moveToNext();
	        	}
	        	
	        	cursor.close();
        	}
        }

        Log.d("ContactsSync16", "getDefaultCategory() returning " + sDefault);
        return sDefault;
	}
	
	/*
	 * Removes the keys whose values are null or empty strings.
	 */
	protected void removeBlankValues(ContentValues cv) {
		ArrayList<String> arrayEmptyValueKeys = new ArrayList<String>();
		Set<Map.Entry<String, Object>> set = cv.valueSet();
		Iterator<Map.Entry<String, Object>> i = null;
		Map.Entry<String, Object> me;
		Object objectValue;
		
		if(set!=null)
			i = set.iterator();
		
		// Collect the keys first.
        if(i!=null) {
		    while (i.hasNext()) {
		    	me = i.next();
				
				if(me!=null) {
					objectValue = me.getValue();

					if(objectValue==null)
						arrayEmptyValueKeys.add(me.getKey());
					else if(objectValue instanceof String && objectValue!=null && objectValue.equals(""))
							arrayEmptyValueKeys.add(me.getKey());
				}
			}
        }
		
        // Remove afterwards, so the iteration isn't disturbed.
        String sKey = null;
        for(int k=0; k<arrayEmptyValueKeys.size(); k++) {
    		sKey = arrayEmptyValueKeys.get(k);
        	cv.remove(sKey);
        }
	}
	
    /**
     * Pairs a local id with a device id and a position, with -1 meaning no position yet.
     */
    protected static class OperationInfo {
    	public long ID_CL = 0;
    	public long ID_Android = 0;
    	public int Index = -1;
    }
    
    /**
     * Returns true without doing anything in this class; syncToAndroidDB still calls it at the
     * end.
     */
    @Override
	public boolean commitAndroidChanges() { return true; }
	
	/**
	 * Orders matches by Count ascending, ignoring ID, so sorting puts the match with the fewest
	 * hits first and equal counts compare as equal.
	 */
	protected static class DuplicateMatch implements Comparable<ContactsSync16.DuplicateMatch> {
	    public long ID = 0;
	    public int Count = 0;

		@Override
		public int compareTo(ContactsSync16.DuplicateMatch another) {
			
			if(Count<another.Count)
				return -1;
			if(Count>another.Count)
				return 1;
			
			return 0;
		}
	}
}
