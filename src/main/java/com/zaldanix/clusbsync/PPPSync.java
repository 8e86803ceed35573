package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketInfo;
import com.zaldanix.ppp.ClxPPPStatus;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxStringToken;

public class PPPSync {
	public static final String TAG = "PPPSync";

	// Field IDs for values that are not stored as plain database fields
	private static final int FIELDID_BASE = 100000;
	/**
	 * Each ID is FIELDID_BASE plus a running offset. New IDs must continue the sequence without
	 * reusing a value.
	 */
	private static final int FIELDID_ACTION = 100000;
	private static final int FIELDID_HASALARM = 100001;
	private static final int FIELDID_HASDUEDATE = 100002;
	private static final int FIELDID_MAXPRIORITY = 100003;
	private static final int FIELDID_CATEGORYCOLOR = 100004;
	private static final int FIELDID_COLORINDEX = 100005;
	private static final int FIELDID_LASTMODIFIED = 100006;
	private static final int FIELDID_LINKING_CONTACTS = 100007;
	private static final int FIELDID_LINKING_PHONES = 100008;
	private static final int FIELDID_LINKING_EMAILS = 100009;
	private static final int FIELDID_USERLABEL1 = 100010;
	private static final int FIELDID_USERLABEL2 = 100011;
	private static final int FIELDID_USERLABEL3 = 100012;
	private static final int FIELDID_USERLABEL4 = 100013;
	private static final int FIELDID_USERLABEL5 = 100014;
	private static final int FIELDID_USERLABEL6 = 100015;
	private static final int FIELDID_USERLABEL7 = 100016;
	private static final int FIELDID_USERLABEL8 = 100017;
	private static final int FIELDID_USERLABEL9 = 100018;
	private static final int FIELDID_HASPICTURE = 100019;
	private static final int FIELDID_USEPALMLABELS = 100020;
	private static final int FIELDID_PALMPHONE1 = 100021;
	private static final int FIELDID_PALMPHONE2 = 100022;
	private static final int FIELDID_PALMPHONE3 = 100023;
	private static final int FIELDID_PALMPHONE4 = 100024;
	private static final int FIELDID_PALMPHONE5 = 100025;
	private static final int FIELDID_PALMPHONE6 = 100026;
	private static final int FIELDID_PALMPHONE7 = 100027;
	private static final int FIELDID_PALMLABEL1 = 100028;
	private static final int FIELDID_PALMLABEL2 = 100029;
	private static final int FIELDID_PALMLABEL3 = 100030;
	private static final int FIELDID_PALMLABEL4 = 100031;
	private static final int FIELDID_PALMLABEL5 = 100032;
	private static final int FIELDID_PALMLABEL6 = 100033;
	private static final int FIELDID_PALMLABEL7 = 100034;
	private static final int FIELDID_ATTACHMENTS = 100035;

	// Sync stages
	public static final int STAGE_START = 0;
	/**
	 * The stage values index the progress tables below. They must stay 0..13 in order to match the
	 * 14 entries of each table.
	 */
	public static final int STAGE_PROCESS_CHANGES_CONTACTS = 1;
	public static final int STAGE_PROCESS_CHANGES_EVENTS = 2;
	public static final int STAGE_PROCESS_CHANGES_TODOS = 3;
	public static final int STAGE_PROCESS_CHANGES_MEMOS = 4;
	public static final int STAGE_PROCESS_CHANGES_HISTORY = 5;
	public static final int STAGE_SYNC_TO_ANDROIDDB = 6;
	public static final int STAGE_SEND_CONTACTS = 7;
	public static final int STAGE_SEND_EVENTS = 8;
	public static final int STAGE_SEND_TODOS = 9;
	public static final int STAGE_SEND_MEMOS = 10;
	public static final int STAGE_SEND_HISTORY = 11;
	public static final int STAGE_SYNC_FROM_ANDROIDDB = 12;
	public static final int STAGE_COMPLETE = 13;

