package com.zaldanix.clusbsync.sync;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiSync {
	final static int BROADCAST_PORT_LISTEN      = 8092; // Destination port of sent broadcasts
	final static int BROADCAST_PORT_SEND        = 8091; // Local port broadcasts are sent from
	
	protected static boolean m_bListenForConnection                  = false;
	protected static Thread m_threadConnectionListen                 = null;

	protected static boolean m_bListenForBroadcast                   = false;
	protected static Thread m_threadBroadcastListen                  = null;
	public static void sendBroadcastSync(Context context) {
		String sDeviceId, sMessage;
		if (context == null) {
			Log.d("WifiSync", "sendBroadcastSync() failed, invalid context");
			return;
		}
		App.setPrefLong("wifiLastBroadcastSync", System.currentTimeMillis());
		sDeviceId = getWirelessPassword(context);

		if (sDeviceId != null) sDeviceId = sDeviceId.toUpperCase();
		if (sDeviceId == null) {
			Log.d("WifiSync", "Warning!! sendBroadcastSync() has blank wireless password");
			sDeviceId = "";
		}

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

    public static void sendBroadcastVerifyIP(Context context) {
        String sMessage, strWireless;
        strWireless = getWirelessPassword(context);

        sMessage = "WIFI\n";
		sMessage += "DeviceId2" + "=" + strWireless.toUpperCase() + "\n";
		sMessage += "Type=verifyIP";
		
		sendBroadcast(context, sMessage);
    }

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
				        cMulticastLock = wifi.createMulticastLock("broadcast lock");
				        cMulticastLock.setReferenceCounted(true);
				        cMulticastLock.acquire();
                    }
	                
	                if ((cMulticastLock != null) && 
	                	(cMulticastLock.isHeld())) {
	                	Log.d("WifiSync", "Creating Socket");
				        try {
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
	
	public static void stopListeningForConnection() {
		m_bListenForConnection = false;
		Log.d("WifiSync", "stopListeningForConnection()");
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
	
	protected static ByteArrayOutputStream buildHttpResponse(ClxCommandResponse clxCommand) {
		if (clxCommand.m_cbPost != null)
			 return buildHttpResponse(clxCommand.m_iResponseCode, clxCommand.m_cbPost);
		else return buildHttpResponse(clxCommand.m_iResponseCode);
	}
	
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
	
	protected boolean          m_bCancel     = false;

	protected PPPSync          m_cPPPSync    = null;
	private boolean            m_bRetrievedList = false;
	
	public void startSync() {
		startSync(8090);
	}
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

	public void cancel() {	
		Log.d("WifiSync", "Canceling...");
		
		m_bCancel = true;
		
		if (m_cPPPSync != null)
			 m_cPPPSync.cancel();
		
		HttpCommand.Cancel();
	}
}
