package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class PPPSync
{
	// Maps wireless IDs to event autoids for the duration of a sync
	private Hashtable<String, Long> m_mapWirelessToAutoidD = null;

	// Track things we've synced in this sync to prevent them from becoming de-duped
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD    = null;

	// Used to set the modifiedHH field of every CL record added/updated during sync
	public long m_lSyncStart = 0;
	
	// Whether duplicate matching may use records already synced during this sync
	private boolean m_bAllowDedupeToRecordsThisSync = false;

	/**
	 * Adds or updates one event from a list of sync fields. lEventsID_Android 0 means a new
	 * record, which may still be matched to an existing duplicate. Returns the autoid written, 0
	 * when no database is open for a new record, or a negative value when the insert fails.
	 */
	protected long updateEvent(long lEventsID_Android, String sWirelessID, String sTitle, ArrayList<FieldInfo> arValues) 
	{
		ContentValues cvValues = new ContentValues();
		
    	Hashtable<Long, String> htDates     = new Hashtable<Long, String>(); // Hashtable of dates
    	Hashtable<Long, String> htTimes     = new Hashtable<Long, String>(); // Hashtable of times
		RepeatInfo             oRepeatInfo  = new RepeatInfo();
		RecurringHelper        oRHelper     = new RecurringHelper();
		Calendar               oDate        = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		boolean bUpdate = (lEventsID_Android != 0);

		String  sColumnName       = null;
		String  sData             = null;
		String  sTimeZoneID       = null;
		String  sDescription      = null;
		
    	boolean bRepeating        = true;
    	int     iAlarmState       = 0; // -1 = leave alarm untouched, 0 = no alarm, 1 = alarm
		
    	String sCategoryMAE   = null;
    	String sCategoryUID   = null;
    	String sCategoryGroup = null;
    	
    	String sMultipleContactID   = null;
    	String sCompanyID = null;
    	String sAddressID = null;
    	
    	for (int iIndex = 0, iLength = arValues.size(); iIndex<iLength; iIndex++)
    	{
			FieldInfo oFieldInfo = arValues.get(iIndex);
			// Field IDs of 100000 and above have no column, so sColumnName keeps the previous
			// field's name; the branches for those IDs never use it.
			if (oFieldInfo.m_lFieldID < 100000) sColumnName = Events.Fields.FIELDS_ALL[(int)oFieldInfo.m_lFieldID];

    		// Field types 6 and 7 are not stored
    		if (oFieldInfo.m_iFieldType == 7 || oFieldInfo.m_iFieldType == 6)
    		{
    			continue;
    		}
    		else if (oFieldInfo.m_lFieldID == 100001)
    		{
    			// Alarm has three states: "-" leaves the stored alarm as it is, a true value turns
    			// the alarm on, and anything else turns it off.
    			if (oFieldInfo.m_sData.equals("-")) iAlarmState = -1;
    			else 
    			{
    				if (oFieldInfo.m_sData.equalsIgnoreCase("true") || 
    					oFieldInfo.m_sData.equalsIgnoreCase("yes") || 
    					oFieldInfo.m_sData.equalsIgnoreCase("1")
    					) 
    				{
    					iAlarmState = 1;
    				}
    				else 
    				{
    					iAlarmState = 0;
    				}
    			}
    		}
    		else if (oFieldInfo.m_lFieldID == 11)
    		{
    			if (oFieldInfo.m_sData != null && oFieldInfo.m_sData.equals("-"))
    			{ 
    	    		// A "-" repeat type turns off all recurrence, so no rrule, exceptions or
    	    		// parent are written.
    	    		if (oFieldInfo.m_iFlag == 1) bRepeating = false;
    	    		else if (oFieldInfo.m_iFlag == 13)
    	    		{
    	    			// Parent cleared
    	    			oRepeatInfo.m_sParentId = "-";
    	    		}
    			}
    			else if (oFieldInfo.m_sData != null && oFieldInfo.m_sData.length() > 0)
    			{
		    		switch(oFieldInfo.m_iFlag)
		    		{
		    			case 12: oRepeatInfo.m_sOrigDate         = oFieldInfo.m_sData;                            break;
		    			case 13: oRepeatInfo.m_sParentId         = oFieldInfo.m_sData;                            break;
		    			// A value that is not a number makes parseInt throw, and the whole update
		    			// is abandoned.
		    			case 1:  oRepeatInfo.m_iRepeat           = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 10: oRepeatInfo.m_sRepeatEnd        = oFieldInfo.m_sData;                            break;
		    			case 2:  oRepeatInfo.m_iInterval         = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 9:  oRepeatInfo.m_iOccurs           = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 11: oRepeatInfo.m_sRepeatExceptions = oFieldInfo.m_sData;                            break;
		    			case 3:  oRepeatInfo.m_iDayMask          = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 4:  oRepeatInfo.m_iDayOfMonth       = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 5:  oRepeatInfo.m_iDayOccur         = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 6:  oRepeatInfo.m_iDayType          = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			// Converts a 1-based month to Calendar's 0-based month, e.g. "3" becomes 2
		    			// (March).
		    			case 7:  oRepeatInfo.m_iMonth            = Integer.parseInt(oFieldInfo.m_sData)-1;         break;  // Subtract 1 from this
		    			case 8:  oRepeatInfo.m_iReptEndOpt       = Integer.parseInt(oFieldInfo.m_sData);           break;
		    			case 14: oRepeatInfo.m_iReptDayOpt       = Integer.parseInt(oFieldInfo.m_sData);           break;
	    			}
    			}
    		}
    		else if (oFieldInfo.m_lFieldID == 21)
    		{
    			sCategoryMAE = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100004)
    		{
    			sCategoryUID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100005)
    		{
    			sCategoryGroup = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100007)
    		{
    			sMultipleContactID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100008)
    		{
    			sCompanyID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 100009)
    		{
    			sAddressID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 13)
    		{
    	    	oRHelper.parseRDate(oFieldInfo.m_sData);
    			cvValues.put(sColumnName, oRHelper.toRDate());
    		}
    		else if (oFieldInfo.m_lFieldID == 14)
    		{
    			sTimeZoneID = oFieldInfo.m_sData;
    		}
    		else if (oFieldInfo.m_lFieldID == 37)
    		{
    			if (oFieldInfo.m_sData != null && oFieldInfo.m_sData.equalsIgnoreCase("-1") == false)
    			{
    				cvValues.put(sColumnName, oFieldInfo.m_sData);
    			}
    		}
    		else if (oFieldInfo.m_lFieldID == 100035)
    		{
    			// Ignored
    		}
    		else if (oFieldInfo.m_iFieldType == 0)
    		{
    			if (oFieldInfo.m_lFieldID == 1) 
    	    	{
    				sDescription = oFieldInfo.m_sData;
    	    	}
    			
    			cvValues.put(sColumnName, oFieldInfo.m_sData);
    		}
    		else if (oFieldInfo.m_iFieldType == 3)
    		{
    			// Dates and times arrive separately; combine them once both are present
    			htDates.put(oFieldInfo.m_lFieldID, oFieldInfo.m_sData);
    	    	// A date and its time can arrive in either order. Only the second one of the pair
    	    	// builds the timestamp. A missing, empty or "-" partner writes nothing.
    	    	sData = htTimes.get(oFieldInfo.m_lFieldID);
    	    	if (sData != null && sData.length() > 0 && !sData.equals("-"))
    	    	{
    	    		Date dtDate = new Date(Helper.ConvertDate(oFieldInfo.m_sData, sData, 2, TimeZone.getTimeZone("UTC")).getTime()); 
	    	    	cvValues.put(sColumnName, dtDate.getTime());
	    	    	// Field 3's timestamp also anchors the recurrence start.
	    	    	if (oFieldInfo.m_lFieldID == 3)
	    	    	{
	    	    		oRepeatInfo.m_lRepeatStart = dtDate.getTime();
	    	    	}
    	    	}
    		}
    		else if (oFieldInfo.m_iFieldType == 4)
    		{
    	    	htTimes.put(oFieldInfo.m_lFieldID, oFieldInfo.m_sData);
    	    	sData = htDates.get(oFieldInfo.m_lFieldID);
    	    	if (sData != null && sData.length() > 0 && !sData.equals("-"))
    	    	{
    	    		Date dtDate = new Date(Helper.ConvertDate(sData, oFieldInfo.m_sData, 2, TimeZone.getTimeZone("UTC")).getTime()); 
	    	    	cvValues.put(sColumnName, dtDate.getTime());
	    	    	if (oFieldInfo.m_lFieldID == 3) 
	    	    	{
	    	    		oRepeatInfo.m_lRepeatStart = dtDate.getTime();
	    	    	}
    	    	}
    		}
    		else if (oFieldInfo.m_iFieldType == 10)
    		{
    			// Only true, yes or 1 give 1; null or any other text stores 0.
    			long lValue = 0;
    			if (oFieldInfo.m_sData != null && 
    					(oFieldInfo.m_sData.equalsIgnoreCase("true") || 
    					 oFieldInfo.m_sData.equalsIgnoreCase("yes") || 
    					 oFieldInfo.m_sData.equalsIgnoreCase("1"))) lValue = 1;
    			
    			cvValues.put(sColumnName, lValue);
    		}
    	}
    	
    	if (bRepeating)
    	{
   			cvValues.put("rrule", oRepeatInfo.toRRule());
   			cvValues.put("exceptionDates", oRepeatInfo.toExceptionDates());
    		
    		// A "-" parent means the parent was cleared, so no parentId is looked up.
    		if (oRepeatInfo.m_sParentId != null && !oRepeatInfo.m_sParentId.equals("-"))
    		{
    			long lParentID = getAutoIdFromPPPId(68, oRepeatInfo.m_sParentId);
    			cvValues.put("parentId", lParentID);
    		}
    	}
    	
    	// This runs after the loop so the alarm state overrides any alarmMins value set from the
    	// fields. Removing the key keeps an update from touching the stored alarm.
    	if (iAlarmState == -1) cvValues.remove("alarmMins");
    	else if (iAlarmState == 0) cvValues.put("alarmMins", -1);

    	// Now add the categories (if we have any)
        if (sCategoryMAE != null && sCategoryMAE.equals("-") == false)
        {
        	// A "-" category leaves the stored categories unchanged. An empty normalized value
        	// clears them but adds no category records.
        	String sNormalizedMAE = normalizeCategoryFromPC(sCategoryMAE);
			cvValues.put("clxcategory", Categories.getFirstCategory(sNormalizedMAE, ";"));
			cvValues.put("multiCategory", sNormalizedMAE);
			if (sNormalizedMAE.length() > 0) addOrUpdateCategories(sNormalizedMAE, sCategoryUID, sCategoryGroup, 2);
        }

    	if (sMultipleContactID != null || sCompanyID != null || sAddressID != null)
    	{
    		ClSqlDatabase.LinkingInfo oLinkingInfo = App.DB.findLinkingInfo(sMultipleContactID, sCompanyID, sAddressID, "\t");
    		if (oLinkingInfo != null)
    		{
    			cvValues.put("multiContactIds", oLinkingInfo.m_sMultipleContactIds);
    			cvValues.put("multiContactNames", oLinkingInfo.m_sMultipleContactNames);
    			addChangedLinkedContactIds(oLinkingInfo.m_sMultipleContactIds);
    		}
    	}
    	
    	// If we are doing an untimed event make sure it is stored as such
		boolean bIsAllDay = false;
    	// Untimed times are normalized only when allDay, start and end are all present in this
    	// batch.
    	if (cvValues.containsKey("allDay") && cvValues.containsKey("endTimestampUTC") && cvValues.containsKey("startTimestampUTC"))
    	{
    		if (cvValues.getAsInteger("allDay") == 1) bIsAllDay = true;
        	
    		if (bIsAllDay)
    		{
        		oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("startTimestampUTC")));
        		cvValues.put("startTimestampUTC", oDate.getTimeInMillis());
        		oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("endTimestampUTC")));
        		cvValues.put("endTimestampUTC", oDate.getTimeInMillis());
        		if (cvValues.containsKey("startTimestampLocal") && cvValues.containsKey("endTimestampLocal"))
        		{
        			oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("startTimestampLocal")));
        			cvValues.put("startTimestampLocal", oDate.getTimeInMillis());
        			oDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(cvValues.getAsLong("endTimestampLocal")));
        			cvValues.put("endTimestampLocal", oDate.getTimeInMillis());
        		}
    		}
    	}
    	
    	if (sTimeZoneID == null || sTimeZoneID.length() == 0) 
    	{
    		// Without a time zone, all-day events use UTC and timed events use the device zone.
    		if (bIsAllDay) sTimeZoneID = TimeZone.getTimeZone("UTC").getID();
    		else sTimeZoneID = TimeZone.getDefault().getID();
    	}
    	cvValues.put("eventTZ", sTimeZoneID);
    	cvValues.put("rruleTZ", sTimeZoneID);
		// Every write marks the record as not deleted, so a matched deleted record comes back.
		cvValues.put("clxdeleted", 0);

    	if (App.isActivityTypeSupported())
		{
			if (cvValues.containsKey("subject") == true)
			{
				ActivityTypeData oActivityTypeData = ActivityTypes.Instance.getActivityTypeData(cvValues.getAsString("subject"));
				if (oActivityTypeData != null) 
				{
					cvValues.put("activityTypeID", oActivityTypeData.ID);
					cvValues.put("activityType", oActivityTypeData.NameEnglish);
				}
			}
		}
    	
    	// Set the wireless ID for all the records we insert/update
    	if (sWirelessID != null) cvValues.put("wirelessID", sWirelessID);
    	
    	// All objects in this sync will set modified to the m_lSyncStart date so we can find them later if we need to
    	cvValues.put("modifiedHH", m_lSyncStart);
    	// modifiedHH is the same for the whole sync, while modifiedForAndroid is the wall-clock
    	// time of this write.
    	cvValues.put("modifiedForAndroid", System.currentTimeMillis());

		// Instance dates are reset to 0 on every add or update.
		cvValues.put("firstInstanceDate", 0);
		cvValues.put("lastInstanceDate", 0);
		
    	long lResultID = lEventsID_Android;
		if (App.DB != null)
		{
			// Unsupported columns are removed before the duplicate search, so matching uses only
			// columns that are stored.
			ClSqlDatabase.removeUnsupported(cvValues);
			
			// Search for this event as a duplicate
			if (bUpdate == false)
			{
				long alDuplicates[] = App.DB.findDuplicateEvents(cvValues);
				if (alDuplicates != null && alDuplicates.length > 0) {
					for (long duplicate : alDuplicates) {
						// Records already written in this sync are skipped as duplicates, and all
						// of them are skipped when the tracking map is null. This stops two
						// incoming events from merging into one record.
						if (m_bAllowDedupeToRecordsThisSync == false && (m_mapSyncedAutoidD == null || m_mapSyncedAutoidD.containsKey(duplicate)))
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + duplicate + ")");
						} else {
							Log.d("PPPSync", "Found duplicate match (" + duplicate + ")");
							lResultID = duplicate;
							break;
						}
					}
				}
			}

			if (lResultID != 0)
			{
				Log.d("PPPSync", "updateEvent() updating " + sDescription);
				long lResult = App.DB.updateEvent(lResultID, cvValues);
				if (lResult < 0) Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateEvent() adding " + sDescription);
				long lResult = App.DB.insertEvent(cvValues);
				if (lResult < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				} else {
					// Only track this relationship between wireless id and autoid if map exists and wireless id set
					if (m_mapWirelessToAutoidD != null && sWirelessID != null) m_mapWirelessToAutoidD.put(sWirelessID, lResult);
				}
				
				// On a failed insert the negative result is returned, and it is neither mapped to
				// the wireless ID nor marked as synced.
				lResultID = lResult;
			}
			
			// Update the m_mapSyncedAutoidD after the result so we know this was updated this sync in this device
			// Either it matched a record updated this sync, or it was just added.  This record should not be "de-duped" to a record it synced to
			if (lResultID >= 0) m_mapSyncedAutoidD.put(lResultID, true);

			// Existing events: remove the internal master copy
			if (bUpdate == true) App.DB.deleteInternalEvent_Master(lResultID);
		}
		
		// bUpdate follows the ID the caller passed, not a duplicate match, so only caller-supplied
		// records lose their internal master copy.
		return lResultID;
	}

}
