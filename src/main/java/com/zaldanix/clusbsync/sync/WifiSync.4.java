package com.zaldanix.clusbsync.sync;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.BluetoothServerSocketHelper;
import com.zaldanix.clusbsync.helpers.BluetoothSocketHelper;
import com.zaldanix.clusbsync.helpers.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

public class WifiSync 
{
    protected static final UUID BLUETOOTH_UUID_SECURE = new UUID(-6933349434877591472L, -4875117561748615276L);
        
    protected static int      m_iLastBuildNum        = 0;
    protected static int      m_iLastOS              = 0;    
    private static long      m_lLastClxWifiCommandTime = 0;
    protected static boolean  m_bInServerLoop        = false;
    private static long       m_lServerLoopTime      = 0;    
    
    protected Context         m_cContext             = null;
    protected boolean         m_bCancel              = false;
    protected boolean         m_bPCCanceled          = false;
    
    protected PPPSync         m_cPPPSync             = null;
    public WifiSyncCallback m_cSyncCallback     = null;
    protected long            m_lLastCommandTime     = 0;
    protected WifiManager.WifiLock m_cWifiLock       = null;

    protected int      m_iBuildNum            = 0;
    protected int      m_iOS                  = 0;
    protected long     m_lSyncType             = 3L;
    
    private boolean          m_bRetrievedList       = false;
    
    public interface WifiSyncCallback
    {
        public final static int STAGE_PROCESS_CHANGES_CONTACTS      = 1;
        public final static int STAGE_PROCESS_CHANGES_EVENTS        = 2;
        public final static int STAGE_PROCESS_CHANGES_TODOS         = 3;
        public final static int STAGE_PROCESS_CHANGES_MEMOS         = 4;
        public final static int STAGE_PROCESS_CHANGES_HISTORY       = 5;
        public final static int STAGE_PROCESS_CHANGES_OPPORTUNITIES = 6;
        public final static int STAGE_SYNC_TO_ANDROIDDB             = 7;
        public final static int STAGE_SYNC_FROM_ANDROIDDB           = 8;
        
        public void onStage(int iStage, int iPercent);
        
        // Called after the server loop has ended
        public void onComplete();
    }
    
