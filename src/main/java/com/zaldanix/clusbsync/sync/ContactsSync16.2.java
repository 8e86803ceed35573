package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import java.util.ArrayList;

public class ContactsSync16 implements ContactsSyncInterface
{
    private Context                mContext                                     = null;
    private ContentResolver        mContent                                     = null;
    private Handler                mHandler                                     = null;
    private String                 m_sDataFolder                                = null;
    private String                 m_sPictureFolder                             = null;
    private Uri                    CONTACT_URI                                  = null;
    private Uri                    CONTACT_NAME_URI                             = null;
    private Uri                    CONTACT_EMAIL_URI                            = null;
    private Uri                    CONTACT_PHONE_URI                            = null;
    private Uri                    CONTACT_ORGANIZATION_URI                     = null;
    private Uri                    CONTACT_GROUP_URI                            = null;
    private Uri                    CONTACT_GROUPMEMBERSHIP_URI                  = null;
    private Uri                    CONTACT_ADDRESS_URI                          = null;
    private Uri                    CONTACT_NOTES_URI                            = null;
    private Uri                    CONTACT_IM_URI                               = null;
    private Uri                    CONTACT_PHOTO_URI                            = null;
    private Uri                    CONTACT_UPDATE_URI                           = null;
    private Uri                    CONTACT_UPDATE_NAME_URI                      = null;
    private Uri                    CONTACT_UPDATE_EMAIL_URI                     = null;
    private Uri                    CONTACT_UPDATE_PHONE_URI                     = null;
    private Uri                    CONTACT_UPDATE_ORGANIZATION_URI              = null;
    private Uri                    CONTACT_UPDATE_GROUP_URI                     = null;
    private Uri                    CONTACT_UPDATE_GROUPMEMBERSHIP_URI           = null;
    private Uri                    CONTACT_UPDATE_ADDRESS_URI                   = null;
    private Uri                    CONTACT_UPDATE_NOTES_URI                     = null;
    private Uri                    CONTACT_UPDATE_IM_URI                        = null;
    private Uri                    CONTACT_UPDATE_PHOTO_URI                     = null;
    private String                 CONTACT_URI_SELECTION                        = null;
    private String                 CONTACT_NAME_URI_SELECTION                   = null;
    private String                 CONTACT_EMAIL_URI_SELECTION                  = null;
    private String                 CONTACT_PHONE_URI_SELECTION                  = null;
    private String                 CONTACT_ORGANIZATION_URI_SELECTION           = null;
    private String                 CONTACT_GROUP_URI_SELECTION                  = null;
    private String                 CONTACT_ADDRESS_URI_SELECTION                = null;
    private String                 CONTACT_IM_URI_SELECTION                     = null;
    private String                 CONTACT_NOTES_URI_SELECTION                  = null;
    private String                 CONTACT_GROUPMEMBERSHIP_URI_SELECTION        = null;
    private String[]               CONTACT_URI_FIND_PROJECTION                  = null;

    private String[]               FIELDS_NAME                                  = null;
    private String[]               FIELDS_EMAIL                                 = null;
    private String[]               FIELDS_PHONE                                 = null;
    private String[]               FIELDS_GROUP                                 = null;
    private String[]               FIELDS_GROUPMEMBERSHIP                       = null;
    private String[]               FIELDS_ADDRESS                               = null;
    private String[]               FIELDS_ORGANIZATION                          = null;
    private String[]               FIELDS_NOTES                                 = null;
    private String[]               FIELDS_IM                                    = null;
    private String[]               FIELDS_DELETED                               = null;
    private String[]               FIELDS_PHOTO                                 = null;

    private String                 FIELD_PEOPLE_ID                              = null;
    private String                 FIELD_CONTACTID                              = null;
    private String                 FIELD_MIMETYPE = null;
    private String                 FIELD_KIND                                   = null;
    private String                 FIELD_ROWID                                  = null;
    private String                 FIELD_SYSTEMID                               = null;

