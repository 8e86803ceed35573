package com.zaldanix.clusbsync.sync;
import android.content.Context;
import android.os.Handler;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.BluetoothServerSocketHelper;
import com.zaldanix.clusbsync.helpers.BluetoothSocketHelper;
import com.zaldanix.clusbsync.helpers.Log;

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
import java.util.UUID;

public class WifiSync {

    private static long m_lLastClxWifiCommandTime = 0;

    protected static boolean m_bListenForConnection = false;
    protected static Thread  m_threadConnectionListen = null;
    protected static boolean m_bInServerLoop = false;
    private static long m_lServerLoopTime = 0;
    protected static final UUID BLUETOOTH_UUID_SECURE = new UUID(-6933349434877591472L, -4875117561748615276L);
    public static interface WifiSyncStartListener
    {   public void onPairedDevice();
        public void onSyncStart();
        public void onStopListening();
    }
    private static Handler m_handler = null;

    // Sync type 7 listens on secure bluetooth, 3 on the Wifi address and 6 on a debug socket
    public synchronized static void startListeningForConnection(final Context context, final int iPort, final WifiSyncStartListener syncStartListener, final long lSyncType)
    {   try
        {   m_handler = new Handler();
        }
        catch(Exception e)
        {   m_handler = null;
        }

        if(lSyncType == 7L && DejaLink.m_bluetoothAdapter == null)
        {   Log.d("WifiSync", "startListeningForConnection() - failed, no bluetooth adapter set");
            return;
        }

        Log.d("WifiSync", "startListeningForConnection(" + iPort + ")");
        m_bListenForConnection = true;

        if(m_bInServerLoop)
        {   final long lFiveMinutesInMS = 300000;
            if(System.currentTimeMillis() > (m_lServerLoopTime + lFiveMinutesInMS))
            {   m_bInServerLoop = false;
                Log.d("WifiSync", "startListeningForConnection() Clearing m_bInServerLoop");
            }
        }

        if(m_threadConnectionListen != null)
            return;

        m_threadConnectionListen = new Thread()
        {   public void run()
            {   Log.d("WifiSync", "startListeningForConnection() thread start");
                String sWirelessPassword = "WIFI"+ getWirelessPassword(context);
                sWirelessPassword = sWirelessPassword.toUpperCase();

                // A socket timeout after this time closes the server socket so it gets re-created
                long lSocketTimeout = System.currentTimeMillis() + 60000;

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
                boolean bStartSync = false;
                boolean bStopListeningMessage = true;
                long lWaitTimeNextConnectionMs = 0;
                int iRebindAttemptCount = 0;
                String sIpAddress = null;
                try
                {   String sCurrentIpAddress = getIPAddress(context);
                    Log.d("WifiSync", "startListeningForConnection()");

                    long lBluetoothSocketRequestTime = 0;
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
                    while(bContinueListening)
                    {
                        if(m_bInServerLoop)
                        {   Log.d("WifiSync", "startListeningForConnection() serverLoop() is running, stopping this listener");
                            break;
                        }
                        try
                        {
                            Log.setLogStage(0);
                            if(lWaitTimeNextConnectionMs > 0)
                            {   Log.d("WifiSync", "Waiting for " + lWaitTimeNextConnectionMs + " before trying to re-establish connection");
                                Thread.sleep(lWaitTimeNextConnectionMs);
                                lWaitTimeNextConnectionMs = 0;

                                Log.d("WifiSync", "Attempting to re-establish connection");
                                lWaitTimeNextConnectionMs = 0;
                            }

                            // Check to see if our IP address changed
                            String sNewIpAddress = getIPAddress(context);
                            if(sNewIpAddress != null && sIpAddress != null && !sNewIpAddress.equals(sIpAddress))
                            {   Log.d("WifiSync", "WARNING!! IP address changed from "+ sIpAddress + " to "+ sNewIpAddress);
                            }
                            sIpAddress = sNewIpAddress;

                            if(lSyncType == 3L && getIPAddress(context) == null)
                            {   if(serverSocket != null)
                                {   Log.d("WifiSync", "Lost Wifi connection");
                                    serverSocket.close();
                                    serverSocket = null;
                                }

                                Thread.sleep(5000);
                                continue;
                            }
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

                                if(lSyncType == 3L)
                                {   serverSocket = new ServerSocket(iPort, 0, InetAddress.getByName(sSocketIpAddress));
                                }
                                else
                                {   serverSocket = new ServerSocket(iPort);
                                }
                                serverSocket.setSoTimeout(iTimeout);
                                if(lSyncType == 6L)
                                {   Log.d("WifiSync", "Debug Socket allocated");
                                }
                            }

                            if(lSyncType == 7L)
                            {   lBluetoothSocketRequestTime = System.currentTimeMillis();
                                Log.setLogStage(2);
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
                                socket = serverSocket.accept();
                                if(lSyncType == 6L)
                                {   Log.d("WifiSync", "Debug connection established");
                                }
                            }
                            if((socket != null || socketBluetooth != null) && m_bListenForConnection)
                            {   // NOTE: We only want to save the bluetoothDeviceAddress here if it is not a non-bluetooth connection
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
                                if(command.getPostBinaryLocation() < 0)
                                    Log.d("WifiSync", "Body: " + new String(command.m_cbPost));
                                else
                                    Log.d("WifiSync", "Body: " + new String(command.m_cbPost, 0, command.getPostBinaryLocation()));

                                String sCommandRequest = command.getTargetLastPortion();
                                if(command.m_bEncrypted && command.m_bDecryptionResult == false)
                                {   commandResponse = new ClxCommandResponse();
                                    commandResponse.m_iResponseCode = 401;
                                    commandResponse.m_cbPost = new String("FAIL\nInvalid Device ID").getBytes();
                                    Log.d("WifiSync",  "Failed to decrypt data packet");
                                }
                                else
                                {   // Get the parameters
                                    Hashtable<String, String> params = parseParameters(command.getPostAsString());
                                    if(params != null)
                                        sLogging = params.get("LOGGING");
                                    if(sLogging != null && sLogging.equalsIgnoreCase("1"))
                                    {   App.enableLogging(true);
                                    }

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
                                            commandResponse.m_cbPost = context.getString(R.string.wifi_available).getBytes();
                                        }
                                        else if(sCommandRequest.equalsIgnoreCase("clx_logoff"))
                                        {   boolean bPairing = false;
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
                                            commandResponse.m_iResponseCode = 401;
                                            commandResponse.m_cbPost = "FAIL\nSync not logged in".getBytes();
                                        }
                                        m_lLastClxWifiCommandTime = System.currentTimeMillis();
                                    }
                                }

                                // Send the response back to the user
                                int iResponseCode = commandResponse.m_iResponseCode;
                                ByteArrayOutputStream responseBuf = buildHttpResponse(commandResponse);
                                if(lSyncType == 7L)
                                    out = socketBluetooth.getOutputStream();
                                else
                                    out = socket.getOutputStream();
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
                                lSocketTimeout = System.currentTimeMillis() + 60000;

                                if(serverSocket != null)
                                {   serverSocket.close();
                                    serverSocket = null;
                                }
                            }
                        }
                        catch(IOException e)
                        {   long lSocketExceptionMS = System.currentTimeMillis() - lBluetoothSocketRequestTime;
                            if(iTimeout - 1000 < lSocketExceptionMS)
                                lSocketExceptionMS = iTimeout;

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

                        if(m_bListenForConnection == false)
                        {   Log.d("WifiSync", "ListenForConnection is false");
                            bContinueListening = false;
                        }
                    }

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

                m_threadConnectionListen = null;
                Log.d("WifiSync", "startListeningForConnection() thread end");
            }
        };
        m_threadConnectionListen.start();
    }
}
