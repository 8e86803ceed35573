package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.UriMatcher;

/**
 * This silences the Android lint suggestion to use SparseArray in place of a HashMap keyed by
 * Integer.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {
	private static final String TAG = "ClSqlDatabase";
	
	private static final long LOG_NO_DEBUG_INFO = 0;
	private static final long LOG_ERRORS_ONLY = 1;
	/**
	 * This is public and mutable, so any class can change the level at run time. It starts at
	 * LOG_ERRORS_ONLY (1), one step above LOG_NO_DEBUG_INFO (0).
	 */
	public static long sLogLevel = LOG_ERRORS_ONLY;
	
	/**
	 * Creating or changing a table string does not by itself change this number. The two are kept
	 * in step by hand.
	 */
	private static final int SCHEMA_VERSION = 58;
	
	/**
	 * This is a compile-time constant, so the value is inlined into the classes that read it.
	 * Changing it means recompiling them too.
	 */
	protected static final boolean PROMPT_IF_DB_INVALID = true;
	
	/**
	 * Each table has a pair of codes, one plural name and one singular. The order inside a pair is
	 * not consistent: USERFIELD_MATCH is 12 but USERFIELDS_MATCH is 13, while MEMOS_MATCH is 1 and
	 * MEMO_MATCH is 2. Do not infer collection or single row from odd or even values.
	 */
	private static final int MEMOS_MATCH = 1;
	private static final int MEMO_MATCH = 2;
	
	private static final int TASKS_MATCH = 3;
	private static final int TASK_MATCH = 4;

	private static final int PREFS_MATCH = 5;
	
	private static final int CONTACTS_MATCH = 6;
	private static final int CONTACT_MATCH = 7;
	
	private static final int EVENTS_MATCH = 8;
	private static final int EVENT_MATCH = 9;
	
	private static final int INTERNAL_EVENTS_MATCH = 10;
	private static final int INTERNAL_EVENT_MATCH = 11;
	
	private static final int USERFIELD_MATCH = 12;
	private static final int USERFIELDS_MATCH = 13;
	
	private static final int CATEGORIES_MATCH = 14;
	private static final int CATEGORY_MATCH = 15;
	
	private static final int EXPENSES_MATCH = 16;
	private static final int EXPENSE_MATCH = 17;
	
	private static final int HISTORY_MATCH = 18;
	private static final int HISTORYS_MATCH = 19;
	
	private static final int EXPENSETYPE_MATCH = 20;
	private static final int EXPENSETYPES_MATCH = 21;
	
	private static final int EXPENSEMETHOD_MATCH = 22;
	private static final int EXPENSEMETHODS_MATCH = 23;
	
	private static final int EXPENSECURRENCY_MATCH = 24;
	private static final int EXPENSECURRENCIES_MATCH = 25;
	
	private static final int AUTOCOMPLETE_MATCH = 26;
	private static final int AUTOCOMPLETES_MATCH = 27;
	
	private static final int TEMPLATE_MATCH = 28;
	private static final int TEMPLATES_MATCH = 29;
	
	private static final int ATTACHMENT_MATCH = 30;
	private static final int ATTACHMENTS_MATCH = 31;
	
	private static final int PRIORITYSTRING_MATCH = 32;
	private static final int PRIORITYSTRINGS_MATCH = 33;

	/**
	 * This is a shared static that starts at 0. Code reading it must treat 0 as meaning no change
	 * has been recorded yet.
	 */
	public static long 			LAST_INTERNAL_EVENT_CHANGE = 0;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	public static final long    DAY_OF_MSEC               = 86400000;
	/**
	 * 60 min × 60 s × 1000 ms = 3,600,000.
	 */
	public static final long    HOUR_OF_MSEC              = 3600000;
	/**
	 * This sentinel and the next sit at the ends of the long range, so every real timestamp
	 * compares between them. Do no arithmetic on them: LASTINSTANCE_NOMOREINSTANCES + DAY_OF_MSEC
	 * wraps to a large negative value.
	 */
	public static final long    LASTINSTANCE_EARLIESTINSTANCE    = Long.MIN_VALUE;
	public static final long    LASTINSTANCE_NOMOREINSTANCES = Long.MAX_VALUE;
	
	/**
	 * The five options are distinct values 0 to 4. A new option needs a value not already used.
	 */
	public static final int     kAllEvents_getEventsOption = 0;
	public static final int     kNewEvents_getEventsOption = 1;
	public static final int		kModifiedEvents_getEventsOption = 2;
	public static final int		kDeletedEvents_getEventsOption = 3;
	public static final int		kModifiedEventsPCorHH_getEventsOption = 4;
	
	/**
	 * IF NOT EXISTS skips this whole statement when the table already exists, so a column added
	 * here never reaches an existing database. internal_recordType and busyStatus both default to
	 * 2, the same defaults the calendar table uses for recordType and busyStatus.
	 */
	public static final String kCreateInternalEventsTableStr = "CREATE TABLE IF NOT EXISTS internal_events ("+
	        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
	        "master_id INTEGER, "+
	        "startUTC INTEGER DEFAULT 0, "+
	        "endUTC INTEGER DEFAULT 0, "+
	        "isAllDay INTEGER DEFAULT 0, "+
	        "alarmInstance INTEGER DEFAULT 0, "+
	        "colorInt INTEGER DEFAULT 0, "+
	        "displayDay INTEGER DEFAULT 0, "+
	        "displayTime INTEGER DEFAULT 0, "+
	        "internal_recordType INTEGER DEFAULT 2, "+
			"recurring_parentId INTEGER DEFAULT 0, "+
	        "internal_modifiedPC INTEGER DEFAULT 0, "+
	        "internal_modifiedHH INTEGER DEFAULT 0, "+
	        "subject TEXT DEFAULT '', "+
	        "clxcategory TEXT DEFAULT '', "+
	        "location TEXT DEFAULT '', "+
	        "rrule TEXT DEFAULT '', "+
	        "private INTEGER DEFAULT 0, "+
	        "multiContactNames TEXT DEFAULT '', "+
	        "multiCategory TEXT DEFAULT '', "+
	        "completed INTEGER DEFAULT 0, " +
	        "multiContactIds TEXT DEFAULT '', "+
	        "busyStatus INTEGER DEFAULT 2, "+
	        "lastSnooze INTEGER DEFAULT 0, "+
	        "lastSnoozeTime INTEGER DEFAULT 0, "+
	        "alarmTone TEXT DEFAULT ''" +
	        ")";
	
	/**
	 * match() returns NO_MATCH (-1) for any URI that was never registered. Each *_MATCH code above
	 * must therefore be unique and must not be -1.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
	
	public static final String FOLDER_CONTACTPICTURES = "ContactPictures";
	
	/**
	 * Values 0 to 4 line up with android.database.Cursor FIELD_TYPE_NULL, INTEGER, FLOAT, STRING
	 * and BLOB. -1 lies outside that range, so it cannot clash with any cursor type.
	 */
	protected final static int FIELD_TYPE_UNKNOWN = -1;
	protected final static int FIELD_TYPE_NULL    = 0;
	protected final static int FIELD_TYPE_INTEGER = 1;
	protected final static int FIELD_TYPE_FLOAT   = 2;
	protected final static int FIELD_TYPE_STRING  = 3;
	protected final static int FIELD_TYPE_BLOB    = 4;
	
	
	/**
	 * The three modes are distinct values 0 to 2.
	 */
	public static final int SEARCH_SELECTION_SHOWPRIVATE = 0; // Show all private records
	public static final int SEARCH_SELECTION_HIDEPRIVATE = 1; // Exclude any private records
	public static final int SEARCH_SELECTION_MASKPRIVATE = 2; // If record private return just the category and not the data.
	
	/**
	 * Each name must match the table name inside its create string, for example "calendar" in
	 * createCalendarTableStr. Rename both together.
	 */
	public final static String TABLE_USERFIELDS_NAME       = "userfields";
	public final static String TABLE_MEMOS_NAME            = "memos";
	public final static String TABLE_TASKS_NAME            = "tasks";
	public final static String TABLE_PREFERENCES_NAME      = "preferences";
	public final static String TABLE_CONTACTS_NAME         = "contacts";
	public final static String TABLE_CALENDAR_NAME         = "calendar";
	public final static String TABLE_INTERNAL_EVENTS_NAME  = "internal_events";
	public final static String TABLE_CATEGORIES_NAME       = "categories";
	public final static String TABLE_AUTOCOMPLETE_NAME	   = "autocomplete";
	public final static String TABLE_RINGTONES_NAME        = "ringtones";
	public final static String TABLE_TEMPLATES_NAME        = "templates";
	public final static String TABLE_DELETED_NAME          = "deleted";
	public final static String TABLE_ATTACHMENTS_NAME      = "attachments";
	public final static String TABLE_PRIORITYSTRINGS_NAME  = "priorityStrings";

	/**
	 * These are raw SQL WHERE fragments. The contacts filter treats an empty string the same as
	 * NULL. The calendar filter rejects negative accountCalendarId values. The calendar string
	 * ends in a space and the contacts one does not, so add a leading space when appending to
	 * either.
	 */
	public static final String FILTER_CATEGORY_ACCOUNTSSET_CONTACTS  = "accountName NOT NULL AND accountType NOT NULL AND accountName !='' AND accountType != ''";
	public static final String FILTER_CATEGORY_ACCOUNTSSET_CALENDAR  = "accountCalendarId NOT NULL AND accountCalendarId >=0 ";
	
	/**
	 * 60,000 ms is one minute.
	 */
	public static final long COMMIT_PREFERENCES_TIME = 60000;
	
	/**
	 * The recordType defaults differ per table: contacts 1, calendar 2, tasks 3, memos 4. The
	 * deleted, attachments and templates tables default to 0. id, externalId, rrule and parentId
	 * have no default, so new rows hold NULL there, not ''.
	 */
	public static final String createTaskTableStr = "CREATE TABLE IF NOT EXISTS tasks ("+
						   "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
						   "id TEXT, "+
						   "alarmDateTime INTEGER DEFAULT 0, "+
						   "completed INTEGER DEFAULT 0, "+
						   "externalId TEXT, "+
						   "location TEXT DEFAULT '', "+
						   "note TEXT DEFAULT '', "+
						   "originalStartTimestamp INTEGER DEFAULT 0, "+
						   "priority INTEGER DEFAULT 2, "+
						   "subject TEXT DEFAULT '', "+
						   "startTimestamp INTEGER DEFAULT 0, "+
						   "clxcategory TEXT DEFAULT '', "+
						   "modifiedPC INTEGER DEFAULT 0, "+
						   "modifiedHH INTEGER DEFAULT 0, "+
						   "clxdeleted INTEGER DEFAULT 0, "+						   
						   "recordType INTEGER DEFAULT 3, "+
						   "multiCategory TEXT DEFAULT '', "+
						   "status TEXT DEFAULT '', "+
						   "percentComplete INTEGER DEFAULT 0, "+
						   "priorityString TEXT DEFAULT '', "+
						   "startDate2 INTEGER DEFAULT 0, "+
						   "private INTEGER DEFAULT 0, "+
						   "multiContactIds TEXT DEFAULT '', "+
						   "multiContactNames TEXT DEFAULT '', "+
						   "wirelessID TEXT DEFAULT '', "+
						   "project TEXT DEFAULT '', "+
						   "rrule TEXT, "+
						   "recurrenceStartDate INTEGER DEFAULT 0, "+
						   "parentId TEXT,"+
						   "lastSnooze INTEGER DEFAULT 0, "+
						   "originalAlarm INTEGER DEFAULT 0, "+
						   "firstInstanceDate INTEGER DEFAULT 0, "+
						   "lastInstanceDate INTEGER DEFAULT 0, "+
						   "locLong REAL DEFAULT 0, "+
						   "locLat REAL DEFAULT 0, "+
						   "alarmTone TEXT DEFAULT '', "+
						   "locName TEXT DEFAULT '', "+
						   "locCompany TEXT DEFAULT '', "+
						   "locStreet TEXT DEFAULT '', "+
						   "locCity TEXT DEFAULT '', "+
						   "locState TEXT DEFAULT '', "+
						   "locZip TEXT DEFAULT '', "+
						   "locCountry TEXT DEFAULT '', "+
						   "locMapType INTEGER DEFAULT 0, "+
						   "locMapFile TEXT DEFAULT '', "+
						   "locMapFileOther TEXT DEFAULT '', "+
						   "hasAttachment INTEGER DEFAULT 0, "+
						   "completedDate INTEGER DEFAULT 0, "+
						   "specialType INTEGER DEFAULT 0"+
						   ")";	

	/**
	 * The value is stored in value_str or value_int. value_int defaults to 0, while value_str
	 * starts as NULL.
	 */
	public static final String createPreferncesTableStr = "CREATE TABLE IF NOT EXISTS preferences("+
	        "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
	        "name TEXT, "+
	        "value_str TEXT, "+
	        "value_int INTEGER DEFAULT 0"+
	        ");";

	/**
	 * Like every create string here, IF NOT EXISTS leaves an existing memos table with its old
	 * columns.
	 */
	public static final String createMemoTableStr = "CREATE TABLE IF NOT EXISTS memos("+
	        "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
	        "id TEXT, "+
	        "externalId TEXT, "+
	        "note TEXT DEFAULT '', "+
	        "subject TEXT DEFAULT '', "+
	        "clxcategory TEXT DEFAULT '', "+
	        "modifiedPC INTEGER DEFAULT 0, "+
	        "modifiedHH INTEGER DEFAULT 0, "+
	        "clxdeleted INTEGER DEFAULT 0, "+
	        "recordType INTEGER DEFAULT 4, "+
	        "multiCategory TEXT DEFAULT '', "+
	        "private INTEGER DEFAULT 0, "+
	        "wirelessID TEXT DEFAULT '', "+
	        "newnote TEXT DEFAULT '', "+
	        "multiContactIds TEXT DEFAULT '', "+
	        "multiContactNames TEXT DEFAULT '', "+
	        "sortTime INTEGER DEFAULT 0, "+
	        "hasAttachment INTEGER DEFAULT 0"+
	        ")";

	/**
	 * fieldID defaults to 0 and value to '', so an insert without them still yields a non-null
	 * row.
	 */
	public static final String createAutocompleteTableStr = "CREATE TABLE IF NOT EXISTS autocomplete("+
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"fieldID INTEGER DEFAULT 0, "+
			"value TEXT DEFAULT ''"+
			");";
	
	/**
	 * alarmMins and droidAlarm default to -1 rather than 0. Checks for an unset value in these two
	 * columns must test -1.
	 */
	public static final String createCalendarTableStr = ""+
			"CREATE TABLE IF NOT EXISTS calendar ("+
			"autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"id TEXT, "+
			"alarmMins INTEGER DEFAULT -1, "+
			"allDay INTEGER DEFAULT 0, "+
			"startTimestampLocal INTEGER DEFAULT 0, "+
			"endTimestampLocal INTEGER DEFAULT 0, "+
			
			"startTimestampUTC INTEGER DEFAULT 0, "+
			"endTimestampUTC INTEGER DEFAULT 0, "+
			
			"endValidity TEXT DEFAULT '', "+
			"externalId TEXT, "+
			"location TEXT DEFAULT '', "+
			"note TEXT DEFAULT '', "+
			"parentId TEXT, "+
			"rrule TEXT, "+
			"subject TEXT DEFAULT '', "+			
			"clxcategory TEXT DEFAULT '', "+
			"modifiedPC INTEGER DEFAULT 0, "+
			"modifiedHH INTEGER DEFAULT 0, "+
			"clxdeleted INTEGER DEFAULT 0, "+
			"rruleTZ TEXT DEFAULT '', "+
			"eventTZ TEXT DEFAULT '', "+
			"exceptionDates TEXT DEFAULT '', "+
			"customDates TEXT DEFAULT '', "+
			"dataSource INTEGER DEFAULT 0, "+
			"recordType INTEGER DEFAULT 2, "+
			"version INTEGER DEFAULT 0, "+
			"multiCategory TEXT DEFAULT '', "+
			"multiContactIds TEXT DEFAULT '', "+
			"multiContactNames TEXT DEFAULT '', "+
			"private INTEGER DEFAULT 0, "+
			"droidAlarm INTEGER DEFAULT -1, "+
			"firstInstanceDate INTEGER DEFAULT 0, "+
			"lastInstanceDate INTEGER DEFAULT 0, "+
			"wirelessID TEXT DEFAULT '', "+
			"originalInstanceDate INTEGER DEFAULT 0, "+
			"lastSnooze INTEGER DEFAULT 0, "+
			"modifiedForAndroid INTEGER DEFAULT 0, "+
			"eventTZInfo TEXT DEFAULT '', "+
			"completed INTEGER DEFAULT 0, "+
			"busyStatus INTEGER DEFAULT 2," +
			"lastSnoozeTime INTEGER DEFAULT 0, "+
			"locLong REAL DEFAULT 0, "+
			"locLat REAL DEFAULT 0, "+
			"alarmTone TEXT DEFAULT '',"+
			"locName TEXT DEFAULT '', "+
			"locCompany TEXT DEFAULT '', "+
			"locStreet TEXT DEFAULT '', "+
			"locCity TEXT DEFAULT '', "+
			"locState TEXT DEFAULT '', "+
			"locZip TEXT DEFAULT '', "+
			"locCountry TEXT DEFAULT '', "+
			"locMapType INTEGER DEFAULT 0, "+
			"locMapFile TEXT DEFAULT '', "+
			"locMapFileOther TEXT DEFAULT '', "+
			"hasAttachment INTEGER DEFAULT 0, "+
			"minAlarmTime INTEGER DEFAULT 0, "+
			"localTime INTEGER DEFAULT 0, "+
			"colorInt INTEGER DEFAULT 0"+
			")";

	/**
	 * Repeated field groups are numbered from 1: three addresses, nine custom fields, three
	 * emails, three IM entries, ten phones, three URLs, and ten phoneQuickdial columns. A loop
	 * over a group must use that group's own count.
	 */
	public static final String createContactTableStr = "CREATE TABLE IF NOT EXISTS contacts("+
			"autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"anniversary TEXT DEFAULT '', "+
			"birthday TEXT DEFAULT '', "+
			"children TEXT DEFAULT '', "+
			"companyName TEXT DEFAULT '', "+
			"displayText TEXT DEFAULT '', "+
			"externalId TEXT, "+
			"extraDetails TEXT DEFAULT '', "+
			"firstName TEXT DEFAULT '', "+
			"id TEXT, "+
			"imAvatarLoc TEXT DEFAULT '', "+
			"jobTitle TEXT DEFAULT '', "+
			"lastName TEXT DEFAULT '', "+
			"middleName TEXT DEFAULT '', "+
			"nickname TEXT DEFAULT '', "+
			"notes TEXT DEFAULT '', "+
			"prefix TEXT DEFAULT '', "+
			"spouse TEXT DEFAULT '', "+
			"suffix TEXT DEFAULT '', "+
			"url TEXT DEFAULT '', "+
			"clxcategory TEXT DEFAULT '', "+
			"modifiedPC INTEGER DEFAULT 0, "+
			"modifiedHH INTEGER DEFAULT 0, "+
			"clxdeleted INTEGER DEFAULT 0, "+

			"addrCity1 TEXT DEFAULT '', "+
			"addrCountry1 TEXT DEFAULT '', "+
			"addrCustomLabel1 TEXT, "+
			"addrFreeformAddress1 TEXT DEFAULT '', "+
			"addrLabel1 INTEGER DEFAULT 0, "+
			"addrState1 TEXT DEFAULT '', "+
			"addrStreetAddress1 TEXT DEFAULT '', "+
			"addrZipCode1 TEXT DEFAULT '', "+
			"addrCity2 TEXT DEFAULT '', "+
			"addrCountry2 TEXT DEFAULT '', "+
			"addrCustomLabel2 TEXT, "+
			"addrFreeformAddress2 TEXT DEFAULT '', "+
			"addrLabel2 INTEGER DEFAULT 0, "+
			"addrState2 TEXT DEFAULT '', "+
			"addrStreetAddress2 TEXT DEFAULT '', "+
			"addrZipCode2 TEXT DEFAULT '', "+
			"addrCity3 TEXT DEFAULT '', "+
			"addrCountry3 TEXT DEFAULT '', "+
			"addrCustomLabel3 TEXT, "+
			"addrFreeformAddress3 TEXT DEFAULT '', "+
			"addrLabel3 INTEGER DEFAULT 0, "+
			"addrState3 TEXT DEFAULT '', "+
			"addrStreetAddress3 TEXT DEFAULT '', "+
			"addrZipCode3 TEXT DEFAULT '', "+

			"customName1 TEXT DEFAULT '', "+
			"customValue1 TEXT DEFAULT '', "+
			"customName2 TEXT DEFAULT '', "+
			"customValue2 TEXT DEFAULT '', "+
			"customName3 TEXT DEFAULT '', "+
			"customValue3 TEXT DEFAULT '', "+
			"customName4 TEXT DEFAULT '', "+
			"customValue4 TEXT DEFAULT '', "+
			"customName5 TEXT DEFAULT '', "+
			"customValue5 TEXT DEFAULT '', "+
			"customName6 TEXT DEFAULT '', "+
			"customValue6 TEXT DEFAULT '', "+
			"customName7 TEXT DEFAULT '', "+
			"customValue7 TEXT DEFAULT '', "+
			"customName8 TEXT DEFAULT '', "+
			"customValue8 TEXT DEFAULT '', "+
			"customName9 TEXT DEFAULT '', "+
			"customValue9 TEXT DEFAULT '', "+
			"emailCustomLabel1 TEXT DEFAULT '', "+
			"emailLabel1 INTEGER DEFAULT 0, "+
			"emailValue1 TEXT DEFAULT '', "+
			"emailCustomLabel2 TEXT DEFAULT '', "+
			"emailLabel2 INTEGER DEFAULT 0, "+
			"emailValue2 TEXT DEFAULT '', "+
			"emailCustomLabel3 TEXT DEFAULT '', "+
			"emailLabel3 INTEGER DEFAULT 0, "+
			"emailValue3 TEXT DEFAULT '', "+
			
			"imCustomLabel1 TEXT DEFAULT '', "+
			"imLabel1 INTEGER DEFAULT 0, "+
			"imServiceProtocol1 INTEGER DEFAULT 0, "+
			"imValue1 TEXT DEFAULT '', "+
			"imCustomLabel2 TEXT DEFAULT '', "+
			"imLabel2 INTEGER DEFAULT 0, "+
			"imServiceProtocol2 INTEGER DEFAULT 0, "+
			"imValue2 TEXT DEFAULT '', "+
			"imCustomLabel3 TEXT DEFAULT '', "+
			"imLabel3 INTEGER DEFAULT 0, "+
			"imServiceProtocol3 INTEGER DEFAULT 0, "+
			"imValue3 TEXT DEFAULT '', "+
	
			"phoneCustomLabel1 TEXT DEFAULT '', "+
			"phoneLabel1 INTEGER DEFAULT 0, "+
			"phoneValue1 TEXT DEFAULT '', "+
			"phoneCustomLabel2 TEXT DEFAULT '', "+
			"phoneLabel2 INTEGER DEFAULT 0, "+
			"phoneValue2 TEXT DEFAULT '', "+
			"phoneCustomLabel3 TEXT DEFAULT '', "+
			"phoneLabel3 INTEGER DEFAULT 0, "+
			"phoneValue3 TEXT DEFAULT '', "+
			"phoneCustomLabel4 TEXT DEFAULT '', "+
			"phoneLabel4 INTEGER DEFAULT 0, "+
			"phoneValue4 TEXT DEFAULT '', "+
			"phoneCustomLabel5 TEXT DEFAULT '', "+
			"phoneLabel5 INTEGER DEFAULT 0, "+
			"phoneValue5 TEXT DEFAULT '', "+
			"phoneCustomLabel6 TEXT DEFAULT '', "+
			"phoneLabel6 INTEGER DEFAULT 0, "+
			"phoneValue6 TEXT DEFAULT '', "+
			"phoneCustomLabel7 TEXT DEFAULT '', "+
			"phoneLabel7 INTEGER DEFAULT 0, "+
			"phoneValue7 TEXT DEFAULT '', "+
			"phoneCustomLabel8 TEXT DEFAULT '', "+
			"phoneLabel8 INTEGER DEFAULT 0, "+
			"phoneValue8 TEXT DEFAULT '', "+
			"phoneCustomLabel9 TEXT DEFAULT '', "+
			"phoneLabel9 INTEGER DEFAULT 0, "+
			"phoneValue9 TEXT DEFAULT '', "+
			"phoneCustomLabel10 TEXT DEFAULT '', "+
			"phoneLabel10 INTEGER DEFAULT 0, "+
			"phoneValue10 TEXT DEFAULT '', "+

			"urlLabel1 TEXT DEFAULT '', "+
			"urlURL1 TEXT DEFAULT '', "+
			"urlLabel2 TEXT DEFAULT '', "+
			"urlURL2 TEXT DEFAULT '', "+
			"urlLabel3 TEXT DEFAULT '', "+
			"urlURL3 TEXT DEFAULT '', "+
			
			"pictureLocSquare BLOB, "+
			"recordType INTEGER DEFAULT 1, "+
			"pictureFile TEXT, "+
			"phoneQuickdial1 TEXT, "+
			"phoneQuickdial2 TEXT, "+
			"phoneQuickdial3 TEXT, "+
			"phoneQuickdial4 TEXT, "+
			"phoneQuickdial5 TEXT, "+
			"phoneQuickdial6 TEXT, "+
			"phoneQuickdial7 TEXT, "+
			"phoneQuickdial8 TEXT, "+
			"phoneQuickdial9 TEXT, "+
			"phoneQuickdial10 TEXT, "+
			"pictureFileSquare TEXT, "+
			"version INTEGER DEFAULT 0, "+
			"urlLabelValue1 TEXT DEFAULT '', "+
			"urlLabelValue2 TEXT DEFAULT '', "+
			"urlLabelValue3 TEXT DEFAULT '', "+
			"fullName TEXT DEFAULT '', "+
			"multiCategory TEXT DEFAULT '', "+
			"private INTEGER DEFAULT 0, "+
			"wirelessID TEXT DEFAULT '', "+
			"ringtoneID INTEGER DEFAULT 0, "+
			"modifiedForAndroid INTEGER DEFAULT 0, "+
			"androidAccountName TEXT DEFAULT '',"+
			"androidAccountType TEXT DEFAULT '', "+
			"multiContactIds TEXT DEFAULT '', "+
			"multiContactNames TEXT DEFAULT '',"+
			"hasNote INTEGER DEFAULT 0, "+
			"hasHistory INTEGER DEFAULT 0, "+
			"department TEXT DEFAULT '', "+
			"addrLong1 REAL DEFAULT 0,"+
			"addrLat1 REAL DEFAULT 0, "+
			"addrLong2 REAL DEFAULT 0, "+
			"addrLat2 REAL DEFAULT 0, "+
			"addrLong3 REAL DEFAULT 0,"+
			"addrLat3 REAL DEFAULT 0, "+
			"phoneDisplay TEXT DEFAULT '', "+
			"addrMapType1 INTEGER DEFAULT 0, "+
			"addrMapType2 INTEGER DEFAULT 0,"+
			"addrMapType3 INTEGER DEFAULT 0, "+
			"addrMapFile1 TEXT DEFAULT '', "+
			"addrMapFile2 TEXT DEFAULT '', "+
			"addrMapFile3 TEXT DEFAULT '',"+
			"addrMapFileOther1 TEXT DEFAULT '', "+
			"addrMapFileOther2 TEXT DEFAULT '', "+
			"addrMapFileOther3 TEXT DEFAULT '',"+
			"hasAttachment INTEGET DEFAULT 0, "+

			"nextActionTextA TEXT DEFAULT '', "+
			"nextActionTextD TEXT DEFAULT '', "+
			"nextActionTextT TEXT DEFAULT '',"+
			"nextActionIDA INTEGER DEFAULT 0, "+
			"nextActionIDD INTEGER DEFAULT 0, "+
			"nextActionIDT INTEGER DEFAULT 0, "+
			"nextActionTimeA INTEGER DEFAULT 0,"+
			"nextActionTimeD INTEGER DEFAULT 0, "+
			"nextActionTimeT INTEGER DEFAULT 0, "+
			
			"searchName TEXT DEFAULT '', "+
			"searchCompany TEXT DEFAULT '',"+
			"multiContactEmails TEXT DEFAULT ''"+
			")";

	/**
	 * userindex defaults to 0, while name has no default and starts as NULL.
	 */
	public static final String createUserfieldsTableStr = "CREATE TABLE IF NOT EXISTS userfields("+
	        "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
	        "userindex INTEGER DEFAULT 0, "+
	        "name TEXT"+
	        ");";

	/**
	 * Every text column defaults to '', so reads never see NULL unless one is written explicitly.
	 */
	public static final String createRingtonesTableStr = "CREATE TABLE IF NOT EXISTS ringtones("+
			"autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"id TEXT DEFAULT '', "+
			"phone1 TEXT DEFAULT '', "+
			"phone2 TEXT DEFAULT '', "+
			"phone3 TEXT DEFAULT '', "+
			"file TEXT DEFAULT '', "+
			"title TEXT DEFAULT '', "+
			"category TEXT DEFAULT ''"+
			");";

	/**
	 * modifiedHH starts at 0 for a new template.
	 */
	public static final String createTemplatesTableStr = "CREATE TABLE IF NOT EXISTS templates("+
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"recordType INTEGER DEFAULT 0, "+
			"name TEXT DEFAULT '', "+
			"data TEXT DEFAULT '', "+
			"modifiedHH INTEGER DEFAULT 0"+
			");";
	
	/**
	 * A row is identified by recordType together with recordId. recordId alone can repeat across
	 * tables.
	 */
	public static final String createDeletedTableStr = "CREATE TABLE IF NOT EXISTS deleted("+
			"autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"recordType INTEGER DEFAULT 0, "+				// For example Clx.RECORDTYPE_CONTACT
			"modifiedHH INTEGER DEFAULT 0,"+
			"recordId INTEGER DEFAULT 0, "+					// For example _id from the contacts table
			"id TEXT, "+
			"externalId TEXT, "+
			"wirelessID TEXT DEFAULT ''"+
			");";
	
	/**
	 * recordType plus recordID point to the owning record, following the same pairing as the
	 * deleted table.
	 */
	public static final String createAttachmentsTableStr = "CREATE TABLE IF NOT EXISTS attachments("+
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"name TEXT DEFAULT '', "+					// Name of the file or attachment
			"file TEXT DEFAULT '',"+					// Attachments that are files
			"recordType INTEGER DEFAULT 0, "+			// Record type of the record it belongs to
			"recordID INTEGER DEFAULT 0, "+				// The _id of the related record
			"wirelessID TEXT DEFAULT '', "+				// wireless Id of the record related to this attachment
			"modifiedHH INTEGET DEFAULT 0,"+			// modified time
			"size INTEGER DEFAULT 0, "+					// size of the attachment
			"crc INTEGER DEFAULT 0, "+				    // CRC of the attachment
			"masterID INTEGER DEFAULT 0"+
			");";
	
	/**
	 * This is package-private and starts false on each process start.
	 */
	static boolean bLoadedLibs = false;
	
}
