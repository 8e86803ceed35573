package com.zaldanix.clusbsync.sync;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Per-instance state for one contacts sync: provider URIs and column names, group and account
 * lookups, queued provider operations, and the result counters.
 */
public class ContactsSync20 implements ContactsSyncInterface
{
	private static final String TAG = "ContactsSync20";
	
	/**
	 * This is a compile-time constant, so Java copies its value into every class that reads it.
	 * Changing it means recompiling those callers too.
	 */
	public static final boolean sAPI5 = true;
	
	/**
	 * This is static and not final, so one value is shared by every instance in the process.
	 */
	private static boolean USE_MERGED_RECORDS;
	
	private Context              mContext  = null;
	private ContentResolver      mContent  = null;
	private Handler              mHandler  = null;
	private ContactsSync.SyncCallback mSyncCallback = null;
	
	private long m_lSyncMode = 0;
	
	private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
	private long                     m_lHighestContactID = 0;
	
	/**
	 * Hashtable rejects null keys and values with a NullPointerException, so a group row with no
	 * name or type cannot be stored here as is.
	 */
	private Hashtable<Long, String> m_hashGroupIdToName = null;
	private Hashtable<Long, String> m_hashGroupIdToType = null;
	/**
	 * This is the reverse of m_hashGroupIdToName. If two groups share a name, the later put
	 * replaces the earlier id, so only one of them is found by name.
	 */
	private Hashtable<String, Long> m_hashGroupNameToId = null;
	
	private boolean m_bCancel = false;
	
	private long m_lSystemGroupContactsID = 0;
	
	private String m_sDataFolder    = null;
	private String m_sPictureFolder = null;
	
	private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
	/**
	 * Hashtable rejects null keys and values, so both ids must be set before a put.
	 */
	private Hashtable<Long, Long>         m_hashAndroidIdToCLId   = null; // Maps the Android Contact id to the ClxContact record id
	
	private Hashtable<String, String> m_hashSyncableAccounts = null;
	
	private boolean m_bAddDJOGroup   = true;
	private boolean m_bAddSystemGroup= true;
	
	/**
	 * The name and type are kept as a pair. Setting one without the other names a different
	 * account, or none.
	 */
	private String m_sAccountName = null;
	private String m_sAccountType = null;
	
	private String m_sDefaultAccountName = null;
	private String m_sDefaultAccountType = null;
	
	private boolean m_bRereadDevice          = false;
	private boolean m_bSkipMyContacts        = false;
	private boolean m_bSyncUsingCategories   = false;

	private boolean m_bSyncAndroidToPC = false;
	private boolean m_bSyncPCToAndroid = false;
	private ArrayList<Long> m_arraySyncAutoIds = null;
	
	private Hashtable<String, Boolean> m_hashAndroidFields = null; // List of supported Android fields
	
	/**
	 * 0 is the platform's custom type, which reads its text from the label column. 1 is the
	 * platform's work type for an organization row.
	 */
	private static final int TYPE_CUSTOM            = 0;
	private static final int TYPE_WORK_ORGANIZATION = 1;
	
	protected boolean m_bSyncing = false;
	
	private long m_lPauseTime = 0;
	
	private ArrayList<ContentProviderOperation> m_arrayOps = null; // The accumulated API 5 changes to make
	/**
	 * This list is cleared and filled per batch, alongside m_arrayOps. The provider returns batch
	 * results in the same order as the operations, so an entry's Index locates its result.
	 */
	private ArrayList<OperationInfo> m_arrayOperationInfo = new ArrayList<OperationInfo>();// Any special ContentProviderOperation information for this batch
	/**
	 * This counts provider operations, while the DJO batch size below counts records. One record
	 * can add several operations, so the two limits are reached at different times.
	 */
	protected int                    m_iMaxBatchSize      = 50; // Maximum number of operations in one batch
	/**
	 * With the value 10, a sync of 25 changed records writes out 10, 10 and then the remaining 5.
	 */
	protected int                    m_iBatchSizeToDJODB  = 10; // The number of records to collect before writing out
	
	// add to this array if you have a new image to save
	private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();
	
	// Holds updated or added records that need to be written to the DJO database
	private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
	
	private boolean m_bIsReadAndroidData = false;
	private boolean m_bSyncNotes     = true;
	private boolean m_bSyncBirthdayAnniversary = false;
	private int     m_iPermissionsAvailable    = -1;
	private String  m_sOwnerName               = null;	
	
