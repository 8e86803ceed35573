/*
 * Defines the tasks table: its column names, the FIELDS_ALL projection with matching COL_ indices,
 * and the CREATE TABLE statement. It also holds static helpers that turn stored values into what
 * the user sees and back. Priority helpers map numbers to labels and rescale them, and status
 * helpers convert between strings and constants from one of two status sets, chosen by
 * App.isPlanPlus. Untimed dates are kept at noon UTC; getAlarmDateForInstance moves an alarm onto
 * a new recurrence instance, and getSortOrder builds an SQL ORDER BY clause from stored
 * preferences. Priority and status results depend on the "priorityStyle" preference, which is read
 * on every call.
 */
package com.zaldanix.clusbsync.database;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Only static members and two nested classes; each preference used here is read through App on
 * every call rather than kept in a field.
 */
public class Tasks
{
	// Task status values
	public static final int STATUS_NOTSTARTED           = 1;
	/**
	 * Status numbers of the first set, used whenever App.isPlanPlus is false; each status method
	 * and the spinner list switch sets on that same check.
	 */
	public static final int STATUS_INPROGRESS           = 2;
	public static final int STATUS_COMPLETED            = 3;
	public static final int STATUS_WAITING              = 4;
	public static final int STATUS_DEFERRED             = 5;	
	public static final int STATUS_DELEGATED            = 6;	
	/**
	 * The second set reuses 1 to 6, and from 4 upward the meanings differ (4 is waiting in the
	 * first set but delegated here), so a stored number is only meaningful together with
	 * App.isPlanPlus.
	 */
	public static final int STATUS_NOTSTARTED_PLANPLUS  = 1;
	public static final int STATUS_INPROGRESS_PLANPLUS  = 2;
	public static final int STATUS_COMPLETED_PLANPLUS   = 3;
	public static final int STATUS_DELEGATED_PLANPLUS   = 4;
	public static final int STATUS_FORWARD_PLANPLUS     = 5;
	public static final int STATUS_DELETED_PLANPLUS     = 6;
	
	// Values for GTDSTATUS to indicate which group of the to do list
	// a record would fall into  
	public static final int GTDSTATUS_OVERDUE           = 1;
	/**
	 * The values rise from overdue to future, so an ascending sort on gtdstatus lists overdue
	 * items first.
	 */
	public static final int GTDSTATUS_TODAY             = 2;
	public static final int GTDSTATUS_TOMORROW          = 3;
	public static final int GTDSTATUS_ACTIVE            = 4;
	public static final int GTDSTATUS_FUTURE            = 5;
	
	// Values for the special type of a task
	public static final short SPECIALTYPE_UNKNOWN       = 0;
	/**
	 * SPECIALTYPE_UNKNOWN is also the column default written into CREATE_TABLE, so rows inserted
	 * without a special type read back as 0.
	 */
	public static final short SPECIALTYPE_TASK          = 1;
	public static final short SPECIALTYPE_OPPORTUNITY   = 2;
	
	/**
	 * Matches the alarmDateTime column default of 0, and getAlarmDateForInstance returns 0 when
	 * given an alarm of 0.
	 */
	public static final int ALARM_NOT_SET = 0;
	
	/**
	 * Extends BaseColumns, so _ID is inherited and sits at projection index 0; it is separate from
	 * ID ("id", a TEXT column) and from AUTOID, the table's integer primary key.
	 */
	public static class Fields implements BaseColumns
	{
	    public static final String ID                    = "id";
	    public static final String CATEGORY              = "clxcategory";
	    public static final String COMPLETED             = "completed";
	    public static final String NOTE                  = "note";
	    public static final String PRIORITY              = "priority";
	    /**
	     * The constant names do not match the column text: DUE_TIME is stored in startTimestamp
	     * and START_TIME in startDate2, and both DEFAULT_SORT_ORDER and getSortOrder sort on
	     * DUE_TIME.
	     */
	    public static final String DUE_TIME              = "startTimestamp";
	    public static final String SUBJECT               = "subject";
	    public static final String ALARM_TIME            = "alarmDateTime";
	    public static final String LOCATION              = "location";
	    public static final String MULTICATEGORY         = "multiCategory";
	    /**
	     * The status column is TEXT in CREATE_TABLE, which is why getStatus accepts names as well
	     * as single digits when reading it.
	     */
	    public static final String STATUS                = "status";
	    public static final String PERCENT_COMPLETE      = "percentComplete";
	    /**
	     * Sorted in getSortOrder through ClSqlDatabase.getTaskPriorityStringSortField rather than
	     * by the raw column.
	     */
	    public static final String PRIORITY_STRING       = "priorityString";
	    public static final String START_TIME            = "startDate2";
	    public static final String PRIVATE               = "private";
	    public static final String MULTICONTACTIDS       = "multiContactIds";
	    public static final String MULTICONTACTNAMES     = "multiContactNames";
	    public static final String WIRELESSID            = "wirelessID";
	    /**
	     * getSortOrder reverses the stored direction when MODIFIED_HH is the primary sort.
	     */
	    public static final String MODIFIED_HH           = "modifiedHH";
	    public static final String MODIFIED_PC           = "modifiedPC";
	    public static final String PROJECT               = "project";
	    public static final String RRULE                 = "rrule";	
	    /**
	     * CLX_DELETED, RECORD_TYPE and AUTOID are not in FIELDS_ALL, so a cursor opened with that
	     * projection has no index for them.
	     */
	    public static final String CLX_DELETED           = "clxdeleted";
	    public static final String RECURRENCE_START_DATE = "recurrenceStartDate";
	    public static final String PARENT_ID             = "parentId";
	    public static final String LASTSNOOZE            = "lastSnooze";
	    public static final String ORIGINAL_ALARM        = "originalAlarm";
	    public static final String FIRSTINSTANCEDATE     = "firstInstanceDate";
	    public static final String LASTINSTANCEDATE      = "lastInstanceDate";
	    public static final String LOCATION_LONGITUDE    = "locLong";
	    public static final String AUTOID                = "autoid";
	    public static final String EXTERNAL_ID           = "externalId";
	    public static final String ALARMTONE             = "alarmTone";
	    public static final String LOCATION_NAME         = "locName";
	    public static final String LOCATION_COMPANY      = "locCompany";
	    public static final String LOCATION_STREET       = "locStreet";
	    public static final String LOCATION_CITY         = "locCity";
	    public static final String LOCATION_STATE        = "locState";
	    public static final String LOCATION_ZIP          = "locZip";
	    public static final String LOCATION_COUNTRY      = "locCountry";
	    public static final String LOCATION_MAPTYPE      = "locMapType";
	    public static final String LOCATION_MAPFILE      = "locMapFile";
	    public static final String LOCATION_MAPFILE_OTHER= "locMapFileOther";
	    public static final String HASATTACHMENT         = "hasAttachment";	    		
	    public static final String COMPLETED_DATE        = "completedDate";
	    public static final String SPECIALTYPE           = "specialType";
	    public static final String CREATEDATE            = "createDate";
	    public static final String ACTIVITY_TYPE         = "activityType";
	    public static final String ACTIVITY_TYPE_ID      = "activityTypeID";
	    public static final String RECORD_TYPE           = "recordType";	    
	    public static final String USERID                = "userID";	    
	    public static final String LOCATION_LATITUDE     = "locLat";	    		

