/*
 * Runs the device side of a sync with a desktop peer over TCP on Wifi, a TCP socket on the
 * loopback address, or a bluetooth RFCOMM socket. It speaks a small HTTP dialect in which the last
 * path segment of the target names a clx_ command. A static listener thread answers probes,
 * device-info and pairing requests until a clx_logon arrives, then posts onSyncStart to its
 * listener. startSync on an instance runs serverLoop, which reads requests with HttpCommand,
 * dispatches each to its onClx handler and writes the buildHttpResponse bytes, encrypted when the
 * request was. The two loops share static state: m_bInServerLoop makes the listener give way, and
 * the logon handler leaves the peer build and OS codes for serverLoop to copy when it starts.
 */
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
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.BluetoothServerSocketHelper;
import com.zaldanix.clusbsync.helpers.BluetoothSocketHelper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import android.os.Build;
import com.zaldanix.clusbsync.helpers.BluetoothAdapterHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.net.HttpURLConnection;
import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.ppp.Helper;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.BluetoothDeviceHelper;
import java.security.SecureRandom;
import java.util.Random;
import com.zaldanix.clusbsync.helpers.AESEncrypt;

/**
 * Static members hold the listener, broadcast and Bluetooth helpers plus the values both loops
 * share. Instance members hold the state of one sync session, which initialize resets and
 * serverLoop uses.
 */
public class WifiSync {
    public static final String  TAG                         = "WifiSync";
    
    // Other constants
    public static final int                 WIFI_VERSION                        = 6;
    public static final int                 COMMAND_TIMEOUT                     = 60000;    // 60 seconds
    public static final int                 COMMAND_TIMEOUT_LONG                = 3600000;  // 1 hour
    /**
     * Default TCP port for both the listener thread and startSync(). On sync type 3 it is bound to
     * the Wifi interface address, on type 6 to the loopback address, and on any other TCP type to
     * all interfaces.
     */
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
    
    public static final int                 BROADCAST_PORT                      = 8091;
    public static final int                 BROADCAST_PORT_RECEIVE              = 8093;
    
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
    /**
     * RFCOMM service UUID under which the listener and serverLoop both register their secure
     * server socket, so the peer reaches either loop through the same service record.
     */
    protected static final UUID             BLUETOOTH_UUID_SECURE               = new UUID(-6933349434877591472L, -4875117561748615276L);
    /**
     * Service UUID of the peer's own listener. sendPCBroadcastToDevice connects to it as a client
     * to ask the peer to start a sync.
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
     * Four-byte prefix that marks a body of raw binary ciphertext. decrypt checks for it before
     * the longer ENCRYPTED_FLAG, which prefixes hex-encoded ciphertext. encrypt picks between the
     * two by m_bPostIsBinary.
     */
    public static final byte[]              ENCRYPTED_FLAG_BINARY               = new byte[] {0x0f,0x1e,0x2d,0x3f};
    
    /**
     * startListeningForConnection sets this and stopListeningForConnection clears it. The listener
     * thread reads it only after an accept returns or times out, so a stop takes effect after up
     * to one accept timeout: 5 s on TCP, 30 s on Bluetooth.
     */
    protected static boolean                m_bListenForConnection              = false;
    /**
     * The running listener thread, or null. While it is non-null, further
     * startListeningForConnection calls start no second thread. The thread clears the field itself
     * once its cleanup is done.
     */
    protected static Thread                 m_threadConnectionListen            = null;
    protected static boolean                m_bListenForBroadcast               = false;
    /**
     * Single-instance guard for the broadcast receiver thread, cleared by that thread when it
     * ends.
     */
    protected static Thread                 m_threadBroadcastListen             = null;
    /**
     * Count of calendar changes the peer made in this session. initialize resets it. Each calendar
     * add, change or delete in onClxUpdate adds one, and each calendar purge adds one regardless
     * of how many records were purged.
     */
    public static int                       iCalendarChangesFromCloud           = 0;
    /**
     * Same counter for contacts, bumped by contact adds, changes, deletes and purges.
     */
    public static int                       iContactChangesFromCloud            = 0;
    /**
     * Date format for the peer's 'yyyy-MM-dd HH:mm:ss' timestamps, shared by all instances and by
     * the static handlers. initialize and onClxLogonStatic set it to the default time zone.
     */
    protected static ClxSimpleDateFormat    m_dtfmtCL                           = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Same pattern pinned to UTC. The attachment handlers use it to format modifiedHH in their
     * responses.
     */
    protected static ClxSimpleDateFormat    m_dtfmtCLUTC                        = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Peer build number from the last logon. It is static because the listener thread handles the
     * logon without an instance. serverLoop copies it into m_iBuildNum when it starts.
     */
    protected static int                    m_iLastBuildNum                     = 0;
    /**
     * OS code from the last logon: 1, 2 or 0 as mapped in onClxLogonStatic. serverLoop copies it
     * into m_iOS.
     */
    protected static int                    m_iLastOS                           = 0;
    /**
     * Time of the last clx_ command seen by either loop. The listener sets it whenever the request
     * had a target, serverLoop on every request it dispatches, and getLastWifiCommandTime reads
     * it.
     */
    private static long                     m_lLastClxWifiCommandTime           = 0;
    /**
     * True while serverLoop runs. The listener thread leaves its loop when it sees it, so both
     * never compete for the same port.
     */
    protected static boolean                m_bInServerLoop                     = false;
    /**
     * When m_bInServerLoop was last set. startListeningForConnection clears the flag once it is
     * more than five minutes old.
     */
    private static long                     m_lServerLoopTime                   = 0;
    /**
     * Handler created by the thread that last called startListeningForConnection. The listener
     * posts its callbacks through it so they run on that thread. Creating a Handler throws on a
     * thread without a Looper; the field is then null and those callbacks are not delivered.
     */
    private static Handler                  m_handler                           = null;
    
    /**
     * A standard callback for objects to listen for changes in the sync stage
     *
     */
    public interface WifiSyncCallback {
        /**
         * Stage codes passed to onStage. Codes 1 to 6 come from onClxUpdate as it applies each
         * record type. Code 8 also comes from onClxList, onClxPurge and onClxCount when they
         * start. Codes 7, 8 and 0 come from PPPSync progress that initialize forwards.
         */
        public static final int STAGE_PROCESS_CHANGES_CONTACTS                  = 1;
        public static final int STAGE_PROCESS_CHANGES_EVENTS                    = 2;
        public static final int STAGE_PROCESS_CHANGES_TODOS                     = 3;
        public static final int STAGE_PROCESS_CHANGES_MEMOS                     = 4;
        public static final int STAGE_PROCESS_CHANGES_HISTORY                   = 5;
        public static final int STAGE_PROCESS_CHANGES_OPPORTUNITIES             = 6;
        public static final int STAGE_SYNC_TO_ANDROIDDB                         = 7;
        public static final int STAGE_SYNC_FROM_ANDROIDDB                       = 8;
        /**
         * iPercent is the overall percent from calculatePercent when called through updateDisplay,
         * but PPPSync's raw sub-progress when the callback set up in initialize forwards a PPPSync
         * stage.
         */
        public void onStage(int iStage, int iPercent);    
        /**
         * Called once at the end of every serverLoop run, whether it ended normally, by cancel or
         * by an exception, after the sockets are closed and the Wifi lock released.
         */
        public void onComplete();
    }
    
    /**
     * A standard callback to listen for start/stop of listening for connection
     *
     */
    public interface WifiSyncStartListener {
        /**
         * Posted by the listener thread. onPairedDevice follows a clx_logoff carrying PAIRING=1.
         * When the thread ends, onSyncStart follows if a logon arrived, and onStopListening
         * follows unless the bind-failure path found a sync already running.
         */
        public void onSyncStart();
        public void onStopListening();
        public void onPairedDevice();
    }
    
    /**
     * Set by cancel(). serverLoop answers the current request with the canceled failure and then
     * leaves its loop, and onClxUpdate stops reading further lines and pairs.
     */
    protected boolean                       m_bCancel                           = false;
    /**
     * Set from CANCELED=1 in clx_logoff. If this or m_bCancel is set, serverLoop skips the
     * follow-up Android sync and the pref commit.
     */
    protected boolean                       m_bPCCanceled                       = false;
    /**
     * The record types named by the CONDUIT letters of the last clx_list, one flag per letter A,
     * D, T, M, H and O. All are true when clx_list had no CONDUIT parameter.
     */
    protected boolean                       m_bSyncA                            = true;
    protected boolean                       m_bSyncD                            = true;
    protected boolean                       m_bSyncT                            = true;
    protected boolean                       m_bSyncM                            = true;
    protected boolean                       m_bSyncH                            = true;
    protected boolean                       m_bSyncO                            = true;
    /**
     * Created fresh by initialize. Every record read, write, purge and native pull goes through
     * it, so every handler except logon, logoff and device info needs initialize to have run
     * first.
     */
    protected PPPSync                       m_cPPPSync                          = null;
    /**
     * Wireless password cached by initialize. The handlers compare the PASSWORD parameter, or the
     * Login password in onClxUpdate, against it case-insensitively.
     */
    protected String                        m_sPassword                         = null;
    /**
     * Progress flags read by calculatePercent. The list flag adds 40 percent and each update flag
     * adds 10. An update flag is set when that record type is first written in onClxUpdate, or
     * when clx_list leaves the type out.
     */
    protected boolean                       m_bStageCompleteList                = false;
    protected boolean                       m_bStageCompleteUpdateA             = false;
    protected boolean                       m_bStageCompleteUpdateD             = false;
    protected boolean                       m_bStageCompleteUpdateT             = false;
    protected boolean                       m_bStageCompleteUpdateM             = false;
    protected boolean                       m_bStageCompleteUpdateH             = false;
    protected boolean                       m_bStageCompleteUpdateO             = false;
    /**
     * Percent from the PERCENT value of the last Login line in onClxUpdate, or -1 until one
     * arrives. It is passed as the in-stage progress for adds and changes; deletes pass 0.
     */
    protected int                           m_iStagePercent                     = 0;
    /**
     * Receives stage and completion events. It is public so the owner can set it after
     * construction.
     */
    public    WifiSyncCallback              m_cSyncCallback                     = null;
    protected Context                       m_cContext                          = null;
    /**
     * Time of the last response serverLoop wrote for any command other than clx_logon. onClxLogon
     * refuses a logon from a different computer within 60 s of it, and serverLoop ends after an
     * hour without a new one.
     */
    protected long                          m_lLastCommandTime                  = 0;
    /**
     * Limits syncFromAndroidDb to one run per session, whichever of clx_list, clx_isupdated or
     * clx_nativesync triggers it first.
     */
    protected boolean                       m_bSyncedFromAndroidDb              = false;
    /**
     * Set by the background thread that onClxNativeSync starts, once syncFromAndroidDb returns.
     * Later clx_nativesync requests report it to the peer.
     */
    protected boolean                       m_bNativeSyncDone                   = false;
    /**
     * Full Wifi lock that serverLoop holds for the whole accept loop and releases at its end.
     */
    protected WifiManager.WifiLock          m_cWifiLock                         = null;
    /**
     * Makes onClxUpdate store 'lastSync_PcTime' only on the first update of a session. initialize
     * resets it.
     */
    protected boolean                       m_bUpdateReceived                   = false;
    /**
     * SOURCE parameter of the last logon handled in a session. useOneCategoryForAllConduits
     * decides from it.
     */
    protected String                        m_sSource                           = null;
    /**
     * Per-session copies of the logon build number and OS code, fixed when serverLoop starts. They
     * decide whether responses are encrypted and whether full lists stop at 500000 characters.
     */
    protected int                           m_iBuildNum                         = 0;
    protected int                           m_iOS                               = 0;
    /**
     * Transport type: 3 is Wifi TCP bound to the interface address, 6 is TCP on loopback, 7 is
     * Bluetooth RFCOMM. initialize reloads it from the 'syncType' pref with default 8. Any other
     * value runs TCP on all interfaces but still needs a Wifi address to start.
     */
    protected long                          m_lSyncType                         = 3L;
    /**
     * Limits updateAttachmentChangesInTable to one run per logon. onClxLogon clears it.
     */
    protected boolean                       m_bUpdatedAttachmentTable           = false;
    /**
     * Set after a response to a target that equals 'clx_list' exactly, case-sensitively.
     * serverLoop then clears the 'wifiHasChanges' pref when it ends.
     */
    private boolean                         m_bRetrievedList                    = false;
    /**
     * Last percent reported by updateDisplay, kept only to log changes and drops.
     */
    private int                             m_iLastPercent                      = 0;
    
    /**
     * Only stores the context. startSync runs initialize, which does the per-session setup.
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
        // Returns the Wifi IPv4 address as dotted text, or null when there is no connection info,
        // the address is 0 or the lookup throws. Callers read null as "no Wifi".
        String sRet = "";
        try { 
            WifiManager wifiMgr = (WifiManager)cContext.getSystemService(Context.WIFI_SERVICE);
            
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int iWIFIAddress = 0;
            if (wifiInfo != null)
                iWIFIAddress = wifiInfo.getIpAddress();
            // getIpAddress packs the address into an int. ipToString turns it into four numbers,
            // lowest byte first.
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
        // Below SDK 27 this always returns true. From 27 on, either coarse or fine location
        // permission is enough.
        if(App.GetSdkVersion() < 27) {
            // earlier versions of android do not have this permission
            return true;
        }

        if (App.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            App.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            return true;

        return false;
    }
    
    public static String getWifiSSID(Context cContext) {
        // Returns the SSID only while the interface has a nonzero address, otherwise null, using
        // the application context's Wifi service. Exceptions are logged and give null.
        try {
            WifiManager wifiMgr = (WifiManager)cContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int iWIFIAddress = 0;
            if(wifiInfo!=null)
                iWIFIAddress = wifiInfo.getIpAddress();
            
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
        // Delegates with SERVER_PORT, so Wifi and loopback listeners use the same port as
        // startSync().
        startListeningForConnection(cContext, SERVER_PORT, listener, lSyncType);
    }

    // Sync type 7 listens on secure bluetooth, 3 on the Wifi address and 6 on a debug socket on the
    // loopback address, which adb forward connects the PC to
    public synchronized static void startListeningForConnection(final Context context, final int iPort, final WifiSyncStartListener syncStartListener, final long lSyncType)
    {   try
        {   m_handler = new Handler();
        }
        catch(Exception e)
        {   m_handler = null;
        }

        // The Handler is rebuilt on every call, so callbacks go to the latest caller's thread. For
        // Bluetooth the shared default adapter is fetched lazily. Without an adapter the method
        // returns before touching the listen flag or starting a thread.
        if(lSyncType == 7L && DejaLink.m_bluetoothAdapter == null)
            DejaLink.m_bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
        if(lSyncType == 7L && DejaLink.m_bluetoothAdapter == null)
        {   Log.d("WifiSync", "startListeningForConnection() - failed, no bluetooth adapter set");
            return;
        }

        Log.d("WifiSync", "startListeningForConnection(" + iPort + ")");
        // The flag is set before the thread check. A second call can therefore keep alive a
        // listener whose stop request it has not yet noticed.
        m_bListenForConnection = true;

        // A flag older than 300000 ms (five minutes) is cleared, so an old server-loop marker does
        // not stop the new listener the moment it starts.
        if(m_bInServerLoop)
        {   final long lFiveMinutesInMS = 300000;
            if(System.currentTimeMillis() > (m_lServerLoopTime + lFiveMinutesInMS))
            {   m_bInServerLoop = false;
                Log.d("WifiSync", "startListeningForConnection() Clearing m_bInServerLoop");
            }
        }

        // Only one listener thread runs at a time. When one exists, the call has only refreshed
        // the Handler and flags.
        if(m_threadConnectionListen != null)
            return;

        // Thread body: accept one connection at a time, parse one request, answer it, close the
        // connection and repeat. A logon, a stop request, a running serverLoop or too many bind
        // failures end it.
        m_threadConnectionListen = new Thread()
        {   public void run()
            {   Log.d("WifiSync", "startListeningForConnection() thread start");
                // The decryption key is 'WIFI' plus the wireless password, upper-cased. serverLoop
                // derives its key the same way, so the peer uses one key for both loops.
                String sWirelessPassword = "WIFI"+ getWirelessPassword(context);
                sWirelessPassword = sWirelessPassword.toUpperCase();

                // A socket timeout after this time closes the server socket so it gets re-created
                long lSocketTimeout = System.currentTimeMillis() + 60000;

                // Accept timeout: 30 s on Bluetooth, 5 s on TCP. TCP accepts time out every 5 s,
                // but the server socket is only dropped once lSocketTimeout (60 s) has passed,
                // roughly at every twelfth timeout.
                int iTimeout;
                if(lSyncType == 7L)
                    iTimeout = 30000;
                else
                    iTimeout = 5000;

                ServerSocket serverSocket = null;
                BluetoothServerSocketHelper serverSocketBluetooth = null;
                Socket socket = null;
                BluetoothSocketHelper socketBluetooth = null;
                OutputStream out = null;
                // bStartSync reports a received logon. bStopListeningMessage is cleared only on
                // the bind-failure path while a sync runs. lWaitTimeNextConnectionMs holds the
                // Bluetooth back-off. iRebindAttemptCount allows three bind retries and resets
                // after each answered request.
                boolean bStartSync = false;
                boolean bStopListeningMessage = true;
                long lWaitTimeNextConnectionMs = 0;
                int iRebindAttemptCount = 0;
                String sIpAddress = null;
                try
                {   String sCurrentIpAddress = getIPAddress(context);
                    Log.d("WifiSync", "startListeningForConnection()");

                    long lBluetoothSocketRequestTime = 0;
                    // Only logs when there is no Wifi address at thread start. The handles are
                    // already null, and on type 3 the loop below waits for an address.
                    if(sCurrentIpAddress == null)
                    {   bStartSync = false;
                        serverSocket = null;
                        serverSocketBluetooth = null;
                        socketBluetooth = null;
                        socket = null;
                        out = null;
                        Log.d("WifiSync", "No Wifi connection");
                    }

                    String sLogging = null;
                    ClxCommandResponse commandResponse = null;
                    boolean bContinueListening = true;
                    // Each pass may create a server socket, accept one connection and answer it.
                    // Exceptions are handled per pass so the loop keeps running.
                    while(bContinueListening)
                    {
                        // serverLoop owns the port while it runs, so the listener ends instead of
                        // competing for connections.
                        if(m_bInServerLoop)
                        {   Log.d("WifiSync", "startListeningForConnection() serverLoop() is running, stopping this listener");
                            break;
                        }
                        try
                        {
                            Log.setLogStage(0);
                            // Set after a Bluetooth IOException that came well before the accept
                            // timeout. The thread then sleeps 30 s before trying again.
                            if(lWaitTimeNextConnectionMs > 0)
                            {   Log.d("WifiSync", "Waiting for " + lWaitTimeNextConnectionMs + " before trying to re-establish connection");
                                Thread.sleep(lWaitTimeNextConnectionMs);
                                lWaitTimeNextConnectionMs = 0;

                                Log.d("WifiSync", "Attempting to re-establish connection");
                                lWaitTimeNextConnectionMs = 0;
                            }

                            // Check to see if our IP address changed
                            String sNewIpAddress = getIPAddress(context);
                            // A changed address is only logged. The current address is remembered
                            // for the next pass.
                            if(sNewIpAddress != null && sIpAddress != null && !sNewIpAddress.equals(sIpAddress))
                            {   Log.d("WifiSync", "WARNING!! IP address changed from "+ sIpAddress + " to "+ sNewIpAddress);
                            }
                            sIpAddress = sNewIpAddress;

                            // On Wifi with no address, any server socket is closed and the thread
                            // polls every 5 s until an address returns.
                            if(lSyncType == 3L && getIPAddress(context) == null)
                            {   if(serverSocket != null)
                                {   Log.d("WifiSync", "Lost Wifi connection");
                                    serverSocket.close();
                                    serverSocket = null;
                                }

                                Thread.sleep(5000);
                                continue;
                            }
                            // The Bluetooth server socket is created once and reused on every
                            // pass. It is closed only when the loop ends.
                            if(lSyncType == 7L)
                            {   if(serverSocketBluetooth == null)
                                {   Log.setLogStage(1);
                                    serverSocketBluetooth = DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth", BLUETOOTH_UUID_SECURE);
                                    Log.setLogStage(0);
                                }
                            }
                            else if(serverSocket == null)
                            {   String sSocketIpAddress = getIPAddress(context);

                                if(lSyncType == 6L)
                                {   Log.d("WifiSync", "Aquired Debug Socket connection (port " + iPort + ")");
                                }
                                else
                                {   Log.d("WifiSync", "Aquired Wifi connection (" + sSocketIpAddress + ": " + iPort + ")");
                                }

                                // Type 3 binds to the Wifi address so only that interface accepts.
                                // Type 6 binds to loopback. Other types bind all interfaces. A
                                // backlog of 0 lets ServerSocket use its default.
                                if(lSyncType == 3L)
                                {   serverSocket = new ServerSocket(iPort, 0, InetAddress.getByName(sSocketIpAddress));
                                }
                                else
                                {   serverSocket = new ServerSocket(iPort, 0, lSyncType == 6L ? InetAddress.getByName("127.0.0.1") : null);
                                }
                                // Without this timeout accept would block forever, and the stop
                                // flag and m_bInServerLoop would never be checked.
                                serverSocket.setSoTimeout(iTimeout);
                                if(lSyncType == 6L)
                                {   Log.d("WifiSync", "Debug Socket allocated");
                                }
                            }

                            // Marks when the Bluetooth accept began, so the IOException handler
                            // can tell an early failure from an ordinary timeout.
                            if(lSyncType == 7L)
                            {   lBluetoothSocketRequestTime = System.currentTimeMillis();
                                Log.setLogStage(2);
                                // A null result is handled below as "no connection this pass".
                                socketBluetooth = serverSocketBluetooth.accept(iTimeout);
                                Log.setLogStage(0);
                                long lSocketConnectionTime = 0;
                                if(socketBluetooth != null)
                                {   lSocketConnectionTime = System.currentTimeMillis() - lBluetoothSocketRequestTime;
                                    Log.d("WifiSync", "Connected to bluetooth socket after " + lSocketConnectionTime + " ms");
                                }
                            }
                            else
                            {   if(lSyncType == 6L)
                                {   Log.d("WifiSync", "Waiting for debug connection");
                                }
                                // Blocks up to 5 s and throws SocketTimeoutException when nobody
                                // connects.
                                socket = serverSocket.accept();
                                if(lSyncType == 6L)
                                {   Log.d("WifiSync", "Debug connection established");
                                }
                            }
                            // A connection that arrives after a stop request is closed without an
                            // answer.
                            if((socket != null || socketBluetooth != null) && m_bListenForConnection)
                            {   // NOTE: We only want to save the bluetoothDeviceAddress here if it is not a non-bluetooth connection
                                // Saves the Bluetooth peer's address and name.
                                // startPCBluetoothSync later tries that saved address before the
                                // other bonded devices.
                                if(socketBluetooth != null)
                                {   if(App.DB != null)
                                    {   App.DB.setPrefStr("bluetoothDeviceAddress", socketBluetooth.getRemoteDevice().getAddress());
                                        App.DB.setPrefStr("bluetoothDeviceName", socketBluetooth.getRemoteDevice().getName());
                                    }
                                }

                                InputStream in = null;

                                Log.d("WifiSync", "Received connection request");
                                HttpCommand command = null;
                                if(lSyncType == 7L)
                                {   in = socketBluetooth.getInputStream();
                                    // HttpCommand reads the whole request from the stream, then
                                    // decrypts the body with the key if the body starts with one
                                    // of the encryption markers.
                                    command = new HttpCommand(in, sWirelessPassword);
                                }
                                else
                                {   in = socket.getInputStream();
                                    command = new HttpCommand(in, sWirelessPassword);
                                }
                                Log.d("WifiSync", "Command: " + command.m_sCommand);
                                Log.d("WifiSync", "Target: " + command.m_sTarget);
                                Log.d("WifiSync",  "Version: " + command.m_sVersion);
                                Log.d("WifiSync", "Header: " + command.m_sHeader);
                                // Logs the body up to and including the first NUL when there is
                                // one, so binary data after it stays out of the log.
                                if(command.getPostBinaryLocation() < 0)
                                    Log.d("WifiSync", "Body: " + new String(command.m_cbPost));
                                else
                                    Log.d("WifiSync", "Body: " + new String(command.m_cbPost, 0, command.getPostBinaryLocation()));

                                // Only the text after the last '/' of the target names the
                                // command, e.g. target '/x/clx_logon' gives 'clx_logon'.
                                String sCommandRequest = command.getTargetLastPortion();
                                // A body that carried a marker but failed the checksum after
                                // decryption is answered 401 without being parsed or dispatched.
                                if(command.m_bEncrypted && command.m_bDecryptionResult == false)
                                {   commandResponse = new ClxCommandResponse();
                                    commandResponse.m_iResponseCode = 401;
                                    commandResponse.m_cbPost = new String("FAIL\nInvalid Device ID").getBytes();
                                    Log.d("WifiSync",  "Failed to decrypt data packet");
                                }
                                else
                                {   // Get the parameters
                                    // LOGGING=1 in any request turns logging on. Parameters are
                                    // parsed even for commands that ignore them.
                                    Hashtable<String, String> params = parseParameters(command.getPostAsString());
                                    if(params != null)
                                        sLogging = params.get("LOGGING");
                                    if(sLogging != null && sLogging.equalsIgnoreCase("1"))
                                    {   App.enableLogging(true);
                                    }

                                    // Only four targets are served before logon. Every other clx_
                                    // command gets 401 'not logged in' until serverLoop takes over
                                    // after a logon.
                                    if(sCommandRequest != null)
                                    {   if(sCommandRequest.equalsIgnoreCase("clx_logon"))
                                        {   commandResponse = onClxLogonStatic(context, command);
                                            Log.d("WifiSync", "Received clx_logon command");
                                            bContinueListening = false;
                                            bStartSync = true;
                                        }
                                        else if(sCommandRequest.equalsIgnoreCase("clx_getdeviceinfo"))
                                        {   commandResponse = onClxGetDeviceInfo(context, command);
                                            Log.d("WifiSync", "Received clx_getdeviceinfo command");
                                        }
                                        else if(sCommandRequest.equalsIgnoreCase(""))
                                        {   // Empty target: report that Wifi sync is available
                                            commandResponse = new ClxCommandResponse();
                                            commandResponse.m_iResponseCode = 200;
                                            // The body is the app's wifi_available string with
                                            // status 200. The listener keeps running afterwards.
                                            commandResponse.m_cbPost = context.getString(R.string.wifi_available).getBytes();
                                        }
                                        else if(sCommandRequest.equalsIgnoreCase("clx_logoff"))
                                        {   boolean bPairing = false;
                                            // PAIRING=1 gets status 200 and posts onPairedDevice;
                                            // without it the peer gets 401. The body is the
                                            // not-logged-in text in both cases.
                                            if(params.containsKey("PAIRING"))
                                                bPairing = params.get("PAIRING").equals("1");
                                            commandResponse = new ClxCommandResponse();
                                            if(bPairing)
                                            {   commandResponse.m_iResponseCode = 200;
                                                commandResponse.m_cbPost = "FAIL\nSync not logged in".getBytes();
                                                if(m_handler != null)
                                                    m_handler.post(new Runnable()
                                                    {   public void run()
                                                        {   if(syncStartListener != null)
                                                                syncStartListener.onPairedDevice();
                                                        }
                                                    });
                                            }
                                            else
                                            {   commandResponse.m_iResponseCode = 401;
                                                commandResponse.m_cbPost = "FAIL\nSync not logged in".getBytes();
                                            }
                                        }
                                        else
                                        {   commandResponse = new ClxCommandResponse();
                                            // Any other target is refused with 401 and the
                                            // not-logged-in text.
                                            commandResponse.m_iResponseCode = 401;
                                            commandResponse.m_cbPost = "FAIL\nSync not logged in".getBytes();
                                        }
                                        // Recorded for getLastWifiCommandTime whenever the request
                                        // had a target, whether it was served or refused.
                                        m_lLastClxWifiCommandTime = System.currentTimeMillis();
                                    }
                                }

                                // Send the response back to the user
                                int iResponseCode = commandResponse.m_iResponseCode;
                                // Responses from the listener are never encrypted, unlike those
                                // from serverLoop.
                                ByteArrayOutputStream responseBuf = buildHttpResponse(commandResponse);
                                if(lSyncType == 7L)
                                    out = socketBluetooth.getOutputStream();
                                else
                                    out = socket.getOutputStream();
                                // The whole response goes out in one write and the output stream
                                // is closed; for a TCP socket that also closes the socket.
                                out.write(responseBuf.toByteArray());
                                out.close();

                                Log.d("WifiSync", "Closing connection");
                                if(socket != null)
                                {   socket.close();
                                    socket = null;
                                }

                                if(socketBluetooth != null)
                                {   socketBluetooth.close();
                                    socketBluetooth= null;
                                }

                                out = null;
                                // An answered request resets the bind retry budget.
                                iRebindAttemptCount = 0;
                            }
                            else
                            {   if(m_bListenForConnection == false)
                                {   if(socket != null)
                                    {   socket.close();
                                        socket = null;
                                    }
                                    if(socketBluetooth != null)
                                    {   socketBluetooth.close();
                                        socketBluetooth= null;
                                    }
                                }
                                else
                                {   Log.d("WifiSync", "Received null socket, ignoring");
                                }
                            }
                        }
                        catch(SocketTimeoutException e)
                        {   if(System.currentTimeMillis() > lSocketTimeout)
                            {   Log.d("WifiSync", "Socket timed out, continuing to wait for next socket connection");
                                // Past the 60 s mark the TCP server socket is dropped and the
                                // deadline pushed 60 s on, so the next pass binds afresh to the
                                // current address. Timeouts before the mark just loop again.
                                lSocketTimeout = System.currentTimeMillis() + 60000;

                                if(serverSocket != null)
                                {   serverSocket.close();
                                    serverSocket = null;
                                }
                            }
                        }
                        catch(IOException e)
                        {   long lSocketExceptionMS = System.currentTimeMillis() - lBluetoothSocketRequestTime;
                            // Time since the Bluetooth accept began, set to iTimeout when within 1
                            // s of it, e.g. 29500 ms of a 30000 ms timeout counts as a timeout. On
                            // TCP the start time stays 0, so the value is huge and is also treated
                            // as a timeout, neither logged nor throttled.
                            if(iTimeout - 1000 < lSocketExceptionMS)
                                lSocketExceptionMS = iTimeout;

                            // A bind failure, such as the port still being in use, is retried
                            // three times with a 2 s pause, closing any server socket so the next
                            // pass binds again. The fourth failure ends the loop, and
                            // onStopListening is withheld when the sync service reports a sync in
                            // progress.
                            if(e instanceof BindException)
                            {   if(iRebindAttemptCount < 3)
                                {   Log.d("WifiSync", "startListeningForConnection() received bind exception, waiting 2 seconds and trying again ("+ e.toString() +")");
                                    Thread.sleep(2000);
                                    iRebindAttemptCount++;
                                    Log.d("WifiSync", "Done sleeping");

                                    if(serverSocket != null)
                                    {   serverSocket.close();
                                        serverSocket = null;
                                    }
                                }
                                else
                                {   if(WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
                                    {   bStopListeningMessage = false;
                                    }
                                    Log.e("WifiSync", "startListeningForConnection() received bind exception, aborting loop", e);
                                    bContinueListening = false;
                                }
                            }
                            else if(e.getMessage().toLowerCase().indexOf("connection timed out") < 0 && lSocketExceptionMS < iTimeout)
                            {   Log.e("WifiSync", "startListeningForConnection() socket io exception", e);
                            }

                            // Only a Bluetooth failure that came before the accept timeout sets
                            // the 30 s back-off.
                            if(lSyncType == 7L && lBluetoothSocketRequestTime != 0 && lSocketExceptionMS < iTimeout)
                            {   if(serverSocketBluetooth==null)
                                {   Log.d("WifiSync", "Unable to create bluetooth rfcomm server connection");
                                }
                                lWaitTimeNextConnectionMs = 30000;
                            }
                        }
                        catch(Exception e)
                        {   Log.e("WifiSync", "startListeningForConnection() socket exception", e);
                        }
                        finally
                        {   if(socket != null)
                            {   socket.close();
                                socket = null;
                            }
                            if(socketBluetooth != null)
                            {   socketBluetooth.close();
                                socketBluetooth = null;
                            }
                        }

                        // The stop flag is checked once per pass, after the accept has returned or
                        // timed out.
                        if(m_bListenForConnection == false)
                        {   Log.d("WifiSync", "ListenForConnection is false");
                            bContinueListening = false;
                        }
                    }

                    // Once the loop ends, both server sockets are released so the port is free for
                    // serverLoop or a new listener.
                    if(serverSocket != null)
                    {   serverSocket.close();
                        serverSocket = null;
                    }
                    if(serverSocketBluetooth != null)
                    {   serverSocketBluetooth.close();
                        serverSocketBluetooth = null;
                    }
                }
                catch(Exception e)
                {   Log.e("WifiSync", "startListeningForConnection()", e);
                }

                // Second cleanup for when an exception left the outer try before the loop's own
                // closing code ran. Each handle is nulled as it closes.
                try
                {   if(out != null)
                    {   out.close();
                        out = null;
                    }
                    if(socket != null)
                    {   socket.close();
                        socket = null;
                    }
                    if(serverSocket != null)
                    {   serverSocket.close();
                        serverSocket = null;
                    }
                    if(socketBluetooth != null)
                    {   socketBluetooth.close();
                        socketBluetooth = null;
                    }

                    if(serverSocketBluetooth != null)
                    {   serverSocketBluetooth.close();
                        serverSocketBluetooth = null;
                    }
                }
                catch(Exception e2)
                {   // Errors while closing are ignored
                }

                // Callbacks are posted rather than called, so they run on the Handler's thread
                // after this thread has released every socket. With no Handler nothing is
                // delivered.
                if(syncStartListener != null)
                {   if(m_handler != null)
                    {   final boolean bFinalStartSync= bStartSync;
                        final boolean bFinalStopListeningMessage = bStopListeningMessage;
                        m_handler.post(new Runnable()
                        {   public void run()
                            {   if(bFinalStartSync)
                                    syncStartListener.onSyncStart();
                                if(bFinalStopListeningMessage)
                                    syncStartListener.onStopListening();
                            }
                        });
                    }
                }

                // Cleared near the end, so a new start call can launch a fresh thread only after
                // this one has finished cleaning up.
                m_threadConnectionListen = null;
                Log.d("WifiSync", "startListeningForConnection() thread end");
            }
        };
        m_threadConnectionListen.start();
    }
	/**
	 * startListeningForBroadcast listens one port above this destination port, on 8093.
	 */
	final static int BROADCAST_PORT_LISTEN      = 8092; // Destination port of sent broadcasts
	final static int BROADCAST_PORT_SEND        = 8091; // Local port broadcasts are sent from
	/**
	 * Announces this device on the local network with one UDP broadcast and records the send time
	 * in 'wifiLastBroadcastSync'. Peers that isCL50 matches get 'WIFI' plus the upper-cased
	 * password. Others get newline-separated key=value lines with that value as DeviceId, then
	 * Type=sync, the device type string and a friendly name.
	 */
	public static void sendBroadcastSync(Context context) {
		String sDeviceId, sMessage;
		if (context == null) {
			Log.d("WifiSync", "sendBroadcastSync() failed, invalid context");
			return;
		}
		App.setPrefLong("wifiLastBroadcastSync", System.currentTimeMillis());
		sDeviceId = getWirelessPassword(context);

		if (sDeviceId != null) sDeviceId = sDeviceId.toUpperCase();
		// A null password is sent as an empty id rather than stopping the broadcast.
		if (sDeviceId == null) {
			Log.d("WifiSync", "Warning!! sendBroadcastSync() has blank wireless password");
			sDeviceId = "";
		}

		// Example of the short form: with password k3pq7xza the message is 'WIFIK3PQ7XZA',
		// upper-cased a second time as a whole.
		if (isCL50(context))
			sMessage = ("WIFI" + sDeviceId).toUpperCase();
		else {
			sMessage = "WIFI\n";
			sMessage += "DeviceId" + "=" + sDeviceId + "\n";
			sMessage += "Type=sync\n";
			sMessage += "DeviceName=" + context.getString(R.string.device_type_android) + "\n";
			sMessage += "FriendlyName=" + getFriendlyDeviceName(context);
		}

		sendBroadcast(context, sMessage);
	}

