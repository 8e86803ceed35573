/*
 * Builds a sorted, cached list of time zone entries from the platform's available IDs and shows
 * them in spinners. Each entry holds a display name, a raw offset, a DST flag and formatted DST
 * start and end dates. getAll fills the static cache TZ_ALL once. It puts a few named zones and
 * the device default first, then folds each later zone whose display name and DST flag match an
 * earlier entry into that entry's ID list. ThreadGetAll runs the same build on a worker thread,
 * and TimeZoneSpinnerAdapter uses it to replace a defaults-only list with the full one.
 * setTimeZone selects the spinner row whose ID list contains a given ID, using hasID.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * One selectable row that can stand for several time zone IDs sharing a display name and DST flag;
 * its natural order is by raw offset, then name, then DST.
 */
public class TimeZoneEntry implements Comparable<TimeZoneEntry>
{
	public static final String TAG = "TimeZoneEntry";
	
	public String m_sDisplayName = null;
	public String m_sTimeZoneID = null;
	/**
	 * Raw offset from TimeZone.getRawOffset in milliseconds, excluding daylight savings; compareTo
	 * sorts on it first and the adapter formats it as GMT hours and minutes.
	 */
	public long m_lOffset = 0;
	
	/**
	 * Every ID merged into this entry; the constructor adds the entry's own ID first, so index 0
	 * always equals m_sTimeZoneID.
	 */
	public ArrayList<String> m_arrayTimeZoneIDs = new ArrayList<String>();
	/**
	 * True only when the zone uses daylight time and getDSTStart finds a change within the current
	 * year; entries with false get the "no daylight savings" suffix in the adapter.
	 */
	public boolean m_bHasDST = false;
	public String m_sStartDate = null;
	public String m_sEndDate = null;
	
	public TimeZoneEntry(String sDisplayName, String sTimeZoneID, long lOffset, boolean bHasDST, String sStartDate, String sEndDate)
	{
		m_sDisplayName = sDisplayName;
		m_sTimeZoneID = sTimeZoneID;
		m_lOffset = lOffset;
		m_bHasDST = bHasDST;
		m_sStartDate = sStartDate;
		m_sEndDate = sEndDate;
		
		addTimeZoneID(sTimeZoneID);
	}
	
	/**
	 * Process-wide cache; once non-null, every later getAll call returns it unchanged whatever
	 * bMergeDuplicates is, and logTimeZones clears it only temporarily.
	 */
	public static TimeZoneEntry[] TZ_ALL = null;
	
	public static void ThreadGetAll(final Context cContext)
	{
		ThreadGetAll(cContext, null);
	}
	
	/**
	 * onComplete runs on the new worker thread, not the caller's, and receives TZ_ALL, which is
	 * null when the build produced no entries.
	 */
	public static void ThreadGetAll(final Context cContext, final TimeZoneGetAllListener listener)
	{
		new Thread()
		{
			public void run()
			{
				getAll(cContext);
				if(listener != null)
					listener.onComplete(TZ_ALL);
			}
		}.start();
	}
	
	public static TimeZoneEntry[] getAll(Context cContext)
	{
		return(getAll(cContext, true));
	}
	
