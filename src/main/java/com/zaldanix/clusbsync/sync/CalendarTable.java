package com.zaldanix.clusbsync.sync;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.zip.CRC32;

/**
 * Column names, content URIs and column positions for the platform calendar provider. Several
 * fields are not final because updateUris replaces them with the names and URIs of the running
 * Android release. Code reading them should run after updateUris.
 */
public final class CalendarTable implements BaseColumns
{
	public static final String TAG 						= "CalendarTable";
	
	public static final Uri    CALENDARS_URI_OLD		= Uri.parse("content://calendar/calendars"); //Android 2.1 and earlier
	public static final Uri    CALENDARS_URI_2_2		= Uri.parse("content://com.android.calendar/calendars"); //Android 2.2 and later
	/**
	 * Starts on the pre 2.2 authority; updateUris switches it to the 2.2 URI when the release is
	 * 2.2 or later.
	 */
	public static Uri          CALENDARS_URI			= CALENDARS_URI_OLD;
	/**
	 * Replaced with the calendar_ and account_ forms by updateUris when the major release is 4 or
	 * higher.
	 */
	public static String 	   DISPLAY_NAME 		= "displayName";
	public static String 	   COLOR 				= "color";
	public static String 	   ACCESS_LEVEL 		= "access_level"; 
	public static String 	   SYNC_ACCOUNT 		= "_sync_account";
	public static String 	   SYNC_ACCOUNT_TYPE	= "_sync_account_type";
	public static String 	   CALLER_IS_SYNCADAPTER= "caller_is_syncadapter"; 
	public static String 	   VISIBLE 				= "visible";
	public static String 	   MAX_REMINDERS 		= "maxReminders";
	public static String 	   CAN_MODIFY_TIME_ZONE = "canModifyTimeZone";
	public static String 	   CAN_ORGANIZER_RESPOND= "canOrganizerRespond";
	
	
	/**
	 * Access levels run from 0 for no access to 800 for root in steps of 100, ordered as their
	 * comments describe.
	 */
	public static long		   CAL_ACCESS_NONE		= 0;	// Cannot access the calendar at all
	public static long		   CAL_ACCESS_OVERRIDE	= 400;	// Can override properties for someone else's calendar
	public static long		   CAL_ACCESS_OWNER		= 700;	// Can do anything with the calendar
	public static long		   CAL_ACCESS_READ		= 200;	// Can view event details
	public static long		   CAL_ACCESS_RESPOND	= 300;	// Can invite you a meeting, add reminders etc..
	public static long		   CAL_ACCESS_ROOT		= 800;	// Can make system changes to the calendar
	public static long		   CAL_ACCESS_FREEBUSY	= 100;	// Can see the free/busy details
	public static long		   CAL_ACCESS_EDITOR	= 600;	// Can edit event details
	public static long		   CAL_ACCESS_CONTRIBUTER=500;	// Can add events
	
