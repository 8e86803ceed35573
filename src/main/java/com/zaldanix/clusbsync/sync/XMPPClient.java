/*
 * Runs a background Android service that keeps one XMPP chat connection open and turns incoming
 * "CHANGES" messages from other devices into a cloud sync run. Each start intent goes through
 * handleCommand, which checks the sync preferences and then either opens the first connection on a
 * worker thread or acts on the disconnect/reconnect extras. connect() stores the host, credentials
 * and resource in fields, and reconnect() reuses them. Sent messages are checked for an echo of
 * themselves five seconds later; if none arrives, the connection is rebuilt and the message
 * resent. Network and age checks in verifyXMPPNetwork, plus a connection-error listener, also drop
 * and rebuild the link. Logon failures are written to preferences, and isXMPPSupportedForSync
 * reads them to hold off further attempts.
 */
package com.zaldanix.clusbsync.sync;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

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

/**
 * A single running instance is published through the static Instance field, so other code and the
 * static helpers in this class can reach the live connection.
 */
public class XMPPClient extends Service {
	public static final String TAG="XmppClient";

	/**
	 * In verifyXMPPNetwork, a connection older than this many milliseconds is always torn down and
	 * rebuilt, even when the network looks unchanged.
	 */
	protected final static int FORCE_RECONNECT_INTERVAL=3600000;	// 1 hour
	/**
	 * Set in onCreate, onStart and onStartCommand, and cleared in onDestroy; onXMPPPacket will not
	 * act on messages while it is null.
	 */
	public static XMPPClient Instance=null;
	/**
	 * Static, so connect() attempts are serialized across every instance, on top of the
	 * per-instance synchronized modifier.
	 */
	protected static Object m_LockConnect = new Object();
	protected static Object m_LockReconnect = new Object();
    protected XMPPConnection m_xmppConnection = null;
    /**
     * Chats are cached per recipient address so sendMessage does not create a new chat each time;
     * disconnectNow clears the cache because the chats belong to the old connection.
     */
    protected HashMap<String, Chat> m_hashChats=new HashMap<String, Chat>();
    protected String m_sUserID=null;
    protected String m_sPassword=null;
    protected String m_sResource=null;
    protected String m_sHost=null;
    protected int m_iPort=0;
    protected String m_sService=null;
    protected boolean m_bAddedListeners=false;
    protected String m_sWifiNetwork=null;
    /**
     * Earliest time at which the no-argument verifyXMPPNetwork will run another check.
     */
    protected long m_lNextVerifyTime=0;
    /**
     * The recipient, body and send time of the last message are kept so verifyLastSent can resend
     * it if no echo has come back.
     */
    protected String m_sLastXMPPTo=null;
    protected String m_sLastXMPPMessage=null;
    protected long m_lLastXMPPSent=0;
    /**
     * Counts resends of the last message; verifyLastSent stops at 5, and any incoming message
     * resets it to 0.
     */
    protected int m_iXMPPResendAttempts=0;
    protected Handler m_handler=null;
    /**
     * Holds the timestamps of at most the three latest reconnects triggered by
     * connectionClosedOnError, oldest first, so the listener can limit how often it reconnects.
     */
    protected ArrayList<Long> m_arrayReconnectOnErrorAttempts=new ArrayList<Long>();
    protected long m_lConnectionTime=0;		// we track the connection time to make sure that we reconnect both if the network changes and if we haven't reconnected in an hour
    /**
     * Set only after login, presence and listeners have all succeeded, so isConnected can ignore a
     * socket that is open but not logged in.
     */
    protected boolean m_bLoggedIn=false;
    /**
     * Set while disconnectNow runs, so a second disconnect request made in the meantime returns at
     * once instead of starting another teardown.
     */
    protected boolean m_bDisconnecting=false;	// are we in the process of disconnecting
    
    protected final static int START_STICKY=1;