    // Indexes into an account entry
    private static final int ACCOUNTENTRY_TYPE = 0;
    /**
     * These are positions inside one m_sAccountEntries row: the type comes first, then the name.
     */
    private static final int ACCOUNTENTRY_NAME = 1;
	
    private Uri    CONTACT_URI          = null;
    private Uri    CONTACT_NAME_URI     = null;
    private Uri    CONTACT_EMAIL_URI    = null;
	private Uri    CONTACT_PHONE_URI    = null;
	private Uri    CONTACT_ORGANIZATION_URI = null;
	private Uri    CONTACT_GROUP_URI    = null;
	private Uri    CONTACT_GROUPMEMBERSHIP_URI = null;
	private Uri    CONTACT_ADDRESS_URI  = null;
	private Uri    CONTACT_NOTES_URI    = null;
	private Uri    CONTACT_IM_URI       = null;
	private Uri    CONTACT_WEBSITE_URI  = null;
	private Uri    CONTACT_NICKNAME_URI = null;
	private Uri    CONTACT_PHOTO_URI    = null;
	private Uri    CONTACT_AGGREGATION_EXCEPTIONS = null;

    private Uri    CONTACT_UPDATE_URI          = null;
    private Uri    CONTACT_UPDATE_NAME_URI     = null;
    private Uri    CONTACT_UPDATE_EMAIL_URI    = null;
	private Uri    CONTACT_UPDATE_PHONE_URI    = null;
	private Uri    CONTACT_UPDATE_ORGANIZATION_URI = null;
	private Uri    CONTACT_UPDATE_GROUP_URI    = null;
	private Uri    CONTACT_UPDATE_GROUPMEMBERSHIP_URI = null;
	private Uri    CONTACT_UPDATE_ADDRESS_URI  = null;
	private Uri    CONTACT_UPDATE_NOTES_URI    = null;
	private Uri    CONTACT_UPDATE_IM_URI       = null;
	private Uri    CONTACT_UPDATE_WEBSITE_URI  = null;
	private Uri    CONTACT_UPDATE_NICKNAME_URI = null;
	private Uri    CONTACT_UPDATE_PHOTO_URI    = null;
	private Uri    CONTACT_UPDATE_AGGREGATION_EXCEPTIONS = null;
	
	// Identifies the record fields in a query operation
    private String CONTACT_URI_SELECTION          = null;
    private String CONTACT_NAME_URI_SELECTION     = null;
    private String CONTACT_EMAIL_URI_SELECTION    = null;
	private String CONTACT_PHONE_URI_SELECTION    = null;
	private String CONTACT_ORGANIZATION_URI_SELECTION = null;
    private String CONTACT_GROUP_URI_SELECTION    = null;
	private String CONTACT_ADDRESS_URI_SELECTION  = null;
	private String CONTACT_IM_URI_SELECTION       = null;
	private String CONTACT_NOTES_URI_SELECTION    = null;
	private String CONTACT_NICKNAME_URI_SELECTION = null;
	private String CONTACT_WEBSITE_URI_SELECTION  = null;
	private String CONTACT_DELETED_URI_SELECTION  = null;
	private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
	private String CONTACT_PHOTO_URI_SELECTION    = null;
	
    private String[] CONTACT_URI_FIND_PROJECTION = null;
    private String[] CONTACT_URI_VERSION_PROJECT = null;
    private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;
    
    private String[] FIELDS_NAME              = null;
    private String[] FIELDS_EMAIL             = null;
	private String[] FIELDS_PHONE             = null;
	private String[] FIELDS_GROUP             = null;
	private String[] FIELDS_GROUPMEMBERSHIP   = null;
	private String[] FIELDS_ADDRESS           = null;
	private String[] FIELDS_ORGANIZATION      = null;
	private String[] FIELDS_NOTES             = null;
	private String[] FIELDS_IM                = null;
	private String[] FIELDS_WEBSITE           = null;
	private String[] FIELDS_NICKNAME          = null;
	private String[] FIELDS_DELETED           = null;
	private String[] FIELDS_PHOTO             = null;