	public static final String TITLE				= "title";							// TEXT
	public static final String NAME					= "name";							// TEXT
	public static final String CALENDAR_ID			= "calendar_id";					// INTEGER 
	public static final String EVENT_ID 			= "event_id";						// INTEGER
	public static final String HAS_ATTENDEE_DATA	= "hasAttendeeData";				// INTEGER
	public static final String  DT_START			= "dtstart";						// INTEGER (long; millis since epoch)
	public static final String  DT_END				= "dtend";							// INTEGER (long; millis since epoch)
	public static final String  ALL_DAY				= "allDay";							// INTEGER (0 or 1)
	public static final String  DESCRIPTION			= "description";					// TEXT
	public static final String  EVENT_LOCATION		= "eventLocation";					// TEXT
	public static final String  RRULE				= "rrule";							// TEXT
	public static final String  RDATE				= "rdate";							// TEXT
	public static final String  EXRULE				= "exrule";							// TEXT
	public static final String  EXDATE				= "exdate";							// TEXT
	public static final String  LAST_DATE			= "lastDate";						// INTEGER (long; millis since epoch)
	public static final String  HAS_ALARM			= "hasAlarm";						// INTEGER (0 or 1)
	public static final String  DURATION			= "duration";						// TEXT
	public static String TIMEZONE			        = "timezone";						// TEXT
	public static final String  EVENT_TIMEZONE		= "eventTimezone";					// TEXT
	public static final String  HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";		// INTEGER (0 or 1)
	public static String  ORIGINAL_EVENT			= "originalEvent";					// TEXT
	public static final String  ORIGINAL_INSTANCE_TIME= "originalInstanceTime";			// INTEGER (long; millis since epoch)
	public static final String  ORIGINAL_ALL_DAY	= "originalAllDay";					// INTEGER (0 or 1)
	public static final String  ORIGINAL_ID	        = "original_id";					// INTEGER - Points to the original event in the main events table for recurring events.
	public static final String  ORIGINAL_SYNC_ID	= "original_sync_id";				// TEXT - Sync id of the original event for recurring events.
	public static final String  _SYNC_ID			= "_sync_id";						// TEXT
	public static final String  _SYNC_VERSION		= "_sync_version";					// TEXT (Sync Adapter table)
	public static final String  _SYNC_ACCOUNT		= "_sync_account";					// TEXT (Sync Adapter table)
	public static final String  _SYNC_LOCAL_ID		= "_sync_local_id";					// TEXT (Sync Adapter table)
	public static final String  _SYNC_TIME			= "_sync_time";						// LONG (Sync Adapter table)
	public static final String  _SYNC_DIRTY			= "_sync_dirty";					// INTEGER (Sync Adapter table)
	
	
	public static final String  SELECTED			= "selected";				// Boolean "Is Synced To"
	public static final String  METHOD				= "method";                 // INTEGER
	public static final String  MINUTES				= "minutes";                // INTEGER
	public static final int 	METHOD_DEFAULT		= 0;
	public static final int 	METHOD_ALERT 		= 1;
	public static final int 	METHOD_EMAIL 		= 2;
	public static final int 	METHOD_SMS 			= 3;
	
	public static final String SELF_ATTENDEE_STATUS  = "selfAttendeeStatus";				// Used to determine attendee status with optional invites
	public static final String HIDDEN 				 = "hidden";						// Boolean "Hidden From Me"
	public static final String REMINDER_TYPE		 = "reminder_type";                 // INTEGER
	public static final String REMINDER_DURATION 	 = "reminder_duration";             // INTEGER
	public static final String DISPLAY_ORDER 		 = "displayOrder";                  // INTEGER
	public static final String  EVENTSTATUS			 = "eventStatus";					// INTEGER
	public static final String SYNC_EVENTS 			 = "sync_events";                   // INTEGER
	public static final String SYNC_SOURCE 			 ="sync_source";                  // TEXT
	public static final String HIDE_DECLINED 		 = "hide_declined";                 // INTEGER
	public static final String AVAILABILITY 		 = "availability";				// Free, Busy, Tentative
	public static final String EVENT_COLOR 			 = "eventColor";				// INTEGER
	
