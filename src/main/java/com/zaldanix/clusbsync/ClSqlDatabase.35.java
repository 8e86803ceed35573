package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts between database rows, JSON and template rows, and creates tasks and events from each
 * other.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {
	private Context mContext = null;
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;

    // Keep track of the last query
    public QueryInfo m_cLastQueryInfo = null;
	
    
    /**
     * Builds a task from an event. Start and alarm times come from the internal event row, and all
     * other fields come from the event row. Returns 0 when the event row is not found. If only the
     * internal event is missing, the start fields are omitted and the alarm is written as 0.
     */
    public long createTaskFromEvent(long lEventId, long lInternalEventId) {
        long        lResult = 0;
        Cursor      cc;
        boolean     bFound = false;
        
        boolean bAllDay = false;
        String  sCategory = null, sName = null;
        String  sLocation = null, sNote = null;
        int     iPrivate = 0, iCompleted = 0;
        String  sRecurrence = null;
         
        long    lAlarmTime = 0;
        long    lStartTimestamp = 0;
        long    lStartTimestampUTC = 0;
        String  sMultiCategory = null;
        String  sMultiContactNames = null;
        String  sMultiContactIds = null;
        
        Calendar cal = Calendar.getInstance();
        cc = getInternalEvent(lInternalEventId);
        if(cc != null) {
            if(cc.moveToFirst()) {
                lStartTimestampUTC  = cc.getLong(4);
                lStartTimestamp     = cc.getLong(4);
                lAlarmTime          = cc.getLong(7);
            }
            cc.close();
            cc = null;
        }

        cc = getEvent(lEventId);
        if(cc != null) {
            if(cc.moveToFirst()) {
                bAllDay = false;
                sName = cc.getString(1);
                iCompleted = cc.getInt(36);
                iPrivate = cc.getInt(24);
                sCategory = cc.getString(2);
                sMultiCategory = cc.getString(21);
                sRecurrence = cc.getString(11);
                sMultiContactIds = cc.getString(22);
                sMultiContactNames = cc.getString(23);
                sLocation = cc.getString(18);
                sNote = cc.getString(17);

                bAllDay = (0 != cc.getInt(5));
                bFound = true;
            }
            cc.close();
            cc = null;
        }

        if(bFound) {
            ContentValues values = new ContentValues();

            values.put("subject", sName);

            // Timed events are converted to the task date format
            if(lStartTimestamp != 0) {
                if(!bAllDay) {
                    cal.setTimeInMillis(lStartTimestamp);
                    // Timed events go through getTaskTime. All-day values are stored unchanged.
                    values.put("startDate2", getTaskTime(cal));
                }
                else {
                    values.put("startDate2", lStartTimestamp);
                }
            }

            if(lStartTimestampUTC != 0) {
                if(!bAllDay) {
                    cal.setTimeInMillis(lStartTimestampUTC);
                    values.put("startTimestamp", getTaskTime(cal));
                }
                else {
                    values.put("startTimestamp", lStartTimestampUTC);
                }
            }

            // Set task alarm time
            values.put("alarmDateTime", lAlarmTime);

            // Set task completion status
            values.put("completed", iCompleted);
            // percentComplete is only written for a value of exactly 1. Any other completed value
            // leaves it out of the insert.
            if(iCompleted == 1){
                values.put("percentComplete", 100);
            }
            
            values.put("private", iPrivate);
            values.put("clxcategory", sCategory);
            values.put("multiCategory", sMultiCategory);
            values.put("rrule", sRecurrence);

            values.put("multiContactIds", sMultiContactIds);
            values.put("multiContactNames", sMultiContactNames);

            values.put("location", sLocation);
            values.put("note", sNote);

            lResult = insertTask(values);
        }
        
        return(lResult);
    }

    /**
     * Create an event from a Task
     */
    public long createEventFromTask(long lTaskId, boolean bReoccur) {
        int         iCompleted = 0;
        int         iPrivate = 0;
        String      sCategory = null;
        String      sMultiCategory = null;
        String      sName = null;
        String      sRecurrence = null;
        String      sMultiContactIds = null;
        String      sNote = null;
        String      sLocation = null;
        String      sMultiContactNames = null;
        long        lStartTimestamp = 0;
        long        lGmtEndTimestamp = 0;
        long        lAlarmTime = 0;
        long        lResult = 0;
        boolean     bFound = false;
        Calendar    cal = Calendar.getInstance();
        Cursor      cc = null;

        cc = getTask(lTaskId);
        if(cc != null) {
            if(cc.moveToFirst()) {
                sName = cc.getString(1);
                iCompleted = cc.getInt(5);
                iPrivate = cc.getInt(14);
                sCategory = cc.getString(2);
                sMultiCategory = cc.getString(9);
                // When bReoccur is true the recurrence is not read, so sRecurrence stays null.
                if(!bReoccur) {
                    sRecurrence = cc.getString(21);
                }
                sMultiContactIds = cc.getString(15);
                sNote = cc.getString(6);
                sLocation = cc.getString(7);
                sMultiContactNames = cc.getString(16);
                lStartTimestamp = cc.getLong(13);
                lGmtEndTimestamp = cc.getLong(4);
                lAlarmTime = cc.getLong(8);
                bFound = true;
            }
            cc.close();
            cc = null;
        }

        if(bFound) {
            ContentValues values = new ContentValues();
            long lEventTimestamp = 0;

            // There are several types of tasks that have different date layouts
            if(lStartTimestamp == 0 && lGmtEndTimestamp == 0) {
                // There is no start or end time, use today
                lStartTimestamp = getTaskTime(cal);
            }
            else if(lStartTimestamp == 0) {
                // There is only End time...use it for everything..
                lStartTimestamp = lGmtEndTimestamp;
                lGmtEndTimestamp = lGmtEndTimestamp;
            }
            else if(lGmtEndTimestamp == 0) {
                // There is only Start time...use it for everything..
                lGmtEndTimestamp = lStartTimestamp;
            }

            // The event alarm has to be <= event time
            if(lAlarmTime != 0 && lAlarmTime <= lStartTimestamp){
            	// Convert alarm time from milliseconds to minutes before due
            	lEventTimestamp = (lStartTimestamp-lAlarmTime)/60000;
            }
            else {
            	// -1 is written when there is no alarm, or when the alarm falls after the start,
            	// because the event alarm is stored as minutes before the start.
            	lEventTimestamp = -1;
            }
            
            values.put("subject", sName);
            // The UTC and local start, and below the UTC and local end, get the same value.
            values.put("startTimestampUTC", lStartTimestamp);
            values.put("startTimestampLocal", lStartTimestamp);
            values.put("endTimestampUTC", lGmtEndTimestamp);
            values.put("endTimestampLocal", lGmtEndTimestamp);
            // Every event made from a task is all day, whatever times the task carried.
            values.put("allDay", 1);
            values.put("alarmMins", lEventTimestamp);
            values.put("completed", iCompleted);
            values.put("private", iPrivate);

            values.put("clxcategory", sCategory);
            
            // This is the list of categories.
            values.put("multiCategory", sMultiCategory);

            // With bReoccur true the rrule key is left out of the insert entirely instead of being
            // written as null.
            if(!bReoccur) {
                values.put("rrule", sRecurrence);
            }

            values.put("multiContactIds", sMultiContactIds);
            values.put("multiContactNames", sMultiContactNames);

            values.put("location", sLocation);
            values.put("note", sNote);

            lResult = insertEvent(values);
        }

        return(lResult);
    }

    /**
     * Get the last created internal event ID
     * @return 0 if empty or the ID of the last created event 
     */
    public long getLastInternalEventID() {
        long lResult = 0;
        
        SQLiteQueryBuilderHelper sqLiteQueryBuilderHelper = new SQLiteQueryBuilderHelper(isEncrypted());
        sqLiteQueryBuilderHelper.setTables("sqlite_sequence");
        // sqlite_sequence holds the largest ROWID ever issued to an AUTOINCREMENT table. That
        // value can be higher than any row still present after deletes. It is 0 when the table has
        // no sequence row yet.
        Cursor cursor = sqLiteQueryBuilderHelper.query(mySqlDatabaseHelper, new String[] { "seq" }, "name=?", new String[] { "internal_events" } , null, null, null);
        if(cursor != null) {
        	if(cursor.moveToFirst()) {
                lResult = cursor.getLong(0);
        	}
            cursor.close();
        }
        
        return(lResult);
    }

    /**
     * Get the last created task ID
     * @return 0 if empty or the ID of the last created task
     */
    public long getLastTaskID() {
        long lResult = 0;
        
        SQLiteQueryBuilderHelper sqLiteQueryBuilderHelper = new SQLiteQueryBuilderHelper(isEncrypted());
        sqLiteQueryBuilderHelper.setTables("sqlite_sequence");
        // Same lookup as getLastInternalEventID, for the tasks table.
        Cursor cursor = sqLiteQueryBuilderHelper.query(mySqlDatabaseHelper, new String[] { "seq" }, "name=?", new String[] { "tasks" } , null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                lResult = cursor.getLong(0);
            }
            cursor.close();
        }
        
        return(lResult);
    }
    
    public Cursor getTemplate(long lRow) {
        return getTemplates(CL_Tables.Template.FIELDS_ALL, "_id=?", new String[]{Long.toString(lRow)}, null);
    }

    public Cursor getTemplates(String[] sColumns, String sWhere, String sSelectionArgs[], String sSort) {
    	return getTemplates(sColumns, sWhere, sSelectionArgs, sSort, null, null, false);
    }
    
    /**
     * 
     * @param sColumns
     * @param sWhere
     * @param sSelectionArgs
     * @param sSort
     * @param sLimit
     * @param sGroupBy
     * @param bJoinCategory stored in the last query info
     * @return the templates cursor or null on error
     */
    public Cursor getTemplates(String[] sColumns, String sWhere, String sSelectionArgs[], String sSort, String sLimit, String sGroupBy, boolean bJoinCategory) {
        Cursor cursor = null;

        try {
            SQLiteQueryBuilderHelper sqLiteQueryBuilderHelper = new SQLiteQueryBuilderHelper(isEncrypted());
            sqLiteQueryBuilderHelper.setTables("templates");
            
            // Save this last used query
            m_cLastQueryInfo = new QueryInfo("templates", sColumns, sWhere, sSelectionArgs, sSort, bJoinCategory);

            // Any exception leaves the cursor null. The caller must handle a null return, and the
            // catch logs the arguments used.
            cursor = sqLiteQueryBuilderHelper.query(mySqlDatabaseHelper, sColumns, sWhere, sSelectionArgs, sGroupBy, null, sSort, sLimit);
        }
        catch(Exception e) {
            Log.e("ClSqlDatabase", "getTemplates()", e);
            Log.d("ClSqlDatabase", "Fields: " + Utility.arrayToString(sColumns));
            Log.d("ClSqlDatabase", "Selection: " + sWhere);
            Log.d("ClSqlDatabase", "SelectionArgs: " + Utility.arrayToString(sSelectionArgs));
            Log.d("ClSqlDatabase", "SortOrder: " + sSort);
            Log.d("ClSqlDatabase", "Limit: " + sLimit);
            Log.d("ClSqlDatabase", "GroupBy: " + sGroupBy);
            Log.d("ClSqlDatabase", "JoinCategory: " + bJoinCategory);
        }
               
        return(cursor);
    }

    /**
     * Delete an template from the database
     * @param lRow the row to delete
     * @return the number of rows deleted
     */
    public int deleteTemplate(long lRow) {
        // Deletes by row id through the template content URI.
        return(delete(CL_Tables.Template.CONTENT_URI, lRow));
    }

    /**
     * Insert a template into the database
     * @param values the new values to insert
     * @return the result of the insert
     */
    public long insertTemplate(ContentValues values) {
        return insert(CL_Tables.Template.CONTENT_URI, values);
    }

    /**
     * Update a template already in the database with new values
     * @param lRow the row to update
     * @param values the new values to set
     * @return the number of rows updated
     */
    public int updateTemplate(long lRow, ContentValues values) {
        // The row id is appended to the URI, so no selection is passed.
        return(update(Uri.withAppendedPath(CL_Tables.Template.CONTENT_URI, Long.toString(lRow)), values, null, null));
    }

    /**
     * Copies every non-null, non-empty value into a JSON object. Returns null for null input or on
     * any exception, discarding keys already copied.
     */
    public JSONObject recordToJSON(ContentValues values) {
        JSONObject  jsonThis = null;
        
        if(values == null) {
            // Do nothing
        }
        else {            
            jsonThis = new JSONObject();
            try {
                Set<Map.Entry<String,Object>> s = values.valueSet();
                
                for(Map.Entry<String,Object> entry : s){
                    Object value = entry.getValue();
                    
                    if(value instanceof String) {
                        // Empty strings are skipped, so they never appear in template data.
                        if(((String)value).length() == 0) {
                            continue;
                        }
                    }
                    
                    // Null values and types not listed here fall through every branch and are
                    // dropped.
                    if(value instanceof Integer) {
                        jsonThis.put(entry.getKey(), (Integer)value);
                    }
                    else if(value instanceof Long) {
                        jsonThis.put(entry.getKey(), (Long)value);
                    }
                    else if(value instanceof String) {
                        jsonThis.put(entry.getKey(), (String)value);
                    }
                    else if(value instanceof Short) {
                        jsonThis.put(entry.getKey(), (Short)value);
                    }
                    else if(value instanceof Boolean) {
                        jsonThis.put(entry.getKey(), (Boolean)value);
                    }
                    else if(value instanceof Byte) {
                        jsonThis.put(entry.getKey(), (Byte)value);
                    }
                    else if(value instanceof Float) {
                        jsonThis.put(entry.getKey(), (Float)value);
                    }
                    else if(value instanceof Double) {
                        jsonThis.put(entry.getKey(), (Double)value);
                    }
                    else if(value instanceof byte[]) {
                        jsonThis.put(entry.getKey(), (byte[])value);
                    }
                }
            }
            catch(Exception e) {
                Log.e("ClSqlDatabase", "recordToJSON()", e);
                // A failure part way through returns null, not a partial object.
                jsonThis = null;
            }
        }
        
        return(jsonThis);
    }

    
    /**
     * Create a new ContentValues object and fill it with the values from the JSON
     * @param strRecord
     * @return
     */
    public static ContentValues JSONtoContentValues(String strRecord) {
        // Returns null when the string cannot be parsed, or when the parsed object cannot be
        // converted.
        ContentValues values = null;
        
        try {
            JSONObject jsonRecord = new JSONObject(strRecord);
            values = JSONtoContentValues(jsonRecord);
        }
        catch(Exception e) {
            Log.e("ClSqlDatabase", "JSONtoContentValues()", e);
        }

        return(values);
    }
    
    /**
     * Create a new ContentValues object and fill it with the values from the JSON
     * @param jsonRecord
     * @return
     */
    public static ContentValues JSONtoContentValues(JSONObject jsonRecord) {
        ContentValues   contentTemplate = null;

        try{
            if(jsonRecord != null) {
                String  sKey = null;
                Object  obj = null;
                contentTemplate = new ContentValues();
                // names() is null for an object with no keys. That makes the next line throw, and
                // the catch then returns null instead of an empty ContentValues.
                JSONArray names = jsonRecord.names();
                
                int iLength = names.length();
                for(int iIndex = 0; iIndex < iLength; iIndex++) {
                    sKey = names.getString(iIndex);
                    obj = jsonRecord.get(sKey);

                    if(obj instanceof Integer) {
                        contentTemplate.put(sKey, (Integer)obj);
                    }
                    else if(obj instanceof Long) {
                        contentTemplate.put(sKey, (Long)obj);
                    }
                    else if(obj instanceof String) {
                        contentTemplate.put(sKey, (String)obj);
                    }
                    else if(obj instanceof Boolean) {
                        contentTemplate.put(sKey, (Boolean)obj);
                    }
                    else if(obj instanceof Double) {
                        contentTemplate.put(sKey, (Double)obj);
                    }
                }
            }
        }
        catch(Exception e) {
            Log.e("ClSqlDatabase", "JSONtoContentValues()", e);
            contentTemplate = null;
        }
        
        return(contentTemplate);
    }

    /**
     * Always returns a non-null ContentValues. When the input is null or any step throws, it is
     * empty, because recordType and data are only put at the end.
     */
    public ContentValues contactToTemplate(ContentValues values) {
        ContentValues   contentTemplate = new ContentValues();
        
        JSONObject jsonRecord = recordToJSON(values);
        if(jsonRecord != null) {
            int i = 0;
            try {
                // Row identity, sync and bookkeeping fields are removed so a record created from
                // the template gets its own.
                jsonRecord.remove("_id");
                jsonRecord.remove("modifiedHH");
                jsonRecord.remove("modifiedPC");
                jsonRecord.remove("autoid");
                jsonRecord.remove("id");
                jsonRecord.remove("externalId");
                jsonRecord.remove("recordType");
                jsonRecord.remove("wirelessID");
                jsonRecord.remove("hasHistory");
                jsonRecord.remove("hasNote");
                
                // Remove auto generated name fields to save space
                jsonRecord.remove("firstName");
                jsonRecord.remove("middleName");
                jsonRecord.remove("lastName");
                jsonRecord.remove("prefix");
                jsonRecord.remove("suffix");
                jsonRecord.remove("nickname");
                
                jsonRecord.remove("displayText");
                jsonRecord.remove("fullName");
                jsonRecord.remove("pictureFile");
                jsonRecord.remove("pictureFileSquare");

                // Set Private only when true
                if(jsonRecord.has("private")) {
                    // getInt throws when private is not numeric. The catch then yields an empty
                    // template.
                    if(0 == jsonRecord.getInt("private")) {
                        jsonRecord.remove("private");
                    }
                }

                // Set only when true
                for(i = 1; i <= 3; i++) {
                    if(!jsonRecord.has(CL_Tables.ClxContacts.getAddressLatitude(i)) || (0 == jsonRecord.getLong(CL_Tables.ClxContacts.getAddressLatitude(i)))) {
                        jsonRecord.remove(CL_Tables.ClxContacts.getAddressLatitude(i));
                    }
                    if(!jsonRecord.has(CL_Tables.ClxContacts.getAddressLongitude(i)) || (0 == jsonRecord.getLong(CL_Tables.ClxContacts.getAddressLongitude(i)))) {
                        jsonRecord.remove(CL_Tables.ClxContacts.getAddressLongitude(i));
                    }
                    
                    // Remove Field Label if there is no value
                    if(!jsonRecord.has(CL_Tables.ClxContacts.getAddressFreeFormAddress(i)) ||
                                Utility.isNullOrEmpty(jsonRecord.getString(CL_Tables.ClxContacts.getAddressFreeFormAddress(i))))
                    {
                        jsonRecord.remove(CL_Tables.ClxContacts.getAddressLabel(i));
                    }
                }
                
                // Set only if not empty
                for(i = 1; i <= 10; i++) {
                    if(!jsonRecord.has(CL_Tables.ClxContacts.getPhoneValue(i)) || 
                            Utility.isNullOrEmpty(jsonRecord.getString(CL_Tables.ClxContacts.getPhoneValue(i)))) {
                        jsonRecord.remove(CL_Tables.ClxContacts.getPhoneLabel(i));
                        }
                    }
                
                // Remove Field Protocol and Label if there is no value
                for(i = 1; i <= 3; i++) {
                    if(!jsonRecord.has(CL_Tables.ClxContacts.getIMValue(i)) || 
                            Utility.isNullOrEmpty(jsonRecord.getString(CL_Tables.ClxContacts.getIMValue(i)))) {
                        jsonRecord.remove(CL_Tables.ClxContacts.getIMServiceProtocol(i));
                        jsonRecord.remove(CL_Tables.ClxContacts.getIMLabel(i));
                    }
                }
                
                // Remove Field if there is no value
                for(i = 1; i <= 3; i++) {
                    if(!jsonRecord.has(CL_Tables.ClxContacts.getEmailValue(i)) || 
                            Utility.isNullOrEmpty(jsonRecord.getString(CL_Tables.ClxContacts.getEmailValue(i)))) {
                        jsonRecord.remove(CL_Tables.ClxContacts.getEmailLabel(i));
                    }
                }

                // Set the extra field used for remote templates
                contentTemplate.put("recordType", Short.valueOf((short) 1));
                
                // Set the data
                contentTemplate.put("data", jsonRecord.toString());
            }
            catch(Exception e) {
                Log.e("ClSqlDatabase", "contactToTemplate()", e);
            }
        }

        return(contentTemplate);
    }
    
    /**
     * Same contract as contactToTemplate: the result is empty on null input or failure.
     */
    public ContentValues eventToTemplate(ContentValues values) {
        ContentValues   contentTemplate = new ContentValues();
        
        JSONObject jsonRecord = recordToJSON(values);
        if(jsonRecord != null) {
            try {
                jsonRecord.remove("_id");
                jsonRecord.remove("modifiedHH");
                jsonRecord.remove("modifiedPC");
                jsonRecord.remove("autoid");
                jsonRecord.remove("id");
                jsonRecord.remove("externalId");
                jsonRecord.remove("recordType");
                jsonRecord.remove("wirelessID");
                
                // Local times, snooze state and time zone fields are not carried into the
                // template.
                jsonRecord.remove("startTimestampLocal");
                jsonRecord.remove("endTimestampLocal");
                jsonRecord.remove("lastSnoozeTime");
                jsonRecord.remove("lastSnooze");
                jsonRecord.remove("eventTZ");
                jsonRecord.remove("eventTZInfo");
                
                // Set Private only when true
                if(jsonRecord.has("private")) {
                    if(0 == jsonRecord.getInt("private")) {
                        jsonRecord.remove("private");
                    }
                }
                
                // Set completed only when true
                if(jsonRecord.has("completed")) {
                    if(0 == jsonRecord.getInt("completed")) {
                        jsonRecord.remove("completed");
                    }
                }
                
                // Set only when true
	            if(jsonRecord.has("locLat")) {
		            if(0 == jsonRecord.getLong("locLat")) {
		                jsonRecord.remove("locLat");
		            }
	            }
	            if(jsonRecord.has("locLong")) {
		            if(0 == jsonRecord.getLong("locLong")) {
		                jsonRecord.remove("locLong");
		            }
	            }
                
                // Set only if not allday (0)
                if(jsonRecord.has("allDay")) {
                    // allDay is stored only when non-zero.
                    if(0 == jsonRecord.getLong("allDay")) {
                        jsonRecord.remove("allDay");
                    }
                }
                
                // Remove Field if there is no value
                if(!jsonRecord.has("rrule") || Utility.isNullOrEmpty(jsonRecord.getString("rrule"))) {
                    jsonRecord.remove("rruleTZ");
                }
                
                // Set the extra field used for remote templates
                contentTemplate.put("recordType", Short.valueOf((short) 2));
                
                // Set the data
                contentTemplate.put("data", jsonRecord.toString());
            }
            catch(Exception e) {
                Log.e("ClSqlDatabase", "eventToTemplate()", e);
            }
        }

        return(contentTemplate);
    }

    public ContentValues taskToTemplate(ContentValues values) {
        ContentValues   contentTemplate = new ContentValues();
        
        JSONObject jsonRecord = recordToJSON(values);
        if(jsonRecord != null) {
            try {
                jsonRecord.remove("_id");
                jsonRecord.remove("modifiedHH");
                jsonRecord.remove("modifiedPC");
                jsonRecord.remove("autoid");
                jsonRecord.remove("id");
                jsonRecord.remove("externalId");
                jsonRecord.remove("recordType");
                jsonRecord.remove("wirelessID");
                // Dates and the alarm are stripped, so a task made from the template does not
                // inherit fixed times.
                jsonRecord.remove("startDate2");
                jsonRecord.remove("startTimestamp");
                jsonRecord.remove("alarmDateTime");
                
                // Set Private only when true
                if(jsonRecord.has("private")) {
                    if(0 == jsonRecord.getInt("private")) {
                        jsonRecord.remove("private");
                    }
                }

                // Set only when true
                if(jsonRecord.has("completed")) {
                    if(0 == jsonRecord.getInt("completed")) {
                        jsonRecord.remove("completed");
                    }
                }
                if(jsonRecord.has("percentComplete")) {
                    if(0 == jsonRecord.getInt("percentComplete")) {
                        jsonRecord.remove("percentComplete");
                    }
                }
                
                // Set only when true
                if(jsonRecord.has("locLat")) {
                    if(0 == jsonRecord.getLong("locLat")) {
                        jsonRecord.remove("locLat");
                    }
                }
                if(jsonRecord.has("locLong")) {
                    if(0 == jsonRecord.getLong("locLong")) {
                        jsonRecord.remove("locLong");
                    }
                }
                
                // Set only when not NULL or Not Started status
                if(jsonRecord.has("status")) {
                    // status is also removed when it matches the localized not-started text,
                    // ignoring case. This needs mContext to be set; without it the call throws and
                    // the template comes back empty.
                    if(Utility.isNullOrEmpty(jsonRecord.getString("status"))
                            || jsonRecord.getString("status").equalsIgnoreCase(mContext.getString(R.string.status_not_started))) {
                        jsonRecord.remove("status");
                    }
                }
                
                // Set the extra field used for remote templates
                contentTemplate.put("recordType", Short.valueOf((short) 3));
                
                // Set the data
                contentTemplate.put("data", jsonRecord.toString());
            }
            catch(Exception e) {
                Log.e("ClSqlDatabase", "taskToTemplate()", e);
            }
        }

        return(contentTemplate);
    }
    
    public ContentValues memoToTemplate(ContentValues values) {
        ContentValues   contentTemplate = new ContentValues();
        
        JSONObject jsonRecord = recordToJSON(values);
        if(jsonRecord != null) {
            try {
                jsonRecord.remove("_id");
                jsonRecord.remove("modifiedHH");
                jsonRecord.remove("modifiedPC");
                jsonRecord.remove("autoid");
                jsonRecord.remove("id");
                jsonRecord.remove("externalId");
                jsonRecord.remove("recordType");
                jsonRecord.remove("wirelessID");
                // sortTime is dropped along with the identity fields.
                jsonRecord.remove("sortTime");
                
                // Set Private only when true
                if(jsonRecord.has("private")) {
                    if(0 == jsonRecord.getInt("private")) {
                        jsonRecord.remove("private");
                    }
                }

                // Set the extra field used for remote templates
                contentTemplate.put("recordType", Short.valueOf((short) 4));
                
                // Set the data
                contentTemplate.put("data", jsonRecord.toString());
            }
            catch(Exception e) {
                Log.e("ClSqlDatabase", "memoToTemplate()", e);
            }
        }

        return(contentTemplate);
    }
    
    public ContentValues expenseToTemplate(ContentValues values) {
        ContentValues   contentTemplate = new ContentValues();
        
        JSONObject jsonRecord = recordToJSON(values);
        if(jsonRecord != null) {
            try {
                jsonRecord.remove("_id");
                jsonRecord.remove("modifiedHH");
                jsonRecord.remove("modifiedPC");
                jsonRecord.remove("autoid");
                jsonRecord.remove("id");
                jsonRecord.remove("externalId");
                jsonRecord.remove("recordType");
                jsonRecord.remove("wirelessID");
                
                // Set Private only when true
                if(jsonRecord.has("private")) {
                    if(0 == jsonRecord.getInt("private")) {
                        jsonRecord.remove("private");
                    }
                }
                
                // Set only when true
                if(jsonRecord.has("locLat")) {
                    if(0 == jsonRecord.getLong("locLat")) {
                        jsonRecord.remove("locLat");
                    }
                }
                if(jsonRecord.has("locLong")) {
                    if(0 == jsonRecord.getLong("locLong")) {
                        jsonRecord.remove("locLong");
                    }
                }
                
                // Zero datetime and amount are left out, as are zero coordinates.
                if(jsonRecord.has("datetime")) {
                    if(0 == jsonRecord.getLong("datetime")) {
                        jsonRecord.remove("datetime");
                    }
                }
                if(jsonRecord.has("amount")) {
                    if(0 == jsonRecord.getLong("amount")) {
                        jsonRecord.remove("amount");
                    }
                }

                // Set the extra field used for remote templates
                contentTemplate.put("recordType", Short.valueOf((short) 6));
                
                // Set the data
                contentTemplate.put("data", jsonRecord.toString());
            }
            catch(Exception e) {
                Log.e("ClSqlDatabase", "expenseToTemplate()", e);
            }
        }

        return(contentTemplate);
    }
    
    public ContentValues historyToTemplate(ContentValues values) {
        ContentValues   contentTemplate = new ContentValues();
        
        JSONObject jsonRecord = recordToJSON(values);
        if(jsonRecord != null) {
            try {
                // Unlike the other converters, autoid, id and externalId are kept for history
                // records.
                jsonRecord.remove("_id");
                jsonRecord.remove("modifiedHH");
                jsonRecord.remove("modifiedPC");
                jsonRecord.remove("recordType");
                jsonRecord.remove("wirelessID");
                
                // Set Private only when true
                if(jsonRecord.has("private")) {
                    if(0 == jsonRecord.getInt("private")) {
                        jsonRecord.remove("private");
                    }
                }

                // Zero duration and timeStamp are left out.
                if(jsonRecord.has("duration")) {
                    if(0 == jsonRecord.getInt("duration")) {
                        jsonRecord.remove("duration");
                    }
                }
                if(jsonRecord.has("timeStamp")) {
                    if(0 == jsonRecord.getInt("timeStamp")) {
                        jsonRecord.remove("timeStamp");
                    }
                }

                // Set the extra field used for remote templates
                contentTemplate.put("recordType", Short.valueOf((short) 7));
                
                // Set the data
                contentTemplate.put("data", jsonRecord.toString());
            }
            catch(Exception e) {
                Log.e("ClSqlDatabase", "historyToTemplate()", e);
            }
        }

        return(contentTemplate);
    }
    
    /**
     * Load a list of fields from a Template cursor
     * @param sFields a list of fields to get
     * @param cTemplate the cursor with the template set for 0 position
     * @return a MatrixCursor the same schema as sFields with the template values
     */
    public Cursor templateToRecord(String sFields[], Cursor cTemplate) {
    	return templateToRecord(sFields, cTemplate, null);
    }

    /**
     * Load a list of fields from a Template cursor
     * @param sFields a list of fields to get
     * @param cTemplate the cursor with the template set for 0 position
     * @return a MatrixCursor the same schema as sFields with the template values
     */
    public Cursor templateToRecord(String sFields[], Cursor cTemplate, LoadTemplateListener loadTemplateListener) {
        MatrixCursor    cResult = null;
        
        if(cTemplate == null)
            return(null);
        if(sFields == null)
            return(null);
        
        // Every requested column is first mapped to its index and defaulted to null, so the row
        // always has sFields.length entries.
        cResult = new MatrixCursor(sFields, 1);
        ArrayList<Object> outputValues = new ArrayList<Object>();
        HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        int     iIndex = 0;
        int     iField = 0;
        try {
            // Create a hash map of records to find
            // Also add all fields to our output as NULL default
            int iLength = sFields.length;
            for(iIndex = 0; iIndex < iLength; iIndex++) {
                fieldMap.put(sFields[iIndex], iIndex);
                outputValues.add(null);
            }
            
            // Load template
            String sTemplate = cTemplate.getString(3);
            JSONObject jsonRecord = new JSONObject(sTemplate);

            // Get jSON keys
            JSONArray names = jsonRecord.names();

            iLength = names.length();
            for(iIndex = 0; iIndex < iLength; iIndex++) {
                // Template keys that are not requested columns are logged and ignored.
                if(fieldMap.containsKey(names.getString(iIndex))) {
                    // Get output result index
                    iField = fieldMap.get(names.getString(iIndex));
    
                    // Get template input value
                    Object value = jsonRecord.get(names.getString(iIndex));
                    
                    // Let the listener override the value
                    if(loadTemplateListener!= null) {
                    	// The listener sees each matched value first and may replace it. A
                    	// returned type not handled below leaves the column null.
                    	value = loadTemplateListener.loadField(names.getString(iIndex), iField, value);
                    }

                    if(value instanceof Integer) {
                        outputValues.set(iField, (Integer)value);
                    }
                    else if(value instanceof Long) {
                        outputValues.set(iField, (Long)value);
                    }
                    else if(value instanceof String) {
                        outputValues.set(iField, (String)value);
                    }
                    else if(value instanceof Boolean) {
                        outputValues.set(iField, (Boolean)value);
                    }
                    else if(value instanceof Double) {
                        outputValues.set(iField, (Double)value);
                    }
                }
                else {
                    Log.d("ClSqlDatabase", "templateToRecord() Unsupported template field: " + names.getString(iIndex));
                }
            }

            // Let the listener fill in fields that are still null
            if(loadTemplateListener != null) {
            	// Second pass: the listener is asked for each column still null, with a null
            	// value. A null answer keeps the column null.
            	for(iIndex = 0, iLength = outputValues.size(); iIndex < iLength; iIndex++) {
            		if(outputValues.get(iIndex) == null) {
                        Object loadValue = loadTemplateListener.loadField(sFields[iIndex], iIndex, outputValues.get(iIndex));
                        if(loadValue != null) {
                        	outputValues.set(iIndex, loadValue);
                        }
            		}
            	}
            }
            
            // Exactly one row is added, even when no template key matched.
            cResult.addRow(outputValues.toArray());
        }
        catch(Exception e) {
            Log.e("ClSqlDatabase", "templateToRecord()", e);
            // On any failure no partial cursor is returned.
            cResult = null;
        }

        return(cResult);
    }

    /**
     * Uses the full contact column list, with no listener.
     */
    public Cursor templateToContact(Cursor cTemplate) {
        return templateToRecord(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, cTemplate);
    }

    /**
     * LoadTemplateListener can be used to load particular fields that are not available to templates or to
     * override the value of a field while templateToRecord builds the record
     *
     */
    private interface LoadTemplateListener {
    	/**
    	 * Called with the field name, its index in the output columns and the current value, which
    	 * is null in the fill-in pass. Returns the value to store.
    	 */
    	public Object loadField(String sField, int fieldIndex, Object value);
    }
}
