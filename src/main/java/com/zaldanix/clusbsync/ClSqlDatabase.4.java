package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public  static long LAST_INTERNAL_EVENT_CHANGE;
	
	public static long sLogLevel = 1;
	
	public	SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context              mContext        = null;

	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	
	private String mDeviceIdStr = "";
	
	long mMemosCnt = 0;
	long mTasksCnt = 0;
	long mEventsCnt = 0;
	long mInternalEventsCnt = 0;
	long mContactsCnt = 0;
    
	/**
	 * Reads the cached preferences and then writes device and default settings between
	 * beginTransaction and endTransaction. checkCommitPrefs runs after the transaction is closed.
	 */
	private void	loadPrefs()
	{
		String  sName = "";
		cachePrefs();
		beginTransaction();
		
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		if(tm != null) 
		{ 
			// Any failure to read the id, as well as a missing TelephonyManager, stores the fixed
			// "<no device id>" text instead.
			try { mDeviceIdStr = tm.getDeviceId(); } catch (Exception ex) { mDeviceIdStr = "<no device id>"; }
		} 
		else
			mDeviceIdStr = "<no device id>"; 
		
		App.setPrefStr("deviceId", mDeviceIdStr);

		sLogLevel = setPrefLong("logging", 0, true);

		App.setPrefLong("versionCode", Utility.getVersionCode(mContext)); // store the version code
		App.setPrefLong("newAndroidCalendar", 1);
		
		// sqliteVersionOriginal and the device fields are written only while they are empty, so
		// they keep the first value stored. sqliteVersion and versionCode are overwritten on every
		// call.
		sName = App.getPrefStr("sqliteVersionOriginal", ""); 
		if(sName == null || sName.length()==0)
			App.setPrefStr("sqliteVersionOriginal", getSQLVersion());

		// Set base device information
		sName = App.getPrefStr("brand", ""); 
		if(sName == null || sName.length()==0)
			App.setPrefStr("brand", android.os.Build.BRAND);
		
		sName = App.getPrefStr("device", ""); 
		if(sName == null || sName.length()==0)
			App.setPrefStr("device", android.os.Build.DEVICE);
		
		sName = App.getPrefStr("model", ""); 
		if(sName == null || sName.length()==0)
			App.setPrefStr("model", android.os.Build.MODEL);
		
		sName = App.getPrefStr("manufacturer", ""); 
		if(sName == null || sName.length()==0)
		{
			// Build.MANUFACTURER only exists from SDK 4, so older systems store "Unknown".
			if(App.GetSdkVersion()>=4)
				App.setPrefStr("manufacturer", ClxBuild.MANUFACTURER);
			else
				App.setPrefStr("manufacturer", "Unknown");
		}
			
		sName = App.getPrefStr("OSVersion", ""); 
		if(sName == null || sName.length()==0)
			App.setPrefStr("OSVersion", android.os.Build.VERSION.RELEASE);

		sName = App.getPrefStr("SDKVersion", ""); 
		if(sName == null || sName.length()==0)
			App.setPrefStr("SDKVersion", Integer.toString(App.GetSdkVersion()));

		sName = App.getPrefStr("uniqueDeviceID", ""); 
		if(sName == null || sName.length()==0)
			App.setPrefStr("uniqueDeviceID", DejaLink.getUniqueDeviceID(mContext));
		
		App.setPrefStr("sqliteVersion", getSQLVersion());
		
		sName = App.getStorageLocationDb(mContext);
		if(sName != null && sName.length() > 0)	
		{
			Utility.stringToFile(sName+"dbinfo.txt", getSQLVersion());
		}
		
		if(App.isNook())
		{
			App.setPrefLong("showManualSyncOption",1);
			App.setPrefLong("manualSync",1);
		}

		// A stored mtpSyncMode of -1 means it was never set, so a value the user chose is not
		// overwritten on Motorola devices.
		if((App.isMotorola() && App.GetSdkVersion()>=11 && App.getPrefLong("mtpSyncMode",-1) == -1) || App.isNookHD())
		{
			// default mtpSyncMode to on for Motorola devices on SDK 11 and later, or if this is a NOOK HD device
			App.setPrefLong("mtpSyncMode",1);
			DejaLink.isWPDSupported(true);
		}
		
		if(App.isBlackBerry(getContext()))
		{
			// The default of 8 leaves syncType untouched when it is unset. Only the values 6 and 7
			// are reset to 1 on BlackBerry.
			long lValue = App.getPrefLong("syncType", 8);
			if(lValue == 7 || lValue == 6)
				App.setPrefLong("syncType",1);
			
			App.setPrefLong("syncAndroidContactsToPC", 0);
			
			App.setPrefLong("manualSync",1);
		}
		
		// If push sync is not available then disable it
		if(DejaLink.isPushSyncAvailable(getContext()) == false)
		{
			App.setPrefLong("pushSync",0);
		}
		
		endTransaction();

		// This reads useISODates after the transaction has ended, and only the value 1 turns ISO
		// dates on.
		ClxSimpleDateFormat.m_bUseISODate = (App.getPrefLong("useISODates", 0)==1);

		checkCommitPrefs(true);
	}
	
	/**
	 * A count of -1 means that table could not be read. If building the text throws, the exception
	 * message is appended to whatever text was built so far.
	 */
	public String getSummaryStr()
	{
		String sReturn = "";
		
		try
		{
			mMemosCnt = getAutoIdCount("memos");
			mTasksCnt = getAutoIdCount("tasks");
			mEventsCnt = getAutoIdCount("calendar");
			mInternalEventsCnt = getIdCount("internal_events");
			mContactsCnt = getAutoIdCount("contacts");
			
			sReturn = "\n"+mContext.getText(R.string.Memos)+":"+Long.toString(mMemosCnt);
			sReturn += "\n"+mContext.getText(R.string.Tasks)+":"+Long.toString(mTasksCnt);
			sReturn += "\n"+mContext.getText(R.string.Events)+":"+Long.toString(mEventsCnt);
			// The internal event count is shown in parentheses after the calendar count, not on
			// its own line.
			sReturn += "  ("+Long.toString(mInternalEventsCnt)+") ";
			sReturn += "\n("+mContext.getText(R.string.Contacts)+":"+Long.toString(mContactsCnt)+")";
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "ClSqlDatabase::getSummaryStr failed", ex);
			sReturn += ex.getLocalizedMessage();
		}
		
		return(sReturn);
	}
	
	/**
	 * Returns -1 when the table or the autoid column cannot be queried. Every row is counted with
	 * no filter.
	 */
	@SuppressWarnings("resource")
	public long getAutoIdCount(String sTableName)
	{
		long lReturn=-1;
		
		try
		{
			String sqlQuery = "SELECT COUNT(autoid) as total FROM "+sTableName;

			// Encrypted databases need the sqlcipher statement type, so the two branches cannot
			// share a variable.
			if(isEncrypted())
			{
				net.sqlcipher.database.SQLiteStatement sql = mySqlDatabaseHelper.compileStatementEncrypted(sqlQuery);
				
				lReturn = sql.simpleQueryForLong();
				
				sql.close();
			}
			else
			{
				SQLiteStatement sql = mySqlDatabaseHelper.compileStatement(sqlQuery);
				
				lReturn = sql.simpleQueryForLong();
				
				sql.close();
			}
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "getCount failed", ex);
			lReturn = -1;
		}
		
		return(lReturn);
	}
	
	/**
	 * Same as getAutoIdCount but counts _id, for tables keyed that way such as internal_events.
	 */
	@SuppressWarnings("resource")
	public long getIdCount(String sTableName)
	{
		long lReturn=-1;
		
		try
		{
			String sqlQuery = "SELECT COUNT(_id) as total FROM "+sTableName;

			if(isEncrypted())
			{
				net.sqlcipher.database.SQLiteStatement sql = mySqlDatabaseHelper.compileStatementEncrypted(sqlQuery);
				
				lReturn = sql.simpleQueryForLong();
				
				sql.close();
			}
			else
			{
				SQLiteStatement sql = mySqlDatabaseHelper.compileStatement(sqlQuery);
				
				lReturn = sql.simpleQueryForLong();
				
				sql.close();
			}
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "getCount failed", ex);
			lReturn = -1;
		}
		
		return(lReturn);
	}
	
	/**
	 * Counts rows that match an optional WHERE clause and its bound args. Most tables count
	 * autoid; the listed tables use _id, and preferences uses id. Returns 0 when the query fails,
	 * unlike getAutoIdCount and getIdCount, which return -1.
	 */
	public long getRecordCount(String sTableName,String sSelection,String[] saSelectionArgs)
	{
		long   lReturn = 0;
		String sIDField = "autoid";
		
		try
		{
			if(sTableName.equalsIgnoreCase("internal_events"))
				sIDField = "_id";
			else
			if(sTableName.equalsIgnoreCase("history"))
				sIDField = "_id";
			else
			if(sTableName.equalsIgnoreCase("expense_methods"))
				sIDField = "_id";
			else
			if(sTableName.equalsIgnoreCase("expense_currency"))
				sIDField = "_id";
			else
			if(sTableName.equalsIgnoreCase("expense_types"))
				sIDField = "_id";
			else
			if(sTableName.equalsIgnoreCase("preferences"))
				sIDField = "id";
					
			String sQuery = "SELECT COUNT("+sIDField+") FROM "+sTableName; 
			
			if(sSelection != null)
				sQuery += " WHERE "+sSelection; 
			
			Cursor cur = mySqlDatabaseHelper.rawQuery(sQuery, saSelectionArgs);
	        
			if(cur != null)
		    {
		        if(cur.moveToFirst())
		        	lReturn = cur.getLong(0); // retrieve the count of records
		        
		        cur.close();
		    }
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "getRecordCount("+sTableName+") failed", ex);
		}
		
		return(lReturn);
	}
	
	public long getInternalEventRecordCount(String sSelection,String[] saSelectionArgs)
	{
		long   lReturn = 0;
					
		try
		{
			String sQuery = "SELECT COUNT(_id) FROM internal_events"; 
			
			if(sSelection != null)
				sQuery += " WHERE "+sSelection; 
			
			Cursor cur = mySqlDatabaseHelper.rawQuery(sQuery, saSelectionArgs);
	        
			if(cur != null)
		    {
		        if(cur.moveToFirst())
		        	lReturn = cur.getLong(0); // retrieve the count of records
		        
		        cur.close();
		    }
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "getInternalEventRecordCount()", ex);
		}
		
		return(lReturn);
	}
	
	/** This will return the count of records in a table that is not in the categories array**/
	public long getRecordCountForExcludedCategories(String sTableName,ArrayList<String> arrayCategories)
	{
		return(getRecordCountForExcludedCategories(sTableName, arrayCategories, 0));
	}
	
	
	/**
	 * lStartDate of 0 or less adds no date filter. A null or empty category list adds no category
	 * filter, so the whole table is counted. Returns 0 on failure.
	 */
	public long getRecordCountForExcludedCategories(String sTableName,ArrayList<String> arrayCategories,long lStartDate)
	{
		long lReturn = 0;
		String sCategoryField = "clxcategory";
		String sIDField = "autoid";
		String sSelection = null;
		String[] saSelectionArgs = null;
		ArrayList<String> saArgList = new ArrayList<String>();
		
		// The history table uses _id as its key and stores its single category in "category".
		if(sTableName.contentEquals("history"))
		{
			sCategoryField = "category";
			sIDField = "_id";
		}
					
		try
		{
			String sQuery = "SELECT COUNT("+sIDField+") FROM "+sTableName;
			
			if(arrayCategories != null && arrayCategories.size()>0)
			{
				int iCnt;

				// Records without a category are always counted, the others only if they match none of the excluded categories
				sSelection = "("+sCategoryField+" ISNULL) OR (";
				
				for(iCnt=0; iCnt<arrayCategories.size(); iCnt++)
				{
					if(iCnt>0)
						sSelection += " AND ";
					
					sSelection += "("+sCategoryField+"!=? AND multiCategory NOT LIKE ?)";
					saArgList.add(arrayCategories.get(iCnt));
					// multiCategory is matched as a semicolon-delimited list, so a category only
					// matches when the text has a semicolon on each side of it.
					saArgList.add("%;"+arrayCategories.get(iCnt)+";%");
				}
				
				sSelection += ")"; 
			}
			
			if(lStartDate>0)
			{
				String sTableDateField = "modifiedHH";
				
				// The category clause holds a top-level OR, so it is wrapped in parentheses before
				// the AND. Without them the date test would apply only to the second branch of the
				// OR.
				if(sSelection != null)
					sSelection = "("+sSelection+") AND ";
				else
					sSelection = "";
				
				sSelection += "("+sTableDateField+">?)"; 
				// The date argument goes last because its placeholder comes after all of the
				// category placeholders.
				saArgList.add(Long.toString(lStartDate));
			}
			
			if(saArgList.size()>0)
				saSelectionArgs = (String[]) saArgList.toArray(new String[saArgList.size()]);

			if(sSelection != null)
				sQuery += " WHERE "+sSelection;
			
			Cursor cur = mySqlDatabaseHelper.rawQuery(sQuery, saSelectionArgs);
	        
			if(cur != null)
		    {
		        if(cur.moveToFirst())
		        	lReturn = cur.getLong(0); // retrieve the count of records
		        
		        cur.close();
		    }
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "getRecordCount("+sTableName+") failed", ex);
		}
		
		return(lReturn);
	}

	/**
	 * Returns the new row id. Returns -1 when there is no database helper, when the uri matches
	 * nothing, or when the insert throws.
	 */
	public long insert(Uri uri, ContentValues values)
	{
		long lReturn=-1;
		
		try
		{
			if(mySqlDatabaseHelper != null)
			{
				switch (sUriMatcher.match(uri)) 
		        {
					case 1:
						lReturn = mySqlDatabaseHelper.insert("memos", "note", values);
						break;
	
	                case 3:
	                	lReturn = mySqlDatabaseHelper.insert("tasks", "subject", values);
	                	break;
						
	                case 5:
	                	lReturn = mySqlDatabaseHelper.insert("preferences", "name", values);
	                	break;
	                	
	                case 6:
	                	lReturn = mySqlDatabaseHelper.insert("contacts", null, values);
	                	break;
                	
	                case 8:
	                	lReturn = mySqlDatabaseHelper.insert("calendar", null, values);
	                	// Calendar and internal event inserts both stamp
	                	// LAST_INTERNAL_EVENT_CHANGE with the current time.
	                	LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
	                	break;
	                	
	                case 10:
	                	lReturn = mySqlDatabaseHelper.insert("internal_events", null, values);
                		LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
	                	break;

	                case 13:
	                	lReturn = mySqlDatabaseHelper.insert("userfields", null, values);
	                	break;
	                	
	                case 14:
	                	lReturn = mySqlDatabaseHelper.insert("categories", null, values);
	                	break;

	                case 16:
	                	lReturn = mySqlDatabaseHelper.insert("expenses", null, values);
	                	break;

	                case 19:
	                	lReturn = mySqlDatabaseHelper.insert("history", null, values);
	                	break;
	                	
	                case 21:
	                	lReturn = mySqlDatabaseHelper.insert("expense_types", null, values);
	                	break;

	                case 23:
	                	lReturn = mySqlDatabaseHelper.insert("expense_methods", null, values);
	                	break;

	                case 25:
	                	lReturn = mySqlDatabaseHelper.insert("expense_currency", null, values);
	                	break;
	                	
	                // Paired match codes share one table, so either URI form for these tables
	                // inserts into the same place.
	                case 26:
	                case 27:
	                	lReturn = mySqlDatabaseHelper.insert("autocomplete", null, values);
	                	break;
	                	
	                case 28:
	                case 29:
	                	lReturn = mySqlDatabaseHelper.insert("templates", null, values);
	                	break;
	                	
	                case 30:
	                case 31:
	                	lReturn = mySqlDatabaseHelper.insert("attachments", null, values);
	                	break;
	                	
	                case 32:
	                case 33:
	                	lReturn = mySqlDatabaseHelper.insert("priorityStrings", null, values);
	                	break;
	                	
		            // Codes with no fixed table go to every registered TableBase whose first or
		            // second content URI equals this uri. lReturn stays -1 on this path even when
		            // a record is added.
		            default:
		            {
	                    for(TableBase table : m_arrayTables)
	                    {
	                    	if(uri.equals(table.getContentUri()) || uri.equals(table.getContentUri2()))
	                    	{
	                    		table.addRecord(values);
	                    	}
	                    }
		            	break;
		            }
	            }
			}
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "insert failed", ex);
		}
		
		return(lReturn);
	}

	/**
	 * The id-based update helpers append the id to the table's content URI and pass no WHERE
	 * clause.
	 */
	public int updateContact(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI,Long.toString(lID)), values, null, null));
	}

	public int updateEvent(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI,Long.toString(lID)), values, null, null));
	}

	public int updateTask(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI,Long.toString(lID)), values, null, null));
	}

	public int updateMemo(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.Memos.CONTENT_URI,Long.toString(lID)), values, null, null));
	}
	
	public int updateExpense(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(Expenses.CONTENT_URI,Long.toString(lID)), values, null, null));
	}

	public int updateInternalEvent(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.InternalEvents.CONTENT_URI,Long.toString(lID)), values, null, null));
	}


	/**
	 * Updates every internal event whose master_id is lMasterID, so several rows may change.
	 */
	public int updateInternalEventByMasterID(long lMasterID,ContentValues values)
	{
		String[] argArray = {Long.toString(lMasterID)}; 
		return(update(CL_Tables.InternalEvents.CONTENT_URI,  values, "master_id=?", argArray));
	}

	public int updateContact(String sWhere,String[] argArray,ContentValues values)
	{
		return(update(CL_Tables.ClxContacts.CONTENT_URI, values, sWhere, argArray));
	}
	
	public int updateEvent(String sWhere,String[] argArray,ContentValues values)
	{
		return(update(CL_Tables.Events.CONTENT_URI, values, sWhere, argArray));
	}

	public int updateInternalEvent(String sWhere,String[] argArray,ContentValues values)
	{
		return(update(CL_Tables.InternalEvents.CONTENT_URI, values, sWhere, argArray));
	}

	public int updateTask(String sWhere,String[] argArray,ContentValues values)
	{
		return(update(CL_Tables.Tasks.CONTENT_URI, values, sWhere, argArray));
	}

	public int updateMemo(String sWhere,String[] argArray,ContentValues values)
	{
		return(update(CL_Tables.Memos.CONTENT_URI, values, sWhere, argArray));
	}
	
	public int updateExpense(String sWhere,String[] argArray,ContentValues values)
	{
		return(update(Expenses.CONTENT_URI, values, sWhere, argArray));
	}
	
	public int updateExpenseType(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.ExpenseTypes.CONTENT_URI,Long.toString(lID)), values, null, null));
	}
	
	public int updateExpenseMethod(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.ExpenseMethods.CONTENT_URI,Long.toString(lID)), values, null, null));
	}

	public int updateExpenseCurrency(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.ExpenseCurrency.CONTENT_URI,Long.toString(lID)), values, null, null));
	}
	
	public int updateAutocomplete(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.Autocomplete.CONTENT_URI,Long.toString(lID)), values, null, null));
	}

	public int updateAttachment(long lID,ContentValues values)
	{
		return(update(Uri.withAppendedPath(CL_Tables.Attachment.CONTENT_URI,Long.toString(lID)), values, null, null));
	}

	/**
	 * Matches the attachment whose own _id is lMasterID and also every attachment whose masterID
	 * points at it.
	 */
	public int updateAttachmentByMasterID(long lMasterID,ContentValues values)
	{
		return(update(CL_Tables.Attachment.CONTENT_URI, values, "_id=? OR masterID=?", new String[]{Long.toString(lMasterID),Long.toString(lMasterID)}));
	}
	
	public long insertContact(ContentValues values)
	{
		return(insert(CL_Tables.ClxContacts.CONTENT_URI, values));
	}

	public long insertEvent(ContentValues values)
	{
		return(insert(CL_Tables.Events.CONTENT_URI, values));
	}

	public long insertInternalEvent(ContentValues values)
	{
		return(insert(CL_Tables.InternalEvents.CONTENT_URI, values));
	}

	public long insertTask(ContentValues values)
	{
		return(insert(CL_Tables.Tasks.CONTENT_URI, values));
	}

	public long insertMemo(ContentValues values)
	{
		return(insert(CL_Tables.Memos.CONTENT_URI, values));
	}
	
	public long insertExpense(ContentValues values)
	{
		return(insert(Expenses.CONTENT_URI, values));
	}
	
	public long insertExpenseType(ContentValues values)
	{
		return(insert(CL_Tables.ExpenseTypes.CONTENT_URI, values));
	}

	public long insertExpenseCurrency(ContentValues values)
	{
		return(insert(CL_Tables.ExpenseCurrency.CONTENT_URI, values));
	}
	
	public long insertAutocomplete(ContentValues values)
	{
		return(insert(CL_Tables.Autocomplete.CONTENT_URI, values));
	}

	public long insertAttachment(ContentValues values)
	{
		return(insert(CL_Tables.Attachment.CONTENT_URI, values));
	}

	public long insertCategory(ContentValues values)
	{
		return(insert(CL_Tables.Categories.CONTENT_URI, values));
	}
}
