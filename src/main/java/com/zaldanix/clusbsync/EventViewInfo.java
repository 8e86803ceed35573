package com.zaldanix.clusbsync;

import android.database.Cursor;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Display data for one event on one display day. The natural order is longest duration first, then
 * earliest start. Two events with the same duration and start compare as 0 even when their IDs
 * differ.
 */
public class EventViewInfo implements Comparable<EventViewInfo>
{
	public long    m_lID = 0;
	public long    m_lMasterID = 0;
	public long    m_lStartTime = 0;
	public long    m_lEndTime = 0;
	public long    m_lDuration = 0;
	public long    m_lDisplayDay = 0;
	public boolean m_bAllday = false;
	public int     m_iConflicts = 0;       // How many total conflicts does this event have
	public int     m_iConflictInstance = 0;// If this event had conflict, what instance is it within the row of events.
											// For example if there are 3 events conflicting and they are all the same 
											// height then this would be 0, 1, or 2.  Events with no conflict or events
											// with multiple conflicts that overlap each other would have this be 0.
	public int     m_iColor = 0;
	/**
	 * Never empty after construction: it holds either the given colors or just iColor.
	 */
	public ArrayList<Integer> m_listColors = new ArrayList<Integer>();
	public String  m_sContactNames = null;
	public String  m_sContactIds = null;
	public String  m_sSubject = null;
	public String  m_sRRule = null;
	public String  m_sLocation = null;
	public boolean m_bIsPrivate = false;
	public boolean m_bCompleted = false;
	public int     m_iBusyStatus = 2;
	public boolean m_bAlarmed = false;
	public String  m_sPartialNote = null;
	public boolean m_bConflictsSameIf30MinuteHeight = true;
	public int     m_iRecordType = 2;
	public String  m_sEmoji = null;
	public String  m_sActivityType = null;
	public long    m_lActivityTypeID = 0;
	public int     m_iHour = 0;            // The hour of m_lStartTime.  This is not a duration.
	public int     m_iMinute = 0;          // The minute of m_lStartTime.  This is not a duration.  
	
	public static final String TAG = "EventViewInfo";
	
	// Constructor to add an event.
	public EventViewInfo(long lID, long lMasterID, long lStartTime, long lEndTime, boolean bAllday, int iColor, String sSubject, 
			String sRRule, String sContactNames, String sLocation, boolean bIsPrivate, boolean bCompleted, long lDisplayDay,
			String sContactIds, int iBusyStatus, boolean bAlarmed, String sPartialNote, int iRecordType, String sEmoji,
			String sActivityType, long lActivityTypeID, ArrayList<Integer> listColors)
	{
		m_lMasterID = lMasterID;
		m_lStartTime = lStartTime;
		m_lEndTime = lEndTime;
		m_lID = lID;
		m_bAllday = bAllday;
		m_iColor = iColor;
		m_sSubject = sSubject;
		// Taken from the untruncated times, so it can differ by up to 999 ms from m_lEndTime -
		// m_lStartTime. For example, start 1500 and end 3700 give a duration of 2200, but the
		// stored times become 1000 and 3000. equals, hashCode and compareTo all use this value.
		m_lDuration = lEndTime - lStartTime;
		m_sRRule = sRRule;
		m_sPartialNote = sPartialNote;
		
		if(listColors != null && listColors.size() > 0)
			m_listColors.addAll(listColors);
		else
			m_listColors.add(iColor);
		
		// A blank or whitespace-only rule becomes null, so callers only need to test for null.
		if(m_sRRule != null)
		{
			m_sRRule = m_sRRule.trim();
			if(m_sRRule.length() == 0)
				m_sRRule = null;
		}

		// We want this event's start and end times to be divisible by 1000
		m_lStartTime -= m_lStartTime % 1000;
		// Truncates toward zero: 12,345 becomes 12,000, while a negative value such as -1,500
		// becomes -1,000.
		m_lEndTime -= m_lEndTime % 1000;
		
		m_sContactNames = sContactNames;
		m_sLocation = sLocation;
		m_bIsPrivate = bIsPrivate;
		m_bCompleted = bCompleted;
		m_lDisplayDay = lDisplayDay;
		
		m_sContactIds = sContactIds;
		m_iBusyStatus = iBusyStatus;
		m_bAlarmed = bAlarmed;
		
		m_iRecordType = iRecordType;  
		m_sEmoji = sEmoji;
		m_sActivityType = sActivityType;
		m_lActivityTypeID = lActivityTypeID;
		
		// Must run after the truncation and after m_bAllday is set, because it reads both.
		updateDayTimeValues();
	}
	
