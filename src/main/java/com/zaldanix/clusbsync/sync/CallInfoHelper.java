/*
 * Copies call records from the CallInfo table of an external read-only SQLite file into the app's
 * History table as call journal entries. synchronizeToDB is the entry point: it loads preferences,
 * opens the file set through setDatabaseSource, counts its rows, and hands off to
 * synchronizeCallInfoToDB. That method walks rows dated at or after the last saved sync time,
 * skips calls already journaled or rejected by isRecordSyncable, and inserts the rest through
 * addCallInfoToDB in batched transactions. Contact lookups by normalized phone number are cached
 * in m_hashAddressData for the life of the instance. deleteAllCallInfo removes the journaled calls
 * and resets the sync time.
 */
package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CallInfoHelper 
{
	public static final String TAG = "CallInfoHelper";
	
	public final static String ID         = "_id";
	public final static String DURATION   = "duration";
	public final static String NUMBER     = "number";
	public final static String DATE       = "date";
	public final static String TYPE       = "type";
    /**
     * Call type codes as read from the source TYPE column; only OUTGOING_TYPE is tested, and every
     * other value is journaled as incoming.
     */
    public static final int INCOMING_TYPE = 1;
    public static final int OUTGOING_TYPE = 2;
    public static final int MISSED_TYPE = 3;
    public static final int VOICEMAIL_TYPE = 4;
    public static final int REJECTED_TYPE = 5;
    public static final int BLOCKED_TYPE = 6;
    public static final int ANSWERED_EXTERNALLY_TYPE = 7;

    private static final String DEJAHELPER_TABLE_CALL_INFO = "CallInfo";

    /**
     * When the constructor gets a null context, the content resolver stays null and both sync
     * methods return false at once.
     */
    private Context m_cContext = null;

	// Time of the last sync. Each sync saves its start time, so changes made while a sync
	// runs are picked up by the next one.
	private long m_lLastSync = 0;
	
	private ContentResolver m_cContentResolver = null;
	
	/**
	 * Set by cancel and cleared at the start of each synchronizeToDB run; the record loop checks
	 * it before every row.
	 */
	private boolean m_bCancel          = false;
	/**
	 * True once any call has been added during the latest run, as reported by isSyncChanged.
	 */
	private boolean m_bChangesLastSync = false;
	
    public CallInfoHelper(Context context) {
    	m_cContext = context;
    	if(context != null)
            m_cContentResolver = m_cContext.getContentResolver();
    }
    
	public interface CallInfoSyncProgressListener {
		public abstract void onProgress(int position, int count);
		public abstract void onComplete(int iRecordsRead, int iHistoriesCreated);
	}
	
	private CallInfoSyncProgressListener m_cSyncProgressListener = null;

	private String m_sDatabaseSource = null;
	
	private SQLiteDatabase m_db = null;
	
	private int  m_iStatusRead             = 0;
	private int  m_iStatusHistoriesCreated = 0;
	
	private int  m_iTotalRecordCount = 0;
	private int  m_iOnRecord         = 0;
	
	/**
	 * Filter mode read by isRecordSyncable: 1 journals every call, 2 only calls whose number
	 * matches a contact, 3 additionally requires a matching category.
	 */
	private long m_lCollectCall = 1;
	
	// HashMap used to store categories to sync if we are filtering by category.
	private HashMap<String, Boolean> m_hashSyncCallCategories = null;

    /**
     * Cache keyed by normalized phone number; a key mapped to null records a lookup that produced
     * no values, so it is not repeated.
     */
    private HashMap<String, ContentValues> m_hashAddressData = new HashMap<String, ContentValues>();
    
    private Context getContext() {
    	return m_cContext;
    }
    
	/**
	 * Must run before each sync, because it reloads the last sync time and the filter mode that
	 * the record loop depends on.
	 */
	private void loadSettings() {
		Log.d(TAG, "loadSettings()");
		
		if (App.DB != null) {
            m_lLastSync = App.getPrefLong(getContext(), "lastCallLogSync");

            m_lCollectCall = 1;
            long lAddCallJournal = App.getPrefLong(getContext(), "addCallJournals");
            // Preference values 3 and 4 both switch to contact-only filtering; any other value
            // keeps mode 1.
            if (lAddCallJournal == 3
                || lAddCallJournal == 4)
                m_lCollectCall = 2;

			// Pre-load the call categories if any.
			m_hashSyncCallCategories = null;
			// A "-" entry maps to the empty key, which isCategoriesSyncable matches when a contact
			// has no category list.
			if (m_lCollectCall == 3) {
				String sCategories = App.getPrefStr(getContext(), "collectCallCategories");
				m_hashSyncCallCategories = new HashMap<String, Boolean>();
				for (String sCategory : CL_Tables.listToArray(sCategories, ";")) {
					if (sCategory.equalsIgnoreCase("-"))
						m_hashSyncCallCategories.put("", true);
					else
						m_hashSyncCallCategories.put(sCategory.toUpperCase(), true);
				}
			}
		}
	}

	/**
	 * Returns true only when the source was read and the run was not canceled. Without a source
	 * path, m_db stays null, no cursor is produced, and the result is false, so the sync time is
	 * not advanced.
	 */
	public boolean synchronizeToDB() {
		if (App.DB == null) {
			Log.d(TAG, "synchronizeToDB() failed, database not open");
			return false;
		} else if (m_cContentResolver == null) {
			Log.d(TAG, "synchronizeToDB() failed, invalid ContentResolver");
			return false;
		} else if (m_sDatabaseSource != null && m_sDatabaseSource.length() > 0) {
			// The file check runs before anything opens it, so a missing path fails early instead
			// of throwing inside openDatabase.
			if (new File(m_sDatabaseSource).exists() == false) {
				Log.d(TAG, "synchronizeToDB() failed, DejaHelper.db not found");
				return false;
			}
		}
		
		// Captured before reading starts; saving this start time rather than the end time makes
		// calls logged during the run fall inside the next run's window.
		long     tm = System.currentTimeMillis();
		boolean  b  = false;
		
		Log.d(TAG, "synchronizeToDB() START");
		
		m_bCancel          = false;
		m_bChangesLastSync = false;
		
		loadSettings();

		if (m_sDatabaseSource != null && m_sDatabaseSource.length() > 0)
			m_db = SQLiteDatabase.openDatabase(m_sDatabaseSource, null, SQLiteDatabase.OPEN_READONLY);
		
		// Counts every row in the table, not only those newer than the last sync, so the second
		// progress total can exceed what is read this run.
		m_iTotalRecordCount = getCallInfoCount();
		b = m_bCancel ? true : synchronizeCallInfoToDB();
		
		// The time is saved only when the run was not canceled and synchronizeCallInfoToDB
		// returned true. A canceled or failed run is read again from the old time.
		if (m_bCancel == false && b) {
			// Set the last sync time.
			App.setPrefLong(getContext(), "lastCallLogSync", tm);
			Log.d(TAG, "Saving LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), tm) + " (" + tm + ")");
            App.DB.checkCommitPrefs(true);
		} else {
			b = false;
			Log.d(TAG, "synchronizeToDB() failing since sync canceled");
		}
		
		// The source database is closed on every path that reaches here, including failed and
		// canceled runs.
		if (m_db != null) {
			m_db.close();
			m_db = null;
		}

		// onComplete receives the counters whether the run succeeded, failed or was canceled.
		if (m_cSyncProgressListener != null) {
			Log.d(TAG, "synchronizeToDB() calling onComplete() on listener");
			m_cSyncProgressListener.onComplete(m_iStatusRead, m_iStatusHistoriesCreated);
		} else
			Log.d(TAG, "synchronizeToDB() No listener");
		
		Log.d(TAG, "synchronizeToDB() END (" + b + ")");
		return b;
	}

	/**
	 * Returns 0 when no source is open, the query fails or the table is empty; the long count is
	 * narrowed to int.
	 */
	private int getCallInfoCount() {
		long                lCount      = 0;
		Cursor              cursor      = null;
		
		try {
			if (m_db != null)
				cursor = m_db.query(DEJAHELPER_TABLE_CALL_INFO, new String[] { "count(*)" }, null, null, null, null, null);
			
            if(cursor != null && cursor.moveToFirst()) {
            	lCount = cursor.getLong(0);
            }
		} catch (Exception e) {
			Log.e(TAG, "getCallInfoCount()", e);
			lCount = 0;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		return (int)lCount;
	}
	
    /**
     * Reads the source rows in date order and journals the new ones. Rows are added inside a
     * transaction that is committed every 100 additions and once more after the loop; an exception
     * ends any open transaction and returns false.
     */
    private boolean synchronizeCallInfoToDB() {
		if (App.DB == null) {
			Log.d(TAG, "synchronizeCallInfoToDB() failed, database not open");
			return false;
		} else if (m_cContentResolver == null) {
			Log.d(TAG, "synchronizeCallInfoToDB() failed, invalid ContentResolver");
			return false;
		}
		
		boolean              b           = false;
		boolean              bStarted    = false;
		Cursor               cursor      = null;
		
		try {
			Log.d(TAG, "synchronizeCallInfoToDB() START");
            Log.d(TAG, "LastSyncTime: " + (m_lLastSync == 0 ? "Never" : ClxSimpleDateFormat.formatCL(getContext(), m_lLastSync)) + " (" + m_lLastSync + ")");
			
			String[] vArgs    = null;
			String[] vColumns = new String[] { ID, DURATION, NUMBER, DATE, TYPE };
			String   sSelect  = null;  
			String   sSort    = DATE;
			
			// With no previous sync (time 0) there is no filter and the whole table is read. The
			// ">=" comparison rereads calls stamped exactly at the last sync time, which
			// isCallInfoInDB then skips.
			if (m_lLastSync > 0) {
				vArgs   = new String[] { Long.toString(m_lLastSync) };
				sSelect = "date>=?";
			}
			
			if (m_db != null)
				cursor = m_db.query(DEJAHELPER_TABLE_CALL_INFO, vColumns, sSelect, vArgs, null, null, sSort);
			
            if(cursor != null) {
            	bStarted = false;
            	boolean bMove    = cursor.moveToFirst();
            	int     iCount   = cursor.getCount();
            	int     iOnItem  = 0;
            	int     iCurrent = 0;

            	Log.d(TAG, "synchronizeCallInfoToDB() " + iCount + " records");
            	
                while(bMove && m_bCancel == false) {
                	iOnItem++;
                	m_iOnRecord++;
                	
                	// Two progress calls per row: first position within this query's rows, then
                	// position against the total from getCallInfoCount.
                	if (m_cSyncProgressListener != null) {
                		m_cSyncProgressListener.onProgress(iOnItem, iCount);
                		m_cSyncProgressListener.onProgress(m_iOnRecord, m_iTotalRecordCount);
                	}
                	
                	long      lID             = cursor.getLong(0);
                	String    sPhone          = cursor.getString(2);
                	long      lDate           = cursor.getLong(3);
                	boolean   bOutgoing       = cursor.getLong(4) == OUTGOING_TYPE;
                	
    				m_iStatusRead++;
    				
    				// The duplicate check runs before the syncable check, so already journaled
    				// calls are skipped without a contact lookup.
    				if (isCallInfoInDB(sPhone, lDate, lID) == false) {
    					if (isRecordSyncable(sPhone)) {
        					// A transaction is opened lazily, only when the first row of a batch
        					// is added, so a run that adds nothing never begins one.
        					if (bStarted == false) {
        						bStarted = true;
        						App.DB.beginTransaction("synchronizeCallInfoToDB()");
        					}

        					addCallInfoToDB(lID, sPhone, lDate, bOutgoing);
        					
        					m_bChangesLastSync = true;

        					// Commit the transaction after every 100 added records.
        					iCurrent++;
        					// After 100 additions the transaction is ended and the thread pauses
        					// two seconds before the next row opens a new one; with 250 new calls,
        					// batches of 100, 100 and 50 are committed.
        					if (iCurrent >= 100) {
        						Log.d(TAG, "Committing batch");
        						App.DB.endTransaction();
        						bStarted = false;
        						Thread.sleep(2000);
        						iCurrent = 0;
        					}
    					} else
    						Log.d(TAG, "Skipping call since record not syncable: " + sPhone + " (" + lDate + ")");
    				} else
    					Log.d(TAG, "Skipping call since already in DJO DB: " + sPhone + " (" + lDate + ")");
    				
    				bMove = cursor.moveToNext();
    			}

				cursor.close();
				cursor = null;
				b      = true;

				// Commits the final partial batch; without this, up to 99 added rows would be left
				// in an open transaction.
				if (bStarted)
					App.DB.endTransaction();
			} else
				Log.d(TAG, "synchronizeCallInfoToDB() no records");
		} catch (Exception e) {
			Log.e(TAG, "synchronizeCallInfoToDB()", e);
			if (bStarted)
				App.DB.endTransaction();
		} finally {
			if(cursor != null)
				cursor.close();
		}

		Log.d(TAG, "synchronizeCallInfoToDB() END (" + b + ")");
		return b;
	}
		
	/**
	 * Checks if a particular CallInfo can be found in the synced data.
	 * @param sPhone phone number of the call
	 * @param lDate time of the call
	 * @param lID native id of the call
	 * @return true if a matching history record exists
	 */
	private boolean isCallInfoInDB(String sPhone, long lDate, long lID) {
		if (App.DB == null)
			return false;
		
		boolean              b         = false;
        Cursor               cursor    = null;
		Calendar             cal       = Calendar.getInstance();
		ArrayList<String>    vArgs     = new ArrayList<String>();
	
		// Match from one minute before the call's minute to two minutes after it.
		cal.setTimeInMillis(lDate);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, -1);
		long lStartTime = cal.getTimeInMillis();
		cal.add(Calendar.MINUTE, 3);
		long lEndTime = cal.getTimeInMillis();
		
		vArgs.add(Long.toString(lID));
		vArgs.add(Long.toString(lStartTime));
		vArgs.add(Long.toString(lEndTime));
		// The number is wrapped in % wildcards, so the LIKE matches it anywhere inside the subject
		// text.
		vArgs.add("%" + sPhone + "%");
		
		String[] vList = vArgs.toArray(new String[vArgs.size()]); 
		
		cursor = History.getHistory(new String[] { "_id" }, "(nativeId=?) OR (timeStamp>=? AND timeStamp<=? AND subject LIKE ?)", vList, null);

		if (cursor != null) {
			b = cursor.moveToFirst();
        	cursor.close();
        	cursor = null;
        }
		
		return b;
	}

	/**
	 * Returns false without inserting when the number is empty or the date is 0. Contact fields
	 * from the cache are merged first, then the fixed call fields are set.
	 */
	private boolean addCallInfoToDB(long lID, String sPhone, long lTimeStamp, boolean bOutgoing) {
		if (App.DB == null) {
			Log.d(TAG, "addCallInfoToDB() failed, database not open");
			return false;
		}
		
		if(sPhone == null || sPhone.length() == 0) {
			Log.d(TAG, "addCallInfoToDB() failed, no phone");
			return false;
		}

		if(lTimeStamp == 0) {
			Log.d(TAG, "addCallInfoToDB() failed, no date");
			return false;
		}
		
		boolean       bResult = false;
		long          rowid   = 0;
		ContentValues values  = new ContentValues(); 
		
        try {
        	fillContentValuesByPhone(sPhone, values);

        	String sSubject = buildSubject(sPhone);
        	
        	values.put("duration",   0);
        	values.put("timeStamp", lTimeStamp);
        	values.put("nativeId",  lID);
        	// type 3 with recordType 7 is the pair that deleteAllCallInfo later filters on to
        	// remove these rows.
        	values.put("type",       3);
        	values.put("recordType", (short)7);
        	// result is 3 for outgoing calls and 6 for all other source types.
        	values.put("result",      bOutgoing ? 3 : 6);
        	values.put("subject",     sSubject);
        	values.put("modifiedHH", System.currentTimeMillis());
        	
        	// The duplicate check is repeated here, so a row already present by nativeId or time
        	// window is not inserted and rowid stays 0.
        	if (isCallInfoInDB(sPhone, lTimeStamp, lID) == false) {
            	rowid = History.insert(values);
            	// Counted for every insert call, whatever row id comes back.
            	m_iStatusHistoriesCreated++;
			}
        	
        	if (rowid > 0) {
    			bResult = true;
    			Log.d(TAG, "addCallInfoToDB() succeeded (" + sPhone + ", " + ClxSimpleDateFormat.formatCL(getContext(), lTimeStamp) + ", " + rowid + ")");
    		} else
    			Log.d(TAG, "addCallInfoToDB() failed (" + sPhone + ", " + ClxSimpleDateFormat.formatCL(getContext(), lTimeStamp) + ")");
        	
        	// Set only when a contact was found; a number without a contact stores ";;", which
        	// still marks the contact list through updateContactHasHistory.
        	String sContactIDs = values.getAsString("contactIds");
        	if (sContactIDs != null && sContactIDs.length() > 0)
        		App.DB.updateContactHasHistory(sContactIDs);
        } catch (Exception e) {
			Log.e(TAG, "addCallInfoToDB()", e);
		}
		
		return bResult;
	}

	/**
	 * Strips parentheses, dashes and spaces and lowercases, so "(555) 123-4567" becomes
	 * "5551234567"; other characters such as "+" or "." are kept. Null is returned as null.
	 */
	private String normalizePhone(String sPhone) {
        if (sPhone != null) {
            sPhone = sPhone.replace("(", "");
            sPhone = sPhone.replace(")", "");
            sPhone = sPhone.replace("-", "");
            sPhone = sPhone.replace(" ", "");
            sPhone = sPhone.trim();
            sPhone = sPhone.toLowerCase();
        }
        
        return sPhone;
    }

    /**
     * Returns cached values for a normalized number, or builds them. A matched contact yields its
     * category, categories, private flag, id and name. An unmatched number yields its formatted
     * text as the name with ";;" as the id list, and an empty number caches null.
     */
    private ContentValues findContactByPhone(String sPhoneNumber) {
		Log.d(TAG, "findContactByPhone(" + sPhoneNumber + ")");
		
		sPhoneNumber = normalizePhone(sPhoneNumber);
	    	
		Log.d(TAG, "findContactByPhone() Normalized: " + sPhoneNumber);
		
		ContentValues cvals = m_hashAddressData.get(sPhoneNumber);

        // containsKey separates a number never looked up from one cached as null, so a lookup that
        // produced no values is not retried.
        if (cvals == null && m_hashAddressData.containsKey(sPhoneNumber) == false) {
            String  sContactName   = null;
            String  sCategory      = null;
            String  sCategories    = null;
            int     iPrivate       = 0;

            ArrayList<Long> vIDs  = App.DB.findContactByPhone(sPhoneNumber);
            // Only the first contact id returned is used when several contacts share the number.
            long           lID    = (vIDs != null && vIDs.size() > 0) ? vIDs.get(0) : 0;
            
            if (lID > 0) {
                Cursor cursor = App.DB.getContact(lID);

                if (cursor != null) {
                    if(cursor.moveToFirst()) {
                        sContactName               = cursor.getString(102);
                        // The name falls back to a second column when the first is empty.
                        if (sContactName == null || sContactName.length() == 0)
                        	sContactName               = cursor.getString(77);
                        sCategory                  = cursor.getString(1);
                        sCategories                = cursor.getString(127);
                        iPrivate                   = cursor.getInt(128);
                    }

                    cursor.close();
                    cursor = null;

                    cvals = new ContentValues();
                    cvals.put("category", sCategory);
                    cvals.put("multiCategory", sCategories);
                    cvals.put("private", iPrivate);
                    
                    // lID is always positive inside this branch, so the id list is always set for
                    // a matched contact.
                    if (lID != 0)
                    	cvals.put("contactIds", CL_Tables.normalizeList(Long.toString(lID)));
                    
                    if (sContactName != null && sContactName.length() > 0)
                    	cvals.put("contactNames", CL_Tables.normalizeList(sContactName));
                    
                    m_hashAddressData.put(sPhoneNumber, cvals);
                    Log.d(TAG, "findContactByAddress() [Name=" + sContactName + "] [ID=" + lID + "]");
                } else {
                    // Nothing is cached on this path, so the same number is looked up again on its
                    // next call.
                    Log.d(TAG, "findContactByAddress() failed to lookup contact by id");
                }
            } else {
                cvals = null;

                if (sPhoneNumber != null && sPhoneNumber.length() > 0) {
                    cvals = new ContentValues();
                    String sLinkPhone = formatPhoneForLink(sPhoneNumber);
                    cvals.put("contactNames", CL_Tables.normalizeList(sLinkPhone));
                    // ";;" is the marker isRecordSyncable treats as "no contact" when filtering in
                    // modes 2 and 3.
                    cvals.put("contactIds", ";;");
                }

                m_hashAddressData.put(sPhoneNumber, cvals);
                Log.d(TAG, "findContactByAddress() failed to find contact by phone number");
            }
        } else if (cvals != null)
            Log.d(TAG, "findContactByAddress() using cached values: " + (cvals.containsKey("contactNames") ? cvals.getAsString("contactNames") : null));
        else
            Log.d(TAG, "findContactByAddress() using cached values: null");

        return cvals;
    }

	/**
	 * Copies the cached contact fields into cvals and returns whether any were found; cvals is
	 * left unchanged when the lookup gives null.
	 */
	private boolean fillContentValuesByPhone(String sPhone, ContentValues cvals) {
		boolean        b          = false;
		ContentValues  cvalsContact = findContactByPhone(sPhone);
		
		if (cvalsContact != null) {
			b = true;
			cvals.putAll(cvalsContact);
		}
		
		return b;
	}

	/**
	 * Returns true for every call in mode 1. Modes 2 and 3 need a real contact id list, meaning
	 * present and not ";;"; mode 3 also needs a category match, and any other mode value returns
	 * false.
	 */
	private boolean isRecordSyncable(String sPhone) {
		if (m_lCollectCall == 1) {
			return true;
		} else if (m_lCollectCall == 2) {
			ContentValues cv = findContactByPhone(sPhone);
			if (cv != null && cv.containsKey("contactIds"))
			if (cv.containsKey("contactIds") && cv.getAsString("contactIds").equals(";;") == false)
				return true;
		} else if (m_lCollectCall == 3) {
			ContentValues cv = findContactByPhone(sPhone);
			if (cv != null && cv.containsKey("contactIds"))
				if (cv.containsKey("contactIds") && cv.getAsString("contactIds").equals(";;") == false && isCategoriesSyncable(cv.getAsString("multiCategory")))
					return true;
		}
		
		return false;
	}

	/**
	 * Deletes History rows with recordType 7, type 3 and a non-empty nativeId, the combination
	 * addCallInfoToDB writes, then resets the sync time to 0 so the next sync rereads the whole
	 * source table. Returns the number of rows deleted.
	 */
	public int deleteAllCallInfo() {
		int           iResult   = 0;
		String[]      vArgs     = null;
		ArrayList<String> vList     = new ArrayList<String>();
		
		Log.d(TAG, "deleteAllCallInfo()");

		vList.add(Long.toString(7L));
		vList.add(Long.toString(3L));
		vArgs = vList.toArray(new String[vList.size()]);
		
		iResult = App.DB.delete(History.CONTENT_URI, "(recordType=? AND type=? AND length(nativeId)>0)", vArgs);
		App.setPrefLong("lastCallLogSync", 0L);
		
	    return iResult;
	}

	/**
	 * Cancels a running sync.
	 */
	public void cancel() {
		Log.d(TAG, "cancel()");
		// Only sets the flag; the running loop stops before its next row, and synchronizeToDB then
		// returns false without saving the sync time.
		m_bCancel = true;
	}
	
	public boolean isSyncChanged() {
		return m_bChangesLastSync;
	}

	/**
	 * Formats the number only when the phoneFormat preference is on; a null result becomes the
	 * empty string so the subject column is never null.
	 */
	private String buildSubject(String sPhone) {
		if (App.getPrefBool("phoneFormat"))
			sPhone = App.formatPhone(sPhone);
		
		return sPhone == null ? "" : sPhone;
	}

	public void setSyncProgressListener(CallInfoSyncProgressListener cListener) {
		m_cSyncProgressListener = cListener;
	}
	
	public void setDatabaseSource(String sDatabase) {
		m_sDatabaseSource = sDatabase;
	}
	
	/**
	 * Requires useDejaJournal to equal 1 and useCallLog to be set. If DejaHelper is in use, it
	 * must also be supported and installed.
	 */
	public static boolean isSyncEnabled(Context cContext) {
		if (App.getPrefLong(cContext, "useDejaJournal") == 1 && App.getPrefBool(cContext, "useCallLog")) {
			if (DejaHelper.useDejaHelper() == false || (DejaHelper.isSupported() && DejaHelper.isInstalled(cContext)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Formats only values that ContactViewActivity.isPhone accepts and only when phoneFormat is
	 * on, removing the US country code before formatting; anything else is returned unchanged.
	 */
	private String formatPhoneForLink(String sPhone) {
		if (sPhone != null && sPhone.length() != 0 && ContactViewActivity.isPhone(sPhone) && App.getPrefBool("phoneFormat")) {
			sPhone = App.removeUSCountryCodeFromPhone(sPhone);
			sPhone = App.formatPhone(sPhone);
		}
		
		return sPhone;
	}
	
	/**
	 * Always false when no category set was loaded. Each of the contact's categories is uppercased
	 * and checked against the set; when the list yields no array, only a configured "-" entry (the
	 * empty key) allows the call.
	 */
	private boolean isCategoriesSyncable(String sCategories) {
		if (m_hashSyncCallCategories == null)
			return false;
		
		String[] vCategories = CL_Tables.listToArray(sCategories, ";");
		if (vCategories != null) {
			for (String sCategory : vCategories) {
				if (m_hashSyncCallCategories.containsKey(sCategory.toUpperCase()))
					return true;
			}
		} else if (m_hashSyncCallCategories.containsKey(""))
			return true;
		
		return false;
	}
}
