package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync {
	private static long[]  					m_lastSyncTime              = {0,0,0,0,0,0};

	private static final int[]				m_iTypes					= {'A', 'D',  'T',  'M',     'H',  'Y'};
	private static final String[]			m_sTables					= {"Contacts","Calendar","Tasks","Notes","History","Category"};
	
	public static String					sResultMessage				= null;
	public static String					sResultUrl					= null;
	public static int						iResultWarning				= 0;

	private String							m_sURL						= null;
	private String							m_sRedirect					= null;
	private String 							m_sUsername					= null;
	private String 							m_sPassword					= null;
	private String 							m_sSession					= null;
	private String 							m_sDeviceId					= null;
	private long							m_lServerDiff				= 0;
	private long							m_lModifiedA				= 0;
	private long							m_lModifiedD				= 0;
	private long							m_lModifiedT				= 0;
	private long							m_lModifiedM				= 0;
	private long							m_lModifiedH				= 0;
	private long							m_lModifiedY				= 0;
	private int[]							m_iSync						= {1, 1, 1, 1, 1, 1};
	private Context							m_cContext					= null;
	
	private long							m_lSyncStart				= 0;
	private boolean							m_bRereadPC					= false;
	private boolean							m_bRereadHH					= false;
	private boolean							m_bCancel					= false;
	private boolean							m_bLastSyncSucceeded		= false;
	private boolean							m_bSyncToAndroidContact		= false;
	private boolean							m_bSyncToAndroidCalendar	= false;
	private int								m_iStageMode				= 0;
	private boolean 						m_bCloudChanged             = false;
	private boolean 						m_bDeviceChanged            = false;
	private boolean							m_bSyncAttachments			= false;
	private boolean							m_bSyncAttachmentsCloud		= false;

	private JSONArray getData(int iTable, long lModified, int iCount) {
		String sURL      = m_sURL + "getdata.php";
		JSONObject json  = new JSONObject();
		JSONArray  array = null;
		String sTable    = m_sTables[iTable];
		long   lTimeLocal = 0;
		
		switch (iTable) {
		case 0: lTimeLocal = m_lModifiedA;  break;
		case 1: lTimeLocal = m_lModifiedD;  break;
		case 2: lTimeLocal = m_lModifiedT;  break;
		case 3: lTimeLocal = m_lModifiedM;  break;
		case 4: lTimeLocal = m_lModifiedH;  break;
		case 5: lTimeLocal = m_lModifiedY;  break;
		}
		
		if (m_bRereadPC) {
			Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + ") getting all record since Reread is true");
		} else {
    		if (lModified > (lTimeLocal + m_lServerDiff)) {
    			Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + ") skipping since server unmodified");
    			return null;
    		} else {
    			if (lModified == 0) {
    				Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + ", No Modified Time)");
    			} else {
	    			Log.d("CloudSync", "getData(" + ((char)m_iTypes[iTable]) + "," + DateToString(lModified - m_lServerDiff) + ")");
    			}
    		}
		}

		try {
			json.put("Session", m_sSession);
			json.put("Table", sTable);
			
			if (!m_bRereadPC && lModified > 0) {
				// Only request previously modified records
				json.put("Modified", DateToString(lModified - m_lServerDiff));
			}
			json.put("Limit", "" + getBatchSizeForGetData(lModified, iCount));
			json.put("Offset", ""+iCount);
			
			Log.d("CloudSync", "getData() " + json.toString());
			json = getInetJson(sURL, json);
			
			if (json != null) {
				Log.d("CloudSync", "Object: " + json.toString());
				array = json.getJSONArray(sTable);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (array != null) {
			Log.d("CloudSync", "getData() returning " + array.length() + " records");
		} else {
			Log.d("CloudSync", "getData() error getting records");
		}
		
		return array;
	}
	
    private boolean getContactPhoto(String sId, long lId) {
    	Log.d("CloudSync", "getContactPhoto() " + sId);
    	String   sURL    = m_sURL + "get_photo.php";
    	JSONObject json  = new JSONObject();
    	byte[] binary;
    	boolean bResult = false;
    	
		try {
			json.put("Session", m_sSession);
			json.put("Id", sId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		binary = getInetData(sURL, json.toString().getBytes());
		
		if (binary.length > 10) {
			// If we got data save it
			Utility.binaryToFile(App.getStorageLocationPictures() + "picture_" + lId + ".jpg", binary, 0, binary.length);
			bResult = true;
			Log.d("CloudSync", "getContactPhoto() succeeded (" + binary.length + " bytes)");
		} else {
			Log.d("CloudSync", "getContactPhoto() failed");
		}

		return bResult;
    }
    
    // Logs in with the given credentials and saves the contact photo as picture_test.jpg
    protected static void getContactPhoto(Context cContext, String sUser, String sPass, String sId) {
    	String sURL = App.DB.getPrefStr("cloudSyncUrl", "https://sync.syncservice.example");
    	
    	sURL += "/v1/";
    	
    	JSONObject json     = new JSONObject();
    	byte[] binary;
    	String sSession;
    	String sLogin       = sURL + "login.php";
    	String sGetPhoto    = sURL + "get_photo.php";
    	
		try {
			json.put("Username", sUser);
			json.put("Password", Utility.md5(sPass));
			json.put("DeviceId", "");
			json.put("Build", Utility.getVersionCode(cContext));
			json.put("Platform", 3);
			json.put("Version", Build.VERSION.RELEASE);

	    	json = getInetJson(sLogin, json);
			
	    	if (json != null) sSession = jsonGetString(json, "Session");
	    	else sSession = null;
	    	
			if ((sSession != null) && (sSession.length() > 0)) {
				json    = new JSONObject();
				json.put("Session", sSession);
				json.put("Id", sId);
				
				binary = getInetData(sGetPhoto, json.toString().getBytes());
				
				if (binary.length > 10) {
					// If we got data save it
					Utility.binaryToFile(App.getStorageLocationPictures() + "picture_" + "test" + ".jpg", binary, 0, binary.length);
					Log.d("CloudSync", "getContactPhoto() succeeded (" + binary.length + " bytes)");
				}
			}	
			
		} catch (Exception e) {
			Log.e("CloudSync", "getContactPhoto()", e);
		}
    }
    
	private int login() {
		return login(null);
	}

	private int login(Bundle bExtra) {
		String sURL = m_sURL;

		if ((m_sUsername == null) || (m_sUsername.length() == 0) ||
			(m_sPassword == null) || (m_sPassword.length() == 0)) {
			Log.d("CloudSync", "login() skipping login, username or password not set");
			return 1;
		}
		
		sURL += "login.php";
		JSONObject json = new JSONObject();
		
		try {
			json.put("Username", m_sUsername);
			json.put("Password", Utility.md5(m_sPassword));
			json.put("DeviceId", m_sDeviceId);
			json.put("Build", Utility.getVersionCode(m_cContext));
			json.put("Platform", 3);
			json.put("Version", "Android " + Build.VERSION.RELEASE);
			
			if (bExtra != null) {
				for (String sKey : bExtra.keySet()) {
					// Add all extras regardless of type
					json.put(sKey, bExtra.get(sKey));
				}
			}
			
			int iAutoSyncMinutes = (int) (App.getPrefLong(getContext(), "cloudAutoSyncTime") / 1000) / 60;
			String sInfo = "Sync=";
			switch (CloudSyncService.m_syncStart) {
				case 'M': sInfo += "Manual";  break;
				case 'A': sInfo += iAutoSyncMinutes + "m";  break;
				case 'P': sInfo += "Realtime";  break;
				case 'N': sInfo += "Realtime";  break;
				case 'X': sInfo += "Realtime";  break;
				case 'U': sInfo += "Unknown";  break;
				default: break;
			}
			
			if ((m_bSyncToAndroidContact) || (m_bSyncToAndroidCalendar)) {
				sInfo += ";Native=";
				sInfo += (m_bSyncToAndroidContact  ? "A" : "");
				sInfo += (m_bSyncToAndroidCalendar ? "D" : "");
			}
			
			// Pass on some local settings to the server
			if (App.DB != null) {
				long lAutoSyncTime = App.DB.getPrefLong("cloudAutoSyncTime", 0);
				sInfo += ";Push=" + App.DB.getPrefLong("pushSync", 1);
				sInfo += ";Auto=" + (lAutoSyncTime / 1000 / 60); // Auto sync in minutes
			}
			
			sInfo += ";Email=" + getFriendlyDeviceName(getContext());
			
			json.put("Info", sInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d("CloudSync", "Logging in...");
		
		json = getInetJson(sURL, json);
		
		if (json != null) {
			int    iResult  = -1;
			int    iWarning = -1;
			String sServerTime;
			String sMessage = "";
			String sUrl     = "";
			JSONObject jsonSub = null;
			
    		Log.d("CloudSync", "Login response: " + json.toString());
    		
        	m_sSession        = jsonGetString(json, "Session"); 
        	sServerTime       = jsonGetString(json, "Servertime"); 
        	
        	m_lModifiedA      = jsonGetDate(json, "ModifiedA");
        	m_lModifiedD      = jsonGetDate(json, "ModifiedD");
        	m_lModifiedT      = jsonGetDate(json, "ModifiedT");
        	m_lModifiedM      = jsonGetDate(json, "ModifiedM");
        	m_lModifiedH      = jsonGetDate(json, "ModifiedH");
        	m_lModifiedY      = jsonGetDate(json, "ModifiedY");
        	
        	long  lServerTime = StringToDate(sServerTime);

     		m_lServerDiff = System.currentTimeMillis() - lServerTime;
     		
    		sMessage      = jsonGetString(json, "Message");
    		sUrl          = jsonGetString(json, "Url");
        	iResult       = jsonGetInt(json, "Result", -1);
        	iWarning      = jsonGetInt(json, "Warning", -1);
        	
        	jsonSub       = jsonGetObject(json, "Subscription");
        	
        	m_bSyncAttachments = jsonGetBoolean(json, "Files", false);
        	if (!m_bSyncAttachmentsCloud) m_bSyncAttachments = false;
        	Log.d("CloudSync", "Sync Attachments: " + m_bSyncAttachments);
        	
        	// If the server is issuing a device wipe then we will do it here
        	// unless we just wiped the device and this is the part where
        	// we send the wipe complete message
        	if (jsonGetBoolean(json, "DeviceWipe", false)) {
        		if ( (bExtra == null) ||
        			 (!bExtra.containsKey("DeviceWipeComplete")) ||
        			 (!bExtra.getBoolean("DeviceWipeComplete")) ) onDeviceWipe(); 
        	}
        	
        	if (jsonSub != null) {
        		App.setPrefLong(getContext(), "cloudSubscriptionStatus",  jsonGetInt(jsonSub, "Status", 0));
        		App.setPrefStr(getContext(), "cloudSubscriptionMessage", jsonGetString(jsonSub, "Message"));
        		App.setPrefStr(getContext(), "cloudSubscriptionURL",     jsonGetString(jsonSub, "Url"));
        		App.setPrefStr(getContext(), "cloudSubscriptionPaid",    jsonGetString(jsonSub, "Paid"));
        	} else {
        		App.setPrefLong(getContext(), "cloudSubscriptionStatus",  0);
        		App.setPrefStr(getContext(), "cloudSubscriptionMessage", "");
        		App.setPrefStr(getContext(), "cloudSubscriptionURL",     "");
        		App.setPrefStr(getContext(), "cloudSubscriptionPaid",    "");
        	}
        	
        	if ((m_sSession != null) && (m_sSession.length() > 0) && (iResult == 0)) {
        		if ((iWarning > 0) && (sMessage.length() > 0)) {
        			iResultWarning  = iWarning; 
        			sResultMessage  = sMessage;
        			sResultUrl      = sUrl;
        		}
        		return 0;
        	}
        	
        	if (iResult == 2) {
        		// The account has moved to another server, try logging in there
        		m_sRedirect = sUrl;
        		
				sURL = m_sURL;
				
				m_sURL = m_sRedirect;
				m_sURL += "/v1/";
				
				if ((!m_sURL.contentEquals(sURL)) && (login() == 0)) return 0;
				
				// Fall back to the server we were already using
    			m_sRedirect = null;
				m_sURL = sURL;
        	}
        	
    		Log.d("CloudSync", "login() failed, " + json.toString());
    		if ((iResult > 0) && (sMessage.length() > 0)) {
    			sResultMessage  = sMessage;
    			sResultUrl      = sUrl;
    			// Just return the result code and we can use sResultMessage in
    			// the calling method
    			return iResult;
    		}
    		// Results 3 and 4 are returned as they are to the calling method
    		if (iResult == 3) return iResult;
    		if (iResult == 4) return iResult;
    		
    		return 1;
		} else {
			return 9001;
		}
	}
	
	private int logout() {
		String sURL = m_sURL;
		
		sURL += "logout.php";
		JSONObject json = new JSONObject();
		int iResult = -1;
		
		try {
			Log.d("CloudSync", "logout() START");
			json.put("Session", m_sSession);
			json = getInetJson(sURL, json);
			if (json != null) iResult = json.getInt("Result");
		} catch (JSONException e) {
			Log.e("CloudSync", "logout() exception, " + e);
			iResult = -1;
		}
		
		Log.d("CloudSync", "logout() END (result = " + iResult + ")");
		
		return 0;
	}
	
	public int sync() {
		int iReturn = 9000;
		int iResult;
		
		try {
			updateDisplay(0, 0, 0);
			Log.d("CloudSync", "SYNC START (" + new Date(System.currentTimeMillis()).toString() + ")");
			Log.logToFile("log_syncs.txt", "CloudSync.sync() START");
			initialize();
			loadSettings();
			
			// A push triggered sync is skipped when push sync is turned off
			if ((CloudSyncService.m_syncStart == 'P') && (!App.isCloudPushSync(getContext()))) return 9000;
			
			m_lSyncStart = System.currentTimeMillis();
			iResult = login();
			if (iResult == 0) {
				syncFromAndroidDb();
				iResult = processChangesFromCloud();
				if (iResult == 0) {
					if (!processChangesFromHH()) iResult = 9001;
				} else {
					Log.d("CloudSync", "Skipping changes on HH, last result was unsuccessful");
				}
				logout();
				
				if ((iResult == 0) && (!m_bCancel)) {
					String sTypes = "";
					for (int iTable = 0; iTable < 6; iTable++) {
						if (m_iSync[iTable] != 0) {
							m_lastSyncTime[iTable] = m_lSyncStart;
							sTypes += (char) m_iTypes[iTable];
						} else {
							m_lastSyncTime[iTable] = 0;
						}
					}
					m_bLastSyncSucceeded = true;
					Log.d("CloudSync", "Sync successful, saving last modified times (" + ClxSimpleDateFormat.formatCL(getContext(), m_lSyncStart) + " " + sTypes + ")");
				} else {
					m_bLastSyncSucceeded = false;
				}
			}
		} catch (Exception e) {
			Log.e("CloudSync", "sync()", e);
			iResult = 9999;
		}
		
		updateChangedLinkedContactIds();
		
		if (!m_bCancel) iReturn = iResult;
		
		Log.d("CloudSync", "SYNC END (" + new Date(System.currentTimeMillis()).toString() + ")");
		
		if (iReturn == 0) {
			if (App.DB != null) App.DB.fixOldTaskAlarms();
			if (m_bRereadPC || m_bRereadHH) {
				Log.d("CloudSync", "Rebuilding internal events due to reread");
				if (App.DB != null) App.DB.rebuildInternalEvents(getContext(), false);
			}
			m_bRereadHH = false;
			m_bRereadPC = false;
		}
		
		saveSettings();
		
		if (!m_bCancel && (m_bDeviceChanged || m_bCloudChanged)) {
			if (m_bSyncToAndroidContact) AndroidSyncService.setFlagContactsToAndroid(true);
			if (m_bSyncToAndroidCalendar) AndroidSyncService.setFlagCalendarToAndroid(true);
			DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30000L, "CloudSync.sync() end of sync");
		}
		
		if (App.DB != null) App.DB.clearContactNextAction();
		
		onComplete();
		
		Log.d("CloudSync", "sync() returning " + iReturn);
		Log.logToFile("log_syncs.txt", "CloudSync.sync() END");
		
		return iReturn;
	}
	
	private void saveSettings() {
		Log.d("CloudSync", "saveSettings()");
		
		try {
			if (App.DB != null) {
				App.DB.beginTransaction("saveSettings()");
				
				App.DB.setPrefLong("cloudLastSyncA", m_lastSyncTime[0]);
				App.DB.setPrefLong("cloudLastSyncD", m_lastSyncTime[1]);
				App.DB.setPrefLong("cloudLastSyncT", m_lastSyncTime[2]);
				App.DB.setPrefLong("cloudLastSyncM", m_lastSyncTime[3]);
				App.DB.setPrefLong("cloudLastSyncH", m_lastSyncTime[4]);
				App.DB.setPrefLong("cloudLastSyncY", m_lastSyncTime[5]);

				App.DB.setPrefLong("cloudRereadHH", (m_bRereadHH  ? 1 : 0));
				App.DB.setPrefLong("cloudRereadCloud", (m_bRereadPC ? 1 : 0));
				
				// Store the time of the last attempt
				App.DB.setPrefLong("cloudLastSyncAttempt", System.currentTimeMillis());
				
				// If there is a new URL to redirect to save it now so that on the next sync
				// we will go right to the required server.
				if (m_sRedirect != null) App.DB.setPrefStr("cloudSyncUrl", m_sRedirect);
				
				// Save if the last sync succeeded or not
				App.DB.setPrefLong("wirelessLastSyncSucceeded", (m_bLastSyncSucceeded ? 1 : 0));
				
				App.DB.endTransaction();
				App.DB.checkCommitPrefs(true);
			}
		} catch (Exception e) {
			Log.e("CloudSync", "saveSettings()", e);
		}
	}
	
	private void loadSettings() {
		if (App.DB != null) {
			m_sURL       = App.DB.getPrefStr("cloudSyncUrl", "https://sync.syncservice.example");
			m_sURL      += "/v1/";
				
			m_sUsername  = App.DB.getPrefStr("cloudUsername", "");
			m_sUsername  = Encrypt.decrypt(m_sUsername).trim();

			m_sPassword  = App.DB.getPrefStr("cloudPassword", "");
			m_sPassword  = Encrypt.decrypt(m_sPassword).trim();
			
			m_sDeviceId  = App.DB.getPrefStr("uniqueDeviceID", "1234567890");
			m_lastSyncTime[0] = App.DB.getPrefLong("cloudLastSyncA", 0); 
			m_lastSyncTime[1] = App.DB.getPrefLong("cloudLastSyncD", 0); 
			m_lastSyncTime[2] = App.DB.getPrefLong("cloudLastSyncT", 0); 
			m_lastSyncTime[3] = App.DB.getPrefLong("cloudLastSyncM", 0); 
			m_lastSyncTime[4] = App.DB.getPrefLong("cloudLastSyncH", 0); 
			m_lastSyncTime[5] = App.DB.getPrefLong("cloudLastSyncY", 0); 
			
			m_bRereadHH = App.DB.getPrefLong("cloudRereadHH", 0) == 1;
			m_bRereadPC = App.DB.getPrefLong("cloudRereadCloud", 0) == 1;

			m_bSyncAttachmentsCloud = App.DB.getPrefLong("syncAttachmentsCloud") == 1;
			
			m_bLastSyncSucceeded = App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1;

			// Native Android contact and calendar sync settings
			m_bSyncToAndroidContact  = App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1;
			m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0) == 1;

			m_iStageMode = 0;
			
			// Stage mode 1 when neither native contacts nor native calendar are synced
			if ((!m_bSyncToAndroidContact) && (!m_bSyncToAndroidCalendar)) m_iStageMode = 1;
		}
		
		Log.d("CloudSync", "[Settings] LastSync A: " + (m_lastSyncTime[0] == 0 ? "Never" : DateToString(m_lastSyncTime[0], true)));
		Log.d("CloudSync", "[Settings] LastSync D: " + (m_lastSyncTime[1] == 0 ? "Never" : DateToString(m_lastSyncTime[1], true)));
		Log.d("CloudSync", "[Settings] LastSync T: " + (m_lastSyncTime[2] == 0 ? "Never" : DateToString(m_lastSyncTime[2], true)));
		Log.d("CloudSync", "[Settings] LastSync M: " + (m_lastSyncTime[3] == 0 ? "Never" : DateToString(m_lastSyncTime[3], true)));
		Log.d("CloudSync", "[Settings] LastSync H: " + (m_lastSyncTime[4] == 0 ? "Never" : DateToString(m_lastSyncTime[4], true)));
		Log.d("CloudSync", "[Settings] LastSync Y: " + (m_lastSyncTime[5] == 0 ? "Never" : DateToString(m_lastSyncTime[5], true)));
		
		Log.d("CloudSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
		Log.d("CloudSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
		Log.d("CloudSync", "[Settings] Login Name: " + m_sUsername);
		
		Log.d("CloudSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
		Log.d("CloudSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar);
	}
}