	    // Not a column of the tasks table
	    public static final String GTDSTATUS             = "gtdstatus";

	    // These are used in order to do joins(sub fields) in our single table selects
	    public static final String JOINED_FULLNAME       = "contacts.fullName";
	    public static final String JOINED_CATEGORY       = "categories.clxcategory";	    
	    /**
	     * Position in this array is the cursor column index: the COL_ constants below must stay in
	     * the same order, and inserting or removing an entry shifts every later index.
	     */
	    public static final String[] FIELDS_ALL = {
	            _ID,                
	            SUBJECT,
	            CATEGORY,
	            PRIORITY,
	            DUE_TIME,
	            COMPLETED,
	            NOTE,
	            LOCATION,
	            ALARM_TIME,
	            MULTICATEGORY,
	            STATUS,
	            PERCENT_COMPLETE,
	            PRIORITY_STRING,
	            START_TIME,
	            PRIVATE,
	            MULTICONTACTIDS,
	            MULTICONTACTNAMES,
	            WIRELESSID,
	            MODIFIED_HH,
	            MODIFIED_PC,
	            PROJECT,
	            RRULE,
	            RECURRENCE_START_DATE,
	            PARENT_ID,
	            LASTSNOOZE,
	            ORIGINAL_ALARM,
	            FIRSTINSTANCEDATE,
	            LASTINSTANCEDATE,
	            LOCATION_LONGITUDE,
	            LOCATION_LATITUDE,
	            ID,
	            EXTERNAL_ID,
	            ALARMTONE,
	            LOCATION_NAME,
	            LOCATION_COMPANY,
	            LOCATION_STREET,
	            LOCATION_CITY,
	            LOCATION_STATE,
	            LOCATION_ZIP,
	            LOCATION_COUNTRY,
	            LOCATION_MAPTYPE,
	            LOCATION_MAPFILE,
	            LOCATION_MAPFILE_OTHER,
	            HASATTACHMENT,
	            COMPLETED_DATE,
	            SPECIALTYPE,
	            CREATEDATE,
	            ACTIVITY_TYPE,
	            ACTIVITY_TYPE_ID,
	            USERID
	    };	
	    
	    // These are the column numbers using the FIELDS_ALL variable
	    public static final short COL_ID                 = 0;
	    /**
	     * Each COL_ value is the position of its field in FIELDS_ALL; for example, COL_SUBJECT 1
	     * is the second entry, SUBJECT.
	     */
	    public static final short COL_SUBJECT            = 1;
	    public static final short COL_CATEGORY           = 2;
	    public static final short COL_PRIORITY           = 3;
	    public static final short COL_DUEDATE            = 4;
	    public static final short COL_COMPLETED          = 5;
	    public static final short COL_NOTE               = 6;
	    public static final short COL_LOCATION           = 7;
	    public static final short COL_ALARMTIME          = 8;
	    public static final short COL_MULTICATEGORY      = 9;
	    public static final short COL_STATUS             = 10;
	    public static final short COL_PERCENT_COMPLETE   = 11;
	    public static final short COL_PRIORITY_STRING    = 12;
	    public static final short COL_STARTDATE          = 13;
	    public static final short COL_PRIVATE            = 14;
	    public static final short COL_MULTICONTACTIDS    = 15;
	    public static final short COL_MULTICONTACTNAMES  = 16;
	    public static final short COL_WIRELESSID         = 17;
	    public static final short COL_MODIFIED_HH        = 18;
	    public static final short COL_MODIFIED_PC        = 19;
	    public static final short COL_PROJECT            = 20;
	    public static final short COL_RRULE              = 21;
	    public static final short COL_RECURRENCE_STARTDATE= 22;
	    public static final short COL_PARENT_ID          = 23;
	    public static final short COL_LASTSNOOZE         = 24;
	    public static final short COL_ORIGINALALARM      = 25;
	    public static final short COL_FIRSTINSTANCEDATE  = 26;
	    public static final short COL_LASTINSTANCEDATE   = 27;
	    public static final short COL_LOCATION_LONGITUDE = 28;
	    public static final short COL_LOCATION_LATITUDE  = 29;
	    /**
	     * Despite its name, this index reads ID ("id") at position 30; the BaseColumns _ID is at
	     * COL_ID, position 0.
	     */
	    public static final short COL_ANDROID_ID         = 30;
        public static final short COL_EXTERNAL_ID        = 31;
        public static final short COL_ALARMTONE          = 32;
        public static final short COL_LOCATION_NAME      = 33;
        public static final short COL_LOCATION_COMPANY   = 34;
        public static final short COL_LOCATION_STREET    = 35;
        public static final short COL_LOCATION_CITY      = 36;
        public static final short COL_LOCATION_STATE     = 37;
        public static final short COL_LOCATION_ZIP       = 38;
        public static final short COL_LOCATION_COUNTRY   = 39;
        public static final short COL_LOCATION_MAPTYPE   = 40;
        public static final short COL_LOCATION_MAPFILE   = 41;
        public static final short COL_LOCATION_MAPFILE_OTHER = 42;
        public static final short COL_HASATTACHMENT      = 43;
        public static final short COL_COMPLETEDDATE      = 44;
        public static final short COL_SPECIALTYPE        = 45;
        public static final short COL_CREATEDATE         = 46;	    
        public static final short COL_ACTIVITY_TYPE      = 47;	    
        public static final short COL_ACTIVITY_TYPE_ID   = 48;
        /**
         * This is the last index, 49, out of the 50 entries in FIELDS_ALL, so COL_JOINED_FULLNAME
         * evaluates to 50, the slot just past them; a projection that appends JOINED_FULLNAME
         * after FIELDS_ALL reads it there.
         */
        public static final short COL_USERID             = 49;
	    
