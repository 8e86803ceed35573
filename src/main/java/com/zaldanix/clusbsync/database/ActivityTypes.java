/*
 * Defines the activity types table and answers type lookups against it. One shared instance
 * carries the schema and seeds the default types for two UI modes. It resolves a type by row ID or
 * from free text through an ActivityTypeHelper built for App's current UI mode. Before delegating,
 * each lookup compares the helper's mode with App.getUIMode() and builds a new helper when none
 * exists or the modes differ, so a mode switch takes effect on the next lookup. The strip, format
 * and combine methods find the type in the text and pass the work to that type's ActivityTypeData.
 * When no type is found they return the text unchanged, null or FormatType.None.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

public class ActivityTypes extends BaseTable {
	/**
	 * Also used by the ALTER statement in updateDatabaseSchema, so it has to match the table name
	 * written into CREATE_TABLE.
	 */
	public static final String TABLE_NAME = "activityTypes";
	
	/**
	 * Built during class initialisation from App.DB, so App.DB must already be set when this class
	 * is first touched, or initialisation fails.
	 */
	public static final ActivityTypes Instance = new ActivityTypes(App.DB.mySqlDatabaseHelper);
	
	/**
	 * Lookup cache for one UI mode: null until the first lookup, and replaced whenever its mode no
	 * longer equals App.getUIMode().
	 */
	public ActivityTypeHelper m_ActivityTypeHelper = null;
	
	/**
	 * The COL_ values are positions in FIELDS_ALL and follow the column order of CREATE_TABLE;
	 * getRecordData reads by these positions, so all three must change together.
	 */
	public static class Fields {
		public static final String _ID                      = "_id";
		public static final String NAME                     = "name";
		public static final String NAME_ENGLISH             = "nameEnglish";
		public static final String NAME_ENGLISH_VARIANT1    = "nameEnglishVariant1";		// This is used for name variations such as spelling (i.e. To-Do vs Todo)
		public static final String ABBREVIATION             = "abbreviation";
		public static final String ABBREVIATION_ENGLISH     = "abbreviationEnglish";
		public static final String UI_MODE                  = "uiMode";
		public static final String EMOJI                    = "emoji";
		
		public static final int COL_ID                      = 0;
		public static final int COL_NAME                    = 1;
		public static final int COL_NAME_ENGLISH            = 2;
		public static final int COL_NAME_ENGLISH_VARIANT1   = 3;
		public static final int COL_ABBREVIATION            = 4;
		public static final int COL_ABBREVIATION_ENGLISH    = 5;
		public static final int COL_UI_MODE                 = 6;
		public static final int COL_EMOJI                   = 7;
		
		/**
		 * Returned by getAllFields; a cursor queried with this projection has each column at its
		 * COL_ position.
		 */
		public static final String[] FIELDS_ALL             = new String[] {_ID, NAME, NAME_ENGLISH, NAME_ENGLISH_VARIANT1, ABBREVIATION, ABBREVIATION_ENGLISH, UI_MODE, EMOJI};
	}
	
	/**
	 * Given to every default type that has no emoji of its own.
	 */
	public static final String EmojiDefault = "\uD83D\uDCC5"; // U+1F4C5	
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/activitytypes");
	
	/**
	 * Text columns default to an empty string and uiMode to 0. That value is neither of the mode
	 * values 1 and 2 that the seeded rows use.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS activityTypes(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', nameEnglish TEXT DEFAULT '', nameEnglishVariant1 TEXT DEFAULT '', abbreviation TEXT DEFAULT '', abbreviationEnglish TEXT DEFAULT '', uiMode INTEGER DEFAULT 0, emoji TEXT DEFAULT '')";
	
	
	
	
	public ActivityTypes(SQLiteDatabaseHelper sqLiteDatabaseHelper) {
		super(sqLiteDatabaseHelper);
	}
		
	
	
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String[] getAllFields() {
		return Fields.FIELDS_ALL;
	}

	@Override
	public String getIDField() {
		return Fields._ID;
	}

	/**
	 * The table has no created, modified or deleted columns, so these three report null.
	 */
	@Override
	public String getCreatedField() {
		return null;
	}

	@Override
	public String getModifiedField() {
		return null;
	}

	@Override
	public String getDeletedField() {
		return null;
	}
	
	@Override
	public String getCreateTable() {
		return CREATE_TABLE;
	}
	
	/**
	 * Inserts the default types with one addRecord call per block, in two groups: rows with UI
	 * mode 1 first, then rows with UI mode 2. Localized names and abbreviations come from string
	 * resources, while the English names, variants and abbreviations are fixed literals. Call,
	 * Event and Other are inserted once in each group as separate rows with the same English name
	 * and abbreviation.
	 */
	public void createDefaultEntries(Context context) {
		ContentValues values = new ContentValues();
		
		// A single ContentValues is reused for every row, so each block starts by clearing it.
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_call));
		values.put(Fields.NAME_ENGLISH,          "Call");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_call_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "C");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 "\uD83D\uDCDE"); // U+1F4DE
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_meeting));
		values.put(Fields.NAME_ENGLISH,          "Meet");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_meeting_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "M");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 "\uD83E\uDD1D"); // U+1F91D
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_to_do));
		values.put(Fields.NAME_ENGLISH,          "To-Do");
		values.put(Fields.NAME_ENGLISH_VARIANT1, "Todo");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_to_do_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "T");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 "\u2611"); // U+2611
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_personal_activity));
		values.put(Fields.NAME_ENGLISH,          "Personal Activity");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_personal_activity_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "P");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_vacation));
		values.put(Fields.NAME_ENGLISH,          "Vacation");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_vacation_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "V");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_opportunity));
		values.put(Fields.NAME_ENGLISH,          "Opportunity");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_opportunity_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "OP");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_event));
		values.put(Fields.NAME_ENGLISH,          "Event");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_event_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "E");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_other));
		values.put(Fields.NAME_ENGLISH,          "Other");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_other_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "O");
		values.put(Fields.UI_MODE,               1);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
				
		// From this block on, every row is seeded with UI mode 2.
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_form));
		values.put(Fields.NAME_ENGLISH,          "Form");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_form_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "L");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_appointment));
		values.put(Fields.NAME_ENGLISH,          "Appt");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_appointment_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "A");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_action));
		values.put(Fields.NAME_ENGLISH,          "Action");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_action_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "T");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_email));
		values.put(Fields.NAME_ENGLISH,          "E-Mail");
		values.put(Fields.NAME_ENGLISH_VARIANT1, "Email");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_email_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "M");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_event));
		values.put(Fields.NAME_ENGLISH,          "Event");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_event_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "E");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_other));
		values.put(Fields.NAME_ENGLISH,          "Other");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_other_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "O");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_call));
		values.put(Fields.NAME_ENGLISH,          "Call");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_call_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "C");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 "\uD83D\uDCDE"); // U+1F4DE
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_sale));
		values.put(Fields.NAME_ENGLISH,          "Sale");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_sale_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "S");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_todo));
		values.put(Fields.NAME_ENGLISH,          "Todo");
		values.put(Fields.NAME_ENGLISH_VARIANT1, "To-Do");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_todo_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "D");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 "\u2611"); // U+2611
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_anniversary));
		values.put(Fields.NAME_ENGLISH,          "Anniversary");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_anniversary_abbreviation));
		// Anniversary and the five entries after it all use the English abbreviation B, so within
		// mode 2 that letter does not single out one type.
		values.put(Fields.ABBREVIATION_ENGLISH,  "B");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);

		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_birthday));
		values.put(Fields.NAME_ENGLISH,          "Birthday");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_birthday_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "B");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_festival));
		values.put(Fields.NAME_ENGLISH,          "Festival");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_festival_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "B");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_reunion));
		values.put(Fields.NAME_ENGLISH,          "Reunion");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_reunion_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "B");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);		
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_retreat));
		values.put(Fields.NAME_ENGLISH,          "Retreat");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_retreat_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "B");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
		
		values.clear();
		values.put(Fields.NAME,                  context.getString(R.string.activity_type_occasion));
		values.put(Fields.NAME_ENGLISH,          "Occasion");
		values.put(Fields.ABBREVIATION,          context.getString(R.string.activity_type_occasion_abbreviation));
		values.put(Fields.ABBREVIATION_ENGLISH,  "B");
		values.put(Fields.UI_MODE,               2);
		values.put(Fields.EMOJI,                 EmojiDefault);
		addRecord(values);
	}
	
	/**
	 * Clears the table through deleteRecords with no selection and then seeds the defaults again,
	 * so any types added beyond the defaults are gone afterwards.
	 */
	public void resetDefaultEntries(Context context) {
		deleteRecords(null, null);
		
		createDefaultEntries(context);
	}
	
	/**
	 * Replaces the cached helper with one built for the given mode; callers decide when a rebuild
	 * is due.
	 */
	private void buildActivityTypeCache(int iUIMode) {
		m_ActivityTypeHelper = new ActivityTypeHelper(iUIMode);
	}
	
	/**
	 * Makes sure the cached helper matches App.getUIMode(), building one when none exists or the
	 * mode has changed. The lookup methods below repeat this same check inline rather than calling
	 * it.
	 */
	public void verifyCache() {
		if((m_ActivityTypeHelper != null) && (m_ActivityTypeHelper.getUIMode() == App.getUIMode())) {
			return;
		}
		
		buildActivityTypeCache(App.getUIMode());
	}

	/**
	 * Copies the cursor's current row into an ActivityTypeData by the fixed positions 0 to 7, so
	 * the cursor must carry its columns in FIELDS_ALL order. The cursor is not moved, and a null
	 * cursor yields null.
	 */
	public ActivityTypeData getRecordData(Cursor cursor) {
		ActivityTypeData activityType = null;
		
		if(cursor != null) {
			activityType               = new ActivityTypeData();
			activityType.ID            = cursor.getLong(0);
			activityType.Name          = cursor.getString(1);
			activityType.NameEnglish         = cursor.getString(2);
			activityType.NameEnglishVariant1 = cursor.getString(3);
			activityType.Abbreviation         = cursor.getString(4);
			activityType.AbbreviationEnglish  = cursor.getString(5);
			activityType.UIMode        = cursor.getInt(6);
			activityType.Emoji         = cursor.getString(7);			
			return activityType;
		}
		return null;
	}
	
	/**
	 * Resolves the type named in free text through the helper for the current UI mode. The result
	 * can be null, which the three-argument overload and the strip, format and combine methods
	 * check for.
	 */
	public ActivityTypeData getActivityTypeData(String sActivityType) {
		if((m_ActivityTypeHelper == null) || (m_ActivityTypeHelper.getUIMode() != App.getUIMode())) {
			buildActivityTypeCache(App.getUIMode());
		}
		
		return m_ActivityTypeHelper.getActivityTypeData(sActivityType);
	}
	
	public ActivityTypeInfo getActivityTypeInfo(String sText) {
		if((m_ActivityTypeHelper == null) || (m_ActivityTypeHelper.getUIMode() != App.getUIMode())) {
			buildActivityTypeCache(App.getUIMode());
		}
		
		return m_ActivityTypeHelper.getActivityTypeInfo(sText);
	}
	
	/**
	 * Looks the type up by row ID after the same cache check. A null result here sends the
	 * three-argument overload on to its label fallbacks.
	 */
	public ActivityTypeData getActivityTypeData(long lActivityTypeID) {
		if((m_ActivityTypeHelper == null) || (m_ActivityTypeHelper.getUIMode() != App.getUIMode())) {
			buildActivityTypeCache(App.getUIMode());
		}
			
		return m_ActivityTypeHelper.getActivityTypeDataByID(lActivityTypeID);
	}
	
	/**
	 * Looks up by ID first. If nothing is found and the label is non-empty, the label lookup is
	 * returned. A non-empty default label then overrides even a successful ID lookup: for example,
	 * with the ID found and default label "Call", the result for "Call" is returned. The ID result
	 * comes back when the default label is null or empty, or when it matches no type.
	 */
	public ActivityTypeData getActivityTypeData(long lActivityTypeID, String sActivityTypeLabel, String sActivityTypeDefaultLabel) {
		ActivityTypeData activityTypeData = getActivityTypeData(lActivityTypeID);
		
		if(activityTypeData == null) {
			if((sActivityTypeLabel != null) && (sActivityTypeLabel.length() > 0)) {
				return getActivityTypeData(sActivityTypeLabel);
			}
		}
		
		if((sActivityTypeDefaultLabel != null) && (sActivityTypeDefaultLabel.length() > 0)) {
			ActivityTypeData defaultTypeData = getActivityTypeData(sActivityTypeDefaultLabel);
			if(defaultTypeData != null) {
				return defaultTypeData;
			}
		}
		
		return activityTypeData;
	}
	
	/**
	 * When no type is recognised in the text, the text comes back unchanged rather than null.
	 */
	public String stripType(String sText) {
		ActivityTypeData activityTypeData = null;
		
		activityTypeData = getActivityTypeData(sText);
		if(activityTypeData != null) {
			return activityTypeData.stripType(sText);
		}
		return sText;
	}
	
	/**
	 * Unlike stripType, this returns null when no type is recognised, so callers must check the
	 * result before using it.
	 */
	public ActivityTypeInfo stripTypeEx(String sText) {
		ActivityTypeData activityTypeData = null;
		
		activityTypeData = getActivityTypeData(sText);
		if(activityTypeData != null) {
			return activityTypeData.stripTypeEx(sText);
		}
		
		return null;
	}
	
	/**
	 * Falls back to FormatType.None when the text carries no recognised type.
	 */
	public ActivityTypeHelper.FormatType getFormatType(String sText) {
		ActivityTypeData activityTypeData = null;
		
		activityTypeData = getActivityTypeData(sText);
		if(activityTypeData != null) {
			return activityTypeData.getFormatType(sText);
		}
		
		return ActivityTypeHelper.FormatType.None;
	}
	
	/**
	 * Resolves the type through the three-argument lookup and lets that type merge itself into the
	 * text in the given format. When nothing resolves, the text is returned as it was.
	 */
	public String combineType(String sText, long lActivityTypeID, String sActivityTypeLabel, ActivityTypeHelper.FormatType formatType) {
		ActivityTypeData activityTypeData = null;
		
		// sText is passed as the default label, so for any non-empty text the type is looked up
		// from the text itself, ahead of the ID. The ID and label count when sText is null, empty
		// or carries no type.
		activityTypeData = getActivityTypeData(lActivityTypeID, sActivityTypeLabel, sText); 
		if(activityTypeData != null) {
			return activityTypeData.combineType(sText, formatType);
		}
		
		return sText;
	}
	
	/**
	 * Gets the helper's default English type name for events or tasks, wraps it in parentheses and
	 * matches that as text; a default of Call is looked up as (Call). Any other record type, or a
	 * null or empty default name, gives null.
	 */
	public ActivityTypeData getDefaultActivityType(int iRecordType) {
		String sTypeEnglish = null;
		
		if((m_ActivityTypeHelper == null) || (m_ActivityTypeHelper.getUIMode() != App.getUIMode())) {
			buildActivityTypeCache(App.getUIMode());
		}
		
		// 2 = events, 3 = tasks
		if(iRecordType == CL_Tables.EVENTS_RECORD_TYPE) {
			sTypeEnglish = m_ActivityTypeHelper.getDefaultEventTypeEnglish();
		}
		else if(iRecordType == CL_Tables.TASKS_RECORD_TYPE) {
			sTypeEnglish = m_ActivityTypeHelper.getDefaultTaskTypeEnglish();
		}
		
		if(!Utility.isNullOrEmpty(sTypeEnglish)) {
			return m_ActivityTypeHelper.getActivityTypeData("(" + sTypeEnglish + ")");
		}
		
		return null;
	}

	/**
	 * Returns the SQL statements that upgrade the table from lOldVersion; lNewVersion is not
	 * consulted.
	 */
	@Override
	public ArrayList<String> updateDatabaseSchema(long lOldVersion, long lNewVersion) {
		ArrayList<String> listRet = new ArrayList<String>();
		
		// Upgrading from 70 yields one ALTER statement, and from 71 or later an empty list. The
		// ALTER is only returned for the caller to run, while deleteRecords runs right away during
		// this call.
		if(lOldVersion < 71) {
			listRet.add("ALTER TABLE " + TABLE_NAME + " ADD " + Fields.EMOJI + " TEXT DEFAULT ''");
			
			// Clear the activity types so the defaults get recreated
			deleteRecords(null, null);
		}
		
		return listRet;
	}	
}