	@Override
	public int hashCode()
	{
		// The sum wraps on overflow before being cut down to int.
		long lHashCode = m_lDuration + m_lStartTime + (m_bAllday ? 333 : 444);
		
		if(m_sSubject != null)
			lHashCode += m_sSubject.hashCode();
		
		lHashCode += m_lID;
		
		return((int)lHashCode);
	}
	
	// Compare Specific EventViewInfo objects
	@Override
	public boolean equals(Object o)
	{
		EventViewInfo evi;

		if(!(o instanceof EventViewInfo))
			return(false);
		
		evi = (EventViewInfo)o;
		
		if(evi.m_lID != m_lID)
			return(false);
		
		if(evi.m_lDuration != m_lDuration)
			return(false);
		
		if(evi.m_lStartTime != m_lStartTime)
			return(false);

		if(evi.m_bAllday != m_bAllday)
			return(false);

		// A null subject on either side does not make two events unequal; subjects are compared
		// only when both are present.
		if(evi.m_sSubject != null && m_sSubject != null)
			if(!evi.m_sSubject.equals(m_sSubject))
				return(false);
		
		return(true);
	}

	// Compare 2 EventViewInfo objects.
	@Override
	public int compareTo(EventViewInfo other)
	{
		// Sort first by duration, longer before shorter, then by start time
		if(m_lDuration > other.m_lDuration)
			return(-1);
		else if(m_lDuration < other.m_lDuration)
			return(1);
		else
		{
			// Ties in duration are broken by the earlier start. calculateConflicts depends on this
			// order so that longer events are placed before shorter ones.
			if(m_lStartTime < other.m_lStartTime)
				return(-1);
			else if(m_lStartTime > other.m_lStartTime)
				return(1);
		}

		return(0);
	}
	
