package com.zaldanix.clusbsync.sync;
import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.UUID;

/**
 * Shared wifi sync constants, the static listener state and the per-sync state. Fields marked
 * static are shared by every instance in the process.
 */
public class WifiSync {
    public static final String  TAG                         = "WifiSync";
    
    // Other constants
    public static final int                 WIFI_VERSION                        = 6;
    /**
     * Both timeouts are in milliseconds: 60000 is one minute and 3600000 is one hour.
     */
    public static final int                 COMMAND_TIMEOUT                     = 60000;    // 60 seconds
    public static final int                 COMMAND_TIMEOUT_LONG                = 3600000;  // 1 hour
    public static final int                 SERVER_PORT                         = 8090;
    
    // HTTP Response codes
    public static final int                 HTTPRESPONSE_OK                     = 200;
    public static final int                 HTTPRESPONSE_BADREQUEST             = 400;
    public static final int                 HTTPRESPONSE_UNAUTHORIZED           = 401;
    public static final int                 HTTPRESPONSE_FORBIDDEN              = 403;
    public static final int                 HTTPRESPONSE_NOTFOUND               = 404;
    public static final int                 HTTPRESPONSE_INTERNALSERVERERROR    = 500; 
    public static final int                 HTTPRESPONSE_NOTIMPLEMENTED         = 501;
    public static final int                 HTTPRESPONSE_SERVICEUNAVAILABLE     = 503;
    
    /**
     * The broadcast ports differ from each other and from SERVER_PORT (8090), so each can be bound
     * on its own socket.
     */
    public static final int                 BROADCAST_PORT                      = 8091;
    public static final int                 BROADCAST_PORT_RECEIVE              = 8093;
    
    /**
     * Every failure result is the word FAIL on the first line with the reason on the second, so a
     * reader can test the first line alone.
     */
    public static final String              RESULT_NOT_LOGGED_IN                = "FAIL\nSync not logged in";
    public static final String              RESULT_INVALID_DEVICE_ID            = "FAIL\nInvalid Device ID";
    public static final String              RESULT_INVALID_PARAMETERS           = "FAIL\nInvalid parameters";
    public static final String              RESULT_SOCKET_ERROR                 = "FAIL\nSocket error";
    public static final String              RESULT_SYNC_ALREADY_RUNNING         = "FAIL\nSync already running.";
    public static final String              RESULT_SYNC_CANCELED                = "FAIL\nSync canceled";
    public static final String              RESULT_NO_RECORD                    = "FAIL\nNo record found";
    public static final String              RESULT_NO_PICTURE                   = "FAIL\nNo picture";
    public static final String              RESULT_NO_ATTACHMENT                = "FAIL\nNo attachment";
    
    protected static final String           BLUETOOTH_NAME_SECURE               = "DJO Secure Bluetooth";
    protected static final String           BLUETOOTH_NAME_SECURE_LISTENER      = "DJO Secure Bluetooth Listener";
    protected static final String           BLUETOOTH_NAME_INSECURE             = "DJO Insecure Bluetooth";
    protected static final UUID             BLUETOOTH_UUID_SECURE               = new UUID(-6933349434877591472L, -4875117561748615276L);
    /**
     * Differs from BLUETOOTH_UUID_SECURE only by one in the low half, so the two secure services
     * get distinct UUIDs.
     */
    protected static final UUID             BLUETOOTH_UUID_SECURE_LISTENER      = new UUID(-6933349434877591472L, -4875117561748615275L);
    protected static final UUID             BLUETOOTH_UUID_INSECURE             = new UUID(6560689590687057263L, -5736415754728154355L);

