/*
 * Synchronizes Android contacts with the app's own contact database, in one or both directions.
 * Every sync overload ends up in the four-argument sync. That method resets the public
 * SYNCRESULT_* counters and stops early if no category is syncable. It then reads the purge and
 * conduit preferences from App.DB and calls syncToCLDB for the handheld-to-PC direction and
 * syncToAndroidDB for the PC-to-handheld direction, checking m_bCancel before each phase. The row
 * helpers deleteRecord, deleteDataRows and findFirstDataRow build their queries from CONTACT_URI
 * and the FIELD_* column names; these start out null and must be assigned before the helpers are
 * called.
 */
package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import android.database.Cursor;
import android.provider.Contacts;

/**
 * Holds per-run state for one sync at a time: m_bSyncing is raised for the whole of sync(), and
 * the SYNCRESULT_* fields are public so callers can read the outcome of the last run after sync()
 * returns.
 */
public class ContactsSync16 implements ContactsSyncInterface
{
	private static final int ACCOUNTENTRY_NAME					= 1;
	private static final int ACCOUNTENTRY_TYPE					= 0;
	/**
	 * Same values as the RawContacts aggregation modes in ContactsContract, where 0 lets the
	 * provider merge raw contacts automatically and 3 keeps a raw contact out of aggregation.
	 */
	private static final int AGGREGATION_MODE_DEFAULT			= 0;
	private static final int AGGREGATION_MODE_DISABLED			= 3;
	private static final int AGGREGATION_MODE_IMMEDIATE			= 1;
	private static final int AGGREGATION_MODE_SUSPENDED			= 2;
	/**
	 * Generic column names of the ContactsContract data table: most kinds keep their value in
	 * data1, their type code in data2 and a custom label in data3.
	 */
	private static final String DATA							= "data1";
	/**
	 * Same values as the Event type codes in ContactsContract, where anniversary is 1, other is 2
	 * and birthday is 3.
	 */
	private static final int DATETYPE_ANNIVERSARY				= 1;
	private static final int DATETYPE_BIRTHDAY					= 3;
	private static final int DATETYPE_OTHER						= 2;
	private static final String LABEL							= "data3";
	private static final String TAG = "ContactsSync16";
	private static final String TYPE							= "data2";
	/**
	 * Type code 0 marks an entry whose label column carries a custom label instead of a predefined
	 * type.
	 */
	private static final int TYPE_CUSTOM						= 0;
	private static final int TYPE_DEFAULT_NICKNAME				= 1;
	/**
	 * Same values as the AggregationExceptions types in ContactsContract: 0 leaves joining to the
	 * provider, 1 forces two raw contacts together and 2 keeps them apart.
	 */
	private static final int TYPE_KEEP_AUTOMATIC				= 0;
	private static final int TYPE_KEEP_SEPARATE					= 2;
	private static final int TYPE_KEEP_TOGETHER					= 1;
	private static final int TYPE_WORK_ORGANIZATION				= 1;
	/**
	 * Static and not final, so it starts as false and is shared by every instance.
	 */
	private static boolean USE_MERGED_RECORDS;
	public static final boolean sAPI5 = true;
	private Context 	mContext 		= null;
	private ContentResolver mContent 	= null;
	private Handler mHandler = null;
	
	private ContactsSync.SyncCallback mSyncCallback = null;
	
	// Synchronization modes
	private long 		m_lSyncMode						= 0;

	private Hashtable<Long,Boolean> m_hashSyncedRecords = null;

	private long 		m_lHighestContactID				= 0;
	private Hashtable<Long,String> m_hashGroupIdToName 	= null;
	private Hashtable<String,Long> m_hashGroupNameToId 	= null;
	
	/**
	 * Checked before each sync phase; once set, the remaining phases are skipped and sync()
	 * reports false even if the finished steps succeeded.
	 */
	private boolean m_bCancel = false;

	private long m_lSystemGroupContactsID = 0;
	
	private String m_sDataFolder = null;
	
	private String m_sPictureFolder = null;
	
	private Hashtable<String,ContactsSync.ClxAccount> m_hashCategoryToAccount 	= null;
	private Hashtable<Long,Long> m_hashAndroidIdToCLId 				= null;
	private Hashtable<String,String> m_hashSyncableAccounts			= null;
	
