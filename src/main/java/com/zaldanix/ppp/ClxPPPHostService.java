package com.zaldanix.ppp;

import android.net.Uri;

import blowfishj.BlowfishECB;

import com.zaldanix.clusbsync.helpers.AESEncrypt;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class ClxPPPHostService
{
	public final static String TAG = "ClxPPPHostService";
	
	private       Inet    m_cInet                = new Inet();

	public final static String m_csURL          = "http://sync.service.example/v10/";
	public final static String m_csURLAlternate = "http://203.0.113.71/v10/"; // Used if failed to connect to m_csURL
	public final static String COMMAND_LISTFILES = "ListFiles.aspx?";
	public final static String COMMAND_GETFILE   = "GetFile.aspx?";
	public final static String COMMAND_SAVEFILE  = "SaveFile.aspx?";
	public final static String COMMAND_DELETEFILE = "DeleteFile.aspx?";
	public final static String COMMAND_STATUS = "Status.aspx?";
	public final static String COMMAND_UPDATE = "Update.aspx?";
	
	// Name of the settings we store the last packet number in
	public final static String SETTING_LASTPACKETNUMBER_WEB = "lastPacketWeb";
	public final static String SETTING_LASTPACKETNUMBER_WEBA = "lastPacketWebA";
	public final static String SETTING_LASTPACKETNUMBER_WEBD = "lastPacketWebD";
	public final static String SETTING_LASTPACKETNUMBER_WEBM = "lastPacketWebM";
	public final static String SETTING_LASTPACKETNUMBER_WEBT = "lastPacketWebT";
	
	// Name of the setting we store the resolved company code in
	public final static String SETTING_COMPANYCODE = "companyCode";
	
	// Name of the setting that points the service at another server (both m_csURL and
	// m_csURLAlternate); blank uses them as they are
	public final static String SETTING_URL = "serverUrl";
	
	private boolean m_bLocked           = false;
	private boolean m_bLoginVerified    = false;
	private long    m_lPacketNumber     = 0;
	private long    m_lPacketNumber_OtherSide = 0;
	
	private String m_sLoginName;
	private String m_sPassword;
	private String m_sCompanyCode = "";
	
	private ClxPPPPacketInfo m_cPacketInfo = null;
	private ClxPPPPacketInfo m_cPacketInfo_OtherSide = null;
	
	// Result codes returned by login and server requests
	public final static int LOGONRESULT_SUCCESS = 0;
	public final static int LOGONRESULT_BADLOGIN = 1;
	public final static int LOGONRESULT_LOGINALREADYEXISTS = 2;
	public final static int LOGONRESULT_PAYMENTFAILED = 3;
	public final static int LOGONRESULT_BADDATAFORMAT = 4;
	public final static int LOGONRESULT_INVALIDCREDITCARD = 5;
	public final static int LOGONRESULT_SUBSCRIPTIONEXPIRED = 7;
	public final static int LOGONRESULT_VERSIONNOTSUPPORTED = 100;
	public final static int LOGONRESULT_CREDITCARDEXPIRED = 10;
	public final static int LOGONRESULT_CREDITCARDEXPIRING = 11;
	public final static int LOGONRESULT_UNKNOWNERROR = 4000001;
	public final static int LOGONRESULT_CONNECTIONERROR = 1000000;
	public final static int LOGONRESULT_CANCELED         = 1000001;
	public final static int LOGONRESULT_TOOMANYDEVICES   = 1000002;
	public final static int LOGONRESULT_LOCKFAILED       = 1000003;
	public final static int LOGONRESULT_RESENDPENDING    = 1000004;
	
	protected final static int ERROR_FILEALREADYEXISTS = 6;
	
	private int m_iLastError = LOGONRESULT_SUCCESS;
	
	// List of company codes
	public final static String COMPANYCODE_AUTORESOLVE = "-";
	public final static String[] COMPANYCODES = new String [] {COMPANYCODE_AUTORESOLVE,  // Means Auto-resolve
													"ZALDANIX",
													"CLTEST",
													"AURIC",
													"INFOSTREET",
													"PROSPECTS",
													"CLG",
													"CLMULTIUSER"};
	
	private String m_sPacketName = null;
	
	// Info regarding the current packet we're working on
	private ClxPPPPacket m_cCurrentPacket = null;
	
	// After we find a packet we need to advance to the first record
	private boolean m_bFirstRecord = true;
	
	// Status packet which stores login result and other info until refreshed
	private ClxPPPStatus m_cStatusPacket = null;
	
	// ID packets
	private SortedVector m_cPacketList_ID = new SortedVector(new PacketComparator(), new PacketFinder());         // Type: ClxPPPPacket
	
	// Data packets
	private SortedVector m_cPacketList_Data = new SortedVector(new PacketComparator(), new PacketFinder());       // Type: ClxPPPPacket
	
	// Other packets, such as the log and the flag packet
	private SortedVector m_cPacketList_Other = new SortedVector(new PacketComparator(), new PacketFinder());      // Type: ClxPPPPacket
	
	// Compare function for PacketList find
	protected static class PacketFinder implements Comparator 
	{
		@Override
		public int compare(Object oSearchString, Object oOther) 
		{
			String sString = (String)oSearchString;
			ClxPPPPacket cPPPPacket = (ClxPPPPacket)oOther;
			return sString.compareTo(cPPPPacket.m_sPacketName);
		} 
		@Override
		public boolean equals(Object object) 
		{
			return false;
		}
	}
	
	// Compare function for PacketList sorting
	protected static class PacketComparator implements Comparator<ClxPPPPacket> 
	{
		@Override
		public int compare(ClxPPPPacket A, ClxPPPPacket B) 
		{
			return A.m_sPacketName.compareTo(B.m_sPacketName);
		}

		@Override
		public boolean equals(Object arg0) 
		{
			return false;
		}
	}
	
	// If true then we can send packets.  If false we can only read data from web service.
	private boolean m_bSendingEnabled = true;
	
	// Set this flag to true to force BuildPacketList() to call ListFiles.aspx, even if already
	// requested.
	private boolean m_bReGetPacketList = true;

	// Flag values sent to MakePacketName()
	public final static int MAKEPACKET_FLAG_NONE = 0x0000;
	public final static int MAKEPACKET_FLAG_OTHERSIDE = 0x0001; // Make packet name based on packet info from other side
	public final static int MAKEPACKET_FLAG_BASE      = 0x0002; // Make packet name with no packet # information
	
	// Flag values sent to RemoveOldPackets()
	public final static int REMOVEFLAG_SELF       = 0x0001;
	public final static int REMOVEFLAG_OTHERSIDE  = 0x0002;
	public final static int REMOVEFLAG_ALL        = 0x0003;
	public final static int REMOVEFLAG_IDPACKET   = 0x0004;
	
	// Packet types used by MakePacketName()
	public final static int PACKET_TYPE_NONE = 0;
	public final static int PACKET_TYPE_DATA = 1;
	public final static int PACKET_TYPE_ID   = 2;
	public final static int PACKET_TYPE_FLAG = 3;
		
	/**
	 * Sets up your user id and password for login and sync.
	 * 
	 * @param sLoginName
	 * @param sPassword
	 * @param sCompanyCode
	 */
	public void SetLoginInfo(String sLoginName, String sPassword, String sCompanyCode)
	{
		m_sLoginName = sLoginName;
		m_sPassword = sPassword;
		m_sCompanyCode = sCompanyCode;
	}

	/**
	 * Returns one of the LOGONRESULT error codes, such as 
	 * LOGONRESULT_SUCCESS to indicate success and LOGONRESULT_BADLOGIN if the login / password combo
	 * is bad.
	 */
	public int VerifyLogin()
	{
		int iResult = LOGONRESULT_UNKNOWNERROR;
		SetLastError(LOGONRESULT_SUCCESS);
		
		if (!m_bLoginVerified)
		{
			Log.d(TAG, "VerifyLogin() START");
			
			if (!m_sLoginName.equals("") && !m_sPassword.equals(""))
			{
				if (m_sCompanyCode.equals(COMPANYCODE_AUTORESOLVE))
					iResult = ResolveCompanyCode();
				else
					iResult = GetStatusPacket().m_iLoginResult;
						
				if (iResult == LOGONRESULT_CREDITCARDEXPIRING)
					iResult = LOGONRESULT_SUCCESS;
				
				if (iResult == LOGONRESULT_SUCCESS)
				{
					m_bLoginVerified = true;
				}
				else
				{
					SetLastError(iResult);
				}
				
				m_bReGetPacketList = true;
				
				if (m_bLoginVerified) // Verify ID packets
				{
					if (!BuildPacketList())
						iResult = LOGONRESULT_CONNECTIONERROR;
					
					int iCount = m_cPacketList_ID.size();
					if (iCount >= 2)
					{
						boolean bFoundOurs = false;
						if (iCount == 2) // Only 2 ID packets, one of which must be ours and other is the other side
						{
							String sOurPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_ID, MAKEPACKET_FLAG_BASE);
							for (int i=0; i < iCount; i++)
							{
								ClxPPPPacket cPacket = (ClxPPPPacket)m_cPacketList_ID.elementAt(i);
								if (cPacket.m_sPacketName.equals(sOurPacketName))
								{
									bFoundOurs = true;
									break;
								}				
							}
						}
						
						if (!bFoundOurs)
							iResult = LOGONRESULT_TOOMANYDEVICES;
					}
						
					if (iResult == LOGONRESULT_SUCCESS)
						StoreIDPacket();
				}
			}
			else
			{
				Log.d(TAG, "VerifyLogin - Blank username/password");
				iResult = LOGONRESULT_BADLOGIN;
			}
			
			Log.d(TAG, "VerifyLogin() END - returning " + ResultCodeToString(iResult));
		}
		else
		{
			iResult = LOGONRESULT_SUCCESS; // We previously verified
		}
		
		return iResult;
	}
	
	// Returns the service URL, or the server set in SETTING_URL
	protected String GetURL()
	{
		String sURL = Helper.getSetting_String(SETTING_URL, "");
		return sURL.equals("") ? m_csURL : sURL;
	}
	
	// Returns the fallback service URL, or the server set in SETTING_URL
	protected String GetURLAlternate()
	{
		String sURL = Helper.getSetting_String(SETTING_URL, "");
		return sURL.equals("") ? m_csURLAlternate : sURL;
	}
	
	// Returns fully valid URL for a command, such as "GetFile.aspx?", 
	//  with the login and password added to the post data.
	protected WebCommand CreateWebCommand(String sCommand)
	{
		WebCommand cWebCommand = new WebCommand();
		
		cWebCommand.sCommand = GetURL() + sCommand;
		// The values are URL-encoded, so characters such as & and = stay inside them
		String sPost = "LOGIN=" + Uri.encode(m_sLoginName) + "&PASSWORD=" + Uri.encode(m_sPassword);
		
		// Company code - only added if it's set and not auto-resolve
		if (!m_sCompanyCode.equals("") && !m_sCompanyCode.equals(COMPANYCODE_AUTORESOLVE))
			sPost += "&COMPANY_CODE=" + Uri.encode(m_sCompanyCode);
				
		cWebCommand.AddPost(sPost.getBytes()); 
		
		return cWebCommand;
	}
	
	/**
	 * Returns the status packet, retrieving it only if not retrieved before.
	 * 
	 * @return
	 */
	public ClxPPPStatus GetStatusPacket()
	{		
		return GetStatusPacket(false);
	}
	
	/**
	 * Returns status packet.  You can call this to verify all the user
	 * login data is valid (such as login info, subscription, etc.)
	 * 
	 * @param bForce - If true then we force refresh, even if we already retrieved it.  If
	 * 		false we will not refresh the status packet if we've already retrieved it.
	 * @return
	 */
	public ClxPPPStatus GetStatusPacket(boolean bForce)
	{
		// If haven't retrieved it before or bForce is true
		if ((m_cStatusPacket == null) || bForce)
		{
			Log.d(TAG, "Retrieving status packet");
			
			m_cStatusPacket = new ClxPPPStatus();
			
			WebCommand cWebCommand = CreateWebCommand(COMMAND_STATUS);
			byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
			if (cbResult != null)
			{
				// Tab separated: status, last file updated time, server time (UTC), polling increment
				m_cStatusPacket.m_iLoginResult = (int)cbResult[0];
				if (cbResult.length > 3)
				{
	                String sResult = new String(cbResult).trim();
	                
	                ClxStringToken cToken = new ClxStringToken(sResult, '\t');
	                String sStatus = cToken.getNextToken();
	                String sLastFileUpdatedTime = cToken.getNextToken();
	                String sServerTimeUTC = cToken.getNextToken();
	                String sPollingIncrement = cToken.getNextToken();
	
	                m_cStatusPacket.m_iLoginResult       = Integer.valueOf(sStatus);
	                m_cStatusPacket.m_iPollingIncrement  = Integer.valueOf(sPollingIncrement);
	                m_cStatusPacket.m_dtLastFileUpdatedTime = ConvertWebStringToDate(sLastFileUpdatedTime);
	                m_cStatusPacket.m_dtServerTimeUTC = ConvertWebStringToDate(sServerTimeUTC);
				}
			}
			else
			{
				Log.d(TAG, "Failed to retrieve status packet, assuming connection error");
				m_cStatusPacket.m_iLoginResult = LOGONRESULT_CONNECTIONERROR;
			}
		}
		
		return m_cStatusPacket;
	}

	// Parses "MM/DD/YYYY HH:MM:SS AM|PM"
	protected Date ConvertWebStringToDate(String sDate)
	{
		Date dRet = null;
		
		if (sDate == null || sDate.equals(""))
			return new Date(0);
		
		Calendar cCal = Calendar.getInstance();
		ClxStringToken cToken = new ClxStringToken(sDate, ' ');
		
		String sDatePart = cToken.getNextToken();
		String sTimePart = cToken.getNextToken();
		String sAMPM = cToken.getNextToken();
		
		cToken = new ClxStringToken(sDatePart, '/');
		String sMonth = cToken.getNextToken();
		String sDay = cToken.getNextToken();
		String sYear = cToken.getNextToken();
		
		cToken = new ClxStringToken(sTimePart, ':');
		String sHour = cToken.getNextToken();
		String sMinute = cToken.getNextToken();
		String sSecond = cToken.getNextToken();
		
		boolean bPM = sAMPM.toUpperCase().equals("PM");
		
		int iYear = Integer.valueOf(sYear);
		int iMonth = Integer.valueOf(sMonth);
		int iDay = Integer.valueOf(sDay);
		int iHour = Integer.valueOf(sHour);
		int iMinute = Integer.valueOf(sMinute);
		int iSecond = Integer.valueOf(sSecond);
		
		if (bPM && iHour < 12)
			iHour += 12;
		else if (!bPM && iHour == 12)
			iHour = 0;
		
		cCal.set(Calendar.YEAR, iYear);
		cCal.set(Calendar.MONTH, iMonth - 1); // Calendar months are zero based
		cCal.set(Calendar.DATE, iDay);
		cCal.set(Calendar.HOUR_OF_DAY, iHour);
		cCal.set(Calendar.MINUTE, iMinute);
		cCal.set(Calendar.SECOND, iSecond);
		cCal.set(Calendar.MILLISECOND, 0);
		dRet = cCal.getTime();
		
		return dRet;
	}
	
	/**
	 * Saves log to server
	 * 
	 * Filename is Log.txt
	 */
	public void SaveLog()
	{
		Log.d(TAG, "SaveLog()");
		
		WebCommand cWebCommand = CreateWebCommand(COMMAND_SAVEFILE);
		
		// Delete packet in case it already exists
		String sPacketName = "Log.txt";
		ClxPPPPacket cPacket = GetPacket(sPacketName, m_cPacketList_Other);
		if (cPacket != null)
			RemovePacket(sPacketName);
		
		byte[] byData = Log.logToString().getBytes();
		Log.d(TAG, "SaveLog() log size: " + byData.length);
		
		// File parameters, then a zero byte separator, then the file data
		cWebCommand.AddPost("&FILE_NAME=Log.txt&FAIL_IF_EXISTS=FALSE&NO_FILEDATE_CHANGE=TRUE".getBytes());
		cWebCommand.AddPost((byte)0);
		cWebCommand.AddPost(byData);
	
		m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
		
		Log.d(TAG, "SaveLog() completed");
	}
	
	/**
	 * Verifies login, builds the packet list and creates the flag packet.  Call Unlock() to
	 * remove the flag packet.
	 * 
	 * @return True if locked.
	 */
	public boolean Lock()
	{
		if (!m_bLocked)
		{
			if ((VerifyLogin() == 0) && BuildPacketList() && CreateFlagPacket())
				m_bLocked = true;

			if (m_bLocked)
				Log.d(TAG, "Lock() succeeded");
			else
				Log.d(TAG, "Lock() failed");
		}
		
		return m_bLocked;
	}
	
	/**
	 * Removes flag packet and forces the packet list to be retrieved again.
	 */
	public boolean Unlock()
	{
		if (m_bLocked)
		{
			Log.d(TAG, "Unlock()");
			
			RemoveFlagPacket();
			m_bLocked = false;
			m_bReGetPacketList = true;
		}
		
		return !m_bLocked;
	}
	
	/**
	 * Stores ID packet.  Login must be verified.
	 * 
	 * @return - True on success and false on failure
	 */
	protected boolean StoreIDPacket()
	{
		if (m_sLoginName == "")
		{
			Log.d(TAG, "StoreIDPacket() returning FALSE, m_sLoginName is blank");
			return false;
		}
		
		if (!m_bLoginVerified)
		{
			Log.d(TAG, "StoredIDPacket() returning FALSE, m_bLoginVerified is false");
			return false;
		}
		
		if (GetLastError() != LOGONRESULT_SUCCESS)
		{
			Log.d(TAG, "StoreIDPacket() returning FALSE, GetLastError() != 0");
			return false;
		}
		
		boolean bResult = false;
		
		String sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_ID, MAKEPACKET_FLAG_BASE);
		ClxPPPPacket cPacket = GetPacket(sPacketName, m_cPacketList_ID);
		
		if ((cPacket == null) || m_bSendingEnabled) // Only write when there is no ID for us in the server or if sending enabled
		{
			WebCommand cWebCommand = CreateWebCommand(COMMAND_SAVEFILE);
			
			String sPost = "&FILE_NAME=" + sPacketName + "&NO_FILEDATE_CHANGE=TRUE";
			cWebCommand.AddPost(sPost.getBytes());
			cWebCommand.AddPost((byte)0);
			
			String sIDPacketData = IDPacket_to_String(m_cPacketInfo);
			
			cWebCommand.AddPost(sIDPacketData.getBytes()); 
			
			byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
			LogResultCode(cbResult, TAG+".StoreIDPacket()");
				
			if ((cbResult != null) && (cbResult[0] == 0))
				bResult = true;
		}
		else
		{
			Log.d(TAG, "StoreIDPacket() - END - Returning early, since sending is disabled");
			bResult = false;
		}
		
		return bResult;
	}

	/**
	 * Returns last error code.  See LOGONRESULT_ codes.
	 * 
	 * @return
	 */
	public int GetLastError()
	{
		return m_iLastError;
	}
	
	/**
	 * Sets the last error
	 * 
	 * @param iError
	 */
	public void SetLastError(int iError)
	{
		m_iLastError = iError;
	}
	
	/**
	 * Makes packet file name from specified packet info.
	 * 
	 * @param cPacketInfo
	 * @param iPacketType - PACKET_TYPE_NONE, PACKET_TYPE_DATA, PACKET_TYPE_ID or PACKET_TYPE_FLAG.
	 * @param iFlags - MAKEPACKET_FLAG_NONE, MAKEPACKET_FLAG_BASE and/or MAKEPACKET_FLAG_OTHERSIDE.
	 * 
	 * @return Returns packet file name.  On failure, returns a blank string. 
	 */
	protected String MakePacketName(ClxPPPPacketInfo cPacketInfo, int iPacketType, int iFlags)
	{
		return MakePacketName(cPacketInfo, iPacketType, iFlags, 0);
	}
	
	// Uses cPacketInfo or m_cPacketInfo_OtherSide to generate packet names
	//  iAppointmentType, if specified, selects the extension for the packet
	protected String MakePacketName(ClxPPPPacketInfo cPacketInfo, int iPacketType, int iFlags, int iAppointmentType)
	{
		String sRet = "";
		
		boolean bBase = false;
		
		if (iPacketType == PACKET_TYPE_DATA)
		{
			sRet += "PACKET_";
		}	
		else if (iPacketType == PACKET_TYPE_ID)
		{
			iFlags = iFlags | MAKEPACKET_FLAG_BASE; // ID packets have no packet #
			sRet += "ID_";
		}
		else if (iPacketType == PACKET_TYPE_FLAG)
		{
			sRet += "FLAG";
			bBase = true; // Flag packet name has no app, ID or packet #
		}
		
		long lPacketNumber = 0;
		if (!bBase)
		{
			if ((iFlags & MAKEPACKET_FLAG_OTHERSIDE) == 0)
			{
				sRet += cPacketInfo.m_sApp + "_" + cPacketInfo.m_sID1;
				if (!cPacketInfo.m_sID2.equals(""))
					sRet += "_" + cPacketInfo.m_sID2;
				
				if ((iFlags & MAKEPACKET_FLAG_BASE) == 0)
					lPacketNumber = GetPacketNumber();
			}
			else
			{
				if (m_cPacketInfo_OtherSide == null)
					m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
				
				if (m_cPacketInfo_OtherSide != null)
				{
					sRet += m_cPacketInfo_OtherSide.m_sApp + "_" + m_cPacketInfo_OtherSide.m_sID1;
					if (!m_cPacketInfo_OtherSide.m_sID2.equals(""))
						sRet += "_" + m_cPacketInfo_OtherSide.m_sID2;
									
					if ((iFlags & MAKEPACKET_FLAG_BASE) == 0)
						lPacketNumber = m_lPacketNumber_OtherSide;
				}
				else
				{
					sRet = "";
				}
			}	
		}
		
		if (!sRet.equals(""))
		{
			// Limit the base name to 40 chars
			int iLen = sRet.length();
			if (iLen > 40)
				sRet = sRet.substring(0, 40);
		
			if (lPacketNumber != 0)
				sRet += "_" + String.valueOf(lPacketNumber);
			
			sRet += ".";
			sRet += GetPacketExtension(iPacketType, iAppointmentType);
			sRet = sRet.toUpperCase();
		}
		
		return sRet;
	}
	
	// Returns current packet number from this side
	// Note: It returns 1 minimum
	protected long GetPacketNumber()
	{
		// Reset the cached packet number whenever the type changes
		if (IsCurrentTypeSupported())
		{
			if (m_iLastType != GetCurrentType())
				m_lPacketNumber = 0;
			
			m_iLastType = GetCurrentType();
		}
		
		if (m_lPacketNumber == 0) 
		{
			// Retrieve packet number based on current type
			if (IsCurrentTypeSupported())
			{
				switch (GetCurrentType())
				{
				case 'A':
					m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBA, 0);
					break;
					
				case 'D':
					m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBD, 0);
					break;
					
				case 'T':
					m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBT, 0);
					break;
					
				case 'M':
					m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBM, 0);
					break;
				}
			}
			else
			{
				m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEB, 0);	
			}
			
			if (m_lPacketNumber <= 1)
			{
				m_lPacketNumber = GetHighestPacketNumber(MAKEPACKET_FLAG_NONE, 0);
				
				if (m_lPacketNumber < 1)
					m_lPacketNumber = 1;
			}
		}
		
		return m_lPacketNumber;
	}
	
	// Returns packet number from specified packet name
	protected long GetPacketNumber(String sPacketName)
	{
		long lRet = 0;

		lRet = Integer.valueOf(sPacketName.substring(sPacketName.lastIndexOf('_')+1, sPacketName.lastIndexOf('.'))).intValue();
		
		return lRet;
	}

	
	/**
	 * Set current packet number for your app, which is then incremented whenever you start a new 
	 * packet.
	 * 
	 * @param lPacketNumber
	 */
	protected void SetPacketNumber(long lPacketNumber)
	{
		m_lPacketNumber = lPacketNumber;
		
		if (IsCurrentTypeSupported())
		{
			// Store packet number based on current type
			switch (GetCurrentType())
			{
			case 'A':
				Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBA, m_lPacketNumber);
				break;
				
			case 'D':
				Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBD, m_lPacketNumber);
				break;
				
			case 'T':
				Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBT, m_lPacketNumber);
				break;
				
			case 'M':
				Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBM, m_lPacketNumber);
				break;
			}
		}
		else
		{
			Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEB, m_lPacketNumber);	
		}
	}
	
	/**
	 * Returns highest packet number from the other side of the connection
	 * 
	 * @return Returns highest packet number, or 0 on failure
	 */
	public long GetHighestPacketNumber()
	{
		return GetHighestPacketNumber(0);
	}
	
	/**
	 * Returns lowest packet number from the other side of the connection
	 * 
	 * @return Returns lowest packet number, or 0 on failure
	 */
	public long GetLowestPacketNumber()
	{
		return GetLowestPacketNumber(0);
	}
	
	// Returns highest packet number from the other side of the connection for specified type
	public long GetHighestPacketNumber(int iAppointmentType)
	{
		return GetHighestPacketNumber(MAKEPACKET_FLAG_OTHERSIDE, iAppointmentType);
	}
	
	// Returns lowest packet number from the other side of the connection for specified type
	public long GetLowestPacketNumber(int iAppointmentType)
	{
		return GetLowestPacketNumber(MAKEPACKET_FLAG_OTHERSIDE, iAppointmentType);
	}
	
	protected long GetHighestPacketNumber(int iFlags, int iAppointmentType)
	{
		return GetLowHighPacketNumber(iFlags, true, -1, -1, iAppointmentType);
	}
	
	protected long GetLowestPacketNumber(int iFlags, int iAppointmentType)
	{
		return GetLowHighPacketNumber(iFlags, false, -1, -1, iAppointmentType);
	}
	
	// Performs one of the functions above
	//  iHigh == -1 to signify no maximum specified
	//  iLow == -1 to signify no minimum specified
	//  iAppointmentType specifies which extension to match (-1 to ignore the extension)
	protected long GetLowHighPacketNumber(int iFlags, boolean bGetHighest, int iLow, int iHigh, int iAppointmentType)
	{
		String sTestPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, iFlags | MAKEPACKET_FLAG_BASE);
		if (sTestPacketName != "")
		{
			String sExtension = GetPacketExtension(PACKET_TYPE_DATA, iAppointmentType);
			
			sTestPacketName = sTestPacketName.toUpperCase();
			
			int iExtensionPos = sTestPacketName.lastIndexOf('.');
			if (iExtensionPos >= 0)
			{
				sTestPacketName = sTestPacketName.substring(0, iExtensionPos);
			}
			sTestPacketName += "_";
			
			long lHighest = 0;
			long lLowest = 0;
			
			// Loop through all packets and find the one we want
			int iCount = m_cPacketList_Data.size();
			for (int i=0; i < iCount; i++)
			{
				ClxPPPPacket cPacket = (ClxPPPPacket)m_cPacketList_Data.elementAt(i);
				String sPacketName = cPacket.m_sPacketName.toUpperCase();
				String sPacketExtension = GetExtensionFromName(sPacketName);
				
				// If the packet name starts with the generated name and the type is not -1 (meaning, ignore extension) then the extension must match
				if (sPacketName.startsWith(sTestPacketName) && ((iAppointmentType == -1) || sExtension.equals(sPacketExtension)))
				{
					long lPacketNumber = GetPacketNumber(sPacketName); 
					
					// Update the lowest #
					if (((lLowest == 0) || (lPacketNumber < lLowest)) && (lPacketNumber != 0))
					{
						if ((iLow == -1) || (lPacketNumber >= iLow))
							lLowest = lPacketNumber;
					}
						
					// Update the highest #
					if (((lHighest == 0) || (lPacketNumber > lHighest)) && (lPacketNumber != 0))
					{
						if ((iHigh == -1) || (lPacketNumber <= iHigh))
							lHighest = lPacketNumber;
					}
				}
			}
			
			if (bGetHighest)
				return lHighest;
			else
				return lLowest;
		}
		
		return 0;
	}
	
	/**
	 * Returns ClxPPPPacketInfo for our side or the other side.
	 * 
	 * @param bOtherSide - If true then we return packet info for the other side.
	 * 
	 * @return Returns ClxPPPPacketInfo, or null if not found.
	 */
	public ClxPPPPacketInfo GetIDPacketInfo(boolean bOtherSide)
	{
		if (!bOtherSide)
		{
			return m_cPacketInfo;
		}
		else
		{
			if (bOtherSide && (m_cPacketInfo_OtherSide != null))
				return m_cPacketInfo_OtherSide;
			
			if (m_cPacketInfo != null)
			{
				String sOurID = MakePacketName(m_cPacketInfo, PACKET_TYPE_ID, MAKEPACKET_FLAG_BASE);
				
				int iCount = m_cPacketList_ID.size();
				for (int i=0; i < iCount; i++)
				{
					ClxPPPPacket cPacket = (ClxPPPPacket)m_cPacketList_ID.elementAt(i);
					if (!cPacket.m_sPacketName.equals(sOurID))
						return GetIDPacketInfo(cPacket.m_sPacketName);
				}		
			}
		}
	
		return null;
	}
	
	// Returns ClxPPPPacketInfo for whichever packet name is specified.
	protected ClxPPPPacketInfo GetIDPacketInfo(String sPacketName)
	{
		ClxPPPPacketInfo cRet = null;
		
		ClxPPPPacket cPacket = GetPacket(sPacketName, m_cPacketList_ID);
		if (cPacket != null && GetPacketData(cPacket))
		{
			cRet = new ClxPPPPacketInfo();
			
			String sData = new String(cPacket.m_cbData);
			String_to_IDPacket(sData, cRet);
		}
		
		return cRet;
	}
	
	// Updates our list of packets from the server.  Does nothing unless m_bReGetPacketList is set.
	protected boolean BuildPacketList()
	{
		if (!m_bReGetPacketList)
			return true; // We already retrieved the packet list
		
		Log.d(TAG, "BuildPacketList()");
		int iCount = 0;
		
		if (GetLastError() != LOGONRESULT_SUCCESS)
		{
			Log.d(TAG, "BuildPacketList() returning false - GetLastError() != 0");
			return false;
		}
		
		WebCommand cWebCommand = CreateWebCommand(COMMAND_LISTFILES);
		
		byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
		if (cbResult != null)
		{
			// Each line is PacketName<tab>DateUpdated
		    String sResult = "";
            if (cbResult.length > 1 && cbResult[0] == 0 && cbResult[1] == 0)
                sResult = new String(cbResult, 2, cbResult.length-2); // Skip two leading zero bytes
            else
                sResult = new String(cbResult);
            
            m_cPacketList_ID.removeAllElements();
            m_cPacketList_Data.removeAllElements();
            m_cPacketList_Other.removeAllElements();
            ClxStringToken cToken;
            ClxStringToken cToken2 = new ClxStringToken(sResult, "\r\n");
            while (cToken2.hasMoreTokens())
            {
                String sPacket = cToken2.getNextToken();
                cToken = new ClxStringToken(sPacket, "\t");
                
                ClxPPPPacket cPacket = new ClxPPPPacket();
                cPacket.m_sPacketName = cToken.getNextToken();
                cPacket.m_dLastUpdated = ConvertWebStringToDate(cToken.getNextToken());
                cPacket.m_bListPacket = true;
                
                String sPacketNameUpper = cPacket.m_sPacketName.toUpperCase();
                
                if (sPacketNameUpper.startsWith("ID"))
                {
                	cPacket.m_iPacketType = ClxPPPPacket.PACKETTYPE_ID;
                	m_cPacketList_ID.sortedAdd(cPacket);
                }
                else if (sPacketNameUpper.startsWith("PACKET"))
                {
                	cPacket.m_iPacketType = ClxPPPPacket.PACKETTYPE_DATA;
                	m_cPacketList_Data.sortedAdd(cPacket);
                }
                else
                {
                	cPacket.m_iPacketType = ClxPPPPacket.PACKETTYPE_OTHER;
                	m_cPacketList_Other.sortedAdd(cPacket);
                }
                
                iCount++;
            }
 
            Log.d(TAG, "Found " + iCount + " packets");
            return true;
		}
		
		Log.d(TAG, "BuildPacketList() - returning FALSE - result is NULL!");
		return false;
	}
	
	/**
	 * Specifies what value to set in the ID packet so the other side knows which packet
	 * is ours and what properties we support.
	 * 
	 * @param cPacketInfo - Info packet to send to other side
	 */
	public void SetPacketInfo(ClxPPPPacketInfo cPacketInfo)
	{
		m_cPacketInfo = cPacketInfo;
	}
	
	// Finds packet by name in the specified list, or in the list chosen by the name's prefix if cPacketList is null
	protected ClxPPPPacket GetPacket(String sPacketName, SortedVector cPacketList)
	{
		ClxPPPPacket cRet = null;
		
		if (cPacketList == null)
		{
			// Determine which packet list to search based on packet name
			String sPacketNameUpper = sPacketName.toUpperCase();
			if (sPacketNameUpper.startsWith("ID_"))
				cPacketList = m_cPacketList_ID;
			else if (sPacketNameUpper.startsWith("DATA_"))
				cPacketList = m_cPacketList_Data;
			else
				cPacketList = m_cPacketList_Other;
		}

		cRet = (ClxPPPPacket)cPacketList.Find(sPacketName);
		
		return cRet;
	}
	
	/**
	 * Allows us to enable and disable sending.
	 * 
	 * @param bEnable - True to enable sending and false to disable sending.
	 */
	public void EnableSending(boolean bEnable)
	{
		m_bSendingEnabled = bEnable;
		
		// If sending is disabled, re-retrieve the packet list
		if (m_bSendingEnabled == false)
			m_bReGetPacketList = true;
	}
	
	// Converts info packet to string format
	protected String IDPacket_to_String(ClxPPPPacketInfo cIDPacketInfo)
	{
		int iHH = 0;
		if (cIDPacketInfo.m_bHH)
			iHH = 1;
		
		int iRegistered = 0;
		if (cIDPacketInfo.m_bRegistered)
			iRegistered = 1;
		
		String sLastSyncDate = Helper.ConvertDate(cIDPacketInfo.m_dtLastSyncDate, Helper.FORMAT_CLFORMAT, false);
		
		return cIDPacketInfo.m_sApp + "\t" +
				cIDPacketInfo.m_sID1 + "\t" +
				cIDPacketInfo.m_sID2 + "\t" +
				cIDPacketInfo.m_iMaxPacketSize + "\t" +
				cIDPacketInfo.m_sConduits + "\t" +
				sLastSyncDate + "\t" +
				cIDPacketInfo.m_iRecordCount + "\t" +
				cIDPacketInfo.m_sDisplayName + "\t" +
				iHH + "\t" +
				cIDPacketInfo.m_sExcludedCategories + "\t" +
				cIDPacketInfo.m_iSupportedVersion + "\t" +
				cIDPacketInfo.m_iRequiredVersion + "\t" +
				cIDPacketInfo.m_sProductCode + "\t" + 
				iRegistered;
	}
	
	// Converts info packet string data to info packet
	protected void String_to_IDPacket(String sInfoPacket, ClxPPPPacketInfo cIDPacketInfo)
	{
		if (cIDPacketInfo != null)
		{
			sInfoPacket = sInfoPacket.trim();
			
			ClxStringToken cToken = new ClxStringToken(sInfoPacket, "\t");
			
			// app, id1, id2, size, conduits, lastsyncdate, recordcount, displayname, HH, 
			// excludedcategories, SupportedVersion, RequiredVersion, ProductCode, Registered
			cIDPacketInfo.m_sApp = cToken.getNextToken();
			cIDPacketInfo.m_sID1 = cToken.getNextToken();
			cIDPacketInfo.m_sID2 = cToken.getNextToken();
			cIDPacketInfo.m_iMaxPacketSize = Integer.valueOf(cToken.getNextToken());
			cIDPacketInfo.m_sConduits = cToken.getNextToken();
			String sLastSyncDate = cToken.getNextToken();
			cIDPacketInfo.m_iRecordCount = Integer.valueOf(cToken.getNextToken());
			cIDPacketInfo.m_sDisplayName = cToken.getNextToken();
			
			cIDPacketInfo.m_dtLastSyncDate = Helper.ConvertDate(sLastSyncDate, Helper.FORMAT_CLFORMAT, false);
			
			// The remaining fields may be missing: HH defaults to "no", the others
			// keep their current values
			int iHH = 0;
			if (cToken.hasMoreTokens())
				iHH = Integer.valueOf(cToken.getNextToken());
			if (iHH == 1)
				cIDPacketInfo.m_bHH = true;
			else
				cIDPacketInfo.m_bHH = false;
			
			if (cToken.hasMoreTokens())
				cIDPacketInfo.m_sExcludedCategories = cToken.getNextToken();
			
			if (cToken.hasMoreTokens())
				cIDPacketInfo.m_iSupportedVersion = Integer.valueOf(cToken.getNextToken());
			
			if (cToken.hasMoreTokens())
				cIDPacketInfo.m_iRequiredVersion = Integer.valueOf(cToken.getNextToken());
			
			if (cToken.hasMoreTokens())
				cIDPacketInfo.m_sProductCode = cToken.getNextToken();
			
			if (cToken.hasMoreTokens())
				if (Integer.valueOf(cToken.getNextToken()) == 1)
					cIDPacketInfo.m_bRegistered = true;
				else
					cIDPacketInfo.m_bRegistered = false;
		}
	}
	
	// Translates result code such as LOGONRESULT_BADDATAFORMAT to
	//  string such as "LOGONRESULT_BADDATAFORMAT"
	protected String ResultCodeToString(int iErrorCode)
	{
		String sRet = "";
		
		switch (iErrorCode)
		{
			case LOGONRESULT_SUCCESS:
				sRet = "LOGONRESULT_SUCCESS";
				break;
				
			case LOGONRESULT_BADLOGIN:
				sRet = "LOGONRESULT_BADLOGIN";
				break;
				
			case LOGONRESULT_LOGINALREADYEXISTS:
				sRet = "LOGONRESULT_LOGINALREADYEXISTS";
				break;
				
			case LOGONRESULT_PAYMENTFAILED:
				sRet = "LOGONRESULT_PAYMENTFAILED";
				break;
				
			case LOGONRESULT_BADDATAFORMAT:
				sRet = "LOGONRESULT_BADDATAFORMAT";
				break;
				
			case LOGONRESULT_INVALIDCREDITCARD:
				sRet = "LOGONRESULT_INVALIDCREDITCARD";
				break;
				
			case LOGONRESULT_SUBSCRIPTIONEXPIRED:
				sRet = "LOGONRESULT_SUBSCRIPTIONEXPIRED";
				break;
				
			case LOGONRESULT_CREDITCARDEXPIRED:
				sRet = "LOGONRESULT_CREDITCARDEXPIRED";
				break;
				
			case LOGONRESULT_CREDITCARDEXPIRING:
				sRet = "LOGONRESULT_CREDITCARDEXPIRING";
				break;
				
			case LOGONRESULT_UNKNOWNERROR:
				sRet = "LOGONRESULT_UNKNOWNERROR";
				break;
				
			case LOGONRESULT_CONNECTIONERROR:
				sRet = "LOGONRESULT_CONNECTIONERROR";
				break;
			
			case LOGONRESULT_CANCELED:
				sRet = "LOGONRESULT_CANCELED";
				break;
				
			case LOGONRESULT_TOOMANYDEVICES:
				sRet = "LOGONRESULT_TOOMANYDEVICES";
				break;
				
			case LOGONRESULT_LOCKFAILED:
				sRet = "LOGONRESULT_LOCKFAILED";
				break;
				
			case LOGONRESULT_RESENDPENDING:
				sRet = "LOGONRESULT_RESENDPENDING";
				break;
				
			default:
				sRet = "<unknown> [" + iErrorCode + "]";
		}
		
		return sRet;
	}
	
	// Logs the result code in cbResult (the result from fetchPage) with the specified
	//  descriptive string
	protected void LogResultCode(byte[] cbResult, String sDescription)
	{
		if (cbResult != null)
		{
			Log.d(TAG, "ResultCode (" + sDescription + ") - " + ResultCodeToString((int)cbResult[0]));
		}
		else
		{
			Log.d(TAG, "ResultCode (" + sDescription + ") - No internet connection");
		}
	}
	
	// Creates flag packet
	// Returns false if sending is disabled, the flag packet belongs to another user or creation failed
	protected boolean CreateFlagPacket()
	{
		if (!m_bSendingEnabled)
			return false;
		
		boolean bSuccess = false;
		boolean bOurs = false;
		
		ClxPPPPacketInfo cPacketInfo = new ClxPPPPacketInfo();
		if (CheckFlagPacket(cPacketInfo))
		{
			if (!cPacketInfo.equals(m_cPacketInfo))
			{
				Log.d(TAG, "CreateFlagPacket() - Unable to create flag packet, already exists for different user");
				bSuccess = false;
			}
			else
			{
				Log.d(TAG, "CreateFlagPacket() - Flag packet already exists with this user, using this flag packet");
				bSuccess = true;
			}
			
			bOurs = true;
		}
		
		if (!bOurs)
		{
			Log.d(TAG, "CreateFlagPacket() - Creating flag packet");
			
			WebCommand cWebCommand = CreateWebCommand(COMMAND_SAVEFILE);
			
			String sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_FLAG, MAKEPACKET_FLAG_BASE);
			String sPost = "&FILE_NAME=" + sPacketName + "&FAIL_IF_EXISTS=TRUE&NO_FILEDATE_CHANGE=TRUE";
			cWebCommand.AddPost(sPost.getBytes());
			cWebCommand.AddPost((byte)0);
			
			String sIDPacketData = IDPacket_to_String(m_cPacketInfo);
			
			cWebCommand.AddPost(sIDPacketData.getBytes()); 
			
			byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
			
			// Verify the packet was created successfully
			if ((cbResult != null) && (cbResult[0] != ERROR_FILEALREADYEXISTS))
			{
				bSuccess = true;
			}
			else
			{
				Log.d(TAG, "CreateFlagPacket() - Failed to create flag packet");
			}
		}
		
		return bSuccess;
	}

	// Returns true if a flag packet exists.
	//
	// If there is a flag packet, it stores its contents into cPacketInfo (if cPacketInfo != null),
	// this way you can see which ID is currently in there.
	protected boolean CheckFlagPacket(ClxPPPPacketInfo cPacketInfo)
	{
		ClxPPPPacket cFlagPacket = GetPacket(MakePacketName(m_cPacketInfo, PACKET_TYPE_FLAG, MAKEPACKET_FLAG_BASE), m_cPacketList_Other);
		if (cFlagPacket != null)
		{
			if (cPacketInfo != null)
			{
				if (GetPacketData(cFlagPacket))
				{
					String sData = new String(cFlagPacket.m_cbData);
					String_to_IDPacket(sData, cPacketInfo);
				}
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Removes flag packet from server.
	 */
	protected boolean RemoveFlagPacket()
	{
		boolean bResult = false;
		
		if (m_bLocked)
		{
			String sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_FLAG, MAKEPACKET_FLAG_BASE);
			if (RemovePacket(sPacketName))
				bResult = true;
		}
		
		return bResult;
	}
	
	// Removes packet with specified name from server
	protected boolean RemovePacket(String sPacketName)
	{
		Log.d(TAG, "RemovePacket(" + sPacketName + ")");
		boolean bResult = false;
		
		if (GetLastError() != LOGONRESULT_CONNECTIONERROR)
		{
			bResult = false;
			WebCommand cWebCommand = CreateWebCommand(COMMAND_DELETEFILE);
			
			String sPost = "&FILE_NAME=" + sPacketName + "&NO_FILEDATE_CHANGE=TRUE";
			cWebCommand.AddPost(sPost.getBytes());
			
			byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
			if (cbResult != null)
			{
				bResult = true;
			}
			else
			{
			   Log.d(TAG, "RemovePacket() - failed to delete packet");
			}
		}
		else
		{
	   	    Log.d(TAG, "RemovePacket() - failed since connection error");
		}
		
		return bResult;
	}
	
	/**
	 * Removes packets matching the specified name from server and clears our packet lists
	 * so they get retrieved again.
	 * 
	 * @param sPacketName - Packet to remove.  Wildcards are allowed, eg A*.abc
	 *   
	 * @return Returns true on success and false otherwise
	 */
	protected boolean RemovePacketsWildcard(String sPacketName)
	{
		Log.d(TAG, "RemovePacketsWildcard(" + sPacketName + ")");
		boolean bResult = false;
		
		if (GetLastError() != LOGONRESULT_CONNECTIONERROR)
		{
			bResult = false;
			WebCommand cWebCommand = CreateWebCommand(COMMAND_DELETEFILE);
			
			String sPost = "&FILE_NAME=" + sPacketName + "&NO_FILEDATE_CHANGE=TRUE";
			cWebCommand.AddPost(sPost.getBytes());
			
			byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
			if (cbResult != null)
			{
				// Clear out lists since we don't know which packets were removed
				m_cPacketList_ID.removeAllElements();
				m_cPacketList_Data.removeAllElements();
				m_cPacketList_Other.removeAllElements();
				
				// Force it to re-get the packet list
				m_bReGetPacketList = true;
				bResult = true;
			}
			else
			{
			   Log.d(TAG, "RemovePacketsWildcard() - failed to delete packet");
			}
		}
		else
		{
	   	    Log.d(TAG, "RemovePacketsWildcard() - failed since connection error");
		}
		
		return bResult;
	}
	
	protected final static byte[] ENCRYPTED_FLAG = new byte[] {15, 30, 45, 60};
	protected final static byte[] ENCRYPTED_FLAG_AES = new byte[] {15, 30, 45, 63};
	protected final static char[] DEJALINK_KEY = "<KEY_PLACEHOLDER>".toCharArray();

	// Retrieves packet data and sets m_cbData with the decrypted result (if it's an encrypted packet).  
	//  Returns true if the data was just a plain unencrypted packet or if it was encrypted and we decrypted it.
	//  Returns false if retrieval failed or the checksum of the decrypted data is wrong.
	protected boolean GetPacketData(ClxPPPPacket cPacket)
	{
		boolean bResult = false;
		
		if (cPacket.m_cbData == null)
		{
			Log.d(TAG, "GetPacketData(" + cPacket.m_sPacketName + ")");
			
			WebCommand cWebCommand = CreateWebCommand(COMMAND_GETFILE);
			
			String sPost = "&FILE_NAME=" + cPacket.m_sPacketName;
			cWebCommand.AddPost(sPost.getBytes());
			
			byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
			if (cbResult == null)
			{
				Log.d(TAG, "Failed to retrieve packet data, assuming connection error");
				SetLastError(LOGONRESULT_CONNECTIONERROR);
			}
			else
			{
				bResult = true;
				
				int iLength = cbResult.length;
				int iStartPos = 0;
				while ((iStartPos < cbResult.length) && (cbResult[iStartPos] == 0))
					iStartPos++;
				
				iLength -= iStartPos;
				
				// Check to see if it's encrypted
				boolean bEncryptedBlowfish = false;
				boolean bEncryptedAES = false;
				// Encrypted data is the 4 byte flag followed by whole 8 byte blocks
				if ((iLength > 12) && ((iLength - 4) % 8 == 0))
				{
					// The start of data must have our blowfish or AES flag
					bEncryptedAES = true;
					int iCount = ENCRYPTED_FLAG_AES.length;
					for (int i=0; i < iCount; i++)
					{
						if (cbResult[iStartPos + i] != ENCRYPTED_FLAG_AES[i])
						{
							bEncryptedAES = false;
							break;
						}
					}
					
					bEncryptedBlowfish = true;
					iCount = ENCRYPTED_FLAG.length;
					for (int i=0; i < iCount; i++)
					{
						if (cbResult[iStartPos + i] != ENCRYPTED_FLAG[i])
						{
							bEncryptedBlowfish = false;
							break;
						}
					}
				}
				
				// If not an encrypted packet just save
				if (!bEncryptedBlowfish && !bEncryptedAES)
				{
					cPacket.m_cbData = cbResult;
				}
				else // Decrypt and save decrypted data into packet
				{		
					if (bEncryptedBlowfish == true)
					{
						iStartPos += ENCRYPTED_FLAG.length;
						iLength -= ENCRYPTED_FLAG.length;
					}
					else if (bEncryptedAES == true)
					{
						iStartPos += ENCRYPTED_FLAG_AES.length;
						iLength -= ENCRYPTED_FLAG_AES.length;
					}
					
					// Password must be lowercase + lowercase login name + our key passed as string
					String sKey = m_sPassword.toLowerCase();
					sKey += m_sLoginName.toLowerCase();
					sKey += new String(DEJALINK_KEY);
					
					byte[] cbDecryptedData = null;
					try
					{
						if (bEncryptedBlowfish == true)
						{
							byte[] cbKey = sKey.getBytes();
							BlowfishECB engine = new BlowfishECB(cbKey, 0, cbKey.length);

							cbDecryptedData = new byte[iLength];
							engine.decrypt(cbResult, iStartPos, cbDecryptedData, 0, iLength);
						}
						else if (bEncryptedAES == true)
						{
							cbDecryptedData = AESEncrypt.decrypt(sKey, cbResult, iStartPos, iLength);
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "ClxPPPHostService.GetPacketData()"
								+ " (PacketSize = " + cbResult.length + ")"
								, e);
					}
					
					// Check the checksum stored in the last 4 bytes
					int iExpectedChecksum = Helper.byteArrayToInt(cbDecryptedData, cbDecryptedData.length-4);
					iExpectedChecksum = swabInt(iExpectedChecksum);
					
					int iChecksum = 0;
					int iCount = cbDecryptedData.length - 4;
					for (int i=0; i < iCount; i += 4)
						iChecksum += swabInt(Helper.byteArrayToInt(cbDecryptedData, i));
					
					if (iChecksum != iExpectedChecksum)
					{
						int iLength2 = Helper.swabInt(Helper.byteArrayToInt(cbDecryptedData, 0));
						Log.d(TAG, "Checksum is different while reading packet! " +
								   "(PacketSize = " + cbResult.length + "" +
								   ", Checksum = " + iChecksum + "" +
								   ", Expected Checksum = " + iExpectedChecksum + "" + 
								   ", Iteration Number = " + iLength2 + ")");

						final int argAverageMaxSize = 50;
						
                        int maxSize = (cbResult.length < argAverageMaxSize ? cbResult.length : argAverageMaxSize);
						Log.d(TAG, "Encrypted Packet" +
								   " (first " + maxSize + " bytes)" +
								   ": " + Helper.ByteArrayToString(cbResult, 0, maxSize));
						Log.d(TAG, "Decrypted Packet" +
								   " (first " + maxSize + " bytes)" +
								   ": " + Helper.ByteArrayToString(cbDecryptedData, 0, maxSize));
						
						bResult = false;
					}
					else
					{
						cPacket.m_cbData = cbDecryptedData;
					}
				}
				
				cPacket.Decompress();
			}
		}
		else
		{
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Parses packet at or above specified packet number from the other side
	 * 
	 * @param lPacketNumber_OtherSide
	 * @return Returns the packet number parsed.  Returns 0
	 *		        when no more packets available or on error.
	 */
	public long ParsePacket(long lPacketNumber_OtherSide)
	{
		long lRet = 0;
		
		m_cCurrentPacket = null; // This way, whenever error occurs we don't continue parsing
		
		if (!m_bLocked && m_bSendingEnabled)
		{
			Log.d(TAG, "ParsePacket() - END - Returning 0, since not locked or sending disabled");
			return 0;
		}
		
		if (m_bReGetPacketList)
		{
			m_bReGetPacketList = false;
			if (!BuildPacketList())
			{
				Log.d(TAG, "ParsePacket() - END - Returning 0, since BuildPacketList() failed");
				return 0;
			}
		}
		
		if (GetLastError() != LOGONRESULT_SUCCESS)
		{
			Log.d(TAG, "ParsePacket() - END - Returning 0, since GetLastError() not 0");
			return 0;
		}
				
		if (lPacketNumber_OtherSide == 0)
			lPacketNumber_OtherSide = 1;
		
		m_lPacketNumber_OtherSide = lPacketNumber_OtherSide;
		
		ClxPPPPacket cPacket = null;
		
		// Check for old DAT versions of the packets
		if (IsCurrentTypeSupported() && !m_bCheckedForOldPackets)
		{
			// Start from the beginning of the old packets
			if (!m_bParsedOldPackets)
			{
				m_lPacketNumber_OtherSide = GetLowestPacketNumber(MAKEPACKET_FLAG_OTHERSIDE, -2); // -2 selects the DAT extension
			}
			
			// Now look for the old DAT files
			if (m_lPacketNumber_OtherSide > 0)
			{
				m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE, -2);
				cPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
			}
			
			if (cPacket != null)
			{
				m_bParsedOldPackets = true;
			}
			else // No DAT files remaining, so start new packets
			{
				if (m_bParsedOldPackets)
					m_lPacketNumber_OtherSide = 0;
				else
					m_lPacketNumber_OtherSide = lPacketNumber_OtherSide;
				
				m_bCheckedForOldPackets = true;
			}
		}
		
		// If we're not going through old packets or there are no old packets remaining
		if (cPacket == null)
		{
			m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
			cPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
		}
		
		// If we generated a packet name, set up the packet to parse now
		if (m_sPacketName != "")
		{
			if (cPacket == null)
			{
				// Look for the next higher packet number instead
				long lHigherPacket = GetLowHighPacketNumber(MAKEPACKET_FLAG_OTHERSIDE, false, (int)(m_lPacketNumber_OtherSide+1), -1, 0);
				if (lHigherPacket > 0)
				{
					Log.d(TAG, "Packet specified not found, but found later packet, compensating");
					
					m_lPacketNumber_OtherSide = lHigherPacket;
					m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
					cPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
				}
			}
			
			if (cPacket != null)
			{
				m_cCurrentPacket = cPacket;
				m_bFirstRecord = true;
				lRet = GetPacketNumber(m_sPacketName);
			}
		}
		
		// If no packet was found above, try a lower one
		if (m_cCurrentPacket == null)
		{
			if (m_lPacketNumber_OtherSide > 1)
				m_lPacketNumber_OtherSide = m_lPacketNumber_OtherSide - 1;
			
			m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
			if (GetPacket(m_sPacketName, m_cPacketList_Data) == null)
			{
				// No lower packet either, so use the lowest packet number anywhere
				Log.d(TAG, "lPacketNumber = 0 and no packet before this one, searching for lowest packet number instead");
				m_lPacketNumber_OtherSide = GetLowestPacketNumber(MAKEPACKET_FLAG_OTHERSIDE, 0);
				
				m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
				cPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
				if (cPacket != null)
				{
					lRet = m_lPacketNumber_OtherSide;
					m_cCurrentPacket = cPacket;
					m_bFirstRecord = true;
				}
			}
		}
		
		if ((m_cCurrentPacket != null) && (m_cCurrentPacket.GetPacketSize(false) > m_cPacketInfo.m_iMaxPacketSize))
		{
			Log.d(TAG, "ParseRecord() - bad packet size, requesting resend");
			m_cCurrentPacket = null; // This way ParseRecord fails
			RequestResend(lRet, true);
			lRet = GetHighestPacketNumber(MAKEPACKET_FLAG_OTHERSIDE, 0);
		}
		
		Log.d(TAG, "ParsePacket() - END - Returning " + lRet);
		return lRet;
	}
	
	
	/**
	 * Gets next record from current packet.
	 *  
	 * @return
	 */
	public ClxPPPData ParseRecord()
	{
		ClxPPPData cRet = null;
		
		if (m_cCurrentPacket != null)
		{
			if (m_bFirstRecord)
			{
				// Packet data must exist before we can retrieve the first record
				boolean bGotData = GetPacketData(m_cCurrentPacket);
				if (bGotData && (GetLastError() == LOGONRESULT_SUCCESS))
				{
					m_bFirstRecord = false;
					cRet = m_cCurrentPacket.GetFirstPPPData();
				}
				else
				{
					Log.d(TAG, "ParseRecord() - Returning NULL, GetPacketData() failed");
				}
			}
			else
			{
				if (GetLastError() == LOGONRESULT_SUCCESS)
					cRet = m_cCurrentPacket.GetNextPPPData();
				else
					Log.d(TAG, "ParseRecord() - Returning NULL, GetLastError() != 0");
			}
		}
		
		if (cRet == null)
			Log.d(TAG, "ParseRecord() returning NULL");
		
		return cRet;
	}
	
	// Deallocates buffer containing data for the packet we just finished parsing
	protected void ParsePacketDone()
	{
		if ((m_cCurrentPacket != null) && (m_cCurrentPacket.m_cbData != null))
		{
			m_cCurrentPacket.m_cbData = null;
		}
	}
	
	/**
	 * @return Returns packet size of current packet.
	 */
	public int GetPacketSize()
	{
		return m_cCurrentPacket.GetPacketSize(false);
	}
	
	/**
	 * Returns the current read position in the current packet, which can be compared with
	 * GetPacketSize() to see how much data is left.
	 * 
	 * @return Returns current parsing position in the packet.
	 */
	public int GetPacketPosition()
	{
		return m_cCurrentPacket.m_iReadPos;
	}
	
	/**
	 * Asks other side to resend the specified packet because there is bad data in it.
	 * 
	 * @param lPacketNumber
	 * @param bAppend
	 */
	public void RequestResend(long lPacketNumber, boolean bAppend)
	{
		Log.d(TAG, "ClxPPPHostService.RequestResend(" + lPacketNumber + ", " + bAppend + ")");
		
		ClxPPPData cData = new ClxPPPData();
		ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
		cHeader.m_dSyncTime = new Date(System.currentTimeMillis());
		
		String sPacketNumber = String.valueOf(lPacketNumber);
		
		cData.m_sType = "";
		cData.m_iDataFlag = 2; // Resend request
		if (bAppend)
			cData.m_iDataFlag |= 4; // Append flag
		cData.m_iDataType = 1; // Numeric data
		cData.m_cbData = sPacketNumber.getBytes();
		cData.m_iDataSize = cData.m_cbData.length;
		
		// Create the packet and the record, then send packet
		MakePacket(cHeader);
		MakeRecord(cData);
		MakePacketDone();
	}

	/**
	 * Sets up m_cCurrentPacket with the specified packet header and names it with the next
	 * packet number.  After calling this you would call MakeRecord() to write records, then
	 * MakePacketDone() to send the packet.
	 * 
	 * @param cPacketHeaderInfo - Packet Header to use when making the packet.
	 * @return Returns packet number or 0 on failure.
	 */
	public long MakePacket(ClxPPPPacketHeader cPacketHeaderInfo)
	{
		long lPacketNumber = 0;
		
		if (m_bLocked && (GetLastError() == LOGONRESULT_SUCCESS))
		{
			lPacketNumber = GetPacketNumber();
			lPacketNumber++;
			SetPacketNumber(lPacketNumber);
			
			m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_NONE);
			ClxPPPPacket cPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
			if (cPacket != null)
			{
				// Packet # already exists on server, so use the highest packet + 1
				lPacketNumber = GetHighestPacketNumber(MAKEPACKET_FLAG_NONE, 0) + 1;
				SetPacketNumber(lPacketNumber);
				
				m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_NONE);
				cPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
			}
			
			if (cPacket == null)
			{
				m_cCurrentPacket = new ClxPPPPacket();
				m_cCurrentPacket.m_sPacketName = m_sPacketName;
				m_cCurrentPacket.m_cPacketHeader = cPacketHeaderInfo;
			}
		}
		else
		{
			Log.d(TAG, "MakePacket() failed, already locked or GetLastError() != 0");
		}
		
		return lPacketNumber;
	}
	
	/**
	 * Adds data to current packet.
	 * 
	 * @param cData
	 * @return False if the record can't be added.
	 */
	public boolean MakeRecord(ClxPPPData cData)
	{
		if (GetLastError() == LOGONRESULT_SUCCESS)
		{
			if (m_cCurrentPacket != null)
			{
				// Make sure packet is not expected to exceed max size
				int iBuffer = GetMinPacketSize();
				int iCurrentSize = m_cCurrentPacket.GetPacketSize(true);
				if ((iBuffer >= iCurrentSize + cData.GetDataSize()))
				{
					m_cCurrentPacket.AddPPPData(cData);
				}
				else
				{
					Log.d(TAG, "MakeRecord() - Packet will be too large, returning FALSE");
					return false;
				}
			}
			else
			{
				Log.d(TAG, "MakeRecord() failed, m_cCurrentPacket == null!");
				return false;
			}
		}
		else
		{
			Log.d(TAG, "MakeRecord() failed, GetLastError() != 0");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Encrypts and sends the current packet.  Must be followed by MakePacket() to create the
	 * next packet.
	 */
	public boolean MakePacketDone()
	{
		boolean bRet = false;
		
		if ((m_cCurrentPacket != null) && m_bSendingEnabled)
		{
			if (GetLastError() == LOGONRESULT_SUCCESS)
			{
				Log.d(TAG, "MakePacketDone() - " + m_cCurrentPacket.m_sPacketName);
				
				WebCommand cWebCommand = CreateWebCommand(COMMAND_SAVEFILE);
				
				String sPost = "&FILE_NAME=" + m_cCurrentPacket.m_sPacketName;
				cWebCommand.AddPost(sPost.getBytes());
				cWebCommand.AddPost((byte)0);
	
				boolean bEncryptWithAES = IsAESEncryptionSupported();
				if (bEncryptWithAES)
					cWebCommand.AddPost(ENCRYPTED_FLAG_AES);
				else
					cWebCommand.AddPost(ENCRYPTED_FLAG);
				
				//
				// Begin Encryption
				//
				// Make sure the total size, including the checksum, is a multiple of 
				// iBlockSize, which is in bytes.
				//
				final int iBlockSize = bEncryptWithAES ? 16 : 8;
				
				int iPacketSize = m_cCurrentPacket.GetPacketSize(true);
				int iBufferSize = iPacketSize + 4;
				
				int iRemainder = iBufferSize % iBlockSize;
				if (iRemainder != 0)
				{
					iBufferSize += iBlockSize - iRemainder;
				}
				
				// Get raw data with properly allocated buffer
			    byte[] cbRaw = m_cCurrentPacket.GetPendingBuffer(iBufferSize - iPacketSize, IsCompressionSupported());
			    
			    // Checksum
			    int iChecksum = 0;
			    int iCountFull = cbRaw.length - (cbRaw.length % 4);
			    for (int i=0; i < iCountFull; i += 4)
			    	iChecksum += Helper.swabInt(Helper.byteArrayToInt(cbRaw, i));
			    
			    // Checksum -- Remainder
			    if ((cbRaw.length % 4) != 0)
			    {
			    	// Add the bytes after the last full DWORD to the checksum
			    	byte[] cbRemainder = new byte[4];
			    	Helper.CopyArray(cbRaw, cbRaw.length - (cbRaw.length % 4), cbRaw.length % 4, cbRemainder, 0);
			    	iChecksum += Helper.swabInt(Helper.byteArrayToInt(cbRemainder, 0));
			    }
			    
			    iChecksum = Helper.swabInt(iChecksum);
			    
			    // Add checksum to end
				Helper.intToByteArray(iChecksum, cbRaw, cbRaw.length - 4);

				// Password must be lowercase + lowercase login name + our key passed as string
				String sKey = m_sPassword.toLowerCase();
				sKey += m_sLoginName.toLowerCase(); 
				sKey += new String(DEJALINK_KEY);

				// Encrypt data
				if (bEncryptWithAES)
				{
					cbRaw = AESEncrypt.encrypt(sKey, cbRaw, 0, cbRaw.length);
				}
				else
				{
					byte[] cbKey = sKey.getBytes();
					BlowfishECB engine = new BlowfishECB(cbKey, 0, cbKey.length);
					
					engine.encrypt(cbRaw, 0, cbRaw, 0, cbRaw.length);
				}
				
				//
				// End Encryption
				//
				
				cWebCommand.AddPost(cbRaw);
				byte[] cbResult = m_cInet.fetchPage(cWebCommand.sCommand, cWebCommand.cPost.toByteArray(), Helper.StringReplace(cWebCommand.sCommand, GetURL(), GetURLAlternate()));
				
				if (cbResult == null)
				{
					Log.d(TAG, "MakePacketDone() returning FALSE - internet request failed");
				}
				else
				{
					bRet = true;
				}
				
				// Packet is done, so release it
				m_cCurrentPacket.m_cPendingData = null;
				m_cCurrentPacket = null;
			}
			else
			{
				Log.d(TAG, "MakePacketDone() returning FALSE - GetLastError() != 0");
				bRet = false;
			}
		} // If (m_cCurrentPacket != null) && m_bSendingEnabled
		else
		{
			Log.d(TAG, "MakePacketDone() returning FALSE - m_cCurrentPacket is null or sending is disabled");
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Returns max packet size: 250000 bytes if compression is supported, otherwise 10000 bytes,
	 * limited by the max packet size of either side's packet info.
	 * 
	 * @return
	 */
	public int GetMinPacketSize()
	{
		int iRet = 250000;
		
		if (!IsCompressionSupported())
			iRet = 10000;
		
		// If packet info specifies a smaller packet size, use that amount
		if ((m_cPacketInfo != null) && (m_cPacketInfo.m_iMaxPacketSize < iRet))
			iRet = m_cPacketInfo.m_iMaxPacketSize;
		
		if ((m_cPacketInfo_OtherSide != null) && (m_cPacketInfo_OtherSide.m_iMaxPacketSize < iRet))
			iRet = m_cPacketInfo_OtherSide.m_iMaxPacketSize;
		
		return iRet;
	}
	
	/**
	 * Remove all packets up to the specified packet number
	 * 
	 * @param lPacketNumber - Packets with numbers up to this number get deleted, 0 for all.
	 * @param iFlags - What packets to remove, such as REMOVEFLAG_SELF, REMOVEFLAG_OTHERSIDE,
	 *            or REMOVEFLAG_ALL. REMOVEFLAG_IDPACKET is used to remove ID packets.
	 *
	 * @return Returns true if locked, false otherwise.
	 */
	public boolean RemoveOldPackets(long lPacketNumber, int iFlags)
	{
		return RemoveOldPackets(lPacketNumber, iFlags, 0);
	}
	
	// Runs through list of all packets and deletes those with packet number up to the specified
	// packet number
	//
	// iAppointmentType - Type used when looking up the highest packet number
	public boolean RemoveOldPackets(long lPacketNumber, int iFlags, int iAppointmentType)
	{
		boolean bRet = false;
		
		if (m_bLocked)
		{
			Log.d(TAG, "RemoveOldPackets(" + lPacketNumber + ", " + iFlags + ")");
			
			boolean bSelf = (iFlags & REMOVEFLAG_SELF) != 0;
			boolean bOtherSide = (iFlags & REMOVEFLAG_OTHERSIDE) != 0;
			boolean bAll = bSelf && bOtherSide;
			int iPacketType = ClxPPPHostService.PACKET_TYPE_DATA;
			if ((iFlags & REMOVEFLAG_IDPACKET) != 0)
				iPacketType = ClxPPPHostService.PACKET_TYPE_ID;
			
			// If we're removing up to the highest packet, we can delete all of them at once
			boolean bRemovingHighest = false;
			if ((lPacketNumber == 0) && (iPacketType == ClxPPPHostService.PACKET_TYPE_DATA))
			{
				bRemovingHighest = true;
			}
			else if (iPacketType == ClxPPPHostService.PACKET_TYPE_DATA)
			{
				long lHighestPacketNumber = -1;
				if (bSelf)
					lHighestPacketNumber = GetHighestPacketNumber(MAKEPACKET_FLAG_NONE, iAppointmentType);
				else if (bOtherSide)
					lHighestPacketNumber = GetHighestPacketNumber(MAKEPACKET_FLAG_OTHERSIDE, iAppointmentType);
				
				if ((lHighestPacketNumber >= 0) && (lPacketNumber >= lHighestPacketNumber))
					bRemovingHighest = true;
			}
			
			// Build the name prefix of the packets to delete
			String sDeleteName = "";
			if (!bAll)
			{	
				if (bSelf)
					sDeleteName = MakePacketName(m_cPacketInfo, iPacketType, MAKEPACKET_FLAG_BASE);
				else
					sDeleteName = MakePacketName(m_cPacketInfo, iPacketType, MAKEPACKET_FLAG_OTHERSIDE | MAKEPACKET_FLAG_BASE);
				
				sDeleteName = sDeleteName.toUpperCase();
				int iSep = sDeleteName.lastIndexOf('.');
				if ((iSep >= 0) && (iPacketType == PACKET_TYPE_DATA))
				{
					sDeleteName = sDeleteName.substring(0, iSep) + "_";
				}
			}
			else
			{
				if (iPacketType == ClxPPPHostService.PACKET_TYPE_DATA)
					sDeleteName = "PACKET_";
				else
					sDeleteName = "ID_";
			}
			
			// Number of packets deleted this session
			int iRemoved = 0;
			bRet = true;
			
			SortedVector cPacketList = m_cPacketList_Data;
			if (iPacketType == ClxPPPHostService.PACKET_TYPE_ID)
				cPacketList = m_cPacketList_ID; // Switch to ID packets if we're dealing with ID files
			
			int iCount = sDeleteName.length();
			if ((iCount > 0) && bRemovingHighest)
			{
				RemovePacketsWildcard(sDeleteName + "*." + GetPacketExtension(iPacketType));
				
				if (m_bParsedOldPackets)
				{
					RemovePacketsWildcard(sDeleteName + "*.DAT");
				}
				
				iRemoved = 1;
			}
			else if (iCount > 0)
			{
				iCount = cPacketList.size();
				String sExtensionNeeded = GetPacketExtension(iPacketType);
				for (int i=0; i < iCount; i++)
				{
					// Don't remove more than 40 data packets per session
					if ((iPacketType == ClxPPPHostService.PACKET_TYPE_DATA) && (iRemoved >= 40))
					{
						Log.d(TAG, "Deleted 40 packets, leaving remainder for next sync");
						break;
					}
				
					// Abort deleting packets if there's an error
					if (GetLastError() != LOGONRESULT_SUCCESS)
						break;
					
					ClxPPPPacket cPacket = (ClxPPPPacket)cPacketList.elementAt(i);
					String sPacketName = cPacket.m_sPacketName.toUpperCase();
					
					String sTestExtension = GetExtensionFromName(sPacketName);
					
					if (sPacketName.startsWith(sDeleteName))
					{
						if (iPacketType == ClxPPPHostService.PACKET_TYPE_DATA)
						{
							// Remove old packets only
							long lPacketNumberToDelete = GetPacketNumber(sPacketName);
							if ((lPacketNumber == 0) || (lPacketNumberToDelete <= lPacketNumber))
							{
								// Extension must match
								if (sTestExtension.equals(sExtensionNeeded))
								{
									iRemoved++;
									RemovePacket(sPacketName);
								}
							}
						}
						else if (iPacketType == ClxPPPHostService.PACKET_TYPE_ID) // Remove everything
						{
							RemovePacket(sPacketName);
						}
					}
				}
			}
			
			// Write our ID packet again after removing ID packets
			if (iPacketType == ClxPPPHostService.PACKET_TYPE_ID)
			{
				StoreIDPacket();
			}
			
			// If we removed any packets then the packet list changed
			if (iRemoved > 0)
			{
				m_bReGetPacketList = true;
				BuildPacketList();
			}
		} // If (m_bLocked == true)
		
		return bRet;
	}

	// If company code is -, tries each known company code until the status packet reports
	//  success or a connection error.  Returns the last result other than a bad login.
	protected int ResolveCompanyCode()
	{
		int iRet = LOGONRESULT_BADLOGIN;
		
		if (m_sCompanyCode.equals(COMPANYCODE_AUTORESOLVE)) // They did not provide one
		{
			int iCount = COMPANYCODES.length;
			for (int i=1; i < iCount; i++)
			{
				m_sCompanyCode = COMPANYCODES[i];
				int iResult = GetStatusPacket(true).m_iLoginResult;		
				
				if (iResult != LOGONRESULT_BADLOGIN)
					iRet = iResult;
				
				if ((iRet == LOGONRESULT_SUCCESS) || (iRet == LOGONRESULT_CONNECTIONERROR))
				{
					break;
				}
			}
			
			if (iRet == LOGONRESULT_SUCCESS)
			{
				Helper.saveSetting(SETTING_COMPANYCODE, m_sCompanyCode);
			}
			else if (iRet != LOGONRESULT_CREDITCARDEXPIRING) // VerifyLogin takes this as success
			{
				m_sCompanyCode = COMPANYCODE_AUTORESOLVE;
			}
			
			Log.d(TAG, "ResolveCompanyCode() - CompanyCode = " + m_sCompanyCode);
		}
		
		return iRet;
	}

	// Call this when user switches device
	public void SwitchDevice()
	{
		Log.d(TAG, "ClxPPPHostService.SwitchDevice()");
		
		m_bLoginVerified = true; // Skips login verification in Lock()
		
		if (Lock())
		{
			BuildPacketList();
			
			ClxPPPPacketInfo cPacketInfo_OtherSide = m_cPacketInfo_OtherSide;
			
			boolean bFound = false;
			int iCount = m_cPacketList_ID.size();
			ClxPPPPacketInfo cOldDevice = null;
			ClxPPPPacketInfo cPreviousHandHeld = null;
			for (int i=0; i < iCount; i++ )
			{
				ClxPPPPacketInfo cInfo = GetIDPacketInfo(((ClxPPPPacket)m_cPacketList_ID.elementAt(i)).m_sPacketName);
				if (cInfo == null)
					continue;
				if (cInfo.m_bHH && !cInfo.equals(m_cPacketInfo))
				{
					bFound = true;
					cOldDevice = cInfo;
					break;
				}
				else if (cPreviousHandHeld == null)
				{
					if (!cInfo.m_sApp.equalsIgnoreCase("OUTLOOK"))
						cPreviousHandHeld = cInfo;
				}
			}
			
			if (!bFound && (cPreviousHandHeld != null))
			{
				bFound = true;
				cOldDevice = cPreviousHandHeld;
			}
			
			if (bFound)
			{
				m_cPacketInfo_OtherSide = cOldDevice;
				
				// Remove data packets of the old device, any type
				RemoveOldPackets(0, ClxPPPHostService.REMOVEFLAG_OTHERSIDE, -1);
				// Remove ID packet of the old device
				RemoveOldPackets(0, ClxPPPHostService.REMOVEFLAG_OTHERSIDE | ClxPPPHostService.REMOVEFLAG_IDPACKET);	
				
				m_bReGetPacketList = true;
				m_cPacketInfo_OtherSide = cPacketInfo_OtherSide;
			}
			else
			{
				Log.d(TAG, "ClxPPPHostService.SwitchDevice() - Failed to find packet from old device");
			}
		}
		else
		{
			Log.d(TAG, "ClxPPPHostService.SwitchDevice() - Lock() failed");
		}
		
		m_bLoginVerified = false;
	}
	
	// Returns true if we support compression
	public boolean IsCompressionSupported()
	{
		if (m_cPacketInfo_OtherSide == null)
			m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
		
		// Both sides must support version 2, or we require at least version 2
		boolean bRet = (m_cPacketInfo != null) && (m_cPacketInfo_OtherSide != null)
			&& (m_cPacketInfo.m_iSupportedVersion >= 2) && (m_cPacketInfo_OtherSide.m_iSupportedVersion >= 2); 
		if ((m_cPacketInfo != null) && (m_cPacketInfo.m_iRequiredVersion >= 2))
			bRet = true;
		
		return bRet;
	}
	
	private int m_iCurrentType = 0;
	private int m_iLastType = 0;
	private boolean m_bParsedOldPackets = false;
	private boolean m_bCheckedForOldPackets = false;
	
	public void SetCurrentType(int iType)
	{
		m_iCurrentType = iType;
	}
	
	public int GetCurrentType()
	{
		return m_iCurrentType;
	}
	
	// Returns true if both sides support per-type packet extensions
	public boolean IsCurrentTypeSupported()
	{
		if (m_cPacketInfo_OtherSide == null)
			m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
		
		// Both sides must support version 2, or we require at least version 2
		boolean bRet = (m_cPacketInfo != null) && (m_cPacketInfo_OtherSide != null)
			&& (m_cPacketInfo.m_iSupportedVersion >= 2) && (m_cPacketInfo_OtherSide.m_iSupportedVersion >= 2); 
		if ((m_cPacketInfo != null) && (m_cPacketInfo.m_iRequiredVersion >= 2))
			bRet = true;
		
		return bRet;
	}
	
	// Returns packet extension for the current type
	protected String GetPacketExtension(int iPacketType)
	{
		return GetPacketExtension(iPacketType, 0);
	}
	
	// Overload to force a specific type
	protected String GetPacketExtension(int iPacketType, int iAppointmentType)
	{
		// Use current type if none specified - -2 is used for finding the old DAT packets
		if (iAppointmentType == 0)
			iAppointmentType = GetCurrentType();
		
		if ((iPacketType != PACKET_TYPE_DATA) || !IsCurrentTypeSupported() || (iAppointmentType == 0) || (iAppointmentType == -2))
			return "DAT";
		
		switch (iAppointmentType)
		{
		case -1: // Any type - used to match all packets
			return "*";
			
		case 'A':
			return "ADR";
			
		case 'D':
			return "CAL";
			
		case 'M':
			return "MMO";
			
		case 'T':
			return "TDO";
		}
		
		return "DAT";
	}
	
	// Returns the text after the last period in the filename, or blank if there is no period.
	//
	// Input: sFilename is the full file name (such as PACKET_ABC_DEF_123.DAT)
	protected String GetExtensionFromName(String sFilename)
	{
		int iSep = sFilename.lastIndexOf('.');
		if (iSep >= 0)
			return sFilename.substring(iSep + 1);  // Returns blank if the period is at the end
		else 
			return "";		
	}
	
	// Returns company code used for this account
	public String GetCompanyCode()
	{
		return m_sCompanyCode;
	}
	
	// Returns true if we support AES encryption
	public boolean IsAESEncryptionSupported()
	{
		if (m_cPacketInfo_OtherSide == null)
			m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
		
		// Both sides must support version 3, or we require at least version 3
		boolean bRet = (m_cPacketInfo != null) && (m_cPacketInfo_OtherSide != null)
			&& (m_cPacketInfo.m_iSupportedVersion >= 3) && (m_cPacketInfo_OtherSide.m_iSupportedVersion >= 3); 
		if ((m_cPacketInfo != null) && (m_cPacketInfo.m_iRequiredVersion >= 3))
			bRet = true;
		
		return bRet;
	}
	
    /**
     * swabInt: reverses the byte order of the input value
     *
     * @param v The original integer value 
     * @return The integer value having its bytes reversed
     */
    public static final int swabInt( int v ) {
        return ( ( v >> 8 ) & 0x0000FF00 ) | ( v >>> 24 ) | ( v << 24 ) | ( ( v << 8 ) & 0x00FF0000 );
    }
	
	protected static class WebCommand
	{
		public String sCommand = null;
		public ByteArrayOutputStream cPost = null;
		
		public void AddPost(byte[] cbData)
		{
			try {
				if (cPost == null)
				{
					cPost = new ByteArrayOutputStream();
				}
				cPost.write(cbData);
			} catch (IOException err) {
				Log.e(TAG, "WebCommand.AddPost()", err);
			}
		}
		
		public void AddPost(byte byData)
		{
			try {
				if (cPost == null)
				{
					cPost = new ByteArrayOutputStream();
				}
				cPost.write(byData);
			} catch (Exception err) {
				Log.e(TAG, "WebCommand.AddPost()(2)", err);
			}
		}
	}
}
