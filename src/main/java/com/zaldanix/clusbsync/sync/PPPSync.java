package com.zaldanix.clusbsync.sync;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketInfo;
import com.zaldanix.ppp.ClxPPPStatus;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.ppp.ClxStringToken;
import com.zaldanix.ppp.Helper;
import android.content.ContentValues;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import java.util.Calendar;
import java.util.TimeZone;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.database.DealStages;
import java.util.Enumeration;
import com.zaldanix.ppp.ClxPPPPacketHeader;
import java.io.File;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.Userfields;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.CL_Tables;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This class wraps the PPP protocol and provides synchronization between the
 * host service and a service which allows access to an Android phone.
 */
public class PPPSync 
{
    public final static String TAG = "PPPSync";
    
    public static final String PPP_COMMAND_ADD = "add";
    public static final String PPP_COMMAND_DELETE = "delete";
    public static final String PPP_COMMAND_UPDATE = "update";
    
    //Field IDs for fields that are not standard record columns
    private static final int FIELDID_BASE = 100000;
    /**
     * Equal to FIELDID_BASE. The IDs run without gaps up to 100046, and USERLABEL10 to 20 pick up
     * after ATTACHMENTS, so the IDs do not follow the label numbers.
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
    private static final int FIELDID_USERLABEL10 = 100036;
    private static final int FIELDID_USERLABEL11 = 100037;
    private static final int FIELDID_USERLABEL12 = 100038;
    private static final int FIELDID_USERLABEL13 = 100039;
    private static final int FIELDID_USERLABEL14 = 100040;
    private static final int FIELDID_USERLABEL15 = 100041;
    private static final int FIELDID_USERLABEL16 = 100042;
    private static final int FIELDID_USERLABEL17 = 100043;
    private static final int FIELDID_USERLABEL18 = 100044;
    private static final int FIELDID_USERLABEL19 = 100045;
    private static final int FIELDID_USERLABEL20 = 100046;
    
    //Stage progress modes
    public static final int STAGEMODE_NORMAL = 0;
    public static final int STAGEMODE_NOANDROID = 1;
    public static final int STAGEMODE_WIFITOANDROID = 2;
    
    private Context m_cContext = null;
    
    private ClxPPPHostService m_cHost = null;
    private String m_sUsername = null;
    private String m_sPassword = null;
    private String m_sCompanyCode = null;
    
    private String m_sDisplayNamePC = null;
    /**
     * Set from the host status packet's last file update time, and only after a sync with no error
     * that was not canceled.
     */
    private long m_lLastSyncTimeWeb = 0;
    protected long m_lLastSyncTime = 0;
    
    private long m_lLastPacketNumber = 0;
    private long m_lLastPacketNumberA = 0;
    private long m_lLastPacketNumberD = 0;
    private long m_lLastPacketNumberT = 0;
    private long m_lLastPacketNumberM = 0;
    
    private long m_lRestartOldLowPacket = 0;
    private long m_lRestartOnType = 0;
    
    /**
     * The three reread and purge flags are cleared only by a sync that returns 0.
     */
    private boolean m_bRereadPC = false;
    private boolean m_bRereadHH = false;
    private boolean m_bPurgeHH = false;
    
    private boolean m_bSyncA = true;
    private boolean m_bSyncD = true;
    private boolean m_bSyncT = true;
    private boolean m_bSyncM = true;
    
    /**
     * Set after a successful sync that reread the PC. Nothing shown here clears it.
     */
    private boolean m_bWaitForPC = false;
    
    //When set to true, the sync will be canceled
    private boolean m_bCancel = false;

    //Set to true when the last sync succeeded
    private boolean m_bLastSyncSucceeded = false;

    /**
     * When true, the HH side and the completion display are skipped, and the service is restarted
     * after onComplete.
     */
    private boolean m_bRestartingService = false;
    
    //When true and the host rejects this device at login, switch devices and log in again
    public boolean m_bSwitchDevices = false;
    
    private boolean m_bPurged = false;
    
    protected boolean m_bSyncToAndroidContact = false;
    protected boolean m_bSyncToAndroidCalendar = false;
    
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync m_cCalendarSync = null;
    
	/**For debugging: treat the web side as changed on every sync.*/
    private boolean DEBUG_READ_ALL_PACKETS = false;

    /**For debugging: send all records.*/
    private boolean DEBUG_SEND_ALL_PACKETS = false;
    
    /**Count of records synced to the HH*/
    private int m_iSyncedRecordsToHH = 0;

    /**The default color of a record, which has no color specified*/
    private int m_iNoCategoryColor = -1;
	/**The default color index of a record, which has no color specified*/
    private int m_iNoCategoryColorIndex = -1;
    
    //Map of field info for each record type, standard fields + user defined fields
    private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapD = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapT = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapM = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapH = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapO = null;
    //A Vector containing all the defined header fields
    private Vector<FieldInfo> m_cHeaderFields = null;
    
    //Categories excluded from sync for each record type
    private String m_sExcludedCategoriesA = null;
    private String m_sExcludedCategoriesD = null;
    private String m_sExcludedCategoriesT = null;
    private String m_sExcludedCategoriesM = null;
    
    //Wireless IDs mapped to AutoIDs for each record type
    private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidO = null;
    
    //AutoIDs synced for each record type
    private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidO = null;
    
    //Temp IDs mapped to AutoIDs
    private Hashtable<String, Long> m_mapTempIDToAutoIDD = null;
    
    private String m_sHeaderRow = null;
    
    //Cursor used to go through contacts/events/memos/todos/history when processing them
    //and writing them out to ppp host
    private Cursor m_cursorRecordsA = null;
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;
    private Cursor m_cursorRecordsM = null;
    private Cursor m_cursorRecordsH = null;
    private Cursor m_cursorRecordsO = null;
    
    //Cursor used to go through deleted contacts/events/memos/todos/history when processing them
    //and writing them out to ppp host
    private Cursor m_cursorDeletedRecordsA = null;
    private Cursor m_cursorDeletedRecordsD = null;
    private Cursor m_cursorDeletedRecordsT = null;
    private Cursor m_cursorDeletedRecordsM = null;
    private Cursor m_cursorDeletedRecordsH = null;
    private Cursor m_cursorDeletedRecordsO = null;
    
    private ContactsSync.SyncCallback m_cSyncCallbackA = null;
    private ContactsSync.SyncCallback m_cSyncCallbackD = null;

    public interface PPPSyncCallback {
    	void onStage(int iStage, int iProgressPercent);
    	void onComplete();
    }
    public PPPSyncCallback m_cSyncCallback = null;
    
    public static class LinkInfo {
        long lId;
        String sEmails;
        String sNames;
        String sPhones;
    }
    
    //Sync stages
    public static final int STAGE_START = 0;
    public static final int STAGE_PROCESS_CHANGES_CONTACTS = 1;
    public static final int STAGE_PROCESS_CHANGES_EVENTS = 2;
    public static final int STAGE_PROCESS_CHANGES_TODOS = 3;
    public static final int STAGE_PROCESS_CHANGES_MEMOS = 4;
    public static final int STAGE_PROCESS_CHANGES_HISTORY = 5;
    /**
     * Shares value 5 with STAGE_PROCESS_CHANGES_HISTORY, so both stages report the same progress.
     */
    public static final int STAGE_PROCESS_CHANGES_OPPORTUNITIES = 5;
    public static final int STAGE_SYNC_TO_ANDROIDDB = 6;
    public static final int STAGE_SEND_CONTACTS = 7;
    public static final int STAGE_SEND_EVENTS = 8;
    public static final int STAGE_SEND_TODOS = 9;
    public static final int STAGE_SEND_MEMOS = 10;
    public static final int STAGE_SEND_HISTORY = 11;
    /**
     * Shares value 11 with STAGE_SEND_HISTORY.
     */
    public static final int STAGE_SEND_OPPORTUNITIES = 11;
    public static final int STAGE_SYNC_FROM_ANDROIDDB = 12;
    public static final int STAGE_COMPLETE = 13;

    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
    
	private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    /**
     * One entry for each of FIELDID_USERLABEL1 to FIELDID_USERLABEL20.
     */
    private String m_sUserLabels[] = new String[20];
    
    public int m_iLastLoginResult = 0;
    
    protected int m_iStageMode = 0;
    private int m_iUseOneCategoryForAllConduits = 0;
    