    /**
     * Broadcasts the verifyIP form: the upper-cased password under DeviceId2 and the type line,
     * with no device or friendly name.
     */
    public static void sendBroadcastVerifyIP(Context context) {
        String sMessage, strWireless;
        strWireless = getWirelessPassword(context);

        sMessage = "WIFI\n";
		sMessage += "DeviceId2" + "=" + strWireless.toUpperCase() + "\n";
		sMessage += "Type=verifyIP";
		
		sendBroadcast(context, sMessage);
    }

	/**
	 * Sends one UDP datagram to the limited broadcast address on port 8092, from a socket bound to
	 * local port 8091. The send runs on a new thread so the caller never blocks on the network.
	 * Failures are only logged and there is no retry.
	 */
	public static void sendBroadcast(final Context context, final String sMessage) {
		Log.d("WifiSync", "Creating Socket");
		Thread broadcastThread = new Thread() {
			public void run() {
				try {
			         DatagramSocket s   = new DatagramSocket(BROADCAST_PORT_SEND);
			         byte[] aToSend     = sMessage.getBytes(); 
			         DatagramPacket pkt = new DatagramPacket(aToSend, aToSend.length, InetAddress.getByName("255.255.255.255"), BROADCAST_PORT_LISTEN);
			         s.send(pkt);
			         Log.d("WifiSync", "Broadcast Packet Sent");
			         s.close();
		        }catch(Exception e) {
			        Log.e("WifiSync", "Socket failed", e);
		        }
			}
		};
		broadcastThread.start();
	}
	
