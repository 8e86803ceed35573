package com.zaldanix.clusbsync;
import android.content.ContentValues;

import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Per-sync state. The wireless maps let later records find rows added earlier in the same sync.
 * The synced-autoid maps stop one local row from being matched as a duplicate twice.
 */
public class PPPSync
{
    /** Maps WirelessID to the internal event autoid of records added during synchronization */
    private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
    
    /** Maps WirelessID to the internal task autoid of records added during synchronization */
    private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
    
    /** The event autoids already synced in this sync, so they are not matched again as duplicates */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    
    /** The task autoids already synced in this sync, so they are not matched again as duplicates */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    
    /** The time when we started the synchronize operation */
    public long m_lSyncStart = 0;
    
	/**
	 * Update or add an event to the database based on the specified autoid
	 * and extra parameters
	 * @param autoid The auto id of the record to be updated.  If 0 then add
	 * @param wirelessId optional wireless id value that should be set or null
	 * @param details not used
	 * @param vecFieldInfo the fields of the record
	 * @return the autoid of the updated or added record
	 */
	protected long updateEvent(long autoid, String wirelessId, String details, ArrayList<FieldInfo> vecFieldInfo)
	{
		long lResult = 0;
		ContentValues values = new ContentValues();
        String sFieldName = null;
    	String sTITLE = null;
        Hashtable hashSavedYmd = new Hashtable();
        Hashtable hashSavedHms = new Hashtable();
        // Captured before duplicate matching can change autoid, so it is true only when the caller
        // passed an existing id.
        boolean bExistingRecord = (autoid != 0);
        int iRepeatRemove = 0;
        int iAlarmFlag = 0;
        String sTimeZone = null;
        RepeatInfo thisRepeat = new RepeatInfo();
        RecurringHelper thisRDate = new RecurringHelper();
        java.util.Calendar calTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean allDay = false;
        String sCategory = null;
        String sCategory1 = null;
        String sCategory2 = null;
        String sLinkKeyA = null;
        String sLinkKeyB = null;
        String sLinkKeyC = null;
        
        int iFields = vecFieldInfo.size();
		for (int iField=0; iField<iFields; iField++)
		{
			// Ids at or above 100000 do not update sFieldName, so it keeps the previous field's
			// name. Such ids must be handled by branches that do not write under sFieldName.
			FieldInfo thisField = vecFieldInfo.get(iField);
        	
        	// Get the corresponding internal field name
           	if (thisField.m_lFieldID < 100000)
           		sFieldName = Events.EVENTS_FIELDS_ALL[(int)thisField.m_lFieldID];

           	// Field types 6 and 7 are not stored
           	if (thisField.m_iFieldType == 7 || thisField.m_iFieldType == 6)
				continue;
            
           	// "-" leaves alarmMins out of the update so the stored value stays. true, yes or 1
           	// keeps the supplied alarmMins. Anything else stores -1.
           	if (thisField.m_lFieldID == 100001) // Alarm on
           	{
           		if (thisField.m_sData.equals("-"))
           			iAlarmFlag = -1;
           		else if (thisField.m_sData.equalsIgnoreCase("true") || thisField.m_sData.equalsIgnoreCase("yes") || thisField.m_sData.equalsIgnoreCase("1"))
           			iAlarmFlag = 1;
           		else
           			iAlarmFlag = 0;
            }
           	else if (thisField.m_lFieldID == 11) // Repeat info, the flag tells which part
           	{
           		// "-" with flag 1 skips writing rrule and exceptionDates entirely. "-" with flag
           		// 13 only suppresses the parent lookup.
           		if (thisField.m_sData != null && thisField.m_sData.equals("-"))
           		{
           			// See if they specified a flag value that tells us to clear other fields
           			if (thisField.m_iFlag == 1)
           				iRepeatRemove = 1;
           			else if (thisField.m_iFlag == 13)
           				thisRepeat.m_sParentId = "-";
           		}
           		else if (thisField.m_sData != null && thisField.m_sData.length() > 0)
           		{
	                // A non-numeric value throws NumberFormatException out of the method before
	                // anything is written to the database.
	                switch (thisField.m_iFlag)
	                {
					case 1:
						thisRepeat.m_iRepeat = Integer.parseInt(thisField.m_sData);
						break;
						
					case 2:
						thisRepeat.m_iInterval = Integer.parseInt(thisField.m_sData);
						break;
						
					case 3:
						thisRepeat.m_iDayMask = Integer.parseInt(thisField.m_sData);
						break;
						
					case 4:
						thisRepeat.m_iDayOfMonth = Integer.parseInt(thisField.m_sData);
						break;
						
					case 5:
						thisRepeat.m_iDayOccur = Integer.parseInt(thisField.m_sData);
						break;
						
					case 6:
						thisRepeat.m_iDayType = Integer.parseInt(thisField.m_sData);
						break;
						
					case 7:
						// Incoming months are 1-based and stored 0-based, so "3" becomes 2.
						thisRepeat.m_iMonth = Integer.parseInt(thisField.m_sData) - 1;
						break;
						
					case 8:
						thisRepeat.m_iReptEndOpt = Integer.parseInt(thisField.m_sData);
						break;
						
					case 9:
						thisRepeat.m_iOccurs = Integer.parseInt(thisField.m_sData);
						break;
						
					case 10:
						thisRepeat.m_sRepeatEnd = thisField.m_sData;
						break;
						
					case 11:
						thisRepeat.m_sRepeatExceptions = thisField.m_sData;
						break;
						
					case 12:
						thisRepeat.m_sOrigDate = thisField.m_sData;
						break;
						
					case 13:
						thisRepeat.m_sParentId = thisField.m_sData;
						break;
						
					case 14:
						thisRepeat.m_iReptDayOpt = Integer.parseInt(thisField.m_sData);
						break;
						
					default:
						break;
	                }
           		}
            } 

            else if (thisField.m_lFieldID == 21) // Categories
				sCategory = thisField.m_sData;

            else if (thisField.m_lFieldID == 100004)
				sCategory1 = thisField.m_sData;
            
            else if (thisField.m_lFieldID == 100005)
				sCategory2 = thisField.m_sData;

           	else if (thisField.m_lFieldID == 100007)
           	{
           		sLinkKeyA = thisField.m_sData;
           	}
           	else if (thisField.m_lFieldID == 100008)
           	{
           		sLinkKeyB = thisField.m_sData;
           	}
           	else if (thisField.m_lFieldID == 100009)
           	{
           		sLinkKeyC = thisField.m_sData;
           	}
            else if (thisField.m_lFieldID == 14) // Time zone
            	sTimeZone = thisField.m_sData;
            else if (thisField.m_lFieldID == 13) // Recurrence dates
            {
            	// Parsed and re-serialized so the stored RDATE is always in the helper's own
            	// format.
            	thisRDate.parseRDate(thisField.m_sData);
            	values.put(sFieldName, thisRDate.toRDate());
            }
           	else if (thisField.m_lFieldID == 37)
           	{
            	// A null value or "-1" leaves this column out of the update, so the stored value
            	// is kept.
            	if (thisField.m_sData != null && !thisField.m_sData.equalsIgnoreCase("-1"))
            		values.put(sFieldName, thisField.m_sData);
           	}
			else if (thisField.m_lFieldID != 100035)
			{
               	// Field types other than 0, 3, 4 and 10 are ignored here.
               	if (thisField.m_iFieldType == 0) // String
               	{
                    if (thisField.m_lFieldID == 1)
                    	sTITLE = thisField.m_sData;
                        
                    values.put(sFieldName, thisField.m_sData);
               	}
               	else if (thisField.m_iFieldType == 3) // Date, combined with the saved time
               	{
               		// Date and time arrive as two fields with the same id, in either order.
               		// Whichever comes second writes the combined UTC value. If only one part
               		// arrives, or the other part is "-", nothing is stored.
               		hashSavedYmd.put(thisField.m_lFieldID, thisField.m_sData);
               		
               		String sSavedField = (String)hashSavedHms.get(thisField.m_lFieldID);
               		if (sSavedField != null && sSavedField.length() > 0 && !sSavedField.equals("-"))
               		{
               			Date date = new Date(Helper.ConvertDate(thisField.m_sData, sSavedField, 2, TimeZone.getTimeZone("UTC")).getTime());
               			values.put(sFieldName, date.getTime());
               			// The start timestamp also seeds the repeat start, so the rule is anchored
               			// to it.
               			if (thisField.m_lFieldID == 3)
               				thisRepeat.m_lRepeatStart = date.getTime();
               		}
               	}
               	else if (thisField.m_iFieldType == 4) // Time, combined with the saved date
               	{
               		hashSavedHms.put(thisField.m_lFieldID, thisField.m_sData);
               		
               		String sSavedField = (String)hashSavedYmd.get(thisField.m_lFieldID);
               		if (sSavedField != null && sSavedField.length() > 0 && !sSavedField.equals("-"))
               		{
               			Date date = new Date(Helper.ConvertDate(sSavedField, thisField.m_sData, 2, TimeZone.getTimeZone("UTC")).getTime());
               			values.put(sFieldName, date.getTime());
               			if (thisField.m_lFieldID == 3)
               				thisRepeat.m_lRepeatStart = date.getTime();
               		}
               	}
               	else if (thisField.m_iFieldType == 10) // Boolean
               	{
                    if (thisField.m_sData != null && 
                        (thisField.m_sData.equalsIgnoreCase("true") || thisField.m_sData.equalsIgnoreCase("yes") || thisField.m_sData.equalsIgnoreCase("1")))
                        values.put(sFieldName, 1L);
                    else
                        values.put(sFieldName, 0L);
				}
            }
		}
		
		// Update the repeat fields unless the repeat type was removed
		if (iRepeatRemove == 0)
		{
			// Written whenever the repeat was not removed, even if no repeat fields were sent, so
			// the defaults of a new RepeatInfo overwrite the stored rule.
			values.put("rrule", thisRepeat.toRRule());
			values.put("exceptionDates", thisRepeat.toExceptionDates());
			// The parent arrives as a remote id and is stored as the matching local autoid.
			if (thisRepeat.m_sParentId != null && !thisRepeat.m_sParentId.equals("-"))
				values.put("parentId", getAutoIdFromPPPId(68, thisRepeat.m_sParentId));
		}
			 
		// If not setup, setup ALARM_ON flag
		if (iAlarmFlag == -1)
			values.remove("alarmMins");
		else if (iAlarmFlag == 0)
			values.put("alarmMins", -1);
		
		// Normalize the category
		if (sCategory != null && !sCategory.equals("-"))
		{
			// For CLX use only
			values.put("clxcategory", Categories.getFirstCategory(sCategory, ","));
			
			// This must come after getFirstCategory, which splits on commas. The stored
			// multi-category list is semicolon-separated.
			sCategory = sCategory.replace(",", ";");
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
		
			// An empty category string still stores an empty list but does not touch the category
			// table.
			if (sCategory.length() > 0)
				addOrUpdateCategories(sCategory, sCategory1, sCategory2, 2);
		}
		
		// If we need to add linking information
		if (sLinkKeyA != null || sLinkKeyB != null || sLinkKeyC != null)
		{
			// Any one key is enough to attempt the lookup. The keys are tab-joined.
			ClSqlDatabase.LinkingInfo linkInfo = App.DB.findLinkingInfo(sLinkKeyA, sLinkKeyB, sLinkKeyC, "\t");
			if (linkInfo != null)
			{
				values.put("multiContactIds", linkInfo.m_sMultipleContactIds);
				values.put("multiContactNames", linkInfo.m_sMultipleContactNames);
				
				// Add this info to the list of changed linked contact IDs so this event
				// shows up in the linking tab as modified.
				addChangedLinkedContactIds(linkInfo.m_sMultipleContactIds);
			}
		}
		
		// All-day normalization runs only when allDay and both UTC bounds are part of this update.
		// A partial update skips it and is treated as not all-day.
		if (values.containsKey("allDay") && values.containsKey("endTimestampUTC") && values.containsKey("startTimestampUTC"))
		{
			int allDayInt = values.getAsInteger("allDay");
			allDay = allDayInt == 1;
			if (allDay)
			{		
				// Try to make sure all day events are in range
				calTemp.setTimeInMillis(Utility.verifyUntimedDateInUTC(values.getAsLong("startTimestampUTC")));
				values.put("startTimestampUTC", calTemp.getTimeInMillis());				
				calTemp.setTimeInMillis(Utility.verifyUntimedDateInUTC(values.getAsLong("endTimestampUTC")));
				values.put("endTimestampUTC", calTemp.getTimeInMillis());

				// Local bounds are normalized only when both are present.
				if (values.containsKey("startTimestampLocal") && values.containsKey("endTimestampLocal"))
				{
					calTemp.setTimeInMillis(Utility.verifyUntimedDateInUTC(values.getAsLong("startTimestampLocal")));
					values.put("startTimestampLocal", calTemp.getTimeInMillis());				
					calTemp.setTimeInMillis(Utility.verifyUntimedDateInUTC(values.getAsLong("endTimestampLocal")));
					values.put("endTimestampLocal", calTemp.getTimeInMillis());					
				}
			}
		}
		else
			allDay = false;
		
		// If the timezone is not specified
		if (sTimeZone == null || sTimeZone.length() == 0)
		{
			// With no zone supplied, all-day events get UTC and timed events the device zone. Both
			// columns are overwritten on every update.
			if (allDay)
				sTimeZone = TimeZone.getTimeZone("UTC").getID();
			else
				sTimeZone = TimeZone.getDefault().getID();
		}		
		values.put("eventTZ", sTimeZone);
		values.put("rruleTZ", sTimeZone);	
		
		// Every synced write clears the deleted flag, so a record deleted locally is revived.
		values.put("clxdeleted", 0);
		
		if (App.isActivityTypeSupported())
		{
			// Update the ActivityTypeID based on the subject
			if (values.containsKey("subject"))
			{
		        ActivityTypes.ActivityTypeData activity = ActivityTypes.Instance.getActivityType(values.getAsString("subject"));
		        if (activity != null)
		        {
		    		values.put("activityTypeID", Long.valueOf(activity.ID));
		    		values.put("activityType", activity.NameEnglish);
		        }
			}
		}
		
		if (wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Set the modified hh so we can delete it later if it doesn't match
		values.put("modifiedHH", m_lSyncStart);
		
		// Set the modifiedForAndroid flag to current time
		values.put("modifiedForAndroid", System.currentTimeMillis());
		
		values.put("firstInstanceDate", 0);
		values.put("lastInstanceDate", 0);
		
		if (App.DB != null)
		{
			// Unsupported columns are stripped before the duplicate search, so matching sees
			// exactly what will be stored.
			ClSqlDatabase.removeUnsupported(values);
			
			// If this is a new record and we have some duplicates
			if (autoid == 0)
			{
				// Only new records are matched. The first duplicate not already written in this
				// sync is adopted, turning the insert into an update.
				long duplicates[] = App.DB.findDuplicateEvents(values);
				if (duplicates != null && duplicates.length > 0)
				{
					int duplicateCount = duplicates.length;
					for (int i=0; i<duplicateCount; i++)
					{
						long id = duplicates[i];
						// If the synced map is null, every candidate is ignored and the record is
						// always inserted.
						if (m_mapSyncedAutoidD != null && m_mapSyncedAutoidD.containsKey(id) == false)
						{
				    		Log.d("PPPSync", "Found duplicate match (" + id + ")");
				    		autoid = id;
				    		break;
						}
						else
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + id + ")");						
					}
				}
			}
	
			if (autoid != 0)
			{
				Log.d("PPPSync", "updateEvent() updating " + sTITLE);
				lResult = autoid;
				if (App.DB.updateEvent(autoid, values) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateEvent() adding " + sTITLE);
				// A negative result means the insert failed. It is returned as is and recorded in
				// neither map.
				lResult = App.DB.insertEvent(values);
				if (lResult < 0)			
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				else
				{
					// If we should save the wireless id and the WirelessId hashtable exists
					if (m_mapWirelessToAutoidD != null && wirelessId != null)
					{
						// Only inserts are recorded. Updated records keep their existing wireless
						// mapping.
						m_mapWirelessToAutoidD.put(wirelessId, lResult);
					}
				}
			}
			
	
			if (lResult >= 0)
				m_mapSyncedAutoidD.put(lResult, true);
			
			
			// Runs only when the caller supplied the autoid, not after a duplicate match.
			if (bExistingRecord)
				App.DB.deleteInternalEvent_Master(lResult);
		}
		else
			lResult = autoid;
		
		return lResult;
	}
	

	/**
	 * Update or add a task to the database based on the specified autoid
	 * and extra parameters
	 * @param autoid The auto id of the record to be updated.  If 0 then add
	 * @param wirelessId optional wireless id value that should be set or null
	 * @param details not used
	 * @param vecFieldInfo the fields of the record
	 * @return the autoid of the updated or added record
	 */
	protected long updateToDo(long autoid, String wirelessId, String details, ArrayList<FieldInfo> vecFieldInfo)
	{
		long lResult = 0;
		ContentValues values = new ContentValues();
        String sFieldName = null;
    	String sTITLE = null;
        Hashtable hashSavedYmd = new Hashtable();
        Hashtable hashSavedHms = new Hashtable();
        boolean bExistingRecord = (autoid != 0);
        int iStartDateRemove = 0;
        int iAlarmRemove = 0;
        int iPriorityRemove = -1;
        String sCategory = null;
        String sCategory1 = null;
        String sCategory2 = null;
        String sLinkKeyA = null;
        String sLinkKeyB = null;
        String sLinkKeyC = null;
	    
        // Fields are applied in list order. A later field with the same id overwrites an earlier
        // one.
        int iFields = vecFieldInfo.size();
		for (int iField=0; iField<iFields; iField++)
		{
			FieldInfo thisField = vecFieldInfo.get(iField);
			
        	// Get the corresponding internal field name
           	if (thisField.m_lFieldID < 100000)
           		sFieldName = Tasks.TASKS_FIELDS_ALL[(int)thisField.m_lFieldID];
           
           	// Field types 6 and 7 are not stored
           	if (thisField.m_iFieldType == 7 || thisField.m_iFieldType == 6)
           		continue;
            
           	// If this field is absent, the flag stays 0 and the start date is forced to 0. "-"
           	// leaves the stored start date untouched.
           	if (thisField.m_lFieldID == 100002) // Start date on
           	{
           		if (thisField.m_sData.equals("-"))
           			iStartDateRemove = -1; // Specify -1 so we know to remove the field
           		else
           			iStartDateRemove = Integer.parseInt(thisField.m_sData);
            }
           	else if (thisField.m_lFieldID == 100001) // Alarm on
           	{
           		// Same rule for the alarm. Absent means both alarm columns are zeroed. "-" leaves
           		// them untouched. Any other value keeps the supplied alarm.
           		if (thisField.m_sData.equals("-"))
           			iAlarmRemove = -1;
           		else
           			iAlarmRemove = Integer.parseInt(thisField.m_sData);
            }
           	else if (thisField.m_lFieldID == 100003) // Priority
           	{
           		// The flag defaults to -1, the same as "-", and is only used by normalizePriority
           		// below.
           		if (thisField.m_sData.equals("-"))
           			iPriorityRemove = -1;
           		else
           			iPriorityRemove = Integer.parseInt(thisField.m_sData);
           	}
           	else if (thisField.m_lFieldID == 9) // Categories
				sCategory = thisField.m_sData;	        		
            
           	else if (thisField.m_lFieldID == 100004)
				sCategory1 = thisField.m_sData;
            
           	else if (thisField.m_lFieldID == 100005)
				sCategory2 = thisField.m_sData;
            
           	else if (thisField.m_lFieldID == 100007)
           	{
           		sLinkKeyA = thisField.m_sData;
           	}
           	else if (thisField.m_lFieldID == 100008)
           	{
           		sLinkKeyB = thisField.m_sData;
           	}
           	else if (thisField.m_lFieldID == 100009)
           	{
           		sLinkKeyC = thisField.m_sData;
           	}
            else if (thisField.m_iFieldType == 0) // String
            {
                if (thisField.m_lFieldID == 1)
                	sTITLE = thisField.m_sData;
                
                values.put(sFieldName, thisField.m_sData);
            }
            else if (thisField.m_iFieldType == 11)
            {
            	// "-" leaves this column out of the update so the stored value is kept.
            	if (!thisField.m_sData.equals("-"))
            		values.put(sFieldName, thisField.m_sData);
            }
            else if (thisField.m_lFieldID != 100035)
            {
	            // If this is a date field, then we need to verify that it's an untimed value
	            if (thisField.m_lFieldID == 22)
	            {
	            	// Stored as a date with no time part, normalized to UTC midnight.
	            	if (thisField.m_sData != null && thisField.m_sData.length() > 0 && !thisField.m_sData.equals("-"))
	            		values.put(sFieldName, Utility.verifyUntimedDateInUTC(Helper.ConvertDate(thisField.m_sData, 2, false).getTime()));
	            }
	            
	            // Dates and times are combined so that we store them correctly
	            else if (thisField.m_iFieldType == 3)
	            {
	            	// Same combine-in-either-order rule as events, but converted with the non-UTC
	            	// overload.
	            	hashSavedYmd.put(thisField.m_lFieldID, thisField.m_sData);
	            	
	            	String sSavedField = (String)hashSavedHms.get(thisField.m_lFieldID);
	            	if (sSavedField != null && sSavedField.length() > 0 && !sSavedField.equals("-"))
	    	        	values.put(sFieldName, Helper.ConvertDate(thisField.m_sData, sSavedField, 2, false).getTime());
	            }
	            else if (thisField.m_iFieldType == 4)
	            {
	            	hashSavedHms.put(thisField.m_lFieldID, thisField.m_sData);
	            	
	            	String sSavedField = (String)hashSavedYmd.get(thisField.m_lFieldID);
	            	if (sSavedField != null && sSavedField.length() > 0 && !sSavedField.equals("-"))
	            		values.put(sFieldName, Helper.ConvertDate(sSavedField, thisField.m_sData, 2, false).getTime());
	            }
            }
		}
		
		// If not setup, setup the start date
		if (iStartDateRemove == -1)
			values.remove("startTimestamp");
		else if (iStartDateRemove == 0)
			values.put("startTimestamp", 0);
		
		// If not setup, setup ALARM_ON flag
		if (iAlarmRemove == -1)
		{
            // Both are removed so an update leaves the stored alarm as it was.
            values.remove("alarmDateTime");
            values.remove("originalAlarm");
		}
		else if (iAlarmRemove == 0)
		{
            values.put("alarmDateTime", 0);
            values.put("originalAlarm", 0);
		}
		else
		{
			// originalAlarm mirrors the incoming alarm time whenever the alarm is on.
			if (values.containsKey("alarmDateTime"))
				values.put("originalAlarm", values.getAsLong("alarmDateTime"));
		}
		
		// Make sure all dates are untimed
		if (values.containsKey("startTimestamp"))
			values.put("startTimestamp", Utility.verifyUntimedDateInUTC(values.getAsLong("startTimestamp")));		
		// Start dates are kept untimed, like startTimestamp above.
		if (values.containsKey("startDate2"))
			values.put("startDate2", Utility.verifyUntimedDateInUTC(values.getAsLong("startDate2")));
		
		// If not setup, setup PRIORITY
		String sPriority = null;
		// Priority comes from the ordinary field value and is rewritten through normalizePriority.
		// A blank value or "-" is stored unchanged.
		if (values.containsKey("priority"))
			sPriority = values.getAsString("priority");
		if (sPriority != null && sPriority.length() > 0 && !sPriority.equals("-"))
		{
			values.put("priority", normalizePriority(Integer.parseInt(sPriority), iPriorityRemove));
		}
		
		// Normalize the category
		if (sCategory != null && !sCategory.equals("-"))
		{
			// For CLX use only
			values.put("clxcategory", Categories.getFirstCategory(sCategory, ","));
			
			// This must come after getFirstCategory, which splits on commas.
			sCategory = sCategory.replace(",", ";");
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
		
			if (sCategory.length() > 0)
				addOrUpdateCategories(sCategory, sCategory1, sCategory2, 3);
		}
		
		// If we need to add linking information
		if (sLinkKeyA != null || sLinkKeyB != null || sLinkKeyC != null)
		{
			ClSqlDatabase.LinkingInfo linkInfo = App.DB.findLinkingInfo(sLinkKeyA, sLinkKeyB, sLinkKeyC, "\t");
			if (linkInfo != null)
			{
				values.put("multiContactIds", linkInfo.m_sMultipleContactIds);
				values.put("multiContactNames", linkInfo.m_sMultipleContactNames);
				addChangedLinkedContactIds(linkInfo.m_sMultipleContactIds);
			}
		}
		
		// Every synced write clears the deleted flag.
		values.put("clxdeleted", 0);	
		
		if (wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Set the modified hh so we can delete it later if it doesn't match
		values.put("modifiedHH", m_lSyncStart);		
	
		if (App.DB != null)
		{
			ClSqlDatabase.removeUnsupported(values);
			
			if (autoid == 0)
			{
				long duplicates[] = App.DB.findDuplicateTasks(values);
				if (duplicates != null && duplicates.length > 0)
				{
					int duplicateCount = duplicates.length;
					for (int i=0; i<duplicateCount; i++)
					{
						long id = duplicates[i];
						if (m_mapSyncedAutoidT != null && m_mapSyncedAutoidT.containsKey(id) == false)
						{
				    		Log.d("PPPSync", "Found duplicate match (" + id + ")");
				    		autoid = id;
				    		break;
						}
						else
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + id + ")");						
					}
				}
			}
			
			// Unlike events, the activity type is set after the duplicate search, so it does not
			// take part in matching.
			if (App.isActivityTypeSupported())
			{
				// Update the ActivityTypeID based on the subject
				if (values.containsKey("subject"))
				{
			        ActivityTypes.ActivityTypeData activity = ActivityTypes.Instance.getActivityType(values.getAsString("subject"));
			        if (activity != null)
			        {
			    		values.put("activityTypeID", Long.valueOf(activity.ID));
			    		values.put("activityType", activity.NameEnglish);
			        }
				}
			}

			// Set only when no duplicate was adopted, so matched records keep their creation date.
			if (autoid == 0)
				values.put("createDate", System.currentTimeMillis());
			
			if (autoid != 0)
			{
				Log.d("PPPSync", "updateTask() updating " + sTITLE);
				lResult = autoid;
				if (App.DB.updateTask(autoid, values) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateTask() adding " + sTITLE);
				lResult = App.DB.insertTask(values);
				if (lResult < 0)			
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				else
				{
					// If we should save the wireless id and the WirelessId hashtable exists
					if (m_mapWirelessToAutoidT != null && wirelessId != null)
						m_mapWirelessToAutoidT.put(wirelessId, lResult);
				}
			}
			
	
			// Failed writes (negative ids) are not marked as synced.
			if (lResult >= 0)
				m_mapSyncedAutoidT.put(lResult, true);
			
			
			// Clears the stored alarm of a caller-supplied task so it is rebuilt from the new
			// values. Duplicate matches keep theirs.
			if (bExistingRecord && App.AlarmDB != null)
				App.AlarmDB.deleteTaskAlarm(lResult);
		}
		else
			lResult = autoid;
		
		return lResult;		
	}
}
