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

/**
 * This file holds part of the USBPacketSync class, which coordinates packet-based
 * synchronization over USB. This excerpt declares its shared state, stage and
 * callback types, and the lookup tables that map field names to protocol codes.
 */
public class USBPacketSync
{
    public static final String TAG = "USBPacketSync";
    
    private static final int BATCH_SIZE = 100;
    private static final int BATCH_SIZE_SMALL = 10;
    
    /**
     * Public and not final, so assigning it changes the batch size for every instance at once.
     * BATCH_SIZE_SMALL is the other size declared beside it.
     */
    public static int UPDATE_BATCH_SIZE = BATCH_SIZE;
    
    /**
     * RESULT_FAILED is 0, the default value of an int, so a result variable that is never assigned
     * reads as a failure.
     */
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_CANCELED = 2;
    public static final int RESULT_UNKNOWN = 3;
    
    /**
     * Static, so one lock is shared by every USBPacketSync instance. Being reentrant, a thread
     * that already holds it can lock it again but must unlock it as many times. Only the owning
     * thread may unlock it.
     */
    public static Lock m_syncLock = new ReentrantLock();
    
    private static final String FILE_STATUS = "DejaOfficeS";
    private static final String FILE_SENDCOMPLETE = "DejaOfficeC";
    private static final String FILE_SENDDATA = "DejaOfficeP";
    private static final String FILE_READDATA = "DejaOfficeD";
    private static final String FILE_ATTACHMENT_SEND = "DejaOfficeAP";
    private static final String FILE_ATTACHMENT_READ = "DejaOfficeAD";
    private static final String FILE_PICTURE_SEND = "DejaOfficeRP";
    private static final String FILE_PICTURE_READ = "DejaOfficeRD";
    
    private static final String FIELD_ATTACHMENTS = "Attachments";
    private static final String ATTACHMENT_ID = "Id";
    private static final String ATTACHMENT_PARENTID = "parentID";
    private static final String ATTACHMENT_FILENAME = "filename";
    private static final String ATTACHMENT_NAME = "name";
    
    /**
     * Declaration order sets each constant's ordinal(). Any code that compares stages by order or
     * stores ordinals depends on this sequence: the Read stages, then WaitPC, then the Write
     * stages, then Cleanup and End.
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
    
    public interface Callback
    {
        void onComplete();
        
        void onStage(SyncStage stage, int percent);
    }
    
    /**
     * Static, so these counts are shared by all instances rather than kept per sync object.
     */
    public static int m_iContactChangesFromPC = 0;
    public static int m_iCalendarChangesFromPC = 0;
    public static int m_iTaskChangesFromPC = 0;
        
    private Context m_cContext = null;
    private boolean m_bCancel = false;
    private long m_lSyncStart = 0;
    private String m_sSyncID = null;
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync m_cCalendarSync = null;
    
    public Callback m_cSyncCallback = null;
    private ContactsSync.SyncCallback m_cSyncCallbackA = null;
    private ContactsSync.SyncCallback m_cSyncCallbackD = null;
    
    /**
     * Static, so these times are shared by all instances. There is one slot per type, in the
     * m_iTypes order.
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
    
    private boolean m_bSyncToAndroidContact = false;
    private boolean m_bSyncToAndroidCalendar = false;
    private boolean m_bRereadHH = false;
    
    // Hashtable of contacts linked to others whose info may have changed
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<>();
    
    /**
     * Every per-type array (m_iTypes, m_iSync, m_lastSyncTime, m_sTables) has TYPES entries in the
     * same order: Contacts, Calendar, Tasks, Notes, History, Categories, Expense, Deals. One index
     * therefore picks the same type in each, and adding or moving a type means changing all of
     * them together.
     */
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
     * One entry per type in the m_iTypes order, all starting at 1.
     */
    private int m_iSync[] = new int[]{1,1,1,1,1,1,1,1};
    private boolean m_bPCChanged = false;
    private boolean m_bDeviceChanged = false;
    private boolean m_bSyncAttachments = false;
    private int m_iCurrentType = 0;
    private int m_iPacketIndex = 0;
    
    private int m_iUseOneCategoryForAllConduits = 0;
    
