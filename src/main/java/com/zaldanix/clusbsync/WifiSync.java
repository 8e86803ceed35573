package com.zaldanix.clusbsync;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.util.UUID;

public class WifiSync
{
    public static final String TAG                          = "WifiSync";
    
    protected Context           m_cContext                  = null;
    protected boolean           m_bCancel                   = false;
    protected boolean           m_bPCCanceled               = false;
    /**
     * Every category syncs by default until switched off.
     */
    protected boolean           m_bSyncA                    = true;
    protected boolean           m_bSyncD                    = true;
    protected boolean           m_bSyncT                    = true;
    protected boolean           m_bSyncM                    = true;
    protected boolean           m_bSyncH                    = true;
    protected PPPSync           m_cPPPSync                  = null;
    protected String            m_sPassword                 = null;

    /**
     * Stage flags start false and are set as each stage finishes.
     */
    protected boolean           m_bStageCompleteList        = false;
    protected boolean           m_bStageCompleteUpdateA     = false;
    protected boolean           m_bStageCompleteUpdateD     = false;
    protected boolean           m_bStageCompleteUpdateT     = false;
    protected boolean           m_bStageCompleteUpdateM     = false;
    protected boolean           m_bStageCompleteUpdateH     = false;
    protected int               m_iStagePercent             = 0;
    public WifiSyncCallback     m_cSyncCallback             = null;
    
    protected long              m_lLastCommandTime          = 0;
    protected boolean           m_bSyncedFromAndroidDb      = false;
    protected boolean           m_bNativeSyncDone           = false;
    
    protected WifiManager.WifiLock m_cWifiLock              = null;
    protected boolean           m_bUpdateReceived           = false;
    protected String            m_sSource                   = null;
    protected int               m_iBuildNum                 = 0;
    protected int               m_iOS                       = 0;
    protected long              m_lSyncType                 = 3;
    protected boolean           m_bUpdatedAttachmentTable   = false;
    
    private int m_iLastPercent = 0;
    
    public static final int COMMAND_TIMEOUT = 1000 * 60;                // The amount of time to wait before giving up on a command (60 seconds)
    public static final int COMMAND_TIMEOUT_LONG = 1000 * 60 * 60;      // The amount of time to wait before giving up on a command (60 minutes)
    public static final int SERVER_PORT = 8090;                         // The port we listen to as the server
    public static final int BROADCAST_PORT = 8091;                      // The port we broadcast from as a server (default)
    /**
     * 8091 + 2 = 8093, so replies are received on a different port from the one broadcasts go out
     * on, skipping 8092.
     */
    public static final int BROADCAST_PORT_RECEIVE = BROADCAST_PORT + 2;// The port we listen on to receive broadcast responses 
    public static final int WIFI_VERSION = 6;
    public static final String TARGET_CLX_LOGON = "clx_logon";
    public static final String TARGET_CLX_LOGOFF = "clx_logoff";
    public static final String TARGET_CLX_PURGE = "clx_purge";
    public static final String TARGET_CLX_COUNT = "clx_count";
    public static final String TARGET_CLX_LIST = "clx_list";
    public static final String TARGET_CLX_UPDATE = "clx_update";
    public static final String TARGET_CLX_GETLOG = "clx_getlog";
    public static final String TARGET_CLX_GETDEVICEINFO = "clx_getdeviceinfo";
    public static final String TARGET_CLX_ISUPDATED = "clx_isupdated";
    public static final String TARGET_CLX_NATIVESYNC = "clx_nativesync";
    public static final String TARGET_CLX_GETPICTURE = "clx_getpicture";
    public static final String TARGET_CLX_UPDATEPICTURE = "clx_updatepicture";
    public static final String TARGET_CLX_ADDATTACHMENT = "clx_addattachment";
    public static final String TARGET_CLX_UPDATEATTACHMENT = "clx_updateattachment";
    public static final String TARGET_CLX_DELETEATTACHMENT = "clx_deleteattachment";
    public static final String TARGET_CLX_GETATTACHMENT = "clx_getattachment";
    /**
     * Failure replies put FAIL on the first line and the reason on the second, so the first line
     * alone tells failure from success.
     */
    public static final String RESULT_SOCKET_ERROR = "FAIL\nSocket error";
    public static final String RESULT_INVALID_DEVICE_ID = "FAIL\nInvalid Device ID";
    public static final String RESULT_INVALID_PARAMETERS = "FAIL\nInvalid parameters";
    public static final String RESULT_NOT_LOGGED_IN = "FAIL\nSync not logged in";
    public static final String RESULT_NO_RECORD = "FAIL\nNo record found";
    public static final String RESULT_NO_PICTURE = "FAIL\nNo picture";
    public static final String RESULT_NO_ATTACHMENT = "FAIL\nNo attachment";
    public static final String RESULT_SYNC_CANCELED = "FAIL\nSync canceled";
    public static final String RESULT_SYNC_ALREADY_RUNNING = "FAIL\nSync already running.";

