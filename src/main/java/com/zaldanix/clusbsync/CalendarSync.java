/*
 * Keeps events in two-way sync between the app's own event store (App.DB, whose rows the code
 * calls CL events) and the Android calendar provider. The main sync() reads its settings from
 * preferences and then works in a fixed order. It first purges native calendars or pushes CL
 * deletions to native. It then imports native events into CL and deletes CL events whose linked
 * native event was not seen. Last it pushes changed CL events to native and adds canceled
 * exception rows for deleted recurring instances. Shared hash tables cache id links, rules, sync
 * ids and category mappings between these steps, and other threads can stop or pause the long
 * loops through cancel() and pauseSync().
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;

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

/**
 * One instance carries its caches across calls. initialize() fills the settings and category maps
 * once, unless it is forced, and the build*Map methods refill the id tables whenever a step needs
 * them current. Static helpers that list, find or create calendars need only a Context.
 */
public class CalendarSync 
{
	private static final String TAG                     = "CalendarSync";
	public  static final String CL_Sync                 = "com.zaldanix.clusbsync.cl_sync";
	private static       boolean CREATE_CALENDARS       = false; //If true will attempt to create a calendar for each category if one does not already exist
	public  static       boolean SYNCRESULT_RESULT      = false; //Set to true after a successful sync that was not canceled, set to false after a failed sync
	
	/**
	 * Context used for the content resolver, string resources, the account type lookup and the
	 * default-calendar search.
	 */
	private Context m_Context = null;
	/**
	 * Every native read and write in the instance methods goes through this resolver.
	 */
	private ContentResolver m_ContentResolver = null;
	/**
	 * Receives progress through updateSyncCallback. When it is null, progress reporting is
	 * silently skipped.
	 */
	private ContactsSync.SyncCallback m_SyncCallback = null;
    private boolean      m_bCancel      = false; //The application can set this to true in another thread so that we can quickly exit a long operation
	private HashMap<String, Integer>   mCalendarTableHaskMap   = null;       //Map of native calendar names to id
	/**
	 * Native calendar that receives CL events whose categories map to no calendar. It comes from
	 * the "calendarId" preference, from getDefaultCalendarId when that preference is 0, or from
	 * verifyAndroidCalendars.
	 */
	private long                       m_lUnfiledAndroidCalendarId = 0;
	private Hashtable<String, ContactsSync.ClxAccount>  m_hashCategoryToAccount   = null; //Lookup table of uppercase category name to account
    private Hashtable<Long, Long>      m_hashAndroidIdToCLId   = null; //Table lookup of Android Id to CL Id to use as cache
	private Hashtable<Long, Long>      m_hashCLIdToAndroidId   = null; //Table lookup of CL id to Android Id to use as cache
    private Hashtable<Long, String>    m_hashAndroidIdToRRule  = null; //Table lookup of Android Id to rrule to use as cache  
    private Hashtable<Long, String>    m_hashAndroidIdToExceptionDates = null; //Table lookup of Android Id to exception dates to cache
    private Hashtable<Long, String>    m_hashAndroidIdToSyncId = null; //Table lookup of Android Id to android calendar sync id
    private Hashtable<Long, Long>      m_hashAndroidIdToCalendarId = null; //Table lookup of Android Id to android calendar id
    private Hashtable<Long, Long>      m_hashAndroidIdToStartTime = null; //Table lookup of Android Id to CL start time for events
    private Hashtable<String, Boolean> m_hashAndroidCalendarFields = null; //Table of android event field names to allow for enabling of specific functionality based on which fields exist
    private Hashtable<Long, String>    m_hashAccountIdToCategory = null; //Lookup table of Android calendar ID to CL category name
    private boolean m_bSyncUsingCategories     = false; //If true then a PC category is set to be tied to a native calendar
    /**
     * Set true only by the account-list sync(). When no category is tied to an account, it makes
     * processAndroidEvents build only the rule maps and leave m_hashAndroidIdToCLId null, so every
     * native event read is imported.
     */
    private boolean m_bSyncAllAndroidToPC      = false;
    /**
     * Read by buildCategoryToAccountMap: together with no category account it turns on
     * m_bSyncAllCategories.
     */
    private boolean m_bSyncAllPCToAndroid      = false;
    private boolean m_bSyncAllCategories       = false; //If true then sync all is set AND there is no category mapping
    
    /**
     * m_totalCnt is -1 until a query returns rows; the counters below are reset at the start of
     * each push and incremented by syncRecordToAndroidDB.
     */
    private int m_totalCnt = 0;
    private int m_itemCnt  = 0;
    private int m_iAdded   = 0;
    private int m_iUpdated = 0;
    private int m_iFailed  = 0;
    private boolean m_bInitialized  = false; //If true then initialize has been called already, so do not call again 
    /**
     * Loaded from the "syncPrivate" preference (0 turns it off) and passed to App.DB.getEvents
     * when choosing CL events to push.
     */
    private boolean m_bSyncPrivate  = true;
    private long []                  m_lCalendarIds       = null; //Calendar ids to be syncing, read from preferences
    private Hashtable<Long, Boolean> m_hashSyncedIds      = null; //Keeps track of CL records that were synced to avoid doing delete
    private ArrayList<Long>          m_arraySyncAutoIds   = null; //When invoking sync() it is possible to pass in a list of AutoIds to sync
    private ArrayList<Long>          m_arraySyncedRecurrings = null; //Any recurring records synced are added here so after sync we can sync deleted exceptions
    private boolean                  m_bSyncAlarms        = false; //If true then alarms will be synchronized to native calendar
    private boolean m_bSyncing = false; //Set to true when a Sync is currently being performed
    private long m_lPauseTime = 0; //If this is greater then 0 then pauseSync() was called (in another thread), checkPause() will sleep for this long
    private long m_lDJOCalendarID = 0; //If DJO Calendar feature is supported this will be set to the current djo calendar id, otherwise will be -1
    
    private int m_iPermissionsAvailable = -1; //-1 if not yet determined, otherwise 0 if permissions are missing, or 1 if they are available
    
	/**
	 * Constructor
	 */
	public CalendarSync(Context context, Handler handler)
	{
		// Only the context and its resolver are captured here. Every cache stays null until
		// initialize() or a build method fills it, and the permission check is made lazily on
		// first use.
		m_Context = context;
		m_ContentResolver = m_Context.getContentResolver();
	}

	/**
	 * Simple sync
	 * @return
	 */
	public boolean sync(long lHowToSync)
	{
		// Passes false for bReportMissingConduit, so a conduit string without a datebook flag
		// still syncs.
		return sync(lHowToSync, false);
	}
	
	public boolean sync(long lHowToSync, ArrayList<Long> arraySyncAutoId)
	{
		// The list is kept only for this call. The main sync() clears it before returning, so a
		// later call does not reprocess these ids; addEventsToAndroidCalendar walks it after the
		// changed-records query.
		m_arraySyncAutoIds = arraySyncAutoId;
		return sync(lHowToSync, false);
	}
	
	/**
	 * Simple sync method which uses native calendar id from preferences
	 * @param lHowToSync
	 * @return
	 */
	public boolean sync(long lHowToSync, boolean bReportMissingConduit)
	{
		String  sConduits = "";
		String  sPurge    = "";
		long    lUnfiledAndroidCalendar = 0; 
		
        // Every preference read below goes through App.DB, so without it nothing can be
        // configured.
        if (App.DB == null) {
            Log.d(TAG, "WARNING!! sync() called without db available!");
            return false;
        }
        
		// The default conduit string "ADTM" contains "D", so the datebook conduit counts as
		// enabled when the preference is missing. An empty purge string means no purge is
		// requested.
		sConduits = App.DB.getPrefStr("conduits", "ADTM");
		sPurge    = App.DB.getPrefStr("purge", "");
		lUnfiledAndroidCalendar     = App.DB.getPrefLong("calendarId", 0);
		
		// A stored 0 means no calendar was ever chosen. The found id is saved even when it is 0,
		// so the lookup is simply repeated on the next call.
		if (lUnfiledAndroidCalendar == 0)
		{
		    //Need to try to get a valid calendar id from Android
		    lUnfiledAndroidCalendar = getDefaultCalendarId(m_Context);
            App.DB.setPrefLong("calendarId", lUnfiledAndroidCalendar);
			if (lUnfiledAndroidCalendar <= 0)
			{
			    Log.d(TAG, "WARNING!! Failed to obtain default calendar id");
			}
		}
		return sync(lUnfiledAndroidCalendar, lHowToSync, sConduits, sPurge, bReportMissingConduit);
	}
	
