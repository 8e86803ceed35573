package com.zaldanix.clusbsync.sync;
import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketInfo;
import com.zaldanix.ppp.ClxPPPStatus;
import com.zaldanix.ppp.ClxStringToken;
import com.zaldanix.ppp.Helper;
import java.util.Date;

public class PPPSync
{
	private Context		m_cContext				= null;
	private ClxPPPHostService m_cHost				= null;
	
	private String		m_sUsername				= null;
	private String		m_sPassword				= null;
	private String		m_sCompanyCode			= null;
	private String		m_sDisplayNamePC		= null;
	private long		m_lLastSyncTimeWeb		= 0;
	protected long		m_lLastSyncTime			= 0;
	private long		m_lLastPacketNumber		= 0;
	private long		m_lLastPacketNumberA	= 0;
	private long		m_lLastPacketNumberD	= 0;
	private long		m_lLastPacketNumberT	= 0;
	private long		m_lLastPacketNumberM	= 0;
	private long		m_lRestartOldLowPacket	= 0;
	private long		m_lRestartOnType		= 0;
	private boolean		m_bRereadPC				= false;
	private boolean		m_bRereadHH				= false;
	private boolean 	m_bPurgeHH				= false;
	private boolean		m_bSyncA				= true;
	private boolean		m_bSyncD				= true;
	private boolean		m_bSyncT				= true;
	private boolean		m_bSyncM				= true;
	private boolean		m_bWaitForPC			= false;
	private boolean		m_bCancel				= false;
	private boolean		m_bLastSyncSucceeded	= false;
	
	public boolean 		m_bSwitchDevices		= false;
	
	protected boolean	m_bSyncToAndroidContact	= false;
	protected boolean	m_bSyncToAndroidCalendar= false;
	private ContactsSyncInterface m_cContactsSync	= null;
	private CalendarSync m_cCalendarSync		= null;
	
	private String		m_sExcludedCategoriesA	= null;
	private String		m_sExcludedCategoriesD	= null;
	private String		m_sExcludedCategoriesT	= null;
	private String		m_sExcludedCategoriesM	= null;
	
