package com.zaldanix.clusbsync.sync;

import android.content.Context;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Build;
import android.os.Bundle;
import java.util.Date;
import org.json.JSONArray;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import android.content.ContentValues;
import com.zaldanix.clusbsync.database.Categories;
import java.util.Iterator;
import java.util.Map;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Memos;
import java.util.Calendar;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.Enumeration;
import java.util.UUID;
import com.zaldanix.clusbsync.database.Userfields;
import java.text.SimpleDateFormat;
import com.zaldanix.clusbsync.database.Attachment;
import java.io.File;
import java.util.HashMap;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;

public class CloudSync {
	public final static String TAG = "CloudSync";
	public static final boolean ENABLE = true;

	/* Live url */
	public final static String URL_BASE = "https://api.vendor.example";

	private final static String URL_VERSION = "/v1/";

	/* Batch sizes */
	private final static int BATCH_SIZE = 					100;
	private final static int BATCH_SIZE_SMALL = 			10;
	private final static int UPDATE_BATCH_SIZE = 			100;

	/* Number of record types */
	private final static int TYPES = 						6;

	/* Results */
	public final static int RESULT_SUCCESS  				= 0;
	public final static int RESULT_BADLOGIN 				= 1;
	public final static int RESULT_REDIRECT 				= 2;
	public final static int RESULT_ACCOUNT_DISABLED 		= 3;
	public final static int RESULT_DEVICE_DISABLED 			= 4;
	
	public final static int RESULT_CANCELED					= 9000;
	public final static int RESULT_CONNECTIONERROR 			= 9001;
	public final static int RESULT_UNKNOWN 					= 9999;
	
	/* Shared preferences values */
	public final static String PREF_KEY_CLOUD_USERNAME = 		"cloudUsername";
	public final static String PREF_KEY_CLOUD_PASSWORD = 		"cloudPassword";
	public final static String PREF_KEY_CLOUD_SYNCURL  = 		"cloudSyncUrl";
	public final static String PREF_KEY_CLOUD_LASTSYNC_A = 		"cloudLastSyncA";
	public final static String PREF_KEY_CLOUD_LASTSYNC_D = 		"cloudLastSyncD";
	public final static String PREF_KEY_CLOUD_LASTSYNC_H = 		"cloudLastSyncH";
	public final static String PREF_KEY_CLOUD_LASTSYNC_T = 		"cloudLastSyncT";
	public final static String PREF_KEY_CLOUD_LASTSYNC_M = 		"cloudLastSyncM";;
	public final static String PREF_KEY_CLOUD_LASTSYNC_Y = 		"cloudLastSyncY";		// Categories
	public final static String PREF_KEY_CLOUD_LASTSYNC_ATTEMPT = "cloudLastSyncAttempt";
	public final static String PREF_KEY_CLOUD_AUTOSYNCTIME = 	"cloudAutoSyncTime";
	public final static String PREF_KEY_CLOUD_REREADCLOUD = 	"cloudRereadCloud";
	public final static String PREF_KEY_CLOUD_REREADHH = 		"cloudRereadHH";
	
	public final static String PREF_KEY_CLOUD_SUBSCRIPTION_STATUS = 	"cloudSubscriptionStatus";
	public final static String PREF_KEY_CLOUD_SUBSCRIPTION_MESSAGE = 	"cloudSubscriptionMessage";
	public final static String PREF_KEY_CLOUD_SUBSCRIPTION_PAID = 		"cloudSubscriptionPaid";
	public final static String PREF_KEY_CLOUD_SUBSCRIPTION_URL =		"cloudSubscriptionURL";
	
	/* Subscription status */
	public final static int SUBSCRIPTION_STATUS_ACTIVE = 			0;
	public final static int SUBSCRIPTION_STATUS_WARNING = 			1;
	public final static int SUBSCRIPTION_STATUS_LAPSED = 			2;
	public final static int SUBSCRIPTION_STATUS_COMPLIMENTARY = 	3;
	public final static int SUBSCRIPTION_STATUS_CANCELED = 			4;

	/* Per type state: contacts, calendar, tasks, notes, history, category */
	private static long[] m_lastSyncTime = {0, 0, 0, 0, 0, 0};
	/**
	 * These per-type arrays are parallel, in the order contacts, calendar, tasks, notes, history,
	 * category. TYPES must equal their length. Reordering one array without the others mismatches
	 * types and tables.
	 */
	private static final int[] m_iTypes = {65, 68, 84, 77, 72, 89};
	private static final String[] m_sTables = {"Contacts", "Calendar", "Tasks", "Notes", "History", "Category"};

	/* Results of the last sync */
	public static String sResultMessage = null;
	public static String sResultUrl = null;
	public static int iResultWarning = 0;
	public static int iCalendarChangesFromCloud = 0;
	public static int iContactChangesFromCloud = 0;
	public static int iTaskChangesFromCloud = 0;

	/* Cloud field names mapped to local field ids */
	private static Hashtable<String, Short> m_sMapA = new Hashtable<String, Short>();
	private static Hashtable<String,Short> m_sMapD = null;
	private static Hashtable<String,Short> m_sMapT = null;
	private static Hashtable<String,Short> m_sMapM = null;
	private static Hashtable<String,Short> m_sMapH = null;
	private static Hashtable<String,Short> m_sMapY = null;

	private int m_iCurrentType;
	
	private String m_sURL = null;
	private String m_sRedirect = null;
	private String m_sUsername = null;
	private String m_sPassword = null;
	private String m_sSession = null;
	private String m_sDeviceId = null;
	private long   m_lServerDiff = 0;
	private long   m_lModifiedA = 0;
	private long   m_lModifiedD = 0;
	private long   m_lModifiedT = 0;
	private long   m_lModifiedM = 0;
	private long   m_lModifiedH = 0;
	private long   m_lModifiedY = 0;
	/**
	 * One flag per record type, in the same order as m_iTypes. All six start at 1.
	 */
	private int[]  m_iSync = {1, 1, 1, 1, 1, 1};

	/* Autoids of records that have been synced */
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = 	null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = 	null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = 	null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = 	null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = 	null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidY = 	null;

	/* Pictures to download */
	private ArrayList<String>	m_listPictures = null;
			
	/* Context */
	private Context m_cContext = null;

	/* Sync start time */
	private long m_lSyncStart = 0;
	
	/* Should we force rereading everything from the cloud/device? */
	private boolean m_bRereadPC = false;
	private boolean m_bRereadHH = false;
	
	/* Cancel the sync */
	private boolean m_bCancel = false;
	
	/* Did a request for records from the cloud fail? */
	private boolean m_bGetDataError = false;
	
	/* Did the last sync to the cloud work? */
	private boolean m_bLastSyncSucceeded = false;
	
	/* Write data to devices contact/calendar now? */
	private boolean m_bSyncToAndroidContact = 	false;
	private boolean m_bSyncToAndroidCalendar = 	false;
	
	/* Sync engine for Android contacts */
	private ContactsSyncInterface m_cContactsSync = null;
	
	/* Calendar sync */
	private CalendarSync m_cCalendarSync = null;
	
	/* Color used when there is no category */
	private int m_iNoCategoryColor = -1;
	private int m_iNoCategoryColorIndex = -1;

	/* Hashtable to store wireless id to autoid connections */
	private Hashtable<String, Long> m_mapWirelessToAutoidA 			= null;
	private Hashtable<String, Long> m_mapWirelessToAutoidD 			= null;
	private Hashtable<String, Long> m_mapWirelessToAutoidT 			= null;
	private Hashtable<String, Long> m_mapWirelessToAutoidM 			= null;
	private Hashtable<String, Long> m_mapWirelessToAutoidH 			= null;
	private Hashtable<String, Long> m_mapWirelessToAutoidY 			= null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseA 	= null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseD 	= null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseT 	= null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseM 	= null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseH 	= null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseY 	= null;
	
	/* Records that should be sent up */
	private Cursor m_cursorRecordsA = null;
	private Cursor m_cursorRecordsD = null;
	private Cursor m_cursorRecordsT = null;
	private Cursor m_cursorRecordsM = null;
	private Cursor m_cursorRecordsH = null;
	private Cursor m_cursorRecordsY = null;
	
	/* Deleted records that should be sent up */
	private Cursor m_cursorDeletedA = null;
	private Cursor m_cursorDeletedD = null;
	private Cursor m_cursorDeletedT = null;
	private Cursor m_cursorDeletedM = null;
	private Cursor m_cursorDeletedH = null;
	private Cursor m_cursorDeletedY = null;

	private ContactsSync.SyncCallback 	m_cSyncCallbackA = null;
	private ContactsSync.SyncCallback 	m_cSyncCallbackD = null;
	
	/* Receives stage progress and completion */
	public Callback m_cSyncCallback = null;
	
	/* Categories */
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	
	/* User field labels */
	private String[] m_sUserLabels = new String[9];

	/* Stage mode */
	private int m_iStageMode = STAGEMODE_NORMAL;
	
	private int m_iUseOneCategoryForAllConduits = 0;
	
	/* Ids of linked contacts that changed */
	protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
	
	/* List of ppp links */
	public ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();
	
	/* Stage mode constants */
	public final static int STAGEMODE_NORMAL = 		0;
	public final static int STAGEMODE_NOANDROID = 	1;
	
	
	/* Stage constants */
	public final static int STAGE_START = 					0;
	public final static int STAGE_SYNC_FROM_ANDROIDDB = 	1;
	public final static int STAGE_DOWNLOAD_CONTACTS = 		2;
	public final static int STAGE_DOWNLOAD_EVENTS = 		3;
	public final static int STAGE_DOWNLOAD_TODOS = 			4;
	public final static int STAGE_DOWNLOAD_MEMOS = 			5;
	public final static int STAGE_DOWNLOAD_HISTORY = 		6;
	public final static int STAGE_DOWNLOAD_CATEGORY = 		7;
	public final static int STAGE_SYNC_TO_ANDROIDDB = 		8;
	public final static int STAGE_SEND_CONTACTS = 			9;
	public final static int STAGE_SEND_EVENTS = 			10;
	public final static int STAGE_SEND_TODOS = 				11;
	public final static int STAGE_SEND_MEMOS = 				12;
	public final static int STAGE_SEND_HISTORY = 			13;
	public final static int STAGE_SEND_CATEGORY =			14;
	/**
	 * These stage values index m_Stages and m_StagesNoAndroid, so both arrays need exactly 16
	 * entries in this order. For example, STAGE_SEND_EVENTS (10) reports 75 percent normally and
	 * 80 percent without Android.
	 */
	public final static int STAGE_COMPLETE = 				15;
	
	/* Progress percent for each stage */
	private final int[] m_Stages = {0, 
									10, 
									20,
									30, 
									40, 
									45,
									48, 
									50,
									60,
									70,
									75,
									80,
									85, 
									90,
									95,
									100
									};

	/* Progress percent for each stage when not syncing with the Android databases */
	private final int[] m_StagesNoAndroid = {0, 
			10, 
			20,
			30, 
			40, 
			45,
			50, 
			60,
			60,
			70,
			80,
			90,
			95, 
			98,
			100,
			100
			};	

	/**
	 * In the no-Android table, STAGE_SYNC_TO_ANDROIDDB repeats 60 and STAGE_COMPLETE repeats 100.
	 * Those stages therefore add no progress there, and percentages never go down.
	 */
	private boolean m_bCloudChanged = false;
	private boolean m_bDeviceChanged = false;
	public int m_iLastLoginResult = 0;

	/* Attachments */
	private boolean m_bSyncAttachments = false;
	private boolean m_bSyncAttachmentsCloud = false;
	private ArrayList<CloudAttachmentData> m_arrayAttachments = null;

	/* Did a large number of changes come from the cloud? */
	private boolean m_bLargeChangeCountFromCloudA = false;
	private boolean m_bLargeChangeCountFromCloudD = false;
	private boolean m_bLargeChangeCountFromCloudT = false;
	private boolean m_bLargeChangeCountFromCloudM = false;
	private boolean m_bLargeChangeCountFromCloudH = false;
	private boolean m_bLargeChangeCountFromCloudY = false;

	private int m_iLastPercent = 0;

	/**
	 * Each map takes a cloud JSON field name to a local field id for one record type. Keys must
	 * match the server's names exactly, case included, since Hashtable lookups are case sensitive.
	 * A field absent from a map has no local id.
	 */
	static
	{
		m_sMapA.put("Category", (short) 127);
		m_sMapA.put("Private", (short) 128);
		m_sMapA.put("Note", (short) 79);
		m_sMapA.put("Prefix", (short) 50);
		m_sMapA.put("First", (short) 13);
		m_sMapA.put("Middle", (short) 16);
		m_sMapA.put("Last", (short) 15);
		m_sMapA.put("Suffix", (short) 52);
		m_sMapA.put("Nickname", (short) 19);
		m_sMapA.put("FileAs", (short) 2);
		m_sMapA.put("Company", (short) 77);
		m_sMapA.put("Title", (short) 78);
		m_sMapA.put("Department", (short) 138);
		m_sMapA.put("Spouse", (short) 107);
		m_sMapA.put("Children", (short) 104);
		m_sMapA.put("Birthday", (short) 105);
		m_sMapA.put("Anniversary", (short) 106);
		m_sMapA.put("Photo", (short) 103);
		m_sMapA.put("User1", (short) 117);
		m_sMapA.put("User2", (short) 118);
		m_sMapA.put("User3", (short) 119);
		m_sMapA.put("User4", (short) 120);
		m_sMapA.put("User5", (short) 121);
		m_sMapA.put("User6", (short) 122);
		m_sMapA.put("User7", (short) 123);
		m_sMapA.put("User8", (short) 124);
		m_sMapA.put("User9", (short) 125);
		m_sMapA.put("Label1", (short) 108);
		m_sMapA.put("Label2", (short) 109);
		m_sMapA.put("Label3", (short) 110);
		m_sMapA.put("Label4", (short) 111);
		m_sMapA.put("Label5", (short) 112);
		m_sMapA.put("Label6", (short) 113);
		m_sMapA.put("Label7", (short) 114);
		m_sMapA.put("Label8", (short) 115);
		m_sMapA.put("Label9", (short) 116);
		m_sMapA.put("Phone1", (short) 40);
		m_sMapA.put("Phone2", (short) 41);
		m_sMapA.put("Phone3", (short) 42);
		m_sMapA.put("Phone4", (short) 43);
		m_sMapA.put("Phone5", (short) 44);
		m_sMapA.put("Phone6", (short) 45);
		m_sMapA.put("Phone7", (short) 46);
		m_sMapA.put("Phone8", (short) 47);
		m_sMapA.put("Phone9", (short) 48);
		m_sMapA.put("Phone10", (short) 49);
		m_sMapA.put("PhoneLabel1", (short) 30);
		m_sMapA.put("PhoneLabel2", (short) 31);
		m_sMapA.put("PhoneLabel3", (short) 32);
		m_sMapA.put("PhoneLabel4", (short) 33);
		m_sMapA.put("PhoneLabel5", (short) 34);
		m_sMapA.put("PhoneLabel6", (short) 35);
		m_sMapA.put("PhoneLabel7", (short) 36);
		m_sMapA.put("PhoneLabel8", (short) 37);
		m_sMapA.put("PhoneLabel9", (short) 38);
		m_sMapA.put("PhoneLabel10", (short) 39);
		m_sMapA.put("Url1", (short) 95);
		m_sMapA.put("Url2", (short) 96);
		m_sMapA.put("Url3", (short) 97);
		m_sMapA.put("IM1", (short) 89);
		m_sMapA.put("IM2", (short) 90);
		m_sMapA.put("IM3", (short) 91);
		m_sMapA.put("IMLabel1", (short) 86);
		m_sMapA.put("IMLabel2", (short) 87);
		m_sMapA.put("IMLabel3", (short) 88);
		m_sMapA.put("LinkedContacts", (short) 135);

		m_sMapD = new Hashtable<String, Short>();
		m_sMapD.put("Category", (short) 21);
		m_sMapD.put("Private", (short) 24);
		m_sMapD.put("Subject", (short) 1);
		m_sMapD.put("Location", (short) 18);
		m_sMapD.put("Note", (short) 17);
		m_sMapD.put("Contacts", (short) 23);
		m_sMapD.put("StartTime", (short) 20);
		m_sMapD.put("EndTime", (short) 29);
		m_sMapD.put("StartTimeUTC", (short) 3);
		m_sMapD.put("EndTimeUTC", (short) 4);
		m_sMapD.put("Allday", (short) 5);
		m_sMapD.put("TimeZone", (short) 14);
		m_sMapD.put("TimeZoneInfo", (short) 35);
		m_sMapD.put("AlarmMins", (short) 6);
		m_sMapD.put("Completed", (short) 36);
		m_sMapD.put("RRule", (short) 11);
		m_sMapD.put("ParentId", (short) 28);
		m_sMapD.put("Exdate", (short) 12);
		m_sMapD.put("BusyStatus", (short) 37);

		m_sMapT = new Hashtable<String, Short>();
		m_sMapT.put("Category", (short) 9);
		m_sMapT.put("Private", (short) 14);
		m_sMapT.put("Subject", (short) 1);
		m_sMapT.put("Location", (short) 7);
		m_sMapT.put("Project", (short) 20);
		m_sMapT.put("Note", (short) 6);
		m_sMapT.put("Status", (short) 10);
		m_sMapT.put("PriorityString", (short) 12);
		m_sMapT.put("RRule", (short) 21);
		m_sMapT.put("Contacts", (short) 16);
		m_sMapT.put("StartDate", (short) 13);
		m_sMapT.put("DueDate", (short) 4);
		m_sMapT.put("AlarmTime", (short) 8);
		m_sMapT.put("Priority", (short) 3);
		m_sMapT.put("PercentComplete", (short) 11);

		m_sMapM = new Hashtable<String, Short>();
		m_sMapM.put("Category", (short) 4);
		m_sMapM.put("Private", (short) 5);
		m_sMapM.put("Subject", (short) 1);
		m_sMapM.put("Note", (short) 9);

		m_sMapH = new Hashtable<String, Short>();
		m_sMapH.put("Category", (short) 3);
		m_sMapH.put("Private", (short) 8);
		m_sMapH.put("Subject", (short) 9);
		m_sMapH.put("Note", (short) 10);
		m_sMapH.put("Type", (short) 11);
		m_sMapH.put("TimeStamp", (short) 6);
		m_sMapH.put("Duration", (short) 7);
		m_sMapH.put("Contacts", (short) 13);

		m_sMapY = new Hashtable<String, Short>();
		m_sMapY.put("Private", (short) 17);
		m_sMapY.put("Name", (short) 1);
		m_sMapY.put("Color", (short) 2);
		m_sMapY.put("ColorIndex", (short) 6);
		m_sMapY.put("Contacts", (short) 10);
		m_sMapY.put("Calendar", (short) 11);
		m_sMapY.put("Tasks", (short) 12);
		m_sMapY.put("Notes", (short) 13);
		m_sMapY.put("History", (short) 16);
	}

	/**
	 * Callback method to provide updates from CloudSync
	 */
	public interface Callback
	{
		/**
		 * uStageCurrent is one of the STAGE_ constants.
		 */
		public void onStage(int uStageCurrent, int uStageTotal);
		public void onComplete();
	}

	/**
	 * Attachment information from the cloud
	 */
	private static class CloudAttachmentData
	{
		public String AttachmentID = null;
		public String AttachmentName = null;
		public String RecordID = null;
		public int RecordType = 0;
		public long ModifiedTime = 0;
		public long Size = 0;
		public long CRC = 0;
	}
	
	/**
	 * Constructor
	 * @param context Context
	 */
	public CloudSync(Context context)
	{
		// The result fields are static. Creating any CloudSync clears the message, URL and warning
		// left by the previous sync, even one still being read elsewhere.
		m_cContext = context;
		sResultMessage = null;
		sResultUrl = null;
		iResultWarning = 0;
	}
		
	// url should be something like "https://host.example/directory/url.php"
	private static byte[] getInetData(String url, byte[] dataToSend)
	{
		// Defaults the body type to JSON, which is what every caller in this class sends.
		return getInetData(url, dataToSend, "application/json");
	}
	
    /**
     * Always sends a POST. Returns the whole response body only on HTTP 200. Any other status, and
     * any exception while connecting, writing or reading, returns null after logging. A 200 with
     * an empty body returns a zero-length array.
     */
    private static byte[] getInetData(String url, byte[] dataToSend, String sOptionalContentType)
    {
    	DataInputStream dis;
    	ByteArrayOutputStream baos;
    	byte[] bb = new byte[8192];
    	int iReadlen;
    	int responseCode = -1;
    	String responseMessage = null;
    	String sError = null;
    	byte[] bytes = null;
    	
    	try
    	{
    		// start by connecting to the server
    		URL u = new URL(url);
    		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
    		conn.setRequestMethod("POST");
    		conn.setDoInput(true);
    		
    		// see if we are sending any data - if so set all the parameters for it and send it
    		if (dataToSend != null && dataToSend.length > 0)
    		{
    			conn.setDoOutput(true);
    			// Length, type and cache settings are only applied when there is a body. They must
    			// be set before connect(), because request properties cannot change once the
    			// connection is open.
    			conn.setRequestProperty("Content-length", Long.toString(dataToSend.length));
    			conn.setRequestProperty("Content-type", sOptionalContentType);
    			conn.setUseCaches(false);
    			conn.setDefaultUseCaches(false);
    		}
    		
    		// Limits each blocking read to 30 seconds. No connect timeout is set here, so
    		// connecting waits as long as the platform default allows.
    		conn.setReadTimeout(30000);
    		
    		// open the connection to the server now
    		conn.connect();

    		// see if we are writing any data to the server
    		if (dataToSend != null && dataToSend.length > 0)
    		{
	    		// send the data from a given array of bytes
	    		OutputStream os = conn.getOutputStream();
	    		os.write(dataToSend);
	    		os.flush();
    		}
    		
    		// Find out what kind of response we got
    		try
    		{
    			// If reading the status throws, the code becomes -1 and the exception text is
    			// kept. The request then falls to the error branch and returns null instead of
    			// aborting.
    			responseCode = conn.getResponseCode();
    		}
    		catch (IOException e) 
    		{
				responseCode = -1;
				sError = e.toString();
			}
    		
    		if (responseCode == 200)
    		{
				// the incoming data is a stream, so use a datainputstream to receive it
		    	dis = new DataInputStream(conn.getInputStream());
				
				// for incoming data we can get a variable amount so use a byte array stream
		    	baos = new ByteArrayOutputStream(8192);
		    	// Reads until end of stream (-1). A read of 0 bytes just loops again, so the whole
		    	// body is buffered in memory before it returns.
		    	iReadlen = dis.read(bb);
		    	while (iReadlen >= 0)
		    	{
		    		baos.write(bb, 0, iReadlen);
		    		iReadlen = dis.read(bb);
		    	}
		    	
		    	bytes = baos.toByteArray();
		    	
		    	Log.d(TAG, "getInetData() returning " + bytes.length + " bytes");
    		}
    		else
    		{
    			// Puts the exception text in front of the server's status message when both exist,
    			// so the log shows why the status could not be read.
    			if (sError != null && sError.length() != 0)
    				responseMessage = sError + " (" + conn.getResponseMessage() + ")";
    			else
    				responseMessage = conn.getResponseMessage();
    			
    			if (responseMessage != null && responseMessage.length() > 0)
    				Log.d(TAG, "getInetData(" + url + ") error responseCode " + responseCode + ", responseMessage " + responseMessage);
    			else
    				Log.d(TAG, "getInetData(" + url + ") error responseCode " + responseCode);
    		}
		}
		catch (Exception e)
		{
			// Bad URLs, refused connections and read timeouts all end here. bytes stays null, or
			// keeps nothing partial, because it is only assigned after the full read.
			Log.e(TAG, "getInetData()", e);
		}
		
		return bytes;
    }
    
    private static String jsonGetString(JSONObject json, String sData)
    {
    	// A missing key, or a value that cannot be read as a string, gives "", never null. Callers
    	// cannot tell "absent" from "empty".
    	String sValue = "";
    	
    	try
    	{
    		sValue = json.getString(sData);
    	}
    	catch (JSONException e) {}
    	
    	return sValue;
    }

    private static int jsonGetInt(JSONObject json, String sData, int iDefault)
    {
    	try
    	{
    		// Any missing or mistyped key silently yields iDefault. The same pattern is used by
    		// jsonGetBoolean and jsonGetObject; the latter yields null.
    		iDefault = json.getInt(sData);
    	}
    	catch (JSONException e) {}
    	
    	return iDefault;
    }
    
    private static long jsonGetDate(JSONObject json, String sData)
    {
    	// A missing key passes "" to StringToDate.
    	String sDate = jsonGetString(json, sData);
    
    	return StringToDate(sDate);
    }
    
    private static boolean jsonGetBoolean(JSONObject json, String sData, boolean bDefault)
    {
    	try
    	{
    		bDefault = json.getBoolean(sData);
    	}
    	catch (JSONException e) {}
    	
    	return bDefault;
    }

    private static JSONObject jsonGetObject(JSONObject json, String sData)
    {
    	JSONObject data = null;
    	
    	try
    	{
    		data = json.getJSONObject(sData);
    	}
    	catch (JSONException e) {}
    	
    	return data;
    }
    
    private static String getInetString(String url, String data)
    {
    	byte[] bytes = getInetData(url, data.getBytes());
    	if (bytes == null)
    		return "";
    	return new String(bytes);
    }
    
    /**
     * Get JSON from the server and try 5 times before failing
     * @param url URL to post the json to
     * @param json JSONObject
     * @return JSONObject from server
     */
    private static JSONObject getInetJson(String url, JSONObject json)
    {
    	JSONObject result = null;
    	String sData = null;
    	Log.d(TAG, "getInetJson() " + url + " (" + json.toString().length() + " length)");
    			
    	/* Try 5 times before failing */
    	for (int i = 0; i < 5; i++)
    	{
	    	// Each try posts the same body again, so the server may receive a request more than
	    	// once. A failed try shows up only as an empty string, because getInetString turns
	    	// every network or HTTP failure into "". Five failed tries sleep 5 seconds each, 25
	    	// seconds in all, on top of each request's 30-second read timeout.
	    	try
	    	{
	    		sData = getInetString(url, json.toString());
	    		if (sData == null || sData.length() == 0)
	    		{
	    			Log.d(TAG, "getInetJson() failed, trying again in 5 seconds (retry #" + (i + 1) + ")");
	    			Thread.sleep(5000);
	    		}
	    		else
	    		{
	    			if (i > 0)
	    				Log.d(TAG, "Try #" + (i + 1) + " succeeded (" + sData.length() + " bytes)");
	    			break;
	    		}
	    	}
	    	catch (java.lang.InterruptedException e) {}
    	}
    	
    	try
    	{
    		if (sData == null)
    			Log.d(TAG, "getInetJson() has null json data");
    		else if (sData.length() == 0)
    			Log.d(TAG, "getInetJson() has blank json data");
    		// An empty reply makes this constructor throw JSONException, so after five failures
    		// the caller gets null, not an empty object. Callers must check for null.
    		result = new JSONObject(sData);
    	}
    	catch (JSONException e)
    	{
    		Log.e(TAG, "getInetJson()", e);
    		Log.d(TAG, "Sent: " + json.toString());
    		Log.d(TAG, "Received: " + sData);
    	}
    	// Null means every try failed or the reply was not a JSON object.
    	return result;
    }