	public static final String ATTENDEE_NAME		= "attendeeName";
	public static final String ATTENDEE_EMAIL 		= "attendeeEmail";
	public static final String ATTENDEE_RELATIONSHIP= "attendeeRelationship";
	public static final String ATTENDEE_TYPE 		= "attendeeType";
	public static final String ATTENDEE_STATUS		= "attendeeStatus";
	public static final String IS_ORGANIZER			= "isOrganizer";
	public static final String OWNER_ACCOUNT		= "ownerAccount";
	public static final String ATTENDEE_IDENTITY	= "attendeeIdentity";
	public static final String ATTENDEE_NAMESPACE	= "attendeeNamespace";
	public static final String URL 					= "url";
	public static final String ALERTS_VIBRATE 		= "alerts_vibrate";
	public static final String DELETED				= "deleted";
	public static final long EVENTSTATUS_CONFIRMED	= 0;             
	public static final long EVENTSTATUS_INVITED	= 1;             
	public static final long EVENTSTATUS_DELETED	= 2;             
	public static final int AVAILABILITY_BUSY	    = 0; 
	public static final int AVAILABILITY_FREE   	= 1; 
	public static final int AVAILABILITY_TENTATIVE	= 2; 
	public static final int ATTENDEE_STATUS_NONE	 = 0; 
	public static final int ATTENDEE_STATUS_ACCEPTED = 1; 
	public static final int ATTENDEE_STATUS_DECLINED = 2; 
	public static final int ATTENDEE_STATUS_INVITED	 = 3; 
	public static final int ATTENDEE_STATUS_TENTATIVE= 4; 
	public static final int RELATIONSHIP_NONE	     = 0; 
	public static final int RELATIONSHIP_ATTENDEE	 = 1; 
	public static final int RELATIONSHIP_ORGANIZER	 = 2; 
	public static final int RELATIONSHIP_PERFORMER	 = 3; 
	public static final int RELATIONSHIP_SPEAKER	 = 4; 
	public static final int TYPE_NONE	             = 0; 
	public static final int TYPE_REQUIRED		     = 1; 
	public static final int TYPE_OPTIONAL		     = 2; 
	public static final int TYPE_RESOURCE		     = 3; 
	
	public static final Uri CONTENT_URI_OLD			= Uri.parse("content://calendar/events"); //Android 2.1 and earlier
	public static final Uri CONTENT_URI_2_2			= Uri.parse("content://com.android.calendar/events"); //Android 2.2 and later
	public static Uri CONTENT_URI					= CONTENT_URI_OLD;
	public static final Uri DELETED_CONTENT_URI_OLD	= Uri.parse("content://calendar/deleted_events"); //Android 2.1 and earlier
	public static final Uri DELETED_CONTENT_URI_2_2	= Uri.parse("content://com.android.calendar/deleted_events"); //Android 2.2 and later
	public static Uri DELETED_CONTENT_URI			= DELETED_CONTENT_URI_OLD;	
	
    /**
     * These positions match the order of getEventColumns(), so they hold only for a cursor whose
     * projection is that array. Entries 0 to 21 are the same in both versions of the array.
     */
    public static final short _ID_COL				= 0; //Primary key
    public static final short CALENDAR_ID_COL		= 1; //ID of calendar
    public static final short TITLE_COL				= 2; //Colunn ID for title
    public static final short DT_START_COL			= 3; //Column ID for start of event
    public static final short DT_END_COL			= 4; //Colunn ID for end of event
    public static final short ALL_DAY_COL           = 5; //Column ID for all day event flag
    public static final short DESCRIPTION_COL       = 6; //Column ID for description
    public static final short LOCATION_COL          = 7; //Column ID for location
    public static final short RRULE_COL             = 8; //Column ID for rrule
    public static final short RDATE_COL             = 9; //Column ID for rdate
    public static final short EXRULE_COL            = 10; //Column ID for exrule
    public static final short EXDATE_COL            = 11; //Column ID for exdate
    public static final short LAST_DATE_COL         = 12; //Column ID for last_date;
    public static final short HAS_ALARM_COL         = 13; //Column ID for the hasAlarm column
    public static final short DURATION_COL          = 14; //Column ID for the duration column
    public static final short TIMEZONE_COL          = 15; //Column ID for the timezone column
    public static final short EVENT_TIMEZONE_COL    = 16; //Column ID for the event_timezone column
    public static final short HAS_EXTENDED_PROPERTIES_COL = 17; //Column ID for the has_extended_properties column
    public static final short ORINGAL_EVENT_COL 	= 18; //Column ID for the original_event column;
    public static final short ORINGAL_INSTANCE_TIME_COL = 19; //Column ID for the original_instance_time column
    public static final short ORINGAL_ALL_DAY_COL 	= 20; //Column ID for the original_all_day column;
    public static final short SYNC_ID_COL			= 21; //Column ID for the _sync_id column
    public static final short SYNC_ACCOUNT_COL 		= 22; //Column ID for the _sync_account column
    public static final short SYNC_LOCAL_ID_COL 	= 23; //Column ID for the _sync_local_id column
    public static final short SYNC_VERSION_COL 		= 24; //Column ID for the _sync_version column
    public static final short SYNC_TIME_COL 		= 25; //Column ID for the _sync_time column
    public static final short SYNC_DIRTY_COL 		= 26; //Column ID for the _sync_dirty column
    /**
     * On ICE_CREAM_SANDWICH and later the projection puts availability and event color at 22 and
     * 23, where older releases have _sync_account and _sync_local_id. Positions 22 and 23
     * therefore name different columns depending on the release.
     */
    public static final short AVAILABILITY_COL 		= 22; //Column ID for the availability column
    public static final short EVENT_COLOR_COL 		= 23; //Column ID for the event color column
    /**
     * Built during class initialization from the names as they stand at that point. updateUris
     * rebuilds it after renaming columns, because the array holds copies of the strings, not the
     * fields.
     */
    public static String[] sTableColStrArray		= getEventColumns();		
	