	/**
	 * Starts a thread, at most one at a time, that holds a multicast lock and waits up to 20 s for
	 * one datagram on port 8093. It logs the sender's address and port, then releases everything
	 * and ends.
	 */
	public static void startListeningForBroadcast(final Context context) {
		m_bListenForBroadcast = true;
		
		if (m_threadBroadcastListen == null) {
			m_threadBroadcastListen = new Thread() {
				public void run(){
					Log.d("WifiSync", "startListeningForBroadcast() thread start");
					byte[]          aBuffer  = new byte[1024];
					DatagramPacket  pkt      = new DatagramPacket(aBuffer, aBuffer.length);  
					WifiManager.MulticastLock cMulticastLock = null;
			        WifiManager wifi       = null;
			        DatagramSocket serverSocket = null;

					
			        Log.d("WifiSync", "Acquiring Broadcast lock");
                	wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
				        // The lock counts references. The single acquire here is matched by the
				        // single release after the receive, so the count returns to zero.
				        cMulticastLock = wifi.createMulticastLock("broadcast lock");
				        cMulticastLock.setReferenceCounted(true);
				        cMulticastLock.acquire();
                    }
	                
	                if ((cMulticastLock != null) && 
	                	(cMulticastLock.isHeld())) {
	                	Log.d("WifiSync", "Creating Socket");
				        try {
				            // A receive timeout or any other error is logged, and the lock is
				            // still released afterwards.
				            serverSocket = new DatagramSocket(BROADCAST_PORT_LISTEN+1);
				            serverSocket.setSoTimeout(20000); // Wait a max of 20 seconds so this function cannot be stuck open for more then that amount of time

				            serverSocket.receive(pkt);
				            String sMessage = new String(pkt.getData());
				            InetAddress addrClient = pkt.getAddress();
				            int iClientPort = pkt.getPort();
				            
				            Log.d("WifiSync", "Received Data from " + addrClient.toString() + " on port " + iClientPort);
				        }catch(Exception e) {
					        Log.e("WifiSync", "Socket failed", e);
				        }
                    
				        cMulticastLock.release();
	                } else 
	                	Log.d("WifiSync", "Failed to acquire broadcast lock");
			        
			        if (serverSocket != null) serverSocket.close();
			        m_threadBroadcastListen = null;
					Log.d("WifiSync", "startListeningForBroadcast() thread end");
				}
			};
			m_threadBroadcastListen.start();
		}				
	}
	
	/**
	 * Clears the listen flag and waits at most one second for the listener to end. The thread only
	 * sees the flag after its current accept returns, so it can outlive this call by up to one
	 * accept timeout.
	 */
	public static void stopListeningForConnection() {
		m_bListenForConnection = false;
		Log.d("WifiSync", "stopListeningForConnection()");
		// Called from the listener thread itself, this only clears the flag, because a thread
		// cannot join itself.
		if (m_threadConnectionListen != null) {
			// If it is called from within the thread then neither join nor clear the thread
			if (Thread.currentThread() != m_threadConnectionListen) {
				try {
					m_threadConnectionListen.join(1000);
				}catch(Exception e) {
					Log.e("WifiSync", "stopListeningForConnection()", e);
				}
				
				m_threadConnectionListen = null;
			}
		}
	}
	
	/**
	 * Uses the body form when the response has bytes; otherwise the output is only the status line
	 * and the Server header.
	 */
	protected static ByteArrayOutputStream buildHttpResponse(ClxCommandResponse clxCommand) {
		if (clxCommand.m_cbPost != null)
			 return buildHttpResponse(clxCommand.m_iResponseCode, clxCommand.m_cbPost);
		else return buildHttpResponse(clxCommand.m_iResponseCode);
	}
	
	/**
	 * Adds Content-Type, a Content-Length equal to the byte count, a blank line and then the raw
	 * body. A 200 with body 'OK' gives 'HTTP/1.1 200 OK', the Server line, 'Content-Type:
	 * text/html', 'Content-Length: 2', a blank line and 'OK', each header ending in CRLF.
	 */
	protected static ByteArrayOutputStream buildHttpResponse(int iResponseCode, byte[] cbExtra) {
		ByteArrayOutputStream baos = buildHttpResponse(iResponseCode);
		try {
			if (cbExtra != null) {
				String sHeader = "";
				sHeader += "Content-Type: text/html\r\n";
				sHeader += "Content-Length: " + cbExtra.length + "\r\n";
				sHeader += "\r\n";
				baos.write(sHeader.getBytes());
				baos.write(cbExtra);
			}
		}catch(Exception e) {
			Log.e("WifiSync", "buildHttpResponse(int, byte[])", e);
		}

		return baos;
	}
	
	// iResponseCode = 200 OK, 503 Service Unavailable, 404 Not Found, etc
	protected static ByteArrayOutputStream buildHttpResponse(int iResponseCode) {
		// Maps the code to its reason phrase. A code not in the list, e.g. 418, becomes '418
		// Unknown'.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			String sHeader = "", sCode = "";
			
			switch(iResponseCode) {
			case 200: sCode = "" + iResponseCode + " OK"; break;
			case 503: sCode = "" + iResponseCode + " Service Unavailable"; break;
			case 501: sCode = "" + iResponseCode + " Not Implemented"; break;
			case 500: sCode = "" + iResponseCode + " Internal Server Error"; break; 
			case 400: sCode = "" + iResponseCode + " Bad Request"; break;
			case 401: sCode = "" + iResponseCode + " Unauthorized"; break;
			case 403: sCode = "" + iResponseCode + " Forbidden"; break;
			case 404: sCode = "" + iResponseCode + " Not Found"; break;   			
			default:  sCode = "" + iResponseCode + " Unknown"; break;
			}
			
			sHeader += "HTTP/1.1 " + sCode + "\r\n";
			sHeader += "Server: ClxWifiServer\r\n";
			baos.write(sHeader.getBytes());
		}catch(Exception e) {
			Log.e("WifiSync", "buildHttpResponse(int)", e);
		}
		return baos;
	}
	
	/**
	 * Runs a session on the default port. The calling thread is blocked until serverLoop returns.
	 */
	public void startSync() {
		startSync(8090);
	}
	/**
	 * Runs one sync session on the calling thread. It initializes App when App.DB is null and
	 * gives up if it is still null. It then resets per-session state through initialize, stamps
	 * PPPSync's start time and serves requests until serverLoop ends. Exceptions are logged, not
	 * thrown.
	 */
	public void startSync(final int iPort) {
		Log.d("WifiSync", "startSync()");
		try {
			
			if (App.DB == null) {
				Log.d("WifiSync", "startSync() db not initialized, initializing");
				App.initialize(getContext());
				if (App.DB == null) {
					Log.d("WifiSync", "startSync() failed, invalid db");
					return;
				}
			}
			
			initialize();
			m_cPPPSync.m_lSyncStart = System.currentTimeMillis();
			m_bRetrievedList = false;
			
			// Start the server with the given port
			serverLoop(iPort);
		}catch(Exception e) {
			Log.e("WifiSync", "startSync()", e);
		}
	}

	/**
	 * Requests cancellation from any thread. serverLoop checks m_bCancel after each request,
	 * PPPSync gets its own cancel, and the static HttpCommand flag ends a parse that is still
	 * waiting for its first bytes. Each new HttpCommand clears that flag again.
	 */
	public void cancel() {	
		Log.d("WifiSync", "Canceling...");
		
		m_bCancel = true;
		
		if (m_cPPPSync != null)
			 m_cPPPSync.cancel();
		
		HttpCommand.Cancel();
	}
    
    /**
     * Serves one sync session. It binds the transport for m_lSyncType, holds a Wifi lock, then
     * repeatedly reads a request, dispatches it to its clx_ handler and writes the response. It
     * stops on logoff, cancel, an hour without commands or too many socket failures. Afterwards it
     * releases everything, calls onComplete and, unless either side canceled, schedules an Android
     * sync 30 s later.
     */
    protected void serverLoop(int iPort)
    {
        // Only one server loop runs at a time. The flag is static, so a second instance is refused
        // too, and the listener thread stops while the flag is set.
        if (m_bInServerLoop)
        {
            Log.d("WifiSync", "serverLoop() failed, already in server loop");
            return;            
        }
        
        m_bInServerLoop    = true;
        m_lServerLoopTime  = System.currentTimeMillis();
                
        // Same key derivation as the listener, so requests encrypted after logon still decrypt
        // here.
        String       strPassword        = ("WIFI" + getWirelessPassword(m_cContext)).toUpperCase();        
        ServerSocket cServerSocket      = null;
        BluetoothServerSocketHelper cBluetoothServerSocket = null;
        Socket       cSocket            = null;
        BluetoothSocketHelper cBluetoothSocket = null;
        OutputStream cOutputStream      = null;
        
        String strIP = null;
        
        // Bluetooth sync uses a longer socket timeout
        int iSocketTimeoutMS = 10000;
        
        // Connection timeouts are 10 s on TCP and 30 s on Bluetooth. Each TCP timeout counts
        // toward the per-transport error limits further down.
        if (m_lSyncType == 7L)
        	iSocketTimeoutMS = 30000;
                
        try
        {
            // Build and OS come from the logon the listener or a previous session handled. They
            // stay fixed for this session even if a new logon arrives during it.
            m_iBuildNum = m_iLastBuildNum;
            m_iOS       = m_iLastOS;
            
            strIP = getIPAddress(m_cContext);
            
            // Wifi transports need an address; loopback and Bluetooth run without one. Otherwise
            // the method skips straight to cleanup, onComplete and the rest of the end-of-session
            // steps.
            if ( (strIP != null) || (m_lSyncType == 6L) || (m_lSyncType == 7L) )
            {
                int    iSocketErrorCount = 0;
                boolean   bKeepLooping      = true;
                boolean   bSocketError      = false;
                
                // Address seen on the previous pass, used to log ip address changes
                String strCurrentAddress = null;
                
                Log.d("WifiSync", "serverLoop() " + strIP + " START");
                
                // One server socket exists per session: Bluetooth for type 7, TCP otherwise, bound
                // the same way as in the listener.
                if (m_lSyncType == 7L)
                {
       				cBluetoothServerSocket = DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth", BLUETOOTH_UUID_SECURE);
                }
                else if (m_lSyncType == 7L)
                {
                	cBluetoothServerSocket = DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth", BLUETOOTH_UUID_SECURE);
                }
                else
                {
	                if (m_lSyncType == 3L)
	                {
	                    InetAddress addr   = InetAddress.getByName(strIP);
	                    cServerSocket = new ServerSocket(iPort, 0, addr);
	                }
	                else 
	                	cServerSocket = new ServerSocket(iPort, 0, m_lSyncType == 6L ? InetAddress.getByName("127.0.0.1") : null);
                }
                
                // Bluetooth sockets get their timeout in accept instead.
                if (cServerSocket != null)
                {
                    cServerSocket.setSoTimeout(iSocketTimeoutMS);
                }
                
                WifiManager cContextWifi = (WifiManager)m_cContext.getSystemService(Context.WIFI_SERVICE);
                // A full lock keeps the Wifi radio active for the whole session. It is taken for
                // loopback and Bluetooth sessions as well.
                m_cWifiLock = cContextWifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "CLWifi");
                m_cWifiLock.acquire();
                
                // Set at each Bluetooth accept so the error handler can tell an early failure from
                // a timeout. It stays 0 on TCP.
                long lLastAcceptTime = 0;
                
                Log.d("WifiSync", "PC Build Number: " + m_iBuildNum);
                                
                while (bKeepLooping)
                {
                    // Log when the ip address changes between passes
                    String strNewAddress = getIPAddress(m_cContext);
                    
                    if ( (strNewAddress != null) && (strCurrentAddress != null) && (strNewAddress.equals(strCurrentAddress) == false) )
                        Log.d("WifiSync", "WARNING!! IP address changed from " + strNewAddress + " to " + strCurrentAddress);
                    strCurrentAddress = strNewAddress; 
                    
                    // After a failed read or a socket error, the server socket is rebuilt and the
                    // connection handles are dropped before the next accept. PPPSync is also told
                    // to allow dedupe on this sync's records.
                    if (bSocketError)
                    {
                        Log.d("WifiSync", "serverLoop() - Encountered socket error last pass, re-initializing server socket (" + m_lSyncType + ")");
                        
                        if (cServerSocket != null)
                            cServerSocket.close();
                        if (cBluetoothServerSocket != null)
                            cBluetoothServerSocket.close();
                        
                        if (m_lSyncType == 7L)
                        {
                        	cBluetoothServerSocket = DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth", BLUETOOTH_UUID_SECURE);
                        }
                        else
                        {
                            if (m_lSyncType == 3L)
            	                cServerSocket = new ServerSocket(iPort, 0, InetAddress.getByName(strIP));
            	            else 
            	                cServerSocket = new ServerSocket(iPort, 0, m_lSyncType == 6L ? InetAddress.getByName("127.0.0.1") : null);
                            
                            cServerSocket.setSoTimeout(iSocketTimeoutMS);
                        }
                        
                        if (m_cPPPSync != null)
                            m_cPPPSync.setAllowDedupeToRecordsThisSync(true);
                        
                        cSocket  = null;
                        cBluetoothSocket = null;
                        
                        bSocketError = false;
                    }
                    
                    try
                    {
                    	// Bluetooth sync accepts on the Bluetooth server socket, everything else on the server socket
                    	if (m_lSyncType != 7L)
                    	{
                            Log.d("WifiSync", "serverSocket.accept()...");
                            
                            // cSocket stays set after a request is answered. The next pass
                            // therefore reads the next request on the same connection without a
                            // new accept, until a socket error clears it.
                            if (cSocket == null)
                            {
	                        	cSocket = cServerSocket.accept();
                            }
                            
                            Log.d("WifiSync", "serverSocket.accept() completed");
                    	}
                    	else
                    	{
                            lLastAcceptTime = System.currentTimeMillis();
                            
                    		// Bluetooth connections are reused across requests in the same way.
                    		if (cBluetoothSocket == null)
                    		{
                    			cBluetoothSocket = cBluetoothServerSocket.accept(iSocketTimeoutMS);
                    		}                        		
                    	}
                        
                        // Keep-alive lets the peer hold the connection open between commands.
                        if ( (cSocket != null) || (cBluetoothSocket != null) )
                        {
                            Log.d("WifiSync", "serverSocket.setKeepAlive(true)...");
                            if (cSocket != null)
                            {
                                try 
                                {
                                    cSocket.setKeepAlive(true);
                                }
                                catch (Exception e)
                                {
                                    Log.e("WifiSync", "serverLoop() serverSocket.setKeepAlive() exception", e);
                                }                            
                            }
                            Log.d("WifiSync", "serverSocket.setKeepAlive(true) completed");
                            
                            // cServerSocket is only non-null on TCP. The read timeout there keeps
                            // a silent peer from blocking the read forever.
                            if (cServerSocket != null)
                                cSocket.setSoTimeout(iSocketTimeoutMS);
                            
                            HttpCommand cHttpCommand;
                            
                            if (cBluetoothSocket != null)
                            {
                                InputStream cStream  = cBluetoothSocket.getInputStream();
                                
                                cHttpCommand = new HttpCommand(cStream, strPassword);
                            }
                            else
                            {
                                InputStream cStream  = cSocket.getInputStream();
                                
                                cHttpCommand = new HttpCommand(cStream, strPassword);
                            }
                            
                            Log.d("WifiSync", "serverSocket.getInputStream() completed");
                            
                            // A request that failed to arrive or parse is not answered. It marks a
                            // socket error, so the connection is dropped and the server socket
                            // rebuilt on the next pass.
                            if (cHttpCommand.m_bInputError == false)
                            {                                    
                                ClxCommandResponse cHttpResponse = null;
                                
                                // Logon, logoff and device info responses are never encrypted
                                boolean bEncryptableCommand = true;
                                
                                // Order matters: clx_logoff is handled before the decryption
                                // check, so it still ends a session whose requests fail to
                                // decrypt. Any other command that failed decryption gets 401 with
                                // this device's unique id.
                                String strCommand = cHttpCommand.getTargetLastPortion();
                                
                                if (strCommand != null)
                                {
                                    try
                                    {
                                        byte   cbPostBytes[] = cHttpCommand.m_cbPost;
                                        
                                        if (cbPostBytes != null)
                                            Log.d("WifiSync", "Received Command: " + strCommand + " (" + cHttpCommand.m_cbPost.length + " bytes)");
                                        else
                                            Log.d("WifiSync", "Received Command: " + strCommand + " (0 bytes)");                                    
                                        
                                        m_lLastClxWifiCommandTime = System.currentTimeMillis();
                                        
                                        // Logoff ends the loop after its response is written. Its
                                        // response is never encrypted.
                                        if (strCommand.equalsIgnoreCase("clx_logoff"))
                                        {
                                            cHttpResponse = onClxLogoff(cHttpCommand);
                                            bKeepLooping = false;
                                            bEncryptableCommand = false;
                                        }
                                        else if ( (cHttpCommand.m_bEncrypted) && ( cHttpCommand.m_bDecryptionResult == false)  )
                                        {
                                            // Request could not be decrypted (wrong password)
                                            cHttpResponse = new ClxCommandResponse();
                                            
                                            cHttpResponse.m_iResponseCode = 401; // unauthorized
                                            String strFailMsg = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
                                            cHttpResponse.m_cbPost = new String(strFailMsg).getBytes();
                                                                                            
                                            Log.d("WifiSync", "Command invalid, unable to decrypt (bad password)");
                                        }
                                        else if (strCommand.equalsIgnoreCase("clx_logon"))
                                        {
                                            // onClxLogon refuses a second logon within 60 s of the
                                            // last command unless it comes from the saved computer
                                            // id.
                                            cHttpResponse = onClxLogon(cHttpCommand);
                                            bEncryptableCommand = false;
                                        }
                                        else if (strCommand.equalsIgnoreCase("clx_list"))
                                            cHttpResponse = onClxList(cHttpCommand);                                    
                                        else if (strCommand.equalsIgnoreCase("clx_getlog"))
                                            cHttpResponse = onClxGetLog(cHttpCommand);
                                        else if (strCommand.equalsIgnoreCase("clx_purge"))
                                            cHttpResponse = onClxPurge(cHttpCommand);
                                        else if (strCommand.equalsIgnoreCase("clx_update"))
                                            cHttpResponse = onClxUpdate(cHttpCommand);
                                        else if (strCommand.equalsIgnoreCase("clx_count"))
                                            cHttpResponse = onClxCount(cHttpCommand);                                    
                                        else if (strCommand.equalsIgnoreCase("clx_isupdated"))
                                            cHttpResponse = onClxIsUpdated(cHttpCommand);
                                        else if (strCommand.equalsIgnoreCase("clx_getpicture"))
                                            cHttpResponse = onClxGetPicture(cHttpCommand);
                                        else if (strCommand.equalsIgnoreCase("clx_updatepicture"))
                                            cHttpResponse = onClxUpdatePicture(cHttpCommand);
                                                                            
                                        else if (strCommand.equalsIgnoreCase("clx_getdeviceinfo"))
                                        {
                                            cHttpResponse = onClxGetDeviceInfo(m_cContext, cHttpCommand);
                                            bEncryptableCommand = false;
                                        }
                                        else if (strCommand.equalsIgnoreCase("clx_nativesync"))
                                            cHttpResponse = onClxNativeSync(cHttpCommand);
                                        else if (strCommand.equalsIgnoreCase("clx_getattachment"))
                                            cHttpResponse = onClxGetAttachment(cHttpCommand);
                                        else if (strCommand.equalsIgnoreCase("clx_addattachment"))
                                            cHttpResponse = onClxAddAttachment(cHttpCommand);                                                                            
                                        else if (strCommand.equalsIgnoreCase("clx_updateattachment"))
                                            cHttpResponse = onClxUpdateAttachment(cHttpCommand);                                                                            
                                        else if (strCommand.equalsIgnoreCase("clx_deleteattachment"))
                                            cHttpResponse = onClxDeleteAttachment(cHttpCommand);
                                        else
                                        {
                                            // Unknown targets get 400 'FAIL', and the session goes
                                            // on.
                                            Log.d("WifiSync", "serverLoop() Unexpected command: " + strCommand);
                                            cHttpResponse = new ClxCommandResponse();
                                            
                                            cHttpResponse.m_iResponseCode = 400;
                                            cHttpResponse.m_cbPost = new String("FAIL").getBytes();
                                        }    
                                    }
                                    catch(Exception e)
                                    {
                                        // A handler that throws is answered with 500 and the
                                        // exception text, and the loop continues.
                                        cHttpResponse = new ClxCommandResponse();
                                        
                                        cHttpResponse.m_iResponseCode = 500;
                                        cHttpResponse.m_cbPost = e.toString().getBytes();
                                    }
                                }
                                else
                                {
                                    Log.d("WifiSync", "Failed to retrieve target from request");
                                    
                                    cHttpResponse = new ClxCommandResponse();
                                    
                                    cHttpResponse.m_iResponseCode = 400;
                                    cHttpResponse.m_cbPost = new String("FAIL").getBytes();
                                }
                                    
                                // Cancel overrides whatever the handler produced, so the peer
                                // learns of it in this response. The loop then ends further down.
                                if (m_bCancel)
                                {
                                    Log.d("WifiSync", "serverLoop() Canceling sync (cancel flag is set)");
                                    if (cHttpResponse == null)
                                        cHttpResponse = new ClxCommandResponse();
                                    cHttpResponse.m_iResponseCode = 400;
                                    cHttpResponse.m_cbPost = new String("FAIL\nSync canceled").getBytes();
                                }
                                
                                if (cHttpResponse.m_iResponseCode != 200)
                                    Log.d("WifiSync", "Command failed (" + strCommand + ")");
                                
                                // Encrypt the response if we received the request encrypted
                                boolean bEncryptResponse = cHttpCommand.m_bEncrypted && bEncryptableCommand;
                                
                                // Only 200 responses to encrypted requests are encrypted, never
                                // those of logon, logoff or device info, and never for peer builds
                                // below 4032. Those builds are also told WifiVersion 2 at logon.
                                if (m_iBuildNum < 4032)
                                    bEncryptResponse = false;
                                
                                if( (cHttpResponse.m_iResponseCode == 200) && (bEncryptResponse) )
                                {
                                    Log.d("WifiSync", "Encrypting response START");
                                    // encrypt replaces the body before the HTTP framing is built,
                                    // so Content-Length counts the encrypted size.
                                    cHttpResponse.encrypt(strPassword);
                                    Log.d("WifiSync", "Encrypting response END");
                                }
                                
                                byte cbData[] = buildHttpResponse(cHttpResponse).toByteArray();
                                
                                Log.d("WifiSync", "Writing Response (" + cbData.length + " bytes)");
                                
                                // The output stream is fetched once per connection and reused for
                                // as long as the connection lasts.
                                if (cOutputStream == null)
                                {
                                	if (cBluetoothSocket != null)
                                		cOutputStream = cBluetoothSocket.getOutputStream();
                                	else if (cSocket != null)
                                		cOutputStream = cSocket.getOutputStream();
                                }
                                
                                // Send in 1k packets at a time
                                int iStartIndex = 0;
                                // Written in 1024-byte pieces with a flush after each, e.g. 2500
                                // bytes go out as 1024, 1024 and 452.
                                int iPacketSize = 1024;
                                int iTotalBytesRemaining = cbData.length;
                                while (iTotalBytesRemaining > 0)
                                {
                                	int iPacketSizeMax = iPacketSize;
                                	if (iTotalBytesRemaining < iPacketSizeMax)
                                		iPacketSizeMax = iTotalBytesRemaining;
                                	
                                	cOutputStream.write(cbData, iStartIndex, iPacketSizeMax);
                                	cOutputStream.flush();
                                	
                                    iStartIndex += iPacketSizeMax;
                                    iTotalBytesRemaining -= iPacketSizeMax;                                                
                                }
                                
                                Log.d("WifiSync", "Response written");
                                
                                // A logon does not refresh m_lLastCommandTime, so the 60 s rule in
                                // onClxLogon is measured from the last non-logon command.
                                if ( (strCommand == null) || (strCommand.equalsIgnoreCase("clx_logon") == false) )
                                    m_lLastCommandTime = System.currentTimeMillis();
                                if ( (strCommand != null) && (strCommand.equals("clx_list")) )
                                    m_bRetrievedList = true;
                                    
                                // A completed exchange resets the failure counter used by the
                                // limits below.
                                iSocketErrorCount  = 0;
                            }
                            else
                            {
                                Log.d("WifiSync", "serverLoop() - Failed to read input data");
                                
                                bSocketError = true;
                            }                                
                        }
                        else
                        {
                            Log.d("WifiSync", "serverLoop() - Failed to retrieve socket");
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                        // Timeouts count toward the limits but do not rebuild the socket.
                        iSocketErrorCount++;
                    }
                    catch (Exception e)
                    {
                    	// An exception within 1 s of the Bluetooth accept timeout counts as a
                    	// timeout and is ignored. Earlier ones, and any when no Bluetooth accept
                    	// has happened yet (always on TCP), count as errors and rebuild the
                    	// socket.
                    	long lAgeMs = System.currentTimeMillis() - lLastAcceptTime;
                    	if (lAgeMs > iSocketTimeoutMS - 1000)
                    		lAgeMs = iSocketTimeoutMS;
                    	
                        if ( (lLastAcceptTime == 0) ||  (lAgeMs < iSocketTimeoutMS)  )
                        {
                            Log.e("WifiSync", "serverLoop() socket exception", e);                            
                            
                            iSocketErrorCount++;
                            bSocketError = true;
                        }                            
                    }
                    
                    // Before the rebuild, the device tries to send a plain failure text on the
                    // current connection. It is raw bytes with no status line, and the output
                    // stream is closed afterwards.
                    if (bSocketError)
                    {
                        if ( (cSocket != null) || (cBluetoothSocket != null) )
                        {
                            // Make one last attempt at returning a failure response
                            Log.d("WifiSync", "Socket error, attempting to send fail response");
                            try
                            {
                                if (cSocket != null)
                                {
                                    if (cOutputStream != null)
                                    {
                                        cOutputStream.close();
                                        cOutputStream = null;
                                    }
                                    cOutputStream = cSocket.getOutputStream();
                                }
                                else  if (cBluetoothSocket != null)
                                {
                                    if (cOutputStream != null)
                                    {
                                        cOutputStream.close();
                                        cOutputStream = null;
                                    }
                                    cOutputStream = cBluetoothSocket.getOutputStream();
                                }
                                
                                cOutputStream.write(new String("FAIL\nSocket error").getBytes());
                                
                                cOutputStream.close();
                                cOutputStream = null;
                                
                                Log.d("WifiSync", "Fail response sent");
                            }
                            catch (Exception e)
                            {
                                cOutputStream = null;
                                Log.e("WifiSync", "ServerLoop() - Error sending fail response during socket error", e);
                            }
                        }
                    }
                    
                    // Ending rules per transport. Wifi stops after more than seven failures in a
                    // row once the address is gone, e.g. eight 10 s timeouts, 80 s. Loopback stops
                    // after more than thirty, about 310 s. Bluetooth has no count limit and relies
                    // on logoff, cancel or the hour rule.
                    if (m_lSyncType == 3L)
                    {
                        if ( (iSocketErrorCount > 7) && (getIPAddress(m_cContext) == null) )
                        {
                            Log.d("WifiSync", "serverLoop() - Too many failures and no ip address, assuming wifi connection lost");
                            bSocketError = true;
                            
                            bKeepLooping = false;
                        }
                    }
                    else if (m_lSyncType == 6L)
                    {
                        if (iSocketErrorCount > 30)
                        {
                            Log.d("WifiSync", "serverLoop() - Too many timeouts with no update from PC, assuming connection lost");
                            bSocketError = true;
                            
                            bKeepLooping = false;
                        }
                    }
                    
                    // Every transport ends after an hour (60000*60 ms) without a new command,
                    // measured from the last non-logon response. Before the first such response
                    // the value is 0 and the rule is off.
                    if ( (m_lLastCommandTime != 0) && ( (m_lLastCommandTime + (60000*60)) < System.currentTimeMillis()) )
                    {
                        Log.d("WifiSync", "serverLoop() - Long time since last command, assuming connection timed out");
                        bKeepLooping = false;
                    }
                    
                    if (m_bCancel)
                        bKeepLooping = false;                        
                }
                
                // Close the connection once the loop has ended
                if (cOutputStream != null)
                {
                    // Normal teardown closes the connection handles first, then the server
                    // sockets. The block after the catch repeats it for the exception path.
                    cOutputStream.close();
                    cOutputStream = null;
                }
                if (cSocket != null)
                {
                    cSocket.close();
                    cSocket = null;
                }
                if (cBluetoothSocket != null)
                {
                    cBluetoothSocket.close();
                    cBluetoothSocket = null;
                }
                if (cServerSocket != null)
                {
                    cServerSocket.close();
                    cServerSocket = null;
                }
                if (cBluetoothServerSocket != null)
                {
                    cBluetoothServerSocket.close();
                    cBluetoothServerSocket = null;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("WifiSync", "serverLoop()", e);
        }

        try
        {
            if (cOutputStream != null)
                cOutputStream.close();
            if (cSocket != null)
                cSocket.close();
            if (cServerSocket != null)
                cServerSocket.close();
            if (cBluetoothSocket != null)
            	cBluetoothSocket.close();
            if (cBluetoothServerSocket != null)
            	cBluetoothServerSocket.close();
        }
        catch (Exception e)
        {
            // Remaining sockets are left as they are once a close fails
        }
        
        // Releasing the lock returns the radio to normal power management.
        if (m_cWifiLock != null)
            m_cWifiLock.release();
        
        // onComplete fires however the session ended.
        if (m_cSyncCallback != null)
            m_cSyncCallback.onComplete();
        
        // Unless either side canceled, this flags the Android-side syncs that initialize enabled
        // from prefs, schedules the next Android sync 30 s out, and commits prefs.
        if ( (m_bPCCanceled == false) && (m_bCancel == false) )
        {
            Log.d("WifiSync", "Scheduling next android autosync in 30 seconds " +
                "(" + m_cPPPSync.m_bSyncToAndroidContact + ", " + m_cPPPSync.m_bSyncToAndroidCalendar + ")");            
            
            if (m_cPPPSync.m_bSyncToAndroidContact)
                AndroidSyncService.setFlagContactsToAndroid(true);
            if (m_cPPPSync.m_bSyncToAndroidCalendar)
                AndroidSyncService.setFlagCalendarToAndroid(true);                
         
            DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30000L, "WifiSync.serverLoop() end of wifi sync");
            
            if (App.DB != null)
                App.DB.checkCommitPrefs(true);
        }
        
        // These are cleared after every session, whether canceled or not.
        if (App.DB != null)
        {
            App.DB.clearContactNextAction();
            App.DB.clearLastBuildInternal();
        }
        
        // Only a session that delivered a clx_list clears 'wifiHasChanges'.
        if (m_bRetrievedList)
            App.setPrefBool("wifiHasChanges", false);
                
        // Cleared last, after the callbacks, so the listener keeps giving way until cleanup is
        // finished.
        m_bInServerLoop = false;
        Log.d("WifiSync", "serverLoop() END");
    }
	
	/**
	 * Resets all per-session state. It must run before serverLoop, because the handlers use the
	 * PPPSync it creates and the password it caches. It also reloads the transport type from
	 * prefs, creates the pictures folder and sets the time zones of the two shared date formats.
	 */
	protected void initialize()
	{
		m_bCancel                = false;
		
		// A new PPPSync for each session, so nothing from an earlier sync carries over.
		m_cPPPSync               = new PPPSync(m_cContext);
		m_cPPPSync.initialize();

		m_sPassword = getWirelessPassword(m_cContext);
		
		// Set the sync flags
		m_bStageCompleteList        = false;
		m_bStageCompleteUpdateA     = false;
		m_bStageCompleteUpdateD     = false;
		m_bStageCompleteUpdateT     = false;
		m_bStageCompleteUpdateM     = false;
		m_bStageCompleteUpdateH     = false;
		m_bStageCompleteUpdateO     = false;
		m_cPPPSync.m_bSyncToAndroidContact = App.DB.getPrefLong("syncAndroidContactsToPC", 1L) != 0L; // By default we DO sync Contacts
		m_cPPPSync.m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0L) != 0L; // By default we DO NOT sync Calendar from Android
		// Forwards PPPSync progress: its stage 6 is reported as STAGE_SYNC_TO_ANDROIDDB, stage 12
		// as STAGE_SYNC_FROM_ANDROIDDB and any other stage as 0. PPPSync's own sub-progress is
		// passed on unchanged.
		m_cPPPSync.m_cSyncCallback  = new com.zaldanix.clusbsync.sync.PPPSync.PPPSyncCallback()
		{
			@Override
			public void onStage(int iStage, int iSubProgress)
			{
				int iNativeStage = 0;

				// Map the PPPSync stage to the wifi sync stage
				switch(iStage)
				{
				case 6:
					iNativeStage = 7;
					break;
					
				case 12:
					iNativeStage = 8;
					break;
				}
				
				if ( m_cSyncCallback != null )
					m_cSyncCallback.onStage(iNativeStage, iSubProgress);
			}
			@Override
			public void onComplete()
			{
			}
		};

		m_bNativeSyncDone = false;
		m_bSyncedFromAndroidDb = false;
		m_bPCCanceled = false;
		m_bUpdateReceived = false;
		
		// Bluetooth sync needs the default adapter
		m_lSyncType = App.getPrefLong("syncType", 8L);
		// Bluetooth sessions need the shared default adapter before serverLoop opens the RFCOMM
		// server socket. A failure to fetch it is only logged.
		if ( m_lSyncType==7L )
		{
			try
			{
				if ( DejaLink.m_bluetoothAdapter==null )
				{
					DejaLink.m_bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
				}
			}
			catch(Exception e)
			{
				Log.e("WifiSync", "initialize()", e);
			}
		}

		// Make sure the pictures directory exists
		File f = new File(App.getStorageLocationPictures());
		// mkdir creates only the last folder level, and its result is not checked. A folder that
		// already exists is fine.
		f.mkdir();
		
		m_dtfmtCL.setTimeZone(TimeZone.getDefault());
		m_dtfmtCLUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// The change counters restart at 0 for each session.
		iCalendarChangesFromCloud = 0;
		iContactChangesFromCloud = 0;
	}
	
	/***********************************************************************************************
	 * Wireless Sync Functions
	 ***********************************************************************************************/

	protected static Hashtable<String, String> parseParameters(String sQuery)
	{
		// Splits on '&', then splits each pair at its first '='. Keys are upper-cased and values
		// kept as sent, e.g. 'Conduit=AD&a=b=c&x' gives CONDUIT to AD and A to b=c, and x is
		// dropped for lacking '='. A later duplicate key replaces the earlier one. Null or empty
		// input gives an empty table, never null.
		Hashtable<String, String> hashParameters = new Hashtable<String, String>();
		String[] arrPairs = null;
		int i = 0, iCount = 0, iParam = 0;
		
		if ( sQuery!=null && sQuery.length()>0 )
		{
			arrPairs = sQuery.split("&");
			if ( arrPairs!=null && arrPairs.length>0 )
			{
				iCount = arrPairs.length;
				for(i=0; i<iCount; i++)
				{
					iParam = arrPairs[i].indexOf("=");
					if ( iParam>=0 )
						hashParameters.put(arrPairs[i].substring(0, iParam).toUpperCase(), arrPairs[i].substring(iParam+1));
				}
			}
		}
		
		return hashParameters;		
	}

	/**
	 * Logon received during a session. It accepts when the last command is more than 60 s old or
	 * the COMPUTERID matches the saved one, then runs the static logon with this instance so the
	 * source and category mode reach the session.
	 */
	protected ClxCommandResponse onClxLogon(HttpCommand cCommand)
	{
		// The match ignores case, and an empty saved id or an empty COMPUTERID never matches.
		String sClientComputerID = App.DB.getPrefStr("clComputerID"); // The computer ID saved from the last logon
		Hashtable<String, String> hashParameters = null;
		ClxCommandResponse     cResponse = null;
		boolean bSameComputer = false;
		
		// A logon from the same computer is allowed even while a sync seems to be running
		if ( sClientComputerID!=null && sClientComputerID.length()>0 )
		{
			hashParameters = parseParameters(cCommand.getPostAsString());
			if ( hashParameters!=null )
			{
				String sParam = hashParameters.get("COMPUTERID");
				if ( sParam!=null && sParam.length()>0 )
				{
					if ( sClientComputerID.equalsIgnoreCase(sParam) )
					{
						Log.d("WifiSync", "onClxLogon() ComputerID is the same, allowing sync");
						bSameComputer = true; // Allow through since the computer IDs are the same
					}
				}
			}
		}
		
		// If it has been longer than 60 seconds, go ahead and restart, otherwise reject
		if ( m_lLastCommandTime+(60*1000L)>System.currentTimeMillis() && bSameComputer==false )
		{
			// Example: with the last command at time t, a logon from another computer at t+30 s
			// gets 400 'already running', while one at t+61 s is accepted. With m_lLastCommandTime
			// still 0 this branch is never taken.
			cResponse = new ClxCommandResponse();
			cResponse.m_iResponseCode = 400;
			cResponse.m_cbPost = (new String("FAIL\nSync already running.")).getBytes();
			
			Log.d("WifiSync", "onClxLogon() - Sync already running, last received command: " + m_dtfmtCL.format(new Date(m_lLastCommandTime)));
		}
		else
		{
			// The purge pref is cleared here and again inside the static logon.
			Log.d("WifiSync", "onClxLogon() - Sync already running, but last command timed out; allowing sync start");
			cResponse = onClxLogonStatic(m_cContext, cCommand, this);
			
			App.DB.setPrefStr("purge", "");
		}
		// Cleared so the next clx_list refreshes attachment changes once for this logon, including
		// a refused one.
		m_bUpdatedAttachmentTable = false;
		return cResponse;
	}
	
	
	/**
	 * Variant for the listener thread, which has no session instance.
	 */
	protected static ClxCommandResponse onClxLogonStatic(Context cContext, HttpCommand cCommand)
	{
		return onClxLogonStatic(cContext, cCommand, null);
	}
	/**
	 * Parses the logon parameters, saves the peer's details as prefs and updates the static build
	 * and OS codes. It answers 200 with 'OK' followed by newline-separated key=value lines
	 * describing this device and the options the peer should use. For new enough peers on OS code
	 * 1 it may also turn on push messaging (FCM) and add its id.
	 */
	protected static ClxCommandResponse onClxLogonStatic(Context cContext, HttpCommand cCommand, WifiSync cSync)
	{
		String sLogonResponse = null;
		ClxCommandResponse cResponse = new ClxCommandResponse();
		Hashtable<String, String> hashParameters = null;
		String sSource = null, sRealTime = null, sClientComputerID = null, sCLRegistered = null, sCLProductCode = null, sBuildNum = null;
		String sBluetoothAddress = null;

		m_dtfmtCL.setTimeZone(TimeZone.getDefault()); // This is the default initialization but make certain it is reset
		
		// Reset first, so a logon without BUILD counts as build 0. That selects WifiVersion 2 and,
		// in serverLoop, unencrypted responses.
		m_iLastBuildNum = 0;
		
		hashParameters = parseParameters(cCommand.getPostAsString());
		if ( hashParameters!=null )
		{
			// Build number
			sBuildNum = hashParameters.get("BUILD"); 

			// Source
			sSource = hashParameters.get("SOURCE");
			sCLProductCode = hashParameters.get("CLPRODUCTCODE");
			sCLRegistered = hashParameters.get("CLREGISTERED");
			String sOS = hashParameters.get("OS");
			sClientComputerID = hashParameters.get("COMPUTERID");
			sBluetoothAddress = hashParameters.get("BLUETOOTHADDRESS");
			sRealTime = hashParameters.get("REALTIME");
			
			// OS maps to 1, 2 or 0 for any other value, and a SOURCE equal to the checked value
			// then forces 2. Both paths write 'wifiLastOS'. When OS is absent, the code from the
			// previous logon is kept.
			if ( App.DB!=null )
			{
				App.DB.setPrefStr("pimName", sSource);
				App.DB.setPrefStr("wirelessDisplayNamePC", sSource);
			
				if ( sCLProductCode!=null ) App.DB.setPrefStr("clProductCode", sCLProductCode);
				if ( sClientComputerID!=null ) App.DB.setPrefStr("clComputerID", sClientComputerID);
			
				if ( sCLRegistered!=null )
				{
					if ( sCLRegistered.equalsIgnoreCase("1") ) App.DB.setPrefLong("clRegistered", 1L);
					else									   App.DB.setPrefLong("clRegistered", 0L);
				}
	
				if ( sOS!=null )
				{
					if ( sOS.equalsIgnoreCase("Windows") )
					{
						m_iLastOS = 1;
					}
					else if ( sOS.equalsIgnoreCase("Mac") )
					{
						m_iLastOS = 2;
					}
					else
					{
						m_iLastOS = 0;
					}
					App.DB.setPrefLong("wifiLastOS", (long) m_iLastOS);
				}
				
				if ( sSource!=null )
				{
					if ( sSource.equalsIgnoreCase("apple") )
					{
						m_iLastOS = 2;
					}
					App.DB.setPrefLong("wifiLastOS", (long) m_iLastOS);
				}
				if ( sBluetoothAddress!=null && sBluetoothAddress.length()>0 ) App.DB.setPrefStr("bluetoothAddress", sBluetoothAddress);
			}
			
			// BUILD must be a decimal integer. A non-numeric value throws NumberFormatException
			// out of this method. serverLoop answers that with 500; on the listener path it is
			// logged and the connection closed unanswered.
			if ( sBuildNum!=null && sBuildNum.length()>0 )
			{
				m_iLastBuildNum = Integer.parseInt(sBuildNum);
				App.DB.setPrefLong("pcBuildNum", (long) m_iLastBuildNum);
			}
			
			// Should we use the Push Sync?
			if ( m_iLastBuildNum>=10028 || (sRealTime!=null && sRealTime.length()>0) )
			{
				// The push setting is written only for builds from 10028 or when REALTIME is
				// present. It is true only for REALTIME=1, so a newer build that omits REALTIME
				// turns it off.
				boolean bUseRealTime = true;
				if ( sRealTime==null || sRealTime.equalsIgnoreCase("1")==false ) bUseRealTime = false;
				
				App.DB.setPrefBool("wifiPushSyncPCEnabled", bUseRealTime);
			}
		}
		
		// Only the session path carries SOURCE into the instance and sets PPPSync's one-category
		// mode from it.
		if ( cSync!=null )
		{
			cSync.m_sSource = sSource;
			cSync.m_cPPPSync.setUseOneCategoryForAllConduits(cSync.useOneCategoryForAllConduits());
		}
		
		/*
		 * Return the wireless version to the PC to indicate which wireless sync we'll be using.
		 * PC builds from 4032 on get the new sync.
		 */
		{
			// Example for a peer at build 5000 with the journal pref at 1: 'OK', 'WifiVersion=6',
			// the device id, version, OS version, 'OS=Android', device time and unique id lines,
			// then 'SyncAttachments=1' and 'HTML=1' or 'HTML=0', one per line. A journal pref
			// other than 1 adds 'SyncHistories=0' before SyncAttachments.
			int iWifiVersion = 2;

			if ( m_iLastBuildNum<4032 )	iWifiVersion = 2;
			else                        iWifiVersion = 6;
			
			// Should histories be synced or not?
			long lUseDejaJournal = App.getPrefLong("useDejaJournal", 1L);
			boolean bUseDejaJournal; 
			if ( lUseDejaJournal==1L ) bUseDejaJournal = true;
			else                       bUseDejaJournal = false;
			
			sLogonResponse = "OK\n" +
			                         "WifiVersion=" + iWifiVersion + "\n" +
			                         "DeviceID=" + Utility.getDeviceID(cContext) + "\n" +
			                         "DJOVersion=" + Utility.getVersionCode(cContext) + "\n" +
			                         "OSVersion=" + android.os.Build.VERSION.RELEASE + "\n" +
			                         "OS=Android\n" +
			                         "DeviceTime=" + m_dtfmtCL.format(System.currentTimeMillis()) + "\n" +
			                         "UniqueDeviceID=" + DejaLink.getUniqueDeviceID(cContext) + "\n";
			if ( bUseDejaJournal==false )
			{
				sLogonResponse = sLogonResponse + "SyncHistories=0\n";
			}
			
			sLogonResponse = sLogonResponse + "SyncAttachments=1\n";
			// Based on the "showHTMLControls" setting we send back a HTML value to the PC
			boolean bHTMLEnabled = App.getPrefBool("showHTMLControls");
			String  sHTMLEnabled = "1"; if ( bHTMLEnabled==false ) sHTMLEnabled = "0";
			sLogonResponse = sLogonResponse + "HTML=" + sHTMLEnabled + "\n";
		}
		
		// Should we send our FCM to the PC?
		if ( m_iLastBuildNum>=10000 &&
		     m_iLastOS==1 && // Windows
		     App.getPrefBool("manualDisabledFCM")==false  ) // They haven't manually disabled the push service
		{
			// Offered only for builds from 10000 on OS code 1, unless the user turned the service
			// off by hand. If it is off, enabling it is tried and 'useFCM' recorded on success.
			// The stored 'fcmId' is added when present, and a token request is started with a
			// callback that does nothing.
			if ( App.isFCMEnabled(cContext)==false )
			{
				// Try to enable FCM so that we can send the ID to the PC
				if ( FirebaseMessageService.enableFCM(cContext, true) )
				{
					App.setPrefBool(cContext, "useFCM", true);
				}
			}
			
			String sFCMID = App.getPrefStr("fcmId");
			if ( sFCMID!=null && sFCMID.length()>0 )
			{
				sLogonResponse = sLogonResponse + "FCMID=" + sFCMID + "\n";
			}
			
			FirebaseMessageService.TokenResultCallback cCallback = new FirebaseMessageService.TokenResultCallback()
			{
				@Override
				public void onTokenResult(String token)
				{
				}
			};
			
			FirebaseMessageService.getToken(cContext, cCallback);
		}
		
		cResponse.m_iResponseCode = 200;
		cResponse.m_cbPost = sLogonResponse.getBytes();

		// Clearing 'purge' starts each logon with no purged conduits recorded; onClxPurge then
		// adds to it.
		App.DB.setPrefStr("purge", "");
		
		return cResponse;
	}
	
	/*
	 * Return just information about the device.  The password is only checked when the PC sends one.
	 */
	protected static ClxCommandResponse onClxGetDeviceInfo(Context cContext, HttpCommand cCommand)
	{
		// Always answers 200. The first line is 'OK' when no PASSWORD was sent or it matches the
		// wireless password ignoring case, and 'FAIL' otherwise. The device lines follow in both
		// cases, and WifiVersion is always 6 here whatever the build.
		ClxCommandResponse cResponse = new ClxCommandResponse();
		
		String sPassword = null, sLogonResponse = null;

		Hashtable<String, String> hashParameters = parseParameters(cCommand.getPostAsString());
		if ( hashParameters!=null )
		{
			// Password
			sPassword = translateToHH(hashParameters.get("PASSWORD")); 
		}
		
		if ( sPassword==null || sPassword.equalsIgnoreCase(getWirelessPassword(cContext))==true )
			sLogonResponse = "OK\n";
		else
			sLogonResponse = "FAIL\n";
		
		sLogonResponse = sLogonResponse + "WifiVersion=6\n";
		
	    sLogonResponse = sLogonResponse + "DeviceID=" + Utility.getDeviceID(cContext) + "\n" +
	                                      "DJOVersion=" + Utility.getVersionCode(cContext) + "\n" +
	                                      "OSVersion=" + android.os.Build.VERSION.RELEASE + "\n" +
	                                      "OS=Android\n" +
	                                      "DeviceTime=" + m_dtfmtCL.format(new Date(System.currentTimeMillis())) + "\n" +
	                                      "UniqueDeviceID=" + DejaLink.getUniqueDeviceID(cContext) + "\n";
		// Should we send our FCM ID to the PC?
		if ( m_iLastBuildNum>=10000 && m_iLastOS==1 ) // Windows
		{
			// The push id is added on the same build and OS conditions as at logon, without the
			// manual-disable check, and uses the codes left by the last logon.
			String sFCMID = App.getPrefStr("fcmId");
			if ( sFCMID!=null && sFCMID.length()>0 )
			{
				sLogonResponse = sLogonResponse + "FCMID=" + sFCMID + "\n";
			}
		}
	                                      
		cResponse.m_iResponseCode = 200;
		cResponse.m_cbPost = sLogonResponse.getBytes();
		
		return cResponse;
	}
	
	/**
	 * Answers clx_list with a header and one block per requested record type. It needs the session
	 * password and, before the first list of a session, pulls the Android stores into the local
	 * data. Parameters pick the types (CONDUIT letters), id-only mode (MODE=idlist), a change
	 * cutoff (MODIFIED), specific ids (IDS, semicolon separated) and two paging values (OFFSET,
	 * LIMIT).
	 */
	protected ClxCommandResponse onClxList(HttpCommand cCommand)
	{
		ClxCommandResponse cResponse = new ClxCommandResponse();
		Hashtable<String, String> hashParameters = null;
		Calendar          cCal       = Calendar.getInstance();
		String sParam = null, sConduits = null, sPassword = null, sMode = null, sModified = null, sIds = null;
		StringBuffer sResponse = new StringBuffer();
		long lModified = 0;
		int i, iCount, iOffset = 0, iLimit = 0;
		boolean bModeIdList = false;
		String sListResponse = null; // Returned from each List* function to be added to the global list Response
		String[] arrIds;
		
		ArrayList<String> vIds = null;
		
		try
		{
			updateDisplay(8, 0);
			
			Log.d("WifiSync", "onClxList()");
			
			hashParameters = parseParameters(cCommand.getPostAsString());
			if ( hashParameters!=null )
			{
				// Any Conduits to use?
				sParam = hashParameters.get("CONDUIT"); 
				sConduits = translateToHH(sParam);
				
				// MODE, "idlist" for an ID list
				sParam = hashParameters.get("MODE"); 
				sMode = translateToHH(sParam);
		
				// MODIFIED Last date/time synced
				sParam = hashParameters.get("MODIFIED"); 
				sModified = translateToHH(sParam);
		
				// IDs semicolon separated
				sParam = hashParameters.get("IDS"); 
				sIds = translateToHH(sParam);
		
				// PASSWORD Wireless password
				sParam = hashParameters.get("PASSWORD"); 
				sPassword = translateToHH(sParam);
		
				sParam = hashParameters.get("OFFSET"); 
				sParam = translateToHH(sParam);
				// OFFSET and LIMIT must be integers; a bad value throws into the 500 handler at
				// the end. Both are passed on unchanged as the last two arguments of each list
				// builder.
				if ( sParam!=null && sParam.length()>0 ) iOffset = Integer.parseInt(sParam);
				
				sParam = hashParameters.get("LIMIT"); 
				sParam = translateToHH(sParam);
				if ( sParam!=null && sParam.length()>0 ) iLimit = Integer.parseInt(sParam);
				
				Log.d("WifiSync", "onClxList() Conduits: " + sConduits + ", Mode: " + sMode + ", Modified: " + sModified + ", Ids: " + sIds + ", Offset: " + iOffset + ", Limit: " + iLimit);
			}
			
			// A missing password never matches. The failure body includes this device's unique id.
			if ( m_sPassword!=null && m_sPassword.equalsIgnoreCase(sPassword)==true )
			{
				// Put this here so that we always update the DB before sending the full list (or ID list)
				if ( !m_bSyncedFromAndroidDb )
				{
					// Stage mode 2 is set before syncFromAndroidDb; clx_isupdated and
					// clx_nativesync do the same pair.
					m_cPPPSync.m_iStageMode = 2;
					m_cPPPSync.syncFromAndroidDb();
					m_bSyncedFromAndroidDb = true;
				}
				
				// Conduits?
				if ( sConduits!=null )
				{
					// Letters are matched anywhere in the string, so 'ADx' selects contacts and
					// calendar. An empty CONDUIT selects nothing and marks every update stage
					// complete.
					sConduits = sConduits.toUpperCase();
					
					if ( sConduits.indexOf("A")>=0 ) m_bSyncA = true;
					else							 m_bSyncA = false;
					
					if ( sConduits.indexOf("D")>=0 ) m_bSyncD = true;
					else                             m_bSyncD = false;
					
					if ( sConduits.indexOf("T")>=0 ) m_bSyncT = true;
					else        					 m_bSyncT = false;
					
					if ( sConduits.indexOf("M")>=0 ) m_bSyncM = true;
					else        					 m_bSyncM = false;
					
					if ( sConduits.indexOf("H")>=0 ) m_bSyncH = true;
					else        					 m_bSyncH = false;
					
					if ( sConduits.indexOf("O")>=0 ) m_bSyncO = true;
					else                             m_bSyncO = false;
				}
				else
				{
					m_bSyncA = true;
					m_bSyncD = true;
					m_bSyncT = true;
					m_bSyncM = true;
					m_bSyncH = true;
					m_bSyncO = true;
				}
				
				// Conduits that aren't synced have nothing to update
				if ( m_bSyncA==false ) m_bStageCompleteUpdateA = true;
				if ( m_bSyncD==false ) m_bStageCompleteUpdateD = true;
				if ( m_bSyncT==false ) m_bStageCompleteUpdateT = true;
				if ( m_bSyncM==false ) m_bStageCompleteUpdateM = true;
				if ( m_bSyncH==false ) m_bStageCompleteUpdateH = true;
				if ( m_bSyncO==false ) m_bStageCompleteUpdateO = true;

				// Mode
				if ( sMode!=null && sMode.equalsIgnoreCase("idlist") ) bModeIdList = true; 
				
				// Modified
				if ( sModified!=null ) 
				{
					// MODIFIED is parsed with the shared 'yyyy-MM-dd HH:mm:ss' format in the
					// default zone, and an unparsable value throws into the 500 handler. Without
					// MODIFIED, lModified stays 0, which the builders treat as a full list for the
					// size cap.
					lModified = m_dtfmtCL.parse(sModified).getTime();
				}
				
				// Ids
				if ( sIds!=null )
				{
					// Empty entries from doubled separators are skipped, e.g. '12;;temp3' gives
					// [12, temp3]. The builders later skip ids that do not parse as numbers.
					arrIds = sIds.split(";");
					if ( arrIds!=null && (iCount = arrIds.length)>0 )
					{
						vIds = new ArrayList<String>();
						for(i=0; i<iCount; i++)
						{
							if ( arrIds[i]!=null && arrIds[i].length()>0 )
								vIds.add(arrIds[i]);
						}
					}
				}
				
				// Update the attachment sync flags once per sync
				if ( App.DB != null && m_bUpdatedAttachmentTable == false )
				{
					// Runs at most once per logon, before the first list is built.
					App.DB.updateAttachmentChangesInTable();
					m_bUpdatedAttachmentTable = true;
				}
				
				// Header: current date/time, session and time zone
				cCal.setTimeInMillis(System.currentTimeMillis());
				// The header is the device time, the fixed word 'SessionID' and the default time
				// zone id, one per line. Each requested type then adds 'List=Name', its block and
				// a newline.
				sResponse.append(m_dtfmtCL.format(cCal.getTime()) + "\n");
				sResponse.append("SessionID\n");
				sResponse.append(TimeZone.getDefault().getID() + "\n");
				
				if ( m_bSyncA==true )
				{
					Log.d("WifiSync", "Building Contact List START");
					sResponse.append("List=Contacts\n");
					// In id-list mode the builders use PPPSync's Id readers.
					sListResponse = getContactList(bModeIdList, lModified, vIds, iOffset, iLimit);					
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Contact List END");
				}

				if ( m_bSyncD==true )
				{
					Log.d("WifiSync", "Building Calendar List START");
					sResponse.append("List=Calendar\n");
					sListResponse = getCalendarList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Calendar List END");
				}
				
				if ( m_bSyncT==true )
				{
					Log.d("WifiSync", "Building Task List START");
					sResponse.append("List=ToDo\n");
					sListResponse = getToDoList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Task List END");
				}
				
				if ( m_bSyncM==true )
				{
					Log.d("WifiSync", "Building Memo List START");
					sResponse.append("List=Memo\n");
					sListResponse = getMemoList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Memo List END");
				}
				
				if ( m_bSyncH==true )
				{
					Log.d("WifiSync", "Building History List START");
					sResponse.append("List=History\n");
					sListResponse = getHistoryList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building History List END");
				}
				
				if ( m_bSyncO==true )
				{
					Log.d("WifiSync", "Building Opportunity List START");
					sResponse.append("List=Opportunity\n");
					sListResponse = getOpportunityList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Opportunity List END");
				}

				m_cPPPSync.onComplete();
				
				cResponse.m_iResponseCode = 200;
				cResponse.m_cbPost = sResponse.toString().getBytes();
				
				Log.d("WifiSync", "onClxList() ResponseCode: " + cResponse.m_iResponseCode + ", ResponseSize: " + cResponse.m_cbPost.length + " bytes");
			}
			else
			{
				cResponse.m_iResponseCode = 401;
				cResponse.m_cbPost = (new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext))).getBytes();
				
				Log.d("WifiSync", "onClxList() - Invalid password");
			}
		}
		catch(Exception e)
		{
			cResponse.m_iResponseCode = 500;
			// Any exception gives 500 with 'FAIL' immediately followed by the exception text.
			cResponse.m_cbPost = (new String("FAIL" + e.toString())).getBytes();
			
			Log.e("WifiSync", "onClxList()", e);
		}
			
		// Set even on failure, so the progress figure jumps by 40 percent after any clx_list.
		m_bStageCompleteList = true;
		
		return cResponse;
	}
	
	/**
	 * Sent by the Clx Viewer. Purges the requested conduits, limited to the
	 * given categories when any are listed, and saves the purge settings.
	 * @param cCommand command holding the CONDUIT, CATEGORIES and PASSWORD parameters
	 * @return the response to send back
	 */
	protected ClxCommandResponse onClxPurge(HttpCommand cCommand) {
		ClxCommandResponse cResponse=new ClxCommandResponse();
		StringBuffer sbResult=new StringBuffer();
		Exception ex=null;
		
		String sConduit=null, sPurgeCategories=null, sPassword=null;
		ArrayList<String> aCategoriesA=new ArrayList<String>();
		ArrayList<String> aCategoriesD=new ArrayList<String>();
		ArrayList<String> aCategoriesT=new ArrayList<String>();
		ArrayList<String> aCategoriesM=new ArrayList<String>();
		ArrayList<String> aCategoriesH=new ArrayList<String>();
		ArrayList<String> aCategoriesO=new ArrayList<String>();
        String[] saStrings;
        Hashtable<String, String> htParameters;
		
		try {
			updateDisplay(8, 0);

			// CONDUIT letters pick the types to purge. CATEGORIES is a comma list of
			// 'letter-category' pairs, e.g. 'A-7,D-3' limits the contact purge to category 7 and
			// the calendar purge to 3. A type with no listed categories is purged with a null
			// category list.
			htParameters=parseParameters(cCommand.getPostAsString());
	        if(htParameters!=null) {
	        	sConduit=translateToHH(htParameters.get("CONDUIT"));
	        	sPurgeCategories=translateToHH(htParameters.get("CATEGORIES"));
		        sPassword=translateToHH(htParameters.get("PASSWORD"));
		        
		        if(sConduit!=null)
		        	sConduit=sConduit.toUpperCase();
		        else
		        	sConduit="";
	        }

			// Validate password
			if(m_sPassword.equalsIgnoreCase(sPassword)) {
				// Create an array of categories to purge and exclude
				if(sPurgeCategories!=null && sPurgeCategories.length()>0) {
			        // Pairs with fewer than two '-' parts, or an unknown letter, are ignored. Only
			        // the first two parts count, so 'A-7-9' keeps category 7.
			        saStrings=sPurgeCategories.split(",");
			        for(String sString : saStrings) {
			        	String[] saFields=sString.split("-");
			        	if(saFields!=null && saFields.length>=2) {
			        		String sType=saFields[0];
			        		String sCategory=saFields[1];
			        		
			        		if(sType.equalsIgnoreCase("A")) {
				        		aCategoriesA.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("D")) {
				        		aCategoriesD.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("T")) {
				        		aCategoriesT.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("M")) {
				        		aCategoriesM.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("H")) {
				        		aCategoriesH.add(sCategory);
			        		} else if(sType.equalsIgnoreCase("O")) {
				        		aCategoriesO.add(sCategory);
			        		}
			        	}
			        }
				}
				
				if(sConduit.indexOf("A")>=0) {
					saStrings=null;
					if(aCategoriesA.size()>0)
						saStrings=aCategoriesA.toArray(new String[aCategoriesA.size()]);
			        // Contact and calendar purges each add one to the cloud change counters per
			        // purge, not per record.
			        m_cPPPSync.purgeHH(65, saStrings);
			        ++iContactChangesFromCloud;
				}
				
				if(sConduit.indexOf("D")>=0) {
					saStrings=null;
					if(aCategoriesD.size()>0)
						saStrings=aCategoriesD.toArray(new String[aCategoriesD.size()]);
			        m_cPPPSync.purgeHH(68, saStrings);
			        ++iCalendarChangesFromCloud;
				}
				
				if(sConduit.indexOf("T")>=0) {
					saStrings=null;
					if(aCategoriesT.size()>0)
						saStrings=aCategoriesT.toArray(new String[aCategoriesT.size()]);
			        m_cPPPSync.purgeHH(84, saStrings);
				}
				
				if(sConduit.indexOf("M")>=0) {
					saStrings=null;
					if(aCategoriesM.size()>0)
						saStrings=aCategoriesM.toArray(new String[aCategoriesM.size()]);
			        m_cPPPSync.purgeHH(77, saStrings);
				}
				
				if(sConduit.indexOf("H")>=0) {
					saStrings=null;
					if(aCategoriesH.size()>0)
						saStrings=aCategoriesH.toArray(new String[aCategoriesH.size()]);
			        m_cPPPSync.purgeHH(72, saStrings);
				}
				
				if(sConduit.indexOf("O")>=0) {
					saStrings=null;
					if(aCategoriesO.size()>0)
						saStrings=aCategoriesO.toArray(new String[aCategoriesO.size()]);
			        m_cPPPSync.purgeHH(79, saStrings);
				}
				
				sbResult.append("OK");

				cResponse.m_iResponseCode=200; 
	            cResponse.m_cbPost=sbResult.toString().getBytes();
			} else {
				cResponse.m_iResponseCode=HttpURLConnection.HTTP_UNAUTHORIZED; 
	            cResponse.m_cbPost=(new String("FAIL\nInvalid Device ID\nUniqueDeviceID="+DejaLink.getUniqueDeviceID(m_cContext))).getBytes();
	            Log.d("WifiSync", "onClxPurge() - Invalid password");
	            // A wrong password returns at once and leaves the purge prefs untouched.
	            return cResponse;
			}
	            
            // Save out the purged conduits and the exclude lists
            String sPurge=App.DB.getPrefStr("purge", null);
            // 'purge' accumulates single letters across requests, e.g. 'A' then 'D' gives 'AD'. A
            // request naming several letters replaces it, e.g. 'TM' overwrites 'AD', and an empty
            // CONDUIT clears it. The category lists are saved only for contacts and calendar.
            if(sPurge==null)
            	sPurge="";
            if(sConduit.length()==1)
            	sPurge+=sConduit;
            else
            	sPurge=sConduit;
            
            App.DB.setPrefStr("purge", sPurge);
            App.DB.setPrefStr("excludedCategoriesA", Utility.ArrayListToString(aCategoriesA, ","));
            App.DB.setPrefStr("excludedCategoriesD", Utility.ArrayListToString(aCategoriesD, ","));
        } catch (Exception e1) {
        	// Exceptions are answered with 500, 'FAIL' and the exception text.
        	ex=e1;
		}
		
		if(ex!=null) {
            cResponse.m_iResponseCode=HttpURLConnection.HTTP_INTERNAL_ERROR; 
            cResponse.m_cbPost=(new String("FAIL"+ex.toString())).getBytes();
			
            Log.e("WifiSync", "onClxPurge()", ex);
		}
		
		return cResponse;
	}
	
	
	/**
	 * Applies record changes sent by the peer. The body is lines of '&'-separated pairs. A line
	 * opens a record with 'Command=' and a type-and-action word such as ContactAdd or MemoDelete,
	 * followed by UID and field pairs. A 'Command=Login' line with PASSWORD and PERCENT must come
	 * before any record is applied. Writes run in transactions of 20 lines, and the response lists
	 * each add's id mapping, then 'OK'.
	 */
	protected ClxCommandResponse onClxUpdate(HttpCommand cmd)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sPost = cmd.getPostAsString();
		
		ByteArrayOutputStream baosReturnData = new ByteArrayOutputStream();

		try
		{
			int iRecordType = 0;
			long lRecordId = 0;
			boolean bAdd = false, bChange = false, bDelete = false, bRecordStarted = false, bPasswordCorrect = false;
			ArrayList<PPPSync.FieldInfo> listFields = null;
			Hashtable<String, PPPSync.FieldInfo> tableFields = null;
			String sPassword = null, sTempId = null;
			
			// Only the first clx_update of a session stores 'lastSync_PcTime', as the current time
			// minus 1 ms. Later updates leave it alone.
			if ( m_bUpdateReceived == false )
			{
				// Remember the PC sync time once, on the first update of this sync
				long lTime = System.currentTimeMillis() - 1;
				
				App.DB.setPrefLong("lastSync_PcTime", lTime);
				Log.d("WifiSync", "Setting Last PC Sync time: " + lTime);
				m_bUpdateReceived = true;
			}
			
			// The transaction is committed and reopened every 20 lines, counting every line
			// including Login and blank ones. The final endTransaction after the catch runs on
			// errors too.
			App.DB.beginTransaction("onClxUpdate()");
			
			// The transaction is ended and restarted after this many lines
			final int DATABASE_BATCH_SIZE = 20;
			
			String[] listLines = sPost.split("\n");
			int iLineCount = listLines.length;
			int iBatch = 0;
			// Stays -1 until a Login line carries PERCENT. calculatePercent ignores in-stage
			// progress that is not positive.
			m_iStagePercent = -1;
			
			for ( int i = 0; i < iLineCount; i++ )
			{
				if ( m_bCancel )
					break;
				if ( iBatch >= DATABASE_BATCH_SIZE )
				{
					App.DB.endTransaction();
					App.DB.beginTransaction("onClxUpdate()");
					iBatch = 0;
				}
				iBatch++;
				
				String[] listPairs = listLines[i].split("&");
				int iPairCount = listPairs.length;
				for ( int j = 0; j < iPairCount; j++ )
				{
					if ( m_bCancel )
						break;
					
					// A pair starting with 'Command=' in any case resets the per-record state.
					// Other pairs on a line with no open record are skipped.
					if ( listPairs[j].length() >= 8 && listPairs[j].substring(0, 8).equalsIgnoreCase("Command=") )
					{
						String sKey = null, sValue = null;
						int iIndex = listPairs[j].indexOf("=");
						if ( iIndex >= 0 )
						{
							sKey =  listPairs[j].substring(0, iIndex);
							sValue = listPairs[j].substring(iIndex + 1);
						}
						else
						{
							sKey = listPairs[j];
							sValue = "";
						}
						if ( sKey != null && sValue != null )
						{
							Log.d("WifiSync", "Command: " + sValue);
							if ( sValue.equalsIgnoreCase("ContactAdd") || 
								 sValue.equalsIgnoreCase("ContactChange") || 
								 sValue.equalsIgnoreCase("ContactDelete") ||
								 sValue.equalsIgnoreCase("CalendarAdd") || 
								 sValue.equalsIgnoreCase("CalendarChange") || 
								 sValue.equalsIgnoreCase("CalendarDelete") ||
								 sValue.equalsIgnoreCase("ToDoAdd") || 
								 sValue.equalsIgnoreCase("ToDoChange") || 
								 sValue.equalsIgnoreCase("ToDoDelete") ||
								 sValue.equalsIgnoreCase("MemoAdd") || 
								 sValue.equalsIgnoreCase("MemoChange") || 
								 sValue.equalsIgnoreCase("MemoDelete") ||
								 sValue.equalsIgnoreCase("HistoryAdd") ||
								 sValue.equalsIgnoreCase("HistoryChange") ||
								 sValue.equalsIgnoreCase("HistoryDelete") ||
								 sValue.equalsIgnoreCase("OpportunityAdd") ||
								 sValue.equalsIgnoreCase("OpportunityChange") ||
								 sValue.equalsIgnoreCase("OpportunityDelete") )
							{
								String sRecordType = sValue.toUpperCase();
								if ( sRecordType.indexOf("CONTACT") >= 0 )
									iRecordType = 65;
								else if ( sRecordType.indexOf("CALENDAR") >= 0 )
									iRecordType = 68;
								else if ( sRecordType.indexOf("TODO") >= 0 )
									iRecordType = 84;
								else if ( sRecordType.indexOf("MEMO") >= 0 )
									iRecordType = 77;
								else if ( sRecordType.indexOf("HISTORY") >= 0 )
									iRecordType = 72;
								else if ( sRecordType.indexOf("OPPORTUNITY") >= 0 )
									iRecordType = 79;
								if ( sRecordType.indexOf("ADD") >= 0 )
									bAdd = true;
								else
									bAdd = false;
								if ( sRecordType.indexOf("CHANGE") >= 0 )
									bChange = true;
								else
									bChange = false;
								if ( sRecordType.indexOf("DELETE") >= 0 )
									bDelete = true;
								else
									bDelete = false;
								listFields = new ArrayList<PPPSync.FieldInfo>();
								tableFields = m_cPPPSync.getHeaderMap(iRecordType);
								bRecordStarted = true;
							}
							else
							{
								if ( sValue.equalsIgnoreCase("Login") )
								{
									Log.d("WifiSync", "Command=Login");
									
									// Password and percent come as further arguments on the login line
									for ( String sParam : listPairs )
									{
										// Each pair is split on every '=' and only the text
										// between the first and second '=' is used, e.g.
										// 'PERCENT=40' sets 40. A non-numeric PERCENT throws into
										// the 500 handler.
										String[] listKeyValue = sParam.split("=");
										if ( listKeyValue != null && listKeyValue.length >= 2 )
										{
											if ( listKeyValue[0].equalsIgnoreCase("PASSWORD") )
												sPassword = listKeyValue[1];
											else if ( listKeyValue[0].equalsIgnoreCase("PERCENT") )
											{
												String sPercentComplete = listKeyValue[1];
												if ( sPercentComplete != null )
													m_iStagePercent = Integer.parseInt(sPercentComplete);
											}
										}
									}
									
									// A wrong password does not stop reading here. It takes effect
									// at the first record that would be written, which ends the
									// loop.
									if ( sPassword != null && m_sPassword.equalsIgnoreCase(sPassword) )
										bPasswordCorrect = true;
								}
								bRecordStarted = false;
								bAdd = false;
								bChange = false;
								bDelete = false;
							}
						}
						else
						{
							bRecordStarted = false;
							bAdd = false;
							bChange = false;
							bDelete = false;
						}
						
						// Every Command pair clears the temporary id and record id, so UID has to
						// follow Command on the same line.
						sTempId = null;
						lRecordId = 0;
						continue;
					}
					
					if ( bRecordStarted == false )
						continue;
					int iIndex = listPairs[j].indexOf("=");
					String sKey = null, sValue = "";
					if ( iIndex >= 0 )
					{
						sKey =  listPairs[j].substring(0, iIndex);
						sValue = listPairs[j].substring(iIndex + 1);
					}
					else
					{
						sKey = listPairs[j];
					}
					// Values are unescaped with translateToHH. A pair without '=' has an empty
					// value.
					if ( sValue != null )
						sValue = translateToHH(sValue);
					// For changes and deletes, a numeric UID becomes the record id. A UID starting
					// with 'temp' keeps id 0, and any other non-numeric UID turns the record into
					// an add. The raw UID is always kept as sTempId, e.g. 'UID=temp5' on a
					// CalendarAdd later reports temp5 with its new id.
					if ( sKey.equalsIgnoreCase("UID") )
					{
						if ( bAdd == false )
						{
							try
							{
								// Temporary ids start with temp and are not parsed
								if ( sValue.startsWith("temp") == false )
									lRecordId = Long.parseLong(sValue);
							}
							catch ( Exception ex )
							{
								// An id that cannot be parsed is handled as an add
								Log.e("WifiSync", "onClxUpdate() failed to parse id (" + sValue + ")", ex);
								sTempId = sValue;
								bAdd = true;
								lRecordId = 0;
								continue;
							}
						}
						sTempId = sValue;
						continue;
					}
					// Fields unknown to the header map are dropped. The FieldInfo objects are the
					// map's own, and their m_sData takes the value of this record.
					PPPSync.FieldInfo cFieldInfo = tableFields.get(sKey);
					if ( cFieldInfo != null )
					{
						cFieldInfo.m_sData = sValue;
						listFields.add(cFieldInfo);
					}
				}
				
				if ( bRecordStarted == false )
					continue;
				// Adds and changes with no recognised fields are skipped; deletes need none.
				if ( (listFields == null || listFields.size() <= 0) && bDelete == false )
					continue;
				
				// Reached only once a complete record is in hand, so the password check comes
				// before any write and stops the rest of the body.
				if ( bPasswordCorrect == false )
					break;
				
				// -1 marks a failed write; for an add it is reported as 'tempId<TAB>FAIL'.
				long lNewRecordId = lRecordId;
				if ( bAdd == true || bChange == true )
				{
					switch ( iRecordType )
					{
						case 65: // Contacts
						{
							try
							{
								m_bStageCompleteUpdateA = true;
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_CONTACTS, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateContact(lRecordId, null, null, listFields);
								iContactChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 68: // Calendar
						{
							try
							{
								m_bStageCompleteUpdateD = true;
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_EVENTS, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateEvent(lRecordId, null, null, listFields);
							
								// Only the calendar branch records the mapping from temporary id
								// to new id in PPPSync.
								if ( sTempId != null && sTempId.startsWith("temp") )
								{
									m_cPPPSync.addTempMapping(sTempId, lNewRecordId);
									Log.d("WifiSync", "TempID: " + sTempId + " to " + lNewRecordId);
								}
								iCalendarChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 84: // ToDo
						{
							try
							{
								m_bStageCompleteUpdateT = true;
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_TODOS, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateToDo(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 77: // Memo
						{
							try
							{
								m_bStageCompleteUpdateM = true;
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_MEMOS, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateMemo(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 72: // History
						{
							try
							{
								m_bStageCompleteUpdateH = true;
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_HISTORY, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateHistory(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
						case 79: // Opportunity
						{
							try
							{
								m_bStageCompleteUpdateO = true;
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_OPPORTUNITIES, m_iStagePercent);
								lNewRecordId = m_cPPPSync.updateOpportunity(lRecordId, null, null, listFields);
							}
							catch ( Exception ex )
							{
								Log.e("WifiSync", "WARNING!! updateRecord() failed for type " + (char)iRecordType, ex);
								lNewRecordId = -1;
							}
							break;
						}
					}
					
					// Example: two adds, temp1 becoming 501 and temp2 failing, give the body
					// 'temp1<TAB>501', newline, 'temp2<TAB>FAIL', newline, 'OK'.
					if ( bAdd == true )
					{
						// Report the new id (or FAIL) for each temporary id
						if ( baosReturnData.size() > 0 )
							baosReturnData.write("\n".getBytes());
						if ( lNewRecordId != -1 )
							baosReturnData.write(new String(sTempId + "\t" + lNewRecordId).getBytes());
						else
							baosReturnData.write(new String(sTempId + "\tFAIL").getBytes());
					}
				}
				else if ( bDelete == true )
				{
					// Delete failures are only logged, and deletes add nothing to the response.
					switch ( iRecordType )
					{
						case 65: // Contacts
						{
							try
							{
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_CONTACTS, 0);
								m_cPPPSync.deleteContact(lRecordId, null);
								iContactChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 68: // Calendar
						{
							try
							{
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_EVENTS, 0);
								m_cPPPSync.deleteEvent(lRecordId, null);
								iCalendarChangesFromCloud++;
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 84: // ToDo
						{
							try
							{
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_TODOS, 0);
								m_cPPPSync.deleteToDo(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 77: // Memo
						{
							try
							{
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_MEMOS, 0);
								m_cPPPSync.deleteMemo(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 72: // History
						{
							try
							{
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_HISTORY, 0);
								m_cPPPSync.deleteHistory(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
						case 79: // Opportunity
						{
							try
							{
								updateDisplay(WifiSyncCallback.STAGE_PROCESS_CHANGES_OPPORTUNITIES, 0);
								m_cPPPSync.deleteOpportunity(lRecordId, null);
							}
							catch ( Exception ex )
							{
								Log.d("WifiSync", "WARNING!! deleteRecord() failed for type " + (char)iRecordType);
							}
							break;
						}
					}
				}
				// Per-record state is cleared after each line that held a complete record, whether
				// written or not.
				if ( listFields != null )
					listFields.clear();
				listFields = null;
				sTempId = null;
				lRecordId = 0;
				bRecordStarted = false;
				bAdd = false;
				bChange = false;
				bDelete = false;
			}
			
			// Without a correct Login anywhere in the body the request gets 401, even when no
			// record lines were sent.
			if ( bPasswordCorrect == true )
			{
				if ( baosReturnData.size() > 0 )
					baosReturnData.write("\n".getBytes());
				baosReturnData.write("OK".getBytes());
				
				cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
				cmdResponse.m_cbPost = baosReturnData.toByteArray();
			}
			else
			{
				cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				cmdResponse.m_cbPost = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext)).getBytes();
				Log.d("WifiSync", "onClxUpdate() - Invalid password (ValidCommand=" + bRecordStarted + ")");
				// The post may hold the login password, so only its size is logged
				Log.d("WifiSync", "Post data for onClxUpdate() (" + sPost.length() + " characters)");
			}
		}
		catch ( Exception ex )
		{
			Log.e("WifiSync", "onClxUpdate()", ex);
			// Any exception, e.g. a non-numeric PERCENT, gives 500 with the exception text.
			cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			cmdResponse.m_cbPost = ex.toString().getBytes();
		}
		App.DB.endTransaction();
		
		// Runs after the transaction closes, on success and failure alike.
		m_cPPPSync.updateChangedLinkedContactIds();
		
		return cmdResponse;
	}
	
	/**
	 * Returns the log text when the password is right. CLEARLOG=1 clears the log afterwards, and
	 * so does any response body over 200000 bytes, so an oversized log is sent once and then
	 * dropped.
	 */
	protected ClxCommandResponse onClxGetLog(HttpCommand cmd)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		
		Hashtable<String, String> mapParams = parseParameters(cmd.getPostAsString()); 
		String sPassword = null, sClear = null;
		boolean bClearLog = false;
		
		if ( mapParams != null )
		{
			sClear = translateToHH(mapParams.get("CLEARLOG")); // If its 1 we clear the log
			sPassword = translateToHH(mapParams.get("PASSWORD"));
		}
		
		// Make sure the password is valid
		if ( m_sPassword.equalsIgnoreCase(sPassword) == true )
		{
			if ( sClear != null && sClear.equalsIgnoreCase("1") )
				bClearLog = true;
			
			cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
			cmdResponse.m_cbPost = Log.logToString().getBytes();
		}
		else
		{
			cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
			cmdResponse.m_cbPost = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext)).getBytes();
			Log.d("WifiSync", "onClxGetLog() - Invalid password");
		}
		
		// The size test also sees the 401 body, which is always far below the limit.
		if ( bClearLog == true || cmdResponse.m_cbPost.length > 200000 )
		{
			Log.clear();
		}
		
		return cmdResponse;
	}
	
	/**
	 * Ends the session: records whether the peer canceled (CANCELED=1), has PPPSync update user
	 * labels and contact links, saves the current address under the current SSID, stamps
	 * 'lastSyncWifi' and answers 'OK'. serverLoop calls it before its decryption check, so it also
	 * ends sessions whose requests fail to decrypt.
	 */
	protected ClxCommandResponse onClxLogoff(HttpCommand cmd)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		
		Hashtable<String, String> mapParams = parseParameters(cmd.getPostAsString()); 
		String sCanceled = null;
		
		if ( mapParams != null )
			sCanceled = translateToHH(mapParams.get("CANCELED")); // 1 if the PC side canceled
		
		// Remember whether the PC side canceled
		if ( sCanceled != null && sCanceled.equalsIgnoreCase("1") )
		{
			m_bPCCanceled = true;
			Log.d("WifiSync", "PC Side canceled");
		}
		else
			m_bPCCanceled = false;
		
		if ( m_cPPPSync != null )
		{
			m_cPPPSync.updateUserLabels();
			PPPSync.updateContactLinks(m_cPPPSync.m_listLinkInfo);
		}
		
		// Update whatever the last SSID/IP info this sync was done on.
		setWifiIPInfo(WifiSync.getWifiSSID(m_cContext), WifiSync.getIPAddress(m_cContext));
		
		cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
		cmdResponse.m_cbPost = new String("OK").getBytes();
		
		App.setPrefLong(m_cContext, "lastSyncWifi", System.currentTimeMillis());
		
		return cmdResponse;
	}

	/**
	 * Check that a file path resolves to a location inside the given folder
	 */
	private static boolean isInFolder(String sFolder, String sFilePath)
	{
		// Canonical paths resolve '..' and symbolic links before the prefix test. The added
		// separator keeps a sibling such as '/p2/x' from matching folder '/p'. Example: folder
		// '/p' and file '/p/../x.jpg' resolve to '/x.jpg', which does not start with '/p/', so the
		// result is false. I/O errors also give false.
		try
		{
			String sBase = new File(sFolder).getCanonicalPath();
			if(sBase.endsWith(File.separator) == false)
				sBase += File.separator;
			String sTarget = new File(sFilePath).getCanonicalPath();
			return sTarget.startsWith(sBase);
		}
		catch(IOException ex)
		{
			return false;
		}
	}

	/**
	 * Process an item count request. For each requested record type the number of
	 * records outside the excluded categories is returned.
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding one "Type=count" line per requested record type
	 */
	protected ClxCommandResponse onClxCount(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		ArrayList<String> sArrayContactsCat = new ArrayList<String>();
		ArrayList<String> sArrayEventsCat = new ArrayList<String>();
		ArrayList<String> sArrayTasksCat = new ArrayList<String>();
		ArrayList<String> sArrayMemosCat = new ArrayList<String>();
		ArrayList<String> sArrayHistoryCat = new ArrayList<String>();
		ArrayList<String> sArrayDealsCat = new ArrayList<String>();
		String sCategories = null;
		String sPassword = null;
		String sConduit = null;
		String sLine = "";
		
		updateDisplay(8, 0);

		// Parse the client parameters
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sConduit = translateToHH(params.get("CONDUIT"));
			sCategories = translateToHH(params.get("CATEGORIES"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}

		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			// A wrong password sends 401 with the device-id failure text.
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxCount() - Invalid password");
		}
		else
		{
			// Parse out the category selections
			if(sCategories != null && sCategories.length() > 0)
			{
				String[] sCatList = sCategories.split(",");
				for(String sCat : sCatList)
				{
					String[] sCatSplit = sCat.split("-");
					if(sCatSplit != null && sCatSplit.length >= 2)
					{
						String sRecordType	 = sCatSplit[0];
						String sRecordID	 = sCatSplit[1];
						
						if(sRecordType.equalsIgnoreCase("A"))
							sArrayContactsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("D"))
							sArrayEventsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("T"))
							sArrayTasksCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("M"))
							sArrayMemosCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("H"))
							sArrayHistoryCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("O"))
							sArrayDealsCat.add(sRecordID);
					}
				}
			}

			// Letters are matched anywhere, in any case. Without CONDUIT the body is empty with
			// status 200.
			if(sConduit != null)
				sConduit = sConduit.toUpperCase();
			
			// Get the count of Contacts
			if(sConduit != null && sConduit.indexOf("A") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("contacts", sArrayContactsCat);
				
				sLine += "Contacts=" + lCount;
			}
	
			// Get the count of Events
			if(sConduit != null && sConduit.indexOf("D") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("calendar", sArrayEventsCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Calendar=" + lCount;
			}
	
			// Get the count of Tasks
			if(sConduit != null && sConduit.indexOf("T") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("tasks", sArrayTasksCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Todo=" + lCount;
			}
	
			// Get the count of Memos
			if(sConduit != null && sConduit.indexOf("M") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("memos", sArrayMemosCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Memo=" + lCount;
			}
	
			// Get the count of History items
			if(sConduit != null && sConduit.indexOf("H") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("history", sArrayHistoryCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "History=" + lCount;
			}
	
			// Get the count of Deals items
			if(sConduit != null && sConduit.indexOf("O") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("deals", sArrayDealsCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Opportunity=" + lCount;
			}
			
			cmdResponse.m_iResponseCode = 200;
		}
		
        cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}

	/**
	 * Process a IsUpdated request. This is looking for any data changes
	 * in the android database since the given modified date. As soon as
	 * any changed or deleted record is found the remaining record types
	 * are skipped.
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding 1 if anything changed, otherwise 0
	 */
	protected ClxCommandResponse onClxIsUpdated(HttpCommand cmdClient)
	{
		// Same parameters as clx_count plus MODIFIED. Answers '1' as soon as one requested type
		// has modified or deleted records since that time, otherwise '0'.
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		ArrayList<String> sArrayContactsCat = new ArrayList<String>();
		ArrayList<String> sArrayEventsCat = new ArrayList<String>();
		ArrayList<String> sArrayTasksCat = new ArrayList<String>();
		ArrayList<String> sArrayMemosCat = new ArrayList<String>();
		ArrayList<String> sArrayHistoryCat = new ArrayList<String>();
		ArrayList<String> sArrayDealsCat = new ArrayList<String>();
		String sCategories = null;
		String sPassword = null;
		String sConduit = null;
		String sModified = null;
		String sLine = "";

		// Parse the client parameters
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sConduit = translateToHH(params.get("CONDUIT"));
			sCategories = translateToHH(params.get("CATEGORIES"));
			sPassword = translateToHH(params.get("PASSWORD"));
			sModified = translateToHH(params.get("MODIFIED"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxIsUpdated() - Invalid password");
		}
		else
		{
			// Parse out the category selections
			if(sCategories != null && sCategories.length() > 0)
			{
				String[] sCatList = sCategories.split(",");
				for(String sCat : sCatList)
				{
					String[] sCatSplit = sCat.split("-");
					if(sCatSplit != null && sCatSplit.length >= 2)
					{
						String sRecordType	 = sCatSplit[0];
						String sRecordID	 = sCatSplit[1];
						
						if(sRecordType.equalsIgnoreCase("A"))
							sArrayContactsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("D"))
							sArrayEventsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("T"))
							sArrayTasksCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("M"))
							sArrayMemosCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("H"))
							sArrayHistoryCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("O"))
							sArrayDealsCat.add(sRecordID);
					}
				}
			}

			// Stays 0 when MODIFIED is missing or does not parse in the shared format.
			long lModifiedSince = 0;
			if(sModified != null)
			{
				try
				{
					Date dt = m_dtfmtCL.parse(sModified);
					lModifiedSince = dt.getTime();
					Log.d("WifiSync", "onClxIsUpdated() checking since " + lModifiedSince);
				}
				catch(Exception ex)
				{
					// An unparsable date checks all records
				}
			}
	
			// Gather the native changes once before checking
			if(m_bSyncedFromAndroidDb == false)
			{
				m_cPPPSync.m_iStageMode = 2;
				m_cPPPSync.syncFromAndroidDb();
				m_bSyncedFromAndroidDb = true;
			}
			
			if(sConduit != null)
				sConduit = sConduit.toUpperCase();
			
			boolean bUpdated = false;
			// Checks stop at the first type with a change: first the modified count with that
			// type's category list, then getDeletedCount with the type code. The codes 1, 2, 3, 4,
			// 7 and 9 are the ones conduitStringToRecordType returns.
			if(sConduit != null && sConduit.indexOf("A") >= 0)
			{
				// Get the number of modified or new Contact records
				long lCount = App.DB.getRecordCountForExcludedCategories("contacts", sArrayContactsCat, lModifiedSince);
				
				if(lCount > 0)
				{
					Log.d("WifiSync", "onClxIsUpdated() Contacts have " + lCount + " changes");
					bUpdated = true;
				}
				
				if(bUpdated == false)
				{
					// See that we have records deleted since the modified date
					int iDeletedCount = App.DB.getDeletedCount(1, lModifiedSince, false);
					
					if(iDeletedCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Contacts have newly deleted records");
						bUpdated = true;
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("D") >= 0)
				{
					// Get the number of modified or new Calendar records
					long lCount = App.DB.getRecordCountForExcludedCategories("calendar", sArrayEventsCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Events have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(2, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Events have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("T") >= 0)
				{
					// Get the number of modified or new Task records
					long lCount = App.DB.getRecordCountForExcludedCategories("tasks", sArrayTasksCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Tasks have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(3, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Tasks have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("M") >= 0)
				{
					// Get the number of modified or new Memo records
					long lCount = App.DB.getRecordCountForExcludedCategories("memos", sArrayMemosCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Memos have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(4, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Memos have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("H") >= 0)
				{
					// Get the number of modified or new History records
					long lCount = App.DB.getRecordCountForExcludedCategories("history", sArrayHistoryCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Histories have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(7, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Histories have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("O") >= 0)
				{
					// Get the number of modified or new Deal records
					long lCount = App.DB.getRecordCountForExcludedCategories("deals", sArrayDealsCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Deals have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(9, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Deals have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
			
			Log.d("WifiSync", "IsUpdated = " + bUpdated);
			// The body is only '1' or '0'.
			sLine = bUpdated ? "1" : "0";
			
			cmdResponse.m_iResponseCode = 200;
		}
		
        cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}

	/**
	 * Download a picture from the device.
	 * <br>4 bytes - length of the picture
	 * <br>Picture JPEG
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding the picture or a failure message
	 */
	protected ClxCommandResponse onClxGetPicture(HttpCommand cmdClient)
	{
		// The file is 'picture_<ID>.jpg' in the pictures folder. isInFolder refuses any ID that
		// climbs out of it, e.g. '/../../a' resolves above the folder. A wrong password here is
		// answered 500.
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sLine = null;

		// Parse the client parameters
		String sID = null;
		String sPassword = null;
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sID = translateToHH(params.get("ID"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 500;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxGetPicture() - Invalid password");
		}
		else
		{
			String sFileName = "picture_" + sID + ".jpg";
		
			String sPath = App.getStorageLocationPictures(m_cContext);
			String sFileNamePath = sPath + sFileName;
			
			byte[] cbFile = null;
			if(isInFolder(sPath, sFileNamePath))
				cbFile = Utility.fileToBinary(sFileNamePath);
			
			if(cbFile != null)
			{
				// The body is a 4-byte length, passed through swabInt before intToByteArray,
				// followed by the file bytes, e.g. a 1000-byte JPEG gives 1004 bytes.
				// m_bPostIsBinary makes encrypt use the binary marker.
				cmdResponse.m_cbPost = new byte[cbFile.length + 4];
				Utility.intToByteArray(Helper.swabInt(cbFile.length), cmdResponse.m_cbPost, 0);
				Utility.copyBytes(cmdResponse.m_cbPost, cbFile, 4);
				cmdResponse.m_bPostIsBinary = true;
				cmdResponse.m_iResponseCode = 200;
			}
			else
			{
				// No file bytes, or a refused path, gives 404 'No picture'.
				cmdResponse.m_iResponseCode = 404;
				sLine = "FAIL\nNo picture";
			}
		}
		
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}

	/**
	 * Upload a picture to the device.
	 * <br>4 bytes - skipped before the picture data
	 * <br>Picture JPEG
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding OK or a failure message
	 */
	protected ClxCommandResponse onClxUpdatePicture(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		ContentValues values = new ContentValues();
		String sLine = null;

		// The body is the text parameters, a NUL, 4 bytes the handler skips, then the JPEG bytes.
		// getPostBinaryLocation gives the index just past the NUL.
		int iBinaryLocation = cmdClient.getPostBinaryLocation();
		
		// Parse the client parameters
		String sID = null;
		String sPassword = null;
		// The length iBinaryLocation - 1 stops before the NUL. With no NUL the location is -1, the
		// negative length makes getPostAsString decode the whole body, and the request is then
		// refused as invalid.
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString("UTF-8", 0, iBinaryLocation - 1));
		if(params != null)
		{
			sID = translateToHH(params.get("ID"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxUpdatePicture() - Invalid password");
		}
		else
		{
			String sFileName = "picture_" + sID + ".jpg";
		
			String sPath = App.getStorageLocationPictures(m_cContext);
			String sFullFileName = sPath + sFileName;
			
			if(iBinaryLocation < 0 || sID == null || sID.length() <= 0 || isInFolder(sPath, sFullFileName) == false)
			{
				cmdResponse.m_iResponseCode = 400;
				sLine = "FAIL\nInvalid parameters";
			}
			else
			{
				// Skips the 4 bytes after the NUL, e.g. a NUL at index 40 gives location 41 and
				// the image starts at 45.
				iBinaryLocation += 4;
				
				Log.d("WifiSync", "onClxUpdatePicture() Saving picture: " + sFileName + " (" + sFullFileName + ")");
				Utility.binaryToFile(sFullFileName, cmdClient.m_cbPost, iBinaryLocation, cmdClient.m_cbPost.length - iBinaryLocation);
				
				// The record id is parsed after the file is written, so a non-numeric ID leaves
				// the file saved and the request answered 500 by serverLoop.
				long lRecordID = Long.parseLong(sID);
				
				File file = new File(sFullFileName);
				if(file.exists() == false)
					Log.d("WifiSync", "onClxUpdatePicture() Saved file not found");
					
				// Both picture values name the same file, relative to the pictures folder. The
				// 'OK' reply is marked binary and so, if encrypted, uses the binary format.
				values.put("pictureFile", sFileName);
				values.put("pictureFileSquare", sFileName);
				App.DB.updateContact(lRecordID, values);
				cmdResponse.m_iResponseCode = 200;
				cmdResponse.m_bPostIsBinary = true;
				sLine = "OK";
			}
		}
		
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}
	
	/**
	 * Start a native sync in the background allowing the caller to check if
	 * it is done but it may take some time
	 * <p>
	 * 
	 * @param cmdClient The command sent from the server
	 * @return The response holding DONE when finished, otherwise 0
	 */
	protected ClxCommandResponse onClxNativeSync(HttpCommand cmdClient)
	{
		// Polling protocol. START=1 launches syncFromAndroidDb on a new thread and answers '0'.
		// Later requests without START answer '0' until that thread finishes, then 'DONE'. If the
		// native pull already happened this session, START=1 answers 'DONE' at once.
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sLine = null;

		// Parse the client parameters
		String sPassword = null;
		String sStart = null;
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sPassword = translateToHH(params.get("PASSWORD"));
			sStart = translateToHH(params.get("START"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxNativeSync() - Invalid password");
		}
		else
		{
			sLine = "DONE";
			if(sStart != null && sStart.equalsIgnoreCase("1"))
			{
				if(m_bSyncedFromAndroidDb == false)
				{
					Log.d("WifiSync", "Native sync starting");

					m_bNativeSyncDone = false;
					m_bSyncedFromAndroidDb = true;
					m_cPPPSync.m_iStageMode = 2;

					Thread thr = new Thread()
					{
						@Override
				    	public void run()
				    	{
							m_cPPPSync.syncFromAndroidDb();
							m_bNativeSyncDone = true;
							Log.d("WifiSync", "Native sync complete");
				    	}
					};
					
					thr.start();
					sLine = "0";
				}
			}
			else if(m_bNativeSyncDone == false)
			{
				sLine = "0";
			}

			cmdResponse.m_iResponseCode = 200;
		}
		
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}
	
	/**
	 * Download a Attachment from the device.
	 * <br>4 bytes - length of the Attachment
	 * <br>Attachment data
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding the attachment or a failure message
	 */
	protected ClxCommandResponse onClxGetAttachment(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sLine = null;

		// Parse the client parameters
		String sID = null;
		String sPassword = null;
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sID = translateToHH(params.get("ID"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 500;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxGetAttachment() - Invalid password");
		}
		else
		{
			// ID must be numeric; otherwise parseLong throws and serverLoop answers 500.
			long lID = Long.parseLong(sID);
			Log.d("WifiSync", "onClxGetAttachment() " + lID);
			
			// Column 2 of the attachment row is joined to the attachments folder and kept only if
			// it stays inside it. A missing row or a refused path leaves sFilePath null.
			Cursor cursor = App.DB.getAttachment(lID);
			String sFilePath = null;
			
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					// Column 2 holds the stored attachment file name
					String sAttachmentFolder = App.getStorageLocationAttachments(m_cContext);
					String sAttachmentPath = sAttachmentFolder + cursor.getString(2);
					if(isInFolder(sAttachmentFolder, sAttachmentPath))
						sFilePath = sAttachmentPath;
				}
				cursor.close();
			}
			
			byte[] cbFile = Utility.fileToBinary(sFilePath);
			
			if(cbFile != null)
			{
				// Same framing as pictures: the 4-byte swapped length, then the file bytes, marked
				// binary.
				cmdResponse.m_cbPost = new byte[cbFile.length + 4];
				Utility.intToByteArray(Helper.swabInt(cbFile.length), cmdResponse.m_cbPost, 0);
				Utility.copyBytes(cmdResponse.m_cbPost, cbFile, 4);
				cmdResponse.m_bPostIsBinary = true;
				cmdResponse.m_iResponseCode = 200;
				Log.d("WifiSync", "onClxGetAttachment() returning " + cmdResponse.m_cbPost.length + " bytes");
			}
			else
			{
				// No file bytes gives 404 'No attachment'. A wrong password gives 500.
				cmdResponse.m_iResponseCode = 404;
				sLine = "FAIL\nNo attachment";
			}
		}
		
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}

	/**
	 * Adds an attachment to a record. The body is text parameters, a NUL, a 4-byte size, then the
	 * file bytes. A positive size writes the bytes to a new file and creates an attachment with no
	 * master id. Size 0 links a new row to the attachment whose id is ID, copying its file, size,
	 * CRC and time. The response is 'ID<TAB>id<TAB>UTC time<TAB>CRC<TAB>size'.
	 */
	protected ClxCommandResponse onClxAddAttachment(HttpCommand cCommand){
           long lMasterID = -1; // Indicates that no matches were found
           String sAttFilePath = null;
           int iAttSize = 0;
           long lCRC = 0;
           long lModifiedTime = 0;

		   ClxCommandResponse cResp = new ClxCommandResponse();
		   int iPostLocation = cCommand.getPostBinaryLocation();
           // Counts everything from just past the NUL to the end. Zero means nothing followed the
           // NUL.
           int iBinaryLength = cCommand.m_cbPost.length - iPostLocation;
           boolean blnParamsInvalid = false;
           Hashtable<String,String> hshParams = parseParameters(cCommand.getPostAsString("UTF-8", 0, iPostLocation-1)); // -1 for /n

   	       String sAttachmentName = null;
   	       String sPassword = null;
   	       String sUniqueDeviceId = null;
   	       int iRecordType = 0;
   	       long lRecordID = 0;
   	       String sRecordTypeName = null;
   	       String sRecordID = null;

           if (hshParams != null) {
	           sPassword = translateToHH(hshParams.get("PASSWORD"));
		       sUniqueDeviceId = translateToHH(hshParams.get("ID"));
		       sAttachmentName = translateToHH(hshParams.get("FILENAME"));
		       sRecordTypeName = translateToHH(hshParams.get("RECORDTYPE"));
		       sRecordID = translateToHH(hshParams.get("RECORDID"));

			   // RECORDTYPE is a conduit letter mapped to 1, 2, 3, 4, 7 or 9, or 0 for anything
			   // else. RECORDID must be numeric, and parseLong of a missing or non-numeric value
			   // throws, which serverLoop answers with 500.
			   iRecordType = conduitStringToRecordType(sRecordTypeName);
		       lRecordID = Long.parseLong(sRecordID);
           }// End if (hshParams != null)

           // The file name must resolve inside the attachments folder before anything is written.
           // A record id of 0 also makes the parameters invalid.
           if (iRecordType == 0 || sAttachmentName == null || sAttachmentName.length() == 0 || sRecordID == null || sRecordID.length() == 0 || iBinaryLength <= 0 || lRecordID == 0
                   || !isPathInFolder(App.getStorageLocationAttachments(m_cContext), App.getStorageLocationAttachments(m_cContext) + sAttachmentName))
           {
        	   blnParamsInvalid = true;
           }
	       String sAttachmentResponse = null;
	       if (m_sPassword.equalsIgnoreCase(sPassword) == true && blnParamsInvalid == false)
           {
	           Cursor cursor;

		       // The 4-byte size goes through swabInt like the outgoing length prefix.
		       // iPostLocation then moves to the first file byte.
		       iAttSize = Helper.swabInt(Helper.byteArrayToInt(cCommand.m_cbPost, iPostLocation));
		       iPostLocation += 4;
		       if( iAttSize > 0 )
		       {
			       // Use the file name specified in the passed in device command
			       sAttFilePath = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(m_cContext) + sAttachmentName);
				   // The path comes from getUniqueAttachmentFileName applied to the requested name
				   // in the attachments folder, and exactly iAttSize bytes are written there.
				   Utility.binaryToFile(sAttFilePath, cCommand.m_cbPost, iPostLocation, iAttSize);
				   // The CRC covers exactly the written bytes, from iPostLocation to iPostLocation
				   // + size.
				   lCRC = Attachment.getCRC(cCommand.m_cbPost, iPostLocation, iPostLocation + iAttSize);

				   File file = new File(sAttFilePath);
                   lModifiedTime = file.lastModified();
                   lMasterID = 0;
		       } else {
		           // No binary data: link to the existing attachment with the passed in ID
		           lMasterID = Long.parseLong(sUniqueDeviceId);
    		       cursor = App.DB.getAttachment(lMasterID);
    		       if(cursor != null)
    		       {
    		           if(cursor.moveToFirst())
    		           {
			               sAttFilePath = cursor.getString(2); // file
			               iAttSize = cursor.getInt(7); // size
			               lCRC = cursor.getLong(8); // crc
			               lModifiedTime = cursor.getLong(6); // modifiedHH
                           Log.d("WifiSync", "onClxAddAttachment() linking to masterid: " + lMasterID);
    		           }else{
    		               sAttFilePath = null;
    		               iAttSize = 0;
    		               lCRC = 0;
    		               lMasterID = -1;
    		               lModifiedTime = 0;
    		           }
    		           cursor.close();
    		       }else{
                       sAttFilePath = null;
		               iAttSize = 0;
		               lCRC = 0;
		               lMasterID = -1;
		               lModifiedTime = 0;
                   }
		       }
	           if( lMasterID != -1 ) {
		           ContentValues cvAttachment = new ContentValues();
		           long lRow = -1;

					cvAttachment.put("file", Attachment.getRelativePathFromFile(sAttFilePath));
					cvAttachment.put("name", sAttachmentName);
					cvAttachment.put("size", iAttSize);
					cvAttachment.put("crc", lCRC);
					cvAttachment.put("modifiedHH", lModifiedTime);
	                cvAttachment.put("recordType", iRecordType);
	                cvAttachment.put("recordID", lRecordID);

		            int[] iMasterarr = new int[1];
	           		// Three states: -1 not found, 0 new file, 1 link to an existing attachment.
	           		// Only links store masterID and report the master id; new files report the
	           		// inserted row id.
	           		iMasterarr[0] = (lMasterID < 0 ? -1 : (lMasterID == 0 ? 0 : 1));
		           	if(iMasterarr[0] != 0)
	      	            cvAttachment.put("masterID", lMasterID);
		           	// After the insert the record is flagged as having an attachment, and
		           	// updateAttachmentsMasterID runs.
		           	lRow = App.DB.insertAttachment(cvAttachment);
		           	App.DB.updateHasAttachment(iRecordType, lRecordID, true);
		           	App.DB.updateAttachmentsMasterID();
					cResp.m_iResponseCode = 200; //HTTP-OK
					if(iMasterarr[0] != 0)
						sAttachmentResponse = sUniqueDeviceId + "\t" + lMasterID + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;
					else
						sAttachmentResponse = sUniqueDeviceId + "\t" + lRow + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;
		       }else{
		    	   cResp.m_iResponseCode = 404;
		    	   Log.d("WifiSync", "onClxAddAttachment() - Unable to find record based on MASTERID");
		    	   sAttachmentResponse = "FAIL\nNo record found";
		       }
	           Log.d("WifiSync", "onClxAddAttachment() Added attachment");
           }
           else if(blnParamsInvalid == true)
	       {
	    	   // Among invalid requests, a type and RECORDID given but parsed to 0 gets 404 with
	    	   // its own text; any other gap gets 400.
	    	   if( sRecordID != null && sRecordID.length() > 0 && iRecordType != 0 && lRecordID == 0){
	               cResp.m_iResponseCode = 404;
	               Log.d("WifiSync", "onClxAddAttachment() - Unable to find record based on RECORDTYPE and RECORDID");
	               sAttachmentResponse = "FAIL\nNo record found (Unable to find record based on RECORDTYPE and RECORDID)";
	    	   }else{
	    		   cResp.m_iResponseCode = 400;
	    		   Log.d("WifiSync", "onClxAddAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data)");
	    		   sAttachmentResponse = "FAIL\nInvalid parameters";
	    	   }
	       }else{
               // A wrong password with valid parameters gets 500.
               cResp.m_iResponseCode = 500; //HTTP-ERROR
               sAttachmentResponse = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
               Log.d("WifiSync", "onClxAddAttachment() - Invalid password");
	       }
	       if (sAttachmentResponse != null)
	    	   cResp.m_cbPost = sAttachmentResponse.getBytes();
	       return cResp;
	}

	/**
	 * Updates the attachment that getAttachmentByMasterID finds for ID, then copies its file,
	 * name, size, time and CRC to every row sharing its master id. The body layout matches
	 * clx_addattachment. A size of 0 keeps the stored file, size, CRC and time and changes only
	 * the name and record link.
	 */
	protected ClxCommandResponse onClxUpdateAttachment(HttpCommand cCommand){
           long lMasterID = -1; // Indicates that no matches were found
           String sAttFilePath = null;
           int iAttSize = 0;
           long lCRC = 0;
           long lModifiedTime = 0;

		   ClxCommandResponse cResp = new ClxCommandResponse();
		   int iPostLocation = cCommand.getPostBinaryLocation();
           int iBinaryLength = cCommand.m_cbPost.length - iPostLocation;
           boolean blnParamsInvalid = false;
           Hashtable<String,String> hshParams = parseParameters(cCommand.getPostAsString("UTF-8", 0, iPostLocation-1)); // -1 for /n

   	       String sAttachmentName = null;
   	       String sPassword = null;
   	       String sUniqueDeviceId = null;
   	       int iRecordType = 0;
   	       long lRecordID = 0;
   	       String sRecordTypeName = null;
   	       String sRecordID = null;

           if (hshParams != null) {
	           sPassword = translateToHH(hshParams.get("PASSWORD"));
		       sUniqueDeviceId = translateToHH(hshParams.get("ID"));
		       sAttachmentName = translateToHH(hshParams.get("FILENAME"));

		       sRecordTypeName = translateToHH(hshParams.get("RECORDTYPE"));
		       sRecordID = translateToHH(hshParams.get("RECORDID"));

			   iRecordType = conduitStringToRecordType(sRecordTypeName);
		       lRecordID = Long.parseLong(sRecordID);
           }// End if (hshParams != null)

           if (iRecordType == 0 || sAttachmentName == null || sAttachmentName.length() == 0 || sRecordID == null || sRecordID.length() == 0 || iBinaryLength <= 0 || lRecordID == 0)
           {
        	   blnParamsInvalid = true;
           }
	       // Defaults to 'No record found', the body sent with the 404 for a missing attachment
	       // row or a zero record id.
	       String sAttachmentResponse = "FAIL\nNo record found";
	       if (m_sPassword.equalsIgnoreCase(sPassword) == true && blnParamsInvalid == false)
           {
	           Cursor cursor;

		       iAttSize = Helper.swabInt(Helper.byteArrayToInt(cCommand.m_cbPost, iPostLocation));
		       iPostLocation += 4;
		       int iSentSize = iAttSize;
		       long lAttachmentID = Long.parseLong(sUniqueDeviceId);

   		       cursor = App.DB.getAttachmentByMasterID(lAttachmentID);
		       if(cursor != null)
		       {
		           if(cursor.moveToFirst())
		           {
		               sAttFilePath = cursor.getString(2); // file
		               lMasterID = cursor.getLong(9); // masterID
		               // A nonzero sent size overrides the stored size.
		               iAttSize = iAttSize == 0 ? cursor.getInt(7) : iAttSize; // size
		               lCRC = cursor.getLong(8); // crc
	                   lModifiedTime = cursor.getLong(6); // modifiedHH
		           }else{
		               sAttFilePath = null;
		               lCRC = 0;
		               lMasterID = -1;
		               lModifiedTime = 0;
		           }
		           cursor.close();
		       }else{
		               sAttFilePath = null;
		               lCRC = 0;
		               lMasterID = -1;
		               lModifiedTime = 0;
		       }

		       if( iSentSize > 0 && sAttFilePath != null )
		       {
		           // The stored path is relative, so a non-empty one is joined to the attachments
		           // folder before the new bytes are written.
		           if(sAttFilePath.length() > 0)
		               sAttFilePath = App.getStorageLocationAttachments(m_cContext) + sAttFilePath;

				   Utility.binaryToFile(sAttFilePath, cCommand.m_cbPost, iPostLocation, iAttSize);
				   lCRC = Attachment.getCRC(cCommand.m_cbPost, iPostLocation, iPostLocation + iAttSize);

				   File file = new File(sAttFilePath);
                   lModifiedTime = file.lastModified();
		       }
	           if( lMasterID != -1 ) {
		           ContentValues cvAttachment = new ContentValues();

					cvAttachment.put("file", Attachment.getRelativePathFromFile(sAttFilePath));
					cvAttachment.put("name", sAttachmentName);
					cvAttachment.put("size", iAttSize);
					cvAttachment.put("crc", lCRC);
					cvAttachment.put("modifiedHH", lModifiedTime);
	                cvAttachment.put("recordType", iRecordType);
	                cvAttachment.put("recordID", lRecordID);

		            int[] iMasterarr = new int[1];
	           		// Here masterID is stored only when positive. The reported id is the master id
	           		// when nonzero, else the attachment id.
	           		iMasterarr[0] = (lMasterID < 0 ? -1 : (lMasterID == 0 ? 0 : 1));
		           	if(iMasterarr[0] > 0)
	      	            cvAttachment.put("masterID", lMasterID);

		           	// A result of 0 or less means no row changed, answered with 404 'No
		           	// attachment'.
		           	if(App.DB.updateAttachment(lAttachmentID, cvAttachment) <= 0){
		           		cResp.m_iResponseCode = 404;
		           		Log.d("WifiSync", "onClxUpdateAttachment() Failed to find attachment for updating");
		           		sAttachmentResponse = "FAIL\nNo attachment";
		           	}else {
		           		cResp.m_iResponseCode = 200; //HTTP-OK
					if(iMasterarr[0] != 0)
		        		sAttachmentResponse = sUniqueDeviceId + "\t" + lMasterID + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;
		        	else
		        		sAttachmentResponse = sUniqueDeviceId + "\t" + lAttachmentID + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;

						Log.d("WifiSync", "onClxUpdateAttachment() Updated attachment");

	           		// Rows linked to this attachment share its master id, or the attachment id
	           		// when it has none. All of them get the new file details.
	           		long lTempMasterID = lAttachmentID;
	           		if(iMasterarr[0] != 0)
	           			lTempMasterID = lMasterID;
	           		ContentValues cvUpdVals = new ContentValues();

	           		// Now update all of the attachment entries with a masterID reference
	           		cvUpdVals.put("file", cvAttachment.getAsString("file"));
	           		cvUpdVals.put("name", cvAttachment.getAsString("name"));
	           		cvUpdVals.put("size", cvAttachment.getAsInteger("size"));
	           		cvUpdVals.put("modifiedHH", cvAttachment.getAsLong("modifiedHH"));
	           		cvUpdVals.put("crc", cvAttachment.getAsLong("crc"));

					Log.d("WifiSync", "onClxUpdateAttachment() updating all records with masterid = " + lTempMasterID
                            + " (Count = " + App.DB.updateAttachmentByMasterID(lTempMasterID, cvUpdVals) + ")");
					}
		       }else{
		    	   cResp.m_iResponseCode = 404;
		    	   Log.d("WifiSync", "onClxUpdateAttachment() - Unable to find record based on MASTERID");
		       }
           }
           else if(blnParamsInvalid == true)
	       {
	    	   if( sRecordID != null && sRecordID.length() > 0 && iRecordType != 0 && lRecordID == 0){
	               cResp.m_iResponseCode = 404;
	               Log.d("WifiSync", "onClxUpdateAttachment() - Unable to find record based on RECORDTYPE and RECORDID");
	    	   }else{
	    		   cResp.m_iResponseCode = 400;
	    		   Log.d("WifiSync", "onClxUpdateAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data");
	    		   sAttachmentResponse = "FAIL\nInvalid parameters";
	    	   }
	       }
	       else
	       {
               cResp.m_iResponseCode = 500; //HTTP-ERROR
               sAttachmentResponse = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
               Log.d("WifiSync", "onClxUpdateAttachment() - Invalid password");
	       }
	       if (sAttachmentResponse != null)
	    	   cResp.m_cbPost = sAttachmentResponse.getBytes();
	       return cResp;
	}

    /**
     * Same canonical prefix test as isInFolder: both paths are resolved and the file must lie
     * under the folder plus a separator. I/O errors give false.
     */
    private static boolean isPathInFolder(String sFolder, String sPath) {
        try {
            String sBase = new File(sFolder).getCanonicalPath();
            String sFile = new File(sPath).getCanonicalPath();
            if (!sBase.endsWith(File.separator))
                sBase += File.separator;
            return sFile.startsWith(sBase);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes attachment rows by the master id in ID. When both RECORDTYPE and RECORDID are given,
     * only that record's rows go; otherwise every row with that master id does. Only ID is
     * required, and a non-numeric ID or RECORDID throws, which serverLoop answers with 500.
     */
    protected ClxCommandResponse onClxDeleteAttachment(HttpCommand cCommand){
        ClxCommandResponse cResp = new ClxCommandResponse();
        String sResponse = "OK";

        Hashtable<String,String> hshParams = parseParameters(cCommand.getPostAsString());
        boolean blnParamsInvalid = false;

        String sPassword = null;
        String sUniqueDeviceId = null;
        long lMasterID = 0;
        int iRecordType = 0;
		long lRecordID = 0;

       if (hshParams != null) {
           sPassword = translateToHH(hshParams.get("PASSWORD"));
	       sUniqueDeviceId = translateToHH(hshParams.get("ID"));

	       String sRecordType = translateToHH(hshParams.get("RECORDTYPE"));
	       String sRecordID = translateToHH(hshParams.get("RECORDID"));
	       if( sRecordType != null && sRecordType.length() > 0)
	    	   iRecordType = conduitStringToRecordType(sRecordType);
	       if( sRecordID != null && sRecordID.length() > 0)
	    	   lRecordID = Long.parseLong(sRecordID);
       }// End if (hshParams != null)

       //NOTE: record type and recordID are not required. If not passed then all records containing a masterID of sUniqueDeviceId will be deleted
       if (sUniqueDeviceId == null || sUniqueDeviceId.length() == 0)
       {
    	   blnParamsInvalid = true;
       }
        if (m_sPassword.equalsIgnoreCase(sPassword) == true && blnParamsInvalid == false)
        {
			lMasterID = Long.parseLong(sUniqueDeviceId);
			if( iRecordType != 0 && lRecordID != 0 )
				App.DB.deleteAttachmentByMasterID(lMasterID, iRecordType, lRecordID);
			else
				App.DB.deleteAttachmentByMasterID(lMasterID);
            cResp.m_iResponseCode = 200; //HTTP-OK
            Log.d("WifiSync", "onClxDeleteAttachment() Updated attachment");
        }
        else if(blnParamsInvalid == true)
        {
            cResp.m_iResponseCode = 400;
            Log.d("WifiSync", "onClxDeleteAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data");
            sResponse = "FAIL\nInvalid parameters";
        }
        else
        {
            cResp.m_iResponseCode = 500; //HTTP-ERROR
            sResponse = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
            Log.d("WifiSync", "onClxDeleteAttachment() - Invalid password");
        }
        cResp.m_cbPost = sResponse.getBytes();
        return cResp;
    }

    // Position of the first ID from iFrom on that parses as a number, or the list size if none does
    private static int nextNumericId(ArrayList<String> sIds, int iFrom)
    {
        // Example: for ids ['x', '5', 'y'], starting at 0 gives 1 and starting at 2 gives 3.
        // Callers read the list size as "no more ids".
        for(; iFrom < sIds.size(); iFrom++)
        {
            try
            {
                Long.parseLong(sIds.get(iFrom));
                return iFrom;
            }
            catch(NumberFormatException e)
            {
            }
        }
        return iFrom;
    }

    /**
     * Builds the contact block for clx_list: PPPSync's header line, then one newline-prefixed,
     * tab-separated row per contact. With sIds it fetches those ids in order and skips non-numeric
     * ones. Otherwise it walks PPPSync's reader from the start with the two filter values, using
     * the id-only reader when blnAddColon is set.
     */
    protected String getContactList(boolean blnAddColon, long lLastSyncTime, ArrayList<String> sIds, int iFilterType, int iFilterID)
    {
        long ID = -1;
        StringBuffer sbReturn = new StringBuffer();
        final int iRecordType = 65; // Contacts
        boolean blnSuccess = false;
        int iMaxRecords = 0;
        int i = 0;
        int iIndex = 0; // Position in sIds

        ArrayList<PPPSync.FieldInfo> fieldList = new ArrayList<PPPSync.FieldInfo>();
        sbReturn.append(m_cPPPSync.getHeaders(iRecordType, blnAddColon));
        m_cPPPSync.initializeFieldList(iRecordType, fieldList, blnAddColon);
        int iFieldCount = fieldList.size();

        // Make sure none of our attachment id's are blank, we will use Palm OS attachment format
	    for(i = 0; i < iFieldCount; i++)
	    {
	        PPPSync.FieldInfo fld = fieldList.get(i);
	        if(fld.m_iFieldType == 6)
	        	fld.m_iFlag = 1;
	    }

        iMaxRecords = 0;
        if(sIds != null && sIds.size() > 0)
            iMaxRecords = sIds.size();
        Log.d("WifiSync", "Getting contacts since " + lLastSyncTime);
        // Hands the cutoff to PPPSync before the first read.
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        if(iMaxRecords > 0)
        {
            iIndex = 0;
            // Skip IDs that are not numeric
            while(iIndex < sIds.size())
            {
                try
                {
                    ID = Long.parseLong(sIds.get(iIndex++));
                    break;
                }
                catch(NumberFormatException e)
                {
                }
            }
            // ID stays -1 when no id parses, so the loop below never starts and only the header is
            // returned.
            if(ID >= 0)
                blnSuccess = m_cPPPSync.getContact(ID, fieldList);
            else
                blnSuccess = false;
        }
        else
        {
            if(blnAddColon == true)
                blnSuccess = m_cPPPSync.getNextContactId(true, fieldList, iFilterType, iFilterID);
            else
                blnSuccess = m_cPPPSync.getNextContact(true, fieldList, iFilterType, iFilterID);
        }

        int iRecords = 0;
        while(blnSuccess == true)
        {
            iRecords++; // This is the count of how many records were actually returned to the caller
            if((iRecords % 50) == 0 && blnAddColon == false)
                Log.d("WifiSync", "On Record " + iRecords + " (buffer size: " + sbReturn.length() + ")");
            // For peers with OS code 1 at build 5045 or later, a full list (cutoff 0) stops once
            // the text passes 500000 characters. The row already read at that point is not
            // appended.
            if(m_iOS == 1 && m_iBuildNum >= 5045)
            {
                if(lLastSyncTime == 0 && sbReturn.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + sbReturn.length() + " bytes)");
                    break;
                }
            }

            // convertFieldListToString escapes and tab-joins the values. The values are then
            // nulled so the next read starts blank.
            sbReturn.append("\n");
            sbReturn.append(convertFieldListToString(fieldList));
            for(i = 0; i < iFieldCount; i++)
                fieldList.get(i).m_sData = null;
            if(iMaxRecords > 0)
            {
                // iIndex has already moved past the last id fetched. The inner loop skips
                // non-numeric entries the same way as the first fetch did.
                if(iIndex < iMaxRecords)
                {
                    ID = -1;
                    while(ID == -1 && iIndex < sIds.size())
                    {
                        try
                        {
                            ID = Long.parseLong(sIds.get(iIndex++));
                        }
                        catch(NumberFormatException e)
                        {
                        }
                    }
                    if(ID >= 0)
                        blnSuccess = m_cPPPSync.getContact(ID, fieldList);
                    else
                        blnSuccess = false;
                }
                else
                   blnSuccess = false;
            }
            else
            {
                // Follow-up calls pass false and omit the filter values, which went with the first
                // call.
                if(blnAddColon == true)
                    blnSuccess = m_cPPPSync.getNextContactId(false, fieldList);
                else
                    blnSuccess = m_cPPPSync.getNextContact(false, fieldList);
            }
        } // while(blnSuccess == true)
        return sbReturn.toString();
    }

    /**
     * Same structure as getContactList for calendar events, with nextNumericId skipping
     * non-numeric ids.
     */
    protected String getCalendarList(boolean blnAddColon, long lLastSyncTime, ArrayList<String> sIds, int iFilterType, int iFilterID)
    {
        StringBuffer sbReturn = new StringBuffer();
        final int iRecordType = 68; // Calendar
        boolean blnSuccess = false;
        int iMaxRecords = 0;
        int i = 0;
        int iIndex = 0; // Position in sIds

        ArrayList<PPPSync.FieldInfo> fieldList = new ArrayList<PPPSync.FieldInfo>();
        sbReturn.append(m_cPPPSync.getHeaders(iRecordType, blnAddColon));
        m_cPPPSync.initializeFieldList(iRecordType, fieldList, blnAddColon);
        int iFieldCount = fieldList.size();

        // Make sure none of our attachment id's are blank, we will use Palm OS attachment format
	    for(i = 0; i < iFieldCount; i++)
	    {
	        PPPSync.FieldInfo fld = fieldList.get(i);
	        if(fld.m_iFieldType == 6)
	        	fld.m_iFlag = 1;
	    }
        iMaxRecords = 0;
        if(sIds != null && sIds.size() > 0)
            iMaxRecords = sIds.size();
        Log.d("WifiSync", "Getting calendar since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        if(iMaxRecords > 0)
        {
            iIndex = nextNumericId(sIds, 0);
            // The && stops before parsing when every id was skipped. The post-increment leaves
            // iIndex past the id just used.
            blnSuccess = iIndex < iMaxRecords && m_cPPPSync.getEvent(Long.parseLong(sIds.get(iIndex++)), fieldList);
        }
        else
        {
            if(blnAddColon == true)
                blnSuccess = m_cPPPSync.getNextEventId(true, fieldList, iFilterType, iFilterID);
            else
                blnSuccess = m_cPPPSync.getNextEvent(true, fieldList, iFilterType, iFilterID);
        }

        int iRecords = 0;
        while(blnSuccess == true)
        {
            iRecords++; // This is the count of how many records were actually returned to the caller
            if((iRecords % 50) == 0 && blnAddColon == false)
                Log.d("WifiSync", "On Record " + iRecords + " (buffer size: " + sbReturn.length() + ")");
            if(m_iOS == 1 && m_iBuildNum >= 5045)
            {
                if(lLastSyncTime == 0 && sbReturn.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + sbReturn.length() + " bytes)");
                    break;
                }
            }

            sbReturn.append("\n");
            sbReturn.append(convertFieldListToString(fieldList));
            for(i = 0; i < iFieldCount; i++)
                fieldList.get(i).m_sData = null;
            if(iMaxRecords > 0)
            {
                iIndex = nextNumericId(sIds, iIndex);
                if(iIndex < iMaxRecords)
                {
                    blnSuccess = m_cPPPSync.getEvent(Long.parseLong(sIds.get(iIndex++)), fieldList);
                }
                else
                   blnSuccess = false;
            }
            else
            {
                if(blnAddColon == true)
                    blnSuccess = m_cPPPSync.getNextEventId(false, fieldList);
                else
                    blnSuccess = m_cPPPSync.getNextEvent(false, fieldList);
            }
        } // while(blnSuccess == true)
        return sbReturn.toString();
    }

    /**
     * Return a string containing the headers followed by one line per ToDo.
     * @param blnAddColon       Passed on to the header and field list setup; if true the ID based lookup is used.
     * @param lLastSyncTime     The last time they synced, handed to PPPSync.
     * @param sIds              IDs of specific todos that we want to return.
     * @param iFilterType       Filter type passed on to the record lookup.
     * @param iFilterID         Filter ID passed on to the record lookup.
     * @return                  The headers followed by the ToDo records.
     */
    protected String getToDoList(boolean blnAddColon, long lLastSyncTime, ArrayList<String> sIds, int iFilterType, int iFilterID)
    {
        StringBuffer sbReturn = new StringBuffer();
        final int iRecordType = 84; // ToDo
        boolean blnSuccess = false;
        int iMaxRecords = 0;
        int i = 0;
        int iIndex = 0; // Position in sIds

        ArrayList<PPPSync.FieldInfo> fieldList = new ArrayList<PPPSync.FieldInfo>();
        sbReturn.append(m_cPPPSync.getHeaders(iRecordType, blnAddColon));
        m_cPPPSync.initializeFieldList(iRecordType, fieldList, blnAddColon);
        int iFieldCount = fieldList.size();

        // Make sure none of our attachment id's are blank, we will use Palm OS attachment format
	    for(i = 0; i < iFieldCount; i++)
	    {
	        PPPSync.FieldInfo fld = fieldList.get(i);
	        if(fld.m_iFieldType == 6)
	        	fld.m_iFlag = 1;
	    }
        iMaxRecords = 0;
        if(sIds != null && sIds.size() > 0)
            iMaxRecords = sIds.size();
        Log.d("WifiSync", "Getting todos since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        if(iMaxRecords > 0)
        {
            iIndex = nextNumericId(sIds, 0);
            blnSuccess = iIndex < iMaxRecords && m_cPPPSync.getToDo(Long.parseLong(sIds.get(iIndex++)), fieldList);
        }
        else
        {
            if(blnAddColon == true)
                blnSuccess = m_cPPPSync.getNextToDoId(true, fieldList, iFilterType, iFilterID);
            else
                blnSuccess = m_cPPPSync.getNextToDo(true, fieldList, iFilterType, iFilterID);
        }

        int iRecords = 0;
        while(blnSuccess == true)
        {
            iRecords++; // This is the count of how many records were actually returned to the caller
            if((iRecords % 50) == 0 && blnAddColon == false)
                Log.d("WifiSync", "On Record " + iRecords + " (buffer size: " + sbReturn.length() + ")");
            if(m_iOS == 1 && m_iBuildNum >= 5045)
            {
                if(lLastSyncTime == 0 && sbReturn.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + sbReturn.length() + " bytes)");
                    break;
                }
            }

            sbReturn.append("\n");
            sbReturn.append(convertFieldListToString(fieldList));
            for(i = 0; i < iFieldCount; i++)
                fieldList.get(i).m_sData = null;
            if(iMaxRecords > 0)
            {
                iIndex = nextNumericId(sIds, iIndex);
                if(iIndex < iMaxRecords)
                {
                    blnSuccess = m_cPPPSync.getToDo(Long.parseLong(sIds.get(iIndex++)), fieldList);
                }
                else
                   blnSuccess = false;
            }
            else
            {
                if(blnAddColon == true)
                    blnSuccess = m_cPPPSync.getNextToDoId(false, fieldList);
                else
                    blnSuccess = m_cPPPSync.getNextToDo(false, fieldList);
            }
        } // while(blnSuccess == true)
        return sbReturn.toString();
    }

    /**
     * Returns the header line followed by one newline-prefixed row per memo. When clPPPIDList has
     * entries, only those IDs are fetched in list order and iStart/iLimit are ignored. Otherwise
     * records are paged from iStart with iLimit. IDs that do not parse as a long are skipped.
     */
    protected String getMemoList(boolean bGetIds, long lLastSyncTime, ArrayList<String> clPPPIDList, int iStart, int iLimit)
    {
        String sData = "";
        ArrayList<PPPSync.FieldInfo> arFieldList = new ArrayList<PPPSync.FieldInfo>(); 
        StringBuffer cSB = new StringBuffer();
        boolean bContinue = false;
        int iTotalMemos = 0;
        int iCurrentMemo = 0;
        int iNextMemo = 0;
        int i;
        
        cSB.append(m_cPPPSync.getHeaders(77, bGetIds));
        m_cPPPSync.initializeFieldList(77, arFieldList, bGetIds);
    
        int iNumFields = arFieldList.size();
        for(i = 0; i < iNumFields; i++)
        {
            PPPSync.FieldInfo cFieldInfo = arFieldList.get(i);
            if(cFieldInfo.m_iFieldType == 6)
                cFieldInfo.m_iFlag = 1; 
        }
        
        if(clPPPIDList != null && clPPPIDList.size() > 0)
            iTotalMemos = clPPPIDList.size();
        
        Log.d("WifiSync", "Getting memos since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        
        if(iTotalMemos > 0)
        {
            iNextMemo = nextNumericId(clPPPIDList, 0);
            // When all ids are skipped, bContinue is false and only the header is returned.
            bContinue = iNextMemo < iTotalMemos && m_cPPPSync.getMemo(Long.parseLong(clPPPIDList.get(iNextMemo++)), arFieldList);
        }
        else
        {
            if(bGetIds)
                bContinue = m_cPPPSync.getNextMemoId(true, arFieldList, iStart, iLimit);
            else
                bContinue = m_cPPPSync.getNextMemo(true, arFieldList, iStart, iLimit);
        }
        
        while(bContinue)
        {
            iCurrentMemo++;
            
            if(iCurrentMemo % 50 == 0 && !bGetIds)
                Log.d("WifiSync", "On Record " + i + " (buffer size: " + cSB.length() + ")");
            
            // Stop early on a full sync once the buffer gets too large
            if(m_iOS == 1 && m_iBuildNum >= 5045 && lLastSyncTime == 0)
            {
                if(cSB.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + cSB.length() + " bytes)");
                    break;
                }
            }
            
            cSB.append("\n");
            cSB.append(convertFieldListToString(arFieldList));

            // Reset all field data before reading the next record
            for(i = 0; i < iNumFields; i++)
                arFieldList.get(i).m_sData = null;
            
            if(iTotalMemos > 0)
            {
                iNextMemo = nextNumericId(clPPPIDList, iNextMemo);
                if(iNextMemo < iTotalMemos)
                {
                    // Same lookup as the first fetch, with the increment on a separate line.
                    bContinue = m_cPPPSync.getMemo(Long.parseLong(clPPPIDList.get(iNextMemo)), arFieldList);
                    iNextMemo++;
                }
                else
                    bContinue = false;
            }
            else
            {
                if(bGetIds)
                    bContinue = m_cPPPSync.getNextMemoId(false, arFieldList);
                else
                    bContinue = m_cPPPSync.getNextMemo(false, arFieldList);
            }
        }
        sData = cSB.toString();
     
        return(sData);
    }

    /**
     * Same structure as getMemoList for history records, type 72, with PPPSync's history readers.
     */
    protected String getHistoryList(boolean bGetIds, long lLastSyncTime, ArrayList<String> clPPPIDList, int iStart, int iLimit)
    {
        String sData = "";
        ArrayList<PPPSync.FieldInfo> arFieldList = new ArrayList<PPPSync.FieldInfo>(); 
        StringBuffer cSB = new StringBuffer();
        boolean bContinue = false;
        int iTotalMemos = 0;
        int iCurrentMemo = 0;
        int iNextMemo = 0;
        int i;
        
        cSB.append(m_cPPPSync.getHeaders(72, bGetIds));
        m_cPPPSync.initializeFieldList(72, arFieldList, bGetIds);
    
        int iNumFields = arFieldList.size();
        for(i = 0; i < iNumFields; i++)
        {
            PPPSync.FieldInfo cFieldInfo = arFieldList.get(i);
            if(cFieldInfo.m_iFieldType == 6)
                cFieldInfo.m_iFlag = 1; 
        }
        
        if(clPPPIDList != null && clPPPIDList.size() > 0)
            iTotalMemos = clPPPIDList.size();
        
        Log.d("WifiSync", "Getting history since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        
        if(iTotalMemos > 0)
        {
            iNextMemo = nextNumericId(clPPPIDList, 0);
            bContinue = iNextMemo < iTotalMemos && m_cPPPSync.getHistory(Long.parseLong(clPPPIDList.get(iNextMemo++)), arFieldList);
        }
        else
        {
            if(bGetIds)
                bContinue = m_cPPPSync.getNextHistoryId(true, arFieldList, iStart, iLimit);
            else
                bContinue = m_cPPPSync.getNextHistory(true, arFieldList, iStart, iLimit);
        }
        
        while(bContinue)
        {
            iCurrentMemo++;
            
            if(iCurrentMemo % 50 == 0 && !bGetIds)
                Log.d("WifiSync", "On Record " + i + " (buffer size: " + cSB.length() + ")");
            
            // Stop early on a full sync once the buffer gets too large
            if(m_iOS == 1 && m_iBuildNum >= 5045 && lLastSyncTime == 0)
            {
                if(cSB.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + cSB.length() + " bytes)");
                    break;
                }
            }
            
            cSB.append("\n");
            cSB.append(convertFieldListToString(arFieldList));

            // Reset all field data before reading the next record
            for(i = 0; i < iNumFields; i++)
                arFieldList.get(i).m_sData = null;
            
            if(iTotalMemos > 0)
            {
                iNextMemo = nextNumericId(clPPPIDList, iNextMemo);
                if(iNextMemo < iTotalMemos)
                {
                    bContinue = m_cPPPSync.getHistory(Long.parseLong(clPPPIDList.get(iNextMemo)), arFieldList);
                    iNextMemo++;
                }
                else
                    bContinue = false;
            }
            else
            {
                if(bGetIds)
                    bContinue = m_cPPPSync.getNextHistoryId(false, arFieldList);
                else
                    bContinue = m_cPPPSync.getNextHistory(false, arFieldList);
            }
        }
        sData = cSB.toString();
     
        return(sData);
    }
    
    /**
     * Same structure as getMemoList for opportunity records, type 79, with PPPSync's opportunity
     * readers.
     */
    protected String getOpportunityList(boolean bGetIds, long lLastSyncTime, ArrayList<String> clPPPIDList, int iStart, int iLimit)
    {
        String sData = "";
        ArrayList<PPPSync.FieldInfo> arFieldList = new ArrayList<PPPSync.FieldInfo>(); 
        StringBuffer cSB = new StringBuffer();
        boolean bContinue = false;
        int iTotalMemos = 0;
        int iCurrentMemo = 0;
        int iNextMemo = 0;
        int i;
        
        cSB.append(m_cPPPSync.getHeaders(79, bGetIds));
        m_cPPPSync.initializeFieldList(79, arFieldList, bGetIds);
    
        int iNumFields = arFieldList.size();
        for(i = 0; i < iNumFields; i++)
        {
            PPPSync.FieldInfo cFieldInfo = arFieldList.get(i);
            if(cFieldInfo.m_iFieldType == 6)
                cFieldInfo.m_iFlag = 1; 
        }
        
        if(clPPPIDList != null && clPPPIDList.size() > 0)
            iTotalMemos = clPPPIDList.size();
        
        Log.d("WifiSync", "Getting opportunities since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        
        if(iTotalMemos > 0)
        {
            iNextMemo = nextNumericId(clPPPIDList, 0);
            bContinue = iNextMemo < iTotalMemos && m_cPPPSync.getOpportunity(Long.parseLong(clPPPIDList.get(iNextMemo++)), arFieldList);
        }
        else
        {
            if(bGetIds)
                bContinue = m_cPPPSync.getNextOpportunityId(true, arFieldList, iStart, iLimit);
            else
                bContinue = m_cPPPSync.getNextOpportunity(true, arFieldList, iStart, iLimit);
        }
        
        while(bContinue)
        {
            iCurrentMemo++;
            
            if(iCurrentMemo % 50 == 0 && !bGetIds)
                Log.d("WifiSync", "On Record " + i + " (buffer size: " + cSB.length() + ")");
            
            // Stop early on a full sync once the buffer gets too large
            if(m_iOS == 1 && m_iBuildNum >= 5045 && lLastSyncTime == 0)
            {
                if(cSB.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + cSB.length() + " bytes)");
                    break;
                }
            }
            
            cSB.append("\n");
            cSB.append(convertFieldListToString(arFieldList));

            // Reset all field data before reading the next record
            for(i = 0; i < iNumFields; i++)
                arFieldList.get(i).m_sData = null;
            
            if(iTotalMemos > 0)
            {
                iNextMemo = nextNumericId(clPPPIDList, iNextMemo);
                if(iNextMemo < iTotalMemos)
                {
                    bContinue = m_cPPPSync.getOpportunity(Long.parseLong(clPPPIDList.get(iNextMemo)), arFieldList);
                    iNextMemo++;
                }
                else
                    bContinue = false;
            }
            else
            {
                if(bGetIds)
                    bContinue = m_cPPPSync.getNextOpportunityId(false, arFieldList);
                else
                    bContinue = m_cPPPSync.getNextOpportunity(false, arFieldList);
            }
        }
        sData = cSB.toString();
     
        return(sData);
    }
    
    /**
     * Joins the values with tabs in field order. A null value leaves an empty column, so every row
     * has as many columns as the header. Example: values 'a<TAB>b', null and 'c' give 'a', 0x06,
     * 'b', two tabs, 'c'.
     */
    protected String convertFieldListToString(ArrayList<PPPSync.FieldInfo> clFieldList)
    {
        String sString = null;
        StringBuffer cSB = new StringBuffer();
        int iNumFields = clFieldList.size();
        
        for(int i = 0; i < iNumFields; i++)
        {
            if(i > 0)
                cSB.append("\t");
            
            PPPSync.FieldInfo cFieldInfo = clFieldList.get(i);
            if(cFieldInfo.m_sData != null)
            {
                // Replace any tabs with 0x06 characters
                sString = translateToPC(cFieldInfo.m_sData);
                cSB.append(sString);
            }
        }
        
        return(cSB.toString());
    }

    /**
     * Escapes text for the tab- and '&'-delimited wire format: tab becomes 0x06, '&' becomes 0x07,
     * CRLF and LF each become one CR, and NUL characters are removed. Null input stays null.
     */
    protected static String translateToPC(String sString)
    {
        String sReturn = sString;
        
        if(sReturn != null)
        {
            // CRLF is replaced before LF, so a CRLF pair gives one CR instead of two. Example:
            // 'a&b', CRLF, 'c' becomes 'a', 0x07, 'b', CR, 'c'.
            sReturn = sReturn.replace("\t", "\06");
            sReturn = sReturn.replace("&", "\07");
            sReturn = sReturn.replace("\r\n", "\r");
            sReturn = sReturn.replace("\n", "\r");
            sReturn = sReturn.replace("\0", "");
        }
        
        return(sReturn);
    }

    /**
     * Reverses translateToPC for incoming values: 0x06 to tab, 0x07 to '&' and CR to LF. A round
     * trip turns CRLF into LF and loses NULs, so it is not exact. Null stays null.
     */
    protected static String translateToHH(String sString)
    {
        String sReturn = sString;
        
        if(sReturn != null)
        {
            sReturn = sReturn.replace("\06", "\t");
            sReturn = sReturn.replace("\07", "&");
            sReturn = sReturn.replace("\r", "\n");
        }
        
        return(sReturn);
    }
    
    /** Get the Wifi password */
    public static String getWirelessPassword(Context cContext)
    {
    	// Uses the saved transport type, default 8, to choose between the stored password and a
    	// fixed one.
    	return(getWirelessPassword(cContext, App.getPrefLong(cContext, "syncType", 8L)));
    }
    
    /**
     * Returns the password used in the request key and in PASSWORD parameters. Types 6 and 7 get a
     * fixed value per type that is never saved. Other types use the 'wifiPassword' pref,
     * generating and saving an 8-character random one when it is missing or empty. When App.DB is
     * null the result is null.
     */
    public static String getWirelessPassword(Context cContext, long lSyncType)
    {
        String sDeviceName = null;
        Random cRandom = null;

        boolean bUpdateDatabase = true;

        if(App.DB != null)
        {
        	sDeviceName = App.DB.getPrefStr("wifiPassword", null);
            
            // USB and Bluetooth syncs use fixed passwords that are not saved
            if(lSyncType == 6L)
            {
                bUpdateDatabase = false;
                sDeviceName = "usbsync";
            }
            if(lSyncType == 7L)
            {   
                bUpdateDatabase = false;
                sDeviceName = "bluetoothsync";
            }
            
            // A generator is only created when a new password is needed.
            if(sDeviceName == null || sDeviceName.length() <= 0)
            {
                Log.d("WifiSync","Wifi device name not set, initialize");
                
                cRandom = new SecureRandom();
            }
    
            if(sDeviceName == null || sDeviceName.length() <= 0)
            {
                sDeviceName = "";
                for (int i = 0; i < 8; i++) 
                {
                  // Each character comes from 36 values: 0 to 25 map to 'A' to 'Z', 26 to 35 to
                  // '0' to '9'. Then 'O' becomes 'P' and '0' becomes '1', e.g. 14 would be 'O' and
                  // is written as 'P', and 26 would be '0' and is written as '1'.
                  int randomInt = cRandom.nextInt(26+10);
                  char nextChar;
                  
                  if (randomInt < 26)
                      nextChar =  (char)('A' + randomInt); 
                  else
                      nextChar = (char)('0' + (randomInt - 26));
                  
                  // Avoid the letter O and the digit 0
                  if(nextChar == 'O')
                      nextChar = 'P';
                  else if(nextChar == '0')
                      nextChar = '1';
                  
                  sDeviceName += nextChar;
                }
            }
            
            // Do not save password if we are doing USB or bluetooth
            if(bUpdateDatabase)
            {
	            // Save the name back to the database
	            App.DB.setPrefStr("wifiPassword", sDeviceName);
	            Log.d("WifiSync","Saving Wifi Device Name: " + sDeviceName);
            }
        }
        
        // On other types the pref is written on every call, even when unchanged. The returned
        // value is trimmed, but the stored one is saved before trimming.
        if(sDeviceName != null)
            sDeviceName = sDeviceName.trim();
        
        return(sDeviceName);
    }
    
    /**
     * Picks the first account name containing the preferred mail domain, else the first one
     * containing '@', else the device model.
     */
    protected static String getFriendlyDeviceName(Context cContext)
    {
        String sReturn = null;
        String sGMailEmail = null;
        String sEmail = null;
        ContactsSync.ClxAccount[] aAccounts = ContactsSync.getAccounts(cContext);
        
        if(aAccounts != null)
        {
            int iSize = aAccounts.length;
            for(int i = 0; i < iSize; i++)
            {
                if(aAccounts[i].sAccountName != null)
                {
                    if(aAccounts[i].sAccountName.toLowerCase().indexOf("@gmail.com") >= 0 && sGMailEmail == null)
                        sGMailEmail = aAccounts[i].sAccountName;
                    if(aAccounts[i].sAccountName.toLowerCase().indexOf("@") >= 0 && sEmail == null)
                        sEmail = aAccounts[i].sAccountName;
                }
            }
        }
        
        if(sGMailEmail != null)
            sReturn = sGMailEmail;
        
        // No gmail account found but we found another email
        if((sReturn == null || sReturn.length() <= 0) && sEmail != null)
            sReturn = sEmail;
        
        if(sReturn == null || sReturn.length() == 0)
            sReturn = Build.MODEL;
            
        return(sReturn);
    }

    /**
     * Turns a stage and in-stage percent into overall progress, logs changes and drops, and hands
     * the stage with the overall percent to the callback.
     */
    protected void updateDisplay(int iStage, int iStagePercent)
    {
        int iPercentComplete = calculatePercent(iStage, iStagePercent);
        
        if(iPercentComplete != m_iLastPercent)
            Log.d("WifiSync", "updateDisplay() new percent: " + iPercentComplete);
        if(iPercentComplete < m_iLastPercent)
            Log.d("WifiSync", "updateDisplay(" + iStage + ", " + iPercentComplete + ") lower percent than before (" + m_iLastPercent + ")");
        m_iLastPercent = iPercentComplete;
        
        if(m_cSyncCallback != null)
            m_cSyncCallback.onStage(iStage, iPercentComplete);
    }
    /**
     * Adds 40 for a finished list and 10 for each finished update type, except the type named by
     * iStage, whose 10 is scaled by iStagePercent. The total is capped at 100. Example: list done,
     * contacts done, calendar now at 50 percent gives 40 + 10 + 10*50/100 = 55. Types left out of
     * the list count as finished.
     */
    protected int calculatePercent(int iStage, int iStagePercent)
    {
        int iPercentComplete = 0;
        int iStageCurrentWeight = 0;
        
        int PERCENT_SEGMENT_GENERATING_LIST = 40; // Size of the section that produces the list of records
        int PERCENT_SEGMENT_PROCESS_EDITS = 10; // Size of each record type's processing section
        
        if(m_bStageCompleteList)
            iPercentComplete += PERCENT_SEGMENT_GENERATING_LIST;
        
        if(m_bStageCompleteUpdateA)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_CONTACTS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }

        if(m_bStageCompleteUpdateD)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_EVENTS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateT)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_TODOS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateM)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_MEMOS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateH)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_HISTORY)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateO)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_OPPORTUNITIES)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(iStageCurrentWeight > 0)
        {
            int iCurrentPercentTemp = iStagePercent;
            int iProgressWeighted = ( iCurrentPercentTemp * iStageCurrentWeight ) / 100;
            
            if(iStageCurrentWeight > 0 && iCurrentPercentTemp > 0)
                iPercentComplete += iProgressWeighted;
        }
        
        if(iPercentComplete > 100)
            iPercentComplete = 100;
        
        return(iPercentComplete);
    }

    /**
     * True unless the logon SOURCE contains the one lowercase word checked, and true when there is
     * no SOURCE.
     */
    protected boolean useOneCategoryForAllConduits()
    {
        boolean bReturn = false;
        
        if(m_sSource == null || m_sSource.toLowerCase().indexOf("palm") < 0)
            bReturn = true;
        
        return(bReturn);
    }
    
    /**
     * Reads the four bytes from the lowest upward, so the int's least significant byte becomes the
     * first number of the dotted text.
     */
    public static String ipToString(int i)
    {
        String sReturn = "";
        
        sReturn += ((i >>  0) & 0xFF);
        sReturn += ".";
        sReturn += ((i >>  8) & 0xFF);
        sReturn += ".";
        sReturn += ((i >>  16) & 0xFF);
        sReturn += ".";
        sReturn += ((i >>  24) & 0xFF);
        
        return(sReturn);
    }
    
    /**
     * Stores the address under 'wifiIPInfo' plus the SSID, so each network keeps its own last
     * address. Nothing is stored for a null or empty value, or when App.DB is null.
     */
    public static void setWifiIPInfo(String sSSID, String sIPInfo)
    {
        if(sSSID != null && sSSID.length() > 0 && sIPInfo != null && sIPInfo.length() > 0 && App.DB != null)
            App.DB.setPrefStr("wifiIPInfo" + sSSID, sIPInfo);
        
        return;
    }

    /**
     * Reads back the address saved for this SSID; null when none is known.
     */
    public static String getWifiIPInfo(String sSSID)
    {
        String sIPInfo = null;
        
        if(sSSID != null && sSSID.length() > 0 && App.DB != null)
            sIPInfo = App.DB.getPrefStr("wifiIPInfo" + sSSID, null);
        
        return(sIPInfo);
    }
    
    /**
     * True only when Wifi is on and connected and an address was saved for the current SSID that
     * differs, ignoring case, from the current one. A null current address with a saved one also
     * counts as different.
     */
    public static boolean isWifiIPDifferent(Context cContext)
    {
        boolean bDifferent = false;
        
        if(App.isWifiEnabled(cContext) && App.isWifiConnected(cContext))
        {
            String sIP = getIPAddress(cContext);
            String sSSID = getWifiSSID(cContext);
            String sIPLast = getWifiIPInfo(sSSID);
        
            if(sIPLast != null && !sIPLast.equalsIgnoreCase(sIP))
                bDifferent = true;
        }
        
        return(bDifferent);
    }
    
    /**
     * Asks the peer over Bluetooth to start a sync. It tries up to three rounds, 1 s apart. Each
     * round first tries the device address the listener saved, then every bonded device in turn,
     * and stops at the first that takes the message. Returns whether any send worked.
     */
    public static boolean startPCBluetoothSync()
    {
        boolean bSuccess = false;
        String sAddress = null;
        
        if(App.DB != null)
            sAddress = App.DB.getPrefStr("bluetoothDeviceAddress", null);
        
        Log.d("WifiSync", "startPCBluetoothSync() START");
        for(int i = 0; i < 3 && !bSuccess; i++) // Only trying a fixed number of times
        {
            // Wait between the tries, but none before the first
            if(i > 0)
            {
                Log.d("WifiSync", "startPCBluetoothSync() On try #" + (i + 1));
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // Empty
                }
            }
            
            // Without an adapter a round does nothing, so all three rounds fail.
            if(DejaLink.m_bluetoothAdapter != null)
            {
                if(sAddress != null)
                {
                    try
                    {
                        Log.d("WifiSync", "Sending broadcast to last connected bluetooth device: " + sAddress);
                        BluetoothDeviceHelper device = DejaLink.m_bluetoothAdapter.getRemoteDevice(sAddress);
                        bSuccess = sendPCBroadcastToDevice(device);
                    }
                    catch(Exception e)
                    {
                        // If the last device can't be reached, continue with the others
                        Log.d("WifiSync", "startPCBluetoothSync() - Last device not available, scanning others");
                    }
                }
                else
                    Log.d("WifiSync", "No stored bluetooth address for last sync, scanning others");
                
                // The bonded devices are scanned only after the saved device failed or none was
                // saved.
                if(!bSuccess)
                {
                    Log.d("WifiSync", "Looping through available devices and sending broadcast to each");
                    ArrayList<BluetoothDeviceHelper> pairedDevices = DejaLink.m_bluetoothAdapter.getBondedDevices();
                    int iNumDevices = pairedDevices.size();
                    Log.d("WifiSync", "Found " + iNumDevices + " paired bluetooth devices");
                    
                    if(Log.isEnabled())
                    {
                        for(int iDevice = 0; iDevice < iNumDevices; iDevice++) 
                        { 
                            BluetoothDeviceHelper device = pairedDevices.get(iDevice);
                            Log.d("WifiSync", "Device: " + device.getName() + " [" + device.getAddress() + "]");
                        }
                    }
                    
                    for(int iDevice = 0; iDevice < iNumDevices; iDevice++) 
                    { 
                        BluetoothDeviceHelper device = pairedDevices.get(iDevice);
                        bSuccess = sendPCBroadcastToDevice(device);
                        // Return at the first device that works instead of trying all of them
                        if(bSuccess)
                        {
                            Log.d("WifiSync", "Device succeeded: " + device.getName() + " [" + device.getAddress() + "]");
                            break;
                        }
                    }
                }
            }
        }

        Log.d("WifiSync", "startPCBluetoothSync() DONE");
        
        return(bSuccess);
    }
    
    /**
     * Connects to the peer's listener service, writes this device's Bluetooth address as text and
     * closes the connection. Any exception is logged, the handles are closed, and the result is
     * false.
     */
    private static boolean sendPCBroadcastToDevice(BluetoothDeviceHelper device)
    {
        boolean bSuccess = false;
        BluetoothSocketHelper btClientSocket = null;
        OutputStream dos = null;
        
        try
        {
            btClientSocket = device.createRfcommSocketToServiceRecord(BLUETOOTH_UUID_SECURE_LISTENER);
            // This next line will block until the PC accepts the socket connection
            btClientSocket.connect();
            
            OutputStream cStream = btClientSocket.getOutputStream();
            dos = cStream;

            Log.d("WifiSync", "sendPCBroadcastToDevice() Sending start sync message to PC (" + device.getName() + ") [" + device.getAddress() + "]");
            String sMessage = DejaLink.m_bluetoothAdapter.getAddress();
            // From SDK 23, or when the adapter reports no address or the fixed placeholder, the
            // address the peer sent as BLUETOOTHADDRESS at logon is used instead. With none saved
            // the reported value is sent as is; if that is null, the write throws and the attempt
            // fails.
            if(App.GetSdkVersion() >= 23 || sMessage == null || sMessage.equalsIgnoreCase("02:00:00:00:00:00") ) // Android 6+ may not return our own address, so use the last one stored
            {        
                String sLastAddress = App.getPrefStr("bluetoothAddress");
                if(sLastAddress == null || sLastAddress.length() <= 0)
                    Log.d("WifiSync","Unknown bluetooth address, must start sync from PC at least once");
                else
                    sMessage = sLastAddress;
            }
            
            dos.write(sMessage.getBytes());
            dos.close();
            dos = null;

            btClientSocket.close();
            bSuccess = true;
        }
        catch(Exception e)
        {
            String errorMessage = "sendPCBroadcastToDevice() device: " + device.getName() + " [" + device.getAddress() + "]";
            Log.e("WifiSync", errorMessage, e);

            // Clean up whatever is still open
            try
            {
                if(dos != null)
                    dos.close();
                if(btClientSocket != null)
                    btClientSocket.close();
            }
            catch(Exception e2)
            {
                // Empty
            }
        }
        
        return(bSuccess);
    }

    /**
     * Runs startPCBluetoothSync on a new thread and reports 1 or 0 through the callback. The
     * returned value is always true and does not wait for the outcome.
     */
    public static boolean startPCBluetoothSyncThread(final DejaLink.GenericCallback cOnCompleteCallback)
    {
        Thread cThread;
        boolean bSuccess = true;
        
        cThread = new Thread(new Runnable()
        {
            public void run()
            {
                boolean bSuccess = startPCBluetoothSync();
                if(cOnCompleteCallback != null)
                {
                    if(bSuccess)
                        cOnCompleteCallback.onComplete(1);
                    else
                        cOnCompleteCallback.onComplete(0);
                }
            }
        });
        
        cThread.start();
        
        return(bSuccess);
    }

    /**
     * Maps one letter, in any case, to the type code used by the attachment and deleted-record
     * calls: A 1, D 2, T 3, M 4, H 7, O 9. Anything else, including strings longer than one
     * letter, gives 0, which the attachment handlers treat as invalid.
     */
    protected int conduitStringToRecordType(String sConduit)
    {
        int iType = 0;
     
        if(sConduit != null && sConduit.length() == 1)
        {
            if(sConduit.equalsIgnoreCase("A"))
                iType = 1;
            else if(sConduit.equalsIgnoreCase("D"))
                iType = 2;
            else if(sConduit.equalsIgnoreCase("T"))
                iType = 3;
            else if(sConduit.equalsIgnoreCase("M"))
                iType = 4;
            else if(sConduit.equalsIgnoreCase("H"))
                iType = 7;
            else if(sConduit.equalsIgnoreCase("O"))
                iType = 9;
        }
        
        return(iType);
    }
    
    /**
     * Looks up the local id for a peer id through PPPSync; 0 when there is no PPPSync.
     */
    protected long getRecordID(int iRecordType, String sPPPID)
    {
        long lId = 0;

        if(m_cPPPSync != null)
            lId = m_cPPPSync.getAutoIdFromPPPId(iRecordType, sPPPID);
        
        return(lId);
    }
    
    /**
     * Read by other code to see when either loop last handled a command.
     */
    public static long getLastWifiCommandTime()
    {
        return(m_lLastClxWifiCommandTime);
    }
    
    private Context getContext()
    {
        return(m_cContext);
    }
    
    /**
     * True when the saved peer build is 2 to 5999, the saved product code contains '50', or the
     * 'debugShowMore' pref is 1. It selects the short broadcast message in sendBroadcastSync.
     */
    private static boolean isCL50(Context cContext)
    {
        boolean bReturn = false;
    
        long lBuildNumber = App.getPrefLong(cContext, "pcBuildNum");
        String sProductCode = App.getPrefStr(cContext, "clProductCode");

        if(lBuildNumber > 1 && lBuildNumber < 6000)
            bReturn = true;
    
        if(sProductCode != null && sProductCode.indexOf("50") >= 0)
            bReturn = true;
    
        // Debug flag forces true
        if(App.getPrefLong(cContext, "debugShowMore") == 1)
            bReturn = true;
    
        return bReturn;
    }
    
    /** Starts the AutoSyncWorker. */
    public static void startWifiDelayedBroadcastTimer(Context cContext)
    {
        AutoSyncWorker.startAutoSyncWorker(cContext);
    }

	/**
	 * A handler's reply: HTTP status, body bytes, and whether the body is binary, which picks the
	 * encryption format.
	 */
	public static class ClxCommandResponse
	{
		public int     m_iResponseCode = 0;
		public byte[]  m_cbPost        = null;
		public boolean m_bPostIsBinary = false;

	    /**
	     * Encrypts the body in place with the session key. The plaintext is a 4-byte checksum
	     * followed by the body, zero-padded to a multiple of 16 bytes. Text bodies become
	     * ENCRYPTED_FLAG plus lowercase hex of the ciphertext; binary bodies become the 4-byte
	     * binary marker plus raw ciphertext. Returns false, changing nothing, when there is no
	     * body.
	     */
	    public boolean encrypt(String sPassword)
        {
            byte[] cbSig    = new byte[4];
            byte[] cbToSend = null;

            if (m_cbPost != null)
            {
                int iDataSize = m_cbPost.length;
                int iSigSize  = 4;
                int iAlignedSize = 0;
                int iEncryptedArraySize = 0;

                // Data is aligned to the 16 byte AES block size
                if (m_bPostIsBinary == false)
                {
                    // Example: a 10-byte body plus 4 checksum bytes is 14, padded by 2 to 16. As
                    // text the result is 8 + 32 = 40 bytes; as binary it is 4 + 16 = 20.
                    int iDataWithSigSize = iDataSize + iSigSize;
                    int iMod = iDataWithSigSize % 16;
                    int iNeededToAlign = (iMod == 0) ? 0 : (16 - iMod); 
  
                    // The array needs to be aligned and the Sig prefixed
                    iAlignedSize = iDataWithSigSize + iNeededToAlign;
                    iEncryptedArraySize = iAlignedSize * 2 + ENCRYPTED_FLAG.length;
                }
                else
                {
                    int iDataWithSigSize = iDataSize + iSigSize;
                    int iMod = iDataWithSigSize % 16;
                    int iNeededToAlign = (iMod == 0) ? 0 : (16 - iMod); 
  
                    // The array needs to be aligned and the Sig prefixed
                    iAlignedSize = iDataWithSigSize + iNeededToAlign;
                    iEncryptedArraySize = iAlignedSize;
                    iEncryptedArraySize += 4;
                }

                byte cbDataCopy[] = new byte[iAlignedSize];
                System.arraycopy(m_cbPost, 0, cbDataCopy, iSigSize, m_cbPost.length);

                // Generate the checksum
                int   iTmp = 0;
                int   iSum = 0;
                // The checksum slot is still zero while summing, so the sum covers body and
                // padding. Each 4-byte word goes through swabInt and the int sum may wrap. decrypt
                // recomputes it the same way from index 4.
                for (int i = 0; i < cbDataCopy.length; i += 4)
                {
                    iTmp = Helper.byteArrayToInt(cbDataCopy, i);
                    iTmp = Helper.swabInt(iTmp);
                    iSum += iTmp;
                }
                Helper.intToByteArray(Helper.swabInt(iSum), cbSig, 0);

                System.arraycopy(cbSig, 0, cbDataCopy, 0, cbSig.length);

                // The cipher gets the whole aligned buffer. The copy below takes exactly
                // iAlignedSize bytes of its output.
                byte[] cbBytes = AESEncrypt.encrypt(sPassword, cbDataCopy, 0, cbDataCopy.length);

                if (m_bPostIsBinary == false)
                {
                    byte[] cbPrefixed = new byte[iEncryptedArraySize];
    
                    // We need to return our encrypted data as hex digits so they
                    // can be placed in a string
                    System.arraycopy(ENCRYPTED_FLAG, 0, cbPrefixed, 0, ENCRYPTED_FLAG.length);
                    for (int i = 0; i < iAlignedSize; i++)
                    {
                        // Each ciphertext byte becomes two lowercase hex digits, high half first,
                        // e.g. 0x3A becomes '3a'.
                        cbPrefixed[i * 2 + ENCRYPTED_FLAG.length]     = (byte) "0123456789abcdef".charAt((cbBytes[i] & 0xF0) >> 4);
                        cbPrefixed[i * 2 + ENCRYPTED_FLAG.length + 1] = (byte) "0123456789abcdef".charAt( cbBytes[i] & 0x0F);
                    }
                    cbToSend = cbPrefixed;
                }
                else
                {
                    byte[] cbPrefixed = new byte[iEncryptedArraySize];
    
                    System.arraycopy(ENCRYPTED_FLAG_BINARY, 0, cbPrefixed, 0, ENCRYPTED_FLAG_BINARY.length);
                    System.arraycopy(cbBytes, 0, cbPrefixed, ENCRYPTED_FLAG_BINARY.length, iAlignedSize);
                    cbToSend = cbPrefixed;
                }

                // The body is replaced, so a second call would wrap the ciphertext again.
                // serverLoop calls it once per response.
                m_cbPost = cbToSend;

                return true;
            }

            return false;
        }
	}

	/**
	 * One parsed request: request-line parts, header text and body bytes, decrypted in the
	 * constructor when a key is given. m_bInputError marks a request that failed to arrive.
	 * m_bEncrypted and m_bDecryptionResult tell whether a marker was found and whether the
	 * checksum matched.
	 */
	protected static class HttpCommand
	{
		public static final String ENCODING = "UTF-8";

		public static final String COMMAND_GET  = "GET";
		public static final String COMMAND_POST = "POST";

		public String m_sCommand = null;
		public String m_sTarget  = null;
		public String m_sVersion = null;
		public String m_sHeader  = null;

		public byte[] m_cbPost   = null;

		public boolean m_bEncrypted        = false;
		/**
		 * Starts true, so requests without a marker count as decrypted.
		 */
		public boolean m_bDecryptionResult = true;
		public boolean m_bInputError       = false;

		/**
		 * Cancel flag shared by all instances. Cancel() sets it and each new HttpCommand clears
		 * it.
		 */
		protected static boolean m_bCancel = false;

		/**
		 * Reads the whole request first, then decrypts. A null or empty key skips decryption,
		 * leaving a marked body as sent and m_bEncrypted false.
		 */
		public HttpCommand(InputStream inputStream, String sKey)
		{
		    m_bCancel = false;
		    parseInput(inputStream);
		    
		    // Decrypt if a key was given
		    if (sKey != null && sKey.length() > 0)
		        decrypt(sKey);
		}

		/**
		 * Called from WifiSync.cancel() on another thread to end a parse that is still waiting for
		 * its first bytes.
		 */
		public static void Cancel()
		{
		    m_bCancel = true;
		}
		
		/**
		 * Fills the request fields from the stream. Any exception, including a read that returned
		 * no data, sets m_bInputError.
		 */
		protected void parseInput(InputStream inputStream)
		{
			// The helper reads the whole request into memory at construction, so available() below
			// counts unread buffered bytes, not data waiting on the socket.
			ByteStreamHelper helper = new ByteStreamHelper(inputStream);
			String           sLine  = null;
			ByteArrayOutputStream postDataStream = new ByteArrayOutputStream();
			byte[] cbTemp = new byte[1024];
			int    iPostSize      = 0;
			int    iWaitAttempts  = 0;
			int    iReadAttempts  = 0;
			int    iAvailable     = 0;
			int    iContentLength = 0;

			Log.setLogStage(1);

			try
			{
			    // No data at all counts as an input error through the catch below.
			    if (helper.m_cbData == null)
			        throw new IOException("No input data received");
			    iAvailable = helper.available();
                // With nothing buffered it sleeps 100 ms per try, up to 30 tries (3 s), and from
                // the fifth try on also attempts readLine. A cancel returns with every field still
                // null and no input error set.
                while (iAvailable == 0 && iWaitAttempts < 30 && sLine == null)
                {
                    Thread.sleep(100);

                    if (m_bCancel)
                        return;

                    iWaitAttempts++;
                    
                    iAvailable = helper.available();
                 
                    // After the first few waits try to read the request line each time
                    if (iWaitAttempts >= 5)
                        sLine = helper.readLine();
                }

				if (iWaitAttempts == 30)
					Log.d("WifiSync", "parseInput() - Timeout waiting for header");

				// Retrieve and parse the request line, which may be missing
				if (sLine == null)
				    sLine = helper.readLine();

				if (sLine != null)
				{
					// The request line splits on single spaces into command, target and version,
					// e.g. 'POST /clx_list HTTP/1.1' gives POST, /clx_list and HTTP/1.1.
					String[] asParts = sLine.split(" ");
					if (asParts != null)
					{
						if (asParts.length >= 1)
							m_sCommand = asParts[0];
						if (asParts.length >= 2)
							m_sTarget = asParts[1];
						if (asParts.length >= 3)
							m_sVersion = asParts[2];
					}
				}

				Log.setLogStage(2);
				// Read the header lines
				sLine = helper.readLine();
				// Header lines are joined with CRLF until a blank line or the end of data.
				while ((sLine != null) && (sLine.length() > 0))
				{
					if ((m_sHeader == null) || (m_sHeader.length() == 0))
						m_sHeader = sLine;
					else
						m_sHeader += "\r\n" + sLine;

					sLine = helper.readLine();
				}

				Log.setLogStage(3);
				// Now retrieve the content length if any
				if (m_sHeader != null)
				{
					String[] asHeaderParts = m_sHeader.split("\r\n");
					int      iNumParts     = asHeaderParts.length;

					for (int i = 0; i < iNumParts; i++)
					{
						// 'CONTENT-LENGTH:' is 15 characters, so the number starts at index 15.
						// The name matches in any case, and a non-numeric value throws and marks
						// an input error.
						if (asHeaderParts[i].toUpperCase().startsWith("CONTENT-LENGTH:"))
						{
							iContentLength = Integer.parseInt(
									asHeaderParts[i].substring(15).trim());
							break;
						}
					}
				}

				Log.setLogStage(4);
				if (m_sCommand == null)
					Log.d("WifiSync", "parseInput() - m_sCommand is NULL");
				if (m_sTarget == null)
					Log.d("WifiSync", "parseInput() - m_sTarget is NULL");
				if (m_sVersion == null)
					Log.d("WifiSync", "parseInput() - m_sVersion is NULL");
				if (m_sHeader == null)
					Log.d("WifiSync", "parseInput() - m_sHeader is NULL");

				Log.setLogStage(5);
				iAvailable = helper.available();
				// A POST with nothing left after the headers waits up to 60 s, in 1 s steps, for
				// available() to turn nonzero.
				if ((0 == iAvailable) && (m_sCommand != null) &&
						m_sCommand.equalsIgnoreCase(COMMAND_POST))
				{
					iReadAttempts = 0;
					while ((iAvailable == 0) && (iReadAttempts < 60))
					{						
						Thread.sleep(1000);

						iReadAttempts++;
						iAvailable = helper.available();
					}
				}
				
				// Read the posted data
				Log.setLogStage(6);
				// Copies the rest of the buffer into the body in 1024-byte chunks.
				while (iAvailable > 0)
				{
					iPostSize = helper.read(cbTemp);
					postDataStream.write(cbTemp, 0, iPostSize);
					iAvailable = helper.available();

					iReadAttempts = 0;
					while ((iAvailable == 0) && (iContentLength > 0) &&
							(postDataStream.size() < iContentLength) &&
							(iReadAttempts < 60))
					{
						Thread.sleep(1000);

						iReadAttempts++;
						iAvailable = helper.available();						
					}
				}

				Log.setLogStage(7);
				// Set the post data array
				if ((0 != iContentLength) &&
						(iContentLength != postDataStream.size()))
				{
					Log.d("WifiSync", "parseInput() - WARNING!! Content length/post data size mismatch: " + iContentLength + " vs " + postDataStream.size());
				}				
				// A length mismatch is only logged; the body is kept as received.
				m_cbPost = postDataStream.toByteArray();
				
				Log.setLogStage(8);
			}
			catch(Exception e)
			{
				Log.e("WifiSync", "parseInput()", e);
				Log.d("WifiSync", "Expected Content-Length: " + iContentLength);
				if (postDataStream.size() > 0)
					Log.d("WifiSync", "Received: " + postDataStream.size() + " bytes");
				else
					Log.d("WifiSync", "Received: 0 bytes");

				Log.d("WifiSync", "Available: " + iAvailable);
                m_bInputError = true;
			}
			
			Log.setLogStage(0);
		}

		/**
		 * Returns the target after the last '/', the whole target when it has none, or null when
		 * there is no target. '/' alone gives an empty string, which the listener treats as a
		 * probe.
		 */
		protected String getTargetLastPortion()
		{
			if (null != m_sTarget)
			{
				int iLastSlash = m_sTarget.lastIndexOf('/');
				if (iLastSlash >= 0)
				{
					return m_sTarget.substring(iLastSlash + 1);
				}

				return m_sTarget;
			}

			return null;
		}

		public String getPostAsString()
		{
			return getPostAsString(ENCODING);
		}
		public String getPostAsString(String sEncoding)
		{
			return getPostAsString(sEncoding, -1, -1);
		}
		/**
		 * With both values -1 the whole body is decoded, minus trailing NULs when the last byte is
		 * NUL, e.g. 'a=1' followed by two NULs decodes as 'a=1'. Any other negative offset or
		 * length decodes the whole body as is. A decode error, including a null body, is logged
		 * and gives null.
		 */
		public String getPostAsString(String sEncoding, int iOffset, int iLength)
		{
			String sPostData = null;

			try
			{
			    if ((m_cbPost != null) && 
			        (iLength == -1) &&
			        (iOffset == -1))
			    {  
	                // If the last byte is a NUL terminator then leave out all trailing NULs
	                if (m_cbPost[m_cbPost.length - 1] == 0)
	                {
	                    int iPos = m_cbPost.length - 1;
	                    while ((iPos >= 0) && (m_cbPost[iPos] == 0))
	                        iPos--;
	                    
	                    iPos++;
	                    
	                    iLength = iPos;    
	                    iOffset = 0;
	                }
			    }
				
				if ((iOffset < 0) || (iLength < 0))
					sPostData = new String(m_cbPost, sEncoding);
				else
					sPostData = new String(m_cbPost, iOffset, iLength, sEncoding);
			}
			catch(Exception e)
			{
				Log.e("WifiSync", "getPostAsString()", e);
			}

			return sPostData;
		}

        /**
         * Index just past the first NUL byte, or -1 when there is none or no body, e.g. 'ID=5',
         * NUL, then data gives 5.
         */
        public int getPostBinaryLocation()
        {
            boolean bFound = false;
            int iLocation = 0;

            if (m_cbPost != null)
            {
                for (iLocation = 0; iLocation < m_cbPost.length; iLocation++)
                {
                    if (m_cbPost[iLocation] == 0)
                    {
                        bFound = true;
                        break;
                    }
                }
            }
            
            if (bFound == false)
                iLocation = -1;
            else
                iLocation++;

            return iLocation;            
        }
        
		/**
		 * Detects the format by prefix: the 4-byte binary marker first, else ENCRYPTED_FLAG with
		 * hex after it. Bodies of 4 bytes or less, or without a marker, stay plaintext. After
		 * decryption it recomputes the checksum from byte 4; a match strips the 4 checksum bytes,
		 * a mismatch sets m_bDecryptionResult false and leaves the decrypted buffer in place.
		 */
		public boolean decrypt(String sPassword)
		{
			byte[] cbDecrypted = null;
			byte[] cbSigArray  = new byte[4];
			
			m_bEncrypted = false;
			m_bDecryptionResult = true;

			if (m_cbPost != null)
			{
				Log.d("WifiSync", "decrypt() START");

				// If we have a large buffer check for our encrypted flag at the
				// start of the buffer
				int iDataSize = m_cbPost.length;
				if (iDataSize > ENCRYPTED_FLAG_BINARY.length)
				{
					m_bEncrypted = true;

					int i = 0;
			    	boolean bBinary = true;
					for (i = 0; i < ENCRYPTED_FLAG_BINARY.length; i++)
					{
						if (m_cbPost[i] != ENCRYPTED_FLAG_BINARY[i])
						{
							bBinary      = false;
							m_bEncrypted = false;
							break;
						}
					}

					if (m_bEncrypted == false)
					{
				    	bBinary      = false;
						m_bEncrypted = true;
		                for (i = 0; i < ENCRYPTED_FLAG.length; i++)
		                {
	                        if ((i >= iDataSize) || (m_cbPost[i] != ENCRYPTED_FLAG[i]))
	                        {
	                            m_bEncrypted = false;
	                            break;
	                        }
		                }
					}

					if (m_bEncrypted == true)
				    {
				        int iDataSizeNoSig = 0;
				        
				        if (bBinary == false)
				        {
    						// Everything is encrypted, so get the encrypted length by dividing
	    					// the current posted data array by 2 (since it was stored hex encoded)
		    				int iEncryptedLength = (iDataSize - ENCRYPTED_FLAG.length) / 2;
			    			// The ciphertext is half of what follows the 8-byte marker. Hex pairs
			    			// are read at (i + 4) * 2, which equals 8 + 2i, so i = 0 reads bytes 8
			    			// and 9.
			    			byte[] cbEncrypted = new byte[iEncryptedLength];

				    		// Move each hex portion (2 characters each) to our cbEncrypted buffer
				    		// and set each bytes value by converting the string of hex characters to
				    		// a single byte value
					    	for (i = 0; i < cbEncrypted.length; i++)
						    	cbEncrypted[i] = hexToByte(m_cbPost[(i + ENCRYPTED_FLAG.length / 2) * 2], m_cbPost[(i + ENCRYPTED_FLAG.length / 2) * 2 + 1]);
						    m_cbPost = cbEncrypted;
						    
						    iDataSizeNoSig = m_cbPost.length;
				        }
				        else
				        {
				            int iEncryptedLength = iDataSize - ENCRYPTED_FLAG_BINARY.length;
				            byte[] cbEncrypted = new byte[iEncryptedLength];
				            // Offset 4 is the binary marker's length, and the ciphertext is
				            // everything after it.
				            System.arraycopy(m_cbPost, 4, cbEncrypted, 0, iEncryptedLength);
                            m_cbPost = cbEncrypted;
                            
                            iDataSizeNoSig = m_cbPost.length;
				        }

						cbDecrypted = AESEncrypt.decrypt(sPassword, m_cbPost, 0, iDataSizeNoSig);

						m_cbPost = cbDecrypted;

					    // Read the signature
					    Helper.CopyArray(m_cbPost, 0, cbSigArray.length, cbSigArray, 0);
					    
					    int iActualSig = Helper.swabInt(Helper.byteArrayToInt(cbSigArray, 0));

	                    int iCalcSig = 0;
	                    int iTmp = 0;
	                    
	                    // Same checksum as encrypt: swabInt of each 4-byte word after the checksum
	                    // slot, summed with int wrap-around.
	                    for (i = 4; i < iDataSizeNoSig; i += 4)
	                    {
	                        iTmp = Helper.swabInt(Helper.byteArrayToInt(m_cbPost, i));
                            iCalcSig += iTmp;
	                    }
	                    
	                    // If the signature is good then remove it, otherwise we had an error
	                    if (iActualSig == iCalcSig)
	                    {
	                        byte[] cbStriped = new byte[iDataSizeNoSig - 4];
	                        System.arraycopy(m_cbPost, 4, cbStriped, 0, cbStriped.length);
                            m_cbPost = cbStriped;
	                    }
	                    else
	                    {
	                        m_bDecryptionResult = false;
	                    }
					}
				}

				Log.d("WifiSync", "decrypt() END");
			}

			return m_bDecryptionResult;
		}

		/**
		 * Combines two hex digit bytes, e.g. '3' and 'a' give 0x3A.
		 */
		protected static byte hexToByte(byte b1, byte b2)
		{
			return (byte) ((hexToByte(b1) << 4) | hexToByte(b2));
		}

		/**
		 * Accepts 0 to 9, A to F and a to f. Any other byte is returned unchanged rather than
		 * raising an error.
		 */
		protected static byte hexToByte(byte b)
		{
			if (b == '0') return 0x00;
			if (b == '1') return 0x01;
			if (b == '2') return 0x02;
			if (b == '3') return 0x03;
			if (b == '4') return 0x04;
			if (b == '5') return 0x05;
			if (b == '6') return 0x06;
			if (b == '7') return 0x07;
			if (b == '8') return 0x08;
			if (b == '9') return 0x09;
			if (b == 'A') return 0x0A;
			if (b == 'B') return 0x0B;
			if (b == 'C') return 0x0C;
			if (b == 'D') return 0x0D;
			if (b == 'E') return 0x0E;
			if (b == 'F') return 0x0F;
			if (b == 'a') return 0x0A;
			if (b == 'b') return 0x0B;
			if (b == 'c') return 0x0C;
			if (b == 'd') return 0x0D;
			if (b == 'e') return 0x0E;
			if (b == 'f') return 0x0F;
			return b;
		}
	}

	protected static class HttpStreamHelper
	{
		protected InputStream         m_stream       = null;
		protected ByteArrayOutputStream m_buffer       = new ByteArrayOutputStream();
		protected int                 m_iPos         = 0;
		protected int                 m_iCount       = 0;
		protected byte[]              m_cbData       = null;

		public HttpStreamHelper(InputStream stream)
		{
			m_stream = stream;
		}

		protected void readToBuffer()
		{
			// Just exit if we don't have a stream
			if (null == m_stream) return;

			byte[] cbBuffer = new byte[1024];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int iRead = 0;

			try
			{
				if (null != m_cbData)
					buffer.write(m_cbData, m_iPos, m_cbData.length - m_iPos);

				iRead = m_stream.read(cbBuffer);
				if (iRead > 0) buffer.write(cbBuffer, 0, iRead);

				m_buffer = buffer;
				m_cbData = m_buffer.toByteArray();
				m_iCount = m_cbData.length;
				m_iPos   = 0;
			}
			catch(IOException ie)
			{
				Log.e("WifiSync", "HttpStreamHelper.readToBuffer()", ie);
			}
		}

		public String readLine()
		{
			String sRet = null;
			int    iEnd = -1;

			// First find the next \r, \n or \r\n
			for (int i = m_iPos; i < m_iCount; i++)
			{
				if ((m_cbData[i] == '\r') ||
						(m_cbData[i] == '\n'))
				{
					if (m_iPos == i)
						sRet = "";
					else
						sRet = new String(m_cbData, m_iPos, i - m_iPos);

					iEnd = i + 1;
					if (iEnd < m_iCount)
					{
						// A \r\n pair ends the line as one terminator
						if (m_cbData[i] == '\r')
						{
							if (m_cbData[i + 1] == '\n')
								iEnd = i + 2;
						}
					}

					break;
				}
			}

			if (iEnd >= 0)
				m_iPos = iEnd;

			return sRet;
		}

		public int read(byte[] cbData)
		{
			int iRet  = cbData.length;
			int iTemp = m_iCount - m_iPos;

			if (iTemp < iRet)
				iRet = iTemp;

			System.arraycopy(m_cbData, m_iPos, cbData, 0, iRet);

			m_iPos += iRet;

			return iRet;
		}

		public int available()
		{
			return m_iCount - m_iPos;
		}
	}

	/**
	 * Reads a whole request from a stream into one byte array up front, then serves lines and
	 * bytes from it. HttpCommand.parseInput uses it, so parsing never touches the socket again.
	 */
	protected static class ByteStreamHelper
	{
		protected byte[] m_cbData = null;
		protected int    m_iPos   = 0;
		protected int    m_iCount = 0;

		public ByteStreamHelper(byte[] cbData)
		{
			m_cbData = cbData;
			m_iPos   = 0;
			if (m_cbData != null)
				m_iCount = m_cbData.length;
			else
				m_iCount = 0;
		}

		/**
		 * The constructor blocks on the network until getBytesFromInputStream decides the request
		 * is complete.
		 */
		public ByteStreamHelper(InputStream inputStream)
		{
			this(getBytesFromInputStream(inputStream));
		}

		/**
		 * Reads until the blank line ending the header has been seen and, when the header has a
		 * Content-Length, until that many body bytes have arrived. Returns null on a null stream
		 * or on any exception, such as a socket read timeout.
		 */
		public static byte[] getBytesFromInputStream(InputStream inputStream)
		{
			byte[] cbResponse = null;
			byte[] cbTemp = null;

			if (null == inputStream)
			{
				Log.d("WifiSync", "getBytesFromInputStream() failed, null stream");
				return cbResponse;
			}

			cbTemp = new byte[1024];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			int iRead = 0;
			int iAvailable = 0;
			int iAttempts = 0;
			boolean bFoundHeader = true;

			try
			{
				Log.d("WifiSync", "Retrieving data from input stream");				
				iAvailable = inputStream.available();
				iAttempts  = 0;
				// Waits up to 60 tries of 100 ms (6 s) for the first bytes. Without them it still
				// makes a blocking read and marks the header as late.
				while ((iAvailable == 0) && (iAttempts < 60))
				{
					Thread.sleep(100);

					iAttempts++;
					iAvailable = inputStream.available();				 
				}

				if (iAttempts == 60)
				{
					Log.d("WifiSync", "getBytesFromInputStream() - Timeout waiting for header");
					bFoundHeader = false;
				}
				
				// Retrieve the first chunk of data from the stream
				Log.d("WifiSync", "Retrieving some data from stream");
				iRead = inputStream.read(cbTemp, 0, cbTemp.length);
                Log.d("WifiSync", "Read " + iRead + " bytes so far");

				int iPostDataPos   = -1;
				int iContentLength = -1;
				int iPostDataSize  = 0;
				int iNewLines      = 0;
				while (iRead > 0)
				{
				    outputStream.write(cbTemp, 0, iRead);
				    
				    iAvailable = inputStream.available();
				    
				    if (iPostDataPos == -1)
				    {
				        // Look for the blank line that ends the header
				        Log.d("WifiSync", "Finding header");
				        
				        // The header ends at two line breaks in a row, a CRLF counting as one.
				        // 'Host: x', CRLF, CRLF, 'body' gives iPostDataPos at the index of 'b',
				        // 11. The counter lives outside the chunk loop, so a pair split across two
				        // reads still counts.
				        for (int i = 0; i < iRead; i++)
				        {
				            if ((cbTemp[i] == 13) || (cbTemp[i] == 10))
				            {
				                iNewLines++;

				                // Check for \r\n and skip it
				                if (((i + 1) < iRead) && (cbTemp[i] == 13) && (cbTemp[i + 1] == 10))
				                    i++;
				            }
				            else
				            {
				                iNewLines = 0;
				            }
				                
				            if (iNewLines >= 2)
				            {
				                iPostDataPos = outputStream.size() - iRead + i + 1;
				                break;
				            }
				        }

				        if (iPostDataPos >= 0)
				        {
                            String sHeader = new String(outputStream.toByteArray(), 0, iPostDataPos);
                            Log.d("WifiSync", "End of header at position " + iPostDataPos + "\r\n" + sHeader);
                            
                            // Content-Length is found by a case-insensitive search in the header
                            // and read up to the end of its line. A non-numeric value throws, so
                            // the whole read returns null.
                            int iContentStart = sHeader.toUpperCase().indexOf("CONTENT-LENGTH:");
                            if (iContentStart >= 0)
                            {
                                int j;
                                for (j = iContentStart; j < sHeader.length(); j++)
                                {
                                    if (sHeader.charAt(j) == '\r' || sHeader.charAt(j) == '\n')
                                        break;
                                }
                                
                                if (j >= sHeader.length())
                                    j = 0;
                                
                                if (j >= 0)
                                {
                                    iContentStart += 15;
                                    String sLength = sHeader.substring(iContentStart, j).trim();
                                    iContentLength = Integer.parseInt(sLength);
                                    
                                    Log.d("WifiSync", "Content-Length: " + iContentLength);
                                }
                            }
				        }
				        else
				        {
				            Log.d("WifiSync", "Failed to find end of header");
				        }
				    }

				    Log.d("WifiSync", "Read " + iRead + " bytes (" + iAvailable + " available)");
				    
                    // Once a length is known, the body size is everything after the header end.
                    // Reading stops when the stream has nothing more available, the header came in
                    // time or the last read was short of 1024 bytes, and the body is complete or
                    // has no length. A 3000-byte announced body keeps reading until all 3000 bytes
                    // are in.
                    if (iContentLength > 0)
                        iPostDataSize = outputStream.size() - iPostDataPos;

                    // Stop once nothing more is waiting and all of the expected post data is in
                    if ((iAvailable <= 0) &&
                    	((bFoundHeader == true) || (iRead != cbTemp.length)) &&
				        ((iContentLength <= 0) || (iPostDataSize >= iContentLength)))
                    {
                        iRead = 0;
                    }
				    else
			        {
                        iRead = inputStream.read(cbTemp, 0, cbTemp.length);
			        }
				}

				Log.d("WifiSync", "Input stream size: " + outputStream.size() + ", PostDataSize=" + iPostDataSize + ", ContentLength=" + iContentLength);

			}
			catch(Exception e)
			{
				Log.e("WifiSync", "getBytesFromInputStream()", e);
				Log.d("WifiSync", "Output length: " + outputStream.size());
				return null;
			}

			return outputStream.toByteArray();
		}

		/**
		 * Returns the next line without its terminator, '' for an empty line, or null when no CR
		 * or LF remains. A final line with no terminator is never returned and the position stays
		 * put. CRLF counts as one terminator, while a lone CR or LF each end a line.
		 */
		public String readLine()
		{
			String sRet = null;
			int    iEnd = -1;

			// First find the next \r, \n or \r\n
			for (int i = m_iPos; i < m_iCount; i++)
			{
				if ((m_cbData[i] == '\r') ||
						(m_cbData[i] == '\n'))
				{
					if (m_iPos == i)
						sRet = "";
					else
						sRet = new String(m_cbData, m_iPos, i - m_iPos);

					iEnd = i + 1;
					if (iEnd < m_iCount)
					{
						// A \r\n pair ends the line as one terminator
						if (m_cbData[i] == '\r')
						{
							if (m_cbData[i + 1] == '\n')
								iEnd = i + 2;
						}
					}

					break;
				}
			}

			if (iEnd >= 0)
				m_iPos = iEnd;

			return sRet;
		}

		/**
		 * Copies up to cbData.length unread bytes and advances past them. Returns 0 once
		 * everything has been read.
		 */
		public int read(byte[] cbData)
		{
			int iRet  = cbData.length;
			int iTemp = m_iCount - m_iPos;

			if (iTemp < iRet)
				iRet = iTemp;

			System.arraycopy(m_cbData, m_iPos, cbData, 0, iRet);

			m_iPos += iRet;

			return iRet;
		}

		/**
		 * Unread bytes left in the buffered request. Nothing more arrives after construction.
		 */
		public int available()
		{
			return m_iCount - m_iPos;
		}
	}
}
