package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
	/**
	 * Tables reached through the default branch of update and delete, matched by their content
	 * URIs.
	 */
	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	/**
	 * Starts with NO_MATCH, so any URI not registered falls to the default branch of update and
	 * delete.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	//*****************************************************************************
	//** objects that will be used to use the sql lite database
	//*****************************************************************************
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;

	//*****************************************************************************
	//** Used to keep track of the time changes were made to the calendar, 
	//** external events are a combination of the device calendar with internal events
	//*****************************************************************************
	public static long LAST_INTERNAL_EVENT_CHANGE;

	public int update(Uri Uri, ContentValues values, String where, String[] whereArgs) 
	{
		int nResult = 0;
		
		try
		{
			if (mySqlDatabaseHelper != null)
			{
				switch(sUriMatcher.match(Uri))
				{
				// The id placeholder comes first in the combined where, so the id must be the
				// first bound argument. For example, where "done=?" with {"1"} becomes "autoid=?
				// AND (done=?)" with {id,"1"}.
				case 2: // memo
					// Update memo with matching parameters within given id
					if(!TextUtils.isEmpty(where))
						where = "autoid=? AND (" + where + ')';
					else
						where = "autoid=?";
					nResult = mySqlDatabaseHelper.update("memos", values, where, prependArg(Uri.getLastPathSegment(), whereArgs));
					break;
					
				case 4: // task
					if(!TextUtils.isEmpty(where))
						where = "autoid=? AND (" + where + ')';
					else
						where = "autoid=?";
					nResult = mySqlDatabaseHelper.update("tasks", values, where, prependArg(Uri.getLastPathSegment(), whereArgs));
					break;
					
				// This builds the same array as prependArg, binding the name to the leading
				// "name=?".
				case 5: // preferences
				{
					// The preference name is bound as the first argument, ahead of the caller's arguments
					String[] nameArgs = new String[(whereArgs != null ? whereArgs.length : 0) + 1];
					nameArgs[0] = Uri.getLastPathSegment();
					if(whereArgs != null)
						System.arraycopy(whereArgs, 0, nameArgs, 1, whereArgs.length);
					
					if(!TextUtils.isEmpty(where))
						where = "name=? AND (" + where + ')';
					else
						where = "name=?";
					nResult = mySqlDatabaseHelper.update("preferences", values, where, nameArgs);
					break;
				}

				case 6: // contacts
					nResult = mySqlDatabaseHelper.update("contacts", values, where, whereArgs);
					break;

				case 7: // contact
					// Unlike memo and task, a non-empty id replaces the caller's where and args
					// entirely rather than being ANDed with them.
					String contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "autoid=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("contacts", values, where, whereArgs);
					
				case 8: // events
					nResult = mySqlDatabaseHelper.update("calendar", values, where, whereArgs);
					// The timestamp is set after every calendar or internal_events change, even
					// one that affects no rows. It is static, so it is shared by all instances.
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					break;

				case 9: // event
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && contactId.length() > 0)
					{
						if(!TextUtils.isEmpty(where))
							where = "autoid=? AND (" + where + ')';
						else
							where = "autoid=?";
						whereArgs = prependArg(contactId, whereArgs);
					}
					else if(TextUtils.isEmpty(where))
						where = null;
					
					nResult = mySqlDatabaseHelper.update("calendar", values, where, whereArgs);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					break;

				case 10: // external events
					nResult = mySqlDatabaseHelper.update("internal_events", values, where, whereArgs);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					return nResult;
					
				case 11: // internal event
					if(!TextUtils.isEmpty(where))
						where = "_id=? AND (" + where + ')';
					else
						where = "_id=?";
					nResult = mySqlDatabaseHelper.update("internal_events", values, where, prependArg(Uri.getLastPathSegment(), whereArgs));
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					return nResult;
					
				case 12: // contact group
					
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "autoid=?";
						whereArgs = new String[] { contactId };
					}
					
				// No break above: a contact group update falls through to here, so it runs against
				// the userfields table with the id-based where built for the group.
				case 13: // user fields
					return mySqlDatabaseHelper.update("userfields", values, where, whereArgs);

				case 14: // categories
					return mySqlDatabaseHelper.update("categories", values, where, whereArgs);
					
				case 15: // category
					// The id is used only when where is null. An empty-string where is passed
					// through unchanged, and the id in the URI is ignored.
					if(where == null)
					{
						contactId = Uri.getLastPathSegment();
						
						where = "autoid=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("categories", values, where, whereArgs);

				case 16: // expenses
					return mySqlDatabaseHelper.update("expenses", values, where, whereArgs);
					
				case 17: // expense
					if(!TextUtils.isEmpty(where))
						where = "autoid=? AND (" + where + ')';
					else
						where = "autoid=?";
					return mySqlDatabaseHelper.update("expenses", values, where, prependArg(Uri.getLastPathSegment(), whereArgs));

				case 18: // history record
					if(!TextUtils.isEmpty(where))
						where = "_id=? AND (" + where + ')';
					else
						where = "_id=?";
					return mySqlDatabaseHelper.update("history", values, where, prependArg(Uri.getLastPathSegment(), whereArgs));

				case 21: // expense types
					return mySqlDatabaseHelper.update("expense_types", values, where, whereArgs);
					
				case 20: // expense type
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "_id=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("expense_types", values, where, whereArgs);

				case 23: // expense methods
					return mySqlDatabaseHelper.update("expense_methods", values, where, whereArgs);
					
				case 22: // expense method
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "_id=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("expense_methods", values, where, whereArgs);

				case 25: // expense currency types
					return mySqlDatabaseHelper.update("expense_currency", values, where, whereArgs);
					
				case 24: // expense currency
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "_id=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("expense_currency", values, where, whereArgs);

				case 27: // autocomplete types
					return mySqlDatabaseHelper.update("autocomplete", values, where, whereArgs);
					
				case 26: // autocomplete record
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "_id=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("autocomplete", values, where, whereArgs);

				case 29: // templates
					return mySqlDatabaseHelper.update("templates", values, where, whereArgs);
					
				case 28: // template
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "_id=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("templates", values, where, whereArgs);

				case 31: // attachments
					return mySqlDatabaseHelper.update("attachments", values, where, whereArgs);
					
				case 30: // attachment
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "_id=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("attachments", values, where, whereArgs);

				case 33: // priorities
					return mySqlDatabaseHelper.update("priorityStrings", values, where, whereArgs);
					
				case 32: // priority
					contactId = Uri.getLastPathSegment();
					
					if(contactId != null && !contactId.equals(""))
					{						
						where = "_id=?";
						whereArgs = new String[] { contactId };
					}
					
					return mySqlDatabaseHelper.update("priorityStrings", values, where, whereArgs);

				default:
				{
					// URIs the matcher does not know land here. A non-numeric last segment throws
					// and the method returns -1. nResult is not changed by the table updates, so a
					// successful update still returns 0.
					long recordId = Long.parseLong(Uri.getLastPathSegment());
					
					for(TableBase table : m_arrayTables)
					{
						// Every registered table whose content URI matches the full URI is
						// updated, so two matching tables each receive the change.
						if(Uri.equals(table.getContentUri()) || Uri.equals(table.getContentUri2()))
						{
							table.updateRecord(recordId, values);
						}
					}
				}
				} // switch(sUriMatcher.match(uri))
			} // if (mySqlDatabaseHelper != null)
		} // TRY
		catch (Exception e)
		{	
			Log.e("ClSqlDatabase", "update failed", e);
			// update reports failure as -1. It returns 0 when there is no database helper.
			nResult = -1;
		} // CATCH
		
		return nResult;
	}

	/**
	 * Returns a new array with sArg first, for where clauses that start with an "autoid=?" or
	 * "_id=?" placeholder. For example, prependArg("5", {"a"}) gives {"5","a"}, and
	 * prependArg("5", null) gives {"5"}.
	 */
	private static String[] prependArg(String sArg, String[] args)
	{
		String[] result = new String[(args != null ? args.length : 0) + 1];
		result[0] = sArg;
		if(args != null)
			System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

	/**************************************************************************
	 ** Method: createDeletedEntry
	 * Adds an entry to the deleted table for the record that is about to be deleted
	 * Params:
	 * 	uri  		- uri of the record's table
	 * 	lRecordId  	- id of the record
	 **************************************************************************/
	public void createDeletedEntry(Uri uri, long lRecordId)
	{
		// Failures while reading the record or inserting the entry are logged and ignored, so the
		// caller's delete always proceeds.
		ContentValues values = new ContentValues();
		
		try
		{
			int nMatch = sUriMatcher.match(uri);
			// Contacts keep 1 if their row is not found. Events read their type from column 10,
			// overriding the 2 set below. Any match not listed sets 0, and then nothing is
			// written.
			int nRecordType = 1;
			String sExternalId = null;
			String sId = null;
			String sWirelessId = null;
			Cursor cursor = null;
			
			switch(nMatch)
			{
			case 1: // memos
			case 2: // memo
				nRecordType = 4;
				cursor = getMemo(lRecordId);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						// Column indexes depend on the field order of the cursor returned by
						// getMemo, and likewise for the other get calls below. Changing that
						// projection shifts which values land in the deleted table.
						sExternalId = cursor.getString(13);
						sId = cursor.getString(12);
						sWirelessId = cursor.getString(6);
					}
					cursor.close();
				}
				break;
				
			case 3: // tasks
			case 4: // task
				nRecordType = 3;
				cursor = getTask(lRecordId);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						sExternalId = cursor.getString(31);
						sId = cursor.getString(30);
						sWirelessId = cursor.getString(17);
					}
					cursor.close();
				}
				break;
				
			case 6: // contacts
			case 7: // contact
				cursor = getContact(lRecordId);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						sExternalId = cursor.getString(12);
						sId = cursor.getString(14);
						sWirelessId = cursor.getString(129);
						nRecordType = cursor.getInt(51);
					}
					cursor.close();
				}
				break;
				
			case 8: // events
			case 9: // event
				nRecordType = 2;
				cursor = getEvent(lRecordId);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						sExternalId = cursor.getString(16);
						sId = cursor.getString(15);
						sWirelessId = cursor.getString(30);
						nRecordType = cursor.getInt(10);
					}
					cursor.close();
				}
				break;
				
			case 14: // categories
			case 15: // category
				nRecordType = 8;
				cursor = getCategory(lRecordId);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
						sWirelessId = cursor.getString(18);
					cursor.close();
				}
				break;
				
			case 18: // history record
			case 19: // history
				cursor = History.getRecord(lRecordId);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
						sWirelessId = cursor.getString(1);
					cursor.close();
				}
				nRecordType = 7;
				break;
				
			default:
				nRecordType = 0;
				break;
			}
			
			long lNow = System.currentTimeMillis();
			// An entry is still written when the record was not found, with null ids, as long as
			// the type is not 0.
			if(nRecordType != 0)
			{
				values.put("modifiedHH", Long.valueOf(lNow));
				values.put("recordId", Long.valueOf(lRecordId));
				values.put("recordType", Integer.valueOf(nRecordType));
				values.put("externalId", sExternalId);
				values.put("id", sId);
				values.put("wirelessID", sWirelessId);
				mySqlDatabaseHelper.insert("deleted", null, values);
			}
		} // TRY
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "createDeletedEntry()", e);
		} // CATCH
	}

	public int delete(Uri uri, long lRecordId)
	{
		// Appends the id so the single-record match is used. The where and args are null because
		// those cases build their own.
		return delete(Uri.withAppendedPath(uri, Long.toString(lRecordId)), null, null);
	}

	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int nResult = 0;
		
		try
		{
			if (mySqlDatabaseHelper != null)
			{
				String sRecordId = uri.getLastPathSegment();
				
				// Remember the deletion so it can be synced
				if(sRecordId != null && sRecordId.length() > 0)
				{
					try
					{
						// Runs before any row is removed, because createDeletedEntry reads the
						// record to copy its ids. A last segment that is not a number, such as a
						// collection URI, throws and no deleted entry is written.
						createDeletedEntry(uri, Long.parseLong(sRecordId));
					}
					catch (Exception e)
					{
						// not a record id, nothing to remember
					}
				}
				
				switch(sUriMatcher.match(uri))
				{
				case 1: // memos
					return mySqlDatabaseHelper.delete("memos", where, whereArgs);
					
				case 2: // memo
					// Single-record deletes ignore the caller's where and args and match only the
					// id from the URI.
					nResult = mySqlDatabaseHelper.delete("memos", "autoid=?", new String[] { sRecordId });
					// Attachments are removed after the record row. If this throws, the row count
					// is still returned by the catch path below.
					deleteAttachments(4, Long.parseLong(sRecordId));
					return nResult;
					
				case 3: // tasks
					return mySqlDatabaseHelper.delete("tasks", where, whereArgs);
					
				case 4: // task
					nResult = mySqlDatabaseHelper.delete("tasks", "autoid=?", new String[] { sRecordId });
					deleteAttachments(3, Long.parseLong(sRecordId));
					return nResult;
					
				case 6: // contacts
					// Breaks to the shared contacts delete after the switch, using the caller's
					// where.
					break;
					
				case 7: // contact
					if(sRecordId != null && !sRecordId.equals(""))
					{
						whereArgs = new String[] { sRecordId };
						where = "autoid=?";
					}
					// Attachments and birthday/anniversary internal events are removed before the
					// contact row itself, which is deleted after the switch.
					deleteAttachments(1, Long.parseLong(sRecordId));
					deleteContactBirthdayAnnviersaryInternalEvent(Long.parseLong(sRecordId), 0);
					break;
					
				case 8: // events
					nResult = mySqlDatabaseHelper.delete("calendar", where, whereArgs);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					return nResult;
					
				case 9: // event
					nResult = mySqlDatabaseHelper.delete("calendar", "autoid=?", new String[] { sRecordId });
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					deleteAttachments(2, Long.parseLong(sRecordId));
					return nResult;
					
				case 10: // external events
					nResult = mySqlDatabaseHelper.delete("internal_events", where, whereArgs);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					return nResult;
					
				case 11: // internal event
					nResult = mySqlDatabaseHelper.delete("internal_events", "_id=?", new String[] { sRecordId });
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					return nResult;
					
				case 12: // contact group
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "autoid=?";
						whereArgs = new String[] { sRecordId };
					}
					
				// No break above: a contact group delete falls through to here, so it deletes from
				// userfields using the id-based where built for the group.
				case 13: // user fields
					return mySqlDatabaseHelper.delete("userfields", where, whereArgs);
					
				case 14: // categories
					return mySqlDatabaseHelper.delete("categories", where, whereArgs);
					
				case 15: // category
					if(where == null)
					{
						where = "autoid=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("categories", where, whereArgs);
					
				case 16: // expenses
					return mySqlDatabaseHelper.delete("expenses", where, whereArgs);
					
				case 17: // expense
					nResult = mySqlDatabaseHelper.delete("expenses", "autoid=?", new String[] { sRecordId });
					deleteAttachments(6, Long.parseLong(sRecordId));
					return nResult;
					
				case 18: // history record
					nResult = mySqlDatabaseHelper.delete("history", "_id=?", new String[] { sRecordId });
					deleteAttachments(7, Long.parseLong(sRecordId));
					return nResult;
					
				case 19: // history
					return mySqlDatabaseHelper.delete("history", where, whereArgs);
					
				case 20: // expense type
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "_id=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("expense_types", where, whereArgs);
					
				case 21: // expense types
					return mySqlDatabaseHelper.delete("expense_types", where, whereArgs);
					
				case 22: // expense method
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "_id=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("expense_methods", where, whereArgs);
					
				case 23: // expense methods
					return mySqlDatabaseHelper.delete("expense_methods", where, whereArgs);
					
				case 24: // expense currency
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "_id=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("expense_currency", where, whereArgs);
					
				case 25: // expense currency types
					return mySqlDatabaseHelper.delete("expense_currency", where, whereArgs);
					
				case 26: // autocomplete record
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "_id=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("autocomplete", where, whereArgs);
					
				case 27: // autocomplete types
					return mySqlDatabaseHelper.delete("autocomplete", where, whereArgs);
					
				case 28: // template
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "_id=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("templates", where, whereArgs);
					
				case 29: // templates
					return mySqlDatabaseHelper.delete("templates", where, whereArgs);
					
				case 30: // attachment
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "_id=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("attachments", where, whereArgs);
					
				case 31: // attachments
					return mySqlDatabaseHelper.delete("attachments", where, whereArgs);
					
				case 32: // priority
					if(sRecordId != null && !sRecordId.equals(""))
					{
						where = "_id=?";
						whereArgs = new String[] { sRecordId };
					}
					return mySqlDatabaseHelper.delete("priorityStrings", where, whereArgs);
					
				case 33: // priorities
					return mySqlDatabaseHelper.delete("priorityStrings", where, whereArgs);
					
				default:
				{
					long recordId = Long.parseLong(sRecordId);
					
					for(TableBase table : m_arrayTables)
					{
						if(uri.equals(table.getContentUri()) || uri.equals(table.getContentUri2()))
						{
							table.deleteRecord(recordId);
						}
					}
					// Table deletes do not set nResult, so this returns 0.
					return nResult;
				}
				} // switch(sUriMatcher.match(uri))
				
				// Reached only by the contact and contacts cases; every other case returns from
				// inside the switch.
				nResult = mySqlDatabaseHelper.delete("contacts", where, whereArgs);
			} // if (mySqlDatabaseHelper != null)
		} // TRY
		catch (Exception e)
		{
			// Unlike update, a failure is not reported as -1. The method returns whatever count
			// was recorded before the exception, or 0.
			Log.e("ClSqlDatabase", "delete failed", e);
		} // CATCH
		
		return nResult;
	}

	/**************************************************************************
	 ** Method: getMemos
	 * Gets the memos from the database
	 * Params:
	 * 	sSelection  	- text to search for in the memo notes
	 * 	sSelectionArgs	- categories to filter by
	 *  sSortOrder      - how the records should be sorted
	 *  bShowPrivate    - if true include private records
	 * Returns: a cursor based set of records
	 **************************************************************************/
	public Cursor getMemos(String sSelection, String sSelectionArgs, 
			              String sSortOrder, boolean bShowPrivate)
	{
		// Uses every memo field.
		String[] sFields = CL_Tables.Memos.MEMOS_FIELDS_ALL; 
		
		return getMemos(sFields, sSelection, sSelectionArgs, sSortOrder, bShowPrivate);
	}

	/**************************************************************************/
	//** Method:getMemos(
	/**************************************************************************/
	public Cursor getMemos(String[] sFields, String sSelection, String sSelectionArgs, String sSortOrder, boolean bShowPrivate)
	{
		// Defaults to no category join.
		return getMemos(sFields,sSelection,sSelectionArgs,sSortOrder,bShowPrivate,false);
	} 
	
	/**************************************************************************
	 ** Method: getMemos
	 * 
	 * Gets the memos from the database
	 * 
	 * Params:
	 * 	sFields  		- string list of fields to return
	 * 	sSelection  	- text to search for in the memo notes
	 * 	sSelectionArgs	- categories to filter by
	 *  sSortOrder      - how the records should be sorted
	 *  bShowPrivate    - if true include private records
	 *  bJoinCategory   - if true join the memos to the categories so we can do more that like in the category
	 * Returns: The matched data as a cursor
	 **************************************************************************/
	public Cursor getMemos(String[] sFields, String sSelection, String sSelectionArgs, 
			              String sSortOrder, boolean bShowPrivate, boolean bJoinCategory)
	{
		// Defaults to no contact join.
		return getMemos(sFields,sSelection,sSelectionArgs,sSortOrder,bShowPrivate,bJoinCategory,false);
	} 

	/**************************************************************************
	 ** Method: getMemos
	 * 
	 * Gets the memos from the database
	 * 
	 * Params:
	 * 	sFields  		- string list of fields to return
	 * 	sSelection  	- text to search for in the memo notes
	 * 	sSelectionArgs	- categories to filter by
	 *  sSortOrder      - how the records should be sorted
	 *  bShowPrivate    - if true include private records
	 *  bJoinCategory   - if true join the memos to the categories so we can do more that like in the category
	 *  bJoinContacts   - if true join to the contacts so we can display the contact names
	 * Returns: The matched data as a cursor
	 **************************************************************************/
	public Cursor getMemos(String[] sFields, String sSelection, String sSelectionArgs,
			              String sSortOrder, boolean bShowPrivate, boolean bJoinCategory,
			              boolean bJoinContacts)
	{
		// Here sSelection is search text and sSelectionArgs is a category list. They are turned
		// into a real selection and bound arguments before querying.
		QueryInfo info = getMemosQuery(sFields,sSelection,sSelectionArgs,sSortOrder,bShowPrivate,bJoinCategory,bJoinContacts);
		return getMemos(info);
	}	

	/**************************************************************************
	 ** Method: getMemos
	 * Gets the memos from the database
	 * Params:
	 *  QueryInfo storing the information in preparation for the query
	 * Returns: The matched data as a cursor
	 **************************************************************************/
	public Cursor getMemos(QueryInfo info)
	{
		// bShowPrivate is not passed on; it only matters when the selection is built in
		// getMemosQuery.
		return getMemos(info.m_sFields, info.m_sSelection, info.m_sSelectionArgs, 
		         	    info.m_sSortOrder, info.m_bJoinCategory, info.m_sLimit,
		         	    info.m_bJoinContacts);
	}
	
	/**************************************************************************
	 ** Method: getMemosQuery
	 * Builds the query used to get the memos from the database
	 * Params:
	 * 	sFields  		- string list of fields to return
	 *  sSearch         - string entered by the user
	 * 	sCategories     - categories filter by the user
	 *  sSortOrder      - how the records should be sorted
	 *  bShowPrivate    - if true include private records
	 *  bJoinCategory   - if true join the memos to the categories so we can do more that like in the category
	 *  bJoinContacts   - if true join to the contacts so we can display the contact names
	 * Returns: The query information
	 **************************************************************************/
	public QueryInfo getMemosQuery(String[] sFields, String sSearch, String sCategories,
				                  String sSortOrder, boolean bShowPrivate, boolean bJoinCategory,
				                  boolean bJoinContacts)
	{
		String sSelection = null;
		boolean bUseExclusiveCategories = false;
		String sExcludedCategories[] = null;
		ArrayList<String> arrayArgs = new ArrayList<String>();

		// The search text is wrapped for a substring match, so "abc" is bound as "%abc%".
		if(sSearch != null && sSearch.length() > 0)
		{
			sSelection = "(note LIKE ?)";
			arrayArgs.add("%" + sSearch + "%");
		}
		
		// "*" or an empty string means no category filter.
		if(sCategories != null && !sCategories.equalsIgnoreCase("*") && sCategories.length() > 0)
		{
			if(sSelection != null && sSelection.length() > 0)
				sSelection += " AND (";
			else
				sSelection = "(";

			String sCategoriesArray[] = CL_Tables.Categories.categoriesToArray(sCategories);
			
			// When the number of categories exceeds 20 then use the exclusive query
			if(sCategoriesArray.length > 20)
			{
				sExcludedCategories = getExcludedCategories(4, sCategoriesArray);
				if(sExcludedCategories.length < sCategoriesArray.length)
				{
					// When you have a lot of categories marked then it's faster to use the non-marked ones as a filter
					bUseExclusiveCategories = true;
					Log.d("ClSqlDatabase","Using exclusive categories instead of inclusive");
				}
			}

			QueryInfo infoCategories = null;
			if(bUseExclusiveCategories == false)
				infoCategories = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", sCategoriesArray, null);
			else
			{
				infoCategories = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, sExcludedCategories);
			}
			
			// Category arguments are appended after the search argument, matching the order of
			// their placeholders in the selection.
			if(infoCategories.m_sSelection != null)
			{
				sSelection += infoCategories.m_sSelection;
				
				if(infoCategories.m_sSelectionArgs != null)
				{
					for(String sArg : infoCategories.m_sSelectionArgs)
						arrayArgs.add(sArg);
				}
			}

			sSelection += ")";
		}
		
		// Add include private records criteria to the query
		if(bShowPrivate == false)
		{
			if(sSelection != null)
				sSelection += " AND ";
			else
				sSelection = "";
			
			sSelection += "(private=?)";
			
			arrayArgs.add("0");
		}

		String[] selectionArgs = arrayArgs.toArray(new String[arrayArgs.size()]);

		// The limit is never set here, and bShowPrivate is not stored because it is already part
		// of the selection.
		QueryInfo info = new QueryInfo();

		info.m_sFields = sFields;
		info.m_sSelection = sSelection;
		info.m_sSelectionArgs = selectionArgs;
		info.m_sSortOrder = sSortOrder;
		info.m_bJoinCategory = bJoinCategory;
		info.m_bJoinContacts = bJoinContacts;
		
		return info;
	}
	
	public Cursor getMemos(String[] sFields, String sSelection, String[] sSelectionArgs,
			              String sSortOrder)
	{
		// Defaults to no category join.
		return getMemos(sFields, sSelection, sSelectionArgs, sSortOrder, false);
	}

	public Cursor getMemos(String[] sFields, String sSelection, String[] sSelectionArgs,
    		              String sSortOrder, String sLimit)
    {
		// Defaults to no category join, with the given limit.
		return getMemos(sFields, sSelection, sSelectionArgs, sSortOrder, false, sLimit);
    }
	
	public Cursor getMemos(String[] sFields, String sSelection, String[] sSelectionArgs,
			              String sSortOrder, boolean bJoinCategory)
	{
		// Defaults to no row limit.
		return getMemos(sFields, sSelection, sSelectionArgs, sSortOrder, bJoinCategory, null);
	}

}