	private CalendarTable() {} //Prevent instantiation

	
	/**
	 * Calculate the CRC32 for a given event.
	 * 
	 * @param lEventId 	Id of the event to look up
	 * 
	 * @return	A long value of the CRC32 total, based off all the column data. Columns we leave out are included in the if statement below. 
	 * 		Returns 0 if cant find the event or if there is a problem
	 */
	public static long calculateEventCRC(long lEventId)
	{		
		Cursor 	cCursor;
		long lCRC32;
		
		lCRC32 = 0;
		// Gives 0 when the event is not found. The cursor is closed here because this method
		// opened it.
		cCursor = App.DB.getEvent(lEventId);
		if (cCursor != null)
		{
			if (cCursor.moveToFirst())
				lCRC32 = calculateEventCRC(cCursor); //We are now on the record we want to calculate
			cCursor.close();
		}				
		
		return lCRC32;
	}	
	
	/**
	 * Calculate the CRC32 for a given event cursor.
	 * 
	 * @param cCursor	Cursor positioned on the event
	 * 
	 * @return	A long value of the CRC32 total, based off all the column data. Columns we leave out are included in the if statement below. 
	 * 		Returns 0 if there is no data or if there is a problem
	 */
	public static long calculateEventCRC(Cursor cCursor)
	{			
		CRC32	cCRC32 = new CRC32();
		long 	lCRC32 = 0;	
		int		totalColumns;
		int		iIndex;	
		String	strValue;
		byte[]  baValue;

		try
		{
			// Works on the cursor's current row without moving it, so callers must position it
			// first. An empty cursor gives 0, as does a row whose included columns are all null.
			if (cCursor != null && cCursor.getCount() > 0)
			{
				lCRC32 = 0;	
				totalColumns = cCursor.getColumnCount();				
								
				for (iIndex = 0; iIndex < totalColumns; iIndex++)
				{	
					// Column indexes assume the cursor's columns follow the order of
					// getEventColumns(). Changing only the columns listed here does not change the
					// result. SYNC_TIME_COL is 25, past the end of the 24 column projection used
					// on ICE_CREAM_SANDWICH and later, so on those releases it matches no column.
					if (iIndex == CalendarTable._ID_COL || 		//Dont calculate stuff we dont care about
						iIndex == CalendarTable.TIMEZONE_COL || 
						iIndex == CalendarTable.RRULE_COL ||
						iIndex == CalendarTable.LOCATION_COL ||
						iIndex == CalendarTable.EVENT_TIMEZONE_COL ||
						iIndex == CalendarTable.ORINGAL_INSTANCE_TIME_COL ||
						iIndex == CalendarTable.SYNC_TIME_COL)
						continue;
						
					strValue = cCursor.getString(iIndex);
					// A null column adds nothing, not even the running total, so a null value and
					// a left out column affect the result the same way.
					if (strValue == null)
						continue; //If it's NULL don't include it in our CRC
										
					// getBytes uses the platform default charset, so the same text gives the same
					// CRC only under the same charset.
					baValue = strValue.getBytes();
					// The CRC is cumulative, and its running value is added after every column, so
					// the result depends on column order. For columns a then b the result is
					// crc(a) + crc(a followed by b). Each term is below 2^32, so even 27 columns
					// stay under 2^37 and the long sum cannot overflow.
					cCRC32.update(baValue);

					//Sum the running CRC32 after each column
					lCRC32 += cCRC32.getValue();
				}
			}
		}
		catch(Exception ex)
		{
			// The exception is logged and the sum built up to the failing column is returned.
			Log.log("calculateEventCRC()", ex);	
		}

		return lCRC32;	
	}	
	