	    // These don't match a column number from the tasks table but from a joined table
	    // so it starts after the last tasks column number
	    public static final short COL_JOINED_FULLNAME    = (short)FIELDS_ALL.length;
	}

	/**
	 * Table name used in CREATE_TABLE.
	 */
	public static final String TABLE_NAME            = "tasks";
	/**
	 * Sorts on startTimestamp with no direction, so SQL sorts ascending and unset (0) dates come
	 * first, unlike getSortOrder, which moves them last.
	 */
	public static final String DEFAULT_SORT_ORDER    = Fields.DUE_TIME;
	/**
	 * Parsed once when the class loads.
	 */
	public static final Uri    CONTENT_URI           = Uri.parse("content://com.zaldanix.clusb/tasks");
	/**
	 * IF NOT EXISTS makes this a no-op on an existing table, so columns added here do not reach
	 * databases created earlier. It also has an originalStartTimestamp column with no Fields
	 * constant, and its defaults are priority 2, record type 3, and an empty status string, which
	 * getStatus reads as not started outside PlanPlus.
	 */
	public static final String CREATE_TABLE          = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
	    Fields.AUTOID+                " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
	    Fields.ID+                    " TEXT, " +
	    Fields.ALARM_TIME+            " INTEGER DEFAULT 0, " +
	    Fields.COMPLETED+             " INTEGER DEFAULT 0, " +
	    Fields.EXTERNAL_ID+           " TEXT, " +
	    Fields.LOCATION+              " TEXT DEFAULT '', " +
	    Fields.NOTE+                  " TEXT DEFAULT '', " +
	    "originalStartTimestamp"+     " INTEGER DEFAULT 0, " +
	    Fields.PRIORITY+              " INTEGER DEFAULT 2, " +
	    Fields.SUBJECT+               " TEXT DEFAULT '', " +
	    Fields.DUE_TIME+              " INTEGER DEFAULT 0, " +
	    Fields.CATEGORY+              " TEXT DEFAULT '', " +
	    Fields.MODIFIED_PC+           " INTEGER DEFAULT 0, " +
	    Fields.MODIFIED_HH+           " INTEGER DEFAULT 0, " +
	    Fields.CLX_DELETED+           " INTEGER DEFAULT 0, " +
	    Fields.RECORD_TYPE+           " INTEGER DEFAULT 3, " +
	    Fields.MULTICATEGORY+         " TEXT DEFAULT '', " +
	    Fields.STATUS+                " TEXT DEFAULT '', " +
	    Fields.PERCENT_COMPLETE+      " INTEGER DEFAULT 0, " +
	    Fields.PRIORITY_STRING+       " TEXT DEFAULT '', " +
	    Fields.START_TIME+            " INTEGER DEFAULT 0, " +
	    Fields.PRIVATE+               " INTEGER DEFAULT 0, " +
	    Fields.MULTICONTACTIDS+       " TEXT DEFAULT '', " +
	    Fields.MULTICONTACTNAMES+     " TEXT DEFAULT '', " +
	    Fields.WIRELESSID+            " TEXT DEFAULT '', " +
	    Fields.PROJECT+               " TEXT DEFAULT '', " +
	    Fields.RRULE+                 " TEXT, " +
	    Fields.RECURRENCE_START_DATE+ " INTEGER DEFAULT 0, " +
	    Fields.PARENT_ID+             " TEXT," +
	    Fields.LASTSNOOZE+            " INTEGER DEFAULT 0, " +
	    Fields.ORIGINAL_ALARM+        " INTEGER DEFAULT 0, " +
	    Fields.FIRSTINSTANCEDATE+     " INTEGER DEFAULT 0, " +
	    Fields.LASTINSTANCEDATE+      " INTEGER DEFAULT 0, " +
	    Fields.LOCATION_LONGITUDE+    " REAL DEFAULT 0, " +
	    Fields.LOCATION_LATITUDE+     " REAL DEFAULT 0, " +
	    Fields.ALARMTONE+             " TEXT DEFAULT '', " +
	    Fields.LOCATION_NAME+         " TEXT DEFAULT '', " +
	    Fields.LOCATION_COMPANY+      " TEXT DEFAULT '', " +
	    Fields.LOCATION_STREET+       " TEXT DEFAULT '', " +
	    Fields.LOCATION_CITY+         " TEXT DEFAULT '', " +
	    Fields.LOCATION_STATE+        " TEXT DEFAULT '', " +
	    Fields.LOCATION_ZIP+          " TEXT DEFAULT '', " +
	    Fields.LOCATION_COUNTRY+      " TEXT DEFAULT '', " +
	    Fields.LOCATION_MAPTYPE+      " INTEGER DEFAULT 0, " +
	    Fields.LOCATION_MAPFILE+      " TEXT DEFAULT '', " +
	    Fields.LOCATION_MAPFILE_OTHER+" TEXT DEFAULT '', " +
	    Fields.HASATTACHMENT+         " INTEGER DEFAULT 0, " +
	    Fields.COMPLETED_DATE+        " INTEGER DEFAULT 0, " +
	    Fields.SPECIALTYPE+           " INTEGER DEFAULT " + SPECIALTYPE_UNKNOWN + ", " +
        Fields.CREATEDATE+            " INTEGER DEFAULT 0, " +	        
	    Fields.ACTIVITY_TYPE+         " TEXT DEFAULT '', " +
	    Fields.ACTIVITY_TYPE_ID+      " INTEGER DEFAULT 0, " +
	    Fields.USERID+                " TEXT DEFAULT ''" +
	    ")";	
	
