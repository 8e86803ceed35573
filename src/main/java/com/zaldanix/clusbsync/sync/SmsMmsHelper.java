/*
 * Copies SMS and MMS messages into the app's history database, reading either the Android
 * telephony providers or a read-only SQLite file that has tables with the same columns.
 * synchronizeToDB loads the settings, counts the pending messages for progress reports, and then
 * runs an SMS pass followed by an MMS pass; after both passes it stores the time the run started
 * as the next lower date bound. Each message is skipped if a matching history row already exists
 * or if the contact and category filters reject its address. Otherwise it becomes a new history
 * row, or, when combining by date is on, it is merged into the note of that thread's row for the
 * same day. Merged notes hold one "time (name) >/< text" entry per message, and those entries are
 * parsed back, sorted, de-duplicated and rendered again on each merge.
 */
package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * One instance keeps a contact cache and counters across calls, and synchronizeToDB sets up and
 * clears the per-run state, so one run should finish before another starts on the same instance.
 */
public class SmsMmsHelper {
	public static final String TAG = "SmsMmsHelper";
	
	/**
	 * Table names used in the external SQLite file when setDatabaseSource has given a path; they
	 * stand in for the provider URIs of the same data.
	 */
	private static final String DEJAHELPER_TABLE_SMS 		 = "Sms";
	private static final String DEJAHELPER_TABLE_MMS 		 = "Mms";
	private static final String DEJAHELPER_TABLE_PARTS 		 = "Parts";
	private static final String DEJAHELPER_TABLE_MMSADDRESS = "MmsAddress";
	
	/**
	 * Values compared against the "type" column of MMS address rows; getMmsAddress picks the first
	 * row whose type equals the one asked for.
	 */
	public static final int MMS_ADDR_TYPE_BCC  = 0x81;
	public static final int MMS_ADDR_TYPE_CC   = 0x82;
	public static final int MMS_ADDR_TYPE_FROM = 0x87;
	public static final int MMS_ADDR_TYPE_TO   = 0x97;

  /**
   * Querying this URI lists all parts, and the mid column ties them to a message; appending a part
   * _id gives the URI whose stream getMmsBinaryData reads.
   */
  public static final String MMS_PART_URI = "content://mms/part/";
  public static final String MMS_PART_ID  = "mid";

  /**
   * Result of getMmsPartInfo: the last text/plain body, the attachment parts to copy to disk, and
   * the address chosen for the message.
   */
  private static class MmsPartInfo {
    public long ID = 0;
    public String Address = null;
    public String Text = null;
    public ArrayList<MmsAttachmentInfo> Attachments = null;
    public MmsPartInfo() {
    }
  }
  
  /**
   * One dated entry inside a merged history note; TimeMS is the sort key, while Time is the text
   * printed back into the note.
   */
  private static class MessageInNoteInfo {
    public String Message = null;
    public String Time = null;
    public String From = null;
    public boolean Sent = false;
    public long TimeMS = 0;
    public MessageInNoteInfo() {
    }
  }
  
  /**
   * DATA_ID is the part row _id and FileName is its "cl" value; AttachmentFileName is filled in by
   * getMmsBinaryData with the path on disk.
   */
  private static class MmsAttachmentInfo {
    public long DATA_ID = 0;
    public String FileName = null;
    public String AttachmentFileName = null;
    public MmsAttachmentInfo() {
    }
  }
	
	/**
	 * May be null, in which case m_cContentResolver stays null and every sync entry point returns
	 * false.
	 */
	private Context m_cContext = null;
  private ContentResolver m_cContentResolver = null;
  /**
   * Lower bound, in milliseconds, for message dates; 0 means no date filter at all, which is the
   * state that the delete methods restore.
   */
  private long m_lLastSync = 0;
  /**
   * Upper-cased category names from settings, used only when m_lCollectSMS is 3; the empty key
   * stands for contacts that have no category.
   */
  private HashMap<String, Boolean> m_hashSyncSMSCategories = null; 
  /**
   * 0 collects nothing, 1 collects all messages, 2 collects only senders matched to a contact, and
   * 3 collects contacts in the chosen categories (see isRecordSyncable).
   */
  private long m_lCollectSMS = 1;
  /**
   * Set through setPhoneNumber and normalized by loadSettings, so that isDevicePhoneNumber
   * compares two normalized strings.
   */
  private String m_sDevicePhoneNumber = null;
  /**
   * Cache from normalized address to the contact fields merged into history rows; a null value
   * records a known miss, so containsKey is checked separately from get.
   */
  private HashMap<String, ContentValues> m_hashAddressData = new HashMap<String, ContentValues>();
  /**
   * Checked at the head of each record loop and between the two passes, so a cancel takes effect
   * after the current record.
   */
  private boolean m_bCancel = false;
  /**
   * Cleared at the start of each run and set once any message is written; isSyncChanged reports
   * it.
   */
  private boolean m_bChangesLastSync = false;
  private SmsMmsSyncProgressListener m_cSmsMmsSyncProgressListener = null;
  /**
   * Path to an external database file; null or empty means the device's telephony providers are
   * read instead.
   */
  private String m_sDatabaseSource = null;
  /**
   * Open only for the length of synchronizeToDB; every read helper picks this database over the
   * ContentResolver while it is non-null.
   */
  private SQLiteDatabase m_db = null;
  /**
   * When true, messages are merged into a per-thread, per-day history row, and the date filters
   * start at midnight of the last sync day so that row can be rebuilt.
   */
  private boolean m_bCombineSMSByDate = false;
  
  /**
   * Running totals passed to onComplete; they are not reset at the start of a run.
   */
  private int m_iStatusSMSRead = 0;
  private int m_iStatusMMSRead = 0;
  private int m_iStatusHistoriesCreated = 0;
  
  /**
   * The combined SMS and MMS count, which is the denominator for onProgress; m_iOnSMS and m_iOnMMS
   * count the records seen so far in each pass.
   */
  private int m_iTotalRecordCount = 0;
  private int m_iOnSMS = 0;
  private int m_iOnMMS = 0;
  
	/**
	 * Callbacks fired on the sync thread: a per-pass pair for each record, one overall count, and
	 * one onComplete at the end of every synchronizeToDB that gets past its checks, even a
	 * canceled one.
	 */
	public interface SmsMmsSyncProgressListener {
		public void onProgress(int iRecord, int iTotalRecords);
		public void onProgressSMS(int iRecord, int iTotalRecords);
		public void onProgressMMS(int iRecord, int iTotalRecords);
		public void onComplete(int iStatusSMSRead, int iStatusMMSRead, int iStatusHistoriesCreated);
	}
	
	public SmsMmsHelper(Context cContext) {
		m_cContext = cContext;
		
		if (m_cContext != null) {
			m_cContentResolver = m_cContext.getContentResolver();
		}
	}
	
	private Context getContext() {
		return m_cContext;
	}
	
	/**
	 * Reads the sync preferences into fields; nothing is loaded when App.DB is null, so the
	 * previous values remain.
	 */
	private void loadSettings() {
		Log.d(TAG, "loadSettings()");
		
		if (App.DB != null) {
      m_lLastSync = App.getPrefLong(getContext(), "lastSMSSync");

      TelephonyManager cTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
      // The TelephonyManager is only tested for null; the number normalized here is whatever
      // setPhoneNumber stored.
      if (cTelephonyManager != null && m_sDevicePhoneNumber != null) {
        m_sDevicePhoneNumber = normalizeAddress(m_sDevicePhoneNumber);
      }
      
      m_lCollectSMS = App.getPrefLong(getContext(), "collectSMS");
      
      switch ((int) m_lCollectSMS) {
        case 0: Log.d(TAG, "CollectSMS = COLLECT_SMS_NONE"); break;
        case 1: Log.d(TAG, "CollectSMS = COLLECT_SMS_ALL"); break;
        case 2: Log.d(TAG, "CollectSMS = COLLECT_SMS_DJO_CONTACTS"); break;
        case 3: Log.d(TAG, "CollectSMS = COLLECT_SMS_DJO_CONTACTS_CATEGORIES"); break;
      }
      
      // Reset on each load so that a switch away from mode 3 leaves no stale category filter.
      m_hashSyncSMSCategories = null;
      if (m_lCollectSMS == 3) {
        String sCollectSMSCategories = App.getPrefStr(getContext(), "collectSMSCategories");
        m_hashSyncSMSCategories = new HashMap<String, Boolean>();

        String[] as = CL_Tables.listToArray(sCollectSMSCategories, ";");
        for (String sCategory: as) {
          // The "-" entry in the ";"-separated setting selects contacts with no category, stored
          // under the empty key that isCategoriesSyncable checks.
          if (sCategory.equalsIgnoreCase("-")) {
            m_hashSyncSMSCategories.put("", true);
          }
          else {
            m_hashSyncSMSCategories.put(sCategory.toUpperCase(), true);
          }
        }
       
        Log.d(TAG, "CollectSMS Categories: " + sCollectSMSCategories);
      }
      
      m_bCombineSMSByDate = App.getPrefBool(getContext(), "historyCombineSmsByDate");
		}
	}