	/**
	 * Updates the static vars we use (like CONTENT_URI) with the correct values for the version of Android we are running.
	 */
	public static void updateUris()
	{
		String	strRelease = android.os.Build.VERSION.RELEASE;
		int sdkVersion = App.GetSdkVersion(); 
		int iPeriod;
		
		// A null release leaves every URI, column name and ATTENDEE_URI unchanged.
		if (strRelease != null)
		{
			try
			{
				// Examples: "4.0.3" gives major 4 and minor 0. "2.3-update1" gives 2 and 3, since
				// the minor part ends at the first '.' or '-'. "10" has no period and gives major
				// 10 with minor 0.
				iPeriod = strRelease.indexOf('.');
				int majorVersion = 0;
				int minorVersion = 0;
				if (iPeriod >= 0)
				{
					majorVersion = Integer.parseInt(strRelease.substring(0, iPeriod));
					strRelease = strRelease.substring(iPeriod + 1);
					
					int[] iaPeriods = new int[2];
					iaPeriods[0] = strRelease.indexOf('.');
					iaPeriods[1] = strRelease.indexOf('-');
					
					int smallestPeriod = -1;
					
					for (int i = 0; i < iaPeriods.length; i++)
					{
						if (iaPeriods[i] >= 0)
						{
							if (smallestPeriod < 0)
								smallestPeriod = iaPeriods[i];
							else
								smallestPeriod = Math.min(iaPeriods[i], smallestPeriod); //Smallest non negative period								
						}
					}
					
					if (smallestPeriod >= 0)
						minorVersion = Integer.parseInt(strRelease.substring(0, smallestPeriod));
					else
						minorVersion = Integer.parseInt(strRelease);
				}
				else
					majorVersion = Integer.parseInt(strRelease);
				
				// && binds tighter than ||, so this reads as major > 2, or major 2 with minor 2 or
				// more; 2.1 keeps the old URIs and 2.2 switches.
				if (majorVersion > 2 || majorVersion == 2 && minorVersion >= 2) //2.2 and later
				{
					Log.d(TAG, "updateUris() using new uris");
					
					CALENDARS_URI		= CALENDARS_URI_2_2;
					CONTENT_URI			= CONTENT_URI_2_2;
					DELETED_CONTENT_URI	= DELETED_CONTENT_URI_2_2;
					REMINDERS_URI       = REMINDERS_URI_2_2;
					CALENDAR_ALERTS_URI = CALENDAR_ALERTS_URI_2_2;
				}
				
				if (majorVersion >= 4)
				{
					DISPLAY_NAME = "calendar_displayName";
					ACCESS_LEVEL = "calendar_access_level";
					COLOR        = "calendar_color";
					TIMEZONE	 = "calendar_timezone"; 
					// From release 4 on, the original event column is original_id, the same name
					// as ORIGINAL_ID.
					ORIGINAL_EVENT = "original_id";
					SYNC_ACCOUNT= "account_name";
					SYNC_ACCOUNT_TYPE = "account_type";
					
					sTableColStrArray = getEventColumns(); //Rebuild the column list with the renamed columns
				}
				
				// updateUris14 runs only when the SDK version is 15 or above, so below that
				// ATTENDEE_URI is left null.
				if (sdkVersion > 14)
				{
					updateUris14();
				}
			} catch (Exception ex) {
				Log.e(TAG, "updateUris()", ex);
			}
		}
	}
	