	private String   FIELD_PEOPLE_ID      = null;
	private String   FIELD_CONTACTID      = null;
	private String   FIELD_MIMETYPE       = null;
	private String   FIELD_KIND           = null;
	private String   FIELD_ROWID          = null;
	private String   FIELD_VERSION        = null;
	private String   FIELD_DELETED        = null;
	private String   FIELD_ACCOUNTNAME    = null;
	private String   FIELD_ACCOUNTTYPE    = null;
	private String   FIELD_SYSTEMID       = null;
	private String   FIELD_AGGREGATION_MODE = null;
	private String   FIELD_MASTER_CONTACTID = null;
	private String   FIELD_CUSTOM_RINGTONE = null;
	    
    // These are all the Android 2.0 columns we might use
	final private      String[] FIELDS2_DATA_ALL        = new String[] { "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data15", "mimetype", "_id", "raw_contact_id", "contact_id" };
	/**
	 * These are blank finals, so every constructor must assign each one exactly once or the class
	 * does not compile.
	 */
	final private      String FIELD2_EMAIL_DATA;
	final private      String FIELD2_EMAIL_TYPE;
	final private      String FIELD2_EMAIL_LABEL;
	final private      int    FIELD2_EMAIL_DATA_COL;
	final private      int    FIELD2_EMAIL_TYPE_COL;
	final private      int    FIELD2_EMAIL_LABEL_COL;
	
    final private      String FIELD2_GROUPMEMBERSHIP_GROUPROWID;
    final private      int    FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL;
	
	final private      String FIELD2_IM_DATA;
	final private      String FIELD2_IM_TYPE;
	final private      String FIELD2_IM_LABEL;
	final private      String FIELD2_IM_PROTOCOL;
	final private      String FIELD2_IM_CUSTOM_PROTOCOL;
	final private      int    FIELD2_IM_DATA_COL;
	final private      int    FIELD2_IM_TYPE_COL;
	final private      int    FIELD2_IM_LABEL_COL;
	final private      int    FIELD2_IM_PROTOCOL_COL;
	final private      int    FIELD2_IM_CUSTOM_PROTOCOL_COL;
	
    final private      String FIELD2_NICKNAME_NAME;
    final private      String FIELD2_NICKNAME_TYPE;
    final private      String FIELD2_NICKNAME_LABEL;
    final private      int    FIELD2_NICKNAME_NAME_COL;
    final private      int    FIELD2_NICKNAME_TYPE_COL;
    final private      int    FIELD2_NICKNAME_LABEL_COL;
    
    final private      String FIELD2_NOTE_NOTE;
    final private      int    FIELD2_NOTE_NOTE_COL;

    final private      String FIELD2_ORGANIZATION_COMPANY;
    final private      String FIELD2_ORGANIZATION_TYPE;
    final private      String FIELD2_ORGANIZATION_LABEL;
    final private      String FIELD2_ORGANIZATION_TITLE;
    final private      String FIELD2_ORGANIZATION_DEPARTMENT;
    final private      String FIELD2_ORGANIZATION_JOB_DESCRIPTION;
    final private      String FIELD2_ORGANIZATION_SYMBOL;
    final private      String FIELD2_ORGANIZATION_PHONETIC_NAME;
    final private      String FIELD2_ORGANIZATION_OFFICE_LOCATION;
    final private      String FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE;
    final private      int    FIELD2_ORGANIZATION_COMPANY_COL;
    final private      int    FIELD2_ORGANIZATION_TYPE_COL;
    final private      int    FIELD2_ORGANIZATION_LABEL_COL;
    final private      int    FIELD2_ORGANIZATION_TITLE_COL;
    final private      int    FIELD2_ORGANIZATION_DEPARTMENT_COL;
    final private      int    FIELD2_ORGANIZATION_JOB_DESCRIPTION_COL;
    final private      int    FIELD2_ORGANIZATION_SYMBOL_COL;
    final private      int    FIELD2_ORGANIZATION_PHONETIC_NAME_COL;
    final private      int    FIELD2_ORGANIZATION_OFFICE_LOCATION_COL;
    final private      int    FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL;
	
    final private      String FIELD2_PHONE_NUMBER;
    final private      String FIELD2_PHONE_TYPE;
    final private      String FIELD2_PHONE_LABEL;
    final private      int    FIELD2_PHONE_NUMBER_COL;
    final private      int    FIELD2_PHONE_TYPE_COL;
    final private      int    FIELD2_PHONE_LABEL_COL;
	
    final private      String FIELD2_PHOTO_PHOTO;
    final private      int    FIELD2_PHOTO_PHOTO_COL;
	
