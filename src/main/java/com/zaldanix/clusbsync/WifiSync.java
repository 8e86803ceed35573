/*
 * Runs the device side of a sync link over Wi-Fi, a loopback debug socket or Bluetooth RFCOMM. A
 * static listener thread accepts one connection at a time and reads each request as an HttpCommand
 * keyed by the wireless password. It answers device-info and probe requests, and a logon ends the
 * loop and triggers onSyncStart through a Handler on the starting thread. The static flag
 * m_bListenForConnection and the thread reference m_threadConnectionListen coordinate that thread
 * with stopListeningForConnection. UDP helpers announce the device and wait for one reply, and
 * instance methods run or cancel the sync itself through serverLoop and m_cPPPSync.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.util.UUID;
import android.os.Handler;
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

/**
 * Listens for incoming sync connections over Wi-Fi or Bluetooth.
 */
public class WifiSync
{
    public static final String TAG                          = "WifiSync";
    
    protected Context           m_cContext                  = null;
    /**
     * Set by cancel(), which also forwards the cancel to m_cPPPSync when one exists and to
     * HttpCommand.
     */
    protected boolean           m_bCancel                   = false;
    protected boolean           m_bPCCanceled               = false;
    protected boolean           m_bSyncA                    = true;
    protected boolean           m_bSyncD                    = true;
    protected boolean           m_bSyncT                    = true;
    protected boolean           m_bSyncM                    = true;
    protected boolean           m_bSyncH                    = true;
    /**
     * startSync writes m_lSyncStart on this object right after initialize(), so initialize() must
     * leave it non-null.
     */
    protected PPPSync           m_cPPPSync                  = null;
    protected String            m_sPassword                 = null;

    protected boolean           m_bStageCompleteList        = false;
    protected boolean           m_bStageCompleteUpdateA     = false;
    protected boolean           m_bStageCompleteUpdateD     = false;
    protected boolean           m_bStageCompleteUpdateT     = false;
    protected boolean           m_bStageCompleteUpdateM     = false;
    protected boolean           m_bStageCompleteUpdateH     = false;
    protected int               m_iStagePercent             = 0;
    /**
     * Receives stage progress as one of the WifiSyncCallback STAGE_ codes plus a percent, and a
     * final onComplete.
     */
    public WifiSyncCallback     m_cSyncCallback             = null;
    
    protected long              m_lLastCommandTime          = 0;
    protected boolean           m_bSyncedFromAndroidDb      = false;
    protected boolean           m_bNativeSyncDone           = false;
    
    protected WifiManager.WifiLock m_cWifiLock              = null;
    protected boolean           m_bUpdateReceived           = false;
    protected String            m_sSource                   = null;
    protected int               m_iBuildNum                 = 0;
    protected int               m_iOS                       = 0;
    /**
     * The listener reads sync types this way: 3 serves on the Wi-Fi address, 6 serves on loopback
     * for debugging, and 7 serves over Bluetooth RFCOMM. Any other value binds the TCP server to
     * every local address.
     */
    protected long              m_lSyncType                 = 3;
    protected boolean           m_bUpdatedAttachmentTable   = false;
    
    private int m_iLastPercent = 0;
    
    public static final int COMMAND_TIMEOUT = 1000 * 60;                // The amount of time to wait before giving up on a command (60 seconds)
    public static final int COMMAND_TIMEOUT_LONG = 1000 * 60 * 60;      // The amount of time to wait before giving up on a command (60 minutes)
    /**
     * Default port for the three-argument startListeningForConnection; startSync uses the same
     * number 8090 through its own local constant.
     */
    public static final int SERVER_PORT = 8090;                         // The port we listen to as the server
    public static final int BROADCAST_PORT = 8091;                      // The port we broadcast from as a server (default)
    /**
     * Evaluates to 8093, the port that startListeningForBroadcast binds as a literal;
     * sendBroadcast sends from 8091 to 8092.
     */
    public static final int BROADCAST_PORT_RECEIVE = BROADCAST_PORT + 2;// The port we listen on to receive broadcast responses 
    public static final int WIFI_VERSION = 6;
    /**
     * Command targets are compared case-insensitively with the last portion of the request target.
     * The connection listener itself acts only on logon and getdeviceinfo, and it answers any
     * other non-empty target as not logged in.
     */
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
     * Each result body is "FAIL", a newline, then a reason. The listener sends the same text as
     * RESULT_INVALID_DEVICE_ID when decryption fails and as RESULT_NOT_LOGGED_IN for unknown
     * targets, both with code 401.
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
     * buildHttpResponse(int) has a reason phrase for exactly these eight codes; any other code is
     * sent with the phrase "Unknown".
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
    /**
     * Service UUID that the Bluetooth branch of the listener registers for its RFCOMM server
     * socket; the listener UUID differs from it only in the last digit of the low half.
     */
    protected static final UUID BLUETOOTH_UUID_SECURE = new UUID(-6933349434877591472L, -4875117561748615276L);
    protected static final UUID BLUETOOTH_UUID_INSECURE = new UUID(6560689590687057263L, -5736415754728154355L);
    protected static final UUID BLUETOOTH_UUID_SECURE_LISTENER = new UUID(-6933349434877591472L, -4875117561748615275L);

