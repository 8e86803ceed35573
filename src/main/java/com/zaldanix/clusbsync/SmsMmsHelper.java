/*
 * Copies text and multimedia messages from the device's Telephony provider into the app's History
 * table, skipping ones already imported or excluded by the user's collection setting.
 * synchronizeToDB is the entry point. It loads settings, then runs the SMS pass and then the MMS
 * pass. Each pass scans provider rows from the stored last-sync time onward and inserts one
 * History row per new message. A contact match on the normalized phone number decides whether a
 * message is kept and which contact fields are copied onto it; both passes share a cache of these
 * lookups. A cancel flag set by cancel() is checked between passes and between rows, and an
 * optional listener gets per-row progress and a final completion call. The delete methods remove
 * imported rows and reset the last-sync time, so the next run rescans everything.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Telephony.Sms and Telephony.Mms contract classes queried below were added in API level 19.
 */
@TargetApi(19)
public class SmsMmsHelper { 
    public static final String TAG = "SmsMmsHelper";

    public static final String MMS_PART_ID        = "mid";
    /**
     * Base URI for MMS parts; appending a part _id gives the URI whose stream holds that part's
     * bytes, as getMmsBinaryData does.
     */
    public static final String MMS_PART_URI       = "content://mms/part/";
    /**
     * Values compared with the type column of a message's addr rows; getMmsAddress looks up the TO
     * value first and then the FROM value.
     */
    public static final int    MMS_ADDR_TYPE_BCC  = 0x81;
    public static final int    MMS_ADDR_TYPE_CC   = 0x82;
    public static final int    MMS_ADDR_TYPE_FROM = 0x87;
    public static final int    MMS_ADDR_TYPE_TO   = 0x97;

    private Context         m_cContext         = null;
    private ContentResolver m_cContentResolver = null;
    /**
     * Milliseconds saved by the previous completed run. 0 means there was no earlier run, so both
     * queries take every message. The MMS query divides it by 1000 because that provider's date
     * column is in seconds.
     */
    private long            m_lLastSync        = 0;
    
    // SMS/MMS sync categories
    private HashMap<String,Boolean> m_hashSyncSMSCategories = null;
    /**
     * Collection mode from the collectSMS preference, expected to be one of the three CollectSMS_
     * constants; loadSettings overwrites this default on each run.
     */
    private long    m_lCollectSMS        = CollectSMS_AllMessages;
    /**
     * Device's own line number, normalized the same way as message addresses so
     * isDevicePhoneNumber can compare them directly; null when the TelephonyManager gives none.
     */
    private String m_sDevicePhoneNumber = null;
    /**
     * Set by cancel() and cleared at the start of each synchronizeToDB run; the passes check it
     * between rows and stop early, and a run that saw it set returns false.
     */
    private boolean m_bCancel            = false;
    /**
     * Set when a pass reaches the insert step for a message, even if that insert then fails; read
     * through isSyncChanged.
     */
    private boolean m_bChangesLastSync = false;

    /**
     * Mode 3 keeps only messages whose matched contact has a category picked in the
     * collectSMSCategories preference.
     */
    private static final long CollectSMS_SelectedCategories = 3;
    /**
     * Mode 2 keeps only messages whose address matches a contact.
     */
    private static final long CollectSMS_AllContacts        = 2;
    /**
     * Mode 1 keeps every message; isRecordSyncable rejects everything when the mode holds any
     * value other than these three.
     */
    private static final long CollectSMS_AllMessages        = 1;

    /**
     * Optional; while it is null no progress or completion calls are made.
     */
    private SmsMmsSyncProgressListener m_cSmsMmsSyncProgressListener = null;
    
    /**
     * Callbacks run synchronously on the thread calling synchronizeToDB; the progress index is
     * 1-based and the total is the row count of the current provider query.
     */
    public interface SmsMmsSyncProgressListener {
        void onProgressSMS(int nIndex, int nTotal);
        void onProgressMMS(int nIndex, int nTotal);
        /**
         * Called once at the end of every synchronizeToDB run that gets past the database and
         * resolver checks, cancelled runs included.
         */
        void onComplete();
    }

    // cache this for performance
    private HashMap<String,ContentValues> m_hashAddressData = new HashMap<String, ContentValues>();

    /**
     * One non-text MMS part. DATA_ID is the part _id used to open its stream and FileName is its
     * cl column. AttachmentFileName is the local path that getMmsBinaryData fills in once the
     * bytes are copied.
     */
    private static class MmsAttachmentInfo {
        public long   DATA_ID            = 0;
        public String FileName           = null;
        public String AttachmentFileName = null;
    }

    /**
     * Gathered by getMmsPartInfo for one MMS: its id, the resolved address, the text of a
     * text/plain part and the non-text parts chosen as attachments.
     */
    private static class MmsPartInfo {
        public long   ID                 = 0;
        public String Address            = null;
        public String Text               = null;
        public ArrayList<MmsAttachmentInfo> Attachments = null;
    }
    
    /**
     * A null context leaves the resolver null, and synchronizeToDB then returns false at its
     * resolver check.
     */
    public SmsMmsHelper(Context cContext) {
        m_cContext         = cContext;
        if (m_cContext != null) m_cContentResolver = cContext.getContentResolver();
    }

    private Context getContext() {
        return m_cContext;
    }

