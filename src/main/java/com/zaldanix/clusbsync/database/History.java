/*
 * Defines the SQLite history table and the static helpers that read and write its rows. Reads pass
 * through a chain of getHistory overloads. They all end in one method that builds a projection
 * map, may join the categories or contacts table, and runs the query through
 * SQLiteQueryBuilderHelper. App.DB is used unless a ClSqlDatabase is passed in. Writes go to
 * ClSqlDatabase through CONTENT_URI, with the record id appended for updates. Every call shares
 * the static m_cLastQueryInfo and sHashMap, and Fields holds the column names plus COL_ indices
 * that match the order of Fields.FIELDS_ALL.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.options.HistoryResultOption;

import java.util.ArrayList;
import java.util.HashMap;

public class History {
	public static final String TABLE_NAME = "history";
	/**
	 * History type codes stored in the type column; getType turns them into display labels and
	 * HistoryResultOption.getAll is keyed by them.
	 */
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_EVENT = 1;
	public static final int TYPE_TASK = 2;
	public static final int TYPE_CALL = 3;
	public static final int TYPE_EMAIL = 4;
	public static final int TYPE_NOTE = 5;
	public static final int TYPE_SMS_MMS = 6;
	public static final int TYPE_OPPORTUNITY = 7;
	public static final int TYPE_BUSINESS_PROJECT = 8;
	public static final int TYPE_FAX = 9;
	/**
	 * One more than the highest type code, TYPE_FAX = 9, so it counts the codes 0 through 9.
	 */
	public static final int TYPE_COUNT = 10;
	
	/**
	 * Values for the smsMmsType column, whose table default is 0, SMS_MMS_TYPE_NONE.
	 */
	public static final int SMS_MMS_TYPE_NONE = 0;
	public static final int SMS_MMS_TYPE_SMS = 1;
	public static final int SMS_MMS_TYPE_MMS = 2;
	
	public static final boolean INCLUDE = true;
	
	private static final String TAG = "History";
	/**
	 * Base URI handed to ClSqlDatabase for inserts and deletes; updates and change checks append
	 * the record id to it as a path segment.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/history");
	/**
	 * Set by getHistory and getRecord just before each query runs, so it describes the most recent
	 * query from any caller, even one that then threw. Being static, it is shared across threads
	 * and databases.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;


	/**
	 * Column order here differs from Fields.FIELDS_ALL, so the COL_ indices apply to cursors
	 * projected with FIELDS_ALL, not to SELECT * results. Most text columns default to an empty
	 * string rather than NULL.
	 */
	public static final String CREATE_TABLE =   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
														Fields._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
														Fields.WIRELESSID + " TEXT DEFAULT '', " +
														Fields.SUBJECT + " TEXT DEFAULT '', " +
														Fields.TYPE + " INTEGER DEFAULT 0, " +
														Fields.TIMESTAMP + " INTEGER DEFAULT 0, " +
														Fields.DURATION + " INTEGER DEFAULT 0, " +
														Fields.CATEGORY + " TEXT DEFAULT '', " +
														Fields.MULTICATEGORY + " TEXT DEFAULT '', " +
														Fields.MODIFIED_PC + " INTEGER DEFAULT 0, " +
														Fields.MODIFIED_HH + " INTEGER DEFAULT 0, " +
														Fields.PRIVATE + " INTEGER DEFAULT 0, " +
														Fields.COMPANY + " TEXT DEFAULT '', " +
														Fields.NOTE + " TEXT DEFAULT '', " +
														Fields.CONTACTIDS + " TEXT DEFAULT '', " +
														Fields.CONTACTNAMES + " TEXT DEFAULT '', " +
														Fields.DELETED + " INTEGER DEFAULT 0, " +
														Fields.RECORDTYPE + " INTEGER DEFAULT 7, " +
														Fields.HASATTACHMENT + " INTEGER DEFAULT 0, " +
														Fields.PRIORITY + " INTEGER DEFAULT 2, " +
														Fields.PRIORITY_STRING + " TEXT DEFAULT '', " +
														Fields.LOCATION + " TEXT DEFAULT '', " +
														Fields.LOCATION_LONGITUDE + " REAL DEFAULT 0, " +
														Fields.LOCATION_LATITUDE + " REAL DEFAULT 0, " +
														Fields.LOCATION_NAME + " TEXT DEFAULT '', " +
														Fields.LOCATION_COMPANY + " TEXT DEFAULT '', " +
														Fields.LOCATION_STREET + " TEXT DEFAULT '', " +
														Fields.LOCATION_CITY + " TEXT DEFAULT '', " +
														Fields.LOCATION_STATE + " TEXT DEFAULT '', " +
														Fields.LOCATION_ZIP + " TEXT DEFAULT '', " +
														Fields.LOCATION_COUNTRY + " TEXT DEFAULT '', " +
														Fields.LOCATION_MAPTYPE + " TEXT DEFAULT '', " +
														Fields.LOCATION_MAPFILE + " TEXT DEFAULT '', " +
														Fields.LOCATION_MAPFILE_OTHER + " TEXT DEFAULT '', " +
		                                                Fields.NATIVEID + " INTEGER DEFAULT 0, " +
		                                                Fields.SMSTHREADID + " INTEGER DEFAULT 0, " +
		                                                Fields.SMSADDRESS + " TEXT DEFAULT '', " +
		                                                Fields.SMS_MMS_TYPE + " INTEGER DEFAULT 0, " +
		                                                Fields.RESULT + " INTEGER DEFAULT 0, " +
		                                                Fields.USERID + " TEXT DEFAULT '')";
	
	/**
	 * Only a column name with no direction, so SQLite sorts ascending, with the oldest timestamp
	 * first.
	 */
	public static final String DEFAULT_SORT = Fields.TIMESTAMP;
	
	/**
	 * Identity projection map from each column name to itself. When getHistory runs without a join
	 * it uses this map directly, so any AS alias or extra column it adds stays in the map for
	 * later queries.
	 */
	private static HashMap<String, String> sHashMap = new HashMap<String, String>();
    static {    	
    	// Map every column to itself
    	for(final String s : Fields.FIELDS_ALL){
	        // containsKey keeps the first mapping if a name appears twice.
	        if(!sHashMap.containsKey(s)){
	        	sHashMap.put(s, s);
	        }
    	}
    }
    
    /**
     * Result codes for the result column, whose default is 0, RESULT_UNSUPPORTED; getType(Context,
     * int, int) matches them against HistoryResultOption ids.
     */
    public static final int RESULT_UNSUPPORTED = 0;
    public static final int RESULT_ATTEMPTED = 1;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_COMPLETED = 3;
    public static final int RESULT_LEFT_MESSAGE = 4;
    public static final int RESULT_ERASED = 5;
    public static final int RESULT_RECEIVED = 6;    
    public static final int RESULT_LETTER_SENT = 7;    
    public static final int RESULT_ATTACHMENT = 8;
    public static final int RESULT_AUTO_ATTACH = 9;
    
    /**
     * Returns a localized label for a type code. TYPE_OPPORTUNITY and TYPE_BUSINESS_PROJECT yield
     * null, so callers must handle null. Any unknown code, such as -1 or 10, gets the same label
     * as TYPE_OTHER.
     */
    public static String getType(Context context, int a_lType) {
    	switch(a_lType) {
    	case TYPE_OTHER:
			return context.getString(R.string.Other);
    	case TYPE_EVENT:
			return context.getString(R.string.Event);
    	case TYPE_TASK:
			return context.getString(R.string.Task);
    	case TYPE_CALL:
			return context.getString(R.string.action_call);
    	case TYPE_EMAIL:
			return context.getString(R.string.label_contact_email);
    	case TYPE_FAX:
			return context.getString(R.string.Fax);
    	case TYPE_NOTE:
			return context.getString(R.string.note);
    	case TYPE_SMS_MMS:
			return context.getString(R.string.type_text_message);
    	case TYPE_OPPORTUNITY:
    	case TYPE_BUSINESS_PROJECT:
			return null;
    	default:
    		return context.getString(R.string.Other);
    	}
    }

    /**
     * Picks a label for a type and result: first the name of the HistoryResultOption whose id
     * equals the result, then the type label, then a generic fallback string. For example,
     * TYPE_OPPORTUNITY with a result missing from its options gets null from getType and ends at
     * the fallback. If the option list is null or empty, the type label is skipped and the
     * fallback is used directly.
     */
    public static String getType(Context context, int a_lType, int a_lResult) {
    	String sResult = null;
    	
    	ArrayList<HistoryResultOption> results = HistoryResultOption.getAll(context, a_lType);
    	if(results != null && results.size() > 0) {
    		int lCount = results.size();
    		for(int i = 0; i < lCount; i++) {
    			if(results.get(i).m_lId == a_lResult) {
    				sResult = results.get(i).m_sName;
    				// The first matching option wins if ids repeat.
    				break;
    			}
    		}
    		
    		if(sResult == null || sResult.length() == 0) {
    			sResult = getType(context, a_lType);
    		}
    	}
    	
    	if(sResult == null || sResult.length() == 0) {
    		sResult = context.getString(R.string.history_result_other_other);
    	}
    	
    	return sResult;
    }
    
    /**
     * Convenience overload that selects every column and forwards to the filtered overload below.
     */
    public static Cursor getHistory(String a_sSubject, String a_sCategory, String a_sSort, boolean a_bIncludePrivate) {
    	return getHistory(Fields.FIELDS_ALL, a_sSubject, a_sCategory, a_sSort, a_bIncludePrivate);
    }
    
    public static Cursor getHistory(String[] a_sColumns, String a_sSubject, String a_sCategory, String a_sSort, boolean a_bIncludePrivate) {
    	return getHistory(a_sColumns, a_sSubject, a_sCategory, a_sSort, a_bIncludePrivate, false, false); 
    }
    
    /**
     * Turns subject, category and privacy filters into a WHERE clause with ? placeholders,
     * appending each argument in the same order as its placeholder. For subject "call", one
     * category and no private rows, the result looks like (subject LIKE ?) AND (category
     * selection) AND (private=?), with args %call%, then the category args, then 0. A null or
     * empty subject adds no condition, and neither does a null, empty or "*" category.
     */
    public static Cursor getHistory(String[] a_sColumns, String a_sSubject, String a_sCategory, String a_sSort, boolean a_bIncludePrivate, boolean a_bIncludeCategories, boolean a_bIncludeContactName) {
    	String sWhere = null;
    	ArrayList<String> whereArgs = new ArrayList<String>();

    	if(a_sSubject != null && a_sSubject.length() > 0) {
    		sWhere = "(" + Fields.SUBJECT + " LIKE ?)";
    		// Wrapping the text in % makes this a substring match; SQLite LIKE ignores case for
    		// ASCII letters.
    		whereArgs.add("%" + a_sSubject + "%");
    	}
    	
    	if(a_sCategory != null && !a_sCategory.equalsIgnoreCase("*") && a_sCategory.length() > 0) {
    		if(sWhere != null && sWhere.length() > 0) {
    			sWhere += " AND (";
    		} else {
    			sWhere = "(";
    		}
    		
    		String[] sCategories = Categories.categoriesToArray(a_sCategory);
    		String[] sExclCategories = null;
    		boolean bUseExclCategories = false;

    		// If we have more than 20 then consider using the special exclusive list
    		if(sCategories.length > 20) {
				// 3 is the sync state type used for histories
				sExclCategories = App.DB.getExcludedCategories(3, sCategories);
				// The exclusion list is used only when it is strictly shorter. So 25 selected
				// categories against 4 excluded ones give a 4-entry exclusion query instead of a
				// 25-entry inclusion query.
				if(sExclCategories.length < sCategories.length) {
					Log.d(TAG, "Using exclusive categories instead of inclusive");
					bUseExclCategories = true;
				}
    		}
    		
    		// Add each of the categories
			ClSqlDatabase.QueryInfo cQuery = null;
			// Exactly one of the include and exclude arrays is passed; getCategorySelectionQuery
			// builds the SQL over both the category and multiCategory columns.
			if(!bUseExclCategories) {
				cQuery = App.DB.getCategorySelectionQuery(Fields.CATEGORY, Fields.MULTICATEGORY, sCategories, null);
			} else {
				cQuery = App.DB.getCategorySelectionQuery(Fields.CATEGORY, Fields.MULTICATEGORY, null, sExclCategories);
			}
    		
			// A null selection adds no text, but the opening parenthesis added above is still
			// closed below.
			if(cQuery.m_sSelection != null) {
				sWhere += cQuery.m_sSelection;

				// Build the selection arguments
				if(cQuery.m_sSelectionArgs != null) {
					// These args follow the subject arg, matching where the category placeholders
					// sit in sWhere.
					for(final String s : cQuery.m_sSelectionArgs){
						whereArgs.add(s);
					}
				}
			}
			
    		sWhere += ")";
    	}
    	
    	// Added last, so its 0 is the final argument and lines up with the last placeholder.
    	if(a_bIncludePrivate == false) {
    		sWhere = (sWhere != null ? sWhere + " AND " : "") + "(" + Fields.PRIVATE + "=?)";
    		whereArgs.add("0");
    	}

    	// whereArgs is never null here; with no filters it becomes an empty array while sWhere
    	// stays null.
    	return getHistory(a_sColumns, sWhere, whereArgs.toArray(new String[whereArgs.size()]), a_sSort, a_bIncludeCategories, a_bIncludeContactName);
    }

    /**
     * Plain query over the history table with no joins and no limit.
     */
    public static Cursor getHistory(String[] a_sColumns, String a_sWhere, String[] a_sWhereArgs, String a_sSort) {
    	return getHistory(a_sColumns, a_sWhere, a_sWhereArgs, a_sSort, false, false);
    }
    
    public static Cursor getHistory(String[] a_sColumns, String a_sWhere, String[] a_sWhereArgs, String a_sSort, String a_sLimit) {
    	return getHistory(a_sColumns, a_sWhere, a_sWhereArgs, a_sSort, false, false, a_sLimit);
    }

    public static Cursor getHistory(String[] a_sColumns, String a_sWhere, String[] a_sWhereArgs, String a_sSort, boolean a_bIncludeCategories, boolean a_bIncludeContactName) {
    	return getHistory(a_sColumns, a_sWhere, a_sWhereArgs, a_sSort, a_bIncludeCategories, a_bIncludeContactName, null);
    }

    public static Cursor getHistory(String[] a_sColumns, String a_sWhere, String[] a_sWhereArgs, String a_sSort, boolean a_bIncludeCategories, boolean a_bIncludeContactName, String a_sLimit) {
    	return getHistory(App.DB, a_sColumns, a_sWhere, a_sWhereArgs, a_sSort, a_bIncludeCategories, a_bIncludeContactName, a_sLimit);
    }

    /**
     * Core query. It chooses the tables and a projection map, turns each column given as expr AS
     * name into a map entry, records the query in m_cLastQueryInfo and runs it. Any exception is
     * logged and returns null, so every getHistory caller must check for null. The caller owns the
     * returned cursor and must close it.
     */
    public static Cursor getHistory(ClSqlDatabase a_cDB, String[] a_sColumns, String a_sWhere, String[] a_sWhereArgs, String a_sSort, boolean a_bIncludeCategories, boolean a_bIncludeContactName, String a_sLimit) {
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(a_cDB.isEncrypted());
			HashMap<String, String> projectionMap = sHashMap;
			
			// Category join: columns found in both tables are qualified with history. so the query
			// is not ambiguous. A copy of sHashMap is used, so the shared map stays untouched.
			if(a_bIncludeCategories) {
				// Copy the existing map
				projectionMap = new HashMap<String, String>();
				projectionMap.putAll(sHashMap);
				
				// Override with our values
				projectionMap.put(Fields.AUTOID, TABLE_NAME + "." + Fields.AUTOID + " AS " + Fields.AUTOID);
				// The category key is served from the joined categories table, under the output
				// name clxcategory rather than category.
				projectionMap.put(Fields.CATEGORY, Fields.JOINED_CATEGORY + " AS clxcategory");
				projectionMap.put(Fields.MODIFIED_HH, TABLE_NAME + "." + Fields.MODIFIED_HH + " AS " + Fields.MODIFIED_HH);
				projectionMap.put(Fields.MODIFIED_PC, TABLE_NAME + "." + Fields.MODIFIED_PC + " AS " + Fields.MODIFIED_PC);
				projectionMap.put(Fields.PRIVATE, TABLE_NAME + "." + Fields.PRIVATE + " AS " + Fields.PRIVATE);
				projectionMap.put(Fields.MULTICATEGORY, TABLE_NAME + "." + Fields.MULTICATEGORY + " AS " + Fields.MULTICATEGORY);
				
				if(a_sSort != null && a_sSort.length() > 0) {
					// The two replaces bring both spellings of the category column to
					// categories.clxcategory. An already qualified name is stripped first, so it
					// is not qualified twice. The AUTOID pair does the same for history._id.
					a_sSort = a_sSort.replace(Fields.JOINED_CATEGORY, "clxcategory");
					a_sSort = a_sSort.replace("clxcategory", Fields.JOINED_CATEGORY);
					a_sSort = a_sSort.replace(TABLE_NAME + "." + Fields.AUTOID, Fields.AUTOID);
					a_sSort = a_sSort.replace(Fields.AUTOID, TABLE_NAME + "." + Fields.AUTOID);
				}
				
				// Caller WHERE text is rewritten by plain substring replacement, so private and
				// multiCategory get the history. prefix wherever they occur.
				if(a_sWhere != null) {
					a_sWhere = a_sWhere.replace(Fields.PRIVATE, TABLE_NAME + "." + Fields.PRIVATE);
					a_sWhere = a_sWhere.replace(Fields.MULTICATEGORY, TABLE_NAME + "." + Fields.MULTICATEGORY);
				}
							
				// Returns one row per matching category. A history matches a category when its
				// semicolon-delimited multiCategory contains ;name;. An uncategorized history
				// matches the category row whose specialCode is 100. A history with three
				// categories therefore comes back three times.
				qb.setTables("history INNER JOIN categories ON (history.multiCategory LIKE ('%;' || categories.clxcategory || ';%') OR ((history.category='' OR history.category IS NULL) AND categories.specialCode='100'))");
			} else if(a_bIncludeContactName) {
				ArrayList<String> columns = new ArrayList<String>();
				
				// Add all fields "TABLE_NAME.FIELD_NAME AS FIELD_NAME" except for _id
				projectionMap = new HashMap<String, String>();
				projectionMap.putAll(sHashMap);
				
				// Override with our values
				projectionMap.put(Fields._ID, TABLE_NAME + "." + Fields._ID + " AS " + Fields._ID);
				projectionMap.put(Fields.JOINED_FULLNAME, Fields.JOINED_FULLNAME);
				// Every history column except _id, which was set just above, is qualified,
				// overriding the identity entries copied from sHashMap.
				for(final String s : Fields.FIELDS_ALL){
					if(!s.equalsIgnoreCase(Fields._ID)) {
						projectionMap.put(s, TABLE_NAME + "." + s + " AS " + s);
					}
				}

				// A new array is built here, so this branch leaves the caller's column array
				// unchanged; elsewhere the AS handling below rewrites that array in place.
				for(final String s : a_sColumns){
					columns.add(s);
				}
				columns.add(Fields.JOINED_FULLNAME);
				a_sColumns = new String[columns.size()];
				a_sColumns = columns.toArray(a_sColumns);
				
				if(a_sWhere != null) {
					a_sWhere = a_sWhere.replace(Fields.MULTICATEGORY, TABLE_NAME + "." + Fields.MULTICATEGORY);
				}
							
				// LEFT JOIN keeps histories with no matching contact, with a null full name. A
				// history linked to several contacts through its semicolon-delimited contactIds
				// yields one row per contact.
				qb.setTables("history LEFT JOIN contacts ON (history.contactIds LIKE ('%;' || contacts.autoid || ';%'))");
			} else {
				qb.setTables(TABLE_NAME);
			}
			
			// Setup the projection mappings, only exceptions are AS mapped columns.
			for (int iIndex = 0; iIndex < a_sColumns.length; iIndex++) {
				if(a_sColumns[iIndex].contains(" AS ")) {
					String[] sParts = a_sColumns[iIndex].split(" AS ");
					if(sParts != null && sParts.length == 2) {
						projectionMap.put(sParts[1], a_sColumns[iIndex]);
						a_sColumns[iIndex] = sParts[1];
					}
				}
			}

			// Add any columns missing
			for(final String sField : a_sColumns){
				// Any requested name still missing is mapped to itself, so every requested column
				// resolves through the map.
				if(!projectionMap.containsKey(sField)) {
					projectionMap.put(sField, sField);
				}
	        }
			
			qb.setProjectionMap(projectionMap);
			// Recorded before the query runs, using the already rewritten columns, where clause
			// and sort.
			m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(TABLE_NAME, a_sColumns, a_sWhere, a_sWhereArgs, a_sSort, a_bIncludeCategories);
	        return qb.query(a_cDB.mySqlDatabaseHelper, a_sColumns, a_sWhere, a_sWhereArgs, null, null, a_sSort, a_sLimit);
		} catch (Exception e) {
			Log.e(TAG, "getHistory failed", e);
			return null;
		}
    }

    /**
     * Reads one row by _id from App.DB with every column, so the Fields.COL_ indices apply to the
     * cursor.
     */
    public static Cursor getRecord(long a_lId) {
    	return getRecord(App.DB, a_lId);
    }

    /**
     * The id is concatenated into the WHERE text as a number rather than bound; any exception is
     * logged and gives null.
     */
    public static Cursor getRecord(ClSqlDatabase a_cDB, long a_lId)
    {
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(a_cDB.isEncrypted());
			qb.setTables(TABLE_NAME);
			qb.setProjectionMap(sHashMap);
	        m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(TABLE_NAME, Fields.FIELDS_ALL, Fields._ID + "=" + Long.toString(a_lId), null, null);
	        return qb.query(a_cDB.mySqlDatabaseHelper, Fields.FIELDS_ALL, Fields._ID + "=" + Long.toString(a_lId), null, null, null, null);
		} catch (Exception e) {
			Log.e(TAG, "getHistory failed", e);
			return null;
		}
    }
    
	/**
	 * Delete the history record and update the history flags of its contacts.
	 */
	public static int delete(long a_lId) {
		return delete(App.DB, a_lId);
	}
	
	/**
	 * Delete the history record and update the history flags of its contacts.
	 */
	public static int delete(ClSqlDatabase a_cDB, long a_lId) {
		int lCount = 0;
		
		// Get all the contactIds for the record.
		String sContactIds = null;
		// Read before the delete, because the row and its contactIds are gone afterwards. This
		// goes through the default getRecord, which uses App.DB. If the record is missing,
		// sContactIds stays null and is still passed to updateContactHasHistory.
		Cursor cRecord = History.getRecord(a_lId);
		if(cRecord != null) {
			if(cRecord.moveToFirst()) {
				sContactIds = cRecord.getString(Fields.COL_CONTACTIDS);
			}
			
			cRecord.close();
		}
		
		// Delete the record
		lCount = a_cDB.delete(CONTENT_URI, a_lId);

    	// Update the contacts' history flags
    	a_cDB.updateContactHasHistory(sContactIds);
    	
    	return lCount;
	}
	
	/**
	 * Updates the row whose id is appended to CONTENT_URI and returns the affected count from
	 * ClSqlDatabase.update.
	 */
	public static int update(long a_lId, ContentValues a_cValues) {
		return update(App.DB, a_lId, a_cValues);
	}

	public static int update(ClSqlDatabase a_cDB, long a_lId, ContentValues a_cValues) {
		return a_cDB.update(Uri.withAppendedPath(CONTENT_URI, Long.toString(a_lId)), a_cValues, null, null);
	}
	
	public static long insert(ContentValues a_cValues) {
		return insert(App.DB, a_cValues);
	}
	
	public static long insert(ClSqlDatabase a_cDB, ContentValues a_cValues) {
		return a_cDB.insert(History.CONTENT_URI, a_cValues);
	}
	
	/**
	 * Compares the given values with the stored row through ClSqlDatabase.isRecordChanged.
	 */
	public static boolean isChanged(ContentValues a_cValues, long a_lId) {
		return isChanged(App.DB, a_cValues, a_lId);
	}
	
	public static boolean isChanged(ClSqlDatabase a_cDB, ContentValues a_cValues, long a_lId) {
		return a_cDB.isRecordChanged(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(a_lId)), a_cValues);
	}
	
	/**
	 * Find all the histories which have the same type, subject, and timestamp.
	 * 
	 * @param a_cValues ContentValues from which to query other present columns.
	 * @return The matching ids.
	 */
	public static long[] findDuplicates(ContentValues a_cValues) {
		// Absent keys keep the sentinels -1, null and 0, which the other overload reads as no
		// filter on that column.
		int lType = -1;
		String sSubject = null;
		long lTimeStamp = 0;

		if(a_cValues.containsKey(Fields.TYPE)) {
			lType = a_cValues.getAsInteger(Fields.TYPE);
		}
		
		if(a_cValues.containsKey(Fields.SUBJECT)) {
			sSubject = a_cValues.getAsString(Fields.SUBJECT);
		}

		if(a_cValues.containsKey(Fields.TIMESTAMP)) {
			lTimeStamp = a_cValues.getAsLong(Fields.TIMESTAMP);
		}

		return findDuplicates(lType, lTimeStamp, sSubject);
	}
	
	/**
	 * Find all the histories which have the same type, subject, and timestamp.
	 * 
	 * @param a_lType History Type
	 * @param a_sSubject Subject of the history
	 * @param a_lTimeStamp Date of the history
	 * @return Array of Autoids of matching histories.
	 */
	public static long[] findDuplicates(int a_lType, long a_lTimeStamp, String a_sSubject) {
		// Stays null when nothing matches, so callers get null rather than an empty array.
		long[] lIds = null;
		ArrayList<Long> lMatchingIds = new ArrayList<Long>();
		
		ArrayList<String> vWhereArgs = new ArrayList<String>();
		ArrayList<String> vWhere = new ArrayList<String>();
		
		String[] sProjection = {
				Fields._ID
			};
		
		// Build the where conditions
		if(a_sSubject != null && a_sSubject.length() > 0) {
			vWhere.add(Fields.SUBJECT + "=?");
			vWhereArgs.add(a_sSubject);
		}
		
		// A timestamp of 0 means no filter, so a record actually stamped 0 cannot be matched on
		// timestamp.
		if(a_lTimeStamp != 0) {
			vWhere.add(Fields.TIMESTAMP + "=?");
			vWhereArgs.add(Long.toString(a_lTimeStamp));
		}
		
		// Type codes start at 0, so only negative values skip the type filter.
		if(a_lType >= 0) {
			vWhere.add(Fields.TYPE + "=?");
			vWhereArgs.add(Long.toString(a_lType));
		}

		// Always only get the non-deleted records
		vWhere.add(Fields.DELETED + "=?");
		vWhereArgs.add("0");
		
		// Build the SQL
		if(vWhere.size() > 0) {
			int lCount = vWhere.size();
			String sWhere = "";
			for(int i = 0; i < lCount; i++) {
				if(i > 0) {
					sWhere += " AND ";
				}
				sWhere += vWhere.get(i);
			}
			
			Cursor cMatches = History.getHistory(sProjection, sWhere, vWhereArgs.toArray(new String[vWhereArgs.size()]), null);
			if(cMatches != null) {
				// Column 0 is _id, the only projected column.
				for(boolean bValid = cMatches.moveToFirst(); bValid; bValid = cMatches.moveToNext()) {
					lMatchingIds.add(cMatches.getLong(0));
				}
				cMatches.close();
			}
			
			// Build the array
			if(lMatchingIds.size() > 0) {
				lCount = lMatchingIds.size();
				lIds = new long[lCount];
				for(int i = 0; i < lCount; i++) {
					lIds[i] = lMatchingIds.get(i);
				}
			}
		}
		
		Log.d(TAG, "findDuplicates(" + a_lType + ", " + a_sSubject + ") found " + lMatchingIds.size() + " matches (" + (lMatchingIds.size() - (lIds != null ? lIds.length : 0)) + " ignored since already in sync)");
		
		return lIds;
	}
	
	/**
	 * Append this category to the category/multiCategory fields of a history record, optionally making it private.
	 * Unless a_bSkipLookup is set, the current categories are first read from App.DB.
	 */
	public static void addCategoryToHistory(String a_sCategory, long a_lHistoryId, boolean a_bSkipLookup, boolean a_bMakePrivate) {
		ContentValues cv = new ContentValues();
		String sCategory = null;		// category field in History.Fields
		String sMultiCategory = null;	// multiCategory field in History.Fields

		Cursor cHistory = null;
				
		// Get the current categories for the history record if we need them
		if(a_bSkipLookup == false) {
			cHistory = History.getRecord(a_lHistoryId);
			if(cHistory != null) {
				if(cHistory.moveToFirst()) {
					sCategory = cHistory.getString(History.Fields.COL_CATEGORY);
					sMultiCategory = cHistory.getString(History.Fields.COL_MULTICATEGORY);
				}
				cHistory.close();
				cHistory = null;
			}
		}
				
		// Update the category field
		if(sCategory == null || sCategory.length() == 0) {
			cv.put(History.Fields.CATEGORY, a_sCategory);
		}
				
		// Update the multiCategory field to include the new category if needed
		if(sMultiCategory == null || sMultiCategory.length() == 0) {
			sMultiCategory = ";" + a_sCategory + ";";
		} else if(sMultiCategory.indexOf(";" + a_sCategory + ";") < 0){
			if(!sMultiCategory.endsWith(";")) {
				sMultiCategory += ";";
			}
					
			sMultiCategory += a_sCategory + ";";
		}
		cv.put(History.Fields.MULTICATEGORY, sMultiCategory);
				
		// If they want it private then make sure that flag moves to true.
		if(a_bMakePrivate) {
			cv.put(History.Fields.PRIVATE, 1L);
		}
		        			        			
		// Update the timestamp used to determine changes in the record
		cv.put(History.Fields.MODIFIED_HH, System.currentTimeMillis());
				
		// Do the actual update of the history
		History.update(a_lHistoryId, cv);
	}
	
	/**
	 * Fields Class
	 */
	public static class Fields implements BaseColumns {
		public static final String AUTOID = _ID;
		
		/**
		 * Qualified names from the joined contacts and categories tables, used only by the join
		 * branches of getHistory.
		 */
		public static final String JOINED_FULLNAME = "contacts.fullName";
		public static final String JOINED_CATEGORY = "categories.clxcategory";

    	public static final String WIRELESSID = "wirelessID";
    	public static final String CATEGORY = "category";
    	public static final String MULTICATEGORY = "multiCategory";
    	public static final String MODIFIED_PC = "modifiedPC";
    	public static final String MODIFIED_HH = "modifiedHH";
    	public static final String TIMESTAMP = "timeStamp";
    	public static final String DURATION = "duration";
    	public static final String PRIVATE = "private";
    	public static final String SUBJECT = "subject";
    	public static final String NOTE = "note";
    	public static final String TYPE = "type";
    	public static final String CONTACTIDS = "contactIds";
    	public static final String CONTACTNAMES = "contactNames";
    	public static final String COMPANY = "company";
    	public static final String HASATTACHMENT = "hasAttachment";
    	public static final String PRIORITY = "priority";
    	public static final String PRIORITY_STRING = "priorityString";
    	public static final String RECORDTYPE = "recordType";
    	/**
    	 * The deleted flag column is named clxdeleted; findDuplicates matches only rows where it
    	 * is 0.
    	 */
    	public static final String DELETED = "clxdeleted";
    	public static final String LOCATION = "location";
    	public static final String LOCATION_LONGITUDE = "locLong";
    	public static final String LOCATION_LATITUDE = "locLat";
    	public static final String LOCATION_NAME = "locName";
    	public static final String LOCATION_COMPANY = "locCompany";
    	public static final String LOCATION_STREET = "locStreet";
    	public static final String LOCATION_CITY = "locCity";
    	public static final String LOCATION_STATE = "locState";
    	public static final String LOCATION_ZIP = "locZip";
    	public static final String LOCATION_COUNTRY = "locCountry";
    	public static final String LOCATION_MAPTYPE = "locMapType";
    	public static final String LOCATION_MAPFILE = "locMapFile";
    	public static final String LOCATION_MAPFILE_OTHER = "locMapFileOther";
    	public static final String NATIVEID = "nativeId";
    	public static final String SMSTHREADID = "smsThreadId";
    	public static final String SMSADDRESS = "smsAddress";
    	public static final String SMS_MMS_TYPE = "smsMmsType";
    	public static final String RESULT = "result";
    	public static final String USERID = "userID";
    	   	
    	// Some Projection columns
    	public static final short COL_ID = 0;
    	/**
    	 * Each index equals the position of its column in FIELDS_ALL, so adding or reordering a
    	 * column there means shifting these to match.
    	 */
    	public static final short COL_WIRELESSID = 1;
    	public static final short COL_CATEGORY = 2;
    	public static final short COL_MULTICATEGORY = 3;
    	public static final short COL_MODIFIED_PC = 4;
    	public static final short COL_MODIFIED_HH = 5;
    	public static final short COL_TIMESTAMP = 6;
    	public static final short COL_DURATION = 7;
    	public static final short COL_PRIVATE = 8;
    	public static final short COL_SUBJECT = 9;
    	public static final short COL_NOTE = 10;
    	public static final short COL_TYPE = 11;
    	public static final short COL_CONTACTIDS = 12;
    	public static final short COL_CONTACTNAMES = 13;
    	public static final short COL_COMPANY = 14;
    	public static final short COL_HASATTACHMENT = 15;
    	public static final short COL_PRIORITY = 16;
    	public static final short COL_PRIORITY_STRING = 17;
    	public static final short COL_LOCATION = 18;
    	public static final short COL_LOCATION_LONGITUDE = 19;  	
    	public static final short COL_LOCATION_LATITUDE = 20;
    	public static final short COL_LOCATION_NAME = 21;
    	public static final short COL_LOCATION_COMPANY = 22;
    	public static final short COL_LOCATION_STREET = 23;
    	public static final short COL_LOCATION_CITY = 24;
    	public static final short COL_LOCATION_STATE = 25;
    	public static final short COL_LOCATION_ZIP = 26;
    	public static final short COL_LOCATION_COUNTRY = 27;
    	public static final short COL_LOCATION_MAPTYPE = 28;
    	public static final short COL_LOCATION_MAPFILE = 29;
    	public static final short COL_LOCATION_MAPFILE_OTHER = 30;
    	public static final short COL_NATIVEID = 31;
    	public static final short COL_SMSTHREADID = 32;
    	public static final short COL_SMSADDRESS = 33;
    	public static final short COL_SMS_MMS_TYPE = 34;
    	public static final short COL_RESULT = 35;
    	public static final short COL_USERID = 36;
    	
    	/**
    	 * This order defines the COL_ indices and is the full projection used by getRecord and the
    	 * default getHistory.
    	 */
    	public static final String[] FIELDS_ALL = { _ID, WIRELESSID, CATEGORY, MULTICATEGORY, MODIFIED_PC, MODIFIED_HH,
    		TIMESTAMP, DURATION, PRIVATE, SUBJECT, NOTE, TYPE,  
    		CONTACTIDS, CONTACTNAMES, COMPANY, HASATTACHMENT, 
    		PRIORITY, PRIORITY_STRING, LOCATION, LOCATION_LONGITUDE,  
    		LOCATION_LATITUDE, LOCATION_NAME, LOCATION_COMPANY, LOCATION_STREET,  
    		LOCATION_CITY, LOCATION_STATE, LOCATION_ZIP, LOCATION_COUNTRY,  
    		LOCATION_MAPTYPE, LOCATION_MAPFILE, LOCATION_MAPFILE_OTHER, NATIVEID,
    		SMSTHREADID, SMSADDRESS, SMS_MMS_TYPE, RESULT, USERID}; 
	}
	

}
