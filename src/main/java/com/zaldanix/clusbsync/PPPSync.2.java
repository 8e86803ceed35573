/*
 * Runs a two-way sync between a PPP host service and the local database, and reports progress
 * through a callback. checkConduitsForSync reads the host's ID packet to set the per-type enable
 * flags and excluded category lists. processChangesFromWeb walks the conduits A, D, T and M,
 * feeding each numbered packet after the last saved one to processUpdatePacket, and records the
 * highest packet reached. After ten packets of one type it sets a restart flag and saves resume
 * state. processChangesFromHH then sends local records per enabled type, and cancel() sets a flag
 * that every loop polls.
 */
package com.zaldanix.clusbsync;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketInfo;
import com.zaldanix.ppp.ClxPPPStatus;
import com.zaldanix.ppp.ClxStringToken;
import com.zaldanix.ppp.Helper;
import java.util.Date;

public class PPPSync {
    private static final String TAG = "PPPSync";
    
    /**
     * Host connection used for every packet, record and status call; it must be set before any
     * sync method runs, or each call ends in the caught exception path.
     */
    private ClxPPPHostService m_cHost = null;
    private String m_sUsername = null;
    private String m_sCompanyCode = null;
    /**
     * Compared against the status packet's last-file-updated time in isWebChanged; any difference
     * counts as a web change.
     */
    private long m_lLastSyncTimeWeb = 0;
    protected long m_lLastSyncTime = 0;
    /**
     * Single last-processed packet number, used instead of the per-type counters below whenever
     * the host reports the current type as unsupported.
     */
    private long m_lLastPacketNumber = 0;
    /**
     * Per-type last-processed packet numbers; processing resumes at the packet after this number
     * and it is updated after every packet so an interruption can resume.
     */
    private long m_lLastPacketNumberA = 0;
    private long m_lLastPacketNumberD = 0;
    private long m_lLastPacketNumberT = 0;
    private long m_lLastPacketNumberM = 0;
    /**
     * Resume state for a service restart: the lowest packet number seen when the ten-packet limit
     * hit, and the conduit character it hit on; both are cleared once that conduit finishes
     * without another restart.
     */
    private long m_lRestartOldLowPacket = 0;
    private long m_lRestartOnType = 0;
    private boolean m_bRereadPC = false;
    private boolean m_bRereadHH = false;
    private boolean m_bPurgeHH = false;
    /**
     * Enable flags per conduit, defaulting to true; checkConduitsForSync only ever clears them,
     * and the purge and handheld passes skip disabled types.
     */
    private boolean m_bSyncA = true;
    private boolean m_bSyncD = true;
    private boolean m_bSyncT = true;
    private boolean m_bSyncM = true;
    private boolean m_bWaitForPC = false;
    private boolean m_bCancel = false;
    /**
     * When true, processChangesFromWeb trusts the host's lowest packet number over a saved number
     * that is ahead of it.
     */
    private boolean m_bLastSyncSucceeded = false;
    private boolean m_bRestartingService = false;
    /**
     * Set when a purge command was applied; it stops processChangesFromHH from calling
     * syncFromAndroidDb.
     */
    private boolean m_bPurged = false;
    
    protected boolean m_bSyncToAndroidContact = false;
    protected boolean m_bSyncToAndroidCalendar = false;
    
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync m_cCalendarSync = null;
    
    /**
     * When true, packets are read from number 1 and old packets are not removed on the host.
     */
    private boolean DEBUG_READ_ALL_PACKETS = false;
    private int m_iSyncedRecordsToHH = 0;
    
    private String m_sExcludedCategoriesA = null; //a semi-colon separated list
    private String m_sExcludedCategoriesD = null; //a semi-colon separated list
    private String m_sExcludedCategoriesT = null; //a semi-colon separated list
    private String m_sExcludedCategoriesM = null; //a semi-colon separated list
    
    public PPPSyncCallback m_cSyncCallback = null;
    /**
     * Selects which stage table calculatePercent reads; any value other than 1 or 2 uses m_Stages.
     */
    protected int m_iStageMode = 0; //0=default stages, 1=no android stages, 2=wifi to android
    