    /**
     * Reads the preferences that drive a run: the last-sync time, the collection mode and, for
     * mode 3, the chosen categories; it also refreshes the device number.
     */
    private void loadSettings() {
        Log.d(TAG, "loadSettings()");
        if (App.DB != null) {
            m_lLastSync = App.getPrefLong(getContext(),"lastSMSSync");
            
            // initialize the current device phone number
            TelephonyManager cTelephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (cTelephonyManager != null) {
                m_sDevicePhoneNumber = cTelephonyManager.getLine1Number();
                // Normalizing here lets isDevicePhoneNumber compare against a normalized message
                // address; for example "(555) 010-2000" becomes "5550102000".
                if (m_sDevicePhoneNumber != null) m_sDevicePhoneNumber = normalizeAddress(m_sDevicePhoneNumber);
            }
    
            // SMS/MMS sync category filter
            m_lCollectSMS = App.getPrefLong(getContext(), "collectSMS");
            
            // Reset on every load, so in modes 1 and 2 the set is null and isCategoriesSyncable
            // would reject everything.
            m_hashSyncSMSCategories = null;
            if (m_lCollectSMS == CollectSMS_SelectedCategories) {
                String sCollectSMSCategories = App.getPrefStr (getContext(), "collectSMSCategories");
                m_hashSyncSMSCategories = new HashMap<String, Boolean>();
                // The preference holds a semicolon list. For example "Work;-;friends" gives the
                // keys WORK, the empty key and FRIENDS. Names are upper-cased so that matching in
                // isCategoriesSyncable ignores case.
                String[] sa = CL_Tables.listToArray(sCollectSMSCategories, ";");
                for (String s : sa) {
                    // A lone "-" is stored under the empty key, which isCategoriesSyncable
                    // consults when a contact's category list gives no array.
                    if (s.equalsIgnoreCase("-")) {
                        m_hashSyncSMSCategories.put("", true);
                    } else {
                        m_hashSyncSMSCategories.put(s.toUpperCase(), true);
                    }
                }
            }
        }
    }
    
