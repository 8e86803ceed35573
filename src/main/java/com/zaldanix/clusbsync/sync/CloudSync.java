package com.zaldanix.clusbsync;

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
	private static Hashtable<String, Short> m_sMapD;
	private static Hashtable<String, Short> m_sMapT;
	private static Hashtable<String, Short> m_sMapM;
	private static Hashtable<String, Short> m_sMapH;
	private static Hashtable<String, Short> m_sMapY;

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
}
