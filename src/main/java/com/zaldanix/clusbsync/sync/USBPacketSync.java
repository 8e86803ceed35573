/*
 * Runs one USB packet sync between the local database and a desktop program by exchanging JSON
 * files in a per-sync folder named after the sync start time. sync() takes a static lock and loads
 * preferences. It then either resumes a sync whose PC packets are still on disk, or writes the
 * device's changed and deleted records of each enabled type as numbered data packets, writes a
 * completion file and polls until that file is gone. After that it reads the PC's status file and
 * applies the PC's inserts, updates and deletes type by type. Wireless ids in packets are
 * translated to local autoids through lazily built hash tables, and progress goes through weighted
 * stages to an optional Callback.
 */
package com.zaldanix.clusbsync.sync;
import android.content.Context;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Deals;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import android.content.Intent;
import android.net.Uri;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.MediaScan;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import java.io.File;
import java.util.Date;
import java.util.UUID;
import android.content.ContentValues;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.CL_Tables;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import org.json.JSONException;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Enumeration;
import java.util.TimeZone;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.DealStages;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.Attachment.AttachmentInfo;
import com.zaldanix.clusbsync.database.Userfields;
import java.io.IOException;

/**
 * This file holds part of the USBPacketSync class, which coordinates packet-based
 * synchronization over USB. This excerpt declares its shared state, stage and
 * callback types, and the lookup tables that map field names to protocol codes.
 */
public class USBPacketSync
{
    public static final String TAG = "USBPacketSync";
    
    /**
     * Default for UPDATE_BATCH_SIZE. With 100, a device packet is written once 100 updates have
     * been collected in the record pass, or once inserts, updates and deletes together reach 100
     * in the delete pass.
     */
    private static final int BATCH_SIZE = 100;
    private static final int BATCH_SIZE_SMALL = 10;
    
    /**
     * Public and not final, so the batch threshold can be changed from outside the class.
     * processChangesFromDevice reads it at every check, so a new value takes effect at the next
     * record rather than at the next sync.
     */
    public static int UPDATE_BATCH_SIZE = BATCH_SIZE;
    
    /**
     * Result codes of sync(): 0 when there is no database, 1 for success (also returned when
     * another sync already holds the lock), 2 for a cancel, 3 for an exception or a failed packet
     * write. The methods return the literal numbers rather than these names, so the names and the
     * literals must stay in step.
     */
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_CANCELED = 2;
    public static final int RESULT_UNKNOWN = 3;
    
    /**
     * Static, so one lock is shared by every instance. sync() only calls tryLock, so a second
     * concurrent call returns at once instead of blocking. The lock is released in a finally block
     * before the end-of-sync steps run.
     */
    public static Lock m_syncLock = new ReentrantLock();
    
    /**
     * Base names of the exchanged files. getSyncFileName adds the type letter, then "_" and the
     * packet index when that is above 0, then ".txt", so FILE_READDATA for contacts, packet 3,
     * becomes FILE_READDATA + "A_3.txt". By the code, the device writes its own packets under the
     * D name and reads the PC's packets under the P name.
     */
    private static final String FILE_STATUS = "DejaOfficeS";
    private static final String FILE_SENDCOMPLETE = "DejaOfficeC";
    private static final String FILE_SENDDATA = "DejaOfficeP";
    private static final String FILE_READDATA = "DejaOfficeD";
    /**
     * Attachment and picture files go through the same naming and then have ".txt" replaced by
     * ".dat". A bRemote argument of true picks the names ending in AP and RP, false picks AD and
     * RD, which are the names the device writes.
     */
    private static final String FILE_ATTACHMENT_SEND = "DejaOfficeAP";
    private static final String FILE_ATTACHMENT_READ = "DejaOfficeAD";
    private static final String FILE_PICTURE_SEND = "DejaOfficeRP";
    private static final String FILE_PICTURE_READ = "DejaOfficeRD";
    
    /**
     * Keys of each attachment object inside a record's "Attachments" array. updateDJOAttachments
     * reads them and updateDeviceAttachment and updateDeviceAttachments write them, using the same
     * literal strings.
     */
    private static final String FIELD_ATTACHMENTS = "Attachments";
    private static final String ATTACHMENT_ID = "Id";
    private static final String ATTACHMENT_PARENTID = "parentID";
    private static final String ATTACHMENT_FILENAME = "filename";
    private static final String ATTACHMENT_NAME = "name";
    
    /**
     * Declaration order matters. calculatePercent walks values() and adds up the weights of
     * earlier stages to find where a stage's share of the bar begins, so adding or moving a
     * constant shifts the percentage of every later stage.
     */
    public static enum SyncStage 
    {
        None,
        Start,
        ReadNativeContacts,
        ReadNativeEvents,
        ReadContacts,
        ReadEvents,
        ReadTasks,
        ReadMemos,
        ReadHistories,
        ReadExpenses,
        ReadOpportunities,
        /**
         * WaitPC is reported at a fixed 50 percent by waitForSyncComplete instead of a weighted
         * value. By weight it would start at 46 percent, because 115 of the 245 weight units come
         * before it.
         */
        WaitPC,
        WriteContacts,
        WriteEvents,
        WriteTasks,
        WriteMemos,
        WriteHistories,
        WriteExpenses,
        WriteOpportunities,
        WriteNativeContacts,
        WriteNativeEvents,
        Cleanup,
        End
    }
    
    /**
     * Progress listener set by the caller through m_cSyncCallback. It may be null, in which case
     * progress and completion are computed but not reported to anyone.
     */
    public interface Callback
    {
        void onComplete();
        
        /**
         * percent is cumulative over the whole sync, from 0 up to about 100. It can go down when a
         * stage is reported after a later one; updateDisplay only logs that case and still passes
         * the lower value on.
         */
        void onStage(SyncStage stage, int percent);
    }
    
    /**
     * Counts of contacts, events and tasks written from the PC during the most recent sync. They
     * are zeroed at the start of sync() and raised once per call to updateContact, updateEvent and
     * updateTask, which includes updates and merged duplicates. Static, so the counts are shared
     * by all instances.
     */
    public static int m_iContactChangesFromPC = 0;
    public static int m_iCalendarChangesFromPC = 0;
    public static int m_iTaskChangesFromPC = 0;
        
    private Context m_cContext = null;
    /**
     * Set by cancel() and reset to false by each sync(). The loops test it between records and
     * packets, so a cancel takes effect at the next check rather than immediately.
     */
    private boolean m_bCancel = false;
    /**
     * Milliseconds at which the current sync began. It names the sync folder, is stored as
     * modifiedHH on every record written from the PC, and becomes the last-sync time of the
     * enabled types on success. A resumed sync overwrites it with the saved start time so the old
     * folder is reused.
     */
    private long m_lSyncStart = 0;
    /**
     * Random UUID created in initialize() and written as "SyncID" into every device packet and
     * into the complete file, so every file of one run carries the same id.
     */
    private String m_sSyncID = null;
    /**
     * Native Android contact and calendar sync helpers, created in initialize() only when the
     * matching preference is on and null otherwise. cancel() and deleteRecord check them for null;
     * purgeHH relies on the matching flag instead.
     */
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync m_cCalendarSync = null;
    
    public Callback m_cSyncCallback = null;
    /**
     * Progress adapters handed to the native helpers. They map the helpers' own counts into the
     * 0-50 half (contacts) and the 50-100 half (calendar) of a native stage before
     * calculatePercent weights them.
     */
    private ContactsSync.SyncCallback m_cSyncCallbackA = null;
    private ContactsSync.SyncCallback m_cSyncCallbackD = null;
    
    /**
     * One slot per entry of m_iTypes, in the same order, and static so it outlives instances.
     * loadSettings fills it from preferences, and the getNext* queries send only records whose
     * modifiedHH is greater than the slot. After a successful sync each enabled slot becomes the
     * sync start and each disabled slot 0, and saveSettings then writes them back.
     */
    private static long[] m_lastSyncTime = 
    {
        0,  // Address
        0,  // Calendar
        0,  // Tasks
        0,  // Notes/Memos
        0,  // History
        0,  // Categories
        0,  // Expenses
        0   // Deals
    };
    
    /**
     * Whether native Android contacts and calendar take part. Read in loadSettings, these flags
     * decide whether the helpers are created, which native progress stages are listed, how deletes
     * are routed and whether autosync flags are set at the end.
     */
    private boolean m_bSyncToAndroidContact = false;
    private boolean m_bSyncToAndroidCalendar = false;
    /**
     * Reread mode. When set, the getNext* queries drop the modifiedHH filter and send every
     * record, getNextRecord adds "Deleted": 0 to each, and the complete file carries
     * "RereadDevice". It is cleared after a successful sync and then saved by saveSettings.
     */
    private boolean m_bRereadHH = false;
    
    // Hashtable of contacts linked to others whose info may have changed
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<>();
    
    private final static int TYPES = 8;
    // Type codes as ASCII letters: A, D, T, M, H, Y, X, O
    private final static int[] m_iTypes = 
    {
        65,
        68,
        84,
        77,
        72,
        89,
        88,
        79
    };
    
    /**
     * Per-type direction from preferences, indexed like m_iTypes. The device pass sends a type
     * whose value is 1 or 3, the PC pass applies a type whose value is 1 or 2, and any other
     * value, such as the 0 forced for categories, skips the type in that direction. loadSettings
     * replaces the initial all-1 values.
     */
    private int m_iSync[] = new int[]{1,1,1,1,1,1,1,1};
    /**
     * m_bPCChanged is set when the device has at least one changed record to send or the PC sends
     * a non-empty packet; m_bDeviceChanged is set when a device delete is queued. If either is set
     * and nothing was canceled, sync() raises the native autosync flags at the end.
     */
    private boolean m_bPCChanged = false;
    private boolean m_bDeviceChanged = false;
    /**
     * Whether attachments travel with records, read from preferences. It gates the attachment
     * marking step, the "Attachments" field on outgoing records and updateDJOAttachments on
     * incoming ones.
     */
    private boolean m_bSyncAttachments = false;
    /**
     * Letter of the type being processed, 0 between passes. processDeleteBatch and
     * processUpdateBatch read it instead of taking the type as a parameter, so it must be set
     * before they run.
     */
    private int m_iCurrentType = 0;
    /**
     * Index of the next device packet for the current type. It is reset to 1 per type and advanced
     * by sendUpdates only after a file was written, so a type's packets are numbered _1, _2, _3
     * without gaps.
     */
    private int m_iPacketIndex = 0;
    
    /**
     * Cached answer of useOneCategoryForAllConduits: 0 not yet known, 1 yes, -1 no. initialize()
     * resets it to 0 so each sync reads the preference again.
     */
    private int m_iUseOneCategoryForAllConduits = 0;
    
    /**
     * Table names by type index, in the same order as m_iTypes.
     */
    private static final String[] m_sTables = 
    { 
        "Contacts",
        "Calendar",
        "Tasks",
        "Notes",
        "History",
        "Categories",
        "Expense",
        "Deals"
    };
    
    /**
     * Field-name-to-code tables, one per type letter. Each code has two uses: the getX readers use
     * it as a cursor column index, and the updateX writers use it as an index into that type's
     * Fields.FIELDS_ALL. Any new entry must therefore be valid in both places.
     */
    private static Hashtable<String, Short> m_sMapA = null;
    private static Hashtable<String, Short> m_sMapD = null;
    private static Hashtable<String, Short> m_sMapT = null;
    private static Hashtable<String, Short> m_sMapM = null;
    private static Hashtable<String, Short> m_sMapH = null;
    private static Hashtable<String, Short> m_sMapY = null;
    private static Hashtable<String, Short> m_sMapX = null;
    private static Hashtable<String, Short> m_sMapO = null;
    /**
     * Filled once when the class loads. A Hashtable does not iterate in insertion order, so
     * readers and writers that loop over these maps must not depend on the order in which fields
     * are handled.
     */
    static
    {
        m_sMapA = new Hashtable<String, Short>();
        // 0x7f is 127, the code that getContact and updateContact single out for categories.
        // Categories are ';'-separated locally and tab-separated in packets.
        m_sMapA.put("Category", (short)0x7f);
        m_sMapA.put("Private", (short)0x80);
        m_sMapA.put("Note", (short)0x4f);
        m_sMapA.put("Prefix", (short)0x32);
        m_sMapA.put("First", (short)0x0d);
        m_sMapA.put("Middle", (short)0x10);
        m_sMapA.put("Last", (short)0x0f);
        m_sMapA.put("Suffix", (short)0x34);
        m_sMapA.put("Nickname", (short)0x13);
        m_sMapA.put("FileAs", (short)0x02);
        m_sMapA.put("Company", (short)0x4d);
        m_sMapA.put("Title", (short)0x4e);
        m_sMapA.put("Department", (short)0x8a);
        m_sMapA.put("Spouse", (short)0x6b);
        m_sMapA.put("Children", (short)0x68);
        m_sMapA.put("Assistant", (short)0xa9);
        // 0x69 and 0x6a are 105 and 106. getContact and updateContact convert these two fields
        // between local yyyyMMdd and packet yyyy-MM-dd.
        m_sMapA.put("Birthday", (short)0x69);
        m_sMapA.put("Anniversary", (short)0x6a);
        m_sMapA.put("User1", (short)0x75);
        m_sMapA.put("User2", (short)0x76);
        m_sMapA.put("User3", (short)0x77);
        m_sMapA.put("User4", (short)0x78);
        m_sMapA.put("User5", (short)0x79);
        m_sMapA.put("User6", (short)0x7a);
        m_sMapA.put("User7", (short)0x7b);
        m_sMapA.put("User8", (short)0x7c);
        m_sMapA.put("User9", (short)0x7d);
        m_sMapA.put("User10", (short)0xb8);
        m_sMapA.put("User11", (short)0xb9);
        m_sMapA.put("User12", (short)0xba);
        m_sMapA.put("User13", (short)0xbb);
        m_sMapA.put("User14", (short)0xbc);
        m_sMapA.put("User15", (short)0xbd);
        m_sMapA.put("User16", (short)0xbe);
        m_sMapA.put("User17", (short)0xbf);
        m_sMapA.put("User18", (short)0xc0);
        m_sMapA.put("User19", (short)0xc1);
        m_sMapA.put("User20", (short)0xc2);
        // Label1-Label9 are 0x6c-0x74 (108-116) and Label10-Label20 are 0xad-0xb7 (173-183).
        // updateContact stores incoming values of these fields as user field names in
        // m_sUserLabels slots 0-19, not as contact columns.
        m_sMapA.put("Label1", (short)0x6c);
        m_sMapA.put("Label2", (short)0x6d);
        m_sMapA.put("Label3", (short)0x6e);
        m_sMapA.put("Label4", (short)0x6f);
        m_sMapA.put("Label5", (short)0x70);
        m_sMapA.put("Label6", (short)0x71);
        m_sMapA.put("Label7", (short)0x72);
        m_sMapA.put("Label8", (short)0x73);
        m_sMapA.put("Label9", (short)0x74);
        m_sMapA.put("Label10", (short)0xad);
        m_sMapA.put("Label11", (short)0xae);
        m_sMapA.put("Label12", (short)0xaf);
        m_sMapA.put("Label13", (short)0xb0);
        m_sMapA.put("Label14", (short)0xb1);
        m_sMapA.put("Label15", (short)0xb2);
        m_sMapA.put("Label16", (short)0xb3);
        m_sMapA.put("Label17", (short)0xb4);
        m_sMapA.put("Label18", (short)0xb5);
        m_sMapA.put("Label19", (short)0xb6);
        m_sMapA.put("Label20", (short)0xb7);
        m_sMapA.put("Phone1", (short)0x28);
        m_sMapA.put("Phone2", (short)0x29);
        m_sMapA.put("Phone3", (short)0x2a);
        m_sMapA.put("Phone4", (short)0x2b);
        m_sMapA.put("Phone5", (short)0x2c);
        m_sMapA.put("Phone6", (short)0x2d);
        m_sMapA.put("Phone7", (short)0x2e);
        m_sMapA.put("Phone8", (short)0x2f);
        m_sMapA.put("Phone9", (short)0x30);
        m_sMapA.put("Phone10", (short)0x31);
        m_sMapA.put("PhoneLabel1", (short)0x1e);
        m_sMapA.put("PhoneLabel2", (short)0x1f);
        m_sMapA.put("PhoneLabel3", (short)0x20);
        m_sMapA.put("PhoneLabel4", (short)0x21);
        m_sMapA.put("PhoneLabel5", (short)0x22);
        m_sMapA.put("PhoneLabel6", (short)0x23);
        m_sMapA.put("PhoneLabel7", (short)0x24);
        m_sMapA.put("PhoneLabel8", (short)0x25);
        m_sMapA.put("PhoneLabel9", (short)0x26);
        m_sMapA.put("PhoneLabel10", (short)0x27);
        m_sMapA.put("Url1", (short)0x5f);
        m_sMapA.put("Url2", (short)0x60);
        m_sMapA.put("Url3", (short)0x61);
        m_sMapA.put("IM1", (short)0x59);
        m_sMapA.put("IM2", (short)0x5a);
        m_sMapA.put("IM3", (short)0x5b);
        m_sMapA.put("IMLabel1", (short)0x56);
        m_sMapA.put("IMLabel2", (short)0x57);
        m_sMapA.put("IMLabel3", (short)0x58);
        // 0x87 is 135, the names of linked contacts. getContact also sends "LinkedPhones" and
        // "LinkedEmails" built from the same linking info, and updateContact reads all three.
        m_sMapA.put("LinkedContacts", (short)0x87);
        m_sMapA.put("Owner", (short)0xac);
        // 0x67 is 103, the contact picture. It is sent as the name of a .dat file copied into the
        // sync folder rather than as the column value.
        m_sMapA.put("Picture", (short)0x67);
        
        m_sMapD = new Hashtable<String, Short>();
        // Event codes singled out in getEvent or updateEvent: 21 category, 20 and 29 StartTime and
        // EndTime, 3 and 4 UTC start and end, 5 all day, 6 alarm minutes, 11 rule, 23 contacts, 28
        // parent, 31 original instance date, 35 time zone info, 37 busy status.
        m_sMapD.put("Category", (short)0x15);
        m_sMapD.put("Private", (short)0x18);
        m_sMapD.put("Subject", (short)0x01);
        m_sMapD.put("Location", (short)0x12);
        m_sMapD.put("Note", (short)0x11);
        m_sMapD.put("Contacts", (short)0x17);
        m_sMapD.put("StartTime", (short)0x14);
        m_sMapD.put("EndTime", (short)0x1d);
        m_sMapD.put("StartTimeUTC", (short)0x03);
        m_sMapD.put("EndTimeUTC", (short)0x04);
        m_sMapD.put("Allday", (short)0x05);
        m_sMapD.put("TimeZone", (short)0x0e);
        m_sMapD.put("TimeZoneInfo", (short)0x23);
        m_sMapD.put("AlarmMins", (short)0x06);
        m_sMapD.put("Completed", (short)0x24);
        m_sMapD.put("RRule", (short)0x0b);
        m_sMapD.put("ParentId", (short)0x1c);
        m_sMapD.put("Exdate", (short)0x0c);
        m_sMapD.put("BusyStatus", (short)0x25);
        m_sMapD.put("OriginalInstanceDate", (short)0x1f);
        m_sMapD.put("Owner", (short)0x39);
        
        m_sMapT = new Hashtable<String, Short>();
        // Task codes singled out: 9 category, 3 priority (sent with "MaxPriority"), 4 and 13
        // untimed dates, 8 alarm time in local time, 11 percent complete, 16 contacts, 21 rule.
        m_sMapT.put("Category", (short)0x09);
        m_sMapT.put("Private", (short)0x0e);
        m_sMapT.put("Subject", (short)0x01);
        m_sMapT.put("Location", (short)0x07);
        m_sMapT.put("Project", (short)0x14);
        m_sMapT.put("Note", (short)0x06);
        m_sMapT.put("Status", (short)0x0a);
        m_sMapT.put("PriorityString", (short)0x0c);
        m_sMapT.put("RRule", (short)0x15);
        m_sMapT.put("Contacts", (short)0x10);
        m_sMapT.put("StartDate", (short)0x0d);
        m_sMapT.put("DueDate", (short)0x04);
        m_sMapT.put("AlarmTime", (short)0x08);
        m_sMapT.put("Priority", (short)0x03);
        m_sMapT.put("PercentComplete", (short)0x0b);
        m_sMapT.put("Owner", (short)0x31);
        
        m_sMapM = new Hashtable<String, Short>();
        // Memo codes 4 (category) and 11 (contacts) are singled out; the rest are copied as
        // strings in both directions.
        m_sMapM.put("Category", (short)0x04);
        m_sMapM.put("Private", (short)0x05);
        m_sMapM.put("Subject", (short)0x01);
        m_sMapM.put("Note", (short)0x09);
        m_sMapM.put("Owner", (short)0x1e);
        m_sMapM.put("Contacts", (short)0x0b);
        m_sMapM.put("Location", (short)0x10);
        
        m_sMapH = new Hashtable<String, Short>();
        // History codes singled out: 3 category, 6 timestamp in local time, 13 contacts.
        m_sMapH.put("Category", (short)0x03);
        m_sMapH.put("Private", (short)0x08);
        m_sMapH.put("Subject", (short)0x09);
        m_sMapH.put("Note", (short)0x0a);
        m_sMapH.put("Type", (short)0x0b);
        m_sMapH.put("Result", (short)0x23);
        m_sMapH.put("TimeStamp", (short)0x06);
        m_sMapH.put("Duration", (short)0x07);
        m_sMapH.put("Contacts", (short)0x0d);
        m_sMapH.put("Owner", (short)0x24);
        
        m_sMapY = new Hashtable<String, Short>();
        // Category fields are copied as strings in both directions. updateCategory then works out
        // a color from the colorIndex and color entries.
        m_sMapY.put("Private", (short)0x11);
        m_sMapY.put("Name", (short)0x01);
        m_sMapY.put("Color", (short)0x02);
        m_sMapY.put("ColorIndex", (short)0x06);
        m_sMapY.put("Contacts", (short)0x0a);
        m_sMapY.put("Calendar", (short)0x0b);
        m_sMapY.put("Tasks", (short)0x0c);
        m_sMapY.put("Notes", (short)0x0d);
        m_sMapY.put("History", (short)0x10);
        
        m_sMapX = new Hashtable<String, Short>();
        // Expense codes singled out: 2 category, 8 date, 15 contacts, 10 payment method and 9
        // expense type sent by name, 6 amount formatted with the currency in column 11, 11
        // currency sent by symbol.
        m_sMapX.put("Category", (short)0x02);
        m_sMapX.put("Private", (short)0x05);
        m_sMapX.put("Vendor", (short)0x0d);
        m_sMapX.put("Location", (short)0x0c);
        m_sMapX.put("Note", (short)0x07);
        m_sMapX.put("ExpenseType", (short)0x09);
        m_sMapX.put("PaymentMethod", (short)0x0a);
        m_sMapX.put("Contacts", (short)0x0f);
        m_sMapX.put("DateTime", (short)0x08);
        m_sMapX.put("Owner", (short)0x1f);
        m_sMapX.put("Amount", (short)0x06);
        m_sMapX.put("Currency", (short)0x0b);
        
        m_sMapO = new Hashtable<String, Short>();
        // Deal codes singled out: 8 category; 4, 3 and 11 dates; 14 contacts; 45 total; 46 price;
        // 39 currency; 37 stage, sent as a stage name or as one of ClosedWon, ClosedLost and
        // Inactive.
        m_sMapO.put("Subject", (short)0x01);
        m_sMapO.put("Category", (short)0x08);
        m_sMapO.put("Private", (short)0x0c);
        m_sMapO.put("Probability", (short)0x0a);
        m_sMapO.put("Location", (short)0x06);
        m_sMapO.put("Note", (short)0x05);
        m_sMapO.put("Total", (short)0x2d);
        m_sMapO.put("Price", (short)0x2e);
        m_sMapO.put("Contacts", (short)0x0e);
        m_sMapO.put("Currency", (short)0x27);
        m_sMapO.put("Owner", (short)0x2a);
        m_sMapO.put("Source", (short)0x12);
        m_sMapO.put("User1", (short)0x28);
        m_sMapO.put("User2", (short)0x29);
        m_sMapO.put("Status", (short)0x09);
        m_sMapO.put("Stage", (short)0x25);
        m_sMapO.put("ActualCloseDate", (short)0x04);
        m_sMapO.put("EstCloseDate", (short)0x03);
        m_sMapO.put("OpenDate", (short)0x0b);
    }
    
    // Holding cursors for the current iteration of each type.
    private Cursor m_cursorRecordsA = null;
    /**
     * Record cursors for the device pass. A getNext* method opens one when called with bInitialize
     * true and moves it forward on later calls. A cursor stays null until its type is first read.
     */
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;
    private Cursor m_cursorRecordsM = null;
    private Cursor m_cursorRecordsH = null;
    private Cursor m_cursorRecordsY = null;
    private Cursor m_cursorRecordsX = null;
    private Cursor m_cursorRecordsO = null;

    // Holding cursors for the current iteration of deleted records for each type.
    private Cursor m_cursorDeletedA = null;
    /**
     * Cursors over deleted-record entries, opened and closed by getNextDelete. Each one is closed
     * and set back to null when it runs out.
     */
    private Cursor m_cursorDeletedD = null;
    private Cursor m_cursorDeletedT = null;
    private Cursor m_cursorDeletedM = null;
    private Cursor m_cursorDeletedH = null;
    private Cursor m_cursorDeletedY = null;
    private Cursor m_cursorDeletedX = null;
    private Cursor m_cursorDeletedO = null;
    
    /**
     * Autoids written or deleted from PC data during this sync, one map per type. getNext* and
     * getNextDelete skip any autoid found here. initialize() recreates them empty.
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidX = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidO = null;
    
    /**
     * Wireless id to local autoid, per type. Each map is null until getAutoIdFromPPPId or
     * getPPPIdFromAutoId builds it from the database, and addToIdMap and changeIdMap keep it
     * current after that.
     */
    private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidY = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidX = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidO = null;
    
    /**
     * Inverse of the maps above, autoid to wireless id. getPPPIdFromAutoId builds each one from
     * the forward map on first use.
     */
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseA = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseD = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseT = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseM = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseH = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseY = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseX = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseO = null;
    
    /**
     * Wireless ids generated during this sync for records that had none. isAdd looks here, so such
     * records go out under "Inserts" and every other record under "Updates". initialize()
     * recreates them empty.
     */
    private Hashtable<String, Boolean> m_mapAddsA = null;
    private Hashtable<String, Boolean> m_mapAddsD = null;
    private Hashtable<String, Boolean> m_mapAddsT = null;
    private Hashtable<String, Boolean> m_mapAddsM = null;
    private Hashtable<String, Boolean> m_mapAddsH = null;
    private Hashtable<String, Boolean> m_mapAddsY = null;
    private Hashtable<String, Boolean> m_mapAddsX = null;
    private Hashtable<String, Boolean> m_mapAddsO = null;

    // This is a map used to map category names to categorys in the database.
    private Hashtable<String,ClSqlDatabase.CategoryInfo> m_cCategories = null;
    
    /**
     * User field labels received from the PC; slot n holds user field n+1. updateUserLabels leaves
     * null or empty slots alone.
     */
    private String[] m_sUserLabels = new String[20];
    
    // Holding maps for processing expenses.
    private HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashExpenseCurrencies = null;
    /**
     * Expense lookups loaded from the database on first use and kept for the life of the instance.
     * The FromString maps are keyed by upper-cased symbol or name, so matching ignores case.
     */
    private HashMap<Long, ClSqlDatabase.ExpenseTypeInfo> m_hashExpenseTypes = null;
    private HashMap<Long, ClSqlDatabase.ExpenseMethodInfo> m_hashExpensePaymentMethods = null;
    private HashMap<String, ClSqlDatabase.ExpenseCurrencyInfo> m_hashExpenseCurrenciesFromString = null;
    private HashMap<String, ClSqlDatabase.ExpenseTypeInfo> m_hashExpenseTypesFromString = null;
    private HashMap<String, ClSqlDatabase.ExpenseMethodInfo> m_hashExpensePaymentMethodsFromString = null;
    
    // Holding list for processing opportunities.
    private ArrayList<Deals.DealStageInfo> m_listStages = null;
    