	private boolean m_bRereadDevice 				= false;
	private boolean m_bSkipMyContacts 				= false;
	
	private boolean m_bSyncUsingCategories			= false;
	private boolean m_bSyncAllAndroidToPC			= false;
	private boolean m_bSyncAllPCToAndroid			= false;
	
	/**
	 * Set only by the sync overload that takes an id list; the other overloads leave it as it is.
	 */
	private ArrayList<Long> m_arraySyncAutoIds		= null;
	
	// Android fields that might not exist on a phone
	private Hashtable<String,Boolean> m_hashAndroidFields = null;
	
	protected boolean m_bSyncing = false;
	
	private long m_lPauseTime = 0;

	/**
	 * Protected so subclasses can change how many records make up one batch; the default is 50.
	 */
	protected int m_iMaxBatchSize = 50;
	
	/**
	 * Pairs a record id in the app database with the matching Android contact id and the path of
	 * its picture file.
	 */
	protected class PictureFile
	{
		public long ID_CL = 0;
		public long ID_Android = 0;
		public String File = null;
	}
	private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();

	private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String,Object>>();
	
	private boolean m_bIsReadAndroidData = false;
	
	/**
	 * Notes are synced by default; this field starts as true.
	 */
	private boolean m_bSyncNotes 			= true;
	
	private Uri CONTACT_URI 									= null;
	private Uri CONTACT_NAME_URI								= null;
	private Uri CONTACT_EMAIL_URI								= null;
	private Uri CONTACT_PHONE_URI								= null;
	private Uri CONTACT_ORGANIZATION_URI						= null;
	private Uri CONTACT_GROUP_URI								= null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI						= null;
	private Uri CONTACT_ADDRESS_URI								= null;
	private Uri CONTACT_NOTES_URI								= null;
	private Uri CONTACT_IM_URI									= null;
	private Uri CONTACT_WEBSITE_URI								= null;
	private Uri CONTACT_NICKNAME_URI							= null;
	private Uri CONTACT_PHOTO_URI								= null;
	private Uri CONTACT_AGGREGATION_EXCEPTIONS					= null;
	
	// URIs used for writing
	private Uri CONTACT_UPDATE_URI 								= null;
	private Uri CONTACT_UPDATE_NAME_URI							= null;
	private Uri CONTACT_UPDATE_EMAIL_URI						= null;
	private Uri CONTACT_UPDATE_PHONE_URI						= null;
	private Uri CONTACT_UPDATE_ORGANIZATION_URI					= null;
	private Uri CONTACT_UPDATE_GROUP_URI						= null;
	private Uri CONTACT_UPDATE_GROUPMEMBERSHIP_URI				= null;
	private Uri CONTACT_UPDATE_ADDRESS_URI						= null;
	private Uri CONTACT_UPDATE_NOTES_URI						= null;
	private Uri CONTACT_UPDATE_IM_URI							= null;
	private Uri CONTACT_UPDATE_WEBSITE_URI						= null;
	private Uri CONTACT_UPDATE_NICKNAME_URI						= null;
	private Uri CONTACT_UPDATE_PHOTO_URI						= null;
	private Uri CONTACT_UPDATE_AGGREGATION_EXCEPTIONS			= null;
	
	private String CONTACT_URI_SELECTION 						= null;
	private String CONTACT_NAME_URI_SELECTION 					= null;
	private String CONTACT_EMAIL_URI_SELECTION 					= null;
	private String CONTACT_PHONE_URI_SELECTION 					= null;
	private String CONTACT_ORGANIZATION_URI_SELECTION 			= null;
	private String CONTACT_GROUP_URI_SELECTION 					= null;
	private String CONTACT_ADDRESS_URI_SELECTION 				= null;
	private String CONTACT_IM_URI_SELECTION 					= null;
	private String CONTACT_NOTES_URI_SELECTION 					= null;
	private String CONTACT_NICKNAME_URI_SELECTION 				= null;
	private String CONTACT_WEBSITE_URI_SELECTION 				= null;
	private String CONTACT_DELETED_URI_SELECTION 				= null;
	private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION 		= null;
	private String CONTACT_PHOTO_URI_SELECTION = null;
	