    /**
     * Set true by startListeningForConnection and false by stopListeningForConnection; the
     * listener thread checks it after each accepted connection and at the end of each pass.
     */
    protected static boolean m_bListenForConnection = false;
    /**
     * Non-null while a listener thread exists; a new thread is created only when this is null, and
     * the thread clears it on exit.
     */
    protected static Thread  m_threadConnectionListen  = null;
    protected static boolean m_bListenForBroadcast = false;
    protected static Thread  m_threadBroadcastListen = null;    
    
    protected static ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected static ClxSimpleDateFormat m_dtfmtCLUTC = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected static int         m_iLastBuildNum        = 0;
    protected static int         m_iLastOS              = 0;
    
    public static int iCalendarChangesFromCloud = 0;
    public static int iContactChangesFromCloud = 0;
    
    /**
     * Updated each time the listener answers a request whose target portion is non-null, including
     * the decryption-failure path only when a target was parsed.
     */
    private static long m_lLastClxWifiCommandTime = 0;
    
    /**
     * Both callbacks are posted through a Handler made on the thread that called
     * startListeningForConnection. onSyncStart runs only after a logon, and onStopListening
     * follows it each time the listener thread finishes.
     */
    public interface WifiSyncStartListener
    {
        public void onSyncStart();
        public void onStopListening();
    }
    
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
     * Returns the Wi-Fi IPv4 address as text through ipToString, or null when Wi-Fi reports
     * address 0 or the lookup throws; the listener treats null as "no Wi-Fi".
     */
    public static String getIPAddress(Context context)
    {
        String sRV = null;
        WifiInfo wifiInfo = null;
        
        try
        {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            
            wifiInfo = wifiManager.getConnectionInfo();
            // An address of 0 means Wi-Fi has no IP yet, so the method returns null rather than
            // converting it to text.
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
     * Uses the same nonzero-IP test as getIPAddress, so an SSID is returned only while the device
     * actually holds a Wi-Fi address.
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
     * Convenience form that listens on SERVER_PORT (8090).
     */
    public static void startListeningForConnection(Context context, WifiSyncStartListener syncStartListener, long lSyncType)
    {
        startListeningForConnection(context, SERVER_PORT, syncStartListener, lSyncType);
    }
	protected static final UUID 		BLUETOOTH_UUID_SECURE 			= 	new UUID(-6933349434877591472L, -4875117561748615276L);

	protected static boolean			m_bListenForConnection			=	false;
	
	protected static Thread 			m_threadConnectionListen 		=	null;

	private static long 				m_lLastClxWifiCommandTime 		= 	0;
	
	public interface 		WifiSyncStartListener
	{
		public void onSyncStart();
		public void onStopListening();
	}
	
	/**
	 * Starts a background thread that accepts connections on the given port (or over Bluetooth RFCOMM for sync type 7)
	 * and answers the clx_* commands until a logon is received or listening is stopped.
	 */
	public static void startListeningForConnection(final Context context, 
		final int iPort, 
		final WifiSyncStartListener syncStartListener, 
		final long lSyncType)
	{
		// Created on the calling thread, so that thread must have a Looper; the listener thread
		// posts its final callbacks through this handler.
		final Handler handler = new Handler();
		
		// Bluetooth mode needs the shared adapter; without it no thread starts and no callback is
		// ever posted.
		if (lSyncType == 7 && DejaLink.m_bluetoothAdapter == null)
		{
			Log.d("WifiSync", "startListeningForConnection() - failed, no bluetooth adapter set");
			return;
		}
		
		Log.d("WifiSync", "startListeningForConnection(" + iPort + ")");
		// Set before the null check, so a second call while a thread is running keeps that thread
		// listening instead of starting another one.
		m_bListenForConnection 		= 	true;
		
		if (m_threadConnectionListen == null)
		{
			m_threadConnectionListen = new Thread() 
			{
				public void run()
				{
					Log.d("WifiSync", "startListeningForConnection() thread start");

					// Key that must be used to decrypt the message
					final String sKey			=	("WIFI" + getWirelessPassword(context)).toUpperCase();
					// Deadline used by the SocketTimeoutException handler: after a minute without
					// connections the TCP server socket is closed and rebuilt on the next pass.
					long lTimeout = System.currentTimeMillis() + 60000; // 1 min
					
					// Declared outside the loop so that both the in-loop cleanup and the final
					// cleanup can close whatever is still open.
					ServerSocket serversocket 	= 	null;
					Socket socket				= 	null;
					BluetoothServerSocketHelper tmpBtServerSocket = null;
					BluetoothSocketHelper socketBtClient = null;
					OutputStream out			=	null;
					boolean bStartSync 			= 	false;

					try
					{
						String sStartIpAddress = getIPAddress(context);
						Log.d("WifiSync", "startListeningForConnection()");
						if (sStartIpAddress == null)
							Log.d("WifiSync", "No Wifi connection");

						// Set to 30000 after an IO failure in Bluetooth mode; the next pass sleeps
						// that long before trying again.
						long lTimeoutDelay = 0;
						boolean bContinue = true;
						// Counts consecutive bind failures and is reset only after a connection
						// has been answered.
						int iBindExceptionCount = 0;
						String sLastIpAddress = null;
						String sIpAddress = null;
						String sLogging = null;
						// Kept across passes; each answered request overwrites it before the
						// response is built.
						ClxCommandResponse response = null;
						while (bContinue)
						{	
							try
							{
								Log.setLogStage(0);

								// Delay after a failed Bluetooth attempt before trying again
								if (lTimeoutDelay > 0)
								{
									Log.d("WifiSync", "Waiting for " + lTimeoutDelay + " before trying to re-establish connection");
									Thread.sleep(lTimeoutDelay);
									lTimeoutDelay = 0;
									
									Log.d("WifiSync", "Attempting to re-establish connection");
								}
								
								// Warn if the IP address has changed since the last pass
								sIpAddress = getIPAddress(context);
								// Both addresses must be known before they are compared, so the
								// first pass and passes without Wi-Fi never warn.
								if (sIpAddress != null && sLastIpAddress != null)
								{	
									if (sIpAddress.equals(sLastIpAddress) == false)
										Log.d("WifiSync", "WARNING!! IP address changed from " + sLastIpAddress + " to " + sIpAddress);
								}
								sLastIpAddress = sIpAddress;
								
								// In Wi-Fi mode with no address, any server socket bound to the
								// old address is closed and the loop polls every five seconds;
								// continue skips the accept entirely.
								if (lSyncType == 3)
								{
									if (getIPAddress(context) == null)
									{
										if (serversocket != null)
										{
											Log.d("WifiSync", "Lost Wifi connection");
											serversocket.close();
											serversocket = null;
										}
										Thread.sleep(5000);
										continue;
									}
								}
								
								if (lSyncType == 7)
								{
									// The RFCOMM server socket is created once and reused for
									// every accept until an exit or a failure closes it.
									if (tmpBtServerSocket == null)
									{
										Log.setLogStage(1);
										tmpBtServerSocket = DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth", BLUETOOTH_UUID_SECURE);
										Log.setLogStage(0);
									}
								}
								else
								{
									if (serversocket == null)
									{
										final String sIP = getIPAddress(context);
										if (lSyncType == 6)
											Log.d("WifiSync", "Aquired Debug Socket connection (port " + iPort + ")");
										else
											Log.d("WifiSync", "Aquired Wifi connection (" + sIP + ": " + iPort +")");
										// Type 3 binds to the current Wi-Fi address and type 6
										// binds to loopback only. The other types pass a null
										// address, which makes ServerSocket accept on all local
										// interfaces.
										if (lSyncType == 3)
											serversocket 				=	new ServerSocket(iPort, 0, InetAddress.getByName(sIP));
										else
											serversocket 				=	new ServerSocket(iPort, 0, lSyncType == 6 ? InetAddress.getByName("127.0.0.1") : null);
										// A five-second accept timeout lets the loop notice a stop
										// request, an address change or the one-minute idle
										// deadline.
										serversocket.setSoTimeout(5 * 1000);
										if (lSyncType == 6)
											Log.d("WifiSync", "Debug Socket allocated");
									}
								}
								
								if (lSyncType != 7 && lSyncType == 6)
									Log.d("WifiSync", "Waiting for debug connection");
								if (lSyncType == 7)
								{
									Log.setLogStage(2);
									socketBtClient = tmpBtServerSocket.accept(5 * 1000); // Timeout after 5 seconds so listening can be stopped
									Log.setLogStage(0);
								}
								else
								{
									socket 								= 	serversocket.accept(); // waits up to the socket timeout for a connection
								}
								if (lSyncType != 7 && lSyncType == 6)
									Log.d("WifiSync", "Debug connection established");
									
								// A connection accepted after a stop request falls to the next
								// branch and is closed without being answered.
								if ((socket != null || socketBtClient != null) && m_bListenForConnection == true)
								{
									if (socketBtClient != null)
									{
										// Remembers the remote Bluetooth device's address and name
										// in preferences, but only when the database is already
										// open.
										if (App.DB != null)
										{
											App.DB.setPrefStr("bluetoothDeviceAddress", socketBtClient.getRemoteDevice().getAddress());
											App.DB.setPrefStr("bluetoothDeviceName", socketBtClient.getRemoteDevice().getName());
										}
									}

									HttpCommand httpCommand = null;
									
									Log.d("WifiSync", "Received connection request");

									if (lSyncType == 7)
									{
										InputStream in = socketBtClient.getInputStream();
										// The command is built from the connection's input stream
										// with sKey; its parsed fields drive the logging and
										// dispatch below.
										httpCommand = new HttpCommand(in, sKey);
									}
									else
									{
										InputStream in = socket.getInputStream();
										httpCommand = new HttpCommand(in, sKey);
									}
									
									Log.d("WifiSync", "Command: " + httpCommand.m_sCommand);
									Log.d("WifiSync", "Target: " + httpCommand.m_sTarget);
									Log.d("WifiSync", "Version: " + httpCommand.m_sVersion);
									Log.d("WifiSync", "Header: " + httpCommand.m_sHeader);
									// A negative binary location means the whole body is text and
									// is logged whole; otherwise only the bytes before the binary
									// part are logged.
									if (httpCommand.getPostBinaryLocation() < 0)
										Log.d("WifiSync", "Body: " + new String(httpCommand.m_cbPost));
									else
										Log.d("WifiSync", "Body: " + new String(httpCommand.m_cbPost, 0, httpCommand.getPostBinaryLocation()));
									
									String sCommand = httpCommand.getTargetLastPortion();

									// An encrypted request that failed to decrypt gets 401
									// "Invalid Device ID" and is not dispatched, so its target is
									// ignored.
									if (httpCommand.m_bEncrypted == true && httpCommand.m_bDecryptionResult == false)
									{
										response = new ClxCommandResponse();
										response.m_iResponseCode	=	401;
										response.m_cbPost			=	new String("FAIL\nInvalid Device ID").getBytes();
										Log.d("WifiSync", "Failed to decrypt data packet");
									}
									else
									{
										// sLogging is declared outside the loop, so it keeps its
										// value from an earlier request when parsing returns null.
										Hashtable<String, String> hashtableArguments = parseParameters(httpCommand.getPostAsString());
										if (hashtableArguments != null)
							        		sLogging = hashtableArguments.get("LOGGING");
								        if (sLogging != null)
								        {
								        	// Only a value of "1" (case ignored) turns logging on;
								        	// nothing here turns it off.
								        	if (sLogging.equalsIgnoreCase("1") == true)
								        		App.enableLogging(true);
								        }
										
										if (sCommand != null)
										{
											// Logon is answered through onClxLogonStatic and also
											// ends the listening loop once its response has been
											// written.
											if (sCommand.equalsIgnoreCase("clx_logon"))
											{
												response = onClxLogonStatic(context, httpCommand);
												Log.d("WifiSync", "Received clx_logon command");
												
												// A logon ends listening and starts the sync
												bContinue = false;
												// Carried out of the loop into bFinalStartSync,
												// which decides whether onSyncStart is posted.
												bStartSync = true;
											}
											else if (sCommand.equalsIgnoreCase("clx_getdeviceinfo"))
											{
												response = onClxGetDeviceInfo(context, httpCommand);
												Log.d("WifiSync", "Received clx_getdeviceinfo command");
											}
											else if (sCommand.equalsIgnoreCase(""))
											{
												response = new ClxCommandResponse();
												response.m_iResponseCode 	= 	200;
												response.m_cbPost			=	context.getString(R.string.wifi_available).getBytes();
											}
											else
											{
												// Every other target gets 401, because only logon
												// and device info are allowed before a sync has
												// started.
												response = new ClxCommandResponse();
												response.m_iResponseCode 	= 	401;
												response.m_cbPost			=	new String("FAIL\nSync not logged in").getBytes();
											}
											
											m_lLastClxWifiCommandTime = System.currentTimeMillis();
										}
									}
									
									// The response is written in one call and the output stream is
									// closed before the socket, which ends the exchange after a
									// single request.
									ByteArrayOutputStream output = buildHttpResponse(response);
									if (lSyncType == 7)
										out = socketBtClient.getOutputStream();
									else
										out = socket.getOutputStream();
									out.write(output.toByteArray());		
									out.close();
									
									Log.d("WifiSync", "Closing connection");
									if (socket != null)
									{
										socket.close();
										socket = null;
									}
									if (socketBtClient != null)
									{
										socketBtClient.close();
										socketBtClient = null;
									}
									// A fully answered connection proves the bind works, so the
									// bind retry budget starts again from zero.
									iBindExceptionCount = 0;
									out = null;
								}
								else if (m_bListenForConnection == false)
								{
									if (socket != null)
									{
										socket.close();
										socket = null;
									}
									if (socketBtClient != null)
									{
										socketBtClient.close();
										socketBtClient = null;
									}
								}
								else
								{
									Log.d("WifiSync", "Received null socket, ignoring");
								}
							}
							catch (SocketTimeoutException exception)
							{
								if (System.currentTimeMillis() > lTimeout)
								{
									Log.d("WifiSync", "Socket timed out, continuing to wait for next socket connection");
									lTimeout = System.currentTimeMillis() + 60000; // 1 min
									
									if (serversocket != null)
									{
										serversocket.close();
										serversocket = null;
									}
								}
							}
							catch(IOException e)
							{									
								// Bind failures are retried after two seconds while the count is
								// 0, 1 or 2. A fourth consecutive failure finds the count at 3 and
								// ends the loop.
								if (e instanceof BindException)
								{
									if (iBindExceptionCount < 3) // At most try the bind 3 times
									{
										Log.d("WifiSync", "startListeningForConnection() received bind exception, waiting 2 seconds and trying agian");
										Thread.sleep(2000);
										iBindExceptionCount++;
									}
									else
									{
										Log.e("WifiSync", "startListeningForConnection() received bind exception, aborting loop", e);
										bContinue = false;
									}
								}
								else
								{
									// Messages containing "connection timed out" are expected
									// while idle and are not logged; any other IO failure is
									// logged and the loop carries on.
									if (e.getMessage() == null || e.getMessage().toLowerCase().indexOf("connection timed out") < 0)
										Log.e("WifiSync", "startListeningForConnection() socket io exception", e);
								}
								
								// In Bluetooth mode every IO failure delays the next attempt by 30
								// seconds, applied at the top of the following pass.
								if (lSyncType == 7)
								{
									if (tmpBtServerSocket == null)
										Log.d("WifiSync", "Unable to create bluetooth rfcomm server connection");
									
									lTimeoutDelay = 30000;
								}
							}
							catch (Exception e2)
							{
								Log.e("WifiSync", "startListeningForConnection() socket exception", e2);
							}
							
							// Checked at the end of every pass that does not continue early, so a
							// stop takes effect within about one accept timeout.
							if (m_bListenForConnection == false)
								bContinue = false;
						}
						
						// Normal exit from the loop closes both server sockets here; the block
						// below repeats this for exits through the outer catch.
						if (serversocket != null)
						{
							serversocket.close();
							serversocket = null;
						}
						if (tmpBtServerSocket != null)
						{
							tmpBtServerSocket.close();
							tmpBtServerSocket = null;
						}
					}
					catch (Exception e)
					{
						Log.e("WifiSync", "startListeningForConnection()", e);
					}
					// Closes in a fixed order: output stream, client socket, TCP server, Bluetooth
					// client, then Bluetooth server; each reference is nulled after its close.
					try
					{
						if (out != null)
							out.close();
						out = null;
						
						if (socket != null)
							socket.close();
						socket = null;
						
						if (serversocket != null)
							serversocket.close();
						serversocket = null;
						
						if (socketBtClient != null)
							socketBtClient.close();
						socketBtClient = null;

						if (tmpBtServerSocket != null)
							tmpBtServerSocket.close();
						tmpBtServerSocket = null;
					}
					catch (Exception e)
					{
						// Closing stops at the first failure
					}
					
					// A final copy is needed so the anonymous Runnable can read the logon result.
					final boolean bFinalStartSync = bStartSync;
					if (syncStartListener != null) handler.post(new Runnable() 
					{
					    public void run() 
					    {
							if (bFinalStartSync == true)
								syncStartListener.onSyncStart();
							// Always posted after the optional onSyncStart, so a listener sees the
							// start of a sync before the end of listening.
							syncStartListener.onStopListening();
					    }
					});
					// Cleared by the thread itself so that a later startListeningForConnection
					// call creates a fresh thread.
					m_threadConnectionListen = null;
					Log.d("WifiSync", "startListeningForConnection() thread end");
				}
			}; 
			m_threadConnectionListen.start();
		}
	}
    protected static boolean m_bListenForConnection =   false;
    protected static Thread m_threadConnectionListen =  null;

    protected static boolean m_bListenForBroadcast =    false;
    protected static Thread m_threadBroadcastListen =   null;

	protected boolean                   m_bCancel =     false;
	protected PPPSync                   m_cPPPSync = 	null;

	/**
	 * Announces the device for sync by UDP broadcast. A null context returns at once, and a null
	 * password is sent as empty after a warning.
	 */
	public static void sendBroadcastSync(Context a_Context) {
        if(a_Context == null) {
            Log.d("WifiSync", "sendBroadcastSync() failed, invalid context");
            return;
        }
        
        String sPass = WifiSync.getWirelessPassword(a_Context);
        if(sPass != null)
            sPass = sPass.toUpperCase();
        if(sPass == null) {
            sPass = "";
            Log.d("WifiSync", "Warning!! sendBroadcastSync() has blank wireless password");
        }

	    String sMessage = null;
	    // The short form is one upper-case line with no separators. For example, the password
	    // "abc" gives "WIFIABC".
	    if(isCL50(a_Context)) {
	        // CL5.0 expects the entire message in upper case
	        sMessage = "WIFI" + sPass;
	        sMessage = sMessage.toUpperCase();
	    } else {
	        // The long form uses key=value lines. For example, the password "abc" gives WIFI,
	        // DeviceId=ABC, Type=sync, the DeviceName and the FriendlyName, each separated by a
	        // newline except the last.
	        sMessage = "WIFI\n";
	        sMessage += "DeviceId=" + sPass + "\n";
	        sMessage += "Type=sync\n";
	        sMessage += "DeviceName=" + a_Context.getString(R.string.device_type_android) + "\n";
			sMessage += "FriendlyName=" + WifiSync.getFriendlyDeviceName(a_Context);
	    }

	    WifiSync.sendBroadcast(a_Context, sMessage);
	}
	
	/**
	 * Uses the same WIFI header as the sync announcement, but with the DeviceId2 key and
	 * Type=verifyIP, and it sends no device or friendly name.
	 */
	public static void sendBroadcastVerifyIP(Context a_Context) {
		String sMessage = "WIFI\n";
		sMessage += "DeviceId2=" + WifiSync.getWirelessPassword(a_Context).toUpperCase() + "\n";
		sMessage += "Type=verifyIP";

		WifiSync.sendBroadcast(a_Context, sMessage);
	}
	
	/**
	 * Returns immediately; each call starts its own thread that sends one datagram and closes the
	 * socket.
	 */
	public static void sendBroadcast(Context a_Context, final String a_sMessage) {
		Log.d("WifiSync", "Creating Socket");
		Thread  sendUdpBroadCast = new Thread() {
			public void run() {
				try {
					// Binds local port 8091 and sends to the limited broadcast address on port
					// 8092. If the bind fails, the exception is logged and the message is dropped.
					DatagramSocket socket = new DatagramSocket(8091);
					// Encoded with the platform default charset, which is the same charset the
					// receiver in this class uses to decode.
					byte message[] = a_sMessage.getBytes();
					DatagramPacket packet = new DatagramPacket(message,message.length,
							InetAddress.getByName("255.255.255.255"),8092);
					socket.send(packet);
					Log.d("WifiSync", "Broadcast Packet Sent");
					socket.close();
				} catch (Exception e) {
					Log.e("WifiSync", "Socket failed", e);
				}
			}
		}; 		
		 sendUdpBroadCast.start();		
	}
	
	/**
	 * Starts at most one thread, which waits for a single datagram on port 8093 and then exits.
	 */
	public static void startListeningForBroadcast(final Context a_Context) {
	    m_bListenForBroadcast = true;
	    if(m_threadBroadcastListen == null) {
	        m_threadBroadcastListen = new Thread() {
	            public void run() {
	                Log.d("WifiSync", "startListeningForBroadcast() thread start");
	                DatagramSocket socket = null;
	                WifiManager wifi = null;
	                WifiManager.MulticastLock broadLock = null; 
	                // Datagrams longer than 1024 bytes are cut to the buffer size by
	                // DatagramPacket.
	                byte[] buffer = new byte[1024];
	                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	                        
	                // Acquire the Android Boadcast lock
	                Log.d("WifiSync", "Acquiring Broadcast lock");
	                wifi = (WifiManager)a_Context.getSystemService(Context.WIFI_SERVICE);
	                if(wifi != null) {
	                    broadLock = wifi.createMulticastLock("broadcast lock");
	                    // Reference counted, so each acquire needs a matching release; this thread
	                    // acquires once and releases once.
	                    broadLock.setReferenceCounted(true);
	                    broadLock.acquire();
	                }
	                
	                // Without a held multicast lock the thread does not open a socket and ends
	                // straight away.
	                if(broadLock != null && broadLock.isHeld()) {
	                    Log.d("WifiSync", "Creating Socket");
	                    try {
	                        String sMessage = null;
	                        
	                        socket = new DatagramSocket(8093);
	            
	                        // Timeout after 20 seconds
	                        socket.setSoTimeout(20000);
	            
                            // Blocks for up to 20 seconds; a timeout throws
                            // SocketTimeoutException, which the catch below logs as a socket
                            // failure.
                            socket.receive(packet);
                            
                            sMessage = new String(packet.getData());
                            InetAddress clientAddress = packet.getAddress();
                            int iPort = packet.getPort();
                            
                            Log.d("WifiSync", "Received Data from " + clientAddress.toString() + " on port " + iPort);
	                    } catch (Exception e) {
	                        Log.e("WifiSync", "Socket failed", e);
	                    }

	                    // Released after both a received packet and a failure, since the catch
	                    // above does not leave this block.
	                    broadLock.release();
	                } else
	                    Log.d("WifiSync", "Failed to acquire broadcast lock");

	                if(socket != null)
                        socket.close();
	                socket = null;
	                // Cleared so that a later startListeningForBroadcast call can start a new
	                // thread.
	                m_threadBroadcastListen = null;
                    Log.d("WifiSync", "startListeningForBroadcast() thread end");
	            }
	        };
	        m_threadBroadcastListen.start();
	    }
	}

    /**
     * Stop listening for incoming TCP Socket connections
     */
    public static void stopListeningForConnection() {
        m_bListenForConnection = false;
        // Skips the join when called from the listener thread itself, which would otherwise wait
        // on itself. Any other caller waits at most one second and then drops the reference,
        // whether or not the thread has finished.
        if(m_threadConnectionListen != null && Thread.currentThread() != m_threadConnectionListen) {
            try {
                m_threadConnectionListen.join(1000);
            } catch (Exception e) {
                Log.e("WifiSync", "stopListeningForConnection()", e);
            }
            m_threadConnectionListen = null;
        }
    }

	/**
	 * Builds an HTTP response
	 * @param a_cmdResponse class of type clxCommandResponse
     * @return a ByteArrayOutputStream containing the HTTP response
	 */
	protected static ByteArrayOutputStream buildHttpResponse(ClxCommandResponse a_cmdResponse) {
	    // Chooses the status-only form when there is no body, so a response with a null body has
	    // no Content-Length header.
	    if(a_cmdResponse.m_cbPost != null)
	        return buildHttpResponse(a_cmdResponse.m_iResponseCode, a_cmdResponse.m_cbPost);
	    else
	        return buildHttpResponse(a_cmdResponse.m_iResponseCode);
	}

	/**
	 * Builds a simple HTTP respnse
	 * @param a_iResponseCode the HTTP response code, examples are 404, 200 and 503, more info: http://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html
	 * @param a_cbContent array of bytes representing any content, typically will be set for a 200 response, null can be passed if while a body is allowed
	 *                    for the HTTP response, we don't have one to send
     * @return a ByteArrayOutputStream containing the HTTP response
	 */
	protected static ByteArrayOutputStream buildHttpResponse(int a_iResponseCode, byte[] a_cbContent) {
	    // Appends the content headers, a blank line and the body after the status line. For
	    // example, code 401 with body "FAIL\nSync not logged in" gives "HTTP/1.1 401
	    // Unauthorized", "Server: ClxWifiServer", "Content-Type: text/html" and "Content-Length:
	    // 23", then a blank line and the 23-byte body.
	    ByteArrayOutputStream stream = buildHttpResponse(a_iResponseCode);
	    
	    if(a_cbContent != null) {
	        try {
                String sHTTPResponse = "";
                sHTTPResponse += "Content-Type: text/html\r\n";
                sHTTPResponse += "Content-Length: " + a_cbContent.length + "\r\n";
                sHTTPResponse += "\r\n";
                stream.write(sHTTPResponse.getBytes());

                stream.write(a_cbContent);
	        } catch (Exception e) {
	            Log.e("WifiSync", "buildHttpResponse(int, byte[])", e);
	        }
	    }
	    
	    return stream;
	}

    /**
     * Builds a simple HTTP response
     * @param a_iResponseCode the HTTP response code, examples are 404, 200 and 503, more info: http://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html
     * @return a ByteArrayOutputStream containing the HTTP response
     */
	protected static ByteArrayOutputStream buildHttpResponse(int a_iResponseCode) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			String sHTTPResponse = "";
			// An unlisted code still produces a valid status line; for example, 302 becomes
			// "HTTP/1.1 302 Unknown".
			switch(a_iResponseCode) {
			case 200:
                sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " OK";
                break;
			case 400: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Bad Request"; break;
            case 401: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Unauthorized"; break;
            case 403: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Forbidden"; break;
			case 404: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Not Found"; break;
			case 500: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Internal Server Error"; break;
			case 501: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Not Implemented"; break;
			case 503: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Service Unavailable"; break;
			default: sHTTPResponse = "HTTP/1.1 " + a_iResponseCode + " Unknown"; break;
			}
			// With no body the stream ends after the Server header, without the blank line that
			// closes HTTP headers.
			sHTTPResponse += "\r\n";
			sHTTPResponse += "Server: ClxWifiServer\r\n";
			stream.write(sHTTPResponse.getBytes());
		} catch (Exception e) {
			Log.e("WifiSync", "buildHttpResponse(int)", e);
		}

		return stream;
	}

