package com.zaldanix.clusbsync;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiSync {
    protected static boolean m_bListenForConnection =   false;
    protected static Thread m_threadConnectionListen =  null;

    protected static boolean m_bListenForBroadcast =    false;
    protected static Thread m_threadBroadcastListen =   null;

	protected boolean                   m_bCancel =     false;
	protected PPPSync                   m_cPPPSync = 	null;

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
	    if(isCL50(a_Context)) {
	        // CL5.0 expects the entire message in upper case
	        sMessage = "WIFI" + sPass;
	        sMessage = sMessage.toUpperCase();
	    } else {
	        sMessage = "WIFI\n";
	        sMessage += "DeviceId=" + sPass + "\n";
	        sMessage += "Type=sync\n";
	        sMessage += "DeviceName=" + a_Context.getString(R.string.device_type_android) + "\n";
			sMessage += "FriendlyName=" + WifiSync.getFriendlyDeviceName(a_Context);
	    }

	    WifiSync.sendBroadcast(a_Context, sMessage);
	}
	
	public static void sendBroadcastVerifyIP(Context a_Context) {
		String sMessage = "WIFI\n";
		sMessage += "DeviceId2=" + WifiSync.getWirelessPassword(a_Context).toUpperCase() + "\n";
		sMessage += "Type=verifyIP";

		WifiSync.sendBroadcast(a_Context, sMessage);
	}
	
	public static void sendBroadcast(Context a_Context, final String a_sMessage) {
		Log.d("WifiSync", "Creating Socket");
		Thread  sendUdpBroadCast = new Thread() {
			public void run() {
				try {
					DatagramSocket socket = new DatagramSocket(8091);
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
	
	public static void startListeningForBroadcast(final Context a_Context) {
	    m_bListenForBroadcast = true;
	    if(m_threadBroadcastListen == null) {
	        m_threadBroadcastListen = new Thread() {
	            public void run() {
	                Log.d("WifiSync", "startListeningForBroadcast() thread start");
	                DatagramSocket socket = null;
	                WifiManager wifi = null;
	                WifiManager.MulticastLock broadLock = null; 
	                byte[] buffer = new byte[1024];
	                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	                        
	                // Acquire the Android Boadcast lock
	                Log.d("WifiSync", "Acquiring Broadcast lock");
	                wifi = (WifiManager)a_Context.getSystemService(Context.WIFI_SERVICE);
	                if(wifi != null) {
	                    broadLock = wifi.createMulticastLock("broadcast lock");
	                    broadLock.setReferenceCounted(true);
	                    broadLock.acquire();
	                }
	                
	                if(broadLock != null && broadLock.isHeld()) {
	                    Log.d("WifiSync", "Creating Socket");
	                    try {
	                        String sMessage = null;
	                        
	                        socket = new DatagramSocket(8093);
	            
	                        // Timeout after 20 seconds
	                        socket.setSoTimeout(20000);
	            
                            socket.receive(packet);
                            
                            sMessage = new String(packet.getData());
                            InetAddress clientAddress = packet.getAddress();
                            int iPort = packet.getPort();
                            
                            Log.d("WifiSync", "Received Data from " + clientAddress.toString() + " on port " + iPort);
	                    } catch (Exception e) {
	                        Log.e("WifiSync", "Socket failed", e);
	                    }

	                    broadLock.release();
	                } else
	                    Log.d("WifiSync", "Failed to acquire broadcast lock");

	                if(socket != null)
                        socket.close();
	                socket = null;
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
		m_bCancel = true;
		if(m_cPPPSync != null)
			m_cPPPSync.cancel();
        HttpCommand.Cancel();
	}
}