	public PPPSyncCallback m_cSyncCallback		= null;
	/**
	 * Only 0 or 1 is assigned by loadSettings; 2 selects the Wi-Fi table.
	 */
	protected int  m_iStageMode					= 0;
	/**
	 * Overall percent at which each stage begins, indexed by stage number. Mode 0 uses this table,
	 * mode 1 m_StagesNoAndroid and mode 2 m_StagesWifiToAndroid.
	 */
	private final int m_Stages[]				= { 0, 10, 20, 25, 30, 35, 45, 55, 64, 72, 80, 88, 94, 100 };
	private final int m_StagesNoAndroid[]		= { 0, 10, 20, 30, 40, 50, 55, 55, 66, 76, 86, 94, 100, 100 };
	/**
	 * Every stage before the last begins at 0, so in this mode stage 12 alone spans 0 to 100.
	 */
	private final int m_StagesWifiToAndroid[]	= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 };
	private boolean 	m_bCreateCategoriesFromSync = true;
	
	private void loadSettings()
	{
		// Load all our settings
		if(App.DB != null)
		{
			m_sUsername   = Encrypt.decrypt(App.DB.getPrefStr("wirelessUsername", ""));
			m_sPassword   = Encrypt.decrypt(App.DB.getPrefStr("wirelessPassword", ""));
			m_sCompanyCode= App.DB.getPrefStr("wirelessCompanyCode", "");
			m_lLastSyncTimeWeb=App.DB.getPrefLong("wirelessLastSyncTimeWeb", 0);
			m_lLastSyncTime	  =App.DB.getPrefLong("wirelessLastSyncTime", 0);
			m_lLastPacketNumber=App.DB.getPrefLong("wirelessLastPacketNumber", 0);
			m_lLastPacketNumberA=App.DB.getPrefLong("wirelessLastPacketNumberA", 0);
			m_lLastPacketNumberD=App.DB.getPrefLong("wirelessLastPacketNumberD", 0);
			m_lLastPacketNumberT=App.DB.getPrefLong("wirelessLastPacketNumberT", 0);
			m_lLastPacketNumberM=App.DB.getPrefLong("wirelessLastPacketNumberM", 0);
			// Boolean preferences are stored as 1/0 longs; only exactly 1 reads as true here.
			m_bWaitForPC	  =App.DB.getPrefLong("wirelessWaitForPC", 0) == 1;
			m_bLastSyncSucceeded=App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1;
			m_bPurgeHH        =App.DB.getPrefLong("wirelessPurgeHHNextSync", 0) == 1;
			m_sExcludedCategoriesA = App.DB.getPrefStr("wirelessExcludedCategoriesA", "");
			m_sExcludedCategoriesD = App.DB.getPrefStr("wirelessExcludedCategoriesD", "");
			m_sExcludedCategoriesT = App.DB.getPrefStr("wirelessExcludedCategoriesT", "");
			m_sExcludedCategoriesM = App.DB.getPrefStr("wirelessExcludedCategoriesM", "");
			m_bSwitchDevices  = App.DB.getPrefLong("wirelessSwitchDevices", 0) == 1;
			m_sDisplayNamePC  = App.DB.getPrefStr("wirelessDisplayNamePC", "");
			m_bRereadHH       = App.DB.getPrefLong("wirelessRereadHHNextSync", 0) == 1;
			m_bRereadPC       = App.DB.getPrefLong("wirelessRereadPCNextSync", 0) == 1;
			m_lRestartOldLowPacket=App.DB.getPrefLong("wirelessRestartOldLowPacket", 0);
			m_lRestartOnType =App.DB.getPrefLong("wirelessRestartOnType", 0);
			
			// Credentials are trimmed after decryption, so stray whitespace in the stored values
			// never reaches the login.
			if(m_sUsername != null)
				m_sUsername = m_sUsername.trim();
			if(m_sPassword != null)
				m_sPassword = m_sPassword.trim();

			// Contacts default to syncing and calendar defaults to off. Either is forced off when
			// the platform store can't be synced.
			m_bSyncToAndroidContact = App.DB.getPrefLong("syncAndroidContactsToPC", 1) != 0;
			m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC", 0) != 0;

			if(!App.isNativeContactsSyncable(m_cContext))
				m_bSyncToAndroidContact = false;
			if(!App.isNativeCalendarSyncable(m_cContext))
				m_bSyncToAndroidCalendar = false;
			
			// Default progress display mode
			m_iStageMode = 0;
			// Neither Android store syncing selects the progress table without Android stages.
			if(!m_bSyncToAndroidContact && !m_bSyncToAndroidCalendar)
				m_iStageMode = 1;
			
			// An empty company code is stored and sent as "-".
			if(m_sCompanyCode == null || m_sCompanyCode.length() == 0)
				m_sCompanyCode = "-";
			
			// If we wipe out the HH data then we might as well reread PC data.
			if(m_bPurgeHH == true)
				m_bRereadPC = true;
			
			m_bCreateCategoriesFromSync = App.getPrefBool("categoryCreateCategoriesFromSync");
			Log.d("PPPSync", "CreateCategoriesFromSync: " + m_bCreateCategoriesFromSync);
		}
	}
	
	private void saveSettings()
	{
		if(App.DB != null)
		{
			// All settings, packet numbers included, are written in one transaction so they are
			// committed together.
			App.DB.beginTransaction("saveSettings()");
			App.DB.setPrefStr("wirelessUsername", Encrypt.encrypt(m_sUsername));
			App.DB.setPrefStr("wirelessPassword", Encrypt.encrypt(m_sPassword));
			App.DB.setPrefStr("wirelessCompanyCode", m_sCompanyCode);
			App.DB.setPrefLong("wirelessLastSyncTimeWeb", m_lLastSyncTimeWeb);
			App.DB.setPrefLong("wirelessLastSyncTime", m_lLastSyncTime);
			App.DB.setPrefLong("wirelessWaitForPC", m_bWaitForPC?1:0);
			App.DB.setPrefLong("wirelessLastSyncSucceeded", m_bLastSyncSucceeded ? 1 : 0);
			App.DB.setPrefLong("wirelessPurgeHHNextSync", m_bPurgeHH ? 1 : 0);
			App.DB.setPrefStr("wirelessExcludedCategoriesA", m_sExcludedCategoriesA);
			App.DB.setPrefStr("wirelessExcludedCategoriesD", m_sExcludedCategoriesD);
			App.DB.setPrefStr("wirelessExcludedCategoriesT", m_sExcludedCategoriesT);
			App.DB.setPrefStr("wirelessExcludedCategoriesM", m_sExcludedCategoriesM);
			App.DB.setPrefLong("wirelessSwitchDevices", m_bSwitchDevices?1:0);
			App.DB.setPrefStr("wirelessDisplayNamePC", m_sDisplayNamePC);
			App.DB.setPrefLong("wirelessRereadHHNextSync", m_bRereadHH ? 1 : 0);
			App.DB.setPrefLong("wirelessRereadPCNextSync", m_bRereadPC ? 1 : 0);
			App.DB.setPrefLong("wirelessRestartOldLowPacket", m_lRestartOldLowPacket);
			App.DB.setPrefLong("wirelessRestartOnType", m_lRestartOnType);
			
			saveSettingLastPacketNumber(0);
			saveSettingLastPacketNumber(65);
			saveSettingLastPacketNumber(68);
			saveSettingLastPacketNumber(84);
			saveSettingLastPacketNumber(77);
			
			App.DB.endTransaction();
		}
	}
	
	// type is 0 for the overall packet number, otherwise the conduit code ('A', 'D', 'T', 'M')
	private void saveSettingLastPacketNumber(int type)
	{
		if(type == 0)
			App.DB.setPrefLong("wirelessLastPacketNumber", m_lLastPacketNumber);
		if(type == 65)
			App.DB.setPrefLong("wirelessLastPacketNumberA", m_lLastPacketNumberA);
		if(type == 68)
			App.DB.setPrefLong("wirelessLastPacketNumberD", m_lLastPacketNumberD);
		if(type == 84)
			App.DB.setPrefLong("wirelessLastPacketNumberT", m_lLastPacketNumberT);
		if(type == 77)
			App.DB.setPrefLong("wirelessLastPacketNumberM", m_lLastPacketNumberM);
	}

	public void cancel()
	{
		try
		{
			Log.d("PPPSync", "cancel()");
			// The flag is set before cancelling the Android syncs so it is already visible even if
			// one of those cancels throws.
			m_bCancel = true;
			
			// If we have an Android sync in progress then cancel it
			if(m_cContactsSync != null)
				m_cContactsSync.cancel();
			if(m_cCalendarSync != null)
				m_cCalendarSync.cancel();
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "cancel()", e);
		}
	}

	public boolean isCanceling()
	{
		return(m_bCancel);
	}

	private void checkConduitsForSync()
	{
		try
		{
			ClxPPPPacketInfo cInfo = m_cHost.GetIDPacketInfo(true);
			if(cInfo != null)
			{
				// A conduit missing from the ID packet turns its sync flag off. Nothing here turns
				// it back on.
				if(cInfo.m_sConduits.indexOf((int)'A') < 0)
				{
					m_bSyncA = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing contacts");
				}
				if(cInfo.m_sConduits.indexOf((int)'D') < 0)
				{
					m_bSyncD = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing events");
				}
				if(cInfo.m_sConduits.indexOf((int)'T') < 0)
				{
					m_bSyncT = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing todos");
				}
				if(cInfo.m_sConduits.indexOf((int)'M') < 0)
				{
					m_bSyncM = false;
					Log.d("PPPSync", "CheckConduitsForSync() - Not syncing memos");
				}
				
				// Get any excluded categories
				String sExcludedCategories = cInfo.m_sExcludedCategories;
				// A null or empty list leaves the previously loaded exclusions untouched rather
				// than clearing them.
				if(sExcludedCategories != null && !sExcludedCategories.equals(""))
				{
					ClxStringToken cTokens = new ClxStringToken(sExcludedCategories, (char)',');
					String sToken;
					char   cCode;
					String sCategoryName;
					String sExcludedCategoriesA = "";
					String sExcludedCategoriesD = "";
					String sExcludedCategoriesT = "";
					String sExcludedCategoriesM = "";
					while(cTokens.hasMoreTokens() == true)
					{
						sToken = cTokens.getNextToken();
						
						// Each token is a one-letter conduit code, one separator character, then
						// the category name. "A:Work", "D:Home" and "A:Family" yield A =
						// "Work;Family" and D = "Home". A token shorter than two characters
						// throws, which aborts the rest of this method, including the product code
						// update. Unknown codes are dropped.
						cCode = sToken.charAt(0);
						sCategoryName = sToken.substring(2);
						switch(cCode)
						{
						case 'A':
							sExcludedCategoriesA += (sCategoryName + ";");
							break;
						case 'D':
							sExcludedCategoriesD += (sCategoryName + ";");
							break;
						case 'T':
							sExcludedCategoriesT += (sCategoryName + ";");
							break;
						case 'M':
							sExcludedCategoriesM += (sCategoryName + ";");
							break;
						}
					}
					
					// Remove the trailing ;
					if(sExcludedCategoriesA.length() > 0)
						sExcludedCategoriesA = sExcludedCategoriesA.substring(0, sExcludedCategoriesA.length()-1);
					if(sExcludedCategoriesD.length() > 0)
						sExcludedCategoriesD = sExcludedCategoriesD.substring(0, sExcludedCategoriesD.length()-1);
					if(sExcludedCategoriesT.length() > 0)
						sExcludedCategoriesT = sExcludedCategoriesT.substring(0, sExcludedCategoriesT.length()-1);
					if(sExcludedCategoriesM.length() > 0)
						sExcludedCategoriesM = sExcludedCategoriesM.substring(0, sExcludedCategoriesM.length()-1);
					
					m_sExcludedCategoriesA = sExcludedCategoriesA;
					m_sExcludedCategoriesD = sExcludedCategoriesD;
					m_sExcludedCategoriesT = sExcludedCategoriesT;
					m_sExcludedCategoriesM = sExcludedCategoriesM;
				}
				
				// Update the product key
				if(App.DB != null && cInfo.m_sProductCode != null && cInfo.m_sProductCode.length() > 0)
				{
					App.DB.setPrefStr("clProductCode", cInfo.m_sProductCode);
					App.DB.setPrefLong("clRegistered", cInfo.m_bRegistered ? 1 : 0);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "checkConduitsForSync()", e);
		}
	}
	
	private boolean isWebChanged()
	{
		boolean bTmp = false;
		
		try
		{
			// Disable sending while reading the status
			m_cHost.EnableSending(false);
			ClxPPPStatus status = m_cHost.GetStatusPacket();
			if(status != null)
			{
				// Any difference from the saved web sync time, earlier or later, counts as
				// changed. A missing status packet reports unchanged.
				if(status.m_dtLastFileUpdatedTime.getTime() != m_lLastSyncTimeWeb)
					bTmp = true;
			}
			else
			{
				Log.d("PPPSync", "isWebChanged() - failed to retrieve status packet");
			}
			
			// Turn sending on again
			m_cHost.EnableSending(true);
			
			Log.d("PPPSync", "isWebChanged() returning " + Boolean.valueOf(bTmp).toString());
		}
		catch(Exception ex)
		{
	    	Log.e("PPPSync", "isWebChanged()", ex);
		}
		
		return(bTmp);
	}

	private void logSettings()
	{
    	if(m_lLastSyncTime != 0)
    	{
	    	Date dtTmp = new Date(m_lLastSyncTime);
	    	Log.d("PPPSync", "[Settings] Last Sync Time: " + Helper.ConvertDate(dtTmp, 1, false));
    	}
    	else
    		Log.d("PPPSync", "[Settings] Last Sync Time: Never");
    	
    	Log.d("PPPSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
    	Log.d("PPPSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
    	Log.d("PPPSync", "[Settings] Purge and Reload: " + String.valueOf(m_bPurgeHH));
    	Log.d("PPPSync", "[Settings] Login Name: " + m_sUsername);
    	Log.d("PPPSync", "[Settings] Company Code: " + m_sCompanyCode);
    	Log.d("PPPSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
    	Log.d("PPPSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar); 	
	}
	
	public interface PPPSyncCallback
	{
		/**
		 * Notifies us of the current stage of syncing and the overall completion 0-100.
		 * @param iStage The current sync stage.
		 * @param iTotal The overall progress of our syncing between 0 and 100.
		 */
		public void onStage(int iStage, int iTotal);
		
		/**
		 * Notifies us that the syncing process has completed.
		 */
		public void onComplete();
	}
	
	private void updateDisplay(int iStage, int iPercent)
	{
		// Progress is dropped when no callback is registered.
		if(m_cSyncCallback != null)
			m_cSyncCallback.onStage(iStage, iPercent);
	}
	
	private void updateDisplay(int iStage, int iNum, int iTotal)
	{
		int iPercent = calculatePercent(iStage, iNum, iTotal);
		updateDisplay(iStage, iPercent);
	}
	
	/**
	 * Maps progress within one stage onto the overall 0-100 bar. Stage 2 in mode 0 with iNum 50 of
	 * iTotal 100 gives 50% of the 20-to-25 span, so (5 * 50 / 100) + 20 = 22. An iStage outside
	 * 0-13 throws on the first array read and ends up returning 0.
	 */
	private int calculatePercent(int iStage, int iNum, int iTotal)
	{
		try
		{
			int iPercent = 0;
			int iStageTo = 0;
			int iStageFrom = m_Stages[iStage];
			
			// Calculate overall percentage completion
			if(iTotal > 0)
				iPercent = (int)((iNum * 100) / iTotal);
			
			// Check the current display mode
			if(m_iStageMode == 1)
				iStageFrom = m_StagesNoAndroid[iStage];
			else if(m_iStageMode == 2)
				iStageFrom = m_StagesWifiToAndroid[iStage];
			
			// Obtain the percent the next stage starts at
			if(iStage+1 < m_Stages.length)
			{
				if(m_iStageMode == 1)
					iStageTo   = m_StagesNoAndroid[iStage+1];
				else if(m_iStageMode == 2)
					iStageTo   = m_StagesWifiToAndroid[iStage+1];
				else
					iStageTo   = m_Stages[iStage+1];
			}
			else
				iStageTo = 100; // They're on the last stage so they're complete
			
			// Scale the stage's progress into the range between this stage and the next
			if(iPercent > 0)
				iPercent = ((iStageTo - iStageFrom) * iPercent / 100) + iStageFrom;
			else
				iPercent = iStageFrom;
			
			return(iPercent);
		}
		catch(Exception ex)
		{
			Log.e("PPPSync", "calculatePercent()", ex);
			return(0);
		}
	}
}
