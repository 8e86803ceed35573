package com.zaldanix.clusbsync.sync;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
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
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import java.util.ArrayList;

public class ContactsSync20 implements ContactsSyncInterface {
    private Context mContext = null;
    private ContentResolver mContent = null;
    private Handler mHandler = null;
    private String m_sDataFolder = null;
    private String m_sPictureFolder = null;
    
	//***************************************
	//* Android 2.0+ (SDK 5) version of contacts sync's
	//***************************************
    // Android 2.0+ URI's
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

    //******************************
    //* SDK 2.0 ContactsContract data for EMAIL
    //******************************
    private final String FIELD2_EMAIL_DATA =  "data1";
    private final String FIELD2_EMAIL_TYPE = "data2";
    private final String FIELD2_EMAIL_LABEL = "data3";

    private final int FIELD2_EMAIL_DATA_COL = 0;     
    private final int FIELD2_EMAIL_TYPE_COL = 1; 
    private final int FIELD2_EMAIL_LABEL_COL = 2; 
    
    //******************************
    //* SDK 2.0 ContactsContract data for GROUP MEMBERSHIP
    //******************************
    private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID =  "data1";

    //******************************
    //* SDK 2.0 AggregationExceptions
    //******************************
    private final String FIELD2_TYPE = "type";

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

}
