/*
 * Defines the storage contract for the app's key/value settings: the SQLite schema and content URI
 * of a table where each row pairs a name with an integer and a string value, the exact name
 * strings that identify each row, the numeric codes each option may hold, and a shared map of
 * fallback values keyed by those names. The map is built once in the static initializer, first
 * from the literals written here and then by three addDefaultPrefs calls that run afterwards and
 * can add keys or replace values. Two helpers turn a slot number into one of four fixed key names
 * for custom alarm and snooze values, and updateMRUList rewrites a delimiter-separated,
 * most-recent-first list that fits in one string value.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.PlanPlusSync;
import com.zaldanix.clusbsync.sync.CloudSync;

import java.util.HashMap;

/**
 * Every member is static, so the class is used only through its constants, the shared defaults map
 * and the static helpers; the compiler-supplied public constructor still exists, but an instance
 * holds no state. Reading only a String or primitive constant here does not initialize the class,
 * because javac copies compile-time constants into the caller; the static block runs on first use
 * of a non-constant member such as m_hashDefaults, CONTENT_URI or one of the methods.
 */
public final class CLPreferences {

	/**
	 * Has to match both the table name written inside CREATE_TABLE and the last path segment of
	 * CONTENT_URI. Neither of those reads this constant, so renaming the table means editing all
	 * three places together.
	 */
	public static final String 	TABLE_NAME = "preferences";
	
