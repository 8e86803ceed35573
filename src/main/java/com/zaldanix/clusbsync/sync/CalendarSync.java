/*
 * Moves calendar events between the app's own event store (App.DB, the CL side) and the Android
 * calendar provider. A full run checks calendar permissions and calls initialize to load
 * preferences and category-to-calendar maps. It may then purge native calendars or delete native
 * copies of CL-deleted events, read native events into CL (processAndroidEvents, then
 * processAndroidDeletes), and push changed CL events out (addEventsToAndroidCalendar,
 * syncRecordToAndroidDB per record, then processDeleteExceptions). Hashtable fields are shared
 * caches, reset by initialize and rebuilt lazily. Loops report to an optional callback and poll
 * the cancel and pause fields; CalendarSyncTask runs single-record operations in the background.
 */
package com.zaldanix.clusbsync.sync;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.CalendarContract;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class CalendarSync
{
	private final static String  TAG                  = "CalendarSync";
	/**
	 * When true, the full sync creates one native calendar per category through
	 * verifyAndroidCalendars; when false, the calendar id handed to sync() becomes the calendar
	 * for CL events whose categories map to no calendar.
	 */
	private static boolean       CREATE_CALENDARS     = false;
	
	public final static String CL_Sync                = "com.zaldanix.clusbsync.cl_sync";

	private Context               mContext            = null;
	private ContentResolver       mContentResolver    = null;
	/**
	 * Null means no progress reporting; updateSyncCallback checks for null before every status
	 * call.
	 */
	private ContactsSync.SyncCallback mSyncCallback   = null;
	/**
	 * Set by cancel() and reset near the start of each full sync; every record loop checks it and
	 * breaks out, and processAndroidDeletes skips its whole delete phase while it is set.
	 */
	private boolean               m_bCancel           = false;
	/**
	 * Display name to native calendar id, limited to calendars of the sync account; loaded lazily
	 * by loadCalendarHashTable and used as a fallback when a category has no explicit calendar
	 * mapping. Ids are narrowed to Integer on load.
	 */
	private HashMap<String,Integer> mCalendarTableHaskMap = null;
    /**
     * Native calendar that receives CL events whose categories resolve to no calendar; set by
     * initialize from the calendarId preference and overwritten by sync() or
     * verifyAndroidCalendars.
     */
    private long                  mUnfiledAndroidCalendarId = 0;
	/**
	 * Upper-cased category name to an account whose sAccountType holds the native calendar id as
	 * decimal text; the empty key stands for the blank category and is the fallback for unknown
	 * names.
	 */
	private Hashtable<String,ContactsSync.ClxAccount>m_hashCategoryToAccount     = null;
	/**
	 * Built together with the reverse map below from CL rows that carry a non-zero native id;
	 * while null, processAndroidEvents treats every native event as writable.
	 */
	private Hashtable<Long,Long>  m_hashAndroidIdToCLId = null;
	private Hashtable<Long,Long>  m_hashCLIdToAndroidId = null;
	/**
	 * Rule and exception strings of linked CL records, keyed by native id; only non-null strings
	 * are stored because Hashtable rejects null values.
	 */
	private Hashtable<Long,String>m_hashAndroidIdToRRule = null;
	private Hashtable<Long,String>m_hashAndroidIdToExceptionDates = null;
	/**
	 * Native sync id per native event, filled by buildAndroidIdToSyncIdMap; exceptions can only be
	 * linked to a parent that has an entry here.
	 */
	private Hashtable<Long,String>m_hashAndroidIdToSyncId = null;
	private Hashtable<Long,Long>  m_hashAndroidIdToCalendarId = null;
	/**
	 * CL start timestamp per native id; combined with the stored rule to find the original
	 * instance date of an exception.
	 */
	private Hashtable<Long,Long>  m_hashAndroidIdToStartTime = null;
	/**
	 * Upper-cased column names of the provider's events table, so isField can skip columns a given
	 * provider lacks.
	 */
	private Hashtable<String,Boolean> m_hashAndroidCalendarFields = null;
	/**
	 * Native calendar id to upper-cased category name; a calendar appearing as a key is one whose
	 * events are read into CL, and its value becomes the category of new CL records.
	 */
	private Hashtable<Long,String>m_hashAccountIdToCategory = null;
	/**
	 * Upper-cased wireless id to CL event id, filled on the first lookup that finds it empty.
	 */
	private HashMap<String,Long>  m_hashWirelessIDToEventID = new HashMap<String, Long>();
	private Hashtable<Long,Long>  m_hashAndroidCalendarIDToColorRGB = null;
    /**
     * True when any category row has accountCalendarId above 0; it decides whether
     * processAndroidEvents builds the full id map or only the rule map.
     */
    private boolean               m_bSyncUsingCategories      = false;
    /**
     * Both flags come from the syncAndroidCalendarToPC preference in loadSettings: this one
     * enables reading native events into CL, the next one enables writing CL events out.
     */
    private boolean               m_bSyncAllAndroidToPC       = false;
    private boolean               m_bSyncAllPCToAndroid       = false;
    /**
     * Reset to false in buildCategoryToAccountMap; when true, isCategorySyncable accepts every
     * category.
     */
    private boolean               m_bSyncAllCategories        = false;
    /**
     * Progress and result counters for the CL-to-native pass; reset at its start and raised inside
     * syncRecordToAndroidDB, so they stay meaningful only within one addEventsToAndroidCalendar
     * call.
     */
    private int                   m_totalCnt            = 0;
	private int                   m_itemCnt             = 0;
	private int                   m_iAdded              = 0;
	private int                   m_iUpdated            = 0;
	private int                   m_iFailed             = 0;
	/**
	 * Lets initialize() without a force flag return early once the maps are loaded.
	 */
	private boolean               m_bInitialized        = false;
	/**
	 * From the syncPrivate preference (0 turns it off) and passed to App.DB.getEvents.
	 */
	private boolean               m_bSyncPrivate        = true;
	/**
	 * Calendar ids parsed from the tab-separated calendarAccountIds preference; null means the
	 * single calendar id passed to sync() is used instead.
	 */
	private long[]                m_lCalendarIds        = null;
	/**
	 * CL ids seen while reading native events; processAndroidDeletes deletes linked CL rows that
	 * are absent from it. Null turns the delete phase off.
	 */
	private Hashtable<Long,Boolean>m_hashSyncedIds      = null;
	/**
	 * Extra CL ids that addEventsToAndroidCalendar pushes in addition to the records modified
	 * since the last sync; cleared when the full sync ends.
	 */
	private ArrayList<Long>       m_arraySyncAutoIds    = null;
	/**
	 * CL ids of recurring events written to native during this run; processDeleteExceptions turns
	 * their exception dates into cancelled native instances.
	 */
	private ArrayList<Long>       m_arraySyncedRecurrings = null;
	private boolean               m_bSyncAlarms         = false;
	/**
	 * True only while the five-argument sync runs; pauseSync ignores requests outside that window.
	 */
	private boolean               m_bSyncing            = false;
	/**
	 * Milliseconds to sleep at the next checkPause; reset to 0 after the sleep.
	 */
	private long                  m_lPauseTime          = 0;
	/**
	 * Native id of the calendar owned by the app account, or -1 when there is none; inserts into
	 * it use the sync-adapter URI and get a random _sync_id.
	 */
	private long                  m_lDJOCalendarID      = 0;
	/**
	 * Tri-state cache: -1 not yet checked, 1 both calendar permissions granted, 0 not granted;
	 * hasPermissions fills it once per instance.
	 */
	private int                   m_iPermissionsAvailable= -1;
	
	// Only if using Owner name option
	private String                   m_sOwnerName           = null;
	
	/**
	 * Static, so shared by every instance; a run that succeeds but was cancelled leaves the
	 * previous value in place.
	 */
	public static boolean          SYNCRESULT_RESULT;  // Public flag which stores success or failure result from sync
	
	/**
	 * Simple construtor
	 * @param context Application context
	 */
	public CalendarSync( Context context, Handler progressHandler )
	{
		mContext = context; 
		// The resolver is cached once and used for every provider query, insert, update and delete
		// of this instance.
		mContentResolver = mContext.getContentResolver();
	}
	
	/**
	 * Runs full CalendarSync
	 * @param howToSync The sync type.
	 * @return true for success, else false
	 */
	public boolean sync(long howToSync)
	{
		// Passing false skips the conduits preference check, so the calendar pass always runs.
		return sync(howToSync,false);
	}
	
	/**
	 * Runs full CalendarSync, also syncing the given autoID's
	 * @param arraySyncAutoIds Array of ids to sync
	 * @param howToSync The sync type.
	 * @return true for success, else false
	 */
	public boolean sync(long howToSync,ArrayList<Long> arraySyncAutoIds)
	{
		// The ids stay in the field for the duration of the run, and the five-argument sync clears
		// it before returning.
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(howToSync,false);
	}
	
	/**
	 * Calls into full CalendarSync
	 * @param checkConduit Checks to see if the event sync is enabled before running
	 * @param howToSync The sync type.
	 * @return true for success, else false
	 */
	public boolean sync(long howToSync,boolean checkConduit)
	{
		// Every later step reads preferences from App.DB, so without it the run reports failure at
		// once.
		if (App.DB == null)
		{
			Log.d(TAG,"WARNING!! sync() called without db available!");
			return false;
		}
		
		// Grab calendar id for this sync type
		String conduitStr = App.DB.getPrefStr("conduits","ADTM");
		String purgeStr   = App.DB.getPrefStr("purge", "");
		long   calendarId = App.DB.getPrefLong("calendarId", 0);
		// A stored 0 means no calendar was chosen yet: the default is looked up and saved. If that
		// lookup also yields 0, 0 is stored again and the next call retries.
		if (calendarId == 0)
		{
			calendarId = getDefaultCalendarId(mContext);
			App.DB.setPrefLong("calendarId", calendarId);
			if (calendarId <= 0) Log.d(TAG,"WARNING!! Failed to obtain default calendar id");
		}

		// The conduits string defaults to "ADTM" and the purge string to empty when the
		// preferences are missing.
		return sync(calendarId,howToSync,conduitStr,purgeStr,checkConduit);
	}
	
	/**
	 * Run a full sync of only the specified calendar accounts
	 * @param arrayAccounts Calendars to sync
	 * @return true for success, else false
	 */
	public boolean sync(ArrayList<AndroidAccount> arrayAccounts)
	{
	    // Only reads native events into CL for the given calendars; there is no delete phase and
	    // no CL-to-native pass. The direction flag is set after initialize so that loadSettings
	    // cannot turn it back off.
	    if (hasPermissions() == false)
	    {
	        Log.d(TAG,"sync() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
	        return false;
	    }
	    
	    try
        {
            initialize();
            
            m_bSyncAllAndroidToPC = true;
	    	for (AndroidAccount account : arrayAccounts)
	    	{
	    		processAndroidEvents(account.m_lID, true);
	    	}
        }
        catch(Exception e)
        {
            Log.e(TAG,"sync()", e);
        }

	    // The result is true whenever permissions exist; an exception during reading is only
	    // logged.
	    return true;
	}
	
	/**
	 * howToSync selects the passes: -1 reads native into CL, 1 writes CL to native, 0 does both.
	 * purgeStr containing D or d empties the native calendars first and disables the native read.
	 */
	public boolean sync(long calendarId, long howToSync, String conduitStr, String purgeStr, boolean checkConduit)
	{
		// bRet only becomes true once a step shows success: the conduit skip, or a non-negative
		// result from the CL-to-native pass.
		boolean bRet = false;
		boolean bSyncCalendar = true;
		
		if (hasPermissions() == false)
		{
			Log.d(TAG,"sync() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
			return false;
		}
		
		// Marks the run as active so pauseSync requests are accepted.
		m_bSyncing = true;
		try
		{
			Log.d(TAG,"---ANDROID CALENDAR SYNC START---");
			Log.d(TAG, "calendarId = " + calendarId + ", howToSync = " + howToSync + ", conduitStr = " + conduitStr + ", purgeStr = " + purgeStr);

			// Verify all the settings are good
			initialize(true);
			
			// This will create all the calendars if they do not already exist.
			if (CREATE_CALENDARS)
			     verifyAndroidCalendars();
			else this.mUnfiledAndroidCalendarId = calendarId;
			
			// Cleared after initialize, so a cancel from an earlier run does not stop this one.
			m_bCancel = false;

			// Make sure that events are synced
			if ((conduitStr == null || (conduitStr.contains("D") == false && conduitStr.contains("d") == false && conduitStr.length() != 0)) && checkConduit == true)
			{
				// The calendar pass is skipped when checkConduit is set and the conduits string is
				// null, or is non-empty without D or d; an empty string counts as enabled.
				// Example: "ADTM" continues, "AT" skips with success.
				Log.d(TAG,"Datebook conduit not set ("+conduitStr+")");
				bSyncCalendar = false;
				bRet = true;
			}
			
			// With 0 requested, a disabled native-to-CL direction narrows the run to 1 (CL to
			// native only); otherwise a disabled CL-to-native direction narrows it to -1. If both
			// are disabled, only the first rule applies and the run becomes 1.
			if (m_bSyncAllAndroidToPC == false && howToSync == 0) howToSync = 1;  // all to clx
			if (m_bSyncAllPCToAndroid == false && howToSync == 0) howToSync = -1; // all to native
			
			if (bSyncCalendar == true)
			{
				// Delete old records from device if option is set
				boolean bPurge = false;
				// Either letter case in the purge preference triggers a purge of every selected
				// calendar before anything else.
				if (purgeStr != null && (purgeStr.contains("D") == true || purgeStr.contains("d") == true))
				{
					Log.d(TAG,"Purge flag set for calendar");
					bPurge = true;
				}
				
				boolean bPurged = false;
				int iSyncType;
				// iSyncType is 2 for a normal run and 0 after a purge, and is handed to
				// addEventsToAndroidCalendar.
				if (bPurge == false)
				{
    				// Check for deleted clx records
    				if (howToSync == 0 || howToSync == 1)
    				{
    				    // Native copies of CL-deleted events are removed only when the
    				    // CL-to-native direction is part of this run.
    				    processCL_DeletedEvents();
    				}
    				iSyncType = 2;
				}
				else
				{
					// bPurged holds the result for the last calendar purged.
					if (m_lCalendarIds != null)
					{
						for (long lCalendarId : m_lCalendarIds)
						{
							bPurged = purgeAndroidCalendarId(lCalendarId);
						}
					}
					else
					{
						bPurged = purgeAndroidCalendarId(calendarId);
					}
					iSyncType = 0;
				}
				
				// Get records from Android and save them in CL
				if (howToSync == -1 || howToSync == 0)
				{
					// The lastTrackCheck_PreTime_Events preference defaults to 1, so only an
					// explicit 0, as written by loadSettings on a reread request, marks this run
					// as a full reread.
					boolean bRereadAll = (App.DB.getPrefLong("lastTrackCheck_PreTime_Events", 1) == 0);
					// After a purge the native calendars have just been emptied, so nothing is
					// read back from them.
					if (bPurge == false)
					{
						if (m_lCalendarIds != null)
						{
							for (long lCalendarId : m_lCalendarIds)
							{
								processAndroidEvents(lCalendarId, bRereadAll);
							}
						}
						else
						{
							processAndroidEvents(calendarId, bRereadAll);
						}
						// The delete phase runs once, after every selected calendar was read, so
						// m_hashSyncedIds holds the ids seen in all of them.
						processAndroidDeletes();
					}
					else Log.d(TAG,"Skipping processAndroidEvents() since purge flag was set");
				}
				
				// Get records from CL, modify and insert/update into Android
				long lLastSync = 0;
				// lLastSync stays 0 when this pass is skipped, which still counts as success
				// below; -1 from the pass means failure.
				if (howToSync == 1 || howToSync == 0)
				{
				    lLastSync = addEventsToAndroidCalendar(mUnfiledAndroidCalendarId, iSyncType);
				    // The processed marker only moves forward. Example: stored 500, pass returns
				    // 800, 800 is saved; a return of 1 (nothing processed) leaves 500.
				    long lPcLastSyncTime = App.DB.getPrefLong("lastSync_PcTime_PreProcessedEvents", -1);
				    if (lLastSync > lPcLastSyncTime)
				    {
				        Log.d(TAG,"Updating last processed time to " + lPcLastSyncTime);
				        App.DB.setPrefLong("lastSync_PcTime_PreProcessedEvents", lLastSync, false);
				    }
			    }
				
				// Success needs lLastSync of 0 or more; a CL-to-native failure (-1) leaves bRet
				// false.
				if (lLastSync >= 0)
				{
					bRet = true;
					// The purge flag is only cleared after a successful run whose last purge
					// succeeded, so a failed purge is retried next time. Example: "DC" becomes
					// "C".
					if (bPurged == true)
					{
						// Update the prefs to remove the purge flag
						purgeStr = purgeStr.replace("D", "");
						purgeStr = purgeStr.replace("d", "");
						App.DB.setPrefStr("purge", purgeStr, false);
						Log.d(TAG,"sync() clearing purge flag to: " + purgeStr);
					}
				}
			}
			
			// Reached only when the run got this far without an exception; loadSettings resets the
			// sync markers only while this flag is still set.
			App.DB.setPrefBool("nativeRereadEvents", false);
			Log.d(TAG,"sync() END");
		}
		catch(Exception e)
		{
			Log.e(TAG,"CalendarSync.sync()", e);
		}
		
		// A canceled run that otherwise succeeded neither sets nor clears the static result flag.
		if (bRet == true && m_bCancel == false)
	         SYNCRESULT_RESULT = true;
	    else if (bRet == true && m_bCancel == true) Log.d(TAG,"sync() - sync canceled");
	    else if (bRet == false) SYNCRESULT_RESULT = false;

		// Cleared so a later sync call without an id list does not push these ids again.
		m_arraySyncAutoIds = null;
		Log.d(TAG,"sync() returning " + bRet + " (SYNCRESULT_RESULT = " + SYNCRESULT_RESULT + ")");
		m_bSyncing = false;
		return bRet;
	}

	/**
	 * Updates calling function about sync status
	 * @param iToken Status token
	 * @param iProgress The current progress
	 * @param iTotal The total number progress can reach
	 */
	private void updateSyncCallback(int iToken, int iProgress, int iTotal)
	{
		// The callback is given the same fixed conduit code before every status update.
		if (mSyncCallback != null) 
		{
			mSyncCallback.setConduit(68);
			mSyncCallback.updateStatus(iToken, iProgress, iTotal);
		}
	}

	/**
	 * Set the SyncCallback object which will be notified during sync
	 * @param syncCallback Object that implements SyncCallback
	 */
	public void setSyncCallback(ContactsSync.SyncCallback syncCallback)
	{
		mSyncCallback        = syncCallback;
	}
	
	
	/**
	 * Returns the first calendar id that matches the provided
	 * calendar name
	 * @param calendarName The calendar name to search on
	 * @return Calendar id or 0 if not found
	 */
	public static long getCalendarId(Context context, String calendarName)
	{
		// Returns the first row the provider yields for the name, or 0 when none matches or the
		// query fails.
		long lRet = 0;
		String[] projection = new String[] { "_id",
		                                     "name",
		                                     CalendarTable.DISPLAY_NAME };
		String selection = "name=?";
		String[] selectionArgs = new String[] { String.valueOf(calendarName) };
		
		// Run query
		Cursor cur = null;
		ContentResolver cr = context.getContentResolver();
		try 
		{
			cur = cr.query(CalendarTable.CALENDARS_URI, projection, selection, selectionArgs, null);

			if (cur != null && cur.moveToFirst()) 
			{
				lRet = cur.getLong(0);
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG,"getCalendarId failed",e);
			// An exception also shows an error dialog built from this context.
			displayExcpetionAlert(context,e);
		}

		if (cur != null) cur.close();
		
		return lRet;
	}

	/**
	 * Returns list of calendars names
	 * @return ArrayList of calendar names
	 */
	public static ArrayList<String> getCalendars(Context context, boolean bWriteOnly)
	{
		// Collects only the name column; rows with a null name are skipped, so the list may be
		// shorter than the number of calendars.
		ArrayList<String> arrayList = new ArrayList<String>();

		Cursor cur = null;
		ContentResolver cr = context.getContentResolver();
		
		try 
		{
			String selection = null;
			if (bWriteOnly == true)
			{
				// Calendars with an access level of 700 or more count as writable throughout this
				// class.
				selection = CalendarTable.ACCESS_LEVEL + ">=700";
			}
			
			String[] projection = new String[] { "_id",
                                                 "name",
                                                 CalendarTable.DISPLAY_NAME };
			cur = cr.query(CalendarTable.CALENDARS_URI, projection, selection, null, null);

			if (cur != null) 
			{
				boolean bMore = cur.moveToFirst();
				while (bMore)
				{
					String sCalendarName = cur.getString(1);
					if (sCalendarName != null) arrayList.add(sCalendarName);
					
					bMore = cur.moveToNext();
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"getCalendars failed", e);
			displayExcpetionAlert(context,e);
		}

		if (cur != null) cur.close();

		return arrayList;
	}

	/**
	 * Returns id of the default Android calendar
	 * @return Id of the default calendar or 0 on failure
	 */
	public static long getDefaultCalendarId(Context context)
	{
		// Returns 0 when nothing is found or the query fails; the app's own calendar, when
		// supported and present, takes priority over every other calendar.
		long lRet = 0;
		Cursor cur = null;
	
		try 
		{
			Log.d(TAG,"getDefaultCalendarId()");
            if (DejaLink.isDJOCalendarAccountSupported() == true)
            {
                long lDJO_CalendarId = getDJOCalendarId(context);
                // Returning here skips the query, so there is no cursor to close.
                if (lDJO_CalendarId >= 0) return lDJO_CalendarId;
            }
            
			String[] projection; 
			String selection = CalendarTable.ACCESS_LEVEL + ">=700";

			// On the newer provider layout the account type is also read, and it filters the
			// candidates below.
			if (App.useCalendar20())
			          projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.SYNC_ACCOUNT_TYPE }; 
			else projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT}; 
			
			// Run query
			cur = context.getContentResolver().query(CalendarTable.CALENDARS_URI, 
												     projection, 
												     selection, 
												     null, 
												     "_id");
			if (cur != null)
			{
				// First calendar considered
				long lFirst = 0;
				// Calendar whose account matches its name
				long lMatch = 0;
				
				boolean bMore=cur.moveToFirst();
				while (bMore)
				{
					long   lId          = cur.getLong(0);
					String sName        = cur.getString(1);
					String sAccount     = cur.getString(3);

					String sAccountType = null;
					if (App.useCalendar20() == true) sAccountType = cur.getString(4);
						
					// On 2.0 only accounts of the google account type are considered
					if ((sAccountType == null || sAccountType.equalsIgnoreCase("com.google") == false) && App.useCalendar20() == true)
					{
						bMore = cur.moveToNext();
						continue;
					}
					
					// Remembers the first eligible calendar as a fallback.
					if (lFirst == 0) lFirst = lId;
					
					// A calendar named after its own account (compared without case) wins at once.
					// Example: rows (_id 3, name "Holidays", account "a@x") and (_id 5, name
					// "a@x", account "a@x") give lFirst 3 and lMatch 5, so 5 is returned.
					if (sAccount != null && sName != null && sAccount.equalsIgnoreCase(sName))
					{
						lMatch = lId;
						break;
					}
					bMore = cur.moveToNext();
				}
			
				// The fallback order is: matching calendar, then first eligible calendar; only
				// when none was eligible does the first writable row of any account type win, and
				// an empty result leaves 0.
				if (lMatch != 0) lRet = lMatch;
				else if (lFirst == 0 && cur.moveToFirst() == true)
				{
					// Nothing found, just get anything
					lRet = cur.getLong(0);
				}
				else lRet = lFirst;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"getDefaultCalendarId()", e);
		}
		
		if (cur != null) cur.close();
		
		Log.d(TAG,"getDefaultCAlendarId() returning " + lRet);
		return lRet;
	}
	
	public static ArrayList<AndroidAccount> getCalendarAccounts(Context context, boolean bWriteOnly)
    {
        return getCalendarAccounts(context,bWriteOnly,false);
    }
	
	/**
	 * Returns list of calendar accounts
	 * @return ArrayList of calendar accounts
	 */
	public static ArrayList<AndroidAccount> getCalendarAccounts(Context context, boolean bWriteOnly, boolean bGetRecordCount)
	{
		// Each entry records id, display name, resolved name, account type and whether it is
		// writable; on an emulator an empty list is returned without querying.
		ArrayList<AndroidAccount> arrayList = new ArrayList<AndroidAccount>();

		Cursor cur = null;
		ContentResolver cr = context.getContentResolver();
		
		try 
		{
			if (DejaLink.isEmulator() == true) return arrayList;
			
			String[] projection; 
			String selection = null;
			if (bWriteOnly == true)
			{
				selection = CalendarTable.ACCESS_LEVEL + ">=700";
			}

			if (App.useCalendar20() == true)
			          projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.ACCESS_LEVEL, CalendarTable.SYNC_ACCOUNT_TYPE }; 
			else projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.ACCESS_LEVEL};
			
			// Run query
			cur = cr.query(CalendarTable.CALENDARS_URI, projection, selection, null, "_id");
			if (cur != null)
			{
				String sAccountName = null;
				String sAccountType = null;
				boolean bMore = cur.moveToFirst();
				while (bMore)
				{
					long   lId              = cur.getLong(0);
					String sName            = cur.getString(1);
					String sDisplayName     = cur.getString(2);
					int    iAccessLevel     = cur.getInt(4);
					// The account name and type columns are only read on the newer provider
					// layout.
					if (App.useCalendar20() == true)
					{
						sAccountType = cur.getString(5); 
						sAccountName = cur.getString(3);
					}
					// Name resolution: an empty display name takes the calendar name, a known
					// account name replaces the calendar name, and an empty name falls back to the
					// display name.
					if (sDisplayName == null || sDisplayName.length() == 0) sDisplayName = sName;
					if (sAccountName != null && sAccountName.length() != 0) sName = sAccountName;
					if (sName        == null || sName.length()        == 0) sName        = sDisplayName;
					
					AndroidAccount calendar = new AndroidAccount(lId, sDisplayName, sName, sAccountType, 2);
					
					// Calendars below access level 700 are still listed, only marked not writable.
					if (iAccessLevel < 700)
						calendar.m_bWritable = false;
					
					arrayList.add(calendar);
					
					bMore = cur.moveToNext();
					sAccountName = sName;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"getCalendarAccounts()",e);
		}

		if (cur != null) cur.close();
		
		// Optionally get calendar count
		if (bGetRecordCount == true)
		{
		    // A temporary instance is used only for counting; each count checks permissions itself
		    // and yields -1 on a failed query.
		    CalendarSync calendarSync = new CalendarSync(context, null);
	        for (AndroidAccount account : arrayList)
	        {
	            account.m_lRecordCount = calendarSync.getAndroidCount(account.m_lID);
	        }
		}
		
		return arrayList;
	}
	

	/**
	 * Removes all events from the selected calendars, or the default one.
	 * @return true on success, else false
	 */
	public boolean purgeAndroidCalendar()
	{
	    if (hasPermissions() == false)
        {
            Log.d(TAG,"purgeAndroidCalendar() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
        
		// With several selected calendars, the result is that of the last one purged.
		boolean bRet = false;
		
		if (m_lCalendarIds != null)
		{
			for (long lCalendarId : m_lCalendarIds)
			{
				bRet = purgeAndroidCalendarId(lCalendarId);
			}
		}
		else
		{
			// Without a selection the default calendar is emptied, not the stored calendarId
			// preference.
			long   lCalendarId = getDefaultCalendarId(mContext);
			bRet = purgeAndroidCalendarId(lCalendarId);
		}
		
		return bRet;
	}
	
	/**
	 * Removes all events from the given calendar.
	 * @param lCalendarId id of calendar to purge
	 * @return true on success, else false
	 */
	private boolean purgeAndroidCalendarId(long lCalendarId)
	{
		// Deletes event rows one by one through their item URIs, reporting progress and honouring
		// cancel and pause. It returns true when the loop ends or is cancelled, and false only
		// when an exception is thrown.
		boolean bRet = false;
		
		ArrayList<String> arrayArgs = new ArrayList<String>();
		
		Cursor cur = null;
		try
		{
			Log.d(TAG,"*** Purging Calendar Events ***");
		    
		    String whereClause = null;
		    String[] args = null; 

			// Without a resolver nothing is deleted, yet the method still reports success.
			if (mContentResolver != null)
			{
				// Grab the _id from each record that is to be deleted
				String[] projection = new String[] { "_id",
                                                     "calendar_id",
                                                     "title",
                                                     "dtstart", 
                                                     "dtend",
                                                     "allDay" };
				
				// Delete each record individually
				whereClause = "calendar_id=?";
				// Arguments go into a list first so the optional deleted filter can append its own
				// value.
				arrayArgs.add(Long.toString(lCalendarId));
				
				// Only add deleted=0 to where clause if that field is there...
				if (isField("deleted") == true)
				{
					// Some providers soft-delete rows; excluding them keeps such rows out of the
					// count and out of the loop.
					whereClause = "calendar_id=? AND deleted=?";
					arrayArgs.add("0");
				}

				args = arrayArgs.toArray(new String[arrayArgs.size()]);

				cur = mContentResolver.query(CalendarTable.CONTENT_URI, 
											 projection, 
											 whereClause, 
											 args, 
											 null);
				int iCnt = 0;
				// -1 is reported as the total when the calendar is empty.
				int iTotalCnt = -1; 
				
				boolean bMore = false;
				if (cur != null)
					bMore = cur.moveToFirst();
				if (bMore)
					iTotalCnt = cur.getCount();
				Log.d(TAG,"Purging " + iTotalCnt + " records");
				while (bMore)
				{
					// Progress is reported before the cancel check, so the callback sees the
					// record about to be deleted.
					updateSyncCallback(ContactsSync.SyncCallback.STAGE_PURGING_CALENDAR, iCnt+1, iTotalCnt);
					if (m_bCancel) break;
					checkPause();
					
					long lRecordId = cur.getLong(0);
					Uri contactUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lRecordId));
                    // Counts the rows the provider reports as deleted, not the rows visited.
                    iCnt += mContentResolver.delete(contactUri, null, null);
					
					bMore = cur.moveToNext();
				}
				Log.d(TAG,"Purged " + iCnt + " records");
			}
			bRet = true;
		}
		catch (Exception e) 
		{
			Log.e(TAG,"purgeAndroidCalendarId failed",e);
		}
		
		if (cur != null) cur.close();
		
		return bRet;
	}
	
	/**
	 * Deletes all events in the given account
	 * @param accountName Name of the account to remove events from, or empty for all accounts of the type
	 * @param accountType The account type
	 * @param progressCallback Optional progress callback
	 */
	public boolean purgeEventsByAccount(String accountName, String accountType, DejaLink.GenericProgressCallback progressCallback)
	{
	    if (hasPermissions() == false)
        {
            Log.d(TAG,"purgeEventsByAccount() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
        
		// Works in two passes: one bulk delete by selection, then a re-query with the same
		// selection and an id-by-id delete of whatever is left. The result reflects only the bulk
		// delete.
		boolean bRet = false;
		
		String[] projection = new String[] { "_id" };
		String selection = null; 
		ArrayList<String> arrayArgs = new ArrayList<String>();
		ArrayList<Long>   arrayIds  = new ArrayList<Long>(); 
		
		Log.d(TAG,"purgeEventsByAccount(" + accountName + ", " + accountType + ") START");
		
		// An empty or null account name widens the purge to every calendar of the account type.
		if (accountName != null && accountName.length() > 0)
		{
			selection = CalendarTable.SYNC_ACCOUNT + "=? AND " + CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
			arrayArgs.add(accountName);
			arrayArgs.add(accountType);
		}
		else
		{
			selection = CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
			arrayArgs.add(accountType);
		}
		
		// Only add deleted=0 to where clause if that field is there...
		if (isField("deleted") == true)
		{
			selection += " AND deleted=?";
			arrayArgs.add("0");
		}
		
		String []args = arrayArgs.toArray(new String[arrayArgs.size()]);
		
		// We try to remove the records this way...ie, not doing them individually
		try
		{
			CalendarTable.updateUris();
			mContentResolver.delete(CalendarTable.CONTENT_URI, selection, args);
			bRet = true;
		}
		catch(Exception e)
		{
			Log.e(TAG,"purgeEventsByAccount()",e);
			bRet = false;
		}
		
		Cursor cur = null;
		try
		{
			// see if any records are left
			cur = mContentResolver.query(CalendarTable.CONTENT_URI, projection, selection, args, null);
			if (cur != null)
			{
				Log.d(TAG,"purgeEventsByAccount() purging " + cur.getCount() + " records");
				boolean bMore = cur.moveToFirst();
				while (bMore)
				{
					long lAutoId = cur.getLong(0);
					arrayIds.add(lAutoId);
					
					bMore = cur.moveToNext();
				}
				cur.close();
				cur = null;
			}
			
			// Now loop through and delete whatever didn't get caught
			int iCount = arrayIds.size();
			for (int pos=0; pos<iCount; pos++)
			{
				long lAutoId = arrayIds.get(pos);
				Uri contactUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lAutoId));
				mContentResolver.delete(contactUri, null, null);
				
				// Percent done is pos*100/iCount, e.g. pos 3 of 12 gives 25; a false return from
				// the callback stops the second pass. iCount is above 0 inside the loop, so the
				// division is defined.
				if (progressCallback != null && progressCallback.onProgress(null, pos*100/iCount, 0, 0) == false)
				{
				    break;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"purgeEventsByAccount() (2)",e);
		}
		
		if (cur != null) cur.close();
		// onComplete is called even after an exception in either pass.
		if (progressCallback != null) progressCallback.onComplete();
		
		Log.d(TAG,"purgeEventsByAccount() END");
		return bRet;
	}
	
	public void debugPurgeAllRecords()
	{
		if (hasPermissions() == false)
        {
            Log.d(TAG,"debugPurgeAllRecords() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return;
        }
        
		String[] projection = new String[] { "_id" };
		
		Cursor cur = null;
		// We try to remove the records this way...ie, not doing them individually
		try
		{
			// An unfiltered bulk delete of every event in every calendar; the per-row fallback
			// below only runs when this call throws.
			mContentResolver.delete(CalendarTable.CONTENT_URI,null,null);
		}
		catch(Exception e)
		{
			Log.e(TAG,"debugPurgeAllRecords()",e);
			
			// Bulk delete failed, delete records one at a time
			try
			{
				cur = mContentResolver.query(CalendarTable.CONTENT_URI, projection, null, null, null);
				if (cur != null)
				{
					Log.d(TAG,"debugPurgeAllRecords() purging " + cur.getCount() + " records");
					int iCnt = 0;
					boolean bMore = cur.moveToFirst();
					while (bMore)
					{
						iCnt++;
						Log.d(TAG,"Purging record " + iCnt);
						long lAutoId = cur.getLong(0);
						Uri contactUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lAutoId));
						mContentResolver.delete(contactUri, null, null);
						
						bMore = cur.moveToNext();
					}
					cur.close();
					cur = null;
				}
			}
			catch(Exception e2)
			{
				Log.e(TAG,"debugPurgeAllRecords() (2)",e2);
			}
		}
		
		if (cur != null) cur.close();
	}
	
	/**
	 * Adds DJO events to the Android calendar database.
	 * *** IMPORTANT ***
	 *    Callers of this function are responsible for clearing the Last Track Time preference in the db
	 * *****************
	 * @param lCalendarId Id of calendar to add events to
	 * @param iSyncType The sync mode
	 * @return Timestamp of last item in events to use as last marker, 1 if none, or -1 for error
	 */
	private long addEventsToAndroidCalendar(long lCalendarId, int iSyncType)
	{
		// Pushes CL events modified since the last markers to native through
		// syncRecordToAndroidDB, then the explicit id list, then delete exceptions. It returns the
		// largest track-modified value among the pushed records.
		long lRet = -1;
		long lMaxTrackMod = 0;
		
		Hashtable<Long,Boolean> hashTaskProcessedIds = new Hashtable<Long,Boolean>();
		m_totalCnt = -1;
		m_itemCnt = 0;
		m_iAdded  = 0;
		m_iUpdated = 0;
		m_iFailed = 0;
		Cursor cur = null;
		try
		{
			// The calendar name map is needed when a category has no explicit calendar mapping.
			if (mCalendarTableHaskMap == null) loadCalendarHashTable();
			
			// Two markers select the records: the processed track time from the last run and the
			// time of the last push to native.
			long lLastSyncToPC = App.DB.getPrefLong("lastSync_PcTime_PreProcessedEvents", -1);
			long lLastSyncToDroid = App.DB.getPrefLong("lastSyncToAndroidEvents", 0);
			
			// If there are no records in native, then we want to resync all records.
			long lNativeCount = getAndroidCount();
			Log.d(TAG,"Records in native: " + lNativeCount);
			// A default calendar with no events resets the push marker to 0, so every CL event is
			// sent again; a failed count (-1) does not trigger this.
			if (lNativeCount == 0)
			{
				Log.d(TAG,"No records detected in native, performing reread of DJO");
				lLastSyncToDroid = 0;
			}
			
			// We grab added or updated records since last sync
			Log.d(TAG,"Retrieved calendar records modified since " + lLastSyncToPC + " (LastSyncToAndroid="+lLastSyncToDroid+")");
			cur = App.DB.getEvents(lLastSyncToPC, lLastSyncToDroid, m_bSyncPrivate, true);

			boolean bMore = false;
			if (cur != null) bMore=cur.moveToFirst();
			if (bMore)
				m_totalCnt = cur.getCount();
			if (m_totalCnt > 0) Log.d(TAG,"addEventsToAndroidCalendar() - processing " + m_totalCnt + " records");
			else                Log.d(TAG,"addEventsToAndroidCalendar() - no added/changed records");
			while (bMore)
			{
				m_itemCnt++;
				// The callback gets a 1-based item number against the total from the cursor count.
				updateSyncCallback(ContactsSync.SyncCallback.STAGE_PC_TO_HH_CALENDAR, m_itemCnt, m_totalCnt);
				if (m_bCancel) break;
				checkPause();
				
				long lAutoId = cur.getLong(0);
				// Column 0 is the CL id and column 15 the stored native id, passed along as the
				// update target.
				syncRecordToAndroidDB(lAutoId, cur.getLong(15));
				// Remembered so the explicit id list below does not push the same record twice.
				hashTaskProcessedIds.put(lAutoId,true);
				// Column 7 is the track modification time; its maximum becomes the next processed
				// marker.
				long lTrackMod = cur.getLong(7);
				if (lTrackMod > lMaxTrackMod) lMaxTrackMod = lTrackMod;
 
				bMore = cur.moveToNext();
			}
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
			
			// To handle the case of specific ids, we must also process them
			if (m_arraySyncAutoIds != null)
			{
				// The explicit id list restarts the progress counters, so the callback shows a
				// second pass.
				m_itemCnt = 0;
				m_totalCnt = m_arraySyncAutoIds.size();
				Log.d(TAG,"addEventsToAndroidCalendar() processing passed in id list: " + m_totalCnt + " records");
				int iCnt = m_arraySyncAutoIds.size();
				for (int i=0; i<iCnt; i++)
				{
					m_itemCnt++;
					updateSyncCallback(ContactsSync.SyncCallback.STAGE_PC_TO_HH_CALENDAR, m_itemCnt, m_totalCnt);
					if (m_bCancel) break;
					checkPause();

					long lAutoId = m_arraySyncAutoIds.get(i);
					// Ids already pushed in the first pass are skipped.
					if (hashTaskProcessedIds.containsKey(lAutoId) == false)
					{
						cur = App.DB.getEvent(lAutoId);
						if (cur != null)
						{
							if (cur.moveToFirst() == true)
							{
								syncRecordToAndroidDB(cur.getLong(0), cur.getLong(15));
								long lTrackMod = cur.getLong(7);
								if (lTrackMod > lMaxTrackMod) lMaxTrackMod = lTrackMod;
							}
							
							cur.close();
							cur = null;
						}
					}
				}
			}
			
			// Runs after every record was pushed, so m_arraySyncedRecurrings lists all recurring
			// events written in this pass.
			processDeleteExceptions();
			
			// We save the timestamp of when we synced since this will be more up to date
			App.setPrefLong("lastSyncToAndroidEvents", System.currentTimeMillis());

			// The wall-clock push time was saved just above; lRet carries the track time instead.
			// 0 becomes 1 so the caller can tell "nothing processed" apart from the -1 failure
			// value.
			lRet = lMaxTrackMod;
			if (lRet == 0) lRet = 1;
		}
		catch(Exception e)
		{
			Log.e(TAG,"addEventsToAndroidCalendar failed",e);
			lRet = -1;
		}

		if (cur != null) cur.close();
		
		Log.d(TAG,"addEventsToAndroidCalendar() " + m_itemCnt + " read, " + m_iAdded + " added, " + m_iUpdated + " updated");
		if (m_iFailed > 0) Log.d(TAG,"addEventsToAndroidCalendar() " + m_iFailed + " failed");
		return lRet;
	}
	
	/**
	 * Replaces every reminder of the event with a single one of the given minutes and a fixed
	 * method value.
	 */
	private void addReminderToEvent(long lEventId, long lMinutes)
	{
		try
		{
			// Delete any previous ones
			String[] arrayArgs = { Long.toString(lEventId) };
			mContentResolver.delete(CalendarTable.REMINDERS_URI, "event_id=?", arrayArgs);

			ContentValues valuesMain = new ContentValues();
			valuesMain.put("event_id", lEventId);
			valuesMain.put("minutes", lMinutes);
			valuesMain.put("method", 1);
			mContentResolver.insert(CalendarTable.REMINDERS_URI, valuesMain);
		}
		catch (Exception e) 
		{
			Log.e(TAG, "addReminderToEvent failed", e);
		}
	}
	
	// Check for records marked as deleted in the clx db and delete them from native
	private boolean processCL_DeletedEvents()
	{
	    // Deletes the native copies of CL records that the CL store reports as deleted; the CL
	    // rows themselves are left in place.
	    boolean bRet = false;
	    Cursor cur = null;
	    int iDeleted = 0;
	    
	    try
	    {
	        Log.d(TAG,"processCL_DeletedEvents()");
	        
	        // Select deleted items from clx
	        cur = App.DB.getEvents(null,null, 3);

	        // Loop through and delete native records
            boolean bMore = false;
            if (cur != null) bMore = cur.moveToFirst();
            // -1 is reported as the total when nothing is pending.
            int iCount = -1;
            if (bMore == true)
            {
                iCount = cur.getCount();
                Log.d(TAG,"Delete events: " + Integer.toString(iCount));
            }
            while (bMore == true)
            {
                updateSyncCallback(ContactsSync.SyncCallback.STAGE_CHECKING_FOR_DELETES_CALENDAR, iDeleted + 1, iCount);
                if (m_bCancel) break;
                checkPause();

                // Only delete nativeid > 0
                long lNativeId = cur.getLong(15);
                // Records never linked to native (native id 0 or less) have nothing to delete
                // there.
                if (lNativeId > 0)
                {
                    Uri contactUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lNativeId));
                    // iDeleted counts rows the provider removed, so the progress figure does not
                    // advance for skipped records.
                    iDeleted += mContentResolver.delete(contactUri, null, null);
                }

                bMore = cur.moveToNext();
            }
            
            bRet = true;
	    }
	    catch(Exception e)
	    {
	        Log.e(TAG,"processCL_DeletedEvents failed", e);
	    }
	    
	    if (cur != null) cur.close();
	    
	    Log.d(TAG,"processCL_DeletedEvents() " + iDeleted + " deleted");
	    return bRet;
	}
	
	/**
	 * Deletes one native event by id; an id that no longer exists deletes nothing and raises no
	 * error.
	 */
	public void deleteRecord(long nativeId)
	{
	    if (hasPermissions() == false)
        {
            Log.d(TAG,"deleteRecord() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return;
        }
        
        Uri contactUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(nativeId));
        try
        {
            mContentResolver.delete(contactUri, null, null);
        }
        catch(Exception e)
        {
            Log.e(TAG,"deleteRecord()", e);
        }
	}
	
	/**
	 * Reads the events of the given native calendar into the CL database
	 * and remembers which CL records were seen, so that deletes can be detected.
	 * @param lCalendarId Calendar id to read events from
	 */
	private void processAndroidEvents(long lCalendarId, boolean bPurgeAndSync)
	{
		// For each native event of the calendar that is not cancelled or soft-deleted, it finds
		// the linked CL record and converts the row with nativeEventToContentValues. It then
		// inserts, skips or updates depending on the stored CRC and isEventChanged.
		long lCurrentTime = System.currentTimeMillis();  // Will use this to set the modifiedhh time of saved records
		ArrayList<String> arrayArgs = new ArrayList<String>();
		String[] projection = new String [] { "_id", "version", "busyStatus" };
		
		int iRead    = 0;
		int iAdded   = 0;
		int iUpdated = 0;
		int iFailed  = 0;
		
		Cursor cur = null;
		try
		{
			Log.d(TAG,"processAndroidEvents(" + lCalendarId +", "+bPurgeAndSync+")");
			// Returns at once when reading native events into CL is disabled.
			if (m_bSyncAllAndroidToPC == false)
			{
				Log.d(TAG,"processAndroidEvents() skipping, one way sync");
				return;
			}
			
			// Grab this up front so that we don't have to hit the database many times
			m_hashAndroidIdToCLId = null;
			// With category mappings, the full id map is built so only already-linked events are
			// writable by default; without them only the rule map is built and the id map stays
			// null.
			if (m_bSyncUsingCategories == true || m_bSyncAllAndroidToPC == false)
			     buildAndroidIdToCLIdMap();
			else buildAndroidIdToRRuleMap();
			
			String where = "calendar_id=?"; 
			arrayArgs.add(Long.toString(lCalendarId));

			if (isField("eventStatus") == true)
			{
				where = "calendar_id=? AND (eventStatus IS NULL OR eventStatus!=?)";
				// eventStatus 2 is the cancelled state; rows with no status at all are still read.
				arrayArgs.add(Long.toString(2));
			}
			if (isField("deleted") == true)
			{
				// Set this so that we never look for soft deleted records
				where += " AND (deleted=?)";
				arrayArgs.add("0");
			}
			String[] args = arrayArgs.toArray(new String[arrayArgs.size()]);

			// Column positions used here and in nativeEventToContentValues (0 id, 1 calendar id, 2
			// title, and so on) depend on the order of CalendarTable.sTableColStrArray.
			cur = mContentResolver.query(CalendarTable.CONTENT_URI, 
										CalendarTable.sTableColStrArray, 
										where, 
										args, 
										null);
			boolean bMore = false;
			if (cur != null) bMore = cur.moveToFirst();
			int iTotalRecords = -1;
			if (bMore == true)
			{
				iTotalRecords = cur.getCount();
			}
			
			Log.d(TAG,"processAndroidEvents(" + lCalendarId +") - processing " + iTotalRecords + " records");
			
			long lCRC = 0;
			long lBusyStatus = 0;
			long lAlarm = 0;
			String subject = null;
			while (bMore)
			{
				iRead++;
				
				updateSyncCallback(ContactsSync.SyncCallback.STAGE_HH_TO_PC_CALENDAR, iRead, iTotalRecords);
				if (m_bCancel) break;
				if (iRead % 100 == 0) Log.d(TAG,"On record " + iRead + " of " + iTotalRecords);
				
				checkPause();
				long lAndroidId = cur.getLong(0);
				long lThisCalendarId = cur.getLong(1);
				
				// See if record exists in CL
				long lAutoId = 0;
				// Returns the CL row linked to this native id, with its id, its stored CRC (the
				// version column) and its busy status.
				Cursor cur_Check = App.DB.getEventCursorFromAndroidId(lAndroidId,projection);
				if (cur_Check != null)
				{
					if (cur_Check.moveToFirst() == true)
					{
						lAutoId     = cur_Check.getLong(0);
						lCRC        = cur_Check.getLong(1);
						lBusyStatus = cur_Check.getLong(2);
					}
					cur_Check.close();
					cur_Check = null;
				}
	
				// Writability rule: with the id map present, only events already linked to CL are
				// writable; any event in a calendar mapped to a category is writable regardless.
				// Example: an unlinked event in an unmapped calendar is ignored.
				boolean bWritable = true;
				if (m_hashAndroidIdToCLId != null)
				{
					Object objAutoId = m_hashAndroidIdToCLId.get(lAndroidId);
					bWritable = (objAutoId != null);
				}
				
				if (isAndroidCalendarSyncable(lThisCalendarId) == true) bWritable = true;
				String sTitle = cur.getString(2);
				
				if (bWritable == true)
				{
					ContentValues values = nativeEventToContentValues(cur, lThisCalendarId, lAndroidId, lAutoId);
	
					// droidAlarm is only present when alarms are synced; its value also becomes
					// the CL alarm minutes.
					if (values.containsKey("droidAlarm") == true)
					{
					    lAlarm = values.getAsInteger("droidAlarm").intValue();
					    values.put("alarmMins", lAlarm);
					}
					
					values.put("modifiedHH", System.currentTimeMillis());
					
					// If auto id not found, we may be able to find a matching CL record.
					// This will prevent duplicates
					if (lAutoId == 0) 
					{
						// An unlinked native event is matched against existing CL records first;
						// the first match is taken, so an event already in CL is not added a
						// second time.
						long[] lDuplicates = App.DB.findDuplicateEvents(values);
						if (lDuplicates != null && lDuplicates.length > 0)
						{
							lAutoId = lDuplicates[0];
							Log.d(TAG,"foundDuplicateEvents() found match (" + lAutoId + ")");
						}
					}
					
					// subject is kept outside the loop only for the log lines below.
					if (values.containsKey("subject")) subject = values.getAsString("subject");
					
					// Get Crc of new record
					long lRecordCRC = ClSqlDatabase.calculateCRC(values);
					
					// Keep the busy status of the CL record for these states
					if ((lBusyStatus == 3 || lBusyStatus == 4) && values.containsKey("busyStatus") == true)
					{
						// The CRC was taken before this removal, so the stored version reflects
						// the native value while the CL busy status stays untouched.
						values.remove("busyStatus");
					}
					// New CL record: the CRC is stored as version so the next read can detect an
					// unchanged native event.
					if (lAutoId <= 0)
					{
						if (m_bSyncAlarms) values.put("alarmMins", lAlarm);
						values.put("version", lRecordCRC);
						values.put("modifiedHH", lCurrentTime);
						// The owner name is only stamped when the owner option is active.
						if (isOwnerSupported() == true) values.put("userID", m_sOwnerName);
						
						lAutoId = App.DB.insert(Events.CONTENT_URI, values); 
						if (lAutoId > 0)
							 iAdded++;
						else iFailed++;
						Log.d(TAG,"Add CL event: " + subject + " (AndroidId: " + lAndroidId + ")");
					}
					else if (lCRC == lRecordCRC || App.DB.isEventChanged(values, lAutoId) == false)
					{
						// Unchanged when the stored CRC matches or the CL store reports no
						// difference.
						Log.d(TAG,"Event not modified in native: " + subject + " (AndroidId: " + lAndroidId + ")");
					}
					else 
					{
						// We set all exceptions to 0 and then delete them all
						values.put("lastInstanceDate", 0);
						// Before rewriting, the instance date range is zeroed and
						// deleteInternalEvent_Master clears the record's derived internal data.
						values.put("firstInstanceDate", 0);
						App.DB.deleteInternalEvent_Master(lAutoId);
						
						values.put("version", lRecordCRC);
						values.put("modifiedHH", lCurrentTime);
						
						Uri dataUri = ContentUris.withAppendedId(Events.CONTENT_URI, lAutoId);
						int iRecCnt = App.DB.update(dataUri, values, null, null);
						if (iRecCnt > 0)
							 iUpdated++;
						else iFailed++;
						Log.d(TAG,"Update CL event: " + subject + " (AndroidId: " + lAndroidId + ")");
					}
	
					// Remember the CL id so that the delete phase keeps it
					if (m_hashSyncedIds != null) m_hashSyncedIds.put(lAutoId,true);
				}
				else
				{
					Log.d(TAG,"Ignoring event, not calendar id not enabled for sync (" + sTitle + ")");
				}
	
				bMore = cur.moveToNext();
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG,"processAndroidEvents failed",e);
			m_hashSyncedIds = null; // Incomplete, so the delete phase is skipped
		}
		
		if (cur != null) cur.close();
        
		Log.d(TAG,"processAndroidEvents() " + iRead + " read, " + iAdded + " added, " + iUpdated + " updated, 0 deleted");
		if (iFailed > 0) Log.d(TAG,"processAndroidEvents() " + iFailed + " failed");
	}
	
	private long getFirstReminderMinutes(long lEventId)
	{
		// Returns the minutes of the first reminder row in provider order, 0 when the event has
		// none or the query fails.
		long lRet = 0;
		
		Cursor cur = null;
		try
		{
			String wherePhone = "event_id=" + Long.toString(lEventId);
			
			cur = mContentResolver.query(CalendarTable.REMINDERS_URI, 
					                     new String[] {"_id", 
					                                   "event_id",
					                                   "minutes",
					                                   "method" }, 
			                             wherePhone, 
			                             null, 
			                             null);
			
			if (cur != null)
			{
				if (cur.moveToFirst() == true)
				{
					lRet = cur.getLong(2);
					
					if (cur.getCount() > 1)
					{
						Log.d(TAG,"More than 1 alarm, using first (" + cur.getCount() + " total)");
					}
					
					Log.logCursor("getFirstReminderMinutes()", cur, null, 10);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG,"getFirstReminderMinutes failed",e);
		}

		if (cur != null) cur.close();

		return lRet;
	}
	
	private long verifyAndroidCalendars()
	{
		// Creates a native calendar for each category returned by the category cursor that is not
		// yet among the account's calendars, plus one named "CL Unfiled". It returns the number of
		// categories visited.
		int iCnt = 0;
		String sDisplayName         = mContext.getString(R.string.app_name);
		String sAccountType         = AccountHelper.getAccountType(mContext);
		
		Cursor cur = null;

		try
		{
			if (mCalendarTableHaskMap == null) loadCalendarHashTable();
			// Now loop through categories and create android calendars for them
			cur = App.DB.getCategoryCursor(2,null);
			if (cur != null)
			{
				boolean bMore = cur.moveToFirst();
				int iTotalCnt = 0;
				if (bMore)
					iTotalCnt = cur.getCount();
				while (bMore)
				{
					iCnt++;
					updateSyncCallback(ContactsSync.SyncCallback.STAGE_PC_TO_HH_CALENDAR, iCnt, iTotalCnt);
					String calendarName = cur.getString(1);
					if (calendarName != null)
					{
						if (mCalendarTableHaskMap == null) loadCalendarHashTable();
						Integer lAndroidId = mCalendarTableHaskMap.get(calendarName);
						
						if ((lAndroidId != null ? lAndroidId.longValue() : 0) <= 0)
						{
							// The category becomes the calendar's name and display name; the app
							// name is passed as the owning account name.
							Uri uri = createAndroidCalendar(mContext, calendarName, sDisplayName, sAccountType);
							Log.d(TAG, "Create " + uri.toString());
							if (uri != null)
							{
								String sPathSegment = uri.getLastPathSegment();
								if (sPathSegment != null)
								{
									// The new calendar id is the last path segment of the URI
									// returned by the insert.
									lAndroidId = Integer.valueOf(sPathSegment);
									mCalendarTableHaskMap.put(calendarName,lAndroidId);
								}
							}
						}
					}

					bMore = cur.moveToNext();
				}
			}
			
			// Also create an unfiled calendar for appointments with no category
			Integer id = mCalendarTableHaskMap.get("CL Unfiled");
			// An existing "CL Unfiled" calendar is reused; otherwise one is created and its id
			// recorded.
			if (id != null) mUnfiledAndroidCalendarId = id.longValue();
			else
			{
				Uri uri = createAndroidCalendar(mContext, "CL Unfiled", sDisplayName, sAccountType);
				Log.d(TAG, "Create Unfiled calendar " + uri.toString());
				if (uri != null)
				{
					String sPathSegment = uri.getLastPathSegment();
					if (sPathSegment != null)
					{
						Integer lAndroidId = Integer.valueOf(sPathSegment);
						mCalendarTableHaskMap.put("CL Unfiled",lAndroidId);
						mUnfiledAndroidCalendarId = lAndroidId.longValue();
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "verifyAndroidCalendars failed",e);
		}
		
		if (cur != null) cur.close();
		
		return iCnt;
	}

	private int loadCalendarHashTable()
	{
		// Rebuilds the name map from calendars whose sync account equals
		// App.sDejaLink.mAccountStr; later calendars with the same display name overwrite earlier
		// ones. The map is replaced even if the query fails, so it may end up partial or empty.
		Cursor cur = null;
		try
		{
			mCalendarTableHaskMap = new HashMap<String, Integer>();

			String selection = CalendarTable.SYNC_ACCOUNT + "=?";
			String[] selectionArgs = new String[] { String.valueOf(App.sDejaLink.mAccountStr) };
			cur = mContentResolver.query(CalendarTable.CALENDARS_URI, 
										 new String[] {"_id", 
										 			   CalendarTable.DISPLAY_NAME,
										 			   CalendarTable.SYNC_ACCOUNT,
										               "name" }, 
										 selection, 
										 selectionArgs, 
										 null);
			
			if (cur != null)
			{
				boolean bMore = cur.moveToFirst();
				while (bMore)
				{
					long lId = cur.getLong(0);
					String sName = cur.getString(1);
					if (sName != null)
					{
						// Calendar ids are narrowed to int to fit the map's Integer values.
						Integer lAndroidId = (int) lId;
						mCalendarTableHaskMap.put(sName,lAndroidId);
					}
					
					bMore = cur.moveToNext();
				}
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "getAndroidCalendarId failed",e);
		}

		if (cur != null) cur.close();

		return 0;
	}
	
	private static Uri createAndroidCalendar(Context context, String sDisplayName, String sName, String sAccountType)
	{
		// Builds the calendar row according to the detected provider flavor and inserts it; it
		// returns the provider's URI, or null when the insert throws.
		ContentValues values = null;
		Uri retUri = null;
		boolean bHTC_Sense = App.useHTC_Sense();
		boolean bContacts2 = App.useContact20();
		
		try
		{
			TimeZone tz = TimeZone.getDefault();
			// Used only when the default time zone is unavailable.
			String tzString = "America/Los_Angeles";      // Default to PST
			if (tz != null) tzString = tz.getID();      
			
			ContentResolver cr = context.getContentResolver();
	
			values = new ContentValues();
			
			values.put("name", sDisplayName);
			values.put(CalendarTable.DISPLAY_NAME, sDisplayName);
			values.put(CalendarTable.COLOR, -24069085);
			values.put(CalendarTable.ACCESS_LEVEL, 700);
			values.put(CalendarTable.TIMEZONE, tzString);
			values.put("selected", 1);
			values.put("sync_events", 1);
			
			if (bContacts2 == true)
			{
				// On this layout the account name and type are set so the provider treats the app
				// as the calendar's sync adapter.
				values.put("hidden", 0);
				values.put("url", "content://com.zaldanix.clusbsync" + "/" + sDisplayName);
				values.put("ownerAccount", sName);

				// By setting the account, the provider treats us as the owning sync adapter
				values.put(CalendarTable.SYNC_ACCOUNT, sName);
				values.put(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType);
			}
			else if (bHTC_Sense == true)
			{
				// The alternative flavor expects its own reminder and visibility columns instead
				// of account columns.
				values.put("hide_declined", 0);
				values.put("reminder_type", 1);
				values.put("reminder_duration", 15);
				values.put("alerts_vibrate", 1);
				values.put("sync_source", 2);
			}
			retUri = cr.insert(CalendarTable.CALENDARS_URI, values);
			
			Log.d(TAG, "Create Android calendar: " + retUri.toString());
	
		    // Values are logged on success only at a debug level of 50 or more, but always when
		    // the insert fails.
		    if (App.sDejaLink.mDubugLevel >= 50) logContentValues(values);
		}
		catch (Exception e) 
		{
			Log.e(TAG, "createCalendar_CL failed",e);
			logContentValues(values);
			displayExcpetionAlert(context,e);
		}
		
		return retUri;
	}
	
	private static void displayExcpetionAlert(Context context,Exception e)
	{
		// Shows the exception text in a dialog with a single OK button that only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String strMsg = e.toString();
		
		builder.setTitle(R.string.Error);
		builder.setMessage(strMsg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { } });
		builder.show();
	}
	
	/**
	 * Displays alert box with OK button
	 * @param context Context used to build dialog
	 * @param resid Resource id of message string
	 */
	private static void showAlert(Context context, int resid)
	{
		showAlert(context, context.getString(resid));
	}
	
	/**
	 * Displays alert box with OK button
	 * @param context Context used to build dialog
	 * @param str Message to display
	 */
	private static void showAlert(Context context, String str)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.app_name);
		builder.setMessage(str);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { } });
		builder.show();
	}
	
	private static boolean logContentValues(ContentValues contentValues)
	{
		// Returns false for null or empty values and true after logging the rest.
		if (contentValues == null) return false;
		if (contentValues.size() == 0) return false;
		
		Set<Map.Entry<String,Object>> setFields = contentValues.valueSet();
		if (setFields != null)
		{
			Iterator<Map.Entry<String,Object>> itFields = setFields.iterator();
			// Walks the set with next() and ends the loop by setting the entry to null once
			// hasNext is false.
			Map.Entry<String,Object> meFields = itFields.next();
			
			while(meFields != null)
			{
				Object valueObject = meFields.getValue();
				String sName      = meFields.getKey();
				String sValue     = null;
				
				boolean bSkip = false; // if no value, skip this value
				
				// Null values and empty strings are skipped; everything else is logged through
				// toString.
				if (valueObject != null && valueObject.getClass().equals(String.class))
				{
					sValue = (String)valueObject;
					if (sValue.equals("")) bSkip = true;
				}

				if (valueObject != null)
					sValue = valueObject.toString();
				else
					bSkip = true;

				if (bSkip == false)
				{
					Log.d(TAG, sName + ": " + sValue);
				}
				
				if (itFields.hasNext() == false) meFields = null;
				else meFields = itFields.next();
			}
		}

		return true;
	}
    
    /**
     * Sets flag causing sync loop to stop
     */
    public void cancel()
    {
    	m_bCancel = true;
    }
    
    /**
     * Gets count of events on default device calendar
     */
    public long getAndroidCount()
    {
    	// Counts the default calendar only, not the selected calendar ids.
    	return getAndroidCount(getDefaultCalendarId(mContext));
    }
    
	/**
	 * Gets count of events on device calendar
	 * @param calendarId Id of the calendar (account) to get count for, or 0 for all
	 * @return Number of records in given calendar, or -1 on failure
	 */
	public long getAndroidCount(long calendarId)
	{
	    // Missing permissions give 0 while a failed query gives -1, so callers treating 0 as
	    // "empty" also see the permission case that way.
	    if (hasPermissions() == false)
        {
            Log.d(TAG,"getAndroidCount() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return 0;
        }
        
		long lnRet = -1;
		ArrayList<String> arrayArgs = new ArrayList<String>();
		
		Cursor cur = null;
		try
		{
			String[] projection = new String [] { "_id" };
			String whereClause = null;
            String []args = null;
	    
			// Filter on the calendar id
			if (calendarId != 0)
			{
    			// calendarId 0 drops the filter entirely, so every event in every calendar is
    			// counted, soft-deleted rows included.
    			whereClause = "calendar_id=?";
    			arrayArgs.add(Long.toString(calendarId));
    			
    			// Only add deleted=0 to where clause if that field is there...
    			if (isField("deleted") == true)
    			{
    				whereClause = "calendar_id=? AND deleted=?";
    				arrayArgs.add("0");
    			}
    			
    			args = arrayArgs.toArray(new String[arrayArgs.size()]);
			}

			cur = mContentResolver.query(CalendarTable.CONTENT_URI, 
										 projection, 
										 whereClause, 
										 args, 
										 null);
			
			if (cur != null)
			{
				lnRet = cur.getCount();
				
				cur.close();
				cur = null;
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "getAndroidCount()", e);
		}

		if (cur != null) cur.close();
		
		return lnRet;
	}
	
	private void loadSettings()
	{
		// If the reread native event flag is set
		if (App.getPrefBool("nativeRereadEvents") == true)
		{
			// A reread request clears the purge flag and zeroes all three markers, so the next
			// passes read native fully and push every CL event again.
			Log.d(TAG, "loadSettings() Reread native calendar is set, clearing other sync flags");
			
			App.setPrefStr ("purge",                            "");
			App.setPrefLong("lastTrackCheck_PreTime_Events",    0);
			App.setPrefLong("lastSync_PcTime_PreProcessedEvents",  0);
			App.setPrefLong("lastSyncToAndroidEvents",          0);
		}
		
		// Must run before processAndroidEvents, which chooses its map on this flag.
		m_bSyncUsingCategories = isAnyCategoryAccountSet();

		long lSyncType = App.getPrefLong("syncAndroidCalendarToPC");
		// Preference values: 1 enables both directions, 2 only CL to native, 3 only native to CL;
		// any other value disables both.
		m_bSyncAllAndroidToPC = (lSyncType == 1 || lSyncType == 3);
		m_bSyncAllPCToAndroid = (lSyncType == 1 || lSyncType == 2);
		
		if (App.DB.getPrefLong("syncType") == 8)
		{
			// Limit records to the owner for this sync type
			m_sOwnerName = App.DB.getPrefStr("cloudOwnerName");
			// The owner name is trimmed; isOwnerSupported also treats an all-space name as absent.
			if (m_sOwnerName != null)
				m_sOwnerName = m_sOwnerName.trim();

			Log.d(TAG,"loadSettings() Using owner: " + m_sOwnerName);
		}
		else
		{
			m_sOwnerName = null;
		}
		
	}
	
	/*
	 * Builds map which allows us to find the native calendar id based on
	 * the category name
	 */
	private void buildCategoryToAccountMap()
	{
		// Fills both category maps from the category table. Account id 0 means the default
		// calendar and -1 means not synced; names are upper-cased for lookups.
		if (App.DB == null) return;
		
		long lCalendarId = 0;
		if (App.DB != null) lCalendarId = App.DB.getPrefLong("calendarId", 0);
		
		m_bSyncAllCategories = false;
		
		m_hashCategoryToAccount = new Hashtable<String,ContactsSync.ClxAccount>();
		m_hashAccountIdToCategory = new Hashtable<Long,String>();
		// Columns used: 1 category name, 5 special code, 9 mapped calendar id.
		Cursor cur = App.DB.getCategoryCursor(0,null,true);  // Build a table which allows us to find info on the category used
		String sSyncingCats = "";
		String sNonSyncingCats = "";
		if (cur != null)
		{
			boolean bMore = cur.moveToFirst();
			while (bMore == true)
			{
				ContactsSync.ClxAccount calendar = new ContactsSync.ClxAccount();
				long lAccountId = cur.getLong(9);
				String sCatName = cur.getString(1);
				int iSpecialCode = cur.getInt(5);
				
				// Blank category
				if (lAccountId == 0) lAccountId = lCalendarId;
				
				// sAccountType is really the native calendar id
				calendar.sAccountName = Long.toString(lAccountId);
				// Both fields hold the calendar id as text; getAccountByCategory compares
				// sAccountType with "-1" to detect disabled categories.
				calendar.sAccountType = Long.toString(lAccountId);
				
				// The two lists only feed the log lines at the end.
				if (lAccountId != -1)
				{
					if (sSyncingCats.length() > 0) sSyncingCats += ",";
					sSyncingCats += sCatName;
				}
				else
				{
					if (sNonSyncingCats.length() > 0) sNonSyncingCats += ",";
					sNonSyncingCats += sCatName;
				}
				
				// Special handling of blank or all
				if (iSpecialCode == 100) sCatName = "";
				// Special code 100 is stored under the empty key (the blank category); code 90 is
				// not stored in either map.
				if (iSpecialCode == 90) sCatName = null;
				if (sCatName != null)
				{
					sCatName = sCatName.toUpperCase();
					m_hashCategoryToAccount.put(sCatName,calendar);
					// When several categories map to one calendar, the last one read becomes that
					// calendar's category for new records.
					m_hashAccountIdToCategory.put(lAccountId, sCatName);
				}
				
				bMore = cur.moveToNext();
			}
			
			cur.close();
		}	

		// When the blank-category row maps to a calendar (id 0 or more), the default calendar is
		// mapped to the empty category, replacing any name stored for it above.
		Cursor accCursor = App.DB.getCategoryBySpecialCode(100);
		if (accCursor != null)
		{
			if (accCursor.moveToFirst() == true)
			{
				long lAccountId = accCursor.getLong(9);
				
				if (lAccountId >= 0)
				{
					m_hashAccountIdToCategory.put(lCalendarId, "");
					if (sSyncingCats.length() > 0) sSyncingCats += ",";
					sSyncingCats += "<blank>";
				}
				else
				{
					if (sNonSyncingCats.length() > 0) sNonSyncingCats += ",";
					sNonSyncingCats += "<blank>";
				}
			}
			
			accCursor.close();
		}

		Log.d(TAG,"Syncing Categories: " + sSyncingCats);
		Log.d(TAG,"Non-Syncing Categories: " + sNonSyncingCats);
	}
	
	/*
	 * Tests if category is mapped for this sync type.
	 */
	private boolean isCategorySyncable(String sCategory)
	{
	    // Takes the semicolon-separated list and accepts it if any entry resolves to an enabled
	    // account. Because unknown names fall back to the blank category, an enabled blank mapping
	    // makes every category syncable.
	    if (m_bSyncAllCategories == true) return true;
	    
		String []stringArray = CL_Tables.listToArray(sCategory,";");
		if (stringArray != null)
		{
		    for (String sCat : stringArray)
		    {
		        ContactsSync.ClxAccount account = getAccountByCategory(sCat);
		        if (account != null) return true;
		    }
		}
		else
		{
		    // An empty or null list is treated as the blank category.
		    ContactsSync.ClxAccount account = getAccountByCategory("");
		    if (account != null) return true;
		}
		
		return false;
	}
	
	/*
	 * Returns the calendar account for the given category.
	 * Null if none found.
	 */
	private ContactsSync.ClxAccount getAccountByCategory(String sCategory)
	{
		// Requires buildCategoryToAccountMap to have run. Example: with "WORK" mapped to "-1" and
		// blank mapped to "7", "WORK" gives null while "HOME" (unmapped) gives the blank account.
		ContactsSync.ClxAccount account = null;

		if (sCategory == null) sCategory = "";
		sCategory = sCategory.toUpperCase();
		
		// First check for the given category
		account = m_hashCategoryToAccount.get(sCategory); 
		
		// The blank fallback only applies when the name is absent, so a category explicitly
		// disabled does not fall back to blank.
		if (account == null)
		{
			// If no match, then use blank category
			account = m_hashCategoryToAccount.get("");
		}

		// Check if this account is enabled
		if (account != null)
		{
			// "-1" marks a category that must not sync, so no account is returned.
			if (Integer.toString(-1).equalsIgnoreCase(account.sAccountType))
			{
				account = null;
			}
		}
		
		return account;
	}
	
	/*
	 * Tests if the calendar id is mapped to a category
	 * *** Important, we must make sure to call buildCategoryToAccountMap before using this function
	 * @return true if calendar is syncable, else false
	 */
	private boolean isAndroidCalendarSyncable(long lCalendarId)
	{
		// Calendars are only syncable once buildCategoryToAccountMap has filled the map; before
		// that every id is rejected.
		if (m_hashAccountIdToCategory != null)
		{
			if (m_hashAccountIdToCategory.containsKey(lCalendarId) == true) return true;
		}
		
		return false;
	}
	
	/*
	 * For a given calendar id, returns associated category name
	 * @param lCalendarId Id of calendar to search
	 * @return Category name or null for none
	 */
	private String getCategoryForAndroidCalendar(long lCalendarId)
	{
		// Returns "" for the blank category and null for an unmapped calendar.
		String sRet = null;
		if (m_hashAccountIdToCategory != null)
		{
			sRet = m_hashAccountIdToCategory.get(lCalendarId);
		}
		
		return sRet;
	}
		
	/**
	 * Initializes the id map used to associate CL Id's with Android Id's
	 * Creates hash tables m_hashAndroidIdToCLId, m_hashCLIdToAndroidId, m_hashAndroidIdToRRule,
	 * m_hashAndroidIdToExceptionDates and m_hashAndroidIdToStartTime
	 */
	private void buildAndroidIdToCLIdMap()
	{
		// Columns of getEventIds used: 0 CL id, 1 native id, 7 rule, 9 exception dates, 10 start
		// time. CL rows without a native id (0) are not mapped.
		m_hashAndroidIdToCLId = new Hashtable<Long,Long>();
		m_hashCLIdToAndroidId = new Hashtable<Long,Long>();
		m_hashAndroidIdToRRule = new Hashtable<Long,String>();
		m_hashAndroidIdToExceptionDates = new Hashtable<Long,String>();
		m_hashAndroidIdToStartTime = new Hashtable<Long,Long>();
		Cursor cur = App.DB.getEventIds();
		if (cur != null)
		{
			boolean bMore = cur.moveToFirst();
			while (bMore == true)
			{
				long lAutoId                    = cur.getLong(0);
				long lAndroidId                 = cur.getLong(1);
				String sRRule                   = cur.getString(7);
				String sExceptions              = cur.getString(9);
				long lStartTime                 = cur.getLong(10);
				if (lAndroidId != 0)
				{
					m_hashAndroidIdToCLId.put(lAndroidId, lAutoId);
					m_hashCLIdToAndroidId.put(lAutoId, lAndroidId);
					// Hashtable rejects null values, so absent rules and exception lists are
					// simply not stored.
					if (sRRule != null)
						m_hashAndroidIdToRRule.put(lAndroidId, sRRule);
					if (sExceptions != null)
					    m_hashAndroidIdToExceptionDates.put(lAndroidId, sExceptions);
					// Start times are always stored for linked rows, so a parent found in the id
					// map also has a start time.
					m_hashAndroidIdToStartTime.put(lAndroidId, lStartTime);
				}
				
				bMore = cur.moveToNext();
			}
			cur.close();
		}	
	}
	
	/**
	 * Initializes the id map used to associate Android Id's with RRules
	 * Creates hash tables m_hashAndroidIdToRRule, m_hashAndroidIdToExceptionDates and m_hashAndroidIdToStartTime
	 */
	private void buildAndroidIdToRRuleMap()
	{
		// Same source rows as buildAndroidIdToCLIdMap, but without the two id maps, so writability
		// checks in processAndroidEvents stay disabled.
		m_hashAndroidIdToRRule = new Hashtable<Long,String>();
		m_hashAndroidIdToExceptionDates = new Hashtable<Long,String>();
		m_hashAndroidIdToStartTime = new Hashtable<Long,Long>();
		Cursor cur = App.DB.getEventIds();
		if (cur != null)
		{
			boolean bMore = cur.moveToFirst();
			while (bMore == true)
			{
				long lAndroidId                 = cur.getLong(1);
				String sRRule                   = cur.getString(7);
				String sExceptions              = cur.getString(9);
				long lStartTime                 = cur.getLong(10);
				if (lAndroidId != 0)
				{
					if (sRRule != null)
						m_hashAndroidIdToRRule.put(lAndroidId, sRRule);
					if (sExceptions != null)
					    m_hashAndroidIdToExceptionDates.put(lAndroidId, sExceptions);
					m_hashAndroidIdToStartTime.put(lAndroidId, lStartTime);
				}
				
				bMore = cur.moveToNext();
			}
			cur.close();
		}	
	}
	
	/**
	 * Initializes the id map used to associate Android Id's with Sync Id's
	 * Creates hash tables m_hashAndroidIdToSyncId and m_hashAndroidIdToCalendarId
	 * *** IMPORTANT ***
	 * If eventStatus field, only adds when != to the cancelled state
	 */
	private void buildAndroidIdToSyncIdMap()
	{
		// Reads every native event that has a non-empty sync id, plus its calendar id; rows in
		// state 2 (cancelled) are left out of both maps.
		m_hashAndroidIdToSyncId = new Hashtable<Long,String>();
		m_hashAndroidIdToCalendarId = new Hashtable<Long,Long>();

		boolean bHasStatus = isField("eventStatus");
		String[] projection;
		if (bHasStatus == true)
		      projection = new String [] { "_id", "_sync_id", "calendar_id", "eventStatus" };
		else projection = new String [] { "_id", "_sync_id", "calendar_id" };
	
		// The empty-string argument excludes rows whose sync id is blank rather than null.
		String[] args = { "" };

		String where = "_sync_id NOT NULL AND _sync_id!=?";

		Cursor cur = null;

		try
		{
			// Some providers reject this selection; the catch leaves the cursor null so the
			// unfiltered query below runs instead.
			cur = mContentResolver.query(CalendarTable.CONTENT_URI, projection, where, args, null);
		}
		catch(Exception e) {}  // Fall back to the unfiltered query below
		
		try
		{
			if (cur == null)
			{
				cur = mContentResolver.query(CalendarTable.CONTENT_URI, projection, null, null, null);
			}

			if (cur != null)
			{
				boolean bMore = cur.moveToFirst();
				long lCurrentStatus = 0;
				
				while (bMore == true)
				{
					long lAndroidId = cur.getLong(0);

					String sSyncId = cur.getString(1);

					long lCalendarId = cur.getLong(2);
					
					if (bHasStatus == true) lCurrentStatus = cur.getLong(3);
					// Calendar ids are recorded even without a sync id, but callers only reach
					// that map after finding a sync id.
					if (bHasStatus == false || lCurrentStatus != 2)
					{
						if (sSyncId != null && sSyncId.length() > 0)
							m_hashAndroidIdToSyncId.put(lAndroidId, sSyncId);
						m_hashAndroidIdToCalendarId.put(lAndroidId, lCalendarId);
					}
					
					bMore = cur.moveToNext();
				}

				cur.close();
				cur = null;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "buildAndroidIdToSyncIdMap()",e);
		}
		
		if (cur != null) cur.close();
	}
	
	private void initialize()
	{
		initialize(false);
	}
	
	/**
	 * Loads settings, builds the category to calendar map, reads the selected calendar ids
	 * and identifies the calendar to use for records with a blank category
	 */
	private void initialize(boolean bForceCheck)
	{
		// The permission check runs on every call, and a failure returns without marking the
		// instance initialized.
		Context context = getContext();
        String[] permissions = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" };
        
        if (App.hasPermission(context,permissions) == false)
        {
            Log.d(TAG,"initialize() failed, invalid calendar permission");
            return;
        }
        
		// Without force, a previously initialized instance keeps its maps and settings.
		if (m_bInitialized == true && bForceCheck == false) return;
		m_hashAndroidIdToSyncId = null;
		m_hashCLIdToAndroidId = null;
		m_hashAndroidIdToCLId = null;
		m_hashAndroidIdToExceptionDates = null;
		m_hashAndroidIdToRRule = null;
		m_hashAndroidIdToStartTime = null;
		m_hashCategoryToAccount = null;
		m_hashSyncedIds = null;
		m_hashAccountIdToCategory = null;
		// A fresh list each initialization, so recurring ids from an earlier run are not
		// revisited.
		m_arraySyncedRecurrings = new ArrayList<Long>();
		
		// Settings load first: buildCategoryToAccountMap and the flags below rely on the
		// preferences being current.
		loadSettings();
		buildCategoryToAccountMap();
        
		// Check if we only sync non-private items 
		long lSyncPrivate = App.DB.getPrefLong("syncPrivate", 1); // 0 = don't sync
		if (lSyncPrivate == 0) 
		{
			m_bSyncPrivate = false;
			Log.d(TAG,"Not synchronizing private records");
		}
		else 
		{
			m_bSyncPrivate = true;
			Log.d(TAG,"Synchronizing private records");
		}
		
		// Example: "3\t7" yields calendar ids {3, 7}; a non-numeric entry throws
		// NumberFormatException out of initialize to the caller's catch.
		String sCalendarIds = App.DB.getPrefStr("calendarAccountIds", null);
		m_lCalendarIds = null;
		Log.d(TAG,"Calendar Accounts: " + sCalendarIds);
		if (sCalendarIds != null && sCalendarIds.length() > 0)
		{
			String []sIds = sCalendarIds.split("\t");
			int iCount = sIds.length;
			m_lCalendarIds = new long[iCount];
			
			for (int i=0; i<iCount; i++)
			{
				m_lCalendarIds[i] = Long.parseLong(sIds[i]);
			}
		}
		
		// The unfiled calendar comes from the calendarId preference; a missing value is looked up
		// and saved. The full sync later overwrites it with its own calendar id.
		mUnfiledAndroidCalendarId = App.DB.getPrefLong("calendarId", 0);
		if (mUnfiledAndroidCalendarId == 0)
		{
			mUnfiledAndroidCalendarId = getDefaultCalendarId(mContext);
			App.DB.setPrefLong("calendarId", mUnfiledAndroidCalendarId);
		}
		
		// A new empty set each initialization, so processAndroidDeletes only considers ids seen
		// after this point.
		m_hashSyncedIds = new Hashtable<Long,Boolean>();
		m_bSyncAlarms = (App.DB.getPrefLong("ringAlarmInNative", 0) == 1);
		Log.d(TAG,"Sync Alarms: " + m_bSyncAlarms);
		
		// Only logs, and only when logging is enabled.
		logCalendarCounts();
		
		// Cache off the DJO calendar so that we don't have to keep checking for it
		m_lDJOCalendarID = getDJOCalendarId(mContext);
		Log.d(TAG,"DJO Calendar ID: " + m_lDJOCalendarID);
				
		Log.d(TAG,"initialize() completed");
		// Marked only after every step above completed without throwing.
		m_bInitialized = true;
	}

	/**
	 * Syncs a single event from the CL database to the native Android calendar
	 * @param lAutoId The CL auto id of the record to sync
	 * @param lAndroidId If known, the native Android id of the event to update
	 * @return true if the record was processed, false if not found or on error
	 */
	public boolean syncRecordToAndroidDB(long lAutoId, long lAndroidId)
	{
	    // Writes one CL event to native: it resolves the target calendar from the categories and
	    // builds provider values for rules, all-day spans, exceptions and availability. Then it
	    // updates the linked native row or inserts a new one, and stores the native CRC and
	    // reminder. It returns true once the CL row was found, even when the event was not
	    // written.
	    if (hasPermissions() == false)
        {
            Log.d(TAG,"syncRecordToAndroidDB() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
        
		boolean bRet = false;
		ContentValues values = new ContentValues();
		Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		Cursor cur = null;
		try
		{
			// Log stages mark how far the method got, so a logged failure can be placed.
			Log.setLogStage(1);
			
			// Each entry point initializes lazily, so background single-record calls work on a
			// fresh instance.
			initialize();
			
			Log.d(TAG,"syncRecordToAndroidDB(" + lAutoId + ", " + lAndroidId + ")");

			// Select record from clx
			cur = App.DB.getEvent(lAutoId);
			
			// If this record exists, we grab the data and sync it to phone
			if (cur != null && cur.moveToFirst() == true)
			{
				// Force a decent default in case none was set
				if (mUnfiledAndroidCalendarId == 0) mUnfiledAndroidCalendarId = getDefaultCalendarId(mContext);
				
				ContentValues datebookValues = new ContentValues();
				
				Log.setLogStage(2);
				// CL columns used: 1 title, 2 category, 3 and 4 start and end, 5 all-day, 6 alarm,
				// 11 rule, 12 exceptions, 13 recurrence data, 14 zone, 15 native id, 17 notes, 18
				// location, 20 untimed date, 21 category list, 28 parent, 31 sequence, 37 busy
				// status.
				String sTitle        = cur.getString(1);
				String sLocation     = cur.getString(18);
				long lStartTimestamp = cur.getLong(3);
				long lUntimedDate    = cur.getLong(20);
				long lEndTimestamp   = cur.getLong(4);
				// Duration in milliseconds from start to end; the seconds value below drives the
				// provider's duration string.
				long lDuration       = lEndTimestamp - lStartTimestamp;
				long lDurationSeconds= (lDuration/1000L);
				long lAlarm          = cur.getLong(6);
				String    sRRule     = ClSqlDatabase.trimString(cur.getString(11));
				String sExceptions   = cur.getString(12);
				String sEventTZ      = cur.getString(14);
				long lCLID           = cur.getLong  (0);
				String sRemoteId     = cur.getString(15);
				long lThumbprint     = cur.getLong  (7);
				String sCategory     = cur.getString(2);
				long lAllDay         = cur.getLong  (5);
				String sNotes        = stripHtml(cur.getString(17));
				long lCLID_Exc_First = cur.getLong  (25);
				String sRecurData    = cur.getString(13);
				String sParentId     = cur.getString(28);    // Id of the parent event when this is an exception
				long   lSequence     = cur.getLong  (31);
				String sMultiCategory= cur.getString(21);
				String []sCategoryList =  CL_Tables.listToArray(sMultiCategory,";");
				int    iBusyStatus     = (int)cur.getLong(37);
				
				Log.setLogStage(3);
				// A numeric parent id is used directly; any other text is looked up as a wireless
				// id. An unresolved parent stays 0, which means "not an exception".
				long lParentId = 0;
				if (sParentId != null && sParentId.length() > 0)
				{
					try
					{
						lParentId = Long.parseLong(sParentId);
					}
					catch (NumberFormatException e)
					{
						lParentId = getEventIdFromWirelessId(sParentId);
						if (lParentId < 0) lParentId = 0;
					}
				}
				
				// The helper parses the CL rule, exceptions and recurrence data against the start
				// time and can regenerate a rule string.
				RecurringHelper recurringHelper = new RecurringHelper(sRRule, lStartTimestamp, sExceptions, sRecurData);
				// A custom recurrence type becomes an empty rule, so the event is written as a
				// single event.
				if (recurringHelper.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_CUSTOM)
				{
					// Single event, no rule
					sRRule = "";
				}
				else if (App.GetSdkVersion() >= 14 && recurringHelper.m_iRecurrenceType != RecurringHelper.RECURRENCETYPE_NEVER && recurringHelper.m_lRecurrenceEndDate != -1)
				{
					// Use the end date of the recurrence with the end time of the event
					Calendar calRecurEndDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// The recurrence end keeps its calendar date as read in UTC but takes the
					// event's end time of day in the event zone. Example: an end stored at UTC
					// midnight of day D with events ending 10:30 local gives an UNTIL of day D,
					// 10:30 local.
					Calendar calEventEnd     = Calendar.getInstance(TimeZone.getTimeZone(sEventTZ));
					Calendar calRecurEnd     = Calendar.getInstance(TimeZone.getTimeZone(sEventTZ));
					calRecurEndDate.setTimeInMillis(recurringHelper.m_lRecurrenceEndDate);
					calEventEnd.setTimeInMillis(lEndTimestamp);
					calRecurEnd.set(calRecurEndDate.get(Calendar.YEAR), calRecurEndDate.get(Calendar.MONTH), calRecurEndDate.get(Calendar.DATE),
					                calEventEnd.get(Calendar.HOUR_OF_DAY), calEventEnd.get(Calendar.MINUTE), calEventEnd.get(Calendar.SECOND));
					calRecurEnd.set(Calendar.MILLISECOND, 0);
					recurringHelper.m_lRecurrenceEndDate = calRecurEnd.getTimeInMillis();
					sRRule = recurringHelper.toRRule();
				}
				// Yearly-by-day rules are rewritten as monthly-by-day with the interval multiplied
				// by 12 and at least 12. Example: interval 1 gives 12, 2 gives 24, 0 gives 12.
				if (recurringHelper.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY)
				{
					Log.d(TAG,"Adjusting yearly by day record to monthly by day with 12 interval");
					recurringHelper.m_iRecurrenceType = RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY;
					recurringHelper.m_iInterval *= 12;
					if (recurringHelper.m_iInterval < 12) recurringHelper.m_iInterval = 12;
					sRRule = recurringHelper.toRRule();
				}
				
				// -1 means no alarm is written; otherwise the CL alarm minutes are used.
				long lAlarmMinutes = -1;
				if (m_bSyncAlarms == true) lAlarmMinutes = lAlarm;
				
				Log.setLogStage(4);
				// Events outside every syncable category are not written, but the method still
				// returns true.
				if (isCategorySyncable(sMultiCategory) == false)
				{
					Log.d(TAG,"Not saving event, since not in syncable category (" + sCategory + ")");
				}
				else
				{
					Log.setLogStage(5);
					// find out the calendar to put this record in
					long lCalendarId = 0;
					
					// The first category in the list with an enabled account picks the calendar,
					// and that category is kept for the fallback below.
					if (sCategoryList != null)
					{
						for (String sCat : sCategoryList)
						{
						    ContactsSync.ClxAccount account = getAccountByCategory(sCat);
						    if (account != null)
						    {
						        lCalendarId = Integer.parseInt(account.sAccountType);
								sCategory = sCat; // Use the first one in the list
								break;
						    }
						}
					}
					else
					{
						ContactsSync.ClxAccount account = getAccountByCategory("");
						if (account != null)
							 lCalendarId = Integer.parseInt(account.sAccountType);
						else
							 lCalendarId = 0;
					}
					
					// If calendar id not found, we use the default
					if (lCalendarId <= 0)
					{
						// A category without a mapped calendar goes to a calendar of the same name
						// in the sync account, else to the unfiled calendar.
						if (sCategory != null && sCategory.equals("") == false)
						{
							if (mCalendarTableHaskMap == null) loadCalendarHashTable();
							Integer lCalendarIdInt = mCalendarTableHaskMap.get(sCategory);
							if (lCalendarIdInt != null) lCalendarId = lCalendarIdInt.longValue();
							else                        lCalendarId = mUnfiledAndroidCalendarId;
						}
						else
							lCalendarId = mUnfiledAndroidCalendarId;
					}
					
					Log.setLogStage(6);
					datebookValues.put("title", sTitle);
					datebookValues.put("eventLocation", sLocation);
					datebookValues.put("description", sNotes);
					if (lAlarmMinutes >= 0)
						 datebookValues.put("hasAlarm", 1);
					else datebookValues.put("hasAlarm", 0);

					boolean bAllDay = (lAllDay == 1);
					// All-day events are stored in UTC, matching the midnight-UTC start and end
					// times computed below.
					if (bAllDay == true)
						 datebookValues.put("eventTimezone", "UTC");
					else datebookValues.put("eventTimezone", sEventTZ);

					Log.setLogStage(7);
					datebookValues.put("allDay", lAllDay);
					if (bAllDay == true)
					{
						// All-day span: the start, or the untimed date when set, is cut to UTC
						// midnight, and the end is midnight after the last covered day. Example:
						// start 00:00 on day D with 0 duration ends at D+1 00:00; a 47-hour
						// duration ends at D+2 00:00.
						lDurationSeconds = lDuration/1000L;
						
						// A set untimed date is used as the start date
						if (lUntimedDate != 0) lStartTimestamp = lUntimedDate;
						calUTC.setTimeInMillis(lStartTimestamp);
						calUTC.set(Calendar.HOUR_OF_DAY, 0);
						calUTC.set(Calendar.MINUTE, 0);
						calUTC.set(Calendar.SECOND, 0);
						calUTC.set(Calendar.MILLISECOND, 0);
						
						lStartTimestamp = calUTC.getTimeInMillis();
						// End at midnight of the day after the last day
						calUTC.setTimeInMillis(lStartTimestamp + lDuration);
						calUTC.add(Calendar.DATE, 1);
						calUTC.set(Calendar.HOUR_OF_DAY, 0);
						calUTC.set(Calendar.MINUTE, 0);
						calUTC.set(Calendar.SECOND, 0);
						calUTC.set(Calendar.MILLISECOND, 0);
						
						lEndTimestamp = calUTC.getTimeInMillis();
					}
					datebookValues.put("dtstart", lStartTimestamp);

					Log.setLogStage(8);
					// Rules of two characters or fewer count as no rule, giving a plain event with
					// dtend.
					if (sRRule != null && sRRule.length() > 2)
					{
						if (sRRule.startsWith("RRULE:")) sRRule = sRRule.substring(6);
						
						// Remove a default interval of 1
						if (sRRule != null)
						{
							// A default ";INTERVAL=1" is dropped from the middle or the end;
							// ";INTERVAL=12" is not matched. Example:
							// "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO" becomes "FREQ=WEEKLY;BYDAY=MO".
							int iIntervalStart = sRRule.indexOf(";INTERVAL=1;");
							if (sRRule.endsWith(";INTERVAL=1") || iIntervalStart > 0)
							{							
								if (iIntervalStart < 0)
									 sRRule = sRRule.substring(0,sRRule.indexOf(";INTERVAL=1"));
								else 
								{
									sRRule = sRRule.substring(0,iIntervalStart) + sRRule.substring(iIntervalStart + 11);
								}
							}
						}
						
						// Yearly all day events also get the month and day of month
						if (sRRule.indexOf("FREQ=YEARLY") >= 0 && bAllDay == true)
						{
							// Yearly all-day rules get the day of month and month of the UTC start
							// when missing; the month is 1-based because Calendar months start at
							// 0. Example: a start on the 15th of the third month appends
							// ";BYMONTHDAY=15;BYMONTH=3".
							calUTC.setTimeInMillis(lStartTimestamp);
							if (sRRule.indexOf(";BYMONTHDAY=") < 0) sRRule += ";BYMONTHDAY=" + calUTC.get(Calendar.DATE);
							if (sRRule.indexOf(";BYMONTH="   ) < 0) sRRule += ";BYMONTH="    + (calUTC.get(Calendar.MONTH)+1);
						}

						// Start weeks on Sunday
						if (sRRule.indexOf("WKST=") < 0)
						{
							// Weeks start on Sunday unless the rule already names a week start.
							sRRule += ";WKST=SU";
						}
						
						// The rule is stored first because sRRule is reused below for the duration
						// string.
						datebookValues.put("rrule", sRRule);
						android.util.Log.d(TAG, sRRule);
						
						// Only use days if it is evenly divisible by days
						if (bAllDay == false && (lDurationSeconds == 0 || (lDurationSeconds % (24*60*60) != 0)))
								 sRRule = "PT" + Long.toString(lDurationSeconds) + "S";
						else 
						{
							// Duration format: a timed event that is not a whole number of days
							// uses seconds ("PT5400S" for 90 minutes); whole days use "P<n>D".
							// All-day events take the day count from the normalized UTC span, with
							// a minimum of 1.
							int     iNumDays = (int)(lDurationSeconds / (24*60*60));
							if (bAllDay == true) iNumDays = (int)((lEndTimestamp - lStartTimestamp) / (24*60*60*1000L));  // All-day: the UTC day span from above
							if (iNumDays <= 0) iNumDays = 1;
							sRRule = "P" + Long.toString(iNumDays) + "D";
						}
								
						datebookValues.put("duration", sRRule);

						// Providers below SDK 14 also receive dtend for recurring events.
						if (App.GetSdkVersion() < 14)
						{
							datebookValues.put("dtend", lEndTimestamp);
						}
						// Recorded so processDeleteExceptions can add cancelled instances for this
						// event's exception dates.
						m_arraySyncedRecurrings.add(lAutoId);  // Delete exceptions are added at the end
					}
					else
					{
						datebookValues.put("dtend", lEndTimestamp);
					}
					
					// Exceptions are only saved if the parent is synced and the original date is found
					boolean bSave = true;
					// An exception is only written when its parent is linked to a native event
					// that has a sync id and its original instance date can be computed; otherwise
					// bSave turns false and nothing is written.
					if (lParentId != 0)
					{
						// Maps are built on demand because this method can run outside a full
						// sync.
						if (m_hashCLIdToAndroidId == null) buildAndroidIdToCLIdMap();
						if (m_hashAndroidIdToSyncId == null) buildAndroidIdToSyncIdMap();
						
						Long lParentAndroidId = m_hashCLIdToAndroidId.get(lParentId);
						if (lParentAndroidId != null)
						{
							String sParentSyncId = m_hashAndroidIdToSyncId.get(lParentAndroidId);
							if (sParentSyncId == null)
							{
								Log.d(TAG,"Not saving event, since exception and not syncing to Google");
								bSave = false;
							}
							else
							{
								if (m_hashAndroidIdToRRule == null || m_hashAndroidIdToStartTime == null) 
								{
									buildAndroidIdToRRuleMap();
								}
								
								// The parent's stored rule and start time locate the series
								// instance this exception replaces.
								RecurringHelper parentHelper = new RecurringHelper(m_hashAndroidIdToRRule.get(lParentAndroidId), m_hashAndroidIdToStartTime.get(lParentAndroidId).longValue());
								long lOriginalDate = parentHelper.getOriginalInstanceDate(lStartTimestamp);
								if (lOriginalDate != 0)
								{
									Log.d(TAG,"Exception record: " + ClxSimpleDateFormat.formatCL(getContext(),lOriginalDate) + " (" + lOriginalDate + ")" + " (" + sParentSyncId + ")");
									// From SDK 14 the exception links to the parent's native id
									// plus sync id; older providers take the sync id in the
									// original-event column.
									if (App.GetSdkVersion() >= 14)
									{
										datebookValues.put(CalendarTable.ORIGINAL_EVENT, lParentAndroidId);
										datebookValues.put("original_sync_id", sParentSyncId);
										datebookValues.put("originalInstanceTime", lOriginalDate);
										datebookValues.put("originalAllDay", lAllDay);
									}
									else
									{
										datebookValues.put(CalendarTable.ORIGINAL_EVENT, sParentSyncId);
										datebookValues.put("originalInstanceTime", lOriginalDate);
									}
								}
								else
								{
									Log.d(TAG,"Not saving event, since exception and cannot get original instance date");
									bSave = false;
								}
							}
						}
					}
					
					// Records not yet linked to native are flagged with attendee and organizer
					// columns where the provider has them.
					if (App.GetSdkVersion() >= 14)
					{
						if (sRemoteId == null || sRemoteId.length() == 0)
						{
							if (isField("hasAttendeeData") == true)
							    datebookValues.put("hasAttendeeData", 1);
							if (isField("isOrganizer") == true)
							    datebookValues.put("isOrganizer", 1);
						}
					}

					if (App.GetSdkVersion() >= 14)
					{
						// CL busy status to provider availability; unknown values leave the column
						// unset. nativeEventToContentValues applies the inverse mapping.
						switch(iBusyStatus)
						{
						case 0: datebookValues.put("availability", 1); break;
						case 1: datebookValues.put("availability", 2); break;
						case 2: datebookValues.put("availability", 0); break;
						default: break;
						}
					}
					
					Log.setLogStage(9);
					if (bSave == true)
					{
						Log.setLogStage(10);
						boolean bRecordChanged = false;
						// For a linked record the native row is compared first; only a changed row
						// is updated. A linked id with no native row is treated as a new record.
						if (Utility.isNullOrEmpty(sRemoteId) == false)
						{
							boolean bExists = false;
							Cursor cur_Event = getAndroidRecord(lAndroidId);
							if (cur_Event != null)
							{
								if (cur_Event.moveToFirst())
								{
									bRecordChanged = isRecordChanged(cur_Event,datebookValues);
									bExists = true;
								}
								
								cur_Event.close();
								cur_Event = null;
							}
							
							if (bExists == false)
							{
								Log.d(TAG,"Record with this id does not exist, adding as new (" + sRemoteId + ")");
								sRemoteId = null;
							}
						}

						// If native record doesn't exist yet, we add it
						boolean bInsert = true;
						if (sRemoteId != null && sRemoteId.length() > 0)
						{
							bInsert = false;
							Uri contentUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, sRemoteId);
							int iUpdates = 0;
							if (bRecordChanged == true)
							{
								try
								{
									iUpdates = mContentResolver.update(contentUri, datebookValues, null, null);
									// When the update hits no row, a native event with the same
									// title, start and calendar that is not linked to CL is
									// adopted: the CL row is relinked to it and it is updated
									// instead.
									if (iUpdates <= 0)
									{
										Log.d(TAG,"Unable to find record for update, searching for duplicate to update");
										long lAndroidDuplicate = findNativeDuplicate(datebookValues,lCalendarId);
										if (lAndroidDuplicate != 0)
										{
											Log.d(TAG,"Found duplicate record to update");
											ContentValues cvDuplicate = new ContentValues();
											lAndroidId = lAndroidDuplicate;
											sRemoteId = Long.toString(lAndroidDuplicate);
											cvDuplicate.put("id", sRemoteId);

											App.DB.updateEvent(lAutoId, cvDuplicate);
											
											// Update the duplicate record
											contentUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, sRemoteId);
											iUpdates = mContentResolver.update(contentUri, datebookValues, null, null);
										}
										else
										{
											Log.d(TAG,"No duplicate to update");
										}
									}
								}
								catch(IllegalArgumentException e)
								{
									Log.e(TAG, "syncRecordToAndroidDB() - update exception: ", e);
									Log.logContentValues(datebookValues, "syncRecordToAndroidDB() update exception");
									iUpdates = 0;
								}
							}
							
							// Outcomes: updated rows count as updated; a changed record whose
							// update failed is inserted as new; an unchanged record is left alone.
							if (iUpdates > 0)
							{
								m_iUpdated++;
								Log.d(TAG, "Update event: " + sTitle + " (AndroidId: " + sRemoteId + ")");
								Log.logContentValues(datebookValues, "syncRecordToAndroidDB()");
							}
							else if (bRecordChanged == true)
							{
								Log.e(TAG, "failure updating Android Event id: " + sRemoteId + "  title: " + sTitle);
								m_iFailed++;
								bInsert = true;
							}
							else
							{
								Log.d(TAG, "Event not changed, ignoring update (" + sTitle + ")");
							}
						}
						
						Log.setLogStage(11);
						if (bInsert == true)
						{
							// calendar_id is only set on insert, so an update never moves an
							// existing event to another calendar.
							datebookValues.put("calendar_id", lCalendarId);
							Log.logContentValues(datebookValues, "syncRecordToAndroidDB()");
							
							// DJO events need an account so that other data adapters do not handle it
							Uri contentUri = CalendarTable.CONTENT_URI;
							// Inserts into the app's own calendar get a random sync id and go
							// through the sync-adapter URI.
							if (m_lDJOCalendarID == lCalendarId)
							{
							    datebookValues.put("_sync_id", UUID.randomUUID().toString());
							    contentUri = getSyncAdapterUri(contentUri);
							}
							
							Uri returnUri = mContentResolver.insert(contentUri, datebookValues);
							
							if (returnUri != null)
							{
								m_iAdded++;
								
								// Save the new android id
								sRemoteId = returnUri.getLastPathSegment();
								// The new native id is written back into the CL row's id column so
								// later syncs update rather than insert.
								if (sRemoteId != null) 
								{
									ContentValues dataValues = new ContentValues();
									dataValues.put("id", sRemoteId);
									Uri dataUri = ContentUris.withAppendedId(Events.CONTENT_URI, lCLID);
									int iRecCnt = App.DB.update(dataUri, dataValues, null, null);
									if (iRecCnt <= 0) Log.e(TAG, "id in CL table was NOT updated for " + sTitle);
								}
								Log.d(TAG, "Add event: " + sTitle + " (AndroidId: " + sRemoteId + ")");
							}
							else
							{
								m_iFailed++;
							}
						}
						
						Log.setLogStage(12);
						// Save the CRC of the native record
						long lRecordCRC = getNativeEventCRC(Long.parseLong(sRemoteId), lCalendarId, lCLID);
						// The CRC is computed from the native row as now stored, through the same
						// conversion processAndroidEvents uses, so the next native read sees this
						// record as unchanged.
						App.DB.updateEventId(lCLID, lRecordCRC, values);
						
						boolean bUpdateAlarm = false;
						// The alarm is rewritten when the first native reminder differs from the
						// CL minutes.
						if (lAlarmMinutes >= 0 && sRemoteId != null && sRemoteId.length() > 0)
						{
							long lKnownMinutes = getFirstReminderMinutes(Long.parseLong(sRemoteId));
							if (lKnownMinutes != lAlarmMinutes)
							{
								Log.d(TAG,"Alarm changed: " + lKnownMinutes + " vs " + lAlarmMinutes);
								bUpdateAlarm = true;
							}
						}

						// A reminder is only written for events that were inserted or changed or
						// whose alarm differs, and only when alarms are synced.
						if ((bInsert == true || bRecordChanged == true || bUpdateAlarm == true) && lAlarmMinutes >= 0 && sRemoteId != null)
						{
							if (sRemoteId.length() > 0)
							{
								Log.d(TAG,"Adding reminder to event");
								addReminderToEvent(Long.parseLong(sRemoteId), lAlarmMinutes);
							}
						}
					}
					else
					{
						Log.d(TAG,"syncRecordToAndroidDB() ignoring record, unable to save (need sync id?)");
					}
				}
				
				bRet = true;
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "syncRecordToAndroidDB(" + lAutoId + ", " + lAndroidId + ")", e);
		}

		if (cur != null) cur.close();
		
		Log.setLogStage(0);
		
		return bRet;
	}
	
	/*
	 * Removes a flag from an RRule string.
	 * If the flag is not found, then the rule remains unchanged.
	 * @param sRRule The rule to remove the flag from
	 * @param sItem The flag to remove
	 */
	protected String removeRRuleFlag(String sRRule,String sItem)
	{
		// Removes the first ";NAME=value" part, up to the next semicolon or the end; a match at
		// index 0 is ignored. Example: removing "WKST" from "RRULE:FREQ=WEEKLY;WKST=SU;BYDAY=MO"
		// gives "RRULE:FREQ=WEEKLY;BYDAY=MO".
		String sRet = sRRule;
		String sSearch = sItem;
		// Either form of the flag name, with or without ";" and "=", is accepted.
		if (sItem.startsWith(";") == false) sSearch = ";" + sItem;
		if (sSearch.endsWith("=") == false) sSearch = sSearch + "=";
		int itemStart = sRRule.indexOf(sSearch);
		if (itemStart > 0)
		{
			int itemEnd = sRRule.indexOf(";",itemStart+1);
			if (itemEnd < 0)
			{
				sRet = sRRule.substring(0,itemStart);
			}
			else
			{
				sRet = sRRule.substring(0,itemStart) + sRRule.substring(itemEnd);
			}
		}

		return sRet;
	}
	
	/**
	 * Deletes CL records that have a native id but were not seen in the native calendar during this sync
	 */
	protected void processAndroidDeletes()
	{
		// Deletes every CL record that has a native id but was not seen during the native read.
		// The seen ids come from all calendars read this run, so a linked record whose native
		// event lies in a calendar not read counts as unseen.
		String [] projection = new String[] { "subject", 
											  "startTimestampUTC",
		                                      "_id" };

		String []sArgs = { "0" };
		ArrayList<Long> arrayDeleteIds = new ArrayList<Long>();
		
		Log.d(TAG, "processAndroidDeletes()");

		// A cancelled run, or a read that failed and nulled the set, skips the whole phase.
		if (m_hashSyncedIds != null && m_bCancel == false)
		{
			int iSize = m_hashSyncedIds.size();
			// An empty seen set skips the phase, so an empty native calendar cannot wipe the CL
			// store.
			if (iSize > 0)
			{
				Cursor cur = App.DB.getEventIds();
	
				if (cur != null)
				{
					boolean bMore = cur.moveToFirst();
				    
					while (bMore == true)
					{
						long lCLID      = cur.getLong(0);
						long lAndroidId = cur.getLong(1);
						if (lCLID != 0)
						{
							Object objSyncId = m_hashSyncedIds.get(lCLID);
							// Records with a native id that were not seen during sync no longer exist
							if (objSyncId == null && lAndroidId != 0) 
							{
								// Ids are collected first and deleted after the cursor is closed.
								arrayDeleteIds.add(lCLID);
							}
						}
						
						bMore = cur.moveToNext();
					}
	
					cur.close();
					cur = null;
				}
				
				boolean bDumpIdsOnDelete = false;
				if (iSize/2 < 0)
					bDumpIdsOnDelete = true;
				
				// Dump the ids if needed
				if (bDumpIdsOnDelete == true)
				{
					Log.d(TAG,"Large number of deletes, dumping ids");
					
					Enumeration<Long> e = m_hashSyncedIds.keys();
					int iCnt = 0;
					while(e.hasMoreElements())
					{
						Long lKey = e.nextElement();
						Log.d(TAG,"Synced id #" + iCnt + ": " + lKey);
						iCnt++;
					}
				}
				
				// Loop through the deletes
				int iCount = arrayDeleteIds.size();
				int iDeleteCount = 0;
				String sName = null;
				for (int i=0; i<iCount; i++)
				{
					long lCLID = arrayDeleteIds.get(i);
					
					// Only if logging, grab name
					if (Log.isEnabled() == true)
					{
    					// The subject and start date are only fetched when logging is enabled, and
    					// only for the log line.
    					sName = "";
    					sArgs[0] = Long.toString(lCLID);
                        cur = App.DB.getEvents(projection, "_id=?", sArgs, null);
                        if (cur != null)
                        {
                            if (cur.moveToFirst())
                            {
                                Date date = new Date(cur.getLong(1));
                                sName = cur.getString(0) + " [" + date.toString() + "]";
                            }
                            
                            cur.close();
                            cur = null;
                        }
					}
					
					// Don't log this if we have too many
					if (iDeleteCount < 5 || bDumpIdsOnDelete == true)
					{
				        // Only the first five deletes are logged individually, then one "more"
				        // line.
				        Log.d(TAG,"Deleting id " + lCLID + " (" + sName + ")");
					}
					else if (iDeleteCount == 5) 
						Log.d(TAG,"Deleting more...");
					
					App.DB.deleteEvent(lCLID);
					iDeleteCount++;
				}
				
				Log.d(TAG,"processAndroidDeletes() deleted " + iDeleteCount + " records");
			}
			else Log.d(TAG, "processAndroidEvents() - WARNING!! Skipping delete phase, since no records in Android would cause entire db to be deleted");
		}
	}

	/**
	 * Returns list of exceptions listed for the recurring event
	 * ***IMPORTANT*** This function should not be called in loops due to 
	 * potential performance issues
	 * @param lParentAndroidId Id of parent recurring record
	 * @param sSyncId The sync id of the recurring record
	 * @return ArrayList of native exception original dates
	 */
	protected ArrayList<Long> getExceptions(long lParentAndroidId, String sSyncId)
	{
		// Returns the original instance times of the native exceptions of a recurring event,
		// sorted ascending; without a sync id the list is empty. Provider exceptions are not
		// caught here.
		ArrayList<Long> arrayRet = new ArrayList<Long>();
		String[] projection = new String [] { "originalInstanceTime" };

		// If no sync id, then we can't get any exception data
		if (sSyncId != null && sSyncId.length() > 0)
		{
			String sWhere;
			String []sArgs;

			if (App.GetSdkVersion() >= 14)
			{
				// From SDK 14 exceptions match both the parent's native id and its sync id; older
				// providers match on the sync id alone.
				sWhere = CalendarTable.ORIGINAL_EVENT + "=? AND original_sync_id=?";
				sArgs = new String[] { Long.toString(lParentAndroidId), sSyncId };
			}
			else
			{
				sWhere = CalendarTable.ORIGINAL_EVENT + "=?";
				sArgs = new String[] { sSyncId };
			}
			
			Cursor cur = mContentResolver.query(CalendarTable.CONTENT_URI, 
												projection, 
												sWhere, 
												sArgs, 
												"originalInstanceTime");

			if (cur != null)
			{
				boolean bMore = cur.moveToFirst();
				while (bMore)
				{
					long lOriginalDate = cur.getLong(0);
					
					arrayRet.add(lOriginalDate);
					
					bMore = cur.moveToNext();
				}

				cur.close();
				cur = null;
			}
		}

		return arrayRet;
	}

	/**
	 * Sets member variable map of the calendar table columns.  Uses this info to make sure
	 * we do not attempt to set values in columns not supported by the handset.
	 */
	protected void buildFieldMap()
	{
		// Column names are the same for every row, so querying a single row (or none) is enough to
		// learn them.
		Cursor cur = null;
		try
		{
			m_hashAndroidCalendarFields = new Hashtable<String,Boolean>();

			String[] selectionArgs = new String[] { "1" };
			
			try
			{
				cur = mContentResolver.query(CalendarTable.CONTENT_URI, 
											 null, 
											 "_id=?", 
											 selectionArgs, 
											 null);
			}
			catch (Exception e) {}  // Fall back to the unfiltered query below
			
			// Used when the filtered query threw or returned null.
			if (cur == null) cur = mContentResolver.query(CalendarTable.CONTENT_URI, null, null, null, null);

			if (cur != null)
			{
				int iCnt = cur.getColumnCount();
				for (int i=0; i<iCnt; i++)
				{
					String sFieldName = cur.getColumnName(i).toUpperCase();
					m_hashAndroidCalendarFields.put(sFieldName, true);
				}
				
				cur.close();
				cur = null;
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "buildFieldMap()", e);
		}
		
		if (cur != null)
			cur.close();
	}

	/**
	 * For a given table, determine if the handset supports the passed in field name
	 * @param sField Name of the field to check
	 * @return true if field is supported or false if ignored
	 */
	protected boolean isField(String sField)
	{
		// An empty map is rebuilt on each call, so a failed build is retried. Matching ignores
		// case.
		if (m_hashAndroidCalendarFields == null || m_hashAndroidCalendarFields.size() == 0)
			buildFieldMap();
		
		if (m_hashAndroidCalendarFields != null) 
		     return m_hashAndroidCalendarFields.containsKey(sField.toUpperCase());
		else return false;
	}
	
	protected void logCalendarCounts()
	{
		Cursor cur = null;
		// Only runs when logging is enabled; it reports the non-deleted event count per calendar.
		if (Log.isEnabled() == true)
		{
			try
			{
				Log.d(TAG, "logCalendarCounts()");
				String []args;
				String where;
				if (isField("deleted") == true)
				{
					where = "calendar_id=? AND deleted=?";
					// The first argument is a placeholder replaced by each calendar id in the
					// loop.
					args  = new String[] { "0", "0" };
				}
				else
				{
					where = "calendar_id=?";
					args = new String[] { "0" };
				}
				
				ArrayList<AndroidAccount> arrayCalendars = getCalendarAccounts(mContext, false);
				int iCnt = 0;
				if (arrayCalendars != null)
				{
					iCnt = arrayCalendars.size();
				}
				for (int i=0; i<iCnt; i++)
				{
					AndroidAccount calendarInfo = arrayCalendars.get(i);
					args[0] = Long.toString(calendarInfo.m_lID);
					cur = mContentResolver.query(CalendarTable.CONTENT_URI, 
												 new String[] { "_id" }, 
												 where, 
												 args, 
												 null);
					if (cur != null)
					{
						int iCalendarCnt = cur.getCount();
						Log.d(TAG,"Account: " + calendarInfo.m_sDisplayName + " [" + calendarInfo.m_lID + "] " + iCalendarCnt + " records");
						cur.close();
						cur = null;
					}
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG,"logCalendarCounts()");
			}
		}
		
		if (cur != null)
			cur.close();
	}
	
	/**
	 * For each record in m_arraySyncedRecurrings, creates a cancelled native exception
	 * for each CL exception date that does not yet exist in native.
	 */
	protected void processDeleteExceptions()
	{
		// For each recurring CL event written this run, it creates a cancelled native instance for
		// every CL exception date that native does not yet have.
		String []sProjection = new String[] { "exceptionDates",
											  "startTimestampUTC",
											  "rrule",
											  "subject",
											  "_id",
											  "endTimestampUTC",
											  "allDay" };
		
		Calendar calStart   = Calendar.getInstance();
		Calendar calEnd     = Calendar.getInstance();
		Calendar calDate    = Calendar.getInstance();
		Calendar calDateUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long     lEnd    = 0;
		boolean  bAllDay = false;
		Cursor cur = null;
		try
		{
			int iCnt = m_arraySyncedRecurrings.size();
			Log.d(TAG,"processDeleteExceptions() processing " + iCnt + " records");
			if (iCnt > 0)
			{
				// The maps are rebuilt fresh because the preceding pushes may have created native
				// events and sync ids missing from older maps.
				buildAndroidIdToCLIdMap();
				buildAndroidIdToSyncIdMap();
			}
			
			for (int i=0; i<iCnt; i++)
			{
				long lAutoId = m_arraySyncedRecurrings.get(i);
				
				Long lAndroidId = m_hashCLIdToAndroidId.get(lAutoId);
				if (lAndroidId == null)
				{
					Log.d(TAG,"processDeleteExceptions() - Failed to find android id for autoid: " + lAutoId);
					continue;
				}
				
				String sSyncId = m_hashAndroidIdToSyncId.get(lAndroidId);
				if (sSyncId == null || sSyncId.length() <= 0)
				{
					// Events without a sync id, often ones just inserted, are skipped; native
					// exceptions need the parent's sync id.
					Log.d(TAG,"processDeleteExceptions() - Unable to find sync id, record may not have synced yet");
					continue;
				}
				
				// A sync id was found above, and both maps are filled for the same rows, so the
				// calendar lookup is present.
				long lCalendarId = m_hashAndroidIdToCalendarId.get(lAndroidId).longValue();
				
				String sExceptionList = null;
				String subject = null;
				long   lStart  = 0;
				
				cur = App.DB.getEvent(lAutoId, sProjection);
				if (cur != null)
				{
					if (cur.moveToFirst() == true)
					{
						sExceptionList = cur.getString(0);
						lStart         = cur.getLong(1);
						subject        = cur.getString(3);
						lEnd           = cur.getLong(5);
						bAllDay        = (cur.getLong(6) == 1);
					}
					cur.close();
					cur = null;
				}
				
				if (sExceptionList != null && sExceptionList.length() > 0)
				{
					RecurringHelper recurHelper = new RecurringHelper();
					recurHelper.parseExceptions(sExceptionList);
					
					// The series start is read in the default time zone; its time of day is reused
					// for every exception below.
					calStart.setTimeInMillis(lStart);
					calEnd.setTimeInMillis(lEnd);
					
					// Build list of existing exceptions
					ArrayList<Long> arrayExceptionDates = getExceptions(lAndroidId, sSyncId);
					
					// Native exceptions already present, so existing dates are not added twice.
					int  iPhoneExCount = arrayExceptionDates.size();
					int  iCount = recurHelper.getExceptionCount();
					long lDuration = lEnd - lStart;
					
					for (int pos=0; pos<iCount; pos++)
					{
						// Use the date of the exception with the time of the recurring event
						calDateUtc.setTimeInMillis(recurHelper.getException(pos));
						// Each exception date is read in UTC and combined with the series' local
						// start time. Example: an exception stored at UTC midnight of day D for a
						// series starting 09:00 gives day D at 09:00 local.
						calDate.set(calDateUtc.get(Calendar.YEAR), calDateUtc.get(Calendar.MONTH), calDateUtc.get(Calendar.DATE), calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), calStart.get(Calendar.SECOND));
						calDate.set(Calendar.MILLISECOND, 0);
						long lOriginalDate = calDate.getTimeInMillis();
						
						// Check if we have already added the exception
						boolean bAlreadyAdded = false;
						// An exception counts as present only on an exact millisecond match.
						for (int pos2=0; pos2<iPhoneExCount; pos2++)
						{
							if (lOriginalDate == arrayExceptionDates.get(pos2).longValue())
							{
								bAlreadyAdded = true;
							}
						}
	 					
						// Add the exception and set status to cancelled
						if (bAlreadyAdded == false)
						{
							// For all day events, the original time is midnight UTC and the duration is in days
							if (bAllDay == true)
							{
								// All-day exceptions use UTC midnight of that date and span whole
								// days: 1 plus the full days between start and end. Example: end
								// equal to start gives 1 day; end one day after start gives 2.
								calDateUtc.set(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DATE), 0, 0, 0);
								calDateUtc.set(Calendar.MILLISECOND, 0);
								lOriginalDate = calDateUtc.getTimeInMillis();

								int iDurationDays = 1;
								if (lEnd > lStart) iDurationDays += (int)((lEnd - lStart) / (24L*60L*60L*1000L));
								calDateUtc.add(Calendar.DATE, iDurationDays);
								lDuration = calDateUtc.getTimeInMillis() - lOriginalDate;
							}
							
							ContentValues values = new ContentValues();
							values.put("originalInstanceTime", lOriginalDate);
							
							if (App.GetSdkVersion() >= 14)
							{
							    values.put(CalendarTable.ORIGINAL_EVENT,lAndroidId);
							    values.put("original_sync_id",sSyncId);
							}
							else values.put(CalendarTable.ORIGINAL_EVENT,sSyncId);
							
							// Status 2 makes the instance cancelled, so the series no longer shows
							// that occurrence.
							values.put("eventStatus", 2L);
						    values.put("dtstart", lOriginalDate);
                            values.put("title", subject);
                            values.put("dtend", lOriginalDate + lDuration);
                            values.put("calendar_id", lCalendarId);

                            // All-day instances use UTC; timed ones use the device's default zone.
                            if (bAllDay == true)
                                 values.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
                            else values.put("eventTimezone", TimeZone.getDefault().getID());
                            
                            values.put("allDay", (bAllDay==true)?1L:0L);
                            
                            if (App.GetSdkVersion() >= 14)
                            {
                                if (isField("hasAttendeeData") == true) values.put("hasAttendeeData", 1);
                                if (isField("isOrganizer") == true) values.put("isOrganizer", 1);

                                values.put("original_id", lAndroidId);

                                if (bAllDay == true) values.put("originalAllDay", 1);
                            }

                            Uri contentUri = CalendarTable.CONTENT_URI;
                            // Instances in the app's own calendar get a random sync id and go
                            // through the sync-adapter URI.
                            if (m_lDJOCalendarID == lCalendarId)
                            {
                                values.put("_sync_id", UUID.randomUUID().toString());
                                contentUri = getSyncAdapterUri(contentUri);
                            }                                

							Log.d(TAG,"Creating delete exception: " + subject + " on " + new Date(lOriginalDate).toString());
                            mContentResolver.insert(contentUri, values);
						}
					}
				}
				else Log.d(TAG,"processDeleteExceptions() - No exception dates to set");
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"processDeleteExceptions()",e);
		}
		
		if (cur != null) cur.close();
	}
	
	/**
	 * Creates the native delete exceptions of a recurring event
	 * @param syncId CL id of the recurring event
	 * @param nativeCalId Native id of the event
	 */
	public void syncDeleteExceptionsToAndroidDB(long syncId, long nativeCalId)
	{
	    // On the same initialized instance the list keeps ids from earlier calls; CalendarSyncTask
	    // uses a fresh instance, so there it holds just this id.
	    if (hasPermissions() == false)
        {
            Log.d(TAG,"syncDeleteExceptionsToAndroidDB() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return;
        }
        
		initialize();
		
		// Run the steps to add exceptions of the delete type
		m_arraySyncedRecurrings.add(syncId);
		processDeleteExceptions();
	}
	
	/**
	 * Searches all the categories to see if any are mapped to a native calendar
	 * @return true if mapping found or false if none
	 */
	protected boolean isAnyCategoryAccountSet()
	{
		if (App.DB == null)
		{
			Log.d(TAG,"isAnyCategoryAccountSet() failed, db not open");
			return false;
		}
		
		boolean bAcctSet = false;
		String[] projection = new String[] { "clxcategory" };
		// A category counts as mapped when its accountCalendarId is above 0.
		String where = "accountCalendarId>?";
		String[] args = new String[] { "0" };
		
		Cursor cur = App.DB.getCategoryCursor(projection, where, args);
		if (cur != null)
		{
			if (cur.getCount() > 0) bAcctSet = true;
			cur.close();
			cur = null;
		}
		
		return bAcctSet;
	}
	
	/**
	 * Only accepted while a full sync runs; the next checkPause in a record loop performs the
	 * sleep.
	 */
	public void pauseSync(long lMilliseconds)
	{
		if (m_bSyncing == true)
		{
			m_lPauseTime = lMilliseconds;
		}
	}
	
	protected void checkPause()
	{
		try
		{
			// Ends every open database transaction, remembering each one's info, sleeps, then
			// reopens the same number in the same order, so no transaction is held during the
			// pause.
			if (m_lPauseTime > 0)
			{
				Log.d(TAG, "Pausing");
				if (App.DB.inTransaction()) App.DB.logTransactionInfos();
				
				ArrayList<String> arrayInfos = new ArrayList<String>();
				
				int iTransactionCnt = 0;
				// End transactions
				while (App.DB.inTransaction() == true)
				{
					String sThisInfo = App.DB.getTransactionInfo();
					arrayInfos.add(sThisInfo);
					
					iTransactionCnt++;
					App.DB.endTransaction();
					Log.d(TAG,"Ending transaction");
				}

				// If the sleep is interrupted, the pause time is not reset and the closed
				// transactions are not reopened.
				Thread.sleep(m_lPauseTime);
				m_lPauseTime = 0;

				int iPos = 0;
				// Restore transactions
				while (iTransactionCnt > 0 )
				{
					App.DB.beginTransaction(arrayInfos.get(iPos));
					
					iTransactionCnt--;
					iPos++;
				}
				Log.d(TAG, "Unpausing");
			}
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, "checkPause()", e);
		}
	}

	private boolean isOwnerSupported()
	{
		if (m_sOwnerName != null && m_sOwnerName.trim().length() > 0) return true;
		return false;
	}
	
    /*
     * Syncs a single record to native in the background.
     */
    public static void syncRecordToNative(Context context, long autoId, long nativeId)
    {
        // Only starts the task when the conduit mode allows writing to native (1 or 2).
        if (isSyncToNativeAllowed(context) == true)
        {
            CalendarSyncTask task = new CalendarSyncTask(context);
            task.setupSyncRecordToNative(autoId, nativeId);
            task.execute();
        }
    }
    
    /**
     * One-shot background task: a setup method picks the operation and its ids, and doInBackground
     * runs it on a new CalendarSync instance without a callback.
     */
    public static class CalendarSyncTask extends AsyncTask<Void,Void,Void>
    {
        private Context mContext = null;
        private long AutoID = 0;
        private long NativeID = 0;
        private enum SyncType
        {
            None,
            SyncRecordInNative,
            DeleteRecordInNative,
            SyncDeleteExceptionsToNative
        }
        /**
         * With no setup call the task does nothing.
         */
        private SyncType TypeOfSync = SyncType.None;
        
        public CalendarSyncTask(Context context)
        {
            mContext = context;
        }
        
        private Context getContext()
        {
            return mContext;
        }
        
        public void setupSyncRecordToNative(long autoId, long nativeId)
        {
            TypeOfSync = SyncType.SyncRecordInNative;
            AutoID = autoId;
            NativeID = nativeId;
        }
        
        public void setupDeleteRecordInNative(long nativeId)
        {
            TypeOfSync = SyncType.DeleteRecordInNative;
            NativeID = nativeId;
        }
        
        /**
         * Sets up creation of the native delete exceptions of a recurring event
         * @param autoId CL id of the recurring event
         * @param nativeId Native id of the event
         */
        public void setupSyncDeleteExceptionsToNative(long autoId, long nativeId)
        {
            TypeOfSync = SyncType.SyncDeleteExceptionsToNative;
            AutoID = autoId;
            NativeID = nativeId;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                CalendarSync calendarSync = new CalendarSync(getContext(),null);
                
                // Each operation initializes its own instance, so the task depends on no state
                // from a running sync.
                if (TypeOfSync == SyncType.SyncRecordInNative) calendarSync.syncRecordToAndroidDB(AutoID,NativeID);
                else if (TypeOfSync == SyncType.DeleteRecordInNative) calendarSync.deleteRecord(NativeID);
                else if (TypeOfSync == SyncType.SyncDeleteExceptionsToNative) calendarSync.syncDeleteExceptionsToAndroidDB(AutoID, NativeID);
            }
            catch(Exception e)
            {
                Log.e(TAG,"CalendarSyncTask.doInBackground()", e);
            }
              
            return null;
        }
    }
    
    /*
     * Deletes a single record in native in the background.
     */
    public static void deleteRecordInNative(Context context, long nativeId)
    {
        if (isSyncToNativeAllowed(context) == true)
        {
            CalendarSyncTask task = new CalendarSyncTask(context);
            task.setupDeleteRecordInNative(nativeId);
            task.execute();
        }
    }
    
    /**
     * Creates the native delete exceptions of a recurring event in the background
     * @param syncId CL id of the recurring event
     * @param nativeCalId Native id of the event
     */
    public static void syncDeleteExceptionsToNative(Context context, long syncId, long nativeCalId)
    {
        if (isSyncToNativeAllowed(context) == true)
        {
            CalendarSyncTask task = new CalendarSyncTask(context);
            task.setupSyncDeleteExceptionsToNative(syncId, nativeCalId);
            task.execute();
        }
    }
    
    public static boolean isSyncToNativeAllowed(Context context)
    {
        boolean bRet = false;
        
        // Mode 1 syncs both ways and mode 2 only CL to native; both allow writing native events.
        long lConduitMode = App.getPrefLong(context,"syncAndroidCalendarToPC");
        
        if (lConduitMode == 1 || lConduitMode == 2)
            bRet = true;
        
        return bRet;
    }
    
    public static boolean isSyncForDejaOfficeAccount(Context context)
    {
        // True when calendar sync is on and the chosen calendarId is a writable calendar whose
        // account type equals the app's account type.
        if (App.getPrefLong("syncAndroidCalendarToPC") != 0)
        {
            long lCalendarId = App.DB.getPrefLong("calendarId");
            String sAccountType = AccountHelper.getAccountType(context);
            for (AndroidAccount account : getCalendarAccounts(context, true))
            {
                if (account.m_lID == lCalendarId && account.m_sAccountType != null && account.m_sAccountType.equals(sAccountType))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    protected Uri getSyncAdapterUri(Uri uri)
    {
	    // When sync adapter is making the calls, the sync adapter must show
	    // as the provider
        String sDisplayName         = mContext.getString(R.string.app_name);
        String sAccountType         = AccountHelper.getAccountType(mContext);
    
        // These query parameters make the provider accept the call as the app account's sync
        // adapter, with the app name as account name.
        return uri.buildUpon().appendQueryParameter(CalendarTable.SYNC_ACCOUNT, sDisplayName)
                              .appendQueryParameter(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType)
                              .appendQueryParameter(CalendarTable.CALLER_IS_SYNCADAPTER,"true")
                              .build();
    }
    
    /**
     * Converts one native row (columns in sTableColStrArray order) into CL event values.
     * processAndroidEvents uses it when reading and getNativeEventCRC after writing, so the same
     * native row always yields the same values and the same CRC.
     */
    protected ContentValues nativeEventToContentValues(Cursor cur, long lCalendarId, long lAndroidId, long lAutoId)
    {
        Calendar calOrig    = Calendar.getInstance();
        Calendar calDateUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String    sTitle        = cur.getString(2);
        String    sNote         = cur.getString(6);
        String    sLocation     = cur.getString(7);
        long lStartTimestampUTC = cur.getLong(3);
        long lEndTimestampUTC   = cur.getLong(4);
        int  iAllDay            = cur.getInt(5);
        String sDuration        = cur.getString(14);
        String sExceptionSync   = cur.getString(21);
        long lColorRGB          = cur.getLong(23);
        // An event without its own color takes its calendar's color.
        if (lColorRGB == 0) lColorRGB = getCalendarColorRGB(lCalendarId);

        // Use duration if the end timestamp is not set
        if (lEndTimestampUTC == 0 && sDuration != null && sDuration.length() > 0 && sDuration.startsWith("P"))
        {
            // Recurring rows carry a duration instead of an end. Example: "PT3600S" adds 3,600,000
            // ms to the start.
            lEndTimestampUTC = lStartTimestampUTC + convertISO8601Duration(sDuration);
        }

        // All-day ends are pulled back one day when the span allows it, then the next step adds
        // one hour. Example: start 00:00 on day D, end 00:00 on D+1 becomes D 01:00 in CL.
        if (iAllDay == 1)
        {
            final long DayMs = (long)1000*(long)60*(long)60*(long)24;
            if (lEndTimestampUTC-DayMs >= lStartTimestampUTC) lEndTimestampUTC -= DayMs;
        }

        if (iAllDay == 1) lEndTimestampUTC += 60*(long)60*(long)1000;  // change all day end time to 1 hour later
        // An end before the start is clamped to the start.
        if (lEndTimestampUTC < lStartTimestampUTC) lEndTimestampUTC = lStartTimestampUTC;

        // Reminders, -1 turns off the alarm
        long lReminderTime = -1;
        // Reminders are only read when the row's alarm column is 1 and alarms are synced; -1 means
        // no alarm.
        if (cur.getInt(13) == 1 && m_bSyncAlarms == true) lReminderTime = getFirstReminderMinutes(lAndroidId);

        String sEventTZ_CL  = cur.getString(15);
        String sEventTZ_UTC = cur.getString(16);

        // All day events starting at midnight are treated as UTC
        if (iAllDay == 1)
        {
            // All-day events starting exactly at UTC midnight are treated as UTC on both zone
            // fields.
            calDateUtc.setTimeInMillis(lStartTimestampUTC);
            if (calDateUtc.get(Calendar.HOUR_OF_DAY) == 0 && calDateUtc.get(Calendar.MINUTE) == 0 && calDateUtc.get(Calendar.SECOND) == 0)
            {
                sEventTZ_UTC = "UTC";
                sEventTZ_CL  = "UTC";
            }
        }

        if (iAllDay == 1 && (sEventTZ_UTC == null || sEventTZ_UTC.length() == 0)) sEventTZ_UTC = "UTC";

        TimeZone timeZone;
        // Zone priority: the row's UTC-side zone, then UTC for all-day events, then the CL-side
        // zone, then the device default.
        if (sEventTZ_UTC != null && sEventTZ_UTC.length() > 0)
            timeZone = TimeZone.getTimeZone(sEventTZ_UTC);
        else if (iAllDay == 1)
            timeZone = TimeZone.getTimeZone("UTC");
        else if (sEventTZ_CL != null && sEventTZ_CL.length() > 0)
            timeZone = TimeZone.getTimeZone(sEventTZ_CL);
        else
            timeZone = TimeZone.getDefault();
        calOrig.setTimeZone(timeZone);

        String sRRule = ClSqlDatabase.trimString(cur.getString(8));
        if (sRRule != null && sRRule.length() > 1)
        {
            // Native rules are brought into CL form: the "RRULE:" prefix is added, ";INTERVAL=1"
            // inserted after the FREQ part when absent, WKST dropped, and for yearly rules
            // BYMONTHDAY and BYMONTH dropped. Example: "FREQ=DAILY;COUNT=5" becomes
            // "RRULE:FREQ=DAILY;INTERVAL=1;COUNT=5".
            String sFullRRule = "RRULE:" + sRRule;

            // Add an interval of 1 if none is set
            if (sFullRRule.indexOf(";INTERVAL") < 0)
            {
                int iFreq = sFullRRule.indexOf("FREQ=");
                int iOffset = 0;
                if (iFreq >= 0) iOffset = sFullRRule.indexOf(";", iFreq);

                if (iOffset >= 0)
                     sFullRRule = sFullRRule.substring(0, iOffset) + ";INTERVAL=1" + sFullRRule.substring(iOffset);
                else sFullRRule = sFullRRule + ";INTERVAL=1";
            }

            sRRule = removeRRuleFlag(sFullRRule, ";WKST=");

            // The rule now starts with "RRULE:", so a found FREQ is always past index 0.
            if (sRRule.indexOf("FREQ=YEARLY") > 0)
            {
                sRRule = removeRRuleFlag(removeRRuleFlag(sRRule, ";BYMONTHDAY="), ";BYMONTH=");
            }
        }

        // A CL single event without a native rule keeps its rule and exceptions
        boolean bKeepCLRule = false;
        // A native event without a rule whose CL record holds a custom recurrence keeps the CL
        // rule and exceptions; those two columns are then left out of the values.
        if (sRRule == null || sRRule.length() == 0)
        {
            // Building the id map also fills the rule and exception maps read here.
            if (m_hashAndroidIdToRRule == null) buildAndroidIdToCLIdMap();
            String sCLRRule = m_hashAndroidIdToRRule.get(lAndroidId);
            if (sCLRRule != null && sCLRRule.trim().length() > 0 && new RecurringHelper(sCLRRule, lStartTimestampUTC, null, "").m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_CUSTOM)
            {
                bKeepCLRule = true;
            }
        }

        String sExceptions = null;
        // Native exceptions are merged into the CL exception list: each is reduced to its date in
        // the event's UTC-side zone and added only if not already listed; the helper then
        // regenerates both strings.
        if (bKeepCLRule == false && sRRule != null && sRRule.length() > 0)
        {
            if (m_hashAndroidIdToExceptionDates == null) buildAndroidIdToCLIdMap();
            ArrayList<Long> arrayExceptions = getExceptions(lAndroidId, sExceptionSync);
            String sCL_Exceptions = m_hashAndroidIdToExceptionDates.get(lAndroidId);
            // Add in any native exceptions
            RecurringHelper recurringHelper = new RecurringHelper(sRRule, lStartTimestampUTC, sCL_Exceptions, "");
            int iCount = arrayExceptions.size();
            for (int pos=0; pos<iCount; pos++)
            {
                long lExcept = Utility.getDateOnly(arrayExceptions.get(pos).longValue(), sEventTZ_UTC);
                if (recurringHelper.isException(lExcept) == false)
                    recurringHelper.addException(lExcept);
            }

            sExceptions = recurringHelper.getExceptions();
            sRRule = recurringHelper.toRRule();
        }

        ContentValues contentEvents = new ContentValues();
        contentEvents.put("recordType", (short) 2);
        contentEvents.put("id", lAndroidId);
        contentEvents.put("subject", sTitle);
        contentEvents.put("note", sNote);
        contentEvents.put("location", sLocation);
        if (m_bSyncAlarms == true) contentEvents.put("droidAlarm", lReminderTime);

        if (App.GetSdkVersion() >= 14)
        {
            // Provider availability to CL busy status, the inverse of the mapping in
            // syncRecordToAndroidDB, so values round-trip; unknown values leave busyStatus out.
            int iAvailability = (int)cur.getLong(22);
            switch (iAvailability)
            {
            case 0: contentEvents.put("busyStatus", 2); break;
            case 1: contentEvents.put("busyStatus", 0); break;
            case 2: contentEvents.put("busyStatus", 1); break;
            default: break;
            }
        }

        // All-day times are re-expressed through Utility.DateToGMT and verifyUntimedDateInUTC in
        // the chosen zone before being stored.
        if (iAllDay == 1)
        {
            calOrig.setTimeInMillis(lStartTimestampUTC);
            long lStartGMT = Utility.DateToGMT(calOrig, false);
            calOrig.setTimeInMillis(lEndTimestampUTC);
            long lEndGMT = Utility.DateToGMT(calOrig, false);
            lStartTimestampUTC = Utility.verifyUntimedDateInUTC(lStartGMT);
            lEndTimestampUTC = Utility.verifyUntimedDateInUTC(lEndGMT);
        }

        contentEvents.put("allDay", iAllDay);
        contentEvents.put("startTimestampUTC", lStartTimestampUTC);
        contentEvents.put("endTimestampUTC", lEndTimestampUTC);
        // Local timestamps add the chosen zone's offset at that instant to the UTC values.
        contentEvents.put("startTimestampLocal", lStartTimestampUTC + timeZone.getOffset(lStartTimestampUTC));
        contentEvents.put("endTimestampLocal", lEndTimestampUTC + timeZone.getOffset(lEndTimestampUTC));
        if (bKeepCLRule == false)
        {
            contentEvents.put("rrule", sRRule);
            contentEvents.put("exceptionDates", sExceptions);
        }
        contentEvents.put("eventTZ", sEventTZ_UTC);
        contentEvents.put("rruleTZ", sEventTZ_UTC);
        if (sEventTZ_UTC != null && sEventTZ_UTC.length() > 0)
        {
            contentEvents.put("eventTZInfo", Events.getTimeZoneInfo(mContext, TimeZone.getTimeZone(sEventTZ_UTC)));
        }

        // Category matching the color of the event
        String sColorCategory = null;
        // A CL category whose color matches the event color is looked up, and it can supply a
        // category below.
        if (lColorRGB != 0)
        {
            long lColorCategoryId = App.DB.findCategoryForColorUsingName((int) lColorRGB, true);
            if (lColorCategoryId > 0) sColorCategory = App.DB.getCategoryNameByID(lColorCategoryId);
        }

        // Categories are only set on new records
        String sCategory = null;
        String sMultiCategory = null;
        // Categories are only set for records not yet in CL, so reading from native never
        // overwrites the categories of an existing CL record.
        if (lAutoId <= 0)
        {
            sCategory = getCategoryForAndroidCalendar(lCalendarId);
            sMultiCategory = Categories.getNormalizedCategoryList(sCategory);
            if (sColorCategory != null)
            {
                if (sMultiCategory == null) sMultiCategory = "";
                // The color category is appended to the calendar's category list,
                // semicolon-terminated, and becomes the main category when the calendar has none.
                sMultiCategory = sMultiCategory + sColorCategory + ";";
                if (sCategory == null || sCategory.length() == 0) sCategory = sColorCategory;
            }
        }

        if (sCategory != null)
        {
            contentEvents.put("clxcategory", sCategory);
            contentEvents.put("multiCategory", Categories.getNormalizedCategoryList(sMultiCategory));
        }

		return contentEvents;
    }

    /**
     * Returns 0 when the native row cannot be found.
     */
    protected long getNativeEventCRC(long lAndroidId,long lCalendarId, long lAutoId)
    {
        Cursor cur = mContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, "_id=?", new String[] { Long.toString(lAndroidId) }, null);

        long lRecordCrc = 0;

        if (cur != null)
        {
            if (cur.moveToFirst() == true)
            {
                ContentValues contentValues = nativeEventToContentValues(cur, lCalendarId, lAndroidId, lAutoId);
                lRecordCrc = ClSqlDatabase.calculateCRC(contentValues);
            }

            cur.close();
            cur = null;
        }

        return lRecordCrc;
    }

    /**
     * Returns a cursor already on its row, or null when the event is missing or soft-deleted; the
     * caller must close it.
     */
    protected Cursor getAndroidRecord(long lAndroidId)
    {
        ArrayList<String> arrayArgs = new ArrayList<String>();
        arrayArgs.add(Long.toString(lAndroidId));

        String selection = "_id=?";
        // Only add deleted=0 to where clause if that field is there...
        if (isField("deleted") == true)
        {
            arrayArgs.add("0");
            selection = "_id=? AND deleted=?";
        }

        String []selectionArgs = arrayArgs.toArray(new String[arrayArgs.size()]);

        Cursor cur = mContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, selection, selectionArgs, null);
        if (cur != null)
        {
            if (cur.moveToFirst() == false)
            {
                cur.close();
                cur = null;
            }
        }

        return cur;
    }

    protected boolean isRecordDeleted(Cursor cur)
    {
        // A null or empty cursor counts as deleted.
        boolean bDeleted = true;
        if (cur != null)
        {
            if (cur.moveToFirst() == true) bDeleted = false;
        }
        return bDeleted;
    }

    protected boolean isRecordChanged(long lAndroidId, ContentValues values)
    {
        // hasAlarm and eventTimezone are ignored in the comparison; a missing native record counts
        // as changed.
        boolean bRecordChanged = true;

        // Get native record
        Cursor cur = getAndroidRecord(lAndroidId);
        if (cur != null)
        {
            HashMap<String,Boolean> ignoreFields = new HashMap<String, Boolean>();
            ignoreFields.put("hasAlarm",true);
            ignoreFields.put("eventTimezone",true);
            bRecordChanged = ClSqlDatabase.isRecordChanged(cur,values,ignoreFields);

            cur.close();
            cur = null;
        }

        return bRecordChanged;
    }

    protected boolean isRecordChanged(Cursor fromDb, ContentValues values)
    {
        boolean bRecordChanged = true;

        if (fromDb != null && fromDb.moveToFirst() == true)
        {
            HashMap<String,Boolean> ignoreFields = new HashMap<String, Boolean>();
            ignoreFields.put("hasAlarm",true);
            ignoreFields.put("eventTimezone",true);
            bRecordChanged = ClSqlDatabase.isRecordChanged(fromDb,values,ignoreFields);
        }

        return bRecordChanged;
    }

    /**
     * Searches for a native event with the same title, start date and calendar
     * that is not yet linked to a CL record.
     * @param values The ContentValues containing event data to search for
     * @param lCalendarId Calendar to search in
     * @return 0 if duplicate not found, or id of duplicate record to use
     */
    protected long findNativeDuplicate(ContentValues values, long lCalendarId)
    {
        // Returns the first native event with the same title, start and calendar that no CL record
        // links to, or 0 when none exists.
        long lRet = 0;

        if (m_hashAndroidIdToCLId == null) buildAndroidIdToCLIdMap();

        String sTitle   = null;
        if (values.containsKey("title"))
            sTitle = values.getAsString("title");

        long lStartDate = 0;
        if (values.containsKey("dtstart"))
            lStartDate = values.getAsLong("dtstart");

        String sWhere = "title=? AND dtstart=? AND calendar_id=?";
        String []sSelectionArgs = { sTitle, Long.toString(lStartDate), Long.toString(lCalendarId) };

        Log.d(TAG,"Selection: " + sWhere + ", SelectionArgs: " + Utility.arrayToString(sSelectionArgs, ";"));
        Cursor cur = mContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, sWhere, sSelectionArgs, null);

        // Loop through list, find first android id that is not already synced to CL
        int iPotentialMatches = 0;
        if (cur != null)
        {
            boolean bMore = cur.moveToFirst();
            iPotentialMatches = cur.getCount();
            while (bMore)
            {
                long lNativeIdTest = cur.getLong(0);
                // Events already linked to a CL record are passed over, so two CL records never
                // adopt the same native event.
                if (m_hashAndroidIdToCLId == null || m_hashAndroidIdToCLId.containsKey(lNativeIdTest) == false)
                {
                    lRet = lNativeIdTest;
                    break;
                }

                bMore = cur.moveToNext();
            }

            cur.close();
            cur = null;
        }

        Log.d(TAG,"findNativeDuplicate() found " + iPotentialMatches + " potential matches, using id: " + lRet);
        // When nothing matched, the provider contents are logged for diagnosis.
        if (iPotentialMatches == 0) Log.logUri(CalendarTable.CONTENT_URI, mContentResolver, null);
        return lRet;
    }
    
    private Context getContext()
    {
        return mContext;
    }
    
    private boolean hasPermissions()
    {
        // Checked once per instance; a permission granted or revoked later is not seen by this
        // instance.
        if (m_iPermissionsAvailable == -1)
        {
            String[] permissions = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" };
            m_iPermissionsAvailable = App.hasPermission(getContext(),permissions)?1:0;
        }
        
        return (m_iPermissionsAvailable == 1);
    }
    
    private static String stripHtml(String sContent)
    {
    	return BaseActivity.textToHTMLSpan(sContent).toString();
    }
    
    private long getEventIdFromWirelessId(String sWirelessId)
    {
    	long lRet = 0;
    	
    	// Returns 0 for an empty id and for any id no CL row carries; matching ignores case.
    	if (sWirelessId == null || sWirelessId.length() == 0) return lRet;
    	
    	// The lookup map is filled on the first call that finds it empty.
    	if (m_hashWirelessIDToEventID.size() == 0)
    	{
    		Cursor cur = App.DB.getEvents(new String[] { "_id", "wirelessID" }, null, null, null, null);
    		
    		if (cur != null)
    		{
    			boolean bMore = cur.moveToFirst();
    			while (bMore == true)
    			{
    				long lAutoID = cur.getLong(0);
    				String sID   = cur.getString(1);
    				if (sID != null && sID.length() > 0) m_hashWirelessIDToEventID.put(sID.toUpperCase(), lAutoID);
    				
    				bMore = cur.moveToNext();
    			}
    			
    			cur.close();
    			cur = null;
    		}
    	}
    	
    	if (m_hashWirelessIDToEventID.containsKey(sWirelessId.toUpperCase()) == true)
    	{
    		lRet = m_hashWirelessIDToEventID.get(sWirelessId.toUpperCase()).longValue(); 
    	}
    	
    	return lRet;
    }
    
    /**
     * Computes the duration of an ISO8601 duration
     * @param sDuration ISO8601 duration P([n]Y)([n]M)([n]D)T([n]H)([n]M)([n]S) (dates or times may be missing)
     * @return Duration in MS
     */
    static public long convertISO8601Duration(String sDuration)
    {
        // Walks the characters, gathering digits into sNum; a unit letter stores the number for
        // the current date or time section and clears it. Example: "P1DT2H30M" gives 86,400 +
        // 7,200 + 1,800 = 95,400 s, returned as 95,400,000 ms.
        int iLen = sDuration.length();

        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        int days = 0;
        int months = 0;
        int years = 0;
        String sNum = "";
        
        boolean bDateSection = false;
        boolean bTimeSection = false;
        
        for (int i=0; i<iLen; i++)
        {
            char c = sDuration.charAt(i);

            if      (c == 'P' && bDateSection == false)
            {
                bDateSection = true;
                bTimeSection = false;
                sNum = "";
            }
            else if (c == 'T' && bTimeSection == false)
            {
                bTimeSection = true;
                bDateSection = false;
                sNum = "";
            }
            else if (Utility.isNumber(c) == false && (c != '.' && c != '-'))
            {
                if (bDateSection == true)
                {
                    if      (c == 'Y') years = Integer.parseInt(sNum);
                    else if (c == 'M') months = Integer.parseInt(sNum);
                    else if (c == 'D') days = Integer.parseInt(sNum);
                    else if (c == 'S') seconds = Integer.parseInt(sNum);
                }
                else if (bTimeSection == true)
                {
                    if      (c == 'H') hours = Integer.parseInt(sNum);
                    else if (c == 'M') minutes = Integer.parseInt(sNum);
                    else if (c == 'S') seconds = Integer.parseInt(sNum);
                }
                else continue;
                // Letters outside any section are skipped without clearing the gathered digits.
                sNum = "";
            }
            else
                sNum = sNum + c;
        }

        long lDuration = days*86400 + hours*3600 + minutes*60 + seconds;
        // A month counts as 30 days (2,592,000 s) and a year as 365.25 days.
        if (months != 0) lDuration += (long)(months*2592000);
        if (years  != 0) lDuration = (long)(lDuration + years*365.25*60.0*60.0*24.0);

        return lDuration*1000L;
    }
    
    static public boolean createDJOCalendar(Context context)
    {
    	boolean bRet = false;
    	ContentValues values = new ContentValues();
    	
    	// Returns false when the app's own calendar account is not supported or permissions are
    	// missing.
    	if (DejaLink.isDJOCalendarAccountSupported() == false) return false;
    	
        String[] permissions = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" };
        
        if (App.hasPermission(context,permissions) == false)
        {
            Log.d(TAG,"createDJOCalendar() failed, invalid permissions");
            return false;
        }
    	
    	try
    	{
    		// Allows ui to update after delete of last calendar
    		CalendarTable.updateUris();

    		String sAccountName = context.getString(R.string.app_name);
    		String sAccountType = AccountHelper.getAccountType(context);

    		if (useColorIndex() == true) createCalendarColorEntries(context);
    		
        	ContentResolver cr = context.getContentResolver();
        
        	// Returns true only when a creation was attempted; an existing calendar gives false.
        	long lDJO_CalendarId = getDJOCalendarId(context);
        	if (lDJO_CalendarId < 0)
        	{
        		Uri uriCal = CalendarTable.CALENDARS_URI;
        		// Creating a calendar for an account goes through the sync-adapter URI carrying
        		// that account's name and type.
        		uriCal = uriCal.buildUpon()
        				       .appendQueryParameter(CalendarTable.SYNC_ACCOUNT, sAccountName)
  			                   .appendQueryParameter(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType)
  			                   .appendQueryParameter(CalendarTable.CALLER_IS_SYNCADAPTER,"true")
  			                   .build();
        		
        		values.put("name", context.getString(R.string.app_name));
        		values.put(CalendarTable.DISPLAY_NAME, context.getString(R.string.app_name));
        		values.put("ownerAccount", context.getString(R.string.app_name));
        		values.put(CalendarTable.SYNC_ACCOUNT, sAccountName);
        		values.put(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType);
        		values.put(CalendarTable.VISIBLE, 1);
        		values.put("sync_events", 1);
        		values.put(CalendarTable.MAX_REMINDERS, 1);
        		values.put(CalendarTable.ACCESS_LEVEL, Long.valueOf(CalendarTable.CAL_ACCESS_OWNER));
        		// A random color index is picked from the category palette.
        		int iRandomColorIndex = Categories.getRandomColorIndex();
        		if (useColorIndex() == true)
        		     values.put("calendar_color_index", iRandomColorIndex);
        		else values.put(CalendarTable.COLOR, Categories.getColorByIndex(iRandomColorIndex));            
        		
        		values.put(CalendarTable.TIMEZONE, TimeZone.getDefault().getID());

        		Uri uri = cr.insert(uriCal,values);
        		bRet = true;

        		if (uri != null)
        			 Log.d(TAG,"createDJOCalendar() - Created calendar (" + uri.toString() + ")");
        		else Log.d(TAG,"createDJOCalendar() failed");
        	}
        	else Log.d(TAG,"createDJOCalendar() - Calendar already exists (" + lDJO_CalendarId + ")");

    	}
    	catch(Exception e)
    	{
    		Log.e(TAG,"createDJOCalendar()",e);
    	}
    	
    	return bRet;
    }
    
    
    /**
     * Searches for the native calendar with the account name and type
     * which identifies the calendar DJO created.
     * @return Id of the DJO calendar or -1 if not found
     */
    static public long getDJOCalendarId(Context context)
    {
    	// Returns the id of the calendar whose account name is the app name and whose account type
    	// is the app's type, or -1 when none exists or the account is not supported.
    	long lRet = -1;
    	if (DejaLink.isDJOCalendarAccountSupported() == false) return lRet;
    	
    	try
    	{
    		// Allows ui to update after delete of last calendar
    		CalendarTable.updateUris();

    		String sAccountName = context.getString(R.string.app_name);
    		String sAccountType = AccountHelper.getAccountType(context);

        	ContentResolver cr = context.getContentResolver();
        
       		String [] projection = new String[] { "_id" };
       		String where = CalendarTable.SYNC_ACCOUNT + "=? AND " + CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
       		String []args = new String[] { sAccountName, sAccountType };
        	Cursor cur = cr.query(CalendarTable.CALENDARS_URI,projection,where,args,null);
        	if (cur != null)
        	{
        		if (cur.moveToFirst() == true)
        		{
        			lRet = cur.getLong(0);
        		}
        		cur.close();
        	}
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG,"getDJOCalendarId()",e);
    	}
    	
    	return lRet;
    } 

    /**
     * Populates the calendar color table for the app account, with a calendar
     * and an event entry for each color.
     */
    private static void createCalendarColorEntries(Context context)
    {
    	// Inserts 25 palette colors twice, as calendar colors with keys 0 to 24 and as event
    	// colors with keys 100 to 124; it does nothing when entries already exist.
    	if (useColorIndex() == false || isCalendarColorEntries(context) == true) return;
    	
    	ContentResolver cr = context.getContentResolver();
    	Uri uri = CalendarContract.Colors.CONTENT_URI;
    	String sAcctName = AccountHelper.getAccountName(context);
    	String sAcctType = AccountHelper.getAccountType(context);
    	
    	uri = uri.buildUpon().appendQueryParameter(CalendarTable.SYNC_ACCOUNT, sAcctName)
    			.appendQueryParameter(CalendarTable.SYNC_ACCOUNT_TYPE, sAcctType)
    			.appendQueryParameter(CalendarTable.CALLER_IS_SYNCADAPTER,"true").build();
    	
    	int iColorCnt = 25;
    	try
    	{
    		for (int i=0; i<iColorCnt; i++)
    		{
    			ContentValues values = new ContentValues();
    			values.put(CalendarContract.Colors.ACCOUNT_NAME, sAcctName);
    			values.put(CalendarContract.Colors.ACCOUNT_TYPE, sAcctType);
    			values.put(CalendarContract.Colors.COLOR_KEY, i);
    			values.put(CalendarContract.Colors.COLOR, Categories.getColorByIndex(i));
    			values.put(CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.TYPE_CALENDAR);
    			cr.insert(uri, values);
    			
    			// add again for event colors
    			values.put(CalendarContract.Colors.COLOR_KEY, i + 100);
    	        values.put(CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.TYPE_EVENT);
    			cr.insert(uri, values);
    		}
    	}
    	catch (Exception e) 
    	{
    		Log.e(TAG,"createCalendarColorEntries()", e);
    	}
    }
	
    /**
     * Determines if calendar color entries have already been created for the app account
     * @param context Owning app context
     * @return true if any color entry exists
     */
    static private boolean isCalendarColorEntries(Context context)
    {
    	if (useColorIndex() == false) return false;

    	// True when any color row exists for the app's account type.
    	boolean bEntriesExist = false;
    	
    	ContentResolver cr = context.getContentResolver();
    	
    	Cursor cur = null;
    	try
    	{
			String []projection = new String [] { "_id" };
			String where = "account_type=?";
			String []args = { AccountHelper.getAccountType(context) };
			
	    	cur = cr.query(CalendarContract.Colors.CONTENT_URI, projection, where, args, null);

			if (cur != null)
			{
				if (cur.moveToFirst() == true)
				{
					bEntriesExist = true;
				}

				cur.close();
				cur = null;
			}
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG,"isCalendarColorEntries()",e);
    	}
    	
    	if (cur != null) cur.close();
    	
    	return bEntriesExist;
    }
    
    static private boolean useColorIndex()
    {
        // Returns a constant false, so the color-index branches above take the plain color value.
        return false;
    }
    
    private void initializeCalendarToRGB()
    {
    	Log.d(TAG,"initializeCalendarToRGB()");
    	
    	// Caches the color of every native calendar, once per instance.
    	m_hashAndroidCalendarIDToColorRGB = new Hashtable<Long,Long>();
    	
    	ContentResolver cr = getContext().getContentResolver();
		Cursor cur = null;
    	try
    	{
    		cur = cr.query(CalendarTable.CALENDARS_URI, 
    				                new String[] {"_id", CalendarTable.COLOR}, 
    				                null, 
    				                null, 
    				                null);
			if (cur != null)
			{
				boolean bMore = cur.moveToFirst();
				while (bMore == true)
				{
					long lId = cur.getLong(0);
					long lColorRGB = cur.getLong(1);
					m_hashAndroidCalendarIDToColorRGB.put(lId, lColorRGB);
					
					bMore = cur.moveToNext();
				}

				cur.close();
				cur = null;
			}
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG,"initializeCalendarToRGB()", e);
    	}
    	
    	if (cur != null) cur.close();
    }
    
    private int getCalendarColorRGB(long lCalendarId)
    {
    	int iRet = 0;
    	
    	// The cache is built on first use.
    	if (m_hashAndroidCalendarIDToColorRGB == null) initializeCalendarToRGB();
    	if (m_hashAndroidCalendarIDToColorRGB != null)
    		iRet = (int)m_hashAndroidCalendarIDToColorRGB.get(lCalendarId).longValue();
    	
    	return iRet;
    }

}
