/*
 * Runs a sync server for a PC client over a TCP socket bound to the device's Wi-Fi address, over a
 * loopback or all-interface TCP socket, or over a Bluetooth RFCOMM channel, chosen by m_lSyncType.
 * serverLoop accepts a connection and parses each request into an HttpCommand using a
 * password-derived key. It dispatches on the last portion of the request target to the onClx
 * handlers, may encrypt the reply, and writes it back in 1024-byte blocks. One connection is
 * reused across passes and the listener is rebuilt only after a socket error; afterwards sockets
 * close, the Wi-Fi lock is released, the callback is told, and the next Android auto-sync may be
 * scheduled.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.net.wifi.WifiManager;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

/**
 * Holds the state of one server run; serverLoop blocks its caller until the loop ends and catches
 * every exception itself, so nothing propagates to the caller.
 */
public class WifiSync
{
    /**
     * Used to look up the IP address, wireless password, Wi-Fi service and device ID, so it must
     * be set before serverLoop runs.
     */
    protected Context m_cContext = null;

    //Used to inform the WiFi clx_ server to shutdown
    protected boolean m_bCancel = false;
    /**
     * Read only at the end of serverLoop, where it joins m_bCancel in suppressing the scheduling
     * of the next Android auto-sync.
     */
    protected boolean m_bPCCanceled = false;

    /**
     * Its contact and calendar flags decide which to-Android flags are set after a sync that was
     * not canceled, so it must be non-null by then.
     */
    protected PPPSync 			        m_cPPPSync = null;

    //Progress and status can be printed using this
    public WifiSyncCallback             m_cSyncCallback = null;

    //Keep track of last time a sync command was received to ensure timeout
    protected long                      m_lLastCommandTime = 0;

    //Used to ensure wifi doesn't doze off
    protected WifiManager.WifiLock      m_cWifiLock = null;

    //PC Build number used to easily differentiate expected features
    protected int                       m_iBuildNum = 0;
    //Last build number retrieved from an sync operation
    protected static int                m_iLastBuildNum = 0;
    //PC OS
    protected int                       m_iOS = 0;
    //Last PC OS retrieved from an sync operation
    protected static int                m_iLastOS = 0;

    /**
     * Service record UUID for the RFCOMM listener in sync type 7; both listen calls use it, so the
     * PC must look up this same value.
     */
    protected final static UUID BLUETOOTH_UUID_SECURE =
            new UUID(-6933349434877591472L, -4875117561748615276L);

    /**
     * Selects the transport in serverLoop: 3 binds TCP to the Wi-Fi address, 6 binds TCP to
     * loopback, 7 listens on Bluetooth RFCOMM, and any other value binds TCP to all local
     * addresses; 3 and 6 also carry their own failure limits.
     */
    protected long m_lSyncType = 3L;

    /**
     * Static, so shared by all instances; stamped for every request that has a target, including
     * clx_logon and clx_logoff, unlike m_lLastCommandTime.
     */
    private static long m_lLastClxWifiCommandTime = 0;

    /**
     * Receives progress from the sync; serverLoop calls onComplete once at its end, after errors
     * too, when a callback is set.
     */
    public interface WifiSyncCallback
    {
        /**
         * Stage identifiers 1 to 7 passed as iStage to onStage; each value is distinct, so a
         * receiver can switch on them.
         */
        int STAGE_PROCESS_CHANGES_CONTACTS = 1;
        int STAGE_PROCESS_CHANGES_EVENTS = 2;
        int STAGE_PROCESS_CHANGES_TODOS = 3;
        int STAGE_PROCESS_CHANGES_MEMOS = 4;
        int STAGE_PROCESS_CHANGES_HISTORY = 5;

        int STAGE_SYNC_TO_ANDROIDDB = 6;
        int STAGE_SYNC_FROM_ANDROIDDB = 7;

        public void onStage(int iStage, int iPercent);
        /**
         * Invoked after all sockets are closed and the Wi-Fi lock is released, but before the next
         * auto-sync is scheduled.
         */
        public void onComplete();
    }

