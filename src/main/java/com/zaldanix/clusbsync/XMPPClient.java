/*
 * Keeps a Smack XMPP session logged in from a background Android service and turns incoming chat
 * messages into cloud sync runs. Each start intent goes through handleCommand, which reads stored
 * credentials and push-sync preferences, stops the service when push sync is off, and otherwise
 * connects on a new thread or disconnects and reconnects as the intent extras ask. connect,
 * reconnect and disconnect are synchronized and share m_xmppConnection, m_bLoggedIn and the
 * credentials that connect stores for later reconnects. Every sent message schedules an echo check
 * five seconds later that reconnects and resends up to five times. Messages from other senders
 * with the action CHANGES start a sync or show a prompt.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class XMPPClient extends Service
{
	public static final String TAG = "XmppClient";
	
	public static final String INTENT_EXTRA_DISCONNECT = "extraDisconnect";
	public static final String INTENT_EXTRA_RECONNECT  = "extraReconnect";
	
	// Force the xmppconnection to disconnect/reconnect every X milliseconds
	protected static final int FORCE_RECONNECT_INTERVAL = 3600000; // 1 Hour
	
    /**
     * Returned from onStartCommand so the system treats the service as sticky and recreates it
     * after killing it.
     */
    protected static final int START_STICKY = 1; 
    /**
     * Set in onCreate, onStart and onStartCommand and cleared in onDestroy; onXMPPPacket drops
     * messages while it is null.
     */
    public static XMPPClient Instance = null;
	
	protected XMPPConnection m_xmppConnection         = null;
	/**
	 * One Chat per recipient address, reused by sendMessage; cleared in disconnect because the
	 * chats belong to the connection being discarded.
	 */
	protected HashMap<String, Chat> m_hashChats       = new HashMap<String, Chat>();
	/**
	 * Credentials and server settings are saved by connect so that reconnect can rebuild the
	 * connection and log in again without them being passed in.
	 */
	protected String m_sUserID                        = null;
	protected String m_sPassword                      = null;
	protected String m_sResource                      = null;
	protected String m_sHost                          = null;
	protected int m_iPort                             = 0;
	protected String m_sService                       = null;
	/**
	 * Makes addListeners attach listeners once per connection object; reset whenever a connection
	 * is created or dropped.
	 */
	protected boolean m_bAddedListeners               = false;
	/** Most recent wifi network SSID we connected to */
	protected String m_sWifiNetwork                   = null;
	/** Time (milliseconds) we can verify the XMPP network again */
	protected long m_lNextVerifyTime                  = 0;
	
	/**
	 * State of the last sent message, read by verifyLastSent to resend it; the attempt counter
	 * goes up once per resend and is reset to 0 by any incoming message.
	 */
	protected String m_sLastXMPPTo                    = null;
	protected String m_sLastXMPPMessage               = null;
	protected long m_lLastXMPPSent                    = 0;
	protected int m_iXMPPResendAttempts               = 0;
	
	protected Handler m_handler                       = null;
	/**
	 * Times of reconnects made after a connection error; trimmed to the three newest so at most
	 * three such reconnects happen per minute.
	 */
	protected ArrayList<Long> m_arrayReconnectOnErrorAttempts = new ArrayList<Long>();
	
	/** System.currentTimeMillis() of last time we connected to an XMPP server */
	protected long m_lConnectionTime                  = 0;
	
	/** Set to true after we have logged in and can be used */
	protected boolean m_bLoggedIn                     = false;
	
	/**
	 * Activity context used to build the push sync prompt; while null, prompting is skipped.
	 */
	protected static Context m_cContextActivity       = null;
	public interface OnXmppConnect
	{
		void onConnect();
	}
	/**
	 * Called after connect or reconnect finishes logging in.
	 */
	protected static OnXmppConnect m_cOnXmppConnect = null;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Start-only service: returning null refuses binding.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Instance = this;
		
		// Created on the thread that runs onCreate, so delayed echo checks and the prompt dialog
		// run on that thread.
		m_handler = new Handler();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// Connection is dropped before stopSelf is called; Instance is cleared on both paths
			// so no caller reaches a destroyed service.
			disconnect();
			stopService();
			
			Instance = null;
			
			Log.d(TAG, "onDestroy() completed");
		}
		catch(Exception e)
		{
			Log.e(TAG, "onDestroy()", e);
			Instance = null;
		}
	}
		
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d(TAG, "onStart()");
		
		super.onStart(intent, startId);
		
		Instance = this;
		
		handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand()");
		
		Instance = this;
		
		handleCommand(intent);	
		
	    return START_STICKY;
	}
	
	private void handleCommand(final Intent intent)
	{
		// Tries to initialise App once; if the database is still missing the client does not
		// start.
		if(App.DB == null)
			App.initialize(getContext());
		
		if(App.DB == null)
		{
			Log.d(TAG, "handleCommand() - No database access, cannot start xmpp client");
			return;
		}
		Log.logIntent(intent, "handleCommand() START");
		
		// The username has '@' replaced by '#', the password is hashed with Utility.md5, and the
		// device ID becomes the XMPP resource that isFromSelf later compares against.
		final String sUsername = Encrypt.decrypt(App.getPrefStr(this, "cloudUsername", "")).trim().replace("@", "#");
		final String sPassword = Utility.md5(Encrypt.decrypt(App.getPrefStr(this, "cloudPassword", "")).trim());
		final String sResource = App.getPrefStr(this, "uniqueDeviceID", null);
		final long lPushSync = App.getPrefLong(this, "pushSync", 1L);
		final long lSyncType = App.getPrefLong(this, "syncType", 8L);
		
		// pushSync 0 or any syncType other than 8 stops the service; pushSync 3 also stops it
		// unless App.isCloudPushSync agrees. For example, pushSync 2 with syncType 8 passes and
		// later leads to prompting.
		if(lPushSync == 0L || lSyncType != 8L)
		{
			stopService();
			return;
		}
		else if(lPushSync == 3L)
		{
			if(App.isCloudPushSync(getContext()) == false)
			{
				stopService();
				return;
			}
		}
		
		// The first start connects on a new thread because Android rejects network calls on the
		// main thread.
		if(m_xmppConnection == null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					connect("sync.pushservice.example", 5222, "localhost", sUsername, sPassword, sResource);
				}
			};
			thread.start();
		}
		else
		{
			// Extras are read only once a connection object exists; when both are true, disconnect
			// runs before reconnect on the same thread.
			final boolean bDisconnect = intent.getBooleanExtra(INTENT_EXTRA_DISCONNECT, false);
			final boolean bReconnect = intent.getBooleanExtra(INTENT_EXTRA_RECONNECT, false);
			
			// Run disconnect/reconnect in another thread
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					if(bDisconnect)
						disconnect();
					if(bReconnect)
						reconnect();
				}
			};
			thread.start();
		}
		
		Log.logIntent(intent, "handleCommand() END");
	}
	
	public void stopService()
	{
		Log.d(TAG, "stopService()");
		
		stopSelf();
	}
	
	/**
	 * Returns true at once if a connection already exists and false for an empty user or password.
	 * Otherwise it connects, logs in, announces presence and adds listeners in that order, and
	 * m_bLoggedIn becomes true only after every step succeeds.
	 */
	public synchronized boolean connect(String sHost, int iPort, String sService, String sUserID, String sPassword, String sResource)
	{
		boolean bReturn = true;

		if(m_xmppConnection != null)
			return true;

		if(sUserID == null || sUserID.length() == 0)
			return false;

		if(sPassword == null || sPassword.length() == 0)
			return false;

		try
		{
			Log.d(TAG, "connect()");
			Log.trimLog("logXMPPMessage.txt", 30000);
			
			m_sHost            = sHost;
			m_iPort            = iPort;
			m_sService         = sService;
			m_sUserID          = sUserID;
			m_sPassword        = sPassword;
			m_sResource        = sResource;
			m_bLoggedIn        = false; 
			
			Log.d(TAG, "Creating XMPP connection");
			createXMPPConnection();
			
			// Presence announcing that we are available
			Presence xmppPresence = new Presence(Presence.Type.available);

			if(m_xmppConnection != null)
			{
				Log.d(TAG, "Connecting");
				m_xmppConnection.connect();
				
				Log.d(TAG, "Logging in");
				m_xmppConnection.login(m_sUserID, m_sPassword, m_sResource);
				
				Log.d(TAG, "Sending packet");
				m_xmppConnection.sendPacket(xmppPresence);
				
				Log.d(TAG, "Adding listeners");
				addListeners();
				
				// Read by verifyXMPPNetwork to force a reconnect once this time is an hour old.
				m_lConnectionTime = System.currentTimeMillis();
				
				Log.d(TAG, "Checking Wifi network");
				// Saves the current SSID, or "" when wifi is off, as the baseline for
				// hasWifiNetworkChanged.
				if(App.isWifiEnabled(getContext()))
					m_sWifiNetwork = getWifiSSID(getContext());
				else
					m_sWifiNetwork = "";
				Log.d(TAG, "Wifi Network: " + m_sWifiNetwork);
				
				// Unlike in reconnect, an exception from this callback reaches the catch below and
				// discards the connection.
				if(m_cOnXmppConnect != null)
					m_cOnXmppConnect.onConnect();
			}
			else
			{
				Log.d(TAG, "connect() failed, invalid xmppconnection");
				return false;
			}
			m_bLoggedIn = true;

		}
		catch(Exception e)
		{
			Log.e(TAG, "connect()", e);
			
			bReturn = false;
			m_sWifiNetwork = "";
			// Clearing the field lets a later connect get past the first guard and try again.
			m_xmppConnection = null;
		}
		
		return bReturn;
	}
	
	/**
	 * Builds a new, unconnected connection from the stored host, port and service with Smack's
	 * automatic reconnection on; the listener flag is reset because listeners attach to each
	 * connection object.
	 */
	protected void createXMPPConnection()
	{
		Log.d(TAG, "createXMPPConnection()");
		
		ConnectionConfiguration connConfig = new ConnectionConfiguration(m_sHost, m_iPort, m_sService);
		connConfig.setReconnectionAllowed(true);

		m_xmppConnection = new XMPPConnection(connConfig);
		m_bAddedListeners = false;
	}
	
	/**
	 * Errors from the Smack disconnect are logged and ignored so the field is always cleared;
	 * stored credentials are kept for reconnect.
	 */
	public synchronized boolean disconnect()
	{
		boolean bReturn = true;
		
		try
		{
			Log.d(TAG, "disconnect()");
		
			m_hashChats.clear();
			
			if(m_xmppConnection != null)
			{
				try
				{
					m_xmppConnection.disconnect();
				}
				catch(Exception e)
				{
					Log.e(TAG, "xmppconnection.disconnect()", e);
				}
			}
			
			m_xmppConnection = null;
			m_bAddedListeners = false;
		
			m_bLoggedIn = false;
		}
		catch(Exception e)
		{
			Log.e(TAG, "disconnect()", e);
			
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Reuses the current connection object or creates one, then repeats connect's sequence with
	 * the stored credentials.
	 */
	protected synchronized boolean reconnect()
	{
		boolean bReturn = true;
		try
		{
			Log.d(TAG, "reconnect()");
			
			// Presence announcing that we are available
			Presence xmppPresence = null;
			
			if(m_xmppConnection == null)
				createXMPPConnection();
			
			if(m_xmppConnection != null)
			{
				m_bLoggedIn = false;
				
				Log.d(TAG, "reconnect() - Connecting to XMPP");
				xmppPresence = new Presence(Presence.Type.available);
				
				m_xmppConnection.connect();
				
				Log.d(TAG, "reconnect() - Logging in as " + m_sUserID);
				m_xmppConnection.login(m_sUserID, m_sPassword, m_sResource);
				
				Log.d(TAG, "reconnect() - Sending presence");
				m_xmppConnection.sendPacket(xmppPresence);
				
				Log.d(TAG, "reconnect() - Adding listeners");
				addListeners();
				
				Log.d(TAG, "IsConnected: " + m_xmppConnection.isConnected());
				Log.d(TAG, "IsAuthenticated: " + m_xmppConnection.isAuthenticated());
				Log.d(TAG, "reconnect() completed");
				
				m_lConnectionTime = System.currentTimeMillis();

				if(App.isWifiEnabled(getContext()))
					m_sWifiNetwork = getWifiSSID(getContext());
				else
					m_sWifiNetwork = "";
				Log.d(TAG, "Wifi Network: " + m_sWifiNetwork);

				// The callback's failure is caught on its own so a completed login is still marked
				// as logged in.
				try
				{
					if(m_cOnXmppConnect != null)
						m_cOnXmppConnect.onConnect();
				}
				catch(Exception e)
				{
					Log.e(TAG, "reconnect() OnXmppConnect.onConnect()", e);
				}
			}
			else
			{
				Log.d(TAG, "reconnect() failed to create xmppconnection");
				return false;
			}
			m_bLoggedIn = true;
		}
		catch(Exception e)
		{
			bReturn = false;
			// When the call came from the main thread, the whole reconnect is retried on a new
			// thread and this call returns false.
			if(e.toString().contains("NetworkOnMainThreadException"))
			{
				Log.d(TAG, "reconnect() NetworkOnMainThreadException, rerunning in other thread");
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						reconnect();
					}
				};
				thread.start();
			}
			else
			{
				Log.e(TAG, "reconnect()", e);
				m_sWifiNetwork = "";
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Requires both the logged-in flag and Smack's connected state, so a socket that is connected
	 * but not yet logged in counts as disconnected.
	 */
	protected boolean isConnected()
	{
		boolean bReturn = false;
		
		if(m_xmppConnection != null && m_bLoggedIn)
			bReturn = m_xmppConnection.isConnected();
		
		return bReturn;
	}
	
	public boolean sendMessage(String sTo, final String sMessage)
	{
		try
		{
			// Reconnects first if there is no connection or it has dropped.
			if(m_xmppConnection == null || m_xmppConnection.isConnected() == false)
			{
				Log.d(TAG, "sendMessage() - Not currently connected, reconnecting");
				reconnect();
			}
			
			// Get or create the chat 
			Chat chat = m_hashChats.get(sTo);
			if(chat == null)
			{
				chat = m_xmppConnection.getChatManager().createChat(sTo, new MessageListener()
				{
					@Override
					public void processMessage(Chat chat, Message message)
					{
						Log.logToFile("logXMPPMessage.txt", "ReceiveMessage: " + message.getFrom() + ":" + message.getBody());
						// A message sent by this device's own resource counts as an echo; any
						// other sender counts as a received message.
						if(isFromSelf(message.getFrom()) == false)
						{
							App.setPrefLong(getContext(), "xmppLastMessageReceived", System.currentTimeMillis());
							if(App.DB != null)
								App.DB.checkCommitPrefs(true);
						}
						else
							App.setPrefLong(getContext(), "xmppLastMessageEcho", System.currentTimeMillis());
						
						onXMPPPacket(getContext(), message.getBody(), message.getFrom());
						
						// Any incoming message resets the resend count used by verifyLastSent.
						m_iXMPPResendAttempts = 0;
					}
				});
				
				m_hashChats.put(sTo, chat);
			}
			
			// Update our last message information used for verify
			m_sLastXMPPTo       = sTo;
			m_sLastXMPPMessage  = sMessage;
			m_lLastXMPPSent     = System.currentTimeMillis();
			
			chat.sendMessage(sMessage);
			Log.d(TAG, "sendMessage() - " + sMessage);
			Log.logToFile("logXMPPMessage.txt", "SendMessage: " + sTo + ":" + sMessage);

			App.setPrefLong(getContext(), "xmppLastMessageSent", System.currentTimeMillis());
			if(App.DB != null)
				App.DB.checkCommitPrefs(true);
			// Schedules verifyLastSent five seconds from now.
			waitAndCheckLastSent();
		}
		catch(Exception e)
		{
			Log.e(TAG, "sendMessage()", e);
		}
		
		return false;
	}
	
	/**
	 * Exact, case-sensitive match against this device's resource ID.
	 */
	public boolean isFromSelf(String sFrom)
	{
		if(sFrom.contentEquals(m_sResource))
			return true;
		
		return false;
	}
	
	public String getUsername()
	{
		return m_xmppConnection.getUser();
	}
	
	public String getService()
	{
		return m_xmppConnection.getServiceName();
	}
	
	/**
	 * Returns false whenever wifi is off, so a switch to mobile data is not reported here. Null
	 * values become "", and the comparison ignores case: "Office" against a stored "OFFICE" counts
	 * as unchanged.
	 */
	public boolean hasWifiNetworkChanged()
	{
		boolean bReturn = false;

		if(App.isWifiEnabled(getContext()) == false)
			return false;
		
		String sNetwork = getWifiSSID(getContext());
		if(sNetwork == null)
			sNetwork = "";
		if(m_sWifiNetwork == null)
			m_sWifiNetwork = "";
		
		if(sNetwork.equalsIgnoreCase(m_sWifiNetwork) == false)
		{
			bReturn = true;
			Log.d(TAG, "hasWifiNetworkChanged() returning true (\"" + sNetwork + "\" vs \"" + m_sWifiNetwork + "\")");
		}
		else
		{
			Log.d(TAG, "hasWifiNetworkChanged() returning false (\"" + sNetwork + "\" vs \"" + m_sWifiNetwork + "\")");
		}
		
		return bReturn;
	}
	
	/**
	 * Check if our XMPP network connection has changed
	 */
	public void verifyXMPPNetwork()
	{
		// Runs the check at most once per 300000 ms; the next allowed time is set after the check
		// finishes.
		if(System.currentTimeMillis() > m_lNextVerifyTime)
		{
			verifyXMPPNetwork(false);
			m_lNextVerifyTime = System.currentTimeMillis() + (1000 * 60 * 5); // Add five minutes
		}
		else
			Log.d(TAG, "verifyXMPPNetwork() - Skipping check, too soon (waiting until " + ClxSimpleDateFormat.formatCL(getContext(), m_lNextVerifyTime) + ")");
	}
	
	/**
	 * Check if our XMPP network connection has changed
	 */
	public void verifyXMPPNetwork(boolean bForceOverride)
	{
		try
		{
			boolean bNetworkChanged = hasWifiNetworkChanged();
			
			// Example: connected at time T, any check after T + 3600000 ms forces a reconnect even
			// if nothing else changed.
			if(m_lConnectionTime + FORCE_RECONNECT_INTERVAL < System.currentTimeMillis())
			{
				Log.d(TAG, "verifyXMPPNetwork() Forcing reconnect due to last connect call being a while ago");
				bForceOverride = true;
			}
			
			// Any of the three triggers causes a full disconnect, which also drops all chats,
			// followed by a reconnect.
			if(bNetworkChanged == true || isConnected() == false || bForceOverride)
			{
				Log.d(TAG, "verifyXMPPNetwork() - Disconnecting/reconnecting");
				disconnect();
				reconnect();
			}
			else
				Log.d(TAG, "verifyXMPPNetwork() - Network has not changed");
		}
		catch(Exception e)
		{
			Log.e(TAG, "verifyWifiNetwork()", e);
		}
	}
	
	/**
	 * Returns null when wifi has no IP address, which is read as 0, or when the lookup throws;
	 * otherwise the SSID as WifiInfo reports it.
	 */
	public static String getWifiSSID(Context cContext)
	{
		String sReturn = null;
		
		try
		{
			WifiManager wifiManager = (WifiManager)cContext.getSystemService (Context.WIFI_SERVICE);
			WifiInfo wifiInfo       = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getIpAddress() != 0)
			{
				// Make sure we are connected to something
				sReturn = wifiInfo.getSSID();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "getWifiSSID()", e);
		}	
		
		return sReturn;
	}

	protected void addListeners()
	{
		// Only chat-type messages reach the packet listener.
		MessageTypeFilter filter = new MessageTypeFilter(Message.Type.chat);
		if(m_bAddedListeners)
		{
			Log.d(TAG, "addListeners() - Listeners already added");
			return;
		}
	
		m_bAddedListeners = true;
		Log.d(TAG, "addListeners() - Adding listeners");
		
		m_xmppConnection.addPacketListener(new PacketListener()
		{
			@Override
			public synchronized void processPacket(Packet packet)
			{
				Log.d(TAG, "processPacket()");
				try
				{
					Message message = (Message) packet;
					// The body is expected as "<sender> <action>"; the first token decides echo
					// versus received, and only when there are at least two tokens.
					String sParams[] = message.getBody().split(" ");
					if(sParams.length > 1)
					{
						if(isFromSelf(sParams[0]) == false)
						{
							App.setPrefLong(getContext(), "xmppLastMessageReceived", System.currentTimeMillis());
							if(App.DB != null)
								App.DB.checkCommitPrefs(true);
						}
						else
							App.setPrefLong(getContext(), "xmppLastMessageEcho", System.currentTimeMillis());
					}
					Log.logToFile("logXMPPMessage.txt", "ReceiveMessage: " + message.getFrom() + ":" + message.getBody());
					
					onXMPPPacket(getContext(), message.getBody(), message.getFrom());
					
					m_iXMPPResendAttempts = 0;
				}
				catch (Exception e)
				{
					Log.e(TAG, "processPacket(), e");
				}            
			}
		}, filter);
		
		m_xmppConnection.addConnectionListener(new ConnectionListener()
		{
			@Override
			public void connectionClosed()
			{
				Log.d(TAG, "connectionClosed()");
			}

			@Override
			public void connectionClosedOnError(Exception ex)
			{
				Log.d(TAG, "connectionClosedOnError() " + ex.toString());
				
				try
				{
					// Reconnects if fewer than three attempts are recorded or the oldest of the
					// last three is over 60 s old. Example: with attempts at 0 s, 10 s and 20 s,
					// an error at 30 s is skipped, but one at 70 s reconnects.
					if(m_arrayReconnectOnErrorAttempts.size() < 3 || m_arrayReconnectOnErrorAttempts.get(0) < (System.currentTimeMillis() - (1000*60)) )
					{
						Log.d(TAG, "Attempting to reconnect");
						disconnect();
						reconnect();
						m_arrayReconnectOnErrorAttempts.add(System.currentTimeMillis());
						// Keeps only the three newest attempt times, so index 0 is always the oldest
						// of the last three.
						while(m_arrayReconnectOnErrorAttempts.size() > 3)
							m_arrayReconnectOnErrorAttempts.remove(0);
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "connectionClosedOnError(), e");
				}
			}

			@Override
			public void reconnectingIn(int iSeconds)
			{
				Log.d(TAG, "reconnectingIn(" + iSeconds + ")");
			}

			@Override
			public void reconnectionFailed(Exception e)
			{
				Log.d(TAG, "reconnectionFailed() " + e.toString());
			}

			@Override
			public void reconnectionSuccessful()
			{
				Log.d(TAG, "reconnectionSuccessful()");
			}
			
		});
	}
	
	/**
	 * Runs on m_handler's thread after 5000 ms.
	 */
	protected void waitAndCheckLastSent()
	{
		m_handler.postDelayed(new Runnable()
		{
			public void run()
			{
				verifyLastSent();
			}
		}, 5000);
	}
	
	/**
	 * This function is run to verify that the last message we sent via XMPP has been received.
	 * If it has not been after 5 seconds, then it is assumed something is wrong with the XMPP
	 * connection and (in addition to re-connected) we will re-send the message and wait again.
	 */
	public void verifyLastSent()
	{
		// An echo time earlier than the last send means this device has not yet seen its own
		// message come back.
		long lLastSent = App.getPrefLong(getContext(), "xmppLastMessageEcho", 0);
		if(lLastSent < m_lLastXMPPSent)
		{
			if(m_iXMPPResendAttempts < 5)
			{
				Log.d(TAG, "verifyLastSent() - Last message echo not received, re-establishing xmpp connection and trying again (Attempt #" + (m_iXMPPResendAttempts+1) + ")");
				disconnect();
				reconnect();
				
				// The delayed resend calls sendMessage, which schedules another check, so the
				// checks chain until an echo arrives or five resends are used.
				m_handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// Try sending again
						m_iXMPPResendAttempts++;
						sendMessage(m_sLastXMPPTo, m_sLastXMPPMessage);
					}
				}, 5000);
			}
			else
			{
				Log.d(TAG, "verifyLastSent() - Last message echo not received, too many failed attempts, unable to send last message");
			}
		}
		else
			Log.d(TAG, "verifyLastSent() - Last message echo received");
	}
	
	/**
	 * Stops the service when syncType is not 8, no instance exists, or the body is null.
	 */
	private void onXMPPPacket(Context cContext, String sString, String sFrom)
	{
		long lSyncType = App.getPrefLong(cContext, "syncType", 8L);
		long lPushSync = App.getPrefLong(cContext, "pushSync", 1L);
		
		Log.d(TAG, "onXMPPPacket(" + sFrom + " : " + sString + ")"); 
		if(lSyncType != 8L || Instance == null || sString == null)
		{
			Log.d(TAG, "CloudSync not enabled, ignoring message");
			stopService();
			return;
		}
		
		String arrayStrings[] = sString.split(" ");
		// Bodies with fewer than two tokens end up in the same branch as messages whose first
		// token is this device's own resource.
		if(arrayStrings.length >= 2 && Instance.isFromSelf(arrayStrings[0]) == false  )
		{
			String sAction = arrayStrings[1];
			
			// CHANGES matches without regard to case, and a sync already running causes the
			// message to be dropped.
			if(sAction.length() > 0 && sAction.equalsIgnoreCase("CHANGES"))
			{
				if(CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing())
				{
				    Log.d(TAG, "CloudSync sync already in progress, ignoring XMPP message");
				    return;
				}
				
				// pushSync 2 prompts first, while 1 and 3 sync at once; any other value does
				// nothing.
				if(lPushSync == 2L)
					xmppRunCloudSync(true);
				else if(lPushSync == 1L || lPushSync == 3L)
					xmppRunCloudSync(false);
			}
			else
				Log.d(TAG, "Unknown XMPP command, ignoring");				
		}
		else
			Log.d(TAG, "Message is from ourself, ignoring");
	}
	
	public static void setContextActivity(Context cContext)
	{
		m_cContextActivity = cContext;
	}
	
	/**
	 * With bPrompt set, a Yes/No dialog is built on the stored activity context. Yes stores
	 * pushSync 1 and syncs now, and No stores 0, which makes the next handleCommand stop the
	 * service.
	 */
	protected void xmppRunCloudSync(boolean bPrompt)
	{
		if(bPrompt)
		{
			if(m_cContextActivity != null)
			{
				Log.d(TAG, "Prompting for Push Sync with CloudSync due to XMPP message");
			    
				final AlertDialog.Builder builder = new AlertDialog.Builder(m_cContextActivity);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.push_sync_now_available);
			    builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int which)
			    	{
			    		// Set our preference to always
			    		App.setPrefLong(getContext(), "pushSync", 1L);
			    		if(App.DB != null)
			    			App.DB.checkCommitPrefs(true);
			    		
			    		xmppRunCloudSync(false);
			    	}
			    });
			    builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int which)
			    	{
			    		// Set our preference to none
			    		App.setPrefLong(getContext(), "pushSync", 0L);
			    		if(App.DB != null)
			    			App.DB.checkCommitPrefs(true);
			    	}
			    });

			    // The dialog is shown through m_handler so it runs on the thread that created the
			    // service.
			    m_handler.post(new Runnable()
			    {
			    	public void run()
			    	{
			    		try
			    		{
			    			builder.show();
			    		}
			    		catch(Exception e)
			    		{
			    			Log.e(TAG, "xmppRunCloudSync() show", e);
			    		}
			    	}
			    });
			}
			else
				Log.d(TAG, "No activity context to prompt with, unable to run Push Sync");
		}
		else
		{
			// Start the sync process running
			try
			{
				Log.d(TAG, "Starting CloudSync due to XMPP message");
				// Passes 'X' and the caller name through unchanged to CloudSyncService.startSync.
				CloudSyncService.startSync(getContext(), 'X', "xmppRunCloudSync()");
			}
			catch(Exception e)
			{
				Log.e(TAG, "xmppRunCloudSync()", e);
			}
		}
	}
	
	public static void setOnXmppConnect(OnXmppConnect cOnXmppConnect)
	{
		m_cOnXmppConnect = cOnXmppConnect;
	}

	/**
	 * The service itself is the context for preferences, wifi lookups and sync starts.
	 */
	protected Context getContext()
	{
		return this;
	}
}
