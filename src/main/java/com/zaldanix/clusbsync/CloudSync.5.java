package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync {
	
	// Maps of JSON field names to field indexes
	private static Hashtable<String,Short> m_sMapD = null;
	private static Hashtable<String,Short> m_sMapT = null;
	private static Hashtable<String,Short> m_sMapH = null;
	private static Hashtable<String,Short> m_sMapM = null;
	private static Hashtable<String,Short> m_sMapY = null;

	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null; // Stores the autoids of the records synchronized in this sync
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null; // Stores the autoids of the records synchronized in this sync
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null; // Stores the autoids of the records synchronized in this sync
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null; // Stores the autoids of the records synchronized in this sync
	private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null; // Stores the autoids of the records synchronized in this sync

	public static int iCalendarChangesFromCloud = 0; // Keeps track of the number of changes we receive from the cloud
	public static int iTaskChangesFromCloud = 0; // Keeps track of the number of changes we receive from the cloud
	
	private long m_lSyncStart = 0; // Time sync started
	
	/**
	 * Applies one cloud event (JSON) to the local Events table and returns the local id, or a
	 * negative id if an insert failed. An id of 0 means no local record is known; a matching
	 * duplicate is then reused before a new row is inserted. Every call counts toward
	 * iCalendarChangesFromCloud, even when the write fails.
	 */
	private long updateEvent(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();
    	boolean bUpdate = (id != 0);

    	++iCalendarChangesFromCloud;
    	
		String sCategories = "";
    	String sCategoriesColors = null;
    	int iBusyStatus = -1;
    	for (Iterator< Entry<String,Short> > iter = m_sMapD.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry =(Map.Entry<String, Short>) iter.next();
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			// A mapped field missing from the JSON becomes an empty string, so in the
    			// plain-string branch an update blanks any column the cloud left out.
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 21) { // category
	    			// Cloud categories are tab-separated and are rewritten with ';' to match the
	    			// separator used below, e.g. "Work\tHome" becomes "Work;Home".
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else if(sFieldType == 20 ||
	    				sFieldType == 29 ||
	    				sFieldType == 3 ||
	    				sFieldType == 4) { // date fields
	    			long lTimestamp = StringToDate(sValue);
	    			values.put(Events.EVENTS_FIELDS_ALL[sFieldType], lTimestamp);
	    		}
	    		else if(sFieldType == 23) { // linked contacts
	    			String sEmails = jsonGetString(json, "Emails");
	    			String sPhones = jsonGetString(json, "Phones");
	    			if(sValue != null || sPhones != null || sEmails != null) {
	    				// Contacts are matched by the tab-separated names, phones and emails; the
	    				// link columns are only written when a match is found.
	    				ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
	    				if(linkingInfo != null) {
	    					values.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
	    					values.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
	    					addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
	    				}
	    			}
	    		}
	    		else if(sFieldType == 37) { // busy status
	    			iBusyStatus = jsonGetInt(json, "BusyStatus", -1);
	    		}
	    		else {
	    			values.put(Events.EVENTS_FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				Log.d("CloudSync", "updateEvent() Exception " + e);
			}
    	}
    	
		// A category value of "-" leaves the category columns untouched. An empty value still
		// writes them, but only a non-empty list is added to the category table.
		if(sCategories != null && sCategories.equals("-") == false) {
			values.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
	    	if(sCategories.length() > 0) {
	    		addOrUpdateCategories(sCategories, sCategoriesColors, 2);
	    	}
		}
		
		// All-day times are only normalized when allDay, start and end are all present. The
		// Calendar round trip stores the same millis that verifyUntimedDateInUTC returned.
		if(values.containsKey("allDay") == true && values.containsKey("endTimestampUTC") == true && values.containsKey("startTimestampUTC") == true && values.getAsInteger("allDay") == 1) {
			String sTimezoneUTC = "UTC";
			Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone(sTimezoneUTC));
			
			long lStartTimestampUTC = values.getAsLong("startTimestampUTC");
			lStartTimestampUTC = Utility.verifyUntimedDateInUTC(lStartTimestampUTC);
			calendarUTC.setTimeInMillis(lStartTimestampUTC);
			values.put("startTimestampUTC", calendarUTC.getTimeInMillis());
			
			long lEndTimestampUTC = values.getAsLong("endTimestampUTC");
			lEndTimestampUTC = Utility.verifyUntimedDateInUTC(lEndTimestampUTC);
			calendarUTC.setTimeInMillis(lEndTimestampUTC);
			values.put("endTimestampUTC", calendarUTC.getTimeInMillis());
		}
		
		// verify the BusyStatus is set
		if(iBusyStatus == -1) {
			// A missing or unparsable BusyStatus leaves -1, which becomes free (0) for all-day
			// events and busy (2) otherwise.
			if(values.containsKey("allDay") && values.getAsInteger("allDay") == 1) {
				iBusyStatus = 0; // free
			}
			else {
				iBusyStatus = 2; // busy
			}
		}
		values.put("busyStatus", iBusyStatus);
		
		// Verify if this entry with the current alarm value is in the past, if it is then we should set the alarm to none
		if(values.containsKey("alarmMins")) {
			long lAlarmMins = values.getAsLong("alarmMins");
			long lAlarmTime = 0;
			
			boolean bAllDay = false;
			if(values.containsKey("allDay"))
				bAllDay = values.getAsInteger("allDay") == 1;
			
			String sRecurrence = null;
			// An alarmMins of -1 means no alarm. The alarm is only cleared for non-recurring
			// events whose computed alarm time is already past. Recurring events keep theirs.
			if(lAlarmMins != -1) {
				lAlarmTime = ClSqlDatabase.getInternalEventAlarmTime(values.getAsLong("startTimestampUTC"), lAlarmMins, bAllDay);
				
				if(values.containsKey("rrule"))
					sRecurrence = values.getAsString("rrule");
			}

			if((sRecurrence == null || sRecurrence.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis()) {
				Log.d("CloudSync", "updateEvent() removing alarm since past due");
				values.put("alarmMins", -1);
			}
		}
		
		if(App.isActivityTypeSupported() == true && values.containsKey("subject") == true) {
			ActivityTypes.ActivityTypeData atd = ActivityTypes.Instance.getActivityType(values.getAsString("subject"));
			if(atd != null) {
				values.put("activityTypeID", atd.ID);
				values.put("activityType", atd.NameEnglish);
			}
		}
		
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		// we need to set the modifiedForAndroid to non-zero
		values.put("modifiedForAndroid", System.currentTimeMillis());
		values.put("firstInstanceDate", 0);
		values.put("lastInstanceDate", 0);
		
		String Modified = jsonGetString(json, "Modified");
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			// With no known id, an existing duplicate is adopted. Its id mapping is moved to this
			// wirelessId and it is updated instead of a second row being inserted.
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateEvents(values, false);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getEvent(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(30);
							changeIdMap(68, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
					
					bUpdate = true;
				}
			}
			
			if(id != 0) {
				Log.d("CloudSync", "updateEvent(" + wirelessId + ") updating " + sSubject + " (Modified: " + Modified + ") [ID="+id+"]");
				if(App.DB.updateEvent(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = App.DB.insertEvent(values);
				Log.d("CloudSync", "updateEvent(" + wirelessId + ") adding " + sSubject + " (Modified: " + Modified + ") [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			// An update that reports failure keeps its positive id, so it is still mapped and
			// marked as synced in this run.
			if(id >= 0) {
				addToIdMap(68, id, wirelessId);
				m_mapSyncedAutoidD.put(id, true);
			}
			
			// Delete the old internal event of an existing entry
			if(bUpdate == true) {
				// Runs for every update, including an adopted duplicate, so no internal event
				// built from the old values remains.
				App.DB.deleteInternalEvent_Master(id);
			}
		}
		
		return id;
	}
	
	/**
	 * Applies one cloud task to the local Tasks table, with the same id, duplicate and return
	 * rules as updateEvent.
	 */
	private long updateTask(long id, String wirelessId, JSONObject json) {
	    long lAlarmDateTime = 0;
		ContentValues values = new ContentValues();
    	boolean bUpdate = (id != 0);

    	Calendar cal = Calendar.getInstance();
		// Only the year is changed, so the floor is today's date and time in 1971, not January
		// 1st.
		cal.set(Calendar.YEAR, 1971); // earliest date allowed for a task alarm
		long lMinAlarmDateTime = cal.getTimeInMillis();
    	
		++iTaskChangesFromCloud;
		
		String sCategories = "";
    	String sCategoriesColors = null;
    	for (Iterator< Entry<String,Short> > iter = m_sMapT.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry =(Map.Entry<String, Short>) iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 9) { // category
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else if(sFieldType == 4 ||
    					sFieldType == 13) { // date fields
	    			long lTimestamp = StringToDate(sValue);
	    			values.put(Tasks.TASKS_FIELDS_ALL[sFieldType], Utility.verifyUntimedDateInUTC(lTimestamp));
	    		}
	    		else if(sFieldType == 16) { // linked contacts
	    			String sEmails = jsonGetString(json, "Emails");
	    			String sPhones = jsonGetString(json, "Phones");
	    			if(sValue != null || sPhones != null || sEmails != null) {
	    				ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
	    				if(linkingInfo != null) {
	    					values.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
	    					values.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
	    					addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
	    				}
	    			}
	    		}
	    		else if(sFieldType == 8) { // alarm
	    			long lAlarm = StringToDate(sValue, true);
		    		// Earlier values are dropped, leaving alarmDateTime and originalAlarm unset
		    		// for this write.
		    		if(lAlarm >= lMinAlarmDateTime) { // Only keep the value if it is >= 1971
				    	values.put("alarmDateTime", lAlarm);
		    			// We store the first instance of this alarm as the original alarm
		    			values.put("originalAlarm", lAlarm);
		    			lAlarmDateTime = lAlarm;
		    		}
	    		}
	    		else if(sFieldType == 3) { // priority
	    			// getInt throws when MaxPriority or the priority is missing or not numeric.
	    			// The catch then skips the priority field entirely.
	    			int iMaxPriority = json.getInt("MaxPriority");
	    			int iValue = json.getInt(sJsonName);
	    			int iNewPriority = Tasks.normalizePriority(iValue, iMaxPriority);
	    			
	    			values.put(Tasks.TASKS_FIELDS_ALL[sFieldType], iNewPriority);
	    		}
	    		else if(sFieldType == 11) { // percent complete
	    			int iPercentComplete = json.getInt(sJsonName);
	    			values.put(Tasks.TASKS_FIELDS_ALL[sFieldType], iPercentComplete);
	    			
	    			// Also set the completed value so that they match
	    			values.put("completed", (iPercentComplete == 100) ? 1 : 0); // 100% we're done
	    		}
	    		else {
		    		values.put(Tasks.TASKS_FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				Log.d("CloudSync", "updateTask() Exception " + e);
			}
    	}

    	if(sCategories != null && sCategories.equals("-") == false) {
			values.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
	    	if(sCategories.length() > 0) {
	    		addOrUpdateCategories(sCategories, sCategoriesColors, 3);
	    	}
		}
    	
    	// Verify if this entry with the current alarm value is in the past, if it is then we should set the alarm to none
    	String sRecurrence = null;
		if(values.getAsString("rrule") != null && values.getAsString("rrule").length() > 0) {
			// A recurring task without a recurrenceStartDate takes its startTimestamp as the
			// start.
			if(values.containsKey("recurrenceStartDate") == false) {
				values.put("recurrenceStartDate", values.getAsLong("startTimestamp"));
			}
			sRecurrence = values.getAsString("rrule");
		}
		// Task alarms use 0 for none, unlike events, which use -1.
		if((sRecurrence == null || sRecurrence.length() == 0) && lAlarmDateTime > 0 && lAlarmDateTime < System.currentTimeMillis()) {
			Log.d("CloudSync", "updateTask() removing alarm since past due");
			values.put("alarmDateTime", 0);
			values.put("originalAlarm", 0);
		}
		
		if(App.isActivityTypeSupported() == true && values.containsKey("subject") == true) {
			ActivityTypes.ActivityTypeData atd = ActivityTypes.Instance.getActivityType(values.getAsString("subject"));
			if(atd != null) {
				values.put("activityTypeID", atd.ID);
				values.put("activityType", atd.NameEnglish);
			}
		}
		
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateTasks(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getTask(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(17);
							changeIdMap(84, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
					
					bUpdate = true;
				}
			}
			
			// New records get a creation date
			if(id == 0) {
				values.put("createDate", System.currentTimeMillis());
			}
			
			if(id != 0) {
				Log.d("CloudSync", "updateTask(" + wirelessId + ") updating " + sSubject + " [ID="+id+"]");
				if(App.DB.updateTask(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = App.DB.insertTask(values);
				Log.d("CloudSync", "updateTask(" + wirelessId + ") adding " + sSubject + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(84, id, wirelessId);
				m_mapSyncedAutoidT.put(id, true);
			}

			// Delete the stored task alarm of an existing task
			if(bUpdate == true && App.AlarmDB != null) {
				App.AlarmDB.deleteTaskAlarm(id);
			}
		}
		
		return id;
	}
	
	/**
	 * Applies one cloud memo to the local Memos table. An adopted duplicate is updated in place,
	 * and no alarm or internal data is cleared afterward.
	 */
	private long updateMemo(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();
		
		String sCategories = "";
    	String sCategoriesColors = null;
    	for (Iterator< Entry<String,Short> > iter = m_sMapM.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry =(Map.Entry<String, Short>) iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 4) { // category
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else {
		    		values.put(Memos.MEMOS_FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}

		// Unlike events and tasks, the category columns are always written here, even for an empty
		// list or "-".
		values.put("clxcategory", Categories.getFirstCategory(sCategories, ";")); // Make sure we have a single category
		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));

    	if(sCategories != null && sCategories.length() > 0) {
    		addOrUpdateCategories(sCategories, sCategoriesColors, 4);
    	}
    	
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		// The sort time is the sync start, so all memos from one sync share it.
		values.put("sortTime", m_lSyncStart);
		
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateMemos(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getMemo(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(6);
							changeIdMap(65, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
				}
			}
			if(id != 0) {
				Log.d("CloudSync", "updateMemo(" + wirelessId + ") updating " + sSubject + " [ID="+id+"]");
				if(App.DB.updateMemo(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = App.DB.insertMemo(values);
				Log.d("CloudSync", "updateMemo(" + wirelessId + ") adding " + sSubject + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(77, id, wirelessId);
				m_mapSyncedAutoidM.put(id, true);
			}
		}
		
		Log.d("CloudSync", "UpdateMemo() returning " + id);
		return id;
	}
	
	/**
	 * Applies one cloud history record through History, with the same id and duplicate rules as
	 * the other update methods.
	 */
	private long updateHistory(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();

		String sCategories = "";
    	String sCategoriesColors = null;
    	for (Iterator< Entry<String,Short> > iter = m_sMapH.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry =(Map.Entry<String, Short>) iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(sFieldType == 3) { // category
	    			sCategories = sValue.replace('\t', ';');
	    			sCategoriesColors = jsonGetString(json, "CategoryColors");
	    		}
	    		else if(sFieldType == 6) { // timestamp
	    			// Parsed with the same StringToDate(..., true) form used for task alarms,
	    			// unlike event dates.
	    			long lTimestamp = StringToDate(sValue, true);
	    			values.put(History.FIELDS_ALL[sFieldType], lTimestamp);
	    		}
	    		else if(sFieldType == 13) { // linked contacts
	    			String sEmails = jsonGetString(json, "Emails");
	    			String sPhones = jsonGetString(json, "Phones");
	    			if(sValue != null || sPhones != null || sEmails != null) {
	    				ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
	    				if(linkingInfo != null) {
	    					// History stores links in contactIds and contactNames rather than the
	    					// multiContact columns used by events and tasks.
	    					values.put("contactIds", linkingInfo.m_sMultipleContactIds);
	    					values.put("contactNames", linkingInfo.m_sMultipleContactNames);
	    					addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
	    				}
	    			}
	    		}
	    		else {
		    		values.put(History.FIELDS_ALL[sFieldType], sValue);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}

		values.put("category", Categories.getFirstCategory(sCategories, ";")); // Make sure we have a single category
		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
		
    	if(sCategories != null && sCategories.length() > 0) {
    		addOrUpdateCategories(sCategories, sCategoriesColors, 7);
    	}
    	
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null) {
			String sSubject = values.getAsString("subject");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = History.findDuplicates(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = History.getRecord(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(1);
							changeIdMap(65, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
				}
			}
			if(id != 0) {
				Log.d("CloudSync", "History.update(" + wirelessId + ") updating " + sSubject + " [ID="+id+"]");
				if(History.update(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				id = History.insert(values);
				Log.d("CloudSync", "History.insert(" + wirelessId + ") adding " + sSubject + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(72, id, wirelessId);
				m_mapSyncedAutoidH.put(id, true);
			}
		}
		
		return id;
	}

	/**
	 * Applies one cloud category to the local category table, filling in a color when the cloud
	 * supplied none.
	 */
	private long updateCategory(long id, String wirelessId, JSONObject json) {
    	ContentValues values = new ContentValues();
		
    	String sColorIndex = null;
    	int iColorIndex = -1;
    	for (Iterator< Entry<String,Short> > iter = m_sMapY.entrySet().iterator(); iter.hasNext();) { 
    		Map.Entry<String, Short> entry =(Map.Entry<String, Short>) iter.next();
    		
    		try {
    			String sJsonName = entry.getKey();
    			short sFieldType = entry.getValue();
    			
    			String sValue = "";
	    		if(json.has(sJsonName)) {
	    			sValue = json.getString(sJsonName);
	    		}
	    		
	    		if(values.containsKey("colorIndex") == true) {
		    		iColorIndex = values.getAsInteger("colorIndex");
	    		} else if(values.containsKey("color") == true) {
		    		sColorIndex = values.getAsString("color");
	    		}
	    		values.put(Categories.CATEGORIES_FIELDS_ALL[sFieldType], sValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}

    	// Fill in a color when none was given
    	if(iColorIndex >= 0 && (sColorIndex == null || sColorIndex.length() == 0 || sColorIndex.equals("-1") || sColorIndex.equals("0"))) {
    		if(iColorIndex >= 0 && iColorIndex < 25) {
    			values.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColorIndex)));
    		}
    	} else {
    		// With no usable color and no index above 0, a random index is chosen and both
    		// colorIndex and color are written.
    		if(iColorIndex <= 0 && (sColorIndex == null || sColorIndex.length() == 0 || sColorIndex.equals("-1") || sColorIndex.equals("0"))) {
    			iColorIndex = Categories.getRandomColorIndex();
    			values.put("colorIndex", iColorIndex);
    			values.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColorIndex)));
    		}
    	}

    	// isExpense defaults to 1 when no mapped field supplied it.
    	if(values.containsKey("isExpense") == false) {
		   	values.put("isExpense", 1);
		} 
    	
		if(wirelessId != null)
			values.put("wirelessID", wirelessId);
		
		// Mark the time we sync'd it
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null) {
			String sCategoryName = values.getAsString("clxcategory");
			if(id == 0) {
				// Try to find a duplicate entry
				long lDupID[] = App.DB.findDuplicateCategories(values);
				if(lDupID != null && lDupID.length > 0) {
					id = lDupID[0]; // Update with the first duplicate found
					Cursor cursor = App.DB.getCategory(id);
					if(cursor != null) {
						if(cursor.moveToFirst() == true) {
							String wirelessMasterID = cursor.getString(18);
							changeIdMap(65, id, wirelessId, wirelessMasterID);
						}
						cursor.close();
					}
				}
			}
			if(id != 0) {
				Log.d("CloudSync", "Category.update(" + wirelessId + ") updating " + sCategoryName + " [ID="+id+"]");
				if(App.DB.updateCategory(id, values) < 0) {
					Log.d("CloudSync", "WARNING!! update FAILED!");
				}
			}
			else {
				// New categories are written through updateCategory with an id of 0, and the
				// returned value is used as the new id.
				id = App.DB.updateCategory(0, values);
				Log.d("CloudSync", "Category.insert(" + wirelessId + ") adding " + sCategoryName + " [ID="+id+"]");
				if(id < 0) {
					Log.d("CloudSync", "WARNING!! add FAILED!!");
				}
			}
			
			if(id >= 0) {
				addToIdMap(89, id, wirelessId);
				m_mapSyncedAutoidY.put(id, true);
			}
		}
		
		return id;
	}
}