    /**
	 * This method will perform a sync, it will blocking until the sync is complete, so please call from a separate thread.
	 */
	public void startSync() {
		// The same value as SERVER_PORT.
		final int PPP_LISTEN_PORT = 8090;

	    startSync(PPP_LISTEN_PORT);
	}

    /**
	 * This method will perform a sync, it will blocking until the sync is complete, so please call from a separate thread.
     * @param a_iPort the port number to listen in on
	 */
	public void startSync(int a_iPort) {
		Log.d("WifiSync", "startSync()");
		
		try {
	        // Handle the case when we need to init the application
	        if(App.DB == null) {
                Log.d("WifiSync", "startSync() db not initialized, initializing");
	            App.initialize(getContext());
	            if(App.DB == null) {
	                Log.d("WifiSync", "startSync() failed, invalid db");
	                return;
	            }
	        }
	        
            // initalize class variables
			initialize();
			
			// record the start time
	        m_cPPPSync.m_lSyncStart = System.currentTimeMillis();

			// Perform the sync
            serverLoop(a_iPort);
		} catch (Exception e) {
			Log.e("WifiSync", "startSync()", e);
		}
	}

	/**
	 * Cancel the sync.
	 */
	public void cancel() {
		Log.d("WifiSync", "Canceling...");
		// The flag is set first; the PPPSync cancel is forwarded only when one exists, while
		// HttpCommand.Cancel() is called in either case.
		m_bCancel = true;
		if(m_cPPPSync != null)
			m_cPPPSync.cancel();
        HttpCommand.Cancel();
	}
}