	/**
	 * Labels a priority number by priority style. Style 1 maps 1 and 2 to High, 3 to Normal, and
	 * everything else to Low. Style 0 maps 1, 2 and 3 to High, Normal and Low, and other numbers
	 * fall through. Any other style always falls through.
	 */
	public static String priorityToString(Context oContext, int nPriority)
	{
	    // Looked up on every call, so labels follow a changed preference without restarting.
	    long lPriorityStyle = getPriorityStyle();
	    boolean lPalm5         = lPriorityStyle == 1;
	    
	    if (lPalm5)
	    {
	        switch(nPriority)
	        {
	            case 1:  return oContext.getString(R.string.High);
	            case 2:  return oContext.getString(R.string.High);
	            case 3:  return oContext.getString(R.string.Normal);
	            case 4:  return oContext.getString(R.string.Low);
	            case 5:  return oContext.getString(R.string.Low);
	            default: return oContext.getString(R.string.Low);
	        }
	    }
	    else if (lPriorityStyle == 0)
	    {
	        switch(nPriority)
            {
                case 1: return oContext.getString(R.string.High);
                case 2: return oContext.getString(R.string.Normal);
                case 3: return oContext.getString(R.string.Low);
            }	        
	    }
	    
	    // Fallback for unmatched cases: with style 0 a priority of 4 returns "4", and with style 2
	    // every priority comes back as its digits.
	    return String.valueOf(nPriority);
	}
	
	// Scales a priority from the range 1 to nMaxPriority into the range
	// used by the current priority style
	public static int normalizePriority(int nPriority, int nMaxPriority)
	{
	    int nNewPriority = 0;
	    // The target range is 1 to 3 or 1 to 5, taken from the current priority style through
	    // getMaxPriority.
	    int nNewMax = getMaxPriority();
	    
	    nNewPriority = nPriority;
	    // A zero or negative nMaxPriority skips scaling and leaves the number as passed in,
	    // subject to the steps below.
	    if (nMaxPriority > 0)
	    {
	        // Shrinking rounds up, growing rounds down. For example, from 5 to 3, priority 2 gives
	        // (6+4)/5 = 2, 3 gives 13/5 = 2, and 4 gives 16/5 = 3; from 3 to 5, priority 2 gives
	        // 10/3 = 3.
	        if (nNewMax < nMaxPriority)
	            nNewPriority = (nPriority * nNewMax + (nMaxPriority - 1)) / nMaxPriority;
	        else
	            nNewPriority = (nPriority * nNewMax) / nMaxPriority;
	    }
	    
	    // Priorities of 0 and 1 always become 1
	    if (nPriority <= 1)
	        nNewPriority = 1;
	    
	    // The top of the old range always maps to the top of the new one, so 5 of 5 becomes 3 of 3
	    // even when the formula gives a lower value.
	    if (nMaxPriority >= 0 && nPriority >= nMaxPriority)
	        nNewPriority = nNewMax;
	    
	    // Never go above the new maximum
	    if (nNewPriority > nNewMax)
	        nNewPriority = nNewMax;

	    return nNewPriority;
	}	

    /**
     * Returns 5 only for priority style 1; styles 0 and 2, and any other value, use 3.
     */
    public static int getMaxPriority()
    {
        long lPriorityStyle = getPriorityStyle();
        boolean lPalm5    = lPriorityStyle == 1;
        
        if (lPalm5)
            return 5;
        else
            return 3;
    }
    
    /**
     * Returns the stored "priorityStyle" preference; this file checks the values 0, 1 and 2.
     */
    public static long getPriorityStyle()
    {
        boolean lPalm5         = DejaLink.usePalm5Priorities();
        // When the preference is unset, the default follows DejaLink.usePalm5Priorities: 1 if it
        // is true, otherwise 0.
        long lPriorityStyle = App.getPrefLong("priorityStyle", lPalm5 ? 1 : 0);
        
        return lPriorityStyle;
    }
	
	/**
	 * Treats szIds as a list separated by ';' and returns its first entry through CL_Tables.
	 */
	public static String getFirstContact(String szIds)
	{
	    return CL_Tables.getFirstEntryInList(szIds, ";");
	}
	
