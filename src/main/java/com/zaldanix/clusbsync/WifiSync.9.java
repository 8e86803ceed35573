/*
 * Builds the text and binary payloads exchanged with a desktop sync program and reports progress
 * while a sync runs. getHistoryList walks history records through PPPSync, and
 * convertFieldListToString and translateToPC flatten each record into tab-separated lines. The
 * stage flags feed calculatePercent, which updateDisplay turns into a weighted overall percent for
 * the WifiSyncCallback. Static helpers manage the pairing password, per-SSID IP records and a
 * Bluetooth wake-up message sent to paired PCs. ClxCommandResponse.encrypt adds a checksum, pads,
 * encrypts and frames an outgoing post.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Build;
import com.zaldanix.ppp.Helper;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class WifiSync
{
    /**
     * Receives progress from updateDisplay; onStage gets one of the stage constants below plus an
     * overall percent of 0 to 100.
     */
    public interface WifiSyncCallback
    {
        /**
         * Stages 1 to 5 are matched against the per-conduit completion flags in calculatePercent;
         * stages 6 and 7 get no weight there.
         */
        final int STAGE_PROCESS_CHANGES_CONTACTS = 1;
        final int STAGE_PROCESS_CHANGES_EVENTS   = 2;
        final int STAGE_PROCESS_CHANGES_TODOS    = 3;
        final int STAGE_PROCESS_CHANGES_MEMOS    = 4;
        final int STAGE_PROCESS_CHANGES_HISTORY  = 5;
        final int STAGE_SYNC_TO_ANDROIDDB        = 6;
        final int STAGE_SYNC_FROM_ANDROIDDB      = 7;

        public void onStage(int iStage, int iPercent);
        public void onComplete();
    }

    /**
     * Service UUID that sendPCBroadcastToDevice opens its RFCOMM socket against.
     */
    protected static final UUID BLUETOOTH_UUID_SECURE_LISTENER = new UUID(-6933349434877591472L, -4875117561748615275L);

    /**
     * Eight-byte header that encrypt writes before the hex-text form of an encrypted post.
     */
    public    static final byte[] ENCRYPTED_FLAG        = new byte[] {'0', 'F', '1', 'E', '2', 'D', '3', 'F'};
    /**
     * Four-byte header that encrypt writes before the raw binary form of an encrypted post.
     */
    public    static final byte[] ENCRYPTED_FLAG_BINARY = new byte[] {15, 30, 45, 63};

    private static long m_lLastClxWifiCommandTime = 0;

    protected Context            m_cContext             = null;
    protected PPPSync            m_cPPPSync             = null;
    /**
     * Completion flags read only by calculatePercent: the list stage is worth 40 points and each
     * of the five conduit flags is worth 12, so all six together make exactly 100.
     */
    protected boolean            m_bStageCompleteList    = false;
    protected boolean            m_bStageCompleteUpdateA = false;
    protected boolean            m_bStageCompleteUpdateD = false;
    protected boolean            m_bStageCompleteUpdateT = false;
    protected boolean            m_bStageCompleteUpdateM = false;
    protected boolean            m_bStageCompleteUpdateH = false;
    public    WifiSyncCallback   m_cSyncCallback         = null;
    protected String             m_sSource               = null;
    /**
     * Compared with m_iOS in getHistoryList; only m_iOS == 1 with a build of at least 5045 turns
     * on the early return for large buffers.
     */
    protected int                m_iBuildNum             = 0;
    protected int                m_iOS                   = 0;
    /**
     * Last percent sent to the UI, kept so that updateDisplay can log when progress moves
     * backwards.
     */
    private   int                m_iLastPercent          = 0;

    /**
     * Get a string in PPP format of all the specified records
     */
    protected String getHistoryList(boolean bFullRecord, long lHistStartDate, ArrayList<String> arrsIDs, int iOffset, int iLimit)
    {
        // Output is the header row followed by one "\n"-prefixed, tab-separated line per record,
        // so the caller gets headers even when no record matches.
        StringBuffer sb                 = new StringBuffer();
        boolean      bReturn            = false;
        int          iRecCount          = 0;
        int          iPos               = 0;

        ArrayList<PPPSync.FieldInfo> arrFields = new ArrayList<PPPSync.FieldInfo>();

        // Field Headers
        sb.append(m_cPPPSync.getHeaders(72, bFullRecord));
        m_cPPPSync.initializeFieldList(72, arrFields, bFullRecord);

        int iSize = arrFields.size();

        // Set the flag on all fields of type 6
        for (int i = 0; i < iSize; i++)
        {
            PPPSync.FieldInfo fi = arrFields.get(i);

            // Fields of type 6 get m_iFlag = 1 before any record is fetched, so every fetch below
            // sees the flag.
            if (fi.m_iFieldType == 6)
                fi.m_iFlag = 1;
        }

        int iIDCount = 0;
        // A non-empty ID list switches to fetching exactly those records in order; null or empty
        // falls back to cursor iteration with offset and limit.
        if (arrsIDs != null && arrsIDs.size() > 0)
            iIDCount = arrsIDs.size();

        Log.d("WifiSync", "Getting history since "+lHistStartDate);
        // Sets the start time on the shared PPPSync before the first fetch, so the cursor calls
        // below use it as their cut-off.
        m_cPPPSync.m_lLastSyncTime = lHistStartDate;
        if (iIDCount > 0)
        {
            // Each ID string goes through Long.parseLong, so an ID that is not numeric throws
            // NumberFormatException out of this method.
            bReturn = m_cPPPSync.getHistory(Long.parseLong(arrsIDs.get(0)), arrFields);
            iPos = 1;
        }
        else
        {
            if (bFullRecord)
            {
                // The first cursor call passes true with the offset and limit; later calls in the
                // loop pass false to continue the same walk.
                bReturn = m_cPPPSync.getNextHistoryId(true, arrFields, iOffset, iLimit);
            } else {
                bReturn = m_cPPPSync.getNextHistory(true, arrFields, iOffset, iLimit);
            }
        }
        while (bReturn)
        {
            iRecCount++;
            if (iRecCount % 50 == 0)
            {
                if (bFullRecord == false)
                    Log.d("WifiSync", "On Record " + iRecCount + " (buffer size: "+sb.length()+")");
            }

            // The size cap applies only when m_iOS is 1, the build is at least 5045 and
            // lHistStartDate is 0; it is tested before the current record is appended, so the loop
            // stops at just over 500000 characters.
            if (m_iOS == 1 && m_iBuildNum >= 5045)
            {
                if (lHistStartDate == 0 && sb.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early ("+sb.length()+" bytes)");
                    break;  // Buffer is too large, return what we have for now
                }
            }

            sb.append("\n");
            sb.append(convertFieldListToString(arrFields));

            // Clears every field after it is written, so a field the next fetch leaves unset comes
            // out empty rather than repeating the previous record's value.
            for (int i = 0; i < iSize; i++)
                arrFields.get(i).m_sData = null;

            if (iIDCount > 0)
            {
                // iPos is the index of the next ID; once it reaches iIDCount the loop ends without
                // another fetch.
                if (iPos < iIDCount)
                {
                    bReturn = m_cPPPSync.getHistory(Long.parseLong(arrsIDs.get(iPos)), arrFields);
                    iPos++;
                } else
                    bReturn = false;
            }
            else
            {
                if (bFullRecord)
                {
                    bReturn = m_cPPPSync.getNextHistoryId(false, arrFields);
                }
                else
                {
                    bReturn = m_cPPPSync.getNextHistory(false, arrFields);
                }
            }
        }

        String sResult = sb.toString();

        return sResult;
    }

    protected String convertFieldListToString(ArrayList<PPPSync.FieldInfo> arrFields)
    {
        // Emits a tab between each pair of fields, including empty ones, so a row always has size
        // minus one tabs and its columns stay aligned with the header row.
        StringBuffer sb    = new StringBuffer();
        int          iSize = arrFields.size();

        for (int i = 0; i < iSize; i++)
        {
            if (i > 0)
                sb.append("\t");

            PPPSync.FieldInfo fi = arrFields.get(i);
            if (fi.m_sData != null)
                sb.append(translateToPC(fi.m_sData));
        }

        return sb.toString();
    }

    /**
     * Escapes the field so that it cannot break the row format: tabs become \6, ampersands become
     * \7, CRLF and bare LF both become CR, and NULs are dropped. For example, "a\tb\r\nc" becomes
     * "a\6b\rc".
     */
    protected static String translateToPC(String sData)
    {
        if (sData != null)
            return sData.replace("\t", "\6")
                        .replace("&",  "\7")
                        .replace("\r\n",  "\r")
                        .replace("\n",  "\r")
                        .replace("\0", "");

        return sData;
    }

    /**
     * Reverses translateToPC for incoming text: \6 becomes a tab, \7 becomes "&", and every CR
     * becomes LF. Dropped NULs and the original line-ending style cannot be restored.
     */
    protected static String translateToHH(String sText)
    {
        if (sText != null)
        {
            String sResponse = sText.replace("\6", "\t");
            sResponse = sResponse.replace("\7", "&");
            return sResponse.replace("\r", "\n");
        }

        return sText;
    }

    public static String getWirelessPassword(Context cContext)
    {
        // Defaults to sync type 8 when no "syncType" preference is stored.
        return getWirelessPassword(cContext, App.getPrefLong(cContext, "syncType", 8L));
    }

    /**
     * Random string for the PC program to enter to connect with Wifi
     */
    public static String getWirelessPassword(Context cContext, long lSyncType)
    {
        String sPassword = null;
        Random rand      = null;
        char   cRand     = 0;

        // Returns null when App.DB is null, because nothing is read, generated or saved.
        if (App.DB != null)
        {
            sPassword = App.DB.getPrefStr("wifiPassword", null);

            // Sync types 6 and 7 replace any stored password with a fixed word, and the check near
            // the end keeps those words from being saved.
            if (lSyncType == 6L)
                sPassword = "usbsync";

            if (lSyncType == 7L)
                sPassword = "bluetoothsync";

            if (sPassword == null || sPassword.length() <= 0)
            {
                Log.d("WifiSync", "Wifi device name not set, initialize");
                rand = new SecureRandom();
            }

            // Password not set, create it
            if (sPassword == null || sPassword.length() <= 0)
            {
                sPassword = "";
                for (int i = 0; i < 8; i++)
                {
                    // Draws 0 to 35: values 0 to 25 map to 'A' to 'Z' and 26 to 35 map to '0' to
                    // '9'. A draw of 14 gives 'O' and is changed to 'P'; a draw of 26 gives '0'
                    // and is changed to '1'. As a result 'O' and '0' never appear.
                    cRand = (char)rand.nextInt(36);

                    if (cRand < 26)
                        cRand = (char)('A' + cRand);
                    else
                        cRand = (char)('0' + (cRand - 26));

                    if (cRand == 'O')
                        cRand = 'P';
                    else if (cRand == '0')
                        cRand = '1';

                    sPassword += cRand;
                }
            }

            // A generated or stored password is written back on each call for the other sync
            // types, so later calls return the same value.
            if (lSyncType != 6L && lSyncType != 7L)
            {
                App.DB.setPrefStr("wifiPassword", sPassword);
                Log.d("WifiSync", "Saving Wifi Device Name");
            }
        }

        if (sPassword != null)
            sPassword = sPassword.trim();

        return sPassword;
    }

    protected static String getFriendlyDeviceName(Context cContext)
    {
        // Picks the first account containing the gmail domain, or else the first that has an "@".
        // If neither exists, it falls back to the device model from Build.MODEL.
        ContactsSync.ClxAccount[] aAccounts     = ContactsSync.getAccounts(cContext);
        String                    sGmailAccount = null;
        String                    sEmailAccount = null;
        String                    sReturn       = null;

        if (aAccounts != null)
        {
            for (ContactsSync.ClxAccount c : aAccounts)
            {
                if (c.sAccountName != null)
                {
                    // The "== null" checks keep the first match in account order, so later
                    // accounts never replace an earlier one.
                    if (c.sAccountName.toLowerCase().indexOf("@gmail.com") >= 0 && sGmailAccount == null)
                        sGmailAccount = c.sAccountName;

                    if (c.sAccountName.toLowerCase().indexOf("@") >= 0 && sEmailAccount == null)
                        sEmailAccount = c.sAccountName;
                }
            }
        }

        if (sGmailAccount != null)
            sReturn = sGmailAccount;

        if (sReturn == null || sReturn.length() <= 0)
        {
            if (sEmailAccount != null)
                sReturn = sEmailAccount;
        }

        if (sReturn == null || sReturn.length() == 0)
            sReturn = Build.MODEL;

        return sReturn;
    }

    /**
     * Calculate the percent for this stage and then signal the UI with WifiSyncCallback
     */
    protected void updateDisplay(int iStage, int iProgress)
    {
        // updateDisplay holds no stage state of its own; the percent comes entirely from the
        // completion flags and iProgress at the time of the call.
        int iPercent = calculatePercent(iStage, iProgress);

        if (iPercent != m_iLastPercent)
            Log.d("WifiSync", "updateDisplay() new percent: " + iPercent);

        if (iPercent < m_iLastPercent)
            Log.d("WifiSync", "updateDisplay("+iStage+", "+iPercent+") lower percent than before ("+m_iLastPercent+")");

        m_iLastPercent = iPercent;

        // The callback is optional; without one, the percent is still stored and logged.
        if (m_cSyncCallback != null)
            m_cSyncCallback.onStage(iStage, iPercent);
    }

    /**
     * Depending on the current progress and stage, calculate the percent
     */
    protected  int calculatePercent(int iStage, int iProgress)
    {
        int  iOverallPercent = 0;
        int  iStageWeight    = 0;
        int  iActualProgress = 0;

        // Completed conduits add their full 12 points. A completed conduit that matches iStage
        // instead adds 12 * iProgress / 100. For example, with the list, contacts and events flags
        // set, stage 2 and progress 50: 40 + 12 + 12*50/100 = 58.
        if (m_bStageCompleteList)
            iOverallPercent += 40;

        if (m_bStageCompleteUpdateA)
        {
            if (iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_CONTACTS)
                iStageWeight = 12;
            else
                iOverallPercent += 12;
        }

        if (m_bStageCompleteUpdateD)
        {
            if (iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_EVENTS)
                iStageWeight = 12;
            else
                iOverallPercent += 12;
        }

        if (m_bStageCompleteUpdateT)
        {
            if (iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_TODOS)
                iStageWeight = 12;
            else
                iOverallPercent += 12;
        }

        if (m_bStageCompleteUpdateM)
        {
            if (iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_MEMOS)
                iStageWeight = 12;
            else
                iOverallPercent += 12;
        }

        if (m_bStageCompleteUpdateH)
        {
            if (iStage == WifiSyncCallback.STAGE_PROCESS_CHANGES_HISTORY)
                iStageWeight = 12;
            else
                iOverallPercent += 12;
        }

        // Add the partial progress of the current stage
        if (iStageWeight > 0 && iProgress > 0)
            iActualProgress = iStageWeight * iProgress / 100;

        iOverallPercent += iActualProgress;

        // Clamps to 100; with the weights above the sum cannot go past 100 unless iProgress is
        // above 100.
        if (iOverallPercent > 100)
            iOverallPercent = 100;

        return iOverallPercent;
    }

    public static String ipToString(int i)
    {
        String sIP = "";

        sIP += (i & 0x000000FF);
        sIP += ".";
        sIP += (i & 0x0000FF00) >> 8;
        sIP += ".";
        sIP += (i & 0x00FF0000) >> 16;
        sIP += ".";
        // 0xFF000000 is a negative int, so the arithmetic shift extends the sign bit; the final &
        // 0xFF (shift binds tighter than &) keeps only the top byte.
        sIP += (i & 0xFF000000 & 0xFFFFFFFF) >> 24 & 0x000000FF;

        return sIP;
    }

    public static void setWifiIPInfo(String sSSID, String sIPInfo)
    {
        // Stores nothing if the SSID or the IP text is null or empty, or if App.DB is null; each
        // SSID gets its own preference key.
        if (sSSID != null && sSSID.length() > 0)
        {
            if (sIPInfo != null && sIPInfo.length() > 0)
            {
                if (App.DB != null)
                {
                    App.DB.setPrefStr("wifiIPInfo" + sSSID, sIPInfo);
                }
            }
        }
    }

    public static String getWifiIPInfo(String sSSID)
    {
        String sReturn = null;

        if (sSSID != null && sSSID.length() > 0)
        {
            if (App.DB != null)
                sReturn = App.DB.getPrefStr("wifiIPInfo" + sSSID, null);
        }

        return sReturn;
    }

    public static boolean isWifiIPDifferent(Context cContext)
    {
        boolean bReturn = false;

        if (App.isWifiEnabled(cContext) && App.isWifiConnected(cContext))
        {
            String sIP = getIPAddress(cContext);
            String sSSID = getWifiSSID(cContext);
            String sLast = getWifiIPInfo(sSSID);

            // Returns true only if a value is stored for this SSID and it differs, ignoring case,
            // from the current IP. With no stored value, the answer is false.
            if (sLast != null && sLast.equalsIgnoreCase(sIP) == false)
                bReturn = true;
        }

        return bReturn;
    }

    protected boolean useOneCategoryForAllConduits()
    {
        // Returns true for a null source and for any source whose lowercase form lacks the tested
        // substring. Only a source containing it gets per-conduit categories.
        if (m_sSource == null || m_sSource.toLowerCase().indexOf("palm") < 0)
            return true;

        return false;
    }

    public static boolean startPCBluetoothSync()
    {
        String sPCClAddress = null;
        boolean bSuccess = false;

        if (App.DB != null)
            sPCClAddress = App.DB.getPrefStr("bluetoothDeviceAddress", null);

        Log.d("WifiSync", "startPCBluetoothSync() START");
        // Returns false without trying anything when there is no Bluetooth adapter.
        if (DejaLink.m_bluetoothAdapter != null)
        {
            if (sPCClAddress != null)
            {
                // Try the last connected device first
                try
                {
                    Log.d("WifiSync", "Sending broadcast to last connected bluetooth device: " + sPCClAddress);
                    // getRemoteDevice can throw for an invalid stored address; the catch then
                    // moves on to the paired-device scan.
                    BluetoothDeviceHelper cDevice = DejaLink.m_bluetoothAdapter.getRemoteDevice(sPCClAddress);
                    bSuccess = sendPCBroadcastToDevice(cDevice);
                }
                catch(Exception e)
                {
                    Log.d("WifiSync", "startPCBluetoothSync() - Last device not available, scanning others");
                    bSuccess = false;   // No bluetooth devices last connected
                }
            }
            else
                Log.d("WifiSync", "No stored bluetooth address for last sync, scanning others");

            // If last search failed, try all paired devices
            if (bSuccess == false)
            {
                Log.d("WifiSync", "Looping through available devices and sending broadcast to each");
                ArrayList<BluetoothDeviceHelper> cPairedDevices = DejaLink.m_bluetoothAdapter.getBondedDevices();
                int     iDevices = cPairedDevices.size();

                BluetoothDeviceHelper cDevice = null;

                Log.d("WifiSync", "Found " + iDevices + " paired bluetooth devices");
                if (Log.isEnabled())
                {
                    for (int iDevice = 0; iDevice < iDevices; iDevice++)
                    {
                        cDevice = cPairedDevices.get(iDevice);
                        Log.d("WifiSync", "Device: " + cDevice.getName() + " [" + cDevice.getAddress() + "]" );
                    }
                }

                // Paired devices are tried in the order getBondedDevices returns them, and the
                // loop stops at the first one that accepts the message.
                for (int iDevice = 0; iDevice < iDevices; iDevice++)
                {
                    cDevice  = cPairedDevices.get(iDevice);
                    bSuccess = sendPCBroadcastToDevice(cDevice);

                    if (bSuccess)
                    {
                        Log.d("WifiSync", "Device succeeded: " + cDevice.getName() + " [" + cDevice.getAddress() + "]");
                        break;
                    }
                }
            }
        }

        Log.d("WifiSync", "startPCBluetoothSync() DONE");

        return bSuccess;
    }

    private static boolean sendPCBroadcastToDevice(BluetoothDeviceHelper cDevice)
    {
        BluetoothSocketHelper cSocket = null;
        OutputStream          cOutput = null;

        // Try to send a broadcast message to the PC
        try
        {
            // Connect, write and close run in one try block, so a failure at any step falls
            // through to the cleanup below and the method returns false.
            cSocket = cDevice.createRfcommSocketToServiceRecord(BLUETOOTH_UUID_SECURE_LISTENER);
            cSocket.connect();
            cOutput = cSocket.getOutputStream();

            // Send this device's bluetooth address
            Log.d("WifiSync", "sendPCBroadcastToDevice() Sending start sync message to PC (" + cDevice.getName() + ") [" + cDevice.getAddress() + "]" );
            // The whole message is this device's adapter address as bytes in the platform default
            // charset, with no framing or terminator.
            cOutput.write(DejaLink.m_bluetoothAdapter.getAddress().getBytes());

            cOutput.close();
            cOutput = null;
            cSocket.close();

            return true;
        }
        catch(Exception e)
        {
            Log.e("WifiSync", "sendPCBroadcastToDevice() device: " + cDevice.getName() + " [" + cDevice.getAddress() + "]", e);
        }

        // Closes whatever was opened before the failure and ignores errors from the close calls.
        try
        {
            if (cOutput != null)
                cOutput.close();

            if (cSocket != null)
                cSocket.close();
        }
        catch(Exception e) {}

        return false;
    }

    public static boolean startPCBluetoothSyncThread(final DejaLink.GenericCallback callback)
    {
        // Runs the blocking connect attempts off the calling thread. The callback fires on this
        // worker thread with 1 for success or 0 for failure.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                boolean bSuccess = startPCBluetoothSync();

                if (callback != null)
                {
                    if (bSuccess)
                        callback.onComplete(1);
                    else
                        callback.onComplete(0);
                }
            }
        });

        t.start();

        // Returns true as soon as the thread starts; the real outcome is delivered only through
        // the callback.
        return true;
    }

    protected int conduitStringToRecordType(String sConduit)
    {
        int iRecordType = 0;

        // Accepts exactly one letter, ignoring case; null, empty, longer strings and other letters
        // all give 0.
        if (sConduit != null && sConduit.length() == 1)
        {
            if (sConduit.equalsIgnoreCase("A")) // Addresses address book
                iRecordType = 1;
            else if (sConduit.equalsIgnoreCase("D")) // Date book
                iRecordType = 2;
            else if (sConduit.equalsIgnoreCase("T")) // ToDo
                iRecordType = 3;
            else if (sConduit.equalsIgnoreCase("M")) // Memo
                iRecordType = 4;
            else if (sConduit.equalsIgnoreCase("H"))
                iRecordType = 7;
        }

        return iRecordType;
    }

    protected long getRecordID(int iRecordType, String sPppID)
    {
        long lReturn = 0;

        // Returns 0 when no PPPSync is attached.
        if (m_cPPPSync != null)
           lReturn = m_cPPPSync.getAutoIdFromPPPId(iRecordType, sPppID);

        return lReturn;
    }

    public static long getLastWifiCommandTime()
    {
        return m_lLastClxWifiCommandTime;
    }

    private Context getContext()
    {
        return m_cContext;
    }

    private static boolean isCL50(Context cContext)
    {
        boolean bReturn        = false;
        String  sProductName   = null;
        // Counts as CL50 if any test passes: a stored PC build from 2 to 5999, a product code
        // containing "50", or a debugShowMore value of 1.
        long    lPCBuildNum    = App.getPrefLong(cContext, "pcBuildNum");

        if (lPCBuildNum > 1 && lPCBuildNum < 6000)
            bReturn = true;

        sProductName = App.getPrefStr(cContext, "clProductCode");
        if (sProductName != null && sProductName.indexOf("50") >= 0)
            bReturn = true;

        if (App.getPrefLong(cContext, "debugShowMore") == 1)
            bReturn = true;

        return bReturn;
    }

    /**
     * Basic response structure.
     */
    public static class ClxCommandResponse
    {
        public           int     m_iResponseCode  = 0;
        public           byte[]  m_cbPost         = null;
        public           boolean m_bPostIsBinary  = false;

        /**
         * Returns false and leaves m_cbPost unchanged when there is no post; otherwise it replaces
         * m_cbPost with the framed, encrypted form.
         */
        public boolean encrypt(String sPassword)
        {
            final String CRYPTO_CHARS = "0123456789abcdef";

            boolean bReturn     = false;
            int     iDataLength = 0;
            byte[]  cTemp       = new byte[4];

            // Skip encryption if no data
            if (m_cbPost != null)
            {
                // Post data is binary length plus the checksum
                iDataLength = m_cbPost.length + 4;

                // Post data must be in 16 byte blocks
                if ((iDataLength % 16) != 0)
                    iDataLength += 16 - (iDataLength % 16);

                byte[] cTemp2 = null;
                if (m_bPostIsBinary == false)   // Converting to hex chars for full command
                {
                    // Encrypted header is 8 bytes, followed by two hex chars per encrypted byte
                    cTemp2 = new byte[8 + iDataLength * 2];
                }
                else
                {
                    // Encrypted header is 4 bytes, followed by the encrypted block
                    cTemp2 = new byte[4 + iDataLength];
                }

                byte[] cData   = new byte[iDataLength];

                // Copy the post to the data buffer
                System.arraycopy(m_cbPost, 0, cData, 4, m_cbPost.length);

                int iSum = 0;
                // Sums every 4-byte word after byte-swapping it, letting int addition wrap on
                // overflow, and then stores the byte-swapped sum in the first four bytes.
                for (int i = 0; i < iDataLength; i += 4)
                    iSum += Helper.swabInt(Helper.byteArrayToInt(cData, i));

                // Prepend the checksum
                Helper.intToByteArray(Helper.swabInt(iSum), cTemp, 0);
                System.arraycopy(cTemp, 0, cData, 0, cTemp.length);

                // Encrypt the data
                cData = AESEncrypt.encrypt(sPassword, cData, 0, cData.length);

                if (m_bPostIsBinary == false)   // Converting to hex chars for full command
                {
                    // Set the encrypted header
                    System.arraycopy(WifiSync.ENCRYPTED_FLAG, 0, cTemp2, 0, WifiSync.ENCRYPTED_FLAG.length);

                    // Convert translated hex data and store in the post
                    for (int i = 0; i < iDataLength; i++)
                    {
                        // Writes each encrypted byte as two lowercase hex digits, high nibble
                        // first, so byte 0x3A becomes "3a".
                        cTemp2[8 + (i * 2)]     = (byte)CRYPTO_CHARS.charAt((cData[i] & 0xf0) >> 4);
                        cTemp2[8 + (i * 2) + 1] = (byte)CRYPTO_CHARS.charAt(cData[i] & 0x0f);
                    }
                }
                else
                {
                    System.arraycopy(WifiSync.ENCRYPTED_FLAG_BINARY, 0, cTemp2, 0, WifiSync.ENCRYPTED_FLAG_BINARY.length);
                    // Copies only iDataLength bytes of the cipher output, matching the buffer size
                    // worked out before encryption.
                    System.arraycopy(cData, 0, cTemp2, 4, iDataLength);
                }

                m_cbPost = cTemp2;

                bReturn = true;
            }

            return bReturn;
        }
    }
}