    /**
     * Standard HTTP status codes used in replies; the order here does not follow the numbers.
     */
    public static final int HTTPRESPONSE_OK = 200;
    public static final int HTTPRESPONSE_BADREQUEST = 400;
    public static final int HTTPRESPONSE_FORBIDDEN = 403;
    public static final int HTTPRESPONSE_UNAUTHORIZED = 401;
    public static final int HTTPRESPONSE_NOTFOUND = 404;
    public static final int HTTPRESPONSE_NOTIMPLEMENTED = 501;
    public static final int HTTPRESPONSE_SERVICEUNAVAILABLE = 503;
    public static final int HTTPRESPONSE_INTERNALSERVERERROR = 500;

    public static final byte[] ENCRYPTED_FLAG = {0x30, 0x46, 0x31, 0x45, 0x32, 0x44, 0x33, 0x46}; // 0F1E2D3F encoded as ASCII
    public static final byte[] ENCRYPTED_FLAG_BINARY = {0x0F, 0x1E, 0x2D, 0x3F};
    
    // Bluetooth stuff
    protected static final String BLUETOOTH_NAME_INSECURE = "DJO Insecure Bluetooth";
    protected static final String BLUETOOTH_NAME_SECURE = "DJO Secure Bluetooth";
    protected static final String BLUETOOTH_NAME_SECURE_LISTENER = "DJO Secure Bluetooth Listener";
    protected static final UUID BLUETOOTH_UUID_SECURE = new UUID(-6933349434877591472L, -4875117561748615276L);
    protected static final UUID BLUETOOTH_UUID_INSECURE = new UUID(6560689590687057263L, -5736415754728154355L);
    /**
     * Shares its high word with BLUETOOTH_UUID_SECURE, and the low word differs by one, so the
     * listener and the secure service stay distinct.
     */
    protected static final UUID BLUETOOTH_UUID_SECURE_LISTENER = new UUID(-6933349434877591472L, -4875117561748615275L);

    /**
     * Static, so there is one connection listener and one broadcast listener per process, shared
     * by every WifiSync instance.
     */
    protected static boolean m_bListenForConnection = false;
    protected static Thread  m_threadConnectionListen  = null;
    protected static boolean m_bListenForBroadcast = false;
    protected static Thread  m_threadBroadcastListen = null;    
    
    /**
     * Static formatters shared by all instances; both use the same pattern.
     */
    protected static ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected static ClxSimpleDateFormat m_dtfmtCLUTC = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Static, so the last seen build and OS outlive a single session, unlike m_iBuildNum and
     * m_iOS.
     */
    protected static int         m_iLastBuildNum        = 0;
    protected static int         m_iLastOS              = 0;
    
    public static int iCalendarChangesFromCloud = 0;
    public static int iContactChangesFromCloud = 0;
    
    /**
     * Static, so the time of the last command is shared across instances rather than tracked per
     * session.
     */
    private static long m_lLastClxWifiCommandTime = 0;
    
    public interface WifiSyncStartListener
    {
        public void onSyncStart();
        public void onStopListening();
    }
    
    /**
     * onStage receives one of the STAGE_ codes below together with a percentage.
     */
    public interface WifiSyncCallback
    {
        static final int STAGE_PROCESS_CHANGES_CONTACTS = 1;
        static final int STAGE_PROCESS_CHANGES_EVENTS = 2;
        static final int STAGE_PROCESS_CHANGES_TODOS = 3;
        static final int STAGE_PROCESS_CHANGES_MEMOS = 4;
        static final int STAGE_PROCESS_CHANGES_HISTORY = 5;
        static final int STAGE_SYNC_TO_ANDROIDDB = 6;
        static final int STAGE_SYNC_FROM_ANDROIDDB = 7;
        
        public void onStage(int iTargetCode, int iPercent);
        public void onComplete();
    }

    public WifiSync(Context context)
    {
        m_cContext = context;
    }
    
    /**
     * Returns null when Wi-Fi reports no address (0) or when any step throws, including a null
     * context; callers must handle null.
     */
    public static String getIPAddress(Context context)
    {
        String sRV = null;
        WifiInfo wifiInfo = null;
        
        try
        {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            
            wifiInfo = wifiManager.getConnectionInfo();
            // An address of 0 means none is assigned, so nothing is formatted for it.
            if(wifiInfo != null && wifiInfo.getIpAddress() != 0)
                sRV = ipToString(wifiInfo.getIpAddress());
        }
        catch(Exception e)
        {
            Log.e(TAG, "getIPAddress()", e);
        }
        
        return sRV;
    }
    
    /**
     * The SSID is returned only while an IP address is held, so a network that is joined but has
     * no address yet yields null. Android may return the name wrapped in double quotes.
     */
    public static String getWifiSSID(Context context)
    {
        String sRV = null;
        WifiInfo wifiInfo = null;
        
        try
        {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            
            wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null && wifiInfo.getIpAddress() != 0)
                sRV = wifiInfo.getSSID();
        }
        catch(Exception e)
        {
            Log.e(TAG, "getWifiSSID()", e);
        }
        
        return sRV;
    }    
    
    /**
     * Listens on SERVER_PORT (8090) unless another port is given.
     */
    public static void startListeningForConnection(Context context, WifiSyncStartListener syncStartListener, long lSyncType)
    {
        startListeningForConnection(context, SERVER_PORT, syncStartListener, lSyncType);
    }
}
