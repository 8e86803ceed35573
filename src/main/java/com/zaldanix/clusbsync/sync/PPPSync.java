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
						m_cHost.RemoveOldPackets(0, 1);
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
					
					// The HH side runs only without an earlier host error. When restarting, it is
					// skipped so the changes are not sent twice.
					if (m_cHost.GetLastError() == 0 && m_bRestartingService == false) {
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
							m_cHost.RemoveOldPackets(0, 1);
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
}