    final private      String FIELD2_RELATION_NAME;
    final private      String FIELD2_RELATION_TYPE;
    final private      String FIELD2_RELATION_LABEL;
    final private      int    FIELD2_RELATION_NAME_COL;
    final private      int    FIELD2_RELATION_TYPE_COL;
    final private      int    FIELD2_RELATION_LABEL_COL;
	
    final private      String FIELD2_STRUCTUREDNAME_DISPLAY_NAME;
    final private      String FIELD2_STRUCTUREDNAME_GIVEN_NAME;
    final private      String FIELD2_STRUCTUREDNAME_FAMILY_NAME;
    final private      String FIELD2_STRUCTUREDNAME_PREFIX_NAME;
    final private      String FIELD2_STRUCTUREDNAME_MIDDLE_NAME;
    final private      String FIELD2_STRUCTUREDNAME_SUFFIX_NAME;
    final private      String FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME;
    final private      String FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME;
    final private      String FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME;
    final private      int    FIELD2_STRUCTUREDNAME_DISPLAY_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_GIVEN_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_FAMILY_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_PREFIX_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_MIDDLE_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_SUFFIX_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME_COL;
    final private      int    FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME_COL;
	
    final private      String FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS;
    final private      String FIELD2_STRUCTUREDPOSTAL_TYPE;
    final private      String FIELD2_STRUCTUREDPOSTAL_LABEL;
    final private      String FIELD2_STRUCTUREDPOSTAL_STREET;
    final private      String FIELD2_STRUCTUREDPOSTAL_POBOX;
    final private      String FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD;
    final private      String FIELD2_STRUCTUREDPOSTAL_CITY;
    final private      String FIELD2_STRUCTUREDPOSTAL_REGION;
    final private      String FIELD2_STRUCTUREDPOSTAL_POSTCODE;
    final private      String FIELD2_STRUCTUREDPOSTAL_COUNTRY;
    final private      int    FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_TYPE_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_LABEL_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_STREET_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_POBOX_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_CITY_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_REGION_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_POSTCODE_COL;
    final private      int    FIELD2_STRUCTUREDPOSTAL_COUNTRY_COL;
    
    final private      String FIELD2_WEBSITE_URL;
    final private      String FIELD2_WEBSITE_TYPE;
    final private      String FIELD2_WEBSITE_LABEL;
    final private      int    FIELD2_WEBSITE_URL_COL;
    final private      int    FIELD2_WEBSITE_TYPE_COL;
    final private      int    FIELD2_WEBSITE_LABEL_COL;
	
	final private      String FIELD2_MIMETYPE;
	final private      int    FIELD2_MIMETYPE_COL;
	final private      int    FIELD2_RAWCONTACTID_COL;
	final private      int    FIELD2_CONTACTID_COL;
	final private      String FIELD2_RAWCONTACTID;
	
	final private      String FIELD2_EVENT_DATE;
	final private      String FIELD2_EVENT_TYPE;
	final private      int    FIELD2_EVENT_DATE_COL;
	final private      int    FIELD2_EVENT_TYPE_COL;
	
	final private      String FIELD2_RAW_CONTACT_ID1;
	final private      String FIELD2_RAW_CONTACT_ID2;
	
	final private      String FIELD2_TYPE;
	final private      int    FIELD2_DIRECTCONNECT_NUMBER_COL;
	
	private              ClxSimpleDateFormat  m_dtFmtEvent;
	private              ClxSimpleDateFormat  m_dtFmtEventAlt;
	
    private int KIND_EMAIL;
    private int KIND_IM;
    private int KIND_ORGANIZATION;
    private int KIND_PHONE;
    private int KIND_POSTAL;
	
    private String MIMETYPE_EMAIL;
    private String MIMETYPE_GROUPMEMBERSHIP;
	
    private      String MIMETYPE_NAME2;
    private      String MIMETYPE_PHONE2;
    private      String MIMETYPE_EMAIL2;
    private      String MIMETYPE_GROUPMEMBERSHIP2;
    private      String MIMETYPE_POSTALADDRESS2;
    private      String MIMETYPE_ORGANIZATION2;
    private      String MIMETYPE_NOTE2;
    private      String MIMETYPE_IM2;
    private      String MIMETYPE_WEBSITE2;
    private      String MIMETYPE_NICKNAME2;
	private      String MIMETYPE_PHOTO2;
	private      String MIMETYPE_EVENT;
	private      String MIMETYPE_HTC_EVENT;
	private      String MIMETYPE_DISPATCH;