	/**
	 * Get all events in the date range presented and return a collection of EventViewInfos
	 * @param lStartDay The beginning of the time range
	 * @param lEndDay The end of the time range
	 * @return Collection of EventViewInfo objects
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartDay, long lEndDay)
	{
		return(getAll(lStartDay, lEndDay, true));
	}
	
	/**
	 * Get all events in the date range presented and return a collection of EventViewInfos
	 * @param lStartDay The beginning of the time range
	 * @param lEndDay The end of the time range
	 * @param bEventsAreOnDisplayDay Flag passed on to the events query
	 * @return Collection of EventViewInfo objects
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartDay, long lEndDay, boolean bEventsAreOnDisplayDay)
	{
		return(getAll(lStartDay, lEndDay, bEventsAreOnDisplayDay, 1));
	}

	/**
	 * Get all events in the date range presented and return a collection of EventViewInfos
	 * @param lStartDay The beginning of the time range
	 * @param lEndDay The end of the time range
	 * @param bEventsAreOnDisplayDay Flag passed on to the events query
	 * @param lSpreadDays Value passed on to the events query
	 * @return Collection of EventViewInfo objects
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartDay, long lEndDay, boolean bEventsAreOnDisplayDay, long lSpreadDays)
	{
		return(getAll(lStartDay, lEndDay, bEventsAreOnDisplayDay, lSpreadDays, null));
	}
	
	/**
	 * Get all events in the date range presented and return a collection of EventViewInfos
	 * @param lStartDay The beginning of the time range
	 * @param lEndDay The end of the time range
	 * @param bEventsAreOnDisplayDay Flag passed on to the events query
	 * @param lSpreadDays Value passed on to the events query
	 * @param listInitialEvents If non-null list of events to start the list with.  Records already in it are skipped.
	 * @return Collection of EventViewInfo objects
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartDay, long lEndDay, boolean bEventsAreOnDisplayDay,
			long lSpreadDays, ArrayList<EventViewInfo> listInitialEvents)
	{
		return(getAll(lStartDay, lEndDay, bEventsAreOnDisplayDay, lSpreadDays, listInitialEvents, "*"));
	}
	
	/**
	 * Get all events in the date range presented and return a collection of EventViewInfos
	 * @param lStartDay The beginning of the time range
	 * @param lEndDay The end of the time range
	 * @param bEventsAreOnDisplayDay Flag passed on to the events query
	 * @param lSpreadDays Value passed on to the events query
	 * @param listInitialEvents If non-null list of events to start the list with.  Records already in it are skipped.
	 * @param sColumnList Column list passed on to the events query
	 * @return Collection of EventViewInfo objects
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartDay, long lEndDay, boolean bEventsAreOnDisplayDay,
			long lSpreadDays, ArrayList<EventViewInfo> listInitialEvents, String sColumnList)
	{		
		Cursor      cursor;
		long        lID;
		long        lMasterID;
		long        lStartTime;
		long        lEndTime;
		long        lDisplayDay;
		boolean     bAllday;
		int         iColor;
		String      sSubject;
		String      sRRule;
		String      sContactNames;
		String      sContactIds = null;
		String      sLocation;
		String      sPartialNote = null;
		int         iNoteColumnIndex = -1;
		boolean     bIsPrivate;
		boolean     bCompleted;
		int         iBusyStatus;
		boolean     bAlarmed;
		int         iCount;
		int         i;
		int         iRecordType;
		String      sEmoji;
		String      sActivityType;
		long        lActivityTypeID;
		String      sCategories = null;
		ArrayList<Integer> listColors = null;
		// When listInitialEvents is non-null, that same list is filled and returned. The caller's
		// list is therefore modified and re-sorted by calculateConflicts.
		ArrayList<EventViewInfo> listEvents = listInitialEvents;
		HashMap<Long, EventViewInfo> mapEvents = new HashMap<Long, EventViewInfo>();
		Calendar    cal = Calendar.getInstance();

		EventViewInfo event;
		try
		{
			// Existing entries are keyed by ID so that cursor rows for those IDs are skipped.
			if(listInitialEvents == null)
				listEvents = new ArrayList<EventViewInfo>();
			else
			{
				listEvents = listInitialEvents;
				
				iCount = listEvents.size();
				for(i = 0; i < iCount; i++)
				{
					event = listEvents.get(i);
					mapEvents.put(event.m_lID, event);
				}
			}
			
			Log.startTimer();
			Log.d(TAG, "getAll(" + lStartDay + ", " + lEndDay + ") START");

			// Columns to load: the joined event fields plus the note
			ArrayList<String> listColumns = new ArrayList<String>();
			for(String s : InternalEvents.Fields.FIELDS_JOINED)
				listColumns.add(s);

			listColumns.add("note");
			// The note is appended after every joined field. The fixed indexes read below refer to
			// positions in FIELDS_JOINED, so reordering that array changes what is read.
			iNoteColumnIndex = listColumns.size() - 1;
			
			String[] sColumns = new String[listColumns.size()];
			sColumns = listColumns.toArray(sColumns);
			cursor = App.DB.getInternalEvents(sColumns, sColumnList, lStartDay, lEndDay, bEventsAreOnDisplayDay, lSpreadDays);
			if(cursor != null)
			{
				Log.d(TAG, "getAll() Looping through " + cursor.getCount() + " records");
				int iRecord = 0;
	            for(boolean hasItem = cursor.moveToFirst();hasItem;hasItem=cursor.moveToNext())
	            {
	            	// Logs progress once every 10 rows.
	            	if(iRecord % 10 == 0)
	            		Log.d(TAG, "getAll() on record #" + iRecord);
	            	iRecord++;
	            	
	    			lID = cursor.getLong(0);
	    			if(!mapEvents.containsKey(lID))
	    			{
	    				lMasterID = cursor.getLong(1);
	    				lDisplayDay = cursor.getLong(2);
	    				lStartTime = cursor.getLong(4);
	    				lEndTime = cursor.getLong(5);
	    				bAllday = cursor.getInt(6) == 1;
	    				iColor = cursor.getInt(8);
	    				sSubject = cursor.getString(13);
	    				sRRule = cursor.getString(16);
	    				sContactNames = cursor.getString(18);
	    				sLocation = cursor.getString(15);
	    				bIsPrivate = cursor.getInt(17) == 1;
	    				bCompleted = cursor.getInt(20) == 1;
	    				sContactIds = cursor.getString(21);
	    				iBusyStatus = cursor.getInt(22);
	    				long reminderTime = cursor.getLong(7);
	    				// True only if the reminder is still in the future at load time.
	    				bAlarmed = reminderTime > System.currentTimeMillis();
	    				iRecordType = cursor.getInt(10);
	    				sEmoji = cursor.getString(11);
	    				sActivityType = cursor.getString(26);
	    				lActivityTypeID = cursor.getLong(27);
	    				
	    				sCategories = cursor.getString(19);
	    				listColors = new ArrayList<Integer>();
	    				// Adds one color per non-empty category. If there are none, the event
	    				// color is used, so the list is never empty.
	    				if(!Utility.isNullOrEmpty(sCategories))
	    				{
	    					String categories[] = CL_Tables.listToArray(sCategories, ";");
	    					for(String category : categories)
		    				{
	    						if(!Utility.isNullOrEmpty(category))
	    							listColors.add(App.DB.getCategoryColor(2, category));
	    					}
	    				}
	    				if(listColors.size() == 0)
	    					listColors.add(iColor);
	    				
	    				if(iNoteColumnIndex >= 0)
	    				{
	    					sPartialNote = cursor.getString(iNoteColumnIndex);
	    					// Long notes become the first 497 characters plus "...", which is
	    					// exactly 500 characters.
	    					if(sPartialNote != null && sPartialNote.length() > 500)
	    						sPartialNote = sPartialNote.substring(0, 497) + "...";
	    					if(BaseActivity.useHTMLNotes(sPartialNote))
	    						sPartialNote = BaseActivity.textToHTMLSpan(sPartialNote).toString();
	    				}
	    				
	    				// Clip the event to its display day: a start on another day becomes the
	    				// beginning of the display day and an end on another day becomes the
	    				// beginning of the following day.
	    				if(!isOnSameDay(lStartTime, lDisplayDay))
	    					lStartTime = EventViewInfo.getDate(lDisplayDay, (long)0);
	    				if(!isOnSameDay(lEndTime, lDisplayDay))
	    				{
	    					// Adding one calendar day, rather than 24 hours, keeps the end at
	    					// midnight across a daylight-saving change. For example, an event
	    					// shown on 5 March that ends on 6 March ends at 6 March 00:00.
	    					cal.setTimeInMillis(EventViewInfo.getDate(lDisplayDay, (long)0));
	            			cal.add(Calendar.DATE, 1);
	            			lEndTime = cal.getTimeInMillis();
	    				}
	    				
	    				cal.setTime(new Date(lEndTime));
	    				event = new EventViewInfo(lID, lMasterID, lStartTime, lEndTime, bAllday, iColor, sSubject, sRRule, 
	    						sContactNames, sLocation, bIsPrivate, bCompleted, lDisplayDay, sContactIds, iBusyStatus, bAlarmed,
	    						sPartialNote, iRecordType, sEmoji, sActivityType, lActivityTypeID, listColors);
		    			listEvents.add(event);
	    			}
	            }
	            cursor.close();
	            // Conflicts are calculated only when a cursor was returned. With a null cursor the
	            // list comes back unsorted and unchanged.
	            calculateConflicts(listEvents);
			}
			
			Log.d(TAG, "getAll() DONE (" + Log.endTimer() + "ms)");
			
			return(listEvents);
		}
		catch(Exception ex)
		{
			// On an exception, the list as built so far is returned, and conflicts may not have
			// been calculated for it.
			Log.e(TAG, "getAll()", ex);
		}
		
		return(listEvents);
	}
	
	/**
	 * Sorts the list in place. The first pass gives each event the lowest free column among the
	 * earlier events it conflicts with. The second pass gives each conflict group its highest
	 * count. m_iConflicts ends up as the highest column index in the group: three mutually
	 * conflicting events get instances 0, 1 and 2 and a count of 2, while an event with no
	 * conflicts gets 0 and 0.
	 */
	private static void calculateConflicts(ArrayList<EventViewInfo> listEvents)
	{
		ArrayList<EventViewInfo> listConflicts;
		ArrayList<EventViewInfo> listTestConflicts;
		EventViewInfo                  eviA;
		EventViewInfo                  eviB;
		boolean                        bConflicts;
		int                            iPosA;
		int                            iCountA;
		int                            iPosB;
		int                            iCount;
		int                            iAssignedPositions;
		int                            iMaxConflicts;
		// The default setting of 4 maps to a minimum duration of 15 minutes.
		int                            iEventMinHeight = (int)App.getPrefLong("eventMinHeight", 4);
		long                           lEMTT = dayViewHeightToMinDuration(iEventMinHeight);
		long                           lEMTT30 = dayViewHeightToMinDuration(3);
		boolean                        bConflict;
		boolean                        bConflict30;
		ArrayList<Boolean>             listAssignedPositions = new ArrayList<Boolean>();

		listTestConflicts = new ArrayList<EventViewInfo>();
		listConflicts = new ArrayList<EventViewInfo>();
		Collections.sort(listEvents);
		iCountA = listEvents.size();
		for(iPosA = 0; iPosA < iCountA; iPosA++)
		{
			eviA = listEvents.get(iPosA);
			
			listTestConflicts.clear();
			for(iPosB = iPosA - 1; iPosB >= 0; iPosB--)
			{
				eviB = listEvents.get(iPosB);

				bConflicts = isConflict(eviA, eviB, lEMTT);
				// With setting 3 both checks use the same duration, so the second check is
				// skipped. Events whose result would change at a 30-minute minimum height are
				// flagged.
				if(iEventMinHeight != 3)
				{
					bConflict30 = isConflict(eviA, eviB, lEMTT30);
					if(bConflicts != bConflict30)
					{
						eviA.m_bConflictsSameIf30MinuteHeight = false;
						eviB.m_bConflictsSameIf30MinuteHeight = false;
					}
				}
				else
					bConflict30 = bConflicts;

				if(bConflicts)
					listTestConflicts.add(eviB);
			}
			
			// Step 1 figure out how many conflicting items there are and what is the max events
			// this item conflicts with and what instance (first, second, 3rd, etc.) it would be
			// if we were to position it.
			listAssignedPositions.clear();
			iCount = listTestConflicts.size();
			iMaxConflicts = 0;
			for(iPosB = 0; iPosB < iCount; iPosB++)
			{
				eviB = listTestConflicts.get(iPosB);

				// Pads the list with nulls so that set() never goes past its end. A null entry
				// marks a free column.
				while(eviB.m_iConflictInstance >= listAssignedPositions.size())
					listAssignedPositions.add(null);
				listAssignedPositions.set(eviB.m_iConflictInstance, true);
				
				if(eviB.m_iConflicts > iMaxConflicts)
					iMaxConflicts = eviB.m_iConflicts;
			}
			// First free position, or -1 if every position is taken
			iAssignedPositions = -1;
			for(iPosB = 0, iCount = listAssignedPositions.size(); iPosB < iCount; iPosB++)
			{
				if(listAssignedPositions.get(iPosB) == null)
				{
					iAssignedPositions = iPosB;
					break;
				}
			}
			
			// Figure out what conflict instance this is and its conflict amount
			if(iAssignedPositions < 0)
			{
				iAssignedPositions = listAssignedPositions.size();
				if(iAssignedPositions > iMaxConflicts)
					iMaxConflicts++;
			}
			eviA.m_iConflictInstance = iAssignedPositions;
			eviA.m_iConflicts = iMaxConflicts;
			
			// If this item is assigned to a new row then its conflict count is the same
			// as the other conflicting items.
			if(iAssignedPositions == listAssignedPositions.size())
			{
				for(iPosB = 0, iCount = listTestConflicts.size(); iPosB < iCount; iPosB++)
					listTestConflicts.get(iPosB).m_iConflicts = iMaxConflicts;
			}
			
			// The instance should never be more than the number of conflicts
			if(eviA.m_iConflictInstance > eviA.m_iConflicts)
			{
				// This is not a good situation, but at least don't crash
				eviA.m_iConflictInstance = eviA.m_iConflicts;
			}
		}
		
		// Second pass: every event in a group of conflicting events gets the
		// highest conflict count of that group.
		ArrayList<EventViewInfo> listEviConflicts = new ArrayList<EventViewInfo>();
		int iMaxConflict = 0;
		for(iPosA = 0; iPosA < iCountA; iPosA++)
		{
			eviA = listEvents.get(iPosA);
			
			listEviConflicts.clear();
			listEviConflicts.add(eviA);
			for(iPosB = iPosA - 1; iPosB >= 0; iPosB--)
			{
				eviB = listEvents.get(iPosB);

				bConflict = isConflict(eviA, eviB, lEMTT);

				if(bConflict)
					listEviConflicts.add(eviB);
			}
			
			iCount = listEviConflicts.size();
			if(iCount > 1)
			{
				iMaxConflict = 0;
				for(iPosB = 0; iPosB < iCount; iPosB++)
				{
					eviB = listEviConflicts.get(iPosB);
					if(eviB.m_iConflicts > iMaxConflict)
						iMaxConflict = eviB.m_iConflicts;
				}
				for(iPosB = 0; iPosB < iCount; iPosB++)
				{
					eviB = listEviConflicts.get(iPosB);
					eviB.m_iConflicts = iMaxConflict;
				}
			}
		}
	}
	