    /**
     * The FIELD2_* names are generic data columns whose meaning depends on the row's mimetype.
     * data1 holds the address for email rows but the number for phone rows.
     */
    private final String           FIELD2_EMAIL_DATA                            = "data1";
    private final String           FIELD2_EMAIL_TYPE                            = "data2";
    private final String           FIELD2_EMAIL_LABEL                           = "data3";
    /**
     * Each _COL value is the position of the matching name in a projection that lists these
     * columns in this order.
     */
    private final int              FIELD2_EMAIL_DATA_COL                        = 0;
    private final int              FIELD2_EMAIL_TYPE_COL                        = 1;
    private final int              FIELD2_EMAIL_LABEL_COL                       = 2;

    private final String           FIELD2_GROUPMEMBERSHIP_GROUPROWID            = "data1";
    private final int              FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL        = 0;

    private final String           FIELD2_IM_DATA                               = "data1";
    private final String           FIELD2_IM_TYPE                               = "data2";
    private final String           FIELD2_IM_LABEL                              = "data3";
    private final String           FIELD2_IM_PROTOCOL                           = "data5";
    private final String           FIELD2_IM_CUSTOM_PROTOCOL                    = "data6";
    private final int              FIELD2_IM_DATA_COL                           = 0;
    private final int              FIELD2_IM_TYPE_COL                           = 1;
    private final int              FIELD2_IM_LABEL_COL                          = 2;
    /**
     * Protocol is data5, so its index is 4, not 3. data4 has no index in this group.
     */
    private final int              FIELD2_IM_PROTOCOL_COL                       = 4;
    private final int              FIELD2_IM_CUSTOM_PROTOCOL_COL                = 5;

    private final String           FIELD2_NICKNAME_NAME                         = "data1";
    private final String           FIELD2_NICKNAME_TYPE                         = "data2";
    private final String           FIELD2_NICKNAME_LABEL                        = "data3";
    private final int              FIELD2_NICKNAME_NAME_COL                     = 0;
    private final int              FIELD2_NICKNAME_TYPE_COL                     = 1;
    private final int              FIELD2_NICKNAME_LABEL_COL                    = 2;

    private final String           FIELD2_NOTE_NOTE                             = "data1";
    private final int              FIELD2_NOTE_NOTE_COL                         = 0;

    private final String           FIELD2_ORGANIZATION_COMPANY                  = "data1";
    private final String           FIELD2_ORGANIZATION_TYPE                     = "data2";
    private final String           FIELD2_ORGANIZATION_LABEL                    = "data3";

    private final String           FIELD2_PHONE_NUMBER                          = "data1";