	/**
	 * Each PREF_KEY constant is the text stored in the name column of one settings row and used as
	 * the key in m_hashDefaults. Only the quoted string matters at runtime: the Java identifier
	 * can be renamed freely, but changing the text leaves rows already saved under the old text
	 * unreachable by the new key.
	 */
	public static final String PREF_KEY_SYNC_MODE 					= "syncMode";
	/**
	 * Defaults to null in m_hashDefaults, as do the device id, the calendar account list and many
	 * other keys below. HashMap.get returns null both for a key put with null and for a key never
	 * put, so only containsKey tells those two cases apart.
	 */
	public static final String PREF_KEY_ACCOUNT						= "accountId";
	public static final String PREF_KEY_CALENDAR					= "calendarId";
	public static final String PREF_KEY_CALENDAR_ACCOUNTS			= "calendarAccountIds";
	/**
	 * Like the memo, task, expense, history, deal, opportunity, today and widget category keys,
	 * this defaults to the same one-character string "*", so every category filter starts from the
	 * same value.
	 */
	public static final String PREF_KEY_CALENDAR_CATEGORY			= "calendarCategory";
	/**
	 * The calendar sort defaults are column-name strings plus "ASC" directions rather than numeric
	 * codes, so they are kept in the string side of a row, not the integer side.
	 */
	public static final String PREF_KEY_CALENDAR_PRIMARY_SORT		= "calendarPrimarySort";
	public static final String PREF_KEY_CALENDAR_PRIMARY_SORT_DIRECTION		= "calendarPrimarySortDirection";
	public static final String PREF_KEY_CALENDAR_SECONDARY_SORT		= "calendarSecondarySort";
	public static final String PREF_KEY_CALENDAR_SECONDARY_SORT_DIRECTION	= "calendarSecondarySortDirection";
	/**
	 * Its default is the four-letter string ADTM, the same letters that appear as suffixes on the
	 * per-type wireless packet-number and excluded-category key families further down.
	 */
	public static final String PREF_KEY_CONDUITS 					= "conduits";
	public static final String PREF_KEY_DEVICE_ID					= "deviceId";
	public static final String PREF_KEY_EXCLUDED_CATEGORIES_A		= "excludedCategoriesA";
	public static final String PREF_KEY_EXCLUDED_CATEGORIES_D		= "excludedCategoriesD";
	/**
	 * Defaults to 0, while the two pre-processed variants on the next lines default to -1; code
	 * comparing these timestamps must not assume they share one sentinel value.
	 */
	public static final String PREF_KEY_LAST_SYNC_PC_TIME			= "lastSync_PcTime";
	public static final String PREF_KEY_LAST_SYNC_PC_TIME_DEVICE_PROCESSED	= "lastSync_PcTime_PreProcessed";
	public static final String PREF_KEY_LAST_SYNC_PC_TIME_DEVICE_PROCESSED_EVENTS = "lastSync_PcTime_PreProcessedEvents";
	public static final String PREF_KEY_LAST_SYNC_TO_ANDROID		= "lastSyncToAndroid";
	public static final String PREF_KEY_LAST_SYNC_TO_ANDROID_EVENTS	= "lastSyncToAndroidEvents";
	public static final String PREF_KEY_LAST_SYNC_DEVICE_TIME 		= "lastSync_PreTime";
	public static final String PREF_KEY_LATEST_MODIFIED_PC_CONTACT	= "latest_modifiedPC_Contact";
	public static final String PREF_KEY_LATEST_MODIFIED_PC_EVENT	= "latest_modifiedPC_Event";
	public static final String PREF_KEY_LOGGING 					= "logging";
	public static final String PREF_KEY_MEMO_CATEGORY				= "memoCategory";
	public static final String PREF_KEY_MEMO_DISPLAY_STYLE			= "memoDisplayStyle";
	public static final String PREF_KEY_MEMO_PRIMARY_SORT			= "memoPrimarySort";
	public static final String PREF_KEY_MEMO_PRIMARY_SORT_DIRECTION	= "memoPrimarySortDirection";
	public static final String PREF_KEY_MEMO_SECONDARY_SORT			= "memoSecondarySort";
	public static final String PREF_KEY_MEMO_SECONDARY_SORT_DIRECTION	= "memoSecondarySortDirection";
	public static final String PREF_KEY_PIM_NAME 					= "pimName";
	public static final String PREF_KEY_PURGE 						= "purge";
	public static final String PREF_KEY_TABLE_SCHEMA 				= "tableSchema";
	public static final String PREF_KEY_TASK_CATEGORY				= "taskCategory";
	public static final String PREF_KEY_TASK_DISPLAY_STYLE			= "taskDisplayStyle";
	public static final String PREF_KEY_TASK_PRIMARY_SORT			= "taskPrimarySort";
	public static final String PREF_KEY_TASK_PRIMARY_SORT_DIRECTION	= "taskPrimarySortDirection";
	public static final String PREF_KEY_TASK_SEARCHOPTIONS			= "taskSearchFields";
	public static final String PREF_KEY_TASK_SECONDARY_SORT			= "taskSecondarySort";
	public static final String PREF_KEY_TASK_SECONDARY_SORT_DIRECTION	= "taskSecondarySortDirection";
	public static final String PREF_KEY_TASK_TERTIARY_SORT			= "taskTertiarySort";
	public static final String PREF_KEY_TASK_TERTIARY_SORT_DIRECTION	= "taskTertiarySortDirection";
	/**
	 * The stored text is only "version", with no task prefix despite the constant name; lookups
	 * match the text exactly, so it has to stay as written or saved rows are no longer found.
	 */
	public static final String PREF_KEY_TASK_VERSION				= "version";
	public static final String PREF_KEY_TASK_ROLLOVER_AUTO			= "taskRolloverAuto";
	public static final String PREF_KEY_TASK_ROLLOVER_DATE			= "taskRolloverDate";
	public static final String PREF_KEY_TASK_SHOW_COMPLETED			= "taskShowCompleted";
	public static final String PREF_KEY_TASK_SHOW_OPTIONS_ACTIVE	= "taskShowOptions";
	public static final String PREF_KEY_TASK_SHOW_OPTIONS_PAST_DUE	= "taskShowOptionsPastDue";
	public static final String PREF_KEY_TASK_SHOW_OPTIONS_NO_DUE_DATE	= "taskShowOptionsNoDueDate";
	public static final String PREF_KEY_TASK_SHOW_OPTIONS_PAST_DUE_SHOW_COMPLETED = "taskShowOptionsPastDueShowCompleted";
	public static final String PREF_KEY_CALENDAR_SHOW_COMPLETED		= "calendarShowCompleted";
	public static final String PREF_KEY_DEVICE_OS_VERSION			= "deviceOsVersion";
	public static final String PREF_KEY_TODAY_SHOW_OPTIONS_ACTIVE	= "todayShowOptions";
	public static final String PREF_KEY_TODAY_SHOW_OPTIONS_PAST_DUE = "todayShowOptionsPastDue";
	public static final String PREF_KEY_TODAY_SHOW_OPTIONS_NO_DUE_DATE = "todayShowOptionsNoDueDate";
	public static final String PREF_KEY_TODAY_SORT_OPTION			= "todaySortOption";
	public static final String PREF_KEY_TODAY_SORT_OPTION_EVENTS	= "todaySortOptionEvents";
	public static final String PREF_KEY_TODAY_SORT_OPTION_ORDER		= "todaySortOptionOrder";
	public static final String PREF_KEY_TODAY_SORT_OPTION_ORDER_EVENTS = "todaySortOptionOrderEvents";
	public static final String PREF_KEY_TODAY_SHOW_COMPLETED		= "todayShowCompleted";
	public static final String PREF_KEY_TODAY_SHOW_TASKS			= "todayShowTasks";
	public static final String PREF_KEY_TODAY_SHOW_CALENDAR			= "todayShowCalendar";
	public static final String PREF_KEY_TODAY_SHOW_CONTACTS			= "todayShowContacts";
	public static final String PREF_KEY_TODAY_FUTURE_DAYS			= "todayFutureDays";
	public static final String PREF_KEY_TODAY_PAST_EVENTS			= "todayPastEvents";
	public static final String PREF_KEY_TODAY_ALLDAY_EVENTS			= "todayAllDayEvents";
	public static final String PREF_KEY_TODAY_CATEGORY				= "todayCategory";
	public static final String PREF_KEY_LAST_TRACK_CHECK_PRETIME_EVENTS		= "lastTrackCheck_PreTime_Events";
	public static final String PREF_KEY_LAST_TRACK_CHECK_PRETIME_CONTACTS	= "lastTrackCheck_PreTime_Contacts";
	/**
	 * Both this key and the pending-alarm key below default to null in the map rather than to 0,
	 * so a reader has to handle a missing value before doing arithmetic on it.
	 */
	public static final String PREF_KEY_LAST_ALARM_TIME 			= "alarmLast";
	public static final String PREF_KEY_CURRENT_ALARM_TIME			= "alarmPending";
	public static final String PREF_KEY_LAST_CONTACT_ID				= "lastContactId";
	public static final String PREF_KEY_DISPLAYSIZE_BASE			= "displaySize";
	public static final String PREF_KEY_CONTACT_ALWAYS_SHOW_MORE	= "contactShowMoreByDefault";
	public static final String PREF_KEY_CONTACT_SORTORDER			= "contactSortOrder";
	public static final String PREF_KEY_CONTACT_SORTORDER_DIRECTION		= "contactSortOrderDirection";
	public static final String PREF_KEY_CONTACT_CATEGORYFILTER		= "contactCategoryFilter";
	public static final String PREF_KEY_EXPENSE_PRIMARY_SORT		= "expensePrimarySort";
	public static final String PREF_KEY_EXPENSE_PRIMARY_SORT_DIRECTION		= "expensePrimarySortDirection";
	public static final String PREF_KEY_EXPENSE_SECONDARY_SORT		= "expenseSecondarySort";
	public static final String PREF_KEY_EXPENSE_CATEGORY			= "expenseCategory";
	public static final String PREF_KEY_EXPENSE_DEFAULT_CURRENCY	= "expenseDefaultCurrency";
	public static final String PREF_KEY_HISTORY_PRIMARY_SORT		= "historyPrimarySort";
	public static final String PREF_KEY_HISTORY_PRIMARY_SORT_DIRECTION	= "historyPrimarySortDirection";
	public static final String PREF_KEY_HISTORY_CATEGORY			= "historyCategory";
	/**
	 * The stored text says SortOptions although the constant says SEARCHOPTIONS; the text is what
	 * rows are saved under, so it must stay. Its default 1L is numerically
	 * CONTACT_SEARCH_NAMECOMPANYNOTES, the value of CONTACT_SEARCH_DEFAULT.
	 */
	public static final String PREF_KEY_CONTACT_SEARCHOPTIONS		= "contactSortOptions";
	/**
	 * Same pattern as the contact key above: stored text ends in SortOptions, and the default 1L
	 * equals CALENDAR_SEARCH_SUBJECTNOTES, the value of CALENDAR_SEARCH_DEFAULT.
	 */
	public static final String PREF_KEY_CALENDAR_SEARCHOPTIONS		= "calendarSortOptions";
	public static final String PREF_KEY_SYNCTOOMANYRECORDSPROMPT	= "syncTooManyRecordsPrompt";
	public static final String PREF_KEY_SYNC_ANDROID_CALENDAR_TO_PC	= "syncAndroidCalendarToPC";
	public static final String PREF_KEY_SYNC_ANDROID_CONTACTS_TO_PC	= "syncAndroidContactsToPC";
	public static final String PREF_KEY_SYNC_ANDROID_CALENDAR_TO_PC_PREVIOUS = "syncAndroidCalendarToPCPrevious";
	public static final String PREF_KEY_SYNC_ANDROID_CONTACTS_TO_PC_PREVIOUS = "syncAndroidContactsToPCPrevious";
	public static final String PREF_KEY_SYNC_CATEGORIES_TO_ACCOUNTS	= "syncCategoriesToAccounts";
	public static final String PREF_KEY_SYNC_GROUP_TO_CATEGORY		= "syncGroupToCategory";
	public static final String PREF_KEY_SYNC_BIRTHDAYS_ANNIVERSARY	= "syncBirthdaysAnniversary";
	public static final String PREF_KEY_SYNCCALENDARTOANDROIDAPP	= "syncCalendarToAndroidApp";
	public static final String PREF_KEY_SYNC_ANDROID_CONTACT_NOTES	= "syncAndroidContactNotes";
	public static final String PREF_KEY_CONTACTAPP					= "contactApp";
	public static final String PREF_KEY_CALENDARAPP					= "calendarApp";
	public static final String PREF_KEY_CALENDAR_ALARM_VIBRATE		= "calendarAlarmVibrate";
	public static final String PREF_KEY_CALENDAR_ALARM_SOUND		= "calendarAlarmSound";
	public static final String PREF_KEY_CALENDAR_ALARM_INSISTENT	= "calendarAlarmInsistent";
	public static final String PREF_KEY_CALENDAR_ALARM_RING			= "calendarAlarmRing";
	public static final String PREF_KEY_CALENDAR_ALARM_INSISTENT_INTERVAL	= "calendarAlarmInsistentInterval";
	public static final String PREF_KEY_FIRSTSYNCSETUP				= "firstSyncSetup";
	public static final String PREF_KEY_FIRSTSYNCSETUP_PHASE2		= "firstSyncSetupPhase2";
	public static final String PREF_KEY_NOLOGCLEAR					= "nologclear";
	/**
	 * Defaults to 0 in the map, the value of THEME_WHITE and THEME_DEFAULT; the static block also
	 * gives App.THEME_KEY_ALL the same 0.
	 */
	public static final String PREF_KEY_THEME_BASE					= "theme";
	public static final String PREF_KEY_SNOOZE_LAST_VALUE			= "snoozeLastValue";
	public static final String PREF_KEY_SYNC_DIRECTION				= "syncDirection";
	public static final String PREF_KEY_SYNC						= "sync";
	public static final String PREF_KEY_PC_BUILD_NUM				= "pcBuildNum";
	public static final String PREF_KEY_VERSION_CODE				= "versionCode";
	public static final String PREF_KEY_PCSYNCCOUNTER				= "pcSyncCounter";
	public static final String PREF_KEY_FIRSTDEVICESYNC				= "firstDeviceSync";
	public static final String PREF_KEY_HOURDISPLAY					= "hourDisplay";
	public static final String PREF_KEY_FIRSTDAYOFWEEK				= "firstDayOfWeek";
	public static final String PREF_KEY_FIRSTDAYOFWEEK_EVENTGRIDVIEW	= "firstDayOfWeekEventGridView";
	public static final String PREF_KEY_ERRORCHECK_LASTPCSYNC		= "errorCheckLastPCSync";
	public static final String PREF_KEY_ERRORCHECK_FAILED			= "errorCheckFailed";
	public static final String PREF_KEY_EVENTS_LASTVIEW 			= "eventLastView";
	public static final String PREF_KEY_LASTSCREENVISITED 			= "lastScreen";
	public static final String PREF_KEY_SYNCSOURCEPACKAGE 			= "syncSourcePackage";
	public static final String PREF_KEY_LAST_INTERNALEVENT_UPDATE	= "lastInternalEventUpdate";
	public static final String PREF_KEY_LOGGING_ENDTIME				= "logEndTime";
	public static final String PREF_KEY_MASKPRIVATE					= "maskPrivate";
	public static final String PREF_KEY_HIDEPRIVATE					= "hidePrivate";
	public static final String PREF_KEY_SYNCPRIVATE					= "syncPrivate";
	public static final String PREF_KEY_PRIVATE_PASSWORD			= "privatePassword";
	public static final String PREF_KEY_PRIVATE_TIMEOUT				= "privateTimeout";
	/**
	 * The map default is the literal 8L, which equals SYNCTYPE_CLOUD and therefore
	 * SYNCTYPE_DEFAULT; the two are written separately, so changing SYNCTYPE_DEFAULT alone does
	 * not change what the map returns.
	 */
	public static final String PREF_KEY_SYNCTYPE					= "syncType";
	public static final String PREF_KEY_CONTACT_ACCOUNT_DEFAULT		= "accountContactDefault";
	public static final String PREF_KEY_CONTACT_ACCOUNT_LIST		= "accountContactList";
	public static final String PREF_KEY_NEWANDROIDCALENDAR			= "newAndroidCalendar";
	public static final String PREF_KEY_WIRELESS_USERNAME			= "wirelessUsername";
	public static final String PREF_KEY_WIRELESS_PASSWORD			= "wirelessPassword";
	public static final String PREF_KEY_WIRELESS_COMPANYCODE		= "wirelessCompanyCode";
	public static final String PREF_KEY_WIRELESS_LASTSYNCTIME_WEB	= "wirelessLastSyncTimeWeb";
	public static final String PREF_KEY_WIRELESS_WAITFORPC			= "wirelessWaitForPC";
	public static final String PREF_KEY_WIRELESS_LASTSYNCSUCCEEDED	= "wirelessLastSyncSucceeded";
	public static final String PREF_KEY_WIRELESS_PURGEHHNEXTSYNC	= "wirelessPurgeHHNextSync";
	public static final String PREF_KEY_WIRELESS_REREADHHNEXTSYNC	= "wirelessRereadHHNextSync";
	public static final String PREF_KEY_WIRELESS_REREADPCNEXTSYNC	= "wirelessRereadPCNextSync";
	public static final String PREF_KEY_WIRELESS_LASTSYNCTIME		= "wirelessLastSyncTime";
	public static final String PREF_KEY_WIRELESS_LASTPACKETNUMBER	= "wirelessLastPacketNumber";
	/**
	 * The four per-type packet-number keys A, D, T and M and the plain one all default to Integer
	 * 0, while newer timestamp-style keys such as the USB packet last-sync keys default to Long
	 * 0L; a reader that casts must expect the boxed type put in the map.
	 */
	public static final String PREF_KEY_WIRELESS_LASTPACKETNUMBERA	= "wirelessLastPacketNumberA";
	public static final String PREF_KEY_WIRELESS_LASTPACKETNUMBERD	= "wirelessLastPacketNumberD";
	public static final String PREF_KEY_WIRELESS_LASTPACKETNUMBERT	= "wirelessLastPacketNumberT";
	public static final String PREF_KEY_WIRELESS_LASTPACKETNUMBERM	= "wirelessLastPacketNumberM";
	public static final String PREF_KEY_WIRELESS_EXCLUDEDCATEGORIESA= "wirelessExcludedCategoriesA";
	public static final String PREF_KEY_WIRELESS_EXCLUDEDCATEGORIESD= "wirelessExcludedCategoriesD";
	public static final String PREF_KEY_WIRELESS_EXCLUDEDCATEGORIEST= "wirelessExcludedCategoriesT";
	public static final String PREF_KEY_WIRELESS_EXCLUDEDCATEGORIESM= "wirelessExcludedCategoriesM";
	public static final String PREF_KEY_WIRELESS_DISPLAYNAMEPC		= "wirelessDisplayNamePC";
	public static final String PREF_KEY_WIRELESS_SWITCHDEVICES		= "wirelessSwitchDevices";
	public static final String PREF_KEY_WIRELESS_AUTOSYNCTIME		= "wirelessAutoSyncTime";
	public static final String PREF_KEY_WIRELESS_NEXTAUTOSYNC		= "wirelessNextAutoSync";
	public static final String PREF_KEY_WIRELESS_RESTART_OLD_LOW_PACKET	= "wirelessRestartOldLowPacket";
	public static final String PREF_KEY_WIRELESS_RESTART_ON_TYPE	= "wirelessRestartOnType";		
	public static final String PREF_KEY_DEBUG_SHOWMORE				= "debugShowMore";
	public static final String PREF_KEY_WIFI_PASSWORD				= "wifiPassword";
	public static final String PREF_KEY_WIFI_IP_INFO_BASE			= "wifiIPInfo";
	public static final String PREF_KEY_WIFI_LAST_OS				= "wifiLastOS";
	public static final String PREF_KEY_SNOOZE_TIME					= "snoozeTime";
	public static final String PREF_KEY_ANDROIDAUTOSYNC_SYNCCONTACTS_FROM_ANDROID	= "androidAutoSyncSyncContactsFromAndroid";
	public static final String PREF_KEY_ANDROIDAUTOSYNC_SYNCCALENDAR_FROM_ANDROID	= "androidAutoSyncSyncCalendarFromAndroid";
	public static final String PREF_KEY_ANDROIDAUTOSYNC_SYNCCONTACTS_TO_ANDROID		= "androidAutoSyncSyncContactsToAndroid";
	public static final String PREF_KEY_ANDROIDAUTOSYNC_SYNCCALENDAR_TO_ANDROID		= "androidAutoSyncSyncCalendarToAndroid";
	public static final String PREF_KEY_ANDROIDAUTOSYNC_AUTOSYNCTIME		= "androidAutoSyncAutoSyncTime";
	public static final String PREF_KEY_ANDROIDAUTOSYNC_NEXTAUTOSYNC		= "androidAutoSyncNextAutoSync";
	public static final String PREF_KEY_ALARM_NEXT_ID_EVENT					= "alarmNextIDEvent";
	public static final String PREF_KEY_ALARM_NEXT_TIME_EVENT				= "alarmNextTimeEvent";
	public static final String PREF_KEY_ALARM_NEXT_DESCRIPTION_EVENT		= "alarmNextDescriptionEvent";
	public static final String PREF_KEY_ALARM_NEXT_LOCATION_EVENT			= "alarmNextLocationEvent";
	public static final String PREF_KEY_ALARM_NEXT_ID_TASK					= "alarmNextIDTask";
	public static final String PREF_KEY_ALARM_NEXT_TIME_TASK				= "alarmNextTimeTask";
	public static final String PREF_KEY_ALARM_NEXT_DESCRIPTION_TASK			= "alarmNextDescriptionTask";
	public static final String PREF_KEY_ALARM_NEXT_LOCATION_TASK			= "alarmNextLocationTask";
	/**
	 * Defaults to null in the map, so no value matches any of the PRIORITY_BASIC, PRIORITY_NUMERIC
	 * or PRIORITY_ALPHA codes until one has been saved.
	 */
	public static final String PREF_KEY_PRIORITY_STYLE						= "priorityStyle";
	public static final String PREF_KEY_ADVERTISEMENTS						= "advertisements";
	public static final String PREF_KEY_CLPRODUCT_CODE						= "clProductCode";
	public static final String PREF_KEY_CLREGISTERED						= "clRegistered";
	/**
	 * The map default 0L equals WEEKNUMBER_DEFAULT; the constant is not referenced by the map
	 * entry, so the two must be kept equal by hand.
	 */
	public static final String PREF_KEY_WEEKNUMBER							= "weekNumber";
	/**
	 * Timeout and switch-apps default to 0L while sensitivity defaults to 50L, which lies inside
	 * the SHAKEBRIGHT_SENSITIVITY_MIN to SHAKEBRIGHT_SENSITIVITY_MAX range of 10 to 100.
	 */
	public static final String PREF_KEY_SHAKEBRIGHT_TIMEOUT					= "shakeBrightTimeout";
	public static final String PREF_KEY_SHAKEBRIGHT_SENSITIVITY				= "shakeBrightSensitivity";
	public static final String PREF_KEY_SHAKEBRIGHT_SWITCHAPPS				= "shakeBrightSwitchApps";
	public static final String PREF_KEY_LASTOUTGOINGCALL					= "lastOutgoingCall";
	/**
	 * The stored text is spelled exactly as given and rows are found by exact match, so the
	 * spelling has to be kept as is.
	 */
	public static final String PREF_KEY_LASTINCOMINGCALL					= "lastIncommingCall";
	public static final String PREF_KEY_ADD_UNKNOWN_CONTACTS				= "addUnknownContacts";
	public static final String PREF_KEY_NO_ALARM_SOUND_DURING_MEETINGS		= "noAlarmSoundDuringMeetings";
	/**
	 * Every phone-account key, including the three added further down, defaults to 0L in the map,
	 * the value of PHONE_ACCOUNT_DEFAULT.
	 */
	public static final String PREF_KEY_PHONE_ACCOUNT_SAMSUNG				= "phoneAccountSamsung";
	public static final String PREF_KEY_PHONE_ACCOUNT_ESI					= "phoneAccountESI";
	public static final String PREF_KEY_PHONE_ACCOUNT_HTC					= "phoneAccountHTC";
	public static final String PREF_KEY_PHONE_ACCOUNT_BLACKPHONE			= "phoneBlackPhone";
	public static final String PREF_KEY_BRAND								= "brand";
	public static final String PREF_KEY_DEVICE								= "device";
	public static final String PREF_KEY_MODEL								= "model";
	public static final String PREF_KEY_MANUFACTURER						= "manufacturer";
	public static final String PREF_KEY_OSVERSION							= "OSVersion";
	public static final String PREF_KEY_SDKVERSION							= "SDKVersion";
	public static final String PREF_KEY_UNIQUE_DEVICE_ID					= "uniqueDeviceID";
	/**
	 * Defaults to -1L, the value of USE_PHONE_LOCAL_TIME_UNDECIDED, while the related
	 * usingPhoneLocalTime key defaults to 0L and the home-timezone key to null, so the three
	 * local-time keys start from three different kinds of value.
	 */
	public static final String PREF_KEY_USE_PHONE_LOCAL_TIME				= "usePhoneLocalTime";
	public static final String PREF_KEY_TIMEZONE_PROMPT						= "timezonePrompt";
	public static final String PREF_KEY_USING_PHONE_LOCAL_TIME				= "usingPhoneLocalTime";
	public static final String PREF_KEY_LAST_DEVICE_TIMEZONE				= "lastDeviceTimezone";
	public static final String PREF_KEY_LAST_LAUNCHED						= "lastLaunched";
	/**
	 * The map defaults are 7L for the plain key, 1L for the day view, 3L for tablet landscape and
	 * 1L for tablet portrait, matching the four CALENDAR_DAYS_PER_WEEK default constants one for
	 * one.
	 */
	public static final String PREF_KEY_CALENDAR_DAYS_PER_WEEK				= "calendarDaysPerWeek";
	public static final String PREF_KEY_CALENDAR_DAYS_PER_WEEK_DAYVIEW		= "calendarDaysPerWeekDayview";
	public static final String PREF_KEY_CALENDAR_DAYS_PER_WEEK_DAYVIEW_TABLET_LANDSCAPE	= "calendarDaysPerWeekDayviewTabletLandscape";
	public static final String PREF_KEY_CALENDAR_DAYS_PER_WEEK_DAYVIEW_TABLET_PORTRAIT	= "calendarDaysPerWeekDayviewTabletPortrait";
	public static final String PREF_KEY_CALENDAR_DAYVIEW_TABLET_EXTRAPANEL	= "calendarDayViewTabletExtraPanel";
	public static final String PREF_KEY_KINDLE_USB_INSTRUCTIONS_DISPLAYED	= "kindleUsbInstructionsDisplayed";
	public static final String PREF_KEY_RING_ALARM_IN_NATIVE				= "ringAlarmInNative";
	public static final String PREF_KEY_CONTACT_BATCH_SIZE					= "contactBatchSize";
	public static final String PREF_KEY_CALENDAR_DAYVIEW_SCALE				= "calendarDayViewScale";
	public static final String PREF_KEY_CALENDAR_WEEKVIEW_SCALE				= "calendarWeekViewScale";
	public static final String PREF_KEY_FONT								= "font";
	public static final String PREF_KEY_SHOWMOREFONTS						= "showMoreFonts";
	public static final String PREF_KEY_BLUETOOTH_DEVICE_ADDRESS			= "bluetoothDeviceAddress";
	public static final String PREF_KEY_BLUETOOTH_DEVICE_NAME				= "bluetoothDeviceName";
	public static final String PREF_KEY_ENCRYPTION_TIMEOUT					= "encryptionTimeout";
	public static final String PREF_KEY_PRIVACY_UNLOCK_MODE					= "privacyUnlockMode";
	public static final String PREF_KEY_ENCRYPTION_UNLOCK_MODE				= "encryptionUnlockMode";
	/**
	 * Both alarm sound URI keys default to null, so a reader must handle the missing case before
	 * parsing a URI from the stored string.
	 */
	public static final String PREF_KEY_EVENT_ALARM_SOUND_URI				= "alarmSoundUriEvent";
	public static final String PREF_KEY_TASK_ALARM_SOUND_URI				= "alarmSoundUriTask";
	public static final String PREF_KEY_SEARCH_MODE							= "searchMode";
	/**
	 * Defaults to 1L in the map, the value of ALLDAY_ROWS_DEFAULT.
	 */
	public static final String PREF_KEY_ALLDAY_ROWS							= "alldayRows";
	public static final String PREF_KEY_SWIPE_LEFT_ACTION					= "swipeLeftAction";
	public static final String PREF_KEY_SWIPE_RIGHT_ACTION					= "swipeRightAction";
	public static final String PREF_KEY_ADD_CALL_JOURNALS					= "addCallJournals";
	public static final String PREF_KEY_CREATED_INITIAL_SHORTCUT			= "createdInitialShortcut";
	public static final String PREF_KEY_DB_CREATED							= "dbCreated";
	public static final String PREF_KEY_DAYVIEW_SHOW_STARTTIME				= "dayViewShowStartTime";
	public static final String PREF_KEY_MTP_SYNC_MODE						= "mtpSyncMode";
	public static final String PREF_KEY_AUTOCOMPLETE_ADDRESSES				= "autocompleteAddresses";
	public static final String PREF_KEY_TASKS_IN_CALENDAR					= "tasksInCalendar";
	public static final String PREF_KEY_LASTCONTACTVIEWTAB					= "lastContactViewTab";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_CONTACTS			= "launchInSearchContacts";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_CALENDAR			= "launchInSearchCalendar";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_TASKS				= "launchInSearchTasks";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_MEMOS				= "launchInSearchMemos";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_TODAY				= "launchInSearchToday";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_EXPENSE			= "launchInSearchExpense";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_DEALS				= "launchInSearchDeals";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_HISTORY			= "launchInSearchHistory";
	public static final String PREF_KEY_LASTSYNC_WIFI						= "lastSyncWifi";
	public static final String PREF_KEY_LASTSYNC_USB						= "lastSyncUSB";
	public static final String PREF_KEY_LASTSYNC_CLSH						= "lastSyncCLSH";
	/**
	 * Defaults to Integer 1, numerically PUSH_SYNC_YES and hence PUSH_SYNC_DEFAULT, although the
	 * map writes the literal rather than the constant.
	 */
	public static final String PREF_KEY_PUSH_SYNC							= "pushSync";
	public static final String PREF_KEY_XMPP_LAST_MESSAGE_SENT				= "xmppLastMessageSent";
	public static final String PREF_KEY_XMPP_LAST_MESSAGE_RECEIVED			= "xmppLastMessageReceived";
	public static final String PREF_KEY_XMPP_LAST_MESSAGE_ECHO				= "xmppLastMessageEcho";
	public static final String PREF_KEY_XMPP_LAST_LOGON_FAIL				= "xmppLastLogonFail";
	public static final String PREF_KEY_XMPP_SHOW_MESSAGES					= "xmppShowMessages";
	public static final String PREF_KEY_USE_ISO_DATES						= "useISODates";
	public static final String PREF_KEY_USE_DEJAJOURNAL						= "useDejaJournal";
	public static final String PREF_KEY_SDCARD_INSTALL_WARNING				= "sdcardInstallWarning";
	public static final String PREF_KEY_SEARCH_COMPLETED_TASKS				= "searchCompletedTasks";
	public static final String PREF_KEY_DEFAULT_DURATION					= "defaultDuration";
	public static final String PREF_KEY_CLOUD_SYNC_ATTACHMENTS				= "syncAttachmentsCloud";
	public static final String PREF_KEY_USBPACKET_SYNC_ATTACHMENTS			= "syncAttachmentsUSBPacket";
	public static final String PREF_KEY_LOCALSTORAGE						= "localStorage";
	public static final String PREF_KEY_LASTDBSTORAGE						= "lastDBStorage";
	public static final String PREF_KEY_OLDEXTERNALSTORAGE					= "oldExternalStorage";
	/**
	 * All eight cloud-sync per-type keys default to Integer 1, which is
	 * CLOUD_SYNC_DIRECTION_TWO_WAY and matches the eight CLOUD_SYNC_x_DEFAULT constants.
	 */
	public static final String PREF_KEY_CLOUD_SYNC_A						= "cloudSyncA";
	public static final String PREF_KEY_CLOUD_SYNC_D						= "cloudSyncD";
	public static final String PREF_KEY_CLOUD_SYNC_T						= "cloudSyncT";
	public static final String PREF_KEY_CLOUD_SYNC_M						= "cloudSyncM";
	public static final String PREF_KEY_CLOUD_SYNC_H						= "cloudSyncH";
	public static final String PREF_KEY_CLOUD_SYNC_Y						= "cloudSyncY";
	public static final String PREF_KEY_CLOUD_SYNC_X						= "cloudSyncX";
	public static final String PREF_KEY_CLOUD_SYNC_O						= "cloudSyncO";
	public static final String PREF_KEY_TASK_DEFAULT_START_DATE				= "taskDefaultStartDate";
	public static final String PREF_KEY_TASK_DEFAULT_DUE_DATE				= "taskDefaultDueDate";
	public static final String PREF_KEY_WEEKEND_COLOR_THEME_WHITE			= "weekendColorThemeWhite";
	public static final String PREF_KEY_WEEKEND_COLOR_THEME_BLACK			= "weekendColorThemeBlack";
	public static final String PREF_KEY_CALENDAR_EXPORT_FORMAT				= "calendarExportFormat";
	public static final String PREF_KEY_DEFAULT_CATEGORY_CONTACT			= "defaultCategoryContact";
	public static final String PREF_KEY_DEFAULT_CATEGORY_CALENDAR			= "defaultCategoryCalendar";
	public static final String PREF_KEY_DEFAULT_CATEGORY_TASK				= "defaultCategoryTask";
	public static final String PREF_KEY_DEFAULT_CATEGORY_MEMO				= "defaultCategoryMemo";
	public static final String PREF_KEY_DEFAULT_CATEGORY_EXPENSE			= "defaultCategoryExpense";
	public static final String PREF_KEY_DEFAULT_CATEGORY_JOURNAL			= "defaultCategoryJournal";
	public static final String PREF_KEY_DEFAULT_CATEGORY_DEAL				= "defaultCategoryDeal";
	/**
	 * Defaults to -1 in the map, equal to both NOTIFICATION_STYLE_41_DEFAULT and
	 * NOTIFICATION_STYLE_NOT_SET.
	 */
	public static final String PREF_KEY_NOTIFICATION_STYLE_41				= "notificationStyle41";
	public static final String PREF_KEY_AUTOCOMPLETE						= "autoComplete";
	public static final String PREF_KEY_WEEKGRID_MODE						= "weekGridMode";
	/**
	 * The stored text is eventMinHeight, not a copy of the constant name; the map default 4 equals
	 * DAYVIEW_EVENT_HEIGHT_AUTO.
	 */
	public static final String PREF_KEY_DAYVIEW_EVENT_HEIGHT_HEIGHT			= "eventMinHeight";
	public static final String PREF_KEY_SIDEMENU_COLOR						= "sideMenuColor";
	public static final String PREF_KEY_SNOOZE_NOTIFICATION					= "snoozeNotification";
	public static final String PREF_KEY_TEMPLATE_PROMPT						= "templatePrompt";
	public static final String PREF_KEY_WIDGET_SCROLL_CONTENT_OPTIONS		= "scrollContentOptions";
	public static final String PREF_KEY_WIDGET_SCROLL_EVENT_OPTIONS			= "scrollEventOptions";
	public static final String PREF_KEY_WIDGET_SCROLL_SPEED					= "scrollSpeed";
	public static final String PREF_KEY_ADD_CONTACTS_TO_DJO_GROUP			= "addContactsToDJOGroup";
	public static final String PREF_KEY_LOCATION_PICKER						= "locationPicker";
	public static final String PREF_KEY_ADDRESS_FORMAT						= "addressFormat";
	public static final String PREF_KEY_ALARM_TIME_COMPENSATION				= "alarmTimeCompensation";
	/**
	 * Holds a bit set built from the NOTE_LINKS flags; the map default 7 is 0x01 | 0x02 | 0x04,
	 * that is web, email and phone links on and map links off.
	 */
	public static final String PREF_KEY_NOTE_LINKS							= "noteLinks";
	public static final String PREF_KEY_SHOW_LEAVE_REVIEW_PROMPT			= "showLeaveReviewPrompt";
	public static final String PREF_KEY_LAST_REVIEW_PROMPT					= "lastReviewPrompt";
	public static final String PREF_KEY_LAST_REVIEW_PROMPT_RESULT			= "lastReviewPromptResult";
	/**
	 * The stored text ends in Version while the constant ends in BUILD; rows are found by the
	 * quoted text.
	 */
	public static final String PREF_KEY_LAST_REVIEW_BUILD					= "lastReviewVersion";
	public static final String PREF_KEY_LAST_REVIEW_CHECK_COUNT				= "lastReviewCheckCount";
	public static final String PREF_KEY_LAST_REVIEW_CHECK					= "lastReviewCheck";
	public static final String PREF_KEY_TTS_VOLUME							= "ttsVolume";
	public static final String PREF_KEY_TTS_SPEED							= "ttsSpeed";
	public static final String PREF_KEY_ALARM_DEFAULT						= "alarmDefault";
	public static final String PREF_KEY_ALARM_ALLDAY_DEFAULT				= "alarmAlldayDefault";
	public static final String PREF_KEY_EVENT_TIME_LOCK						= "eventTimeLock";
	public static final String PREF_KEY_TABLET_MODE							= "tabletMode";
	public static final String PREF_KEY_SHOW_BIRTHDAYS						= "showBirthdays";
	/**
	 * The stored text is spelled exactly as given; lookups match it character for character, so it
	 * must not be changed without moving saved rows.
	 */
	public static final String PREF_KEY_SHOW_ANNIVERSARIES					= "showAnnviersaries";
	public static final String PREF_KEY_SHOW_HOLIDAYS						= "showHolidays";
	public static final String PREF_KEY_SHOW_MANUAL_SYNC_OPTION				= "showManualSyncOption";
	public static final String PREF_KEY_MANUAL_SYNC							= "manualSync";
	public static final String PREF_KEY_ADD_CONTACTS_TO_SYSTEM_GROUP		= "addContactsToSystemGroup";
	public static final String PREF_KEY_LANGUAGE_CODE						= "languageCode";
	public static final String PREF_KEY_LANGUAGE_COUNTRY					= "languageCountry";
	public static final String PREF_KEY_TIME_PICKER_INTERVAL				= "timePickerInterval";
	public static final String PREF_KEY_GROUPBY_CONTACTS					= "groupByContacts";
	public static final String PREF_KEY_GROUPBY_DEALS						= "groupByDeals";
	public static final String PREF_KEY_GROUPBY_EVENTS						= "groupByEvents";
	public static final String PREF_KEY_GROUPBY_TASKS						= "groupByTasks";
	public static final String PREF_KEY_GROUPBY_MEMO						= "groupByMemos";
	public static final String PREF_KEY_GROUPBY_EXPENSE						= "groupByExpenses";
	public static final String PREF_KEY_GROUPBY_HISTORY						= "groupByHistory";
	/**
	 * All seven group-by sort-order keys default to 0L in the map, which is
	 * GROUPBY_SORTORDER_ASCENDING.
	 */
	public static final String PREF_KEY_GROUPBY_CONTACTS_SORTORDER			= "groupByContactsSortOrder";	
	public static final String PREF_KEY_GROUPBY_DEALS_SORTORDER				= "groupByDealsSortOrder";	
	public static final String PREF_KEY_GROUPBY_EVENTS_SORTORDER			= "groupByEventsSortOrder";	
	public static final String PREF_KEY_GROUPBY_TASKS_SORTORDER				= "groupByTasksSortOrder";	
	public static final String PREF_KEY_GROUPBY_MEMOS_SORTORDER				= "groupByMemosSortOrder";	
	public static final String PREF_KEY_GROUPBY_EXPENSES_SORTORDER			= "groupByExpensesSortOrder";	
	public static final String PREF_KEY_GROUPBY_HISTORY_SORTORDER			= "groupByHistorySortOrder";	
	public static final String PREF_KEY_SQLITE_VERSION						= "sqliteVersion";
	public static final String PREF_KEY_SQLITE_VERSION_ORIGINAL				= "sqliteVersionOriginal";
	/**
	 * The stored text is usbPacketSyncAvailable; the key defaults to 0L.
	 */
	public static final String PREF_KEY_SHOW_USBPACKET_SYNC					= "usbPacketSyncAvailable";
	/**
	 * The USB packet per-type keys have no Y member, unlike the cloud-sync family; each present
	 * one defaults to Integer 1, numerically USBPACKET_SYNC_DIRECTION_TWO_WAY.
	 */
	public static final String PREF_KEY_USBPACKET_SYNC_A					= "usbpacketSyncA";
	public static final String PREF_KEY_USBPACKET_SYNC_D					= "usbpacketSyncD";
	public static final String PREF_KEY_USBPACKET_SYNC_T					= "usbpacketSyncT";
	public static final String PREF_KEY_USBPACKET_SYNC_M					= "usbpacketSyncM";
	public static final String PREF_KEY_USBPACKET_SYNC_H					= "usbpacketSyncH";
	public static final String PREF_KEY_USBPACKET_SYNC_X					= "usbpacketSyncX";
	public static final String PREF_KEY_USBPACKET_SYNC_O					= "usbpacketSyncO";
	public static final String PREF_KEY_USBPACKET_LASTSYNC_A				= "usbpacketLastSyncA";
	public static final String PREF_KEY_USBPACKET_LASTSYNC_D				= "usbpacketLastSyncD";
	public static final String PREF_KEY_USBPACKET_LASTSYNC_T				= "usbpacketLastSyncT";
	public static final String PREF_KEY_USBPACKET_LASTSYNC_M				= "usbpacketLastSyncM";
	public static final String PREF_KEY_USBPACKET_LASTSYNC_H				= "usbpacketLastSyncH";
	public static final String PREF_KEY_USBPACKET_LASTSYNC_X				= "usbpacketLastSyncX";
	public static final String PREF_KEY_USBPACKET_LASTSYNC_O				= "usbpacketLastSyncO";
	/**
	 * Despite the USBPACKET constant name, the stored text is cloudRereadHH; it defaults to 1L.
	 */
	public static final String PREF_KEY_USBPACKET_REREADHH					= "cloudRereadHH";
	public static final String PREF_KEY_ALARM_ALWAYS_USE_DEFAULT_SOUND		= "alarmAlwaysUseDefaultSound";
	public static final String PREF_KEY_TASK_ROLLOVER_CLEAR_ALARM			= "taskRolloverClearAlarm";
	public static final String PREF_KEY_DAYWEEK_CACHE						= "calendarDayWeekCache";
	public static final String PREF_KEY_LOCATION_SEARCH						= "locationSearch";
	public static final String PREF_KEY_USE_COMPLETION_DIALOG				= "historyUseCompletionDialog";
	public static final String PREF_KEY_CONTACT_MINI_EDIT					= "contactMiniEdit";
	public static final String PREF_KEY_CONTACT_SHOW_FIRST_CUSTOM			= "contactShowFirstCustom";
	public static final String PREF_KEY_ALLOW_SYNC_START_FROM_PC			= "allowSyncStartFromPC";
	public static final String PREF_KEY_CALLER_ID							= "callerID";
	public static final String PREF_KEY_HISTORY_COMBINE_SMS_BY_DATE			= "historyCombineSmsByDate";
	public static final String PREF_KEY_BLUETOOTH_ADDRESS					= "bluetoothAddress";
	public static final String PREF_KEY_MAPSOURCE							= "mapSource";
	public static final String PREF_KEY_MAPSOURCE_MAP_NEARBY				= "mapSourceMapNearby";
	public static final String PREF_KEY_CONTACT_SHOW_LOCAL_TIME				= "contactShowLocalTime";
	public static final String PREF_KEY_SHOW_GROUP_RECORD_COUNT				= "showGroupRecordCount";
	public static final String PREF_KEY_ALARM_SOUND_TYPE					= "alarmSoundType";
	public static final String PREF_KEY_CALLER_ID_POSITION					= "callerIDPosition";
	public static final String PREF_KEY_ALLOW_DELETES_FROM_NATIVE_DJO_ACCOUNT = "syncAllowDeletesFromNativeDJOAccount";
	public static final String PREF_KEY_EVENT_ALWAYS_SHOW_MORE				= "eventShowMoreByDefault";
	public static final String PREF_KEY_TASK_ALWAYS_SHOW_MORE				= "taskShowMoreByDefault";
	/**
	 * Unlike the contact, event and task show-more keys, this one is not put into m_hashDefaults
	 * by this file's static block, so a lookup there returns null unless one of the
	 * addDefaultPrefs calls adds it.
	 */
	public static final String PREF_KEY_DEAL_ALWAYS_SHOW_MORE				= "dealShowMoreByDefault";
	public static final String PREF_KEY_NATIVE_REREAD_CONTACTS				= "nativeRereadContacts";
	public static final String PREF_KEY_NATIVE_REREAD_EVENTS				= "nativeRereadEvents";
	public static final String PREF_KEY_SEARCH_TERMS_START_OF_WORD			= "searchTermsStartOfWord";
	public static final String PREF_KEY_USE_FCM								= "useFCM";
	public static final String PREF_KEY_LAST_FCM_IDS						= "lastFCMIds";
	public static final String PREF_KEY_FCM_ID								= "fcmId";
	public static final String PREF_KEY_HIGHLIGHT_SEARCH					= "searchHighlight";
	public static final String PREF_KEY_SHOW_HTML_CONTROLS					= "showHTMLControls";
	public static final String PREF_KEY_CONTACT_SHOW_NOTE_HISTORY_ON_LIST	= "contactShowNoteHistoryOnList";
	public static final String PREF_KEY_HIDE_COMPLETED_TASKS_EVENTS_IN_JOURNAL_TAB = "contactHideCompletedTasksEventsInJournalTab";
	public static final String PREF_KEY_TASK_SHOW_NOT_STARTED_DISPLAY_ON_LIST = "taskShowNotStartedDisplayOnList";
	public static final String PREF_KEY_WHITE_FONT_LUMINOSITY				= "whiteFontLuminosity";
	public static final String PREF_KEY_USE_FOLLOWUP_PANEL					= "contactUseFollowupPanel";
	public static final String PREF_KEY_FOLLOWUP_COUNT						= "contactFollowupCount";
	public static final String PREF_KEY_LASTACTION_COUNT					= "contactPastActionCount";
	public static final String PREF_KEY_JOURNAL_COUNT						= "contactJournalCount";
	public static final String PREF_KEY_CONTACT_NOTE_LINE_COUNT				= "contactNoteLineCount";
	public static final String PREF_KEY_CONTACT_HISTORY_SORT_ORDER			= "contactHistorySortOrder";
	public static final String PREF_KEY_LAST_USB_UPGRADE_MESSAGE			= "usbLastUpdateMessage";
	public static final String PREF_KEY_DEAL_SEARCHOPTIONS					= "dealSearchFields";
	public static final String PREF_KEY_DEAL_PRIMARY_SORT					= "dealPrimarySort";
	public static final String PREF_KEY_DEAL_PRIMARY_SORT_DIRECTION			= "dealPrimarySortDirection";
	public static final String PREF_KEY_DEAL_SECONDARY_SORT					= "dealSecondarySort";
	public static final String PREF_KEY_DEAL_SECONDARY_SORT_DIRECTION		= "dealSecondarySortDirection";
	public static final String PREF_KEY_DEAL_TERTIARY_SORT					= "dealTertiarySort";
	public static final String PREF_KEY_DEAL_TERTIARY_SORT_DIRECTION		= "dealTertiarySortDirection";
	public static final String PREF_KEY_DEAL_CATEGORY						= "dealCategory";
	public static final String PREF_KEY_EVENT_DEFAULT_TIMEZONE				= "eventDefaultTimezone";
	public static final String PREF_KEY_CONTACT_SEARCH_PARTIAL				= "contactSearchPartial";
	public static final String PREF_KEY_CALENDAR_SEARCH_DATE_START			= "calendarSearchDateStart";
	public static final String PREF_KEY_CALENDAR_SEARCH_DATE_END			= "calendarSearchDateEnd";
	public static final String PREF_KEY_CALENDAR_SEARCH_DATE_SET			= "calendarSearchDateSet";
	public static final String PREF_KEY_CALENDAR_SEARCH_DATE_USE			= "calendarSearchDateUse";
	public static final String PREF_KEY_CALENDAR_SEARCH_COMPLETED			= "calendarSearchCompleted";
	public static final String PREF_KEY_TASK_SEARCH_DATE_START				= "taskSearchDateStart";
	public static final String PREF_KEY_TASK_SEARCH_DATE_END				= "taskSearchDateEnd";
	public static final String PREF_KEY_TASK_SEARCH_DATE_SET				= "taskSearchDateSet";
	public static final String PREF_KEY_TASK_SEARCH_DATE_USE				= "taskSearchDateUse";
	public static final String PREF_KEY_TASK_SEARCH_COMPLETED				= "taskSearchCompleted";
	public static final String PREF_KEY_EXPENSE_SEARCH_DATE_START			= "expenseSearchDateStart";
	public static final String PREF_KEY_EXPENSE_SEARCH_DATE_END				= "expenseSearchDateEnd";
	public static final String PREF_KEY_EXPENSE_SEARCH_DATE_SET				= "expenseSearchDateSet";
	public static final String PREF_KEY_EXPENSE_SEARCH_DATE_USE				= "expenseSearchDateUse";
	