  /**
   * Returns false if the database, the resolver or the source file is missing, if either pass
   * fails, or if the run was canceled; the sync time is stored only when the run was not canceled.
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
    
    // A non-empty source path must exist on disk before it is opened, because the open at 186
    // would otherwise throw.
    if (m_sDatabaseSource != null && m_sDatabaseSource.length() > 0 && !new File(m_sDatabaseSource).exists()) {
      Log.d(TAG, "synchronizeToDB() failed, DejaHelper.db not found");
      return false;
    }

    boolean bResults = true;
    // Captured before any reads, so messages dated during the run still satisfy the next run's
    // date>= filter; any that were already copied are skipped by the duplicate check.
    long lNewLastSync = System.currentTimeMillis();
    
    Log.d(TAG, "synchronizeToDB() START");
    
    m_bCancel = false;
    m_bChangesLastSync = false;
    
    // Must come before the counts and passes, because m_lLastSync, m_bCombineSMSByDate and the
    // collect mode shape their queries.
    loadSettings();
    
    if (m_sDatabaseSource != null && m_sDatabaseSource.length() > 0) {
      m_db = SQLiteDatabase.openDatabase(m_sDatabaseSource, null, SQLiteDatabase.OPEN_READONLY);
    }
    
    // The counts use the same filters as the passes, so the totals given to onProgress match the
    // records the loops visit.
    m_iTotalRecordCount = getSmsCount() + getMmsCount();
    
    if (!m_bCancel && !synchronizeSmsToDB()) {
      bResults = false;
    }
    
    if (!m_bCancel && !synchronizeMmsToDB()) {
      bResults = false;
    }
    
    if (!m_bCancel) {
      App.setPrefLong(getContext(), "lastSMSSync", lNewLastSync);
      Log.d(TAG, "Saving LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), lNewLastSync) + " (" + lNewLastSync + ")");
      
      // Called with true after the sync time preference is set, and only when the run was not
      // canceled.
      App.DB.checkCommitPrefs(true);
    }
    else {
      bResults = false;
      Log.d(TAG, "synchronizeToDB() failing since sync canceled");
    }
    
    // Closed and cleared so that later calls to the read helpers fall back to the ContentResolver.
    if (m_db != null) {
      m_db.close();
      m_db = null;
    }
    
    if (m_cSmsMmsSyncProgressListener != null) {
      m_cSmsMmsSyncProgressListener.onComplete(m_iStatusSMSRead, m_iStatusMMSRead, m_iStatusHistoriesCreated);
    }
    
    Log.d(TAG, "synchronizeToDB() END (" + bResults + ")");
    return bResults;
  }

  /**
   * Counts SMS rows with a non-empty address on or after the lower bound; any error counts as 0
   * and only affects progress totals.
   */
  private int getSmsCount() {
    String[] asProjection = {"count(*)"};

    String sWhere = "address NOT NULL AND length(address)>0";
    String[] asArgs = null;
    
    // SMS dates are compared in milliseconds; with date combining the bound drops to local
    // midnight of the last sync day.
    if (m_lLastSync > 0) {
      sWhere += " AND date>=?";
      if (m_bCombineSMSByDate) {
        asArgs = new String[] {Long.toString(getStartOfDay(m_lLastSync))};
      }
      else {
        asArgs = new String[] {Long.toString(m_lLastSync)};
      }
    }
    
    Cursor cTesting = null;
    int iCount = 0;
    try {
      if (m_db != null) {
        cTesting = m_db.query(DEJAHELPER_TABLE_SMS, asProjection, sWhere, asArgs, null, null, null);
      }
      else {
        cTesting = m_cContentResolver.query(Telephony.Sms.CONTENT_URI, asProjection, sWhere, asArgs, null);
      }
      
      if (cTesting != null && cTesting.moveToFirst()) {
        iCount = (int) cTesting.getLong(0);
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "getSmsCount()", ex);
      iCount = 0;
    }
    finally {
      if (cTesting != null) {
        cTesting.close();
      }
    }
    
    return iCount;
  }

  /**
   * Counts MMS rows with the same bound as synchronizeMmsToDB; with no prior sync the selection is
   * null and every row is counted.
   */
  private int getMmsCount() {
    String[] asProjection = {"count(*)"};

    String sWhere = null;
    String[] asArgs = null;
    
    if (m_lLastSync > 0) {
      sWhere = "date>=?";
      if (m_bCombineSMSByDate) {
        // MMS dates are compared in seconds, so the millisecond bound is divided by 1000; for
        // example 1,500,000,000,000 ms becomes 1,500,000,000.
        asArgs = new String[] {Long.toString(getStartOfDay(m_lLastSync) / 1000L)};
      }
      else {
        asArgs = new String[] {Long.toString(m_lLastSync / 1000L)};
      }
    }
    
    Cursor cTesting = null;
    int iCount = 0;
    try {
      if (m_db != null) {
        cTesting = m_db.query(DEJAHELPER_TABLE_MMS, asProjection, sWhere, asArgs, null, null, null);
      }
      else {
        cTesting = m_cContentResolver.query(Telephony.Mms.CONTENT_URI, asProjection, sWhere, asArgs, null);
      }
      
      if (cTesting != null && cTesting.moveToFirst()) {
        iCount = (int) cTesting.getLong(0);
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "getMmsCount()", ex);
      iCount = 0;
    }
    finally {
      if (cTesting != null) {
        cTesting.close();
      }
    }
    
    return iCount;
  }

  /**
   * Walks SMS rows in date order and adds each new, syncable one to history, committing after
   * every 100 writes; returns true only when the cursor was read to the end or to a cancel without
   * an exception.
   */
  private boolean synchronizeSmsToDB() {
    if (App.DB == null) {
      Log.d(TAG, "synchronizeSmsToDB() failed, database not open");
      return false;
    }
    
    if (m_cContentResolver == null) {
      Log.d(TAG, "synchronizeToDB() failed, invalid ContentResolver");
      return false;
    }

    boolean bResults = false;
    long lID = 0;
    String sTo = null;
    long lDate = 0;
    String sBody = null;
    // Column order matters: the loop reads these fields by index 0 to 6 in exactly this order.
    String[] asProjection = {"_id", "thread_id", "address", "date", "date_sent", "body", "type"};
    String[] asArgs = null;
    boolean bTransaction = false;
    
    int iRecordNumber = 0;

    Log.d(TAG, "synchronizeSmsToDB() START");
    Log.d(TAG, "LastSyncTime: " + ((m_lLastSync == 0) ? 
                                   "Never" : 
                                   ClxSimpleDateFormat.formatCL(getContext(), m_lLastSync)) + 
               " (" + m_lLastSync + ")");
    
    // Synchronize out any recent SMS records
    String sWhere = "address NOT NULL AND length(address)>0";
    // The same filter as getSmsCount; keep the two in step or the progress totals drift.
    if (m_lLastSync > 0) {
      sWhere += " AND date>=?";
      if (m_bCombineSMSByDate) {
        asArgs = new String[] {Long.toString(getStartOfDay(m_lLastSync))};
      }
      else {
        asArgs = new String[] {Long.toString(m_lLastSync)};
      }
    }
    
    Cursor cDejaHelper = null;
    try {
      if (m_db != null) {
        cDejaHelper = m_db.query(DEJAHELPER_TABLE_SMS, asProjection, sWhere, asArgs, null, null, "date");
      }
      else {
        cDejaHelper = m_cContentResolver.query(Telephony.Sms.CONTENT_URI, asProjection, sWhere, asArgs, "date");
      }
      
      if (cDejaHelper != null) {
        // getCount is taken once per pass and feeds onProgressSMS, while onProgress uses the
        // run-wide total.
        boolean bContinue = cDejaHelper.moveToFirst();
        int iTotalRecords = cDejaHelper.getCount();
        int iTransactionCommitCount = 0;
        
        while (bContinue && !m_bCancel) {
          iRecordNumber++;
          m_iOnSMS++;
          
          if (m_cSmsMmsSyncProgressListener != null) {
            m_cSmsMmsSyncProgressListener.onProgressSMS(iRecordNumber, iTotalRecords);
            m_cSmsMmsSyncProgressListener.onProgress(m_iOnSMS + m_iOnMMS, m_iTotalRecordCount);
          }
          
          sTo = cDejaHelper.getString(2);
          sBody = cDejaHelper.getString(5);

          // A zero date falls back to date_sent; if both are zero, addSmsToDB rejects the record.
          lDate = cDejaHelper.getLong(3);
          
          // Check date_sent if date isn't setup
          if (lDate == 0) {
            lDate = cDejaHelper.getLong(4);
          }
          
          lID = cDejaHelper.getLong(0);
          long lType = cDejaHelper.getLong(6);
          long lThreadId = cDejaHelper.getLong(1);
          
          // Figure out if the SMS was from us or to us
          boolean bSentByMe = true;
          // Type 0 or 1 counts as received and every other type as sent; this decides the stored
          // result and the > or < direction mark in merged notes.
          switch ((int) lType) {
            case 0:
            case 1:
              bSentByMe = false; break;
          }

          // Put it in the log
          String sBodyForLog = sBody;
          // The log shows only the first line, cut to 50 characters; "..." is appended when text
          // was cut, for example a 70-character first line logs 50 characters plus "...".
          if (sBodyForLog != null) {
            sBodyForLog = sBodyForLog.trim();
            int iEOL = sBodyForLog.indexOf("\n");
            if (iEOL > 0) {
              sBodyForLog = sBodyForLog.substring(0, iEOL);
            }
            
            sBodyForLog = sBodyForLog.trim();
            if (sBodyForLog.length() > 50) {
              sBodyForLog = sBodyForLog.substring(0, 50) + "...";
            }
            else if (iEOL > 0) {
              sBodyForLog += "...";
            }
          }
          
          Log.d(TAG, 
                "Date: " + ClxSimpleDateFormat.formatCL(getContext(), lDate) + 
                ", Body: " + sBodyForLog + 
                " [ID=" + lID + "]" + 
                " [Phone=" + sTo + "]");
          
          m_iStatusSMSRead++;
          
          // Check if the item is already in the database, if so ignore it
          boolean bFound = isSMSInDB(lID, lDate, sBody);
          
          // Only a message with no history match and an address that passes the collect filter
          // opens a transaction, so a pass that writes nothing never begins one.
          if (!bFound && isRecordSyncable(sTo)) {
            if (bTransaction == false) {
              bTransaction = true;
              App.DB.beginTransaction("synchronizeSmsToDB()");
            }
            
            addSmsToDB(lID, lThreadId, lDate, sTo, sBody, bSentByMe);
            m_bChangesLastSync = true;
            iTransactionCommitCount++;
            
            // Batches end after 100 writes; the flag and counter are cleared first so the next
            // write opens a fresh transaction.
            if (iTransactionCommitCount >= 100) {
              Log.d(TAG, "Committing batch");
              
              bTransaction = false;
              iTransactionCommitCount = 0;
              App.DB.endTransaction();
              // An interrupt here throws into the catch below, which closes any open transaction
              // and makes the pass return false.
              Thread.sleep(2000);
            }
          }
          else if (bFound){
            Log.d(TAG, "Skipping SMS since already in DJO DB: " + sTo + " (" + lID + ")");
          }
          else {
            Log.d(TAG, "Skipping SMS since record not syncable: " + sTo + " (" + lID + ")");
          }
          
          bContinue = cDejaHelper.moveToNext();
        }
        
        cDejaHelper.close();
        cDejaHelper = null;

        bResults = true;

        // Closes the last partial batch, for example the 50 writes left over after two full
        // batches from 250 writes.
        if (bTransaction) {
          App.DB.endTransaction();
        }
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "synchronizeSmsToDB()", ex);
      // An open transaction is ended here as well, so records written before the error are kept
      // together with their batch.
      if (bTransaction) {
        App.DB.endTransaction();
      }
    }
    finally {
      if (cDejaHelper != null) {
        cDejaHelper.close();
        cDejaHelper = null;
      }
    }
    
    Log.d(TAG, "synchronizeSmsToDB() END (" + bResults + ")");
    return bResults;
  }