	private String[] CONTACT_URI_FIND_PROJECTION 				= null;
	private String[] CONTACT_URI_VERSION_PROJECT 				= null;
	private String[] CONTACT_URI_ACCOUNT_PROJECTION 			= null;

	private String[] FIELDS_NAME								= null;
	private String[] FIELDS_EMAIL								= null;
	private String[] FIELDS_PHONE								= null;
	private String[] FIELDS_GROUP								= null;
	private String[] FIELDS_GROUPMEMBERSHIP						= null;
	private String[] FIELDS_ADDRESS								= null;
	private String[] FIELDS_ORGANIZATION						= null;
	private String[] FIELDS_NOTES								= null;
	private String[] FIELDS_IM									= null;
	private String[] FIELDS_WEBSITE								= null;
	private String[] FIELDS_NICKNAME							= null;
	private String[] FIELDS_DELETED								= null;
	private String[] FIELDS_PHOTO								= null;
	
	private String FIELD_PEOPLE_ID								= null;
	private String FIELD_CONTACTID								= null;
	private String FIELD_MIMETYPE								= null;
	private String FIELD_KIND									= null;
	private String FIELD_ROWID									= null;
	private String FIELD_VERSION								= null;
	private String FIELD_DELETED								= null;
	private String FIELD_ACCOUNTNAME							= null;
	private String FIELD_ACCOUNTTYPE							= null;
	private String FIELD_SYSTEMID								= null;
	private String FIELD_AGGREGATION_MODE						= null;
	private String FIELD_MASTER_CONTACTID						= null;
	private String FIELD_CUSTOM_RINGTONE						= null;
	
	/**
	 * Projection over the data table with 15 columns: DISPLAY_NAME (which is the data1 column, so
	 * index 0 holds the primary value of any kind), DATA2 to DATA10, DATA15, then mimetype, row
	 * id, raw contact id and contact id. DATA11 to DATA14 are not read.
	 */
	private final String[] FIELDS2_DATA_ALL = new String[] {	
			android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
			android.provider.ContactsContract.Data.DATA2,
			android.provider.ContactsContract.Data.DATA3,
			android.provider.ContactsContract.Data.DATA4,
			android.provider.ContactsContract.Data.DATA5,
			android.provider.ContactsContract.Data.DATA6,
			android.provider.ContactsContract.Data.DATA7,
			android.provider.ContactsContract.Data.DATA8,
			android.provider.ContactsContract.Data.DATA9,
			android.provider.ContactsContract.Data.DATA10,
			android.provider.ContactsContract.Data.DATA15,
			android.provider.ContactsContract.Data.MIMETYPE,
			android.provider.ContactsContract.Data._ID,
			android.provider.ContactsContract.Data.RAW_CONTACT_ID,
			android.provider.ContactsContract.Data.CONTACT_ID
	};
	private final String FIELD2_EMAIL_DATA;
	private final String FIELD2_EMAIL_TYPE;
	private final String FIELD2_EMAIL_LABEL;
	private final int FIELD2_EMAIL_DATA_COL;
	private final int FIELD2_EMAIL_TYPE_COL;
	private final int FIELD2_EMAIL_LABEL_COL;
	private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID;
	private final int FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL;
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
	private final String FIELD2_NICKNAME_NAME;
	private final String FIELD2_NICKNAME_TYPE;
	private final String FIELD2_NICKNAME_LABEL;
	private final int FIELD2_NICKNAME_NAME_COL;
	private final int FIELD2_NICKNAME_TYPE_COL;
	private final int FIELD2_NICKNAME_LABEL_COL;
	private final String FIELD2_NOTE_NOTE;
	private final int FIELD2_NOTE_NOTE_COL;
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
	private final String FIELD2_PHONE_NUMBER;
	private final String FIELD2_PHONE_TYPE;
	private final String FIELD2_PHONE_LABEL;
	private final int FIELD2_PHONE_NUMBER_COL;
	private final int FIELD2_PHONE_TYPE_COL;
	private final int FIELD2_PHONE_LABEL_COL;
	private final String FIELD2_PHOTO_PHOTO;
	private final int FIELD2_PHOTO_PHOTO_COL;
	private final String FIELD2_RELATION_NAME;
	private final String FIELD2_RELATION_TYPE;
	private final String FIELD2_RELATION_LABEL;
	private final int FIELD2_RELATION_NAME_COL;
	private final int FIELD2_RELATION_TYPE_COL;
	private final int FIELD2_RELATION_LABEL_COL;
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
	