	/**
	 * Stored text ends in SortOptions; the default 0L equals HISTORY_SEARCH_SUBJECT, whereas the
	 * contact and calendar search keys default to their subject-and-notes codes.
	 */
	public static final String PREF_KEY_HISTORY_SEARCHOPTIONS				= "historySortOptions";
	public static final String PREF_KEY_HISTORY_SEARCH_DATE_START			= "historySearchDateStart";
	public static final String PREF_KEY_HISTORY_SEARCH_DATE_END				= "historySearchDateEnd";
	public static final String PREF_KEY_HISTORY_SEARCH_DATE_SET				= "historySearchDateSet";
	public static final String PREF_KEY_HISTORY_SEARCH_DATE_USE				= "historySearchDateUse";
	
	/**
	 * The counter defaults to 0L and the quota to 1000L, both Long, while the date key defaults to
	 * a string, so the three are read from different sides of a row.
	 */
	public static final String PREF_KEY_PLACES_API_USAGE_COUNTER			= "placesAPIUsageCounter";
	public static final String PREF_KEY_PLACES_API_USAGE_DATE				= "placesAPIUsageDate";
	public static final String PREF_KEY_PLACES_API_USAGE_QUOTA				= "placesAPIUsageQuota";
	
	public static final String PREF_KEY_BACKUP_URI							= "backupUri";	
	public static final String PREF_KEY_FIRST_LAUNCH						= "firstLaunch";
	public static final String PREF_KEY_FIRST_LAUNCH_THIS_VERSION			= "firstLaunchThisVersion";
	public static final String PREF_KEY_LAST_BACKUP_PROMPT_FOR_SETUP		= "backupPromptForSetup";	
	public static final String PREF_KEY_CREATE_CATEGORIES_FROM_SYNC			= "categoryCreateCategoriesFromSync";
	public static final String PREF_KEY_LAST_BACKUP_TIME					= "lastBackupTime";
	public static final String PREF_KEY_WIDGET_SUBJECT_LINES				= "widgetSubjectLines";
	public static final String PREF_KEY_SHOW_YEAR_DOTS						= "eventsShowYearDots";
	public static final String PREF_KEY_SHOW_EDIT_TIMEZONE_CHANGED			= "eventShowEditTimezoneChanged";
	public static final String PREF_KEY_MULTI_SELECT_FOR_LINKED_CONTACTS	= "contactPickerMultiSelect";
	public static final String PREF_KEY_CONTACT_SHOW_STRIKETHROUGH			= "contactShowStrikethrough";
	public static final String PREF_KEY_USE_DEALS							= "useDeals";
	public static final String PREF_KEY_PUSH_SYNC_WIFI						= "wifiPushSync";
	public static final String PREF_KEY_WIFI_HAS_CHANGES					= "wifiHasChanges";
	public static final String PREF_KEY_WIFI_LAST_BROADCAST_SYNC			= "wifiLastBroadcastSync";
	public static final String PREF_KEY_PUSH_SYNC_WIFI_PC_ENABLED			= "wifiPushSyncPCEnabled";
	public static final String PREF_KEY_MULTILINE_SUBJECT					= "multilineSubject";
	public static final String PREF_KEY_ICON_STYLE							= "iconStyle";
	public static final String PREF_KEY_CONTACT_SHOW_LINKED_FROM			= "contactShowLinkedFrom";
	public static final String PREF_KEY_DEDUPE_RECORDS						= "dedupeRecords";
	public static final String PREF_KEY_CLOUD_SYNC_ON_CONNECT				= "cloudSyncOnConnect";
	public static final String PREF_KEY_USBPACKET_LAST_SYNC_START			= "usbpacketLastSyncStart";
	public static final String PREF_KEY_EVENT_OPEN_VIEW_ON_SELECTION		= "eventOpenViewOnSelection";
	public static final String PREF_KEY_ENCRYPTION_BIOMETRIC_CODE			= "encryptionBiometricCode";
	/**
	 * Both custom duration keys default to -1L, a value no real minute count takes, so code can
	 * tell that no custom duration has been set.
	 */
	public static final String PREF_KEY_EVENT_CUSTOM_DURATION_MINUTES		= "eventsCustomDurationMinutes";
	public static final String PREF_KEY_EVENT_CUSTOM_DURATION_MINUTES2		= "eventsCustomDurationMinutes2";
	public static final String PREF_KEY_EVENT_SHOW_EMPTY_DATE_HEADERS		= "eventsShowEmptyDateHeaders";
	public static final String PREF_KEY_STANDALONE							= "standalone";
	public static final String PREF_KEY_USE_CALL_LOG						= "useCallLog";
	public static final String PREF_KEY_LAST_CALL_LOG_SYNC					= "lastCallLogSync";
	public static final String PREF_KEY_COLLECT_CALLS						= "collectCalls";
	public static final String PREF_KEY_COLLECT_CALL_CATEGORIES				= "collectCallCategories";
	public static final String PREF_KEY_USE_CLASSIC_SETUP_WIZARD			= "useClassicSetupWizard";
	public static final String PREF_KEY_USER_CHANGED_HTML					= "userChangedHTML";
	public static final String PREF_KEY_DISABLE_EDIT_AUTO_SELECT			= "disableEditAutoSelect";
	public static final String PREF_KEY_CONTACT_SYNC_PRIMARY_PHONE			= "contactSyncPrimaryPhone";
	public static final String PREF_KEY_CONTACT_SYNC_FILEAS_FORMAT			= "contactSyncFileAsFormat";
	public static final String PREF_KEY_WIDGET_LAST_UPDATE					= "widgetLastUpdate";

	public static final String PREF_KEY_BUILT_ANNIVERSARIES					= "builtAnniversaries";
	public static final String PREF_KEY_BUILT_BIRTHDAYS						= "builtBirthdays";
	public static final String PREF_KEY_BUILT_HOLIDAYS						= "builtHolidays";
	public static final String PREF_KEY_CALENDAR_COLORS_DARK				= "calendarColorsDark";
	public static final String PREF_KEY_CALENDAR_COLORS_DARK_DAYHEADER		= "calendarColorsDarkDayHeader";
	public static final String PREF_KEY_CALENDAR_COLORS_DARK_TODAY			= "calendarColorsDarkToday";
	public static final String PREF_KEY_CALENDAR_COLORS_DARK_WEEKDAY		= "calendarColorsDarkWeekDay";
	public static final String PREF_KEY_CALENDAR_COLORS_DARK_WEEKEND		= "calendarColorsDarkWeekend";
	public static final String PREF_KEY_CALENDAR_COLORS_LIGHT				= "calendarColorsLight";
	public static final String PREF_KEY_CALENDAR_COLORS_LIGHT_DAYHEADER		= "calendarColorsLightDayHeader";
	public static final String PREF_KEY_CALENDAR_COLORS_LIGHT_TODAY			= "calendarColorsLightToday";
	public static final String PREF_KEY_CALENDAR_COLORS_LIGHT_WEEKDAY		= "calendarColorsLightWeekDay";
	public static final String PREF_KEY_CALENDAR_COLORS_LIGHT_WEEKEND		= "calendarColorsLightWeekend";
	public static final String PREF_KEY_CALENDAR_DAYVIEW_DETAILS			= "calendarDayViewDetails";
	public static final String PREF_KEY_CALENDAR_MONTH_VIEW_CATEGORY_COLORS	= "calendarMonthViewCategoryColors";
	public static final String PREF_KEY_CALENDAR_SHOW_EMOJI					= "calendarShowEmoji";
	public static final String PREF_KEY_CALENDAR_SHOW_WEEKLY_RECURRING		= "calendarShowWeeklyRecurring";
	public static final String PREF_KEY_CALL_METHOD							= "callMethod";
	public static final String PREF_KEY_CATEGORY_FILTER_MULTISELECT			= "categoryFilterMultiSelect";
	public static final String PREF_KEY_CATEGORY_SEARCH						= "categorySearch";
	public static final String PREF_KEY_CL_COMPUTERID						= "clComputerID";
	public static final String PREF_KEY_COLLECT_SMS							= "collectSMS";
	public static final String PREF_KEY_COLLECT_SMS_CATEGORIES				= "collectSMSCategories";
	public static final String PREF_KEY_CONTACT_DEFAULT_PHONE				= "contactDefaultPhone";
	public static final String PREF_KEY_CONTACT_LOOKUP_IN_SUBJECT			= "contactLookupInSubject";
	public static final String PREF_KEY_CONTACT_MAP_COUNT					= "contactMapCount";
	public static final String PREF_KEY_CONTACT_NEXT_ACTION					= "contactNextAction";
	public static final String PREF_KEY_COUNTRY_CODE						= "countryCode";
	/**
	 * Only the text of these two base keys is shown here; PREF_KEY_CUSTOM_ALARM_VALUE_X and
	 * PREF_KEY_CUSTOM_SNOOZE_VALUE_X build the indexed names from the same literal prefixes typed
	 * again, not from these constants, so the two must stay in step.
	 */
	public static final String PREF_KEY_CUSTOM_ALARM_VALUE_BASE				= "customAlarmValue";
	public static final String PREF_KEY_CUSTOM_SNOOZE_VALUE_BASE			= "customSnoozeValue";
	public static final String PREF_KEY_DAYWEEK_VIEW_HIGH_RES_FONT			= "dayWeekViewHighResFont";
	/**
	 * The opportunity keys put the word opportunity first in the stored text, unlike the PREF_KEY
	 * names that put it later; the text is what identifies the row.
	 */
	public static final String PREF_KEY_DEFAULT_CATEGORY_OPPORTUNITY		= "opportunityDefaultCategory";
	public static final String PREF_KEY_EMOJIS								= "emojiCustomList";
	/**
	 * Stored as estimatedContactContact and defaulting to Integer -1, so a non-negative value
	 * means an estimate has been saved.
	 */
	public static final String PREF_KEY_ESTIMATED_CONTACT_COUNT				= "estimatedContactContact";
	public static final String PREF_KEY_FILL_LOCATION_FROM_CONTACTS			= "locationLinkedContacts";
	public static final String PREF_KEY_GROUPBY_OPPORTUNITY					= "opportunityGroupBy";
	public static final String PREF_KEY_HISTORY_ADD_AFTER_COMPLETION		= "historyAddAfterCompletion";
	/**
	 * Among all the holiday keys only the US one defaults to 1 in the map; every other holiday key
	 * defaults to 0.
	 */
	public static final String PREF_KEY_HOLIDAYS_AUSTRALIA					= "holidaysAustralia";
	public static final String PREF_KEY_HOLIDAYS_AUSTRIA					= "holidaysAustria";
	public static final String PREF_KEY_HOLIDAYS_BELGIAN					= "holidaysBelgian";
	public static final String PREF_KEY_HOLIDAYS_CANADA						= "holidaysCanada";
	public static final String PREF_KEY_HOLIDAYS_CATHOLIC					= "holidaysCatholic";
	public static final String PREF_KEY_HOLIDAYS_CHINESE_NEW_YEAR			= "holidaysChineseNewYear";
	public static final String PREF_KEY_HOLIDAYS_FRANCE						= "holidaysFrance";
	public static final String PREF_KEY_HOLIDAYS_FUN_DAYS					= "holidaysFunDays";
	public static final String PREF_KEY_HOLIDAYS_GERMANY					= "holidaysGermany";
	public static final String PREF_KEY_HOLIDAYS_ITALY						= "holidaysItaly";
	public static final String PREF_KEY_HOLIDAYS_JAPAN						= "holidaysJapan";
	public static final String PREF_KEY_HOLIDAYS_JEWISH						= "holidaysJewish";
	public static final String PREF_KEY_HOLIDAYS_MOON_PHASES				= "holidaysMoonPhases";
	public static final String PREF_KEY_HOLIDAYS_MUSLIM						= "holidaysMuslim";
	public static final String PREF_KEY_HOLIDAYS_NETHERLANDS				= "holidaysNetherlands";
	public static final String PREF_KEY_HOLIDAYS_NEW_ZEALAND				= "holidaysNewZealand";
	public static final String PREF_KEY_HOLIDAYS_POLISH						= "holidaysPolish";
	public static final String PREF_KEY_HOLIDAYS_SLOVENIA					= "holidaysSlovenia";
	public static final String PREF_KEY_HOLIDAYS_SOUTH_AFRICA				= "holidaysSouthAfrica";
	public static final String PREF_KEY_HOLIDAYS_SWITZERLAND				= "holidaysSwitzerland";
	public static final String PREF_KEY_HOLIDAYS_UNITED_KINGDOM				= "holidaysUnitedKingdom";
	public static final String PREF_KEY_HOLIDAYS_US							= "holidaysUS";
	/**
	 * Stored as newInterface; the map default 4 equals INTERFACE_V7, the highest INTERFACE code.
	 */
	public static final String PREF_KEY_INTERFACE							= "newInterface";
	public static final String PREF_KEY_LAST_SMS_SYNC						= "lastSMSSync";
	public static final String PREF_KEY_LAUNCH_IN_SEARCH_OPPORTUNITY		= "opportunityLaunchInSearch";
	public static final String PREF_KEY_MANUAL_DISABLED_FCM					= "manualDisabledFCM";
	public static final String PREF_KEY_MONTH_VIEW_SHOW_ALLDAY				= "monthViewShowAllday";
	public static final String PREF_KEY_MRU_COMPLETION_CODES				= "mruCompletionCodes";
	/**
	 * Defaults to 360L in the map, which is NEWDAY_TIME_DEFAULT written as a literal: 6 * 60 = 360
	 * minutes after midnight.
	 */
	public static final String PREF_KEY_NEWDAY_TIME							= "newDayTime";
	public static final String PREF_KEY_NOTE_MONOSPACE_FONT					= "noteMonospaceFont";
	public static final String PREF_KEY_OPPORTUNITY_CATEGORY				= "opportunityCategory";
	public static final String PREF_KEY_OPPORTUNITY_PRIMARY_SORT			= "opportunityPrimarySort";
	public static final String PREF_KEY_OPPORTUNITY_PRIMARY_SORT_DIRECTION	= "opportunityPrimarySortDirection";
	public static final String PREF_KEY_OPPORTUNITY_SEARCHOPTIONS			= "opportunitySearchOptions";
	public static final String PREF_KEY_OPPORTUNITY_SECONDARY_SORT			= "opportunitySecondarySort";
	public static final String PREF_KEY_OPPORTUNITY_SHOW_COMPLETED			= "opportunityShowCompleted";
	public static final String PREF_KEY_OPPORTUNITY_SHOW_OPTIONS			= "opportunityShowOptions";
	public static final String PREF_KEY_OPPORTUNITY_TERTIARY_SORT			= "opportunityTertiarySort";
	public static final String PREF_KEY_PHONE_ACCOUNT_HUAWEI				= "phoneAccountHuawei";
	public static final String PREF_KEY_PHONE_ACCOUNT_LGE					= "phoneAccountLGE";
	public static final String PREF_KEY_PHONE_ACCOUNT_XIAOMI				= "phoneAccountXiaomi";
	public static final String PREF_KEY_PHONE_FORMAT						= "phoneFormat";
	/**
	 * Both reminder keys default to -1L, the value of REMINDER_OFF.
	 */
	public static final String PREF_KEY_REMINDER_ANNIVERSARY				= "anniversaryReminder";
	public static final String PREF_KEY_REMINDER_BIRTHDAY					= "birthdayReminder";
	public static final String PREF_KEY_TASK_COMBINE_TAP_ZONE_CATEGORY_COMPLETION = "taskCombineTapZoneCategoryCompletion";
	public static final String PREF_KEY_TASK_SORT_ON_COMPLETE				= "taskSortOnComplete";
	public static final String PREF_KEY_TODAY_SHOW_MULTIPLE_INSTANCES		= "todayShowMultipleInstances";
	public static final String PREF_KEY_UI_MODE								= "uiMode";
	public static final String PREF_KEY_USE_DEJAEXPENSE						= "useDejaExpense";
	public static final String PREF_KEY_USE_PHONE_LOCAL_TIME_HOME_TIMEZONE	= "usePhoneLocalTimeHomeTimezone";
	public static final String PREF_KEY_VOICE_COMMANDS_DEJAOFFICE			= "voiceCommandsDejaOffice";
	public static final String PREF_KEY_VOICE_COMMANDS_GOOGLENOW			= "voiceCommandsGoogleNow";
	public static final String PREF_KEY_VOICE_SILENCE_LENGTH				= "voiceSilenceLength";
	public static final String PREF_KEY_WIDGET_CATEGORY_CALENDAR_MONTH		= "widgetCategoryCalendarMonth";
	public static final String PREF_KEY_WIDGET_CATEGORY_CONTACT				= "widgetCategoryContact";
	public static final String PREF_KEY_WIDGET_CATEGORY_MEMO				= "widgetCategoryMemo";
	public static final String PREF_KEY_WIDGET_CATEGORY_TASK				= "widgetCategoryTask";
	public static final String PREF_KEY_CATEGORY_LISTVIEW_FILTER			= "categoryListViewFilter";