    /**
     * Index i here names the table for code m_iTypes[i], e.g. index 6 is "Expense" for 88.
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
    
    private static Hashtable<String, Short> m_sMapA = null;
    private static Hashtable<String, Short> m_sMapD = null;
    private static Hashtable<String, Short> m_sMapT = null;
    private static Hashtable<String, Short> m_sMapM = null;
    private static Hashtable<String, Short> m_sMapH = null;
    private static Hashtable<String, Short> m_sMapY = null;
    private static Hashtable<String, Short> m_sMapX = null;
    private static Hashtable<String, Short> m_sMapO = null;
    /**
     * Runs once when the class loads, so the eight maps are shared by every instance and are
     * filled before any instance exists. Each maps a field name to its code for one record type.
     * The same name has a different code in each type, e.g. "Note" is 0x4f in m_sMapA but 0x11 in
     * m_sMapD, so a lookup must use the map for the record being handled.
     */
    static
    {
        // Codes are cast to short, and every code here is below 0x100 (the largest is 0xc2, 194),
        // so none turns negative. A name not in the map makes get() return null, and unboxing that
        // straight to short throws NullPointerException. Hashtable also throws on a null key.
        m_sMapA = new Hashtable<String, Short>();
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
        // The codes for User10 to User20 (0xb8 to 0xc2) and Label10 to Label20 (0xad to 0xb7) do
        // not continue on from entries 1 to 9, so a code cannot be worked out from the number in
        // the name.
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
        // Unlike User and Label, Phone1 to Phone10 (0x28 to 0x31) and PhoneLabel1 to PhoneLabel10
        // (0x1e to 0x27) run in consecutive codes.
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
        m_sMapA.put("LinkedContacts", (short)0x87);
        m_sMapA.put("Owner", (short)0xac);
        m_sMapA.put("Picture", (short)0x67);
        
        m_sMapD = new Hashtable<String, Short>();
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
        m_sMapM.put("Category", (short)0x04);
        m_sMapM.put("Private", (short)0x05);
        m_sMapM.put("Subject", (short)0x01);
        m_sMapM.put("Note", (short)0x09);
        m_sMapM.put("Owner", (short)0x1e);
        m_sMapM.put("Contacts", (short)0x0b);
        m_sMapM.put("Location", (short)0x10);
        
        m_sMapH = new Hashtable<String, Short>();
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
        
        // This map has no Category, Note or Owner entry, unlike the others, so looking up those
        // names here returns null.
        m_sMapY = new Hashtable<String, Short>();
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
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;
    private Cursor m_cursorRecordsM = null;
    private Cursor m_cursorRecordsH = null;
    private Cursor m_cursorRecordsY = null;
    private Cursor m_cursorRecordsX = null;
    private Cursor m_cursorRecordsO = null;

    // Holding cursors for the current iteration of deleted records for each type.
    private Cursor m_cursorDeletedA = null;
    private Cursor m_cursorDeletedD = null;
    private Cursor m_cursorDeletedT = null;
    private Cursor m_cursorDeletedM = null;
    private Cursor m_cursorDeletedH = null;
    private Cursor m_cursorDeletedY = null;
    private Cursor m_cursorDeletedX = null;
    private Cursor m_cursorDeletedO = null;
    
    private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidX = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidO = null;
    
    private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidY = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidX = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidO = null;
    
    /**
     * Same pairs of wireless id and autoid as m_mapWirelessToAutoid, with key and value swapped.
     * There is one table per type.
     */
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseA = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseD = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseT = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseM = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseH = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseY = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseX = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseO = null;
    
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
     * Twenty slots, matching the twenty User and Label names in m_sMapA.
     */
    private String[] m_sUserLabels = new String[20];
    
    // Holding maps for processing expenses.
    private HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashExpenseCurrencies = null;
    /**
     * Each expense lookup exists twice, once keyed by id and once by string, over the same info
     * types.
     */
    private HashMap<Long, ClSqlDatabase.ExpenseTypeInfo> m_hashExpenseTypes = null;
    private HashMap<Long, ClSqlDatabase.ExpenseMethodInfo> m_hashExpensePaymentMethods = null;
    private HashMap<String, ClSqlDatabase.ExpenseCurrencyInfo> m_hashExpenseCurrenciesFromString = null;
    private HashMap<String, ClSqlDatabase.ExpenseTypeInfo> m_hashExpenseTypesFromString = null;
    private HashMap<String, ClSqlDatabase.ExpenseMethodInfo> m_hashExpensePaymentMethodsFromString = null;
    
    // Holding list for processing opportunities.
    private ArrayList<Deals.DealStageInfo> m_listStages = null;
    
    private int m_iReadIndexA = 0;
    private int m_iReadIndexD = 0;
    private int m_iReadIndexT = 0;
    private int m_iReadIndexM = 0;
    private int m_iReadIndexH = 0;
    private int m_iReadIndexY = 0;
    private int m_iReadIndexX = 0;
    private int m_iReadIndexO = 0;
    /**
     * Picture files are indexed only for A. Attachment files are indexed for every type except Y.
     */
    private int m_iPictureFileIndexA = 0;
    private int m_iAttachmentFileIndexA = 0;
    private int m_iAttachmentFileIndexD = 0;
    private int m_iAttachmentFileIndexT = 0;
    private int m_iAttachmentFileIndexM = 0;
    private int m_iAttachmentFileIndexH = 0;
    private int m_iAttachmentFileIndexX = 0;
    private int m_iAttachmentFileIndexO = 0;
    
    private boolean m_bDedupeRecords = true;
    public ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();
    
    private boolean m_bCreateCategoriesFromSync = true;
    private int m_iNoCategoryColor = -1;
    private int m_iNoCategoryColorIndex = -1;
    private String m_csFCMID = null;
    
    private ArrayList<SyncStage> m_listSyncStageProgress = new ArrayList<SyncStage>();
    private int m_iLastPercent = 0;
}