	/**
	 * Boolean extras read by handleCommand when a connection already exists; if both are set, the
	 * result is a disconnect followed by a reconnect.
	 */
	public static final String INTENT_EXTRA_RECONNECT = "extraReconnect";
	public static final String INTENT_EXTRA_DISCONNECT = "extraDisconnect";

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler is bound to the thread that creates the service, and it later runs the
        // delayed echo checks and shows the push sync dialog.
        Instance = this;
        m_handler = new Handler();
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	try {
            Log.d(TAG, "onDestroy()");
            
            // disconnect() tears down on a worker thread, so the connection may still be closing
            // when stopSelf is called below.
            if (m_xmppConnection != null) disconnect();
            stopService();
            Instance = null;
            Log.d(TAG, "onDestroy() completed");
    	} catch(Exception err) {
    		Log.e(TAG, "onDestroy()", err);
            Instance = null;
    	}
    }
 
    @SuppressWarnings("deprecation")
	@Override
    public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart()");

        super.onStart(intent, startId);
        
        Instance = this;

        // Both the old and new start callbacks pass through handleCommand, so the same preference
        // checks apply whichever one the platform calls.
        handleCommand(intent);        
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		
        Instance = this;
        
        handleCommand(intent);
        // Asks the platform to recreate the service after it is killed.
        return START_STICKY;
    }

    private void handleCommand(Intent intent) {
	    // The database is initialized on demand, and without it the service does nothing for this
	    // intent.
	    if (App.DB == null) App.initialize(getContext());
	    if (App.DB == null) {
	    	Log.d(TAG, "handleCommand() - No database access, cannot start xmpp client");
	    	return;
	    }
	    
	    Log.logIntent(intent, "handleCommand() START");
		
	    final String sURL = getURL();
		// The stored username is decrypted and trimmed, and each "@" becomes "#", before it is
		// used as the XMPP user ID.
		final String sUsername = Encrypt.decrypt(App.getPrefStr(this, "cloudUsername", "")).trim().replace("@", "#");
		// The server is given the MD5 of the decrypted, trimmed cloud password, not the password
		// itself.
		final String sPassword = Utility.md5(Encrypt.decrypt(App.getPrefStr(this, "cloudPassword", "")).trim());
    	final String sResource = App.getPrefStr(this, "uniqueDeviceID", null);
    	
    	// The "pushSync" preference holds the push mode (0 off, 1 or 3 sync directly, 2 prompt
    	// first), while the "syncType" preference must equal 8 for any push handling to run.
    	final long syncType = App.getPrefLong(this, "pushSync", 1);
    	long lastCloudMinutes = App.getPrefLong(this, "syncType", 8);
    	if (syncType==0 || lastCloudMinutes!=8) {
    		stopService();
    		return;
    	} else if (syncType==3) {
    		if (!App.isCloudPushSync(getContext())) {
    			stopService();
    			return;
    		}
    	}
    	
    	Log.d(TAG, "URL: " + sURL);
    	
    	// With no connection yet, the first connect runs on a new thread so network I/O stays off
    	// the calling thread; it uses port 5222 and service name "localhost".
    	if (m_xmppConnection==null) {
	    	new Thread() {
	        	public void run() {
	        		connect(
	    				sURL,
	    				5222,
	    				"localhost",
	    				sUsername,
						sPassword,
						sResource);
	        	}
	    	}.start();
    	} else {
    		boolean bDisconnect=false;
    		boolean bReconnect=false;;
    		
    		// getBooleanExtra is called on the intent without a null check, so the intent must be
    		// present once a connection exists.
    		if (intent.getBooleanExtra(INTENT_EXTRA_DISCONNECT, false)) bDisconnect=true;
    		if (intent.getBooleanExtra(INTENT_EXTRA_RECONNECT, false)) bReconnect=true;
    		Log.d(TAG, "handleCommand() Disconnect=" + bDisconnect + ", Reconnect=" + bReconnect);
    		final boolean disconnect = bDisconnect;
    		final boolean reconnect = bReconnect;
    		
    		new Thread() {
        		public void run() {
        			// Disconnect plus reconnect becomes disconnect(true), which rebuilds the
        			// connection after closing it; a plain reconnect keeps the current connection
        			// object.
        			if (disconnect && reconnect) {
        				disconnect(true);
        			} else if (disconnect) {
        				disconnect();
        			} else if (reconnect) {
                		reconnect();
        			}
        		}
    		}.start();
    	}
	    
	    Log.logIntent(intent, "handleCommand() END");
    }
    
	public void stopService() {
		Log.d(TAG, "stopService()");
		stopSelf();
	}
	
	/**
	 * Returns true at once if a connection object already exists, and false without a network
	 * attempt when credentials are empty or isXMPPSupportedForSync is still backing off.
	 */
	public synchronized boolean connect(String sHost, int iPort, String sService, String sUserID, String sPassword, String sResource) {
    	if (m_xmppConnection!=null) return true;
    	if (sUserID==null || sUserID.length()==0) return false;
    	if (sPassword==null || sPassword.length()==0) return false;
    	if (isXMPPSupportedForSync(getContext())==false) return false;

    	synchronized(m_LockConnect) {
			boolean bResult=false;
			
			try {
				Log.d(TAG, "connect()");
				
				Log.trimLog("logXMPPMessage.txt", 30000);
				
				// Zeroing the connection time forces the next verifyXMPPNetwork to recheck until
				// this connect succeeds.
				m_lConnectionTime=0;
				m_sHost=sHost;
				m_iPort=iPort;
				m_sService=sService;
				m_sUserID=sUserID;
				m_sPassword=sPassword;
				m_sResource=sResource;
				m_bLoggedIn=false;
				
				Log.d(TAG, "Creating XMPP connection (" + m_sHost + ")");
				// Later steps use the fields set above, and reconnect() reads the same fields, so
				// they must be stored before the connection is built.
				createXMPPConnection();

				Presence presence = new Presence(Presence.Type.available);
				
				if (m_xmppConnection==null) {
					Log.d(TAG, "connect() failed, invalid xmppconnection");
					return false;
				}

				Log.d(TAG, "Connecting");
				m_xmppConnection.connect();
				
				Log.d(TAG, "Logging in");
				m_xmppConnection.login(m_sUserID, m_sPassword, m_sResource);
				
				Log.d(TAG, "Sending packet");
				m_xmppConnection.sendPacket(presence);
				
				Log.d(TAG, "Adding listeners");
				addListeners();
				
				// The connection time and Wi-Fi name are recorded only after login, presence and
				// listeners succeed, and they become the baseline for verifyXMPPNetwork.
				m_lConnectionTime=System.currentTimeMillis();
				
				Log.d(TAG, "Checking Wifi network");
				if (App.isWifiEnabled(getContext())) {
					m_sWifiNetwork=getWifiSSID(getContext());
				} else {
					m_sWifiNetwork="";
				}
				Log.d(TAG, "Wifi Network: " + m_sWifiNetwork);
				
				// An exception thrown by this callback lands in the outer catch, so the connection
				// is discarded and the attempt is recorded as a logon failure.
				if (m_cOnXmppConnect!=null) m_cOnXmppConnect.onConnect();
				
				bResult=true;
				m_bLoggedIn=true;
				
				Log.d(TAG, "connect() returning true");
				// Clearing the failure time lifts the 15-minute backoff in isXMPPSupportedForSync.
				App.setPrefLong("xmppLastLogonFail", 0);
			} catch (Exception err) {
				Log.e(TAG, "connect()", err);
				
				m_sWifiNetwork="";
				// The connection is dropped on any failure, so the next connect() call builds a
				// new one instead of returning true early.
				m_xmppConnection=null;
				// The failure time is stored here, and isXMPPSupportedForSync refuses new connects
				// for 15 minutes after it.
				App.setPrefLong("xmppLastLogonFail", System.currentTimeMillis());
			}
			
			return bResult;
    	}			
    }
    
	/**
	 * Only call this after stopping the service or if you don't want to reconnect
	 * to xmpp
	 */
	public boolean disconnect() {
		return disconnect(false);
	}
	
	/**
	 * Returns true without waiting, whether or not there was anything to close; the actual
	 * teardown and any reconnect run in order on one worker thread.
	 */
	public boolean disconnect(boolean bReconnectAfterDisconnect) {
		m_lConnectionTime=0;
		// The connection time is zeroed before the guards, so even a skipped call makes the next
		// verifyXMPPNetwork run its check.
		if (m_bDisconnecting) return true;
    	if (m_xmppConnection==null) return true;
    	
    	Log.d(TAG, "disconnect(Reconnect=" + bReconnectAfterDisconnect + ")");
    	
		Thread thread = new Thread() {
        	public void run() {
        		// The flag is checked again inside the thread because another teardown may have
        		// started between the check in disconnect() and the moment this thread runs.
        		if (m_bDisconnecting==false) disconnectNow();
        		
        		if (bReconnectAfterDisconnect) reconnect();
        	}
    	};

    	try {
    		thread.start();
    	} catch(Exception err) {
    		Log.e(TAG, "disconnect() thread", err);
    	}
    	
    	return true;
	}
	
	/**
	 * Errors from the library's disconnect are only logged; the connection reference and flags are
	 * cleared regardless.
	 */
	private synchronized boolean disconnectNow() {
		boolean bResult=true;
		
		m_bDisconnecting=true;
		m_lConnectionTime=0;
		
		try {
			Log.d(TAG, "disconnectNow()");
			m_hashChats.clear();
			if (m_xmppConnection!=null) {
				try {
					// Typically calling disconnect() removes all packet listeners
					m_xmppConnection.disconnect();
				} catch(Exception err) {
					Log.e(TAG, "xmppconnection.disconnect()", err);
				}
			}
			m_xmppConnection=null;
			// Resetting the listener flag lets addListeners register on the next connection, since
			// the new connection object starts with no listeners.
			m_bAddedListeners=false;
			m_bLoggedIn=false;
		} catch(Exception err) {
			Log.e(TAG, "disconnectNow()", err);
			bResult=false;
		}
		
		m_bDisconnecting=false;
		
		Log.d(TAG, "disconnectNow() returning " + bResult);
		return bResult;
	}

	/**
	 * Unlike connect(), it skips the preference and backoff checks and reuses the stored host,
	 * port, service, user ID, password and resource, so connect() must have run once first.
	 */
	protected synchronized boolean reconnect() {
		synchronized(m_LockReconnect) {
			boolean bResult=true;
			
			try {
				Log.d(TAG, "reconnect()");
				m_lConnectionTime=0;
				// A connection object is created only if none exists, so a closed but non-null
				// connection is reconnected in place.
				if (m_xmppConnection==null) createXMPPConnection();
				if (m_xmppConnection==null) {
					Log.d(TAG, "reconnect() failed to create xmppconnection");
					return false;
				}

				m_bLoggedIn=false;
				
				Log.d(TAG, "reconnect() - Connecting to XMPP");
				Presence presence = new Presence(Presence.Type.available);
				m_xmppConnection.connect();
				
				Log.d(TAG, "reconnect() - Logging in as " + m_sUserID);
				m_xmppConnection.login(m_sUserID, m_sPassword, m_sResource);
				
				Log.d(TAG, "reconnect() - Sending presence");
				m_xmppConnection.sendPacket(presence);
				
				Log.d(TAG, "reconnect() - Adding listeners");
				addListeners();
				
				Log.d(TAG, "IsConnected: " + m_xmppConnection.isConnected());
				Log.d(TAG, "IsAuthenticated: " + m_xmppConnection.isAuthenticated());
				
				Log.d(TAG, "reconnect() completed");
				
				m_lConnectionTime=System.currentTimeMillis();
				if (App.isWifiEnabled(getContext())) {
					m_sWifiNetwork=getWifiSSID(getContext());
				} else {
					m_sWifiNetwork="";
				}
				
				Log.d(TAG, "Wifi Network: " + m_sWifiNetwork);
				
				try {
					if (m_cOnXmppConnect!=null) m_cOnXmppConnect.onConnect();
				} catch (Exception err) {
					Log.e(TAG, "reconnect() OnXmppConnect.onConnect()", err);
				}
				
				m_bLoggedIn=true;
			} catch (Exception err) {
				// The failure is detected from the exception text; when the call was made on the
				// main thread, the whole reconnect is run again on a new thread and this call
				// returns false.
				if (err.toString().contains("NetworkOnMainThreadException")) {
					Log.d(TAG, "reconnect() NetworkOnMainThreadException, rerunning in other thread");
					new Thread() {
						public void run() {
							reconnect();
						}
					}.start();
					
					bResult=false;
				} else if (err.toString().contains("Already logged in to server.")) {
					Log.d(TAG, "reconnect() Already logged in, returning true");
					m_bLoggedIn=true;
				} else {
					Log.e(TAG, "reconnect()", err);
					
					bResult=false;
					
					// Clearing the saved Wi-Fi name makes hasWifiNetworkChanged report a change on
					// any Wi-Fi network, so the next verify rebuilds the connection.
					m_sWifiNetwork="";
				}
			}
			
			return bResult;
		}
	}
	
    /**
     * True only when a connection exists, the login sequence finished, and the library reports the
     * socket as connected.
     */
    public boolean isConnected() {
    	if (m_xmppConnection==null) return false;
    	if (m_bLoggedIn==false) return false;
    	
    	return m_xmppConnection.isConnected();
    }
    
    public boolean sendMessage(String sTo, String sMessage) {
        try {
        	// The reconnect runs on the calling thread; if it fails and the connection is still
        	// null, the createChat call below throws and is caught, so nothing is sent.
        	if (m_xmppConnection==null || m_xmppConnection.isConnected()==false) {
        		Log.d(TAG, "sendMessage() - Not currently connected, reconnecting");
        		
        		reconnect();
        	}

        	Chat chat=m_hashChats.get(sTo);
        	if (chat==null) {
	        	// The chat listener handles replies that arrive on this chat; it records echo or
	        	// receive times and passes the body to onXMPPPacket, the same as the packet
	        	// listener in addListeners.
	        	chat=m_xmppConnection.getChatManager().createChat(sTo, new MessageListener() {
	                public void processMessage(Chat chat, Message message) {
	                	Log.logToFile("logXMPPMessage.txt", "ReceiveMessage: " + message.getFrom() + ":" + message.getBody());
	            		
	            		// Here the sender is judged by the message's from address, while the
	            		// packet listener judges by the first word of the body.
	            		if (isFromSelf(message.getFrom())==false) {
	            			// If this isn't from us, then log it so we can periodically check that the xmpp link stays active
	            			App.setPrefLong(getContext(), "xmppLastMessageReceived", System.currentTimeMillis());
            	    		if (App.DB!=null) App.DB.checkCommitPrefs(true);
	            		} else {
	            			// Store when we receive an echo of our own messages
	            			App.setPrefLong(getContext(), "xmppLastMessageEcho", System.currentTimeMillis());
	            		}

	            		onXMPPPacket(getContext(), message.getBody(), message.getFrom());
	            		m_iXMPPResendAttempts=0;	// if we received a message, stop our attempts to resend
	            	}
	            });
	        	m_hashChats.put(sTo, chat);
        	}
        	
        	// The recipient, body and time are stored before sending, so even a failed send leaves
        	// verifyLastSent something to retry.
        	m_sLastXMPPTo=sTo;
        	m_sLastXMPPMessage=sMessage;
        	m_lLastXMPPSent=System.currentTimeMillis();
            chat.sendMessage(m_sLastXMPPMessage);
            
            Log.d(TAG, "sendMessage() - " + m_sLastXMPPMessage);
            Log.logToFile("logXMPPMessage.txt", "SendMessage: " + m_sLastXMPPTo + ":" + m_sLastXMPPMessage);
			App.setPrefLong(getContext(), "xmppLastMessageSent", System.currentTimeMillis());
    		// The commit is attempted only when the database is initialized; the sent-time
    		// preference has already been set either way.
    		if (App.DB!=null) App.DB.checkCommitPrefs(true);

        	// Check to make sure that the last message was received a short while after sending it
        	// otherwise, we should reconnect and then send it again
        	waitAndCheckLastSent();
        } catch (Exception err) {
        	Log.e(TAG, "sendMessage()", err);
        	return false;
        }

    	return false;
    }
    
    /**
     * Compares the whole sender string, character for character, with this device's resource (its
     * "uniqueDeviceID" preference).
     */
    public boolean isFromSelf(String sFrom) {
    	// This app's resource name is kept in our prefs
    	return sFrom.contentEquals(m_sResource);
    }
    
    public String getUsername() {
    	return m_xmppConnection.getUser();
    }
    
    public String getService() {
    	return m_xmppConnection.getServiceName();
    }
    
    /**
     * Returns false when Wi-Fi is off, so moving to mobile data alone never counts as a change.
     */
    public boolean hasWifiNetworkChanged() {
    	if (App.isWifiEnabled(getContext())==false) return false;
    	
    	String sWifiNetwork=getWifiSSID(getContext());
    	// A null SSID (no IP address or a lookup error) and a null saved name both become "", so
    	// they compare as the same.
    	if (sWifiNetwork==null) sWifiNetwork="";
    	if (m_sWifiNetwork==null) m_sWifiNetwork="";

    	// An SSID reported as "<unknown ssid>" is treated as the previously known network
    	if (sWifiNetwork.equalsIgnoreCase("<unknown ssid>")) sWifiNetwork=m_sWifiNetwork;
    	
		// The comparison ignores case; for example, a saved "Home" and a current "HOME" count as
		// unchanged.
		if (sWifiNetwork.equalsIgnoreCase(m_sWifiNetwork)==false) {
			Log.d(TAG, "hasWifiNetworkChanged() returning true (\"" + sWifiNetwork + "\" vs \"" + m_sWifiNetwork + "\")");
			return true;
		}
		
		Log.d(TAG, "hasWifiNetworkChanged() returning false (\"" + sWifiNetwork + "\" vs \"" + m_sWifiNetwork + "\")");
		return false;
    }
    
    /**
     * Runs through an xmpp connection issue if we believe the wifi network has changed.
     * 
     * To ensure we don't overrun the xmpp server and we have a little time to reconnect to xmpp,
     * we wait at least five minutes before checking on the xmpp connection again.
     */
    public synchronized void verifyXMPPNetwork() {
    	// The 5-minute throttle is bypassed when there is no connection or the connection time is
    	// 0, which happens during any connect, reconnect or disconnect.
    	if (System.currentTimeMillis()>m_lNextVerifyTime || m_xmppConnection==null || m_lConnectionTime==0) {
    		// Check on the XMPP connection after 5 minutes
    		verifyXMPPNetwork(false);
    		// The next check is allowed 300000 ms (5 minutes) after this one, whatever the check
    		// found.
    		m_lNextVerifyTime=System.currentTimeMillis() + 300000;
    	} else {
    		Log.d(TAG, "verifyXMPPNetwork() - Skipping check, too soon (waiting until " + ClxSimpleDateFormat.formatCL(getContext(), m_lNextVerifyTime) + ") (ConnectTime=" + ClxSimpleDateFormat.formatCL(getContext(), m_lConnectionTime) + ")");
    	}
    }
    
    /**
     * Any error is logged and not thrown, so callers never need to handle one.
     */
    public synchronized void verifyXMPPNetwork(boolean bForceVerify) {
    	try {
    		if (isXMPPSupportedForSync(getContext())==false) return;
    		
    		boolean bHasChanged=hasWifiNetworkChanged();

    		// A connection time of 0 always forces a rebuild, since 0 + 3600000 is far below the
    		// current time; a connection made at time T is forced once the clock passes T +
    		// 3600000.
    		if (m_lConnectionTime+FORCE_RECONNECT_INTERVAL<System.currentTimeMillis()) {
    			Log.d(TAG, "verifyXMPPNetwork() Forcing reconnect due to last connect call being a while ago");
    			bForceVerify=true;
    		}
    		
    		
    		// Any of the three conditions leads to a full teardown and reconnect through
    		// disconnect(true), not a reconnect in place.
    		if (bHasChanged || isConnected()==false || bForceVerify) {
    			Log.d(TAG, "verifyXMPPNetwork() - Disconnecting/reconnecting");
    			
    			disconnect(true);
    		} else {
    			Log.d(TAG, "verifyXMPPNetwork() - Network has not changed");
    		}
    	} catch(Exception err) {
    		Log.e(TAG, "verifyWifiNetwork()", err);
    	}
    }

    /**
     * Returns null when there is no connection info, no IP address (reported as 0), or an
     * exception.
     */
    public static String getWifiSSID(Context cAppContext) {
		try {
	    	WifiManager wifiManager = (WifiManager)cAppContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			if (wifiInfo==null || wifiInfo.getIpAddress()==0) return null;
			
			return wifiInfo.getSSID();
		} catch(Exception err) {
			Log.e(TAG, "getWifiSSID()", err);
			return null;
		}    	
    }
    
    /**
     * Only builds the configuration and connection object; connecting and login happen in
     * connect() or reconnect().
     */
    protected void createXMPPConnection() {
        Log.d(TAG, "createXMPPConnection()");

        // Connection class takes care of all communication with the server
		ConnectionConfiguration config;
	    config=new ConnectionConfiguration(m_sHost, m_iPort, m_sService);
	    // Lets the library attempt its own automatic reconnection as well, which it reports
	    // through the connection listener's reconnecting callbacks.
	    config.setReconnectionAllowed(true);
	    
        m_xmppConnection = new org.jivesoftware.smack.XMPPConnection(config);;
        
        m_bAddedListeners=false;
	}
	
	protected void addListeners() {
        MessageTypeFilter filter = new MessageTypeFilter(Message.Type.chat);

        // The flag stops a second set of listeners being added to the same connection when
        // reconnect() runs on an existing object.
        if (m_bAddedListeners) {
        	Log.d(TAG, "addListeners() - Listeners already added");
        	return;
        }
        
        m_bAddedListeners=true;
    	Log.d(TAG, "addListeners() - Adding listeners");
    	
        m_xmppConnection.addPacketListener(new PacketListener() {
			@Override
			public synchronized void processPacket(Packet packet) {
				Log.d(TAG, "processPacket()");
				
				try {
					Message message=(Message)packet;
					// The first word of the body is taken as the sender's ID and compared with
					// this device's resource.
					String [] sMessage=message.getBody().split(" ");
					
					// A body with no space is still logged and passed to onXMPPPacket, but it does
					// not update the receive or echo times.
					if (sMessage.length>1) {
			    		if (isFromSelf(sMessage[0])==false) {
			    			// If this isn't from us, then log it so we can periodically check that the xmpp link stays active
			    			App.setPrefLong(getContext(), "xmppLastMessageReceived", System.currentTimeMillis());
	            	    		if (App.DB!=null) App.DB.checkCommitPrefs(true);
			    		} else {
			    			// Store when we receive an echo of our own messages
			    			App.setPrefLong(getContext(), "xmppLastMessageEcho", System.currentTimeMillis());
			    		}
					}
					
            		Log.logToFile("logXMPPMessage.txt", "ReceiveMessage: " + message.getFrom() + ":" + message.getBody());
            		
            		onXMPPPacket(getContext(), message.getBody(), message.getFrom());
            		m_iXMPPResendAttempts=0;	// if we received a message, stop our attempts to resend
				} catch (Exception err) {
					Log.e(TAG, "processPacket()", err);
				}
			}
        }, filter);
        
        // Only an error close reacts; the other callbacks just log.
        m_xmppConnection.addConnectionListener(new ConnectionListener() {
        	@Override
			public void connectionClosed() {
				Log.d(TAG, "connectionClosed()");
			}

        	@Override
			public void connectionClosedOnError(Exception err) {
				Log.d(TAG, "connectionClosedOnError() " + err.toString());
				
				try {
					// No reconnect attempt on this error
					if (err.toString().equalsIgnoreCase("stream:error (text)")) {
						Log.d(TAG, "connectionClosedOnError() not retrying on stream:error (text)");
						return;
					}

					// Allow at most 3 reconnect attempts within a minute
					if (m_arrayReconnectOnErrorAttempts.size()>=3 && m_arrayReconnectOnErrorAttempts.get(0)>=(System.currentTimeMillis()-60000)) return;
					
					// For example, with reconnects at 0s, 20s and 40s, an error at 50s is ignored
					// (the oldest, 0, is within 60s of now), while one at 70s goes ahead and drops
					// the 0s entry.
					Log.d(TAG, "Attempting to reconnect");
					disconnect(true);
					
					// The timestamp is recorded after the reconnect is scheduled, and the list is
					// trimmed to its three newest entries.
					m_arrayReconnectOnErrorAttempts.add(System.currentTimeMillis());
					while (m_arrayReconnectOnErrorAttempts.size()>3) m_arrayReconnectOnErrorAttempts.remove(0);
				} catch (Exception err2) {
					Log.e(TAG, "connectionClosedOnError()", err2);
				}
			}

			@Override
			public void reconnectingIn(int iSeconds) {
				Log.d(TAG, "reconnectingIn(" + iSeconds + ")");
			}

        	@Override
			public void reconnectionFailed(Exception err) {
				Log.d(TAG, "reconnectionFailed() " + err.toString());
			}

			@Override
			public void reconnectionSuccessful() {
				Log.d(TAG, "reconnectionSuccessful()");
			}
        });
	}
	
	protected Context getContext() {
		return this;
	}
	
	/**
	 * Schedules verifyLastSent on the service handler 5 seconds after each send, which gives the
	 * server time to echo the message back.
	 */
	protected void waitAndCheckLastSent() {
		m_handler.postDelayed(new Runnable() {
			public void run() {
				verifyLastSent();
			}
		}, 5000);	// 5000ms == 5 seconds
	}

	public void verifyLastSent() {
		// An echo time earlier than the last send time means no echo has arrived since that
		// message was sent.
		if (App.getPrefLong(getContext(), "xmppLastMessageEcho", 0)<m_lLastXMPPSent) {
			// We should try to resend the message if it might not have been delivered previously
			if (m_iXMPPResendAttempts<5) {
				Log.d(TAG, "verifyLastSent() - Last message echo not received, re-establishing xmpp connection and trying again (Attempt #" + (m_iXMPPResendAttempts+1) + ")");

				// force the xmpp connection to close and reopen before we try to re-send
				disconnect(true);
				
				// The resend waits 5 seconds, so the teardown and reconnect started by
				// disconnect(true) can get ahead of it; the counter is raised only when the resend
				// actually runs.
				m_handler.postDelayed(new Runnable() {
					public void run() {
						m_iXMPPResendAttempts++;
						sendMessage(m_sLastXMPPTo, m_sLastXMPPMessage);
					}
				}, 5000);	// 5000ms == 5 seconds
			} else {
				Log.d(TAG, "verifyLastSent() - Last message echo not received, too many failed attempts, unable to send last message");
			}
		} else {
			Log.d(TAG, "verifyLastSent() - Last message echo received");
		}
	}
	
    /**
     * Reads the "syncType" and "pushSync" preferences again on every message, so preference
     * changes take effect without restarting the service.
     */
    private void onXMPPPacket(Context cContext, String sMessage, String sFrom) {
    	long lastCloudMinutes = App.getPrefLong(cContext, "syncType", 8);
    	long syncType = App.getPrefLong(cContext, "pushSync", 1);
    	
    	Log.d(TAG, "onXMPPPacket(" + sFrom + " : " + sMessage + ")");
    	
    	// If push sync is not set up, or no instance is registered, or the body is null, the
    	// service stops itself instead of only ignoring the message.
    	if (lastCloudMinutes==8 && Instance!=null && sMessage!=null) {
    		// We ignore this message if we sent it - only
    		// do an xmpp cloudsync if it is from somewhere else
    		// format: FROM COMMAND PARAM PARAM2 ...
    		String [] sMessageParts=sMessage.split(" ");
    		
    		// Expects at least "FROM COMMAND"; for example, a body "device42 CHANGES" from another
    		// device gives the command "CHANGES", and it is acted on only if "device42" differs
    		// from this resource.
    		if (sMessageParts.length>=2 && Instance.isFromSelf(sMessageParts[0])==false) {
    			String sCommand=sMessageParts[1];
    			
    			if (sCommand.length()>0 && sCommand.equalsIgnoreCase("CHANGES")) {
					// A sync already running absorbs the notification, so no second sync is
					// queued.
					if (CloudSyncService.Instance!=null && CloudSyncService.Instance.isSyncing()) {
						// If we are currently syncing, we should just ignore this sync message
						Log.d(TAG, "CloudSync sync already in progress, ignoring XMPP message");
					} else if (syncType==2) {
    					// Mode 2 asks the user first, modes 1 and 3 sync at once, and any other
    					// mode does nothing.
    					xmppRunCloudSync(true);
    				} else if (syncType==1 || syncType==3) {
    					xmppRunCloudSync(false);
    				}
    			} else {
    				Log.d(TAG, "Unknown XMPP command, ignoring");
    			}
    		} else {
    			Log.d(TAG, "Message is from ourself, ignoring");
    		}
    	} else {
    		Log.d(TAG, "CloudSync not enabled, ignoring message");
    		stopService();
    	}
    }

    protected static Context m_cContextActivity;
    
    public static void setContextActivity(Context cContextActivity) {
    	m_cContextActivity=cContextActivity;
    }
    
    /**
     * With the prompt, the sync starts only after the user taps Yes, which also switches push mode
     * to 1; No sets it to 0, and later notifications are then dropped.
     */
    protected void xmppRunCloudSync(boolean bDisplayPrompt) {
    	if (bDisplayPrompt) {
	    	// A dialog needs an activity context, which must have been supplied through
	    	// setContextActivity; without one, the sync is skipped for this message.
	    	if (m_cContextActivity!=null) {
	    		// Ask the user whether to turn on push sync before running the sync
				Log.d(TAG, "Prompting for Push Sync with CloudSync due to XMPP message");
		    	final AlertDialog.Builder builder = new AlertDialog.Builder(m_cContextActivity);
		    	builder.setTitle(R.string.app_name);
		    	builder.setMessage(R.string.push_sync_now_available);
		    	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	    	// User has agreed, so go ahead
		    	    	// and store the preference and run cloudsync.
		    	    	App.setPrefLong(getContext(), "pushSync", 1);
						if (App.DB!=null) App.DB.checkCommitPrefs(true);
		    	    	
		    	    	xmppRunCloudSync(false);
		    	    }
		    	});
		    	builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	    	// User declined, so turn push sync off
		    	    	App.setPrefLong(getContext(), "pushSync", 0);
						if (App.DB!=null) App.DB.checkCommitPrefs(true);
		    	    }
		    	});
		    	
		    	// The dialog is shown through the handler, so it appears on the handler's thread
		    	// and not on the thread that delivered the XMPP message.
		    	m_handler.post(new Runnable() {
		    	    public void run() {
		    	    	try {
		    	    		builder.show();
		    	    	} catch (Exception e) {
		    	    		Log.e(TAG, "xmppRunCloudSync() show", e);
		    	    	}
		    	    }
		    	});
	    	} else {
	    		Log.d(TAG, "No activity context to prompt with, unable to run Push Sync");
	    	}
    	} else {
	    	try {
				Log.d(TAG, "Starting CloudSync due to XMPP message");
				// The 'X' argument and the caller name are passed through to
				// CloudSyncService.startSync.
				CloudSyncService.startSync(getContext(), 'X', "xmppRunCloudSync()");
	    	} catch (Exception err) {
				Log.e(TAG, "xmppRunCloudSync()", err);
			}
    	}
    }
 
    /**
     * A static callback shared by every instance and called after each successful connect or
     * reconnect; an exception from it is logged in reconnect(), but in connect() it fails the
     * whole connect.
     */
    protected static OnXmppConnect m_cOnXmppConnect=null;
    
    public static void setOnXmppConnect(OnXmppConnect cOnXmppConnect) {
    	m_cOnXmppConnect=cOnXmppConnect;
    }
    
    public interface OnXmppConnect {
    	void onConnect();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Checks only that the stored credentials are non-blank, without decrypting them, then applies
	 * two time gates: a 15-minute backoff after an XMPP logon failure, and a 14-day limit since
	 * the last cloud logon success.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isXMPPSupportedForSync(Context cContext) {
		long lCurrentTime=System.currentTimeMillis();
		long lNextRetryTime=0;
		long lFailedDuration=0;	// record how long we've been failing to log on
		long lLastXMPPLogonFail=App.getPrefLong(cContext, "xmppLastLogonFail");
		long lCloudLastLogonSuccess=App.getPrefLong(cContext, "cloudLastLogonSuccess");
		String sUsername=App.getPrefStr(cContext, "cloudUsername");
		String sPassword=App.getPrefStr(cContext, "cloudPassword");
		
		if (Utility.isNullOrWhiteSpace(sUsername)) {
			Log.d(TAG, "isXMPPSupportedForSync() failed, username not set");
			return false;
		}
		
		if (Utility.isNullOrWhiteSpace(sPassword)) {
			Log.d(TAG, "isXMPPSupportedForSync() failed, password not set");
			return false;
		}
		
		// If the last logon times are in the future, then everything is just going to be confused
		// so we should reset them
		if (lLastXMPPLogonFail>lCurrentTime) {
			Log.d(TAG, "isXMPPSupportedForSync() resetting last XMPP Logon failure time, prior value is a future time");
			lLastXMPPLogonFail=0;
		}
		
		if (lCloudLastLogonSuccess>lCurrentTime) {
			Log.d(TAG, "isXMPPSupportedForSync() resetting last logon success time, prior value is a future time");
			lCloudLastLogonSuccess=0;
		}
		
		// For example, a failure recorded at time F blocks attempts until F + 900000 ms; a stored
		// time in the future was already reset to 0 above, so it never blocks.
		if (lLastXMPPLogonFail>0) {
			// wait 15 minutes after a failure until retrying
			lNextRetryTime=lLastXMPPLogonFail+(15*60*1000);
		}
		
		// If we are within our retry window, then return false
		if (lLastXMPPLogonFail>0 && lCurrentTime<lNextRetryTime) {
			Log.d(TAG, "isXMPPSupportedForSync() failed recently, waiting " + Utility.getWeekDayHourMinuteDurationString(cContext, lNextRetryTime-lCurrentTime, true, true, true, true, true));
			return false;
		}
		
		// If CloudSync has never successfully logged on, we should log the timestamp
		if (lCloudLastLogonSuccess==0) {
			// A missing success time is set to now and saved, which gives a device that has never
			// logged on 14 days of attempts before the gate closes.
			lCloudLastLogonSuccess=System.currentTimeMillis();
			App.setPrefLong("cloudLastLogonSuccess", lCloudLastLogonSuccess);
		}
		
		// We should only attempt to log on if our last successful logon was within the last 14 days
		lFailedDuration=lCurrentTime-lCloudLastLogonSuccess;
		// The limit is 1209600000 ms; once the last recorded success is older than that, no
		// connect is attempted.
		if (lFailedDuration>(1000*60*60*24*14)) {
			Log.d(TAG, "isXMPPSupportedForSync() failed recently, last successful logon: " + Utility.getWeekDayHourMinuteDurationString(cContext, lFailedDuration, true, true, true, true, true));
			return false;
		}
		
		Log.d(TAG, "isXMPPSupportedForSync() returning true");
		return true;
	}
	
	private static String getURL() {
		String url=App.getPrefStr("cloudSyncUrl", "https://cloud.service.example");
		if (url!=null) {
			int index=url.indexOf("://");
			if (index>=0) {
				url=url.substring(index+3);
			}
		}
		
		return url;
	}
}
