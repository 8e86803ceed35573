package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies records received from the PC as JSON to the local database. Each JSON key is mapped to a
 * column through the static field maps. Every id written is recorded in the per-type synced maps.
 */
public class USBPacketSync
{
    /**
     * Each map goes from a JSON key to an index into that type's FIELDS_ALL. The maps must be
     * filled before any update method runs, and every index must be in range.
     */
    private static Hashtable<String, Short> m_sMapD; // Events
    private static Hashtable<String, Short> m_sMapT; // Tasks
    private static Hashtable<String, Short> m_sMapM; // Memos
    private static Hashtable<String, Short> m_sMapH; // History

    private long m_lSyncStart = 0;

    /**
     * Local ids written during this sync. These must be non-null before any update runs, since
     * they are used without a check.
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;

    private boolean m_bDedupeRecords = true; // If true we will dedupe records

    /** Number of calendar changes received from the PC */
    public static int m_iCalendarChangesFromPC;

    /**
     * luid 0 means a new event. Returns the local id that was written: 0 when App.DB is null, and
     * negative when the insert failed.
     */
    private long updateEvent(long luid, String wirelessId, JSONObject jsonEventData)
    {
        ContentValues contentValues = new ContentValues();
        short       sField;
        String      sValue;
        boolean     bNewEvent = luid == 0;
        // This is also set to true later when a new event is merged into a duplicate. A plain
        // insert never clears internal events.
        boolean     bClearInternalEvents = luid != 0; // Existing or merged events get their internal events removed

        // This counts applied changes before any write. It is incremented even when App.DB is null
        // or the write fails.
        m_iCalendarChangesFromPC++; // Keep track of how many calendar changes we are applying
        
        String  sCategoryName  = "";
        String  sCategoryColor = null;
        int     iBusyStatus = -1;
        // A Hashtable gives no iteration order, so no branch may depend on another field having
        // been put already. The all-day, alarm and rrule logic runs after the loop for this
        // reason. A JSONException only skips the current field; the other fields are still
        // applied.
        for (Map.Entry<String, Short> entry : m_sMapD.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                // A key missing from the JSON still writes "" to its column in the default branch.
                // An update therefore clears that column rather than leaving it unchanged.
                if (jsonEventData.has(key))
                    sValue = jsonEventData.getString(key);
                else
                    sValue = "";
                
                if (sField == 21) // Category
                {
                    // Tabs become ";" because the category helpers below split on ";".
                    sCategoryName  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonEventData, "CategoryColors"); 
                }
                else if (sField == 3 || sField == 4 || sField == 20 || sField == 29 || sField == 31) // Date fields
                {
                    long lDate = StringToDate(sValue);
                    contentValues.put(Events.Fields.FIELDS_ALL[sField], lDate);
                }
                else if (sField == 23) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonEventData, "Emails");
                    String strPhones    = jsonGetString(jsonEventData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        // The name, phone and email lists from the PC are tab separated.
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("multiContactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else if (sField == 37) // Busy status
                {
                    // Busy status comes from the fixed key "BusyStatus", whatever the map key is.
                    // -1 marks it absent until the default is chosen after the loop.
                    iBusyStatus = jsonGetInt(jsonEventData, "BusyStatus", -1);
                }
                else if (sField == 5)
                {
                    contentValues.put(Events.Fields.FIELDS_ALL[sField], jsonGetInt(jsonEventData, key, 0));
                }
                else if (sField == 6)
                {
                    // A missing key gives -1. A present but unreadable value gives 0, so the two
                    // cases stay distinct.
                    if (jsonEventData.has(key) == false)
                        contentValues.put(Events.Fields.FIELDS_ALL[sField], -1);
                    else
                        contentValues.put(Events.Fields.FIELDS_ALL[sField], jsonGetLong(jsonEventData, key, 0));
                }
                else
                {
                    contentValues.put(Events.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                Log.d("USBPacketSync", "updateEvent() Exception " + e);
            }
        } // for (Map.Entry<String, Short> entry : m_sMapD.entrySet())

        // Add in categories
        if (sCategoryName != null && sCategoryName.equals("-") == false)
        {
            String sFirstCategory = Categories.getFirstCategory(sCategoryName, ";");
            contentValues.put("clxcategory", sFirstCategory);
            sValue = Categories.getNormalizedCategoryList(sCategoryName);
            contentValues.put("multiCategory", sValue);
            if (sCategoryName.length() > 0)
                addOrUpdateCategories(sCategoryName, sCategoryColor, 2);
        }
        
        // For all day events force start and end to be at 00:00 UTC
        if (contentValues.containsKey("allDay") && contentValues.containsKey("endTimestampUTC") && contentValues.containsKey("startTimestampUTC"))
        {
            if (contentValues.getAsInteger("allDay") == 1)
            {
                Calendar calendarStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar calendarEnd    = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                calendarStart.setTimeInMillis(Utility.verifyUntimedDateInUTC(contentValues.getAsLong("startTimestampUTC")));
                contentValues.put("startTimestampUTC", calendarStart.getTimeInMillis());

                calendarEnd.setTimeInMillis(Utility.verifyUntimedDateInUTC(contentValues.getAsLong("endTimestampUTC")));
                contentValues.put("endTimestampUTC", calendarEnd.getTimeInMillis());
            }
        }

        // Without a busy status from the PC use 0 for all day events and 2 otherwise
        if (iBusyStatus == -1)
        {
            // The allDay key is checked first, so events without it get 2.
            if (contentValues.containsKey("allDay") == true && contentValues.getAsInteger("allDay") == 1)
                iBusyStatus = 0;
            else
                iBusyStatus = 2;
        }
        contentValues.put("busyStatus", iBusyStatus);

        // Work out the alarm time and the rrule of events with an alarm
        long lAlarmMins = 0;
        long lAlarmTime = 0;
        String strRRule = null;
        if (contentValues.containsKey("alarmMins"))
        {
            lAlarmMins = contentValues.getAsLong("alarmMins");
            boolean bAllDay = false;
            if (contentValues.containsKey("allDay") == true && contentValues.getAsInteger("allDay") == 1)
                bAllDay = true;
            // -1 is the no-alarm value. When an alarm is set, startTimestampUTC must be present,
            // because its Long is unboxed here.
            if (lAlarmMins != -1) // Only set the event alarm time if the event has an alarm
            {
                lAlarmTime = ClSqlDatabase.getInternalEventAlarmTime(contentValues.getAsLong("startTimestampUTC"), lAlarmMins, bAllDay);
                if (contentValues.containsKey("rrule"))
                    strRRule = contentValues.getAsString("rrule");
            }
        } // if (contentValues.containsKey("alarmMins"))

        // If no rrule and the alarm time was before the current time then set alarmMins to -1
        if ((strRRule == null || strRRule.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis())
        {
            Log.d("USBPacketSync", "updateEvent() removing alarm since past due");
            contentValues.put("alarmMins", -1);
        }
        
        // The activity type is looked up from the subject. Nothing is written when no type matches
        // the subject.
        if (App.isActivityTypeSupported() == true)
        {
            if (contentValues.containsKey("subject") == true)
            {
                ActivityTypeData activityTypeData = ActivityTypes.Instance.getActivityTypeData(contentValues.getAsString("subject"));
                if (activityTypeData != null)
                {
                    contentValues.put("activityTypeID", activityTypeData.ID);
                    contentValues.put("activityType", activityTypeData.NameEnglish);
                }
            }
        }
        
        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);

        // Every record written in one sync shares the sync start time. modifiedForAndroid below
        // records the actual write time.
        contentValues.put("modifiedHH", m_lSyncStart);

        contentValues.put("modifiedForAndroid", System.currentTimeMillis());

        // Reset the firstInstanceDate/lastInstanceDate
        contentValues.put("firstInstanceDate", 0);
        contentValues.put("lastInstanceDate",  0);

        String strModified = jsonGetString(jsonEventData, "Modified"); // Just for debugging

        // Write out the event
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");
            // Deduping is done only for records that arrive without a local id. The first match
            // wins. The map entry for the old wireless id is moved to the incoming one, and the
            // record is then written as an update of the match.
            if (m_bDedupeRecords == true && bNewEvent == true) // See if we can merge new entries with existing entries
            {
                long[] lValues = App.DB.findDuplicateEvents(contentValues, false);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = App.DB.getEvent(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            // This column index must match the position of the wireless id in the
                            // cursor returned by getEvent. Reordering that query's columns breaks
                            // the remap.
                            String strOldWirelessId = cursor.getString(30);
                            changeIdMap(68, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                    bClearInternalEvents = true;
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries
            
            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "updateEvent(" + wirelessId + ") updating " + strText + " (Modified: " + strModified + ") [ID=" + luid + "]");
                // A failed update is only logged. The id is still mapped and returned.
                int iRet = App.DB.updateEvent(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = App.DB.insertEvent(contentValues);
                Log.d("USBPacketSync", "updateEvent(" + wirelessId + ") adding " + strText + " (Modified: " + strModified + ") [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(68, luid, wirelessId);
                m_mapSyncedAutoidD.put(luid, true);
            }
            
            // This runs even when the update returned an error. It uses luid as it stands after
            // the write.
            if (bClearInternalEvents)
            {
                App.DB.deleteInternalEvent_Master(luid);
            }
        } // if (App.DB != null)
        return luid;
    } // private long updateEvent(long luid, String wirelessId, JSONObject jsonEventData)

    /** Number of task changes received from the PC */
    public static int m_iTaskChangesFromPC;

    /**
     * luid 0 means a new task. Returns the written id under the same rules as updateEvent. Untimed
     * dates are normalized to UTC.
     */
    private long updateTask(long luid, String wirelessId, JSONObject jsonTaskData)
    {
        ContentValues contentValues = new ContentValues();
        short sField;
        String sValue;
        long     lAlarmDateTime         = 0;
        boolean  bNewTask               = luid == 0;
        // This is also set to true when a new task is merged into a duplicate. A plain insert
        // keeps its alarms.
        boolean  bDeleteAlarms          = luid != 0; // Existing or merged tasks get their alarms removed
        long     lMinSyncDate           = 0;
        String  sCategoryName  = "";
        String  sCategoryColor = null;

        Calendar c = Calendar.getInstance();
        Log.d("USBPacketSync", "updateTask(" + luid +", " + wirelessId + ")");

        // The threshold keeps the current month, day and time of day and changes only the year. It
        // is not the start of 1971. An alarm earlier in that year than today's date and time is
        // treated as too old.
        c.set(Calendar.YEAR, 1971);
        lMinSyncDate = c.getTimeInMillis();

        // This counts applied changes before any write. It is incremented even when App.DB is null
        // or the write fails.
        m_iTaskChangesFromPC++; // Keep track of how many task changes we are applying
        
        for (Map.Entry<String, Short> entry : m_sMapT.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                if (jsonTaskData.has(key))
                    sValue = jsonTaskData.getString(key);
                else
                    sValue = "";
                
                if (sField == 9) // Category
                {
                    sCategoryName  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonTaskData, "CategoryColors"); 
                }
                else if (sField == 4 || sField == 13) // Untimed date fields
                {
                    long lDate = StringToDate(sValue);
                    lDate = Utility.verifyUntimedDateInUTC(lDate);
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], lDate);
                }
                else if (sField == 8) // Alarm date/time
                {
                    long lDate = StringToDate(sValue, true); 
                    
                    // Alarms after the threshold are kept. So is an empty alarm (0). Any other
                    // value, such as a negative or pre-threshold date, writes nothing, so an
                    // update leaves the stored alarm columns as they were.
                    if (lDate >= lMinSyncDate) // Only keep alarms from 1971 on
                    {
                        contentValues.put("alarmDateTime", lDate);
                        contentValues.put("originalAlarm", lDate);
                        lAlarmDateTime = lDate;
                    }
                    else if (lDate == 0) // An empty alarm is stored as 0
                    {
                        contentValues.put("alarmDateTime", lDate);
                        contentValues.put("originalAlarm", lDate);
                        lAlarmDateTime = lDate;
                    }
                }
                else if (sField == 3) // Priority
                {
                    // "MaxPriority" must be present. If it is missing, getInt throws, and the
                    // priority column is not written at all.
                    int iMaxPriority = jsonTaskData.getInt("MaxPriority");
                    int iPriority  = jsonTaskData.getInt(key);
                    iPriority = Tasks.normalizePriority(iPriority, iMaxPriority);
                    
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], iPriority);
                }
                else if (sField == 11) // Percent complete
                {
                    int iPercent = jsonTaskData.getInt(key);
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], iPercent);
                    // Only exactly 100 marks the task completed. Any other percentage writes 0.
                    contentValues.put("completed", (iPercent == 100) ? 1 : 0);
                }
                else if (sField == 16) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonTaskData, "Emails");
                    String strPhones    = jsonGetString(jsonTaskData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("multiContactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else
                {
                    contentValues.put(Tasks.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                Log.d("USBPacketSync", "updateTask() Exception " + e);
            }
        } // for (Map.Entry<String, Short> entry : m_sMapT.entrySet())
        Log.d("USBPacketSync", "updateTask() completed main field loop");

        // Add in categories
        if (sCategoryName != null && sCategoryName.equals("-") == false)
        {
            String sFirstCategory = Categories.getFirstCategory(sCategoryName, ";");
            contentValues.put("clxcategory", sFirstCategory);
            sValue = Categories.getNormalizedCategoryList(sCategoryName);
            contentValues.put("multiCategory", sValue);
            if (sCategoryName.length() > 0)
                addOrUpdateCategories(sCategoryName, sCategoryColor, 3);
        }
        Log.d("USBPacketSync", "updateTask() 1");

        // Recurring tasks default their recurrence start date to the start date
        String strRRule = null;
        if (contentValues.getAsString("rrule") != null && contentValues.getAsString("rrule").length() > 0)
        {
            // A value sent by the PC wins. Otherwise the start date is copied, which stores null
            // if startTimestamp was not in the data.
            if (contentValues.containsKey("recurrenceStartDate") == false)
                contentValues.put("recurrenceStartDate", contentValues.getAsLong("startTimestamp"));
            strRRule = contentValues.getAsString("rrule");
        }
        Log.d("USBPacketSync", "updateTask() 2");

        // If no rrule and the alarm time was before the current time then clear the alarm
        if ((strRRule == null || strRRule.length() == 0) && lAlarmDateTime > 0 && lAlarmDateTime < System.currentTimeMillis())
        {
            Log.d("USBPacketSync", "updateTask() removing alarm since past due");
            contentValues.put("alarmDateTime", 0);
            contentValues.put("originalAlarm", 0);
        }
        Log.d("USBPacketSync", "updateTask() 3");

        if (App.isActivityTypeSupported() == true)
        {
            if (contentValues.containsKey("subject") == true)
            {
                ActivityTypeData activityTypeData = ActivityTypes.Instance.getActivityTypeData(contentValues.getAsString("subject"));
                if (activityTypeData != null)
                {
                    contentValues.put("activityTypeID", activityTypeData.ID);
                    contentValues.put("activityType", activityTypeData.NameEnglish);
                }
            }
        }
        Log.d("USBPacketSync", "updateTask() 4");
        
        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);
        
        contentValues.put("modifiedHH", m_lSyncStart);
        Log.d("USBPacketSync", "updateTask() 5");

        // Write out the task
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");
            Log.d("USBPacketSync", "updateTask() 6");

            if (m_bDedupeRecords == true && bNewTask == true) // See if we can merge new entries with existing entries
            {
                long[] lValues = App.DB.findDuplicateTasks(contentValues);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = App.DB.getTask(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            // This column index must match the position of the wireless id in the
                            // cursor returned by getTask.
                            String strOldWirelessId = cursor.getString(17);
                            changeIdMap(84, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                    bDeleteAlarms = true;
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries
            Log.d("USBPacketSync", "updateTask() 7");

            // This is placed after deduping, so a merged task keeps its original creation date.
            if (luid == 0)
                contentValues.put("createDate", System.currentTimeMillis());

            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "updateTask(" + wirelessId + ") updating " + strText + " [ID=" + luid + "]");
                int iRet = App.DB.updateTask(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = App.DB.insertTask(contentValues);
                Log.d("USBPacketSync", "updateTask(" + wirelessId + ") adding " + strText + " [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(84, luid, wirelessId);
                m_mapSyncedAutoidT.put(luid, true);
            }
            
            // The stored task alarm is removed for existing and merged tasks, even if the update
            // failed.
            if (bDeleteAlarms && App.AlarmDB != null)
                App.AlarmDB.deleteTaskAlarm(luid);
        }
        return luid;
    } // private long updateTask(long luid, String wirelessId, JSONObject jsonTaskData)

    /**
     * luid 0 means a new memo. Returns the written id: 0 when App.DB is null, and negative when
     * the insert failed.
     */
    private long updateMemo(long luid, String wirelessId, JSONObject jsonMemoData)
    {
        ContentValues contentValues = new ContentValues();
        String sCategoryColor = null;
        short sField;
        String sValue;
        String      sCategory = "";

        for (Map.Entry<String, Short> entry : m_sMapM.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                if (jsonMemoData.has(key))
                    sValue = jsonMemoData.getString(key);
                else
                    sValue = "";
                if (sField == 4) // Category
                {
                    sCategory  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonMemoData, "CategoryColors"); 
                }
                else if (sField == 11) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonMemoData, "Emails");
                    String strPhones    = jsonGetString(jsonMemoData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("multiContactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else
                {
                    contentValues.put(Memos.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        } // for (Map.Entry<String, Short> entry : m_sMapM.entrySet())

        // Add in categories
        String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
        contentValues.put("clxcategory", sFirstCategory);
        sValue = Categories.getNormalizedCategoryList(sCategory);
        contentValues.put("multiCategory", sValue);
        if (sCategory != null && sCategory.length() > 0)
            addOrUpdateCategories(sCategory, sCategoryColor, 4);
        
        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);
        
        contentValues.put("modifiedHH", m_lSyncStart);
        // Memos also sort by the sync start time, so all memos written in one sync get the same
        // sortTime.
        contentValues.put("sortTime", m_lSyncStart);
        
        // Write out the memo
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");
            if (m_bDedupeRecords == true && luid == 0) // See if we can merge new entries with existing entries
            {
                long[] lValues = App.DB.findDuplicateMemos(contentValues);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = App.DB.getMemo(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            // This column index must match the position of the wireless id in the
                            // cursor returned by getMemo.
                            String strOldWirelessId = cursor.getString(6);
                            changeIdMap(65, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries

            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "updateMemo(" + wirelessId + ") updating " + strText + " [ID=" + luid + "]");
                int iRet = App.DB.updateMemo(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = App.DB.insertMemo(contentValues);
                Log.d("USBPacketSync", "updateMemo(" + wirelessId + ") adding " + strText + " [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(77, luid, wirelessId);
                m_mapSyncedAutoidM.put(luid, true);
            }
        }
        Log.d("USBPacketSync", "UpdateMemo() returning " + luid);
        return luid;
    } // private long updateMemo(long luid, String wirelessId, JSONObject jsonMemoData)

    /**
     * luid 0 means a new record. Linked contacts go to "contactIds" and "contactNames" rather than
     * the multiContact columns.
     */
    private long updateHistory(long luid, String wirelessId, JSONObject jsonHistoryData)
    {
        ContentValues contentValues = new ContentValues();
        short sField;
        String sValue;
        String sCategory = "";
        String sCategoryColor = null;

        for (Map.Entry<String, Short> entry : m_sMapH.entrySet())
        {
            try
            {
                String key = entry.getKey();
                sField = entry.getValue().shortValue();
    
                if (jsonHistoryData.has(key))
                    sValue = jsonHistoryData.getString(key);
                else
                    sValue = "";
                if (sField == 3) // Category
                {
                    sCategory  = sValue.replace('\t', ';');
                    sCategoryColor = jsonGetString(jsonHistoryData, "CategoryColors"); 
                }
                else if (sField == 6) // Timestamp
                {
                    long lDate = StringToDate(sValue, true);
                    contentValues.put(History.Fields.FIELDS_ALL[sField], lDate);
                }
                else if (sField == 13) // Linked contacts
                {
                    String strEmails    = jsonGetString(jsonHistoryData, "Emails");
                    String strPhones    = jsonGetString(jsonHistoryData, "Phones");

                    if (sValue != null || strPhones != null || strEmails != null)
                    {
                        ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, strPhones, strEmails, "\t");
                        if (linkingInfo != null)
                        {
                            contentValues.put("contactIds",   linkingInfo.m_sMultipleContactIds);
                            contentValues.put("contactNames", linkingInfo.m_sMultipleContactNames);

                            // Add linked contacts for contact match changes
                            addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
                        } // if (linkingInfo != null)
                    }
                }
                else
                {
                    contentValues.put(History.Fields.FIELDS_ALL[sField], sValue);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        } // for (Map.Entry<String, Short> entry : m_sMapH.entrySet())

        // Add in categories
        String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
        contentValues.put("category", sFirstCategory);
        sValue = Categories.getNormalizedCategoryList(sCategory);
        contentValues.put("multiCategory", sValue);
        if (sCategory != null && sCategory.length() > 0)
            addOrUpdateCategories(sCategory, sCategoryColor, 7);

        // Set our wirelessID
        if (wirelessId != null)
            contentValues.put("wirelessID", wirelessId);
        
        contentValues.put("modifiedHH", m_lSyncStart);


        // Write out the history record
        if (App.DB != null)
        {
            String strText = contentValues.getAsString("subject");

            if (m_bDedupeRecords == true && luid == 0) // See if we can merge new entries with existing entries
            {
                long[] lValues = History.findDuplicates(contentValues);
                if (lValues != null && lValues.length > 0)
                {
                    luid = lValues[0]; // Save off luid so we can map it
                    Cursor cursor = History.getRecord(luid); // Try to read so we can map the database ID
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst() == true)
                        {
                            // This column index must match the position of the wireless id in the
                            // cursor returned by History.getRecord.
                            String strOldWirelessId = cursor.getString(1);
                            changeIdMap(65, luid, wirelessId, strOldWirelessId);
                        } // if (cursor.moveToFirst() == true)
                        cursor.close();
                    } // if (cursor != null)
                }
            } // if (m_bDedupeRecords == true) // See if we can merge new entries with existing entries

            // This only applies when the record is modified. Dropping "type" and "result" leaves
            // the stored values in place instead of overwriting them with Other.
            if (luid != 0 && contentValues.containsKey("type"))
            {
                // When updating an existing record whose "type" is Other (0), remove the "type"
                // field and with it the "result" field.
                long lType = contentValues.getAsLong("type");
                if (lType == 0)
                {
                    contentValues.remove("type");
                    if (contentValues.containsKey("result"))
                        contentValues.remove("result");
                    Log.d("USBPacketSync", "updateHistory() removing TYPE/RESULT, since it is of type Other and an update");
                }                
            }

            if (luid != 0) // Modify
            {
                Log.d("USBPacketSync", "History.update(" + wirelessId + ") updating " + strText + " [ID=" + luid + "]");
                int iRet = History.update(luid, contentValues);
                if (iRet < 0)
                    Log.d("USBPacketSync", "WARNING!! update FAILED!");
            }
            else
            {
                luid = History.insert(contentValues);
                Log.d("USBPacketSync", "History.insert(" + wirelessId + ") adding " + strText + " [ID=" + luid + "]");
                if (luid < 0)
                    Log.d("USBPacketSync", "WARNING!! add FAILED!!");
            }

            // Write out the ID to the database MAP if it is valid
            if (luid >= 0)
            {
                addToIdMap(72, luid, wirelessId);
                m_mapSyncedAutoidH.put(luid, true);
            }
        }
        return luid;
    } // private long updateHistory(long luid, String wirelessId, JSONObject jsonHistoryData)

} // public class USBPacketSync