	private final int FIELD2_DIRECTCONNECT_NUMBER_COL;
	
	private ClxSimpleDateFormat m_dtFmtEvent;
										
	private String MIMETYPE_EMAIL;
	private String MIMETYPE_GROUPMEMBERSHIP;
	private int KIND_EMAIL;
	private int KIND_IM;
	private int KIND_ORGANIZATION;
	private int KIND_PHONE;
	private int KIND_POSTAL;
	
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
	private String MIMETYPE_DISPATCH;
	
	/**
	 * Outcome of the last run; the counters are zeroed near the start of each sync() call, after
	 * loadSettings and initializeSync have run.
	 */
	public boolean SYNCRESULT_RESULT;
	public boolean SYNCRESULT_PURGED;
	public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE;
	
    private boolean m_bInitialized;
    
	public boolean m_bSyncRecordsNotInCLDB;

	private boolean m_bSyncAllCategories;
	private long m_lTotalReadTime;
	private long m_lTotalWriteTime;
	private ArrayList<String> m_arrayTimeUsed;
	
	private boolean m_bSyncPrivate;
	
	private String[][] m_sAccountEntries;
	
	private String[] m_sDefaultAccount;
	
	private String m_sMotorolaAccountName;
	private String m_sMotorolaAccountType;
	
	private boolean m_bSyncGroupToCategory;
	
	private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;

	private String m_sDefaultCategory;

	protected boolean m_bUseDedupeConsecutiveLogic;
	protected long m_lLastDedupeId;
	protected int m_iDedupeConsecutiveMatches;
	
	protected boolean m_bUsingCategoryAccounts;

	protected String m_sDJOGroupName;
    // Context is needed for things like ContentResolver
    private Context mContext   				= null;
	private ContentResolver mContent		= null;
	private ContactsSync.SyncCallback mSyncCallback		= null;
	private boolean m_bCancel				= false;
    private ArrayList<Long> m_arraySyncAutoIds = null;
    protected boolean m_bSyncing            = false;
    private boolean m_bIsReadAndroidData    = false;
    
    private Uri CONTACT_URI						= null;

    private Uri CONTACT_NAME_URI				= null;
    private Uri CONTACT_EMAIL_URI				= null;
    private Uri CONTACT_PHONE_URI				= null;
    private Uri CONTACT_ORGANIZATION_URI		= null;
    private Uri CONTACT_GROUP_URI				= null;
    private Uri CONTACT_GROUPMEMBERSHIP_URI		= null;
    
    // Column names
    private String FIELD_CONTACTID				= null;
    private String FIELD_MIMETYPE				= null;
    private String FIELD_KIND					= null;
    private String FIELD_ROWID					= null;
    
    // Sync Stats
    public boolean SYNCRESULT_RESULT                                   = false;
    public boolean SYNCRESULT_PURGED                                   = false;
    public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE                    = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE                   = 0;
    public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE                   = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE              = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE            = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE            = 0;
    public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE                    = 0;
    public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE             = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE                 = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE                 = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE                   = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE          = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE          = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE            = 0;
    public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE                   = false;
    	
    /**
     * Writes the configured content URIs to the log, but only when Log.isEnabled() is true. Only
     * the group-membership URI is checked for null first. The legacy Contacts.Extensions URI is
     * logged next to the instance URIs.
     */
    private void logUris() {
    	if(Log.isEnabled()) {
	    	logUri(CONTACT_URI);
	    	logUri(CONTACT_NAME_URI);
	    	logUri(CONTACT_ORGANIZATION_URI);
	    	logUri(CONTACT_PHONE_URI);
	    	logUri(CONTACT_EMAIL_URI);
	    	logUri(CONTACT_GROUP_URI);
	    	logUri(Contacts.Extensions.CONTENT_URI);
	    	if(CONTACT_GROUPMEMBERSHIP_URI != null)
	    		logUri(CONTACT_GROUPMEMBERSHIP_URI);
    	}
	}
    