	/**
	 * Builds the status choices for a picker, each pairing a localized label with the number that
	 * goes into storage.
	 */
	public static Utility.SpinnerItem[] getStatus(Context oContext)
	{
	    // The PlanPlus list has five fixed entries; deleted is not offered even though getStatus
	    // can name it.
	    if (App.isPlanPlus(oContext))
	    {
	        return new Utility.SpinnerItem[] {
	                new Utility.SpinnerItem(oContext.getString(R.string.status_not_started), STATUS_NOTSTARTED_PLANPLUS),
	                new Utility.SpinnerItem(oContext.getString(R.string.status_in_progress), STATUS_INPROGRESS_PLANPLUS),
	                new Utility.SpinnerItem(oContext.getString(R.string.task_completed),     STATUS_COMPLETED_PLANPLUS),
	                new Utility.SpinnerItem(oContext.getString(R.string.status_delegated),   STATUS_DELEGATED_PLANPLUS),
	                new Utility.SpinnerItem(oContext.getString(R.string.status_forward),     STATUS_FORWARD_PLANPLUS),
	        };
	    }
	    else
	    {
    	    // The other set is built as a list because its length depends on the priority style.
    	    List<Utility.SpinnerItem> oStatus = new ArrayList<Utility.SpinnerItem>();
    	    
    	    oStatus.add(new Utility.SpinnerItem(oContext.getString(R.string.status_not_started), STATUS_NOTSTARTED));
    	    oStatus.add(new Utility.SpinnerItem(oContext.getString(R.string.status_in_progress), STATUS_INPROGRESS));
    	    oStatus.add(new Utility.SpinnerItem(oContext.getString(R.string.task_completed),     STATUS_COMPLETED));
    	    oStatus.add(new Utility.SpinnerItem(oContext.getString(R.string.status_waiting),     STATUS_WAITING));
    	    oStatus.add(new Utility.SpinnerItem(oContext.getString(R.string.status_deferred),    STATUS_DEFERRED));
    	    
            // Delegated is offered only when the priority style is 2, so with styles 0 and 1 the
            // list ends at deferred.
            if (getPriorityStyle() == 2)
            {
                oStatus.add(new Utility.SpinnerItem(oContext.getString(R.string.status_delegated), STATUS_DELEGATED));
            }    	    
            
    	    return oStatus.toArray(new Utility.SpinnerItem[oStatus.size()]);
	    }
	}
	
