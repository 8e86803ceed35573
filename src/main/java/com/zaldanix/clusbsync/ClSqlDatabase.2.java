package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{   
	private static final UriMatcher sUriMatcher;

	private static HashMap<String, String> sMemosHashMap;
	private static HashMap<String, String> sExpensesHashMap;
	private static HashMap<String, String> sTasksHashMap;
	private static HashMap<String, String> sEventsHashMap;
	private static HashMap<String, String> sInternalEventsHashMap;
	private static HashMap<String, String> sPrefsHashMap;
	private static HashMap<String, String> sCategoriesHashMap;
	private static HashMap<String, String> sContactsHashMap;
	private static HashMap<String, String> sUserfieldsHashMap;

	private static HashMap<String, String> sSearchHashMap;
	
	public String mDatabasePath = null;
	private String mFullDatabasePath = null;
	private SQLiteStatement mySql_GetClId_FromAndroidId = null;
    private net.sqlcipher.database.SQLiteStatement mySql_GetClId_FromAndroidIdEncrypted = null;
	
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null;

    private Hashtable<String, Boolean> m_hashTables = null;
    private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	
	private String mDeviceIdStr = "";
	
	long mMemosCnt = 0;
	long mTasksCnt = 0;
	long mEventsCnt = 0;
	long mInternalEventsCnt = 0;
	long mInternalEvents_UpdatedCnt = 0;
	long mContactsCnt = 0;
	
	public boolean mOpenValidDb = false;
	public boolean m_bUpdatedDb = false;
	public boolean m_bUpdatedDbSchema = false;
	public long m_lOldVersion = 0;
	public long m_lOldSchema = 0;
	
	public QueryInfo m_cLastQueryInfo = null;
	
	private boolean m_bBuildingInternalTable = false;
	
	protected Hashtable<String, CategoryInfo> m_hashCategoryMap = null;
	
	
	/***************************************************************************
	* Runtime Preferences
	***************************************************************************/
	protected ContentValues m_cvCopiedEventValues = null;
	protected long m_lCopiedEventID   = 0;
	protected boolean m_bCopiedEventCut = false;
	protected int m_iInTransaction = 0;
	protected HashMap<String, String> m_hashPrefsStr = null;
	protected HashMap<String, Long> m_hashPrefsLong = null;
	protected ArrayList<PrefSaveCache> m_arrayPrefSaveCache = null;
	protected long m_lNextPrefCommit = 0;
	public long m_lDbOpenedTime = 0;

    protected String m_sEncryptionPassword = null;
	
	static
	{
        // Create and initialize URI matcher.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // These codes are what match() returns for a URI, so renumbering them changes which branch
        // handles it. Every code must stay unique. "#" matches only a numeric segment and "*"
        // matches any text. From userfields on, the list path takes the odd code and its "/#" item
        // takes the code one below.
        sUriMatcher.addURI("com.zaldanix.clusb", "memos", 1);
        sUriMatcher.addURI("com.zaldanix.clusb", "memos/#", 2);
        sUriMatcher.addURI("com.zaldanix.clusb", "tasks", 3);
        sUriMatcher.addURI("com.zaldanix.clusb", "tasks/#", 4);
        sUriMatcher.addURI("com.zaldanix.clusb", "preferences/*", 5);
        sUriMatcher.addURI("com.zaldanix.clusb", "contacts", 6);
        sUriMatcher.addURI("com.zaldanix.clusb", "contacts/#", 7);
        sUriMatcher.addURI("com.zaldanix.clusb", "events/", 8);
        sUriMatcher.addURI("com.zaldanix.clusb", "events/#", 9);
        sUriMatcher.addURI("com.zaldanix.clusb", "internal_events/", 10);
        sUriMatcher.addURI("com.zaldanix.clusb", "internal_events/#", 11);
        sUriMatcher.addURI("com.zaldanix.clusb", "userfields", 13);
        sUriMatcher.addURI("com.zaldanix.clusb", "userfields/#", 12);
        sUriMatcher.addURI("com.zaldanix.clusb", "categories", 14);
        sUriMatcher.addURI("com.zaldanix.clusb", "categories/#", 15);
		sUriMatcher.addURI("com.zaldanix.clusb", "expenses", 16);
        sUriMatcher.addURI("com.zaldanix.clusb", "expenses/#", 17);
		sUriMatcher.addURI("com.zaldanix.clusb", "history", 19);
        sUriMatcher.addURI("com.zaldanix.clusb", "history/#", 18);
		sUriMatcher.addURI("com.zaldanix.clusb", "expensetypes", 21);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensetypes/#", 20);
		sUriMatcher.addURI("com.zaldanix.clusb", "expensemethods", 23);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensemethods/#", 22);
		sUriMatcher.addURI("com.zaldanix.clusb", "expensecurrency", 25);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensecurrency/#", 24);
        sUriMatcher.addURI("com.zaldanix.clusb", "autocomplete", 27);
        sUriMatcher.addURI("com.zaldanix.clusb", "autocomplete/#", 26);
        sUriMatcher.addURI("com.zaldanix.clusb", "template", 29);
        sUriMatcher.addURI("com.zaldanix.clusb", "template/#", 28);
        sUriMatcher.addURI("com.zaldanix.clusb", "attachment", 31);
        sUriMatcher.addURI("com.zaldanix.clusb", "attachment/#", 30);

		sMemosHashMap = new HashMap<String, String>();
	    // Android cursor adapters need a column named "_id", so the table's autoid is exposed
	    // under that name.
	    sMemosHashMap.put(BaseColumns._ID, "autoid as _id");
	    sMemosHashMap.put("clxdeleted", "clxdeleted");
	    for(String sField : CL_Tables.Memos.MEMOS_FIELDS_ALL)
	    {
	    	// The containsKey check lets the entries added before the loop win, so a field list
	    	// that also names "_id" or "clxdeleted" cannot replace the "autoid as _id" alias.
	    	// Duplicate names in the list are harmless.
	    	if(sMemosHashMap.containsKey(sField) == false)
	    		sMemosHashMap.put(sField, sField);
	    }
	    
	    
	    sExpensesHashMap = new HashMap<String, String>();
	    sExpensesHashMap.put(BaseColumns._ID, "autoid as _id");
	    for(String sField : Expenses.EXPENSE_FIELDS_ALL)
	    {
	    	if(sExpensesHashMap.containsKey(sField) == false)
	    		sExpensesHashMap.put(sField, sField);
	    }
	    
	    
	    
	    sTasksHashMap = new HashMap<String, String>();
	    sTasksHashMap.put(BaseColumns._ID, "autoid as _id");
	    sTasksHashMap.put("clxdeleted", "clxdeleted");
	    for(String sField : CL_Tables.Tasks.TASKS_FIELDS_ALL)
	    {
	    	if(sTasksHashMap.containsKey(sField) == false)
	    		sTasksHashMap.put(sField, sField);
	    }
	    
	    
	    
	    sEventsHashMap= new HashMap<String, String>();
	    sEventsHashMap.put(BaseColumns._ID, "autoid as _id");
	    sEventsHashMap.put("clxdeleted", "clxdeleted");
	    for(String sField : CL_Tables.Events.EVENTS_FIELDS_ALL)
	    {
	    	if(sEventsHashMap.containsKey(sField) == false)
	    		sEventsHashMap.put(sField, sField);
	    }
	    
	    
	    // The joined internal-events map gets no "_id" entry. "note" is remapped to
	    // "calendar.note" after the loop, so it replaces any plain "note" taken from the joined
	    // field list.
	    sInternalEventsHashMap= new HashMap<String, String>();
	    for(String sField : CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED)
	    {
	    	if(sInternalEventsHashMap.containsKey(sField) == false)
	    		sInternalEventsHashMap.put(sField, sField);
	    }
	    
	    //Add note as separate field
	    sInternalEventsHashMap.put("note", "calendar.note");
	    
	    
	    
	    
	    sPrefsHashMap = new HashMap<String, String>();
	    // Preferences use "id" rather than "autoid" as their key column.
	    sPrefsHashMap.put(BaseColumns._ID, "id as _id");
	    for(String sField : CL_Tables.CLPreferences.PREFERENCES_FIELDS_ALL)
	    {
	    	if(sPrefsHashMap.containsKey(sField) == false)
	    		sPrefsHashMap.put(sField, sField);
	    }
	    
	    
	    
	    
	    sCategoriesHashMap= new HashMap<String, String>();
	    sCategoriesHashMap.put(BaseColumns._ID, "autoid as _id");
	    sCategoriesHashMap.put("clxdeleted", "clxdeleted");
	    for(String sField : CL_Tables.Categories.CATEGORIES_FIELDS_ALL)
	    {
	    	if(sCategoriesHashMap.containsKey(sField) == false)
	    		sCategoriesHashMap.put(sField, sField);
	    }
	    
	    
	    
	    
	    
	    sContactsHashMap= new HashMap<String, String>();
	    sContactsHashMap.put(BaseColumns._ID, "autoid as _id");
	    sContactsHashMap.put("clxdeleted", "clxdeleted");
	    for(String sField : CL_Tables.ClxContacts.CONTACT_FIELDS_ALL)
	    {
	    	if(sContactsHashMap.containsKey(sField) == false)
	    		sContactsHashMap.put(sField, sField);
	    }
	    
	    
	    
	    
	    
	    sUserfieldsHashMap= new HashMap<String, String>();
	    sUserfieldsHashMap.put(BaseColumns._ID, "autoid as _id");
	    for(String sField : CL_Tables.Userfields.FIELDS_ALL)
	    {
	    	if(sUserfieldsHashMap.containsKey(sField) == false)
	    		sUserfieldsHashMap.put(sField, sField);
	    }
	    
	    
	    
	    
	    
	    
	    // Create and initialize a map.
	    // This maps the columns that the client expects to receive
	    // to the actual columns that the provider contains.
	    sSearchHashMap = new HashMap<String, String>();
	    // The SearchManager column names are what the search framework reads. fullName is shown as
	    // the first suggestion line and phoneValue1 as the second, and rowid is passed back as the
	    // intent data id.
	    sSearchHashMap.put(BaseColumns._ID, "autoid as " + BaseColumns._ID);
	    sSearchHashMap.put("fullName", "fullName as " + SearchManager.SUGGEST_COLUMN_TEXT_1);
	    sSearchHashMap.put("phoneValue1", "phoneValue1 as " + SearchManager.SUGGEST_COLUMN_TEXT_2);
	    sSearchHashMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid" + " as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
	    sSearchHashMap.put("subject", "rowid as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
	    	    
	}
	
	public ClSqlDatabase(Context context)
	{
		mContext = context;
		
		//Store the path where the file will be stored
		mDatabasePath = getDatabasePath(context);
		
		//Store the full path and name of where we store the database
		mFullDatabasePath = getFullDatabasePath(context);
	}
	
	/**
	 * Opens a database at an explicit file path instead of the app's default location.
	 */
	public ClSqlDatabase(Context context, String sFullDatabasePath)
	{
		mContext = context;
		
		//Store the full path and name of where we store the database
		mFullDatabasePath = sFullDatabasePath;
		
		//Extract just the path from the filename and path
		if(mFullDatabasePath != null)
		{
			// The directory part excludes the last "/", for example "/data/db/cl.db" gives
			// "/data/db". A path with no "/" or with only a leading one ("/cl.db", index 0) leaves
			// mDatabasePath null.
			int iIndex = mFullDatabasePath.lastIndexOf("/"); 
			if(iIndex > 0)
				mDatabasePath = mFullDatabasePath.substring(0, iIndex);
		}
	}
	
	private Context getContext()
	{
		return mContext;
	}	

	public static String getDatabaseName(Context context)
	{
		return App.getDatabaseName(context);
	}

	public static String getDatabasePath(Context context)
	{
		return App.getStorageLocationDb(context);
	}

	public static String getFullDatabasePath(Context context)
	{
		// The two parts are joined with no separator, so the storage location must end with "/"
		// for this to be a valid file path.
		return getDatabasePath(context) + getDatabaseName(context);
	}

	public OpenDatabaseResult onCreate()
	{
		return onCreate(null);
	}

	/**
	 * Outcome of opening the database file, so callers can tell a missing file from an encrypted
	 * or corrupt one.
	 */
	public enum OpenDatabaseResult
	{
		Success,
		Encrypted,
		Corrupt,
		Missing,
		UnknownError
	}
	
	/**
	 * A preference value waiting to be written. The name-and-value constructors set only one of
	 * ValueStr or ValueLong. ValueLong is boxed so that null can mean no long value was given.
	 */
	protected static class PrefSaveCache
	{
		public PrefSaveCache()
		{
			
		}
		
		public PrefSaveCache(String sName, String sValue)
		{
			Name = sName;
			ValueStr = sValue;
		}
		
		public PrefSaveCache(String sName, long lValue)
		{
			Name = sName;
			ValueLong = lValue;
		}
		
		public String Name = null;
		public String ValueStr = null;
		public Long ValueLong = null;
	}

	/**
	 * Per-category settings. The type flags default to true, so a new category applies to every
	 * record type until one is cleared.
	 */
	public static class CategoryInfo
	{
		public long m_lID = 0;
		public String m_sName = null;
		public String m_sAccountName = null;
		public String m_sAccountType = null;
		public int m_iColor = 0;
		public int m_iSpecialCode = 0;
		/**
		 * -1 is the starting value, which keeps it apart from color index 0.
		 */
		public int m_iColorIndex = -1; //Store the Android Color index as defined by the calendar database Calendars.COLOR_KEY
		public int m_iColorBorder = -1; //Store the Android Border Color
		public long m_lModifiedPC = 0;//Store the modified date as received from the desktop.
		public long m_lModifiedHH = 0;//Store the modified date as long in case it gets changed here.
		public long m_lCalendarId = 0;//Android Calendar ID (Calendars.URI)
		public boolean m_bChecked = false;
		public boolean m_bIsContact = true;
		public boolean m_bIsCalendar = true;
		public boolean m_bIsTask = true;
		public boolean m_bIsMemo = true;
		public boolean m_bIsExpense = true;
		public boolean m_bIsHistory = true;
		public boolean m_bPrivate = false;
		public long m_lRingtoneID = 0;
		public String m_sEventAlarmID = null;
		public String m_sTaskAlarmID = null;

		
		/**
		 * Returns the name, which may be null when no name was set.
		 */
		@Override
		public String toString()
		{
			return m_sName;
		}
	}
}