	/**
	 * Syncs both directions (direction 0), with no linking and without consulting the conduit
	 * preference.
	 */
	public boolean sync() {
		return sync(0,false, false);
	}
	
	// syncDirection: 1 = PC -> HH, 0 = Both, -1 = HH -> PC
	public boolean sync(long syncDirection) {
		return sync(syncDirection, false, false);
	}
	
    /**
     * Stores the caller's id list in m_arraySyncAutoIds before delegating. The list stays assigned
     * after the call, because the other overloads never reset that field.
     */
    public boolean sync(long syncDirection, ArrayList<Long> arraySyncAutoIds) {
        m_arraySyncAutoIds = arraySyncAutoIds;
        
        return sync(syncDirection, false, false);
    }

	/**
	 * Delegates with bIsReadAndroidData set to false.
	 */
	public boolean sync(long syncDirection, boolean bIsLinking, boolean bUseConduits) {
	    return sync(syncDirection, bIsLinking, bUseConduits, false);
	}
	
    @SuppressWarnings("unused")
    public boolean sync(long syncDirection, boolean bIsLinking, boolean bUseConduits, boolean bIsReadAndroidData) {
	    // m_bSyncing is set here and cleared at the end of this method and at the early return.
	    m_bSyncing = true;
	    // Remembered for the whole run so the later sync phases can read it.
	    m_bIsReadAndroidData = bIsReadAndroidData;
    	boolean bRet = true;
    	long startTime = 0;
    	
    	try {
    		Log.d("ContactsSync16", "SYNC START");
    		
    		startTime = System.currentTimeMillis();
    		
    		// Any value other than 1, 0 or -1 logs no direction. It also skips both syncToCLDB and
    		// syncToAndroidDB, yet bRet stays true, so the run reports success.
    		if(syncDirection==1)
    			Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
    		if(syncDirection==0)
    			Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_BOTH");
    		if(syncDirection==-1)
    			Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
    			
        	if(App.isMotoBlur(mContext))
        		Log.d("ContactsSync16","Device uses MotoBlur");

	        // These two calls run before the counters are reset. If either one throws, control
	        // jumps to the outer catch, and the SYNCRESULT_* counters keep the values from the
	        // previous run while SYNCRESULT_RESULT becomes false.
	        loadSettings();
	        initializeSync(true);
	        
	        // Initialize results
	        {
	    	    SYNCRESULT_RESULT                                   = false;
	    	    SYNCRESULT_PURGED                                   = false;
	    	    SYNCRESULT_CONTACTS_ADDED_TO_DEVICE                 = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE               = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_TO_DEVICE               = 0;
	    	    SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE          = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE        = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE        = 0;
	    	    SYNCRESULT_CONTACTS_READ_FROM_DEVICE                = 0;
	    	    SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE         = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE             = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE             = 0;
	    	    SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE               = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE      = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE      = 0;
	    	    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE        = 0;
	    	    SYNCRESULT_NO_CATEGORIES_SYNCABLE             		= false;
	        }
	        
	        // Returns before the timing log and before SYNCRESULT_RESULT is assigned at the end;
	        // that field stays false from the reset above, and m_bSyncing is cleared here because
	        // the normal exit is skipped.
	        if(IsAnyCategorySyncable()==false) {
        	    SYNCRESULT_NO_CATEGORIES_SYNCABLE               = true;
	            Log.d("ContactsSync16","sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
        	    m_bSyncing = false;
        	    return false;	// No Categories Enabled
	        }
	        
	        // Purging is on when the preference string contains an upper- or lower-case A; for
	        // example "ADT" enables it, while a missing preference (null) leaves it off.
	        String szPrefPurge = App.DB.getPrefStr("purge", null);
	        
	        boolean bPurge = false;
	        if(szPrefPurge != null)
	        {
		        if(szPrefPurge.contains("A") || szPrefPurge.contains("a"))
		        	bPurge = true;
	        }
	        
	        // The default "ADTM" contains A, so a missing preference enables the sync. An empty
	        // string also enables it. bConduit ends up false only when bUseConduits is true and
	        // the stored string lacks A and a, for example "DTM".
	        String szPrefConduit = App.DB.getPrefStr("conduits", "ADTM");
	        
	        boolean bConduit = false;
	        if(szPrefConduit != null)
		        if(szPrefConduit.contains("A") || szPrefConduit.contains("a"))
		        	bConduit = true;
	        
	        if(szPrefConduit==null || szPrefConduit.equals(""))
	        	bConduit = true;
	        
	        // A caller that does not use conduits always gets the sync, whatever the preference
	        // holds.
	        if(bUseConduits==false)
	        	bConduit = true;	// Just perform Sync
	        
	        Log.d("ContactsSync16","-- Sync Settings --");
        	Log.d("ContactsSync16","  Purging: " + bPurge);
        	Log.d("ContactsSync16","  Syncing Groups: " + isGroupSupported());	        
        	
        	// Errors from here on are logged and make the result false
        	try {
		        // When bConduit is false, no data moves, bRet stays true, and the SDK version is
		        // still stored and the times still logged.
		        if(bConduit)
		        {
			        // Device data is only read into the CLDB when not purging
			        if(!bPurge) 
			        { 
			        	// Only directions 0 and -1 read device data into the app database. A false
			        	// result here keeps bRet false and stops the next block from writing to
			        	// the device.
			        	if(m_bCancel==false && (syncDirection==0 || syncDirection==-1))
			        		bRet = syncToCLDB();
			        } 
			        
			        if(bRet)
			        {
			        	// Only directions 0 and 1 write to the device. Direction -1 counts as
			        	// success without writing, and the third branch only logs the skip when a
			        	// cancel arrived before this point.
			        	if(m_bCancel==false && (syncDirection==0 || syncDirection==1))
			        		bRet = syncToAndroidDB();
			        	else if(m_bCancel==false && syncDirection==-1)
			        	{
			        		bRet = true;	// Only sync to CLDB
			        	}
			        	else if(m_bCancel==true) 
			        	{
			        		Log.d("ContactsSync16","Skipping syncToAndroidDB() since canceling");
			        	}
			        }
			        
			        // Runs only after success; after a failure or a cancel the stored value is
			        // left as it was.
			        if(bRet==true)	// Reset the pre-time
			        	App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1, false);	// 1ms
			        
			        // A cancel that arrives during syncToAndroidDB is caught here too, so a
			        // cancelled run never reports true.
			        if(m_bCancel==true)
			        	bRet =false;
		        }
		        
		        // Stored on every run that gets this far without an exception, including cancelled
		        // runs and runs where bConduit was false.
		        int nSdkVersion = App.GetSdkVersion();
		        App.DB.setPrefLong("deviceOsVersion", (long)nSdkVersion, false);
		
		        logTimeUsed();
        	} catch(Exception e) { Log.e("ContactsSync16", "ContactsSync16.sync()",e); bRet = false; }
    	} catch(Exception e) {
    		Log.e("ContactsSync16", "ContactsSync16.sync()",e);
			bRet = false;
		}
        
        long endTime= System.currentTimeMillis();
        // Integer division splits the elapsed time; for example 125430 ms gives 125 seconds,
        // logged as "2 minutes, 5 seconds".
        long nSeconds = (endTime - startTime) / 1000;
        long diff;
        Log.d("ContactsSync16", "Sync Time: " + (diff=(nSeconds/60)) + " minutes, " + (nSeconds-(diff*60)) + " seconds");

    	// Every path except the early return for no syncable categories reaches this point,
    	// including runs that ended in an exception.
    	SYNCRESULT_RESULT= bRet;
		Log.d("ContactsSync16", "SYNC END (" + bRet + ")");
        m_bSyncing = false;
		return bRet;
	}

