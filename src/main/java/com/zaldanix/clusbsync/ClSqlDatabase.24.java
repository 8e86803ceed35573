package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	/**
	 * Must be set before completeEvent writes a history note, which reads strings and date formats
	 * from it.
	 */
	private Context mContext = null;

	/***
	 * Return a query for searching for keywords in expenses as an array 
	 * of Strings using a where.like, use QueryInfo.m_sFields, 
	 * QueryInfo.m_sSelection, QueryInfo.m_sSelectionArgs and QueryInfo.m_sSortOrder in your query
	 * @param sFields Fields to return, a combined searchField is added to them when searching
	 * @param sqlData List of words to search for separated by a space, or null to return all
	 * @param iHideArchiveOnly 1 to return only non-private objects
	 * @param sOrGroup Passed to useSpaceInSearch to decide whether words are matched only after a space
	 * @param sCategory Categories to filter on, "-" for no category, "*" or null for all
	 * @return QueryInfo class with query, fields and sort order
	 */	
	protected QueryInfo getExpenseSearchQuery(	String 		sFields[],
			String 		sqlData,
			int 		iHideArchiveOnly,
			String 		sOrGroup,
			String		sCategory[]
			)
	{
		String sSelection = null;
		ArrayList<String> 	listSearchFields = new ArrayList<String>();
		ArrayList<String> 	listWhereFields = new ArrayList<String>();
		ArrayList<String> 	listWhereValues = new ArrayList<String>();
		QueryInfo 			info = new QueryInfo();
		boolean 			bUseSpaceInSearch = useSpaceInSearch(sOrGroup);

		for(String sField : sFields)
			listWhereFields.add(sField);
		
		// Search all text fields for what was entered by the user
		if(sqlData != null)
		{
			// Fields we are searching
			listSearchFields.add("vendor");
			listSearchFields.add("note");
			listSearchFields.add("location");
			listSearchFields.add("typeString");
			listSearchFields.add("multiContactNames");	
			listSearchFields.add("multiCategory");
			
			String sCombinedFields = null;
			for(String sField : listSearchFields)
			{
				if(sCombinedFields != null)
				{
					if(bUseSpaceInSearch)
						sCombinedFields += " || ' ' || ";
					else
						sCombinedFields += " || ";						
				}
				else
				{
					// The leading space lets a word at the very start of the first field match the
					// "% word%" patterns used when bUseSpaceInSearch is set.
					if(bUseSpaceInSearch)
						sCombinedFields = "(' ' || ";
					else
						sCombinedFields = "(";
				}
				
				// In SQL, concatenating a NULL gives NULL, so each column falls back to an empty
				// string. Without this, one empty column would hide the whole row from the search.
				sCombinedFields +=  "COALESCE(" + sField + ",\"\")";
			}
			sCombinedFields += ") AS searchField";
			String sSqlData[] = sqlData.split(" ");
			for(int i = 0; i < sSqlData.length; i++)
			{
				String sText = sSqlData[i];
				if(sText != null && sText.length() > 0)
				{
					if(i == 0)
						sSelection = "(";
					else
						sSelection += " AND ";	

					// Each word adds eleven LIKE placeholders. They must stay in step with the
					// eleven values added below: three case variants, then eight upper-case
					// variants that follow a bracket, CR or LF. For example, "ab cd" gives 22
					// arguments before any private or category ones.
					sSelection += "(" + "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?" + ")";

					if(bUseSpaceInSearch)
					{
						listWhereValues.add("% " + sText + "%");
						listWhereValues.add("% " + sText.toLowerCase() + "%");
						listWhereValues.add("% " + sText.toUpperCase() + "%");
					}
					else
					{
						listWhereValues.add("%" + sText + "%");
						listWhereValues.add("%" + sText.toLowerCase() + "%");
						listWhereValues.add("%" + sText.toUpperCase() + "%");
					}						

					listWhereValues.add("%(" + sText.toUpperCase() + "%");
					listWhereValues.add("%)" + sText.toUpperCase() + "%");
					listWhereValues.add("%[" + sText.toUpperCase() + "%");
					listWhereValues.add("%]" + sText.toUpperCase() + "%");
					listWhereValues.add("%{" + sText.toUpperCase() + "%");
					listWhereValues.add("%}" + sText.toUpperCase() + "%");					
					listWhereValues.add("%\r" + sText.toUpperCase() + "%");
					listWhereValues.add("%\n" + sText.toUpperCase() + "%");
				}
			}
			
			sSelection += ")";					
			
			// The selection refers to the searchField alias, so the combined expression has to be
			// in the returned projection whenever a selection is built.
			listWhereFields.add(sCombinedFields);
			
			if(iHideArchiveOnly == 1)
			{
				// Arguments are appended in the same order their placeholders appear: word
				// patterns, then this private value, then the category patterns.
				sSelection = "(" + sSelection + ") AND private=?";
				listWhereValues.add("0");
			}
			// If categories were passed in, filter based on those categories
			if(sCategory != null && sCategory.length > 0)
			{
				// Only the first entry is checked for "*". The category filter is applied only
				// when search text is given, since it sits inside the sqlData block.
				if(sCategory != null && sCategory.length > 0 && sCategory[0] != null && !sCategory[0].equalsIgnoreCase("*")) 
				{
					String 	sWhere 	= "(" + sSelection + ") AND (";
					boolean 	bFirst 	= true;
					
					for(String sCat : sCategory)
					{
						if(!bFirst)
							sWhere += " OR ";
						
						if(sCat.equalsIgnoreCase("-"))
							sWhere += "length(multiCategory)=0";
						else
						{
							sWhere += "multiCategory LIKE ?";
							// The pattern assumes multiCategory holds each category wrapped in
							// semicolons. "-" instead matches rows with an empty multiCategory.
							listWhereValues.add("%;" + sCat + ";%");
						}
						
						bFirst = false;
					}

					sWhere += ")";
					sSelection = sWhere;
				}					
			}
		}
		
		// When sqlData is null the selection stays null, the arguments are empty and only the
		// requested fields are returned.
		info.m_sFields 			= listWhereFields.toArray(new String[listWhereFields.size()]);
		info.m_sSelection 		= sSelection;
		info.m_sSelectionArgs 	= listWhereValues.toArray(new String[listWhereValues.size()]);
		info.m_sSortOrder 		= "vendor COLLATE LOCALIZED";
		
		return info;
	}


	/***
	 * Return a query for searching for keywords in History as an array 
	 * of Strings using a where.like, use QueryInfo.m_sFields, 
	 * QueryInfo.m_sSelection, QueryInfo.m_sSelectionArgs and QueryInfo.m_sSortOrder in your query
	 * @param sFields Fields to return, a combined searchField is added to them when searching
	 * @param sqlData List of words to search for separated by a space, or null to return all
	 * @param iHideArchiveOnly 1 to return only non-private objects
	 * @param sOrGroup Passed to useSpaceInSearch to decide whether words are matched only after a space
	 * @param sCategory Categories to filter on, "-" for no category, "*" or null for all
	 * @return QueryInfo class with query, fields and sort order
	 */	
	protected QueryInfo getHistorySearchQuery(	String 		sFields[],
			String 		sqlData,
			int 		iHideArchiveOnly,
			String 		sOrGroup,
			String		sCategory[]
			)
	{
		String sSelection = null;
		ArrayList<String> 	listSearchFields = new ArrayList<String>();
		ArrayList<String> 	listWhereFields = new ArrayList<String>();
		ArrayList<String> 	listWhereValues = new ArrayList<String>();
		QueryInfo 			info = new QueryInfo();
		boolean 			bUseSpaceInSearch = useSpaceInSearch(sOrGroup);

		for(String sField : sFields)
			listWhereFields.add(sField);
		
		// Search all text fields for what was entered by the user
		if(sqlData != null)
		{
			// Fields we are searching
			listSearchFields.add("subject");
			listSearchFields.add("note");
			listSearchFields.add("type");
			listSearchFields.add("multiCategory");
			listSearchFields.add("contactNames");
			
			String sCombinedFields = null;
			for(String sField : listSearchFields)
			{
				if(sCombinedFields != null)
				{
					if(bUseSpaceInSearch)
						sCombinedFields += " || ' ' || ";
					else
						sCombinedFields += " || ";						
				}
				else
				{
					if(bUseSpaceInSearch)
						sCombinedFields = "(' ' || ";
					else
						sCombinedFields = "(";
				}
				
				// A NULL column would turn the whole concatenation into NULL, so it is replaced by
				// an empty string.
				sCombinedFields +=  "COALESCE(" + sField + ",\"\")";
			}
			sCombinedFields += ") AS searchField";
			String sSqlData[] = sqlData.split(" ");
			for(int i = 0; i < sSqlData.length; i++)
			{
				String sText = sSqlData[i];
				if(sText != null && sText.length() > 0)
				{
					if(i == 0)
						sSelection = "(";
					else
						sSelection += " AND ";	

					// As in the expense search, eleven placeholders per word must match the eleven
					// values added below, in the same order.
					sSelection += "(" + "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?" + ")";

					if(bUseSpaceInSearch)
					{
						listWhereValues.add("% " + sText + "%");
						listWhereValues.add("% " + sText.toLowerCase() + "%");
						listWhereValues.add("% " + sText.toUpperCase() + "%");
					}
					else
					{
						listWhereValues.add("%" + sText + "%");
						listWhereValues.add("%" + sText.toLowerCase() + "%");
						listWhereValues.add("%" + sText.toUpperCase() + "%");
					}						

					listWhereValues.add("%(" + sText.toUpperCase() + "%");
					listWhereValues.add("%)" + sText.toUpperCase() + "%");
					listWhereValues.add("%[" + sText.toUpperCase() + "%");
					listWhereValues.add("%]" + sText.toUpperCase() + "%");
					listWhereValues.add("%{" + sText.toUpperCase() + "%");
					listWhereValues.add("%}" + sText.toUpperCase() + "%");					
					listWhereValues.add("%\r" + sText.toUpperCase() + "%");
					listWhereValues.add("%\n" + sText.toUpperCase() + "%");
				}
			}
			
			sSelection += ")";					
			
			// The searchField alias used by the selection must be in the projection.
			listWhereFields.add(sCombinedFields);
			
			if(iHideArchiveOnly == 1)
			{
				// The private value is appended after the word arguments, to match where its
				// placeholder sits.
				sSelection = "(" + sSelection + ") AND private=?";
				listWhereValues.add("0");
			}
			// If categories were passed in, filter based on those categories
			if(sCategory != null && sCategory.length > 0)
			{
				if(sCategory != null && sCategory.length > 0 && sCategory[0] != null && !sCategory[0].equalsIgnoreCase("*")) 
				{
					String 	sWhere 	= "(" + sSelection + ") AND (";
					boolean 	bFirst 	= true;
					
					for(String sCat : sCategory)
					{
						if(!bFirst)
							sWhere += " OR ";
						
						if(sCat.equalsIgnoreCase("-"))
							sWhere += "length(multiCategory)=0";
						else
						{
							sWhere += "multiCategory LIKE ?";
							// Categories are matched as ";name;" inside multiCategory.
							listWhereValues.add("%;" + sCat + ";%");
						}
						
						bFirst = false;
					}

					sWhere += ")";
					sSelection = sWhere;
				}					
			}
		}
		
		info.m_sFields 			= listWhereFields.toArray(new String[listWhereFields.size()]);
		info.m_sSelection 		= sSelection;
		info.m_sSelectionArgs 	= listWhereValues.toArray(new String[listWhereValues.size()]);
		info.m_sSortOrder 		= "subject COLLATE LOCALIZED";
		
		return info;
	}	
	
	// Return the values for an exception copy of the event at the cursor's current row, for the given instance date
	// if instance date is passed in as 0 then we return null
	public ContentValues createExceptionEvent(Cursor cEvent, long lInstanceDate)
	{
		return createExceptionEvent(cEvent, lInstanceDate, 0);
	}
	
	// Return the values for an exception copy of the event at the cursor's current row, for the given instance date
	// if instance date is passed in as 0 then we return null
	// if lDesiredInstanceDate is passed in as 0 then we use lInstanceDate
	public ContentValues createExceptionEvent(Cursor cEvent, long lInstanceDate, long lDesiredInstanceDate)
	{
		ContentValues cvFields 	= null;
		long 		  lDuration = 0;	
		long		  lDesiredInstanceDateUTC = 0;
		long		  lDesiredEndDateUTC = 0;
		
		// The cursor is read at its current row and is not moved or closed here.
		if(cEvent != null && lInstanceDate != 0)
		{
			long 	lParentId 		= cEvent.getLong(0);
			
			if(lDesiredInstanceDate != 0)
				lDesiredInstanceDateUTC = lDesiredInstanceDate;
			else
				lDesiredInstanceDateUTC = lInstanceDate;
			
			// end minus start of the parent event
			lDuration 				= cEvent.getLong(4) - cEvent.getLong(3);
			// The copy keeps the parent's length. For example, a parent of one hour, 3600000 ms,
			// moved to lDesiredInstanceDateUTC ends 3600000 ms later.
			lDesiredEndDateUTC 		= lDesiredInstanceDateUTC + lDuration;
			
			cvFields = new ContentValues();
			// Indexes here follow EVENTS_FIELDS_ALL, so the cursor must have been queried with
			// those columns in that order. The skipped indexes are set below or left out of the
			// copy.
			for(int i = 0; i < CL_Tables.Events.EVENTS_FIELDS_ALL.length; i++)
			{
				switch(i)
				{
				// these fields are not copied from the parent event
				case 0:
				case 3:
				case 4:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
				case 12:
				case 13:
				case 15:
				case 16:
				case 20:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 36:
					// skip these
					break;
				default: 
					// 1 = text, 2 = 64 bit integer, 3 = integer
					if(CL_Tables.Events.getFieldType(i) == 1)
						cvFields.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], cEvent.getString(i));
					else if(CL_Tables.Events.getFieldType(i) == 2)
						cvFields.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], cEvent.getLong(i));
					else if(CL_Tables.Events.getFieldType(i) == 3)
						cvFields.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], cEvent.getInt(i));
					break;
				}
			}			
			cvFields.put("startTimestampUTC", lDesiredInstanceDateUTC);
			cvFields.put("endTimestampUTC", lDesiredEndDateUTC);
			// both local times use the offset at the start time
			cvFields.put("startTimestampLocal", lDesiredInstanceDateUTC + TimeZone.getDefault().getOffset(lDesiredInstanceDateUTC));
			// The end uses the offset at the start time, so if the instance crosses a
			// daylight-saving change the local end is off by the offset difference.
			cvFields.put("endTimestampLocal", lDesiredEndDateUTC + TimeZone.getDefault().getOffset(lDesiredInstanceDateUTC));
			cvFields.put("parentId", lParentId);
			// originalInstanceDate keeps lInstanceDate even when the copy is moved to
			// lDesiredInstanceDate, so it still names the instance it replaces.
			cvFields.put("originalInstanceDate", lInstanceDate);
			cvFields.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
			cvFields.put("modifiedForAndroid", Long.valueOf(System.currentTimeMillis()));
		}

		return cvFields;
	}

	// Mark an event instance as completed (or not), optionally adding a history note.
	// Returns the id of the new exception event for recurring instances, otherwise 0
	public long completeEvent(long lEventId, long lInternalEventId, boolean bComplete)
	{
		long 			lNewEvenId 		= 0;
		Cursor 			cEvent 			= null;
		ContentValues 	cvHistory 		= null;
		ContentValues 	cvExistingEvent = null;
		long 			lStartTime 		= 0;
		long 			lEndTime 		= 0;
		long 			lRecurringInstance = 0;
		boolean 		bAllDay 		= false;
		// Journal notes are written unless the preference is explicitly set to 0.
		boolean			bUseJournal		= (App.getPrefLong("useDejaJournal", 1) != 0) ? true : false;
		
		// get the instance times
		cEvent = getInternalEvent(lInternalEventId, true);
		// If the internal event can't be read, lRecurringInstance stays 0 and the event is treated
		// as non-recurring.
		if(cEvent != null)
		{
			if(cEvent.moveToFirst())
			{
				lStartTime 			= cEvent.getLong(4);
				lEndTime 			= cEvent.getLong(5);
				lRecurringInstance 	= cEvent.getLong(9);		
				bAllDay 			= (cEvent.getLong(6) > 0);
			}
			cEvent.close();
			cEvent = null;
		}	
		
		// Create a history note
		if(bComplete && bUseJournal)
		{
			cEvent = getEvent(lEventId);
			if(cEvent != null)
			{
				if(cEvent.moveToFirst())
				{
					// load cvHistory with values we want
					cvHistory = new ContentValues();
					
					cvHistory.put("subject", cEvent.getString(1));
					cvHistory.put("private",  Long.valueOf(cEvent.getLong(24)));
					cvHistory.put("category", cEvent.getString(2));
					cvHistory.put("multiCategory", cEvent.getString(21));
					cvHistory.put("contactIds", cEvent.getString(22));
					cvHistory.put("contactNames", cEvent.getString(23));
					cvHistory.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
					cvHistory.put("type", Integer.valueOf(1));
					cvHistory.put("location", cEvent.getString(18));					
					cvHistory.put("locLong", Double.valueOf(cEvent.getDouble(39)));
					cvHistory.put("locLat", Double.valueOf(cEvent.getDouble(40)));
					cvHistory.put("locName", cEvent.getString(42));
					cvHistory.put("locCompany", cEvent.getString(43));
					cvHistory.put("locStreet", cEvent.getString(44));
					cvHistory.put("locCity", cEvent.getString(45));
					cvHistory.put("locState", cEvent.getString(46));
					cvHistory.put("locZip", cEvent.getString(47));
					cvHistory.put("locMapType", cEvent.getString(49));
					cvHistory.put("locMapFile", cEvent.getString(50));
					cvHistory.put("locMapFileOther", cEvent.getString(51));
					
					// timestamp
					Calendar 	cal 	= Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
					// set seconds and millis to 0
					cal.set(Calendar.SECOND, 0);
					// The stored history time is the current UTC time truncated to the whole
					// minute.
					cal.set(Calendar.MILLISECOND, 0);
					cvHistory.put("timeStamp", cal.getTimeInMillis());			

					// build message
					ClxSimpleDateFormat df = ClxSimpleDateFormat.getDateFormat(mContext);
					ClxSimpleDateFormat tf = ClxSimpleDateFormat.getTimeFormat(mContext);
					
					// messages
					String sMessage = "";
					// All-day instances show only the start date. Others show start and end with
					// both date and time.
					if(bAllDay)
						sMessage = mContext.getString(R.string.all_day) + ": " + df.format(lStartTime) + "\n";
					else
					{
						sMessage = mContext.getString(R.string.from) + ": " + df.format(lStartTime) + " " + tf.format(lStartTime) + "\n";
						sMessage += mContext.getString(R.string.to) + ": " + df.format(lEndTime) + " " + tf.format(lEndTime) + "\n";
					}
					// Location
					String sLocation = cEvent.getString(18);
					if(sLocation != null && sLocation.length() > 0)
						sMessage += mContext.getString(R.string.Location) + ": " + sLocation + "\n";
					
					sMessage += "---\n";		
					
					// add message
					sMessage += cEvent.getString(17);
					cvHistory.put("note", sMessage);
					History.insert(cvHistory);
				}
				cEvent.close();
				cEvent = null;
			}	
		}	
		
		// Update or delete the event
		if(lRecurringInstance == 0)
		{
			ContentValues cvEvent 			= null;
			ContentValues cvInternalEvent 	= null;
			
			// we can update the event and the internal event
			cvEvent = new ContentValues();
			cvEvent.put("alarmMins", -1);
			cvEvent.put("completed", (bComplete?1:0));
			cvEvent.put("modifiedHH", System.currentTimeMillis());
			cvEvent.put("modifiedForAndroid", System.currentTimeMillis());
			
			// apply
			updateEvent(lEventId, cvEvent);
			cvEvent = null;
			
			// update internal event
			cvInternalEvent = new ContentValues();
			cvInternalEvent.put("alarmInstance", 0);
			cvInternalEvent.put("completed", (bComplete?1:0));
			updateInternalEvent(lInternalEventId, cvInternalEvent);
			cvInternalEvent = null;
			
			// delete alarm
			if(App.AlarmDB != null)
			{
				// The event's alarm row is removed together with the cleared alarm fields above.
				App.AlarmDB.deleteAlarm(App.AlarmDB.getEventAlarmId(lEventId));			
			}
		}
		else
		{
			// we need to create a completed copy of the event and add an exception to the original
			cEvent = getEvent(lEventId);
			if(cEvent != null)
			{
				// if the event can't be read the values built above are used
				cvExistingEvent = cvHistory;
				if(cEvent.moveToFirst())
					cvExistingEvent = createExceptionEvent(cEvent, lStartTime);										
				cEvent.close();
				cEvent = null;
			
				// add complete event
				cvExistingEvent.put("completed", (bComplete?1:0));
				// The copy must be inserted first, because its id is needed for addInternalEvent
				// below.
				lNewEvenId = insertEvent(cvExistingEvent);
				cvExistingEvent = null;
				
				// now update old event exceptions
				ContentValues 	cvEvent 		= null;
				RecurringHelper rh 				= null;
				
				// add an exception to the event
				cvEvent = new ContentValues();
				rh = new RecurringHelper(null, lStartTime, null, null);
				// Only the date part is stored as the exception, which removes this instance from
				// the parent's series.
				rh.addException(Utility.getDateOnly(lStartTime, null)); // just the date
				cvEvent.put("exceptionDates", rh.getExceptions());
				cvEvent.put("modifiedHH", System.currentTimeMillis());
				cvEvent.put("modifiedForAndroid", System.currentTimeMillis());
				
				// apply
				updateEvent(lEventId, cvEvent);
				rh = null;
				cvEvent = null;
				
				// delete the internal event for this instance
				delete(CL_Tables.InternalEvents.CONTENT_URI, "_id=?", new String[] {Long.toString(lInternalEventId)});				
			
				// add new internal event for new event
				addInternalEvent(lNewEvenId);
			}
		}	
				
		return lNewEvenId;
	}
	
}
