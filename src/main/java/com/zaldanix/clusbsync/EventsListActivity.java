/*
 * Shows calendar events as a scrolling list over a date window of an internal events table, with
 * an optional tree grouped by day. onResume opens the window at now plus or minus 31 days and
 * builds that range if the list is empty. Scrolling to either end, go-to-date, category changes
 * and sync each ask for a wider build through startBuildInternalTableDelayed.
 * onBuildInternalTableCompleted then folds the built range into the window, refreshes the cursor
 * and restores the scroll spot. Position fields are saved before view, edit and options screens
 * open and reloaded on resume. Static helpers build the nearby-events map list, geocode event
 * addresses and compute map date ranges.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Serves as its own FilterQueryProvider, so text typed into the list filter comes back through
 * runQuery, which rebuilds the cursor. The two EventMenuBar methods it implements return fixed
 * values here.
 */
public class EventsListActivity extends BaseListActivity implements EventMenuHelper.EventMenuBar, FilterQueryProvider {
	private static final String TAG = "EventsListActivity";
	
	/**
	 * Ids of the five nearby-map range choices, listed in this order by getMapNearbyOptions. The
	 * two range helpers compute dates only for TODAY and THIS_WEEK. For ALL they return 0 and 0,
	 * so getNearbyEvents adds no day clause.
	 */
	public static final long    MAP_NEARBY_OPTION_TODAY        = 0;
	public static final long    MAP_NEARBY_OPTION_THIS_WEEK    = 1;
	public static final long    MAP_NEARBY_OPTION_ON_DATE      = 2;
	public static final long    MAP_NEARBY_OPTION_DATE_RANGE   = 3;
	public static final long    MAP_NEARBY_OPTION_ALL          = 4;

    /**
     * Added to the last record count when scrolling to the end asks a build for more rows.
     * getScrollID also uses it as the row count below which the last visible row is tracked
     * instead of the first.
     */
    protected static final int  MINIMUM_RECORD_INCREMENT       = 10;
    /**
     * Window step: each scroll to the top moves the window start back by this amount, and a scroll
     * to the end builds this far past the window end. onResume also opens the window this far on
     * each side of now, giving 31 × 86,400,000 ms per side.
     */
    protected static final long INTERVAL_MILLISECONDS          = 2678400000L; //31 days
    /**
     * Passed as the build's time increment: positive when extending forward and negated when
     * scrolling back. Its value is 186 × 86,400,000 ms.
     */
    protected static final long INTERVAL_MILLISECONDS_LARGER   = 16070400000L; //186 days
    
	/**
	 * Column indexes into the four-column group cursor made by buildGroupCursor (_id, displayDay,
	 * clxcategory, location). GROUPCOLUMN_ID is also used as the _id column of the flat event
	 * cursor.
	 */
	public static final int GROUPCOLUMN_ID            = 0;
	public static final int GROUPCOLUMN_DISPLAYDAY    = 1;
	public static final int GROUPCOLUMN_CATEGORY      = 2;
	public static final int GROUPCOLUMN_LOCATION      = 3;

	/**
	 * ORDER BY string from the last buildCursor call. It is reset to the base order on every call,
	 * so group-by prefixes never pile up across calls.
	 */
	private String                            mSortStr            = null;
    /**
     * Row binder, created by either setup path. refreshList does nothing while it is still null.
     */
    private EventsViewBinder                  mEventsViewBinder   = null;
    /**
     * Created only by the expandable setup. It labels group header cells itself and passes child
     * cells to mEventsViewBinder.
     */
    private EventsTreeViewBinder              mEventsTreeViewBinder = null;
    /**
     * Day to show, as local midnight. onCreate takes it from the intent data, and scrollToToday
     * overwrites it with today's midnight.
     */
    private long                              m_lStartDate        = 0;
    /**
     * Window that buildCursor queries between. onResume resets it around now, loadPosition and
     * onRestoreInstanceState set it from saved values, and otherwise only scrolling, go-to-date
     * and completed builds move its ends outward.
     */
    protected long                            m_lEndIntervalDate       = 0;
    protected long                            m_lStartIntervalDate     = 0;
    /**
     * Multi-select menu ids handled locally in onMultiSelectMenuOption. Ids 1, 2 and 3 in the same
     * menu are left to the base handler, which runs first for every option.
     */
    protected final int MULTISELECT_COMPLETE = 100;
    protected final int MULTISELECT_SEND_EVENT = 101;

    /**
     * Category name to info map, reloaded from the database on every resume and handed to the view
     * binders when they are created.
     */
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo    = null;
    
    /**
     * Row count seen after the previous build. Comparing it with the new count tells
     * onBuildInternalTableCompleted whether the build added rows, and how many were prepended when
     * scrolling back.
     */
    private int                               m_iLastRecordCount       = 0;
    protected int                             m_iBuildAttempts         = 0;
    /**
     * Guard set by startBuildInternalTableDelayed and cleared in onBuildInternalTableCompleted.
     * While a delayed build is pending, further build requests are dropped.
     */
    protected boolean                         m_bInitializingInternalTable = false;
    /**
     * Set when a build finished without changing the row count. While it is set, reaching the end
     * or the top of the list starts no build; onResume clears it.
     */
    protected boolean                         m_bSkipScrollRetrieval = false;
    /**
     * First visible row index from the previous onScroll call. The scroll-back check needs it to
     * differ from 0, so sitting at the top does not start build after build.
     */
    protected int                             m_iLastScrollIndex       = 0;
    
    // Used for saving position after a modal activity is processed (EventView, EventEdit, Options, etc..)
    protected long                            m_lSavedEndIntervalDate       = 0;
    protected long                            m_lSavedStartIntervalDate     = 0;
    protected int                             m_iSavedLastScrollIndex       = 0;
    /**
     * Set by onActivityResult when the view, edit or options screen returns, and by
     * onRestoreInstanceState. onResume then reloads the saved window and index instead of
     * scrolling to today.
     */
    protected boolean                         m_bReloadPosition             = false;
    /**
     * Set when a build was started by reaching the top. The completion handler uses it once to
     * move past the rows that were prepended.
     */
    protected boolean                         m_bScrollingBack              = false;
    /**
     * One-shot request for refreshList to scroll to today after the next cursor swap; refreshList
     * clears it.
     */
    protected boolean                         m_bScrollToToday              = false;
    protected long                            m_lOnBuildScrollToDate        = 0; //This is set if the user wants to scroll to a specific date, but it isn't built in the DB yet
    protected long                            m_lOnBuildScrollToID          = 0; //This is set so we can keep track of where the user is after a rebuild
    
    /**
     * Starts false. When true, the expandable tree adapter is set up instead of the flat list, and
     * scrolling to a date, counting rows, context menus and refreshes all take the tree path.
     */
    protected boolean                         m_bUseExpandableList = false;

    /**
     * Widget settings snapshots taken in onResume. onPause compares each one with the current
     * settings and redraws only the widgets whose settings differ.
     */
    protected ContentValues m_valuesWidgetSettingsTodayLarge = null;
    protected ContentValues m_valuesWidgetSettingsTodaySmall = null;
    protected ContentValues m_valuesWidgetSettingsTasksLarge = null;
    protected ContentValues m_valuesWidgetSettingsMonthView = null;