	/**
	 * Deletes one contact by appending its id to CONTACT_URI.
	 */
	public boolean deleteRecord(long nldid)
	{
		try
		{
			Uri deleteUri = android.net.Uri.withAppendedPath(CONTACT_URI, Long.toString(nldid));
			
			// The number of deleted rows is ignored, so an id that matches no row still returns
			// true; false comes only from an exception, which is logged.
			mContent.delete(deleteUri, null, null);
			return true;
		}
	    catch(Exception e) {Log.e("ContactsSync16", "deleteRecord(" + nldid + ")",e);}
	    return false;
	}
	

	
    /*-----------------------------------------------------------------
	 * Name: deleteDataRows() 
	 * Description: Deletes the data rows of the passed contact
	 * Parameters: 
	 *   contactId=contact whose rows are deleted
	 *   dUri=Uri where the data to delete is located
	 *   szKind=if not null, only rows of this kind are deleted
	 * Returns: number of rows deleted
	 *-----------------------------------------------------------------*/
	@SuppressWarnings("unused")
	private int deleteDataRows(long contactId, Uri dUri, String szKind) {
		// The filter always matches on the contact id column; when szKind is given, a kind match
		// is added, with contact id 42 and kind "1" becoming the arguments {"42", "1"}.
		String szWhereClause = FIELD_CONTACTID + "=?";
		String[] args = null;
		Cursor c = null;
		String[] aData = new String[] { FIELD_ROWID };
		ArrayList<Long> aIds = new ArrayList<Long>();
		int nIndex = 0;
		int nCount = 0;
		int count = 0;
		
		if(szKind != null)
		{
			szWhereClause = szWhereClause + " AND " + FIELD_KIND + "=?";
			String w[] = { Long.toString(contactId), szKind };
			args = w;
		}
		else
		{
			String w[] = { Long.toString(contactId) };
			args = w;
		}

		// All matching row ids are collected and the cursor is closed before any delete starts. As
		// a result, no cursor is held open over rows that are being removed.
		c = mContent.query(dUri, aData, szWhereClause, args, null);
		// A null cursor leaves the id list empty, so nothing is deleted and 0 is returned.
		if(c != null)
		{
			boolean bMoreData = c.moveToFirst();
			while(bMoreData)
			{
				aIds.add(c.getLong(0));
				bMoreData = c.moveToNext();
			}
			
			c.close();
		}
		
		nCount = aIds.size();
		// Each row is deleted through its own URI, built by appending the row id to dUri. The
		// counts that delete() returns are added up, so rows that have already gone add nothing.
		for(nIndex=0;nIndex<nCount;nIndex++)
		{
			Uri deleteName = android.net.Uri.withAppendedPath(dUri, Long.toString(aIds.get(nIndex)));
			count += mContent.delete(deleteName, null, null);
		}
		
		return count;
	}
	
