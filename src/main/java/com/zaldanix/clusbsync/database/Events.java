/*
 * Describes the SQLite "calendar" table of event records and the content URI it is reached
 * through, and adds a few helpers that work on event values. CREATE_TABLE builds its DDL from the
 * Fields column-name constants. FIELDS_ALL and FIELDS_IDLIST are projections whose positions are
 * mirrored by the COL_ and COL_IDLIST_ index constants, so a cursor from such a query can be read
 * by index. getFieldType maps a FIELDS_ALL index to a small type code, getTimeZoneInfo turns a
 * TimeZone into a tab-separated text record, and getFirstContact picks the first entry of a
 * ';'-separated list.
 */
package com.zaldanix.clusbsync.database;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Has only static members: schema constants, nested helper classes and stateless helper methods
 * for event rows.
 */
public final class Events 
{
    /**
     * The path segment "events" differs from the table name "calendar", so the URI and TABLE_NAME
     * are two separate names for the same data.
     */
    public static final Uri     CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/events");
    public static final String  TABLE_NAME  = "calendar";
    
    /**
     * Because of IF NOT EXISTS, running this on a database that already has the table leaves it
     * unchanged, so columns added to this string do not reach an existing table through this
     * statement alone. The defaults encode unset states used elsewhere in the class: alarmMins and
     * droidAlarm start at -1, matching ALARM_NOT_SET; localTime starts at 0, which is
     * LOCALTIME_NOTSET; busyStatus starts at BUSY_STATUS_BUSY, which is 2; recordType also starts
     * at 2. The endValidity column is named by a literal and has no Fields constant.
     */
    public static final String CREATE_TABLE = 
    	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("+
    		Fields.AUTOID                   + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
    		Fields.ID                       + " TEXT, " +
    		Fields.ALARM_MINS               + " INTEGER DEFAULT -1, " +
    		Fields.ALL_DAY                  + " INTEGER DEFAULT 0, " +
    		Fields.START_TIME_LOCAL         + " INTEGER DEFAULT 0, " +
    		Fields.END_TIME_LOCAL           + " INTEGER DEFAULT 0, " +
    		Fields.START_TIME_UTC           + " INTEGER DEFAULT 0, " +
    		Fields.END_TIME_UTC             + " INTEGER DEFAULT 0, " +
    		"endValidity"				+ " TEXT DEFAULT '', " +
    		Fields.EXTERNAL_ID              + " TEXT, " + 
    		Fields.LOCATION                 + " TEXT DEFAULT '', " +
    		Fields.NOTE                     + " TEXT DEFAULT '', " +
    		Fields.PARENT_ID                + " TEXT, " +
    		Fields.RRULE                    + " TEXT, " +
    		Fields.SUBJECT                  + " TEXT DEFAULT '', " +
    		Fields.CATEGORY				    + " TEXT DEFAULT '', " +
    		Fields.MODIFIED_PC				+ " INTEGER DEFAULT 0, " +
    		Fields.MODIFIED_HH				+ " INTEGER DEFAULT 0, " +
    		Fields.CLX_DELETED				+ " INTEGER DEFAULT 0, " +
    		Fields.RRULE_TIMEZONE    		+ " TEXT DEFAULT '', " +
    		Fields.EVENT_TIMEZONE      	    + " TEXT DEFAULT '', " +
    		Fields.EXCEPTION_DATES			+ " TEXT DEFAULT '', " +
    		Fields.CUSTOM_DATES             + " TEXT DEFAULT '', " +
    		Fields.DATA_SOURCE              + " INTEGER DEFAULT 0, " +
    		Fields.RECORD_TYPE              + " INTEGER DEFAULT 2, " +
    		Fields.VERSION                  + " INTEGER DEFAULT 0, " +
    		Fields.MULTICATEGORY            + " TEXT DEFAULT '', " + 
    		Fields.MULTICONTACTIDS          + " TEXT DEFAULT '', " +
    		Fields.MULTICONTACTNAMES        + " TEXT DEFAULT '', " +
    		Fields.PRIVATE                  + " INTEGER DEFAULT 0, " +
    		Fields.DROIDALARM               + " INTEGER DEFAULT -1, " +
    		Fields.FIRSTINSTANCEDATE        + " INTEGER DEFAULT 0, " +
    		Fields.LASTINSTANCEDATE         + " INTEGER DEFAULT 0, " +
    		Fields.WIRELESSID               + " TEXT DEFAULT '', " + 
    		Fields.ORIGINAL_INSTANCE_DATE   + " INTEGER DEFAULT 0, " +
    		Fields.LASTSNOOZE               + " INTEGER DEFAULT 0, " + 
    		Fields.MODIFIED_FOR_ANDROID     + " INTEGER DEFAULT 0, " +
    		Fields.EVENT_TIMEZONE_INFO      + " TEXT DEFAULT '', " +
    		Fields.COMPLETED     			+ " INTEGER DEFAULT 0, " +
    		Fields.BUSY_STATUS     			+ " INTEGER DEFAULT " + Events.BUSY_STATUS_BUSY + "," +
    		Fields.LASTSNOOZETIME           + " INTEGER DEFAULT 0, " + 
    		Fields.LOCATION_LONGITUDE       + " REAL DEFAULT 0, " + 
    		Fields.LOCATION_LATITUDE        + " REAL DEFAULT 0, " + 
    		Fields.ALARMTONE                + " TEXT DEFAULT ''," + 
    		Fields.LOCATION_NAME            + " TEXT DEFAULT '', " + 
    		Fields.LOCATION_COMPANY         + " TEXT DEFAULT '', " + 
    		Fields.LOCATION_STREET          + " TEXT DEFAULT '', " + 
    		Fields.LOCATION_CITY            + " TEXT DEFAULT '', " + 
    		Fields.LOCATION_STATE           + " TEXT DEFAULT '', " +
    		Fields.LOCATION_ZIP             + " TEXT DEFAULT '', " +
    		Fields.LOCATION_COUNTRY         + " TEXT DEFAULT '', " +
    		Fields.LOCATION_MAPTYPE         + " INTEGER DEFAULT 0, " + 
    		Fields.LOCATION_MAPFILE         + " TEXT DEFAULT '', " +
    		Fields.LOCATION_MAPFILE_OTHER   + " TEXT DEFAULT '', " +
    		Fields.HASATTACHMENT            + " INTEGER DEFAULT 0, " +
    		Fields.MINALARMTIME   			+ " INTEGER DEFAULT 0, " +
    		Fields.LOCALTIME   			    + " INTEGER DEFAULT " + 0 + ", " +
    		Fields.COLORINT                 + " INTEGER DEFAULT 0, " +
    		Fields.ACTIVITY_TYPE            + " TEXT DEFAULT '', " +
    		Fields.ACTIVITY_TYPE_ID         + " INTEGER DEFAULT 0, " +
    		Fields.USERID         + " TEXT DEFAULT '')";
    
    // The default sort order for this table
    public static final String DEFAULT_PRIMARY_SORT_ORDER = Fields.START_TIME_UTC; 
    /**
     * Like the primary order, this holds a bare column name with no ASC or DESC, so SQLite sorts
     * by it ascending when it is used in ORDER BY.
     */
    public static final String DEFAULT_SECONDARY_SORT_ORDER = Fields.SUBJECT; 
    
    //if an alarm is not set
    public static final int ALARM_NOT_SET = -1;
    
    /**
     * Values for the localTime column; 0 is also that column's table default.
     */
    public static final int LOCALTIME_NOTSET = 0;
    public static final int LOCALTIME_AUTOMATIC_ON = 1;
    public static final int LOCALTIME_AUTOMATIC_OFF = 2;
    public static final int LOCALTIME_MANUAL_ON = 3;
    public static final int LOCALTIME_MANUAL_OFF = 4;

    /**
     * Values for the busyStatus column; the table default is BUSY_STATUS_BUSY (2), not FREE.
     */
    public static final int BUSY_STATUS_FREE = 0;
    public static final int BUSY_STATUS_TENTATIVE = 1;
    public static final int BUSY_STATUS_BUSY = 2;
    public static final int BUSY_STATUS_OUT_OF_OFFICE = 3;
    public static final int BUSY_STATUS_WORKING_ELSEWHERE = 4;
    
	/**
	 * Column names, cursor index constants and projections for the event table. Implementing
	 * BaseColumns brings in _ID and _COUNT, and _ID is the first entry of FIELDS_ALL.
	 */
	public static class Fields implements BaseColumns
	{

		/**
		 * Autoincrement primary key in CREATE_TABLE and the first entry of FIELDS_IDLIST.
		 */
		public static final String AUTOID                  = "autoid";

        /**
         * Text id column; in FIELDS_ALL it sits at COL_ANDROID_ID (15), not at COL_ID, which
         * refers to _ID.
         */
        public static final String ID                  = "id";
        public static final String EXTERNAL_ID         = "externalId";
		public static final String ALL_DAY             = "allDay";
		/**
		 * Start and end instants are kept both in UTC and in local form, and getFieldType returns
		 * code 2 for all four.
		 */
		public static final String START_TIME_UTC      = "startTimestampUTC";
		public static final String END_TIME_UTC        = "endTimestampUTC";
		public static final String START_TIME_LOCAL    = "startTimestampLocal";
		public static final String END_TIME_LOCAL      = "endTimestampLocal";
		public static final String CATEGORY            = "clxcategory";
        public static final String LOCATION            = "location";
        public static final String MULTICATEGORY       = "multiCategory";
		public static final String MULTICONTACTIDS     = "multiContactIds";
		public static final String MULTICONTACTNAMES   = "multiContactNames";
        public static final String MODIFIED_PC         = "modifiedPC";
		public static final String MODIFIED_HH         = "modifiedHH";
		public static final String NOTE                = "note";
		public static final String SUBJECT             = "subject";
		public static final String RRULE               = "rrule";
		public static final String EXCEPTION_DATES     = "exceptionDates";
		public static final String CUSTOM_DATES        = "customDates";
		public static final String ALARM_MINS          = "alarmMins";
		public static final String DATA_SOURCE         = "dataSource";
		public static final String VERSION             = "version";		
		public static final String RECORD_TYPE	       = "recordType";
		public static final String PRIVATE	           = "private";
		public static final String WIRELESSID          = "wirelessID";

		public static final String PARENT_ID           = "parentId";
		public static final String RRULE_TIMEZONE      = "rruleTZ";
		public static final String EVENT_TIMEZONE      = "eventTZ";
		public static final String EVENT_TIMEZONE_INFO = "eventTZInfo";
		
        public static final String DROIDALARM        = "droidAlarm";
        public static final String FIRSTINSTANCEDATE = "firstInstanceDate";
        public static final String LASTINSTANCEDATE  = "lastInstanceDate";

        public static final String CLX_DELETED        = "clxdeleted";
        
        public static final String ORIGINAL_INSTANCE_DATE = "originalInstanceDate";
        public static final String LASTSNOOZE             = "lastSnooze";
        public static final String LASTSNOOZETIME         = "lastSnoozeTime";
        
        public static final String MODIFIED_FOR_ANDROID   = "modifiedForAndroid";
        public static final String COMPLETED   		      = "completed";
        public static final String BUSY_STATUS   		  = "busyStatus";
        
        public static final String LOCATION_LONGITUDE     = "locLong";
        public static final String LOCATION_LATITUDE      = "locLat";
        public static final String ALARMTONE              = "alarmTone";
        
        public static final String LOCATION_NAME          = "locName";
        public static final String LOCATION_COMPANY       = "locCompany";
        public static final String LOCATION_STREET        = "locStreet";
        public static final String LOCATION_CITY          = "locCity";
        public static final String LOCATION_STATE         = "locState";
        public static final String LOCATION_ZIP           = "locZip";
        public static final String LOCATION_COUNTRY       = "locCountry";
        public static final String LOCATION_MAPTYPE       = "locMapType";
        public static final String LOCATION_MAPFILE       = "locMapFile";
        public static final String LOCATION_MAPFILE_OTHER = "locMapFileOther";
        
        public static final String PRIORITY           = "priority";
        public static final String HASATTACHMENT      = "hasAttachment";        
        public static final String MINALARMTIME       = "minAlarmTime";
        
        public static final String LOCALTIME           = "localTime";
        public static final String COLORINT            = "colorInt";
         
        public static final String ACTIVITY_TYPE         = "activityType";
        public static final String ACTIVITY_TYPE_ID      = "activityTypeID";
        public static final String USERID         = "userID";
        
		// Field Indexes
		public static final short COL_ID			  = 0;
		/**
		 * Each COL_ value equals the position of its column in FIELDS_ALL, for example COL_SUBJECT
		 * is 1 because SUBJECT is the second entry. Reordering either side without the other makes
		 * cursor reads return the wrong column.
		 */
		public static final short COL_SUBJECT         = 1;
		public static final short COL_CATEGORY		  = 2;
		public static final short COL_START_TIME_UTC  = 3;
		public static final short COL_END_TIME_UTC	  = 4;
		public static final short COL_ALL_DAY		  = 5;		
		public static final short COL_ALARM		      = 6;		
		public static final short COL_MODIFIED_PC	  = 7;
		public static final short COL_MODIFIED_HH	  = 8;
		public static final short COL_CLX_DELETED     = 9;
		public static final short COL_RECORD_TYPE  = 10;
		public static final short COL_RRULE		   = 11;
		public static final short COL_EXCEPTION_DATES = 12;		
		public static final short COL_CUSTOM_DATES    = 13;
		public static final short COL_EVENT_TIMEZONE  = 14;
		/**
		 * Index of ID ("id") in FIELDS_ALL; the constant's name differs from the name of the
		 * column it indexes.
		 */
		public static final short COL_ANDROID_ID	  = 15;				
		public static final short COL_EXTERNAL_ID	  = 16;				
		public static final short COL_NOTE		      = 17;		
		public static final short COL_LOCATION        = 18;
		public static final short COL_VERSION         = 19;
		/**
		 * Local start and end are not adjacent: START_TIME_LOCAL is at 20 and END_TIME_LOCAL at
		 * 29, following the FIELDS_ALL order.
		 */
		public static final short COL_START_TIME_LOCAL = 20;
		public static final short COL_MULTICATEGORY   = 21;
		public static final short COL_MULTICONTACTIDS = 22;
		public static final short COL_MULTICONTACTNAMES = 23;
		public static final short COL_PRIVATE         = 24;
		public static final short COL_DROIDALARM      = 25;
		public static final short COL_FIRSTINSTANCEDATE = 26;
		public static final short COL_LASTINSTANCEDATE = 27;
		public static final short COL_PARENT_ID         = 28;
		public static final short COL_END_TIME_LOCAL    = 29;
		public static final short COL_WIRELESSID        = 30;
		public static final short COL_ORIGINAL_INSTANCE_DATE = 31;
		public static final short COL_LASTSNOOZE             = 32;
		
		public static final short COL_MODIFIED_FOR_ANDROID = 33;
		public static final short COL_RRULE_TIMEZONE   = 34;
		public static final short COL_EVENT_TIMEZONE_INFO = 35;
		public static final short COL_COMPLETED		  	  = 36;
		public static final short COL_BUSY_STATUS		  = 37;
		public static final short COL_LASTSNOOZETIME         = 38;
		
		/**
		 * The two coordinate columns are REAL in the schema and are the only indexes for which
		 * getFieldType returns 4.
		 */
		public static final short COL_LOCATION_LONGITUDE      = 39;
        public static final short COL_LOCATION_LATITUDE       = 40;
        public static final short COL_ALARMTONE               = 41;
        
        public static final short COL_LOCATION_NAME           = 42;
        public static final short COL_LOCATION_COMPANY        = 43;
        public static final short COL_LOCATION_STREET         = 44;
        public static final short COL_LOCATION_CITY           = 45;
        public static final short COL_LOCATION_STATE          = 46;
        public static final short COL_LOCATION_ZIP            = 47;
        public static final short COL_LOCATION_COUNTRY        = 48;
        public static final short COL_LOCATION_MAPTYPE        = 49;
        public static final short COL_LOCATION_MAPFILE        = 50;
        public static final short COL_LOCATION_MAPFILE_OTHER  = 51;
        
        public static final short COL_HASATTACHMENT           = 52;
        public static final short COL_MINALARMTIME            = 53;
        public static final short COL_LOCALTIME               = 54;
        public static final short COL_ACTIVITY_TYPE           = 55;
        public static final short COL_ACTIVITY_TYPE_ID        = 56;
        /**
         * Last index, so FIELDS_ALL has 58 entries, numbered 0 through 57.
         */
        public static final short COL_USERID        = 57;

		// Field indexes into FIELDS_IDLIST
		public static final short COL_IDLIST_ID                   = 0;
		/**
		 * Positions in FIELDS_IDLIST: COL_IDLIST_ID (0) indexes AUTOID, and this one (1) indexes
		 * the text ID column.
		 */
		public static final short COL_IDLIST_ID2                  = 1;
		public static final short COL_IDLIST_CLX_DELETED          = 2;
		public static final short COL_IDLIST_MODIFIED_PC          = 3;
		public static final short COL_IDLIST_VERSION              = 4;
		public static final short COL_IDLIST_CATEGORY             = 5;
		public static final short COL_IDLIST_MULTICATEGORY        = 6;
		public static final short COL_IDLIST_RRULE                = 7;
		public static final short COL_IDLIST_WIRELESSID           = 8;
		public static final short COL_IDLIST_EXCEPTIONDATES       = 9;
		/**
		 * The UTC start is at 10 in this projection but at 3 in FIELDS_ALL, so the two index sets
		 * cannot be swapped for one another.
		 */
		public static final short COL_IDLIST_START_TIME_UTC       = 10;
		public static final short COL_IDLIST_MODIFIED_FOR_ANDROID = 11;
        
		/**
		 * The order of this projection defines every COL_ index. Some table columns, such as
		 * colorInt and endValidity, are not in it and cannot be read through it.
		 */
		public static final String[] FIELDS_ALL =
		{ 
			_ID,
			SUBJECT,
			CATEGORY,
			START_TIME_UTC,
			END_TIME_UTC,
			ALL_DAY,		
			ALARM_MINS,
			MODIFIED_PC,
			MODIFIED_HH,
			CLX_DELETED,
			RECORD_TYPE,
			RRULE,
			EXCEPTION_DATES,
			CUSTOM_DATES,
			EVENT_TIMEZONE,			
			ID,
			EXTERNAL_ID,	
			NOTE,
			LOCATION,
			VERSION,
			START_TIME_LOCAL,
			MULTICATEGORY,
			MULTICONTACTIDS,
			MULTICONTACTNAMES,
			PRIVATE,
			DROIDALARM,
			FIRSTINSTANCEDATE,
			LASTINSTANCEDATE,
			PARENT_ID,
			END_TIME_LOCAL,
			WIRELESSID,
			ORIGINAL_INSTANCE_DATE,
			LASTSNOOZE,
			MODIFIED_FOR_ANDROID,
			RRULE_TIMEZONE,
			EVENT_TIMEZONE_INFO,
			COMPLETED,
			BUSY_STATUS,
			LASTSNOOZETIME,
			LOCATION_LONGITUDE,
			LOCATION_LATITUDE,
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
			MINALARMTIME,
			LOCALTIME,
			ACTIVITY_TYPE,
			ACTIVITY_TYPE_ID,
			USERID
		};  	
		
		/**
		 * Short projection of autoid, id, deletion flag, PC modification, version, categories,
		 * recurrence, wireless id, exception dates, UTC start and the Android modification flag;
		 * its order defines the COL_IDLIST_ indexes.
		 */
		public static final String[] FIELDS_IDLIST =
		{ 
			AUTOID,		
			ID,		
			CLX_DELETED,
			MODIFIED_PC,
			VERSION,
			CATEGORY,
			MULTICATEGORY,
			RRULE,
			WIRELESSID,
			EXCEPTION_DATES,
			START_TIME_UTC,
			MODIFIED_FOR_ANDROID
		};  	
		
    	/**
    	 * Get the field type for the field index 
    	 */
    	public static int getFieldType(int iIndex)
    	{	    	
		    // Takes an index into FIELDS_ALL, not into FIELDS_IDLIST, and returns one of four
		    // codes: 2 for the id, modification, version, timestamp and instance-date group, 3 for
		    // flag and status columns, 4 for the two REAL coordinates, and 1 for every other
		    // index. Any index outside 0..57 also falls through to the default: getFieldType(99)
		    // returns 1, while getFieldType(COL_LOCATION_LATITUDE), which is 40, returns 4.
		    switch(iIndex)
		    {
			    case COL_ID:
			    case COL_MODIFIED_PC:
				case COL_MODIFIED_HH:
				case COL_VERSION:
				case COL_END_TIME_UTC:
				case COL_END_TIME_LOCAL:
				case COL_DROIDALARM:
				case COL_FIRSTINSTANCEDATE:
				case COL_LASTINSTANCEDATE:
				case COL_PARENT_ID:
				case COL_ORIGINAL_INSTANCE_DATE:
				case COL_LASTSNOOZE:
				case COL_MODIFIED_FOR_ANDROID:
				case COL_MINALARMTIME:
				   return 2;		    
				case COL_ALL_DAY:
				case COL_ALARM:
				case COL_CLX_DELETED:
				case COL_RECORD_TYPE:
				case COL_PRIVATE:
				case COL_COMPLETED:
				case COL_BUSY_STATUS:
				case COL_HASATTACHMENT:
				case COL_LOCALTIME:
				   return 3;		    
				case COL_LOCATION_LONGITUDE:
				case COL_LOCATION_LATITUDE:
				   return 4;		    
				// The start times are matched separately from the first group but return the same
				// code, 2.
				case COL_START_TIME_LOCAL:				
				case COL_START_TIME_UTC:
					return 2;
				default:
				   return 1;			   
		   }		    		   		   
		} 		  
		
	}
	
	/**
	 * Attempts to parse an activity type or typename from the subject
	 */
    public static class ActivityTypeParser
    {
    	/**
    	 * Slots for a parse result. Nothing in this class assigns them, so an instance created
    	 * with new keeps null strings and a TypeID of 0.
    	 */
    	public String Subject = null;
    	public String TypeFull = null;
    	public String TypeAbbreviation = null;
    	public long   TypeID = 0;
    	
        /**
    	 * Convenience function to parse an activity string in the event's subject.
    	 * 
    	 * @param Subject - Subject of the event record. 
    	 * @return always null
    	 */
    	public static ActivityTypeParser parseSubject(String Subject)
    	{
    		// Subject is never read and no instance is built, so callers must test the result for
    		// null before using its fields.
    		ActivityTypeParser result = null;
    		
    		return(result);    		    		    		
    	}
    }
	
	/**
	 * Get the first entry of a ';'-separated contact list
	 * @param sMultiContact list of contacts
	 * @return the first contact in the list
	 */
	public static String getFirstContact(String sMultiContact)
	{
	    // Splitting is delegated to CL_Tables with ';' as the separator, so empty or null input
	    // behaves as that helper defines.
	    return(CL_Tables.getFirstEntryInList(sMultiContact, ";"));
	}
	
    /**
     * Returns null when tz or context is null. Otherwise it returns five tab-separated fields: raw
     * offset in minutes, DST savings in minutes, the formatted DST start or an empty string, the
     * zone ID, and the display name.
     */
    public static String getTimeZoneInfo(Context context, TimeZone tz)
    {
    	Calendar DSTStartDate;
    	String sDSTStartDate;
    	
        ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormatCL(context);
        String result = null;

    	if(tz != null && context != null)
    	{
    		// A null DST start leaves the third field empty but keeps its tab, so the record still
    		// has five fields.
    		DSTStartDate = TimeZoneEntry.getDSTStart(tz);
    		sDSTStartDate = "";
    		if(DSTStartDate != null)
    		{
        	    // Setting the zone first renders the DST start in that zone's own wall-clock time
        	    // rather than in the formatter's previous zone.
        	    sdf.setTimeZone(tz);        	    
        	    sDSTStartDate = sdf.format(DSTStartDate.getTimeInMillis());
    		}
    		
    	    StringBuilder sb = new StringBuilder();
    	    // Integer division by 60000 turns milliseconds into whole minutes and truncates toward
    	    // zero: a raw offset of 19800000 ms gives 330, and -12600000 gives -210.
    	    sb.append(Integer.toString(tz.getRawOffset() / 60000));
    	    sb.append("\t");        	    
    	    // Same conversion applied to the daylight saving amount; a one-hour saving of 3600000
    	    // ms becomes 60.
    	    sb.append(Integer.toString(tz.getDSTSavings() / 60000));
    	    sb.append("\t");        	    
    	    sb.append(sDSTStartDate);
    	    sb.append("\t");        	    
    	    sb.append(tz.getID()); // Should be able to match this id to the TimeZone id with TimeZone.getTimeZone()
    	    sb.append("\t");        	    
    	    // The no-argument getDisplayName uses the default locale and long style, so this last
    	    // field varies with the device language.
    	    sb.append(tz.getDisplayName());
    	    result = sb.toString();
    	}    	
    	
	    return(result);	
    }

}