  /**
   * Mirrors the SMS pass for MMS rows, but the address comes from the address table and is fetched
   * only for messages not already in history.
   */
  private boolean synchronizeMmsToDB() {
    if (App.DB == null) {
      Log.d(TAG, "synchronizeMmsToDB() failed, database not open");
      return false;
    }
    
    if (m_cContentResolver == null) {
      Log.d(TAG, "synchronizeMmsToDB() failed, invalid ContentResolver");
      return false;
    }

    boolean bResults = false;
    long lID = 0;
    long lDate = 0;
    String sSubject = null;
    String sSubjectCS = null;
    // Read by index: sub (index 4) is only logged, and msg_box (index 6) sets the direction just
    // as the SMS type column does.
    String[] asProjection = {"_id", "thread_id", "date", "date_sent", "sub", "sub_cs", "msg_box"};
    String[] asArgs = null;
    boolean bTransaction = false;
    
    int iRecordNumber = 0;

    Log.d(TAG, "synchronizeMmsToDB() START");
    Log.d(TAG, "LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), m_lLastSync) + " (" + m_lLastSync + ")");
    
    // Synchronize out any recent MMS records
    String sWhere = null;
    if (m_lLastSync > 0) {
      sWhere = "date>=?";
      
      // The date bound is in seconds here; see getMmsCount.
      if (m_bCombineSMSByDate) {
        asArgs = new String[] {Long.toString(getStartOfDay(m_lLastSync) / 1000L)};
      }
      else {
        asArgs = new String[] {Long.toString(m_lLastSync / 1000L)};
      }
    }
    
    Cursor cDejaHelper = null;
    try {
      if (m_db != null) {
        cDejaHelper = m_db.query(DEJAHELPER_TABLE_MMS, asProjection, sWhere, asArgs, null, null, "date");
      }
      else {
        cDejaHelper = m_cContentResolver.query(Telephony.Mms.CONTENT_URI, asProjection, sWhere, asArgs, "date");
      }
      
      if (cDejaHelper != null) {
        boolean bContinue = cDejaHelper.moveToFirst();
        int iTotalRecords = cDejaHelper.getCount();
        String sTo = null;
        int iTransactionCommitCount = 0;

        while (bContinue && !m_bCancel) {
          iRecordNumber++;
          m_iOnMMS++;
          
          if (m_cSmsMmsSyncProgressListener != null) {
            m_cSmsMmsSyncProgressListener.onProgressMMS(iRecordNumber, iTotalRecords);
            m_cSmsMmsSyncProgressListener.onProgress(m_iOnSMS + m_iOnMMS, m_iTotalRecordCount);
          }
          
          // sub_cs is read but does not reach the stored record.
          sSubject = cDejaHelper.getString(4);
          sSubjectCS = cDejaHelper.getString(5);
          lDate = cDejaHelper.getLong(2);

          // Check date_sent if date isn't setup
          if (lDate == 0) {
            lDate = cDejaHelper.getLong(3);
          }
          
          lID = cDejaHelper.getLong(0);
          long lThreadId = cDejaHelper.getLong(1);
          
          // Figure out if the MMS was from us or to us
          boolean bSentByMe = true;
          long lType = cDejaHelper.getLong(6);
          switch ((int) lType) {
            case 0:
            case 1:
              bSentByMe = false; break;
          }
          
          boolean bFound = false;
          
          // Dates stored in seconds are converted to milliseconds
          if (lDate < 10000000000L) {
            // A value below 10,000,000,000 counts as seconds, for example 1,600,000,000 becomes
            // 1,600,000,000,000 ms; larger values are already milliseconds.
            lDate = lDate * 1000;  
          }
          
          Log.d(TAG, 
                "Date: " + ClxSimpleDateFormat.formatCL(getContext(), lDate) + 
                ", Subject: " + sSubject + 
                " [ID=" + lID + "]" + 
                " [Phone=" + sTo + "]");
          
          m_iStatusMMSRead++;

          // The lookup uses the subject column, not the body, so the note LIKE test in
          // isSMSMMSInDB works on the subject text.
          bFound = isMMSInDB(lID, lDate, sSubject);
          
          if (!bFound) {
            // Looked up only for new messages, because each lookup is a separate query.
            sTo = getMmsAddress(lID);
            if (isRecordSyncable(sTo)) {
              if (bTransaction == false) {
                bTransaction = true;
                App.DB.beginTransaction("synchronizeMmsToDB()");
              }
              
              addMmsToDB(lID, lThreadId, lDate, sTo, bSentByMe);
              m_bChangesLastSync = true;
              iTransactionCommitCount++;
              
              // The same batching as the SMS pass: end the transaction and pause two seconds after
              // every 100 writes.
              if (iTransactionCommitCount >= 100) {
                Log.d(TAG, "Committing batch");
                
                bTransaction = false;
                iTransactionCommitCount = 0;
                App.DB.endTransaction();
                Thread.sleep(2000);
              }
            }
            else {
              Log.d(TAG, "Skipping MMS since record not syncable: " + sTo + " (" + lID + ")");
            }
          }
          else {
            Log.d(TAG, "Skipping MMS since already in DJO DB: (" + lID + ")");
          }
          
          bContinue = cDejaHelper.moveToNext();
        }
        
        cDejaHelper.close();
        cDejaHelper = null;

        bResults = true;

        if (bTransaction) {
          App.DB.endTransaction();
        }
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "synchronizeMmsToDB()", ex);
      if (bTransaction) {
        App.DB.endTransaction();
      }
    }
    finally {
      if (cDejaHelper != null) {
        cDejaHelper.close();
        cDejaHelper = null;
      }
    }
    
    Log.d(TAG, "synchronizeMmsToDB() END (" + bResults + ")");
    return bResults;
  }

  /**
   * SMS records are stored with smsMmsType 1 and MMS records with 2; these wrappers pass the
   * matching type.
   */
  private boolean isSMSInDB(long lID, long lDate, String sSubject) {
    return isSMSMMSInDB(lID, 1, lDate, sSubject);
  }

  private boolean isMMSInDB(long lID, long lDate, String sSubject) {
    return isSMSMMSInDB(lID, 2, lDate, sSubject);
  }

  /**
   * A record counts as present when a live history row has the same native ID and type, or falls
   * within a few minutes of the date and has a note that contains the given text.
   */
  private boolean isSMSMMSInDB(long lID, int iType, long lDate, String sSubject) {
    
    if (App.DB == null) {
      return false;
    }
    
    boolean bFound = false;
    long lNativeID = lID;
    Cursor cFoundRecord = null;
    String sWhere = null;
    String[] asArgs = null;
    Calendar cCal = Calendar.getInstance();
    ArrayList<String> listArgs = new ArrayList<String>();
    
    try {
      // Match on the native ID and type, or on the time range and the note
      sWhere  = "((nativeId=?";
      sWhere += " AND smsMmsType=?) OR ";
      
      listArgs.add(Long.toString(lNativeID));
      listArgs.add(Long.toString(iType));
      
      // The window runs from one minute before the message's minute to two minutes after it; for
      // 10:15:42.500 it spans 10:14:00.000 to 10:17:00.000.
      cCal.setTimeInMillis(lDate);
      cCal.set(Calendar.SECOND, 0);
      cCal.set(Calendar.MILLISECOND, 0);
    
      cCal.add(Calendar.MINUTE, -1);
      long lDateStartRangeMS = cCal.getTimeInMillis();
      
      cCal.add(Calendar.MINUTE, 3);
      long lDateEndRangeMS = cCal.getTimeInMillis();
      
      listArgs.add(Long.toString(lDateStartRangeMS));
      listArgs.add(Long.toString(lDateEndRangeMS));
      
      // We have to match on the time and the note since the date is only good to the minute
      sWhere += "(timeStamp>=?";
      sWhere += " AND timeStamp<=?";
      sWhere += " AND note LIKE ?)) AND ";
      // The text is wrapped in % wildcards, so a note that holds the message within merged text
      // still matches.
      listArgs.add("%" + sSubject + "%");
      
      // Rows flagged as deleted are left out, so a message whose history row was deleted is
      // written again.
      sWhere += "clxdeleted=?";
      listArgs.add("0");
      
      asArgs = listArgs.toArray(new String[listArgs.size()]);
      
      cFoundRecord = History.getHistory(new String[] {"_id"}, sWhere, asArgs, null);
      if (cFoundRecord != null && cFoundRecord.moveToFirst() == true) {
        bFound = true;
      }
    }
    finally {
      if (cFoundRecord != null) {
        cFoundRecord.close();
        cFoundRecord = null;
      }
    }
    
    return bFound;
  }

  /**
   * Builds a history row for one SMS and either inserts it or merges it into the thread's row for
   * that day; returns false for a missing address, body or date, or when no row id results.
   */
  private boolean addSmsToDB(long lID, long lThreadId, long lDate, String sAddress, String sBody, boolean bSentByMe) {
    if (App.DB == null) {
      Log.d(TAG, "addSmsToDB() failed, database not open");
      return false;
    }
    
    if (sAddress == null || sAddress.length() == 0) {
      Log.d(TAG, "addSmsToDB() failed, no address");
      return false;
    }
    
    if (sBody == null || sBody.length() == 0) {
      Log.d(TAG, "addSmsToDB() failed, no body");
      return false;
    }
    
    if (lDate == 0) {
      Log.d(TAG, "addSmsToDB() failed, no date");
      return false;
    }

    boolean bResults = false;
    ContentValues cvTemp = new ContentValues();

    try {
      // Contact fields such as names, IDs, categories and private flag come first so that the
      // fixed fields below are put on top of them.
      fillContentValuesByAddress(sAddress, cvTemp);
      
      // Add the subject to the values
      String sSubject = getPartialSubject(sBody);
      sSubject = buildSubject(sAddress, sSubject);
      
      cvTemp.put("duration", 0);
      cvTemp.put("timeStamp", lDate);
      cvTemp.put("nativeId", lID);
      cvTemp.put("type", 6);
      cvTemp.put("recordType", (short) 7);
      cvTemp.put("smsMmsType", 1);
      
      // The result depends on whether the message was sent or received
      cvTemp.put("result", bSentByMe ? 0 : 6);
      
      // The thread ID is stored so that findHistoryWithThread can find this row when later
      // messages from the same day are merged.
      cvTemp.put("smsThreadId", lThreadId);
      cvTemp.put("note", sBody);
      cvTemp.put("subject", sSubject);
      cvTemp.put("modifiedHH", System.currentTimeMillis());
      
      long lNewID = 0;
      
      // Check if we should try to combine by date
      long lExistingID = 0;
      // With combining off, every message gets its own row.
      if (m_bCombineSMSByDate) {
        lExistingID = findHistoryWithThread(lThreadId, lDate);
      }
      
      // A merge rewrites the existing row's note and contact lists, so m_iStatusHistoriesCreated
      // is only counted for inserts.
      if (lExistingID > 0) {
        mergeHistories(lExistingID, cvTemp, bSentByMe);
        lNewID = lExistingID;
      }
      else {
        lNewID = History.insert(cvTemp);
        m_iStatusHistoriesCreated++;
      }
      
      if (lNewID > 0) {
        bResults = true;
        Log.d(TAG, "addSmsToDB() succeeded (" + sAddress + ", " + lDate + ", " + lNewID + ")");
      }
      else {
        bResults = false;
        Log.d(TAG, "addSmsToDB() failed (" + sAddress + ", " + lDate + ")");
      }
      
      // Contacts linked to the row are flagged as having history whether the row was inserted or
      // merged.
      String sContactIds = cvTemp.getAsString("contactIds");
      if (sContactIds != null && sContactIds.length() > 0) {
        App.DB.updateContactHasHistory(sContactIds);
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "addSmsToDB()", ex);
    }

    return bResults;
  }

  /**
   * Collects an MMS message's text and attachment parts from the parts table or the mms/part
   * provider, and returns null only when there is no resolver.
   */
  private MmsPartInfo getMmsPartInfo(long lID, String sAddress) {
    if (m_cContentResolver == null) {
      Log.d(TAG, "getMmsPartInfo() failed, invalid ContentResolver");
      return null;
    }

    ArrayList<MmsAttachmentInfo> listAttachments = new ArrayList<MmsAttachmentInfo>();
    String sID = Long.toString(lID);
    
    String[] asProjection = {"_id", "ct", "_data", "text", "cl"};
    String sWhere = MMS_PART_ID + "=?";
    String[] asArgs = {sID};
    
    Cursor cPart = null;
    // Which source is used follows m_db, the same as for the message rows, so part IDs and message
    // IDs come from one place.
    if (m_db != null) {
      cPart = m_db.query(DEJAHELPER_TABLE_PARTS, asProjection, sWhere, asArgs, null, null, null);
    }
    else {
      cPart = m_cContentResolver.query(Uri.parse(MMS_PART_URI), asProjection, sWhere, asArgs, null);
    }
    
    String sBody = null;
    String sFileName = null;
    
    if (cPart != null) {
      String sType = null;
      boolean bContinue = cPart.moveToFirst();
      
      while (bContinue) {
        sType = cPart.getString(1);
        if (sType != null) {
          // If several text/plain parts exist, the last one read becomes the body.
          if (sType.equalsIgnoreCase("text/plain")) {
            sBody = cPart.getString(3);
          }
          // If there is an attachment, remember it so it can be written to disk
          // and added to the history record
          else if (sFileName == null || sFileName.length() == 0){
            MmsAttachmentInfo cMmsAttachment = new MmsAttachmentInfo();

            // Parts keep being added as attachments until one with a non-empty _data path is seen;
            // parts with a null content type are skipped.
            sFileName = cPart.getString(2);
            cMmsAttachment.DATA_ID = cPart.getLong(0);
            cMmsAttachment.FileName = cPart.getString(4);
            listAttachments.add(cMmsAttachment);
          }
        }
        
        bContinue = cPart.moveToNext();
      }
      
      cPart.close();
      cPart = null;
    }

    MmsPartInfo cMmsPartInfo = new MmsPartInfo();
    
    // Fill the part info data and return it
    cMmsPartInfo.ID = lID;
    cMmsPartInfo.Text = sBody;
    cMmsPartInfo.Attachments = listAttachments;
    
    // A null address is looked up here; synchronizeMmsToDB always passes the one it already found.
    if (sAddress == null) {
      sAddress = getMmsAddress(lID);
    }
    
    cMmsPartInfo.Address = sAddress;
    
    return cMmsPartInfo;
  }

  /**
   * The "to" address is preferred; when it is the device's own number or the insert-address-token
   * placeholder, the message is treated as incoming and the "from" address is used.
   */
  private String getMmsAddress(long lID) {
    String sResults = null;
    
    // First try to get to and if that fails get from
    sResults = getMmsAddress(lID, MMS_ADDR_TYPE_TO);
    if (isDevicePhoneNumber(sResults)) {
      sResults = getMmsAddress(lID, MMS_ADDR_TYPE_FROM);
    }

    return sResults;
  }
  
  /**
   * Returns the first address row of the message with the given type, or null when there is none.
   */
  private String getMmsAddress(long lID, int iType) {
    // Get the address of the given type
    String[] asArgs = {Long.toString(lID)};
    String[] asProjection = {"address", "type"};
    
    // The URI form is mms/<id>/addr; the msg_id selection also limits the rows when the external
    // table is used.
    Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, Long.toString(lID));
    uri = Uri.withAppendedPath(uri, "addr");

    Cursor cTo = null;
    if (m_db != null) {
      cTo = m_db.query(DEJAHELPER_TABLE_MMSADDRESS, asProjection, "msg_id=?", asArgs, null, null, null);
    }
    else {
      cTo = m_cContentResolver.query(uri, asProjection, "msg_id=?", asArgs, null);
    }

    String sResults = null;
    
    if (cTo != null) {
      boolean bContinue = cTo.moveToFirst();
      
      while (bContinue) {
        if (iType == cTo.getInt(1)) {
          sResults = cTo.getString(0);
          break;
        }
        
        bContinue = cTo.moveToNext();
      }
      
      cTo.close();
      cTo = null;
    }
    
    return sResults;
  }