    // Sync targets
    public static final String              TARGET_CLX_PURGE                    = "clx_purge";
    public static final String              TARGET_CLX_LOGON                    = "clx_logon";
    public static final String              TARGET_CLX_LOGOFF                   = "clx_logoff";
    public static final String              TARGET_CLX_ISUPDATED                = "clx_isupdated";
    public static final String              TARGET_CLX_COUNT                    = "clx_count";
    public static final String              TARGET_CLX_LIST                     = "clx_list";
    public static final String              TARGET_CLX_UPDATE                   = "clx_update";
    public static final String              TARGET_CLX_UPDATEPICTURE            = "clx_updatepicture";
    public static final String              TARGET_CLX_UPDATEATTACHMENT         = "clx_updateattachment";
    public static final String              TARGET_CLX_NATIVESYNC               = "clx_nativesync";
    public static final String              TARGET_CLX_GETDEVICEINFO            = "clx_getdeviceinfo";
    public static final String              TARGET_CLX_GETPICTURE               = "clx_getpicture";
    public static final String              TARGET_CLX_DELETEATTACHMENT         = "clx_deleteattachment";
    public static final String              TARGET_CLX_GETATTACHMENT            = "clx_getattachment";
    public static final String              TARGET_CLX_ADDATTACHMENT            = "clx_addattachment";
    public static final String              TARGET_CLX_GETLOG                   = "clx_getlog";
    
    // Marker bytes for encrypted packets
    public static final byte[]              ENCRYPTED_FLAG                      = new byte[] {0x30,0x46,0x31,0x45,0x32,0x44,0x33,0x46};
    /**
     * The text marker is eight bytes long and the binary marker is four, so a check must compare
     * against the right length for the packet kind.
     */
    public static final byte[]              ENCRYPTED_FLAG_BINARY               = new byte[] {0x0f,0x1e,0x2d,0x3f};
    
    /**
     * Listener flags and threads are static, so only one connection listener and one broadcast
     * listener exist at a time, whatever the number of WifiSync objects.
     */
    protected static boolean                m_bListenForConnection              = false;
    protected static Thread                 m_threadConnectionListen            = null;
    protected static boolean                m_bListenForBroadcast               = false;
    protected static Thread                 m_threadBroadcastListen             = null;
    public static int                       iCalendarChangesFromCloud           = 0;
    public static int                       iContactChangesFromCloud            = 0;
    protected static ClxSimpleDateFormat    m_dtfmtCL                           = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected static ClxSimpleDateFormat    m_dtfmtCLUTC                        = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected static int                    m_iLastBuildNum                     = 0;
    protected static int                    m_iLastOS                           = 0;
    private static long                     m_lLastClxWifiCommandTime           = 0;
    protected static boolean                m_bInServerLoop                     = false;
    private static long                     m_lServerLoopTime                   = 0;
    private static Handler                  m_handler                           = null;
    
    /**
     * A standard callback for objects to listen for changes in the sync stage
     *
     */
    public interface WifiSyncCallback {
        /**
         * Stage numbers run from 1 to 8 and are what onStage receives as iStage.
         */
        public static final int STAGE_PROCESS_CHANGES_CONTACTS                  = 1;
        public static final int STAGE_PROCESS_CHANGES_EVENTS                    = 2;
        public static final int STAGE_PROCESS_CHANGES_TODOS                     = 3;
        public static final int STAGE_PROCESS_CHANGES_MEMOS                     = 4;
        public static final int STAGE_PROCESS_CHANGES_HISTORY                   = 5;
        public static final int STAGE_PROCESS_CHANGES_OPPORTUNITIES             = 6;
        public static final int STAGE_SYNC_TO_ANDROIDDB                         = 7;
        public static final int STAGE_SYNC_FROM_ANDROIDDB                       = 8;
        public void onStage(int iStage, int iPercent);    
        public void onComplete();
    }
    
    /**
     * A standard callback to listen for start/stop of listening for connection
     *
     */
    public interface WifiSyncStartListener {
        public void onSyncStart();
        public void onStopListening();
        public void onPairedDevice();
    }
    