	/**
	 * Reads events from the given native calendar accounts into CL
	 * @param accountArray - list of native calendar accounts
	 * @return
	 */
	public boolean sync(ArrayList<AndroidAccount> accountArray)
	{
        // Import-only path: native events of the given calendars are read into CL, with no delete
        // phase and no push back. It returns true once permissions pass, because
        // processAndroidEvents catches its own errors.
        if (!hasPermissions())
        {
            Log.d(TAG, "sync() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
		initialize();
		// This flag stays true for later syncs on the same instance, because nothing in the class
		// resets it.
		m_bSyncAllAndroidToPC = true;
		for (AndroidAccount acctItem : accountArray)
		{
		    processAndroidEvents(acctItem.m_lID, true);
		}
		
		return true;
	}
	
	/**
	 * Synch records with native calendar
	 * @param lAndroidCalendarId
	 * @param lHowToSync - 0 for both directions, 1 to native only, -1 to CL only
	 */
	public boolean sync(long lAndroidCalendarId, long lHowToSync, String sConduits, String sPurge, boolean bReportMissingConduit)
	{
		// bResult stays false if anything below throws, and that marks the run as failed in
		// SYNCRESULT_RESULT.
		boolean         bResult  = false;
		boolean         bConduitSet = false;
		boolean         bPurge = false; //Will be set to true if the purge flag is set AND the purge is successful
		boolean         bPurgeRequested = false;
		int             iExceptionMask = 2;
		// Receives the newest modifiedHH returned by the push, with -1 meaning the push failed. It
		// stays 0 when the push direction is not run, so the success check further down still
		// passes for a native-to-CL-only sync.
		long            lLastPcSync = 0;
		
    	if (!hasPermissions())
        {
            Log.d(TAG, "sync() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
		// Lets pauseSync accept requests only while a sync runs. It is cleared at the end even
		// after an exception, because the catch falls through to that code.
		m_bSyncing = true;
		try
		{
			Log.d(TAG,"---ANDROID CALENDAR SYNC START---");
			Log.d(TAG,"calendarId = " + lAndroidCalendarId + ", howToSync = " + lHowToSync + ", conduitStr = " + sConduits + ", purgeStr = " + sPurge);
	        // A forced rebuild reloads preferences and category mappings and creates a fresh
	        // m_hashSyncedIds. The delete phase depends on that table holding only ids seen in
	        // this run.
	        initialize(true); //Ensures the most current android records are in our hashtable
	        // CREATE_CALENDARS is false as declared, so the given id simply becomes the target for
	        // unfiled events.
	        if (CREATE_CALENDARS) verifyAndroidCalendars();
	        else                  m_lUnfiledAndroidCalendarId = lAndroidCalendarId;
	        // Clears any cancel left over from an earlier run. Another thread may set the flag
	        // again at any point during this run.
	        m_bCancel = false;
	        
	        // Examples: "ADTM" or an empty string enables the datebook conduit. "AT" with
	        // bReportMissingConduit true skips all work and still reports success.
	        if (sConduits != null &&
	            (sConduits.contains("D") ||
	             sConduits.contains("d") ||
	             sConduits.length() == 0))
	        {
	            bConduitSet = true;
	        }
	        else if (!bReportMissingConduit)
	        {
	            // When missing conduits are not reported, the conduit string is ignored and the
	            // sync proceeds.
	            bConduitSet = true;
	        }
	        else
	        {
        	    Log.d(TAG, "Datebook conduit not set (" + sConduits + ")");
                bResult = true;
	        }
	        if (bConduitSet)
	        {
	            // The purge preference uses the same letter convention as the conduit string: "D"
	            // or "d" requests a purge of the calendar events.
	            if (sPurge != null &&
	                (sPurge.contains("D") ||
	                 sPurge.contains("d")))
		        {
            	    Log.d(TAG, "Purge flag set for calendar");
		            bPurgeRequested = true;
		        }
	            if (bPurgeRequested)
	            {
	            	// With configured accounts every listed calendar is purged, and bPurge ends up
	            	// holding the result of the last one. Without configured accounts only the
	            	// given calendar is purged.
	            	if (m_lCalendarIds != null)
	            	{
	            		for (int iCalendar = 0; iCalendar < m_lCalendarIds.length; iCalendar++)
		            		bPurge = purgeAndroidCalendarId(m_lCalendarIds[iCalendar]);
	            	}
	            	else bPurge = purgeAndroidCalendarId(lAndroidCalendarId);
	            	iExceptionMask = 0;
		        }
		        else if (lHowToSync == 0 || lHowToSync == 1)
		        {
		        	//CL record deletions are synched to Android cal before copying them to CL
		        	processCL_DeletedEvents();
				}
	            
			    // Direction -1 or 0 reads native events into CL.
			    if (lHowToSync == -1 || lHowToSync == 0)
			    {
			    	boolean bPreTime = App.DB.getPrefLong("lastTrackCheck_PreTime_Events", 1) == 0;
			    	// After a purge the native calendars hold nothing to import, so both the read
			    	// and the delete phase are skipped.
			    	if (!bPurgeRequested)
			    	{
			    		if (m_lCalendarIds != null)
			    		{
			    			for (int iCalendar = 0; iCalendar < m_lCalendarIds.length; iCalendar++)
			    				processAndroidEvents(m_lCalendarIds[iCalendar], bPreTime);
			    		}
			    		else processAndroidEvents(lAndroidCalendarId, bPreTime);
			    		processAndroidDeletes(); //Must only be done after ALL synced ids have been put into hashtable
			    	}
			    	else
			    		Log.d(TAG, "Skipping processAndroidEvents() since purge flag was set");
			    }
			    
			    // Direction 1 or 0 pushes CL events to native; the calendar passed is the unfiled
			    // target resolved above.
			    if (lHowToSync == 1 || lHowToSync == 0)
			    {
				    lLastPcSync = addEventsToAndroidCalendar(m_lUnfiledAndroidCalendarId, iExceptionMask);
				    // The processed-time preference only moves forward. A push that returned 0 or
				    // -1 leaves it unchanged, so those events are selected again next time.
				    long lLastProcessed = App.DB.getPrefLong("lastSync_PcTime_PreProcessedEvents", -1);
				    if (lLastPcSync > lLastProcessed)
				    {
				    	Log.d(TAG, "Updating last processed time to " + lLastProcessed);
				        App.DB.setPrefLong("lastSync_PcTime_PreProcessedEvents", lLastPcSync, false);
				    }
			    }
			    
			    if (lLastPcSync >= 0)
			    {
			    	// The purge flag is removed only after a successful purge and a push that did
			    	// not fail, so a failed run retries the purge on the next sync.
			    	if (bPurge)
			    	{
			    		sPurge = sPurge.replace("D", ""); //Remove the purge flag
			    		sPurge = sPurge.replace("d", ""); //Remove the purge flag
			    		App.DB.setPrefStr("purge", sPurge, false); 
			    		Log.d(TAG, "sync() clearing purge flag to: " + sPurge);
			    	}
			        bResult = true;
			    }
	        }
            Log.d(TAG, "sync() END");
		}
		catch(Exception e)
		{
			Log.e(TAG, "CalendarSync.sync()", e);
		}
		// A cancelled run that had not failed leaves SYNCRESULT_RESULT as it was; only a clean
		// finish sets it and only a failure clears it.
		if (bResult && !m_bCancel) //If sync was successful
		{
		    SYNCRESULT_RESULT = true;
		}
		else if (bResult && m_bCancel) //If sync canceled
		{
		    Log.d(TAG, "sync() - sync canceled");
		}
		else if (!bResult) //If sync failed
		{
		    SYNCRESULT_RESULT = false;
		}
		// The passed-in id list is used for one sync only.
		m_arraySyncAutoIds = null;
		
        Log.d(TAG, "sync() returning " + bResult + " (SYNCRESULT_RESULT = " + SYNCRESULT_RESULT + ")");
		
		m_bSyncing = false;
        
		return bResult;
	}
	
    /**
     * Callers pass 11 while pushing CL events to native, 12 while reading native events, 13 while
     * deleting and 14 while purging. The conduit code is set before every status update.
     */
    private void updateSyncCallback(int iMsgState, int iItem, int iTotal)
	{
		if (m_SyncCallback != null)
		{
			m_SyncCallback.setConduit(68);
			m_SyncCallback.updateStatus(iMsgState, iItem, iTotal);
		}
	}
    
    /**
     * Sets the callback
     * @param callback
     */
    public void setSyncCallback(ContactsSync.SyncCallback callback)
    {
    	m_SyncCallback = callback;
    }
	
	//****************************************************************************************
	//* Static methods
	//****************************************************************************************
	
	/**
	 * Returns the id of the calendar with the given name
	 * @param context
	 * @param sCalendarName - name of the calendar
	 * @return - 0 for failure otherwise the id of the calendar
	 */
	public static long getCalendarId(Context context, String sCalendarName)
	{
		// Returns the first calendar whose "name" column equals the argument, or 0 when none
		// matches or the query throws. A null name becomes the text "null" through String.valueOf.
		long    lCalendarId    = 0;
	    String  sSelection     = null;
	    Cursor  cursor         = null;
	    
		sSelection = "name=?";
		try
		{
		    cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, 
	    			new String[] { "_id", "name", CalendarTable.DISPLAY_NAME}, sSelection, new String[] { String.valueOf(sCalendarName) }, null);
	    	if (cursor != null && cursor.moveToFirst())
	    	{
	    		lCalendarId = cursor.getLong(0);
	    	}
		}
		catch (Exception e)
		{
		    Log.e(TAG, "getCalendarId failed", e);
		    // Errors are also shown to the user in a dialog, so callers must pass a context that
		    // can show one.
		    displayExcpetionAlert(context, e);
		}
	    if (cursor != null) cursor.close();
	    
	    return lCalendarId;
	}
	
	/**
	 * Returns a list of all supported calendar names as an ArrayList stored as simple strings
	 * @return - List of calendar names
	 */
	public static ArrayList<String> getCalendars(Context context, boolean bWriteableOnly)
	{
	    String           sValue    =  null;
	    ArrayList<String> listItems = new ArrayList<String>();
	    String           sWhere     = null;
	    Cursor           cursor     = null; 
	    
	    try
	    {
	    	// An access level of 700 or more is what this class treats as writable. Without the
	    	// filter, read-only calendars are listed too.
	    	if (bWriteableOnly) sWhere = CalendarTable.ACCESS_LEVEL + ">=700";
	    	cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, 
	    			new String[] { "_id", "name", CalendarTable.DISPLAY_NAME}, sWhere, null, null);
	    	if (cursor != null)
	    	{
		    	// Rows with a null name are skipped, so the list can be shorter than the calendar
		    	// count.
		    	for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
		    	{
		    		sValue = cursor.getString(1);
		    		if (sValue != null) listItems.add(sValue);
		    	}
	    	}
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "getCalendars failed", e);
		    displayExcpetionAlert(context, e);
	    }
	    if (cursor != null) cursor.close();
	    
	    return listItems;
	}
	
	/**
	 * Attempts to return the id of the calendar that should be used as the default each time sync is started
	 * 1. The DJO calendar if supported and it exists
	 * 2. The first writable Google calendar whose sync account matches its name
	 * 3. The first writable Google calendar
	 * 4. The first writable calendar
	 * 5. Return 0
	 * @param context
	 * @return
	 */
	public static long getDefaultCalendarId(Context context)
	{
		long   lDefaultCalendarId          = 0;
		long   lFirstCalendarId            = 0;
		long   lMatchCalendarId            = 0;
        long   lCalendarId                 = 0;
		String sSyncAccount                = null;
	    String sSyncAccountType            = null;
	    String sSelection                  = null;
	    String sCalendarName               = null;
	    String[] projection                = null;
	    Cursor cursor                      = null;
	    
	    try
	    {
            Log.d(TAG, "getDefaultCalendarId()");
            
            // When the DJO calendar feature is supported and the calendar exists, it wins
            // outright. getDJOCalendarId returns -1 when it is missing, which lets the search
            // continue.
            if (DejaLink.isDJOCalendarAccountSupported()) // Calendar account feature
            {
            	long lDJOCalendarId = getDJOCalendarId(context);
            	if (lDJOCalendarId >= 0)
            	{
            		return lDJOCalendarId;
            	}
            }
            
	        sSelection = CalendarTable.ACCESS_LEVEL + ">=700";
	        // Older providers lack the account-type column, so the projection is shorter and
	        // column 4 is read only when it exists.
	        if (App.useCalendar20())
	        	projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.SYNC_ACCOUNT_TYPE};
	        else
	        	projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT};
	    	// Sorted by _id, so "first" below means the lowest id.
	    	cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, projection, sSelection, null, "_id");
	        if (cursor != null)
	        {
		    	for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
		    	{
		    		lCalendarId = cursor.getLong(0);
		    		sCalendarName = cursor.getString(1);
		    		sSyncAccount = cursor.getString(3);
		    		if (App.useCalendar20())
		    		{
		    			sSyncAccountType = cursor.getString(4);
		    		}
		    		// On the older schema there is no type to test, so every writable calendar
		    		// qualifies.
		    		if ((sSyncAccountType != null && sSyncAccountType.equalsIgnoreCase("com.google")) ||
		    			!App.useCalendar20())
		    		{
			    		if (lFirstCalendarId == 0) lFirstCalendarId = lCalendarId;
	                    // A calendar whose name equals its sync account name is taken at once and
	                    // ends the loop.
	                    if (sSyncAccount != null && 
	                        sCalendarName != null &&
	                        sSyncAccount.equalsIgnoreCase(sCalendarName))
	                    {
	                    	lMatchCalendarId = lCalendarId;
	                    	break;
	                    }
		    		}
		    	}
		    	
		    	// Resolution order: the exact match, else the first qualifying calendar, else the
		    	// first writable calendar of any type, else 0. Example: with writable rows 3
		    	// (local), 5 ("com.google", name differs from account) and 8 ("com.google", name
		    	// equals account), the result is 8; without 8 it is 5; without both it is 3.
		    	if (lMatchCalendarId != 0)
		    		lDefaultCalendarId = lMatchCalendarId;
		    	else if (lFirstCalendarId == 0 && cursor.moveToFirst())
		    		lDefaultCalendarId = cursor.getLong(0); //If no Google account was found, use the first calendar found
		    	else
		    		lDefaultCalendarId = lFirstCalendarId;
	        }
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "getDefaultCalendarId()", e);
	    }
	    if (cursor != null) cursor.close();
	    Log.d(TAG, "getDefaultCAlendarId() returning " + lDefaultCalendarId);
	    return lDefaultCalendarId;
	}
	
	/**
	 * Convenience overload that leaves record counts unset.
	 */
	public static ArrayList<AndroidAccount> getCalendarAccounts(Context context, boolean bWriteableOnly)
	{
	    return getCalendarAccounts(context, bWriteableOnly, false);
	}
	
	/**
	 * Returns a list of calendar accounts 
	 * @param context
	 * @return
	 */
	public static ArrayList<AndroidAccount> getCalendarAccounts(Context context, boolean bWriteableOnly, boolean bIncludeCount)
	{
		ArrayList<AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();
		String           sDisplayName         = null;
		String           sSyncAccount         = null;
		String           sName                = null;
	    String           sSyncAccountType     = null;
	    Cursor           cursor               = null; 
	    String           sWhere               = null;
	    String[]         projection           = null;
	    AndroidAccount   accountItem          = null;
	    int              iAccessLevel         = 0;
	    
	    try
	    {
			// On an emulator an empty list is returned without querying the provider.
			if (DejaLink.isEmulator())  return arrayAccounts;
		    if (bWriteableOnly) sWhere = CalendarTable.ACCESS_LEVEL + ">=700";
	        if (App.useCalendar20())
	        	projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.ACCESS_LEVEL, CalendarTable.SYNC_ACCOUNT_TYPE};
	        else
	        	projection = new String[] { "_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.ACCESS_LEVEL};
	    	cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, projection, sWhere, null, "_id");
	        if (cursor != null)
	        {
	        	for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
		    	{
		    		sName        = cursor.getString(1);
		    		sDisplayName = cursor.getString(2);
		    		iAccessLevel = cursor.getInt(4);
		    		// Account name and type are read only on the newer schema; otherwise they keep
		    		// their earlier values.
		    		if (App.useCalendar20())
		    		{
			    		sSyncAccountType = cursor.getString(5);
			    		sSyncAccount = cursor.getString(3);
		    		}
		    		
		    		// Fallbacks: an empty display name takes the calendar name, and a non-empty
		    		// sync account replaces the name. Example: display "", name "Work", account
		    		// "a" yields display "Work" and name "a".
		    		if (sDisplayName == null || sDisplayName.length() == 0) sDisplayName = sName;
		    		if (sSyncAccount != null && sSyncAccount.length() != 0) sName = sSyncAccount;
		    		if (sName == null || sName.length() == 0) sName = sDisplayName;
	    		    accountItem = new AndroidAccount(cursor.getLong(0), sDisplayName, sName, sSyncAccountType, 2);
	    		    // Calendars below access level 700 stay in the list but are flagged read-only,
	    		    // so callers can tell them apart when bWriteableOnly is false.
	    		    if (iAccessLevel < 700) accountItem.m_bWritable = false;
	    		    arrayAccounts.add(accountItem); 
	    		    sSyncAccount = sName;
		    	}
	        }
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "getCalendarAccounts()", e);
	    }
	    if (cursor != null) cursor.close();
	    // Counts come from a temporary instance, one provider query per calendar. A count of -1
	    // means that query failed.
	    if (bIncludeCount)
	    {
	        CalendarSync sync = new CalendarSync(context, null);
		    for (AndroidAccount item : arrayAccounts)
		    {
		    	item.m_lRecordCount = sync.getAndroidCount(item.m_lID);
		    }
	    }
	    
	    return arrayAccounts;
	}
	
	/**
	 * Will remove all records from the synced native calendars
	 */
	public boolean purgeAndroidCalendar()
	{
		boolean bResult = false;
		
    	if (!hasPermissions())
        {
            Log.d(TAG, "purgeAndroidCalendar() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
		
    	// Configured calendars are purged in turn and the result of the last one is returned. With
    	// none configured, the default calendar is purged.
    	if (m_lCalendarIds != null)
    	{
    		for (int iCalendar = 0; iCalendar < m_lCalendarIds.length; iCalendar++)
        		bResult = purgeAndroidCalendarId(m_lCalendarIds[iCalendar]);
    	}
    	else bResult = purgeAndroidCalendarId(getDefaultCalendarId(m_Context));
		
		return bResult;
	}
	
	/**
	 * Will remove all records from a native calendar
	 * @param lCalenarId
	 */
	private boolean purgeAndroidCalendarId(long lCalenarId)
	{
		String   sSelection     = "";
		boolean  bResult        = true;
		ArrayList<String> arraySelection = new ArrayList<String>();
		String[] sSelectionArgs = null;
        int      iCount         = 0;
		long     lRecordId      = 0;
		int deletedCnt          = 0;
		Cursor cursor           = null;
		
		try
		{
	    	Log.d(TAG, "*** Purging Calendar Events ***");
	    	
	    	// With no resolver there is nothing to purge, and that counts as success.
	    	if (m_ContentResolver == null)
	    	{
	    		return true;
	    	}
		    arraySelection.add(Long.toString(lCalenarId));
        	sSelection = "calendar_id=?";
		    // Providers that have a "deleted" column keep rows marked deleted. Filtering them out
		    // stops already-deleted events from being deleted again.
		    if (isField("deleted"))
		    {
			    sSelection += " AND deleted=?";
			    arraySelection.add("0");
		    }
		    
	    	sSelectionArgs = (String[])arraySelection.toArray(new String[arraySelection.size()]);
	    	
		    cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, 
	    			new String[] {"_id", "calendar_id", "title", "dtstart", "dtend", "allDay"}, sSelection, sSelectionArgs, null);
		    boolean bMoreItems = cursor != null && cursor.moveToFirst();
		    // -1 marks an empty calendar and serves as the progress total.
		    iCount = bMoreItems ? cursor.getCount() : -1;
		    Log.d(TAG, "Purging " + iCount + " records");
	    	// Rows are deleted one by one while the cursor stays open, with cancel and pause
	    	// checked each time. A cancel leaves the remaining rows in place and still returns
	    	// true.
	    	for (; bMoreItems; bMoreItems = cursor.moveToNext()) 
	    	{
	    		updateSyncCallback(14, deletedCnt + 1, iCount);
	    		if (m_bCancel) break;
	    		checkPause();
	    		
        		lRecordId = cursor.getLong(0);
	    		Uri uri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lRecordId));
	    		// delete returns the number of rows removed, 0 if the event had already gone, so
	    		// deletedCnt counts actual removals.
	    		deletedCnt += m_ContentResolver.delete(uri, null, null);
	    	}
    		Log.d(TAG, "Purged " + deletedCnt + " records");
		} catch(Exception e)
		{
			Log.e(TAG, "purgeAndroidCalendarId failed", e);
            bResult = false;
		}
		if(cursor != null) cursor.close();
		
		return bResult;
	}
	
	/**
	 * Will remove all records from native calendar for an account
	 * @param sAccountName - Name of account to purge
	 * @param sAccountType - Type of account to purge
	 * @param progressCallback - Allow us to update caller during purge and to allow for cancelling
	 * @return - true if the bulk delete did not throw
	 */
	public boolean purgeEventsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback progressCallback)
	{
		boolean  bResult             = true;
		String[] projection          = new String[] {"_id"};
		long     lRecordId           = 0;
		String   sSelection          = "";
		String[] selectionArguments  = null;
		Cursor   cursor              = null;
		int      iRecord             = 0;
		int      iTotal              = 0;
        ArrayList<Long>         arrayPurge = new ArrayList<Long>();        //Array used to store all items to purge in order to purge AFTER the query has finished
        ArrayList<String>       arraySelection       = new ArrayList<String>();
		
    	if (!hasPermissions())
        {
            Log.d(TAG, "purgeEventsByAccount() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
		
		Log.d(TAG, "purgeEventsByAccount(" + sAccountName + ", " + sAccountType + ") START");
    	// A null or empty account name widens the purge to every calendar of the given account
    	// type.
    	if (sAccountName != null && sAccountName.length() > 0)
    	{
            sSelection = CalendarTable.SYNC_ACCOUNT + "=? AND " + CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
            arraySelection.add(sAccountName);
            arraySelection.add(sAccountType);
    	}
    	else
    	{
            sSelection = CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
            arraySelection.add(sAccountType);
    	}
        if (isField("deleted"))
        {
            sSelection += " AND deleted=?";
            arraySelection.add("0");
        }
        selectionArguments = (String[])arraySelection.toArray(new String[arraySelection.size()]);
        
		try
		{
            CalendarTable.updateUris();
			// The bulk delete is tried first, and bResult reflects only this call. The loop below
			// catches any rows that still match.
			m_ContentResolver.delete(CalendarTable.CONTENT_URI, sSelection, selectionArguments);
			bResult = true;
        } catch(Exception e)
        {
            Log.e(TAG, "purgeEventsByAccount()", e);
            bResult = false;
        }
		
		try
		{
		    // Rows still matching after the bulk delete are collected here.
		    cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, projection, sSelection, selectionArguments, null);
            if (cursor != null)
            {
                Log.d(TAG, "purgeEventsByAccount() purging " + cursor.getCount() + " records");
                for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext())
                {
                	arrayPurge.add(cursor.getLong(0)); 
                }
                cursor.close();
                cursor = null;
            }
            
            //Now delete the records after the current query has finished
			iTotal = arrayPurge.size();
            for (iRecord = 0; iRecord < iTotal; iRecord++)
            {
            	lRecordId = arrayPurge.get(iRecord);
                Uri uri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lRecordId));
			    m_ContentResolver.delete(uri, null, null);
			    // Progress is the percentage of rows already handled. Example: index 3 of 12
			    // reports 25. A callback that returns false stops the deletion.
			    if (progressCallback != null && !progressCallback.onProgress(null, iRecord * 100 / iTotal, 0,0)) break;
            }
		} catch(Exception e)
		{
			Log.e(TAG, "purgeEventsByAccount() (2)", e);
		}
		if(cursor != null) cursor.close();
		// onComplete runs whether the purge finished, stopped early or threw.
		if (progressCallback != null) progressCallback.onComplete();
        Log.d(TAG, "purgeEventsByAccount() END");
		
		return bResult;
	}
	
	/**
	 * Will remove all records from native
	 * Tries a single bulk delete first, and only deletes record by record if that fails
	 */
	public void debugPurgeAllRecords()
	{
		boolean  bBulkDeleteFailed   = false;
		String[] projection          = new String[] {"_id"};
		long     lRecordId           = 0;
		Cursor   cursor              = null;
		int      iRecord             = 0;
		
		if (!hasPermissions())
        {
            Log.d(TAG, "debugPurgeAllRecords() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return;
        }
		
        try
		{
		    // A null selection deletes every event in every calendar. The record-by-record
		    // fallback runs only if this bulk call throws.
		    m_ContentResolver.delete(CalendarTable.CONTENT_URI, null, null);
        } catch(Exception e1)
        {
            Log.e(TAG, "debugPurgeAllRecords()", e1);
            bBulkDeleteFailed = true;
        }
        if (bBulkDeleteFailed)
        {
    		try
    		{
    		    cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, projection, null, null, null);
                if (cursor != null)
                {
                    Log.d(TAG, "debugPurgeAllRecords() purging " + cursor.getCount() + " records");
                    for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext())
                    {
                    	iRecord++;
                    	Log.d(TAG, "Purging record " + iRecord);
                    	lRecordId = cursor.getLong(0);
                        Uri uri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lRecordId));
    				    m_ContentResolver.delete(uri, null, null);
                    }
                    cursor.close();
                    cursor = null;
                }
    		} catch(Exception e)
    		{
    			Log.e(TAG, "debugPurgeAllRecords() (2)", e);
    		}
        }
		if(cursor != null) cursor.close();
	}
	
	/**
	 * Simple method to add events from PC to the native calendar 
	 */
	private long addEventsToAndroidCalendar(long lCalendarId, int iExceptionMask)
	{
        Cursor          cursor           = null;
        int             iJdx             = 0;
        long            lLastAndroidToPC = -1;
        long            lAutoRecordId    = 0;
        Hashtable<Long, Boolean> hashtableSyncedIds = new Hashtable<Long, Boolean>();    //Keep track of any CL records that have been synced in this pass
        
		// The total stays -1 until the query returns rows. This value is the progress total passed
		// to the callback.
		m_totalCnt = -1;
        m_itemCnt  = 0;
        m_iAdded   = 0;
        m_iUpdated = 0;
        m_iFailed  = 0;
        try
        {
            // The calendar-name map is needed by syncRecordToAndroidDB when a category has no
            // account and must be matched by calendar name.
            if (mCalendarTableHaskMap == null) loadCalendarHashTable();
        	
            // The first time is the newest CL modifiedHH from the previous push; the second is the
            // wall-clock time of that push. Both bound which CL events App.DB.getEvents returns.
            long lLastProcessPCEvents = App.DB.getPrefLong("lastSync_PcTime_PreProcessedEvents", -1);
            long lLastSyncToAndroid = App.DB.getPrefLong("lastSyncToAndroidEvents", 0);
            // Counts only the default calendar, not the configured list.
            long lNumRecs = getAndroidCount();
            Log.d(TAG, "Records in native: " + lNumRecs);

            // If the number of records in the native calendar == 0 then re-send all records
            if (lNumRecs == 0)
            {
                Log.d(TAG, "No records detected in native, performing reread of DJO");
                lLastSyncToAndroid = 0;
            }
            
            Log.d(TAG, "Retrieved calendar records modified since " + lLastProcessPCEvents + " (LastSyncToAndroid=" + lLastSyncToAndroid + ")");
            lLastAndroidToPC = 0;
        	// CL events selected by the two times and the private flag. Column 0 is the auto id,
        	// column 7 modifiedHH and column 15 the linked native id.
        	cursor = App.DB.getEvents(lLastProcessPCEvents, lLastSyncToAndroid, m_bSyncPrivate, true);
        	boolean bMoreItems = cursor != null && cursor.moveToFirst();
        	if (bMoreItems) m_totalCnt = cursor.getCount();
        	if (m_totalCnt > 0)
        		Log.d(TAG, "addEventsToAndroidCalendar() - processing " + m_totalCnt + " records");
        	else
        		Log.d(TAG, "addEventsToAndroidCalendar() - no added/changed records");
        	
			for (; bMoreItems; bMoreItems = cursor.moveToNext()) 
	    	{
	    		m_itemCnt++;
	    		updateSyncCallback(11, m_itemCnt, m_totalCnt);
	    		if (m_bCancel) break;
	    		checkPause();
	    		
	    		lAutoRecordId = cursor.getLong(0);
	    		// Each CL event is pushed on its own; failures are counted inside
	    		// syncRecordToAndroidDB and do not stop the loop.
	    		syncRecordToAndroidDB(lAutoRecordId, cursor.getLong(15));
	    		
	    		// Remembered so that the passed-in id list below does not push the same event
	    		// twice.
	    		hashtableSyncedIds.put(lAutoRecordId, true);
	    		
	    		//Set last sync to the most recent modifiedHH
	    		if (lLastAndroidToPC < cursor.getLong(7))
	    			lLastAndroidToPC = cursor.getLong(7);
	    	}
    		if (cursor != null) cursor.close();
    		cursor = null;
    		
	    	// The progress count restarts for the passed-in list, with its size as the new total.
	    	if (m_arraySyncAutoIds != null)
	    	{
	    		m_itemCnt = 0;
	    		m_totalCnt = m_arraySyncAutoIds.size();
    			Log.d(TAG, "addEventsToAndroidCalendar() processing passed in id list: " + m_totalCnt + " records");
    			int iCount = m_arraySyncAutoIds.size();
    			for (iJdx = 0; iJdx < iCount; iJdx++)
		    	{
		    		m_itemCnt++;
		    		updateSyncCallback(11, m_itemCnt, m_totalCnt);
		    		if (m_bCancel) break;
		    		checkPause();
		    		
		    		lAutoRecordId = m_arraySyncAutoIds.get(iJdx);
		    		//Skip records already synced above so they are not processed twice
		    		if (hashtableSyncedIds.containsKey(lAutoRecordId) == false)
		    		{
				    	// Each listed id is fetched on its own and pushed only if the row still
				    	// exists.
				    	cursor = App.DB.getEvent(lAutoRecordId);
				    	if (cursor != null)
				    	{
				    		if (cursor.moveToFirst()) //If records are found
				    		{
				    			syncRecordToAndroidDB(cursor.getLong(0), cursor.getLong(15));
					    		
					    		//Set last sync to the most recent modifiedHH
					    		if (lLastAndroidToPC < cursor.getLong(7))
					    			lLastAndroidToPC = cursor.getLong(7);
                            }
				    		cursor.close();
				    		cursor = null;
				    	}
		    		}
		    	}
	    	}
                	
			// Handles every recurring event that syncRecordToAndroidDB queued during both loops.
			processDeleteExceptions();
            // Recorded as the last push time, so the next push skips events unchanged since now.
            App.setPrefLong("lastSyncToAndroidEvents", System.currentTimeMillis());
        } catch(Exception e)
        {
        	Log.e(TAG, "addEventsToAndroidCalendar failed", e);
        	lLastAndroidToPC = -1; // Return failed
        }
        if(cursor != null) cursor.close();
		Log.d(TAG, "addEventsToAndroidCalendar() " + m_itemCnt + " read, " + m_iAdded + " added, " + m_iUpdated + " updated");
        if (m_iFailed > 0) Log.d(TAG, "addEventsToAndroidCalendar() " + m_iFailed + " failed");
        
        // Returns the newest modifiedHH handled, 0 when no event was pushed, or -1 after an
        // exception. The caller treats only -1 as failure.
        return lLastAndroidToPC; 
	}
	
	/**
	 * Replaces the alerts of an event in the native calendar with a single alert
	 */
	private void addReminderToEvent(long lEventId, long lMinutes)
	{
		try
		{
			String[] selectionArgs = new String[] { Long.toString(lEventId)};
	    	// Removing every existing reminder first means the event ends up with exactly one
	    	// reminder, the one inserted below.
	    	m_ContentResolver.delete(CalendarTable.REMINDERS_URI, "event_id=?", selectionArgs);
	    	
          	ContentValues valuesAlert = new ContentValues();
          	valuesAlert.put("event_id", lEventId);
          	valuesAlert.put("minutes", lMinutes);
          	valuesAlert.put("method", 1); //Alert
              
          	m_ContentResolver.insert(CalendarTable.REMINDERS_URI, valuesAlert);
		}
		catch (Exception e)
	    {
	    	Log.e(TAG, "addReminderToEvent failed", e);
	    }
	}
    
    /**
     * Will check all CL records to see if any are flagged as deleted.  If so the same records in the native calendar will also be deleted
     * @return
     */
    private boolean processCL_DeletedEvents()
    {
        Cursor cursor             = null;
        int    deletedCnt         = 0;
        int    totalCnt           = -1;
        long   lAndroidRecordId   = 0;
        boolean bResult           = false;
        
        try
        {
        	Log.d(TAG, "processCL_DeletedEvents()");
            cursor = App.DB.getEvents(null, null, 3); //Deleted events only
            boolean bMoreItems = cursor != null && cursor.moveToFirst();
            if (bMoreItems)
            {
        		totalCnt = cursor.getCount();
            	Log.d(TAG, "Delete events: " + Integer.toString(totalCnt));
            }
    		for (; bMoreItems; bMoreItems = cursor.moveToNext()) 
	    	{
        		updateSyncCallback(13, deletedCnt + 1, totalCnt);
        		if (m_bCancel) break;
		    	checkPause();
	    		
	    		// Column 15 holds the linked native id. CL events never pushed have 0 and need no
	    		// native delete.
	    		lAndroidRecordId = cursor.getLong(15);
	    		if (lAndroidRecordId > 0)
	    		{
		    		Uri uri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lAndroidRecordId));
		            deletedCnt += m_ContentResolver.delete(uri, null, null);
	    		}
	    	}
    		// The result is true once the loop ends, including when a cancel stopped it early.
    		bResult = true;
        } catch(Exception e)
        {
            Log.e(TAG, "processCL_DeletedEvents failed", e);
        }
        if(cursor != null) cursor.close();
        Log.d(TAG, "processCL_DeletedEvents() " + deletedCnt + " deleted");
        return bResult;
    }
    
    /**
     * Will delete a single record from the native calendar
     * @param lAndroidId
     */
    public void deleteRecord(long lAndroidId)
    {
		if (!hasPermissions())
        {
            Log.d(TAG, "deleteRecord() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return;
        }
		
		// The native event is addressed by appending its id to the events URI; errors are only
		// logged.
		Uri uri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lAndroidId));
	    try
	    {
	        m_ContentResolver.delete(uri, null, null);
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "deleteRecord()", e);
	    }
    }
	
	/**
	 * Reads the events of a native calendar and adds/updates them in CL
	 */
	private void processAndroidEvents(long lAndroidCalendarId, boolean preTime_NotPostTime)
	{
        Cursor           cursor             = null;
        int              readCnt            = 0;
        int              updateCnt          = 0;
        int              addCnt             = 0;
        int              failCnt            = 0;
        String[]         sCLFields          = {"_id", "version", "busyStatus"};
        ArrayList<String> arraySelection    = new ArrayList<String>();
        String           sSelection         = null;
        long lSyncTime = System.currentTimeMillis();
        
        try
        {
       		Log.d(TAG, "processAndroidEvents(" + lAndroidCalendarId + ", " + preTime_NotPostTime + ")");
        	
        	// When the rule-only branch runs, this map stays null, and the syncable test below
        	// then accepts every event read.
        	m_hashAndroidIdToCLId = null;
        	if (!m_bSyncUsingCategories &&
        		m_bSyncAllAndroidToPC)
        	{
        		buildAndroidIdToRRuleMap(); //No CL id map needed
        	}
        	else
        	{
        		buildAndroidIdToCLIdMap();
        	}
           	// Only events of the given calendar are read. Canceled rows and rows marked deleted
           	// are excluded when the provider has those columns.
           	sSelection = "calendar_id=?";
            arraySelection.add(Long.toString(lAndroidCalendarId));
            // Excluding status 2 also keeps the canceled exception rows created by
            // processDeleteExceptions from being imported as events.
            if (isField("eventStatus"))
            {
	            sSelection += " AND (eventStatus IS NULL OR eventStatus!=?)";
	            arraySelection.add(Long.toString(2)); //Canceled
            }
            if (isField("deleted"))
            {
	            sSelection += " AND (deleted=?)";
	            arraySelection.add("0");
            }
			
			cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, sSelection, (String[])arraySelection.toArray(new String[arraySelection.size()]), null);
			boolean bMoreItems = cursor != null && cursor.moveToFirst();
			int totalCnt = bMoreItems ? cursor.getCount() : -1;
			Log.d(TAG, "processAndroidEvents(" + lAndroidCalendarId + ") - processing " + totalCnt + " records");
			
			String sSubject = null;
			long   lCLCrc = 0;
			long   lCLBusyStatus = 0;
			long   lAlarm = 0;
		    for (; bMoreItems; bMoreItems = cursor.moveToNext()) 
	    	{
    		    readCnt++;
	    		updateSyncCallback(12, readCnt, totalCnt);
	    		if (m_bCancel) break;
    			if (readCnt % 100 == 0)
                {
        			Log.d(TAG, "On record " + readCnt + " of " + totalCnt);
    			}
	    		checkPause();
    			
	    		long lAndroidId = cursor.getLong(0);
	    		long lCalendarId = cursor.getLong(1);
	    		long lAutoId = 0;
	    		
	    		// The CL row linked to this native id supplies the auto id, the stored CRC
	    		// ("version") and the CL busy status.
	    		Cursor c = App.DB.getEventCursorFromAndroidId(lAndroidId, sCLFields);
	    		if (c != null)
	    		{
	    			if (c.moveToFirst())
	    			{
	    				lAutoId = c.getLong(0);
	    				lCLCrc = c.getLong(1);
	    				lCLBusyStatus = c.getLong(2);
	    			}
	    	        c.close();
	    		}
    			
	    		// An event is imported when no link map exists or when it is already linked. The
	    		// next check also accepts any event whose calendar is tied to a category.
	    		boolean bSyncing = m_hashAndroidIdToCLId == null || m_hashAndroidIdToCLId.get(lAndroidId) != null;
	    		if (isAndroidCalendarSyncable(lCalendarId)) bSyncing = true;
				if (bSyncing)
				{
					ContentValues values = nativeEventToContentValues(cursor, lCalendarId, lAndroidId, lAutoId);
					// droidAlarm is present only when alarm sync is on; its minutes are copied
					// into the CL alarm field.
					if (values.containsKey("droidAlarm"))
					{
						lAlarm = values.getAsInteger("droidAlarm").intValue();
						values.put("alarmMins", lAlarm);
					}
					values.put("modifiedHH", System.currentTimeMillis());
					if (lAutoId == 0)
					{
						// An unlinked native event is matched against existing CL events first, so
						// a lost link does not create a duplicate; the first match is used.
						long[] duplicateIds = App.DB.findDuplicateEvents(values);
						if (duplicateIds != null && duplicateIds.length > 0)
						{
							lAutoId = duplicateIds[0];
							Log.d(TAG, "foundDuplicateEvents() found match (" + lAutoId + ")");
						}
					}
					if (values.containsKey("subject")) sSubject = values.getAsString("subject");
					// The CRC is taken before busyStatus may be removed. Native availability only
					// maps to busy values 0 to 2, so CL values 3 and 4 are kept by dropping the
					// native value.
					long lCrc = ClSqlDatabase.calculateCRC(values);
					//Keep the CL busy status for these values
					if ((lCLBusyStatus == 3 || lCLBusyStatus == 4) && values.containsKey("busyStatus"))
						values.remove("busyStatus");
					if (lAutoId > 0)
					{
						// An update needs both a changed CRC and App.DB confirming that the
						// content differs; otherwise the CL row is left untouched.
						if (lCLCrc != lCrc && App.DB.isEventChanged(values, lAutoId))
						{
							// The instance range is reset and App.DB.deleteInternalEvent_Master is
							// called before the update, so the event is rebuilt from the new
							// values.
							values.put("lastInstanceDate", 0);
							values.put("firstInstanceDate", 0);
							App.DB.deleteInternalEvent_Master(lAutoId);
							values.put("version", lCrc);
							// Every event in one pass gets the same modifiedHH, the time the pass
							// started.
							values.put("modifiedHH", lSyncTime);
							Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, lAutoId);
							if (App.DB.update(uri, values, null, null) <= 0) failCnt++;
							else updateCnt++;
							Log.d(TAG, "Update CL event: " + sSubject + " (AndroidId: " + lAndroidId + ")");
						}
						else
						{
							Log.d(TAG, "Event not modified in native: " + sSubject + " (AndroidId: " + lAndroidId + ")");
						}
					}
					else
					{
						if (m_bSyncAlarms) values.put("alarmMins", lAlarm);
						values.put("version", lCrc);
						values.put("modifiedHH", lSyncTime);
						lAutoId = App.DB.insert(Events.CONTENT_URI, values);
						if (lAutoId > 0) addCnt++;
						else failCnt++;
						Log.d(TAG, "Add CL event: " + sSubject + " (AndroidId: " + lAndroidId + ")");
					}
					// Marks the CL event as seen, so processAndroidDeletes keeps it.
					if (m_hashSyncedIds != null) m_hashSyncedIds.put(lAutoId, true);
				}
	    		else
	    		{
	    			Log.d(TAG, "Ignoring event, not calendar id not enabled for sync");
	    		}
	    	}
        } catch(Exception e)
        {
        	Log.e(TAG, "processAndroidEvents failed", e);
        	m_hashSyncedIds = null; //Incomplete, so the delete phase is skipped
        }
        if(cursor != null) cursor.close();
        Log.d(TAG, "processAndroidEvents() " + readCnt + " read, " + addCnt + " added, " + updateCnt + " updated, 0 deleted");
        if (failCnt > 0) Log.d(TAG, "processAndroidEvents() " + failCnt + " failed");
    }
   
	/**
	 * Returns the minutes of the first reminder of a native event
	 * @param lEventId
	 * @return
	 */
	private long getFirstReminderMinutes(long lEventId)
	{
		long    lMinutes = 0;
	    String  sSelection = null;
	    Cursor  cursor     = null;
	    
		try 
		{
			// Returns 0 when the event has no reminder. With several reminders, the first row the
			// provider returns is used.
			sSelection = "event_id=" + Long.toString(lEventId);
	    	cursor = m_ContentResolver.query(CalendarTable.REMINDERS_URI,
	    		new String[] {"_id", "event_id", "minutes", "method"}, 
	    		sSelection,
	    		null,
	    		null);
	    	if (cursor != null && cursor.moveToFirst())
	    	{
	    		lMinutes = cursor.getLong(2); // minutes
	    		if (cursor.getCount() > 1) //If more than 1 alarm
	    		{
	    			Log.d(TAG, "More than 1 alarm, using first (" + cursor.getCount() + " total)");
	    		}
	    		Log.logCursor("getFirstReminderMinutes()", cursor, null, 10);
	    	}
	    	
	    } catch (Exception e)
	    {
	    	Log.e(TAG, "getFirstReminderMinutes failed", e);
	    }
	    if (cursor != null) cursor.close();
	    
	    return lMinutes;
	}
	
	/**
	 * Creates a native calendar for each CL calendar category and for unfiled records if missing
	 */
	private long verifyAndroidCalendars()
	{
		int     iIndex        = 0;
        Cursor  cursor        = null;
        String  sCategoryName = "";
        String  sAccountName  = null;
        Uri     calendarUri   = null;
        String  sApplicationTitle = m_Context.getString(R.string.app_name);
        String  sAndroidIdName    = AccountHelper.getAccountType(m_Context); 
        
        try
        {
        	// Runs only when CREATE_CALENDARS is true. Each category without a calendar of the
        	// same display name gets one, plus one for unfiled events.
        	if (mCalendarTableHaskMap == null) loadCalendarHashTable();
        	
            cursor = App.DB.getCategoryCursor(2, null);
            if (cursor != null)
            {
            	boolean bMoreItems = cursor.moveToFirst();
            	int iTotal = bMoreItems ? cursor.getCount() : 0;
    	    	for (; bMoreItems; bMoreItems = cursor.moveToNext()) 
		    	{
            		iIndex++;
            		updateSyncCallback(11, iIndex, iTotal);
            		
                	sCategoryName = cursor.getString(1);
                	if (sCategoryName != null)
                	{
                		if (mCalendarTableHaskMap == null) loadCalendarHashTable();
                		// Categories are matched to calendars by display name through the map
                		// loaded from the app's sync account.
                		Integer calendarId = mCalendarTableHaskMap.get(sCategoryName);
	        			
		        		//If this category is not tied to a calendar then create one 
	                	if (calendarId == null || calendarId.longValue() <= 0)
	            		{
        	    			calendarUri = createAndroidCalendar(m_Context, sCategoryName, sApplicationTitle, sAndroidIdName);
                			Log.d(TAG, "Create " + calendarUri);
            	    		if (calendarUri != null)
	            	    	{
            	    	    	// The last path segment of the insert URI is the new calendar id.
            	    	    	// A non-numeric segment makes Integer.valueOf throw, which ends
            	    	    	// the method through the catch.
            	    	    	sAccountName = calendarUri.getLastPathSegment();
            	    	    	if (sAccountName != null)
            	    	    	{
        	            	    	mCalendarTableHaskMap.put(sCategoryName, Integer.valueOf(sAccountName));
            	    	    	}
	            	    	}
	            		}
                	}
		    	}
            }
            // Unfiled events go to a calendar named "CL Unfiled", which is created here if it is
            // missing.
            Integer unfiledId = mCalendarTableHaskMap.get("CL Unfiled");
        	if (unfiledId != null)
        		m_lUnfiledAndroidCalendarId = unfiledId.longValue();
        	else 
        	{
    			calendarUri = createAndroidCalendar(m_Context, "CL Unfiled", sApplicationTitle, sAndroidIdName);
    			Log.d(TAG, "Create Unfiled calendar " + calendarUri);
    			if (calendarUri != null)
    	    	{
    	    	    sAccountName = calendarUri.getLastPathSegment();
    	    	    if (sAccountName != null)
    	    	    {
    	    	    	Integer newId = Integer.valueOf(sAccountName);
	            	    mCalendarTableHaskMap.put("CL Unfiled", newId);
	            	    m_lUnfiledAndroidCalendarId = newId.longValue();
    	    	    }
    	    	}
        	}
        } catch(Exception e)
        {
        	Log.e(TAG, "verifyAndroidCalendars failed", e);
        }
        if(cursor != null) cursor.close();
        
        // Returns how many categories were walked, not how many calendars were created.
        return iIndex;
	}
	
	
	/**
	 * Caches the Calendar Table to the HashMap
	 * @return
	 */
	private int loadCalendarHashTable()
	{
		String   sSelection      = "";
        Cursor   cursor          = null;
	    String   sCalendarName   = null;
	    long     lCalendarId     = 0;
		
		try
		{
        	mCalendarTableHaskMap = new HashMap<String, Integer>();
	        // Only calendars whose sync account equals the app's account string are loaded, keyed
	        // by display name; a later duplicate name overwrites an earlier one.
	        sSelection = CalendarTable.SYNC_ACCOUNT + "=?";
            cursor = m_ContentResolver.query(CalendarTable.CALENDARS_URI, 
    	    			new String[] { "_id", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, "name"}, sSelection,
    	    			new String[] { String.valueOf(App.sDejaLink.mAccountStr) }, null);
	    	if (cursor != null)
	    	{
	    		for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
		    	{
	    			lCalendarId = cursor.getLong(0);
	    			sCalendarName = cursor.getString(1);
				    if (sCalendarName != null) mCalendarTableHaskMap.put(sCalendarName, (int)lCalendarId);
		    	}
            }
		}
	    catch (Exception e)
	    {
	    	Log.e(TAG, "getAndroidCalendarId failed", e);
	    }
	    if (cursor != null) cursor.close();
	    
		// The map is the real output; the return value is always 0.
		return 0;
	}

	private static Uri createAndroidCalendar(Context context, String sCategoryName, String sAccountName, String sAccountType)
	{
		Uri    calendarUri          = null;
		// Used only if the default time zone is unavailable.
		String sTimeZone            = "America/Los_Angeles";
		ContentValues values        = null;
		boolean bHtcSense           = App.useHTC_Sense();
		boolean bContact20          = App.useContact20();

		try
		{
			TimeZone tz = TimeZone.getDefault();
			if (tz != null) sTimeZone = tz.getID();
			
		    ContentResolver cr = context.getContentResolver();
		    
	        values = new ContentValues();
	        values.put("name", sCategoryName);
			values.put(CalendarTable.DISPLAY_NAME, sCategoryName);
	        values.put(CalendarTable.COLOR, -24069085);
	        values.put(CalendarTable.ACCESS_LEVEL, 700);
	        values.put(CalendarTable.TIMEZONE, sTimeZone);
	        values.put("selected", 1);
			values.put("sync_events", 1);
	        // Which extra columns are set depends on the App flags. When both flags are false only
	        // the common columns are written.
	        if (bContact20) //If we need to set sync account
	        {
	        	values.put("hidden", 0);
			    values.put("url", "content://com.zaldanix.clusbsync/" + sCategoryName);
	            values.put("ownerAccount", sAccountName);
	        	values.put(CalendarTable.SYNC_ACCOUNT, sAccountName);
	        	values.put(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType);
	        }
	        else if (bHtcSense)
	        {
	        	values.put("hide_declined", 0);
		        values.put("reminder_type", 1);
		        values.put("reminder_duration", 15);
		        values.put("alerts_vibrate", 1);
		        values.put("sync_source", 2);
	        }

	        // The returned URI ends with the new calendar id. It is null when the insert or any
	        // step above fails.
	        calendarUri = cr.insert(CalendarTable.CALENDARS_URI, values);
	        Log.d(TAG, "Create Android calendar: " + calendarUri.toString());
	        if (App.sDejaLink.mDubugLevel >= 50) logContentValues(values);
		}
		catch (Exception e)
		{
		    Log.e(TAG, "createCalendar_CL failed", e);
		    logContentValues(values);
		    displayExcpetionAlert(context, e);
		}
		
		return calendarUri;
	}
	
    private static void displayExcpetionAlert(Context context, Exception e)
    {
        // Shows the exception text with a single OK button that only dismisses the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String  sMessage = null;
        
        sMessage = e.toString();
        alert.setTitle(R.string.Error);
        alert.setMessage(sMessage);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        });
        alert.show();
    }

    private static void showAlert(Context context, int resId)
    {
        showAlert(context, context.getString(resId));
    }

    private static void showAlert(Context context, String sMessage)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        
        alert.setTitle(R.string.app_name);
        alert.setMessage(sMessage);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        });
        alert.show();
    }
    
    
    /**
     * Logs all of the key pairs in a ContentValues object
     * @param values - ContentValues object
     */
    private static boolean logContentValues( ContentValues values )
    {
        // make sure we have passed in an object
        if ( values == null || values.size() == 0 ) return false;
        
        // get the set of values
        Set< Map.Entry< String, Object > > s = values.valueSet();
        // The size check above guarantees that the first next() finds an element.
        if ( s != null )
        {	
	        Object             value = null;
	        String             key   = null;
	        boolean            bEmptyString = false;
	        Iterator< Map.Entry< String, Object > > i = s.iterator();
	        String sValue = null;
	        Map.Entry< String, Object > se = i.next();
	        
	        // Loop through each key pair and log it
	        while ( se != null )
	        {	
	            value = se.getValue();
	            key = se.getKey();
	            bEmptyString = false; //Reset at start of each loop
	            // Null values and empty strings are not logged; every other value is logged by its
	            // toString().
	            if (value != null && value.getClass().equals(String.class))
	            {
	            	sValue = (String)value;
	            	bEmptyString = sValue.equals("");
	            }
	            if (value != null) sValue = value.toString();
	            else bEmptyString = true;
	            if (bEmptyString == false)
	            	Log.d(TAG, key + ": " + sValue);
	            
	            // Get the next key pair
	            if (i.hasNext())
	            	se = i.next();
	            else
	            	se = null;
	        }
	    }
        
        return true;
    }
	
	/**
	 * Cancels a current operation
	 */
	public void cancel()
	{
	    m_bCancel = true;
	}
	
	public long getAndroidCount()
	{
        // Counts the default calendar only, whatever calendars are configured.
        return getAndroidCount(getDefaultCalendarId(m_Context));
	}
	
	/**
	 * Returns the number of records in native calendar 
	 * @param lCalendarId - calendar to count, 0 for all calendars
	 * @return - Returns the count
	 */
	public long getAndroidCount(long lCalendarId)
	{
		String[] projection = new String[] {"_id"};
		String   sSelection = null;
		String[] selectionArguments  = null;
	    Cursor   cursor      = null;
	    long     lCount      = -1;
	    ArrayList<String>       arraySelection     = new ArrayList<String>();
	    
		if (!hasPermissions())
        {
            Log.d(TAG, "getAndroidCount() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return 0;
        }
		
    	try
    	{
	    	// A calendar id of 0 counts every event in every calendar, without the deleted filter.
	    	if (lCalendarId != 0)
	    	{
		    	sSelection = "calendar_id=?";
			    arraySelection.add(Long.toString(lCalendarId));
		        if (isField("deleted"))
		        {
		            sSelection += " AND deleted=?";
		            arraySelection.add("0");
		        }
		        selectionArguments = (String[])arraySelection.toArray(new String[arraySelection.size()]);
	    	}

	        cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, projection, sSelection, selectionArguments, null);
		    if (cursor != null)
		    {
	            lCount = cursor.getCount();
		        cursor.close();
		        cursor = null;
		    }
    	} catch(Exception e)
    	{
    		Log.e(TAG, "getAndroidCount()", e);
    	}
	    if(cursor != null) cursor.close();
	    // Returns -1 when the query returned null or threw, and 0 when permissions are missing.
	    return lCount;
	}
	
	/**
	 * Loads database settings
	 */
	private void loadSettings()
	{
        // Must run before buildCategoryToAccountMap, which reads this flag.
        m_bSyncUsingCategories = isAnyCategoryAccountSet();
	}
	
	private void buildCategoryToAccountMap()
	{
	    long             lAccountId           = 0;
        long             lDefaultCalendarId = 0;
        int              iSpecialCode         = 0;
        String           sCategoryName        = null;
        
	    if (App.DB != null) lDefaultCalendarId = App.DB.getPrefLong("calendarId", 0);
	    m_bSyncAllCategories = false;
        m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
        m_hashAccountIdToCategory = new Hashtable<Long, String>();
        
        // Columns used: 1 is the category name, 5 the special code and 9 the native calendar id
        // tied to it.
        Cursor cursor = App.DB.getCategoryCursor(0, null, true);
        if (cursor != null)
        {
	        for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
	        {
	            ContactsSync.ClxAccount account = new ContactsSync.ClxAccount();
	            lAccountId              = cursor.getLong(9);   //Calendar account id
	            sCategoryName           = cursor.getString(1); //Category name
	            iSpecialCode            = cursor.getInt(5);    //Special code
	            
	            // A category without its own calendar falls back to the default calendar.
	            if(lAccountId == 0) lAccountId = lDefaultCalendarId;
	            // Both fields hold the calendar id as text. getAccountByCategory treats "-1" as
	            // disabled, and syncRecordToAndroidDB parses the type back into the calendar id.
	            account.sAccountName = Long.toString(lAccountId);
	            account.sAccountType = Long.toString(lAccountId);
	            
	            // Special code 100 is stored under the empty name, which getAccountByCategory uses
	            // for uncategorized events; special code 90 is left out entirely.
	            if (iSpecialCode == 100) sCategoryName = "";
	            if (iSpecialCode == 90) sCategoryName = null;
	            if (sCategoryName != null)
	            {
	                sCategoryName = sCategoryName.toUpperCase();
	                m_hashCategoryToAccount.put(sCategoryName, account);    
	                // The reverse map lets processAndroidEvents tag imported events with a
	                // category. When several categories share a calendar, the last one read wins.
	                m_hashAccountIdToCategory.put(lAccountId, sCategoryName);
	            }
	        }
            cursor.close();
        }
        
        //Special code to check for Unfiled category sync
        cursor = App.DB.getCategoryBySpecialCode(100);
        if (cursor != null)
        {
            // A code-100 category whose calendar id column is 0 or more maps the default calendar
            // to the uncategorized entry.
            if (cursor.moveToFirst() && cursor.getLong(9) >= 0)
                m_hashAccountIdToCategory.put(lDefaultCalendarId, "");
            cursor.close();
        }
        
        //If no category sync setup then we are either syncing none or syncing all
        if (!m_bSyncUsingCategories && m_bSyncAllPCToAndroid)
        {
        	// Sync-all applies only when no category is tied to an account.
        	m_bSyncAllCategories = true;
        }
	}
	
	private boolean isCategorySyncable(String sCategories)
	{
		boolean bSyncable = false;
		
		// In sync-all mode every event is pushed whatever its categories.
		if (m_bSyncAllCategories)
		{
			bSyncable = true;
		}
		else
		{
			//cycle through record's categories to see if any are enabled
			String[] arrayCategories = CL_Tables.listToArray(sCategories, ";");
			// A null array means no categories, so only the uncategorized mapping decides.
			if (arrayCategories == null)
			{
				if (getAccountByCategory("") != null)
					bSyncable = true;
			}
			else
			{
				// getAccountByCategory falls back to the uncategorized mapping, so an event whose
				// categories are all unmapped still syncs when that mapping exists.
				for (String category : arrayCategories)
				{
				    //If category maps to sync account
				    if (getAccountByCategory(category) != null)
				    {
						bSyncable = true;
				    	break;
				    }
				}
			}
		}
		
		return bSyncable;
	}
	
	/**
	 * Returns the account designated for this category
	 * @param sCategory
	 */
	private ContactsSync.ClxAccount getAccountByCategory(String sCategory)
	{
	    ContactsSync.ClxAccount account = null;
	    
	    // Null is treated like uncategorized. Keys are stored in upper case, so "work" finds
	    // "WORK".
	    if (sCategory == null) sCategory = "";
	    sCategory = sCategory.toUpperCase();
	    
	    account = m_hashCategoryToAccount.get(sCategory);
	    
	    if (account == null) account = m_hashCategoryToAccount.get(""); //Check for "PC" category, which is a code to sync uncategorized records with the selected account
        
	    // An account whose type is "-1" is disabled. Example: a category stored with id -1 returns
	    // null here and keeps its events out of the push.
	    if (account != null && Integer.toString(-1).equalsIgnoreCase(account.sAccountType))
        {
	    	account = null;
        }
	    
	    return account;
	}
	
	/**
	 * Returns true if the given calendar id is set to be synced
	 * @param androidCalendarId
	 * @return true if there is an account set to be synced for the given calendar id
	 */
	private boolean isAndroidCalendarSyncable(long androidCalendarId)
	{
	    boolean bSyncable = false;
	    if (m_hashAccountIdToCategory != null)
	    {
	    	// True only for calendars tied to a category (or to uncategorized events) by
	    	// buildCategoryToAccountMap.
	    	bSyncable = m_hashAccountIdToCategory.containsKey(androidCalendarId);
	    }
	    
	    return bSyncable;
	}
	
    /**
     * Returns the upper-case category tied to the calendar, the empty string for the uncategorized
     * mapping, or null.
     */
    private String getCategoryForAndroidCalendar(long androidCalendarId)
    {
    	String strResult = null;
    	if (m_hashAccountIdToCategory != null)
    	{
    		strResult = m_hashAccountIdToCategory.get(androidCalendarId);
    	}
        return strResult;
    }
	
	/**
	 * Rebuilds both directions of the id link plus the rule, exception and start-time caches from
	 * every CL event. Each table is replaced, not merged.
	 */
	private void buildAndroidIdToCLIdMap()
	{
	    Cursor cursor              = null;
	    long   lAutoId             = 0;
	    long   lAndroidEventId     = 0;
	    String sRRule              = null;
	    String sExceptionDates     = null;
	    long   lStartTimestampUTC  = 0;
	    
	    m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
	    m_hashCLIdToAndroidId = new Hashtable<Long, Long>();
        m_hashAndroidIdToRRule = new Hashtable<Long, String>();
        m_hashAndroidIdToExceptionDates = new Hashtable<Long, String>();
        m_hashAndroidIdToStartTime = new Hashtable<Long, Long>();
        
        // Columns used: 0 is the auto id, 1 the native id, 7 the rule, 9 the exception dates and
        // 10 the UTC start.
        cursor = App.DB.getEventIds();
	    if (cursor != null)
	    {
	    	for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
	    	{
	    	    lAutoId            = cursor.getLong(0);
	    	    lAndroidEventId    = cursor.getLong(1);
	    	    sRRule             = cursor.getString(7);
	    	    sExceptionDates    = cursor.getString(9);
	    	    lStartTimestampUTC = cursor.getLong(10);
                // CL events never linked to native carry 0 and are left out of every table.
                if (lAndroidEventId != 0)
                {
                    m_hashAndroidIdToCLId.put(lAndroidEventId, lAutoId);
                    m_hashCLIdToAndroidId.put(lAutoId, lAndroidEventId);
                    // Hashtable does not accept null values, so missing rules and exception dates
                    // are simply not stored.
                    if (sRRule != null) m_hashAndroidIdToRRule.put(lAndroidEventId, sRRule);
                    if (sExceptionDates != null) m_hashAndroidIdToExceptionDates.put(lAndroidEventId, sExceptionDates);
                    m_hashAndroidIdToStartTime.put(lAndroidEventId, lStartTimestampUTC);
                }
	    	}
	    	cursor.close();
	    }
	}
	
	/**
	 * Builds the lists of rrule, exception dates and start time by native id
	 */
    private void buildAndroidIdToRRuleMap()
    {
        Cursor cursor              = null;
        long   lAndroidEventId     = 0;
        String sRRule              = null;
        String sExceptionDates     = null;
        long   lStartTimestampUTC  = 0;
        
        // Fills only the rule, exception and start tables and leaves the CL-id link maps as they
        // were.
        m_hashAndroidIdToRRule      = new Hashtable<Long, String>();
        m_hashAndroidIdToExceptionDates = new Hashtable<Long, String>();
        m_hashAndroidIdToStartTime  = new Hashtable<Long, Long>();
        
        cursor = App.DB.getEventIds();
        if (cursor != null)
        {
        	for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
        	{
        	    lAndroidEventId = cursor.getLong(1);
        	    sRRule          = cursor.getString(7);
        	    sExceptionDates = cursor.getString(9);
        	    lStartTimestampUTC = cursor.getLong(10);
                if (lAndroidEventId != 0)
                {
                    if (sRRule != null) m_hashAndroidIdToRRule.put(lAndroidEventId, sRRule);
                    if (sExceptionDates != null) m_hashAndroidIdToExceptionDates.put(lAndroidEventId, sExceptionDates);
                    m_hashAndroidIdToStartTime.put(lAndroidEventId, lStartTimestampUTC);
                }
        	}
        	cursor.close();
        }
    }
    
    /** 
     * Builds the maps of native event id to sync id and to calendar id, ignoring canceled events
     */
    private void buildAndroidIdToSyncIdMap()
    {
        Cursor   cursor     = null;
        long     lAndroidId = 0;
        String   sSyncId    = null;
        long     lCalendarId = 0;
        long     lStatus    = 0;
        boolean  bField_eventStatus = false;
    	String[] projection = null;
        
		try
		{
	        m_hashAndroidIdToSyncId = new Hashtable<Long, String>();
	        m_hashAndroidIdToCalendarId = new Hashtable<Long, Long>();
	        
	        // The status column is read only when the provider has it; otherwise canceled rows
	        // cannot be skipped.
	        bField_eventStatus = isField("eventStatus");
	        if (bField_eventStatus) projection = new String[] { "_id", "_sync_id", "calendar_id", "eventStatus" };
	        else                    projection = new String[] { "_id", "_sync_id", "calendar_id" };

	    	try
	    	{
		        // First try: only events that already have a sync id.
		        String[] selectionArgs = new String[] { "" };
				cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, 
						 projection,
						 "_sync_id NOT NULL AND _sync_id!=?",
						 selectionArgs,
						 null);
	    	} catch(Exception e)
	    	{
	    	}
	    	
	    	// If that query threw or returned null, every event is read instead, and the empty
	    	// sync ids are filtered below.
	    	if (cursor == null) //Fall back to querying all events
	    	{
		        cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, 
						 projection,
						 null,
						 null,
						 null);
	    	}
	    	
	    	if (cursor != null)
	    	{
	    		for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
	    		{
		    	    lAndroidId = cursor.getLong(0);
		    	    sSyncId = cursor.getString(1);
		    	    lCalendarId = cursor.getLong(2);
		    	    if (bField_eventStatus) lStatus = cursor.getLong(3);
		    	    
		    		//Ignore any canceled event
	    			if (bField_eventStatus && lStatus == 2) continue;
		    	    
		    		// Events without a sync id still get a calendar id entry; only the sync-id
		    		// table requires one.
		    		if (sSyncId != null && sSyncId.length() > 0)
		    		{
		    			m_hashAndroidIdToSyncId.put(lAndroidId, sSyncId);
		    		}
		    		m_hashAndroidIdToCalendarId.put(lAndroidId, lCalendarId);
	    		}
	        	cursor.close();
	        	cursor = null;
	    	}
		} catch(Exception e)
		{
	    	Log.e(TAG, "buildAndroidIdToSyncIdMap()", e);
		}
        if (cursor != null) cursor.close();
    }
	
	private void initialize()
	{
		// Does nothing after the first successful call; callers that need fresh data use
		// initialize(true).
		initialize(false);
	}
	
	private void initialize(boolean bForce)
	{
		if (m_bInitialized == false ||
			bForce)
		{
			// Every cache is dropped, so later lookups rebuild them from the current databases.
			m_hashAndroidIdToSyncId   = null;
			m_hashCLIdToAndroidId     = null;
			m_hashAndroidIdToCLId     = null;
            m_hashAndroidIdToExceptionDates = null;
			m_hashAndroidIdToRRule    = null;
			m_hashAndroidIdToStartTime = null;
			m_hashCategoryToAccount   = null;
			m_hashSyncedIds           = null;
			m_hashAccountIdToCategory = null;
			m_arraySyncedRecurrings   = new ArrayList<Long>();
			
			// Category-account state must be known before the category map is built.
			loadSettings();
			buildCategoryToAccountMap();
			
		    //Retrieve the is private flag
		    long sync_private = App.DB.getPrefLong("syncPrivate", 1);
		    if (sync_private == 0)
		    {
		        m_bSyncPrivate = false;
        	    Log.d(TAG, "Not synchronizing private records");
		    }
		    else
		    {
		        m_bSyncPrivate = true;
        	    Log.d(TAG, "Synchronizing private records");
		    }
		    
		    //Retrieve list of calendar accounts to be synching (tab separated ids)
		    String calendarAccounts = App.DB.getPrefStr("calendarAccountIds", null);
		    // Null means no configured list, and every multi-calendar step then falls back to a
		    // single calendar id.
		    m_lCalendarIds = null;
    	    Log.d(TAG, "Calendar Accounts: " + calendarAccounts);
		    
		    // Ids are tab separated. Example: "12\t15" gives {12, 15}. A non-numeric entry makes
		    // parseLong throw before initialization completes, so the next call runs it again.
		    if (calendarAccounts != null && calendarAccounts.length() > 0)
		    {
		        String[] calendarAccountArray = calendarAccounts.split("\t");
	            int iCount = calendarAccountArray.length;
	            m_lCalendarIds = new long[iCount];
	            for (int iIndex=0; iIndex < iCount; iIndex++)
	            {
	                m_lCalendarIds[iIndex] = Long.parseLong(calendarAccountArray[iIndex]);
	            }
		    }
		    
        	// Same fallback and store as in sync(): 0 means not chosen yet.
        	m_lUnfiledAndroidCalendarId = App.DB.getPrefLong("calendarId", 0);
			if (m_lUnfiledAndroidCalendarId == 0)
			{
                m_lUnfiledAndroidCalendarId = getDefaultCalendarId(m_Context);
		        App.DB.setPrefLong("calendarId", m_lUnfiledAndroidCalendarId);
			}
	
			// Starts empty; processAndroidEvents adds every CL id it keeps.
			m_hashSyncedIds = new Hashtable<Long, Boolean>();
			
			// Only a stored 1 enables alarm sync.
			m_bSyncAlarms = App.DB.getPrefLong("ringAlarmInNative", 0) == 1;
    	    Log.d(TAG, "Sync Alarms: " + m_bSyncAlarms);

    	    logCalendarCounts(); //Dumps counts of calendar entries
    	    
    	    // -1 when the DJO calendar is unsupported or missing. Inserts into this calendar go
    	    // through the sync-adapter URI.
    	    m_lDJOCalendarID = getDJOCalendarId(m_Context);
    	    Log.d(TAG, "DJO Calendar ID: " + m_lDJOCalendarID);
    	    
    	    Log.d(TAG, "initialize() completed");
    	    
    		// Set last, so an exception part way through leaves the instance uninitialized.
    		m_bInitialized = true;
		}
	}

	/**
	 * Pushes one CL event to native. It reads the row, rewrites the recurrence for the provider
	 * and picks a calendar from the category mapping, then builds the native values. For an
	 * exception row it adds the parent link. It then updates or inserts, stores the native id and
	 * CRC back in CL and refreshes the reminder. It returns true both on success and when the
	 * event is deliberately skipped, and false on an exception or missing permissions.
	 */
	public boolean syncRecordToAndroidDB(long lAutoId, long lAndroidId)
	{
		Cursor              cursor            = null;
		ContentValues       values            = new ContentValues();
		ContentValues       valuesAndroid     = null;
		// Reused for every midnight and month-day calculation, always in UTC.
		Calendar            calUTC            = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		boolean             bSuccess          = false;
		
		if (!hasPermissions())
        {
            Log.d(TAG, "syncRecordToAndroidDB() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return false;
        }
		
		try
		{
	    	Log.setLogStage(1);
	        // Not forced, so the caches from the first initialization are reused for every event.
	        initialize(); //Ensures the most current android records are in our hashtable
		    Log.d(TAG, "syncRecordToAndroidDB(" + lAutoId + ", " + lAndroidId + ")");
		    
            cursor = App.DB.getEvent(lAutoId);
            if (cursor != null &&
                cursor.moveToFirst())
            {
                if (m_lUnfiledAndroidCalendarId == 0) m_lUnfiledAndroidCalendarId = getDefaultCalendarId(m_Context);
                valuesAndroid = new ContentValues();
				Log.setLogStage(2);
                
                String  subject           = cursor.getString(1);
                String  location          = cursor.getString(18);
                long    startTimestampUTC = cursor.getLong(3);
                long    lAllDayStartTime  = cursor.getLong(20);
                long    endTimestampUTC   = cursor.getLong(4);
                // Duration in milliseconds; the next line gives seconds for the recurring-event
                // duration string.
                long    lDuration         = endTimestampUTC - startTimestampUTC;
                long    duration          = lDuration / 1000; //Seconds
                long    alarm             = cursor.getLong(6);
                String  rrule             = ClSqlDatabase.trimString(cursor.getString(11));
                String  sRRuleExceptions  = cursor.getString(12);
                String  timezone          = cursor.getString(14);
				long    autoId            = cursor.getLong(0);
				String  sSyncId           = cursor.getString(15);
				String  sCategory         = cursor.getString(2);
                long    allDay            = cursor.getLong(5);
                String  notes             = cursor.getString(17);
                String  sRecurringInfo    = cursor.getString(13);
				String  sOriginalEventId  = cursor.getString(28);
				String  sMultiCategories  = cursor.getString(21);
				// Categories are ';' separated and matched in the order listed.
				String[] arrayCategories  = CL_Tables.listToArray(sMultiCategories, ";");
				int     iFreeBusyStatus   = (int)cursor.getLong(37);
				Log.setLogStage(3);
				
				long lParentAutoId = 0;
				// A non-empty original event id marks this row as an exception of a recurring CL
				// event.
				if (sOriginalEventId != null && sOriginalEventId.length() > 0)
					lParentAutoId = Long.parseLong(sOriginalEventId);
                
				RecurringHelper recurringHelper = new RecurringHelper(rrule, startTimestampUTC, sRRuleExceptions, sRecurringInfo);
				// Type 7 means not recurring, so the rule is emptied and dtend is used instead of
				// a duration.
				if (recurringHelper.m_iRecurrenceType == 7) //Not recurring
				{
					rrule = "";
				}
				else if (App.GetSdkVersion() >= 14 &&
						recurringHelper.m_iRecurrenceType != 0 &&
						recurringHelper.m_lRecurrenceEndDate != -1)
                {
                    //Use the time of day of the event end for the recurrence end date
                    Calendar scheduledUTCEndDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Keeps the recurrence end date's day but takes the time of day from the event
                    // end, all in UTC. Example: an end date at 00:00 UTC and an event ending at
                    // 10:30 UTC give 10:30 on that same day.
                    Calendar scheduledUTCStartDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    Calendar calFixedEndDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    scheduledUTCEndDateTime.setTimeInMillis(recurringHelper.m_lRecurrenceEndDate);
                    scheduledUTCStartDateTime.setTimeInMillis(endTimestampUTC);
                    calFixedEndDate.set(scheduledUTCEndDateTime.get(Calendar.YEAR), scheduledUTCEndDateTime.get(Calendar.MONTH), scheduledUTCEndDateTime.get(Calendar.DAY_OF_MONTH),
                            scheduledUTCStartDateTime.get(Calendar.HOUR_OF_DAY), scheduledUTCStartDateTime.get(Calendar.MINUTE), scheduledUTCStartDateTime.get(Calendar.SECOND));
                    calFixedEndDate.set(Calendar.MILLISECOND, 0);
                    recurringHelper.m_lRecurrenceEndDate = calFixedEndDate.getTimeInMillis();
                    rrule = recurringHelper.toRRule();
				}
				
				// Yearly-by-day rules are sent as monthly-by-day rules with a multiple of 12.
				// Example: interval 1 becomes 12, interval 2 becomes 24, and interval 0 is raised
				// to 12.
				if (recurringHelper.m_iRecurrenceType == 5) //Yearly by day
				{
					Log.d(TAG, "Adjusting yearly by day record to monthly by day with 12 interval");
					recurringHelper.m_iRecurrenceType = 3; //Monthly by day
					recurringHelper.m_iInterval = recurringHelper.m_iInterval * 12; 
					if(recurringHelper.m_iInterval < 12) recurringHelper.m_iInterval = 12;
					rrule = recurringHelper.toRRule();
				}
				
				// -1 means no alarm: hasAlarm is set to 0 and no reminder is written below.
				if (m_bSyncAlarms == false) alarm = -1;    //Do not add alarms
				Log.setLogStage(4);
    	    	// Events outside every synced category are not written, but the call still counts
    	    	// as a success.
    	    	if (!isCategorySyncable(sMultiCategories))
            	{
                	Log.d(TAG, "Not saving event, since not in syncable category (" + sCategory + ")");
                	bSuccess = true;
            	}
            	else
            	{
            		long lCalendarId = 0;
            		String sCalendarCategory = sCategory;
            		ContactsSync.ClxAccount account = null;
                	Log.setLogStage(5);
                	// The first category with an enabled account picks the calendar; uncategorized
                	// events use the empty-name mapping.
                	if (arrayCategories == null)
                	{
                		account = getAccountByCategory("");
                		if (account != null) lCalendarId = Integer.parseInt(account.sAccountType);
                	}
                	else
                	{
                		for (String category : arrayCategories)
                		{
                			account = getAccountByCategory(category);
                			if (account != null)
                			{
                				sCalendarCategory = category;
                				lCalendarId = Integer.parseInt(account.sAccountType);
                				break;
                			}
                		}
                	}
                	// No account-backed calendar was found: a calendar whose display name equals
                	// the category is used if one exists, else the unfiled calendar.
                	if (lCalendarId <= 0)
                	{
                		if (sCalendarCategory != null && !sCalendarCategory.equals(""))
                		{
                			if (mCalendarTableHaskMap == null) loadCalendarHashTable();
                			Integer calendarId = mCalendarTableHaskMap.get(sCalendarCategory);
                			if (calendarId != null) lCalendarId = calendarId.longValue();
                			else lCalendarId = m_lUnfiledAndroidCalendarId;
                		}
                		else lCalendarId = m_lUnfiledAndroidCalendarId;
                	}
                	
                	Log.setLogStage(6);
                    valuesAndroid.put("title", subject);
                    valuesAndroid.put("eventLocation", location);
                    valuesAndroid.put("description", notes);
                    // hasAlarm mirrors whether a reminder will be written below.
                    if (alarm < 0) valuesAndroid.put("hasAlarm", 0);
                    else           valuesAndroid.put("hasAlarm", 1);
                    String sEventTimezone = timezone; 
                    // All-day events are stored in UTC, matching the UTC midnight times computed
                    // below.
                    if (allDay == 1) sEventTimezone = "UTC"; 
                    valuesAndroid.put("eventTimezone", sEventTimezone);
                	Log.setLogStage(7);
                	valuesAndroid.put("allDay", allDay);
                	
                	long lStartTime = startTimestampUTC;
                	long lEndTime = endTimestampUTC;
                	// All-day start moves to UTC midnight, and the end becomes the midnight after
                	// the day that holds start plus duration. Example: a one-hour all-day CL event
                	// spans exactly one day; 25 hours spans two.
                	if (allDay == 1)
                	{
                		//All day events start and end at midnight UTC
                		if (lAllDayStartTime != 0) startTimestampUTC = lAllDayStartTime;
                		calUTC.setTimeInMillis(startTimestampUTC);
                		calUTC.set(Calendar.HOUR_OF_DAY, 0);
                		calUTC.set(Calendar.MINUTE, 0);
                		calUTC.set(Calendar.SECOND, 0);
                		calUTC.set(Calendar.MILLISECOND, 0);
                		lStartTime = calUTC.getTimeInMillis();
                		calUTC.setTimeInMillis(lStartTime + lDuration);
                		calUTC.add(Calendar.DAY_OF_MONTH, 1);
                		calUTC.set(Calendar.HOUR_OF_DAY, 0);
                		calUTC.set(Calendar.MINUTE, 0);
                		calUTC.set(Calendar.SECOND, 0);
                		calUTC.set(Calendar.MILLISECOND, 0);
                		lEndTime = calUTC.getTimeInMillis();
                	}
                	valuesAndroid.put("dtstart", lStartTime);
                	Log.setLogStage(8);
                	
                    // A rule of 2 characters or less is treated as none, and the event gets dtend
                    // instead of a duration.
                    if (rrule != null && rrule.length() > 2)
                    {
                    	// The provider stores the rule without its "RRULE:" prefix.
                    	if (rrule.startsWith("RRULE:")) rrule = rrule.substring(6);
                    	
		        		//Strip out any INTERVAL=1 flag
	        			int iIndex = rrule.indexOf(";INTERVAL=1;");
	        			// An interval of 1 is the default and is removed. Example:
	        			// "FREQ=DAILY;INTERVAL=1;COUNT=5" becomes "FREQ=DAILY;COUNT=5".
	        			// "INTERVAL=10" does not match either pattern and is kept.
	        			if (rrule.endsWith(";INTERVAL=1") || iIndex > 0) 
	        			{
	        				if (iIndex<0)
	        					rrule = rrule.substring(0, rrule.indexOf(";INTERVAL=1"));
	        				else
	        					rrule = rrule.substring(0, iIndex) + rrule.substring(iIndex + 11);
	        			}
		        		
		        		// All-day yearly rules get an explicit day and month from the UTC start.
		        		// Example: a start on day 15 of the third month appends
		        		// ";BYMONTHDAY=15;BYMONTH=3". nativeEventToContentValues strips both again
		        		// on import.
		        		if (rrule.indexOf("FREQ=YEARLY") >= 0 &&
		        			allDay == 1)
		        		{
		        			calUTC.setTimeInMillis(lStartTime);
		                    if (rrule.indexOf(";BYMONTHDAY=") < 0)
		                    {
			                    rrule = rrule + ";BYMONTHDAY=" + calUTC.get(Calendar.DAY_OF_MONTH);
		                    }
		                    if (rrule.indexOf(";BYMONTH=") < 0)
		                    {
		                    	rrule = rrule + ";BYMONTH=" + (calUTC.get(Calendar.MONTH) + 1);
		                    }
		        		}
		        		
                        // WKST is added only if absent; the import side removes it again.
                        if (rrule.indexOf("WKST=") < 0)
                        {
                            rrule = rrule + ";WKST=SU";
                        }
		        		
	                	valuesAndroid.put("rrule", rrule);
	                	android.util.Log.d(TAG, rrule);
	                	
                        String sDuration = null;
                        // Recurring events carry a duration instead of an end. Timed events that
                        // are not whole days use seconds: 90 minutes gives PT5400S. Otherwise
                        // whole days are counted, all-day events use their UTC day span from
                        // above, and the result is at least 1: an all-day CL event of 1 hour
                        // gives P1D.
                        if (allDay != 1 && (duration == 0 || (duration % 86400 != 0)))
                    	{
                            sDuration = "PT" + Long.toString(duration) + "S";
                    	} else {
                    		int nDays = (int)(duration / 86400);
                    		// All-day events count days from the UTC span computed above. Example:
                    		// a span from midnight to the midnight two days later gives P2D.
                    		if (allDay == 1) nDays = (int)((lEndTime - lStartTime) / 86400000L);
                    		if (nDays <= 0) nDays = 1;
                            sDuration = "P" + Long.toString(nDays) + "D";
                    	}
        				valuesAndroid.put("duration", sDuration);
                    	
                        // Recurring events normally carry a duration and no dtend; older SDKs also
                        // get dtend.
                        if (App.GetSdkVersion() < 14) //Older devices need dtend too
                        {
                        	valuesAndroid.put("dtend", lEndTime);
                        }
                        
                        // Queued so that processDeleteExceptions later writes its deleted
                        // instances to native.
                        m_arraySyncedRecurrings.add(lAutoId);
                    }
                    else
                    {
                    	valuesAndroid.put("dtend", lEndTime);
                    }
                    
                    //Exception to a recurring event, needs the parent native event
                    boolean bResult = true;
                    // An exception needs the parent's native id and sync id. Without a sync id the
                    // row is not saved here, though the call still returns true.
                    if (lParentAutoId != 0)
                    {
                        // Either map may have been cleared by initialize, so both are rebuilt when
                        // missing.
                        if (m_hashCLIdToAndroidId == null) buildAndroidIdToCLIdMap();
                        if (m_hashAndroidIdToSyncId == null) buildAndroidIdToSyncIdMap();
                        Long lParentAndroidId = m_hashCLIdToAndroidId.get(lParentAutoId);
                        if (lParentAndroidId != null) 
                        {
                        	String sParentSyncId = m_hashAndroidIdToSyncId.get(lParentAndroidId); 
                        	if (sParentSyncId == null) 
                        	{
                        		Log.d(TAG, "Not saving event, since exception and not syncing to Google");
                        		bResult = false;
                        	}
                        	else
                        	{
                                if (m_hashAndroidIdToRRule == null || m_hashAndroidIdToStartTime == null) buildAndroidIdToRRuleMap();
                                // The parent's rule and start come from the CL caches and locate
                                // the instance this exception replaces.
                                RecurringHelper exceptionRecurringHelper = new RecurringHelper(m_hashAndroidIdToRRule.get(lParentAndroidId), m_hashAndroidIdToStartTime.get(lParentAndroidId).longValue());
            					long lOriginalInstanceTime = exceptionRecurringHelper.getOriginalInstanceDate(lStartTime);
            					// 0 means the instance could not be matched, so the exception is
            					// not saved.
            					if (lOriginalInstanceTime == 0)
            					{
            						Log.d(TAG, "Not saving event, since exception and cannot get original instance date");
            						bResult = false;
            					}
            					else
            					{
            						Log.d(TAG, "Exception record: " + ClxSimpleDateFormat.formatCL(getContext(), lOriginalInstanceTime) + " (" + lOriginalInstanceTime + ") (" + sParentSyncId + ")");
	            					// From SDK 14 the parent is linked by native id and sync id;
	            					// older providers link by sync id alone.
	            					if (App.GetSdkVersion() >= 14)
	            					{
									    valuesAndroid.put(CalendarTable.ORIGINAL_EVENT, lParentAndroidId);
									    valuesAndroid.put("original_sync_id", sParentSyncId);
	    		            			valuesAndroid.put("originalInstanceTime", lOriginalInstanceTime);
	    		            			valuesAndroid.put("originalAllDay", allDay);
	            					}
	            					else
	            					{
									    valuesAndroid.put(CalendarTable.ORIGINAL_EVENT, sParentSyncId);
	    		            			valuesAndroid.put("originalInstanceTime", lOriginalInstanceTime);
	            					}
	            					bResult = true;
            					}
                        	}
                        }
                    }
                    
                    // Only new events are flagged as having attendee data and being organized by
                    // this device, and only where those columns exist.
                    if (App.GetSdkVersion() >= 14)
                    {
                        if (sSyncId == null ||
                    		sSyncId.length() == 0)
                    	{
                        	if (isField("hasAttendeeData"))
                    	    	valuesAndroid.put("hasAttendeeData", 1);
                        	if (isField("isOrganizer"))
                    	    	valuesAndroid.put("isOrganizer", 1);
                        }
                    }
                    
        		    if (App.GetSdkVersion() >= 14)
        		    {
                		// CL busy values map to provider availability: 0 to 1 (free), 1 to 2
                		// (tentative), 2 to 0 (busy). Other values write no availability.
                		switch(iFreeBusyStatus)
                		{
                		case 0:
            			    valuesAndroid.put("availability", 1);
                			break;
                		case 1:
            			    valuesAndroid.put("availability", 2);
                			break;
                		case 2:
            			    valuesAndroid.put("availability", 0);
                			break;
                		default:
                			break;
                		}
        		    }
                    
                	Log.setLogStage(9);
                    if (bResult)
                    {
                    	boolean bChanged = false;
                    	boolean bAdd = false;
                    	Log.setLogStage(10);
        		    	//Check to see if the event record exists in Android Db 
        		    	if (!Utility.isNullOrEmpty(sSyncId))
        		    	{
        		    		// Existence is checked with the native id passed in by the caller,
        		    		// while the update below addresses the row by the CL sync id.
        		    		Cursor record = getAndroidRecord(lAndroidId);
        		    		boolean bRecordExists = false;
        		    		if (record != null)
        		    		{
        		    			if (record.moveToFirst())
        		    			{
        		    				bRecordExists = true;
        		    				bChanged = isRecordChanged(record, valuesAndroid);
        		    			}
        		    			record.close();
        		    		}
        		    		// A link to a missing native row is dropped, so the event is inserted
        		    		// as new.
        		    		if (bRecordExists == false)
        		    		{
        		    			Log.d(TAG, "Record with this id does not exist, adding as new (" + sSyncId + ")");
        		    			sSyncId = null;
        		    		}
        		    	}
    					if (sSyncId == null ||
        		            sSyncId.length() <= 0)
    					{
    						bAdd = true;
    					}
    					else
    			        {
    			    	    int iUpdateCnt = 0;
    		    	    	// The native row is addressed by the sync id text appended to the
    		    	    	// events URI.
    		    	    	Uri uri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, sSyncId);
    		    	    	// An unchanged event gets no update call, so the count stays 0 and the
    		    	    	// branch below only logs it.
    		    	    	if (bChanged)
    		    	    	{
    		    	    		try
    		    	    		{
    		    	    			iUpdateCnt = m_ContentResolver.update(uri, valuesAndroid, null, null);
    		    	    			if (iUpdateCnt <= 0)
    		    	    			{
    		    	    				Log.d(TAG, "Unable to find record for update, searching for duplicate to update");
    		    	    				// When the linked row is gone, an unlinked native event
    		    	    				// with the same title, start and calendar is adopted. CL
    		    	    				// is relinked to it before the update is retried.
    		    	    				long lDuplicateId = findNativeDuplicate(valuesAndroid, lCalendarId);
    		    	    				if (lDuplicateId == 0)
    		    	    				{
    		    	    					Log.d(TAG, "No duplicate to update");
    		    	    				}
    		    	    				else
    		    	    				{
    		    	    					Log.d(TAG, "Found duplicate record to update");
    		    	    					ContentValues valuesCL = new ContentValues();
    		    	    					sSyncId = Long.toString(lDuplicateId);
    		    	    					valuesCL.put("id", sSyncId);
    		    	    					App.DB.updateEvent(lAutoId, valuesCL);
    		    	    					uri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, sSyncId);
    		    	    					iUpdateCnt = m_ContentResolver.update(uri, valuesAndroid, null, null);
    		    	    				}
    		    	    			}
    		    	    		} catch (IllegalArgumentException e)
    		    	    		{
    		    	    			Log.e(TAG, "syncRecordToAndroidDB() - update exception: ", e);
    		    	    			Log.logContentValues(valuesAndroid, "syncRecordToAndroidDB() update exception");
    		    	    			iUpdateCnt = 0;
    		    	    		}
    		    	    	}
    		    	    	
		    	    		// A zero count after a real change means the update failed, so the
		    	    		// event falls through to an insert.
		    	    		if (iUpdateCnt <= 0)
		    	    		{
		    	    			if (bChanged == false)
		    	    			{
        	            	    	Log.d(TAG, "Event not changed, ignoring update (" + subject + ")");
		    	    			}
		    	    			else
		    	    			{
		    	    				//Update failed so add as a new record
		    		    	    	Log.e(TAG, "failure updating Android Event id: " + sSyncId + "  title: " + subject);
		    		    	    	m_iFailed++;
		    		    	    	bAdd = true;
		    	    			}
		    	    		}
		    	    		else
		    	    		{
		    	    			m_iUpdated++;
    	            	    	Log.d(TAG, "Update event: " + subject + " (AndroidId: " + sSyncId +  ")");
		    	    		}
    			        }
    					
        		    	Log.setLogStage(11);
    				    if (bAdd)
    				    {
        	    			// The calendar is set only on insert, so updates never move an event
        	    			// to another calendar.
        	    			valuesAndroid.put("calendar_id", lCalendarId);
	    		    		Log.logContentValues(valuesAndroid, "syncRecordToAndroidDB()");

	        		    	Uri uri = CalendarTable.CONTENT_URI;
							// Events in the DJO calendar get a random sync id and are written
							// through the sync-adapter URI, which the provider requires for
							// setting sync columns.
							if (m_lDJOCalendarID == lCalendarId) 
							{
								valuesAndroid.put("_sync_id", UUID.randomUUID().toString());
								uri = getSyncAdapterUri(uri);
							}

							Uri eventUri = m_ContentResolver.insert(uri, valuesAndroid);
    	    		    	if(eventUri != null)
    	    		    	{
    		    	    		m_iAdded++;
		        		    	// The last path segment of the insert URI is the new native id; it
		        		    	// is written into the CL "id" column so later pushes update it.
		        		    	sSyncId = eventUri.getLastPathSegment();
		        		    	// store the native id in the CL record
    	    		        	if (sSyncId != null)
    	    		        	{
			        		    	ContentValues valuesCL = new ContentValues();
	     	    		        	valuesCL.put("id", sSyncId);
	     	    		        	Uri clUri = ContentUris.withAppendedId(Events.CONTENT_URI, autoId);
	     	    		        	if (App.DB.update(clUri, valuesCL, null, null) <= 0)
	     	    		        	{
		   		    	    			Log.e(TAG, "id in CL table was NOT updated for " + subject);
	    	    		        	}
    	    		        	}
	    	    			    Log.d(TAG, "Add event: " + subject + " (AndroidId: " + sSyncId +  ")");
    	    		    	}
    	    		    	else
    	    		    	{
    		    	    		m_iFailed++;
    	    		    	}
    			        }
    				    
	                	Log.setLogStage(12);
                    	// The CRC is computed from the native row as it now stands, using the same
                    	// conversion as the import. When the insert failed the sync id is null, so
                    	// parseLong throws and the outer catch returns false.
                    	long lNativeEventCrc = getNativeEventCRC(Long.parseLong(sSyncId), lCalendarId, autoId);
                		App.DB.updateEventId(autoId, lNativeEventCrc, values);
  		            	boolean bUpdateAlert = false; //Set to true if the alarm in native differs
  		            	// The reminder is rewritten only when its minutes differ from the CL
  		            	// alarm. A missing reminder reads as 0.
  		            	if (alarm >= 0 && sSyncId != null && sSyncId.length() > 0)
  		            	{
  		            		long lOldAlert = getFirstReminderMinutes(Long.parseLong(sSyncId));
  		            		if (lOldAlert != alarm) 
  		            		{
  		            			Log.d(TAG, "Alarm changed: " + lOldAlert + " vs " + alarm);
  		            			bUpdateAlert = true;
  		            		}
  		            	}
  		            	// A reminder is written after an add, a change or a differing alarm, and
  		            	// never when alarms are off (-1).
  		            	if ((bAdd || bChanged || bUpdateAlert) && 
                		    alarm >= 0 &&
                		    sSyncId != null && sSyncId.length() > 0)
                		{
                			Log.d(TAG, "Adding reminder to event");
                			addReminderToEvent(Long.parseLong(sSyncId), alarm);
  		            	}
						bSuccess = true;
                    }
                    else
                    {
                    	// Reached when an exception row cannot be linked to its parent; the skip
                    	// counts as success.
                    	Log.d(TAG,"syncRecordToAndroidDB() ignoring record, unable to save (need sync id?)");
                		bSuccess = true;
                    }
            	}
            }
	    } catch (Exception e)
	    {
	    	Log.e(TAG, "syncRecordToAndroidDB(" + lAutoId + ", " + lAndroidId + ")", e);
	    	bSuccess = false;
	    }
        if (cursor != null) cursor.close();
    	Log.setLogStage(0);

        return bSuccess;
	}
	
	
	// **************************************************************************************
    // * @brief     Removes a name/value pair from an RRule, string search is case sensitive
    // * @param     rrule - Input string
    // * @param     flag - String to search for 
    // * @return    string with name/value pair removed
    // **************************************************************************************
	protected String removeRRuleFlag(String rrule, String flag)
	{		
		// The flag is normalized to ";NAME=" before the search. Example:
		// "RRULE:FREQ=WEEKLY;WKST=SU;INTERVAL=1" with "WKST" gives "RRULE:FREQ=WEEKLY;INTERVAL=1".
		// The match must start after index 0, and a rule without the flag is returned unchanged.
		int iFlagIndex   = 0;     
		int iColonIndex  = 0;
		
		//Prepend a ';' if missing
		if (!flag.startsWith(";")) flag = ";" + flag;
		//Append a trailing '=' if missing
		if (!flag.endsWith("=")) flag = flag + "=";
		
		//Search for the flag
		iFlagIndex = rrule.indexOf(flag);
		
		//flag found?
		if (iFlagIndex > 0)
		{
			// The value runs to the next ';', or to the end of the rule when there is none.
			iColonIndex = rrule.indexOf(";", iFlagIndex + 1);
			if (iColonIndex < 0 )
			{   //flag is at the end of the rrule line
				rrule = rrule.substring(0, iFlagIndex);
			}
			else
			{   //flag is in the middle of the rrule line, join the parts 
				rrule = rrule.substring(0, iFlagIndex) + rrule.substring(iColonIndex);
			}
		}
		
		return rrule;
	}

	/**
	 * Called from main sync after all synchronized ids are processed
	 * Deletes CL events linked to a native event that were not synced from native
	 */
    protected void processAndroidDeletes()
    {
        // The CL ids to delete are collected first, and the deletes run after the id cursor is
        // closed.
        ArrayList<Long>  arrayItemsToDelete = new ArrayList<Long>();
        String[]         sFields = {"subject", "startTimestampUTC", "_id"}; 
        String[]         sSelectionArgs = {"0"}; 
        Cursor           cursor = null;
        long             lAutoId = 0;
        long             lAndroidId = 0;
        Date             startDate = null;
        boolean          bAllItems = false;

        Log.d(TAG, "processAndroidDeletes()");
        
        // A null table, which processAndroidEvents leaves after an error, or a pending cancel
        // skips deletion entirely.
        if (m_hashSyncedIds != null && !m_bCancel)
        {
            if (m_hashSyncedIds.size() > 0)
            {
                cursor = App.DB.getEventIds();
                if (cursor != null)
                {
                	for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
                	{
                        lAutoId     = cursor.getLong(0);
                        lAndroidId  = cursor.getLong(1);
                	    // Only CL events linked to a native event (non-zero native id) and not
                	    // seen during this import are deleted. CL-only events are never touched
                	    // here.
                	    if (lAutoId != 0 &&
                	        m_hashSyncedIds.get(lAutoId)  == null &&
                	        lAndroidId != 0
                	       )
                	    {
                	        arrayItemsToDelete.add(lAutoId);
                	    }
                	}
                    cursor.close();
                }
                
                if (m_hashSyncedIds.size() / 2 < 0) bAllItems = true;
                if (bAllItems)
                {
                	Log.d(TAG, "Large number of deletes, dumping ids");
                	Enumeration<Long> e = m_hashSyncedIds.keys();
                	int iIndex = 0;
                	while (e.hasMoreElements() == true)
                	{ 
                		Log.d(TAG, "Synced id #" + iIndex++ + ": " + e.nextElement());
                	} 
                }
                
                //Log which records are being deleted 
                String sDebug = null;
                int iIndex = 0;
                int iCount = arrayItemsToDelete.size();
                // Subjects and start dates are looked up for logging only, and only the first five
                // deletes are named in the log.
                for (iIndex = 0; iIndex < iCount; iIndex++) 
                {
                	lAutoId = arrayItemsToDelete.get(iIndex);
	        		if (Log.isEnabled()) 
	        		{
	        			sDebug = "";
	        			sSelectionArgs[0] = Long.toString(lAutoId);
	        			cursor = App.DB.getEvents(sFields, "_id=?", sSelectionArgs, null);
	        			if (cursor != null)
	        			{
	        				if (cursor.moveToFirst())
	        				{
	    	                	startDate = new Date(cursor.getLong(1));
	    	                	sDebug = cursor.getString(0) + " [" + startDate.toString() + "]";
	        				}
	                        cursor.close();
	        			}
	        		}
                	if (iIndex < 5 || bAllItems) Log.d(TAG, "Deleting id " + lAutoId + " (" + sDebug + ")");
                	else if (iIndex == 5) Log.d(TAG, "Deleting more...");
                	// Each delete goes through App.DB with the auto id; the count logged
                	// afterwards is the number of ids processed.
                	App.DB.deleteEvent(lAutoId);
                }
                Log.d(TAG, "processAndroidDeletes() deleted " + iIndex + " records");
            }
            else
            {
                Log.d(TAG, "processAndroidEvents() - WARNING!! Skipping delete phase, since no records in Android would cause entire db to be deleted");
            }
        }
    }
    
	/**
	 * Returns the original instance times of the parent's native exception rows, in ascending
	 * order. The list is empty when the parent has no sync id. Exception rows are matched by both
	 * native id and sync id on SDK 14 and later, and by sync id alone before that.
	 */
	protected ArrayList<Long> getExceptions(long lAndroidId, String sParentRecordSyncId)
	{
        ArrayList<Long>  arrayExceptionDates = new ArrayList<Long>();
	    String[]         sFields = {"originalInstanceTime"}; 
        String           sWhere = "";
        String[]         sSelectionArgs = null; 
        Cursor           cursor = null;
        
        if (sParentRecordSyncId != null && 
            sParentRecordSyncId.length() > 0)
        {
        	if (App.GetSdkVersion() >= 14)
        	{
	            sWhere = CalendarTable.ORIGINAL_EVENT + "=? AND original_sync_id=?";
		        sSelectionArgs = new String[]{Long.toString(lAndroidId), sParentRecordSyncId}; 
        	}
        	else
        	{
	            sWhere = CalendarTable.ORIGINAL_EVENT + "=?";
	            sSelectionArgs = new String[]{sParentRecordSyncId}; 
        	}
	        
	        cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, sFields, sWhere, sSelectionArgs, "originalInstanceTime");
            if (cursor != null)
            {
                for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
                {
                	arrayExceptionDates.add(cursor.getLong(0));
                }
                cursor.close();
            }
        }
        
        return arrayExceptionDates;
	}
	
    /**
     * Caches the upper-case names of the provider's event columns, so isField can switch features
     * on only where a column exists.
     */
    protected void buildFieldMap() 
    {
        Cursor cursor = null;
        int iTotal = 0;
        String[] args = new String[]{"1"};
        int iIndex = 0;
        
        try
        {
            m_hashAndroidCalendarFields = new Hashtable<String, Boolean>();
            
            try
            {
                // Querying a single id is enough, because the cursor's column names do not depend
                // on its rows.
                cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, null,  
                    "_id=?", 
                    args,
                null);
            } catch(Exception e)
            {
            }
            
            // If that query threw or returned null, all events are queried just to read the column
            // names.
            if (cursor == null)  //Fall back to querying all events
            {
                cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, null, 
                                                 null,
                                                 null,
                                                 null);
            }
            
            if (cursor != null) 
            {
            	iTotal = cursor.getColumnCount();
                for (iIndex = 0; iIndex < iTotal; iIndex++) 
                {
                	m_hashAndroidCalendarFields.put(cursor.getColumnName(iIndex).toUpperCase(), true);
                } 
                cursor.close();
                cursor = null;
            }
        } 
        catch(Exception e) 
        {
            Log.e(TAG, "buildFieldMap()", e);
        }
        if (cursor != null) cursor.close();
    }
    
    /**
     * The match is case-insensitive. An empty table is rebuilt on each call, so a provider that
     * returned no columns is asked again.
     */
    protected boolean isField(String sName)
    {
    	boolean bResult = false;
    	if (m_hashAndroidCalendarFields == null || 
    		m_hashAndroidCalendarFields.size() == 0) buildFieldMap();
    	if (m_hashAndroidCalendarFields != null) bResult = m_hashAndroidCalendarFields.containsKey(sName.toUpperCase());
	    return bResult;
    }
    
    /**
     * Logs the event count of every calendar, skipping rows marked deleted where the column
     * exists. It does nothing unless logging is enabled.
     */
    protected void logCalendarCounts()
	{
		Cursor cursor = null;
		String[] selectionArgs = null;
		String sSelection = null;
		
		if (Log.isEnabled())
		{
			try
			{
		    	Log.d(TAG, "logCalendarCounts()");
	            if (isField("deleted"))
	            {
			        selectionArgs = new String[]{"0", "0"}; 
		            sSelection = "calendar_id=? AND deleted=?";
	            }
	            else
	            {
			        selectionArgs = new String[]{"0"}; 
			        sSelection = "calendar_id=?";
	            }
	            ArrayList<AndroidAccount> accountIds = getCalendarAccounts(m_Context, false);
	            int accountCnt = accountIds == null?0:accountIds.size();
	    		for (int iAccount = 0; iAccount < accountCnt; iAccount++)
			    {
	    			AndroidAccount accountItem = accountIds.get(iAccount);
		            // The first argument is overwritten for each calendar while the deleted
		            // argument stays "0".
		            selectionArgs[0] = Long.toString(accountItem.m_lID);
			    	cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, 
		                            new String[] {"_id"}, 
		                                    sSelection,
		                                    selectionArgs,
		                                    null);
		            if (cursor != null)
		            {
		                int iResult = cursor.getCount();
		                Log.d(TAG, "Account: " + accountItem.m_sDisplayName + " [" + accountItem.m_lID + "] " + iResult + " records");
		                cursor.close();
		                cursor = null;
		            }
			    }
			} catch(Exception e)
			{
				Log.e(TAG, "logCalendarCounts()");
			}
		}
        if (cursor != null) cursor.close();
	}
    
    /**
     * Creates delete exceptions in native for exception dates of recurring items synced from CL
     */
    protected void processDeleteExceptions()
    {
        // Column order in this projection sets the indexes read below: 0 exception dates, 1 start,
        // 3 subject, 5 end and 6 all-day.
        String[]  sFields = {"exceptionDates", "startTimestampUTC", "rrule", "subject", "_id", "endTimestampUTC", "allDay"}; 
        Calendar  nativeStartTime = Calendar.getInstance();
        Calendar  nativeEndTime = Calendar.getInstance();
        Calendar  recurringDateOnly = Calendar.getInstance();
        Calendar  instanceTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Cursor    cursor = null;
        long      lCLEndTimeStamp = 0;
        boolean   bAllDay = false;
        
    	try
    	{
    		int iCount = m_arraySyncedRecurrings.size();
        	Log.d(TAG, "processDeleteExceptions() processing " + iCount + " records");
    		if (iCount > 0)
    		{
        		// Both id maps are rebuilt so events inserted earlier in this push are found with
        		// their new native ids.
        		buildAndroidIdToCLIdMap();
        		buildAndroidIdToSyncIdMap();
    		}
    		
    		for (int iIndex = 0; iIndex < iCount; iIndex++)
    		{
    			long lAutoId = m_arraySyncedRecurrings.get(iIndex);
    			
    			//We need to know the lAndroidId to get the exceptions
    			Long lAndroidId = m_hashCLIdToAndroidId.get(lAutoId);
    			// Events without a native id or sync id are skipped; a later run handles them once
    			// the provider has assigned a sync id.
    			if (lAndroidId == null) //If unable to get android id, skip this record
    			{
        			Log.d(TAG, "processDeleteExceptions() - Failed to find android id for autoid: " + lAutoId);
        			continue;
    			}

    			String sSyncId = m_hashAndroidIdToSyncId.get(lAndroidId);
	            if (sSyncId == null ||
	                sSyncId.length() <= 0)
	            {
	            	Log.d(TAG, "processDeleteExceptions() - Unable to find sync id, record may not have synced yet");
	            	continue;
	            }
	            
	            // The exception rows are written to the calendar that holds the parent.
	            long lAndroidCalendarId = m_hashAndroidIdToCalendarId.get(lAndroidId).longValue();
	            String sExceptionDates = null;
	            String sAppointmentSubject = null;
	            long lCLStartDate = 0;
                cursor = App.DB.getEvent(lAutoId, sFields);
                if (cursor != null) 
                {
                    if (cursor.moveToFirst()) //If records are found
                	{
                    	sExceptionDates = cursor.getString(0);
                		lCLStartDate = cursor.getLong(1);
                		sAppointmentSubject = cursor.getString(3);
                		lCLEndTimeStamp = cursor.getLong(5);
                		bAllDay = cursor.getLong(6) == 1;
                	}
                    cursor.close();
	                cursor = null;
                }
                
    	        // Nothing to write when the CL event has no exception dates.
    	        if (sExceptionDates == null || sExceptionDates.length() <= 0)
    	        {
    	        	Log.d(TAG, "processDeleteExceptions() - No exception dates to set");
    	        	continue;
    	        }
    	        
        		RecurringHelper recurringHelper = new RecurringHelper();
        		recurringHelper.parseExceptions(sExceptionDates);
        		nativeStartTime.setTimeInMillis(lCLStartDate);
        		nativeEndTime.setTimeInMillis(lCLEndTimeStamp);
        		
                //Get list of all the exception deletes already in native for the current parent
        		ArrayList<Long> arrayExceptionDates = getExceptions(lAndroidId, sSyncId);
        		// Exception instance times already in native; new ones are compared against these
        		// so no duplicate is added.
        		int iExistingCount = arrayExceptionDates.size();
        		long lDurationTimestamp = lCLEndTimeStamp - lCLStartDate;
        		int iExceptionCount = recurringHelper.getExceptionCount();
	            for (int recIndex = 0; recIndex < iExceptionCount; recIndex++)
	            {
	            	//Use the date of the exception with the time of the parent
    		        instanceTime.setTimeInMillis(recurringHelper.getException(recIndex));
    		        // The date is read in UTC from the CL exception and combined with the parent's
    		        // start time of day in the default zone. Example: an exception dated day 10
    		        // for a parent starting at 09:00 gives day 10 at 09:00 local.
    		        recurringDateOnly.set(instanceTime.get(Calendar.YEAR), instanceTime.get(Calendar.MONTH), instanceTime.get(Calendar.DAY_OF_MONTH),
    		        		nativeStartTime.get(Calendar.HOUR_OF_DAY), nativeStartTime.get(Calendar.MINUTE), nativeStartTime.get(Calendar.SECOND));
    		        recurringDateOnly.set(Calendar.MILLISECOND, 0);
    		        long lInstanceTime = recurringDateOnly.getTimeInMillis();

    		        boolean bExceptionFound = false;
    		        // A match needs equal milliseconds, so an existing exception at a different
    		        // time of day counts as missing.
    		        for (int iJdx = 0; iJdx < iExistingCount; iJdx++)
    		        {
    		        	if (lInstanceTime == arrayExceptionDates.get(iJdx))
    		        		bExceptionFound = true;
    		        }
    		    	if (!bExceptionFound)
                    {
    		    		// All-day exceptions start at UTC midnight, and their span is the number
    		    		// of days of the parent, at least 1.
    		    		if (bAllDay)
    		    		{
    		    			//Force all day exceptions to midnight UTC
    		    			instanceTime.set(recurringDateOnly.get(Calendar.YEAR), recurringDateOnly.get(Calendar.MONTH), recurringDateOnly.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    		    			instanceTime.set(Calendar.MILLISECOND, 0);
        		            lInstanceTime = instanceTime.getTimeInMillis();
        		            
                            int daysActivity = 1;
        		        	while (nativeEndTime.getTimeInMillis() < nativeStartTime.getTimeInMillis())
        		        	{
        		        		nativeEndTime.add(Calendar.DAY_OF_MONTH, 1);
        		        		daysActivity++;
        		        	}
                            instanceTime.add(Calendar.DAY_OF_MONTH, daysActivity);
    		        		lDurationTimestamp = instanceTime.getTimeInMillis() - lInstanceTime;
    		    		}
            		    // Each exception is a canceled row that points at the parent instance it
            		    // hides.
            		    ContentValues exceptionValues = new ContentValues();
        		        exceptionValues.put("originalInstanceTime", lInstanceTime);
        		        if (App.GetSdkVersion() < 14)
        		        {
        		        	exceptionValues.put(CalendarTable.ORIGINAL_EVENT, sSyncId);
        		        }
        		        else
        		        {
        		        	exceptionValues.put(CalendarTable.ORIGINAL_EVENT, lAndroidId);
        		        	exceptionValues.put("original_sync_id", sSyncId);
        		        }
    				    exceptionValues.put("eventStatus", 2L); //Canceled
    				    exceptionValues.put("dtstart", lInstanceTime);
    				    exceptionValues.put("title", sAppointmentSubject);
    				    // The end is the instance start plus the parent's duration, or plus the
    				    // day span for all-day events.
    				    exceptionValues.put("dtend", lInstanceTime + lDurationTimestamp);
    				    exceptionValues.put("calendar_id", lAndroidCalendarId);
                        if (bAllDay) exceptionValues.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
                        else         exceptionValues.put("eventTimezone", TimeZone.getDefault().getID());
        				exceptionValues.put("allDay", bAllDay ? 1L : 0L);
    				    if (App.GetSdkVersion() >= 14)
    				    {
                        	if (isField("hasAttendeeData"))
                    	    	exceptionValues.put("hasAttendeeData", 1);
                        	if (isField("isOrganizer"))
                    	    	exceptionValues.put("isOrganizer", 1);
    				        exceptionValues.put("original_id", lAndroidId);
                            // If it's an all day event, Android requires original_all_day value to not be NULL
                            if (bAllDay) exceptionValues.put("originalAllDay", 1);
    				    }
    				    Uri uri = CalendarTable.CONTENT_URI;
    					// Rows in the DJO calendar get a random sync id and go through the
    					// sync-adapter URI, as in syncRecordToAndroidDB.
    					if (m_lDJOCalendarID == lAndroidCalendarId) 
    					{
    						exceptionValues.put("_sync_id", UUID.randomUUID().toString());
    						uri = getSyncAdapterUri(uri);
    					}
    				    Log.d(TAG, "Creating delete exception: " + sAppointmentSubject + " on " + new Date(lInstanceTime).toString());
    				    m_ContentResolver.insert(uri, exceptionValues);
                    }
	            }
    		}
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "processDeleteExceptions()", e);
    	}
        if (cursor != null) cursor.close();
    }

    /**
     * Creates the delete exceptions in native for a recurring record
     * @param lAutoId - CL Autoid of parent record in CL
     * @param lAndroidId - Native Android id of the PARENT record 
     */
	public void syncDeleteExceptionsToAndroidDB(long lAutoId, long lAndroidId)
	{
		if (!hasPermissions())
        {
            Log.d(TAG, "syncDeleteExceptionsToAndroidDB() failed, permissions required (READ_CALENDAR, WRITE_CALENDAR)");
            return;
        }
		
        // Ensures the recurring-id list exists before the id is queued.
        initialize();
		
		//Set the value in the list of autoids that we need to sync delete exceptions for
		m_arraySyncedRecurrings.add(lAutoId);
		
		processDeleteExceptions();
	}

    /**
     * Check to see if ANY category has a calendar account id set
     * @return true if there is a cal account id set for any category
     */
    protected boolean isAnyCategoryAccountSet()
    {
        // True when at least one category has a calendar id greater than 0.
        String[] selectionArgs = new String[] { "0"};
        boolean bResult = false;
        
        Cursor cursor = App.DB.getCategoryCursor("accountCalendarId>?", selectionArgs);
    	if (cursor != null)
    	{
    		if (cursor.getCount() > 0) bResult = true;
        	cursor.close();
		}
    	
        return bResult;
    }
    
    /**
     * Ignored while no sync runs, so a stale request cannot pause the next one.
     */
    public void pauseSync(long lMilliseconds)
    {
    	if (m_bSyncing)
    		m_lPauseTime = lMilliseconds;
    }
    
    /**
     * If a pause was requested, ends any open transactions, sleeps, then restarts them
     */
    protected void checkPause()
    {
    	try
    	{
	    	// The pause is one-shot: it is reset after the sleep, and later checks run straight
	    	// through.
	    	if (m_lPauseTime > 0)
	    	{
	    		Log.d(TAG, "Pausing");
	    		if (App.DB.inTransaction()) App.DB.logTransactionInfos();
	    		
	    		int iTransactionCnt = 0;
	    		ArrayList<String> arrayLogStages = new ArrayList<String>();
	    		// Every open App.DB transaction is ended and its info saved, so the database is
	    		// not held during the sleep.
	    		while (App.DB.inTransaction())
	    		{
	    			arrayLogStages.add(App.DB.getTransactionInfo());
	    			iTransactionCnt++;
	    			App.DB.endTransaction();
		    		Log.d(TAG, "Ending transaction");
	    		}
	    		Thread.sleep(m_lPauseTime);
	    		m_lPauseTime = 0;
	    		int iIndex = 0;
	    		// As many transactions are reopened as were ended, using the saved info in the
	    		// order they were ended.
	    		while (iTransactionCnt > 0)
	    		{
	    			App.DB.beginTransaction(arrayLogStages.get(iIndex));
	    			iTransactionCnt--;
	    			iIndex++;
	    		}
	    		Log.d(TAG, "Unpausing");
	    	}
    	}
    	catch (InterruptedException e)
    	{
    		Log.e(TAG, "checkPause()", e);
    	}
    }
    
    /**
     * Will convert an ISO-8601 Duration string to it's millisecond value
     * @param sDuration - An ISO-8601 Duration String
     * @return - Millisecond value for the duration
     */
    public static long convertISO8601Duration(String sDuration)
    {
    	// Returns milliseconds, counting a month as 30 days and a year as 365.25 days. Example:
    	// "P1DT2H" gives 86400 + 7200 = 93600 seconds, or 93,600,000 ms. Weeks ("W") add nothing,
    	// and a designator with no digits before it makes parseInt throw.
    	long lResult = 0;
    	
    	char C = 0;
    	int nYears = 0;
    	int nMonths = 0;
    	int nDays = 0;
    	int nHours= 0;
    	int nMins = 0;
    	int nSecs = 0;
    	String sValue = "";
    	boolean bPeriod = false; //P = Years, Months, Days
    	boolean bTime = false;   //T = is Time Section starting with Hours
    	int iStrLen = sDuration.length();
    	
    	for (int nIndex = 0; nIndex < iStrLen; nIndex++)
    	{
    		C = sDuration.charAt(nIndex);
    		// 'P' starts the date part and 'T' the time part, so 'M' means months before 'T' and
    		// minutes after it.
    		if (C == 'P' && bPeriod == false)
    		{
    			sValue = "";
    			bPeriod = true;
    			bTime = false;
    		}
    		else if (C == 'T' && bTime == false)
    		{
    			sValue = "";
    			bPeriod = false;
    			bTime = true;
    		}
    		else if (Utility.isNumber(C) || C == '.' || C == '-')
    		{
    			// Digits, '.' and '-' are collected until a designator letter applies them.
    			sValue += C;
    		}
    		else if (bPeriod) 
    		{
    			// Each designator consumes the collected digits and clears them for the next
    			// value.
    			switch (C)
    			{
    				case 'Y':
    					nYears = Integer.parseInt(sValue);
    					break;
    				case 'M':
    					nMonths = Integer.parseInt(sValue);
    					break;
    				case 'D':
    					nDays = Integer.parseInt(sValue);
    					break;
    				case 'S':
    					nSecs = Integer.parseInt(sValue);
    					break;
    			}
    			sValue = "";
    		}
    		else if (bTime) 
    		{
    			switch (C)
    			{
    				case 'H':
    					nHours = Integer.parseInt(sValue);
    					break;
    				case 'M':
    					nMins = Integer.parseInt(sValue);
    					break;
    				case 'S':
    					nSecs = Integer.parseInt(sValue);
    					break;
    			}
    			sValue = "";
    		}
    	}
    	
    	// Days, hours, minutes and seconds are summed in whole seconds; months and years are added
    	// after, then everything is scaled to milliseconds.
    	lResult = (nDays * 60 * 60 * 24) + (nHours * 60 * 60) + (nMins * 60) + nSecs;
    	if (nMonths != 0) lResult += (long)(nMonths * 30 * 60 * 60 * 24); 
    	if (nYears != 0) lResult = (long)(lResult + nYears * 365.25 * 60.0 * 60.0 * 24.0); 
    	lResult = lResult * 1000; //Convert to milliseconds 
    	
    	return lResult;
    }
    
    public static boolean createDJOCalendar(Context context)
    {
        Uri     uri          = null;
        long    lCalendarId  = 0;
    	ContentValues values = new ContentValues();
    	
    	if (!DejaLink.isDJOCalendarAccountSupported()) return false;
    	
	    try
	    {
			CalendarTable.updateUris();

			String  sApplicationTitle = context.getString(R.string.app_name);
	        String  sAndroidIdName    = AccountHelper.getAccountType(context); 
	        ContentResolver cr = context.getContentResolver();
	        // An existing DJO calendar is never duplicated; the method returns false instead.
	        lCalendarId = getDJOCalendarId(context);
	        if (lCalendarId >= 0)
	        {
	        	Log.d(TAG, "createDJOCalendar() - Calendar already exists (" + lCalendarId + ")");
	        	return false;
	        }
            // Inserting with the sync-adapter parameters lets the app set the account columns of
            // its own calendar.
            Uri calSyncUri = CalendarTable.CALENDARS_URI.buildUpon().appendQueryParameter(CalendarTable.SYNC_ACCOUNT, sApplicationTitle)
	                        .appendQueryParameter(CalendarTable.SYNC_ACCOUNT_TYPE, sAndroidIdName)
	                        .appendQueryParameter(CalendarTable.CALLER_IS_SYNCADAPTER, "true")
	                        .build();

        	values.put("name", context.getString(R.string.app_name));
	        values.put(CalendarTable.DISPLAY_NAME, context.getString(R.string.app_name));
	        values.put("ownerAccount", context.getString(R.string.app_name));
	        values.put(CalendarTable.SYNC_ACCOUNT, sApplicationTitle);
	        values.put(CalendarTable.SYNC_ACCOUNT_TYPE, sAndroidIdName);
	        values.put(CalendarTable.VISIBLE, 1);
	        values.put("sync_events", 1);
	        values.put(CalendarTable.MAX_REMINDERS, 1);
	        // The DJO calendar gets owner access and a color picked at random by Categories.
	        values.put(CalendarTable.ACCESS_LEVEL, Long.valueOf(CalendarTable.CAL_ACCESS_OWNER));
	        values.put(CalendarTable.COLOR, Categories.getColorByIndex(Categories.getRandomColorIndex()));
	        values.put(CalendarTable.TIMEZONE, TimeZone.getDefault().getID());

	        uri = cr.insert(calSyncUri, values);
	    } 
	    catch (Exception e)
	    {
	        Log.e(TAG, "createDJOCalendar()", e);
	        return false;
	    }
	    if (uri != null)
	    {
		    Log.d(TAG, "createDJOCalendar() - Created calendar (" + uri.toString() + ")");
	    }
	    else
	    {
	    	Log.d(TAG, "createDJOCalendar() failed");
	    }
	    
	    // Returns true once the insert ran, even if it returned null; false means unsupported,
	    // already present or an exception.
	    return true;
    }
    
    /**
     * Returns the id of the calendar owned by the app's account name and type, or -1 when the
     * feature is unsupported, no such calendar exists or the query throws.
     */
    public static long getDJOCalendarId(Context context)
    {
    	if (!DejaLink.isDJOCalendarAccountSupported()) return -1;
    	long lResult = -1;
    	try
    	{
			CalendarTable.updateUris();

	        String sApplicationTitle = context.getString(R.string.app_name);
	        String sAndroidIdName    = AccountHelper.getAccountType(context); 
	        ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            String selection = CalendarTable.SYNC_ACCOUNT + "=? AND " + CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
            String[] selectionArgs = new String[] {sApplicationTitle, sAndroidIdName};
            cursor = cr.query(CalendarTable.CALENDARS_URI, new String[] { "_id" }, selection, selectionArgs, null);
            if (cursor != null) 
        	{
    	        if (cursor.moveToFirst()) 
	        	{
	                lResult = cursor.getLong(0);
	            }
    	        cursor.close();
        	}
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "getDJOCalendarId()", e);
    	}
    	
    	return lResult;
    }
    
    /**
	 * Returns a Uri with proper query parameters to allow sync adapter to have rights to update calendar
	 * @param uri A Uri - usually CONTENT_URI
	 * @return
	 */
	protected Uri getSyncAdapterUri(Uri uri) 
	{
        // Adds the account name, the account type and the sync-adapter flag, which the calendar
        // provider requires before it accepts writes to sync-only columns such as _sync_id.
        String sApplicationTitle = m_Context.getString(R.string.app_name);
        String sAndroidIdName = AccountHelper.getAccountType(m_Context); 
	    return uri.buildUpon().appendQueryParameter(CalendarTable.SYNC_ACCOUNT, sApplicationTitle)
	                        .appendQueryParameter(CalendarTable.SYNC_ACCOUNT_TYPE, sAndroidIdName)
	                        .appendQueryParameter(CalendarTable.CALLER_IS_SYNCADAPTER, "true")
	                        .build();
	}
	
    /**
     * Fills a ContentValues with the CL event data from a native event cursor
     * @param cursor
     * @param lCalendarId
     * @param lAndroidId
     * @param lCLId
     * @return
     */
    protected ContentValues nativeEventToContentValues(Cursor cursor, long lCalendarId, long lAndroidId, long lCLId)
	{
        Calendar calLocal = Calendar.getInstance();
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String title = cursor.getString(2);
        String sComment = cursor.getString(6);
        String sLocation = cursor.getString(7);
        long lStartTimestampUTC = cursor.getLong(3);
        long lEndTimestampUTC = cursor.getLong(4);
        int iAllDay = cursor.getInt(5);
        String sDuration = cursor.getString(14);
        String sSyncId = cursor.getString(21);
        
        //Compute end time from duration if missing
        if (lEndTimestampUTC == 0 && sDuration != null && sDuration.length() > 0 && sDuration.startsWith("P"))
        {
        	// Rows that carry a duration and no end get their end from the duration. Example:
        	// start plus "PT3600S" ends one hour later.
        	lEndTimestampUTC = convertISO8601Duration(sDuration) + lStartTimestampUTC;
        }
        // An all-day span loses its last day, unless that would end before the start. A native
        // one-day event from midnight to midnight thus ends at its start.
        if (iAllDay == 1)
        {
        	long lEnd = lEndTimestampUTC - 86400000;
        	if (lEnd >= lStartTimestampUTC) lEndTimestampUTC = lEnd;
        }
        // The extra hour gives the all-day CL form, a one-hour event on its last day;
        // syncRecordToAndroidDB turns that back into a full-day span.
        if (iAllDay == 1) lEndTimestampUTC += 3600000;
        if (lEndTimestampUTC < lStartTimestampUTC) lEndTimestampUTC = lStartTimestampUTC;
        
        // The alarm is read only when the event has one and alarm sync is on; otherwise it is -1.
        long lAlarm = (cursor.getInt(13) == 1 && m_bSyncAlarms) ? getFirstReminderMinutes(lAndroidId) : -1;
        String sTimeZone = cursor.getString(15);
        String sEventTimeZone = cursor.getString(16);
        // An all-day event that starts at UTC midnight is treated as a UTC date, whatever zone it
        // lists.
        if (iAllDay == 1)
        {
        	calUTC.setTimeInMillis(lStartTimestampUTC);
        	if (calUTC.get(Calendar.HOUR_OF_DAY) == 0 && calUTC.get(Calendar.MINUTE) == 0 && calUTC.get(Calendar.SECOND) == 0)
        	{
        		sTimeZone = "UTC";
        		sEventTimeZone = "UTC";
        	}
        }
        if (iAllDay == 1 && (sEventTimeZone == null || sEventTimeZone.length() == 0)) sEventTimeZone = "UTC";
        
        // Zone preference: the event's own zone, then UTC for all-day events, then the calendar
        // zone column, then the device default.
        TimeZone timeZone;
        if (sEventTimeZone != null && sEventTimeZone.length() > 0) timeZone = TimeZone.getTimeZone(sEventTimeZone);
        else if (iAllDay == 1) timeZone = TimeZone.getTimeZone("UTC");
        else if (sTimeZone != null && sTimeZone.length() > 0) timeZone = TimeZone.getTimeZone(sTimeZone);
        else timeZone = TimeZone.getDefault();
        calLocal.setTimeZone(timeZone);
        
        String sRRULE = ClSqlDatabase.trimString(cursor.getString(8));
        if (sRRULE != null && sRRULE.length() > 1)
        {
        	//Make sure the rule has an INTERVAL and no WKST
        	String sTemp = "RRULE:" + sRRULE;
        	// An explicit INTERVAL=1 is inserted after the FREQ part. Example:
        	// "FREQ=WEEKLY;BYDAY=MO;WKST=SU" becomes "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO" once
        	// WKST is removed.
        	if (sTemp.indexOf(";INTERVAL") < 0)
        	{
        		// Without FREQ the interval goes at the very start; with FREQ as the last part it
        		// is appended.
        		int iFreqIndex = sTemp.indexOf("FREQ=");
        		int iInsertIndex = iFreqIndex >= 0 ? sTemp.indexOf(";", iFreqIndex) : 0;
        		if (iInsertIndex >= 0)
        			sTemp = sTemp.substring(0, iInsertIndex) + ";INTERVAL=1" + sTemp.substring(iInsertIndex);
        		else
        			sTemp = sTemp + ";INTERVAL=1";
        	}
        	sRRULE = removeRRuleFlag(sTemp, ";WKST=");
        	// Yearly rules drop the month-day and month parts that the push adds for all-day
        	// events.
        	if (sRRULE.indexOf("FREQ=YEARLY") > 0)
        	{
        		sRRULE = removeRRuleFlag(removeRRuleFlag(sRRULE, ";BYMONTHDAY="), ";BYMONTH=");
        	}
        }
        
        boolean bOneShot = false; //True if CL has a non recurring rule for this event
        long lStartTime = lStartTimestampUTC;
        // A native event without a rule whose CL rule is type 7 is a one-shot. For it, the CL rule
        // and exceptions are left untouched.
        if (sRRULE == null || sRRULE.length() == 0)
        {
        	if (m_hashAndroidIdToRRule == null) buildAndroidIdToCLIdMap();
        	String sCLRRule = m_hashAndroidIdToRRule.get(lAndroidId);
        	if (sCLRRule != null && sCLRRule.trim().length() > 0)
        	{
        		bOneShot = new RecurringHelper(sCLRRule, lStartTime, null, "").m_iRecurrenceType == 7;
        	}
        }
        
        String sExceptions = null;
        // Native exception rows are converted to dates in the event zone and merged with the CL
        // exceptions; dates already present are not added twice.
        if (!bOneShot && sRRULE != null && sRRULE.length() > 0)
        {
        	if (m_hashAndroidIdToExceptionDates == null) buildAndroidIdToCLIdMap();
        	ArrayList<Long> arrayExceptionDates = getExceptions(lAndroidId, sSyncId);
        	String sCLExceptions = m_hashAndroidIdToExceptionDates.get(lAndroidId);
        	RecurringHelper recurringHelper = new RecurringHelper(sRRULE, lStartTime, sCLExceptions, "");
        	int iCount = arrayExceptionDates.size();
        	for (int iIndex = 0; iIndex < iCount; iIndex++)
        	{
        		long lDateOnly = Utility.getDateOnly(arrayExceptionDates.get(iIndex).longValue(), sEventTimeZone);
        		if (!recurringHelper.isException(lDateOnly)) recurringHelper.addException(lDateOnly);
        	}
        	sExceptions = recurringHelper.getExceptions();
        	sRRULE = recurringHelper.toRRule();
        }
        
        // The output uses CL column names. recordType and id link the row to this native event.
        ContentValues values = new ContentValues();
        values.put("recordType", Short.valueOf((short)2));
        values.put("id", lAndroidId);
        values.put("subject", title);
        values.put("note", sComment);
        values.put("location", sLocation);
        if (m_bSyncAlarms) values.put("droidAlarm", lAlarm);
        // Provider availability maps to CL busy values: 0 to 2, 1 to 0, 2 to 1. Other values leave
        // busyStatus out.
        if (App.GetSdkVersion() >= 14)
        {
        	switch ((int)cursor.getLong(22)) //availability
        	{
        	case 0:
        		values.put("busyStatus", 2);
        		break;
        	case 1:
        		values.put("busyStatus", 0);
        		break;
        	case 2:
        		values.put("busyStatus", 1);
        		break;
        	default:
        		break;
        	}
        }
        // All-day start and end are converted through Utility into untimed UTC dates.
        if (iAllDay == 1)
        {
        	calLocal.setTimeInMillis(lStartTime);
        	long lStartGMT = Utility.DateToGMT(calLocal, false);
        	calLocal.setTimeInMillis(lEndTimestampUTC);
        	long lEndGMT = Utility.DateToGMT(calLocal, false);
        	lStartTime = Utility.verifyUntimedDateInUTC(lStartGMT);
        	lEndTimestampUTC = Utility.verifyUntimedDateInUTC(lEndGMT);
        }
        values.put("allDay", iAllDay);
        values.put("startTimestampUTC", lStartTime);
        values.put("endTimestampUTC", lEndTimestampUTC);
        // Local timestamps add the zone's offset at each instant, so a daylight-saving change
        // between start and end is reflected.
        values.put("startTimestampLocal", lStartTime + timeZone.getOffset(lStartTime));
        values.put("endTimestampLocal", lEndTimestampUTC + timeZone.getOffset(lEndTimestampUTC));
        if (!bOneShot)
        {
        	values.put("rrule", sRRULE);
        	values.put("exceptionDates", sExceptions);
        }
        values.put("eventTZ", sEventTimeZone);
        values.put("rruleTZ", sEventTimeZone);
        if (sEventTimeZone != null && sEventTimeZone.length() > 0)
        {
        	values.put("eventTZInfo", Events.getTimeZoneInfo(m_Context, TimeZone.getTimeZone(sEventTimeZone)));
        }
        // Only events not yet in CL get a category, taken from the calendar they live in.
        if (lCLId <= 0)
        {
        	String sCategory = getCategoryForAndroidCalendar(lCalendarId);
        	if (sCategory != null)
        	{
        		values.put("clxcategory", sCategory);
        		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
        	}
        }
        return values;
	}
    
    /**
     * Returns the CRC of the native row after the same conversion the import uses, or 0 when the
     * row is missing. The push stores this value as the CL version, which the import compares on
     * the next read.
     */
    protected long getNativeEventCRC(long lAndroidId, long lCalendarId, long lCLId)
    {
    	String[] selectionArgs = {Long.toString(lAndroidId)};
    	Cursor cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, "_id=?", selectionArgs, null);
    	long lCrc = 0;
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			lCrc = ClSqlDatabase.calculateCRC(nativeEventToContentValues(cursor, lCalendarId, lAndroidId, lCLId));
    		}
    		cursor.close();
    	}
    	return lCrc;
    }
    
    /**
     * Returns a cursor positioned on the native event, or null if it does not exist
     */
    protected Cursor getAndroidRecord(long lAndroidId)
    {
    	// Rows marked deleted are excluded where the provider has the column.
    	ArrayList<String> arraySelection = new ArrayList<String>();
    	String sSelection = "_id=?";
    	arraySelection.add(Long.toString(lAndroidId));
    	if (isField("deleted"))
    	{
    		sSelection += " AND deleted=?";
    		arraySelection.add("0");
    	}
    	Cursor cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, sSelection,
    			(String[])arraySelection.toArray(new String[arraySelection.size()]), null);
    	// A cursor is returned only when it is positioned on a row, so callers need only test for
    	// null.
    	if (cursor != null && !cursor.moveToFirst())
    	{
    		cursor.close();
    		cursor = null;
    	}
    	return cursor;
    }
    
    /**
     * Null or an empty cursor both count as deleted.
     */
    protected boolean isRecordDeleted(Cursor cursor)
    {
    	return cursor == null || !cursor.moveToFirst();
    }
    
    protected boolean isRecordChanged(long lAndroidId, ContentValues values)
    {
    	Cursor record = getAndroidRecord(lAndroidId);
    	boolean bChanged = true;
    	if (record != null)
    	{
    		// hasAlarm and the event zone are ignored when comparing, so only the remaining
    		// columns decide whether the row changed.
    		HashMap<String, Boolean> hashIgnore = new HashMap<String, Boolean>();
    		hashIgnore.put("hasAlarm", true);
    		hashIgnore.put("eventTimezone", true);
    		bChanged = ClSqlDatabase.isRecordChanged(record, values, hashIgnore);
    		record.close();
    	}
    	return bChanged;
    }
    
    /**
     * A null or empty cursor counts as changed.
     */
    protected boolean isRecordChanged(Cursor cursor, ContentValues values)
    {
    	boolean bChanged = true;
    	if (cursor != null && cursor.moveToFirst())
    	{
    		HashMap<String, Boolean> hashIgnore = new HashMap<String, Boolean>();
    		hashIgnore.put("hasAlarm", true);
    		hashIgnore.put("eventTimezone", true);
    		bChanged = ClSqlDatabase.isRecordChanged(cursor, values, hashIgnore);
    	}
    	return bChanged;
    }
    
    /**
     * Finds a native event with the same title, start and calendar that is not linked to a CL record
     * @return native id, 0 if none found
     */
    protected long findNativeDuplicate(ContentValues values, long lCalendarId)
    {
    	// Native ids already linked to a CL event are skipped, so an event is never adopted twice.
    	if (m_hashAndroidIdToCLId == null) buildAndroidIdToCLIdMap();
    	String sTitle = values.containsKey("title") ? values.getAsString("title") : null;
    	long lStart = values.containsKey("dtstart") ? values.getAsLong("dtstart").longValue() : 0;
    	long lResult = 0;
    	int iCount = 0;
    	String[] selectionArgs = new String[] { sTitle, Long.toString(lStart), Long.toString(lCalendarId) };
    	Log.d(TAG, "Selection: title=? AND dtstart=? AND calendar_id=?, SelectionArgs: " + Utility.arrayToString(selectionArgs, ";"));
    	Cursor cursor = m_ContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray,
    			"title=? AND dtstart=? AND calendar_id=?", selectionArgs, null);
    	if (cursor != null)
    	{
    		boolean bMoreItems = cursor.moveToFirst();
    		iCount = cursor.getCount();
    		for (; bMoreItems; bMoreItems = cursor.moveToNext())
    		{
    			long lId = cursor.getLong(0);
    			// The first unlinked match is returned; 0 means none was found.
    			if (m_hashAndroidIdToCLId == null || !m_hashAndroidIdToCLId.containsKey(lId))
    			{
    				lResult = lId;
    				break;
    			}
    		}
    		cursor.close();
    	}
    	Log.d(TAG, "findNativeDuplicate() found " + iCount + " potential matches, using id: " + lResult);
    	if (iCount == 0) Log.logUri(CalendarTable.CONTENT_URI, m_ContentResolver, null);
    	return lResult;
    }
	
    private Context getContext()
    {
        return m_Context;
    }
    
    private boolean hasPermissions()
    {
        // Checked once per instance: a permission granted later is seen only by a new instance.
        if (m_iPermissionsAvailable == -1)
        {
            m_iPermissionsAvailable = App.hasPermission(getContext(),
            		new String[] {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}) ? 1 : 0;
        }
        
        return m_iPermissionsAvailable == 1;
    }
}
