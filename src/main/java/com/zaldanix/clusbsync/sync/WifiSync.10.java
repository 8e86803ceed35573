package com.zaldanix.clusbsync.sync;

import android.content.Context;
import android.os.Build;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.BluetoothDeviceHelper;
import com.zaldanix.clusbsync.helpers.BluetoothSocketHelper;
import com.zaldanix.clusbsync.helpers.Log;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class WifiSync
{
    protected Context       m_cContext;
    protected PPPSync       m_cPPPSync = null;
    
    protected boolean       m_bStageCompleteList = false; // Set once the record list stage is done
    protected boolean       m_bStageCompleteUpdateA = false; // Set once the contact updates are processed
    protected boolean       m_bStageCompleteUpdateD = false; // Set once the event updates are processed
    protected boolean       m_bStageCompleteUpdateT = false; // Set once the todo updates are processed
    protected boolean       m_bStageCompleteUpdateM = false; // Set once the memo updates are processed
    protected boolean       m_bStageCompleteUpdateH = false; // Set once the history updates are processed
    protected boolean       m_bStageCompleteUpdateO = false; // Set once the opportunity updates are processed
    
    public WifiSyncCallback m_cSyncCallback = null;
    protected String        m_sSource = null; // Source name reported by the client
    protected int           m_iBuildNum = 0; // Build number reported by the client
    protected int           m_iOS = 0; // OS reported by the client
    
    /**
     * Static, so it is shared by every WifiSync instance. It reads 0 until something sets it.
     */
    private static long m_lLastClxWifiCommandTime = 0;

    public interface WifiSyncCallback
    {
        public void onStage(int iStage, int iPercentComplete);
        public void onComplete();

        public static final int STAGE_PROCESS_CHANGES_CONTACTS = 1;
        public static final int STAGE_PROCESS_CHANGES_EVENTS = 2;
        public static final int STAGE_PROCESS_CHANGES_TODOS = 3;
        public static final int STAGE_PROCESS_CHANGES_MEMOS = 4;
        public static final int STAGE_PROCESS_CHANGES_HISTORY = 5;
        public static final int STAGE_PROCESS_CHANGES_OPPORTUNITIES = 6;
        public static final int STAGE_SYNC_TO_ANDROIDDB = 7;
        public static final int STAGE_SYNC_FROM_ANDROIDDB = 8;
    }

    /**
     * Returns the header line followed by one newline-prefixed row per memo. When clPPPIDList has
     * entries, only those IDs are fetched in list order and iStart/iLimit are ignored. Otherwise
     * records are paged from iStart with iLimit. Each ID must parse as a long, or
     * NumberFormatException is thrown.
     */
    protected String getMemoList(boolean bGetIds, long lLastSyncTime, ArrayList<String> clPPPIDList, int iStart, int iLimit)
    {
        String sData = "";
        ArrayList<PPPSync.FieldInfo> arFieldList = new ArrayList<PPPSync.FieldInfo>(); 
        StringBuffer cSB = new StringBuffer();
        boolean bContinue = false;
        int iTotalMemos = 0;
        int iCurrentMemo = 0;
        int iNextMemo = 0;
        int i;
        
        cSB.append(m_cPPPSync.getHeaders(77, bGetIds));
        m_cPPPSync.initializeFieldList(77, arFieldList, bGetIds);
    
        int iNumFields = arFieldList.size();
        for(i = 0; i < iNumFields; i++)
        {
            PPPSync.FieldInfo cFieldInfo = arFieldList.get(i);
            if(cFieldInfo.m_iFieldType == 6)
                cFieldInfo.m_iFlag = 1; 
        }
        
        if(clPPPIDList != null && clPPPIDList.size() > 0)
            iTotalMemos = clPPPIDList.size();
        
        Log.d("WifiSync", "Getting memos since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        
        if(iTotalMemos > 0)
        {
            bContinue = m_cPPPSync.getMemo(Long.parseLong(clPPPIDList.get(0)), arFieldList);
            iNextMemo = 1;
        }
        else
        {
            if(bGetIds)
                bContinue = m_cPPPSync.getNextMemoId(true, arFieldList, iStart, iLimit);
            else
                bContinue = m_cPPPSync.getNextMemo(true, arFieldList, iStart, iLimit);
        }
        
        while(bContinue)
        {
            iCurrentMemo++;
            
            if(iCurrentMemo % 50 == 0 && !bGetIds)
                Log.d("WifiSync", "On Record " + i + " (buffer size: " + cSB.length() + ")");
            
            // Stop early on a full sync once the buffer gets too large
            if(m_iOS == 1 && m_iBuildNum >= 5045 && lLastSyncTime == 0)
            {
                // The check runs before the append, so the record already read when the limit
                // trips is not in the result. The limit counts chars, and the buffer can pass
                // 500000 by up to one row.
                if(cSB.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + cSB.length() + " bytes)");
                    break;
                }
            }
            
            cSB.append("\n");
            cSB.append(convertFieldListToString(arFieldList));

            // Reset all field data before reading the next record
            for(i = 0; i < iNumFields; i++)
                arFieldList.get(i).m_sData = null;
            
            if(iTotalMemos > 0)
            {
                if(iNextMemo < iTotalMemos)
                {
                    bContinue = m_cPPPSync.getMemo(Long.parseLong(clPPPIDList.get(iNextMemo)), arFieldList);
                    iNextMemo++;
                }
                else
                    bContinue = false;
            }
            else
            {
                if(bGetIds)
                    bContinue = m_cPPPSync.getNextMemoId(false, arFieldList);
                else
                    bContinue = m_cPPPSync.getNextMemo(false, arFieldList);
            }
        }
        sData = cSB.toString();
     
        return(sData);
    }

    /**
     * Same flow as getMemoList, for history records. The iTotalMemos and iNextMemo counters here
     * count history records.
     */
    protected String getHistoryList(boolean bGetIds, long lLastSyncTime, ArrayList<String> clPPPIDList, int iStart, int iLimit)
    {
        String sData = "";
        ArrayList<PPPSync.FieldInfo> arFieldList = new ArrayList<PPPSync.FieldInfo>(); 
        StringBuffer cSB = new StringBuffer();
        boolean bContinue = false;
        int iTotalMemos = 0;
        int iCurrentMemo = 0;
        int iNextMemo = 0;
        int i;
        
        cSB.append(m_cPPPSync.getHeaders(72, bGetIds));
        m_cPPPSync.initializeFieldList(72, arFieldList, bGetIds);
    
        int iNumFields = arFieldList.size();
        for(i = 0; i < iNumFields; i++)
        {
            PPPSync.FieldInfo cFieldInfo = arFieldList.get(i);
            if(cFieldInfo.m_iFieldType == 6)
                cFieldInfo.m_iFlag = 1; 
        }
        
        if(clPPPIDList != null && clPPPIDList.size() > 0)
            iTotalMemos = clPPPIDList.size();
        
        Log.d("WifiSync", "Getting history since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        
        if(iTotalMemos > 0)
        {
            bContinue = m_cPPPSync.getHistory(Long.parseLong(clPPPIDList.get(0)), arFieldList);
            iNextMemo = 1;
        }
        else
        {
            if(bGetIds)
                bContinue = m_cPPPSync.getNextHistoryId(true, arFieldList, iStart, iLimit);
            else
                bContinue = m_cPPPSync.getNextHistory(true, arFieldList, iStart, iLimit);
        }
        
        while(bContinue)
        {
            iCurrentMemo++;
            
            if(iCurrentMemo % 50 == 0 && !bGetIds)
                Log.d("WifiSync", "On Record " + i + " (buffer size: " + cSB.length() + ")");
            
            // Stop early on a full sync once the buffer gets too large
            if(m_iOS == 1 && m_iBuildNum >= 5045 && lLastSyncTime == 0)
            {
                if(cSB.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + cSB.length() + " bytes)");
                    break;
                }
            }
            
            cSB.append("\n");
            cSB.append(convertFieldListToString(arFieldList));

            // Reset all field data before reading the next record
            for(i = 0; i < iNumFields; i++)
                arFieldList.get(i).m_sData = null;
            
            if(iTotalMemos > 0)
            {
                if(iNextMemo < iTotalMemos)
                {
                    bContinue = m_cPPPSync.getHistory(Long.parseLong(clPPPIDList.get(iNextMemo)), arFieldList);
                    iNextMemo++;
                }
                else
                    bContinue = false;
            }
            else
            {
                if(bGetIds)
                    bContinue = m_cPPPSync.getNextHistoryId(false, arFieldList);
                else
                    bContinue = m_cPPPSync.getNextHistory(false, arFieldList);
            }
        }
        sData = cSB.toString();
     
        return(sData);
    }
    
    /**
     * Same flow as getMemoList, for opportunity records.
     */
    protected String getOpportunityList(boolean bGetIds, long lLastSyncTime, ArrayList<String> clPPPIDList, int iStart, int iLimit)
    {
        String sData = "";
        ArrayList<PPPSync.FieldInfo> arFieldList = new ArrayList<PPPSync.FieldInfo>(); 
        StringBuffer cSB = new StringBuffer();
        boolean bContinue = false;
        int iTotalMemos = 0;
        int iCurrentMemo = 0;
        int iNextMemo = 0;
        int i;
        
        cSB.append(m_cPPPSync.getHeaders(79, bGetIds));
        m_cPPPSync.initializeFieldList(79, arFieldList, bGetIds);
    
        int iNumFields = arFieldList.size();
        for(i = 0; i < iNumFields; i++)
        {
            PPPSync.FieldInfo cFieldInfo = arFieldList.get(i);
            if(cFieldInfo.m_iFieldType == 6)
                cFieldInfo.m_iFlag = 1; 
        }
        
        if(clPPPIDList != null && clPPPIDList.size() > 0)
            iTotalMemos = clPPPIDList.size();
        
        Log.d("WifiSync", "Getting opportunities since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        
        if(iTotalMemos > 0)
        {
            bContinue = m_cPPPSync.getOpportunity(Long.parseLong(clPPPIDList.get(0)), arFieldList);
            iNextMemo = 1;
        }
        else
        {
            if(bGetIds)
                bContinue = m_cPPPSync.getNextOpportunityId(true, arFieldList, iStart, iLimit);
            else
                bContinue = m_cPPPSync.getNextOpportunity(true, arFieldList, iStart, iLimit);
        }
        
        while(bContinue)
        {
            iCurrentMemo++;
            
            if(iCurrentMemo % 50 == 0 && !bGetIds)
                Log.d("WifiSync", "On Record " + i + " (buffer size: " + cSB.length() + ")");
            
            // Stop early on a full sync once the buffer gets too large
            if(m_iOS == 1 && m_iBuildNum >= 5045 && lLastSyncTime == 0)
            {
                if(cSB.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + cSB.length() + " bytes)");
                    break;
                }
            }
            
            cSB.append("\n");
            cSB.append(convertFieldListToString(arFieldList));

            // Reset all field data before reading the next record
            for(i = 0; i < iNumFields; i++)
                arFieldList.get(i).m_sData = null;
            
            if(iTotalMemos > 0)
            {
                if(iNextMemo < iTotalMemos)
                {
                    bContinue = m_cPPPSync.getOpportunity(Long.parseLong(clPPPIDList.get(iNextMemo)), arFieldList);
                    iNextMemo++;
                }
                else
                    bContinue = false;
            }
            else
            {
                if(bGetIds)
                    bContinue = m_cPPPSync.getNextOpportunityId(false, arFieldList);
                else
                    bContinue = m_cPPPSync.getNextOpportunity(false, arFieldList);
            }
        }
        sData = cSB.toString();
     
        return(sData);
    }
    
    /**
     * Builds one row with a tab between every pair of fields, even when a field is null, so the
     * column count always matches the headers. For example fields "a", null, "b" give "a\t\tb".
     */
    protected String convertFieldListToString(ArrayList<PPPSync.FieldInfo> clFieldList)
    {
        String sString = null;
        StringBuffer cSB = new StringBuffer();
        int iNumFields = clFieldList.size();
        
        for(int i = 0; i < iNumFields; i++)
        {
            if(i > 0)
                cSB.append("\t");
            
            PPPSync.FieldInfo cFieldInfo = clFieldList.get(i);
            if(cFieldInfo.m_sData != null)
            {
                // Replace any tabs with 0x06 characters
                sString = translateToPC(cFieldInfo.m_sData);
                cSB.append(sString);
            }
        }
        
        return(cSB.toString());
    }

    /**
     * Makes text ready for the tab-separated rows: tabs become char 6 and '&' becomes char 7 so
     * neither clashes with the format, line breaks become a single CR, and NUL chars are dropped.
     * Replacing tabs first matters because the rows are later joined with tabs.
     */
    protected static String translateToPC(String sString)
    {
        String sReturn = sString;
        
        if(sReturn != null)
        {
            sReturn = sReturn.replace("\t", "\06");
            sReturn = sReturn.replace("&", "\07");
            // CRLF must be collapsed before lone LF is handled, otherwise "a\r\nb" would turn into
            // "a\r\rb" instead of "a\rb".
            sReturn = sReturn.replace("\r\n", "\r");
            sReturn = sReturn.replace("\n", "\r");
            sReturn = sReturn.replace("\0", "");
        }
        
        return(sReturn);
    }

    /**
     * Reverses translateToPC, except that every CR becomes LF and removed NULs are not restored.
     * For example "a\r\nb" goes out as "a\rb" and comes back as "a\nb".
     */
    protected static String translateToHH(String sString)
    {
        String sReturn = sString;
        
        if(sReturn != null)
        {
            sReturn = sReturn.replace("\06", "\t");
            sReturn = sReturn.replace("\07", "&");
            sReturn = sReturn.replace("\r", "\n");
        }
        
        return(sReturn);
    }
    
    /** Get the Wifi password */
    public static String getWirelessPassword(Context cContext)
    {
    	return(getWirelessPassword(cContext, App.getPrefLong(cContext, "syncType", 8L)));
    }
    
    /**
     * Returns null when App.DB is null. Sync types 6 and 7 always get a fixed value that is never
     * stored. Any other type reuses the stored password, or creates an 8-character one when none
     * is stored or it is empty.
     */
    public static String getWirelessPassword(Context cContext, long lSyncType)
    {
        String sDeviceName = null;
        Random cRandom = null;

        boolean bUpdateDatabase = true;

        if(App.DB != null)
        {
        	sDeviceName = App.DB.getPrefStr("wifiPassword", null);
            
            // USB and Bluetooth syncs use fixed passwords that are not saved
            if(lSyncType == 6L)
            {
                bUpdateDatabase = false;
                sDeviceName = "usbsync";
            }
            if(lSyncType == 7L)
            {   
                bUpdateDatabase = false;
                sDeviceName = "bluetoothsync";
            }
            
            if(sDeviceName == null || sDeviceName.length() <= 0)
            {
                Log.d("WifiSync","Wifi device name not set, initialize");
                
                cRandom = new SecureRandom();
            }
    
            if(sDeviceName == null || sDeviceName.length() <= 0)
            {
                sDeviceName = "";
                for (int i = 0; i < 8; i++) 
                {
                  // Picks from 26 letters plus 10 digits. Values 0 to 25 map to 'A'-'Z' and 26 to
                  // 35 map to '0'-'9'.
                  int randomInt = cRandom.nextInt(26+10);
                  char nextChar;
                  
                  if (randomInt < 26)
                      nextChar =  (char)('A' + randomInt); 
                  else
                      nextChar = (char)('0' + (randomInt - 26));
                  
                  // Avoid the letter O and the digit 0
                  if(nextChar == 'O')
                      nextChar = 'P';
                  else if(nextChar == '0')
                      nextChar = '1';
                  
                  // Because O is swapped for P and 0 for 1, P and 1 each come up twice as often as
                  // any other symbol.
                  sDeviceName += nextChar;
                }
            }
            
            // Do not save password if we are doing USB or bluetooth
            if(bUpdateDatabase)
            {
	            // Save the name back to the database
	            App.DB.setPrefStr("wifiPassword", sDeviceName);
	            Log.d("WifiSync","Saving Wifi Device Name: " + sDeviceName);
            }
        }
        
        // Trimmed only on return. The stored value keeps any surrounding spaces.
        if(sDeviceName != null)
            sDeviceName = sDeviceName.trim();
        
        return(sDeviceName);
    }
    
    protected static String getFriendlyDeviceName(Context cContext)
    {
        String sReturn = null;
        String sGMailEmail = null;
        String sEmail = null;
        ContactsSync.ClxAccount[] aAccounts = ContactsSync.getAccounts(cContext);
        
        if(aAccounts != null)
        {
            int iSize = aAccounts.length;
            for(int i = 0; i < iSize; i++)
            {
                if(aAccounts[i].sAccountName != null)
                {
                    if(aAccounts[i].sAccountName.toLowerCase().indexOf("@gmail.com") >= 0 && sGMailEmail == null)
                        sGMailEmail = aAccounts[i].sAccountName;
                    if(aAccounts[i].sAccountName.toLowerCase().indexOf("@") >= 0 && sEmail == null)
                        sEmail = aAccounts[i].sAccountName;
                }
            }
        }
        
        if(sGMailEmail != null)
            sReturn = sGMailEmail;
        
        // No gmail account found but we found another email
        if((sReturn == null || sReturn.length() <= 0) && sEmail != null)
            sReturn = sEmail;
        
        if(sReturn == null || sReturn.length() == 0)
            sReturn = Build.MODEL;
            
        return(sReturn);
    }

    /**
     * A lower percent than last time is only logged. It is still stored and passed to the
     * callback.
     */
    protected void updateDisplay(int iStage, int iStagePercent)
    {
        int iPercentComplete = calculatePercent(iStage, iStagePercent);
        
        if(iPercentComplete != m_iLastPercent)
            Log.d("WifiSync", "updateDisplay() new percent: " + iPercentComplete);
        if(iPercentComplete < m_iLastPercent)
            Log.d("WifiSync", "updateDisplay(" + iStage + ", " + iPercentComplete + ") lower percent than before (" + m_iLastPercent + ")");
        m_iLastPercent = iPercentComplete;
        
        if(m_cSyncCallback != null)
            m_cSyncCallback.onStage(iStage, iPercentComplete);
    }
    
    private int m_iLastPercent = 0;
    /**
     * Weights: 40 for the list stage plus 10 for each of the six record types, 100 in total. A
     * record type's 10 is counted whole when its flag is set, or in proportion to iStagePercent
     * when it is also the current stage. A stage whose flag is not yet set adds nothing, and the
     * two Android DB stages carry no weight.
     */
    protected int calculatePercent(int iStage, int iStagePercent)
    {
        int iPercentComplete = 0;
        int iStageCurrentWeight = 0;
        
        int PERCENT_SEGMENT_GENERATING_LIST = 40; // Size of the section that produces the list of records
        int PERCENT_SEGMENT_PROCESS_EDITS = 10; // Size of each record type's processing section
        
        if(m_bStageCompleteList)
            iPercentComplete += PERCENT_SEGMENT_GENERATING_LIST;
        
        if(m_bStageCompleteUpdateA)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_CONTACTS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }

        if(m_bStageCompleteUpdateD)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_EVENTS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateT)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_TODOS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateM)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_MEMOS)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateH)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_HISTORY)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(m_bStageCompleteUpdateO)
        {
            if(iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_OPPORTUNITIES)
                iStageCurrentWeight = PERCENT_SEGMENT_PROCESS_EDITS;
            else
                iPercentComplete += PERCENT_SEGMENT_PROCESS_EDITS;
        }
        
        if(iStageCurrentWeight > 0)
        {
            int iCurrentPercentTemp = iStagePercent;
            // Integer math truncates. For example, with the list done, contacts done and events
            // flagged at 50%: 40 + 10 + (50 * 10) / 100 = 55. At 15% the events share is 1, not
            // 1.5.
            int iProgressWeighted = ( iCurrentPercentTemp * iStageCurrentWeight ) / 100;
            
            if(iStageCurrentWeight > 0 && iCurrentPercentTemp > 0)
                iPercentComplete += iProgressWeighted;
        }
        
        // Clamped because every set flag adds its full share regardless of order.
        if(iPercentComplete > 100)
            iPercentComplete = 100;
        
        return(iPercentComplete);
    }

    public interface WifiSyncStartListener
    {
        public void onSyncStart();
        public void onStopListening();
        public void onPairedDevice();
    };

    /**
     * True unless the client source name contains "palm" in any case. A null source also gives
     * true.
     */
    protected boolean useOneCategoryForAllConduits()
    {
        boolean bReturn = false;
        
        if(m_sSource == null || m_sSource.toLowerCase().indexOf("palm") < 0)
            bReturn = true;
        
        return(bReturn);
    }
    
    public static String ipToString(int i)
    {
        String sReturn = "";
        
        sReturn += ((i >>  0) & 0xFF);
        sReturn += ".";
        sReturn += ((i >>  8) & 0xFF);
        sReturn += ".";
        sReturn += ((i >>  16) & 0xFF);
        sReturn += ".";
        sReturn += ((i >>  24) & 0xFF);
        
        return(sReturn);
    }
    
    /**
     * Stored per SSID under "wifiIPInfo" + SSID. Empty or null values are ignored, so this never
     * clears an entry.
     */
    public static void setWifiIPInfo(String sSSID, String sIPInfo)
    {
        if(sSSID != null && sSSID.length() > 0 && sIPInfo != null && sIPInfo.length() > 0 && App.DB != null)
            App.DB.setPrefStr("wifiIPInfo" + sSSID, sIPInfo);
        
        return;
    }

    public static String getWifiIPInfo(String sSSID)
    {
        String sIPInfo = null;
        
        if(sSSID != null && sSSID.length() > 0 && App.DB != null)
            sIPInfo = App.DB.getPrefStr("wifiIPInfo" + sSSID, null);
        
        return(sIPInfo);
    }
    
    /**
     * False when Wi-Fi is off or not connected, or when nothing is stored for this SSID. A null
     * current IP differs from any stored value.
     */
    public static boolean isWifiIPDifferent(Context cContext)
    {
        boolean bDifferent = false;
        
        if(App.isWifiEnabled(cContext) && App.isWifiConnected(cContext))
        {
            String sIP = getIPAddress(cContext);
            String sSSID = getWifiSSID(cContext);
            String sIPLast = getWifiIPInfo(sSSID);
        
            if(sIPLast != null && !sIPLast.equalsIgnoreCase(sIP))
                bDifferent = true;
        }
        
        return(bDifferent);
    }
    
    /**
     * The RFCOMM service UUID that the connection targets. The receiving side must advertise the
     * same UUID.
     */
    protected static final UUID BLUETOOTH_UUID_SECURE_LISTENER   = new UUID(-6933349434877591472L, -4875117561748615275L);
    
    /**
     * Blocks for connection attempts plus up to two one-second waits, so keep it off the UI
     * thread. Each of the 3 rounds tries the stored device first, then every bonded device.
     * Returns false at once per round when the adapter is null.
     */
    public static boolean startPCBluetoothSync()
    {
        boolean bSuccess = false;
        String sAddress = null;
        
        if(App.DB != null)
            sAddress = App.DB.getPrefStr("bluetoothDeviceAddress", null);
        
        Log.d("WifiSync", "startPCBluetoothSync() START");
        for(int i = 0; i < 3 && !bSuccess; i++) // Only trying a fixed number of times
        {
            // Wait between the tries, but none before the first
            if(i > 0)
            {
                Log.d("WifiSync", "startPCBluetoothSync() On try #" + (i + 1));
                try
                {
                    // An interrupt is swallowed and the next round still runs.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // Empty
                }
            }
            
            if(DejaLink.m_bluetoothAdapter != null)
            {
                if(sAddress != null)
                {
                    try
                    {
                        Log.d("WifiSync", "Sending broadcast to last connected bluetooth device: " + sAddress);
                        BluetoothDeviceHelper device = DejaLink.m_bluetoothAdapter.getRemoteDevice(sAddress);
                        bSuccess = sendPCBroadcastToDevice(device);
                    }
                    catch(Exception e)
                    {
                        // If the last device can't be reached, continue with the others
                        Log.d("WifiSync", "startPCBluetoothSync() - Last device not available, scanning others");
                    }
                }
                else
                    Log.d("WifiSync", "No stored bluetooth address for last sync, scanning others");
                
                if(!bSuccess)
                {
                    Log.d("WifiSync", "Looping through available devices and sending broadcast to each");
                    ArrayList<BluetoothDeviceHelper> pairedDevices = DejaLink.m_bluetoothAdapter.getBondedDevices();
                    int iNumDevices = pairedDevices.size();
                    Log.d("WifiSync", "Found " + iNumDevices + " paired bluetooth devices");
                    
                    if(Log.isEnabled())
                    {
                        for(int iDevice = 0; iDevice < iNumDevices; iDevice++) 
                        { 
                            BluetoothDeviceHelper device = pairedDevices.get(iDevice);
                            Log.d("WifiSync", "Device: " + device.getName() + " [" + device.getAddress() + "]");
                        }
                    }
                    
                    // The stored device can be tried again here if it is also bonded.
                    for(int iDevice = 0; iDevice < iNumDevices; iDevice++) 
                    { 
                        BluetoothDeviceHelper device = pairedDevices.get(iDevice);
                        bSuccess = sendPCBroadcastToDevice(device);
                        // Return at the first device that works instead of trying all of them
                        if(bSuccess)
                        {
                            Log.d("WifiSync", "Device succeeded: " + device.getName() + " [" + device.getAddress() + "]");
                            break;
                        }
                    }
                }
            }
        }

        Log.d("WifiSync", "startPCBluetoothSync() DONE");
        
        return(bSuccess);
    }
    
    /**
     * Sends this device's Bluetooth address to the PC over RFCOMM. Returns true only after the
     * write and both closes succeed. Any exception is logged and returns false.
     */
    private static boolean sendPCBroadcastToDevice(BluetoothDeviceHelper device)
    {
        boolean bSuccess = false;
        BluetoothSocketHelper btClientSocket = null;
        OutputStream dos = null;
        
        try
        {
            btClientSocket = device.createRfcommSocketToServiceRecord(BLUETOOTH_UUID_SECURE_LISTENER);
            // This next line will block until the PC accepts the socket connection
            btClientSocket.connect();
            
            OutputStream cStream = btClientSocket.getOutputStream();
            dos = cStream;

            Log.d("WifiSync", "sendPCBroadcastToDevice() Sending start sync message to PC (" + device.getName() + ") [" + device.getAddress() + "]");
            String sMessage = DejaLink.m_bluetoothAdapter.getAddress();
            if(App.GetSdkVersion() >= 23 || sMessage == null || sMessage.equalsIgnoreCase("02:00:00:00:00:00") ) // Android 6+ may not return our own address, so use the last one stored
            {        
                String sLastAddress = App.getPrefStr("bluetoothAddress");
                if(sLastAddress == null || sLastAddress.length() <= 0)
                    Log.d("WifiSync","Unknown bluetooth address, must start sync from PC at least once");
                else
                    sMessage = sLastAddress;
            }
            
            // If no stored address exists, the adapter's value is sent unchanged. If that value is
            // null, getBytes throws and the catch reports failure.
            dos.write(sMessage.getBytes());
            dos.close();
            dos = null;

            btClientSocket.close();
            bSuccess = true;
        }
        catch(Exception e)
        {
            String errorMessage = "sendPCBroadcastToDevice() device: " + device.getName() + " [" + device.getAddress() + "]";
            Log.e("WifiSync", errorMessage, e);

            // Clean up whatever is still open
            try
            {
                if(dos != null)
                    dos.close();
                if(btClientSocket != null)
                    btClientSocket.close();
            }
            catch(Exception e2)
            {
                // Empty
            }
        }
        
        return(bSuccess);
    }

    /**
     * Always returns true at once. The real outcome reaches cOnCompleteCallback on the new thread
     * as 1 for success or 0 for failure.
     */
    public static boolean startPCBluetoothSyncThread(final DejaLink.GenericCallback cOnCompleteCallback)
    {
        Thread cThread;
        boolean bSuccess = true;
        
        cThread = new Thread(new Runnable()
        {
            public void run()
            {
                boolean bSuccess = startPCBluetoothSync();
                if(cOnCompleteCallback != null)
                {
                    if(bSuccess)
                        cOnCompleteCallback.onComplete(1);
                    else
                        cOnCompleteCallback.onComplete(0);
                }
            }
        });
        
        cThread.start();
        
        return(bSuccess);
    }

    /**
     * Accepts exactly one letter, in either case. The letters match the stage flags A, D, T, M, H,
     * O. Any other input gives 0.
     */
    protected int conduitStringToRecordType(String sConduit)
    {
        int iType = 0;
     
        if(sConduit != null && sConduit.length() == 1)
        {
            if(sConduit.equalsIgnoreCase("A"))
                iType = 1;
            else if(sConduit.equalsIgnoreCase("D"))
                iType = 2;
            else if(sConduit.equalsIgnoreCase("T"))
                iType = 3;
            else if(sConduit.equalsIgnoreCase("M"))
                iType = 4;
            else if(sConduit.equalsIgnoreCase("H"))
                iType = 7;
            else if(sConduit.equalsIgnoreCase("O"))
                iType = 9;
        }
        
        return(iType);
    }
    
    /**
     * Returns 0 when there is no PPPSync instance.
     */
    protected long getRecordID(int iRecordType, String sPPPID)
    {
        long lId = 0;

        if(m_cPPPSync != null)
            lId = m_cPPPSync.getAutoIdFromPPPId(iRecordType, sPPPID);
        
        return(lId);
    }
    
    public static long getLastWifiCommandTime()
    {
        return(m_lLastClxWifiCommandTime);
    }
    
    private Context getContext()
    {
        return(m_cContext);
    }
    
    /**
     * Any one test is enough: a PC build number from 2 to 5999, a product code containing "50", or
     * debugShowMore set to 1.
     */
    private static boolean isCL50(Context cContext)
    {
        boolean bReturn = false;
    
        long lBuildNumber = App.getPrefLong(cContext, "pcBuildNum");
        String sProductCode = App.getPrefStr(cContext, "clProductCode");

        if(lBuildNumber > 1 && lBuildNumber < 6000)
            bReturn = true;
    
        if(sProductCode != null && sProductCode.indexOf("50") >= 0)
            bReturn = true;
    
        // Debug flag forces true
        if(App.getPrefLong(cContext, "debugShowMore") == 1)
            bReturn = true;
    
        return bReturn;
    }
    
    /** Starts the AutoSyncWorker. */
    public static void startWifiDelayedBroadcastTimer(Context cContext)
    {
        AutoSyncWorker.startAutoSyncWorker(cContext);
    }


}