    protected void serverLoop(int iPort)
    {
        if (m_bInServerLoop)
        {
            Log.d("WifiSync", "serverLoop() failed, already in server loop");
            return;            
        }
        
        m_bInServerLoop    = true;
        m_lServerLoopTime  = System.currentTimeMillis();
                
        String       strPassword        = ("WIFI" + getWirelessPassword(m_cContext)).toUpperCase();        
        ServerSocket cServerSocket      = null;
        BluetoothServerSocketHelper cBluetoothServerSocket = null;
        Socket       cSocket            = null;
        BluetoothSocketHelper cBluetoothSocket = null;
        OutputStream cOutputStream      = null;
        
        String strIP = null;
        
        // Bluetooth sync uses a longer socket timeout
        int iSocketTimeoutMS = 10000;
        
        if (m_lSyncType == 7L)
        	iSocketTimeoutMS = 30000;
                
        try
        {
            m_iBuildNum = m_iLastBuildNum;
            m_iOS       = m_iLastOS;
            
            strIP = getIPAddress(m_cContext);
            
            if ( (strIP != null) || (m_lSyncType == 6L) || (m_lSyncType == 7L) )
            {
                int    iSocketErrorCount = 0;
                boolean   bKeepLooping      = true;
                boolean   bSocketError      = false;
                
                // Address seen on the previous pass, used to log ip address changes
                String strCurrentAddress = null;
                
                Log.d("WifiSync", "serverLoop() " + strIP + " START");
                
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
	                	cServerSocket = new ServerSocket(iPort);
                }
                
                if (cServerSocket != null)
                {
                    cServerSocket.setSoTimeout(iSocketTimeoutMS);
                }
                
                WifiManager cContextWifi = (WifiManager)m_cContext.getSystemService(Context.WIFI_SERVICE);
                m_cWifiLock = cContextWifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "CLWifi");
                m_cWifiLock.acquire();
                
                long lLastAcceptTime = 0;
                
                Log.d("WifiSync", "PC Build Number: " + m_iBuildNum);
                                
                while (bKeepLooping)
                {
                    // Log when the ip address changes between passes
                    String strNewAddress = getIPAddress(m_cContext);
                    
                    if ( (strNewAddress != null) && (strCurrentAddress != null) && (strNewAddress.equals(strCurrentAddress) == false) )
                        Log.d("WifiSync", "WARNING!! IP address changed from " + strNewAddress + " to " + strCurrentAddress);
                    strCurrentAddress = strNewAddress; 
                    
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
            	                cServerSocket = new ServerSocket(iPort);
                            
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
                            
                            if (cSocket == null)
                            {
	                        	cSocket = cServerSocket.accept();
                            }
                            
                            Log.d("WifiSync", "serverSocket.accept() completed");
                    	}
                    	else
                    	{
                            lLastAcceptTime = System.currentTimeMillis();
                            
                    		if (cBluetoothSocket == null)
                    		{
                    			cBluetoothSocket = cBluetoothServerSocket.accept(iSocketTimeoutMS);
                    		}                        		
                    	}
                        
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
                            
                            if (cHttpCommand.m_bInputError == false)
                            {                                    
                                ClxCommandResponse cHttpResponse = null;
                                
                                // Logon, logoff and device info responses are never encrypted
                                boolean bEncryptableCommand = true;
                                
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
                                            Log.d("WifiSync", "serverLoop() Unexpected command: " + strCommand);
                                            cHttpResponse = new ClxCommandResponse();
                                            
                                            cHttpResponse.m_iResponseCode = 400;
                                            cHttpResponse.m_cbPost = new String("FAIL").getBytes();
                                        }    
                                    }
                                    catch(Exception e)
                                    {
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
                                
                                if (m_iBuildNum < 4032)
                                    bEncryptResponse = false;
                                
                                if( (cHttpResponse.m_iResponseCode == 200) && (bEncryptResponse) )
                                {
                                    Log.d("WifiSync", "Encrypting response START");
                                    cHttpResponse.encrypt(strPassword);
                                    Log.d("WifiSync", "Encrypting response END");
                                }
                                
                                byte cbData[] = buildHttpResponse(cHttpResponse).toByteArray();
                                
                                Log.d("WifiSync", "Writing Response (" + cbData.length + " bytes)");
                                
                                if (cOutputStream == null)
                                {
                                	if (cBluetoothSocket != null)
                                		cOutputStream = cBluetoothSocket.getOutputStream();
                                	else if (cSocket != null)
                                		cOutputStream = cSocket.getOutputStream();
                                }
                                
                                // Send in 1k packets at a time
                                int iStartIndex = 0;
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
                                
                                if ( (strCommand == null) || (strCommand.equalsIgnoreCase("clx_logon") == false) )
                                    m_lLastCommandTime = System.currentTimeMillis();
                                if ( (strCommand != null) && (strCommand.equals("clx_list")) )
                                    m_bRetrievedList = true;
                                    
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
                        iSocketErrorCount++;
                    }
                    catch (Exception e)
                    {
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
                                Log.e("WifiSync", "ServerLoop() - Error sending fail response during socket error", e);
                            }
                        }
                    }
                    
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
        
        if (m_cWifiLock != null)
            m_cWifiLock.release();
        
        if (m_cSyncCallback != null)
            m_cSyncCallback.onComplete();
        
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
        
        if (App.DB != null)
        {
            App.DB.clearContactNextAction();
            App.DB.clearLastBuildInternal();
        }
        
        if (m_bRetrievedList)
            App.setPrefBool("wifiHasChanges", false);
                
        m_bInServerLoop = false;
        Log.d("WifiSync", "serverLoop() END");
    }
    
}