    /**
     * Index of the next PC packet to read, per type. getData with bReread true starts again at 1,
     * and after each read it stores one past the index it used.
     */
    private int m_iReadIndexA = 0;
    private int m_iReadIndexD = 0;
    private int m_iReadIndexT = 0;
    private int m_iReadIndexM = 0;
    private int m_iReadIndexH = 0;
    private int m_iReadIndexY = 0;
    private int m_iReadIndexX = 0;
    private int m_iReadIndexO = 0;
    /**
     * Next file index for a copied contact picture. 0 means not used yet and is bumped to 1 on
     * first use, so picture files are numbered from 1 upward within one instance.
     */
    private int m_iPictureFileIndexA = 0;
    /**
     * Next file index per type for attachment files copied into the sync folder; as with pictures,
     * 0 is treated as 1.
     */
    private int m_iAttachmentFileIndexA = 0;
    private int m_iAttachmentFileIndexD = 0;
    private int m_iAttachmentFileIndexT = 0;
    private int m_iAttachmentFileIndexM = 0;
    private int m_iAttachmentFileIndexH = 0;
    private int m_iAttachmentFileIndexX = 0;
    private int m_iAttachmentFileIndexO = 0;
    
    /**
     * Whether new records from the PC are first matched against existing local ones. loadSettings
     * replaces it with the preference, and it applies only when a record has no known autoid.
     */
    private boolean m_bDedupeRecords = true;
    /**
     * Link requests queued by updateContact once a contact has an autoid. processChangesFromPC
     * hands the whole list to PPPSync.updateContactLinks after every type has been applied.
     */
    public ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();
    
    /**
     * When false, addOrUpdateCategories returns at once, so category names from the PC are stored
     * on records without creating or recoloring category rows.
     */
    private boolean m_bCreateCategoriesFromSync = true;
    /**
     * Color and color index of the no-category row, read in initialize(). addOrUpdateCategories
     * substitutes them for the index -2 and the color fffffffe in incoming color lists.
     */
    private int m_iNoCategoryColor = -1;
    private int m_iNoCategoryColorIndex = -1;
    /**
     * Messaging token written to the complete file as "FCMID". It stays null when no token was
     * stored before the sync began.
     */
    private String m_csFCMID = null;
    
    /**
     * Stages eligible for progress reporting, rebuilt by initializeSyncStageProgress for each
     * sync.
     */
    private ArrayList<SyncStage> m_listSyncStageProgress = new ArrayList<SyncStage>();
    /**
     * Last percent reported. It is only used to log when a new report is lower.
     */
    private int m_iLastPercent = 0;

	/**
	 * Keeps the context for storage paths, preferences and broadcasts. Nothing else is set up
	 * until sync() runs.
	 */
	public USBPacketSync(Context cContext)
	{	m_cContext = cContext;
	}
	
	/** Returns the path to store our PC sync data in */
	public String getSyncDataPath(Context cContext)
	{	return getSyncDataPath(cContext, m_lSyncStart);
	}
	
	/** Returns the path to store our PC sync data in */
	public static String getSyncDataPath(Context cContext, long lSyncStart)
	{	if (lSyncStart == 0)
			return App.getStorageLocationDb(cContext) + "USBPacketSync";
		else
			return App.getStorageLocationDb(cContext) + "USBPacketSync-" + lSyncStart;
	}
	
	/** Clear out the PC sync data folder, we should be overwriting anything that we need anyways */
	public void clearSyncDataFolder(Context cContext) 
	{	// Clear all past sync folders
		// Clears the current start's folder first, then every folder in the database storage
		// directory whose name begins with "USBPacketSync", so folders of older runs are removed
		// as well.
		clearSyncDataFolder(cContext, m_lSyncStart);
		
		File fileHome = new File(App.getStorageLocationDb(cContext));
		File[] listFilesDb = fileHome.listFiles();
		if (listFilesDb != null)
		{	for (File fileTemp: listFilesDb)
			{	String csName = fileTemp.getName();
				// The try is inside the loop, so a bad folder name is logged and the scan goes on
				// with the next entry.
				try
				{	if (fileTemp.isDirectory() && csName.startsWith("USBPacketSync"))
					{	int iDash = csName.lastIndexOf("-");
						// The part after the last '-' is that run's start time:
						// "USBPacketSync-12345" clears the folder for 12345. A bare
						// "USBPacketSync" has no dash and maps to 0, the folder used when no start
						// time is set. A non-numeric suffix throws NumberFormatException, which is
						// only logged.
						if (iDash >= 0)
						{	String csSyncStart = csName.substring(iDash + 1);
							long lSyncStart = Long.parseLong(csSyncStart);
							clearSyncDataFolder(cContext, lSyncStart);
						}
						else
							clearSyncDataFolder(cContext, 0);
					}
				}
				catch (Exception e)
				{	Log.e("USBPacketSync", "clearSyncDataFolder() " + csName, e);
				}
			}
		}
	}