	/**
	 * Events shorter than lEMTT are stretched to lEMTT, so a 5-minute event with a 15-minute
	 * minimum counts as 15 minutes. Intervals that only touch (A ends exactly when B starts) do
	 * not conflict, while identical intervals do.
	 */
	private static boolean isConflict(EventViewInfo eviA, EventViewInfo eviB, long lEMTT)
	{
		boolean bConflicts = false;
		long    lEventAStartTime = eviA.m_lStartTime;
		long    lEventBStartTime = eviB.m_lStartTime;
		long    lEventAEndTime = eviA.m_lEndTime;
		long    lEventBEndTime = eviB.m_lEndTime;
		
		if(lEventAEndTime - lEventAStartTime < lEMTT)
			lEventAEndTime = lEventAStartTime + lEMTT;
		if(lEventBEndTime - lEventBStartTime < lEMTT)
			lEventBEndTime = lEventBStartTime + lEMTT;
		
		if(lEventAStartTime > lEventBStartTime && lEventAStartTime < lEventBEndTime)
		    bConflicts = true;
		if(!bConflicts && lEventAEndTime > lEventBStartTime && lEventAEndTime < lEventBEndTime)
		    bConflicts = true;
		if(!bConflicts && lEventAStartTime <= lEventBStartTime && 
		   lEventAEndTime >= lEventBEndTime)
		    bConflicts = true;
		// Allday events on the same display day always conflict
		if(eviA.m_bAllday && eviB.m_bAllday)
		{
			if(eviA.m_lDisplayDay == eviB.m_lDisplayDay)
			    bConflicts = true;
		}
		
		// Must stay after the allday check. An allday event never conflicts with a timed one, even
		// on the same day.
		if(eviA.m_bAllday != eviB.m_bAllday)
		    bConflicts = false;
		
		return(bConflicts);
	}
	
