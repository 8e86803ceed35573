/*
 * Shows a year of events as twelve month grids, either in one layout rebuilt for each year or in a
 * pager holding one page per year, with pages added around the year being viewed. initializeView
 * reads the starting date from the intent, builds the layout and seeds the pages. Refreshes travel
 * as MESSAGE_REFRESH messages on m_handler into refresh, which computes a millisecond range
 * covering the displayed years and starts the internal table build. onBuildInternalTableCompleted
 * then reads events over that same range, resets and marks the MonthInfo day cells in place, and
 * asks every MonthView to redraw its colors. m_iYear is the shared current year that gestures,
 * page changes, go-to-date and restored state all write. supportsClxViewPager picks the mode at
 * every branch.
 */
package com.zaldanix.clusbsync.activities.events;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventMenuHelper;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetMonthView;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.controls.ClxViewPager;
import com.zaldanix.clusbsync.controls.MonthView;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.YearPickerDialog;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.options.DayOfMonthInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as its own event menu bar and title bar callback. All mutable state lives in the fields
 * below, and every handler shown reaches it through the same m_handler message loop or a direct
 * refresh call.
 */
public class EventsYearActivity extends BaseActivity implements EventMenuHelper.EventMenuBar, TitleBarHelper.TitleBar{
    public static final String TAG = "EventsYearActivity";
    /**
     * The what code used by scheduleRefresh. At most one message with this code is pending at a
     * time, and onHandleMessage turns it into a call to refresh.
     */
    protected static final int MESSAGE_REFRESH = 100;
    
    /**
     * Read from preferences in initializeView before any MonthInfo is built, because getMonths
     * passes it to each new month.
     */
    protected int m_iFirstDayOfWeek = Calendar.SUNDAY;
    /**
     * The twelve months marked by onBuildInternalTableCompleted in single-layout mode; in pager
     * mode each EventYearPage keeps its own array instead.
     */
    protected MonthView.MonthInfo[] m_cMonths = null;
    /**
     * The year in focus. It is written by swipe gestures, the page change listener, onGoToDate,
     * onRestoreInstanceState and onResume, and read by refresh and getEventDate.
     */
    protected int m_iYear = 0;
    /**
     * Lower bound in milliseconds for both the internal table build and the event query. refresh
     * sets it to January 1 of the first displayed year.
     */
    protected long m_lStartYear = 0;
    /**
     * Upper bound in milliseconds: January 1 of the year after the last displayed year, so a
     * single year spans exactly twelve months.
     */
    protected long m_lEndYear = 0;
    /**
     * Date carried in the launch intent, or the current time when none is given. getEventDate
     * returns it while the viewed year matches its year.
     */
    protected long m_lInitialDate = 0;
    /**
     * Only created when the pager is not used. It stays null in pager mode, so both touch
     * overrides skip it.
     */
    protected GestureDetector m_gestureDetector = null;
    
    /**
     * Month views for single-layout mode, cleared and refilled by buildYearView and redrawn by
     * refreshMonthViews.
     */
    protected ArrayList<MonthView> m_arrayMonthViews = new ArrayList<MonthView>();
    
    /**
     * We need to manage our year pages so we can update them as well 
     */
    protected ArrayList<EventYearPage> m_arrayYearPages = new ArrayList<EventYearPage>();

