/*
 * Serves the device side of a PC-driven wireless sync: each handler parses the URL-style POST
 * body, checks a computer ID or password, and returns a ClxCommandResponse holding an HTTP status
 * and a newline-separated text body. Handlers rely on state that initialize sets up, including the
 * PPPSync helper, the stored password, cleared stage flags and the time zones of the shared
 * formatters. Logon records the PC's details in preferences and statics. List reads the Android
 * databases once per session and then emits one record section per requested conduit. Purge asks
 * PPPSync to purge each requested conduit and stores the purge list and excluded categories.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Build;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class WifiSync {
	/**
	 * Static counters shared by every instance; initialize zeroes them and onClxPurge adds one per
	 * purge request that names A (contacts) or D (calendar).
	 */
	public static int   		iContactChangesFromCloud = 0;
	public static int   		iCalendarChangesFromCloud = 0;

	/**
	 * Both formatters are static and share one pattern, so the time zone alone separates them;
	 * initialize sets it on both, and onClxLogonStatic resets the local one to the default zone.
	 */
	protected static ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // Local time format
	protected static ClxSimpleDateFormat m_dtfmtCLUTC = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // Same format in UTC

    protected static int			m_iLastBuildNum			= 0; // Build number sent by the PC at logon
    /**
     * Set during logon to 1 for OS "Windows", 2 for "Mac" or source "apple", 0 for any other OS
     * value, and stored as wifiLastOS.
     */
    protected static int			m_iLastOS				= 0;
	
	protected Context 				m_cContext				= null;
	protected boolean 				m_bCancel 				= false;
	protected boolean 				m_bPCCanceled			= false;

	/**
	 * Conduit flags, all true until onClxList sets them from the letters in its CONDUIT parameter.
	 */
	protected boolean   			m_bSyncA				= true;
	protected boolean   			m_bSyncD				= true;
	protected boolean   			m_bSyncT				= true;
	protected boolean   			m_bSyncM				= true;
	protected boolean   			m_bSyncH				= true;

	protected PPPSync				m_cPPPSync 				= null;
	
    protected String				m_sPassword 			= null;

    /**
     * initialize clears these; onClxList sets the list flag after every call, even a failed one,
     * and pre-sets the update flag of each conduit it was not asked for.
     */
    protected boolean 				m_bStageCompleteList    = false;
	protected boolean 				m_bStageCompleteUpdateA = false;
	protected boolean 				m_bStageCompleteUpdateD = false;
	protected boolean 				m_bStageCompleteUpdateT = false;
	protected boolean 				m_bStageCompleteUpdateM = false;
	protected boolean 				m_bStageCompleteUpdateH = false;
	
	
	public WifiSyncCallback 		m_cSyncCallback         = null; // External callback function

	/**
	 * onClxLogon refuses a new logon while this time plus 60,000 ms is still in the future, unless
	 * the computer ID matches.
	 */
	protected long 					m_lLastCommandTime		= 0;
	
    /**
     * Makes syncFromAndroidDb run only on the first list command after initialize.
     */
    protected boolean 				m_bSyncedFromAndroidDb  = false;
	protected boolean 				m_bNativeSyncDone 		= false;
	protected boolean 				m_bUpdateReceived 		= false;
	
	protected String                m_sSource               = null; // The device that is connected (source name)
	/**
	 * Field default only; initialize overwrites it with the syncType preference, which defaults to
	 * 8.
	 */
	protected long                  m_lSyncType             = 3;
	
	/**
	 * Limits the attachment table refresh to the first list command after each logon attempt.
	 */
	protected boolean               m_bUpdatedAttachmentTable = false;
	
	/**
	 * Resets all per-session state and must run before the command handlers, which dereference
	 * m_cPPPSync and compare against m_sPassword.
	 */
	protected void initialize(){
		m_bCancel = false;
		m_cPPPSync = new PPPSync(m_cContext);
		m_cPPPSync.initialize();
        m_sPassword = getWirelessPassword(m_cContext);
        
        m_bStageCompleteList                = false;
    	m_bStageCompleteUpdateA             = false;
    	m_bStageCompleteUpdateD             = false;
    	m_bStageCompleteUpdateT             = false;
    	m_bStageCompleteUpdateM             = false;
    	m_bStageCompleteUpdateH             = false;

        // Missing preferences default to syncing Android contacts (1) but not the Android calendar
        // (0).
        m_cPPPSync.m_bSyncToAndroidContact = (App.DB.getPrefLong("syncAndroidContactsToPC", 1)==1);
        m_cPPPSync.m_bSyncToAndroidCalendar = (App.DB.getPrefLong("syncAndroidCalendarToPC", 0)==1);
        
    	m_cPPPSync.m_cSyncCallback = new PPPSync.PPPSyncCallback() {
			@Override
			public void onStage(int iStage, int iRawSize) {
				// Map PPPSync stages to WifiSync stages: 6 stays 6, 12 becomes 7, everything else 0
				int iWifiStage = 6;
				if(iStage!=6)
					iWifiStage = (iStage==12) ? 7 : 0;

				// Stages are dropped when no external callback is set.
				if(m_cSyncCallback!=null)
					m_cSyncCallback.onStage(iWifiStage, iRawSize);
			}
	
			@Override
			public void onComplete() {
				// The application isn't concerned or notified of this, they will use onStage
			}
    	};

    	m_bNativeSyncDone = false;
    	m_bSyncedFromAndroidDb = false;
    	m_bPCCanceled = false;
    	m_bUpdateReceived = false;

    	m_lSyncType = App.getPrefLong("syncType", 8);
    	
    	if(m_lSyncType==7) { // Bluetooth sync, make sure the adapter is available
    		try {
    	       	// The adapter is fetched only if none is cached; any exception is logged and
    	       	// initialize continues.
    	       	if(DejaLink.m_bluetoothAdapter==null)
    	       	   	DejaLink.m_bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
    		} catch (Exception e) {
    			 Log.e("WifiSync", "initialize()", e);
    		}
    	}
    	
    	
        // Make sure pictures directory exists
    	File fOut = new File(App.getStorageLocationPictures());
		// mkdir's result is ignored, so an existing directory is fine; it creates only the last
		// path level, not missing parents.
		fOut.mkdir();
		
		m_dtfmtCL.setTimeZone(TimeZone.getDefault());
		m_dtfmtCLUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Reset change counters
		iCalendarChangesFromCloud = 0;
		iContactChangesFromCloud = 0;
	}

    /** Parses the HTTP POST parameters and puts them into a Hashtable
     * 
     * @param sParameters The string provided in the POST if this is an HTTP command
     * @return The parameters keyed by upper-case name
     */
	protected static Hashtable<String,String> parseParameters(String sParameters) {
		// Splits on "&" and then on the first "=", upper-casing the name and keeping the value as
		// sent, so "build=4100&source=x=y" gives BUILD="4100" and SOURCE="x=y". Pieces without "="
		// are dropped, a repeated name keeps its last value, and null or empty input yields an
		// empty, never null, table.
		Hashtable<String,String> htResult = new Hashtable<String,String>();
		String sName = null;
		String [] saParms = null;

		if(sParameters!=null && sParameters.length()>0) {			
			saParms = sParameters.split("&");
			for(String sTemp : saParms) {
				int iEquals = sTemp.indexOf("=");
				if(iEquals>=0) {
					sName = sTemp.substring(0, iEquals).toUpperCase();
					htResult.put(sName, sTemp.substring(iEquals + 1));
				}
			}
		}
		
		return htResult;
	}

	/**
	 * A matching, case-insensitive COMPUTERID against the stored clComputerID lets a new logon
	 * through even while the previous session looks active.
	 */
	protected ClxCommandResponse onClxLogon(HttpCommand cmd){
		boolean bAllowSyncRestart = false;
		
		// Compare ComputerID
		String sComputerID = App.DB.getPrefStr("clComputerID");

		if(sComputerID!=null && sComputerID.length()>0){
			// compare with parameter
			Hashtable<String, String> htParams = parseParameters(cmd.getPostAsString());
			if(htParams!=null){
				String sParamID = htParams.get("COMPUTERID");
				if(sParamID!=null && sParamID.length()>0){
					if(sComputerID.equalsIgnoreCase(sParamID)){
						// Compare with local ComputerID if it's the same, allow it to resume
						Log.d("WifiSync", "onClxLogon() ComputerID is the same, allowing sync");
						bAllowSyncRestart=true;
					}
				}
			}
		}
		
		ClxCommandResponse cmdResponse = null;
		
		// Example: last command at t and now t+30 s gives t+60,000 > now, so the logon gets 400
		// unless restart is allowed; with the time still 0 any logon passes.
		if((m_lLastCommandTime + 60000)>System.currentTimeMillis() && !bAllowSyncRestart){
			cmdResponse = new ClxCommandResponse();
			cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			cmdResponse.m_cbPost = new String("FAIL\nSync already running.").getBytes();
			Log.d("WifiSync", "onClxLogon() - Sync already running, last received command: " + m_dtfmtCL.format(new Date(m_lLastCommandTime)));
		}else{
			Log.d("WifiSync", "onClxLogon() - Sync already running, but last command timed out; allowing sync start");
			// Passing this lets the static logon store the source name and the category setting on
			// this instance.
			cmdResponse = WifiSync.onClxLogonStatic(m_cContext, cmd, this);
			// Erase any old purge data
			App.DB.setPrefStr("purge", "");
		}
		
		// Cleared even when the logon is refused, so the next list command refreshes the
		// attachment table again.
		m_bUpdatedAttachmentTable = false;
		
		return cmdResponse;
	}

	protected static ClxCommandResponse onClxLogonStatic(Context cContext, HttpCommand cmd){
		return onClxLogonStatic(cContext, cmd, null);
	}

	protected static ClxCommandResponse onClxLogonStatic(Context cContext, HttpCommand cmd, WifiSync cWifiSync){
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		
		String sSource = null;		
		m_dtfmtCL.setTimeZone(TimeZone.getDefault());
		// Reset before parsing, so a logon without BUILD leaves 0 and falls into the older
		// protocol version below.
		m_iLastBuildNum=0;
		
		Hashtable<String,String> htParms = parseParameters(cmd.getPostAsString());
		if(htParms!=null) {
			String sBuild           = htParms.get("BUILD");
			sSource                 = htParms.get("SOURCE");
			String sCLProductCode   = htParms.get("CLPRODUCTCODE");
			String sCLRegistered    = htParms.get("CLREGISTERED");
			String sOS              = htParms.get("OS");
			String sCLComputerID    = htParms.get("COMPUTERID");
			
			if(App.DB!=null) {
				// Both preferences are written even when SOURCE is absent, which stores null.
				App.DB.setPrefStr("pimName", sSource);
				App.DB.setPrefStr("wirelessDisplayNamePC", sSource);
				
				if(sCLProductCode!=null)
					App.DB.setPrefStr("clProductCode", sCLProductCode);
				
				if(sCLComputerID!=null)
					App.DB.setPrefStr("clComputerID", sCLComputerID);

				if(sCLRegistered!=null) {
					if(sCLRegistered.equalsIgnoreCase("1"))
						App.DB.setPrefLong("clRegistered", 1);
					else
						App.DB.setPrefLong("clRegistered", 0);
				}
				if(sOS!=null) {
					if(sOS.equalsIgnoreCase("Windows"))
						m_iLastOS = 1;
					else if(sOS.equalsIgnoreCase("Mac"))
						m_iLastOS = 2;
					else
						m_iLastOS = 0;

					App.DB.setPrefLong("wifiLastOS", m_iLastOS);
				}					
				// A source of "apple" forces 2 over the OS value; with no OS parameter and another
				// source, the value left from an earlier logon is rewritten as is.
				if(sSource!=null) {
					if(sSource.equalsIgnoreCase("apple"))
						m_iLastOS = 2;

					App.DB.setPrefLong("wifiLastOS", m_iLastOS);
				}				
			}
			if(sBuild!=null && sBuild.length()>0) {
				// A non-numeric BUILD makes Integer.parseInt throw NumberFormatException, which
				// this method does not catch.
				m_iLastBuildNum = Integer.parseInt(sBuild);
				App.DB.setPrefLong("pcBuildNum", m_iLastBuildNum);
			}
		}

        if(cWifiSync!=null){
			cWifiSync.m_sSource=sSource;
			// Requires the instance's m_cPPPSync, so the instance must have been initialized
			// first.
			cWifiSync.m_cPPPSync.setUseOneCategoryForAllConduits(cWifiSync.useOneCategoryForAllConduits());
		}
        
		// Example: build 4031, or no BUILD at all (0), gives WifiVersion=2; 4032 and above give 6.
		int iWifiVersion = 6;
		if(m_iLastBuildNum<4032) 
			iWifiVersion = 2; 

		// The SyncHistories=0 line is added only when useDejaJournal is set to something other
		// than its default of 1.
		boolean bWikiHistory = (App.getPrefLong("useDejaJournal", 1)==1);

		// Body is "OK" followed by key=value lines, each ending in a newline.
		String sReturn = "OK\n";
		sReturn+= "WifiVersion=" + iWifiVersion + "\n";

		sReturn += "DeviceID=" + Utility.getDeviceID(cContext) + "\n";
		sReturn += "DJOVersion=" + Utility.getVersionCode(cContext) + "\n";
		sReturn += "OSVersion=" + Build.VERSION.RELEASE + "\n";
		sReturn += "OS=Android\n";
		sReturn += "DeviceTime=" + m_dtfmtCL.format(System.currentTimeMillis()) + "\n";
		sReturn += "UniqueDeviceID=" + DejaLink.getUniqueDeviceID(cContext) + "\n";
		if(!bWikiHistory)
			sReturn += "SyncHistories=0\n";

		sReturn += "SyncAttachments=1\n";

		cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
		cmdResponse.m_cbPost = sReturn.getBytes();

		// Erase any old purge data
		App.DB.setPrefStr("purge", "");
		
		return cmdResponse;
	}

	/**
	 * Answers with device details without a session; only a PASSWORD that is present and differs,
	 * case-insensitively, turns the first line into FAIL, and the status stays 200 with the
	 * details still sent.
	 */
	protected static ClxCommandResponse onClxGetDeviceInfo(Context cContext, HttpCommand cmd){
		ClxCommandResponse cmdResponse = new ClxCommandResponse();

		String sResult = "OK";
		String sPassword = null;
		Hashtable<String,String> htParms = parseParameters(cmd.getPostAsString());
		if(htParms!=null)
			sPassword = translateToHH(htParms.get("PASSWORD"));
		
		if(sPassword!=null && !sPassword.equalsIgnoreCase(getWirelessPassword(cContext)))
			sResult = "FAIL";
		
		sResult += "\n";
		// Always 6 here, unlike logon, which lowers it for old builds.
		sResult += "WifiVersion=6\n"; // Send the latest wifi version code
		sResult += "DeviceID=" + Utility.getDeviceID(cContext) + "\n";
		sResult += "DJOVersion=" + Utility.getVersionCode(cContext) + "\n";
		sResult += "OSVersion=" + Build.VERSION.RELEASE + "\n";
		sResult += "OS=Android\n";
		sResult += "DeviceTime=" + m_dtfmtCL.format(new Date(System.currentTimeMillis())) + "\n";
		sResult += "UniqueDeviceID=" + DejaLink.getUniqueDeviceID(cContext) + "\n";
		
    	cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
    	cmdResponse.m_cbPost = sResult.getBytes();
	 
    	return cmdResponse;
	}

	// onClxList - Create the list of items that have been Added, Updated or Deleted since the last sync
	protected ClxCommandResponse onClxList(HttpCommand cmd) {

	
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		StringBuffer sbResult          = new StringBuffer();

		Calendar cCurrentTime          = Calendar.getInstance();
		String   sMode                 = null;		
		String   sLastReceivedUpdate   = null;
		String   sIds                  = null;
		String   sPassword             = null;
		int      iOffset               = 0;
		int      iLimit                = 0;
		
		try {
			boolean bIDList = false;
			// Reports stage 7 to the display before any work.
			updateDisplay(7, 0);
			
	 		// Output the response, each line being a record.
			Log.d("WifiSync", "onClxList()");
	
			Hashtable<String,String> htParms = parseParameters(cmd.getPostAsString());

			String sConduit     = null;			
		    if(htParms!=null) {
				 sConduit          = translateToHH(htParms.get("CONDUIT"));			     
			     sMode             = translateToHH(htParms.get("MODE"));
			     sLastReceivedUpdate = translateToHH(htParms.get("MODIFIED"));
			     sIds              = translateToHH(htParms.get("IDS"));
			     sPassword         = translateToHH(htParms.get("PASSWORD"));
                 String sOffset    = translateToHH(htParms.get("OFFSET"));
                 String sLimit     = translateToHH(htParms.get("LIMIT"));

                 // OFFSET and LIMIT default to 0 when absent; a non-numeric value throws, and the
                 // catch below turns it into a 500 response.
                 if(sOffset!=null && sOffset.length()>0)
                    iOffset = Integer.parseInt(sOffset);
                 else
                    iOffset = 0;
                 
                 if(sLimit!=null && sLimit.length()>0)
                     iLimit = Integer.parseInt(sLimit);
                 else
                    iLimit = 0;
                 
                 Log.d("WifiSync", "onClxList() Conduits: " + sConduit + ", Mode: " + sMode + ", Modified: " + sLastReceivedUpdate + ", Ids: " + sIds + ", Offset: " + iOffset +", Limit: " +  iLimit);
		    }
		    
			// A null stored password rejects every request; otherwise the match ignores case, and
			// a mismatch returns 401 with the unique device ID.
			if(m_sPassword==null || !m_sPassword.equalsIgnoreCase(sPassword)) {
					cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
					cmdResponse.m_cbPost = new String("FAIL" + "\nInvalid Device ID" + "\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext)).getBytes(); //$NON-NLS-1$
					Log.d("WifiSync", "onClxList() - Invalid password"); //$NON-NLS-1$
			} else {

				// Stage mode 2 is set before the Android database read, which must happen before
				// any list is built and runs once per session.
				if(!m_bSyncedFromAndroidDb) {
					// This function needs to be called before we build the list.
					m_cPPPSync.m_iStageMode = 2;
					m_cPPPSync.syncFromAndroidDb();
					m_bSyncedFromAndroidDb = true;
				}

				// Each letter is looked up anywhere in the upper-cased string, e.g. "ad" enables A
				// and D and disables T, M and H; a missing CONDUIT enables all five.
				if (sConduit != null) {
					sConduit = sConduit.toUpperCase();			

                    if (sConduit.indexOf("A") >= 0)
                        m_bSyncA = true;
                    else
                        m_bSyncA = false;

                    if (sConduit.indexOf("D") >= 0)
                        m_bSyncD = true;
                    else
                        m_bSyncD = false;

                    if (sConduit.indexOf("T") >= 0)
                        m_bSyncT = true;
                    else
                        m_bSyncT = false;

                    if (sConduit.indexOf("M") >= 0)
                        m_bSyncM = true;
                    else
                        m_bSyncM = false;

                    if (sConduit.indexOf("H") >= 0)
                        m_bSyncH = true;
                    else
                        m_bSyncH = false;

				} else {
					m_bSyncA = true;
					m_bSyncD = true;
					m_bSyncT = true;
					m_bSyncM = true;
					m_bSyncH = true;
				}

				// Leaves only the requested conduits with their update stage pending.
				if(!m_bSyncA) 
					m_bStageCompleteUpdateA = true;
				if(!m_bSyncD) 
					m_bStageCompleteUpdateD = true;
				if(!m_bSyncT) 
					m_bStageCompleteUpdateT = true;
				if(!m_bSyncM) 
					m_bStageCompleteUpdateM = true;
				if(!m_bSyncH) 
					m_bStageCompleteUpdateH = true;

				// MODE "idlist", in any case, asks the list builders for the ID-only form.
				if(sMode!=null && sMode.equalsIgnoreCase("idlist")) 
					bIDList = true;
								
				long lModifiedFilter = 0;

				// MODIFIED is read as local time; without it the filter stays 0, and a bad date
				// throws ParseException, which is caught below.
				if(sLastReceivedUpdate!=null) {
					lModifiedFilter = m_dtfmtCL.parse(sLastReceivedUpdate).getTime();
				}

			    ArrayList<String> arrIds = null;
			    String[] saIds = null;
			    // Empty entries are skipped: "12;;34;" gives [12, 34], and an empty IDS yields an
			    // empty list rather than null.
			    if(sIds!=null) {
			        saIds = sIds.split(";");
			        if(saIds.length>0) {
			            arrIds = new ArrayList<String>();
			            for(int i=0; i<saIds.length; i++) 
			                if(saIds[i]!=null && saIds[i].length()>0)
			                    arrIds.add(saIds[i]);
			        }
			    }

			    // Runs once per logon; m_bUpdatedAttachmentTable is cleared again by onClxLogon.
			    if(App.DB!=null && !m_bUpdatedAttachmentTable) {
			    	App.DB.updateAttachmentChangesInTable();
			    	m_bUpdatedAttachmentTable = true;
			    }
			    
				cCurrentTime.setTimeInMillis(System.currentTimeMillis());

				// Header is three lines: the current local time, the literal "SessionID" and the
				// default time zone ID.
				sbResult.append(m_dtfmtCL.format(cCurrentTime.getTime()) + "\n");
				sbResult.append("SessionID\n");
				sbResult.append(TimeZone.getDefault().getID() + "\n");
				String sRecords = null;

				
	  			if(m_bSyncA) {
	  				Log.d("WifiSync", "Building Contact List START");
					sbResult.append("List=Contacts\n");
					sRecords = getContactList(bIDList, lModifiedFilter, arrIds, iOffset, iLimit); 
					sbResult.append(sRecords);
					sbResult.append("\n");
					Log.d("WifiSync", "Building Contact List END");
				}
					
	  			if(m_bSyncD) {
	  				Log.d("WifiSync", "Building Calendar List START");				
					sbResult.append("List=Calendar\n"); 
		  			sRecords = getCalendarList(bIDList, lModifiedFilter, arrIds, iOffset, iLimit);
					sbResult.append(sRecords);
					sbResult.append("\n");
					Log.d("WifiSync", "Building Calendar List END");
				}
					
	  			if(m_bSyncT) {
	  				Log.d("WifiSync", "Building Task List START");				
		  			sbResult.append("List=ToDo\n");
		  			sRecords = getToDoList(bIDList, lModifiedFilter, arrIds, iOffset, iLimit);
					sbResult.append(sRecords);
					sbResult.append("\n");
					Log.d("WifiSync", "Building Task List END");
				}
					
	  			if(m_bSyncM) {
	  				Log.d("WifiSync", "Building Memo List START");
	  				sbResult.append("List=Memo\n");
	  				sRecords = getMemoList(bIDList, lModifiedFilter, arrIds, iOffset, iLimit);
					sbResult.append(sRecords);
					sbResult.append("\n");
					Log.d("WifiSync", "Building Memo List END");
				}
					
				if(m_bSyncH) {
					Log.d("WifiSync", "Building History List START");
					sbResult.append("List=History\n");
					sRecords = getHistoryList(bIDList, lModifiedFilter, arrIds, iOffset, iLimit);
					sbResult.append(sRecords);
					sbResult.append("\n");
					Log.d("WifiSync", "Building History List END");
				}
	
				// Called only on the success path, after all sections are built.
				m_cPPPSync.onComplete();

				cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
				cmdResponse.m_cbPost = sbResult.toString().getBytes(); //$NON-NLS-1$
			}
		} catch (Exception e) {
			 cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			 cmdResponse.m_cbPost = new String("FAIL" + e.toString()).getBytes(); //$NON-NLS-1$
			 Log.e("WifiSync", "onClxList()", e); //$NON-NLS-1$
		}

		// Set after the try block, so a 401 or 500 also marks the list stage complete.
		m_bStageCompleteList = true; 
		
		return cmdResponse;
	}
	

	protected ClxCommandResponse onClxPurge(HttpCommand cmd) {

		
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		StringBuffer sbResult          = new StringBuffer();
		String sConduit               = null;
		String sPasswordMD5             = null;
		String sCategories              = null; // A comma delimited list of conduit-category pairs, e.g. A-000,D-000,T-000,M-000,H-000
		ArrayList<String> arrCategoriesA = new ArrayList<String>();
		ArrayList<String> arrCategoriesD = new ArrayList<String>();
		ArrayList<String> arrCategoriesT = new ArrayList<String>();
		ArrayList<String> arrCategoriesM = new ArrayList<String>();
		ArrayList<String> arrCategoriesH = new ArrayList<String>();
		    
		try {
			updateDisplay(7, 0);
			Hashtable<String,String> htParms = parseParameters(cmd.getPostAsString());
			
		    if(htParms!=null) {
				 sConduit = translateToHH(htParms.get("CONDUIT"));
				 sCategories = translateToHH(htParms.get("CATEGORIES"));
				 sPasswordMD5 = translateToHH(htParms.get("PASSWORD"));

				 // A missing CONDUIT becomes "", so when parameters are parsed the indexOf checks
				 // below match nothing.
				 if(sConduit!=null)
				     sConduit=sConduit.toUpperCase(); 
                 else
				     sConduit="";
		    }
			if(m_sPassword.equalsIgnoreCase(sPasswordMD5)) {
			    if(sCategories!=null && sCategories.length()>0) {
			        // Example: "A-000,D-001,X-5,T" gives A [000] and D [001]; X is an unknown
			        // letter and T lacks "-", so both are skipped, and parts after a second "-"
			        // are ignored.
			        String[] arrConduits = sCategories.split(",");
			        for(String sConduits: arrConduits) {
	                    String[] arrCategories = sConduits.split("-");
	                    if(arrCategories!=null && arrCategories.length>=2) {
	                        String sConduit2 = arrCategories[0];
	                        String sCategory2 = arrCategories[1];
	                        
	                        if(sConduit2.equalsIgnoreCase("A")) {
	                            arrCategoriesA.add(sCategory2);
	                        } else if(sConduit2.equalsIgnoreCase("D")) {
	                            arrCategoriesD.add(sCategory2);
	                        } else if(sConduit2.equalsIgnoreCase("T")) {
	                            arrCategoriesT.add(sCategory2);
	                        } else if(sConduit2.equalsIgnoreCase("M")) {
	                            arrCategoriesM.add(sCategory2);
	                        } else if(sConduit2.equalsIgnoreCase("H")) {
	                            arrCategoriesH.add(sCategory2);
	                        }
	                    }
			        }
			    }
			    
				// A conduit is purged only if its letter is in CONDUIT; with no categories listed
				// for it, null is passed instead of an array.
				if(sConduit.indexOf("A")>=0){
					String[] sResult = null;
                    if(arrCategoriesA.size()>0)
                        sResult = arrCategoriesA.toArray(new String[arrCategoriesA.size()]);
					m_cPPPSync.purgeHH(65, sResult); // 'A'
					// Counts purge requests, not purged records.
					iContactChangesFromCloud++;
				}
				
				if(sConduit.indexOf("D")>=0){
					String[] sResult = null;
                    if(arrCategoriesD.size()>0)
					    sResult = arrCategoriesD.toArray(new String[arrCategoriesD.size()]);
					m_cPPPSync.purgeHH(68, sResult); // 'D'
					iCalendarChangesFromCloud++;
				}
				
				if(sConduit.indexOf("T")>=0){
					String[] sResult = null;
                    if(arrCategoriesT.size()>0)
                        sResult = arrCategoriesT.toArray(new String[arrCategoriesT.size()]);
					m_cPPPSync.purgeHH(84, sResult); // 'T'
				}
				
				if(sConduit.indexOf("M")>=0){
					String[] sResult = null;
                    if(arrCategoriesM.size()>0)
                        sResult = arrCategoriesM.toArray(new String[arrCategoriesM.size()]);
					m_cPPPSync.purgeHH(77, sResult); // 'M'
				}
				
				if(sConduit.indexOf("H")>=0){
					String[] sResult = null;
                    if(arrCategoriesH.size()>0)
                        sResult = arrCategoriesH.toArray(new String[arrCategoriesH.size()]);
					m_cPPPSync.purgeHH(72, sResult); // 'H'
				}
				cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_OK;
				cmdResponse.m_cbPost = sbResult.append("OK").toString().getBytes(); //$NON-NLS-1$
			}else{
				cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				cmdResponse.m_cbPost = new String("FAIL" + "\nInvalid Device ID" + "\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext)).getBytes(); //$NON-NLS-1$
				Log.d("WifiSync", "onClxPurge() - Invalid password"); //$NON-NLS-1$
				// Returning here skips saving the purge list and category preferences.
				return cmdResponse;
			}
			
			// A single conduit is appended to the previously stored purge list
			String sPrevious = App.DB.getPrefStr("purge", null);
			
			if(sPrevious==null)
				sPrevious = "";

			// Example: stored "A" plus CONDUIT "D" saves "AD"; a multi-letter CONDUIT such as "TM"
			// replaces the stored value, and an empty one stores "".
			if(sConduit.length()==1)
				sConduit = sPrevious + sConduit;
			
			App.DB.setPrefStr("purge", sConduit);
			// Only the A and D category lists are saved, passing "," as the separator; the T, M
			// and H lists are used only for the purgeHH calls.
			App.DB.setPrefStr("excludedCategoriesA", Utility.ArrayListToString(arrCategoriesA, ","));
			App.DB.setPrefStr("excludedCategoriesD", Utility.ArrayListToString(arrCategoriesD, ","));
		} catch (Exception e) {
			 cmdResponse.m_iResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			 cmdResponse.m_cbPost = new String("FAIL" + e.toString()).getBytes(); //$NON-NLS-1$
			 Log.e("WifiSync", "onClxPurge()", e); //$NON-NLS-1$
		}
				
		return cmdResponse;
	}
}