  /**
   * The first phase writes the history row just as addSmsToDB does, but with smsMmsType 2 and the
   * MMS text as note; the second phase copies attachments only after that row has a valid id.
   */
  private boolean addMmsToDB(long lID, long lThreadId, long lDate, String sAddress, boolean bSentByMe) {
    ContentValues cvTemp = new ContentValues();
    boolean bResults = true;
    long lNewID = 0;
    long lModifiedDate = System.currentTimeMillis();
    MmsPartInfo cMmsPartInfo = null;
    
    try {
      // The address found by the sync pass is passed through, so getMmsPartInfo does not look it
      // up again.
      cMmsPartInfo = getMmsPartInfo(lID, sAddress);
      if (cMmsPartInfo == null) {
        Log.d(TAG, "addMmsToDB() failed to retrieve mms part info");
        return false;
      }

      // A null address still gets through; the contact lookup then caches an entry under the null
      // key.
      fillContentValuesByAddress(cMmsPartInfo.Address, cvTemp);
      
      // Add the subject to the values
      String sSubject = getPartialSubject(cMmsPartInfo.Text);
      sSubject = buildSubject(cMmsPartInfo.Address, sSubject);
      
      cvTemp.put("duration", 0);
      cvTemp.put("timeStamp", lDate);
      cvTemp.put("nativeId", lID);
      cvTemp.put("type", 6);
      cvTemp.put("recordType", (short) 7);
      cvTemp.put("smsMmsType", 2);

      // The result depends on whether the message was sent or received
      cvTemp.put("result", bSentByMe ? 0 : 6);

      cvTemp.put("smsThreadId", lThreadId);
      cvTemp.put("note", cMmsPartInfo.Text);
      cvTemp.put("subject", sSubject);
      cvTemp.put("modifiedHH", lModifiedDate);
      
      // Check if we should try to combine by date
      long lExistingID = 0;
      if (m_bCombineSMSByDate) {
        lExistingID = findHistoryWithThread(lThreadId, lDate);
      }
      
      if (lExistingID > 0) {
        mergeHistories(lExistingID, cvTemp, bSentByMe);
        lNewID = lExistingID;
      }
      else {
        lNewID = History.insert(cvTemp);
        m_iStatusHistoriesCreated++;
      }
      
      // bResults starts as true, so only this id check can turn it false before the attachment
      // phase.
      if (lNewID > 0) {
        bResults = true;
        Log.d(TAG, "addMmsToDB() succeeded (" + cMmsPartInfo.Address + ", " + lDate + ", " + lNewID + ")");
      }
      else {
        bResults = false;
        Log.d(TAG, "addMmsToDB() failed (" + cMmsPartInfo.Address + ", " + lDate + ")");
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "addMmsToDB()", ex);
      return false;
    }

    try {
      // If we have attachments and were successful till this point, try to add them now
      if (bResults && 
          cMmsPartInfo != null && 
          cMmsPartInfo.Attachments != null &&
          cMmsPartInfo.Attachments.size() > 0) {
  
        // Write out the attachments and save the filename for them
        long lNewAttachmentID = 0;
  
        for (MmsAttachmentInfo cMmsAttachmentInfo: cMmsPartInfo.Attachments) {
          // A part that cannot be copied to disk is skipped and gets no attachment row.
          if (getMmsBinaryData(cMmsAttachmentInfo)) {
    
            // Add the attachment record and flag the history record as having an attachment
            cvTemp = new ContentValues();
            cvTemp.put("file", 
                       Attachment.getRelativePathFromFile(cMmsAttachmentInfo.AttachmentFileName));
            
            cvTemp.put("name", 
                       Attachment.getRelativePathFromFile(cMmsAttachmentInfo.AttachmentFileName));
            
            cvTemp.put("size", 
                       Attachment.getFileSize(cMmsAttachmentInfo.AttachmentFileName));
            
            cvTemp.put("modifiedHH", lModifiedDate);
            cvTemp.put("recordType", (short) 7);
            
            // Each attachment row points at the history row through recordType 7 and the new
            // history id.
            cvTemp.put("recordID", lNewID);
            cvTemp.put("crc", 
                       Attachment.getCRCFromFile(cMmsAttachmentInfo.AttachmentFileName));
    
            lNewAttachmentID = App.DB.insertAttachment(cvTemp);
            
            // The flag is set after each attachment write; a row with no written attachment keeps
            // its default.
            App.DB.updateHasAttachment(7, lNewID, true);
          }
        }
        
        // Update the history records with the attachment
        App.DB.updateAttachmentsMasterID();
        
        // lNewAttachmentID holds the id of the last insert, so the message reflects whether the
        // last write gave an id.
        if (lNewAttachmentID > 0) {
          Log.d(TAG, 
                "addMmsToDB() added attachments (" + 
                cMmsPartInfo.Attachments.size() + " attachments)");
        }
        else {
          Log.d(TAG, "addMmsToDB() failed to add attachment");
        }
      }
      
      // cvTemp may by now hold the last attachment's values rather than the history values, so
      // this lookup reads whichever map the code last built.
      String sContactIds = cvTemp.getAsString("contactIds");
      if (sContactIds != null && sContactIds.length() > 0) {
        App.DB.updateContactHasHistory(sContactIds);
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "addMmsToDB()", ex);
    }
    
    return bResults;
  }