    /**
     * Starting percentage of each progress stage, indexed by stage number 0 to 13; a stage's range
     * runs up to the next entry. Stages 1-4 cover web types A, D, T, M and 7-10 cover the handheld
     * pass.
     */
    private final int[] m_Stages = new int[] {0, 10, 20, 25, 30, 35, 45, 55, 64, 72, 80, 88, 94, 100};
    private final int[] m_StagesNoAndroid = new int[] {0, 10, 20, 30, 40, 50, 55, 55, 66, 76, 86, 94, 100, 100};
    /**
     * All stages below the last map to 0 here, so every stage range is empty and progress stays at
     * 0 until stage 13 reports 100.
     */
    private final int[] m_StagesWifiToAndroid = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100};
    private int m_iPacketsSyncedToPC = 0;
    
    /**
     * Sets the cancel flag polled by the packet, record and conduit loops, then forwards the
     * cancel to the Android contact and calendar helpers when present; it does not stop work that
     * is already inside a call.
     */
    public void cancel() {
        try {
            Log.d(TAG, "cancel()");
            
            m_bCancel = true;
            
            if (m_cContactsSync != null)
                m_cContactsSync.cancel();
            
            if (m_cCalendarSync != null)
                m_cCalendarSync.cancel();
        } catch (Exception ex) {
            Log.e(TAG, "cancel()", ex);
        }
    }
    
    public boolean isCanceling() {
        return (m_bCancel);
    }
    
    /**
     * A conduit is disabled when its letter is absent from the ID packet's conduit string, e.g.
     * "ADT" disables only memos.
     */
    private void checkConduitsForSync() {
        try {
            ClxPPPPacketInfo info = m_cHost.GetIDPacketInfo(true);
            
            if (info != null) {
                if (info.m_sConduits.indexOf('A') < 0) {
                    m_bSyncA = false;
                    Log.d(TAG, "CheckConduitsForSync() - Not syncing contacts");
                }
                
                if (info.m_sConduits.indexOf('D') < 0) {
                    m_bSyncD = false;
                    Log.d(TAG, "CheckConduitsForSync() - Not syncing events");
                }
                
                if (info.m_sConduits.indexOf('T') < 0) {
                    m_bSyncT = false;
                    Log.d(TAG, "CheckConduitsForSync() - Not syncing todos");
                }
                
                if (info.m_sConduits.indexOf('M') < 0) {
                    m_bSyncM = false;
                    Log.d(TAG, "CheckConduitsForSync() - Not syncing memos");
                }
                
                //filter out the categories based on type
                String sExcludeA = "";
                String sExcludeD = "";
                String sExcludeT = "";
                String sExcludeM = "";
                String sExcludedCategories = info.m_sExcludedCategories;
                // Entries look like a type letter, one separator character and a name. For example
                // "A:Work,A:Home,D:Trip" gives A = "Work;Home", D = "Trip", and T and M null. When
                // the list is null or empty, the previous excluded lists are left unchanged.
                if (sExcludedCategories != null && !sExcludedCategories.equals("")) {
                    ClxStringToken token = new ClxStringToken(sExcludedCategories, ',');
                    
                    while (token.hasMoreTokens()) {
                        String sCategory = token.getNextToken();
                        // Entries whose first character is not A, D, T or M fall through the
                        // switch and are ignored.
                        char type = sCategory.charAt(0);
                        String sName = sCategory.substring(2);
                        
                        switch ((int)type) {
                        case 'A':
                            sExcludeA += sName + ";";
                            break;
                        case 'D':
                            sExcludeD += sName + ";";
                            break;
                        case 'T':
                            sExcludeT += sName + ";";
                            break;
                        case 'M':
                            sExcludeM += sName + ";";
                            break;
                        }                        
                    }
                    
                    //remove the trailing semi-colon
                    sExcludeA = sExcludeA.length() > 0 ? sExcludeA.substring(0, sExcludeA.length() - 1) : null;
                    sExcludeD = sExcludeD.length() > 0 ? sExcludeD.substring(0, sExcludeD.length() - 1) : null;
                    sExcludeT = sExcludeT.length() > 0 ? sExcludeT.substring(0, sExcludeT.length() - 1) : null;
                    sExcludeM = sExcludeM.length() > 0 ? sExcludeM.substring(0, sExcludeM.length() - 1) : null;
                    
                    m_sExcludedCategoriesA = sExcludeA;
                    m_sExcludedCategoriesD = sExcludeD;
                    m_sExcludedCategoriesT = sExcludeT;
                    m_sExcludedCategoriesM = sExcludeM;
                }
                
                // The product code and registration flag are stored only when a non-empty product
                // code arrived, so an empty code keeps the previously stored values.
                if (App.DB != null) {
                    if (info.m_sProductCode != null && info.m_sProductCode.length() > 0) {
                        App.DB.setPrefStr("clProductCode", info.m_sProductCode);
                        App.DB.setPrefLong("clRegistered", (info.m_bRegistered)?1L:0L);
                    }                    
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "checkConduitsForSync()", ex);
        }
    }
    
    /**
     * Returns true only when a status packet was read and its last-file-updated time differs from
     * the last web sync time; a missing status packet or an exception yields false.
     */
    private boolean isWebChanged() {
        boolean bResult = false;
        
        try {
            // Sending is turned off around the status request and turned back on after it.
            m_cHost.EnableSending(false);
            
            ClxPPPStatus status = m_cHost.GetStatusPacket();
            if (status != null) {
                if (status.m_dtLastFileUpdatedTime.getTime() != m_lLastSyncTimeWeb)
                    bResult = true;
            } else {
                Log.d(TAG, "isWebChanged() - failed to retrieve status packet");
            }
            
            m_cHost.EnableSending(true);
            
            Log.d(TAG, "isWebChanged() returning " + ((Boolean)bResult).toString());
        } catch (Exception ex) {
            Log.e(TAG, "isWebChanged()", ex);
        }
        
        return (bResult);
    }
    
    private void logSettings() {
        if (m_lLastSyncTime != 0)
            Log.d(TAG, "[Settings] Last Sync Time: " + Helper.ConvertDate(new Date(m_lLastSyncTime), 1, false));
        else
            Log.d(TAG, "[Settings] Last Sync Time: Never");
        
        Log.d(TAG, "[Settings] Reread HH: " + ((Boolean)m_bRereadHH).toString());
        Log.d(TAG, "[Settings] Reread PC: " + ((Boolean)m_bRereadPC).toString());
        Log.d(TAG, "[Settings] Purge and Reload: " + ((Boolean)m_bPurgeHH).toString());
        Log.d(TAG, "[Settings] Login Name: " + m_sUsername);
        Log.d(TAG, "[Settings] Company Code: " + m_sCompanyCode);
        Log.d(TAG, "[Settings] Sync Android Contacts: " + ((Boolean)m_bSyncToAndroidContact).toString());
        Log.d(TAG, "[Settings] Sync Android Calendar: " + ((Boolean)m_bSyncToAndroidCalendar).toString());
    }
    
    /**
     * Forwards a stage and a precomputed percent to the callback; without a callback, progress is
     * silently dropped.
     */
    private void updateDisplay(int iStage, int iPercent) {
        if (m_cSyncCallback != null)
            m_cSyncCallback.onStage(iStage, iPercent);
    }
    
    private void updateDisplay(int iStage, int iAmount, int iOutOf) {
        int iPercent = calculatePercent(iStage, iAmount, iOutOf);
        
        updateDisplay(iStage, iPercent);
    }
    
    /**
     * Maps progress within a stage onto the span between that stage's start and the next stage's
     * start in the table chosen by m_iStageMode. Example, mode 0, stage 2, 50 of 100: start 20,
     * next 25, so 20 + (50 * 5) / 100 = 22. In mode 1 the same call gives 20 + (50 * 10) / 100 =
     * 25. A zero or negative total returns the stage start.
     */
    private int calculatePercent(int iStage, int iAmount, int iOutOf) {
        int iResult = 0;
        
        try {
            int iAmountPercent = 0;
            if (iOutOf > 0)
                iAmountPercent = ((iAmount * 100) / iOutOf);
            
            int iStageTop = m_Stages[iStage];
            if (m_iStageMode == 1)
                iStageTop = m_StagesNoAndroid[iStage];
            else if (m_iStageMode == 2)
                iStageTop = m_StagesWifiToAndroid[iStage];
            
            // The last stage has no following entry, so its upper bound is 100; stage 13 therefore
            // always reports 100.
            int iStageDown = (iStage + 1);
            if (iStageDown < m_Stages.length) {
                iStageDown = m_Stages[iStageDown];
                if (m_iStageMode == 1)
                    iStageDown = m_StagesNoAndroid[iStage + 1];
                else if (m_iStageMode == 2)
                    iStageDown = m_StagesWifiToAndroid[iStage + 1];
            } else
                iStageDown = 100;
            
            iResult = iStageTop;
            
            if (iAmountPercent > 0) {
                int iAmountPercentScale = (iStageDown - iStageTop);
                
                // Equal neighbouring entries, as in mode 1 stages 6 and 7 (both 55), give an empty
                // span, so the stage start is returned unchanged.
                if (iAmountPercentScale > 0) {
                    iAmountPercentScale = ((iAmountPercent * iAmountPercentScale) / 100);
                    iResult += iAmountPercentScale;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "calculatePercent()", ex);
        }
        
        return (iResult);
    }
    
    /**
     * Applies web-side packets to the handheld, one conduit at a time, in the order A, D, T, M. A
     * restart request ends the conduit loop early, and a cancel returns without calling
     * updateUserLabels.
     */
    private void processChangesFromWeb() {
        int[] conduits = new int[] {'A', 'D', 'T', 'M'};
        int iDoNextConduit = conduits.length;
        int iStage = 0;
        
        try {
            //update our last PC sync time
            long lLastPCSyncTime = System.currentTimeMillis();
            App.DB.setPrefLong("lastSync_PcTime", lLastPCSyncTime);
            Log.d(TAG, "Setting Last PC Sync time: " + lLastPCSyncTime);
            // When the host does not report the current type as supported, only the first conduit
            // pass runs, and it uses the single shared packet counter.
            if (!m_cHost.IsCurrentTypeSupported())
                iDoNextConduit = 1;
            
            for (int i = 0; i < iDoNextConduit && !m_bRestartingService; i++) {                
                //depending on the current conduit type tell the progress dialog
                //which stage we're in
                switch (conduits[i]) {
                case 'A':
                    iStage = 1;
                    break;
                case 'D':
                    iStage = 2;
                    break;
                case 'T':
                    iStage = 3;
                    break;
                case 'M':
                    iStage = 4;
                    break;
                }
                
                updateDisplay(iStage, 0, 0);
                
                // A cancel that broke the inner packet loop of the previous conduit is caught here
                // on the next pass and returns immediately.
                if (m_bCancel) {
                    Log.d(TAG, "ProcessChangesFromWeb() returning early - m_bCancel = true");
                    return;
                }
                
                Log.d(TAG, "Processing type " + ((char)conduits[i]));
                
                m_cHost.SetCurrentType(conduits[i]);
                
                long lPacketNumber;
                
                if (m_cHost.IsCurrentTypeSupported()) {
                    switch (conduits[i]) {
                    case 'A':
                        lPacketNumber = m_lLastPacketNumberA;
                        break;
                    case 'D':
                        lPacketNumber = m_lLastPacketNumberD;
                        break;
                    case 'T':
                        lPacketNumber = m_lLastPacketNumberT;
                        break;
                    case 'M':
                        lPacketNumber = m_lLastPacketNumberM;
                        break;
                    default:
                        lPacketNumber = 0;
                        break;
                    }
                } else
                    lPacketNumber = m_lLastPacketNumber;
                long lHighPacketNumber = m_cHost.GetHighestPacketNumber();
                long lLowPacketNumber = m_cHost.GetLowestPacketNumber();
                Log.d(TAG, "------------- Processing packets " + lLowPacketNumber + " to " + lHighPacketNumber + " -------------");
                
                if (DEBUG_READ_ALL_PACKETS)
                    lPacketNumber = 1;
                Log.d(TAG, "lPacketNumber = " + lPacketNumber);
                
                // If the saved number is ahead of the host's lowest packet after a successful
                // sync, reading restarts at the lowest packet. Example: saved 50, lowest 40, so
                // lPacketNumber becomes 39 and ParsePacket(40) is read next.
                if (lLowPacketNumber < lPacketNumber && m_bLastSyncSucceeded && lLowPacketNumber > 0) {
                    Log.d(TAG, "WARNING!! Packet numbering is off, using lowest packet number instead");
                    lPacketNumber = (lLowPacketNumber - 1);
                    Log.d(TAG, "lPacketNumber = " + lPacketNumber);
                }
                
                int iOnPacket = 0;
                int iPacketCount = 0;
                
                // When resuming after a restart on this same conduit, the progress position is
                // offset by the packets already done. Example: old low 100, current low 110 gives
                // iOnPacket 10, and the count is measured from packet 100.
                if (m_lRestartOldLowPacket > 0 && m_lRestartOnType == conduits[i]) {
                    Log.d(TAG, "Restoring old lowest packet number from restart: " + m_lRestartOldLowPacket);
                    iOnPacket = (int)(lLowPacketNumber - m_lRestartOldLowPacket);
                    lLowPacketNumber = m_lRestartOldLowPacket;
                }
                
                // ParsePacket returns the number of the packet it positioned on, or a value of 0
                // or less when there is none, which skips the loop below.
                long lOnPacket = m_cHost.ParsePacket(lPacketNumber + 1);
                
                // Example: highest 120 and first packet 111 give a count of 10; a pending restart
                // overrides this with the span from the stored low packet.
                if (lOnPacket > 0)
                    iPacketCount = (int)(lHighPacketNumber - lOnPacket) + 1;
                if (m_lRestartOldLowPacket > 0)
                    iPacketCount = (int)(lHighPacketNumber - lLowPacketNumber) + 1;
                
                Log.d(TAG, "iOnPacket = " + iOnPacket + ", iPacketCount = " + iPacketCount);
                
                int iPacketsThisType = 0;
                
                lPacketNumber = 0;          //we'll reuse this here for tracking the high packet number
                while (lOnPacket > 0) {
                    if (m_bCancel) {
                        Log.d(TAG, "ProcessChangesFromWeb() returning early - m_bCancel = true");
                        break;
                    }
                    
                    // After ten packets of one type, resume state is recorded and the restart flag
                    // is set; the flag also stops the outer conduit loop.
                    if (iPacketsThisType >= 10) {
                        m_bRestartingService = true;
                        
                        //remember where to resume after the restart
                        m_lRestartOldLowPacket = lLowPacketNumber;
                        m_lRestartOnType = conduits[i];
                    }
                    
                    if (m_bRestartingService)
                        break;
                    
                    processUpdatePacket(iOnPacket, iPacketCount);
                    m_iPacketsSyncedToPC++;
                    
                    // Any host error ends this conduit's packets; the highest packet already
                    // processed is still saved below.
                    if (m_cHost.GetLastError() != 0)
                        break;
                    
                    m_bWaitForPC = false;
                    
                    //save the new high packet number
                    if (lOnPacket > lPacketNumber)
                        lPacketNumber = lOnPacket;
                    
                    lOnPacket = m_cHost.ParsePacket(lOnPacket + 1);
                    iOnPacket++;
                    iPacketsThisType++;
                    
                    updateDisplay(iStage, iOnPacket, iPacketCount);
                    
                    //save this last packet number in case we get interrupted
                    if (m_cHost.IsCurrentTypeSupported()) {
                        switch (conduits[i]) {
                        case 'A':
                            m_lLastPacketNumberA = lPacketNumber;
                            break;
                        case 'D':
                            m_lLastPacketNumberD = lPacketNumber;
                            break;
                        case 'T':
                            m_lLastPacketNumberT = lPacketNumber;
                            break;
                        case 'M':
                            m_lLastPacketNumberM = lPacketNumber;
                            break;
                        }
                        saveSettingLastPacketNumber(conduits[i]);
                    } else {
                        m_lLastPacketNumber = lPacketNumber;
                        saveSettingLastPacketNumber(0);
                    }
                }
                
                // Resume state is cleared only after its conduit completes without triggering
                // another restart.
                if (!m_bRestartingService && conduits[i] == m_lRestartOnType) {
                    m_lRestartOnType = 0;
                    m_lRestartOldLowPacket = 0;
                }
                
                // On cancel the number is reduced by one, so the last processed packet is not
                // included in the removal and stays on the host.
                if (lPacketNumber > 0) {
                    //on cancel keep the last processed packet
                    if (m_bCancel)
                        lPacketNumber--;
                    
                    if (!DEBUG_READ_ALL_PACKETS)
                        m_cHost.RemoveOldPackets(lPacketNumber, 2);
                    
                    if (m_cHost.IsCurrentTypeSupported()) {
                        switch (conduits[i]) {
                        case 'A':
                            m_lLastPacketNumberA = lPacketNumber;
                            break;
                        case 'D':
                            m_lLastPacketNumberD = lPacketNumber;
                            break;
                        case 'T':
                            m_lLastPacketNumberT = lPacketNumber;
                            break;
                        case 'M':
                            m_lLastPacketNumberM = lPacketNumber;
                            break;
                        }
                        
                        saveSettingLastPacketNumber(conduits[i]);
                    } else {
                        m_lLastPacketNumber = lPacketNumber;
                        saveSettingLastPacketNumber(0);
                    }
                }
            }
            
            updateUserLabels();
            
            Log.d(TAG, "processChangesFromWeb() END");
        } catch (Exception ex) {
            Log.e(TAG, "processChangesFromWeb", ex);
        }
    }
    
    /**
     * Sends handheld-side changes for each enabled conduit, using progress stages 7 to 10.
     * getNextRecord is called first with true and then with false until it returns false, and each
     * call counts as one record.
     */
    private void processChangesFromHH() {
        int[] conduits = new int[] {'A', 'D', 'T', 'M'};
        int iDoNextConduit = conduits.length;
        
        try {
            Log.d(TAG, "processChangesFromHH()");
            
            if (m_bCancel) {
                Log.d(TAG, "ProcessChangesFromHH() returning early - m_bCancel = true");
                return;
            }
            
            //if we have not purged the HH then sync from the android database first
            if (!m_bPurged) {
                syncFromAndroidDb();
            }
            
            for (int i = 0; i < iDoNextConduit; i++) {
                //do not sync a type of data if the PC does not want it to be synced
                if ((conduits[i] == 'A' && !m_bSyncA) ||
                        (conduits[i] == 'D' && !m_bSyncD) ||
                        (conduits[i] == 'T' && !m_bSyncT) ||
                        (conduits[i] == 'M' && !m_bSyncM)) {
                    Log.d(TAG, "Skipping conduit " + (char)conduits[i] + ", not enabled for sync");
                    continue;
                }
                
                switch (conduits[i]) {
                case 'A':
                    Log.d(TAG, "----------------- Sending Contact Changes -----------------");
                    updateDisplay(7, 0, 0);
                    break;
                case 'D':
                    Log.d(TAG, "----------------- Sending Event Changes -----------------");
                    updateDisplay(8, 0, 0);
                    break;
                case 'T':
                    Log.d(TAG, "----------------- Sending ToDo Changes -----------------");
                    updateDisplay(9, 0, 0);
                    break;
                case 'M':
                    Log.d(TAG, "----------------- Sending Memo Changes -----------------");
                    updateDisplay(10, 0, 0);
                    break;
                }
                
                m_cHost.SetCurrentType(conduits[i]);
                
                boolean bContinue = getNextRecord(conduits[i], true);
                int iCount = 0;
                
                while (bContinue) {
                    iCount++;
                    
                    // A cancel stops only the current conduit's loop; the next enabled conduit
                    // still starts and runs until its own cancel check.
                    if (m_bCancel) {
                        Log.d(TAG, "ProcessChangesFromBB() returning early - m_bCancel = true");
                        break;
                    }
                    
                    bContinue = getNextRecord(conduits[i], false);
                }
                
                Log.d(TAG, "Finished processing " + iCount + " records");
            }
        } catch (Exception ex) {
            Log.e(TAG, "processChangesFromHH()", ex);
        }
    }
    
    /**
     * Read the records of the current packet, updating the progress meter as we go.
     */
    private void processUpdatePacket(int iOnPacket, int iPacketCount) {
        try {
            // The log stage values are progress markers recorded for diagnostics, and they are
            // reset to 0 on every exit.
            Log.setLogStage(0);
            
            ClxPPPData Command = m_cHost.ParseRecord();
            ClxPPPData Header = null;
            if (Command != null)
                Header = m_cHost.ParseRecord();
            
            int iPacketSize = m_cHost.GetPacketSize();
            
            if (Command != null && Header != null) {
                //our first packet is always a command packet that specifies what to do
                //commands contain two strings the first is the command verb and the second
                //is the application type
                ClxStringToken token;
                
                Log.setLogStage(1);
                // Data type 3 is decoded as UTF-8; any other type uses the platform default
                // charset.
                if (Command.m_iDataType == 3)
                    token = new ClxStringToken(new String(Command.m_cbData, "UTF-8").trim(), '\t');
                else
                    token = new ClxStringToken(new String(Command.m_cbData).trim(), '\t');
                
                String sVerb = token.getNextToken().toLowerCase();
                String sApp = token.getNextToken().toLowerCase();
                
                Log.d(TAG, "Packet type: " + sApp + ", Command: " + sVerb);
                
                Log.setLogStage(2);
                
                char cType = 0;
                int iStage = 0;
                
                // Unknown application names leave cType at 0, so the packet is logged as
                // unsupported and its data records are not read.
                if (sApp.equals("addr")) {
                    cType = 'A';
                    iStage = 1;
                }
                else if (sApp.equals("cal")) {
                    cType = 'D';
                    iStage = 2;
                }
                else if (sApp.equals("todo")) {
                    cType = 'T';
                    iStage = 3;
                }
                else if (sApp.equals("memo")) {
                    cType = 'M';
                    iStage = 4;
                }
                
                Log.setLogStage(3);
                
                if (cType != 0) {
                    ClxPPPData Data = null;
                    
                    Log.setLogStage(30001);
                    // A purge command clears every enabled conduit, not just the packet's own
                    // type, and sets m_bPurged before the header and records are applied.
                    if (sVerb.equals("clxppp-purge")) {
                        Log.setLogStage(30002);
                        if (m_bSyncA) purgeHH('A');
                        Log.setLogStage(30003);
                        if (m_bSyncD) purgeHH('D');
                        Log.setLogStage(30004);
                        if (m_bSyncT) purgeHH('T');
                        Log.setLogStage(30005);
                        if (m_bSyncM) purgeHH('M');
                        Log.setLogStage(30006);
                        m_bPurged = true;
                    }
                    
                    Log.setLogStage(4);
                    updateHeader(Header, cType);
                    
                    Log.setLogStage(5);
                    Data = m_cHost.ParseRecord();
                    Log.setLogStage(6);
                    int iOnRecord = 0;
                    while (Data != null && !m_bCancel) {
                        // Position within the packet as a percent of its size, e.g. position 500
                        // in a 2000-byte packet gives 25.
                        int iPacketPosition = (m_cHost.GetPacketPosition() * 100) / iPacketSize;
                        
                        if ((iOnRecord % 5) == 0 && iOnRecord > 0)
                            Log.d(TAG, "Processing record #" + iOnRecord + " in packet (Total synced: " + m_iSyncedRecordsToHH + ") (" + iPacketPosition + "%)");
                        
                        // Packet index and in-packet position are combined into hundredths of
                        // packets. Example: packet 2 of 4 at 50% gives 250 of 400, so 62 percent
                        // of the stage span.
                        updateDisplay(iStage, calculatePercent(iStage, (iOnPacket * 100) + iPacketPosition, iPacketCount * 100));
                        
                        // A false return from updateRecord stops reading the rest of this packet's
                        // records.
                        if(!updateRecord(Data, cType))
                            break;
                        
                        m_iSyncedRecordsToHH++;
                        iOnRecord++;
                        
                        Data = m_cHost.ParseRecord();
                        
                        // Caps a packet at just over 20000 records; any remaining records are left
                        // unread.
                        if (iOnRecord > 20000) {
                            Log.d(TAG, "DejaLinkSync.ProcessUpdatePacket() - Ending early, too many records in packet");
                            break;
                        }
                    }
                    Log.setLogStage(7);
                } else
                    Log.d(TAG, "Unsupported application type: " + sApp);
            } else if (Command != null && (Command.m_iDataFlag & 2) != 0) {
                Log.d(TAG, "PC side requested resend of data, enabling reread flag");
                m_bRereadHH = true;
            } else
                Log.d(TAG, "Failed to retrieve command/header records from packet");
            
        } catch (Exception ex) {
            Log.e(TAG, "DejaLinkSync.ProcessUpdatePacket()", ex);
        }
        Log.setLogStage(0);
    }
    
    /**
     * Converts the conduit's stored semicolon list into an array, or null when nothing is
     * excluded, and purges with it.
     */
    private void purgeHH(int iConduitType) {
        String[] asCategories = null;
                
        switch (iConduitType) {
        case 'A':
            if (m_sExcludedCategoriesA != null)
                asCategories = m_sExcludedCategoriesA.split(";");
            break;
        case 'D':
            if (m_sExcludedCategoriesD != null)
                asCategories = m_sExcludedCategoriesD.split(";");
            break;
        case 'T':
            if (m_sExcludedCategoriesT != null)
                asCategories = m_sExcludedCategoriesT.split(";");
            break;
        case 'M':
            if (m_sExcludedCategoriesM != null)
                asCategories = m_sExcludedCategoriesM.split(";");
            break;
        }
        
        purgeHH(iConduitType, asCategories);
    }
    
    /**
     * Clears the table for one conduit in the local database, keeping records in the excluded
     * categories, then clears linked Android data and follow-up data. Only 'H' maps to the history
     * table; any letter not listed leaves the table name null.
     */
    protected void purgeHH(int iConduitType, String[] asCategories) {
        if (App.DB != null) {
            String sTable = null;
                    
            switch (iConduitType) {
            case 'A':
                sTable = "contacts";
                break;
            case 'D':
                sTable = "calendar";
                break;
            case 'H':
                sTable = "history";
                break;
            case 'M':
                sTable = "memos";
                break;
            case 'T':
                sTable = "tasks";
                break;
            }
            
            // An empty array or a single empty entry, such as the result of splitting "", is
            // treated as no exclusions.
            if (asCategories != null && (asCategories.length == 0 || (asCategories.length == 1 && asCategories[0].length() == 0))) { 
                asCategories = null;
            }
            
            //delete any records based on the excluded category list
            App.DB.purge(sTable, asCategories);
            
            // Category conduits are cleared only when separate categories are kept per conduit.
            if (!useOneCategoryForAllConduits()) {
                clearCategoryConduits();
            }
            
            //delete records in the users android contacts if they have sync to contacts enabled
            //and it's the contacts conduit, otherwise do the same for the users calendar
            try {
                if (iConduitType == 'A' && m_bSyncToAndroidContact) {
                    // The contacts helper receives the raw semicolon-separated contact exclusion
                    // list, not the passed array.
                    m_cContactsSync.purgeContacts(m_sExcludedCategoriesA);
                } else if (iConduitType == 'D' && m_bSyncToAndroidCalendar) {
                    m_cCalendarSync.purgeAndroidCalendar();
                }
            } catch (Exception e) {
                Log.e(TAG , "purgeHH()", e);
            }
            
            //make sure and delete any uneeded contact pictures
            if (iConduitType == 'A')
                App.DB.removeUnusedPictures();
            
            if (iConduitType == 'D') {
                //since we just purged out the calendar table rebuild the internal events
                App.DB.rebuildInternalEvents(getContext(), false);
            }
            
            if (iConduitType == 'T')
                //since we just purged out the tasks table make sure and delete any alarms
                App.AlarmDB.deleteAllAlarms();
        }
    }
    
    /**
     * Implemented by the caller to receive progress; onStage gets the stage index and the percent
     * computed from the stage tables.
     */
    public interface PPPSyncCallback {
        public void onStage(int iStage, int iPercentComplete);
        public void onComplete();
    }
    
}