	// Get a date given a day and an optional time
	public static long getDate(long lDay, long lTime)
	{
		// To this day we're going to build a date with the given time value
    	Date dateTemp = new Date(lDay);
    	Calendar calStartDateInfo = Calendar.getInstance();
    	calStartDateInfo.setTime(dateTemp);
    	int iYear = calStartDateInfo.get(Calendar.YEAR);
    	int iMonth = calStartDateInfo.get(Calendar.MONTH);
    	int iDay = calStartDateInfo.get(Calendar.DAY_OF_MONTH);
    	int iHour = 0;
    	int iMinute = 0;
    	int iSecond = 0;
    	if(lTime != 0)
    	{
        	dateTemp = new Date(lTime);
        	calStartDateInfo.setTime(dateTemp);
	    	iHour = calStartDateInfo.get(Calendar.HOUR_OF_DAY);
	    	iMinute = calStartDateInfo.get(Calendar.MINUTE);
	    	iSecond = calStartDateInfo.get(Calendar.SECOND);
    	}
    	calStartDateInfo.set(iYear, iMonth, iDay, iHour, iMinute, iSecond);
    	calStartDateInfo.set(Calendar.MILLISECOND, 0);
    	dateTemp = calStartDateInfo.getTime();
		
		return(dateTemp.getTime());
	}
	