	private JSONArray getData(int iTable, long lModified, int iCount) {
		String sURL      = m_sURL + "getdata.php";
		JSONObject json  = new JSONObject();
		JSONArray  array = null;
		String sTable    = m_sTables[iTable];
		long   lTimeLocal = 0;
		
		switch (iTable) {
		case 0: lTimeLocal = m_lModifiedA;  break;
		case 1: lTimeLocal = m_lModifiedD;  break;
		case 2: lTimeLocal = m_lModifiedT;  break;
		case 3: lTimeLocal = m_lModifiedM;  break;
		case 4: lTimeLocal = m_lModifiedH;  break;
		case 5: lTimeLocal = m_lModifiedY;  break;
		}
		
		if (m_bRereadPC) {
			Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + ") getting all record since Reread is true");
		} else {
    		if (lModified > (lTimeLocal + m_lServerDiff)) {
    			Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + ") skipping since server unmodified");
    			return null;
    		} else {
    			if (lModified == 0) {
    				Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + ", No Modified Time)");
    			} else {
	    			Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + "," + DateToString(lModified - m_lServerDiff) + ")");
    			}
    		}
		}

		try {
			json.put("Session", m_sSession);
			json.put("Table", sTable);
			
			if (!m_bRereadPC && lModified > 0) {
				// Only request previously modified records
				json.put("Modified", DateToString(lModified - m_lServerDiff));
			}
			json.put("Limit", "" + getBatchSizeForGetData(lModified, iCount));
			json.put("Offset", ""+iCount);
			
			Log.d("CloudSync", "getData() " + json.toString());
			json = getInetJson(sURL, json);
			
			if (json != null) {
				Log.d("CloudSync", "Object: " + json.toString());
				array = json.getJSONArray(sTable);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (array != null) {
			Log.d("CloudSync", "getData() returning " + array.length() + " records");
		} else {
			Log.d("CloudSync", "getData() error getting records");
			m_bGetDataError = true;
		}
		
		return array;
	}
	
    private boolean getContactPhoto(String sId, long lId) {
    	Log.d("CloudSync", "getContactPhoto() " + sId);
    	String   sURL    = m_sURL + "get_photo.php";
    	JSONObject json  = new JSONObject();
    	byte[] binary;
    	boolean bResult = false;
    	
		try {
			json.put("Session", m_sSession);
			json.put("Id", sId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		binary = getInetData(sURL, json.toString().getBytes());
		
		if (binary.length > 10) {
			// If we got data save it
			Utility.binaryToFile(App.getStorageLocationPictures() + "picture_" + lId + ".jpg", binary, 0, binary.length);
			bResult = true;
			Log.d("CloudSync", "getContactPhoto() succeeded (" + binary.length + " bytes)");
		} else {
			Log.d("CloudSync", "getContactPhoto() failed");
		}

		return bResult;
    }
    
    // Logs in with the given credentials and saves the contact photo as picture_test.jpg
    protected static void getContactPhoto(Context cContext, String sUser, String sPass, String sId) {
    	String sURL = App.DB.getPrefStr("cloudSyncUrl", "https://sync.syncservice.example");
    	
    	sURL += "/v1/";
    	
    	JSONObject json     = new JSONObject();
    	byte[] binary;
    	String sSession;
    	String sLogin       = sURL + "login.php";
    	String sGetPhoto    = sURL + "get_photo.php";
    	
		try {
			json.put("Username", sUser);
			json.put("Password", Utility.md5(sPass));
			json.put("DeviceId", "");
			json.put("Build", Utility.getVersionCode(cContext));
			json.put("Platform", 3);
			json.put("Version", Build.VERSION.RELEASE);

	    	json = getInetJson(sLogin, json);
			
	    	if (json != null) sSession = jsonGetString(json, "Session");
	    	else sSession = null;
	    	
			if ((sSession != null) && (sSession.length() > 0)) {
				json    = new JSONObject();
				json.put("Session", sSession);
				json.put("Id", sId);
				
				binary = getInetData(sGetPhoto, json.toString().getBytes());
				
				if (binary.length > 10) {
					// If we got data save it
					Utility.binaryToFile(App.getStorageLocationPictures() + "picture_" + "test" + ".jpg", binary, 0, binary.length);
					Log.d("CloudSync", "getContactPhoto() succeeded (" + binary.length + " bytes)");
				}
			}	
			
		} catch (Exception e) {
			Log.e("CloudSync", "getContactPhoto()", e);
		}
    }
    
	private int login() {
		return login(null);
	}

	private int login(Bundle bExtra) {
		String sURL = m_sURL;

		if ((m_sUsername == null) || (m_sUsername.length() == 0) ||
			(m_sPassword == null) || (m_sPassword.length() == 0)) {
			Log.d("CloudSync", "login() skipping login, username or password not set");
			return 1;
		}
		
		sURL += "login.php";
		JSONObject json = new JSONObject();
		
		try {
			json.put("Username", m_sUsername);
			json.put("Password", Utility.md5(m_sPassword));
			json.put("DeviceId", m_sDeviceId);
			json.put("Build", Utility.getVersionCode(m_cContext));
			json.put("Platform", 3);
			json.put("Version", "Android " + Build.VERSION.RELEASE);
			
			if (bExtra != null) {
				for (String sKey : bExtra.keySet()) {
					// Add all extras regardless of type
					json.put(sKey, bExtra.get(sKey));
				}
			}
			
			int iAutoSyncMinutes = (int) (App.getPrefLong(getContext(), "cloudAutoSyncTime") / 1000) / 60;
			String sInfo = "Sync=";
			switch (CloudSyncService.m_syncStart) {
				case 'M': sInfo += "Manual";  break;
				case 'A': sInfo += iAutoSyncMinutes + "m";  break;
				case 'P': sInfo += "Realtime";  break;
				case 'N': sInfo += "Realtime";  break;
				case 'X': sInfo += "Realtime";  break;
				case 'U': sInfo += "Unknown";  break;
				default: break;
			}
			
			if ((m_bSyncToAndroidContact) || (m_bSyncToAndroidCalendar)) {
				sInfo += ";Native=";
				sInfo += (m_bSyncToAndroidContact  ? "A" : "");
				sInfo += (m_bSyncToAndroidCalendar ? "D" : "");
			}
			
			// Pass on some local settings to the server
			if (App.DB != null) {
				long lAutoSyncTime = App.DB.getPrefLong("cloudAutoSyncTime", 0);
				sInfo += ";Push=" + App.DB.getPrefLong("pushSync", 1);
				sInfo += ";Auto=" + (lAutoSyncTime / 1000 / 60); // Auto sync in minutes
			}
			
			sInfo += ";Email=" + getFriendlyDeviceName(getContext());
			
			json.put("Info", sInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d("CloudSync", "Logging in...");
		
		json = getInetJson(sURL, json);
		
		if (json != null) {
			int    iResult  = -1;
			int    iWarning = -1;
			String sServerTime;
			String sMessage = "";
			String sUrl     = "";
			JSONObject jsonSub = null;
			
    		Log.d("CloudSync", "Login response: " + json.toString());
    		
        	m_sSession        = jsonGetString(json, "Session"); 
        	sServerTime       = jsonGetString(json, "Servertime"); 
        	
        	m_lModifiedA      = jsonGetDate(json, "ModifiedA");
        	m_lModifiedD      = jsonGetDate(json, "ModifiedD");
        	m_lModifiedT      = jsonGetDate(json, "ModifiedT");
        	m_lModifiedM      = jsonGetDate(json, "ModifiedM");
        	m_lModifiedH      = jsonGetDate(json, "ModifiedH");
        	m_lModifiedY      = jsonGetDate(json, "ModifiedY");
        	
        	long  lServerTime = StringToDate(sServerTime);

     		m_lServerDiff = System.currentTimeMillis() - lServerTime;
     		
    		sMessage      = jsonGetString(json, "Message");
    		sUrl          = jsonGetString(json, "Url");
        	iResult       = jsonGetInt(json, "Result", -1);
        	iWarning      = jsonGetInt(json, "Warning", -1);
        	
        	jsonSub       = jsonGetObject(json, "Subscription");
        	
        	m_bSyncAttachments = jsonGetBoolean(json, "Files", false);
        	if (!m_bSyncAttachmentsCloud) m_bSyncAttachments = false;
        	Log.d("CloudSync", "Sync Attachments: " + m_bSyncAttachments);
        	
        	// If the server is issuing a device wipe then we will do it here
        	// unless we just wiped the device and this is the part where
        	// we send the wipe complete message
        	if (jsonGetBoolean(json, "DeviceWipe", false)) {
        		if ( (bExtra == null) ||
        			 (!bExtra.containsKey("DeviceWipeComplete")) ||
        			 (!bExtra.getBoolean("DeviceWipeComplete")) ) onDeviceWipe(); 
        	}
        	
        	if (jsonSub != null) {
        		App.setPrefLong(getContext(), "cloudSubscriptionStatus",  jsonGetInt(jsonSub, "Status", 0));
        		App.setPrefStr(getContext(), "cloudSubscriptionMessage", jsonGetString(jsonSub, "Message"));
        		App.setPrefStr(getContext(), "cloudSubscriptionURL",     jsonGetString(jsonSub, "Url"));
        		App.setPrefStr(getContext(), "cloudSubscriptionPaid",    jsonGetString(jsonSub, "Paid"));
        	} else {
        		App.setPrefLong(getContext(), "cloudSubscriptionStatus",  0);
        		App.setPrefStr(getContext(), "cloudSubscriptionMessage", "");
        		App.setPrefStr(getContext(), "cloudSubscriptionURL",     "");
        		App.setPrefStr(getContext(), "cloudSubscriptionPaid",    "");
        	}
        	
        	if ((m_sSession != null) && (m_sSession.length() > 0) && (iResult == 0)) {
        		if ((iWarning > 0) && (sMessage.length() > 0)) {
        			iResultWarning  = iWarning; 
        			sResultMessage  = sMessage;
        			sResultUrl      = sUrl;
        		}
        		return 0;
        	}
        	
        	if (iResult == 2) {
        		// The account has moved to another server, try logging in there
        		m_sRedirect = sUrl;
        		
				sURL = m_sURL;
				
				m_sURL = m_sRedirect;
				m_sURL += "/v1/";
				
				if ((!m_sURL.contentEquals(sURL)) && (login() == 0)) return 0;
				
				// Fall back to the server we were already using
    			m_sRedirect = null;
				m_sURL = sURL;
        	}
        	
    		Log.d("CloudSync", "login() failed, " + json.toString());
    		if ((iResult > 0) && (sMessage.length() > 0)) {
    			sResultMessage  = sMessage;
    			sResultUrl      = sUrl;
    			// Just return the result code and we can use sResultMessage in
    			// the calling method
    			return iResult;
    		}
    		// Results 3 and 4 are returned as they are to the calling method
    		if (iResult == 3) return iResult;
    		if (iResult == 4) return iResult;
    		
    		return 1;
		} else {
			return 9001;
		}
	}
	
	private int logout() {
		String sURL = m_sURL;
		
		sURL += "logout.php";
		JSONObject json = new JSONObject();
		int iResult = -1;
		
		try {
			Log.d("CloudSync", "logout() START");
			json.put("Session", m_sSession);
			json = getInetJson(sURL, json);
			if (json != null) iResult = json.getInt("Result");
		} catch (JSONException e) {
			Log.e("CloudSync", "logout() exception, " + e);
			iResult = -1;
		}
		
		Log.d("CloudSync", "logout() END (result = " + iResult + ")");
		
		return 0;
	}
	
	public int sync() {
		int iReturn = RESULT_CANCELED;
		int iResult;
		
		try {
			updateDisplay(STAGE_START, 0, 0);
			Log.d("CloudSync", "SYNC START (" + new Date(System.currentTimeMillis()).toString() + ")");
			Log.logToFile("log_syncs.txt", "CloudSync.sync() START");
			initialize();
			loadSettings();
			
			// A push triggered sync is skipped when push sync is turned off
			if ((CloudSyncService.m_syncStart == 'P') && (!App.isCloudPushSync(getContext()))) return RESULT_CANCELED;
			
			m_lSyncStart = System.currentTimeMillis();
			iResult = login();
			if (iResult == 0) {
				syncFromAndroidDb();
				iResult = processChangesFromCloud();
				if (iResult == RESULT_SUCCESS) {
					if (!processChangesFromHH()) iResult = RESULT_CONNECTIONERROR;
				} else {
					Log.d("CloudSync", "Skipping changes on HH, last result was unsuccessful");
				}
				logout();
				
				if ((iResult == RESULT_SUCCESS) && (!m_bCancel)) {
					String sTypes = "";
					for (int iTable = 0; iTable < TYPES; iTable++) {
						if (m_iSync[iTable] != 0) {
							m_lastSyncTime[iTable] = m_lSyncStart;
							sTypes += (char) m_iTypes[iTable];
						} else {
							m_lastSyncTime[iTable] = 0;
						}
					}
					m_bLastSyncSucceeded = true;
					Log.d("CloudSync", "Sync successful, saving last modified times (" + ClxSimpleDateFormat.formatCL(getContext(), m_lSyncStart) + " " + sTypes + ")");
				} else {
					m_bLastSyncSucceeded = false;
				}
			}
		} catch (Exception e) {
			Log.e("CloudSync", "sync()", e);
			iResult = RESULT_UNKNOWN;
		}
		
		updateChangedLinkedContactIds();
		
		if (!m_bCancel) iReturn = iResult;
		
		Log.d("CloudSync", "SYNC END (" + new Date(System.currentTimeMillis()).toString() + ")");
		
		if (iReturn == RESULT_SUCCESS) {
			if (App.DB != null) App.DB.fixOldTaskAlarms();
			if (m_bRereadPC || m_bRereadHH) {
				Log.d("CloudSync", "Rebuilding internal events due to reread");
				if (App.DB != null) App.DB.rebuildInternalEvents(getContext(), false);
			}
			m_bRereadHH = false;
			m_bRereadPC = false;
		}
		
		saveSettings();
		
		if (!m_bCancel && (m_bDeviceChanged || m_bCloudChanged)) {
			if (m_bSyncToAndroidContact) AndroidSyncService.setFlagContactsToAndroid(true);
			if (m_bSyncToAndroidCalendar) AndroidSyncService.setFlagCalendarToAndroid(true);
			DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30000L, "CloudSync.sync() end of sync");
		}
		
		if (App.DB != null) App.DB.clearContactNextAction();
		
		onComplete();
		
		Log.d("CloudSync", "sync() returning " + iReturn);
		Log.logToFile("log_syncs.txt", "CloudSync.sync() END");
		
		return iReturn;
	}
	
	private void saveSettings() {
		Log.d("CloudSync", "saveSettings()");
		
		try {
			if (App.DB != null) {
				App.DB.beginTransaction("saveSettings()");
				
				App.DB.setPrefLong("cloudLastSyncA", m_lastSyncTime[0]);
				App.DB.setPrefLong("cloudLastSyncD", m_lastSyncTime[1]);
				App.DB.setPrefLong("cloudLastSyncT", m_lastSyncTime[2]);
				App.DB.setPrefLong("cloudLastSyncM", m_lastSyncTime[3]);
				App.DB.setPrefLong("cloudLastSyncH", m_lastSyncTime[4]);
				App.DB.setPrefLong("cloudLastSyncY", m_lastSyncTime[5]);

				App.DB.setPrefLong("cloudRereadHH", (m_bRereadHH  ? 1 : 0));
				App.DB.setPrefLong("cloudRereadCloud", (m_bRereadPC ? 1 : 0));
				
				// Store the time of the last attempt
				App.DB.setPrefLong("cloudLastSyncAttempt", System.currentTimeMillis());
				
				// If there is a new URL to redirect to save it now so that on the next sync
				// we will go right to the required server.
				if (m_sRedirect != null) App.DB.setPrefStr("cloudSyncUrl", m_sRedirect);
				
				// Save if the last sync succeeded or not
				App.DB.setPrefLong("wirelessLastSyncSucceeded", (m_bLastSyncSucceeded ? 1 : 0));
				
				App.DB.endTransaction();
				App.DB.checkCommitPrefs(true);
			}
		} catch (Exception e) {
			Log.e("CloudSync", "saveSettings()", e);
		}
	}
	
	private void loadSettings() {
		if (App.DB != null) {
			m_sURL       = App.DB.getPrefStr("cloudSyncUrl", "https://sync.syncservice.example");
			m_sURL      += "/v1/";
				
			m_sUsername  = App.DB.getPrefStr("cloudUsername", "");
			m_sUsername  = Encrypt.decrypt(m_sUsername).trim();

			m_sPassword  = App.DB.getPrefStr("cloudPassword", "");
			m_sPassword  = Encrypt.decrypt(m_sPassword).trim();
			
			m_sDeviceId  = App.DB.getPrefStr("uniqueDeviceID", "1234567890");
			m_lastSyncTime[0] = App.DB.getPrefLong("cloudLastSyncA", 0); 
			m_lastSyncTime[1] = App.DB.getPrefLong("cloudLastSyncD", 0); 
			m_lastSyncTime[2] = App.DB.getPrefLong("cloudLastSyncT", 0); 
			m_lastSyncTime[3] = App.DB.getPrefLong("cloudLastSyncM", 0); 
			m_lastSyncTime[4] = App.DB.getPrefLong("cloudLastSyncH", 0); 
			m_lastSyncTime[5] = App.DB.getPrefLong("cloudLastSyncY", 0); 
			
			m_bRereadHH = App.DB.getPrefLong("cloudRereadHH", 0) == 1;
			m_bRereadPC = App.DB.getPrefLong("cloudRereadCloud", 0) == 1;

			m_bSyncAttachmentsCloud = App.DB.getPrefLong("syncAttachmentsCloud") == 1;
			
			m_bLastSyncSucceeded = App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1;

			// Native Android contact and calendar sync settings
			m_bSyncToAndroidContact  = App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1;
			m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0) == 1;

			m_iStageMode = 0;
			
			// Stage mode 1 when neither native contacts nor native calendar are synced
			if ((!m_bSyncToAndroidContact) && (!m_bSyncToAndroidCalendar)) m_iStageMode = 1;
		}
		
		Log.d("CloudSync", "[Settings] LastSync A: " + (m_lastSyncTime[0] == 0 ? "Never" : DateToString(m_lastSyncTime[0], true)));
		Log.d("CloudSync", "[Settings] LastSync D: " + (m_lastSyncTime[1] == 0 ? "Never" : DateToString(m_lastSyncTime[1], true)));
		Log.d("CloudSync", "[Settings] LastSync T: " + (m_lastSyncTime[2] == 0 ? "Never" : DateToString(m_lastSyncTime[2], true)));
		Log.d("CloudSync", "[Settings] LastSync M: " + (m_lastSyncTime[3] == 0 ? "Never" : DateToString(m_lastSyncTime[3], true)));
		Log.d("CloudSync", "[Settings] LastSync H: " + (m_lastSyncTime[4] == 0 ? "Never" : DateToString(m_lastSyncTime[4], true)));
		Log.d("CloudSync", "[Settings] LastSync Y: " + (m_lastSyncTime[5] == 0 ? "Never" : DateToString(m_lastSyncTime[5], true)));
		
		Log.d("CloudSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
		Log.d("CloudSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
		Log.d("CloudSync", "[Settings] Login Name: " + m_sUsername);
		
		Log.d("CloudSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
		Log.d("CloudSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar);
	}

	/**
	 * Cancel a sync that is in progress
	 */
	public void cancel()
	{
		// The flag is set first, so the loops here stop even if a nested cancel throws. An
		// exception is logged and not rethrown.
		try
		{
			Log.d("CloudSync", "cancel()");
			m_bCancel = true;
			
			// Inform the contacts and calendar sync that the user wants to stop the sync
			if (m_cContactsSync != null)
				m_cContactsSync.cancel();
			
			if (m_cCalendarSync != null)
				m_cCalendarSync.cancel();
		}catch (Exception e) {
			Log.e("CloudSync", "cancel()", e);
		}
	}

	/**
	 * Returns true if the user canceled the current sync operation
	 */
	public boolean isCanceling()
	{
		return m_bCancel;
	}

	/**
	 * Update the status of the syncing process to anyone who is interested (UI)
	 * @param iStage
	 * @param iPercent
	 */
	private void updateDisplay(int iStage, int iPercent)
	{
		// Sanity Check
		if (iPercent < m_iLastPercent)
			Log.d("CloudSync", "updateDisplay(" + iStage + ", " + iPercent + ") lower percent than before (" + m_iLastPercent + ")");

		// A lower percent is only logged; it is still stored and passed to the callback.
		m_iLastPercent = iPercent;
		if (m_cSyncCallback != null)
			m_cSyncCallback.onStage(iStage, iPercent);
	}

	/**
	 * Update the status of the syncing process to anyone who is interested (UI)
	 * The percent is placed within the stage's range by the ratio of position to end.
	 * @param iStage
	 * @param iPosition
	 * @param iEnd
	 */
	private void updateDisplay(int iStage, int iPosition, int iEnd)
	{
		int iPercent = calculatePercent(iStage, iPosition, iEnd);
		updateDisplay(iStage, iPercent);
	}

    /**
     * Places position/end inside the stage's share of the bar. For example, in mode 0 stage 3
     * starts at 30 and the next stage at 40, so 5 of 10 gives 50, then 30 + 10 * 50 / 100 = 35. An
     * end or position of 0 gives the stage start, and integer division truncates.
     */
    private int calculatePercent(int iStage, int iPosition, int iEnd)
    {
        int iPercent = 0;
        try
        {
            int iStartRange = 0;
            int iEndRange = 0;

            if (iEnd > 0)
                iPercent = iPosition * 100 / iEnd;
            else
                iPercent = 0;

            iStartRange = m_Stages[iStage];
            if (m_iStageMode == 1)
                iStartRange = m_StagesNoAndroid[iStage];

            // The last stage runs up to 100. In mode 1, stages 7 and 14 have zero width because
            // the next stage starts at the same value.
            if (iStage + 1 < m_Stages.length)
            {
                if (m_iStageMode == 1)
                    iEndRange = m_StagesNoAndroid[iStage + 1] - iStartRange;
                 else
                    iEndRange = m_Stages[iStage + 1] - iStartRange;
            }
            else
                iEndRange = 100 - iStartRange;

            if (iPercent > 0)
                iPercent = iStartRange + (iEndRange * iPercent / 100);
            else
            {
                // No progress known yet, use the start of the stage
                iPercent = iStartRange;
            }
        }catch (Exception e) {
            // A stage index outside the tables throws after the ratio was computed, so the raw
            // 0-100 ratio is returned instead of a stage position.
            Log.e("CloudSync", "calculatePercent()", e);
        }

        return iPercent;
    }
		
	/**
	 * Process the changes we get from the cloud and set them on the device
	 */
	private int processChangesFromCloud()
	{
		// Pulls every type whose m_iSync is 1 or 2. Returns 9000 when canceled before a type
		// starts, 9001 when a request for records failed, 9999 after an exception, which is logged
		// and stops the remaining types, and 0 otherwise.
		JSONArray jItems = null;
		int iProgressChange = 0;
		int iNextProgress = 0;
		long lRecordCount = 0;

		Log.d("CloudSync", "processChangesFromCloud() START");
		m_bGetDataError = false;

		try
		{
			// Remember when this sync started
			long lCurrentTime = System.currentTimeMillis();
			// The time is saved before any data is fetched, so it is stored even when the pull is
			// canceled or fails.
			App.DB.setPrefLong("lastSync_PcTime", lCurrentTime);
			Log.d("CloudSync", "Setting Last PC Sync time: " + lCurrentTime);

			for(int iIndex = 0; iIndex < m_iTypes.length; iIndex++)
			{
				// If the sync is not enabled for this type, move on to the next
				if (m_iSync[iIndex] != 1 && m_iSync[iIndex] != 2)
				{
					Log.d("CloudSync", "Skipping conduit " + (char)m_iTypes[iIndex] + ", not enabled for sync");
					continue;
				}

				// Count of batches processed for this type
				m_iCurrentType = m_iTypes[iIndex];
				iProgressChange = 0;

				switch(m_iTypes[iIndex])
				{
					case 'A':
						// Stages 2 to 7 show the pull per type; the push uses 9 to 14.
						iNextProgress = 2;
						lRecordCount = App.DB.getRecordCount("contacts");
						break;
					case 'D':
						iNextProgress = 3;
						lRecordCount = App.DB.getRecordCount("calendar");
						break;
					case 'T':
						iNextProgress = 4;
						lRecordCount = App.DB.getRecordCount("tasks");
						break;
					case 'M':
						iNextProgress = 5;
						lRecordCount = App.DB.getRecordCount("memos");
						break;
					case 'H':
						iNextProgress = 6;
						lRecordCount = App.DB.getRecordCount("history");
						break;
					case 'Y':
						iNextProgress = 7;
						lRecordCount = App.DB.getRecordCount("categories");
						break;
				}
				
				// Send a change to any GUI so they can update the status display
				updateDisplay(iNextProgress, 0, 0);
				
				// Have we been canceled by the user?
				if (m_bCancel == true)
				{
					Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
					return RESULT_CANCELED;
				}
				
				// Offset of the next batch of records to request
				int iRecordOffset = 0;
				jItems = getData(iIndex, m_lastSyncTime[iIndex], iRecordOffset);

				// Flag a large change count when a full batch came or at least half as many records as the table holds
				if (jItems != null && (jItems.length() >= getBatchSizeForGetData(m_lastSyncTime[iIndex], iRecordOffset) || jItems.length() >= (lRecordCount / 2)))
				{
					// The threshold uses integer division: a table of 40 records is flagged at 20
					// items, and a table of 0 or 1 records is flagged on any non-null response,
					// even an empty one.
					switch(m_iTypes[iIndex])
					{
					case 'A':
						m_bLargeChangeCountFromCloudA = true;
						break;
					case 'D':
						m_bLargeChangeCountFromCloudD = true;
						break;
					case 'T':
						m_bLargeChangeCountFromCloudT = true;
						break;
					case 'M':
						m_bLargeChangeCountFromCloudM = true;
						break;
					case 'H':
						m_bLargeChangeCountFromCloudH = true;
						break;
					case 'Y':
						m_bLargeChangeCountFromCloudY = true;
						break;
					}
				}

				// Update the tables batch by batch
				while (jItems != null && jItems.length() > 0)
				{
					m_bCloudChanged = true;
					
					// Have we been canceled by the user?
					if (m_bCancel == true)
					{
						Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
						// This ends only this type's loop. The next enabled type returns 9000 at
						// its cancel check, but a cancel during the last type still runs the label
						// and link updates and returns 0.
						break;
					}
					
					// Apply this batch
					processUpdateBatch(jItems, iNextProgress, iProgressChange); 

					// The loop ends on a short batch. When the last batch is exactly full, one
					// more request is made and its empty result ends the loop.
					if (jItems.length() < getBatchSizeForGetData(m_lastSyncTime[iIndex], iRecordOffset))
					{
						// We got less items than are the max we ask for which indicates we don't need to
						// ask for more.
						break;
					}
					
					// Get the next set of records to update
					iProgressChange++;
					// The offset moves on by the batch size; if that were 100, the requests would
					// go to 0, 100, 200 and so on.
					iRecordOffset += getBatchSizeForGetData(m_lastSyncTime[iIndex], iRecordOffset);
					jItems = getData(iIndex, m_lastSyncTime[iIndex], iRecordOffset);
				}
			}

			// Copy everything we can over from our current user labels to the database
			updateUserLabels();
			
			// Update any contact links with the proper contact ids
			PPPSync.updateContactLinks(m_listLinkInfo);

			// Labels and contact links are updated only after the loop over types finishes, and
			// are skipped by an early return or an exception.
			Log.d("CloudSync", "processChangesFromCloud() END");
		}catch (Exception e) {
			Log.e("CloudSync", "processChangesFromCloud", e);
			return RESULT_UNKNOWN;
		}

		if (m_bGetDataError)
			return RESULT_CONNECTIONERROR;

		Log.d("CloudSync", "processChangesFromCloud() Success");
		
		// Success
		return RESULT_SUCCESS;
	}

    /**
     * Posts one packet to update.php. Both arrays must be non-null; an empty one is left out, and
     * with both empty nothing is sent and false is returned. True means only that a JSON response
     * came back.
     */
    private boolean sendUpdates(String sTable, JSONArray jUpdates, JSONArray jDeletes)
    {
        boolean bSuccess = false;
        JSONObject jPacket = new JSONObject();

        try
        {
            if (jUpdates.length() > 0)
                jPacket.put("Inserts", jUpdates);

            if (jDeletes.length() > 0)
                jPacket.put("Deletes", jDeletes);

            // Only send when there is something to update
            if (jPacket.length() > 0)
            {
                Log.d("CloudSync", "sendUpdates() " + jUpdates.length() + " updates " + jDeletes.length() + " deletes");

                jPacket.put("Table", sTable);

                // Log the packet before the session is added so the session never reaches the log
                Log.d("CloudSync", "Sending Data:\n" + jPacket.toString());

                jPacket.put("Session", m_sSession);

                JSONObject jResponse = getInetJson(m_sURL + "update.php", jPacket);
                if (jResponse != null)
                {
                    Log.d("CloudSync", "update.php result = " + jResponse.toString());
                    bSuccess = true;
                }
                else
                    Log.d("CloudSync", "sendUpdates() failed");
            }
        }catch (JSONException e) {
            Log.d("CloudSync", "sendUpdates() " + e);
        }

        return bSuccess;
    }

    /**
     * Uploads each entry of m_listPictures as a json part holding Session and Id plus a photo part
     * with the file bytes. An unreadable file is logged and skipped. An entry without a tab throws
     * out of this method, and no later picture is sent.
     */
    private void sendPictures()
    {
        String sUrl = null;
        String sPicturesPath = null;
        JSONObject jPacket = null;
        byte bData[] = null;

        Log.d("CloudSync", "sendPictures() START");

        sUrl = m_sURL + "update_photo.php";

        for(int iIndex = 0; iIndex < m_listPictures.size(); iIndex++)
        {
            // Each entry is "id<TAB>file name"
            String sParts[] = m_listPictures.get(iIndex).split("\t");
            String sId = sParts[0];
            sPicturesPath = App.getStorageLocationPictures(getContext(), sParts[1]);
            bData = Utility.fileToBinary(sPicturesPath);
            if (bData != null)
            {
                Log.d("CloudSync", "Sending picture of size " + bData.length);

                jPacket = new JSONObject();
                try
                {
                    jPacket.put("Session", m_sSession);
                    jPacket.put("Id", sId);
                    String temp  = "-----------------------------7d81b516112482\r\n";
                            temp += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
                            temp += jPacket.toString() + "\r\n";
                            temp += "-----------------------------7d81b516112482\r\n";
                            temp += "Content-Disposition: form-data; name=\"photo\"; filename=\"picture\"\r\n";
                            temp += "Content-Type: image/jpeg\r\n\r\n";
                    // 47 is the byte length of the closing string: the leading "\r\n" (2), the
                    // 43-character boundary line and the trailing "--" (2), so 2 + 43 + 2 = 47.
                    int iLen = temp.length() + bData.length + 47;
                    byte bTemp[] = new byte[iLen];
                    System.arraycopy(temp.getBytes(), 0, bTemp, 0, temp.length());
                    System.arraycopy(bData, 0, bTemp, temp.length(), bData.length);
                    System.arraycopy("\r\n-----------------------------7d81b516112482--".getBytes(), 0, bTemp, temp.length() + bData.length, 47);

                    // The boundary lines in the body have two more leading dashes than the
                    // boundary named in the content type, as multipart form data requires.
                    getInetData(sUrl, bTemp, "multipart/form-data; boundary=---------------------------7d81b516112482");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            else
                Log.d("CloudSync", "Failed to load picture file " + sPicturesPath);
        }

        Log.d("CloudSync", "sendPictures() END");
    }

	/**
	 * Sends the changes made on the device to the cloud
	 * @return false if sending failed or the sync was canceled before it started
	 */
	private boolean processChangesFromHH()
	{
		// Pushes every type whose m_iSync is 1 or 3. Updates go out in packets of 100, and deletes
		// are gathered only when every send so far succeeded. An exception is logged and the
		// current bSuccess is returned.
		JSONArray jUpdates = null;
		JSONArray jDeletes = null;
		JSONObject jUpdateData = null;
		JSONObject jDeleteData = null;

		Log.d("CloudSync", "processChangesFromHH() START");

		boolean bSuccess = true;

		try
		{
			// Have we been canceled by the user?
			if (m_bCancel == true)
			{
				Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
				return false;
			}

            if (m_bSyncAttachments)
                App.DB.updateAttachmentChangesInTable();

            for(int iIndex = 0; iIndex < m_iTypes.length; iIndex++)
            {
				if (m_iSync[iIndex] != 1 && m_iSync[iIndex] != 3)
				{
					Log.d("CloudSync", "Skipping conduit " + (char)m_iTypes[iIndex] + ", not enabled for sync");
					continue;
				}

                m_iCurrentType = m_iTypes[iIndex];
                switch(m_iTypes[iIndex])
                {
                    case 'D':
                        Log.d("CloudSync", "------- Sending Event Changes ---------");
                        updateDisplay(STAGE_SEND_EVENTS, 0, 0);
                        break;

                    case 'A':
                        Log.d("CloudSync", "------- Sending Contact Changes -------");
                        updateDisplay(STAGE_SEND_CONTACTS, 0, 0);
                        break;

                    case 'Y':
                        Log.d("CloudSync", "------- Sending Category Changes -------");
                        updateDisplay(STAGE_SEND_CATEGORY, 0, 0);
                        break;

                    case 'H':
                        Log.d("CloudSync", "------- Sending History Changes -------");
                        updateDisplay(STAGE_SEND_HISTORY, 0, 0);
                        break;

                    case 'M':
                        Log.d("CloudSync", "------- Sending Memo Changes ----------");
                        updateDisplay(STAGE_SEND_MEMOS, 0, 0);
                        break;

                    case 'T':
                        Log.d("CloudSync", "------- Sending ToDo Changes ----------");
                        updateDisplay(STAGE_SEND_TODOS, 0, 0);
                        break;
                }

                int iCount = 0;
                jUpdates = new JSONArray();
                jDeletes = new JSONArray();

                // Get records
                jUpdateData = getNextRecord(m_iTypes[iIndex], true);
                while (jUpdateData != null)
                {
                	m_bDeviceChanged = true;

                    iCount++;

                    // Record to the local lists
                    jUpdates.put(jUpdateData);

                    // Have we been canceled by the user?
                    if (m_bCancel == true)
                    {
                        Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                        // The record just added stays in jUpdates and is still sent below. This
                        // ends only this loop, so the delete loop still runs and adds one delete
                        // before it sees the flag.
                        break;
                    }

                    // If we have anything in the JSON packet, send it
                    if (jUpdates.length() >= UPDATE_BATCH_SIZE)
                    {
                        if (!sendUpdates(m_sTables[iIndex], jUpdates, jDeletes))
                        {
                            // Stop processing
                            bSuccess = false;
                            break;
                        }

                        // Sync any attachments associated with the table we just synced
                        if (m_bSyncAttachments)
                            updateCloudAttachments(m_sTables[iIndex], jUpdates);

                        jUpdates = new JSONArray();
                   }


                    jUpdateData = getNextRecord(m_iTypes[iIndex], false);
                }

                // Done sending updates/inserts
                Log.d("CloudSync", "Finished processing " + iCount + " records");

                iCount = 0;
                if (bSuccess)
                {
                    jDeleteData = getNextDelete(m_iTypes[iIndex], true);
                    while (jDeleteData != null)
                    {
                    	m_bDeviceChanged = true;
                    	
                        // If we have anything in the JSON packet, send it
                        if (jUpdates.length() + jDeletes.length() >= UPDATE_BATCH_SIZE)
                        {
                            if (!sendUpdates(m_sTables[iIndex], jUpdates, jDeletes))
                            {
                                // Stop processing
                                bSuccess = false;
                                break;
                            }

                            // Clear the lists
                            jDeletes = new JSONArray();
                            jUpdates = new JSONArray();
                       }

                        iCount++;

                        jDeletes.put(jDeleteData);

                        // Have we been canceled by the user?
                        if (m_bCancel == true)
                        {
                            Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                            break;
                        }

                        jDeleteData = getNextDelete(m_iTypes[iIndex], false);
                    }

                    // Done deleting
                    Log.d("CloudSync", "Finished processing " + iCount + " deletes");
                }

                // Send any remaining to the cloud
                if (bSuccess && (jUpdates.length() > 0 || jDeletes.length() > 0))
                {
                    if (!sendUpdates(m_sTables[iIndex], jUpdates, jDeletes))
                        bSuccess = false;
                }

                // Sync any attachments associated with the table we just synced
                if (m_bSyncAttachments && bSuccess)
                    updateCloudAttachments(m_sTables[iIndex], jUpdates);

                // Lastly we always have to send pictures even if we don't have contact data to sync
                if (iIndex == 0 && m_listPictures.size() > 0)
                {
                    // Pictures go out after the contacts pass even when no contact record changed,
                    // but only if every send for that pass succeeded.
                    if (bSuccess)
                        sendPictures();
                }
            }

		}catch (Exception e) {
			Log.e("CloudSync", "processChangesFromHH()", e);
		}

		Log.d("CloudSync", "processChangesFromHH() END");

		return bSuccess;
	}

	private void processUpdateBatch(JSONArray jItems, int iStage, int iBatch)
	{
		int iItemCount = 0;
		JSONObject jRecord = null;

		try
		{
			while (iItemCount < jItems.length())
			{
				// Have we been canceled by the user?
				if (m_bCancel == true)
				{
					break;
				}

				// Per-record progress is shown only for a first batch under 100 records. Otherwise
				// each batch counts as a fifth of the stage, so from iBatch 5 on the percent
				// reaches or passes the next stage's start; for example, stage 2 with iBatch 6
				// gives 20 + 10 * 120 / 100 = 32.
				jRecord = jItems.getJSONObject(iItemCount);

				// Send a change to any GUI so they can update the status display
				if (iBatch == 0 && jItems.length() < 100)
					updateDisplay(iStage, iItemCount, jItems.length());
				else
					updateDisplay(iStage, iBatch, 5); // We don't know how many to expect so we just assume 5 and with each batch bump the counter a little to give the user some idea we're not hung

				// updateRecord always returns true, so the loop ends only on cancel or at the end
				// of the batch.
				if (updateRecord(jRecord, m_iCurrentType) == false)
					break;

				iItemCount++;
			}

		}catch (Exception e) {
			Log.e("CloudSync", "DejaLinkSync.ProcessUpdatePacket()", e);
		}

		Log.d("CloudSync", "processUpdateBatch() END");
	}

	/**
	 * Insert, update or delete the given record on the device
	 * @param jRecord The record from the cloud we want to set locally
	 * @param iSyncMode How to interpret the data, the record type
	 * 
	 * @return always true
	 */
	private boolean updateRecord(JSONObject jRecord, int iSyncMode)
	{
		// Id and Deleted are required; a missing one throws, is logged, and leaves that record
		// unapplied. An auto id of 0 means no local match. For a kept record, the update methods
		// receive that id and return the one used for attachments.
		long lAutoId = 0;

		try
		{
			String sId = jRecord.getString("Id");
			int iDeleted = jRecord.getInt("Deleted");
			lAutoId = getAutoIdFromPPPId(iSyncMode, sId);

			if (iDeleted == 0)
			{
				switch (iSyncMode)
				{
					case 'A':	// Contact
						lAutoId = updateContact(lAutoId, sId, jRecord);
						break;

					case 'D':	// Event
						lAutoId = updateEvent(lAutoId, sId, jRecord);
						break;

					case 'M':	// Memo
						lAutoId = updateMemo(lAutoId, sId, jRecord);
						break;


					case 'T':	// Task
						lAutoId = updateTask(lAutoId, sId, jRecord);
						break;


					case 'Y':	// Category
						lAutoId = updateCategory(lAutoId, sId, jRecord);
						break;

					case 'H':	// History
						lAutoId = updateHistory(lAutoId, sId, jRecord);
						break;
				}

                // Sync attachments only when the record's change set includes Files
                if (m_bSyncAttachments && isAttachmentsSupportedByType(iSyncMode) && jRecord.has("Files"))
                {
                    // A Files value of 1 fetches the record's attachments and any other value
                    // removes them; with no Files key, attachments stay as they are.
                    if (jsonGetInt(jRecord, "Files", 0) == 1)
                        updateDJOAttachments(lAutoId, sId, CL_Tables.clTypeToDJOType(iSyncMode));
                    else
                        deleteDJOAttachments(CL_Tables.clTypeToDJOType(iSyncMode), lAutoId);
                }
			}
			else
			{
				// We have the remote instructing us to delete a record from the device, so we now
				// see if we can find the respective record and delete it
				if (lAutoId != 0) // Did we find a matching record?
				{
					Log.d("CloudSync", "updateRecord() delete(" + lAutoId + ", " + sId + ")");
					switch (iSyncMode)
					{
						case 'A':	// Contact

							// With Android contact sync active the Android copy is deleted;
							// otherwise a deleted entry is created for the local contact.
							if (m_bSyncToAndroidContact == true && m_cContactsSync != null)
								m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lAutoId));
							else
								App.DB.createDeletedEntry(ClxContacts.CONTENT_URI, lAutoId);

							// Remove the contact itself
							App.DB.deleteContact(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidA.put(lAutoId, true);
							break;

						case 'D':	// Event

							// The linked contact ids are read before the row is deleted, since the
							// row is gone afterwards.
							Cursor c = App.DB.getEvent(lAutoId);
							if (c != null)
							{
								if (c.moveToFirst())
								{
									addChangedLinkedContactIds(c.getString(22));
								}
								c.close();
							}

							// If calendar sync is enabled, delete the Android calendar record
							if (m_bSyncToAndroidCalendar == true && m_cCalendarSync != null)
							{
								m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lAutoId));
							}
							else
								App.DB.createDeletedEntry(Events.CONTENT_URI, lAutoId);

							// Remove the event itself
							App.DB.deleteEvent(lAutoId);

							// Also try to remove the alarm from the alarm database
							if (App.AlarmDB != null)
								App.AlarmDB.deleteEventAlarm(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidD.put(lAutoId, true);
							break;

						case 'H':	// History

							Cursor c2 = History.getRecord(lAutoId);
							if (c2 != null)
							{
								if (c2.moveToFirst())
								{
									addChangedLinkedContactIds(c2.getString(12));
								}
								c2.close();
							}

							// Remove the history record itself
							History.delete(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidH.put(lAutoId, true);
							break;
							
						case 'M':	// Memo

							Cursor c3 = App.DB.getMemo(lAutoId);
							if (c3 != null)
							{
								if (c3.moveToFirst())
								{
									addChangedLinkedContactIds(c3.getString(10)); 
								}
								c3.close();
							}
							
							// Remove the memo
							App.DB.deleteMemo(lAutoId);
							
							// Remember we synced this item
							m_mapSyncedAutoidM.put(lAutoId, true);
							break;
							
						case 'T':	// Task

							// Tasks always get a deleted entry; the history, memo and category
							// cases create none.
							Cursor c4 = App.DB.getTask(lAutoId);
							if (c4 != null)
							{
								if (c4.moveToFirst())
								{
									addChangedLinkedContactIds(c4.getString(15));
								}
								c4.close();
							}

							// Create the new deleted entry
							App.DB.createDeletedEntry(Tasks.CONTENT_URI, lAutoId);

							// Remove the task itself
							App.DB.deleteTask(lAutoId);

							// Also try to remove the alarm from the alarm database
							if (App.AlarmDB != null)
								App.AlarmDB.deleteTaskAlarm(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidT.put(lAutoId, true);
							break;

						case 'Y':	// Category

							// Remove the category itself
							App.DB.deleteCategory(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidY.put(lAutoId, true);
							break;

					}
				}
				else
					Log.d("CloudSync", "updateRecord() skipping delete since no auto id matches " + sId);
			}

		}catch (Exception e) {
			Log.e("CloudSync", "updateRecord()", e);
		}

		return true;
	}

	/**
	 * Address details of an existing contact, used to carry over location data.
	 */
	private class ExistingAddressInfo
	{
		public String AddressFreeform = null;
		public String MapFile = null;
		public String MapFileOther = null;
		public double Latitude = 0.0;
		public double Longitude = 0.0;
	}

	/**
	 * Each type's map is built lazily on first use. An unknown type or a missing id returns 0.
	 */
	private long getAutoIdFromPPPId(int iType, String sId)
	{
		Long lValue = null;
		
		switch(iType)
		{
		case 'A':
			if(m_mapWirelessToAutoidA==null)
				m_mapWirelessToAutoidA = buildWirelessIdMap('A');
			lValue = m_mapWirelessToAutoidA.get(sId);
			break;
		case 'M':
			if(m_mapWirelessToAutoidM==null)
				m_mapWirelessToAutoidM = buildWirelessIdMap('M');
			lValue = m_mapWirelessToAutoidM.get(sId);
			break;
		case 'T':
			if(m_mapWirelessToAutoidT==null)
				m_mapWirelessToAutoidT = buildWirelessIdMap('T');
			lValue = m_mapWirelessToAutoidT.get(sId);
			break;
		case 'H':
			if(m_mapWirelessToAutoidH==null)
				m_mapWirelessToAutoidH = buildWirelessIdMap('H');
			lValue = m_mapWirelessToAutoidH.get(sId);
			break;
		case 'Y':
			if(m_mapWirelessToAutoidY==null)
				m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
			lValue = m_mapWirelessToAutoidY.get(sId);
			break;
		case 'D':
			if(m_mapWirelessToAutoidD==null)
				m_mapWirelessToAutoidD = buildWirelessIdMap('D');
			lValue = m_mapWirelessToAutoidD.get(sId);
			break;
		}
		
		if(lValue!=null)
			return(lValue.longValue());
		
		return(0);
	}
	
    /**
     * Find the wireless ID for the item with the given local autoid. 
     * @return the wireless id
     */
    private String getPPPIdFromAutoId(int iType, long lAutoid)
    {
        String sValue = null;
        
        switch(iType)
        {
        case 'A':
            if(m_mapWirelessToAutoidA==null)
                m_mapWirelessToAutoidA = buildWirelessIdMap('A');
            if(m_mapWirelessToAutoidReverseA==null)
                m_mapWirelessToAutoidReverseA = buildWirelessIdMapReverse(m_mapWirelessToAutoidA);
            sValue = m_mapWirelessToAutoidReverseA.get(lAutoid);
            break;
        case 'D':
            if(m_mapWirelessToAutoidD==null)
                m_mapWirelessToAutoidD = buildWirelessIdMap('D');
            if(m_mapWirelessToAutoidReverseD==null)
                m_mapWirelessToAutoidReverseD = buildWirelessIdMapReverse(m_mapWirelessToAutoidD);
            sValue = m_mapWirelessToAutoidReverseD.get(lAutoid);
            break;
        case 'M':
            if(m_mapWirelessToAutoidM==null)
                m_mapWirelessToAutoidM = buildWirelessIdMap('M');
            if(m_mapWirelessToAutoidReverseM==null)
                m_mapWirelessToAutoidReverseM = buildWirelessIdMapReverse(m_mapWirelessToAutoidM);
            sValue = m_mapWirelessToAutoidReverseM.get(lAutoid);
            break;
        case 'T':
            if(m_mapWirelessToAutoidT==null)
                m_mapWirelessToAutoidT = buildWirelessIdMap('T');
            if(m_mapWirelessToAutoidReverseT==null)
                m_mapWirelessToAutoidReverseT = buildWirelessIdMapReverse(m_mapWirelessToAutoidT);
            sValue = m_mapWirelessToAutoidReverseT.get(lAutoid);
            break;
        case 'Y':
            if(m_mapWirelessToAutoidY==null)
                m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
            if(m_mapWirelessToAutoidReverseY==null)
                m_mapWirelessToAutoidReverseY = buildWirelessIdMapReverse(m_mapWirelessToAutoidY);
            sValue = m_mapWirelessToAutoidReverseY.get(lAutoid);
            break;
        case 'H':
            if(m_mapWirelessToAutoidH==null)
                m_mapWirelessToAutoidH = buildWirelessIdMap('H');
            if(m_mapWirelessToAutoidReverseH==null)
                m_mapWirelessToAutoidReverseH = buildWirelessIdMapReverse(m_mapWirelessToAutoidH);
            sValue = m_mapWirelessToAutoidReverseH.get(lAutoid);
            break;
        }
        
        return(sValue);
    }

	/**
	 * From the JSON contact data, update or insert the contact information into the database.
	 * @return the autoid of the updated or added contact
	 */
    private long updateContact(long lAutoid, String sObjectID, JSONObject jsonContact)
	{
    	ContentValues cv = new ContentValues();

    	// Keep existing address location information so it can be carried over
    	ArrayList<ExistingAddressInfo>listAddressInfo = new ArrayList<ExistingAddressInfo>();
    	
		Cursor cursorX = null;
		int iIndex = 0;
		// Snapshot the three stored address slots before cv overwrites them, so the location data
		// can follow an address that moved to a different slot.
		if(lAutoid>0)
		{
			cursorX = App.DB.getContact(lAutoid);
			if(cursorX!=null)
			{
				if(cursorX.moveToFirst())
				{
					for(iIndex=1;iIndex<=3;iIndex++)
					{
						ExistingAddressInfo extInfo = new ExistingAddressInfo();
						extInfo.AddressFreeform = cursorX.getString(ClxContacts.Fields.getAddressFreeformAddressCol(iIndex));
						extInfo.MapFile = cursorX.getString(ClxContacts.Fields.getAddressMapFileCol(iIndex));
						extInfo.MapFileOther = cursorX.getString(ClxContacts.Fields.getAddressMapFileOtherCol(iIndex));
						extInfo.Latitude = cursorX.getDouble(ClxContacts.Fields.getAddressLatitudeCol(iIndex));
						extInfo.Longitude = cursorX.getDouble(ClxContacts.Fields.getAddressLongitudeCol(iIndex));
						listAddressInfo.add(extInfo);
					}
				}
			
				cursorX.close();
				cursorX = null;
			}
		}
		
    	// Counts every call, including calls whose insert or update fails.
    	iContactChangesFromCloud++;
    	
    	// Starts empty and is never null afterwards, so the category block below runs unless the
    	// field is "-".
    	String sCategories = "";
		String sCategoryColors = null;
		String sLinkedNames = null;
		String sLinkedEmails = null;
		String sLinkedPhones = null;
		boolean bHasPicture = false;
    	
    	// Get intermediary field values
    	Iterator<Map.Entry<String, Short>> iterator = m_sMapA.entrySet().iterator(); 
    	while(iterator.hasNext())
		{
    		// Defaults to empty, so a key that is absent from the JSON still writes an empty
    		// string and clears that column.
    		String sField = "";
			try
			{
				Map.Entry<String, Short> pairs = iterator.next();
				String sKey = pairs.getKey();
				short sValue = pairs.getValue();
	
				if(jsonContact.has(sKey))
					sField = jsonContact.getString(sKey);
				
				// Codes 108 to 116 map to label slots 0 to 8, which is the code minus 108. For
				// example, 111 goes to slot 3 and is checked with the 1-based index 4.
				switch(sValue)
				{
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113:
				case 114:
				case 115:
				case 116:
					// Custom user field labels
					int iUserIndex = 0;
		        	switch(sValue)
		        	{
		        	case 108:
		        		iUserIndex = 0;
		        		break;
		        	case 109:
		        		iUserIndex = 1;
		        		break;
		        	case 110:
		        		iUserIndex = 2;
		        		break;
		        	case 111:
		        		iUserIndex = 3;
		        		break;
		        	case 112:
		        		iUserIndex = 4;
		        		break;
		        	case 113:
		        		iUserIndex = 5;
		        		break;
		        	case 114:
		        		iUserIndex = 6;
		        		break;
		        	case 115:
		        		iUserIndex = 7;
		        		break;
		        	case 116:
		        		iUserIndex = 8;
		        		break;
		        	}
		        	
					// An empty or "-" value leaves the previously stored label unchanged.
					if(sField.length()>0 && !sField.equals("-"))
				     	if(!isUserFieldDefault(sField, iUserIndex+1))
				     		m_sUserLabels[iUserIndex] = sField;
					break;
				case 127:
					// Categories
					sCategories = sField.replace('\t', ';');
					sCategoryColors = jsonGetString(jsonContact, "CategoryColors");
					break;
				case 103:
					// Picture flag
					if(sField.contentEquals("1"))
						bHasPicture = true;
					break;
				case 135:
					// Linked names
					sLinkedNames = sField;
					sLinkedEmails = jsonGetString(jsonContact, "LinkedEmails");
					sLinkedPhones = jsonGetString(jsonContact, "LinkedPhones");
					break;
				case 105:
				case 106:
					// Dates
					sField=sField.replace("-", "");
					if(sField.contains("0000"))
						sField="";
					cv.put(ClxContacts.Fields.FIELDS_ALL[sValue], sField);
					break;
				default:
					cv.put(ClxContacts.Fields.FIELDS_ALL[sValue], sField);
					break;
				}
			}
			catch(JSONException e)
			{
				Log.d("CloudSync", "updateContact() Exception " + e);
			}
        }

    	String sFirstName=null, sMiddleName=null, sLastName=null, sPrefix=null, sSuffix=null;
		if(cv.containsKey("firstName"))
			sFirstName=cv.getAsString("firstName");
		if(cv.containsKey("middleName"))
			sMiddleName=cv.getAsString("middleName");		
		if(cv.containsKey("lastName"))
			sLastName=cv.getAsString("lastName");		
		if(cv.containsKey("prefix"))
			sPrefix=cv.getAsString("prefix");		
		if(cv.containsKey("suffix"))
			sSuffix=cv.getAsString("suffix");
		// fullName is rebuilt on every call from the name parts. A part missing from cv is passed
		// as null.
		cv.put("fullName", ClxContacts.createFullName(sFirstName,sMiddleName,sLastName,sPrefix,sSuffix));
    	
		if(sCategories!=null && !sCategories.equals("-"))
		{
			cv.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			cv.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
			
			// Add the category to the categories table if it does not already exist
			if(sCategories.length()>0)
				addOrUpdateCategories(sCategories, sCategoryColors, 1);
		}
				
		// Relies on the field loop having put a notes value. hasNote is 1 for non-empty notes and
		// 2 for empty notes.
		if(cv.getAsString("notes").length()>0)
			cv.put("hasNote", Integer.valueOf(1));
		else
			cv.put("hasNote", Integer.valueOf(2));
		
		// Only new contacts have hasHistory set.
		if(lAutoid==0)
			cv.put("hasHistory", Integer.valueOf(1));
		
		// Populate shortened name fields.  These are used for searches...
		if(cv.containsKey("fullName"))
			cv.put("searchName", ClxContacts.getSearchName(cv.getAsString("fullName")));
		if(cv.containsKey("companyName"))
			cv.put("searchCompany", ClxContacts.getSearchCompany(cv.getAsString("companyName")));
		
		// Slot 1 gets address label 2, slot 2 gets label 1, and slot 3 gets label 3.
		for(iIndex=1;iIndex<=3;iIndex++)
		{
			int iValue=0;
			switch(iIndex)
			{
			case 1:
				iValue = 2;
				break;
			case 2:
				iValue = 1;
				break;
			case 3:
				iValue = 3;
				break;
			}

			try
			{
				// Missing address parts are written as empty strings, so a cleared part also
				// clears the stored column.
				if(jsonContact.has("Address" + iIndex))
					cv.put(ClxContacts.Fields.getAddressStreetAddress(iIndex), jsonContact.getString("Address" + iIndex));
				else
					cv.put(ClxContacts.Fields.getAddressStreetAddress(iIndex), "");
				
				if(jsonContact.has("City" + iIndex))
					cv.put(ClxContacts.Fields.getAddressCity(iIndex), jsonContact.getString("City" + iIndex));
				else
					cv.put(ClxContacts.Fields.getAddressCity(iIndex), "");
				
				if(jsonContact.has("State" + iIndex))
					cv.put(ClxContacts.Fields.getAddressState(iIndex), jsonContact.getString("State" + iIndex));
				else
					cv.put(ClxContacts.Fields.getAddressState(iIndex), "");
				
				if(jsonContact.has("Zip" + iIndex))
					cv.put(ClxContacts.Fields.getAddressZipCode(iIndex), jsonContact.getString("Zip" + iIndex));
				else
					cv.put(ClxContacts.Fields.getAddressZipCode(iIndex), "");
				
				if(jsonContact.has("Country" + iIndex))
					cv.put(ClxContacts.Fields.getAddressCountry(iIndex), jsonContact.getString("Country" + iIndex));
				else
					cv.put(ClxContacts.Fields.getAddressCountry(iIndex), "");

				// The freeform address is built from the five parts just stored, so it matches
				// them.
				cv.put(ClxContacts.Fields.getAddressFreeFormAddress(iIndex),
						ClxContacts.createFullAddress(cv.getAsString(ClxContacts.Fields.getAddressStreetAddress(iIndex)),
													  cv.getAsString(ClxContacts.Fields.getAddressCity(iIndex)),
													  cv.getAsString(ClxContacts.Fields.getAddressState(iIndex)),
													  cv.getAsString(ClxContacts.Fields.getAddressZipCode(iIndex)),
													  cv.getAsString(ClxContacts.Fields.getAddressCountry(iIndex))));
				
        		// If they are all empty then clear the lat/long
				if((!cv.containsKey(ClxContacts.Fields.getAddressStreetAddress(iIndex)) || cv.getAsString(ClxContacts.Fields.getAddressStreetAddress(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.Fields.getAddressCity(iIndex)) || cv.getAsString(ClxContacts.Fields.getAddressCity(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.Fields.getAddressState(iIndex)) || cv.getAsString(ClxContacts.Fields.getAddressState(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.Fields.getAddressZipCode(iIndex)) || cv.getAsString(ClxContacts.Fields.getAddressZipCode(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.Fields.getAddressCountry(iIndex)) || cv.getAsString(ClxContacts.Fields.getAddressCountry(iIndex)).length()==0))
				{
					cv.put(ClxContacts.Fields.getAddressLatitude(iIndex),  Integer.valueOf(0));
					cv.put(ClxContacts.Fields.getAddressLongitude(iIndex), Integer.valueOf(0));
					cv.put(ClxContacts.Fields.getAddressFreeFormAddress(iIndex), "");
					cv.put(ClxContacts.Fields.getAddressMapFile(iIndex), "");
					cv.put(ClxContacts.Fields.getAddressMapFileOther(iIndex), "");
				}
				else
				{
					// See if we have a match against any of the existing location information
					Iterator<ExistingAddressInfo> itExtAddressInfo = listAddressInfo.iterator();
					while(itExtAddressInfo.hasNext())
					{
						ExistingAddressInfo extAddressInfo = itExtAddressInfo.next();
						if(extAddressInfo.AddressFreeform!=null && extAddressInfo.AddressFreeform.length()>0)
						{
							if(cv.containsKey(ClxContacts.Fields.getAddressFreeFormAddress(iIndex)))
							{
								if(extAddressInfo.AddressFreeform.equalsIgnoreCase(cv.getAsString(ClxContacts.Fields.getAddressFreeFormAddress(iIndex))))
								{
									// We have a match...
									cv.put(ClxContacts.Fields.getAddressLatitude(iIndex),  extAddressInfo.Latitude);
									cv.put(ClxContacts.Fields.getAddressLongitude(iIndex), extAddressInfo.Longitude);
									cv.put(ClxContacts.Fields.getAddressMapFile(iIndex), extAddressInfo.MapFile);
									cv.put(ClxContacts.Fields.getAddressMapFileOther(iIndex), extAddressInfo.MapFileOther);
									Log.d("CloudSync", "Address index changed, copying lat/long/mapfile to new index");
								}
							}
						}
					}
				}
				
				cv.put(ClxContacts.Fields.getAddressLabel(iIndex), iValue);
	        } 
			catch (JSONException e)
	        {
				e.printStackTrace();
				// A JSON error stops the remaining address slots from being processed.
				break;
	        }
		}

		for(iIndex=1;iIndex<=3;iIndex++)
		{
			int iValue=0;
			switch(iIndex)
			{
			case 1:
				iValue = 2;
				break;
			case 2:
				iValue = 1;
				break;
			case 3:
				iValue = 3;
				break;
			}

			try
			{
				// Unlike addresses, a missing email is not cleared. Only the label is rewritten.
				if(jsonContact.has("Email" + iIndex))
					cv.put(ClxContacts.Fields.getEmailValue(iIndex), jsonContact.getString("Email" + iIndex));
				cv.put(ClxContacts.Fields.getEmailLabel(iIndex), iValue);
	        } 
			catch (JSONException e)
	        {
				e.printStackTrace();
				// A JSON error stops the remaining email slots from being processed.
				break;
	        }
		}

		if(sObjectID!=null)
			cv.put("wirelessID", sObjectID);
		
		// Every record written in one sync pass carries the same sync start stamp.
		cv.put("modifiedHH", m_lSyncStart);
		cv.put("modifiedForAndroid", System.currentTimeMillis());

		if(App.DB!=null)
		{
    		// Make sure we do not add a duplicate
    		if(lAutoid==0)
		    {
	    		long lDuplicateAutoid[] = App.DB.findDuplicateContacts(cv, 0, false);
	    		if(lDuplicateAutoid!=null && lDuplicateAutoid.length>0)
	    		{
	    			lAutoid = lDuplicateAutoid[0];
	    			
	    			// Add the existing record to our id map
	    			cursorX = App.DB.getContact(lAutoid);
	    			if(cursorX!=null)
	    			{
	    				if(cursorX.moveToFirst())
	    					changeIdMap('A', lAutoid, sObjectID, cursorX.getString(129));
	    				cursorX.close();
	    				cursorX = null;
	    			}
	    		}
		    }
    		
			String sDisplayName = null;
			if(cv.containsKey("fullName"))
				sDisplayName = cv.getAsString("fullName");
			if(sDisplayName==null || sDisplayName.length()==0)
			{
				if(cv.containsKey("companyName"))
					sDisplayName = cv.getAsString("companyName");
			}
			
			// lAutoid may already have been replaced by a duplicate's id here, so only a true
			// insert gets a createDate.
			if(lAutoid==0)
				cv.put("createDate", System.currentTimeMillis());

			if(lAutoid!=0)
	    	{
	    		Log.d("CloudSync", "updateContact(" + sObjectID + ") updating " + sDisplayName + " [ID=" + lAutoid + "]");
	    		if(App.DB.updateContact(lAutoid, cv)<0)
	    			Log.d("CloudSync", "WARNING!! update FAILED!");
	    	}
			else
	    	{
				lAutoid = App.DB.insertContact(cv);
				Log.d("CloudSync", "updateContact(" + sObjectID + ") adding " + sDisplayName + " [ID=" + lAutoid + "]");
				if(lAutoid<0)
					Log.d("CloudSync", "WARNING!! add FAILED!!");
	    	}
			
			if(lAutoid>=0)
			{
				addToIdMap('A', lAutoid, sObjectID);
				// m_mapSyncedAutoidA must be assigned before this method runs, because it is used
				// here without a null check.
				m_mapSyncedAutoidA.put(lAutoid, true);
				
				// Add any linking information
				if((sLinkedNames!=null && sLinkedNames.length()>0) ||
				   (sLinkedPhones!=null && sLinkedPhones.length()>0) ||
				   (sLinkedEmails!=null && sLinkedEmails.length()>0))
				{
					// Link details are only collected here, and m_listLinkInfo holds them after
					// this method returns.
					PPPSync.LinkInfo linkInfo = new PPPSync.LinkInfo();
					linkInfo.lId = lAutoid;
					linkInfo.sNames  = sLinkedNames;
					linkInfo.sPhones = sLinkedPhones;
					linkInfo.sEmails = sLinkedEmails;
					m_listLinkInfo.add(linkInfo);
				}
			}
			
			if(lAutoid>=0 && bHasPicture && getContactPhoto(sObjectID, lAutoid))
			{
				// cv is cleared so that the second update writes only the picture path and the
				// timestamps. For example, autoid 42 gives "ContactPictures/picture_42.jpg".
				cv.clear();
				cv.put("pictureFile", "ContactPictures/picture_" + lAutoid + ".jpg");
				cv.put("modifiedHH", m_lSyncStart);
				cv.put("modifiedForAndroid", System.currentTimeMillis());
				App.DB.updateContact(lAutoid, cv);
			}
		}
		
		// Returns a negative value when the insert fails. Returns 0 when App.DB is null and the
		// contact was new.
		return(lAutoid);
	}
	
	/**
	 * Applies one cloud event (JSON) to the local Events table and returns the local id, or a
	 * negative id if an insert failed. An id of 0 means no local record is known; a matching
	 * duplicate is then reused before a new row is inserted. Every call counts toward
	 * iCalendarChangesFromCloud, even when the write fails.
	 */
	private long updateEvent(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();
    	boolean bUpdate = (id != 0);

    	++iCalendarChangesFromCloud;
    	
		String sCategories = "";
    	String sCategoriesColors = null;
    	int iBusyStatus = -1;
    	for (Iterator< Entry<String,Short> > iter = m_sMapD.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry = iter.next();
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			// A mapped field missing from the JSON becomes an empty string, so in the
    			// plain-string branch an update blanks any column the cloud left out.
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 21) { // category
	    			// Cloud categories are tab-separated and are rewritten with ';' to match the
	    			// separator used below, e.g. "Work\tHome" becomes "Work;Home".
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else if(sFieldType == 20 ||
	    				sFieldType == 29 ||
	    				sFieldType == 3 ||
	    				sFieldType == 4) { // date fields
	    			long lTimestamp = StringToDate(sValue);
	    			values.put(Events.Fields.FIELDS_ALL[sFieldType], lTimestamp);
	    		}
	    		else if(sFieldType == 23) { // linked contacts
	    			String sEmails = jsonGetString(json, "Emails");
	    			String sPhones = jsonGetString(json, "Phones");
	    			if(sValue != null || sPhones != null || sEmails != null) {
	    				// Contacts are matched by the tab-separated names, phones and emails; the
	    				// link columns are only written when a match is found.
	    				ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
	    				if(linkingInfo != null) {
	    					values.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
	    					values.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
	    					addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
	    				}
	    			}
	    		}
	    		else if(sFieldType == 37) { // busy status
	    			iBusyStatus = jsonGetInt(json, "BusyStatus", -1);
	    		}
	    		else {
	    			values.put(Events.Fields.FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				Log.d("CloudSync", "updateEvent() Exception " + e);
			}
    	}
    	
		// A category value of "-" leaves the category columns untouched. An empty value still
		// writes them, but only a non-empty list is added to the category table.
		if(sCategories != null && sCategories.equals("-") == false) {
			values.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
	    	if(sCategories.length() > 0) {
	    		addOrUpdateCategories(sCategories, sCategoriesColors, 2);
	    	}
		}
		
		// All-day times are only normalized when allDay, start and end are all present. The
		// Calendar round trip stores the same millis that verifyUntimedDateInUTC returned.
		if(values.containsKey("allDay") == true && values.containsKey("endTimestampUTC") == true && values.containsKey("startTimestampUTC") == true && values.getAsInteger("allDay") == 1) {
			String sTimezoneUTC = "UTC";
			Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone(sTimezoneUTC));
			
			long lStartTimestampUTC = values.getAsLong("startTimestampUTC");
			lStartTimestampUTC = Utility.verifyUntimedDateInUTC(lStartTimestampUTC);
			calendarUTC.setTimeInMillis(lStartTimestampUTC);
			values.put("startTimestampUTC", calendarUTC.getTimeInMillis());
			
			long lEndTimestampUTC = values.getAsLong("endTimestampUTC");
			lEndTimestampUTC = Utility.verifyUntimedDateInUTC(lEndTimestampUTC);
			calendarUTC.setTimeInMillis(lEndTimestampUTC);
			values.put("endTimestampUTC", calendarUTC.getTimeInMillis());
		}
		
		// verify the BusyStatus is set
		if(iBusyStatus == -1) {
			// A missing or unparsable BusyStatus leaves -1, which becomes free (0) for all-day
			// events and busy (2) otherwise.
			if(values.containsKey("allDay") && values.getAsInteger("allDay") == 1) {
				iBusyStatus = 0; // free
			}
			else {
				iBusyStatus = 2; // busy
			}
		}
		values.put("busyStatus", iBusyStatus);
		
		// Verify if this entry with the current alarm value is in the past, if it is then we should set the alarm to none
		if(values.containsKey("alarmMins")) {
			long lAlarmMins = values.getAsLong("alarmMins");
			long lAlarmTime = 0;
			
			boolean bAllDay = false;
			if(values.containsKey("allDay"))
				bAllDay = values.getAsInteger("allDay") == 1;
			
			String sRecurrence = null;
			// An alarmMins of -1 means no alarm. The alarm is only cleared for non-recurring
			// events whose computed alarm time is already past. Recurring events keep theirs.
			if(lAlarmMins != -1) {
				lAlarmTime = ClSqlDatabase.getInternalEventAlarmTime(values.getAsLong("startTimestampUTC"), lAlarmMins, bAllDay);
				
				if(values.containsKey("rrule"))
					sRecurrence = values.getAsString("rrule");
			}

			if((sRecurrence == null || sRecurrence.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis()) {
				Log.d("CloudSync", "updateEvent() removing alarm since past due");
				values.put("alarmMins", -1);
			}
		}
		
		if(App.isActivityTypeSupported() == true && values.containsKey("subject") == true) {
			ActivityTypeData atd = ActivityTypes.Instance.getActivityTypeData(values.getAsString("subject"));
			if(atd != null) {
				values.put("activityTypeID", atd.ID);
				values.put("activityType", atd.NameEnglish);
			}
		}
		
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		// we need to set the modifiedForAndroid to non-zero
		values.put("modifiedForAndroid", System.currentTimeMillis());
		values.put("firstInstanceDate", 0);
		values.put("lastInstanceDate", 0);
		
		String Modified = jsonGetString(json, "Modified");
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			// With no known id, an existing duplicate is adopted. Its id mapping is moved to this
			// wirelessId and it is updated instead of a second row being inserted.
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateEvents(values, false);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getEvent(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(30);
							changeIdMap(68, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
					
					bUpdate = true;
				}
			}
			
			if(id != 0) {
				Log.d("CloudSync", "updateEvent(" + wirelessId + ") updating " + sSubject + " (Modified: " + Modified + ") [ID="+id+"]");
				if(App.DB.updateEvent(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = App.DB.insertEvent(values);
				Log.d("CloudSync", "updateEvent(" + wirelessId + ") adding " + sSubject + " (Modified: " + Modified + ") [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			// An update that reports failure keeps its positive id, so it is still mapped and
			// marked as synced in this run.
			if(id >= 0) {
				addToIdMap(68, id, wirelessId);
				m_mapSyncedAutoidD.put(id, true);
			}
			
			// Delete the old internal event of an existing entry
			if(bUpdate == true) {
				// Runs for every update, including an adopted duplicate, so no internal event
				// built from the old values remains.
				App.DB.deleteInternalEvent_Master(id);
			}
		}
		
		return id;
	}
	
	/**
	 * Applies one cloud task to the local Tasks table, with the same id, duplicate and return
	 * rules as updateEvent.
	 */
	private long updateTask(long id, String wirelessId, JSONObject json) {
	    long lAlarmDateTime = 0;
		ContentValues values = new ContentValues();
    	boolean bUpdate = (id != 0);

    	Calendar cal = Calendar.getInstance();
		// Only the year is changed, so the floor is today's date and time in 1971, not January
		// 1st.
		cal.set(Calendar.YEAR, 1971); // earliest date allowed for a task alarm
		long lMinAlarmDateTime = cal.getTimeInMillis();
    	
		++iTaskChangesFromCloud;
		
		String sCategories = "";
    	String sCategoriesColors = null;
    	for (Iterator< Entry<String,Short> > iter = m_sMapT.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry = iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 9) { // category
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else if(sFieldType == 4 ||
    					sFieldType == 13) { // date fields
	    			long lTimestamp = StringToDate(sValue);
	    			values.put(Tasks.Fields.FIELDS_ALL[sFieldType], Utility.verifyUntimedDateInUTC(lTimestamp));
	    		}
	    		else if(sFieldType == 16) { // linked contacts
	    			String sEmails = jsonGetString(json, "Emails");
	    			String sPhones = jsonGetString(json, "Phones");
	    			if(sValue != null || sPhones != null || sEmails != null) {
	    				ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
	    				if(linkingInfo != null) {
	    					values.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
	    					values.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
	    					addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
	    				}
	    			}
	    		}
	    		else if(sFieldType == 8) { // alarm
	    			long lAlarm = StringToDate(sValue, true);
		    		// Earlier values are dropped, leaving alarmDateTime and originalAlarm unset
		    		// for this write.
		    		if(lAlarm >= lMinAlarmDateTime) { // Only keep the value if it is >= 1971
				    	values.put("alarmDateTime", lAlarm);
		    			// We store the first instance of this alarm as the original alarm
		    			values.put("originalAlarm", lAlarm);
		    			lAlarmDateTime = lAlarm;
		    		}
	    		}
	    		else if(sFieldType == 3) { // priority
	    			// getInt throws when MaxPriority or the priority is missing or not numeric.
	    			// The catch then skips the priority field entirely.
	    			int iMaxPriority = json.getInt("MaxPriority");
	    			int iValue = json.getInt(sJsonName);
	    			int iNewPriority = Tasks.normalizePriority(iValue, iMaxPriority);
	    			
	    			values.put(Tasks.Fields.FIELDS_ALL[sFieldType], iNewPriority);
	    		}
	    		else if(sFieldType == 11) { // percent complete
	    			int iPercentComplete = json.getInt(sJsonName);
	    			values.put(Tasks.Fields.FIELDS_ALL[sFieldType], iPercentComplete);
	    			
	    			// Also set the completed value so that they match
	    			values.put("completed", (iPercentComplete == 100) ? 1 : 0); // 100% we're done
	    		}
	    		else {
		    		values.put(Tasks.Fields.FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				Log.d("CloudSync", "updateTask() Exception " + e);
			}
    	}

    	if(sCategories != null && sCategories.equals("-") == false) {
			values.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
	    	if(sCategories.length() > 0) {
	    		addOrUpdateCategories(sCategories, sCategoriesColors, 3);
	    	}
		}
    	
    	// Verify if this entry with the current alarm value is in the past, if it is then we should set the alarm to none
    	String sRecurrence = null;
		if(values.getAsString("rrule") != null && values.getAsString("rrule").length() > 0) {
			// A recurring task without a recurrenceStartDate takes its startTimestamp as the
			// start.
			if(values.containsKey("recurrenceStartDate") == false) {
				values.put("recurrenceStartDate", values.getAsLong("startTimestamp"));
			}
			sRecurrence = values.getAsString("rrule");
		}
		// Task alarms use 0 for none, unlike events, which use -1.
		if((sRecurrence == null || sRecurrence.length() == 0) && lAlarmDateTime > 0 && lAlarmDateTime < System.currentTimeMillis()) {
			Log.d("CloudSync", "updateTask() removing alarm since past due");
			values.put("alarmDateTime", 0);
			values.put("originalAlarm", 0);
		}
		
		if(App.isActivityTypeSupported() == true && values.containsKey("subject") == true) {
			ActivityTypeData atd = ActivityTypes.Instance.getActivityTypeData(values.getAsString("subject"));
			if(atd != null) {
				values.put("activityTypeID", atd.ID);
				values.put("activityType", atd.NameEnglish);
			}
		}
		
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateTasks(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getTask(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(17);
							changeIdMap(84, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
					
					bUpdate = true;
				}
			}
			
			// New records get a creation date
			if(id == 0) {
				values.put("createDate", System.currentTimeMillis());
			}
			
			if(id != 0) {
				Log.d("CloudSync", "updateTask(" + wirelessId + ") updating " + sSubject + " [ID="+id+"]");
				if(App.DB.updateTask(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = App.DB.insertTask(values);
				Log.d("CloudSync", "updateTask(" + wirelessId + ") adding " + sSubject + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(84, id, wirelessId);
				m_mapSyncedAutoidT.put(id, true);
			}

			// Delete the stored task alarm of an existing task
			if(bUpdate == true && App.AlarmDB != null) {
				App.AlarmDB.deleteTaskAlarm(id);
			}
		}
		
		return id;
	}
	
	/**
	 * Applies one cloud memo to the local Memos table. An adopted duplicate is updated in place,
	 * and no alarm or internal data is cleared afterward.
	 */
	private long updateMemo(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();
		
		String sCategories = "";
    	String sCategoriesColors = null;
    	for (Iterator< Entry<String,Short> > iter = m_sMapM.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry = iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 4) { // category
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else {
		    		values.put(Memos.Fields.FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}

		// Unlike events and tasks, the category columns are always written here, even for an empty
		// list or "-".
		values.put("clxcategory", Categories.getFirstCategory(sCategories, ";")); // Make sure we have a single category
		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));

    	if(sCategories != null && sCategories.length() > 0) {
    		addOrUpdateCategories(sCategories, sCategoriesColors, 4);
    	}
    	
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		// The sort time is the sync start, so all memos from one sync share it.
		values.put("sortTime", m_lSyncStart);
		
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateMemos(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getMemo(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(6);
							changeIdMap(77, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
				}
			}
			if(id != 0) {
				Log.d("CloudSync", "updateMemo(" + wirelessId + ") updating " + sSubject + " [ID="+id+"]");
				if(App.DB.updateMemo(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = App.DB.insertMemo(values);
				Log.d("CloudSync", "updateMemo(" + wirelessId + ") adding " + sSubject + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(77, id, wirelessId);
				m_mapSyncedAutoidM.put(id, true);
			}
		}
		
		Log.d("CloudSync", "UpdateMemo() returning " + id);
		return id;
	}
	
	/**
	 * Applies one cloud history record through History, with the same id and duplicate rules as
	 * the other update methods.
	 */
	private long updateHistory(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();

		String sCategories = "";
    	String sCategoriesColors = null;
    	for (Iterator< Entry<String,Short> > iter = m_sMapH.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry = iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 3) { // category
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else if(sFieldType == 6) { // timestamp
	    			// Parsed with the same StringToDate(..., true) form used for task alarms,
	    			// unlike event dates.
	    			long lTimestamp = StringToDate(sValue, true);
	    			values.put(History.Fields.FIELDS_ALL[sFieldType], lTimestamp);
	    		}
	    		else if(sFieldType == 13) { // linked contacts
	    			String sEmails = jsonGetString(json, "Emails");
	    			String sPhones = jsonGetString(json, "Phones");
	    			if(sValue != null || sPhones != null || sEmails != null) {
	    				ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
	    				if(linkingInfo != null) {
	    					// History stores links in contactIds and contactNames rather than the
	    					// multiContact columns used by events and tasks.
	    					values.put("contactIds", linkingInfo.m_sMultipleContactIds);
	    					values.put("contactNames", linkingInfo.m_sMultipleContactNames);
	    					addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
	    				}
	    			}
	    		}
	    		else {
		    		values.put(History.Fields.FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}

		values.put("category", Categories.getFirstCategory(sCategories, ";")); // Make sure we have a single category
		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
		
    	if(sCategories != null && sCategories.length() > 0) {
    		addOrUpdateCategories(sCategories, sCategoriesColors, 7);
    	}
    	
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = History.findDuplicates(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = History.getRecord(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(1);
							changeIdMap(72, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
				}
			}
			if(id != 0) {
				Log.d("CloudSync", "History.update(" + wirelessId + ") updating " + sSubject + " [ID="+id+"]");
				if(History.update(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = History.insert(values);
				Log.d("CloudSync", "History.insert(" + wirelessId + ") adding " + sSubject + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(72, id, wirelessId);
				m_mapSyncedAutoidH.put(id, true);
			}
		}
		
		return id;
	}

	/**
	 * Applies one cloud category to the local category table, filling in a color when the cloud
	 * supplied none.
	 */
	private long updateCategory(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();
		
    	String sColorIndex = null;
    	int iColorIndex = -1;
    	for (Iterator< Entry<String,Short> > iter = m_sMapY.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry = iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(values.containsKey("colorIndex") == true) {
		    		iColorIndex = values.getAsInteger("colorIndex");
	    		} else if(values.containsKey("color") == true) {
		    		sColorIndex = values.getAsString("color");
	    		}
	    		values.put(Categories.Fields.FIELDS_ALL[sFieldType], sValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}

    	// Fill in a color when none was given
    	if(iColorIndex >= 0 && (sColorIndex == null || sColorIndex.length() == 0 || sColorIndex.equals("-1") || sColorIndex.equals("0"))) {
    		if(iColorIndex >= 0 && iColorIndex < 25) {
    			values.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColorIndex)));
    		}
    	} else {
    		// With no usable color and no index above 0, a random index is chosen and both
    		// colorIndex and color are written.
    		if(iColorIndex <= 0 && (sColorIndex == null || sColorIndex.length() == 0 || sColorIndex.equals("-1") || sColorIndex.equals("0"))) {
    			iColorIndex = Categories.getRandomColorIndex();
    			values.put("colorIndex", iColorIndex);
    			values.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColorIndex)));
    		}
    	}

    	// isExpense defaults to 1 when no mapped field supplied it.
    	if(values.containsKey("isExpense") == false) {
		   	values.put("isExpense", 1);
		} 
    	
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null) {
			String sCategoryName = values.getAsString("clxcategory");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateCategories(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getCategory(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(18);
							changeIdMap(65, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
				}
			}
			if(id != 0) {
				Log.d("CloudSync", "Category.update(" + wirelessId + ") updating " + sCategoryName + " [ID="+id+"]");
				if(App.DB.updateCategory(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				// New categories are written through updateCategory with an id of 0, and the
				// returned value is used as the new id.
				id = App.DB.updateCategory(0, values);
				Log.d("CloudSync", "Category.insert(" + wirelessId + ") adding " + sCategoryName + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(89, id, wirelessId);
				m_mapSyncedAutoidY.put(id, true);
			}
		}
		
		return id;
	}

	/** Builds the WirelessID to AutoID map for the specified SyncMode.
	 * 
	 * @param nMode is the record type letter: 'A' contacts, 'D' events, 'T' tasks, 'M' memos, 'H' history, 'Y' categories.
	 */
	private Hashtable<String, Long> buildWirelessIdMap(int nMode) {
		Hashtable<String, Long> map = new Hashtable<String, Long>();
		String sId = null;
		long   nId = 0;
		Cursor cursor = null;
		boolean bMoreEntries = false;
		
		// An unknown mode letter, or a null App.DB, yields an empty map rather than null.
		Log.d("CloudSync", "buildWirelessIdMap(" + (char) nMode + ")");
		
		if(App.DB != null) {
			switch(nMode) {
			case 'Y':
				String[] sFieldsCategory = {"_id", "wirelessID"};
				// Column 0 must be the AutoID and column 1 the wireless ID, as read below. The
				// same holds for the category cursor.
				cursor = App.DB.getCategoryCursor();
				break;
			case 'D':
				String[] sFieldsEvents = {"_id", "wirelessID"};
				cursor = App.DB.getEvents(sFieldsEvents, null, null, null);
				break;
			case 'T':
				String[] sFieldsTasks = {"_id", "wirelessID"};
				cursor = App.DB.getTasks(sFieldsTasks, null, null, null);
				break;
			case 'M':
				String[] sFieldsMemos = {"_id", "wirelessID"};
				cursor = App.DB.getMemos(sFieldsMemos, null, null, null);
				break;
			case 'A':
				String[] sFieldsContacts = {"_id", "wirelessID"};
				cursor = App.DB.getContacts(sFieldsContacts, null, null);
				break;
			case 'H':
				String[] sFieldsHistory = {"_id", "wirelessID"};
				cursor = History.getHistory(sFieldsHistory, null, null, null);
				break;
			}
			
			if(cursor != null) {
		        bMoreEntries = cursor.moveToFirst();
		        while(bMoreEntries) {
		        	nId = cursor.getLong(0);
		        	sId = cursor.getString(1);
		        	// Rows with AutoID 0 or a null or empty wireless ID are left out. If two rows
		        	// share a wireless ID, the later row wins.
		        	if(nId != 0 && sId != null && sId.length() > 0) map.put(sId, nId);
		        	
		        	bMoreEntries = cursor.moveToNext();
		        }
		        cursor.close();
			}
		}
		
		return(map);
	}
	
	/** This method adds the specified IDs to the specified map.
	 * 
	 * @param nMode identifies the SyncMode to add to the list for.
	 * @param nAutoID is the autoID to add.
	 * @param sWireless the wireless ID to add.
	 */
	private void addToIdMap(int nMode, long nAutoID, String sWireless) {
		// AutoID 0 is never mapped, matching buildWirelessIdMap. An empty wireless ID is still
		// accepted here.
		if(nAutoID == 0) {
			Log.d("CloudSync", "addToIdMap() failed, invalid id");
			return;
		}

		if(sWireless == null) {
			Log.d("CloudSync", "addToIdMap() failed, invalid wireless id");
			return;
		}
		
		switch(nMode) {
		case 'Y':
			// Each map is updated only if it exists, so one direction can be filled while the
			// other is still null.
			if(m_mapWirelessToAutoidY != null) m_mapWirelessToAutoidY.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseY != null) m_mapWirelessToAutoidReverseY.put(nAutoID, sWireless);
			break;
		case 'D':
			if(m_mapWirelessToAutoidD != null) m_mapWirelessToAutoidD.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseD != null) m_mapWirelessToAutoidReverseD.put(nAutoID, sWireless);
			break;
		case 'T':
			if(m_mapWirelessToAutoidT != null) m_mapWirelessToAutoidT.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseT != null) m_mapWirelessToAutoidReverseT.put(nAutoID, sWireless);
			break;
		case 'M':
			if(m_mapWirelessToAutoidM != null) m_mapWirelessToAutoidM.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseM != null) m_mapWirelessToAutoidReverseM.put(nAutoID, sWireless);
			break;
		case 'A':
			if(m_mapWirelessToAutoidA != null) m_mapWirelessToAutoidA.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseA != null) m_mapWirelessToAutoidReverseA.put(nAutoID, sWireless);
			break;
		case 'H':
			if(m_mapWirelessToAutoidH != null) m_mapWirelessToAutoidH.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseH != null) m_mapWirelessToAutoidReverseH.put(nAutoID, sWireless);
			break;
		}
	}
	
	/** This method replace the wireless ID with a new one for the AUTO ID.
	 * 
	 * @param nMode identifies the SyncMode to add to the list for.
	 * @param nAutoID is the autoID to add.
	 * @param sWirelessNew the Wireless ID.
	 * @param sWirelessOld the old Wireless ID to replace
	 */
	private void changeIdMap(int nMode, long nAutoID, String sWirelessNew, String sWirelessOld) {
		// Neither wireless ID may be null, since Hashtable throws on null keys and values. The old
		// key is removed first so it no longer resolves to this AutoID.
		switch(nMode) {
		case 'Y':
			if(m_mapWirelessToAutoidY != null) {
				m_mapWirelessToAutoidY.remove(sWirelessOld);
				m_mapWirelessToAutoidY.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseY != null) {
				m_mapWirelessToAutoidReverseY.remove(nAutoID);
				m_mapWirelessToAutoidReverseY.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'D':
			if(m_mapWirelessToAutoidD != null) {
				m_mapWirelessToAutoidD.remove(sWirelessOld);
				m_mapWirelessToAutoidD.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseD != null) {
				m_mapWirelessToAutoidReverseD.remove(nAutoID);
				m_mapWirelessToAutoidReverseD.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'T':
			if(m_mapWirelessToAutoidT != null) {
				m_mapWirelessToAutoidT.remove(sWirelessOld);
				m_mapWirelessToAutoidT.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseT != null) {
				m_mapWirelessToAutoidReverseT.remove(nAutoID);
				m_mapWirelessToAutoidReverseT.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'M':
			if(m_mapWirelessToAutoidM != null) {
				m_mapWirelessToAutoidM.remove(sWirelessOld);
				m_mapWirelessToAutoidM.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseM != null) {
				m_mapWirelessToAutoidReverseM.remove(nAutoID);
				m_mapWirelessToAutoidReverseM.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'A':
			if(m_mapWirelessToAutoidA != null) {
				m_mapWirelessToAutoidA.remove(sWirelessOld);
				m_mapWirelessToAutoidA.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseA != null) {
				m_mapWirelessToAutoidReverseA.remove(nAutoID);
				m_mapWirelessToAutoidReverseA.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'H':
			if(m_mapWirelessToAutoidH != null) {
				m_mapWirelessToAutoidH.remove(sWirelessOld);
				m_mapWirelessToAutoidH.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseH != null) {
				m_mapWirelessToAutoidReverseH.remove(nAutoID);
				m_mapWirelessToAutoidReverseH.put(nAutoID, sWirelessNew);				
			}
			break;
		}
	}
	
	/**
	 * Returns null for a null input. If two wireless IDs map to the same AutoID, only one
	 * survives, and which one depends on the enumeration order.
	 */
	private Hashtable<Long, String> buildWirelessIdMapReverse(Hashtable<String, Long> map) {
		Enumeration<String>	keysEnum = null;
		String				sWirelessID = null;
		Hashtable<Long, String> newMap = null;
		
		if(map == null) return(null);

		Log.d("CloudSync", "buildWirelessIdMapReverse()");
		newMap = new Hashtable<Long, String>();
		
		keysEnum = map.keys();
		while (keysEnum.hasMoreElements()) {
			sWirelessID = keysEnum.nextElement();
			newMap.put(map.get(sWirelessID), sWirelessID);
		}

		return(newMap);
	}
	
	/** This method returns the next record for the specified SyncMode that hasn't been synced.
	 * 
	 * @param nMode is the SyncMode to return the record for.
	 * @param bResetIndex true to search from the beginning or false to get the next.
	 * @return the next item for syncing or null if there are none
	 */
	private JSONObject getNextRecord(int nMode, boolean bResetIndex) {
		JSONObject nextDate = null;
		
		try {
			switch(nMode) {
			case 'A':
				nextDate = getNextContact(bResetIndex);
				break;
				
			case 'D':
				nextDate = getNextEvent(bResetIndex);
				break;
				
			case 'T':
				nextDate = getNextTask(bResetIndex);
				break;
				
			case 'M':
				nextDate = getNextMemo(bResetIndex);
				break;
				
			case 'Y':
				nextDate = getNextCategory(bResetIndex);
				break;
				
			case 'H':
				nextDate = getNextHistory(bResetIndex);
				break;
			}
			
			// Mark everything as not deleted if rereading
			if((nextDate != null) && (m_bRereadHH == true)) nextDate.put("Deleted", 0);
		}
		catch(Exception e) {
			Log.e("CloudSync", "getNextRecord()", e);
		}
		return(nextDate);
	}
	
	/** This method returns the next deleted record for the specified SyncMode that hasn't been synced.
	 * 
	 * @param nMode is the SyncMode to return the deleted items for.
	 * @param bResetIndex true to search from the beginning or false to get the next.
	 * @return the next deleted item for syncing or null if there are none (note this means the entire sync set is cleared)
	 */
	private JSONObject getNextDelete(int nMode, boolean bResetIndex) {
		boolean bMoreEntries = false;
		Cursor	cursor = null;
		long    nAutoId = 0;
		Hashtable<Long, Boolean> m_mapSyncedAutoid = null;
		JSONObject nextDelete = null;
		String sId = null;
		
		if(bResetIndex) {
			switch(nMode) {
			case 'Y':
				// Each type code passed to getDeleted must match the one given to clearDeleted
				// below, for example 'A' uses 1 in both places.
				m_cursorDeletedY = App.DB.getDeleted(8, m_lastSyncTime[5], true);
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
			case 'A':
				m_cursorDeletedA = App.DB.getDeleted(1, m_lastSyncTime[0], true);
				break;
			case 'H':
				m_cursorDeletedH = App.DB.getDeleted(7, m_lastSyncTime[4], true);
				break;
			}
		}
		
		switch(nMode) {
		case 'A':
			cursor = m_cursorDeletedA;
			m_mapSyncedAutoid = m_mapSyncedAutoidA;
			break;
		case 'D':
			cursor = m_cursorDeletedD;
			m_mapSyncedAutoid = m_mapSyncedAutoidD;
			break;
		case 'T':
			cursor = m_cursorDeletedT;
			m_mapSyncedAutoid = m_mapSyncedAutoidT;
			break;
		case 'M':
			cursor = m_cursorDeletedM;
			m_mapSyncedAutoid = m_mapSyncedAutoidM;
			break;
		case 'Y':
			cursor = m_cursorDeletedY;
			m_mapSyncedAutoid = m_mapSyncedAutoidY;
			break;
		case 'H':
			cursor = m_cursorDeletedH;
			m_mapSyncedAutoid = m_mapSyncedAutoidH;
			break;
		}
		
		// Without a reset, the cursor must have been opened by an earlier reset call for this mode
		// and not yet exhausted. moveToNext steps past the row returned last time.
		if(bResetIndex) bMoreEntries = cursor.moveToFirst();
		else bMoreEntries = cursor.moveToNext();
		
		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			// Column 3 holds the AutoID of the deleted record
			nAutoId = cursor.getLong(3);
			if(m_mapSyncedAutoid.containsKey(nAutoId) == true) {
				bMoreEntries = cursor.moveToNext();
			}
			else break;
		}
		
		if(bMoreEntries) {
			try {
				nextDelete = new JSONObject();
				
				// Column 6 holds the wireless ID of the deleted record
				sId = cursor.getString(6);
				nextDelete.put("Id", sId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			// Reaching the end closes the cursor and clears every deleted entry for this type. The
			// next call must therefore pass bResetIndex true.
			cursor.close();
			
			// Empty the deleted list since we returned everything
			switch(nMode) {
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
			case 'Y':
				m_cursorDeletedY = null;
				App.DB.clearDeleted(8, true); 
				break;
			case 'H':
				m_cursorDeletedH = null;
				App.DB.clearDeleted(7, true); 
				break;
			}
		}
		
		return(nextDelete);
	}

	private JSONObject getNextContact(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// The modifiedHH filter applies only after a recorded sync and when not rereading.
			// Rows are sorted by modifiedHH, so a later reset only reaches changes newer than the
			// stored time.
			if(CloudSync.m_lastSyncTime[0] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[0])};
			}
			
			m_cursorRecordsA = App.DB.getContacts(ClxContacts.Fields.FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", null);
			bMoreEntries = m_cursorRecordsA.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsA.moveToNext();
		}
		
		// The position is reported before already-synced rows are skipped, so progress can lag
		// behind the row that is returned.
		if(m_cursorRecordsA != null) updateDisplay(STAGE_SEND_CONTACTS, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsA.getLong(0);
			if(m_mapSyncedAutoidA.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsA.moveToNext();
		}
		
		// A null return means the cursor ran out. The cursor is left open, and a later call
		// without a reset would step past its end.
		if(bMoreEntries) {
			nextDate = getContact(m_cursorRecordsA);
		}
		return(nextDate);
	}
	
	private JSONObject getNextEvent(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// Same filter rule as contacts, using index 1 for events.
			if(CloudSync.m_lastSyncTime[1] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[1])};
			}
			m_cursorRecordsD = App.DB.getEvents(Events.Fields.FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", null);
			bMoreEntries = m_cursorRecordsD.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsD.moveToNext();
		}
		
		if(m_cursorRecordsD != null) updateDisplay(STAGE_SEND_EVENTS, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsD.getLong(0);
			if(m_mapSyncedAutoidD.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsD.moveToNext();
		}
		
		if(bMoreEntries) {
			nextDate = getEvent(m_cursorRecordsD);
		}
		return(nextDate);
	}
	
	private JSONObject getNextTask(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// Same filter rule as contacts, using index 2 for tasks.
			if(CloudSync.m_lastSyncTime[2] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[2])};
			}

			m_cursorRecordsT = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", (String) null);
			bMoreEntries = m_cursorRecordsT.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsT.moveToNext();
		}
		
		if(m_cursorRecordsT != null) updateDisplay(STAGE_SEND_TODOS, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsT.getLong(0);
			if(m_mapSyncedAutoidT.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsT.moveToNext();
		}
		
		if(bMoreEntries) {
			nextDate = getTask(m_cursorRecordsT);
		}
		return(nextDate);
	}
	
	private JSONObject getNextMemo(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// Same filter rule as contacts, using index 3 for memos.
			if(CloudSync.m_lastSyncTime[3] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[3])};
			}
			
			m_cursorRecordsM = App.DB.getMemos(Memos.Fields.FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", null);
			bMoreEntries = m_cursorRecordsM.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsM.moveToNext();
		}
		
		if(m_cursorRecordsM != null) updateDisplay(STAGE_SEND_MEMOS, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsM.getLong(0);
			if(m_mapSyncedAutoidM.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsM.moveToNext();
		}
		
		if(bMoreEntries) {
			nextDate = getMemo(m_cursorRecordsM);
		}
		return(nextDate);
	}
    
    /** Loop through our History records and return one that has not been added to the m_mapSyncedAutoid Hash yet.
     *  @param  bFirst  If true then we should start at the beginning.
     *  @return The json object to be added to the response to the desktop or null if there are none left.*/
    private JSONObject getNextHistory(boolean bFirst)
    {
        // This stays null when the cursor runs out, which tells the caller there are no more
        // records.
        JSONObject    jsonRecord        = null;
        boolean        bFound            = false;
        
        // Where did we leave off? Start at position 0 if this is the first record.
        if(bFirst == true)
        {
            String temp1 = null;
            String[] temp2 = null;
            
            // Only read records changed since the last sync unless everything has to be reread.
            if ((m_lastSyncTime[4] > 0) && (false == m_bRereadHH)) {
                // The comparison is strictly greater than, so a record whose modifiedHH equals the
                // stored time is not read again. Index 4 of m_lastSyncTime belongs to History.
                temp1 = "modifiedHH>?";
                temp2 = new String[] { Long.toString(m_lastSyncTime[4]) };
            }
            m_cursorRecordsH = History.getHistory(History.Fields.FIELDS_ALL, temp1, temp2, "modifiedHH", null);
            
            // The cursor is ordered by modifiedHH ascending, so the oldest changes go out first.
            // Later calls with bFirst false continue on this cursor, so each pass must start with
            // bFirst true.
            bFound = m_cursorRecordsH.moveToFirst();
        }
        else
        {
            // Simply move to the next record to see if there are any.
            bFound = m_cursorRecordsH.moveToNext();
        }
        
        if(m_cursorRecordsH != null)
            updateDisplay(STAGE_SEND_HISTORY, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());
        
        // Column 0 is the autoid. Records already in m_mapSyncedAutoidH are skipped, so a record
        // sent earlier in this pass is not sent twice. The map must be created before this runs.
        while((bFound == true) && (m_mapSyncedAutoidH.containsKey(m_cursorRecordsH.getLong(0)) == true))
            bFound = m_cursorRecordsH.moveToNext();
        
        // If we are still pointing to a valid record then add it and leave, otherwise return null.
        if(bFound == true)
            jsonRecord = getHistory(m_cursorRecordsH);
        
        return jsonRecord;
    }

    private JSONObject getNextCategory(boolean bFirst)
    {
        JSONObject    jsonRecord        = null;
        boolean        bFound            = false;
        
        // Where did we leave off? Start at position 0 if this is the first record.
        if(bFirst == true)
        {
            String temp1 = null;
            String[] temp2 = null;
            
            // Only read records changed since the last sync unless everything has to be reread.
            if ((m_lastSyncTime[5] > 0) && (false == m_bRereadHH)) {
                // Index 5 of m_lastSyncTime belongs to Categories. The same m_bRereadHH flag as
                // for History forces a full read.
                temp1 = "modifiedHH>?";
                temp2 = new String[] { Long.toString(m_lastSyncTime[5]) };
            }
            m_cursorRecordsY = App.DB.getCategoryCursor(0, Categories.Fields.FIELDS_ALL, temp1, temp2, "modifiedHH", false, false);
            
            bFound = m_cursorRecordsY.moveToFirst();
        }
        else
        {
            // Simply move to the next record to see if there are any.
            bFound = m_cursorRecordsY.moveToNext();
        }
        
        if(m_cursorRecordsY != null)
            updateDisplay(STAGE_SEND_CATEGORY, m_cursorRecordsY.getPosition(), m_cursorRecordsY.getCount());
        
        // This is the same skip as for History, keyed by the category autoid in column 0.
        // m_mapSyncedAutoidY must be created first.
        while((bFound == true) && (m_mapSyncedAutoidY.containsKey(m_cursorRecordsY.getLong(0)) == true))
            bFound = m_cursorRecordsY.moveToNext();
        
        // If we are still pointing to a valid record then add it and leave, otherwise return null.
        if(bFound == true)
            jsonRecord = getCategory(m_cursorRecordsY);
        
        return jsonRecord;        
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getContact(Cursor cursor)
    {
        JSONObject jsonRecord       = new JSONObject();
        boolean    bNew             = false;
        String     sCategoryColors  = "";
        
        // Column 129 holds the contact's unique id. A null or empty value gets a new random UUID,
        // which is saved back after the record is built.
        String sUniqueId = cursor.getString(129);
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapA.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();
                
                // Dates are stored as yyyyMMdd and sent as yyyy-MM-dd.
                if((sCol == 105) || (sCol == 106))
                {
                    String sDate = cursor.getString(sCol);
                    
                    // Only an eight character value is reformatted, split 4-2-2 into yyyy-MM-dd. A
                    // null value or one of any other length is sent as an empty string.
                    if ((null != sDate) && (8 == sDate.length()))
                        jsonRecord.put(key, sDate.subSequence(0,4) + "-" + sDate.subSequence(4,6) + "-" + sDate.subSequence(6,8));
                    else
                        jsonRecord.put(key, "");
                }
                else if (sCol == 103)
                {
                    // Pictures are sent separately; remember the picture id together with the unique id.
                    String id = cursor.getString(sCol);
                    if ((id != null) && (id.length() > 0)) {
                        // The picture column's key is not put in the record. Instead the pair goes
                        // to m_listPictures as "uniqueId<TAB>pictureId", so the list must exist
                        // before a contact with a picture is read.
                        m_listPictures.add(sUniqueId + "\t" + id);
                    }
                }
                else if (sCol == 135)
                {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(135), 
                            cursor.getString(134));
                    if ((null != linkings) && (linkings.length > 0)) {
                        // Names, phones and emails are joined in the same order, so the n-th tab
                        // separated entry of each list belongs to the same contact; with two
                        // contacts the name is "nameA\tnameB". Nothing is sent when there are no
                        // linkings. Contacts use the LinkedContacts, LinkedPhones and LinkedEmails
                        // keys, while the other types use Contacts, Phones and Emails.
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        
                        jsonRecord.put("LinkedContacts", name);
                        jsonRecord.put("LinkedPhones", phone);
                        jsonRecord.put("LinkedEmails", email);
                    }
                }
                else if (sCol == 127) 
                {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    // The color list is built from the raw value, before the separators are
                    // stripped below. This assumes the column is not null.
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    // Only one leading and one trailing ';' are removed, so ";Work;Home;" is sent
                    // as "Work\tHome".
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                }
                else
                {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // Loop through the additional address fields and add them if they are filled out.
        for(int i = 1; i <= 3; i++)
        {
            try 
            {
                int  iLabel  = 0;

                // Stored labels 1 and 2 trade places in the JSON suffix. Label 1 goes out as
                // Address2/City2/..., label 2 as Address1/..., and 3 stays 3. Any other label
                // leaves iLabel at 0, and that address is not sent.
                switch(cursor.getInt(ClxContacts.Fields.getAddressLabelCol(i)))
                {
                case 1:    iLabel = 2;    break;
                case 2:    iLabel = 1;    break;
                case 3:    iLabel = 3;    break;
                default: Log.d("CloudSync", "Unsupported label: " + cursor.getInt(ClxContacts.Fields.getAddressLabelCol(i))); break;
                }
                String sAddress1    = cursor.getString(ClxContacts.Fields.getAddressStreetAddressCol(i));
                String sCity        = cursor.getString(ClxContacts.Fields.getAddressCityCol(i));
                String sState       = cursor.getString(ClxContacts.Fields.getAddressStateCol(i));
                String sZip         = cursor.getString(ClxContacts.Fields.getAddressZipCodeCol(i));
                String sCountry     = cursor.getString(ClxContacts.Fields.getAddressCountryCol(i));
                
                boolean bEmpty = (Utility.isNullOrEmpty(sAddress1) && Utility.isNullOrEmpty(sCity) && 
                        Utility.isNullOrEmpty(sState) && Utility.isNullOrEmpty(sZip) &&
                        Utility.isNullOrEmpty(sCountry));

                //only add the address string if not empty and a valid label is found
                if ((iLabel > 0) && (!bEmpty)) {
                    jsonRecord.put("Address" + iLabel,  sAddress1);
                    jsonRecord.put("City" + iLabel,     sCity);
                    jsonRecord.put("State" + iLabel,    sState);
                    jsonRecord.put("Zip" + iLabel,      sZip);
                    jsonRecord.put("Country" + iLabel,  sCountry);
                }
            } 
            catch (JSONException e)
            {
                e.printStackTrace();
                // A JSON error ends the loop, so the remaining addresses are not sent.
                break;
            }
        }
        
        // Loop through the additional email fields and add them if they are filled out.
        for(int i = 1; i <= 3; i++)
        {
            try 
            {
                int  iLabel  = 0;
                // This uses the same swap as for addresses: stored 1 becomes Email2, 2 becomes
                // Email1 and 3 stays Email3. Other labels leave the email out.
                switch (cursor.getInt(ClxContacts.Fields.getEmailLabelCol(i))) {
                    case 1:    iLabel = 2;    break;
                    case 2:    iLabel = 1;    break;
                    case 3:    iLabel = 3;    break;
                    default:    Log.d("CloudSync", "Unsupported label: " + cursor.getInt(ClxContacts.Fields.getEmailLabelCol(i)));
                }
                String sEmail    = cursor.getString(ClxContacts.Fields.getEmailValueCol(i));
                
                boolean bEmpty = (Utility.isNullOrEmpty(sEmail));
                
                // only add the field if there is an email and a valid label
                if ((iLabel > 0) && (!bEmpty)) {
                    jsonRecord.put("Email" + iLabel,  sEmail);
                }
            } 
            catch (JSONException e)
            {
                e.printStackTrace();
                break;
            }
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            // Writing the generated id back as wirelessID makes later syncs send the same Id for
            // this record. It is saved even if building the JSON stopped early on an error.
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateContact(cursor.getLong(0), cvUpdate);
            addToIdMap(65, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getContact() returning " + cursor.getString(102) + " [" +
                cursor.getString(77) + "]");
        return jsonRecord;
    }
    
    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getEvent(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors   = "";
        // One Calendar is reused for both time fields. setTimeInMillis replaces its whole value
        // each time, so nothing carries over between fields.
        Calendar   calendar        = Calendar.getInstance();
        // Column 30 holds the event's unique id. The same column is read from a referenced event
        // further down.
        String     sUniqueId       = cursor.getString(30);
        // The all-day flag is true only when column 5 holds exactly 1.
        boolean    bAllDay         = (cursor.getInt(5) == 1) ? true : false;
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapD.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();

                // Special handling for some fields that we need to convert.
                if((sCol == 3) || (sCol == 4))
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol)));
                else if((sCol == 20) || (sCol == 29))
                {
                    // The time is taken from the matching begin or end date column.
                    calendar.setTimeInMillis(cursor.getLong((sCol == 20) ? 3 : 4));
                    
                    // If this is an all day appointment then we reset the hour to 0.
                    if(bAllDay == true)
                        calendar.set(Calendar.HOUR_OF_DAY, 0);  
                    
                    jsonRecord.put(key, DateToString(calendar.getTimeInMillis(), true));
                }
                else if (sCol == 28)
                {
                    // Send the unique id of the referenced event instead of its autoid.
                    long autoid = cursor.getLong(sCol);
                    // The key is left out when there is no reference (autoid 0 or less), when the
                    // referenced event cannot be read, or when it has no wirelessID yet. No id is
                    // generated for the referenced event here.
                    if (autoid > 0) {
                        Cursor c = App.DB.getEvent(autoid);
                        if (null != c) {
                            if (c.moveToFirst()) {
                                String wid = c.getString(30);
                                if ((null != wid) && (wid != "") && (wid.length() > 0)) {
                                    jsonRecord.put(key, wid);
                                } else {
                                    Log.d("CloudSync", "ERROR: Unable to get wirelessId for autoId " + autoid);
                                }
                            }
                            // Once the lookup cursor has been returned, it is closed on every
                            // path.
                            c.close();
                        }
                    }
                } else if (sCol == 35) {
                    // Only the first two tab separated parts are sent.
                    String id = cursor.getString(sCol);
                    // Only the first two tab separated parts go out, so "a\tb\tc" is sent as
                    // "a\tb". With fewer than two parts the key is left out. This assumes the
                    // column is not null.
                    String[] names = id.split("\t");
                    if (names.length >= 2) {
                        jsonRecord.put(key, names[0] + "\t" + names[1]);
                    }
                } else if (sCol == 23) {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(23), 
                            cursor.getString(22));
                    if ((null != linkings) && (linkings.length > 0)) {
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        jsonRecord.put("Contacts", name);
                        jsonRecord.put("Phones", phone);
                        jsonRecord.put("Emails", email);
                    }
                }
                else if (sCol == 21) 
                {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else if (sCol == 11) {
                    // Send the recurrence end along with the rule; -1 means it never ends.
                    String rrule = cursor.getString(sCol);
                    // Only the recurrence end date is read from the helper. A value of -1 means no
                    // end, so RecurrenceEnd is sent empty; the rule itself is sent unchanged.
                    RecurringHelper rrh = new RecurringHelper(rrule, 0L);
                    if (rrh.m_lRecurrenceEndDate == -1L) {
                        jsonRecord.put("RecurrenceEnd", "");
                    } else {
                        jsonRecord.put("RecurrenceEnd", DateToString(rrh.m_lRecurrenceEndDate));
                    }
                    jsonRecord.put(key, rrule);
                }
                else
                {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateEvent(cursor.getLong(0), cvUpdate);
            addToIdMap(68, cursor.getLong(0), sUniqueId);
        }

        Log.d("CloudSync", "getEvent() returning " + cursor.getString(1));
        return jsonRecord;
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getTask(Cursor cursor) {
        JSONObject jsonRecord       = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors    = "";
        // Column 17 holds the task's unique id. A null or empty value gets a new random UUID.
        String     sUniqueId       = cursor.getString(17);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapT.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();

                // Special handling for some fields that we need to convert.
                if(sCol == 3)
                {
                    // The priority is sent as a number, unlike most fields, which are sent as
                    // strings.
                    jsonRecord.put(key, cursor.getInt(sCol));
                    
                    // Send the maximum priority as well so the desktop can adjust the value.
                    jsonRecord.put("MaxPriority", Tasks.getMaxPriority());
                } else if((sCol == 4) || (sCol == 13)) {
                    // Columns 4 and 13 use the plain date form. Column 8 uses the form with the
                    // extra true flag, like the event time fields.
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol)));
                } else if (sCol == 8) {
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol), true));
                } else if (sCol == 9) {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else if (sCol == 16) {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(16), 
                            cursor.getString(15));
                    if ((null != linkings) && (linkings.length > 0)) {
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        jsonRecord.put("Contacts", name);
                        jsonRecord.put("Phones", phone);
                        jsonRecord.put("Emails", email);
                    }
                } else if (sCol == 21) {
                    // Send the recurrence end along with the rule; -1 means it never ends.
                    String rrule = cursor.getString(sCol);
                    RecurringHelper rrh = new RecurringHelper(rrule, 0L);
                    if (rrh.m_lRecurrenceEndDate == -1L) {
                        jsonRecord.put("RecurrenceEnd", "");
                    } else {
                        jsonRecord.put("RecurrenceEnd", DateToString(rrh.m_lRecurrenceEndDate));
                    }
                    jsonRecord.put(key, rrule);
                } else {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateTask(cursor.getLong(0), cvUpdate);
            addToIdMap(84, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getTask() returning " + cursor.getString(1));
        return jsonRecord;
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getMemo(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors = "";
        // Column 6 holds the memo's unique id. A null or empty value gets a new random UUID.
        String     sUniqueId       = cursor.getString(6);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapM.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();

                if (sCol == 4) 
                {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateMemo(cursor.getLong(0), cvUpdate);
            addToIdMap(77, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getMemo() returning " + cursor.getString(1));
        return jsonRecord;
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getHistory(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors = "";
        // Column 1 holds the history record's unique id. A null or empty value gets a new random
        // UUID.
        String     sUniqueId       = cursor.getString(1);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapH.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();
                
                if (sCol == 3) {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else if (sCol == 6) {
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol), true));
                } else if (sCol == 13) {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(13), 
                            cursor.getString(12));
                    if ((null != linkings) && (linkings.length > 0)) {
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        jsonRecord.put("Contacts", name);
                        jsonRecord.put("Phones", phone);
                        jsonRecord.put("Emails", email);
                    }
                } else {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            // History records are saved through History.update rather than App.DB like the other
            // types.
            History.update(cursor.getLong(0), cvUpdate);
            addToIdMap(72, cursor.getLong(0), sUniqueId);
        }

        Log.d("CloudSync", "getHistory() returning " + cursor.getString(9));
        return jsonRecord;
    }
    
    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getCategory(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        // Column 18 holds the category's unique id. A null or empty value gets a new random UUID.
        String     sUniqueId       = cursor.getString(18);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapY.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();
                
                // Every mapped category column is sent unchanged as a string. Categories have no
                // specially handled fields.
                jsonRecord.put(key, cursor.getString(sCol));
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateCategory(cursor.getLong(0), cvUpdate);
            addToIdMap(89, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getCategory() returning " + cursor.getString(1));
        return jsonRecord;
    }

   /**
    * Reloads preferences, categories, user labels and per-type flags, and clears all change
    * counters, so no state from a previous run carries over.
    */
   public void initialize() {
      Log.d("CloudSync", "initialize()");
      m_bSyncToAndroidContact = App.DB.getPrefLong("syncAndroidContactsToPC") == 1;
      m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC") == 1;

      m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidY = new Hashtable<Long, Boolean>();
      m_listPictures = new ArrayList<String>();

      if (m_bSyncToAndroidContact) {
         m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
         m_cSyncCallbackA = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int iSyncStatus, int iSyncRecord, int iSyncTotalRecords) {
               // A zero total leaves the percent at 0 instead of dividing by zero.
               int iPercent = 0;
               if (iSyncTotalRecords > 0)
                  iPercent = 100 * iSyncRecord / iSyncTotalRecords;
               // Contacts fill the first half of the bar. For example, record 30 of 60 is 50%,
               // which shows as 25.
               iPercent = iPercent / 2;

               if (iSyncStatus == ContactsSync.SyncCallback.STAGE_HH_TO_PC) {
                  updateDisplay(STAGE_SYNC_FROM_ANDROIDDB, calculatePercent(STAGE_SYNC_FROM_ANDROIDDB, iPercent, 100));
               }
               else if (iSyncStatus == ContactsSync.SyncCallback.STAGE_PC_TO_HH) {
                  updateDisplay(STAGE_SYNC_TO_ANDROIDDB, calculatePercent(STAGE_SYNC_TO_ANDROIDDB, iPercent, 100));
               }
            }

            @Override
            public void setConduit(int iConduit) {
            }

         };

         m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
      }
      if (m_bSyncToAndroidCalendar) {
         m_cCalendarSync = new CalendarSync(m_cContext, null);

         m_cSyncCallbackD = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int iSyncStatus, int iSyncRecord, int iSyncTotalRecords) {
               int iPercent = 0;
               if (iSyncTotalRecords > 0)
                  iPercent = 100 * iSyncRecord / iSyncTotalRecords;
               // Calendar fills the second half of the bar. For example, record 30 of 60 is 50%,
               // which shows as 75.
               iPercent = 50 + iPercent / 2;

               if (iSyncStatus == ContactsSync.SyncCallback.STAGE_HH_TO_PC_CALENDAR) {
                  updateDisplay(12, calculatePercent(1, iPercent, 100));
               }
               else if (iSyncStatus == ContactsSync.SyncCallback.STAGE_PC_TO_HH_CALENDAR) {
                  updateDisplay(6, calculatePercent(8, iPercent, 100));
               }
            }

            @Override
            public void setConduit(int iConduit) {
            }

         };
         m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
      }

      // Load the category list
      m_cCategories = App.DB.getCategoryListMap(0, true);
      // Slots are blanked first so any slot past the stored user fields stays empty.
      // updateUserLabels() skips empty slots, so a blank never overwrites a stored name.
      for (int i = 0; i < m_sUserLabels.length; i++)
         m_sUserLabels[i] = "";
      getUserLabels();
      // Resetting to 0 makes useOneCategoryForAllConduits() read the preference again on this run.
      m_iUseOneCategoryForAllConduits = 0;

      // Get the "No Category" color, which is stored in the database
      Cursor cursor = App.DB.getNoCategoryCursor();
      // If there is no row, both "No Category" values stay -1.
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            m_iNoCategoryColor = Categories.ColorToAndroid(cursor.getString(2));
            m_iNoCategoryColorIndex = cursor.getInt(6);
         }
         cursor.close();
      }
      
      // Initialize our public data
      m_bDeviceChanged = false;
      m_bCloudChanged = false;
      m_hashChangedLinkedContactIds.clear();
      CloudSync.iContactChangesFromCloud = 0;
      CloudSync.iCalendarChangesFromCloud = 0;
      CloudSync.iTaskChangesFromCloud = 0;

      // Load the sync preferences for each conduit
      long lUseDejaJournal = App.getPrefLong("useDejaJournal", 1);
      long lSyncA = App.getPrefLong("cloudSyncA", 1);
      long lSyncD = App.getPrefLong("cloudSyncD", 1);
      long lSyncT = App.getPrefLong("cloudSyncT", 1);
      long lSyncM = App.getPrefLong("cloudSyncM", 1);
      long lSyncH = App.getPrefLong("cloudSyncH", 1);
      long lSyncY = App.getPrefLong("cloudSyncY", 1);
      // Maps each type code to its own preference. A value other than 0 or 1 is copied as it is.
      for (int i = 0; i < m_iTypes.length; i++) {
         // History is only synced when the journal is used
         if (m_iTypes[i] == 72)
            m_iSync[i] = (int) (lUseDejaJournal == 1 ? lSyncH : 0);
         if (m_iTypes[i] == 65)
            m_iSync[i] = (int) lSyncA;
         if (m_iTypes[i] == 68)
            m_iSync[i] = (int) lSyncD;
         if (m_iTypes[i] == 84)
            m_iSync[i] = (int) lSyncT;
         if (m_iTypes[i] == 77)
            m_iSync[i] = (int) lSyncM;
         if (m_iTypes[i] == 89)
            m_iSync[i] = (int) lSyncY;
      }
      m_bLargeChangeCountFromCloudA = false;
      m_bLargeChangeCountFromCloudD = false;
      m_bLargeChangeCountFromCloudT = false;
      m_bLargeChangeCountFromCloudM = false;
      m_bLargeChangeCountFromCloudH = false;
      m_bLargeChangeCountFromCloudY = false;

      // Set to null here, so nothing built on a previous run is reused.
      m_mapWirelessToAutoidA = null;
      m_mapWirelessToAutoidD = null;
      m_mapWirelessToAutoidT = null;
      m_mapWirelessToAutoidM = null;
      m_mapWirelessToAutoidH = null;
      m_mapWirelessToAutoidY = null;
   }
   
   private void syncFromAndroidDb() {
      Log.d("CloudSync", "syncFromAndroidDb() START");
      // Both Android syncs are skipped while the Android sync service is already running.
      if (AndroidSyncService.isInstanceSyncing() == false) {
         // Android Contacts
         if (m_bSyncToAndroidContact && m_cContactsSync != null) {
            Log.d("CloudSync", "syncFromAndroidDb() syncing contacts");
            // Read and write permission are both required. If either is missing, the sync is only
            // logged and skipped.
            if (App.hasPermission(getContext(), new String[] { "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS" }))
               m_cContactsSync.sync(-1L);
            else
               Log.d("CloudSync", "Unable to sync contacts, permission not allowed");
         }
   
         // Calendar
         if (m_bSyncToAndroidCalendar && m_cCalendarSync != null) {
            Log.d("CloudSync", "syncFromAndroidDb() syncing calendar");
            if (App.hasPermission(getContext(), new String[] { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" }))
               m_cCalendarSync.sync(-1L);
            else
               Log.d("CloudSync", "Unable to sync calendar, permission not allowed");
         }
      }
      else {
         Log.d("CloudSync", "syncFromAndroidDb() skipping sync, since already running");
      }
      Log.d("CloudSync", "syncFromAndroidDb() END");
   }
   
   /**
    * Each cursor is closed and then nulled, so calling this twice does no harm. The callback is
    * told last, after every cursor is released.
    */
   public void onComplete() {
      Log.d("CloudSync", "onComplete()");
      if (m_cursorRecordsA != null) {
         m_cursorRecordsA.close();
         m_cursorRecordsA = null;
      }
      if (m_cursorRecordsD != null) {
         m_cursorRecordsD.close();
         m_cursorRecordsD = null;
      }
      if (m_cursorRecordsT != null) {
         m_cursorRecordsT.close();
         m_cursorRecordsT = null;
      }
      if (m_cursorRecordsM != null) {
         m_cursorRecordsM.close();
         m_cursorRecordsM = null;
      }
      if (m_cursorRecordsH != null) {
         m_cursorRecordsH.close();
         m_cursorRecordsH = null;
      }
      if (m_cursorRecordsY != null) {
         m_cursorRecordsY.close();
         m_cursorRecordsY = null;
      }
      if (m_cSyncCallback != null)
         m_cSyncCallback.onComplete();
   }
   
   /** Add categories found in the record to our database, or update the existing ones
    * @param sCategory - Categories, delimited by ';'
    * @param sColorIndexList - Optional, the colors for each category, deliminted by tab ('\t') where each index is
    * the color of the matching category. The color may be blank.
    */
   private void addOrUpdateCategories(String sCategory, String sColorIndexList, int iConduit) {
      try
      {
         // Nothing is done for a null or empty list, or when the category map was never loaded.
         if (m_cCategories == null || sCategory == null || sCategory.length() <= 0)
            return;
         
         // String.split drops trailing empty entries, so "Work;" gives one name. An inner empty
         // entry, as in "Work;;Home", is kept as an empty name.
         String[] sCategories = sCategory.split(";");
         String[] sColorIndexes = null;
         
         if (sColorIndexList != null)
            sColorIndexes = sColorIndexList.split("\t");
         
         int iCategoryCount = sCategories.length;
         if (iCategoryCount > 0) {
            int[] iColors = new int[iCategoryCount];
            int[] iColorIndexes= new int[iCategoryCount];
            String[] iColorMapping = null;
            for (int i = 0; i < iCategoryCount; i++) {
               // -1 marks both the index and the color as not yet known.
               iColorIndexes[i] = -1;
               iColors[i] = -1;
               iColorMapping = null;
               
               // Read the color and text
               if (sColorIndexes != null && i < sColorIndexes.length) {
                  if (sColorIndexes[i] != null && sColorIndexes[i].length() > i) {
                     iColorMapping = sColorIndexes[i].split(":");
                  }
               }
               
               // Convert to meaningfull values
               if (iColorMapping != null && iColorMapping.length == 2) {
                  // Convert the color index
                  iColorIndexes[i] = Integer.parseInt(iColorMapping[0]);
                  
                  // Convert -2 to the "No Category" color index
                  if (iColorIndexes[i] == -2) {
                     iColorIndexes[i] = m_iNoCategoryColorIndex;
                  }
                  
                  // Convert the color
                  String sColor = iColorMapping[1];
                  // "ffffffff" leaves the color unknown (-1). "fffffffe" takes the stored "No
                  // Category" color.
                  if (sColor.equalsIgnoreCase("ffffffff") || sColor.equalsIgnoreCase("fffffffe")) {
                     if (sColor.equalsIgnoreCase("fffffffe")) {
                        iColors[i] = m_iNoCategoryColor;
                     }
                  }
                  else {
                     iColors[i] = Categories.ColorToAndroid(sColor);
                  }
               }
               
               // If we don't have an offical pair, or a color, then see if we have an existing
               // category with a match
               if (iColors[i] == -1 || iColorIndexes[i] == -1) {
                  if (iColorIndexes[i] == -1) {
                     ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[i].toUpperCase()); 
                     if (cInfo != null && cInfo.m_iColorIndex != -1) {
                        iColorIndexes[i] = cInfo.m_iColorIndex;
                        iColors[i] = cInfo.m_iColor;
                     }
                  }
                  
                  // Next try the reverse
                  if (iColorIndexes[i] == -1 && iColors[i] != -1) {
                     iColorIndexes[i] = Categories.findCategoryIndex(iColors[i], true);
                     if (iColorIndexes[i] != -1) {
                        iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                     }
                  }
                  
                  // Finally, just use a random color
                  if (iColorIndexes[i] == -1 && iColors[i] == -1) {
                     iColorIndexes[i] = Categories.getRandomColorIndex();
                     iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                  }
               }
               
               // Do the reverse, look up the color for the index
               if (iColorIndexes[i] != -1 && iColors[i] == -1) {
                  // Only indexes 0 to 24 are looked up directly. Any higher index is replaced with
                  // a random standard one.
                  if (iColorIndexes[i] < 25) {
                     iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                  }
                  else {
                     // Not a standard color, just generate a random standard color. 
                     iColorIndexes[i] = Categories.getRandomColorIndex();
                     iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                  }
               }
            }
            
            // Go through the category list and add what we need
            ClSqlDatabase.CategoryInfo cInfo = null;
            boolean bCategoryChanged;
            boolean bCategoryFound;
            // A NumberFormatException from a non-numeric index above stops the whole call in the
            // catch below, so no category in the list is written.
            for (int i = 0; i < iCategoryCount; i++) {
               cInfo = m_cCategories.get(sCategories[i].toUpperCase());
               bCategoryChanged = false;
               bCategoryFound = true;
               if (cInfo == null) {
                  cInfo = new ClSqlDatabase.CategoryInfo();
                  // In per-conduit mode a new category starts with every flag off, so the switch
                  // below turns on only the flag of the conduit being synced.
                  if (useOneCategoryForAllConduits() == false) {
                     // If this is a seperate categories per conduit system, 
                     // such as Palm, then only set the flag for the 
                     // appropriate conduit data
                     cInfo.m_bIsContact = false;
                     cInfo.m_bIsCalendar = false;
                     cInfo.m_bIsTask = false;
                     cInfo.m_bIsMemo = false;
                     cInfo.m_bIsExpense = false;
                     cInfo.m_bIsHistory = false;
                  }
                  bCategoryFound = false;
               }
               
               // Set the category flags for the category depending on the conduit 
               // that is being synced
               switch (iConduit) {
               case 3:
                  if (cInfo.m_bIsTask == false) {
                     cInfo.m_bIsTask = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 1:
                  if (cInfo.m_bIsContact == false) {
                     cInfo.m_bIsContact = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 2:
                  if (cInfo.m_bIsCalendar == false) {
                     cInfo.m_bIsCalendar = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 4:
                  if (cInfo.m_bIsMemo == false) {
                     cInfo.m_bIsMemo = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 6:
                  if (cInfo.m_bIsExpense == false) {
                     cInfo.m_bIsExpense = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 7:
                  if (cInfo.m_bIsHistory == false) {
                     cInfo.m_bIsHistory = true;
                     bCategoryChanged = true;
                  }
                  break;
               }
               
               // Make the category available for all conduits if not separate
               // categories per conduit
               if (useOneCategoryForAllConduits() == true) {
                  cInfo.m_bIsContact = true;
                  cInfo.m_bIsCalendar = true;
                  cInfo.m_bIsTask = true;
                  cInfo.m_bIsMemo = true;
                  cInfo.m_bIsExpense = true;
                  cInfo.m_bIsHistory = true;
               }
               
               // Update if color or index changed, and if the color is non-zero
               if (bCategoryFound == true) {
                  if ((cInfo.m_iColor != iColors[i] && cInfo.m_iColorIndex != iColorIndexes[i] && iColors[i] != 0) || 
                       bCategoryChanged == true)
                  {
                     Log.d("CloudSync", "Updating category: " + sCategories[i] + " (NewColor: " + iColors[i] + ", NewIndex:" + iColorIndexes[i] + "), (OldColor: " + cInfo.m_iColor + ", OldIndex: " + cInfo.m_iColorIndex + ")");
                     cInfo.m_iColor = iColors[i];
                     cInfo.m_iColorIndex = iColorIndexes[i];
                     App.DB.updateCategory(cInfo.m_lID, cInfo);
                  }
               }
               else {
                  Log.d("CloudSync", "Adding category: " + sCategories[i] + " (NewColor: " + iColors[i] + ", NewIndex:" + iColorIndexes[i] + ")");
                  cInfo.m_sName = sCategories[i];
                  cInfo.m_iColor = iColors[i];
                  cInfo.m_iColorIndex = iColorIndexes[i];
                  // The row id returned by addCategory is kept, so later updates to this entry use
                  // it.
                  cInfo.m_lID = App.DB.addCategory(cInfo);
                  // Cached under the upper-case name, so the same name appearing again later in
                  // the list, in any case, is treated as found instead of being added twice.
                  m_cCategories.put(cInfo.m_sName.toUpperCase(), cInfo);
               }
            }
         }
      }
      catch (Exception e) {
         Log.e("CloudSync", "addOrUpdateCategories()", e);
         Log.d("CloudSync", "sCategory: \"" + sCategory + "\"");
         Log.d("CloudSync", "sColorIndexList: \"" + sColorIndexList + "\"");
      }      
   }
   
   /** Build the color list for the categories. This also assumes that
    * sCategory has been found in m_cCategories before calling this function. If the category is not
    * in m_cCategories then "-1:0" will be used by default.
    * @param sCategory - Categories, delimited by ';'
    * @return The wireless color list, separated by tabs ('\t') 
    */
   private String getCategoryColorList(String sCategory) {
      // Empty names are skipped. A name not in the cache gives "-1:0". For example, "Work;Home"
      // with only Work known at index 3 gives "3:" plus Work's color, a tab, then "-1:0".
      String sColorList = "";
      
      if (sCategory != null) {
         String[] sCategories = sCategory.split(";");
         int iCategoryCount = sCategories.length;
         for (int i = 0; i < iCategoryCount; i++) {
            if (sCategories[i] != null && sCategories[i].length() > 0) {
               String sColor = "0";
               String sColorIndex = "-1";
               
               ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[i].toUpperCase());
               if (cInfo != null) {
                  sColor = Categories.AndroidToColor(cInfo.m_iColor);
                  sColorIndex = "" + cInfo.m_iColorIndex;
               }
               
               if (sColorList.length() > 0)
                  sColorList += "\t";
               
               sColorList += sColorIndex + ":" + sColor;
            }
         }
      }
      
      return sColorList;
   }

   /** Save the non-empty user labels to the user field table */
   private void updateUserLabels() {
      Log.d("CloudSync", "updating user labels");
      // All label updates happen in one transaction.
      App.DB.beginTransaction("updateUserLabels()");
      for (int i = 0; i < m_sUserLabels.length; i++) {
         if (m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", m_sUserLabels[i]);
            // userindex is 1-based: slot 0 updates userindex 1 and slot 8 updates userindex 9.
            String[] sWhereArgs = { Integer.toString(i+1) }; 
            App.DB.update(Userfields.CONTENT_URI, cv, "userindex=?", sWhereArgs);
         }
      }
      App.DB.endTransaction();
   }
   
   private void getUserLabels() {
      Userfields.ClxUserField[] user = App.DB.getUserfieldsArray();
      int iUserCount = user.length;
      // At most 9 labels are kept. Extra user fields are ignored.
      if (m_sUserLabels.length < iUserCount)
         iUserCount = m_sUserLabels.length;
      for (int i=0; i<iUserCount; i++) {
         m_sUserLabels[i] = user[i].m_sName;
      }
   }

   /** Return true if one category is used for contacts, calendar, todo and memopad */
   private boolean useOneCategoryForAllConduits() { 
      // Cached value: 0 means not yet looked up, 1 means shared and -1 means per conduit. While
      // App.DB is null nothing is cached and true is returned.
      if (m_iUseOneCategoryForAllConduits == 0 && App.DB != null) {
         String sWirelessDisplayNamePC = App.DB.getPrefStr("wirelessDisplayNamePC", null);
         if (sWirelessDisplayNamePC != null && sWirelessDisplayNamePC.toLowerCase().indexOf("palm") >= 0) {
            // Palm Desktop uses separate category lists
            m_iUseOneCategoryForAllConduits = -1;
         }
         else {
            // Assume one category for contacts, calendar, todo, and memopad
            m_iUseOneCategoryForAllConduits = 1;
         }
      }
      
      return m_iUseOneCategoryForAllConduits != -1;
   }

   /** Convert a date string to our numeric format, assuming the string is in UTC
    * @param sDate String date in yyyy-MM-dd HH:mm:ss or yyyy-MM-dd format
    * @return Date in milliseconds
    */
   private static final long StringToDate(String sDate) {
      return StringToDate(sDate, false);
   }
   
   /** Convert a date string to our numeric format
    * @param sDate String date in yyyy-MM-dd HH:mm:ss or yyyy-MM-dd format
    * @param bUseLocalTime If true the string will be read as local time. If false then
    * the string will be assumed to be in UTC.
    * @return Date in milliseconds, or 0 if the string is empty or cannot be parsed
    */
   private static final long StringToDate(String sDate, boolean bUseLocalTime) {
      long lDate = 0;
      SimpleDateFormat sdf = null;
      
      // Select format based on sting length
      if (sDate.length() > 18)
         sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      else
         sdf = new SimpleDateFormat("yyyy-MM-dd");
      
      // Change the timezone depending on if we are using local time. The date
      // format already uses local time, so only update the timezone if we are using UTC
      if (bUseLocalTime == false)
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

      // Parse the date
      try {
         // Any string containing "0000" returns 0 without being parsed. A "T" separator is turned
         // into a space, so "2020-01-02T03:04:05" parses like "2020-01-02 03:04:05".
         if (sDate.length() > 0 && sDate.contains("0000") == false) {
            sDate = sDate.replace("T", " ");
            Date date = sdf.parse(sDate);
            lDate = date.getTime();
         }
      }
      catch (Exception e) {
         Log.e("CloudSync", "StringToDate(" + sDate + ")", e);
      }

      return lDate;
   }

   /** Convert a date to a string in UTC
    * @param lDate Date in milliseconds
    * @return Formatted date, or an empty string for 0
    */
   private static final String DateToString(long lDate) {
      return DateToString(lDate, false);
   }
   
   /** Convert a date to a string
    * @param lDate Date in milliseconds
    * @param bUseLocalTime If true the resulting date will set to local time. If false then
    * the string will be in UTC
    * @return Formatted date, an empty string for 0, or null if formatting failed
    */
   private static final String DateToString(long lDate, boolean bUseLocalTime) {
      // 0 gives an empty string, matching StringToDate, which returns 0 for an empty string.
      if (lDate == 0)
         return "";

      Date dateConvert = new Date(lDate);
      String sDate = null;
      
      try {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         Date date = new Date(lDate);

         // Change the timezone depending on if we are using local time. The date
         // format already uses local time, so only update the timezone if we are using UTC
         if (bUseLocalTime == false)
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         sDate = sdf.format(date);
      }
      catch (Exception e) {
         Log.e("CloudSync", "DateToString() ", e);
      }

      return sDate;
   }

   /** Take a semicolon delimited list of ids and add them to the changed linked contact Ids */
   protected void addChangedLinkedContactIds(String sIds)
   {
      // Every id must be numeric. parseLong throws on anything else, and since nothing here
      // catches it, ids after the bad one are not added.
      String[] sArray = CL_Tables.listToArray(sIds, ";");
      if (sArray != null)
      {
         int i;

         for (i = 0; i < sArray.length; i++)
         {
            m_hashChangedLinkedContactIds.put(Long.parseLong(sArray[i]), true);
         }
      }
   }
    
    /**
     * Rewrites hasHistory for every contact queued in m_hashChangedLinkedContactIds, all inside
     * one transaction.
     */
    protected void updateChangedLinkedContactIds()
    {
        Log.d("CloudSync", "updateChangedLinkedContactIds() START");
        
        try
        {
            // here we update all the linked contacts to have the hasHistory set if we deleted/added
            // history to that linked contact.
            int iCount = 0;
            // One ContentValues is reused, and each pass overwrites its single hasHistory key
            // before the update.
            ContentValues values = new ContentValues();

            App.DB.beginTransaction("updateChangedLinkedContactIds()");
            
            for (Map.Entry<Long, Boolean> entry : m_hashChangedLinkedContactIds.entrySet())
            {
                values.put("hasHistory", Record.hasHistory(m_cContext, entry.getKey().longValue()));
                App.DB.updateContact(entry.getKey().longValue(), values);
                iCount++;
            }
            
            App.DB.endTransaction();
            
            // The set is cleared only after the loop and endTransaction complete. If an exception
            // is thrown, the IDs stay queued for the next call.
            m_hashChangedLinkedContactIds.clear();
            Log.d("CloudSync", "updateChangedLinkedContactIds() END (" + iCount + " contacts)");
        }  
        catch(Exception e)
        {
            Log.e("CloudSync", "updateChangedLinkedContactIds()", e);
        }
    }
    
    /**
     * Get all the attachments info from the server.
     * 
     * @return the list of attachments, null on error
     */
    private ArrayList<CloudAttachmentData> getAttachments()
    {
        ArrayList<CloudAttachmentData> arrayAttachmentData = null;
        String      sURL        = m_sURL + "getdata.php";
        JSONObject  job         = new JSONObject();
        
        try
        {
            Log.d("CloudSync", "getAttachments()");
            // The list is created before the request, so a null response or a failure midway
            // returns an empty or partial list, never null. getCloudAttachmentsIfNeeded then
            // caches that result and does not fetch again.
            arrayAttachmentData = new ArrayList<CloudAttachmentData>();
    
            job.put("Session", m_sSession);
            job.put("Table",   "Attachments");
                  
            JSONObject jsonResponse = getInetJson(sURL, job);
            if (jsonResponse != null)
            {
                JSONArray jsonRecords = jsonResponse.getJSONArray("Attachments");
                int iRecordCount = jsonRecords.length();
                for (int i = 0; i < iRecordCount; i++)
                {
                    JSONObject jsonRecord = (JSONObject) jsonRecords.get(i);
                    if (jsonRecord != null)
                    {
                        CloudAttachmentData data = new CloudAttachmentData();
                        data.AttachmentID   = jsonGetString(jsonRecord, "FileId");
                        data.AttachmentName = jsonGetString(jsonRecord, "Filename");
                        data.RecordID       = jsonGetString(jsonRecord, "RecordId");
                        data.RecordType     = stringToRecordType(jsonGetString(jsonRecord, "RecordType"));
                        data.ModifiedTime   = jsonGetDate(jsonRecord, "Modified");
                        data.Size           = jsonGetInt(jsonRecord, "Size", 0);
                        data.CRC            = jsonGetInt(jsonRecord, "CRC", 0);
                        arrayAttachmentData.add(data);
                    }
                } // for (int i = 0; i < iRecordCount; i++)
            } // if (jsonResponse != null)
        } // try
        catch(Exception e)
        {
            Log.e("CloudSync", "getAttachments()", e);
        }
        
        return arrayAttachmentData;
    }
    
    /**
     * Gets the attachment file from the cloud and saves it to the filesystem.<br>
     * Simply calls get_attachment.php.
     * 
     * @param sAttachmentID     the WirelessID of the attachment
     * @param sAttachFileName   full filename to save the attachment to
     * @param iSize             size of file to download (checked against downloaded size)
     * @return                  true if successful
     */
    private boolean getAttachment(String sAttachmentID, String sAttachFileName, long iSize)
    {
        String sURL = m_sURL + "get_attachment.php";
        JSONObject  job = new JSONObject();
        boolean     bSuccess = false;
        
        try
        {
            job.put("Session", m_sSession);
            job.put("FileId", sAttachmentID);
                  
            // No size or CRC is sent with the request; the only check on the download is the byte
            // count below.
            byte[] binary = getInetData(sURL, job.toString().getBytes());
            if (binary != null)
            {
                // The file is written only when the downloaded length equals the cloud Size. For
                // example, Size 2048 with 2048 bytes received is written, but 2047 bytes leave any
                // existing local file untouched.
                if (iSize == binary.length)
                {
                    Utility.binaryToFile(sAttachFileName, binary);
                    bSuccess = true;
                }
                else
                {
                    Log.d("CloudSync", "getAttachment() WARNING!! Size does not match");
                    // A body of the wrong length is logged as UTF-8 text so it can be read in the
                    // log.
                    String sValue = new String(binary, "UTF8");
                    Log.d("CloudSync", sValue);
                }
            }
            
        }
        catch(Exception e)
        {
            Log.e("CloudSync", "getAttachment()", e);
        }
        
        return bSuccess;
    } // getAttachment()
    
    /**
     * Get the attachments for a given record.
     * 
     * @param iType     the type of the record the attachments are for
     * @param sRecordID the record's djo id
     * @return          null if no attachments were retrieved yet or on invalid arguments
     */
    private ArrayList<CloudAttachmentData> getAttachments(int iType, String sRecordID)
    {
        ArrayList<CloudAttachmentData> arrayAttachments = null;
        
        // An empty cached list also returns null here, the same as a list not yet fetched. Both
        // callers replace null with an empty list.
        if (m_arrayAttachments != null && m_arrayAttachments.size() != 0)
        {
            if (iType == 0)
                Log.d("CloudSync", "getAttachments() failed, invalid recordtype");
            else if (sRecordID == null || sRecordID.length() == 0)
                Log.d("CloudSync", "getAttachments() failed, invalid cloudid");
            else
            {
                arrayAttachments = new ArrayList<CloudAttachmentData>();
                
                for (CloudAttachmentData attachment : m_arrayAttachments)
                {
                    if (attachment.RecordType == iType && attachment.RecordID != null)
                    {
                        // Record IDs are matched case-insensitively. iType must use the
                        // stringToRecordType numbering (1, 2, 3, 4, 7, 8), since that is what
                        // RecordType holds.
                        if (attachment.RecordID.equalsIgnoreCase(sRecordID))
                            arrayAttachments.add(attachment);
                    }
                }
            }
        } // if (m_arrayAttachments != null && m_arrayAttachments.size() != 0)
        else
            Log.d("CloudSync", "getAttachments() failed, attachments not yet retrieved");
        
        return arrayAttachments;
    }
    
    /**
     * Translate a DJO string to the correct record type.
     * @param sType DJO string (e.g. 'A')
     * @return      the correct record type (e.g. 'A' = 1), 0 if unknown
     */
    private int stringToRecordType(String sType)
    {
        // 0 means unknown, and every caller that checks record type rejects it. Codes 5 and 6 are
        // never produced.
        int iType = 0;
        
        if (sType != null)
        {
            if (sType.equalsIgnoreCase("A"))
                iType = 1;
            else if (sType.equalsIgnoreCase("D"))
                iType = 2;
            else if (sType.equalsIgnoreCase("T"))
                iType = 3;
            else if (sType.equalsIgnoreCase("M"))
                iType = 4;
            else if (sType.equalsIgnoreCase("H"))
                iType = 7;
            else if (sType.equalsIgnoreCase("Y"))
                iType = 8;
        }
        
        return iType;
    }
    
    /**
     * Downloads the attachments from the cloud for the given record.
     * <pre>
     *  Initially tries to get the list of record, if not already retrieved.
     *  Then gets attachments for the given record.
     *  If the attachment's wirelessID is not already in the datatabase, the
     *  applicable info is added to the datatabase.
     * </pre>
     * @param lRecordID the DJO Auto ID of the record to get the attachments from
     * @param sCloudID  the DJO Cloud ID of the record
     * @param iRecordType type
     * @return true if successful
     */
    private boolean updateDJOAttachments(long lRecordID, String sCloudID, int iRecordType)
    {
        boolean bHasAttachments = false;
        
        if (lRecordID == 0)
            Log.d("CloudSync", "updateDJOAttachments() failed, invalid autoid");
        else if (sCloudID == null || sCloudID.length() == 0)
            Log.d("CloudSync", "updateDJOAttachments() failed, invalid cloudid");
        else if (iRecordType == 0)
            Log.d("CloudSync", "updateDJOAttachments() failed, invalid recordtype");
        else
        {
            // get the list of attachments from the cloud if we have not already loaded it
            getCloudAttachmentsIfNeeded();
                        
            // Get the attachments for the given record.  This will create an empty array
            // if there are no attachments
            ArrayList<CloudAttachmentData> arrayCloudAttachments    = getAttachments(iRecordType, sCloudID);
            ArrayList<Attachment.AttachmentInfo>  arrayAppAttachments     = App.DB.getAttachmentInfos(iRecordType, lRecordID);
            Attachment.AttachmentInfo                    attachmentInfo      = null;
            HashMap<String, Attachment.AttachmentInfo>   hashAttachmentInfo      = new HashMap<String, Attachment.AttachmentInfo>();

            if (arrayCloudAttachments == null)
                arrayCloudAttachments = new ArrayList<CloudAttachmentData>();

            if (arrayAppAttachments == null)
                arrayAppAttachments = new ArrayList<Attachment.AttachmentInfo>();

            // Local attachments without a wireless ID all share the null key, so at most one of
            // them stays in the hash. The delete loop below skips it either way.
            for (Attachment.AttachmentInfo info : arrayAppAttachments)
                hashAttachmentInfo.put(info.WirelessID, info);
            
            // check for new attachments and updated attachments
            for (CloudAttachmentData cloud : arrayCloudAttachments)
            {
                // This is set for any cloud attachment of the record, even one whose download
                // later fails, and it is the value passed to updateHasAttachment.
                bHasAttachments = true;
                if (hashAttachmentInfo.containsKey(cloud.AttachmentID))
                {
                    // Changes are detected by Size and CRC only; modified time is not compared.
                    attachmentInfo = hashAttachmentInfo.get(cloud.AttachmentID);
                    
                    // if the attachment has changed, update the local DB and local file
                    if (cloud.Size != attachmentInfo.Size || cloud.CRC != attachmentInfo.CRC)
                        updateDJOAttachment(attachmentInfo.ID, cloud, attachmentInfo.File);
                    
                    // Remove the app attachment info from the hash.  Any items left in the 
                    // hash should be deleted.
                    hashAttachmentInfo.remove(cloud.AttachmentID);
                }
                else
                    updateDJOAttachment(0, cloud, null);
            }

            // any remaining items in the hash of the attachments should be deleted
            for (Map.Entry<String, Attachment.AttachmentInfo> entry : hashAttachmentInfo.entrySet())
            {
                attachmentInfo = entry.getValue();
                // Only rows that came from the cloud (non-empty WirelessID) are removed. Local
                // attachments not yet uploaded are kept.
                if (attachmentInfo.WirelessID != null && attachmentInfo.WirelessID.length() > 0) 
                    deleteDJOAttachment(attachmentInfo.ID);
            }
            
            // update the record's hasAttachment field
            App.DB.updateHasAttachment(iRecordType, lRecordID, bHasAttachments);  
            
            // check all attachments and update their masterID if they were just added
            App.DB.updateAttachmentsMasterID(); 
            
            // always return success
            bHasAttachments = true;           
        } // if (lRecordID == 0) else if .... else
        
        // This returns false only for invalid arguments. A valid call returns true whether or not
        // attachments exist or downloads succeed.
        return bHasAttachments;
    } // updateDJOAttachments()
    
    /**
     * Deletes all local attachments of the given type for the given record.
     * 
     * @param iTypeCL   the app table type
     * @param lRecordID the DJO Auto ID of the record to delete the attachments from
     */
    protected void deleteDJOAttachments(int iTypeCL, long lRecordID)
    {
        App.DB.deleteAttachments(iTypeCL, lRecordID);
    }
    
    /**
     * Downloads one cloud attachment, then inserts a local row when iAttachmentID is 0 or updates
     * that row otherwise. sAttachmentFileName is the stored relative name and is reused only when
     * updating. If the record is not found locally or the download fails, nothing is written to
     * the DB and false is returned.
     */
    private boolean updateDJOAttachment(long iAttachmentID, CloudAttachmentData attachmentCloud, String sAttachmentFileName)
    {
        boolean    bSuccess = false;
        String     sAttachFileName = null;        // full filename (path + filename)
        ContentValues values = new ContentValues();
        
        if (attachmentCloud == null)
            Log.d("CloudSync", "updateDJOAttachment() failed, invalid attachment info");
        else
        {
            Log.d("CloudSync", "updateDJOAttachment(" + attachmentCloud.AttachmentID + ", " + attachmentCloud.AttachmentName + ", " + sAttachmentFileName + ")");
            if (App.DB == null)
                Log.d("CloudSync", "updateDJOAttachment() failed, no DB access");
            else
            {
                // The cloud RecordType uses the stringToRecordType numbering and is converted
                // before the local lookup. An attachment whose record is not found (ID 0 or less)
                // is skipped.
                long lRecordID = getAutoIdFromPPPId(CL_Tables.djoTypeToCLType(attachmentCloud.RecordType), attachmentCloud.RecordID);
                long lMasterID = App.DB.getAttachmentIDByWirelessID(attachmentCloud.AttachmentID);
                
                // make sure we have a valid master ID for the record; if not ignore this
                // attachment, it will not be able to respond to the details screen.
                if (lRecordID > 0)
                { 
                    // reuse the existing local file name, or create a new unique one
                    if(iAttachmentID != 0 && sAttachmentFileName != null && sAttachmentFileName.length() != 0)
                        sAttachFileName = App.getStorageLocationAttachments(m_cContext) + sAttachmentFileName;
                    else
                        sAttachFileName = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(m_cContext) + getLocalAttachmentName(attachmentCloud.AttachmentName));

                    // download the attachment file and save to client device
                    if (getAttachment(attachmentCloud.AttachmentID, sAttachFileName, attachmentCloud.Size))
                    {
                        values.put("wirelessID",    attachmentCloud.AttachmentID);
                        values.put("name",          attachmentCloud.AttachmentName);
                        values.put("crc",           attachmentCloud.CRC);
                        values.put("size",          attachmentCloud.Size);
                        // modifiedHH is the local file's write time after the download, not the
                        // cloud Modified time.
                        values.put("modifiedHH",    new File(sAttachFileName).lastModified());
                        values.put("recordType",    attachmentCloud.RecordType);
                        values.put("recordID",      lRecordID);
                        values.put("masterID",      lMasterID);
                        // The DB keeps the path relative to the attachments folder;
                        // updateCloudAttachment prefixes the folder again when reading the file.
                        values.put("file",          Attachment.getRelativePathFromFile(sAttachFileName));
                        if (iAttachmentID == 0)
                            App.DB.insertAttachment(values);
                        else
                            App.DB.updateAttachment(iAttachmentID, values);
                        bSuccess = true;
                    }
                    else
                        Log.d("CloudSync", "updateDJOAttachment() failed, getAttachment() failed to download attachment");
                }
                else
                    Log.d("CloudSync", "updateDJOAttachment() Unable to find record id, ignoring attachment");
            } // if (App.DB == null) else
        } // if (attachmentCloud == null) else
        
        return bSuccess;
    }
    
    /**
     * Get the plain file name part of an attachment name, without any folders.
     *
     * @param sName attachment name
     * @return      the file name to use within the attachments folder
     */
    private static String getLocalAttachmentName(String sName)
    {
        if (sName == null)
            return sName;
        // Only the last path element of the cloud name is kept, so the file lands directly in the
        // attachments folder. For example, "docs/a/report.pdf" gives "report.pdf", and "." or ".."
        // becomes "_". A null name passes through unchanged.
        String sFile = new File(sName).getName();
        if (sFile.equals(".") || sFile.equals(".."))
            sFile = "_";
        return sFile;
    }
    
    private void deleteDJOAttachment(long iAttachmentID)
    {
        Log.d("CloudSync", "deleteDJOAttachment(" + iAttachmentID + ")");
        if (App.DB != null)
            App.DB.deleteAttachmentByMasterID(iAttachmentID);
    }
    
    /**
     * Update the attachments listed in the given JSON array and the attachments
     * actual data.
     * 
     * @param sTableNameCloud name of the cloud table the JSON came from
     * @param jsonCloudRecords JSON array of records to update the attachment cloud DB for
     * @return true if no errors
     */
    private boolean updateCloudAttachments(String sTableNameCloud, JSONArray jsonCloudRecords)
    {
        boolean   bSuccess        = false;
        boolean   bAllSuccess     = true;
        JSONObject jsonRecord     = null;
        String     sCloudID        = null;
        long     lAutoID         = 0;
        int       iAttachmentCount = 0;
        
        if (jsonCloudRecords == null)
        {
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid json record array");
            return false;
        }

        // The table name maps to its letter code (for example, "Contacts" to 65), which is then
        // converted to the numbering used by attachment lookups. An unknown name gives 0, which
        // the per-record overload rejects.
        int       iTypeCloud      = getTableType(sTableNameCloud);
        int       iTypeDJO        = CL_Tables.clTypeToDJOType(iTypeCloud); 
        
        try
        {
            iAttachmentCount = jsonCloudRecords.length();
            for (int i = 0; i < iAttachmentCount; i++)
            {
                jsonRecord      = jsonCloudRecords.getJSONObject(i);
                sCloudID        = jsonGetString(jsonRecord, "Id");
                lAutoID         = getAutoIdFromPPPId(iTypeCloud, sCloudID);

                // A failure for one record marks the whole batch failed, but the loop goes on; an
                // exception stops it. An empty array returns true.
                if (updateCloudAttachments(iTypeDJO, lAutoID, sCloudID) == false)
                    bAllSuccess = false;
            }
            
            // check if there was ANY errors, if so return failure
            if (bAllSuccess == true)
                bSuccess = true;            
        } // try
        catch (Exception e)
        {
            Log.e("CloudSync", "updateCloudAttachments()", e);
        } // catch
            
        return bSuccess;
    } // updateCloudAttachments()
    
    /**
     * Updates the attachments on the cloud for the given record (lRecordID)
     * and the attachment's data). 
     * 
     * @param iType type
     * @param lRecordID the ID of the DJO record to update attachments for
     * @param sCloudID  the cloud ID of the record (for error info)
     * @return  false on invalid arguments or on error
     */
    private boolean updateCloudAttachments(int iType, long lRecordID, String sCloudID)
    {
        ArrayList<CloudAttachmentData>          arrayCloudAttachments   = null;
        HashMap   <String, CloudAttachmentData> hashCloudAttachments    = null;
        CloudAttachmentData                     attachmentCloudData     = null;
        boolean    bSuccess     = false;
         
        if (App.DB == null)
            Log.d("CloudSync", "updateCloudAttachments() failed, no DB access");
        else if (iType == 0)
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid record type");
        else if (lRecordID == 0)
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid DJO ID " + ((sCloudID != null && sCloudID.length() > 0) ? "(CloudID=" + sCloudID : ""));
        else if (sCloudID == null || sCloudID.length() == 0)
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid Cloud ID (DJOID=" + lRecordID + ")");
        else
        {
            // Starts true and is cleared by any failed upload or delete. Every item is still
            // tried.
            bSuccess = true;

            // Get the list of attachments from the cloud, if needed
            getCloudAttachmentsIfNeeded();
            
            ArrayList<Attachment.AttachmentInfo>              arrayLocalAttachments           = null;
            
            // Get the attachments for the given record or create
            // an empty list if there are none
            arrayCloudAttachments   = getAttachments(iType, sCloudID);
            if (arrayCloudAttachments == null)
                arrayCloudAttachments = new ArrayList<CloudAttachmentData>();
                
            // Get the local attachments for the given record.  Create an empty
            // list if there are none
            arrayLocalAttachments = App.DB.getAttachmentInfos(iType, lRecordID);
            if (arrayLocalAttachments == null)
                arrayLocalAttachments = new ArrayList<Attachment.AttachmentInfo>();
            
            // build a hash table of the cloud attachments
            hashCloudAttachments = new HashMap<String, CloudAttachmentData>();
            for (CloudAttachmentData attachmentData : arrayCloudAttachments)
                hashCloudAttachments.put(attachmentData.AttachmentID, attachmentData);
            
            // check for new attachments and updated attachments
            for (Attachment.AttachmentInfo info : arrayLocalAttachments)
            {
                // A local attachment with no wireless ID, or one the cloud no longer lists, is
                // uploaded. updateCloudAttachment assigns a new ID when it is missing.
                if (info.WirelessID != null && hashCloudAttachments.containsKey(info.WirelessID))
                {
                    attachmentCloudData = hashCloudAttachments.get(info.WirelessID);
                    
                    // if the attachment has changed, update the cloud
                    if (info.Size != attachmentCloudData.Size || info.CRC != attachmentCloudData.CRC)
                    {
                        // Changes are detected by Size and CRC only, the same rule used on
                        // download.
                        if (updateCloudAttachment(info) == false)
                            bSuccess = false;
                    }
                    
                    // Remove the attachment data from the hash.  Any items left 
                    // in the hash should be deleted.
                    hashCloudAttachments.remove(info.WirelessID);
                } // if (info.WirelessID != null && hashCloudAttachments.containsKey(info.WirelessID))
                else
                {
                    if (updateCloudAttachment(info) == false)
                        bSuccess = false;
                }
            } // for (Attachment.AttachmentInfo info : arrayLocalAttachments)
            
            // any remaining items in the hash of attachment data should be deleted
            for (Map.Entry<String, CloudAttachmentData> entry : hashCloudAttachments.entrySet())
            {
                attachmentCloudData = entry.getValue();
                // A cloud attachment with no local match is deleted from the cloud, so the local
                // list decides what stays in this direction.
                if (attachmentCloudData.AttachmentID != null && attachmentCloudData.AttachmentID.length() > 0)
                {
                    if (deleteCloudAttachment(attachmentCloudData) == false)
                        bSuccess = false;
                }
            } // for (Map.Entry<String, CloudAttachmentData> entry : hashCloudAttachments.entrySet())
        }
        
        return bSuccess;
    } // updateCloudAttachments() [iType, lRecordID, sCloudID]
    
    /**
     * Updates the given local attachment to the cloud server.
     * 
     * @param info attachment to upload to the cloud
     * @return      false on error
     */
    private boolean updateCloudAttachment(Attachment.AttachmentInfo info)
    {
        boolean bSuccess    = false;
        
        if (info == null)
            Log.d("CloudSync", "updateCloudAttachment() failed, invalid attachment");
        else
        {
            String sURL      = m_sURL + "update_attachment.php";
            int    iTypeCL   = CL_Tables.djoTypeToCLType(info.RecordType);
            JSONObject job   = new JSONObject();
            boolean bNew     = false;
            
            try
            {
                // If the attachment is new, get a new ID.
                if (info.WirelessID == null || info.WirelessID.length() == 0)
                {
                    // The new ID is set on info before the upload so it goes out as FileId. It is
                    // written to the DB only after the server answers Result 0, so a failed upload
                    // leaves the row without an ID and the next attempt creates a fresh UUID.
                    info.WirelessID = UUID.randomUUID().toString();
                    bNew = true;
                }
                
                Log.d("CloudSync", "updateCloudAttachment(" + info.ID + ", " + info.Name + ", " + info.WirelessID + ", Add=" + bNew + ")");
                
                // Load the file
                byte[] binaryData = Utility.getFileAsBytes(App.getStorageLocationAttachments(m_cContext) + info.File);
                if (binaryData != null)
                {
                    // Setup the json object with all the pertinent info
                    job.put("Session",   m_sSession);
                    job.put("FileId",    info.WirelessID);
                    job.put("Filename",  info.Name); 
                    // The local auto ID is turned back into the cloud record ID that the server
                    // knows the record by.
                    job.put("RecordId",  getPPPIdFromAutoId(iTypeCL, info.RecordID));
                    // If getTableName finds no match it returns null, and org.json's put with a
                    // null value removes the key, so Table is then left out of the request.
                    job.put("Table",     getTableName(iTypeCL));
                    job.put("CRC",       info.CRC);
                    job.put("Deleted",   0);
                  
                    // Setup the multipart request: json part, then the file part
                    String stringData = "-----------------------------7d81b516112482\r\n";
                    stringData += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
                    stringData += job.toString() + "\r\n";
                    stringData += "-----------------------------7d81b516112482\r\n";
                    stringData += "Content-Disposition: form-data; name=\"attachment\"; filename=\"file\"\r\n";
                    stringData += "Content-Type: application/octet-stream\r\n\r\n";

                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    // Non-ASCII file names in the JSON part are therefore counted in bytes here,
                    // not characters.
                    byte[] headerData = stringData.getBytes();
                    // Sized to hold the header, the file bytes and sEnd, which is 47 ASCII bytes:
                    // 2 for CRLF, the dash-prefixed boundary, and the 2 closing dashes. If the
                    // boundary string changes, this count must change with it, or the copy below
                    // overflows or leaves trailing zero bytes.
                    byte[] requestData = new byte[headerData.length + binaryData.length + 47];
                    
                    int iOffset = 0;

                    // first part describing the JSON data
                    System.arraycopy(headerData, 0, requestData, iOffset, headerData.length);
                    iOffset += headerData.length;
                    
                    System.arraycopy(binaryData, 0, requestData, iOffset, binaryData.length);
                    iOffset += binaryData.length;
                    
                    String sEnd = "\r\n-----------------------------7d81b516112482--";
                    // sEnd.length() works as a byte count only because the marker is plain ASCII,
                    // one byte per character.
                    System.arraycopy(sEnd.getBytes(), 0, requestData, iOffset, sEnd.length());
                    
                    // The header boundary has two fewer leading dashes than the lines in the body.
                    // Multipart bodies put "--" before each boundary and add "--" after the last
                    // one.
                    String sContentType = "multipart/form-data; boundary=---------------------------7d81b516112482";
                    byte[] binaryResponse = getInetData(sURL, requestData, sContentType);
                    if (binaryResponse != null)
                    {
                        // Get the JSON object from the server and make sure there were no errors
                        JSONObject jsonResponse = new JSONObject(new String(binaryResponse));
                        // A missing Result reads as -1 and counts as failure; only 0 is success.
                        int iResult = jsonGetInt(jsonResponse, "Result", -1);
                        if (iResult == 0)
                        {
                            if (bNew == true)
                            {
                                ContentValues values = new ContentValues();
                                values.put("wirelessID", info.WirelessID);
                                App.DB.updateAttachment(info.ID, values);
                            }
                            bSuccess = true;
                        }
                        else
                        {
                            Log.d("CloudSync", "updateCloudAttachment() failed, error response from server (" + jsonResponse.toString() + ")");
                            Log.d("CloudSync","Sent: " + job.toString());
                        }
                    }
                    else
                        Log.d("CloudSync", "updateCloudAttachment() failed, no response from server");
                }
                else
                    Log.d("CloudSync", "updateCloudAttachment() failed, unable to load attachment data");
            }
            catch(Exception e)
            {
                Log.e("CloudSync", "updateCloudAttachment()", e);
            }
        } // if (info == null) else
        
        return bSuccess;
    } // updateCloudAttachment()
    
    private boolean deleteCloudAttachment(CloudAttachmentData data)
    {
        boolean    bSuccess = false;
        String     sURL     = m_sURL + "update_attachment.php";
        int        iTypeCL  = CL_Tables.djoTypeToCLType(data.RecordType);
        String     sResponse = null;
        
        try
        {
            Log.d("CloudSync", "deleteCloudAttachment(" + getTableName(iTypeCL) + ", " + data.AttachmentID + ")");
            
            // Setup the json object with all the pertinent info
            JSONObject job = new JSONObject();
            job.put("Session",   m_sSession);
            job.put("FileId",    data.AttachmentID);
            job.put("Filename",  data.AttachmentName); 
            // RecordId is sent as the cloud record ID stored on the attachment. It is not mapped
            // back from a local auto ID as it is on upload.
            job.put("RecordId",  data.RecordID);
            job.put("Table",     getTableName(iTypeCL));
            job.put("CRC",       data.CRC);
            job.put("Deleted",   1);
          
            String stringData = "-----------------------------7d81b516112482\r\n";
            stringData += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
            stringData += job.toString() + "\r\n";
            stringData += "-----------------------------7d81b516112482\r\n";
            stringData += "Content-Disposition: form-data; name=\"attachment\"; filename=\"file\"\r\n";
            stringData += "Content-Type: application/octet-stream\r\n\r\n";

            byte[] headerData = stringData.getBytes();
            // This is the upload layout with an empty file part, so only the header and the
            // 47-byte closing marker are sent. The delete goes to the same endpoint as an upload,
            // marked by Deleted = 1.
            byte[] requestData = new byte[headerData.length + 0 + 47];
            
            int iOffset = 0;

            // first part describing the JSON data
            System.arraycopy(headerData, 0, requestData, iOffset, headerData.length);
            iOffset += headerData.length;
            
            String sEnd = "\r\n-----------------------------7d81b516112482--";
            System.arraycopy(sEnd.getBytes(), 0, requestData, iOffset, sEnd.length());
            
            String sContentType = "multipart/form-data; boundary=---------------------------7d81b516112482";
            byte[] binaryResponse = getInetData(sURL, requestData, sContentType);
            JSONObject jsonResponse = null;
            
            if (binaryResponse != null)
            {
                sResponse = new String(binaryResponse, "UTF8");
                jsonResponse = new JSONObject(sResponse);
            }
            
            if (jsonResponse != null)
            {
                // Get the JSON object from the server and make sure there were no errors
                int iResult = jsonGetInt(jsonResponse, "Result", -1);
                if (iResult == 0)
                    bSuccess = true;
                else
                    Log.d("CloudSync", "deleteCloudAttachment() failed, error response from server (" + jsonResponse.toString() + ")");
            }
            else
                Log.d("CloudSync", "deleteCloudAttachment() failed, no response from server");
        } // try
        catch(Exception e)
        {
            Log.e("CloudSync", "deleteCloudAttachment()", e);
            // sResponse is set before JSON parsing, so a body that is not valid JSON still appears
            // in this log.
            Log.d("CloudSync", "deleteCloudAttachment() response: " + sResponse);
        }
        
        return bSuccess;
    } // deleteCloudAttachment()
    
    /**
     * Get the cloud table name for the given record type.
     *  
     * @param iType record type code (see m_iTypes)
     * @return      null if an invalid iType was passed in
     */
    private String getTableName(int iType)
    {
        String sName = null;
        
        if (m_iTypes == null || m_sTables == null || m_iTypes.length != m_sTables.length)
            Log.d("CloudSync", "getTableName(" + (char) iType + ") failed");
        else
        {
            for (int iIndex = 0, iMax = m_iTypes.length; iIndex < iMax; iIndex++)
            {
                // A linear match on the letter code; null is returned when no entry matches.
                if (iType == m_iTypes[iIndex])
                {
                    sName = m_sTables[iIndex];
                    break;
                }
            }
        }
        
        return sName;
    }
    
    private int getTableType(String sTable)
    {
        int iType = 0;
        
        if (m_iTypes == null || m_sTables == null || m_iTypes.length != m_sTables.length)
            Log.d("CloudSync", "getTableName(" + sTable + ") failed");
        else
        {
            for (int iIndex = 0, iMax = m_iTypes.length; iIndex < iMax; iIndex++)
            {
                // The match ignores case, and sTable must not be null.
                if (sTable.equalsIgnoreCase(m_sTables[iIndex]))
                {
                    iType = m_iTypes[iIndex];
                    break;
                }
            }
        }
        
        return iType;
    }
    
    /**
     * The cloud list is fetched at most once per CloudSync instance. With attachment sync off the
     * cache stays null, getAttachments(int, String) returns null, and callers treat that as no
     * cloud attachments.
     */
    private void getCloudAttachmentsIfNeeded()
    {
        // only fetch the cloud attachment list once, and only when attachments are synced
        if (m_bSyncAttachments == true && m_arrayAttachments == null)
            m_arrayAttachments = getAttachments();
    }
    
    private Context getContext()
    {
        return m_cContext;
    }

    /**
     * Picks a name for this device: the first Gmail address among the accounts, else the first
     * account name containing '@', else Build.MODEL.
     */
    protected static String getFriendlyDeviceName(Context context)
    {
        ContactsSync.ClxAccount[] accounts = ContactsSync.getAccounts(context);
        String sDefaultAccountTemp = null;
        String strName = null;
        
        if (accounts != null)
        {
            // Go through the list of accounts and get the email address of the user
            for (ContactsSync.ClxAccount acct : accounts)
            {
                if (acct.sAccountName != null)
                {
                    if (acct.sAccountName.toLowerCase().indexOf("@gmail.com") >= 0 && sDefaultAccountTemp == null)
                        sDefaultAccountTemp = acct.sAccountName;
                    
                    if (acct.sAccountName.toLowerCase().indexOf("@") >= 0 && strName == null)
                        strName = acct.sAccountName;                    
                }
            } 
        }
        
        // If we found a gmail account use it
        if (sDefaultAccountTemp != null)
            strName = sDefaultAccountTemp;
        
        // If the device has no account with an email address, use the device model
        if (strName == null || strName.length() == 0)
            strName = Build.MODEL;

        return strName;
    }

	protected void onDeviceWipe()
	{
    Log.d("CloudSync", "onDeviceWipe()");

    Bundle bundle = null;
    
    if (App.DB != null)
    {
  	  ContactsSyncInterface contactsSync = ContactsSync.newInstance(getContext(), null);
  	  CalendarSync calendarSync = new CalendarSync(getContext(), null);

  		// The native records must be removed while the local rows still exist, because the rows
  		// supply the ids. The local purge must therefore come after this step.
  		try
  		{
        //delete any items in the native database that have sync IDs
  		  Log.d("CloudSync", "Removing contacts from native that are in sync with DJO");
  		  
        int i = 0;
        String aAccountType = AccountHelper.getAccountType(getContext());
        // Contacts already in this app's own account type are skipped here because the purge by
        // account below removes them. Only rows with a non-empty id are visited.
        Cursor cursor = App.DB.getContacts(new String[] {"_id", "id", "androidAccountType"}, "length(id)>0 AND androidAccountType!=?", new String[] {aAccountType});
        if(cursor != null)
        {
          i = 0;
          boolean bMore = cursor.moveToFirst();
          while (bMore)
          {
            // Column 1 is the "id" column from the projection, not "_id".
            contactsSync.deleteRecord(cursor.getLong(1));

            bMore = cursor.moveToNext();
            i++;
          }
          cursor.close();
        }
        Log.d("CloudSync", "Deleted " + i + " contacts");

        
        
        Log.d("CloudSync", "Removing events from native that are in sync with DJO");
        i = 0;
        cursor = App.DB.getEvents(new String[] {"_id", "id"}, "length(id)>0", null, null);
        if(cursor != null)
        {
          i = 0;
          boolean bMore = cursor.moveToFirst();
          while (bMore)
          {
            // Column 1 is "id", as with contacts.
            calendarSync.deleteRecord(cursor.getLong(1));

            bMore = cursor.moveToNext();
            i++;
          }
          cursor.close();
        }
        Log.d("CloudSync", "Deleted " + i + " events");

        
        
        //purge system data that is either in DJO or in the DJO account.  These will be re-synced
        Log.d("CloudSync", "Purging contacts from native that are in DJO account");
        contactsSync.purgeContactsByAccount(null, AccountHelper.getAccountType(getContext()), null);

        Log.d("CloudSync", "Purging calendar from native that are in DJO account");
        calendarSync.purgeEventsByAccount(null, AccountHelper.getAccountType(getContext()), null);

        //purge DJO items
        Log.d("CloudSync", "Purging contacts/calendar/task/memo/history from DJO database");
  		  App.DB.purge("contacts", null);
  		  App.DB.purge("calendar", null);
        App.DB.purge("tasks", null);
        App.DB.purge("memos", null);
        App.DB.purge("history", null);

        Log.d("CloudSync", "Purging unused categories");
  		  ArrayList<ClSqlDatabase.CategoryInfo> categories = App.DB.getUnusedCategories();
  		  if(categories != null)
  		  {
  		    for(ClSqlDatabase.CategoryInfo category : categories)
  		    {
            App.DB.deleteCategory(category.m_lID);
  		    }
  		  }
  		  
  		  //clear the internal event data and re-create it (as it has no more events in it at this point)
        App.DB.rebuildInternalEvents(getContext());
        
        //delete all backups, including the current backup
        for(File backup : ClSqlDatabase.getBackupList(getContext(), true, true))
        {
          Log.d("CloudSync", "Deleting backup: " + backup.getPath());
          backup.delete();
        }
        
  		  //clear any pref data we are using to track what has been synced
        App.setPrefLong("pushSync", 0L);
        App.setPrefLong("cloudAutoSyncTime", 0L);
  		  
  		  
  			//try to log back in
        bundle = new Bundle();
        bundle.putBoolean("DeviceWipeComplete", true);
  			
  			// Login only runs when every step above succeeded. Any exception skips the rest,
  			// including the pref reset if it is thrown earlier.
  			login(bundle);
  			
        Log.d("CloudSync", "onDeviceWipe() completed");
  		}
  		catch (Exception e)
  		{
        Log.e("CloudSync", "onDeviceWipe() failed", e);
  		}
    }
    else
    {
      Log.d("CloudSync", "onDeviceWipe() failed, invalid DB");
    }
	}
	
	public static void addDefaultPrefs(HashMap<String, Object> map)
	{
	  map.put("cloudLastSyncA",                            0);
	  map.put("cloudLastSyncD",                            0);
    map.put("cloudLastSyncT",                            0);
    map.put("cloudLastSyncM",                            0);
    map.put("cloudLastSyncH",                            0);
    map.put("cloudLastSyncY",                            0);
    
    map.put("cloudUsername",                             "");
    map.put("cloudPassword",                             "");
    map.put("cloudRereadHH",                             0);
    map.put("cloudRereadCloud",                          0);
    map.put("cloudAutoSyncTime",                         0);
    map.put("cloudSyncUrl",                              "https://sync.server.example");
    map.put("cloudSubscriptionStatus",                   0);
    map.put("cloudSubscriptionMessage",                  "");
    map.put("cloudSubscriptionURL",                      "");
    map.put("cloudSubscriptionPaid",                     "");
    map.put("cloudLastSyncAttempt",                      0);
	}
  
  /**
   * Returns 0 for null, blank, any length other than 10, or unparseable parts. For example,
   * "2020-03-15" becomes year 2020, month index 2, day 15.
   */
  public static long convertPaidDate(String sPaidDate)
  {
    long lPaidDate = 0;
    
    if(sPaidDate != null && sPaidDate.trim().length() != 0)
    {
      if(sPaidDate.length() == 10) //yyyy-MM-dd
      {
        Calendar cal = Calendar.getInstance();
        
        int nYear = 0;
        int nMonth = 0;
        int nDay = 0;
        try
        {
          nYear = Integer.parseInt(sPaidDate.substring(0, 4));
          nMonth = Integer.parseInt(sPaidDate.substring(5, 7));
          nDay = Integer.parseInt(sPaidDate.substring(8, 10));

          if(nMonth > 0) //calendar uses 0-11 for months
            nMonth--;
        }
        catch(Exception e) {}
        
        // A failed parse leaves the later fields at 0, so nDay stays 0 and the result is 0.
        if(nYear > 0 && nMonth >= 0 && nDay > 0)
        {
          cal.set(Calendar.YEAR, nYear);
          cal.set(Calendar.MONTH, nMonth);
          cal.set(Calendar.DAY_OF_MONTH, nDay);
          // The time is fixed at 12:00:00.000 local time, so the result does not carry the current
          // time of day from getInstance().
          cal.set(Calendar.HOUR_OF_DAY, 12);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);
          lPaidDate = cal.getTimeInMillis();
        }
      }
    }
    
    return lPaidDate;
  }
  
  /**
   * Returns the largest of the six per-type sync times and the last attempt, or 0 if all are 0.
   * For example, A=500, D=900 and attempt=1200 give 1200.
   */
  public static long getLastSyncTime(Context content)
  {
    long lLastSync = 0;
    
    long lLastSyncA  = App.DB.getPrefLong("cloudLastSyncA");
    long lLastSyncD  = App.DB.getPrefLong("cloudLastSyncD");
    long lLastSyncT  = App.DB.getPrefLong("cloudLastSyncT");
    long lLastSyncM  = App.DB.getPrefLong("cloudLastSyncM");
    long lLastSyncH  = App.DB.getPrefLong("cloudLastSyncH");
    long lLastSyncY  = App.DB.getPrefLong("cloudLastSyncY");
    long lLastAttempt= App.DB.getPrefLong("cloudLastSyncAttempt");
    if(lLastSync == 0 || lLastSyncA > lLastSync)
      lLastSync = lLastSyncA;
    if(lLastSync == 0 || lLastSyncD > lLastSync)
      lLastSync = lLastSyncD;
    if(lLastSync == 0 || lLastSyncT > lLastSync)
      lLastSync = lLastSyncT;
    if(lLastSync == 0 || lLastSyncM > lLastSync)
      lLastSync = lLastSyncM;
    if(lLastSync == 0 || lLastSyncH > lLastSync)
      lLastSync = lLastSyncH;
    if(lLastSync == 0 || lLastSyncY > lLastSync)
      lLastSync = lLastSyncY;
    if(lLastSync == 0 || lLastAttempt > lLastSync)
      lLastSync = lLastAttempt;
    
    return lLastSync;
  }
  
  // incremental reads (already synced, no mode given) use a smaller batch
  private int getBatchSizeForGetData(long lLastSync, int nMode)
  {
	  // A PC reread always uses 100. Otherwise, lLastSync=5000 with nMode=0 gives 10, and
	  // lLastSync=0 or nMode=1 gives 100.
	  return m_bRereadPC ? BATCH_SIZE : (lLastSync > 0 && nMode <= 0 ? BATCH_SIZE_SMALL : BATCH_SIZE);
  }
  
	private boolean isUserFieldDefault(String sValue, int nUserField)
	{
	  boolean bDefault = false;
	  // Null or empty values are never treated as default.
	  if(sValue != null && sValue.length() != 0)
	  {
	    String sUserField = Utility.getString(getContext().getString(R.string.user_field), Integer.toString(nUserField)); 
	    String sUserField2 = "Custom " + nUserField;
	    String sUserField3 = "User Field " + nUserField;

	    // The value matches if it equals the localized label or either fixed English form for the
	    // same field number.
	    bDefault = sValue != null && (sValue.equals(sUserField) || sValue.equals(sUserField2) || sValue.equals(sUserField3));
	  }
	  
	  return bDefault;
	}
	
	private boolean isAttachmentsSupportedByType(int nRecordType)
	{
	  // Any other record type returns false.
	  return
      nRecordType == 65 ||
      nRecordType == 68 ||
      nRecordType == 84 ||
      nRecordType == 77 ||
      nRecordType == 72;
	}

	/**
	 * Owners of a cloud account, read by getCloudOwnerInfoStatic(). LoginResult is the result of
	 * the login (0 on success, else one of the RESULT_ codes or the server's result).
	 */
	public static class CloudOwnerInfo
	{
		public int LoginResult = RESULT_UNKNOWN;
		public ArrayList<String> Owners = new ArrayList<String>();

		public int getOwnerCount()
		{
			return Owners.size();
		}

		public String getOwnerName(int iIndex)
		{
			return Owners.get(iIndex);
		}
	}

	/**
	 * Logs in with the given credentials and reads the owners of the account from the "Owners"
	 * array of the login reply. lFlags: no flags are defined, callers pass 0. Runs the request on
	 * the calling thread.
	 */
	public static CloudOwnerInfo getCloudOwnerInfoStatic(Context cContext, long lFlags, String sUser, String sPass) {
		CloudOwnerInfo cInfo = new CloudOwnerInfo();

		if ((sUser == null) || (sUser.trim().length() == 0) || (sPass == null) || (sPass.trim().length() == 0)) {
			cInfo.LoginResult = RESULT_BADLOGIN;
			return cInfo;
		}

		String sURL = App.DB.getPrefStr("cloudSyncUrl", "https://sync.syncservice.example");
		sURL += "/v1/login.php";

		JSONObject json = new JSONObject();
		try {
			json.put("Username", sUser.trim());
			json.put("Password", Utility.md5(sPass.trim()));
			json.put("DeviceId", App.DB.getPrefStr("uniqueDeviceID", "1234567890"));
			json.put("Build", Utility.getVersionCode(cContext));
			json.put("Platform", 3);
			json.put("Version", "Android " + Build.VERSION.RELEASE);

			json = getInetJson(sURL, json);
			if (json == null) {
				cInfo.LoginResult = RESULT_CONNECTIONERROR;
				return cInfo;
			}

			String sSession = jsonGetString(json, "Session");
			int iResult = jsonGetInt(json, "Result", -1);
			if ((iResult == RESULT_SUCCESS) && (sSession != null) && (sSession.length() > 0)) {
				cInfo.LoginResult = RESULT_SUCCESS;
				JSONArray arrayOwners = json.optJSONArray("Owners");
				if (arrayOwners != null) {
					for (int i = 0; i < arrayOwners.length(); i++) {
						String sOwner = arrayOwners.optString(i, "");
						if (sOwner.length() > 0) cInfo.Owners.add(sOwner);
					}
				}
			} else {
				sResultMessage = jsonGetString(json, "Message");
				sResultUrl     = jsonGetString(json, "Url");
				cInfo.LoginResult = (iResult > 0) ? iResult : RESULT_BADLOGIN;
			}
		} catch (Exception e) {
			Log.e("CloudSync", "getCloudOwnerInfoStatic()", e);
			cInfo.LoginResult = RESULT_UNKNOWN;
		}

		return cInfo;
	}

	/**
	 * Returns the message to show for a failed login result, as the sync result messages do.
	 */
	public static String getCloudSyncLoginErrorMessage(Context cContext, int iResult) {
		String sMessage;

		switch (iResult) {
		case RESULT_BADLOGIN:
			if ((sResultMessage != null) && (sResultMessage.length() > 0))
				sMessage = cContext.getString(R.string.dejacloud_error) + "\n" + sResultMessage;
			else
				sMessage = cContext.getString(R.string.sync_result_invalidcredentials_cloud);
			break;
		case RESULT_ACCOUNT_DISABLED:
			sMessage = cContext.getString(R.string.sync_result_account_disabled_cloud);
			String sSubscriptionMessage = App.getPrefStr("cloudSubscriptionMessage");
			if (!Utility.isNullOrWhiteSpace(sSubscriptionMessage))
				sMessage += "\n\n" + sSubscriptionMessage;
			break;
		case RESULT_DEVICE_DISABLED:
			sMessage = cContext.getString(R.string.sync_result_device_disabled_cloud);
			break;
		case RESULT_CANCELED:
			sMessage = cContext.getString(R.string.sync_result_canceled);
			break;
		default:
			if ((sResultMessage != null) && (sResultMessage.length() > 0))
				sMessage = cContext.getString(R.string.dejacloud_error) + "\n" + sResultMessage;
			else
				sMessage = cContext.getString(R.string.dejacloud_error) + " (" + iResult + ")";
			break;
		}

		return sMessage;
	}

	/**
	 * Time the current sync started, 0 if none has started.
	 */
	public long getSyncStart() {
		return m_lSyncStart;
	}
}