    /**
     * These are the generic data columns shared by the data kinds: data1 holds the value, data2
     * the type number and data3 the label used with the custom type.
     */
    private static final String LABEL    = "data3"; // Type label
    private static final String DATA     = "data1";
    private static final String TYPE     = "data2";
	
	/**
	 * These equal the platform's Event type values: anniversary 1, other 2, birthday 3.
	 */
	private static final int DATETYPE_ANNIVERSARY = 1;
	private static final int DATETYPE_OTHER       = 2;
	private static final int DATETYPE_BIRTHDAY    = 3;
	
    /**
     * These equal the platform's RawContacts aggregation mode values (0 to 3). Keep them in step,
     * because a raw number means nothing else to the provider.
     */
    private static final int    AGGREGATION_MODE_DEFAULT    = 0;
    private static final int    AGGREGATION_MODE_IMMEDIATE  = 1;
    private static final int    AGGREGATION_MODE_SUSPENDED  = 2;
	private static final int    AGGREGATION_MODE_DISABLED   = 3;
	
	/**
	 * This is the platform's default nickname type.
	 */
	private static final int    TYPE_DEFAULT_NICKNAME       = 1;
    
	/**
	 * These equal the platform's AggregationExceptions type values: 0 lets the provider decide, 1
	 * joins two raw contacts, 2 keeps them apart.
	 */
	private static final int    TYPE_KEEP_AUTOMATIC         = 0;
	private static final int    TYPE_KEEP_TOGETHER          = 1;
	private static final int    TYPE_KEEP_SEPARATE          = 2;
	    
    public boolean   SYNCRESULT_RESULT;
    public boolean   SYNCRESULT_PURGED;
    public int       SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
    public int       SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
    public int       SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
    public int       SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
    public int       SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
    public int       SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
    public int       SYNCRESULT_CONTACTS_READ_FROM_DEVICE;
    public int       SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE;
    public int       SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
    public int       SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
    public int       SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
    public int       SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
    public int       SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
    public int       SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;
    public boolean   SYNCRESULT_NO_CATEGORIES_SYNCABLE;

    private boolean   m_bInitialized;
    
    public  boolean   m_bSyncRecordsNotInCLDB;
    
	private boolean   m_bSyncAllCategories;
    
	private long      m_lTotalReadTime;
	private long      m_lTotalWriteTime;
	
	private ArrayList<String>            m_arrayTimeUsed;

	private boolean m_bSyncPrivate;
    /**
     * Each inner array is indexed by ACCOUNTENTRY_TYPE and ACCOUNTENTRY_NAME. An account is
     * identified only by the name and type together.
     */
    private String[][] m_sAccountEntries; // This will contain the filtered Account Entries which are accounts that we can sync to and not all accounts on the phone
    private String[] m_sDefaultAccount; // This is the discovered default account to use
    private String   m_sMotorolaAccountName;
    private String   m_sMotorolaAccountType;
    
	private boolean     m_bSyncGroupToCategory;
	/**
	 * Unlike the Hashtables above, HashMap accepts a null key or value.
	 */
	private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup; // used to hold information about the contact groups GroupName => [id, data1, data2, data3...n]
	private String      m_sDefaultCategory; // If there is no category, use this
	protected     boolean   m_bUseDedupeConsecutiveLogic;
	protected     long      m_lLastDedupeId; // Used to remember the last deduplicate id that matched
	protected     int       m_iDedupeConsecutiveMatches;
	protected     boolean   m_bUsingCategoryAccounts;
	protected     String    m_sDJOGroupName;

    /**
     * Links a queued provider operation to the CL record and Android contact it affects, so its
     * result can be matched back to both ids.
     */
    protected class OperationInfo
    {
    	public long ID_CL = 0;
    	public long ID_Android = 0;
    	/**
    	 * This stays -1 until the entry is tied to a position in the batch.
    	 */
    	public int Index = -1;
    }

    /**
     * A picture waiting to be saved, with the CL record id, the Android contact id and the file it
     * belongs to.
     */
    protected class PictureFile
    {
    	public long ID_CL = 0;
    	public long ID_Android = 0;
    	public String File = null;
    }
    
}