  /**
   * Removes parentheses, dashes and spaces and lower-cases the rest, for example "(555) 010-2000"
   * becomes "5550102000"; null stays null.
   */
  private String normalizeAddress(String sAddress) {
    String sResults = sAddress;
    
    if (sAddress != null) {
      sResults = sResults.replace("(", "");
      sResults = sResults.replace(")", "");
      sResults = sResults.replace("-", "");
      sResults = sResults.replace(" ", "");
      sResults = sResults.trim().toLowerCase();
    }
    
    return sResults;
  }

  /**
   * Maps a message address to the contact fields stored on history rows, using and filling
   * m_hashAddressData.
   */
  private ContentValues findContactByAddress(String sAddress) {
    Log.d(TAG, "findContactByAddress(" + sAddress + ")");
    
    String sNormalizedAddress = normalizeAddress(sAddress);
    Log.d(TAG, "findContactByAddress() Normalized: " + sNormalizedAddress);
    
    ContentValues cResults = m_hashAddressData.get(sNormalizedAddress);
    if (cResults == null && !m_hashAddressData.containsKey(sNormalizedAddress)) {
      // The contact wasn't found in the cache, go look it up
      long lID = 0;
      // When several contacts share the number, the first ID returned is used.
      ArrayList<Long> listIDs = App.DB.findContactByPhone(sNormalizedAddress);
      if (listIDs != null && listIDs.size() > 0) {
        lID = listIDs.get(0).longValue();
      }

      if (lID > 0) {
        // A contact was found, get the information out
        Cursor cContact = App.DB.getContact(lID);
        if (cContact != null) {
          String sContactName = null;
          String sCategory = null;
          String sMultiCategory = null;
          String sFileAs = null;
          int iPrivate = 0;
  
          if (cContact.moveToFirst()) {
            // Fixed column indexes depend on the column order of App.DB.getContact; the value at
            // index 102 is used as the name when it is non-empty, otherwise the value at index 77.
            sFileAs = cContact.getString(102);
            if (sFileAs != null && sFileAs.length() > 0) {
              sContactName = sFileAs;
            }
            else {
              sContactName = cContact.getString(77);
            }
            
            sCategory = cContact.getString(1);
            sMultiCategory = cContact.getString(127);
            iPrivate = cContact.getInt(128);
          }
  
          cContact.close();
          cContact = null;
            
          cResults = new ContentValues();
          cResults.put("category", sCategory);
          cResults.put("multiCategory", sMultiCategory);
          cResults.put("private", iPrivate);
          
          if (lID != 0) {
            cResults.put("contactIds", 
                         CL_Tables.normalizeList(Long.toString(lID)));
          }
          
          if (sContactName != null && sContactName.length() > 0) {
            cResults.put("contactNames", CL_Tables.normalizeList(sContactName));
          }
            
          // Only successful lookups are cached on this branch; when getContact returns null
          // nothing is cached and the next call queries again.
          m_hashAddressData.put(sNormalizedAddress, cResults);
  
          Log.d(TAG, "findContactByAddress() [Name=" + sContactName + "] [ID=" + lID + "]");
        }
        else {
          Log.d(TAG, "findContactByAddress() failed to lookup contact by id");
        }
      }
      else {
        // An unknown number still gets a display name, its formatted phone, plus the ";;"
        // contact-ID marker that isRecordSyncable treats as "no contact".
        if (sNormalizedAddress != null && sNormalizedAddress.length() > 0) {
          cResults = new ContentValues();
          cResults.put("contactNames", 
                       CL_Tables.normalizeList(formatPhoneForLink(sNormalizedAddress)));
          
          cResults.put("contactIds", ";;");
        }
          
        // A null value is also cached for an empty or null address, so later calls take the cached
        // branch.
        m_hashAddressData.put(sNormalizedAddress, cResults);
        Log.d(TAG, "findContactByAddress() failed to find contact by phone number");
      }
    }
    else {
      if (cResults != null) {
        String sTempDebugName = null;
        if (cResults.containsKey("contactNames")) {
          sTempDebugName = cResults.getAsString("contactNames");
        }
        
        Log.d(TAG, "findContactByAddress() using cached values: " + sTempDebugName);
      }
      else {
        Log.d(TAG, "findContactByAddress() using cached values: null");
      }
    }
    
    return cResults;
  }

  /**
   * Copies the contact fields into the history values; returns false and adds nothing when the
   * lookup gives null.
   */
  private boolean fillContentValuesByAddress(String sAddress, ContentValues cvTempHistory) {
    ContentValues cResults = findContactByAddress(sAddress);
    boolean bResults = (cResults != null);
    if (bResults) {
      cvTempHistory.putAll(cResults);
    }
    
    return bResults;
  }

  /**
   * Streams one MMS part to a unique file in the attachment folder and records its path; returns
   * false for a missing part ID, a missing name, or a failed read or write.
   */
  private boolean getMmsBinaryData(MmsAttachmentInfo cMmsAttachmentInfo) {
    if (cMmsAttachmentInfo == null) {
      Log.d(TAG, "getMmsBinaryData() invalid mmsPartInfo");
      return false;
    }
    
    if (cMmsAttachmentInfo.DATA_ID == 0) {
      Log.d(TAG, "getMmsBinaryData() invalid data id");
      return false;
    }
    
    if (cMmsAttachmentInfo.FileName == null || cMmsAttachmentInfo.FileName.length() == 0) {
      Log.d(TAG, "getMmsBinaryData() invalid file name");
      return false;
    }

    InputStream iStream = null;
    boolean bResults = false;
    
    try {
      String sFileName = App.getStorageLocationAttachments(m_cContext);
      String sPartName = new File(cMmsAttachmentInfo.FileName).getName();
      // The name is the folder plus "mms_", the part ID, "_" and the last path segment of the
      // part's name; part 42 named "photo.jpg" gives "mms_42_photo.jpg".
      sFileName += "mms_" + cMmsAttachmentInfo.DATA_ID + "_" + sPartName;
      // Made unique so that a second copy of the same part does not overwrite a file already
      // linked to another history row.
      sFileName = ClSqlDatabase.getUniqueAttachmentFileName(sFileName);
      cMmsAttachmentInfo.AttachmentFileName = sFileName;
  
      // Part data is read from the telephony provider by part ID even when the rows came from the
      // external database.
      iStream = m_cContentResolver.openInputStream(Uri.parse(MMS_PART_URI + Long.toString(cMmsAttachmentInfo.DATA_ID)));
      if (iStream != null) {
        if (Utility.streamToFile(sFileName, iStream)) {
          bResults = true;
        }
        
        iStream.close();
        iStream = null;
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "getMmsBinaryData() openInputStream()", ex);
    }
    
    return bResults;
  }

  /**
   * True when the normalized number equals the device number or is the insert-address-token
   * placeholder, the MMS "to" value for messages sent from the device.
   */
  private boolean isDevicePhoneNumber(String sPhone) {
    boolean bResults = false;
    
    // Both tests run only when a device number was set; without one this always returns false and
    // the "to" address is kept.
    if (m_sDevicePhoneNumber != null && sPhone != null) {
      sPhone = normalizeAddress(sPhone);
      if (sPhone.equalsIgnoreCase(m_sDevicePhoneNumber)) {
        bResults = true;
      }
      
      // For "to" structures on the device, the address should be insert-address-token
      if (sPhone.equalsIgnoreCase("insert-address-token")) {
        bResults = true;
      }
    }

    return bResults;
  }

  /**
   * True when any of the contact's categories, compared upper-cased, is in the selected set; a
   * null set, which happens outside mode 3, gives false.
   */
  private boolean isCategoriesSyncable(String sCategories) {
    boolean bResults = false;
    
    if (m_hashSyncSMSCategories != null) {
      String[] as = CL_Tables.listToArray(sCategories, ";");
      
      if (as != null) {
        for (String sCategory: as) {
          if (m_hashSyncSMSCategories.containsKey(sCategory.toUpperCase())) {
            bResults = true;
            
            break;
          }
        }
      }
      else {
        // When the category list yields no array, only the "-" choice, stored as the empty key,
        // lets the record through.
        if (m_hashSyncSMSCategories.containsKey("")) {
          bResults = true;
        }
      }
    }
    
    return bResults;
  }