	// Take 2 times and determine if they are on the same day, in UTC for allday events and in local time otherwise.
	public static boolean isOnSameDay(long lStartTime, long lEndTime, boolean bAllday)
	{
		if(bAllday)
			return(isOnSameDayAllday(lStartTime, lEndTime));

		return(isOnSameDay(lStartTime, lEndTime));
	}
	
	// Take 2 times and determine if they are on the same day in local time zone.
	public static boolean isOnSameDay(long lStartTime, long lEndTime)
	{
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(lStartTime);
	    
	    int iYear1 = calendar.get(Calendar.YEAR);
	    int iMonth1 = calendar.get(Calendar.MONTH);
	    int iDay1 = calendar.get(Calendar.DAY_OF_MONTH);

	    calendar.setTimeInMillis(lEndTime);
	    int iYear2 = calendar.get(Calendar.YEAR);
	    int iMonth2 = calendar.get(Calendar.MONTH);
	    int iDay2 = calendar.get(Calendar.DAY_OF_MONTH);

	    return(iYear1 == iYear2 && iMonth1 == iMonth2 && iDay1 == iDay2);
	}
	
	// Take 2 times and determine if they are on the same day in UTC.
	public static boolean isOnSameDayAllday(long lStartTime, long lEndTime)
	{
	    // Allday times are compared as UTC dates, so the device time zone cannot move them to a
	    // neighboring day.
	    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	    calendar.setTimeInMillis(lStartTime);
	    
	    int iYear1 = calendar.get(Calendar.YEAR);
	    int iMonth1 = calendar.get(Calendar.MONTH);
	    int iDay1 = calendar.get(Calendar.DAY_OF_MONTH);
	    
	    calendar.setTimeInMillis(lEndTime);
	    int iYear2 = calendar.get(Calendar.YEAR);
	    int iMonth2 = calendar.get(Calendar.MONTH);
	    int iDay2 = calendar.get(Calendar.DAY_OF_MONTH);

	    return(iYear1 == iYear2 && iMonth1 == iMonth2 && iDay1 == iDay2);
	}

	/**
	 * Allday events always report 12:00. Call this again after changing m_lStartTime or m_bAllday.
	 */
	public void updateDayTimeValues()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(m_lStartTime);
		m_iHour = cal.get(Calendar.HOUR_OF_DAY);
		m_iMinute = cal.get(Calendar.MINUTE);
		if(m_bAllday)
		{
			m_iHour = 12;
			m_iMinute = 0;
		}
	}
	
	// Minimum duration used for conflict checks, based on the event minimum height setting
	private static long dayViewHeightToMinDuration(int iEventMinHeight)
	{
		// Settings 1 and 4 both give 15 minutes. Setting 3 and any unknown setting give 30
		// minutes.
		switch(iEventMinHeight)
		{
			default:
			case 3:
				return(1000 * 60 * 30);

			case 0:
				return(1000 * 60 * 10);
				
			case 1:
				return(1000 * 60 * 15);
				
			case 2:
				return(1000 * 60 * 20);
				
			case 4:
				return(1000 * 60 * 15);
		}
	}
}
