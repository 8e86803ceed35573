package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

public class TimeZoneEntry implements Comparable<TimeZoneEntry>{
    public static final String TAG = "TimeZoneEntry";
    public String                 m_sDisplayName = null;
    public String                 m_sTimeZoneID = null;
    public long                   m_lOffset = 0;
    public boolean                  m_bHasDST = false;
    public ArrayList<String>    m_arrayTimeZoneIDs = new ArrayList<String>();
    public static TimeZoneEntry[] TZ_ALL = null;
    public boolean m_bIsUnknown = false;
    public String m_sStartDate = null;
    public String m_sEndDate = null;
    
    public static interface TimeZoneGetAllListener {
        public void onComplete(TimeZoneEntry[] timeZones);
    }
    
    public TimeZoneEntry(String sDisplayName, String sTimeZoneID, long lOffset, boolean bHasDST, String startDate, String endDate) {
        m_sDisplayName = sDisplayName;
        m_sTimeZoneID = sTimeZoneID;
        m_lOffset = lOffset;
        m_bHasDST = bHasDST;
        m_sStartDate = startDate;
        m_sEndDate = endDate;
        // The primary ID is always the first element of m_arrayTimeZoneIDs.
        addTimeZoneID(sTimeZoneID);
    }
    
    public static void ThreadGetAll(final Context context) {
        ThreadGetAll(context, null);
    }
    
    public static void ThreadGetAll(final Context context, final TimeZoneGetAllListener listener) {
        new Thread() {
            public void run() {
                // The listener runs on this worker thread, not the caller's, and may receive null.
                getAll(context);  // Now that we are in our own thread just call getAll()
                if(listener != null)
                    listener.onComplete(TZ_ALL);
            }
        }.start();
    }

    public static TimeZoneEntry[] getAll(Context context) {
        return getAll(context, true);
    }
    