  /**
   * Applies the collect mode to one address; any mode other than 1, 2 or 3, including 0, rejects
   * every record.
   */
  private boolean isRecordSyncable(String sAddress) {
    String sErrorWhySyncAborted = null;
    boolean bResults = false;
    
    if (m_lCollectSMS == 1) {
      bResults = true;
    }
    else if (m_lCollectSMS == 2) {
      ContentValues cvTempHistory = findContactByAddress(sAddress);
      // A cached entry counts as a contact only if its contactIds is not the ";;" marker set for
      // numbers with no contact.
      if (cvTempHistory != null && 
          cvTempHistory.containsKey("contactIds") && 
          !cvTempHistory.getAsString("contactIds").equals(";;")) {
        bResults = true;
      }
      else {
        bResults = false;
        sErrorWhySyncAborted = "Contact not found (" + sAddress + ")";
      }
    }
    else if (m_lCollectSMS == 3) {
      ContentValues cvTempHistory = findContactByAddress(sAddress);
      if (cvTempHistory != null && 
          cvTempHistory.containsKey("contactIds") && 
          !cvTempHistory.getAsString("contactIds").equals(";;")) {

        String sCategories = cvTempHistory.getAsString("multiCategory");
        if (isCategoriesSyncable(sCategories)) {
          bResults = true;
        }
        else {
          bResults = false;
          sErrorWhySyncAborted = "Invalid category (" + cvTempHistory.getAsString("multiCategory") + ")";
        }
      }
      else {
        bResults = false;
        sErrorWhySyncAborted = "Contact not found (" + sAddress + ")";
      }
    }
    else {
      bResults = false;
      sErrorWhySyncAborted = "CollectSMS setting is disabled";
    }
    
    if (bResults) {
      Log.d(TAG, "isRecordSyncable() returning " + bResults);
    }
    else {
      Log.d(TAG, "isRecordSyncable() returning " + bResults + " (" + sErrorWhySyncAborted + ")");
    }
    
    return bResults;
  }

	/**
	 * Removes SMS history rows that came from a sync (those with a native ID) plus record-type-7,
	 * type-0 rows with a native ID, and resets the sync time so the next run reads everything
	 * again.
	 */
	public int deleteAllSMS() {
	  ArrayList<String> listArgs = new ArrayList<String>();
	  String[] asArgs = null;
	  
		Log.d(TAG, "deleteAllSMS()");
		   
	  // Delete all SMS records
	  String sSelection = "(recordType=? AND ";
    listArgs.add(Long.toString(7));

	  sSelection += "type=? AND ";
	  listArgs.add(Long.toString(6));
	  
	  sSelection += "smsMmsType=?";
	  listArgs.add(Long.toString(1));
    
    // Delete the ones with a native ID
    sSelection += " AND nativeId NOT NULL";
    sSelection += " AND length(nativeId)>0";

    // Finish query for SMS
    sSelection += ") OR (";
    
    // Also delete phone records of type 0 with a native ID
    sSelection += "recordType=? AND ";
    // The second group matches type 0 rows of any smsMmsType, so these rows are removed by this
    // method as well.
    listArgs.add(Long.toString(7));

    sSelection += "type=?";
    listArgs.add(Long.toString(0));

    sSelection += " AND nativeId NOT NULL";
    sSelection += " AND length(nativeId)>0";

    sSelection += ")";

    asArgs = listArgs.toArray(new String[listArgs.size()]);

    // Delete the matching records
    int iCount = App.DB.delete(History.CONTENT_URI, 
                               sSelection, 
                               asArgs);
		
    
		// A stored 0 makes loadSettings set m_lLastSync to 0, which drops the date filter on the
		// next sync.
		App.setPrefLong("lastSMSSync", 0);
		
		return iCount;
	}

  /**
   * Removes synced MMS history rows (smsMmsType 2 with a native ID); attachment rows are not
   * removed here.
   */
  public int deleteAllMMS() {
    Log.d(TAG, "deleteAllMMS()");
    
    // Delete all MMS records with a native ID
    String sSelection = "recordType=? AND " + 
                        "type=? AND " + 
                        "smsMmsType=?" + 
                        " AND nativeId NOT NULL" + 
                        " AND length(nativeId)>0";
    
    String[] asArgs = new String[] {Long.toString(7),
                                    Long.toString(6), 
                                    Long.toString(2)};
    
    int iCount = App.DB.delete(History.CONTENT_URI, 
                               sSelection, 
                               asArgs);

    
    
    // Shares the lastSMSSync key with SMS, so deleting either kind makes the next run read both
    // kinds again from the start.
    App.setPrefLong("lastSMSSync", 0);
    
    return iCount;
  }

  /**
   * Returns the sum of both deletes; the sync time is reset twice, with the same result.
   */
  public int deleteAllSMSMMS() {
    int iResults = 0;

    iResults += deleteAllSMS();
    iResults += deleteAllMMS();
    
    return iResults;
  }
  
  /**
   * Only sets a flag; the running sync notices it at the next record and returns false.
   */
  public void cancel() {
    Log.d(TAG, "cancel()");
    m_bCancel = true;
  }
  
  /**
   * Reports whether the last synchronizeToDB wrote any message.
   */
  public boolean isSyncChanged() {
    return m_bChangesLastSync;
  }
  
  /**
   * Shortens message text to a one-line subject of up to 80 characters; returns null for null or
   * empty input.
   */
  private String getPartialSubject(String sText) {
    String sResults = null;
    
    if (sText != null && sText.length() > 0) {
      int iLastSpace = -1;
      
      // Scans back from index 80 for whitespace or one of . , ! ? and cuts before it; a
      // 120-character text with a space at index 74 keeps characters 0 to 73, and one with no
      // break keeps the first 80.
      if (sText.length() > 80) {
        for (int i = 80; i >= 0; i--) {
          if (Character.isWhitespace(sText.charAt(i))) {
            iLastSpace = i;
            break;
          }
          else if (sText.charAt(i) == '.' || 
                   sText.charAt(i) == ',' ||
                   sText.charAt(i) == '!' ||
                   sText.charAt(i) == '?') {
            // We also want to check for punctuation as well
            iLastSpace = i;
            break;
          }
        }
        
        if (iLastSpace >= 0) {
          sText = sText.substring(0, iLastSpace);
        }
        else {
          sText = sText.substring(0, 80);
        }
      }
      
      if (sText != null) {
        sText = sText.trim();
      }
    }
    else {
      sText = null;
    }
    
    // Line endings are unified first, so text like "Call me:\r\nlater" becomes "Call me:" and then
    // "Call me" once the trailing colon is dropped.
    if (sText != null) {
      // Squash any new lines
      sText = sText.replace("\r\n", "\n");
      sText = sText.replace("\r", "\n");

      if (sText.contains("\n")) {
        int iLineEnd = sText.indexOf("\n");
        
        // Keep only the first line
        if (iLineEnd >= 0) {
          sText = sText.substring(0, iLineEnd);
        }
      }
      
      // When we are trimming the subject, the first line of the note may end in 
      // , or :, if so, cut it off
      while (sText.endsWith(",") || sText.endsWith(":")) {
        // Removes every trailing comma or colon, for example "Note:," becomes "Note".
        sText = sText.substring(0, sText.length() - 1);
      }
    }
    
    sResults = sText;
    
    return sResults;
  }
  
  /**
   * Returns the partial subject, or an empty string when it is null or empty; the address argument
   * does not change the result.
   */
  private String buildSubject(String sAddress, String sPartialSubject) {
    String sSubject = "";
    
    if (sPartialSubject != null && sPartialSubject.length() > 0) {
      if (sSubject.length() > 0) {
        sSubject += " ";
      }
      
      sSubject += sPartialSubject;
    }
    
    return sSubject;
  }
  
  public void setSmsMmsSyncProgressListener(SmsMmsSyncProgressListener cSmsMmsSyncProgressListener) {
    m_cSmsMmsSyncProgressListener = cSmsMmsSyncProgressListener;
  }
  
  /**
   * Must be set before synchronizeToDB to read from a file; a null or empty path uses the device
   * providers.
   */
  public void setDatabaseSource(String sDatabase) {
    m_sDatabaseSource = sDatabase;
  }

  /**
   * Used by the MMS address choice; without it the "to" address is always used.
   */
  public void setPhoneNumber(String sPhoneNumber) {
    m_sDevicePhoneNumber = sPhoneNumber;
  }
  
  /**
   * True only when the journal preference equals 1, collecting is not 0, and, when DejaHelper is
   * in use, DejaHelper is both supported and installed.
   */
  public static boolean isSyncEnabled(Context cContext) {
    boolean bResults = true;
    
    if (App.getPrefLong(cContext,"useDejaJournal") != 1) {
      bResults = false;
    }
    else if (App.getPrefLong(cContext,"collectSMS") == 0) {
      bResults = false;
    }
    else if (DejaHelper.useDejaHelper()) {
      // If DejaHelper is used, make sure it is supported and installed
      if (!DejaHelper.isSupported()) {
        bResults = false;
      }
      else if (!DejaHelper.isInstalled(cContext)) {
        bResults = false;
      }
    }
    
    return bResults;
  }

