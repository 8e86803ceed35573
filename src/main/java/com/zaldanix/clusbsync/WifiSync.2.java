package com.zaldanix.clusbsync;
import android.content.Context;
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
import java.util.UUID;

/**
 * Listens for incoming sync connections over Wi-Fi or Bluetooth.
 */
public class WifiSync
{	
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
		final Handler handler = new Handler();
		
		if (lSyncType == 7 && DejaLink.m_bluetoothAdapter == null)
		{
			Log.d("WifiSync", "startListeningForConnection() - failed, no bluetooth adapter set");
			return;
		}
		
		Log.d("WifiSync", "startListeningForConnection(" + iPort + ")");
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
					long lTimeout = System.currentTimeMillis() + 60000; // 1 min
					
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

						long lTimeoutDelay = 0;
						boolean bContinue = true;
						int iBindExceptionCount = 0;
						String sLastIpAddress = null;
						String sIpAddress = null;
						String sLogging = null;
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
								if (sIpAddress != null && sLastIpAddress != null)
								{	
									if (sIpAddress.equals(sLastIpAddress) == false)
										Log.d("WifiSync", "WARNING!! IP address changed from " + sLastIpAddress + " to " + sIpAddress);
								}
								sLastIpAddress = sIpAddress;
								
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
										if (lSyncType == 3)
											serversocket 				=	new ServerSocket(iPort, 0, InetAddress.getByName(sIP));
										else
											serversocket 				=	new ServerSocket(iPort);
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
									
								if ((socket != null || socketBtClient != null) && m_bListenForConnection == true)
								{
									if (socketBtClient != null)
									{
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
									if (httpCommand.getPostBinaryLocation() < 0)
										Log.d("WifiSync", "Body: " + new String(httpCommand.m_cbPost));
									else
										Log.d("WifiSync", "Body: " + new String(httpCommand.m_cbPost, 0, httpCommand.getPostBinaryLocation()));
									
									String sCommand = httpCommand.getTargetLastPortion();

									if (httpCommand.m_bEncrypted == true && httpCommand.m_bDecryptionResult == false)
									{
										response = new ClxCommandResponse();
										response.m_iResponseCode	=	401;
										response.m_cbPost			=	new String("FAIL\nInvalid Device ID").getBytes();
										Log.d("WifiSync", "Failed to decrypt data packet");
									}
									else
									{
										Hashtable<String, String> hashtableArguments = parseParameters(httpCommand.getPostAsString());
										if (hashtableArguments != null)
							        		sLogging = hashtableArguments.get("LOGGING");
								        if (sLogging != null)
								        {
								        	if (sLogging.equalsIgnoreCase("1") == true)
								        		App.enableLogging(true);
								        }
										
										if (sCommand != null)
										{
											if (sCommand.equalsIgnoreCase("clx_logon"))
											{
												response = onClxLogonStatic(context, httpCommand);
												Log.d("WifiSync", "Received clx_logon command");
												
												// A logon ends listening and starts the sync
												bContinue = false;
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
												response = new ClxCommandResponse();
												response.m_iResponseCode 	= 	401;
												response.m_cbPost			=	new String("FAIL\nSync not logged in").getBytes();
											}
											
											m_lLastClxWifiCommandTime = System.currentTimeMillis();
										}
									}
									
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
									if (e.getMessage() == null || e.getMessage().toLowerCase().indexOf("connection timed out") < 0)
										Log.e("WifiSync", "startListeningForConnection() socket io exception", e);
								}
								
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
							
							if (m_bListenForConnection == false)
								bContinue = false;
						}
						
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
					
					final boolean bFinalStartSync = bStartSync;
					if (syncStartListener != null) handler.post(new Runnable() 
					{
					    public void run() 
					    {
							if (bFinalStartSync == true)
								syncStartListener.onSyncStart();
							syncStartListener.onStopListening();
					    }
					});
					m_threadConnectionListen = null;
					Log.d("WifiSync", "startListeningForConnection() thread end");
				}
			}; 
			m_threadConnectionListen.start();
		}
	}
}