    /**
     * Deprecation warnings are suppressed because Contacts.Photos belongs to the old Contacts API.
     * The context must not be null, since its content resolver and a string resource are read
     * here. All sync counters start at zero and flags at false, so a new instance reports only
     * what it does itself.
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
        // For data1 through data10 the column index is the data number minus one, but data15 sits
        // at index 10. These indices therefore hold only for a projection listing data1..data10,
        // then data15, with mimetype at 11, raw_contact_id at 13 and the contact id at 14.
        // Reordering that projection shifts every index.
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
        // Event dates use a four-digit year, then two-digit month and day, separated by hyphens.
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
        // Same string as MIMETYPE_GROUPMEMBERSHIP, so both names select the same rows.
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
        // Records marked private take part in sync unless this is turned off.
        m_bSyncPrivate = true;
        m_sAccountEntries = null;
        m_sDefaultAccount = null;
        m_sMotorolaAccountName = null;
        m_sMotorolaAccountType = null;
        m_bSyncGroupToCategory = false;
        m_hashGroupNameToContactGroup = null;
        m_sDefaultCategory = null;
        m_bUseDedupeConsecutiveLogic = false;
        // Dedupe tracking starts with no last id and no run of matches.
        m_lLastDedupeId = 0L;
        m_iDedupeConsecutiveMatches = 0;
        m_bUsingCategoryAccounts = false;
        m_sDJOGroupName = null;

        // Save the context
        mContext = context;
        mContent = context.getContentResolver();
        mHandler = handler;

        m_sDataFolder = App.getStorageLocationDb(context);
        m_sPictureFolder = App.getStorageLocationPictures(context);
        
        // The group name comes from the app_name string resource plus " Group". If that resource
        // is translated, the name differs between device languages.
        m_sDJOGroupName = context.getString(R.string.app_name) + " Group";
        
        // Setup our uri to point to the contacts database
        CONTACT_URI = Uri.parse("content://contacts/people");
        // Name and notes are columns of the people row itself, so they share the people URI and
        // select by people._id rather than by person.
        CONTACT_NAME_URI = Uri.parse("content://contacts/people");
        CONTACT_EMAIL_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_PHONE_URI = Uri.parse("content://contacts/phones");
        CONTACT_ORGANIZATION_URI = Uri.parse("content://contacts/organizations");
        CONTACT_GROUP_URI = Uri.parse("content://contacts/groups");
        CONTACT_GROUPMEMBERSHIP_URI = Uri.parse("content://contacts/groupmembership");
        CONTACT_IM_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_ADDRESS_URI = Uri.parse("content://contacts/contact_methods");
        CONTACT_NOTES_URI = Uri.parse("content://contacts/people");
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
        FIELDS_ORGANIZATION = new String[] {
            "company", "type", "title"
        };
        // IM rows read aux_data in addition to the data and type columns used for email and
        // address rows.
        FIELDS_IM = new String[] {
            "data", "type", "aux_data"
        };
        FIELDS_NOTES = new String[] {
            "notes"
        };
        FIELDS_DELETED = new String[] {
            "_id"
        };
        // Photo rows carry their owner's id in "person", which links them back to a contact.
        FIELDS_PHOTO = new String[] {
            "data", "person"
        };

        // Each selection holds exactly one "?" placeholder, so callers pass one selection
        // argument: a person id, or a group name for the group lookup. The "people." prefix
        // qualifies _id as the people table's key.
        CONTACT_URI_SELECTION = "people._id=?";
        CONTACT_NAME_URI_SELECTION = "people._id=?";
        // The email, IM and address URIs all point at the same contact_methods table, so this kind
        // filter is all that keeps those row types apart. The KIND_* values must be assigned
        // before these strings are built, because each value is copied into the text here. With
        // KIND_EMAIL = 1 the result is "person=? AND kind='1'", and a later change to KIND_EMAIL
        // does not alter it.
        CONTACT_EMAIL_URI_SELECTION = "person=? AND kind='" + KIND_EMAIL + "'";
        CONTACT_PHONE_URI_SELECTION = "person=?";
        // Groups are looked up by name, so several groups with the same name all match.
        CONTACT_GROUP_URI_SELECTION = "name=?";
        CONTACT_IM_URI_SELECTION = "person=? AND kind='" + KIND_IM + "'";
        CONTACT_ADDRESS_URI_SELECTION = "person=? AND kind='" + KIND_POSTAL + "'";
        CONTACT_ORGANIZATION_URI_SELECTION = "person=?";
        CONTACT_NOTES_URI_SELECTION = "people._id=?";
        CONTACT_GROUPMEMBERSHIP_URI_SELECTION = "person=?";
        // Finding a contact needs only its row id.
        CONTACT_URI_FIND_PROJECTION = new String[] {
            "_id"
        };

        // "_id" is the people table key. "person" is the column child tables such as phones,
        // contact_methods and groupmembership use to point at that key.
        FIELD_PEOPLE_ID = "_id";
        FIELD_CONTACTID = "person";
        // The legacy tables are not split by mimetype. Rows are told apart by the kind column, so
        // anything reading FIELD_MIMETYPE from this class gets null.
        FIELD_MIMETYPE = null;
        FIELD_KIND = "kind";
        FIELD_ROWID = "_id";
        FIELD_SYSTEMID = "system_id";
    }

}
