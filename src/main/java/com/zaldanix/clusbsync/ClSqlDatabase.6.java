package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Builds cursors over the memos, expenses and tasks tables. Each query method logs any exception
 * and returns null instead of throwing, and records the query it ran in m_cLastQueryInfo.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{	
	/**
	 * Static projection maps shared by every instance. The join branches copy them before adding
	 * join-specific entries.
	 */
	private static HashMap<String, String> sMemosHashMap; 	
	private static HashMap<String, String> sExpensesHashMap;
	private static HashMap<String, String> sTasksHashMap;
	
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	public QueryInfo m_cLastQueryInfo = null;

	/**
	 * Same as the full overload with no contacts join.
	 */
	public Cursor getMemos(String[] fields, String sWhere, String sSelectArgs[], String sSortOrder, boolean bJoinCategory, String limit) {
		return getMemos(fields, sWhere, sSelectArgs, sSortOrder, bJoinCategory, limit, false);
	}

	/**
	 * The category join takes precedence: when bJoinCategory is true, joinContacts is ignored.
	 */
	public Cursor getMemos(String[] fields, String sWhere, String sSelectArgs[], String sSortOrder, boolean bJoinCategory, String limit, boolean joinContacts) {
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			HashMap<String, String> hashMap;
			String[] masterFields = fields;
			String masterSelection = sWhere;
			String masterSort = sSortOrder;
			
		    if(bJoinCategory) {
		    	// Copied so the join-only entries below do not reach the shared map used by
		    	// unjoined queries.
		    	hashMap = new HashMap<String, String>();
		    	hashMap.putAll(sMemosHashMap);
				hashMap.put("_id", "memos.autoid AS _id"); 
				hashMap.put("clxcategory", "categories.clxcategory AS clxcategory");
				hashMap.put("modifiedHH", "categories.modifiedHH AS modifiedHH");
				hashMap.put("modifiedPC", "categories.modifiedPC AS modifiedPC");
				hashMap.put("private", "memos.private AS private");
				hashMap.put("wirelessID", "memos.wirelessID AS wirelessID");
						    		
	        	// Column names are qualified with memos. so a name that also exists in categories
	        	// does not resolve to the wrong table.
	        	if(sWhere != null) {
	        		masterSelection = masterSelection.replace("clxdeleted", "memos.clxdeleted");
	        		// Stripping the prefix first keeps the next replace from doubling it:
	        		// "memos.private=0" becomes "private=0", then "memos.private=0" again, not
	        		// "memos.memos.private=0".
	        		masterSelection = masterSelection.replace("memos.private", "private");
	        		masterSelection = masterSelection.replace("private", "memos.private");
	        		masterSelection = masterSelection.replace("wirelessID", "memos.wirelessID");
	        	}
	        	        	
	        	if(sSortOrder != null) {
	        		// Same strip-then-qualify order as above, so an already qualified name is not
	        		// prefixed twice.
	        		masterSort = masterSort.replace("categories.clxcategory", "clxcategory"); // categories.clxcategory = clxcategory
	        		masterSort = masterSort.replace("clxcategory", "categories.clxcategory");
	        		
	        		masterSort = masterSort.replace("memos.autoid", "autoid");
	        		masterSort = masterSort.replace("autoid", "memos.autoid");
	        		
	        		masterSort = masterSort.replace("memos.private", "private");
	        		masterSort = masterSort.replace("private", "memos.private");
	        	}

				// A memo joins every category whose name appears between semicolons in
				// multiCategory. With ";Work;Home;" the memo yields two rows, one per category. A
				// memo with no category joins the category whose specialCode is '100'.
				qb.setTables("memos INNER JOIN categories ON " +
						"(memos.multiCategory LIKE ('%;' || categories.clxcategory || ';%') OR " +
						"((memos.clxcategory='' OR memos.clxcategory IS NULL) AND " +
						 "categories.specialCode='100'))");
			} else if (joinContacts) {
				ArrayList<String> tempFields = new ArrayList<String>();
				int len, ii;

				hashMap = new HashMap<String, String>();
				hashMap.putAll(sMemosHashMap);
				// _id must come from memos, since contacts also has an autoid column (it is used
				// in the ON clause).
				hashMap.put("_id", "memos.autoid AS _id");
				hashMap.put("contacts.fullName", "contacts.fullName");

				len = CL_Tables.Memos.MEMOS_FIELDS_ALL.length;
				for (ii = 0; ii < len; ii++) {
					// _id is skipped so the loop does not overwrite the mapping set just above.
					if (!CL_Tables.Memos.MEMOS_FIELDS_ALL[ii].equalsIgnoreCase("_id") ) {
						hashMap.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[ii],
								"memos." + CL_Tables.Memos.MEMOS_FIELDS_ALL[ii] + " AS " + CL_Tables.Memos.MEMOS_FIELDS_ALL[ii]);
					}
				}

				// Builds a new array, so the caller's fields array is left as it was. fields must
				// not be null here.
				for (String field : fields) tempFields.add(field);
				tempFields.add("contacts.fullName");
				masterFields = tempFields.toArray(new String[tempFields.size()]);
               // LEFT JOIN keeps memos with no linked contact, with a null fullName. A memo linked
               // to n contacts yields n rows.
               qb.setTables("memos LEFT JOIN contacts ON (memos.multiContactIds LIKE ('%;' || contacts.autoid || ';%'))");
        	} else {
        		qb.setTables("memos");
        		
        		hashMap = sMemosHashMap;
        	}			

			// In the other branches masterFields is the caller's array, so this loop rewrites the
			// caller's entries in place. Only an exact, case-sensitive " AS " occurring once is
			// handled. For example, "memos.note AS body" maps the key "body" to the whole
			// expression, and the projection then requests "body".
			for(int i = 0; i < masterFields.length; i++) {
				if (masterFields[i].contains(" AS ")) {
					// Use regex to find the strings on either side of the " AS " substring
					String[] regexSplitStrings = masterFields[i].split(" AS ");

					// Use the two split strings
					if (regexSplitStrings != null && regexSplitStrings.length == 2) {
						hashMap.put(regexSplitStrings[1], masterFields[i]);
						masterFields[i] = regexSplitStrings[1];
					}
				}
			}

			// Map any field not yet in the projection map to itself
			for(int i = 0; i < masterFields.length; i++) {
				String field = masterFields[i];
				if (!hashMap.containsKey(field)) {
					hashMap.put(field, field);
				}
			}

			qb.setProjectionMap(hashMap);
	
	    	// Recorded before the query runs, so it is set even when the query then throws.
	    	m_cLastQueryInfo = new QueryInfo("memos", masterFields, masterSelection, sSelectArgs, masterSort, bJoinCategory, joinContacts);
	    	
	    	Cursor c = qb.query(mySqlDatabaseHelper,
	    			masterFields, 
	    			masterSelection, 
	    			sSelectArgs, 
	    			null, 
	    			null, 
	    			masterSort,
	    			limit);
	    	
	    	return c;
	    } catch(Exception e) { 
	        Log.e("ClSqlDatabase", "getMemos failed", e);
	    }
	    
	    return null;
	}
	
	public Cursor getMemo(long autoid) {
	    try {
	    	SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
	    	qb.setTables("memos");
	    	qb.setProjectionMap(sMemosHashMap);
	    	
	    	String[] selectItems = CL_Tables.Memos.MEMOS_FIELDS_ALL;
	    	// autoid is a long, so it is concatenated directly without a selection argument.
	    	String selection = "_id=" + Long.toString(autoid);	    	
	    	m_cLastQueryInfo = new QueryInfo("memos", selectItems, selection, null, null);
	    	
	    	Cursor c = qb.query(mySqlDatabaseHelper,
	    			selectItems, 
	    			selection, 
	    			null, 
	    			null, 
	    			null, 
	    			null);
	    	
	    	return c;
	    } catch(Exception e) { 
	        Log.e("ClSqlDatabase", "getMemos failed", e);
	    }
	    
	    return null;
	}
	
	public Cursor getExpenses(String sVendorFilter, String sCategoryFilter, String sOrderBy, boolean includePrivate) {
	    return getExpenses(sVendorFilter, sCategoryFilter, sOrderBy, includePrivate, false);
	}
	
	public Cursor getExpenses(String sVendorFilter, String sCategoryFilter, String sOrderBy, boolean includePrivate, boolean bJoinCategory) {
		String sDefaultExpenseFields[] = Expenses.EXPENSE_FIELDS_ALL;
		return getExpenses(sDefaultExpenseFields, sVendorFilter, sCategoryFilter, sOrderBy, includePrivate, bJoinCategory);
	}
	
	public Cursor getExpenses(String sVendorFilter, String sCategoryFilter, String sOrderBy, boolean includePrivate, boolean bJoinCategory, boolean joinContacts) {
		String sDefaultExpenseFields[] = Expenses.EXPENSE_FIELDS_ALL;
		return getExpenses(sDefaultExpenseFields, sVendorFilter, sCategoryFilter, sOrderBy, includePrivate, bJoinCategory, joinContacts);
	}		
	
	public Cursor getExpenses(String[] fields, String sVendorFilter, String sCategoryFilter, String sOrderBy, boolean includePrivate) {
		return getExpenses(fields, sVendorFilter, sCategoryFilter, sOrderBy, includePrivate, false);
	}
		
	public Cursor getExpenses(String[] fields, String sVendorFilter, String sCategoryFilter, String sOrderBy, boolean includePrivate, boolean bJoinCategory) {
	    return getExpenses(fields, sVendorFilter, sCategoryFilter, sOrderBy,  includePrivate, bJoinCategory, false);
	}

		/**
		 * Each ? placeholder is added together with its value in q, in the same order, so the
		 * argument array stays aligned with the selection.
		 */
		public Cursor getExpenses(String[] fields, String sVendorFilter, String sCategoryFilter, String sOrderBy, boolean includePrivate, boolean bJoinCategory, boolean bJoinContact) {
				String[] asWhereArgs;
	    ArrayList<String> q = new ArrayList<String>();
	    
	    String selection = "";
		String sExcludedCategories[] = null;

		// The vendor filter is a substring match. Any % or _ typed in it also acts as a LIKE
		// wildcard.
		if(sVendorFilter != null && sVendorFilter.length() > 0) {
    		selection = "vendor LIKE ?";
    		q.add("%" + sVendorFilter + "%");	    	
		}
		
		// A category filter of "*" or empty means no category restriction.
		if(sCategoryFilter != null && sCategoryFilter.equalsIgnoreCase("*") == false && sCategoryFilter.length() > 0) {
			if(selection != null && selection.length() > 0) selection += " AND (";
			else selection = "(";

			boolean bExcludeCategories = false;
			
			String asCategoryfilters[] = CL_Tables.Categories.categoriesToArray(sCategoryFilter);

			// For more than 20 categories, the exclusion list is used only if it is shorter than
			// the inclusion list.
			if (asCategoryfilters.length > 20) {
				String tmpArray[] = getExcludedCategories(6, asCategoryfilters);
				
				if (tmpArray.length < asCategoryfilters.length) {
					// We don't need to add all the categories, just a few to exclude
					sExcludedCategories = tmpArray;
					bExcludeCategories = true;
					
					Log.d("ClSqlDatabase", "Using exclusive categories instead of inclusive");
				}				
			}

			QueryInfo cq = null;
			
			if (!bExcludeCategories) {
				cq = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", asCategoryfilters, null);
			}
			else {
				cq = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, sExcludedCategories);
			}

			if(cq.m_sSelection != null) {
	    		selection += cq.m_sSelection;
	    		
	    		if(cq.m_sSelectionArgs != null) {
	    			for(String s : cq.m_sSelectionArgs) {
	    				q.add(s);
	    			}
	    		}
	    	}

			selection += ")";
		}

		// Leave out private records unless they are included
		if(includePrivate == false) {
			if(selection != null && selection.length() > 0) selection += " AND ";
			else selection = "";
			selection += "(private=?)";
			q.add("0");
		}
		
	    asWhereArgs = q.toArray(new String[q.size()]); 
	    
	    return getExpenses(fields, selection, asWhereArgs, sOrderBy, bJoinCategory, bJoinContact);
	}
	
	public Cursor getExpenses(String[] fields, String sWhere, String sSelectArgs[], String sSortOrder) {
	    return getExpenses(fields, sWhere, sSelectArgs, sSortOrder, false);
	}
	
	public Cursor getExpenses(String[] fields, String sWhere, String sSelectArgs[], String sSortOrder, boolean bJoinCategory) {
		return getExpenses(fields, sWhere, sSelectArgs, sSortOrder, bJoinCategory, false);
	}

	public Cursor getExpenses(String[] fields, String sWhere, String sSelectArgs[], String sSortOrder, boolean bJoinCategory, boolean bJoinContact) {
	    try {
	    	SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
	    	
	    	HashMap<String, String> hashMap;
	    	String[] masterFields = fields;
	    	String masterWhere = sWhere;
	    	String masterSort = sSortOrder;
	    	
	        // The same join, copy and qualification rules as in getMemos apply, with expenses in
	        // place of memos.
	        if(bJoinCategory) {
	        	hashMap = new HashMap<String, String>();
	        	hashMap.putAll(sExpensesHashMap);
    			hashMap.put("_id", "expenses.autoid AS _id"); 
    			hashMap.put("clxcategory", "categories.clxcategory AS clxcategory");
    			hashMap.put("modifiedHH", "categories.modifiedHH AS modifiedHH");
    			hashMap.put("modifiedPC", "categories.modifiedPC AS modifiedPC");
    			hashMap.put("private", "expenses.private AS private");
				hashMap.put("wirelessID", "expenses.wirelessID AS wirelessID");
    			
    	        if(sWhere != null) {
    	        	// Stripped first so the following replace does not produce
    	        	// "expenses.expenses.private".
    	        	masterWhere = masterWhere.replace("expenses.private", "private");
    	        	masterWhere = masterWhere.replace("private", "expenses.private");
					masterWhere = masterWhere.replace("wirelessID", "expenses.wirelessID");
    	        }
    	        
	        	if(sSortOrder != null) {
	        		// Strip-then-qualify order keeps already qualified names from getting a second
	        		// prefix.
	        		masterSort = masterSort.replace("categories.clxcategory", "clxcategory");
	        		masterSort = masterSort.replace("clxcategory", "categories.clxcategory");
	        		
	        		masterSort = masterSort.replace("expenses.autoid", "autoid"); 
	        		masterSort = masterSort.replace("autoid", "expenses.autoid");
	        		
	        		masterSort = masterSort.replace("expenses.private", "private");
	        		masterSort = masterSort.replace("private", "expenses.private");
	        	}

					qb.setTables("expenses INNER JOIN categories ON (expenses.multiCategory LIKE ('%;' || categories.clxcategory || ';%') OR ((expenses.clxcategory='' OR expenses.clxcategory IS NULL) AND categories.specialCode='100'))");
		        } else if (bJoinContact) {
				ArrayList<String> tempFields = new ArrayList<String>();
				int len, ii;

				hashMap = new HashMap<String, String>();
				hashMap.putAll(sExpensesHashMap);
				hashMap.put("_id", "expenses.autoid AS _id");
				hashMap.put("contacts.fullName", "contacts.fullName");

				len = Expenses.EXPENSE_FIELDS_ALL.length;
				for (ii = 0; ii < len; ii++) {
					// _id stays mapped to expenses.autoid, set above.
					if (!Expenses.EXPENSE_FIELDS_ALL[ii].equalsIgnoreCase("_id") ) {
						hashMap.put(Expenses.EXPENSE_FIELDS_ALL[ii],
								"expenses." + Expenses.EXPENSE_FIELDS_ALL[ii] + " AS " + Expenses.EXPENSE_FIELDS_ALL[ii]);
					}
				}

				// New array, so the caller's fields array is not modified in this branch. fields
				// must not be null.
				for (String field : fields) tempFields.add(field);
				tempFields.add("contacts.fullName");
				masterFields = tempFields.toArray(new String[tempFields.size()]);
				qb.setTables("expenses LEFT JOIN contacts ON (expenses.multiContactIds LIKE ('%;' || contacts.autoid || ';%'))");

        	} else {
        		qb.setTables("expenses");
        		
        		hashMap = sExpensesHashMap;
        	}

			// Unlike getMemos, no identity entries are added after this loop.
			for(int i = 0; i < masterFields.length; i++) {
				if (masterFields[i].contains(" AS ")) {
					// Use regex to find the strings on either side of the " AS " substring
					String[] regexSplitStrings = masterFields[i].split(" AS ");

					// Use the two split strings
					if (regexSplitStrings != null && regexSplitStrings.length == 2) {
						hashMap.put(regexSplitStrings[1], masterFields[i]);
						masterFields[i] = regexSplitStrings[1];
					}
				}
			}

			qb.setProjectionMap(hashMap);

	    	m_cLastQueryInfo = new QueryInfo("expenses", masterFields, masterWhere, sSelectArgs, masterSort, bJoinCategory, bJoinContact);
	    	
	    	Cursor c = qb.query(mySqlDatabaseHelper,
	    			masterFields, 
	    			masterWhere, 
	    			sSelectArgs, 
	    			null, 
	    			null, 
	    			masterSort);
	    	
	    	return c;
	    } catch(Exception e) { 
	        Log.e("ClSqlDatabase", "getExpenses failed", e);
	    }
	    
	    return null;
	}
	
	public Cursor getExpense(long autoid) {
	    try {
	    	SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
	    	qb.setTables("expenses");
	    	qb.setProjectionMap(sExpensesHashMap);
	    	
	    	String[] selectItems = Expenses.EXPENSE_FIELDS_ALL;
	    	String selection = "_id=" + Long.toString(autoid);
	    	m_cLastQueryInfo = new QueryInfo("expenses", selectItems, selection, null, null);
	    	
	    	Cursor c = qb.query(mySqlDatabaseHelper,
	    			selectItems, 
	    			selection, 
	    			null, 
	    			null, 
	    			null, 
	    			null);
	    	
	    	return c;
	    } catch(Exception e) { 
	        Log.e("ClSqlDatabase", "getExpense failed", e);
	    }
	    
	    return null;
	}
	
	/**
	 * Defaults: no date range, private tasks included, no join, stop dates included, undated tasks
	 * not added to the Today range.
	 */
	public Cursor getTasks(String sSearch, String sCategory, String sSortOrder, long showTasks, long searchScope) {
		return getTasks(sSearch, sCategory, sSortOrder, showTasks, searchScope, 0, true);
	}
		
	public Cursor getTasks(String sSearch, String sCategory, String sSortOrder, long showTasks, long searchScope, long dateRange, boolean includePrivate) {
		return getTasks(sSearch, sCategory, sSortOrder, showTasks, searchScope, dateRange, includePrivate, null, null);
	}
	
	public Cursor getTasks(String sSearch, String sCategory, String sSortOrder, long showTasks, long searchScope, long dateRange, boolean includePrivate, String searchWhereArg, ArrayList<String> searchWhereArgs) {
		return getTasks(sSearch, sCategory, sSortOrder, showTasks, searchScope, dateRange, includePrivate, searchWhereArg, searchWhereArgs, false);
	}
	
	public Cursor getTasks(String sSearch, String sCategory, String sSortOrder, long showTasks, long searchScope, long dateRange, boolean includePrivate, String searchWhereArg, ArrayList<String> searchWhereArgs, boolean bJoinCategory) {
		return getTasks(sSearch, sCategory, sSortOrder, showTasks, searchScope, dateRange, includePrivate, searchWhereArg, searchWhereArgs, bJoinCategory, false);
	}	

	public Cursor getTasks(String sSearch, String sCategory, String sSortOrder, long showTasks, long searchScope, long dateRange, boolean includePrivate, String searchWhereArg, ArrayList<String> searchWhereArgs, boolean bJoinCategory, boolean bJoinContacts) {
	    return getTasks(sSearch, sCategory, sSortOrder, showTasks, searchScope, dateRange, includePrivate, searchWhereArg, searchWhereArgs, bJoinCategory, bJoinContacts, false, true, false);
	}

	public Cursor getTasks(String sSearch, String sCategory, String sSortOrder, long showTasks, long searchScope, long dateRange, boolean includePrivate, String searchWhereArg, ArrayList<String> searchWhereArgs, boolean bJoinCategory, boolean bJoinContacts, boolean bGroupByGTDStatus, boolean includeStopDates, boolean includeUndated) {
		QueryInfo queryInfo = getTasksQuery(sSearch, sCategory, sSortOrder, showTasks, searchScope, dateRange, includePrivate, searchWhereArg, searchWhereArgs, bJoinCategory, bJoinContacts, bGroupByGTDStatus, includeStopDates, includeUndated);
		return getTasks(queryInfo);
	}
	
	public Cursor getTasks(QueryInfo queryInfo) {
		return getTasks(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder, queryInfo.m_hashMap, queryInfo.m_bJoinCategory, queryInfo.m_sLimit, queryInfo.m_bJoinContacts, queryInfo.m_bGroupByGTDStatus);
	}
	
	/**
	 * Builds the selection and arguments without running the query. Placeholders and their values
	 * are appended in step, so clauses must not be reordered without their arguments.
	 */
	public QueryInfo getTasksQuery(String sSearch, String sCategory, String sSortOrder, long showTasks, long searchScope, long dateRange, boolean includePrivate, String searchWhereArg, ArrayList<String> searchWhereArgs, boolean bJoinCategory, boolean bJoinContacts, boolean bGroupByGTDStatus, boolean includeStopDates, boolean includeUndated) {
		Calendar calCurrent = Calendar.getInstance();
		HashMap<String, String> hashMap;
		long todayStart = 0;
		long todayEnd = 0;
		
		// The caller's list, when given, is appended to and becomes part of the returned
		// arguments.
		if(searchWhereArgs == null) searchWhereArgs = new ArrayList<String>();
		
	    hashMap = sTasksHashMap;
	    
		// The local date is read before the zone is switched to UTC, so todayStart is noon UTC on
		// the local calendar day. Swapping these steps would take the date from UTC instead.
		int thisYear = calCurrent.get(Calendar.YEAR);
		int thisMonth = calCurrent.get(Calendar.MONTH);
		int today = calCurrent.get(Calendar.DATE);
		
		calCurrent.setTimeZone(TimeZone.getTimeZone("UTC"));
		calCurrent.set(thisYear, thisMonth, today, 12, 0, 0);
		calCurrent.set(Calendar.MILLISECOND, 0);
		todayStart = calCurrent.getTimeInMillis();
		
		// todayEnd is noon UTC of the next day. The range [todayStart, todayEnd) therefore spans
		// exactly one day.
		calCurrent.add(Calendar.DATE, 1);
		calCurrent.set(Calendar.HOUR_OF_DAY, 12);
		todayEnd = calCurrent.getTimeInMillis();
	    
	    String[] selectItems = CL_Tables.Tasks.TASKS_FIELDS_ALL;
	    String selection = "";
	    
	    if(sSearch != null) {
	    	if(searchWhereArg != null && searchWhereArg.length() > 0) selection += " AND ";
	    	selection += "(subject LIKE ?)";	    		    	
	    	searchWhereArgs.add("%" + sSearch + "%");
	    	
	    	// Scope 1 also searches the note, using the same pattern as a second argument.
	    	if(searchScope == 1) {
	    		selection = "(" + selection + " OR ";
	    		selection += "(note LIKE ?))";
	    		searchWhereArgs.add("%" + sSearch + "%");
	    	}
	    } else selection = searchWhereArg;
	    
	    
	    if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.length() > 0) {
	    	if(selection != null && selection.length() > 0) selection += " AND (";
	    	else selection = "(";
			
			boolean bExcludeCategories = false;
			String sExcludedCategories[] = null;
	    	
			String asCategoryfilters[] = CL_Tables.Categories.categoriesToArray(sCategory);

			if (asCategoryfilters.length > 20) {
				String tmpArray[] = getExcludedCategories(3, asCategoryfilters);
				
				if (tmpArray.length < asCategoryfilters.length) {
					// We don't need to add all the categories, just a few to exclude
					sExcludedCategories = tmpArray;
					bExcludeCategories = true;
					
					Log.d("ClSqlDatabase", "Using exclusive categories instead of inclusive");
				}				
			}

			QueryInfo cq = null;
			
			if (!bExcludeCategories) {
				cq = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", asCategoryfilters, null);
			}
			else {
				cq = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, sExcludedCategories);
			}
    		
	    	if(cq.m_sSelection != null) {
	    		selection += cq.m_sSelection;
	    		
	    		if(cq.m_sSelectionArgs != null) {
	    			for(String s : cq.m_sSelectionArgs) {
	    				searchWhereArgs.add(s);
	    			}
	    		}
	    	}

			selection += ")";
	    }
	    
	    // showTasks 0 shows only incomplete tasks, and 1 applies no completion filter. Values 2 to
	    // 6 look back 1, 2, 5, 10 or 30 days; any other value uses today as the cutoff.
	    if(showTasks == 0) {
	    	// Only tasks that are not completed
			if(selection != null) selection += " AND ";
			else selection = "";
	    	selection += "(completed=?)";
	    	searchWhereArgs.add("0");
	    	
	    } else if(showTasks != 1) {
	    	// Tasks not completed, or dated or modified on or after the cutoff day
	    		long theCutoffTime = 0;
	    		
	    		int numDayAdd = 0;

	    		// calZero is noon UTC of the local day, which matches the convention used for
	    		// todayStart.
	    		Calendar calNow = Calendar.getInstance();
	    		Calendar calZero = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    		calZero.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
	    		calZero.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
	    		calZero.set(Calendar.DATE, calNow.get(Calendar.DATE));
	    		calZero.set(Calendar.HOUR_OF_DAY, 12);
	    		calZero.set(Calendar.MINUTE, 0);
	    		calZero.set(Calendar.SECOND, 0);
	    		calZero.set(Calendar.MILLISECOND, 0);

    			if(showTasks == 2) {
    				numDayAdd = -1;
    			} else if(showTasks == 3) {
    				numDayAdd = -2;
    			} else if(showTasks == 4) {
    				numDayAdd = -5;
    			} else if(showTasks == 5) {
    				numDayAdd = -10;
    			} else if(showTasks == 6) {
    				numDayAdd = -30;
	    		}
	
    			calZero.add(Calendar.DATE, numDayAdd);
				calZero.set(Calendar.HOUR_OF_DAY, 12);
    			theCutoffTime = calZero.getTimeInMillis();

				// lNow is local midnight at the start of the cutoff day. For example, with
				// showTasks 3 the cutoff is noon UTC two days back, and lNow is 00:00 local time
				// of that same day.
				calNow.set(Calendar.YEAR, calZero.get(Calendar.YEAR));
				calNow.set(Calendar.MONTH, calZero.get(Calendar.MONTH));
				calNow.set(Calendar.DATE, calZero.get(Calendar.DATE));
				calNow.set(Calendar.HOUR_OF_DAY, 0);
				calNow.set(Calendar.MINUTE, 0);
				calNow.set(Calendar.SECOND, 0);
				calNow.set(Calendar.MILLISECOND, 0);
				long lNow = calNow.getTimeInMillis();
	    		    		
	    		if(selection != null) selection += " AND ";
				else selection = "";
	    		
		    	// A task passes if it is incomplete, if either date is on or after the cutoff, or
		    	// if it is undated and was modified since lNow. modifiedHH is qualified because
		    	// categories has a column of that name too.
		    	selection += "(completed=? OR " +
		    				"((startTimestamp>=? OR " +
		    				"startDate2>=?)" +
		    				" OR (startTimestamp=? AND " +
		    						 "startDate2=? AND " +
		    						 "tasks.modifiedHH>=?)))";
		    	searchWhereArgs.add("0");
		    	searchWhereArgs.add(Long.toString(theCutoffTime));
		    	searchWhereArgs.add(Long.toString(theCutoffTime));
		    	searchWhereArgs.add("0");
		    	searchWhereArgs.add("0");
		    	searchWhereArgs.add(Long.toString(lNow));
	    }

			String dateSelection = null;

			// Any value other than 1, 2, 3, 6, 7 or 8 adds no date filter.
			switch ((int) dateRange) {
				case 1:
					// The past 7 days
					Calendar calPast = Calendar.getInstance();
					// Calendar.add works in local time, so across a daylight-saving change the 7
					// days differ from 604,800,000 ms by one hour.
					calPast.setTimeInMillis(todayStart);
					calPast.add(Calendar.DATE, -7);
					long pastPeriodStart = calPast.getTimeInMillis();
					// Inclusive range from seven days back to today, plus tasks with
					// startTimestamp 0. With includeStopDates, every task with startTimestamp
					// above 1 and up to todayStart is also included.
					dateSelection =
							"((startTimestamp >= ? AND startTimestamp <= ?)" +
									" OR (startTimestamp=?)";
					if (includeStopDates)
						dateSelection += " OR (startTimestamp>? AND startTimestamp <=?))";
					else dateSelection += ")";
					searchWhereArgs.add(Long.toString(pastPeriodStart));
					searchWhereArgs.add(Long.toString(todayStart));
					searchWhereArgs.add(Long.toString(0));
					if (includeStopDates) {
						searchWhereArgs.add(Long.toString(1));
						searchWhereArgs.add(Long.toString(todayStart));
					}
					break;
				case 2:
				case 7:
				case 8:
					// The coming 7, 30 or 90 days
					int addAmount = 7;
					if (dateRange == 7)
						addAmount = 30;
					else if (dateRange == 8)
						addAmount = 90;

					Calendar calUtcTmp = Calendar.getInstance();
					calUtcTmp.setTimeInMillis(todayStart);
					calUtcTmp.add(Calendar.DATE, addAmount);
					long nextDatePeriodEnd = calUtcTmp.getTimeInMillis();
					dateSelection =
							"((startTimestamp >= ? AND startTimestamp <= ?)" +
								" OR (startTimestamp=?)";
					if (includeStopDates)
						dateSelection += " OR (startTimestamp>? AND startTimestamp <=?))";
					else
						dateSelection += ")";
					searchWhereArgs.add(Long.toString(todayStart));
					searchWhereArgs.add(Long.toString(nextDatePeriodEnd));
					searchWhereArgs.add(Long.toString(0));
					if (includeStopDates) {
						searchWhereArgs.add(Long.toString(1));
						searchWhereArgs.add(Long.toString(todayStart));
					}
					break;
				case 3:
					// Today
					dateSelection = "((startTimestamp >= ? AND startTimestamp < ?)";

					if (includeUndated)
						dateSelection += " OR (startTimestamp=?)";

					if (includeStopDates)
						dateSelection += " OR (startTimestamp>? AND startTimestamp <=?))";
					else
						dateSelection += ")";

					searchWhereArgs.add(Long.toString(todayStart));
					searchWhereArgs.add(Long.toString(todayEnd));
					if (includeUndated) searchWhereArgs.add(Long.toString(0));
					if (includeStopDates) {
						searchWhereArgs.add(Long.toString(1));
						searchWhereArgs.add(Long.toString(todayStart));
					}
					break;
				case 6:
					// Past due and not completed
					String tasksSelection = "startTimestamp<=?";

					tasksSelection += " OR ("
							+ "startDate2<=? AND (startDate2>? OR "
							+ "startTimestamp=?))";

					dateSelection = "(" + tasksSelection + ")";
					dateSelection += " AND completed=?";
					searchWhereArgs.add(Long.toString(todayStart));
					searchWhereArgs.add(Long.toString(todayStart));
					searchWhereArgs.add(Long.toString(0));
					searchWhereArgs.add(Long.toString(0));
					searchWhereArgs.add(Long.toString(0));
					break;
			}

			if (dateSelection != null && dateSelection.length() > 0) {
				if (selection != null) selection += " AND ";
				else selection = "";
				selection += "(" + dateSelection + ")";
			}

		
		if(includePrivate == false) {
			if(selection != null) selection += " AND ";
			else selection = "";
			selection += "(private=?)";
			searchWhereArgs.add("0");
		}

	    String asWhereArgs[] = searchWhereArgs.toArray(new String[searchWhereArgs.size()]);

		// An empty sort string is turned into null so that no empty ORDER BY is produced.
		if(sSortOrder != null && sSortOrder.length() == 0) {
			sSortOrder = null;
		}

	    QueryInfo queryInfo = new QueryInfo();
		queryInfo.m_sFields = selectItems;
		queryInfo.m_sSelection = selection;
		queryInfo.m_sSelectionArgs = asWhereArgs;
		queryInfo.m_sSortOrder = sSortOrder;
		queryInfo.m_hashMap = hashMap;
		queryInfo.m_bJoinCategory = bJoinCategory;
		queryInfo.m_bJoinContacts = bJoinContacts;
		queryInfo.m_bGroupByGTDStatus = bGroupByGTDStatus;
		
		return queryInfo;
	}
}