	public static void updateUris14()
	{
		ATTENDEE_URI = CalendarContract.Attendees.CONTENT_URI;			
	}	
	
	/**
	 * These are declared below the methods that assign them. Static initializers run in textual
	 * order when the class loads, so they hold the pre 2.2 values until updateUris changes them.
	 */
	public static final Uri REMINDERS_URI_OLD		= Uri.parse("content://calendar/reminders"); //Android 2.1 and earlier
	public static final Uri REMINDERS_URI_2_2		= Uri.parse("content://com.android.calendar/reminders"); //Android 2.2 and later
	public static Uri REMINDERS_URI			= REMINDERS_URI_OLD;
	public static final Uri CALENDAR_ALERTS_URI_OLD= Uri.parse("content://calendar/calendar_alerts"); //Android 2.1 and earlier
	public static final Uri CALENDAR_ALERTS_URI_2_2= Uri.parse("content://com.android.calendar/calendar_alerts"); //Android 2.2 and later
	public static Uri CALENDAR_ALERTS_URI	= CALENDAR_ALERTS_URI_OLD;
	
	/**
	 * Stays null unless updateUris14 runs.
	 */
	public static Uri ATTENDEE_URI		= null;
	
	
	public static String[] getEventColumns()
	{
		// ICE_CREAM_SANDWICH is API 14. From there the projection ends with availability and event
		// color instead of the five _sync_ columns, giving 24 columns instead of 27.
		if (App.GetSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return new String[]{
	                CalendarTable._ID,
	                CalendarTable.CALENDAR_ID,
	                CalendarTable.TITLE,
	                CalendarTable.DT_START,
	                CalendarTable.DT_END,
	                CalendarTable.ALL_DAY,
	                CalendarTable.DESCRIPTION,
	                CalendarTable.EVENT_LOCATION,
	                CalendarTable.RRULE,
	                CalendarTable.RDATE,
	                CalendarTable.EXRULE,
	                CalendarTable.EXDATE,
	                CalendarTable.LAST_DATE,
	                CalendarTable.HAS_ALARM,
	                CalendarTable.DURATION,
	                CalendarTable.TIMEZONE,
	                CalendarTable.EVENT_TIMEZONE,
	                CalendarTable.HAS_EXTENDED_PROPERTIES,
	                CalendarTable.ORIGINAL_EVENT,
			        CalendarTable.ORIGINAL_INSTANCE_TIME,
			        CalendarTable.ORIGINAL_ALL_DAY,
	                CalendarTable._SYNC_ID,
	                CalendarTable.AVAILABILITY,
	                CalendarTable.EVENT_COLOR
			};
		else
		{
			return new String[]{
	                CalendarTable._ID,
	                CalendarTable.CALENDAR_ID,
	                CalendarTable.TITLE,
	                CalendarTable.DT_START,
	                CalendarTable.DT_END,
	                CalendarTable.ALL_DAY,
	                CalendarTable.DESCRIPTION,
	                CalendarTable.EVENT_LOCATION,
	                CalendarTable.RRULE,
	                CalendarTable.RDATE,
	                CalendarTable.EXRULE,
	                CalendarTable.EXDATE,
	                CalendarTable.LAST_DATE,
	                CalendarTable.HAS_ALARM,
	                CalendarTable.DURATION,
	                CalendarTable.TIMEZONE,
	                CalendarTable.EVENT_TIMEZONE,
	                CalendarTable.HAS_EXTENDED_PROPERTIES,
	                CalendarTable.ORIGINAL_EVENT,
	                CalendarTable.ORIGINAL_INSTANCE_TIME,
	                CalendarTable.ORIGINAL_ALL_DAY,
	                CalendarTable._SYNC_ID,
	                CalendarTable._SYNC_ACCOUNT,
	                CalendarTable._SYNC_LOCAL_ID,
	                CalendarTable._SYNC_VERSION,
	                CalendarTable._SYNC_TIME,
	                CalendarTable._SYNC_DIRTY
			};
		}
	}    		
}
