package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The maps here are keyed by Long record ids, so the lint suggestion to use SparseArray is
 * suppressed.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
	private Context					mContext						= null;
	
	/**
	 * One group of records found to be duplicates of each other. DuplicateIds lists every member,
	 * with the master first. The other ids are merged into the master and then deleted.
	 */
	public static class DuplicateRecord
	{
		public int			Type			= 0;	// 3=Task / 4=Memo / 6=Expense / 7=History / 8=Category
		public ArrayList<Long> DuplicateIds	= null;
	}
	
	/**
	 * Merges each group into its master, then deletes the merged duplicates. Work is committed in
	 * batches of about 100 changes. When the Android calendar is synced, the change is mirrored
	 * there as well.
	 */
	protected void mergeDuplicateEvents(ArrayList<DuplicateRecord> DuplicateRecords, DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<Long>	deletedRecords		= new ArrayList<Long>();
		ArrayList<Long>	calSyncDeletedDel	= new ArrayList<Long>();
		
		CalendarSync	calSync	= null;
		if (App.getPrefLong("syncAndroidCalendarToPC", 0L) == 1L) {
			// Android calendar is synced, so merged records must be reflected there as well.
			calSync	= new CalendarSync(mContext, null);
		}
		
		beginTransaction();
		
		int nTransakting 	= 0;
		if (DuplicateRecords != null && DuplicateRecords.size() > 0) {
			int nCount	= DuplicateRecords.size();
			for (int i = 0; i < nCount; i++) {
				// The percentage is taken before group i is handled, so the first group reports 0
				// and the last reports under 100. If the callback cancels, the loop stops, but the
				// duplicates already merged are still deleted and committed below.
				if (inProgress != null && !inProgress.onProgress(null, (i * 100) / nCount, 0, 0)) {
					break;
				}
				
				DuplicateRecord	dupRecord	= DuplicateRecords.get(i);
				// The first id of each group is the master that survives. Groups built by the
				// findDuplicate methods always hold at least two ids, so get(0) exists and there
				// is at least one duplicate to fold in.
				long			masterRec	= dupRecord.DuplicateIds.get(0);
				
				Cursor 	cursor = getEvent(masterRec);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Step through any of the dups we need to merge.
						for (long dupId : dupRecord.DuplicateIds) {
							if (dupId == masterRec)
								continue;
							
							Cursor 	dupCursor = getEvent(dupId);
							if (dupCursor != null) {
								if (dupCursor.moveToFirst()) {
									// A duplicate is queued for deletion only when the merge
									// updated the master row. If the update fails, the duplicate
									// is kept, so no data is lost.
									if (mergeEvent(masterRec, cursor, dupCursor)) {
										deletedRecords.add(dupId);
										
										if (calSync != null) {
											// Sync the master to its android record and remember the duplicate's android record for removal.
											String recId1 = cursor.getString(15);
											String recId2 = dupCursor.getString(15);
											// The Android side is touched only when both records
											// have a value in column 15, which is parsed as a
											// number. The master's Android record is updated now.
											// The duplicate's Android record is removed only after
											// all local deletions.
											if (recId1 != null && recId1.length() > 0 && recId2 != null && recId2.length() > 0) {
												calSync.syncRecordToAndroidDB(masterRec, Long.parseLong(recId1));
												calSyncDeletedDel.add(Long.parseLong(recId2));
											}
										}
										// For events, only successful merges count toward the
										// batch limit. The other merge methods count every
										// duplicate they read.
										nTransakting++;
									}
								}
								dupCursor.close();
							}
						}
					}
					cursor.close();
				}
				
				// The batch limit is checked only after a whole group is done, so one large group
				// can go past it. For example, a group of 250 duplicates is merged in a single
				// transaction of 250 changes before the first commit.
				if (nTransakting >= 100) {
					// Commit current records and start another transaction.
					endTransaction();
					beginTransaction();
					// This runs only at batch boundaries in the merge phase, to ask for memory
					// from closed cursors to be reclaimed.
					System.gc();
					nTransakting = 0;
				}
			}
		}
		
		// Delete all the records we merged.
		for (long delId : deletedRecords) {
			deleteEvent(delId);

			nTransakting++;
			if (nTransakting >= 100) {
				// Commit current records and start another transaction.
				endTransaction();
				beginTransaction();
				nTransakting = 0;
			}
		}
		
		// Android deletions happen after the local deletions, inside the last open transaction.
		// They do not count toward the batch limit.
		if (calSync != null) {
			for (long calSyncid : calSyncDeletedDel) {
				calSync.deleteRecord(calSyncid);
			}
		}

		// This commits the remaining changes, and it also runs when progress was cancelled.
		endTransaction();

		if (inProgress != null) {
			inProgress.onComplete();
		}
	}
	
	/**
	 * Merge the duplicate record into the master record.
	 * masterRecord will already be open to master record.
	 * dupRecord will already be open to duplicate record.
	 * @param masterId
	 * @param masterRecord
	 * @param dupRecord
	 */
	protected boolean mergeEvent(long masterId, Cursor masterRecord, Cursor dupRecord)
	{
		ContentValues	cv	= new ContentValues();
		
		// Leave these columns unchanged.
		for (int i = 0, nCount = CL_Tables.Events.EVENTS_FIELDS_ALL.length; i < nCount; i++) {
			// Columns are addressed by position in EVENTS_FIELDS_ALL. The cursors passed in must
			// therefore return columns in exactly that order, or values would land in the wrong
			// field. These positions are never copied from the duplicate.
			if (i == 0 ||
				i == 10 ||
				i == 33 ||
				i == 8 || 
				i == 7) 
			{
				continue;
			}
				
			String masterValue 	= masterRecord.getString(i);
			String dupValue		= dupRecord.getString(i);
			
			// At these positions both records' values are combined into one ";"-separated list
			// instead of choosing one value.
			if (i == 21 ||
				i == 22 ||
				i == 23) 
			{
				// Merge list values together.
				masterValue = CL_Tables.mergeList(masterRecord.getString(i), dupRecord.getString(i), ";");
				cv.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], masterValue);
			}
			else {
				// The master's value wins unless it is null or only whitespace. For example,
				// master " " and duplicate "x" gives "x". A whitespace-only master with a null
				// duplicate value writes null.
				if (masterValue == null || masterValue.trim().length() == 0) {
					masterValue = dupValue; // Set only getting filled in...
				}
				cv.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], masterValue);
			}
		}
		// Updating the modification times marks the merged master as changed, so it is picked up
		// by later syncs.
		cv.put("modifiedHH", System.currentTimeMillis());
		cv.put("modifiedForAndroid", System.currentTimeMillis());
		
		int nChanged = updateEvent(masterId, cv);
		// This returns true only when at least one row was updated. The caller uses that to decide
		// whether the duplicate may be deleted.
		return (nChanged > 0) ? true : false;
	}
	
	/**
	 * Scans every task and groups the ones the database reports as duplicates. Returns null
	 * instead of an empty list when nothing is found.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateTasks(DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<DuplicateRecord>	DuplicateRecords	= new ArrayList<DuplicateRecord>();
		String[]					fields	= new String[] 
		{	
				"_id", 				//0
				"subject", 			//1
				"startDate2", 		//2
				"startTimestamp", 	//3
				"note",   			//4
				"multiContactIds"	//5
		};  
		
		ArrayList<Long>	idDupList	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	mapIdToDupList	= new HashMap<Long, DuplicateRecord>();
		
		Cursor 	cursor = getTasks(fields, null, null, (String) null, (String) null);
		if (cursor != null) {
			int nCount 		= cursor.getCount();
			int nProgress	= 0;
			
			for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext()) {
				nProgress++;
				// The loop runs only when there is a row, so nCount is at least 1 here. For
				// example, with 200 rows the 50th row reports 25.
				if (inProgress != null && !inProgress.onProgress(null, (nProgress * 100) / nCount, 0, 0)) {
					// Stop current search and stop searching.
					break;
				}
				
				long recordidentifier	= cursor.getLong(0);
				// An id that already belongs to a group is skipped. This way each group is built
				// once, and no id ends up in two groups.
				if (!mapIdToDupList.containsKey(recordidentifier)) {
					idDupList.clear();
					
					// Call dal function to find duplicates.
					long[] dupList = findDuplicateTasks(cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5));
					// A result with fewer than two ids means the record has no duplicate, so it
					// forms no group.
					if (dupList != null && dupList.length >= 2) {
						for (long dup : dupList) {
							idDupList.add(dup);
						}
					}
					
					if (idDupList.size() > 0) {
						DuplicateRecord record		= new DuplicateRecord();
						record.Type					= 3;
						record.DuplicateIds			= idDupList;
						
						idDupList = new ArrayList<Long>(); // Allocate a new instance so we can reuse idDupList and not have to worry about clearing it.
						
						DuplicateRecords.add(record);
						
						// Every returned id is mapped, including the current one. Later rows of
						// the same group are skipped at the containsKey check.
						for (long dup : dupList) {
							mapIdToDupList.put(dup, record);
						}
					}
				}
			}
			cursor.close();
		}
		
		// Callers get null for "no duplicates". The merge methods accept null and do nothing.
		if (DuplicateRecords.size() == 0) {
			DuplicateRecords = null;
		}

		// onComplete is called even after a cancel, so the caller always gets a completion signal.
		if (inProgress != null) {
			inProgress.onComplete();
		}

		return DuplicateRecords;
	}
	
	/**
	 * Same flow as mergeDuplicateEvents, without the Android calendar step.
	 */
	protected void mergeDuplicateTasks(ArrayList<DuplicateRecord> DuplicateRecords, DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<Long>	deletedRecords		= new ArrayList<Long>();
		
		beginTransaction();
		
		int nTransakting 	= 0;
		if (DuplicateRecords != null && DuplicateRecords.size() > 0) {
			int nCount	= DuplicateRecords.size();
			for (int i = 0; i < nCount; i++) {
				if (inProgress != null && !inProgress.onProgress(null, (i * 100) / nCount, 0, 0)) {
					break;
				}
				
				DuplicateRecord	dupRecord	= DuplicateRecords.get(i);
				long			masterRec	= dupRecord.DuplicateIds.get(0);
				
				Cursor 	cursor = getTask(masterRec);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Step through any of the dups we need to merge.
						for (long dupId : dupRecord.DuplicateIds) {
							if (dupId == masterRec)
								continue;
							
							Cursor 	dupCursor = getTask(dupId);
							if (dupCursor != null) {
								if (dupCursor.moveToFirst()) {
									if (mergeTask(masterRec, cursor, dupCursor)) {
										deletedRecords.add(dupId);
									}
									// Every duplicate read counts toward the batch limit, whether
									// or not its merge succeeded.
									nTransakting++;
								}
								dupCursor.close();
							}
						}
					}
					cursor.close();
				}
				
				if (nTransakting >= 100) {
					// Commit current records and start another transaction.
					endTransaction();
					beginTransaction();
					System.gc();
					nTransakting = 0;
				}
			}
		}
		
		// Delete all the records we merged.
		for (long delId : deletedRecords) {
			deleteTask(delId);

			nTransakting++;
			if (nTransakting >= 100) {
				// Commit current records and start another transaction.
				endTransaction();
				beginTransaction();
				nTransakting = 0;
			}
		}
		
		endTransaction();
		
		if (inProgress != null) {
			inProgress.onComplete();
		}
	}
	
	/**
	 * Merge the duplicate record into the master record.
	 * masterRecord will already be open to master record.
	 * dupRecord will already be open to duplicate record.
	 * @param masterId
	 * @param masterRecord
	 * @param dupRecord
	 */
	protected boolean mergeTask(long masterId, Cursor masterRecord, Cursor dupRecord)
	{
		ContentValues	cv	= new ContentValues();
		
		// Leave these columns unchanged.
		for (int i = 0, nCount = CL_Tables.Tasks.TASKS_FIELDS_ALL.length; i < nCount; i++) {
			if (i == 0 ||
				i == 18 ||
				i == 19) 
			{
				continue;
			}
				
			String masterValue 	= masterRecord.getString(i);
			String dupValue		= dupRecord.getString(i);
			
			if (i == 9 ||
				i == 15 ||
				i == 16) 
			{
				// Merge list values together.
				masterValue = CL_Tables.mergeList(masterRecord.getString(i), dupRecord.getString(i), ";");
				cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[i], masterValue);
			}
			else {
				if (masterValue == null || masterValue.trim().length() == 0) {
					masterValue = dupValue; // Set only getting filled in...
				}
				cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[i], masterValue);
			}
		}
		cv.put("modifiedHH", System.currentTimeMillis());
		
		int nChanged = updateTask(masterId, cv);
		return (nChanged > 0) ? true : false;
	}
	
	/**
	 * Same scan as findDuplicateTasks, with memos matched on note, subject and newnote.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateMemos(DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<DuplicateRecord>	DuplicateRecords	= new ArrayList<DuplicateRecord>();
		String[]					fields	= new String[] 
		{	
				"_id", 			//0
				"note", 		//1
				"subject", 		//2
				"newnote",   	//3
		};  
		
		ArrayList<Long>	idDupList	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	mapIdToDupList	= new HashMap<Long, DuplicateRecord>();
		Cursor 	cursor = getMemos(fields, null, null, (String) null, (String) null);
		if (cursor != null) {
			int nCount 		= cursor.getCount();
			int nProgress	= 0;
			
			for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext()) {
				nProgress++;
				if (inProgress != null && !inProgress.onProgress(null, (nProgress * 100) / nCount, 0, 0)) {
					// Stop current search and stop searching.
					break;
				}
				
				long recordidentifier	= cursor.getLong(0);
				if (!mapIdToDupList.containsKey(recordidentifier)) {
					idDupList.clear();
					
					// Call dal function to find duplicates.
					long[] dupList = findDuplicateMemos(cursor.getString(1), cursor.getString(2), cursor.getString(3));
					if (dupList != null && dupList.length >= 2) {
						for (long dup : dupList) {
							idDupList.add(dup);
						}
					}
					
					if (idDupList.size() > 0) {
						DuplicateRecord record		= new DuplicateRecord();
						record.Type					= 4;
						record.DuplicateIds			= idDupList;
						
						idDupList = new ArrayList<Long>(); // Allocate a new instance so we can reuse idDupList and not have to worry about clearing it.
						
						DuplicateRecords.add(record);
						
						for (long dup : dupList) {
							mapIdToDupList.put(dup, record);
						}
					}
				}
			}
			cursor.close();
		}
		
		if (DuplicateRecords.size() == 0) {
			DuplicateRecords = null;
		}

		if (inProgress != null) {
			inProgress.onComplete();
		}

		return DuplicateRecords;
	}
	
	/**
	 * Same flow as mergeDuplicateTasks. Any exception is logged instead of thrown, and onComplete
	 * is still called afterward.
	 */
	protected void mergeDuplicateMemos(ArrayList<DuplicateRecord> DuplicateRecords, DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<Long>	deletedRecords		= new ArrayList<Long>();
		
		try {
			beginTransaction();
			
			int nTransacting 	= 0;
			if (DuplicateRecords != null && DuplicateRecords.size() > 0) {
				int nCount	= DuplicateRecords.size();
				for (int i = 0; i < nCount; i++) {
					if (inProgress != null && !inProgress.onProgress(null, (i * 100) / nCount, 0, 0)) {
						break;
					}
					
					DuplicateRecord	dupRecord	= DuplicateRecords.get(i);
					long			masterRec	= dupRecord.DuplicateIds.get(0);
					
					Cursor 	cursor = getMemo(masterRec);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// Step through any of the dups we need to merge.
							for (long dupId : dupRecord.DuplicateIds) {
								if (dupId == masterRec)
									continue;
								
								Cursor 	dupCursor = getMemo(dupId);
								if (dupCursor != null) {
									if (dupCursor.moveToFirst()) {
										if (mergeMemo(masterRec, cursor, dupCursor)) {
											deletedRecords.add(dupId);
										}
										nTransacting++;
									}
									dupCursor.close();
								}
							}
						}
						cursor.close();
					}
					
					if (nTransacting >= 100) {
						// Commit current records and start another transaction.
						endTransaction();
						beginTransaction();
						System.gc();
						nTransacting = 0;
					}
				}
			}
			
			// Delete all the records we merged.
			for (long delId : deletedRecords) {
				deleteMemo(delId);
	
				nTransacting++;
				if (nTransacting >= 100) {
					// Commit current records and start another transaction.
					endTransaction();
					beginTransaction();
					nTransacting = 0;
				}
			}
			
			endTransaction();
		}
		catch (Exception ex) {
			Log.e("ClSqlDatabase", "mergeDuplicateMemos()", ex);
		}
		
		if (inProgress != null) {
			inProgress.onComplete();
		}
	}
	
	/**
	 * Merge the duplicate record into the master record.
	 * masterRecord will already be open to master record.
	 * dupRecord will already be open to duplicate record.
	 * @param masterId
	 * @param masterRecord
	 * @param dupRecord
	 */
	protected boolean mergeMemo(long masterId, Cursor masterRecord, Cursor dupRecord)
	{
		ContentValues	cv	= new ContentValues();
		
		// Leave these columns unchanged.
		for (int i = 0, nCount = CL_Tables.Memos.MEMOS_FIELDS_ALL.length; i < nCount; i++) {
			if (i == 0 ||
				i == 7 ||
				i == 8) 
			{
				continue;
			}
				
			String masterValue 	= masterRecord.getString(i);
			String dupValue		= dupRecord.getString(i);
			
			if (i == 4 ||
				i == 10 ||
				i == 11) 
			{
				// Merge list values together.
				masterValue = CL_Tables.mergeList(masterRecord.getString(i), dupRecord.getString(i), ";");
				cv.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[i], masterValue);
			}
			else {
				if (masterValue == null || masterValue.trim().length() == 0) {
					masterValue = dupValue; // Set only getting filled in...
				}
				cv.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[i], masterValue);
			}
		}
		cv.put("modifiedHH", System.currentTimeMillis());
		
		int nChanged = updateMemo(masterId, cv);
		return (nChanged > 0) ? true : false;
	}
	
	/**
	 * Same scan as findDuplicateTasks, with expenses matched on vendor, amount and note.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateExpenses(DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<DuplicateRecord>	DuplicateRecords	= new ArrayList<DuplicateRecord>();
		String[]					fields	= new String[] 
		{	
				"_id", 			//0
				"vendor", 		//1
				"amount", 		//2
				"note",   		//3
		};  
		
		ArrayList<Long>	idDupList	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	mapIdToDupList	= new HashMap<Long, DuplicateRecord>();
		
		Cursor 	cursor = getExpenses(fields, null, null, (String) null);
		if (cursor != null) {
			int nCount 		= cursor.getCount();
			int nProgress	= 0;
			
			for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext()) {
				nProgress++;
				if (inProgress != null && !inProgress.onProgress(null, (nProgress * 100) / nCount, 0, 0)) {
					// Stop current search and stop searching.
					break;
				}
				
				long recordidentifier	= cursor.getLong(0);
				if (!mapIdToDupList.containsKey(recordidentifier)) {
					idDupList.clear();
					
					// Call dal function to find duplicates.
					long[] dupList = findDuplicateExpenses(cursor.getString(1), cursor.getLong(2), cursor.getString(3));
					if (dupList != null && dupList.length >= 2) {
						for (long dup : dupList) {
							idDupList.add(dup);
						}
					}
					
					if (idDupList.size() > 0) {
						DuplicateRecord record		= new DuplicateRecord();
						record.Type					= 6;
						record.DuplicateIds			= idDupList;
						
						idDupList = new ArrayList<Long>(); // Allocate a new instance so we can reuse idDupList and not have to worry about clearing it.
						
						DuplicateRecords.add(record);
						
						for (long dup : dupList) {
							mapIdToDupList.put(dup, record);
						}
					}
				}
			}
			cursor.close();
		}
		
		if (DuplicateRecords.size() == 0) {
			DuplicateRecords = null;
		}

		if (inProgress != null) {
			inProgress.onComplete();
		}

		return DuplicateRecords;
	}
	
	protected void mergeDuplicateExpenses(ArrayList<DuplicateRecord> DuplicateRecords, DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<Long>	deletedRecords		= new ArrayList<Long>();
		
		beginTransaction();
		
		int nTransakting 	= 0;
		if (DuplicateRecords != null && DuplicateRecords.size() > 0) {
			int nCount	= DuplicateRecords.size();
			for (int i = 0; i < nCount; i++) {
				if (inProgress != null && !inProgress.onProgress(null, (i * 100) / nCount, 0, 0)) {
					break;
				}
				
				DuplicateRecord	dupRecord	= DuplicateRecords.get(i);
				long			masterRec	= dupRecord.DuplicateIds.get(0);
				
				Cursor 	cursor = getExpense(masterRec);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Step through any of the dups we need to merge.
						for (long dupId : dupRecord.DuplicateIds) {
							if (dupId == masterRec)
								continue;
							
							Cursor 	dupCursor = getExpense(dupId);
							if (dupCursor != null) {
								if (dupCursor.moveToFirst()) {
									if (mergeExpense(masterRec, cursor, dupCursor)) {
										deletedRecords.add(dupId);
									}
									nTransakting++;
								}
								dupCursor.close();
							}
						}
					}
					cursor.close();
				}
				
				if (nTransakting >= 100) {
					// Commit current records and start another transaction.
					endTransaction();
					beginTransaction();
					System.gc();
					nTransakting = 0;
				}
			}
		}
		
		// Delete all the records we merged.
		for (long delId : deletedRecords) {
			deleteExpense(delId);

			nTransakting++;
			if (nTransakting >= 100) {
				// Commit current records and start another transaction.
				endTransaction();
				beginTransaction();
				nTransakting = 0;
			}
		}
		
		endTransaction();
		
		if (inProgress != null) {
			inProgress.onComplete();
		}
	}
	
	/**
	 * Merge the duplicate record into the master record.
	 * masterRecord will already be open to master record.
	 * dupRecord will already be open to duplicate record.
	 * @param masterId
	 * @param masterRecord
	 * @param dupRecord
	 */
	protected boolean mergeExpense(long masterId, Cursor masterRecord, Cursor dupRecord)
	{
		ContentValues	cv	= new ContentValues();
		
		// Leave these columns unchanged.
		for (int i = 0, nCount = Expenses.EXPENSE_FIELDS_ALL.length; i < nCount; i++) {
			if (i == 0 ||
				i == 4 ||
				i == 3) 
			{
				continue;
			}
				
			String masterValue 	= masterRecord.getString(i);
			String dupValue		= dupRecord.getString(i);
			
			if (i == 2 ||
				i == 14 ||
				i == 15) 
			{
				// Merge list values together.
				masterValue = CL_Tables.mergeList(masterRecord.getString(i), dupRecord.getString(i), ";");
				cv.put(Expenses.EXPENSE_FIELDS_ALL[i], masterValue);
			}
			else {
				if (masterValue == null || masterValue.trim().length() == 0) {
					masterValue = dupValue; // Set only getting filled in...
				}
				cv.put(Expenses.EXPENSE_FIELDS_ALL[i], masterValue);
			}
		}
		cv.put("modifiedHH", System.currentTimeMillis());
		
		int nChanged = updateExpense(masterId, cv);
		return (nChanged > 0) ? true : false;
	}
	
	/**
	 * Same scan as findDuplicateTasks, with history entries matched on subject, timestamp and
	 * note.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateHistories(DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<DuplicateRecord>	DuplicateRecords	= new ArrayList<DuplicateRecord>();
		String[]					fields	= new String[] 
		{	
				"_id", 			//0
				"subject", 		//1
				"timeStamp",	//2
				"note",   		//3
		};  
		
		ArrayList<Long>	idDupList	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	mapIdToDupList	= new HashMap<Long, DuplicateRecord>();
		
		Cursor 	cursor = History.getHistory(fields, null, null, (String) null);
		if (cursor != null) {
			int nCount 		= cursor.getCount();
			int nProgress	= 0;
			
			for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext()) {
				nProgress++;
				if (inProgress != null && !inProgress.onProgress(null, (nProgress * 100) / nCount, 0, 0)) {
					// Stop current search and stop searching.
					break;
				}
				
				long recordidentifier	= cursor.getLong(0);
				if (!mapIdToDupList.containsKey(recordidentifier)) {
					idDupList.clear();
					
					// Call dal function to find duplicates.
					long[] dupList = findDuplicateHistories(cursor.getString(1), cursor.getLong(2), cursor.getString(3));
					if (dupList != null && dupList.length >= 2) {
						for (long dup : dupList) {
							idDupList.add(dup);
						}
					}
					
					if (idDupList.size() > 0) {
						DuplicateRecord record		= new DuplicateRecord();
						record.Type					= 7;
						record.DuplicateIds			= idDupList;
						
						idDupList = new ArrayList<Long>(); // Allocate a new instance so we can reuse idDupList and not have to worry about clearing it.
						
						DuplicateRecords.add(record);
						
						for (long dup : dupList) {
							mapIdToDupList.put(dup, record);
						}
					}
				}
			}
			cursor.close();
		}
		
		if (DuplicateRecords.size() == 0) {
			DuplicateRecords = null;
		}

		if (inProgress != null) {
			inProgress.onComplete();
		}

		return DuplicateRecords;
	}
	
	protected void mergeDuplicateHistories(ArrayList<DuplicateRecord> DuplicateRecords, DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<Long>	deletedRecords		= new ArrayList<Long>();
		
		beginTransaction();
		
		int nTransakting 	= 0;
		if (DuplicateRecords != null && DuplicateRecords.size() > 0) {
			int nCount	= DuplicateRecords.size();
			for (int i = 0; i < nCount; i++) {
				if (inProgress != null && !inProgress.onProgress(null, (i * 100) / nCount, 0, 0)) {
					break;
				}
				
				DuplicateRecord	dupRecord	= DuplicateRecords.get(i);
				long			masterRec	= dupRecord.DuplicateIds.get(0);
				
				Cursor 	cursor = History.getRecord(masterRec);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Step through any of the dups we need to merge.
						for (long dupId : dupRecord.DuplicateIds) {
							if (dupId == masterRec)
								continue;
							
							Cursor 	dupCursor = History.getRecord(dupId);
							if (dupCursor != null) {
								if (dupCursor.moveToFirst()) {
									if (mergeHistory(masterRec, cursor, dupCursor)) {
										deletedRecords.add(dupId);
									}
									nTransakting++;
								}
								dupCursor.close();
							}
						}
					}
					cursor.close();
				}
				
				if (nTransakting >= 100) {
					// Commit current records and start another transaction.
					endTransaction();
					beginTransaction();
					System.gc();
					nTransakting = 0;
				}
			}
		}
		
		// Delete all the records we merged.
		for (long delId : deletedRecords) {
			History.delete(delId);

			nTransakting++;
			if (nTransakting >= 100) {
				// Commit current records and start another transaction.
				endTransaction();
				beginTransaction();
				nTransakting = 0;
			}
		}
		
		endTransaction();
		
		if (inProgress != null) {
			inProgress.onComplete();
		}
	}
	
	/**
	 * Merge the duplicate record into the master record.
	 * masterRecord will already be open to master record.
	 * dupRecord will already be open to duplicate record.
	 * @param masterId
	 * @param masterRecord
	 * @param dupRecord
	 */
	protected boolean mergeHistory(long masterId, Cursor masterRecord, Cursor dupRecord)
	{
		ContentValues	cv	= new ContentValues();
		
		// Leave these columns unchanged.
		for (int i = 0, nCount = History.FIELDS_ALL.length; i < nCount; i++) {
			if (i == 0 ||
				i == 5 ||
				i == 4) 
			{
				continue;
			}
				
			String masterValue 	= masterRecord.getString(i);
			String dupValue		= dupRecord.getString(i);
			
			if (i == 3 ||
				i == 12 ||
				i == 13) 
			{
				// Merge list values together.
				masterValue = CL_Tables.mergeList(masterRecord.getString(i), dupRecord.getString(i), ";");
				cv.put(History.FIELDS_ALL[i], masterValue);
			}
			else {
				if (masterValue == null || masterValue.trim().length() == 0) {
					masterValue = dupValue; // Set only getting filled in...
				}
				cv.put(History.FIELDS_ALL[i], masterValue);
			}
		}
		cv.put("modifiedHH", System.currentTimeMillis());
		
		int nChanged = History.update(masterId, cv);
		return (nChanged > 0) ? true : false;
	}
	
	/**
	 * Same scan as findDuplicateTasks, with categories matched on the clxcategory value alone.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateCategories(DejaLink.GenericProgressCallback inProgress)
	{
		ArrayList<DuplicateRecord>	DuplicateRecords	= new ArrayList<DuplicateRecord>();
		String[]					fields	= new String[] 
		{	
				"_id", 			//0
				"clxcategory",	//1
		};  
		
		ArrayList<Long>					idDupList		= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	mapIdToDupList	= new HashMap<Long, DuplicateRecord>();
		
		Cursor 	cursor = getCategoryCursor(0, fields, null, null, null, false, false);
		if (cursor != null) {
			int nCount 		= cursor.getCount();
			int nProgress	= 0;
			
			for (boolean bRet = cursor.moveToFirst(); bRet; bRet = cursor.moveToNext()) {
				nProgress++;
				if (inProgress != null && !inProgress.onProgress(null, (nProgress * 100) / nCount, 0, 0)) {
					// Stop current search and stop searching.
					break;
				}
				
				long recordidentifier	= cursor.getLong(0);
				if (!mapIdToDupList.containsKey(recordidentifier)) {
					idDupList.clear();
					
					// Call dal function to find duplicates.
					long[] dupList = findDuplicateCategories(cursor.getString(1));
					if (dupList != null && dupList.length >= 2) {
						for (long dup : dupList) {
							idDupList.add(dup);
						}
					}
					
					if (idDupList.size() > 0) {
						DuplicateRecord record		= new DuplicateRecord();
						record.Type					= 8;
						record.DuplicateIds			= idDupList;
						
						idDupList = new ArrayList<Long>(); // Allocate a new instance so we can reuse idDupList and not have to worry about clearing it.
						
						DuplicateRecords.add(record);
						
						for (long dup : dupList) {
							mapIdToDupList.put(dup, record);
						}
					}
				}
			}
			cursor.close();
		}
		
		if (DuplicateRecords.size() == 0) {
			DuplicateRecords = null;
		}

		if (inProgress != null) {
			inProgress.onComplete();
		}

		return DuplicateRecords;
	}
}