  /**
   * Look for a record in the history database which can handle 
   * SMS and MMS records for the given timestamp
   * @param lThreadId ID of the thread to find the record with
   * @param lTimeStamp Timestamp of the conversation
   * @return The_ID of the record
   */
  private long findHistoryWithThread(long lThreadId, long lTimeStamp) {
    long lNewTimeStamp = 0;
    long lResults = 0;
    
    Calendar cCal = Calendar.getInstance();
    
    // Truncate the time stamp down to the day
    cCal.setTimeInMillis(lTimeStamp);
    // The day is found in the device's default time zone through Calendar.getInstance.
    cCal.set(Calendar.HOUR_OF_DAY, 0);
    cCal.set(Calendar.MINUTE, 0);
    cCal.set(Calendar.SECOND, 0);
    cCal.set(Calendar.MILLISECOND, 0);
    
    lNewTimeStamp = cCal.getTimeInMillis();
    
    // Both ends of the range are inclusive, so a row stamped exactly at the next midnight also
    // matches.
    cCal.add(Calendar.DAY_OF_MONTH, 1);
    long lNewTimeStampEnd = cCal.getTimeInMillis();
    
    String[] asTest = new String[] {
        Long.toString(lThreadId),
        Long.toString(lNewTimeStamp),
        Long.toString(lNewTimeStampEnd),
        "0"
    };
 
    // Deleted rows are excluded; if several rows match, the first one returned is used.
    String sWhere = "smsThreadId=? AND " +
                    "timeStamp>=? AND " + 
                    "timeStamp<=? AND " + 
                    "clxdeleted=?";

    Cursor cHistory = null;
    
    try {
      cHistory = History.getHistory(new String[] {"_id"}, sWhere, asTest, null);
      if (cHistory != null && cHistory.moveToFirst()) {
        lResults = cHistory.getLong(0);
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "findHistoryWithThread()", ex);
      lResults = 0;
    }
    finally {
      if (cHistory != null) {
        cHistory.close();
        cHistory = null;
      }
    }
    
    return lResults;
  }

  /**
   * Merge data in the cvValues with an existing row in the database
   * @param lID ID of the existing row
   * @param cvValues New data to merge in
   * @param bSentByMe Since in some cases the cvValues may have lost the sent vs. received, 
   *             specify if the new row was from me or not
   * @return True if the update succeeded
   */
  private boolean mergeHistories(long lID, ContentValues cvValues, boolean bSentByMe) {
    // Rebuilds an existing row's contact lists and note to include the new message; returns false
    // if the row is missing, the merged note is empty, or an error occurs.
    boolean bResults = true;
    Cursor cHistory = null;
    
    if (lID == 0) {
      Log.d(TAG, "mergeHistories() failed, invalid id");
      return false;
    }
    
    if (cvValues == null) {
      Log.d(TAG, "mergeHistories() failed, invalid values");
      return false;
    }
    
    try {
      cHistory = History.getRecord(lID);
      if (cHistory != null) {
        if (cHistory.moveToFirst()) {
          String sNewNames = null;
          String sNewIDs = null;
          String sNote = null;
          long lDate = 0;
          boolean bHistorySentByMe = false;
          
          // Copy all the old data over
          sNewNames = CL_Tables.normalizeList(cHistory.getString(13));
          // Fixed cursor indexes depend on the column order of History.getRecord: 13 holds names,
          // 12 IDs, 10 the note and 6 the time stamp.
          sNewIDs = CL_Tables.normalizeList(cHistory.getString(12));
          sNote = cHistory.getString(10);
          lDate = cHistory.getLong(6);
          // The existing row's direction comes from the value at index 35; any value other than 6,
          // the value addSmsToDB and addMmsToDB store for received messages, counts as sent.
          bHistorySentByMe = (cHistory.getLong(35) != 6);
          
          // Add any new names from the new item
          String[] asNames = CL_Tables.listToArray(CL_Tables.normalizeList(cvValues.getAsString("contactNames")), ";");
          String[] asIDs = CL_Tables.listToArray(CL_Tables.normalizeList(cvValues.getAsString("contactIds")), ";");
          String sName = null;
          String sID = null;
          
          // Names and IDs are paired by position; a new name is added only when it is not already
          // in the list, and its ID at the same position goes with it.
          if (asNames != null && asNames.length > 0) {
            for (int i = 0, iLen = asNames.length; i < iLen; i++) {
              sName = null;
              if (asNames != null && asNames.length > i) {
                sName = asNames[i];
              }
              
              sID = null;
              if (asIDs != null && asIDs.length > i) {
                sID = asIDs[i];
              }
              
              if (sName != null && sName.length() > 0) {
                // The test wraps the name in ";" on both sides, so it relies on the list being
                // ";"-delimited with separators at both ends as produced by normalizeList.
                if (!sNewNames.contains(";" + sName + ";")) {
                  sNewNames += sName + ";";
                  sNewIDs += sID + ";";
                }
              }
            }
          }
          
          // getAsLong returns a Long that is unboxed here; both add methods always put timeStamp,
          // so it is present when this runs.
          long lNewDate = cvValues.getAsLong("timeStamp");
          String sContactName = (asNames != null && asNames.length > 0) ? asNames[0] : "";
          String sHistoryName = CL_Tables.getFirstEntryInList(sNewNames);
          
          // Now create a single note out of all the data
          String sNewNote = mergeHistoryNote(sNote, cvValues.getAsString("note"), lNewDate, sContactName, sHistoryName, lDate, bSentByMe, bHistorySentByMe);
          
          // Only a non-empty note updates the row; the earlier name and ID changes are written in
          // the same update.
          if (sNewNote != null && sNewNote.length() > 0) {
            ContentValues cvTemp = new ContentValues();
            cvTemp.put("contactNames", sNewNames);
            cvTemp.put("contactIds", sNewIDs);
            cvTemp.put("note", sNewNote);
            
            cvTemp.put("modifiedHH", System.currentTimeMillis());
            
            History.update(lID, cvTemp);
            Log.d(TAG, "mergeHistories() updating existing record");
          }
          else {
            bResults = false;
            Log.d(TAG, "mergeHistories() failed to merge history note");
          }
        }
        else {
          bResults = false;
          Log.d(TAG, "mergeHistories() failed to find existing record");
        }
      }
      else {
        bResults = false;
        Log.d(TAG, "mergeHistories() failed to find existing record");
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "mergeHistories()", ex);
      bResults = false;
    }
    finally {
      if (cHistory != null) {
        cHistory.close();
        cHistory = null;
      }
    }
    
    return bResults;
  }

  /**
   * Combine the note of an existing history record (left) with a new message (right)
   */
  private String mergeHistoryNote(String sLeftNote, String sRightNote, long lRightDate, String sRightName, String sLeftName, long lLeftDate, boolean bRightSentByMe, boolean bLeftSentByMe) {
    // Builds one note from the existing note (left) and the new message (right), with entries
    // sorted by time, adjacent duplicates removed, and entries joined by blank lines.
    String sResults = "";
    
    if (sLeftNote == null) {
      sLeftNote = "";
    }
    else {
      sLeftNote = sLeftNote.trim();
    }
    
    if (sRightNote == null) {
      sRightNote = "";
    }
    else {
      sRightNote = sRightNote.trim();
    }
    
    // The right-hand note text, not the right-hand name, goes through phone formatting, along with
    // the left-hand name.
    sLeftName = formatPhoneForLink(sLeftName);
    
    sRightNote = formatPhoneForLink(sRightNote);
    
    // Existing entries are parsed back from the stored note text; an empty note gives null,
    // replaced below by an empty list.
    ArrayList<MessageInNoteInfo> list = getHistoryMessagesFromNote(sLeftNote, lLeftDate, sLeftName, bLeftSentByMe);
    if (list == null) {
      list = new ArrayList<MessageInNoteInfo>();
    }

    // The new message gets its display time from the app's time format and keeps its full
    // millisecond value for sorting.
    MessageInNoteInfo item = new MessageInNoteInfo();
    item.Message = sRightNote;
    item.Time = ClxSimpleDateFormat.getTimeFormat(getContext(), true).format(lRightDate);
    item.TimeMS = lRightDate;
    item.From = sRightName;
    item.Sent = bRightSentByMe;
    list.add(item);
    
    for (MessageInNoteInfo messageInNoteEntry: list) {
      if (messageInNoteEntry.Message != null) {
        messageInNoteEntry.Message = messageInNoteEntry.Message.trim();
      }
    }
    
    // Sort the messages together
    Collections.sort(list, 
                     new Comparator<MessageInNoteInfo>(){
                       @Override
                       public int compare(MessageInNoteInfo cLeft, MessageInNoteInfo cRight) {
                         // Null entries sort first; ties keep their order because Collections.sort
                         // is stable, so equal times keep the parsed order with the new message
                         // last.
                         if (cLeft == null && cRight == null) {
                           return 0;
                         }
                         else if (cLeft == null) {
                           return -1;
                         }
                         else if (cRight == null) {
                           return 1;
                         }
                         else {
                           if (cLeft.TimeMS < cRight.TimeMS) {
                             return -1;
                           }
                           else if (cLeft.TimeMS > cRight.TimeMS) {
                             return 1;
                           }
                         }

                         return 0;
                       }
                     });
    
    // Remove duplicate records
    list = removeDuplicates(list);
    
    // The "(name)" label is printed only when the entries name more than one sender, and only on
    // received messages.
    boolean bSingleContactConversation = isSingleContactConversation(list);
    
    // Now loop through each message and create a single note to save
    for (MessageInNoteInfo messageInNote: list) {
      String sOutput = "";
      sOutput += messageInNote.Time;
      
      // Append the "From" name to the subject line
      if (messageInNote.From != null && messageInNote.From.length() > 0) {
        if (bSingleContactConversation == false && messageInNote.Sent == false) {
          sOutput += " (" + messageInNote.From + ")";
        }
      }
      
      // For the sent vs. received direction, In the note use > and < for now 

      sOutput += " " + (messageInNote.Sent ? ">" : "<") + " ";
      sOutput += messageInNote.Message.trim();

      // Entries are separated by a blank line; getHistoryMessagesFromNote skips the resulting
      // empty lines because parseMessageLine returns null for empty input.
      if (sResults.length() > 0) {
        sResults += "\n\n";
      }
      
      sResults += sOutput;
    }
    
    return sResults;
  }