    /**
     * Per-sync state; every m_bSync flag starts true, so all record types sync unless one is
     * switched off.
     */
    protected boolean                       m_bCancel                           = false;
    protected boolean                       m_bPCCanceled                       = false;
    protected boolean                       m_bSyncA                            = true;
    protected boolean                       m_bSyncD                            = true;
    protected boolean                       m_bSyncT                            = true;
    protected boolean                       m_bSyncM                            = true;
    protected boolean                       m_bSyncH                            = true;
    protected boolean                       m_bSyncO                            = true;
    protected PPPSync                       m_cPPPSync                          = null;
    protected String                        m_sPassword                         = null;
    protected boolean                       m_bStageCompleteList                = false;
    protected boolean                       m_bStageCompleteUpdateA             = false;
    protected boolean                       m_bStageCompleteUpdateD             = false;
    protected boolean                       m_bStageCompleteUpdateT             = false;
    protected boolean                       m_bStageCompleteUpdateM             = false;
    protected boolean                       m_bStageCompleteUpdateH             = false;
    protected boolean                       m_bStageCompleteUpdateO             = false;
    protected int                           m_iStagePercent                     = 0;
    public    WifiSyncCallback              m_cSyncCallback                     = null;
    protected Context                       m_cContext                          = null;
    protected long                          m_lLastCommandTime                  = 0;
    protected boolean                       m_bSyncedFromAndroidDb              = false;
    protected boolean                       m_bNativeSyncDone                   = false;
    protected WifiManager.WifiLock          m_cWifiLock                         = null;
    protected boolean                       m_bUpdateReceived                   = false;
    protected String                        m_sSource                           = null;
    protected int                           m_iBuildNum                         = 0;
    protected int                           m_iOS                               = 0;
    protected long                          m_lSyncType                         = 3L;
    protected boolean                       m_bUpdatedAttachmentTable           = false;
    private boolean                         m_bRetrievedList                    = false;
    private int                             m_iLastPercent                      = 0;
    
    /**
     * The context is kept for later use by this instance.
     */
    public WifiSync(Context cContext) {
        m_cContext = cContext;
    }
    
    /**
     * Get the IP address for the specified context. 
     * @param cContext
     * @return
     */
    public static String getIPAddress(Context cContext) {
        // Holds the formatted address only when one is found; every other path returns null, never
        // this empty string.
        String sRet = "";
        try { 
            WifiManager wifiMgr = (WifiManager)cContext.getSystemService(Context.WIFI_SERVICE);
            
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int iWIFIAddress = 0;
            if (wifiInfo != null)
                iWIFIAddress = wifiInfo.getIpAddress();
            // An address of 0 means no address is assigned, for example when wifi is not
            // connected, so null is returned instead of formatting it.
            if (iWIFIAddress != 0)
                sRet = ipToString(iWIFIAddress);
            else
                return null;
        }
        catch(Exception ex) {
            Log.e("WifiSync", "getIPAddress()", ex);
            return null;
        }      
        return sRet;
    }
    
    /**
     * Check if we have the necessary permissions to return the WiFi SSID.
     * 
     * @param context
     * @return
     */
    public static boolean hasWifiSSIDPermission(Context context) {
        // Below SDK 27 no location permission is checked and true is always returned.
        if(App.GetSdkVersion() < 27) {
            // earlier versions of android do not have this permission
            return true;
        }

        // Either coarse or fine location is enough; false is returned only when both are missing.
        if (App.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            App.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            return true;

        return false;
    }
    
    public static String getWifiSSID(Context cContext) {
        try {
            // The wifi service is looked up on the application context rather than the given
            // context. Any exception, including a null service, is logged and turns into null.
            WifiManager wifiMgr = (WifiManager)cContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int iWIFIAddress = 0;
            if(wifiInfo!=null)
                iWIFIAddress = wifiInfo.getIpAddress();
            
            // A nonzero address implies wifiInfo was not null, so getSSID is safe here. The SSID
            // is returned exactly as WifiInfo gives it, with no trimming or unquoting.
            if (iWIFIAddress != 0) {
                return wifiInfo.getSSID();
            }
            else
                return null;
        }
        catch(Exception ex) {
            Log.e("WifiSync", "getWifiSSID()", ex);
            return null;
        } 
    }
    
    /**
     * This will start the wifi connection listening thread on the default server port
     * @param cContext
     */
    public static void startListeningForConnection(Context cContext, WifiSyncStartListener listener, long lSyncType) {
        // Uses the default port 8090; call the overload that takes a port to listen elsewhere.
        startListeningForConnection(cContext, SERVER_PORT, listener, lSyncType);
    }
    
}