    /**
     * Synchronized so concurrent callers build the list once. Once TZ_ALL is set it is returned as
     * is, even when mergeSimilarTZ differs from the call that built it. The result is null when no
     * entries were collected.
     */
    public static synchronized TimeZoneEntry[] getAll(Context context, boolean mergeSimilarTZ) {
        TimeZoneEntry[] tzAll = null;
        
        if(TZ_ALL != null)
            return(TZ_ALL);
        
        Log.d(TAG, "getAll() START");
        ArrayList<TimeZoneEntry> m_arrayTimeZones = new ArrayList<TimeZoneEntry>();
        HashMap<String, TimeZoneEntry> mapDups = new HashMap<String, TimeZoneEntry>();
        String[] tzIDs = java.util.TimeZone.getAvailableIDs(); 
        
        // Build an array based upon unique display names (this eliminates the duplicate GMT entries)
        String startGMT = TimeZone.getTimeZone("GMT").getDisplayName();
        // Cuts the GMT display name at its sign to get a prefix. For example "GMT+00:00" becomes
        // "GMT". If neither '+' nor '-' appears after position 0, the whole name is used as the
        // prefix.
        int plusIndex = startGMT.indexOf("+");
        if(plusIndex > 0)
            startGMT = startGMT.substring(0, plusIndex);
        else {
            int minusIndex = startGMT.indexOf("-");
            if(minusIndex > 0)
                startGMT = startGMT.substring(0, minusIndex);
        }
        
        // Include some of the most common default time zones first and in this order
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("Pacific/Honolulu")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("Pacific/Midway")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/Anchorage")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/Los_Angeles")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/Denver")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/Phoenix")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/Chicago")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/Costa_Rica")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/New_York")));
        m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getTimeZone("America/Lima")));
        
        // Now add the default mobile device time zone if it isn't already listed
        boolean bAddDefaultTimeZone = true;
        String defaultTimeZoneID = TimeZone.getDefault().getID();
        for(TimeZoneEntry tzeTemp : m_arrayTimeZones) {
            if(tzeTemp.m_sTimeZoneID.equalsIgnoreCase(defaultTimeZoneID)) {
                bAddDefaultTimeZone = false;
                break;
            }
        }
        if(bAddDefaultTimeZone)
            m_arrayTimeZones.add(timeZoneToEntry(context, TimeZone.getDefault()));
        
        // Finally put all of predefined time zones into the hash map so we can identify duplicates to merge as we continue
        for(TimeZoneEntry tzEntry : m_arrayTimeZones) {
            String hashKey = getTimeZoneHashKey(tzEntry);
            mapDups.put(hashKey, tzEntry);            
        }
        
        int iNumTZIDs = (tzIDs != null) ? tzIDs.length : 0;
        for(int iTimeZone = 0; iTimeZone < iNumTZIDs; iTimeZone++) {
            TimeZoneEntry tze = timeZoneToEntry(context, TimeZone.getTimeZone(tzIDs[iTimeZone]));
            String hashKey = getTimeZoneHashKey(tze);
            // With merging on, any zone whose display name begins with the GMT prefix is dropped.
            // The predefined entries above never pass through this test.
            if(startGMT != null && startGMT.length() > 0 && tze.m_sDisplayName.startsWith(startGMT) && mergeSimilarTZ) {
                // Filter these out since they are the plain GMT- or GMT+ entries
            }
            else if(mapDups.containsKey(hashKey) && mergeSimilarTZ) {
                // Duplicate display name (but different timezone ID) so just add it to the list of IDs in a single entry
                TimeZoneEntry tzePrevious = mapDups.get(hashKey);
                tzePrevious.addTimeZoneID(tze.m_sTimeZoneID);
            }
            else {
                m_arrayTimeZones.add(tze);
                mapDups.put(hashKey, tze);
            }
        }
        
        // Sort by offset
        Collections.sort(m_arrayTimeZones);
        
        if(m_arrayTimeZones.size() > 0)
             tzAll = m_arrayTimeZones.toArray(new TimeZoneEntry[m_arrayTimeZones.size()]);
        
        TZ_ALL = tzAll;  // Cache it so we only ever pull the list once
        Log.d(TAG, "getAll() END (" + (tzAll != null ? tzAll.length : 0) + " entries)");
        return(tzAll);
    }
    
    private static TimeZoneEntry timeZoneToEntry(Context context, TimeZone tz) {
        String sDisplayName = null;
        long lOffset = 0;
        boolean bHasDST = tz.useDaylightTime();
        ClxSimpleDateFormat df = ClxSimpleDateFormat.getMediumDateFormat(context);
        
        // The daylight name is used only while the zone is in DST right now. The same zone can
        // therefore get a different display name, and a different merge key, depending on the day
        // the list is built.
        if(tz.getOffset(System.currentTimeMillis()) != tz.getRawOffset())
            sDisplayName = tz.getDisplayName(true, TimeZone.LONG);
        else
            sDisplayName = tz.getDisplayName();
        String tzID = tz.getID();
    
        // Some time zones have an entry for 'Standard Time' and 'Daylight Savings Time' so
        // replace one of the occurrences of 'Standard' with nothing. An example is 
        // "Central Standard Time". Another is "Central Standard Time" in "America/North_Dakota"
        // which has an id of "America/North_Dakota/Center"
        if(sDisplayName != null)
            sDisplayName = sDisplayName.replace(" Standard ", " ");
        
        if(bHasDST) {
            // Some time zones say they support daylight savings time but don't really since getDSTStart() returns null
            // so set bHasDST to false in this case
            if(getDSTStart(tz) == null)
                bHasDST = false;
        }
        
        // For performance get were only going to calculate the start and end date for this year
        // for the spinner (it won't perform as fast if we need to calculate the start and end dates
        // for every year)
        String startDate = null;
        String endDate = null;
        Calendar cStart = getDSTStart(tz);
        Calendar cEnd = getDSTEnd(tz);
        if(cStart != null)
            startDate = df.format(cStart);
        if(cEnd != null)
            endDate = df.format(cEnd);
        
        // The stored offset is the raw, standard-time offset, so sorting and the GMT line ignore
        // DST.
        lOffset = tz.getRawOffset();
        return new TimeZoneEntry(sDisplayName, tzID, lOffset, bHasDST, startDate, endDate);
    }
    
    /***
     * Responsible for uniquely identifying the passed in entry based upon the display name and whether or
     * not it supports DST
     * @param tze Entry to return unique ID for
     * @return Returns unique string identifier for this object and all others that identical to it
     ***/
    private static String getTimeZoneHashKey(TimeZoneEntry tze) {
        // The key is the display name, plus "NoDST" when DST is absent, uppercased so merging
        // ignores case. For example "Central Time" without DST gives "CENTRAL TIMENODST".
        String sHashCode = tze.m_sDisplayName;
        if(!tze.m_bHasDST)
            sHashCode += "NoDST";
        sHashCode = sHashCode.toUpperCase();
        return(sHashCode);
    }
    
    public String toString() {
        return m_sDisplayName;
    }
    
    /**
     * Order is raw offset ascending, then display name ignoring case, then DST entries before
     * non-DST ones. Entries equal in all three compare as 0.
     */
    public int compareTo(TimeZoneEntry tze) {
        // The list is always sorted based upon offset first
        
        if(m_lOffset < tze.m_lOffset)
            return(-1);
        else if(m_lOffset > tze.m_lOffset)
            return(1);
        
        // Time zones with the same offsets should be sorted by name
        int iCompare = m_sDisplayName.compareToIgnoreCase(tze.m_sDisplayName);
        if(iCompare == 0) {
            // Put items with DST first
            if(			m_bHasDST && !tze.m_bHasDST)
                iCompare = -1;
            else if(	!m_bHasDST && tze.m_bHasDST)
                iCompare = 1;
        }
        return(iCompare);
    }
    
    public void addTimeZoneID(String sID) {
        m_arrayTimeZoneIDs.add(sID);
    }
    
    public boolean hasID(String sID) {
        for(String sEntryID : m_arrayTimeZoneIDs) {
            if((sEntryID != null && sEntryID.equalsIgnoreCase(sID)))
                return(true);
            else if(Utility.isNullOrEmpty(sEntryID) && Utility.isNullOrEmpty(sID)) {
                // The unknown entry
                return(true);
            }
        }
        return(false);
    }
    
    public static Calendar getDSTStart(TimeZone tz) {
        return getDSTStart(tz, 0);
    }
    
    /**
     * Scans forward a day at a time from 1 January at noon and returns the first day whose noon
     * DST state differs from 1 January's, in either direction. iYear 0 keeps the current year.
     * Minutes and seconds keep the current time's values. Returns null if the state never changes.
     */
    public static Calendar getDSTStart(TimeZone tz, int iYear) {
        Calendar cal = Calendar.getInstance(tz);
        
        // Save time by checking if DST is even supported
        if(tz.useDaylightTime() == false)
            return(null);
        
        if(iYear > 0)
            cal.set(Calendar.YEAR, iYear);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        java.util.Date dtStart = cal.getTime();
        boolean bStartInDST = tz.inDaylightTime(dtStart);
        boolean bInDST = bStartInDST;
        for(int x = 0; x < 365; x++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            java.util.Date dt = cal.getTime();
            boolean bNewDST = tz.inDaylightTime(dt);
            if(bNewDST != bInDST) {
                // Toggled DST
                bInDST = !bInDST;
                if(bInDST && !bStartInDST)  // In DST and did not start in DST
                    return cal;
                else if(!bInDST && bStartInDST)  // Not in DST and started in DST
                    return cal;
            }
        }
        
        return(null);
    }
    
    public static Calendar getDSTEnd(TimeZone tz) {
        return getDSTEnd(tz, 0);
    }
    
    /**
     * Scans backward from 31 December at noon. If that day is in DST, it returns the last
     * preceding day out of DST. Otherwise it returns the day after the last noon in DST, which is
     * the first standard-time day. Returns null if nothing toggles.
     */
    public static Calendar getDSTEnd(TimeZone tz, int iYear) {
        Calendar cal = Calendar.getInstance(tz);
        
        // Save time by checking if DST is even supported
        if(tz.useDaylightTime() == false)
            return(null);

        if(iYear > 0)
            cal.set(Calendar.YEAR, iYear);
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        java.util.Date dtStart = cal.getTime();
        boolean bStartInDST = tz.inDaylightTime(dtStart);
        boolean bInDST = bStartInDST;
        for(int x = 0; x < 365; x++) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            java.util.Date dt = cal.getTime();
            boolean bNewDST = tz.inDaylightTime(dt);
            if(bNewDST != bInDST) {
                // Toggled DST
                bInDST = !bInDST;
                if(!bInDST && bStartInDST)  // Not in DST and started in DST
                    return cal;
                else if(bInDST && !bStartInDST) { // In DST and did not start in DST
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    return(cal);
                }
            }
        }

        return(null);
    }
    
    public static void logTimeZones(Context context) {
        // The cache is saved and cleared so the unmerged list is built for logging only. Restoring
        // it afterwards keeps that unmerged list out of TZ_ALL.
        TimeZoneEntry[] tzCached = TZ_ALL;
        TZ_ALL = null;
        
        Log.d(TAG, "logTimeZones()");
        TimeZoneEntry[] tzAll = getAll(context, false);
        if(tzAll != null) {
            int iNumZones = tzAll.length;
            for(int i = 0; i < iNumZones; i++) {
                TimeZone tz = TimeZone.getTimeZone(tzAll[i].m_sTimeZoneID);
                String sString = "TimeZone(" + i + " of " + iNumZones + ") " + tzToString(tz, context);
                Log.d(TAG, sString);
            }
        }
        TZ_ALL = tzCached;
    }
    
    public static String tzToString(TimeZone tz, Context context) {
        ClxSimpleDateFormat df = ClxSimpleDateFormat.getDateFormatCL(context);
        
        String sTimeZone = tz.getID() + " [" + tz.getDisplayName() + "]";
        
        Calendar cDSTStart = getDSTStart(tz);
        if(cDSTStart != null)
            sTimeZone += (" [DST Start: " + df.format(cDSTStart.getTimeInMillis()) + "]");
        
        Calendar cDSTEnd = getDSTEnd(tz);
        if(cDSTEnd != null)
            sTimeZone += (" [DST End: " + df.format(cDSTEnd.getTimeInMillis()) + "]");
        
        // Milliseconds to minutes. For example -18000000 becomes -300.
        sTimeZone += (" [RawOffset: " + (tz.getRawOffset() / 60000) + "]");
        sTimeZone += (" [Savings: " + (tz.getDSTSavings() / 60000) + "]");
        
        return(sTimeZone);
    }
    
    public static void setTimeZone(Spinner spTimeZones, TimeZone tz) {
        if(spTimeZones == null)
            Log.d(TAG, "setTimeZone() called with null spinner");
        else if(tz == null)
            Log.d(TAG, "setTimeZone() called with null timezone");
        else
            setTimeZone(spTimeZones, tz.getID());
    }
    
    public static void setTimeZone(ButtonSpinner spTimeZones, TimeZone tz) {
        if(spTimeZones == null)
            Log.d(TAG, "setTimeZone() called with null spinner");
        else if(tz == null)
            setTimeZone(spTimeZones, (String)null);  // Unknown time zone is sometimes represented by null so we need to keep calling the versions that accept it. This way if the spinner adapter doesn't always contain a null representation things degrade appropriately
        else
            setTimeZone(spTimeZones, tz.getID());
    }
    
    public static void setTimeZone(Spinner spTimeZones, String sID) {
        if(spTimeZones != null) {
            int iSelectedItem = spTimeZones.getSelectedItemPosition();
            
            int iCount = spTimeZones.getCount();
            for(int x = 0; x < iCount; x++) {
                TimeZoneEntry tzEntry = (TimeZoneEntry)spTimeZones.getItemAtPosition(x); 
                // An empty or null ID selects the unknown entry. Otherwise the first entry holding
                // the ID, ignoring case, wins. The default zones sit at the top and also appear in
                // the full list, so a match lands on the top copy.
                if((Utility.isNullOrEmpty(sID) && tzEntry.m_bIsUnknown) || (sID != null && tzEntry.hasID(sID))) {
                    Log.d(TAG, "setTimeZone() found");
                    if(x != iSelectedItem)
                        spTimeZones.setSelection(x);  // before calling this only set it if they aren't the same
                    return; // FOUND
                }
            }
            Log.d(TAG, "setTimeZone() not found (" + (sID != null ? sID : "<unknown>") + ") (iCount = " + iCount + ")");
        }
        else
            Log.d(TAG, "setTimeZone() called with null timezone");
    }
    
    public static void setTimeZone(ButtonSpinner spTimeZones, String sID) {
        if(spTimeZones != null) {
            int iSelectedItem = spTimeZones.getSelectedItemPosition();
            
            int iCount = spTimeZones.getCount();
            for(int x = 0; x < iCount; x++) {
                TimeZoneEntry tzEntry = (TimeZoneEntry)spTimeZones.getItemAtPosition(x); 
                if((Utility.isNullOrEmpty(sID) && tzEntry.m_bIsUnknown) || (sID != null && tzEntry.hasID(sID))) {
                    Log.d(TAG, "setTimeZone() found");
                    if(x != iSelectedItem)
                        spTimeZones.setSelection(x);  // before calling this only set it if they aren't the same
                    return; // FOUND
                }
            }
            Log.d(TAG, "setTimeZone() not found (" + (sID != null ? sID : "<unknown>") + ") (iCount = " + iCount + ")");
        }
        else
            Log.d(TAG, "setTimeZone() called with null timezone");
    }
    
    
    /***
     * This adapter builds a list of time zones that can be used with a spinner
     ***/
    public static class TimeZoneSpinnerAdapter extends BaseAdapter {
        public static int m_iDropDownResourceID = android.R.layout.simple_list_item_2;
        public static int m_iTextViewResourceID = android.R.layout.simple_spinner_item;
        
        protected Context            m_cContext = null;
        protected TimeZoneEntry[]	 m_cEntries = null;
        protected int                m_iSelectedItemIndex = -1;
        protected boolean            m_bTimeZonesLoaded = false;
        protected ArrayList<TimeZoneEntry>  m_arrayDefaultTimeZones = new ArrayList<TimeZoneEntry>();
        
        public TimeZoneSpinnerAdapter(Context context) {
            this(context, false);
        }
        
        public TimeZoneSpinnerAdapter(Context context, boolean bUseDefaultZonesOnly) {
            this(context, bUseDefaultZonesOnly, null);
        }
        
        public TimeZoneSpinnerAdapter(Context context, boolean bUseDefaultZonesOnly, ArrayList<String> arraySelected) {
            this(context, bUseDefaultZonesOnly, arraySelected, false);
        }
        
        public TimeZoneSpinnerAdapter(Context context, boolean bUseDefaultZonesOnly, ArrayList<String> arraySelected, boolean bInitialzeToUnknown) {
            m_cContext = context;
            
            // Last used timezone is a list of UI entries that should be at the top of the list
            // this includes the unknown entry, the currently set timezone, and any other 
            // pre-selected entries
            
            if(bInitialzeToUnknown) {
                String sUnknownTimeZone = context.getString(R.string.unknown);
                TimeZoneEntry tzEntry = new TimeZoneEntry(sUnknownTimeZone, "", 0, false, null, null);
                tzEntry.m_bIsUnknown = true;
                m_arrayDefaultTimeZones.add(tzEntry);
            }
            
            if(arraySelected != null && arraySelected.size() > 0) {
                String defaultTimeZoneID = TimeZone.getDefault().getID();
                m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getDefault()));
                
                for(String sID : arraySelected) {
                    if(sID != null && !defaultTimeZoneID.equalsIgnoreCase(sID))
                        m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getTimeZone(sID)));
                }
            }
            else
                m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getDefault()));
                
            // The list of time zones takes time to collect but fortunately they don't change so we
            // can cache it for future use. If it isn't cached yet, collect it in a separate thread
            
            if(bUseDefaultZonesOnly || TZ_ALL != null) {
                // Either the list is cached already or only the default zones were requested
                m_cEntries = mergeEntries(m_arrayDefaultTimeZones, getAll(context));
                m_bTimeZonesLoaded = true;
            }
            else {
                m_cEntries = m_arrayDefaultTimeZones.toArray(new TimeZoneEntry[m_arrayDefaultTimeZones.size()]);
                // Binds to the constructing thread's Looper, so this constructor must run on a
                // thread that has one. The refresh is posted back to that thread.
                final Handler handler = new Handler();
                ThreadGetAll(m_cContext, new TimeZoneGetAllListener() {
                    @Override
                    public void onComplete(TimeZoneEntry[] timeZones) {
                        // Runs on the worker thread. The merged array replaces m_cEntries on the
                        // Looper thread, right before the change notification.
                        final TimeZoneEntry[] arrayMerged = mergeEntries(m_arrayDefaultTimeZones, timeZones);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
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
         * Defaults come first, followed by every entry of the second array. No duplicates are
         * removed, so the default zones appear twice.
         */
        protected TimeZoneEntry[] mergeEntries(ArrayList<TimeZoneEntry> arrayEntries1, TimeZoneEntry[] arrayEntries2) {
            ArrayList<TimeZoneEntry> arrayEntries = new ArrayList<TimeZoneEntry>();
            
            arrayEntries.addAll(arrayEntries1);
            
            for(TimeZoneEntry entry : arrayEntries2)
                arrayEntries.add(entry);
            
            return(arrayEntries.toArray(new TimeZoneEntry[arrayEntries.size()]));
        }
        
        public View getView(int iPosition, View convertView, ViewGroup parent) {
            return(getDropDownView(iPosition, convertView, parent));
        }
        
        public View getDropDownView(int iPosition, View convertView, ViewGroup parent) {
            View vView = null;
            
            if(convertView == null || convertView.getId() != m_iDropDownResourceID) {
                vView = View.inflate(m_cContext, m_iDropDownResourceID, null);
                TextView	tvLine1 = (TextView)vView.findViewById(android.R.id.text1);
                TextView	tvLine2 = (TextView)vView.findViewById(android.R.id.text2);
    
                if(App.GetSdkVersion() < 14) {
                    tvLine1.setTextAppearance(m_cContext, R.style.LargeSpinnerItem); 
                    tvLine2.setTextAppearance(m_cContext, android.R.style.TextAppearance_Widget_TextView_SpinnerItem);
                }
                else {
                    tvLine1.setTextSize(18); 
                    tvLine2.setTextSize(11);
                    tvLine1.setLines(1);
                    tvLine2.setLines(1);
                    tvLine1.setEllipsize(TextUtils.TruncateAt.END);
                    tvLine2.setEllipsize(TextUtils.TruncateAt.END);
                    
                    float density = App.getDisplayMetrics(m_cContext).scaledDensity;
                    // The minimum height is 50 scaled pixels. At a scaledDensity of 2 that is 100
                    // px.
                    vView.setMinimumHeight((int)(50 * density));
                }
                BaseActivity.updateAllFonts((ViewGroup)vView);
            }
            else
                vView = convertView;
            
            TimeZoneEntry tzEntry = (TimeZoneEntry)getItem(iPosition);
        	
        	TextView	tvLine1 = (TextView)vView.findViewById(android.R.id.text1);
            TextView	tvLine2 = (TextView)vView.findViewById(android.R.id.text2);
            if(tzEntry != null && tvLine2 != null && tvLine1 != null) {
            	tvLine1.setText(tzEntry.m_sDisplayName);
                
                // Show the GMT offset on the second line of each entry for easier identification
                
                long lOffsetMinutes = tzEntry.m_lOffset / 60000;
                int iHours = (int)(lOffsetMinutes / 60);
                int iMinutes = (int)Math.abs(lOffsetMinutes % 60);
                String sEntry = String.format("GMT%+d:%02d", iHours, iMinutes);
                
                if(!tzEntry.m_bHasDST) {
                    sEntry += " " + m_cContext.getString(R.string.no_daylight_savings_time);
                }
                
                tvLine2.setText(sEntry);
            }
            
            return(vView);
        }

        @Override
        public int getCount() {
            return(m_cEntries != null ? m_cEntries.length : 0);
        }

        @Override
        public Object getItem(int iPosition) {
            Object obj = null;
            // Positions past the end yield null, which getDropDownView skips.
            if(m_cEntries != null && iPosition < m_cEntries.length)
                obj = m_cEntries[iPosition]; 
            return(obj);
        }

        @Override
        public long getItemId(int iPosition) {
            return iPosition;
        }
        
        /**
         * True once the full list has been merged in, either in the constructor or when the worker
         * thread completes.
         */
        public boolean isTimeZoneListLoaded() {
            return(m_bTimeZonesLoaded);
        }
    }
}
