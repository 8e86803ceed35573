/*
 * Keeps the device's contacts provider and the app's own database in step, and deletes or probes
 * single raw contacts and their data rows. The constructor fixes every provider URI, column name,
 * selection string and projection once, so later queries only have to fill in ids. Each sync
 * overload funnels into the four-argument sync, which checks permissions and database access,
 * loads settings, resets the result counters, then runs the device-to-database pass, the
 * database-to-device pass, or both, depending on the direction code. m_bSyncing, m_bCancel and the
 * callback are state shared across one run.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import java.util.ArrayList;
import android.database.Cursor;

/**
 * Contacts sync over the ContactsContract provider. It reads and writes raw contacts, typed data
 * rows, groups and aggregation exceptions. The lint suppression covers API-level warnings for the
 * ContactsContract members used here. The SYNCRESULT_ fields hold the counters of the most
 * recent sync() call and are reset at the start of each run.
 */
@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface
{
    // Points to the folder holding the database
    private String           m_sDataFolder         = null;
    // Points to the pictures folder
    private String           m_sPictureFolder      = null;

    /**
     * Raw contacts table. deleteRecord appends the record id to this URI, and the constructor
     * probes it for a display_name column before building the account projection.
     */
    private Uri              CONTACT_URI                             = null;
    /**
     * Names are read from the raw contacts table, but name writes go through
     * CONTACT_UPDATE_NAME_URI, which points at the generic data table.
     */
    private Uri              CONTACT_NAME_URI                        = null;
    /**
     * Type-specific data URI: the provider returns only email rows here, which is why
     * CONTACT_EMAIL_URI_SELECTION carries no mimetype test.
     */
    private Uri              CONTACT_EMAIL_URI                       = null;
    /**
     * Type-specific data URI for phone rows; like email, its selection filters only by id.
     */
    private Uri              CONTACT_PHONE_URI                       = null;
    /**
     * Organization, IM, notes, nickname, website, group membership and photo reads all share the
     * generic data table, so each of their selections adds a literal mimetype filter to keep other
     * kinds out.
     */
    private Uri              CONTACT_ORGANIZATION_URI                = null;
    /**
     * Groups table; CONTACT_GROUP_URI_SELECTION matches a group by its title.
     */
    private Uri              CONTACT_GROUP_URI                       = null;
    private Uri              CONTACT_GROUPMEMBERSHIP_URI             = null;
    /**
     * Type-specific postal address URI, so the address selection filters only by id.
     */
    private Uri              CONTACT_ADDRESS_URI                     = null;
    private Uri              CONTACT_NOTES_URI                       = null;
    private Uri              CONTACT_IM_URI                          = null;
    private Uri              CONTACT_WEBSITE_URI                     = null;
    private Uri              CONTACT_NICKNAME_URI                    = null;
    /**
     * Generic data table used for photo rows; the constructor probes it for the photo_uri column
     * to choose the photo projection.
     */
    private Uri              CONTACT_PHOTO_URI                       = null;
    /**
     * Aggregation exceptions table, whose rows link two raw contact ids through raw_contact_id1,
     * raw_contact_id2 and a type column.
     */
    private Uri              CONTACT_AGGREGATION_EXCEPTIONS          = null;
    /**
     * Write targets: every data kind is written through the generic data table, while raw
     * contacts, groups and aggregation exceptions keep their own tables.
     */
    private Uri              CONTACT_UPDATE_URI                      = null;
    private Uri              CONTACT_UPDATE_NAME_URI                 = null;
    private Uri              CONTACT_UPDATE_EMAIL_URI                = null;
    private Uri              CONTACT_UPDATE_PHONE_URI                = null;
    private Uri              CONTACT_UPDATE_ORGANIZATION_URI         = null;
    private Uri              CONTACT_UPDATE_GROUP_URI                = null;
    private Uri              CONTACT_UPDATE_GROUPMEMBERSHIP_URI      = null;
    private Uri              CONTACT_UPDATE_ADDRESS_URI              = null;
    private Uri              CONTACT_UPDATE_NOTES_URI                = null;
    private Uri              CONTACT_UPDATE_IM_URI                   = null;
    private Uri              CONTACT_UPDATE_WEBSITE_URI              = null;
    private Uri              CONTACT_UPDATE_NICKNAME_URI             = null;
    private Uri              CONTACT_UPDATE_PHOTO_URI                = null;
    private Uri              CONTACT_UPDATE_AGGREGATION_EXCEPTIONS   = null;
    
    /**
     * Matches one row by _id in whichever table it is used with; takes a single argument.
     */
    private String           CONTACT_URI_SELECTION                   = null;
    /**
     * Each per-contact selection needs two arguments, one tested against raw_contact_id and one
     * against contact_id, so a caller can match rows of a single raw contact or of a whole
     * aggregate.
     */
    private String           CONTACT_NAME_URI_SELECTION              = null;
    private String           CONTACT_EMAIL_URI_SELECTION             = null;
    private String           CONTACT_PHONE_URI_SELECTION             = null;
    private String           CONTACT_ORGANIZATION_URI_SELECTION      = null;
    private String           CONTACT_GROUP_URI_SELECTION             = null;
    private String           CONTACT_ADDRESS_URI_SELECTION           = null;
    private String           CONTACT_IM_URI_SELECTION                = null;
    private String           CONTACT_NOTES_URI_SELECTION             = null;
    private String           CONTACT_NICKNAME_URI_SELECTION          = null;
    private String           CONTACT_WEBSITE_URI_SELECTION           = null;
    /**
     * Takes no arguments: it matches raw contacts whose deleted flag is the literal '1'.
     */
    private String           CONTACT_DELETED_URI_SELECTION           = null;
    private String           CONTACT_GROUPMEMBERSHIP_URI_SELECTION   = null;
    private String           CONTACT_PHOTO_URI_SELECTION             = null;
    
    /**
     * Both columns are read from the raw contacts table, so a lookup can tell a live raw contact
     * from one flagged as deleted.
     */
    private String[]         CONTACT_URI_FIND_PROJECTION             = null; // The projection for finding deleted
    private String[]         CONTACT_URI_VERSION_PROJECT             = null; // The projection for finding versioning
    private String[]         CONTACT_URI_ACCOUNT_PROJECTION          = null; // The projection for finding the account name and type behind a contact record
 
    /**
     * Six generic data columns, data1 through data6, with no kind-specific names.
     */
    private String[]         FIELDS_NAME                             = null;
    private String[]         FIELDS_EMAIL                            = null;
    private String[]         FIELDS_PHONE                            = null;
    /**
     * Literal column names of the groups table, covering title, row id, system id, visibility and
     * the owning account.
     */
    private String[]         FIELDS_GROUP                            = null;
    private String[]         FIELDS_GROUPMEMBERSHIP                  = null;
    private String[]         FIELDS_ADDRESS                          = null;
    private String[]         FIELDS_ORGANIZATION                     = null;
    private String[]         FIELDS_NOTES                            = null;
    private String[]         FIELDS_IM                               = null;
    private String[]         FIELDS_WEBSITE                          = null;
    private String[]         FIELDS_NICKNAME                         = null;
    /**
     * Only the data row _id is projected.
     */
    private String[]         FIELDS_DELETED                          = null;
    private String[]         FIELDS_PHOTO                            = null;
    
    /**
     * Left null in the constructor, unlike the other FIELD_ names, which all map to provider
     * column names.
     */
    private String           FIELD_PEOPLE_ID                         = null;
    /**
     * Holds raw_contact_id, not contact_id: every "contact id" selection built from it targets one
     * raw contact, while FIELD_MASTER_CONTACTID names the aggregate contact_id.
     */
    private String           FIELD_CONTACTID                         = null;     
    private String           FIELD_MIMETYPE                          = null;
    private String           FIELD_KIND                              = null;
    /**
     * Data row _id; findFirstDataRow projects this single column and reads it at index 0.
     */
    private String           FIELD_ROWID                             = null;
    private String           FIELD_VERSION                           = null;
    private String           FIELD_DELETED                           = null;
    private String           FIELD_ACCOUNTNAME                       = null;
    private String           FIELD_ACCOUNTTYPE                       = null;
    /**
     * Literal groups column name, set without a ContactsContract constant.
     */
    private String           FIELD_SYSTEMID                          = null;
    private String           FIELD_AGGREGATION_MODE                  = null;
    private String           FIELD_MASTER_CONTACTID                  = null;
    private String           FIELD_CUSTOM_RINGTONE                   = null;

    /**
     * Each FIELD2_ name pairs with a _COL index. For the data1 through data10 columns the index is
     * N minus 1, e.g. IM protocol "data5" sits at 4 and organization "data10" at 9.
     */
    private final String     FIELD2_EMAIL_DATA;
    private final String     FIELD2_EMAIL_TYPE;
    private final String     FIELD2_EMAIL_LABEL;
    private final int        FIELD2_EMAIL_DATA_COL;
    private final int        FIELD2_EMAIL_TYPE_COL;
    private final int        FIELD2_EMAIL_LABEL_COL;
    private final String     FIELD2_GROUPMEMBERSHIP_GROUPROWID;
    private final String     FIELD2_IM_DATA;
    private final int        FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL;
    private final String     FIELD2_IM_TYPE;
    private final String     FIELD2_IM_LABEL;
    private final String     FIELD2_IM_PROTOCOL;
    private final String     FIELD2_IM_CUSTOM_PROTOCOL;
    private final int        FIELD2_IM_DATA_COL;
    private final int        FIELD2_IM_TYPE_COL;
    private final int        FIELD2_IM_LABEL_COL;
    private final int        FIELD2_IM_PROTOCOL_COL;
    private final int        FIELD2_IM_CUSTOM_PROTOCOL_COL;
    private final String     FIELD2_NICKNAME_NAME;
    private final String     FIELD2_NICKNAME_TYPE;
    private final String     FIELD2_NICKNAME_LABEL;
    private final int        FIELD2_NICKNAME_NAME_COL;
    private final int        FIELD2_NICKNAME_TYPE_COL;
    private final int        FIELD2_NICKNAME_LABEL_COL;
    private final String     FIELD2_NOTE_NOTE;
    private final int        FIELD2_NOTE_NOTE_COL;
    private final String     FIELD2_ORGANIZATION_COMPANY;
    private final String     FIELD2_ORGANIZATION_TYPE;
    private final String     FIELD2_ORGANIZATION_LABEL;
    private final String     FIELD2_ORGANIZATION_TITLE;
    private final String     FIELD2_ORGANIZATION_DEPARTMENT;
    private final String     FIELD2_ORGANIZATION_JOB_DESCRIPTION;
    private final String     FIELD2_ORGANIZATION_SYMBOL;
    private final String     FIELD2_ORGANIZATION_PHONETIC_NAME;
    private final String     FIELD2_ORGANIZATION_OFFICE_LOCATION;
    private final String     FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE;
    private final int        FIELD2_ORGANIZATION_COMPANY_COL;
    private final int        FIELD2_ORGANIZATION_TYPE_COL;
    private final int        FIELD2_ORGANIZATION_LABEL_COL;
    private final int        FIELD2_ORGANIZATION_TITLE_COL;
    private final int        FIELD2_ORGANIZATION_DEPARTMENT_COL;
    private final int        FIELD2_ORGANIZATION_JOB_DESCRIPTION_COL;
    private final int        FIELD2_ORGANIZATION_SYMBOL_COL;
    private final int        FIELD2_ORGANIZATION_PHONETIC_NAME_COL;
    private final int        FIELD2_ORGANIZATION_OFFICE_LOCATION_COL;
    private final int        FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL;
    private final String     FIELD2_PHONE_NUMBER;
    private final String     FIELD2_PHONE_TYPE;
    private final String     FIELD2_PHONE_LABEL;
    private final int        FIELD2_PHONE_NUMBER_COL;
    private final int        FIELD2_PHONE_TYPE_COL;
    private final int        FIELD2_PHONE_LABEL_COL;
    private final String     FIELD2_PHOTO_PHOTO;
    private final int        FIELD2_PHOTO_PHOTO_COL;
    private final String     FIELD2_RELATION_NAME;
    private final String     FIELD2_RELATION_TYPE;
    private final String     FIELD2_RELATION_LABEL;
    private final int        FIELD2_RELATION_NAME_COL;
    private final int        FIELD2_RELATION_TYPE_COL;
    private final int        FIELD2_RELATION_LABEL_COL;
    private final String     FIELD2_STRUCTUREDNAME_DISPLAY_NAME;
    private final String     FIELD2_STRUCTUREDNAME_GIVEN_NAME;
    private final String     FIELD2_STRUCTUREDNAME_FAMILY_NAME;
    private final String     FIELD2_STRUCTUREDNAME_PREFIX_NAME;
    private final String     FIELD2_STRUCTUREDNAME_MIDDLE_NAME;
    private final String     FIELD2_STRUCTUREDNAME_SUFFIX_NAME;
    private final String     FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME;
    private final String     FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME;
    private final String     FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME;
    private final int        FIELD2_STRUCTUREDNAME_DISPLAY_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_GIVEN_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_FAMILY_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_PREFIX_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_MIDDLE_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_SUFFIX_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME_COL;
    private final int        FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME_COL;
    private final String     FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS;
    private final String     FIELD2_STRUCTUREDPOSTAL_TYPE;
    private final String     FIELD2_STRUCTUREDPOSTAL_LABEL;
    private final String     FIELD2_STRUCTUREDPOSTAL_STREET;
    private final String     FIELD2_STRUCTUREDPOSTAL_POBOX;
    private final String     FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD;
    private final String     FIELD2_STRUCTUREDPOSTAL_CITY;
    private final String     FIELD2_STRUCTUREDPOSTAL_REGION;
    private final String     FIELD2_STRUCTUREDPOSTAL_POSTCODE;
    private final String     FIELD2_STRUCTUREDPOSTAL_COUNTRY;
    private final int        FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_TYPE_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_LABEL_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_STREET_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_POBOX_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_CITY_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_REGION_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_POSTCODE_COL;
    private final int        FIELD2_STRUCTUREDPOSTAL_COUNTRY_COL;
    private final String     FIELD2_WEBSITE_URL;
    private final String     FIELD2_WEBSITE_TYPE;
    private final String     FIELD2_WEBSITE_LABEL;
    private final int        FIELD2_WEBSITE_URL_COL;
    private final int        FIELD2_WEBSITE_TYPE_COL;
    private final int        FIELD2_WEBSITE_LABEL_COL;
    private final String     FIELD2_MIMETYPE;
    private final int        FIELD2_MIMETYPE_COL;
    private final int        FIELD2_RAWCONTACTID_COL;
    private final int        FIELD2_CONTACTID_COL;
    private final String     FIELD2_RAWCONTACTID;
    private final String     FIELD2_EVENT_DATE;
    private final String     FIELD2_EVENT_TYPE;
    private final int        FIELD2_EVENT_DATE_COL;
    private final int        FIELD2_EVENT_TYPE_COL;
    /**
     * Two ends of an aggregation exception row; FIELD2_TYPE names its type column.
     */
    private final String     FIELD2_RAW_CONTACT_ID1;
    private final String     FIELD2_RAW_CONTACT_ID2;
    private final String     FIELD2_TYPE;
    private final int        FIELD2_DIRECTCONNECT_NUMBER_COL;

    // Record kind codes, two mimetypes and a sync option, set in the constructor.
    private int              KIND_EMAIL;
    private int              KIND_IM;
    private int              KIND_ORGANIZATION;
    private int              KIND_PHONE;
    private int              KIND_POSTAL;
    /**
     * Set to the same group membership mimetype string as MIMETYPE_GROUPMEMBERSHIP2.
     */
    private String           MIMETYPE_GROUPMEMBERSHIP;
    private String           MIMETYPE_HTC_EVENT;
    /**
     * Public option, false after construction.
     */
    public boolean           m_bSyncRecordsNotInCLDB;
    
    /**
     * Used to obtain the resolver, the storage folders and the app-name string, and for the device
     * check made in sync.
     */
    private Context          mContext         = null;

    /**
     * Resolver for the device's contacts provider.
     */
    private ContentResolver mContent = null;
    
    /**
     * Stored from the constructor argument.
     */
    private Handler          mHandler         = null;
    
    /**
     * Assigns all names, indexes, mimetypes and counters first, then binds URIs and builds
     * selections. The order matters: the selections concatenate the MIMETYPE_*2 strings, which
     * must already be set. The two isField probes query the live provider, so construction needs a
     * context whose resolver can reach contacts.
     */
    public ContactsSync20(Context context, Handler handler){        
        FIELD2_EMAIL_DATA = "data1";
        FIELD2_EMAIL_TYPE = "data2";
        FIELD2_EMAIL_LABEL = "data3";
        FIELD2_EMAIL_DATA_COL = 0;
        FIELD2_EMAIL_TYPE_COL = 1;
        FIELD2_EMAIL_LABEL_COL = 2;
        FIELD2_GROUPMEMBERSHIP_GROUPROWID = "data1";
        FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL = 0;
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
        FIELD2_NICKNAME_NAME = "data1";
        FIELD2_NICKNAME_TYPE = "data2";
        FIELD2_NICKNAME_LABEL = "data3";
        FIELD2_NICKNAME_NAME_COL = 0;
        FIELD2_NICKNAME_TYPE_COL = 1;
        FIELD2_NICKNAME_LABEL_COL = 2;
        FIELD2_NOTE_NOTE = "data1";
        FIELD2_NOTE_NOTE_COL = 0;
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
        FIELD2_PHONE_NUMBER = "data1";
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
        // Year-month-day pattern for event dates.
        m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");
        // Email mimetype without the _v2 suffix, kept beside MIMETYPE_EMAIL2, which carries it.
        MIMETYPE_EMAIL = "vnd.android.cursor.item/email";
        MIMETYPE_GROUPMEMBERSHIP = "vnd.android.cursor.item/group_membership";
        KIND_EMAIL = 1;
        KIND_IM = 3;
        KIND_ORGANIZATION = 4;
        KIND_PHONE = 5;
        KIND_POSTAL = 2;
        // Each MIMETYPE_*2 string is spliced into a selection below, so changing one changes which
        // data rows those queries return.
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
        // Counters start at zero here, and sync zeroes them again at the start of every run.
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
        // Flags and caches for a run start cleared; among the booleans set here, only
        // m_bSyncPrivate defaults to true.
        m_bInitialized = false;
        m_bSyncRecordsNotInCLDB = false;
        m_bSyncAllCategories = false;
        m_lTotalReadTime = 0L;
        m_lTotalWriteTime = 0L;
        // Collects timings that logTimeUsed reports at the end of sync.
        m_arrayTimeUsed = new ArrayList<>();
        m_bSyncPrivate = true;
        m_sAccountEntries = null;
        m_sDefaultAccount = null;
        m_sMotorolaAccountName = null;
        m_sMotorolaAccountType = null;
        m_bSyncGroupToCategory = false;
        m_hashGroupNameToContactGroup = null;
        m_sDefaultCategory = null;
        // Dedupe tracking starts with no last id and no consecutive matches.
        m_bUseDedupeConsecutiveLogic = false;
        m_lLastDedupeId = 0L;
        m_iDedupeConsecutiveMatches = 0;
        m_bUsingCategoryAccounts = false;
        m_sDJOGroupName = null;

        mContext = context;
        
        // One resolver, reused by every query and delete in this class.
        mContent = mContext.getContentResolver();
        mHandler = handler;
        
        // Database and picture locations, both resolved from the context.
        m_sDataFolder    = App.getStorageLocationDb(context);
        m_sPictureFolder = App.getStorageLocationPictures(context);
		
        // Group name built from the app-name resource followed by " Group".
        m_sDJOGroupName = context.getString(R.string.app_name) + " Group";

        CONTACT_URI                             = android.provider.ContactsContract.RawContacts.CONTENT_URI;
        CONTACT_NAME_URI                        = android.provider.ContactsContract.RawContacts.CONTENT_URI;
        CONTACT_EMAIL_URI                       = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        CONTACT_PHONE_URI                       = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        CONTACT_ORGANIZATION_URI                = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_GROUP_URI                       = android.provider.ContactsContract.Groups.CONTENT_URI;
        CONTACT_ADDRESS_URI                     = android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
        CONTACT_IM_URI                          = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_NOTES_URI                       = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_NICKNAME_URI                    = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_WEBSITE_URI                     = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_GROUPMEMBERSHIP_URI             = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_PHOTO_URI                       = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_AGGREGATION_EXCEPTIONS          = android.provider.ContactsContract.AggregationExceptions.CONTENT_URI;
        
        CONTACT_UPDATE_URI                      = android.provider.ContactsContract.RawContacts.CONTENT_URI;
        CONTACT_UPDATE_NAME_URI                 = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_EMAIL_URI                = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_PHONE_URI                = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_ORGANIZATION_URI         = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_GROUPMEMBERSHIP_URI      = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_GROUP_URI                = android.provider.ContactsContract.Groups.CONTENT_URI;
        CONTACT_UPDATE_ADDRESS_URI              = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_NOTES_URI                = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_IM_URI                   = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_WEBSITE_URI              = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_NICKNAME_URI             = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_PHOTO_URI                = android.provider.ContactsContract.Data.CONTENT_URI;
        CONTACT_UPDATE_AGGREGATION_EXCEPTIONS   = android.provider.ContactsContract.AggregationExceptions.CONTENT_URI;
        
        // Name reads use positional data columns; index 0 is data1.
        FIELDS_NAME                             = new String[] { android.provider.ContactsContract.Data.DATA1,     android.provider.ContactsContract.Data.DATA2, 
                                                                 android.provider.ContactsContract.Data.DATA3,     android.provider.ContactsContract.Data.DATA4, 
                                                                 android.provider.ContactsContract.Data.DATA5,     android.provider.ContactsContract.Data.DATA6 };
        // Two columns: the address at index 0 and its type at index 1.
        FIELDS_EMAIL                            = new String[] { android.provider.ContactsContract.CommonDataKinds.Email.DATA,       android.provider.ContactsContract.CommonDataKinds.Email.TYPE };
        FIELDS_PHONE                            = new String[] { android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,       android.provider.ContactsContract.CommonDataKinds.Phone.TYPE };
        // Group projection order: title 0, _id 1, system_id 2, group_visible 3, account_type 4,
        // account_name 5.
        FIELDS_GROUP                            = new String[] { "title", "_id", "system_id", "group_visible", "account_type", "account_name" };
        // Membership rows give the raw contact at index 0 and the group row id, stored in data1,
        // at index 1.
        FIELDS_GROUPMEMBERSHIP                  = new String[] { "raw_contact_id", "data1" };
        FIELDS_ADDRESS                          = new String[] { android.provider.ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                                                 android.provider.ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY };
        // Ten columns, with _id last at index 9.
        FIELDS_ORGANIZATION                     = new String[] { android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY,                      // docs say data4 for Title
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.TYPE,
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.LABEL,
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.TITLE, 
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.SYMBOL,
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
                                                                 android.provider.ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
                                                                 "_id" };
        FIELDS_NOTES                            = new String[] { android.provider.ContactsContract.CommonDataKinds.Note.NOTE };
        // IM projection: data, type, label, protocol and custom protocol, in that order.
        FIELDS_IM                               = new String[] { android.provider.ContactsContract.CommonDataKinds.Im.DATA,
                                                                 android.provider.ContactsContract.CommonDataKinds.Im.TYPE,
                                                                 android.provider.ContactsContract.CommonDataKinds.Im.LABEL,
                                                                 android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                                                 android.provider.ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL };
        // URL is at index 0 and TYPE at index 1 in this projection.
        FIELDS_WEBSITE                          = new String[] { android.provider.ContactsContract.CommonDataKinds.Website.URL,
                                                                 android.provider.ContactsContract.CommonDataKinds.Website.TYPE,
                                                                 android.provider.ContactsContract.CommonDataKinds.Website.LABEL };
        FIELDS_NICKNAME                         = new String[] { android.provider.ContactsContract.CommonDataKinds.Nickname.NAME,
                                                                 android.provider.ContactsContract.CommonDataKinds.Nickname.TYPE,
                                                                 android.provider.ContactsContract.CommonDataKinds.Nickname.LABEL };
        // Deleted-row lookups need only the data row id.
        FIELDS_DELETED                          = new String[] { ContactsContract.Data._ID };
        // Default two-column photo projection: blob at 0 and raw contact id at 1. It stays in
        // place unless the probe below finds photo_uri.
        FIELDS_PHOTO                            = new String[] { android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO,
                                                                 android.provider.ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID };
        
        // Only request photo_uri when the provider has that column
        if (isField(CONTACT_PHOTO_URI, ContactsContract.CommonDataKinds.Photo.PHOTO_URI) == true){
            // Same first two columns, with photo_uri added at index 2; code reading index 2
            // depends on this branch having run.
            FIELDS_PHOTO = new String[] { android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO,
                                          android.provider.ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                                          android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO_URI };
        }
        
        // One argument; matches by _id.
        CONTACT_URI_SELECTION                   = android.provider.ContactsContract.Data._ID + "=?";
        // Example with id 42 passed for both arguments: rows where raw_contact_id=42 or
        // contact_id=42, and only those with the name mimetype, because the mimetype is appended
        // as a quoted literal.
        CONTACT_NAME_URI_SELECTION              = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_NAME2 + "'";
        // No mimetype filter, because this is used against the email-specific URI.
        CONTACT_EMAIL_URI_SELECTION             = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) ";
        CONTACT_PHONE_URI_SELECTION             = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) ";
        // Exact match on the group title, one argument.
        CONTACT_GROUP_URI_SELECTION             = ContactsContract.Groups.TITLE + "=?";
        // The IM URI is the generic data table, so the IM mimetype literal is what keeps other
        // kinds out.
        CONTACT_IM_URI_SELECTION                = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_IM2 + "'";
        // No mimetype filter, because this is used against the postal-specific URI.
        CONTACT_ADDRESS_URI_SELECTION           = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) ";
        CONTACT_ORGANIZATION_URI_SELECTION      = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_ORGANIZATION2 + "'";
        CONTACT_NOTES_URI_SELECTION             = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_NOTE2 + "'";
        CONTACT_NICKNAME_URI_SELECTION          = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_NICKNAME2 + "'";
        CONTACT_WEBSITE_URI_SELECTION           = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_WEBSITE2 + "'";
        // Literal flag test on raw contacts; the query supplies no arguments.
        CONTACT_DELETED_URI_SELECTION           = android.provider.ContactsContract.RawContacts.DELETED + "='1'";
        // Membership rows of one raw contact or aggregate; the group row id is in data1.
        CONTACT_GROUPMEMBERSHIP_URI_SELECTION   = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_GROUPMEMBERSHIP2 + "'";
        // Photo rows of one raw contact or aggregate.
        CONTACT_PHOTO_URI_SELECTION             = "(" + android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + android.provider.ContactsContract.Data.CONTACT_ID + "=?) AND " + android.provider.ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_PHOTO2 + "'";
        
        // Raw contact id with its deleted flag.
        CONTACT_URI_FIND_PROJECTION             = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DELETED };
        // Raw contact id with its version counter, used to notice changed records.
        CONTACT_URI_VERSION_PROJECT             = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION };
        // Six columns from raw contacts: id, deleted, version, account type, account name, and
        // display_name when the provider has it.
        CONTACT_URI_ACCOUNT_PROJECTION          = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, "display_name" };
        // Drop display_name when the provider has no such column
        if (isField(CONTACT_URI, "display_name") == false){
            // Fallback with the same first five columns in the same order, so indexes 0 to 4 are
            // identical in both cases.
            CONTACT_URI_ACCOUNT_PROJECTION          = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME };
        }
        
        // All "contact id" selections in this class match on raw_contact_id.
        FIELD_CONTACTID                         = ContactsContract.Data.RAW_CONTACT_ID;
        FIELD_MIMETYPE                          = ContactsContract.Data.MIMETYPE;
        FIELD_PEOPLE_ID                         = null;
        FIELD_KIND                              = null;
        FIELD_ROWID                             = ContactsContract.Data._ID;
        FIELD_VERSION                           = ContactsContract.RawContacts.VERSION;
        FIELD_DELETED                           = ContactsContract.RawContacts.DELETED;
        FIELD_ACCOUNTNAME                       = ContactsContract.RawContacts.ACCOUNT_NAME;
        FIELD_ACCOUNTTYPE                       = ContactsContract.RawContacts.ACCOUNT_TYPE;
        // Groups column name given as a literal string.
        FIELD_SYSTEMID                          = "system_id";
        FIELD_AGGREGATION_MODE                  = ContactsContract.RawContacts.AGGREGATION_MODE;
        // Aggregate contact id, as opposed to the raw id held in FIELD_CONTACTID.
        FIELD_MASTER_CONTACTID                  = ContactsContract.Data.CONTACT_ID;
        FIELD_CUSTOM_RINGTONE                   = ContactsContract.RawContacts.CUSTOM_RINGTONE;
    }
	private Context mContext = null;
	private ContentResolver mContent = null;
	/**
	 * Receives progress through updateSyncCallback; while null, progress reports are skipped.
	 */
	private ContactsSync.SyncCallback mSyncCallback = null;
	/**
	 * When true, sync skips the passes it has not yet run and reports false, even if every pass
	 * succeeded.
	 */
	private boolean m_bCancel = false;
	/**
	 * Default account name and type, logged in the sync settings dump.
	 */
	private String m_sDefaultAccountName = null;
	private String m_sDefaultAccountType = null;
	/**
	 * Set by the sync overload that takes ids and kept afterwards; the other overloads leave it
	 * unchanged.
	 */
	private ArrayList<Long> m_arraySyncAutoIds = null;
	/**
	 * True from just after the permission and database checks until sync returns, on every path,
	 * including the early category exit and exceptions.
	 */
	protected boolean m_bSyncing = false;
	/**
	 * Copied from the isReadAndroidData argument at the start of each sync.
	 */
	private boolean m_bIsReadAndroidData = false;
	private Uri CONTACT_URI = null;
	private Uri CONTACT_NAME_URI = null;
	private Uri CONTACT_EMAIL_URI = null;
	private Uri CONTACT_PHONE_URI = null;
	private Uri CONTACT_ORGANIZATION_URI = null;
	private Uri CONTACT_GROUP_URI = null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
	private String FIELD_CONTACTID = null;
	private String FIELD_MIMETYPE = null;
	private String FIELD_ROWID = null;

	/**
	 * Public results of the last run: the two flags plus the per-direction counts of added,
	 * updated, deleted, read and failed records.
	 */
	public boolean SYNCRESULT_RESULT 										= false;
	public boolean SYNCRESULT_PURGED 										= false;
	public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE 							= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE 					= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE 					= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE 						= 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE 				= 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE 				= 0;
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE 						= false;
	
	/**
	 * Writes each bound read URI to the log, but only while logging is enabled; the group
	 * membership URI is skipped when null.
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
			if (CONTACT_GROUPMEMBERSHIP_URI != null)
				logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}
	
	/**
	 * Both directions (mode 0), not as a sync adapter, without validating settings.
	 */
	@Override
	public boolean sync()
	{
		return sync(0, false, false);
	}

	@Override
	public boolean sync(long lSyncMode)
	{
		return sync(lSyncMode, false, false);
	}

	/**
	 * Stores the id list before running a two-way-or-given-mode sync with default flags.
	 */
	@Override
	public boolean sync(long lSyncMode, ArrayList<Long> arraySyncAutoIds) {
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(lSyncMode, false, false);
	}

	/**
	 * Delegates with isReadAndroidData false.
	 */
	@Override
	public boolean sync(long lSyncMode, boolean bIsSyncAdapter, boolean bValidateSettings)
	{
		return  sync(lSyncMode, bIsSyncAdapter, bValidateSettings, false);
	}

	// Sync directions: 1 = PC to handheld, 0 = both, -1 = handheld to PC
	@Override
	public boolean sync(long lSyncMode, boolean bIsSyncAdapter, boolean bValidateSettings, boolean isReadAndroidData)
	{
		// bRet stays false unless one of the branches below sets it.
		boolean bRet = false;
		long lStartTime = 0;

		// Returns before m_bSyncing is set, so a refused call leaves no sync state changed.
		if (!hasPermissions())
		{
			Log.d("ContactsSync20", "sync() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}

		// Without the app database there is nothing to sync against, so the run stops here with
		// false.
		if (App.DB == null) {
			Log.d("ContactsSync20", "sync() failed, no database access");
			return false;
		}

		// Set before the try block; every later exit path clears it again.
		m_bSyncing = true;
		m_bIsReadAndroidData = isReadAndroidData;

		try 
		{
			Log.d("ContactsSync20", "SYNC START");
			
			lStartTime = System.currentTimeMillis();

			// Logging only; a mode other than 1, 0 or -1 logs no direction and, below, runs
			// neither pass.
			if (lSyncMode == 1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_PC_TO_HH"); 
			if (lSyncMode == 0)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_BOTH");
			if (lSyncMode == -1)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");

			if (App.isMotoBlur(mContext))
				Log.d("ContactsSync20", "Device uses MotoBlur");

			// Settings and initialization run before the counters are reset, so the counters
			// reflect only the passes of this run.
			loadSettings();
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
			// When no category is enabled the run ends with false and
			// SYNCRESULT_NO_CATEGORIES_SYNCABLE set; SYNCRESULT_RESULT stays false from the reset
			// above.
			if (IsAnyCategorySyncable() == false)
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync20", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				Log.d("ContactsSync20", "SYNC END (false)");
				m_bSyncing = false;
				return false;
			}
			
			// Purge is on when the stored string contains "A" in either case, e.g. "xA" or "a"; a
			// missing preference means no purge.
			String sPurge = App.DB.getPrefStr("purge", null);
			boolean bPurge = false;
			if ((sPurge != null) && ((sPurge.contains("A")) || (sPurge.contains("a"))))
				bPurge = true;
			// The default "ADTM" contains "A", so a missing preference enables the contacts pass.
			String sConduits = App.DB.getPrefStr("conduits", "ADTM");
			boolean bConduits = false;
			if ((sConduits != null) && ((sConduits.contains("A")) || (sConduits.contains("a"))))
				bConduits = true;
			// An empty or null conduit string also enables the pass.
			if ((sConduits == null) || (sConduits.equals("")))
				bConduits = true;
			// Without settings validation, the stored conduit string is ignored and the pass
			// always runs.
			if (bValidateSettings == false)
				bConduits = true;
			
			/*
			 * Determine whether or not to read from contacts android provider
			 */
			boolean bLastTrackCheckReadDevice = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts") == 0;
			// This flag and bLastTrackCheckReadDevice are only logged in this method; neither
			// selects a branch.
			boolean bForceReadDevice = false;

			bForceReadDevice = App.DB.getPrefLong("lastSyncToAndroid") == 0;

			Log.d("ContactsSync20", "-- Sync Settings --");
			Log.d("ContactsSync20", "  Purging: " + bPurge);
			Log.d("ContactsSync20", "  Default Account Name: " + m_sDefaultAccountName);
			Log.d("ContactsSync20", "  Default Account Type: " + m_sDefaultAccountType);
			Log.d("ContactsSync20", "  Syncing Groups: " + isGroupSupported());
			Log.d("ContactsSync20", "  Reread Native: " + bLastTrackCheckReadDevice);
			Log.d("ContactsSync20", "  Reread DJO: " + bForceReadDevice);
			
			// When the conduit is off, no pass runs and bRet is true, so a disabled conduit counts
			// as success.
			if (bConduits == true)
			{
				bRet = true;
				// The device-to-database pass runs for modes 0 and -1 only when purge is off; with
				// purge on it is skipped and bRet stays true.
				if ((bPurge == false) && (m_bCancel == false) && ((lSyncMode == 0) || (lSyncMode == -1)))
					bRet = syncToCLDB();
	
				// Mode 0 runs both passes, with the database-to-device pass only after the first
				// succeeds; mode 1 runs only that pass; mode -1 stops after the first pass.
				if (bRet == true)
				{
					if ((m_bCancel == false) && ((lSyncMode == 0) || (lSyncMode == 1)))
						bRet = syncToAndroidDB();
					else if ((m_bCancel == false) && (lSyncMode == -1))
					{}
					else if (m_bCancel == true)
						Log.d("ContactsSync20", "Skipping syncToAndroidDB() since canceling");
				}
				
				// Marked only after success, so a failed run leaves the preference as it was.
				if (bRet == true)
					App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1, false);
				
				// A cancel during either pass turns the result into false, even when the passes
				// returned true.
				if (m_bCancel == true)
					bRet = false;
			}
			else
				bRet = true;

			// The OS version is stored on every run that gets this far, whether or not the conduit
			// was on.
			int nSdkVersion = App.GetSdkVersion();
			App.DB.setPrefLong("deviceOsVersion", nSdkVersion, false);			

			logTimeUsed();
		}
		catch (Exception e) 
		{
			Log.e("ContactsSync20", "ContactsSync20.sync()", e);
			bRet = false;
		}
		
		// Whole seconds, split for the log: 125000 ms gives 125 s, logged as 2 minutes, 5 seconds.
		long lEndTime = System.currentTimeMillis();
		long lTotalTime = (lEndTime - lStartTime) / 1000;
		Log.d("ContactsSync20", "Sync Time: " + lTotalTime / 60 + " minutes, " + lTotalTime % 60 + " seconds"); 
		
		// Stored on every path that reaches this point, including the exception path.
		SYNCRESULT_RESULT = bRet;
		Log.d("ContactsSync20", "SYNC END (" + bRet + ")");

		m_bSyncing = false;
		return bRet;
	}
	
	//In order to delete a contact you must pass in the Contact URI and Contacts.Data.CONTACT_ID
	@Override
	public boolean deleteRecord(long lID)
	{
		// The row count from delete is not checked, so a call that deletes nothing and throws
		// nothing still returns true.
		boolean bRet = true;
		boolean bAlternateDeleted = false;

		if (!hasPermissions())
		{
			Log.d("ContactsSync20", "deleteRecord() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}

		try
		{
			// Matches on raw_contact_id, the column FIELD_CONTACTID names.
			String selection = FIELD_CONTACTID + "=?";
			String[] selectionArgs = new String[1];
			selectionArgs[0] = Long.toString(lID);

			// The id is appended to the raw contacts URI as well as passed in the selection.
			Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lID));
			try
			{
				// First attempt: the id URI together with the raw_contact_id selection.
				mContent.delete(uri, selection, selectionArgs);
			}
			catch (Exception eContactDelete)
			{
				Log.e("ContactsSync20", "deleteRecord(" + lID + ")", eContactDelete);
				// When the selection form throws, the same URI is deleted with no selection; only
				// if that second call returns normally is the record counted as deleted.
				mContent.delete(uri, null, null);
				bAlternateDeleted = true;
				Log.d("ContactsSync20", "deleteRecod() alternate delete successful");
			}
		}
		catch (Exception e)
		{
			Log.e("ContactsSync20", "deleteRecord(" + lID + ")", e);
			// Reaching here after the retry also threw means bAlternateDeleted is still false, so
			// the result is false.
			bRet = bAlternateDeleted;
		}
		
		return bRet;
	}

	// Helper function to delete all rows in a data table of a given contact id for a contact
	//which are of the passed in mime type
	private int deleteDataRows(long lID, Uri uriContentURI, String sMimeType)
	{
		// Both conditions apply: rows of this raw contact that also have the given mimetype.
		String selection = FIELD_CONTACTID + "=?"; 
		selection += " AND " + FIELD_MIMETYPE + "=?";

		String[] selectionArgs = new String[2];
		selectionArgs[0] = Long.toString(lID);
		selectionArgs[1] = sMimeType;
		
		// Returns how many rows the provider removed; zero means the contact had no rows of that
		// kind.
		return mContent.delete(uriContentURI, selection, selectionArgs);
	}
	
	//Helper function to find the first data row id of the given data field type
	private long findFirstDataRow(long lID, Uri uriContentURI, String sMimeType)
	{
		// 0 is returned when there is no matching row or the cursor is null, so callers treat 0 as
		// "none".
		long lRowId = 0;
		
		String selection = FIELD_CONTACTID + "=?";
		String[] selectionArgs = null;
		// A null or empty mimetype drops the mimetype test and keeps one argument; otherwise the
		// mimetype goes into the second slot, e.g. id 42 with the phone mimetype gives ["42", that
		// mimetype].
		if (sMimeType != null && sMimeType.equals("") == false)
		{
			// The appended text has no leading space, so the final selection reads
			// "raw_contact_id=?AND mimetype=?".
			selection += "AND " + FIELD_MIMETYPE + "=?";
			selectionArgs = new String[2];
			selectionArgs[1] = sMimeType;
		}
		else
			selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(lID);
		
		// Projects only the row id, with no sort order, so "first" is whichever row the provider
		// returns first.
		Cursor c = mContent.query(uriContentURI, new String[] { FIELD_ROWID }, selection, selectionArgs, null);
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			lRowId = c.getLong(0);
		}
		
		// Closed on every path that produced a cursor, whether or not it held rows.
		if (c != null)
			c.close();
			
		return lRowId;
	}

	/**
	 * No-op without a callback; otherwise sets the fixed conduit code before passing on the step
	 * and resolution values.
	 */
	private void updateSyncCallback(int nStepCurrent, int nStepHres, int nStepVres)
	{
		if (mSyncCallback != null)
		{
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(nStepCurrent, nStepHres, nStepVres);
		}
	}

	/**
	 * Replaces any earlier callback; passing null turns progress reporting off.
	 */
	@Override
	public void setSyncCallback(ContactsSync.SyncCallback c)
	{
		mSyncCallback = c;
	}
	
	// Syncs a single record to the CL database without a profile or originating device override
	protected boolean syncRecordToCLDB2(long syncFlags, long uid)
	{
		// Delegates with 0 and null for the two trailing arguments.
		return syncRecordToCLDB2(syncFlags, uid, 0, null);
	}
}