	/**
	 * Synchronized on the class so a background build and a synchronous caller never build twice;
	 * the later caller waits, then returns the cache.
	 */
	public static synchronized TimeZoneEntry[] getAll(Context cContext, boolean bMergeDuplicates)
	{
		if(TZ_ALL != null)
			return(TZ_ALL);
		
		Log.d(TAG, "getAll() START");
		ArrayList<TimeZoneEntry> arrayEntries = new ArrayList<TimeZoneEntry>();
		HashMap<String, TimeZoneEntry> mapEntries = new HashMap<String, TimeZoneEntry>();
		
		final String sIDs[] = TimeZone.getAvailableIDs();
		
		// Get the GMT display name prefix; entries starting with it are skipped below when merging
		TimeZone.getTimeZone("GMT");
		String sCurrentTimeZone = TimeZone.getTimeZone("GMT").getDisplayName();
		// Keeps only the text before the first sign, e.g. a name of "GMT+00:00" would leave "GMT";
		// a sign at index 0 is ignored, and a name with no sign is kept whole.
		int iPlus = sCurrentTimeZone.indexOf("+");
		if(iPlus > 0)
			sCurrentTimeZone = sCurrentTimeZone.substring(0, iPlus);
		else
		{
			int iNeg = sCurrentTimeZone.indexOf("-");
			if(iNeg > 0)
				sCurrentTimeZone = sCurrentTimeZone.substring(0, iNeg);
		}
		
		// Add some of the most popular timezones first so they take precedence when merging duplicates
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("Pacific/Honolulu")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("Pacific/Midway")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Anchorage")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Los_Angeles")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Denver")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Phoenix")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Chicago")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Costa_Rica")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/New_York")));
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Lima")));
		
		boolean bCurrentTimeZoneFound = false;
		// Seed IDs are compared with the default ID ignoring case, so the default zone is appended
		// as a seed only when it is not already one of them.
		String sCurrentTimeZoneID = TimeZone.getDefault().getID();
		for(TimeZoneEntry entry : arrayEntries)
		{
			if(entry.m_sTimeZoneID.equalsIgnoreCase(sCurrentTimeZoneID))
				bCurrentTimeZoneFound = true; 
		}
		
		// If this wasn't already added, add the current timezone
		if(bCurrentTimeZoneFound == false)
			arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getDefault()));
		
		// Add our default entries to the map
		for(TimeZoneEntry entry : arrayEntries)
			mapEntries.put(getTimeZoneHashKey(entry), entry);
		
		// A null array from getAvailableIDs is treated as zero IDs, leaving just the seeds.
		int iCount = sIDs != null ? sIDs.length : 0;
		for(int iIndex = 0; iIndex < iCount; iIndex++)
		{
			TimeZone tz = TimeZone.getTimeZone(sIDs[iIndex]);
			TimeZoneEntry entry = timeZoneToEntry(cContext, tz);
			String sHashKey = getTimeZoneHashKey(entry);
			
			// If this has the GMT prefix at the start of the Display String
			// AND they are merging them, do not add it, otherwise, add it
			boolean bSpecialCase = sCurrentTimeZone != null && sCurrentTimeZone.length() > 0 && entry.m_sDisplayName.startsWith(sCurrentTimeZone) ? true : false;
			// When merging, names starting with the GMT prefix are dropped outright rather than
			// merged. Without merging, every available zone is appended, including repeats of the
			// seeds.
			if(bSpecialCase == false || bMergeDuplicates == false)
			{
				if(mapEntries.containsKey(sHashKey) == false || bMergeDuplicates == false)
				{
					arrayEntries.add(entry);
					mapEntries.put(sHashKey, entry);
				}
				else
				{
					// Because the seeds entered the map first, a later zone with the same key adds
					// its ID to the seed, and the seed's name and offset are kept.
					TimeZoneEntry entryMap = mapEntries.get(sHashKey);
					entryMap.addTimeZoneID(entry.m_sTimeZoneID);
				}
			}
		}
		
		// Sorting happens after merging, so seed order does not affect the final order, only which
		// entry wins a merge.
		Collections.sort(arrayEntries);
		
		// An empty list yields null instead of an empty array, and that null is cached in TZ_ALL.
		TimeZoneEntry arrayZones[] = arrayEntries.size() > 0 ? (TimeZoneEntry[])arrayEntries.toArray(new TimeZoneEntry[arrayEntries.size()]) : null;
		TZ_ALL = arrayZones;
		
		Log.d(TAG, "getAll() END (" + (arrayZones != null ? arrayZones.length : 0) + " entries)");
		return(arrayZones);
	}
	
	/**
	 * Chooses the daylight long name when the zone's offset right now differs from its raw offset,
	 * then removes " Standard ", e.g. "Pacific Standard Time" becomes "Pacific Time".
	 */
	private static TimeZoneEntry timeZoneToEntry(Context cContext, TimeZone tz)
	{
		ClxSimpleDateFormat sdfMedium = ClxSimpleDateFormat.getMediumDateFormat(cContext);
		boolean bUseDayFormat = false;
		if(tz.getOffset(System.currentTimeMillis()) != tz.getRawOffset())
			bUseDayFormat = true;

		String sDisplayName = null;
		if(bUseDayFormat) // Is the timezone currently in DST?
			sDisplayName = tz.getDisplayName(true, TimeZone.LONG);
		else
			sDisplayName = tz.getDisplayName();
		
		String sTimeZoneID = tz.getID();
		boolean bHasDST = tz.useDaylightTime();
		
		if(sDisplayName != null)
			sDisplayName = sDisplayName.replace(" Standard ", " ");
		
		// Treat the timezone as having no DST if no DST start date can be found
		if(bHasDST == true && getDSTStart(tz) == null)
			bHasDST = false;
		// Dates are computed even when bHasDST is false; for zones without daylight time
		// getDSTStart and getDSTEnd return null, so both strings stay null.
		Calendar cStart = getDSTStart(tz);
		String sStartDate = cStart != null ? sdfMedium.format(cStart) : null;
		Calendar cEnd = getDSTEnd(tz);
		String sEndDate = cEnd != null ? sdfMedium.format(cEnd): null;
		
		return(new TimeZoneEntry(sDisplayName, sTimeZoneID, tz.getRawOffset(), bHasDST, sStartDate, sEndDate));
	}
	
	/**
	 * Upper-cases the name and appends "NoDST" for zones without DST, e.g. "Pacific Time" gives
	 * "PACIFIC TIME" with DST and "PACIFIC TIMENODST" without; same key means merge.
	 */
	private static String getTimeZoneHashKey(TimeZoneEntry entry)
	{
		String sKey = entry.m_sDisplayName;
		if(entry.m_bHasDST == false)
			sKey += "NoDST";
		
		return(sKey.toUpperCase());
	}
	
	public String toString()
	{
		return(m_sDisplayName);
	}

	/**
	 * Returns 0 only when offset, name ignoring case, and DST flag all match; otherwise the entry
	 * with DST sorts before one without.
	 */
	public int compareTo(TimeZoneEntry another)
	{
		if(m_lOffset < another.m_lOffset)
			return -1;
		
		if(m_lOffset > another.m_lOffset)
			return 1;
		
		int iResult = m_sDisplayName.compareToIgnoreCase(another.m_sDisplayName);
		if(iResult != 0)
			return iResult;
		
		// If they are both equal or both false, continue
		if(m_bHasDST && another.m_bHasDST == false)
			return -1;
		
		if(m_bHasDST == false && another.m_bHasDST)
			return 1;
		
		return iResult;
	}
	
	public void addTimeZoneID(String sTimeZoneID)
	{
		m_arrayTimeZoneIDs.add(sTimeZoneID);
	}
	
	/**
	 * Case-insensitive linear search over every merged ID, so a row is found by any zone folded
	 * into it.
	 */
	public boolean hasID(String sTimeZoneID)
	{
		boolean bFound = false;
		for(String sID : m_arrayTimeZoneIDs)
		{
			if(sID.equalsIgnoreCase(sTimeZoneID))
			{
				bFound = true;
				break;
			}
		}
		
		return(bFound);
	}
	
	public static Calendar getDSTStart(TimeZone tzTest)
	{
		return(getDSTStart(tzTest, 0));
	}
	
	/**
	 * Starts at noon on January 1 of iYear, or the current year when iYear is 0 or less, in the
	 * zone's own calendar. It steps forward one day at a time for up to 365 days and returns the
	 * first day whose DST state differs from January 1. For a northern zone that is the first DST
	 * day; for a zone in DST on January 1 it is the first standard day. It returns null without
	 * daylight time or without a change.
	 */
	public static Calendar getDSTStart(TimeZone tzTest, int iYear)
	{
		Calendar cTest = Calendar.getInstance(tzTest);
		boolean bReturnValue = false;
		if(tzTest.useDaylightTime())
		{
			if(iYear > 0)
				cTest.set(Calendar.YEAR, iYear);
			cTest.set(Calendar.MONTH, Calendar.JANUARY);
			cTest.set(Calendar.DAY_OF_MONTH, 1);
			cTest.set(Calendar.HOUR_OF_DAY, 12);
			
			boolean bDSTInitial = tzTest.inDaylightTime(cTest.getTime());
			boolean bDSTStart = bDSTInitial;
			
			// Check from January 1st to December 31st
			for(int iDay = 0; iDay < 365; iDay++)
			{
				cTest.add(Calendar.DAY_OF_MONTH, 1);
				if(tzTest.inDaylightTime(cTest.getTime()) != bDSTStart)
				{
					if(bDSTStart == false)
						bDSTStart = true;
					else
						bDSTStart = false;
					
					if((bDSTStart == true && bDSTInitial == false) || (bDSTStart == false && bDSTInitial == true))
					{
						bReturnValue = true;
						break;
					}
				}
			}
		}
		
		if(bReturnValue == false)
			cTest = null;
		
		return(cTest);
	}

	public static Calendar getDSTEnd(TimeZone tzTest)
	{
		return(getDSTEnd(tzTest, 0));
	}
	
	/**
	 * Mirrors getDSTStart, starting at noon on December 31 and walking backward up to 365 days,
	 * returning null when no change is seen.
	 */
	public static Calendar getDSTEnd(TimeZone tzTest, int iYear)
	{
		Calendar cTest = Calendar.getInstance(tzTest);
		boolean bReturnValue = false;
		if(tzTest.useDaylightTime())
		{
			if(iYear > 0)
				cTest.set(Calendar.YEAR, iYear);
			cTest.set(Calendar.MONTH, Calendar.DECEMBER);
			cTest.set(Calendar.DAY_OF_MONTH, 31);
			cTest.set(Calendar.HOUR_OF_DAY, 12);
			
			boolean bDSTInitial = tzTest.inDaylightTime(cTest.getTime());
			boolean bDSTEnd = bDSTInitial;
			
			// Check from December 31st back to January 1st
			for(int iDay = 0; iDay < 365; iDay++)
			{
				cTest.add(Calendar.DAY_OF_MONTH, -1);
				if(tzTest.inDaylightTime(cTest.getTime()) != bDSTEnd)
				{
					if(bDSTEnd == false)
						bDSTEnd = true;
					else
						bDSTEnd = false;
					
					// December 31 in DST: the first day found walking back that is not in DST is
					// returned as is.
					if(bDSTEnd == false && bDSTInitial == true)
					{
						bReturnValue = true;
						break;
					}
					
					if(bDSTEnd == true && bDSTInitial == false)
					{
						// December 31 not in DST: the walk first reaches the last DST day, so one
						// day is added to return the first standard day after the DST period.
						cTest.add(Calendar.DAY_OF_MONTH, 1);
						bReturnValue = true;
						break;
					}
				}
			}
		}
		
		if(bReturnValue == false)
			cTest = null;
		
		return(cTest);
	}
	
	/**
	 * Saves and clears the cache so getAll rebuilds an unmerged list for logging, then puts the
	 * saved merged list back. While this runs, TZ_ALL holds the unmerged list.
	 */
	public static void logTimeZones(Context cContext)
	{
		TimeZoneEntry arSaveEntries[] = TZ_ALL;
		TZ_ALL = null;
		
		Log.d(TAG, "logTimeZones()");
		TimeZoneEntry arTimeZoneEntries[] = getAll(cContext, false);
		if(arTimeZoneEntries != null)
		{
			int iCount = arTimeZoneEntries.length;
			for(int iIndex = 0; iIndex < iCount; iIndex++)
			{
				TimeZoneEntry entry = arTimeZoneEntries[iIndex];
				TimeZone tz = TimeZone.getTimeZone(entry.m_sTimeZoneID);
				
				String sMsg = "TimeZone(" + iIndex + " of " + iCount + ") ";
				sMsg += tzToString(tz, cContext);
				Log.d(TAG, sMsg);
			}
		}
		
		TZ_ALL = arSaveEntries;
	}

	/**
	 * Offsets are divided by 60000 to give minutes, e.g. a raw offset of -28800000 logs as -480.
	 */
	public static String tzToString(TimeZone tz, Context cContext)
	{
		String sReturn = "";
		ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormatCL(cContext);
		sReturn = tz.getID() + " [" + tz.getDisplayName() + "]";
		
		Calendar toDSTStart = getDSTStart(tz);
		if(toDSTStart != null)
			sReturn += " [DST Start: " + sdf.format(toDSTStart.getTimeInMillis()) + "]";
		
		Calendar toDSTEnd = getDSTEnd(tz);
		if(toDSTEnd != null)
			sReturn += " [DST End: " + sdf.format(toDSTEnd.getTimeInMillis()) + "]";
		
		sReturn += " [RawOffset: " + (tz.getRawOffset() / 60000) + "]";
		sReturn += " [Savings: " + (tz.getDSTSavings() / 60000) + "]";
		
		return(sReturn);
	}
	
	/**
	 * Rejects a null spinner or zone, then selects by the zone's ID.
	 */
	public static void setTimeZone(Spinner spinner, TimeZone tzToSet)
	{
		if(spinner == null)
		{
			Log.d(TAG, "setTimeZone() called with null spinner");
			return;
		}
		
		if(tzToSet == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		String sTimeZoneID = tzToSet.getID();
		setTimeZone(spinner, sTimeZoneID);
	}

	public static void setTimeZone(ButtonSpinner spinner, TimeZone tzToSet)
	{
		if(spinner == null)
		{
			Log.d(TAG, "setTimeZone() called with null spinner");
			return;
		}
		
		if(tzToSet == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		String sTimeZoneID = tzToSet.getID();
		setTimeZone(spinner, sTimeZoneID);
	}

	/**
	 * Every spinner item is cast to TimeZoneEntry, so the spinner must be backed by TimeZoneEntry
	 * items. The first row whose ID list contains the ID is chosen. setSelection is skipped when
	 * that row is already selected; no match just logs.
	 */
	public static void setTimeZone(Spinner spinner, String sTimeZoneIDToFind)
	{
		if(sTimeZoneIDToFind == null || sTimeZoneIDToFind.length() == 0 || spinner == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		int iSelected = spinner.getSelectedItemPosition();
		int iCount = spinner.getCount();
		boolean bFound = false;
		for(int iIndex = 0; iIndex < iCount; iIndex++)
		{
			TimeZoneEntry timeZoneEntry = (TimeZoneEntry)spinner.getItemAtPosition(iIndex);
			if(timeZoneEntry.hasID(sTimeZoneIDToFind) == false)
				continue;

			Log.d(TAG, "setTimeZone() found");
			if(iIndex != iSelected)
				spinner.setSelection(iIndex);
			bFound = true;
			break;
		}
		
		if(bFound == false)
			Log.d(TAG, "setTimeZone() not found (" + sTimeZoneIDToFind + ") (iCount = " + iCount + ")");
	}
	
	/**
	 * Same search as the Spinner overload, using this spinner type's position, count, item and
	 * selection calls.
	 */
	public static void setTimeZone(ButtonSpinner spinner, String sTimeZoneIDToFind)
	{
		if(sTimeZoneIDToFind == null || sTimeZoneIDToFind.length() == 0 || spinner == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		int iSelected = spinner.getSelectedItemPosition();
		int iCount = spinner.getCount();
		boolean bFound = false;
		for(int iIndex = 0; iIndex < iCount; iIndex++)
		{
			TimeZoneEntry timeZoneEntry = (TimeZoneEntry) spinner.getItemAtPosition(iIndex);
			if(timeZoneEntry.hasID(sTimeZoneIDToFind) == false)
				continue;

			Log.d(TAG, "setTimeZone() found");
			if(iIndex != iSelected)
				spinner.setSelection(iIndex);
			bFound = true;
			break;
		}
		
		if(bFound == false)
			Log.d(TAG, "setTimeZone() not found (" + sTimeZoneIDToFind + ") (iCount = " + iCount + ")");
	}
	
	/**
	 * Lists the default entries first, then the full sorted list, so the device default zone also
	 * appears again at its sorted place. The list is built at once when asked for synchronous
	 * loading or when the cache already exists. Otherwise it starts with the defaults alone and
	 * fills in later.
	 */
	public static class TimeZoneSpinnerAdapter extends BaseAdapter
	{
		protected Context m_cContext = null;
		protected TimeZoneEntry[] m_cEntries = null;
		protected int m_iSelectedItemIndex = -1;
		protected boolean m_bTimeZonesLoaded = false;
		protected ArrayList<TimeZoneEntry> m_arrayDefaultTimeZones = new ArrayList<TimeZoneEntry>();
		
		/**
		 * Shared by all adapters; a recycled view is reused only when its id equals this value,
		 * otherwise a new row is inflated and styled.
		 */
		public static int m_iDropDownResourceID = android.R.layout.simple_list_item_2;
		public static int m_iTextViewResourceID = android.R.layout.simple_spinner_item;
		
		public TimeZoneSpinnerAdapter(Context cContext)
		{
			this(cContext, false, null);
		}
		
		public TimeZoneSpinnerAdapter(Context cContext, boolean bSynchronous)
		{
			this(cContext, bSynchronous, null);
		}
		
		public TimeZoneSpinnerAdapter(Context context, boolean bSynchronous, ArrayList<String> arrayTimeZones)
		{
			m_cContext = context;

			// The device default is always the first row; requested IDs follow in the given order.
			if(arrayTimeZones == null || arrayTimeZones.size() <= 0)
				m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getDefault()));
			else
			{
				String sCurrentTimeZoneID = TimeZone.getDefault().getID();
				m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getDefault()));
				for(String sTimeZoneID : arrayTimeZones)
				{
					// Null IDs and the default ID, compared ignoring case, are skipped so the
					// default is not listed twice among the defaults.
					if(sTimeZoneID != null && sCurrentTimeZoneID.equalsIgnoreCase(sTimeZoneID) == false)
						m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getTimeZone(sTimeZoneID)));
				}
			}
			
			if(bSynchronous || TimeZoneEntry.TZ_ALL != null)
			{
				m_cEntries = mergeEntries(m_arrayDefaultTimeZones, TimeZoneEntry.getAll(m_cContext));
				m_bTimeZonesLoaded = true;
			}
			else
			{
				m_cEntries = m_arrayDefaultTimeZones.toArray(new TimeZoneEntry[m_arrayDefaultTimeZones.size()]);
				
				// The Handler binds to the constructing thread's Looper, so async construction
				// needs a Looper thread. onComplete runs on the worker thread, and the new entries
				// and the change notification are posted back.
				final Handler handler = new Handler();
				TimeZoneEntry.ThreadGetAll(m_cContext, new TimeZoneGetAllListener()
				{
					public void onComplete(TimeZoneEntry[] zones)
					{
						final TimeZoneEntry[] arrayMerged = mergeEntries(m_arrayDefaultTimeZones, zones);
						
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								m_cEntries = arrayMerged;
								m_bTimeZonesLoaded = true;
								notifyDataSetChanged();
							}
						});
					}
				});
			}
		}

		/**
		 * Concatenates without removing duplicates: all of arrayEntries1 first, then entries2 in
		 * its order.
		 */
		protected TimeZoneEntry[] mergeEntries(ArrayList<TimeZoneEntry> arrayEntries1, TimeZoneEntry entries2[])
		{
			ArrayList<TimeZoneEntry> arrayMergedEntries = new ArrayList<TimeZoneEntry>();
			arrayMergedEntries.addAll(arrayEntries1);
			
			for(TimeZoneEntry entry2 : entries2)
				arrayMergedEntries.add(entry2);
			
			return (TimeZoneEntry[])arrayMergedEntries.toArray(new TimeZoneEntry[arrayMergedEntries.size()]);
		}
		
		@Override
		public long getItemId(int position)
		{
			return(position);
		}
		
		/**
		 * Positions at or past the end return null, which getDropDownView treats as nothing to
		 * draw.
		 */
		public Object getItem(int position)
		{
			if(m_cEntries != null && position < m_cEntries.length)
				return(m_cEntries[position]);
			
			return(null);
		}
		
		public int getCount()
		{
			int iLen = m_cEntries != null ? m_cEntries.length : 0;
			return(iLen);
		}
		
		/**
		 * The closed spinner uses the same two-line row as the drop-down.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return(getDropDownView(position, convertView, parent));
		}
		
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null || convertView.getId() != m_iDropDownResourceID)
			{
				convertView = View.inflate(m_cContext, m_iDropDownResourceID, null);
				
				TextView viewTextLine1 = (TextView) convertView.findViewById(android.R.id.text1);
				TextView viewTextLine2 = (TextView) convertView.findViewById(android.R.id.text2);
				
				if(App.GetSdkVersion() < 14)
				{
			        viewTextLine1.setTextAppearance(m_cContext, R.style.LargeSpinnerItem);
			        viewTextLine2.setTextAppearance(m_cContext, android.R.style.TextAppearance_Widget_TextView_SpinnerItem);
				}
				else
				{
					viewTextLine1.setTextSize(18);
					viewTextLine2.setTextSize(11);
					viewTextLine1.setLines(1);
					viewTextLine2.setLines(1);
					viewTextLine1.setEllipsize(TextUtils.TruncateAt.END);
					viewTextLine2.setEllipsize(TextUtils.TruncateAt.END);
					
			        float scale = App.getDisplayMetrics(m_cContext).scaledDensity;
			        // Minimum row height is 50 scaled pixels, e.g. a scaledDensity of 2.0 gives
			        // 100 pixels.
			        int iDropdownHeight = (int)((50)*scale);
			        convertView.setMinimumHeight(iDropdownHeight);
				}
		        
				// Apply the app's font settings to the inflated view
				BaseActivity.updateAllFonts((ViewGroup) convertView);
			}

			TimeZoneEntry entry = (TimeZoneEntry)getItem(position);
			TextView viewTextLine1 = (TextView)convertView.findViewById(android.R.id.text1);
			TextView viewTextLine2 = (TextView)convertView.findViewById(android.R.id.text2);
			
			if(entry != null && viewTextLine2 != null && viewTextLine1 != null)
			{
				viewTextLine1.setText(entry.m_sDisplayName);
				
				// Create the description
				int iOffsetHour = (int)(entry.m_lOffset / 60000);
				int iOffsetMinutes = Math.abs(iOffsetHour % 60);
				iOffsetHour = iOffsetHour / 60;
				
				String sOffset = String.format("GMT%+d:%02d", iOffsetHour, iOffsetMinutes); 
				if(entry.m_bHasDST == false)
				{
					String sNoSavingsTime = m_cContext.getString(R.string.no_daylight_savings_time);
					sOffset += " " + sNoSavingsTime;
				}

				viewTextLine2.setText(sOffset);
			}
			
			return convertView;
		}
		
		/**
		 * False until the full list has been merged in; before that only the default entries are
		 * shown.
		 */
		public boolean isTimeZoneListLoaded()
		{
			return(m_bTimeZonesLoaded);
		}
	}
	
	/**
	 * Callback for ThreadGetAll; it is invoked on the worker thread, and the array may be null.
	 */
	public interface TimeZoneGetAllListener
	{
		public void onComplete(TimeZoneEntry arrayTimeZones[]);
	}
}
