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
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import android.database.Cursor;
import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.database.ClxContacts;
import android.content.ContentValues;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import java.util.Date;
import android.media.Ringtone;
import android.media.RingtoneManager;
import java.util.Calendar;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.MediaScan;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.sync.ContactsSync.ClxAccount;
import com.zaldanix.clusbsync.sync.ContactsSync.ContactGroup;
import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderResult;
import com.zaldanix.clusbsync.activities.BaseActivity;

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
    private final String FIELD2_EMAIL_DATA =  "data1";
    private final String FIELD2_EMAIL_TYPE = "data2";
    private final String FIELD2_EMAIL_LABEL = "data3";
    private final int FIELD2_EMAIL_DATA_COL = 0;
    private final int FIELD2_EMAIL_TYPE_COL = 1;
    private final int FIELD2_EMAIL_LABEL_COL = 2;
	
    private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID =  "data1";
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
	
    private final String FIELD2_TYPE = "type";
	final private      int    FIELD2_DIRECTCONNECT_NUMBER_COL;
	
	private ClxSimpleDateFormat m_dtFmtEvent = null;
	private ClxSimpleDateFormat m_dtFmtEventAlt = null;
	
    private int KIND_EMAIL;
    private int KIND_IM;
    private int KIND_ORGANIZATION;
    private int KIND_PHONE;
    private int KIND_POSTAL;
	
    private String MIMETYPE_EMAIL;
    private String MIMETYPE_GROUPMEMBERSHIP;
	
    private String                  						MIMETYPE_NAME2              				= null;
    private String                  						MIMETYPE_PHONE2             				= null;
    private String                  						MIMETYPE_EMAIL2             				= null;
    private String                  						MIMETYPE_GROUPMEMBERSHIP2   				= null;
    private String                  						MIMETYPE_POSTALADDRESS2     				= null;
    private String                  						MIMETYPE_ORGANIZATION2      				= null;
    private String                  						MIMETYPE_NOTE2              				= null;
    private String                  						MIMETYPE_IM2                				= null;
    private String                  						MIMETYPE_WEBSITE2           				= null;
    private String                  						MIMETYPE_NICKNAME2          				= null;
    private String                  						MIMETYPE_PHOTO2          					= null;
    private String                  						MIMETYPE_EVENT								= null;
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
	    
    public boolean                    SYNCRESULT_RESULT                   = false;
    public boolean                    SYNCRESULT_PURGED                   = false;
    public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE          = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE        = 0;
    public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE        = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE   = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE 		= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE 			= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE 	= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE 	= 0;
    public boolean                    SYNCRESULT_NO_CATEGORIES_SYNCABLE   = false;

    private boolean   m_bInitialized;
    
    public  boolean   m_bSyncRecordsNotInCLDB;
    
	private boolean   m_bSyncAllCategories;
    
	private long m_lTotalReadTime  = 0;
	private long m_lTotalWriteTime = 0;
	
	private ArrayList<String>            m_arrayTimeUsed;

	private boolean m_bSyncPrivate;
    /**
     * Each inner array is indexed by ACCOUNTENTRY_TYPE and ACCOUNTENTRY_NAME. An account is
     * identified only by the name and type together.
     */
	private String[][] m_sAccountEntries = null; 		// Two dimensional array in the form of {AccountType, AccountName} used for accounts to pull over while in one-way from native to clusb
    private String[] m_sDefaultAccount; // This is the discovered default account to use
    private String   m_sMotorolaAccountName;
    private String   m_sMotorolaAccountType;
    
	private boolean     m_bSyncGroupToCategory;
	/**
	 * Unlike the Hashtables above, HashMap accepts a null key or value.
	 */
    private HashMap<String, ContactsSync.ContactGroup>  m_hashGroupNameToContactGroup = null;
	private String m_sDefaultCategory = null;
	protected boolean m_bUseDedupeConsecutiveLogic = false;
	protected long m_lLastDedupeId = 0L;
	protected int m_iDedupeConsecutiveMatches = 0;
    protected boolean       m_bUsingCategoryAccounts = false;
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

    /**
     * Fills every column name, URI, projection and selection for the ContactsContract provider and
     * resets the per-sync state. Order matters: the FIELD2_ and MIMETYPE constants must be
     * assigned before the arrays and selection strings below, because those copy the current
     * values and would otherwise hold null or the text "null".
     */
    public ContactsSync20(Context context, Handler handler) {
        FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL = 0;

        //******************************
        //* SDK 2.0 ContactsContract data for IM
        //******************************
        FIELD2_IM_DATA = "data1";
        FIELD2_IM_TYPE = "data2";
        FIELD2_IM_LABEL = "data3";
        FIELD2_IM_PROTOCOL = "data5";
        FIELD2_IM_CUSTOM_PROTOCOL = "data6";
        FIELD2_IM_DATA_COL = 0;
        FIELD2_IM_TYPE_COL = 1;
        FIELD2_IM_LABEL_COL = 2;
        FIELD2_IM_PROTOCOL_COL = 4;
        FIELD2_IM_CUSTOM_PROTOCOL_COL = 5;

        //******************************
        //* SDK 2.0 ContactsContract data for NICKNAME
        //******************************
        FIELD2_NICKNAME_NAME = "data1";
        FIELD2_NICKNAME_TYPE = "data2";
        FIELD2_NICKNAME_LABEL = "data3";
        FIELD2_NICKNAME_NAME_COL = 0;
        FIELD2_NICKNAME_TYPE_COL = 1;
        FIELD2_NICKNAME_LABEL_COL = 2;

        //******************************
        //* SDK 2.0 ContactsContract data for NOTE
        //******************************
        FIELD2_NOTE_NOTE = "data1";
        FIELD2_NOTE_NOTE_COL = 0;

        //******************************
        //* SDK 2.0 ContactsContract data for ORGANIZATION
        //******************************
        FIELD2_ORGANIZATION_COMPANY = "data1";
        FIELD2_ORGANIZATION_TYPE = "data2";
        FIELD2_ORGANIZATION_LABEL = "data3";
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

        //******************************
        //* SDK 2.0 ContactsContract data for PHONE
        //******************************
        FIELD2_PHONE_NUMBER = "data1";
        FIELD2_PHONE_TYPE = "data2";
        FIELD2_PHONE_LABEL = "data3";
        FIELD2_PHONE_NUMBER_COL = 0;
        FIELD2_PHONE_TYPE_COL = 1;
        FIELD2_PHONE_LABEL_COL = 2;

        //******************************
        //* SDK 2.0 ContactsContract data for PHOTO
        //******************************
        FIELD2_PHOTO_PHOTO = "data15";
        FIELD2_PHOTO_PHOTO_COL = 10;

        //******************************
        //* SDK 2.0 ContactsContract data for RELATIONS
        //******************************
        FIELD2_RELATION_NAME = "data1";
        FIELD2_RELATION_TYPE = "data2";
        FIELD2_RELATION_LABEL = "data3";
        FIELD2_RELATION_NAME_COL = 0;
        FIELD2_RELATION_TYPE_COL = 1;
        FIELD2_RELATION_LABEL_COL = 2;

        //******************************
        //* SDK 2.0 ContactsContract data for STRUCTURED NAME
        //******************************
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

        //******************************
        //* SDK 2.0 ContactsContract data for STRUCTURED POSTAL
        //******************************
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

        //******************************
        //* SDK 2.0 ContactsContract data for WEB SITE
        //******************************
        FIELD2_WEBSITE_URL = "data1";
        FIELD2_WEBSITE_TYPE = "data2";
        FIELD2_WEBSITE_LABEL = "data3";
        FIELD2_WEBSITE_URL_COL = 0;
        FIELD2_WEBSITE_TYPE_COL = 1;
        FIELD2_WEBSITE_LABEL_COL = 2;

        //******************************
        //* SDK 2.0 ContactsContract generic data fields
        //******************************
        FIELD2_MIMETYPE = "mimetype";
        FIELD2_MIMETYPE_COL = 11;
        FIELD2_RAWCONTACTID_COL = 13;
        FIELD2_CONTACTID_COL = 14;
        FIELD2_RAWCONTACTID = "raw_contact_id";

        //******************************
        //* SDK 2.0 ContactsContract data for event
        //******************************
        FIELD2_EVENT_DATE = "data1";
        FIELD2_EVENT_TYPE = "data2";
        FIELD2_EVENT_DATE_COL = 0;
        FIELD2_EVENT_TYPE_COL = 1;

        //******************************
        //* SDK 2.0 AggregationExceptions
        //******************************
        FIELD2_RAW_CONTACT_ID1 = "raw_contact_id1";
        FIELD2_RAW_CONTACT_ID2 = "raw_contact_id2";

        //******************************
        //* SDK 2.0 ContactsContract data for direct connect data
        //******************************
        FIELD2_DIRECTCONNECT_NUMBER_COL = 0;

        // Event dates take this form, e.g. "1980-03-15".
        m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");
        // This fallback is for events stored without a year, e.g. "--03-15" for the 15th of March.
        m_dtFmtEventAlt = new ClxSimpleDateFormat("--MM-dd");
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

        // Sync result counters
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
        // Private records are synced unless a caller turns this off.
        m_bSyncPrivate = true;
        m_sAccountEntries = null;
        m_sDefaultAccount = null;
        m_sMotorolaAccountName = null;
        m_sMotorolaAccountType = null;
        m_bSyncGroupToCategory = false;
        m_hashGroupNameToContactGroup = null;
        m_sDefaultCategory = null;
        // Dedupe tracking starts empty: no last id and no run of consecutive matches.
        m_bUseDedupeConsecutiveLogic = false;
        m_lLastDedupeId = 0L;
        m_iDedupeConsecutiveMatches = 0;
        m_bUsingCategoryAccounts = false;
        m_sDJOGroupName = null;

        mContext = context;
        // The context must be non-null; the resolver is taken once here and kept for the life of
        // this object.
        mContent = context.getContentResolver();
        mHandler = handler;
        
        // Both storage paths are read once at construction, so a later change of storage location
        // needs a new instance.
        m_sDataFolder = App.getStorageLocationDb(context);
        m_sPictureFolder = App.getStorageLocationPictures(context);
        
        // The group title is derived from the app name resource; if that were "Sync", the group
        // would be "Sync Group".
        m_sDJOGroupName = context.getString(R.string.app_name) + " Group";
        
        // Android 2.0+ URI's
        CONTACT_URI = RawContacts.CONTENT_URI;
        CONTACT_NAME_URI = RawContacts.CONTENT_URI;
        CONTACT_EMAIL_URI = Email.CONTENT_URI;
        CONTACT_PHONE_URI = Phone.CONTENT_URI;
        // Several kinds share Data.CONTENT_URI. Only the mimetype clause in the matching selection
        // keeps them apart when reading.
        CONTACT_ORGANIZATION_URI = Data.CONTENT_URI;
        CONTACT_GROUP_URI = Groups.CONTENT_URI;
        CONTACT_ADDRESS_URI = StructuredPostal.CONTENT_URI;
        CONTACT_IM_URI = Data.CONTENT_URI;
        CONTACT_NOTES_URI = Data.CONTENT_URI;
        CONTACT_NICKNAME_URI = Data.CONTENT_URI;
        CONTACT_WEBSITE_URI = Data.CONTENT_URI;
        CONTACT_GROUPMEMBERSHIP_URI = Data.CONTENT_URI;
        CONTACT_PHOTO_URI = Data.CONTENT_URI;
        
        // Aggregation exception rows pair two raw contact ids (raw_contact_id1, raw_contact_id2)
        // with a type, deciding whether the provider joins or separates them.
        CONTACT_AGGREGATION_EXCEPTIONS = AggregationExceptions.CONTENT_URI;
        
        CONTACT_UPDATE_URI = RawContacts.CONTENT_URI;
        // All data writes go to the generic data URI. Each inserted row therefore has to carry its
        // own mimetype and raw contact id, since the URI implies no kind.
        CONTACT_UPDATE_NAME_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_EMAIL_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_PHONE_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_ORGANIZATION_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_GROUPMEMBERSHIP_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_GROUP_URI = Groups.CONTENT_URI;
        CONTACT_UPDATE_ADDRESS_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_NOTES_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_IM_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_WEBSITE_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_NICKNAME_URI = Data.CONTENT_URI;
        CONTACT_UPDATE_PHOTO_URI = Data.CONTENT_URI;
        
        CONTACT_UPDATE_AGGREGATION_EXCEPTIONS = AggregationExceptions.CONTENT_URI;
        
        // Version 2.0 of the fields
        FIELDS_NAME = new String[] 
               {
        		   FIELD2_STRUCTUREDNAME_DISPLAY_NAME, 
        		   FIELD2_STRUCTUREDNAME_GIVEN_NAME,
        		   FIELD2_STRUCTUREDNAME_FAMILY_NAME, 
        		   FIELD2_STRUCTUREDNAME_PREFIX_NAME,
        		   FIELD2_STRUCTUREDNAME_MIDDLE_NAME, 
        		   FIELD2_STRUCTUREDNAME_SUFFIX_NAME
               };
        
        FIELDS_EMAIL = new String[] {FIELD2_EMAIL_DATA, FIELD2_EMAIL_TYPE};
        FIELDS_PHONE = new String[] {FIELD2_PHONE_NUMBER, FIELD2_PHONE_TYPE};
        // The title comes first because CONTACT_GROUP_URI_SELECTION looks groups up by title. The
        // account columns tell same-named groups in different accounts apart.
        FIELDS_GROUP = new String[] {Groups.TITLE, Groups._ID, Groups.SYSTEM_ID, Groups.GROUP_VISIBLE, Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME};
        // For group membership rows, data1 holds the row id of the group, not its title.
        FIELDS_GROUPMEMBERSHIP = new String[] { RawContacts.Data.RAW_CONTACT_ID, Data.DATA1 };
        
        FIELDS_ADDRESS = new String[] 
                                    {
                                        FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS, 
                                        FIELD2_STRUCTUREDPOSTAL_TYPE,
                                        FIELD2_STRUCTUREDPOSTAL_LABEL,
                                        FIELD2_STRUCTUREDPOSTAL_STREET,
                                        FIELD2_STRUCTUREDPOSTAL_POBOX,
                                        FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD,
                                        FIELD2_STRUCTUREDPOSTAL_CITY,
                                        FIELD2_STRUCTUREDPOSTAL_REGION,
                                        FIELD2_STRUCTUREDPOSTAL_POSTCODE,
                                        FIELD2_STRUCTUREDPOSTAL_COUNTRY
                                    };
        FIELDS_ORGANIZATION = new String[] 
                                    {
                                        FIELD2_ORGANIZATION_COMPANY, 
                                        FIELD2_ORGANIZATION_TYPE,
                                        FIELD2_ORGANIZATION_LABEL, 
                                        FIELD2_ORGANIZATION_TITLE,
                                        FIELD2_ORGANIZATION_DEPARTMENT,
                                        FIELD2_ORGANIZATION_JOB_DESCRIPTION,
                                        FIELD2_ORGANIZATION_SYMBOL,
                                        FIELD2_ORGANIZATION_PHONETIC_NAME,
                                        FIELD2_ORGANIZATION_OFFICE_LOCATION,
                                        BaseColumns._ID
                                    };
        
        FIELDS_NOTES = new String[] {FIELD2_NOTE_NOTE};
        FIELDS_IM = new String[] 
                    {
                        FIELD2_IM_DATA, 
                        FIELD2_IM_TYPE,
                        FIELD2_IM_LABEL, 
                        FIELD2_IM_PROTOCOL,
                        FIELD2_IM_CUSTOM_PROTOCOL
                    };

        FIELDS_WEBSITE = new String[] {FIELD2_WEBSITE_TYPE, FIELD2_WEBSITE_URL, FIELD2_WEBSITE_LABEL};
        FIELDS_NICKNAME = new String[] {FIELD2_NICKNAME_NAME, FIELD2_NICKNAME_TYPE, FIELD2_NICKNAME_LABEL};
        
        // Only the id is needed to act on rows returned by CONTACT_DELETED_URI_SELECTION.
        FIELDS_DELETED = new String[] {BaseColumns._ID};
        // The raw contact id is fetched with the photo so each picture can be tied back to its
        // owner.
        FIELDS_PHOTO = new String[] {FIELD2_PHOTO_PHOTO, FIELD2_RAWCONTACTID};
        
        // PHOTO_URI is appended as a third column only when isField reports it for the photo URI.
        // Readers must not assume index 2 exists.
        if (isField(CONTACT_PHOTO_URI, ContactsContract.Contacts.PHOTO_URI))
        {
        	FIELDS_PHOTO = new String[] {FIELD2_PHOTO_PHOTO, FIELD2_RAWCONTACTID, ContactsContract.Contacts.PHOTO_URI};
        }
        
        // Groups column constants are reused against raw contacts. This relies on their names
        // ("_id", "deleted", "version", "account_name", "account_type") being the same strings as
        // the RawContacts ones.
        CONTACT_URI_SELECTION = Groups._ID + "=?";
        // Every selection of this form has two placeholders, so callers must pass the same id
        // twice. A row matches on either its raw contact id or its aggregated contact id.
        CONTACT_NAME_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_NAME2 + "'";
        // There is no mimetype clause because Email.CONTENT_URI only returns email rows. The same
        // holds for the phone and address selections with their own URIs.
        CONTACT_EMAIL_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) ";
        CONTACT_PHONE_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) ";
        
        CONTACT_GROUP_URI_SELECTION = Groups.TITLE + "=?";
        // The data URI mixes every kind, so the mimetype literal is the only thing that narrows it
        // to one kind. The value is quoted inline, which works only while the MIMETYPE constants
        // contain no single quote.
        CONTACT_IM_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_IM2 + "'";
        CONTACT_ADDRESS_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) ";
        
        CONTACT_ORGANIZATION_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_ORGANIZATION2 + "'";
        CONTACT_NOTES_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_NOTE2 + "'";
        CONTACT_NICKNAME_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_NICKNAME2 + "'";
        CONTACT_WEBSITE_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_WEBSITE2 + "'";
        
        // This matches rows the provider still keeps with the deleted flag set and has not yet
        // purged.
        CONTACT_DELETED_URI_SELECTION = Groups.DELETED + "='1'";
        
        CONTACT_GROUPMEMBERSHIP_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_GROUPMEMBERSHIP2 + "'";
        CONTACT_PHOTO_URI_SELECTION = "(" + RawContacts.Data.RAW_CONTACT_ID + "=? OR " + Data.CONTACT_ID + "=?) AND " + FIELD2_MIMETYPE + "='" + MIMETYPE_PHOTO2 + "'";
        
        // The deleted flag comes with the id, so a lookup can tell a live row from one only marked
        // for removal.
        CONTACT_URI_FIND_PROJECTION = new String[] {BaseColumns._ID, Groups.DELETED};
        // The provider bumps version whenever a raw contact or its data changes. Comparing it with
        // a stored value detects edits made since the last sync.
        CONTACT_URI_VERSION_PROJECT = new String[] {BaseColumns._ID, Groups.VERSION};
        CONTACT_URI_ACCOUNT_PROJECTION = new String[] {BaseColumns._ID, Groups.DELETED, Groups.VERSION, Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME, ContactsContract.Contacts.DISPLAY_NAME};
        
        // Older providers have no display name column on raw contacts
        if (!isField(CONTACT_URI, ContactsContract.Contacts.DISPLAY_NAME))
        	CONTACT_URI_ACCOUNT_PROJECTION = new String[] {BaseColumns._ID, Groups.DELETED, Groups.VERSION, Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME};
        
        // This is the raw contact id, not the aggregated contact. FIELD_MASTER_CONTACTID below
        // holds the aggregate id.
        FIELD_CONTACTID = RawContacts.Data.RAW_CONTACT_ID;
        FIELD_MIMETYPE = Data.MIMETYPE;
        
        // These are left null under this schema. Anything that builds a query or reads a column
        // from them must check for null first.
        FIELD_PEOPLE_ID = null;
        FIELD_KIND = null;
        FIELD_ROWID = BaseColumns._ID;
        FIELD_VERSION = Groups.VERSION;
        FIELD_DELETED = Groups.DELETED;
        
        FIELD_ACCOUNTNAME = Groups.ACCOUNT_NAME;
        FIELD_ACCOUNTTYPE = Groups.ACCOUNT_TYPE;

        FIELD_SYSTEMID = Groups.SYSTEM_ID;
        
        // The aggregation mode is carried so a sync can control whether the provider merges a
        // written raw contact with others.
        FIELD_AGGREGATION_MODE = RawContacts.AGGREGATION_MODE;
        FIELD_MASTER_CONTACTID = RawContacts.CONTACT_ID;
        FIELD_CUSTOM_RINGTONE = RawContacts.CUSTOM_RINGTONE;
    }
	
	/*************************************************************
	METHOD:	logUri()

	DESCRIPTION:  Log the contents of the specified Uri (include all fields)
		
	PARAMETERS:
		uri - The URI to return information for
	 *************************************************************/
	protected void logUri(Uri uri)
	{
		String sSelection = null;
		String[] sSelectionArgs = null;
		
		if (uri.equals(CONTACT_URI))
		{	
			sSelection = FIELD_DELETED+"=?";
			sSelectionArgs = new String[1];
			sSelectionArgs[0] = "0";
		}
		
		Log.logUri(uri, mContent, sSelection, sSelectionArgs);
	}// logUri()
	
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
		   
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB()
	{
		App.DB.getPrefLong ("syncMode", 0);
		
		return syncToCLDB(0);
	}// syncToCLDB
	
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
	PARAMETERS: 
		ArrayList<AndroidAccount> arrayAccounts_p - Array of account names/types to pull all the contacts from (used in one-way from native to clusb mode, could be null if all records should be synced)
		
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB(ArrayList<AndroidAccount> arrayAccounts_p)
	{
		return syncToCLDB(0, arrayAccounts_p);
	}// syncToCLDB()
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
	PARAMETERS: 
		long lLastTrackCheck_p - Sync mode (0 = scan all records, 1 = only new records)
		
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB(long lLastTrackCheck_p)
	{
		return syncToCLDB(lLastTrackCheck_p, null);
	}// syncToCLDB()
	/**********************************************************
	METHOD: syncToCLDB()
	

	DESCRIPTION: Syncs with the CL database metadata
		
	PARAMETERS: 
		long lLastTrackCheck_p - Sync mode (0 = scan all records, 1 = only new records)
		ArrayList<AndroidAccount> arrayAccounts_p - Array of account names/types to pull all the contacts from (used in one-way from native to clusb mode, could be null if all records should be synced)
		
        Do a complete sync for the start!
	*********************************************************/
	@Override
	public boolean syncToCLDB(long lLastTrackCheck_p, ArrayList<AndroidAccount> arrayAccounts_p)
	{
		// Maps each linked contact id to the first android id synced for it.
		Hashtable<Long, Long> hashMergedRecords = new Hashtable<Long, Long>();
		Cursor cursor = null;
		android.database.Cursor dbCursor = null;
		Runtime runtime = Runtime.getRuntime();
		ArrayList<String> listSelectionArgs = new ArrayList<String>();
		long lStartTime = 0;
		long lElapsed = 0;
		boolean bSuccess = false;
		boolean bInTransaction = false;
		
		Log.d("ContactsSync20", "syncToCLDB()");
		
		try
		{
			loadSettings();
			initializeSync();
			
			if (m_bSyncAndroidToPC)
			{
				m_bRereadDevice = false;
				
				if (arrayAccounts_p != null && arrayAccounts_p.size() > 0)
				{
					// Load the external lists into the internal list
					m_sAccountEntries = new String[arrayAccounts_p.size()][2];
					for (int i=0, iMax=arrayAccounts_p.size(); i<iMax; i++)
					{
						m_sAccountEntries[i][0] = arrayAccounts_p.get(i).m_sAccountType;
						m_sAccountEntries[i][1] = arrayAccounts_p.get(i).m_sAccountName;
						
						Log.d("ContactsSync20", "Syncing using account: "+m_sAccountEntries[i][0]+" ("+m_sAccountEntries[i][1]+")");
					}
					// An explicit account list forces every matching record to be reread, whatever
					// its version.
					m_bRereadDevice = true;
					m_bSyncAndroidToPC = true;
					m_sAccountType = m_sAccountEntries[0][0];
					m_sAccountName = m_sAccountEntries[0][1];
				}
			}// if(m_bSyncAndroidToPC)
			else
			{
				Log.d("ContactsSync20", "syncToCLDB() skipping, set for one way sync");
				// When one-way sync skips android-to-PC, nothing is read from the device and false
				// is returned.
				return false;
			}
			
			m_lTotalWriteTime = 0;
			m_lTotalReadTime = 0;
			Log.d("ContactsSync20", "Free Memory (START): "+runtime.freeMemory());
			
			m_lSyncMode = lLastTrackCheck_p;
			// The parameter is reused here for the last check time, so the sync mode must be
			// copied into m_lSyncMode first.
			lLastTrackCheck_p = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			// A cleared preference overrides mode 1 and forces a full scan that rereads every
			// record.
			if (lLastTrackCheck_p == 0)
			{
				Log.d("ContactsSync20", "Setting reread flag, since lastTrackCheck preference was cleared");
				m_bRereadDevice = true;
				m_lSyncMode = 0;
			}
			
			Log.d("ContactsSync20", "Last check time: "+lLastTrackCheck_p);
			
			if (isNativeSyncToDJOAllowed())
			{
				Hashtable<Long, Long> hashCLVersions = new Hashtable<Long, Long>();
				
				// Get the android ids and versions already stored in the CL database
				lStartTime = System.currentTimeMillis();
				cursor = App.DB.getContactIds(0);
				if (cursor != null && cursor.getCount() > 0)
				{
					boolean bMoreRecords = cursor.moveToFirst();
					while (bMoreRecords && !m_bCancel)
					{
						checkPause();
						// Column 1 holds the android id and column 4 the version, keyed so the
						// android scan below can look up each row.
						long lId = cursor.getLong(1);
						long lVersion = cursor.getLong(4);
						hashCLVersions.put(lId, lVersion);
						bMoreRecords = cursor.moveToNext();
					}// while(bMoreRecords && m_bCancel == false)
				}
				lElapsed = System.currentTimeMillis()-lStartTime;
				Log.d("ContactsSync20", "List of "+hashCLVersions.size()+" CL records created ("+lElapsed+"ms)");
				addTimeUsed("Create list of CL records", lElapsed);
				
				String sSelection = "";
				String[] sSelectionArgs = null;
				if (m_lSyncMode == 0)
				{
					String[] sProjection = {FIELD_ROWID, FIELD_VERSION, FIELD_MASTER_CONTACTID, FIELD_CUSTOM_RINGTONE};
					
					if (m_sAccountEntries != null)
					{
						int iIndex = 0;
						
						listSelectionArgs.clear();
						
						// Worked example for two accounts: "(deleted=?) AND ((type=? AND name=?)
						// OR (type=? AND name=?))" with args {"0", type1, name1, type2, name2}.
						// Each account adds one OR group and two args, in the same order as
						// m_sAccountEntries.
						sSelection = "("+FIELD_DELETED+"=?) AND (";
						listSelectionArgs.add("0");
						for (int i=0, iMax=m_sAccountEntries.length; i<iMax; i++)
						{
							if (iIndex>0)
								sSelection += " OR ";
							
							sSelection += "("+FIELD_ACCOUNTTYPE+"=? AND "+FIELD_ACCOUNTNAME+"=?)";
							
							listSelectionArgs.add(m_sAccountEntries[i][0]);
							listSelectionArgs.add(m_sAccountEntries[i][1]);
							
							iIndex++;
						}// for(i)
						sSelection += ")";
						
						sSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);
					}
					else
					{
						sSelection = FIELD_DELETED+"=?";
						sSelectionArgs = new String[1];
						sSelectionArgs[0] = "0";
					}

					Log.d("ContactsSync20", "Selection: "+sSelection);
					if (sSelectionArgs != null)
					{
						String sLog = null;
						for (String sTemp:sSelectionArgs)
						{
							if (sLog != null)
								sLog += ", "+sTemp;
							else
								sLog = sTemp;
						}
						Log.d("ContactsSync20", "Selection Args: "+sLog);
					}
					
					lStartTime = System.currentTimeMillis();
					dbCursor = mContent.query(CONTACT_URI, sProjection, sSelection, sSelectionArgs, null);
					
					lElapsed = System.currentTimeMillis()-lStartTime;
					addTimeUsed("Retrieve android cursor of ids", lElapsed);
					if (dbCursor != null)
						Log.d("ContactsSync20", "Retrieved android cursor of "+dbCursor.getCount()+" ids ("+lElapsed+"ms)");
					else
						Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
				}// if(m_lSyncMode==0)
				else if (m_lSyncMode == 1)
				{
					m_lHighestContactID = App.DB.getPrefLong("lastContactId", 0);
					
					String[] sProjection = {FIELD_ROWID, FIELD_VERSION, FIELD_MASTER_CONTACTID, FIELD_CUSTOM_RINGTONE};
					
					// Only rows with an id above the last synced contact id are returned, so edits
					// to older contacts and deletions are not seen in this mode.
					sSelection = FIELD_DELETED+"=? AND "+FIELD_ROWID+">?";
					sSelectionArgs = new String[2];
					sSelectionArgs[0] = "0";
					sSelectionArgs[1] = Long.toString(m_lHighestContactID);
					
					lStartTime = System.currentTimeMillis();
					dbCursor = mContent.query(CONTACT_URI, sProjection, sSelection, sSelectionArgs, null);
					lElapsed = System.currentTimeMillis()-lStartTime;
					addTimeUsed("Retrieve android cursor of ids", lElapsed);
					if (dbCursor != null)
						Log.d("ContactsSync20", "Retrieved android cursor of "+dbCursor.getCount()+" ids ("+lElapsed+"ms)");
					else
						Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
				}// if(m_lSyncMode==1)
				
				// The android-to-CL id map is rebuilt on every sync so ringtone and link lookups
				// use current data.
				m_hashAndroidIdToCLId = null;
				buildAndroidIdToCLIdMap();
				
				HashMap<Long, String> hashRingtones = ContactsSync.getRingtoneMap();
				
				long lRecordCount = dbCursor.getCount();
				runtime.gc();
				lStartTime = System.currentTimeMillis();
				
				long lCLId = 0;
				long lAndroidVersion = 0;
				long lAndroidId = 0;
				long lLinkedId = 0;
				long lCLVersion = 0;
				boolean bSyncRecord = false;
				
				int iBatch = 0;
				int iIndex = 0;
				
				int iRecordCount = dbCursor.getCount();
				
				bSuccess = dbCursor.moveToFirst();
				
				App.DB.beginTransaction("syncToCLDB()");
				bInTransaction = true;
				
				String sRingtone = null;
				String sRingtoneCL = null;
				while (bSuccess)
				{
					if (m_bCancel)
						break;
					checkPause();
	
					iIndex++;
					updateSyncCallback(ContactsSync.SyncCallback.STAGE_HH_TO_PC, iIndex, iRecordCount);
					
					// Commit the transaction after every batch of synced records
					if ((iBatch%m_iBatchSizeToDJODB) == 0 && iBatch > 0)
					{
						Log.d("ContactsSync20", "Committing transaction");
						App.DB.endTransaction();
						App.DB.beginTransaction("syncToCLDB()");
						Log.d("ContactsSync20", "Free Memory: "+runtime.freeMemory());
					}
					
					// The column indexes follow sProjection: 0 row id, 1 version, 2 linked contact
					// id, 3 ringtone.
					lAndroidId = dbCursor.getLong(0);
					lLinkedId = dbCursor.getLong(2);
					sRingtone = dbCursor.getString(3);
					
					Long longCLVersion = hashCLVersions.get(lAndroidId);
					if (longCLVersion != null)
						lCLVersion = longCLVersion.longValue();
					else
						lCLVersion = 0;
					
					if (m_lSyncMode == 0)
					{
						// Only sync if the versions don't match
						lAndroidVersion = dbCursor.getLong(1);
						// A CL version of 0 means the android id is not yet in the CL database, so
						// the record is always synced.
						if (lCLVersion == 0 || lAndroidVersion != lCLVersion || m_bRereadDevice)
							bSyncRecord = true;
						else
							bSyncRecord = false;
						
						// If we aren't syncing, then lets see if we need to now
						if (!bSyncRecord)
						{
							// A ringtone change does not alter the contact version, so records
							// with matching versions are still synced when their ringtone differs
							// from the one stored for the linked CL record.
							if (m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.containsKey(lAndroidId))
							{
								// Check to see if the ringtone needs to be synced
								sRingtoneCL = hashRingtones.get(m_hashAndroidIdToCLId.get(lAndroidId));
								if (!Utility.isStringSame(sRingtone, sRingtoneCL, true, true))
									bSyncRecord = true;
							}
						}
						
						// Per-record version logging is limited to small result sets (fewer than
						// 10 rows).
						if (lRecordCount < 10)
							Log.d("ContactsSync20", "AndroidVersion: "+lAndroidVersion+", CLVersion: "+lCLVersion+", ID: "+lAndroidId);
					}// if(m_lSyncMode==0)
					
					// In mode 1 every returned row is new, so each one is synced without a version
					// comparison.
					if (m_lSyncMode == 1)
						bSyncRecord = true;
					
					// Look up the DJO id linked to this android id
					if (m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.get(lAndroidId) != null)
						lCLId = m_hashAndroidIdToCLId.get(lAndroidId);
					else
						lCLId = 0;
					
					if (lCLId != 0)
					{
						if (m_arraySyncAutoIds != null && !m_arraySyncAutoIds.contains(lCLId))
						{
							Log.d("ContactsSync20", "Skipping record since not in list of records passed in for sync");
							bSyncRecord = false;
						}
					}
					
					// Prevent duplicate syncing of records that share the same linked contact
					if (USE_MERGED_RECORDS)
					{
						// The first raw contact seen for each linked id is kept and later ones are
						// skipped. The query has no sort order, so which raw contact wins depends
						// on the order the provider returns.
						if (hashMergedRecords.get(lLinkedId) == null)
							hashMergedRecords.put(lLinkedId, lAndroidId);
						else
						{
							Log.d("ContactsSync20", "Skipping record since merged record and linked record has already synced");
							bSyncRecord = false;
						}
					}// if(USE_MERGED_RECORDS)
	
					if (bSyncRecord)
					{
						// When merging is off, the linked id is passed as 0.
						if (!USE_MERGED_RECORDS)
							lLinkedId = 0;
						
						// Each android id is written at most once per session, even if it is
						// reached again.
						if (m_hashSyncedRecords.get(lAndroidId) == null)
						{
							iBatch++;
							
							if (syncRecordToCLDB2(lAndroidId, lAndroidVersion, lLinkedId, sRingtone))
								SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;									
							else
								SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
						}
						
					}// if(bSyncRecord)
					
					bSuccess = dbCursor.moveToNext();	
					// The highest id is tracked over every row, including skipped ones. It is
					// saved only when the scan was not cancelled.
					if (lAndroidId > m_lHighestContactID)
						m_lHighestContactID = lAndroidId;
				}// while(bSuccess)
				
				App.DB.endTransaction();
				bInTransaction = false;
				
				addTimeUsed("Scan and sync changes phase", System.currentTimeMillis()-lStartTime);
					
				// Now we need to check for deletions
				if (!m_bCancel)
				{
					// Deletions are only checked on a full scan without reread, since mode 1 only
					// sees ids above the last synced one.
					if (m_lSyncMode == 0 && m_bRereadDevice == false)
					{
						// With no native records, deletion checking is skipped so an empty query
						// result cannot remove every CL record.
						if (lRecordCount>0)
							syncDeleteAndroidRecords();
						else
							Log.d("ContactsSync20", "Ignoring deleted records, since native had 0 records at start of sync");
					}
					
					App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
				}
			}// if(isNativeSyncToDJOAllowed())
			else
			{
				Log.d("ContactsSync20", "Syncing to just the DJO account, skipping syncToCLDB(), since edits not allowed on device");
				// When native edits are not allowed, the device is not scanned and the sync counts
				// as successful.
				return true;
			}
		}// try
		catch(Exception e)
		{
			Log.e("ContactsSync20", "syncToCLDB()", e);
			// Any exception cancels the sync, so the deletion pass and the lastContactId save are
			// not reached.
			m_bCancel = true;
			bSuccess = false;
			if (bInTransaction)
				App.DB.endTransaction();
		}// catch
	
		if (cursor != null)
			cursor.close();
		cursor = null;
		
		if (dbCursor != null)
			dbCursor.close();
		dbCursor = null;
		
		// The result is true whenever the sync was not cancelled, and only falls back to bSuccess
		// after a cancel or an exception.
		boolean bSucess = m_bCancel==false ? true : bSuccess;
		
		Log.d("ContactsSync20", "Sync Summary: "+SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE+" added, "+SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE+" updated, "+SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE+" deleted");
		if (SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 ||
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0)
			Log.d("ContactsSync20", "Failures: "+SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE+" adds failed, "+SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE+" updates failed, "+SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE+" deletes failed");
		
		Log.d("ContactsSync20", "Free Memory (END): "+runtime.freeMemory());
		
		return bSucess;
	}// syncToCLDB

    @Override
    public boolean syncToAndroidDB() 
    {
        // Used for memory stats and garbage collection
        Runtime rt = Runtime.getRuntime();

        Hashtable<Long, Boolean> syncedContacts = new Hashtable<Long, Boolean>();
        
        Log.d("ContactsSync20", "syncToAndroidDB()");
        
        // Load any setup/options we need
        loadSettings();
        
        // Perform any needed setup/initialization
        initializeSync();

        // If this is not a two way sync then skip processing
        if(!m_bSyncPCToAndroid)
        {
            Log.d("ContactsSync20", "syncToAndroidDB() skipping, set for one way sync");
            // Returning here happens before any pref is read or written, so a one-way sync leaves
            // every sync marker untouched.
            return false;
        } // If we are not syncing to android then don't even bother
        
        Cursor cursorContacts = null;
        long lContactAndroidId = 0;
        long lContactPCId = 0;
        long lContactModDate = 0;
        long lContactDeleted = 0;
        long lLastModDate = 0;
        long lLatestModDate = 0;
        String sPurge = null;
        long lContactLastModToAndroid = 0;
        boolean bPurging = false;     
        String sAccount = null;
        
        int i = 0;
        // The timing totals start from zero on every run that gets past the one-way check.
        m_lTotalWriteTime = 0;
        m_lTotalReadTime = 0;

        Log.d("ContactsSync20", "Free Memory (START): " + rt.freeMemory());

        // Read the last PC sync time from the DB (the value is not used here)
        App.DB.getPrefLong("lastSync_PcTime", 0);
        
        // Get the pre-processed last PC sync time from the DB.  This is used to OVERRIDE the PC as the last sync time, so
        // contacts that have not changed can be forced over to the android device.
        lLastModDate = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);

        // Check to see if there are any contacts that need to be purged,
        // if so treat this like a first sync.
        sPurge              = App.DB.getPrefStr("purge", null);
        App.DB.getPrefStr("excludedCategoriesA", null);
        
        // Get the last time this addon was synced to android
        long lLastSyncToAndroid = App.DB.getPrefLong("lastSyncToAndroid", 0);
        

        // A purge is requested by an 'A' or 'a' anywhere in the pref. If purgeContacts fails, the
        // method returns false before any marker or the purge flag is changed, so the purge is
        // attempted again next run.
        if(sPurge != null && (sPurge.contains("A") || sPurge.contains("a")))
        {
            // To remove possibly inconsistent data we will purge all contacts and force a total resync
            if(purgeContacts() == true)
                SYNCRESULT_PURGED = true;
            else
                return(false);

            // bPurging makes the final step store lastContactId, which only a full resync does.
            bPurging = true;

            // Start at time 0 so this will be treated as a first sync
            lLastModDate = 0;

            // The resync flag was set so set the sync time to the beginning of time
            lLastSyncToAndroid = 0;
        } // IF we are at a point that we need all android records to be pushed again
        
        // Get the total number of records in the android contacts DB
        long lAndroidCount = getAndroidCount();
        Log.d("ContactsSync20", "Records in native: " + lAndroidCount);
        // An empty native store forces a full pass even without a purge flag. Both markers drop to
        // 0, so every non-deleted record passes the filter below.
        if(lAndroidCount == 0)
        {
            Log.d("ContactsSync20", "No records detected in native, performing reread of DJO");
            lLastSyncToAndroid = 0;
            lLastModDate = 0;
        } // IF no records were detected in the DB we will do a full resync
        
        // Perform garbage collection
        rt.gc();        
        cursorContacts = App.DB.getContactIds(lLastModDate, lLastSyncToAndroid, "_id ASC", m_bSyncPrivate);
        Log.d("ContactsSync20", "Retrieving contacts since " + lLastModDate + " (LastSyncToAndroid = " + lLastSyncToAndroid + ")");
        
        // Progress counters
        int iTotalToSync = 0;
        int iCurrentSync = 0;
        // A null or empty cursor only skips this loop. The forced id list and the deletion pass
        // still run.
        if(cursorContacts != null && cursorContacts.getCount() > 0)
        {
            iTotalToSync = cursorContacts.getCount();
            Log.d("ContactsSync20", "Found " + iTotalToSync + " contacts");
            boolean bContinue = cursorContacts.moveToFirst(); 
            while(bContinue && !m_bCancel)
            {
                if(App.DB == null)
                {
                    Log.d("ContactsSync20", "DB null, stopping sync");
                    break;
                } // IF the DB has gone away then stop processing
                
                // Check to see if the syncing has been paused
                checkPause();
                
                iCurrentSync++;
                updateSyncCallback(ContactsSync.SyncCallback.STAGE_PC_TO_HH, iCurrentSync, iTotalToSync);

                // Logs on the 25th, 50th, 75th contact and so on.
                if(iCurrentSync % 25 == 0)
                {
                    // Print the free memory upon every 25 contacts
                    Log.d("ContactsSync20", "Free Memory: " + rt.freeMemory());
                } // IF we are at the 25th contact so print stats
                
                // Default any values we are going to read from the contact
                lContactPCId = 0;
                
                // Read the device id of the contact (zero if it is not on the device yet)
                String sContactId = cursorContacts.getString(1);
                // An empty or unparsable id leaves lContactPCId at 0, so the record is treated as
                // not yet on the device and counted as an add.
                if(sContactId != null && !sContactId.equals(""))
                {
                    try
                    {lContactPCId = Long.parseLong(sContactId);}
                    catch(NumberFormatException ne)
                    {Log.e("ContactsSync20", "Invalid contact id for edit: " + sContactId, ne);}
                }  // IF we could read the contact's device id
                
                // Remember the local id of this contact
                lContactAndroidId = cursorContacts.getLong(0);
                
                // Remember when this contact was last modified
                lContactModDate = cursorContacts.getLong(3);
                
                // Remember if this contact was deleted
                lContactDeleted = cursorContacts.getLong(2);
                
                cursorContacts.getLong(8);
                
                // Remember the latest record mod date
                lContactLastModToAndroid = cursorContacts.getLong(9);
                
                // Track the latest mod date of all records read
                if(lContactModDate > lLatestModDate)
                    lLatestModDate = lContactModDate;
                    
                // Remember the contact's category from CL
                sAccount = cursorContacts.getString(6);

                // If the account data field is not there then try and grab the data from the older field
                if(sAccount == null || sAccount.length() == 0)
                    sAccount = cursorContacts.getString(5);            
                
                // A record is sent if it is not deleted and any of these hold: it changed after
                // lLastModDate, it has no device id, this is a full pass (lLastModDate 0), or its
                // to-Android stamp is newer than a nonzero last sync to Android. Example: with
                // lLastModDate 1000 and lLastSyncToAndroid 0, a record with mod date 900 and
                // device id 42 is skipped, while mod date 1200 is sent.
                if(
                    (
                      lContactModDate                > lLastModDate
                      || lContactPCId                       == 0
                      || lLastModDate == 0
                      || (lContactLastModToAndroid > lLastSyncToAndroid && lLastSyncToAndroid > 0)
                    ) && lContactDeleted == 0
                  )  
                {    
                    // Check to see if this contact should be synced
                    if(isCategorySyncable(sAccount))
                    {
                        // Use the account that matches the contact's category
                        if(m_bSyncUsingCategories)
                            m_sAccountName = getAccount(sAccount);

                        if(syncRecordToAndroidDB(lContactAndroidId, lContactPCId) == true)
                        {
                            // Add versus update depends only on whether the device id was 0 before
                            // the call.
                            if(lContactPCId == 0)
                                SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                            else
                                SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                        }
                        else
                        {
                            if(lContactPCId == 0)
                                SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                            else
                                SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                        } // If we could not sync the data
                        
                        // Ids are recorded whether the sync succeeded or failed, so the forced
                        // list below never retries them in this run. Records skipped by category
                        // are not recorded.
                        syncedContacts.put(lContactAndroidId, true);
                    } // IF the contact category is not excluded.
                    else
                    {
                        // Record is in category that is not supposed to be synced
                        Log.d("ContactsSync20", "Record is in category not enabled for sync, ignoring");
                    } // IF the category of this record should not be sync'd
                } // IF we have a record pending
                else if(lContactDeleted != 0)
                    Log.d("ContactsSync20", "Record flagged as deleted, ignoring");                    
                else
                    Log.d("ContactsSync20", "Record not modified, not sending");
                
                bContinue = cursorContacts.moveToNext(); 
            } // While there are more records to process
        } // IF we read some records
        else
            Log.d("ContactsSync20", "Found 0 contacts");

        // If we were passed in a list of ids to be sync'd then process them
        if(m_arraySyncAutoIds != null)
        {
            // iTotalToSync and the progress callback are reused for this second phase. Progress
            // here starts at 0, so for 3 ids the callback reports 0, 1 and 2 of 3.
            iTotalToSync = m_arraySyncAutoIds.size();
             
            Log.d("ContactsSync20", "syncToAndroidDB() processing passed in id list: " + iTotalToSync + " records");
            
            for(i = 0; i < iTotalToSync; i++)
            {
                updateSyncCallback(ContactsSync.SyncCallback.STAGE_PC_TO_HH, i, iTotalToSync);                
                 
                // Check to see if the syncing has been paused
                checkPause();

                // Get the id and make sure it has not already been synced
                long lSyncId = m_arraySyncAutoIds.get(i);
                // Forced ids bypass the modification-date filter and the category check. Only ids
                // already handled by the first loop are skipped.
                if(!syncedContacts.containsKey(lSyncId))
                {
                    // Process the record
                    lContactAndroidId = App.DB.getContactAndroidId(lSyncId);
                    if(syncRecordToAndroidDB(lSyncId, lContactAndroidId) == true)
                    {
                        if(lContactAndroidId == 0)
                            SYNCRESULT_CONTACTS_ADDED_TO_DEVICE++;
                        else
                            SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE++;
                    }
                    else
                    {
                        if(lContactAndroidId == 0)
                            SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE++;
                        else
                            SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE++;
                    } // If we could not sync the data
                } // IF we have not synced this id yet
            }            
        } // We were passed a list of ids to force a sync on
       

        // We have synced all the records that have been modified, now process the records
        // flagged for deletion.
        if(cursorContacts != null)
            cursorContacts.close();        
        cursorContacts = null;
        
        // After a cancel, the deletion pass and the purge of deleted rows are skipped. Because the
        // markers below are not advanced either, the next run covers the same range again.
        if(m_bCancel == false)
        {
            cursorContacts = App.DB.getContactDeletedIds();
            if(cursorContacts != null && cursorContacts.getCount() > 0)
            {
                // If we are not performing a first sync then process the deleted records
                if(lLastModDate > 0)
                {
                    ArrayList<Long> arrayDeletedIds = new ArrayList<Long>();
                    boolean bContinue = cursorContacts.moveToFirst(); 
                    while(bContinue && !m_bCancel)
                    {
                        // Check to see if the syncing has been paused
                        checkPause();

                        // Read the device id for deleting
                        String sContactId = cursorContacts.getString(1);
                        // An empty or unparsable id passes 0 to deleteRecord.
                        lContactPCId = 0;
                        if(sContactId != null && !sContactId.equals(""))
                        {
                            try
                            {lContactPCId = Long.parseLong(sContactId);}
                            catch(NumberFormatException ne)
                            {Log.e("ContactsSync20", "Invalid contact id for edit: " + sContactId, ne);}
                        }  // IF we could read the contact's device id

                        // Delete this record
                        if(deleteRecord(lContactPCId) == true)
                        {
                            SYNCRESULT_CONTACTS_DELETED_TO_DEVICE++;
                            arrayDeletedIds.add(cursorContacts.getLong(0));
                        }
                        else
                            SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE++;
                        
                        bContinue  = cursorContacts.moveToNext();
                    } // While there are more records to process

                    // Only the rows removed from the device are removed from CL, the rest are retried
                    for(Long lDeletedId : arrayDeletedIds)
                        App.DB.delete(ClxContacts.CONTENT_URI, "autoid=?", new String[] {Long.toString(lDeletedId)});
                } // IF this is not a first sync
                else
                {
                // Remove all contacts from CL that are marked for deletion
                String[] sDeleteWhereArgs = new String[1];
                sDeleteWhereArgs[0] = Integer.toString(1);
                // On a first sync no device deletions are made, and rows with clxdeleted=1 are
                // removed here.
                App.DB.delete(ClxContacts.CONTENT_URI, "clxdeleted=?", sDeleteWhereArgs);
                }
            } // If there are records flagged as deleted we need to delete those from the DB
        } // m_bCancel
        
        if(cursorContacts != null)
            cursorContacts.close();        
       
        // If not cancelled
        if(!m_bCancel)
        {
            // If we sync'd a record in the future, set the last mod date to the future date so we start there and not with an invalid date
            if(lLatestModDate > lLastModDate)
            {
                App.DB.setPrefLong("lastSync_PcTime", lLatestModDate);
                Log.d("ContactsSync20", "Latest mod time on record(s) is later than pref value, using record mod time instead");
                lLastModDate = lLatestModDate;
            } // IF a record has a later mod date than the pref

            // If this is the first time through then we need to set the last mod date time so the next sync to PC goes faster
            if(lLastModDate == 0)
                lLastModDate = 1; // Not zero because we do not want to be treated as a first sync next time

            // Always save the last mod time of the run
            Log.d("ContactsSync20", "Saving last PC sync date: " + lLastModDate);
            // This pre-processed time becomes lLastModDate at the start of the next run.
            App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lLastModDate, Boolean.FALSE);
            
            Log.d("ContactsSync20", "Setting Last PC Sync time: " + lLastModDate);

            // Clear the Android flag from the purge pref
            if(sPurge != null)
            {
                // Only the Android flag letters are removed, and other letters stay. Example: "AC"
                // becomes "C".
                sPurge = sPurge.replace("A", "");
                sPurge = sPurge.replace("a", "");
                
                // Save the purge preferences to the DB
                App.DB.setPrefStr("purge", sPurge, Boolean.FALSE);
                Log.d("ContactsSync20", "syncToAndroidDB() - Clearing purge flag for contacts: " + sPurge);
            } // IF we need to update the purge flag

            // If we performed a full 'A'ndroid resync then save the last contact id
            if(bPurging == true)
                App.DB.setPrefLong("lastContactId", m_lHighestContactID, Boolean.FALSE);
            
            // Set the last sync time to the android DB
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
        } // IF track this sync
        else
        {
            Log.d("ContactsSync20", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + sPurge);
        } // If we canceled the sync
        
        // Try to commit any changes made to the providers
        commitAndroidChanges();

        // Log the results, and the failures if there were any
        Log.d("ContactsSync20", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
        // Failure counts are logged only when at least one failure occurred.
        if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 || SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0)
            Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");
        
        Log.d("ContactsSync20", "Free Memory (END): " + rt.freeMemory());
        return(true);
    }

	/**
	 * Queues the operations that make one local contact match its Android raw contact.
	 * lUsePeopleContractForID is the raw contact to update, or 0 to search for a duplicate.
	 * Returns true only when the operations were queued; permission, direction, account or read
	 * failures and any exception give false.
	 */
	@Override
    public boolean syncRecordToAndroidDB(long lRecordID, long lUsePeopleContractForID) 
    {
		if(hasPermissions() == false)
		{
			Log.d("ContactsSync20", "syncRecordToAndroidDB() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
					
    	Cursor 							c 				= null;
        HashMap <String, Object>  		contactKey		= new HashMap <String, Object>();
        HashMap <String, Long>    		dataKey			= new HashMap <String, Long>();
        String                  		sWhere 			= FIELD_ROWID + "=?";
    	ContentProviderOperation.Builder builder 		= null;
        HashMap <String, Object> 		contactValues 	= new HashMap <String, Object>();
        ArrayList<ContentProviderOperation> arrayOps 	= null;
        boolean							bResult			= false;
        
        try
        {
        	initializeSync();

            // This flag is read after initializeSync(). Moving the check above that call would
            // read whatever value it held before.
            if(m_bSyncPCToAndroid == false)
            {
            	Log.d("ContactsSync20", "syncRecordToAndroidDB() Sync not allowed in this direction");
            	return false;
            }

           	if(m_arrayOps == null)
           		m_arrayOps = new ArrayList<ContentProviderOperation>();
           	arrayOps = m_arrayOps;

            contactValues.put("lAutoid", lRecordID);
            contactValues.put("lRawContactID", lUsePeopleContractForID);
            m_arrayRecordsInBatch.add(contactValues);
            
            long lStartTime = System.currentTimeMillis();
            c = App.DB.getContact(lRecordID);
            // A null cursor returns false without closing anything, but the record stays in
            // m_arrayRecordsInBatch.
            if(c == null)
	        	return false;
            
            // Index of the raw contact insert, used as back reference for new data rows
            int iBackIndex = arrayOps.size();
            // An empty cursor skips all work and the method returns false.
            if(c.moveToFirst())
            {
                long lReadTime 			= System.currentTimeMillis() - lStartTime;
            	long lWriteStartTime 	= System.currentTimeMillis();
            	Log.startTimer();

            	long lSearchID = 0;
            	// A caller-supplied raw contact id wins. Only when it is 0 is the first duplicate
            	// found in Android used.
            	if(lUsePeopleContractForID == 0)
            	{
	            	long[] lTempID = findDuplicatesInAndroid(c);
	            	if(lTempID != null && lTempID.length > 0)
	            		lSearchID = lTempID[0];
            	}
            	else
            	{
            		lSearchID = lUsePeopleContractForID;
            	}

            	long 	lAndroidID 			= 0;
            	long 	lFindDupesTime 		= 0;
            	long 	lGetOldFieldsTime 	= 0;
            	String 	sAccountExtra 		= "";
            	if(lSearchID != 0)
            	{
            		lAndroidID = lSearchID;
                    String[]    sSearchArgs	= {Long.toString(lSearchID)};
            		// Read positions below depend on the projection order: 1 is the deleted flag,
            		// 3 the account type, 4 the account name, 5 an optional extra.
            		Cursor      cRaw		= mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, sSearchArgs, null);
            		
            		// The given id may no longer exist in the provider. In that case it falls back
            		// to a duplicate search, and if nothing is found the contact is inserted
            		// fresh.
            		if(cRaw == null || cRaw.getCount() == 0)
            		{
            			if(cRaw != null)
            			{
            				cRaw.close();
            				cRaw = null;
            			}
                		long[] lTempID = findDuplicatesInAndroid(c);
                		if(lTempID != null && lTempID.length > 0)
                		{
                			lAndroidID = lTempID[0];
                			sSearchArgs[0] = Long.toString(lAndroidID);
    	            		cRaw = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, sSearchArgs, null);
                		}                		
            		}
            		
            		lFindDupesTime = Log.endTimer();
            		Log.startTimer();
            		if(cRaw != null && cRaw.getCount() > 0)
            		{                		
	            		cRaw.moveToFirst();
	            		boolean bDeleted 	= (cRaw.getLong(1) == 1);
	            		m_sAccountType		= cRaw.getString(3);
	            		m_sAccountName 		= cRaw.getString(4);
	            		// The extra column is only read when the projection has it, and it is only
	            		// used in the log line.
	            		if(CONTACT_URI_ACCOUNT_PROJECTION.length > 5)
	            			sAccountExtra 	= cRaw.getString(5);
	            		// A raw contact flagged deleted is treated as absent, so a new one is
	            		// inserted. Its account, read just above, is still kept.
	            		if(bDeleted)
	            			lAndroidID = 0;
            		}
            		else
            		{
            			lAndroidID = 0;
            		}
            		if(cRaw != null)
            			cRaw.close();
            		lGetOldFieldsTime = Log.endTimer();
            	}
            	else
            	{
            		// Contact was removed from Android, set account to local device account
	            	m_sAccountName		= m_sDefaultAccountName;
	            	m_sAccountType		= m_sDefaultAccountType;
            	}

	            // Make sure the contact has an account but some devices don't allow this
            	boolean bAccountOptional = App.isNookHD() || App.isESI() || App.isBlackPhone();
	            // This runs before getAccount() on the insert path, so it tests the account of the
	            // found raw contact or the default account. On the listed devices a contact with
	            // no account is allowed through.
	            if(bAccountOptional == false && (m_sAccountType == null || m_sAccountType.length() == 0))
	            {
	            	c.close();
	            	c = null;
	        		Log.d("ContactsSync20", "syncRecordToAndroidDB() - Skipping, no account name/type set");
	            	return false;
	            }
        		
	            Log.startTimer();
                // Column 130 holds the record's own ringtone id. 0 means none, and then a ringtone
                // tied to the record's categories (column 127) is used instead.
                String sRingtone = null;
                if(App.isRingtoneSupported())
                {
		        	long lRingtoneID = c.getLong(130);
		        	if(lRingtoneID == 0)
		        		lRingtoneID = App.DB.getRingtoneForCategories(c.getString(127));
	                if(lRingtoneID > 0)
	                {
	                	sRingtone = App.DB.getRingtoneAndroidId(lRingtoneID);
	                	Log.d("ContactsSync20", "Ringtone: " + sRingtone);
	                }
                }
                long lRingtoneTime = Log.endTimer();
                Log.startTimer();

                // Clean up
	        	if(lAndroidID != 0)
	        	{
	            	// Group memberships are deleted immediately, not through the batch. That is
	            	// why every membership below is inserted rather than matched.
	            	if(isGroupSupported())
	            	{
		    	    	String strSqlClause = "raw_contact_id=? AND mimetype=?";
		    	    	mContent.delete(ContactsContract.Data.CONTENT_URI, strSqlClause, new String[] {Long.toString(lAndroidID), MIMETYPE_GROUPMEMBERSHIP2});
	            	}

		           	// The closing parenthesis is added at the query. Each optional mimetype must
		           	// append one " OR mimetype=?" together with exactly one argument, or the
		           	// placeholder count stops matching the arguments. The base clause has 9
		           	// placeholders (the id plus 8 mimetypes), matching the 9 base arguments.
		           	String	sWhere2	= "raw_contact_id=? AND (mimetype=? OR mimetype=? OR mimetype=? OR "
		           					+ "mimetype=? OR mimetype=? OR mimetype=? OR "
		           					+ "mimetype=? OR mimetype=?";

		        	ArrayList<String>	arrayArgs 	= new ArrayList<String>();
		        	arrayArgs.add(Long.toString(lAndroidID));
					arrayArgs.add(MIMETYPE_PHONE2);
					arrayArgs.add(MIMETYPE_NAME2);
					arrayArgs.add(MIMETYPE_ORGANIZATION2);

					if(m_bSyncNotes)
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_NOTE2);
					}

					if(isGroupSupported())
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_GROUPMEMBERSHIP2);
					}

					if(m_bSyncBirthdayAnniversary)
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_EVENT);
					}

					arrayArgs.add(MIMETYPE_EMAIL2);
					arrayArgs.add(MIMETYPE_POSTALADDRESS2);
					arrayArgs.add(MIMETYPE_IM2);
					arrayArgs.add(MIMETYPE_WEBSITE2);
					arrayArgs.add(MIMETYPE_NICKNAME2);

					// Photo rows are collected only for this app's own account. No step below
					// matches them, so the final loop deletes them, and the picture list carries
					// the photo instead.
					if(m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_PHOTO2);
					}

		            String[]    sSearchArgs		= arrayArgs.toArray(new String[arrayArgs.size()]);
		            // Existing data rows keyed by mimetype and value, so matching rows are updated instead of re-added
		            Cursor      cExisting		= mContent.query(ContactsContract.Data.CONTENT_URI, 
		            													new String[] { "_id", "mimetype", "data1", "data2", "data3", "data4" }, 
		            													sWhere2 + ")", sSearchArgs, null);
		            if(cExisting != null)
		            {
						// Each existing row is keyed as lowercase "mimetype<TAB>value". The value
						// is the same field the matching step below builds its key from, e.g.
						// "…\t555-1234" for a phone. If two rows share a key, only the last row's
						// id is kept.
						for(boolean bValid = cExisting.moveToFirst(); bValid; bValid = cExisting.moveToNext()) 
						{
							String sMimeType = cExisting.getString(1);							
							if(sMimeType != null)
							{
								// A null field turns into the text "null" in the key. The lookup
								// keys below do the same, so null still matches null.
								if(sMimeType.equalsIgnoreCase(MIMETYPE_EMAIL2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_NAME2))
									sMimeType += "\t" + cExisting.getString(3) + "\t" + cExisting.getString(4);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_NOTE2))
								{
									String 	sNote = cExisting.getString(2);
									// Notes are compared on their first 100 characters only. A
									// 250-character note matches any stored note that has the same
									// first 100.
									if(sNote != null && sNote.length() > 100)
										sNote = sNote.substring(0, 100);
									sMimeType += "\t" + sNote;
								}
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_PHONE2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
									sMimeType += "\t" + cExisting.getString(5);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_IM2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_WEBSITE2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_NICKNAME2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_EVENT))
									sMimeType += "\t" + cExisting.getString(2);
							}					
							// The stored id marks the row as still unmatched. The steps below
							// overwrite it with 0 once they reuse the row.
							dataKey.put(sMimeType.toLowerCase(), cExisting.getLong(0));
						}
				        cExisting.close();
		            }
	        	}

	        	long lDeleteOldRowsTime = Log.endTimer();
	        	Log.startTimer();

	        	boolean bAdded = false;
                if(lAndroidID != 0)
                {
                    if(App.isRingtoneSupported())
                    {
                        // For an existing contact the ringtone is written at once on the aggregate
                        // contact, not in the batch. A null sRingtone clears it.
                        String 	sRawContactSelectionClause 	= FIELD_ROWID + "=?";
                        String[]    sSearchArgs2				= {Long.toString(lAndroidID)};
                        String[] PROJECTION = { FIELD_MASTER_CONTACTID };

                        Cursor rawContactCursor = mContent.query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION, sRawContactSelectionClause, sSearchArgs2,   null);
                        long lContactID = 0;
                        if(rawContactCursor != null)
                        {
                            if(rawContactCursor.moveToFirst())
                            	lContactID = rawContactCursor.getLong(0);
                            rawContactCursor.close();
                        }

                        if(lContactID > 0)
                        {
                            String sContactSelectionClause = FIELD_ROWID + "=?";
                            String[] sContactArgs = {Long.toString(lContactID)};
                            ContentValues values = new ContentValues();
                            values.put(FIELD_CUSTOM_RINGTONE, sRingtone);
                            mContent.update(ContactsContract.Contacts.CONTENT_URI, values, sContactSelectionClause, sContactArgs);

                            if(sRingtone != null && sRingtone.length() > 0)
                            {
                                Log.d("ContactsSync20", "Setting ringtone (ContactID=" + lContactID + "): " + sRingtone);
                            }
                        }
                        else
                        {
                            if(sRingtone != null && sRingtone.length() > 0)
                            {
                                Log.d("ContactsSync20", "Unable to find contact for ringtone");
                            }
                        }
                    }
                }
                else
            	{
                	// The account is resolved from the record's column 1 before the insert, and it
                	// falls back to the default account if either part is still null.
                	getAccount(c.getString(1));
	            	if(m_sAccountType == null || m_sAccountName == null)
	            	{
	            		m_sAccountName = m_sDefaultAccountName;
	            		m_sAccountType = m_sDefaultAccountType;
	            	}

            		// Need to have a raw contact first or the contact is not inserted at all in the db
            		builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
            		// The raw contact insert must sit at iBackIndex. Every new data row in this
            		// record refers back to that position for its raw_contact_id.
            		if(	m_sAccountName != null && 
            			m_sAccountType != null && 
            			(	m_sAccountName.length() > 0 && 
            				m_sAccountType.length() > 0))
            		{
            			builder.withValue(FIELD_ACCOUNTTYPE, m_sAccountType);
            			builder.withValue(FIELD_ACCOUNTNAME, m_sAccountName);
            		}
            		if(sRingtone != null && sRingtone.length() > 0 && App.isRingtoneSupported())
            		{
            			builder.withValue(FIELD_CUSTOM_RINGTONE, sRingtone);
            		}

                	// Aggregation is disabled on the new raw contact when the device allows it.
                	if(canSetAggregationMode())
                		builder.withValue(FIELD_AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

                	arrayOps.add(builder.build());
                	bAdded = true;
            	}

            	long lAddAccountTime = Log.endTimer();
                Log.startTimer();

                // Name
    			String 	sName				= c.getString(2);
    			String 	sPrefix				= c.getString(50);
    			String 	sFileAs				= c.getString(102);
    			String 	sFirstName			= c.getString(13);
    			String 	sLastName			= c.getString(15);
    			String	sDisplayName		= stripSalutation(sName, sPrefix);

                // Display name falls back from the salutation-stripped name to file-as, then last
                // name, then first name.
                if(sDisplayName == null || sDisplayName.length() == 0)	sDisplayName = sFileAs;
                if(sDisplayName == null || sDisplayName.length() == 0)	sDisplayName = sLastName;
                if(sDisplayName == null || sDisplayName.length() == 0)	sDisplayName = sFirstName;

                // With file-as, first and last all empty, no name row is written, even if the full
                // name field has text.
                if(	(sFileAs == null || sFileAs.length() == 0) &&
                	(sFirstName == null || sFirstName.length() == 0) &&
                	(sLastName == null || sLastName.length() == 0))
                	sDisplayName = null;

                // Check and see if the first name starts with the prefix
                if(sPrefix != null && sPrefix.length() > 0 && sFirstName != null && sFirstName.length() > 0)
                {
                	// Compared case-insensitively, as a whole word. With prefix "Dr" and first name
                	// "Dr. John", the first name becomes "John"; "Drew" is kept.
                	if(sFirstName.toUpperCase().startsWith(sPrefix.toUpperCase()) &&
                	   (sFirstName.length() == sPrefix.length() || !Character.isLetterOrDigit(sFirstName.charAt(sPrefix.length()))))
                	{
                		Log.d("ContactsSync20", "Stripping duplicate prefix off first name");
                		sFirstName = sFirstName.substring(sPrefix.length()).trim();
                		if(sFirstName.startsWith("."))
                			sFirstName = sFirstName.substring(1).trim();
                	}
                }

            	if(sDisplayName != null && sDisplayName.length() > 0)
            	{
		            if(lAndroidID > 0)
		            {
	            		// The key uses the first name after prefix stripping. An existing name row
	            		// whose first name still has the prefix will not match, and it is deleted
	            		// at the end.
	            		String 	sLookupKey		= (MIMETYPE_NAME2 + "\t" + sFirstName + "\t" + sLastName).toLowerCase();
	            		Long	lLookupValue	= dataKey.get(sLookupKey);
	            		if(lLookupValue == null)
		                {
		                    // We didn't find an existing data row, so add one
		                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                }
			            else
			            {
			            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
							// The id in the URI and the row-id selection both point at the same
							// single data row.
							builder.withSelection(sWhere, sDataSelectionArgs);
							dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
		                }
		            	builder.withValue("raw_contact_id", lAndroidID);
		            }
		            else
		            {
		            	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		            	builder.withValueBackReference("raw_contact_id", iBackIndex);
		            }

		            builder.withValue("mimetype", 	MIMETYPE_NAME2);
		            builder.withValue("data1", 		sDisplayName);
		            builder.withValue("data2", 		sFirstName);
		            builder.withValue("data5", 		c.getString(16));
		            builder.withValue("data3", 		sLastName);
		            builder.withValue("data4", 		sPrefix);
		            builder.withValue("data6", 		c.getString(52));
		            arrayOps.add(builder.build());
            	}

            	long lNameTime = Log.endTimer();
                Log.startTimer();

	            // Organization
            	String 	sCompanyTitle 		= c.getString(78);
            	String 	sCompanyName 		= c.getString(77);
            	String 	sCompanyDepartment	= c.getString(138);

        		if(	(sCompanyTitle != null && sCompanyTitle.length() > 0) || 
        			(sCompanyName != null && sCompanyName.length() > 0) || 
        			(sCompanyDepartment != null && sCompanyDepartment.length() > 0))
                {
        			if(lAndroidID > 0)
        			{
	            		// Organization rows are matched on company name only, so a changed title
	            		// or department updates the same row.
	            		String 	sLookupKey		= (MIMETYPE_ORGANIZATION2 + "\t" + sCompanyName).toLowerCase();
	            		Long	lLookupValue	= dataKey.get(sLookupKey);
	            		if(lLookupValue == null)
		                {
		                    // We didn't find an existing data row, so add one
		                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                }
			            else
			            {
			            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
							builder.withSelection(sWhere, sDataSelectionArgs);
							dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
		                }
		            	builder.withValue("raw_contact_id", lAndroidID);
        			}
        			else
        			{
        				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        				builder.withValueBackReference("raw_contact_id", iBackIndex);
        			}

		            // An empty title becomes a single space, so data4 is never empty or null.
		            if(sCompanyTitle == null || sCompanyTitle.equals("")) sCompanyTitle = " ";
		            builder.withValue("mimetype", MIMETYPE_ORGANIZATION2);
                    builder.withValue("data4", sCompanyTitle);
                    builder.withValue("data1", sCompanyName);
                    builder.withValue("data5", sCompanyDepartment);

        		   	// Type 1 is written only where useOrganizationType() allows it.
        		   	if(useOrganizationType())
						builder.withValue("data2", 1);		// Work

        		   	arrayOps.add(builder.build());
	            }

        		long lOrganizationTime = Log.endTimer();
                Log.startTimer();

                // Link back to the contact in this app
        		if(lAndroidID == 0)
        		{
            		// The link row is written only on insert and only for this app's own account.
            		// Existing contacts keep whatever link row they already have.
            		if(m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
            		{
	                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                    builder.withValueBackReference("raw_contact_id", iBackIndex);
	                    // The mimetype is built from the package name, so it differs per installed
	                    // package.
	                    builder.withValue("mimetype", "vnd.android.cursor.item/vnd." + mContext.getPackageName() + ".contact_link");
	                    builder.withValue("data1", Long.toString(lRecordID));
	                    builder.withValue("data2", mContext.getString(R.string.Contacts));
	                    builder.withValue("data3", mContext.getString(R.string.view_dejaoffice_contact));
	                    arrayOps.add(builder.build());			               
            		}
        		}

        		long lDJOLinkTime = Log.endTimer();
                Log.startTimer();

            	// Add Notes
            	if(m_bSyncNotes)
            	{
            		// Written whenever notes sync is on, even when the note is null or empty. An
            		// empty note produces a key ending in "\tnull" or "\t".
            		String sNote = stripHtml(c.getString(79));
            		if(lAndroidID > 0)
            		{
            			// Truncated to 100 characters so it matches the key built from the
            			// existing rows.
            			String sNoteKey = sNote;
    	            	if(sNoteKey != null && sNoteKey.length() > 100)
    	            		sNoteKey = sNoteKey.substring(0, 100);
    	            	
	            		String 	sLookupKey		= (MIMETYPE_NOTE2 + "\t" + sNoteKey).toLowerCase();
	            		Long	lLookupValue	= dataKey.get(sLookupKey);
	            		if(lLookupValue == null)
		                {
		                    // We didn't find an existing data row, so add one
		                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                }
			            else
			            {
			            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
							builder.withSelection(sWhere, sDataSelectionArgs);
							dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
		            	}
		            	builder.withValue("raw_contact_id", lAndroidID);
            		}
            		else
            		{
            			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            			builder.withValueBackReference("raw_contact_id", iBackIndex);
            		}

                    builder.withValue("mimetype", MIMETYPE_NOTE2);
                    builder.withValue("data1", sNote);
                    arrayOps.add(builder.build());	
            	}

            	long lNotesTime = Log.endTimer();
                Log.startTimer();

            	// Group memberships
		    	if(isGroupSupported())
		    	{
		    		// Column 127 holds the categories. Column 1 is the fallback, and the list is
		    		// split on ";" after duplicates are removed.
		    		String	strCategoryList = c.getString(127);
		    		if(strCategoryList == null || strCategoryList.length() == 0)
		    			strCategoryList = c.getString(1);
			    	String[]	strCategories	= Utility.splitString(Categories.removeDuplicates(strCategoryList), ";");
			    	int	nCount 	= 0;
			    	if(strCategories != null)
			    		nCount	= strCategories.length;
			    	for(int i = 0; i < nCount; i++)
			    	{
		    			String 	strThisGroup 	= strCategories[i];
		    			long 	lGroupID 		= 0;
		    			
		    			if(strThisGroup != null)
		    				strThisGroup = strThisGroup.trim();
		    			
		    			if(strThisGroup != null && strThisGroup.equals("") == false)
		    			{
					    	// A "System Group: " match is preferred over a plain group of the same
					    	// name. A missing group is created only when it is syncable.
					    	lGroupID = getGroupID("System Group: " + strThisGroup);
					    	if(lGroupID == 0)
					    		lGroupID = getGroupID(strThisGroup);
					    	if(lGroupID == 0)
					    	{
					    		if(isGroupSyncable(strThisGroup))
					    			lGroupID = addGroup(strThisGroup);
					    		else
					    			Log.d("ContactsSync20", "Ignoring group, not syncable: " + strThisGroup);
					    	}
		    			}

				    	// Memberships are always inserted, because the existing ones were deleted
				    	// directly above when groups are supported.
				    	if(lGroupID > 0)
				    	{
			                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			    			if(lAndroidID > 0)
			    				builder.withValue("raw_contact_id", lAndroidID);
			    			else
                        	    builder.withValueBackReference("raw_contact_id", iBackIndex);
                            builder.withValue("mimetype", MIMETYPE_GROUPMEMBERSHIP2);
                            builder.withValue("data1", lGroupID);
                            arrayOps.add(builder.build());
				    	}
                    	else
                    	{
            				Log.d("ContactsSync20", "Invalid group id, ignoring group (" + strThisGroup + ")");
                    	}
			    	}
		    	}

		    	long lGroups1Time = Log.endTimer();
                Log.startTimer();

        		// Add record to the system contacts group so that it is viewable in the Contacts list
        		// (not for this app's own account or the HTC phone contacts account)
        		if(m_lSystemGroupContactsID != 0 && (lAndroidID == 0 || isGroupSupported()))
                {
        			// Skipped for this app's own account and for the HTC phone account, and also
        			// when m_bAddSystemGroup is off.
        			boolean bAddToGroupMyContacts = !(m_sAccountType != null && 
        											 (m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || 
        											  m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc")));
                	if(bAddToGroupMyContacts && m_bAddSystemGroup)
                	{
                    	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		    			if(lAndroidID > 0)
		    				builder.withValue("raw_contact_id", lAndroidID);
		    			else
                    		builder.withValueBackReference("raw_contact_id", iBackIndex);
	            	    builder.withValue("mimetype", MIMETYPE_GROUPMEMBERSHIP2);
	                    builder.withValue("data1", m_lSystemGroupContactsID);
	                    arrayOps.add(builder.build());
                	}
                }

        		long lGroups2Time = Log.endTimer();
                Log.startTimer();

        		// DejaOffice group
                if(lAndroidID == 0 || isGroupSupported())
                {
			        // The condition above, lAndroidID == 0 || isGroupSupported(), matches the one
			        // for the earlier membership delete. An existing contact only gets memberships
			        // re-added when its old ones were removed, which avoids duplicates.
			        if(m_sAccountType != null && 
			        	m_sAccountType.equals(AccountHelper.getAccountType(getContext())) &&
			        	m_bAddDJOGroup)
			        {
		        		String strDJOGroup = m_sDJOGroupName;
		        		long lGroupID = getGroupID(strDJOGroup);
		    	    	if(lGroupID <= 0)
		    	    		lGroupID = addGroup(strDJOGroup);
		    	    	if(lGroupID > 0)
					    {
				            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		    			    if(lAndroidID > 0)
		    				    builder.withValue("raw_contact_id", lAndroidID);
		    			    else
		    				    builder.withValueBackReference("raw_contact_id", iBackIndex);

				            builder.withValue("mimetype", MIMETYPE_GROUPMEMBERSHIP2);
				            builder.withValue("data1", lGroupID);
		            	    arrayOps.add(builder.build());
		            	    Log.d("ContactsSync20", "Adding contact to group: " + m_sDJOGroupName);
					    }
			        }
                }

                long lGroups3Time = Log.endTimer();
                Log.startTimer();

            	// Phone
        		for(int i = 1; i <= 10; i++)
        		{
        			// Phone slots are numbered 1 to 10. Email, address, IM and URL use slots 1 to
        			// 3.
        			int		nPhoneType 	= c.getInt(ClxContacts.Fields.getPhoneLabelCol(i));
		            String sPhone 		= c.getString(ClxContacts.Fields.getPhoneValueCol(i));
        			if(sPhone != null) sPhone = sPhone.trim();

        			if(sPhone != null && sPhone.equals("") == false)
                    {
        				if(lAndroidID > 0)
        				{
	        				String 	sLookupKey		= (MIMETYPE_PHONE2 + "\t" + sPhone).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
		            	        String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
		            			builder.withSelection(sWhere, sDataSelectionArgs);
		        				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_PHONE2);
                        builder.withValue("data1", sPhone);
                        builder.withValue("data2", nPhoneType);
                        arrayOps.add(builder.build());
                    }
        		}

        		long lPhonesTime = Log.endTimer();
                Log.startTimer();

            	// Email
            	for(int i = 1; i <= 3; i++)
        		{
            		// An email that differs from the stored one only in case reuses the existing
            		// row, because both keys are lowercased.
            		int		nEmailLabelCol	= ClxContacts.Fields.getEmailLabelCol(i);
            		int		nEmailValueCol	= ClxContacts.Fields.getEmailValueCol(i);
		            String 	sEmail 			= c.getString(nEmailValueCol);
		            if(sEmail != null)
		            	sEmail = sEmail.trim();
		            
        			if(sEmail != null && sEmail.equals("") == false)
                    {
        				if(lAndroidID > 0)
        				{
	        				String 	sLookupKey		= (MIMETYPE_EMAIL2 + "\t" + sEmail).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
		            	        String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
		            			builder.withSelection(sWhere, sDataSelectionArgs);
		        				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_EMAIL2);
                        builder.withValue("data1", sEmail);
                        builder.withValue("data2", c.getInt(nEmailLabelCol));
    	                arrayOps.add(builder.build());
                    }
        		}

            	long lEmailsTime = Log.endTimer();
                Log.startTimer();

	            // Address
	        	for(int i = 1; i <= 3; i++)
        		{
        			String 	sAddress1		= c.getString(ClxContacts.Fields.getAddressStreetAddressCol(i));
        			if(sAddress1 != null)
        				sAddress1 = sAddress1.trim();

        			// A slot counts as filled when it has either a street or a freeform address.
        			// The freeform text is only used for this test and is never written.
        			if(sAddress1 == null || sAddress1.length() == 0)
        				sAddress1 = c.getString(ClxContacts.Fields.getAddressFreeformAddressCol(i));
        			
        			if(sAddress1 != null)
        				sAddress1 = sAddress1.trim();
        			
		            if(sAddress1 != null && sAddress1.equals("") == false)
                    {            		
    	                String 	sStreet		= trim(c.getString(ClxContacts.Fields.getAddressStreetAddressCol(i)));
        		        String 	sCity 		= trim(c.getString(ClxContacts.Fields.getAddressCityCol(i)));
    	                String 	sState 		= trim(c.getString(ClxContacts.Fields.getAddressStateCol(i)));
    	                String 	sZip 		= trim(c.getString(ClxContacts.Fields.getAddressZipCodeCol(i)));
    	                String 	sCountry 	= trim(c.getString(ClxContacts.Fields.getAddressCountryCol(i)));

    	                if(lAndroidID > 0)
    	                {
	    	                // Addresses are matched on street only. With a freeform-only address
	    	                // the street is empty, so the key ends in "\t" or "\tnull".
	    	                String 	sLookupKey		= (MIMETYPE_POSTALADDRESS2 + "\t" + sStreet).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
	            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
	                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
	            				builder.withSelection(sWhere, sDataSelectionArgs);
	            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
    	                }
    	                else
    	                {
    	                	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    	                	builder.withValueBackReference("raw_contact_id", iBackIndex);
    	                }

	                    builder.withValue("mimetype", 	MIMETYPE_POSTALADDRESS2);
	                    builder.withValue("data2", 		c.getInt(ClxContacts.Fields.getAddressLabelCol(i)));
	                    
	                    if(sStreet != null && sStreet.length() > 0)
    	                    builder.withValue("data4", sStreet);
	                    if(sCity != null && sCity.length() > 0)
    	                    builder.withValue("data7", sCity);
	                    if(sState != null && sState.length() > 0)
    	                    builder.withValue("data8", sState);
	                    if(sZip != null && sZip.length() > 0)
    	                    builder.withValue("data9", sZip);
	                    if(sCountry != null && sCountry.length() > 0)
    	                    builder.withValue("data10", sCountry);
	                    
	                    arrayOps.add(builder.build());
            		}
        		}

	        	long lAddressesTime = Log.endTimer();
                Log.startTimer();

        		// IM
        		for(int i = 1; i <= 3; i++)
        		{
		            String sIM 	= c.getString(ClxContacts.Fields.getIMValueCol(i));
        			if(sIM != null) sIM = sIM.trim();

		            if(sIM != null && sIM.equals("") == false)
                    {            		
                    	// The type is read from the label column; the custom label text (used when
                    	// the type is 0) from the custom label column.
                    	int nIMType = c.getInt(ClxContacts.Fields.getIMLabelCol(i));
                    	if(lAndroidID > 0)
                    	{
	        				String 	sLookupKey		= (MIMETYPE_IM2 + "\t" + sIM).toLowerCase();
				        	Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
	            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
	                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
	            				builder.withSelection(sWhere, sDataSelectionArgs);
	            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
                    	}
                    	else
                    	{
                    		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    		builder.withValueBackReference("raw_contact_id", iBackIndex);
                    	}

                        builder.withValue("mimetype", 	MIMETYPE_IM2);
                        // The key uses the trimmed value, but the untrimmed column value is what
                        // gets written.
                        builder.withValue("data1", 		c.getString(ClxContacts.Fields.getIMValueCol(i)));
                        builder.withValue("data2", 		nIMType);
                        builder.withValue("data5",		c.getString(ClxContacts.Fields.getIMServiceProtocolCol(i)));
                        if(nIMType == 0)		// Custom type
                        	builder.withValue("data3", 	c.getString(ClxContacts.Fields.getIMCustomLabelCol(i)));
        	            arrayOps.add(builder.build());
                    }
        		}

        		long lIMTime = Log.endTimer();
                Log.startTimer();

        		// URL
        		for(int i = 1; i <= 3; i++)
        		{
		            String sURL = c.getString(ClxContacts.Fields.getURLURLCol(i));
        			if(sURL != null) sURL = sURL.trim();

		            if(sURL != null && sURL.equals("") == false)
                    {            		
        				int	nLabel		= c.getInt(ClxContacts.Fields.getURLLabelCol(i));
        				if(lAndroidID > 0)
        				{
	        				String 	sLookupKey		= (MIMETYPE_WEBSITE2 + "\t" + sURL).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
	            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
	                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
	            				builder.withSelection(sWhere, sDataSelectionArgs);
	            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", 	MIMETYPE_WEBSITE2);
                        builder.withValue("data2", 		nLabel);
                        builder.withValue("data1", 		sURL);
                        // A type of 0 marks a custom label, whose text comes from a separate
                        // column.
                        if(nLabel == 0)		// Custom type
                        	builder.withValue("data3", 	c.getString(ClxContacts.Fields.getURLLabelValueCol(i)));
                        arrayOps.add(builder.build());
                    }
        		}

        		long lWebTime = Log.endTimer();
                Log.startTimer();

            	// NickName
        		String sNickName = c.getString(19);
            	// A row is written whenever there is a display name, even with no nickname. In
            	// that case it holds "" with type 1.
            	if((sDisplayName != null && sDisplayName.length() > 0) || (sNickName != null && sNickName.length() > 0))
                {
            		if(sNickName == null)
            			sNickName = "";
            		if(lAndroidID > 0)
            		{
            			String 	sLookupKey		= (MIMETYPE_NICKNAME2 + "\t" + sNickName).toLowerCase();
            			Long	lLookupValue	= dataKey.get(sLookupKey);
        				if(lLookupValue == null)
                        {
                            // We didn't find an existing data row, so add one
                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        }
        	            else
        	            {
            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
            				builder.withSelection(sWhere, sDataSelectionArgs);
            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
                        }
        	            builder.withValue("raw_contact_id", lAndroidID);
            		}
            		else
            		{
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                    builder.withValueBackReference("raw_contact_id", iBackIndex);
            		}
                    builder.withValue("mimetype", MIMETYPE_NICKNAME2);
                    builder.withValue("data1", sNickName);
                    builder.withValue("data2", 1);
                    arrayOps.add(builder.build());			               
                }

            	long lNicknameTime = Log.endTimer();
                Log.startTimer();

        		// Birthday/Anniversary
        		if(m_bSyncBirthdayAnniversary)
        		{
        			// Column 105 is the birthday and 106 the anniversary. Each is skipped when the
        			// date cannot be converted or the account type does not support date fields.
        			Date dtBirthday = ClxContacts.convertBirthdayAnniversary(c.getString(105));
        			if(dtBirthday != null && isDateFieldSupported(getContext(), m_sAccountType))
        			{
        				// The key uses the formatted date, matching data1 as stored for the
        				// string-date accounts.
        				String sDate = m_dtFmtEvent.format(dtBirthday);
        				if(lAndroidID > 0)
        				{
        					String 	sLookupKey		= (MIMETYPE_EVENT + "\t" + sDate).toLowerCase();
        					Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
		                    {
		                        // We didn't find an existing data row, so add one
		                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                    }
		        	        else
		        	        {
				            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
                    		    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
                        		builder.withSelection(sWhere, sDataSelectionArgs);
                        		dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_EVENT);
                        builder.withValue("data2", 3);		// Birthday
                        // The Motorola account stores epoch milliseconds. The listed accounts
                        // store the formatted string, and any other account gets the row with no
                        // data1.
                        if(m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
                        {
                        	builder.withValue("data1", dtBirthday.getTime());
                        }
                        else if(m_sAccountType.equalsIgnoreCase("com.google") || 
                        		m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") || 
                        		m_sAccountType.equals("vnd.sec.contact.phone") || 
                        		m_sAccountType.equals(AccountHelper.getAccountType(getContext())) || 
                        		m_sAccountType.equals("com.samsung.android.exchange"))
                        {
                        	builder.withValue("data1", m_dtFmtEvent.format(dtBirthday));
                        }
                        arrayOps.add(builder.build());
        			}

        			// This uses the same key form as the birthday. When both dates format the
        			// same, the birthday claims the existing row first and the anniversary is
        			// inserted.
        			Date dtAnniversary = ClxContacts.convertBirthdayAnniversary(c.getString(106));
        			if(dtAnniversary != null && isDateFieldSupported(getContext(), m_sAccountType))
        			{
        				String sDate = m_dtFmtEvent.format(dtAnniversary);
        				if(lAndroidID > 0)
        				{
        					String 	sLookupKey		= (MIMETYPE_EVENT + "\t" + sDate).toLowerCase();
        					Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
		                    {
		                        // We didn't find an existing data row, so add one
		                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                    }
		        	        else
		        	        {
				            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
                    		    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
                        		builder.withSelection(sWhere, sDataSelectionArgs);
                        		dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_EVENT);
                        builder.withValue("data2", 1);		// Anniversary
                        if(m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
                        {
                        	builder.withValue("data1", dtAnniversary.getTime());
                        }
                        else if(m_sAccountType.equalsIgnoreCase("com.google") || 
                        		m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") || 
                        		m_sAccountType.equals("vnd.sec.contact.phone") || 
                        		m_sAccountType.equals(AccountHelper.getAccountType(getContext())) || 
                        		m_sAccountType.equals("com.samsung.android.exchange"))
                        {
                        	builder.withValue("data1", m_dtFmtEvent.format(dtAnniversary));
                        }
                        arrayOps.add(builder.build());
        			}
            	}

        		long lBirthdayAnniversaryTime = Log.endTimer();

        		// Remove existing data rows that were not matched above
        		Long[] lOldRows = dataKey.values().toArray(new Long[dataKey.values().size()]);
        		// Any entry still nonzero was not matched by any step above, so it is deleted in
        		// the same batch. This includes photo rows and the extra copies of duplicate
        		// values.
        		for(int i = 0; i < lOldRows.length; i++)
        		{
        			if(lOldRows[i].longValue() != 0)
        			{
        				Log.d("ContactsSync20", "Deleting field row " + lOldRows[i]);
        				String[] sDataSelectionArgs = {Long.toString(lOldRows[i].longValue())};
        				builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lOldRows[i].longValue())));
        				builder.withSelection(sWhere, sDataSelectionArgs);
        				arrayOps.add(builder.build());
        			}
        		}

        		// Always true here. Index is recorded even when no raw contact insert was queued.
        		if(m_arrayOps != null)
        		{
        			OperationInfo operationInfo = new OperationInfo();
        			operationInfo.ID_CL			= lRecordID;
        			operationInfo.ID_Android	= lAndroidID;
        			operationInfo.Index			= iBackIndex;
        			m_arrayOperationInfo.add(operationInfo);
        		}

            	// Add picture if it exists
            	String 	 sPicture 	= c.getString(103);
            	// New contacts are queued with ID_Android 0. Their provider id only exists once
            	// the batch has been applied.
            	if(sPicture != null && sPicture.length() > 0 && m_arrayPictureFiles != null)
            	{
                	PictureFile pictureFile = new PictureFile();
                	pictureFile.ID_CL		= lRecordID;
                	pictureFile.ID_Android	= lAndroidID;
                	pictureFile.File		= sPicture;
                	m_arrayPictureFiles.add(pictureFile);
            	}

            	// The commit runs after this record's operations are fully queued, so its back
            	// references never get split across two batches.
            	if(m_arrayOperationInfo.size() >= m_iMaxBatchSize)
            		commitAndroidChanges();

            	long lWriteTime 	= System.currentTimeMillis() - lWriteStartTime;
            	// Both write times are measured from the same start, so they differ by at most the
            	// time between the two reads.
            	long lWriteTime2 	= System.currentTimeMillis() - lWriteStartTime;
            	long lModified		= c.getLong(18);
            	bResult = true;
            	if(bAdded == false)
            	{
            		Log.d("ContactsSync20", "syncRecordToAndroidDB() updated " + sDisplayName + " [" + sAccountExtra + "] (RT: " + lReadTime + ", WT: " + lWriteTime + ", WT2: " + lWriteTime2 + ") (Modified " + lModified + ")");
            	}
            	else
            	{
            		Log.d("ContactsSync20", "syncRecordToAndroidDB() added " + sDisplayName + " [" + sAccountExtra + "] (RT: " + lReadTime + ", WT: " + lWriteTime + ", WT2: " + lWriteTime2 + ", RLRRT: 0, UDWT: 0) (Modified " + lModified + ")");
            	}

            	// The per-step breakdown is logged only when the write phase took more than 2
            	// seconds.
            	if(lWriteTime > 2000)
            	{
            		Log.d("ContactsSync20", "Write Times: FindDupes=" + lFindDupesTime
            				+ ", GetOldFields=" + lGetOldFieldsTime
            				+ ", RingtoneDJO=" + lRingtoneTime
            				+ ", DeleteOldRows=" + lDeleteOldRowsTime
            				+ ", AddAccountOrRingtone=" + lAddAccountTime
            				+ ", NameFields=" + lNameTime
            				+ ", Organization=" + lOrganizationTime + ", DJOLink="
            				+ lDJOLinkTime + ", Notes=" + lNotesTime + ", Groups1="
            				+ lGroups1Time + ", Groups2=" + lGroups2Time
            				+ ", Groups3=" + lGroups3Time + ", Phones=" + lPhonesTime
            				+ ", Emails=" + lEmailsTime + ", Addresses="
            				+ lAddressesTime + ", IM=" + lIMTime + ", Web=" + lWebTime
            				+ ", Nickname=" + lNicknameTime
            				+ ", BirthdayAnniversary=" + lBirthdayAnniversaryTime);
            	}
            }

            c.close();
            c = null;
        }
        catch(Exception e)
        {
    		// Any exception leaves bResult false. Operations already added to the shared list stay
    		// queued.
    		Log.e("ContactsSync20", "syncRecordToAndroidDB()", e);
        }

        // Closes the cursor on the exception path. The normal path has already closed it and set
        // it to null.
        if(c != null)
        	c.close();
		return bResult;
    }

	private void logUris()
	{
		if(Log.isEnabled() == false)
			return;
		
		logUri(CONTACT_URI);
		logUri(CONTACT_NAME_URI);
		logUri(CONTACT_ORGANIZATION_URI);
		logUri(CONTACT_PHONE_URI);
		logUri(CONTACT_EMAIL_URI);
		logUri(CONTACT_GROUP_URI);
		// Only the group membership URI is null-checked before logging.
		if(CONTACT_GROUPMEMBERSHIP_URI != null)
			logUri(CONTACT_GROUPMEMBERSHIP_URI);
	}

		@Override
		public boolean sync()
		{
			// Direction 0 means both ways.
			return sync(0, false, false);
		}
		
		@Override
		public boolean sync(long lSyncDirection)
		{
			return sync(lSyncDirection, false, false);
		}
		
		@Override
		public boolean sync(long lSyncDirection, ArrayList<Long> arraySyncAutoIds)
		{
			// The list is kept in the field, not passed down. The other overloads do not reset it,
			// so later calls still see it.
			m_arraySyncAutoIds = arraySyncAutoIds;
			
			return sync(lSyncDirection, false, false);
		}
	
		@Override
		public boolean sync(long lSyncDirection, boolean bFullSync, boolean bUseConduits)
		{
			return sync(lSyncDirection, bFullSync, bUseConduits, false);
		}
	
		/**
		 * Start the sync process
		 * @param lSyncDirection The direction of the sync
		 * <br><br>
		 * 1 (SYNC_DIRECTION_PC_TO_HH) = Syncing from the PC to the handheld
		 * <br><br>
		 * 0 (SYNC_DIRECTION_BOTH) = Synchronize records between the PC and the handheld
		 * <br><br>
		 * -1 (SYNC_DIRECTION_HH_TO_PC) = Syncing from the handheld to the PC
		 * <br><br>
		 * @param bFullSync Not used here
		 * @param bUseConduits Sync using the user's conduits (true) or always sync contacts (false)
		 * @param bIsReadAndroidData This is a Read Android operation
		 * @return true if the sync succeeded
		 */
	@Override
	public boolean sync(long lSyncDirection, boolean bFullSync, boolean bUseConduits, boolean bIsReadAndroidData)
	{
		boolean bResult = true;
		long lTimeStarted = 0;
		boolean bPurgeDb = false;
		boolean bDbBasedConduits = false;
		boolean bReread = false;
		boolean bReread_DjoBased = false;
		
		// These early returns come before the results are reset, so the SYNCRESULT fields keep the
		// values from the previous run.
		if(hasPermissions() == false)
		{
			Log.d("ContactsSync20", "sync() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		
		if(App.DB == null)
		{
			Log.d("ContactsSync20", "sync() failed, no database access");
			return false;
		}
		
		m_bSyncing = true;
		m_bIsReadAndroidData = bIsReadAndroidData;
		
		try
		{
			Log.d("ContactsSync20", "SYNC START");
			lTimeStarted = System.currentTimeMillis();
			
			if(lSyncDirection == 1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
			
			if(lSyncDirection == 0)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_BOTH");
			
			if(lSyncDirection == -1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
		    if(App.isMotoBlur(mContext))
		    	Log.d("ContactsSync20", "Device uses MotoBlur");
			
			loadSettings();
			initializeSync(true);
   
			// Reset the sync results
			SYNCRESULT_RESULT                               = false;
			SYNCRESULT_PURGED                               = false;
			SYNCRESULT_CONTACTS_ADDED_TO_DEVICE             = 0;
			SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE           = 0;
			SYNCRESULT_CONTACTS_DELETED_TO_DEVICE           = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE      = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE    = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE    = 0;
			
			SYNCRESULT_CONTACTS_READ_FROM_DEVICE            = 0;
			SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE     = 0;
			SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE         = 0;
			SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE         = 0;
			SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE           = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE  = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE  = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE    = 0;
			
			SYNCRESULT_NO_CATEGORIES_SYNCABLE               = false;
			
			// If none of the categories are syncable, then we exit here
			if(!IsAnyCategorySyncable())
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync20", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				// SYNCRESULT_RESULT was reset to false above, so callers see false together with
				// SYNCRESULT_NO_CATEGORIES_SYNCABLE.
				m_bSyncing = false;
				return false;
			}
			
			// Determine if we should do a purge based upon the conduit option
			String sPurge = App.DB.getPrefStr("purge", null);
			// The purge flag matches an "A" anywhere in the pref, in either case.
			if(sPurge != null && (sPurge.contains("A") || sPurge.contains("a")))
				bPurgeDb = true;
			
			// Determine if we are database conduits
			String sConduits = App.DB.getPrefStr("conduits", "ADTM"); // Default is to have ALL conduits enabled
			// The default "ADTM" contains "A", so conduits are database based when the pref is
			// unset.
			if(sConduits != null && (sConduits.contains("A") || sConduits.contains("a")))
				bDbBasedConduits = true;

			// An empty conduit string is also treated as database based.
			if(sConduits == null || sConduits.equals(""))
				bDbBasedConduits = true;
			
			// Always specify database based conduits
			if(!bUseConduits)
				bDbBasedConduits = true;

			bReread = false;
			if(App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts") == 0)
				bReread = true;

			bReread_DjoBased = false;
			if(App.DB.getPrefLong("lastSyncToAndroid") == 0)
				bReread_DjoBased = true;

			Log.d("ContactsSync20", "-- Sync Settings --");
			Log.d("ContactsSync20", "  Purging: " + bPurgeDb);
			Log.d("ContactsSync20", "  Default Account Name: " + m_sDefaultAccountName);
			Log.d("ContactsSync20", "  Default Account Type: " + m_sDefaultAccountType);
			Log.d("ContactsSync20", "  Syncing Groups: " + isGroupSupported());
			Log.d("ContactsSync20", "  Reread Native: " + bReread);
			Log.d("ContactsSync20", "  Reread DJO: " + bReread_DjoBased);
			
			// Translate SYNC_DIRECTION_BOTH to SYNC_DIRECTION_HH_TO_PC if sync PC to android is disabled
			if(m_bSyncPCToAndroid == false && lSyncDirection == 0)
				lSyncDirection = -1;
			
			// Stop from the CLDB to Android if sync android to PC is disabled. Translate SYNC_DIRECTION_BOTH to SYNC_DIRECTION_PC_TO_HH
			if(m_bSyncAndroidToPC == false && lSyncDirection == 0)
				lSyncDirection = 1;
			
			// Errors from here on are logged but leave the result as it was
			try
			{
				// By this point, direction 0 has been narrowed to -1 or 1 by the settings. When
				// the conduits are not database based, no records move and bResult stays true.
				if(bDbBasedConduits)
				{
					// A purge skips reading device contacts into the CLDB. With a purge and
					// direction -1, neither step runs and the result stays true.
					if(!bPurgeDb && !m_bCancel && (lSyncDirection == 0 || lSyncDirection == -1))
						bResult = syncToCLDB();
					else
						bResult = true;

					if(bResult)
					{
						// Direction -1 has already been pushed to the CLDB, so there is nothing
						// left to do here. On a cancel, bResult keeps the value from the first
						// step.
						if(!m_bCancel && (lSyncDirection == 0 || lSyncDirection == 1))
							bResult = syncToAndroidDB();
						else if(!m_bCancel && lSyncDirection == -1)
							bResult = true;
						else if(m_bCancel)
							Log.d("ContactsSync20", "Skipping syncToAndroidDB() since canceling");
					}
					
					// If the sync was successful, then set the pre track time
					if(bResult)
					{
						App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1, false);
						App.DB.setPrefBool("nativeRereadContacts", false);
					}
						
					// A cancel overrides any earlier success, after the prefs above have already
					// been written.
					if(m_bCancel == true)
						bResult = false;
				}

				// This runs whether or not the conduits are database based, and also after a
				// failed sync.
				int iDeviceVersion = App.GetSdkVersion();
				App.DB.setPrefLong("deviceOsVersion", iDeviceVersion, false);
				
				logTimeUsed();
			}
			catch(Exception e)
			{
				// A throw reports false, even after a successful step.
				Log.e("ContactsSync20", "ContactsSync20.sync()", e);
				bResult = false;
			}
		}
		catch(Exception e)
		{
			bResult = false;
			Log.e("ContactsSync20", "ContactsSync20.sync()", e);
		}

		// Whole seconds, split for the log. For example, 125 s is logged as "2 minutes, 5
		// seconds".
		long lTimeUsed = ((System.currentTimeMillis() - lTimeStarted) / 1000);
		Log.d("ContactsSync20", "Sync Time: " + lTimeUsed/60 + " minutes, " + lTimeUsed%60 + " seconds");
		
		SYNCRESULT_RESULT = bResult;
		
		Log.d("ContactsSync20", "SYNC END (" + bResult + ")");

		m_bSyncing = false;
		return bResult;
	}

	/**
	 * Remove a specific record by the Android contact ID
	 * @param lID The Android contact ID
	 * @return false if the delete failed
	 */
	@Override
	public boolean deleteRecord(long lID)
	{
		boolean bResult = true;
		
		if(hasPermissions() == false)
		{
			Log.d("ContactsSync20", "deleteRecord() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		
		try
		{
			String sWhere = FIELD_CONTACTID + "=?";
			String[] arraySelectionArgs = { Long.toString(lID) };
			// The delete uses the contact URI with the ID appended and also filters on the contact
			// ID.
			Uri uriContact = Uri.withAppendedPath(CONTACT_URI, Long.toString(lID));

			try
			{
				// The row count is not checked, so deleting a missing contact still returns true.
				mContent.delete(uriContact, sWhere, arraySelectionArgs);
			}
			catch(Exception e)
			{
				Log.e("ContactsSync20", "deleteRecord(" + lID + ")", e);
				// If the filtered delete throws, the delete is retried without a selection. A
				// second throw is caught below and returns false.
				mContent.delete(uriContact, null, null);
				Log.d("ContactsSync20", "deleteRecord() alternate delete successful");
			}
		}
		catch(Exception e)
		{
			bResult = false;
			Log.e("ContactsSync20", "deleteRecord(" + lID + ")", e);
		}

		return bResult;
	}

	private int deleteDataRows(long lAndroidContactID, Uri uri, String sMimeType)
	{
		int iDeleted = 0;
		String sWhere = FIELD_CONTACTID + "=?";
		sWhere += " AND " + FIELD_MIMETYPE + "=?";
		String[] arraySelectionArgs = { Long.toString(lAndroidContactID), sMimeType };

		// This returns the number of rows deleted. Provider exceptions propagate to the caller.
		iDeleted = mContent.delete(uri, sWhere, arraySelectionArgs);
		return iDeleted;
	}
	
	private long findFirstDataRow(long lAndroidContactID, Uri uri, String sMimeType)
	{
		long lDataID = 0;
		
		String sWhere = FIELD_CONTACTID + "=?";
		String[] arraySelectionArgs;

		// A null or empty MIME type matches every data row of the contact.
		if(sMimeType != null && sMimeType.equals("") == false)
		{
			sWhere += "AND " + FIELD_MIMETYPE + "=?";
			arraySelectionArgs = new String[2];
			arraySelectionArgs[1] = sMimeType;
		}
		else
			arraySelectionArgs = new String[1];
		
		// The contact ID always binds to the first placeholder, and the MIME type, when present,
		// binds to the second.
		arraySelectionArgs[0] = Long.toString(lAndroidContactID);
		
		String sColumns[] = {FIELD_ROWID};
		Cursor cursor = mContent.query(uri, 
								sColumns,
								sWhere,
								arraySelectionArgs, 
								null);
		// This returns 0 when the cursor is null or empty. No sort order is given, so "first" is
		// the provider's default order.
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			lDataID = cursor.getLong(0);
		}
		
		if(cursor != null)
			cursor.close();
		
		return lDataID;
	}
	

	private void updateSyncCallback(int iStage, int iCurrentRecord, int iTotalRecords)
	{
		// Status is forwarded only when a callback has been set.
		if(mSyncCallback != null)
		{
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(iStage, iCurrentRecord, iTotalRecords);
		}
	}

	/**
	 * Set the callback for updating the UI
	 * @param syncCallback
	 */
	@Override
	public void setSyncCallback(ContactsSync.SyncCallback syncCallback)
	{
		mSyncCallback = syncCallback;
	}

////////////////////////////////////// SYNCING TO CLDB DATABASE FILE //////////////////////////////////////

	protected boolean syncRecordToCLDB2(long lAndroidID_Contact, long lAndroidID_RawContact)
	{
		return syncRecordToCLDB2(lAndroidID_Contact, lAndroidID_RawContact, 0, null);
	}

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
							
					    	ExistingAddress.AddressFreeform = cursorContact.getString(ClxContacts.Fields.getAddressFreeformAddressCol(iLoop));
					    	ExistingAddress.MapFile = cursorContact.getString(ClxContacts.Fields.getAddressMapFileCol(iLoop));
					    	ExistingAddress.MapFileOther = cursorContact.getString(ClxContacts.Fields.getAddressMapFileOtherCol(iLoop));
					    	ExistingAddress.Latitude = cursorContact.getDouble(ClxContacts.Fields.getAddressLatitudeCol(iLoop));
					    	ExistingAddress.Longitude = cursorContact.getDouble(ClxContacts.Fields.getAddressLongitudeCol(iLoop));
					    	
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

							valuesContact.put(ClxContacts.Fields.getEmailValue(iEmailMappedType), sEmail);
							valuesContact.put(ClxContacts.Fields.getEmailLabel(iEmailMappedType), iEmailType);
							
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
							
							valuesContact.put(ClxContacts.Fields.getPhoneValue(iPhoneIndex), sPhone);
							valuesContact.put(ClxContacts.Fields.getPhoneLabel(iPhoneIndex), iPhoneType);
							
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
							
							valuesContact.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddressIndex), sStreet);
							valuesContact.put(ClxContacts.Fields.getAddressLabel(iAddressIndex), iAddressType);
							
							// Only insert custom label if iAddressType is 0
							if (iAddressType == 0)
								valuesContact.put(ClxContacts.Fields.getAddressCustomLabel(iAddressIndex), dataCursor.getString(2));

							valuesContact.put(ClxContacts.Fields.getAddressStreetAddress(iAddressIndex), dataCursor.getString(3));
							valuesContact.put(ClxContacts.Fields.getAddressCity(iAddressIndex), dataCursor.getString(6));
							valuesContact.put(ClxContacts.Fields.getAddressState(iAddressIndex), dataCursor.getString(7));
							valuesContact.put(ClxContacts.Fields.getAddressZipCode(iAddressIndex), dataCursor.getString(8));
							valuesContact.put(ClxContacts.Fields.getAddressCountry(iAddressIndex), dataCursor.getString(9));
	
							// If any address part is blank, clear the geocode data
							if (isBlankString(valuesContact, ClxContacts.Fields.getAddressStreetAddress(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.Fields.getAddressCity(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.Fields.getAddressState(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.Fields.getAddressZipCode(iAddressIndex)) ||
									isBlankString(valuesContact, ClxContacts.Fields.getAddressCountry(iAddressIndex))) {
								valuesContact.put(ClxContacts.Fields.getAddressLatitude(iAddressIndex), 0);
								valuesContact.put(ClxContacts.Fields.getAddressLongitude(iAddressIndex), 0);
								valuesContact.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddressIndex), "");
								valuesContact.put(ClxContacts.Fields.getAddressMapFile(iAddressIndex), "");
								valuesContact.put(ClxContacts.Fields.getAddressMapFileOther(iAddressIndex), "");								
							}
							
							// Keep the geocode data of an existing address that moved to another index
							for (ExistingAddressInfo ExistingAddressCur : alExistingAddresses) {
								if (ExistingAddressCur.AddressFreeform != null && ExistingAddressCur.AddressFreeform.length() > 0) {
									if (valuesContact.containsKey(ClxContacts.Fields.getAddressFreeFormAddress(iAddressIndex))) {
										if (ExistingAddressCur.AddressFreeform.equalsIgnoreCase(valuesContact.getAsString(ClxContacts.Fields.getAddressFreeFormAddress(iAddressIndex)))) {
											valuesContact.put(ClxContacts.Fields.getAddressLatitude(iAddressIndex), ExistingAddressCur.Latitude);
											valuesContact.put(ClxContacts.Fields.getAddressLongitude(iAddressIndex), ExistingAddressCur.Longitude);
											valuesContact.put(ClxContacts.Fields.getAddressMapFile(iAddressIndex), ExistingAddressCur.MapFile);
											valuesContact.put(ClxContacts.Fields.getAddressMapFileOther(iAddressIndex), ExistingAddressCur.MapFileOther);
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
							
							valuesContact.put(ClxContacts.Fields.getIMValue(iIMIndex), sIMAdress);
							valuesContact.put(ClxContacts.Fields.getIMLabel(iIMIndex), iIMType);
							
							// Only insert custom label if iIMType is 0
							if (iIMType == 0)
								valuesContact.put(ClxContacts.Fields.getIMCustomLabel(iIMIndex), dataCursor.getString(2));

							valuesContact.put(ClxContacts.Fields.getIMServiceProtocol(iIMIndex), dataCursor.getInt(4));
							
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
							
							valuesContact.put(ClxContacts.Fields.getURLLabel(iWebsiteIndex), iWebsiteType);
							valuesContact.put(ClxContacts.Fields.getURLURL(iWebsiteIndex), sWebsite);

							// Only insert custom label if iWebsiteType is 0
							if (iWebsiteType == 0)
								valuesContact.put(ClxContacts.Fields.getURLLabelValue(iWebsiteIndex), dataCursor.getString(2));
							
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
						if ("com.motorola.android.buacontactadapter".equalsIgnoreCase(m_sAccountType)) {
							long lEventDate = dataCursor.getLong(0);
							dtEvent = new Date(lEventDate);
						}
						else if ("com.google".equalsIgnoreCase(m_sAccountType) || 
								"com.htc.android.pcsc".equalsIgnoreCase(m_sAccountType) ||
								"vnd.sec.contact.phone".equalsIgnoreCase(m_sAccountType) ||
								(m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))) {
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
								
								valuesContact.put(ClxContacts.Fields.getPhoneValue(iPhoneIndex), sPhone);
								valuesContact.put(ClxContacts.Fields.getPhoneLabel(iPhoneIndex), 14);
								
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
				valuesContact.put(ClxContacts.Fields.getPhoneValue(iPhoneIndex), "");
			}
			
			// Email slots fill out of order, so each one is checked by key rather than continuing
			// from the index.
			for (int iFieldIndex=1;iFieldIndex <= 3;iFieldIndex++) { // Clear out email fields not affected
				if (!valuesContact.containsKey(ClxContacts.Fields.getEmailValue(iFieldIndex)))
					valuesContact.put(ClxContacts.Fields.getEmailValue(iFieldIndex), "");
			}
			
			// Unused address slots also lose their geocode data.
			for (;iAddressIndex <= 3;iAddressIndex++) {
				valuesContact.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressCustomLabel(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressStreetAddress(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressCity(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressState(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressZipCode(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressCountry(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressLatitude(iAddressIndex), 0);
				valuesContact.put(ClxContacts.Fields.getAddressLongitude(iAddressIndex), 0);
				valuesContact.put(ClxContacts.Fields.getAddressMapFile(iAddressIndex), "");
				valuesContact.put(ClxContacts.Fields.getAddressMapFileOther(iAddressIndex), "");
			}
			for (;iIMIndex <= 3;iIMIndex++) { // Clear out IM fields not affected
				valuesContact.put(ClxContacts.Fields.getIMValue(iIMIndex), "");
			}
			for (;iWebsiteIndex <= 3;iWebsiteIndex++) { // Clear out website fields not affected
				valuesContact.put(ClxContacts.Fields.getURLURL(iWebsiteIndex), "");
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
    
    @Override
    public boolean syncDeleteAndroidRecords()
    {
        final String[]  sIdFields     = new String[1];
        sIdFields[0] = "id";
        ArrayList<Long> lstDeletedIds = new ArrayList<Long>();
        HashMap<Long, Long>  hashAndroidToDM = new HashMap<Long, Long>(); // Master contact id to the last native id seen for it
        ArrayList<String> lstArgs = new ArrayList<String>();
        
        final String[]       COLUMNS_TO_NAME    = { "fullName", "_id" };
        final String[]       sNameWhereArgs     = { "0" };
        boolean              bAllowDJODeletes   = App.getPrefBool("syncAllowDeletesFromNativeDJOAccount");
        Cursor               cursor             = null;
        
        try 
        {
            Log.d("ContactsSync20", "syncDeleteAndroidIds()");
            
            loadSettings();
            
            initializeSync();

            long time = System.currentTimeMillis();

            // Build the where clause manually so we only look at records of the accounts being synced
            String   sWhere;
            String[] sWhereArgs = null;
            if(m_sAccountEntries != null)
            {
               lstArgs.clear();
               // Produces "(deleted=?) AND ((type=? AND name=?) OR (type=? AND name=?) ...)". Its
               // arguments are "0" followed by a type and name pair per account, in the same order
               // as the placeholders.
               sWhere  = "(" + FIELD_DELETED + "=?) AND (";
               lstArgs.add("0");
                   
               for(int i=0, iCount=m_sAccountEntries.length; i < iCount; i++)
               {
                   if(i > 0)
                       sWhere += " OR ";
                   
                   sWhere += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
                   
                   // 0 is account type, 1 is account name
                   lstArgs.add(m_sAccountEntries[i][0]);
                   lstArgs.add(m_sAccountEntries[i][1]);
               }
               
               sWhere += ")";
               
               sWhereArgs = lstArgs.toArray(new String[lstArgs.size()]);
            }
            else
            {
                // No filter on allowed account types so just return all
                sWhere     = FIELD_DELETED + "=?";
                sWhereArgs = new String[1];
                sWhereArgs[0] = "0";
            }

            final String[] DELETED_COLS =   { FIELD_ROWID, FIELD_MASTER_CONTACTID };
            // The scan below merges this cursor with our id list, so both must be in ascending
            // order. Rows flagged deleted, and rows outside the synced accounts, are left out here
            // so they look deleted.
            cursor = mContent.query(CONTACT_URI, DELETED_COLS, sWhere, sWhereArgs, FIELD_ROWID + " ASC");
            
            Log.d("ContactsSync20", "Building id list from our db");

            // Each entry's native id is compared with the cursor's row id in the merge below.
            ArrayList<ClSqlDatabase.IdInfo> lstIdInfoFromDb = App.DB.getContactIdInfo(0L, "id ASC"); // Build ids in sort order
            
            boolean bStillHaveRecords = cursor.moveToFirst();
            int     iNumDatabaseRecords = lstIdInfoFromDb.size();
            long    lAndroidID  = 0; // Current native record id
            long    lMasterID   = 0; // Master contact id of the current native record
            
            if(bStillHaveRecords)
            {
                lAndroidID = cursor.getLong(0);
                lMasterID  = cursor.getLong(1);
            }

            addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - time);

            Log.d("ContactsSync20", "CL Count: " + iNumDatabaseRecords + ", Android Count: " + cursor.getCount());
                        
            int iAccountCount = m_sAccountEntries.length;
            time = System.currentTimeMillis();
            
            // Walk both id lists in ascending order, a database record with no native match has been deleted in native
            int iRecord = 0;
            int iPos = 0;
            boolean bHaveRecords = iNumDatabaseRecords > 0;
            while(bHaveRecords && !m_bCancel)
            {
                checkPause();
                // iRecord counts database records visited and feeds the progress callback.
                iRecord++;
                updateSyncCallback(ContactsSync.SyncCallback.STAGE_CHECKING_FOR_DELETES, iRecord, iRecord+1);
                
                ClSqlDatabase.IdInfo infoDatabase = lstIdInfoFromDb.get(iPos);
                long lDatabaseAutoId    = infoDatabase.m_lAutoId;
                long lDatabaseAndroidId = infoDatabase.m_lAndroidId; // The native contact id associated with our record
                if(bStillHaveRecords && USE_MERGED_RECORDS)
                {
                    // Advance the native cursor, skipping over records whose master contact was already seen
                    while(bStillHaveRecords && (lAndroidID < lDatabaseAndroidId || hashAndroidToDM.get(lMasterID) != null))
                    {
                        if(hashAndroidToDM.get(lMasterID) != null)
                            Log.d("ContactsSync20", "Skipping over merged record: " + lAndroidID);
                        
                        // Only rows the cursor steps past are recorded. The row that stops the
                        // loop is recorded when a later database record moves the cursor on.
                        hashAndroidToDM.put(lMasterID, lAndroidID);
                        
                        bStillHaveRecords = cursor.moveToNext();
                        if(bStillHaveRecords)
                        {
                            lAndroidID = cursor.getLong(0);
                            lMasterID  = cursor.getLong(1);
                        }
                    }
                }
                else if(bStillHaveRecords)
                {
                    // Without merged-record handling, only the id order is used and the master id
                    // is never read.
                    while(bStillHaveRecords && lAndroidID < lDatabaseAndroidId)
                    {
                        bStillHaveRecords = cursor.moveToNext();
                        if(bStillHaveRecords)
                            lAndroidID = cursor.getLong(0);
                    }
                }
                
                // The native cursor has moved past this record's native id or has run out, so the
                // native record is gone. A native id of 0 means the record was never linked to a
                // native contact, so it is never treated as deleted.
                if((lAndroidID > lDatabaseAndroidId || !bStillHaveRecords) && lDatabaseAndroidId != 0)
                {
                    // Only delete records that belong to one of the accounts being synced
                    boolean bSyncThisNativeContact = false;
                    for(int i=0; i < iAccountCount; i++)
                    {
                        // The match ignores case. A record with a null or empty account name or
                        // type matches no entry, so it is never deleted.
                        boolean bFromAccount = (infoDatabase.m_sAccountName != null && infoDatabase.m_sAccountType != null) && (infoDatabase.m_sAccountName.length() > 0 && infoDatabase.m_sAccountType.length() > 0) &&
                                                infoDatabase.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[i][1]) && infoDatabase.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[i][0]);
                        if(bFromAccount)
                        {
                            bSyncThisNativeContact = true;
                        }
                    }
                    
                    if(!bSyncThisNativeContact)
                    {
                        Log.d("ContactsSync20", "Ignoring delete since account not in sync (" + infoDatabase.m_sAccountName + ", " + infoDatabase.m_sAccountType + ") " + lDatabaseAutoId);
                    }
                    else if (infoDatabase.m_sAccountType != null && infoDatabase.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(mContext)) && App.getUIMode() != CLPreferences.UI_MODE_DIRECT && !bAllowDJODeletes)
                    {
                        Log.d("ContactsSync20", "Ignoring delete since in DJO account");
                    }
                    else
                    {
                        // Only our auto ids are collected here. Nothing is deleted until the whole
                        // scan has finished and the count has been checked against the limit.
                        lstDeletedIds.add(lDatabaseAutoId);
                    }
                }
                
                // Get next record
                iPos++;
                bHaveRecords = iPos < iNumDatabaseRecords;
                
            } // End while

            addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - time);
            time = System.currentTimeMillis();            

            // Do the deletes
            int iSize = lstDeletedIds.size();
            Log.d("ContactsSync20", "syncDeleteAndroidRecords() found " + iSize + " deletes");
            
            boolean bSkipDeletes = false;
            
            Log.d("ContactsSync20", "Records in DJO: " + iNumDatabaseRecords + ", Records deleted in native: " + iSize);
            // Deletes are skipped once they reach 90% of our records, truncated. For example, 100
            // records give a limit of 90, and 5 records give (int)4.5 = 4. With a single record
            // the limit is 0, so its delete is never applied.
            if(iSize >= (int)(((double)iNumDatabaseRecords) * 0.90))
            {
                // Too many records deleted in native, skip the deletes
                Log.d("ContactsSync20", "Ignoring deletes, since too many deleted in native");
                
                bSkipDeletes = true;
            }
            
            if(!bSkipDeletes)
            {
                // A cancel stops the deletes partway, and records already deleted stay deleted.
                for(int i=0, iCount=iSize; i < iCount  && !m_bCancel; i++)
                {                
                    checkPause();
                    long androidId = lstDeletedIds.get(i);
                    
                    // Only the first five deletes log a name, because each name lookup costs a
                    // database query.
                    if(i < 5)
                    {
                        if(Log.isEnabled())
                        {
                            String sName = "";
                            
                            // The same one-element argument array is reused for every name lookup.
                            sNameWhereArgs[0] = Long.toString(androidId);
                            
                            Cursor cursorName = App.DB.getContacts(COLUMNS_TO_NAME, "_id=?", sNameWhereArgs);
                            if(cursorName != null)
                            {
                                if(cursorName.moveToFirst())
                                    sName = cursorName.getString(0);
                                
                                cursorName.close();
                            }
                            
                            Log.d("ContactsSync20", "Deleting id " + androidId + " (" + sName + ")");
                        }
                    }
                    else if(i == 5)
                        Log.d("ContactsSync20", "Deleting more...");
                    
                    int iDeleted = App.DB.deleteContact(androidId);
                    // A return of 0 counts as a failed delete.
                    if(iDeleted > 0)
                        SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
                } // end for
                
                
                long deleteTime = System.currentTimeMillis() - time;
                Log.d("ContactsSync20", "syncDeleteAndroidRecords() - deletes completed (" + deleteTime + "ms)");
                addTimeUsed("Sync deletes from android", deleteTime);
            } // End if !bSkipDeletes
        } // End try
        catch (Exception err)
        {
            Log.e("ContactsSync20", "syncDeleteAndroidRecords()", err);
        }
        
        // The cursor is closed after the catch, so it is also closed when the scan throws.
        if(cursor != null)
            cursor.close();
        
        // Always returns false, whatever was deleted.
        return false;
    } // end syncDeleteAndroidRecords()

    
    private String lookupGroupName(long lGroupID)
    {
        String     sReturn   = null;
        Cursor     cursor    = null;
        final String   sWhere    = "_id=?";
        final String[] sWhereArg = new String[] { Long.toString(lGroupID) };
    
        cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhere, sWhereArg, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                sReturn = cursor.getString(0);
            
            cursor.close();
            cursor = null;
        }
        
        return sReturn;
    }
    
    private boolean buildGroupMap()
    {
        Cursor cursor = null;
        final String sWhere = "deleted=?";
        final String[] sWhereArgs = new String[] { "0" };
        
        Log.d("ContactsSync20", "buildGroupMap()"); 
        
        try
        {
            m_hashGroupIdToName = new Hashtable<Long, String>();
            m_hashGroupNameToId = new Hashtable<String, Long>();
            m_hashGroupIdToType  = new Hashtable<Long, String>();

            cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhere, sWhereArgs, null);
            m_lSystemGroupContactsID = 0;
            
            if(cursor != null)
            {
                long        potentialSystemContactGroup = 0;
                String title = "";
                String groupType = "";
                String accountName = "";
                String accountType = "";
                
                Log.d("ContactsSync20", "Found " + cursor.getCount() + " groups");
                
                boolean bStillHaveRecords = cursor.moveToFirst();
                while(bStillHaveRecords)
                {
                    title          = cursor.getString(0); // Title can be null
                    long lId       = cursor.getLong(1);
                    String systemId    = cursor.getString(2);
                    
                    // The account columns are read only when the group projection has more than
                    // five columns. Otherwise accountName and accountType stay "" and are used
                    // only in the log.
                    if(FIELDS_GROUP.length > 5)
                    {
                        accountName = cursor.getString(4);
                        accountType = cursor.getString(5);
                    }
                    
                    groupType = cursor.getString(4);
                    
                    if(groupType != null)
                        m_hashGroupIdToType.put(lId, groupType);
                    
                    if(title != null)
                    {
                        // A group whose system id is "Contacts" is kept out of the name maps. The
                        // first one found becomes the system group.
                        if(systemId == null || !systemId.equalsIgnoreCase("Contacts"))
                        {
                            Log.d("ContactsSync20", "Group: \"" + title + "\" [" + lId + "] (" + accountName + ", " + accountType + ")");

                            m_hashGroupIdToName.put(lId, title);
                            // If two groups share a title, the later one replaces the earlier one
                            // in the name-to-id map.
                            m_hashGroupNameToId.put(title, lId);
                            
                            // Remember a group with this name as a fallback system group
                            if(title.equalsIgnoreCase("System Group: My Contacts"))
                                potentialSystemContactGroup = lId;
                        }

                        if(systemId != null && systemId.equalsIgnoreCase("Contacts"))
                        {
                            if(m_lSystemGroupContactsID == 0)
                                m_lSystemGroupContactsID = lId;
                            
                            
                            Log.d("ContactsSync20", "Group: \"" + title + "\" [" + lId + "] (Contact System Group) (" + accountName + ", " + accountType + ")");
                        }
                    }
                    
                    bStillHaveRecords = cursor.moveToNext();
                }
    
                cursor.close();
                cursor = null;
                
                // The fallback titled group is used only when no group carries the "Contacts"
                // system id.
                if(m_lSystemGroupContactsID == 0 && potentialSystemContactGroup != 0)
                {
                    Log.d("ContactsSync20", "Using potential system group as actual system group (" + potentialSystemContactGroup + ")");

                    m_lSystemGroupContactsID = potentialSystemContactGroup;
                }
                
                // Look for a deleted system group
                if(m_lSystemGroupContactsID == 0)
                {
                    Log.d("ContactsSync20", "No system group found, checking for deleted system group");

                    final String FIELD_SYSTEMID = "system_id";
                    final String sWhereDeleted = FIELD_SYSTEMID + "=?";
                    final String[] sWhereArgsDeleted = new String[] { "Contacts" };

                    // This query has no deleted filter, so a system group flagged deleted can
                    // still supply the id.
                    cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhereDeleted, sWhereArgsDeleted, null);
                    
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                            m_lSystemGroupContactsID = cursor.getLong(1);
                        
                        cursor.close();
                    }
                    cursor = null;

                }
                
                if(m_lSystemGroupContactsID == 0)
                    Log.d("ContactsSync20", "Unable to find system group");
                else
                    Log.d("ContactsSync20", "Found system group " + m_lSystemGroupContactsID);
            }
        }
        catch (Exception e)
        {
            Log.e("ContactsSync20", "buildGroupMap()", e);
        }
        
        // Closes a cursor left open when the first block threw.
        if(cursor != null)
            cursor.close();

        // Map the contact groups of the current account by name, account name and account type
        try
        {
            ArrayList<ContactsSync.ContactGroup> lstGroups = getContactGroups(mContext, m_sAccountName, m_sAccountType);
            
            m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
            
            if(lstGroups != null)
            {
                for(int i=0, iCount=lstGroups.size(); i < iCount; i++)
                {
                    ContactsSync.ContactGroup group = lstGroups.get(i);
                    
                    // A null name becomes "" so the key does not start with "null".
                    if(group.m_sName == null)
                        group.m_sName = "";
                    
                    String sName = "";
                    if(group.m_sAccountName != null && group.m_sAccountType != null)
                        sName = group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                    else
                        sName = group.m_sName + "--"; // + the "-" in-between the account name and type
                    
                    // Keys are uppercased here and at lookup, so a name differing only in case
                    // maps to the same group. It also means the later of two such groups wins.
                    sName = sName.toUpperCase(); // Ignore case
                    
                    m_hashGroupNameToContactGroup.put(sName, group);
                }
                
                Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found " + lstGroups.size() + " records");
            }
            else
                Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found no records");
        }
        catch (Exception e)
        {
            Log.e("ContactsSync20", "buildGroupMap() (2)", e);
        }
        
        // If the first block threw before creating the maps, this line throws as well.
        Log.d("ContactsSync20", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");
        
        // Always returns false. Callers learn the result only through the maps and
        // m_lSystemGroupContactsID.
        return false;
    } // buildGroupMap()
    
    /**
     * If the contact group name given (with our sync info) is in our group name list then return true if it is flagged as
     *  being synced or is not a com.google group, otherwise false. If it is not in our group name list then return false for
     *  a com.google account, otherwise true. Returns false if the group name list has not been built.
     */
    protected boolean isGroupSyncable(String sName)
    {
        // Everything returns false until buildGroupMap has built the map.
        if(m_hashGroupNameToContactGroup != null)
        {
            String sKey = "";
            
            if(m_sAccountName != null && m_sAccountType != null)
                sKey = sName + "-" + m_sAccountName + "-" + m_sAccountType;
            else
                sKey = sName + "--"; // + the "-" in-between the account name and type
           
            sKey = sKey.toUpperCase(); // Ignore case
            
            ContactsSync.ContactGroup group = m_hashGroupNameToContactGroup.get(sKey);
            if(group != null)
            {
                // Groups outside "com.google" are always syncable. A "com.google" group is
                // syncable only when it is flagged as synced.
                if(group.m_sAccountType == null || !group.m_sAccountType.equalsIgnoreCase("com.google") || group.m_bSynced)
                {
                    Log.d("ContactsSync20", "isGroupSyncable() returning true (not google account or group is in sync");
                    return true;
                }
                Log.d("ContactsSync20", "isGroupSyncable() returning false (google account and group not in sync");
            }
            else if(m_sAccountType == null || !m_sAccountType.equalsIgnoreCase("com.google"))
            {
                Log.d("ContactsSync20", "isGroupSyncable() returning true (new group and not google account)");
                return true;
            }
            else
            {
                Log.d("ContactsSync20", "isGroupSyncable() returning false (new group and is google account)");
            }
        }
        else
            Log.d("ContactsSync20", "isGroupSyncable() m_hashGroupNameToContactGroup is null");
        
        return false;
    } // end isGroupSyncable()
    
    /**
     * Find the group ID for the given name with the current sync info. Return 0 if group is not found.
     */
    protected long getGroupID(String sName)
    {
        return getGroupID(sName, m_sAccountType, m_sAccountName);
    }
    
    /**
     * Returns 0 when the map is not built or has no group under the key. Callers cannot tell these
     * two cases apart.
     */
    protected long getGroupID(String sName, String sAccountType, String sAccountName)
    {
        if(m_hashGroupNameToContactGroup != null)
        {
            String sKey = "";
            
            // A null account name or type uses the "--" key, the same form used for groups without
            // an account.
            if(sAccountName != null && sAccountType != null)
                sKey = sName + "-" + sAccountName + "-" + sAccountType;
            else
                sKey = sName + "--"; // + the "-" in-between the account name and type
           
            sKey = sKey.toUpperCase(); // Ignore case
            
            ContactsSync.ContactGroup group = m_hashGroupNameToContactGroup.get(sKey);
            if(group != null)
                 return group.m_lID;
        }
        
        return 0;
    }
     
    /**
     * Helper function to delete all the contacts in the phone, used for testing.
     */
    @Override
    public boolean debugPurgeAllContacts()
    {
        return debugPurgeAllContacts(null);
    }

    /**
     * Helper function to delete all the contacts in the phone, used for testing. Deletes in bulk first, then deletes any
     *  remaining records one by one and removes all groups.
     */
    @Override
    public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback callback)
    {
        final String   sWhere     = FIELD_DELETED + "=?";
        final String[] sWhereArgs = new String[] { "0" };
        final String[] COLUMNS    = { FIELD_ROWID };
        
        ArrayList<Long> lstIds    = new ArrayList<Long>();
        boolean       bSuccess     = false;
        
        try
        {
            Log.d("ContactsSync20", "debugPurgeAllContacts() START");
            
            // Bulk delete of every contact not flagged deleted. bSuccess reflects only this step.
            mContent.delete(CONTACT_URI, sWhere, new String[] { "0" });
            bSuccess = true;
            
            Log.d("ContactsSync20", "debugPurgeAllContacts() END");
        } catch (Exception e)
        {
            Log.e("ContactsSync20", "debugPurgeAllContacts()", e);
        }
        
        try
        {
            // Delete any remaining records one at a time
            Cursor cursor = mContent.query(CONTACT_URI, COLUMNS, sWhere, sWhereArgs, null);
            if(cursor != null)
            {
                boolean bStillHaveRecords = cursor.moveToFirst();
                while(bStillHaveRecords)
                {
                    lstIds.add(cursor.getLong(0));
                    
                    bStillHaveRecords = cursor.moveToNext();
                }
                
                cursor.close();
                cursor = null;
            }
            
            int iCount = lstIds.size();
            final String   sWhereId     = FIELD_ROWID + "=?";
            final String[] sWhereIdArgs = new String[1];
            
            Log.d("ContactsSync20", "debugPurgeAllContacts() deleting " + iCount + " records manually");
            
            int iRecordsDeleted = 0;
            int iFailedToDelete = 0;
            
            for(int i=0; i < iCount && !m_bCancel; i++)
            {
                Long lId = lstIds.get(i);
                
                // The id is passed both in the URI and in the where clause.
                sWhereIdArgs[0] = Long.toString(lId.longValue());

                try
                {
                    Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lId.longValue()));
                    iRecordsDeleted += mContent.delete(uri, sWhereId, sWhereIdArgs);
                } catch (Exception e)
                {
                    Log.e("ContactsSync20", "debugPurgeAllContacts() - deleting record", e);
                    // A failure on one record is counted and the loop goes on to the next.
                    iFailedToDelete++;
                }
                
                if(callback != null)
                    callback.OnDelete(iRecordsDeleted, iCount, iFailedToDelete);
            }

            // Every group row is deleted, with no account or deleted filter.
            mContent.delete(CONTACT_GROUP_URI, null, null);
        } catch (Exception e)
        {
            Log.e("ContactsSync20", "debugPurgeAllContacts() (2)", e);
        }
        
        // OnComplete is called even when either block threw.
        if(callback != null)
            callback.OnComplete();
        
        return bSuccess;
    } // end debugPurgeAllContacts()

    @Override
	public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback callback) 
	{
		if( !hasPermissions() )
		{
			Log.d("ContactsSync20", "purgeContactsByAccount() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
		else
		{
            ArrayList<Long> aList = new ArrayList<Long>();			
			boolean bRtn = false;
			
			Log.d("ContactsSync20", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType +") START");
			try
			{
                // A null or empty account name widens the purge to every account of the given
                // type. Only rows whose deleted flag is 0 are matched.
                if( sAccountName != null && sAccountName.length() > 0 )
                    mContent.delete(CONTACT_URI, FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] {"0", sAccountName, sAccountType});
                else
                {
                    mContent.delete(CONTACT_URI, FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] {"0", sAccountType});
                }
                
                bRtn = true;
			}
			catch (Exception ex)
			{
				Log.e("ContactsSync20", "purgeContactsByAccount()", ex);
			}
			
			// Second pass: whatever the bulk delete left is removed one row at a time. bRtn is
			// already true if the bulk delete did not throw, so a failure here still returns true.
			try
			{
                //Collect the row ids of the account's remaining contacts
                String sSelection = null;
                String aArgs[] = null;
                if( sAccountName != null && sAccountName.length() > 0 )
                {
                    sSelection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
                    aArgs = new String[] {"0", sAccountName, sAccountType};
                }
                else
                {
                    sSelection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
                    aArgs = new String[] {"0", sAccountType}; 
                }
                
                Cursor cursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sSelection, aArgs, null);
                if( cursor != null )
                {
                	boolean bMoved = cursor.moveToFirst();
                	while(bMoved)
                	{
                		long lRowId = cursor.getLong(0);
                		aList.add(lRowId);
                		
                		bMoved = cursor.moveToNext();
                	}
                	cursor.close();
                }
                
                //Manually delete the rows which are still there
                int nCount = aList.size();
                String sSelectionId = FIELD_ROWID + "=?";
                String aSelectionId[] = new String[1];
                Log.d("ContactsSync20", "purgeContactsByAccount() deleting " + nCount + " records manually");
                // Cancel and the callback stop only this row loop; the groups below are still
                // deleted.
                for( int i = 0; i < nCount && !m_bCancel; i++ )
                {
                	long lRowId = aList.get(i);
                	aSelectionId[0] = Long.toString(lRowId);
                	try
                	{
                		mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lRowId)), sSelectionId, aSelectionId);
                	}
                    catch (Exception ex)
                    {
                        Log.e("ContactsSync20", "purgeContactsByAccount() - deleting record", ex);
                    }

	                // The percent uses the index of the row just handled, so with 200 rows it
	                // reports 0, 0, 1 ... 99 and never 100; onComplete marks the end. nCount is at
	                // least 1 inside the loop, so there is no division by zero.
	                if( callback != null && !callback.onProgress(null, (i * 100) / nCount, 0, 0) )
	                {
	                    //Stop when the callback asks for it
	                    break;
	                }
                }

                //Now delete the groups for the sync account
                if( sAccountName != null && sAccountName.length() > 0 )
                {
                	sSelection = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
                	aArgs  = new String[] {sAccountName, sAccountType};
                	mContent.delete(CONTACT_GROUP_URI, sSelection, aArgs);
                }
                else
                {
                	mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTTYPE + "=?", new String[] {sAccountType});
                }
                
                bRtn = true;
			}
			catch (Exception ex)
			{
                Log.e("ContactsSync20", "purgeContactsByAccount() (2)", ex);
			}
			
            // onComplete is called whether or not either pass failed, but not when permissions are
            // missing.
            if( callback != null )
                callback.onComplete();
			
            Log.d("ContactsSync20", "purgeContactsByAccount() END");
			return bRtn;
		}
	}
	
	@Override
	public boolean purgeContacts() 
	{
	    // The stored preference defaults to empty, which excludes nothing.
	    String sExcludedCategories = App.DB.getPrefStr("excludedCategoriesA", "");
		return purgeContacts(sExcludedCategories);
	}
	
	@Override
	public boolean purgeContacts(String sExcludedCategories) 
	{
        if( !hasPermissions() )
        {
            Log.d("ContactsSync20", "purgeContacts() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
            return false;
        }
        else
        {
	        Hashtable<String, Integer> hashCategories = new Hashtable<String, Integer>();
	        boolean bRtn = false;
	        
	        Log.d("ContactsSync20", "purgeContacts()");
	        
	        String sCategories[] = null;
	        if( sExcludedCategories != null )
	            sExcludedCategories = sExcludedCategories.trim();
	
	        if( sExcludedCategories != null && sExcludedCategories.length() == 0)
	            sExcludedCategories = null;
	        
	        if( sExcludedCategories != null && !sExcludedCategories.equals("") )
	        {
	            // The list is comma separated. Empty entries are dropped, but entries are not
	            // trimmed, so "Work, Home" excludes "Work" and " Home". Names are matched exactly
	            // against group names from the map.
	            sCategories = sExcludedCategories.split(",");
	            int nCount = sCategories.length;            
	            for( int i = 0; i < nCount; i++ )
	            {
	                String sCategory = sCategories[i];
	                if( sCategory != null && !sCategory.equals("") )
	                {
	                    hashCategories.put(sCategories[i], 1);
	                }
	            }
	        }
	
	        //Start by trying the simple SQL way to delete, should be much faster than querying for all rows than deleting manually
	        boolean bHasSourceId = isField(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.SOURCE_ID);
	        boolean bManualDelete = false;
	        int nTotal = 0;
	        int nRow = 0;
	        int nFail = 0;
	        int nRecords = 0;
	        // Any exclusion forces the manual path, since the group check needs each row's
	        // memberships.
	        if( sCategories == null )
	        {
	            //Use the Simple SQL way, it should be faster if there are no restrictions
	            Log.d("ContactsSync20", "purgeContacts() - No excluded categories, using simple purge method");
	            try
	            {
	                updateSyncCallback(ContactsSync.SyncCallback.STAGE_PURGING_CONTACTS, 0, 0);
	                ArrayList<String> aList = new ArrayList<String>();
	                String sSelection = FIELD_DELETED + "=?";
	                // With every clause added, the selection reads deleted=0 AND (type!=DeviceOnly
	                // OR source id NOT LIKE the prefix) AND name!=Me AND (own type and name).
	                // Under SQL rules a DeviceOnly row with a null source id, or any row with a
	                // null display name, fails its test and is kept.
	                sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
	                aList.add("0");     //Deleted
	                aList.add("DeviceOnly");
	                
	                // The source id clause is added only if the column exists; without it every
	                // DeviceOnly row is kept.
	                if( bHasSourceId == true )
	                {
	                    //DeviceOnly rows are only purged when their source id does not start with HTC
	                    sSelection += " OR " + ContactsContract.RawContacts.SOURCE_ID + " NOT LIKE ?";
	                    aList.add("HTC%");
	                }
	                
	                sSelection += ")";
	                
	                if( isField(CONTACT_URI, ContactsContract.Contacts.DISPLAY_NAME) )
	                {
	                    //Make sure we don't delete the "Me" record which represents the local contacts user
	                    sSelection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + "!=?";
	                    aList.add("Me");
	                }
	                
	                // With category accounts in use, rows from every account that match the rest
	                // of the selection are purged.
	                if( m_bUsingCategoryAccounts == false )
	                {
	                    //Only purge rows in our own account
	                    sSelection += " AND " + "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
	                    aList.add(m_sAccountType);
	                    aList.add(m_sAccountName);
	                }
	                
	                String []aArgs = aList.toArray(new String[aList.size()]);
	                nTotal = mContent.delete(CONTACT_URI, sSelection, aArgs);
	                
	                //If a second delete still finds rows, the first one did not work
	                int nRslt = mContent.delete(CONTACT_URI, sSelection, aArgs);
	                // This catches a provider that reports deletes without removing rows. If the
	                // first delete returns 5 and the repeat still returns 5 or more, the rows
	                // count as not deleted and the per-row purge runs. A repeat returning 0 means
	                // the bulk delete worked.
	                if( nRslt >= nTotal && nRslt > 0 )
	                {
	                    Log.d("ContactsSync20", "Delete call failed, using manual delete mode");
	                    bManualDelete = true;
	                }
	                
	                Log.d("ContactsSync20", "purgeContacts() deleted " + nTotal + " records");
	                bRtn = true;
	            }
	            catch (Exception ex)
	            {
	                // Any error in the bulk path falls back to the manual purge, and bRtn then
	                // comes from the manual result.
	                bManualDelete = true;
	            }
	        }
	        else
	        {
	            //We need to check for excluded categories, which is done record by record
        		bManualDelete = true;
	        }
            	
            if( bManualDelete == true )
            {
                Log.d("ContactsSync20", "purgeContacts() - Using manual purge method (slower)");
	            //Get all the matching records, check their groups and then delete them one by one
	            if( m_hashGroupIdToName == null )
	                buildGroupMap();
	            
	            ArrayList<Long> aList = new ArrayList<Long>();
	            ArrayList<String> aListWhere = new ArrayList<String>();
	            String sSelection = FIELD_DELETED + "=?";
	            sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
	            aListWhere.add("0");     //Deleted
	            aListWhere.add("DeviceOnly");
	            
	            if( bHasSourceId == true )
	            {
	                //DeviceOnly rows are only purged when their source id does not start with HTC
	                sSelection += " OR " + ContactsContract.RawContacts.SOURCE_ID + " NOT LIKE ?";
	                aListWhere.add("HTC%");
	            }
	            
	            sSelection += ")";
	            
	            if( isField(CONTACT_URI, ContactsContract.Contacts.DISPLAY_NAME) )
	            {
	                //Make sure we don't delete the "Me" record which represents the local contacts user
	                sSelection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + "!=?";
	                aListWhere.add("Me");
	            }
	            
	            if( m_bUsingCategoryAccounts == false )
	            {
	                //Only purge rows in our own account
	                sSelection += " AND " + "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
	                aListWhere.add(m_sAccountType);
	                aListWhere.add(m_sAccountName);
	            }
	            
	            String sOrder = null;
	            String []aArgs = aListWhere.toArray(new String[aListWhere.size()]);
	            
	            Cursor cursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sSelection, aArgs, sOrder);
	            Cursor cGroupMembership = null;
	            if( cursor != null )
	            {
	                //Check the groups of every matching row and add the ones to purge to a list
	                nRecords = cursor.getCount();
	                boolean bMoved = cursor.moveToFirst();
	                while(bMoved && !m_bCancel)
	                {
	                    nRow++;
	                    long lRowId = cursor.getLong(0);
	                    boolean bPurge = true;
	                    updateSyncCallback(ContactsSync.SyncCallback.STAGE_PURGING_CONTACTS, nRow, nRecords);
	                    
	                    // A row is kept only when every named group it belongs to is excluded.
	                    // With Work excluded, {Work} keeps it, while {Work, Family} and no groups
	                    // at all purge it. A single unnamed or unknown group purges it, but an
	                    // unnamed group beside excluded ones does not.
	                    if( hashCategories.size() > 0 )
	                    {
	                        //Check and see if the record is assigned to one of our group (categories)
	                    	cGroupMembership = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[] {Long.toString(lRowId)}, null);
	                        if( cGroupMembership != null )
	                        {
	                            // bMoved is reused for the membership cursor; it is set again from
	                            // the outer cursor at the end of the row, so the outer walk is
	                            // unaffected.
	                            bMoved = cGroupMembership.moveToFirst();
	                            //A record without any group is purged
	                            bPurge = !bMoved;
	                            while( bMoved && !m_bCancel )
	                            {
	                                long lGroupId = cGroupMembership.getLong(1);
	                                String sGroupName = m_hashGroupIdToName.get(lGroupId);
	                                if( sGroupName != null && sGroupName.equals("") == false )
	                                {
	                                    //Purge the record if it is in a group which is not excluded
	                                    if( hashCategories.get(sGroupName) == null )
	                                    {
	                                        bPurge = true;
	                                        break;
	                                    }
	                                }
	                                else if( cGroupMembership.getCount() == 1 )
	                                {
	                                    //The only group is blank, purge the record
	                                    bPurge = true;
	                                }
	                                
	                                bMoved = cGroupMembership.moveToNext();
	                            }
	                            cGroupMembership.close();
	                            cGroupMembership = null;
	                        }
	                    }
	
	                    if( bPurge == true )
	                        aList.add(lRowId);
	                        
	                    bMoved = cursor.moveToNext();
	                }                             
	            }
	            
	            if( cursor != null )
	                cursor.close();
	            
	            if( cGroupMembership != null )
	                cGroupMembership.close();
	                
	            int nCount = aList.size();
	            String sSelectionId = FIELD_ROWID + "=?";
	            String aSelectionId[] = new String[1];
	            for( int i = 0; i < nCount && !m_bCancel; i++ )
	            {
	                if( nRow % 100 == 0 )
	                    Log.d("ContactsSync20", "Deleting record " + nRow + " of " + nRecords);
	            	long lRowId = aList.get(i);
	            	
                	aSelectionId[0] = Long.toString(lRowId);
                	try
                	{
                		// The appended id and the selection both name the same row.
                		nTotal += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lRowId)), sSelectionId, aSelectionId);
                    }
                    catch (Exception ex)
                    {
                        Log.e("ContactsSync20", "purgeContacts() - deleting record", ex);
                        nFail++;
                    }
	            }
	            
	            Log.d("ContactsSync20", "purgeContacts() deleted " + nTotal + " records (" + nFail + " failed)");
	            // A run fails only with more than 10 failures and nothing deleted: 11 failed and 0
	            // deleted returns false, 11 failed and 1 deleted returns true. nTotal still
	            // includes any count from the bulk attempt.
	            if( nFail > 10 && nTotal == 0 )
	            {
	                Log.d("ContactsSync20", "purgeContacts() failed! Aborting sync");
	                bRtn = false;
	            }
	            else
	            	bRtn = true;  //Even if no records are deleted, still logically a success 
	        }
	       	
	        return bRtn;
        }
	}
	
	@Override
	public void cancel()
	{
		Log.d("ContactsSync20", "cancel()");
		// The purge loops check this flag between rows; a provider call already running finishes
		// first.
		m_bCancel = true;
	}
	
	/**
	 * Copies the contact's photo from the provider into m_sPictureFolder as
	 * picture_<lOriginalDBId>.jpg and returns ContactPictures/picture_<id>.jpg, or null when
	 * nothing was written. A new image replaces the stored one only when it is strictly larger, so
	 * a 40,000-byte image over a 40,000-byte file is ignored. Every photo row writes to the same
	 * file name.
	 */
	private String getContactPhoto(long lRowId, long lOriginalDBId)
	{
		Uri photoUri = null;
		String []aDataColumns = FIELDS_PHOTO;
		String sField = CONTACT_PHOTO_URI_SELECTION;
		String aData[] = {Long.toString(lRowId)};
		long lOldPictureLength = 0;
		
		photoUri = CONTACT_PHOTO_URI;
        
        //Check and see if there is an existing picture
        //if it is a smaller file size than what we have stored then we don't replace it
        Cursor c = App.DB.getContact(lOriginalDBId);
        if( c != null )
        {
    		if( c.moveToFirst() )
    		{
	    		String sPicture;
	            // Columns 103 and 126 of the local record are read in that order; the first
	            // non-empty one names the stored picture.
	            sPicture = c.getString(103);
	            if( sPicture == null || sPicture.length() == 0 )
	            {
	                //Fall back to the other picture column
                	sPicture = c.getString(126);
	            }
	            
	            if( sPicture != null && sPicture.length() > 0 )
	            {
                    //Convert to absolute path
                    String sPicturePath = App.getStorageLocationPictures(getContext(), sPicture);
                    File f = new File(sPicturePath);
                    if( f.exists() == true )
                    {
                    	lOldPictureLength = f.length();
                    }
	        		Log.d("ContactsSync20", "getContactPhoto() existing picture size: " + lOldPictureLength);
	        	}
    		}
            c.close();
        }            
		
		Cursor cursor = mContent.query(photoUri, aDataColumns, sField, aData, null);
		String sFileName = null;
		if( cursor != null )
    	{
			boolean bMoved = cursor.moveToFirst();
			byte[] aImageBlob = null;
			while(bMoved)
			{
				//The third column, if there is one, holds a photo URI
				if( aDataColumns.length >= 3 )
				{
					String sPhotoUri = cursor.getString(2);
					
		            if( sPhotoUri != null && sPhotoUri.length() > 0 )
		            {
		            	aImageBlob = getPhotoFromUri(sPhotoUri);
		            }
				}
				
				if( aImageBlob == null || aImageBlob.length == 0 )
					aImageBlob = cursor.getBlob(0);
				
				if( aImageBlob != null && aImageBlob.length > lOldPictureLength )
				{
					sFileName = "picture_" + lOriginalDBId + ".jpg";
					File file = new File(m_sPictureFolder + "/" + sFileName);
			        FileOutputStream fo = null;
			        
			        try
			        {
		                // Any existing file is removed first; if createNewFile still returns
		                // false, the result is null.
		                if( file.exists() == true )
		                    file.delete();

			            if( file.createNewFile() == true )
		            	{
			            	fo = new FileOutputStream(file, false);
		                    fo.write(aImageBlob);
		                    fo.close();
		                    
	                    	sFileName = "ContactPictures/" + sFileName;
                            // Media scanning runs only on SDK 11 and later.
                            if( App.GetSdkVersion() >= 11 )
                                MediaScan.scanFile(mContext, file.getPath());
		                }
		                else
		                {
		                	sFileName = null;
		                }
			        }
			        catch (Exception ex)
		            {
			        	Log.e("ContactsSync20", "getContactPhoto()", ex);
			        	sFileName = null;
		            }
		        }
				else if( aImageBlob != null && aImageBlob.length <= lOldPictureLength )
				{
	        		Log.d("ContactsSync20", "getContactPhoto() ignoring picture change, since smaller file size (" + aImageBlob.length + " vs " + lOldPictureLength + ")");
				}
				
				bMoved = cursor.moveToNext();
			}
	        cursor.close();
    	}
		
		return sFileName;
	}
	
	/**
	 * Returns null for a null or empty URI, or when opening or reading fails; errors are logged,
	 * not thrown.
	 */
	private byte[] getPhotoFromUri(String sPhotoUri)
	{
		byte[] aData = null;
		
		if( sPhotoUri != null && sPhotoUri.length() != 0 )
		{
			AssetFileDescriptor fd = null;
			try 
            {
				Uri uri = Uri.parse(sPhotoUri);
				fd = mContent.openAssetFileDescriptor(uri, "r");
				
				InputStream is = fd.createInputStream();
				aData = Utility.getBytesFromInputStream(is);
				is.close();
            }
            catch (Exception e) 
            {
                Log.e("ContactsSync20", "getPhotoFromUri("+ sPhotoUri + ")", e);
            } 
            finally
            {
            	if( fd != null )
            		try { fd.close(); } catch (Exception e) { }
            }
		}
		
		return aData;
	}
	
	/**
	 * Writes the stored picture named by lPhotoRowId into the provider as the contact's photo.
	 * Existing MIMETYPE_PHOTO2 rows for the contact are deleted first. Returns true only when the
	 * insert or the fallback update went through.
	 */
	private boolean putContactPhoto(long lOriginalDbId, String lPhotoRowId)
	{
		//Update our photo if we have one on the SD card
		ContentValues values = new ContentValues();
		boolean bReturn = false;
		
		long lMaxBinaryData = 0;
		// When App.isDroidX() is true or the SDK is below 14, photos must be under 1,048,576
		// bytes, so a file of exactly that size is rejected. A value of 0 means no limit.
		if( App.isDroidX() || (App.GetSdkVersion() >= 14) == false )
		{
			lMaxBinaryData = 1 * 1024 * 1024;
		}
		
		if( lPhotoRowId != null && !lPhotoRowId.equals("") )
		{
			String sPhotoPath = App.getStorageLocationPictures(mContext, lPhotoRowId);
			File file = new File(sPhotoPath);
			if( file.exists() && file.length() > 0 && (lMaxBinaryData == 0 || file.length() < lMaxBinaryData) )
			{
				int nBytesRead = 0;
				FileInputStream is = null;
				try
				{
					is = new FileInputStream(file);
					// The buffer is sized to the whole file; a short single read leaves the tail
					// as zeros, and the full buffer is still stored.
					byte aPhotoData[] = new byte[(int)file.length()];
					nBytesRead = is.read(aPhotoData, 0, (int)file.length());
                    if( nBytesRead > 0 )
                    {
                        //Don't warn if we read the same number of bytes that the file has
                        if( nBytesRead != file.length() )
                            Log.d("ContactsSync20", "putContactPhoto() only read " + nBytesRead + " bytes vs actual " + file.length() + " bytes");
	
                        values.clear();
						values.put(FIELDS_PHOTO[0], aPhotoData);
						values.put(FIELDS_PHOTO[1], lOriginalDbId);
						values.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);

						//Delete any existing contact photos
						deleteDataRows(lOriginalDbId, CONTACT_PHOTO_URI, MIMETYPE_PHOTO2);
						
						//Save the Photo, if the insert throws update the existing row instead
						try
						{
							bReturn = mContent.insert(CONTACT_UPDATE_PHOTO_URI, values) != null;
							if( bReturn == true )
							{
								Log.d("ContactsSync20", "putContactPhoto() succeeded");
							}
							else
							{
				                Log.d("ContactsSync20", "putContactPhoto() failed to update photo");
							}
						}
						catch (Exception ex)
						{
		                    // The fallback for a throwing insert updates the row at the contact's
		                    // URI instead, moving the contact id out of the values and into the
		                    // where clause.
		                    try
		                    {
		                    	String sWhere = FIELDS_PHOTO[1] + "=?";
		                    	String aData[] = {Long.toString(lOriginalDbId)}; 
								values.remove(FIELDS_PHOTO[1]);
		        				mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lOriginalDbId)), values, sWhere, aData);
		        				Log.d("ContactsSync20", "putContactPhoto() succeeded (2)");
		        				bReturn = true;
		        			}
							catch (Exception ex2)
							{
								bReturn = false;
								Log.e("ContactsSync20", "putContactPhoto()", ex2);						
							}
						}
                    }
                    else
                        Log.d("ContactsSync20", "putContactPhoto() failed to read binary data");
				}
				catch (Exception ex)
				{
					bReturn = false;
					Log.e("ContactsSync20", "putContactPhoto()", ex);
				}
				finally
				{
					if( is != null )
						try { is.close(); } catch (Exception ex) { }
				}
			}
			else
			{
				if( file.exists() == false )
				{
					Log.d("ContactsSync20", "putContactPhoto() - Picture file does not exist: " + file.getAbsolutePath());
				}
				else
				{
					Log.d("ContactsSync20", "putContactPhoto() - File is too large: " + file.length() + " picture size vs " + lMaxBinaryData + " max size");
				}
			}
		}
		else
		{
			Log.d("ContactsSync20", "putContactPhoto() - Picture file not specified");
		}
		
		Log.d("ContactsSync20", "putContactPhoto() returning " + bReturn + " [" + lPhotoRowId + "]");
		
		return bReturn;
	}
	
	/**
	 * Only writes to the log and changes nothing: every installed package with its providers'
	 * names and authorities.
	 */
	private void logPackages()
	{
		PackageManager pm = mContext.getPackageManager();
		
		Log.d("ContactsSync20", "logPackages()");
		List<PackageInfo> aPackages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		int nCount = aPackages.size();
		for( int i=0; i < nCount; i++ )
		{
			PackageInfo pi = aPackages.get(i);
			Log.d("ContactsSync20", "Package(" + i + " of " + nCount + "): " + pi.packageName);
			
			if( pi.providers != null )
			{
				int nProviders = pi.providers.length;
				for( int j = 0; j < nProviders; j++ )
				{
					Log.d("ContactsSync20", "  Provider (" + j + " of " + nProviders + ") name: " + pi.providers[j].name + "     authority: " + pi.providers[j].authority);
				}
			}
		}
	}
	
	private void logAccounts()
	{
		// The counts are only used for logging, so the queries are skipped when logging is off.
		// Any error is logged, never thrown.
		if (!Log.isEnabled()==true)
			return;
		
		Log.d("ContactsSync20", "logAccounts()");
		try
		{
			checkForPhoneAccount(mContext);
			ArrayList<AndroidAccount> arrayAccounts=getContactAccounts(mContext, false);
			if (arrayAccounts!=null)
			{
				int iCount=arrayAccounts.size();
				int iCurrent=0;
				int iContactCount=0;
				String sWhere=null;

				for (AndroidAccount androidAccount : arrayAccounts)
				{
					iCurrent++;

					if (sWhere==null)
						sWhere = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_DELETED + "=?";
						
					String[] ROW_PROJECTION = new String[] {FIELD_ROWID};
					String[] arrayWhere=new String[] { androidAccount.m_sAccountName, androidAccount.m_sAccountType, "0"};
					Cursor contactsCursor = mContent.query(CONTACT_URI, ROW_PROJECTION, sWhere, arrayWhere, null);
					if (contactsCursor!=null)
					{
						iContactCount=contactsCursor.getCount();
						contactsCursor.close();
					}

					Log.d("ContactsSync20", "Account (" + iCurrent + " of " + iCount + "): " + androidAccount.m_sAccountName + " [" + androidAccount.m_sAccountType +"] " + iContactCount + " records");
				} // End of for each Android Account object
			} // End of if has arrayAccounts
		}
		catch (Exception ex)
		{
			Log.e("ContactsSync20", "logAccounts()", ex);
		} // End of try/catch
	} // End of logAccounts()
	
	private String getAccount()
	{
		return(getAccount(null));
	}
	
	/**
	 * Loop through the contact accounts and return the first one found (prefer Google)
	 */
	private String getAccount(String sCategory)
	{
		int iFoundGroup=-1;
		String sOldAccountName=m_sAccountName;
		String sOldAccountType=m_sAccountType;
		ClxAccount[] accounts=null;
		String sWhere=null;
		
		m_sAccountName = null;
		m_sAccountType = null;
		// With category routing the account comes from the category map. Otherwise it comes from
		// the default pair loaded in initializeSync.
		if (m_bSyncUsingCategories==true)
		{
			ClxAccount clxAccount=getAccountByCategory(sCategory);
			if (clxAccount!=null)
			{
				m_sAccountName = clxAccount.sAccountName;
				m_sAccountType = clxAccount.sAccountType;
			}
		}
		else
		{
			m_sAccountName = m_sDefaultAccountName;
			m_sAccountType = m_sDefaultAccountType;
		}
		
		// Fallback when neither source gave a full account: scan every account and take the first
		// whose type is com.google, ignoring case. If none matches, both fields stay null. Cancel
		// stops the scan early.
		if (m_sAccountName==null || m_sAccountType==null)
		{
			accounts=ContactsSync.getAccounts(mContext);
			if (accounts!=null)
			{
				int iCount=accounts.length;
				int iCurrent=0;
				int iContactCount=0;

				for (int i=0; i<iCount && m_bCancel==false; i++,iCurrent++)
				{
					// The per-account counts only feed the log line, so the query is skipped when
					// logging is off.
					if (Log.isEnabled()==true)
					{
						if (sWhere==null)
							sWhere = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_DELETED + "=?";

						String[] ROW_PROJECTION = new String[] {FIELD_ROWID};
						String[] arrayWhere=new String[] { accounts[i].sAccountName, accounts[i].sAccountType, "0"};
						Cursor contactsCursor = mContent.query(CONTACT_URI, ROW_PROJECTION, sWhere, arrayWhere, null);
						if (contactsCursor!=null)
						{
							iContactCount=contactsCursor.getCount();
							contactsCursor.close();
						}
					}

					Log.d("ContactsSync20", "Account (" + (iCurrent+1) + " of " + iCount + "): " + accounts[i].sAccountName + " [" + accounts[i].sAccountType +"] " + iContactCount + " records");
					if (accounts[i].sAccountType.equalsIgnoreCase("com.google")==true && iFoundGroup<0)
					{
						iFoundGroup=i;
					}
				} // End of for each account
			} // End of if has any accounts
		} // End of if no account set
		DejaLink.useContactAccounts();
		if (iFoundGroup>=0)
		{
			m_sAccountName = accounts[iFoundGroup].sAccountName;
			m_sAccountType = accounts[iFoundGroup].sAccountType;
		}

		// Logs only when the chosen account differs from the previous one (ignoring case) or
		// either side is null.
		if (sOldAccountName==null || m_sAccountName==null || sOldAccountName.equalsIgnoreCase(m_sAccountName)==false || 
			sOldAccountType==null || m_sAccountType==null || sOldAccountType.equalsIgnoreCase(m_sAccountType)==false)
		{
			Log.d("ContactsSync20", "Using account: " + m_sAccountName + " [" + m_sAccountType + "]");
		} // End of if changing account
		
		return(m_sAccountName);
	} // End of getAccount()
	
	public long getNewAndroidContactCount()
	{
		long lLastContactID=0, lCount=0;
		
		lLastContactID=App.DB.getPrefLong("lastContactId", 0);

		String[] PROJECTION = new String[] {FIELD_ROWID, FIELD_VERSION};
		// Counts non-deleted rows whose id is above the stored lastContactId. For example, a
		// stored 120 counts rows from 121 up, and a missing pref counts every non-deleted row.
		String   sWhere = FIELD_DELETED + "=? AND " + FIELD_ROWID + ">?";
		String[] arrayWhere=new String[] { "0", Long.toString(lLastContactID)};
		Cursor contactsCursor = mContent.query(CONTACT_URI, PROJECTION, sWhere, arrayWhere, null);
		if (contactsCursor!=null)
		{
			lCount=contactsCursor.getCount();
			contactsCursor.close();
		} // End of if has cursor
		
		return(lCount);
	} // End of getNewAndroidContactCount()

	private void initializeSync()
	{
		initializeSync(false);
	} // End of initializeSync()
	
	private void initializeSync(boolean bForce)
	{
		// Runs once per instance unless forced. m_bInitialized is set true afterwards either way.
		if (m_bInitialized==false || bForce==true)
		{
			Log.d("ContactsSync20", "initializeSync()");

			// loadSettings runs first so the category flag it sets is in place before the account
			// map and default account are built.
			loadSettings();
			
			m_bCancel = false;
	    	// mkdir creates only the last folder level and raises no error on failure, so a
	    	// missing parent leaves the folder absent.
	    	File fileTemp = new File(m_sPictureFolder);
			if (!fileTemp.exists())
				fileTemp.mkdir();

			m_bSkipMyContacts = false;

			buildCategoryToAccountMap();
			loadDefaultAccount();
			m_sAccountName=m_sDefaultAccountName;
			m_sAccountType=m_sDefaultAccountType;

			// Missing defaults are only logged. Initialization carries on with null or empty
			// account fields.
			if (m_sAccountName==null || m_sAccountName.length()==0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountName is null!");
			if (m_sAccountType==null || m_sAccountType.length()==0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountType is null!");
			
			logAccounts();
			buildGroupMap();

			m_hashSyncedRecords = new Hashtable<Long, Boolean>();
			m_lTotalReadTime = 0;
			m_lTotalWriteTime = 0;
			m_arrayTimeUsed.clear();

			if (App.DB.getPrefLong("syncPrivate", 1) == 0)
			{
				m_bSyncPrivate=false;
				Log.d("ContactsSync20", "Not synchronizing private records");
			} // End of if don't sync private records
			else
			{
				m_bSyncPrivate=true;
				Log.d("ContactsSync20", "Synchronizing private records");
			} // End of else sync private records

			m_hashSyncableAccounts=null;
			// Create array of accounts that are syncable
			initializeAccountsArray();

			m_bSyncGroupToCategory = (App.getPrefLong("syncGroupToCategory", 0)==1);
			m_sDefaultCategory = getDefaultCategory();
			// Batch size comes from the contactBatchSize pref, 50 when unset.
			m_iMaxBatchSize=(int)App.DB.getPrefLong("contactBatchSize", 50);
			
			// Should we use the newer de-dupe logic
			m_bUseDedupeConsecutiveLogic=false;
			m_lLastDedupeId=0;
			m_iDedupeConsecutiveMatches=0;

			m_bSyncNotes = (App.DB.getPrefLong("syncAndroidContactNotes",1)==1);
			m_bAddDJOGroup = (App.getPrefLong(mContext, "addContactsToDJOGroup",1)==1);
			m_bAddSystemGroup = (App.getPrefLong(mContext, "addContactsToSystemGroup",1)==1);
			m_bSyncBirthdayAnniversary =(App.DB.getPrefLong("syncBirthdaysAnniversary")==1);
		} // End of if not initialized

    	m_bInitialized = true;
	} // End of initializeSync()
	
	private void loadSettings()
	{
		if (App.getPrefBool("nativeRereadContacts")==true)
		{
			Log.d("ContactsSync20", "loadSettings() Reread native contacts is set, clearing other sync flags");
			App.setPrefStr("purge", "");
			App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
	    	App.setPrefLong("lastSyncToAndroid", 0);
		} // End of if re-read contacts

		m_bSyncUsingCategories = isAnyCategoryAccountSet();

		// 1 syncs both ways, 2 only PC to Android, 3 only Android to PC. Any other value turns
		// both directions off.
		long lDirection = App.DB.getPrefLong("syncAndroidContactsToPC", 1);
		m_bSyncAndroidToPC = (lDirection==1 || lDirection==3);
		m_bSyncPCToAndroid = (lDirection==1 || lDirection==2);
	    
		// Sync type 8 is the cloud mode. The owner name is trimmed there and cleared for every
		// other mode.
		if (App.DB.getPrefLong("syncType")==8)
		{
			m_sOwnerName = App.DB.getPrefStr("cloudOwnerName");
			if (m_sOwnerName!=null)
				m_sOwnerName=m_sOwnerName.trim();
			Log.d("ContactsSync20", "loadSettings() Using owner: " + m_sOwnerName);
		} // End of if syncMode = cloud
		else
			m_sOwnerName = null;
	} // End of loadSettings()


	private void buildCategoryToAccountMap()
	{
		m_bUsingCategoryAccounts=false;
		m_bSyncAllCategories =false;
		m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();

		String sAccountArray=App.DB.getPrefStr("accountContactDefault",null);
		String[] array = null;
		String sDefaultAccountName=null, sDefaultAccountType=null;

		// The pref holds "type;name" in that order, e.g. "com.google;Work" gives type com.google
		// and name Work. A value with fewer than two parts yields empty strings rather than null.
		if (sAccountArray!=null && sAccountArray.length()>0)
		{
			array = sAccountArray.split(";");
			if (array!=null && array.length>=2)
			{
				sDefaultAccountType=array[0];
				sDefaultAccountName=array[1];
			} // End of if array has 2 elements
			else
			{
				sDefaultAccountType=sDefaultAccountName="";
			} // End of else
		} // End of if has account array

		Cursor cursor = App.DB.getCategoryCursor(48, null, true);
		String sCategory="";
		if (cursor!=null)
		{
			boolean bFound = cursor.moveToFirst();
			while (bFound==true)
			{
				ClxAccount account = new ClxAccount();
				sCategory=cursor.getString(1);
				account.sAccountName = cursor.getString(3);
				account.sAccountType = cursor.getString(4);
				int iSpecialFlag=cursor.getInt(5);
				
				if ((account.sAccountName==null || account.sAccountName.length()==0) &&
					(account.sAccountType==null || account.sAccountType.length()==0))
				{
					account.sAccountName=sDefaultAccountName;
					account.sAccountType=sDefaultAccountType;
				} // End of if no account - set to default
				else if ("-".equalsIgnoreCase(account.sAccountType)==false)
				{	// Set to any account - means setup at least one category to sync to an Android account
					m_bUsingCategoryAccounts=true;
				} // End of else
				
				// Special flag 90 leaves the category out of the map entirely. Flag 100 files its
				// account under the "" key, which later acts as the fallback for any category
				// without its own entry.
				if (iSpecialFlag==90)
					sCategory = null;
				else if (iSpecialFlag==100)
					sCategory = "";
				
				if (sCategory!=null)
					m_hashCategoryToAccount.put(sCategory.toUpperCase(), account);
				bFound = cursor.moveToNext();
			} // End of while objects
			cursor.close();
		} // End of if has cursor

		// Check for default account (may not be in categories)
		if (m_hashCategoryToAccount.containsKey("")==false)
		{
			String sAccounts = App.DB.getPrefStr("accountContactDefault", null);
			if (sAccounts!=null && sAccounts.length()>0)
			{
				String[] accounts = sAccounts.split(";");
				if (accounts!=null && accounts.length==2)
				{
					ClxAccount account = new ClxAccount();
					account.sAccountName = accounts[1];
					account.sAccountType = accounts[0];
					m_hashCategoryToAccount.put("", account);
				} // End of if split array ok
			} // End of if has accounts pref
		} // End of if category "" not present
		
	} // End of buildCategoryToAccountMap()
	
	/**
	 * True when all categories sync, or when any category in the ";"-separated list maps to an
	 * account. An empty list falls back to the "" default entry.
	 */
	private boolean isCategorySyncable(String sCategories)
	{
		boolean bSyncable=(m_bSyncAllCategories==true);
		
		if (bSyncable==false)
		{
			bSyncable=false;
			
			String sLocalCategories=sCategories;
			String[] arrayCategories=CL_Tables.listToArray(sLocalCategories, ";");
			int iCount=0;
			if (arrayCategories!=null)
				iCount=arrayCategories.length;
			if (iCount>0)
			{
				for (int i=0; i<iCount; i++)
				{
					if (getAccountByCategory(arrayCategories[i])!=null)
					{
						bSyncable=true;
						break;
					} // End of if category is syncable
				} // End of for each category
			} // End of if has categories
			else
			{	// No categories, see if there is any account for "" set
				if (getAccountByCategory(sCategories)!=null)
					bSyncable=true;
			} // End of else no categories
		} // End of if not syncing all categories

		return(bSyncable);
	} // End of isCategorySyncable()
	
	private ClxAccount getAccountByCategory(String sCategory)
	{
		ClxAccount account=null;

		if (sCategory==null)
			sCategory="";
		// Only the first category of a multi-category value chooses the account. A null result is
		// treated as "", the default entry.
		sCategory = Categories.getFirstCategory(sCategory);
		if (sCategory==null)
			sCategory="";

		// Keys were stored uppercased in buildCategoryToAccountMap, so this lookup ignores case.
		sCategory = sCategory.toUpperCase();
		if (m_hashCategoryToAccount.containsKey(sCategory)==true)
			account = m_hashCategoryToAccount.get(sCategory);

		// A category without its own entry gets the "" default. If that is also missing the result
		// is null.
		if (account==null && m_hashCategoryToAccount!=null)
			account = m_hashCategoryToAccount.get("");
		
		// An account whose name and type are both "-" marks the category as not synced, so callers
		// get null just as if no account existed.
		if (account!=null && "-".equalsIgnoreCase(account.sAccountType) && "-".equalsIgnoreCase(account.sAccountName))
			account=null;
		return(account);
	} // End of getAccountByCategory()
	
	private void buildAndroidIdToCLIdMap()
	{
		m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
		Cursor cursor = App.DB.getContactIds(0);
		if (cursor!=null)
		{
			boolean bFound = cursor.moveToFirst();
			while (bFound==true)
			{
				// Column 0 is the local id and column 1 the Android id. Rows with Android id 0 are
				// skipped, and a repeated Android id keeps the last local id read.
				long lId=cursor.getLong(0);
				long lAndroidId=cursor.getLong(1);
				if (lAndroidId!=0)
					m_hashAndroidIdToCLId.put(lAndroidId, lId);
				bFound = cursor.moveToNext();
			} // End of while objects
			cursor.close();
		} // End of if has cursor
	} // End of buildAndroidIdToCLIdMap()
	
	public long getAndroidCount()
	{
		long lCount=0;

		// An unknown account forces a full reinitialization so the count has an account to filter
		// on.
		if (m_sAccountName==null || m_sAccountType==null)
			initializeSync(true);
		
		lCount=getAndroidCount(m_sAccountName, m_sAccountType);
		
		return(lCount);
	} // End of getAndroidCount()

	public long getAndroidCount(String sAccountName, String sAccountType)
	{
		// Returns 0 without contacts permissions and -1 when the query throws or gives no cursor.
		// Otherwise it returns the count of non-deleted contacts in the account.
		long lCount=-1;
		if (hasPermissions()==false)
		{
			Log.d("ContactsSync20", "getAndroidCount() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return(0);
		} // End of if we don't have permissions
		try
		{
			String sWhere = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
	
			String[] ROW_PROJECTION = new String[] {FIELD_ROWID};
			String[] arrayWhere=new String[] { "0", sAccountName, sAccountType};
			Cursor contactsCursor = mContent.query(CONTACT_URI, ROW_PROJECTION, sWhere, arrayWhere, null);
			if (contactsCursor!=null)
			{
				lCount=contactsCursor.getCount();
				contactsCursor.close();
			}
		}
		catch (Exception ex)
		{
			Log.e("ContactsSync20", "getAndroidCount()", ex);
		}
		return(lCount);
	} // End of getAndroidCount()

	private long addGroup(String sName)
	{
		// The caches take the returned id even when it is 0 because the insert failed.
		long lReturn = addGroup(sName, mContent, m_sAccountName, m_sAccountType);
		if (m_hashGroupNameToId!=null)	
			m_hashGroupNameToId.put(sName, lReturn);
		if (m_hashGroupIdToName!=null)
			m_hashGroupIdToName.put(lReturn, sName);
		if (m_hashGroupIdToType!=null)
			m_hashGroupIdToType.put(lReturn, m_sAccountType);
		if (m_hashGroupNameToContactGroup!=null)
		{
			// The key is NAME-ACCOUNT-TYPE uppercased. For example, "Work" in account "Home" of
			// type com.google gives "WORK-HOME-COM.GOOGLE", and without a full account it is
			// "WORK--".
			String sKey = sName;
	        if (m_sAccountName!=null && m_sAccountType!=null)
	            sKey+="-" + m_sAccountName + "-" + m_sAccountType;
	        else
	            sKey+="--";
	        sKey=sKey.toUpperCase();
			
	        ContactGroup contactGroup = new ContactGroup();
	        contactGroup.m_sName=sName;
	        contactGroup.m_lID=lReturn;
	        contactGroup.m_sAccountName=m_sAccountName;
	        contactGroup.m_sAccountType=m_sAccountType;
	        contactGroup.m_bSynced=false;
	        m_hashGroupNameToContactGroup.put(sKey, contactGroup);
		} // End of if building hash of group name to ContactGroup object
		
		return(lReturn);
	} // End of addGroup()

	public static long addGroup(String sName, ContentResolver contentResolver, String sAccountName, String sAccountType)
	{
		long lReturn = 0;

		ContentValues cv = new ContentValues();
		Uri URI;
		String[] FIELDS;

		// Account name and type must both be non-empty. Otherwise nothing is inserted and 0 is
		// returned.
		if (sAccountType!=null && sAccountType.length()>0  &&
			sAccountName!=null && sAccountName.length()>0)
		{
			URI = ContactsContract.Groups.CONTENT_URI;
			FIELDS = new String[] {ContactsContract.Groups.TITLE, ContactsContract.Groups._ID, ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.GROUP_VISIBLE};
			cv.clear();
			cv.put(FIELDS[0], sName);
			cv.put(FIELDS[3], 1);
			if (sAccountName!=null && sAccountType!=null)
			{
				cv.put(ContactsContract.Groups.ACCOUNT_NAME, sAccountName);
				cv.put(ContactsContract.Groups.ACCOUNT_TYPE, sAccountType);
				cv.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
			} // End of if account info is known

			Uri uri = contentResolver.insert(URI, cv);
			if (uri!=null)
			{
				// The new group id is the last path segment of the returned URI. 0 is returned
				// when the insert gives no URI or no segment.
				String sID = uri.getLastPathSegment();
				if (sID!=null)
				{
					lReturn = Long.parseLong(sID);
					Log.d("ContactsSync20", "addGroup(" + sName + ") id = " + lReturn);
				} // End of if sID available
				else
					Log.d("ContactsSync20", "addGroup(" + sName + ") failed! (2)");
			} // End of if has uri
			else
				Log.d("ContactsSync20", "addGroup(" + sName + ") failed!");
		} // End of if has account name and type
		else
			Log.d("ContactsSync20", "addGroup(" + sName + ") failed, no accountname/accounttype");
		return(lReturn);
	} // End of addGroup()

	
	protected void addTimeUsed(String sOperation, long lTimeUsed)
	{
		m_arrayTimeUsed.add(sOperation + " (" + lTimeUsed + "ms)");
	} // End of addTimeUsed()

	protected void logTimeUsed()
	{
		Log.d("ContactsSync20", "logTimeUsed()");
		int iCount=m_arrayTimeUsed.size();
		for (int i=0; i<iCount; i++)
		{
			Log.d("ContactsSync20", "TimeUsed: " + m_arrayTimeUsed.get(i));
		} // End of for each time used
	} // End of logTimeUsed()
	
	/**
	 * Null passes through unchanged.
	 */
	protected String trim(String sValue)
	{
		if (sValue!=null)
			sValue=sValue.trim();
		return(sValue);
	} // End of trim()

	public static long getSystemGroupContacts(Context context)
	{
		long lReturn = 0;

		ContentResolver contentResolver = context.getContentResolver();
		Uri URI = ContactsContract.Groups.CONTENT_URI;
		String[] FIELDS = new String[] {ContactsContract.Groups.TITLE, ContactsContract.Groups._ID, ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.GROUP_VISIBLE,  ContactsContract.Groups.ACCOUNT_TYPE,  ContactsContract.Groups.ACCOUNT_NAME};
		// Matches non-deleted groups whose SYSTEM_ID is "Contacts". Only the first row is read,
		// and 0 is returned when none match.
		String sWhere = ContactsContract.Groups.DELETED + "=? AND " + ContactsContract.Groups.SYSTEM_ID + "=?";
		String[] arrayWhere = new String[] {"0", "Contacts"};

		Log.d("ContactsSync20", "getSystemGroupContacts() START");
		Cursor cursor = contentResolver.query(URI, FIELDS, sWhere, arrayWhere, null);
		if (cursor!=null)
		{
			if (cursor.moveToFirst())
			{
				lReturn = cursor.getLong(1);
			} // End of if has values
			cursor.close();
		} // End of if has cursor
		Log.d("ContactsSync20", "getSystemGroupContacts() END");
		
		return(lReturn);
	} // End of getSystemGroupContacts()

	
	public static ArrayList<AndroidAccount> getContactAccounts(Context context)
	{
		// The phone account is left out by default.
		return(getContactAccounts(context, false));
	} // End of getContactAccounts()
	
	public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bIncludePhone)
	{
		return(getContactAccounts(context, bIncludePhone, false));
	} // End of getContactAccounts()

	/**
	 * Drops known non-contact account types, then adds a built-in phone account for each phone
	 * preference that equals 1. When bFilteredByUsefulness is true, unusable accounts are also
	 * removed, and record counts are filled in only when bWithRecordCounts is true.
	 */
	public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bFilteredByUsefulness, boolean bWithRecordCounts)
    {
    	ArrayList<AndroidAccount> listAccounts = new ArrayList<AndroidAccount>();
    	boolean bOldSdk = false;
    	
		if (App.GetSdkVersion() < 9) bOldSdk = true;
    	
        ContactsSync.ClxAccount accounts[] = ContactsSync.getAccounts(context);
        if (accounts != null)
        {
            int nLength = accounts.length;
            String sName = null;
            boolean bImportant = true;
            Log.d("ContactsSync20", "getContactAccounts() found " + nLength + " accounts");
            for(int i=0;i<nLength;i++)
            {
                sName = accounts[i].sAccountName;

                bImportant = true;
                if (accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT") == true || 
                    accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE") == true ||
                    accounts[i].sAccountType.equalsIgnoreCase("com.htc.opensense.htcnews") == true ||
                    accounts[i].sAccountType.equalsIgnoreCase("com.htc.sync.provider.weather") == true ||
                    accounts[i].sAccountType.equalsIgnoreCase("com.htc.stock") == true) bImportant = false;
                
                if (bImportant == true)
                {
                    // The display name is the account name itself.
                    listAccounts.add(new AndroidAccount(0L, sName, accounts[i].sAccountName, accounts[i].sAccountType, 1));
                }
                else Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
            }
        }                
        
        // If there's phone accounts, add them
        if (App.DB != null)
        {
            // Samsung
            if (App.DB.getPrefLong("phoneAccountSamsung", 0L) == 1)
        	{
        		listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "vnd.sec.contact.phone", "vnd.sec.contact.phone", 1));
        	}
        
        	// HTC
            if (App.DB.getPrefLong("phoneAccountHTC", 0L) == 1)
        	{       		
        		listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "pcsc", "com.htc.android.pcsc", 1));
        	}
        	
            // ESI
            if (App.DB.getPrefLong("phoneAccountESI", 0L) == 1)
            {       
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "", "", 1));
            }            		

            // Black Phone
            if (App.DB.getPrefLong("phoneBlackPhone", 0L) == 1)
            {       
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "", "", 1));
            }
            
            // LGE
            if (App.DB.getPrefLong("phoneAccountLGE", 0L) == 1)
            {
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "Phone", "com.lge.sync", 1));
            }
            
            // Huawei
            if (App.DB.getPrefLong("phoneAccountHuawei", 0L) == 1)
            {
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "Phone", "com.android.huawei.phone", 1));
            }
            
            // Xiaomi
            if (App.DB.getPrefLong("phoneAccountXiaomi", 0L) == 1)
            {
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "default", "com.android.contacts.default", 1));
            }
        }
        
        // If the user only wants usable accounts and we have at least one account...
        if (bFilteredByUsefulness == true && listAccounts.size() > 0) 
		{
			// If the scan throws, the list is returned with whatever removals were already made.
			try
			{
				// True when getSystemGroupContacts returns zero.
				boolean bNoSystemGroupContacts = (getSystemGroupContacts(context) == 0);
				boolean bMotorolaAccount = false;
				int nLength = listAccounts.size();
				
				for (int i=0; i<nLength; i++)
				{
					if (isMotorolaAccount(listAccounts.get(i).m_sAccountType) == true)
					{
						bMotorolaAccount = true;
						break;
					}
				}

                // Remove anything that's not usable
                for (int ii = nLength-1; ii >= 0; ii--)
                {                
                    // Removes a Google account only when all three hold: some listed account is a
                    // Motorola one, getSystemGroupContacts returned zero, and the SDK is below 9.
                    // Because the loop runs from the end, removing entry ii leaves the indices
                    // still to be visited unchanged.
                    if (bMotorolaAccount == true && bNoSystemGroupContacts == true && bOldSdk == true && listAccounts.get(ii).m_sAccountType.equalsIgnoreCase("com.google") == true)
                    {
                        listAccounts.remove(ii);
                        Log.d("ContactsSync20", "Removing Google account from list, since not usable (no System Group Contacts)");
                        continue;
                    }

                    if (App.isNook() == true && (listAccounts.get(ii).m_sAccountType.equalsIgnoreCase("com.bn.authentication.device") == true || listAccounts.get(ii).m_sAccountType.equalsIgnoreCase("com.bn.authentication.user") == true))
                    {
                        listAccounts.remove(ii);
                        Log.d("ContactsSync20", "Removing unsyncable Nook accounts from list");                                                
                    }                    
                }
			}
			catch (Exception ex) { Log.e("ContactsSync20", "getContactAccounts() - motoroloa/systemgroup scan", ex); }
		}
        
        // If we're getting record counts,
        if (bWithRecordCounts == true)
        {
            long lRecords = 0;
            AndroidAccount oAccount;
            // This instance exists only to reach getAndroidCount for each account.
            ContactsSync20 oSync = new ContactsSync20(context, null);
            int nLength = listAccounts.size();
            for (int i=0; i<nLength; i++)
            {
                oAccount = listAccounts.get(i);
                lRecords = oSync.getAndroidCount(oAccount.m_sAccountName, oAccount.m_sAccountType);
                oAccount.m_lRecordCount = lRecords;
            }
        }
        
        int nLength = listAccounts.size();
        for (int i=0; i<nLength; i++)
        {                
            Log.d("ContactsSync20", "Account (" + (i+1) + " of " + nLength + "): " + listAccounts.get(i).m_sAccountName + " [" + listAccounts.get(i).m_sAccountType + "] " + listAccounts.get(i).m_lRecordCount + " records");                
        }

		return listAccounts;
    }
    
    /**
     * Returns an index into listAccounts, or -1 only when the list is empty. The app's own account
     * type wins, then the first Google account, then index 0. For example, with [Exchange, Google,
     * app account] the result is 2.
     */
    public static int getDefaultContactAccount(Context context, ArrayList<AndroidAccount> listAccounts)
    {
    	int nIndex = -1, nGoogleAccount = -1, nMotorolaAccount = -1, nDefaultAccount = -1;    	
    	ContactsSync20 oSync = new ContactsSync20(context, null);
    	// Despite the name, this is true when getSystemGroupContacts returns zero, which is the
    	// condition under which a Motorola account may replace Google.
    	boolean bSystemGroupContacts = (getSystemGroupContacts(context) == 0);
    	boolean bMotorolaAccount = false;

        oSync.findMotorolaAccount();
        if (oSync.isMotorolaAccount() == true) bMotorolaAccount = true;			        	
				
    	// Go through all the accounts to find the one that's probably best to use as the "Default"
    	int nLength = listAccounts.size();
    	for (int i=0; i<nLength; i++)
    	{
    		AndroidAccount oAccount = listAccounts.get(i);    		
    		if (oAccount.m_sAccountType != null && oAccount.m_sAccountType.equalsIgnoreCase("com.google") == true && nGoogleAccount < 0) nGoogleAccount = i; 
    		if (oAccount.m_sAccountType != null && oAccount.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)) == true && nDefaultAccount < 0) nDefaultAccount = i; 
    		// Unlike the Google and app matches, this keeps the last matching index, and it is
    		// used only when a Google account is also present.
    		if (bMotorolaAccount == true && bSystemGroupContacts == true && oAccount.m_sAccountType != null && oAccount.m_sAccountType.equalsIgnoreCase(oSync.m_sMotorolaAccountType) == true) nMotorolaAccount = i; 
    	}
    	
    	// Prefer the app's own account, then the Google account
    	if (nDefaultAccount >= 0) nIndex = nDefaultAccount;
    	else if (nGoogleAccount >= 0) 
    	{
    		// If there's a Motorola account AND there isn't a System Group for Contacts, use the Motorola account instead of Google
    		if (nMotorolaAccount >= 0) nIndex = nMotorolaAccount;
    		else nIndex = nGoogleAccount;
    	}
    	
    	// If nothing else, just use the first account
    	if (nIndex < 0 && nLength > 0) nIndex = 0;
    	
    	return nIndex;    	
    }

    /**
     * sAccountType must not be null, or the first equalsIgnoreCase call throws.
     */
    public static boolean isDateFieldSupported(Context context, String sAccountType)
    {
    	return sAccountType.equalsIgnoreCase("com.google") ||
       	    sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
       	    sAccountType.equalsIgnoreCase("com.htc.android.pcsc") ||
       	    // Account type of this app
       	    sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)) ||
       	    sAccountType.equalsIgnoreCase("com.samsung.android.exchange") ||
       	    sAccountType.equalsIgnoreCase("vnd.sec.contact.phone");
    }
    
    /***************************************************************************
	 * 
	 * Function: stripSalutation
	 * 
	 * Purpose: If we have a Salutation value, use it to strip the Title
	 *          from the Full Name.
	 * 
	 **************************************************************************/
    protected String stripSalutation(String sFull, String sSalutation)
    {
        // Every whole-word occurrence of the salutation is removed, not only a leading one. For
        // example, "Mr. John Doe" with "Mr." becomes "John Doe", and "Doe, Mr." becomes "Doe".
        if (sFull != null && sSalutation != null && sFull.length() > 0 && sSalutation.length() > 0)
        {
            // If we have "Mr. John Doe" and the Salutation says "Mr." then remove it
            sFull = sFull.replaceAll("(?<![\\p{L}\\p{N}])" + java.util.regex.Pattern.quote(sSalutation) + "(?![\\p{L}\\p{N}])", "").trim();
            // Handles a salutation stored without its punctuation. For example, "Mr" stripped from
            // "Mr. John" leaves ". John", which becomes "John".
            if (sFull.startsWith(",") || sFull.startsWith(".")) sFull = sFull.substring(1).trim();
            // Only one trailing comma or period is removed, and the result is not trimmed again.
            if (sFull.endsWith(",") || sFull.endsWith(".")) sFull = sFull.substring(0, sFull.length() - 1);
        }
		
        return sFull;
    }
    
	/**
	 * Needs both an SDK above 4 and group-to-category syncing turned on.
	 */
	protected boolean isGroupSupported()
    {
    	// Groups are not supported on SDK 4 and below
    	return (App.GetSdkVersion() > 4 && m_bSyncGroupToCategory == true);
    }
	
	
	public static boolean isMotorolaAccount(String sAccountType)            
	{
		if (sAccountType != null && sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") == true) return true;
		return false;
	}
	
	protected boolean isMotorolaAccount()
	{
	    if (m_sMotorolaAccountName != null && m_sMotorolaAccountName.length() > 0) return true;
	    return false;
	}
    
    /**
     * Both fields are cleared first, so a search that finds nothing leaves isMotorolaAccount()
     * false. The search stops at the first account of the exact Motorola adapter type; otherwise
     * it uses the last account whose type contains "motorola" in any case.
     */
    protected void findMotorolaAccount()
    {
        m_sMotorolaAccountName = null;
        m_sMotorolaAccountType = null;
        String sAccountType = null, sMotorolaType = null, sMotorolaName = null;
        int nOther = -1, nMotorola = -1;
        
        ContactsSync.ClxAccount accounts[] = ContactsSync.getAccounts(mContext);
        if (accounts != null)
        {
            int nLength = accounts.length;
            for(int i=0;i<nLength;i++)
            {
                sAccountType = accounts[i].sAccountType;
 
                if (sAccountType != null) 
                {
                    if (isMotorolaAccount(sAccountType) == true) 
                    {
                        nMotorola = i;
                        break;
                    }
                    else if (sAccountType.toLowerCase().indexOf("motorola") >= 0)
                    {
                        // Some other Motorola account was found
                        nOther = i;
                    }
                }
            }
        }

        // An exact adapter match overrides any looser "motorola" match found earlier.
        if (nMotorola >= 0) nOther = nMotorola;
        
        if (nOther >= 0)
        {
            sMotorolaName = accounts[nOther].sAccountName;
            sMotorolaType = accounts[nOther].sAccountType;
           
            m_sMotorolaAccountName = sMotorolaName;
            m_sMotorolaAccountType = sMotorolaType;
        }
    }
	
    /**
     * The "accountContactDefault" preference holds "type;name". If it has fewer than two parts,
     * type and name stay null, so any category with an account other than "-" counts as set.
     */
    protected boolean isAnyCategoryAccountSet()
    {
        boolean bResult = false;

        String sAppAccount = App.DB.getPrefStr("accountContactDefault", null);
        String sType = null, sUsername = null;

        String[] sValues = null;
        if (sAppAccount != null && sAppAccount.length() > 0)
        {
            sValues = sAppAccount.split(";");
            if (sValues != null && sValues.length >= 2)
            {
                sType = sValues[0];
                sUsername = sValues[1];            
            }
        }

        // Look through the categories that have their own account set
        Cursor cur = App.DB.getCategoryCursor("length(accountType)>0", null);
        if (cur != null)
        {
            for (boolean bMoveResult = cur.moveToFirst(); bMoveResult == true; bMoveResult = cur.moveToNext())
            {
                String sCategoryAccountName = cur.getString(3);
                String sCategoryAccountType = cur.getString(4);

                // If we have some kind of account that's not the "Default" for the app, then we have a category sync set        
                if (sCategoryAccountName != null && sCategoryAccountType != null && sCategoryAccountType.equalsIgnoreCase("-") == false)
                {
                    // A category counts only when its account differs from the default account by
                    // name or by type, ignoring case.
                    if (sCategoryAccountName.equalsIgnoreCase(sUsername) == false || sCategoryAccountType.equalsIgnoreCase(sType) == false) 
                    {
                        bResult = true;
                        break;
                    }
                }
            }

            cur.close();
        }

        return bResult;
    }
    
    
    /**
     * Returns null, never an empty list, when there is no context, when the query fails, or when
     * no undeleted groups match; callers must check for null.
     */
    public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context, String sAccountName, String sAccountType)
    {
    	ArrayList<ContactsSync.ContactGroup> listGroups = new ArrayList<ContactsSync.ContactGroup>();
    	
    	if (context != null)
    	{
	    	try 
	    	{	
	    		ContentResolver content = context.getContentResolver();

	    		Uri groupUri = ContactsContract.Groups.CONTENT_URI;
	    		String[] projection = new String[] 
	    						 {						    		
	    						 	ContactsContract.Groups.TITLE,
	    						 	ContactsContract.Groups._ID,
	    						 	ContactsContract.Groups.SYSTEM_ID,
	    						 	ContactsContract.Groups.GROUP_VISIBLE,
	    						 	ContactsContract.Groups.ACCOUNT_NAME,
		    						ContactsContract.Groups.ACCOUNT_TYPE,
		    						ContactsContract.Groups.SOURCE_ID
	    						 };

	    		Cursor cursor = null;
	    		if (sAccountType != null && sAccountType.length() > 0)
	    		{
	    			// Only undeleted groups are read. The account name is not used to filter; only
	    			// the type is.
	    			cursor = content.query(groupUri, projection, ContactsContract.Groups.DELETED+"=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + "=?", new String[] {"0", sAccountType}, null);
	    		}
	    		else cursor = content.query(groupUri, projection, ContactsContract.Groups.DELETED+"=?", new String[] {"0"}, null);

	    		if (cursor != null)
	    		{
	    			ContactsSync.ContactGroup oGroup = null;
		    		boolean bResult = cursor.moveToFirst();
		    		while(bResult == true)
		    		{
		    			oGroup = new ContactsSync.ContactGroup();
		    			// The column indexes follow the projection order: 0 title, 1 _ID, 4
		    			// account name, 5 account type, 6 source ID.
		    			oGroup.m_sName = cursor.getString(0);
		    			oGroup.m_lID = cursor.getLong(1);
		    			oGroup.m_sAccountName = cursor.getString(4);
		    			oGroup.m_sAccountType = cursor.getString(5);
		    			
		    			String sSourceID = cursor.getString(6);
		    			// A group counts as synced when its SOURCE_ID is non-empty.
		    			if (sSourceID != null && sSourceID.length() > 0) oGroup.m_bSynced = true;
		    			else oGroup.m_bSynced = false; 
		    			
		    			listGroups.add(oGroup);
		    			
		    		    bResult = cursor.moveToNext();
		    		}
		    		
		    		cursor.close();
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    		Log.e("ContactsSync20", "getContactGroups()", ex);	    		
	    	}
    	}
    	
    	if (listGroups.size() == 0) listGroups = null;
    	return listGroups;
    }
    
    public static void createAllContactGroups(Context context)
    {
    	try
    	{
    	    Log.d("ContactsSync20", "createAllContactGroups() START");
    		HashMap<String, ContactsSync.ContactGroup> hashGroups = null;
    		// Group creation runs only when this preference is exactly 1.
    		long lGroupCategory = App.getPrefLong("syncGroupToCategory", 0L);
            if (lGroupCategory == 1)
            {
            	if (App.DB != null)
        		{            	
                    // First, find the default account we should be assigning groups to
    		        String sAccountType = null;
    		        String sAccountName = null;
                    String sAppAccount = App.DB.getPrefStr("accountContactDefault", null);
                    if (sAppAccount != null && sAppAccount.length() > 0)
                    {
                        // If we know about the address book account, we can use it
                        String[] sValues = sAppAccount.split(";");
                        // Needs exactly two parts here. A value in any other shape leaves the
                        // account null, so categories without their own account get "NAME--" keys
                        // and groups with no account.
                        if (sValues != null && sValues.length == 2)
                        {
                            sAccountType = sValues[0];
                            sAccountName = sValues[1];
                            sAccountType.equalsIgnoreCase("com.google");
                        }
                    }
                    else
                    {
                        // Otherwise, fall back to the default contact account
                        checkForPhoneAccount(context);
                        ArrayList<AndroidAccount> listAccounts = getContactAccounts(context, true);
                        int nDefaultAccount = getDefaultContactAccount(context, listAccounts);
                        if (nDefaultAccount >= 0)
                        {
                            sAccountType = listAccounts.get(nDefaultAccount).m_sAccountType;
                            sAccountName = listAccounts.get(nDefaultAccount).m_sAccountName;
                        }
                    }

    		        // Remember ALL the available groups so we can search properly and not add twice
    		        ArrayList<ContactsSync.ContactGroup> listGroups = ContactsSync20.getContactGroups(context, null, null);    		
    		                		                            
    		        // Load a map so we can easily search the possibly thousands of groups if need be
    		        if (listGroups != null)
    		        {
                        ContactsSync.ContactGroup oGroup = null;
                        String sName = null;
        		        hashGroups = new HashMap<String, ContactsSync.ContactGroup>();
                        for (int i=0, nCount = listGroups.size(); i<nCount; i++)
                        {
                            oGroup = listGroups.get(i);
                            // Keys are "NAME-ACCOUNTNAME-ACCOUNTTYPE", upper-cased. For example,
                            // group "Work" under account "jo" of type com.google gives
                            // "WORK-JO-COM.GOOGLE". When either account part is null, the key is
                            // "NAME--".
                            if (oGroup.m_sAccountName != null && oGroup.m_sAccountType != null) sName = oGroup.m_sName + "-" + oGroup.m_sAccountName + "-" + oGroup.m_sAccountType;
                            else sName = oGroup.m_sName + "--";
                            // Groups with the same key overwrite each other; only their existence
                            // matters here.
                            hashGroups.put(sName.toUpperCase(), oGroup);
                        }                        
    		        }
    		        
                    // If we have the map, we can do a quick search for group names to see if they already exist
                    if (hashGroups != null)
                    {
                        // Run through each category on the device and make sure a group exists for it
                        Cursor cur = App.DB.getCategoryCursor(1, null);
                        if (cur != null)
                        {
                            for (boolean bMoveResult = cur.moveToFirst(); bMoveResult == true; bMoveResult = cur.moveToNext())
                            {
                                String sName = cur.getString(1);
                                String sCategoryAccountName = cur.getString(3);
                                String sCategoryAccountType = cur.getString(4);

                                // Skip categories with multi-account syncing enabled
                                if (sCategoryAccountName != null && sCategoryAccountName.equalsIgnoreCase("-") == true && sCategoryAccountType != null && sCategoryAccountType.equalsIgnoreCase("-") == true)
                                {
                                    continue;
                                }

                                // A category with no account of its own falls back to the default
                                // account found above.
                                if (sCategoryAccountName == null || sCategoryAccountName.length() == 0)
                                {
                                    sCategoryAccountName = sAccountName; 
                                    sCategoryAccountType = sAccountType;
                                }
                                
                                String sGroupName = null;   
                                if (sCategoryAccountName != null && sCategoryAccountType != null) sGroupName = sName + "-" + sCategoryAccountName + "-" + sCategoryAccountType;
                                else sGroupName = sName + "--";
                                ContactsSync.ContactGroup oGroup = hashGroups.get(sGroupName.toUpperCase());

                                // Only create missing groups without an account type or for Google accounts
                                if (oGroup == null && (sCategoryAccountType == null || sCategoryAccountType.equalsIgnoreCase("com.google")))
                                {
                                    addGroup(sName, context.getContentResolver(), sCategoryAccountName, sCategoryAccountType);
                                }
                            }
                            
                            cur.close();
                        }
                    }
        		}
            }
            else 
            {
            	Log.d("ContactsSync20", "Group sync disabled, skipping group creation");
            }
            
            Log.d("ContactsSync20", "createAllContactGroups() END");
    	}
    	catch(Exception ex) 
    	{
    		Log.e("ContactsSync20", "createAllContactGroups()", ex); 
    	}
    }
    
    /**
     * Returns false only on the MyTouch 4G.
     */
    public static boolean canSetAggregationMode()
    {
        boolean bResult = true;
        if (App.isMyTouch4G() == true) bResult = false;
        return bResult;
    }
	
	protected boolean isField(Uri uri, String sFieldName)
	{
		boolean bResult = false;
		// Returns false without READ_CONTACTS, before any provider query is made.
		if (App.hasPermission(getContext(), Manifest.permission.READ_CONTACTS) == false) return false;
		
		// The map is built on first use and rebuilt whenever it is empty, so if no columns were
		// found, each later call queries the provider again.
		if (m_hashAndroidFields == null || m_hashAndroidFields.size() == 0) buildFieldMap();
		
		if (m_hashAndroidFields != null)
		{
			// The key must be built exactly as in buildFieldMap(Uri), from the URI string plus the
			// column name, upper-cased, so the lookup ignores case.
			String sKey = (uri.toString() + sFieldName).toUpperCase();
			bResult = m_hashAndroidFields.containsKey(sKey);
		}
		
		return bResult;
	}
	
	protected void buildFieldMap()
	{		
		// Starts a fresh map each time, then adds the columns of both RawContacts and Data, keyed
		// by their own URIs.
		m_hashAndroidFields = new Hashtable<String, Boolean>();
		buildFieldMap(ContactsContract.RawContacts.CONTENT_URI);
		buildFieldMap(ContactsContract.Data.CONTENT_URI);
	}
	
	
	/**
	 * Queries only the row with _ID 1 to learn the column names, since a cursor reports its
	 * columns even when it holds no rows. If that query throws, the whole table is queried
	 * instead.
	 */
	protected void buildFieldMap(Uri uri)
	{
		Cursor c = null;
		
		try
		{
			c = mContent.query(uri, null, BaseColumns._ID + "=?", new String[] {"1"}, null);
		}
		catch(Exception ex) { c = null; }
		
		try
		{
			// Fall back to the whole table if the single-record query failed
			if (c == null) c = mContent.query(uri, null, null, null, null);
		
			if (c != null) {
				int nCount = c.getColumnCount();
				String sFieldName = null, sKey = null;
				for (int i=0; i<nCount; i++) 
				{
					sFieldName = c.getColumnName(i);
					sKey = (uri.toString() + sFieldName).toUpperCase();
					m_hashAndroidFields.put(sKey, true);
				}
				
				c.close();
				c = null;
			}
		} catch(Exception ex) { Log.e("ContactsSync20", "buildFieldMap()", ex); }
		
		// Closes the cursor when an exception was thrown after the query succeeded but before the
		// close inside the try.
		if (c != null) {
			c.close();
			c = null;
		}
	}

    public static void fixNoAccountRecords(Context context) {
        String[] sGroupColumns   = {ContactsContract.Groups._ID,ContactsContract.Groups.ACCOUNT_NAME,ContactsContract.Groups.ACCOUNT_TYPE,ContactsContract.Groups.TITLE};
        ArrayList<Long> arlUpdate = new ArrayList<Long>();
        ArrayList<Long> arlDelete = new ArrayList<Long>();
        Cursor groupsCursor       = null;
        ContentResolver	cr        = null;
        ContentValues values      = null;
        HashMap<String, ContactsSync.ContactGroup> hashGroups = null;
        String sAccountType = null;
        String sAccountName = null;
        String sDefault     = null;
        String sTmp         = null;
        String sStep        = null;

        try {
            Log.d("ContactsSync20", "fixNoAccountRecords() START");
            if (App.DB != null) {
                sStep = "Retrieving default account name/type";
                sDefault = App.DB.getPrefStr("accountContactDefault", null);
                if ((sDefault == null) || (sDefault.length() <= 0)) {
                    // With no default preference, phone-account flags are refreshed first, so the
                    // account chosen below can take a phone account into account.
                    checkForPhoneAccount(context);
                    ArrayList<AndroidAccount> accountAndroidList = getContactAccounts(context, true);
                    int iRealModelAccount = getDefaultContactAccount(context, accountAndroidList);
                    // A negative index means no default account was found. The groups are then
                    // given null account fields.
                    if (iRealModelAccount < 0) {
                        sAccountType = null;
                        sAccountName = null;
                    } else {
                        sAccountType = accountAndroidList.get(iRealModelAccount).m_sAccountType;
                        sAccountName = accountAndroidList.get(iRealModelAccount).m_sAccountName;
                    }
                } else {
                    // The preference is stored as accountType;accountName. Anything other than
                    // exactly two parts leaves both values null, so orphan groups are updated to a
                    // null account.
                    String[] sValues = sDefault.split(";");
                    if ((sValues != null) && (sValues.length == 2)) {
                        sAccountType = sValues[0];
                        sAccountName = sValues[1];
                    }
                }
                // These values are applied to every group collected for update, moving each one
                // into the default account.
                values = new ContentValues();
                values.put(ContactsContract.Groups.ACCOUNT_NAME, sAccountName);
                values.put(ContactsContract.Groups.ACCOUNT_TYPE, sAccountType);
                
                cr = context.getContentResolver();
                sStep = "Building existing group list";
                ArrayList<ContactsSync.ContactGroup> arlGroups = getContactGroups(context, null, null);
                if (arlGroups != null) {
                    hashGroups = new HashMap<String, ContactsSync.ContactGroup>();
                    int iCount = arlGroups.size();
                    for (int iIndex = 0; iIndex < iCount; iIndex++) {
                        ContactsSync.ContactGroup gItem = arlGroups.get(iIndex);
                        if ((gItem.m_sAccountName != null) && (gItem.m_sAccountType != null))
                            sTmp = gItem.m_sName + "-" + gItem.m_sAccountName + "-" + gItem.m_sAccountType;
                        else
                            sTmp = gItem.m_sName + "--";
                        // Keys are upper-cased so the lookup below ignores case. A group without
                        // both account fields is keyed as name followed by "--".
                        hashGroups.put(sTmp.toUpperCase(), gItem);
                    }
                }

                sStep = "Determing which groups to update/delete";
                groupsCursor  = cr.query(ContactsContract.Groups.CONTENT_URI, sGroupColumns, "deleted=?",new String[] {"0"}, null);
	            if (groupsCursor != null) {
	            	for (boolean bMoveSuccess = groupsCursor.moveToFirst(); bMoveSuccess; bMoveSuccess = groupsCursor.moveToNext()) {
	    	            long   lID          = groupsCursor.getLong(0);
	    	            String sAccountT    = groupsCursor.getString(2);
	    	            String sName        = groupsCursor.getString(3); 
	    	            if ((sAccountT == null) || (sAccountT.length() == 0)) {
                            // Orphan groups are keyed as
                            // name-defaultAccountName-defaultAccountType in upper case. A match
                            // means the default account already has a group with this name, so the
                            // orphan is deleted rather than moved, which avoids two groups of the
                            // same name in one account.
                            sTmp = sName + "-" + sAccountName + "-" + sAccountType;
                            sTmp = sTmp.toUpperCase();
                            if (hashGroups.containsKey(sTmp))
                                arlDelete.add(lID);
                            else
                                arlUpdate.add(lID);
	    	            }
	            	}
	            	groupsCursor.close();
	            }

	            // The delete and update lists are disjoint, since each group ID is added to only
	            // one of them.
	            sStep = "Deleting groups";
	            int iListSize = arlDelete.size();
	            for (int iIndex = 0; iIndex < iListSize; iIndex++) {
	                String[] sSelectionArgs = new String[1];
	            	sSelectionArgs[0] = Long.toString(arlDelete.get(iIndex));
	            	cr.delete(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups._ID + "=?", sSelectionArgs);
	            }

	            sStep = "Updating groups";
	            iListSize = arlUpdate.size();
	            for (int iIndex = 0; iIndex < iListSize; iIndex++) {
	                String[] sSelectionArgs = new String[1];
	            	sSelectionArgs[0] = Long.toString(arlUpdate.get(iIndex));
	            	cr.update(ContactsContract.Groups.CONTENT_URI, values, ContactsContract.Groups._ID + "=?", sSelectionArgs);
	            }
	            
	            // On Droid X/2/Pro, remove raw contacts that have an empty account name and type
	            if (App.isDroidX() || App.isDroid2() || App.isDroidPro()) {
	                sStep = "Deleting contacts";
	                String[] sSelectionArgs = new String[2];
	                sSelectionArgs[0] = "";
	                sSelectionArgs[1] = "";
	            	cr.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", sSelectionArgs);
	            }
            }  // if (App.DB != null)
        } catch (Exception ex) {
            // sStep names the stage that failed. Any exception ends the whole repair, leaving
            // later steps undone.
            Log.e("ContactsSync20","fixNoAccountRecords() (" + sStep + ")", ex);
        }
        Log.d("ContactsSync20", "fixNoAccountRecords() END");
    }
    
    /**
     * Removes any <HTCDATA>...</HTCDATA> blocks from the string
     * @param sBody the string to remove the blocks from
     * @return the string with the blocks removed
     */
    public static String removeHTCTag(String sBody) {
        if ((sBody != null) && (sBody.length() > 0)) {
            String sBodyUpper = sBody.toUpperCase();
            int iHTCStart = sBodyUpper.indexOf("<HTCDATA>");
            int iHTCEnd = 0;
            String sLeft = null;
            String sRight = null;
            
            while (iHTCStart >= 0) {
                // Tags are searched in an upper-case copy so they match in any case, while the cut
                // is made in the original text. For example, "a<HtcData>x</HtcData>b" becomes
                // "ab".
                iHTCEnd = sBodyUpper.indexOf("</HTCDATA>", iHTCStart);
                if (iHTCEnd >= 0) {
                    sLeft = sBody.substring(0, iHTCStart);
                    // 10 is the length of "</HTCDATA>", so the cut includes the end tag.
                    iHTCEnd += 10;
                    sRight = sBody.substring(iHTCEnd);
                    sBody  = sLeft + sRight;
                    sBodyUpper = sBody.toUpperCase();
                } else
                    return(sBody);  //  no end tag found, just return the current string

                // The search restarts from the beginning because the text before the cut is
                // unchanged and the indices after it have shifted.
                iHTCStart = sBodyUpper.indexOf("<HTCDATA>");
            }
        }
        
        return sBody;
    }
    
    /**
     * Helper function to load a HashTable with an entry for the default account and all the accounts that have categories.
     */
    protected void initializeSyncableAccounts() {
        // Keys are accountName;accountType in lower case, which is the reverse of the order stored
        // in the preference. Values are a category name, or "-" for the default account, which has
        // no category of its own.
        m_hashSyncableAccounts = new Hashtable<String, String>();
        
        // Retrieve the default account type and account name, combine them to a single "name;type" string
        String sDefault = App.DB.getPrefStr("accountContactDefault", null);
        if ((sDefault == null) || (sDefault.length() == 0))
            sDefault = m_sAccountType + ";" + m_sAccountName;
        if ((sDefault != null) && (sDefault.length() > 0)) {
	        String[] sValues = sDefault.split(";");
	    	String sName = null, sType = null;
	    	if ((sValues != null) && (sValues.length >= 2)) {
	    		sType = sValues[0];
	    		sName = sValues[1];
	        }
	        // This will be the home account
	        sDefault = sName + ";" + sType;
	        sDefault = sDefault.toLowerCase();
	        // The default account is added first, so a category mapped to the same account does
	        // not replace its "-" value.
	        m_hashSyncableAccounts.put(sDefault, "-");
        }
        
        // this is the sql array returned by the data reader [i][3]=accountName, [i][4]=accountType
        String sSql = "length(accountType)>0";
        Cursor categoryCursor = App.DB.getCategoryCursor(sSql, null);

        String sEntry = null;
        String accountType, accountName, sCategory;
        
        if (categoryCursor != null) {
        	boolean bSuccess = categoryCursor.moveToFirst();
        	while (bSuccess) {
        		accountName      = categoryCursor.getString(3);
        		accountType      = categoryCursor.getString(4);
        		sCategory        = categoryCursor.getString(1);

        		// Categories whose account type is "-" are not mapped to any account and are
        		// skipped. When several categories share one account, the first one wins.
        		if (!accountType.equalsIgnoreCase("-")) {
        			sEntry = accountName + ";" + accountType;
	        		sEntry = sEntry.toLowerCase();  // convert to lower case for querying
	        		if (!m_hashSyncableAccounts.containsKey(sEntry))
	        			m_hashSyncableAccounts.put(sEntry, sCategory);
        		}
        		bSuccess = categoryCursor.moveToNext();
        	}
        	categoryCursor.close();
        }
    }
    
    /**
     * Function will lookup the account name and account type to determine if we should sync it.
     * @param sAccountName name of account
     * @param sAccountType type of account
     * @return true if okay to sync, false otherwise
     */
    protected boolean isAccountSyncable(String sAccountName, String sAccountType) {
    	// Null or empty name or type is never syncable.
    	if ((sAccountName != null) && (sAccountType != null) && (sAccountName.length() > 0) && (sAccountType.length() > 0)) {
	    	if (m_hashSyncableAccounts == null)
	    		initializeSyncableAccounts();
	    	
	    	String sKey = sAccountName + ";" + sAccountType;
	    	sKey = sKey.toLowerCase();  //  force lowercase for uniform key across all types of records
	    	if (m_hashSyncableAccounts.containsKey(sKey))
	    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Helper function to initialize the m_sAccountEntries array from the syncable accounts,
     * using the exact case of the matching android accounts.
     */
    protected void initializeAccountsArray() {
		if (m_hashSyncableAccounts == null)
			initializeSyncableAccounts();
    	
    	String sKey;
    	String sAccountName;
    	String sAccountType;
		if (m_hashSyncableAccounts != null) {
	    	m_sAccountEntries = new String[m_hashSyncableAccounts.size()][];
	    	int iIndex = 0;
	    	for (Map.Entry<String, String> vals : m_hashSyncableAccounts.entrySet()) {
	    		sKey = vals.getKey();
	    		// Keys are stored as name;type, but entries are held as [type, name]. Their order
	    		// follows Hashtable iteration and is not fixed.
	    		String[] sValues = sKey.split(";");
    			sAccountName = sValues[0];
    			sAccountType = sValues[1];
    			m_sAccountEntries[iIndex] = new String[2];
    			m_sAccountEntries[iIndex][0] = sAccountType;
    			m_sAccountEntries[iIndex][1] = sAccountName;
    			iIndex++;
	    	}
		}
		   ArrayList<AndroidAccount> availableAccounts = ContactsSync20.getContactAccounts(mContext);
		   // Check that the android types match exactly what is in the array list (android is case sensitive)
		   int iCount = m_sAccountEntries.length;
		   // Keys were lower-cased, so each entry's case is restored from the matching Android
		   // account. Android compares account names and types case-sensitively. Entries with no
		   // matching account keep their lower-case form.
		   for (int iIndex = 0; iIndex < iCount; iIndex++) {
			   for (AndroidAccount item : availableAccounts) {
				   if ((item.m_sAccountName != null) && (item.m_sAccountType != null)) {
					   if (item.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[iIndex][1]) && item.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[iIndex][0])) {
						   m_sAccountEntries[iIndex][1] = item.m_sAccountName;
						   m_sAccountEntries[iIndex][0] = item.m_sAccountType;
					   }
				   }
			   }
		   }
    }
    
    /**
     * Function will lookup the category mapped to the account name and account type.
     * @param sAccountName name of account
     * @param sAccountType type of account
     * @return the category for the account, null if there is none
     */
    protected String getCategoryForAccount(String sAccountName, String sAccountType) {
    	// Returns null for null or empty input, for accounts with no entry, and for the default
    	// account.
    	if ((sAccountName != null) && (sAccountType != null) && (sAccountName.length() > 0) && (sAccountType.length() > 0)) {
	    	if (m_hashSyncableAccounts == null)
	    		initializeSyncableAccounts();
	    	
	    	String sKey = sAccountName + ";" + sAccountType;
	    	sKey = sKey.toLowerCase();  // force lowercase for uniform key across all types of records
	    	String sCategory = m_hashSyncableAccounts.get(sKey);
	    	// "-" marks the default account. It is syncable but has no category, so null is
	    	// returned.
	    	if ((sCategory != null) && sCategory.equalsIgnoreCase("-"))
	    		sCategory = null;    	

	    	return sCategory;
    	}
    	
    	return null;
    }

    public static void checkForPhoneAccount(Context context) {
        boolean bFoundAccount = false;
        int iCount = 0;
        ArrayList<String> arlAccounts = new ArrayList<String>();
        String sPrefID = "";
        String[] sAccount = null;
        String sTmp = null;
        String sAccountName = "";
        String sAccountType = "";

        Log.d("ContactsSync20", "checkForPhoneAccount() START");
        try {
            if (App.DB != null) {
                Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;

                String[] sProjection = new String[] {
                        ContactsContract.RawContacts._ID // 0, long
                };

                // Each entry: account name, account type, preference to set
                arlAccounts.add("vnd.sec.contact.phone\tvnd.sec.contact.phone\tphoneAccountSamsung");
                arlAccounts.add("pcsc\tcom.htc.android.pcsc\tphoneAccountHTC");
                // Entries with an empty name and type still split into three parts, because
                // split() keeps leading empty strings. They therefore look for raw contacts with
                // an empty account name and type.
                arlAccounts.add("\t\tphoneAccountESI");
                arlAccounts.add("\t\tphoneBlackPhone");
                 arlAccounts.add("Phone\tcom.lge.sync\tphoneAccountLGE");
                 arlAccounts.add("Phone\tcom.android.huawei.phone\tphoneAccountHuawei");
                 arlAccounts.add("default\tcom.android.contacts.default\tphoneAccountXiaomi");

                // Loop through each of the items and check if there is a phone contact account there
                Log.d("ContactsSync20","Checking for READ_CONTACTS permission");
                if (App.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                    Log.d("ContactsSync20", "Has permission READ_CONTACTS");
                    iCount = arlAccounts.size();
                    for (int iIndex = 0; iIndex < iCount; iIndex++) {
                        // Each entry is account name, account type and preference key, separated
                        // by tabs.
                        sAccount = arlAccounts.get(iIndex).split("\t");
                        sAccountName = sAccount[0];
                        sAccountType = sAccount[1];
                        sPrefID = sAccount[2];

                        String[] sSelectionArgs = new String[2];
                        sSelectionArgs[0] = sAccountName;
                        sSelectionArgs[1] = sAccountType;
                        sTmp = "account_name=? AND account_type=?";

                        Log.d("ContactsSync20", "Querying for account: " + sTmp + ", " + Utility.arrayToString(sSelectionArgs));

                        Cursor accountCursor = null;

                        // On API 26+ the query is limited to one row, so getCount() is only ever 0
                        // or 1 here. That is enough for the existence test below.
                        if (App.GetSdkVersion() >= Build.VERSION_CODES.O) {
                            Bundle bundle = new Bundle();
                            bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                            bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sTmp);
                            bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, sSelectionArgs);
                            accountCursor = context.getContentResolver().query(rawContactUri, sProjection, bundle, null);
                        } else {
                            accountCursor = context.getContentResolver().query(rawContactUri, sProjection, sTmp, sSelectionArgs, null);
                        }

                        if (accountCursor != null) {
                            Log.d("ContactsSync20", "Records in account: " + sAccountName + "(" + sAccountType + ") = " + accountCursor.getCount());
                            // Each preference is set to 1 or 0 on every run, so a phone account
                            // that has since been emptied is cleared.
                            if (accountCursor.getCount() > 0) {
                                App.DB.setPrefLong(sPrefID, 1);
                                Log.d("ContactsSync20", "Phone Account Exists: " + sPrefID);
                                bFoundAccount = true;
                            } else
                                App.DB.setPrefLong(sPrefID, 0);

                            accountCursor.close();
                        } else {
                            Log.d("ContactsSync20", "Failed to retrieve cursor");

                        }
                    }
                } else
                    Log.d("ContactsSync20", "checkForPhoneAccount() does not have READ_CONTACTS permission, unable to do thorough check");

                //  no phone account was found, so explicitly check for some specific models to determine their phone account
                if (!bFoundAccount) {
                    Log.d("ContactsSync20", "Phone account not found, checking for model specific phone accounts");
                    String sModel = Build.MODEL.toUpperCase();
                     // sModel is already upper case. The contains() tests match any model string
                     // that includes these codes.
                     if (sModel.equalsIgnoreCase("GT-I9000T") || sModel.equalsIgnoreCase("SAMSUNG-SGH-I897") || sModel.contains("T959") || sModel.contains("D700") || sModel.contains("I500") || sModel.contains("I400") || sModel.equalsIgnoreCase("GT-I9000M")) {
                        App.setPrefLong("phoneAccountSamsung", 1);
                        Log.d("ContactsSync20", "Using old logic for Samsung phone account");
                    } else if (sModel.equalsIgnoreCase("ADR6300") || sModel.equalsIgnoreCase("PC36100") || sModel.contains("A8181") || sModel.contains("A8182") || sModel.contains("A8183") || sModel.contains("A9191") || sModel.contains("A9192") || sModel.contains("A9193") || sModel.equalsIgnoreCase("HTC Wildfire") || sModel.equalsIgnoreCase("Desire HD") || sModel.contains("PG06100")) {
                        App.setPrefLong("phoneAccountHTC", 1);
                        Log.d("ContactsSync20", "Using old logic for HTC phone account");
                    } else if (App.isESI()) {
                        App.setPrefLong("phoneAccountESI", 1);
                        Log.d("ContactsSync20", "Using old logic for ESI phone account");
                    }
                    else if (App.isBlackPhone()) {
                        App.setPrefLong("phoneBlackPhone", 1);
                        Log.d("ContactsSync20", "Using old logic for Blackphone phone account");
                    }
                    else if ((Build.MANUFACTURER != null) && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                        App.setPrefLong("phoneAccountHuawei", 1);
                        Log.d("ContactsSync20", "Using old logic for Huawei phone account");
                    } else if (App.isXiaomiMi()) {
                        App.setPrefLong("phoneAccountXiaomi", 1);
                        Log.d("ContactsSync20", "Using old logic for Xiaomi phone account");
                    }
                }
                Log.d("ContactsSync20","checkForPhoneAccount() END");
            } else {
                Log.d("ContactsSync20","checkForPhoneAccount() END failed, db not open");
            }
        } catch (Exception ex) {
            Log.e("ContactsSync20","checkForPhoneAccount() END", ex);
        }
    }

    public static String getDefaultCategory() {
        String sCategoryName = null;
        String sPrefContactsAccountDefault = App.DB.getPrefStr("accountContactDefault", null);
        String[] sDefaultContactsAccount = null;
        String sContactsAccountName = null;
        String sContactsAccountType = null;
        boolean bSpecialCategoryMapped = false;
        if ((sPrefContactsAccountDefault != null) && (sPrefContactsAccountDefault.length() > 0)) {
            sDefaultContactsAccount = sPrefContactsAccountDefault.split(";");
            if ((sDefaultContactsAccount != null) && (sDefaultContactsAccount.length >= 2)) {
                sContactsAccountType = sDefaultContactsAccount[0];
                sContactsAccountName = sDefaultContactsAccount[1];
            }
        }
        //  when the special contacts category is mapped to an account, no default category is looked up
        Cursor categoryCursor = App.DB.getCategoryBySpecialCode(100);
        if (categoryCursor != null) {
            if (categoryCursor.moveToFirst()) {
                String sAccountName = categoryCursor.getString(3);
                String sAccountType = categoryCursor.getString(4);
                if (!((sAccountName != null) && sAccountName.equals("-") && (sAccountType != null) && sAccountType.equals("-")))
                    bSpecialCategoryMapped = true;
            }
            categoryCursor.close();
        }

        // Null is returned when the default preference is missing or has fewer than two parts.
        if (!bSpecialCategoryMapped && (sContactsAccountType != null) && (sContactsAccountName != null)) {
            categoryCursor = App.DB.getCategoryCursor(0, null, true);
            if (categoryCursor != null) {
                boolean bSuccess = categoryCursor.moveToFirst();

                while (bSuccess) {
                    String sName        = categoryCursor.getString(1);
                    String sAccountName = categoryCursor.getString(3);
                    String sAccountType = categoryCursor.getString(4);
                    int iSpecial		= categoryCursor.getInt(5);
                    // A category with an empty account type matches whatever its account name is.
                    // Categories with special code 100 are never returned, and the first match in
                    // cursor order wins.
                    if ((sAccountType != null) && (sContactsAccountType.equals(sAccountType) || (sAccountType.length() == 0)) && (sAccountName != null) && (sContactsAccountName.equals(sAccountName) || (sAccountType.length() == 0)) && (iSpecial != 100)) {
                        sCategoryName = sName;
                        break;
                    }
                    bSuccess = categoryCursor.moveToNext();
                }
                categoryCursor.close();
            }
        }
        Log.d("ContactsSync20", "getDefaultCategory() returning " + sCategoryName);
        return(sCategoryName);
    }


    /**
     * Function will load the default account name/type, if there is none, this function uses
     * the current account name/type.
     */
    protected void loadDefaultAccount() {
        String sDefault = App.DB.getPrefStr("accountContactDefault", null);
        int iSDKVersion          = App.GetSdkVersion();
        boolean bSdkBelow2      = (iSDKVersion < 9);
        
        // Fields keep their earlier values if the preference is null or does not split into
        // exactly two parts.
        if (sDefault != null)
            m_sDefaultAccount = sDefault.split(";");
        
        // This allows us to cache the account name/type of the default account
        if ((m_sDefaultAccount != null) && (m_sDefaultAccount.length == 2)) {
            m_sDefaultAccountType = m_sDefaultAccount[0];
            m_sDefaultAccountName = m_sDefaultAccount[1];
        }
        
        // Empty or missing parts fall back to the account currently in use.
        if ((m_sDefaultAccountType == null) || (m_sDefaultAccountType.length() == 0))
            m_sDefaultAccountType = m_sAccountType;
        if ((m_sDefaultAccountName == null) || (m_sDefaultAccountName.length() == 0))
            m_sDefaultAccountName = m_sAccountName;


        findMotorolaAccount();
        if (isMotorolaAccount())
            Log.d("ContactsSync20","Found motorola account " + m_sMotorolaAccountName + " [" + m_sMotorolaAccountType + "]");
        
        // On older SDKs, if the account being used is com.google and there is no system group available,
        // use the motorola account instead.
        if ((m_sDefaultAccountType != null) && m_sDefaultAccountType.equalsIgnoreCase("com.google") && (m_lSystemGroupContactsID == 0) && isMotorolaAccount() && bSdkBelow2) {
            m_sDefaultAccountType = m_sMotorolaAccountType;
            m_sDefaultAccountName = m_sMotorolaAccountName;
            Log.d("ContactsSync20","Using motorola account instead of one user specified, since google account and no system contact group");
        }
    }
         
    /**
     * Function goes through the ContentValues object and removes the entries that contain no data
     * @param values object to process
     */
    protected void removeBlankValues(ContentValues values) {
        // Keys are collected first and removed after the loop, so the value set is not changed
        // while it is being iterated.
        ArrayList<String> arlKeys = new ArrayList<String>();

        Set<Map.Entry<String, Object>> setValues = values.valueSet();
        Iterator<Map.Entry<String, Object>> iterator = null;
        if (setValues != null)
            iterator = setValues.iterator();

        if (iterator != null) {
            while (iterator.hasNext()) {
                Map.Entry<String, Object> item = iterator.next();
                if (item != null) {
                    Object value = item.getValue();
                    if (value == null)
                        arlKeys.add(item.getKey());  // removed after iterating so the values are not modified during iteration
                    else {
                        // Only null values and empty strings are removed. Non-string values such
                        // as 0 or false are kept.
                        if (value instanceof String) {
                            if (((String) value).length() == 0)
                                arlKeys.add(item.getKey());  // removed after iterating so the values are not modified during iteration
                        }
                    }
                }
            }
        }

        for (String sKey : arlKeys)
            values.remove(sKey);
    }

    /**
     * Convenience function for findDuplicatesInAndroid()
     * @param cursor contact to process
     * @return array of long that contains the IDs of the duplicate contact.
     */
    protected long[] findDuplicatesInAndroid(Cursor cursor) {
    	String sFound = null;
    	String sFirstName = null;
    	String sLastName = null;
    	String sNickName = null;
    	
    	if (cursor != null) {
    		// Fixed column positions in the contact cursor. A null cursor passes four nulls.
    		sFound = cursor.getString(13);
        	sFirstName = cursor.getString(15);
        	sLastName = cursor.getString(77);
        	sNickName = cursor.getString(40);
    	}

    	
    	return(findDuplicatesInAndroid(sFound, sFirstName, sLastName, sNickName));
    }
    
    /**
     * Duplicate lookup; currently finds no duplicates and always returns null.
     */
    protected long[] findDuplicatesInAndroid(String sFound, String sFirstName, String sLastName, String sNickName) {

    	ArrayList<Long> arlIDs = new ArrayList<Long>();
    	ArrayList<Long> arlNickMatches = new ArrayList<Long>();
    	return null;

    }

	@Override
	public void pauseSync(long lPauseTime) {
		// A pause request made while no sync is running is ignored, and the previous pause time
		// stays.
		if (m_bSyncing) {
			m_lPauseTime = lPauseTime;
		}
	}
    
    /**
     * Sleep for the requested pause time, closing any open transactions while paused and reopening them afterward
     */
    protected void checkPause() {
        try {
            // Each open transaction is ended before sleeping, so no database lock is held during
            // the pause. Its info is kept so the same number can be reopened afterward, in the
            // order they were ended.
            if (m_lPauseTime > 0) {
                Log.d("ContactsSync20", "Pausing");
                if (App.DB.inTransaction())
                    App.DB.logTransactionInfos();
                
                ArrayList<String> arrayTransactions = new ArrayList<String>();
                int iTransactions = 0;
                while (App.DB.inTransaction()) {
                    arrayTransactions.add(App.DB.getTransactionInfo());
                    iTransactions++;
                    App.DB.endTransaction();
                    Log.d("ContactsSync20", "Ending transaction");
                } // while
                
                // If the sleep is interrupted, the catch below runs before the reset and the
                // reopen. The transactions then stay closed and the pause time is kept for the
                // next call.
                Thread.sleep(m_lPauseTime);
                m_lPauseTime = 0;
                
                for (int i = 0; i < iTransactions; i++)
                    App.DB.beginTransaction(arrayTransactions.get(i));
                
                Log.d("ContactsSync20", "Unpausing");
            } // if
        } catch (InterruptedException ex) {
            Log.e("ContactsSync20", "checkPause()", ex);
        } // try/catch
    } // checkPause()
    
    public static boolean IsAnyCategorySyncable() {
        boolean bReturn = false;
        // Matches categories whose accountType is null or not "-" and that have isContact set to
        // 1. A null cursor counts as none syncable.
        String[] sWhereArgs = {"-", "1"};
        
        Cursor c = App.DB.getCategoryCursor(1, "(accountType IS NULL OR accountType!=?) AND isContact=?", sWhereArgs, 
                                            "specialCode DESC, clxcategory COLLATE NOCASE", false, true); 
        if (c != null) {
            if (c.getCount() > 0)
                bReturn = true;
            
            c.close();
        } // if
        
        return bReturn;
    } // IsAnyCategorySyncable()
    
    /**
     * Commit all of the ops in our arrays
     */
    @Override
    public boolean commitAndroidChanges() {
        ContentResolver       cr           = mContent;
        boolean               bReturn      = false;
        ContentProviderResult result[]     = null;
        HashMap<Long, Long>   hash         = new HashMap<Long, Long>();
        ArrayList<String>     arrayErrors  = new ArrayList<String>();
        ArrayList<String>     arrayDetails = new ArrayList<String>();
        boolean               bSmallerSize = false;

        try {
            if (m_arrayOps != null && m_arrayOps.size() != 0) {
                // Pending ops with no operation info or no picture list return false and leave the
                // arrays uncleared.
                if (m_arrayOperationInfo == null || m_arrayOperationInfo.size() == 0)
                    return bReturn;

                if (m_arrayPictureFiles == null)
                    return bReturn;
                
                if (mContent == null)
                    return bReturn;

                Log.d("ContactsSync20", "commitAndroidChanges() START");
                Log.d("ContactsSync20", "Record count: " + m_arrayOperationInfo.size() + ", Array size: " + m_arrayOps.size() + ", Picture count: " + m_arrayPictureFiles.size());
                
                try {
                    // The whole batch is applied as one call. Any exception is treated like an
                    // empty result, which makes the batch size shrink below.
                    result = cr.applyBatch(ContactsContract.AUTHORITY, m_arrayOps);
                } catch (Exception ex) {
                    Log.e("ContactsSync20", "commitAndroidChanges() applyBatch()", ex);
                    result = null;
                    
                    String sException = ex.toString();
                    
                    // A failed groups join in the provider turns off adding to both our group and
                    // the system group. The choice is saved in prefs so later sessions keep it.
                    if (sException.indexOf("FROM groups JOIN") >= 0) {  //Group lookup failed, so stop adding records to our groups
                        Log.d("ContactsSync20", "Removing DJO group from sync for next pass");
                        m_bAddDJOGroup = false;
                        App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                        
                        m_bAddSystemGroup = false;
                        App.setPrefBool(mContext, "addContactsToSystemGroup", false);
                    } //if
                } //catch
                
                if (result != null && result.length > 0) {
                    Log.d("ContactsSync20", "Result length: " + result.length + ", Pictures: " + m_arrayPictureFiles.size());
                    
                    //Walking through the array keeps the order and gives us a count we can use
                    Uri    itemUri = null;
                    long   lID_Android = 0;  //Android ID from android
                    long   lID_Version = 0;
                    String sWhere      = CONTACT_URI_SELECTION;
                    String[] sWhereArgs = new String[] {"1"};
                    Cursor c;

                    // All local ID updates for this batch run in one transaction. Photos are
                    // written only after it ends.
                    App.DB.beginTransaction("commitAndroidChanges()");
                    try {
                    for (OperationInfo info : m_arrayOperationInfo) {
                        itemUri = null;
                        // Results come back in the order of m_arrayOps, so info.Index selects the
                        // result for this record's insert.
                        if(result[info.Index] != null)
                            itemUri = result[info.Index].uri;
                        

                        //Get the android id assigned to the contact
                        lID_Android = 0;
                        // Only new records take their ID from the result URI, whose last segment
                        // is the raw contact ID. Updates keep the ID they already had.
                        if (itemUri != null && info.ID_Android == 0)
                            lID_Android = Long.parseLong(itemUri.getLastPathSegment());
                        
                        if (lID_Android == 0)
                            lID_Android = info.ID_Android;
                        
                        if (lID_Android == 0)
                            Log.d("ContactsSync20", "WARNING!! Record failed to update: " + info.ID_CL);
                        
                        //Get the version of the contact in ContactsContract so we can update ClxContacts
                        sWhereArgs[0] = Long.toString(lID_Android);
                        // Reads the row version from column 1 of the projection. If no row is
                        // found, lID_Version keeps its value from the previous record.
                        c = cr.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, sWhere, sWhereArgs, null);
                        
                        if (c != null) {
                            if (c.moveToFirst()) 
                                lID_Version = c.getInt(1);
                            
                            c.close();
                        } //if

                        // The map lets the picture loop below resolve IDs for records that were
                        // inserts.
                        hash.put(info.ID_CL, lID_Android); 
                        Log.d("ContactsSync20", "Updating cl id " + info.ID_CL + " android id to " + lID_Android);
                        App.DB.updateContactId(info.ID_CL, lID_Android, lID_Version, m_sAccountName, m_sAccountType);
                        m_hashSyncedRecords.put(lID_Android, true);
                        
                        //Keep track of the highest contact ID received
                        if (lID_Android > m_lHighestContactID)
                            m_lHighestContactID = lID_Android;
                    } // for
                    } finally {
                        App.DB.endTransaction();
                    }

                    //Now walk through the pictures (if there are any)
                    for (PictureFile file : m_arrayPictureFiles) {
                        if (file.ID_Android == 0) {
                            if (hash.containsKey(file.ID_CL))  
                                file.ID_Android = hash.get(file.ID_CL);
                        } // if
                    
                        if (file.ID_Android != 0)
                            putContactPhoto(file.ID_Android, file.File);
                        else
                            Log.d("ContactsSync20", "WARNING!! Picture failed to find record to save: " + file.ID_CL);
                    } // for
                    
                    bReturn = true;
                } else {
                    //We got no results - we possibly need to lower the batch size so next batch insert will work
                    if (m_iMaxBatchSize <= 1) {
                        //Even a single record failed, so stop adding records to our groups
                        Log.d("ContactsSync20", "Removing DJO group from sync for next pass (due to 1 record batch size)");
                        m_bAddDJOGroup = false;
                        App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                        
                        m_bAddSystemGroup = false;
                        App.setPrefBool(mContext, "addContactsToSystemGroup", false);
                    } // if
                    
                    bSmallerSize = true;                    
                    // For example, 50 failures step the size down 50, 25, 12, 6, 3, 1. 1 / 2 is 0,
                    // and that is raised back to 1.
                    m_iMaxBatchSize /= 2;

                    if (m_iMaxBatchSize <= 0)
                        m_iMaxBatchSize = 1;
                    
                    Log.d("ContactsSync20", "Batch failed, setting for smaller batch size (" + m_iMaxBatchSize + ")");
                    App.DB.setPrefLong("contactBatchSize", m_iMaxBatchSize);
                } // if 
  
                //Clear the contents in the arrays we just sent
                //NOTE: this needs to be after the results processing since some of the results were based on what index was in this array
                m_arrayOps.clear();
                m_arrayOperationInfo.clear();
                m_arrayPictureFiles.clear();

                //Since we got an error on the last attempt, try sending again right away
                if (bSmallerSize) {
                    // Once the halved size is 1, the failed batch is dropped, not resent. For
                    // example, a size of 3 halves to 1 and is ignored here.
                    if (m_iMaxBatchSize <= 1) {
                        Log.d("ContactsSync20", "Batch size is already at minimum, ignoring failed batch"); 
                    } else {
                        Log.d("ContactsSync20", "Resending smaller batches immediately");
                        // A fresh list is installed before the replay. Records queued again during
                        // the replay go into the new list, not the one being walked.
                        ArrayList<HashMap<String, Object>> arrayRecordsInBatchOld = m_arrayRecordsInBatch;
                        
                        m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
                        for (HashMap<String, Object> hashRecord : arrayRecordsInBatchOld) 
                            syncRecordToAndroidDB((Long) hashRecord.get("lAutoid"), (Long) hashRecord.get("lRawContactID"));
                        
                        // The resend commits right away. Each failure halves the size, so the
                        // recursion stops at size 1. This call still returns false for the failed
                        // batch, whatever the resend's outcome.
                        commitAndroidChanges();
                    } // if
                } // if

                // After a resend this clears the list the resend left behind.
                m_arrayRecordsInBatch.clear();
                
                Log.d("ContactsSync20", "commitAndroidChanges() END (" + bReturn + ")");
            } // if
        } catch (Exception ex) {
            // An exception here returns false and clears the op arrays.
            Log.e("ContactsSync20", "commitAndroidChanges()", ex);
            m_arrayOps.clear();
            m_arrayOperationInfo.clear();
            m_arrayPictureFiles.clear();
            m_arrayRecordsInBatch.clear();
        } // try/catch
        
        return bReturn;
    } // commitAndroidChanges()
    
    /**
     * Returns DATA1 of the given Data row parsed as a long. It returns 0 when there is no row, and
     * also when DATA1 is null or not numeric, because the parse error is caught.
     */
    public static long getDJOIdFromDataID(Context cxt, long lID_Data) {
        long lRecordId = 0;
        
        try {
            Uri       uriUpdate = ContactsContract.Data.CONTENT_URI;
            ContentResolver cr = cxt.getContentResolver();
            String[] sSelection = {ContactsContract.Data.DATA1};
            String sWhere      = ContactsContract.Data._ID + "=?";
            String[] sWhereArgs = new String[] {Long.toString(lID_Data)};
            Cursor c = cr.query(uriUpdate, sSelection, sWhere, sWhereArgs, null);
            
            if (c != null) {
                if (c.moveToFirst()) 
                    lRecordId = Long.parseLong(c.getString(0));
                
                c.close();
            } // if
            
            Log.d("ContactsSync20", "getDJOIdFromDataID(" + lID_Data + ") returning " + lRecordId);
        }  catch (Exception ex) {
            Log.e("ContactsSync20", "getDJOIdFromDataID()", ex);
        } // try/catch
        
        return lRecordId;
    } // getDJOIdFromDataID()
        
    /**
     * Do a lookup on the address autocompleter using the ContactsContract provider
     * @param sText
     */
    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sText) {
        ArrayList<ContentValues> arrayValues = new ArrayList<ContentValues>();
        
        // Null or empty text returns null. A lookup that finds nothing returns an empty list.
        if (sText == null || sText.length() == 0)
            return null;

        Uri                                 uri    = ContactsContract.Data.CONTENT_URI;
        Cursor                              c      = null;
        ContentValues                       values = null;
        String sWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Organization.COMPANY + " LIKE ?";
        
        ArrayList<Long> arrayIDs = new ArrayList<Long>();
        
        try {
            //Organization: 
            c = mContent.query(uri, new String[] {ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID},
                        sWhere, new String[] {MIMETYPE_ORGANIZATION2, "%" + sText + "%"}, null);
                
            if (c != null) {
                // A raw contact with several matching organization rows is listed more than once,
                // and so appears more than once in the results.
                for (boolean bRowFound = c.moveToFirst(); bRowFound; bRowFound = c.moveToNext()) 
                    arrayIDs.add(c.getLong(0));

                c.close();
            } // if
            
            long lRawContactID = 0;
            
            int iCount = arrayIDs.size();
            for (int i=0; i < iCount; i++) {
                lRawContactID = arrayIDs.get(i);
                
                // The column indexes below are positions in this projection: 1 is DATA1, 4 is
                // DATA4, and 7 to 10 are DATA7 to DATA10.
                c = mContent.query(uri, 
                        new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10}, 
                        Data.RAW_CONTACT_ID + "=?", 
                        new String[] {Long.toString(lRawContactID)}, null);
                
                if (c != null) {
                    //Collect the company and address values of this contact
                    values = new ContentValues();
                    for (boolean bRowFound = c.moveToFirst(); bRowFound; bRowFound = c.moveToNext()) {
                        // sWhere is reused here to hold the row's mimetype. A null mimetype
                        // throws, ending the lookup with the values gathered so far.
                        sWhere = c.getString(0);
                        
                        if (sWhere.equalsIgnoreCase(MIMETYPE_ORGANIZATION2)) {
                            // If a contact has several organization or address rows, the last one
                            // read wins.
                            values.put("companyName", c.getString(1));
                        } else if (sWhere.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2)) {
                            values.put("addrFreeformAddress1", c.getString(1));
                            values.put("addrStreetAddress1", c.getString(4));
                            values.put("addrCity1", c.getString(7));
                            values.put("addrState1", c.getString(8));
                            values.put("addrZipCode1", c.getString(9));
                            values.put("addrCountry1", c.getString(10));
                        } // if
                    } // for
                    
                    c.close();
                    
                    // Contacts with no organization or address rows add nothing.
                    if (values.size() > 0) 
                        arrayValues.add(values);
                } // if
            } // for
        } catch (Exception ex) {
            Log.e("ContactsSync20", "getAutocompleteInfo()", ex);
        } // try/catch

        return arrayValues;
    } // getAutocompleteInfo()
    
    /**
     * Returns null, not an empty array, when there are no accounts or the lookup throws.
     */
    public static ContactsSync.ClxAccount[] getAccounts(Context cxt) {
        ContactsSync.ClxAccount[]  accountReturn = null;
        ArrayList<ContactsSync.ClxAccount> array = new ArrayList<ContactsSync.ClxAccount>();
        Account[]          accounts = null;
        int               iAccounts = 0;
        
        try {
            AccountManager acctManger = AccountManager.get(cxt);
            
            accounts = acctManger.getAccounts();
            iAccounts = accounts.length;
            
            if (iAccounts > 0) {
                ContactsSync.ClxAccount account = null;

                for (int i=0; i < iAccounts; i++) {
                    account = new ContactsSync.ClxAccount();
                    account.sAccountName = accounts[i].name;
                    account.sAccountType = accounts[i].type;
                    array.add(account);
                } // for
                
                accountReturn = new ContactsSync.ClxAccount[array.size()];
                array.toArray(accountReturn);
            } // if
        } catch (Exception ex) {
            Log.e("ContactsSync20", "getAccounts()", ex);
        } // try/catch
        
        return accountReturn;
    } // getAccounts()
    
    protected class DuplicateMatch implements Comparable<DuplicateMatch> {
        public long ID    = 0;
        public int  Count = 0;

        @Override
        public int compareTo(DuplicateMatch o) {
            int iReturn = 0;
            if (Count > o.Count)
                iReturn = 1;
            else if (Count < o.Count)
                iReturn = -1;
            
            return iReturn;
        } // compareTo()
    } // class
    
    /**
     * Set a flag saying no categories are syncable.
     */
    @Override
    public void setSyncResultNoCategoriesSyncable(boolean bValue) {
        SYNCRESULT_NO_CATEGORIES_SYNCABLE = bValue;
    } // setSyncResultNoCategoriesSyncable()
    /**
     * Get the flag saying no categories are syncable.
     */
    @Override
    public boolean getSyncResultNoCategoriesSyncable() {
        return SYNCRESULT_NO_CATEGORIES_SYNCABLE;
    } // getSyncResultNoCategoriesSyncable()
    
    @Override
    public void setSyncResult(boolean bValue) {
        SYNCRESULT_RESULT = bValue;
    } // setSyncResult()
    
    @Override
    public boolean getSyncResult() {
        return SYNCRESULT_RESULT;
    } // getSyncResult()
    
    @Override
    public void setSyncResultPurged(boolean bValue) {
        SYNCRESULT_PURGED = bValue;
    } // setSyncResultPurged()
    
    @Override
    public boolean getSyncResultPurged() {
        return SYNCRESULT_PURGED;
    } // getSyncResultPurged()

    public static Uri getData_CONTENT_URI() {
        return ContactsContract.Data.CONTENT_URI;
    } // getData_CONTENT_URI()
    
    public static Uri getRawContacts_CONTENT_URI() {
        return RawContacts.CONTENT_URI;
    } // getRawContacts_CONTENT_URI()
    
    public static Uri getContacts_CONTENT_URI() {
        return ContactsContract.Contacts.CONTENT_URI;   
    } // getContacts_CONTENT_URI()
    
    public static Uri getGroup_CONTENT_URI() {
        return ContactsContract.Groups.CONTENT_URI;
    } // getGroup_CONTENT_URI()
    
    private Context getContext() {
        return mContext;
    } // getContext()

    private boolean hasPermissions() {
        return hasPermissions(false);
    } // hasPermissions()
    
    private boolean hasPermissions(boolean bDoReCheck) {
        // The permission result is cached after the first check. Pass true to refresh it after the
        // user may have changed grants.
        if (m_iPermissionsAvailable == -1 || bDoReCheck)
            m_iPermissionsAvailable = hasPermissions(getContext()) ? 1 : 0;

        return (m_iPermissionsAvailable == 1);
    } // hasPermissions()
        
    private static boolean hasPermissions(Context context) {
        boolean bReturn = false;
        String[] permissionsRequired = null;
        
        permissionsRequired = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        bReturn = App.hasPermission(context, permissionsRequired);

        return bReturn;
    } // hasPermissions()
    
    private static boolean isBlankString(ContentValues values, String sField) {
        // Null values count as blank, but a missing key counts as not blank. A caller can
        // therefore tell "field absent" from "field empty".
        if (values == null)
            return true;
        
        if (!values.containsKey(sField))
            return false;
        
        String sData = values.getAsString(sField);
        return (sData == null || sData.length() == 0);
    } // isBlankString()
    
    //Version Specific Junk!!
    private static boolean useOrganizationType()
    {
        // A null model is treated as supporting the organization type. Only that one model string,
        // compared without case, turns it off.
        return (Build.MODEL == null || !Build.MODEL.equalsIgnoreCase("SM-G930V"));  //Not used on Galaxy S7 (Verizon)
    } // useOrganizationType()
    
    private static String stripHtml(String sHtml) {
        String sReturn = BaseActivity.textToHTMLSpan(sHtml).toString();
        
        return sReturn;
    } // stripHtml()
    
    private boolean isOwnerSupported() {
        // A name made only of whitespace counts as no owner.
        return (m_sOwnerName != null && m_sOwnerName.trim().length() > 0);
    } // isOwnerSupported()


    public static boolean isSyncForDejaOfficeAccount(Context cxt) {
        boolean bReturn = false;
        // Returns false when syncing Android contacts to the PC is switched off.
        if (App.getPrefLong("syncAndroidContactsToPC") == 0)
            return false;
        
        String[] sAccountTypeDefault = App.DB.getPrefStr("accountContactDefault").split(";");
        String sAccountType = null;
        // The pref must hold at least two ";"-separated parts. Only the first part, the account
        // type, is compared, without case, to the selected account type.
        if (sAccountTypeDefault != null && sAccountTypeDefault.length >= 2) {
            sAccountType           = sAccountTypeDefault[0];
            String sAccountIdDJO   = sAccountTypeDefault[1];
        } // if

        String sAccountTypeSelected = AccountHelper.getAccountType(cxt);
        
        bReturn = (sAccountType != null && sAccountType.equalsIgnoreCase(sAccountTypeSelected));

        return bReturn;
    } // isSyncForDejaOfficeAccount()


    public static ContactsSync.CallInfo getLastCallInfo(Context cxt, String sPhone) {
        return null;
    } // getLastCallInfo()

    private boolean isNativeSyncToDJOAllowed() {
        return true;
    } // isNativeSyncToDJOAllowed()
}