    /**
     * iPort is used only by the TCP transports; the Bluetooth listener in type 7 ignores it.
     */
    protected void serverLoop(int iPort)
    {
        // The same key decrypts incoming commands inside HttpCommand and encrypts outgoing
        // replies, and uppercasing the whole string makes the password's letter case irrelevant to
        // it.
        String                          strKey = ("WIFI" + WifiSync.getWirelessPassword(m_cContext)).toUpperCase();
        int                             iSocketErrCount = 0;
        boolean                         bSocketError = false;
        boolean                         bKeepRunning = true;
        ServerSocket                    serverSocket = null;
        BluetoothServerSocketHelper     bluetoothServerSocket = null;
        Socket                          socket = null;
        BluetoothSocketHelper           bluetoothSocket = null;
        OutputStream                    output = null;
        String                          strIP = null;

        try
        {
            // Seeds the build and OS numbers from the last run, so replies sent before a new logon
            // already follow the last known build, which decides below whether replies may be
            // encrypted.
            m_iBuildNum = m_iLastBuildNum;
            m_iOS = m_iLastOS;
            strIP = WifiSync.getIPAddress(m_cContext);

            //Without an ip address only sync types 6 and 7 can continue
            if ( (strIP != null) || (m_lSyncType == 6L) || (m_lSyncType == 7L) )
            {
                Log.d("WifiSync", "serverLoop() " + strIP + " START");

                if (m_lSyncType == 7L)
                {
                    bluetoothServerSocket =
                            DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth",
                                BLUETOOTH_UUID_SECURE);
                }
                else if (m_lSyncType == 7L)
                {
                    bluetoothServerSocket =
                            DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth",
                                BLUETOOTH_UUID_SECURE);
                }
                else if (m_lSyncType == 3L)
                {
                    // Binding to the Wi-Fi address accepts connections only on that interface; a
                    // backlog of 0 makes java.net use its default queue length.
                    serverSocket = new ServerSocket(iPort, 0, InetAddress.getByName(strIP));
                }
                else
                {
                    serverSocket = new ServerSocket(iPort, 0, m_lSyncType == 6L ? InetAddress.getByName("127.0.0.1") : null);
                }

                // serverSocket stays null in type 7; the 10-second accept timeout lets each pass
                // return to check cancel and timeout limits, while Bluetooth passes its own
                // 10-second timeout to accept.
                if (serverSocket != null)
                    serverSocket.setSoTimeout(10000);

                //Get the wifi lock to prevent it from dozing off
                m_cWifiLock = ((WifiManager)m_cContext.getSystemService(Context.WIFI_SERVICE))
                                                       .createWifiLock(WifiManager.WIFI_MODE_FULL, "CLWifi");
                // Held for the whole loop and released after cleanup; it is created and acquired
                // even for the Bluetooth and loopback transports.
                m_cWifiLock.acquire();

                // Used only to log a change of address; type 3 keeps listening on the original
                // strIP, even when the listener is rebuilt.
                String strIPPrevious = null;

                Log.d("WifiSync", "PC Build Number: " + m_iBuildNum);

                bKeepRunning = true;
                iSocketErrCount = 0;
                while (bKeepRunning == true)
                {
                    String strIPCurrent = WifiSync.getIPAddress(m_cContext);
                    if ( (strIPCurrent != null) && (strIPPrevious != null) &&
                         (strIPCurrent.equals(strIPPrevious) == false) )
                    {
                        Log.d("WifiSync", "WARNING!! IP address changed from " + strIPPrevious + " to " + strIPCurrent);
                    }
                    strIPPrevious = strIPCurrent;

                    // After a socket error, both listeners are closed and reopened and the held
                    // connection references are cleared, so the next pass waits for a fresh
                    // connection; an exception thrown here is outside the inner try and ends the
                    // whole loop through the outer catch.
                    if (bSocketError == true)
                    {
                        Log.d("WifiSync", "serverLoop() - Encountered socket error last pass, re-initializing server socket (" +
                                m_lSyncType + ")");

                        if (serverSocket != null)
                            serverSocket.close();
                        if (bluetoothServerSocket != null)
                            bluetoothServerSocket.close();

                        if (m_lSyncType == 7L)
                        {
                            bluetoothServerSocket =
                                    DejaLink.m_bluetoothAdapter.listenUsingRfcommWithServiceRecord("DJO Secure Bluetooth",
                                        BLUETOOTH_UUID_SECURE);
                        }
                        else if (m_lSyncType == 3L)
                        {
                            serverSocket = new ServerSocket(iPort, 0, InetAddress.getByName(strIP));
                            // A new ServerSocket starts without a timeout, so the 10-second accept
                            // timeout has to be set again.
                            serverSocket.setSoTimeout(10000);
                        }
                        else
                        {
                            serverSocket = new ServerSocket(iPort, 0, m_lSyncType == 6L ? InetAddress.getByName("127.0.0.1") : null);
                            serverSocket.setSoTimeout(10000);
                        }

                        //Wait for a new connection
                        socket = null;
                        bluetoothSocket = null;
                    }

                    try
                    {
                        try
                        {
                            // accept runs only when no connection is held, so once a PC connects
                            // the following commands are read from the same connection on later
                            // passes.
                            if (m_lSyncType == 7L)
                            {
                                if (bluetoothSocket == null)
                                    bluetoothSocket = bluetoothServerSocket.accept(10000);
                            }
                            else
                            {
                                Log.d("WifiSync", "serverSocket.accept()...");
                                if (socket == null)
                                    socket = serverSocket.accept();
                                Log.d("WifiSync", "serverSocket.accept() completed");
                            }

                            // The pass ends without marking a socket error; continue still runs
                            // the finally block, so the timeout and cancel checks happen on this
                            // path too.
                            if ( (socket == null) && (bluetoothSocket == null) )
                            {
                                Log.d("WifiSync", "serverLoop() - Failed to retrieve socket");
                                bSocketError = false;
                                continue;
                            }

                            Log.d("WifiSync", "serverSocket.setKeepAlive(true)...");

                            // A keep-alive failure is only logged; the command is still read and
                            // answered.
                            if (socket != null)
                            {
                                try
                                {
                                    socket.setKeepAlive(true);
                                }
                                catch (Exception e) { Log.e("WifiSync", "serverLoop() serverSocket.setKeepAlive() exception", e); }
                            }

                            Log.d("WifiSync", "serverSocket.setKeepAlive(true) completed");

                            HttpCommand     cHttpCommand;
                            // Building the HttpCommand reads one request from the stream and
                            // attempts decryption with strKey, setting the input error, encryption
                            // and decryption flags checked below.
                            if (bluetoothSocket != null)
                                cHttpCommand = new HttpCommand(bluetoothSocket.getInputStream(), strKey);
                            else
                                cHttpCommand = new HttpCommand(socket.getInputStream(), strKey);

                            Log.d("WifiSync", "serverSocket.getInputStream() completed");

                            //Check for errors retrieving data
                            if (cHttpCommand.m_bInputError == true)
                            {
                                Log.d("WifiSync", "serverLoop() - Failed to read input data");
                                // Marking a socket error makes the finally block send a plain
                                // failure and the next pass rebuild the listener and drop this
                                // connection.
                                bSocketError = true;
                                continue;
                            }

                            String strTarget = cHttpCommand.getTargetLastPortion();
                            ClxCommandResponse cResponse = null;
                            // Starts true; logoff, logon and device info clear it, and so do
                            // unencrypted requests and old PC builds further down.
                            boolean bEncodeResponse = true;

                            try
                            {
                                if (strTarget != null)
                                {
                                    if (cHttpCommand.m_cbPost != null)
                                        Log.d("WifiSync", "Received Command: " + strTarget + " (" +
                                                cHttpCommand.m_cbPost.length + " bytes)");
                                    else
                                        Log.d("WifiSync", "Received Command: " + strTarget + " (" + 0 + " bytes)");

                                    // Stamped before dispatch, so even commands that fail are
                                    // recorded.
                                    m_lLastClxWifiCommandTime = System.currentTimeMillis();

                                    // clx_logoff is tested before the decryption check, so it is
                                    // accepted even when the request could not be decrypted, and
                                    // the loop stops after its reply is written.
                                    if (strTarget.equalsIgnoreCase("clx_logoff") == true)
                                    {
                                        cResponse = onClxLogoff(cHttpCommand);
                                        bEncodeResponse = false;
                                        bKeepRunning = false;
                                    }
                                    else if ( (cHttpCommand.m_bEncrypted == true) &&
                                              (cHttpCommand.m_bDecryptionResult == false) )
                                    {
                                        // A 401 with this device's ID is returned; although
                                        // bEncodeResponse is true, encryption is applied only to
                                        // 200 responses, so this reply is sent in plain form.
                                        cResponse = new ClxCommandResponse();
                                        cResponse.m_iResponseCode = 401;
                                        cResponse.m_cbPost = new String("FAIL\nInvalid Device ID\n" +
                                                                        "UniqueDeviceID=" +
                                                                        DejaLink.getUniqueDeviceID(m_cContext)).getBytes();
                                        bEncodeResponse = true;
                                        Log.d("WifiSync", "Command invalid, unable to decrypt (bad password)");
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_logon") == true)
                                    {
                                        // The logon reply is never encrypted, and clx_logon does
                                        // not refresh m_lLastCommandTime, so logging on alone
                                        // never starts the one-hour timeout.
                                        cResponse = onClxLogon(cHttpCommand);
                                        bEncodeResponse = false;
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_list") == true)
                                    {
                                        cResponse = onClxList(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_getlog") == true)
                                    {
                                        cResponse = onClxGetLog(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_purge") == true)
                                    {
                                        cResponse = onClxPurge(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_update") == true)
                                    {
                                        cResponse = onClxUpdate(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_count") == true)
                                    {
                                        cResponse = onClxCount(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_isupdated") == true)
                                    {
                                        cResponse = onClxIsUpdated(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_getpicture") == true)
                                    {
                                        cResponse = onClxGetPicture(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_updatepicture") == true)
                                    {
                                        cResponse = onClxUpdatePicture(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_getdeviceinfo") == true)
                                    {
                                        // Unlike the other handlers, this one is given the
                                        // Context, and its reply is never encrypted.
                                        cResponse = onClxGetDeviceInfo(m_cContext, cHttpCommand);
                                        bEncodeResponse = false;
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_nativesync") == true)
                                    {
                                        cResponse = onClxNativeSync(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_getattachment") == true)
                                    {
                                        cResponse = onClxGetAttachment(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_addattachment") == true)
                                    {
                                        cResponse = onClxAddAttachment(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_updateattachment") == true)
                                    {
                                        cResponse = onClxUpdateAttachment(cHttpCommand);
                                    }
                                    else if (strTarget.equalsIgnoreCase("clx_deleteattachment") == true)
                                    {
                                        cResponse = onClxDeleteAttachment(cHttpCommand);
                                    }
                                    else
                                    {
                                        // Any unrecognized target gets a plain 400 FAIL while the
                                        // connection is kept.
                                        cResponse = new ClxCommandResponse();
                                        cResponse.m_iResponseCode = 400;
                                        cResponse.m_cbPost = new String("FAIL").getBytes();
                                    }
                                }
                                else
                                {
                                    Log.d("WifiSync", "Failed to retrieve target from request");

                                    cResponse = new ClxCommandResponse();
                                    cResponse.m_iResponseCode = 400;
                                    cResponse.m_cbPost = new String("FAIL").getBytes();
                                }
                            }
                            catch (Exception e)
                            {
                                //Command processing failed, report the exception to the PC
                                cResponse = new ClxCommandResponse();
                                // A handler exception becomes a 500 reply carrying its text; it is
                                // not treated as a socket error, so the connection stays open.
                                cResponse.m_iResponseCode = 500;
                                cResponse.m_cbPost = e.toString().getBytes();
                            }

                            // Cancel overrides any reply, including a successful one, with a 400;
                            // the finally block then stops the loop because m_bCancel is set.
                            if (m_bCancel == true)
                            {
                                if (cResponse == null)
                                    cResponse = new ClxCommandResponse();
                                cResponse.m_iResponseCode = 400;
                                cResponse.m_cbPost = new String("FAIL\nSync canceled").getBytes();
                            }

                            if (cResponse.m_iResponseCode != 200)
                                Log.d("WifiSync", "Command failed (" + strTarget + ")");

                            // A reply is encrypted only when the request was encrypted, its code
                            // is 200, the handler allowed it and the PC build is at least 4032.
                            if (cHttpCommand.m_bEncrypted == false)
                                bEncodeResponse = false;

                            //Older PC builds don't support encrypted responses
                            if (m_iBuildNum < 4032)
                                bEncodeResponse = false;

                            //Encrypt the response if it was encrypted in the first place
                            if ( (cResponse.m_iResponseCode == 200) && (bEncodeResponse == true) )
                            {
                                Log.d("WifiSync", "Encrypting response START");
                                cResponse.encrypt(strKey);
                                Log.d("WifiSync", "Encrypting response END");
                            }

                            //Get the response as a byte array
                            byte[] cbResponse = WifiSync.buildHttpResponse(cResponse).toByteArray();

                            Log.d("WifiSync", "Writing Response (" + cbResponse.length + " bytes)");

                            //Get the outputstream and write the display data
                            if (output == null)
                            {
                                // The output stream is fetched once and kept across passes for the
                                // held connection; the finally block resets it after errors.
                                if (bluetoothSocket != null)
                                    output = bluetoothSocket.getOutputStream();
                                else if (socket != null)
                                    output = socket.getOutputStream();
                            }

                            //Write the byte array in blocks of up to 1024 bytes,
                            //flushing after each block
                            int iTotalSize = cbResponse.length;
                            // Example: a 2500-byte reply goes out as 1024, 1024 and 452 bytes,
                            // with a flush after each block.
                            int iIndex = 0;
                            int iToWrite;
                            while (iIndex < iTotalSize)
                            {
                                iToWrite = iTotalSize - iIndex;
                                if (iToWrite > 1024)
                                    iToWrite = 1024;

                                output.write(cbResponse, iIndex, iToWrite);
                                output.flush();
                                iIndex += iToWrite;
                            }
                            Log.d("WifiSync", "Response written");
                            // A success resets both the counter and the flag, so the limits in the
                            // finally block count only consecutive timeouts and errors.
                            iSocketErrCount = 0;
                            bSocketError = false;

                            //Track the time of the last command for the timeout
                            if (strTarget.equalsIgnoreCase("clx_logon") == false)
                                m_lLastCommandTime = System.currentTimeMillis();
                        }
                        catch (SocketTimeoutException e)
                        {
                            //No command received before the timeout
                            iSocketErrCount++;
                            // A timeout counts toward the limits below but keeps the current
                            // listener instead of rebuilding it.
                            bSocketError = false;
                        }
                        catch (Exception e)
                        {
                            // Any other failure counts toward the limits too, and also forces the
                            // listener to be rebuilt on the next pass.
                            Log.e("WifiSync", "serverLoop() socket exception", e);
                            iSocketErrCount++;
                            bSocketError = true;
                        }
                    }
                    finally
                    {
                        //If a socket error occurred, and a socket is active, attempt to send fail
                        if ( (bSocketError == true) && ((socket != null) || (bluetoothSocket != null)) )
                        {
                            // The failure text is written raw, without HTTP framing, and the
                            // stream is then closed; for a java.net.Socket, closing its output
                            // stream also closes the socket.
                            Log.d("WifiSync", "Socket error, attempting to send fail response");
                            try
                            {
                                if (socket != null)
                                {
                                    if (output != null)
                                    {
                                        output.close();
                                        output = null;
                                    }
                                    output = socket.getOutputStream();
                                }
                                else if ( (bluetoothSocket != null) )
                                {
                                    if (output != null)
                                    {
                                        output.close();
                                        output = null;
                                    }
                                    output = bluetoothSocket.getOutputStream();
                                }

                                output.write(new String("FAIL\nSocket error").getBytes());

                                if (output != null)
                                {
                                    output.close();
                                    output = null;
                                    Log.d("WifiSync", "Fail response sent");
                                }
                            }
                            catch (Exception e)
                            {
                                // A failure here only drops the stream reference; the next pass
                                // rebuilds the listener anyway because bSocketError is still set.
                                output = null;
                                Log.e("WifiSync", "ServerLoop() - Error sending fail response during socket error", e);
                            }
                        }

                        //If waiting too long for next command, timeout
                        if (m_lSyncType == 3L)
                        {
                            //If multiple socket errors and no ip address, timeout
                            if (iSocketErrCount > 7)
                            {
                                // For type 3, more than 7 consecutive failures (8 accept timeouts
                                // is about 80 seconds) end the loop only when the device has no IP
                                // address; with an address it keeps waiting.
                                if (WifiSync.getIPAddress(m_cContext) == null)
                                {
                                    Log.d("WifiSync", "serverLoop() - Too many failures and no ip address, assuming wifi connection lost");
                                    bSocketError = true;
                                    bKeepRunning = false;
                                }
                            }
                        }
                        else if (m_lSyncType == 6L)
                        {
                            // For type 6, more than 30 consecutive failures end the loop; if all
                            // are accept timeouts that is 31 passes, about 310 seconds.
                            if (iSocketErrCount > 30)
                            {
                                Log.d("WifiSync", "serverLoop() - Too many timeouts with no update from PC, assuming connection lost");
                                bSocketError = true;
                                bKeepRunning = false;
                            }
                        }

                        //Cancel if no commands received after 1 hour
                        if ( (m_lLastCommandTime != 0) && ((m_lLastCommandTime + 1000*60*60) < System.currentTimeMillis()) )
                        {
                            // The one-hour limit (3,600,000 ms) applies only once a non-logon
                            // command has set m_lLastCommandTime; it stays 0 before that.
                            Log.d("WifiSync", "serverLoop() - Long time since last command, assuming connection timed out");
                            bKeepRunning = false;
                        }

                        // Cancel is checked after every pass; while waiting for a connection, the
                        // 10-second accept timeout bounds how long a pass can take.
                        if (m_bCancel == true)
                            bKeepRunning = false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Catches failures opening the first listener, rebuilding it, or acquiring the lock;
            // the cleanup below still runs afterwards.
            Log.e("WifiSync", "serverLoop()", e);
        }

        try
        {
            // Runs whether the loop ended normally or through an exception, closing the stream,
            // then the connections and listeners; close errors are ignored.
            if (output != null)
            {
                output.close();
                output = null;
            }

            if (socket != null)
                socket.close();

            if (serverSocket != null)
                serverSocket.close();

            if (bluetoothSocket != null)
                bluetoothSocket.close();

            if (bluetoothServerSocket != null)
                bluetoothServerSocket.close();
        }
        catch (Exception e2) {}

        // Null when the loop failed before the lock was created.
        if (m_cWifiLock != null)
            m_cWifiLock.release();

        if (m_cSyncCallback != null)
            m_cSyncCallback.onComplete();

        //Don't schedule the next sync if the sync was canceled
        if ( (m_bPCCanceled == false) && (m_bCancel == false) )
        {
            // Skipped after any cancel, whether it came from the PC or locally.
            Log.d("WifiSync", "Scheduling next android autosync in 30 seconds (" +
                m_cPPPSync.m_bSyncToAndroidContact + ", " +
                m_cPPPSync.m_bSyncToAndroidCalendar + ")");
            //Android data was processed, schedule to retrieve them in 30 seconds
            if (m_cPPPSync.m_bSyncToAndroidContact == true)
                AndroidSyncService.setFlagContactsToAndroid(true);
            // These flags follow which data the sync marked for Android, so the scheduled
            // auto-sync does only the needed work.
            if (m_cPPPSync.m_bSyncToAndroidCalendar == true)
                AndroidSyncService.setFlagCalendarToAndroid(true);
            // 1000 * 30 is a 30-second delay before the next Android auto-sync.
            DejaLink.scheduleNextAndroidAutoSync(m_cContext, (1000 * 30),
                "WifiSync.serverLoop() end of wifi sync");

            if (App.DB != null)
                App.DB.checkCommitPrefs(true);
        }

        // Runs whether or not the sync was canceled, unlike the scheduling block above.
        if (App.DB != null)
            App.DB.clearContactNextAction();

        Log.d("WifiSync", "serverLoop() END");
    }
}