	/**
	 * Returns the row id of the first data row of a contact, optionally limited to one mimetype,
	 * or 0 when no row matches or the query returns null. With no sort order given, which matching
	 * row counts as first is up to the provider.
	 */
	private long findFirstDataRow(long contactId, Uri dUri, String szMimeType) {
		String szWhereClause = null;
		String[] args = null;
		Cursor c = null;
		String[] aData = new String[] { FIELD_ROWID };
		long id = 0;
		
		szWhereClause = FIELD_CONTACTID + "=?";
		// A null or empty mimetype drops the mimetype filter, so the first row of any kind for
		// that contact is returned.
		if(szMimeType != null && szMimeType.equals("") == false)
		{
			szWhereClause += "AND " + FIELD_MIMETYPE + "=?";
			String w[] = { Long.toString(contactId), szMimeType };
			args = w;
		}
		else
		{
			String w[] = { Long.toString(contactId) };
			args = w;
		}

		c = mContent.query(dUri, aData, szWhereClause, args, null);
		// Checking getCount before moveToFirst keeps an empty result at the default id 0.
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			id = c.getLong(0);
		}
		
		// The cursor is closed on both the empty and the non-empty path.
		if(c != null)
			c.close();
		
		return id;
	}
	
	/**
	 * Forwards progress to the registered callback, setting conduit 65 before each status update.
	 * Does nothing when no callback is registered.
	 */
	private void updateSyncCallback(int percent, int index, int count)
	{
		if(mSyncCallback != null)
		{
		    mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(percent, index, count);
		}
	}
	
	/**
	 * Passing null turns progress reporting off, because updateSyncCallback checks for null.
	 */
	public void setSyncCallback(ContactsSync.SyncCallback callback)
	{
		mSyncCallback = callback;
	}
	
	/**
	 * Two-argument form that passes 0 as the third argument of the three-argument
	 * syncRecordToCLDB.
	 */
	protected boolean syncRecordToCLDB(long nldid, long nSyncFlags) {
		return syncRecordToCLDB(nldid, nSyncFlags, 0);
	}
	
}