  /**
   * Splits a stored note into entries, treating each line that parseMessageLine accepts as a new
   * entry and appending any other line to the entry before it.
   */
  private ArrayList<MessageInNoteInfo> getHistoryMessagesFromNote(String sNote, long lTime, String sName, boolean bSent) {
    ArrayList<MessageInNoteInfo> listResults = null;

    if (sNote == null || sNote.length() == 0) {
      return null;
    }
    
    boolean bFirstLine = true;
    long lPreviousTimeMS = 0;
    
    // Take the string and chunk it up into components
    listResults = new ArrayList<MessageInNoteInfo>();
    MessageInNoteInfo item = null;
    
    // Line endings are unified before splitting, so CRLF and lone CR notes parse the same way.
    String[] asItems = sNote.trim().replace("\r\n", "\n").replace("\r", "\n").split("\n");
    
    // Append each item in the array together
    for (String sItem: asItems) {
      MessageInNoteInfo parsedLine = parseMessageLine(sItem);
      
      // A leading line that does not parse starts an entry that takes the record's own time, name
      // and direction, so a note from a single unmerged message still gets a time.
      if (parsedLine == null) {
        // The line couldn't be parsed so treat it as part of the message
        if (item != null) {
          // Continuation lines are added with their newline, so multi-line messages stay whole;
          // any empty lines are added as empty lines.
          item.Message += "\n" + sItem;
        }
        else {
          item = new MessageInNoteInfo();
          item.Message = sItem;
          item.Time = ClxSimpleDateFormat.getTimeFormat(getContext(), true).format(lTime);
          item.TimeMS = lTime;
          item.From = sName;
          item.Sent = bSent;
          
          if (item.Message != null) {
            item.Message = item.Message.trim();
          }
          listResults.add(item);
        }
      }
      else {
        // Only the first line inherits the record's name; later lines without a name keep From
        // empty.
        if (parsedLine.Message != null) {
          parsedLine.Message = parsedLine.Message.trim();
        }

        // If no name is specified for the first record assume it's the same record as the left record
        if (bFirstLine == true) {
          if (parsedLine.From == null || parsedLine.From.length() == 0) {
            parsedLine.From = sName;
          }
        }
        
        listResults.add(parsedLine);
        // A time that did not parse gets the previous time plus 1 ms, which keeps it after the
        // line before it when the list is sorted.
        if (parsedLine.TimeMS == 0) {
          parsedLine.TimeMS = lPreviousTimeMS + 1;
        }
        
        lPreviousTimeMS = parsedLine.TimeMS;
        item = parsedLine;
      }
      
      bFirstLine = false;
    }
    
    return listResults;
  }

  /**
   * Splits a "time (name) > text" or "time < text" line into its parts, returning null when the
   * line has no direction mark or the text before it has no digit in its first five characters.
   */
  private MessageInNoteInfo parseMessageLine(String sMessage) {
    MessageInNoteInfo cResults = null;
    
    if (sMessage == null || sMessage.length() == 0) {
      return null;
    }
    
    // Look at the date stamp to try and find the first > or <
    int iFirstLineBreak = sMessage.indexOf("<");
    // Whichever of < or > comes first is the direction mark, so a message body with these
    // characters later in the line does not move the split.
    int iFirstForward = sMessage.indexOf(">");
    int iFirstNameMarker = sMessage.indexOf("(");
    
    // Get the first location
    if (iFirstLineBreak < 0 || (iFirstForward >= 0 && iFirstForward < iFirstLineBreak)) {
      iFirstLineBreak = iFirstForward;
    }
    
    if (iFirstLineBreak < 0) {
      // The message type can't be determined so treat it as part of the previous message
      return null;
    }
    
    int iLastNameMarker = -1;
    
    if (iFirstNameMarker >= 0) {
      // The closing parenthesis is searched only up to the direction mark, so parentheses in the
      // message body are not taken as a name.
      iLastNameMarker = sMessage.lastIndexOf(")", iFirstLineBreak);
    }
    
    if (iLastNameMarker > 0 && iFirstNameMarker > 0 && iLastNameMarker < iFirstNameMarker) {
      // The position was invalid
      iLastNameMarker = -1;
    }
    
    // The name is dropped when its "(" comes after the direction mark or no ")" was found before
    // the mark; the split then uses the direction mark alone.
    if (iFirstNameMarker > iFirstLineBreak || iLastNameMarker < 0) {
      // Ignore the name file as it probably included the line break marker
      iFirstNameMarker = -1;
      iLastNameMarker = -1;
    }
    
    boolean bSent = false;
    
    // The digit check covers the text before the mark; "10:15 AM (Home) < hi" passes at index 0,
    // while "Re: see <link>" has no digit in "Re: s" and is rejected.
    String sDate = sMessage.substring(0, iFirstLineBreak);
    
    int i = 0;
    int iLen = sDate.length();
    for (i = 0; i < iLen && i < 5; i++) {
      if (Utility.isNumber(sDate.charAt(i))) {
        break;
      }
    }
    
    // Only a line with a digit in the first characters of the time is a message line
    if (i >= iLen || i >= 5) {
      // The message type can't be determined so treat it as part of the previous message
      return null;
    }
    
    // In "10:15 AM (Home) < hi" this gives From "Home", Time "10:15 AM" and Message "hi".
    if (iFirstNameMarker > 0) {
      cResults = new MessageInNoteInfo();
      cResults.Message = sMessage.substring(iFirstLineBreak + 1).trim();
      cResults.From = sMessage.substring(iFirstNameMarker + 1, iLastNameMarker);   
      
      // The time is the text before the name
      cResults.Time = sMessage.substring(0, iFirstNameMarker).trim();
    }
    else {
      cResults = new MessageInNoteInfo();
      cResults.Message = sMessage.substring(iFirstLineBreak + 1).trim();
      // The time is the text before the direction marker
      cResults.Time = sMessage.substring(0, iFirstLineBreak).trim();
    }
    
    // ">" marks a sent message and "<" a received one, the same marks mergeHistoryNote writes.
    cResults.Sent = (sMessage.charAt(iFirstLineBreak) == '>') ? true : bSent;  
    
    if (cResults.Message != null) {
      cResults.Message = cResults.Message.trim();
    }
    
    if (cResults.Time != null) {
      try {
        // A time that does not parse leaves TimeMS at 0, which getHistoryMessagesFromNote replaces
        // with the previous entry's time plus 1.
        cResults.TimeMS = ClxSimpleDateFormat.getTimeFormat(getContext(), true).parse(cResults.Time).getTime();
      }
      catch (ParseException e) {
      }
    }
    
    return cResults;
  }

  
  /**
   * Returns the text unchanged unless it is a phone number and the phoneFormat preference is on;
   * then the US country code is removed and the app's phone format is applied.
   */
  private String formatPhoneForLink(String sPhone) {
    String sResults = sPhone;
    
    if (sPhone != null && 
        sPhone.length() > 0 && 
        ContactViewActivity.isPhone(sPhone) &&
        App.getPrefBool("phoneFormat")) {
      // If this device expects the phone numbers without a country code then strip it out
      String sFormattedPhone = App.removeUSCountryCodeFromPhone(sPhone);
      
      sPhone = App.formatPhone(sFormattedPhone);
      
      sResults = sPhone;
    }
    
    return sResults;
  }
  
  /**
   * Removes adjacent pairs with the same Time and Message ignoring case, keeping the one that has
   * a From; a null Time or Message counts as matching.
   */
  private ArrayList<MessageInNoteInfo> removeDuplicates(ArrayList<MessageInNoteInfo> list) {
    if (list == null || list.size() <= 1) {
      return list;
    }
    
    // After a removal i steps back one, so the same position is compared again with its new
    // neighbour; this handles runs of three or more duplicates.
    for (int i = 0; i < list.size(); i++) {
      MessageInNoteInfo current = list.get(i);
      MessageInNoteInfo next = null;
      
      if (i + 1 < list.size()) {
        next = list.get(i + 1);
      }
      
      boolean bMatchTime = false;
      
      // Only adjacent entries are compared, which is why the list is sorted by time before this is
      // called.
      if (current != null && next != null) {
        bMatchTime = false;
        
        // If the Time is not null, check that it matches
        if (current.Time == null || 
            next.Time == null ||
            current.Time.equalsIgnoreCase(next.Time)) {
          bMatchTime = true;
        }
        
        if (bMatchTime) {
          // If the messages are null than treat them as equal
          if (current.Message == null || next.Message == null) {
            bMatchTime = true;
          }
          else { // Let's see if the messages are the same
            if (current.Message.equalsIgnoreCase(next.Message)) {
              bMatchTime = true;
            }
            else {
              bMatchTime = false;
            }
          }
        }
        
        if (bMatchTime) {
          // Get rid of the one without a FROM
          if (current.From != null && current.From.length() > 0) {
            // Remove the next entry
            list.remove(i + 1);
            i--;
          }
          else if (next.From != null && next.From.length() > 0) {
            // Remove the current entry
            list.remove(i);
            i--;
          }
          else {
            // Remove the next entry because it doesn't matter
            list.remove(i + 1);
            i--;
          }
        }
      }
      else if (current == null) {
        continue;
      }
    }
    
    return list;
  }

  /**
   * True when every non-empty From matches the first one ignoring case; entries with no From are
   * ignored, so a list with no names counts as a single contact.
   */
  private boolean isSingleContactConversation(ArrayList<MessageInNoteInfo> list) {
    if (list == null || list.size() <= 1) {
      return true;
    }
    
    String sLastName = null;
    for (int i = 0; i < list.size(); i++) {
      MessageInNoteInfo info = list.get(i);
      
      if (info != null) {
        if (info.From != null && info.From.length() > 0) {
          if (sLastName == null || sLastName.length() == 0) {
            sLastName = info.From;
          }
          else {
            if (sLastName != null && !sLastName.equalsIgnoreCase(info.From)) {
              return false;
            }
          }
        }
      }
    }
    
    return true;
  }
  
  /**
   * Returns local midnight of the given day, the lower date bound used when combining by date so
   * that same-day messages are read again and the day's history row can be rebuilt.
   */
  private long getStartOfDay(long lTimeInMS) {
    Calendar cCal = Calendar.getInstance();
    
    // Truncate the time stamp down to the day
    cCal.setTimeInMillis(lTimeInMS);
    cCal.set(Calendar.HOUR_OF_DAY, 0);
    cCal.set(Calendar.MINUTE, 0);
    cCal.set(Calendar.SECOND, 0);
    cCal.set(Calendar.MILLISECOND, 0);
    
    return cCal.getTimeInMillis();
  }
}
