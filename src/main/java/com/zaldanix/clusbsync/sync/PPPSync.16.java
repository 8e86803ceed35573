package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Helper;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPPSync 
{
    private Context m_cContext = null;
    private Hashtable<String,Long> m_mapTempIDToAutoIDD = null;
    private int m_iUseOneCategoryForAllConduits = 0; // 0=unknown, 1=one category for all conduits, -1=not
    protected Hashtable<Long,Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long,Boolean>();

	// used in isUserLabelDefault()
    private HashMap<String,Boolean> m_hashDefaultUserLabels = null;

    /**
     *  isUserLabelDefault()
     *  true if the user name passed in matches one of the default user labels (user field 1 to 20).
     *  @param sUserName
     *  @return true if the label is a default user label, otherwise false
     */
    private boolean isUserLabelDefault(String sUserName)
    {
    	boolean bRet = false;
    	
    	// Null or empty names are never default labels.
    	if(sUserName != null && sUserName.length() != 0)
    	{
    		// load up a map of the default values to allow for quicker lookups for every field on every record synced
    		if(m_hashDefaultUserLabels == null)
    		{
    			// Built once per instance from the localized R.string.user_field format for fields
    			// 1 to 20. getContext() must be set before the first non-empty call.
    			m_hashDefaultUserLabels = new HashMap<String,Boolean>();
    			String sKey = getContext().getString(R.string.user_field);
    			for(int i = 1; i <= 20; i++)
    			{
    				String sVal = Utility.getString(sKey, Integer.toString(i));
    				m_hashDefaultUserLabels.put(sVal, true);
    			}
    		}
    			
    		// if we tried to load the default values, lookup this user name
    		if(m_hashDefaultUserLabels != null)
    		{
    			if(m_hashDefaultUserLabels.containsKey(sUserName))
    				return true; // is default
    		}
		}
    	
    	return bRet;
    }

    /**
     *  Reads the "wirelessDisplayNamePC" preference once: if the PC display name contains "palm"
     *  then one category for all conduits is not used.
     *  @return false if turned off, otherwise true
     */
    public boolean useOneCategoryForAllConduits()
    {
    	// if we have not read this config value yet re-read
    	if(m_iUseOneCategoryForAllConduits == 0)
    	{
    		// If App.DB is null the state stays 0, so this call returns true and the next call
    		// reads the preference again.
    		if(App.DB != null)
    		{
	    		// a Palm PC does not use one category for all conduits
	    		String sPC = App.DB.getPrefStr("wirelessDisplayNamePC", null);
	    		// The match is case-insensitive and anywhere in the name, so "Palm Desktop" and
	    		// "MYPALM" both turn it off.
	    		if(sPC != null && sPC.toLowerCase().indexOf("palm") >= 0)
	    			m_iUseOneCategoryForAllConduits = -1;
	    		else
	    			m_iUseOneCategoryForAllConduits = 1;
    		}
    	}
    	
    	if(m_iUseOneCategoryForAllConduits == -1)
    		return false;
    	return true;
    }

    /**
     * Overrides the cached value, so the preference is no longer read on later calls.
     */
    public void setUseOneCategoryForAllConduits(boolean b)
    {
    	if(b)
    		m_iUseOneCategoryForAllConduits = 1;
    	else
    		m_iUseOneCategoryForAllConduits = -1;
    }

    /**
     *  Schedules a restart of the wireless sync.
     */
    private void restartWirelessSyncService()
    {
    	Log.d("PPPSync", "restartWirelessSyncService()");
    	DejaLink.scheduleRestartWirelessSync(m_cContext);
    }
    
    /**
     *  addChangedLinkedContactIds()
     *  @param sLinkIds a ";" delimited list of contact ids. Ex. "2;45;2;187"
     */
    protected void addChangedLinkedContactIds(String sLinkIds)
    {
    	// Duplicate ids collapse into one hashtable key, so "2;45;2" updates contact 2 once. A
    	// non-numeric entry makes Long.parseLong throw NumberFormatException, and ids before it in
    	// the list are already recorded.
    	String[] vetIds = CL_Tables.listToArray(sLinkIds, ";");
    	if(vetIds != null)
    	{
	    	int size = vetIds.length;
	    	for(int i = 0; i < size; i++)
	    		m_hashChangedLinkedContactIds.put(Long.parseLong(vetIds[i]), true);
    	}
    }

    /**
     *  updateChangedLinkedContactIds()
     *  For all the recorded contact ids updated during this sync session update the "hasHistory" field.
     *  See: addChangedLinkedContactIds() 
     */
    protected void updateChangedLinkedContactIds()
    {
    	Log.d("PPPSync", "updateChangedLinkedContactIds() START");
    	Map.Entry<Long,Boolean> me;
    	ContentValues valuesLink = new ContentValues();
    	int cntTransaction = 0;
    	int cnt = 0;

		// A transaction is opened and closed even when no contacts were recorded.
		App.DB.beginTransaction("updateChangedLinkedContactIds()");
    	// cnt counts processed contacts for the closing log line. cntTransaction limits each
    	// transaction to 20 updates.
    	for(Iterator<Map.Entry<Long,Boolean>> it=m_hashChangedLinkedContactIds.entrySet().iterator() ; it.hasNext() ; cnt++)
    	{
    		// commit the transaction every 20 contacts
    		if(cntTransaction >= 20)
    		{
    			cntTransaction = 0;
    			App.DB.endTransaction();
    			App.DB.beginTransaction("updateChangedLinkedContactIds()");
    		}
    		cntTransaction++;
    		
    		me = it.next();
    		// get the hasHistory value for each contact
    		valuesLink.put("hasHistory", (Integer)Record.hasHistory(m_cContext, me.getKey()));
    		App.DB.updateContact(me.getKey(), valuesLink);
    	}
    	App.DB.endTransaction();
   		// Cleared only after the last transaction ends, so the set does not carry over into the
   		// next sync session.
   		m_hashChangedLinkedContactIds.clear();
    	Log.d("PPPSync", "updateChangedLinkedContactIds() END (" + cnt + " contacts)");
    }

    /**
     *  addTempMapping()
     *  Maps a temporary ID sent to the desktop to the autoid assigned by the local database.
     *  @param sPPPID the temp ID previously sent to the desktop for this new record.
     *  @param lAutoID the autoid assigned by the database when saving this new record
     */
    protected void addTempMapping(String sPPPID, long lAutoID)
    {
    	// The map is created lazily. A repeated temp ID replaces the earlier autoid. Hashtable
    	// throws NullPointerException on a null sPPPID.
    	if(m_mapTempIDToAutoIDD == null)
    		m_mapTempIDToAutoIDD = new Hashtable<String, Long>();
    	m_mapTempIDToAutoIDD.put(sPPPID, lAutoID);
    }

	/**
	 *  getAttachmentsJSON()
	 *  @param iItemId unique ID of the item to get attachments for
	 *  @param iMasterId unique ID for the master item
	 *  @return a string with a JSON array of objects. One per attachment associated with the item, or "" if none
	 */
	protected String getAttachmentsJSON(int iItemId, long iMasterId)
	{
		if(App.DB == null)
			return "";

		// A new formatter per call keeps no formatter state between calls.
		final SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		@SuppressWarnings("unused")
		ContentValues values = new ContentValues();

		// Example: a modified time of 0 is written as "1970-01-01 00:00:00".
		myDateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // modified dates are written in UTC
		// Get the list of attachments for the item and add a JSON object for each one
		Cursor cursor = App.DB.getAttachments(iItemId, iMasterId);
		JSONArray arrayAttachments = null;
		if(cursor != null)
		{
			JSONObject attachmentObject;
			for(boolean blnExists = cursor.moveToFirst(); blnExists; blnExists = cursor.moveToNext())
			{
				// Cursor columns 2 to 4 are not read; sLocation is read but not written to the
				// object.
				long iAttachmentId   = cursor.getLong(0);
				String sFilePathDB   = cursor.getString(1);
				String sLocation     = cursor.getString(5);
				long lModifiedTime   = cursor.getLong(6);
				long lSize           = cursor.getLong(7);
				long lCRC            = cursor.getLong(8);
				long lMasterAutoID   = cursor.getLong(9);

				// if this is the first attachment then create the array
				if(arrayAttachments == null)
					arrayAttachments = new JSONArray();
				
				try {
					attachmentObject = new JSONObject();
					attachmentObject.put("id", iAttachmentId);
					attachmentObject.put("name", sFilePathDB);
					attachmentObject.put("modified", myDateFormat.format(lModifiedTime));
					attachmentObject.put("size", lSize);
					attachmentObject.put("crc", lCRC);
					attachmentObject.put("masterid", lMasterAutoID);
					arrayAttachments.put(attachmentObject);
				} catch (JSONException e) {
					Log.e("PPPSync", "getAttachmentsJSON()", e);
				}
			}
			cursor.close();
		}
		if(arrayAttachments != null)
			return arrayAttachments.toString();

		// "" also covers a null cursor and a cursor with no rows.
		return ""; // return empty string vs. null
	}

    private Context getContext()
    {
    	return m_cContext;
    }

    /**
     *  normalizeCategoryForWifi()
     *  Take a category field prepared for the database and prepare it for the PC by protecting any commas in the names.
     *  @param sCategory is a delimited list like ";Commute;airport - bwi;Business Customer;"
     *  @return the list without leading and trailing ";", with "," replaced by "\u201a" and ";" replaced by ","
     */
    private String normalizeCategoryForWifi(String sCategory)
    {
    	if(sCategory != null)
    	{
    		// Only one leading and one trailing ";" are removed, so ";;A;;" keeps an empty entry
    		// at each end.
    		if(sCategory.startsWith(";") == true)
    			sCategory = sCategory.substring(1);

    		if(sCategory.endsWith(";") == true)
    			sCategory = sCategory.substring(0, sCategory.length() - 1);
    		
    		sCategory = sCategory.replace(",", "\u201a"); // protect commas inside names
    		sCategory = sCategory.replace(";", ",");

    	}
    	
    	return sCategory;
    }
    
    /**
     *  normalizeCategoryFromPC()
     *  Take a comma separated category list from the desktop and make it a semicolon separated list.
     *  @param sCategory is a delimited list like "Commute,airport - bwi,Business Customer"
     *  @return a delimited list like "Commute;airport - bwi;Business Customer"
     */
    private String normalizeCategoryFromPC(String sCategory)
    {
    	// Null or empty input is returned unchanged, without removing duplicates or normalizing.
    	if(sCategory != null && sCategory.length() != 0)
    	{
    		// Reverse of normalizeCategoryForWifi(): separators are turned back into ";" before
    		// U+201A becomes ",", so restored commas stay inside names and are not read as
    		// separators.
    		sCategory = sCategory.replace(",", ";");
    		sCategory = sCategory.replace("\u201a", ","); // restore commas inside names

    		// remove all duplicate categories
    		sCategory = Categories.removeDuplicates(sCategory);
    		// normalize the category list
    		sCategory = Categories.getNormalizedCategoryList(sCategory);
    	}
    	
    	return sCategory;
    }
    
    /** 
     *  setAllowDedupeToRecordsThisSync()
     *  Sets whether deduping to records is allowed this sync.
     */
    public void setAllowDedupeToRecordsThisSync(boolean b)
    {
    	Log.d("PPPSync", "setAllowDedupeToRecordsThisSync(" + b + ")");
    	m_bAllowDedupeToRecordsThisSync = b;
    }
    
    /**
     * Defaults to false each time a PPPSync is created.
     */
    private boolean m_bAllowDedupeToRecordsThisSync = false;
    
    public static interface PPPSyncCallback
    {
    	/**
    	 *  Reports what stage the sync process is on.
    	 *  @param iStage is a number representing the stage of the sync process.
    	 *  @param iTotalCalls is the total number of calls.
    	 */
    	public void onStage(int iStage, int iTotalCalls);
    	
    	public void onComplete();
    }
    
    public static class RepeatInfo
    {
    	public static final int REPEATTYPE_NONE    = 0;
    	public static final int REPEATTYPE_DAILY   = 1;
    	public static final int REPEATTYPE_WEEKLY  = 2;
    	public static final int REPEATTYPE_MONTHLY = 3;
    	public static final int REPEATTYPE_YEARLY  = 4;
    	public static final int REPEATTYPE_CUSTOM  = 5;

    	public static final int DAYMASK_EVERYDAY   = 0;
    	public static final int DAYMASK_WEEKDAYS   = 1;
    	public static final int DAYMASK_WEEKEND    = 2;
    	public static final int DAYMASK_SUNDAY     = 3;
    	public static final int DAYMASK_MONDAY     = 4;
    	public static final int DAYMASK_TUESDAY    = 5;
    	public static final int DAYMASK_WEDNESDAY  = 6;
    	public static final int DAYMASK_THURSDAY   = 7;
    	public static final int DAYMASK_FRIDAY     = 8;
    	public static final int DAYMASK_SATURDAY   = 9;

    	public int m_iRepeat = 0;       // 0-Not repeating, 1-Daily, 2-weekly, 3-monthly, 4-yearly, 5-custom
    	public int m_iInterval = 0;
    	public int m_iDayMask = 0;      // 0-all, 1-MF, 2-SS, 3-S,4-M,5-T,6,W,7-T,8,F,9,S
    	public int m_iDayOfMonth = 0;   // 1-31
    	public int m_iDayOccur = 0;
    	public int m_iDayType = 0;
    	public int m_iMonth = 0;        // 0,1,...
    	public int m_iOccurs = 0;
    	public int m_iReptEndOpt = 2;
    	public String m_sRepeatEnd = null;
    	/** m_sRepeatExceptions is a tab separated list of exception dates. See: toExceptionDates() */
    	public String m_sRepeatExceptions = null;
    	public long m_lRepeatStart = 0;
    	public String m_sOrigDate = null;
    	public String m_sParentId = null;
    	public int m_iReptDayOpt = 0;
    	
    	/** 
    	 *  toRRule()
    	 *  takes the CLUSB fields and puts them into a RFC 2445 RRULE format.
    	 *  @return if m_iRepeat was REPEATTYPE_NONE then null otherwise a string in RRULE format
    	 *    like "FREQ=DAILY;INTERVAL=1;UNTIL=20071112;BYDAY=MO,TU,WE,TH,FR" or
    	 *    like "FREQ=DAILY;INTERVAL=1;COUNT=10"
    	 */
    	public String toRRule()
    	{
    		if(m_iRepeat == REPEATTYPE_NONE)
    			return null;

    		// RecurringHelper recurrence types: 1-daily, 2-weekly, 3-monthly by weekday, 4-monthly by date,
    		// 5-yearly by weekday, 6-yearly by date, 7-custom
    		int iRecurFreq = 0;
    		int iByDay     = 0;
    		int iRecurDayOfWeek = 0;
    		
    		switch(m_iRepeat)
		    {
		    	case REPEATTYPE_DAILY:
		    		// Weekdays-only daily repeats become weekly on Monday to Friday: bits
		    		// 2+4+8+16+32 = 62.
		    		if(m_iReptDayOpt == 2)
		    		{ // only weekdays, so make it a weekly recurrence
						iRecurFreq = 2;
						iRecurDayOfWeek = 62; // monday to friday
		    		}
		    		else
		    			iRecurFreq = 1;
		    		break;

		    	case REPEATTYPE_WEEKLY:
		    		iRecurFreq = 2;
		    		// The weekly day mask is passed through unconverted, matching parseRRule(),
		    		// which stores the raw RecurringHelper bits for weekly repeats.
		    		iRecurDayOfWeek = m_iDayMask;
		    		break;
		    		
		    	case REPEATTYPE_MONTHLY:
		    		if(m_iReptDayOpt == 1)
    		    	{
		    			iRecurFreq = 3;
			    		iByDay     = m_iDayOccur;
			    		iRecurDayOfWeek = convertDayMaskToAndroid(m_iDayMask);
    		    	}
    		    	else
    		    	{
    					iRecurFreq = 4;
    		    	}
		    		
		    		break;
		    		
		    	case REPEATTYPE_YEARLY:
		    		if(m_iReptDayOpt == 1)
		    		{
			    		iRecurFreq = 5;
			    		iByDay     = m_iDayOccur;
			    		iRecurDayOfWeek = convertDayMaskToAndroid(m_iDayMask);

		    		}
		    		else
		    		{
		    			iRecurFreq = 6;
		    		}
		    		
		    		break;

		    	case REPEATTYPE_CUSTOM:
		    		iRecurFreq = 7;
		    		break;
		    }

    		// RRULE requires an interval value but sometimes it may not be set so default to 1
    		int iInterval = m_iInterval;
    		if(iInterval < 1)
    			iInterval = 1;
    		
    		// -1 means no end date. A non-empty m_sRepeatEnd is parsed with Helper.ConvertDate
    		// format 2.
    		long lRecurDateEnd = -1; // end never is the default
    		if(m_sRepeatEnd != null && m_sRepeatEnd.length() > 0)
        		lRecurDateEnd = Helper.ConvertDate(m_sRepeatEnd, 2, true).getTime();

    		RecurringHelper rec = new RecurringHelper(iRecurFreq, m_lRepeatStart, lRecurDateEnd, iInterval, iRecurDayOfWeek, iByDay, null);
    		return rec.toRRule();
    	}
    	
    	/**
    	 *  parseRRule()
    	 *  Updates the internal fields to match the RRULE string passed in.
    	 *  @param sRRule is a string in the format like "FREQ=DAILY;INTERVAL=1;UNTIL=20071112;BYDAY=MO,TU,WE,TH,FR" or
    	 *    like "FREQ=DAILY;INTERVAL=1;COUNT=10"
    	 *  @param lStartDate is the recurring start date in msec
    	 *  @param sEndDate is the end date passed on to RecurringHelper
    	 *  @param sExDate is the recurrence exception datetime values like "20120802,20120828"
    	 *  @param bGMT if true the start date is read in the UTC timezone
    	 */
    	public void parseRRule(String sRRule, long lStartDate, String sEndDate, String sExDate, boolean bGMT)
    	{
        	Calendar cal = null;
        	
        	if(bGMT)
	        	cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        else
	        	cal = Calendar.getInstance();
	        
	        cal.setTimeInMillis(lStartDate);
	        
    		// convert the rrule into a recurring repeat helper
    		RecurringHelper rec = new RecurringHelper(sRRule, lStartDate, sEndDate, sExDate);
		    switch(rec.m_iRecurrenceType)
		    {
		    	// An empty rule returns before the interval, end date and exceptions are touched,
		    	// so they keep their previous values.
		    	case 0: // empty repeat
		    		m_iRepeat = 0;
		    		return;
		    		
		    	case 1: // daily
		    		m_iRepeat = 1;
		    		m_iReptDayOpt = 1;
		    		break;
		    	case 2: // weekly
		    		m_iRepeat = 2;
		    		m_iReptDayOpt = 0;
			    	m_iDayMask    = rec.m_iDayOfWeek;
		    		break;
		    	case 3: // monthly by weekday
					m_iRepeat    = 3;
					m_iReptDayOpt = 1;
					m_iDayMask    = convertDayMaskToPC(rec.m_iDayOfWeek);
					m_iDayOccur  = rec.m_iByDay;
		    		break;
		    	case 4: // monthly by date
		    		m_iRepeat    = 3;
					m_iReptDayOpt = 0;  
		    		break;
		    	case 5: // yearly by weekday
					m_iRepeat     = 4;
					m_iReptDayOpt = 1;
					m_iDayMask    = convertDayMaskToPC(rec.m_iDayOfWeek);
					m_iDayOccur   = rec.m_iByDay;
					// Calendar.MONTH is zero-based (January = 0), which matches the "0,1,..."
					// convention of m_iMonth. The month comes from the start date, read in UTC
					// when bGMT is true.
					m_iMonth = cal.get(Calendar.MONTH);
		    		break;
		    		
		    	case 6: // yearly by date in month
		    		m_iRepeat = 4;
		    		m_iReptDayOpt = 0;
		    		// set the day of the month and the month from the start date
		    		m_iDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		    		m_iMonth = cal.get(Calendar.MONTH);
		    		break;
		    }
		    m_iInterval = rec.m_iInterval;
		    if(m_iInterval < 1)
		    	m_iInterval = 1;
		    
		    // m_sRepeatEnd is only assigned when the rule has an end, so with no end it keeps
		    // whatever value it held before.
		    if(rec.m_lRecurrenceEndDate != -1)
		    	m_sRepeatEnd = Helper.ConvertDate(new Date(rec.m_lRecurrenceEndDate), 3, true);

		    // add the exceptions as a tab separated list
   			int iCntExceptions = rec.getExceptionCount(); 
   			// Exceptions are joined by tabs: two exceptions give "A\tB", each formatted with
   			// Helper.ConvertDate format 3. With none the field is reset to null, not "".
   			if(iCntExceptions > 0)
   			{
   				m_sRepeatExceptions = "";
   				String sException = "";
   	    		for(int i = 0; i < iCntExceptions; i++)
   	    		{
   	    			if(i > 0)
   	    				m_sRepeatExceptions += "\t";
   	    			long lException = rec.getException(i);
   	    			sException = Helper.ConvertDate(new Date(lException), 3, true);
   	    			m_sRepeatExceptions += sException;
   	    		}
   			}
   			else
   				m_sRepeatExceptions = null;
		}
    	
    	public String toExceptionDates()
    	{
    		RecurringHelper rec = new RecurringHelper();
    		if(m_sRepeatExceptions != null && m_sRepeatExceptions.length() > 0)
			{
				// Trimming first keeps a leading or trailing tab from producing an empty first or
				// last entry.
				String[] vetExceptionFirst = m_sRepeatExceptions.trim().split("\t");
				int iCntExceptions = 0;
				if(vetExceptionFirst != null)
					iCntExceptions = vetExceptionFirst.length;
	    		for(int i = 0; i < iCntExceptions; i++)
	    			rec.addException(vetExceptionFirst[i]);
	    		return rec.getExceptions();
			}
    		
    		// Null when there are no exceptions, matching what parseRRule() stores.
    		return null;
    	}
    	
    	/**
    	 *  convertDayMaskToAndroid()
    	 *  Converts a DAYMASK_* value to the bit values used by RecurringHelper.
    	 *  @param iDayMask an integer containing an encoded value of days to include. Either a DAYMASK_* as defined in this file or another value
    	 *  @return a integer in the format defined by RecurringHelper with bit values for each day of the week.
    	 */
    	private int convertDayMaskToAndroid(int iDayMask)
    	{
    	  	// Maps DAYMASK_* codes to bits Sunday = 1 through Saturday = 64. All seven days is
    	  	// 127; weekdays are 62, Monday to Friday. Values outside 0-9 pass through unchanged.
    	  	switch(iDayMask)
			{
    	  		case DAYMASK_EVERYDAY:  iDayMask = 127; break;
    	  		case DAYMASK_WEEKDAYS:  iDayMask = 62; break;
    	  		case DAYMASK_WEEKEND:   iDayMask = 65; break; // sunday (1) and saturday (64)
    	  		case DAYMASK_SUNDAY:    iDayMask = 1;  break;
    	  		case DAYMASK_MONDAY:    iDayMask = 2;  break;
    	  		case DAYMASK_TUESDAY:   iDayMask = 4;  break;
    	  		case DAYMASK_WEDNESDAY: iDayMask = 8;  break;
    	  		case DAYMASK_THURSDAY:  iDayMask = 16; break;
    	  		case DAYMASK_FRIDAY:    iDayMask = 32; break;
    	  		case DAYMASK_SATURDAY:  iDayMask = 64; break;
			}

    	  	return iDayMask;
    	}
    	
    	/**
    	 *  convertDayMaskToPC()
    	 *  Converts the bit values used by RecurringHelper to a DAYMASK_* value.
    	 *  @param iDayMask is a integer containing bit values for each day of the week
    	 *  @return a DAYMASK_* value, or the value passed in if there is no match
    	 */
    	private int convertDayMaskToPC(int iDayMask)
    	{
    	  	// Only exact single-day values or the combinations 127, 62 and 65 are mapped. Any
    	  	// other bit combination is returned as-is.
    	  	switch(iDayMask)
			{
    	  		case 127: iDayMask = DAYMASK_EVERYDAY;  break;
    	  		case 62:  iDayMask = DAYMASK_WEEKDAYS;  break;
    	  		case 65:  iDayMask = DAYMASK_WEEKEND;   break;
    	  		case 1:   iDayMask = DAYMASK_SUNDAY;    break;
    	  		case 2:   iDayMask = DAYMASK_MONDAY;    break;
    	  		case 4:   iDayMask = DAYMASK_TUESDAY;   break;
    	  		case 8:   iDayMask = DAYMASK_WEDNESDAY; break;
    	  		case 16:  iDayMask = DAYMASK_THURSDAY;  break;
    	  		case 32:  iDayMask = DAYMASK_FRIDAY;    break;
    	  		case 64:  iDayMask = DAYMASK_SATURDAY;  break;
			}

    	  	return iDayMask;
    	}
    }
    
    public static class LinkInfo
	{
		long lId;
		String sNames;
		String sEmails;
		String sPhones;
	}

    public static class FieldInfo
    {
    	/** FIELDTYPE_* specifies the type of object stored in m_sData */
    	public static final int FIELDTYPE_GENERIC  = 0;
    	public static final int FIELDTYPE_PHONE    = 1;
    	public static final int FIELDTYPE_ADDRESS  = 2;
    	public static final int FIELDTYPE_DATE     = 3;
    	public static final int FIELDTYPE_TIME     = 4;
    	public static final int FIELDTYPE_REPEAT   = 5;
    	public static final int FIELDTYPE_ID       = 6;
    	public static final int FIELDTYPE_ACTION   = 7;
    	public static final int FIELDTYPE_URL      = 8;
    	public static final int FIELDTYPE_CLDATETIME= 9;
    	public static final int FIELDTYPE_BOOLEAN  = 10;
    	public static final int FIELDTYPE_INTEGER  = 11;

    	/** IDFLAG_* flag options when fieldtypeid == FIELDTYPE_ID */
    	public static final int IDFLAG_PPPID   = 0;
    	public static final int IDFLAG_CLID    = 1;
    	
    	/** REPEATFLAG_* values used for fieldtypeid == FIELDTYPE_REPEAT */
    	public static final int REPEATFLAG_REPEAT = 1;
    	public static final int REPEATFLAG_INTERVAL = 2;
    	public static final int REPEATFLAG_DAYMASK = 3;
    	public static final int REPEATFLAG_DAYOFMONTH = 4;
    	public static final int REPEATFLAG_DAYOCCUR = 5;
    	public static final int REPEATFLAG_DAYTYPE = 6;
    	public static final int REPEATFLAG_MONTH = 7;
    	/**
    	 * REPEATFLAG_* values are fixed codes: OCCURS is 9 and REPTENDOPT is 8, so they are not in
    	 * declaration order.
    	 */
    	public static final int REPEATFLAG_OCCURS = 9;
    	public static final int REPEATFLAG_REPTENDOPT = 8;
    	public static final int REPEATFLAG_REPEATEND = 10;
    	public static final int REPEATFLAG_REPEATEXCEPTIONS = 11;
    	public static final int REPEATFLAG_ORIGDATE = 12;
    	public static final int REPEATFLAG_PARENTID = 13;
    	public static final int REPEATFLAG_REPTDAYOPT = 14;

    	/** DATEFLAG_* values */
    	public static final int DATEFLAG_LOCAL  = 0;
    	public static final int DATEFLAG_GMT    = 1;
    	
    	public FieldInfo(long lFieldID)
    	{
    		m_lFieldID = lFieldID;
    	}
    
    	public FieldInfo(long lFieldID, int iFieldType)
    	{
    		m_lFieldID = lFieldID;
    		m_iFieldType = iFieldType;
    	}
    
    	public FieldInfo(long lFieldID, int iFieldType, int iFlag)
    	{
    		m_lFieldID = lFieldID;
    		m_iFieldType = iFieldType;
    		m_iFlag = iFlag;
    	}
    
    	public FieldInfo(long lFieldID, int iFieldType, int iFlag, int iFlag2)
    	{
    		m_lFieldID = lFieldID;
    		m_iFieldType = iFieldType;
    		m_iFlag = iFlag;
    		m_iFlag2 = iFlag2;
    	}

    	// copy constructor, the data is not copied
    	public FieldInfo(FieldInfo f) 
    	{
    		m_lFieldID = f.m_lFieldID;
    		m_iFieldType = f.m_iFieldType;
    		m_iFlag = f.m_iFlag;
    		m_iFlag2 = f.m_iFlag2;
		}
    
    	/**
    	 * Same as the copy constructor, but sets m_sData to sData.
    	 */
    	public FieldInfo(FieldInfo f, String sData) 
    	{
    		m_lFieldID = f.m_lFieldID;
    		m_iFieldType = f.m_iFieldType;
    		m_iFlag = f.m_iFlag;
    		m_iFlag2 = f.m_iFlag2;
    		m_sData = sData;
		}

    	public long   m_lFieldID = 0;
    	public int    m_iFieldType = 0;// FIELDTYPE_*;
    	/**
    	 * m_iFlag's meaning depends on m_iFieldType: IDFLAG_*, REPEATFLAG_* or DATEFLAG_*.
    	 */
    	public int    m_iFlag = 0;     // IDFLAG_*, REPEATFLAG_* or DATEFLAG_*
    	public int    m_iFlag2 = 0;
    	public String m_sData = null;
    }

}