	private Context m_cContext = null;
	private ClxPPPHostService m_cHost = null;
	private String m_sUsername = null;
	private String m_sPassword = null;
	private String m_sCompanyCode = null;
	private String m_sDisplayNamePC = null;
	private long m_lLastSyncTimeWeb = 0;
	protected long m_lLastSyncTime = 0;
	private long m_lLastPacketNumber = 0;
	private long m_lLastPacketNumberA = 0;
	private long m_lLastPacketNumberD = 0;
	private long m_lLastPacketNumberT = 0;
	private long m_lLastPacketNumberM = 0;
	private long m_lRestartOldLowPacket = 0;
	private long m_lRestartOnType = 0;
	private boolean m_bRereadPC = false;
	private boolean m_bRereadHH = false;
	private boolean m_bPurgeHH = false;
	private boolean m_bSyncA = true;
	private boolean m_bSyncD = true;
	private boolean m_bSyncT = true;
	private boolean m_bSyncM = true;
	private boolean m_bWaitForPC = false;
	private boolean m_bCancel = false;
	private boolean m_bLastSyncSucceeded = false;
	private boolean m_bRestartingService = false;
	public boolean m_bSwitchDevices = false;
	private boolean m_bPurged = false;
	protected boolean m_bSyncToAndroidContact = false; // True if the native Android Contacts are synced
	protected boolean m_bSyncToAndroidCalendar = false; // True if the native Android Calendar is synced
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync = null;
	private boolean DEBUG_READ_ALL_PACKETS = false;
	private boolean DEBUG_SEND_ALL_PACKETS = false;
	private int m_iSyncedRecordsToHH = 0;
	private int m_iNoCategoryColor = -1;
	private int m_iNoCategoryColorIndex = -1;
	
	public static final String PPP_COMMAND_DELETE = "delete";
	public static final String PPP_COMMAND_ADD = "add";
	public static final String PPP_COMMAND_UPDATE = "update";
	
	// PPP field header maps
	private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapD = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapT = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapM = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapH = null;
	private Vector<FieldInfo> m_cHeaderFields = null;
	
	// Excluded categories for each conduit
	private String m_sExcludedCategoriesA = null;
	private String m_sExcludedCategoriesD = null;
	private String m_sExcludedCategoriesT = null;
	private String m_sExcludedCategoriesM = null;
	
	// Maps of wireless IDs to auto IDs for each record type
	private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
	
	// Maps of auto IDs to whether the record was synced
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
	
	// Map of temp IDs to event auto IDs
	private Hashtable<String, Long> m_mapTempIDToAutoIDD = null;
	
	// Header info
	private String m_sHeaderRow = null;
	
	// Cursors of records to sync
	private Cursor m_cursorRecordsA = null;
	private Cursor m_cursorRecordsD = null;
	private Cursor m_cursorRecordsT = null;
	private Cursor m_cursorRecordsM = null;
	private Cursor m_cursorRecordsH = null;
	
	// Cursors of deleted records
	private Cursor m_cursorDeletedRecordsA = null;
	private Cursor m_cursorDeletedRecordsD = null;
	private Cursor m_cursorDeletedRecordsT = null;
	private Cursor m_cursorDeletedRecordsM = null;
	private Cursor m_cursorDeletedRecordsH = null;
	
	// Contact/Calendar sync callbacks
	private ContactsSync.SyncCallback m_cSyncCallbackA = null;
	private ContactsSync.SyncCallback m_cSyncCallbackD = null;
	
	// Callback class to allow object that launched us to be notified of events
	public PPPSyncCallback m_cSyncCallback = null;
	public interface PPPSyncCallback {
		public void onStage(int stage, int progress);
		public void onComplete();
	}
	
	// Hashtable of categories
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	
	// Date format used for CL dates
	private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// Pre-loaded user labels
	private String[] m_sUserLabels = new String[9];

	public static class LinkInfo {
		long    lId;
		String  sNames;
		String  sPhones;
		String  sEmails;
	}

	public int m_iLastLoginResult = 0;
	
	// List of all linking info
	public ArrayList<LinkInfo> m_listLinkInfo = new ArrayList<LinkInfo>();
	
	public static final int STAGEMODE_NORMAL = 0;
	public static final int STAGEMODE_NOANDROID = 1;
	public static final int STAGEMODE_WIFITOANDROID = 2;
	protected int m_iStageMode = STAGEMODE_NORMAL;
	
	private int m_iUseOneCategoryForAllConduits = 0;