    @Override
    protected int getEditLayoutId() {
    	// Interface version 4 and up uses the alternate edit layout.
    	if (App.useInterfaceV4OrHigher(getContext()))
    		return R.layout.event_edit_newinterface;
    	return R.layout.event;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent                intent = getIntent();
        boolean               bLaunchEventViewActivity = false;
        
        // A window-mode request extra is treated like a shortcut launch, so it can also redirect
        // to the preferred event screen.
        if (intent.hasExtra("android.intent.extra.REQUEST_WINDOW_MODE"))
        	bLaunchEventViewActivity = true;

        // onResume stores 4 in eventLastView, so the redirect is skipped when this list was the
        // last event screen. The extraNoAutoView extra also keeps the list open.
        if (intent != null && (intent.getBooleanExtra("extraLaunchedFromShortcut", false) || bLaunchEventViewActivity) && intent.getBooleanExtra("extraNoAutoView", false) == false && (int)App.getPrefLong("eventLastView", 1) != 4) {
        	//When launched from a shortcut, open the event view activity instead of this one,
        	//unless the list was the last event view used
        	Intent intentMonthView = DejaLink.getEventActivityIntent(EventsListActivity.this);
        	// finish and return end onCreate here, so no database or view setup runs for a list
        	// that is immediately replaced.
        	startActivity(intentMonthView);
        	finish();
        	return;
        }
        
        // Tablet mode creates the embedded view and edit screens before the layout is built.
        if (isTabletMode())
        	createTabletModeActivities();
        
    	// Must run before setContentView in initializeView, because Android rejects window
    	// features requested after content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// The last path segment of the data URI is a time in ms, with 0 replaced by the current
    	// time. Either way it is cut back to local midnight, so 14:30 on a day becomes
    	// 00:00:00.000 of that day.
    	Uri data = getIntent().getData();
    	if (data != null) {
    		m_lStartDate = Long.parseLong(data.getLastPathSegment());

    		Calendar calStartOfDay = Calendar.getInstance();
    		
    		if (m_lStartDate == 0)
    			calStartOfDay.setTime(new Date(System.currentTimeMillis()));
    		else
    			calStartOfDay.setTime(new Date(m_lStartDate));

    		calStartOfDay.set(Calendar.HOUR_OF_DAY, 0);
    		calStartOfDay.set(Calendar.MINUTE, 0);
    		calStartOfDay.set(Calendar.SECOND, 0);
    		calStartOfDay.set(Calendar.MILLISECOND, 0);
    		m_lStartDate = calStartOfDay.getTimeInMillis();
    	}
    	
    	// If the database fails to open and encryption is on, the view is still built and the
    	// password prompt shown. Without encryption the failure is logged and shown as unavailable
    	// storage, and the activity closes.
    	if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success) {
    		if (ClSqlDatabase.useEncryption(getContext()) == true) {
    			initializeView();
    			
    			verifyEncryptionPassword();
    		} else {
	    	    finish();
	    	    Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
	    	    DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
	    	    return;
    		}
    	} else {
    		// Group-by mode and sort direction are loaded before initializeView and before any
    		// cursor is built, because buildCursor reads them.
    		m_lGroupBy                    = App.getPrefLong("groupByEvents", 0);
    		m_lGroupBySortOrder           = App.getPrefLong("groupByEventsSortOrder");
        	m_iContextMenuID              = R.menu.event_list_context;
    		
        	initializeView();
        	
	        // Asks the first refreshList after setup to scroll to today.
	        m_bScrollToToday = true;
    	}
    }
    
    @Override
    protected void initializeView() {
    	// Also called again by onChangeDisplaySizeRefresh, so everything here rebuilds the whole
    	// screen, including adapters and binders.
    	super.initializeView();
    	
        setContentView(R.layout.event_list_view);
        
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);
        EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 4, this);

    	// The right pane holds the tablet detail screen and is hidden on phones.
    	if (isTabletMode() == false)
    		findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);

        initContextMenu();
        initializeCategoryInfoArray();
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());

        setupListItemContextMenu();
        
        // onOptions falls back to opening the context menu on this same left panel view.
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

        // Each setup path makes its own list view visible and hides the other one.
        if (!m_bUseExpandableList)
        	setupCursorAndListView();
        else
        	setupCursorAndListViewExpandable();
        
        setupRightLeftSwipeListener();
        
        initializeFilterEditText(false);
    }
    
    /**
     * Extends the window when the user scrolls to either end. Nothing happens while a build thread
     * exists or no row is visible. Example: first visible 30, 10 visible and 40 in total reaches
     * the end. That builds from the window end to 31 days later, asking for at least the last
     * count plus 10 rows.
     */
    protected AbsListView.OnScrollListener createScrollListener() {
    	return new AbsListView.OnScrollListener() {
	    	@Override
	    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    		if (m_threadBuildInternalTableDB == null && visibleItemCount > 0) {
	    			// Every row already fits on screen, so neither end starts a build.
	    			if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
	            		Log.d(TAG, "onScroll() - Ignoring since all items in list are already visible");
	    			} else if (visibleItemCount + firstVisibleItem >= totalItemCount) {
		        		// After a build that added nothing, further end-of-list builds are
		        		// suppressed until onResume clears the flag.
		        		if (m_bSkipScrollRetrieval == false) {
			        		Log.d(TAG, "Scrolled to end, building more internal events");
			        		
			        		// The top row's _id is remembered so onBuildInternalTableCompleted can
			        		// scroll back to that record after the cursor is replaced.
			        		m_lOnBuildScrollToID = getScrollID();

			        		//Allow retrieving the list from last visible item to the end
			        		startBuildInternalTableDelayed(m_lEndIntervalDate,
			        				                       m_lEndIntervalDate + INTERVAL_MILLISECONDS,
			        				                       m_iLastRecordCount + MINIMUM_RECORD_INCREMENT,
			        				                       INTERVAL_MILLISECONDS_LARGER);
		        		}
	    			} else if (firstVisibleItem == 0 && totalItemCount > 0 && m_bSkipScrollRetrieval == false && m_iLastScrollIndex != firstVisibleItem) {
		        		// Reaching the top, having been elsewhere on the previous call, rebuilds
		        		// the whole window from a start 31 days earlier. It passes no minimum
		        		// count and a negative increment.
		        		Log.d(TAG, "Scrolled to start, building more internal events");
		    			m_bScrollingBack = true;

		        		// The window start moves before the build, so the completion handler sees
		        		// a window that already covers the older month.
		        		m_lStartIntervalDate -= INTERVAL_MILLISECONDS;

		        		m_lOnBuildScrollToID = getScrollID();

		    			//Retrieve everything from m_lStartIntervalDate - INTERVAL_MILLISECONDS to the last item in list
		        		startBuildInternalTableDelayed(m_lStartIntervalDate,
		        				                       m_lEndIntervalDate,
		        				                       0,
		        				                       -INTERVAL_MILLISECONDS_LARGER);
	    			}
	    			
	    			// Recorded after every check, so the next call can tell whether the list has
	    			// just arrived at the top.
	    			m_iLastScrollIndex = firstVisibleItem;
	    		} // if (m_threadBuildInternalTableDB == null)
	    	}
	    	
	    	@Override
	    	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    		
	    	}
	    };    	
    }
    
    /**
     * Flat list setup. The adapter starts with no cursor; refreshList or runQuery supplies one
     * later. displayDay and clxcategory each feed two views, and _id feeds the selection checkbox,
     * with all values passing through EventsViewBinder.
     */
    protected void setupCursorAndListView() {
        getListView().setFastScrollEnabled(true);

        int iImageViewID = R.id.event_row_image;
    	// Picks which view id in the event_row layout receives clxcategory, by interface version
    	// 5, 4 or older.
    	if (App.useInterfaceV5OrHigher(getContext()))
    		iImageViewID = R.id.event_row_image_newinterface_v5;
    	else if (App.useInterfaceV4OrHigher(getContext()))
    		iImageViewID = R.id.event_row_image_newinterface;
    	
        SimpleCursorAdapter listAdapter = new EventCursorAdapter(this, R.layout.event_row, null, 
                new String[] {"displayDay",     "startUTC",    "subject", "clxcategory",         "multiCategory", "displayDay",        "clxcategory",        "_id"},
		        new int[]    {R.id.event_row_section_header, R.id.event_row_date,    R.id.event_row_subject, iImageViewID,      R.id.CategoryLineViewCategory, R.id.event_row_section_header_main, R.id.LinearLayoutHeaderMain, R.id.checkBoxSelected});

        mEventsViewBinder = new EventsViewBinder(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
        listAdapter.setViewBinder(mEventsViewBinder);
        // Filtering on this adapter calls runQuery on this activity.
        listAdapter.setFilterQueryProvider(this);
        
		setListAdapter(listAdapter);        
        
        getListView().setOnScrollListener(createScrollListener());
        
        // Shows the flat list and hides the expandable one; the expandable setup does the reverse.
        findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        findViewById(R.id.listExpandable).setVisibility(View.GONE);
    }
    
    @TargetApi(5)
    protected void setupCursorAndListViewExpandable() {
        // Tree setup. Group rows show displayDay in a header, and each group's children come from
        // EventTreeAdapter.getChildrenCursor as a one-day buildCursor query. The row binder's own
        // group header is switched off, because the tree draws headers.
        findViewById(android.R.id.list).setVisibility(View.GONE);
        findViewById(R.id.listExpandable).setVisibility(View.VISIBLE);

        getExpandableListView().setFastScrollEnabled(true);

        EventTreeAdapter listAdapter = new EventTreeAdapter(getContext(), 
        		              null,                                                               
        		              R.layout.groupby_header, 
        		              R.layout.groupby_header, 
        		              new String[] {"displayDay"},         
        		              new int[]    {R.id.textViewHeader}, 
        		              R.layout.event_row, 
        		              R.layout.event_row, 
        		              new String[] {"displayDay",     "startUTC",    "subject", "clxcategory",         "multiCategory",                 "displayDay",                  "clxcategory",        "_id"},
				              new int[]    {R.id.event_row_section_header, R.id.event_row_date,    R.id.event_row_subject, R.id.event_row_image,    R.id.CategoryLineViewCategory, R.id.event_row_section_header_main, R.id.LinearLayoutHeaderMain, R.id.checkBoxSelected});
        
        mEventsViewBinder     = new EventsViewBinder(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
        mEventsTreeViewBinder = new EventsTreeViewBinder(this, mEventsViewBinder, m_iDisplaySizeID);
        mEventsViewBinder.setUseGroupByHeader(false);
        listAdapter.setViewBinder(mEventsTreeViewBinder);
        listAdapter.setFilterQueryProvider(this);
        
		setListAdapter(listAdapter);        
        
        getExpandableListView().setOnScrollListener(createScrollListener());
        // The expand indicator is removed. Groups are opened by expandAllGroups here and after
        // every tree refresh instead.
        getExpandableListView().setGroupIndicator(null);
        expandAllGroups();
    }

    @Override
	public Cursor runQuery(CharSequence filter) {
    	// Called by the adapter's filter with the typed text. The new cursor is registered with
    	// startManagingCursor, so Android deactivates and requeries it along with the activity's
    	// lifecycle.
    	m_sFilter = filter.toString(); // Store the filter for later use
    	Cursor cursor = buildCursor();
    	
    	if (cursor != null)
    		startManagingCursor(cursor);
    	
    	return cursor;
	}

	@Override
    protected void onResume() {
        // Each resume reopens the window around the current time, from now minus 31 days to now
        // plus 31 days, a 62-day span, unless a saved position is reloaded.
        super.onResume();
        
        // Without an open database nothing below runs, including the default window and the build
        // request.
        if (App.DB == null)
        	return;

        m_bSkipScrollRetrieval = false;
        
        if (App.DB != null)
        	m_hashCategoryInfo        = App.DB.getCategoryListMap();

        // The default window is set first, and loadPosition below replaces it when returning from
        // another screen. The order of these steps matters.
        m_lStartIntervalDate      = System.currentTimeMillis() - INTERVAL_MILLISECONDS;
        m_lEndIntervalDate        = System.currentTimeMillis() + INTERVAL_MILLISECONDS;
    	
        boolean bScrollToToday = true;
    	//Only reposition if we are returning from another screen
        if (m_bReloadPosition) {
        	loadPosition();
        	m_bReloadPosition = false;
        	bScrollToToday = false; 
        }
            
        // Binder settings are reapplied on every resume from the current fields and preferences,
        // before any scrolling.
        mEventsViewBinder.setMaskPrivate(m_bMaskPrivate);
        mEventsViewBinder.setShowWeekNumber(App.getPrefLong("weekNumber", 0) == 1 ? true : false);
        mEventsViewBinder.setDisplaySize(m_iDisplaySizeID);

        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        if (bScrollToToday == true) {
        	Log.d(TAG, "Resume() - Scrolling to today");
        	scrollToToday();
        	m_bScrollToToday = true;
        } else {
        	Log.d(TAG, "Resume() - Scrolling to index " + m_iLastScrollIndex);
	        setSelection(m_iLastScrollIndex);
        }
        
        // Marks the list as the last event screen. onCreate reads this to decide whether a
        // shortcut launch should be redirected.
        App.setPrefLong("eventLastView", 4);
		App.setPrefStr("lastScreen", EventsListActivity.class.getName());

    	// Only a missing or empty cursor starts a build here, with 20 as the minimum record count;
    	// a populated list is kept as it is.
    	if (getCursor() == null || getCursor().getCount() == 0)
    		startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);

        // Snapshots compared in onPause to decide which widgets to redraw.
        m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsMonthView = WidgetMonthView.getWidgetSettings(getContext());
    }
    
    /**
     * Scrolls to local midnight of today and records that time in m_lStartDate.
     */
    private void scrollToToday() {    	 	    
    	Calendar calStartOfDay = Calendar.getInstance();
    	
		calStartOfDay.set(Calendar.HOUR_OF_DAY, 0);
		calStartOfDay.set(Calendar.MINUTE, 0);
		calStartOfDay.set(Calendar.SECOND, 0);
		calStartOfDay.set(Calendar.MILLISECOND, 0);
		
		m_lStartDate = calStartOfDay.getTimeInMillis();
		
    	scrollToDate(m_lStartDate);
    }
    
    /**
     * Finds the row for a day by walking the cursor in order. It stops at the first row whose day
     * is not earlier than the target, and backs up one row if that row is later. Example: rows for
     * D1, D2 and D4 with target D3 stop at D4 (index 2), then step back to index 1 and D2's
     * record. A target before every row gives -1, clamped to 0.
     */
    private void scrollToDate(long lStartDate) {
    	Calendar  calendar = Calendar.getInstance();
        
        calendar.setTimeInMillis(lStartDate);

		// The time of day is dropped, so any time on the wanted day compares equal to rows stored
		// at that day's midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		long lDate = calendar.getTimeInMillis();
    	
    	long    lRecordID      = 0;
    	long    lDateFound     = 0;
    	int     iScrollIndex   = 0;
    	
    	if (m_bUseExpandableList == true) {
    		EventTreeAdapter    listAdapter = (EventTreeAdapter)getExpandableListAdapter();
            Cursor              cursor      = null;

    		if (listAdapter != null)
    			cursor = listAdapter.getCursor();
        	boolean moreRecords = false;
        
        	iScrollIndex = 0;
        
            if (cursor != null)
            	moreRecords = cursor.moveToFirst();
        
            while (moreRecords) {
            	// In the tree the walk runs over group rows, so the index found is a group
            	// position.
            	lDateFound = cursor.getLong(GROUPCOLUMN_DISPLAYDAY);
 
            	//Compare the date from the cursor to the date we are scrolling to
            	if (lDateFound < lDate) {
            		moreRecords = cursor.moveToNext();
            		// The index advances only when a next row exists, so a target after every row
            		// leaves it on the last row.
            		if (moreRecords)
            			iScrollIndex++;
            	} else {
            		if (lDateFound > lDate) {
                		//If there was a previous record, then use that instead
            			iScrollIndex--;
                		if (iScrollIndex >= 0) {
                			cursor.moveToPrevious();
                		}
            		}
            		moreRecords = false;
            	}
            } //while (moreRecords)

            if (iScrollIndex < 0)
            	iScrollIndex = 0;
            
            // The record reported to the tablet pane is the first child of the chosen group.
            if (cursor != null)
            	lRecordID = listAdapter.getChildId(iScrollIndex, 0);
    	} else {
    		if (getListAdapter() != null) {
	    		Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
	    		if (cursor == null)
	    			return;
	    	
	    		try {
		    		boolean moreRecords = cursor.moveToFirst();
		        
		        	iScrollIndex = 0;
		        
		        	while (moreRecords) {
		        		// Column 2 of the flat event cursor is the value compared with the target
		        		// day. onGoToDate and getScrollDate read the same column as a row's date.
		        		lDateFound = cursor.getLong(2);
		 
		        		//Compare the date from the cursor to the date we are scrolling to
		        		if (lDateFound < lDate) {
		        			moreRecords = cursor.moveToNext();
		        			if (moreRecords)
		        				iScrollIndex++;
		        		} else {
		            		if (lDateFound > lDate) {
		                		//If there was a previous record, then use that instead
		            			iScrollIndex--;
		                		if (iScrollIndex >= 0) {
		                			cursor.moveToPrevious();
		                		}
		            		}
		            		moreRecords = false;
		            		// Read after any step back, so it names the row that will actually be
		            		// shown.
		            		lRecordID = cursor.getLong(GROUPCOLUMN_ID); //Store the record ID of the record scrolled to
		        		}
		        	} //while (moreRecords)
	    		} catch (StaleDataException ex) {
	            	refreshList(true);
	            	scrollToDate(lStartDate);
	            	return;
	    		}

	    		if (iScrollIndex < 0)
	    			iScrollIndex = 0;
	
		        // When the target is after every row, the loop stored no ID, so the ID is read
		        // from the row at the final index, which is the last row.
		        if (lRecordID == 0 && cursor != null) {
		            if (cursor.moveToPosition(iScrollIndex) == true)
		        		lRecordID = cursor.getLong(GROUPCOLUMN_ID);
		        }
    		}
    	} //if (m_bUseExpandableList == true)

        setSelection(iScrollIndex);
        
	    // In dual pane mode with no record shown yet, show the record scrolled to
        if (isTabletMode() && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity) {
        	showTabletViewRecord(lRecordID);
        }

        Log.d(TAG, "scrollToDate(" + lDate + ") index = " + iScrollIndex + ", displayday = " + lDateFound + " (" + ClxSimpleDateFormat.formatCL(getContext(), lDate) + ") (" + lRecordID + ")");
        
        // setSelection is retried after 100 ms, and if that reports failure, once more 500 ms
        // later. The result of the last try is not checked.
        final int iScrollIndexFinal = iScrollIndex;
        //Occasionally setSelection() fails, so let's try scrolling again after 100MS
        m_handler.postDelayed(new Runnable() {
        	@Override
        	public void run() { 
        		if (setSelection(iScrollIndexFinal) == false) {
		        	Log.d(TAG, "Trying delayed setSelection() since first one failed");
		        	//Still didn't work, try again
		        	m_handler.postDelayed(new Runnable() { 
		        		@Override 
		        		public void run() { 
		        			setSelection(iScrollIndexFinal); 
		        		} 
		        	}, 500); 
        		} 
        	}
        }, 100);
    }
    
    /**
     * Finds the row whose _id matches by linear search and scrolls to it unless it is already the
     * first visible row. onBuildInternalTableCompleted uses it to keep the user on the same record
     * after rows are added above or below.
     */
    private void scrollToID(long lID) {
    	boolean bFound         = false;
    	int     iScrollIndex   = 0;
    	
    	if (getListAdapter() != null) {
    		Cursor cursor = getCursor();
    		if (cursor == null)
    			return;
    	
        	for (boolean moreRecords = cursor.moveToFirst(); moreRecords; moreRecords = cursor.moveToNext()) {
        		if (cursor.getLong(GROUPCOLUMN_ID) == lID) {
        			bFound = true;
        			break;
        		}
        		iScrollIndex++;
        	}

    		if (iScrollIndex != getListView().getFirstVisiblePosition()) {
		        if (bFound == true)
		        	setSelection(iScrollIndex);
		        
		    	final int iScrollIndexFinal = iScrollIndex;
		        //Occasionally setSelection() fails, so let's try scrolling again after 100MS
		        m_handler.postDelayed(new Runnable() {
		        	@Override
		        	public void run() { 
		        		setSelection(iScrollIndexFinal);
		        	}
		        }, 100);
    		}

	        if (bFound == true && isTabletMode() && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity) {
	        	showTabletViewRecord(0);
	        }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handler runs first, but its result is discarded. The return value comes from
        // onMenuItem, which calls the base onMenuItem itself.
        super.onOptionsItemSelected(item);
        
        return onMenuItem(item.getItemId());
    }

    @Override
	protected boolean onView(int position, long lRecordID) {
		// Tablets show the record in the right pane. Phones save the window and index, then open
		// the view screen for a result, so onActivityResult can restore the position.
		boolean bResult = super.onView(position, lRecordID);
		
		if (bResult == true) {
		    if (isTabletMode()) {
		    	showTabletViewRecord(lRecordID);
		    } else {
			    savePosition();
			    
		    	Uri uri = ContentUris.withAppendedId(InternalEvents.CONTENT_URI, lRecordID);
	    		Intent intent = new Intent(this, EventViewActivity.class);
	    		intent.setData(uri);
	    		intent.setAction(Intent.ACTION_VIEW);
	    		startActivityForResult(intent, 588200);
		    }
		}
		
    	return bResult;
	}
	
    @Override
    public long getAddDate() {
		// New events default to the current minute: seconds and milliseconds are zeroed, so
		// 10:42:37.512 becomes 10:42:00.000.
		Calendar    calStartOfDay = Calendar.getInstance();
		
		calStartOfDay.set(Calendar.SECOND, 0);
		calStartOfDay.set(Calendar.MILLISECOND, 0);
		
		return calStartOfDay.getTimeInMillis();
    }
    
    @Override
    protected void adjustAlternateContextMenu() {
		super.adjustAlternateContextMenu();
		
		//Update context menu options that have dynamic descriptions
		for (int i = 0; i < m_arrayAlternateContextItems.size(); i++) {
			// Only the show-completed entry has a description that depends on the stored
			// preference, so it is recomputed here.
			GenericOptionList.GenericOption    option = m_arrayAlternateContextItems.get(i);
			
			if (option.m_lID == R.id.item_menu_show_completed) {
				option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
			}
		}
	}
    
    @Override
    protected void adjustContextMenu(ContextMenu cMenu, ContextMenu.ContextMenuInfo cMenuInfo) {
    	super.adjustContextMenu(cMenu, cMenuInfo);
    	
        // The menu info's position picks the pressed row. In the flat list the adapter cursor is
        // moved to it; in the tree the cursor comes from the current group's child.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)cMenuInfo;
        Cursor                 cursor = null;
        
        if (m_bUseExpandableList == false) {
	        SimpleCursorAdapter    listAdapter = (SimpleCursorAdapter)getListAdapter();
	    
	    	if (listAdapter != null)
	    		cursor = listAdapter.getCursor();
        } else {
        	if (info != null && getExpandableListAdapter() != null)
        		cursor = ((SimpleCursorTreeAdapter)getExpandableListAdapter()).getChild(m_iGroupPos, info.position);
        }

        if (info != null && cursor != null && cursor.moveToPosition(info.position)) {
        	// The complete item works as a toggle: its title comes from column 19, the same flag
        	// onComplete reads before flipping it.
        	if (cMenu.findItem(R.id.item_menu_complete) != null)
        		cMenu.findItem(R.id.item_menu_complete).setVisible(true);
            if (cMenu.findItem(R.id.item_menu_complete) != null) {
            	if (cursor.getLong(19) == 1) //completed
    	    		cMenu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
    	    	else
    	    		cMenu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
            }
        	if (cMenu.findItem(R.id.item_menu_add) != null)
        		cMenu.findItem(R.id.item_menu_add).setVisible(true);

        	boolean    bAdjust = true;

        	// Rows whose column 10 holds 10000, 10001 or 10002 lose the edit, note and complete
        	// items; all other rows keep them.
        	int iRelatedTo = cursor.getInt(10);
        	if (iRelatedTo == 10000 || iRelatedTo == 10002 || iRelatedTo == 10001)
        		bAdjust = false;
        	
        	cMenu.findItem(R.id.item_menu_edit).setVisible(bAdjust);
        	cMenu.findItem(R.id.item_menu_edit_note).setVisible(bAdjust);
        	cMenu.findItem(R.id.item_menu_complete).setVisible(bAdjust);
        } else { // if (info != null && cursor != null && cursor.moveToPosition(info.position) == true)
        	if (cMenu.findItem(R.id.item_menu_edit) != null)
        		cMenu.findItem(R.id.item_menu_edit).setVisible(false);
        	if (cMenu.findItem(R.id.item_menu_delete) != null)
        		cMenu.findItem(R.id.item_menu_delete).setVisible(false);
            if (cMenu.findItem(R.id.item_menu_complete) != null)
        		cMenu.findItem(R.id.item_menu_complete).setVisible(false);
        }
        
        // Show-completed is checked only when the preference is 1 and the plan check passes.
        if (App.getPrefLong("calendarShowCompleted", 1) == 1 && App.isPlanPlus(getContext()) == true && cMenu.findItem(R.id.item_menu_show_completed) != null) {
    		cMenu.findItem(R.id.item_menu_show_completed).setChecked(true);
        }
        
        // The createshortcut and tts_record items appear only while the tablet pane is showing a
        // record.
        boolean bTabletMenuItems = false;
        if (isTabletMode() == true && isTabletModeOnViewRecord() == true)
        	bTabletMenuItems = true;
        
        if (cMenu.findItem(R.id.item_menu_createshortcut) != null)
        	cMenu.findItem(R.id.item_menu_createshortcut).setVisible(bTabletMenuItems);
        if (cMenu.findItem(R.id.item_menu_tts_record) != null)
        	cMenu.findItem(R.id.item_menu_tts_record).setVisible(bTabletMenuItems);
    }

    @Override
	protected void onAdd() {
		// Tablets open a blank edit form in the right pane. Phones save the position and start the
		// add screen with the current minute as displayDay.
		super.onAdd();
		
	    if (isTabletMode()) {
	    	showTabletEditRecord(0);
	    } else {
	    	savePosition();
	    	
	    	Intent i = new Intent(this, EventActivity.class);
			i.setAction(Intent.ACTION_INSERT);
			i.putExtra("displayDay", getAddDate());
			
			String sFirstCategory = getFirstCategoryFilter();
			// The filter's first category is offered as extraCategory only when it names a real
			// category (not * or -) and no default calendar category is set.
			if (sFirstCategory != null && sFirstCategory.equalsIgnoreCase("*") == false && sFirstCategory.equalsIgnoreCase("-") == false) {
				String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
				if (sDefaultCategory == null || sDefaultCategory.length() == 0)
					i.putExtra("extraCategory", sFirstCategory);
			}
			
        	startActivityForResult(i, 588201);
	    }
	}
	
    @Override
	protected void onAdd(long lRecordID) {
		// Same flow as onAdd, but displayDay comes from column 4 of the given internal event. It
		// stays 0 when the ID is 0 or no row is found.
		super.onAdd();
		
		Cursor    cursor     = null;
		long      lDisplayDay = 0;
		
		if (lRecordID != 0) {
			cursor = App.DB.getInternalEvent(lRecordID);
			if (cursor != null) {
				if (cursor.moveToFirst() == true)
					lDisplayDay = cursor.getLong(4);
				cursor.close();
				cursor = null;
			}
		}
		
	    if (isTabletMode()) {
	    	showTabletEditRecord(0);
	    } else {
	    	savePosition();
	    	
	    	Intent i = new Intent(this, EventActivity.class);
			i.setAction(Intent.ACTION_INSERT);
			i.putExtra("displayDay", lDisplayDay);
			
			String sFirstCategory = getFirstCategoryFilter();
			if (sFirstCategory != null && sFirstCategory.equalsIgnoreCase("*") == false && sFirstCategory.equalsIgnoreCase("-") == false) {
				String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
				if (sDefaultCategory == null || sDefaultCategory.length() == 0)
					i.putExtra("extraCategory", sFirstCategory);
			}
			
        	startActivityForResult(i, 588201);
	    }
	}
	
    @Override
	protected void onChangeDisplaySize(int iDisplaySizeID) {
    	// The old size is read before the base call, so a real change can be detected by comparing
    	// it with the requested size.
    	int    iDisplaySize = m_iDisplaySizeID;
    	
    	super.onChangeDisplaySize(iDisplaySizeID);
    	
    	if (iDisplaySize != iDisplaySizeID) {
    		//With the newer interface apply the new size right away, otherwise ask first
    		if (App.useInterfaceV4OrHigher(getContext()))
    			onChangeDisplaySizeRefresh();
    		else {
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        
		        builder.setTitle(R.string.app_name);
		        builder.setMessage(R.string.change_display_size_question);
		        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	onChangeDisplaySizeRefresh();
		            	
		            	// Yes also stores the new size for the event view and edit screens; No
		            	// applies it to this list only.
		            	DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
		            	DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
		            }
		        });
		        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	onChangeDisplaySizeRefresh();
		            }
		        });
		        builder.show();
    		}
    	}
    }
    
	/**
	 * Sets the binder size, rebuilds the whole screen through initializeView and reloads the list
	 * with a fresh cursor.
	 */
	protected void onChangeDisplaySizeRefresh() {
		mEventsViewBinder.setDisplaySize(m_iDisplaySizeID);
		initializeView();
    	refreshList(true);
	}

    @Override
	protected void onDelete(final long lRecordID) {
		// The confirmation runs through a callback. Multi-select exit, refresh, tablet pane update
		// and onUserDeletedRecord run whatever button was pressed; the tablet record is cleared
		// only on a confirmed delete.
		super.onDelete(lRecordID);

		App.deleteEventConfirm(lRecordID, EventsListActivity.this,
				new DejaLink.GenericCallback() {
					@Override
					public void onComplete(int result) {
				        if (result == DialogInterface.BUTTON_POSITIVE) {
				        	if (isTabletMode())
				        		m_lViewRecordId = 0;
				        }
				        if (isMultiSelectMode() == true)
				        	enableMultiSelectMode(false);
				        refreshList();
				        if (isTabletMode())
				        	showTabletViewRecord(m_lViewRecordId);
	                    onUserDeletedRecord(2, lRecordID);
					}
				}, m_iThemeID);
	}

	@Override
	protected boolean onEdit(int iPosition, long lRecordID, Bundle bundleEndOnly) {
		// Tablets edit in the right pane and remember the ID as the shown record. Phones resolve
		// the row, using the context-menu position when iPosition is negative, then open the edit
		// screen on the Events URI with any bundleEndOnly extras. Nothing opens if the row cannot
		// be reached.
		boolean    bResult = super.onEdit(iPosition, lRecordID, bundleEndOnly);
		
		if (bResult == true) {
		    if (isTabletMode()) {
		    	if (lRecordID != 0)
		    		m_lViewRecordId = lRecordID;
		    	if (m_lViewRecordId != 0)
		    		showTabletEditRecord(m_lViewRecordId, bundleEndOnly);	    	
		    } else {
				Cursor     cursor        = null;
				int        rowId         = iPosition;

				cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
				
				if (iPosition < 0)
					rowId = m_iContextRecordPosition;
				
				if (cursor != null && cursor.moveToPosition(rowId) == true) {
					String sSource = cursor.getString(15);
					
					if (sSource != null)
						sSource = sSource.trim();
					
			        savePosition();
			        
			        Intent i = new Intent(this, EventActivity.class);
		            i.setAction(Intent.ACTION_EDIT);
		            i.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lRecordID)));
		            
					if (bundleEndOnly != null)
						i.putExtras(bundleEndOnly);

		        	startActivityForResult(i, 588201);
				}
		    }
		}
		
	    return bResult;
	}
	
	@Override
	public boolean onEventMenu(int iMenuID) {
		// Menu bar callbacks: this list handles no menu bar ids itself and reports no date.
		return false;
	}
	
	@Override
	public long getEventDate() {
		return 0;
	}
	
    @Override
    protected boolean onMenuItem(int itemId) {
    	// The context record ID is captured before the base handler runs and is used by the
    	// complete and send cases.
    	long lRecordID = m_lContextRecordID;
    	boolean            bResult   = super.onMenuItem(itemId);
    	
    	switch (itemId) {
	    	case R.id.item_menu_today:
	    		scrollToToday();
	    		bResult = true;
	    		break;
	    	case R.id.item_menu_gotodate:
	    		onGoToDate();
	    		break;
	    	case R.id.item_menu_show_completed:
	    		onShowCompleted();
	    		break;
	    	case R.id.item_menu_complete:
	    		// A context record ID of 0 or more is used; otherwise the tablet pane's record, if
	    		// it is positive.
	    		if (lRecordID >= 0)
	    			onComplete(lRecordID);
	    		else if (m_lViewRecordId > 0)
	    			onComplete(m_lViewRecordId);
	    		break;
	    	
	    	case R.id.item_menu_map_nearby:
	    		onMapNearby();
	    		bResult = true;
	    		break;
	    	case R.id.item_menu_send_event:
	    		// The context ID is mapped through getEventIDFromInternalEventID before the record
	    		// is sent.
	    		sendVCal(getEventIDFromInternalEventID(lRecordID));
	    		bResult = true;
	    		break;
	    	default:
	    		break;
    	} // switch (itemId)
    	
    	return bResult;
    }
    
	@Override
	protected void onOptions() {
		// With alternate items present, the options screen opens for a result after the position
		// is saved; otherwise the left panel's context menu is shown.
		super.onOptions();
		if (m_arrayAlternateContextItems != null) {
	        savePosition();
			startActivityForResult(new Intent(this, EventsOptionsActivity.class), 588203);
		} else {
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
		}
	}

    @Override
	protected void refreshList(boolean bForce) {
        // Applies binder settings, then swaps in a fresh cursor for the flat list or a fresh group
        // cursor for the tree. It is skipped entirely while no row binder exists, which is the
        // case until one of the setup methods runs.
        Log.d(TAG, "refresh()");
        
        if (mEventsViewBinder != null) {
	        if (mEventsViewBinder != null)
	        	mEventsViewBinder.setMaskPrivate(m_bMaskPrivate);
	    	mEventsViewBinder.refresh();
	    	if (mEventsTreeViewBinder != null)
	    		mEventsTreeViewBinder.refresh();
	        
	        if (m_bUseExpandableList == false) {
		        SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();
		        Cursor              cursorNew     = null;
		
		        if (cursorAdapter != null) {
		        	cursorNew = buildCursor();
		        	
		        	Cursor      cursorOld   = cursorAdapter.getCursor();
		            
		            if (cursorOld != null)
		            	cursorOld.close();
		        	cursorAdapter.changeCursor(cursorNew);
		        	cursorAdapter.notifyDataSetChanged();
		        	Log.d(TAG, "refresh() notifying adapter");
		        }
	        } else { // if (m_bUseExpandableList == false)
		        EventTreeAdapter treeAdapter = (EventTreeAdapter)getExpandableListAdapter();
		    	if (treeAdapter != null) {
		    		treeAdapter.setGroupCursor(buildGroupCursor());
		    		treeAdapter.notifyDataSetChanged();
		            expandAllGroups();
		    	}
	        }
	        
		    // Consumes the one-shot scroll-to-today request set in onCreate or onResume.
		    if (m_bScrollToToday == true) {
		    	Log.d(TAG, "refresh() - Scrolling to today");
		    	scrollToToday();
		    	m_bScrollToToday = false;
		    }
	
		    // If the user is in two pane mode, need to refresh whats on the right
		    if (isTabletMode()) {
		    	showTabletViewRecord(m_lViewRecordId);
		    }
        } else {
        	Log.d(TAG, "refresh() canceled, since view binder not set");
        }
    }
        
    /**
     * Copies the day list for the window into a MatrixCursor with the four group columns. The
     * first two values of each row are both filled with the day value, and the source cursor is
     * closed.
     */
    protected Cursor buildGroupCursor() {
        Cursor cursor = null;
        
        if (App.DB != null) {
	        long    lStartDate = m_lStartIntervalDate;
	        long    lEndDate   = m_lEndIntervalDate;
	
	        cursor = App.DB.getInternalEventDisplayDays(lStartDate, lEndDate);
	        
	        if (cursor != null) {
	        	MatrixCursor newCursor = new MatrixCursor(new String[] {"_id", "displayDay", "clxcategory", "location"});
	        	
	        	boolean moreRecords = cursor.moveToFirst();
	        	while (moreRecords == true) {
	        	    MatrixCursor.RowBuilder newRow = newCursor.newRow();
	
	        	    newRow.add(cursor.getLong(0));
	        	    newRow.add(cursor.getLong(0));
	        	    
	        	    moreRecords = cursor.moveToNext();
	        	}
	        	
	        	cursor.close();
	        	
	        	cursor = newCursor;
	        }
        }
        
        return cursor;
    }     
    
    protected Cursor buildCursor() {
    	return buildCursor(0);
    }
    
    /**
     * Builds the event query. lDisplayDay 0 means the whole window; any other value limits it to
     * that single day, since start and end both equal it, which is how tree children get their
     * rows. Example: group by location with descending order sorts by location COLLATE LOCALIZED
     * DESC, then the base day, all-day, start, time and subject order.
     */
    protected Cursor buildCursor(long lDisplayDay) {
    	String sSortDirection;
    	String sSortDirectionReverse;
    	boolean bGroupingBySpecialCode = false;
    	
    	String sCategoryFilter = getCategoryFilter();
    	
    	// Sort order 0 is ascending. The reverse direction is used only for specialCode.
    	if (m_lGroupBySortOrder == 0) {
    		sSortDirection        = "ASC";
    		sSortDirectionReverse = "DESC";
    	} else {
    		sSortDirection        = "DESC";
    		sSortDirectionReverse = "ASC";
    	}
    	
    	mSortStr = "displayDay ASC, isAllDay DESC, startUTC ASC, displayTime ASC, subject COLLATE LOCALIZED";
        // Group-by 0 keeps the base order. Modes 1 and 2 put the grouping column first, so rows of
        // one location or category sort together.
        switch ((int)m_lGroupBy) {
        case 1:
        	mSortStr = "location COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
        	break;
        case 2:
        	//Get all categories
        	if (sCategoryFilter == null || sCategoryFilter.equals("*") == true) {
        		//Add special code and append to sort, otherwise don't append the special code column and update mSortStr
        		mSortStr = "specialCode " + sSortDirectionReverse + ", clxcategory COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
        		// specialCode is sorted, and the flag passed to the query, only when all
        		// categories are shown; a category filter leaves both out.
        		bGroupingBySpecialCode = true;
            } else {
            	//Filtering by category so just sort by category
        		mSortStr = "clxcategory COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
            }
        	break;
        }

        // The flag passed to the query is the inverse of m_bHidePrivate.
        boolean                bNotPrivate = true;
        if (m_bHidePrivate == true)
        	bNotPrivate = false;
        
        // The stored show-completed value is passed to the query unchanged.
        long lCompletedFilter = App.getPrefLong("calendarShowCompleted");
                
        Cursor cursor = null;

    	String sFilter = getFilter();

        if (App.DB != null) {
	        if (lDisplayDay == 0)
	        	cursor = App.DB.getInternalEvents(sFilter, sCategoryFilter, mSortStr, m_lStartIntervalDate, m_lEndIntervalDate, bGroupingBySpecialCode, bNotPrivate, lCompletedFilter);
	        else
	        	cursor = App.DB.getInternalEvents(sFilter, sCategoryFilter, mSortStr, lDisplayDay, lDisplayDay, bGroupingBySpecialCode, bNotPrivate, lCompletedFilter);
        }
        
        if (cursor != null) {
        	if (lDisplayDay == 0)
        		Log.d(TAG, "buildCursor(" + m_lStartIntervalDate + ", " + m_lEndIntervalDate + ") " + cursor.getCount() + " records");
        	else
        		Log.d(TAG, "buildCursor(" + lDisplayDay + ", " + lDisplayDay + ") " + cursor.getCount() + " records");
        } else {
        	if (lDisplayDay == 0)
            Log.d(TAG, "WARNING!! buildCursor(" + m_lStartIntervalDate + ", " + m_lEndIntervalDate + ") invalid cursor");
        	else
                Log.d(TAG, "WARNING!! buildCursor(" + lDisplayDay + ", " + lDisplayDay + ") invalid cursor");
        }
        
        return cursor;
    }
    
    @Override
    protected int getBuildInternalRecordCount(long lStartRange, long lEndRange) {
    	// Counts rows in a day range with category, completed and private conditions, as a
    	// parameterised WHERE clause. Example: range 100 to 200, categories A and B, completed
    	// filter on gives (displayDay>=? AND displayDay<=?) AND (clxcategory=? OR multiCategory
    	// LIKE ? OR clxcategory=? OR multiCategory LIKE ?) AND (completed=?). Its args are 100,
    	// 200, A, %;A;%, B, %;B;%, 0.
    	int              iCount = 0; 
    	String[]         arrayArgs = null;
    	ArrayList<String> arrayArgsList = new ArrayList<String>();
    	
    	boolean bCompleteFilter = (App.getPrefLong("calendarShowCompleted") != 0);
    	boolean bNotPrivate = !m_bHidePrivate;
    	String sCategoryFilter = getCategoryFilter();
    	
        String sqlString = "";
        
        sqlString = "(displayDay>=? AND displayDay<=?)";
        
		arrayArgsList.add(Long.toString(lStartRange));
		arrayArgsList.add(Long.toString(lEndRange));

		// A null, empty or * filter adds no category clause.
		if (sCategoryFilter != null && sCategoryFilter.length() > 0 && sCategoryFilter.equalsIgnoreCase("*") == false) {
			int         digit = 0;
			String      sCategory;
			
			sqlString += " AND (";

			String[]    arrayCategories = Categories.categoriesToArray(sCategoryFilter);
			for (String s : arrayCategories) {
				sCategory = s;
				
				// The - entry also admits rows whose clxcategory is null.
				if (sCategory.equalsIgnoreCase("-") == true) {
					if (digit > 0)
						sqlString += " OR ";
					sqlString += "clxcategory LIKE ? OR clxcategory ISNULL";
					arrayArgsList.add("");
				} else {
					if (digit > 0)
						sqlString += " OR ";
					sqlString += "clxcategory=? OR multiCategory LIKE ?";
					arrayArgsList.add(sCategory);
					// The name is wrapped in ; on both sides, so a category named Work does not
					// match a list holding ;Homework;.
					arrayArgsList.add("%;" + sCategory + ";%");
				}
				
				digit++;
			}
			
			sqlString += ")";
		}
			
		// Any non-zero show-completed value limits the count to completed=0.
		if (bCompleteFilter == true) {
			sqlString += " AND (completed=?)";
			arrayArgsList.add("0");
		}

		if (bNotPrivate == true) {
			sqlString += " AND (private=?)";
			arrayArgsList.add("0");
		}

        arrayArgs = arrayArgsList.toArray(new String[arrayArgsList.size()]);

        iCount = (int)App.DB.getInternalEventRecordCount(sqlString, arrayArgs);
        
		return iCount;
    }

    @Override
    protected void onBuildInternalTableCompleted(int iCount, Object objectUserData) {
    	// Folds the built range into the window and only ever widens it. Example: window end 1000
    	// with build end 1500 gives 1500, while a build end of 800 leaves 1000. Zero ends are
    	// ignored.
    	super.onBuildInternalTableCompleted(iCount, objectUserData);

    	if (m_lBuildEndRange != 0 && m_lBuildEndRange > m_lEndIntervalDate)
    		m_lEndIntervalDate = m_lBuildEndRange;
    	
    	if (m_lBuildStartRange != 0 && m_lBuildStartRange < m_lStartIntervalDate)
    		m_lStartIntervalDate = m_lBuildStartRange;

    	Log.d(TAG, "onBuildInternalTableCompleted() m_lStartIntervalDate = " + m_lStartIntervalDate + ", m_lEndIntervalDate = " + m_lEndIntervalDate + ", iCount = " + iCount + ", m_iLastRecordCount = " + m_iLastRecordCount);
        
        // Refreshes when the shown count differs from the last count, when the build's count
        // differs from it, or when there is no cursor yet.
        if (m_iLastRecordCount != getRecordCount() || m_iLastRecordCount != iCount || getCursor() == null)
        	refreshList();
        
        //Check to see if we were unable to retrieve any new records and set m_bSkipScrollRetrieval appropriately so
        //we don't keep retrieving the same records.
        if (m_iLastRecordCount == getRecordCount())
        	m_bSkipScrollRetrieval = true;
        
        //When scrolling back, move past the newly added records so the
        //previously visible records stay in view
        if (m_bScrollingBack == true) {
        	Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling back to index " + m_iLastRecordCount);
        	
        	m_bScrollingBack = false;
        	
        	// Prepended rows sit before the old first row. With 40 rows before and 55 now, index
        	// 15 is selected, the row that was at the top.
        	int iReverseScrollIndex = getRecordCount() - m_iLastRecordCount;
        	if (iReverseScrollIndex > 0)
        		setSelection(iReverseScrollIndex);
        }
        
    	// Clearing the guard lets the next scroll or filter change start a build. The count is
    	// stored after the checks above, so they compare against the previous build.
    	m_bInitializingInternalTable = false;
    	m_iLastRecordCount = getRecordCount();

    	// A pending go-to-date or sync date is scrolled to now that its rows exist; a remembered
    	// row ID is applied after it.
    	if (m_lOnBuildScrollToDate != 0) {
    		Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling to date " + m_lOnBuildScrollToDate);
    		scrollToDate(m_lOnBuildScrollToDate);
    		m_lOnBuildScrollToDate = 0;
    	}

    	if (m_lOnBuildScrollToID != 0) {
    		Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling to ID " + m_lOnBuildScrollToID);
    		scrollToID(m_lOnBuildScrollToID);
    		m_lOnBuildScrollToID = 0;
    	}
    }

    @Override
    protected int getRecordCount() {
    	// For the tree the count is the sum of children over all groups, so it matches the flat
    	// row count.
    	int iCount = 0;
    	
    	if (m_bUseExpandableList == false) {
        	SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();

        	if (cursorAdapter != null && cursorAdapter.getCursor() != null)
        		iCount = cursorAdapter.getCursor().getCount();
    	} else {
    		int totalCount = 0;
    		EventTreeAdapter mAdpter = (EventTreeAdapter)getExpandableListAdapter();
    		for (int i = 0, groupCount = mAdpter.getGroupCount(); i < groupCount; i++){
    			totalCount += mAdpter.getChildrenCount(i);
    		}
    		iCount = totalCount;
    	}
    		
    	return iCount;
    }
	
	/**
	 * Copies the window and scroll index into the saved fields. loadPosition copies them back, and
	 * onResume calls it when m_bReloadPosition is set.
	 */
	protected void savePosition() {
		m_lSavedEndIntervalDate = m_lEndIntervalDate;
		m_lSavedStartIntervalDate = m_lStartIntervalDate;
		m_iSavedLastScrollIndex = m_iLastScrollIndex;
	}
	
	protected void loadPosition() {
		m_lEndIntervalDate = m_lSavedEndIntervalDate;
		m_lStartIntervalDate = m_lSavedStartIntervalDate;
		m_iLastScrollIndex = m_iSavedLastScrollIndex;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The view, edit or add, and options screens started by this list are handled the same
		// way: the position is marked for reloading in onResume and the list refreshed now.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 588200:
			case 588201:
			case 588203:
	        	m_bReloadPosition = true;
	        	refreshList();
	        	break;
		} // switch (requestCode)
	}
	
	/**
	 * Opens a date picker preset to the date of the row at m_iLastScrollIndex, or to the saved
	 * window start when that row cannot be read. A stale cursor refreshes the list instead of
	 * showing the picker.
	 */
	protected void onGoToDate() {
		Calendar    calendar = Calendar.getInstance();
		long        lStartDate = m_lSavedStartIntervalDate;
		
		if (this.getListAdapter() != null && m_iLastScrollIndex >= 0) {
			//Use the current top item in the list for default selection
			try {
				Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
				if (cursor != null && cursor.moveToPosition(m_iLastScrollIndex) == true) {
					lStartDate = cursor.getLong(2);
				}
			} catch (StaleDataException ex) {
				Log.e(TAG, "onGoToDate()", ex);
            	refreshList(true);
            	return;
			}
		} 

		calendar.setTimeInMillis(lStartDate);
		
        showDatePickerDialog(calendar.getTimeInMillis(), new BaseActivity.DatePickerDialogCallback() {
			@Override
			public void onResult(long lDate) {
				// A result of 0 is ignored.
				if (lDate != 0) {
			        onGoToDate(lDate);
				}
			}
        });
	}
	
	/**
	 * Widens the window to cover the date and asks for a build; the scroll itself happens in
	 * onBuildInternalTableCompleted through m_lOnBuildScrollToDate. A date before the window sets
	 * the start to UTC midnight of that day minus one day, so 15:00 UTC becomes 00:00 UTC the day
	 * before.
	 */
	protected void onGoToDate(long lDate) {
		Calendar              calendar     = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		Log.d(TAG, "onGoToDate(" + lDate + ")");
		
		if (lDate < m_lStartIntervalDate) {
			calendar.setTimeInMillis(lDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			//Back off a day to ensure it includes the specific date in the record retrieval
			calendar.add(Calendar.DATE, -1);
			m_lStartIntervalDate = calendar.getTimeInMillis();
		}
		
		// The end becomes the date plus 31 days, but only when that is later than the current end.
		long lEndDate = lDate + INTERVAL_MILLISECONDS;
		if (lEndDate > m_lEndIntervalDate)
			m_lEndIntervalDate = lEndDate;
		
		m_lOnBuildScrollToDate = lDate;
		startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Always call the superclass so it can restore the view hierarchy

        if (savedInstanceState != null) {
            // Restores the top row ID, window and index stored by onSaveInstanceState, copies them
            // into the saved fields and sets m_bReloadPosition. onResume resets the window around
            // now, and only loadPosition brings these values back.
            m_lOnBuildScrollToID = savedInstanceState.getLong("scrollID");
            
            m_lStartIntervalDate = savedInstanceState.getLong("m_lStartIntervalDate");
            m_lEndIntervalDate = savedInstanceState.getLong("m_lEndIntervalDate");
            m_iLastScrollIndex = savedInstanceState.getInt("m_iLastScrollIndex");
            
            savePosition();
            
        	m_bReloadPosition = true;

            Log.d(TAG, "onRestoreInstanceState() scrollID = " + m_lOnBuildScrollToID);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Any exception while reading the list is logged, so saving state does not fail because of
        // it.
        if (savedInstanceState != null) {
	        try {
	        	long lID = getScrollID();
	        	savedInstanceState.putLong("scrollID", getScrollID());
	        	
	        	savedInstanceState.putLong("m_lStartIntervalDate", m_lStartIntervalDate);
	        	savedInstanceState.putLong("m_lEndIntervalDate", m_lEndIntervalDate);
	        	savedInstanceState.putInt("m_iLastScrollIndex", m_iLastScrollIndex);
	        	
		        Log.d(TAG, "onSaveInstanceState() scrollID = " + lID);
	        } catch (Exception ex) {
	        	Log.e(TAG, "onSaveInstanceState()", ex);
	        }
        }
    }
	
	/**
	 * Uses the flat adapter's cursor.
	 */
	protected long getFirstNonPrivateRecordId() {
    	SimpleCursorAdapter listAdapter = (SimpleCursorAdapter)getListAdapter();
    	Cursor              cursor      = listAdapter.getCursor();
    	
    	return getFirstNonPrivateRecordId(cursor);
	}
	
	/**
	 * Returns the _id of the first row whose column 16 is not 1, or 0 when the cursor is null,
	 * empty or every row is private. The cursor is left on that row or after the last row.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst() == true) {
	        //Set the position and lRecordID to a non private record, if there is one
	        //so we don't display private records to people who can't view them.
	        while (cursor.getInt(16) == 1) // bPrivate
				if (cursor.moveToNext() == false)
					break;
	        
	        if (cursor.isAfterLast() == false)
	        	return cursor.getLong(0);
        }
        
        return 0;
	}

	@Override
	protected void onChangeCategoryFilter(String sCategoryFilter) {
		// The filter is stored for loadCategoryFilter to read next time, and the current window is
		// rebuilt with 20 as the minimum row count.
		super.onChangeCategoryFilter(sCategoryFilter);
		App.setPrefStr("calendarCategory", sCategoryFilter);

		startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
	}
	
	/**
	 * Posts the build 500 ms later. A request made while one is pending is dropped along with its
	 * arguments; for example, reaching the list end during a pending go-to-date build queues
	 * nothing.
	 */
	protected void startBuildInternalTableDelayed(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement) {
        if (m_bInitializingInternalTable == false) {
			m_bInitializingInternalTable = true;
			
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement);
				}
			}, 500);
		}
	}
	
	@Override
	protected void onGroupBy() {
		// Both settings are stored before the rebuild, because the tree binder reads groupByEvents
		// from preferences.
		super.onGroupBy();

		App.setPrefLong("groupByEvents", m_lGroupBy);
		App.setPrefLong("groupByEventsSortOrder", m_lGroupBySortOrder);

		mEventsViewBinder.refresh();
		refreshList(true);
	}
	
	@Override
	protected GenericOptionList.GenericOption[] getGroupByOptions() {
		// Built once and cached. Ids 0, 1 and 2 are the values that buildCursor's switch and the
		// tree binder read back from groupByEvents.
		if (m_cGroupBy == null) {
			ArrayList<GenericOptionList.GenericOption>	arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
			
			arrayOptions.add(new GenericOptionList.GenericOption(0, getString(R.string.None)));
			arrayOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.Location)));
			arrayOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.Category)));
			
			m_cGroupBy = (GenericOptionList.GenericOption[])arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
		}
		
		return m_cGroupBy;
	}

	@Override
	protected boolean isPrivate(long lInternalEventID) {
		// Reads column 16 of the internal event. A missing database or row counts as not private.
		Cursor       cursor       = null;
		boolean      bIsPrivate   = false;
		
		if (App.DB != null)
			cursor = App.DB.getInternalEvent(lInternalEventID, true);
		
		if (cursor != null) {
			if (cursor.moveToFirst() == true && cursor.getInt(16) == 1)
				bIsPrivate = true;
			
			cursor.close();
			cursor = null;
		}
		
		return bIsPrivate;
	}

	@Override
	protected boolean isPrivate(int iPosition, long lIndex) {
		// The position is ignored; lIndex is looked up as the internal event ID.
		return isPrivate(lIndex);
	}
	
	/**
	 * Prompts for a completion code only where codes are supported; otherwise the completion state
	 * is toggled directly.
	 */
	protected void onComplete(long lID) {
		if (App.isCompletionCodeSupported() == true)
			onCompleteCodePrompt(lID);
		else
			onComplete(lID, null);
	}
	
	/**
	 * An already completed event is uncompleted at once with no code; only completing shows the
	 * code dialog. The dialog's result is used in its dismiss listener, and only when OK was
	 * chosen.
	 */
	protected void onCompleteCodePrompt(final long lID) {
		//Uncompleting an event needs no completion code
		Cursor cursor = null;
		if (App.DB != null)
			cursor = App.DB.getInternalEvent(lID, true);
		
		boolean bCompleted = false;			
		if (cursor != null) {
			if (cursor.moveToFirst() == true && cursor.getLong(19) == 1)
				bCompleted = true;
			
			cursor.close();
			cursor = null;
		}
		
		if (bCompleted == true)
			onComplete(lID, null);
		else {
			final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
			        if (dlg.isOK() == true)
			        	onComplete(lID, dlg.getCompletionCode());
				}
			});
			dlg.show();
		}
	}
	
	/**
	 * Column 1 of the internal event row is returned as the event ID, or 0 when the database or
	 * row is missing.
	 */
	protected long getEventIDFromInternalEventID(long lInternalEventID) {
		Cursor      cursor        = null;
		long        lEventID      = 0;

		if (App.DB != null) {
			cursor = App.DB.getInternalEvent(lInternalEventID, true);

			if (cursor != null) {
				if (cursor.moveToFirst() == true)
					lEventID = cursor.getLong(1);

				cursor.close();
				cursor = null;
			}
		}
		
		return lEventID;
	}
	
	/**
	 * Toggles completion: a row with column 19 equal to 1 is passed false, any other row true.
	 * Nothing is changed or refreshed when no event ID is found.
	 */
	protected void onComplete(long lID, String sCompletionCode) {
		Cursor      cursor        = null;
		long        lEventID      = 0;
		boolean     bCompleted    = false;
		
		if (App.DB != null)
			cursor = App.DB.getInternalEvent(lID, true);
		
		if (cursor != null) {
			if (cursor.moveToFirst() == true) {
				lEventID = cursor.getLong(1);
				if (cursor.getLong(19) == 1)
					bCompleted = true;
			}
			cursor.close();
			cursor = null;
		}
		
		if (lEventID != 0) {
			if (App.DB != null)
				App.completeEvent(getContext(), lEventID, lID, !bCompleted, sCompletionCode);

			refreshList(true);
		}
	}

	/**
	 * Preselects the option whose ID equals the stored preference, with -1 selecting none. A pick
	 * stores its ID and reloads the list.
	 */
	protected void onShowCompleted() {
		ArrayList<GenericOptionList.GenericOption> arrayOptions  = TasksOptionsActivity.getShowCompletedOptions(getContext());
		long                                       lSetting      = App.getPrefLong("calendarShowCompleted");
		int                                        iIndex        = -1;
		
		for (int i = 0, count = arrayOptions.size(); i < count; i++) {
			if (arrayOptions.get(i).m_lID == lSetting) {
				iIndex = i;
				break;
			}
		}

		showGenericSelection(arrayOptions, iIndex, false, new BaseActivity.SelectionDlgCallback() {
			@Override
			public void onCancel() {}

			@Override
			public void onResult(ArrayList<Object> arrayResults, boolean[] checkArray, int iResult) {
				GenericOptionList.GenericOption option = null;
				
				if (arrayResults != null && arrayResults.size() > 0) {
					option = (GenericOptionList.GenericOption)arrayResults.get(0);
					
					if (option != null) {
						App.setPrefLong("calendarShowCompleted", option.m_lID);
						
						refreshList(true);
					}
				}
			}
		});
	}
	
	@Override
	protected void onCalendarRefresh() {
		// After the base refresh, the current window is rebuilt with at least 20 rows.
		super.onCalendarRefresh();
		startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
	}

	@Override
	protected String[] getCategories(int iPosition) {
		// Column 18 of the row is split into the category array.
		Cursor    cursor   = getCursor();
		
		if (cursor != null && cursor.moveToPosition(iPosition) == true)
			return Categories.categoriesToArray(cursor.getString(18));
		
		return null;
	}

	@Override
	protected void onChangeRecordCategories(int iPosition, String[] arrayNewCategories) {
		// Writes the new list to the event and then to its internal rows, with the first category
		// as clxcategory. The event gets modifiedHH and the internal rows internal_modifiedHH.
		Cursor          cursor      = getCursor();
		ContentValues   values      = new ContentValues();
		String          sNewCategories = Categories.arrayToCategories(arrayNewCategories);
		long            lRecordID   = 0;
		
		if (cursor != null && cursor.moveToPosition(iPosition) == true) {
			// Apply categories to the base record (Events) for the internal record being edited
			lRecordID = cursor.getLong(1);
	
			String sCategories = Categories.getNormalizedCategoryList(sNewCategories);
			values.clear();
			values.put("multiCategory", sCategories);
			values.put("clxcategory", Categories.getFirstCategory(sNewCategories));
			values.put("modifiedHH", System.currentTimeMillis());
			App.DB.updateEvent(lRecordID, values);
	
			// Apply categories to internal record being edited so it can be retrieved properly
			sCategories = Categories.getNormalizedCategoryList(sNewCategories);
			values.clear();
			values.put("multiCategory", sCategories);
			values.put("clxcategory", Categories.getFirstCategory(sNewCategories));
			values.put("internal_modifiedHH", System.currentTimeMillis());
			App.DB.updateInternalEventByMasterID(lRecordID, values);
	
			refreshList(false);
			onUserChangedRecord(2, lRecordID);
		}
	}

	@Override
	protected void onCategoryAdd(String sNewCategory) {
		// In multi-select mode the category goes to every selected record; otherwise it goes to
		// the row that was clicked.
		if (isMultiSelectMode() == true)
			onMultiSelectAddCategory(sNewCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
		else {
			Cursor          cursor      = getCursor();
			ContentValues   values      = new ContentValues();
			long            lRecordID   = 0;

			if (cursor != null) {
				cursor.requery();
				if (cursor.moveToPosition(m_iCategoryClickedPosition)) {
					// Apply categories to the base record (Events) for the internal record being edited
					lRecordID = cursor.getLong(1);
					// The new name is appended to the normalized list and the result normalized
					// again. That one string is stored in both tables, with its first entry as
					// clxcategory.
					String sCategories = Categories.getNormalizedCategoryList(cursor.getString(18));
					sCategories += sNewCategory;
					sCategories = Categories.getNormalizedCategoryList(sCategories);
					values.put("multiCategory", sCategories);
					values.put("clxcategory", Categories.getFirstCategory(sCategories));
					values.put("modifiedHH", System.currentTimeMillis());
					App.DB.updateEvent(lRecordID, values);
	
					// Apply categories to internal record being edited so it can be retrieved properly
					values.clear();
					values.put("multiCategory", sCategories);
					values.put("clxcategory", Categories.getFirstCategory(sCategories));
					values.put("internal_modifiedHH", System.currentTimeMillis());
					App.DB.updateInternalEventByMasterID(lRecordID, values);
	
					refreshList(false);
					onUserChangedRecord(2, lRecordID);
				}
			}
		}
	}

	@Override
	protected long getContactID(int position) {
		// Column 20 holds a ;-separated list. Its first entry is parsed as the contact ID, or 0 is
		// returned when it is empty.
		Cursor cursor = getCursor();
		
		String sContactID  = null;
		
		if (cursor.moveToPosition(position) == true) {
			//Use first contact in list if more than one
			sContactID = cursor.getString(20);
			sContactID = CL_Tables.getFirstEntryInList(sContactID, ";");
		}
		
		if (sContactID != null && sContactID.length() > 0)
			return Long.parseLong(sContactID);
		
		return 0;
	}
	
	@Override
	protected void onSwipeMap(int iPosition) {
		// Column 14 is the location text handed to the map; nothing happens when it is empty.
		Cursor cursor = getCursor();
		
		String sLocation = null;
		
		if (cursor != null && cursor.moveToPosition(iPosition) == true)
			sLocation = cursor.getString(14);
		
		//Show location on a map
		if (sLocation != null && sLocation.length() > 0)
			launchMap(sLocation);
	}
	
	@Override
	protected String getContextMenuSelectionName() {
		// Context menu title from column 12, replaced by asterisks for private rows while masking
		// is on. A negative position gives an empty string.
		Cursor cursor = getCursor();
		String sName  = null;
		
		if (m_iContextRecordPosition >= 0 && cursor != null) {
			if (cursor.moveToPosition(m_iContextRecordPosition)) {
				sName = cursor.getString(12);
				
				//If they enabled mask private entries and this is private, mask the name
				if (m_bMaskPrivate && cursor.getInt(16) == 1) //bPrivate
					sName = "*****";
			}
		} else
			return "";
		
		return sName;
	}
	
	@Override
	protected boolean showSearchOnLaunch() {
		// The base setting wins; otherwise launchInSearchCalendar set to 1 turns search on.
		boolean bShowSearch = super.showSearchOnLaunch();
		if (bShowSearch == false && App.getPrefLong("launchInSearchCalendar", 0) == 1)
			bShowSearch = true;
		return bShowSearch;
	}
	
	/**
	 * Date (column 2) of the first visible row, or 0. A stale cursor triggers a refresh, and 0 is
	 * returned.
	 */
	protected long getScrollDate() {
		long     lDate    = 0;
		int      iIndex   = getListView().getFirstVisiblePosition();
		Cursor   cursor   = null;
		
		if (iIndex >= 0) {
			cursor = getCursor();
			if (cursor != null) {
				try {
					if (cursor.moveToPosition(iIndex) == true)
						lDate = cursor.getLong(2);
				} catch (StaleDataException ex) {
					Log.d(TAG, "getScrollDate() stale cursor, refreshing");
	            	refreshList(true);
				}
			}
		}
		
		return lDate;
	}
	
	/**
	 * _id of the first visible row. In a list of under 10 rows scrolled to its last row, the last
	 * visible row is used instead; 6 rows all on screen give row 5's ID.
	 */
	protected long getScrollID() {
		long     lID      = 0;
		int      iIndex   = getListView().getFirstVisiblePosition();
		Cursor   cursor   = null;
		
		if (iIndex >= 0) {
			cursor = getCursor();
			if (cursor != null) {
				if (getListView().getLastVisiblePosition() == cursor.getCount()-1 && cursor.getCount() < MINIMUM_RECORD_INCREMENT)
					iIndex = getListView().getLastVisiblePosition();
				
				if (cursor.moveToPosition(iIndex) == true)
					lID = cursor.getLong(GROUPCOLUMN_ID);
			}
		}
		
		return lID;
	}
	
	@Override
	protected ArrayList<String> getTTSForList(int iStartIndex, int iCount) {
		// Builds speech strings for up to iCount rows from a fresh cursor starting at iStartIndex.
		// Rows are skipped until the first visible record is reached, so reading starts at the top
		// of the screen. With no visible record nothing is skipped, and the fresh cursor is closed
		// at the end.
		int           iFirstVisiblePosition  = -1;
		Cursor        cursor                 = null;
		ListView      listView               = null;
		ArrayList<String>    arrayTTS       = null;
		String        sSubject               = null;
		long          lStartUTC              = 0;
		long          lEndUTC                = 0;
		boolean       bAllDay                = false;
		long          lFirstVisibleRecordID  = -1;
		long          lRecordID              = 0;
		boolean       bSkipUntilRecordID     = false;
		
		if (App.DB == null)
			return null;
		
		arrayTTS = new ArrayList<String>();
		
		listView = this.getListView();
		if (listView != null) {
			iFirstVisiblePosition = listView.getFirstVisiblePosition();
			
			if (iFirstVisiblePosition >= 0) {
				cursor = getCursor();
				if (cursor.moveToPosition(iFirstVisiblePosition) == true)
					lFirstVisibleRecordID = cursor.getLong(0); //_id
			}
		} // if (listView != null)
		
		// No visible record means every row from iStartIndex is read.
		if (lFirstVisibleRecordID == -1)
			bSkipUntilRecordID = true;
		
		cursor = this.buildCursor();
		
		int iCounter = 0;
		
		if (cursor != null) {
			// Rows before the first visible record do not count toward iCount.
			for (boolean bRecords = cursor.moveToPosition(iStartIndex); bRecords == true && iCounter < iCount; bRecords = cursor.moveToNext()) {
				lRecordID = cursor.getLong(0); //_id
				
				if (bSkipUntilRecordID == false && lRecordID != lFirstVisibleRecordID) {
					continue;
				} else
					bSkipUntilRecordID = true;
				
				// Columns 12, 4, 5 and 6 are read as subject, start, end and all-day flag.
				sSubject = cursor.getString(12);
				lStartUTC = cursor.getLong(4);
				lEndUTC = cursor.getLong(5);
				bAllDay = (cursor.getInt(6) == 1);
				
				sSubject = getTTSForEntry(getContext(), sSubject, lStartUTC, lEndUTC, bAllDay);
				arrayTTS.add(sSubject);
				iCounter++;
			}
			cursor.close();
		}
		return arrayTTS;
	}

	/**
	 * Joins subject and date text with a comma and space, e.g. a subject and a non-empty date
	 * string give subject, then the date. A null subject gives just the date. All-day events are
	 * formatted in UTC.
	 */
	public final static String getTTSForEntry(Context cContext, String sSubject, long lStartUTC, long lEndUTC, boolean bAllDay) {
		TimeZone              timezoneCurrent           = TimeZone.getDefault();
		
		if (bAllDay == true)
			timezoneCurrent = TimeZone.getTimeZone("UTC");
		
		if (sSubject == null)
			sSubject = "";
		
		String sDateTime = EventViewActivity.getDateTimeString(cContext, lStartUTC, lEndUTC, bAllDay, timezoneCurrent, true); 
		if (sDateTime.length() > 0) {
			if (sSubject.length() > 0)
				sSubject += ", ";
			sSubject += sDateTime;
		}
		return sSubject;
	}
	
	@Override
	protected void loadCategoryFilter() {
		// Falls back to * when no filter has been stored.
		m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		
		// A stored "all categories" name is reset to "*"
		if (isCategoryNameAllCategories(m_sCategoryFilter) == true)
			m_sCategoryFilter = "*";
	}
	
	@Override
	protected String getNote(long lEventID) {
		// Column 17 of the event row is returned as the note, or null when the database or row is
		// missing.
		Cursor      cursor        = null;
		String      sNote         = null;

		if (App.DB != null) {
			cursor = App.DB.getEvent(lEventID);

			if (cursor != null) {
				if (cursor.moveToFirst() == true)
					sNote = cursor.getString(17);

				cursor.close();
				cursor = null;
			}
		}
		
		return sNote;
	}
	
	@Override
	protected void createTabletModeActivities() {
		// The view and edit screen objects are created, then handed to the base class through
		// updateTabletModeActivities.
		m_cViewActivity = new EventViewActivity();
		m_cEditActivity = new EventActivity();
		
		updateTabletModeActivities();
	}

	/**
	 * Lists map entries for not-completed internal events that have a location. Each row is joined
	 * to its event for subject, location and coordinates, and only events with coordinates set are
	 * added. Labels look like subject (Tomorrow time) or subject (short date all-day text); events
	 * today show only the time or all-day text.
	 */
	public static ArrayList<PlacesAutocomplete.PlacesEntry> getNearbyEvents(Context cContext, long lStartRange, long lEndRange) {
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayEntries = null;

		if (App.DB == null) {
			Log.d(TAG, "getNearbyEvents() failed, invalid DB");
			return null;
		}

		arrayEntries = new ArrayList<PlacesAutocomplete.PlacesEntry>();
		ClxSimpleDateFormat                       sdfTime    = ClxSimpleDateFormat.getTimeFormat(cContext);

		String                                sSubject    = null;
		String                                sLocation   = null;
		double                                dLatitude   = 0.000000;
		double                                dLongitude  = 0.000000;
		Cursor                                cursor      = null;
		Cursor                                cursorEvent = null;
		ArrayList<String>                     arrayArgs   = new ArrayList<String>();

		String                                sqlWhere  = "";
		
		sqlWhere = "";
		sqlWhere += "length(location)>0";
		sqlWhere += " AND ";
		sqlWhere += "completed=?";
		arrayArgs.add("0");

		// Both ends must be non-zero for the day clause, so ALL, which passes 0 and 0, lists every
		// date.
		if (lStartRange != 0 && lEndRange != 0) {
			sqlWhere += " AND ";
			sqlWhere += "displayDay>=? AND displayDay<=?";
			arrayArgs.add(Long.toString(lStartRange));
			arrayArgs.add(Long.toString(lEndRange));
		}
		
		cursor = App.DB.getInternalEvents(InternalEvents.INTERNALEVENTS_FIELDS_ALL, sqlWhere, (String[])arrayArgs.toArray(new String[arrayArgs.size()]), null);
		
		if (cursor != null) {
			long    lEventID  = 0;
			String  sTemp     = "";
			boolean bAllDay   = true;
			long    lAllDay   = 0;
			long    lStart    = 0;
			for (boolean bMoreRecords = cursor.moveToFirst(); bMoreRecords == true; bMoreRecords = cursor.moveToNext()) {
				lEventID = cursor.getLong(1);
				
				cursorEvent = App.DB.getEvent(lEventID);
				if (cursorEvent != null) {
					if (cursorEvent.moveToFirst() == true) {
						sSubject    = cursorEvent.getString(1);
						sLocation   = cursorEvent.getString(18);
						// Column 40 is read as latitude and 39 as longitude, the same pairing
						// fillEventLocationInfo uses.
						dLatitude   = cursorEvent.getDouble(40);
						dLongitude  = cursorEvent.getDouble(39);
						lAllDay = cursor.getLong(6);
						lStart  = cursor.getLong(4);
						bAllDay = (lAllDay == 1 ? true : false);
						
						sTemp = "";
						
						// Today's events get no date prefix, tomorrow's get the Tomorrow string,
						// and later or earlier ones the short date, each followed by a space.
						if (App.isToday(lStart, bAllDay) == false) {
							if (App.isTomorrow(lStart, lAllDay == 1) == true)
								sTemp = cContext.getString(R.string.Tomorrow);
							else
								sTemp = ClxSimpleDateFormat.getShortDateFormat(cContext).format(lStart);
							sTemp += " ";
						}
						
						//Time for timed events, otherwise "all day"
						if (lAllDay == 0) {
							sTemp += sdfTime.format(lStart);
						} else
							sTemp += cContext.getString(R.string.all_day);
						
						if (sSubject == null)
							sSubject = "";
						
						sSubject += " (" + sTemp + ")";
					}
					
					if (CL_Tables.isLatLongSet(dLatitude, dLongitude) == true) {
						PlacesAutocomplete.PlacesEntry place = new PlacesAutocomplete.PlacesEntry();
						place.DetailName             = sSubject;
						place.DetailFormattedAddress = sLocation;
						place.DetailLatitude         = dLatitude;
						place.DetailLongitude        = dLongitude;
						arrayEntries.add(place);
					}
					
					cursorEvent.close();
					cursorEvent = null;
				} // if (cursorEvent != null)
			} // for (boolean bMoreRecords = cursor.moveToFirst(); bMoreRecords == true; bMoreRecords = cursor.moveToNext())
			
			cursor.close();
			cursor = null;
		} // if (cursor != null)
		
		return arrayEntries;
	}
	
	/**
	 * Selects events with a location whose latitude and longitude both still equal
	 * LATLONG_NOT_SET. Rows later marked LATLONG_INVALID no longer match, so they are not looked
	 * up again.
	 */
	protected static Cursor getFillEventLocationInfoCursor() {
		String              sqlWhere = "";

		ArrayList<String>      arrayArgs = new ArrayList<String>();
		Cursor                 cursor    = null;

		if (App.DB == null) {
			Log.d(TAG, "getFillEventLocationInfoCursor() failed, invalid DB");
			return null;
		}

		sqlWhere += "";

		sqlWhere += "(";
		
		sqlWhere += "length(location)>0";
		sqlWhere += " AND ";

		sqlWhere += "locLat==?";
		arrayArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
		sqlWhere += " AND ";
		
		sqlWhere += "locLong==?";
		arrayArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));

		sqlWhere += ")";
		
		cursor = App.DB.getEvents(Events.EVENTS_FIELDS_ALL, sqlWhere, 
				                                  (String[])arrayArgs.toArray(new String[arrayArgs.size()]),
				                                  null);
		return cursor;
	}
	
	/**
	 * Geocodes each selected event from the first autocomplete match, first from its terms and
	 * then by a details lookup if both coordinates are still 0. Success stores the coordinates,
	 * and any miss stores LATLONG_INVALID. onProgress returning false stops the loop and that
	 * false reaches onComplete; exceptions are logged, and onComplete still runs.
	 */
	protected static void fillEventLocationInfo(Context cContext, BaseActivity.FillLocationCallback callback) {
		Cursor                                    cursor        = null;
		String                                    sAddress      = "";
		long                                      lEventID      = 0;
		ContentValues                             values        = new ContentValues();
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayEntries  = null;
		double                                    dLatitude     = 0.000000;
		double                                    dLongitude    = 0.000000;
		int                                       iCount        = 0;
		int                                       iTotalCount   = 0;
		boolean                                   bResult       = true;
		boolean                                   bFilled       = false;

		if (App.DB == null) {
			Log.d(TAG, "fillEventLocationInfo() failed, DB not available");
			return;
		}
		
		Log.d(TAG, "fillEventLocationInfo() START");
		
		try {
			cursor = getFillEventLocationInfoCursor();
			
			if (cursor != null) {
				iTotalCount = cursor.getCount();
				
				for (boolean bMoreRecords = cursor.moveToFirst(); bMoreRecords == true; bMoreRecords = cursor.moveToNext()) {
					iCount++;
					
					if (callback != null) {
						bResult = callback.onProgress(iCount, iTotalCount);
						if (bResult == false)
							break;
					}
					
					Log.d(TAG, "fillEventLocationInfo() " + iCount + " of " + iTotalCount);
					
					lEventID   = cursor.getLong(0);
					sAddress   = cursor.getString(18);
					dLatitude  = cursor.getDouble(40);
					dLongitude  = cursor.getDouble(39);
	
					// The row's own values are checked again before any lookup, so only rows still
					// unset are sent out.
					if (sAddress != null && sAddress.length() > 0 && dLongitude == CL_Tables.LATLONG_NOT_SET && dLatitude == CL_Tables.LATLONG_NOT_SET) {
						arrayEntries = PlacesAutocomplete.getAutocomplete(cContext, sAddress);
						if (arrayEntries != null && arrayEntries.size() > 0) {
							PlacesAutocomplete.PlacesEntry place = (PlacesAutocomplete.PlacesEntry)arrayEntries.get(0);
							place.fillDetailsFromTerms(1);
							if (place.DetailLongitude == 0 && place.DetailLatitude == 0)
								place.getDetails(cContext);
							if (place.DetailLongitude != 0 || place.DetailLatitude != 0) {
								values.clear();
								values.put("locLong", place.DetailLongitude);
								values.put("locLat", place.DetailLatitude);
								App.DB.updateEvent(lEventID, values);
								
								bFilled = true;
							} else {
								Log.d(TAG, "fillEventLocationInfo() unable to fill gps location for address: " + sAddress);
								bFilled = false;
							}
						} else {
							Log.d(TAG, "fillEventLocationInfo() unable to fill location for address: " + sAddress);
							bFilled = false;
						}
						
						// Marking both values invalid removes the row from the selection cursor.
						if (bFilled == false) {
							//Mark as invalid so it isn't looked up again
							values.clear();
							values.put("locLat", CL_Tables.LATLONG_INVALID);
							values.put("locLong", CL_Tables.LATLONG_INVALID);
							App.DB.updateEvent(lEventID, values);
						}
					}
				}
				
				cursor.close();
				cursor = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "fillEventLocationInfo()", ex);
			
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		Log.d(TAG, "fillEventLocationInfo() END");
		if (callback != null)
			callback.onComplete(bResult);
	}
	
	//Makes sure events have their location filled in before showing the nearby events
	private boolean checkAndPromptForLocationInfo() {
		// Hands the base prompt one cursor of events without coordinates, the fill routine and the
		// nearby options. Its map step turns the chosen option into a date range and shows the
		// events.
		return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback() {
			@Override
			public int getCursorCount() {
				return 1;
			}

			@Override
			public Cursor getCursor(int iPosition) {
				return getFillEventLocationInfoCursor();
			}

			@Override
			public void onShowMap(long lOption) {
				getMapNearbyOptionRange(getContext(), lOption, new MapNearbyGetOptionRangeCallback() {
					@Override
					public void onResults(boolean bOK, long lStartDate, long lEndDate) {
						onShowMapNearby(lStartDate, lEndDate);
					}
				});
			}

			@Override
			public void fillLocationInfo(BaseActivity.FillLocationCallback callback) {
				fillEventLocationInfo(getContext(), callback);
			}

			@Override
			public ArrayList<GenericOptionList.GenericOption> getOptions() {
				return getMapNearbyOptions(getContext());
			}
		});
	}
	
	//Asks for location permissions if needed, then shows the nearby events
	protected void onMapNearby() {
		// When the permission check fails, both location permissions are requested, and this
		// method runs again from the grant callback.
		if (hasPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) == false) {
			requestPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new Runnable() {
				@Override
				public void run() {
					onMapNearby();
				}
			});
		} else {
			checkAndPromptForLocationInfo();
		}
	}
	
	/**
	 * A null or empty result shows a short toast instead of the map.
	 */
	protected void onShowMapNearby(long lStartDate, long lEndDate) {
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayEntries = getNearbyEvents(getContext(), lStartDate, lEndDate);
		
		if (arrayEntries == null || arrayEntries.size() == 0) {
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
		} else {
			showMapLocations(arrayEntries);
		}
	}
	
	public static ArrayList<GenericOptionList.GenericOption> getMapNearbyOptions(Context cContext) {
		ArrayList<GenericOptionList.GenericOption>    arrayOptions    = new ArrayList<GenericOptionList.GenericOption>();
		
		arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_TODAY,      cContext.getString(R.string.today)));
		arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_THIS_WEEK,  cContext.getString(R.string.this_week)));
		arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_ON_DATE,    cContext.getString(R.string.on_date)));
		arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_DATE_RANGE, cContext.getString(R.string.date_range)));
		arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_ALL,        cContext.getString(R.string.all)));
		
		return arrayOptions;
	}
	
	/**
	 * Today gives local midnight. This week steps back one day at a time to Sunday and takes its
	 * midnight. The other options return 0.
	 */
	public static long getMapNearbyOptionStartRange(long lOption) {
		long      lStartDate = 0;
		Calendar  calendar   = Calendar.getInstance();
		
		if (lOption == MAP_NEARBY_OPTION_TODAY) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			lStartDate = calendar.getTimeInMillis();
		} else if (lOption == MAP_NEARBY_OPTION_THIS_WEEK) {
			while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
		    	calendar.add(Calendar.DAY_OF_MONTH, -1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			lStartDate = calendar.getTimeInMillis();
		} else if (lOption == MAP_NEARBY_OPTION_ON_DATE) {
			
		} else if (lOption == MAP_NEARBY_OPTION_DATE_RANGE) {
			
		} else if (lOption == MAP_NEARBY_OPTION_ALL) {
			
		}
		
		return lStartDate;
	}
	
	/**
	 * Today ends at the same midnight it starts, which works because the query compares displayDay
	 * inclusively. This week starts from tomorrow, walks to the next Sunday and steps back a day.
	 * Example: on a Saturday, tomorrow is Sunday, the loop stops at once and the end is that
	 * Saturday's midnight.
	 */
	public static long getMapNearbyOptionEndRange(long lOption) {
		long      lEndDate  = 0;
		Calendar  calendar  = Calendar.getInstance();
		
		if (lOption == MAP_NEARBY_OPTION_TODAY) {
			lEndDate = getMapNearbyOptionStartRange(lOption);
		} else if (lOption == MAP_NEARBY_OPTION_THIS_WEEK) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
		    	calendar.add(Calendar.DAY_OF_MONTH, 1);
	    	calendar.add(Calendar.DAY_OF_MONTH, -1); //set last day of week, just before the next week
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			lEndDate = calendar.getTimeInMillis();
		} else if (lOption == MAP_NEARBY_OPTION_ON_DATE) {
			
		} else if (lOption == MAP_NEARBY_OPTION_DATE_RANGE) {
			
		} else if (lOption == MAP_NEARBY_OPTION_ALL) {
			
		}
		
		return lEndDate;
	}
	
	static public interface MapNearbyGetOptionRangeCallback {
		void onResults(boolean bOK, long lStartDate, long lEndDate);
	}
	
	/**
	 * Delivers a range through the callback: fixed options at once, and ON_DATE after one picker,
	 * with the same midnight for both ends. DATE_RANGE uses two pickers, the second starting on
	 * the first date. A null context or callback does nothing.
	 */
	static public void getMapNearbyOptionRange(final Context cContext, final long lOption, final MapNearbyGetOptionRangeCallback callback) {
		if (callback == null)
			return;
		
		if (cContext == null)
			return;
		
		if (lOption == MAP_NEARBY_OPTION_TODAY || lOption == MAP_NEARBY_OPTION_THIS_WEEK || lOption == MAP_NEARBY_OPTION_ALL) {
			callback.onResults(true, getMapNearbyOptionStartRange(lOption), getMapNearbyOptionEndRange(lOption));
		} else if (lOption == MAP_NEARBY_OPTION_ON_DATE) {
			// The dialog theme comes from the activity when the context is one; otherwise the
			// white dialog theme is used.
			int iThemeID = R.style.CLTheme_White_Dialog;
			if (cContext instanceof BaseActivity)
				iThemeID = ((BaseActivity)cContext).getDialogTheme();
			ClxDatePickerDialog dlg = new ClxDatePickerDialog(cContext, iThemeID);
			final Calendar cCalendar = Calendar.getInstance();
			dlg.initialize(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DAY_OF_MONTH));
			dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
				public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
					Calendar cCalendar = Calendar.getInstance();
					cCalendar.set(Calendar.YEAR, year);
					cCalendar.set(Calendar.MONTH, monthOfYear);
					cCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					cCalendar.set(Calendar.HOUR_OF_DAY, 0);
					cCalendar.set(Calendar.MINUTE, 0);
					cCalendar.set(Calendar.SECOND, 0);
					cCalendar.set(Calendar.MILLISECOND, 0);
					
					long lStartDate = cCalendar.getTimeInMillis();
					long lEndDate = cCalendar.getTimeInMillis();
					
					callback.onResults(true, lStartDate, lEndDate);
				}
			});
			dlg.show();

		} else if (lOption == MAP_NEARBY_OPTION_DATE_RANGE) {
			int iThemeID = R.style.CLTheme_White_Dialog;
			if (cContext instanceof BaseActivity)
				iThemeID = ((BaseActivity)cContext).getDialogTheme();

			final Calendar cCalendar = Calendar.getInstance();
			ClxDatePickerDialog dlg = new ClxDatePickerDialog(cContext, iThemeID);
			dlg.initialize(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DAY_OF_MONTH));
			final int iThemeIDFinal = iThemeID;
			dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
				public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
					final Calendar cCalendar = Calendar.getInstance();
					
					cCalendar.set(Calendar.YEAR, year);
					cCalendar.set(Calendar.MONTH, monthOfYear);
					cCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

					cCalendar.set(Calendar.HOUR_OF_DAY, 0);
					cCalendar.set(Calendar.MINUTE, 0);
					cCalendar.set(Calendar.SECOND, 0);
					cCalendar.set(Calendar.MILLISECOND, 0);
					
					final long lStartRange = cCalendar.getTimeInMillis();

					ClxDatePickerDialog dlg = new ClxDatePickerDialog(cContext, iThemeIDFinal);
					dlg.initialize(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DAY_OF_MONTH));
					dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
						public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
							Calendar cCalendar = Calendar.getInstance();
							
							cCalendar.set(Calendar.YEAR, year);
							cCalendar.set(Calendar.MONTH, monthOfYear);
							cCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							
							cCalendar.set(Calendar.HOUR_OF_DAY, 0);
							cCalendar.set(Calendar.MINUTE, 0);
							cCalendar.set(Calendar.SECOND, 0);
							cCalendar.set(Calendar.MILLISECOND, 0);
							
							long lEndRange = cCalendar.getTimeInMillis();
							// Reversed picks are swapped, so choosing the 10th and then the 3rd
							// reports the 3rd to the 10th.
							if (lStartRange < lEndRange)
								callback.onResults(true, lStartRange, lEndRange);
							else
								callback.onResults(true, lEndRange, lStartRange);
						}
					});
					dlg.show();
				}
			});
			
			dlg.show();
		}
	}
	
	@Override
	protected boolean isExpandableListView() {
		return m_bUseExpandableList;
	}
	
	/**
	 * Plan users get the PlanPlus list subclass; everyone else gets this class.
	 */
	public static Intent getLaunchIntent(Context cContext) {
		if (App.isPlanPlus(cContext) == true) {
    		return new Intent(cContext, EventsListActivityPlanPlus.class);
    	}
		
		return new Intent(cContext, EventsListActivity.class);
	}
	
	/**
	 * Row adapter that restyles text and sizes the category strip when a row view is created, and
	 * tags each bound view with its position.
	 */
	protected class EventCursorAdapter extends SimpleCursorAdapter {
		protected int                 m_iStyle          = 0;
		protected int                 m_iStyleSmall     = 0;
		protected GestureDetector     m_gestureDetector = null;
		protected int                 m_iPosition       = -1;
		protected DisplayMetrics      m_dm              = null;

		public EventCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
			m_dm = App.getDisplayMetrics(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			
			((TextView)view.findViewById(R.id.event_row_subject)).setTextAppearance(EventsListActivity.this.getContext(), EventsListActivity.this.getStyle());
			((TextView)view.findViewById(R.id.event_row_date)).setTextAppearance(EventsListActivity.this.getContext(), EventsListActivity.this.getStyleSmall());
			BaseActivity.updateAllFonts((ViewGroup)view);
			
			//Size the category strip to the height of the row text
			View viewLines = view.findViewById(R.id.LinearLayoutLines);
			// Measured with unspecified sizes to get the text block's natural height, which the
			// clickable category area then takes. On interface 4 and up the category line gets a 2
			// dp left margin (4 px at density 2.0); older interfaces give it that height instead.
			viewLines.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int iHeight = viewLines.getMeasuredHeight();
			if (iHeight > 0) {
				view.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height = iHeight;
				if (App.useInterfaceV4OrHigher(EventsListActivity.this.getContext()))
					((RelativeLayout.LayoutParams)view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams()).leftMargin = (int)(m_dm.density * 2.0f);
				else
					view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
			}
			
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// The tag is the row's cursor position at bind time, so code holding only the view can
			// find its row.
			view.setTag(Integer.valueOf(cursor.getPosition()));
		}
	}
	
	protected class EventTreeAdapter extends SimpleCursorTreeAdapter {

		public EventTreeAdapter(Context context, Cursor cursor, int groupLayout, int lastGroupLayout, String[] groupFrom,
				int[] groupTo, int childLayout, int lastChildLayout, String[] childrenFrom, int[] childrenTo) {
			super(context, cursor, groupLayout, lastGroupLayout, groupFrom, groupTo, childLayout, lastChildLayout,
					childrenFrom, childrenTo);
		}
		
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Each group's children are a one-day buildCursor query on the group's displayDay, so
			// they follow the same filters and sort as the flat list.
			Cursor cursor = null;
			
			if (groupCursor != null) {
				long     lDisplayDay = groupCursor.getLong(GROUPCOLUMN_DISPLAYDAY);
				
				cursor = buildCursor(lDisplayDay);
			}
			
			return cursor;
		}

		@Override
		public View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {
			return super.newChildView(context, cursor, isLastChild, parent);
		}
	}
	
	@TargetApi(5)
	protected class EventsTreeViewBinder implements SimpleCursorTreeAdapter.ViewBinder {
		/**
		 * Labels and styles group header cells by the grouping setting, and passes child cells to
		 * the row binder.
		 */
		protected Context             m_cContext        = null;
		protected EventsViewBinder    m_eventsViewBinder= null;
		protected int                 m_iDisplaySize    = 2;
		protected int                 m_iStyle          = 0;
		protected int                 m_iStyleBold      = 0;
		protected int                 m_iStyleSmall     = 0;
		protected int                 m_iGroupByColumn  = 0;

		public EventsTreeViewBinder(Context cContext, EventsViewBinder eventsViewBinder, int iDisplaySize) {
			m_cContext         = cContext;
			m_eventsViewBinder = eventsViewBinder;
			
			setDisplaySize(iDisplaySize);
			updateGroupByColumn();
		}

		/**
		 * Sizes 1, 2 and 3 pick a style family; any other value falls back to size 1's styles.
		 */
		public void setDisplaySize(int iDisplaySize) {
			m_iDisplaySize = iDisplaySize;
			
			switch (m_iDisplaySize) {
				case 1:
					m_iStyle = R.style.BusinessTheme;
					m_iStyleBold = R.style.BusinessThemeBold;
					m_iStyleSmall = R.style.BusinessTheme_Small;
					break;
				case 2:
					m_iStyle = R.style.DelightfulTheme;
					m_iStyleBold = R.style.DelightfulThemeBold;
					m_iStyleSmall = R.style.DelightfulTheme_Small;
					break;
				case 3:
					m_iStyle = R.style.TypeATheme;
					m_iStyleBold = R.style.TypeAThemeBold;
					m_iStyleSmall = R.style.TypeATheme_Small;
					break;
				default:
					m_iStyle = R.style.BusinessTheme;
					m_iStyleBold = R.style.BusinessThemeBold;
					m_iStyleSmall = R.style.BusinessTheme_Small;
					break;
			}
		}
		
		/**
		 * Reads groupByEvents from preferences: 2 selects the category column, 1 the location
		 * column, anything else the display day.
		 */
		public void updateGroupByColumn() {
			long    lGroupBy = App.getPrefLong("groupByEvents", 0);
			
			if (lGroupBy == 2)
				m_iGroupByColumn = GROUPCOLUMN_CATEGORY;
			else if (lGroupBy == 1)
				m_iGroupByColumn = GROUPCOLUMN_LOCATION;
			else
				m_iGroupByColumn = GROUPCOLUMN_DISPLAYDAY;
		}
			
		@Override
		public boolean setViewValue(View view, Cursor cursor, int iColumnIndex) {
			// Header cells are always reported as handled; child cells report the row binder's
			// answer.
			boolean    bHandled = true;
			
			//A two column cursor holds the group headers
			if (cursor.getColumnCount() == 2) {
				TextView     textView    = (TextView)view;
				ViewGroup    viewGroup   = (ViewGroup)view.getParent();
				String       sColumnData = null;
				
				if (m_iGroupByColumn == GROUPCOLUMN_CATEGORY) {
					sColumnData = cursor.getString(2);
					
					if (sColumnData != null && sColumnData.equalsIgnoreCase(m_sNoCategoryName))
						sColumnData = "";
					
					int        iColor        = getCategoryColor(sColumnData);
					int        iBorderColor  = Categories.borderColor(iColor);
					if (textView == null) {
						viewGroup.setBackgroundColor(iBorderColor);
						viewGroup.setPadding(2,2,2,2);
					}
					textView.setBackgroundColor(iColor);
				} else {
					// Header text colour is chosen for contrast: white on a dark day header
					// background, black otherwise.
					int        iColor        = App.Colors.ColorDayHeaderBackground;
					if (Categories.isColorDark(iColor) == true)
						textView.setTextColor(Color.WHITE);
					else
						textView.setTextColor(Color.BLACK);
					viewGroup.setBackgroundColor(iColor);
				}
				
				if (m_iGroupByColumn == GROUPCOLUMN_LOCATION)
					sColumnData = cursor.getString(3);
				else if (m_iGroupByColumn == GROUPCOLUMN_DISPLAYDAY)
					sColumnData = m_eventsViewBinder.getDateString(cursor.getLong(1));
				if (sColumnData == null || sColumnData.length() == 0) {
					if (m_iGroupByColumn == 13)
						sColumnData = getContext().getString(R.string.no_category);
					else if (m_iGroupByColumn == 14)
						sColumnData = getContext().getString(R.string.no_location);
				}
				textView.setText(sColumnData);
				textView.setVisibility(View.VISIBLE);

				// Size 2 uses the small style for headers; every other size uses the normal style.
				if (m_iDisplaySize == 2)
					textView.setTextAppearance(getContext(), m_iStyleSmall);
				else
					textView.setTextAppearance(getContext(), m_iStyle);
			} else {
				bHandled = m_eventsViewBinder.setViewValue(view, cursor, iColumnIndex);
			}

			return bHandled;
		}
		
		protected Context getContext() {
			return m_cContext;
		}

		protected void refresh() {
			updateGroupByColumn();
		}
	}

	@Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions() {
		// Ids 1, 2 and 3 here are the same option ids the base handler receives; 100 and 101 are
		// handled in this class.
		ArrayList<GenericOptionList.GenericOption>    arrayOptions    = new ArrayList<GenericOptionList.GenericOption>();
		arrayOptions.add(new GenericOptionList.GenericOption(MULTISELECT_COMPLETE, getString(R.string.action_complete), R.drawable.menu_complete));		
		arrayOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.Delete), R.drawable.menu_delete));
		arrayOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.AddCategory), R.drawable.menu_category));
		arrayOptions.add(new GenericOptionList.GenericOption(3, getString(R.string.set_category), R.drawable.menu_category));
		arrayOptions.add(new GenericOptionList.GenericOption(MULTISELECT_SEND_EVENT, getString(R.string.send_event), R.drawable.send_event));
		
		GenericOptionList.GenericOption[]    cOptions = null;
		if (arrayOptions.size() > 0)
			cOptions = arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
		
		return cOptions;
	}
	
	@Override
	protected void onMultiSelectMenuOption(long lMenuOption, ArrayList<Object> arrayRecordIds) {
		// The base handler runs for every option before the two local cases.
		super.onMultiSelectMenuOption(lMenuOption, arrayRecordIds);
		
		switch ((int)lMenuOption) {
			case MULTISELECT_COMPLETE:
				onMultiSelectComplete(arrayRecordIds);
				break;
			case MULTISELECT_SEND_EVENT:
				onMultiSelectSendEvent(arrayRecordIds);
				break;
		}
	}
	
	@Override
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arrayIDs, int iOption) {
		// Maps each selected internal ID to its event and adds the category inside one
		// transaction. Option 3, the set-category entry, is passed as true and the others as
		// false. Multi-select then ends and the list refreshes.
		ArrayList<Long>    arrayInternalIDs   = null;
		Iterator<Long>     iterator           = null;
		Long               lInternalID        = 0L;
		long               lMasterID          = 0L;
		
		if (App.DB == null)
			return;

		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");
		arrayInternalIDs = arrayObjectToLong(arrayIDs);
		
		App.DB.beginTransaction("EventsListActivity.onMultiSelectAddCategory()");
		for (iterator = arrayInternalIDs.iterator(); iterator.hasNext();) {
			lInternalID = (Long)iterator.next();
			lMasterID = App.DB.getEventIdFromInternalEventId(lInternalID);
			App.DB.addCategoryToEvent(sCategory, lMasterID, iOption == 3);
		}
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);

		refreshList();
	}
	
	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayRecordIds) {
		// Recurring events lose only the selected instance; others are deleted whole through
		// deleteEvent.
		ArrayList<Long>         arrayInternalIDs    = null;
		Long                    lInternalID         = 0L;
		Iterator<Long>          iterator            = null;
		long                    lEventID            = 0;
		
		if (App.DB == null)
			return;

		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
			
		arrayInternalIDs = arrayObjectToLong(arrayRecordIds);
		for (iterator = arrayInternalIDs.iterator(); iterator.hasNext();) {
			lInternalID = (Long)iterator.next();
			
			if (isRecurring(lInternalID) == false) {
				lEventID = App.DB.getEventIdFromInternalEventId(lInternalID);
				App.deleteEvent(lEventID, lInternalID, getContext());
			} else {
				lEventID = App.DB.getEventIdFromInternalEventId(lInternalID);
				App.deleteEventInstanceByID(lEventID, lInternalID, getContext());
			}
		}

		enableMultiSelectMode(false);

		refreshList();

	}
	
	/**
	 * A single selection toggles through onComplete, which may prompt for a code. Two or more ask
	 * for confirmation first and then always mark the records complete.
	 */
	protected void onMultiSelectComplete(final ArrayList<Object> arrayRecordIds) {
		Log.d(TAG, "onMultiSelectComplete()");
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		if (arrayRecordIds.size() == 1) {
			onComplete(((Long)arrayRecordIds.get(0)).longValue());
			
			enableMultiSelectMode(false);
			refreshList();
		} else { //Confirm this action
	        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
	        dlgAlert.setTitle(R.string.app_name);
	        dlgAlert.setMessage(Utility.getString(getString(R.string.complete_records_confirmation), Integer.toString(arrayRecordIds.size())));
	        dlgAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (App.isCompletionCodeSupported() == true)
						onMultiSelectCompleteConfirmedCodePrompt(arrayRecordIds);
					else
						onMultiSelectCompleteConfirmed(arrayRecordIds, null);
				}
	        });
	        dlgAlert.setNegativeButton(R.string.No, null);
	        dlgAlert.show();
		}
	}
	
	/**
	 * The dismiss listener acts only when OK was chosen, and applies the one code to every
	 * selected record.
	 */
	protected void onMultiSelectCompleteConfirmedCodePrompt(final ArrayList<Object> arrayRecordIds) {
		final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
		        if (dlg.isOK() == true)
		        	onMultiSelectCompleteConfirmed(arrayRecordIds, dlg.getCompletionCode());
			}
		});
		dlg.show();
	}
	
	/**
	 * Marks every selected record complete, passing true rather than toggling, inside one
	 * transaction and with the same code.
	 */
	protected void onMultiSelectCompleteConfirmed(ArrayList<Object> arrayRecordIds, String sCompletionCode) {
		ArrayList<Long>         arrayInternalIDs    = null;
		Long                    lInternalID         = 0L;
		Iterator<Long>          iterator            = null;
		long                    lEventID            = 0;
		
		if (App.DB == null)
			return;
		
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		Log.d(TAG, "onMultiSelectCompleteConfirmed()");

		arrayInternalIDs = arrayObjectToLong(arrayRecordIds);
		
		App.DB.beginTransaction("onMultiSelectCompleteConfirmed()");
		for (iterator = arrayInternalIDs.iterator(); iterator.hasNext();) {
			lInternalID = (Long)iterator.next();
			lEventID = App.DB.getEventIdFromInternalEventId(lInternalID);
			App.completeEvent(getContext(), lEventID, lInternalID, true, sCompletionCode);
		}
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);
		
		refreshList();
	}
	
	/**
	 * One record sends a single event and leaves multi-select. Several send the list of mapped
	 * event IDs, and multi-select stays on.
	 */
	protected void onMultiSelectSendEvent(final ArrayList<Object> arrayRecordIds) {
		Long                lInternalID                  = 0L;
		long                lRecordID                    = 0;
		
		Log.d(TAG, "onMultiSelectSendEvent()");
		if (App.DB == null)
			return;
		
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		if (arrayRecordIds.size() == 1) {
			lRecordID = App.DB.getEventIdFromInternalEventId(((Long)arrayRecordIds.get(0)).longValue());
			sendVCal(lRecordID);
			enableMultiSelectMode(false);
		} else {
			ArrayList<Long>      arrayIDs       = new ArrayList<Long>();
			Iterator<Object>     iteratorObject = null;
			
			for (iteratorObject = arrayRecordIds.iterator(); iteratorObject.hasNext();) {
				lInternalID = (Long)iteratorObject.next();
				lRecordID = App.DB.getEventIdFromInternalEventId(lInternalID);
				arrayIDs.add(lRecordID);
			}
			
			sendVCal(arrayIDs);
		}
	}
	
	/**
	 * An event counts as recurring when its column 11 is non-blank after trimming.
	 */
	protected boolean isRecurring(long lInternalID) {
		boolean      bIsRecurring = false;
		Cursor       cursor       = null;
		String       sRecurrence  = null;
		
		cursor = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(lInternalID));
		if (cursor != null) {
			if (cursor.moveToFirst() == true) {
				sRecurrence = cursor.getString(11);
				if (sRecurrence != null && sRecurrence.trim().length() > 0)
					bIsRecurring = true;
			}
			
			cursor.close();
			cursor = null;
		}
		
		return bIsRecurring;
	}

	@Override
	protected void onCloudSyncComplete(int iResult) {
		// The top row's date is captured before the base handler runs and kept as the build scroll
		// target, so the rebuild from onCalendarRefresh returns to that date.
		try {
			//Save the last date we were scrolled to
			m_lOnBuildScrollToDate = getScrollDate();
			super.onCloudSyncComplete(iResult);

			onCalendarRefresh();
		} catch (Exception ex) {
			Log.e(TAG, "onCloudSyncComplete()", ex);
		}
	}
	
	@Override
	protected void onPause() {
		// Each widget is redrawn only when its settings differ from the snapshot taken in
		// onResume.
		super.onPause();

		if (WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge) == true)
			WidgetTodayLarge.updateWidget(getContext(), false);

		if (WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall) == true)
			WidgetTodaySmall.updateWidget(getContext(), false);

		if (WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge) == true)
			WidgetTasksLarge.updateWidget(getContext());

		if (WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView) == true)
			WidgetMonthView.updateWidget(getContext(), false);
	}

	@Override
	protected int getMenuId() {
		return R.menu.event_view_menu;
	}

	@Override
	protected int getRecordType() {
		return 2;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.event_view;
	}

	@Override
	protected int getVoiceCommandAppID() {
		return 3;
	}
}