	/** Clear out the PC sync data folder, we should be overwriting anything that we need anyways */
	public static void clearSyncDataFolder(Context cContext, long lSyncStart) 
	{	try
		{	Log.d("USBPacketSync", "clearSyncDataFolder(" + lSyncStart + ")");
			// Only files directly inside the folder are removed; nested folders are not walked.
			String csSyncDataPath = getSyncDataPath(cContext, lSyncStart);
			File fileFolder = new File(csSyncDataPath);
			File[] listFiles = fileFolder.listFiles();
			if (listFiles != null)
			{	for (File fileTemp: listFiles)
				{	fileTemp.delete();
		    		// Each deleted path is passed to the media scanner, so the file also
		    		// disappears from the storage view the PC sees.
		    		MediaScan.scanFile(cContext, fileTemp.getPath());
				}
			}
    		// The folder scan broadcast is sent even when the folder had no files or does not
    		// exist.
    		cContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileFolder)));
    		
			if (fileFolder.exists())
			{	Log.d("USBPacketSync", "Deleting folder: " + fileFolder.getPath());
				// File.delete only removes an empty directory, so the logged result is false if
				// anything was left inside.
				Log.d("USBPacketSync", "Delete result: " + fileFolder.delete());
			}
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "clearSyncDataFolder()", e);
		}
	}

	/**
	 * Uses m_lSyncStart, so it must be called after the start time is final. initialize() calls it
	 * after sync() has decided whether to resume.
	 */
	public void verifySyncDataFolder(Context cContext) 
	{	verifySyncDataFolder(cContext, m_lSyncStart);
	}
	
	/** Make sure that we have a folder to store our PC sync data files */
	public static void verifySyncDataFolder(Context cContext, long lSyncStart) 
	{	try
		{	String csPath = getSyncDataPath(cContext, lSyncStart);	
			File fileFolder = new File(csPath);
			// mkdir creates only the last path element, so the database storage directory must
			// already exist. Whether it worked shows only in the log line that follows.
			if (!fileFolder.exists())
				fileFolder.mkdir();
			Log.d("USBPacketSync", "verifySyncDataFolder(" + csPath + ") " + (fileFolder.exists() ? "exists" : "does not exist"));
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "verifySyncDataFolder()", e);
		}
	}
	
	/** Returns the current context */
	private Context getContext()
	{	return m_cContext;
	}
	
	/** This is used handle synchronization to and from the Handheld.  
	 * @return 1 if successful, 2 if cancelled, 3 if an error occurred, otherwise the result of processing the changes
	 * */
	public int sync() 
	{	boolean bLockAcquired = false;
		// iRet stays 0 only on the early exit below; every other path sets it.
		int iRet = 0;
		// The shared counters are reset before the lock is tried, so a call that finds another
		// sync running also zeroes them.
		m_iContactChangesFromPC = 0;
		m_iCalendarChangesFromPC = 0;
		m_iTaskChangesFromPC = 0;
		boolean bResumeLastSync = false;

		m_bCancel = false;
		// Taken before loadSettings and initialize, because both the folder path and the
		// modifiedHH stamp on incoming records come from it. It is replaced below when a previous
		// run is resumed.
		m_lSyncStart = System.currentTimeMillis();
		
		// Without a database nothing can be read or written, so the call returns 0 without
		// locking, reporting progress or calling onComplete.
		if (App.DB == null)
		{	Log.e("USBPacketSync", "sync() failed, invalid db");
			return 0;
		}
		
		// Synchronize so that if multiple threads try at the same time we don't have a problem
		if (m_syncLock.tryLock())
		{	bLockAcquired = true;
			try
			{	int iSuccess = 0;

				// With 0 of 0 the stage contributes only its start. For Start that is 0 percent,
				// because only None, with weight 0, comes before it.
				updateDisplay(SyncStage.Start, 0, 0);
				Log.d("USBPacketSync", "SYNC START (" + (new Date(System.currentTimeMillis())).toString() + ")");
				Log.logToFile("log_syncs.txt", "USBPacketSync.sync() START");
				
				// Load preferences
				loadSettings();
				
				// Resume when the folder of the saved start time has the status file, no complete
				// file and at least one PC packet, which means the PC answered a previous run that
				// ended before the answer was applied. The saved start is adopted so all file
				// names point at that folder. Otherwise every old sync folder is cleared.
				if (hasPCSyncPacketsLastSync(getContext()))
				{	Log.d("USBPacketSync", "Resuming prior sync due to lingering PC files");
					m_lSyncStart = getLastSyncStartTime();
					bResumeLastSync = true;
				}
				else
					clearSyncDataFolder(getContext());
				// initialize() needs the final start time, because it creates the folder for that
				// time and builds the per-run maps, sync id and category cache.
				initialize();
				
			    // Grab all pending changes from this device
				if (!bResumeLastSync)
				{	syncFromAndroidDb();
					// Only a fresh sync pulls native Android data and writes device packets. A
					// resumed sync counts as successful here and goes straight to reading, since
					// its packets were already exchanged.
					iSuccess = processChangesFromDevice();
				}
				else
					iSuccess = 1;

				// Now that we have created all our changes we need to wait for the PC to process them
				if (iSuccess == 1)
				{	if (!bResumeLastSync)
					{	App.setPrefLong("usbpacketLastSyncStart", m_lSyncStart);	// Save this right away
						// The start time is stored and committed before the complete file is
						// written. If the app stops while waiting, the next sync can then find
						// this folder through getLastSyncStartTime and resume it.
						App.DB.checkCommitPrefs(true);
						// Written after every device packet, so it appears only once all packets
						// are on disk. The two media scans that follow make the folder and
						// recently changed attachment files visible to the PC.
						createSyncCompleteFile();
						Utility.grantReadWritePermissions(getSyncDataPath(getContext()));
						MediaScan.scanFolder(getContext(), getSyncDataPath(getContext()), true);	// Make sure the media scanner gets it so it shows up on the PC
						MediaScan.scanFolder(getContext(), App.getStorageLocationAttachments(getContext()), true, MediaScan.getTimeOneDayAgo());	// Scan any sync files modified in the last day
						
						// Blocks this thread, checking every 5 seconds, until the complete file is
						// gone or cancel() is called. There is no time limit.
						waitForSyncComplete();	// Wait until the PC sync files are processed
					}
					
				    // If the PC has changed something then we will need to read in those changes from the PC 
			    	readStatusPacket();
			    	// Runs for both fresh and resumed syncs, after the status packet has updated
			    	// the registration and version preferences. It returns 2 only when it sees a
			    	// cancel at one of its checks, and 1 otherwise, including after a caught
			    	// exception.
			    	iSuccess = processChangesFromPC();
				}
				else
				{	Log.d("USBPacketSync", "Skipping changes on HH, last result was unsuccessful");
				}
				
				// This details the clean up that is needed at the end of the synchronization 
			    if (iSuccess == 1 && !m_bCancel)
			    {	String csLastSyncKeys = "";
				    //Store the last sync type used and the sync time
			    	for (int iIndex = 0; iIndex < 8; iIndex++)
			    	{	if (m_iSync[iIndex] != 0)
			    		{	m_lastSyncTime[iIndex] = m_lSyncStart;
			    			// Builds a string of the enabled letters, such as "ADT", for the log
			    			// line only. Each slot whose direction is not 0 gets the start time,
			    			// and a disabled slot is reset to 0, so the next sync of that type
			    			// sends everything.
			    			csLastSyncKeys += (char)m_iTypes[iIndex];
			    		}
			    		else
			    			m_lastSyncTime[iIndex] = 0;
			    	}
			    	Log.d("USBPacketSync", "Sync successful, saving last modified times (" + ClxSimpleDateFormat.formatCL(getContext(), m_lSyncStart) + " " + csLastSyncKeys + ")");

		    		// The folder is cleared only after success. After a failure or cancel the
		    		// files stay, so hasPCSyncPacketsLastSync can consider resuming them next
		    		// time.
		    		clearSyncDataFolder(getContext());
			    }
			    iRet = iSuccess;
			}
			catch (Exception e)
			{	Log.e("USBPacketSync", "sync()", e);
				// Any exception in the sync body maps to 3; the finally below still releases the
				// lock.
				iRet = 3;
			}
			finally
			{	// Always release the lock
				m_syncLock.unlock();
			}
		}
		else
		{	Log.d("USBPacketSync", "sync() failed to acquire lock, another sync is in progress");
			// Returns 1 without touching the database. Because bLockAcquired stays false, none of
			// the end-of-sync steps run for this call.
			iRet = 1;
		}
			
		// Runs outside the lock, only for the call that held it.
		if (bLockAcquired)
		{	// Set our contact changed list for auto PC->Android sync
			// Runs even after a failure or cancel, so hasHistory is refreshed for every contact
			// touched by the records applied so far.
			updateChangedLinkedContactIds();
			// A cancel overrides whatever result the body produced, including 3.
			if (m_bCancel)
				iRet = 2;
			Log.d("USBPacketSync", "SYNC END (" + (new Date(System.currentTimeMillis())).toString() + ")");

			try
			{	// After our sync we need to fix tasks and task alarms so that we don't show old and unused alarms
		    	// The alarm cleanup and the reread rebuild run only after full success.
		    	if (iRet == 1)
		    	{	if (App.DB != null)
		    			App.DB.fixOldTaskAlarms();
		    		
		    		if (m_bRereadHH)
		    		{	Log.d("USBPacketSync", "Rebuilding internal events due to reread");
		    			if (App.DB != null)
		    				App.DB.rebuildInternalEvents(getContext(), false);
		    		}
		    		// Cleared here so saveSettings stores false and the next sync is a normal
		    		// incremental one.
		    		m_bRereadHH = false;
		    	}
		    	// Save any settings that we may have changed this sync
		    	saveSettings();
	
		    	// Now that the sync is complete let's set contacts and calendar so that Android will sync them
		    	Log.d("USBPacketSync", "Setting contact/calendar flags for autosync");
	    		// Native sync flags are raised only when nothing was canceled and either side
	    		// changed, and the Android autosync is scheduled 30*1000 ms, that is 30 seconds,
	    		// later.
	    		if (!m_bCancel && (m_bDeviceChanged || m_bPCChanged))
		    	{	if (m_bSyncToAndroidContact)
		    			AndroidSyncService.setFlagContactsToAndroid(true);
		    		if (m_bSyncToAndroidCalendar)
		    			AndroidSyncService.setFlagCalendarToAndroid(true);
		    		DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30*1000, "USBPacketSync.sync() end of sync");
		    	}

	    		Log.d("USBPacketSync", "clearContactNextAction()");
				// Cleared on every run that held the lock, whatever its result.
				if (App.DB != null)
				{	App.DB.clearContactNextAction();	// Clear existing Contact's Next Action
					App.DB.clearLastBuildInternal();
				}
	
				Log.d("USBPacketSync", "onComplete()");
				// Called whatever the result, but not for a call that could not take the lock or
				// found no database.
				onComplete();
			    Log.d("USBPacketSync", "sync() returning " + iRet);
			    Log.logToFile("log_syncs.txt", "USBPacketSync.sync() END");
			}
			catch (Exception e)
			{	Log.e("USBPacketSync", "sync() post sync", e);
			    // An exception in the end-of-sync block is logged, and the result computed before
			    // it is still returned.
			    Log.d("USBPacketSync", "sync() returning " + iRet);
			}
		}
			
		return iRet;
	}
	
	/**
	 * Can be called from another thread while sync() runs. It sets the flag the loops test and
	 * forwards the cancel to whichever native helpers exist.
	 */
	public void cancel()
	{	try
		{	Log.d("USBPacketSync", "cancel()");
			m_bCancel = true;
			if (m_cContactsSync != null)
				m_cContactsSync.cancel();
			if (m_cCalendarSync != null)
				m_cCalendarSync.cancel();
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "cancel()", e);
		}
	}

	/** Returns a time stamp indicating the time started
	 * @return a time stamp indicating the time started
	 * */
	public long getSyncStart()
	{	return m_lSyncStart; 
	}
	
	/** Update the callback with the current stage and percent */
	private void updateDisplay(SyncStage syncStage, int iPercent)
	{	if (iPercent < m_iLastPercent)
			Log.d("USBPacketSync", "updateDisplay(" + syncStage + ", " + iPercent + ") lower percent than before (" + m_iLastPercent + ")");
		
		// The new value is stored even when it is lower, so the warning compares only against the
		// previous report.
		m_iLastPercent = iPercent;
		// With a null callback, progress is computed but not shown.
		if (m_cSyncCallback != null)
			m_cSyncCallback.onStage(syncStage, iPercent);
	}
	
	/** Update the callback with the current stage and percent */
	private void updateDisplay(SyncStage syncStage, int iCurrent, int iTotal)
	{	int iPercent = calculatePercent(syncStage, iCurrent, iTotal);
		// Converts a step count within a stage into a whole-sync percent before reporting it.
		updateDisplay(syncStage, iPercent);
	}
	
	/** Return a total percent for the given sync callback
	 * @param syncStage The stage of sync
	 * @param iCurrent The current step within this stage (i.e. contact 1 of 1000)
	 * @param iTotal The total steps in this stage (i.e. contact 1000 of 1000)
	 * @return A percentage of total completion 
	 *  */
	private int calculatePercent(SyncStage syncStage, int iCurrent, int iTotal)
	{	if (syncStage == SyncStage.None)
			return 0;
		
		// Negative counts are treated as 0, and a current count above the total is capped at the
		// total, so the stage part never goes past the stage's own share.
		if (iCurrent < 0)
			iCurrent = 0;
		if (iTotal < 0)
			iTotal = 0;
		if (iCurrent > iTotal)
			iCurrent = iTotal;

		// Summed over all stages the weights come to 245: None 0; Start, Cleanup and End 5 each;
		// the four native stages 20 each; the 15 remaining stages 10 each.
		int iTotalWeight = 0;
		int iPercent = 0;
		int iStartPercent = 0;
		int iEndPercent = 0;

		try
		{	for (SyncStage syncSync : SyncStage.values())
			{	if (syncSync == syncStage)
			    {	iStartPercent = iTotalWeight;
			    	// Takes the running total before this stage as its start and adds the stage's
			    	// own weight for its end. The loop keeps going to finish the full total.
			    	iEndPercent = iStartPercent + getSyncStageWeight(syncSync);
				}
			    iTotalWeight += getSyncStageWeight(syncSync);
		    }
	
			// Determine our percent of this stage
			int iStageWeight = iEndPercent - iStartPercent;
			// The start is scaled to a percent of the total. ReadContacts starts after 0+5+20+20 =
			// 45 units, and 45*100/245 gives 18 with integer division.
			iStartPercent = iStartPercent * 100 / iTotalWeight;
			// With iTotal 0, as in updateDisplay(stage, 0, 0), the stage part stays 0 and only the
			// start is reported.
			if (iTotal > 0)
				iPercent = iCurrent * 100 / iTotal;
			// The stage's own weight is applied unscaled: 50 of 100 contacts in ReadContacts adds
			// 10*50/100 = 5, for 18+5 = 23 in all. End starts at 240*100/245 = 97.
			iEndPercent = iStageWeight * iPercent / 100;
	
			// Add our start to our end
			iPercent = iStartPercent + iEndPercent;
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "calculatePercent()", e);
		}
		// Returns 0 for None, and whatever was computed so far if an exception occurs.
		return iPercent;
	}
	
	/** Return a relative weight for each sync stage
	 * @param syncStage The stage of sync
	 * @return An int representing the given stage's weight
	 *  */
	private int getSyncStageWeight(SyncStage syncStage)
	{	switch (syncStage)
		{
			// These weights must add up to more than 0, since calculatePercent divides by the
			// total. None is 0, so it adds nothing.
			case None:
				return 0;
			case Start:
				return 5;
			case ReadNativeContacts:
			case ReadNativeEvents:
			case WriteNativeContacts:
			case WriteNativeEvents:
				// Each native Android stage weighs twice as much as a local read or write stage.
				return 20;
			case Cleanup:
			case End:
				return 5;
			default:
				// Every local read or write stage and WaitPC take this weight.
				return 10;
		}
	}
	
	/** Initialize the list of sync stages to report progress for.
	*/
	private void initializeSyncStageProgress()
	{	if (m_listSyncStageProgress == null)
			m_listSyncStageProgress = new ArrayList<SyncStage>();
		// The list is reused between syncs and cleared first, so stages from a previous run do not
		// remain.
		m_listSyncStageProgress.clear();
			
	    // Adds every stage except None. The native read stages are added only when the matching
	    // native sync is on; the native write stages are always added.
	    for (SyncStage syncStage : SyncStage.values()) 
	    {	if (syncStage != SyncStage.ReadNativeContacts || m_bSyncToAndroidContact)
    		{	if (syncStage != SyncStage.ReadNativeEvents || m_bSyncToAndroidCalendar)
    			{	if (syncStage != SyncStage.None)
    					m_listSyncStageProgress.add(syncStage);
    			}
    		}
	    }
	}

	/**
	 * Must run after loadSettings, whose flags it reads, and after the start time is final. It
	 * builds the native helpers, resets the per-sync maps, loads categories and the no-category
	 * color, and looks up the messaging token.
	 */
	private void initialize()
	{	if (m_bSyncToAndroidContact)
	    {	Log.d("USBPacketSync", "initialize() Initializing native contact sync object");
	    	// The contact adapter scales the helper's count into 0-50 of a native stage. For 30 of
	    	// 60 contacts, 50*30/60 = 25, reported as 25 of 100 in WriteNativeContacts. That stage
	    	// starts at 195 of 245 units (79 percent), so the report is 79 + 20*25/100 = 84.
	    	m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
	    	m_cSyncCallbackA = new ContactsSync.SyncCallback()
	    	{	@Override
				public void updateStatus(int iType, int iCurrent, int iTotal) 
				{	// Contacts use the 0-50 range
	    			if (iTotal > 0)
	    				iCurrent = 50*iCurrent/iTotal;
	    			else
	    				iCurrent = 0;
					// Direction codes other than the two tested produce no progress report.
					if (iType == ContactsSync.SyncCallback.STAGE_PC_TO_HH)
						updateDisplay(SyncStage.WriteNativeContacts, calculatePercent(SyncStage.WriteNativeContacts, iCurrent, 100));
					else if (iType == ContactsSync.SyncCallback.STAGE_HH_TO_PC)
						updateDisplay(SyncStage.ReadNativeContacts, calculatePercent(SyncStage.ReadNativeContacts, iCurrent, 100));
				}

	    		@Override
				public void setConduit(int iConduit)
				{
				}
	    	};
	        m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
	    }
	    
		if (m_bSyncToAndroidCalendar)
	    {	Log.d("USBPacketSync", "initialize() Initializing native calendar sync object");
	    	m_cCalendarSync = new CalendarSync(m_cContext, null);
	    	// The calendar adapter maps into 50-100: 30 of 60 events gives 25, plus 50, so 75 of
	    	// 100 within the native event stage.
	    	m_cSyncCallbackD = new ContactsSync.SyncCallback()
	    	{	@Override
				public void updateStatus(int iType, int iCurrent, int iTotal) 
				{	if (iTotal > 0)
	    				iCurrent = 50*iCurrent/iTotal;
	    			else
	    				iCurrent = 0;
	    			iCurrent += 50;	// We are on 50-100 range now
					if (iType == ContactsSync.SyncCallback.STAGE_PC_TO_HH_CALENDAR)
						updateDisplay(SyncStage.WriteNativeEvents, calculatePercent(SyncStage.WriteNativeEvents, iCurrent, 100));
					else if (iType == ContactsSync.SyncCallback.STAGE_HH_TO_PC_CALENDAR)
						updateDisplay(SyncStage.ReadNativeEvents, calculatePercent(SyncStage.ReadNativeEvents, iCurrent, 100));
				}

	    		@Override
				public void setConduit(int iConduit)
				{	// We don't need to use the conduit for USBPacket Sync
				}
	    	};
	    	m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
	    }
		
		initializeSyncStageProgress();

		// Emptied at the start, so the hasHistory update at the end covers only this run's
		// records.
		m_hashChangedLinkedContactIds.clear();
		
		verifySyncDataFolder(getContext());
		
		// Per-sync state: the type being processed, the synced-autoid maps and the add maps all
		// start empty on every run.
		m_iCurrentType = 0;
		m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidY = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidX = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidO = new Hashtable<Long, Boolean>();
		m_mapAddsA = new Hashtable<String, Boolean>();
		m_mapAddsD = new Hashtable<String, Boolean>();
		m_mapAddsT = new Hashtable<String, Boolean>();
		m_mapAddsM = new Hashtable<String, Boolean>();
		m_mapAddsH = new Hashtable<String, Boolean>();
		m_mapAddsY = new Hashtable<String, Boolean>();
		m_mapAddsX = new Hashtable<String, Boolean>();
		m_mapAddsO = new Hashtable<String, Boolean>();
		
		// Setup a sync ID
		m_sSyncID = UUID.randomUUID().toString();
		
		// Load our categories
		m_cCategories = App.DB.getCategoryListMap(0, true);

		// Both change flags start false; the device and PC passes raise them.
		m_bPCChanged = false;
		m_bDeviceChanged = false;
		
		// Forces useOneCategoryForAllConduits to read the preference again this run.
		m_iUseOneCategoryForAllConduits = 0;
		
		Cursor cursor = App.DB.getNoCategoryCursor();
		// If the no-category cursor is null or has no row, the previous values, -1 at first, stay
		// in place.
		if (cursor != null)
		{	if (cursor.moveToFirst())
			{	// Column 2 holds the color, column 6 its index
				m_iNoCategoryColor = Categories.ColorToAndroid(cursor.getString(2));
				m_iNoCategoryColorIndex = cursor.getInt(6);
			}
			// Closed here because only the two values are kept.
			cursor.close();
		}
		
		// Tries to turn FCM on unless it is on already or was turned off by hand, and records
		// success in the "useFCM" preference.
		if (!App.isFCMEnabled(getContext()) && !App.getPrefBool("manualDisabledFCM"))
		{	if (FirebaseMessageService.enableFCM(getContext(), true))
				App.setPrefBool(getContext(), "useFCM", true);
		}
		String csFCMID = App.getPrefStr("fcmId");
		// A stored token is used right away. Otherwise a token request is started with a callback
		// that does nothing, so m_csFCMID stays null for this run and the complete file carries no
		// "FCMID".
		if (csFCMID != null && csFCMID.length() > 0)
			m_csFCMID = csFCMID;
		else
		{	FirebaseMessageService.getToken(getContext(), new FirebaseMessageService.TokenResultCallback()
			{	@Override
				public void onTokenResult(String token) 
				{
				}
			});
		}
	}
    
    private void loadSettings() {
        Log.d("USBPacketSync", "loadSettings()");

        // Select and Update to the Android database
        long nSyncAndroidContacts = App.DB.getPrefLong("syncAndroidContactsToPC", 1);
        // Native contacts default to on (1) and native calendar to off (0) when the preference has
        // never been set.
        m_bSyncToAndroidContact = (nSyncAndroidContacts != 0);
        long nSyncAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0);
        m_bSyncToAndroidCalendar = (nSyncAndroidCalendar != 0);

        // Sync direction of each type
        long usbpacketSyncA = App.getPrefLong("usbpacketSyncA");
        // Direction values are copied into m_iSync by letter below; the cast to int keeps only the
        // low 32 bits of the stored long.
        long usbpacketSyncD = App.getPrefLong("usbpacketSyncD");
        long usbpacketSyncT = App.getPrefLong("usbpacketSyncT");
        long usbpacketSyncM = App.getPrefLong("usbpacketSyncM");
        long usbpacketSyncH = App.getPrefLong("usbpacketSyncH");
        long usbpacketSyncX = App.getPrefLong("usbpacketSyncX");
        long usbpacketSyncO = App.getPrefLong("usbpacketSyncO");

        // Last sync time of each type
        long usbpacketLastSyncA = App.getPrefLong("usbpacketLastSyncA");
        // Last-sync times per letter. The category slot of m_lastSyncTime is not loaded here.
        long usbpacketLastSyncD = App.getPrefLong("usbpacketLastSyncD");
        long usbpacketLastSyncT = App.getPrefLong("usbpacketLastSyncT");
        long usbpacketLastSyncM = App.getPrefLong("usbpacketLastSyncM");
        long usbpacketLastSyncH = App.getPrefLong("usbpacketLastSyncH");
        long usbpacketLastSyncX = App.getPrefLong("usbpacketLastSyncX");
        long usbpacketLastSyncO = App.getPrefLong("usbpacketLastSyncO");
        // Looping over m_iTypes and switching on the letter keeps each preference paired with the
        // right slot, whatever order the letters are listed in.
        for (int i = 0; i < 8; i++)
        {
            switch(m_iTypes[i])
            {
            case 'A':
                m_iSync[i] = (int)usbpacketSyncA; 
                m_lastSyncTime[i] = usbpacketLastSyncA;
                break;
            case 'D':
                m_iSync[i] = (int)usbpacketSyncD; 
                m_lastSyncTime[i] = usbpacketLastSyncD;
                break;
            case 'T':
                m_iSync[i] = (int)usbpacketSyncT; 
                m_lastSyncTime[i] = usbpacketLastSyncT;
                break;
            case 'M':
                m_iSync[i] = (int)usbpacketSyncM; 
                m_lastSyncTime[i] = usbpacketLastSyncM;
                break;
            case 'H':
                m_iSync[i] = (int)usbpacketSyncH; 
                m_lastSyncTime[i] = usbpacketLastSyncH;
                break;
            case 'X':
                m_iSync[i] = (int)usbpacketSyncX; 
                m_lastSyncTime[i] = usbpacketLastSyncX;
                break;
            case 'O':
                m_iSync[i] = (int)usbpacketSyncO; 
                m_lastSyncTime[i] = usbpacketLastSyncO;
                break;
            case 'Y':
                // With 0 here, both the device pass (1 or 3) and the PC pass (1 or 2) skip
                // categories.
                m_iSync[i] = 0; // Categories are never sent from the device
                break;
            }
        }
        
        // The reread flag survives between syncs through this preference until a successful run
        // clears it.
        m_bRereadHH = App.getPrefBool("cloudRereadHH");
        m_bDedupeRecords = App.getPrefBool("dedupeRecords");
        m_bCreateCategoriesFromSync = App.getPrefBool("categoryCreateCategoriesFromSync");
        // Attachment sync stays off unless this preference is set.
        m_bSyncAttachments = App.getPrefBool("syncAttachmentsUSBPacket");
        
        Log.d("USBPacketSync", "CreateCategoriesFromSync: " + m_bCreateCategoriesFromSync);
    }
    
    /**
     * Saves the settings 
     */
    private void saveSettings() {
        Log.d("USBPacketSync", "saveSettings()");
                
        if(App.DB != null) {
            // Latest of the saved times, used only in the log below.
            long lLatestLastSyncTime = 0; 
            
            // The reread flag is written through App.DB inside this transaction; the per-type
            // times go through App.setPrefLong.
            App.DB.beginTransaction("saveSettings()");
                       
            for (int i = 0; i < 8; i++)
            {
                if(m_lastSyncTime[i] > lLatestLastSyncTime)
                    lLatestLastSyncTime = m_lastSyncTime[i];
                
                // Writes one preference per letter. 'Y' has no case, so the category slot is not
                // saved.
                switch(m_iTypes[i])
                {
                case 'A':    App.setPrefLong("usbpacketLastSyncA", m_lastSyncTime[i]); break;
                case 'D':    App.setPrefLong("usbpacketLastSyncD", m_lastSyncTime[i]); break;
                case 'T':    App.setPrefLong("usbpacketLastSyncT", m_lastSyncTime[i]); break;
                case 'M':    App.setPrefLong("usbpacketLastSyncM", m_lastSyncTime[i]); break;
                case 'H':    App.setPrefLong("usbpacketLastSyncH", m_lastSyncTime[i]); break;
                case 'X':    App.setPrefLong("usbpacketLastSyncX", m_lastSyncTime[i]); break;
                case 'O':    App.setPrefLong("usbpacketLastSyncO", m_lastSyncTime[i]); break;
                }
            }

            App.DB.setPrefBool("cloudRereadHH", m_bRereadHH);
            
            Log.d("USBPacketSync", "saveSettings() Latest Last Sync Time: " + lLatestLastSyncTime);
            App.DB.endTransaction();
            
            // Forces the preference changes to be committed here.
            App.DB.checkCommitPrefs(true); // Save the preferences right now
        }
    }
    
    
    private void onComplete() {
        Log.d("USBPacketSync", "onComplete()");
        
        // Null-checked because a caller may run sync() without a listener.
        if(m_cSyncCallback != null)
            m_cSyncCallback.onComplete();
    }
    
    /**
     * Loads the records from the Android system database if enabled through preferences
     */
    private void syncFromAndroidDb() {
        Log.d("USBPacketSync", "syncFromAndroidDb() START");
        
        // If AndroidSyncService is already syncing, both native passes are skipped for this run.
        if(!AndroidSyncService.isInstanceSyncing()) {
            // Needs both the preference flag and the helper; initialize() creates the helper only
            // when it saw the flag on.
            if(m_bSyncToAndroidContact && m_cContactsSync != null) {               
                Log.d("USBPacketSync", "syncFromAndroidDb() syncing contacts");
                // Without both contact permissions the pass is skipped and only logged, and the
                // sync continues with local data.
                if(App.hasPermission(getContext(), new String[] {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}))
                    m_cContactsSync.sync(-1); // -1 means check on all contacts
                else
                    Log.d("USBPacketSync", "Unable to sync contacts, permission not allowed");
            }
            
            // Handle Calendar if enabled
            if(m_bSyncToAndroidCalendar && m_cCalendarSync != null) {
                Log.d("USBPacketSync", "syncFromAndroidDb() syncing calendar");
                // Same rule for the calendar: both calendar permissions are needed, or the pass is
                // only logged.
                if(App.hasPermission(getContext(), new String[] {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}))
                    m_cCalendarSync.sync(-1); // -1 means check on all events
                else
                    Log.d("USBPacketSync", "Unable to sync calendar, permission not allowed");
            }
        }
        else
            Log.d("USBPacketSync", "syncFromAndroidDb() skipping sync, since already running");
        
        Log.d("USBPacketSync", "syncFromAndroidDb() END");
    }
    
    /**
     * Adds the contact id's of a ";" separated list
     * @param szList String to parse to get the contact id's from
     */
    protected void addChangedLinkedContactIds(String szList) {
        // Splits a ';' list such as "12;40" into ids. Each id becomes a key with the value true,
        // so an id listed twice is stored once.
        String[] szContactIds = CL_Tables.listToArray(szList, ";"); 
        if(szContactIds != null)
        {
            for(int i = 0, iCount = szContactIds.length; i < iCount; i++)
            {
                // Long.parseLong throws NumberFormatException for a non-numeric entry, and the
                // exception reaches the caller.
                m_hashChangedLinkedContactIds.put(Long.parseLong(szContactIds[i]), true);
            }
        }
    }
    
    /**
     * Updates the hasHistory flag of every changed contact
     */
    protected void updateChangedLinkedContactIds() {
        Log.d("USBPacketSync", "updateChangedLinkedContactIds() START");
        
        try
        {
            // With an empty set nothing is done and no transaction is opened.
            if(m_hashChangedLinkedContactIds.size() == 0)
            {
                Log.d("USBPacketSync", "updateChangedLinkedContactIds() END, no changed contacts to check linked records for");
                return;
            }
            
            // One ContentValues is reused for every contact. Only "hasHistory" is put into it, so
            // each update writes that single column.
            ContentValues values = new ContentValues();
            long lStartTime = System.currentTimeMillis();
            
            Log.d("USBPacketSync", "Checking " + m_hashChangedLinkedContactIds.size() + " contacts");
            
            Record.HasHistoryInfo cInfo = null; 
            // With 50 or more contacts a HasHistoryInfo is created once and passed to every
            // Record.hasHistory call; below 50, null is passed.
            if(m_hashChangedLinkedContactIds.size() >= 50) {
                // There are a lot of updates need processing, lets calc the info we will need up front to make things go faster
                cInfo = new Record.HasHistoryInfo();
                
                Log.d("USBPacketSync", "Using HasHistoryInfo speed improvements for larger list");
            }
            
            if(App.DB.inTransaction())
                Log.d("USBPacketSync", "updateChangedLinkedContactIds() Currently in a transaction");
            
            // Opened here and ended after the loop; the loop also commits and reopens it every 20
            // contacts.
            App.DB.beginTransaction("updateChangedLinkedContactIds()");
            
            Iterator<Map.Entry<Long, Boolean>> hashIterator = null;
            Set<Map.Entry<Long, Boolean>> hashSet = m_hashChangedLinkedContactIds.entrySet();
            if(hashSet != null)
                hashIterator = hashSet.iterator();
            
            int iIndex = 0;
            int iSaveIndex = 0;
            
            while(hashIterator != null && hashIterator.hasNext()) {
                if(iIndex % 10 == 0)
                    Log.d("USBPacketSync", "updateChangedLinkedContactIds() on contact #" + iIndex);
                
                // After 20 updates the transaction is ended and a new one begun, so work is
                // committed in groups of 20.
                if(iSaveIndex >= 20) { // Save changes every x number of updates
                    App.DB.endTransaction();
                    App.DB.beginTransaction("updateChangedLinkedContactIds()");
                    iSaveIndex = 0;
                }
                iSaveIndex++;
            
                Map.Entry<Long, Boolean> kvpEntry = hashIterator.next();                              
                try
                { 
                    // If the computation fails for one contact, 0 is written instead and the loop
                    // moves on.
                    values.put("hasHistory", Record.hasHistory(m_cContext, kvpEntry.getKey(), cInfo));
                }
                catch (Exception ex)
                {
                    values.put("hasHistory", 0);
                    Log.e("USBPacketSync", "updateChangedLinkedContactIds() failed for contact, setting to undefined", ex);
                }
                
                // The key of the set entry is the contact's autoid.
                App.DB.updateContact(kvpEntry.getKey(), values);
                
                iIndex++;               
                
                // Checked after each contact, so at least one is always processed. Once 10 seconds
                // (1000 * 10 ms) have passed since the start, the remaining contacts are not
                // updated in this run.
                if(System.currentTimeMillis() - lStartTime > 1000 * 10) { // 10 seconds
                    Log.d("USBPacketSync", "updateChangedLinkedContactIds() Taking too long, skipping remainder (On #" + iIndex + ")");
                    break;
                }
            }
            
            App.DB.endTransaction();
            // The set is emptied whether or not the time limit stopped the loop early.
            m_hashChangedLinkedContactIds.clear();
            
            Log.d("USBPacketSync", "updateChangedLinkedContactIds() END (" + iIndex + " contacts)");
        }
        catch (Exception ex)
        {
            // Exceptions outside the per-contact try are logged and the method returns normally.
            Log.e("USBPacketSync", "updateChangedLinkedContactIds()", ex);
        }
    }
    
    //#########################################################################
    //
    // Functions used to send data (the updates)
    //
    //#########################################################################
    
    
    /**
     * Sends the inserts, updates and deletes of every type that syncs from the device in batches
     * @return 2 if cancelled, 3 if a send failed or an error occurred, otherwise 1
     */
    private int processChangesFromDevice() {
        Log.d("USBPacketSync", "processChangesFromDevice() START");
    
        boolean bFailed = false;

        try
        {
            if(m_bCancel == true)
            {
                Log.d("USBPacketSync", "processChangesFromDevice() returning early - m_bCancel = true");
                return 2;
            }
                 
            // Make it so all the attachments associated w/ records can be marked as changed
            if(m_bSyncAttachments)
            	App.DB.updateAttachmentChangesInTable();
            
            // Put the main data in
        	for(int i = 0; i < m_iTypes.length; i++)
            {
        		// Types whose direction is not 1 or 3, categories included, are skipped before any
        		// packet work.
        		if(m_iSync[i] != 1 && m_iSync[i] != 3)
        		{
        			Log.d("USBPacketSync", "Skipping conduit " + (char)m_iTypes[i] + ", not enabled for sync");
        			continue;
        		}
        		
        		m_iCurrentType = m_iTypes[i];
        		// Packet numbering restarts at 1 for each type, so each letter has its own _1, _2,
        		// ... sequence of files.
        		m_iPacketIndex = 1; // 1 means we are at the beginning.

                // This switch only reports progress; 'Y' has no case here.
                switch(m_iCurrentType)
                {
                case 'A':
                	Log.d("USBPacketSync", "------- Sending Contact Changes -------");
                	updateDisplay(SyncStage.ReadContacts, 0, 0);
                	break;
                case 'T':
                	Log.d("USBPacketSync", "------- Sending ToDo Changes ----------");
                	updateDisplay(SyncStage.ReadTasks, 0, 0);
                	break;
                case 'D':
                	Log.d("USBPacketSync", "------- Sending Event Changes ---------");
                	updateDisplay(SyncStage.ReadEvents, 0, 0);
                	break;
                case 'M':
                	Log.d("USBPacketSync", "------- Sending Memo Changes ----------");
                	updateDisplay(SyncStage.ReadMemos, 0, 0);
                	break;
                case 'H':
                	Log.d("USBPacketSync", "------- Sending History Changes -------");
                	updateDisplay(SyncStage.ReadHistories, 0, 0);
                	break;
                case 'O':
                	Log.d("USBPacketSync", "------- Sending Deal Changes -------");
                	updateDisplay(SyncStage.ReadOpportunities, 0, 0);
                	break;
                case 'X':
                	Log.d("USBPacketSync", "------- Sending Expense Changes -------");
                	updateDisplay(SyncStage.ReadExpenses, 0, 0);
                	break;
                }

                // Use a JSONArray of JSONObjects
                JSONArray jsonInserts = new JSONArray();
                // The arrays collect JSON records until a batch is full. After each send they are
                // replaced with new arrays, not cleared.
                JSONArray jsonUpdates = new JSONArray();
                JSONArray jsonDeletes = new JSONArray();

                int iWritten = 0;
                // bInitialize true opens a new cursor for the type and returns the first record
                // not already handled this run, or null when there is none.
                JSONObject jsonContactUpdate = getNextRecord(m_iCurrentType, true);
                while(jsonContactUpdate != null)
                {  
                    // Set for each record the device has to send.
                    m_bPCChanged = true;
                    iWritten++;

                    // "Id" is the wireless id; the getX method generated and saved one if the
                    // record had none.
                    String sRecordID = jsonContactUpdate.getString("Id");
                    
                    // If File Attachments are enabled, then read and send them
                    if(m_bSyncAttachments)
                    	jsonContactUpdate.put("Attachments", updateDeviceAttachments(getAutoIdFromPPPId(m_iTypes[i], sRecordID), CL_Tables.clTypeToDJOType(m_iTypes[i])));
                    
                    // A record whose wireless id was generated during this run goes to Inserts;
                    // every other record goes to Updates.
                    if(isAdd(m_iCurrentType, sRecordID) == true)
                    {
                        jsonInserts.put(jsonContactUpdate);                       
                    }
                    else
                    {
                        jsonUpdates.put(jsonContactUpdate);
                    }

                    // The break leaves only the record loop. The delete pass and the final flush
                    // below still run for this type, and the outer loop goes on to the next type.
                    if(m_bCancel == true)
                    {
                        Log.d("USBPacketSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                        break;
                    }

                    // Only the updates count toward the batch limit here. Inserts collected so far
                    // go out with the batch, so both arrays start over after it is sent.
                    if(jsonUpdates.length() >= UPDATE_BATCH_SIZE)
                    {
                        // Send the batch and then create the array again
                        if(sendUpdates(m_iCurrentType, jsonInserts, jsonUpdates, jsonDeletes) == true)
                        {
                            // A batch is sent once 100 updates (UPDATE_BATCH_SIZE) have been
                            // collected, together with any inserts gathered so far, so 30 inserts
                            // and 100 updates make one packet of 130 records. Deletes are still
                            // empty at this point, so only inserts and updates are reset.
                            jsonInserts = new JSONArray();
                            jsonUpdates = new JSONArray();
                            jsonContactUpdate = getNextRecord(m_iCurrentType, false);       
                        }
                        else
                        {
                    		// A failed write keeps the unsent arrays and ends this type's record
                    		// loop. It also skips the type's delete pass, but the flush below
                    		// tries once more to write what is left, and the next type is still
                    		// processed.
                    		bFailed = true;
                    		break;
                        }
                    }
                    else
                    {
                        jsonContactUpdate = getNextRecord(m_iCurrentType, false);
                    }
                }

                Log.d("USBPacketSync", "Finished processing " + iWritten + " records");
            
                JSONObject jsonDeleteUpdate;
                iWritten = 0;
                
                // Deletes are gathered only when no write has failed for this type.
                if(bFailed == false)
                {
	                // Now lets deal with all the deleted records
	                jsonDeleteUpdate = getNextDelete(m_iCurrentType, true);
	                while(jsonDeleteUpdate != null)
	                {                   
	                    // Set for each queued delete from the device.
	                    m_bDeviceChanged = true;
	                    // Here all three arrays count, and the check runs before the delete is
	                    // added. With 20 inserts, 30 updates and 50 deletes, the 100-record packet
	                    // is written before the 51st delete starts a new one.
	                    if(jsonInserts.length() + jsonUpdates.length() + jsonDeletes.length() >= UPDATE_BATCH_SIZE)
	                    {
	                        // Send a batch and reset                                            
	                        if(sendUpdates(m_iCurrentType, jsonInserts, jsonUpdates, jsonDeletes) == false)
	                        {
	                        	bFailed = true;
	                        	break;
	                        }
	                        // All three arrays are replaced, because everything collected went
	                        // into the packet just written.
	                        jsonInserts = new JSONArray();
	                        jsonUpdates = new JSONArray();
	                        jsonDeletes = new JSONArray();                    
	                    }
	
	                    // Counts deletes for the log only.
	                    iWritten++;
	
	                    // Add the delete
	                    jsonDeletes.put(jsonDeleteUpdate);
	                                    
	                    if(m_bCancel == true)
	                    {
	                        Log.d("USBPacketSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
	                        // As in the record loop, the break ends only this delete loop.
	                        break;
	                    }
	
	                    // Now lets get another record
	                    jsonDeleteUpdate = getNextDelete(m_iCurrentType, false);
	                }
	
	                Log.d("USBPacketSync", "Finished processing " + iWritten + " deletes");            
                }
                                
                // Writes whatever is left. A type with no changes writes no packet at all.
                if(jsonInserts.length() > 0 || jsonUpdates.length() > 0 || jsonDeletes.length() > 0)
                {
                	// A failed final write marks the whole pass as failed, but later types are
                	// still processed.
                	if (sendUpdates(m_iCurrentType, jsonInserts, jsonUpdates, jsonDeletes) == false)
                	{
                		bFailed = true;
                	}
                }     
			}
			
        }
        catch (Exception ex)
        {
        	Log.e("USBPacketSync", "processChangesFromDevice()", ex);
        	// Any exception, such as a JSON error in the record loop, ends the whole pass and
        	// leads to 3.
        	bFailed = true;
        }        
        
        // Done
        m_iCurrentType = 0;
        Log.d("USBPacketSync", "processChangesFromDevice() END");
        // Also reached after a cancel inside the loops. A failed send or an exception gives 3.
        // Callers get 2 only from the check at the top.
        return bFailed ? 3 : 1;
    }
    
    
    //#########################################################################
    //
    // Functions used to receive and deal with data updates from the PC
    //
    //#########################################################################

    
    /**
     * Gets the changes from the PC and applies them to the handheld database.
     * @return 2 if cancelled, otherwise 1
     */
    private int processChangesFromPC() {
        Log.d("USBPacketSync", "processChangesFromPC() START");
        // Number of packets applied so far for the current type; it is passed down as the progress
        // position.
        int iPacketsProcessed = 0;
        // Default stage shown until the first type sets its own.
        SyncStage cPacketState = SyncStage.WriteContacts; // Used to tell the display what we are doing      

        try {
            if(m_bCancel == true) {
                Log.d("USBPacketSync", "processChangesFromPC() returning early - m_bCancel = true");
                return 2;
            }
            
            // The PC sync time is stored before any record is applied, even if no type turns out
            // to be enabled.
            long lSyncTime = System.currentTimeMillis();
            App.DB.setPrefLong("lastSync_PcTime", lSyncTime);
            Log.d("USBPacketSync", "Setting Last PC Sync time: " + lSyncTime);

            // Loop through all records getting/updating as we go
            for(int i = 0; i < m_iTypes.length; i++)
            {
                // Only directions 1 and 2 receive from the PC. This also skips categories, whose
                // direction is forced to 0.
                if(m_iSync[i] != 1 && m_iSync[i] != 2) // Only types that sync from the PC
                {
                    Log.d("USBPacketSync", "Skipping conduit " + (char)m_iTypes[i] + ", not enabled for sync");
                    continue;
                }
                
                m_iCurrentType = m_iTypes[i];
                switch(m_iCurrentType)
                {
                // Each case picks the progress stage for the type; categories would share
                // WriteHistories.
                case 'A':    cPacketState = SyncStage.WriteContacts;         App.DB.getRecordCount("contacts"); break;
                case 'D':    cPacketState = SyncStage.WriteEvents;           App.DB.getRecordCount("calendar"); break;
                case 'M':    cPacketState = SyncStage.WriteMemos;            App.DB.getRecordCount("memos"); break;
                case 'T':    cPacketState = SyncStage.WriteTasks;            App.DB.getRecordCount("tasks"); break;
                case 'H':    cPacketState = SyncStage.WriteHistories;        App.DB.getRecordCount("history"); break;
                case 'X':    cPacketState = SyncStage.WriteExpenses;         App.DB.getRecordCount("expenses"); break;
                case 'O':    cPacketState = SyncStage.WriteOpportunities;    App.DB.getRecordCount("deals"); break;
                case 'Y':    cPacketState = SyncStage.WriteHistories;        App.DB.getRecordCount("categories"); break;
                }
                
                updateDisplay(cPacketState, 0, 0);
                
                // A cancel seen before a type starts returns 2 at once, so later types are not
                // applied.
                if(m_bCancel == true) {
                    Log.d("USBPacketSync", "processChangesFromPC() returning early - m_bCancel = true");
                    return 2;
                }
                    
                // bReread true starts at packet 1 for this type. null means no packet file was
                // found or it could not be parsed.
                JSONObject jReceivedPacket = getData(i, true);
                iPacketsProcessed = 0;
                // An empty JSON object ends the type, just as a missing packet does.
                while(jReceivedPacket != null && jReceivedPacket.length() > 0)
                {
                    m_bPCChanged = true;                    
                    
                    // A cancel inside the packet loop only stops this type; the check above then
                    // returns 2 before the next type starts.
                    if(m_bCancel == true)
                    {
                        Log.d("USBPacketSync", "processChangesFromPC() returning early - m_bCancel = true");
                        break;
                    }
                    
                    // Logs the whole packet, record data included.
                    Log.d("USBPacketSync", "Records: " + jReceivedPacket.toString());
                    
                    // "Purge": 1 wipes the local records of this type before the packet's records
                    // are applied, so the packet rebuilds the type from scratch.
                    int nPurge = jsonGetInt(jReceivedPacket, "Purge", 0);
                    if(nPurge == 1) {
                        // Collect the excluded category names, if any
                        String[] szCategoriesAllowedToDelete = null;                        
                        // Names listed under "ExcludedCategories" become the category filter
                        // handed to purgeHH. A missing or empty array passes null.
                        JSONArray jExcluded = jsonGetArray(jReceivedPacket, "ExcludedCategories");
                        if(jExcluded != null && jExcluded.length() > 0) {
                            // Create the array
                            szCategoriesAllowedToDelete = new String[jExcluded.length()];
                            for(int ii = 0, jj = jExcluded.length(); ii < jj; ii++) {
                                szCategoriesAllowedToDelete[ii] = jExcluded.getString(ii);
                            }
                        }
                    
                        // Clear the list of all records
                        purgeHH(m_iCurrentType, szCategoriesAllowedToDelete);
                    }
                    
                    // A missing array comes back as null and is skipped.
                    JSONArray jInserts = jsonGetArray(jReceivedPacket, "Inserts");
                    JSONArray jUpdates = jsonGetArray(jReceivedPacket, "Updates");
                    JSONArray jDeletes = jsonGetArray(jReceivedPacket, "Deletes");                    

                    Log.d("USBPacketSync", "processChangesFromPC() Packet: " + ((jInserts != null) ? jInserts.length() : 0) + 
                              " inserts, " + ((jUpdates != null) ? jUpdates.length() : 0) + "updates, " + 
                              ((jDeletes != null) ? jDeletes.length() : 0) + " deletes");
                    
                    // Within a packet the order is inserts, then updates, then deletes, so a
                    // record that is both updated and deleted in the same packet ends up deleted.
                    if(jInserts != null) 
                    	processUpdateBatch(jInserts, cPacketState, iPacketsProcessed);

                    if(jUpdates != null) 
                    	processUpdateBatch(jUpdates, cPacketState, iPacketsProcessed);
                    
                    if(jDeletes != null)
                    	processDeleteBatch(jDeletes, cPacketState, iPacketsProcessed);                                      
                    
                    // Now lets get another packet
                    iPacketsProcessed++;
                    // Moves to the next packet index recorded by getData. The loop ends when no
                    // later packet exists.
                    jReceivedPacket = this.getData(i, false);
                }
            }
            
            // User field labels collected from all contact records are written once, after every
            // type has been applied.
            updateUserLabels();
            
            // Update the contact links collected during the sync
            PPPSync.updateContactLinks(m_listLinkInfo);
        }
        catch (Exception e) {
        	// Exceptions are logged and the method still returns 1, so sync() treats the run as
        	// successful.
        	Log.e("USBPacketSync", "processChangesFromPC()", e);
        }
  
        m_iCurrentType = 0;
        Log.d("USBPacketSync", "processChangesFromPC() END");
        return 1;
    }

    /**
     * Dispatches to the getNext* method of the type. A letter with no case, such as 'Y', gives
     * null, which the caller treats as no more records.
     */
    private JSONObject getNextRecord(int iType, boolean bInitialize)
    {
        JSONObject jsonObject = null;

        try
        {
            switch(iType)
            {
            case 'A':
                jsonObject = getNextContact(bInitialize);
                break;
            case 'D':
                jsonObject = getNextEvent(bInitialize);
                break;
            case 'T':
                jsonObject = getNextTask(bInitialize);
                break;
            case 'M':
                jsonObject = getNextMemo(bInitialize);
                break;
            case 'H':
                jsonObject = getNextHistory(bInitialize);
                break;
            case 'X':
                jsonObject = getNextExpense(bInitialize);
                break;
            case 'O':
                jsonObject = getNextDeal(bInitialize);
                break;
            }

            // If we have a record now honor how m_bRereadHH should alter the results
            if (jsonObject != null)
            {
            	// In reread mode each outgoing record carries "Deleted": 0.
            	if (m_bRereadHH)
            		jsonObject.put("Deleted", 0);
            }
        }
        catch (Exception e)
        {
            // A failure is logged and returns null, which ends the record loop for the type as if
            // no records were left.
            Log.e("USBPacketSync", "getNextRecord()", e);
        }

        return jsonObject;
    }

    /**
     * With bInitialize true, opens the cursor of deleted entries for the type, limited to deletes
     * newer than the type's last-sync time. Each call returns {"Id": value} for the next entry
     * whose autoid is not in the synced map, or null when none remain.
     */
    private JSONObject getNextDelete(int iType, boolean bInitialize)
    {
        JSONObject jsonObject = null;
        boolean bResult = false;

        // Every time they initialize we need to enumerate the records from the DB
        if (bInitialize)
        {
            // Each letter passes its own numeric table code to getDeleted, and the same code must
            // go to clearDeleted below. The time comes from the matching m_lastSyncTime slot.
            switch(iType)
            {
            case 'A':
                m_cursorDeletedA = App.DB.getDeleted(1, m_lastSyncTime[0], true);
                break;
            case 'D':
                m_cursorDeletedD = App.DB.getDeleted(2, m_lastSyncTime[1], true);
                break;
            case 'T':
                m_cursorDeletedT = App.DB.getDeleted(3, m_lastSyncTime[2], true);
                break;
            case 'M':
                m_cursorDeletedM = App.DB.getDeleted(4, m_lastSyncTime[3], true);
                break;
            case 'H':
                m_cursorDeletedH = App.DB.getDeleted(7, m_lastSyncTime[4], true);
                break;
            case 'Y':
                m_cursorDeletedY = App.DB.getDeleted(8, m_lastSyncTime[5], true);
                break;
            case 'X':
                m_cursorDeletedX = App.DB.getDeleted(6, m_lastSyncTime[6], true);
                break;
            case 'O':
                m_cursorDeletedO = App.DB.getDeleted(9, m_lastSyncTime[7], true);
                break;
            }
        }

        // Pick the cursor and the map of synced autoids for this type
        Cursor cursor = null;
        // Picks the cursor and synced map of this type; an unknown letter leaves both null.
        Hashtable<Long, Boolean> mapSynced = null;
        switch(iType)
        {
        case 'A':
            cursor = m_cursorDeletedA;
            mapSynced = m_mapSyncedAutoidA;
            break;
        case 'D':
            cursor = m_cursorDeletedD;
            mapSynced = m_mapSyncedAutoidD;
            break;
        case 'T':
            cursor = m_cursorDeletedT;
            mapSynced = m_mapSyncedAutoidT;
            break;
        case 'M':
            cursor = m_cursorDeletedM;
            mapSynced = m_mapSyncedAutoidM;
            break;
        case 'H':
            cursor = m_cursorDeletedH;
            mapSynced = m_mapSyncedAutoidH;
            break;
        case 'Y':
            cursor = m_cursorDeletedY;
            mapSynced = m_mapSyncedAutoidY;
            break;
        case 'X':
            cursor = m_cursorDeletedX;
            mapSynced = m_mapSyncedAutoidX;
            break;
        case 'O':
            cursor = m_cursorDeletedO;
            mapSynced = m_mapSyncedAutoidO;
            break;
        }

        // Advance past autoid records we have
        if (bInitialize)
            bResult = cursor.moveToFirst();
        else
            bResult = cursor.moveToNext();

        while (bResult && mapSynced.containsKey(cursor.getLong(3)))
            bResult = cursor.moveToNext();

        // If we have data fill it in and return it, or clean up and set NULLs when there is no data
        if (bResult)
        {
            try
            {
                jsonObject = new JSONObject();
                jsonObject.put("Id", cursor.getString(6));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            cursor.close();
            switch(iType)
            {
            case 'A':
                m_cursorDeletedA = null;
                App.DB.clearDeleted(1, true);
                break;
            case 'D':
                m_cursorDeletedD = null;
                App.DB.clearDeleted(2, true);
                break;
            case 'T':
                m_cursorDeletedT = null;
                App.DB.clearDeleted(3, true);
                break;
            case 'M':
                m_cursorDeletedM = null;
                App.DB.clearDeleted(4, true);
                break;
            case 'H':
                m_cursorDeletedH = null;
                App.DB.clearDeleted(7, true);
                break;
            case 'Y':
                m_cursorDeletedY = null;
                App.DB.clearDeleted(8, true);
                break;
            case 'X':
                m_cursorDeletedX = null;
                App.DB.clearDeleted(6, true);
                break;
            case 'O':
                m_cursorDeletedO = null;
                App.DB.clearDeleted(9, true);
                break;
            }
        }


        return jsonObject;
    }

    private JSONObject getNextContact(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[0] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[0]) };
            }
            m_cursorRecordsA = App.DB.getContacts(ClxContacts.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsA.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsA.moveToNext();
        }
        if (m_cursorRecordsA != null)
            updateDisplay(SyncStage.ReadContacts, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsA.getLong(0);
            if (!m_mapSyncedAutoidA.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsA.moveToNext();
        }

        if (bResult)
            jsonObject = getContact(m_cursorRecordsA);

        return jsonObject;
    }

    private JSONObject getNextEvent(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[1] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[1]) };
            }
            m_cursorRecordsD = App.DB.getEvents(Events.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsD.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsD.moveToNext();
        }
        if (m_cursorRecordsD != null)
            updateDisplay(SyncStage.ReadEvents, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsD.getLong(0);
            if (!m_mapSyncedAutoidD.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsD.moveToNext();
        }

        if (bResult)
            jsonObject = getEvent(m_cursorRecordsD);

        return jsonObject;
    }

    private JSONObject getNextTask(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[2] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[2]) };
            }
            m_cursorRecordsT = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", (String)null);
            bResult = m_cursorRecordsT.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsT.moveToNext();
        }
        if (m_cursorRecordsT != null)
            updateDisplay(SyncStage.ReadTasks, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsT.getLong(0);
            if (!m_mapSyncedAutoidT.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsT.moveToNext();
        }

        if (bResult)
            jsonObject = getTask(m_cursorRecordsT);

        return jsonObject;
    }

    private JSONObject getNextMemo(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[3] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[3]) };
            }
            m_cursorRecordsM = App.DB.getMemos(Memos.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsM.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsM.moveToNext();
        }
        if (m_cursorRecordsM != null)
            updateDisplay(SyncStage.ReadMemos, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsM.getLong(0);
            if (!m_mapSyncedAutoidM.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsM.moveToNext();
        }

        if (bResult)
            jsonObject = getMemo(m_cursorRecordsM);

        return jsonObject;
    }

    private JSONObject getNextHistory(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[4] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[4]) };
            }
            m_cursorRecordsH = History.getHistory(History.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsH.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsH.moveToNext();
        }
        if (m_cursorRecordsH != null)
            updateDisplay(SyncStage.ReadHistories, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsH.getLong(0);
            if (!m_mapSyncedAutoidH.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsH.moveToNext();
        }

        if (bResult)
            jsonObject = getHistory(m_cursorRecordsH);

        return jsonObject;
    }

    private JSONObject getNextExpense(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[6] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[6]) };
            }
            m_cursorRecordsX = App.DB.getExpenses(Expenses.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsX.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsX.moveToNext();
        }
        if (m_cursorRecordsX != null)
            updateDisplay(SyncStage.ReadExpenses, m_cursorRecordsX.getPosition(), m_cursorRecordsX.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsX.getLong(0);
            if (!m_mapSyncedAutoidX.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsX.moveToNext();
        }

        if (bResult)
            jsonObject = getExpense(m_cursorRecordsX);

        return jsonObject;
    }

    private JSONObject getNextDeal(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[7] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[7]) };
            }
            m_cursorRecordsO = App.DB.getDeals(Deals.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsO.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsO.moveToNext();
        }
        if (m_cursorRecordsO != null)
            updateDisplay(SyncStage.ReadOpportunities, m_cursorRecordsO.getPosition(), m_cursorRecordsO.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsO.getLong(0);
            if (!m_mapSyncedAutoidO.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsO.moveToNext();
        }

        if (bResult)
            jsonObject = getDeal(m_cursorRecordsO);

        return jsonObject;
    }


	private JSONObject getContact(Cursor cursor) {
		JSONObject data = new JSONObject();
		String wirelessId = cursor.getString(129);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(17)));

			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			String value; // temp helper
			for(Map.Entry<String, Short> item : m_sMapA.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				if(mapColumn == 105 || mapColumn == 106) {
					/* yyyyMMdd to yyyy-MM-dd */
					value = cursor.getString(mapColumn);
					if(value == null || value.length() != 8)
						value = "";
					else
						value = value.subSequence(0,4) + "-" + value.subSequence(4,6) + "-" + value.subSequence(6,8);
					data.put(key, value);

				} else if(mapColumn == 127) {
					value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
					
				} else if(mapColumn == 135) {
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(135), cursor.getString(134));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						
						data.put("LinkedContacts", contact);
						data.put("LinkedPhones", phone);
						data.put("LinkedEmails", email);
					}
					
				} else if(mapColumn == 103) {
					String picture = cursor.getString(mapColumn);
					if(picture == null || picture.length() == 0) {
						/* Fall back to the other picture column */
						picture = cursor.getString(126);
					}
					if(picture != null && picture.length() > 0) {
						picture = App.getStorageLocationPictures(getContext(), picture);
						if(new File(picture).exists()) {
							/* Copy the picture to the sync picture file */
							if(m_iPictureFileIndexA <= 0)
								m_iPictureFileIndexA = 1;
							String fileName = getPictureFileName(getSyncStart(), false, m_iPictureFileIndexA, 65, false);
							if(Utility.copyFile(picture, getPictureFileName(getSyncStart(), false, m_iPictureFileIndexA, 65, true), true) == false)
								Log.d("USBPacketSync", "getContact() Failed to copy picture file");
							
							m_iPictureFileIndexA++; // Use this for a file index
							data.put(key, fileName);
						} else
							data.put(key, "");
					} else
						data.put(key, "");
					
				} else {
					value = cursor.getString(mapColumn);
					data.put(key, value);
				}
			} /* for */
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/* Address fields */
		for(int index = 1; index <= 3; index++) {
			try {
				int label = cursor.getInt(ClxContacts.Fields.getAddressLabelCol(index));
				switch(label) {
					case 1:
						label = 2; break;
						
					case 2:
						label = 1; break;
						
					case 3:
						label = 3; break;
						
					default:
						label = 0;
						Log.d("USBPacketSync", "Unsupported label: " + cursor.getInt(ClxContacts.Fields.getAddressLabelCol(index)));
				} /* switch */
				
				String address = cursor.getString(ClxContacts.Fields.getAddressStreetAddressCol(index));
				String city = cursor.getString(ClxContacts.Fields.getAddressCityCol(index));
				String state = cursor.getString(ClxContacts.Fields.getAddressStateCol(index));
				String postCode = cursor.getString(ClxContacts.Fields.getAddressZipCodeCol(index));
				String country = cursor.getString(ClxContacts.Fields.getAddressCountryCol(index));
				
				boolean hasData = true;
				if(Utility.isNullOrEmpty(address) && Utility.isNullOrEmpty(city) && Utility.isNullOrEmpty(state) && Utility.isNullOrEmpty(postCode) && Utility.isNullOrEmpty(country))
					hasData = false;
				
				if(label > 0 && hasData == true) {
					/* Multiple fields with the mapped label number attached */
					data.put("Address" + label, address);
					data.put("City" + label, city);
					data.put("State" + label, state);
					data.put("Zip" + label, postCode);
					data.put("Country" + label, country);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		} /* for(int index = 1; index <= 3; index++) */
		
		for(int index = 1; index <= 3; index++) {
			try {
				int label = cursor.getInt(ClxContacts.Fields.getEmailLabelCol(index));
				switch(label) {
					case 1:
						label = 2; break;
						
					case 2:
						label = 1; break;
						
					case 3:
						label = 3; break;
						
					default:
						label = 0;
						Log.d("USBPacketSync", "Unsupported label: " + cursor.getInt(ClxContacts.Fields.getEmailLabelCol(index)));
				} /* switch */
				
				String value = cursor.getString(ClxContacts.Fields.getEmailValueCol(index));
				
				boolean hasData = true;
				if(Utility.isNullOrEmpty(value))
					hasData = false;

				if(label > 0 && hasData == true) {
					data.put("Email" + label, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		} /* for(int index = 1; index <= 3; index++) */

		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateContact(cursor.getLong(0), values);
			addToIdMap(65, cursor.getLong(0), wirelessId);
			m_mapAddsA.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getContact() returning " + cursor.getString(102) + " [" + cursor.getString(77) + "]");
		return data;
	}

	private JSONObject getEvent(Cursor cursor) {
		JSONObject data = new JSONObject();
		
		Calendar calendar = Calendar.getInstance();
		String wirelessId = cursor.getString(30);
		boolean allDayEvent = cursor.getInt(5) == 1;
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}
		
		try {
			/* Copy each mapped column, with special handling for some */
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(8)));
			
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapD.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				if(mapColumn == 20 || mapColumn == 29) {
					calendar.setTimeInMillis(cursor.getLong(mapColumn == 20 ? 3 : 4));
					if(allDayEvent)
						calendar.set(Calendar.HOUR_OF_DAY, 0);
					data.put(key, DateToString(calendar.getTimeInMillis(), true));

				} else if(mapColumn == 3 || mapColumn == 4 || mapColumn == 31) {
					data.put(key, DateToString(cursor.getLong(mapColumn)));
					
				} else if(mapColumn == 35) {
					String categoryList = cursor.getString(mapColumn);
					String[] categoryColorList = categoryList.split("\t");
					if(categoryColorList.length >= 2)
						data.put(key, categoryColorList[0] + "\t" + categoryColorList[1]);
					
				} else if(mapColumn == 28) {
					long remoteId = cursor.getLong(mapColumn);
					if(remoteId > 0) {
						Cursor c = App.DB.getEvent(remoteId);
						if(c != null) {
							boolean rv = c.moveToFirst();
							if(rv) {
								String remoteIdWirelessId = c.getString(30);
								if(remoteIdWirelessId != null && remoteIdWirelessId.length() > 0) {
									data.put(key, remoteIdWirelessId);
								} else {
									Log.d("USBPacketSync", "ERROR: Unable to get wirelessId for autoId " + remoteId);
								}
							}
							c.close();
						}
					}
				} else if(mapColumn == 21) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
				
				} else if(mapColumn == 23) {
                    Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(23), cursor.getString(22));
                    if(contacts != null && contacts.length > 0) {
                        /* Multiple fields separated by tabs (\t) */
                        String contact = "";
                        String phone = "";
                        String email = "";
                        for(int index = 0; index < contacts.length; index++) {
                            if(index > 0) {
                                contact += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            contact += contacts[index].sName;
                            phone += contacts[index].sPhone;
                            email += contacts[index].sEmail;
                        }
                        data.put("Contacts", contact);
                        data.put("Phones", phone);
                        data.put("Emails", email);
                    }
				
				} else if(mapColumn == 11) {
					String rrule = cursor.getString(mapColumn);
					RecurringHelper helper = new RecurringHelper(rrule, 0L);
					if(helper.m_lRecurrenceEndDate == -1)
						data.put("RecurrenceEnd", "");
					else
						data.put("RecurrenceEnd", DateToString(helper.m_lRecurrenceEndDate));
					data.put(key, rrule);
					
				} else
					data.put(key, cursor.getString(mapColumn));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateEvent(cursor.getLong(0), values);
			addToIdMap(68, cursor.getLong(0), wirelessId);
			m_mapAddsD.put(wirelessId, true);
		}
		
		Log.d("USBPacketSync", "getEvent() returning " + cursor.getString(1));
		return data;
	}

	private JSONObject getTask(Cursor cursor) {
		JSONObject data = new JSONObject();

		String wirelessId = cursor.getString(17);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}
		
		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(18)));

			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapT.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				
				if(mapColumn == 3) {
					data.put(key, cursor.getInt(mapColumn));
					data.put("MaxPriority", Tasks.getMaxPriority());
					
				} else if(mapColumn == 4 || mapColumn == 13) {
					data.put(key, DateToString(cursor.getLong(mapColumn)));
					
				} else if(mapColumn == 8) {
					data.put(key, DateToString(cursor.getLong(mapColumn), true));
					
				} else if(mapColumn == 9) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
				
				} else if(mapColumn == 16) {
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(16), cursor.getString(15));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						data.put("Contacts", contact);
						data.put("Phones", phone);
						data.put("Emails", email);
					}
					
				} else if(mapColumn == 21) {
					// Recurrence end is sent as its own field
					String rrule = cursor.getString(mapColumn);
					RecurringHelper helper = new RecurringHelper(rrule, 0L);
					if(helper.m_lRecurrenceEndDate == -1)
						data.put("RecurrenceEnd", "");
					else
						data.put("RecurrenceEnd", DateToString(helper.m_lRecurrenceEndDate));
					data.put(key, rrule);
					
				} else
					data.put(key, cursor.getString(mapColumn));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateTask(cursor.getLong(0), values);
			addToIdMap(84, cursor.getLong(0), wirelessId);
			m_mapAddsT.put(wirelessId, true);
		}
		
		Log.d("USBPacketSync", "getTask() returning " + cursor.getString(1));
		return data;
	}

	private JSONObject getMemo(Cursor cursor) {
		JSONObject data = new JSONObject();

		String wirelessId = cursor.getString(6);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(7)));

			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapM.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				
				if(mapColumn == 4) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
					
				} else if(mapColumn == 11) {
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(11), cursor.getString(10));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						data.put("Contacts", contact);
						data.put("Phones", phone);
						data.put("Emails", email);
					}

				} else
					data.put(key, cursor.getString(mapColumn));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateMemo(cursor.getLong(0), values);
			addToIdMap(77, cursor.getLong(0), wirelessId);
			m_mapAddsM.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getMemo() returning " + cursor.getString(1));
		return data;
	}


	private JSONObject getHistory(Cursor cursor) {
		JSONObject data = new JSONObject();
		
		String wirelessId = cursor.getString(1);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(5)));
			
			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapH.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				
				if(mapColumn == 3) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
					
				} else if(mapColumn == 6) {
					data.put(key, DateToString(cursor.getLong(mapColumn), true));
					
				} else if(mapColumn == 13) {
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(13), cursor.getString(12));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						data.put("Contacts", contact);
						data.put("Phones", phone);
						data.put("Emails", email);
					}
				} else
					data.put(key, cursor.getString(mapColumn));
			} /* for */
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			History.update(cursor.getLong(0), values);
			addToIdMap(72, cursor.getLong(0), wirelessId);
			m_mapAddsH.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getHistory() returning " + cursor.getString(9));
		return data;
	}
	
	private JSONObject getCategory(Cursor cursor) {
		JSONObject data = new JSONObject();
		
		String wirelessId = cursor.getString(18);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(8)));
			
			/* Copy each mapped column as a string */
			int colId;
			for(Map.Entry<String, Short> item : m_sMapY.entrySet()) {
				colId = item.getValue();
				data.put(item.getKey(), cursor.getString(colId));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateCategory(cursor.getLong(0), values);
			addToIdMap(89, cursor.getLong(0), wirelessId);
			m_mapAddsY.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getCategory() returning " + cursor.getString(1));
		return data;
	}

	private JSONObject getExpense(Cursor c)
    {
		JSONObject joData     = new JSONObject();
		boolean    bWasNew    = false;
		String     sWirelessID = c.getString(16); // wireless ID column
		if(sWirelessID==null || sWirelessID.length()==0)
		{
			bWasNew = true;
			sWirelessID = UUID.randomUUID().toString();
		}
		
		try
        {
        	joData.put("Id", sWirelessID);
        	joData.put("AltID", c.getLong(0));
        	joData.put("Modified", DateToString(c.getLong(4)));
        	
        	// Map keys are the JSON field names, values are the cursor columns
        	Iterator<Map.Entry<String, Short>> it = m_sMapX.entrySet().iterator();
            while(it.hasNext())
            {
           	 	Map.Entry<String, Short> cPairs  = it.next();
           	 	String sName                     = cPairs.getKey();
           	 	short  iIndex                    = cPairs.getValue();
           	 	
           	 	if(iIndex == 8)
	        	{
           	 		long lDate = c.getLong(iIndex);
	        		joData.put(sName, DateToString(lDate));
	        	}
           	 	else
           	 	if(iIndex == 2)
           	 	{
           	 		// Build a string used to synchronize the category color information
           	 		String sCategories = c.getString(iIndex);
           	 		String sColors = getCategoryColorList(sCategories);
           	 		joData.put("CategoryColors", sColors);
           	 		
           	 		// Convert the list of categories from the local semicolon separated form
           	 		// to the tab separated form used remotely
           	 		if(sCategories.startsWith(";")==true)
           	 			sCategories = sCategories.substring(1);
           	 		if(sCategories.endsWith(";")==true)
           	 			sCategories = sCategories.substring(0, sCategories.length()-1);
           	 		sCategories = sCategories.replace(';', '\t');
           	 		
           	 		joData.put(sName, sCategories);
           	 	}
           	 	else
           	 	if(iIndex == 15)
           	 	{
           	 		Record.Contact[] asContacts = Record.getLinkingInfo(c.getString(15), c.getString(14));
           	 		if(asContacts!=null && asContacts.length>0)
           	 		{
           	 			String sNames  = "";
           	 			String sPhones = "";
           	 			String sEmails = "";
           	 			
           	 			for(int iContact=0; iContact<asContacts.length; iContact++)
           	 			{
           	 				if(iContact>0)
           	 				{
           	 					sNames += "\t";
           	 					sPhones += "\t";
           	 					sEmails += "\t";
           	 				}
           	 				
           	 				sNames += asContacts[iContact].sName;
           	 				sPhones += asContacts[iContact].sPhone;
           	 				sEmails += asContacts[iContact].sEmail;
           	 			}
           	 			
           	 			joData.put("Contacts", sNames);
           	 			joData.put("Phones", sPhones);
           	 			joData.put("Emails", sEmails);
           	 		}
           	 	}
           	 	else
           	 	if(iIndex == 10)
           	 	{
           	 		ClSqlDatabase.ExpenseMethodInfo cMethod = getExpensePaymentMethod(c.getLong(iIndex));
           	 		if(cMethod!=null)
           	 			joData.put("PaymentMethod", cMethod.Name);
           	 	}
           	 	else
           	 	if(iIndex == 6)
           	 	{
           	 		ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(11));
           	 		if(cInfo!=null)
           	 			joData.put("Amount", Expenses.getFormattedCurrency(cInfo.Symbol, cInfo.Digits, c.getLong(iIndex)));
           	 	}
           	 	else
           	 	if(iIndex == 11)
           	 	{
           	 		ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(iIndex));
           	 		if(cInfo!=null)
           	 			joData.put("Currency", cInfo.Symbol);
           	 	}
           	 	else
           	 	if(iIndex == 9)
	        	{
	        		ClSqlDatabase.ExpenseTypeInfo cInfo = getExpenseTypeInfo(c.getLong(iIndex));
	        		if(cInfo != null)
	        			joData.put("ExpenseType", cInfo.Name);
	        	}
           	 	else
           	 	{
	       			joData.put(sName, c.getString(iIndex));
           	 	}
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

		// After processing the record we need to remap the wireless_id if it changed
		if(bWasNew==true)
		{
			ContentValues vValues = new ContentValues();
			vValues.put("wirelessID", sWirelessID);
			App.DB.updateExpense(c.getLong(0), vValues);
			addToIdMap('X', c.getLong(0), sWirelessID);
			m_mapAddsX.put(sWirelessID, true);
		}
		
		Log.d("USBPacketSync", "getExpense() returning " + c.getString(13));
		
		return joData;
    }
	
    // Get a Deals record as a JSON formatted object, the calling function is responsible
    // for calling the close function on the cursor
    private JSONObject getDeal(Cursor c)
    {
    	JSONObject joData     = new JSONObject();
    	boolean    bWasNew    = false;
    	String     sWirelessID = c.getString(15); // wireless ID column
		if(sWirelessID==null || sWirelessID.length()==0)
		{
			bWasNew = true;
			sWirelessID = UUID.randomUUID().toString();
		}
		
		try
        {
        	joData.put("Id", sWirelessID);
        	joData.put("AltID", c.getLong(0));
        	joData.put("Modified", DateToString(c.getLong(16)));
        	
        	Iterator<Map.Entry<String, Short>> it = m_sMapO.entrySet().iterator();
            while(it.hasNext())
            {
           	 	Map.Entry<String, Short> cPairs  = it.next();
           	 	String sName                     = cPairs.getKey();
           	 	short  iIndex                    = cPairs.getValue();
           	 	
           	 	
       			if (iIndex == 4
           	 			|| iIndex == 3
           	 			|| iIndex == 11 )
       			{
       				long lDate = c.getLong(iIndex);
       				String sDate = DateToString(lDate);
       				joData.put(sName, sDate);
       			}

           	 	else if(iIndex == 8)
           	 	{
           	 		// Build a string used to synchronize the category color information
           	 		String sCategories = c.getString(iIndex);
           	 		String sColors = getCategoryColorList(sCategories);
           	 		joData.put("CategoryColors", sColors);
           	 		
           	 		// Convert the list of categories from the local semicolon separated form
           	 		// to the tab separated form used remotely
           	 		if(sCategories.startsWith(";")==true)
           	 			sCategories = sCategories.substring(1);
           	 		if(sCategories.endsWith(";")==true)
           	 			sCategories = sCategories.substring(0, sCategories.length()-1);
           	 		sCategories = sCategories.replace(';', '\t');
           	 		
           	 		joData.put(sName, sCategories);
           	 	}
           	 	else if(iIndex == 14)
           	 	{
           	 		Record.Contact[] asContacts = Record.getLinkingInfo(c.getString(14), c.getString(13));
           	 		if(asContacts!=null && asContacts.length>0)
           	 		{
           	 			String sNames  = "";
           	 			String sPhones = "";
           	 			String sEmails = "";
           	 			
           	 			for(int iContact=0; iContact<asContacts.length; iContact++)
           	 			{
           	 				if(iContact>0)
           	 				{
           	 					sNames += "\t";
           	 					sPhones += "\t";
           	 					sEmails += "\t";
           	 				}
           	 				
           	 				sNames += asContacts[iContact].sName;
           	 				sPhones += asContacts[iContact].sPhone;
           	 				sEmails += asContacts[iContact].sEmail;
           	 			}
           	 			
           	 			joData.put("Contacts", sNames);
           	 			joData.put("Phones", sPhones);
           	 			joData.put("Emails", sEmails);
           	 		}
           	 	}
           	 	else if(iIndex == 45)
           	 	{
                        ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(39));
                        if(cInfo!=null)
                        {
                            String total_s = c.getString(45);
                            long total_l = c.getLong(38);

                            if (total_s != null && total_s.length() > 0)
                            {
                                joData.put("Total", total_s);
                            }
                            else if (total_l > 0)
                            {
                                joData.put("Total", Expenses.getFormattedCurrency(cInfo.Symbol, cInfo.Digits, total_l));
                            }
                            else
                            {
                            	joData.put("Total", "");
                            }
                        }
           	 	}
           	 	else if(iIndex == 39)
           	 	{
           	 		ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(iIndex));
           	 		if(cInfo!=null)
           	 			joData.put("Currency", cInfo.Symbol);
           	 	}
      	 		else if(iIndex == 37)
                {
            			if(m_listStages==null)
            				m_listStages = Deals.getStages(getContext());

                        long lStage  = c.getLong(iIndex);
                        long lStatus = c.getLong(9);
                        Iterator<Deals.DealStageInfo> itStages = m_listStages.iterator();
                        while(itStages.hasNext()==true)
                        {
                                Deals.DealStageInfo cInfo = itStages.next();

                                if(lStatus == 1L && cInfo.Stage==lStage)
                                {
                                        joData.put(sName, cInfo.Name);
                                        break;
                                }
                                else if (lStatus == 3L)
                                {
                                        joData.put(sName, "ClosedWon");
                                        break;
                                }
                                else if (lStatus == 4L)
                                {
                                        joData.put(sName, "ClosedLost");
                                        break;
                                }
                                else if (lStatus == 2L)
                                {
                                        joData.put(sName, "Inactive");
                                        break;
                                }
                        }
                }
           	 	else
           	 	{
                        joData.put(sName, c.getString(iIndex));
           	 	}
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
		// After processing the record we need to remap the wireless_id if it changed
		if(bWasNew==true)
		{
			ContentValues vValues = new ContentValues();
			vValues.put("wirelessID", sWirelessID);
			App.DB.updateDeal(c.getLong(0), vValues);
			addToIdMap('O', c.getLong(0), sWirelessID);
			m_mapAddsO.put(sWirelessID, true);
		}
		
		Log.d("USBPacketSync", "getDeal() returning " + c.getString(1));
		
		return joData;
    }
    
    private String getCategoryColorList(String sCategories)
    {
    	String sColors = "";
    	
    	if(sCategories!=null)
    	{
    		String[] asCategories = sCategories.split(";");
    		int iLength = asCategories.length;
    		for(int iCategory=0; iCategory<iLength; iCategory++)
    		{
    			if(asCategories[iCategory]!=null && asCategories[iCategory].length()>0)
    			{
    				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(asCategories[iCategory].toUpperCase());
    				String       sToken    = "0";
    				String       sTransId  = "-1";
    				
    				if(cCategory!=null)
    				{
    					sToken = Categories.AndroidToColor(cCategory.m_iColor);
    					sTransId = "" + cCategory.m_iColorIndex;
    				}

    				if(sColors.length()>0)
    					sColors += "\t";

    				sColors += sTransId + ":" + sToken;
    			}
    		}
    	}
    	
    	return sColors;
    }

    private Hashtable<String, Long> buildWirelessIdMap(int iTableId)
    {
        Hashtable<String, Long> mapWirelessToAutoid = new Hashtable<String, Long>();
        Cursor  c   = null;

        Log.d("USBPacketSync", "buildWirelessIdMap(" + (char)iTableId + ")");

        if(App.DB!=null)
        {
            String[] asColumns = {"_id", "wirelessID"};
            switch(iTableId)
            {
                case 'A':
                    c = App.DB.getContacts(asColumns, null, null);
                    break;

                case 'D':
                    c = App.DB.getEvents(asColumns, null, null, null);
                    break;

                case 'H':
                    c = History.getHistory(asColumns, null, null, null);
                    break;

                case 'M':
                    c = App.DB.getMemos(asColumns, null, null, null);
                    break;

                case 'O':
                    c = App.DB.getDeals(asColumns, null, null, null);
                    break;

                case 'T':
                    c = App.DB.getTasks(asColumns, null, null, null);
                    break;

                case 'X':
                    c = App.DB.getExpenses(asColumns, null, null, null);
                    break;

                case 'Y':
                    c = App.DB.getCategoryCursor();
                    break;
            }

            if(c!=null)
            {
                if(c.moveToFirst()==true)
                {
                    long   lAutoid      = 0;
                    String sWirelessId  = "";

                    do
                    {
                        lAutoid     = c.getLong(0);
                        sWirelessId = c.getString(1);

                        if(lAutoid!=0 && sWirelessId!=null && sWirelessId.length()>0)
                            mapWirelessToAutoid.put(sWirelessId, lAutoid);

                    } while(c.moveToNext()==true);
                }

                c.close();
                c = null;
            }

        }

        return mapWirelessToAutoid;
    }

    private void addToIdMap(int iTableId, long lAutoid, String sWirelessId)
    {
        if(lAutoid==0)
        {
            Log.d("USBPacketSync", "addToIdMap() failed, invalid id");
            return;
        }

        if(sWirelessId==null)
        {
            Log.d("USBPacketSync", "addToIdMap() failed, invalid wireless id");
            return;
        }

        switch(iTableId)
        {
            case 'A':
                if(m_mapWirelessToAutoidA!=null)
                    m_mapWirelessToAutoidA.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseA!=null)
                    m_mapWirelessToAutoidReverseA.put(lAutoid, sWirelessId);
                break;

            case 'D':
                if(m_mapWirelessToAutoidD!=null)
                    m_mapWirelessToAutoidD.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseD!=null)
                    m_mapWirelessToAutoidReverseD.put(lAutoid, sWirelessId);
                break;

            case 'H':
                if(m_mapWirelessToAutoidH!=null)
                    m_mapWirelessToAutoidH.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseH!=null)
                    m_mapWirelessToAutoidReverseH.put(lAutoid, sWirelessId);
                break;

            case 'M':
                if(m_mapWirelessToAutoidM!=null)
                    m_mapWirelessToAutoidM.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseM!=null)
                    m_mapWirelessToAutoidReverseM.put(lAutoid, sWirelessId);
                break;

            case 'O':
                if(m_mapWirelessToAutoidO!=null)
                    m_mapWirelessToAutoidO.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseO!=null)
                    m_mapWirelessToAutoidReverseO.put(lAutoid, sWirelessId);
                break;

            case 'T':
                if(m_mapWirelessToAutoidT!=null)
                    m_mapWirelessToAutoidT.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseT!=null)
                    m_mapWirelessToAutoidReverseT.put(lAutoid, sWirelessId);
                break;

            case 'X':
                if(m_mapWirelessToAutoidX!=null)
                    m_mapWirelessToAutoidX.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseX!=null)
                    m_mapWirelessToAutoidReverseX.put(lAutoid, sWirelessId);
                break;

            case 'Y':
                if(m_mapWirelessToAutoidY!=null)
                    m_mapWirelessToAutoidY.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseY!=null)
                    m_mapWirelessToAutoidReverseY.put(lAutoid, sWirelessId);
                break;
        }
    }
    
    //Record types are identified by their letter code
    private void changeIdMap(int iTableId, long lAutoID, String sWireless, String sWirelessOld) {
        switch(iTableId) {
        case 'A':
            if (m_mapWirelessToAutoidA != null) {
                m_mapWirelessToAutoidA.remove(sWirelessOld);
                m_mapWirelessToAutoidA.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseA != null) {
                m_mapWirelessToAutoidReverseA.remove(lAutoID);
                m_mapWirelessToAutoidReverseA.put(lAutoID, sWireless);
            }
            break;
        case 'T':
            if (m_mapWirelessToAutoidT != null) {
                m_mapWirelessToAutoidT.remove(sWirelessOld);
                m_mapWirelessToAutoidT.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseT != null) {
                m_mapWirelessToAutoidReverseT.remove(lAutoID);
                m_mapWirelessToAutoidReverseT.put(lAutoID, sWireless);
            }
            break;
        case 'D':
            if (m_mapWirelessToAutoidD != null) {
                m_mapWirelessToAutoidD.remove(sWirelessOld);
                m_mapWirelessToAutoidD.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseD != null) {
                m_mapWirelessToAutoidReverseD.remove(lAutoID);
                m_mapWirelessToAutoidReverseD.put(lAutoID, sWireless);
            }
            break;
        case 'M':
            if (m_mapWirelessToAutoidM != null) {
                m_mapWirelessToAutoidM.remove(sWirelessOld);
                m_mapWirelessToAutoidM.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseM != null) {
                m_mapWirelessToAutoidReverseM.remove(lAutoID);
                m_mapWirelessToAutoidReverseM.put(lAutoID, sWireless);
            }
            break;
        case 'H':
            if (m_mapWirelessToAutoidH != null) {
                m_mapWirelessToAutoidH.remove(sWirelessOld);
                m_mapWirelessToAutoidH.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseH != null) {
                m_mapWirelessToAutoidReverseH.remove(lAutoID);
                m_mapWirelessToAutoidReverseH.put(lAutoID, sWireless);
            }
            break;
        case 'X':
            if (m_mapWirelessToAutoidX != null) {
                m_mapWirelessToAutoidX.remove(sWirelessOld);
                m_mapWirelessToAutoidX.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseX != null) {
                m_mapWirelessToAutoidReverseX.remove(lAutoID);
                m_mapWirelessToAutoidReverseX.put(lAutoID, sWireless);
            }
            break;
        case 'Y':
            if (m_mapWirelessToAutoidY != null) {
                m_mapWirelessToAutoidY.remove(sWirelessOld);
                m_mapWirelessToAutoidY.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseY != null) {
                m_mapWirelessToAutoidReverseY.remove(lAutoID);
                m_mapWirelessToAutoidReverseY.put(lAutoID, sWireless);
            }
            break;
        case 'O':
            if (m_mapWirelessToAutoidO != null) {
                m_mapWirelessToAutoidO.remove(sWirelessOld);
                m_mapWirelessToAutoidO.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseO != null) {
                m_mapWirelessToAutoidReverseO.remove(lAutoID);
                m_mapWirelessToAutoidReverseO.put(lAutoID, sWireless);
            }
            break;
        }
    }

    private Hashtable<Long, String> buildWirelessIdMapReverse(Hashtable<String, Long> mapWirelessId) {
        Hashtable<Long, String> mapAutoIdToWireless = null;
        if (mapWirelessId == null) return mapAutoIdToWireless;

        Log.d("USBPacketSync", "buildWirelessIdMapReverse()");
        mapAutoIdToWireless = new Hashtable<Long, String>();
        
        Enumeration<String> e = mapWirelessId.keys();
        while(e.hasMoreElements()) {
            String sWS = e.nextElement();
            mapAutoIdToWireless.put(mapWirelessId.get(sWS), sWS);
        }
        
        return mapAutoIdToWireless;
    }

    private long getAutoIdFromPPPId(int iRecordType, String sWireless) {
        Long lAutoID = null;
        
        switch(iRecordType) {
        case 'A':
            if (m_mapWirelessToAutoidA == null)
                m_mapWirelessToAutoidA = buildWirelessIdMap('A');
            lAutoID = m_mapWirelessToAutoidA.get(sWireless);
            break;
        case 'T':
            if (m_mapWirelessToAutoidT == null)
                m_mapWirelessToAutoidT = buildWirelessIdMap('T');
            lAutoID = m_mapWirelessToAutoidT.get(sWireless);
            break;
        case 'D':
            if (m_mapWirelessToAutoidD == null)
                m_mapWirelessToAutoidD = buildWirelessIdMap('D');
            lAutoID = m_mapWirelessToAutoidD.get(sWireless);
            break;
        case 'M':
            if (m_mapWirelessToAutoidM == null)
                m_mapWirelessToAutoidM = buildWirelessIdMap('M');
            lAutoID = m_mapWirelessToAutoidM.get(sWireless);
            break;
        case 'H':
            if (m_mapWirelessToAutoidH == null)
                m_mapWirelessToAutoidH = buildWirelessIdMap('H');
            lAutoID = m_mapWirelessToAutoidH.get(sWireless);
            break;
        case 'X':
            if (m_mapWirelessToAutoidX == null)
                m_mapWirelessToAutoidX = buildWirelessIdMap('X');
            lAutoID = m_mapWirelessToAutoidX.get(sWireless);
            break;
        case 'Y':
            if (m_mapWirelessToAutoidY == null)
                m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
            lAutoID = m_mapWirelessToAutoidY.get(sWireless);
            break;
        case 'O': 
            if (m_mapWirelessToAutoidO == null)
                m_mapWirelessToAutoidO = buildWirelessIdMap('O');
            lAutoID = m_mapWirelessToAutoidO.get(sWireless);
            break;
        }
        
        if (lAutoID == null)
            return 0;
        
        return lAutoID.longValue();
    }

    private String getPPPIdFromAutoId(int iRecordType, long lAutoID) {
        switch(iRecordType) {
        case 'A':
            if (m_mapWirelessToAutoidA == null)
                m_mapWirelessToAutoidA = buildWirelessIdMap('A');
            if (m_mapWirelessToAutoidReverseA == null)
                m_mapWirelessToAutoidReverseA = buildWirelessIdMapReverse(m_mapWirelessToAutoidA);
            return m_mapWirelessToAutoidReverseA.get(lAutoID);
        case 'T':
            if (m_mapWirelessToAutoidT == null)
                m_mapWirelessToAutoidT = buildWirelessIdMap('T');
            if (m_mapWirelessToAutoidReverseT == null)
                m_mapWirelessToAutoidReverseT = buildWirelessIdMapReverse(m_mapWirelessToAutoidT);
            return m_mapWirelessToAutoidReverseT.get(lAutoID);
        case 'D':
            if (m_mapWirelessToAutoidD == null)
                m_mapWirelessToAutoidD = buildWirelessIdMap('D');
            if (m_mapWirelessToAutoidReverseD == null)
                m_mapWirelessToAutoidReverseD = buildWirelessIdMapReverse(m_mapWirelessToAutoidD);
            return m_mapWirelessToAutoidReverseD.get(lAutoID);
        case 'M':
            if (m_mapWirelessToAutoidM == null)
                m_mapWirelessToAutoidM = buildWirelessIdMap('M');
            if (m_mapWirelessToAutoidReverseM == null)
                m_mapWirelessToAutoidReverseM = buildWirelessIdMapReverse(m_mapWirelessToAutoidM);
            return m_mapWirelessToAutoidReverseM.get(lAutoID);
        case 'H':
            if (m_mapWirelessToAutoidH == null)
                m_mapWirelessToAutoidH = buildWirelessIdMap('H');
            if (m_mapWirelessToAutoidReverseH == null)
                m_mapWirelessToAutoidReverseH = buildWirelessIdMapReverse(m_mapWirelessToAutoidH);
            return m_mapWirelessToAutoidReverseH.get(lAutoID);
        case 'X':
            if (m_mapWirelessToAutoidX == null)
                m_mapWirelessToAutoidX = buildWirelessIdMap('X');
            if (m_mapWirelessToAutoidReverseX == null)
                m_mapWirelessToAutoidReverseX = buildWirelessIdMapReverse(m_mapWirelessToAutoidX);
            return m_mapWirelessToAutoidReverseX.get(lAutoID);
        case 'Y':
            if (m_mapWirelessToAutoidY == null)
                m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
            if (m_mapWirelessToAutoidReverseY == null)
                m_mapWirelessToAutoidReverseY = buildWirelessIdMapReverse(m_mapWirelessToAutoidY);
            return m_mapWirelessToAutoidReverseY.get(lAutoID);
        case 'O': 
            if (m_mapWirelessToAutoidO == null)
                m_mapWirelessToAutoidO = buildWirelessIdMap('O');
            if (m_mapWirelessToAutoidReverseO == null)
                m_mapWirelessToAutoidReverseO = buildWirelessIdMapReverse(m_mapWirelessToAutoidO);
            return m_mapWirelessToAutoidReverseO.get(lAutoID);
        }
        return null;
    }

    private static final long StringToDate(String sDateString) {
        return StringToDate(sDateString, false);
    }
        
    private static final long StringToDate(String sDateString, boolean bLocalTime) {
        long lDate = 0;
        SimpleDateFormat dateFormat = null;
        if (sDateString.length() > 18)
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        if (!bLocalTime)
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            if ((sDateString.length() > 0) && (!sDateString.contains("0000"))) {
                sDateString = sDateString.replace("T", " "); //Accept a 'T' between date and time
                lDate = dateFormat.parse(sDateString).getTime();
            }
        } catch (Exception e) {
            Log.e("USBPacketSync", "StringToDate(" + sDateString + ")", e);
        }
        
        return lDate;
    }

    private static final String DateToString(long lDate) {
        return DateToString(lDate, false);
    }
    
    private static final String DateToString(long lDate, boolean bLocalTime) {
        String sDateString = "";
        if (lDate == 0) return sDateString;

        Date dateTime = new Date(lDate);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateTime = new Date(lDate);
            
            if (!bLocalTime)
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            sDateString = dateFormat.format(dateTime);
        } catch (Exception e) {
            Log.e("USBPacketSync", "DateToString() ", e);
            sDateString = null;
        }
        
        return sDateString;        
    }
    
    //Cache expense currencies, types and methods as needed.
    private ClSqlDatabase.ExpenseCurrencyInfo getExpenseCurrencyInfo(long lID) {
        if (m_hashExpenseCurrencies == null)
            m_hashExpenseCurrencies = App.DB.getExpenseCurrencyInfoMap();
        
        if (m_hashExpenseCurrencies.containsKey(lID))
            return m_hashExpenseCurrencies.get(lID);
        
        return null;
    }
    
    private ClSqlDatabase.ExpenseMethodInfo getExpensePaymentMethod(long lID) {
        if (m_hashExpensePaymentMethods == null)
            m_hashExpensePaymentMethods = App.DB.getExpenseMethodInfoMap();
        
        if (m_hashExpensePaymentMethods.containsKey(lID))
            return m_hashExpensePaymentMethods.get(lID);

        return null;
    }

    private ClSqlDatabase.ExpenseTypeInfo getExpenseTypeInfo(long lID) {
        if (m_hashExpenseTypes == null)
            m_hashExpenseTypes = App.DB.getExpenseTypeMap();
        
        if (m_hashExpenseTypes.containsKey(lID))
            return m_hashExpenseTypes.get(lID);

        return null;
    }

    //Cache expense currencies, types and methods as needed, optionally adding missing ones.
    private ClSqlDatabase.ExpenseCurrencyInfo getExpenseCurrencyInfo(String sName, boolean bAddIfNotFound) {
        if (m_hashExpenseCurrencies == null)
            m_hashExpenseCurrencies = App.DB.getExpenseCurrencyInfoMap();
        
        if (m_hashExpenseCurrenciesFromString == null) {
            m_hashExpenseCurrenciesFromString = new HashMap<String, ClSqlDatabase.ExpenseCurrencyInfo>();
            for (ClSqlDatabase.ExpenseCurrencyInfo eci : m_hashExpenseCurrencies.values()) {
                m_hashExpenseCurrenciesFromString.put(eci.Symbol.toUpperCase(), eci);
            }
        }
        
        ClSqlDatabase.ExpenseCurrencyInfo eci = null;
        if (m_hashExpenseCurrenciesFromString.containsKey(sName.toUpperCase()))
            eci = m_hashExpenseCurrenciesFromString.get(sName.toUpperCase());

        if ((eci == null) && (bAddIfNotFound)) {
            ContentValues cv = new ContentValues();
            cv.put("name", sName);
            int iDigits = 0;
            final Set<Currency> currencies = Currency.getAvailableCurrencies();
            for (Currency currency : currencies) {
                if (sName.equalsIgnoreCase(currency.getSymbol()))
                    iDigits = currency.getDefaultFractionDigits();
            }
            cv.put("digits", iDigits);
            long lID = App.DB.insertExpenseCurrency(cv);
            
            //Repopulate the hash map
            m_hashExpenseCurrencies = App.DB.getExpenseCurrencyInfoMap();
            
            eci = getExpenseCurrencyInfo(lID);
        }
        
        return eci;    
    }
    
    private ClSqlDatabase.ExpenseMethodInfo getExpensePaymentMethod(String sName, boolean bAddIfNotFound) {
        if (m_hashExpensePaymentMethods == null)
            m_hashExpensePaymentMethods = App.DB.getExpenseMethodInfoMap();
        
        if (m_hashExpensePaymentMethodsFromString == null) {
            m_hashExpensePaymentMethodsFromString = new HashMap<String, ClSqlDatabase.ExpenseMethodInfo>();
            for (ClSqlDatabase.ExpenseMethodInfo epm : m_hashExpensePaymentMethods.values()) {
                m_hashExpensePaymentMethodsFromString.put(epm.Name.toUpperCase(), epm);
            }
        }
        
        ClSqlDatabase.ExpenseMethodInfo ep = null;
        if (m_hashExpensePaymentMethodsFromString.containsKey(sName.toUpperCase()))
            ep = m_hashExpensePaymentMethodsFromString.get(sName.toUpperCase());

        if ((ep == null) && (bAddIfNotFound)) {
            ContentValues cv = new ContentValues();
            cv.put("name", sName);
            long lID = Expenses.insertMethod(cv);
            if (lID > 0) {
                ep = new ClSqlDatabase.ExpenseMethodInfo();
                ep.ID = lID;
                ep.Name = sName;
                m_hashExpensePaymentMethods.put(ep.ID, ep);
                m_hashExpensePaymentMethodsFromString.put(ep.Name.toUpperCase(), ep);
            }
        }
        
        return ep;    
    }

    private ClSqlDatabase.ExpenseTypeInfo getExpenseTypeInfo(String sName, boolean bAddIfNotFound) {
        if (m_hashExpenseTypes == null)
            m_hashExpenseTypes = App.DB.getExpenseTypeMap();
        
        if (m_hashExpenseTypesFromString == null) {
            m_hashExpenseTypesFromString = new HashMap<String, ClSqlDatabase.ExpenseTypeInfo>();
            for (ClSqlDatabase.ExpenseTypeInfo eti : m_hashExpenseTypes.values()) {
                m_hashExpenseTypesFromString.put(eti.Name.toUpperCase(), eti);
            }
        }
        
        ClSqlDatabase.ExpenseTypeInfo eti = null;
        if (m_hashExpenseTypesFromString.containsKey(sName.toUpperCase()))
            eti = m_hashExpenseTypesFromString.get(sName.toUpperCase());

        if ((eti == null) && (bAddIfNotFound)) {
            ContentValues cv = new ContentValues();
            cv.put("name", sName);
            long lID = App.DB.insertExpenseType(cv);
            if (lID > 0) {
                eti = new ClSqlDatabase.ExpenseTypeInfo();
                eti.ID = lID;
                eti.Name = sName;
                m_hashExpenseTypes.put(eti.ID, eti);
                m_hashExpenseTypesFromString.put(eti.Name.toUpperCase(), eti);
            }
        }
        
        return eti;    
    }
    
    /**
     * All three arrays must be non-null. Empty arrays are left out of the packet. If all three are
     * empty, no file is written and the packet index does not change. Returns whether a packet
     * file was written.
     */
    private boolean sendUpdates(int iType, JSONArray jInserts, JSONArray jUpdates, JSONArray jDeletes) {
        JSONObject jFuncObj = new JSONObject();
        
        try {
            if (jInserts.length() > 0)
                jFuncObj.put("Inserts", jInserts);
            if (jUpdates.length() > 0)
                jFuncObj.put("Updates", jUpdates);
            if (jDeletes.length() > 0)
                jFuncObj.put("Deletes", jDeletes);
            
            if (jFuncObj.length() > 0) {
                //Write out the packet file and advance the packet counter
                final String sFile = getSyncFileName(m_lSyncStart, "DejaOfficeD", m_iPacketIndex, iType, true);
                Log.d("USBPacketSync", "sendUpdates(" + (char)iType + ", " + m_iPacketIndex + ") [" + jInserts.length() + " inserts, " + jUpdates.length() + " updates, " + jDeletes.length() + " deletes]");
                jFuncObj.put("SyncID", m_sSyncID);
                Log.d("USBPacketSync", "Sending Data (" + sFile + "):\n" + jFuncObj.toString());
                if (Utility.stringToFile(sFile, jFuncObj.toString())) {
                    m_iPacketIndex++; //It wrote successfully move to the next file
                    return true;
                }
            }
        }
        catch(JSONException e) {
            Log.d("USBPacketSync", "sendUpdates() " + e);
            return false;
        }

        return false;
    }
    

	private String getSyncFileName(String csFilename, boolean bFullPath)
	{
		return getSyncFileName(m_lSyncStart, getContext(), csFilename, 0, 0, bFullPath);
	}
	
	private static String getSyncFileName(long lSyncStart, Context context, String csFilename, boolean bFullPath)
	{
		return getSyncFileName(lSyncStart, context, csFilename, 0, 0, bFullPath);
	}
	
	private String getSyncFileName(long lSyncStart, String csFilename, int iIndex, int iType, boolean bFullPath)
	{
		return getSyncFileName(lSyncStart, getContext(), csFilename, iIndex, iType, bFullPath);
	}

	private static String getSyncFileName(long lSyncStart, Context context, String csFilename, int iIndex, int iType, boolean bFullPath)
	{
		if (csFilename == null || csFilename.length() == 0)
			return "";

		if (csFilename != null && csFilename.indexOf(".txt")>=0)
			return csFilename;

		if (iType != 0)
			csFilename = csFilename + (char)iType;
		
		if (iIndex > 0)
			csFilename = csFilename + "_" + Integer.toString(iIndex);
		csFilename = csFilename + ".txt";
		
		if (bFullPath)
			csFilename = getSyncDataPath(context, lSyncStart) + "/"+csFilename;
		return csFilename;
	}
	
	private static String getPictureFileName(long lSyncStart, Context context, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		String csFilename = getSyncFileName(lSyncStart, context, bRemote?"DejaOfficeRP":"DejaOfficeRD", iIndex, iType, bFullPath);
		csFilename = csFilename.replace(".txt", ".dat");
		
		return csFilename;
	}
	
	private String getPictureFileName(long lSyncStart, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		return getPictureFileName(lSyncStart, getContext(), bRemote, iIndex, iType, bFullPath);
	}
	
	private static String getAttachmentFileName(long lSyncStart, Context context, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		String csFilename = getSyncFileName(lSyncStart, context, bRemote?"DejaOfficeAP":"DejaOfficeAD", iIndex, iType, bFullPath);
		csFilename = csFilename.replace(".txt", ".dat");
		
		return csFilename;
	}
	
	private String getAttachmentFileName(long lSyncStart, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		return getAttachmentFileName(lSyncStart, getContext(), bRemote, iIndex, iType, bFullPath);
	}
	
	private String packetFileNameToDeviceFileName(String csFileName)
	{
		return getSyncDataPath(getContext())+"/"+csFileName;
	}
	
	private String deviceFileNameToPacketFileName(String csFileName)
	{
		File file = new File(csFileName);
		return file.getName();
	}

	private boolean isAdd(int iType, String sApplicationId)
	{
		if (sApplicationId == null || sApplicationId.length() == 0)
			return false;

		boolean bReturn = false;
		try
		{
			switch (iType)
			{
			    case 'A':
			    	if (m_mapAddsA.containsKey(sApplicationId) == true)
			    		return m_mapAddsA.get(sApplicationId);
			    	break;
		
			    case 'D':
			    	if (m_mapAddsD.containsKey(sApplicationId) == true)
			    		return m_mapAddsD.get(sApplicationId);
			    	break;
			    	
			    case 'T':
			    	if (m_mapAddsT.containsKey(sApplicationId) == true)
			    		return m_mapAddsT.get(sApplicationId);
			    	break;
			    	
			    case 'M':
			    	if (m_mapAddsM.containsKey(sApplicationId) == true)
			    		return m_mapAddsM.get(sApplicationId);
			    	break;
			    	
			    case 'H':
			    	if (m_mapAddsH.containsKey(sApplicationId) == true)
			    		return m_mapAddsH.get(sApplicationId);
			    	break;
			    	
			    case 'Y':
			    	if (m_mapAddsY.containsKey(sApplicationId) == true)
			    		return m_mapAddsY.get(sApplicationId);
			    	break;
	
			    case 'X':
			    	if (m_mapAddsX.containsKey(sApplicationId) == true)
			    		return m_mapAddsX.get(sApplicationId);
			    	break;
	
			    case 'O':
			    	if (m_mapAddsO.containsKey(sApplicationId) == true)
			    		return m_mapAddsO.get(sApplicationId);
			    	break;
			    	
			    default:
     		 	break;
			}        
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "isAdd()", e);
		}        

		return bReturn;
	}

	private void createSyncCompleteFile()
	{
		Log.d("USBPacketSync", "createSyncCompleteFile()");

		try
		{
			JSONObject jo = new JSONObject();

			Calendar cal = Calendar.getInstance();

			jo.put("SyncID", m_sSyncID);
			jo.put("App", App.getAppName(getContext(), false, false));
			jo.put("Version", App.getAppVersion(getContext()));
			jo.put("CurrentTimeUtc", DateToString(cal.getTimeInMillis(), false));
			jo.put("CurrentTimeLocal", DateToString(cal.getTimeInMillis(), true));
			jo.put("DeviceID", DejaLink.getUniqueDeviceID(getContext()));
			if (m_csFCMID != null && m_csFCMID.length() > 0)
				jo.put("FCMID", m_csFCMID);
			
			if (m_bRereadHH)
				jo.put("RereadDevice", true);

			String csFileName = getSyncFileName("DejaOfficeC", true);
			Log.d("USBPacketSync", "createSyncCompleteFile() creating file: "+csFileName);
			Utility.stringToFile(csFileName, jo.toString());
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "createSyncCompleteFile()", e);
		}
	}

	private void waitForSyncComplete()
	{
		Log.d("USBPacketSync", "waitForSyncComplete() START");
		try
		{
			updateDisplay(SyncStage.WaitPC, 50);
			String csFileName = getSyncFileName("DejaOfficeC", true);
			File fileComplete = new File(csFileName);

			while (fileComplete.exists())
			{
				if (m_bCancel)
					break;
					
				Log.d("USBPacketSync", "waitForSyncComplete() Waiting...");
				Thread.sleep(5000);
			}           
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "waitForSyncComplete()", e);
		}
		Log.d("USBPacketSync", "waitForSyncComplete() END");
		return;
	}
	
	private int getSyncFileIndex(String csFileName)
	{
		if (csFileName == null || csFileName.length() == 0)
			return -1;

		try
		{
			int iIndex = csFileName.lastIndexOf(".");
			if (iIndex >= 0)
			{
				csFileName = csFileName.substring(0, iIndex);
				iIndex = csFileName.lastIndexOf("_");
				if (iIndex >= 0)
				{
					csFileName = csFileName.substring(iIndex + 1);
					
					return Integer.parseInt(csFileName);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "getSyncFileIndex() failed to find index for: "+csFileName);
		}

		return -1;
	}

	private JSONObject getData(int iCurrentTypeIndex, boolean bReread)
	{
		int iCurrentType = m_iTypes[iCurrentTypeIndex];
		int iReadIndex = 0;

		switch (iCurrentType)
		{
		    case 'A':
		    	iReadIndex = m_iReadIndexA;
		    	break;
	
		    case 'D':
		    	iReadIndex = m_iReadIndexD;
		    	break;
		    	
		    case 'T':
		    	iReadIndex = m_iReadIndexT;
		    	break;
		    	
		    case 'M':
		    	iReadIndex = m_iReadIndexM;
		    	break;
		    	
		    case 'H':
		    	iReadIndex = m_iReadIndexH;
		    	break;
		    	
		    case 'Y':
		    	iReadIndex = m_iReadIndexY;
		    	break;

		    case 'X':
		    	iReadIndex = m_iReadIndexX;
		    	break;

		    case 'O':
		    	iReadIndex = m_iReadIndexO;
		    	break;

		    default:
     		 	break;
		}
		
		if (bReread || iReadIndex < 0)
			iReadIndex = 1;
		
		int iIndex = iReadIndex;
	
		String csFileName = getSyncFileName(m_lSyncStart, "DejaOfficeP", iIndex, iCurrentType, true);
		
		// If the expected packet file is missing, use the lowest existing index at or above it
		if (new File(csFileName).exists() == false)
		{
			String csBaseName = getSyncFileName(m_lSyncStart, "DejaOfficeP", 0, iCurrentType, false);
			String csFilter = csBaseName.substring(0, csBaseName.lastIndexOf(".")).toUpperCase();
			
			File folder = new File(getSyncDataPath(getContext()));
			String[] asFiles = folder.list();
			if (asFiles != null && asFiles.length > 0)
			{
				int iIndexFound = 0;
				for (String csFile : asFiles)
				{
					csFile = csFile.toUpperCase();
					if (csFile.startsWith(csFilter))
					{
						int iFileIndex = getSyncFileIndex(csFile);
						if (iFileIndex>=iIndex && (iIndexFound==0 || iFileIndex < iIndexFound))
							iIndexFound = iFileIndex;
					}
				}
				if (iIndexFound==0)
					iIndex = 0;
				else
				{
					iIndex = iIndexFound;
					csFileName = getSyncFileName(m_lSyncStart, "DejaOfficeP", iIndex, iCurrentType, true);
				}
			}
		}
		
		JSONObject joReturn = null;
		if (iIndex > 0)
		{
			// Read the packet file contents into a string
			Log.d("USBPacketSync", "getData() Reading file: "+csFileName);
			String csData = Utility.fileToString(csFileName);
	
			try
			{
				if (csData != null)
					joReturn = new JSONObject(csData);
				else
				{
					Log.d("USBPacketSync", "Failed to read data file");
				}
			}
			catch (Exception e)
			{
				Log.e("USBPacketSync", "getData() failed to parse packet json", e);
			}
		}

		switch (iCurrentType)
		{
		    case 'A':
		    	m_iReadIndexA = iIndex + 1;
		    	break;
	
		    case 'D':
		    	m_iReadIndexD = iIndex + 1;
		    	break;
		    	
		    case 'T':
		    	m_iReadIndexT = iIndex + 1;
		    	break;
		    	
		    case 'M':
		    	m_iReadIndexM = iIndex + 1;
		    	break;
		    	
		    case 'H':
		    	m_iReadIndexH = iIndex + 1;
		    	break;
		    	
		    case 'Y':
		    	m_iReadIndexY = iIndex + 1;
		    	break;

		    case 'X':
		    	m_iReadIndexX = iIndex + 1;
		    	break;

		    case 'O':
		    	m_iReadIndexO = iIndex + 1;
		    	break;

		    default:
     		 	break;
		}
		
		if (joReturn != null)
			Log.d("USBPacketSync", "getData() returning records");
		else
		{
			Log.d("USBPacketSync", "getData() no more records");			
		}

		return joReturn;
	}
        
	
	private byte[] getBinaryData(String csFileName)
	{
		byte[] pData = null;
		
		File file = new File(csFileName);
		if (file.exists())
		{
			pData = Utility.fileToBinary(file.getPath());
		}		
		
		return pData;
	}

	private void processDeleteBatch(JSONArray ja, SyncStage eStage, int iEndPercent)
	{
		if (ja == null || ja.length() == 0)
			return;
		
		try
		{
			for (int i=0; !m_bCancel && i<ja.length(); i++)
			{
				Log.d("USBPacketSync", "processDeleteBatch() "+i+" of "+(ja.length()));
				String csApplicationId = ja.getString(i);
				if (csApplicationId == null || csApplicationId.length() <= 0)
					continue;
				
				deleteRecord(csApplicationId, m_iCurrentType);
			}        
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "processDeleteBatch()", e);
		}	
		
		Log.d("USBPacketSync", "processDeleteBatch() END");
	}

	private void processUpdateBatch(JSONArray ja, SyncStage eStage, int iEndPercent)
	{
		if (ja == null)
			return;
		
		try
		{
			for (int i=0; !m_bCancel && i<ja.length(); i++)
			{
				Log.d("USBPacketSync", "processUpdateBatch() "+i+" of "+(ja.length()));
				JSONObject jo = ja.getJSONObject(i);
				
				// Per-record progress only for small batches without an end percent
				if (iEndPercent == 0 && ja.length() < 100)
					updateDisplay(eStage, i, ja.length());
				else
					updateDisplay(eStage, iEndPercent, 5);
						
				if (updateRecord(jo, m_iCurrentType) == false)
					break;
			}
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "processUpdatePacket()", e);
		}

		Log.d("USBPacketSync", "processUpdateBatch() END");
	}
        

	private void deleteRecord(String csApplicationId, int iType)
	{
		long lActionID = getAutoIdFromPPPId(iType, csApplicationId);
		Log.d("USBPacketSync", "deleteRecord("+lActionID+", "+csApplicationId+", "+(char)iType+")");
		switch (iType)
		{
		    case 'A':
		    	if (m_bSyncToAndroidContact && m_cContactsSync != null)
		    	{
		    		m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lActionID));
		    	}
		    	else
		    		App.DB.createDeletedEntry(ClxContacts.CONTENT_URI, lActionID);
		    	App.DB.deleteContact(lActionID);
		    	m_mapSyncedAutoidA.put(lActionID, true);
		    	break;

		    case 'D':
		    	{
		    		long lEventID = lActionID;
		    		Cursor cursor = App.DB.getEvent(lEventID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(22));
		    			}
		    			cursor.close();
		    		}
		    		if (m_bSyncToAndroidCalendar && m_cCalendarSync != null)
		    		{
		    			m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lEventID));
		    		}
		    		else
		    			App.DB.createDeletedEntry(Events.CONTENT_URI, lEventID);
		    		App.DB.deleteEvent(lEventID);
		    		if (App.AlarmDB != null)
		    			App.AlarmDB.deleteEventAlarm(lEventID);
		    		m_mapSyncedAutoidD.put(lEventID, true);
		    	}
		    	break;

		    case 'T':
		    	{
		    		Cursor cursor = App.DB.getTask(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(15));
		    			}
		    			cursor.close();
		    		}
		    		App.DB.createDeletedEntry(Tasks.CONTENT_URI, lActionID);
		    		App.DB.deleteTask(lActionID);
		    		if (App.AlarmDB != null)
		    			App.AlarmDB.deleteTaskAlarm(lActionID);
		    		m_mapSyncedAutoidT.put(lActionID, true);
		    	}
		    	break;
		    	
		    case 'M':
		    	{
		    		Cursor cursor = App.DB.getMemo(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(10));
		    			}
		    			cursor.close();
		    		}
		    		App.DB.deleteMemo(lActionID);
		    		m_mapSyncedAutoidM.put(lActionID, true);
		    	}
		        break;
		    	
		    case 'H':
		    	{
		    		Cursor cursor = History.getRecord(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(12));
		    			}
		    			cursor.close();
		    		}
		    		History.delete(lActionID);
		    		m_mapSyncedAutoidH.put(lActionID, true);
		    	}
		        break;
		    	
		    case 'Y':
		    	App.DB.deleteCategory(lActionID);
		    	m_mapSyncedAutoidY.put(lActionID, true);
		        break;

		    case 'X':
		    	{
		    		Cursor cursor = App.DB.getExpense(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(14));
		    			}
		    			cursor.close();
		    		}
		    		App.DB.deleteExpense(lActionID);
		    		m_mapSyncedAutoidX.put(lActionID, true);
		    	}
		        break;

		    case 'O':
		    	App.DB.deleteDeal(lActionID);
		    	m_mapSyncedAutoidO.put(lActionID, true);
		    	break;

		    default:
     		 	break;
		}        
	}

	private boolean updateRecord(JSONObject jo, int iType)
	{
		Log.d("USBPacketSync", "updateRecord() type "+iType);
		try
		{
			String csApplicationId = jo.getString("Id");
			long lActionID = getAutoIdFromPPPId(iType, csApplicationId);
			
			switch (iType)
			{
                case 'A':
                	lActionID = updateContact(lActionID, csApplicationId, jo);
                    break;

                case 'D':
                	lActionID = updateEvent(lActionID, csApplicationId, jo);
                    break;
        		    	
                case 'T':
                	lActionID = updateTask(lActionID, csApplicationId, jo);
                    break;
        		    	
                case 'M':
                	lActionID = updateMemo(lActionID, csApplicationId, jo);
                    break;
        		    	
                case 'H':
                	lActionID = updateHistory(lActionID, csApplicationId, jo);
                	break;
        		    	
                case 'Y':
                	lActionID = updateCategory(lActionID, csApplicationId, jo);
                	break;

                case 'X':
                	lActionID = updateExpense(lActionID, csApplicationId, jo);
                	break;

                case 'O':
                	lActionID = updateDeal(lActionID, csApplicationId, jo);
                	break;

                default:
                	break;
			}        
			
			// Update the attachments
			if (m_bSyncAttachments && isAttachmentsSupportedByType(iType) && jo.has("Attachments"))
			{
				String csAttachmentInfo = jsonGetString(jo, "Attachments");
				updateDJOAttachments(lActionID, csAttachmentInfo, CL_Tables.clTypeToDJOType(iType));
			}
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "updateRecord()", e);
		}	

		return true;
	}
	
	private static String jsonGetString(JSONObject jo, String csField)
	{
		String csValue = "";
		try{csValue = jo.getString(csField);} catch(JSONException e){};
		return csValue;
	}
	
	private static int jsonGetInt(JSONObject jo, String csField, int iDefault)
	{
		int iValue = iDefault;
		try{iValue = jo.getInt(csField);} catch(JSONException e){};
		return iValue;
	}
	
	private static long jsonGetLong(JSONObject jo, String csField, long lDefault)
	{
		long lValue = lDefault;
		try{lValue = jo.getLong(csField);} catch(JSONException e){};
		return lValue;
	}
	
	private static long jsonGetDate(JSONObject jo, String csField)
	{
		return StringToDate(jsonGetString(jo, csField));
	}
	
	private static boolean jsonGetBoolean(JSONObject jo, String csField, boolean bDefault)
	{
		boolean bValue = bDefault;
		try{bValue = jo.getBoolean(csField);} catch(JSONException e){};
		return bValue;
	}
	
	private static JSONObject jsonGetObject(JSONObject jo, String csField)
	{
		JSONObject joReturn = null;
		try{joReturn = jo.getJSONObject(csField);} catch(JSONException e){};
		return joReturn;
	}
	
	private static JSONArray jsonGetArray(JSONObject jo, String csField)
	{
		JSONArray jaReturn = null;
		try{jaReturn = jo.getJSONArray(csField);} catch(JSONException e){};
		return jaReturn;
	}
	
	private long updateContact(long lId, String sWirelessID, JSONObject jsonContact) {
        final String TAG = "USBPacketSync";
		ContentValues	values  = new ContentValues();
		boolean			bNew	= true;
		
		if(lId < 0)
			bNew = true;
		else if(lId == 0) {
            bNew = true;
		} else
			bNew = false;
		
		Cursor cElement = null;

		// Remember the existing address details so that the lat/long and map files
        // can be kept for addresses that did not change.
        //
        // Only done when editing an existing record by autoid.
		ArrayList<ExistingAddressInfo> arrayAddrInfo = new ArrayList<USBPacketSync.ExistingAddressInfo>();
		if(!bNew) {
			cElement = App.DB.getContact(lId);
			if(cElement != null) {
				if(cElement.moveToFirst() == true) {
					for(int i=1; i<=3; i++) {
						ExistingAddressInfo newInfo = new ExistingAddressInfo();
						newInfo.AddressFreeform = cElement.getString(ClxContacts.Fields.getAddressFreeformAddressCol(i));
						newInfo.MapFile 		= cElement.getString(ClxContacts.Fields.getAddressMapFileCol(i));
						newInfo.MapFileOther 	= cElement.getString(ClxContacts.Fields.getAddressMapFileOtherCol(i));
						newInfo.Latitude 		= cElement.getDouble(ClxContacts.Fields.getAddressLatitudeCol(i));
						newInfo.Longitude 		= cElement.getDouble(ClxContacts.Fields.getAddressLongitudeCol(i));
						arrayAddrInfo.add(newInfo);
					}
				}
				cElement.close();
			}
		}
		
		m_iContactChangesFromPC++;
		
		String sPictureFile 	= null;
		boolean bDeletePicture  = false;
        boolean bPictureFound   = false; // set when the packet names a picture file for the contact
		String sCategories 		= "";
		String sCategoryColors	= null;
		String sMainName        = null;

        // the linked contacts are queued and handled after the contact is saved
        String sLinkedEmails = null;
        String sLinkedPhones = null;

		Iterator<Map.Entry<String, Short>> it = m_sMapA.entrySet().iterator();
	    while ( it.hasNext() ) {
	    	try 	{
	    		Map.Entry<String, Short> pairs = it.next();
	    		String sJsonField	= pairs.getKey();
	    		short  iFieldId		= pairs.getValue();
	    		String sValue		= "";
	    		boolean bExists		= false;
	    		
	    		if(jsonContact.has(sJsonField)) {
	    			sValue	= jsonContact.getString(sJsonField);
	    			bExists	= true;
	    		}

				if(iFieldId == 127) { // categories
					sCategories = sValue.replace('\t', ';');
					sCategoryColors = jsonGetString(jsonContact, "CategoryColors");
				} else if(iFieldId == 105) {
					sValue = sValue.replace("-", "");
					if(sValue.contains("0000"))
						sValue = "";
					values.put(ClxContacts.Fields.FIELDS_ALL[iFieldId], sValue);
				} else if(iFieldId == 106) {
					sValue = sValue.replace("-", "");
					if(sValue.contains("0000"))
						sValue = "";
					values.put(ClxContacts.Fields.FIELDS_ALL[iFieldId], sValue);
				} else if(iFieldId == 108 || iFieldId == 109 || iFieldId == 110 || iFieldId == 111 ||
				          iFieldId == 112 || iFieldId == 113 || iFieldId == 114 || iFieldId == 115 ||
				          iFieldId == 116 || 
				          iFieldId == 173 || iFieldId == 174 || iFieldId == 175 || iFieldId == 176 ||
				          iFieldId == 177 || iFieldId == 178 || iFieldId == 179 || iFieldId == 180 ||
				          iFieldId == 181 || iFieldId == 182 || iFieldId == 183) {
					// user field labels

					int iIndex = 9; // field 173 is mapped to index 9
					switch(iFieldId) {
						case 108: iIndex=0; break;
						case 109: iIndex=1; break;
						case 110: iIndex=2; break;
						case 111: iIndex=3; break;
						case 112: iIndex=4; break;
						case 113: iIndex=5; break;
						case 114: iIndex=6; break;
						case 115: iIndex=7; break;
						case 116: iIndex=8; break;

						case 174: iIndex=10; break;
						case 175: iIndex=11; break;
						case 176: iIndex=12; break;
						case 177: iIndex=13; break;
						case 178: iIndex=14; break;
						case 179: iIndex=15; break;
						case 180: iIndex=16; break;
						case 181: iIndex=17; break;
						case 182: iIndex=18; break;
						case 183: iIndex=19; break;
					}

					// if is not empty
					if(sValue.length() > 0 && !sValue.equals("-")) {
						if(!(isUserFieldDefault(sValue, (iIndex+1)))) {
							m_sUserLabels[iIndex] = sValue;
						}
					}
				} else if(iFieldId == 103) { // picture file
					if(bExists == true) {
						if(sValue == null || sValue.length() == 0) {
							bDeletePicture = true;
						} else {
	                        bPictureFound = true;
							String sDeviceFile = packetFileNameToDeviceFileName(sValue);
							
							// only use the picture if the file exists
							File fData = new File(sDeviceFile);
							if(fData.exists() == true)
								sPictureFile = sDeviceFile;
						}
					}
				} else if(iFieldId == 135) { // linked contacts
					sMainName = sValue;
					sLinkedEmails = jsonGetString(jsonContact, "LinkedEmails");
					sLinkedPhones = jsonGetString(jsonContact, "LinkedPhones");
				} else
	    			values.put(ClxContacts.Fields.FIELDS_ALL[iFieldId], sValue);
			} catch(JSONException e) {
                // ignore error
                Log.d(TAG, "updateContact() Exception " + e);
			}
	    }

    	values.put("fullName", 
    			ClxContacts.createFullName(values.containsKey("firstName") ? values.getAsString("firstName") : null, 
    					values.containsKey("middleName") ? values.getAsString("middleName") : null, 
    					values.containsKey("lastName") ? values.getAsString("lastName") : null, 
    					values.containsKey("prefix") ? values.getAsString("prefix") : null, 
    					values.containsKey("suffix") ? values.getAsString("suffix") : null));

    	if(sCategories != null && sCategories.equals("-") == false) {
			values.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));

            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 1);
		}

		if(values.getAsString("notes").length() > 0)
			values.put("hasNote", new Integer(1));
		else
			values.put("hasNote", new Integer(2));

        if(lId == 0)
            values.put("hasHistory", new Integer(1));

		// create the search fields
		if(values.containsKey("fullName"))
			values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
		
		if(values.containsKey("companyName"))
			values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
		
		// packet address 1 gets label 2, address 2 label 1, address 3 label 3
		for(int i=1; i<=3; i++) {
			int iLabel = 0;
			if(i == 1)
				iLabel = 2;
			else if(i == 2)
				iLabel = 1;
			else if(i == 3)
				iLabel = 3;

			try {
				if(jsonContact.has("Address" + i) == true)
					values.put(ClxContacts.Fields.getAddressStreetAddress(i), jsonContact.getString("Address"+i));
				else
			        values.put(ClxContacts.Fields.getAddressStreetAddress(i), "");

				if(jsonContact.has("City" + i) == true)
					values.put(ClxContacts.Fields.getAddressCity(i), jsonContact.getString("City"+i));
				else
			        values.put(ClxContacts.Fields.getAddressCity(i), "");

				if(jsonContact.has("State" + i) == true)
					values.put(ClxContacts.Fields.getAddressState(i), jsonContact.getString("State"+i));
				else
			        values.put(ClxContacts.Fields.getAddressState(i), "");

				if(jsonContact.has("Zip" + i) == true)
					values.put(ClxContacts.Fields.getAddressZipCode(i), jsonContact.getString("Zip"+i));
				else
			        values.put(ClxContacts.Fields.getAddressZipCode(i), "");

				if(jsonContact.has("Country" + i) == true)
					values.put(ClxContacts.Fields.getAddressCountry(i), jsonContact.getString("Country"+i));
				else
			        values.put(ClxContacts.Fields.getAddressCountry(i), "");

		        values.put(ClxContacts.Fields.getAddressFreeFormAddress(i), 
		        		ClxContacts.createFullAddress(values.getAsString(ClxContacts.Fields.getAddressStreetAddress(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressCity(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressState(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressZipCode(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressCountry(i))));
		        
			    if(  (!values.containsKey(ClxContacts.Fields.getAddressStreetAddress(i)) || values.getAsString(ClxContacts.Fields.getAddressStreetAddress(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressCity(i)) || values.getAsString(ClxContacts.Fields.getAddressCity(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressState(i)) || values.getAsString(ClxContacts.Fields.getAddressState(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressZipCode(i)) || values.getAsString(ClxContacts.Fields.getAddressZipCode(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressCountry(i)) || values.getAsString(ClxContacts.Fields.getAddressCountry(i)).length() == 0) ) {
			        values.put(ClxContacts.Fields.getAddressLatitude(i), new Integer(0));
			        values.put(ClxContacts.Fields.getAddressLongitude(i), new Integer(0));
			        values.put(ClxContacts.Fields.getAddressFreeFormAddress(i), "");
			        values.put(ClxContacts.Fields.getAddressMapFile(i), "");
			        values.put(ClxContacts.Fields.getAddressMapFileOther(i), "");
			    }
			    
			    // check if this freeform address exists, if so, preserve the stored latitude/longitude
			    // this is so that the existing lat/long won't be lost when editing the contact
			    Iterator<ExistingAddressInfo> it2 = arrayAddrInfo.iterator();
			    while(it2.hasNext()) {
			    	ExistingAddressInfo info = it2.next();
			    	if(	info.AddressFreeform != null && 
			    		info.AddressFreeform.length() > 0 &&
			    		values.containsKey(ClxContacts.Fields.getAddressFreeFormAddress(i)) &&
			    		info.AddressFreeform.equalsIgnoreCase(values.getAsString(ClxContacts.Fields.getAddressFreeFormAddress(i))) ) {
				        values.put(ClxContacts.Fields.getAddressLatitude(i), new Double(info.Latitude));
				        values.put(ClxContacts.Fields.getAddressLongitude(i), new Double(info.Longitude));
					    values.put(ClxContacts.Fields.getAddressMapFile(i), info.MapFile);
					    values.put(ClxContacts.Fields.getAddressMapFileOther(i), info.MapFileOther);
					    Log.d(TAG, "Address index changed, copying lat/long/mapfile to new index");
			    	}
			    }
			    
			    values.put(ClxContacts.Fields.getAddressLabel(i), new Integer(iLabel));
			} catch(JSONException e) {
				e.printStackTrace();
				break;
			}
	    }
		
		// packet email 1 gets label 2, email 2 label 1, email 3 label 3
		for(int i=1; i<=3; i++) {
			int iLabel = 0;
			if(i == 1)
				iLabel = 2;
			else if(i == 2)
				iLabel = 1;
			else if(i == 3)
				iLabel = 3;
			
			try {
				if(jsonContact.has("Email" + i) == true)
					values.put(ClxContacts.Fields.getEmailValue(i), jsonContact.getString("Email"+i));
				else
					values.put(ClxContacts.Fields.getEmailValue(i), "");
			    
			    values.put(ClxContacts.Fields.getEmailLabel(i), new Integer(iLabel));
			} catch(JSONException e) {
				e.printStackTrace();
				break;
			}
	    }

		if(bDeletePicture == true) {
			values.put("pictureFile", "");
			values.put("pictureFileSquare", "");
		}

	    // set the wirelessID if we got passed in one
	    if(sWirelessID != null)
	    	values.put("wirelessID", sWirelessID);

	    values.put("modifiedHH", m_lSyncStart);
	    values.put("modifiedForAndroid", System.currentTimeMillis());
	    
	    if(App.DB != null) {
	    	if(this.m_bDedupeRecords == true && lId == 0) {
	    		// check to see if we have an existing record that matches
	    		long[] lExistingAutoid = App.DB.findDuplicateContacts(values, 0, false);
		    	if(lExistingAutoid != null && lExistingAutoid.length > 0) {
		    		lId = lExistingAutoid[0];
		    		
					Cursor cMatch = App.DB.getContact(lId);
					if(cMatch != null) {
						if(cMatch.moveToFirst() == true) {
							changeIdMap(65, lId, sWirelessID, cMatch.getString(129));
						}

						cMatch.close();
					}
		    	}
	    	}
			
	        String sName = null;
	        if(values.containsKey("fullName"))
	            sName = values.getAsString("fullName");
	        
	        if( (sName == null || sName.length() == 0) &&
	            values.containsKey("companyName")) {
	            sName = values.getAsString("companyName");
	        }
	        
			if(lId == 0)
				values.put("createDate", System.currentTimeMillis());
			
			if(lId != 0) {
		        Log.d(TAG, "updateContact(" + sWirelessID + ") updating " + sName + " [ID=" + lId + "]");
				long lUpdate = App.DB.updateContact(lId, values);
		        if(lUpdate < 0)
			        Log.d(TAG, "WARNING!! update FAILED!");
			} else {
				lId = App.DB.insertContact(values);
		        Log.d(TAG, "updateContact(" + sWirelessID + ") adding " + sName + " [ID=" + lId + "]");
		        if(lId < 0)
			        Log.d(TAG, "WARNING!! add FAILED!!");
		            
			}
			
			if(lId >= 0)  {
				addToIdMap(65, lId, sWirelessID);
				
				m_mapSyncedAutoidA.put(Long.valueOf(lId),   true);
				
				// queue the linked contacts, they are handled once the contact has its autoid
                if(sMainName != null && sMainName.length() > 0 ||
                   sLinkedPhones != null && sLinkedPhones.length() > 0 || sLinkedEmails != null && sLinkedEmails.length() > 0) {
                    PPPSync.LinkInfo info = new PPPSync.LinkInfo();
                    info.lId = lId;
                    info.sNames = sMainName;
                    info.sPhones = sLinkedPhones;
                    info.sEmails = sLinkedEmails;
                    m_listLinkInfo.add(info);
                }
			}
			
			if(lId >= 0 && bPictureFound) {
				// copy over the picture file, renaming it to the autoid
		        String  sTargetFileName = "picture_" + lId + ".jpg";
		        
		        if(Utility.copyFile(sPictureFile, App.getStorageLocationPictures(getContext(), sTargetFileName), true) == true) {
					values.clear();
					values.put("pictureFile",  "ContactPictures/" + sTargetFileName);
				    values.put("modifiedHH", m_lSyncStart);
				    values.put("modifiedForAndroid", System.currentTimeMillis());
				    App.DB.updateContact(lId, values);
		        }
			}
		}
		
		return lId;
	}

    private static class ExistingAddressInfo {
        public String AddressFreeform = null;
        public String MapFile         = null;
        public String MapFileOther    = null;
        public double Latitude        = 0;
        public double Longitude       = 0;
    }

    private long updateEvent(long luid, String wirelessId, JSONObject jsonEventData)
    {
        ContentValues contentValues = new ContentValues();
        short       sField;
        String      sValue;
        boolean     bNewEvent = luid == 0;
        boolean     bClearInternalEvents = luid != 0; // Existing or merged events get their internal events removed

        m_iCalendarChangesFromPC++; // Keep track of how many calendar changes we are applying
        
        String  sCategoryName  = "";
        String  sCategoryColor = null;
        int     iBusyStatus = -1;
        for (Map.Entry<String, Short> entry : m_sMapD.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                if (jsonEventData.has(key))
                    sValue = jsonEventData.getString(key);
                else
                    sValue = "";
                
                if (sField == 21) // Category
                {
                    sCategoryName  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonEventData, "CategoryColors"); 
                }
                else if (sField == 3 || sField == 4 || sField == 20 || sField == 29 || sField == 31) // Date fields
                {
                    long lDate = StringToDate(sValue);
                    contentValues.put(Events.Fields.FIELDS_ALL[sField], lDate);
                }
                else if (sField == 23) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonEventData, "Emails");
                    String strPhones    = jsonGetString(jsonEventData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("multiContactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else if (sField == 37) // Busy status
                {
                    iBusyStatus = jsonGetInt(jsonEventData, "BusyStatus", -1);
                }
                else if (sField == 5)
                {
                    contentValues.put(Events.Fields.FIELDS_ALL[sField], jsonGetInt(jsonEventData, key, 0));
                }
                else if (sField == 6)
                {
                    if (jsonEventData.has(key) == false)
                        contentValues.put(Events.Fields.FIELDS_ALL[sField], -1);
                    else
                        contentValues.put(Events.Fields.FIELDS_ALL[sField], jsonGetLong(jsonEventData, key, 0));
                }
                else
                {
                    contentValues.put(Events.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                Log.d("USBPacketSync", "updateEvent() Exception " + e);
            }
        } // for (Map.Entry<String, Short> entry : m_sMapD.entrySet())

        // Add in categories
        if (sCategoryName != null && sCategoryName.equals("-") == false)
        {
            String sFirstCategory = Categories.getFirstCategory(sCategoryName, ";");
            contentValues.put("clxcategory", sFirstCategory);
            sValue = Categories.getNormalizedCategoryList(sCategoryName);
            contentValues.put("multiCategory", sValue);
            if (sCategoryName.length() > 0)
                addOrUpdateCategories(sCategoryName, sCategoryColor, 2);
        }
        
        // For all day events force start and end to be at 00:00 UTC
        if (contentValues.containsKey("allDay") && contentValues.containsKey("endTimestampUTC") && contentValues.containsKey("startTimestampUTC"))
        {
            if (contentValues.getAsInteger("allDay") == 1)
            {
                Calendar calendarStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar calendarEnd    = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                calendarStart.setTimeInMillis(Utility.verifyUntimedDateInUTC(contentValues.getAsLong("startTimestampUTC")));
                contentValues.put("startTimestampUTC", calendarStart.getTimeInMillis());

                calendarEnd.setTimeInMillis(Utility.verifyUntimedDateInUTC(contentValues.getAsLong("endTimestampUTC")));
                contentValues.put("endTimestampUTC", calendarEnd.getTimeInMillis());
            }
        }

        // Without a busy status from the PC use 0 for all day events and 2 otherwise
        if (iBusyStatus == -1)
        {
            if (contentValues.containsKey("allDay") == true && contentValues.getAsInteger("allDay") == 1)
                iBusyStatus = 0;
            else
                iBusyStatus = 2;
        }
        contentValues.put("busyStatus", iBusyStatus);

        // Work out the alarm time and the rrule of events with an alarm
        long lAlarmMins = 0;
        long lAlarmTime = 0;
        String strRRule = null;
        if (contentValues.containsKey("alarmMins"))
        {
            lAlarmMins = contentValues.getAsLong("alarmMins");
            boolean bAllDay = false;
            if (contentValues.containsKey("allDay") == true && contentValues.getAsInteger("allDay") == 1)
                bAllDay = true;
            if (lAlarmMins != -1) // Only set the event alarm time if the event has an alarm
            {
                lAlarmTime = ClSqlDatabase.getInternalEventAlarmTime(contentValues.getAsLong("startTimestampUTC"), lAlarmMins, bAllDay);
                if (contentValues.containsKey("rrule"))
                    strRRule = contentValues.getAsString("rrule");
            }
        } // if (contentValues.containsKey("alarmMins"))

        // If no rrule and the alarm time was before the current time then set alarmMins to -1
        if ((strRRule == null || strRRule.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis())
        {
            Log.d("USBPacketSync", "updateEvent() removing alarm since past due");
            contentValues.put("alarmMins", -1);
        }
        
        if (App.isActivityTypeSupported() == true)
        {
            if (contentValues.containsKey("subject") == true)
            {
                ActivityTypeData activityTypeData = ActivityTypes.Instance.getActivityTypeData(contentValues.getAsString("subject"));
                if (activityTypeData != null)
                {
                    contentValues.put("activityTypeID", activityTypeData.ID);
                    contentValues.put("activityType", activityTypeData.NameEnglish);
                }
            }
        }
        
        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);

        contentValues.put("modifiedHH", m_lSyncStart);

        contentValues.put("modifiedForAndroid", System.currentTimeMillis());

        // Reset the firstInstanceDate/lastInstanceDate
        contentValues.put("firstInstanceDate", 0);
        contentValues.put("lastInstanceDate",  0);

        String strModified = jsonGetString(jsonEventData, "Modified"); // Just for debugging

        // Write out the event
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");
            if (m_bDedupeRecords == true && bNewEvent == true) // See if we can merge new entries with existing entries
            {
                long[] lValues = App.DB.findDuplicateEvents(contentValues, false);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = App.DB.getEvent(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            String strOldWirelessId = cursor.getString(30);
                            changeIdMap(68, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                    bClearInternalEvents = true;
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries
            
            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "updateEvent(" + wirelessId + ") updating " + strText + " (Modified: " + strModified + ") [ID=" + luid + "]");
                int iRet = App.DB.updateEvent(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = App.DB.insertEvent(contentValues);
                Log.d("USBPacketSync", "updateEvent(" + wirelessId + ") adding " + strText + " (Modified: " + strModified + ") [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(68, luid, wirelessId);
                m_mapSyncedAutoidD.put(luid, true);
            }
            
            if (bClearInternalEvents)
            {
                App.DB.deleteInternalEvent_Master(luid);
            }
        } // if (App.DB != null)
        return luid;
    } // private long updateEvent(long luid, String wirelessId, JSONObject jsonEventData)

    private long updateTask(long luid, String wirelessId, JSONObject jsonTaskData)
    {
        ContentValues contentValues = new ContentValues();
        short sField;
        String sValue;
        long     lAlarmDateTime         = 0;
        boolean  bNewTask               = luid == 0;
        boolean  bDeleteAlarms          = luid != 0; // Existing or merged tasks get their alarms removed
        long     lMinSyncDate           = 0;
        String  sCategoryName  = "";
        String  sCategoryColor = null;

        Calendar c = Calendar.getInstance();
        Log.d("USBPacketSync", "updateTask(" + luid +", " + wirelessId + ")");

        c.set(Calendar.YEAR, 1971);
        lMinSyncDate = c.getTimeInMillis();

        m_iTaskChangesFromPC++; // Keep track of how many task changes we are applying
        
        for (Map.Entry<String, Short> entry : m_sMapT.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                if (jsonTaskData.has(key))
                    sValue = jsonTaskData.getString(key);
                else
                    sValue = "";
                
                if (sField == 9) // Category
                {
                    sCategoryName  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonTaskData, "CategoryColors"); 
                }
                else if (sField == 4 || sField == 13) // Untimed date fields
                {
                    long lDate = StringToDate(sValue);
                    lDate = Utility.verifyUntimedDateInUTC(lDate);
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], lDate);
                }
                else if (sField == 8) // Alarm date/time
                {
                    long lDate = StringToDate(sValue, true); 
                    
                    if (lDate >= lMinSyncDate) // Only keep alarms from 1971 on
                    {
                        contentValues.put("alarmDateTime", lDate);
                        contentValues.put("originalAlarm", lDate);
                        lAlarmDateTime = lDate;
                    }
                    else if (lDate == 0) // An empty alarm is stored as 0
                    {
                        contentValues.put("alarmDateTime", lDate);
                        contentValues.put("originalAlarm", lDate);
                        lAlarmDateTime = lDate;
                    }
                }
                else if (sField == 3) // Priority
                {
                    int iMaxPriority = jsonTaskData.getInt("MaxPriority");
                    int iPriority  = jsonTaskData.getInt(key);
                    iPriority = Tasks.normalizePriority(iPriority, iMaxPriority);
                    
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], iPriority);
                }
                else if (sField == 11) // Percent complete
                {
                    int iPercent = jsonTaskData.getInt(key);
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], iPercent);
                    contentValues.put("completed", (iPercent == 100) ? 1 : 0);
                }
                else if (sField == 16) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonTaskData, "Emails");
                    String strPhones    = jsonGetString(jsonTaskData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("multiContactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else
                {
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                Log.d("USBPacketSync", "updateTask() Exception " + e);
            }
        } // for (Map.Entry<String, Short> entry : m_sMapT.entrySet())
        Log.d("USBPacketSync", "updateTask() completed main field loop");

        // Add in categories
        if (sCategoryName != null && sCategoryName.equals("-") == false)
        {
            String sFirstCategory = Categories.getFirstCategory(sCategoryName, ";");
            contentValues.put("clxcategory", sFirstCategory);
            sValue = Categories.getNormalizedCategoryList(sCategoryName);
            contentValues.put("multiCategory", sValue);
            if (sCategoryName.length() > 0)
                addOrUpdateCategories(sCategoryName, sCategoryColor, 3);
        }
        Log.d("USBPacketSync", "updateTask() 1");

        // Recurring tasks default their recurrence start date to the start date
        String strRRule = null;
        if (contentValues.getAsString("rrule") != null && contentValues.getAsString("rrule").length() > 0)
        {
            if (contentValues.containsKey("recurrenceStartDate") == false)
                contentValues.put("recurrenceStartDate", contentValues.getAsLong("startTimestamp"));
            strRRule = contentValues.getAsString("rrule");
        }
        Log.d("USBPacketSync", "updateTask() 2");

        // If no rrule and the alarm time was before the current time then clear the alarm
        if ((strRRule == null || strRRule.length() == 0) && lAlarmDateTime > 0 && lAlarmDateTime < System.currentTimeMillis())
        {
            Log.d("USBPacketSync", "updateTask() removing alarm since past due");
            contentValues.put("alarmDateTime", 0);
            contentValues.put("originalAlarm", 0);
        }
        Log.d("USBPacketSync", "updateTask() 3");

        if (App.isActivityTypeSupported() == true)
        {
            if (contentValues.containsKey("subject") == true)
            {
                ActivityTypeData activityTypeData = ActivityTypes.Instance.getActivityTypeData(contentValues.getAsString("subject"));
                if (activityTypeData != null)
                {
                    contentValues.put("activityTypeID", activityTypeData.ID);
                    contentValues.put("activityType", activityTypeData.NameEnglish);
                }
            }
        }
        Log.d("USBPacketSync", "updateTask() 4");
        
        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);
        
        contentValues.put("modifiedHH", m_lSyncStart);
        Log.d("USBPacketSync", "updateTask() 5");

        // Write out the task
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");
            Log.d("USBPacketSync", "updateTask() 6");

            if (m_bDedupeRecords == true && bNewTask == true) // See if we can merge new entries with existing entries
            {
                long[] lValues = App.DB.findDuplicateTasks(contentValues);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = App.DB.getTask(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            String strOldWirelessId = cursor.getString(17);
                            changeIdMap(84, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                    bDeleteAlarms = true;
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries
            Log.d("USBPacketSync", "updateTask() 7");

            if (luid == 0)
                contentValues.put("createDate", System.currentTimeMillis());

            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "updateTask(" + wirelessId + ") updating " + strText + " [ID=" + luid + "]");
                int iRet = App.DB.updateTask(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = App.DB.insertTask(contentValues);
                Log.d("USBPacketSync", "updateTask(" + wirelessId + ") adding " + strText + " [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(84, luid, wirelessId);
                m_mapSyncedAutoidT.put(luid, true);
            }
            
            if (bDeleteAlarms && App.AlarmDB != null)
                App.AlarmDB.deleteTaskAlarm(luid);
        }
        return luid;
    } // private long updateTask(long luid, String wirelessId, JSONObject jsonTaskData)

    private long updateMemo(long luid, String wirelessId, JSONObject jsonMemoData)
    {
        ContentValues contentValues = new ContentValues();
        String sCategoryColor = null;
        short sField;
        String sValue;
        String      sCategory = "";

        for (Map.Entry<String, Short> entry : m_sMapM.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                if (jsonMemoData.has(key))
                    sValue = jsonMemoData.getString(key);
                else
                    sValue = "";
                if (sField == 4) // Category
                {
                    sCategory  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonMemoData, "CategoryColors"); 
                }
                else if (sField == 11) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonMemoData, "Emails");
                    String strPhones    = jsonGetString(jsonMemoData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("multiContactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else
                {
                    contentValues.put(Memos.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        } // for (Map.Entry<String, Short> entry : m_sMapM.entrySet())

        // Add in categories
        String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
        contentValues.put("clxcategory", sFirstCategory);
        sValue = Categories.getNormalizedCategoryList(sCategory);
        contentValues.put("multiCategory", sValue);
        if (sCategory != null && sCategory.length() > 0)
            addOrUpdateCategories(sCategory, sCategoryColor, 4);
        
        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);
        
        contentValues.put("modifiedHH", m_lSyncStart);
        contentValues.put("sortTime", m_lSyncStart);
        
        // Write out the memo
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");
            if (m_bDedupeRecords == true && luid == 0) // See if we can merge new entries with existing entries
            {
                long[] lValues = App.DB.findDuplicateMemos(contentValues);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = App.DB.getMemo(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            String strOldWirelessId = cursor.getString(6);
                            changeIdMap(77, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries

            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "updateMemo(" + wirelessId + ") updating " + strText + " [ID=" + luid + "]");
                int iRet = App.DB.updateMemo(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = App.DB.insertMemo(contentValues);
                Log.d("USBPacketSync", "updateMemo(" + wirelessId + ") adding " + strText + " [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(77, luid, wirelessId);
                m_mapSyncedAutoidM.put(luid, true);
            }
        }
        Log.d("USBPacketSync", "UpdateMemo() returning " + luid);
        return luid;
    } // private long updateMemo(long luid, String wirelessId, JSONObject jsonMemoData)

    private long updateHistory(long luid, String wirelessId, JSONObject jsonHistoryData)
    {
        ContentValues contentValues = new ContentValues();
        short sField;
        String sValue;
        String sCategory = "";
        String sCategoryColor = null;

        for (Map.Entry<String, Short> entry : m_sMapH.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                if (jsonHistoryData.has(key))
                    sValue = jsonHistoryData.getString(key);
                else
                    sValue = "";
                if (sField == 3) // Category
                {
                    sCategory  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonHistoryData, "CategoryColors"); 
                }
                else if (sField == 6) // Timestamp
                {
                    long lDate = StringToDate(sValue, true);
                    contentValues.put(History.Fields.FIELDS_ALL[sField], lDate);
                }
                else if (sField == 13) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonHistoryData, "Emails");
                    String strPhones    = jsonGetString(jsonHistoryData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("contactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("contactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else
                {
                    contentValues.put(History.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        } // for (Map.Entry<String, Short> entry : m_sMapH.entrySet())

        // Add in categories
        String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
        contentValues.put("category", sFirstCategory);
        sValue = Categories.getNormalizedCategoryList(sCategory);
        contentValues.put("multiCategory", sValue);
        if (sCategory != null && sCategory.length() > 0)
            addOrUpdateCategories(sCategory, sCategoryColor, 7);

        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);
        
        contentValues.put("modifiedHH", m_lSyncStart);


        // Write out the history record
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");

            if (m_bDedupeRecords == true && luid == 0) // See if we can merge new entries with existing entries
            {
                long[] lValues = History.findDuplicates(contentValues);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = History.getRecord(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            String strOldWirelessId = cursor.getString(1);
                            changeIdMap(72, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries

            if (luid != 0 && contentValues.containsKey("type"))
            {
                // When updating an existing record whose "type" is Other (0), remove the "type"
                // field and with it the "result" field.
                long lType = contentValues.getAsLong("type");
                if (lType == 0)
                {
                    contentValues.remove("type");
                    if (contentValues.containsKey("result"))
                        contentValues.remove("result");
                    Log.d("USBPacketSync", "updateHistory() removing TYPE/RESULT, since it is of type Other and an update");
                }                
            }

            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "History.update(" + wirelessId + ") updating " + strText + " [ID=" + luid + "]");
                int iRet = History.update(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = History.insert(contentValues);
                Log.d("USBPacketSync", "History.insert(" + wirelessId + ") adding " + strText + " [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(72, luid, wirelessId);
                m_mapSyncedAutoidH.put(luid, true);
            }
        }
        return luid;
    } // private long updateHistory(long luid, String wirelessId, JSONObject jsonHistoryData)
	
	private long updateCategory(long id, String sGuid, JSONObject jsonAddItem)
	{
		ContentValues shItems=new ContentValues();
		
		//We loop through our hashtable and simple set the proper Categories
		//field to the JSON value
		int iColor = -1;
		String sColor = null;
		for (Map.Entry<String,Short> entry : m_sMapY.entrySet())
		{
			try
			{
				String sPalmField = entry.getKey();
				short sField = entry.getValue();
				String sValue = "";
	
				if (jsonAddItem.has(sPalmField)) sValue = jsonAddItem.getString(sPalmField);
				if (shItems.containsKey("colorIndex")) iColor = shItems.getAsInteger("colorIndex");
				else if (shItems.containsKey("colorIndex")) sColor = shItems.getAsString("color");
	
				shItems.put(Categories.Fields.FIELDS_ALL[sField], sValue);
			}
			catch (org.json.JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		if (iColor >= 0 && (sColor != null && sColor.length() != 0 && !sColor.equals("-1") && !sColor.equals("0")));	// Custom color selected
		else if (iColor >= 0 && iColor < 25) shItems.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColor)));
		else if (iColor > 0 || (sColor != null && sColor.length() != 0 && !sColor.equals("-1") && !sColor.equals("0"))); // Custom color selected
		else
		{
			iColor = Categories.getRandomColorIndex();
			shItems.put("colorIndex", iColor);
			shItems.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColor)));
		}
		
		if (shItems.containsKey("isExpense") == false) shItems.put("isExpense", 1);
		if (sGuid != null) shItems.put("wirelessID", sGuid);
		shItems.put("modifiedHH", m_lSyncStart);
		
		if (App.DB != null)
		{
			String sCategory = shItems.getAsString("clxcategory");
			if (m_bDedupeRecords && id == 0)
			{
				long[] alDupes = App.DB.findDuplicateCategories(shItems);
				if (alDupes != null)
				{
					if (alDupes.length > 0)
					{
				        //We found a dupe. Change the ID here as we create this record and the dupe below will be 
						//updated as things sync
						id = alDupes[0];
						Cursor cCategory = App.DB.getCategory(id);
						if (cCategory != null)
						{
							if (cCategory.moveToFirst() == true)
							{
								changeIdMap(65, id, sGuid, cCategory.getString(18));
							}
							cCategory.close();
						}
					}
				}
			}
			
			if (id != 0)
			{
				long lResult = 0;
				Log.d("USBPacketSync","Category.update(" + sGuid + ") updating " + sCategory + " [ID=" + id + "]");
				lResult = App.DB.updateCategory(id, shItems);
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! update FAILED!");
			}
			else
			{
				long lResult = 0;
				lResult = App.DB.updateCategory(0, shItems);
				id = lResult;
				Log.d("USBPacketSync","Category.insert(" + sGuid + ") adding " + sCategory + " [ID=" + id + "]");
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! add FAILED!!");
			}
			if (id >= 0)
			{
				addToIdMap(89, id, sGuid);
				m_mapSyncedAutoidY.put(id, true);
			}
		}
		
		return id;
	}

	private long updateExpense(long id, String sGuid, JSONObject jsonAddItem)
	{
		ContentValues shItems = new ContentValues();
		String sCategory = "";
		String sCategoryColor = null;
		String sData = "";
		String sCurrency = null;
		Calendar cal = Calendar.getInstance();
		String sAmount = "";
		
		for (Map.Entry<String, Short> entry : m_sMapX.entrySet())
		{
			try
			{
				String sPalmField = entry.getKey();
				short sField = entry.getValue();
				
				String sValue = "";
				if (jsonAddItem.has(sPalmField))
				{
					sValue = jsonAddItem.getString(sPalmField);
				}
				
				if (sField == 2) // Category
				{
					 // Store for later and API will parse categories
					sCategory = sValue.replace('\t', ';');
					sCategoryColor = jsonGetString(jsonAddItem, "CategoryColors");
				}
				else if (sField == 8) // ExpenseDate
				{
					long lValue = StringToDate(sValue);
					shItems.put(Expenses.Fields.FIELDS_ALL[sField], lValue);
				}
				else if (sField == 15) // Attendees - Find linked contacts
				{
					String sName = sValue;
					String sPhones = jsonGetString(jsonAddItem, "Phones");
					String sEmails = jsonGetString(jsonAddItem, "Emails");
					if (sName != null || sPhones != null || sEmails != null)
					{
						ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sName, sPhones, sEmails, "\t");
						if (linkingInfo != null)
						{
							shItems.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
							shItems.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
							addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
						}
					}
				}
				else if (sField == 10) // PaymentMethod
				{
					ClSqlDatabase.ExpenseMethodInfo emi = getExpensePaymentMethod(sValue, true);
					if (emi != null) shItems.put("payment", emi.ID);
				}
				else if (sField == 9) // PaymentType
				{
					ClSqlDatabase.ExpenseTypeInfo eti = getExpenseTypeInfo(sValue, true);
					if (eti != null)
					{
						shItems.put("type", eti.ID);
						shItems.put("typeString", eti.Name);
					}
				}
				else if (sField == 6) sAmount = sValue; // Amount
				else if (sField == 11) sCurrency = sValue; // Currency
				else shItems.put(Expenses.Fields.FIELDS_ALL[sField], sValue);
			}
			catch (org.json.JSONException e)
			{
				Log.d("USBPacketSync","updateExpense() Exception " + e);
			}
		}
		
		if (sAmount == null) sAmount = "";
		if (sCurrency == null) sCurrency = sData;
		ClSqlDatabase.ExpenseCurrencyInfo eci = getExpenseCurrencyInfo(sCurrency, true);
		if (eci == null) eci = getExpenseCurrencyInfo("$", false);	// Default currency
		if (eci != null)
		{
			long lTotal = Expenses.getAmountFromFormattedCurrency(sAmount, eci.Symbol, eci.Digits);
			shItems.put("amount", lTotal);
			shItems.put("currency", eci.ID);
		}
		
		if (sCategory != null && sCategory.equals("-") == false)
		{
			String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
			shItems.put("clxcategory", sFirstCategory);
			shItems.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
			if (sCategory.length() > 0)
			{
				addOrUpdateCategories(sCategory, sCategoryColor, 6); // Add new categories
			}
		}
		
		//We always allow the wireless ID to be updated!
		if (sGuid != null) shItems.put("wirelessID", sGuid);
		shItems.put("modifiedHH", m_lSyncStart);
		shItems.put("createDate", m_lSyncStart);
		
		if (App.DB != null)
		{
			String sVendor = shItems.getAsString("vendor");
			
			if (m_bDedupeRecords && id == 0)
		    {
		        long[] alDupes = App.DB.findDuplicateExpenses(shItems);
		        if (alDupes != null)
		        {
		            if (alDupes.length > 0)
		            {
		                //We found a dupe. Change the ID here as we add this record and the dupe below will be 
		                //updated as things sync
		                id = alDupes[0];
			    		Cursor cExpense = App.DB.getExpense(id);
			    		if (cExpense != null)
			    		{
			    			if (cExpense.moveToFirst() == true)
			    			{
			    				changeIdMap(88, id, sGuid, cExpense.getString(16));
			    			}
			    			
			    			cExpense.close();
			    		}
		            }
		        }
		    }

            if (id == 0) shItems.put("createDate", System.currentTimeMillis());
		    
			if (id != 0)
			{
				Log.d("USBPacketSync","updateExpense(" + sGuid + ") updating " + sVendor + " [ID=" + id + "]");
				long lResult = App.DB.updateExpense(id, shItems);
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! update FAILED!");
			}
			else
			{
				id = App.DB.insertExpense(shItems);
				Log.d("USBPacketSync","updateExpense(" + sGuid + ") adding " + sVendor + " [ID=" + id + "]");
				if (id < 0) Log.d("USBPacketSync","WARNING!! add FAILED!!");
			}
			if (id >= 0)
			{
				addToIdMap(88, id, sGuid);
				m_mapSyncedAutoidX.put(id, true);
			}
		}
		
		return id;
	}
	
	private long updateDeal(long id, String sGuid, JSONObject jsonAddItem)
	{
		ContentValues shItems = new ContentValues();
		boolean bUpdateItem = false;
		if (id != 0) bUpdateItem = true;
		Calendar cal = Calendar.getInstance();
		String sTotal = null;
		String sPrice = "";
		String sCurrency = null;
		String sCategory = "";
		String sCategoryColor = null;
		String sData = null;
		
		//We loop through our hashtable and simple set the proper Deals
		//field to the JSON value
		for (Map.Entry<String, Short> entry : m_sMapO.entrySet())
		{
			try
			{
				String sPalmField = entry.getKey();
				short sField = entry.getValue();

				String sValue = "";
				if (jsonAddItem.has(sPalmField)) sValue = jsonAddItem.getString(sPalmField);

				if (sField == 8) // Categories
				{
					 // Store for later and API will parse categories
					sCategory = sValue.replace('\t', ';');
					sCategoryColor = jsonGetString(jsonAddItem, "CategoryColors");
				}
				else if (sField == 4 || sField == 3 || sField == 11) // Dates
				{
					long lValue = StringToDate(sValue);
					shItems.put(Deals.Fields.FIELDS_ALL[sField], lValue);
				}
				else if (sField == 14) // Attendees - Find linked contacts
				{
					String sName = sValue;
					String sPhones = jsonGetString(jsonAddItem, "Phones");
					String sEmails = jsonGetString(jsonAddItem, "Emails");
					if (sName != null || sPhones != null || sEmails != null)
					{
						ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sName, sPhones, sEmails, "\t");
						if (linkingInfo != null)
						{
							shItems.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
							shItems.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
							addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
						}
					}
				}
				else if (sField == 45) sTotal = sValue; // Total
				else if (sField == 46) sPrice = sValue; // PriceString
				else if (sField == 39) sCurrency = sValue; // Currency
				else if (sField == 37) // Stage
				{
					// Find the deal stage by its name
					long lStage = 0;
					if (m_listStages == null) m_listStages = Deals.getStages(getContext());
					sValue = sValue.trim();
					Deals.DealStageInfo stage = null;
					for (Deals.DealStageInfo stageCheck : m_listStages)
					{
						if (stageCheck.Name != null && stageCheck.Name.equalsIgnoreCase(sValue) == true)
						{
							stage = stageCheck;
							break;
						}
					}
					
					// No name match, so create a new stage with this name
					if (stage == null && sValue != null && sValue.length() > 0 && sValue.equalsIgnoreCase("ClosedWon") == false && sValue.equalsIgnoreCase("ClosedLost") == false && sValue.equalsIgnoreCase("Inactive") == false)
					{
						// If no deal stage found it doesn't make sense to leave the deal with no stage
						// so we'll create a stage with just the name used which will at least give the user something
						// to go off of.
						long lSortOrder = (DealStages.Instance.getHighestSortOrder() + 1);
						long lModifiedHH = System.currentTimeMillis();
						ContentValues values = new ContentValues();
						values.put("name", sValue);
						values.put("sortorder", lSortOrder);
						values.put("modifiedHH", lModifiedHH);
						values.put("createDate", lModifiedHH);
						
						long lNewDealStageID = DealStages.Instance.addRecord(values);
						
						// Add the new stage to the cached list
						stage = new Deals.DealStageInfo(lNewDealStageID, sValue, 1);
						m_listStages.add(stage);
					}
						
					if (stage != null) lStage = stage.Stage;
					shItems.put("stage", lStage);
				}
				else if (sField == 5) shItems.put("note", sValue); // Description
				else shItems.put(Deals.Fields.FIELDS_ALL[sField], sValue);
			}
			catch (org.json.JSONException e)
			{
				Log.d("USBPacketSync","updateDeal() Exception " + e);
			}
		}
		
		if (sTotal == null) sTotal = "";
		if (sPrice == null) sPrice = "";
		if (sCurrency == null) sCurrency = sData;
		ClSqlDatabase.ExpenseCurrencyInfo eci = getExpenseCurrencyInfo(sCurrency, true);
		if (eci == null) eci = getExpenseCurrencyInfo("$", false);	// Default currency
		if (eci != null)
		{
			long lTotal = Expenses.getAmountFromFormattedCurrency(sTotal, eci.Symbol, eci.Digits);
			shItems.put("totalString", sTotal);
			shItems.put("total", lTotal);
			shItems.put("currency", eci.ID);
		}
		shItems.put("priceString", sPrice);
		
		if (sCategory != null && sCategory.equals("-") == false)
		{
			String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
			shItems.put("clxcategory", sFirstCategory);
			shItems.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
			if (sCategory.length() > 0)
			{
				addOrUpdateCategories(sCategory, sCategoryColor, 9); // Add new categories
			}
		}

		// Clear the deleted flag on incoming deals
		shItems.put("clxdeleted", 0);
		
		//We always allow the wireless ID to be updated!
		if (sGuid != null) shItems.put("wirelessID", sGuid);
		shItems.put("modifiedHH", m_lSyncStart);
		shItems.put("createDate", m_lSyncStart);
		
		if (App.DB != null)
		{
			String sTitle = shItems.getAsString("subject");
			if (m_bDedupeRecords && bUpdateItem == false)
		    {
		        long[] alDupes = App.DB.findDuplicateDeals(shItems);
		        if (alDupes != null)
		        {
		            if (alDupes.length > 0)
		            {
		                //We found a dupe. Change the ID here as we add this record and the dupe below will be 
		                //updated as things sync
		                id = alDupes[0];
			    		Cursor cItem = App.DB.getDeal(id);
			    		if (cItem != null)
			    		{
			    			if (cItem.moveToFirst() == true)
			    			{
			    				changeIdMap(79, id, sGuid, cItem.getString(15));
			    			}
			    			
			    			cItem.close();
			    		}
		            }
		        }
		    }

            if (id == 0) shItems.put("createDate", System.currentTimeMillis());
		    
			if (id != 0)
			{
				Log.d("USBPacketSync","updateDeal(" + sGuid + ") updating " + sTitle + " [ID=" + id + "]");
				long lResult = App.DB.updateDeal(id, shItems);
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! update FAILED!");
			}
			else
			{
				id = App.DB.insertDeal(shItems);
				Log.d("USBPacketSync","updateDeal(" + sGuid + ") adding " + sTitle + " [ID=" + id + "]");
				if (id < 0) Log.d("USBPacketSync","WARNING!! add FAILED!!");
			}
			if (id >= 0)
			{
				addToIdMap(79, id, sGuid);
				m_mapSyncedAutoidO.put(id, true);
			}
		}
		
		return id;
	}
	
	private boolean isUserFieldDefault(String sName, int iIndex)
	{
		boolean bResult = false;
		
		if (sName != null && sName.length() != 0)
		{
			String sDefaultName = Utility.getString(getContext().getString(R.string.user_field), Integer.toString(iIndex)); // User Field 1
			String sDefaultName2 = "Custom " + iIndex;
			String sDefaultName3 = "User Field " + iIndex;
			if (sName != null && (sName.equals(sDefaultName) || sName.equals(sDefaultName2) || (sName.equals(sDefaultName3)))) bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * @param categoryType - 1 contacts, 2 calendar, 3 tasks, 4 memos, 6 expenses, 7 history. Other values
	 *                       do not mark the category for any type.
	 */
	private void addOrUpdateCategories(String sCategory, String sColorIndexList, int categoryType)
	{
		if (m_bCreateCategoriesFromSync == false) return; // Since not recreating categories from incoming sync data then just return
		
		try
		{
			if (m_cCategories != null && sCategory != null && sCategory.length() > 0)
			{
				String[] sCategories = sCategory.split(";");
				String[] sColorSplit = null;
				
				// ColorIndex is split by tabs
				// Each one looks like "0:cc00000"
				if (sColorIndexList != null) sColorSplit = sColorIndexList.split("\t");
				
				int iLen = sCategories.length;
				if (iLen > 0)
				{
					int[] aiColor = new int[iLen];
					int[] aiColorIndex = new int[iLen];
					
					for (int x=0; x<iLen; x++)
					{
						aiColorIndex[x] = -1;
						aiColor[x] = -1;
						
						String sColorItem = null;
						if (sColorSplit != null && x < sColorSplit.length) sColorItem = sColorSplit[x];
						
						// Parse the color index and color for this category if present
						String[] sColorItemSplit = null;
						if (sColorItem != null && sColorItem.length() > x) sColorItemSplit = sColorSplit[x].split(":");
						if (sColorItemSplit == null || sColorItemSplit.length != 2);
						else
						{
							aiColorIndex[x] = Integer.parseInt(sColorItemSplit[0]);
							if (aiColorIndex[x] == -2) aiColorIndex[x] = m_iNoCategoryColorIndex;
							
							String sColor = sColorItemSplit[1];
							if (sColor.equalsIgnoreCase("ffffffff") == true || sColor.equalsIgnoreCase("fffffffe") == true)
							{
								if (sColor.equalsIgnoreCase("fffffffe") == true) aiColor[x] = m_iNoCategoryColor;
							}
							else aiColor[x] = Categories.ColorToAndroid(sColor);
						}
						
						if (aiColor[x] == -1 || aiColorIndex[x] == -1)
						{
							// Default colors to what assigned when created on Android
							if (aiColorIndex[x] == -1)
							{
								ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[x].toUpperCase());
								if (cInfo != null && cInfo.m_iColorIndex != -1)
								{
									aiColorIndex[x] = cInfo.m_iColorIndex;
									aiColor[x] = cInfo.m_iColor;
								}
							}
							
							//If we have no color index we can still do our best to assign an index by the color
							if (aiColorIndex[x] == -1)
							{
								if (aiColor[x] != -1)
								{
									aiColorIndex[x] = Categories.findCategoryIndex(aiColor[x], true);
									if (aiColorIndex[x] != -1) aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
								}
							}
							
							if (aiColorIndex[x] == -1 && aiColor[x] == -1)
							{
								// Try to give it a random color
								aiColorIndex[x] = Categories.getRandomColorIndex();
								aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
							}
							
							if (aiColorIndex[x] != -1 && aiColor[x] == -1)
							{
								// Use the default color for the color index if there is one
								if (aiColorIndex[x] < 25) aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
								else
								{
									// If we are past the end of the default Categories colors, just assign a random color
									aiColorIndex[x] = Categories.getRandomColorIndex();
									aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
								}
							}
						}
					}
					
					for (int x=0; x<iLen; x++)
					{
						boolean bFound = false;
						
						ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[x].toUpperCase());
						if (cInfo == null)
						{
							cInfo = new ClSqlDatabase.CategoryInfo();
							if (useOneCategoryForAllConduits() == false)
							{
								cInfo.m_bIsContact = false;
								cInfo.m_bIsCalendar = false;
								cInfo.m_bIsTask = false;
								cInfo.m_bIsMemo = false;
								cInfo.m_bIsExpense = false;
								cInfo.m_bIsHistory = false;
							}
							bFound = false;
						}
						else bFound = true;
						
						boolean bUpdating = false;
						
						switch (categoryType)
						{
							case 1: if (cInfo.m_bIsContact == false) bUpdating = true; cInfo.m_bIsContact = true; break; // Contacts
							case 2: if (cInfo.m_bIsCalendar == false) bUpdating = true; cInfo.m_bIsCalendar = true; break; // Calendar
							case 3: if (cInfo.m_bIsTask == false) bUpdating = true; cInfo.m_bIsTask = true; break; // Tasks
							case 4: if (cInfo.m_bIsMemo == false) bUpdating = true; cInfo.m_bIsMemo = true; break; // Memos
							case 6: if (cInfo.m_bIsExpense == false) bUpdating = true; cInfo.m_bIsExpense = true; break; // Expenses
							case 7: if (cInfo.m_bIsHistory == false) bUpdating = true; cInfo.m_bIsHistory = true; break; // History
						}
						
						if (useOneCategoryForAllConduits() == true)
						{
							// Any category created should be usable throughout the app
							cInfo.m_bIsContact = true;
							cInfo.m_bIsCalendar = true;
							cInfo.m_bIsTask = true;
							cInfo.m_bIsMemo = true;
							cInfo.m_bIsExpense = true;
							cInfo.m_bIsHistory = true;
						}
						
						if (bFound == true)
						{
							if ((cInfo.m_iColor == aiColor[x] || cInfo.m_iColorIndex == aiColorIndex[x]) || aiColor[x] == 0)	// Color 0 is black. Leave the saved color unchanged
							{
								if (bUpdating == false) continue;
							}
							
							Log.d("USBPacketSync", "Updating category: " + sCategories[x] + " (NewColor: " + aiColor[x] + ", NewIndex:" + aiColorIndex[x] + "), (OldColor: " + cInfo.m_iColor + ", OldIndex: " + cInfo.m_iColorIndex + ")");
							cInfo.m_iColor = aiColor[x];
							cInfo.m_iColorIndex = aiColorIndex[x];
							
							App.DB.updateCategory(cInfo.m_lID, cInfo);
						}
						else
						{
							Log.d("USBPacketSync", "Adding category: " + sCategories[x] + " (NewColor: " + aiColor[x] + ", NewIndex:" + aiColorIndex[x] + ")");
							cInfo.m_sName = sCategories[x];
							cInfo.m_iColor = aiColor[x];
							cInfo.m_iColorIndex = aiColorIndex[x];
							cInfo.m_lID = App.DB.addCategory(cInfo);	
							
							m_cCategories.put(cInfo.m_sName.toUpperCase(), cInfo);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "addOrUpdateCategories()",e);
			Log.d("USBPacketSync", "sCategory: \"" + sCategory + "\"");
			Log.d("USBPacketSync", "sColorIndexList: \"" + sColorIndexList + "\"");
		}
	}

	public static boolean isEnabled()
	{
		return true;
	}
	
	/**
	 * Returns false when the PC display name names a Palm desktop, true otherwise.
	 * The result is cached once the database is available.
	 */
	private boolean useOneCategoryForAllConduits()
	{
		if(m_iUseOneCategoryForAllConduits == 0)
		{
			if(App.DB != null)
			{
				String sPalm = App.DB.getPrefStr("wirelessDisplayNamePC", null);
				if(sPalm != null && sPalm.toLowerCase().indexOf("palm") >= 0)
				{
					m_iUseOneCategoryForAllConduits = -1;
				}
				else
				{
					m_iUseOneCategoryForAllConduits = 1;
				}
			}
		}
		
		return (m_iUseOneCategoryForAllConduits != -1);

	} // End for private boolean useOneCategoryForAllConduits()

	/**
	 * Writes the user field labels received from the PC into the user fields table.
	 */
	private void updateUserLabels()
	{
		Log.d("USBPacketSync", "updating user labels");
		App.DB.beginTransaction("updateUserLabels()");
		for(int iField = 0; iField < m_sUserLabels.length; iField++)
		{
			if(m_sUserLabels[iField] != null && m_sUserLabels[iField].length() > 0)
			{
				ContentValues Values = new ContentValues();
				Values.put("name", m_sUserLabels[iField]);
				String sArgs[] = { Integer.toString(iField + 1) };
				App.DB.update(Userfields.CONTENT_URI, Values, "userindex=?", sArgs);
			}
		}
		App.DB.endTransaction();
		
	} // End of updateUserLabels()
	
	/**
	 * See if the PC has uploaded new data for the last sync start time.
	 */
	public static boolean hasPCSyncPacketsLastSync(Context cContext)
	{
		return hasPCSyncPackets(cContext, getLastSyncStartTime());

	} // End of hasPCSyncPacketsLastSync()
	
	/**
	 * See if the PC has uploaded new data.
	 * Returns true if the S file exists, the C file does not and at least one data (P) packet is there.
	 */
	public static boolean hasPCSyncPackets(Context cContext, long lSyncStart)
	{
		String sReason = null;
		boolean bExists = false;
		String sSyncDataPath = getSyncDataPath(cContext, lSyncStart);
		File cSyncDataPath = new File(sSyncDataPath);
		File[] sFiles = cSyncDataPath.listFiles();
		if(sFiles != null)
		{
			String sFileS = getSyncFileName(lSyncStart, cContext, "DejaOfficeS", true);
			String sFileC = getSyncFileName(lSyncStart, cContext, "DejaOfficeC", true);
			File cFileS = new File(sFileS);
			File cFileC = new File(sFileC);
			sReason = (cFileS.exists() ? "DejaOfficeS exists" : "DejaOfficeS does not exist");
			sReason += (cFileC.exists() ? ", DejaOfficeC exists" : ", DejaOfficeC does not exist");

			if(cFileS.exists() && !cFileC.exists())
			{
				for(File sFile : sFiles)
				{
					if(sFile.getName().startsWith("DejaOfficeP"))
					{
						bExists = true;
						break;
					}
				}
				
				sReason += (bExists ? ", Data packets exist" : ", Data packets do not exist");
			}
		}
		else
		{
			sReason = "Sync Folder for this time does not exist";
		}
		
		Log.d("USBPacketSync", "hasPCSyncPackets(" + lSyncStart + ") returning " + bExists + " (" + sReason + ")");
		return bExists;
		
	} // End of hasPCSyncPackets()
	
	/**
	 * Use the contents of the S file to get information about the PC application.
	 *  - registration
	 *  - version number
	 *  - enable logging
	 */
	private void readStatusPacket()
	{
		String sHHS = getSyncFileName("DejaOfficeS", true);
		String sJson = Utility.fileToString(sHHS);
		if(sJson != null && sJson.length() > 0)
		{
			JSONObject jHeader = null;
			try
			{
				jHeader = new JSONObject(sJson);
				Log.d("USBPacketSync", "readStatusPacket()\n" + jHeader.toString());
	
				jHeader.getString("App");                                         // The application name must be present
				long lVersion = jHeader.getLong("Version");                       // Get the build number
				String sProductCode = jHeader.getString("Version");               // Get the version and product code
				boolean bRegistered = jHeader.getBoolean("Registered");           // Get the registered flag
				boolean bLogging = jHeader.getBoolean("Logging");                 // Get the enable logging flag
									
				App.setPrefBool("clRegistered", bRegistered);
				App.setPrefStr("clProductCode", sProductCode);
				App.setPrefLong("pcBuildNum", lVersion);

				if(bLogging)
					App.enableLogging(true);
			}
			catch(Exception e)
			{
				Log.e("USBPacketSync", "readStatusPacket() failed to parse packet json", e);
			}
		}
		
	} // End of readStatusPacket()
	
	/**
	 * Purge all items from the database for the given conduit type.
	 * @param iConduitType
	 * @param sCategories
	 */
	protected void purgeHH(int iConduitType, String sCategories[])
	{
		if(App.DB != null)
		{
			// Figure out the table we need to delete based on the conduit type
			String sTable = null;
			if(iConduitType == 'A')
				sTable = "contacts";
			else if(iConduitType == 'D')
				sTable = "calendar";
			else if(iConduitType == 'T')
				sTable = "tasks";
			else if(iConduitType == 'M')
				sTable = "memos";
			else if(iConduitType == 'H')
				sTable = "history";
			else if(iConduitType == 'O')
				sTable = "deals";
			else if(iConduitType == 'X')
				sTable = "expenses";

			if(sCategories != null && (sCategories.length == 0 || (sCategories.length == 1 && sCategories[0].length() == 0)))
				sCategories = null;
			
			// Perform the purge using the ClSqlDatabase.purge() command
			App.DB.purge(sTable, sCategories);
			
			// If we are not using the one category for all conduits then clear the category conduit setting
			if(!useOneCategoryForAllConduits())
				clearCategoryConduits();
			
			// Purge the matching items in the native Android contacts or calendar
			try
			{
				if(iConduitType == 'A' && m_bSyncToAndroidContact)
				{
					m_cContactsSync.purgeContacts(Utility.arrayToString(sCategories, ","));
				}
				else if(iConduitType == 'D' && m_bSyncToAndroidCalendar)
				{
					m_cCalendarSync.purgeAndroidCalendar();
				}
			}
			catch(Exception e)
			{
				Log.e("USBPacketSync", "purgeHH()", e);
			}

			if(iConduitType == 'A')
				App.DB.removeUnusedPictures();
			
			// If we purged the calendar then rebuild the internal events
			if(iConduitType == 'D')
				App.DB.rebuildInternalEvents(getContext(), false);
			
			// If we purged the tasks then we need to delete all the alarms
			if(iConduitType == 'T')
				App.AlarmDB.deleteAllAlarms();
		}
		
	} // End of purgeHH()

	/**
	 * Clear the conduit flags of all categories with special code 0.
	 */
	private void clearCategoryConduits()
	{
		ContentValues cValues = new ContentValues();
		
		if(App.DB != null)
		{
			cValues.put("isContact", 0);
			cValues.put("isCalendar", 0);
			cValues.put("isTask", 0);
			cValues.put("isMemo", 0);
			cValues.put("isHistory", 0);
			cValues.put("isExpense", 0);

			String sArgs[] = { "0" };
			App.DB.updateCategories(cValues, "specialCode=?", sArgs);
		}
		
	} // End of clearCategoryConduits()
	
	/**
	 * Get the last sync time by looking at all the last sync times and returning the latest one
	 * that is not more than a minute in the future.
	 * @return
	 */
	public static long getLastSyncTime()
	{
		ArrayList<Long> lTimes = new ArrayList<Long>();

		// Allow up to a minute in the future in case the clock changed
		long lNow = System.currentTimeMillis() + 60000L;
		
		// Add all the times to a list so we can find the latest
		lTimes.add(App.getPrefLong("usbpacketLastSyncA"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncD"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncT"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncM"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncH"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncX"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncO"));

		// Loop through all the last sync times and find the greatest number
		long lLastSync = 0;
		for(Long lTime : lTimes)
		{
			// Make sure it's not later than the current time
			if(lTime > lNow)
				continue;
			
			if(lTime > lLastSync)
				lLastSync = lTime;
		}
		
		return lLastSync;
	
	} // End of getLastSyncTime()
	
	/**
	 * Simply get the last sync start time or 0 if not set
	 * @return
	 */
	public static long getLastSyncStartTime()
	{
		return App.getPrefLong("usbpacketLastSyncStart");

	} // End of getLastSyncStartTime()

	/**
	 * Parse the array of attachment information from the packet and update the attachments of the record.
	 * @param iElementId
	 * @param sDeviceAttachments
	 */
	private void updateDJOAttachments(long iElementId, String sDeviceAttachments, int iType)
	{
		try
		{
			if(iElementId != 0)
			{
				if(sDeviceAttachments != null && !sDeviceAttachments.isEmpty())
				{
					Log.d("USBPacketSync", "updateDJOAttachments()");

					JSONArray jAttachments = new JSONArray(sDeviceAttachments);
					int iAttachments = jAttachments.length();
					ArrayList<AttachmentInfo> cAttachmentsInfo = App.DB.getAttachmentInfos(iType, iElementId);
					ArrayList<AttachmentInfo> cNewAttachmentsInfo = new ArrayList<AttachmentInfo>(); // All attachments of this record, they replace whatever we have in the database
					String sStorageLocation = App.getStorageLocationAttachments(getContext());
					long lNow = System.currentTimeMillis();
					
					for(int iAttachment = 0; iAttachment < iAttachments; iAttachment++)
					{
						JSONObject jAttachment = jAttachments.getJSONObject(iAttachment);

						String sWirelessId = jsonGetString(jAttachment, "Id");
						String sName = jsonGetString(jAttachment, "name");
						String sFileName = jsonGetString(jAttachment, "filename");
						String sParentId = jsonGetString(jAttachment, "parentID");
						
						String sDeviceFileName = packetFileNameToDeviceFileName(sFileName);
						File cPacketFile = new File(sDeviceFileName);
						boolean bPacketFileExists = cPacketFile.exists();
						String sStoreName = sStorageLocation + sName;
						
						// Search for the current attachment by wireless id
						AttachmentInfo cCurrentAttachment = null;
						for(AttachmentInfo cAttachmentInfo : cAttachmentsInfo)
						{
							if(cAttachmentInfo != null && cAttachmentInfo.WirelessID != null && cAttachmentInfo.WirelessID.equalsIgnoreCase(sWirelessId))
							{
								cCurrentAttachment = cAttachmentInfo;
								break;
							}
						}
						
						// If the file exists then it needs to be added
						if(bPacketFileExists)
						{		
							byte[] baAttachment = Utility.fileToBinary(sDeviceFileName);
							
							if(baAttachment != null)
							{
								long lCalculatedCRC = Attachment.getCRC(baAttachment);
								
								if(cCurrentAttachment == null)
								{
									// Create an attachment
									String sUniqueName = ClSqlDatabase.getUniqueAttachmentFileName(sStoreName);
									File cFile = new File(sUniqueName);
									if(!isInFolder(sStorageLocation, sUniqueName))
									{
										Log.d("USBPacketSync", "updateDJOAttachments() attachment name outside the attachments folder: " + sName);
										continue;
									}
								
									AttachmentInfo cNewAttachment = new AttachmentInfo();
									cNewAttachment.WirelessID = sWirelessId;
									cNewAttachment.File = cFile.getName();
									cNewAttachment.Name = sName;
									cNewAttachment.RecordType = iType;
									cNewAttachment.RecordID = iElementId;
									
									if(sParentId != null && !sParentId.isEmpty())
									{
										cNewAttachment.MasterID = getAutoIdFromPPPId(iType, sParentId);										
									}
									
									cNewAttachment.Size = baAttachment.length;
									cNewAttachment.CRC = lCalculatedCRC;
									cNewAttachment.ModifiedHH = lNow;
									
									Utility.copyFile(sDeviceFileName, sUniqueName, true);
									MediaScan.scanFile(getContext(), sUniqueName);

									cNewAttachmentsInfo.add(cNewAttachment);
								}
								else
								{
									if(cCurrentAttachment.Size != baAttachment.length || cCurrentAttachment.CRC != lCalculatedCRC)
									{
										cCurrentAttachment.Size = baAttachment.length;
										cCurrentAttachment.CRC = Attachment.getCRC(baAttachment);
										cCurrentAttachment.ModifiedHH = lNow;
										
										String sAttachmentPath = sStorageLocation + cCurrentAttachment.File;

										Utility.copyFile(sDeviceFileName, sAttachmentPath, true);
										MediaScan.scanFile(getContext(), sAttachmentPath);
									}
									
									cNewAttachmentsInfo.add(cCurrentAttachment);
								}
							}
						}
					}
					
					App.DB.updateAttachmentsForRecord(iType, iElementId, cNewAttachmentsInfo);
				}
			}
			else
			{
				Log.d("USBPacketSync", "updateDJOAttachments() invalid id");
			}
		}
		catch(Exception e)
		{
			Log.e("USBPacketSync", "updateDJOAttachments()", e);
		}
	
	} // End of updateDJOAttachments()
	
	/**
	 * Returns true if the path lies inside the given folder.
	 */
	private static boolean isInFolder(String sFolder, String sPath)
	{
		try
		{
			String sBase = new File(sFolder == null || sFolder.isEmpty() ? "." : sFolder).getCanonicalPath();
			String sTarget = new File(sPath).getCanonicalPath();
			return sTarget.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Returns the attachments of a record as a JSON array string. Attachments not modified since the
	 * sync start are listed without a file, the others are copied into the packet folder.
	 * @param iElementId
	 * @return
	 */
	private String updateDeviceAttachments(long iElementId, int iType)
	{
		if(iElementId != 0)
		{
			ArrayList<AttachmentInfo> cNewAttachmentsInfo = App.DB.getAttachmentInfos(iType, iElementId);
			if(cNewAttachmentsInfo != null && !cNewAttachmentsInfo.isEmpty())
			{
				JSONArray jAttachments = new JSONArray();
				
				for(AttachmentInfo cAttachmentInfo : cNewAttachmentsInfo)
				{
					// If we have this one and it was modified in the past then we don't need to send the file
					if(cAttachmentInfo.ModifiedHH <= m_lSyncStart && cAttachmentInfo.WirelessID != null && !cAttachmentInfo.WirelessID.isEmpty())
					{
						try
						{
							JSONObject jAttachment = new JSONObject();
							jAttachment.put("Id", cAttachmentInfo.WirelessID);
							jAttachment.put("name", cAttachmentInfo.Name);
							jAttachment.put("parentID", getPPPIdFromAutoId(cAttachmentInfo.RecordType, cAttachmentInfo.MasterID));
							jAttachments.put(jAttachment);
						}
						catch(JSONException e)
						{
							Log.e("USBPacketSync", "updateDeviceAttachments()", e);
						}
					}
					else
					{
						JSONObject jAttachment = updateDeviceAttachment(cAttachmentInfo);
						if(jAttachment != null)
							jAttachments.put(jAttachment);
					}
				}
				
				return jAttachments.toString();
			}
		}
		else
		{
			Log.d("USBPacketSync", "updateDeviceAttachments() invalid id");
		}
		
		return null;
		
	} // End for updateDeviceAttachments()
	
	/**
	 * Builds the JSON for one attachment and copies its file into the packet folder.
	 * A wireless id is assigned if the attachment has none.
	 * @param cAttachmentInfo
	 * @return
	 */
	private JSONObject updateDeviceAttachment(AttachmentInfo cAttachmentInfo)
	{
		if(cAttachmentInfo != null)
		{
			int iType = CL_Tables.djoTypeToCLType(cAttachmentInfo.RecordType);

			// Get the attachment file index for this type
			int iFile = 0;
			if(iType == 'A')
				iFile = m_iAttachmentFileIndexA;
			else if(iType == 'D')
				iFile = m_iAttachmentFileIndexD;
			else if(iType == 'T')
				iFile = m_iAttachmentFileIndexT;
			else if(iType == 'M')
				iFile = m_iAttachmentFileIndexM;
			else if(iType == 'H')
				iFile = m_iAttachmentFileIndexH;
			else if(iType == 'X')
				iFile = m_iAttachmentFileIndexX;
			else if(iType == 'O')
				iFile = m_iAttachmentFileIndexO;
			if(iFile <= 0)
				iFile = 1;
			
			JSONObject jAttachment = new JSONObject();

			try
			{
				if(cAttachmentInfo.WirelessID == null || cAttachmentInfo.WirelessID.isEmpty())
				{
					cAttachmentInfo.WirelessID = UUID.randomUUID().toString();
					
					ContentValues cValues = new ContentValues();
					cValues.put("wirelessID", cAttachmentInfo.WirelessID);
					App.DB.updateAttachment(cAttachmentInfo.ID, cValues);
				}
				
				jAttachment.put("Id", cAttachmentInfo.WirelessID);
				jAttachment.put("name", cAttachmentInfo.Name);
				jAttachment.put("parentID", getPPPIdFromAutoId(iType, cAttachmentInfo.MasterID));
				
				String sStoreName = App.getStorageLocationAttachments(getContext()) + cAttachmentInfo.File;
				if(Utility.isFile(sStoreName))
				{
					String sFileName = getAttachmentFileName(m_lSyncStart, false, iFile, iType, false);
					String sPocketPCPath = getAttachmentFileName(m_lSyncStart, false, iFile, iType, true);
					Utility.copyFile(sStoreName, sPocketPCPath, true);

					jAttachment.put("filename", sFileName);

					if(iType == 'A')
						m_iAttachmentFileIndexA = iFile + 1;
					else if(iType == 'D')
						m_iAttachmentFileIndexD = iFile + 1;
					else if(iType == 'H')
						m_iAttachmentFileIndexH = iFile + 1;
					else if(iType == 'M')
						m_iAttachmentFileIndexM = iFile + 1;
					else if(iType == 'X')
						m_iAttachmentFileIndexX = iFile + 1;
					else if(iType == 'O')
						m_iAttachmentFileIndexO = iFile + 1;
					else if(iType == 'T')
						m_iAttachmentFileIndexT = iFile + 1;
				}
			}
			catch(Exception e)
			{
				Log.e("USBPacketSync", "updateDeviceAttachment()", e);
			}
			
			return jAttachment;
		}
		else
		{
			Log.d("USBPacketSync", "updateDeviceAttachment() failed, invalid attachment");
		}
		
		return null;
		
	} // End of updateDeviceAttachment() 
	
	/**
	 * We don't get a photo back from the PC in the packets, so checking for the photo is disabled.
	 * @param sPhotoUrl
	 * @param lContactID
	 * @return always false
	 */
	private boolean getContactPhoto(String sPhotoUrl, long lContactID)
	{
		return false;
		
	} // End of getContactPhoto()
	
	/**
	 * Can this type have attachments. Note, this is not looking to return if anything does support
	 * attachments but just if we will add the attachments property to the top level JSON.
	 * @param iType
	 * @return
	 */
	private boolean isAttachmentsSupportedByType(int iType)
	{
		if(
			iType == 'A' || 
			iType == 'D' ||
			iType == 'T' || 
			iType == 'M' || 
			iType == 'H' || 
			iType == 'X' || 
			iType == 'O')
		{
			return true;
		}
		
		return false;
		
	} // End of isAttachmentsSupportedByType()
}
