package com.zaldanix.clusbsync.sync;

import android.content.Context;
import android.os.Build;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.BluetoothAdapterHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class WifiSync
{
	// Used to format the dates sent over the wire using a CL format
	protected static ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected static ClxSimpleDateFormat m_dtfmtCLUTC = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/*
	 * Keep track of the build number and operating system of the client so 
	 * we can return different values depending on who it is
	 */
	protected static int m_iLastBuildNum = 0;
	protected static int m_iLastOS       = 0; //1=Windows; 2=Mac
	
	protected boolean m_bCancel     		      = false; // Used to allow us to cancel the sync
	protected boolean m_bPCCanceled 		      = false; // Keeps track of when the PC cancels
	protected Context m_cContext                  = null;
	protected boolean m_bSyncA                    = true;
	protected boolean m_bSyncD                    = true;
	protected boolean m_bSyncT                    = true;
	protected boolean m_bSyncM                    = true;
	protected boolean m_bSyncH                    = true;
	protected boolean m_bSyncO                    = true;
	protected PPPSync m_cPPPSync                  = null; // Used to sync to the Android db
	protected String  m_sPassword                 = null;
	protected boolean m_bStageCompleteList        = false;
	protected boolean m_bStageCompleteUpdateA     = false;
	protected boolean m_bStageCompleteUpdateD     = false;
 	protected boolean m_bStageCompleteUpdateT     = false;
	protected boolean m_bStageCompleteUpdateM     = false;
	protected boolean m_bStageCompleteUpdateH     = false;
	protected boolean m_bStageCompleteUpdateO     = false;
	public WifiSyncCallback m_cSyncCallback       = null;
	protected long    m_lLastCommandTime      	  = 0L;
	protected boolean m_bSyncedFromAndroidDb      = false;
	protected boolean m_bNativeSyncDone           = false;
	protected boolean m_bUpdateReceived           = false;
	protected String  m_sSource                   = null; // Sync source name
	protected long    m_lSyncType                 = 3L;
	protected boolean m_bUpdatedAttachmentTable   = false; // Whether or not we've updated the Attachment SyncFlags during this sync
	public static int iCalendarChangesFromCloud = 0;
	public static int iContactChangesFromCloud = 0;
	
	protected void initialize()
	{
		m_bCancel                = false;
		
		m_cPPPSync               = new PPPSync(m_cContext);
		m_cPPPSync.initialize();

		m_sPassword = getWirelessPassword(m_cContext);
		
		// Set the sync flags
		m_bStageCompleteList        = false;
		m_bStageCompleteUpdateA     = false;
		m_bStageCompleteUpdateD     = false;
		m_bStageCompleteUpdateT     = false;
		m_bStageCompleteUpdateM     = false;
		m_bStageCompleteUpdateH     = false;
		m_bStageCompleteUpdateO     = false;
		m_cPPPSync.m_bSyncToAndroidContact = App.DB.getPrefLong("syncAndroidContactsToPC", 1L) != 0L; // By default we DO sync Contacts
		m_cPPPSync.m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0L) != 0L; // By default we DO NOT sync Calendar from Android
		m_cPPPSync.m_cSyncCallback  = new com.zaldanix.clusbsync.sync.PPPSync.PPPSyncCallback()
		{
			@Override
			public void onStage(int iStage, int iSubProgress)
			{
				int iNativeStage = 0;

				// Map the PPPSync stage to the wifi sync stage
				switch(iStage)
				{
				case 6:
					iNativeStage = 7;
					break;
					
				case 12:
					iNativeStage = 8;
					break;
				}
				
				if ( m_cSyncCallback != null )
					m_cSyncCallback.onStage(iNativeStage, iSubProgress);
			}
			@Override
			public void onComplete()
			{
			}
		};

		m_bNativeSyncDone = false;
		m_bSyncedFromAndroidDb = false;
		m_bPCCanceled = false;
		m_bUpdateReceived = false;
		
		// Bluetooth sync needs the default adapter
		m_lSyncType = App.getPrefLong("syncType", 8L);
		if ( m_lSyncType==7L )
		{
			try
			{
				if ( DejaLink.m_bluetoothAdapter==null )
				{
					DejaLink.m_bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
				}
			}
			catch(Exception e)
			{
				Log.e("WifiSync", "initialize()", e);
			}
		}

		// Make sure the pictures directory exists
		File f = new File(App.getStorageLocationPictures());
		f.mkdir();
		
		m_dtfmtCL.setTimeZone(TimeZone.getDefault());
		m_dtfmtCLUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		iCalendarChangesFromCloud = 0;
		iContactChangesFromCloud = 0;
	}
	
	/***********************************************************************************************
	 * Wireless Sync Functions
	 ***********************************************************************************************/

	protected static Hashtable<String, String> parseParameters(String sQuery)
	{
		Hashtable<String, String> hashParameters = new Hashtable<String, String>();
		String[] arrPairs = null;
		int i = 0, iCount = 0, iParam = 0;
		
		if ( sQuery!=null && sQuery.length()>0 )
		{
			arrPairs = sQuery.split("&");
			if ( arrPairs!=null && arrPairs.length>0 )
			{
				iCount = arrPairs.length;
				for(i=0; i<iCount; i++)
				{
					iParam = arrPairs[i].indexOf("=");
					if ( iParam>=0 )
						hashParameters.put(arrPairs[i].substring(0, iParam).toUpperCase(), arrPairs[i].substring(iParam+1));
				}
			}
		}
		
		return hashParameters;		
	}

	protected ClxCommandResponse onClxLogon(HttpCommand cCommand)
	{
		String sClientComputerID = App.DB.getPrefStr("clComputerID"); // The computer ID saved from the last logon
		Hashtable<String, String> hashParameters = null;
		ClxCommandResponse     cResponse = null;
		boolean bSameComputer = false;
		
		// A logon from the same computer is allowed even while a sync seems to be running
		if ( sClientComputerID!=null && sClientComputerID.length()>0 )
		{
			hashParameters = parseParameters(cCommand.getPostAsString());
			if ( hashParameters!=null )
			{
				String sParam = hashParameters.get("COMPUTERID");
				if ( sParam!=null && sParam.length()>0 )
				{
					if ( sClientComputerID.equalsIgnoreCase(sParam) )
					{
						Log.d("WifiSync", "onClxLogon() ComputerID is the same, allowing sync");
						bSameComputer = true; // Allow through since the computer IDs are the same
					}
				}
			}
		}
		
		// If it has been longer than 60 seconds, go ahead and restart, otherwise reject
		if ( m_lLastCommandTime+(60*1000L)>System.currentTimeMillis() && bSameComputer==false )
		{
			cResponse = new ClxCommandResponse();
			cResponse.m_iResponseCode = 400;
			cResponse.m_cbPost = (new String("FAIL\nSync already running.")).getBytes();
			
			Log.d("WifiSync", "onClxLogon() - Sync already running, last received command: " + m_dtfmtCL.format(new Date(m_lLastCommandTime)));
		}
		else
		{
			Log.d("WifiSync", "onClxLogon() - Sync already running, but last command timed out; allowing sync start");
			cResponse = onClxLogonStatic(m_cContext, cCommand, this);
			
			App.DB.setPrefStr("purge", "");
		}
		m_bUpdatedAttachmentTable = false;
		return cResponse;
	}	
	
	protected static ClxCommandResponse onClxLogonStatic(Context cContext, HttpCommand cCommand)
	{
		return onClxLogonStatic(cContext, cCommand, null);
	}
	protected static ClxCommandResponse onClxLogonStatic(Context cContext, HttpCommand cCommand, WifiSync cSync)
	{
		String sLogonResponse = null;
		ClxCommandResponse cResponse = new ClxCommandResponse();
		Hashtable<String, String> hashParameters = null;
		String sSource = null, sRealTime = null, sClientComputerID = null, sCLRegistered = null, sCLProductCode = null, sBuildNum = null;
		String sBluetoothAddress = null;

		m_dtfmtCL.setTimeZone(TimeZone.getDefault()); // This is the default initialization but make certain it is reset
		
		m_iLastBuildNum = 0;
		
		hashParameters = parseParameters(cCommand.getPostAsString());
		if ( hashParameters!=null )
		{
			// Build number
			sBuildNum = hashParameters.get("BUILD"); 

			// Source
			sSource = hashParameters.get("SOURCE");
			sCLProductCode = hashParameters.get("CLPRODUCTCODE");
			sCLRegistered = hashParameters.get("CLREGISTERED");
			String sOS = hashParameters.get("OS");
			sClientComputerID = hashParameters.get("COMPUTERID");
			sBluetoothAddress = hashParameters.get("BLUETOOTHADDRESS");
			sRealTime = hashParameters.get("REALTIME");
			
			if ( App.DB!=null )
			{
				App.DB.setPrefStr("pimName", sSource);
				App.DB.setPrefStr("wirelessDisplayNamePC", sSource);
			
				if ( sCLProductCode!=null ) App.DB.setPrefStr("clProductCode", sCLProductCode);
				if ( sClientComputerID!=null ) App.DB.setPrefStr("clComputerID", sClientComputerID);
			
				if ( sCLRegistered!=null )
				{
					if ( sCLRegistered.equalsIgnoreCase("1") ) App.DB.setPrefLong("clRegistered", 1L);
					else									   App.DB.setPrefLong("clRegistered", 0L);
				}
	
				if ( sOS!=null )
				{
					if ( sOS.equalsIgnoreCase("Windows") )
					{
						m_iLastOS = 1;
					}
					else if ( sOS.equalsIgnoreCase("Mac") )
					{
						m_iLastOS = 2;
					}
					else
					{
						m_iLastOS = 0;
					}
					App.DB.setPrefLong("wifiLastOS", (long) m_iLastOS);
				}
				
				if ( sSource!=null )
				{
					if ( sSource.equalsIgnoreCase("apple") )
					{
						m_iLastOS = 2;
					}
					App.DB.setPrefLong("wifiLastOS", (long) m_iLastOS);
				}
				if ( sBluetoothAddress!=null && sBluetoothAddress.length()>0 ) App.DB.setPrefStr("bluetoothAddress", sBluetoothAddress);
			}
			
			if ( sBuildNum!=null && sBuildNum.length()>0 )
			{
				m_iLastBuildNum = Integer.parseInt(sBuildNum);
				App.DB.setPrefLong("pcBuildNum", (long) m_iLastBuildNum);
			}
			
			// Should we use the Push Sync?
			if ( m_iLastBuildNum>=10028 || (sRealTime!=null && sRealTime.length()>0) )
			{
				boolean bUseRealTime = true;
				if ( sRealTime==null || sRealTime.equalsIgnoreCase("1")==false ) bUseRealTime = false;
				
				App.DB.setPrefBool("wifiPushSyncPCEnabled", bUseRealTime);
			}
		}
		
		if ( cSync!=null )
		{
			cSync.m_sSource = sSource;
			cSync.m_cPPPSync.setUseOneCategoryForAllConduits(cSync.useOneCategoryForAllConduits());
		}
		
		/*
		 * Return the wireless version to the PC to indicate which wireless sync we'll be using.
		 * PC builds from 4032 on get the new sync.
		 */
		{
			int iWifiVersion = 2;

			if ( m_iLastBuildNum<4032 )	iWifiVersion = 2;
			else                        iWifiVersion = 6;
			
			// Should histories be synced or not?
			long lUseDejaJournal = App.getPrefLong("useDejaJournal", 1L);
			boolean bUseDejaJournal; 
			if ( lUseDejaJournal==1L ) bUseDejaJournal = true;
			else                       bUseDejaJournal = false;
			
			sLogonResponse = "OK\n" +
			                         "WifiVersion=" + iWifiVersion + "\n" +
			                         "DeviceID=" + Utility.getDeviceID(cContext) + "\n" +
			                         "DJOVersion=" + Utility.getVersionCode(cContext) + "\n" +
			                         "OSVersion=" + android.os.Build.VERSION.RELEASE + "\n" +
			                         "OS=Android\n" +
			                         "DeviceTime=" + m_dtfmtCL.format(System.currentTimeMillis()) + "\n" +
			                         "UniqueDeviceID=" + DejaLink.getUniqueDeviceID(cContext) + "\n";
			if ( bUseDejaJournal==false )
			{
				sLogonResponse = sLogonResponse + "SyncHistories=0\n";
			}
			
			sLogonResponse = sLogonResponse + "SyncAttachments=1\n";
			// Based on the "showHTMLControls" setting we send back a HTML value to the PC
			boolean bHTMLEnabled = App.getPrefBool("showHTMLControls");
			String  sHTMLEnabled = "1"; if ( bHTMLEnabled==false ) sHTMLEnabled = "0";
			sLogonResponse = sLogonResponse + "HTML=" + sHTMLEnabled + "\n";
		}
		
		// Should we send our FCM to the PC?
		if ( m_iLastBuildNum>=10000 &&
		     m_iLastOS==1 && // Windows
		     App.getPrefBool("manualDisabledFCM")==false  ) // They haven't manually disabled the push service
		{
			if ( App.isFCMEnabled(cContext)==false )
			{
				// Try to enable FCM so that we can send the ID to the PC
				if ( FirebaseMessageService.enableFCM(cContext, true) )
				{
					App.setPrefBool(cContext, "useFCM", true);
				}
			}
			
			String sFCMID = App.getPrefStr("fcmId");
			if ( sFCMID!=null && sFCMID.length()>0 )
			{
				sLogonResponse = sLogonResponse + "FCMID=" + sFCMID + "\n";
			}
			
			FirebaseMessageService.TokenResultCallback cCallback = new FirebaseMessageService.TokenResultCallback()
			{
				@Override
				public void onTokenResult(String token)
				{
				}
			};
			
			FirebaseMessageService.getToken(cContext, cCallback);
		}
		
		cResponse.m_iResponseCode = 200;
		cResponse.m_cbPost = sLogonResponse.getBytes();

		App.DB.setPrefStr("purge", "");
		
		return cResponse;
	}
	
	/*
	 * Return just information about the device.  The password is only checked when the PC sends one.
	 */
	protected static ClxCommandResponse onClxGetDeviceInfo(Context cContext, HttpCommand cCommand)
	{
		ClxCommandResponse cResponse = new ClxCommandResponse();
		
		String sPassword = null, sLogonResponse = null;

		Hashtable<String, String> hashParameters = parseParameters(cCommand.getPostAsString());
		if ( hashParameters!=null )
		{
			// Password
			sPassword = translateToHH(hashParameters.get("PASSWORD")); 
		}
		
		if ( sPassword==null || sPassword.equalsIgnoreCase(getWirelessPassword(cContext))==true )
			sLogonResponse = "OK\n";
		else
			sLogonResponse = "FAIL\n";
		
		sLogonResponse = sLogonResponse + "WifiVersion=6\n";
		
	    sLogonResponse = sLogonResponse + "DeviceID=" + Utility.getDeviceID(cContext) + "\n" +
	                                      "DJOVersion=" + Utility.getVersionCode(cContext) + "\n" +
	                                      "OSVersion=" + android.os.Build.VERSION.RELEASE + "\n" +
	                                      "OS=Android\n" +
	                                      "DeviceTime=" + m_dtfmtCL.format(new Date(System.currentTimeMillis())) + "\n" +
	                                      "UniqueDeviceID=" + DejaLink.getUniqueDeviceID(cContext) + "\n";
		// Should we send our FCM ID to the PC?
		if ( m_iLastBuildNum>=10000 && m_iLastOS==1 ) // Windows
		{
			String sFCMID = App.getPrefStr("fcmId");
			if ( sFCMID!=null && sFCMID.length()>0 )
			{
				sLogonResponse = sLogonResponse + "FCMID=" + sFCMID + "\n";
			}
		}
	                                      
		cResponse.m_iResponseCode = 200;
		cResponse.m_cbPost = sLogonResponse.getBytes();
		
		return cResponse;
	}
	
	protected ClxCommandResponse onClxList(HttpCommand cCommand)
	{
		ClxCommandResponse cResponse = new ClxCommandResponse();
		Hashtable<String, String> hashParameters = null;
		Calendar          cCal       = Calendar.getInstance();
		String sParam = null, sConduits = null, sPassword = null, sMode = null, sModified = null, sIds = null;
		StringBuffer sResponse = new StringBuffer();
		long lModified = 0;
		int i, iCount, iOffset = 0, iLimit = 0;
		boolean bModeIdList = false;
		String sListResponse = null; // Returned from each List* function to be added to the global list Response
		String[] arrIds;
		
		ArrayList<String> vIds = null;
		
		try
		{
			updateDisplay(8, 0);
			
			Log.d("WifiSync", "onClxList()");
			
			hashParameters = parseParameters(cCommand.getPostAsString());
			if ( hashParameters!=null )
			{
				// Any Conduits to use?
				sParam = hashParameters.get("CONDUIT"); 
				sConduits = translateToHH(sParam);
				
				// MODE, "idlist" for an ID list
				sParam = hashParameters.get("MODE"); 
				sMode = translateToHH(sParam);
		
				// MODIFIED Last date/time synced
				sParam = hashParameters.get("MODIFIED"); 
				sModified = translateToHH(sParam);
		
				// IDs semicolon separated
				sParam = hashParameters.get("IDS"); 
				sIds = translateToHH(sParam);
		
				// PASSWORD Wireless password
				sParam = hashParameters.get("PASSWORD"); 
				sPassword = translateToHH(sParam);
		
				sParam = hashParameters.get("OFFSET"); 
				sParam = translateToHH(sParam);
				if ( sParam!=null && sParam.length()>0 ) iOffset = Integer.parseInt(sParam);
				
				sParam = hashParameters.get("LIMIT"); 
				sParam = translateToHH(sParam);
				if ( sParam!=null && sParam.length()>0 ) iLimit = Integer.parseInt(sParam);
				
				Log.d("WifiSync", "onClxList() Conduits: " + sConduits + ", Mode: " + sMode + ", Modified: " + sModified + ", Ids: " + sIds + ", Offset: " + iOffset + ", Limit: " + iLimit);
			}
			
			if ( m_sPassword!=null && m_sPassword.equalsIgnoreCase(sPassword)==true )
			{
				// Put this here so that we always update the DB before sending the full list (or ID list)
				if ( !m_bSyncedFromAndroidDb )
				{
					m_cPPPSync.m_iStageMode = 2;
					m_cPPPSync.syncFromAndroidDb();
					m_bSyncedFromAndroidDb = true;
				}
				
				// Conduits?
				if ( sConduits!=null )
				{
					sConduits = sConduits.toUpperCase();
					
					if ( sConduits.indexOf("A")>=0 ) m_bSyncA = true;
					else							 m_bSyncA = false;
					
					if ( sConduits.indexOf("D")>=0 ) m_bSyncD = true;
					else                             m_bSyncD = false;
					
					if ( sConduits.indexOf("T")>=0 ) m_bSyncT = true;
					else        					 m_bSyncT = false;
					
					if ( sConduits.indexOf("M")>=0 ) m_bSyncM = true;
					else        					 m_bSyncM = false;
					
					if ( sConduits.indexOf("H")>=0 ) m_bSyncH = true;
					else        					 m_bSyncH = false;
					
					if ( sConduits.indexOf("O")>=0 ) m_bSyncO = true;
					else                             m_bSyncO = false;
				}
				else
				{
					m_bSyncA = true;
					m_bSyncD = true;
					m_bSyncT = true;
					m_bSyncM = true;
					m_bSyncH = true;
					m_bSyncO = true;
				}
				
				// Conduits that aren't synced have nothing to update
				if ( m_bSyncA==false ) m_bStageCompleteUpdateA = true;
				if ( m_bSyncD==false ) m_bStageCompleteUpdateD = true;
				if ( m_bSyncT==false ) m_bStageCompleteUpdateT = true;
				if ( m_bSyncM==false ) m_bStageCompleteUpdateM = true;
				if ( m_bSyncH==false ) m_bStageCompleteUpdateH = true;
				if ( m_bSyncO==false ) m_bStageCompleteUpdateO = true;

				// Mode
				if ( sMode!=null && sMode.equalsIgnoreCase("idlist") ) bModeIdList = true; 
				
				// Modified
				if ( sModified!=null ) 
				{
					lModified = m_dtfmtCL.parse(sModified).getTime();
				}
				
				// Ids
				if ( sIds!=null )
				{
					arrIds = sIds.split(";");
					if ( arrIds!=null && (iCount = arrIds.length)>0 )
					{
						vIds = new ArrayList<String>();
						for(i=0; i<iCount; i++)
						{
							if ( arrIds[i]!=null && arrIds[i].length()>0 )
								vIds.add(arrIds[i]);
						}
					}
				}
				
				// Update the attachment sync flags once per sync
				if ( App.DB != null && m_bUpdatedAttachmentTable == false )
				{
					App.DB.updateAttachmentChangesInTable();
					m_bUpdatedAttachmentTable = true;
				}
				
				// Header: current date/time, session and time zone
				cCal.setTimeInMillis(System.currentTimeMillis());
				sResponse.append(m_dtfmtCL.format(cCal.getTime()) + "\n");
				sResponse.append("SessionID\n");
				sResponse.append(TimeZone.getDefault().getID() + "\n");
				
				if ( m_bSyncA==true )
				{
					Log.d("WifiSync", "Building Contact List START");
					sResponse.append("List=Contacts\n");
					sListResponse = getContactList(bModeIdList, lModified, vIds, iOffset, iLimit);					
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Contact List END");
				}

				if ( m_bSyncD==true )
				{
					Log.d("WifiSync", "Building Calendar List START");
					sResponse.append("List=Calendar\n");
					sListResponse = getCalendarList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Calendar List END");
				}
				
				if ( m_bSyncT==true )
				{
					Log.d("WifiSync", "Building Task List START");
					sResponse.append("List=ToDo\n");
					sListResponse = getToDoList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Task List END");
				}
				
				if ( m_bSyncM==true )
				{
					Log.d("WifiSync", "Building Memo List START");
					sResponse.append("List=Memo\n");
					sListResponse = getMemoList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Memo List END");
				}
				
				if ( m_bSyncH==true )
				{
					Log.d("WifiSync", "Building History List START");
					sResponse.append("List=History\n");
					sListResponse = getHistoryList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building History List END");
				}
				
				if ( m_bSyncO==true )
				{
					Log.d("WifiSync", "Building Opportunity List START");
					sResponse.append("List=Opportunity\n");
					sListResponse = getOpportunityList(bModeIdList, lModified, vIds, iOffset, iLimit);
					sResponse.append(sListResponse);
					sResponse.append("\n");
					Log.d("WifiSync", "Building Opportunity List END");
				}

				m_cPPPSync.onComplete();
				
				cResponse.m_iResponseCode = 200;
				cResponse.m_cbPost = sResponse.toString().getBytes();
				
				Log.d("WifiSync", "onClxList() ResponseCode: " + cResponse.m_iResponseCode + ", ResponseSize: " + cResponse.m_cbPost.length + " bytes");
			}
			else
			{
				cResponse.m_iResponseCode = 401;
				cResponse.m_cbPost = (new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext))).getBytes();
				
				Log.d("WifiSync", "onClxList() - Invalid password");
			}
		}
		catch(Exception e)
		{
			cResponse.m_iResponseCode = 500;
			cResponse.m_cbPost = (new String("FAIL" + e.toString())).getBytes();
			
			Log.e("WifiSync", "onClxList()", e);
		}
			
		m_bStageCompleteList = true;
		
		return cResponse;
	}
}
