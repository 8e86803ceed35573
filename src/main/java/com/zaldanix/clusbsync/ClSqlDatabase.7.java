package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.MatrixCursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Builds cursors over the tasks, calendar and internal_events tables. Each query records a
 * QueryInfo, and failures return null rather than throwing.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {

	// Public Declarations
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	public QueryInfo            m_cLastQueryInfo    = null; // Set by each query method to describe its last query

	/**
	 * The overloads fill defaults in turn: sTasksHashMap, no rich category, no limit, no rich
	 * contact, normal order.
	 */
	public Cursor getTasks(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder) {
		return getTasks(strFields, mSelection, mSelectionArgs, mSortOrder, sTasksHashMap);
	}
	
	public Cursor getTasks(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, String strLimit) {
		return getTasks(strFields, mSelection, mSelectionArgs, mSortOrder, sTasksHashMap, false, strLimit);
	}

	public Cursor getTasks(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, HashMap<String, String> projectionMap) {
		return getTasks(strFields, mSelection, mSelectionArgs, mSortOrder, projectionMap, false);
	}
	
	public Cursor getTasks(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, HashMap<String, String> projectionMap, boolean bRichCategory) {
		return getTasks(strFields, mSelection, mSelectionArgs, mSortOrder, projectionMap, bRichCategory, null);
	}	
	
	public Cursor getTasks(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, HashMap<String, String> projectionMap, boolean bRichCategory, String strLimit) {
		return getTasks(strFields, mSelection, mSelectionArgs, mSortOrder, projectionMap, bRichCategory, strLimit, false);
	}	

	public Cursor getTasks(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, HashMap<String, String> projectionMap, boolean bRichCategory, String strLimit, boolean bRichContact) {
		return getTasks(strFields, mSelection, mSelectionArgs, mSortOrder, projectionMap, bRichCategory, strLimit, bRichContact, false);
	}
	
	public Cursor getTasks(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, HashMap<String, String> projectionMap, boolean bRichCategory, String strLimit, boolean bRichContact, boolean bIncompleteTasksFirst) {
		Cursor              c  	  = null;

		// The GTD path ignores bRichCategory and bRichContact and always reads the plain tasks
		// table.
		if (bIncompleteTasksFirst)
			return getTasksByGTDStatus(strFields, mSelection, mSelectionArgs, mSortOrder, projectionMap, strLimit);
			
		try {
			SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
			HashMap<String, String>  mapTasks     = (projectionMap == null ? sTasksHashMap : projectionMap);
			
			// Rich category wins over rich contact when both are set.
			if (bRichCategory) {
				mapTasks = new HashMap<String, String>();
				mapTasks.putAll(sTasksHashMap);
				
				mapTasks.put("_id", "tasks.autoid AS _id");
				mapTasks.put("clxcategory", "categories.clxcategory AS clxcategory");
				mapTasks.put("modifiedHH", "categories.modifiedHH AS modifiedHH");
				mapTasks.put("modifiedPC", "categories.modifiedPC AS modifiedPC");
				mapTasks.put("private", "tasks.private AS private");
				mapTasks.put("wirelessID", "tasks.wirelessID AS wirelessID");
	
				if (mSelection != null)
					mSelection = mSelection.replace("clxdeleted", "tasks.clxdeleted").replace("tasks.private", "private").replace("private", "tasks.private").replace("wirelessID", "tasks.wirelessID");
				if (mSortOrder != null)
					mSortOrder = mSortOrder.replace("categories.clxcategory", "clxcategory").replace("clxcategory", "categories.clxcategory").replace("tasks.autoid", "autoid").replace("autoid", "tasks.autoid").replace("tasks.private", "private").replace("private", "tasks.private");
				
				// A task joins every category whose name sits between semicolons in multiCategory,
				// so ";Work;Home;" yields one row for Work and one for Home. A task with an empty
				// or null clxcategory joins the category whose specialCode is '100'.
				queryBuilder.setTables("tasks INNER JOIN categories ON (tasks.multiCategory LIKE ('%;' || categories.clxcategory || ';%') OR ((tasks.clxcategory='' OR tasks.clxcategory IS NULL) AND categories.specialCode='100'))"); 
			}
			else if (bRichContact) {
				ArrayList<String> arrColumns = new ArrayList<String>(); 
				mapTasks = new HashMap<String, String>();
				mapTasks.putAll(sTasksHashMap);
				
				mapTasks.put("_id", "tasks.autoid AS _id");
				mapTasks.put("contacts.fullName", "contacts.fullName");
				// Every task column is qualified with "tasks." because the joined contacts table
				// also has columns such as autoid. An unqualified shared name would be ambiguous.
				for (String strField : CL_Tables.Tasks.TASKS_FIELDS_ALL) {
					if (!strField.equalsIgnoreCase("_id"))
						mapTasks.put(strField, "tasks." + strField + " AS " + strField);
				}
	
				for(String strColumn : strFields)
					arrColumns.add(strColumn);
				
				arrColumns.add("contacts.fullName");
				
				if (mSelection != null)
					mSelection = mSelection.replace("clxdeleted", "tasks.clxdeleted").replace("tasks.private", "private").replace("private", "tasks.private").replace("wirelessID", "tasks.wirelessID");
				if (mSelection != null)
					mSelection = mSelection.replace("tasks.clxcategory", "clxcategory").replace("clxcategory", "tasks.clxcategory");
				if (mSelection != null)
					mSelection = mSelection.replace("tasks.multiCategory", "multiCategory").replace("multiCategory", "tasks.multiCategory");
				if (mSortOrder != null)
					mSortOrder = mSortOrder.replace("tasks.clxcategory", "clxcategory").replace("clxcategory", "tasks.clxcategory").replace("tasks.autoid", "autoid").replace("autoid", "tasks.autoid").replace("tasks.private", "private").replace("private", "tasks.private");

				// The widened column list is a new array, so the caller's array is not changed in
				// this branch.
				strFields = arrColumns.toArray(new String[arrColumns.size()]);  
				
				// LEFT JOIN keeps tasks with no contact, with a null fullName. A task linked to
				// several contacts yields one row per contact.
				queryBuilder.setTables("tasks LEFT JOIN contacts ON (tasks.multiContactIds LIKE ('%;' || contacts.autoid || ';%'))");
			}
			else {
				// Rich Category is not turned on
				queryBuilder.setTables("tasks");
			}
			queryBuilder.setProjectionMap(mapTasks);
			
			// "expr AS alias" entries are split. The alias is mapped to the full text and the
			// array slot is replaced by the alias. This writes into the caller's array, and into
			// the shared static map when no projection map was given, so the entry outlives this
			// call.
			for(int i = 0, j = strFields.length; i < j; i++) {
				if(strFields[i].contains(" AS ")) {
					String[] arrFields = strFields[i].split(" AS ");
					if(arrFields != null && arrFields.length == 2) {
						mapTasks.put(arrFields[1], strFields[i]);
						strFields[i] = arrFields[1];
					}
				}
			}
			m_cLastQueryInfo = new QueryInfo("tasks", strFields, mSelection, mSelectionArgs, mSortOrder, bRichCategory, bRichContact);
			
			c = queryBuilder.query(
				mySqlDatabaseHelper, 	// Database
				strFields,           	// The columns to return from the query
				mSelection,          	// The where clause
				mSelectionArgs,      	// The values for the where clause
				null,                	// don't group the rows
				null,                	// don't filter by row groups
				mSortOrder,          	// The sort order
				strLimit);          	// The optional LIMIT 
		}
		catch(Exception ex) {
			// Any failure is logged and yields a null cursor, so callers must check for null.
			Log.e("ClSqlDatabase", "getTasks failed", ex);
		}
		
		return c;
	} // getTasks()

	/**
	 * Returns every matching task tagged with a gtdstatus from 1 to 5, based on its start relative
	 * to UTC noon today, tomorrow and the day after.
	 */
	public Cursor getTasksByGTDStatus(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, HashMap<String, String> projectionMap, String strLimit) {
		String               strSortOrder = mSortOrder;
		ArrayList<String>    arrArgs      = new ArrayList<String>();
		ArrayList<String>    arrSelectionArgs = new ArrayList<String>();
		ArrayList<String>    arrFields    = new ArrayList<String>();
		String[]             strUnionFields = new String[(strFields.length+1)]; // +1 for GTD status
		ArrayList<String>	 arrQueries   = new ArrayList<String>();
		// All day boundaries are computed in UTC, not in the device zone.
		Calendar             calendar     = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		Cursor               c  	      = null;
		
		try {
			SQLiteQueryBuilderHelper queryBuilder     = new SQLiteQueryBuilderHelper(isEncrypted());
			HashMap<String, String>  mapTasks         = (projectionMap == null ? sTasksHashMap : projectionMap);
			// Sort key that puts tasks with no start time last. For startTimestamp 0: nullif gives
			// NULL, ifnull gives Long.MAX_VALUE, and max(0, MAX) = MAX. For any nonzero t, max(t,
			// t) = t.
			String                   strSortDate      = "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
			String                   strWhere         = null;
			long				     qryMiliCurrent   = 0;
			long				     qryMiliOneDay    = 0;
			long				     qryMiliTwoDays   = 0;
			
			queryBuilder.setTables("tasks");
			queryBuilder.setProjectionMap(mapTasks);

			for(int i = 0, j = strFields.length; i < j; i++) {
				if(strFields[i].contains(" AS ")) {
					String[] arrTempFields = strFields[i].split(" AS ");
					if(arrTempFields != null && arrTempFields.length == 2) {
						mapTasks.put(arrTempFields[1], strFields[i]);
						strFields[i] = arrTempFields[1];
					}
				}
			}
			
			// Set our current time to 12:00 noon
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			qryMiliCurrent = calendar.getTimeInMillis();

			// Set one day in the future at 12:00 noon
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			qryMiliOneDay  = calendar.getTimeInMillis();

			// Set two days in the future at 12:00 noon
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			qryMiliTwoDays = calendar.getTimeInMillis();

			// This is our optional filter, setup the filter arguments 
			if(mSelectionArgs != null) {
				for(String strArg:mSelectionArgs)
					arrArgs.add(strArg);
			}
			
			// An empty string lets the later length() checks drop the caller's filter without a
			// null test.
			if(mSelection == null)
				mSelection = "";

			// Build the GTD sort expression
			HashMap<String, String> mapTables = new HashMap<String, String>();
			mapTables.putAll(sTasksHashMap);
			mapTables.put("gtdstatus", "gtdstatus");
			mapTables.put(strSortDate, strSortDate + " as sortDate");
			queryBuilder.setProjectionMap(mapTables);

			// Copy the requested fields, plus the sort date if the sort order uses it
			for(String strField:strFields)
				arrFields.add(strField);
			
			// The ORDER BY of a compound SELECT can only name result columns. So the sort-date
			// expression is added as a column and the sort order is rewritten to its alias,
			// sortDate.
			if(mSortOrder != null && mSortOrder.indexOf(strSortDate) >= 0) {
				arrFields.add(strSortDate);
				strSortOrder = mSortOrder.replace(strSortDate, "sortDate");
			}
			
			strUnionFields = new String[arrFields.size() + 1]; // +1 for GTD status
			for(int i = 0, j = arrFields.size(); i < j; i++)
				strUnionFields[i] = arrFields.get(i);
			// The last column is a constant status number. The array is reused for every part, so
			// each buildQuery must run before the next status overwrites this slot.
			strUnionFields[strUnionFields.length-1] = "1 as gtdstatus";
			
			// Status 1: starting before noon today
			strWhere = ((mSelection.length() > 0 ? "(" + mSelection + ") AND " : "" ) + "(startTimestamp < ? AND startTimestamp > ?)");
			// Parts can overlap, for example an incomplete task starting before noon matches both
			// 1 and 4. Their rows differ in gtdstatus, so the union keeps both. strLimit caps each
			// part as well as the union.
			arrQueries.add(queryBuilder.buildQuery(strUnionFields, strWhere, null, null, null, strLimit));
			// Placeholders are bound in text order across the whole union. So each part appends
			// the caller's arguments first, then its own, in the same part order as arrQueries.
			arrSelectionArgs.addAll(arrArgs);
			arrSelectionArgs.add(Long.toString(qryMiliCurrent));
			arrSelectionArgs.add(Long.toString(0));
						
			// Status 2: starting within the next day, or without a start time
			strUnionFields[strUnionFields.length-1] = "2 as gtdstatus";
			// A start exactly at noon today falls here, not in status 1, because status 1 uses a
			// strict less-than.
			strWhere = (mSelection.length() > 0 ? "(" + mSelection + ") AND " : "" ) + "((startTimestamp >= ? AND startTimestamp < ?) OR (startTimestamp=?))";
			arrQueries.add(queryBuilder.buildQuery(strUnionFields, strWhere, null, null, null, strLimit));
			arrSelectionArgs.addAll(arrArgs);
			arrSelectionArgs.add(Long.toString(qryMiliCurrent));
			arrSelectionArgs.add(Long.toString(qryMiliOneDay));
			arrSelectionArgs.add(Long.toString(0));
			
			// Status 3: starting on the following day
			strUnionFields[strUnionFields.length-1] = "3 as gtdstatus";
			strWhere = (mSelection.length() > 0 ? "(" + mSelection + ") AND " : "" ) + "((startTimestamp >= ? AND startTimestamp < ?))";
			arrQueries.add(queryBuilder.buildQuery(strUnionFields, strWhere, null, null, null, strLimit));
			arrSelectionArgs.addAll(arrArgs);
			arrSelectionArgs.add(Long.toString(qryMiliOneDay));
			arrSelectionArgs.add(Long.toString(qryMiliTwoDays));
			 
			// Status 4: already started or start date reached, not completed
			strUnionFields[strUnionFields.length-1] = "4 as gtdstatus";
			strWhere = (mSelection.length() > 0 ? "(" + mSelection + ") AND " : "" ) + "(";
			strWhere = strWhere + "startTimestamp<=?";                              // Present Starttime
			// completed=? applies to the whole parenthesized OR group. The five arguments bind in
			// order: noon today, noon today, 0, 0, 0.
			strWhere = strWhere + " OR (startDate2<=? AND (startDate2>? OR startTimestamp=?))"; // No starttime, but startdate match
			strWhere = strWhere + ")";
			strWhere = strWhere + " AND completed=?";
			arrQueries.add(queryBuilder.buildQuery(strUnionFields, strWhere, null, null, null, strLimit));
			arrSelectionArgs.addAll(arrArgs);
			arrSelectionArgs.add(Long.toString(qryMiliCurrent));
			arrSelectionArgs.add(Long.toString(qryMiliCurrent));
			arrSelectionArgs.add(Long.toString(0));
			arrSelectionArgs.add(Long.toString(0));
			arrSelectionArgs.add(Long.toString(0));
			
			// Status 5: future ones
			strUnionFields[strUnionFields.length-1] = "5 as gtdstatus";
			strWhere = (mSelection.length() > 0 ? "(" + mSelection + ") AND " : "" ) + "((startTimestamp >= ?))";
			arrQueries.add(queryBuilder.buildQuery(strUnionFields, strWhere, null, null, null, strLimit));
			arrSelectionArgs.addAll(arrArgs);
			arrSelectionArgs.add(Long.toString(qryMiliTwoDays));

			// mSortOrder must not be null here. A null makes this call throw, and the method then
			// returns null. The union sorts with NOCASE wherever the caller asked for LOCALIZED.
			strSortOrder = strSortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
			String strQuery = queryBuilder.buildUnionQuery(arrQueries.toArray(new String[arrQueries.size()]), strSortOrder, strLimit);
			m_cLastQueryInfo = new QueryInfo("tasks", strFields, mSelection, mSelectionArgs, mSortOrder, false, false, true);
			
			Log.d("ClSqlDatabase", "Query: " + strQuery);
			Log.d("ClSqlDatabase", "Args: " + arrSelectionArgs.toString());
			
			c = mySqlDatabaseHelper.rawQuery(strQuery, arrSelectionArgs.toArray(new String[arrSelectionArgs.size()]));
		} catch(Exception ex) {
			Log.e("ClSqlDatabase", "getTasksByGTDStatus()", ex);
		}

		return c;
	} // getTasksByGTDStatus()
	
	public Cursor getTask(long lAutoID) {
		Cursor              c  = null;

		try {
			SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
			
			queryBuilder.setTables("tasks");
			queryBuilder.setProjectionMap(sTasksHashMap);
			
			String[] strFields    = CL_Tables.Tasks.TASKS_FIELDS_ALL; 
			String   mSelection   = "_id=" + Long.toString(lAutoID);
			
			m_cLastQueryInfo = new QueryInfo("tasks", strFields, mSelection, null, null);
			
			c = queryBuilder.query(
				mySqlDatabaseHelper, 	// Database
				strFields,           	// The columns to return from the query
				mSelection,          	// The where clause
				null,                	// The values for the where clause
				null,                	// don't group the rows
				null,                	// don't filter by row groups
				null);          		// The sort order
		}
		catch(Exception ex) {
			Log.e("ClSqlDatabase", "getTask failed", ex);
		}
		
		return c;
	} // getTask()
	
	/**
	 * lType 0 gives a single ("", 0) row. Types 1 to 4 list distinct column values with sequential
	 * ids from 0. Any other value gives an empty cursor.
	 */
	public Cursor getTaskGroups(long lType) {
		Cursor 			    c_nested  = null;
		String[]            cols      = {"groupname", "_id"};
		String 		        mSql      = null;
		HashMap<String, Boolean> mapItems = new HashMap<String, Boolean>(); 
		MatrixCursor 		cursor    = new MatrixCursor(cols);

		// 0 = none, 1 = location, 2 = category, 3 = priority, 4 = status
		switch((int)lType) {
		case 1:
			mSql = "SELECT DISTINCT location FROM tasks";
			break;
			
		case 2:
			mSql = "SELECT DISTINCT multiCategory FROM tasks";
			break;
			
		case 3:
			mSql = "SELECT DISTINCT priorityString FROM tasks";
			break;
			
		case 4:
			mSql = "SELECT DISTINCT status FROM tasks";
			break;
	
		case 0:
		{
			MatrixCursor.RowBuilder brirow;
			
			brirow = cursor.newRow();
			brirow.add("");
			brirow.add(0);
			break;
		}

		default:
			break;
		}
		
		if(mSql != null) {
			long			 nID           = 0;

			// The category list starts with a blank row at id 0, so real categories are numbered
			// from 1.
			if(lType == 2) {
				MatrixCursor.RowBuilder brirow;
	
				brirow = cursor.newRow();
				brirow.add("");
				brirow.add(0L);
				nID++;
			}
			
			c_nested = mySqlDatabaseHelper.rawQuery(mSql, null);
			if(c_nested != null) {
				if(c_nested.moveToFirst()) {
					do {
						if(lType == 2) {
							String sCategories = c_nested.getString(0);
							
							if(sCategories != null && sCategories.length() > 0) {
								String[] arrCategoryStrings = sCategories.split(";");
								for(String sCategoryString:arrCategoryStrings) {
									// Categories come from splitting multiCategory on ';'. They
									// are deduplicated case-insensitively, and the first spelling
									// seen is kept.
									if(sCategoryString.length() > 0 && false == mapItems.containsKey(sCategoryString.toUpperCase())) {
										MatrixCursor.RowBuilder brirow;
										
										brirow = cursor.newRow();
										brirow.add(sCategoryString);
										brirow.add(nID++);
										mapItems.put(sCategoryString.toUpperCase(), true);
									}
								}
							}
						}
						else {
							MatrixCursor.RowBuilder brirow;
							
							brirow = cursor.newRow();
							// Other group types keep the value as stored, including null. SQL
							// DISTINCT is case-sensitive, so "High" and "high" both appear.
							brirow.add(c_nested.getString(0));
							brirow.add(nID++);
						}
					} while(c_nested.moveToNext());
				}
				c_nested.close();
			}
		}
		return cursor;
	} // getTaskGroups()

	public Cursor getEvents(String strCategory, String mSortOrder, int nType) {
		return getEvents(strCategory, mSortOrder, nType, 0);
	}
	
	public Cursor getEvents(String strCategory, String mSortOrder, int nType, int bRecurrence) {
		String mSelection          = null;
		String[] mSelectionArgs	   = null;
		ArrayList<String> arrArgs  = new ArrayList<String>();
		String sDefaultSortOrder   = null;
		
		// Types 1 and 2 both return events modified on the PC after the saved mark. Type 3 returns
		// deleted events. Any other type applies no filter and no default sort.
		switch(nType) {
		case 1:
			{
				long lLatestMod = App.getPrefLong("latest_modifiedPC_Event", 0);
				
				mSelection = "(modifiedPC > ?)";
				arrArgs.add(Long.toString(lLatestMod));
				
				sDefaultSortOrder = "modifiedPC";
				break;
			}
			
		case 2:
			{
				long lLatestMod = App.getPrefLong("latest_modifiedPC_Event", 0);
				
				mSelection = "(modifiedPC > ?)";
				arrArgs.add(Long.toString(lLatestMod));
				
				sDefaultSortOrder = "modifiedPC";
				break;
			}
		
		case 3:
			{
				mSelection = "(clxdeleted=?)";
				arrArgs.add("1");
				
				sDefaultSortOrder = "modifiedPC";
				break;
			}

		case 4:
			{
				long lLatestMod         = App.getPrefLong("latest_modifiedPC_Event", 0);
				
				mSelection = "(modifiedPC > ?";
				arrArgs.add(Long.toString(lLatestMod));
				
				if (nType == 4) {
					// A missing mark gives -1, so every event with modifiedHH >= 0 passes this
					// test.
					long lLastInternalEvent = App.getPrefLong("lastInternalEventUpdate", -1);
					mSelection += " OR modifiedHH > ?";
					arrArgs.add(Long.toString(lLastInternalEvent));
				}
				mSelection += ")";
				
				sDefaultSortOrder = "modifiedPC";
				break;
			}

		default:
			mSelection = null;
			sDefaultSortOrder = null;
		}
		
		// "*" or null means no category filter. Arguments are appended in the same order as their
		// placeholders.
		if(strCategory != null && false == strCategory.equals("*")) {
			arrArgs.add(strCategory);
			mSelection = (mSelection != null ? mSelection + " AND " : "") + "(clxcategory=?)";
		}
		
		if(bRecurrence != 0) {
			mSelection = (mSelection != null && mSelection.length() > 0 ? mSelection + " AND " : "") + "(recordType=?)";
			arrArgs.add(Integer.toString(bRecurrence));
		}
		
		// With no filter arguments, the selection-args array stays null.
		if(arrArgs.size() > 0)
			mSelectionArgs = arrArgs.toArray(new String[arrArgs.size()]);
		
		return getEvents(mSelection, mSelectionArgs, (mSortOrder != null && mSortOrder.length() > 0 ? mSortOrder : sDefaultSortOrder));
	}

	public Cursor getEvents(long lLastTimestamp) {
		return getEvents(lLastTimestamp, true, false);
	}
	
	public Cursor getEvents(long lLastTimestamp, boolean bGetPrivateRecords) {
		return getEvents(lLastTimestamp, bGetPrivateRecords, false);
	}
	
	public Cursor getEvents(long lLastTimestamp, boolean bGetPrivateRecords, boolean bGetMultiDay) {
		return getEvents(lLastTimestamp, 0, bGetPrivateRecords, bGetMultiDay);
	}
	
	public Cursor getEvents(long lLastTimestamp, long lLastTimestampAndroid, boolean bGetPrivateRecords, boolean bGetMultiDay) {
		String mSelection        = null;
		String[] mSelectionArgs	 = null;
		String sSortOrder        = null;
		ArrayList<String> arrArgs = new ArrayList<String>();
		
		// A zero timestamp means a full read of undeleted records whose recordType is 2.
		if(lLastTimestamp == 0) {
			mSelection = "(clxdeleted=? AND recordType=?)";
			arrArgs.add("0");
			arrArgs.add(Short.toString((short) 2));
			
			// Only records changed for Android since the given time, or not yet synced
			if(lLastTimestampAndroid > 0) {
				mSelection += "AND (modifiedForAndroid>? OR id=? OR id ISNULL)";
				arrArgs.add(Long.toString(lLastTimestampAndroid));
				arrArgs.add("0");
			}
		}
		else {
			// id=? is bound to an empty string, so records with an empty or null id are always
			// included.
			mSelection  = "((modifiedPC>? OR id=? OR id ISNULL" + " OR modifiedForAndroid>?" + ")";
			mSelection += " AND clxdeleted=? AND recordType=?)";
			
			arrArgs.add(Long.toString(lLastTimestamp));
			arrArgs.add("");
			arrArgs.add(Long.toString(lLastTimestampAndroid));
			arrArgs.add("0");
			arrArgs.add(Short.toString((short) 2));

		}
		
		// Each added filter wraps the previous selection in parentheses, so its ORs are not split
		// by the new AND.
		if(!bGetPrivateRecords) {
			mSelection = "(" + mSelection + ") AND (private=?)";
			arrArgs.add("0");
		}
		
		if(!bGetMultiDay) {
			// Only records with no parentId, null or empty, are returned unless multi-day records
			// are requested.
			mSelection = "(" + mSelection + ") AND (parentId IS NULL OR parentId=?)";
			arrArgs.add("");
		}
		
		mSelectionArgs  = arrArgs.toArray(new String[arrArgs.size()]);
		sSortOrder      = "modifiedPC";

		return getEvents(mSelection, mSelectionArgs, sSortOrder);
	}
	
	public Cursor getEvents(String mSelection, String[] mSelectionArgs, String mSortOrder) {
		return getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, mSelection, mSelectionArgs, mSortOrder);
	}
	
	public Cursor getEvents(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder) {
		return getEvents(strFields, mSelection, mSelectionArgs, mSortOrder, null);
	}

	public Cursor getEvents(String[] strFields, String mSelection, String[] mSelectionArgs, String mSortOrder, String strLimit) {
		Cursor              c  = null;

		try {
			SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
			queryBuilder.setTables("calendar");
			queryBuilder.setProjectionMap(sEventsHashMap);
			
			// Alias entries go into the static sEventsHashMap and stay for every later events
			// query. The caller's array is modified in place.
			for(int i = 0, j = strFields.length; i < j; i++) {
				if(strFields[i].contains(" AS ")) {
					String[] arrFields = strFields[i].split(" AS ");
					if(arrFields != null && arrFields.length == 2) {
						sEventsHashMap.put(arrFields[1], strFields[i]);
						strFields[i] = arrFields[1];
					}
				}
			}
			
			m_cLastQueryInfo = new QueryInfo("calendar", strFields, mSelection, mSelectionArgs, mSortOrder);
			c = queryBuilder.query(
				mySqlDatabaseHelper, 	// Database
				strFields,           	// The columns to return from the query
				mSelection,          	// The where clause
				mSelectionArgs,      	// The values for the where clause
				null,                	// don't group the rows
				null,                	// don't filter by row groups
				mSortOrder,          	// The sort order
				strLimit);          					// The optional LIMIT 
		}
		catch(Exception ex) {
			Log.e("ClSqlDatabase", "getEvents failed", ex);
			Log.d("ClSqlDatabase", "Selection: " + mSelection);
			Log.d("ClSqlDatabase", "SelectionArgs: " + Utility.arrayToString(mSelectionArgs));
		}
		
		return c;
	} // getEvents()
	
	public Cursor getEvent(long lAutoID) {
		Cursor c  = null;

		try {
			SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
			queryBuilder.setTables("calendar");
			queryBuilder.setProjectionMap(sEventsHashMap);
			
			String[] strFields    = CL_Tables.Events.EVENTS_FIELDS_ALL; 
			String   mSelection   = "_id=" + Long.toString(lAutoID);
	
			m_cLastQueryInfo = new QueryInfo("calendar", strFields, mSelection, null, null);
			c = queryBuilder.query(
					mySqlDatabaseHelper, 	// Database
					strFields,           	// The columns to return from the query
					mSelection,          	// The where clause
					null,                	// The values for the where clause
					null,                	// don't group the rows
					null,                	// don't filter by row groups
					null);          		// The sort order
		} catch(Exception ex) {
			Log.e("ClSqlDatabase", "getEvent failed", ex);
		}
		
		return c;
	} // getEvent()
	
	public Cursor getEvent(long lAutoID, String[] strFields) {
		Cursor c  = null;

		try {
			SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());
			queryBuilder.setTables("calendar");
			queryBuilder.setProjectionMap(sEventsHashMap);
			
			String   mSelection   = "_id=" + Long.toString(lAutoID);
	
			m_cLastQueryInfo = new QueryInfo("calendar", strFields, mSelection, null, null);
			c = queryBuilder.query(
					mySqlDatabaseHelper, 	// Database
					strFields,           			// The columns to return from the query
					mSelection,          	// The where clause
					null,                	// The values for the where clause
					null,                	// don't group the rows
					null,                	// don't filter by row groups
					null);          			// The sort order
		}
		catch(Exception ex) {
			Log.e("ClSqlDatabase", "getEvent failed", ex);
		}
		
		return c;	
	} // getEvent()
	
	/**
	 * Returns master_id for the internal event, or 0 when no row matches or the query fails.
	 */
	public long getEventIdFromInternalEventId(long lInternalEventId) {
		Cursor              c  = null;
		long                lId= 0;
		
		try {
			SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());

			queryBuilder.setTables("internal_events");
			queryBuilder.setProjectionMap(sInternalEventsHashMap);
			
			String[] strFields         = {"_id", "master_id"}; 
			String   mSelection        = "_id=?";
			String[] mSelectionArgs    = new String[]{Long.toString(lInternalEventId)};
			
			m_cLastQueryInfo = new QueryInfo("internal_events", strFields, mSelection, mSelectionArgs, null);
			c = queryBuilder.query(
				mySqlDatabaseHelper, 	// Database
				strFields,           			// The columns to return from the query
				mSelection,          	// The where clause
				mSelectionArgs,      	// The values for the where clause
				null,                	// don't group the rows
				null,                	// don't filter by row groups
				null);          			// The sort order

			if(c != null) {
				if(c.moveToFirst()) {
					lId = c.getLong(1);
				}
				c.close();
			}
		} catch(Exception ex) {
			Log.e("ClSqlDatabase", "getEventIdFromInternalEventId()", ex);
		}

		return lId;
	} // getEventIdFromInternalEventId()

	/**
	 * Static, so shared by every instance and changed by the alias handling in the query methods.
	 */
	private static HashMap<String, String> sTasksHashMap;
	
	private static HashMap<String, String> sEventsHashMap;
	private static HashMap<String, String> sInternalEventsHashMap;
} // class ClSqlDatabase
