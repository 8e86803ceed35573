package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	/**
	 * Holds counts of added internal rows. Non-recurring is always total minus recurring.
	 */
	public static class BuildInternalTableResult
	{
		public int m_iTotalRecords = 0;
		public int m_iRecurringRecords = 0;
		public int m_iNonRecurringRecords = 0;
	}

	/**
	 * Build the internal database table from the specified cursor
	 */
	public BuildInternalTableResult buildInternalTableFromCursor(Cursor cursor, long minimumPastTimeStamp, long maximumFutureTimeStamp, boolean replace)
	{
		int iNumber = 0;
		int iTotalRecords = 0;
		int iRecurringRecords = 0;
		long lId = 0;
		boolean bEof = true;
		long lAlarmMins = 0;
		int iCount = 0;
		String sRRule = "";
		long lStartRecurring = 0;
		String sRecurringException = "";
		String sSubject = "";
		int iLastSave=0;
		BuildInternalTableResult result = new BuildInternalTableResult(); 
		// Tracks whether a transaction is open, so the block after the catch can end it when an
		// exception leaves it open.
		boolean bInTransaction = false;

		try
		{
			if(cursor != null)
			{
				iCount = cursor.getCount();
				Log.d("ClSqlDatabase", "buildInternalTable() found " + iCount + " records");
		
				beginTransaction();
				// Set right after beginTransaction so any failure from here on is covered by the
				// cleanup below.
				bInTransaction = true;

				Log.setLogStage(3);
				// On an empty cursor the loop is skipped, and the transaction opens and closes
				// with no writes.
				bEof = !cursor.moveToFirst();
				Log.setLogStage(4);
				iTotalRecords = iRecurringRecords = iNumber = iLastSave = 0;
		
				while(!bEof)
				{
					iNumber++;
					
					Log.setLogStage(5);
					lId = cursor.getLong(0);
					sRRule = trimString(cursor.getString(11));
					lStartRecurring = cursor.getLong(20);
					
					long startTimestampUTC		= cursor.getLong(3);
					long endTimestampUTC		= cursor.getLong(4);
					long allDay					= cursor.getLong(5);
					lAlarmMins					= cursor.getLong(6);
					String category2			= trimString(cursor.getString(2));
					long info					= cursor.getLong(9);
					String customDates			= trimString(cursor.getString(13));
					String exceptionDates		= trimString(cursor.getString(12));
					long recordType				= cursor.getLong(10);
					long firstInstanceDate		= cursor.getLong(26);
					long lastInstanceDate		= cursor.getLong(27);
					sRecurringException			= cursor.getString(13);
					sSubject					= cursor.getString(1);
					String sTZ					= cursor.getString(14);
					long lMinAlarmTime 			= cursor.getLong(53);
					int iLocalTime				= cursor.getInt(54);
					
					// Only the first nine records are logged by subject. The tenth logs a marker,
					// and after that only every twentieth record number is logged.
					if(iNumber < 10)
					{
						Log.d("ClSqlDatabase", "Record: " + sSubject + " (id = " + lId + ") RRule: " + sRRule);
					}
					else if(iNumber == 10)
					{
						Log.d("ClSqlDatabase", "Record: <...more...>");
					}
	
					if(iNumber % 20 == 0)
						Log.d("ClSqlDatabase", "On record #" + iNumber);
					
					// Rows with info equal to 1 are deleted from the internal table instead of
					// added, so they never count toward iTotalRecords.
					if(info == 1)
					{
						Log.setLogStage(5001);
						deleteInternalEvent_Master(lId);
					}
					else
					{
						Log.setLogStage(5002);

						ContentValues values = new ContentValues();
						values.put("id", lId);
						values.put("startTimestampUTC",	startTimestampUTC);
						values.put("endTimestampUTC", endTimestampUTC);
						values.put("allDay", allDay);
						values.put("alarmMins", lAlarmMins);
						values.put("clxcategory", category2);
						values.put("rrule", sRRule);
						values.put("exceptionDates", exceptionDates);
						values.put("customDates", customDates);
						values.put("recordType", recordType);
						values.put("startTimestampLocal", lStartRecurring);
						values.put("eventTZ", sTZ);
						values.put("firstInstanceDate", firstInstanceDate);
						values.put("lastInstanceDate", lastInstanceDate);
						values.put("customDates", sRecurringException);
						values.put("minAlarmTime", lMinAlarmTime);
						values.put("localTime", iLocalTime);
						values.put("subject", cursor.getString(1));
						values.put("clxcategory", cursor.getString(2));
						values.put("location", cursor.getString(18));
						values.put("rrule", cursor.getString(11));
						
						values.put("private", cursor.getString(24));
						values.put("multiContactNames", cursor.getString(23));
						values.put("multiCategory", cursor.getString(21));
						values.put("completed", cursor.getString(36));
						values.put("multiContactIds", cursor.getString(22));
						values.put("busyStatus", cursor.getString(37));
						values.put("lastSnooze", cursor.getString(32));
						values.put("lastSnoozeTime", cursor.getString(38));
						values.put("alarmTone", cursor.getString(41));
						
						// The return value is a count of internal rows, which can be zero when
						// nothing is added.
						int iAdded = addInternalEventFromContentValues(values, minimumPastTimeStamp, maximumFutureTimeStamp);
						iTotalRecords += iAdded;
						
						// A record counts as recurring only when its rule is not blank after
						// trimming. The recurring count uses the same added-row units as the
						// total.
						if(sRRule != null && sRRule.trim().length() > 0)
							iRecurringRecords += iAdded;
						
					}
					
					
					/* commit the transaction every 400 added records */
					if(iTotalRecords - iLastSave >= 400)
					{
						Log.d("ClSqlDatabase", "Saving transaction of " + iLastSave + " to " + iTotalRecords);
						
						Log.setLogStage(5003);
						endTransaction();

						beginTransaction();
						// Batches are counted in added rows, not cursor rows, so one batch can
						// pass 400. For example, at 395 a record adding 10 rows gives 405, which
						// commits and moves the next boundary to 805.
						iLastSave = iTotalRecords;
					}
					

					Log.setLogStage(5004);
					bEof = !cursor.moveToNext();
					Log.setLogStage(5005);
				}
				
				Log.setLogStage(6);
				cursor.close();
				Log.setLogStage(7);
				
				endTransaction();
				// Cleared so the cleanup after the catch does not end the transaction a second
				// time.
				bInTransaction = false;
				
				Log.setLogStage(8);
				Log.d("ClSqlDatabase", "buildInternalTableFromCursor() completed");
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "buildInternalTableFromCursor()", e);
		}
		
		// Reached with the flag set only when an exception was thrown after beginTransaction and
		// before the final endTransaction.
		if(bInTransaction == true)
		{
			Log.d("ClSqlDatabase", "Ending transaction");
			endTransaction();
		}
		
		result.m_iTotalRecords = iTotalRecords;
		// Derived from the two counters. For example, 500 added rows with 120 recurring gives 380
		// non-recurring.
		result.m_iNonRecurringRecords = iTotalRecords - iRecurringRecords;
		result.m_iRecurringRecords = iRecurringRecords;
		
		/* If more than one record came from the cursor the whole alarm table is rebuilt,
		 * otherwise only the alarm of the single record is added
		 */
		if(iTotalRecords > 0 && App.AlarmDB != null)
		{
			// iCount is the cursor's row count, not the number of rows added. So a single cursor
			// row that expands into many internal rows still takes the single-alarm path.
			if(iCount > 1)
			{
				// rebuild the entire alarm database
				App.AlarmDB.buildAlarmTable(this);
				App.AlarmDB.setNextAlarm();				
			}
			else
			{
				// we only handle a single addition so lets check if it has an alarm associated
				if(lAlarmMins != -1)
				{ 
					// lets add the last id that we added
					Cursor cursorInternalEventAlarm = getInternalEvent(getInternalEventId(lId), true);
					if(cursorInternalEventAlarm != null)
					{
						// The cursor is closed whether or not it has a row.
						if(cursorInternalEventAlarm.moveToFirst() == true)
						{
							App.AlarmDB.addInternalEventAlarm(cursorInternalEventAlarm);
						}
						
						cursorInternalEventAlarm.close();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Task variant of the build. It uses the same 400-row commit batches and cleanup, but has no
	 * delete branch and does not touch the alarm table.
	 */
	public BuildInternalTableResult buildInternalTableFromCursorTasks(Cursor cursor, long minimumPastTimeStamp, long maximumFutureTimeStamp, boolean replace)
	{
		int iNumber = 0;
		int iTotalRecords = 0;
		int iRecurringRecords = 0;
		long lId = 0;
		boolean bEof = true;
		String sRRule = "";
		long lStartRecurring = 0;
		int iLastSave=0;
		BuildInternalTableResult result = new BuildInternalTableResult(); 
		boolean bInTransaction = false;

		try
		{
			if(cursor != null)
			{
				Log.d("ClSqlDatabase", "buildInternalTableTasks() found " + cursor.getCount() + " records");

				beginTransaction();
				bInTransaction = true;
				
				Log.setLogStage(3);
				bEof = !cursor.moveToFirst();
				Log.setLogStage(4);
				iTotalRecords = iRecurringRecords = iNumber = iLastSave = 0;

				while(!bEof)
				{
					iNumber++;
					
					Log.setLogStage(5);
					lId = cursor.getLong(0);
					String sSubject = cursor.getString(1);
					sRRule = trimString(cursor.getString(21));
					lStartRecurring = cursor.getLong(13);
					long lStartTimestamp = cursor.getLong(4);
					String sCategory = trimString(cursor.getString(2));
					long lFirstInstanceDate = cursor.getLong(26);
					long lLastInstanceDate = cursor.getLong(27);
				
					TimeZone.getDefault().getID();
					
					if(iNumber < 10)
					{
						Log.d("ClSqlDatabase", "Record: " + sSubject + " (id = " + lId + ") RRule: " + sRRule);
					}
					else if(iNumber == 10)
					{
						Log.d("ClSqlDatabase", "Record: <...more...>");
					}
	
					if(iNumber % 20 == 0)
						Log.d("ClSqlDatabase", "On record #" + iNumber);
					
					Log.setLogStage(5002);

					ContentValues values = new ContentValues();
					values.put("id", lId);
					values.put("startDate2", lStartRecurring);
					values.put("startTimestamp", lStartTimestamp);
					values.put("clxcategory", sCategory);
					// Every task row is stored with record type 3, whatever the cursor holds.
					values.put("recordType", 3L);
					values.put("firstInstanceDate", lFirstInstanceDate);
					values.put("lastInstanceDate", lLastInstanceDate);
					
					int iAdded = AddInternalTask(values, minimumPastTimeStamp, maximumFutureTimeStamp);
					
					iTotalRecords += iAdded;
					
					if(sRRule != null && sRRule.trim().length() > 0)
						iRecurringRecords += iAdded;
					
					/* commit the transaction every 400 added records */
					if(iTotalRecords - iLastSave >= 400)
					{
						Log.d("ClSqlDatabase", "Saving transaction of " + iLastSave + " to " + iTotalRecords);
						Log.setLogStage(5003);
						endTransaction();

						beginTransaction();
						iLastSave = iTotalRecords;
					}
					

					Log.setLogStage(5004);
					bEof = !cursor.moveToNext();
					Log.setLogStage(5005);
				}
				
				Log.setLogStage(6);
				cursor.close();
				Log.setLogStage(7);
				
				endTransaction();
				bInTransaction = false;
				
				Log.setLogStage(8);
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "buildInternalTableFromCursorTasks()", e);
		}
		
		if(bInTransaction == true)
		{
			Log.d("ClSqlDatabase", "Ending transaction");
			endTransaction();
		}
		
		result.m_iTotalRecords = iTotalRecords;
		result.m_iNonRecurringRecords = iTotalRecords - iRecurringRecords;
		result.m_iRecurringRecords = iRecurringRecords;
		
		return result;
	}
}