    //Progress percent for each stage, per stage mode
    private final int[] m_Stages = {0, 10, 20, 25, 30, 35, 45, 55, 64, 72, 80, 88, 94, 100};
    /**
     * Indexed by the stage constants 0 to 13, so every table needs 14 entries. For example,
     * STAGE_SEND_EVENTS (8) maps to 64 here and to 66 in the table without Android. Indexes 6 and
     * 7 are both 55, so the stage that syncs to the Android database adds no progress.
     */
    private final int[] m_StagesNoAndroid = {0, 10, 20, 30, 40, 50, 55, 55, 66, 76, 86, 94, 100, 100};
    /**
     * Stays at 0 until STAGE_COMPLETE, which jumps to 100.
     */
    private final int[] m_StagesWifiToAndroid = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100};
    
    private int m_iPacketsSyncedToWeb = 0;
    private int m_iPacketsSyncedToPC = 0;
    
    public long m_lSyncStart = 0;
    
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<>();
    public ArrayList<LinkInfo> m_listLinkInfo = new ArrayList<>();
    private HashMap<String, Boolean> m_hashDefaultUserLabels = null;
    private boolean m_bAllowDedupeToRecordsThisSync = false;
    private boolean m_bCreateCategoriesFromSync = true;
    ArrayList<Deals.DealStageInfo> m_listStages = null;
    
    /**
     * Only stores the context. A new host is created inside each sync.
     */
    public PPPSync(Context cContext) {
    	m_cContext = cContext;
    }

    /**
     * Returns 0 on success. Codes set here: 1 when username or password is empty, 100 on a version
     * mismatch, 1000003 when the lock fails, 1000004 while waiting for the PC, 4000001 on an
     * exception and 1000001 on cancel. Any other value comes from VerifyLogin or the host's last
     * error.
     */
    public int sync() {
    	int iSyncResult = 0;

		try {
			updateDisplay(STAGE_START, 0, 0);
			Log.d(TAG, "SYNC START (" + new Date(System.currentTimeMillis()).toString() + ")");

			initialize();
			
			ClxPPPPacketInfo cIDPacket = null;
			loadSettings();
			logSettings();

			//Set the time this sync started
			m_lSyncStart = System.currentTimeMillis();
			
			//Only create the host when login info is present
			if (m_sUsername != null && m_sUsername.length() > 0 && 
				m_sPassword != null && m_sPassword.length() > 0) {
				// The host is created only here. Without login info m_cHost stays null for the
				// rest of the sync.
				m_cHost = new ClxPPPHostService();
				
				cIDPacket = new ClxPPPPacketInfo();
				cIDPacket.m_sApp = "Android";
				cIDPacket.m_sID1 = Utility.getDeviceID(m_cContext);
				cIDPacket.m_sDisplayName = "Android";
				//Identify as a HH
				cIDPacket.m_bHH = true;
				// Used in the version check below. This side supports up to 3 and requires at
				// least 1.
				cIDPacket.m_iSupportedVersion = 3;
				//Try and support older versions of PPP
				cIDPacket.m_iRequiredVersion = 1;
				cIDPacket.m_iMaxPacketSize = 250000;
				
				m_cHost.SetLoginInfo(m_sUsername, m_sPassword, m_sCompanyCode);
				m_cHost.SetPacketInfo(cIDPacket);
				iSyncResult = m_cHost.VerifyLogin();
			}
			else {
				//No login info
				iSyncResult = 1;
			}

			//If the host rejects this device (1000002) and a switch was requested,
			//switch devices and log in again
			if (iSyncResult == 1000002 && m_bSwitchDevices) {
				// Result 1000002 can only come from VerifyLogin, so m_cHost exists here. Both
				// sides are reread under the new device, and the switch flag is cleared so only
				// one retry is made.
				m_cHost.SwitchDevice();
				
				m_bRereadPC = true;
				m_bRereadHH = true;
				m_bSwitchDevices = false;
				
				iSyncResult = m_cHost.VerifyLogin();
			}
			
			if (iSyncResult == 0) {
				//Compare the host's PPP versions with ours
				ClxPPPPacketInfo cHostIDPacket = m_cHost.GetIDPacketInfo(true);
				if (cHostIDPacket != null) {
					// Both directions must hold. With our supported 3 and required 1, a host
					// requiring 4, or a host supporting only 0, gives result 100.
					if (cHostIDPacket.m_iRequiredVersion > cIDPacket.m_iSupportedVersion ||
						cIDPacket.m_iRequiredVersion > cHostIDPacket.m_iSupportedVersion) {
						//Version mismatch
						iSyncResult = 100;
					}
				}
			}

			if (iSyncResult == 0) {
				// The company code is refreshed from the host after a successful login and version
				// check.
				m_sCompanyCode = m_cHost.GetCompanyCode();
			
				setHeaderMaps();
				
				// All queue work runs between Lock and Unlock. When the lock fails, Unlock is
				// never called and the result is 1000003.
				if (m_cHost.Lock()) {
					checkConduitsForSync();
					
					// The ID packet is fetched again under the lock. The PC display name is kept
					// only when it is non-empty.
					cIDPacket = m_cHost.GetIDPacketInfo(true);
					if (cIDPacket != null && cIDPacket.m_sDisplayName != null && cIDPacket.m_sDisplayName.length() > 0) {
						m_sDisplayNamePC = cIDPacket.m_sDisplayName;
					}
					
					//Check the web side to see if anything has changed
					//This will return true if the web side has changed since the last sync
					boolean bIsWebChanged = isWebChanged();
					//When rereading the PC with a purge, don't process any changes made to the web side, since we'll be deleting them out anyway
					boolean bSkipWebToHH = m_bRereadPC && m_bPurgeHH ? true : false;

					//This can be used for debugging to force processing the changes from the web
					if (DEBUG_READ_ALL_PACKETS) {
						bIsWebChanged = true;
					}

					// The outgoing queue is cleared before the web changes are read, so a reread
					// of the HH does not send stale packets.
					if (m_bRereadHH) {
						//Clean up outgoing queue packets everything
						m_cHost.RemoveOldPackets(0, ClxPPPHostService.REMOVEFLAG_SELF);
					}
					
					//Only process changes from the Web if the bIsWebChanged flag is true, otherwise it's a waste of time
					if (bIsWebChanged && bSkipWebToHH == false) {
						processChangesFromWeb();
					}
					else {
						Log.d(TAG, "Skipping Web to HH stage, bIsWebChanged = " + bIsWebChanged + ", bSkipWebToHH = " + bSkipWebToHH);
					}

					// The 1000004 result keeps the reread flags from being cleared at the end of
					// the sync.
					if (m_bWaitForPC && m_cHost.GetLastError() == 0 && bSkipWebToHH == false) {
						Log.d(TAG, "Skipping changes on HH, waiting for PC side to sync");
						iSyncResult = 1000004;
					}
					// The HH side runs only without an earlier host error and while not waiting for
					// the PC. When restarting, it is skipped so the changes are not sent twice.
					else if (m_cHost.GetLastError() == 0 && m_bRestartingService == false) {
						processChangesFromHH();
					}
					else if (m_bRestartingService) {
						//If we are restarting the service we will skip syncing from the Android so the sync doesn't run twice
						Log.d(TAG, "Skipping changes on HH, m_bRestartingService == true");
					}
					else {
						//If an error was encountered above just skip on down to unlock and return
						Log.d(TAG, "Skipping changes on HH, GetLastError() != 0");
					}

					//If the user has requested the PC be reread
					if (m_bRereadPC) {
						//If this is a full reset, purge the HH
						if (m_bPurgeHH == true) {
							//Clean up outgoing queue packets everything
							m_cHost.RemoveOldPackets(0, ClxPPPHostService.REMOVEFLAG_SELF);
						}				
						// Runs after the HH changes have been queued, and still inside the lock.
						m_cHost.RequestResend(0, m_bPurgeHH);
					}
					
					m_cHost.Unlock();
						
					//If all has gone well, we'll update the last modified time in our settings
					//so we can check it next time and decide if we need to process changes
					//from the Web side
					if (m_cHost.GetLastError() == 0 && m_bCancel == false) {
						// Sending is turned back on right after the status request, so it is off
						// only for that one call.
						m_cHost.EnableSending(false);
						
						ClxPPPStatus cStatus = m_cHost.GetStatusPacket(true);
						
						m_cHost.EnableSending(true);
						
						//Only save the last web-sync time if this wasn't a restart, so we can force it to a new sync during a restart  
						if (!m_bRestartingService)
							m_lLastSyncTimeWeb = cStatus.m_dtLastFileUpdatedTime.getTime();
						//While waiting for the PC the HH changes were not sent, so keep their start time
						if (iSyncResult != 1000004)
							m_lLastSyncTime = System.currentTimeMillis();
						//Flag the sync as OK
						m_bLastSyncSucceeded = true;
						
						Log.d(TAG, "Sync successful, saving last modified times");
					}
					else {
						m_bLastSyncSucceeded = false;
					}
				}
				else {
					Log.d(TAG, "Lock failed! Aborting sync");
					iSyncResult = 1000003;
				}
			}
			else {
				Log.d(TAG, "Logon failed with result " + iSyncResult);
			}
		}
		catch(Exception e) {
			iSyncResult = 4000001;
			Log.e(TAG, "sync()", e);
		}
		
		//Use the host's error code if no other result was set, and of course if we are canceling...
		if (m_cHost != null && m_cHost.GetLastError() != 0 && iSyncResult == 0) {
			iSyncResult = m_cHost.GetLastError();
		}
		
		if (m_bCancel) {
			iSyncResult = 1000001;
		}
		
		Log.d(TAG, "SYNC END (" + new Date(System.currentTimeMillis()).toString() + ")");

		//If the sync was successful reset flags
		if (iSyncResult == 0) {
			//If we reread the PC, wait for the PC through a sync/reread cycle
			if (m_bRereadPC)
				m_bWaitForPC = true;

			//Make sure these flags are reset, since if we reread and succeed we don't want to reread again
			//during the next sync
			m_bRereadHH = false; 
			m_bRereadPC = false;
			m_bPurgeHH = false;
		}
		
		//Save any settings that may have changed during the sync
		saveSettings();

		// Result 1 skips the log upload. When login info is missing, m_cHost was never created.
		if (Log.isEnabled() && iSyncResult != 1) {
			Log.d(TAG, "*** Saving log to server ***");
			if (m_cHost != null)
				m_cHost.SaveLog();
		}

		//If we did sync at least one packet to either the web/PC, set the flag to sync the changes
		//to the Android service
		if (m_bRestartingService == false && m_bCancel == false && 
			(m_iPacketsSyncedToWeb > 0 || m_iPacketsSyncedToPC > 0)) {
			
			if (m_bSyncToAndroidContact)
				AndroidSyncService.setFlagContactsToAndroid(true);
			if (m_bSyncToAndroidCalendar)
				AndroidSyncService.setFlagCalendarToAndroid(true);

			DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30000L, "PPPSync.sync() end of ppp sync");
		}
		
		//Clear the temporary contact next actions
		if (App.DB != null)
			App.DB.clearContactNextAction();
		
		updateChangedLinkedContactIds();

		// On a restart no completion stage is shown, but onComplete still runs before the service
		// restarts.
		if (!m_bRestartingService)
			updateDisplay(STAGE_COMPLETE, 1, 1);
		
		onComplete();
		
		if (m_bRestartingService)
			restartWirelessSyncService();
	
		//Record when this sync ran
		App.setPrefLong(m_cContext, "lastSyncCLSH", System.currentTimeMillis());
		
		Log.d(TAG, "sync() returning " + iSyncResult);
		
		return iSyncResult;
	}
	
	private void loadSettings()
	{
		// Load all our settings
		if(App.DB != null)
		{
			m_sUsername   = Encrypt.decrypt(App.DB.getPrefStr("wirelessUsername", ""));
			m_sPassword   = Encrypt.decrypt(App.DB.getPrefStr("wirelessPassword", ""));
			m_sCompanyCode= App.DB.getPrefStr("wirelessCompanyCode", "");
			m_lLastSyncTimeWeb=App.DB.getPrefLong("wirelessLastSyncTimeWeb", 0);
			m_lLastSyncTime	  =App.DB.getPrefLong("wirelessLastSyncTime", 0);
			m_lLastPacketNumber=App.DB.getPrefLong("wirelessLastPacketNumber", 0);
			m_lLastPacketNumberA=App.DB.getPrefLong("wirelessLastPacketNumberA", 0);
			m_lLastPacketNumberD=App.DB.getPrefLong("wirelessLastPacketNumberD", 0);
			m_lLastPacketNumberT=App.DB.getPrefLong("wirelessLastPacketNumberT", 0);
			m_lLastPacketNumberM=App.DB.getPrefLong("wirelessLastPacketNumberM", 0);
			// Boolean preferences are stored as 1/0 longs; only exactly 1 reads as true here.
			m_bWaitForPC	  =App.DB.getPrefLong("wirelessWaitForPC", 0) == 1;
			m_bLastSyncSucceeded=App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1;
			m_bPurgeHH        =App.DB.getPrefLong("wirelessPurgeHHNextSync", 0) == 1;
			m_sExcludedCategoriesA = App.DB.getPrefStr("wirelessExcludedCategoriesA", "");
			m_sExcludedCategoriesD = App.DB.getPrefStr("wirelessExcludedCategoriesD", "");
			m_sExcludedCategoriesT = App.DB.getPrefStr("wirelessExcludedCategoriesT", "");
			m_sExcludedCategoriesM = App.DB.getPrefStr("wirelessExcludedCategoriesM", "");
			m_bSwitchDevices  = App.DB.getPrefLong("wirelessSwitchDevices", 0) == 1;
			m_sDisplayNamePC  = App.DB.getPrefStr("wirelessDisplayNamePC", "");
			m_bRereadHH       = App.DB.getPrefLong("wirelessRereadHHNextSync", 0) == 1;
			m_bRereadPC       = App.DB.getPrefLong("wirelessRereadPCNextSync", 0) == 1;
			m_lRestartOldLowPacket=App.DB.getPrefLong("wirelessRestartOldLowPacket", 0);
			m_lRestartOnType =App.DB.getPrefLong("wirelessRestartOnType", 0);
			
			// Credentials are trimmed after decryption, so stray whitespace in the stored values
			// never reaches the login.
			if(m_sUsername != null)
				m_sUsername = m_sUsername.trim();
			if(m_sPassword != null)
				m_sPassword = m_sPassword.trim();

			// Contacts default to syncing and calendar defaults to off. Either is forced off when
			// the platform store can't be synced.
			m_bSyncToAndroidContact = App.DB.getPrefLong("syncAndroidContactsToPC", 1) != 0;
			m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0) != 0;

			if(!App.isNativeContactsSyncable(m_cContext))
				m_bSyncToAndroidContact = false;
			if(!App.isNativeCalendarSyncable(m_cContext))
				m_bSyncToAndroidCalendar = false;
			
			// Default progress display mode
			m_iStageMode = 0;
			// Neither Android store syncing selects the progress table without Android stages.
			if(!m_bSyncToAndroidContact && !m_bSyncToAndroidCalendar)
				m_iStageMode = 1;
			
			// An empty company code is stored and sent as "-".
			if(m_sCompanyCode == null || m_sCompanyCode.length() == 0)
				m_sCompanyCode = "-";
			
			// If we wipe out the HH data then we might as well reread PC data.
			if(m_bPurgeHH == true)
				m_bRereadPC = true;
			
			m_bCreateCategoriesFromSync = App.getPrefBool("categoryCreateCategoriesFromSync");
			Log.d("PPPSync", "CreateCategoriesFromSync: " + m_bCreateCategoriesFromSync);
		}
	}
	
	private void saveSettings()
	{
		if(App.DB != null)
		{
			// All settings, packet numbers included, are written in one transaction so they are
			// committed together.
			App.DB.beginTransaction("saveSettings()");
			App.DB.setPrefStr("wirelessUsername", Encrypt.encrypt(m_sUsername));
			App.DB.setPrefStr("wirelessPassword", Encrypt.encrypt(m_sPassword));
			App.DB.setPrefStr("wirelessCompanyCode", m_sCompanyCode);
			App.DB.setPrefLong("wirelessLastSyncTimeWeb", m_lLastSyncTimeWeb);
			App.DB.setPrefLong("wirelessLastSyncTime", m_lLastSyncTime);
			App.DB.setPrefLong("wirelessWaitForPC", m_bWaitForPC?1:0);
			App.DB.setPrefLong("wirelessLastSyncSucceeded", m_bLastSyncSucceeded ? 1 : 0);
			App.DB.setPrefLong("wirelessPurgeHHNextSync", m_bPurgeHH ? 1 : 0);
			App.DB.setPrefStr("wirelessExcludedCategoriesA", m_sExcludedCategoriesA);
			App.DB.setPrefStr("wirelessExcludedCategoriesD", m_sExcludedCategoriesD);
			App.DB.setPrefStr("wirelessExcludedCategoriesT", m_sExcludedCategoriesT);
			App.DB.setPrefStr("wirelessExcludedCategoriesM", m_sExcludedCategoriesM);
			App.DB.setPrefLong("wirelessSwitchDevices", m_bSwitchDevices?1:0);
			App.DB.setPrefStr("wirelessDisplayNamePC", m_sDisplayNamePC);
			App.DB.setPrefLong("wirelessRereadHHNextSync", m_bRereadHH ? 1 : 0);
			App.DB.setPrefLong("wirelessRereadPCNextSync", m_bRereadPC ? 1 : 0);
			App.DB.setPrefLong("wirelessRestartOldLowPacket", m_lRestartOldLowPacket);
			App.DB.setPrefLong("wirelessRestartOnType", m_lRestartOnType);
			
			saveSettingLastPacketNumber(0);
			saveSettingLastPacketNumber(65);
			saveSettingLastPacketNumber(68);
			saveSettingLastPacketNumber(84);
			saveSettingLastPacketNumber(77);
			
			App.DB.endTransaction();
		}
	}
	
	// type is 0 for the overall packet number, otherwise the conduit code ('A', 'D', 'T', 'M')
	private void saveSettingLastPacketNumber(int type)
	{
		if(type == 0)
			App.DB.setPrefLong("wirelessLastPacketNumber", m_lLastPacketNumber);
		if(type == 65)
			App.DB.setPrefLong("wirelessLastPacketNumberA", m_lLastPacketNumberA);
		if(type == 68)
			App.DB.setPrefLong("wirelessLastPacketNumberD", m_lLastPacketNumberD);
		if(type == 84)
			App.DB.setPrefLong("wirelessLastPacketNumberT", m_lLastPacketNumberT);
		if(type == 77)
			App.DB.setPrefLong("wirelessLastPacketNumberM", m_lLastPacketNumberM);
	}

	public void cancel()
	{
		try
		{
			Log.d("PPPSync", "cancel()");
			// The flag is set before cancelling the Android syncs so it is already visible even if
			// one of those cancels throws.
			m_bCancel = true;
			
			// If we have an Android sync in progress then cancel it
			if(m_cContactsSync != null)
				m_cContactsSync.cancel();
			if(m_cCalendarSync != null)
				m_cCalendarSync.cancel();
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "cancel()", e);
		}
	}

	public boolean isCanceling()
	{
		return(m_bCancel);
	}

	private void checkConduitsForSync()
	{
		try
		{
			ClxPPPPacketInfo cInfo = m_cHost.GetIDPacketInfo(true);
			if(cInfo != null)
			{
				// A conduit missing from the ID packet turns its sync flag off. Nothing here turns
				// it back on.
				if(cInfo.m_sConduits.indexOf((int)'A') < 0)
				{
					m_bSyncA = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing contacts");
				}
				if(cInfo.m_sConduits.indexOf((int)'D') < 0)
				{
					m_bSyncD = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing events");
				}
				if(cInfo.m_sConduits.indexOf((int)'T') < 0)
				{
					m_bSyncT = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing todos");
				}
				if(cInfo.m_sConduits.indexOf((int)'M') < 0)
				{
					m_bSyncM = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing memos");
				}
				
				// Get any excluded categories
				String sExcludedCategories = cInfo.m_sExcludedCategories;
				// A null or empty list leaves the previously loaded exclusions untouched rather
				// than clearing them.
				if(sExcludedCategories != null && !sExcludedCategories.equals(""))
				{
					ClxStringToken cTokens = new ClxStringToken(sExcludedCategories, ',');
					String sToken;
					char   cCode;
					String sCategoryName;
					String sExcludedCategoriesA = "";
					String sExcludedCategoriesD = "";
					String sExcludedCategoriesT = "";
					String sExcludedCategoriesM = "";
					while(cTokens.hasMoreTokens() == true)
					{
						sToken = cTokens.getNextToken();
						
						// Each token is a one-letter conduit code, one separator character, then
						// the category name. "A:Work", "D:Home" and "A:Family" yield A =
						// "Work;Family" and D = "Home". A token shorter than two characters
						// throws, which aborts the rest of this method, including the product code
						// update. Unknown codes are dropped.
						cCode = sToken.charAt(0);
						sCategoryName = sToken.substring(2);
						switch(cCode)
						{
						case 'A':
							sExcludedCategoriesA += (sCategoryName + ";");
							break;
						case 'D':
							sExcludedCategoriesD += (sCategoryName + ";");
							break;
						case 'T':
							sExcludedCategoriesT += (sCategoryName + ";");
							break;
						case 'M':
							sExcludedCategoriesM += (sCategoryName + ";");
							break;
						}
					}
					
					// Remove the trailing ;
					if(sExcludedCategoriesA.length() > 0)
						sExcludedCategoriesA = sExcludedCategoriesA.substring(0, sExcludedCategoriesA.length()-1);
					if(sExcludedCategoriesD.length() > 0)
						sExcludedCategoriesD = sExcludedCategoriesD.substring(0, sExcludedCategoriesD.length()-1);
					if(sExcludedCategoriesT.length() > 0)
						sExcludedCategoriesT = sExcludedCategoriesT.substring(0, sExcludedCategoriesT.length()-1);
					if(sExcludedCategoriesM.length() > 0)
						sExcludedCategoriesM = sExcludedCategoriesM.substring(0, sExcludedCategoriesM.length()-1);
					
					m_sExcludedCategoriesA = sExcludedCategoriesA;
					m_sExcludedCategoriesD = sExcludedCategoriesD;
					m_sExcludedCategoriesT = sExcludedCategoriesT;
					m_sExcludedCategoriesM = sExcludedCategoriesM;
				}
				
				// Update the product key
				if(App.DB != null && cInfo.m_sProductCode != null && cInfo.m_sProductCode.length() > 0)
				{
					App.DB.setPrefStr("clProductCode", cInfo.m_sProductCode);
					App.DB.setPrefLong("clRegistered", cInfo.m_bRegistered ? 1 : 0);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "checkConduitsForSync()", e);
		}
	}
	
	private boolean isWebChanged()
	{
		boolean bTmp = false;
		
		try
		{
			// Disable sending while reading the status
			m_cHost.EnableSending(false);
			ClxPPPStatus status = m_cHost.GetStatusPacket();
			if(status != null)
			{
				// Any difference from the saved web sync time, earlier or later, counts as
				// changed. A missing status packet reports unchanged.
				if(status.m_dtLastFileUpdatedTime.getTime() != m_lLastSyncTimeWeb)
					bTmp = true;
			}
			else
			{
				Log.d("PPPSync", "isWebChanged() - failed to retrieve status packet");
			}
			
			// Turn sending on again
			m_cHost.EnableSending(true);
			
			Log.d("PPPSync", "isWebChanged() returning " + Boolean.valueOf(bTmp).toString());
		}
		catch(Exception ex)
		{
	    	Log.e("PPPSync", "isWebChanged()", ex);
		}
		
		return(bTmp);
	}

	private void logSettings()
	{
    	if(m_lLastSyncTime != 0)
    	{
	    	Date dtTmp = new Date(m_lLastSyncTime);
	    	Log.d("PPPSync", "[Settings] Last Sync Time: " + Helper.ConvertDate(dtTmp, Helper.FORMAT_CLFORMAT, false));
    	}
    	else
    		Log.d("PPPSync", "[Settings] Last Sync Time: Never");
    	
    	Log.d("PPPSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
    	Log.d("PPPSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
    	Log.d("PPPSync", "[Settings] Purge and Reload: " + String.valueOf(m_bPurgeHH));
    	Log.d("PPPSync", "[Settings] Login Name: " + m_sUsername);
    	Log.d("PPPSync", "[Settings] Company Code: " + m_sCompanyCode);
    	Log.d("PPPSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
    	Log.d("PPPSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar); 	
	}
	
	private void updateDisplay(int iStage, int iPercent)
	{
		// Progress is dropped when no callback is registered.
		if(m_cSyncCallback != null)
			m_cSyncCallback.onStage(iStage, iPercent);
	}
	
	private void updateDisplay(int iStage, int iNum, int iTotal)
	{
		int iPercent = calculatePercent(iStage, iNum, iTotal);
		updateDisplay(iStage, iPercent);
	}
	
	/**
	 * Maps progress within one stage onto the overall 0-100 bar. Stage 2 in mode 0 with iNum 50 of
	 * iTotal 100 gives 50% of the 20-to-25 span, so (5 * 50 / 100) + 20 = 22. An iStage outside
	 * 0-13 throws on the first array read and ends up returning 0.
	 */
	private int calculatePercent(int iStage, int iNum, int iTotal)
	{
		try
		{
			int iPercent = 0;
			int iStageTo = 0;
			int iStageFrom = m_Stages[iStage];
			
			// Calculate overall percentage completion
			if(iTotal > 0)
				iPercent = (iNum * 100) / iTotal;
			
			// Check the current display mode
			if(m_iStageMode == 1)
				iStageFrom = m_StagesNoAndroid[iStage];
			else if(m_iStageMode == 2)
				iStageFrom = m_StagesWifiToAndroid[iStage];
			
			// Obtain the percent the next stage starts at
			if(iStage+1 < m_Stages.length)
			{
				if(m_iStageMode == 1)
					iStageTo   = m_StagesNoAndroid[iStage+1];
				else if(m_iStageMode == 2)
					iStageTo   = m_StagesWifiToAndroid[iStage+1];
				else
					iStageTo   = m_Stages[iStage+1];
			}
			else
				iStageTo = 100; // They're on the last stage so they're complete
			
			// Scale the stage's progress into the range between this stage and the next
			if(iPercent > 0)
				iPercent = ((iStageTo - iStageFrom) * iPercent / 100) + iStageFrom;
			else
				iPercent = iStageFrom;
			
			return(iPercent);
		}
		catch(Exception ex)
		{
			Log.e("PPPSync", "calculatePercent()", ex);
			return(0);
		}
	}

	
	/**
	 * Process the packets received from the PC
	 */
	private void processChangesFromWeb()
	{
    	// Character codes of the conduit letters, in processing order A, D, T, M.
    	int[] iType = new int[] { 65, 68, 84, 77 };
		
		try
		{
			// Keep a record of the last time we synced with the PC
			long lLastPcSync = System.currentTimeMillis();
			// Recorded before any packet is read, so it is saved even if processing fails or is
			// cancelled.
			App.DB.setPrefLong("lastSync_PcTime", lLastPcSync);
			Log.d("PPPSync", "Setting Last PC Sync time: " + lLastPcSync);

			// Sync down contact, calendar, memo, and to do changes
			if (m_cHost.IsCurrentTypeSupported() == true)
				iType = new int[] {65, 68, 84, 77};
			else
				iType = new int[] {65};
			// The display stage order differs from the processing order: T is stage 3 and M is
			// stage 4.
			int iTypeStage = 0;
			
			// Also stops once a restart has been requested by the 10-packet limit.
			for (int i = 0; i < iType.length && m_bRestartingService == false; i++)
			{   
				switch(iType[i])
				{
					case 65:
		    	        iTypeStage = STAGE_PROCESS_CHANGES_CONTACTS;
		    	        break;
		            case 68:
		    	        iTypeStage = STAGE_PROCESS_CHANGES_EVENTS;
		    	        break;
		            case 77:
		    	        iTypeStage = STAGE_PROCESS_CHANGES_MEMOS;
		    	        break;
		            case 84:
		    	        iTypeStage = STAGE_PROCESS_CHANGES_TODOS;
		    	        break;
				}
				updateDisplay(iTypeStage, 0, 0);
					
				// Returning here skips updateUserLabels.
				if (m_bCancel == true)
				{
					Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
					return;
				}
				
				Log.d("PPPSync", "Processing type " + (char)iType[i]);
	
				long lPacketNumber = 0;
				m_cHost.SetCurrentType(iType[i]);
	
				if (m_cHost.IsCurrentTypeSupported() == true)
				{
					switch(iType[i])
					{
						case 65:
							lPacketNumber = m_lLastPacketNumberA;
							break;
						case 68:
							lPacketNumber = m_lLastPacketNumberD;
							break;
						case 77:
							lPacketNumber = m_lLastPacketNumberM;
							break;
						case 84:
							lPacketNumber = m_lLastPacketNumberT;
							break;
					}
				}
				else
					lPacketNumber = m_lLastPacketNumber; // Hot sync packet number
	
				long lHighestPacketNumber = m_cHost.GetHighestPacketNumber();
				long lLowestPacketNumber = m_cHost.GetLowestPacketNumber();
	            Log.d("PPPSync", "------------- Processing packets " + lLowestPacketNumber + " to " + lHighestPacketNumber + " -------------");
	            
	            // Debug only: reread everything from packet 1 and keep packets on the host.
	            if (DEBUG_READ_ALL_PACKETS == true)
	            	lPacketNumber = 1;
				
	            Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
				// If the last packet number is out of sync with the host, start from the lowest packet
				if (lLowestPacketNumber < lPacketNumber && m_bLastSyncSucceeded == true)
				{
					// Restart just below the host's lowest packet so ParsePacket(lPacketNumber+1)
					// begins there. For example, a stored 50 and a lowest of 12 give 11. This only
					// happens when the last sync succeeded and the host reports a lowest packet.
					if (lLowestPacketNumber > 0)
					{
						Log.d("PPPSync", "WARNING!! Packet numbering is off, using lowest packet number instead");
						lPacketNumber = lLowestPacketNumber - 1;
                        Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
					}
				}
	
				// Scale the packet number to be 0 based as the packet numbers are in no particular order
				long lPacketNumberOnlyThisSync = lLowestPacketNumber;
				int iOnPacket2 = 0;
				// If the m_lRestartOldLowPacket variable is set we are in the middle
				// of a restart between packet batches, so use this number to keep
				// track of the unsynced packets which does not include the packets
				// that we have already synced this sync
				if (m_lRestartOldLowPacket > 0 && m_lRestartOnType == iType[i])
				{
				    Log.d("PPPSync", "Restoring old lowest packet number from restart: " + m_lRestartOldLowPacket);
					lPacketNumberOnlyThisSync = m_lRestartOldLowPacket;
					// Packets already consumed before the restart. For example, an old low of 100
					// and a current lowest of 110 resume progress at packet 10.
					iOnPacket2 = (int)(lLowestPacketNumber - m_lRestartOldLowPacket);
				}
	            
	            int iPacketCount2 = 0;
				// Find the first packet to process and start from there
	            long lPacketBegin = m_cHost.ParsePacket(lPacketNumber+1);
	            // A result of zero or less means no packet was found and the loop below never
	            // runs. Otherwise, for example, highest 20 and begin 15 give 6 packets.
	            if (lPacketBegin > 0)
	            	iPacketCount2 = (int)(lHighestPacketNumber - lPacketBegin)+1;
	            // If we are restarting the sync after a half way point only count the current packet to 
	            // make the watermark the correct number
	            if (m_lRestartOldLowPacket > 0)
	            	iPacketCount2 = (int)(lHighestPacketNumber - lPacketNumberOnlyThisSync)+1;
			
	            long lHighestPacketRead = 0;
	            int iPacketsDone = 0;
			    Log.d("PPPSync", "iOnPacket = " + iOnPacket2 + ", iPacketCount = " + iPacketCount2);
				while (lPacketBegin > 0)
				{
					if (m_bCancel == true)
					{
						Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
						// break rather than return, so the packets already read are still removed
						// and saved below.
						break;
					}

					// After 10 packets stop and mark the service for restart, remembering where we were
        			if (iPacketsDone >= 10)
        			{
        				m_bRestartingService = true;
        				m_lRestartOldLowPacket = lPacketNumberOnlyThisSync;
        				m_lRestartOnType = iType[i]; 
        			}

        			if (m_bRestartingService == true)
        			{
        				break;
        			}
        			
					processUpdatePacket(iOnPacket2, iPacketCount2);
					m_iPacketsSyncedToPC++;
	
					int iError = m_cHost.GetLastError();
					if (iError == 0)
					{
						m_bWaitForPC = false;
	
						// Packet numbers are not guaranteed to be in order, so keep the maximum
						// rather than the last one.
						if (lPacketBegin > lHighestPacketRead)
							lHighestPacketRead = lPacketBegin;
						
						lPacketBegin = m_cHost.ParsePacket(lPacketBegin+1);					
						iOnPacket2++;
			            updateDisplay(iTypeStage, iOnPacket2, iPacketCount2);
			            iPacketsDone++;
	
	                    // Persist after every packet so an interrupted run resumes after the last
	                    // completed packet instead of replaying the batch.
	                    if (m_cHost.IsCurrentTypeSupported() == true)
	            		{
	    					switch(iType[i])
	    					{
	    						case 65:
	    							m_lLastPacketNumberA = lHighestPacketRead;
	    							break;
	    						case 68:
	    							m_lLastPacketNumberD = lHighestPacketRead;
	    							break;
	    						case 77:
	    							m_lLastPacketNumberM = lHighestPacketRead;
	    							break;
	    						case 84:
	    							m_lLastPacketNumberT = lHighestPacketRead;
	    							break;
	    					}
            				saveSettingLastPacketNumber(iType[i]);
	            		}
	            		else
	            		{
	            			m_lLastPacketNumber = lHighestPacketRead;
            				saveSettingLastPacketNumber(0);
	            		}
					}
					else
					{
						// On a host error the watermark is not advanced, so this packet is read
						// again on the next run.
						break;
					}
				}
				// Remember that we are not restarting this sync so we don't start mid type changes again
				if (m_bRestartingService == false && iType[i] == m_lRestartOnType)
				{
					m_lRestartOnType = 0;
					m_lRestartOldLowPacket = 0;
				}
	
				if (lHighestPacketRead > 0)
				{
					// A cancel can stop processUpdatePacket partway through a packet's records, so
					// back off by one to keep that last packet on the host and unmarked as read.
					if (m_bCancel == true)
						lHighestPacketRead--;
					
					// Remove the packets that have been processed
					if (DEBUG_READ_ALL_PACKETS == false)
						m_cHost.RemoveOldPackets(lHighestPacketRead, ClxPPPHostService.REMOVEFLAG_OTHERSIDE);
	
	                // Stored again because the value may have been decremented after a cancel.
	                if (m_cHost.IsCurrentTypeSupported() == true)
	        		{
						switch(iType[i])
						{
							case 65:
								m_lLastPacketNumberA = lHighestPacketRead;
								break;
							case 68:
								m_lLastPacketNumberD = lHighestPacketRead;
								break;
							case 77:
								m_lLastPacketNumberM = lHighestPacketRead;
								break;
							case 84:
								m_lLastPacketNumberT = lHighestPacketRead;
								break;
						}
	        			saveSettingLastPacketNumber(iType[i]);
	        		}
	        		else
	        		{
	        			m_lLastPacketNumber = lHighestPacketRead;
	        			saveSettingLastPacketNumber(0);
	        		}
				}
			}

	        updateUserLabels();
			
			Log.d("PPPSync", "processChangesFromWeb() END");
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "processChangesFromWeb", e);
		}
	}
	
	/**
	 * Process the commands to send packets to the PC from the handheld
	 */
	private void processChangesFromHH()
	{
    	int[] iType = new int[] { 65, 68, 84, 77 };
		
		try
		{
            Log.d("PPPSync", "processChangesFromHH()");

            if (m_bCancel == true)
            {
                Log.d("PPPSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                return;
            }

            // Skipped once a purge command has arrived. The shown code never clears m_bPurged.
            if (m_bPurged == false)
                syncFromAndroidDb();

			for (int i = 0; i < iType.length; i++)
			{
				if (	(iType[i] == 65 && m_bSyncA == false) ||
						(iType[i] == 68 && m_bSyncD == false) ||
						(iType[i] == 84 && m_bSyncT == false) ||
						(iType[i] == 77 && m_bSyncM == false))
				{
					Log.d("PPPSync", "Skipping conduit " + (char)iType[i] + ", not enabled for sync");
				}
				else
				{
					switch(iType[i])
					{
						case 65:
			     	        Log.d("PPPSync", "----------------- Sending Contact Changes -----------------");
			                updateDisplay(STAGE_SEND_CONTACTS, 0, 0);
			    	        break;
			            case 68:
			    	        Log.d("PPPSync", "----------------- Sending Event Changes -----------------");
			                updateDisplay(STAGE_SEND_EVENTS, 0, 0);
			    	        break;
			            case 84:
			    	        Log.d("PPPSync", "----------------- Sending ToDo Changes -----------------");
			                updateDisplay(STAGE_SEND_TODOS, 0, 0);
			    	        break;
			            case 77:
			    	        Log.d("PPPSync", "----------------- Sending Memo Changes -----------------");
			                updateDisplay(STAGE_SEND_MEMOS, 0, 0);
			    	        break;
					}
	
					m_cHost.SetCurrentType(iType[i]);
	
			        int iCount = 0;
					// true only on the first call for each type.
					boolean bContinue = getNextRecord(iType[i], true);
					while (bContinue == true)
					{
						iCount++;
						if (m_bCancel == true)
						{
							Log.d("PPPSync", "ProcessChangesFromBB() returning early - m_bCancel = true");
							break;
						}
	
						bContinue = getNextRecord(iType[i], false);
					}
			        Log.d("PPPSync", "Finished processing " + iCount + " records");
				}
			}
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "processChangesFromHH()", e);
		}
	}
	
	/**
	 * Function that loops through a packet of records and saves to the handheld
	 * @param onPacket the current packet we are on, used for the progress bar only
	 * @param packetCount the total packet count, used for the progress bar only
	 */
	private void processUpdatePacket(int onPacket, int packetCount)
	{
		try
		{
		    Log.setLogStage(0);
            ClxPPPData cCommandRecord = m_cHost.ParseRecord();

            ClxPPPData cHeaderRecord = null;
            if (cCommandRecord != null)
            	cHeaderRecord = m_cHost.ParseRecord();

            // Get the packet size, used to show the percent of the packet being processed to the screen
            int iPacketSize = m_cHost.GetPacketSize();

			// The default of 2 is kept for "cal" records; an unknown type sets 0.
			int iStage = STAGE_PROCESS_CHANGES_EVENTS;
			if (cCommandRecord != null && cHeaderRecord != null)
			{				
			    Log.setLogStage(1);
				ClxStringToken cToken;
				// Data type 3 is decoded as UTF-8; anything else uses the platform default
				// charset.
				if (cCommandRecord.m_iDataType == 3)
					cToken = new ClxStringToken(new String(cCommandRecord.m_cbData, "UTF-8").trim(), '\t');
				else
					cToken = new ClxStringToken(new String(cCommandRecord.m_cbData).trim(), '\t');

                // Log the command so we know if a purge is being sent
				String sCommand = cToken.getNextToken().toLowerCase();
				// The first token is the command and the second is the record type, both compared
				// in lower case.
				String sType = cToken.getNextToken().toLowerCase();
				Log.d("PPPSync", "Packet type: " + sType + ", Command: " + sCommand); 
				Log.setLogStage(2);

				int iType = 0;
				if (sType.equals("addr"))
				{
					iType = 65;
					iStage = STAGE_PROCESS_CHANGES_CONTACTS;
				}
				else if (sType.equals("cal"))
				{
					iType = 68;
				}
				else if (sType.equals("todo"))
				{
					iType = 84;
					iStage = STAGE_PROCESS_CHANGES_TODOS;
				}
				else if (sType.equals("memo"))
				{
					iType = 77;
					iStage = STAGE_PROCESS_CHANGES_MEMOS;
				}
				else
				{
					iStage = 0;
				}
	            Log.setLogStage(3);

                if (iType != 0)
				{
                    Log.setLogStage(30001);

                    // Command is set to purge, purge the database
                    if (sCommand.equals("clxppp-purge") == true)
                    {
                        // Only call purge on types that are actually enabled
                        Log.setLogStage(30002);
                        if (m_bSyncA)
                            purgeHH(65);

                        Log.setLogStage(30003);
                        if (m_bSyncD)
                            purgeHH(68);

                        Log.setLogStage(30004);
                        if (m_bSyncT)
                            purgeHH(84);

                        Log.setLogStage(30005);
                        if (m_bSyncM)
                            purgeHH(77);

                        Log.setLogStage(30006);
                        m_bPurged = true;
                    }
                    Log.setLogStage(4);

					// Set up the header information so it can be used to import the records
					updateHeader(cHeaderRecord, iType);
					
					Log.setLogStage(5);
					ClxPPPData cRecord = m_cHost.ParseRecord();
			        int iRecordCount = 0;
					Log.setLogStage(6);
					while (cRecord != null && m_bCancel == false)
					{
						// Figure out how much of the packet has been processed
						int iPacketNumberPercent = ((m_cHost.GetPacketPosition()*100) / iPacketSize);
					
					    if (iRecordCount % 5 == 0 && iRecordCount > 0)
					    {
					        Log.d("PPPSync", "Processing record #" + iRecordCount + " in packet (Total synced: " + m_iSyncedRecordsToHH + ") (" + iPacketNumberPercent + "%)");
					    }
						// Progress is counted in hundredths of a packet. For example, packet 2 at
						// 50% of 4 packets gives 250 of 400.
						updateDisplay(iStage, calculatePercent(iStage, (onPacket * 100) + iPacketNumberPercent, packetCount * 100));
						
						// A failed record ends this packet; the remaining records are not read.
						if (updateRecord(cRecord, iType) == false)
							break;
						m_iSyncedRecordsToHH++;
						iRecordCount++;
						
						cRecord = m_cHost.ParseRecord();
						
						// Stop if there are too many records in the packet
						if (iRecordCount > 20000)
						{
							Log.d("PPPSync", "DejaLinkSync.ProcessUpdatePacket() - Ending early, too many records in packet");
							break;
						}
					}
                    Log.setLogStage(7);
				}
				else
				{
					// The packet type is not supported
					Log.d("PPPSync", "Unsupported application type: " + sType);
				}
			}
			else if (cCommandRecord != null && (cCommandRecord.m_iDataFlag & 2) != 0)
			{
				Log.d("PPPSync", "PC side requested resend of data, enabling reread flag");
				m_bRereadHH = true;
			}
			else
			{
				Log.d("PPPSync", "Failed to retrieve command/header records from packet");
			}
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "DejaLinkSync.ProcessUpdatePacket()", e);
		}
		Log.setLogStage(0);
	}

	private void purgeHH(int iType)
	{
		// Stays null when the type has no exclusion list, and the purge then removes all records.
		String[] sExcludedCategories = null;
		switch(iType)
		{
	        case 65:
	            if (m_sExcludedCategoriesA != null)
	                sExcludedCategories = m_sExcludedCategoriesA.split(";");
			      break;
	        case 68:
	            if (m_sExcludedCategoriesD != null)
	                sExcludedCategories = m_sExcludedCategoriesD.split(";");
			      break;
	        case 84:
	            if (m_sExcludedCategoriesT != null)
	                sExcludedCategories = m_sExcludedCategoriesT.split(";");
			      break;
	        case 77:
	            if (m_sExcludedCategoriesM != null)
	                sExcludedCategories = m_sExcludedCategoriesM.split(";");
			      break;
		}
		
		purgeHH(iType, sExcludedCategories);
	}
	
	/**
	 * Purge the database based on type 
	 * @param iType the type which is a conduit all caps character. 
	 */
	protected void purgeHH(int iType, String[] sExcludedCategories)
	{
		if (App.DB != null)
		{
			String sTable = null;
			switch(iType)
			{
		        case 65:
		            sTable = "contacts";
					break;
		        case 68:
		            sTable = "calendar";
					break;
		        case 77:
		            sTable = "memos";
					break;
				case 79:
		            sTable = "deals";
					break;
				case 72:
		            sTable = "history";
					break;
				case 84:
		            sTable = "tasks";
					break;
			}

			// If the list is empty pass null to purge otherwise the first item in the array is a blank string and
			// the records are all purged
			if (sExcludedCategories != null && (sExcludedCategories.length == 0 || (sExcludedCategories.length == 1 &&
                    sExcludedCategories[0].length() == 0)))
				sExcludedCategories = null;
			App.DB.purge(sTable, sExcludedCategories);
			// Conduit flags on categories are cleared only when each conduit keeps its own
			// categories.
			if (useOneCategoryForAllConduits() == false)
				clearCategoryConduits();
			
            // If syncing to the device contacts or calendar is enabled, remove those records too
            try
            {
                // The contacts purge gets the raw ';'-separated string, not the split array.
                if (iType == 65 && m_bSyncToAndroidContact)
                    m_cContactsSync.purgeContacts(m_sExcludedCategoriesA);
                else if (iType == 68 && m_bSyncToAndroidCalendar)
                    m_cCalendarSync.purgeAndroidCalendar();
            }
            catch(Exception e)
            {
                Log.e("PPPSync", "purgeHH()", e);
            }
			
            // When purging the contacts table the pictures stored on disk must be removed as well
			if (iType == 65)
				App.DB.removeUnusedPictures();
			
			if (iType == 68)
				App.DB.rebuildInternalEvents(getContext(), false);
			
			if (iType == 84)
				App.AlarmDB.deleteAllAlarms();
		}
	}

	private void clearCategoryConduits()
	{
		ContentValues values = new ContentValues();
		if (App.DB != null)
		{
			// Clear all conduit selections
			values.put("isContact", 0);
			values.put("isCalendar", 0);
			values.put("isTask", 0);
			values.put("isMemo", 0);
			values.put("isExpense", 0);
			
			// Only categories with specialCode 0 lose their conduit flags.
			String[] sArgs = new String[1];
			sArgs[0] = "0";
			App.DB.updateCategories(values, "specialCode=?", sArgs);
		}
	}

	/**
	 * Every new sync of a different type we have to setup the header information for
	 * the fields of this packet
	 * @param cRecord the header record
	 * @param iType the packet record type, ie contact, calendar, memo, etc. 
	 */
	private void updateHeader(ClxPPPData cRecord, int iType)
	{
		try
		{
			String sHeader = "";
			if (cRecord.m_iDataType == 3)
				sHeader = (new String(cRecord.m_cbData, "UTF-8")).toUpperCase();
			else
				sHeader = (new String(cRecord.m_cbData)).toUpperCase();
			
			// Make sure the first column maps to ACTION so the field positions line up with the
			// record columns.
			if (sHeader.indexOf("ACTION") < 0)
				sHeader = "ACTION\t" + sHeader;
			
			Hashtable<String, FieldInfo> cHash = null;
			
			// If the header doesn't map we just don't import any of the data
			switch(iType)
			{
	            case 65:        
					cHash = m_cHeaderMapA;
					break;
	            case 68:
	            	cHash = m_cHeaderMapD;
					break;
	            case 84:
	            	cHash = m_cHeaderMapT;
					break;
	            case 77:
	            	cHash = m_cHeaderMapM;
					break;
				case 72:
					cHash = m_cHeaderMapH;
					break;
				case 79:
					cHash = m_cHeaderMapO;
					break;
			}
			
			if (cHash != null)
			{
				// Replaced only when the type has a map; with no map the previous header's fields
				// stay in place.
				m_cHeaderFields = new Vector<FieldInfo>();
				ClxStringToken cToken = new ClxStringToken(sHeader.trim(), '\t');
				int iCount = 0;
				while (cToken.hasMoreTokens() == true)
				{
					FieldInfo cFieldInfo = cHash.get(cToken.getNextToken());
					if (cFieldInfo != null)
					{
						// The Vector grows so each field sits at its column index. Unknown column
						// names leave a null slot, so "ACTION\tX\tNAME" with X unknown puts NAME
						// at index 2.
						if (iCount >= m_cHeaderFields.size())
							m_cHeaderFields.setSize(iCount+1);
						m_cHeaderFields.set(iCount, cFieldInfo);
					}
					
					iCount++;
					
					// At most 151 columns (indices 0 to 150) are mapped.
					if (iCount > 150)
					{
						Log.d("PPPSync", "updateHeader() - Ending early, too many fields");
						break;
					}
				}
			}
			else
				Log.d("PPPSync", "WARNING!! cHash == null in updateHeader(), ignoring header packet");
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "updateHeader()", e);
		}
	}

	// Builds the field-name lookup tables for each record type, each only once
	private void setHeaderMaps()
	{
		// Every table is assigned before it is filled. If a put throws partway, that table stays
		// non-null but partial, and the null check keeps later calls from refilling it. The tables
		// after it stay null until the next call.
		try
		{
			if ( m_cHeaderMapA == null )
			{
				// 50 is only a starting capacity. This table holds well over a hundred entries and
				// Hashtable grows as needed. Hashtable refuses null keys and values, so every
				// entry here must be non-null.
				m_cHeaderMapA = new Hashtable<String,FieldInfo>(50);
				// UID (0, 6) and ACTION (100000, 7) have the same values in all six tables. So do
				// the 100004, 100005, 100007–100009 and 100035 entries wherever they appear.
				m_cHeaderMapA.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapA.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapA.put("SUFFIX", new FieldInfo(52));
				m_cHeaderMapA.put("NEWFNAME", new FieldInfo(13));
				m_cHeaderMapA.put("NEWLNAME", new FieldInfo(15));
				m_cHeaderMapA.put("MIDNAME", new FieldInfo(16));
				m_cHeaderMapA.put("SALUTATION", new FieldInfo(50));
				m_cHeaderMapA.put("FULLNAME", new FieldInfo(102));
				m_cHeaderMapA.put("EMAIL", new FieldInfo(9));
				m_cHeaderMapA.put("EMAIL2", new FieldInfo(10));
				m_cHeaderMapA.put("EMAIL3", new FieldInfo(11));
				m_cHeaderMapA.put("COMPANY", new FieldInfo(77));
				m_cHeaderMapA.put("TITLE", new FieldInfo(78));
				m_cHeaderMapA.put("NOTE", new FieldInfo(79));
				// USER1–USER9 run 117–125, but USER10–USER20 restart at 184–194, so the value
				// can't be computed from the number in the name.
				m_cHeaderMapA.put("USER1", new FieldInfo(117));
				m_cHeaderMapA.put("USER2", new FieldInfo(118));
				m_cHeaderMapA.put("USER3", new FieldInfo(119));
				m_cHeaderMapA.put("USER4", new FieldInfo(120));
				m_cHeaderMapA.put("USER5", new FieldInfo(121));
				m_cHeaderMapA.put("USER6", new FieldInfo(122));
				m_cHeaderMapA.put("USER7", new FieldInfo(123));
				m_cHeaderMapA.put("USER8", new FieldInfo(124));
				m_cHeaderMapA.put("USER9", new FieldInfo(125));
				m_cHeaderMapA.put("USER10", new FieldInfo(184));
				m_cHeaderMapA.put("USER11", new FieldInfo(185));
				m_cHeaderMapA.put("USER12", new FieldInfo(186));
				m_cHeaderMapA.put("USER13", new FieldInfo(187));
				m_cHeaderMapA.put("USER14", new FieldInfo(188));
				m_cHeaderMapA.put("USER15", new FieldInfo(189));
				m_cHeaderMapA.put("USER16", new FieldInfo(190));
				m_cHeaderMapA.put("USER17", new FieldInfo(191));
				m_cHeaderMapA.put("USER18", new FieldInfo(192));
				m_cHeaderMapA.put("USER19", new FieldInfo(193));
				m_cHeaderMapA.put("USER20", new FieldInfo(194));
				// LABEL1–LABEL9 run 100010–100018, then LABEL10–LABEL20 jump to 100036–100046.
				// 100019 belongs to HASPICTURE and 100035 to ATTACHMENTS, so a new label needs the
				// next free value, not index arithmetic.
				m_cHeaderMapA.put("LABEL1", new FieldInfo(100010));
				m_cHeaderMapA.put("LABEL2", new FieldInfo(100011));
				m_cHeaderMapA.put("LABEL3", new FieldInfo(100012));
				m_cHeaderMapA.put("LABEL4", new FieldInfo(100013));
				m_cHeaderMapA.put("LABEL5", new FieldInfo(100014));
				m_cHeaderMapA.put("LABEL6", new FieldInfo(100015));
				m_cHeaderMapA.put("LABEL7", new FieldInfo(100016));
				m_cHeaderMapA.put("LABEL8", new FieldInfo(100017));
				m_cHeaderMapA.put("LABEL9", new FieldInfo(100018));
				m_cHeaderMapA.put("LABEL10", new FieldInfo(100036));
				m_cHeaderMapA.put("LABEL11", new FieldInfo(100037));
				m_cHeaderMapA.put("LABEL12", new FieldInfo(100038));
				m_cHeaderMapA.put("LABEL13", new FieldInfo(100039));
				m_cHeaderMapA.put("LABEL14", new FieldInfo(100040));
				m_cHeaderMapA.put("LABEL15", new FieldInfo(100041));
				m_cHeaderMapA.put("LABEL16", new FieldInfo(100042));
				m_cHeaderMapA.put("LABEL17", new FieldInfo(100043));
				m_cHeaderMapA.put("LABEL18", new FieldInfo(100044));
				m_cHeaderMapA.put("LABEL19", new FieldInfo(100045));
				m_cHeaderMapA.put("LABEL20", new FieldInfo(100046));
				m_cHeaderMapA.put("CATEGORY", new FieldInfo(127));
				// WEBURL and WEBURLW carry identical values (95, 8, 5), so either header name ends
				// up in the same place.
				m_cHeaderMapA.put("WEBURL", new FieldInfo(95,8,5));
				m_cHeaderMapA.put("WEBURLH", new FieldInfo(96,8,4));
				m_cHeaderMapA.put("WEBURLW", new FieldInfo(95,8,5));
				m_cHeaderMapA.put("WEBURLO", new FieldInfo(97,8,7));
				m_cHeaderMapA.put("BIRTHDAY", new FieldInfo(105));
				m_cHeaderMapA.put("ANNIVERS", new FieldInfo(106));
				m_cHeaderMapA.put("IMADDRESS1", new FieldInfo(89));
				m_cHeaderMapA.put("IMADDRESS2", new FieldInfo(90));
				m_cHeaderMapA.put("IMADDRESS3", new FieldInfo(91));
				m_cHeaderMapA.put("IMLABEL1", new FieldInfo(86));
				m_cHeaderMapA.put("IMLABEL2", new FieldInfo(87));
				m_cHeaderMapA.put("IMLABEL3", new FieldInfo(88));
				m_cHeaderMapA.put("NICKNAME", new FieldInfo(19));
				m_cHeaderMapA.put("SPOUSE", new FieldInfo(107));
				m_cHeaderMapA.put("CHILDREN", new FieldInfo(104));
				m_cHeaderMapA.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapA.put("COLORINDEX", new FieldInfo(100005));
				// The second value 9 goes with LASTMODIFIED in every table, while the first value
				// differs per table (17 here, 8 in D, 18 in T).
				m_cHeaderMapA.put("LASTMODIFIED", new FieldInfo(17,9));
				m_cHeaderMapA.put("HASPICTURE", new FieldInfo(100019));
				m_cHeaderMapA.put("FILEAS", new FieldInfo(2));
				m_cHeaderMapA.put("PRIVATE", new FieldInfo(128));
				m_cHeaderMapA.put("DEPARTMENT", new FieldInfo(138));
				// Every phone name shares the leading 0, 1. The third value picks the kind and the
				// optional fourth orders entries of one kind. For example, CELLPHONE, MOBILE2 and
				// MOBILE3 are (0,1,2,1), (0,1,2,2) and (0,1,2,3).
				m_cHeaderMapA.put("WORKPHONE", new FieldInfo(0,1,3,1)); 
				m_cHeaderMapA.put("HOMEPHONE", new FieldInfo(0,1,1,1)); 
				m_cHeaderMapA.put("CELLPHONE", new FieldInfo(0,1,2,1));
				m_cHeaderMapA.put("MOBILE2", new FieldInfo(0,1,2,2));
				m_cHeaderMapA.put("MOBILE3", new FieldInfo(0,1,2,3));
				m_cHeaderMapA.put("PAGER", new FieldInfo(0,1,6));
				m_cHeaderMapA.put("WORKFAX", new FieldInfo(0,1,4));
				m_cHeaderMapA.put("HOMEFAX", new FieldInfo(0,1,5));
				m_cHeaderMapA.put("COMPANYPH", new FieldInfo(0,1,10));
				m_cHeaderMapA.put("ASSISTPH", new FieldInfo(0,1,19));
				m_cHeaderMapA.put("OTHERPHONE", new FieldInfo(0,1,7));
				m_cHeaderMapA.put("RADIOPHONE", new FieldInfo(0,1,14));
				m_cHeaderMapA.put("CARPHONE", new FieldInfo(0,1,9));
				m_cHeaderMapA.put("MAINPHONE", new FieldInfo(0,1,12));
				m_cHeaderMapA.put("WKPHONE2", new FieldInfo(0,1,3,2));
				m_cHeaderMapA.put("HMPHONE2", new FieldInfo(0,1,1,2));
				m_cHeaderMapA.put("WKPHONE3", new FieldInfo(0,1,3,3));
				m_cHeaderMapA.put("HMPHONE3", new FieldInfo(0,1,1,3));
				m_cHeaderMapA.put("USEPALMLBL", new FieldInfo(100020));
				// PALMPHONE1–7 take 100021–100027 and PALMLABEL1–7 the next seven, 100028–100034,
				// so the n-th label is its phone's value plus 7.
				m_cHeaderMapA.put("PALMPHONE1", new FieldInfo(100021));
				m_cHeaderMapA.put("PALMPHONE2", new FieldInfo(100022));
				m_cHeaderMapA.put("PALMPHONE3", new FieldInfo(100023));
				m_cHeaderMapA.put("PALMPHONE4", new FieldInfo(100024));
				m_cHeaderMapA.put("PALMPHONE5", new FieldInfo(100025));
				m_cHeaderMapA.put("PALMPHONE6", new FieldInfo(100026));
				m_cHeaderMapA.put("PALMPHONE7", new FieldInfo(100027));
				m_cHeaderMapA.put("PALMLABEL1", new FieldInfo(100028));
				m_cHeaderMapA.put("PALMLABEL2", new FieldInfo(100029));
				m_cHeaderMapA.put("PALMLABEL3", new FieldInfo(100030));
				m_cHeaderMapA.put("PALMLABEL4", new FieldInfo(100031));
				m_cHeaderMapA.put("PALMLABEL5", new FieldInfo(100032));
				m_cHeaderMapA.put("PALMLABEL6", new FieldInfo(100033));
				m_cHeaderMapA.put("PALMLABEL7", new FieldInfo(100034));
				m_cHeaderMapA.put("WORKADDR", new FieldInfo(62,2,2));  
				m_cHeaderMapA.put("ADDRESS1", new FieldInfo(71,2,2,1));
				m_cHeaderMapA.put("ADDRESS2", new FieldInfo(71,2,2,2));
				m_cHeaderMapA.put("ADDRESS3", new FieldInfo(71,2,2,3));
				m_cHeaderMapA.put("CITY", new FieldInfo(53,2,2));
				m_cHeaderMapA.put("STATE", new FieldInfo(68,2,2));
				m_cHeaderMapA.put("ZIP", new FieldInfo(74,2,2));
				m_cHeaderMapA.put("COUNTRY", new FieldInfo(56,2,2));
				m_cHeaderMapA.put("HOMEADDR", new FieldInfo(62,2,1));  
				m_cHeaderMapA.put("HOMEADDR1", new FieldInfo(71,2,1,1));
				m_cHeaderMapA.put("HOMEADDR2", new FieldInfo(71,2,1,2));
				m_cHeaderMapA.put("HOMEADDR3", new FieldInfo(71,2,1,3));
				m_cHeaderMapA.put("HOMECITY", new FieldInfo(53,2,1));
				m_cHeaderMapA.put("HOMESTATE", new FieldInfo(68,2,1));
				m_cHeaderMapA.put("HOMEZIP", new FieldInfo(74,2,1));
				m_cHeaderMapA.put("HOMECNTRY", new FieldInfo(56,2,1));
				m_cHeaderMapA.put("OTHERADDR", new FieldInfo(62,2,3));  
				m_cHeaderMapA.put("OTHERADDR1", new FieldInfo(71,2,3,1));
				m_cHeaderMapA.put("OTHERADDR2", new FieldInfo(71,2,3,2));
				m_cHeaderMapA.put("OTHERADDR3", new FieldInfo(71,2,3,3));
				m_cHeaderMapA.put("OTHERCITY", new FieldInfo(53,2,3));
				m_cHeaderMapA.put("OTHERSTATE", new FieldInfo(68,2,3));
				m_cHeaderMapA.put("OTHERZIP", new FieldInfo(74,2,3));
				m_cHeaderMapA.put("OTHERCNTRY", new FieldInfo(56,2,3));
				m_cHeaderMapA.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapA.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapA.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapA.put("ATTACHMENTS", new FieldInfo(100035));
			}

			if ( m_cHeaderMapD == null )
			{
				m_cHeaderMapD = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapD.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapD.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapD.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapD.put("LOCATION", new FieldInfo(18));
				m_cHeaderMapD.put("TYPE", new FieldInfo(5, 10));
				// A date header and its time header share the first value and differ only in the
				// second, 3 for the date and 4 for the time. ENDDATE/ENDTIME and the GMT pairs
				// follow the same rule.
				m_cHeaderMapD.put("STARTDATE", new FieldInfo(20, 3));
				m_cHeaderMapD.put("STARTTIME", new FieldInfo(20, 4));
				m_cHeaderMapD.put("ENDDATE", new FieldInfo(29, 3));
				m_cHeaderMapD.put("ENDTIME", new FieldInfo(29, 4));
				m_cHeaderMapD.put("HASALARM", new FieldInfo(100001)); 
				m_cHeaderMapD.put("ALARMTIME", new FieldInfo(6));
				m_cHeaderMapD.put("PRIVATE", new FieldInfo(24));
				m_cHeaderMapD.put("NOTE", new FieldInfo(17));
				m_cHeaderMapD.put("GMTSTARTDATE", new FieldInfo(3,3,1));
				m_cHeaderMapD.put("GMTSTARTTIME", new FieldInfo(3,4,1));           
				m_cHeaderMapD.put("GMTENDDATE", new FieldInfo(4,3,1));     
				m_cHeaderMapD.put("GMTENDTIME", new FieldInfo(4,4,1));   
				m_cHeaderMapD.put("CATEGORY", new FieldInfo(21));
				m_cHeaderMapD.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapD.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapD.put("LASTMODIFIED", new FieldInfo(8, 9));
				m_cHeaderMapD.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapD.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapD.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapD.put("EVENTTZ", new FieldInfo(14));
				m_cHeaderMapD.put("EVENTTZINFO", new FieldInfo(35));
				m_cHeaderMapD.put("COMPLETED", new FieldInfo(36, 10));
				m_cHeaderMapD.put("BUSYSTATUS", new FieldInfo(37));
				// All fourteen recurrence headers share (11, 5), and the third value 1–14 tells
				// them apart. A new one needs the next unused third value.
				m_cHeaderMapD.put("REPEAT", new FieldInfo(11, 5, 1));
				m_cHeaderMapD.put("INTERVAL", new FieldInfo(11, 5, 2));
				m_cHeaderMapD.put("DAYMASK", new FieldInfo(11, 5, 3));
				m_cHeaderMapD.put("DAYOFMONTH", new FieldInfo(11, 5, 4));
				m_cHeaderMapD.put("DAYOCCUR", new FieldInfo(11, 5, 5));
				m_cHeaderMapD.put("DAYTYPE", new FieldInfo(11, 5, 6));
				m_cHeaderMapD.put("MONTH", new FieldInfo(11, 5, 7));
				m_cHeaderMapD.put("REPTENDOPT", new FieldInfo(11, 5, 8));
				m_cHeaderMapD.put("OCCURS", new FieldInfo(11, 5, 9));
				m_cHeaderMapD.put("REPEATEND", new FieldInfo(11, 5, 10));
				m_cHeaderMapD.put("REPEATEXCEPTIONS", new FieldInfo(11, 5, 11));
				m_cHeaderMapD.put("ORIGDATE", new FieldInfo(11, 5, 12));
				m_cHeaderMapD.put("PARENTID", new FieldInfo(11, 5, 13));
				m_cHeaderMapD.put("REPTDAYOPT", new FieldInfo(11, 5, 14));
				m_cHeaderMapD.put("RDATE", new FieldInfo(13,0));
				m_cHeaderMapD.put("ATTACHMENTS", new FieldInfo(100035));
			}

			if ( m_cHeaderMapT == null )
			{
				m_cHeaderMapT = new Hashtable<String,FieldInfo>(50);
				// Insertion order has no effect on lookup, and Hashtable does not enumerate in
				// insertion order, so ACTION coming before UID here changes nothing.
				m_cHeaderMapT.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapT.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapT.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapT.put("PRIORITY", new FieldInfo(3));
				m_cHeaderMapT.put("PRIORITYSTRING", new FieldInfo(12));
				m_cHeaderMapT.put("PROJECT", new FieldInfo(20));
				m_cHeaderMapT.put("HASDUEDATE", new FieldInfo(100002)); 
				m_cHeaderMapT.put("DUEDATE", new FieldInfo(4, 3));
				m_cHeaderMapT.put("DUETIME", new FieldInfo(4, 4));
				m_cHeaderMapT.put("STARTDATE", new FieldInfo(13, 3));
				m_cHeaderMapT.put("STARTTIME", new FieldInfo(13, 4));
				m_cHeaderMapT.put("COMPLETE", new FieldInfo(5));
				m_cHeaderMapT.put("PERCENTCOMPLETE", new FieldInfo(11, 11));
				m_cHeaderMapT.put("STATUS", new FieldInfo(10));
				m_cHeaderMapT.put("CATEGORY", new FieldInfo(9));
				m_cHeaderMapT.put("HASALARM", new FieldInfo(100001));
				m_cHeaderMapT.put("ALARMDATE", new FieldInfo(8, 3));
				m_cHeaderMapT.put("ALARMTIME", new FieldInfo(8, 4));
				m_cHeaderMapT.put("PRIVATE", new FieldInfo(14));
				m_cHeaderMapT.put("MAXPRIORITY", new FieldInfo(100003));
				m_cHeaderMapT.put("NOTE", new FieldInfo(6));
				m_cHeaderMapT.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapT.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapT.put("LASTMODIFIED", new FieldInfo(18, 9));
				m_cHeaderMapT.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapT.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapT.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapT.put("RRULE", new FieldInfo(21));
				m_cHeaderMapT.put("REPEATSTART", new FieldInfo(22, 3));		
				m_cHeaderMapT.put("PARENTID", new FieldInfo(23));				
				m_cHeaderMapT.put("ATTACHMENTS", new FieldInfo(100035));
				m_cHeaderMapT.put("LOCATION", new FieldInfo(7));				
			}
			
			if ( m_cHeaderMapM == null )
			{
				m_cHeaderMapM = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapM.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapM.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapM.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapM.put("NEWNOTE", new FieldInfo(9));
				m_cHeaderMapM.put("NOTE", new FieldInfo(3));
				m_cHeaderMapM.put("CATEGORY", new FieldInfo(4));
				m_cHeaderMapM.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapM.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapM.put("LASTMODIFIED", new FieldInfo(7, 9));
				m_cHeaderMapM.put("PRIVATE", new FieldInfo(5));
				m_cHeaderMapM.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapM.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapM.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapM.put("ATTACHMENTS", new FieldInfo(100035));
			}
			
			if ( m_cHeaderMapH == null )
			{
				m_cHeaderMapH = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapH.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapH.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapH.put("LASTMODIFIED", new FieldInfo(5, 9));
				m_cHeaderMapH.put("PRIVATE", new FieldInfo(8));
				m_cHeaderMapH.put("SUBJECT", new FieldInfo(9));
				m_cHeaderMapH.put("CATEGORY", new FieldInfo(3));
				m_cHeaderMapH.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapH.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapH.put("NOTE", new FieldInfo(10));
				m_cHeaderMapH.put("TYPE", new FieldInfo(11, 11));
				m_cHeaderMapH.put("RESULT", new FieldInfo(35, 11));
				m_cHeaderMapH.put("TIMESTAMP", new FieldInfo(6, 9));
				m_cHeaderMapH.put("DURATION", new FieldInfo(7, 11));
				m_cHeaderMapH.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapH.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapH.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapH.put("ATTACHMENTS", new FieldInfo(100035));
			}
			
			if ( m_cHeaderMapO == null )
			{
				m_cHeaderMapO = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapO.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapO.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapO.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapO.put("NOTE", new FieldInfo(5));
				m_cHeaderMapO.put("CATEGORY", new FieldInfo(8));
				m_cHeaderMapO.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapO.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapO.put("LASTMODIFIED", new FieldInfo(16, 9));
				m_cHeaderMapO.put("PRIVATE", new FieldInfo(12));
				m_cHeaderMapO.put("OPENDATE", new FieldInfo(11, 9));
				m_cHeaderMapO.put("ESTIMATEDCLOSEDATE", new FieldInfo(3, 9));
				m_cHeaderMapO.put("ACTUALCLOSEDATE", new FieldInfo(4, 9));
				m_cHeaderMapO.put("STATUS", new FieldInfo(9));
				m_cHeaderMapO.put("STAGE", new FieldInfo(37));
				m_cHeaderMapO.put("SOURCE", new FieldInfo(18));
				m_cHeaderMapO.put("TOTAL", new FieldInfo(45));
				m_cHeaderMapO.put("PRICE", new FieldInfo(46));
				m_cHeaderMapO.put("CURRENCY", new FieldInfo(39));
				m_cHeaderMapO.put("USER1", new FieldInfo(40));
				m_cHeaderMapO.put("USER2", new FieldInfo(41));
				m_cHeaderMapO.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapO.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapO.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapO.put("ATTACHMENTS", new FieldInfo(100035));
			}
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so the caller cannot tell whether all six
			// tables were built.
			Log.e("PPPSync", "setHeaderMaps()", e);
		}
	}
    
	/**********************************************************
	* Used to parse incoming data and information
	* to the appropriate handler sub-function
	***********************************************************
	*/
	private boolean updateRecord(ClxPPPData cPPPData, int iRecordType)
	{
		try
		{
        	boolean     bReturn = true;
        	byte cbBuffer[] = cPPPData.m_cbData;
        	String      sData = "";
        	
    		// Data type 3 is decoded as UTF-8. Any other type uses the platform default charset.
    		if(cPPPData.m_iDataType == 3) // UTF-8 data
	    		sData = new String(cbBuffer,"UTF-8");
            else
            	sData = new String(cbBuffer);

        	// parse the response to get the fields
        	ArrayList<FieldInfo>    cFieldInfo = new ArrayList<FieldInfo>(); // list of the fields in this update
			ClxStringToken		   cStringToken = new ClxStringToken(sData, '\t');
			int                    iToken = 0;
			int                    iTokens = m_cHeaderFields.size();
			int                    iField = 0;
			String                 sCmd = null;
			String                 sWirelessID = null; // used to store the wireless_id when adding a new record
			String                 sTokenFirst = null;
            FieldInfo              cFieldInfoIndex = null;
            FieldInfo              cFieldInfo2 = null;

			while(cStringToken.hasMoreTokens())
			{
				// Tokens past the header field count have no field definition. They are still
				// consumed so the tokenizer stays in step with the header.
				if(iToken < iTokens)
					cFieldInfoIndex = m_cHeaderFields.get(iToken);
				else
					cFieldInfoIndex = null;
					
				if(cFieldInfoIndex != null)
				{
					// The header entry is a shared template for every record, so each value goes
					// into a copy.
					cFieldInfo2         = new FieldInfo(cFieldInfoIndex); 
					iField              = cFieldInfo2.m_iFieldType;
					cFieldInfo2.m_sData = translateToHH(cStringToken.getNextToken());

					// Only the final field is trimmed, which removes the line ending. Inner fields
					// keep their whitespace.
					if(!cStringToken.hasMoreTokens()) // last field, strip off trailing whitespace such as \r\n
						cFieldInfo2.m_sData = cFieldInfo2.m_sData.trim();

					cFieldInfo.add(cFieldInfo2);
                	
					switch(iField)
					{
						case 6: // wireless id field
							// If the header has several fields of this type, the last one wins.
							sWirelessID = cFieldInfo2.m_sData;
							break;
						
						case 7: // command field
							sCmd = cFieldInfo2.m_sData;
							break;
					}
					
					if(sTokenFirst == null)
						sTokenFirst = cFieldInfo2.m_sData;
				}
				else
					cStringToken.getNextToken(); // parse the token we are skipping
				
				iToken++;
				
				// At most 151 tokens are read; any further fields in the line are dropped without
				// being parsed.
				if(iToken > 150)
				{
					Log.d("PPPSync", "updateRecord() - Ending early, too many fields");
					break;
				}
			}
			
			// A first field starting with "clxppp" means a protocol command ended up inside record
			// data. The rest of the packet is ignored and false is returned; every other path
			// returns true.
			if(sTokenFirst.startsWith("clxppp"))
            {
				Log.d("PPPSync", "WARNING!! Found clxppp command in middle of packet! Ignoring remainder of packet");
                return(false);
            }
            
			// This is 0 when the wireless id has no local record yet, which is the usual case for
			// an "add".
			long                lModId = getAutoIdFromPPPId(iRecordType, sWirelessID);
            
            // Commands are matched case-insensitively. A missing or unknown command, or an
            // unlisted record type, changes nothing and still returns true.
            if(sCmd != null && (sCmd.equalsIgnoreCase("change") || sCmd.equalsIgnoreCase("add")))
            {
            	switch(iRecordType)
            	{
            		case 65: // CLU_ACCOUNT_RECORD
            			updateContact(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 68: // CLU_APPOINTMENT_RECORD
            			updateEvent(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 84: // CLU_TASK_RECORD
            			updateToDo(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 77: // CLU_MEMO
            			updateMemo(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 72: // CLU_HISTORY_RECORD
            			updateHistory(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            		case 79: // CLU_OPPORTUNITY_RECORD
            			updateOpportunity(lModId, sWirelessID, sCmd, cFieldInfo);
            			break;
            			
            	}
            }
            else if(sCmd != null && sCmd.equalsIgnoreCase("delete"))
            {
	        	switch(iRecordType)
	        	{
            		case 65: // CLU_ACCOUNT_RECORD
            			deleteContact(lModId, sWirelessID);
            			break;
            			
            		case 68: // CLU_APPOINTMENT_RECORD
            			deleteEvent(lModId, sWirelessID);
            			break;
            			
            		case 84: // CLU_TASK_RECORD
            			deleteToDo(lModId, sWirelessID);
            			break;
            			
            		case 77: // CLU_MEMO
            			deleteMemo(lModId, sWirelessID);
            			break;
            			
            		case 72: // CLU_HISTORY_RECORD
            			deleteHistory(lModId, sWirelessID);
            			break;
            			
            		case 79: // CLU_OPPORTUNITY_RECORD
            			deleteOpportunity(lModId, sWirelessID);
            			break;
            			
            	}
            }
            
			return(bReturn);
		}
		catch(Exception e)
		{
			// Any failure while parsing or applying the record is logged and reported as success,
			// so the caller keeps going.
			Log.e("PPPSync", "updateRecord()", e);
		}
		
		return(true);
	}

	/***********************************************************************
	* returns the autoid or 0 based on the input parameter
	************************************************************************
	*/
    protected long getAutoIdFromPPPId(int iRecordType, String sWirelessID)
    {
        Long lReturn = null;
        
    	// Record types not listed here always resolve to 0.
    	switch(iRecordType)
    	{
            case 65: // CLU_ACCOUNT_RECORD
            	// Each map is built once, on first use for its record type, and then reused for
            	// the rest of the sync.
            	if(m_mapWirelessToAutoidA == null)
            		m_mapWirelessToAutoidA = buildWirelessIdMap(65);
            	
            	lReturn = m_mapWirelessToAutoidA.get(sWirelessID);
            	break;
                        	
            case 68: // CLU_APPOINTMENT_RECORD
            	if(m_mapWirelessToAutoidD == null)
            		m_mapWirelessToAutoidD = buildWirelessIdMap(68);
            	
            	lReturn = m_mapWirelessToAutoidD.get(sWirelessID);
            	// Events not found by wireless id fall back to the temporary-id map, but only once
            	// that map exists.
            	if(lReturn == null && m_mapTempIDToAutoIDD != null)
            		lReturn = m_mapTempIDToAutoIDD.get(sWirelessID);
            	break;
    
            case 84: // CLU_TASK_RECORD
            	if(m_mapWirelessToAutoidT == null)
            		m_mapWirelessToAutoidT = buildWirelessIdMap(84);
            	
            	lReturn = m_mapWirelessToAutoidT.get(sWirelessID);
            	break;

            case 77: // CLU_MEMO
            	if(m_mapWirelessToAutoidM == null)
            		m_mapWirelessToAutoidM = buildWirelessIdMap(77);
            	
            	lReturn = m_mapWirelessToAutoidM.get(sWirelessID);
            	break;
            	
            case 72: // HISTORY
            	if(m_mapWirelessToAutoidH == null)
            		m_mapWirelessToAutoidH = buildWirelessIdMap(72);
            	
            	lReturn = m_mapWirelessToAutoidH.get(sWirelessID);
            	break;
            	
            case 79: // OPPORTUNITY
            	if(m_mapWirelessToAutoidO == null)
            		m_mapWirelessToAutoidO = buildWirelessIdMap(79);
            	
            	lReturn = m_mapWirelessToAutoidO.get(sWirelessID);
            	break;
    	}
    	
    	// If the record is not found the return 0
    	if(lReturn != null)
    		return(lReturn.longValue());
    	else
    		return(0);
    }
	
	/** Adds or updates a contact from the fields received from the PC **/
	protected  long updateContact(long lAutoId, String sWirelessId, String sWirelessId2, ArrayList<FieldInfo> fieldList) {
		int       i = 0;
		FieldInfo fieldInfo;
		String    sFieldName = null;
		
		ContentValues camps        = new ContentValues();
		String[]      sAddresses   = new String[3];
		String[]      sStreets     = new String[3];
		String[]      sStreets2    = new String[3];
		String[]      sStreets3    = new String[3];
		String[]      sCities      = new String[3];
		String[]      sStates      = new String[3];
		String[]      sZips        = new String[3];
		String[]      sCountries   = new String[3];
		String[]      sPhones      = new String[7];
		String[]      sPhoneTypes  = new String[7];
		int	          iType 	   = 0;
		int	          iPos 		   = 0;
		int	          iEmailType   = 0;
		int		      iCurCampo2   =  1;
		int	          iCurCampo3   =  1;
		int	          iIMAccount   =  0;
		int	          iIMLabel     =  0;
		int	          iIMProtocol  =  0;
		boolean       bUsePPPTIs   = false;
		String        sDisplayName = null;
		String        sCustom1Name = null;
		String        sCustom2Name = null;
		String        sCategoryNames = null;
		
		String sLinkNames  = null;
		String sLinkPhones = null;
		String sLinkEmails = null;
	
		String sName = null;
		
		for(i = 0; i < fieldList.size(); i++) {
			fieldInfo = fieldList.get(i);
			sFieldName = null;
	
			// Only IDs below 100000 index FIELDS_ALL. For higher IDs sFieldName stays null, so
			// each of them needs its own branch rather than the generic type 0 put.
			if(fieldInfo.m_lFieldID < 100000)
				sFieldName = ClxContacts.Fields.FIELDS_ALL[(int)fieldInfo.m_lFieldID];
			
			if(fieldInfo.m_lFieldID == 117) {
				Log.d("PPPSync", "User1: " + fieldInfo.m_sData);
			}
				
			// Types 6 and 7 are ignored before any ID check. The log for 117 still runs.
			if(fieldInfo.m_iFieldType == 7 || fieldInfo.m_iFieldType == 6) {
				// fields of these types are skipped
			} else if(fieldInfo.m_lFieldID == 105 || fieldInfo.m_lFieldID == 106) {
				// An empty date passes null to the conversion instead of parsing.
				camps.put(sFieldName, ClxContacts.convertBirthdayAnniversary(fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 0
						? Helper.ConvertDate(fieldInfo.m_sData, Helper.FORMAT_CPSFORMAT, false) : null));
			} else if(fieldInfo.m_lFieldID == 127) {
				sCategoryNames = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100004) {
				sCustom1Name = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100005) {
				sCustom2Name = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 2) {
				if(fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 0 && !fieldInfo.m_sData.equals("-")) {
					sDisplayName = fieldInfo.m_sData;
				}
			} else if ((fieldInfo.m_lFieldID >= 100010 && fieldInfo.m_lFieldID <= 100018)
					|| (fieldInfo.m_lFieldID >= 100036 && fieldInfo.m_lFieldID <= 100046)) {
				
				// Label positions run 100010 to 0, 100011..100018 to 1..8 and 100036..100046 to
				// 9..19, which fits the 20 slots of m_sUserLabels.
				switch((int)fieldInfo.m_lFieldID) {
					case 100011: iPos = 1; break;
					case 100012: iPos = 2; break;
					case 100013: iPos = 3; break;
					case 100014: iPos = 4; break;
					case 100015: iPos = 5; break;
					case 100016: iPos = 6; break;
					case 100017: iPos = 7; break;
					case 100018: iPos = 8; break;
					case 100036: iPos = 9; break;
					case 100037: iPos = 10; break;
					case 100038: iPos = 11; break;
					case 100039: iPos = 12; break;
					case 100040: iPos = 13; break;
					case 100041: iPos = 14; break;
					case 100042: iPos = 15; break;
					case 100043: iPos = 16; break;
					case 100044: iPos = 17; break;
					case 100045: iPos = 18; break;
					case 100046: iPos = 19; break;
					default: iPos = 0; break;
				}
				
				// m_sUserLabels lives across calls, so a label is only set while the stored one is
				// still default. A later contact cannot replace it.
				if(fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 0 && !fieldInfo.m_sData.equals("-")
						&& isUserLabelDefault(m_sUserLabels[iPos]))
				{
					m_sUserLabels[iPos] = fieldInfo.m_sData;
				}
			} else if(fieldInfo.m_lFieldID == 86
					|| fieldInfo.m_lFieldID == 87
					|| fieldInfo.m_lFieldID == 88) {
				if(fieldInfo.m_lFieldID == 86)
					iIMAccount = 1;
				else if(fieldInfo.m_lFieldID == 87)
					iIMAccount = 2;
				else if(fieldInfo.m_lFieldID == 88)
					iIMAccount = 3;
				
				if(fieldInfo.m_sData == null || fieldInfo.m_sData.length() <= 0) {
					camps.put(ClxContacts.Fields.getIMLabel(iIMAccount), 1);
					camps.put(ClxContacts.Fields.getIMServiceProtocol(iIMAccount), 1);
				} else {
					// label and protocol carry over from the previous IM field when the service is unknown
					int        label    = iIMLabel;
					String     custom   = null;
					
					if(fieldInfo.m_sData.equalsIgnoreCase("IM")) {
						if(iIMAccount == 1)
							label = 1;
						else if(iIMAccount == 2)
							label = 0;
						else if(iIMAccount == 3)
							label = 2;
						// "IM" stores protocol -1 with a custom label: "IMChat" for account 1,
						// "IMChat2" or "IMChat3" otherwise.
						iIMProtocol = -1;
						if(iIMAccount > 1)
							custom = "IMChat" + Integer.toString(iIMAccount);
						else
							custom = "IMChat";
					} else if(fieldInfo.m_sData.equalsIgnoreCase("AIM")) {
						label = 1;
						iIMProtocol = 0;
					} else if(fieldInfo.m_sData.equalsIgnoreCase("MSN")) {
						label = 1;
						iIMProtocol = 1;
					} else if(fieldInfo.m_sData.equalsIgnoreCase("Yahoo")) {
						label = 1;
						iIMProtocol = 2;
					} else if(fieldInfo.m_sData.equalsIgnoreCase("AOL ICQ")) {
						label = 1;
						iIMProtocol = 6;
					}
					
					camps.put(ClxContacts.Fields.getIMLabel(iIMAccount), label);
					camps.put(ClxContacts.Fields.getIMServiceProtocol(iIMAccount), iIMProtocol);
					if(custom != null)
						camps.put(ClxContacts.Fields.getIMCustomLabel(iIMAccount), custom);
					
					iIMLabel = label;
				}
			} else if(fieldInfo.m_lFieldID == 100007) { // save these linked names for later
				sLinkNames = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100008) { // save these linked phones for later
				sLinkPhones = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100009) { // save these linked emails for later
				sLinkEmails = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100020) {
				if(fieldInfo.m_sData.equalsIgnoreCase("1"))
					bUsePPPTIs = true;
			} else if (fieldInfo.m_lFieldID >= 100021 && fieldInfo.m_lFieldID <= 100027) {
				// 100021 maps to 0 and 100022..100027 to 1..6, filling all seven entries of
				// sPhones. 203 does the same for the types.
				switch((int)fieldInfo.m_lFieldID) {
					case 100022: iPos = 1; break;
					case 100023: iPos = 2; break;
					case 100024: iPos = 3; break;
					case 100025: iPos = 4; break;
					case 100026: iPos = 5; break;
					case 100027: iPos = 6; break;
					default: iPos = 0; break;
				}
				
				sPhones[iPos]     = fieldInfo.m_sData;
			} else if (fieldInfo.m_lFieldID >= 100028 && fieldInfo.m_lFieldID <= 100034) {
				switch((int)fieldInfo.m_lFieldID) {
					case 100029: iPos = 1; break;
					case 100030: iPos = 2; break;
					case 100031: iPos = 3; break;
					case 100032: iPos = 4; break;
					case 100033: iPos = 5; break;
					case 100034: iPos = 6; break;
					default: iPos = 0; break;
				}
				
				sPhoneTypes[iPos] = fieldInfo.m_sData;
			} else if(fieldInfo.m_iFieldType == 0) {
				if(fieldInfo.m_lFieldID == 102) {
					sName = fieldInfo.m_sData;
					if(sDisplayName == null || sDisplayName.length() == 0)
						sDisplayName = fieldInfo.m_sData;
				}
				
				camps.put(sFieldName, fieldInfo.m_sData);
			} else if(fieldInfo.m_iFieldType == 8) {
				// Only three URL slots; later URLs are dropped.
				if(iCurCampo3 <= 3) {
					camps.put(ClxContacts.Fields.getURLURL(iCurCampo3), fieldInfo.m_sData);
					camps.put(ClxContacts.Fields.getURLLabel(iCurCampo3), fieldInfo.m_iFlag);
					iCurCampo3++;
				}
			} else if(fieldInfo.m_lFieldID == 100035) {
	
			} else if(fieldInfo.m_iFieldType == 1) {
				// At most 10 phone slots. Empty numbers are skipped without using a slot.
				if(iCurCampo2 <= 10) {
					if(!fieldInfo.m_sData.equalsIgnoreCase("")) {
						camps.put(ClxContacts.Fields.getPhoneValue(iCurCampo2), fieldInfo.m_sData);
						camps.put(ClxContacts.Fields.getPhoneLabel(iCurCampo2), fieldInfo.m_iFlag);
						iCurCampo2++;
					}
				}
			} else if(fieldInfo.m_iFieldType == 2) {
				// an unknown flag keeps the previous position
				switch(fieldInfo.m_iFlag) {
					case 1: iPos = 1; break; 
					case 2: iPos = 0; break;
					case 3: iPos = 2; break;
				}
				
				switch((int)fieldInfo.m_lFieldID) {
					case 53: sCities[iPos] = fieldInfo.m_sData; break;
					case 56: sCountries[iPos] = fieldInfo.m_sData; break;
					case 62: sAddresses[iPos] = fieldInfo.m_sData; break;
					case 68: sStates[iPos] = fieldInfo.m_sData; break;
					case 74: sZips[iPos] = fieldInfo.m_sData; break;
					case 71:
						if(fieldInfo.m_iFlag2 <= 1)
							sStreets[iPos] = fieldInfo.m_sData;
						else  if(fieldInfo.m_iFlag2 == 2)
							sStreets2[iPos] = fieldInfo.m_sData;
						else  if(fieldInfo.m_iFlag2 == 3)
							sStreets3[iPos] = fieldInfo.m_sData;
						break;
				}
			}
		}
		
		// Display name order: field 2 unless empty or "-", then field 102, then a name built from
		// first, middle, last and company.
		camps.put("displayText", (sDisplayName == null || sDisplayName.length() == 0 || sDisplayName.equals("-") ? ClxContacts.createFileAs(camps.containsKey("firstName") ? camps.getAsString("firstName") : null, camps.containsKey("middleName") ? camps.getAsString("middleName") : null, camps.containsKey("lastName") ?camps.getAsString("lastName") : null, camps.containsKey("companyName") ? camps.getAsString("companyName") : null) : sDisplayName));
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Handle writing out any phone numbers
		if(bUsePPPTIs == true) {
			// Restarts at phone slot 1, so these typed phones overwrite any type 1 phones written
			// during the field loop.
			iCurCampo2 = 1;
			for (i = 0; i < sPhones.length; i++) {
				if(sPhones[i].equals("") || sPhones[i].equals("-") || sPhoneTypes[i].equals("E-Mail"))
					continue;
				
				iType = 0;
										
				// Work 3, Home 1, Fax 4, Main 12, Pager 6, Mobile 2, anything else 7. Entries
				// typed "E-Mail" are skipped above.
				if (sPhoneTypes[i].equals("Work"))
					iType = 3;
				else if (sPhoneTypes[i].equals("Home"))
					iType = 1;
				else if (sPhoneTypes[i].equals("Fax"))
					iType = 4;
				else if (sPhoneTypes[i].equals("Main"))
					iType = 12;
				else if (sPhoneTypes[i].equals("Pager"))
					iType = 6;
				else if (sPhoneTypes[i].equals("Mobile"))
					iType = 2;
				else
					iType = 7;
				
				camps.put(ClxContacts.Fields.getPhoneValue(iCurCampo2), sPhones[i]);
				camps.put(ClxContacts.Fields.getPhoneLabel(iCurCampo2), iType);
				iCurCampo2++;
			}		
		}
		
		// see if we need to go through any remaining phone slots and clear them
		for (i = iCurCampo2; i <= 10; i++)
		{
			camps.put(ClxContacts.Fields.getPhoneValue(i), "");
			camps.put(ClxContacts.Fields.getPhoneLabel(i), 0);
		}
				
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Now write out address information
		int iAddress = 1;
		// Skipped addresses do not advance iAddress, so kept addresses are packed into slots 1 to
		// 3. A contact with only the second address writes it to slot 1.
		for(i = 0; i < 3; i++) {
			if((sStreets[i] == null || sStreets[i].equals("-")) && (sAddresses[i] == null || sAddresses[i].equals("-"))
					&& (sCities[i] == null || sCities[i].equals("-")) && (sStates[i] == null || sStates[i].equals("-"))
					&& (sZips[i] == null || sZips[i].equals("-")) && (sCountries[i] == null || sCountries[i].equals("-")))
				continue;
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			// First coalesce street, street2 and street3, into one variable
			String sStreet = (sStreets[i] == null ? "" : sStreets[i]);
			
			if(sStreets2[i] != null) {
				if(sStreet == null)
					sStreet = "";
				
				// A newline is added only when both sides are non-empty, so a missing line leaves
				// no blank line.
				if(sStreet != null && sStreet.length() > 0 && (sStreets2[i] != null && sStreets2[i].length() > 0))
					sStreet += "\n";
				
				sStreet += sStreets2[i];
			}
			
			if(sStreets3[i] != null) {
				if(sStreet == null)
					sStreet = "";
				
				if(sStreet != null && sStreet.length() > 0 && (sStreets3[i] != null && sStreets3[i].length() > 0))
					sStreet += "\n";
				
				sStreet += sStreets3[i];
			}
			
			// Index 0, 1 and 2 get labels 2, 1 and 3. With the flag mapping at 240 (1 to 1, 2 to
			// 0, 3 to 2), the stored label equals the incoming m_iFlag.
			switch (i) {
				case 0: iEmailType = 2; break;
				case 1: iEmailType = 1; break;
				case 2: iEmailType = 3; break;
			}
			
			// Create free form address if we don't have it
			if(sAddresses[i] == null || sAddresses[i].length() == 0)
				sAddresses[i] = ClxContacts.createFullAddress(sStreet, sCities[i], sStates[i], sZips[i], sCountries[i]);
			
			// Now put the address fields into the values for the database
			if(sAddresses[i] != null)
				camps.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddress), sAddresses[i]);
			if(sStreet != null)
				camps.put(ClxContacts.Fields.getAddressStreetAddress(iAddress), sStreet);
			if(sCities[i] != null)
				camps.put(ClxContacts.Fields.getAddressCity(iAddress), sCities[i]);
			if(sStates[i] != null)
				camps.put(ClxContacts.Fields.getAddressState(iAddress), sStates[i]);
			if(sZips[i] != null)
				camps.put(ClxContacts.Fields.getAddressZipCode(iAddress), sZips[i]);
			if(sCountries[i] != null)
				camps.put(ClxContacts.Fields.getAddressCountry(iAddress), sCountries[i]);
			camps.put(ClxContacts.Fields.getAddressLabel(iAddress), iEmailType);
			
			// clear map info when there is no address
			if(sAddresses[i] == null || sAddresses[i].length() == 0) {
				camps.put(ClxContacts.Fields.getAddressLatitude(iAddress), 0);
				camps.put(ClxContacts.Fields.getAddressLongitude(iAddress), 0);
				camps.put(ClxContacts.Fields.getAddressMapFile(iAddress), 0);
				camps.put(ClxContacts.Fields.getAddressMapFileOther(iAddress), 0);
			}
	
			iAddress++;
		}
		
		///////////////////////////////////////////////////////////////////////////////////////////////
		// Save categories.  We will save a string with all the category names in the multiCategory
		// field as well as make sure the category exist in the local database.
		if(sCategoryNames != null && !sCategoryNames.equals("-")) {
			// "-" means no categories. The category table is only touched when the normalized
			// string is non-empty.
			sCategoryNames = normalizeCategoryFromPC(sCategoryNames);
			
			camps.put("clxcategory", Categories.getFirstCategory(sCategoryNames, ";"));
			camps.put("multiCategory", sCategoryNames);
			
			if(sCategoryNames.length() > 0) {
				addOrUpdateCategories(sCategoryNames, sCustom1Name, sCustom2Name, 1);
			}
		}
		
		camps.put("emailLabel1", 2);
		camps.put("emailLabel2", 1);
		camps.put("emailLabel3", 3);
		
		// flag whether this record has notes
		if(camps.containsKey("notes") && camps.getAsString("notes").length() > 0)
			camps.put("hasNote", 1);
		else
			camps.put("hasNote", 2);
		
		// new records get the history flag
		if(lAutoId == 0)
			camps.put("hasHistory", 1);
		
		if(camps.containsKey("fullName"))
			camps.put("searchName", ClxContacts.getSearchName(camps.getAsString("fullName")));
		if(camps.containsKey("companyName"))
			camps.put("searchCompany", ClxContacts.getSearchCompany(camps.getAsString("companyName")));
		
		camps.put("clxdeleted", 0);
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Set the HH specific items
		if(sWirelessId != null)
			camps.put("wirelessID", sWirelessId);
		// Uses the sync start rather than the current time, so every record from one sync shares
		// the same modifiedHH.
		camps.put("modifiedHH", m_lSyncStart);
		camps.put("modifiedForAndroid", System.currentTimeMillis());
		
		if(App.DB != null) {
			// Runs before the duplicate lookup, so matching and writing both see only supported
			// columns.
			ClSqlDatabase.removeUnsupported(camps);
			
			if(lAutoId == 0) {
				// Try to find a duplicate record if we are adding
				long[] lAutoIds = App.DB.findDuplicateContacts(camps);
							
				if(lAutoIds != null && lAutoIds.length > 0) {
					for(long lId : lAutoIds) {
						// Unless dedupe to records of this sync is allowed, a candidate already
						// recorded in m_mapSyncedAutoidA is passed over, so two incoming records
						// never merge into one local record. If that map is null, every candidate
						// is passed over. The first candidate left wins.
						if(m_bAllowDedupeToRecordsThisSync == false) {
							// Skip candidates that were already synced earlier in this sync
							if(m_mapSyncedAutoidA == null 
									|| m_mapSyncedAutoidA.containsKey(lId) == true) {
								Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lId + ")");
								continue;
							}
						}
						lAutoId = lId;
						Log.d("PPPSync", "Found duplicate match (" + lAutoId + ")");
						break;
					}
				}
			}
			
			// createDate is set only when no existing or duplicate record was found.
			if(lAutoId == 0)
				camps.put("createDate", System.currentTimeMillis());
			
			if(lAutoId != 0) {
				Log.d("PPPSync", "updateContact() updating " + sName);
				
				if(App.DB.updateContact(lAutoId, camps) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else {
				Log.d("PPPSync", "updateContact() adding " + sName);
				
				lAutoId = App.DB.insertContact(camps);
				if(lAutoId < 0) {
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				} else {
					// The wireless ID is mapped only after a successful insert. Updates leave the
					// map unchanged.
					if(m_mapWirelessToAutoidA != null)
						m_mapWirelessToAutoidA.put(sWirelessId, lAutoId);
				}
			}
			
			///////////////////////////////////////////////////////////////
			// Remember the records synced this sync
			if(lAutoId >= 0) {
				// Recorded for both updates and inserts, which makes later contacts in this sync
				// skip this record as a duplicate.
				m_mapSyncedAutoidA.put(lAutoId, true);
				
				///////////////////////////////////////////////////////////////
				// If there were any contact links then save them to the link
				// list
				if((sLinkNames != null && sLinkNames.length() > 0) || 
						(sLinkPhones != null && sLinkPhones.length() > 0) || 
						(sLinkEmails != null && sLinkEmails.length() > 0))
				{
					// Links are queued with the local ID and resolved once all contacts are
					// synced, since linked contacts may not exist yet.
					LinkInfo linkInfo = new LinkInfo();
					linkInfo.lId = lAutoId;
					linkInfo.sNames = sLinkNames;
					linkInfo.sPhones = sLinkPhones;
					linkInfo.sEmails = sLinkEmails;
					m_listLinkInfo.add(linkInfo);
				}
			}
		}
		
		// Returns the local ID. It is negative when the insert failed and 0 when there is no
		// database and the record is new.
		return lAutoId;
	}

	/**
	 * Adds or updates one event from a list of sync fields. lEventsID_Android 0 means a new
	 * record, which may still be matched to an existing duplicate. Returns the autoid written, 0
	 * when no database is open for a new record, or a negative value when the insert fails.
	 */
	protected long updateEvent(long lEventsID_Android, String sWirelessID, String sTitle, ArrayList<FieldInfo> arValues) 
	{
		ContentValues cvValues = new ContentValues();
		
    	Hashtable<Long, String> htDates     = new Hashtable<Long, String>(); // Hashtable of dates
    	Hashtable<Long, String> htTimes     = new Hashtable<Long, String>(); // Hashtable of times
		RepeatInfo             oRepeatInfo  = new RepeatInfo();
		RecurringHelper        oRHelper     = new RecurringHelper();
		Calendar               oDate        = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		boolean bUpdate = (lEventsID_Android != 0);

		String  sColumnName       = null;
		String  sData             = null;
		String  sTimeZoneID       = null;
		String  sDescription      = null;
		
    	boolean bRepeating        = true;
    	int     iAlarmState       = 0; // -1 = leave alarm untouched, 0 = no alarm, 1 = alarm
		
    	String sCategoryMAE   = null;
    	String sCategoryUID   = null;
    	String sCategoryGroup = null;
    	
    	String sMultipleContactID   = null;
    	String sCompanyID = null;
    	String sAddressID = null;
    	
    	for (int iIndex = 0, iLength = arValues.size(); iIndex<iLength; iIndex++)
    	{
			FieldInfo oFieldInfo = arValues.get(iIndex);
			// Field IDs of 100000 and above have no column, so sColumnName keeps the previous
			// field's name; the branches for those IDs never use it.
			if (oFieldInfo.m_lFieldID < 100000) sColumnName = Events.Fields.FIELDS_ALL[(int)oFieldInfo.m_lFieldID];

    		// Field types 6 and 7 are not stored
    		if (oFieldInfo.m_iFieldType == 7 || oFieldInfo.m_iFieldType == 6)
    		{
    			continue;
    		}
    		else if (oFieldInfo.m_lFieldID == 100001)
    		{
    			// Alarm has three states: "-" leaves the stored alarm as it is, a true value turns
    			// the alarm on, and anything else turns it off.
    			if (oFieldInfo.m_sData.equals("-")) iAlarmState = -1;
    			else 
    			{
    				if (oFieldInfo.m_sData.equalsIgnoreCase("true") || 
    					oFieldInfo.m_sData.equalsIgnoreCase("yes") || 
    					oFieldInfo.m_sData.equalsIgnoreCase("1")
    					) 
    				{
    					iAlarmState = 1;
    				}
    				else 
    				{
    					iAlarmState = 0;
    				}
    			}
    		}
    		else if (oFieldInfo.m_lFieldID == 11)
    		{
    			if (oFieldInfo.m_sData != null && oFieldInfo.m_sData.equals("-"))
    			{ 
    	    		// A "-" repeat type turns off all recurrence, so no rrule, exceptions or
    	    		// parent are written.
    	    		if (oFieldInfo.m_iFlag == 1) bRepeating = false;
    	    		else if (oFieldInfo.m_iFlag == 13)
    	    		{
    	    			// Parent cleared
    	    			oRepeatInfo.m_sParentId = "-";
    	    		}
    			}
    			else if (oFieldInfo.m_sData != null && oFieldInfo.m_sData.length() > 0)
    			{
		    		switch(oFieldInfo.m_iFlag)
		    		{
		    			case 12: oRepeatInfo.m_sOrigDate         = oFieldInfo.m_sData;                            break;
		    			case 13: oRepeatInfo.m_sParentId         = oFieldInfo.m_sData;                            break;
		    			// A value that is not a number makes parseInt throw, and the whole update
		    			// is abandoned.
		    			case 1:  oRepeatInfo.m_iRepeat           = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 10: oRepeatInfo.m_sRepeatEnd        = oFieldInfo.m_sData;                            break;
		    			case 2:  oRepeatInfo.m_iInterval         = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 9:  oRepeatInfo.m_iOccurs           = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 11: oRepeatInfo.m_sRepeatExceptions = oFieldInfo.m_sData;                            break;
		    			case 3:  oRepeatInfo.m_iDayMask          = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 4:  oRepeatInfo.m_iDayOfMonth       = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 5:  oRepeatInfo.m_iDayOccur         = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 6:  oRepeatInfo.m_iDayType          = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			// Converts a 1-based month to Calendar's 0-based month, e.g. "3" becomes 2
		    			// (March).
		    			case 7:  oRepeatInfo.m_iMonth            = Integer.parseInt(oFieldInfo.m_sData)-1;         break;  // Subtract 1 from this
		    			case 8:  oRepeatInfo.m_iReptEndOpt       = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 14: oRepeatInfo.m_iReptDayOpt       = Integer.parseInt(oFieldInfo.m_sData);           break;
	    			}
    			}
    		}
    		else if (oFieldInfo.m_lFieldID == 21)
    		{
    			sCategoryMAE = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100004)
    		{
    			sCategoryUID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100005)
    		{
    			sCategoryGroup = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100007)
    		{
    			sMultipleContactID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100008)
    		{
    			sCompanyID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100009)
    		{
    			sAddressID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 13)
    		{
    	    	oRHelper.parseRDate(oFieldInfo.m_sData);
    			cvValues.put(sColumnName, oRHelper.toRDate());
    		}
    		else if (oFieldInfo.m_lFieldID == 14)
    		{
    			sTimeZoneID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 37)
    		{
    			if (oFieldInfo.m_sData != null && oFieldInfo.m_sData.equalsIgnoreCase("-1") == false)
    			{
    				cvValues.put(sColumnName, oFieldInfo.m_sData);
    			}
    		}
    		else if (oFieldInfo.m_lFieldID == 100035)
    		{
    			// Ignored
    		}
    		else if (oFieldInfo.m_iFieldType == 0)
    		{
    			if (oFieldInfo.m_lFieldID == 1) 
    	    	{
    				sDescription = oFieldInfo.m_sData;
    	    	}
    			
    			cvValues.put(sColumnName, oFieldInfo.m_sData);
    		}
    		else if (oFieldInfo.m_iFieldType == 3)
    		{
    			// Dates and times arrive separately; combine them once both are present
    			htDates.put(oFieldInfo.m_lFieldID, oFieldInfo.m_sData);
    	    	// A date and its time can arrive in either order. Only the second one of the pair
    	    	// builds the timestamp. A missing, empty or "-" partner writes nothing.
    	    	sData = htTimes.get(oFieldInfo.m_lFieldID);
    	    	if (sData != null && sData.length() > 0 && !sData.equals("-"))
    	    	{
    	    		Date dtDate = new Date(Helper.ConvertDate(oFieldInfo.m_sData, sData, Helper.FORMAT_CPSFORMAT, TimeZone.getTimeZone("UTC")).getTime()); 
	    	    	cvValues.put(sColumnName, dtDate.getTime());
	    	    	// Field 3's timestamp also anchors the recurrence start.
	    	    	if (oFieldInfo.m_lFieldID == 3)
	    	    	{
	    	    		oRepeatInfo.m_lRepeatStart = dtDate.getTime();
	    	    	}
    	    	}
    		}
    		else if (oFieldInfo.m_iFieldType == 4)
    		{
    	    	htTimes.put(oFieldInfo.m_lFieldID, oFieldInfo.m_sData);
    	    	sData = htDates.get(oFieldInfo.m_lFieldID);
    	    	if (sData != null && sData.length() > 0 && !sData.equals("-"))
    	    	{
    	    		Date dtDate = new Date(Helper.ConvertDate(sData, oFieldInfo.m_sData, Helper.FORMAT_CPSFORMAT, TimeZone.getTimeZone("UTC")).getTime()); 
	    	    	cvValues.put(sColumnName, dtDate.getTime());
	    	    	if (oFieldInfo.m_lFieldID == 3) 
	    	    	{
	    	    		oRepeatInfo.m_lRepeatStart = dtDate.getTime();
	    	    	}
    	    	}
    		}
    		else if (oFieldInfo.m_iFieldType == 10)
    		{
    			// Only true, yes or 1 give 1; null or any other text stores 0.
    			long lValue = 0;
    			if (oFieldInfo.m_sData != null && 
    					(oFieldInfo.m_sData.equalsIgnoreCase("true") || 
    					 oFieldInfo.m_sData.equalsIgnoreCase("yes") || 
    					 oFieldInfo.m_sData.equalsIgnoreCase("1"))) lValue = 1;
    			
    			cvValues.put(sColumnName, lValue);
    		}
    	}
    	
    	if (bRepeating)
    	{
   			cvValues.put("rrule", oRepeatInfo.toRRule());
   			cvValues.put("exceptionDates", oRepeatInfo.toExceptionDates());
    		
    		// A "-" parent means the parent was cleared, so no parentId is looked up.
    		if (oRepeatInfo.m_sParentId != null && !oRepeatInfo.m_sParentId.equals("-"))
    		{
    			long lParentID = getAutoIdFromPPPId(68, oRepeatInfo.m_sParentId);
    			cvValues.put("parentId", lParentID);
    		}
    	}
    	
    	// This runs after the loop so the alarm state overrides any alarmMins value set from the
    	// fields. Removing the key keeps an update from touching the stored alarm.
    	if (iAlarmState == -1) cvValues.remove("alarmMins");
    	else if (iAlarmState == 0) cvValues.put("alarmMins", -1);

    	// Now add the categories (if we have any)
        if (sCategoryMAE != null && sCategoryMAE.equals("-") == false)
        {
        	// A "-" category leaves the stored categories unchanged. An empty normalized value
        	// clears them but adds no category records.
        	String sNormalizedMAE = normalizeCategoryFromPC(sCategoryMAE);
			cvValues.put("clxcategory", Categories.getFirstCategory(sNormalizedMAE, ";"));
			cvValues.put("multiCategory", sNormalizedMAE);
			if (sNormalizedMAE.length() > 0) addOrUpdateCategories(sNormalizedMAE, sCategoryUID, sCategoryGroup, 2);
        }

    	if (sMultipleContactID != null || sCompanyID != null || sAddressID != null)
    	{
    		ClSqlDatabase.LinkingInfo oLinkingInfo = App.DB.findLinkingInfo(sMultipleContactID, sCompanyID, sAddressID, "\t");
    		if (oLinkingInfo != null)
    		{
    			cvValues.put("multiContactIds", oLinkingInfo.m_sMultipleContactIds);
    			cvValues.put("multiContactNames", oLinkingInfo.m_sMultipleContactNames);
    			addChangedLinkedContactIds(oLinkingInfo.m_sMultipleContactIds);
    		}
    	}
    	
    	// If we are doing an untimed event make sure it is stored as such
		boolean bIsAllDay = false;
    	// Untimed times are normalized only when allDay, start and end are all present in this
    	// batch.
    	if (cvValues.containsKey("allDay") && cvValues.containsKey("endTimestampUTC") && cvValues.containsKey("startTimestampUTC"))
    	{
    		if (cvValues.getAsInteger("allDay") == 1) bIsAllDay = true;
        	
    		if (bIsAllDay)
    		{
        		oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("startTimestampUTC")));
        		cvValues.put("startTimestampUTC", oDate.getTimeInMillis());
        		oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("endTimestampUTC")));
        		cvValues.put("endTimestampUTC", oDate.getTimeInMillis());
        		if (cvValues.containsKey("startTimestampLocal") && cvValues.containsKey("endTimestampLocal"))
        		{
        			oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("startTimestampLocal")));
        			cvValues.put("startTimestampLocal", oDate.getTimeInMillis());
        			oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("endTimestampLocal")));
        			cvValues.put("endTimestampLocal", oDate.getTimeInMillis());
        		}
    		}
    	}
    	
    	if (sTimeZoneID == null || sTimeZoneID.length() == 0) 
    	{
    		// Without a time zone, all-day events use UTC and timed events use the device zone.
    		if (bIsAllDay) sTimeZoneID = TimeZone.getTimeZone("UTC").getID();
    		else sTimeZoneID = TimeZone.getDefault().getID();
    	}
    	cvValues.put("eventTZ", sTimeZoneID);
    	cvValues.put("rruleTZ", sTimeZoneID);
		// Every write marks the record as not deleted, so a matched deleted record comes back.
		cvValues.put("clxdeleted", 0);

    	if (App.isActivityTypeSupported())
		{
			if (cvValues.containsKey("subject") == true)
			{
				ActivityTypeData oActivityTypeData = ActivityTypes.Instance.getActivityTypeData(cvValues.getAsString("subject"));
				if (oActivityTypeData != null) 
				{
					cvValues.put("activityTypeID", oActivityTypeData.ID);
					cvValues.put("activityType", oActivityTypeData.NameEnglish);
				}
			}
		}
    	
    	// Set the wireless ID for all the records we insert/update
    	if (sWirelessID != null) cvValues.put("wirelessID", sWirelessID);
    	
    	// All objects in this sync will set modified to the m_lSyncStart date so we can find them later if we need to
    	cvValues.put("modifiedHH", m_lSyncStart);
    	// modifiedHH is the same for the whole sync, while modifiedForAndroid is the wall-clock
    	// time of this write.
    	cvValues.put("modifiedForAndroid", System.currentTimeMillis());

		// Instance dates are reset to 0 on every add or update.
		cvValues.put("firstInstanceDate", 0);
		cvValues.put("lastInstanceDate", 0);
		
    	long lResultID = lEventsID_Android;
		if (App.DB != null)
		{
			// Unsupported columns are removed before the duplicate search, so matching uses only
			// columns that are stored.
			ClSqlDatabase.removeUnsupported(cvValues);
			
			// Search for this event as a duplicate
			if (bUpdate == false)
			{
				long alDuplicates[] = App.DB.findDuplicateEvents(cvValues);
				if (alDuplicates != null && alDuplicates.length > 0) {
					for (long duplicate : alDuplicates) {
						// Records already written in this sync are skipped as duplicates, and all
						// of them are skipped when the tracking map is null. This stops two
						// incoming events from merging into one record.
						if (m_bAllowDedupeToRecordsThisSync == false && (m_mapSyncedAutoidD == null || m_mapSyncedAutoidD.containsKey(duplicate)))
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + duplicate + ")");
						} else {
							Log.d("PPPSync", "Found duplicate match (" + duplicate + ")");
							lResultID = duplicate;
							break;
						}
					}
				}
			}

			if (lResultID != 0)
			{
				Log.d("PPPSync", "updateEvent() updating " + sDescription);
				long lResult = App.DB.updateEvent(lResultID, cvValues);
				if (lResult < 0) Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateEvent() adding " + sDescription);
				long lResult = App.DB.insertEvent(cvValues);
				if (lResult < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				} else {
					// Only track this relationship between wireless id and autoid if map exists and wireless id set
					if (m_mapWirelessToAutoidD != null && sWirelessID != null) m_mapWirelessToAutoidD.put(sWirelessID, lResult);
				}
				
				// On a failed insert the negative result is returned, and it is neither mapped to
				// the wireless ID nor marked as synced.
				lResultID = lResult;
			}
			
			// Update the m_mapSyncedAutoidD after the result so we know this was updated this sync in this device
			// Either it matched a record updated this sync, or it was just added.  This record should not be "de-duped" to a record it synced to
			if (lResultID >= 0) m_mapSyncedAutoidD.put(lResultID, true);

			// Existing events: remove the internal master copy
			if (bUpdate == true) App.DB.deleteInternalEvent_Master(lResultID);
		}
		
		// bUpdate follows the ID the caller passed, not a duplicate match, so only caller-supplied
		// records lose their internal master copy.
		return lResultID;
	}
	
	
	/******************************************************************************
	 * Takes an update ToDo packet and updates its data into the database
	 * @param lAutoId The AUTO_ID of the record
	 * @param sWIRELESSID The wireless ID of the record
	 * @param sHistorySubject The subject of the history item
	 * @param vData The fields of the packet
	 * @return The AUTO_ID of the record (if it was add a new one will have been created)
	 */
	protected long updateToDo(long lAutoId, String sWIRELESSID, String sHistorySubject, ArrayList<FieldInfo> vData)
	{
		ContentValues values = new ContentValues();
		// date and time parts of date/time fields by field ID, combined once both are known
		Hashtable<Long, String> mapDates = new Hashtable<Long, String>();
		Hashtable<Long, String> mapTimes = new Hashtable<Long, String>();
		String sFieldName = null;
		String sSubject = null;
		
		String sCategory1 = null; String sCategory2 = null; String sCategory3 = null;
		String sContactFirst = null;
		String sContactLast = null;
		String sCompany = null;
		boolean bDeleteAlarm = false;
		int iStartTimestamp = 0;
		int iAlarmDateTime = 0;
		int iPriority = -1;
		
		boolean bModify = (lAutoId != 0); // an existing ToDo is modified
		
		if(bModify == true)
			bDeleteAlarm = true; // by default DELETE the alarm for this ToDo if it is MODIFIED
		
		int iCount = vData.size();
		int k = 0;
		int i = 0;
		FieldInfo info = null;
		for(k = 0; k < iCount; k++)
		{
			info = vData.get(k);
			
			// Field IDs of 100000 and up have no column name, so sFieldName keeps the previous
			// field's name. Each such ID must be consumed by a branch below before it could reach
			// values.put.
			if(info.m_lFieldID < 100000) 
				sFieldName = Tasks.Fields.FIELDS_ALL[(int)info.m_lFieldID];
			
			// field types 7 and 6 are skipped
			if(info.m_iFieldType == 7) continue;
			if(info.m_iFieldType == 6) continue;
			
			// these are special fields so need to do them manually
			if(info.m_lFieldID == 100002)
			{
				// "-" marks the value as not sent, and is mapped to -1. Any other non-numeric text
				// makes Integer.parseInt throw NumberFormatException and aborts the whole packet.
				if(info.m_sData.equals("-"))
					iStartTimestamp = -1;
				else
					iStartTimestamp = Integer.parseInt(info.m_sData);
				
				continue;
			}
			if(info.m_lFieldID == 100001)
			{
				if(info.m_sData.equals("-"))
					iAlarmDateTime = -1;
				else
					iAlarmDateTime = Integer.parseInt(info.m_sData);
				
				continue;
			}
			if(info.m_lFieldID == 100003)
			{
				if(info.m_sData.equals("-"))
					iPriority = -1;
				else
					iPriority = Integer.parseInt(info.m_sData);
				
				continue;
			}
			
			if(info.m_lFieldID == 9)
			{
				sCategory1 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100004)
			{
				sCategory2 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100005)
			{
				sCategory3 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100007)
			{
				sContactFirst = info.m_sData;
				continue;
			}
			if(info.m_lFieldID == 100008)
			{
				sContactLast = info.m_sData;
				continue;
			}
			if(info.m_lFieldID == 100009)
			{
				sCompany = info.m_sData;
				continue;
			}
			
			if(info.m_iFieldType == 0)
			{
				if(info.m_lFieldID == 1)
					sSubject = info.m_sData;
				
				values.put(sFieldName, info.m_sData);
			}
			else if(info.m_iFieldType == 11)
			{
				// "-" leaves this field out of the values, so an update keeps the stored value.
				if(!info.m_sData.equals("-"))
					values.put(sFieldName, info.m_sData);
			}
			else if(info.m_lFieldID != 100035)
			{
				if(info.m_lFieldID == 22)
				{
					if(info.m_sData != null && info.m_sData.length() > 0 && info.m_sData.equals("-") == false)
					{
						// This field is date-only. It is converted without a time part and forced
						// to an untimed UTC value.
						values.put(sFieldName, Utility.verifyUntimedDateInUTC(Helper.ConvertDate(info.m_sData, Helper.FORMAT_CPSFORMAT, false).getTime()));
					}
				}
				else if(info.m_iFieldType == 3)
				{
					// A date and its time arrive as separate fields with the same ID. Whichever
					// part comes second writes the combined value, so packet order does not
					// matter. A date whose time is empty or "-" is never written.
					mapDates.put(info.m_lFieldID, info.m_sData);
					String sTime = mapTimes.get(info.m_lFieldID);
					if(sTime != null && sTime.length() > 0 && sTime.equals("-") == false)
						values.put(sFieldName, Helper.ConvertDate(info.m_sData, sTime, Helper.FORMAT_CPSFORMAT, false).getTime());
				}
				else if(info.m_iFieldType == 4)
				{
					// Mirror of the date branch. This part is written only if the date for the
					// same field ID was seen earlier in the packet.
					mapTimes.put(info.m_lFieldID, info.m_sData);
					String sDate = mapDates.get(info.m_lFieldID);
					if(sDate != null && sDate.length() > 0 && sDate.equals("-") == false)
						values.put(sFieldName, Helper.ConvertDate(sDate, info.m_sData, Helper.FORMAT_CPSFORMAT, false).getTime());
				}
			}
		} // for(k = 0; k < iCount; k++)

		
		
		// The start-date flag (field 100002) decides what happens to any converted start date: "-"
		// drops the column so an update leaves the stored value alone; absent or "0" forces it to
		// 0; any other number keeps the date built from the date and time fields.
		if(iStartTimestamp == -1)
		{
			values.remove("startTimestamp");
		}
		else if(iStartTimestamp == 0)
		{
			values.put("startTimestamp", 0);
		}
		
		// Same flag rule for the alarm, with originalAlarm always following alarmDateTime. For
		// example, with flag 5 and a converted alarm of 1700000000000, originalAlarm also becomes
		// 1700000000000.
		if(iAlarmDateTime == -1)
		{
			values.remove("alarmDateTime");
			values.remove("originalAlarm");
		}
		else if(iAlarmDateTime == 0)
		{
			values.put("alarmDateTime", 0);
			values.put("originalAlarm", 0);
		}
		else if(values.containsKey("alarmDateTime"))
			values.put("originalAlarm", values.getAsLong("alarmDateTime"));
		
		// Runs after the flag step, so a forced 0 is also passed through the untimed-UTC check.
		if(values.containsKey("startTimestamp"))
		{
			values.put("startTimestamp", Utility.verifyUntimedDateInUTC(values.getAsLong("startTimestamp")));
		}
		if(values.containsKey("startDate2"))
		{
			values.put("startDate2", Utility.verifyUntimedDateInUTC(values.getAsLong("startDate2")));
		}

		String sPriority = null;
		if(values.containsKey("priority"))
			sPriority = values.getAsString("priority");
		
		// The priority column arrives as text. It is combined with field 100003, which is -1 when
		// absent or "-", and stored as an int.
		if(sPriority != null && sPriority.length() > 0 && sPriority.equals("-") == false)
		{
			int iPriorityLocal = Integer.parseInt(sPriority);
			iPriorityLocal = normalizePriority(iPriorityLocal, iPriority);
			
			values.put("priority", iPriorityLocal);
		}
		
		// A category of "-" or no category field leaves the stored categories untouched. Only the
		// first entry of the semicolon list goes into clxcategory.
		if(sCategory1 != null && sCategory1.equals("-") == false)
		{
			String sMultiCategory = normalizeCategoryFromPC(sCategory1);

			values.put("clxcategory", Categories.getFirstCategory(sMultiCategory, ";"));
			values.put("multiCategory", sMultiCategory);			
			
			if(sMultiCategory.length() > 0)
				addOrUpdateCategories(sMultiCategory, sCategory2, sCategory3, 3);
		}
		
		// will do contact linking now
		if(sContactFirst != null || sContactLast != null || sCompany != null)
		{
			ClSqlDatabase.LinkingInfo linking = App.DB.findLinkingInfo(sContactFirst, sContactLast, sCompany, "\t");
			
			if(linking != null)
			{
				values.put("multiContactIds", linking.m_sMultipleContactIds);
				values.put("multiContactNames", linking.m_sMultipleContactNames);
				
				// remember the linked contacts as changed
				addChangedLinkedContactIds(linking.m_sMultipleContactIds);
			}
			else
			{
				values.put("multiContactIds", "");
				values.put("multiContactNames", "");
			}
		}
		
		// Every synced record is written as not deleted, which also revives a matched record that
		// was deleted.
		values.put("clxdeleted", 0);
		
		if(sWIRELESSID != null)
			values.put("wirelessID", sWIRELESSID);
		// All records of one run share the same modified stamp, the start of sync, not the write
		// time.
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null)
		{
			// Done before the duplicate search, so the search and the later write see the same
			// filtered values.
			ClSqlDatabase.removeUnsupported(values);
			
			// See if a duplicate record exists for this record, if so then use that for sync
			long lRecordFound = 0;
			// The duplicate search runs only for new records. The first candidate not already
			// synced this run wins. If m_mapSyncedAutoidT is null and dedupe to this run is off,
			// every candidate is rejected and a new record is inserted.
			if(lAutoId == 0)
			{
				long[] lFoundAutoIds = App.DB.findDuplicateTasks(values);
				
				if(lFoundAutoIds != null && lFoundAutoIds.length > 0)
				{
					for(i = 0; i < lFoundAutoIds.length; i++)
					{
						lRecordFound = lFoundAutoIds[i];
						
						if(m_bAllowDedupeToRecordsThisSync == true)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else if(m_mapSyncedAutoidT != null && m_mapSyncedAutoidT.containsKey(lRecordFound) == false)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lRecordFound + ")");
							// Reset so that running out of candidates leads to an insert rather
							// than to the last rejected ID.
							lRecordFound = 0; // was found earlier in sync, so skip it
						}
					}
				}
			}
			if(lRecordFound != 0) lAutoId = lRecordFound;
			
			// if activity types are supported, set the activity type from the subject
			if(App.isActivityTypeSupported() == true && values.containsKey("subject") == true)
			{
				// The activity type is derived from the subject text, only when a subject is among
				// the values.
				ActivityTypeData type = ActivityTypes.Instance.getActivityTypeData(values.getAsString("subject"));
				if(type != null)
				{
					values.put("activityTypeID", Long.valueOf(type.ID));
					values.put("activityType", type.NameEnglish);
				}
			}
			
			// Set only on insert, so an update or a duplicate match keeps its original creation
			// date.
			if(lAutoId == 0)
				values.put("createDate", System.currentTimeMillis());
			
			
			if(lAutoId != 0)
			{
				Log.d("PPPSync", "updateTask() updating " + sSubject);

				if(App.DB.updateTask(lAutoId, values) < 0)
				{
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync", "updateTask() adding " + sSubject);
				
				// A negative result means the insert failed. The wireless mapping is recorded only
				// on success.
				lAutoId = App.DB.insertTask(values);
				if(lAutoId < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				}
				else if(m_mapWirelessToAutoidT != null && sWIRELESSID != null)
				{
					m_mapWirelessToAutoidT.put(sWIRELESSID, lAutoId);
				}
			}
			
			// m_mapSyncedAutoidT must be non-null here whenever a record was written, unlike the
			// null-checked reads above.
			if(lAutoId >= 0)
				m_mapSyncedAutoidT.put(lAutoId, true); // this ToDo was synced during this sync run
			
			// bDeleteAlarm is true only when the caller passed an existing AUTO_ID. A record
			// reached through a duplicate match keeps its alarm.
			if(bDeleteAlarm == true && App.AlarmDB != null)
				App.AlarmDB.deleteTaskAlarm(lAutoId); // remove the alarm of a modified ToDo
		}
		
		return lAutoId;
	}


	
	/******************************************************************************
	 * Take an update memo packet and updates its data into the database
	 * @param lAutoId The AUTO_ID of the record
	 * @param sWIRELESSID The wireless ID of the record
	 * @param sHistorySubject The subject of the history item
	 * @param vData The fields of the packet
	 * @return The AUTO_ID of the record (if it was add a new one will have been created)
	 */
	protected long updateMemo(long lAutoId, String sWIRELESSID, String sHistorySubject, ArrayList<FieldInfo> vData)
	{
		ContentValues values = new ContentValues();
		
		int iCount = vData.size();
		int k = 0;
		int i = 0;
		String sFieldName = null;
		String sCategory1 = null;
		String sCategory2 = null;
		String sCategory3 = null;
		String sContactFirst = null;
		String sContactLast = null;
		String sCompany = null;
		String sSubject = null;
		String sNewNote = null;
		String sNote = null;
		FieldInfo info = null;
		for(k = 0; k < iCount; k++)
		{
			info = vData.get(k);
			
			if(info.m_lFieldID < 100000) 
				sFieldName = Memos.Fields.FIELDS_ALL[(int)info.m_lFieldID];
			
			// field types 7 and 6 are skipped
			if(info.m_iFieldType == 7) continue;
			if(info.m_iFieldType == 6) continue;
			
			// these are special fields so need to do them manually
			if(info.m_lFieldID == 4)
			{
				sCategory1 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100004)
			{
				sCategory2 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100005)
			{
				sCategory3 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 3)
			{
				sNote = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 9)
			{
				sNewNote = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 1)
			{
				sSubject = info.m_sData;
				continue;
			}
			// No continue is needed here. Falling out of the chain skips the field.
			if(info.m_lFieldID == 100035)
			{
				// skip this field
			}
			else if(info.m_lFieldID == 100007)
			{
				sContactFirst = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100008)
			{
				sContactLast = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100009)
			{
				sCompany = info.m_sData;
				continue;
			}
			else if(info.m_iFieldType == 0)
				values.put(sFieldName, info.m_sData);
		} // for(k = 0; k < iCount; k++)

		
		// we should keep the new note separated from the subject
		if(sSubject != null && sSubject.length() > 0 && sSubject.equals("-") == false)
		{
			values.put("subject", sSubject);
			values.put("newnote", sNewNote);
			values.put("note", sSubject + '\n' + "\n" + sNewNote);
		}
		else
		{
			String[] data = Memos.splitNoteField(sNote);
			
			values.put("subject", data[0]);
			values.put("newnote", data[1]);
			values.put("note", sNote);
			
			sSubject = data[0];
		}
		
		String sMultiCategory = normalizeCategoryFromPC(sCategory1);
		
		values.put("clxcategory", Categories.getFirstCategory(sMultiCategory, ";"));
		values.put("multiCategory", sMultiCategory);
		
		if(sMultiCategory != null && sMultiCategory.length() > 0)
			addOrUpdateCategories(sMultiCategory, sCategory2, sCategory3, 4);

		
		// will do contact linking now
		if(sContactFirst != null || sContactLast != null || sCompany != null)
		{
			ClSqlDatabase.LinkingInfo linking = App.DB.findLinkingInfo(sContactFirst, sContactLast, sCompany, "\t");
			
			if(linking != null)
			{
				values.put("multiContactIds", linking.m_sMultipleContactIds);
				values.put("multiContactNames", linking.m_sMultipleContactNames);
				
				// remember the linked contacts as changed
				addChangedLinkedContactIds(linking.m_sMultipleContactIds);
			}
		}
		
		values.put("clxdeleted", 0);
		
		if(sWIRELESSID != null)
			values.put("wirelessID", sWIRELESSID);
		values.put("modifiedHH", m_lSyncStart);
		// Memos also take the sync start as their sort time, so memos synced in one run sort
		// together.
		values.put("sortTime", m_lSyncStart);
		
		if(App.DB != null)
		{
			ClSqlDatabase.removeUnsupported(values);
			
			// See if a duplicate record exists for this record, if so then use that for sync
			long lRecordFound = 0;
			if(lAutoId == 0)
			{
				long[] lFoundAutoIds = App.DB.findDuplicateMemos(values);
				
				if(lFoundAutoIds != null && lFoundAutoIds.length > 0)
				{
					for(i = 0; i < lFoundAutoIds.length; i++)
					{
						lRecordFound = lFoundAutoIds[i];
						
						if(m_bAllowDedupeToRecordsThisSync == true)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else if(m_mapSyncedAutoidM != null && m_mapSyncedAutoidM.containsKey(lRecordFound) == false)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lRecordFound + ")");
							lRecordFound = 0; // was found earlier in sync, so skip it
						}
					}
				}
			}
			if(lRecordFound != 0) lAutoId = lRecordFound;
			
			if(lAutoId != 0)
			{
				Log.d("PPPSync", "updateMemo() updating " + sSubject);
				
				if(App.DB.updateMemo(lAutoId, values) < 0)
				{
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync", "updateMemo() adding " + sSubject);
				
				lAutoId = App.DB.insertMemo(values);
				if(lAutoId < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				}
				else if(m_mapWirelessToAutoidM != null && sWIRELESSID != null)
				{
					m_mapWirelessToAutoidM.put(sWIRELESSID, lAutoId);
				}
			}
			
			if(lAutoId >= 0)
				m_mapSyncedAutoidM.put(lAutoId, true); // this Memo was synced during this sync run
		}
		
		return lAutoId;
	}


	/******************************************************************************
	 * Takes an update history packet and updates its data into the database
	 * @param lAutoId The autoID of the record
	 * @param sWIRELESSID The wireless ID of the record
	 * @param sHistorySubject The subject of the history item
	 * @param vData The history data
	 * @return The AUTO_ID of the record (if it was add a new one will have been created)
	 */
	protected long updateHistory(long lAutoId, String sWIRELESSID, String sHistorySubject, ArrayList<FieldInfo> vData)
	{
		ContentValues values = new ContentValues();
		
		int iCount = vData.size();
		int k = 0;
		int i = 0;
		String sFieldName = null;
		String sSubject = null;
		String sContactFirst = null;
		String sContactLast = null;
		String sCompany = null;
		FieldInfo info = null;
		String sCategory1 = null; String sCategory2 = null; String sCategory3 = null;
		for(k = 0; k < iCount; k++)
		{
			info = vData.get(k);
			
			if(info.m_lFieldID < 100000) 
				sFieldName = History.Fields.FIELDS_ALL[(int)info.m_lFieldID];
			
			// field types 7 and 6 are skipped
			if(info.m_iFieldType == 7) continue;
			if(info.m_iFieldType == 6) continue;
			
			// these are special fields so need to do them manually
			if(info.m_lFieldID == 2)
			{
				sCategory1 = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100004)
			{
				sCategory2 = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100005)
			{
				sCategory3 = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100007)
			{
				sContactFirst = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100008)
			{
				sContactLast = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100009)
			{
				sCompany = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID != 100035)
			{
				if(info.m_iFieldType == 0)
				{
					if(info.m_lFieldID == 9)
						sSubject = info.m_sData;
					
					values.put(sFieldName, info.m_sData);
				}
				else if(info.m_iFieldType == 11)
				{
					if(!info.m_sData.equals("-"))
						values.put(sFieldName, info.m_sData);
				}
				else if(info.m_iFieldType == 9)
				{
					values.put(sFieldName, Helper.ConvertDate(info.m_sData, Helper.FORMAT_CLFORMAT, false).getTime());
				}
			}
		} // for(k = 0; k < iCount; k++)

		
		
		if(sCategory1 != null && sCategory1.equals("-") == false)
		{
			String sMultiCategory = normalizeCategoryFromPC(sCategory1);
			
			values.put("category", Categories.getFirstCategory(sMultiCategory, ";"));
			values.put("multiCategory", sMultiCategory);			
			
			if(sMultiCategory.length() > 0)
				addOrUpdateCategories(sMultiCategory, sCategory2, sCategory3, 7);
		}

		
		// will do contact linking now
		if(sContactFirst != null || sContactLast != null || sCompany != null)
		{
			ClSqlDatabase.LinkingInfo linking = App.DB.findLinkingInfo(sContactFirst, sContactLast, sCompany, "\t");
			
			if(linking != null)
			{
				values.put("contactIds", linking.m_sMultipleContactIds);
				values.put("contactNames", linking.m_sMultipleContactNames);
				
				// remember the linked contacts as changed
				addChangedLinkedContactIds(linking.m_sMultipleContactIds);
			}
		}		

		
		values.put("clxdeleted", 0);
		
		if(sWIRELESSID != null)
			values.put("wirelessID", sWIRELESSID);
		values.put("modifiedHH", m_lSyncStart);
				
		if(App.DB != null)
		{
			ClSqlDatabase.removeUnsupported(values);
			
			// See if a duplicate record exists for this record, if so then use that for sync
			long lRecordFound = 0;
			if(lAutoId == 0)
			{
				long[] lFoundAutoIds = App.DB.findDuplicateHistories(values);
				
				if(lFoundAutoIds != null && lFoundAutoIds.length > 0)
				{
					for(i = 0; i < lFoundAutoIds.length; i++)
					{
						lRecordFound = lFoundAutoIds[i];
						
						if(m_bAllowDedupeToRecordsThisSync == true)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else if(m_mapSyncedAutoidH != null && m_mapSyncedAutoidH.containsKey(lRecordFound) == false)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lRecordFound + ")");
							lRecordFound = 0; // was found earlier in sync, so skip it
						}
					}
				}
			}
			if(lRecordFound != 0) lAutoId = lRecordFound;
			
			// an update of type "Other" keeps the existing type and result
			if(lAutoId != 0 && values.containsKey("type") == true && values.getAsLong("type") == 0)
			{
				values.remove("type");
				if(values.containsKey("result") == true)
					values.remove("result");
				Log.d("PPPSync", "updateHistory() removing TYPE/RESULT, since it is of type Other and an update");
			}			
			
			if(lAutoId != 0)
			{
				Log.d("PPPSync", "updateHistory() updating " + sSubject);

				if(History.update(lAutoId, values) < 0)
				{
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync", "updateHistory() adding " + sSubject);

				lAutoId = History.insert(values);
				if(lAutoId < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				}
				else if(m_mapWirelessToAutoidH != null && sWIRELESSID != null)
				{
					m_mapWirelessToAutoidH.put(sWIRELESSID, lAutoId);
				}
			}
			
			if(lAutoId >= 0)
				m_mapSyncedAutoidH.put(lAutoId, true); // this History was synced during this sync run
		}
		
		return lAutoId;
	}
    protected long updateOpportunity(long lRecID, String sWirelessID, String sAction, ArrayList<FieldInfo> listFields) {
        ContentValues values = new ContentValues();
        String fieldName = null;
        String subject = null;
        String description = null;
        String category = null;
        String category2 = null;
        String category3 = null;
        String firstName = null;
        String lastName = null;
        String company = null;
        
        for(FieldInfo info : listFields) {
            // Field ids below 100000 index the deal field names
            if(info.m_lFieldID < 100000) {
        	fieldName = Deals.Fields.FIELDS_ALL[(int) info.m_lFieldID];
            }
            
            // Skip field types 6 and 7
            if(info.m_iFieldType == 7 || info.m_iFieldType == 6)
        	continue;
            
            if(info.m_lFieldID == 8) {
                // We will deal with the categories later
                category = info.m_sData;
            } else if(info.m_lFieldID == 100004) {
                // We will deal with the categories later
                category2 = info.m_sData;
            } else if(info.m_lFieldID == 100005) {
                // We will deal with the categories later
                category3 = info.m_sData;
            } else if(info.m_lFieldID == 5) {
        	description = info.m_sData;
            } else if(info.m_lFieldID == 1) {
        	subject = info.m_sData;
            } else if(info.m_lFieldID == 100035) {
        	// Ignored
        	
            } else if(info.m_lFieldID == 100007) {
        	firstName = info.m_sData;
            } else if(info.m_lFieldID == 100008) {
        	lastName = info.m_sData;
            } else if(info.m_lFieldID == 100009) {
        	company = info.m_sData;
            } else if(info.m_lFieldID == 37) {
        	// We use our own stage table
        	if(m_listStages == null)
            	    m_listStages = Deals.getStages(getContext());
        	
        	final String stageName = info.m_sData != null ? info.m_sData.trim() : "";
        	Deals.DealStageInfo stageInfo = null;
        	for(Deals.DealStageInfo stage : m_listStages) {
        	    if(stage.Name != null && stage.Name.equalsIgnoreCase(stageName)) {
        		stageInfo = stage;
        		break;
        	    }
        	}
        	// Unknown stages, other than the closed and inactive ones, get added to the stage table
        	if(stageInfo == null && stageName != null && stageName.length() > 0 && 
        		!stageName.equalsIgnoreCase("ClosedWon") && 
        		!stageName.equalsIgnoreCase("ClosedLost") && 
        		!stageName.equalsIgnoreCase("Inactive")) {
                    // We didn't find a stage that matches this one, add it
                    long lStartTime = System.currentTimeMillis();
                    long lSortOrder = DealStages.Instance.getHighestSortOrder() + 1;
                    ContentValues newValues = new ContentValues();
                    newValues.put("name", stageName);
                    newValues.put("sortorder", lSortOrder);
                    newValues.put("modifiedHH", lStartTime);
                    newValues.put("createDate", lStartTime);            
                     
                    long lRecordID = DealStages.Instance.addRecord(newValues);
                    stageInfo = new Deals.DealStageInfo(lRecordID, stageName, 1L);
                     
                    m_listStages.add(stageInfo);            	    
        	}
        	if(stageInfo != null) {
        	    values.put("stage", stageInfo != null ? stageInfo.Stage : 0L);
        	}
            } else if(info.m_iFieldType == 0) {
        	values.put(fieldName, info.m_sData);
            }
        }

        values.put("subject", subject);
        values.put("note", description);
        
        // See if we need to update the categories
        category = normalizeCategoryFromPC(category);
        values.put("clxcategory", Categories.getFirstCategory(category, ";"));
        values.put("multiCategory", category);
        if(category != null && category.length() > 0)
        {
            addOrUpdateCategories(category, category2, category3, 9);
        }
        
        // Find any linked records to this opportunity
        if(firstName != null || lastName != null || company != null)
        {
            ClSqlDatabase.LinkingInfo info = App.DB.findLinkingInfo(firstName, lastName, company, "\t");
            if(info != null)
            {
        	    values.put("multiContactIds", info.m_sMultipleContactIds);
        	    values.put("multiContactNames", info.m_sMultipleContactNames);
        	    
        	    addChangedLinkedContactIds(info.m_sMultipleContactIds);
            }
        }
        
        // Set deleted to false since the user just updated it
        values.put("clxdeleted", Integer.valueOf(0));
        
        // Make sure we update the wireless id 
        if(sWirelessID != null)
    	values.put("wirelessID", sWirelessID);

        // Set the last date this record was modified
        values.put("modifiedHH", Long.valueOf(m_lSyncStart));

        if(App.DB != null)
        {       
            // Just remove any fields we don't use
            ClSqlDatabase.removeUnsupported(values);
            
            // Initialize to the record they gave us
            long lRecordID = lRecID;   

            // If they didn't give us a record id, see if we can find
            // a duplicate record before we add it
            if(lRecordID == 0)
            {
                long[] alRecords = App.DB.findDuplicateDeals(values);
                if(alRecords != null && alRecords.length > 0)
                {
                    for(long lDupeRecordID : alRecords)
                    {
                        // Unless dedupe to records of this sync is allowed, a
                        // duplicate that was already synced during this sync is ignored
                        if(m_bAllowDedupeToRecordsThisSync || (m_mapSyncedAutoidO != null && !m_mapSyncedAutoidO.containsKey(lDupeRecordID)))
                        {
                            lRecordID = lDupeRecordID;
                            Log.d("PPPSync", "Found duplicate match (" + lRecordID + ")");
                            break;
                        }
                        
                        Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lDupeRecordID + ")");
                    }
                }
            }
                
            // See if we found a deal
            if(lRecordID != 0)
            {            
                Log.d("PPPSync", "updateDeal() updating " + subject);
                
                // Update the deal
                if(App.DB.updateDeal(lRecordID, values) < 0)
                   Log.d("PPPSync", "WARNING!! update FAILED!");
            }                
            else
            {
                Log.d("PPPSync", "updateDeal() adding " + subject);
                
                // Save this deal to the database
                lRecordID = App.DB.insertDeal(values);
                if(lRecordID < 0)
                {
                    Log.d("PPPSync", "WARNING!! add FAILED!!");
                }
                else
                {
                    // Add this wireless id to the map so we find this deal next time if they edit it in the same sync
                    if(m_mapWirelessToAutoidO != null)
                	m_mapWirelessToAutoidO.put(sWirelessID, lRecordID);                    
                }
            }            
                        
            // Keep track of the fact that we synced this record this sync
            if(lRecordID >= 0)
        	m_mapSyncedAutoidO.put(lRecordID, true);
            
            return lRecordID;
        } 
        
        // Return the record id they sent us
        return lRecID;
    }
    
    /**
     * Build a map to lookup records using the wireless id
     * @param iSyncType
     * @return
     */
    private Hashtable<String, Long> buildWirelessIdMap(int iSyncType)
    {
        Hashtable<String, Long> map = new Hashtable<String, Long>();
        String sId = null;
        
        if(App.DB != null)
        {
            Cursor cur = null;
            
            switch(iSyncType)
            {
                case 65: // 'A'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getContacts(fields, null, null);
                    break;
                }
                case 79: // 'O'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getDeals(fields, null, null, null);
                    break;
                }
                case 77: // 'M'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getMemos(fields, null, null, null);
                    break;
                }
                case 84: // 'T'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getTasks(fields, null, null, null);
                    break;
                }
                case 72: // 'H'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = History.getHistory(fields, null, null, null);
                    break;
                }
                case 68: // 'D'
                {
                    String[] fields = new String[]{"_id", "wirelessID"};
                    cur = App.DB.getEvents(fields, null, null, null);
                    break;
                }
            }
            
            if(cur != null)
            {
                for(boolean bNext = cur.moveToFirst(); bNext; bNext = cur.moveToNext())
                {
                    long lAutoID = cur.getLong(0);
                    sId = cur.getString(1);
                    
                    if(sId != null)
                        map.put(sId, lAutoID);
                }
                cur.close();
            }
        }
        
        return map;
    }
    
    /**
     * Translate text from the PC format into the handheld format
     * @param sTranslate
     * @return
     */
    public static String translateToHH(String sTranslate)
    {
        String sRet = sTranslate;
        
        if(sRet != null)
        {
            // Carriage returns become new lines
            sRet = sRet.replace('\r', '\n');
            
            // The bell character stands for a tab
            sRet = sRet.replace('\u0007', '\t');
        }
        
        return sRet;
    }
    
    /**
     * Translate text from the handheld format into the PC format
     * @param sTranslate
     * @return
     */
    public static String translateToPC(String sTranslate)
    {
        String sRet = sTranslate;
        
        if(sRet != null)
        {
            // New lines become carriage returns
            sRet = sRet.replace('\n', '\r');
            
            // Tabs are sent as the bell character
            sRet = sRet.replace('\t', '\u0007');
            
            // Strip null characters
            sRet = sRet.replace("\0", "");
        }
        
        return sRet;
    }
    
    
    /**
     * Normalize this priority to the task priority style in use
     * @param iPriority The priority to normalize
     * @param iMaxPriority The maximum priority of the other application 
     * @return the priority scaled to the task priority style
     */
    private int normalizePriority(int iPriority, int iMaxPriority)
    {
        final long style = Tasks.getPriorityStyle();
        int iMaxStyle = 3;
        if(style == 1L)
    	iMaxStyle = 5;
        
        // Re-distribute this priority for this app, rounding up when
        // the other application has more priority levels than we do
        int iPriorityRet = iPriority;
        if(iMaxPriority > 0)
        {
            if(iMaxStyle < iMaxPriority)
            	iPriorityRet = (iPriority * iMaxStyle + (iMaxPriority-1)) / iMaxPriority;
            else
            	iPriorityRet = (iPriority * iMaxStyle / iMaxPriority);
        }
        
        // Anything at or below 1 maps to priority 1
        if(iPriority <= 1)
    	iPriorityRet = 1;
        
        // Anything at or above the other application's max maps to our max
        if(iMaxPriority >= 0 && iPriority >= iMaxPriority)
    	iPriorityRet = iMaxStyle;
        
        // Make sure we can't be above the max style
        if(iPriorityRet > iMaxStyle)
    	iPriorityRet = iMaxStyle;
        
        return iPriorityRet;
    }
    
    /**
     * Delete a contact
     * @param iRec
     * @param sAction
     */
    protected void deleteContact(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteContact(" + iRec + ", " + sAction + ")");
        
        // Delete the android contact too
        if(m_bSyncToAndroidContact)
        {
            m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(iRec));
        }
        
        // Now remove it from our database
        Log.d("PPPSync", "Deleted " + App.DB.deleteContact(iRec) + " contacts");
    }
    
    /**
     * Delete a calendar event
     * @param iRec
     * @param sAction
     */
    protected void deleteEvent(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteEvent(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getEvent(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(22); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        // Delete the android appointment too
        if(m_bSyncToAndroidCalendar)
        {
            m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(iRec));
        }
        
        App.DB.deleteEvent(iRec);
        
        // We also need to delete any alarm associated to this record
        if(App.AlarmDB != null)
            App.AlarmDB.deleteEventAlarm(iRec);
    }
    
    /**
     * Delete a task/todo
     * @param iRec
     * @param sAction
     */
    protected void deleteToDo(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteToDo(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getTask(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(15); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        App.DB.deleteTask(iRec);
        
        // We also need to delete any alarm associated to this record
        if(App.AlarmDB != null)
            App.AlarmDB.deleteTaskAlarm(iRec);
    }
    
    /**
     * Delete a memo
     * @param iRec
     * @param sAction
     */
    protected void deleteMemo(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteMemo(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getMemo(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(10); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        App.DB.deleteMemo(iRec);
    }
    
    /**
     * Delete a history item
     * @param iRec
     * @param sAction
     */
    protected void deleteHistory(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteHistory(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = History.getRecord(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(12); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        History.delete(iRec);
    }
    
    /**
     * Delete an opportunity
     * @param iRec
     * @param sAction
     */
    protected void deleteOpportunity(long iRec, String sAction)
    {
        Log.d("PPPSync", "deleteOpportunity(" + iRec + ", " + sAction + ")");
        
        // Get the record (so we can add any last minute changes)
        Cursor cur = App.DB.getDeal(iRec);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                String sContactIDs = cur.getString(13); // linked contact ids
                addChangedLinkedContactIds(sContactIDs);
            }
            cur.close();
        }
        
        App.DB.deleteDeal(iRec);
    }
    
    /**
     * Send the update command row for this sync type to the host
     */
    private void addCommandRow(int iSyncType)
    {
        try
        {
            String sCommand = null;
            
            // Get the command of this sync type
            switch(iSyncType)
            {
                case 65: // 'A'
                {
                    sCommand = "clxppp-update\taddr";
                    break;
                }
                case 84: // 'T'
                {
                    sCommand = "clxppp-update\ttodo";
                    break;
                }
                case 77: // 'M'
                {
                    sCommand = "clxppp-update\tmemo";
                    break;
                }
                case 68: // 'D'
                {
                    sCommand = "clxppp-update\tcal";
                    break;
                }
            }
            
            ClxPPPData cData = new ClxPPPData();
            cData.m_sType = String.valueOf((char)iSyncType);
            cData.m_iDataFlag = 0;

            // Send UTF-8 bytes when the host supports compression
            if(m_cHost.IsCompressionSupported())
            {
                cData.m_iDataType = 3;
                cData.m_cbData = sCommand.getBytes("UTF-8"); 
            }
            else
            {
                cData.m_iDataType = 1;
                cData.m_cbData = sCommand.getBytes();
            }
            cData.m_iDataSize = cData.m_cbData.length;
                
            // Send this row to the host
            m_cHost.MakeRecord(cData);
        }
        catch(Exception ex)
        {   
            Log.e("PPPSync", "addCommandRow()", ex);

        }
    }
    
    /**
     * Send a header row for this sync type to the host
     */
    private void addHeaderRow(int iSyncType, String cData)
    {
        try
        {
            ClxPPPData cPPPData = new ClxPPPData();
            cPPPData.m_sType = String.valueOf((char)iSyncType);
            cPPPData.m_iDataFlag = 0;

            // Send UTF-8 bytes when the host supports compression
            if(m_cHost.IsCompressionSupported())
            {
                cPPPData.m_iDataType = 3;
                cPPPData.m_cbData = cData.getBytes("UTF-8"); 
            }
            else
            {
                cPPPData.m_iDataType = 1;
                cPPPData.m_cbData = cData.getBytes();
            }
            cPPPData.m_iDataSize = cPPPData.m_cbData.length;
                
            // Send this row to the host
            m_cHost.MakeRecord(cPPPData);
        }
        catch(Exception ex)
        {   
            Log.e("PPPSync", "addHeaderRow()", ex);

        }
    }
    
    public String getHeaders(final int iSyncType, boolean bForProgress)
    {
    	setHeaderMaps();
    	
    	Hashtable<String, FieldInfo> map = null;
    	switch(iSyncType)
    	{
	        case 65: // 'A'
	        	map = m_cHeaderMapA;
	        	break;
	        case 68: // 'D'
	        	map = m_cHeaderMapD;
	        	break;
	        case 72: // 'H'
	        	map = m_cHeaderMapH;
	        	break;
	        case 79: // 'O'
	        	map = m_cHeaderMapO;
	        	break;
	        case 84: // 'T'
	        	map = m_cHeaderMapT;
	        	break;
	        case 77: // 'M'
	        	map = m_cHeaderMapM;
	        	break;
	        default:
	        	map = null;
	        	break;
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("Action");
    	sb.append("\t");
    	sb.append("UID");
    	if(bForProgress)
    	{
    		sb.append("\t");
    		sb.append("LASTMODIFIED");
    		
	    	switch(iSyncType)
	    	{
		        case 65: // 'A'
		        	sb.append("\t");
		        	sb.append("NEWFNAME");
		        	
		        	sb.append("\t");
		        	sb.append("NEWLNAME");

		        	sb.append("\t");
		        	sb.append("COMPANY");

		        	sb.append("\t");
		        	sb.append("HASPICTURE");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 72: // 'H'
		        	sb.append("\t");
		        	sb.append("SUBJECT");
		        	
		        	sb.append("\t");
		        	sb.append("TIMESTAMP");
		        	
		        	sb.append("\t");
		        	sb.append("TYPE");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 79: // 'O'
		        	sb.append("\t");
		        	sb.append("SUBJECT");
		        	
		        	sb.append("\t");
		        	sb.append("OPENDATE");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 84: // 'T'
		        	sb.append("\t");
		        	sb.append("SUBJECT");
		        	
		        	sb.append("\t");
		        	sb.append("DUEDATE");
		        	
		        	sb.append("\t");
		        	sb.append("DUETIME");

		        	sb.append("\tCATEGORY");
		        	break;
		        case 77: // 'M'
		        	sb.append("\t");
		        	sb.append("NOTE");

		        	sb.append("\tCATEGORY");
		        	break;
	        	case 68: // 'D'
		        	sb.append("\t");
		        	sb.append("SUBJECT");

		        	sb.append("\t");
		        	sb.append("GMTSTARTDATE");
		        	
		        	sb.append("\t");
		        	sb.append("GMTSTARTTIME");
		        	
		        	sb.append("\t");
		        	sb.append("TYPE");
		        	
		        	sb.append("\t");
		        	sb.append("REPEAT");
		        	
		        	sb.append("\t");
		        	sb.append("REPEATEND");

		        	sb.append("\tCATEGORY");
		        	break;
	    	}
	    	
	    	return sb.toString();
    	}
    	
    	Enumeration<String> keys = map.keys();
    	for(String key = null; keys.hasMoreElements();)
    	{
    		key = keys.nextElement();
    		if(key.equalsIgnoreCase("Action") || key.equalsIgnoreCase("UID"))
    			continue;
    		sb.append("\t" + key);
    	}
    	String sHeader = sb.toString();
    	
    	return sHeader;
    }
    
    /**
     * Get the header map for this fieldlist
     * @param iSyncType
     * @return
     */
    public Hashtable<String, FieldInfo> getHeaderMap(final int iSyncType)
    {
        Hashtable<String, FieldInfo> map = null;
        
        // Make sure we have populated our header maps
        setHeaderMaps();
        
        // Get the correct header
        switch(iSyncType)
        {
            case 65: // 'A'
            {
                map = m_cHeaderMapA;
                break;
            }
            case 68: // 'D'
            {
                map = m_cHeaderMapD;
                break;
            }
            case 79: // 'O'
            {
                map = m_cHeaderMapO;
                break;
            }
            case 77: // 'M'
            {
                map = m_cHeaderMapM;
                break;
            }
            case 84: // 'T'
            {
                map = m_cHeaderMapT;
                break;
            }
            case 72: // 'H'
            {
                map = m_cHeaderMapH;
                break;
            }
        }
        
        return map;
    }
    
    /**
     * Get a new list with all of the fields we want to return to the PC
     * @param iSyncType
     * @param listFields
     */
    public void initializeFieldList(final int iSyncType, ArrayList<FieldInfo>listFields, boolean bForProgress)
    {
    	Hashtable<String, FieldInfo> map = null;
    	switch(iSyncType)
    	{
	        case 65: // 'A'
	        	map = m_cHeaderMapA;
	        	break;
	        case 68: // 'D'
	        	map = m_cHeaderMapD;
	        	break;
	        case 72: // 'H'
	        	map = m_cHeaderMapH;
	        	break;
	        case 79: // 'O'
	        	map = m_cHeaderMapO;
	        	break;
	        case 84: // 'T'
	        	map = m_cHeaderMapT;
	        	break;
	        case 77: // 'M'
	        	map = m_cHeaderMapM;
	        	break;
	        default:
	        	map = null;
	        	break;
    	}
    	FieldInfo info = null;
	Enumeration<String> keys = map.keys();
    	listFields.clear();
    	listFields.add(new FieldInfo(map.get("ACTION")));
    	listFields.add(new FieldInfo(map.get("UID")));
    	
    	if(bForProgress)
    	{
    		// Add the add/modified time field
        	listFields.add(new FieldInfo(map.get("LASTMODIFIED")));
    		
	    	switch(iSyncType)
	    	{
		        case 65: // 'A'
		        	listFields.add(new FieldInfo(map.get("NEWFNAME")));
		        	listFields.add(new FieldInfo(map.get("NEWLNAME")));
		        	listFields.add(new FieldInfo(map.get("COMPANY")));
		        	listFields.add(new FieldInfo(map.get("HASPICTURE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 68: // 'D'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("GMTSTARTDATE")));
		        	listFields.add(new FieldInfo(map.get("GMTSTARTTIME")));
		        	listFields.add(new FieldInfo(map.get("TYPE")));
		        	listFields.add(new FieldInfo(map.get("REPEAT")));
		        	listFields.add(new FieldInfo(map.get("REPEATEND")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 72: // 'H'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("TIMESTAMP")));
		        	listFields.add(new FieldInfo(map.get("TYPE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 79: // 'O'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("OPENDATE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 84: // 'T'
		        	listFields.add(new FieldInfo(map.get("SUBJECT")));
		        	listFields.add(new FieldInfo(map.get("DUEDATE")));
		        	listFields.add(new FieldInfo(map.get("DUETIME")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
		        case 77: // 'M'
		        	listFields.add(new FieldInfo(map.get("NOTE")));
		        	listFields.add(new FieldInfo(map.get("CATEGORY")));
		        	break;
	    	}
    	}
    	else
    	{
    		String sKey = null;
    		while(keys.hasMoreElements())
    		{
    			sKey = keys.nextElement();
    			if(sKey.equalsIgnoreCase("Action") || sKey.equalsIgnoreCase("UID"))
    				continue; // Added to all lists above
    			info = map.get(sKey);
    			listFields.add(new FieldInfo(info));
    		}
    	}
    }
	
	/**
	 * Retrieves next record of specified type
	 * @param iRecordType Type of record I.E 'A' for Address, 'H' for History, 'M' for Memo, etc
	 * @param bFirst TRUE to retrieve first record 
	 * @return TRUE if data retrieved
	 */
	private boolean getNextRecord(int iRecordType, boolean bFirst)
	{
		// Call with bFirst true once per type before any later calls. Any exception is logged and
		// returns false, which ends the type for the caller.
		boolean                bResult = false;
		StringBuffer           sbFields = null;
		Enumeration<String>    cKeys    = null;
		ArrayList<FieldInfo>   aFieldData = new ArrayList<FieldInfo>();
	    // Only the six listed types are handled; any other leaves this map null and fails on the
	    // next use.
	    Hashtable<String, FieldInfo> cHeaderMap = null;
	    Cursor                       cursorDeleted = null;

		try
		{
			switch (iRecordType)
			{
			case 'A':
				cHeaderMap = m_cHeaderMapA;
				cursorDeleted = m_cursorDeletedRecordsA;
				break;
			case 'D':
				cHeaderMap = m_cHeaderMapD;
				cursorDeleted = m_cursorDeletedRecordsD;
				break;
			case 'T':
				cHeaderMap = m_cHeaderMapT;
				cursorDeleted = m_cursorDeletedRecordsT;
				break;
			case 'M':
				cHeaderMap = m_cHeaderMapM;
				cursorDeleted = m_cursorDeletedRecordsM;
				break;
			case 'H':
				cHeaderMap = m_cHeaderMapH;
				cursorDeleted = m_cursorDeletedRecordsH;
				break;
			case 'O':
				cHeaderMap = m_cHeaderMapO;
				cursorDeleted = m_cursorDeletedRecordsO;
				break;
			}
			if( bFirst )
			{
				sbFields = new StringBuffer(); 
				sbFields.append("Action");
				sbFields.append("\tUID");
			}
			// Loop through the columns and get their data
			cKeys = cHeaderMap.keys();
			// Action and UID always take slots 0 and 1, matching the start of the header row.
			// getNextDelete writes to those two slots by position.
			aFieldData.add(new FieldInfo(cHeaderMap.get("ACTION")));
			aFieldData.add(new FieldInfo(cHeaderMap.get("UID")));
			// The header row is built only on the first call. Later rows follow this same
			// enumeration order, so the header map must not change until the type is done.
			while( cKeys.hasMoreElements() )
			{
				String sKey = cKeys.nextElement();
				if( sKey.equalsIgnoreCase("Action") ||
					sKey.equalsIgnoreCase("UID") )
					continue;
				FieldInfo cField = cHeaderMap.get(sKey);
				aFieldData.add(new FieldInfo(cField));		
				if( bFirst )
					sbFields.append("\t" + sKey);
			}
			if( bFirst )
			{
				m_sHeaderRow = sbFields.toString();
			}
			// An open deleted cursor means the updates for this type are used up. From then on
			// only deletions are read, so updates always come before deletes.
			if( cursorDeleted == null )
			{
				switch (iRecordType)
				{
				case 'A':
					bResult = getNextContact(bFirst, aFieldData);
					break;
				case 'D':
					bResult = getNextEvent(bFirst, aFieldData);
					break;
				case 'T':
					bResult = getNextToDo(bFirst, aFieldData);
					break;
				case 'M':
					bResult = getNextMemo(bFirst, aFieldData);
					break;
				case 'H':
					bResult = getNextHistory(bFirst, aFieldData);
					break;
				case 'O':
					bResult = getNextOpportunity(bFirst, aFieldData);
					break;
				}
			}
			if( !bResult )
				bResult = getNextDelete( iRecordType, aFieldData);
	
			if( bResult == true )
			{
				ClxPPPData cData = new ClxPPPData();
				cData.m_sType = String.valueOf((char)iRecordType);
				
				cData.m_iDataFlag = 0;
				// This type code and the encoding chosen below must agree: UTF-8 bytes with 3,
				// platform default charset with 1.
				if( m_cHost.IsCompressionSupported() )
					cData.m_iDataType = 3; // 3 if UTF-8 NULL terminated
				else
					cData.m_iDataType = 1; // 1 if non-Unicode NULL terminated
				
				// Make our data string
				StringBuffer cSB = new StringBuffer(1000);
				int iCount = aFieldData.size();
				for( int i = 0; i < iCount; i++ )
				{
					if( i > 0 )
						cSB.append((char)0x09); // Add horizontal tab to separate the data
					FieldInfo cField = aFieldData.get(i);
					if( cField.m_sData != null )
						cSB.append(translateToPC(cField.m_sData));
				}
				if( m_cHost.IsCompressionSupported() )
					cData.m_cbData = cSB.toString().getBytes("UTF-8");
				else
					cData.m_cbData = cSB.toString().getBytes();
				cData.m_iDataSize = cData.m_cbData.length;

				// A new packet always starts with the packet header, then the command row, then
				// the header row, and then the first record.
				if( bFirst )
				{
		           	// Make our ClxPPPPacketHeader and then convert it to bytes
		           	ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
		           	cHeader.m_dSyncTime = new Date(System.currentTimeMillis());
		           	m_cHost.MakePacket(cHeader);

		           	// Add our command row
		           	addCommandRow(iRecordType);
		           	
		           	// Add the header row
					addHeaderRow(iRecordType, m_sHeaderRow);
		           	
					m_cHost.MakeRecord(cData);
		        }
				else
				{
					// False means the record did not fit. The full packet is closed, and a new one
					// gets the same command and header rows before the record is sent again, so no
					// record is dropped.
					if( m_cHost.MakeRecord(cData) == false )
					{
						// Done with last packet
						m_cHost.MakePacketDone();

			           	// Make our ClxPPPPacketHeader and then convert it to bytes
			           	ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
			           	cHeader.m_dSyncTime = new Date(System.currentTimeMillis());
			           	m_cHost.MakePacket(cHeader);

			           	// Add our command row
			           	addCommandRow(iRecordType);

			           	// Add the header row
						addHeaderRow(iRecordType, m_sHeaderRow);
			           	
			           	// This is a new packet so send the record as the first of a new packet
						m_cHost.MakeRecord(cData);
						m_iPacketsSyncedToWeb++;						
					}									
				}
			}
			
			// With no records at all on the first call no packet was opened, so nothing is closed.
			if( bResult == false && !bFirst )
			{
	    		// Done with type
				m_cHost.MakePacketDone();
				m_iPacketsSyncedToWeb++;
			}
		}
		catch(Exception ex )
		{
			Log.e("PPPSync", "getNextRecord()", ex);
		}
		return bResult;
	}

	/**
	 * Gets the next delete record for the specified type
	 * @param iRecordType Type of record I.E 'A' for Address
	 * @param aFieldData ArrayList of FieldInfo
	 * @return TRUE if a delete record was retrieved
	 */
	public boolean getNextDelete(int iRecordType, ArrayList<FieldInfo> aFieldData)
	{
		// Returns false and clears this type's deletion log only after every deletion since
		// m_lLastSyncTime has been read. The numeric table code in each getDeleted case must match
		// the one passed to clearDeleted.
		boolean  bResult        = false;
		boolean  bNeedToCreate  = false;
		Cursor   cursorDeleted  = null;
		
		switch (iRecordType)
		{
		case 'A':
			cursorDeleted = m_cursorDeletedRecordsA;
			break;
		case 'D':
			cursorDeleted = m_cursorDeletedRecordsD;
			break;
		case 'T':
			cursorDeleted = m_cursorDeletedRecordsT;
			break;
		case 'M':
			cursorDeleted = m_cursorDeletedRecordsM;
			break;
		case 'H':
			cursorDeleted = m_cursorDeletedRecordsH;
			break;
		case 'O':
			cursorDeleted = m_cursorDeletedRecordsO;
			break;
		}
		if( cursorDeleted == null )
		{
			bNeedToCreate = true;
			switch (iRecordType)
			{
			case 'A':
				cursorDeleted = App.DB.getDeleted(1, m_lLastSyncTime, true);
				m_cursorDeletedRecordsA = cursorDeleted;
				break;
			case 'D':
				cursorDeleted = App.DB.getDeleted(2, m_lLastSyncTime, true);
				m_cursorDeletedRecordsD = cursorDeleted;
				break;
			case 'T':
				cursorDeleted = App.DB.getDeleted(3, m_lLastSyncTime, true);
				m_cursorDeletedRecordsT = cursorDeleted;
				break;
			case 'M':
				cursorDeleted = App.DB.getDeleted(4, m_lLastSyncTime, true);
				m_cursorDeletedRecordsM = cursorDeleted;
				break;
			case 'H':
				cursorDeleted = App.DB.getDeleted(7, m_lLastSyncTime, true);
				m_cursorDeletedRecordsH = cursorDeleted;
				break;
			case 'O':
				cursorDeleted = App.DB.getDeleted(9, m_lLastSyncTime, true);
				m_cursorDeletedRecordsO = cursorDeleted;
				break;
			}
		}
		
		// A fresh cursor starts at its first row, and a kept cursor advances one row per call.
		if( bNeedToCreate == true )
			bResult = cursorDeleted.moveToFirst();
		else
			bResult = cursorDeleted.moveToNext();
		if( bResult )
		{
			aFieldData.get(0).m_sData = "delete";
			// Column 6 of the deleted cursor supplies the UID sent with the "delete" action.
			aFieldData.get(1).m_sData = cursorDeleted.getString(6);
		}
		else
		{
			// The field is set to null after closing, so a later call runs a new query.
			cursorDeleted.close();
			switch (iRecordType)
			{
			case 'A':
				m_cursorDeletedRecordsA = null;
				App.DB.clearDeleted(1, true);
				break;
			case 'D':
				m_cursorDeletedRecordsD = null;
				App.DB.clearDeleted(2, true);
				break;
			case 'T':
				m_cursorDeletedRecordsT = null;
				App.DB.clearDeleted(3, true);
				break;
			case 'M':
				m_cursorDeletedRecordsM = null;
				App.DB.clearDeleted(4, true);
				break;
			case 'H':
				m_cursorDeletedRecordsH = null;
				App.DB.clearDeleted(7, true);
				break;
			case 'O':
				m_cursorDeletedRecordsO = null;
				App.DB.clearDeleted(9, true);
				break;
			}
		}
		return bResult;
	}
	
	/**
	 * Gets next contact ID in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData Contact ID info
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> aFieldData)
	{
		// Zeroes for both limits mean no LIMIT clause is added.
		return getNextContactId(bFirst, aFieldData, 0, 0);
	}

	/**
	 * Gets next contact ID in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData Contact ID info
	 * @param iLimitBegin Start reading from this record number
	 * @param iLimitCount Number of records to return
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> aFieldData, int iLimitBegin, int iLimitCount)
	{
		// Sends only the identifying fields and a picture flag for each contact, not the full
		// record.
		String         sWhereClause = null;
		String[]       aWhereParams = null;
		String         sLimit       = null;
		String[]       aColumns     = null;
		boolean        bResult      = false;

	   	if( bFirst )
	   	{
			// If we're limiting the return then specify our LIMIT
			if( iLimitBegin > 0 || iLimitCount > 0 )
				sLimit = iLimitBegin + "," + iLimitCount;

			aColumns = new String[] { "_id",
									  "modifiedHH",
									  "firstName",
									  "lastName",
									  "companyName",
									  "pictureFile",
									  "pictureFileSquare",
									  "multiCategory"
									};
			
			// If we're only sending the records that changed since our last sync then limit the query
			if( DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false )
			{
			    sWhereClause = "modifiedHH>?";
		        aWhereParams = new String[] { Long.toString(m_lLastSyncTime) };
			}
			
			if(m_cursorRecordsA != null) m_cursorRecordsA.close();
			m_cursorRecordsA = App.DB.getContacts(aColumns, sWhereClause, aWhereParams, "modifiedHH", sLimit);
			bResult = m_cursorRecordsA.moveToFirst();
		}
		else
			bResult = m_cursorRecordsA.moveToNext();

		if( bResult == true )
		{
			// These indices follow the order of aColumns above.
			long     lAutoid          = m_cursorRecordsA.getLong(0);
			long     lModifiedHH      = m_cursorRecordsA.getLong(1);
			String   sFirstName       = m_cursorRecordsA.getString(2);
			String   sLastName        = m_cursorRecordsA.getString(3);
			String   sCompanyName     = m_cursorRecordsA.getString(4);
			String   sPictureFile     = m_cursorRecordsA.getString(5);
			String   sPictureFile2    = m_cursorRecordsA.getString(6);
			String   sMultiCategory   = m_cursorRecordsA.getString(7);
			
			int iCount = aFieldData.size();
			for( int i = 0; i < iCount; i++ )
			{
				FieldInfo cFI = aFieldData.get(i);
				if( cFI.m_iFieldType == 6 ) // UID field
					cFI.m_sData = Long.toString(lAutoid);
				else if( cFI.m_iFieldType == 7 ) // Action field
					cFI.m_sData = "update";
				else if( cFI.m_lFieldID == 17L )
					cFI.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if( cFI.m_lFieldID == 13L )
					cFI.m_sData = sFirstName;
				else if( cFI.m_lFieldID == 15L )
					cFI.m_sData = sLastName;
				else if( cFI.m_lFieldID == 77L )
					cFI.m_sData = sCompanyName;
				else if( cFI.m_lFieldID == 100019L )
				{
					if( (sPictureFile != null && sPictureFile.length() > 0) ||
						(sPictureFile2 != null && sPictureFile2.length() > 0) )
					{
						boolean bPictureFound = false;
			        	// Only the main picture path goes through the storage lookup; the square
			        	// path is checked exactly as stored. The flag is "1" only when one of the
			        	// two files exists on disk.
			        	sPictureFile = App.getStorageLocationPictures(getContext(), sPictureFile);
			        	if( sPictureFile != null && sPictureFile.length() > 0 )
			        	{
			        		File cPicture = new File(sPictureFile);
			        		if( cPicture != null )
			        		{
			        			if( cPicture.exists() == true )
			        				bPictureFound = true;
			        		}
			        	}
			        	if( bPictureFound == false &&
			        		(sPictureFile2 != null && sPictureFile2.length() > 0) )
			        	{
			        		// If the main picture wasn't found then try the squared version
			        		File cPicture = new File(sPictureFile2);
			        		if( cPicture != null )
			        		{
			        			if( cPicture.exists() == true )
			        				bPictureFound = true;
			        		}
			        	}

						// If a contact has a picture then just set the ID field to 1 but if they don't
			        	// then set to 0.
			        	if( bPictureFound == true )
							cFI.m_sData = "1";
						else
							cFI.m_sData = "0";
					}
					else
						cFI.m_sData = "0";
				}
				else if( cFI.m_lFieldID == 127L )
						cFI.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}								
		}
		return bResult;
	}

	/**
	 * Gets next contact in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData ArrayList of FieldInfo
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> aFieldData)
	{
	    return getNextContact(bFirst, aFieldData, 0, 0);
	}

	/**
	 * Gets next contact in the sync stream
	 * @param bFirst TRUE to initialize
	 * @param aFieldData ArrayList of FieldInfo
	 * @param iLimitBegin Start reading from this record number
	 * @param iLimitCount Number of records to return
	 * @return TRUE if data retrieved
	 */
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> aFieldData, int iLimitBegin, int iLimitCount)
	{
		// Without an earlier call with bFirst true, m_cursorRecordsA is null or left from another
		// stream.
		String         sWhereClause = null;
		String[]       aWhereParams = null;
		String         sLimit       = null;
		boolean        bResult      = false;

	   	if( bFirst )
	   	{
			// If we're limiting the return then specify our LIMIT
			if( iLimitBegin > 0 || iLimitCount > 0 )
				sLimit = iLimitBegin + "," + iLimitCount;

		    // If we're only sending the records that changed since our last sync then limit the query
			if( DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false )
			{
			    sWhereClause = "modifiedHH>?";
		        aWhereParams = new String[] { Long.toString(m_lLastSyncTime) };
			}
		    
	   		if(m_cursorRecordsA != null) m_cursorRecordsA.close();
	   		m_cursorRecordsA = App.DB.getContacts(ClxContacts.Fields.FIELDS_ALL, sWhereClause, aWhereParams, "modifiedHH", sLimit);
		    bResult = m_cursorRecordsA.moveToFirst();
		}
		else
			bResult = m_cursorRecordsA.moveToNext();

	   	// Progress shows the position before already-synced contacts are skipped.
	   	if( m_cursorRecordsA != null )
	   		updateDisplay(STAGE_SEND_CONTACTS, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());
		
   		// Make sure the autoid returned isn't in our map, if it is skip it and move to next
		// until we find one that we haven't sync'd since we enabled WiFi Sync
    	while( bResult == true )
    	{
    		long lAutoid = m_cursorRecordsA.getLong(0);
    		// Found one we need to sync
    		if( m_mapSyncedAutoidA.containsKey(lAutoid) == false )
    			break;
    		
        	bResult = m_cursorRecordsA.moveToNext();
    	}

    	if( bResult == true )
	    	bResult = getContact(m_cursorRecordsA, aFieldData);

	    return bResult;
	}

	/**
	 * Gets specified contact in the sync stream
	 * @param lAutoid Record autoid
	 * @param aFieldData ArrayList of FieldInfo
	 * @return TRUE if success
	 */
	public boolean getContact(long lAutoid, ArrayList<FieldInfo> aFieldData)
	{
		// Returns false when the autoid has no row. The cursor is closed whether or not it is
		// read.
		boolean bResult  = false;
		Cursor  cursor   = App.DB.getContact(lAutoid);
		if( cursor != null )
			bResult = cursor.moveToFirst();

	   	if( bResult == true )
			bResult = getContact(cursor, aFieldData);
	   	
	   	if( cursor != null )
	   		cursor.close();
	   	
	   	return bResult;
	}
	/**
	 * Fills each FieldInfo's m_sData from the current cursor row. When no branch matches, or a
	 * value is absent, m_sData is left as it was. It returns true even after an exception, so the
	 * caller cannot tell a partial fill from a full one.
	 */
	public boolean getContact(Cursor cur, ArrayList<FieldInfo> fields) {
		FieldInfo   fieldInfo 	= null;
		int         i           = 0;
		int         iCount      = 0;
		Integer     iIndex      = 0;
        Hashtable   indexes     = new Hashtable();
        Hashtable   indexesAddress = new Hashtable();
        Hashtable<Integer,ArrayList<String>> addressPhones = new Hashtable<Integer,ArrayList<String>>();
		String[]    sPhoneNumbers = new String[7];
        String[]    sPhoneLabels = new String[7];
        int         iPhone      = 0;
        int         iPhoneLabel = 0;
        String      sPhone      = "";
        long        iID         = -1;
        String      sRecordID;
        boolean     blnNewContact = false;
        String      sDate       = "";
        
        try {
        	iID = cur.getLong(0);
            
            // A null or empty ID marks the contact as new and gets a fresh ID.
            sRecordID = cur.getString(129);
            if (sRecordID == null || sRecordID.length() == 0) {
            	sRecordID = Helper.generatePPPID();
            	blnNewContact = true;
            }
            
            String sName           = cur.getString(102);
            String sPictureFile    = cur.getString(103);
            String sPPPPictureFile = cur.getString(126);
            String sCategories     = cur.getString(127);
            
            // When column 127 has no categories, column 1 is used instead.
            if (sCategories == null || sCategories.length() == 0)
            	sCategories = cur.getString(1);
            sCategories = Categories.removeDuplicates(sCategories);

            // Web page label -> web page index
            for (i=1;i<=3;i++) {
            	iIndex = cur.getInt(ClxContacts.Fields.getURLLabelCol(i));
            	// A label of 0 is skipped, and when two URLs share a label the first one wins.
            	if (iIndex != 0 && !indexes.containsKey(iIndex)) 
            		indexes.put(iIndex, i);
            }
            
            // No labels set, use the default ones
            if (indexes.size() == 0) {
            	// These defaults are used only when all three URL labels are 0.
            	indexes.put(5, 1);
            	indexes.put(4, 2);
            	indexes.put(7, 3);
            }
            
            // Address label -> address index
            for (i=1;i<=3;i++) {
            	iIndex = cur.getInt(ClxContacts.Fields.getAddressLabelCol(i));
            	// Unlike URLs, label 0 is kept here, and the first address with a given label
            	// wins.
            	if (!indexesAddress.containsKey(iIndex)) 
            		indexesAddress.put(iIndex, i);
            }
            
            // Every phone column is grouped by its label in column order, including null and empty
            // values. This lets m_iFlag2 pick the n-th number of one label.
            for (i=1;i<=10;i++) {
            	iPhoneLabel = cur.getInt(ClxContacts.Fields.getPhoneLabelCol(i));
            	sPhone = cur.getString(ClxContacts.Fields.getPhoneValueCol(i));
            	
            	ArrayList<String> array = addressPhones.get(iPhoneLabel);
            	if (array == null) {
            		array = new ArrayList<String>();
            		addressPhones.put(iPhoneLabel, array);
            	}
            	array.add(sPhone);

            	// Up to 7 non-empty phones are packed into consecutive slots. Emails only get the
            	// slots left over, so 7 phones leave no room for any email.
            	if (iPhone < 7 && sPhone != null && !sPhone.equals("")) {
            		sPhoneNumbers[iPhone] = sPhone;
            		if      (iPhoneLabel == 3)                    sPhoneLabels[iPhone] = "Work";
            		else if (iPhoneLabel == 1)                    sPhoneLabels[iPhone] = "Home";
            		else if (iPhoneLabel == 5)                    sPhoneLabels[iPhone] = "Fax";
            		else if (iPhoneLabel == 12)                   sPhoneLabels[iPhone] = "Main";
            		else if (iPhoneLabel == 6)                    sPhoneLabels[iPhone] = "Pager";
            		else if (iPhoneLabel == 2)                    sPhoneLabels[iPhone] = "Mobile";
            		else if (iPhoneLabel == 4)                    sPhoneLabels[iPhone] = "Fax";
            		else if (iPhoneLabel == 13)                   sPhoneLabels[iPhone] = "Fax";
            		else sPhoneLabels[iPhone] = "Other";
            		
            		iPhone++;
            	}
            }

            for (i=1;i<=3;i++) {
            	sPhone = cur.getString(ClxContacts.Fields.getEmailValueCol(i));

            	if (iPhone < 7 && sPhone != null && !sPhone.equals("")) {
            		sPhoneNumbers[iPhone] = sPhone;
            		sPhoneLabels[iPhone] = "E-Mail";
            		iPhone++;
            	}
            }
           
            String sLinkingNames = "";
            String sLinkingEmail = "";
            String sLinkingPhone = "";
        	// Linked contacts are joined with tabs, one position per link in all three strings.
        	// With no links all three stay null.
        	Record.Contact[] linked = Record.getLinkingInfo(cur.getString(135), cur.getString(134));
        	if (linked != null && linked.length > 0) {
	        	iCount = linked.length;
	        	for (i=0;i<iCount;i++) {
	        		if (i > 0) {
	        			sLinkingNames += "\t";
	        			sLinkingPhone += "\t";
	        			sLinkingEmail += "\t";
	        		}
	        		
	        		sLinkingNames += linked[i].sName;
	        		sLinkingPhone += linked[i].sPhone;
	        		sLinkingEmail += linked[i].sEmail;
	        	}
        	}
        	else {
        		iCount = 0;
        		sLinkingNames = null;
        		sLinkingPhone = null;
        		sLinkingEmail = null;
        	}
	            
        	// iCount is reused for the field count, and the catch block logs it together with i.
        	iCount = fields.size();
	        for (i=0;i<iCount;i++) {
	        	fieldInfo = fields.get(i);
	        	
	        	// Branch order decides which rule wins. Type checks 6 and 7 come before the ID
	        	// checks, and ID 105 or 106 is handled before types 8, 1 and 2 are examined.
	        	if (fieldInfo.m_iFieldType == 6) {
            		if      (fieldInfo.m_iFlag == 1) 	fieldInfo.m_sData = Long.toString(iID);
            		else                             	fieldInfo.m_sData = sRecordID;
	        	}
	        	else if (fieldInfo.m_iFieldType == 7) {
	        		if (blnNewContact)	fieldInfo.m_sData = "add";
	        		else				fieldInfo.m_sData = "update";
	        	}
	        	else if (fieldInfo.m_lFieldID == 105 || fieldInfo.m_lFieldID == 106) {
        			// The field ID doubles as the cursor column index here. The same holds for IDs
        			// 86 to 88, type 0 and type 9.
        			sDate = cur.getString((int) fieldInfo.m_lFieldID);
        			if (sDate != null && sDate.length() > 0) {
        				fieldInfo.m_sData = Helper.ConvertDate(ClxContacts.convertBirthdayAnniversary(sDate), Helper.FORMAT_CPSFORMAT_DATE, false);
        			}
	        	}
	        	else if (fieldInfo.m_iFieldType == 8) {
		        	Integer index = (Integer)indexes.get(fieldInfo.m_iFlag); 	
		    		if (index != null && index >= 0)
		    			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getURLURLCol(index));
	        	}
	        	else if (fieldInfo.m_iFieldType == 1) {
	        		ArrayList<String> array = addressPhones.get(fieldInfo.m_iFlag);
	        		if (array != null) {
	        			// m_iFlag2 is 1-based, and 0 or 1 both mean the first entry. The list
	        			// never comes back empty, because each list is created together with its
	        			// first element.
	        			if (fieldInfo.m_iFlag2 <= 1)
	        				fieldInfo.m_sData = array.get(0);
	        			else if (array.size() > fieldInfo.m_iFlag2-1)
	        				fieldInfo.m_sData = array.get(fieldInfo.m_iFlag2-1);
	        		}
	        	}
	        	else if (fieldInfo.m_lFieldID >= 100021 && fieldInfo.m_lFieldID <= 100027) {
	        		// IDs 100021..100027 map to slots 0..6. For example, 100023 reads
	        		// sPhoneNumbers[2].
	        		String sValue = sPhoneNumbers[(int) (fieldInfo.m_lFieldID-100021)];
	        		if (sValue != null) fieldInfo.m_sData = sValue;
	        	}
	        	else if (fieldInfo.m_lFieldID >= 100028 && fieldInfo.m_lFieldID <= 100034) {
	        		String sValue = sPhoneLabels[(int) (fieldInfo.m_lFieldID-100028)];
	        		if (sValue != null) fieldInfo.m_sData = sValue;
	        	}
	        	else if (fieldInfo.m_lFieldID == 100020) {
	        		fieldInfo.m_sData = "1";
	        	}
	        	else if (fieldInfo.m_iFieldType == 2) {
		        	Integer index = (Integer)indexesAddress.get(fieldInfo.m_iFlag);
		        	if (index != null && index >= 0) {
		        		switch ((int) fieldInfo.m_lFieldID) {
		        		case 53:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressCityCol(index));
		        			break;
		        		case 56:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressCountryCol(index));
		        			break;
		        		case 62:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressFreeformAddressCol(index));
		        			break;
		        		case 68:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressStateCol(index));
		        			break;
		        		case 71: {
		        			// Street address, one line of it picked by m_iFlag2
		        			String sStreet = cur.getString(ClxContacts.Fields.getAddressStreetAddressCol(index));
		        			String[] address = null;
		        			if (sStreet != null)
		        				address = sStreet.split("\n");
		        			
							// m_iFlag2 picks a 1-based line of the street text. For example,
							// m_iFlag2=2 gives address[1], and a line past the end leaves m_sData
							// unchanged.
							if (fieldInfo.m_iFlag2 <= 1 && address != null && address.length >= 1) {
								fieldInfo.m_sData = address[0];
							}
							else if (address != null && address.length > fieldInfo.m_iFlag2-1) {
								fieldInfo.m_sData = address[fieldInfo.m_iFlag2-1];
							}
		        			break;
		        		}
		        		case 74:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressZipCodeCol(index));
		        			break;
		        		}
		        	}
	        	}
	        	else if (fieldInfo.m_lFieldID == 127) {
			        fieldInfo.m_sData = normalizeCategoryForWifi(sCategories);
	        	}
	        	else if (fieldInfo.m_lFieldID == 100004) {
		        	fieldInfo.m_sData = getCategoryColor(sCategories);
	        	}
	        	else if (fieldInfo.m_lFieldID == 100005) {
		        	fieldInfo.m_sData = getCategoryIndex(sCategories);
	        	}
	        	else if ((fieldInfo.m_lFieldID >= 100010 && fieldInfo.m_lFieldID <= 100018) || (fieldInfo.m_lFieldID >= 100036 && fieldInfo.m_lFieldID <= 100046)) {
		    		switch ((int) fieldInfo.m_lFieldID) {
		    		// This folds two ID ranges into the 20 user labels. 100010..100018 become
		    		// 0..8, and 100036..100046 become 9..19.
		    		case 100010: iIndex = 0; break;
		    		case 100011: iIndex = 1; break;
		    		case 100012: iIndex = 2; break;
		    		case 100013: iIndex = 3; break;
		    		case 100014: iIndex = 4; break;
		    		case 100015: iIndex = 5; break;
		    		case 100016: iIndex = 6; break;
		    		case 100017: iIndex = 7; break;
		    		case 100018: iIndex = 8; break;
		    		case 100036: iIndex = 9; break;
		    		case 100037: iIndex = 10; break;
		    		case 100038: iIndex = 11; break;
		    		case 100039: iIndex = 12; break;
		    		case 100040: iIndex = 13; break;
		    		case 100041: iIndex = 14; break;
		    		case 100042: iIndex = 15; break;
		    		case 100043: iIndex = 16; break;
		    		case 100044: iIndex = 17; break;
		    		case 100045: iIndex = 18; break;
		    		case 100046: iIndex = 19; break;
		    		default: iIndex = 0;
		    		}

		    		fieldInfo.m_sData = m_sUserLabels[iIndex];
	        	}
	        	else if (fieldInfo.m_lFieldID == 100007)
		    		fieldInfo.m_sData = sLinkingNames;
	        	else if (fieldInfo.m_lFieldID == 100008)
		    		fieldInfo.m_sData = sLinkingPhone;
	        	else if (fieldInfo.m_lFieldID == 100009)
		    		fieldInfo.m_sData = sLinkingEmail;
	        	else if (fieldInfo.m_lFieldID == 100019) {
	        		// "1" when the contact picture file exists, otherwise "0"
	        		if ((sPictureFile != null && sPictureFile.length() > 0) || (sPPPPictureFile != null && sPPPPictureFile.length() > 0)) {
	        			boolean blnHasPicture = false;
	        			
	        			sPictureFile = App.getStorageLocationPictures(getContext(), sPictureFile);
	        			if (sPictureFile != null && sPictureFile.length() > 0 && new File(sPictureFile).exists())
	        				blnHasPicture = true;
	        			
	        			if (!blnHasPicture && sPPPPictureFile != null && sPPPPictureFile.length() > 0 && new File(sPPPPictureFile).exists())
	        				blnHasPicture = true;
	        			
	        			if (blnHasPicture)	fieldInfo.m_sData = "1";
	        			else				fieldInfo.m_sData = "0";
	        		}
	        		else {
	        			fieldInfo.m_sData = "0";
	        		}
	        	}
	        	else if (fieldInfo.m_lFieldID == 86 || fieldInfo.m_lFieldID == 87 || fieldInfo.m_lFieldID == 88) {
	        		// IM codes outside this list leave m_sData unchanged.
	        		switch (cur.getInt((int) fieldInfo.m_lFieldID)) {
	        		case -1:	fieldInfo.m_sData = "IM";		break;
	        		case 0:		fieldInfo.m_sData = "AIM";		break;
	        		case 1:		fieldInfo.m_sData = "MSN";		break;
	        		case 2:		fieldInfo.m_sData = "Yahoo";	break;
	        		case 6:		fieldInfo.m_sData = "AOL ICQ";	break;
	        		}
	        	}
	        	else if (fieldInfo.m_lFieldID == 100035) {
	    			fieldInfo.m_sData = getAttachmentsJSON(1, iID);
	        	}
	        	else if (fieldInfo.m_iFieldType == 0) {
		    		// IDs of 100000 and above are not cursor columns, so they are skipped.
		    		if (fieldInfo.m_lFieldID < 100000) {
		    			fieldInfo.m_sData = cur.getString((int) fieldInfo.m_lFieldID);
		    			
		    			// A large value is only logged, never cut short.
		    			if  (fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 50000)
		    				Log.d("PPPSync", "Field is large: " + fieldInfo.m_sData.length() + " characters (" + sName + ")");
		    		}
	        	}
	        	else if (fieldInfo.m_iFieldType == 9) {
	        		// The column holds epoch milliseconds, formatted as yyyy-MM-dd HH:mm:ss.
	        		fieldInfo.m_sData = m_dtfmtCL.format(new Date(cur.getLong((int) fieldInfo.m_lFieldID)));
	        	}
	        	
	        	// Every filled value is trimmed, including values kept from before.
	        	if (fieldInfo.m_sData != null)
	        		fieldInfo.m_sData = fieldInfo.m_sData.trim();
	        }

	        // The generated ID is stored only after every field is filled. That way the next sync
	        // finds it in column 129 and sends "update" instead of "add".
	        if (blnNewContact) {
	    		ContentValues values = new ContentValues();
	    		
	    		values.put("wirelessID", sRecordID);
	    		App.DB.updateContact(iID, values);
	        }
	        
	        Log.d("PPPSync", "getNextContact() returning " + sName);
	        return true;
        }
        
        catch (Exception ex) {
        	// Fields before the failing one keep their new data, and the rest are left untouched.
        	Log.e("PPPSync", "getContact()", ex);
        	if (fieldInfo != null)
        		Log.d("PPPSync","Field: ID="+fieldInfo.m_lFieldID+" ("+i+" of "+iCount+")");
        }

    	return true;
	}
    
    public boolean getNextEvent(boolean bRequery, ArrayList<FieldInfo> arrRequestedFields) {
        return getNextEvent(bRequery, arrRequestedFields, 0, 0);
    }
    
    /**
     * Retrieve an Event from the phone and populate the arrRequestedFields fields with values from that event
     * @param bRequery Supply true the first time your function is called and false for any subsequent calls
     * @param arrRequestedFields An ArrayList of FieldInfo data structures which are setup by the client 
     * @param lOffset The row offset from which to start, useful for paging or chunking
     * @param lAmount The number of records to return, useful for paging or chunking
     * @return True if a record was found and false if no record was found
     */
    public boolean getNextEvent(boolean bRequery, ArrayList<FieldInfo> arrRequestedFields, int lOffset, int lAmount) {
        boolean bRet = false;
        
        //The first time we are called we do nothing but retrieve the first row in the DB.
        //Each subsequent call will load the next row
        if(bRequery) {
            String sCursorWhere = null;
            String [] listSelectionArgs = null;
            
            //Only read records modified since the last sync unless all records should be sent or re-read
            if( !DEBUG_SEND_ALL_PACKETS && m_lLastSyncTime > 0 && 
                m_bRereadHH == false
              ) {
                sCursorWhere = "modifiedHH>?";
                listSelectionArgs = new String[] {Long.toString(m_lLastSyncTime)};
            } 
            
            // Rows come in order of modifiedHH, oldest change first, so pages taken with offset
            // and amount follow the same order.
            String sOrder = "modifiedHH";
            String sLimit = null;
            // Both values go into one "offset,amount" string, e.g. offset 20 and amount 10 give
            // "20,10"; when both are 0 no limit is passed.
            if(lOffset > 0 || lAmount > 0) sLimit = lOffset + "," + lAmount;
            if(m_cursorRecordsD != null) m_cursorRecordsD.close();
            m_cursorRecordsD = App.DB.getEvents(Events.Fields.FIELDS_ALL, sCursorWhere, listSelectionArgs, sOrder, sLimit);
            bRet = m_cursorRecordsD.moveToFirst();
        } else {
            // A call with bRequery false relies on the cursor opened by an earlier call with
            // bRequery true.
            bRet = m_cursorRecordsD.moveToNext();
        }
        
        // Progress is reported for the row reached before already-synced rows are skipped.
        if(m_cursorRecordsD!= null) updateDisplay(STAGE_SEND_EVENTS, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());   
        
        //Do not return any records that have been previously synced to the PPP 
        while(bRet) {
            long lAutoid = m_cursorRecordsD.getLong(0);
            if(m_mapSyncedAutoidD.containsKey(lAutoid)) bRet = m_cursorRecordsD.moveToNext();
            else                                     break;
        }
        
        //Populate our client with the data from the DB in the format the client requested
        if(bRet) bRet = getEvent(m_cursorRecordsD, arrRequestedFields);
        
        return bRet;
    }
    
    /**
     * Retrieve an Event from the phone and populate the arrRequestedFields fields with values from that event
     * @param lAutoid The autoid of the record to retrieve
     * @param arrRequestedFields An ArrayList of FieldInfo data structures which are setup by the client 
     * @return True if a record was found and false if no record was found
     */
    public boolean getEvent(long lAutoid, ArrayList<FieldInfo> arrRequestedFields) {
        boolean bRet = false;
        // The cursor is closed on every path; a missing row returns false without touching the
        // requested fields.
        Cursor cursor = App.DB.getEvent(lAutoid);
        
        if(cursor != null) bRet = cursor.moveToFirst();
        if(bRet)           bRet = getEvent(cursor, arrRequestedFields);
        if(cursor != null) cursor.close();
        
        return bRet;
    }
    

    
    /**
     * Populate the arrRequestedFields fields with values from the event at the cursor's current row
     * @param cursor A cursor positioned on the event row
     * @param arrRequestedFields An ArrayList of FieldInfo data structures which are setup by the client 
     * @return Always returns true, useful for easy loops as the caller will get the return true/false from getNextEvent above in their calling loop
     */
    public boolean getEvent(Cursor cursor, ArrayList<FieldInfo> arrRequestedFields) {
        RecurringHelper rheperEvent = new RecurringHelper();
        // One UTC calendar is reused for every all-day date field of this event.
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean bRet = false;

        //Keep track of where we are so we can dump out useful debugging information in case of failure
        String sWirelessID = null;
        long   lAutoid = 0;
        try {
            // Each stage marks how far this event got, so a failure log shows where it stopped;
            // the stage is reset to 0 after success and after failure alike.
            Log.setLogStage(1);
            lAutoid = cursor.getLong(0);
            sWirelessID = cursor.getString(30);
            
            //This code forces an event that does not have a WirelessID to get one; the event is then sent as an add
            int iOpType = 0;
            // A null or empty WirelessID gets a new one, and the event is reported as an add
            // instead of an update.
            if(sWirelessID == null || sWirelessID.length() == 0) {
                sWirelessID = Helper.generatePPPID();
                iOpType = 1;
            }
            Log.setLogStage(2);
            String sTitle = cursor.getString(1);
            String sCategory = cursor.getString(21);
            // Column 21 is the preferred category; column 2 is used only when column 21 is null or
            // empty.
            if(sCategory == null || sCategory.length() == 0) sCategory = cursor.getString(2); 
            Log.setLogStage(3);
            Record.Contact[] arrContactLink = Record.getLinkingInfo( cursor.getString(23), 
                                                                     cursor.getString(22));
            
            //Convert the linking info to '\t' delimited strings
            String sLinkingName = null;
            String sLinkingEmail = null;
            String sLinkingPhone = null;
            // With no linked contacts the three strings stay null; with contacts they are joined
            // by tabs, e.g. two names give "name1\tname2", and the email and phone strings keep
            // the same positions.
            if(arrContactLink != null && arrContactLink.length > 0) {
                sLinkingName  = "";
                sLinkingEmail = "";
                sLinkingPhone = "";
                for (int i = 0, j = arrContactLink.length; i < j; i++) {
                    if(i > 0) {   //add '\t' delimiter between rows
                        sLinkingName  += "\t";
                        sLinkingEmail += "\t";
                        sLinkingPhone += "\t";
                    }
                    sLinkingName  += arrContactLink[i].sName;
                    sLinkingEmail += arrContactLink[i].sEmail;
                    sLinkingPhone += arrContactLink[i].sPhone;
                }
            }
            
            Log.setLogStage(4);
            long lRepeatType = cursor.getLong(6);
            boolean bAllDayEvent = (cursor.getLong(5) == 1);        //should we treat this as an all day event-style or date-time style?
            
            Log.setLogStage(5);
            String sRRule = cursor.getString(11);
            RepeatInfo riRepeat = null;
            if(sRRule != null && sRRule.length() > 0) {
                long lStartDate = cursor.getLong(3);
                String sRDate = cursor.getString(12);
                String sExDate = cursor.getString(13);  
                riRepeat = new RepeatInfo();
                riRepeat.parseRRule(sRRule, lStartDate, sRDate, sExDate, bAllDayEvent);
                // A rule that parses to m_iRepeat 0 counts as not recurring, so recurrence fields
                // are left untouched.
                if(riRepeat.m_iRepeat == 0) riRepeat = null;
            } else {
                // Without an rrule, a row that names an original WirelessID gets a RepeatInfo that
                // carries only the parent id; the other recurrence flags then send that object's
                // default values.
                String sOriginalWirelessId = cursor.getString(28);
                if(sOriginalWirelessId != null && sOriginalWirelessId.length() > 0) {
                    riRepeat = new RepeatInfo();
                    riRepeat.m_sParentId = sOriginalWirelessId;
                }
            }
            
            //Loop through all the FieldInfo's that the caller is interested in and populate those fields
            Log.setLogStage(6);
            int lRequestedFields = arrRequestedFields.size();
            for(int i = 0; i < lRequestedFields; i++) {
                FieldInfo field = arrRequestedFields.get(i);
                // Field type is tested before field ID, so types 6 and 7 win whatever m_lFieldID
                // they carry.
                if(field.m_iFieldType == 6) {
                    //Record id: flag 1 asks for the autoid, otherwise the WirelessID
                    if(field.m_iFlag == 1) {
                        field.m_sData = Long.toString(lAutoid); 
                    } else {
                        field.m_sData = sWirelessID; 
                    }
                } else if(field.m_iFieldType == 7) {
                    //Operation type
                    if(iOpType == 1) field.m_sData = "add";
                    else             field.m_sData = "update";
                } else if(field.m_lFieldID == 100001) {
                    // The alarm flag comes from the sign of column 6: negative sends "0", zero or
                    // above sends "1".
                    if(lRepeatType < 0) {
                        field.m_sData = "0";     //for 100001 (hasAlarm)  
                    } else {
                        field.m_sData = "1";     //for 100001 (hasAlarm)  
                    }
                } else if(field.m_lFieldID == 5) {
                    // Only a stored 1 sends "1"; every other value, including 0 and -1, sends "0".
                    if(cursor.getLong((int)field.m_lFieldID) == 1) field.m_sData = "1";
                    else                                              field.m_sData = "0";
                } else if(field.m_lFieldID == 11) {
                    //Recurrence values are taken from the parsed rrule
                    if(riRepeat != null) {
                        switch(field.m_iFlag) {
                        case 1:
                            field.m_sData = Integer.toString(riRepeat.m_iRepeat);
                            break;
                            
                        case 2:
                            field.m_sData = Integer.toString(riRepeat.m_iInterval);
                            break;
                            
                        case 3:
                            field.m_sData = Integer.toString(riRepeat.m_iDayMask);
                            break;
                            
                        case 4:
                            field.m_sData = Integer.toString(riRepeat.m_iDayOfMonth);
                            break;
                            
                        case 5:
                            field.m_sData = Integer.toString(riRepeat.m_iDayOccur);
                            break;
                            
                        case 6:
                            field.m_sData = Integer.toString(riRepeat.m_iDayType);
                            break;

                        case 7:
                            // The value sent is m_iMonth plus one, e.g. 0 goes out as "1".
                            field.m_sData = Integer.toString(riRepeat.m_iMonth + 1);
                            break;
                            
                        case 8:
                            field.m_sData = Integer.toString(riRepeat.m_iReptEndOpt);
                            break;
                            
                        case 9:
                            field.m_sData = Integer.toString(riRepeat.m_iOccurs);
                            break;
                            
                        case 10:
                            field.m_sData = riRepeat.m_sRepeatEnd;
                            break;
                            
                        case 11:
                            field.m_sData = riRepeat.m_sRepeatExceptions;
                            break;
                            
                        case 12:
                            field.m_sData = riRepeat.m_sOrigDate;
                            break;
                            
                        case 13:
                            field.m_sData = riRepeat.m_sParentId;
                            break;
                            
                        case 14:
                            field.m_sData = Integer.toString(riRepeat.m_iReptDayOpt);
                            break;
                            
                        default:
                            break;
                        }
                    }
                } else if(field.m_lFieldID == 21) {
                    field.m_sData = normalizeCategoryForWifi(sCategory);
                } else if(field.m_lFieldID == 100004) {
                    field.m_sData = getCategoryColor(sCategory);
                } else if(field.m_lFieldID == 100005) {
                    field.m_sData = getCategoryIndex(sCategory);
                } else if(field.m_lFieldID == 100007) {
                    field.m_sData = sLinkingName;
                } else if(field.m_lFieldID == 100008) {
                    field.m_sData = sLinkingPhone;
                } else if(field.m_lFieldID == 100009) {
                    field.m_sData = sLinkingEmail;
                } else if(field.m_lFieldID == 13) {
                    // The same helper is reused for every RDATE field; each call parses the column
                    // again before formatting.
                    rheperEvent.parseRDate(cursor.getString((int)field.m_lFieldID));
                    field.m_sData = rheperEvent.toRDate(true);
                } else if(field.m_lFieldID == 35) {
                    field.m_sData = cursor.getString((int)field.m_lFieldID);
                } else if(field.m_lFieldID == 100035) {
                    String sJson = getAttachmentsJSON(2, lAutoid);
                    field.m_sData = sJson; 
                } else if(field.m_iFieldType != 0) {
                    //We are looking up a date or numeric field so we must convert it to the format we need
                    if(field.m_iFieldType == 3) {
                        long lMillis = cursor.getLong((int)field.m_lFieldID);
                        field.m_sData = Helper.ConvertDate(new Date(lMillis), Helper.FORMAT_CPSFORMAT_DATE, true);
                    } else if(field.m_iFieldType == 4) {
                        long lMillis = cursor.getLong((int)field.m_lFieldID);

                        //For all day events these date fields are converted to a UTC date at midnight
                        if(bAllDayEvent == true && ( 
                            field.m_lFieldID == 3  ||
                            field.m_lFieldID == 4  ||
                            field.m_lFieldID == 20 ||
                            field.m_lFieldID == 29
                           )) {
                            lMillis = Utility.verifyUntimedDateInUTC(lMillis);
                            calUTC.setTimeInMillis(lMillis);
                            // Only a UTC hour of exactly 12 is pulled back to 0, so a date held at
                            // 12:00 UTC goes out as 00:00 UTC on the same day; any other hour
                            // passes through unchanged.
                            if(calUTC.get(Calendar.HOUR_OF_DAY) == 12) calUTC.set(Calendar.HOUR_OF_DAY, 0);
                            lMillis = calUTC.getTimeInMillis();
                        }
                        
                        field.m_sData = Helper.ConvertDate(new Date(lMillis), Helper.FORMAT_CPSFORMAT_TIME, true);
                        
                    //Type 9 is an iso style date
                    } else if(field.m_iFieldType == 9) {
                        field.m_sData = m_dtfmtCL.format(new Date(cursor.getLong((int)field.m_lFieldID)));
                    } else if(field.m_iFieldType == 11) {
                        field.m_sData = Long.toString(cursor.getLong((int)field.m_lFieldID));
                    } else if(field.m_iFieldType == 10) {
                        field.m_sData = Long.toString(cursor.getLong((int)field.m_lFieldID));
                    }
                } else {
                    //Plain text column
                    if(field.m_lFieldID < 100000) {
                        field.m_sData = cursor.getString((int)field.m_lFieldID);
                    }
                    if(field.m_sData != null && field.m_sData.length() > 50000) {
                        Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sTitle + ")");
                    }
                }
            }
            
            Log.setLogStage(7);
            
            //If our type was insert then store the new wirelessID on the event
            if(iOpType == 1) {
                ContentValues cvValues = new ContentValues();
                cvValues.put("wirelessID", sWirelessID);      //Store this new WirelessID
                App.DB.updateEvent(lAutoid, cvValues);
            }

            Log.setLogStage(8);
            Log.d("PPPSync", "getNextEvent() returning " + sTitle);
            bRet = true;
        } catch (Exception e) {
            Log.e("PPPSync", "getNextEvent() failed" , e);
            Log.d("PPPSync", "Autoid: " + lAutoid + ", WirelessID: " + sWirelessID);
            // Fields filled before the exception keep their new values and the rest keep whatever
            // they held, so the caller gets a partly updated list with no error signal; the
            // generated WirelessID is not stored either.
            bRet = true; //We return true (continue) so an error only affects this event
        }
        
        Log.setLogStage(0);

        return bRet;
    }
    
    public boolean getNextEventId(boolean bRequery, ArrayList<FieldInfo> arrRequestedFields) {
        return getNextEventId(bRequery, arrRequestedFields, 0, 0);
    }
   
    /**
     * Get the date, time and repeat information for a calendar event and prepare
     * it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     * @return true if an event was found
     */
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		// These will also be set if this is a repeating event
		long       lModifiedTimeMS  = 0;
		String     sSubject         = null;
		long       lEventTimeMS     = 0;
		boolean    bAllDayEvent     = false;
		String     sRRule           = null;
		String     sCategory        = null;
	
		// The recurrence information if there is one
		RepeatInfo repeat = null;
	
		Calendar calendarEvent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// Calculate SQL offset and record limit
		String sLimit = null;
		// The limit string uses the SQL "offset,count" form. For example, iOffset 20 and
		// iRecordLimit 10 give "20,10": skip 20 rows and return up to 10. When both are 0 the
		// string stays null and every matching row is returned.
		if( iOffset > 0 || iRecordLimit > 0 )
			sLimit = iOffset + "," + iRecordLimit; 
		
		if( bFirst == true ) {
			// Only get the records modified since the last sync
			String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			// The comparison is strictly greater, so a record whose modifiedHH equals
			// m_lLastSyncTime is not read again. A last sync time of 0 means no filter, so every
			// record is read.
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
            final String[] projection = { 
           		"_id",
           		"modifiedHH",
           		"subject",
           		"startTimestampUTC",
           		"allDay",
           		"rrule",
           		"multiCategory",
            };
            // Rows are ordered by modifiedHH ascending, so records come back oldest change first.
            // The cursor is kept in m_cursorRecordsD so later calls with bFirst false can continue
            // from it; a call with bFirst false must therefore follow one with bFirst true.
            if(m_cursorRecordsD != null) m_cursorRecordsD.close();
            m_cursorRecordsD = App.DB.getEvents(projection, sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            if( m_cursorRecordsD.moveToFirst() == false )
            	return false;
		} else {
			// Move to the next record if there is one
			if( m_cursorRecordsD.moveToNext() == false  )
				return false;
		}

		// Column indexes follow the order of the projection above: 0 _id, 1 modifiedHH, 2 subject,
		// 3 startTimestampUTC, 4 allDay, 5 rrule, 6 multiCategory. Reordering the projection
		// requires changing these indexes too.
		long lEventID = m_cursorRecordsD.getLong(0);
		lModifiedTimeMS = m_cursorRecordsD.getLong(1);
		sSubject = m_cursorRecordsD.getString(2);
		lEventTimeMS = m_cursorRecordsD.getLong(3);
		bAllDayEvent = m_cursorRecordsD.getLong(4) == 1;
		sRRule = m_cursorRecordsD.getString(5);
		sCategory = m_cursorRecordsD.getString(6);

		// All-day events are sent as midnight UTC
		if( bAllDayEvent == true ) {
            // Only the hour is cleared, in the UTC calendar. For example, 12:00 UTC becomes 00:00
            // UTC on the same day, while minutes and seconds are kept as they are.
            lEventTimeMS = Utility.verifyUntimedDateInUTC(lEventTimeMS);
			calendarEvent.setTimeInMillis(lEventTimeMS);
			calendarEvent.set(Calendar.HOUR_OF_DAY, 0);
			lEventTimeMS = calendarEvent.getTimeInMillis();
		}
		
		// Create the repeat information
		if( sRRule != null && sRRule.length() > 0 ) {
			repeat = new RepeatInfo();
			repeat.parseRRule(sRRule, lEventTimeMS, null, null, bAllDayEvent);

			// A parsed rule with a repeat type of 0 is treated as not repeating. Field 11 is then
			// left untouched.
			if( repeat.m_iRepeat == 0 )
				repeat = null;
		}

	    // Get the data for each field as a string
	    for( int i=0; i<m_allFields.size(); i++ ) {
	        FieldInfo field = m_allFields.get(i);
	        
	        // Field type is tested before field ID. A field of type 6 or 7 always gets the ID or
	        // "update" whatever its field ID is.
	        if( field.m_iFieldType == 6 ) {
	        	field.m_sData = Long.toString(lEventID);

	        // Modified type
	        } else if( field.m_iFieldType == 7 ) {
	        	field.m_sData = "update";

	        // Modified Datetime
	        } else if( field.m_lFieldID == 8 )
	        	field.m_sData = m_dtfmtCL.format(new Date(lModifiedTimeMS));
	        else if( field.m_lFieldID == 1 )
	        	field.m_sData = sSubject;
	        else if( field.m_lFieldID == 3 && 
	        		 field.m_iFieldType == 3 ) {
	        	String sDate = Helper.ConvertDate(new Date(lEventTimeMS), Helper.FORMAT_CPSFORMAT_DATE, true);
	        	field.m_sData = sDate;
	        } else if( field.m_lFieldID == 3 && 
		            	 	 field.m_iFieldType == 4 ) {
	            String sDate = Helper.ConvertDate(new Date(lEventTimeMS), Helper.FORMAT_CPSFORMAT_TIME, true);
        		field.m_sData = sDate;        		
	        } else if( field.m_lFieldID == 5 ) {
	        	if( bAllDayEvent == true )
	        		field.m_sData = "1"; // 1 for All Day, 0 for Timed
        		else
	        		field.m_sData = "0"; // 1 for All Day, 0 for Timed
	        } else if( field.m_lFieldID == 11 ) {
	        	// Send the repeat type or the repeat end
	        	if( repeat != null ) {
		            // Flag 1 asks for the repeat type and flag 10 asks for the repeat end. Any
		            // other flag leaves the field as it is.
		            switch( field.m_iFlag ) {
		            case 1:
		            	field.m_sData = Integer.toString(repeat.m_iRepeat);
		                break;
		            case 10:
		            	field.m_sData = repeat.m_sRepeatEnd;
		                break;
		            default:
		        		break;
		            }
	        	}
			} else if( field.m_lFieldID == 21 ) {
	    		field.m_sData = normalizeCategoryForWifi(sCategory);
	        } 

	        // All other fields are left as they are
	    }
	    
	    return true;
    }
    
    /**
     * Get the information for the next ToDo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> m_allFields) {
    	return getNextToDo(bFirst, m_allFields, 0, 0);
    }
    
    /**
     * Get the information for the next ToDo that has not been synced yet and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		boolean bFound;
		if( bFirst == true ) {
			// Only get the records modified since the last sync
	        String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
    		// Calculate SQL offset and record limit
			String sLimit = null;
			if( iOffset > 0 || iRecordLimit > 0 )
				sLimit = iOffset + "," + iRecordLimit;

			if(m_cursorRecordsT != null) m_cursorRecordsT.close();
			m_cursorRecordsT = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, 
					sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            bFound = m_cursorRecordsT.moveToFirst();
		} else {
			// Move to the next record if there is one
			bFound = m_cursorRecordsT.moveToNext();
		}

		// Progress is reported before already-synced records are skipped. The position shown is
		// the one the cursor had before the skip loop.
		if( m_cursorRecordsT != null )
			updateDisplay(STAGE_SEND_TODOS, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());
		
		// Advance through the records to get to one that has not been synced yet
		while( bFound == true ) {
			long lAutoID = m_cursorRecordsT.getLong(0);
			
			// Auto IDs present in m_mapSyncedAutoidT are skipped. When every remaining row is in
			// the map, the method returns false.
			if( m_mapSyncedAutoidT.containsKey(lAutoID) == false )
				break;
			
			bFound = m_cursorRecordsT.moveToNext();
		}
        
		if( bFound == true )
			return getToDo(m_cursorRecordsT, m_allFields);
		else
			return false;
    }
    
    /**
     * Get the specified ToDo
     * @param lEventId ID of the task
     * @param m_allFields An array of all the fields we will need to create a packet.
     * @return true if the ToDo was found and getToDo() was successful
     */
    public boolean getToDo(long lEventId, ArrayList<FieldInfo> m_allFields) {
		// This method opens the cursor itself and closes it again on every path. It returns false
		// when no task has this ID.
		Cursor cursor = App.DB.getTask(lEventId);
		boolean bReturn = false;
		
		if( cursor != null )
			bReturn = cursor.moveToFirst();
		
    	if( bReturn == true ) 
    		bReturn = getToDo(cursor, m_allFields);
    	
    	if( cursor != null )
    		cursor.close();
    	
    	return bReturn;
    }
    
    /**
     * Get the information for ToDo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param cursor Cursor positioned on the task
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getToDo(Cursor cursor, ArrayList<FieldInfo> m_allFields) {
        Calendar calendarTask = Calendar.getInstance();
        // Setting the zone to UTC makes the HOUR_OF_DAY check further down compare in UTC.
        calendarTask.setTimeZone(TimeZone.getTimeZone("UTC"));
        
		long lTaskID = cursor.getLong(0);
		String sWirelessID = cursor.getString(17);
	    
	    // If the wirelessID wasn't found get a new one
		boolean bNewWirelessID = false;
	    // A missing or empty wireless ID marks the task as new. It is then sent as "add" instead
	    // of "update", and the new ID is saved once the fields are filled.
	    if( sWirelessID == null || sWirelessID.length() == 0 ) {
	    	// Give the task a new wireless ID
	    	sWirelessID = Helper.generatePPPID();
	    	bNewWirelessID = true;
	    }
		
		String sSubject = cursor.getString(1);
		String sCategory = cursor.getString(9);
		// When column 9 has no category, the category from column 2 is used instead.
		if( sCategory == null || sCategory.length() == 0 )
			sCategory = cursor.getString(2);
		String sOwnerNames   = null;
		String sOwnerPhones  = null;
		String sOwnerEmails  = null;
		Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(16), cursor.getString(15));
		// Without linked contacts the three owner strings stay null. With them, each string lists
		// one entry per contact, separated by tabs. For example, two contacts give "name1\tname2".
		if( contacts != null && contacts.length > 0 ) {
			sOwnerNames   = "";
			sOwnerPhones  = "";
			sOwnerEmails  = "";

			// Concatenate common fields to a list separated by a tab
			int iContactsSize = contacts.length;
			for( int iRow=0; iRow<iContactsSize; iRow++ ) {
				if( iRow > 0 ) {
					sOwnerNames   += "\t";
					sOwnerPhones  += "\t";
					sOwnerEmails  += "\t";
				}
				sOwnerNames     += contacts[iRow].sName;
				sOwnerPhones    += contacts[iRow].sPhone;
				sOwnerEmails    += contacts[iRow].sEmail;
			}
		}
	
	    // Get the data for each field as a string
	    for( int i=0; i<m_allFields.size(); i++ ) {
	        FieldInfo field = m_allFields.get(i);
	        
	        if( field.m_iFieldType == 6 ) {
	        	// Flag 1 asks for the local row ID. Any other flag asks for the wireless ID.
	        	if( field.m_iFlag == 1 )
	        		field.m_sData = Long.toString(lTaskID);
	        	else 
	        		field.m_sData = sWirelessID;
	        } else if( field.m_iFieldType == 7 ) {
	        	if( bNewWirelessID == true )
	        		field.m_sData = "add";
	        	else
	        		field.m_sData = "update";
	        } else if( field.m_lFieldID == 100001 ) {
	        	// The flag fields read column 8 (alarm) or 4 (due date). Any positive value becomes "1",
	        	// and zero or a negative value becomes "0".
	        	long lFlagged = cursor.getLong(8);
	        	if( lFlagged <= 0 )
	        		field.m_sData = "0";
	        	else
	        		field.m_sData = "1";
	        } else if( field.m_lFieldID == 100002 ) {
	        	long lFlagged = cursor.getLong(4);
	        	if( lFlagged <= 0 )
	        		field.m_sData = "0";
	        	else
	        		field.m_sData = "1";
	        } else if( field.m_lFieldID == 100003 ) {
	        	field.m_sData = Integer.toString(Tasks.getMaxPriority());
	        } else if( field.m_lFieldID == 8 ) {
	        	// For IDs below 100000 the field ID doubles as the cursor column index. When the
	        	// value is 0 or less, m_sData keeps whatever it held before.
	        	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	    		
	    		if( lFieldLong > 0 ) {
		        	if( field.m_iFieldType == 4 )
		        		field.m_sData = Helper.ConvertDate(new Date(lFieldLong), Helper.FORMAT_CPSFORMAT_TIME, false);
		        	else if( field.m_iFieldType == 3 )
		        		field.m_sData = Helper.ConvertDate(new Date(lFieldLong), Helper.FORMAT_CPSFORMAT_DATE, false);
	    		}
	        } else if( field.m_lFieldID == 9 ) {
	        	field.m_sData = normalizeCategoryForWifi(sCategory);
	        } else if( field.m_lFieldID == 100004 ) {
	        	field.m_sData = getCategoryColor(sCategory);
	        } else if( field.m_lFieldID == 100005 ) {
	        	field.m_sData = getCategoryIndex(sCategory);
	        } else if( field.m_lFieldID == 100007 )
	        	field.m_sData = sOwnerNames;
	        else if( field.m_lFieldID == 100008 )
	        	field.m_sData = sOwnerPhones;
	        else if( field.m_lFieldID == 100009 )
	        	field.m_sData = sOwnerEmails;
	        else if( field.m_lFieldID == 4 ||
	        		field.m_lFieldID == 13 || 
	        		field.m_lFieldID == 22 ) 
	        {	        	
	        	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	    		
	        	// Untimed dates are stored at 12:00, send them at 00:00
	        	calendarTask.setTimeInMillis(lFieldLong);
				// Only an hour of exactly 12 in UTC is moved, and the minutes are kept. For
				// example, 12:30 UTC becomes 00:30, while 13:00 is sent unchanged.
				if( calendarTask.get(Calendar.HOUR_OF_DAY) == 12 )
				{
					calendarTask.set(Calendar.HOUR_OF_DAY, 0);
				}
        	
	        	if( field.m_iFieldType == 3 )
	        		field.m_sData = Helper.ConvertDate(calendarTask, Helper.FORMAT_CPSFORMAT_DATE);
	        	else if( field.m_iFieldType == 4 )
	        		field.m_sData = Helper.ConvertDate(calendarTask, Helper.FORMAT_CPSFORMAT_TIME);	
	        } 
	        else if( field.m_lFieldID == 100035 ) {
	        	field.m_sData = getAttachmentsJSON(3, lTaskID);
	        }
	        
	        // All other values can be pulled from the cursor
	        else if( field.m_iFieldType == 11 ) {
				// This branch and the ones after it read the cursor column whose index equals the
				// field ID. IDs of 100000 and above are values built here and are never cursor
				// columns.
				int iFieldInt = cursor.getInt((int)field.m_lFieldID);
				field.m_sData = Integer.toString(iFieldInt);
		    } else if( field.m_iFieldType == 0 ) {
		    	if( field.m_lFieldID < 100000 )
		    		field.m_sData = cursor.getString((int)field.m_lFieldID);
		        
		        // Large values are only logged; they are sent in full.
		        if( field.m_sData != null && field.m_sData.length() > 50000 )
		        	Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sSubject + ")");
		    } else if( field.m_iFieldType == 3 ) {
		    	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	        	field.m_sData = Helper.ConvertDate(new Date(lFieldLong), Helper.FORMAT_CPSFORMAT_DATE, false);
		    } else if( field.m_iFieldType == 4 ) {
		    	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	        	field.m_sData = Helper.ConvertDate(new Date(lFieldLong), Helper.FORMAT_CPSFORMAT_TIME, false);
	        } else if( field.m_iFieldType == 9 ) {
	        	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
	        	field.m_sData = m_dtfmtCL.format(new Date(lFieldLong));
	        }

	        // All other fields are left as they are
	    }
	    
	    // If we include a new record then we need to update the wirelessID 
	    if( bNewWirelessID == true ) {
			// The ID is written back only after all fields are filled. Later syncs then find it
			// and send "update".
			ContentValues cvValues = new ContentValues();
			cvValues.put("wirelessID", sWirelessID);
			App.DB.updateTask(lTaskID, cvValues);
	    }
	    
	    Log.d("PPPSync", "getNextToDo() returning " + sSubject);
	    
	    return true;
    }
    
    /**
     * Get the ID, modified time, subject, start date and category of the next task
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> m_allFields) {
    	return getNextToDoId(bFirst, m_allFields, 0, 0);
    }

    /**
     * Get the ID, modified time, subject, start date and category of the next task
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		long       lModifiedTimeMS  = 0;
		String     sSubject         = null;
		long       lTaskTimeMS      = 0;
		String     sCategory        = null;
	
		Calendar calendarTask = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
	    // Calculate SQL offset and record limit
		String sLimit = null;
		if( iOffset > 0 || iRecordLimit > 0 )
			sLimit = iOffset + "," + iRecordLimit; 

	    if( bFirst == true ) {
			// Only get the records modified since the last sync
	    	String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
            final String[] projection = { 
           		"_id",
           		"modifiedHH",
           		"subject",
           		"startTimestamp",
           		"multiCategory",
            };
            // Column indexes below follow this projection: 0 _id, 1 modifiedHH, 2 subject, 3
            // startTimestamp, 4 multiCategory.
            if(m_cursorRecordsT != null) m_cursorRecordsT.close();
            m_cursorRecordsT = App.DB.getTasks(projection, sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            if( m_cursorRecordsT.moveToFirst() == false ) {
            	return false;
            }
		} else {
			// Move to the next record if there is one
			if( m_cursorRecordsT.moveToNext() == false  )
				return false;
		}

		long lTaskAutoID = m_cursorRecordsT.getLong(0);
		lModifiedTimeMS = m_cursorRecordsT.getLong(1);
		sSubject = m_cursorRecordsT.getString(2);
		lTaskTimeMS = m_cursorRecordsT.getLong(3);
		sCategory = m_cursorRecordsT.getString(4);

		// Send the start date as midnight UTC
		calendarTask.setTimeInMillis(Utility.verifyUntimedDateInUTC(lTaskTimeMS));
		calendarTask.set(Calendar.HOUR_OF_DAY, 0);
		lTaskTimeMS = calendarTask.getTimeInMillis();

        // Get the data for each field as a string
        for( int i=0; i<m_allFields.size(); i++ ) {
            FieldInfo field = m_allFields.get(i);

        	if( field.m_iFieldType == 6 )
	        	field.m_sData = Long.toString(lTaskAutoID);
	        else if( field.m_iFieldType == 7 )
	        	field.m_sData = "update";
	        else if( field.m_lFieldID == 18 )
	        	field.m_sData = m_dtfmtCL.format(new Date(lModifiedTimeMS));
	        else if( field.m_lFieldID == 1 )
	        	field.m_sData = sSubject;
	        else if( field.m_lFieldID == 4 && 
	        	 	 field.m_iFieldType == 3 ) {
	        	field.m_sData = Helper.ConvertDate(new Date(lTaskTimeMS), Helper.FORMAT_CPSFORMAT_DATE, true);
	        } else if( field.m_lFieldID == 4 && 
		            	 	 field.m_iFieldType == 4 ) {
        		field.m_sData = Helper.ConvertDate(new Date(lTaskTimeMS), Helper.FORMAT_CPSFORMAT_TIME, true);        		
	        } else if( field.m_lFieldID == 9 )
	        	field.m_sData = normalizeCategoryForWifi(sCategory);
	        // All other fields are left as they are
        }
	    
	    return true;
    }
    
    /**
     * Get the information for the next Memo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> m_allFields) {
     	return getNextMemo(bFirst, m_allFields, 0, 0);
    }
    
    /**
     * Get the information for the next Memo that has not been synced yet and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param bFirst True if this is the first call and we need to start with the first record in the database.
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> m_allFields, int iOffset, int iRecordLimit) {
		boolean bFound;
		if( bFirst == true ) {
			// Only get the records modified since the last sync
	        String   sSQLWhere     = null;
			String[] sSQLWhereArgs = null;
			
			if(	DEBUG_SEND_ALL_PACKETS == false &&
				m_lLastSyncTime > 0 &&
				m_bRereadHH == false)
			{
				sSQLWhere = "modifiedHH>?";
           		sSQLWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
    		// Calculate SQL offset and record limit
			String sLimit = null;
			if( iOffset > 0 || iRecordLimit > 0 )
				sLimit = iOffset + "," + iRecordLimit;

			if(m_cursorRecordsM != null) m_cursorRecordsM.close();
			m_cursorRecordsM = App.DB.getMemos(Memos.Fields.FIELDS_ALL, 
					sSQLWhere, sSQLWhereArgs, "modifiedHH", sLimit);
            
            // Move to the first record if there is one
            bFound = m_cursorRecordsM.moveToFirst();
		} else {
			// Move to the next record if there is one
			bFound = m_cursorRecordsM.moveToNext();
		}
		
		// Progress is reported before already-synced memos are skipped.
		if( m_cursorRecordsM != null )
			updateDisplay(STAGE_SEND_MEMOS, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());
		
		// Advance through the records to get to one that has not been synced yet
		while( bFound == true )
		{
			long lAutoID = m_cursorRecordsM.getLong(0);
			
			// Auto IDs present in m_mapSyncedAutoidM are skipped. When every remaining row is in
			// the map, the method returns false.
			if( m_mapSyncedAutoidM.containsKey(lAutoID) == false )
				break;
			
			bFound = m_cursorRecordsM.moveToNext();
		}		
		
        if( bFound == true )
        	return getMemo(m_cursorRecordsM, m_allFields);
        else
            return false;
	}

    /**
     * Get a memo
     * @param lEventId ID of the memo
     * @param m_allFields An array of all the fields we will need to create a packet.
     * @return true if memo found else false
     */
    public boolean getMemo(long lEventId, ArrayList<FieldInfo> m_allFields) {
		// This method opens the cursor itself and closes it again on every path. It returns false
		// when no memo has this ID.
		Cursor cursor = App.DB.getMemo(lEventId);
		boolean bReturn = false;
		
		if( cursor != null )
			bReturn = cursor.moveToFirst();
		
    	if( bReturn == true ) 
    		bReturn = getMemo(cursor, m_allFields);
    	
    	if( cursor != null )
    		cursor.close();
    	
    	return bReturn;
    }
    
    /**
     * Get the information for Memo and prepare it for syncing.
     * Note: All date and time stamps are going to be sent UTC.
     * @param cursor for memo
     * @param m_allFields An array of all the fields we will need to create a packet.
     */
    public boolean getMemo(Cursor cursor, ArrayList<FieldInfo> m_allFields) {
		long lMemoID = cursor.getLong(0);
		String sWirelessID = cursor.getString(6);
	    
	    // If the wirelessID wasn't found get a new one
	    boolean bNewWirelessID = false;
	    if( sWirelessID == null || sWirelessID.length() == 0 ) {
	    	// Give the memo a new wireless ID
	    	sWirelessID = Helper.generatePPPID();
	    	bNewWirelessID = true;
	    }
		
		// Subject is only used for logging, so shorten it
		String sSubject = cursor.getString(3);
		// For example, a 50-character subject becomes its first 40 characters plus "...", which is
		// 43 characters in total.
		if( sSubject != null && sSubject.length() > 40 )
			sSubject = sSubject.substring(0, 40) + "...";
		
		String sCategory = cursor.getString(4);
		// When column 4 has no category, the category from column 2 is used instead.
		if( sCategory == null || sCategory.length() == 0 )
			sCategory = cursor.getString(2);
	    
		String sOwnerNames   = null;
		String sOwnerPhones  = null;
		String sOwnerEmails  = null;
		Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(11), cursor.getString(10));
		if( contacts != null && contacts.length > 0 ) {
			sOwnerNames   = "";
			sOwnerPhones  = "";
			sOwnerEmails  = "";

			// Concatenate common fields to a list separated by a tab
			int iContactsSize = contacts.length;
			for( int iRow=0; iRow<iContactsSize; iRow++ ) {
				if( iRow > 0 ) {
					sOwnerNames    += "\t";
					sOwnerPhones   += "\t";
					sOwnerEmails   += "\t";
				}
				sOwnerNames    += contacts[iRow].sName;
				sOwnerPhones   += contacts[iRow].sPhone;
				sOwnerEmails   += contacts[iRow].sEmail;
			}
		}
	
	    // Get the data for each field as a string
	    for( int i=0; i<m_allFields.size(); i++ ) {
	        FieldInfo field = m_allFields.get(i);
	        
	        if( field.m_iFieldType == 6 ) {
	        	if( field.m_iFlag == 1 )
	        		field.m_sData = Long.toString(lMemoID);
	        	else 
	        		field.m_sData = sWirelessID;
	        } else if( field.m_iFieldType == 7 ) {
	        	if( bNewWirelessID == true )
	        		field.m_sData = "add";
	        	else
	        		field.m_sData = "update";
	        } else if( field.m_lFieldID == 4 )
	        	field.m_sData = normalizeCategoryForWifi(sCategory);
	        else if( field.m_lFieldID == 100004 )
	        	field.m_sData = getCategoryColor(sCategory);
	        else if( field.m_lFieldID == 100005 )
	        	field.m_sData = getCategoryIndex(sCategory);
	        else if( field.m_lFieldID == 100035 )
	        	field.m_sData = getAttachmentsJSON(4, lMemoID);
	        else if( field.m_lFieldID == 100007 )
	        	field.m_sData = sOwnerNames;
	        else if( field.m_lFieldID == 100008 )
	        	field.m_sData = sOwnerPhones;
	        else if( field.m_lFieldID == 100009 )
	        	field.m_sData = sOwnerEmails;
	        
	        // All other values can be pulled from the cursor
		    else if( field.m_iFieldType == 0 ) 
		    {
		    	// Only IDs below 100000 are read from the cursor. A text field with a higher ID
		    	// keeps the value it already had.
		    	if( field.m_lFieldID < 100000 )
		    		field.m_sData = cursor.getString((int)field.m_lFieldID);
		        
		        if( field.m_sData != null && field.m_sData.length() > 50000 )
		        	Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sSubject + ")");
		    } else if( field.m_iFieldType == 9 ) {
		    	long lFieldLong = cursor.getLong((int)field.m_lFieldID);
		    	field.m_sData = m_dtfmtCL.format(new Date(lFieldLong));
		    }
	        
	        // All other fields are left as they are
	    }
	    
	    // If we include a new record then we need to update the wirelessID 
	    if( bNewWirelessID == true ) {
			ContentValues cvValues = new ContentValues();
			// Column 0 is the memo's _id, the same value as lMemoID. The new wireless ID is saved
			// so later syncs send "update".
			long lCategoryID = cursor.getLong(0);
			cvValues.put("wirelessID", sWirelessID);
			App.DB.updateMemo(lCategoryID, cvValues);
	    }
	    
	    Log.d("PPPSync", "getNextMemo() returning " + sSubject);
	    
	    return true;
    }

	public boolean getNextMemoId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
	{
	    return getNextMemoId(bStart, listFields, 0, 0);
	}
	
	public boolean getNextMemoId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields, int iLimitOffset,
	                             int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			// Incremental read: only rows changed after the last sync are picked. With no previous
			// sync (0) or a forced reread, every row is read.
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			String[] saFields = new String[]{"_id", "modifiedHH", "note", "multiCategory"};
			if(m_cursorRecordsM != null) m_cursorRecordsM.close();
			m_cursorRecordsM = App.DB.getMemos(saFields, sSelection, saWhereArgs, "modifiedHH", sLimit);
            // The cursor is kept in a field so later calls with bStart false continue from it. The
            // first call must pass bStart true. An empty result returns false.
            bRet = m_cursorRecordsM.moveToFirst();
		}
		else
			bRet = m_cursorRecordsM.moveToNext();
		
		if(bRet)
		{
			long lAutoid = m_cursorRecordsM.getLong(0);
			long lModifiedHH = m_cursorRecordsM.getLong(1);
			String sNote = m_cursorRecordsM.getString(2);
			String sCategory = m_cursorRecordsM.getString(3);
			
			// Trim the description if needed
			if(sNote != null && sNote.length() > 20)
				sNote = sNote.substring(0, 20);
			
			// Fill in all fields of the packet (6 = record id, 7 = operation)
			for(int i=0; i<listFields.size(); i++)
			{
				PPPSync.FieldInfo field = listFields.get(i);
				
				// Types 6 and 7 are tested before field IDs, so the record ID and operation never
				// come from the ID-based mapping.
				if(field.m_iFieldType == 6)
					field.m_sData = Long.toString(lAutoid);
				else if(field.m_iFieldType == 7)
					field.m_sData = "update";
				else if(field.m_lFieldID == 7L)
					field.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if(field.m_lFieldID == 3L)
					field.m_sData = sNote;
				else if(field.m_lFieldID == 4L)
					field.m_sData = normalizeCategoryForWifi(sCategory);
			}
		}
		return bRet;
	}

	public boolean getHistory(long lHistory, ArrayList<PPPSync.FieldInfo> listFields)
	{
		boolean bRet = false;
		// This overload opens and closes its own cursor. The Cursor overload leaves closing to its
		// caller.
		Cursor cursorRecords = History.getRecord(lHistory);
		
		if(cursorRecords != null)
			bRet = cursorRecords.moveToFirst();
		
		if(bRet)
			bRet = getHistory(cursorRecords, listFields);
			
		if(cursorRecords != null)
			cursorRecords.close();
		
		return bRet;
	}
	
	/**
	 * Given a properly positioned cursor add the history record to the packet.
	 */
	public boolean getHistory(Cursor cursorRecords, ArrayList<PPPSync.FieldInfo> listFields)
	{
		Calendar dateCal  = Calendar.getInstance();
		TimeZone myTimeZone = TimeZone.getTimeZone("UTC");
	    dateCal.setTimeZone(myTimeZone);

		long lHistoryId = cursorRecords.getLong(0);
		String sGuid = cursorRecords.getString(1);
		
		// If there is no GUID then generate one and save it to the database
		int nNewRecord = 0;
		// A record with no GUID is new to the other side. It gets a fresh PPP ID and operation
		// "add". The ID is written back only after all fields are filled, so the next sync finds
		// it and sends "update" with the same ID.
		if(sGuid == null || sGuid.length() == 0)
		{
			nNewRecord = 1;
			sGuid = Helper.generatePPPID();
		}
		
		// Get the category
		String sCategory = cursorRecords.getString(3);
		// An empty category in column 3 falls back to column 2.
		if(sCategory == null || sCategory.length() == 0)
			sCategory = cursorRecords.getString(2);
		
		// Linked Records
		String sLinkedName = cursorRecords.getString(12);
		String sLinkedId = cursorRecords.getString(13);
		String sLinkedNames = null;
		String sLinkedPhones = null;
		String sLinkedEmails = null;
		
		Record.Contact[] contactarrayLinked = Record.getLinkingInfo(sLinkedId, sLinkedName);
		if(contactarrayLinked != null && contactarrayLinked.length > 0)
		{
			sLinkedNames = "";  
			sLinkedPhones = "";
			sLinkedEmails = "";
			for(int i=0; i<contactarrayLinked.length; i++)
			{
				// Names, phones and emails are joined by comma in contact order, so the three
				// lists stay aligned by position. With no linked contacts all three stay null.
				if(i > 0) 
				{
					sLinkedNames += ",";
					sLinkedPhones += ",";
					sLinkedEmails += ",";
				}
				
				sLinkedNames += contactarrayLinked[i].sName;
				sLinkedPhones += contactarrayLinked[i].sPhone;
				sLinkedEmails += contactarrayLinked[i].sEmail;
			}
		}
		
		// Fill in all fields of the packet
		String sNote = cursorRecords.getString(9);
		for(int i=0; i<listFields.size(); i++)
		{
			PPPSync.FieldInfo field = listFields.get(i);
			
			if(field.m_iFieldType == 6)
			{
				// Flag 1 asks for the local row ID. Any other flag gets the PPP GUID.
				if(field.m_iFlag == 1) // Local (android) ID
					field.m_sData = Long.toString(lHistoryId);
				else // PPP ID
					field.m_sData = sGuid;
			}
			else if(field.m_iFieldType == 7)
			{
				if(nNewRecord == 1)
					field.m_sData = "add";
				else
					field.m_sData = "update";
			}
			else if(field.m_lFieldID == 3L)
				field.m_sData = normalizeCategoryForWifi(sCategory);
			else if(field.m_lFieldID == 100004L)
				field.m_sData = getCategoryColor(sCategory);
			else if(field.m_lFieldID == 100005L)
				field.m_sData = getCategoryIndex(sCategory);

			// Attached To
			else if(field.m_lFieldID == 100007L)
				field.m_sData = sLinkedNames;
			else if(field.m_lFieldID == 100008L)
				field.m_sData = sLinkedPhones;
			else if(field.m_lFieldID == 100009L)
				field.m_sData = sLinkedEmails;
			
			// Attachments
			else if(field.m_lFieldID == 100035L)
			{
				field.m_sData = getAttachmentsJSON(7, lHistoryId);
			}

			// Read the other information directly from the database
			else if(field.m_iFieldType == 11)
			{
				// Type 11 reads the column at index m_lFieldID as an int and sends it as decimal
				// text.
				field.m_sData = Integer.toString(cursorRecords.getInt((int)field.m_lFieldID));
			}
			else if(field.m_iFieldType == 0)
			{
				// For plain fields the field ID doubles as the cursor column index. IDs from
				// 100000 up are computed fields handled above. An unhandled one leaves m_sData as
				// it was.
				if(field.m_lFieldID < 100000L)
					field.m_sData = cursorRecords.getString((int)field.m_lFieldID);
				
				// Oversized values are only logged and are still sent in full.
				if(field.m_sData != null && field.m_sData.length() > 50000)
					Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sNote + ")");
			}
			else if(field.m_iFieldType == 9)
			{
				// Convert epoch time to the PPP date format
				field.m_sData = m_dtfmtCL.format(new Date(cursorRecords.getLong((int)field.m_lFieldID)));
			}
		}
		
		// If this is a new record then save the wifi id to the database
		if(nNewRecord == 1)
		{
			// This runs after the packet is filled, so the packet already carries the same GUID
			// that is stored here.
			ContentValues values = new ContentValues();
			
			values.put("wirelessID", sGuid);
			History.update(lHistoryId, values);
		}
		Log.d("PPPSync", "getHistory() returning " + sNote);
		return true;
	}
	
    public boolean getNextHistoryId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
    {
        return getNextHistoryId(bStart, listFields, 0, 0);
    }
	
	public boolean getNextHistoryId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields,
	                                int iLimitOffset, int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}

			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			// This reads only the columns needed to list IDs. It never generates a GUID, so the
			// operation is always "update".
			String[] saFields = new String[]{"_id", "modifiedHH", "subject", "timeStamp", "type", "multiCategory"};
			if(m_cursorRecordsH != null) m_cursorRecordsH.close();
			m_cursorRecordsH = History.getHistory(saFields, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsH.moveToFirst();
		}
		else
			bRet = m_cursorRecordsH.moveToNext();
		
		if(bRet)
		{
			long lAutoid = m_cursorRecordsH.getLong(0);
			long lModifiedHH = m_cursorRecordsH.getLong(1);
			String sSubject = m_cursorRecordsH.getString(2);
			long lTimestamp = m_cursorRecordsH.getLong(3);
			int nType = m_cursorRecordsH.getInt(4);
			String sCategory = m_cursorRecordsH.getString(5);
			
			// Fill in all fields of the packet
			for(int i=0; i<listFields.size(); i++)
			{
				PPPSync.FieldInfo field = listFields.get(i);
				if(field.m_iFieldType == 6)
					field.m_sData = Long.toString(lAutoid);
				else if(field.m_iFieldType == 7)
					field.m_sData = "update";
				else if(field.m_lFieldID == 5L)
					field.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if(field.m_lFieldID == 9L)
					field.m_sData = sSubject;
				else if(field.m_lFieldID == 6L)
					field.m_sData = m_dtfmtCL.format(new Date(lTimestamp));
				else if(field.m_lFieldID == 11L)
					field.m_sData = Integer.toString(nType);
				else if(field.m_lFieldID == 3L)
					field.m_sData = normalizeCategoryForWifi(sCategory);
			}
		}
		
		return bRet;
	}
	
    public boolean getNextHistory(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
    {
        return getNextHistory(bStart, listFields, 0, 0);
    }
    
	public boolean getNextHistory(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields, int iLimitOffset,
	                              int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			if(m_cursorRecordsH != null) m_cursorRecordsH.close();
			m_cursorRecordsH = History.getHistory(History.Fields.FIELDS_ALL, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsH.moveToFirst();
		}
		else
			bRet = m_cursorRecordsH.moveToNext();
		
		// Display progress
		if(m_cursorRecordsH != null)
		    updateDisplay(STAGE_SEND_HISTORY, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());

		// Skip records that were already synced
        while(bRet == true)
        {
            long lRecordId = m_cursorRecordsH.getLong(0);
            if(m_mapSyncedAutoidH.containsKey(lRecordId) == false)
                break;

            bRet = m_cursorRecordsH.moveToNext();
        }

		// If we have a record
		if(bRet == true)
		{
		    bRet = getHistory(m_cursorRecordsH, listFields);
		}
		return bRet;
	}
	
    public boolean getNextOpportunity(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
    {
        return getNextOpportunity(bStart, listFields, 0, 0);
    }
    
	public boolean getNextOpportunity(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields,
	        int iLimitOffset, int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}
			
			// Set the limit for this query
			if(iLimitOffset > 0 || iLimitRows > 0)
		        sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
			
			if(m_cursorRecordsO != null) m_cursorRecordsO.close();
			m_cursorRecordsO = App.DB.getDeals(Deals.Fields.FIELDS_ALL, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsO.moveToFirst();
		}
		else
			bRet = m_cursorRecordsO.moveToNext();
		
		// Display progress
		if(m_cursorRecordsO != null)
		{
		    updateDisplay(STAGE_SEND_OPPORTUNITIES, m_cursorRecordsO.getPosition(), 
		                m_cursorRecordsO.getCount());
		}
		// Skip records that were already synced
        while(bRet == true)
        {
            long lRecordId = m_cursorRecordsO.getLong(0);
            if(m_mapSyncedAutoidO.containsKey(lRecordId) == false)
                break;

            bRet = m_cursorRecordsO.moveToNext();
        }

		// If we have a record
		if(bRet == true)
		{
		    bRet = getOpportunity(m_cursorRecordsO, listFields);
		}
		return bRet;
	}
	
	public boolean getOpportunity(long lOpportunity, ArrayList<PPPSync.FieldInfo> listFields)
	{
		boolean bRet = false;
		Cursor cursorRecords = App.DB.getDeal(lOpportunity);
		
		if(cursorRecords != null)
			bRet = cursorRecords.moveToFirst();
			
		if(bRet)
			bRet = getOpportunity(cursorRecords, listFields);
			
		if(cursorRecords != null)
			cursorRecords.close();
		
		return bRet;
	}
    
    /**
     * Given a properly positioned cursor add the Opportunity to the packet.
     */
    public boolean getOpportunity(Cursor cursorRecords, ArrayList<PPPSync.FieldInfo> listFields)
    {
        long lOpportunityId = cursorRecords.getLong(0);
        String sGuid = cursorRecords.getString(15);
        
        // If there is no GUID then generate one and save it to the database
        int nNewRecord = 0;
        // Same rule as for history: a missing GUID in column 15 makes this an "add", and the new
        // ID is saved to wirelessID below.
        if(sGuid == null || sGuid.length() == 0)
        {
            nNewRecord = 1;
            sGuid = Helper.generatePPPID();
        }
        
        // Get the category
        String sName = cursorRecords.getString(1);
        String sCategory = cursorRecords.getString(8);
        if(sCategory == null || sCategory.length() == 0)
            sCategory = cursorRecords.getString(2);
        
        // Linked Records
        String sLinkedName = cursorRecords.getString(13);
        String sLinkedId = cursorRecords.getString(14);
        String sLinkedNames = null;
        String sLinkedPhones = null;
        String sLinkedEmails = null;
        
        Record.Contact[] contactarrayLinked = Record.getLinkingInfo(sLinkedId, sLinkedName);
        if(contactarrayLinked != null && contactarrayLinked.length > 0)
        {
            sLinkedNames = "";  
            sLinkedPhones = "";
            sLinkedEmails = "";
            for(int i=0; i<contactarrayLinked.length; i++)
            {
                // Multiple values are TAB delimited rather than comma delimited
                if(i > 0) 
                {
                    // Opportunity link lists use tabs, while history uses commas. Two contacts
                    // give "Ann\tBob", with phones and emails in the same order. A null part is
                    // appended as the text "null".
                    sLinkedNames += "\t";
                    sLinkedPhones += "\t";
                    sLinkedEmails += "\t";
                }
                
                sLinkedNames += contactarrayLinked[i].sName;
                sLinkedPhones += contactarrayLinked[i].sPhone;
                sLinkedEmails += contactarrayLinked[i].sEmail;
            }
        }
        
        // Fill in all fields of the packet
        for(int i=0; i<listFields.size(); i++)
        {
            PPPSync.FieldInfo field = listFields.get(i);
            
            if(field.m_iFieldType == 6)
            {
                if(field.m_iFlag == 1) // Local (android) ID
                    field.m_sData = Long.toString(lOpportunityId);
                else // PPP ID
                    field.m_sData = sGuid;
            }
            else if(field.m_iFieldType == 7)
            {
                if(nNewRecord == 1)
                    field.m_sData = "add";
                else
                    field.m_sData = "update";
            }
            else if(field.m_lFieldID == 8L)
                field.m_sData = normalizeCategoryForWifi(sCategory);
            else if(field.m_lFieldID == 100004L)
                field.m_sData = getCategoryColor(sCategory);
            else if(field.m_lFieldID == 100005L)
                field.m_sData = getCategoryIndex(sCategory);

            // Attachments
            else if(field.m_lFieldID == 100035L)
            {
                field.m_sData = getAttachmentsJSON(9, lOpportunityId);
            }
            
            // Attached To
            else if(field.m_lFieldID == 100007L)
                field.m_sData = sLinkedNames;
            else if(field.m_lFieldID == 100008L)
                field.m_sData = sLinkedPhones;
            else if(field.m_lFieldID == 100009L)
                field.m_sData = sLinkedEmails;
            
            else if(field.m_lFieldID == 37L)
            {
                // Stages are loaded once and cached for the life of this instance, so later calls
                // reuse the same list.
                if(m_listStages == null)
                    m_listStages = Deals.getStages(getContext());

                // Column 37 holds the stage and column 9 holds the status. Field 37 is built from
                // both and is not read as a plain column.
                long lStageId = cursorRecords.getLong(37);
                long lStatusId = cursorRecords.getLong(9);
                field.m_sData = "";

                // Status: 1 = open, 2 = inactive, 3 = closed won, 4 = closed lost
                for(Deals.DealStageInfo info : m_listStages)
                {
                    // Only status 1 (open) is looked up by stage. Statuses 2, 3 and 4 take the
                    // first pass through the loop and break, so they depend on m_listStages
                    // holding at least one entry. With an empty list the field stays "" whatever
                    // the status. An open deal whose stage matches no entry also stays "".
                    if(lStatusId == 1L && info != null && info.Stage == lStageId)
                    {
                        field.m_sData = info.Name;

                        break;
                    }
                    
                    if(lStatusId == 3L)
                    {
                        field.m_sData = "ClosedWon";
                        break;
                    }
                    else if(lStatusId == 4L)
                    {
                        field.m_sData = "ClosedLost";
                        break;
                    }
                    else if(lStatusId == 2L)
                    {
                        field.m_sData = "Inactive";
                        break;
                    }
                    
                }
            }
            
            // Read the other information directly from the database
            else if(field.m_iFieldType == 0)
            {
                if(field.m_lFieldID < 100000L)
                    field.m_sData = cursorRecords.getString((int)field.m_lFieldID);
                
                if(field.m_sData != null && field.m_sData.length() > 50000)
                    Log.d("PPPSync", "Field is large: " + field.m_sData.length() + " characters (" + sName + ")");
            }
            else if(field.m_iFieldType == 9)
            {
                // Convert epoch time to the PPP date format
                field.m_sData = m_dtfmtCL.format(new Date(cursorRecords.getLong((int)field.m_lFieldID)));
            }
        }
        
        // If this is a new record then save the wifi id to the database
        if(nNewRecord == 1)
        {
            ContentValues values = new ContentValues();
            
            values.put("wirelessID", sGuid);
            // Stores the generated ID so the next sync sends this deal as an "update".
            App.DB.updateDeal(lOpportunityId, values);
        }
        Log.d("PPPSync", "getNextOpportunity() returning " + sName);
        return true;
    }

	
	public boolean getNextOpportunityId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields)
	{
	    return getNextOpportunityId(bStart, listFields, 0, 0);
	}
	
	public boolean getNextOpportunityId(boolean bStart, ArrayList<PPPSync.FieldInfo> listFields, 
            int iLimitOffset, int iLimitRows)
	{
		boolean bRet = false;
		
		if(bStart == true)
		{
			String   sSelection = null;
			String[] saWhereArgs = null;
			String   sLimit = null;
			
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sSelection = "modifiedHH>?";
				saWhereArgs = new String[]{Long.toString(m_lLastSyncTime)};
			}

            // Set the limit for this query
            if(iLimitOffset > 0 || iLimitRows > 0)
                sLimit = Integer.toString(iLimitOffset) + "," + Integer.toString(iLimitRows);
            
			// The ID list reads the opportunity "note" column, cut to 20 characters below like
			// memos.
			String[] saFields = new String[]{"_id", "modifiedHH", "note", "multiCategory"};
			if(m_cursorRecordsO != null) m_cursorRecordsO.close();
			m_cursorRecordsO = App.DB.getDeals(saFields, sSelection, saWhereArgs, "modifiedHH", sLimit);
            bRet = m_cursorRecordsO.moveToFirst();
		}
		else
			bRet = m_cursorRecordsO.moveToNext();
		
		if(bRet)
		{
			long lAutoid = m_cursorRecordsO.getLong(0);
			long lModifiedHH = m_cursorRecordsO.getLong(1);
			String sNote = m_cursorRecordsO.getString(2);
			String sCategory = m_cursorRecordsO.getString(3);
			
			// Trim the description if needed
			if(sNote != null && sNote.length() > 20)
				sNote = sNote.substring(0, 20);
			
			// Fill in all fields of the packet
			for(int i=0; i<listFields.size(); i++)
			{
				PPPSync.FieldInfo field = listFields.get(i);
				if(field.m_iFieldType == 6)
					field.m_sData = Long.toString(lAutoid);
				else if(field.m_iFieldType == 7)
					field.m_sData = "update";
				else if(field.m_lFieldID == 16L)
					field.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				else if(field.m_lFieldID == 5L)
					field.m_sData = sNote;
				else if(field.m_lFieldID == 8L)
					field.m_sData = normalizeCategoryForWifi(sCategory);
			}	
		}
		
		return bRet;
	}
	
	/**
	 * Must run before any sync. It recreates the per-session autoid maps and sync engines, reloads
	 * the category cache and labels, and resets the counters and link lists.
	 */
	public void initialize() {
		Log.d("PPPSync", "initialize()");
		
		m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidO = new Hashtable<Long, Boolean>();
		
		m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
		m_cCalendarSync = new CalendarSync(m_cContext, null);
		m_bPurged = false;
		
		// setup the syncing callback for contacts
		m_cSyncCallbackA = new ContactsSync.SyncCallback() {
	        @Override
	        public void setConduit(int iConduit) {
	        }

			@Override
            public void updateStatus(int iConduit, int iCurrent, int iMax) {
                // We now have 50% for each
                int iMaxA = 0;
                // Percent of this pass, halved so contacts fill 0-50%; e.g. iCurrent 30 of iMax
                // 120 gives 25, then 12. iMax of 0 leaves 0.
                if(iMax>0) iMaxA = (iCurrent * 100) / iMax;
                iMaxA = iMaxA / 2;
                
                if(iConduit == ContactsSync.SyncCallback.STAGE_HH_TO_PC)
                	updateDisplay(STAGE_SYNC_FROM_ANDROIDDB, calculatePercent(STAGE_SYNC_FROM_ANDROIDDB, iMaxA, 100));
                else if(iConduit == ContactsSync.SyncCallback.STAGE_PC_TO_HH)
                	updateDisplay(STAGE_SYNC_TO_ANDROIDDB, calculatePercent(STAGE_SYNC_TO_ANDROIDDB, iMaxA, 100));
            }
		};
		// The calendar sync will go from 50-100%
		m_cSyncCallbackD = new ContactsSync.SyncCallback() {
	        @Override
	        public void setConduit(int iConduit) {
	        }

			@Override
            public void updateStatus(int iConduit, int iCurrent, int iMax) {
                // We now have 50% for each
                int iMaxA = 0;
                if(iMax>0) iMaxA = (iCurrent * 100) / iMax;
                // The calendar pass fills 50-100%; e.g. 30 of 120 gives 25, then 50 + 12 = 62.
                iMaxA = 50 + (iMaxA / 2);
                
                if(iConduit == ContactsSync.SyncCallback.STAGE_HH_TO_PC_CALENDAR)
                	updateDisplay(STAGE_SYNC_FROM_ANDROIDDB, calculatePercent(STAGE_SYNC_FROM_ANDROIDDB, iMaxA, 100));
                else if(iConduit == ContactsSync.SyncCallback.STAGE_PC_TO_HH_CALENDAR)
                	updateDisplay(STAGE_SYNC_TO_ANDROIDDB, calculatePercent(STAGE_SYNC_TO_ANDROIDDB, iMaxA, 100));
            }
		};
		m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
		m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
		
		// Load the cached category list
		//*****************************************
		m_cCategories = App.DB.getCategoryListMap(0, true);
	
		// Set the default values for our user labels
		for(int i=0; i<m_sUserLabels.length; i++)
			m_sUserLabels[i] = "";
		
		getUserLabels();
			
		// We need to get the NoCategory color items for the YES/NO categories
		m_iUseOneCategoryForAllConduits = 0;
		// If no row is returned, the no-category color and index keep their earlier values, -1 on
		// first use.
		Cursor cursor = App.DB.getNoCategoryCursor();
		if(cursor!=null)
		{
			if(cursor.moveToFirst()==true)
			{
				m_iNoCategoryColor = Categories.ColorToAndroid(cursor.getString(2));
				m_iNoCategoryColorIndex = cursor.getInt(6);
			}
			cursor.close();
		}
		
		m_iPacketsSyncedToWeb = 0;
		m_iPacketsSyncedToPC = 0;
		
		m_hashChangedLinkedContactIds.clear();
		m_listLinkInfo.clear();
		
		loadSettings();
	}
	
	// First pass: get all changes from Android into the clUSBSync phone database
	protected void syncFromAndroidDb() {
		Log.d("PPPSync", "syncFromAndroidDb() START");

		// Sync Contacts from Android
		//***********************************
		if(AndroidSyncService.isInstanceSyncing()==false) {
			if(m_bSyncToAndroidContact) {
				Log.d("PPPSync", "syncFromAndroidDb() syncing contacts");
				if (App.hasPermission(getContext(), new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}))
					m_cContactsSync.sync(-1L);
				else Log.d("PPPSync", "Unable to sync contacts, permission not allowed");
			}
			
			// Sync Calendar from Android
			//***********************************
			if(m_bSyncToAndroidCalendar) {
				Log.d("PPPSync", "syncFromAndroidDb() syncing calendar");
				if (App.hasPermission(getContext(), new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}))
					m_cCalendarSync.sync(-1L);
				else Log.d("PPPSync", "Unable to sync calendar, permission not allowed");
			}
		} else {
			Log.d("PPPSync", "syncFromAndroidDb() skipping sync, since already running");
		}
		Log.d("PPPSync", "syncFromAndroidDb() END");
	}

	// Sync the records synced in this session to Android
	private void syncToAndroidDb()
	{
		// Sync Contacts to Android
		//***********************************
		if(m_bSyncToAndroidContact) {
			Log.d("PPPSync", "syncToAndroidDb() syncing contacts");
			// Only records whose autoids were collected in this session are passed. A null map
			// becomes a null list.
			m_cContactsSync.sync(1L, hashTableToArray(m_mapSyncedAutoidA));
		}
		
		// Sync Calendar to Android
		//***********************************
		if(m_bSyncToAndroidCalendar) {
			Log.d("PPPSync", "syncToAndroidDb() syncing calendar");
			m_cCalendarSync.sync(1L, hashTableToArray(m_mapSyncedAutoidD));
		}
	}
	
	// Do all of our cleanup tasks and end the sync process					
	public void onComplete() {
		Log.d("PPPSync", "onComplete()");
		
		if(m_cursorRecordsA!=null) {
			m_cursorRecordsA.close();
			m_cursorRecordsA = null;
		}
		
		if(m_cursorRecordsD!=null) {
			m_cursorRecordsD.close();
			m_cursorRecordsD = null;
		}

		if(m_cursorRecordsT!=null) {
			m_cursorRecordsT.close();
			m_cursorRecordsT = null;
		}

		if(m_cursorRecordsM!=null) {
			m_cursorRecordsM.close();
			m_cursorRecordsM = null;
		}

		if(m_cursorRecordsH!=null) {
			m_cursorRecordsH.close();
			m_cursorRecordsH = null;
		}

		if(m_cursorRecordsO!=null) {
			m_cursorRecordsO.close();
			m_cursorRecordsO = null;
		}
		
		// No completion is reported while the service is only restarting, because the sync is not
		// really done.
		if(m_cSyncCallback!=null && m_bRestartingService == false)
			m_cSyncCallback.onComplete();
	}
	
	// Return the keys of the hashtable as a list
	//*********************************************
	private ArrayList<Long> hashTableToArray(Hashtable<Long, Boolean> hashIds) {
		// Null gives null. The order of the keys follows the Hashtable's enumeration, not
		// insertion order.
		if(hashIds==null)
			return null;
		
		ArrayList<Long> listIds = new ArrayList<Long>();
		Enumeration<Long> keys = hashIds.keys();
		if(keys!=null) {
			while(keys.hasMoreElements())
				listIds.add(keys.nextElement());
		}
		return listIds;
	}
	
	// Add or update the categories of a synced record in the local database
	//*********************************************************************************
	private void addOrUpdateCategories(String sCategory, String sCategoryColor, String sColorIndex, int iConduit) {
		if(m_bCreateCategoriesFromSync == false)
			return;
		
		try {
			// Only one leading and one trailing ';' are stripped, so ";Work;Home;" becomes
			// "Work;Home" and splits into two names. Names are split on ';' but colors and indexes
			// on ','.
			if(sCategory!=null && sCategory.startsWith(";"))
				sCategory = sCategory.substring(1);
			if(sCategory!=null && sCategory.endsWith(";"))
				sCategory = sCategory.substring(0, sCategory.length()-1);
	
			if(sCategoryColor!=null && sCategoryColor.startsWith(";"))
				sCategoryColor = sCategoryColor.substring(1);
			if(sCategoryColor!=null && sCategoryColor.endsWith(";"))
				sCategoryColor = sCategoryColor.substring(0, sCategoryColor.length()-1);
			if(m_cCategories == null || sCategory==null || sCategory.length()<=0)
				return; // No category information
			
			String[] sItems = sCategory.split(";");
			String[] sColors = null;
			String[] sColorIndexes = null;
			if(sCategoryColor!=null)
				sColors = sCategoryColor.split(",");
			if(sColorIndex!=null)
				sColorIndexes = sColorIndex.split(",");
			
			int iLength = sItems.length;
			if(iLength<=0)
				return; // no items to parse
			
			int[] iColors = new int[iLength];
			int[] iColorIndex = new int[iLength];
			for(int i=0; i<iLength; i++)
			{
				// We'll see if we even have a color index
				if(sColorIndexes!=null && i<sColorIndexes.length && sColorIndexes[i]!=null && sColorIndexes[i].length() > i)
					iColorIndex[i] = Integer.parseInt(sColorIndexes[i]);
				else
					iColorIndex[i] = -1; // invalid color index
				
				// Without a color index we take the one of an existing category
				if(iColorIndex[i] == -1) {
					ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sItems[i].toUpperCase()); // see if we already have an existing category
					if(cCategory!=null) {
						iColorIndex[i] = cCategory.m_iColorIndex;
						iColors[i] = cCategory.m_iColor;
					}
				}
				
				// An index of -2 stands for the Yes/No category and takes the index read from the
				// no-category cursor in initialize().
				if(iColorIndex[i] == -2) { // Yes/No category color index on CE
					iColorIndex[i] = m_iNoCategoryColorIndex;
				}
				
				// Now we'll see about getting the correct color from the passed in color values
				if(sColors!=null && i<sColors.length && sColors[i]!=null && sColors[i].length() > i && !sColors[i].equalsIgnoreCase("ffffffff") && !sColors[i].equalsIgnoreCase("fffffffe"))
					iColors[i] = Categories.ColorToAndroid(sColors[i]);
				else if(sColors!=null && i<sColors.length && sColors[i]!=null && sColors[i].length() > i && sColors[i].equalsIgnoreCase("fffffffe"))
					iColors[i] = m_iNoCategoryColor; // Yes/No category on CE
				else
					iColors[i] = -1; // invalid color
				
				// Now we try to fill in the color or the color index if either is invalid
				if(iColors[i] == -1 || iColorIndex[i] == -1) {
					if(iColorIndex[i] == -1 && iColors[i] != -1) {
						// Convert Android color to Palm color index
						iColorIndex[i] = Categories.findCategoryIndex(iColors[i], true);
						if(iColorIndex[i] != -1)
							iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
					}
					
					if(iColorIndex[i] == -1 && iColors[i] == -1) {
						ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sItems[i].toUpperCase());  // Make everything uppercase to be consistent and try to compare
						if(cCategory!=null) {
							iColorIndex[i] = cCategory.m_iColorIndex;
							iColors[i] = cCategory.m_iColor;
						}
					}
					
					// Last case, if both the color index and the color are still invalid
					// we pick a random color
					if(iColorIndex[i] == -1 && iColors[i] == -1) {
						iColorIndex[i] = Categories.getRandomColorIndex();  // Get a completely random color
						iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
					}
					
					// At this point if there is no color and the colorIndex is valid then
					// We'll just go with the original color index and not add a new palm color index
					if(iColorIndex[i] != -1 && iColors[i] == -1) {
						// Only indexes below 25 are looked up with getColorByIndex; larger ones
						// are replaced by a random index.
						if(iColorIndex[i] < 25)
							iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
						else {
							// Invalid color index, so we just randomly get a color
							iColorIndex[i] = Categories.getRandomColorIndex();
							iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
						}
					}
				}
			}
			
			// Now we'll be going through again and add the category to the local Android database
			//************************************************************************************
			for(int i=0; i<iLength; i++)
			{
				// Blank names, e.g. from "Work;;Home", are skipped here, but the color arrays stay
				// aligned with sItems by position.
				if(sItems[i]==null || sItems[i].trim().length()==0) {
					Log.d("PPPSync", "AddOrUpdateCategories() Ignoring blank category (Category Array: " + sCategory + ", Colors: " + sCategoryColor + ", ColorIndex: " + sColorIndex + ")");
					continue;
				}
				
				boolean bFound = false; // whether the category already exists
				boolean bUpdated = false; // whether the category got a new conduit flag
				
				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sItems[i].toUpperCase());
				if(cCategory==null) {
					cCategory = new ClSqlDatabase.CategoryInfo();
					// New categories start with every conduit flag cleared, so only the current
					// conduit's flag gets set below.
					if(useOneCategoryForAllConduits()==false) {
						// Makes them all 0
						cCategory.m_bIsContact = false;
						cCategory.m_bIsCalendar = false;
						cCategory.m_bIsTask = false;
						cCategory.m_bIsMemo = false;
						cCategory.m_bIsExpense = false;
						cCategory.m_bIsHistory = false;
					}
				}
				else
					bFound = true;
				
				// Conduit values without a case set no flag, so bUpdated stays false.
				switch(iConduit) {
				case 1: // contacts
					if(cCategory.m_bIsContact==false) {
						cCategory.m_bIsContact = true;
						bUpdated = true;
					}
					break;
				case 2: // calendar
					if(cCategory.m_bIsCalendar==false) {
						cCategory.m_bIsCalendar = true;
						bUpdated = true;
					}
					break;
				case 3: // tasks
					if(cCategory.m_bIsTask==false) {
						cCategory.m_bIsTask = true;
						bUpdated = true;
					}
					break;
				case 4: // memos
					if(cCategory.m_bIsMemo==false) {
						cCategory.m_bIsMemo = true;
						bUpdated = true;
					}
					break;
				case 6: // expenses
					if(cCategory.m_bIsExpense==false) {
						cCategory.m_bIsExpense = true;
						bUpdated = true;
					}
					break;
				case 7: // history
					if(cCategory.m_bIsHistory==false) {
						cCategory.m_bIsHistory = true;
						bUpdated = true;
					}
					break;
				case 9: // deals
					if(cCategory.m_bIsDeal==false) {
						cCategory.m_bIsDeal = true;
						bUpdated = true;
					}
					break;
				}
				
				// In single-category mode every conduit flag is forced on, whether the category is
				// new or existing.
				if(useOneCategoryForAllConduits()) {
					cCategory.m_bIsContact = true;
					cCategory.m_bIsCalendar = true;
					cCategory.m_bIsTask = true;
					cCategory.m_bIsMemo = true;
					cCategory.m_bIsExpense = true;
					cCategory.m_bIsHistory = true;
					cCategory.m_bIsDeal = true;
				}

				if(bFound == true)
				{
					// An update is written when the color and the index both differ from the
					// cached values and the new color is not 0, or whenever a conduit flag was
					// just set; && binds tighter than ||, so bUpdated alone is enough.
					if(cCategory.m_iColor != iColors[i] &&	// Colors are different
					   cCategory.m_iColorIndex != iColorIndex[i] && // Indexes are different
					   iColors[i] != 0 || // Black is not usable as it equates to color index 0
					   bUpdated == true
					   )
					{
						Log.d("PPPSync", "Updating category: " + sItems[i] + ", ColorIndex: " + iColorIndex[i] + ", Color: " + iColors[i]);
						cCategory.m_iColor = iColors[i];
						cCategory.m_iColorIndex = iColorIndex[i];
						App.DB.updateCategory(cCategory.m_lID, cCategory);
					}
				}
				else
				{
					Log.d("PPPSync", "Adding category: " + sItems[i] + ", ColorIndex: " + iColorIndex[i] + ", Color: " + iColors[i]);
					cCategory.m_sName = sItems[i];
					cCategory.m_iColor = iColors[i];
					cCategory.m_iColorIndex = iColorIndex[i];
					cCategory.m_lID = App.DB.addCategory(cCategory);
					// Cached under the uppercase name so that later items and later calls find it
					// instead of adding a duplicate.
					m_cCategories.put(cCategory.m_sName.toUpperCase(), cCategory);
				}
			}
		} catch(Exception e) {
			Log.e("PPPSync", "addOrUpdateCategories()", e);
			Log.d("PPPSync", "sCategory: \"" + sCategory + "\"");
			Log.d("PPPSync", "sCategoryColor: \"" + sCategoryColor + "\"");
			Log.d("PPPSync", "sColorIndex: \"" + sColorIndex + "\"");
		}
	}
	
	// Check the cache of categories and return a string of the colors
	//****************************************************************
	private String getCategoryColor(String sCategoryString) {
		if(sCategoryString==null)
			return null;
		
		String[] sCategories = sCategoryString.split(";");
		String sColors = "";
		
		int iMax = sCategories.length;
	
		for(int i=0; i<iMax; i++) {
			// Empty names are skipped, so the output lines up with the non-empty names. Unknown
			// names give "0"; e.g. "Work;;Home" gives two comma-separated colors.
			if(sCategories[i].length()>0) {
				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sCategories[i].toUpperCase()); // see if we already have an existing category
				if(sColors!=null && sColors.length()>0)
					sColors = sColors + ",";
	
				if(cCategory!=null)
					sColors = sColors + Categories.AndroidToColor(cCategory.m_iColor);
				else
					sColors = sColors + "0";
			}
		}
		return sColors;
	}
	
	// Check the cache of categories and return a string of the color indexes
	//***********************************************************************
	private String getCategoryIndex(String sCategoryString) {
		if(sCategoryString==null)
			return null;
		
		String[] sCategories = sCategoryString.split(";");
		String sColors = "";
		
		int iMax = sCategories.length;
	
		for(int i=0; i<iMax; i++) {
			if(sCategories[i]!=null && sCategories[i].length()>0) {
				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sCategories[i].toUpperCase()); // see if we already have an existing category
				if(sColors!=null && sColors.length()>0)
					sColors = sColors + ",";

				// Unknown names give "-1", the same value addOrUpdateCategories treats as a
				// missing index.
				if(cCategory!=null)
					sColors = sColors + cCategory.m_iColorIndex;
				else
					sColors = sColors + "-1";
			}
		}
		return sColors;
	}
	
	// Here we update the internal android database with links based on 
	// the names, phones, and emails of the contacts
	public static void updateContactLinks(ArrayList<LinkInfo> listLinkInfo)
	{
		if(listLinkInfo==null)
			return;
		
		Log.d("PPPSync", "updateContactLinks() BEGIN (" + listLinkInfo.size() + " records)");
		for(int i=0; i<listLinkInfo.size(); i++)
		{
			LinkInfo li = listLinkInfo.get(i);

			Log.d("PPPSync", "updateContactLinks() updating links for " + li.lId);
			// Names, phones and emails are matched using a tab as the separator.
			ClSqlDatabase.LinkingInfo cLkInfo = App.DB.findLinkingInfo(li.sNames, li.sPhones, li.sEmails, "\t");
			if(cLkInfo!=null)
			{
				ContentValues values = new ContentValues();
				values.put("multiContactIds", cLkInfo.m_sMultipleContactIds);
				values.put("multiContactNames", cLkInfo.m_sMultipleContactNames);
				values.put("multiContactEmails", cLkInfo.m_sMultipleContactEmails);
				
				App.DB.updateContact(li.lId, values);
			}
		}
		// The list is emptied once processed, so each entry is applied only once.
		listLinkInfo.clear();
		Log.d("PPPSync", "updateContactLiinks() END");
	}
	
	// Copy the user field label names to the clUSBSync database
	//**********************************************************
	public void updateUserLabels() {
		App.DB.beginTransaction("updateUserLabels()");
		int iMax = m_sUserLabels.length;
		for(int i=0; i<iMax; i++) {
			if(m_sUserLabels[i]==null || m_sUserLabels[i].length()<=0)
				continue; // Empty labels are left unchanged
			
			if(m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0) {
				ContentValues values = new ContentValues();
				values.put("name", m_sUserLabels[i]);
				
				String[] whereClauseArgs = new String[1];
				// Labels are stored 1-based: m_sUserLabels[0] updates the row with userindex "1".
				whereClauseArgs[0] = Integer.toString(i+1);
				
				App.DB.update(Userfields.CONTENT_URI, values, "userindex=?", whereClauseArgs);
			}
		}
		App.DB.endTransaction();
	}
	
	// Read the user field label names from the clUSBSync database
	//************************************************************
	public void getUserLabels() {
		Userfields.ClxUserField[] cUserFields = App.DB.getUserfieldsArray();
		int iMax = cUserFields.length;
		// Copies at most the 20 slots of m_sUserLabels. Slots past the database count keep the ""
		// set in initialize().
		if(m_sUserLabels.length < iMax)
			iMax = m_sUserLabels.length;
		for(int i=0; i<iMax; i++) {
			m_sUserLabels[i] = cUserFields[i].m_sName;
		}
	}

    /**
     *  isUserLabelDefault()
     *  true if the user name passed in matches one of the default user labels (user field 1 to 20).
     *  @param sUserName
     *  @return true if the label is a default user label, otherwise false
     */
    private boolean isUserLabelDefault(String sUserName)
    {
    	boolean bRet = false;
    	
    	// Null or empty names are never default labels.
    	if(sUserName != null && sUserName.length() != 0)
    	{
    		// load up a map of the default values to allow for quicker lookups for every field on every record synced
    		if(m_hashDefaultUserLabels == null)
    		{
    			// Built once per instance from the localized R.string.user_field format for fields
    			// 1 to 20. getContext() must be set before the first non-empty call.
    			m_hashDefaultUserLabels = new HashMap<String,Boolean>();
    			String sKey = getContext().getString(R.string.user_field);
    			for(int i = 1; i <= 20; i++)
    			{
    				String sVal = Utility.getString(sKey, Integer.toString(i));
    				m_hashDefaultUserLabels.put(sVal, true);
    			}
    		}
    			
    		// if we tried to load the default values, lookup this user name
    		if(m_hashDefaultUserLabels != null)
    		{
    			if(m_hashDefaultUserLabels.containsKey(sUserName))
    				return true; // is default
    		}
		}
    	
    	return bRet;
    }

    /**
     *  Reads the "wirelessDisplayNamePC" preference once: if the PC display name contains "palm"
     *  then one category for all conduits is not used.
     *  @return false if turned off, otherwise true
     */
    public boolean useOneCategoryForAllConduits()
    {
    	// if we have not read this config value yet re-read
    	if(m_iUseOneCategoryForAllConduits == 0)
    	{
    		// If App.DB is null the state stays 0, so this call returns true and the next call
    		// reads the preference again.
    		if(App.DB != null)
    		{
	    		// a Palm PC does not use one category for all conduits
	    		String sPC = App.DB.getPrefStr("wirelessDisplayNamePC", null);
	    		// The match is case-insensitive and anywhere in the name, so "Palm Desktop" and
	    		// "MYPALM" both turn it off.
	    		if(sPC != null && sPC.toLowerCase().indexOf("palm") >= 0)
	    			m_iUseOneCategoryForAllConduits = -1;
	    		else
	    			m_iUseOneCategoryForAllConduits = 1;
    		}
    	}
    	
    	if(m_iUseOneCategoryForAllConduits == -1)
    		return false;
    	return true;
    }

    /**
     * Overrides the cached value, so the preference is no longer read on later calls.
     */
    public void setUseOneCategoryForAllConduits(boolean b)
    {
    	if(b)
    		m_iUseOneCategoryForAllConduits = 1;
    	else
    		m_iUseOneCategoryForAllConduits = -1;
    }

    /**
     *  Schedules a restart of the wireless sync.
     */
    private void restartWirelessSyncService()
    {
    	Log.d("PPPSync", "restartWirelessSyncService()");
    	DejaLink.scheduleRestartWirelessSync(m_cContext);
    }
    
    /**
     *  addChangedLinkedContactIds()
     *  @param sLinkIds a ";" delimited list of contact ids. Ex. "2;45;2;187"
     */
    protected void addChangedLinkedContactIds(String sLinkIds)
    {
    	// Duplicate ids collapse into one hashtable key, so "2;45;2" updates contact 2 once. A
    	// non-numeric entry makes Long.parseLong throw NumberFormatException, and ids before it in
    	// the list are already recorded.
    	String[] vetIds = CL_Tables.listToArray(sLinkIds, ";");
    	if(vetIds != null)
    	{
	    	int size = vetIds.length;
	    	for(int i = 0; i < size; i++)
	    		m_hashChangedLinkedContactIds.put(Long.parseLong(vetIds[i]), true);
    	}
    }

    /**
     *  updateChangedLinkedContactIds()
     *  For all the recorded contact ids updated during this sync session update the "hasHistory" field.
     *  See: addChangedLinkedContactIds() 
     */
    protected void updateChangedLinkedContactIds()
    {
    	Log.d("PPPSync", "updateChangedLinkedContactIds() START");
    	Map.Entry<Long,Boolean> me;
    	ContentValues valuesLink = new ContentValues();
    	int cntTransaction = 0;
    	int cnt = 0;

		// A transaction is opened and closed even when no contacts were recorded.
		App.DB.beginTransaction("updateChangedLinkedContactIds()");
    	// cnt counts processed contacts for the closing log line. cntTransaction limits each
    	// transaction to 20 updates.
    	for(Iterator<Map.Entry<Long,Boolean>> it=m_hashChangedLinkedContactIds.entrySet().iterator() ; it.hasNext() ; cnt++)
    	{
    		// commit the transaction every 20 contacts
    		if(cntTransaction >= 20)
    		{
    			cntTransaction = 0;
    			App.DB.endTransaction();
    			App.DB.beginTransaction("updateChangedLinkedContactIds()");
    		}
    		cntTransaction++;
    		
    		me = it.next();
    		// get the hasHistory value for each contact
    		valuesLink.put("hasHistory", (Integer)Record.hasHistory(m_cContext, me.getKey()));
    		App.DB.updateContact(me.getKey(), valuesLink);
    	}
    	App.DB.endTransaction();
   		// Cleared only after the last transaction ends, so the set does not carry over into the
   		// next sync session.
   		m_hashChangedLinkedContactIds.clear();
    	Log.d("PPPSync", "updateChangedLinkedContactIds() END (" + cnt + " contacts)");
    }

    /**
     *  addTempMapping()
     *  Maps a temporary ID sent to the desktop to the autoid assigned by the local database.
     *  @param sPPPID the temp ID previously sent to the desktop for this new record.
     *  @param lAutoID the autoid assigned by the database when saving this new record
     */
    protected void addTempMapping(String sPPPID, long lAutoID)
    {
    	// The map is created lazily. A repeated temp ID replaces the earlier autoid. Hashtable
    	// throws NullPointerException on a null sPPPID.
    	if(m_mapTempIDToAutoIDD == null)
    		m_mapTempIDToAutoIDD = new Hashtable<String, Long>();
    	m_mapTempIDToAutoIDD.put(sPPPID, lAutoID);
    }

	/**
	 *  getAttachmentsJSON()
	 *  @param iItemId unique ID of the item to get attachments for
	 *  @param iMasterId unique ID for the master item
	 *  @return a string with a JSON array of objects. One per attachment associated with the item, or "" if none
	 */
	protected String getAttachmentsJSON(int iItemId, long iMasterId)
	{
		if(App.DB == null)
			return "";

		// A new formatter per call keeps no formatter state between calls.
		final SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		@SuppressWarnings("unused")
		ContentValues values = new ContentValues();

		// Example: a modified time of 0 is written as "1970-01-01 00:00:00".
		myDateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // modified dates are written in UTC
		// Get the list of attachments for the item and add a JSON object for each one
		Cursor cursor = App.DB.getAttachments(iItemId, iMasterId);
		JSONArray arrayAttachments = null;
		if(cursor != null)
		{
			JSONObject attachmentObject;
			for(boolean blnExists = cursor.moveToFirst(); blnExists; blnExists = cursor.moveToNext())
			{
				// Cursor columns 2 to 4 are not read; sLocation is read but not written to the
				// object.
				long iAttachmentId   = cursor.getLong(0);
				String sFilePathDB   = cursor.getString(1);
				String sLocation     = cursor.getString(5);
				long lModifiedTime   = cursor.getLong(6);
				long lSize           = cursor.getLong(7);
				long lCRC            = cursor.getLong(8);
				long lMasterAutoID   = cursor.getLong(9);

				// if this is the first attachment then create the array
				if(arrayAttachments == null)
					arrayAttachments = new JSONArray();
				
				try {
					attachmentObject = new JSONObject();
					attachmentObject.put("id", iAttachmentId);
					attachmentObject.put("name", sFilePathDB);
					attachmentObject.put("modified", myDateFormat.format(lModifiedTime));
					attachmentObject.put("size", lSize);
					attachmentObject.put("crc", lCRC);
					attachmentObject.put("masterid", lMasterAutoID);
					arrayAttachments.put(attachmentObject);
				} catch (JSONException e) {
					Log.e("PPPSync", "getAttachmentsJSON()", e);
				}
			}
			cursor.close();
		}
		if(arrayAttachments != null)
			return arrayAttachments.toString();

		// "" also covers a null cursor and a cursor with no rows.
		return ""; // return empty string vs. null
	}

    private Context getContext()
    {
    	return m_cContext;
    }

    /**
     *  normalizeCategoryForWifi()
     *  Take a category field prepared for the database and prepare it for the PC by protecting any commas in the names.
     *  @param sCategory is a delimited list like ";Commute;airport - bwi;Business Customer;"
     *  @return the list without leading and trailing ";", with "," replaced by "\u201a" and ";" replaced by ","
     */
    private String normalizeCategoryForWifi(String sCategory)
    {
    	if(sCategory != null)
    	{
    		// Only one leading and one trailing ";" are removed, so ";;A;;" keeps an empty entry
    		// at each end.
    		if(sCategory.startsWith(";") == true)
    			sCategory = sCategory.substring(1);

    		if(sCategory.endsWith(";") == true)
    			sCategory = sCategory.substring(0, sCategory.length() - 1);
    		
    		sCategory = sCategory.replace(",", "\u201a"); // protect commas inside names
    		sCategory = sCategory.replace(";", ",");

    	}
    	
    	return sCategory;
    }
    
    /**
     *  normalizeCategoryFromPC()
     *  Take a comma separated category list from the desktop and make it a semicolon separated list.
     *  @param sCategory is a delimited list like "Commute,airport - bwi,Business Customer"
     *  @return a delimited list like "Commute;airport - bwi;Business Customer"
     */
    private String normalizeCategoryFromPC(String sCategory)
    {
    	// Null or empty input is returned unchanged, without removing duplicates or normalizing.
    	if(sCategory != null && sCategory.length() != 0)
    	{
    		// Reverse of normalizeCategoryForWifi(): separators are turned back into ";" before
    		// U+201A becomes ",", so restored commas stay inside names and are not read as
    		// separators.
    		sCategory = sCategory.replace(",", ";");
    		sCategory = sCategory.replace("\u201a", ","); // restore commas inside names

    		// remove all duplicate categories
    		sCategory = Categories.removeDuplicates(sCategory);
    		// normalize the category list
    		sCategory = Categories.getNormalizedCategoryList(sCategory);
    	}
    	
    	return sCategory;
    }
    
    /** 
     *  setAllowDedupeToRecordsThisSync()
     *  Sets whether deduping to records is allowed this sync.
     */
    public void setAllowDedupeToRecordsThisSync(boolean b)
    {
    	Log.d("PPPSync", "setAllowDedupeToRecordsThisSync(" + b + ")");
    	m_bAllowDedupeToRecordsThisSync = b;
    }
    
    public static class RepeatInfo
    {
    	public static final int REPEATTYPE_NONE    = 0;
    	public static final int REPEATTYPE_DAILY   = 1;
    	public static final int REPEATTYPE_WEEKLY  = 2;
    	public static final int REPEATTYPE_MONTHLY = 3;
    	public static final int REPEATTYPE_YEARLY  = 4;
    	public static final int REPEATTYPE_CUSTOM  = 5;

    	public static final int DAYMASK_EVERYDAY   = 0;
    	public static final int DAYMASK_WEEKDAYS   = 1;
    	public static final int DAYMASK_WEEKEND    = 2;
    	public static final int DAYMASK_SUNDAY     = 3;
    	public static final int DAYMASK_MONDAY     = 4;
    	public static final int DAYMASK_TUESDAY    = 5;
    	public static final int DAYMASK_WEDNESDAY  = 6;
    	public static final int DAYMASK_THURSDAY   = 7;
    	public static final int DAYMASK_FRIDAY     = 8;
    	public static final int DAYMASK_SATURDAY   = 9;

    	public int m_iRepeat = 0;       // 0-Not repeating, 1-Daily, 2-weekly, 3-monthly, 4-yearly, 5-custom
    	public int m_iInterval = 0;
    	public int m_iDayMask = 0;      // 0-all, 1-MF, 2-SS, 3-S,4-M,5-T,6,W,7-T,8,F,9,S
    	public int m_iDayOfMonth = 0;   // 1-31
    	public int m_iDayOccur = 0;
    	public int m_iDayType = 0;
    	public int m_iMonth = 0;        // 0,1,...
    	public int m_iOccurs = 0;
    	public int m_iReptEndOpt = 2;
    	public String m_sRepeatEnd = null;
    	/** m_sRepeatExceptions is a tab separated list of exception dates. See: toExceptionDates() */
    	public String m_sRepeatExceptions = null;
    	public long m_lRepeatStart = 0;
    	public String m_sOrigDate = null;
    	public String m_sParentId = null;
    	public int m_iReptDayOpt = 0;
    	
    	/** 
    	 *  toRRule()
    	 *  takes the CLUSB fields and puts them into a RFC 2445 RRULE format.
    	 *  @return if m_iRepeat was REPEATTYPE_NONE then null otherwise a string in RRULE format
    	 *    like "FREQ=DAILY;INTERVAL=1;UNTIL=20071112;BYDAY=MO,TU,WE,TH,FR" or
    	 *    like "FREQ=DAILY;INTERVAL=1;COUNT=10"
    	 */
    	public String toRRule()
    	{
    		if(m_iRepeat == REPEATTYPE_NONE)
    			return null;

    		// RecurringHelper recurrence types: 1-daily, 2-weekly, 3-monthly by weekday, 4-monthly by date,
    		// 5-yearly by weekday, 6-yearly by date, 7-custom
    		int iRecurFreq = RecurringHelper.RECURRENCETYPE_NEVER;
    		int iByDay     = 0;
    		int iRecurDayOfWeek = 0;
    		
    		switch(m_iRepeat)
		    {
		    	case REPEATTYPE_DAILY:
		    		// Weekdays-only daily repeats become weekly on Monday to Friday: bits
		    		// 2+4+8+16+32 = 62.
		    		if(m_iReptDayOpt == 2)
		    		{ // only weekdays, so make it a weekly recurrence
						iRecurFreq = RecurringHelper.RECURRENCETYPE_WEEKLY;
						iRecurDayOfWeek = 62; // monday to friday
		    		}
		    		else
		    			iRecurFreq = RecurringHelper.RECURRENCETYPE_DAILY;
		    		break;

		    	case REPEATTYPE_WEEKLY:
		    		iRecurFreq = RecurringHelper.RECURRENCETYPE_WEEKLY;
		    		// The weekly day mask is passed through unconverted, matching parseRRule(),
		    		// which stores the raw RecurringHelper bits for weekly repeats.
		    		iRecurDayOfWeek = m_iDayMask;
		    		break;
		    		
		    	case REPEATTYPE_MONTHLY:
		    		if(m_iReptDayOpt == 1)
    		    	{
		    			iRecurFreq = RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY;
			    		iByDay     = m_iDayOccur;
			    		iRecurDayOfWeek = convertDayMaskToAndroid(m_iDayMask);
    		    	}
    		    	else
    		    	{
    					iRecurFreq = RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE;
    		    	}
		    		
		    		break;
		    		
		    	case REPEATTYPE_YEARLY:
		    		if(m_iReptDayOpt == 1)
		    		{
			    		iRecurFreq = RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY;
			    		iByDay     = m_iDayOccur;
			    		iRecurDayOfWeek = convertDayMaskToAndroid(m_iDayMask);

		    		}
		    		else
		    		{
		    			iRecurFreq = RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE;
		    		}
		    		
		    		break;

		    	case REPEATTYPE_CUSTOM:
		    		iRecurFreq = RecurringHelper.RECURRENCETYPE_CUSTOM;
		    		break;
		    }

    		// RRULE requires an interval value but sometimes it may not be set so default to 1
    		int iInterval = m_iInterval;
    		if(iInterval < 1)
    			iInterval = 1;
    		
    		// -1 means no end date. A non-empty m_sRepeatEnd is parsed with Helper.ConvertDate
    		// format 2.
    		long lRecurDateEnd = -1; // end never is the default
    		if(m_sRepeatEnd != null && m_sRepeatEnd.length() > 0)
        		lRecurDateEnd = Helper.ConvertDate(m_sRepeatEnd, Helper.FORMAT_CPSFORMAT, true).getTime();

    		RecurringHelper rec = new RecurringHelper(iRecurFreq, m_lRepeatStart, lRecurDateEnd, iInterval, iRecurDayOfWeek, iByDay, null);
    		return rec.toRRule();
    	}
    	
    	/**
    	 *  parseRRule()
    	 *  Updates the internal fields to match the RRULE string passed in.
    	 *  @param sRRule is a string in the format like "FREQ=DAILY;INTERVAL=1;UNTIL=20071112;BYDAY=MO,TU,WE,TH,FR" or
    	 *    like "FREQ=DAILY;INTERVAL=1;COUNT=10"
    	 *  @param lStartDate is the recurring start date in msec
    	 *  @param sEndDate is the end date passed on to RecurringHelper
    	 *  @param sExDate is the recurrence exception datetime values like "20120802,20120828"
    	 *  @param bGMT if true the start date is read in the UTC timezone
    	 */
    	public void parseRRule(String sRRule, long lStartDate, String sEndDate, String sExDate, boolean bGMT)
    	{
        	Calendar cal = null;
        	
        	if(bGMT)
	        	cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        else
	        	cal = Calendar.getInstance();
	        
	        cal.setTimeInMillis(lStartDate);
	        
    		// convert the rrule into a recurring repeat helper
    		RecurringHelper rec = new RecurringHelper(sRRule, lStartDate, sEndDate, sExDate);
		    switch(rec.m_iRecurrenceType)
		    {
		    	// An empty rule returns before the interval, end date and exceptions are touched,
		    	// so they keep their previous values.
		    	case RecurringHelper.RECURRENCETYPE_NEVER: // empty repeat
		    		m_iRepeat = 0;
		    		return;
		    		
		    	case RecurringHelper.RECURRENCETYPE_DAILY: // daily
		    		m_iRepeat = 1;
		    		m_iReptDayOpt = 1;
		    		break;
		    	case RecurringHelper.RECURRENCETYPE_WEEKLY: // weekly
		    		m_iRepeat = 2;
		    		m_iReptDayOpt = 0;
			    	m_iDayMask    = rec.m_iDayOfWeek;
		    		break;
		    	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY: // monthly by weekday
					m_iRepeat    = 3;
					m_iReptDayOpt = 1;
					m_iDayMask    = convertDayMaskToPC(rec.m_iDayOfWeek);
					m_iDayOccur  = rec.m_iByDay;
		    		break;
		    	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE: // monthly by date
		    		m_iRepeat    = 3;
					m_iReptDayOpt = 0;  
		    		break;
		    	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY: // yearly by weekday
					m_iRepeat     = 4;
					m_iReptDayOpt = 1;
					m_iDayMask    = convertDayMaskToPC(rec.m_iDayOfWeek);
					m_iDayOccur   = rec.m_iByDay;
					// Calendar.MONTH is zero-based (January = 0), which matches the "0,1,..."
					// convention of m_iMonth. The month comes from the start date, read in UTC
					// when bGMT is true.
					m_iMonth = cal.get(Calendar.MONTH);
		    		break;
		    		
		    	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE: // yearly by date in month
		    		m_iRepeat = 4;
		    		m_iReptDayOpt = 0;
		    		// set the day of the month and the month from the start date
		    		m_iDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		    		m_iMonth = cal.get(Calendar.MONTH);
		    		break;
		    }
		    m_iInterval = rec.m_iInterval;
		    if(m_iInterval < 1)
		    	m_iInterval = 1;
		    
		    // m_sRepeatEnd is only assigned when the rule has an end, so with no end it keeps
		    // whatever value it held before.
		    if(rec.m_lRecurrenceEndDate != -1)
		    	m_sRepeatEnd = Helper.ConvertDate(new Date(rec.m_lRecurrenceEndDate), Helper.FORMAT_CPSFORMAT_DATE, true);

		    // add the exceptions as a tab separated list
   			int iCntExceptions = rec.getExceptionCount(); 
   			// Exceptions are joined by tabs: two exceptions give "A\tB", each formatted with
   			// Helper.ConvertDate format 3. With none the field is reset to null, not "".
   			if(iCntExceptions > 0)
   			{
   				m_sRepeatExceptions = "";
   				String sException = "";
   	    		for(int i = 0; i < iCntExceptions; i++)
   	    		{
   	    			if(i > 0)
   	    				m_sRepeatExceptions += "\t";
   	    			long lException = rec.getException(i);
   	    			sException = Helper.ConvertDate(new Date(lException), Helper.FORMAT_CPSFORMAT_DATE, true);
   	    			m_sRepeatExceptions += sException;
   	    		}
   			}
   			else
   				m_sRepeatExceptions = null;
		}
    	
    	public String toExceptionDates()
    	{
    		RecurringHelper rec = new RecurringHelper();
    		if(m_sRepeatExceptions != null && m_sRepeatExceptions.length() > 0)
			{
				// Trimming first keeps a leading or trailing tab from producing an empty first or
				// last entry.
				String[] vetExceptionFirst = m_sRepeatExceptions.trim().split("\t");
				int iCntExceptions = 0;
				if(vetExceptionFirst != null)
					iCntExceptions = vetExceptionFirst.length;
	    		for(int i = 0; i < iCntExceptions; i++)
	    			rec.addException(vetExceptionFirst[i]);
	    		return rec.getExceptions();
			}
    		
    		// Null when there are no exceptions, matching what parseRRule() stores.
    		return null;
    	}
    	
    	/**
    	 *  convertDayMaskToAndroid()
    	 *  Converts a DAYMASK_* value to the bit values used by RecurringHelper.
    	 *  @param iDayMask an integer containing an encoded value of days to include. Either a DAYMASK_* as defined in this file or another value
    	 *  @return a integer in the format defined by RecurringHelper with bit values for each day of the week.
    	 */
    	private int convertDayMaskToAndroid(int iDayMask)
    	{
    	  	// Maps DAYMASK_* codes to bits Sunday = 1 through Saturday = 64. All seven days is
    	  	// 127; weekdays are 62, Monday to Friday. Values outside 0-9 pass through unchanged.
    	  	switch(iDayMask)
			{
    	  		case DAYMASK_EVERYDAY:  iDayMask = 127; break;
    	  		case DAYMASK_WEEKDAYS:  iDayMask = 62; break;
    	  		case DAYMASK_WEEKEND:   iDayMask = 65; break; // sunday (1) and saturday (64)
    	  		case DAYMASK_SUNDAY:    iDayMask = 1;  break;
    	  		case DAYMASK_MONDAY:    iDayMask = 2;  break;
    	  		case DAYMASK_TUESDAY:   iDayMask = 4;  break;
    	  		case DAYMASK_WEDNESDAY: iDayMask = 8;  break;
    	  		case DAYMASK_THURSDAY:  iDayMask = 16; break;
    	  		case DAYMASK_FRIDAY:    iDayMask = 32; break;
    	  		case DAYMASK_SATURDAY:  iDayMask = 64; break;
			}

    	  	return iDayMask;
    	}
    	
    	/**
    	 *  convertDayMaskToPC()
    	 *  Converts the bit values used by RecurringHelper to a DAYMASK_* value.
    	 *  @param iDayMask is a integer containing bit values for each day of the week
    	 *  @return a DAYMASK_* value, or the value passed in if there is no match
    	 */
    	private int convertDayMaskToPC(int iDayMask)
    	{
    	  	// Only exact single-day values or the combinations 127, 62 and 65 are mapped. Any
    	  	// other bit combination is returned as-is.
    	  	switch(iDayMask)
			{
    	  		case 127: iDayMask = DAYMASK_EVERYDAY;  break;
    	  		case 62:  iDayMask = DAYMASK_WEEKDAYS;  break;
    	  		case 65:  iDayMask = DAYMASK_WEEKEND;   break;
    	  		case 1:   iDayMask = DAYMASK_SUNDAY;    break;
    	  		case 2:   iDayMask = DAYMASK_MONDAY;    break;
    	  		case 4:   iDayMask = DAYMASK_TUESDAY;   break;
    	  		case 8:   iDayMask = DAYMASK_WEDNESDAY; break;
    	  		case 16:  iDayMask = DAYMASK_THURSDAY;  break;
    	  		case 32:  iDayMask = DAYMASK_FRIDAY;    break;
    	  		case 64:  iDayMask = DAYMASK_SATURDAY;  break;
			}

    	  	return iDayMask;
    	}
    }

    public static class FieldInfo
    {
    	/** FIELDTYPE_* specifies the type of object stored in m_sData */
    	public static final int FIELDTYPE_GENERIC  = 0;
    	public static final int FIELDTYPE_PHONE    = 1;
    	public static final int FIELDTYPE_ADDRESS  = 2;
    	public static final int FIELDTYPE_DATE     = 3;
    	public static final int FIELDTYPE_TIME     = 4;
    	public static final int FIELDTYPE_REPEAT   = 5;
    	public static final int FIELDTYPE_ID       = 6;
    	public static final int FIELDTYPE_ACTION   = 7;
    	public static final int FIELDTYPE_URL      = 8;
    	public static final int FIELDTYPE_CLDATETIME= 9;
    	public static final int FIELDTYPE_BOOLEAN  = 10;
    	public static final int FIELDTYPE_INTEGER  = 11;

    	/** IDFLAG_* flag options when fieldtypeid == FIELDTYPE_ID */
    	public static final int IDFLAG_PPPID   = 0;
    	public static final int IDFLAG_CLID    = 1;
    	
    	/** REPEATFLAG_* values used for fieldtypeid == FIELDTYPE_REPEAT */
    	public static final int REPEATFLAG_REPEAT = 1;
    	public static final int REPEATFLAG_INTERVAL = 2;
    	public static final int REPEATFLAG_DAYMASK = 3;
    	public static final int REPEATFLAG_DAYOFMONTH = 4;
    	public static final int REPEATFLAG_DAYOCCUR = 5;
    	public static final int REPEATFLAG_DAYTYPE = 6;
    	public static final int REPEATFLAG_MONTH = 7;
    	/**
    	 * REPEATFLAG_* values are fixed codes: OCCURS is 9 and REPTENDOPT is 8, so they are not in
    	 * declaration order.
    	 */
    	public static final int REPEATFLAG_OCCURS = 9;
    	public static final int REPEATFLAG_REPTENDOPT = 8;
    	public static final int REPEATFLAG_REPEATEND = 10;
    	public static final int REPEATFLAG_REPEATEXCEPTIONS = 11;
    	public static final int REPEATFLAG_ORIGDATE = 12;
    	public static final int REPEATFLAG_PARENTID = 13;
    	public static final int REPEATFLAG_REPTDAYOPT = 14;

    	/** DATEFLAG_* values */
    	public static final int DATEFLAG_LOCAL  = 0;
    	public static final int DATEFLAG_GMT    = 1;
    	
    	public FieldInfo(long lFieldID)
    	{
    		m_lFieldID = lFieldID;
    	}
    
    	public FieldInfo(long lFieldID, int iFieldType)
    	{
    		m_lFieldID = lFieldID;
    		m_iFieldType = iFieldType;
    	}
    
    	public FieldInfo(long lFieldID, int iFieldType, int iFlag)
    	{
    		m_lFieldID = lFieldID;
    		m_iFieldType = iFieldType;
    		m_iFlag = iFlag;
    	}
    
    	public FieldInfo(long lFieldID, int iFieldType, int iFlag, int iFlag2)
    	{
    		m_lFieldID = lFieldID;
    		m_iFieldType = iFieldType;
    		m_iFlag = iFlag;
    		m_iFlag2 = iFlag2;
    	}

    	// copy constructor, the data is not copied
    	public FieldInfo(FieldInfo f) 
    	{
    		m_lFieldID = f.m_lFieldID;
    		m_iFieldType = f.m_iFieldType;
    		m_iFlag = f.m_iFlag;
    		m_iFlag2 = f.m_iFlag2;
		}
    
    	/**
    	 * Same as the copy constructor, but sets m_sData to sData.
    	 */
    	public FieldInfo(FieldInfo f, String sData) 
    	{
    		m_lFieldID = f.m_lFieldID;
    		m_iFieldType = f.m_iFieldType;
    		m_iFlag = f.m_iFlag;
    		m_iFlag2 = f.m_iFlag2;
    		m_sData = sData;
		}

    	public long   m_lFieldID = 0;
    	public int    m_iFieldType = 0;// FIELDTYPE_*;
    	/**
    	 * m_iFlag's meaning depends on m_iFieldType: IDFLAG_*, REPEATFLAG_* or DATEFLAG_*.
    	 */
    	public int    m_iFlag = 0;     // IDFLAG_*, REPEATFLAG_* or DATEFLAG_*
    	public int    m_iFlag2 = 0;
    	public String m_sData = null;
    }
}
