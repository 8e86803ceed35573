package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	public SQLiteDatabaseHelper    mySqlDatabaseHelper = null;
	private Context						mContext = null;

	/**
	 * In mergeDuplicateCategories, the first of DuplicateIds is the record the others are merged
	 * into.
	 */
	public static class DuplicateRecord
	{
		public int							Type = 0;
		public ArrayList<Long>				DuplicateIds = null;
	}
	
	public static class CategoryInfo
	{
		/** Primary key.*/
		public long m_lID                   = 0;
		public String m_sName               = null;
		public String m_sAccountName        = null;
		public String m_sAccountType 		= null;

		public int     m_iColor             = 0;
		public int     m_iSpecialCode       = 0;
		public int     m_iColorIndex        = -1;
		public int     m_iColorBorder       = -1;
		
		/** When the record was last modified on the PC.*/		
		public long m_lModifiedPC           = 0;				
		/** When the record was last modified on the handheld.*/	
		public long m_lModifiedHH           = 0;
		/** Calendar id.*/
		public long m_lCalendarId           = 0;
		
		/** Used to indicate if this record is checked in the list*/
		public boolean	m_bChecked = false;
		
		/** True=category is used for contacts*/
		public boolean	m_bIsContact = true;
		
		/** True=category is used for calendar events*/
		public boolean	m_bIsCalendar = true;
		
		/** True=category is used for tasks*/
		public boolean	m_bIsTask = true;
		
		/** True=category is used for memos*/
		public boolean	m_bIsMemo = true;
		
		/** True=category is used for expenses*/
		public boolean	m_bIsExpense = true;

		/** True=category is used for history*/
		public boolean	m_bIsHistory = true;

		public boolean m_bPrivate = false;
		
		/** The category ringtone*/
		public long m_lRingtoneID = 0;
		
		/** The event alarm ringtone id.*/
		public String	m_sEventAlarmID = null;

		/** The task alarm ringtone id.*/
		public String	m_sTaskAlarmID = null;
		
		/**
		 * Any code that shows this object as text shows the category name, or null if it has none.
		 */
		@Override
		public String toString()
		{
			return m_sName;
		}
	}
	
	/**
	 * The first id of each group is the host. Every other id is merged into it and, if the merge
	 * updated the host, deleted once all groups are done.
	 */
	protected void mergeDuplicateCategories(ArrayList<DuplicateRecord> gatDuplicateCategories, DejaLink.GenericProgressCallback genericProgressCallback)
	{
		int     iLoop        = 0;
		int     iPermit      = 0;
		int		iMax		 = 0;
		
		ArrayList<Long>	alsToDelete = new ArrayList<Long>();
		
		// Updates are committed in batches of 100 records
		beginTransaction();
		
		// Loop through each group of duplicate categories
		if(gatDuplicateCategories != null && gatDuplicateCategories.size() > 0)
		{
			for(iLoop=0, iMax=gatDuplicateCategories.size(); iLoop < iMax; iLoop++)
			{
				if(genericProgressCallback == null || genericProgressCallback.onProgress(null, (iLoop * 100) / iMax, 0, 0))
				{							
					DuplicateRecord duplicateRecord = gatDuplicateCategories.get(iLoop);
					// Each group must hold at least one id, or get(0) throws.
					long lHostID = duplicateRecord.DuplicateIds.get(0);

					// The first category of the group receives the merged data
					Cursor cursorHost = getCategory(lHostID);
					if(cursorHost != null)
					{
						if(cursorHost.moveToFirst())
						{								
							// Loop through all of the child records that shall be deleted
							for(Long idLong: duplicateRecord.DuplicateIds)
							{
								long idChild  = idLong;
								// The host may appear in its own list; skipping it keeps it from
								// being merged into itself and deleted.
								if(idChild == lHostID)
									continue;
								
								Cursor cursorChild = getCategory(idChild);
								if(cursorChild != null)
								{
									// Copy over modified info and if the merge
									// was successful then mark the child for deletion.
									if(cursorChild.moveToFirst())
									{
										if(mergeCategory(lHostID, cursorHost, cursorChild))
											alsToDelete.add(idChild);
										// Counts every child row read, whether or not the merge
										// succeeded, so the batch commits every 100 children.
										iPermit++;
									}
									cursorChild.close();
								}
								
							} // End of loop through each child
									
						} // End of if found record for host
						
						cursorHost.close();
					}
					
					// When permit reaches 100 then commit and begin 
					// a new commit
					if(iPermit >= 100)
					{
						endTransaction();
						beginTransaction();
						System.gc();
						iPermit            = 0;
					}
				}
				else
				{
					// A false return from the callback stops the remaining groups, but the
					// children already collected are still deleted and onComplete still runs.
					break;
				}
				
			} // End of loop through all duplicate groups
		}
		
		// Loop through all of the categories to delete
		for(Long deleteId: alsToDelete)
		{
			deleteCategory(deleteId);
			
			iPermit++;
			if(iPermit >= 100)
			{
				endTransaction();
				beginTransaction();
				iPermit            = 0;
			}				
		}						

		endTransaction();
			
		if(genericProgressCallback != null)
			genericProgressCallback.onComplete();
		
		return;
	}
	
	/**
	 * For every column except 0, 7 and 8, a null or blank host value is replaced by the child's,
	 * and a non-blank host value is kept. Both cursors must list columns in CATEGORIES_FIELDS_ALL
	 * order. Returns true only when the update changed at least one row.
	 */
	protected boolean mergeCategory(long lHostID, Cursor cursorHost, Cursor cursorChild)
	{
		int          i;
		ContentValues contentValues  = new ContentValues();
		boolean      bResults        = false;
		String       sHostValue      = null;
		String       sChildValue     = null;
		
		for(i=0; i < CL_Tables.Categories.CATEGORIES_FIELDS_ALL.length; i++)
		{
			if(i != 0 && i != 8 && i != 7)
			{
				sHostValue  = cursorHost.getString(i);
				sChildValue = cursorChild.getString(i);
								
				String value;
				
				if(sHostValue == null || sHostValue.trim().length() == 0)
					value = sChildValue;
				else
					value = sHostValue;
				
				contentValues.put(CL_Tables.Categories.CATEGORIES_FIELDS_ALL[i], value);
			}
			
		}
		contentValues.put("modifiedHH", System.currentTimeMillis());
		if(this.updateCategory(lHostID, contentValues) > 0)
			bResults = true;
		
		return bResults;
	}

	/**
	 * sRecords is a ';'-separated list of contact ids. Long.parseLong throws NumberFormatException
	 * on any non-numeric entry, and that is not caught here.
	 */
	public void updateContactHasHistory(String sRecords)
	{
		long   lContactID    = 0;
		String sIDs[]        = null;
		ContentValues values = new ContentValues();
		
		sIDs = CL_Tables.listToArray(sRecords, ";");
		
		if(sIDs != null)
		{
			for(String sID: sIDs)
			{
				lContactID  = Long.parseLong(sID);
				values.put("hasHistory", Record.hasHistory(mContext, lContactID));
				updateContact(lContactID, values);
			}
		}	
		
		return;
	}
	
	public int updateAllContactsHasHistory(boolean bOnlyZerosValues)
	{
		return updateAllContactsHasHistory(bOnlyZerosValues, 0);
	}	

	/**
	 * lEndTime is a budget in milliseconds counted from this call; 0 or less means no limit. With
	 * 5000 the loop stops before the first record after about five seconds. Returns the number of
	 * contacts processed.
	 */
	public int updateAllContactsHasHistory(boolean bOnlyZerosValues, long lEndTime)
	{		
		int    i             = 0;
		long   lID           = 0;
		String sIDs[]        = {"_id"};
		boolean bSuccess = false;
		ContentValues values = new ContentValues();
		String sArgs[];
		
		sArgs = null;
		
		try
		{
			if(lEndTime > 0)
				lEndTime += System.currentTimeMillis(); // The lEndTime is passed in as a relative time. Convert to an actual time to compare to.
			
			String sWhere = null;
					
			if(bOnlyZerosValues == true)
			{
				sWhere = "hasHistory=?";
				sArgs = new String[1];
				sArgs[0] = Integer.toString(0);
			}
			
			Cursor cursorContacts = getContacts(sIDs, sWhere, sArgs);
			if(cursorContacts != null)
			{
				Log.d("ClSqlDatabase", "updateAllContactsHasHistory() START (" + bOnlyZerosValues + ", " + cursorContacts.getCount() + " records)");
				
				beginTransaction();
				
				try
				{
					for(boolean bLoop = cursorContacts.moveToFirst(); bLoop; bLoop = cursorContacts.moveToNext())
					{
						// The time is checked before each record, so a single slow record can
						// still run past the limit.
						if(lEndTime <= 0 || System.currentTimeMillis() <= lEndTime)
						{
						
							i++;
							
							if(i % 10 == 0)
								Log.d("ClSqlDatabase", "updateAllContactsHasHistory() on record " + i);
								
							lID  = cursorContacts.getLong(0);
							values.put("hasHistory", Record.hasHistory(mContext, lID));
							updateContact(lID, values);
							bSuccess = true;
						}
						else
						{
							Log.d("ClSqlDatabase", "updateAllContactsHasHistory() - Ending early, taking too long, timeout passed");
							break;
						}
						
					}
					
				}
				catch (Exception e)
				{
					Log.e("ClSqlDatabase", "updateAllContactsHasHistory()", e);
				}
				
				// Commits if at least one contact was updated, even when an exception ended the
				// loop early; otherwise cancels.
				if(bSuccess)
					endTransaction();
				else
					cancelTransaction();
					
				cursorContacts.close();
				Log.d("ClSqlDatabase", "updateAllContactsHasHistory() DONE");
				
			}
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "updateAllContactsHasHistory()", e);
		}

		return i;
	}
	
	/**
	 * Sets hasNote to 1 for contacts with notes and 2 for empty or null notes; the two conditions
	 * together cover every row.
	 */
	protected void clearContactHasNote()
	{
		ContentValues values = new ContentValues();
				
		try
		{
			values.clear();
			values.put("hasNote", Integer.valueOf(1));
			mySqlDatabaseHelper.update("contacts", values, "length(notes)>0",  null);
			values.clear();
			values.put("hasNote", Integer.valueOf(2));
			mySqlDatabaseHelper.update("contacts", values, "length(notes)=0 OR notes ISNULL",  null);
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "clearContactHasNote()", e);
		}
			
		return;
	}		

	/**
	 * After this reset, updateAllContactsHasHistory(true) visits every contact again.
	 */
	protected void clearContactHasHistory()
	{
		ContentValues values = new ContentValues();
				
		try
		{
			values.clear();
			values.put("hasHistory", Integer.valueOf(0));
			mySqlDatabaseHelper.update("contacts", values, null,  null);
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "clearContactHasHistory()", e);
		}
			
		return;
	}

	protected void updateOldTaskRecStartDate()
	{
		String[] sWhereArgs = {"0"};
		
		// Only recurring tasks (non-empty rrule) whose recurrenceStartDate is 0 take their
		// startTimestamp.
		mySqlDatabaseHelper.execSQL("UPDATE tasks SET recurrenceStartDate=startTimestamp WHERE recurrenceStartDate=? AND length(rrule)>0 ",
				sWhereArgs);
		
		return;
	}
	
	/**
	 * Column 0 of each field list is skipped. Every missing column is logged rather than stopping
	 * at the first. Returns true if any is missing.
	 */
	protected boolean isAnyFieldMissing()
	{
		int                     i          = 0;
		Hashtable<String, Boolean> hashFields = null;
		boolean bFound     = false;
		
		Log.d("ClSqlDatabase", "isAnyFieldMissing() START");
		
		hashFields = this.buildFieldMap("contacts");			
		for(i=1; i < CL_Tables.ClxContacts.CONTACT_FIELDS_ALL.length; i++)
		{
			if(this.isField(hashFields, CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Contact missing: " + CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[i]);
				bFound = true;
			}
		}
		
		hashFields = buildFieldMap("calendar");
		for(i=1; i < CL_Tables.Events.EVENTS_FIELDS_ALL.length; i++)
		{
			if(isField(hashFields, CL_Tables.Events.EVENTS_FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Event missing: " + CL_Tables.Events.EVENTS_FIELDS_ALL[i]);
				bFound = true;
			}
		}
		
		hashFields = buildFieldMap("tasks");
		for(i=1; i < CL_Tables.Tasks.TASKS_FIELDS_ALL.length; i++)
		{
			if(isField(hashFields, CL_Tables.Tasks.TASKS_FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Task missing: " + CL_Tables.Tasks.TASKS_FIELDS_ALL[i]);
				bFound = true;
			}
		}
		
		hashFields = buildFieldMap("memos");
		for(i=1; i < CL_Tables.Memos.MEMOS_FIELDS_ALL.length; i++)
		{
			if(isField(hashFields, CL_Tables.Memos.MEMOS_FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Memo missing: " + CL_Tables.Memos.MEMOS_FIELDS_ALL[i]);
				bFound = true;
			}
		}

		hashFields = buildFieldMap("expenses");
		for(i=1; i < Expenses.EXPENSE_FIELDS_ALL.length; i++)
		{
			if(isField(hashFields, Expenses.EXPENSE_FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Expense missing: " + Expenses.EXPENSE_FIELDS_ALL[i]);
				bFound = true;
			}
		}

		hashFields = buildFieldMap("history");
		for(i=1; i < History.FIELDS_ALL.length; i++)
		{
			if(isField(hashFields, History.FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field History missing: " + History.FIELDS_ALL[i]);
				bFound = true;
			}
		}
		
		hashFields = buildFieldMap("attachments");
		for(i=1; i < CL_Tables.Attachment.FIELDS_ALL.length; i++)
		{
			if(isField(hashFields, CL_Tables.Attachment.FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Attachment missing: " + CL_Tables.Attachment.FIELDS_ALL[i]);
				bFound = true;
			}
		}
		
		hashFields = buildFieldMap("priorityStrings");
		for(i=1; i < PriorityStrings.FIELDS_ALL.length; i++)
		{
			if(isField(hashFields, PriorityStrings.FIELDS_ALL[i]) == false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field PriorityString missing: " + PriorityStrings.FIELDS_ALL[i]);
				bFound = true;
			}
		}
		
		Log.d("ClSqlDatabase", "isAnyFieldMissing() END (" + bFound + ")");
		
		return bFound;
	}
	
	protected void fixHistoryCategories()
	{
		String sCats = null;
		
		String[] whereArgs = {";%;"};
		
		try
		{
			// Picks rows that have a multiCategory but an empty category, or whose multiCategory
			// does not both start and end with ';'.
			Cursor cursor = History.getHistory(History.FIELDS_ALL, 
					"(length(category)<=0 OR multiCategory NOT LIKE ?) AND length(multiCategory)>0", whereArgs, null);
			if(cursor != null)
			{
				for(boolean bLoop = cursor.moveToFirst(); bLoop; bLoop = cursor.moveToNext())
				{
					// Column 3 is read as the multiCategory list.
					sCats = cursor.getString(3);
					if(sCats != null && sCats.length() > 0)
					{
						ContentValues contentValues = new ContentValues();
						sCats = CL_Tables.Categories.getNormalizedCategoryList(sCats);
						contentValues.put("multiCategory", sCats);
						// category always becomes the first entry of the normalized list, so the
						// two fields agree.
						contentValues.put("category", CL_Tables.Categories.getFirstCategory(sCats));
						
						History.update(cursor.getLong(0), contentValues);
					}
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "fixHistoryCategories()", e);
		}
		
		return;
	}
	
	/** Returns an ArrayList of CategoryInfo for all categories that are not currently in use.*/
	public ArrayList<CategoryInfo> getUnusedCategories()
	{
		ArrayList<CategoryInfo>         alsUnusedCategories = new ArrayList<CategoryInfo>();
		String                          asTables[]           = {"contacts", "calendar", "tasks", 
				                                                "memos", "history", "expenses"};
		Hashtable<String, CategoryInfo> hashTable            = null;				
		int                             i                    = 0;
		int                             iMax                 = 0;
		ArrayList<String>               alsCategoriesUsed    = null;
		
		try
		{
			hashTable = this.getCategoryListMap(0, true, false);
			for(String sSelectedCategories:asTables)
			{				
				alsCategoriesUsed = this.getCategoriesInTable(sSelectedCategories);
				for(i=0, iMax=alsCategoriesUsed.size(); i < iMax; i++)
				{
					// Check each category found in the table against the category list
					// that was found for all of the Categories
					if(hashTable.containsKey(alsCategoriesUsed.get(i).toUpperCase()))
					{
						// The category was found in the list so delete it
						hashTable.remove(alsCategoriesUsed.get(i).toUpperCase());
					}
					
				}				
			}
			
			for (Map.Entry<String, CategoryInfo> categoryEntry : hashTable.entrySet())
			{
				alsUnusedCategories.add(categoryEntry.getValue());
			}			
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "getUnusedCategories()", e);
		}

		Log.d("ClSqlDatabase", "getUnusedCategories() returning " + alsUnusedCategories.size() + " categories");
		
		return alsUnusedCategories;
	}
	
	
	/**
	 * For each all-day event with an alarm (alarmMins not -1), keeps the alarm at the same instant
	 * but measures it from local midnight of the event's UTC date. In a UTC-5 zone, local midnight
	 * is 300 minutes after UTC midnight, so 15 alarm minutes become 315.
	 */
	private void fixAlldayEventAlarms()
	{
		final String SZ_WHERE = "allDay=? AND alarmMins!=?";
		final String[] WHERE_ARGS = { "1", Integer.toString(-1)};
		
		long lNow       = 0;
		long lID        = 0;
		long lNewMins   = 0;
		long lMins      = 0;
		long lCurrentAlarmTime = 0;
		ContentValues  contentValues = null;
		Cursor         cursorEvents  = null;
		long           lInstanceStart  = 0;
		Calendar calendarUtc = null;
		
		Calendar calendarNow = Calendar.getInstance();
		calendarUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		Log.d("ClSqlDatabase", "fixAlldayEventAlarms()");
		cursorEvents = getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, SZ_WHERE, WHERE_ARGS, null);
		if(cursorEvents != null)
		{
			for(boolean bEvent = cursorEvents.moveToFirst(); bEvent; bEvent = cursorEvents.moveToNext())
			{
				lID       = cursorEvents.getLong(0);
				lMins     = cursorEvents.getLong(6);
				
				lInstanceStart = cursorEvents.getLong(3);
				// calendarNow first holds the current alarm instant, then is reused below as the
				// local midnight.
				calendarNow.setTimeInMillis(Utility.verifyUntimedDateInUTC(lInstanceStart) - lMins * (1000 * 60));
				lCurrentAlarmTime = calendarNow.getTimeInMillis();
				
				calendarUtc.setTimeInMillis(Utility.verifyUntimedDateInUTC(lInstanceStart));
				calendarNow.set(Calendar.YEAR, calendarUtc.get(Calendar.YEAR));
				calendarNow.set(Calendar.MONTH, calendarUtc.get(Calendar.MONTH));
				calendarNow.set(Calendar.DAY_OF_MONTH, calendarUtc.get(Calendar.DAY_OF_MONTH));
				calendarNow.set(Calendar.HOUR_OF_DAY, 0);
				calendarNow.set(Calendar.MINUTE, 0);
				calendarNow.set(Calendar.SECOND, 0);
				calendarNow.set(Calendar.MILLISECOND, 0);
				lNow = calendarNow.getTimeInMillis();
								
				// Both values are in milliseconds; dividing by 60000 gives minutes, and a local
				// midnight before UTC midnight gives fewer minutes than before.
				lNewMins  = (lNow - lCurrentAlarmTime)/(60 * 1000);
				
				contentValues = new ContentValues();
				contentValues.put("alarmMins", lNewMins);
				updateEvent(lID, contentValues);
			}
				
			cursorEvents.close();						
		}
		
		rebuildInternalEvents(mContext, false);
		
		return;
	}
	
	public void fixAddressLabels()
	{
		// Label codes used below: 0 none, 1 business, 2 home, 3 other.
		final int MAX_ADDRESSES = 3;
		
		ArrayList<String> listWhereArgs = new ArrayList<String>();
		ContentValues values = new ContentValues();
		Cursor cursor = null;
		int i;
		String sWhere = "";
		int iHasBusiness = 0;
		int iHasHome = 0;
		int iHasOther = 0;
		
		try
		{
			Log.d("ClSqlDatabase", "fixAddressLabels() START");
			
			// Find contacts with an address that has no label
			for(i = 1; i <= MAX_ADDRESSES; i++)
			{
				if(sWhere.length() > 0)
					sWhere += " OR ";
				sWhere += "(";
				
				sWhere += CL_Tables.ClxContacts.getAddressLabel(i) + "=? AND (";
				sWhere += "length(coalesce(" + CL_Tables.ClxContacts.getAddressFreeFormAddress(i) + ", \"\"))>0";					
				sWhere += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressCity(i) + ", \"\"))>0";
				sWhere += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressState(i) + ", \"\"))>0";
				sWhere += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressZipCode(i) + ", \"\"))>0";
				sWhere += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressCountry(i) + ", \"\"))>0";
				sWhere += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressStreetAddress(i) + ", \"\"))>0";
				sWhere += "))";
				
				listWhereArgs.add("0");
			}				
			
			cursor = getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, sWhere, listWhereArgs.toArray(new String[listWhereArgs.size()]));
			if(cursor != null)
			{
				beginTransaction();
				
				for(boolean bLoop = cursor.moveToFirst(); bLoop; bLoop = cursor.moveToNext())
				{
					iHasBusiness = 0;
					iHasHome = 0;
					iHasOther = 0;
												
					for(i = 1; i <= MAX_ADDRESSES; i++)
					{			
						switch(cursor.getInt(CL_Tables.ClxContacts.getAddressLabelCol(i)))
						{
						case 1:
							iHasBusiness = 1;
							break;
							
						case 2:
							iHasHome = 1;
							break;
							
						case 3:
							iHasOther = 1;
							break;
						}
					}
					
					values.clear();

					// Give each unlabeled address the first label not yet in use
					for(i = 1; i <= MAX_ADDRESSES; i++)
					{
						if(cursor.getInt(CL_Tables.ClxContacts.getAddressLabelCol(i)) == 0)
						{
							if(iHasHome == 0)
							{
								values.put(CL_Tables.ClxContacts.getAddressLabel(i), 2);
								iHasHome = 1;
							}
							else
							if(iHasBusiness == 0)
							{
								values.put(CL_Tables.ClxContacts.getAddressLabel(i), 1);
								iHasBusiness = 1;
							}
							else
							if(iHasOther == 0)
							{
								values.put(CL_Tables.ClxContacts.getAddressLabel(i), 3);
								iHasOther = 1;
							}
						}
					}
					
					if(values.size() > 0)
						this.updateContact(cursor.getLong(0), values);
				}
				
				
				endTransaction();
				// The count is every contact the query matched, including any left unchanged.
				Log.d("ClSqlDatabase", "fixAddressLabels() fixed " + cursor.getCount() + " contact records");
				
				cursor.close();
				cursor = null;
			}
			
			Log.d("ClSqlDatabase", "fixAddressLabels() END");
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "fixAddressLabels()", e);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor=null;
			}
		}
		
		return;
	}	

	/**
	 * Returns false if any of the three addresses has label 0 and a non-empty free-form address;
	 * other address parts are not checked here. A null cursor counts as valid.
	 */
	public boolean isAddressLabelsValid(Cursor cursor)
	{
		int i = 0;
		boolean bValid = true;
		String sFreeformAddress = null;
		
		if(cursor != null)
		{
			for(i = 1; i <= 3; i++)
			{
				sFreeformAddress = cursor.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(i));
				if(cursor.getLong(CL_Tables.ClxContacts.getAddressLabelCol(i)) == 0L && 
						sFreeformAddress != null && sFreeformAddress.length() > 0)
				{
					bValid = false;
					break;
				}
			}
		}
		
		return bValid;
	}	
	
	/**
	 * Adds up running CRC32 values of every non-null field, leaving out ids, modified times,
	 * version, instance dates and alarmMins, so two records that differ only in those fields give
	 * the same number. An empty ContentValues gives 0.
	 */
	public static long calculateCRC(ContentValues contentValues)
	{
		String    sFieldName = null;  
		String    sFieldVal  = null;
		CRC32 crc32  = new CRC32();
		long lCRC = 0;
		
		for(Map.Entry<String, Object> valueEntry : contentValues.valueSet())
		{
			sFieldName = valueEntry.getKey();
			sFieldVal  = contentValues.getAsString(sFieldName);
			
			if(sFieldName != null && sFieldVal != null)
			{
				if(sFieldName.equalsIgnoreCase("autoid") == false &&
				   sFieldName.equalsIgnoreCase("id") == false && 
				   sFieldName.equalsIgnoreCase("modifiedPC") == false &&
				   sFieldName.equalsIgnoreCase("modifiedHH") == false &&
				   sFieldName.equalsIgnoreCase("externalId") == false &&
				   sFieldName.equalsIgnoreCase("version") == false &&
				   sFieldName.equalsIgnoreCase("lastInstanceDate") == false &&
				   sFieldName.equalsIgnoreCase("firstInstanceDate") == false &&
				   sFieldName.equalsIgnoreCase("alarmMins") == false)
				{
					// The CRC32 is never reset, so each term added is the checksum of every value
					// fed in so far, and the total depends on the order valueSet() returns the
					// fields.
					crc32.update(sFieldVal.getBytes());				
	
					lCRC += crc32.getValue();
				}
			}
						
		}
		
		return lCRC;
	}
	
	public ArrayList<String> getContactUserLabels()
	{
		ArrayList<String> userFieldList = new ArrayList<String>();
		
		// Starts with nine default labels, positions 0 to 8, each made from the user_field string
		// and its index.
		for (int i = 0; i < 9; i++)
		{
			String userFieldName = Utility.getString(mContext.getString(R.string.user_field), Integer.toString(i));
			userFieldList.add(userFieldName);
		}
		
		Cursor userFieldCursor = getUserfields();
		
		if(userFieldCursor != null)
		{
			for(boolean hasRecord = userFieldCursor.moveToFirst(); hasRecord; hasRecord = userFieldCursor.moveToNext())
			{
				String fieldName = userFieldCursor.getString(1);
				// Column 2 holds a 1-based position and column 1 the label name.
				int index = userFieldCursor.getInt(2) - 1;
				if (index >= 0 && index <= 9)
				{
					userFieldList.set(index, fieldName);
				}
			}
			userFieldCursor.close();
		}
		
		return userFieldList;
	}
	
	/**
	 * Returns null if either the label or the value is null or empty.
	 */
	private static String fieldToDisplayString(String fieldLabel, String fieldValue)
	{
		String displayString = null;
		
		if(fieldValue != null && fieldValue.length() > 0 && fieldLabel != null && fieldLabel.length() > 0)
		{
			displayString = fieldValue;
			
			// CRLF is folded first so it becomes one break and so one double space. "a\r\nb" with
			// label "Note" gives "Note: a  b", not four spaces.
			displayString = displayString.replace("\r\n", "\r");
			displayString = displayString.replace("\r", "\n");
			displayString = displayString.replace("\n", "  "); // Line breaks become double spaces
			
			displayString = fieldLabel + ": " + displayString;
		}
		
		return displayString;
	}
}