	/**
	 * Codes for the push-sync setting; they are stored numbers, so renumbering them would change
	 * the meaning of values already saved.
	 */
	public static final int PUSH_SYNC_NO				= 0;
	public static final int PUSH_SYNC_YES				= 1;
	public static final int PUSH_SYNC_PROMPT			= 2;
	public static final int PUSH_SYNC_YES_WIFI_ONLY		= 3;
	public static final int PUSH_SYNC_DEFAULT			= PUSH_SYNC_YES;
	
	/**
	 * Column names and projection for the preferences table; it implements BaseColumns only to
	 * inherit the _ID constant used in FIELDS_ALL.
	 */
	public static class Fields implements BaseColumns {
		/**
		 * These indexes follow the order of FIELDS_ALL, not the column order in CREATE_TABLE,
		 * where value_str comes before value_int; they are valid only for a cursor whose
		 * projection is FIELDS_ALL in that order.
		 */
		public static final short COL_PREFS_ID 						= 0;	// Integer, primary key
		public static final short COL_PREFS_NAME					= 1;	// String
		public static final short COL_PREFS_VALUE_INT				= 2;	// Integer
		public static final short COL_PREFS_VALUE_STR				= 3;	// String

		/**
		 * The same names are concatenated into CREATE_TABLE, so changing one here changes the
		 * schema text of newly created tables but not tables that already exist.
		 */
		public static final String ID 				= "id";
		public static final String NAME 			= "name";
		public static final String VALUE_INT 		= "value_int";
		public static final String VALUE_STR 		= "value_str";
		
		/**
		 * The order here fixes what the COL_PREFS indexes point to: position 2 is value_int and
		 * position 3 is value_str. Reordering this array requires changing those indexes to match.
		 */
		public static final String[] FIELDS_ALL = { _ID, NAME, VALUE_INT, VALUE_STR };
	}
	