	/**
	 * Names a status number in the active set, giving the English text when lEnglish is true and
	 * the localized resource otherwise. The English words are ones the String overload of
	 * getStatus accepts, so a name read back maps to the same number.
	 */
	public static String getStatus(Context oContext, int nStatus, boolean lEnglish)
    {
	    // The same number can give different names: 4 is "Delegated" here but "Waiting" in the
	    // other set.
	    if (App.isPlanPlus(oContext))
	    {
	        switch(nStatus)
    	    {
    	        case STATUS_NOTSTARTED_PLANPLUS:  
    	            if (lEnglish)
    	                return "Not Started";
    	            else
    	                return oContext.getString(R.string.status_not_started);
    	        case STATUS_INPROGRESS_PLANPLUS:  
    	            if (lEnglish)
    	                return "In Progress";
                    else
                        return oContext.getString(R.string.status_in_progress);
    	        case STATUS_COMPLETED_PLANPLUS:   
    	            if (lEnglish)
                        return "Completed";
                    else
                        return oContext.getString(R.string.task_completed);
    	        case STATUS_DELEGATED_PLANPLUS:   
    	            if (lEnglish)
                        return "Delegated";
                    else
                        return oContext.getString(R.string.status_delegated);    	            
    	        case STATUS_FORWARD_PLANPLUS:   
    	            if (lEnglish)
                        return "Forward";
                    else
                        return oContext.getString(R.string.status_forward);
    	        case STATUS_DELETED_PLANPLUS:
    	            if (lEnglish)
                        return "Deleted";    	                
                    else
                        return oContext.getString(R.string.status_deleted);
    	    }    	    
	    }
	    else
	    {
	    	// The non-PlanPlus set has no deleted entry, so 6 is named delegated here.
	    	switch(nStatus)
    	    {
    	    	case STATUS_NOTSTARTED:  
    	    	    if (lEnglish)
                        return "Not Started";    	    	    
                    else
                        return oContext.getString(R.string.status_not_started);
    	    	case STATUS_INPROGRESS:  
    	    	    if (lEnglish)
                        return "In Progress";    	    	    	    
                    else
                        return oContext.getString(R.string.status_in_progress);
    	    	case STATUS_COMPLETED:   
    	    	    if (lEnglish)
                        return "Completed";    	    	    
                    else
                        return oContext.getString(R.string.task_completed);
    	    	case STATUS_WAITING:     
    	    	    if (lEnglish)
                        return "Waiting";    	    	    
                    else
                        return oContext.getString(R.string.status_waiting);
    	    	case STATUS_DEFERRED:    
    	    	    if (lEnglish)
                        return "Deferred";    	    	    
                    else
                        return oContext.getString(R.string.status_deferred);
    	    	case STATUS_DELEGATED:
    	    	    if (lEnglish)
                        return "Delegated";    	    	    	    
                    else
                        return oContext.getString(R.string.status_delegated);    	    		
    	    }
	    }
	    
	    // Reached for any number outside the active set, such as 0 or 7, so callers get null
	    // rather than a label.
	    return null;
    }
	
	
	/**
	 * Convert a string status to its constant value. If you don't care about a default value
	 * you can call getStatus(oContext, strStatus)
	 * The newer valid status values are "Not Started", "In Progress", "Completed", "Waiting on
	 * someone else", "Deferred", and "Delegated" however older status values like
	 * "Waiting" could possibly exist.        
	 * @param oContext
	 * @param strStatus     A string which value might show in the database
	 * @return              The status constant, or STATUS_INPROGRESS if not recognized
	 */
    public static int getStatus(Context oContext, String strStatus)
    {
        // Uses STATUS_INPROGRESS as the fallback, so unknown text reads as in progress rather than
        // failing.
        return getStatus(oContext, strStatus, STATUS_INPROGRESS);
    }
    
	
	/**
	 * Convert a string status to its constant value. You can pass in -1 for the nDefaultStatus
	 * if you wish to know if the status was not valid and get -1 returned to you.  In the case where
	 * strStatus is a single digit, that number is returned as is.
	 * The newer valid status values are "Not Started", "In Progress", "Completed", "Waiting on
	 * someone else", "Deferred", and "Delegated" however older status values like
	 * "Waiting" could possibly exist.        
	 * @param oContext
	 * @param strStatus     A string which value might show in the database
	 * @param nDefaultStatus
	 * @return
	 */
	public static int getStatus(Context oContext, String strStatus, int nDefaultStatus)
	{
		// The fallback holds for null input and for text that matches no name.
		int nStatus = nDefaultStatus;
		
		// Null skips all matching and returns nDefaultStatus unchanged.
		if (strStatus != null)
		{
			// The status may be stored as a single digit
			if (strStatus.length() == 1)
			{
				// A one-character string that parses as a number is returned as is, before any set
				// or range check, so "9" returns 9; a non-digit character goes on to name
				// matching.
				try
				{
					return Integer.parseInt(strStatus);
				}
				catch (NumberFormatException ex) {}
			}
			
			// Check the translated name first and then the english name
			if (App.isPlanPlus(oContext))
			{
			    // Each branch compares case-insensitively, first against the localized name and
			    // then against the English one. Unlike the other set, an empty string matches
			    // nothing here and returns the default.
			    if      (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_not_started)) || strStatus.equalsIgnoreCase("Not Started"))
	                nStatus = STATUS_NOTSTARTED_PLANPLUS;
	            else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_in_progress)) || strStatus.equalsIgnoreCase("In Progress"))
	                nStatus = STATUS_INPROGRESS_PLANPLUS;
	            else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.task_completed)) || strStatus.equalsIgnoreCase("Completed"))
	                nStatus = STATUS_COMPLETED_PLANPLUS;
	            else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_delegated)) || strStatus.equalsIgnoreCase("Delegated"))
	                nStatus = STATUS_DELEGATED_PLANPLUS;
	            else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_forward)) || strStatus.equalsIgnoreCase("Forward"))
	                nStatus = STATUS_FORWARD_PLANPLUS;
	            else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_deleted)) || strStatus.equalsIgnoreCase("Deleted"))
	                nStatus = STATUS_DELETED_PLANPLUS;
			}
			else
			{
			    // An empty status counts as not started
			    if      (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_not_started)) || strStatus.equalsIgnoreCase("Not Started") || (strStatus.length() == 0))
                    nStatus = STATUS_NOTSTARTED;
			    else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_in_progress)) || strStatus.equalsIgnoreCase("In Progress"))
                    nStatus = STATUS_INPROGRESS;
                else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.task_completed)) || strStatus.equalsIgnoreCase("Completed"))
                    nStatus = STATUS_COMPLETED;
                // "Waiting on someone else" is accepted as well as "Waiting"
                else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_waiting)) || strStatus.equalsIgnoreCase("Waiting")
                        || strStatus.equalsIgnoreCase("Waiting on someone else"))
                    nStatus = STATUS_WAITING;
                else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_deferred)) || strStatus.equalsIgnoreCase("Deferred"))
                    nStatus = STATUS_DEFERRED;
                else if (strStatus.equalsIgnoreCase(oContext.getString(R.string.status_delegated)) || strStatus.equalsIgnoreCase("Delegated"))
                    nStatus = STATUS_DELEGATED;
			}
		}
		
		// Returns nDefaultStatus when nothing matched, so passing -1 makes an unknown name
		// detectable.
		return nStatus;
	}
	
	/**
	 * Turns a stored status string into the localized name, for example "waiting on someone else"
	 * into the localized waiting label outside PlanPlus. The first call with -1 only tests whether
	 * the string is recognized. Unrecognized text is returned unchanged, and a single digit
	 * outside the active set, such as "0", yields null from the number overload.
	 */
	public static String translateStatus(Context oContext, String szStatus)
	{
	    if (getStatus(oContext, szStatus, -1) != -1)
            return getStatus(oContext, getStatus(oContext, szStatus), false);
        else
            return szStatus;    // Not found so fall back on the default
	}
	
   /**
    * Same steps as translateStatus but ends in the English name, so a localized label or "Waiting
    * on someone else" comes back as "Waiting" outside PlanPlus.
    */
   public static String englishStatus(Context oContext, String szStatus)
    {
        if (getStatus(oContext, szStatus, -1) != -1)
            return getStatus(oContext, getStatus(oContext, szStatus), true);
        else
            return szStatus;    // Not found so fall back on the default
    }
    
    /**
     * Splits a priority string made of a letter followed by a number, for example "A2" into Letter
     * "A" and Number 2.
     */
    public static class PriorityParts
    {
        /**
         * Null means parsing failed; isValid depends on it.
         */
        public String Letter = null;
        public int    Number = 0;
        
        /**
         * Parsing happens in the constructor only, so a fresh instance is needed for each string.
         */
        public PriorityParts(String priority)
        {
                parsePriority(priority);
        }
            
        private void parsePriority(String priority)
        {
                // Null or one-character input leaves Letter null, so the result is invalid.
                if (priority != null && priority.length() >= 2)
                {
                    // Letter is set before the digits are checked, so when Utility.isNumber
                    // rejects the rest, Letter stays set and Number stays 0, and isValid still
                    // returns true.
                    if (Utility.isLetter(priority.charAt(0)))
                    {
                        Letter = Character.toString(priority.charAt(0));
                        
                        priority = priority.substring(1);
                        if (Utility.isNumber(priority))
                            try
                            {
                                Number = Integer.parseInt(priority);
                            }
                            catch (NumberFormatException e)
                            {
                                // A parse failure, such as more digits than an int holds, clears
                                // Letter so the whole value reads as invalid.
                                Letter = null;
                            }
                    }
                            
                }
        }
            
        public boolean isValid()
        {
                // Also false when the parsed number is negative.
                return Letter != null && Number >= 0;
        }
    }
    
    /*
     * Untimed dates are kept at noon UTC so no time zone conversion will
     * ever change the date.
     * */
    public static long getUntimedDate(int dwYear, int dwMonth, int dwDay)
    {
        // A year of 0 or less returns 0, the same "not set" value the date columns default to.
        if (dwYear <= 0) return 0;  // Not set
        
        // Working in UTC keeps the result independent of the device's zone; every field is set, so
        // nothing left over from the current time remains.
        Calendar oDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        oDate.set(Calendar.YEAR, dwYear);
        // dwMonth uses Calendar's 0-based months, so 0 is January; it is passed through without
        // adjustment.
        oDate.set(Calendar.MONTH, dwMonth);
        oDate.set(Calendar.DAY_OF_MONTH, dwDay);
        // Noon leaves twelve hours of margin on either side, so shifting by any zone offset under
        // twelve hours keeps the same calendar date.
        oDate.set(Calendar.HOUR_OF_DAY, 12);
        oDate.set(Calendar.MINUTE, 0);
        oDate.set(Calendar.SECOND, 0);
        oDate.set(Calendar.MILLISECOND, 0);
        
        // The default Calendar is lenient, so out-of-range values roll over; for example, day 32
        // lands in the following month.
        return oDate.getTimeInMillis();
    }
    
    /*
     * The untimed dates are all kept in UTC to make them easier to deal with
     * but we need to display them to the user in local time. In order to do
     * this we convert the UTC time to local time.
     * 
     * This only works for untimed dates(all day status)
     * */
    public static long getUntimedDateLocal(long lDate)
    {
        // Reads the year, month and day from the UTC instant; since untimed dates sit at noon UTC,
        // these are the intended date.
        Calendar oDateUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar oDateLocal = Calendar.getInstance();
        oDateUTC.setTimeInMillis(lDate);

        // Copy the date from UTC to local in order to translate it
        oDateLocal.set(Calendar.YEAR,         oDateUTC.get(Calendar.YEAR));
        // Copies the same year, month and day into the device zone, so the date is kept rather
        // than shifted by the zone offset.
        oDateLocal.set(Calendar.MONTH,        oDateUTC.get(Calendar.MONTH));
        oDateLocal.set(Calendar.DAY_OF_MONTH, oDateUTC.get(Calendar.DAY_OF_MONTH));
        // Returns local midnight of that date; for a zone at UTC-5 the result is the instant 05:00
        // UTC on the same day.
        oDateLocal.set(Calendar.HOUR_OF_DAY,  0);
        oDateLocal.set(Calendar.MINUTE,       0);
        oDateLocal.set(Calendar.SECOND,       0);
        oDateLocal.set(Calendar.MILLISECOND,  0);
        
        return oDateLocal.getTimeInMillis();
    }
    
	/**
	 * Moves an alarm onto a new recurrence instance while keeping its day offset from the start
	 * date and its local clock time.
	 */
	public static long getAlarmDateForInstance(long otherTimestamp, long alarmDateTime, long newInstanceTimestamp) 
	{
		long returnDate = 0;
		
		// With no original start date or no new instance date there is nothing to shift from, so
		// the alarm is returned unchanged.
		if(otherTimestamp == 0 || newInstanceTimestamp == 0)
			return alarmDateTime;
		
		// An unset alarm stays unset for the new instance.
		if(alarmDateTime == 0)
			return 0;

		// The otherTimestamp and the newInstanceTimestamp are untimed dates which means the
        // time is ignored and always would be the same(the time is stored as UTC) so
        // we don't need to worry about time zone conversions in those variables
        Calendar calOtherTimestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The alarm calendar uses the device zone because alarm times are stored as local
        // instants, unlike the untimed start dates.
        Calendar calAlarmTime      = Calendar.getInstance();
        Calendar calReturnDate     = Calendar.getInstance();

        // The original start date is relevant because the alarm could be for the night
        // before which means it is set one day before the start of the event.  The alarm
        // date however is always local to begin with.
        calOtherTimestamp.setTimeInMillis(Utility.verifyUntimedDateInUTC(otherTimestamp));
        calAlarmTime.setTimeInMillis(alarmDateTime);
        // The day offset between the original start date and the alarm; for an alarm the evening
        // before a start, the two dates are one day apart.
        int nDays = Utility.calculateDayDifference(calOtherTimestamp, calAlarmTime);

        // To determine the alarm date take the new start date and subtract the difference
        // in days between the original start date and alarm date.  We then set the proper
        // time values to make the final value.
        calReturnDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(newInstanceTimestamp));
        // Shifts the new instance date by the negated offset. With nDays 1 and an alarm at 20:15
        // local time, the result is one day before the new instance's date.
        calReturnDate.add(Calendar.DAY_OF_MONTH, -nDays);

        // Now set the time of the new value with the time of the alarm
        calReturnDate.set(Calendar.HOUR_OF_DAY, calAlarmTime.get(Calendar.HOUR_OF_DAY));
        // Hour, minute, second and millisecond all come from the original alarm, so the noon time
        // of the untimed date does not carry into the result.
        calReturnDate.set(Calendar.MINUTE, calAlarmTime.get(Calendar.MINUTE));
        calReturnDate.set(Calendar.SECOND, calAlarmTime.get(Calendar.SECOND));
        calReturnDate.set(Calendar.MILLISECOND, calAlarmTime.get(Calendar.MILLISECOND));
        
        returnDate = calReturnDate.getTimeInMillis();
		
		return returnDate;
	}
    
	/**
	 * Builds an ORDER BY clause without the keyword from the task sort preferences. It can return
	 * an empty string when no levels are set and completed tasks are hidden.
	 */
	public static String getSortOrder()
	{
			// Starts empty, and each part below adds ", " only when something is already present.
			String szOrder = "";
			
			// The three sort preferences hold field names from Fields, compared as stored.
			String sortPrimary = App.getPrefStr("taskPrimarySort");
			String sortSecondary = App.getPrefStr("taskSecondarySort");
			String sortTertiary = App.getPrefStr("taskTertiarySort");
			
			// Directions are expected to be ASC or DESC and are appended as is, except for the
			// cases overridden below.
			String directionPrimary = App.getPrefStr("taskPrimarySortDirection");
			String directionSecondary = App.getPrefStr("taskSecondarySortDirection");
			String directionTertiary = App.getPrefStr("taskTertiarySortDirection");

			long groupByTasks = App.getPrefLong("groupByTasks");
			// When this is nonzero, tasks are ordered by completion first.
			long showCompleted = App.getPrefLong("taskShowCompleted");

			// A secondary sort on priority is always ascending, whatever direction is stored.
			if(sortSecondary.equalsIgnoreCase(Fields.PRIORITY))
				directionSecondary = "ASC";
			
			// The tertiary preference is replaced when the primary is due date or subject, so
			// those two sort each other. For example, primary startTimestamp, secondary priority,
			// and no completed tasks give "max(startTimestamp,...) ASC, priority ASC, subject
			// COLLATE LOCALIZED" followed by the tertiary direction.
			if(sortPrimary.equalsIgnoreCase(Fields.DUE_TIME))
				sortTertiary = Fields.SUBJECT;
			if(sortPrimary.equalsIgnoreCase(Fields.SUBJECT))
				sortTertiary = Fields.DUE_TIME;
			
			// The priority and modified fields are sorted in the opposite of the stored direction
			if (sortPrimary != null && (sortPrimary.equalsIgnoreCase(Fields.PRIORITY) || sortPrimary.equalsIgnoreCase(Fields.MODIFIED_HH)))
			{
				// Any stored value other than ASC, including null or DESC, becomes ASC.
				if (directionPrimary!= null && directionPrimary.equalsIgnoreCase("ASC"))
					directionPrimary = "DESC";
				else
					directionPrimary = "ASC";
			}			
			
			// Completed is an INTEGER defaulting to 0, so ASC lists rows with 0 before the rest.
			if(showCompleted != 0)
			{
				if(szOrder.length()>0)
					szOrder += ", ";

				// This goes first, so it outranks all three user sort levels.
				szOrder += Fields.COMPLETED + " " + "ASC";
			}

			// Each sort level is only added when it is set
			if (sortPrimary != null && sortPrimary.length() > 0)
			{
				// The date expression maps 0 to the largest long: for 0, nullif gives NULL, ifnull
				// gives 9223372036854775807, and max keeps that; for 5, it gives max(5,5) = 5. An
				// ascending sort therefore puts undated tasks last, while DESC puts them first.
				if(szOrder.length()>0)
					szOrder += ", ";
				
				// Unset (0) dates sort after all set dates
				if(sortPrimary.equals(Fields.DUE_TIME))
					szOrder += "max(" + Fields.DUE_TIME + ",ifnull(nullif(" + Fields.DUE_TIME + ",0),9223372036854775807))";
				else if(sortPrimary.equals(Fields.ALARM_TIME))
					szOrder += "max(" + Fields.ALARM_TIME + ",ifnull(nullif(" + Fields.ALARM_TIME + ",0),9223372036854775807))";
			    else if (sortPrimary.equalsIgnoreCase(Tasks.Fields.PRIORITY_STRING))
			    {
			        // Sort the priority string with the database's priority sort expression
			        szOrder += ClSqlDatabase.getTaskPriorityStringSortField();
			        
			    }
				else
				{
				    // Only subject and category get COLLATE LOCALIZED, so other text fields sort
				    // by plain byte order.
				    if(sortPrimary.equals(Fields.SUBJECT) || sortPrimary.equals(Fields.CATEGORY))
				        szOrder += sortPrimary + " COLLATE LOCALIZED";
				    else
    					szOrder += sortPrimary;
				}
				
				// The direction follows whatever expression was chosen, including the priority
				// string expression from ClSqlDatabase.
				szOrder += " " + directionPrimary;
			}
			
			// Skipped when secondary is due date and groupByTasks is 6; other grouping values keep
			// it.
			if (sortSecondary != null && sortSecondary.length() > 0 && 
			    // The due date is left out of the secondary sort when grouping style 6 is used
			    !(groupByTasks==6 && sortSecondary.equals(Fields.DUE_TIME)))
			{
				// Same separator rule as the other levels.
				if(szOrder.length()>0)
					szOrder += ", ";
				// Uses the same expression that moves zero dates last as the primary level, but
				// the direction comes from the secondary preference or the priority override
				// above.
				if(sortSecondary.equals(Fields.DUE_TIME))
					szOrder += "max(" + Fields.DUE_TIME + ",ifnull(nullif(" + Fields.DUE_TIME + ",0),9223372036854775807))" + " " + directionSecondary;
				else if(sortSecondary.equals(Fields.ALARM_TIME))
					szOrder += "max(" + Fields.ALARM_TIME + ",ifnull(nullif(" + Fields.ALARM_TIME + ",0),9223372036854775807))" + " " + directionSecondary;
				else 
				{
				    // Unlike the primary level, category gets no localized collation here.
				    if(sortSecondary.equals(Fields.SUBJECT))
				        szOrder += sortSecondary + " COLLATE LOCALIZED" + " " + directionSecondary;
				    else
				        szOrder += sortSecondary + " " + directionSecondary;
				}
			}
			
			// The tertiary level may come from the preference or from the due date or subject
			// override above.
			if (sortTertiary != null && sortTertiary.length() > 0)
			{
				// Same separator rule as the other levels.
				if(szOrder.length()>0)
					szOrder += ", ";
				
				// Same expression that moves zero dates last as the other levels; subject again
				// gets localized collation.
				if(sortTertiary.equals(Fields.DUE_TIME))
					szOrder += "max(" + Fields.DUE_TIME + ",ifnull(nullif(" + Fields.DUE_TIME + ",0),9223372036854775807))" + " " + directionTertiary;
				else if(sortTertiary.equals(Fields.ALARM_TIME))
					szOrder += "max(" + Fields.ALARM_TIME + ",ifnull(nullif(" + Fields.ALARM_TIME + ",0),9223372036854775807))" + " " + directionTertiary;
				else if(sortTertiary.equals(Fields.SUBJECT))
			        szOrder += sortTertiary + " COLLATE LOCALIZED" + " " + directionTertiary;
				else 
    				szOrder += sortTertiary + " " + directionTertiary;
				
			}
	        
	        // No trailing separator is possible, because each level writes ", " before its own
	        // text.
	        return szOrder;
	}
}