    /**
     * Blocks for the whole run and returns true only when it was not cancelled and both passes got
     * a cursor and finished their loops without throwing.
     */
    public boolean synchronizeToDB() {
        if (App.DB == null) { 
            Log.d(TAG, "synchronizeToDB() failed, database not open");
            return false;
        }
        
        if (m_cContentResolver == null) { 
            Log.d(TAG, "synchronizeToDB() failed, invalid ContentResolver");
            return false;
        }
        
        boolean bReturn = true;
        
        // Taken before either query, so messages that arrive during the run have dates at or after
        // it and are fetched again next time; the nativeId check then drops any that were already
        // imported.
        long lNow = System.currentTimeMillis();
        Log.d(TAG, "synchronizeToDB() START");
        // Clearing the flag here means a cancel() made before the run starts has no effect.
        m_bCancel = false;
        m_bChangesLastSync = false;
    
        loadSettings();
        
        // The MMS pass runs even if the SMS pass failed; only a cancel skips the later steps.
        if (!m_bCancel) {
            if (!synchronizeSmsToDB()) bReturn = false;
        }

        if (!m_bCancel) {
            if (!synchronizeMmsToDB()) bReturn = false;
        }

        // update the last sync time
        if (!m_bCancel) {
            // Saved whenever the run was not cancelled, whatever the two passes returned.
            App.setPrefLong(getContext(), "lastSMSSync", lNow);
            Log.d(TAG, "Saving LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), lNow) + " (" + lNow + ")");
        } else {
            Log.d(TAG, "synchronizeToDB() failing since sync canceled");
            bReturn = false;
        }

        // Called after the cancel handling, so listeners are told of completion for cancelled runs
        // as well.
        if (m_cSmsMmsSyncProgressListener != null) m_cSmsMmsSyncProgressListener.onComplete();
        
        Log.d(TAG, "synchronizeToDB() END (" + bReturn + ")");
        return bReturn;
    }
    
    /**
     * SMS pass: walks provider rows that have a non-empty address in ascending date order and
     * inserts each one that is new and passes the collection filter.
     */
    private boolean synchronizeSmsToDB() {
        boolean bReturn = false;
        if (App.DB == null) { 
            Log.d(TAG, "synchronizeSmsToDB() failed, database not open");
            return false;
        }
        
        if (m_cContentResolver == null) { 
            Log.d(TAG, "synchronizeToDB() failed, invalid ContentResolver");
            return false;
        }
        
        Cursor cSms = null;
        boolean bHasTransaction = false;
        try {
            Log.d(TAG, "synchronizeSmsToDB() START");
            Log.d(TAG, "LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), m_lLastSync) + " (" + m_lLastSync + ")");
            
            String   sSelection     = null;
            String[] saSelectionArg = null;
            String[] saProjection = new String[] { android.provider.BaseColumns._ID,
                                                   Telephony.Sms.THREAD_ID,
                                                   Telephony.Sms.ADDRESS,
                                                   Telephony.Sms.DATE,
                                                   Telephony.Sms.DATE_SENT,
                                                   Telephony.Sms.BODY,
                                                   };
            
            // filter only new SMS or SMS since last sync 
            sSelection     = Telephony.Sms.ADDRESS + " NOT NULL AND length(" + Telephony.Sms.ADDRESS + ")>0";  
            // The SMS date column is in milliseconds, so the stored time is used as is. The
            // comparison is inclusive, so a message stamped exactly at the last sync time comes
            // back and is dropped by isSMSInDB.
            if (m_lLastSync > 0) {
                sSelection = sSelection     + " AND " + Telephony.Sms.DATE + ">=?";
                saSelectionArg = new String[] { Long.toString(m_lLastSync) };
            } 
            
            // Cursor column positions follow saProjection: 0 _id, 1 thread id, 2 address, 3 date,
            // 4 date_sent, 5 body.
            cSms = m_cContentResolver.query(Telephony.Sms.CONTENT_URI, saProjection, sSelection, saSelectionArg, Telephony.Sms.DATE);
            if (cSms != null) {
                boolean bNext = cSms.moveToFirst();
                int nCountTotal = cSms.getCount();
                int nCount  = 0;
                // A cancel stops the loop after the current row; rows already added stay in the
                // open transaction, which the finally block ends.
                while (bNext && !m_bCancel) {
                    nCount++;
                    // nCount runs from 1 to nCountTotal and counts skipped rows too, so progress
                    // reaches the total even when nothing is inserted.
                    if (m_cSmsMmsSyncProgressListener != null) m_cSmsMmsSyncProgressListener.onProgressSMS(nCount, nCountTotal);
                    String sAddress  = cSms.getString(2);
                    String sBody     = cSms.getString(5);

                    // date may come back 0, so use date_sent instead
                    long   lDate     = cSms.getLong(3);
                    // For example, a row with date 0 and date_sent 1500000000000 is stored with
                    // 1500000000000.
                    if (lDate == 0) lDate = cSms.getLong(4);
                    long   lThreadId = cSms.getLong(1);
                    long   lSmsId    = cSms.getLong(0);
                    
                    // Single-pass block: each break jumps to moveToNext, which keeps the duplicate
                    // and filter checks flat instead of nested.
                    do {
                        
                        // don't add the SMS if already in DB
                        if (isSMSInDB(lSmsId)) {
                            Log.d(TAG, "Skipping SMS since already in DJO DB: " + sAddress + " (" + lSmsId + ")");
                            break;
                        }
                        
                        // The filter runs after the duplicate check, so already imported messages
                        // never trigger a contact lookup.
                        if (!isRecordSyncable(sAddress)) {
                            Log.d(TAG, "Skipping SMS since record not syncable: " + sAddress + " (" + lSmsId + ")");
                            break;
                        }
                        
                        // start a transaction on the first add, no point if we skipped over all the records
                        if (!bHasTransaction)  {
                            // Opened lazily, so a run that only skips rows never opens one; the
                            // finally block ends it once, after all rows.
                            App.DB.beginTransaction("synchronizeSmsToDB()");
                            bHasTransaction = true;
                        }
                        
                        // add the new SMS to the database
                        addSmsToDB(lSmsId, lThreadId, lDate, sAddress, sBody);
                        // Set even when addSmsToDB returned false, for example on an empty body.
                        m_bChangesLastSync = true;
                    } while (false);
                    
                    bNext = cSms.moveToNext();
                }
                cSms.close();
                cSms = null;
                // Only reached when the query gave a cursor and the loop finished without
                // throwing; a null cursor makes the pass return false.
                bReturn = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "synchronizeSmsToDB()", ex);
        } finally {
            // Ends the single transaction on both the normal and the exception paths; cSms is
            // non-null here only when an exception left it open.
            if (bHasTransaction) App.DB.endTransaction();
            if (cSms != null) cSms.close();
        }
        Log.d(TAG, "synchronizeSmsToDB() END (" + bReturn + ")");
        return bReturn;
    }
    
    /**
     * MMS pass with the same shape as the SMS pass, but its dates are in seconds, the address is
     * looked up per message and the parts are fetched in addMmsToDB.
     */
    private boolean synchronizeMmsToDB() {
        boolean bReturn = false;
        if (App.DB == null) { 
            Log.d(TAG, "synchronizeMmsToDB() failed, database not open");
            return false;
        }
        
        if (m_cContentResolver == null) { 
            Log.d(TAG, "synchronizeMmsToDB() failed, invalid ContentResolver");
            return false;
        }
        
        Cursor cMms = null;
        boolean bHasTransaction = false;
        try {
            Log.d(TAG, "synchronizeMmsToDB() START");
            Log.d(TAG, "LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), m_lLastSync) + " (" + m_lLastSync + ")");
            
            String   sSelection     = null;
            String[] saSelectionArg = null;
            String[] saProjection = new String[] { android.provider.BaseColumns._ID,
                                                   Telephony.Mms.THREAD_ID,
                                                   Telephony.Mms.DATE,
                                                   Telephony.Mms.DATE_SENT,
                                                   Telephony.Mms.SUBJECT,
                                                   Telephony.Mms.SUBJECT_CHARSET,
                                                   };
            
            // filter only MMS since last sync 
            if (m_lLastSync > 0) {
                sSelection = Telephony.Mms.DATE + ">=?";
                // Telephony.Mms.DATE is stored in seconds, so the millisecond last-sync time is
                // divided by 1000 with truncation; for example 1500000000123 becomes 1500000000.
                saSelectionArg = new String[] { Long.toString(m_lLastSync / 1000L) };
            } 
            
            cMms = m_cContentResolver.query(Telephony.Mms.CONTENT_URI, saProjection, sSelection, saSelectionArg, Telephony.Mms.DATE);
            if (cMms != null) {
                boolean bNext = cMms.moveToFirst();
                int nCountTotal = cMms.getCount();
                int nCount  = 0;
                while (bNext && !m_bCancel) {
                    nCount++;
                    if (m_cSmsMmsSyncProgressListener != null) m_cSmsMmsSyncProgressListener.onProgressMMS(nCount, nCountTotal);
                    
                    // Cursor column positions follow saProjection: 0 _id, 1 thread id, 2 date, 3
                    // date_sent, 4 subject, 5 subject charset.
                    String sSubject         = cMms.getString(4);
                    String sSubjectCharset  = cMms.getString(5);

                    // date may come back 0, so use date_sent instead
                    long   lDate     = cMms.getLong(2);
                    if (lDate == 0) lDate = cMms.getLong(3);

                    long   lThreadId = cMms.getLong(1);
                    long   lMmsId    = cMms.getLong(0);
                    
                    // The conversion inside this block runs before the duplicate check, so lDate
                    // is in milliseconds on every path into addMmsToDB. Values under 10000000000
                    // are taken as seconds: 1500000000 becomes 1500000000000, while a value
                    // already in milliseconds is left alone.
                    do {
                        // Convert date to milliseconds if not already since we 
                        // need that for the History database
                        if (lDate < 10000000000L) lDate = lDate * 1000L;
                        
                        // don't add the MMS if already in DB
                        if (isMMSInDB(lMmsId)) {
                            Log.d(TAG, "Skipping MMS since already in DJO DB: (" + lMmsId + ")");
                            break;
                        }
                        
                        // Resolved here because the MMS row itself carries no address. The same
                        // string is passed to addMmsToDB, and when it is non-null getMmsPartInfo
                        // does not look it up again.
                        String sAddress = getMmsAddress(lMmsId);
                        // In mode 1 every address passes, a null one included.
                        if (!isRecordSyncable(sAddress)) {
                            Log.d(TAG, "Skipping MMS since record not syncable: " + sAddress + " (" + lMmsId + ")");
                            break;
                        }
                        
                        // start a transaction on the first add, no point if we skipped over all the records
                        if (!bHasTransaction)  {
                            App.DB.beginTransaction("synchronizeMmsToDB()");
                            bHasTransaction = true;
                        }
                        
                        // add the new MMS message to the database
                        addMmsToDB(lMmsId, lThreadId, lDate, sAddress);
                        // Set even when addMmsToDB fails, as in the SMS pass.
                        m_bChangesLastSync = true;
                        
                    } while (false);
                    
                    bNext = cMms.moveToNext();
                }
                cMms.close();
                cMms = null;
                bReturn = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "synchronizeMmsToDB()", ex);
        } finally {
            // Same transaction and cursor cleanup as the SMS pass.
            if (bHasTransaction) App.DB.endTransaction();
            if (cMms != null) cMms.close();
        }
        Log.d(TAG, "synchronizeMmsToDB() END (" + bReturn + ")");
        return bReturn;
    }

    // Return true if a History record with a specific nativeId and smsMmsType already exists
    private boolean isSMSInDB(long lNativeId) {
        // 1 marks SMS rows in smsMmsType, matching the value addSmsToDB writes.
        return isSMSMMSInDB(lNativeId, 1);
    }
    private boolean isMMSInDB(long lNativeId) {
        // 2 marks MMS rows, matching the value addMmsToDB writes.
        return isSMSMMSInDB(lNativeId, 2);
    }
    /**
     * SMS and MMS ids come from separate provider tables and can coincide, so the type is part of
     * the match; any row found means the message is already imported.
     */
    private boolean isSMSMMSInDB(long lNativeId, int nSmsMsmType) {
        boolean bReturn = false;
        // With no database open the message is reported as absent.
        if (App.DB == null) return false;
        String   sSelection            = "nativeId=? AND smsMmsType=?";
        String[] sArrSelectionArg      = new String[]{Long.toString(lNativeId), Long.toString(nSmsMsmType)};
        String[] sArrProjection = new String[] { "_id" };
        Cursor  cHistory = History.getHistory(sArrProjection, sSelection, sArrSelectionArg, null);
        if (cHistory != null) {
            if (cHistory.moveToFirst()) bReturn = true;
            cHistory.close();
        }
        return bReturn;
    }
    
    /**
     * Inserts one History row for an SMS; a missing address, an empty body or a zero date is
     * rejected before any lookup.
     */
    private boolean addSmsToDB(long lSmsId, long lThreadId, long lDate, String sAddress, String sBody) {
        if (App.DB == null) { 
            Log.d(TAG, "addSmsToDB() failed, database not open");
            return false;
        }
        
        if ((sAddress == null) || (sAddress.length() == 0)) {
            Log.d(TAG, "addSmsToDB() failed, no address");
            return false;
        }
            
        if ((sBody == null) || (sBody.length() == 0)) {
            Log.d(TAG, "addSmsToDB() failed, no body");
            return false;
        }
        
        if (lDate == 0) { 
            Log.d(TAG, "addSmsToDB() failed, no date");
            return false;
        }
        
        ContentValues cv = new ContentValues();
        boolean bReturn = false;
        try {
            // Copies the matched contact's category, multiCategory, private, contactIds and
            // contactNames when one exists; with no match the row is stored without them.
            fillContentValuesByAddress(sAddress, cv);
            
            // For example, address "5550102000" and body "Hello there friend" give the subject
            // "5550102000 Hello", before any phone formatting that buildSubject applies.
            String sSubject = buildSubject(sAddress, getPartialSubject(sBody));
            
            cv.put("duration",       0);
            cv.put("timeStamp",      lDate);
            cv.put("nativeId",       lSmsId);
            cv.put("type",           6);
            cv.put("recordType",     (short) 7);
            cv.put("smsMmsType",     1);
            cv.put("smsThreadId",    lThreadId);
            cv.put("note",           sBody);
            cv.put("subject",        sSubject);
            cv.put("modifiedHH",     System.currentTimeMillis());

            // A positive id counts as success; the id itself is not kept.
            long l = History.insert(cv);
            if (l > 0) {
                Log.d(TAG, "addSmsToDB() succeeded (" + sAddress + ", " + lDate + ", " + l + ")");
                bReturn = true;
            } else {
                Log.d(TAG, "addSmsToDB() failed (" + sAddress + ", " + lDate + ")");
            }
            
            // flag the contacts in the CSV string as having history
            try {
                // Runs whether or not the insert succeeded, in its own try so an error here does
                // not change the result.
                String sContactIds = cv.getAsString("contactIds");
                if ((sContactIds != null) && (sContactIds.length() > 0)) App.DB.updateContactHasHistory(sContactIds);
            } catch (Exception ex) {
                Log.e(TAG, "addSmsToDB()", ex);
            }
            
        } catch (Exception ex) {
            Log.e(TAG, "addSmsToDB()", ex);
        }
        
        return bReturn;
    }

    /**
     * Lists the parts of one MMS and gathers its text and attachments. Returns null only when
     * there is no resolver. Otherwise it returns an object even when the part query gives nothing,
     * with a null Text and an empty list.
     */
    private MmsPartInfo getMmsPartInfo(long lMmsId, String sAddress) {
        String sText = null;
        if (m_cContentResolver == null) { 
            Log.d(TAG, "getMmsPartInfo() failed, invalid ContentResolver");
            return null;
        }
        
        MmsPartInfo mmsPartInfo = null;
        // Extract the text if it is there and the first attachment.
        // The parts can come in any order.
        ArrayList<MmsAttachmentInfo> aAttachments = new ArrayList<MmsAttachmentInfo>();
        String[] projection  = null;
        String   sSelection  = null;
        // Cursor columns: 0 _id, 1 ct content type, 2 _data, 3 text, 4 cl name.
        projection  = new String[] { "_id", "ct", "_data", "text", "cl"};
        sSelection  = MMS_PART_ID + "=?";
        String[] saSelectionArgs = new String[]{Long.toString(lMmsId)};
        Cursor mmsTextCursor = m_cContentResolver.query(Uri.parse(MMS_PART_URI), projection, sSelection, saSelectionArgs, null);
        if (mmsTextCursor != null) {
            boolean bNext = mmsTextCursor.moveToFirst();
            String  sAttachmentDataId = null;
            while (bNext) {
                String sContentType = mmsTextCursor.getString(1);
                // Parts with no content type are ignored.
                if (sContentType != null) {
                    // When several text/plain parts exist, the last one read wins, since each
                    // overwrites sText.
                    if (sContentType.equalsIgnoreCase("text/plain")) {
                        sText = mmsTextCursor.getString(3);
                    } else {
                        // A non-text part is added whenever no earlier added part had a non-empty
                        // _data. For example, parts image with null _data, image with _data set,
                        // then audio give two attachments and skip the audio.
                        if ((sAttachmentDataId == null) || (sAttachmentDataId.length() == 0)) {
                            MmsAttachmentInfo mmsAttachmentInfo = new MmsAttachmentInfo();
                            sAttachmentDataId = mmsTextCursor.getString(2);
                            mmsAttachmentInfo.DATA_ID = mmsTextCursor.getLong(0);
                            mmsAttachmentInfo.FileName = mmsTextCursor.getString(4);
                            aAttachments.add(mmsAttachmentInfo);
                        }
                    }
                }
                bNext = mmsTextCursor.moveToNext();
            }
            mmsTextCursor.close();
        }

        mmsPartInfo = new MmsPartInfo();
        mmsPartInfo.ID = lMmsId;
        mmsPartInfo.Text        = sText;
        mmsPartInfo.Attachments = aAttachments;
        // A caller that already resolved the address passes it in; null triggers the TO/FROM
        // lookup here.
        if (sAddress == null)
            mmsPartInfo.Address = getMmsAddress(lMmsId);
        else
            mmsPartInfo.Address = sAddress;
        
        return mmsPartInfo;
    }
    
    /**
     * Picks the other party: the TO address, unless that is the device's own number, in which case
     * the FROM address. When the device number is unknown, or TO is null, the TO result is
     * returned as is.
     */
    private String getMmsAddress(long lMmsId) {
        String sAddress = getMmsAddress(lMmsId, MMS_ADDR_TYPE_TO);
        if (isDevicePhoneNumber(sAddress)) sAddress = getMmsAddress(lMmsId, MMS_ADDR_TYPE_FROM);
        return sAddress;
    }
    
    /**
     * Returns the address of the first addr row of the given type, or null when none matches or
     * the query gives no cursor. There is no resolver check here, so callers must have a non-null
     * m_cContentResolver.
     */
    private String getMmsAddress(long lMmsId, int nAddressType) {
        String sAddress = null;
        String[] projection      = null;
        String   sSelection      = null;
        String[] saSelectionArgs = null;

        projection = new String[] { "address", "type"};
        sSelection      = "msg_id=?";
        saSelectionArgs = new String[]{Long.toString(lMmsId)};
        
        Uri uriAddr = Uri.withAppendedPath(Uri.withAppendedPath(
                Telephony.Mms.CONTENT_URI, Long.toString(lMmsId)), "addr");
        Cursor mmsAddressCursor = m_cContentResolver.query(uriAddr, projection, sSelection, saSelectionArgs, null);
        if (mmsAddressCursor != null) {
            boolean bNext = mmsAddressCursor.moveToFirst();
            while (bNext) {
                if (nAddressType == mmsAddressCursor.getInt(1)) {
                    sAddress = mmsAddressCursor.getString(0);
                    break;
                }
                bNext = mmsAddressCursor.moveToNext();
            }
            mmsAddressCursor.close();
        }
        return sAddress;
    }
    
    /**
     * Inserts one History row for an MMS plus one attachment row per copied part. Unlike
     * addSmsToDB it does not check for an empty address or text, so a message with neither is
     * still stored.
     */
    private boolean addMmsToDB(long lMmsId, long lThreadId, long lDate, String sAddress) {
        ContentValues cv = new ContentValues();
        boolean bReturn = false;
        // One timestamp is shared by the History row and all of its attachment rows.
        long lNow = System.currentTimeMillis();

        MmsPartInfo mmsPartInfo = null;
        try {
            mmsPartInfo = getMmsPartInfo(lMmsId, sAddress);
            if (mmsPartInfo != null) {
                fillContentValuesByAddress(mmsPartInfo.Address, cv);

                // getPartialSubject gives null for missing text, in which case the subject is just
                // the address.
                String sSubject = buildSubject(mmsPartInfo.Address, getPartialSubject(mmsPartInfo.Text));

                cv.put("duration",       0);
                cv.put("timeStamp",      lDate);
                cv.put("nativeId",       lMmsId);
                cv.put("type",           6);
                cv.put("recordType",     (short) 7);
                cv.put("smsMmsType",     2);
                cv.put("smsThreadId",    lThreadId);
                cv.put("note",           mmsPartInfo.Text);
                cv.put("subject",        sSubject);
                cv.put("modifiedHH",     lNow);

                long l = History.insert(cv);
                if (l > 0) {
                    Log.d(TAG, "addMmsToDB() succeeded (" + mmsPartInfo.Address + ", " + lDate + ", " + l + ")");
                    bReturn = true;
                } else {
                    Log.d(TAG, "addMmsToDB() failed (" + mmsPartInfo.Address + ", " + lDate + ")");
                }
                
                // add attachments
                if (bReturn && (mmsPartInfo.Attachments != null) && (mmsPartInfo.Attachments.size() > 0)) {
                    long lAttachmentId = 0;
                    Iterator<MmsAttachmentInfo> it = mmsPartInfo.Attachments.iterator();
                    while(it.hasNext()){
                        MmsAttachmentInfo ma = it.next();
                        // Parts whose bytes cannot be copied to a file are skipped without a row.
                        if (getMmsBinaryData(ma)) {
                            ContentValues cvAttachment = new ContentValues();
                            cvAttachment.put("file",         Attachment.getRelativePathFromFile(ma.AttachmentFileName));
                            cvAttachment.put("name",         Attachment.getRelativePathFromFile(ma.AttachmentFileName));
                            cvAttachment.put("size",         Attachment.getFileSize(ma.AttachmentFileName));
                            cvAttachment.put("modifiedHH",   lNow);
                            cvAttachment.put("recordType",   (short) 7);
                            // Links the attachment to the History row just inserted, under the
                            // same recordType value the History row carries.
                            cvAttachment.put("recordID",     l);
                            cvAttachment.put("crc",          Attachment.getCRCFromFile(ma.AttachmentFileName));
                            
                            lAttachmentId = App.DB.insertAttachment(cvAttachment);
                            // Called once for each saved attachment, with the same arguments each
                            // time.
                            App.DB.updateHasAttachment(7, l, true);
                        }
                    }
                    // Called once after the loop, even when no attachment was saved.
                    App.DB.updateAttachmentsMasterID();
                    // lAttachmentId holds only the id from the last insert, and the count logged
                    // is the number of parts found, not the number saved.
                    if (lAttachmentId > 0) {
                        Log.d(TAG, "addMmsToDB() added attachments (" + mmsPartInfo.Attachments.size() + " attachments)");
                    } else {
                        Log.d(TAG, "addMmsToDB() failed to add attachment");
                    }
                }

                // flag the contacts in the CSV string as having history
                try {
                    // Same contact flagging as addSmsToDB, run whatever the attachment outcome.
                    String sContactIds = cv.getAsString("contactIds");
                    if ((sContactIds != null) && (sContactIds.length() > 0)) App.DB.updateContactHasHistory(sContactIds);
                } catch (Exception ex) {
                    Log.e(TAG, "addMmsToDB()", ex);
                } 
                
            } else {
                Log.d(TAG, "addMmsToDB() failed to retrieve mms part info");
            }
        } catch (Exception ex) {
            Log.e(TAG, "addMmsToDB()", ex);
        }
        
        return bReturn;
    }
    
    /**
     * Strips parentheses, hyphens and spaces, then trims and lower-cases. Other characters such as
     * '+' stay, so "+1 (555) 010-2000" becomes "+15550102000". Null passes through unchanged.
     */
    private String normalizeAddress(String sAddress) {
        if (sAddress != null) {
            sAddress = sAddress.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
            sAddress = sAddress.trim().toLowerCase();
        }
        return sAddress;
    }
    
    /**
     * Find the first contact with the specified phone number. Results are cached for performance reasons.
     */
    private ContentValues findContactByAddress(String sAddress) {
        // The cache key is the normalized address. A null value stored under a key records a
        // lookup that found no contact, and containsKey tells that apart from an address never
        // looked up. Only the first returned contact id is used.
        sAddress = normalizeAddress(sAddress);
        ContentValues cvContact = m_hashAddressData.get(sAddress);
        if ((cvContact == null) && !m_hashAddressData.containsKey(sAddress)) {
            ArrayList<Long> alContactIds = App.DB.findContactByPhone(sAddress);
            long   lContactId = 0;
            if ((alContactIds != null) && (alContactIds.size() > 0)) lContactId = alContactIds.get(0);
            if (lContactId > 0) {
                // If getContact gives no cursor, nothing is cached and the next call for this
                // address queries again.
                Cursor cContact = App.DB.getContact(lContactId);
                if (cContact != null) {
                    String sCategory = null;
                    String sMultiCategory = null;
                    int    nPrivate  = 0;
                    String sName     = null;
                    if (cContact.moveToFirst()) {
                        // Columns are read by position, so these indexes depend on the column
                        // order of the cursor getContact returns. The name at index 102 is
                        // preferred, with index 77 as the fallback when it is empty.
                        sCategory      = cContact.getString(1); 
                        sName          = cContact.getString(102);
                        if ((sName == null) || (sName.length() == 0)) {
                            sName      = cContact.getString(77);
                        }
                        sMultiCategory = cContact.getString(127);
                        nPrivate       = cContact.getInt   (128);
                    }
                    cContact.close();
                    // Built even when the cursor had no row. Category, name and multiCategory are
                    // then null and private is 0, but contactIds is still set.
                    cvContact = new ContentValues();
                    cvContact.put("category", sCategory);
                    cvContact.put("multiCategory", sMultiCategory);
                    cvContact.put("private", nPrivate);
                    if (lContactId != 0) cvContact.put("contactIds", CL_Tables.normalizeList(Long.toString(lContactId)));
                    if ((sName != null) && (sName.length() > 0)) cvContact.put("contactNames", CL_Tables.normalizeList(sName));
                    // Entries are kept for the life of this helper, so later runs through the same
                    // instance reuse them.
                    m_hashAddressData.put(sAddress, cvContact);
                }
            } else {
                m_hashAddressData.put(sAddress, null);
            }
        }
        return cvContact;
    }
    
    /**
     * Returns false and leaves cv untouched when the address has no contact; both callers ignore
     * the result.
     */
    private boolean fillContentValuesByAddress(String sAddress, ContentValues cv) {
        boolean bReturn = false;
        ContentValues cvContact = findContactByAddress(sAddress);
        if (cvContact != null) {
            cv.putAll(cvContact);
            bReturn = true;
        }
        return bReturn;
    }
    
    /**
     * Copies one part's bytes into a new file in the attachment storage folder and records its
     * path in AttachmentFileName. Returns false for a missing info, a zero part id, an empty or
     * folder-only name, a null stream or a failed copy.
     */
    private boolean getMmsBinaryData(MmsAttachmentInfo mmsAttachmentInfo) {
        boolean bReturn = false;
        if (mmsAttachmentInfo == null) { 
            Log.d(TAG, "getMmsBinaryData() invalid mmsPartInfo");
            return false;
        }
        
        if (mmsAttachmentInfo.DATA_ID == 0) { 
            Log.d(TAG, "getMmsBinaryData() invalid data id");
            return false;
        }

        if ((mmsAttachmentInfo.FileName == null) || (mmsAttachmentInfo.FileName.length() == 0)) { 
            Log.d(TAG, "getMmsBinaryData() invalid file name");
            return false;
        }

        String sFileName = getBaseFileName(mmsAttachmentInfo.FileName);
        if (sFileName.length() == 0) {
            Log.d(TAG, "getMmsBinaryData() invalid file name");
            return false;
        }
        
        try {
            // For example, DATA_ID 42 with cl "images/photo.jpg" asks getUniqueAttachmentFileName
            // for the attachments folder plus "mms_42_photo.jpg"; the part id keeps names from
            // different parts apart.
            mmsAttachmentInfo.AttachmentFileName = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(m_cContext) + "mms_" + mmsAttachmentInfo.DATA_ID + "_" + sFileName);
            InputStream in = m_cContentResolver.openInputStream(Uri.parse(MMS_PART_URI + Long.toString(mmsAttachmentInfo.DATA_ID)));
            if (in != null) {
                if (Utility.streamToFile(mmsAttachmentInfo.AttachmentFileName, in)) bReturn = true;
                in.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "getMmsBinaryData() openInputStream()", ex);
        }
        
        return bReturn;
    }
    
    /**
     * Keeps the text after the last slash or backslash, whichever comes later. With neither
     * present, lastIndexOf gives -1 and the whole name is kept. For example "a/b" plus a backslash
     * plus "c.png" gives "c.png", and "dir/" gives an empty string.
     */
    private static String getBaseFileName(String sFileName) {
        int nIndex = Math.max(sFileName.lastIndexOf('/'), sFileName.lastIndexOf('\\'));
        return sFileName.substring(nIndex + 1);
    }

    /**
     * True when the address, after normalizing, equals the device's own number or the literal
     * insert-address-token placeholder. Both checks need a known device number, so with none this
     * returns false.
     */
    private boolean isDevicePhoneNumber(String sAddress) {
        boolean bReturn = false;
        if ((m_sDevicePhoneNumber != null) && (sAddress != null)) {
            sAddress = normalizeAddress(sAddress);
            if (sAddress.equalsIgnoreCase(m_sDevicePhoneNumber)) bReturn = true;
            if (sAddress.equalsIgnoreCase("insert-address-token")) bReturn = true;
        }
        return bReturn;
    }
    
    /**
     * True when any of the semicolon-separated categories, upper-cased, is in the chosen set; for
     * example "Home;Work" matches a set holding WORK. When the list gives a null array, only the
     * empty key from "-" can match.
     */
    private boolean isCategoriesSyncable(String sCategories) {
        boolean bReturn = false;
        if (m_hashSyncSMSCategories == null) return false;
        String[] sa = CL_Tables.listToArray(sCategories, ";");
        if (sa != null) {
            for (String s : sa) {
                if (m_hashSyncSMSCategories.containsKey(s.toUpperCase())) {
                    bReturn = true;
                    break;
                }
            }
        } else {
            if (m_hashSyncSMSCategories.containsKey("")) bReturn = true;
        }
        return bReturn;
    }

    /**
     * Determine if the record meets the sms/mms collection criteria based on the sync settings
     * @return true if the record is allowed to be added to DB
     */
    private boolean isRecordSyncable(String sAddress) {        
        // Defaults to accept, so mode 1 skips the contact lookup entirely.
        boolean bReturn = true;
        if (m_lCollectSMS != CollectSMS_AllMessages) {
            if (m_lCollectSMS == CollectSMS_AllContacts) {
                // In modes 2 and 3 this lookup also fills the address cache, which addSmsToDB and
                // addMmsToDB then reuse.
                ContentValues cvContact = findContactByAddress(sAddress);
                if (cvContact == null) bReturn = false;
            } else if (m_lCollectSMS == CollectSMS_SelectedCategories) {
                ContentValues cvContact = findContactByAddress(sAddress);
                // The match uses multiCategory, not category.
                if ((cvContact == null) || !isCategoriesSyncable(cvContact.getAsString("multiCategory"))) bReturn = false;
            } else {
                // Any other mode value, such as 0, rejects every message.
                bReturn = false;
            }
        }

        return bReturn;
    }
    
    /**
     * Removes only SMS-type History rows that have a nativeId, which are the ones imported from
     * the provider; the last-sync time is reset to 0 so the next run rescans all messages.
     */
    public void deleteAllSMS() {
        Log.d(TAG, "deleteAllSMS()");
        String   sSelection            = "recordType=? AND type=? AND smsMmsType=? AND nativeId NOT NULL AND length(nativeId)>0";
        String[] sArrSelectionArg      = new String[]{Long.toString(7L), Long.toString(6L), Long.toString(1L)};
        App.DB.delete(History.CONTENT_URI, sSelection, sArrSelectionArg);
        App.setPrefLong("lastSMSSync", 0);
    }

    public void deleteAllMMS() {
        Log.d(TAG, "deleteAllMMS()");
        String   sSelection            = "recordType=? AND type=? AND smsMmsType=? AND nativeId NOT NULL AND length(nativeId)>0";
        String[] sArrSelectionArg      = new String[]{Long.toString(7L), Long.toString(6L), Long.toString(2L)};
        App.DB.delete(History.CONTENT_URI, sSelection, sArrSelectionArg);
        // Uses the same lastSMSSync key as the SMS delete, so clearing MMS alone also makes the
        // next run rescan SMS, which isSMSInDB then skips as duplicates.
        App.setPrefLong("lastSMSSync", 0);
    }

    /**
     * SMS rows go first, then MMS rows; each step resets the last-sync time.
     */
    public void deleteAllSMSMMS() {
        deleteAllSMS();
        deleteAllMMS();
    }
    
    /**
     * Only takes effect while a run is in progress, because synchronizeToDB clears the flag when
     * it starts.
     */
    public void cancel() {
        Log.d(TAG, "cancel()");
        m_bCancel = true;
    }
    
    /**
     * Reflects only the most recent run, since the flag is reset at the start of each one.
     */
    public boolean isSyncChanged() {
        return m_bChangesLastSync;
    }
    
    /**
     * Cuts text at a word or punctuation break, then trims. It scans back from index 10 for a
     * space, '.', ',', '!' or '?' and keeps what lies before it, so "Hello there friend" gives
     * "Hello". With no break in the first 11 characters it keeps the first 10, and a break at
     * index 0 gives an empty string. Text of 10 or fewer characters is only trimmed, and null or
     * empty input gives null.
     */
    private String getPartialSubject(String s) {
        String sReturn = null;
        if ((s != null) && (s.length() > 0)) {
            int nMaxLength = 10;
            
            if (s.length() > nMaxLength) {
                for (int i = nMaxLength; i >= 0; i--) {
                    if (Character.isWhitespace(s.charAt(i)) || (s.charAt(i) == '.') || (s.charAt(i) == ',') || (s.charAt(i) == '!') || (s.charAt(i) == '?')) {
                        sReturn = s.substring(0, i);
                        break;
                    }
                }
                
                if (sReturn == null) s = s.substring(0, nMaxLength);
                else s = sReturn;
            }
            
            sReturn = s.trim();
        }
        
        return sReturn;
    }
    
    /**
     * Joins the address, formatted when the phoneFormat preference is on, and the message with one
     * space. Either part may be missing; a null address is treated as empty, so two missing parts
     * give an empty string.
     */
    private String buildSubject(String sPhone, String sMessage) {
        String sReturn = sPhone;
        if (App.getPrefBool("phoneFormat")) sReturn = ContactEditActivity.formatPhone(sReturn);
        if (sReturn == null) sReturn = "";
        
        if ((sMessage != null) && (sMessage.length() > 0)) {
            if (sReturn.length() > 0) sReturn = sReturn + " ";
            sReturn = sReturn + sMessage;
        }
        
        return sReturn;
    }
    
    /**
     * Passing null stops further callbacks; the new value is used from the next callback on.
     */
    public void setSmsMmsSyncProgressListener(SmsMmsSyncProgressListener cSmsMmsSyncProgressListener) {
        m_cSmsMmsSyncProgressListener  = cSmsMmsSyncProgressListener;
    }
}