	/**
	 * IF NOT EXISTS makes running it again harmless. The value_int column defaults to 0, so a row
	 * written with only a string value still reads 0 from its integer side. The name column has no
	 * UNIQUE constraint, so one row per key is not enforced by the schema and must be kept by
	 * whatever code inserts rows.
	 */
	static public final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS preferences(" +
			 Fields.ID 					+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +	
			 Fields.NAME 				+ " TEXT, " +	
			 Fields.VALUE_STR 			+ " TEXT, " +	
			 Fields.VALUE_INT 			+ " INTEGER DEFAULT 0" +
			 ");";
	
	/**
	 * The path segment is the table name; a content provider for this authority must accept that
	 * path for this URI to resolve.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/preferences");

	/**
	 * Shared fallback values, keyed by the PREF_KEY strings, filled once by the static block
	 * below. The field is public, static and not final, so any code can read, change or replace
	 * it. Values are boxed by their literal: 0 is an Integer, 0L a Long, true a Boolean, and
	 * quoted text a String, so a caller that casts the result must match the type put here.
	 */
	public static HashMap<String, Object> m_hashDefaults = null;
	
	/**
	 * Codes for syncMode; SYNCMODE_DEFAULT widens the short SYNCMODE_SLOW to long, and the map
	 * default for the key is 0L, the same value.
	 */
	public static final short SYNCMODE_SLOW = 0;
	public static final short SYNCMODE_FAST = 1;
	public static final long SYNCMODE_DEFAULT = SYNCMODE_SLOW;

	/**
	 * The map default for tasksInCalendar is the literal 0L, equal to this constant.
	 */
	public static final long DEFAULT_TASKS_IN_CALENDAR = 0;				// Should tasks be included in calendar sync
	/**
	 * The text equals Fields.NAME, so ordering by it sorts preference rows by key name.
	 */
	public static final String DEFAULT_SORT_ORDER = "name";
	
	/**
	 * Sync direction codes and the SYNC action codes reuse the numbers -1, 0 and 1 in the same
	 * order. The syncDirection and sync keys both default to 0L, which is SYNC_DIRECTION_BOTH and
	 * SYNC_DO_NOTHING.
	 */
	public static final long SYNC_DIRECTION_HH_TO_PC	= -1;
	public static final long SYNC_DIRECTION_BOTH		= 0;
	public static final long SYNC_DIRECTION_PC_TO_HH	= 1;
	public static final long SYNC_HH					= -1;
	public static final long SYNC_DO_NOTHING			= 0;
	public static final long SYNC_PC					= 1;

	/**
	 * Matches the 0L default that the map gives both the Android and the wireless auto-sync time
	 * keys.
	 */
	public static final long ANDROIDAUTOSYNC_AUTOSYNC_DEFAULT = 0;

	/**
	 * All eight are 1, the value of CLOUD_SYNC_DIRECTION_TWO_WAY, and the map's per-type
	 * cloud-sync entries use the same literal 1.
	 */
	public static final int CLOUD_SYNC_A_DEFAULT = 1;
	public static final int CLOUD_SYNC_D_DEFAULT = 1;
	public static final int CLOUD_SYNC_T_DEFAULT = 1;
	public static final int CLOUD_SYNC_M_DEFAULT = 1;
	public static final int CLOUD_SYNC_H_DEFAULT = 1;
	public static final int CLOUD_SYNC_Y_DEFAULT = 1;
	public static final int CLOUD_SYNC_X_DEFAULT = 1;
	public static final int CLOUD_SYNC_O_DEFAULT = 1;

	/**
	 * Stored codes for one data type's cloud sync direction; the USB packet set below reuses 0 to
	 * 3 with the same none and two-way meanings, so a value can be compared across the two
	 * families.
	 */
	public static final int CLOUD_SYNC_DIRECTION_NONE			= 0;
	public static final int CLOUD_SYNC_DIRECTION_TWO_WAY		= 1;
	public static final int CLOUD_SYNC_DIRECTION_CLOUD_TO_PHONE	= 2;
	public static final int CLOUD_SYNC_DIRECTION_PHONE_TO_CLOUD	= 3;

	public static final int USBPACKET_SYNC_DIRECTION_NONE			= 0;
	public static final int USBPACKET_SYNC_DIRECTION_TWO_WAY		= 1;
	public static final int USBPACKET_SYNC_DIRECTION_PC_TO_PHONE	= 2;
	public static final int USBPACKET_SYNC_DIRECTION_PHONE_TO_PC	= 3;

	/**
	 * The map writes 1L for syncing Android contacts and 0L for the calendar, the same values as
	 * these two constants, and 1L for contact notes.
	 */
	public static final long SYNC_ANDROID_CONTACTS_DEFAULT = 1;			// Should Android contacts be synced with PC contacts 0 = no, 1 = yes
	public static final long SYNC_ANDROID_CALENDAR_DEFAULT = 0;			// Should Android calendar be synced with PC calendar
	public static final long SYNC_ANDROID_CONTACT_NOTES_DEFAULT = 1;	// Should Android contact notes be synced with PC (0 = no, 1 = yes)
	public static final int SYNC_BIRTHDAYS_ANNIVERSARY_DEFAULT = 0;		// Should Birthdays and Anniversary's be synced with PC

	/**
	 * A separate code set for Android sync direction; unlike the cloud set, both-ways is 1 and the
	 * two one-way options are 2 and 3.
	 */
	public static final long SYNC_ANDROID_DIRECTION_NONE		= 0;
	public static final long SYNC_ANDROID_DIRECTION_BOTH		= 1;
	public static final long SYNC_ANDROID_DIRECTION_TO_NATIVE	= 2;
	public static final long SYNC_ANDROID_DIRECTION_FROM_NATIVE	= 3;
	
	public static final long SYNC_GROUP_TO_CATEOGRY_DEFAULT = 0;        // Should groups sync to PC categories

	/**
	 * The map default for alarmDefault is 15L, the same value written as a literal.
	 */
	public static final long ALARM_DEFAULT = 15;                        // Default alarm time in minutes before event for new events
	public static final long ALARM_ALLDAY_DEFAULT = -1;                 // Default alarm time for all day events, days before. -1 indicates it is disabled   
	
	/**
	 * The map gives calendarAlarmRing 1L, and the insistent, interval, sound and vibrate alarm
	 * keys 1L, 60000L, 0L and 1L, matching these constants one for one.
	 */
	public static final long CALENDAR_ALARM_RING_DEFAULT = 1;
	
	/** Should the silent alarm Activity display or just show the notification */
	public static final long CALENDAR_ALARM_INSISTENT_DEFAULT = 1;	

	/** If CALENDAR_ALARM_INSISTENT is 1 then this is how often the alarm activity will be displayed in milliseconds */
	public static final long CALENDAR_ALARM_INSISTENT_INTERVAL_DEFAULT = 60000;	

	/** Should the alarm sound (only applicable for the notification alarm) */
	public static final long CALENDAR_ALARM_SOUND_DEFAULT = 0;	

	/** Should the alarm vibrate (only applicable for the notification alarm) */
	public static final long CALENDAR_ALARM_VIBRATE_DEFAULT = 1;	

	/**
	 * The map default for searchMode is 1L, equal to SEARCH_MODE_ACTIVE_APP, the value
	 * SEARCH_MODE_DEFAULT names.
	 */
	public final static long SEARCH_MODE_ALL_APPS = 0;													// Searches through ALL contacts, events and tasks
	public final static long SEARCH_MODE_ACTIVE_APP = 1;												// Searches just based on the current app
	public final static long SEARCH_MODE_DEFAULT = SEARCH_MODE_ACTIVE_APP;								// Searches just based on the current app

	// Encryption mode can either be based on a password (pass code) or the sensor (on supported devices) 
	public final static long ENCRYPTION_UNLOCK_MODE_UNSPECIFIED = -1;
	/**
	 * Both unlock modes default to -1 (unspecified) in the map; the privacy set alone adds a
	 * biometric code 2, so a value of 2 is only meaningful for the privacy key.
	 */
	public final static long ENCRYPTION_UNLOCK_MODE_TEXT = 0;
	public final static long ENCRYPTION_UNLOCK_MODE_CODE = 1;
	public final static long ENCRYPTION_UNLOCK_MODE_DEFAULT = ENCRYPTION_UNLOCK_MODE_UNSPECIFIED;	
	
	// Privacy mode can either be based on a password (pass code) or the sensor (on supported devices) 
	public final static long PRIVACY_UNLOCK_MODE_UNSPECIFIED = -1;
	public final static long PRIVACY_UNLOCK_MODE_TEXT = 0;
	public final static long PRIVACY_UNLOCK_MODE_CODE = 1;
	public final static long PRIVACY_UNLOCK_MODE_BIOMETRIC = 2;
	public final static long PRIVACY_UNLOCK_MODE_DEFAULT = PRIVACY_UNLOCK_MODE_UNSPECIFIED;	
	
	/**
	 * Stored codes 0 to 4 for adding call journals; the map default 0L is ADD_CALL_JOURNALS_NEVER.
	 */
	public final static long ADD_CALL_JOURNALS_NEVER = 0;
	public final static long ADD_CALL_JOURNALS_PROMPT = 1;
	public final static long ADD_CALL_JOURNALS_AUTOMATIC = 2;
	public final static long ADD_CALL_JOURNALS_PROMPT_IF_CONTACT_EXISTS = 3;
	public final static long ADD_CALL_JOURNALS_AUTOMATIC_IF_CONTACT_EXISTS = 4;
	public final static long ADD_CALL_JOURNALS_DEFAULT = ADD_CALL_JOURNALS_NEVER;
	
	/**
	 * The map default for callMethod is 0L, CALL_METHOD_CALLER.
	 */
	public final static long CALL_METHOD_CALLER = 0;
	public final static long CALL_METHOD_DIALER = 1;
	public final static long CALL_METHOD_CHOOSER = 2;
	
	// Timeouts in milliseconds
	public final static long PRIVATE_TIMEOUT_DEFAULT = 300000;
	public final static long ENCRYPTION_TIMEOUT_DEFAULT = 900000;
	
	public static final long CALENDAR_SEARCH_SUBJECT			= 0;
	/**
	 * The category-search codes sit between the calendar-search codes and reuse 0 and 1, so the
	 * two sets must not be mixed; the map default for categorySearch is 0L, numerically
	 * CATEGORY_SEARCH_SELECTED_CATEGORY.
	 */
	public static final long CATEGORY_SEARCH_SELECTED_CATEGORY	= 0;
	public static final long CATEGORY_SEARCH_ALL				= 1;
	public static final long CALENDAR_SEARCH_SUBJECTNOTES		= 1;
	public static final long CALENDAR_SEARCH_ALLFIELDS			= 2;
	public static final long CALENDAR_SEARCH_ALLFIELDS_EXCEPT_NOTES	= 3;
	public static final long CALENDAR_SEARCH_DEFAULT			= CALENDAR_SEARCH_SUBJECTNOTES;

	/**
	 * Contact search scope codes 0 to 3, followed by a separate 0/1 pair for partial versus exact
	 * matching; the map default for contactSearchPartial is 0L, numerically
	 * CONTACT_SEARCH_PARTIAL_MATCH.
	 */
	public static final long CONTACT_SEARCH_NAMECOMPANY			= 0;
	public static final long CONTACT_SEARCH_NAMECOMPANYNOTES	= 1;
	public static final long CONTACT_SEARCH_ALLFIELDS			= 2;
	public static final long CONTACT_SEARCH_ALLFIELDS_EXCEPT_NOTES	= 3;
	public static final long CONTACT_SEARCH_DEFAULT				= CONTACT_SEARCH_NAMECOMPANYNOTES;
	public static final long CONTACT_SEARCH_PARTIAL_MATCH		= 0;
	public static final long CONTACT_SEARCH_EXACT_MATCH			= 1;

	/**
	 * Task search scope codes; the map default for taskSearchFields is 1L, numerically
	 * TASK_SEARCH_SUBJECTNOTES.
	 */
	public static final long TASK_SEARCH_SUBJECT				= 0;
	public static final long TASK_SEARCH_SUBJECTNOTES			= 1;
	public static final long TASK_SEARCH_ALLFIELDS				= 2;
	public static final long TASK_SEARCH_PROJECTS				= 3;

	/**
	 * The codes skip 4 and 5, so they cannot be used as array indexes. The map defaults for the
	 * today show-options keys, 3L and 12L, are numerically TASK_SHOWOPTION_TODAY and
	 * TASK_SHOWOPTION_NONE.
	 */
	public static final long TASK_SHOWOPTION_ALL				= 0;
	public static final long TASK_SHOWOPTION_LAST7DAYS			= 1;
	public static final long TASK_SHOWOPTION_NEXT7DAYS			= 2;
	public static final long TASK_SHOWOPTION_TODAY				= 3;
	public static final long TASK_SHOWOPTION_ACTIVE				= 6;
	public static final long TASK_SHOWOPTION_NEXT30DAYS			= 7;
	public static final long TASK_SHOWOPTION_NEXT90DAYS			= 8;
	public static final long TASK_SHOWOPTION_LAST1DAYS			= 9;
	public static final long TASK_SHOWOPTION_LAST2DAYS			= 10;
	public static final long TASK_SHOWOPTION_LAST30DAYS			= 11;
	public static final long TASK_SHOWOPTION_NONE				= 12;
	public static final long TASK_SHOWOPTION_NODUEDATE			= 13;
	public static final long TASK_SHOWOPTION_TODAY_ONLY			= 14;

	/**
	 * Show-completed codes 0 to 8; the map default for taskShowCompleted is Integer 1, numerically
	 * SHOW_COMPLETED_ALL, while todayShowCompleted defaults to 0, SHOW_COMPLETED_NONE.
	 */
	public static final int SHOW_COMPLETED_NONE					= 0;
	public static final int SHOW_COMPLETED_ALL					= 1;
	public static final int SHOW_COMPLETED_1_DAY				= 2;
	public static final int SHOW_COMPLETED_2_DAYS				= 3;
	public static final int SHOW_COMPLETED_5_DAYS				= 4;
	public static final int SHOW_COMPLETED_10_DAYS				= 5;
	public static final int SHOW_COMPLETED_30_DAYS				= 6;
	public static final int SHOW_COMPLETED_TODAY				= 7;
	public static final int SHOW_COMPLETED_PAST_DUE				= 8;
	
	/**
	 * The default is declared before the values it equals: 1 is
	 * DAYVIEW_SHOW_STARTTIME_MINUTESZERO, and the map default for the key is the literal 1L.
	 */
	public static final long DAYVIEW_SHOW_STARTTIME_DEFAULT			= 1;
	public static final long DAYVIEW_SHOW_STARTTIME_NEVER			= 0;
	public static final long DAYVIEW_SHOW_STARTTIME_MINUTESZERO		= 1;
	public static final long DAYVIEW_SHOW_STARTTIME_ALWAYS			= 2;
	public static final long DAYVIEW_SHOW_STARTTIME_ONELINE			= 3;

	/**
	 * Sort codes 0 to 7 shared by the today task and event sort keys; their map defaults 0L and 5L
	 * equal the two defaults declared after this block.
	 */
	public static final long TODAY_SORTBY_SUBJECT			= 0;
	public static final long TODAY_SORTBY_PRIORITY			= 1;
	public static final long TODAY_SORTBY_DUEDATE			= 2;
	public static final long TODAY_SORTBY_ALARMDATE			= 3;
	public static final long TODAY_SORTBY_STATUS			= 4;
	public static final long TODAY_SORTBY_STARTDATE			= 5;
	public static final long TODAY_SORTBY_PERCENT_COMPLETE	= 6;
	public static final long TODAY_SORTBY_PROJECT			= 7;

	public static final long TODAY_SORTBY_DEFAULT			= TODAY_SORTBY_SUBJECT;
	public static final long TODAY_SORTBY_EVENTS_DEFAULT	= TODAY_SORTBY_STARTDATE;
	
	/**
	 * The map default for mtpSyncMode is 0L, MTP_SYNC_MODE_AUTO.
	 */
	public static final long MTP_SYNC_MODE_AUTO		= 0;
	public static final long MTP_SYNC_MODE_ON		= 1;
	public static final long MTP_SYNC_MODE_OFF		= 2;
	public static final long MTP_SYNC_MODE_DEFAULT	= MTP_SYNC_MODE_AUTO;
	
	/**
	 * Task group codes 0 to 9; the map default for groupByTasks is 0L, GROUPBY_TASKS_NONE.
	 */
	public static final long GROUPBY_TASKS_NONE 		= 0;
	public static final long GROUPBY_TASKS_LOCATION 	= 1;
	public static final long GROUPBY_TASKS_CATEGORY 	= 2;
	public static final long GROUPBY_TASKS_PRIORITY 	= 3;
	public static final long GROUPBY_TASKS_STATUS 		= 4;
	public static final long GROUPBY_TASKS_CONTACTS 	= 5;
	public static final long GROUPBY_TASKS_DUEDATE 		= 6;
	public static final long GROUPBY_TASKS_GTDSTATUS 	= 7;
	public static final long GROUPBY_TASKS_PROJECT 		= 8;
	public static final long GROUPBY_TASKS_STARTDATE 	= 9;
	public static final long GROUPBY_TASKS_DEFAULT 		= GROUPBY_TASKS_NONE;
	
	/**
	 * Contact group codes 0 to 7; every group-by key in the map defaults to 0L, its NONE code.
	 */
	public static final long GROUPBY_CONTACTS_NONE 		= 0;
	public static final long GROUPBY_CONTACTS_CATEGORY 	= 1;
	public static final long GROUPBY_CONTACTS_CITY 		= 2;
	public static final long GROUPBY_CONTACTS_CITY_ZIP 	= 3;
	public static final long GROUPBY_CONTACTS_COMPANY 	= 4;
	public static final long GROUPBY_CONTACTS_CUSTOM1 	= 5;
	public static final long GROUPBY_CONTACTS_COUNTRY 	= 6;
	public static final long GROUPBY_CONTACTS_COUNTRY_ZIP 	= 7;
	public static final long GROUPBY_CONTACTS_DEFAULT 	= GROUPBY_CONTACTS_NONE;
	
	public static final long GROUPBY_EVENTS_NONE 		= 0;
	public static final long GROUPBY_EVENTS_LOCATION 	= 1;
	public static final long GROUPBY_EVENTS_CATEGORY 	= 2;
	public static final long GROUPBY_EVENTS_ALARM 		= 3;
	public static final long GROUPBY_EVENTS_DEFAULT 	= GROUPBY_EVENTS_NONE;
	
	/**
	 * Memo and expense group codes each start at NONE = 0; the same number can mean different
	 * fields in different families, for example 2 is category for memos but not for expenses'
	 * contacts value.
	 */
	public static final long GROUPBY_MEMOS_NONE 		= 0;
	public static final long GROUPBY_MEMOS_CATEGORY		= 1;
	public static final long GROUPBY_MEMOS_CONTACTS		= 2;
	public static final long GROUPBY_MEMOS_DEFAULT 		= GROUPBY_MEMOS_NONE;
	
	public static final long GROUPBY_EXPENSES_NONE 		= 0;
	public static final long GROUPBY_EXPENSES_LOCATION 	= 1;
	public static final long GROUPBY_EXPENSES_CATEGORY 	= 2;
	public static final long GROUPBY_EXPENSES_TYPE 		= 3;
	public static final long GROUPBY_EXPENSES_CURRENCY 	= 4;
	public static final long GROUPBY_EXPENSES_CONTACTS 	= 5;
	public static final long GROUPBY_EXPENSES_DATE 		= 6;
	public static final long GROUPBY_EXPENSES_DEFAULT 	= GROUPBY_EXPENSES_NONE;
	
	/**
	 * Deal group codes skip 3, 7 and 8; location, category, status and contacts reuse the numbers
	 * 1, 2, 4 and 5 that the task family gives those fields.
	 */
	public static final long GROUPBY_DEALS_NONE 				= 0;
	public static final long GROUPBY_DEALS_LOCATION 			= 1;
	public static final long GROUPBY_DEALS_CATEGORY 			= 2;
	public static final long GROUPBY_DEALS_STATUS 				= 4;
	public static final long GROUPBY_DEALS_CONTACTS 			= 5;
	public static final long GROUPBY_DEALS_ESTIMATED_CLOSE_DATE	= 6;
	public static final long GROUPBY_DEALS_ACTUAL_CLOSE_DATE	= 9;
	public static final long GROUPBY_DEALS_DEFAULT 				= GROUPBY_DEALS_NONE;
	
	/**
	 * History group codes 0 to 4; the map default for groupByHistory is 0L.
	 */
	public static final long GROUPBY_HISTORY_NONE 		= 0;
	public static final long GROUPBY_HISTORY_CATEGORY 	= 1;
	public static final long GROUPBY_HISTORY_TYPE 		= 2;
	public static final long GROUPBY_HISTORY_CONTACTS 	= 3;
	public static final long GROUPBY_HISTORY_DATE 		= 4;
	public static final long GROUPBY_HISTORY_DEFAULT 	= GROUPBY_HISTORY_NONE;
	
	/**
	 * The map default for searchCompletedTasks is the Integer 1, the same value.
	 */
	public static final int SEARCH_COMPLETED_TASKS_DEFAULT = 1;
	
	
	/**
	 * 6 * 60 = 360, the number the map stores for newDayTime; the existing note gives the unit as
	 * minutes after midnight.
	 */
	public final static long NEWDAY_TIME_DEFAULT = 6 * 60;     // Minutes after midnight at which a new day starts (6am)

	/**
	 * Codes 0 to 4 for the day-view event height key stored as eventMinHeight; the map default 4
	 * is DAYVIEW_EVENT_HEIGHT_AUTO.
	 */
	public final static int DAYVIEW_EVENT_HEIGHT_10MIN = 0;
	public final static int DAYVIEW_EVENT_HEIGHT_15MIN = 1;
	public final static int DAYVIEW_EVENT_HEIGHT_20MIN = 2;
	public final static int DAYVIEW_EVENT_HEIGHT_30MIN = 3;
	public final static int DAYVIEW_EVENT_HEIGHT_AUTO = 4;
	public final static int DAYVIEW_EVENT_HEIGHT_DEFAULT = DAYVIEW_EVENT_HEIGHT_AUTO;

	public final static int ANDROIDAUTOSYNC_SYNCDEFAULT = 0;
	
	/**
	 * Matched by the 7L, 1L, 3L and 1L literals the map puts for the four days-per-week keys.
	 */
	public final static long CALENDAR_DAYS_PER_WEEK_DEFAULT = 7;
	public final static long CALENDAR_DAYS_PER_WEEK_DAYVIEW_DEFAULT = 1;
	public final static long CALENDAR_DAYS_PER_WEEK_DAYVIEW_TABLET_LANDSCAPE_DEFAULT = 3;
	public final static long CALENDAR_DAYS_PER_WEEK_DAYVIEW_TABLET_PORTRAIT_DEFAULT = 1;
	
	public static final String DEFAULT_CATEGORY_FILTER = "";
	
	/**
	 * CALLER_ID, alarm sound type and alarm time compensation default in the map to 0, -1 and 0,
	 * the same values as these constants; the two swipe keys default to 0L,
	 * SWIPE_ACTION_SHOWSWIPEMENU.
	 */
	public final static int CALLER_ID_DEFAULT = 0;
	public final static int ALARM_SOUND_TYPE_DEFAULT = -1;
	public final static int ALARM_TIME_COMPENSATION_DEFAULT = 0;
	public final static long SWIPE_RIGHT_ACTION_DEFAULT = 0;		// default for swipe right in contact list
	public final static long SWIPE_LEFT_ACTION_DEFAULT = 0;		// default for swipe left in contact list

	/**
	 * Stored swipe action codes 0 to 5, shared by the left and right swipe keys.
	 */
	public final static long SWIPE_ACTION_SHOWSWIPEMENU = 0;
	public final static long SWIPE_ACTION_CALL = 1;
	public final static long SWIPE_ACTION_SMS = 2;
	public final static long SWIPE_ACTION_EMAIL = 3;
	public final static long SWIPE_ACTION_MAP = 4;
	public final static long SWIPE_ACTION_CONTEXTMENU = 5;
	
	/**
	 * No code 0 exists; the hourDisplay key defaults to null in the map, so neither code applies
	 * until a value is saved.
	 */
	public final static long HOUR_DISPLAY_24 = 1;
	public final static long HOUR_DISPLAY_12 = 2;
		
	/**
	 * Sync transport codes 1 to 10; 0 is unused. The map default for syncType is 8L,
	 * SYNCTYPE_CLOUD.
	 */
	public final static long SYNCTYPE_USB					= 1;	// sync through USB cable
	public final static long SYNCTYPE_WIRELESS				= 2;	// sync wirelessly
	public final static long SYNCTYPE_WIFI					= 3;	// sync over WiFi
	public final static long SYNCTYPE_ANDROID				= 4;	// sync through Android
	public final static long SYNCTYPE_NONE					= 5;	// no sync types defined
	public final static long SYNCTYPE_USB_DEBUG_SOCKET		= 6;	// sync through a debug socket
	public final static long SYNCTYPE_BLUETOOTH				= 7;	// sync through bluetooth connection
	public final static long SYNCTYPE_CLOUD					= 8;	// sync through the cloud
	public final static long SYNCTYPE_PLANPLUS				= 9;	// sync through PlanPlus
	public final static long SYNCTYPE_USBPACKET				= 10;	// sync through a USB cable using the packet protocol
	public final static long SYNCTYPE_DEFAULT = SYNCTYPE_CLOUD;

	/**
	 * The map default for syncPrivate is 1L, the same value.
	 */
	public final static long SYNCPRIVATE_DEFAULT = 1;

    /**
     * The sensitivity default of 50 lies within the 10 to 100 range set by the MIN and MAX
     * constants; the map stores 50L for it.
     */
    public final static long SHAKEBRIGHT_TIMEOUT_DEFAULT = 0;
    public final static long SHAKEBRIGHT_SWITCHAPPS_DEFAULT = 0;
    public final static long SHAKEBRIGHT_SENSITIVITY_MIN = 10;
    public final static long SHAKEBRIGHT_SENSITIVITY_MAX = 100;
    public final static long SHAKEBRIGHT_SENSITIVITY_DEFAULT = 50;

	public final static long WIRELESS_AUTOSYNC_DEFAULT = 0;
	
	/**
	 * Priority display codes; see the null map default of priorityStyle, which matches none of
	 * them.
	 */
	public static final long PRIORITY_BASIC = 0;
	public static final long PRIORITY_NUMERIC = 1;
	public static final long PRIORITY_ALPHA = 2;
	
	/**
	 * Advertisement codes 0 to 3; the map default for advertisements is 0L, ADVERTISEMENTS_OFF.
	 */
	public static final long ADVERTISEMENTS_OFF 		= 0;
	public static final long ADVERTISEMENTS_ON 			= 1;
	public static final long ADVERTISEMENTS_MORE 		= 2;
	public static final long ADVERTISEMENTS_ALWAYS 		= 3;
	public static final long ADVERTISEMENTS_DEFAULT 	= ADVERTISEMENTS_OFF;
	
	/**
	 * Matched by the -1L the map stores for both the birthday and anniversary reminder keys.
	 */
	public static final long REMINDER_OFF				= -1;
	
	/**
	 * The map defaults for clRegistered, weekNumber, manualSync and showManualSyncOption are all
	 * 0L, equal to these constants.
	 */
	public static final long CLREGISTERED_DEFAULT 		= 0;
	public static final long WEEKNUMBER_DEFAULT 		= 0;
	public static final long MANUAL_SYNC_OFF 			= 0;
	public static final long MANUAL_SYNC_ON 			= 1;
	public static final long MANUAL_SYNC_DEFAULT 		= MANUAL_SYNC_OFF;
	public static final long SHOW_MANUAL_SYNC_OPTION_DEFAULT = 0;

	/**
	 * The map stores 0L for the meeting, unknown-contact and ring-in-native keys, matching these
	 * constants.
	 */
	public static final long NO_ALARM_SOUND_DURING_MEETINGS_DEFAULT = 0;		// Sets default behavior for silencing alarms if OS reports we are in a meeting
	public static final long PHONE_ACCOUNT_DEFAULT = 0;											// If non zero then we will use a phone sync account if detected
	public static final long ADD_UNKNOWN_CONTACTS_DEFAULT = 0;
	public static final long RING_ALARM_IN_NATIVE_DEFAULT = 0;
	
	/**
	 * The map default for alldayRows is 1L.
	 */
	public static final long ALLDAY_ROWS_DEFAULT = 1;											// Maximum number of rows to display all day events for Day and Week views
	
	/** The number of contacts to sync in a batch */
	public static final long CONTACT_BATCH_SIZE_DEFAULT = 50;

	/**
	 * 0 is the unlimited marker, so a saved 0 does not mean no contacts; the map default for
	 * contactMapCount is 20L.
	 */
	public static final long CONTACT_MAP_COUNT_UNLIMITED = 0;
	public static final long CONTACT_MAP_COUNT_DEFAULT = 20;

	/** The default font to use */
	public static final long FONT_DEJAOFFICE = 5;
	public static final long FONT_DEJAOFFICE_DECORATIVE = 6;
	public static final long FONT_SYSTEM = 0;
	public static final long FONT_MONOSPACE = 2;
	public static final long FONT_SERIF = 3;
	public static final long FONT_SANSSERIF = 4;
	public static final long FONT_OPEN_SANS = 7;
	public static final long FONT_DEFAULT = FONT_DEJAOFFICE;
	public static final long SHOW_MORE_FONTS_DEFAULT = 0;

	/** Default categories */
	public static final String DEFAULT_CATEGORY_DEFAULT = "";
	public static final String DEFAULT_CATEGORY_NONE = "-";
	
	/**
	 * Both scale keys default to 100L in the map, the same value as these constants.
	 */
	public static final long CALENDAR_DAYVIEW_SCALE_DEFAULT = 100;

	public static final long CALENDAR_WEEKVIEW_SCALE_DEFAULT = 100;

	/**
	 * Scheme codes are not in version order: 3 is the newest scheme named here. The light and dark
	 * calendar-color keys both default to 3L, CALENDAR_COLORS_DJO_V4.
	 */
	public static final long CALENDAR_COLORS_DJO_V3 = 0;
	public static final long CALENDAR_COLORS_DJO_V2 = 1;
	public static final long CALENDAR_COLORS_CUSTOM_COLORS = 2;
	public static final long CALENDAR_COLORS_DJO_V4 = 3;
	
	/**
	 * Collect-call and collect-SMS codes share the numbers 0 to 3. The map default for
	 * collectCalls is 1, COLLECT_CALL_ALL, while collectSMS defaults to 0, COLLECT_SMS_NONE.
	 */
	public static final int COLLECT_CALL_NONE = 0;
	public static final int COLLECT_CALL_ALL = 1;
	public static final int COLLECT_CALL_DJO_CONTACTS = 2;
	public static final int COLLECT_CALL_DJO_CONTACTS_CATEGORIES = 3;
	
	public static final int COLLECT_SMS_NONE = 0;
	public static final int COLLECT_SMS_ALL = 1;
	public static final int COLLECT_SMS_DJO_CONTACTS = 2;
	public static final int COLLECT_SMS_DJO_CONTACTS_CATEGORIES = 3;

	/** Universal setting for what entry fields to display in the day view. Though it doesn't technically need to be a bit field we'll use it as one */
	public static final int CALENDAR_DAYVIEW_DETAILS_NONE = 0;
	public static final int CALENDAR_DAYVIEW_DETAILS_CONTACTS = 0x01;
	public static final int CALENDAR_DAYVIEW_DETAILS_NOTE = 0x02;
	public static final int CALENDAR_DAYVIEW_DETAILS_LOCATION = 0x04;
	
	/**
	 * The default is declared ahead of the codes and equals EVENT_LASTVIEW_DAY; the map stores 1L
	 * for eventLastView.
	 */
	public final static long EVENT_LASTVIEW_DEFAULT = 1;
	public final static long EVENT_LASTVIEW_DAY = 1;
	public final static long EVENT_LASTVIEW_WEEK = 2;
	public final static long EVENT_LASTVIEW_MONTH = 3;
	public final static long EVENT_LASTVIEW_LIST = 4;
	public final static long EVENT_LASTVIEW_YEAR = 5;
	public final static long EVENT_LASTVIEW_WEEKGRID = 6;

	/**
	 * Time-lock codes are not in clock order: 3 is the 7 AM choice. The map default 0L is
	 * EVENT_TIME_LOCK_CURRENTTIME.
	 */
	public final static long EVENT_TIME_LOCK_CURRENTTIME = 0;
	public final static long EVENT_TIME_LOCK_8AM = 1;
	public final static long EVENT_TIME_LOCK_9AM = 2;
	public final static long EVENT_TIME_LOCK_7AM = 3;
	public final static long EVENT_TIME_LOCK_ALLDAY = 4;
	public final static long EVENT_TIME_LOCK_DEFAULT = EVENT_TIME_LOCK_CURRENTTIME;
	
	/**
	 * Shared by all seven group-by sort-order keys, which default to 0L, ascending.
	 */
	public final static long GROUPBY_SORTORDER_ASCENDING = 0;
	public final static long GROUPBY_SORTORDER_DESCENDING = 1;
	
	/**
	 * When the MRU completion-code list is rebuilt with updateMRUList, this is the kind of value
	 * the maxItems argument expects; the list key itself defaults to null, and updateMRUList
	 * returns just the new item for a null list.
	 */
	public final static int COMPLETION_CODES_MAX = 5;

	/**
	 * 48 hours * 3600000 ms per hour = 172800000 ms.
	 */
	public final static long LOGGING_DURATION = 172800000;		// 48 hours in milliseconds
	
	/**
	 * The USE_PHONE_LOCAL_TIME_OFF, ON and ON_HOMETZONLY constants below repeat 0, 1 and 2, so a
	 * stored value reads the same under either set; the map default -1L is
	 * USE_PHONE_LOCAL_TIME_UNDECIDED.
	 */
	public final static long USE_PHONE_LOCAL_TIME_NO = 0;
	public final static long USE_PHONE_LOCAL_TIME_YES = 1;
	public final static long USE_PHONE_LOCAL_TIME_YES_HOMETZONLY = 2;		// Will show phones local time when not in the home timezone but not when in the home timezone
	public final static long USE_PHONE_LOCAL_TIME_UNDECIDED = -1;
	public final static long USE_PHONE_LOCAL_TIME_DEFAULT = USE_PHONE_LOCAL_TIME_UNDECIDED;
	
	public final static long USE_PHONE_LOCAL_TIME_OFF = 0;
	public final static long USE_PHONE_LOCAL_TIME_ON = 1;
	public final static long USE_PHONE_LOCAL_TIME_ON_HOMETZONLY = 2;		// Will show phones local time when not in the home timezone but not when in the home timezone
	
	/**
	 * The map stores 0L for usingPhoneLocalTime and timezonePrompt, and 5L for timePickerInterval,
	 * matching these three constants.
	 */
	public final static long USING_PHONE_LOCAL_TIME_DEFAULT = 0;

	public final static long TIMEZONE_PROMPT_DEFAULT = 0;
	public final static long TIME_PICKER_INTERVAL_DEFAULT = 5;

	/**
	 * Tablet mode codes 0 to 2; the map default for tabletMode is 0L, TABLET_MODE_OFF.
	 */
	public final static long TABLET_MODE_OFF = 0;
	public final static long TABLET_MODE_HORIZONTAL_VERTICAL = 1;
	public final static long TABLET_MODE_HORIZONTAL = 2;
	public final static long TABLET_MODE_DEFAULT = TABLET_MODE_OFF;

	/**
	 * The map default for iconStyle is 1L, the second of these two codes.
	 */
	public final static long ICONSTYLE_OLD = 0;
	public final static long ICONSTYLE_NEW_2023 = 1;

	/**
	 * No 0 code exists; the map default for calendarExportFormat is 2, CALENDAR_EXPORT_FORMAT_ICS.
	 */
	public static final int CALENDAR_EXPORT_FORMAT_VCS = 1;
	public static final int CALENDAR_EXPORT_FORMAT_ICS = 2;
	public static final int CALENDAR_EXPORT_FORMAT_DEFAULT = CALENDAR_EXPORT_FORMAT_ICS;
	
	/**
	 * The white and black theme weekend-color keys both default to 2 in the map,
	 * WEEKEND_COLOR_DARK.
	 */
	public static final int WEEKEND_COLOR_THEME_WHITE_DEFAULT = 2;
	public static final int WEEKEND_COLOR_THEME_BLACK_DEFAULT = 2;
	public static final int WEEKEND_COLOR_NONE = 0;
	public static final int WEEKEND_COLOR_LIGHT = 1;
	public static final int WEEKEND_COLOR_DARK = 2;

	/**
	 * The map default for the theme key and App.THEME_KEY_ALL is 0, THEME_WHITE.
	 */
	public static final int THEME_WHITE = 0;
	public static final int THEME_BLACK = 1;
	public static final int THEME_PHONE = 2;
	public static final int THEME_DEFAULT = THEME_WHITE;

    public static final int NOTIFICATION_STYLE_41_DEFAULT = -1;
    public static final int NOTIFICATION_STYLE_20 = 0;
    public static final int NOTIFICATION_STYLE_41 = 1;
    public static final int NOTIFICATION_STYLE_80 = 2;
    public static final int NOTIFICATION_STYLE_NOT_SET = -1;

	/**
	 * The map default for both task default start and due date keys is 0, TASK_DEFAULT_DATE_NONE.
	 */
	public static final int TASK_DEFAULT_DATE_NONE = 0;
    public static final int TASK_DEFAULT_DATE_TODAY = 1;
    public static final int TASK_DEFAULT_DATE_DEFAULT = TASK_DEFAULT_DATE_NONE;

    /**
     * The map default for defaultDuration is the same 60.
     */
    public static final int DEFAULT_DURATION_DEFAULT = 60;

    /**
     * The map default for weekGridMode is 1, WEEKGRID_MODE_VERTICAL.
     */
    public static final int WEEKGRID_MODE_HORIZONTAL = 0;
    public static final int WEEKGRID_MODE_VERTICAL = 1;
    public static final int DEFAULT_WEEKGRID_MODE = WEEKGRID_MODE_VERTICAL;

    public static final long CALENDAR_DAYVIEW_TABLET_EXTRAPANEL_DEFAULT = 0;

    /**
     * Bit flags stored together in the noteLinks key; test one with (value & NOTE_LINKS_MAP) != 0.
     */
    public static final int NOTE_LINKS_WEB = 0x01;              // if html markup should create web links
    public static final int NOTE_LINKS_EMAIL = 0x02;            // if html markup should create email links
    public static final int NOTE_LINKS_PHONE = 0x04;            // if html markup should create phone links
    public static final int NOTE_LINKS_MAP = 0x08;              // if html markup should create map links
    public static final int NOTE_LINKS_DEFAULT = NOTE_LINKS_WEB | NOTE_LINKS_EMAIL | NOTE_LINKS_PHONE;  // by default enable web, email, and phone links

    /**
     * The map stores 0 for PREF_KEY_LAST_REVIEW_PROMPT_RESULT, so a fresh install reads as "not
     * yet shown".
     */
    public static final int LAST_REVIEW_PROMPT_RESULT_NONE = 0; // The user did not see the prompt yet
    public static final int LAST_REVIEW_PROMPT_RESULT_YES = 1;
    public static final int LAST_REVIEW_PROMPT_RESULT_NO = 2;
    public static final int LAST_REVIEW_PROMPT_RESULT_LATER = 3;

    /**
     * The map default for ttsVolume and ttsSpeed is 50 and 150, the same values.
     */
    public static final int TTS_VOLUME_DEFAULT = 50;                // 50%
    public static final int TTS_SPEED_DEFAULT = 150;

    /**
     * Interface codes 0 to 4; the map default for the interface key is 4, INTERFACE_V7.
     */
    public static final int INTERFACE_V3 = 0;
    public static final int INTERFACE_V4 = 1;
    public static final int INTERFACE_V5 = 2;
    public static final int INTERFACE_V6 = 3;
    public static final int INTERFACE_V7 = 4;

    /**
     * Caller-id position codes 0 to 2 and month-view category color codes 0 and 1; the map
     * defaults are 0 and 0L, top and on-background.
     */
    public static final int CALLER_ID_POSITION_TOP                  = 0;
    public static final int CALLER_ID_POSITION_MIDDLE               = 1;
    public static final int CALLER_ID_POSITION_BOTTOM               = 2;
    public static final long CALENDAR_MONTH_VIEW_CATEGORY_COLORS_ON_BACKGROUND = 0;
    public static final long CALENDAR_MONTH_VIEW_CATEGORY_COLORS_ON_TEXT = 1;

    /**
     * The default and AUTO share 0; the map stores 0 for sideMenuColor.
     */
    public static final int SIDEMENU_COLOR_DEFAULT                  = 0;
    public static final int SIDEMENU_COLOR_AUTO                     = 0;    // will use the same color as the current theme
    public static final int SIDEMENU_COLOR_BLACKTEXT_WHITEBACKGROUND= 1;
    public static final int SIDEMENU_COLOR_WHITETEXT_BLACKBACKGROUND= 2;

    /**
     * The default and AUTOMATIC share 0. The map default for snoozeTime is 300000, equal to
     * SNOOZE_TIME_DEFAULT, and for snoozeNotification 0.
     */
    public static final int SNOOZE_NOTIFICATION_DEFAULT             = 0;
    public static final int SNOOZE_NOTIFICATION_AUTOMATIC           = 0;
    public static final int SNOOZE_NOTIFICATION_PROMPT              = 1;
    public static final int SNOOZE_TIME_DEFAULT	                    = 300000;

    /**
     * The map default for templatePrompt is 1, the same value.
     */
    public static final int TEMPLATE_PROMPT_DEFAULT                 = 1;

    /**
     * The map stores 5000L for scrollSpeed as a Long, matching this long constant.
     */
    public static final long WIDGET_SCROLL_SPEED_DEFAULT			= 5000;

    /**
     * Content codes 0 to 4; the map default 4 is
     * WIDGET_SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS and the event option default 3 is
     * WIDGET_SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY.
     */
    public static final int WIDGET_SCROLL_CONTENT_OPTION_EVENTS				= 0;
    public static final int WIDGET_SCROLL_CONTENT_OPTION_TASKS				= 1;
    public static final int WIDGET_SCROLL_CONTENT_OPTION_CONTACTS			= 2;
    public static final int WIDGET_SCROLL_CONTENT_OPTION_EVENTS_TASKS 		= 3;
    public static final int WIDGET_SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS = 4;
    public static final int WIDGET_SCROLL_CONTENT_OPTION_DEFAULT			= WIDGET_SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS;
    public static final int WIDGET_SCROLL_EVENT_OPTION_NEXT_1_EVENT_TODAY	= 0;
    public static final int WIDGET_SCROLL_EVENT_OPTION_NEXT_2_EVENTS_TODAY	= 1;
    public static final int WIDGET_SCROLL_EVENT_OPTION_NEXT_3_EVENTS_TODAY	= 2;
    public static final int WIDGET_SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY     = 3;
    public static final int WIDGET_SCROLL_EVENT_OPTION_DEFAULT	            = WIDGET_SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY;

    /**
     * The map default for addressFormat is 0, ADDRESS_FORMAT_INTERNATIONAL.
     */
    public static final int ADDRESS_FORMAT_INTERNATIONAL            = 0;
    public static final int ADDRESS_FORMAT_UNITED_STATES            = 1;
    public static final int ADDRESS_FORMAT_DEFAULT                  = ADDRESS_FORMAT_INTERNATIONAL;

	/**
	 * The map default for wifiLastOS is 0, WIFI_LAST_OS_UNKNOWN.
	 */
	public static final int WIFI_LAST_OS_UNKNOWN					= 0;
	public static final int WIFI_LAST_OS_WINDOWS					= 1;
	public static final int WIFI_LAST_OS_MAC						= 2;
	public static final int WIFI_LAST_OS_DEFAULT					= WIFI_LAST_OS_UNKNOWN;

    public static final int XMPP_SHOW_MESSAGES_DEFAULT	            = 0;
	
	/**
	 * Stored as a string value; the map writes CLPRODUCT_CODE_DEFAULT itself for clProductCode, so
	 * changing the default constant changes the map default too.
	 */
	public static final String CLPRODUCT_CODE_JCLG		= "JCLG";
	public static final String CLPRODUCT_CODE_CLG40		= "CLG40";
	public static final String CLPRODUCT_CODE_CLO40		= "CLO40";
	public static final String CLPRODUCT_CODE_CLX40		= "CLX40";
	public static final String CLPRODUCT_CODE_CLFA40 	= "CLFA40";
	public static final String CLPRODUCT_CODE_CLTC40 	= "CLTC40";
	public static final String CLPRODUCT_CODE_CLP40 	= "CLP40";
	public static final String CLPRODUCT_CODE_DLE40 	= "DLE40";
	public static final String CLPRODUCT_CODE_O2G 		= "O2G";
	public static final String CLPRODUCT_CODE_CLPDT40	= "CLPDT40";
	public static final String CLPRODUCT_CODE_DEFAULT 	= CLPRODUCT_CODE_CLX40;
	
	/**
	 * Matches the Integer 0 the map puts for every launch-in-search key, including the opportunity
	 * one.
	 */
	public static final int LAUNCH_IN_SEARCH_DEFAULT = 0; 		// 0 = no, 1 = yes

	/**
	 * The map writes 1 for autoComplete, 1L for autocompleteAddresses, 1 for both group-add keys
	 * and the two use keys, and 0 for useISODates, matching these constants.
	 */
	public static final int AUTOCOMPLETE_DEFAULT = 1;
	public static final long AUTOCOMPLETE_ADDRESSES_DEFAULT = 1;
	public static final int ADD_CONTACTS_TO_DJO_GROUP_DEFAULT = 1;
	public static final int ADD_CONTACTS_TO_SYSTEM_GROUP_DEFAULT = 1;
	public static final int USE_DEJAEXPENSE_DEFAULT = 1;
	public static final int USE_DEJAJOURNAL_DEFAULT = 1;
	public static final int USE_ISO_DATES_DEFAULT = 0;

	/**
	 * Contact file-as codes; the map default 0 is CONTACT_SYNC_FILEAS_FORMAT_DEFAULT, which is its
	 * own code and not one of the two name orders.
	 */
	public static final int CONTACT_SYNC_FILEAS_FORMAT_DEFAULT = 0;
	public static final int CONTACT_SYNC_FILEAS_FORMAT_LAST_FIRST = 1;
	public static final int CONTACT_SYNC_FILEAS_FORMAT_FIRST_LAST = 2;

    /**
     * Interface style codes 0 to 6; the map default for uiMode is 0, the first of them.
     */
    public static final int UI_MODE_DEJAOFFICE      = 0;
    public static final int UI_MODE_ACT             = 1;
    public static final int UI_MODE_GOLDMINE        = 2;
    public static final int UI_MODE_OUTLOOK         = 3;
    public static final int UI_MODE_PALM            = 4;
    public static final int UI_MODE_DIRECT          = 5;
    public static final int UI_MODE_FRANKLIN_COVEY	= 6;

    /**
     * Used as the map default for the emoji list key. Entries are written as UTF-16 escapes and
     * several take more than one char, so String.length() counts chars rather than entries and
     * splitting by char would break them; iterate by code point instead.
     */
    public static final String EmojiCustomListDefault = "\uD83D\uDCC5\uD83D\uDCDE\uD83E\uDD1D\u2611\uD83D\uDC36\uD83D\uDC31\u2708\uFE0F\uD83D\uDE98\u2601\uD83C\uDFDB\uD83D\uDD6F\uFE0F\uD83D\uDE0E\uD83C\uDF42\uD83D\uDC69\uD83D\uDC68\uD83D\uDC6A\uD83C\uDF82\uD83C\uDF55\uD83C\uDF34\uD83C\uDFD6\uFE0F\u26BD\uD83C\uDFC8\u2600\uFE0F\uD83D\uDCB2\uD83D\uDCB3\uD83D\uDCC8";	// any items you want to be included in the calendar category pick for emojis
    /**
     * Its escape sequence is exactly the opening of EmojiCustomListDefault, so the default list
     * already contains every required entry.
     */
    public static final String EmojiRequiredList = "\uD83D\uDCC5\uD83D\uDCDE\uD83E\uDD1D\u2611";		// the user won't be able to remove these Emojis from the Emoji category pick

    /**
     * The default and DETAILS share 0; the map stores 0 for lastContactViewTab.
     */
    public static final int LASTCONTACTVIEWTAB_DEFAULT	= 0;
    public static final int LASTCONTACTVIEWTAB_DETAILS = 0;
    public static final int LASTCONTACTVIEWTAB_NOTES = 1;
    public static final int LASTCONTACTVIEWTAB_HISTORY = 2;

    /**
     * The map default for mapSource is 1 and for mapSourceMapNearby 2, the second and third of
     * these codes.
     */
    public static final int MAPSOURCE_BING                  = 0;
    public static final int MAPSOURCE_GOOGLE                = 1;
    public static final int MAPSOURCE_OPENSTREETMAP         = 2;

    /**
     * The map default for locationPicker is 1, LOCATION_PICKER_MANUAL; for locationSearch it is 0,
     * LOCATION_SEARCH_MANUAL.
     */
    public static final int LOCATION_PICKER_ALWAYS          = 0;
    public static final int LOCATION_PICKER_MANUAL          = 1;
    public static final int LOCATION_PICKER_DEFAULT         = LOCATION_PICKER_MANUAL;

    public static final int LOCATION_SEARCH_MANUAL          = 0;
    public static final int LOCATION_SEARCH_WHILE_TYPING    = 1;

    /**
     * The deal and opportunity search codes are int while the history ones are long; the map
     * stores Integer 1 for the deal and opportunity keys and Long 0L for the history key.
     */
    public static final int DEAL_SEARCH_SUBJECT = 0;
    public static final int DEAL_SEARCH_SUBJECTNOTES = 1;

    public static final int OPPORTUNITY_SEARCH_SUBJECT = 0;
    public static final int OPPORTUNITY_SEARCH_SUBJECTNOTES = 1;

    public static final long HISTORY_SEARCH_SUBJECT = 0;
    public static final long HISTORY_SEARCH_SUBJECTNOTES = 1;

    static {
    	// Runs once when the class is initialized. Later puts for the same key replace earlier
    	// ones, so the order of the statements below, and above all the addDefaultPrefs calls at
    	// the end, decides which value wins.
    	m_hashDefaults = new HashMap<>();
    	m_hashDefaults.put(PREF_KEY_SYNC_MODE, 0L);
    	m_hashDefaults.put(PREF_KEY_ACCOUNT, null);
    	// Integer 0 here, while many other numeric defaults are Long; a caller expecting Long from
    	// this key would get a ClassCastException on a direct cast.
    	m_hashDefaults.put(PREF_KEY_CALENDAR, 0);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_ACCOUNTS, null);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_CALENDAR_PRIMARY_SORT, "startTimestamp");
    	m_hashDefaults.put(PREF_KEY_CALENDAR_PRIMARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SECONDARY_SORT, "subject");
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SECONDARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_CONDUITS, "ADTM");
    	m_hashDefaults.put(PREF_KEY_DEVICE_ID, null);
    	m_hashDefaults.put(PREF_KEY_EXCLUDED_CATEGORIES_A, null);
    	m_hashDefaults.put(PREF_KEY_EXCLUDED_CATEGORIES_D, null);
    	m_hashDefaults.put(PREF_KEY_LAST_SYNC_PC_TIME, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_SYNC_PC_TIME_DEVICE_PROCESSED, -1);
    	m_hashDefaults.put(PREF_KEY_LAST_SYNC_PC_TIME_DEVICE_PROCESSED_EVENTS, -1);
    	m_hashDefaults.put(PREF_KEY_LAST_SYNC_TO_ANDROID, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_SYNC_TO_ANDROID_EVENTS, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_SYNC_DEVICE_TIME, null);
    	m_hashDefaults.put(PREF_KEY_LATEST_MODIFIED_PC_CONTACT, null);
    	m_hashDefaults.put(PREF_KEY_LATEST_MODIFIED_PC_EVENT, 0);
    	m_hashDefaults.put(PREF_KEY_LOGGING, 0);
    	m_hashDefaults.put(PREF_KEY_MEMO_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_MEMO_DISPLAY_STYLE, null);
    	m_hashDefaults.put(PREF_KEY_MEMO_PRIMARY_SORT, "subject");
    	m_hashDefaults.put(PREF_KEY_MEMO_PRIMARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_MEMO_SECONDARY_SORT, null);
    	m_hashDefaults.put(PREF_KEY_MEMO_SECONDARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_PIM_NAME, "");
    	m_hashDefaults.put(PREF_KEY_PURGE, "");
    	m_hashDefaults.put(PREF_KEY_TABLE_SCHEMA, 0);
    	m_hashDefaults.put(PREF_KEY_TASK_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_TASK_DISPLAY_STYLE, null);
    	m_hashDefaults.put(PREF_KEY_TASK_PRIMARY_SORT, "startTimestamp");
    	m_hashDefaults.put(PREF_KEY_TASK_PRIMARY_SORT_DIRECTION, "ASC");
    	// Long 1L, while the opportunity and deal search-option keys further down get Integer 1;
    	// the same logical value appears under two boxed types.
    	m_hashDefaults.put(PREF_KEY_TASK_SEARCHOPTIONS, 1L);
    	m_hashDefaults.put(PREF_KEY_TASK_SECONDARY_SORT, "autoid");
    	m_hashDefaults.put(PREF_KEY_TASK_SECONDARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_TASK_TERTIARY_SORT, "autoid");
    	m_hashDefaults.put(PREF_KEY_TASK_TERTIARY_SORT_DIRECTION, "ASC");
    	// Integer 1, numerically SHOW_COMPLETED_ALL; the calendar show-completed key on the line
    	// below uses the same value.
    	m_hashDefaults.put(PREF_KEY_TASK_SHOW_COMPLETED, 1);
    	m_hashDefaults.put(PREF_KEY_TASK_VERSION, null);
    	m_hashDefaults.put(PREF_KEY_TASK_ROLLOVER_AUTO, 0);
    	m_hashDefaults.put(PREF_KEY_TASK_ROLLOVER_DATE, 0);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SHOW_COMPLETED, 1);
    	m_hashDefaults.put(PREF_KEY_DEVICE_OS_VERSION, null);
    	m_hashDefaults.put(PREF_KEY_TASK_SHOW_OPTIONS_ACTIVE, 0L);
    	m_hashDefaults.put(PREF_KEY_TASK_SHOW_OPTIONS_PAST_DUE, 0L);
    	m_hashDefaults.put(PREF_KEY_TASK_SHOW_OPTIONS_NO_DUE_DATE, 1);
    	m_hashDefaults.put(PREF_KEY_TASK_SHOW_OPTIONS_PAST_DUE_SHOW_COMPLETED, 0);
    	// 3L and 12L are numerically TASK_SHOWOPTION_TODAY and TASK_SHOWOPTION_NONE.
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_OPTIONS_ACTIVE, 3L);
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_OPTIONS_PAST_DUE, 12L);
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_OPTIONS_NO_DUE_DATE, 0);
    	m_hashDefaults.put(PREF_KEY_TODAY_SORT_OPTION, 0L);
    	// 5L is numerically TODAY_SORTBY_STARTDATE, the value of TODAY_SORTBY_EVENTS_DEFAULT.
    	m_hashDefaults.put(PREF_KEY_TODAY_SORT_OPTION_EVENTS, 5L);
    	m_hashDefaults.put(PREF_KEY_TODAY_SORT_OPTION_ORDER, "ASC");
    	m_hashDefaults.put(PREF_KEY_TODAY_SORT_OPTION_ORDER_EVENTS, "ASC");
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_COMPLETED, 0);
    	// These today-view keys use Boolean defaults, unlike most on/off keys here, which use 0 or
    	// 1 numbers; code reading them must expect Boolean.
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_TASKS, true);
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_CALENDAR, true);
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_CONTACTS, true);
    	m_hashDefaults.put(PREF_KEY_TODAY_FUTURE_DAYS, 0);
    	m_hashDefaults.put(PREF_KEY_TODAY_PAST_EVENTS, false);
    	m_hashDefaults.put(PREF_KEY_TODAY_ALLDAY_EVENTS, true);
    	m_hashDefaults.put(PREF_KEY_TODAY_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_LAST_TRACK_CHECK_PRETIME_EVENTS, 1);
    	m_hashDefaults.put(PREF_KEY_LAST_TRACK_CHECK_PRETIME_CONTACTS, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_ALARM_TIME, null);
    	m_hashDefaults.put(PREF_KEY_CURRENT_ALARM_TIME, null);
    	m_hashDefaults.put(PREF_KEY_LAST_CONTACT_ID, 0);
    	m_hashDefaults.put(PREF_KEY_DISPLAYSIZE_BASE, null);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SORTORDER, 1);
    	m_hashDefaults.put(PREF_KEY_CONTACT_CATEGORYFILTER, null);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SEARCHOPTIONS, 1L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SEARCHOPTIONS, 1L);
    	m_hashDefaults.put(PREF_KEY_SYNCTOOMANYRECORDSPROMPT, 0);
    	m_hashDefaults.put(PREF_KEY_SYNCCALENDARTOANDROIDAPP, 0);
    	m_hashDefaults.put(PREF_KEY_CONTACTAPP, null);
    	m_hashDefaults.put(PREF_KEY_CALENDARAPP, null);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_ALARM_VIBRATE, 1L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_ALARM_SOUND, 0L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_ALARM_INSISTENT, 1L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_ALARM_RING, 1L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_ALARM_INSISTENT_INTERVAL, 60000L);
    	m_hashDefaults.put(PREF_KEY_FIRSTSYNCSETUP, 0);
    	m_hashDefaults.put(PREF_KEY_FIRSTSYNCSETUP_PHASE2, null);
    	m_hashDefaults.put(PREF_KEY_SYNC_ANDROID_CONTACTS_TO_PC, 1L);
    	m_hashDefaults.put(PREF_KEY_SYNC_ANDROID_CALENDAR_TO_PC, 0L);
    	m_hashDefaults.put(PREF_KEY_SYNC_ANDROID_CONTACTS_TO_PC_PREVIOUS, 0L);
    	m_hashDefaults.put(PREF_KEY_SYNC_ANDROID_CALENDAR_TO_PC_PREVIOUS, 0L);
    	m_hashDefaults.put(PREF_KEY_SYNC_CATEGORIES_TO_ACCOUNTS, 0);
    	m_hashDefaults.put(PREF_KEY_SYNC_ANDROID_CONTACT_NOTES, 1L);
    	m_hashDefaults.put(PREF_KEY_THEME_BASE, 0);
    	// A key defined in App rather than in this class, given the same 0 as the theme base key.
    	m_hashDefaults.put(App.THEME_KEY_ALL, 0);
    	m_hashDefaults.put(PREF_KEY_NOLOGCLEAR, 0);
    	m_hashDefaults.put(PREF_KEY_SNOOZE_LAST_VALUE, 0);
    	m_hashDefaults.put(PREF_KEY_SYNC_DIRECTION, 0L);
    	m_hashDefaults.put(PREF_KEY_SYNC, 0L);
    	m_hashDefaults.put(PREF_KEY_PC_BUILD_NUM, 1);
    	m_hashDefaults.put(PREF_KEY_VERSION_CODE, 0);
    	m_hashDefaults.put(PREF_KEY_PCSYNCCOUNTER, 0);
    	m_hashDefaults.put(PREF_KEY_FIRSTDEVICESYNC, null);
    	m_hashDefaults.put(PREF_KEY_ERRORCHECK_LASTPCSYNC, 0);
    	m_hashDefaults.put(PREF_KEY_ERRORCHECK_FAILED, 0);
    	m_hashDefaults.put(PREF_KEY_HOURDISPLAY, null);
    	m_hashDefaults.put(PREF_KEY_FIRSTDAYOFWEEK, 1);
    	m_hashDefaults.put(PREF_KEY_FIRSTDAYOFWEEK_EVENTGRIDVIEW, 2);
    	m_hashDefaults.put(PREF_KEY_EVENTS_LASTVIEW, 1L);
    	m_hashDefaults.put(PREF_KEY_LASTSCREENVISITED, null);
    	m_hashDefaults.put(PREF_KEY_SYNCSOURCEPACKAGE, null);
    	m_hashDefaults.put(PREF_KEY_LAST_INTERNALEVENT_UPDATE, -1);
    	m_hashDefaults.put(PREF_KEY_LOGGING_ENDTIME, 0);
    	m_hashDefaults.put(PREF_KEY_MASKPRIVATE, 0);
    	m_hashDefaults.put(PREF_KEY_HIDEPRIVATE, 0);
    	m_hashDefaults.put(PREF_KEY_SYNCPRIVATE, 1L);
    	m_hashDefaults.put(PREF_KEY_PRIVATE_PASSWORD, "");
    	m_hashDefaults.put(PREF_KEY_PRIVATE_TIMEOUT, 300000L);
    	// 8L equals SYNCTYPE_CLOUD.
    	m_hashDefaults.put(PREF_KEY_SYNCTYPE, 8L);
    	m_hashDefaults.put(PREF_KEY_CONTACT_ACCOUNT_DEFAULT, null);
    	m_hashDefaults.put(PREF_KEY_CONTACT_ACCOUNT_LIST, null);
    	m_hashDefaults.put(PREF_KEY_NEWANDROIDCALENDAR, null);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_USERNAME, "");
    	m_hashDefaults.put(PREF_KEY_WIRELESS_PASSWORD, "");
    	m_hashDefaults.put(PREF_KEY_WIRELESS_COMPANYCODE, "");
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTSYNCTIME_WEB, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_WAITFORPC, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTSYNCSUCCEEDED, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_PURGEHHNEXTSYNC, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_REREADHHNEXTSYNC, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_REREADPCNEXTSYNC, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTSYNCTIME, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTPACKETNUMBER, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTPACKETNUMBERA, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTPACKETNUMBERD, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTPACKETNUMBERT, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_LASTPACKETNUMBERM, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_EXCLUDEDCATEGORIESA, "");
    	m_hashDefaults.put(PREF_KEY_WIRELESS_EXCLUDEDCATEGORIESD, "");
    	m_hashDefaults.put(PREF_KEY_WIRELESS_EXCLUDEDCATEGORIEST, "");
    	m_hashDefaults.put(PREF_KEY_WIRELESS_EXCLUDEDCATEGORIESM, "");
    	m_hashDefaults.put(PREF_KEY_WIRELESS_DISPLAYNAMEPC, null);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_SWITCHDEVICES, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_AUTOSYNCTIME, 0L);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_NEXTAUTOSYNC, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_RESTART_OLD_LOW_PACKET, 0);
    	m_hashDefaults.put(PREF_KEY_WIRELESS_RESTART_ON_TYPE, 0);
    	m_hashDefaults.put(PREF_KEY_DEBUG_SHOWMORE, 0);
    	m_hashDefaults.put(PREF_KEY_WIFI_PASSWORD, null);
    	m_hashDefaults.put(PREF_KEY_WIFI_IP_INFO_BASE, null);
    	// Integer 300000, the value of SNOOZE_TIME_DEFAULT.
    	m_hashDefaults.put(PREF_KEY_SNOOZE_TIME, 300000);
    	m_hashDefaults.put(PREF_KEY_ANDROIDAUTOSYNC_SYNCCONTACTS_FROM_ANDROID, 0);
    	m_hashDefaults.put(PREF_KEY_ANDROIDAUTOSYNC_SYNCCALENDAR_FROM_ANDROID, 0);
    	m_hashDefaults.put(PREF_KEY_ANDROIDAUTOSYNC_SYNCCONTACTS_TO_ANDROID, 0);
    	m_hashDefaults.put(PREF_KEY_ANDROIDAUTOSYNC_SYNCCALENDAR_TO_ANDROID, 0);
    	m_hashDefaults.put(PREF_KEY_ANDROIDAUTOSYNC_AUTOSYNCTIME, 0L);
    	m_hashDefaults.put(PREF_KEY_ANDROIDAUTOSYNC_NEXTAUTOSYNC, 0);
    	m_hashDefaults.put(PREF_KEY_PRIORITY_STYLE, null);
    	m_hashDefaults.put(PREF_KEY_EXPENSE_PRIMARY_SORT, "typeString");
    	m_hashDefaults.put(PREF_KEY_EXPENSE_SECONDARY_SORT, "autoid");
    	m_hashDefaults.put(PREF_KEY_EXPENSE_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_EXPENSE_DEFAULT_CURRENCY, 0);
    	m_hashDefaults.put(PREF_KEY_HISTORY_PRIMARY_SORT, "timeStamp");
    	m_hashDefaults.put(PREF_KEY_HISTORY_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_GROUPBY_HISTORY, 0L);
    	m_hashDefaults.put(PREF_KEY_ESTIMATED_CONTACT_COUNT, -1);
    	m_hashDefaults.put(PREF_KEY_TABLET_MODE, 0L);
    	m_hashDefaults.put(PREF_KEY_SYNC_GROUP_TO_CATEGORY, 0L);
    	m_hashDefaults.put(PREF_KEY_ALARM_DEFAULT, 15L);
    	m_hashDefaults.put(PREF_KEY_ALARM_ALLDAY_DEFAULT, -1L);
    	m_hashDefaults.put(PREF_KEY_EVENT_TIME_LOCK, 0L);
    	m_hashDefaults.put(PREF_KEY_LANGUAGE_CODE, null);
    	m_hashDefaults.put(PREF_KEY_LANGUAGE_COUNTRY, null);
    	m_hashDefaults.put(PREF_KEY_TIME_PICKER_INTERVAL, 5L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_CONTACTS, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_EVENTS, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_TASKS, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_MEMO, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_EXPENSE, 0L);
    	m_hashDefaults.put(PREF_KEY_MANUAL_SYNC, 0L);
    	m_hashDefaults.put(PREF_KEY_SHOW_MANUAL_SYNC_OPTION, 0L);
    	m_hashDefaults.put(PREF_KEY_SQLITE_VERSION, "");
    	m_hashDefaults.put(PREF_KEY_SQLITE_VERSION_ORIGINAL, "");
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_ID_EVENT, 0);
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_TIME_EVENT, 0);
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_DESCRIPTION_EVENT, "");
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_LOCATION_EVENT, "");
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_ID_TASK, 0);
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_TIME_TASK, 0);
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_DESCRIPTION_TASK, "");
    	m_hashDefaults.put(PREF_KEY_ALARM_NEXT_LOCATION_TASK, "");
    	m_hashDefaults.put(PREF_KEY_ADVERTISEMENTS, 0L);
    	// Uses the named default rather than a literal, unlike most entries here.
    	m_hashDefaults.put(PREF_KEY_CLPRODUCT_CODE, CLPRODUCT_CODE_DEFAULT);
    	m_hashDefaults.put(PREF_KEY_CLREGISTERED, 0L);
    	m_hashDefaults.put(PREF_KEY_WEEKNUMBER, 0L);
    	m_hashDefaults.put(PREF_KEY_SHAKEBRIGHT_TIMEOUT, 0L);
    	m_hashDefaults.put(PREF_KEY_SHAKEBRIGHT_SENSITIVITY, 50L);
    	m_hashDefaults.put(PREF_KEY_SHAKEBRIGHT_SWITCHAPPS, 0L);
    	m_hashDefaults.put(PREF_KEY_LASTOUTGOINGCALL, null);
    	m_hashDefaults.put(PREF_KEY_LASTINCOMINGCALL, null);
    	m_hashDefaults.put(PREF_KEY_ADD_UNKNOWN_CONTACTS, 0L);
    	m_hashDefaults.put(PREF_KEY_NO_ALARM_SOUND_DURING_MEETINGS, 0L);
    	m_hashDefaults.put(PREF_KEY_PHONE_ACCOUNT_SAMSUNG, 0L);
    	m_hashDefaults.put(PREF_KEY_PHONE_ACCOUNT_HTC, 0L);
    	m_hashDefaults.put(PREF_KEY_PHONE_ACCOUNT_ESI, 0L);
    	m_hashDefaults.put(PREF_KEY_PHONE_ACCOUNT_BLACKPHONE, 0L);
    	m_hashDefaults.put(PREF_KEY_BRAND, "");
    	m_hashDefaults.put(PREF_KEY_DEVICE, "");
    	m_hashDefaults.put(PREF_KEY_MODEL, "");
    	m_hashDefaults.put(PREF_KEY_MANUFACTURER, "");
    	m_hashDefaults.put(PREF_KEY_OSVERSION, "");
    	m_hashDefaults.put(PREF_KEY_SDKVERSION, null);
    	m_hashDefaults.put(PREF_KEY_UNIQUE_DEVICE_ID, "");
    	m_hashDefaults.put(PREF_KEY_USE_PHONE_LOCAL_TIME, -1L);
    	m_hashDefaults.put(PREF_KEY_TIMEZONE_PROMPT, 0L);
    	m_hashDefaults.put(PREF_KEY_USING_PHONE_LOCAL_TIME, 0L);
    	m_hashDefaults.put(PREF_KEY_LAST_DEVICE_TIMEZONE, PREF_KEY_LAST_LAUNCHED);
    	m_hashDefaults.put(PREF_KEY_LAST_LAUNCHED, 0);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_DAYS_PER_WEEK, 7L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_DAYS_PER_WEEK_DAYVIEW, 1L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_DAYS_PER_WEEK_DAYVIEW_TABLET_LANDSCAPE, 3L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_DAYS_PER_WEEK_DAYVIEW_TABLET_PORTRAIT, 1L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_DAYVIEW_TABLET_EXTRAPANEL, 0L);
    	m_hashDefaults.put(PREF_KEY_KINDLE_USB_INSTRUCTIONS_DISPLAYED, 0);
    	m_hashDefaults.put(PREF_KEY_RING_ALARM_IN_NATIVE, 0L);
    	m_hashDefaults.put(PREF_KEY_CONTACT_BATCH_SIZE, 50L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_DAYVIEW_SCALE, 100L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_WEEKVIEW_SCALE, 100L);
    	// 5L equals FONT_DEJAOFFICE, the value FONT_DEFAULT names.
    	m_hashDefaults.put(PREF_KEY_FONT, 5L);
    	m_hashDefaults.put(PREF_KEY_SHOWMOREFONTS, 0L);
    	m_hashDefaults.put(PREF_KEY_BLUETOOTH_DEVICE_ADDRESS, null);
    	m_hashDefaults.put(PREF_KEY_BLUETOOTH_DEVICE_NAME, null);
    	m_hashDefaults.put(PREF_KEY_ENCRYPTION_TIMEOUT, 900000L);
    	m_hashDefaults.put(PREF_KEY_ENCRYPTION_UNLOCK_MODE, -1L);
    	m_hashDefaults.put(PREF_KEY_PRIVACY_UNLOCK_MODE, -1L);
    	m_hashDefaults.put(PREF_KEY_EVENT_ALARM_SOUND_URI, null);
    	m_hashDefaults.put(PREF_KEY_TASK_ALARM_SOUND_URI, null);
    	m_hashDefaults.put(PREF_KEY_SEARCH_MODE, 1L);
    	m_hashDefaults.put(PREF_KEY_ALLDAY_ROWS, 1L);
    	m_hashDefaults.put(PREF_KEY_SWIPE_LEFT_ACTION, 0L);
    	m_hashDefaults.put(PREF_KEY_SWIPE_RIGHT_ACTION, 0L);
    	m_hashDefaults.put(PREF_KEY_ADD_CALL_JOURNALS, 0L);
    	m_hashDefaults.put(PREF_KEY_CREATED_INITIAL_SHORTCUT, null);
    	m_hashDefaults.put(PREF_KEY_DB_CREATED, 0);
    	m_hashDefaults.put(PREF_KEY_DAYVIEW_SHOW_STARTTIME, 1L);
    	m_hashDefaults.put(PREF_KEY_MTP_SYNC_MODE, 0L);
    	m_hashDefaults.put(PREF_KEY_AUTOCOMPLETE_ADDRESSES, 1L);
    	m_hashDefaults.put(PREF_KEY_TASKS_IN_CALENDAR, 0L);
    	m_hashDefaults.put(PREF_KEY_LASTCONTACTVIEWTAB, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_CONTACTS, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_CALENDAR, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_TASKS, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_MEMOS, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_TODAY, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_EXPENSE, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_HISTORY, 0);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_DEALS, 0);
    	m_hashDefaults.put(PREF_KEY_WIFI_LAST_OS, 0);
    	m_hashDefaults.put(PREF_KEY_LASTSYNC_USB, 0);
    	m_hashDefaults.put(PREF_KEY_LASTSYNC_WIFI, 0);
    	m_hashDefaults.put(PREF_KEY_LASTSYNC_CLSH, 0);
    	// Integer 1, numerically PUSH_SYNC_YES.
    	m_hashDefaults.put(PREF_KEY_PUSH_SYNC, 1);
    	m_hashDefaults.put(PREF_KEY_XMPP_LAST_MESSAGE_SENT, 0);
    	m_hashDefaults.put(PREF_KEY_XMPP_LAST_MESSAGE_RECEIVED, 0);
    	m_hashDefaults.put(PREF_KEY_XMPP_LAST_MESSAGE_ECHO, 0);
    	m_hashDefaults.put(PREF_KEY_XMPP_SHOW_MESSAGES, 0);
    	m_hashDefaults.put(PREF_KEY_USE_ISO_DATES, 0);
    	m_hashDefaults.put(PREF_KEY_USE_DEJAJOURNAL, 1);
    	m_hashDefaults.put(PREF_KEY_SDCARD_INSTALL_WARNING, 0);
    	m_hashDefaults.put(PREF_KEY_SEARCH_COMPLETED_TASKS, 1);
    	m_hashDefaults.put(PREF_KEY_DEFAULT_DURATION, 60);
    	// Each per-type entry is Integer 1, CLOUD_SYNC_DIRECTION_TWO_WAY, matching the
    	// CLOUD_SYNC_x_DEFAULT int constants.
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_A, 1);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_D, 1);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_T, 1);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_M, 1);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_H, 1);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_Y, 1);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_X, 1);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_O, 1);
    	m_hashDefaults.put(PREF_KEY_TASK_DEFAULT_START_DATE, 0);
    	m_hashDefaults.put(PREF_KEY_TASK_DEFAULT_DUE_DATE, 0);
    	m_hashDefaults.put(PREF_KEY_WEEKEND_COLOR_THEME_WHITE, 2);
    	m_hashDefaults.put(PREF_KEY_WEEKEND_COLOR_THEME_BLACK, 2);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_EXPORT_FORMAT, 2);
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_CONTACT, "");
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_CALENDAR, "");
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_TASK, "");
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_MEMO, "");
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_EXPENSE, "");
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_JOURNAL, "");
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_DEAL, "");
    	m_hashDefaults.put(PREF_KEY_NOTIFICATION_STYLE_41, -1);
    	m_hashDefaults.put(PREF_KEY_AUTOCOMPLETE, 1);
    	m_hashDefaults.put(PREF_KEY_WEEKGRID_MODE, 1);
    	// 4 is DAYVIEW_EVENT_HEIGHT_AUTO.
    	m_hashDefaults.put(PREF_KEY_DAYVIEW_EVENT_HEIGHT_HEIGHT, 4);
    	m_hashDefaults.put(PREF_KEY_SIDEMENU_COLOR, 0);
    	m_hashDefaults.put(PREF_KEY_SNOOZE_NOTIFICATION, 0);
    	m_hashDefaults.put(PREF_KEY_TEMPLATE_PROMPT, 1);
    	m_hashDefaults.put(PREF_KEY_WIDGET_SCROLL_EVENT_OPTIONS, 3);
    	m_hashDefaults.put(PREF_KEY_WIDGET_SCROLL_CONTENT_OPTIONS, 4);
    	m_hashDefaults.put(PREF_KEY_WIDGET_SCROLL_SPEED, 5000L);
    	m_hashDefaults.put(PREF_KEY_ADD_CONTACTS_TO_DJO_GROUP, 1);
    	m_hashDefaults.put(PREF_KEY_LOCATION_PICKER, 1);
    	m_hashDefaults.put(PREF_KEY_ADDRESS_FORMAT, 0);
    	m_hashDefaults.put(PREF_KEY_ALARM_TIME_COMPENSATION, 0);
    	// 7 is NOTE_LINKS_WEB | NOTE_LINKS_EMAIL | NOTE_LINKS_PHONE, i.e. 1 + 2 + 4, the value of
    	// NOTE_LINKS_DEFAULT.
    	m_hashDefaults.put(PREF_KEY_NOTE_LINKS, 7);
    	m_hashDefaults.put(PREF_KEY_SHOW_LEAVE_REVIEW_PROMPT, 1L);
    	m_hashDefaults.put(PREF_KEY_LAST_REVIEW_PROMPT, 0L);
    	// 0 is LAST_REVIEW_PROMPT_RESULT_NONE.
    	m_hashDefaults.put(PREF_KEY_LAST_REVIEW_PROMPT_RESULT, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_REVIEW_BUILD, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_REVIEW_CHECK_COUNT, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_REVIEW_CHECK, 0);
    	m_hashDefaults.put(PREF_KEY_TTS_VOLUME, 50);
    	m_hashDefaults.put(PREF_KEY_TTS_SPEED, 150);
    	m_hashDefaults.put(PREF_KEY_ADD_CONTACTS_TO_SYSTEM_GROUP, 1);
    	m_hashDefaults.put(PREF_KEY_SYNC_BIRTHDAYS_ANNIVERSARY, 0);
    	m_hashDefaults.put(PREF_KEY_BUILT_BIRTHDAYS, 0);
    	m_hashDefaults.put(PREF_KEY_BUILT_ANNIVERSARIES, 0);
    	m_hashDefaults.put(PREF_KEY_BUILT_HOLIDAYS, 0);
    	m_hashDefaults.put(PREF_KEY_SHOW_BIRTHDAYS, 1);
    	m_hashDefaults.put(PREF_KEY_SHOW_ANNIVERSARIES, 1);
    	m_hashDefaults.put(PREF_KEY_SHOW_HOLIDAYS, 1);
    	m_hashDefaults.put(PREF_KEY_LAST_SMS_SYNC, 0);
    	m_hashDefaults.put(PREF_KEY_COLLECT_SMS, 0);
    	m_hashDefaults.put(PREF_KEY_COLLECT_SMS_CATEGORIES, "");
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_ATTACHMENTS, 1);
    	m_hashDefaults.put(PREF_KEY_LOCALSTORAGE, -1);
    	m_hashDefaults.put(PREF_KEY_LASTDBSTORAGE, -1);
    	m_hashDefaults.put(PREF_KEY_OLDEXTERNALSTORAGE, 0);
    	// 3 is CALENDAR_DAYVIEW_DETAILS_CONTACTS | CALENDAR_DAYVIEW_DETAILS_NOTE.
    	m_hashDefaults.put(PREF_KEY_CALENDAR_DAYVIEW_DETAILS, 3);
    	// Only the US holiday key starts enabled; each other holiday key on the following lines
    	// starts at 0.
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_US, 1);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_GERMANY, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_FRANCE, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_CANADA, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_UNITED_KINGDOM, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_JEWISH, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_MUSLIM, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_CHINESE_NEW_YEAR, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_NETHERLANDS, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_SWITZERLAND, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_ITALY, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_SLOVENIA, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_AUSTRIA, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_SOUTH_AFRICA, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_CATHOLIC, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_FUN_DAYS, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_JAPAN, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_AUSTRALIA, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_NEW_ZEALAND, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_BELGIAN, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_POLISH, 0);
    	m_hashDefaults.put(PREF_KEY_HOLIDAYS_MOON_PHASES, 0);
    	m_hashDefaults.put(PREF_KEY_REMINDER_BIRTHDAY, -1L);
    	m_hashDefaults.put(PREF_KEY_REMINDER_ANNIVERSARY, -1L);
    	m_hashDefaults.put(PREF_KEY_VOICE_COMMANDS_GOOGLENOW, 0);
    	m_hashDefaults.put(PREF_KEY_VOICE_COMMANDS_DEJAOFFICE, 0);
    	m_hashDefaults.put(PREF_KEY_TASK_COMBINE_TAP_ZONE_CATEGORY_COMPLETION, 0);
    	m_hashDefaults.put(PREF_KEY_CATEGORY_FILTER_MULTISELECT, 1);
    	m_hashDefaults.put(PREF_KEY_CONTACT_DEFAULT_PHONE, 3);
    	m_hashDefaults.put(PREF_KEY_HISTORY_ADD_AFTER_COMPLETION, 1);
    	m_hashDefaults.put(PREF_KEY_CONTACT_MAP_COUNT, 20L);
    	m_hashDefaults.put(PREF_KEY_CLOUD_SYNC_ON_CONNECT, 0);
    	m_hashDefaults.put(PREF_KEY_USE_PHONE_LOCAL_TIME_HOME_TIMEZONE, null);
    	m_hashDefaults.put(PREF_KEY_VOICE_SILENCE_LENGTH, 600);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_MONTH_VIEW_CATEGORY_COLORS, 0L);
    	// 360L is 6 * 60, NEWDAY_TIME_DEFAULT.
    	m_hashDefaults.put(PREF_KEY_NEWDAY_TIME, 360L);
    	m_hashDefaults.put(PREF_KEY_TODAY_SHOW_MULTIPLE_INSTANCES, 0);
    	m_hashDefaults.put(PREF_KEY_NOTE_MONOSPACE_FONT, 0);
    	// 3L selects CALENDAR_COLORS_DJO_V4 for both light and dark schemes; the color value keys
    	// that follow are Integer numbers.
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_LIGHT, 3L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_DARK, 3L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_LIGHT_TODAY, 16764032);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_LIGHT_WEEKEND, 15134364);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_LIGHT_DAYHEADER, 14540253);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_DARK_TODAY, 10713152);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_DARK_WEEKEND, 3092271);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_DARK_DAYHEADER, 4473924);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_LIGHT_WEEKDAY, 16777208);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_COLORS_DARK_WEEKDAY, 0);
    	m_hashDefaults.put(PREF_KEY_CALL_METHOD, 0L);
    	// 4 is INTERFACE_V7.
    	m_hashDefaults.put(PREF_KEY_INTERFACE, 4);
    	m_hashDefaults.put(PREF_KEY_CL_COMPUTERID, null);
    	m_hashDefaults.put(PREF_KEY_CATEGORY_LISTVIEW_FILTER, 0);
    	m_hashDefaults.put(PREF_KEY_CONTACT_NEXT_ACTION, 0);
    	m_hashDefaults.put(PREF_KEY_CONTACT_LOOKUP_IN_SUBJECT, 0);
    	m_hashDefaults.put(PREF_KEY_CATEGORY_SEARCH, 0L);
    	m_hashDefaults.put(PREF_KEY_USE_DEJAEXPENSE, 1);
    	m_hashDefaults.put(PREF_KEY_MONTH_VIEW_SHOW_ALLDAY, 1);
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_PRIMARY_SORT, "startTimestamp");
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_SECONDARY_SORT, "priority");
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_TERTIARY_SORT, "subject");
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_PRIMARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_GROUPBY_OPPORTUNITY, 0L);
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_SHOW_OPTIONS, 0L);
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_SHOW_COMPLETED, 1);
    	m_hashDefaults.put(PREF_KEY_DEFAULT_CATEGORY_OPPORTUNITY, "");
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_OPPORTUNITY_SEARCHOPTIONS, 1);
    	m_hashDefaults.put(PREF_KEY_LAUNCH_IN_SEARCH_OPPORTUNITY, 0);
    	m_hashDefaults.put(PREF_KEY_DAYWEEK_VIEW_HIGH_RES_FONT, 1);
    	m_hashDefaults.put(PREF_KEY_PHONE_ACCOUNT_LGE, 0L);
    	m_hashDefaults.put(PREF_KEY_PHONE_ACCOUNT_HUAWEI, 0L);
    	m_hashDefaults.put(PREF_KEY_PHONE_ACCOUNT_XIAOMI, 0L);
    	m_hashDefaults.put(PREF_KEY_COUNTRY_CODE, "");
    	m_hashDefaults.put(PREF_KEY_WIDGET_CATEGORY_CONTACT, "*");
    	m_hashDefaults.put(PREF_KEY_WIDGET_CATEGORY_CALENDAR_MONTH, "*");
    	m_hashDefaults.put(PREF_KEY_WIDGET_CATEGORY_TASK, "*");
    	m_hashDefaults.put(PREF_KEY_WIDGET_CATEGORY_MEMO, "*");
    	m_hashDefaults.put(PREF_KEY_TASK_SORT_ON_COMPLETE, 0);
    	m_hashDefaults.put(PREF_KEY_PHONE_FORMAT, 1);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_TASKS_SORTORDER, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_CONTACTS_SORTORDER, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_EVENTS_SORTORDER, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_MEMOS_SORTORDER, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_EXPENSES_SORTORDER, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_HISTORY_SORTORDER, 0L);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SORTORDER_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_EXPENSE_PRIMARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_HISTORY_PRIMARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SHOW_WEEKLY_RECURRING, 1);
    	m_hashDefaults.put(PREF_KEY_UI_MODE, 0);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SHOW_EMOJI, 1);
    	m_hashDefaults.put(PREF_KEY_MRU_COMPLETION_CODES, null);
    	m_hashDefaults.put(PREF_KEY_ALARM_ALWAYS_USE_DEFAULT_SOUND, 0);
    	m_hashDefaults.put(PREF_KEY_TASK_ROLLOVER_CLEAR_ALARM, 0);
    	m_hashDefaults.put(PREF_KEY_DAYWEEK_CACHE, 0);
    	m_hashDefaults.put(PREF_KEY_FILL_LOCATION_FROM_CONTACTS, 1);
    	// The default list comes from the constant, so editing EmojiCustomListDefault changes this
    	// default.
    	m_hashDefaults.put(PREF_KEY_EMOJIS, EmojiCustomListDefault);
    	m_hashDefaults.put(PREF_KEY_USE_COMPLETION_DIALOG, 0);
    	m_hashDefaults.put(PREF_KEY_CONTACT_MINI_EDIT, 1);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SHOW_FIRST_CUSTOM, 1);
    	m_hashDefaults.put(PREF_KEY_ALLOW_SYNC_START_FROM_PC, 0);
    	m_hashDefaults.put(PREF_KEY_CALLER_ID, 0);
    	m_hashDefaults.put(PREF_KEY_HISTORY_COMBINE_SMS_BY_DATE, -1);
    	m_hashDefaults.put(PREF_KEY_BLUETOOTH_ADDRESS, "");
    	m_hashDefaults.put(PREF_KEY_MAPSOURCE, 1);
    	m_hashDefaults.put(PREF_KEY_MAPSOURCE_MAP_NEARBY, 2);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SHOW_LOCAL_TIME, 1);
    	m_hashDefaults.put(PREF_KEY_SHOW_GROUP_RECORD_COUNT, 1);
    	m_hashDefaults.put(PREF_KEY_ALARM_SOUND_TYPE, -1);
    	m_hashDefaults.put(PREF_KEY_LOCATION_SEARCH, 0);
    	m_hashDefaults.put(PREF_KEY_CALLER_ID_POSITION, 0);
    	m_hashDefaults.put(PREF_KEY_ALLOW_DELETES_FROM_NATIVE_DJO_ACCOUNT, 0);
    	m_hashDefaults.put(PREF_KEY_CONTACT_ALWAYS_SHOW_MORE, 0);
    	m_hashDefaults.put(PREF_KEY_EVENT_ALWAYS_SHOW_MORE, 0);
    	m_hashDefaults.put(PREF_KEY_TASK_ALWAYS_SHOW_MORE, 0);
    	m_hashDefaults.put(PREF_KEY_NATIVE_REREAD_CONTACTS, 0);
    	m_hashDefaults.put(PREF_KEY_NATIVE_REREAD_EVENTS, 0);
    	m_hashDefaults.put(PREF_KEY_SEARCH_TERMS_START_OF_WORD, 1);
    	m_hashDefaults.put(PREF_KEY_USE_FCM, 0);
    	m_hashDefaults.put(PREF_KEY_MANUAL_DISABLED_FCM, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_FCM_IDS, null);
    	m_hashDefaults.put(PREF_KEY_FCM_ID, null);
    	m_hashDefaults.put(PREF_KEY_HIGHLIGHT_SEARCH, 1);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SHOW_NOTE_HISTORY_ON_LIST, 1);
    	m_hashDefaults.put(PREF_KEY_HIDE_COMPLETED_TASKS_EVENTS_IN_JOURNAL_TAB, 1);
    	m_hashDefaults.put(PREF_KEY_TASK_SHOW_NOT_STARTED_DISPLAY_ON_LIST, 1);
    	m_hashDefaults.put(PREF_KEY_WHITE_FONT_LUMINOSITY, 5);
    	m_hashDefaults.put(PREF_KEY_USE_FOLLOWUP_PANEL, 1);
    	m_hashDefaults.put(PREF_KEY_FOLLOWUP_COUNT, 3);
    	m_hashDefaults.put(PREF_KEY_LASTACTION_COUNT, 0);
    	m_hashDefaults.put(PREF_KEY_CONTACT_NOTE_LINE_COUNT, 10);
    	m_hashDefaults.put(PREF_KEY_JOURNAL_COUNT, 3);
    	m_hashDefaults.put(PREF_KEY_CONTACT_HISTORY_SORT_ORDER, 0);
    	m_hashDefaults.put(PREF_KEY_LAST_USB_UPGRADE_MESSAGE, 0);
    	m_hashDefaults.put(PREF_KEY_DEAL_SEARCHOPTIONS, 1);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_DEALS, 0L);
    	m_hashDefaults.put(PREF_KEY_GROUPBY_DEALS_SORTORDER, 0L);
    	m_hashDefaults.put(PREF_KEY_DEAL_PRIMARY_SORT, "subject");
    	m_hashDefaults.put(PREF_KEY_DEAL_PRIMARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_DEAL_SECONDARY_SORT, "openDate");
    	m_hashDefaults.put(PREF_KEY_DEAL_SECONDARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_DEAL_TERTIARY_SORT, "openDate");
    	m_hashDefaults.put(PREF_KEY_DEAL_TERTIARY_SORT_DIRECTION, "ASC");
    	m_hashDefaults.put(PREF_KEY_DEAL_CATEGORY, "*");
    	m_hashDefaults.put(PREF_KEY_EVENT_DEFAULT_TIMEZONE, "");
    	m_hashDefaults.put(PREF_KEY_CONTACT_SEARCH_PARTIAL, 0L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SEARCH_DATE_START, 0L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SEARCH_DATE_END, 0L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SEARCH_DATE_SET, 0L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SEARCH_DATE_USE, 0L);
    	m_hashDefaults.put(PREF_KEY_CALENDAR_SEARCH_COMPLETED, 0L);
    	m_hashDefaults.put(PREF_KEY_TASK_SEARCH_DATE_START, 0L);
    	m_hashDefaults.put(PREF_KEY_TASK_SEARCH_DATE_END, 0L);
    	m_hashDefaults.put(PREF_KEY_TASK_SEARCH_DATE_SET, 0L);
    	m_hashDefaults.put(PREF_KEY_TASK_SEARCH_DATE_USE, 0L);
    	m_hashDefaults.put(PREF_KEY_TASK_SEARCH_COMPLETED, 0L);
    	m_hashDefaults.put(PREF_KEY_EXPENSE_SEARCH_DATE_START, 0L);
    	m_hashDefaults.put(PREF_KEY_EXPENSE_SEARCH_DATE_END, 0L);
    	m_hashDefaults.put(PREF_KEY_EXPENSE_SEARCH_DATE_SET, 0L);
    	m_hashDefaults.put(PREF_KEY_EXPENSE_SEARCH_DATE_USE, 0L);
    	m_hashDefaults.put(PREF_KEY_HISTORY_SEARCHOPTIONS, 0L);
    	m_hashDefaults.put(PREF_KEY_HISTORY_SEARCH_DATE_START, 0L);
    	m_hashDefaults.put(PREF_KEY_HISTORY_SEARCH_DATE_END, 0L);
    	m_hashDefaults.put(PREF_KEY_HISTORY_SEARCH_DATE_SET, 0L);
    	m_hashDefaults.put(PREF_KEY_HISTORY_SEARCH_DATE_USE, 0L);
    	m_hashDefaults.put(PREF_KEY_PLACES_API_USAGE_COUNTER, 0L);
    	m_hashDefaults.put(PREF_KEY_PLACES_API_USAGE_DATE, "");
    	m_hashDefaults.put(PREF_KEY_PLACES_API_USAGE_QUOTA, 1000L);
    	m_hashDefaults.put(PREF_KEY_BACKUP_URI, null);
    	m_hashDefaults.put(PREF_KEY_FIRST_LAUNCH, 0L);
    	m_hashDefaults.put(PREF_KEY_FIRST_LAUNCH_THIS_VERSION, 0L);
    	m_hashDefaults.put(PREF_KEY_LAST_BACKUP_PROMPT_FOR_SETUP, 0L);
    	m_hashDefaults.put(PREF_KEY_CREATE_CATEGORIES_FROM_SYNC, 1L);
    	m_hashDefaults.put(PREF_KEY_LAST_BACKUP_TIME, 0L);
    	m_hashDefaults.put(PREF_KEY_WIDGET_SUBJECT_LINES, 2L);
    	m_hashDefaults.put(PREF_KEY_SHOW_YEAR_DOTS, 1L);
    	m_hashDefaults.put(PREF_KEY_XMPP_LAST_LOGON_FAIL, 0L);
    	m_hashDefaults.put(PREF_KEY_SHOW_EDIT_TIMEZONE_CHANGED, 0L);
    	m_hashDefaults.put(PREF_KEY_MULTI_SELECT_FOR_LINKED_CONTACTS, 0L);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SHOW_STRIKETHROUGH, 0L);
    	m_hashDefaults.put(PREF_KEY_USE_DEALS, 0L);
    	m_hashDefaults.put(PREF_KEY_PUSH_SYNC_WIFI, 0L);
    	m_hashDefaults.put(PREF_KEY_WIFI_HAS_CHANGES, 0L);
    	m_hashDefaults.put(PREF_KEY_WIFI_LAST_BROADCAST_SYNC, 0L);
    	m_hashDefaults.put(PREF_KEY_PUSH_SYNC_WIFI_PC_ENABLED, 0L);
    	m_hashDefaults.put(PREF_KEY_MULTILINE_SUBJECT, 1L);
    	m_hashDefaults.put(PREF_KEY_ICON_STYLE, 1L);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SHOW_LINKED_FROM, 0L);
    	m_hashDefaults.put(PREF_KEY_DEDUPE_RECORDS, 1L);
    	// Each USB packet per-type entry is Integer 1, numerically
    	// USBPACKET_SYNC_DIRECTION_TWO_WAY, while the matching last-sync entries below are Long
    	// 0L.
    	m_hashDefaults.put(PREF_KEY_USBPACKET_SYNC_A, 1);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_SYNC_D, 1);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_SYNC_T, 1);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_SYNC_M, 1);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_SYNC_H, 1);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_SYNC_X, 1);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_SYNC_O, 1);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LASTSYNC_A, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LASTSYNC_D, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LASTSYNC_T, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LASTSYNC_M, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LASTSYNC_H, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LASTSYNC_X, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LASTSYNC_O, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_REREADHH, 1L);
    	m_hashDefaults.put(PREF_KEY_EVENT_OPEN_VIEW_ON_SELECTION, 1L);
    	m_hashDefaults.put(PREF_KEY_SHOW_USBPACKET_SYNC, 0L);
    	m_hashDefaults.put(PREF_KEY_ENCRYPTION_BIOMETRIC_CODE, null);
    	m_hashDefaults.put(PREF_KEY_EVENT_CUSTOM_DURATION_MINUTES, -1L);
    	m_hashDefaults.put(PREF_KEY_EVENT_CUSTOM_DURATION_MINUTES2, -1L);
    	m_hashDefaults.put(PREF_KEY_EVENT_SHOW_EMPTY_DATE_HEADERS, 0L);
    	m_hashDefaults.put(PREF_KEY_STANDALONE, 0L);
    	m_hashDefaults.put(PREF_KEY_USE_CALL_LOG, 0L);
    	m_hashDefaults.put(PREF_KEY_LAST_CALL_LOG_SYNC, 0L);
    	m_hashDefaults.put(PREF_KEY_COLLECT_CALLS, 1);
    	m_hashDefaults.put(PREF_KEY_COLLECT_CALL_CATEGORIES, null);
    	m_hashDefaults.put(PREF_KEY_USE_CLASSIC_SETUP_WIZARD, 0L);
    	m_hashDefaults.put(PREF_KEY_USBPACKET_LAST_SYNC_START, 0L);
    	m_hashDefaults.put(PREF_KEY_SHOW_HTML_CONTROLS, 0L);
    	m_hashDefaults.put(PREF_KEY_USER_CHANGED_HTML, 0L);
    	m_hashDefaults.put(PREF_KEY_DISABLE_EDIT_AUTO_SELECT, 0L);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SYNC_PRIMARY_PHONE, 3L);
    	m_hashDefaults.put(PREF_KEY_CONTACT_SYNC_FILEAS_FORMAT, 0);
    	m_hashDefaults.put(PREF_KEY_WIDGET_LAST_UPDATE, 0L);
    	// These three calls run after every put above, so any key they put that is already present
    	// replaces the value given here.
    	PlanPlusSync.addDefaultPrefs(m_hashDefaults);
    	CloudSync.addDefaultPrefs(m_hashDefaults);
    	AlarmDatabase.addDefaultPrefs(m_hashDefaults);
    	// CUSTOM_SNOOZE_VALUE_COUNT is declared below this block, but as a compile-time constant
    	// its value 4 is already fixed here. With i from 0 to 3 the key builder's clamp never
    	// changes the index, so this puts customSnoozeValue0 through customSnoozeValue3, each with
    	// Integer 0.
    	for (int i = 0; i < CLPreferences.CUSTOM_SNOOZE_VALUE_COUNT; i++) {
    		m_hashDefaults.put(PREF_KEY_CUSTOM_SNOOZE_VALUE_X(i), 0);
    	}
    	// Same pattern for the four custom alarm slots, customAlarmValue0 through
    	// customAlarmValue3.
    	for (int i = 0; i < CLPreferences.CUSTOM_ALARM_VALUE_COUNT; i++) {
    		m_hashDefaults.put(PREF_KEY_CUSTOM_ALARM_VALUE_X(i), 0);
    	}
    }

    /**
     * Uses a semicolon as the delimiter.
     */
    public static String updateMRUList(String strList, String strMostRecent, int maxItems){
        return updateMRUList(strList, strMostRecent, maxItems, ";");
    }

    /**
     * Returns a new list string with strMostRecent first, followed by the old items in their
     * original order, minus any that match strMostRecent ignoring case, capped at maxItems entries
     * in total. Example: "Call;Email;Visit" with "email" and maxItems 3 gives "email;Call;Visit";
     * with maxItems 2 it gives "email;Call". The delimiter is passed to String.split as a regular
     * expression but appended literally, so it should hold no regex metacharacters.
     */
    public static String updateMRUList(String strList, String strMostRecent, int maxItems, String delimiter){
        // The new item always leads and counts as the first of maxItems, which is why i starts at
        // 1; its casing is the one kept even when an older entry differed only in case.
        String strRet = strMostRecent;
        int i=1;
        String[] items = null;

        // A null or zero-length list skips the split, so the result is just strMostRecent.
        // String.split also drops trailing empty pieces.
        if (strList != null && strList.length() > 0)
            items = strList.split(delimiter);

        if (items != null) {
            for(String currentItem: items) {
                // Checked before the duplicate test, so reaching the cap stops the loop even if
                // the current item would have been skipped. With maxItems of 0 or 1 the loop
                // breaks on the first item and only strMostRecent is returned.
                if (i >= maxItems)
                    break;
                // Skips the old copy of the new item without increasing i, so a removed duplicate
                // does not use up one of the maxItems places.
                if (currentItem.equalsIgnoreCase(strMostRecent))
                    continue;
                // Each kept item adds one delimiter and one entry; i then counts entries in
                // strRet.
                strRet = strRet + delimiter + currentItem;
                i++;
            }
        }

        return strRet;
    }

    /**
     * Turns a slot number into one of four key names, clamping out-of-range input instead of
     * throwing: -2 gives customSnoozeValue0, 2 gives customSnoozeValue2, 9 gives
     * customSnoozeValue3.
     */
    public static String PREF_KEY_CUSTOM_SNOOZE_VALUE_X(int nIndex){
    	// The upper bound 4 is a literal equal to CUSTOM_SNOOZE_VALUE_COUNT; raising the count
    	// without raising this bound makes every index from 3 up map onto the same key.
    	if (nIndex < 0)
    		nIndex = 0;
    	else if (nIndex >= 4)
    		nIndex = 3;
    	
    	// The prefix is typed here, not read from PREF_KEY_CUSTOM_SNOOZE_VALUE_BASE, though the
    	// two texts are the same.
    	return "customSnoozeValue" + Integer.toString(nIndex);	
    }
    
    /**
     * Same clamping as the snooze version: -1 gives customAlarmValue0 and 7 gives
     * customAlarmValue3.
     */
    public static String PREF_KEY_CUSTOM_ALARM_VALUE_X(int nIndex){
    	if (nIndex < 0)
    		nIndex = 0;
    	else if (nIndex >= 4)
    		nIndex = 3;    	
    	
    	// The prefix repeats the text of PREF_KEY_CUSTOM_ALARM_VALUE_BASE rather than using that
    	// constant.
    	return "customAlarmValue" + Integer.toString(nIndex);
    }  
    
    /**
     * Both counts are compile-time constants, so the static block above can use them despite their
     * later position. The key builders clamp with a literal 4, so these counts and that bound have
     * to change together.
     */
    public static final int CUSTOM_SNOOZE_VALUE_COUNT = 4;
    public static final int CUSTOM_ALARM_VALUE_COUNT = 4;
}