    /**
     * Our widget settings
     */
    protected ContentValues m_valuesWidgetSettingsTodayLarge = null;
    /**
     * These four snapshots are taken at the end of onResume and compared in onPause, so a widget
     * is redrawn only when its settings changed while this screen was showing.
     */
    protected ContentValues m_valuesWidgetSettingsTodaySmall = null;
    protected ContentValues m_valuesWidgetSettingsTasksLarge = null;
    protected ContentValues m_valuesWidgetSettingsMonthView  = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Any result other than Success takes one of two paths: with encryption the view is still
        // built and a password is requested, otherwise the activity closes.
        if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success){
            if (ClSqlDatabase.useEncryption(getContext())){
                // If we fail to initialize but we have encryption available, the database probably needs a passkey
                // Display the interface, then prompt for the password
                initializeView();
                verifyEncryptionPassword();
            }else{
                // finish runs before the toast and the return, so onCreate stops here with no view
                // and no gesture detector.
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
                return;
            }
        }else{
        	// The context menu resource is set only on the successful path; the encryption path
        	// builds the view without it.
        	m_iContextMenuID = R.menu.event_month_context;
            initializeView();
            
            // Swipes change m_iYear by one and refresh at once. This path exists only when the
            // pager, which does its own paging, is off.
            if (!supportsClxViewPager())
            	m_gestureDetector = new GestureDetector(this, new GenericGestureListener(this, new GenericGestureListener.GestureListener() {
    			public void onNext(){
    				Log.d(TAG, "onNext()");
    				EventsYearActivity.this.m_iYear++;
    				scheduleRefresh(0);
    			}
    			public void onPrevious(){
    				Log.d(TAG, "onPrevious()");
    				EventsYearActivity.this.m_iYear--;
    				scheduleRefresh(0);
    			}
    			}));
        }
    }
    
    @Override
    public boolean onTitleBar(int iButtonID){
    	return false;
    }
    
    /**
     * The single switch between the pager and the single layout. Returning false selects the
     * single layout, the gesture detector and m_cMonths.
     */
    protected boolean supportsClxViewPager(){
    	return true;
    }
    
    @Override
    protected void initializeView(){
        super.initializeView();
        Calendar cal = Calendar.getInstance();

        // Parse the intent for the new item
        try{
            // The last path segment of the data URI is parsed as milliseconds. A value of 0 means
            // now. A parse failure is swallowed, and the check after the try then falls back to
            // now.
            Uri uri = getIntent().getData();
            if (uri != null){
                m_lInitialDate = Long.parseLong(uri.getLastPathSegment());
                if (m_lInitialDate == 0)
                    m_lInitialDate = cal.getTimeInMillis();
                
                cal.setTimeInMillis(m_lInitialDate);
                Log.d(TAG, "m_lInitialDate = " + m_lInitialDate);
            }
        }catch(Exception ex){}
        
        // cal still holds the current time whenever m_lInitialDate was 0 here, so both fallbacks
        // give the same value.
        if (m_lInitialDate == 0)
            m_lInitialDate = cal.getTimeInMillis();
        
        // This must run before getMonths so the grids start on the chosen weekday.
        m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
        
        // remove the title from the window since we have our own header
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // initialize our month infos that hold information for the month views
        m_iYear = cal.get(Calendar.YEAR);
        m_cMonths = getMonths(m_iYear);

        if (supportsClxViewPager())
        	setContentView(R.layout.event_year_view2); 
        else
        	setContentView(R.layout.event_year_view);
        
        // The menu bar is attached to RelativeLayoutMain and the title bar to LinearLayoutTitle,
        // so both layouts must define these IDs.
        EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 5, this);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);

        if (supportsClxViewPager()){
            // Set a listener for when the user selects a new year
	        ClxViewPager viewPager = (ClxViewPager)findViewById(R.id.viewpager);
	        // Create a new year page starting with our initial year
	        addYearPage(m_iYear);
    		viewPager.setOnPageChangedListener(new ClxViewPager.OnPageChangedListener() {
                @Override
                public void onPageChanged(int myPageIndex){
                    // Pager indexes line up with m_arrayYearPages because addYearPage inserts into
                    // both at the same position.
                    EventYearPage page = EventsYearActivity.this.m_arrayYearPages.get(myPageIndex);
                    if (page != null){
                        EventsYearActivity.this.m_iYear = page.m_iYear;
                        Log.d(TAG, "onPageChanged(" + myPageIndex + ") Year: " + EventsYearActivity.this.m_iYear);

                        // Each missing neighbour year is added after 200 ms and followed by a
                        // refresh. The runnable reads m_iYear when it runs, not when it is posted,
                        // so a swipe made in between shifts which years get added.
                        if (EventsYearActivity.this.getYearPageByYear(EventsYearActivity.this.m_iYear - 1) == null)
                        	m_handler.postDelayed(new Runnable(){
                        		public void run(){
                        			addYearPage(EventsYearActivity.this.m_iYear - 1);
                        			scheduleRefresh(0);
                        		}
                        	}, 200);
                        if (EventsYearActivity.this.getYearPageByYear(EventsYearActivity.this.m_iYear + 1) == null)
                        	m_handler.postDelayed(new Runnable(){
                        		public void run(){
                        			addYearPage(EventsYearActivity.this.m_iYear + 1);
                        			scheduleRefresh(0);
                        		}
                        	}, 200);
                    }
                }
            });
        }
        
        // Both containers are registered so that a long press on either one opens the event month
        // context menu.
        initContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutRelativeChildren));
        registerForContextMenu(findViewById(R.id.RelativeLayoutMain));

        if (supportsClxViewPager()){
        	// One second after the view is built, the previous and next years are added.
        	// addYearPage returns -1 for a year that is already present, so this does no harm if
        	// the page listener got there first.
        	m_handler.postDelayed(new Runnable(){
        		public void run(){
                    addYearPage(EventsYearActivity.this.m_iYear - 1);
                    addYearPage(EventsYearActivity.this.m_iYear + 1);				
        			scheduleRefresh();
        		}
        	}, 1000);
        }
        
        // Runs on both onCreate paths, including the encryption prompt path.
        checkTimeZonePrompt(getContext());
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Each widget is compared against its snapshot from onResume. The tasks widget is updated
        // through an overload that takes no boolean.
        if (WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge))
            WidgetTodayLarge.updateWidget(getContext(), false);

        if (WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall))
            WidgetTodaySmall.updateWidget(getContext(), false);
        
        if (WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge))
            WidgetTasksLarge.updateWidget(getContext());

        if (WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView))
            WidgetMonthView.updateWidget(getContext(), false);
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // With no database nothing below runs, so the widget snapshots keep whatever values they
        // held before.
        if (App.DB == null)
            return;

        // Stores 5 as the last events view and commits only when the stored value differs, which
        // avoids a write on every resume.
        if (App.getPrefLong("eventLastView") != 5){
            App.setPrefLong("eventLastView", 5);
            postPrefCommit(true);
        }

        // Check if we have just launched
        if (m_iYear == 1969){
            Calendar cal = Calendar.getInstance();
            m_iYear = cal.get(Calendar.YEAR);
            m_lInitialDate = cal.getTimeInMillis();
        }
        
        // The one-second delay lets a refresh already queued by onCreate or onRestoreInstanceState
        // be replaced instead of running twice.
        scheduleRefresh(1000);
        
        m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsMonthView  = WidgetMonthView.getWidgetSettings(getContext());
    }
    
    /** Schedule a refresh, replacing any refresh that is already scheduled */
    protected void scheduleRefresh(){
        scheduleRefresh(200);
    }
    protected void scheduleRefresh(long lDelay){
        // Pending refreshes are dropped before posting, so rapid calls merge into one. For
        // example, calls with 200 ms at time 0 and again at 100 give a single refresh at 300.
        if (m_handler.hasMessages(MESSAGE_REFRESH)){
            m_handler.removeMessages(MESSAGE_REFRESH);
        }
        m_handler.sendEmptyMessageDelayed(MESSAGE_REFRESH, lDelay);
    }
    
    @Override
    public boolean onEventMenu(int iButtonID){
        // Only button 5 is handled, by going to today. Any other ID returns false for the caller
        // to handle.
        switch(iButtonID){
        case 5:
            scrollToToday();
            return true;
        }
        return false;
    }
    
    /**
     * Builds new MonthInfo objects for months 0 to 11 of the given year, each using the current
     * m_iFirstDayOfWeek.
     */
    protected MonthView.MonthInfo[] getMonths(int iYear){
        MonthView.MonthInfo[] cMonths;
        cMonths = new MonthView.MonthInfo[12];
        for(int i = 0; i < 12; i++)
            cMonths[i] = new MonthView.MonthInfo(iYear, i, m_iFirstDayOfWeek);
        return cMonths;
    }
    
    /** Clear the dots, color, emoji and record flag of every day in the given months */
    private void clearDays(MonthView.MonthInfo[] monthInfos, int iYear){
        // A full set of twelve months is built just to read default cell values; monthInfos is
        // indexed in step with it, so it must not hold more than twelve months.
        MonthView.MonthInfo[] cFresh = getMonths(iYear);
        for(int i = 0; i < monthInfos.length; i++){
            DayOfMonthInfo[] daysOfMonth = monthInfos[i].m_cDaysOfMonth;
            DayOfMonthInfo dayFresh = cFresh[i].m_cDaysOfMonth[0];
            for(int iDayOfMonth = 0; iDayOfMonth < daysOfMonth.length; iDayOfMonth++){
                daysOfMonth[iDayOfMonth].m_listDotColors.clear();
                daysOfMonth[iDayOfMonth].m_bHasRecord = dayFresh.m_bHasRecord;
                daysOfMonth[iDayOfMonth].m_iColor     = dayFresh.m_iColor;
                daysOfMonth[iDayOfMonth].m_sEmoji     = dayFresh.m_sEmoji;
            }
        }
    }
    
    @Override
    protected void onBuildInternalTableCompleted(int what, Object obj){
        int iDay;
        int iDayPrevious = 0;
        int iMonth;
        int iRecordType;
        int iRGB;
        int iYear;
        boolean bPrivate;
        String sEmoji;
        Calendar cal = Calendar.getInstance();
        Date date;
        boolean bShowPrivate;
        Cursor c = null;
        EventYearPage page = null;
        // Marks each year whose day cells have already been reset, so no year is reset twice
        // during one pass.
        HashMap<Integer, Boolean> mapClearedYears = new HashMap<Integer, Boolean>();
        MonthView.MonthInfo[] monthInfos;
        // Read once so that all rows use the same dot mode even if the preference changes during
        // the pass.
        boolean bUseDots = useRecordDots();
        
        super.onBuildInternalTableCompleted(what, obj);
        
        Log.d(TAG, "onBuildInternalTableCompleted()");
        if (m_bHidePrivate)
            bShowPrivate = false;
        else
            bShowPrivate = true;
        
        // Get our show completed option
        long lCompleted = App.getPrefLong("calendarShowCompleted");
        
        // First clear the dots of all days of this year
        if (!supportsClxViewPager()){
            for(int i = 0; i < m_cMonths.length; i++){
                DayOfMonthInfo[] daysOfMonth = m_cMonths[i].m_cDaysOfMonth;
    
                for(int iDayOfMonth = 0; iDayOfMonth < daysOfMonth.length; iDayOfMonth++)
                    daysOfMonth[iDayOfMonth].m_listDotColors.clear();
            }
        }
            
        // Every page gets a full reset and is marked as cleared, so dots, colors and emojis left
        // from the previous pass are removed even on days that no longer have events.
        if (supportsClxViewPager()){
            for (EventYearPage pageClear : m_arrayYearPages){
                mapClearedYears.put(pageClear.m_iYear, true);
                clearDays(pageClear.m_cMonths, pageClear.m_iYear);
            }
        }
        // The cursor is read by column index: 2 is the date in milliseconds, 8 the color, 10 the
        // record type, 11 the emoji and 17 the private flag. A null DB or a null cursor skips
        // marking, but the redraw below still runs.
        if (App.DB != null)
            c = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, null, m_lStartYear, m_lEndYear, bShowPrivate, lCompleted, false);
        if (c != null){
            if (c.moveToFirst()){
                do {
                    long lDate = c.getLong(2);
                    iRGB      = c.getInt(8);
                    date = new Date(lDate);
                    cal.setTime(date);
                    iDay      = cal.get(Calendar.DAY_OF_MONTH);
                    iMonth    = cal.get(Calendar.MONTH);
                    bPrivate  = c.getInt(17) == 1;
                    sEmoji    = c.getString(11);
                    iRecordType = c.getInt(10);
                    
                    // Get the year of this entry and find the year page for it
                    if (supportsClxViewPager()){
                        // The page is looked up again only when the year changes from the previous
                        // row, which saves a linear search for rows from the same year.
                        iYear = cal.get(Calendar.YEAR);                        
                        if(page == null || page.m_iYear != iYear)
                            page = getYearPageByYear(iYear);
                        
                        // If this year is being viewed, then clear all of the dots
                        if (!mapClearedYears.containsKey(iYear) && page != null){
                            mapClearedYears.put(iYear, true);

                            monthInfos = page.m_cMonths; 
                            for(int i = 0; i < monthInfos.length; i++){
                                DayOfMonthInfo[] daysOfMonth = monthInfos[i].m_cDaysOfMonth;
                    
                                for(int iDayOfMonth = 0; iDayOfMonth < daysOfMonth.length; iDayOfMonth++)
                                    daysOfMonth[iDayOfMonth].m_listDotColors.clear();
                            }
                        }
                    }

                    // Private rows are dropped here as well as through the bShowPrivate query
                    // argument, so a private row is never marked while private records are hidden.
                    if (bPrivate && !bShowPrivate)
                        continue;

                    // Rows from a year without a page are skipped. This can happen when the pages
                    // are not consecutive, for example with pages for Y and Y+5 the range also
                    // returns rows from Y+1 to Y+4.
                    if (supportsClxViewPager() && page == null)
                        continue;
                    
                    DayOfMonthInfo[] daysOfMonth;
                    if(supportsClxViewPager()){
                        daysOfMonth = page.m_cMonths[iMonth].m_cDaysOfMonth;
                    }else{
                        daysOfMonth = m_cMonths[iMonth].m_cDaysOfMonth;
                    }
                    
                    // With dots off, only the first record of a run sharing the same date is
                    // applied, since the day only needs one color; with dots on, every record adds
                    // its own dot.
                    if (bUseDots || (cal.get(Calendar.YEAR) * 12 + iMonth) * 32 + iDay != iDayPrevious){
                        // The scan stops at the first cell matching both day and month. The month
                        // test means a cell carrying the same day number from another month never
                        // matches.
                        for(int i = 0; i < daysOfMonth.length; i++){
                            if (iDay == daysOfMonth[i].m_iDay && daysOfMonth[i].m_iMonth == iMonth){
                                // A color of 0 is drawn as white, and the gray 126,126,126 is
                                // replaced by 125,218,175 before it is applied.
                                if(iRGB == 0)
                                    iRGB = Color.rgb(255, 255, 255);
                                if (iRGB == Color.rgb(126, 126, 126))
                                    iRGB = Color.rgb(125, 218, 175);
                                
                                // Record type 10002 sets the cell's record flag, color and emoji,
                                // so later rows of that type on the same day overwrite earlier
                                // ones. Other types only add a dot, and only with dots on; with
                                // dots off they change nothing.
                                if (iRecordType == 10002){
                                    daysOfMonth[i].m_bHasRecord = true;
                                    daysOfMonth[i].m_iColor     = iRGB;
                                    daysOfMonth[i].m_sEmoji     = sEmoji;
                                }else if(bUseDots)
                                    daysOfMonth[i].m_listDotColors.add(iRGB);
                                break;
                            }
                            // If we have gone past our desired day it can't match
                            if (daysOfMonth[i].m_iMonth == iMonth && daysOfMonth[i].m_iDay > iDay){
                                break;
                            }
                        }
                        // Updated even when no cell matched, so a later row with the same date is
                        // still skipped in no-dot mode.
                        iDayPrevious = (cal.get(Calendar.YEAR) * 12 + iMonth) * 32 + iDay;
                    }
                }while(c.moveToNext());
            }
            // Closed on every path that opened a cursor, including an empty result where
            // moveToFirst is false.
            c.close();
        }
        
        // Redraw the layout
        LinearLayout linearLayoutMonths = (LinearLayout)findViewById(R.id.LinearLayoutMonths);
        // Invalidating the container and calling refreshColors on every view makes the in-place
        // edits to the day cells visible.
        if (linearLayoutMonths != null)
            linearLayoutMonths.invalidate();
        refreshMonthViews();
    }
    
    @Override
    public long getAddDate(){
        return getEventDate();
    }
    
    @Override
    public long getEventDate(){
        Calendar calInitialDate = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        calInitialDate.setTimeInMillis(m_lInitialDate);
        
        // If our initial date is within this year then return that date
        int iInitialDayYear = calInitialDate.get(Calendar.YEAR);
        int iCurrentDayYear = m_iYear;
        if (iInitialDayYear == iCurrentDayYear){
            return m_lInitialDate;
        }else if (m_iYear == calNow.get(Calendar.YEAR)){
        	return calNow.getTimeInMillis();
        }
        
        calInitialDate.set(Calendar.YEAR, m_iYear);
        calInitialDate.set(Calendar.MONTH, Calendar.JUNE);
        calInitialDate.set(Calendar.DAY_OF_MONTH, 1);
        return calInitialDate.getTimeInMillis();
    }
    
    /** Refresh the year view and rebuild the internal events for the displayed years */
    protected void refresh(){
        Calendar cal = Calendar.getInstance();

        int iStartMonth;
        int iEndMonth;
        
        Log.d(TAG, "refresh()");
        
        // Update our start and end date for our search
        if (!supportsClxViewPager()){
            m_cMonths = getMonths(m_iYear);
            buildYearView();
            
            // iStartMonth and iEndMonth hold years in every branch here, not months.
            iStartMonth = m_iYear;
            iEndMonth = iStartMonth + 1;
        }else{
            if (m_arrayYearPages.size() > 0){
                iStartMonth = m_arrayYearPages.get(0).m_iYear;
                iEndMonth = m_arrayYearPages.get(m_arrayYearPages.size() - 1).m_iYear + 1;
            }else{
                iStartMonth = m_iYear;
                iEndMonth = iStartMonth + 1;
            }
        }

        // Only year, month and day are set, so both bounds keep the time of day at which refresh
        // ran.
        cal.set(Calendar.YEAR,  iStartMonth);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        m_lStartYear = cal.getTimeInMillis();
        
        cal.set(Calendar.YEAR,  iEndMonth);
        m_lEndYear = cal.getTimeInMillis();
        
        // Build our internal events for this range
        startBuildInternalTable(m_lStartYear, m_lEndYear);
    }
    
    /** Handle onTouch on the base view to handle our gestures */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The detector sees the event here only when super did not consume it; it stays null in
        // pager mode.
        boolean bResult = super.onTouchEvent(event);
        if (!bResult && m_gestureDetector != null)
            return m_gestureDetector.onTouchEvent(event);
        return bResult;
    }

    /** Handle touch event before they are dispatched to the selected view
     * @param event
     * @return true if the gesture detector handled the event, otherwise the value returned by super.dispatchTouchEvent()
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // The detector gets first look at every touch before any child view does, and only events
        // it does not consume go on to normal dispatch.
        boolean bResult = false;
        
        if (m_gestureDetector != null)
            bResult = m_gestureDetector.onTouchEvent(event);
        
        if (!bResult)
            return super.dispatchTouchEvent(event);
        return bResult;
    }
    /** Build our month views */
    protected void buildYearView(){
        // Single-layout form, using the activity's own container, months and view list.
        buildYearView((LinearLayout)findViewById(R.id.LinearLayoutMonths), m_cMonths, m_arrayMonthViews);
    }

    /** Build our month views */
    protected void buildYearView(LinearLayout linearLayoutMonths, MonthView.MonthInfo[] cMonths, ArrayList<MonthView> arrayMonthViews){
        int iWidth;
        int iHeight;
        int iHeaderHeight;
        int iPadding;
        int iRows = 4;
        int iColumns = 3;
        MonthView monthView;
        boolean bUseBigFont = true;
        Display display = getWindowManager().getDefaultDisplay();
        iWidth = display.getWidth();
        iHeight = display.getHeight();
        
        Log.d(TAG, "buildYearView()");
        
        // Header heights are 8, 20, or 28 on extra-high resolution, which overrides the
        // high-resolution value.
        if (!DejaLink.isHighRes())
            iHeaderHeight = 8;
        else
            iHeaderHeight = 20;
        
        if (DejaLink.isXHighRes(this))
            iHeaderHeight = 28;
        
        linearLayoutMonths.removeAllViews();
        // In single-layout mode the passed list is replaced by m_arrayMonthViews, so
        // refreshMonthViews always finds these views.
        if (!supportsClxViewPager())
        	arrayMonthViews = m_arrayMonthViews;
        // A tap opens the month view at the first of the tapped month and closes this activity.
        // Taps are ignored while a context menu is showing.
        android.view.View.OnClickListener listenerOpenMonthView = new android.view.View.OnClickListener(){
            public void onClick(android.view.View v){
                if (EventsYearActivity.this.m_bContextMenuVisible)
                    return;
                
                MonthView monthView = (MonthView)v;
                Intent iLaunch = new Intent(EventsYearActivity.this, EventsMonthViewActivity.class);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR,  monthView.m_cMonthInfo.m_iYear);
                cal.set(Calendar.MONTH, monthView.m_cMonthInfo.m_iMonth);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                long lDate = cal.getTimeInMillis();
                
                iLaunch.setData( Uri.withAppendedPath( Events.CONTENT_URI, Long.toString(lDate)));
                EventsYearActivity.this.startActivity(iLaunch);
                EventsYearActivity.this.finish();
            }
        };
        
        // Use more columns in landscape
        if (App.isLandscape(this)){
            iRows = 3;
            iColumns    = 4;
        }
        
        // Square sizes worked through for a 1080x1920 portrait screen with a 150 title and a 150
        // menu: width 1080/3=360, height (1728-300)/4=357. 357 is below 360 and above 200 (10
        // times a header of 20), so it stays 357.
        int iSquareWidth    = iWidth / iColumns;
        int iSquareHeight   = ((int)(iHeight * 0.9) - TitleBarHelper.getTitleHeight(this) - TitleBarHelper.getMenuHeight(this)) / iRows;
        
        if (iSquareWidth < iSquareHeight)
            iSquareHeight = iSquareWidth;
        
        // Make sure text view doesn't make us too small
        if (iSquareHeight < iHeaderHeight * 10)
            iSquareHeight = iHeaderHeight * 10;

        // Cleared before refilling so that views from an earlier build are not refreshed again.
        arrayMonthViews.clear();
        
        if (!App.useInterfaceV4OrHigher(getContext()))
            iPadding = 7;
        else
            iPadding = 4;
        
        boolean bNewRow = true;
        
        LinearLayout relativeChildren = null;
        bUseBigFont = true;
        boolean bUseDots = useRecordDots();
        // A new row starts whenever i is a multiple of iColumns, for example at 0, 3, 6 and 9 with
        // three columns.
        for(int i = 0; i < 12; i++){
            // Check if we need a new row
            if(i % iColumns == 0)
                bNewRow = true;
            
            // If this is a new row, create a new linear layout
            if(bNewRow || relativeChildren == null){
                bNewRow = false;
                LinearLayout.LayoutParams layoutParamsRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                relativeChildren = new LinearLayout(this);
                linearLayoutMonths.addView(relativeChildren, layoutParamsRow);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iSquareWidth, iSquareHeight);
            
            // Add a new month view
            monthView = new MonthView(this, cMonths[i], m_iThemeID, iSquareWidth, iSquareHeight, iHeaderHeight, bUseBigFont, bUseDots);
            monthView.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background)); 
            monthView.setClickable(true);
            monthView.setFocusable(true);
            monthView.setOnClickListener(listenerOpenMonthView);
            monthView.setOnCreateContextMenuListener(m_cContextMenuListener);
            monthView.setPadding(iPadding, iPadding, iPadding, iPadding);
            relativeChildren.addView(monthView, layoutParams);

            arrayMonthViews.add(monthView);
        }
        Log.d(TAG, "buildYearView() completed");
    }
    
    @Override
    public void onAdd(){
        Intent iLaunch = new Intent(this, EventActivity.class);
        iLaunch.setAction(Intent.ACTION_INSERT);
        iLaunch.putExtra("displayDay", getAddDate());
        String sFirstCategory = getFirstCategoryFilter();
        if (sFirstCategory != null && !sFirstCategory.equalsIgnoreCase("*") && !sFirstCategory.equalsIgnoreCase("-")){
            String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
            if (sDefaultCategory == null || sDefaultCategory.length() == 0)
                iLaunch.putExtra("extraCategory", sFirstCategory);
        }
        startActivity(iLaunch);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // Only the year is restored, followed by an immediate refresh; the initial date falls back
        // to what initializeView set.
        m_iYear = savedInstanceState.getInt("year");
        scheduleRefresh(0);
    }
 
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The year is the only state this class adds to the bundle before the base check runs.
        outState.putInt("year", m_iYear);
        checkSaveInstanceStateBundle(outState);
    }
    
    @Override
    public void onOptions(){
        super.onOptions();
        // When alternate context items exist the options screen opens; otherwise the main layout's
        // context menu is shown.
        if (m_arrayAlternateContextItems != null)
            startActivity(new Intent(this, EventsOptionsActivity.class));
        else
            openContextMenu(findViewById(R.id.RelativeLayoutMain));
    }

	@Override
	public boolean onMenuItem(int menuItemID){
        // The super call runs first for every item. Go-to-date and show-completed return its
        // result, while map-nearby and today report true.
        boolean bResult = super.onMenuItem(menuItemID);
        
        switch (menuItemID){
        case R.id.item_menu_gotodate:
        	onGoToDate();
        	break;
        case R.id.item_menu_show_completed:
        	onShowCompleted();
        	break;
        case R.id.item_menu_map_nearby:
            onMapNearby();
            return true;
        case R.id.item_menu_today:
            scrollToToday();
            return true;
        }
        
        return bResult;
	}
	
	/**
	 * Goes to the current year through the same path as a picked date.
	 */
	private void scrollToToday(){
        Calendar cal = Calendar.getInstance();
        long lDate = cal.getTimeInMillis();
        onGoToDate(lDate);
	}

    /** When the user wants to select the year */
    protected void onGoToDate(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH,  1);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.YEAR, m_iYear);
        long lDate = cal.getTimeInMillis();
        
        if (App.useInterfaceV4OrHigher(getContext())){
            YearPickerDialog dlg = new YearPickerDialog(getContext());
            dlg.setSelectedDate(m_iYear);
            dlg.setThemeID(m_iThemeID);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface dialog){
                    YearPickerDialog.YearPickerResult result = ((YearPickerDialog)dialog).getResult();
                    // Only a non-null result with Result set moves to January 1 of the chosen
                    // year.
                    if (result != null && result.Result){
                        m_iYear = result.Year;
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.DAY_OF_MONTH,  1);
                        cal.set(Calendar.MONTH, 0);
                        cal.set(Calendar.YEAR, m_iYear);
                        onGoToDate(cal.getTimeInMillis());
                    }
                }
            });
            dlg.show();
        }else{ 
	        showDatePickerDialog(lDate, new BaseActivity.DatePickerDialogCallback() {
	            public void onResult(long date){
	            	// A date of 0 is treated as cancelled, and nothing changes.
	            	if (date != 0)
	            		onGoToDate(date);
	            }
	        });
        }
    }
    /**
     * Sets m_iYear from the date. The single layout refreshes immediately, while the pager selects
     * the page for that year, adding it in sorted position if it is missing.
     */
    protected void onGoToDate(long lDate){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lDate);
        m_iYear = cal.get(Calendar.YEAR);

        if (!supportsClxViewPager()){
            scheduleRefresh(0);
            return;
        }
        
        // Select the page for this year
        int iPageIndex = getYearPageIndexByYear(m_iYear);
        // If there is no page for this year yet, add one
        if (iPageIndex < 0){
            iPageIndex = addYearPage(m_iYear);
        }
        
        // Set the new page
        ClxViewPager viewPager = (ClxViewPager)findViewById(R.id.viewpager);
        // iPageIndex is valid here because a year missing from the pager was just added, so
        // addYearPage never returns -1 at this point.
        viewPager.selectPageView(iPageIndex);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.event_view_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        super.onOptionsItemSelected(item);
        
        // The super result is ignored; the item is always routed through onMenuItem.
        return onMenuItem(item.getItemId());
    }   
    
    /**
     * Calls refreshColors on every view, across all pages in pager mode or on m_arrayMonthViews
     * otherwise.
     */
    protected void refreshMonthViews(){
        int iCount;
        
        if (supportsClxViewPager()){
            for (EventYearPage page : m_arrayYearPages){
            	iCount = page.m_arrayMonthViews.size();
                for(int i = 0; i < iCount; i++)
                    page.m_arrayMonthViews.get(i).refreshColors();
            }
        }else{
        	iCount = m_arrayMonthViews.size();
            for(int i = 0; i < iCount; i++)
                m_arrayMonthViews.get(i).refreshColors();
        }
    }
    
    @Override
    protected void onChangeDisplaySize(int iID){
        int iOldDisplaySize;
        
        iOldDisplaySize = m_iDisplaySizeID;
        super.onChangeDisplaySize(iID);
        
        if (iOldDisplaySize != iID){
            if (App.useInterfaceV4OrHigher(getContext())){
                onChangeDisplaySizeRefresh();
            }else{
                // On older interfaces the user is asked whether the new size applies to other
                // screens too. Both answers refresh, and Yes also saves the size for the event
                // view and event editor.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                
                builder.setMessage(R.string.change_display_size_question);
                
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onChangeDisplaySizeRefresh();
                        DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
                    }
                });
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onChangeDisplaySizeRefresh();
                    }
                });
    
                builder.show();
            }
        }
    }
    
    /**
     * Empty here, so size changes cause no rebuild in this class.
     */
    protected void onChangeDisplaySizeRefresh(){
    }

    /** Refresh the year view when the private records preference changes */
    @Override
    protected void onShowPrivate(){
        super.onShowPrivate();
        scheduleRefresh(0);
    }

    /** Is the given event private
     * @param lID
     */
    @Override
    protected boolean isPrivate(long lID){
        Cursor c = null;
        boolean bResult = false;
        
        if (App.DB != null)
            c = App.DB.getInternalEvent(lID, true);
        
        if (c != null){
            if (c.moveToFirst()){
                int iPrivate = c.getInt(17);
                if (iPrivate == 1)
                    bResult = true;
            }
            c.close();
        }
        return bResult;
    }

    /**
     * Preselects the option whose ID equals the stored mode, or none (-1) if nothing matches.
     * Picking an option stores its ID and refreshes the marks.
     */
    protected void onShowCompleted(){
    	ArrayList<GenericOptionList.GenericOption> choices = TasksOptionsActivity.getShowCompletedOptions(getContext());
    	long lCurrentShowCompletedMode = App.getPrefLong("calendarShowCompleted");
    	
    	int iCurrentSelection = -1;
    	int iCount = choices.size(); 
        for(int i = 0; i < iCount; i++){
            GenericOptionList.GenericOption choice = choices.get(i);
            if (choice.m_lID == lCurrentShowCompletedMode){
            	iCurrentSelection = i;
            	break;
            }
        }
        
        showGenericSelection(choices, iCurrentSelection, false, new BaseActivity.SelectionDlgCallback(){
            public void onResult(ArrayList<Object> arraySelectedItems, boolean[] checkedItems, int iStringIndex){
                    if (arraySelectedItems != null && arraySelectedItems.size() > 0){
                    	GenericOptionList.GenericOption go = (GenericOptionList.GenericOption)arraySelectedItems.get(0);
                        if (go != null){
                            App.setPrefLong("calendarShowCompleted", go.m_lID);
                            scheduleRefresh(0);
                        }
                    }
                }
                public void onCancel(){};
        });
    }

    @Override
    protected void adjustAlternateContextMenu(){
        super.adjustAlternateContextMenu();

        for(int i = 0; i < m_arrayAlternateContextItems.size(); i++){
            GenericOptionList.GenericOption option = m_arrayAlternateContextItems.get(i);

            if (option.m_lID == R.id.item_menu_show_completed){
                option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
            }
        }
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo){
        super.adjustContextMenu(menu, menuInfo);
        
        if (menu.findItem(R.id.item_menu_show_completed) != null){
            if (App.isPlanPlus(getContext())){
            	if (App.getPrefLong("calendarShowCompleted", 1) == 1)
            		menu.findItem(R.id.item_menu_show_completed).setChecked(true);
            }
        }
        if (menu.findItem(R.id.item_menu_show_weekly_recurrings) != null)
            menu.findItem(R.id.item_menu_show_weekly_recurrings).setVisible(false);
        if (menu.findItem(R.id.item_menu_show_completed) != null)
            menu.findItem(R.id.item_menu_show_completed).setVisible(false);
        if (menu.findItem(R.id.item_menu_categories) != null)
            menu.findItem(R.id.item_menu_categories).setVisible(false);
    }

    /** Create a new year page
     * @param iYear - The year for the new page
     * @return The page index of the new year page, or -1 if a page for this year already existed
     */
    protected int addYearPage(int iYear){
        ClxViewPager viewPager = (ClxViewPager)findViewById(R.id.viewpager);
    	View view;
    	EventYearPage page = getYearPageByYear(iYear);
    			
    	// A year already present returns -1, so callers that use the index must look it up
    	// themselves.
    	if (page != null){
    		Log.d(TAG, "addYearPage(" + iYear + ") ignoring, year already present");
    		return -1;
    	}

    	Log.d(TAG, "addYearPage(" + iYear + ")");
    	
        page = new EventYearPage(iYear);
        page.m_cMonths = getMonths(iYear);

        // Create a new page for this year and build the year layout
        view = View.inflate(getContext(), R.layout.event_year_page, null); 
        page.m_cLinearLayout = (LinearLayout)view.findViewById(R.id.LinearLayoutMonths);
        buildYearView(page.m_cLinearLayout, page.m_cMonths, page.m_arrayMonthViews);
        // Fonts are applied after buildYearView because the inflated page is not part of the
        // activity's content yet.
        updateAllFonts(page.m_cLinearLayout);

        // Find the index to insert the page at, keeping the pages sorted by year
    	int iPageIndex = -1;
        for(int i = 0; i < m_arrayYearPages.size(); i++){
        	if (iYear < m_arrayYearPages.get(i).m_iYear){
        		iPageIndex = i;
        		break;
        	}
        }
        
        // Append the page, or insert it before the first later year
        if (iPageIndex < 0){
            viewPager.addPageView(view);
            m_arrayYearPages.add(page);
            return m_arrayYearPages.size() - 1;
        }else{
            viewPager.addPageView(view, iPageIndex);
            m_arrayYearPages.add(iPageIndex, page);
            return iPageIndex;
        }
    }
    
    /**
     * Returns the page for a year, or null when the pager has none.
     */
    protected EventYearPage getYearPageByYear(int iYear){
        int iPageIndex = getYearPageIndexByYear(iYear);
        if (iPageIndex >= 0)
            return m_arrayYearPages.get(iPageIndex);
        return null;
    }
    
    /**
     * Linear search over the page list; it returns -1 when the year is absent.
     */
    protected int getYearPageIndexByYear(int iYear){
        int iCount = m_arrayYearPages.size();
        for(int i = 0; i < iCount; i++){
            EventYearPage page = m_arrayYearPages.get(i);
            if(page.m_iYear == iYear)
                return i;
        }
        return -1;
    }

    @Override
    protected void onHandleMessage(Message inputMessage){
        try{
            super.onHandleMessage(inputMessage);

            switch (inputMessage.what){
            case MESSAGE_REFRESH:
                refresh();
                break;
            }
        }catch(Exception ex){
            Log.e(TAG, "onHandleMessage()", ex);
        }
    }

    @Override
    protected void onCalendarRefresh(){
        super.onCalendarRefresh();
        refresh();
    }
    
    /** Check for our location info, if we haven't any we will prompt the user */
    private boolean checkAndPromptForLocationInfo(){
        return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback(){
            public Cursor getCursor(int MapIndex){
                return EventsListActivity.getFillEventLocationInfoCursor();
            }
            public void fillLocationInfo(BaseActivity.FillLocationCallback callback){
                EventsListActivity.fillEventLocationInfo(getContext(), callback);
            }
            public void onShowMap(long lDate, GpsHelper.GpsLocation location){
                EventsListActivity.getMapNearbyOptionRange(getContext(), lDate, new EventsListActivity.MapNearbyGetOptionRangeCallback(){
                    public void onResults(boolean bContinue, long lStartDate, long lEndDate){
                        onShowMapNearby(lStartDate, lEndDate);
                    }
                });
            }
            public boolean useSourceLocationPrompt(){ 
                return false;
            }
            public ArrayList<GenericOptionList.GenericOption> getOptions(){
                return EventsListActivity.getMapNearbyOptions(getContext());
            }
            public int getCursorCount(){
                return 1;
            }
        });
    }
    
    /**
     * A short toast is shown when nothing nearby is found in the range; otherwise the locations go
     * to the map.
     */
    protected void onShowMapNearby(long lStartDate, long lEndDate){
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayLocations = EventsListActivity.getNearbyEvents(getContext(), lStartDate, lEndDate);
        
        if (arrayLocations == null || arrayLocations.size() == 0){
            Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
        }else{
            showMapLocations(arrayLocations);
        }
    }
    
    protected void onMapNearby(){
        // Without both location permissions it requests them, passing itself as the runnable so
        // that the check runs again.
        if (!hasPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})){
            requestPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new Runnable(){
                public void run(){
                    onMapNearby();
                }
            });
            return;
        }
        
        checkAndPromptForLocationInfo();
    }
    
    /** Get an intent to load this activity */
    public static Intent getLaunchIntent(Context context){
        // Plain intent with no data, so initializeView falls back to the current date.
        return new Intent(context, EventsYearActivity.class);
    }

    @Override
    protected void onWifiSyncComplete(){
        refresh();
    }
    
    @Override
    protected BaseActivity.SearchBarOptions getSearchBarOptions(){
        BaseActivity.SearchBarOptions options = new BaseActivity.SearchBarOptions(2L, getString(R.string.calendar_search));
        
        // Add our filters
        options.Filters.add(new BaseActivity.BaseOption(0L, getString(R.string.Search_Subject)));
        options.Filters.add(new BaseActivity.BaseOption(1L, getString(R.string.SearchSubjectAndNotes)));
        options.Filters.add(new BaseActivity.BaseOption(2L, getString(R.string.search_contacts_all_fields)));
        options.Filters.add(new BaseActivity.BaseOption(3L, getString(R.string.search_contacts_all_fields_except_notes)));
        
        options.IncludeDateRange = true;
        options.IncludeCompleted = true;

        // Get our current filter option
        options.SelectedFilterValue = App.getPrefLong("calendarSortOptions", 1);
        
        // Get our current search completed option
        long lSearchCompleted = App.getPrefLong("calendarSearchCompleted");
        // Stored as 1 or 0; any value other than 1 reads as false.
        if (lSearchCompleted == 1)
            options.Completed = true;
        else
            options.Completed = false;
        
        if (App.DB != null)
            App.DB.verifySearchDateRange(2);
        
        options.StartDateFilter = App.getPrefLong("calendarSearchDateStart");
        options.EndDateFilter = App.getPrefLong("calendarSearchDateEnd");
        if (App.getPrefLong("calendarSearchDateUse") == 1)
            options.UseDateRange = true;
        else
            options.UseDateRange = false;
        
        return options;
    }

    @Override
    protected void onSearchBarOptionChanged(BaseActivity.SearchBarOptions options){
        super.onSearchBarOptionChanged(options);
        
        // Writes each option back to the preference that getSearchBarOptions reads, then commits.
        if (options != null){
            App.setPrefLong("calendarSortOptions", options.SelectedFilterValue);
            
            long lSearchCompleted;
            if (options.Completed == true)
                lSearchCompleted = 1;
            else
                lSearchCompleted = 0;
            App.setPrefLong("calendarSearchCompleted", lSearchCompleted);
            
            App.setPrefLong("calendarSearchDateStart", options.StartDateFilter);
            App.setPrefLong("calendarSearchDateEnd", options.EndDateFilter);
            if (options.UseDateRange)
                App.setPrefLong("calendarSearchDateUse", 1);
            else
                App.setPrefLong("calendarSearchDateUse", 0);
            
            App.DB.checkCommitPrefs(true);
        }
    }

    /** Get the record type that this search is for */
    @Override
    protected int getRecordType(){
        // Same record type value passed to the search bar options and the date range check.
        return 2;
    }
    
    @Override
    protected boolean isAllCategoryIncluded(){
        return true;
    }
    
    /**
     * Read on each call. buildYearView and onBuildInternalTableCompleted each read it, so a change
     * only applies after the views are rebuilt.
     */
    protected boolean useRecordDots(){
        return App.getPrefBool("eventsShowYearDots");
    }
    
    /**
     * One year in the pager: m_cMonths is edited in place by marking, m_arrayMonthViews is filled
     * by buildYearView, and m_cLinearLayout is the inflated container for the grid.
     */
    protected static class EventYearPage{
    	public int m_iYear = 0;
    	public MonthView.MonthInfo[] m_cMonths = null;
        public ArrayList<MonthView> m_arrayMonthViews = new ArrayList<MonthView>();
    	public LinearLayout m_cLinearLayout = null;
    	
    	public EventYearPage(int iYear){
    		m_iYear = iYear;
    	}
    }
    
}
