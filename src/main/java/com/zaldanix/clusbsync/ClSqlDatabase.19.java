package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null;
	protected Hashtable<String, CategoryInfo> m_hashCategoryMap = null;
	protected int m_iInTransaction = 0;
	
	/**
	 * With bForce true, the Business and Personal checks are skipped entirely. The two special
	 * categories are found by special code (100 for no category, 90 for all categories) rather
	 * than by name, so a renamed one is not created again.
	 */
	public void createDefaultCategories(boolean bForce) {
		Log.d("ClSqlDatabase", "createDefaultCategories() verifying default categories exist");
		
		// Are we forcing the categories to be created?
		if (!bForce) {
			// Business
			if (!isCategory(mContext.getString(R.string.Business))) {
				ContentValues values = new ContentValues();
				values.put("clxcategory", mContext.getString(R.string.Business));
				values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[19]));
				values.put("colorIndex", 19);
				values.put("isContact", true);
				values.put("isCalendar", true);
				values.put("isTask", true);
				values.put("isMemo", true);
				values.put("isExpense", true);
				updateCategory(0, values);
				Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + values.getAsString("clxcategory"));
			}
			
			// Personal
			if (!isCategory(mContext.getString(R.string.Personal))) {
				ContentValues values = new ContentValues();
				values.put("clxcategory", mContext.getString(R.string.Personal));
				values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[22]));
				values.put("colorIndex", 22);
				values.put("isContact", true);
				values.put("isCalendar", true);
				values.put("isTask", true);
				values.put("isMemo", true);
				values.put("isExpense", true);
				updateCategory(0, values);
				Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + values.getAsString("clxcategory"));
			}
		}
		
		// No Category
		if (!isSpecialCategory(100)) {
			// An existing category with this name is reused and given the special code instead of
			// being added a second time. Its color is kept; only a new record (id 0) gets the
			// default color.
			long iReuseCurrentId             = getCategoryId(mContext.getString(R.string.no_category));
			ContentValues values = new ContentValues();
			values.put("clxcategory", mContext.getString(R.string.no_category));
			if (iReuseCurrentId == 0) {
				values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[10]));
				values.put("colorIndex", 10);				
			}
			values.put("isContact", true);
			values.put("isCalendar", true);
			values.put("isTask", true);
			values.put("isMemo", true);
			values.put("isExpense", true);
			values.put("specialCode", 100);
			updateCategory(iReuseCurrentId, values);
			Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + values.getAsString("clxcategory"));
		}

		// All Categories
		if (!isSpecialCategory(90)) {
			long iReuseCurrentId             = getCategoryId(mContext.getString(R.string.all_categories));
			ContentValues values = new ContentValues();
			values.put("clxcategory", mContext.getString(R.string.all_categories));
			// Unlike the no-category entry, the color here is always written as 0, even when an
			// existing row is reused.
			values.put("color", 0);
			values.put("isContact", true);
			values.put("isCalendar", true);
			values.put("isTask", true);
			values.put("isMemo", true);
			values.put("isExpense", true);
			values.put("specialCode", 90);
			updateCategory(iReuseCurrentId, values);
			Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + values.getAsString("clxcategory"));
		}
		Log.d("ClSqlDatabase", "createDefaultCategories() done verifying default categories");
	}

	/**
	 * Creates the birthday (10000) or anniversary (10001) category if it does not exist yet
	 * @param iTimeTypeSelection
	 */
	public void createBirthdayAnniversaryCategory(int iTimeTypeSelection) {
		// Any other selection value does nothing. Both categories are calendar-only and are
		// matched by their localized name.
		if (iTimeTypeSelection == 10000) {
			if (!isCategory(mContext.getString(R.string.label_contact_birthday))) {
				ContentValues values = new ContentValues();
				values.put("clxcategory", mContext.getString(R.string.label_contact_birthday));
				values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[1]));
				values.put("colorIndex", 1);
				values.put("isContact", false);
				values.put("isCalendar", true);
				values.put("isTask", false);
				values.put("isMemo", false);
				values.put("isExpense", false);
				updateCategory(0, values);
				Log.d("ClSqlDatabase", "createBirthdayAnniversaryCategory() creating category: " + values.getAsString("clxcategory"));
			}
		}
		if (iTimeTypeSelection == 10001) {
			if (!isCategory(mContext.getString(R.string.label_contact_anniversary))) {
				ContentValues values = new ContentValues();
				values.put("clxcategory", mContext.getString(R.string.label_contact_anniversary));
				values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[4]));
				values.put("colorIndex", 4);
				values.put("isContact", false);
				values.put("isCalendar", true);
				values.put("isTask", false);
				values.put("isMemo", false);
				values.put("isExpense", false);
				updateCategory(0, values);
				Log.d("ClSqlDatabase", "createBirthdayAnniversaryCategory() creating category: " + values.getAsString("clxcategory"));
			}
		}
	}

	/**
	 * Function used to check the given categories to see if records of the given type are enabled for
	 *  syncing with Android. If not then this will return false.
	 * @param sCategoryName
	 * @param iRecordType
	 * @return True if at least one of the categories is syncable
	 */
	public boolean isCategorySyncable(String sCategoryName, int iRecordType) {
		String[]              aCategories  = null;
		int                   iCatCnt      = 0;
		Cursor                cCatCursor   = null;
		boolean               bVisible     = false;

		// Only contacts (1) and calendar (2) can be syncable, and any other type returns false.
		// The contact preference defaults to on, the calendar one to off.
		switch (iRecordType) {
		case 1: if (App.getPrefLong("syncAndroidContactsToPC", 1) == 1) bVisible = true; break;
		case 2: if (App.getPrefLong("syncAndroidCalendarToPC", 0) == 1) bVisible = true; break;
		} // End switch
		if (bVisible) {
			do {
				aCategories  = Utility.splitString(sCategoryName, ";");
				
				// An empty split still checks the "no category" entry
				if (aCategories == null || aCategories.length == 0) {
					aCategories = new String[] {
						null
					};

				}
				
				// Only syncable if one of the categories allows it
				bVisible = false;
				
				// Loop through the categories we need to check for a match
				iCatCnt = (aCategories != null) ? aCategories.length : 0;
				for (int i = 0; i < iCatCnt; i++) {
					// Get cursor for category
					if (aCategories[i] == null || aCategories[i].length() == 0) {
						// A blank entry, as from ";;" or an empty name, is checked against the
						// category with special code 100.
						cCatCursor = getCategoryBySpecialCode(100);
					} else {
						// A name with no matching category row never makes the record syncable.
						cCatCursor = getCategoryByName(aCategories[i]);
					}
					
					// Did we get a cursor?
					if (cCatCursor != null) {
						if (cCatCursor.moveToFirst()) {
							switch (iRecordType) {
							case 1: // Contact
							{
								// Columns are read by position, so these indexes depend on the
								// category cursor's column order. A "-" in phone (3) or email (4)
								// disables contacts for that category.
								String sPhone      = cCatCursor.getString(3);
								String sEmail      = cCatCursor.getString(4);
								
								// Neither the phone nor the email setting may be disabled
								if ((sPhone != null && sPhone.equalsIgnoreCase("-")) || (sEmail != null && sEmail.equalsIgnoreCase("-"))) {
									// Do nothing
								} else {
									bVisible = true;
								}
								break;
							}
							
							// A value of -1 in column 9 marks the category as disabled for
							// calendar sync.
							case 2: // Calendar
								// Did they enable this category?
								if (cCatCursor.getLong(9) != -1) {
									bVisible = true;
								}
								break;
								
							} // End switch
						}

						// Cleanup
						cCatCursor.close();
						cCatCursor = null;
					}
				}
			} while (false);
		}
		
		return bVisible;
	}
	
	public boolean isContactChanged(ContentValues copy, long contactID) {
		return isRecordChanged(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(contactID)), copy);
	}

	public boolean isEventChanged(ContentValues copy, long eventID) {
		return isRecordChanged(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(eventID)), copy);
	}

	public boolean isTaskChanged(ContentValues copy, long taskID) {
		return isRecordChanged(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(taskID)), copy);
	}

	public boolean isExpenseChanged(ContentValues copy, long memoID) {
		return isRecordChanged(Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(memoID)), copy);
	}

	public boolean isMemoChanged(ContentValues copy, long memoID) {
		return isRecordChanged(Uri.withAppendedPath(CL_Tables.Memos.CONTENT_URI, Long.toString(memoID)), copy);
	}
	
	/**
	 * This will compare the values of the record in the database and see if they changed based on the NewValues
	 * @param RecordToChange
	 * @param NewValues
	 * @return
	 */
	public boolean isRecordChanged(Uri RecordToChange, ContentValues NewValues) {
		HashMap<String,Boolean> mapSkipFields = new HashMap<String,Boolean>();
		long                    lId           = 0;
		Cursor                  cursor        = null;
		boolean                 bChanged      = false;
		
		// Parse the URI for data
		if (RecordToChange != null) lId = Long.parseLong(RecordToChange.getLastPathSegment());
		
		// Select based on URI
		switch (sUriMatcher.match(RecordToChange)) {
		case 7: // Contact
			// These fields are skipped so that they alone do not count as an edit.
			mapSkipFields.put("modifiedHH", true);
			if (App.useContact20()) mapSkipFields.put("fullName", true);
			mapSkipFields.put("version", true);
			mapSkipFields.put("modifiedForAndroid", true);
			cursor = getContact(lId);
			break;
			
		case 9: // Event
			mapSkipFields.put("modifiedHH", true);
			mapSkipFields.put("version", true);
			mapSkipFields.put("droidAlarm", true);
			mapSkipFields.put("eventTZ", true);
			mapSkipFields.put("startTimestampLocal", true);
			mapSkipFields.put("endTimestampLocal", true);
			mapSkipFields.put("rruleTZ", true);
			mapSkipFields.put("eventTZInfo", true);
			mapSkipFields.put("modifiedForAndroid", true);
			mapSkipFields.put("firstInstanceDate", true);
			mapSkipFields.put("lastInstanceDate", true);
			cursor = getEvent(lId);
			break;

		case 4: // Task
			mapSkipFields.put("modifiedHH", true);
			cursor = getTask(lId);
			break;

		case 17: // Expense
			mapSkipFields.put("modifiedHH", true);
			cursor = getExpense(lId);
			break;

		case 2: // Memo
			mapSkipFields.put("modifiedHH", true);
			mapSkipFields.put("sortTime", true);
			cursor = getMemo(lId);
			break;

		case 18: // History
			mapSkipFields.put("modifiedHH", true);
			cursor = History.getRecord(lId);
			break;
		}
		bChanged = isRecordChanged(cursor, NewValues, mapSkipFields);
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		
		return bChanged;
	}
	
	/**
	 * Compares only columns found both in the cursor's first row and in NewValues, skipping any
	 * listed in mapSkipFields. Columns that NewValues lacks are ignored, and a null or empty
	 * cursor returns false.
	 */
	public static boolean isRecordChanged(Cursor c, ContentValues NewValues, HashMap<String,Boolean> mapSkipFields) {
		String  sColumn        = null;
		String  sOldValue      = null;
		String  sNewValue      = null;
		boolean bChanged       = false;
		int     iColumnCount   = 0;
		String  sChangedFields = "";
		
		if (c != null) {
			if (c.moveToFirst()) {
				// Loop through all the fields
				iColumnCount = c.getColumnCount();
				for (int i = 0; i < iColumnCount; i++) {
					// Get the column name
					sColumn = c.getColumnName(i);
					
					// Is the column a part of the new values?
					if (NewValues.containsKey(sColumn)) {
						// Do we skip this field
						if (mapSkipFields == null || !mapSkipFields.containsKey(sColumn)) {
							// Get the old value
							if (NewValues.get(sColumn) instanceof Double) {
								// When the new value is a Double, both sides go through
								// Double.toString, so a stored 5 and a new 5.0 both become "5.0"
								// and compare equal.
								sOldValue = Double.toString(c.getDouble(i));
								sNewValue = Double.toString(NewValues.getAsDouble(sColumn));
							} else {
								sOldValue = c.getString(i);
								sNewValue = NewValues.getAsString(sColumn);
							}
							// A null on either side is treated as an empty string, so null, "" and
							// whitespace never differ from each other.
							if (sOldValue == null) sOldValue = "";
							if (sNewValue == null) sNewValue = "";
							sOldValue = sOldValue.trim();
							sNewValue = sNewValue.trim();
							
							// Check for specific case where we might get "0" vs "0.0" as a string but they are the same value when converted to a number
							if (sOldValue.equals("0") && sNewValue.equals("0.0")) sNewValue = "0";
							
							// Are they different?
							if (!sOldValue.equals(sNewValue)) {
								bChanged = true;
								if (Log.isEnabled()) {
									sChangedFields += sColumn + " ";
									Log.d("ClSqlDatabase", "Field Changed: " + sColumn + " from '" + sOldValue + "' to '" + sNewValue + "'");
								} else {
									// Without logging, the first difference settles the result, so
									// the scan stops there. With logging on it keeps going so that
									// every changed column is reported.
									break;
								}
							}
						}
					}
				} // End for each field
			} // End if cursor first position
		} // End if cursor not null
		
		if (bChanged == true) {
			Log.d("ClSqlDatabase", "isRecordChanged() changed fields: " + sChangedFields.trim());
		}
		
		return bChanged;
	}

	protected void rebuildInternalEvents(Context mContext) {
		rebuildInternalEvents(mContext, true);
	}
	
	/**
	 * This will delete all the internal events and clear the instance dates so they get rebuilt.
	 */
	protected void rebuildInternalEvents(Context mContext, boolean bRestartAlarms) {
		// The mContext parameter shadows the field of the same name. It may be null, which skips
		// the refresh broadcast and schedules the next alarm directly.
		String[]      mSelectionArgs = null;
		ArrayList<String> mArgs      = new ArrayList<String>();
		ContentValues values = new ContentValues();
		
		// Any failure is logged and swallowed, so the caller cannot tell whether the rebuild
		// finished.
		try {
			// Lock
			synchronized(mySqlDatabaseHelper) {
				Log.d("ClSqlDatabase", "rebuildInternalEvents() START");
				
				// Dismissed the alarms
				AlarmDatabase.cancelAlarms(mContext);
				Log.d("ClSqlDatabase", "Alarms dismissed");
				
				// Delete all the internal events
				mySqlDatabaseHelper.delete("internal_events", null, null);
				Log.d("ClSqlDatabase", "All internal events deleted");
				
				// Reset the built dates on the events that have instances
				values.put("firstInstanceDate", 0);
				values.put("lastInstanceDate", 0);
				mArgs.add("0");
				mArgs.add("0");
				mSelectionArgs = mArgs.toArray(new String[mArgs.size()]);
				// Only rows whose instance dates are not already 0 are rewritten. Zeroed dates
				// mark events whose instances must be built again.
				mySqlDatabaseHelper.update("calendar", values, "(firstInstanceDate!=? OR lastInstanceDate!=?)", mSelectionArgs);
				
				// Dump all the built markers for built time limits
				setPrefLong("builtBirthdays", 0);
				setPrefLong("builtAnniversaries", 0);
				setPrefLong("builtHolidays", 0);
				Log.d("ClSqlDatabase", "Cleared instance dates for all events");
			}
			
			// Delete the alarms
			if (bRestartAlarms) {
				// When restarting, stored alarms are dropped and the next one is scheduled again.
				// Otherwise alarms are only cancelled and cleared.
				App.AlarmDB.deleteAllAlarms();
				if (mContext != null) DejaLink.startSetNextAlarm(mContext);
				else setNextAlarm(0);
			} else {
				AlarmDatabase.cancelAlarms(mContext);
				App.AlarmDB.deleteAllAlarms();
			}
			Log.d("ClSqlDatabase", "Alarms set");
			
			// Force the calendar to reload
			if (mContext != null) {
				mContext.sendBroadcast(new Intent("intentCalendarRefresh"));
				Log.d("ClSqlDatabase", "Calendar refresh broadcast sent");
			}
			
			Log.d("ClSqlDatabase", "rebuildInternalEvents() END");
		} catch (Exception ex) {
			Log.e("ClSqlDatabase", "rebuildInternalEvents()", ex);
		}
	}

	public void cleanFakeEvents() {
		String   mSelection     = "recordType=?";
		String[] mSelectionArgs = {Short.toString((short) 5)};
		
		try {
			// Removes calendar rows with recordType 5. A failure is logged without the exception
			// and otherwise ignored.
			mySqlDatabaseHelper.delete("calendar", mSelection, mSelectionArgs);
		} catch (Exception e1) {
			Log.e("ClSqlDatabase", "cleanFakeEvents()");
		}
	}
	
	public static String trimString(String sString) {
		// A null input is returned unchanged.
		return((sString != null) ? sString.trim() : sString);
	}

	/**
	 * This function will remove all the items for a given table that are not in the given categories,
	 *  deleting the attachments of those records first.
	 * @param sTableName
	 * @param asRequiredCategories - Records in these categories are kept; null removes all records.
	 */
	public void purge(String sTableName, String[] asRequiredCategories) {
		int         iResult         = 0;
		String      mSelection      = null;
		String      mSelectionAtt   = null;
		String[]    mSelectionArgs  = null;
		ArrayList<String> mSelectPart     = null;
		ArrayList<String> mSelectAttPart  = null;
		int         iRecordType     = 0;
		String      sPrimaryId      = null;
		Cursor      cursor1         = null;
		boolean     bMoreRecords    = false;
		
		mSelectPart     = new ArrayList<String>();
		iRecordType     = tableNameToRecordType(sTableName);
		try {
			// Build a selection for the categories
			if (asRequiredCategories != null) {
				// A record survives if any required category is its primary category or appears in
				// multiCategory. For {"A","B"} this builds "(clxcategory!=? AND clxcategory!=?)
				// AND (multiCategory NOT LIKE ? AND multiCategory NOT LIKE ?)" with args A, B,
				// "%;A;%", "%;B;%". Rows where either column is SQL NULL fail these tests and are
				// kept.
				mSelection = "(";
				for (int i = 0, l = asRequiredCategories.length; i < l; i++) {
					if (i > 0) mSelection += " AND ";
					mSelection += "clxcategory" + "!=?";
					mSelectPart.add(asRequiredCategories[i]);
				}
				mSelection += ")";
				mSelection += " AND " + "(";
				for (int i = 0, l = asRequiredCategories.length; i < l; i++) {
					if (i > 0) mSelection += " AND ";
					mSelection += "multiCategory" + " NOT LIKE ?";
					// This pattern only matches when multiCategory wraps each name in semicolons,
					// as in ";A;B;".
					mSelectPart.add("%;" + asRequiredCategories[i] + ";%");
				}
				mSelection += ")";
			}

			// Build an array out of the arguments
			mSelectionArgs = (mSelectPart != null && mSelectPart.size() > 0) ? mSelectPart.toArray(new String[mSelectPart.size()]) : null;
			
			// Delete any attachments owned by this device
			switch (iRecordType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				// Attachments are removed first, while the ids of the records about to be deleted
				// can still be queried. Only these record types get their attachments removed
				// here.
				sPrimaryId = getPrimaryIdFromTableName(getContext(), sTableName);

				// Build a selection using the current criteria plus just items that have an attachment
				mSelectAttPart = new ArrayList<String>();
				if (mSelection != null && mSelection.length() > 0) {
					mSelectionAtt = "(" + mSelection + ") AND " + "hasAttachment" + "=?";
					for (String sOldPart: mSelectPart) mSelectAttPart.add(sOldPart);
				} else {
					mSelectionAtt = "hasAttachment" + "=?";
				}
				mSelectAttPart.add("1");
				
				// Get cursor to records that match the category filter
				cursor1 = mySqlDatabaseHelper.query(sTableName, new String[] {
					sPrimaryId,
				}, mSelectionAtt, mSelectAttPart.toArray(new String[mSelectAttPart.size()]), null, null, null);
				if (cursor1 != null) {
					// Loop through all the records and delete their attachments
					for (bMoreRecords = cursor1.moveToFirst(); bMoreRecords; bMoreRecords = cursor1.moveToNext()) deleteAttachments(iRecordType, cursor1.getLong(0));
					cursor1.close();
				}
				break;
			}

			// With a null category list the selection is null and every row of the table is
			// deleted.
			iResult = mySqlDatabaseHelper.delete(sTableName, mSelection, mSelectionArgs);
			Log.d("ClSqlDatabase", "purge(" + sTableName + ") deleted " + iResult + " records");
		} catch (Exception ex1) {
			Log.e("ClSqlDatabase", "purge(" + sTableName + ")", ex1);
		}
	}

	/** 
	 * This will remove any value that is set to "-" since that marks a value not supported for syncing.
	 * @param cvRecord
	 */
	public static void removeUnsupported(ContentValues cvRecord) {
		Set<Map.Entry<String, Object>> s;
		Iterator<Map.Entry<String, Object>> i;
		Map.Entry<String,Object> e;
		Object                 obj;
		ArrayList<String>      aRemove;
		
		// Build a set of the values
		aRemove = new ArrayList<String>();
		s = cvRecord.valueSet();
		
		// Get an iterator
		if (s != null) {
			i = s.iterator();
			e = i.hasNext() ? i.next() : null;
			do {
				// Only a String exactly equal to "-" is removed. Null, other types and "-" with
				// surrounding spaces are kept.
				if (e != null) {
					// Get the value
					obj = e.getValue();
					
					// Check if this is the error value we are looking for
					if (obj == null || !obj.getClass().equals(String.class) || !((String)obj).equals("-")) {
						// This is good so don't remove it
					} else {
						// Unsupported value, remove it
						aRemove.add(e.getKey());
					}
					
					// See if we have another
					if (i.hasNext()) e = i.next(); else e = null;
				} else break;
			} while (true);
			
			// Loop through any keys that we need to remove
			for (int i1 = 0, size = aRemove.size(); i1 < size; i1++) {
				cvRecord.remove(aRemove.get(i1));
			}
		}
	}

	/**
	 * This will start a new transaction, useful to group many single record writes together
	 */
	public void beginTransaction() {
		try {
			if (m_iInTransaction >= 3) Log.d("ClSqlDatabase", "beginTransaction() " + m_iInTransaction);
			if (mySqlDatabaseHelper != null) {
				mySqlDatabaseHelper.beginTransaction();
				// The depth only rises once the helper call succeeds, so a failed begin leaves
				// inTransaction() unchanged.
				m_iInTransaction++;
			}
		} catch (Exception ex) {
			Log.e("ClSqlDatabase", "beginTransaction()", ex);
		}
	}
	
	/**
	 * This will mark the current transaction as a success
	 */
	public void endTransaction() {
		try {
			if (mySqlDatabaseHelper != null) {
				// Marking success before endTransaction commits this level. cancelTransaction
				// skips this step, which under Android's nested transaction rules rolls back the
				// outermost transaction too.
				mySqlDatabaseHelper.setTransactionSuccessful();
				mySqlDatabaseHelper.endTransaction();
				// Each end or cancel must pair with one beginTransaction to keep this counter
				// equal to the real nesting depth.
				m_iInTransaction--;
			}
			if (m_iInTransaction >= 3) Log.d("ClSqlDatabase", "endTransaction() " + m_iInTransaction);
		} catch (Exception ex) {
			Log.e("ClSqlDatabase", "endTransaction()", ex);
		}
	}

	/** 
	 * This will mark the current transaction as a failure that will get rolled back
	 */
	public void cancelTransaction() {
		try {
			if (mySqlDatabaseHelper != null) {
		        mySqlDatabaseHelper.endTransaction();
				m_iInTransaction--;
			}
			Log.d("ClSqlDatabase", "cancelTransaction() " + m_iInTransaction);
		} catch (Exception ex) {
			Log.e("ClSqlDatabase", "cancelTransaction()", ex);
		}
	}

	/**
	 * True while at least one beginTransaction has not yet been matched by an end or cancel.
	 */
	public boolean inTransaction() {
		return (m_iInTransaction > 0);
	}
	
	/** 
	 * This function will force a refresh of the category map.
	 */
	public void refreshCategoryMap() {
		Log.d("ClSqlDatabase", "refreshCategoryMap()");
		// Replaces the whole map with a freshly built one rather than updating it in place.
		m_hashCategoryMap = getCategoryListMap();
	}

	/** 
	 * Builds a map of the upper case column names of the given table
	 * @param sTableName
	 * @return	The field map that is returned is a Hashtable because we need the get() function
	 * 			and ConcurrentHashMap does not have that
	 */
	protected Hashtable<String,Boolean> buildFieldMap(String sTableName) {
		Hashtable<String,Boolean> hashFieldMap = null;
		Cursor                    cursor1      = null;
		String                    sKeyId       = null;
		String                    sWhere       = null;
		String[]                  asWhereArgs  = null;

		// Let's just do a minimal select in hopes of getting a smaller query
		sKeyId = getPrimaryIdFromTableName(getContext(), sTableName);
		// Querying for id 1 still returns the column names when no such row exists, so the column
		// list comes without reading the whole table.
		sWhere = sKeyId + "=?";
		asWhereArgs = new String[] {
			"1",
		};

		try {
			hashFieldMap = new Hashtable<String,Boolean>();

			try {
				cursor1 = mySqlDatabaseHelper.query(sTableName, null, sWhere, asWhereArgs, null, null, null);
			} catch (Exception ex) {
				// Fall back to reading the entire table below
			}
				
			// If we can't read the database then let's try to read the entire table
			if (cursor1 == null) cursor1 = mySqlDatabaseHelper.query(sTableName, null, null, null, null, null, null);

			// Did we get a cursor?
			if (cursor1 != null) {
				int iColumnCount = cursor1.getColumnCount();

				// Loop through all the columns in the table
				for (int i = 0; i < iColumnCount; i++) {
					// Names are stored upper case, and isField upper-cases its lookup, so field
					// checks ignore case.
					hashFieldMap.put(cursor1.getColumnName(i).toUpperCase(), true);
				}
				
				// Close the cursor
				cursor1.close();
				cursor1 = null;
			}
		} catch (Exception ex) {
			// On failure the map may be empty or partly filled rather than null.
			Log.e("ClSqlDatabase", "buildFieldMap()", ex); 
		}

		// Close the cursor if an error left it open
		if (cursor1 != null) cursor1.close();

		// return the hashtable to the caller
		return hashFieldMap;
	}

	protected boolean isField(String sTableName, String sFieldName) {
		// Each call queries the table again. Callers checking many fields can build the map once
		// and use the other overload.
		return isField(buildFieldMap(sTableName), sFieldName);
	}

	/**
	 * This is used to look for a field in a given field map
	 * @param mapFields
	 * @param sFieldName
	 * @return
	 */
	protected boolean isField(Hashtable<String,Boolean> mapFields, String sFieldName) {
		// sFieldName must not be null. A null map yields false.
		return ((mapFields != null) ? mapFields.containsKey(sFieldName.toUpperCase()) : false);
	}
}