	// Progress percent at the start of each stage, one table per stage mode
	private final int[] m_Stages = {0, 10, 20, 25, 30, 35, 45, 55, 64, 72, 80, 88, 94, 100};
	/**
	 * When no native database is synced, SYNC_TO_ANDROIDDB and SEND_CONTACTS both sit at 55, and
	 * SYNC_FROM_ANDROIDDB already reads 100. The Android stages therefore add no progress.
	 */
	private final int[] m_StagesNoAndroid = {0, 10, 20, 30, 40, 50, 55, 55, 66, 76, 86, 94, 100, 100};
	/**
	 * Wifi-to-Android mode reports 0% for every stage until COMPLETE reaches 100%.
	 */
	private final int[] m_StagesWifiToAndroid = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100};

	private int m_iPacketsSyncedToWeb = 0;
	private int m_iPacketsSyncedToPC = 0;
	public long m_lSyncStart = 0;
	protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
	private HashMap<String, Boolean> m_hashDefaultUserLabels = null;
	
	/*********************************************************************************
	 * Constructor
	 * @param cContext
	 */
	public PPPSync(Context cContext) {
		m_cContext = cContext;
	}
	
	/*********************************************************************************
	 * Execute the PPP Sync request.  Any errors will be returned through a non-zero
	 *  return value.
	 */
	public int sync() {
		// Runs one full wireless sync and returns 0 on success. Other results are 1 (no username
		// or password), 100 (protocol version mismatch), 1000001 (cancelled), 1000003 (lock
		// failed), 1000004 (waiting for PC), 4000001 (exception), or the host's last error.
		// Settings are saved, onComplete is called and lastSyncCLSH is stamped on every path,
		// including failures.
		int iRetVal = 0;
		ClxPPPPacketInfo cHHPacketInfo = null;
		boolean bLocked = false;

		try {
			updateDisplay(STAGE_START, 0, 0);
			Log.d(TAG, "SYNC START (" + new Date(System.currentTimeMillis()).toString() + ")");
			
			// Initialize
			initialize();
			
			// Load our app settings from the preferences
			loadSettings();
			
			// Log our settings so we can try and debug problems
			logSettings();
			
			// Remember when this sync started
			m_lSyncStart = System.currentTimeMillis();

			if (m_sUsername != null && m_sUsername.length() > 0 && 
	        	m_sPassword != null && m_sPassword.length() > 0) {
				
				// The host is created only when both credentials are non-empty. Otherwise m_cHost
				// stays null, which is why later uses test it for null.
				m_cHost = new ClxPPPHostService();	
				
				// Send the packet info
				cHHPacketInfo = new ClxPPPPacketInfo();
				cHHPacketInfo.m_sApp = "Android";	// Type of device
				cHHPacketInfo.m_sID1 = Utility.getDeviceID(m_cContext);						// Short device ID
				cHHPacketInfo.m_sDisplayName = "Android";	// Friendly name
				cHHPacketInfo.m_bHH = true;			// True from HH, False from PC 
				// The other side must require at most 3 and support at least 1, as checked after
				// login.
				cHHPacketInfo.m_iSupportedVersion = 3;		// Protocol ver. supported
				cHHPacketInfo.m_iRequiredVersion = 1;			// Protocol ver. required
				cHHPacketInfo.m_iMaxPacketSize = 250000;	// Max possible packet size
				
				m_cHost.SetLoginInfo(m_sUsername, m_sPassword, m_sCompanyCode);
				m_cHost.SetPacketInfo(cHHPacketInfo);
				
				iRetVal = m_cHost.VerifyLogin();
			} else {
				// A result of 1 leaves m_cHost null and also stops the log upload below.
				iRetVal = 1;
			}
			
			// If we had a login failure and the user is expecting us to switch devices we will do this from here,
			//  then reread all data and log in again
			if (iRetVal == 1000002 && m_bSwitchDevices) {
				m_cHost.SwitchDevice();
				m_bRereadPC = true;
				m_bRereadHH = true;
				m_bSwitchDevices = false;
				iRetVal = m_cHost.VerifyLogin();
			}
			
			// Check if either side requires a version greater than the other supports, if so abort sync
			if (iRetVal == 0) {
				ClxPPPPacketInfo cIDPacketInfo = m_cHost.GetIDPacketInfo(true);
				// The sync aborts with 100 when either side requires a newer protocol than the
				// other supports. For example, a host requiring version 4 against our supported 3
				// fails. cHHPacketInfo is non-null here, because a 0 result only comes after it
				// was built.
				if (cIDPacketInfo != null && (cIDPacketInfo.m_iRequiredVersion > cHHPacketInfo.m_iSupportedVersion ||
					cHHPacketInfo.m_iRequiredVersion > cIDPacketInfo.m_iSupportedVersion)) {
					iRetVal = 100;
				}
			}
			
			if (iRetVal == 0) {
				m_sCompanyCode = m_cHost.GetCompanyCode();
				setHeaderMaps();
				// Everything from here to Unlock runs under the host lock. Failure to get the lock
				// returns 1000003 without touching any data.
				if (m_cHost.Lock()) {
					bLocked = true;
					// Check if any of our conduits are enabled for sync
					checkConduitsForSync();

					// Get the device name
					cHHPacketInfo = m_cHost.GetIDPacketInfo(true);
					if (cHHPacketInfo != null && cHHPacketInfo.m_sDisplayName != null && cHHPacketInfo.m_sDisplayName.length() > 0)
						m_sDisplayNamePC = cHHPacketInfo.m_sDisplayName; 

					///////////////////////////////////////////////////////////
					//	First check if our web data has changed since the last
					//	 sync, if we have any changes we will add them to the HH.
					///////////////////////////////////////////////////////////
					boolean bIsWebChanged = isWebChanged();
					
					// If debugging and set to read all packets, change our bool
					if (DEBUG_READ_ALL_PACKETS)
						bIsWebChanged = true;
					
					boolean bSkipWebToHH = false;
					boolean bForcePurge = false;
					
					// If we are rereading from the PC and purging the HH, skip the Web->HH portion of the sync
					if (m_bRereadPC && m_bPurgeHH) {
						bSkipWebToHH = true;

						bForcePurge = true;
					}
					// Check if we purging/resending to HH
					if (m_bRereadHH) 
						m_cHost.RemoveOldPackets(0, 1);
					
					// Process the web changes unless skipped
					if (bIsWebChanged && !bSkipWebToHH)
						processChangesFromWeb();
					else
						Log.d(TAG, "Skipping Web to HH stage, bIsWebChanged = " + bIsWebChanged + ", bSkipWebToHH = " + bSkipWebToHH);

					// If we are waiting for the PC side of the sync to complete, return that code unless 
					//  we are forcing a purge
					if (m_bWaitForPC && m_cHost.GetLastError() == 0 && !bForcePurge) {
						Log.d(TAG, "Skipping changes on HH, waiting for PC side to sync");
						iRetVal = 1000004;
					}
					///////////////////////////////////////////////////////////
					//	Send local changes up to the web servers, unless we had
					//	 an error, wait for the PC or are restarting the service.
					///////////////////////////////////////////////////////////
					else if (m_cHost.GetLastError() == 0 && !m_bRestartingService) {
						// Local changes are not sent when the host already has an error or the
						// service is restarting.
						processChangesFromHH();						
					} else if (m_bRestartingService)
						Log.d(TAG, "Skipping changes on HH, m_bRestartingService == true");
					else
						Log.d(TAG, "Skipping changes on HH, GetLastError() != 0");
						
					///////////////////////////////////////////////////////////
					//	If we are rereading from the PC, request a resend of
					//	 all packets.
					///////////////////////////////////////////////////////////
					if (m_bRereadPC) {
						
						// If we are purging, remove our old packets first
						if (m_bPurgeHH)
							m_cHost.RemoveOldPackets(0, 1);
						
						m_cHost.RequestResend(0, m_bPurgeHH);
					}
					
					///////////////////////////////////////////////////////////
					//	All done, unlock the PPP data so the PC can sync with it
					///////////////////////////////////////////////////////////
					bLocked = false;
					m_cHost.Unlock();	
										
					// We will only successfully sync if we didn't get an error and we didn't cancel
					if (m_cHost.GetLastError() == 0 && !m_bCancel) {
						// Read the status packet so we have the last file update
						m_cHost.EnableSending(false);
						ClxPPPStatus cStatus = m_cHost.GetStatusPacket(true);					
						m_cHost.EnableSending(true);
						
						// Backdate the last sync time to the last file update packet, unless we are restarting
						//  the service
						if (m_bRestartingService == false) 
							m_lLastSyncTimeWeb = cStatus.m_dtLastFileUpdatedTime.getTime();
						
						// While waiting for the PC the HH changes were not sent, so keep their start time
						if (iRetVal != 1000004)
							m_lLastSyncTime = System.currentTimeMillis();
						m_bLastSyncSucceeded = true;
						Log.d(TAG, "Sync successful, saving last modified times");
					} else {
						m_bLastSyncSucceeded = false;
					}
				} else {
					Log.d(TAG, "Lock failed! Aborting sync");
					iRetVal = 1000003;
				}
			} else {
				// Write a message to the log so that we know when the login failed
				Log.d(TAG, "Logon failed with result " + iRetVal);
			}
		} catch (Exception e) {
			Log.e(TAG, "sync()", e);
			if (bLocked)
				m_cHost.Unlock();
			// Any exception becomes 4000001. The code below still saves settings and calls
			// onComplete.
			iRetVal = 4000001;
		}

		// If we had a general error return it
		if (m_cHost != null && m_cHost.GetLastError() != 0 && iRetVal == 0)
			iRetVal = m_cHost.GetLastError();
			
		// If we cancelled the sync return the code
		if (m_bCancel)
			iRetVal = 1000001;
		
		Log.d(TAG, "SYNC END (" + new Date(System.currentTimeMillis()).toString() + ")");

		// If we synced fully then we no longer need to reread or purge
		if (iRetVal == 0) {
			if (m_bRereadPC)
				m_bWaitForPC = true;
			m_bRereadHH = false;
			m_bRereadPC = false;
			m_bPurgeHH = false;
		}
		
		// Now save our general settings
		saveSettings();
		
		// SYNC LOG - Before we disconnect, we will send our log data up
		if (Log.isEnabled() && iRetVal != 1) {
			Log.d(TAG, "*** Saving log to server ***");
			if (m_cHost != null)
				m_cHost.SaveLog();
		}
		
		// If any packets were synced, schedule the next Android sync
		if (!m_bCancel && !m_bRestartingService && (m_iPacketsSyncedToWeb > 0 || m_iPacketsSyncedToPC > 0)) {
			
			// Flag the native Android databases that need the synced data, the Android sync
			//  is scheduled 30 seconds out
			if (m_bSyncToAndroidContact)
				AndroidSyncService.setFlagContactsToAndroid(true);
			if (m_bSyncToAndroidCalendar)
				AndroidSyncService.setFlagCalendarToAndroid(true);
			
			DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30000L, "PPPSync.sync() end of ppp sync");
		}
		
		// Clear the next action of the contacts
		if (App.DB != null)
			App.DB.clearContactNextAction();

		updateChangedLinkedContactIds();

		if (m_bRestartingService == false)
			updateDisplay(STAGE_COMPLETE, 1, 1);
		
		onComplete();		
		
		// Restarting the wireless service happens after onComplete. In that case the COMPLETE
		// stage is never reported.
		if (m_bRestartingService) {
			restartWirelessSyncService();
		}

		App.setPrefLong(m_cContext, "lastSyncCLSH", System.currentTimeMillis());
		Log.d(TAG, "sync() returning " + iRetVal);
		
		return iRetVal;
	}

	/*********************************************************************************
	 * Load our app settings from the global preference settings
	 */
	private void loadSettings() {
		if (App.DB == null)
			return;
		
		m_sUsername = Encrypt.decrypt(App.DB.getPrefStr("wirelessUsername", ""));
		m_sPassword = Encrypt.decrypt(App.DB.getPrefStr("wirelessPassword", ""));
		m_sCompanyCode = App.DB.getPrefStr("wirelessCompanyCode", "");
		m_lLastSyncTimeWeb = App.DB.getPrefLong("wirelessLastSyncTimeWeb", 0);
		m_lLastSyncTime = App.DB.getPrefLong("wirelessLastSyncTime", 0);
		m_lLastPacketNumber = App.DB.getPrefLong("wirelessLastPacketNumber", 0);
		m_lLastPacketNumberA = App.DB.getPrefLong("wirelessLastPacketNumberA", 0);
		m_lLastPacketNumberD = App.DB.getPrefLong("wirelessLastPacketNumberD", 0);
		m_lLastPacketNumberT = App.DB.getPrefLong("wirelessLastPacketNumberT", 0);
		m_lLastPacketNumberM = App.DB.getPrefLong("wirelessLastPacketNumberM", 0);
		// Boolean settings are stored as longs, where only 1 means true.
		m_bWaitForPC = App.DB.getPrefLong("wirelessWaitForPC", 0) == 1;
		m_bLastSyncSucceeded = App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1;
		m_bPurgeHH = App.DB.getPrefLong("wirelessPurgeHHNextSync", 0) == 1;
		m_sExcludedCategoriesA = App.DB.getPrefStr("wirelessExcludedCategoriesA", "");
		m_sExcludedCategoriesD = App.DB.getPrefStr("wirelessExcludedCategoriesD", "");
		m_sExcludedCategoriesT = App.DB.getPrefStr("wirelessExcludedCategoriesT", "");
		m_sExcludedCategoriesM = App.DB.getPrefStr("wirelessExcludedCategoriesM", "");
		m_bSwitchDevices = App.DB.getPrefLong("wirelessSwitchDevices", 0) == 1;
		m_sDisplayNamePC = App.DB.getPrefStr("wirelessDisplayNamePC", "");
		m_bRereadHH = App.DB.getPrefLong("wirelessRereadHHNextSync", 0) == 1;
		m_bRereadPC = App.DB.getPrefLong("wirelessRereadPCNextSync", 0) == 1;
		m_lRestartOldLowPacket = App.DB.getPrefLong("wirelessRestartOldLowPacket", 0);
		m_lRestartOnType = App.DB.getPrefLong("wirelessRestartOnType", 0);
		
		// We won't sync usernames/passwords with whitespace, this is a fairly common user mistake
		//  when the user uses cut and paste
		if (m_sUsername != null)
			m_sUsername = m_sUsername.trim();
		if (m_sPassword != null)
			m_sPassword = m_sPassword.trim();
		
		// Sync with native Android Contacts list and Calendar
		m_bSyncToAndroidContact = App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1;
		m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0) == 1;
		
		// Check if the database is not syncable
		if (App.isNativeContactsSyncable(m_cContext) == false)
			m_bSyncToAndroidContact = false; 
		if (App.isNativeCalendarSyncable(m_cContext) == false)
			m_bSyncToAndroidCalendar = false; 
			
		// Check which stage flow we should use, user can disable Android contact/calendar sync
		m_iStageMode = STAGEMODE_NORMAL;
		// STAGEMODE_NOANDROID is chosen only when both native syncs are off.
		// STAGEMODE_WIFITOANDROID is never set here.
		if (m_bSyncToAndroidContact == false && m_bSyncToAndroidCalendar == false) 
			m_iStageMode = STAGEMODE_NOANDROID;
		
		// Use "-" when no company code is set
		if (m_sCompanyCode == null || m_sCompanyCode.length() == 0) 
			m_sCompanyCode = "-";
		
		// Purging the HH also rereads from the PC
		if (m_bPurgeHH) 
			m_bRereadPC = true;		
	}
	
	/*********************************************************************************
	 * Save your app settings to the global preferences
	 */
	private void saveSettings() {
		if (App.DB == null)
			return;
		
		// All settings are written in one transaction, with the per-conduit packet numbers last.
		App.DB.beginTransaction("saveSettings()");
		
		App.DB.setPrefStr("wirelessUsername", Encrypt.encrypt(m_sUsername));
		App.DB.setPrefStr("wirelessPassword", Encrypt.encrypt(m_sPassword));
		App.DB.setPrefStr("wirelessCompanyCode", m_sCompanyCode);
		App.DB.setPrefLong("wirelessLastSyncTimeWeb", m_lLastSyncTimeWeb);
		App.DB.setPrefLong("wirelessLastSyncTime", m_lLastSyncTime);
		App.DB.setPrefLong("wirelessWaitForPC", m_bWaitForPC ? 1 : 0);
		App.DB.setPrefLong("wirelessLastSyncSucceeded", m_bLastSyncSucceeded ? 1 : 0);
		App.DB.setPrefLong("wirelessPurgeHHNextSync", m_bPurgeHH ? 1 : 0);
		App.DB.setPrefStr("wirelessExcludedCategoriesA", m_sExcludedCategoriesA);
		App.DB.setPrefStr("wirelessExcludedCategoriesD", m_sExcludedCategoriesD);
		App.DB.setPrefStr("wirelessExcludedCategoriesT", m_sExcludedCategoriesT);
		App.DB.setPrefStr("wirelessExcludedCategoriesM", m_sExcludedCategoriesM);
		App.DB.setPrefLong("wirelessSwitchDevices", m_bSwitchDevices ? 1 : 0);
		App.DB.setPrefStr("wirelessDisplayNamePC", m_sDisplayNamePC);
		App.DB.setPrefLong("wirelessRereadHHNextSync", m_bRereadHH ? 1 : 0);
		App.DB.setPrefLong("wirelessRereadPCNextSync", m_bRereadPC ? 1 : 0);
		App.DB.setPrefLong("wirelessRestartOldLowPacket", m_lRestartOldLowPacket);
		App.DB.setPrefLong("wirelessRestartOnType", m_lRestartOnType);
		
		// Now save all of our last packet numbers ('A', 'D', 'T', 'M')
		saveSettingLastPacketNumber(0);
		saveSettingLastPacketNumber(65);
		saveSettingLastPacketNumber(68);
		saveSettingLastPacketNumber(84);
		saveSettingLastPacketNumber(77);
		
		App.DB.endTransaction();
	}
	
	/*********************************************************************************
	 * Persist our last packet number for a specific conduit
	 * @param iType
	 */
	private void saveSettingLastPacketNumber(int iType) {
		// iType is 0 for the overall packet number, or the character code of the conduit letter:
		// 65 'A', 68 'D', 84 'T', 77 'M'. Any other value writes nothing.
		if (iType == 0) 
			App.DB.setPrefLong("wirelessLastPacketNumber", m_lLastPacketNumber);
		if (iType == 65) 
			App.DB.setPrefLong("wirelessLastPacketNumberA", m_lLastPacketNumberA);
		if (iType == 68) 
			App.DB.setPrefLong("wirelessLastPacketNumberD", m_lLastPacketNumberD);
		if (iType == 84) 
			App.DB.setPrefLong("wirelessLastPacketNumberT", m_lLastPacketNumberT);
		if (iType == 77) 
			App.DB.setPrefLong("wirelessLastPacketNumberM", m_lLastPacketNumberM);		
	}
    private Vector<FieldInfo>   m_cHeaderFields      = null; 

    
    private Hashtable<String, Long> m_mapWirelessToAutoidA  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidM  = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH  = null;

    private Hashtable<String, Long> m_mapTempIDToAutoIDD    = null;

    /***************************************************************
    * Parse a tab separated record packet and add, change or delete
    * the matching record. Returns false if another clxppp command
    * was found inside the packet.
    ***************************************************************/
    private boolean updateRecord(ClxPPPData p, int dRecordType)
    {
        try
        {
            String sData = null;
            // Data type 3 is decoded as UTF-8; any other type uses the platform default charset.
            if ( p.m_iDataType == 3 )
                sData = new String(p.m_cbData, "UTF-8");
            else
                sData = new String(p.m_cbData);
            
            ArrayList<FieldInfo> cRecFields = new ArrayList<FieldInfo>(); //Store all of the fields from the packet
            ClxStringToken   cTok;
            
            String              sWirelessID = null;
            String              sAction     = null;
            String              sNextToken	= null;
            String              sFirstToken = null;
            FieldInfo           cHeaderInfo = null;
            FieldInfo           cFI         = null;
            int                 x, dTokens = 0;
            
            cTok = new ClxStringToken(sData, '\t');
            dTokens = m_cHeaderFields.size();
            x = 0;
            
            while ( cTok.hasMoreTokens())
            {
                cHeaderInfo = null;
                // Tokens past the header's field count are still read so the count advances, but
                // they are dropped.
                if ( x < dTokens )
                    cHeaderInfo = m_cHeaderFields.get(x);

                sNextToken = null;
                if ( cHeaderInfo != null )
                {
                    cFI = new FieldInfo(cHeaderInfo);
                    sNextToken = cTok.getNextToken();
                    cFI.m_sData = translateToHH(sNextToken);
                        
                    // Only the last field is trimmed, removing trailing whitespace or a line
                    // ending left on the packet; inner fields keep their spaces.
                    if ( cTok.hasMoreTokens() == false )
                        cFI.m_sData = cFI.m_sData.trim();
                    
                    cRecFields.add(cFI);
                    
                    if ( cFI.m_iFieldType == 6 ) //Wireless id field
                        sWirelessID = cFI.m_sData;
                    else if ( cFI.m_iFieldType == 7 ) //Action field
                        sAction = cFI.m_sData;
    
                    if ( sFirstToken == null )
                        sFirstToken = cFI.m_sData;
                }
                else
                    sNextToken = cTok.getNextToken();    
                
                x++;
                
                // Stops after 151 tokens have been read, whatever the header holds, so a runaway
                // packet cannot loop on forever.
                if ( x > 150 )
                {
                    Log.d("PPPSync", "updateRecord() - Ending early, too many fields");
                    break;
                }
            }

            // Only a first field starting with clxppp makes this method return false; a packet
            // whose parsing throws is logged and still returns true.
            if ( sFirstToken.startsWith("clxppp") == true ) //For some reason we have found the start of another packet in the middle of this one! Ignore the rest
            {
                Log.d("PPPSync", "WARNING!! Found clxppp command in middle of packet! Ignoring remainder of packet");
                return false;
            }

            // Looked up before the action is checked; 0 means no local record is mapped to this
            // wireless id.
            long    dAutoID = getAutoIdFromPPPId(dRecordType, sWirelessID);

            // Actions match case-insensitively; any other action, or none, leaves the record
            // untouched.
            if ( sAction != null && (sAction.equalsIgnoreCase("change") == true || sAction.equalsIgnoreCase("add") == true ) )
            {
                switch ( dRecordType )
                {
                case 'A': //65
                    updateContact(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'D': //68
                    updateEvent(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'T': //84
                    updateToDo(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'M': //77
                    updateMemo(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                case 'H': //72
                    updateHistory(dAutoID, sWirelessID, sAction, cRecFields);
                    break;
                }
            }
            else if ( sAction != null && sAction.equalsIgnoreCase("delete") == true)
            {
                switch ( dRecordType )
                {
                case 'A': //65
                    deleteContact(dAutoID, sWirelessID );
                    break;
                case 'D': //68
                    deleteEvent(dAutoID, sWirelessID );
                    break;
                case 'T': //84
                    deleteToDo(dAutoID, sWirelessID );
                    break;
                case 'M': //77
                    deleteMemo(dAutoID, sWirelessID );
                    break;
                case 'H': //72
                    deleteHistory(dAutoID, sWirelessID );
                    break;
                }
            }
            
        }
        catch ( Exception e )
        {
            // Errors are logged and swallowed so the caller goes on with the next packet.
            Log.e("PPPSync", "updateRecord()", e);
        }
        
        return true;
    }

    /**
     * Maps a wireless id to a local auto id for record type 'A', 'D', 'T', 'M' or 'H'. Each type's
     * map is built on first use and then reused. Returns 0 for an unknown type or an id with no
     * entry.
     */
    protected long getAutoIdFromPPPId(int dRecordType, String sWirelessID)
    {
        Long    dID         = null;
        long    dAutoID     = 0;

        switch ( dRecordType )
        {
        case 'A': //65
            if ( m_mapWirelessToAutoidA == null )
                m_mapWirelessToAutoidA = buildWirelessIdMap(65);
            
            dID = m_mapWirelessToAutoidA.get(sWirelessID);
            break;
        case 'D': //68
            if ( m_mapWirelessToAutoidD == null )
                m_mapWirelessToAutoidD = buildWirelessIdMap(68);
            
            dID = m_mapWirelessToAutoidD.get(sWirelessID);
            // Events alone also fall back to the temporary id map, when it exists.
            if ( dID == null && m_mapTempIDToAutoIDD != null )
                dID = m_mapTempIDToAutoIDD.get(sWirelessID);
            break;
        case 'T': //84
            if ( m_mapWirelessToAutoidT == null )
                m_mapWirelessToAutoidT = buildWirelessIdMap(84);
            
            dID = m_mapWirelessToAutoidT.get(sWirelessID);
            break;
        case 'M': //77
            if ( m_mapWirelessToAutoidM == null )
                m_mapWirelessToAutoidM = buildWirelessIdMap(77);

            dID = m_mapWirelessToAutoidM.get(sWirelessID);
            break;
        case 'H': //72
            if ( m_mapWirelessToAutoidH == null )
                m_mapWirelessToAutoidH = buildWirelessIdMap(72);
                
            dID = m_mapWirelessToAutoidH.get(sWirelessID);
            break;
        default:
            dID = null;
            break;
        }
        
        if ( dID != null )
            dAutoID = dID;
        
        return dAutoID;
    }
}
