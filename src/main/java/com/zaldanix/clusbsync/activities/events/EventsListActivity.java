/*
 * Shows calendar events as a scrolling list built from an internal table of event instances,
 * either as a flat ListView or, when empty date headers are enabled, as an ExpandableListView with
 * one group per day. The activity keeps a date window, m_lStartIntervalDate to m_lEndIntervalDate,
 * that onResume sets around today and that scrolling, go-to-date and finished builds widen;
 * buildCursor and buildGroupCursor query inside it. Every window change goes through
 * startBuildInternalTableDelayed, and onBuildInternalTableCompleted then widens the window,
 * refreshes the list and scrolls to any pending date or ID. Row actions map internal event IDs to
 * master event IDs and write through App.DB, while static helpers build nearby-event map entries
 * and fill missing GPS positions.
 */
package com.zaldanix.clusbsync.activities.events;

import android.Manifest;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventMenuHelper;
import com.zaldanix.clusbsync.EventsListActivityPlanPlus;
import com.zaldanix.clusbsync.EventsViewBinder;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetMonthView;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * The activity is its own FilterQueryProvider, so typed filter text reaches runQuery, which stores
 * it and rebuilds the cursor for the current window. EventMenuBar lets the bottom menu bar call
 * onEventMenu.
 */
public class EventsListActivity  extends BaseListActivity implements EventMenuHelper.EventMenuBar, FilterQueryProvider {
	/**
	 * Column positions in group rows. The first four match the _id, displayDay, clxcategory and
	 * location columns that buildGroupCursor creates, and EventsTreeViewBinder uses the same
	 * numbers 1 to 4 when it picks the column a group header shows.
	 */
	public static final int GROUPCOLUMN_ID       = 0;
	public static final int GROUPCOLUMN_DISPLAYDAY = 1;
    public static final int GROUPCOLUMN_CATEGORY = 2;
    public static final int GROUPCOLUMN_LOCATION = 3;
    public static final int GROUPCOLUMN_ALARM    = 4;

    /**
     * When scrolling reaches the bottom, the next build asks for at least the current row count
     * plus this many rows; for example, 40 rows on screen request 50.
     */
    protected static final int MINIMUM_RECORD_INCREMENT = 10;
    /**
     * 2678400000 ms is 31 days (31 × 24 × 3600 × 1000). onResume opens the window this far on each
     * side of now, and each scroll to the bottom pushes the build end out by this much.
     */
    protected static final long INTERVAL_MILLISECONDS = 2678400000L; // 1 month in milliseconds
    /**
     * Six 31-day steps, 186 days in all. The builder receives it as its time increment, and a
     * scroll to the top moves the window start back by it.
     */
    protected static final long INTERVAL_MILLISECONDS_LARGER = INTERVAL_MILLISECONDS * 6; // 6 months in milliseconds

	private static final String TAG = "EventsListActivity";
	    
    /**
     * ORDER BY text built in buildCursor. It starts from the day and time order, and the column of
     * the current group-by mode is put in front.
     */
    private String              mSortStr = null;
    /**
     * Row binder shared by both list modes. refreshList returns early while it is null, so
     * setupCursorAndListView or setupCursorAndListViewExpandable must have run before any refresh
     * can fill the list.
     */
    private EventsViewBinder    mEventsViewBinder = null;

    /**
     * Set from the launch URI in onCreate and to today by scrollToToday.
     */
    private long                m_lStartDate = 0; // Must be at 12:00:00.000 AM
    
    /**
     * Upper bound of the loaded window. It only grows through scrolling, go-to-date and finished
     * builds until onResume resets it to now plus 31 days, or a saved position or saved state
     * replaces it.
     */
    protected long              m_lEndIntervalDate = 0; // Must be at 12:00:00.000 AM
    /**
     * Lower bound of the loaded window. A scroll to the top subtracts 186 days from it before that
     * build starts, and onGoToDate can move it to one day before an earlier picked date.
     */
    protected long              m_lStartIntervalDate = 0; // Must be at 12:00:00.000 AM

    /**
     * Created only in expandable mode. refreshList checks it for null before calling it.
     */
    private EventsTreeViewBinder mEventsTreeViewBinder = null;

    /**
     * Option IDs of the nearby-map choices, in the order getMapNearbyOptions lists them.
     * getMapNearbyOptionRange answers TODAY, THIS_WEEK and ALL at once, and opens date pickers for
     * ON_DATE and DATE_RANGE.
     */
    public static final long MAP_NEARBY_OPTION_TODAY         = 0;
    public static final long MAP_NEARBY_OPTION_THIS_WEEK     = 1;
    public static final long MAP_NEARBY_OPTION_ON_DATE       = 2;
    public static final long MAP_NEARBY_OPTION_DATE_RANGE    = 3;
    public static final long MAP_NEARBY_OPTION_ALL           = 4;

    /**
     * IDs of the two multi-select options this class handles itself. They are kept apart from the
     * IDs 1 to 3 that getMultiSelectMenuOptions gives to delete and the two category options.
     */
    protected final int MULTISELECT_COMPLETE  = 100;
    protected final int MULTISELECT_SEND_EVENT = 101;
    
    /**
     * Category lookup reloaded from App.DB on each onResume. The row binders receive it when they
     * are created.
     */
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
    
    /** Used to determine if we are done adding records. No need to scroll if we are on the last record */
    private int                 m_iLastRecordCount   = 0;
    
    protected int               m_iBuildAttempts     = 0;
    /**
     * Set by startBuildInternalTableDelayed and cleared in onBuildInternalTableCompleted. While it
     * is true, further build requests are dropped rather than queued.
     */
    protected boolean           m_bInitializingInternalTable = false;
    /**
     * Set when a build ends with the same row count as before. A changed count clears it, and so
     * do onResume and a finger lift in dispatchTouchEvent.
     */
    protected boolean           m_bSkipScrollRetrieval = false; // If true, skips further scroll retrieval
    /**
     * First visible position seen by the last onScroll. The top-of-list check compares against it,
     * so a backward load starts only when row 0 is newly reached, not on every callback while the
     * list sits at the top.
     */
    protected int               m_iLastScrollIndex   = 0;
    
    /**
     * Copies of the window and the scroll index that savePosition makes before another screen
     * opens. loadPosition copies them back in onResume when m_bReloadPosition is set.
     */
    protected long              m_lSavedEndIntervalDate = 0; // Must be at 12:00:00.000 AM
    protected long              m_lSavedStartIntervalDate = 0; // Must be at 12:00:00.000 AM
    protected int               m_iSavedLastScrollIndex = 0;
    /**
     * Set by onActivityResult and onRestoreInstanceState. onResume then restores the saved window
     * instead of scrolling to today, and clears the flag.
     */
    protected boolean           m_bReloadPosition    = false;
    /**
     * Read and cleared in onBuildInternalTableCompleted, which uses it to select the row that was
     * on top before the rows were added above it.
     */
    protected boolean           m_bScrollingBack     = false; // When true, we are scrolling back past the current list

    /**
     * Cleared by refreshList after one use.
     */
    protected boolean           m_bScrollToToday     = false; // When true, scroll the date range to today on next refresh()
    /**
     * onBuildInternalTableCompleted resets each of these to 0 after scrolling to it, so each works
     * as a one-time request.
     */
    protected long              m_lOnBuildScrollToDate = 0; // When set, the list is scrolled to this date after the internal table is built
    protected long              m_lOnBuildScrollToID = 0; // When set, the list is scrolled to this ID after the internal table is built
    
    /**
     * Time in ms of the last onResume and of the last refreshList. onScroll starts no load for 3 s
     * after a resume or 2 s after a refresh, and dispatchTouchEvent sets both to 0 when a finger
     * lifts.
     */
    protected long              m_lLastOnResumeTime = 0;
    protected long              m_lLastRefreshTime = 0;

    /** When true, an ExpandableListView with date headers is used instead of the ListView */
    protected boolean           m_bUseExpandableList = false;
    
    /**
     * Widget settings captured in onResume. onPause compares each widget's current settings with
     * its copy and updates only the widgets whose settings changed.
     */
    protected ContentValues     m_valuesWidgetSettingsTodayLarge = null;
    protected ContentValues     m_valuesWidgetSettingsTodaySmall = null;
    protected ContentValues     m_valuesWidgetSettingsTasksLarge = null;
    protected ContentValues     m_valuesWidgetSettingsMonthView = null;
    
    /**
     * Returns the newer edit layout when interface v4 or higher is active, and the older one
     * otherwise.
     */
    @Override
    protected int getEditLayoutId()
    {
        if(App.useInterfaceV4OrHigher(getContext()))
            return R.layout.event_edit_newinterface;
        else
            return R.layout.event;
    }
    @Override
    protected int getViewLayoutId()
    {
        return R.layout.event_view;
    }
    /**
     * Returns 0, since this list has no single event date.
     */
    @Override
    public long getEventDate()
    {
        return 0;
    }    
    @Override
    protected int getMenuId()
    {
        return R.menu.event_view_menu;
    }
    @Override
    protected int getRecordType()
    {
        return 2;
    }
    @Override
    protected int getVoiceCommandAppID()
    {
        return 3;
    }
    
    /**
     * The steps run in a fixed order. A shortcut or window-mode launch may hand off to the
     * single-event screen before any setup. Tablet panes are created before the no-title feature
     * is requested. The database must open before the group-by preferences are read and the view
     * is built. m_bScrollToToday is set last, so the first refreshList scrolls to today.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        Intent intent = getIntent();

        // Check whether empty date headers are shown, which uses the expandable list
        m_bUseExpandableList = App.getPrefBool("eventsShowEmptyDateHeaders");
        
        // Set when the launch intent carries the window-mode extra. It forces the same auto-view
        // check as a shortcut launch.
        boolean bWindowMode = false;
        
        if(intent != null)
        {
            // Some devices send a window mode request extra
            if(intent.hasExtra("android.intent.extra.REQUEST_WINDOW_MODE"))
                bWindowMode = true;
            
            // Check to see if the event view should be opened instead. If we are coming from a launch shortcut, we should first view the record since that's usually what the user is expecting
            if(intent.getBooleanExtra("extraLaunchedFromShortcut", false) || bWindowMode == true)
            {
                // The hand-off happens unless the caller asked for no auto view, or the last-view
                // preference already holds 4, the value onResume stores for this list. finish()
                // followed by return keeps this activity from building its own screen.
                if(intent.getBooleanExtra("extraNoAutoView", false) == false && App.getPrefLong("eventLastView", 1) != 4)
                {
                    startActivity(DejaLink.getEventActivityIntent(this));
                    finish();
                    return;
                }
            }
        }
        
        // Tablet mode creates the embedded view and edit screens that showTabletViewRecord and
        // showTabletEditRecord switch between later.
        if(isTabletMode())
        {
            createTabletModeActivities();
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The last segment of the data URI is a time in ms and must parse as a long. 0 means now,
        // and the result is then moved back to 00:00:00.000 local time.
        Uri uriData = intent.getData();
        if(uriData != null)
        {
            String sLastPath = uriData.getLastPathSegment();
            m_lStartDate = Long.parseLong(sLastPath);
            Calendar cal = Calendar.getInstance();
            if(m_lStartDate == 0) // 0 means open to today
                m_lStartDate = System.currentTimeMillis();
            cal.setTime(new Date(m_lStartDate));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            m_lStartDate = cal.getTimeInMillis();
        }
        
        // If the database fails to open while encryption is on, the view is still built so the
        // password prompt has a screen behind it, and onCreate returns before the group-by and
        // context-menu settings are read. Any other failure closes the activity and shows a
        // storage error message.
        if(App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
        {
            if(ClSqlDatabase.useEncryption(getContext()) == true)
            {
                initializeView();
                verifyEncryptionPassword();
                return;
            }

            finish();
            Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
            DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            return;
        }
        
        // The group-by mode and its sort order come from preferences. buildCursor uses both to
        // build its ORDER BY, and onGroupBy writes them back.
        m_lGroupBy          = App.getPrefLong("groupByEvents", 0);
        m_lGroupBySortOrder = App.getPrefLong("groupByEventsSortOrder");

        m_iContextMenuID = R.menu.event_list_context;
        
        initializeView();
        
        // When first showing the list, scroll to today's date
        m_bScrollToToday = true;
    }
    /**
     * Builds the whole screen. onChangeDisplaySizeRefresh calls it again, so every step runs again
     * on the same activity. The list setup near the end creates a new mEventsViewBinder from
     * m_hashCategoryInfo, the theme and the saved display size, and refreshList and onResume
     * depend on that binder.
     */
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        LinearLayout linearLayout;
        
        // The layout holds both android.R.id.list and R.id.listExpandable. Each setup method below
        // shows one of them and hides the other.
        setContentView(R.layout.event_list_view);
        
        linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, linearLayout, this, 2);
        
        RelativeLayout relLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutMain);
        EventMenuHelper.addMenuBar(this, relLayout, 4, this);
        
        // We only show the right panel if we are in tablet mode
        if(isTabletMode() == false)
        {
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        }
        
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        
        initContextMenu();
        
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        setupListItemContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        // The choice made in onCreate from eventsShowEmptyDateHeaders decides which list, adapter
        // and binder are built.
        if(m_bUseExpandableList == false)
            setupCursorAndListView();
        else
            setupCursorAndListViewExpandable();
        
        setupRightLeftSwipeListener();
        
        initializeFilterEditText(false);
        
        checkTimeZonePrompt(getContext());
    }
    
    /**
     * Returns the listener that both list modes install. Reaching the bottom starts a build that
     * extends the window 31 days forward. Reaching the top moves the window start back 186 days
     * and builds from there. No load starts while a build thread exists, shortly after a resume or
     * refresh, or once m_bSkipScrollRetrieval shows that the last build found nothing new.
     */
    protected AbsListView.OnScrollListener createScrollListener()
    {
        return new AbsListView.OnScrollListener()
        {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {                            
                // No load while the base class still holds a build thread, or before any row has
                // been laid out.
                if(m_threadBuildInternalTableDB != null || visibleItemCount <= 0)
                    return;
                
                long lTimeSinceResumed = System.currentTimeMillis() - m_lLastOnResumeTime;
                long lTimeSinceRefresh = System.currentTimeMillis() - m_lLastRefreshTime;
                boolean bRecent = false;
                // 3000 ms after a resume and 2000 ms after a refresh. For example, an onScroll
                // 1500 ms after a resume counts as recent and cannot start a load at either end.
                if(lTimeSinceResumed < 3000)
                {
                    Log.d(TAG, "ScrollListener() Recently resumed, TimeSinceResumed: " + lTimeSinceResumed);
                    bRecent = true;
                }
                
                if(lTimeSinceRefresh < 2000)
                {
                    Log.d(TAG, "ScrollListener() Recently refreshed, TimeSinceRefresh: " + lTimeSinceRefresh);
                    bRecent = true;
                }
                
                // When all items are visible, ignore the scroll
                if(firstVisibleItem == 0 && visibleItemCount == totalItemCount)
                {
                    Log.d(TAG, "onScroll() - Ignoring since all items in list are already visible");                    
                }
                else if(firstVisibleItem + visibleItemCount >= totalItemCount && bRecent == false)
                {
                    Log.d(TAG, "ScrollListener() FirstVisibleItem=" + firstVisibleItem + ", VisibleItemCount=" + visibleItemCount + ", TotalItemCount: " + totalItemCount);
                    Log.d(TAG, "ScrollListener() TimeSinceResumed: " + lTimeSinceResumed + ", TimeSinceRefresh: " + lTimeSinceRefresh);
                    // Example: with 30 rows and rows 20 to 29 visible, 20 + 10 >= 30 marks the
                    // bottom. The build then spans the current end to the end plus 31 days and
                    // asks for at least the last count plus 10 rows.
                    if(m_bSkipScrollRetrieval == false)
                    {
                        Log.d(TAG, "Scrolled to end, building more internal events");
                        // The ID of the top visible row is kept, so the list can return to that
                        // row after the rebuilt cursor replaces the old one.
                        m_lOnBuildScrollToID = getScrollID();
                        Log.d(TAG, "ScrollID=" + m_lOnBuildScrollToID);
                        startBuildInternalTableDelayed(m_lEndIntervalDate, 
                                m_lEndIntervalDate + INTERVAL_MILLISECONDS, 
                                m_iLastRecordCount + MINIMUM_RECORD_INCREMENT, 
                                INTERVAL_MILLISECONDS_LARGER);
                    }
                    else
                        Log.d(TAG, "ScrollListener() Ignoring scroll to end, since m_bSkipScrollRetrieval is true");
                }
                else if(firstVisibleItem == 0 && totalItemCount > 0 && bRecent == false && m_bSkipScrollRetrieval == false && m_iLastScrollIndex != firstVisibleItem)
                {
                    // A top-of-list load needs all of these: a non-empty list, no recent resume or
                    // refresh, retrieval not skipped, and a first position that changed since the
                    // last callback. Sitting at row 0 therefore does not start loads over and
                    // over.
                    Log.d(TAG, "Scrolled to start, building more internal events");
                    // Marks this load as backward, so onBuildInternalTableCompleted moves the
                    // selection down by the number of rows added.
                    m_bScrollingBack = true;
                    m_lStartIntervalDate -= INTERVAL_MILLISECONDS_LARGER;
                    m_lOnBuildScrollToID = getScrollID();
                    Log.d(TAG, "ScrollID=" + m_lOnBuildScrollToID);
                    // Unlike the forward load, this passes 0 as the minimum row count and minus
                    // 186 days as the increment. The range runs from the already lowered start to
                    // the unchanged end.
                    startBuildInternalTableDelayed(m_lStartIntervalDate, 
                            m_lEndIntervalDate,
                            0,
                            -INTERVAL_MILLISECONDS_LARGER);
                }
                
                // Recorded after the checks, so the next callback compares against this position.
                m_iLastScrollIndex = firstVisibleItem;
            }
            
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
        };
    }
    /**
     * Creates the flat adapter with no cursor; rows appear once refreshList calls changeCursor.
     * Each from-column pairs with the view ID at the same position. displayDay, clxcategory and
     * _id each appear more than once, so the binder gets one call per target view. The image view
     * ID follows the interface version: the v5 ID, then the v4 ID, otherwise the original row
     * image.
     */
    protected void setupCursorAndListView()
    {
    	getListView().setFastScrollEnabled(true);
        int iImageResourceId = R.id.event_row_image;
        if(App.useInterfaceV5OrHigher(getContext()))
            iImageResourceId = R.id.event_row_image_newinterface_v5;
        else if(App.useInterfaceV4OrHigher(getContext()))
            iImageResourceId = R.id.event_row_image_newinterface;
    	SimpleCursorAdapter adapter = new EventCursorAdapter(this, R.layout.event_row, null, 
                new String[] {"displayDay", "startUTC", "subject",      "clxcategory",        "multiCategory",        "displayDay",                 "clxcategory",                                          "_id",         "_id",          "_id"}, 
                new int[]    {R.id.event_row_section_header, 
                                         R.id.event_row_date,
                                                      R.id.event_row_subject, 
                                                                              iImageResourceId, 
                                                                                                      R.id.CategoryLineViewCategory,
                                                                                                                                 R.id.event_row_section_header_main, 
                                                                                                                                                         R.id.LinearLayoutHeaderMain,
                                                                                                                                                                                  R.id.checkBoxSelected,             R.id.section_header_count, R.id.section_header_count_main});
        
        // The binder receives the theme, the category map, the saved display size and the
        // no-category label. onResume and refreshList later update its private masking, week
        // number and size.
        mEventsViewBinder = new EventsViewBinder(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
        adapter.setViewBinder(mEventsViewBinder);

        // Filtering goes through this activity's runQuery.
        adapter.setFilterQueryProvider(this);
        setListAdapter(adapter);
        
        getListView().setOnScrollListener(createScrollListener());
        
        // Only the flat list stays visible; the expandable list in the same layout is hidden.
        findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        findViewById(R.id.listExpandable).setVisibility(View.GONE);
    }
    /**
     * Builds the day-grouped list. refreshList supplies group rows from buildGroupCursor, and
     * EventTreeAdapter.getChildrenCursor queries each day's child rows. Group rows bind only
     * displayDay into the header text. Child rows use the same column-to-view pairs as the flat
     * list, but always with the original row image ID.
     */
    protected void setupCursorAndListViewExpandable()
    {
        findViewById(android.R.id.list).setVisibility(View.GONE);
        findViewById(R.id.listExpandable).setVisibility(View.VISIBLE);
        getExpandableListView().setFastScrollEnabled(true);
        SimpleCursorTreeAdapter adapter = new EventTreeAdapter(getContext(), null, 
                R.layout.groupby_header,
                R.layout.groupby_header, 
                new String[] {"displayDay"}, 
                new int[]    {R.id.textViewHeader},
                R.layout.event_row, 
                R.layout.event_row, 
                new String[] {"displayDay", "startUTC", "subject",      "clxcategory",        "multiCategory",        "displayDay",                 "clxcategory",                                          "_id",         "_id",          "_id"}, 
                new int[]    {R.id.event_row_section_header, 
                                         R.id.event_row_date,
                                                      R.id.event_row_subject, 
                                                                              R.id.event_row_image, 
                                                                                                      R.id.CategoryLineViewCategory,
                                                                                                                                 R.id.event_row_section_header_main, 
                                                                                                                                                         R.id.LinearLayoutHeaderMain,
                                                                                                                                                                                  R.id.checkBoxSelected,             R.id.section_header_count, R.id.section_header_count_main});

        mEventsViewBinder     = new EventsViewBinder(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
        // The tree binder draws the group headers itself and hands every child row to
        // mEventsViewBinder.
        mEventsTreeViewBinder = new EventsTreeViewBinder(this, mEventsViewBinder, m_iDisplaySizeID);
        mEventsViewBinder.setUseGroupByHeader(false);
        mEventsViewBinder.setIsExpandableList(m_bUseExpandableList);
        adapter.setViewBinder(mEventsTreeViewBinder);

        adapter.setFilterQueryProvider(this);
        setListAdapter(adapter);
        
        getExpandableListView().setOnScrollListener(createScrollListener());
        // A null group indicator removes the expand arrow. All groups are then expanded, which
        // refreshList repeats after each new group cursor.
        getExpandableListView().setGroupIndicator(null);
        
        expandAllGroups();
    }
    /**
     * Return the group name. If the base class has none, the formatted display day of the group is used
     * @param groupPos the group position
     * @return the string
     */
    @Override
    protected String getExpandableListViewGroupName(int groupPos)
    {
        String sName = super.getExpandableListViewGroupName(groupPos);
        if(sName == null)
        {
            try
            {
                if(m_bUseExpandableList)
                {
                    EventTreeAdapter eventAdapter = (EventTreeAdapter)getExpandableListAdapter();
                    Cursor cursor = eventAdapter.getCursor();
                    if(cursor != null && cursor.moveToPosition(groupPos))
                    {
                        // Column 1 of a group row is displayDay; buildGroupCursor puts the same
                        // day value in _id and displayDay.
                        long lGroupDate = cursor.getLong(1);
                        sName = ClxSimpleDateFormat.formatCL(getContext(), lGroupDate);
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG, "getExpandableListViewGroupName() failed", ex);
            }
        }
        return sName;
    }
    /**
     * Stores the constraint in m_sFilter and then builds a fresh cursor for the current window
     * with buildCursor. The activity manages the cursor's lifecycle.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) 
    {
        m_sFilter = constraint.toString();
        Cursor c = buildCursor();
        if(c != null)
            startManagingCursor(c);
        
        return c;
    }
    /**
     * Resets the window to now ± 31 days unless a saved position is waiting, then picks one scroll
     * target: today, the saved row ID, or the last index. It records this list as the last screen
     * and last events view, starts a rebuild (skipped in tablet mode when rows are already
     * loaded), and saves widget settings for onPause to compare.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Everything below reads or writes through App.DB or needs what it loads.
        if(App.DB == null)
            return;
        
        boolean bScrollToToday = true;
        
        m_bSkipScrollRetrieval = false;
        // Starts the 3-second period in which onScroll starts no loads.
        m_lLastOnResumeTime = System.currentTimeMillis();
        
        if(App.DB != null)
            m_hashCategoryInfo = App.DB.getCategoryListMap();

        // The window is reset before loadPosition, so a waiting saved window overrides these
        // values.
        m_lStartIntervalDate = System.currentTimeMillis() - INTERVAL_MILLISECONDS;
        m_lEndIntervalDate   = System.currentTimeMillis() + INTERVAL_MILLISECONDS;
        
        if(m_bReloadPosition)
        {
            loadPosition();
            m_bReloadPosition = false;
            bScrollToToday = false;
        }
        
        mEventsViewBinder.setMaskPrivate(m_bMaskPrivate);
        mEventsViewBinder.setShowWeekNumber(App.getPrefLong("weekNumber", 0) == 1);
        mEventsViewBinder.setDisplaySize(m_iDisplaySizeID);
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
        // The scroll is posted, so it runs after the current call returns. m_bScrollToToday also
        // makes the next refreshList scroll again once the rebuilt cursor is in place.
        if(bScrollToToday == true)
        {
            Log.d(TAG, "Resume() - Scrolling to today");
            postScrollToToday();
            // Scroll to today again on the next refresh
            m_bScrollToToday = true;
        }
        else if(m_lOnBuildScrollToID != 0 && getCursor() != null)
        {
            // A saved row ID, for example from onRestoreInstanceState, is used only when a cursor
            // already exists. It is then cleared, so onBuildInternalTableCompleted does not scroll
            // to it a second time.
            Log.d(TAG, "Resume() Scrolling to id (" + m_lOnBuildScrollToID + ")");
            postScrollToID(m_lOnBuildScrollToID);
            m_lOnBuildScrollToID = 0;
        }
        else
        {
            Log.d(TAG, "Resume() - Scrolling to index " + m_iLastScrollIndex);
            // setSelection() only works on ListView and not on an ExpandableListView as
            // the inherited version only works on a ListView
            setSelection(m_iLastScrollIndex);
        }
        
        App.setPrefStr("lastScreen", EventsListActivity.class.getName());
        // The preference is written and committed only when it changes, so not every resume
        // commits. onCreate reads the same value when it decides whether to open a single event.
        if(App.getPrefLong("eventLastView") != 4)
        {
            App.setPrefLong("eventLastView", 4);
            postPrefCommit(true);
        }
        
        // In tablet mode with data already loaded, there is no need to rebuild the internal table
        if(getCursor() == null || getCursor().getCount() == 0 || isTabletMode() == false)
            startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
        else
            Log.d(TAG, "onResume() not calling startBuildInternalTableDelayed(), data already loaded and in tablet mode");
        
        // onPause compares these copies to decide which widgets to redraw.
        m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsMonthView  = WidgetMonthView.getWidgetSettings(getContext());
    }
    // Scroll to today's date
    private void postScrollToToday()
    {
        // Posting waits until the handler's queue reaches the runnable, after the current
        // lifecycle or refresh call has finished.
        m_handler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                scrollToToday();
            }
        });    
    }
    /**
     * Sets m_lStartDate to today at 00:00:00.000 local time and scrolls there. scrollToDate
     * normalizes the date again anyway.
     */
    private void scrollToToday()
    {
        Log.d(TAG, "scrollToToday()");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        m_lStartDate = cal.getTimeInMillis();
        
        scrollToDate(m_lStartDate);
    }
    /** Scroll to a specific date. Date is assumed to be normalized at 12 AM */
    private void postScrollToDate(final long lDate)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run() 
            {
                scrollToDate(lDate);
            }
        });    
    }
    /** Scroll to a specific date. Date is assumed to be normalized at 12 AM */
    private void scrollToDate(long lDate)
    {
        final int[] iScrollIndex = new int[1]; // Array so the index can be used in the runnables below
        iScrollIndex[0] = 0;
        long lDisplayDay = 0;
        long lID = 0;
        
        // Walks the cursor in day order to find the row for lDate. Earlier rows move the index
        // forward. The first later row steps back one row, so the list lands on the last earlier
        // row, and an exact match stops the walk there. Trace with days 1 and 5 and target day 3:
        // the index goes 0 → 1, day 5 is later, so it goes back to 0. If every row is earlier, the
        // walk ends on the last row.
        Log.d(TAG, "scrollToDate(" + lDate + ")");
        // Make sure we are dealing with 12 AM date
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        lDate = cal.getTimeInMillis();

        // In expandable mode the walk runs over the group cursor, whose column 1 is the group day,
        // so the index is a group position.
        if(m_bUseExpandableList)
        {
            EventTreeAdapter adapter = null;
            Cursor           cursor = null;
            boolean          bMore = false;
            
            adapter = (EventTreeAdapter)getExpandableListAdapter();
            if(adapter != null)
                cursor = adapter.getCursor();

            if(cursor != null)
                bMore = cursor.moveToFirst();
            iScrollIndex[0] = 0;
            while(bMore == true)
            {
                lDisplayDay = cursor.getLong(1);
                
                if(lDisplayDay < lDate)
                {
                    bMore = cursor.moveToNext();
                    if(bMore == true)
                        iScrollIndex[0]++;
                }
                else if(lDisplayDay > lDate)
                {
                    // Steps back one group only when there is an earlier group. At index 0 the
                    // walk simply ends there.
                    bMore = iScrollIndex[0] - 1 >= 0;
                    if(bMore == true)
                    {
                        cursor.moveToPrevious();
                        iScrollIndex[0]--;
                    }
                    break;
                }
                else
                    break;
            }
            
            // The scroll index is used by setSelection(), which must not be out of range
            if(iScrollIndex[0] < 0)
                iScrollIndex[0] = 0;
            
            // The ID is used to show the record in tablet mode
            if(cursor != null)
                lID = adapter.getChildId(iScrollIndex[0], 0);
        }
        else if(getListAdapter() != null)
        {
            // Cycle through all records until you find the date or the first record after the date
            SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
            // In the flat cursor, column 2 is read as the row's day and column 0 as its ID.
            Cursor              cursor = adapter.getCursor();
            boolean             bMore = false;
            
            if(cursor == null)
                return;
            
            try
            {
                bMore = cursor.moveToFirst();
                while(bMore == true)
                {
                    // Column 2 is compared with lDate, which has already been normalized to
                    // midnight.
                    lDisplayDay = cursor.getLong(2);
                    
                    if(lDisplayDay < lDate)
                    {
                        bMore = cursor.moveToNext();
                        if(bMore == true)
                            iScrollIndex[0]++;
                    }
                    else if(lDisplayDay > lDate)
                    {
                        bMore = iScrollIndex[0] - 1 >= 0;
                        if(bMore == true)
                        {
                            cursor.moveToPrevious();
                            iScrollIndex[0]--;
                        }
                        // The ID is read after the step back, so it belongs to the row at the
                        // final index.
                        lID = cursor.getLong(0);
                        break;
                    }
                    else
                    {
                        lID = cursor.getLong(0);
                        break;
                    }
                }
            }
            catch(Exception ex)
            {
                // If the cursor gets disposed, simply refresh and try again
                refreshList(true);
                // The search runs again from the start, against the cursor that the forced refresh
                // installed.
                scrollToDate(lDate);
                return;
            }
            
            // The scroll index is used by setSelection(), which must not be out of range
            if(iScrollIndex[0] < 0)
                iScrollIndex[0] = 0;
            
            // The ID is used to show the record in tablet mode
            if(lID == 0 && cursor != null && cursor.moveToPosition(iScrollIndex[0]) == true)
                lID = cursor.getLong(0);
        }
        
        // First attempt right away. The posted runnables below try again after 100 ms and, if that
        // also fails, once more 500 ms later.
        setSelection(iScrollIndex[0]);
        
        // If we are in tablet mode and not viewing or editing a record, show the record in the view portion
        if(isTabletMode() == true && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity)
        {
            showTabletViewRecord(lID);
        }
        
        Log.d(TAG, "scrollToDate(" + lDate +") index = " + iScrollIndex[0] + ", displayday = " + lDisplayDay + " (" + ClxSimpleDateFormat.formatCL(getContext(), lDate) + ") (" + lID + ")");
        // Delay more, in case data is being added or if there is lag, at least it'll try again
        m_handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // This setSelection returns a boolean. false leads to one more try 500 ms later.
                if(setSelection(iScrollIndex[0]) == false)
                {
                    Log.d(TAG, "Trying delayed setSelection() since first one failed");
                    m_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setSelection(iScrollIndex[0]);
                        }
                    }, 500);
                }
            }
        }, 100);
    }
    private void postScrollToID(final long lInternalEventID)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run() 
            {
                scrollToID(lInternalEventID);
            }
        });    
    }    
    /**
     * Counts the delayed retries in scrollToID. Each call resets it, and the retries stop at 20
     * tries.
     */
    private int m_iScrollToIDAttemptIndex = 0;
    
    /** Scroll to a specific internal event ID */
    private void scrollToID(long lID)
    {
        int     iScrollIndex = 0;
        long    lInternalID = 0;
        boolean bFound = false;
        Calendar.getInstance();
        
        // Searches column 0 of the current cursor for the ID. The index grows after each row that
        // does not match, so a match at row k leaves it at k. With no match it ends equal to the
        // row count, and no immediate selection is made.
        m_iScrollToIDAttemptIndex = 0;
        
        if(getListAdapter() == null)
            return;
        
        // Cycle through all records until you find the ID
        Cursor cursor = getCursor();
        if(cursor == null)
            return;

        boolean bMore = cursor.moveToFirst();
        iScrollIndex = 0;
        while(bMore == true)
        {
            lInternalID = cursor.getLong(0);
            
            if(lInternalID == lID)
            {
                bFound = true;
                break;
            }
            else
                bMore = cursor.moveToNext();
            
            iScrollIndex++;
        }
        Log.d(TAG, "scrollToID(" + lID + ") Found=" + bFound + ", Index=" + iScrollIndex + ", Count=" + cursor.getCount());
        
        // Nothing is scheduled when the target index is already the first visible row.
        if(iScrollIndex != getListView().getFirstVisiblePosition())
        {
            if(bFound)
                setSelection(iScrollIndex);
            
            final int iSelectIndex = iScrollIndex;
            // Delay more, in case data is being added, if there is lag, or if the last record is reset, at least it'll try again
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Tries first at 100 ms, then every 200 ms, 20 tries in all, the last one
                    // about 3.9 s after the call (100 + 19 × 200). A new scrollToID call resets
                    // the shared counter.
                    if(setSelection(iSelectIndex) == false)
                    {
                        m_iScrollToIDAttemptIndex++;
                        if(m_iScrollToIDAttemptIndex < 20)
                        {
                            Log.d(TAG, "scrollToID() failed, trying again " + m_iScrollToIDAttemptIndex);
                            m_handler.postDelayed(this, 200);
                        }
                    }
                }
            }, 100);
        }
        
        // If the item was found and we are in tablet mode and not viewing or editing a record, update the view portion
        if(bFound == true && isTabletMode() == true && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity)
        {
            showTabletViewRecord(0);
        }
    }
    /**
     * Routes action-bar items through onMenuItem, the same path the event menu bar takes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        super.onOptionsItemSelected(item);
        
        return(onMenuItem(item.getItemId()));
    }
    /**
     * In tablet mode the record is shown in the side pane. Otherwise the window and scroll index
     * are saved, and the read-only view or the editor opens on the internal event URI, depending
     * on eventOpenViewOnSelection. The result comes back through onActivityResult, which sets
     * m_bReloadPosition.
     */
    @Override
    protected boolean onView(int iID, long lViewRecordId)
    {
        boolean bRet = super.onView(iID,  lViewRecordId);
        
        if(bRet == false)
            return(bRet);
        
        if(isTabletMode() == true)
        {
            showTabletViewRecord(lViewRecordId);
            return(bRet);
        }

        savePosition();
        
        Uri      uriView  = null;
        uriView = ContentUris.withAppendedId(InternalEvents.CONTENT_URI, lViewRecordId);
        if(App.getPrefBool("eventOpenViewOnSelection"))
        {
            Intent intentEditRaw = new Intent(getContext(), EventViewActivity.class);
            intentEditRaw.setAction(Intent.ACTION_VIEW);
            intentEditRaw.setData(uriView);
            startActivityForResult(intentEditRaw, ACTIVITY_VIEWRECORD);
        }
        else
        {
            Intent intentEditRaw = new Intent(getContext(), EventActivity.class);
            intentEditRaw.setAction(Intent.ACTION_EDIT);
            intentEditRaw.setData(uriView);
            startActivityForResult(intentEditRaw, ACTIVITY_EDITRECORD);
        }
        
        return(bRet);
    }
    /**
     * Returns the current time with seconds and milliseconds cleared, so 14:37:52.480 becomes
     * 14:37:00.000. onAdd passes it as the new event's displayDay.
     */
    @Override
    public long getAddDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return(cal.getTimeInMillis());
    }
    /**
     * Any other ID returns false, so the caller can handle it.
     */
    @Override
    public boolean onEventMenu(int iID)
    {
        switch(iID)
        {
            case 4: // Today
                postScrollToToday();
                return(true);
        }
        return(false);
    }

    
    /**
     * Fills the show-completed item's description with the text for the current
     * calendarShowCompleted value.
     */
    @Override
    protected void adjustAlternateContextMenu()
    {
        super.adjustAlternateContextMenu();

        for(int iIndex = 0; iIndex < m_arrayAlternateContextItems.size(); iIndex++)
        {
            GenericOptionList.GenericOption option = m_arrayAlternateContextItems.get(iIndex);
            if(option.m_lID == R.id.item_menu_show_completed)
            {
                // Set the description text to the currently selected option
                option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
            }
        }
    }

    /**
     * Finds the row under the context menu. In the flat list that is the adapter position, or
     * m_iContextRecordPosition when the menu came without one. In the expandable list it is the
     * child cursor of the packed group and child. With no row, edit, delete, complete and
     * change-date are hidden. Otherwise the complete item's title follows the completed flag in
     * column 20, and editing follows the event type in column 10.
     */
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        
        AdapterView.AdapterContextMenuInfo aInfo = null;
        ExpandableListView.ExpandableListContextMenuInfo eInfo = null;
        if(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
            aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        else if(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)
            eInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        
        Cursor   cursor = null;
        int      iGroupPosition = 0;
        int      iChildPosition = 0;
        
        if(m_bUseExpandableList == false)
        {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
            if(adapter != null)
            {
                cursor = adapter.getCursor();
                if(aInfo != null)
                    iChildPosition = aInfo.position;
                else
                    iChildPosition = m_iContextRecordPosition;
            }
        }
        else
        {
            if(eInfo != null && getExpandableListAdapter() != null)
            {
                iGroupPosition = ExpandableListView.getPackedPositionGroup(eInfo.packedPosition);
                iChildPosition = ExpandableListView.getPackedPositionChild(eInfo.packedPosition);
                
                SimpleCursorTreeAdapter simpleCursorAdapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
                cursor = simpleCursorAdapter.getChild(iGroupPosition, iChildPosition);
            }
            // Context menu clicked on a group, get the child from the current group
            if(aInfo != null && getExpandableListAdapter() != null)
            {
                // A plain adapter position in expandable mode is read as a child of the group
                // stored in m_iGroupPos.
                iChildPosition = aInfo.position;
                SimpleCursorTreeAdapter simpleCursorAdapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
                cursor = simpleCursorAdapter.getChild(m_iGroupPos, iChildPosition);
            }
        }
        
        // moveToPosition also confirms that the position still exists after the data has changed.
        if((aInfo == null && eInfo == null) || cursor == null || cursor.moveToPosition(iChildPosition) == false)
        {
            if(menu.findItem(R.id.item_menu_edit) != null)
                menu.findItem(R.id.item_menu_edit).setVisible(false);
            if(menu.findItem(R.id.item_menu_delete) != null)
                menu.findItem(R.id.item_menu_delete).setVisible(false);
            if(menu.findItem(R.id.item_menu_complete) != null)
                menu.findItem(R.id.item_menu_complete).setVisible(false);
            if(menu.findItem(R.id.item_menu_change_date) != null)
                menu.findItem(R.id.item_menu_change_date).setVisible(false);
        }
        else
        {
            if(menu.findItem(R.id.item_menu_complete) != null)
                menu.findItem(R.id.item_menu_complete).setVisible(true);
            if(menu.findItem(R.id.item_menu_complete) != null)
            {
                // Column 20 holds 1 for a completed row, so the item is offered as uncomplete.
                if(cursor.getLong(20) == 1)
                    menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
                else
                    menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
            }
            if(menu.findItem(R.id.item_menu_add) != null)
                menu.findItem(R.id.item_menu_add).setVisible(true);
                
            // Birthday, anniversary and name day entries cannot be edited
            int iEventType = cursor.getInt(10);
            boolean bEdit = !(iEventType == 10000 || iEventType == 10002 || iEventType == 10001);
            menu.findItem(R.id.item_menu_edit).setVisible(bEdit);
            menu.findItem(R.id.item_menu_edit_note).setVisible(bEdit);
            if(menu.findItem(R.id.item_menu_change_date) != null)
                menu.findItem(R.id.item_menu_change_date).setVisible(true);
        }

        // Check to see if the Show Completed menu item should be checked or not
        if(App.getPrefLong("calendarShowCompleted", 1) == 1 && App.isPlanPlus(getContext()))
        {
            // Checked only in plan-plus builds, and only when calendarShowCompleted holds 1, which
            // is also its default here.
            if(menu.findItem(R.id.item_menu_show_completed) != null)
                menu.findItem(R.id.item_menu_show_completed).setChecked(true);
        }
        
        // Adjust whether the view menu items should be seen or not
        boolean bShowViewMenuItems = isTabletMode() && isTabletModeOnViewRecord();
        if(menu.findItem(R.id.item_menu_createshortcut) != null)
            menu.findItem(R.id.item_menu_createshortcut).setVisible(bShowViewMenuItems); // Only allow shortcuts when tablet mode is viewing a record
        
        if(menu.findItem(R.id.item_menu_tts_record) != null)
            menu.findItem(R.id.item_menu_tts_record).setVisible(bShowViewMenuItems);
    }
    
    /**
     * In tablet mode the editor opens in the side pane. Otherwise the position is saved and the
     * editor starts at the rounded current time from getAddDate. The first category filter becomes
     * the new event's category unless it is * or -, or a default calendar category is set.
     */
    @Override
    public void onAdd()
    {
        super.onAdd();

        if(isTabletMode())
        {
            showTabletEditRecord(0);
            return;
        }
        
        savePosition();
        
        Intent intentAdd = new Intent(this, EventActivity.class);
        intentAdd.setAction(Intent.ACTION_INSERT);
        intentAdd.putExtra("displayDay", getAddDate());
        
        String sCategory = getFirstCategoryFilter();
        if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false)
        {
            String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
            if(sDefaultCategory == null || sDefaultCategory.length() == 0) // Only add the category if the Event default category is not set
                intentAdd.putExtra("extraCategory", sCategory);
        }
        
        startActivityForResult(intentAdd, ACTIVITY_EDITRECORD);
    }
    /**
     * Works like onAdd(), but the new event's day comes from column 4 of the given internal event.
     * With ID 0 or no matching row, the displayDay extra is 0.
     */
    @Override
    public void onAdd(long lInternalEventID)
    {
        super.onAdd();
        
        long lDefaultDate = 0;
        if(lInternalEventID != 0)
        {
            Cursor cursor = App.DB.getInternalEvent(lInternalEventID);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                    lDefaultDate = cursor.getLong(4);
                cursor.close();
            }
        }
        
        if(isTabletMode())
        {
            showTabletEditRecord(0);
            return;
        }
        
        savePosition();
        
        Intent intentAdd = new Intent(this, EventActivity.class);
        intentAdd.setAction(Intent.ACTION_INSERT);
        intentAdd.putExtra("displayDay", lDefaultDate);
        
        String sCategory = getFirstCategoryFilter();
        if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false)
        {
            String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
            if(sDefaultCategory == null || sDefaultCategory.length() == 0) // Only add the category if the Event default category is not set
                intentAdd.putExtra("extraCategory", sCategory);
        }
        
        startActivityForResult(intentAdd, ACTIVITY_EDITRECORD);
    }
    /**
     * The old size is read before super stores the new one, so the comparison can see the change.
     * With an older interface the user is asked whether the event view and edit screens should
     * take the new size too; both answers refresh the list.
     */
    @Override
    protected void onChangeDisplaySize(int iDisplaySize)
    {
        int iPreviousDisplaySize = m_iDisplaySizeID;

        // Call super which writes the preference
        super.onChangeDisplaySize(iDisplaySize);
        
        // Only show this prompt when the display size actually changed
        if(iPreviousDisplaySize != iDisplaySize)
        {
            // With interface v4 or higher, no need to prompt and confirm for the record view or edit interface
            if(App.useInterfaceV4OrHigher(getContext()))
            {
                onChangeDisplaySizeRefresh();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.change_display_size_question);
                
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        onChangeDisplaySizeRefresh();
                        
                        // Save the display sizes globally
                        DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
                    }
                });
    
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        onChangeDisplaySizeRefresh();
                    }
                });
    
                builder.show();
            }
        }
    }
    /** This refreshes the record list on display size change. It is broken out into a separate function so the dialog prompt can be ignored */
    protected void onChangeDisplaySizeRefresh()
    {
        Log.d(TAG, "onChangeDisplaySizeRefresh()");
        mEventsViewBinder.setDisplaySize(m_iDisplaySizeID);
        
        // Re-initialize the view with the new layout
        initializeView();
        // A forced refresh fills the adapter that initializeView has just created with no cursor.
        refreshList(true);
    }
    /**
     * The delete is confirmed asynchronously, and the callback runs whatever the answer. Each
     * time, it leaves multi-select mode, refreshes and reports the deletion. The tablet record is
     * cleared only when the delete succeeded, so the pane does not keep showing a removed event.
     */
    @Override
    protected void onDelete(final long lDeleteRecordId)
    {
        super.onDelete(lDeleteRecordId);
        
        App.deleteEventConfirm(lDeleteRecordId, this, new DejaLink.GenericCallback()
        {
            @Override
            public void onComplete(int iResult)
            {
                if(iResult == Activity.RESULT_OK)
                {
                    // Reset the record ID so that we don't continue to show it in the tablet view
                    if(isTabletMode())
                        m_lViewRecordId = 0;                    
                }
             
                if(isMultiSelectMode() == true)
                    enableMultiSelectMode(false);
                
                refreshList();
                
                if(isTabletMode())
                    showTabletViewRecord(m_lViewRecordId);
                
                onUserDeletedRecord(2, lDeleteRecordId);
            }
        }, m_iThemeID);
    }
    /**
     * Tablet mode edits in the side pane and reuses the viewed record when lEditRecordId is 0.
     * Otherwise the row is looked up only to confirm it still exists. The editor then opens on the
     * master Events URI, unlike onView, which uses the internal event URI, and any extras are
     * passed along.
     */
    @Override
    protected boolean onEdit(int iID, long lEditRecordId, Bundle extras) 
    {
        SimpleCursorAdapter adapter = null;
        SimpleCursorTreeAdapter simpleCursorAdapter = null;
        
        boolean bRet = super.onEdit(iID, lEditRecordId, extras);

        if(bRet == false)
            return(bRet);

        if(isTabletMode() == true)
        {
            if(lEditRecordId != 0)
                m_lViewRecordId = lEditRecordId;
            if(m_lViewRecordId != 0)
                showTabletEditRecord(m_lViewRecordId, extras);
            return(bRet);
        }
        
        if(isExpandableListView() == true)
            simpleCursorAdapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
        else
            adapter = (SimpleCursorAdapter) getListAdapter();
        
        // A negative position means the caller had no row position, so the context-menu row is
        // used.
        if(iID < 0)
            iID = m_iContextRecordPosition;

        Cursor cursor = null;
        
        if(adapter != null)
            cursor = adapter.getCursor();
        else
            cursor = simpleCursorAdapter.getChild(m_iGroupPos, iID);
    
        // Check to see if we have a record at this position
        if(cursor == null || cursor.moveToPosition(iID) == false)
            return(bRet);

        String  sRRule = cursor.getString(16);
        if(sRRule != null)
            sRRule.trim();
        
        savePosition();
        
        // Now that we have the ID we call launch the activity with the uri to that record. We must specify ACTION_EDIT 
        // because of the limitation of passing a URI
        Intent intentEditRaw = new Intent(this, EventActivity.class);
        intentEditRaw.setAction(Intent.ACTION_EDIT);
        intentEditRaw.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lEditRecordId)));
        if(extras != null)
            intentEditRaw.putExtras(extras);
        startActivityForResult(intentEditRaw, ACTIVITY_EDITRECORD);

        return(bRet);        
    }
    /**
     * The base class sees each item first, and only items it does not claim reach the switch. Send
     * and change-date turn the internal row ID into its master event ID through column 1 of the
     * internal event.
     */
    @Override
    public boolean onMenuItem(int iMenuItem) 
    {
        // Copied before the base call, so the cases below use the row ID from before that call.
        long              lContextRecordID = m_lContextRecordID;
        
        boolean bRet = super.onMenuItem(iMenuItem);
        
        if(bRet == true)
            return(bRet);
        
        switch(iMenuItem)
        {
            case R.id.item_menu_gotodate:
                onGoToDate();
                return(bRet);
                
            // Uses the context row when its ID is not negative; otherwise it completes the record
            // shown in the tablet pane, if there is one.
            case R.id.item_menu_complete:
            	if(lContextRecordID >= 0)
            		onComplete(lContextRecordID);
            	else if(m_lViewRecordId > 0)
            		onComplete(m_lViewRecordId);
            	return(bRet);
            	
            case R.id.item_menu_show_completed:
                onShowCompleted();
            	return(bRet);

            case R.id.item_menu_send_event: 
                sendVCal(getEventIDFromInternalEventID(lContextRecordID));
                return(true);

            case R.id.item_menu_today:
                postScrollToToday();
                return(true);
                
            case R.id.item_menu_change_date:
                onChangeEventDate(lContextRecordID, getEventIDFromInternalEventID(lContextRecordID));
                return(true);
                
            case R.id.item_menu_map_nearby: 
                onMapNearby();
                return(true);
        }
        return(false);
    }
    /**
     * Opens the options screen when alternate context items exist, saving the position first so
     * onActivityResult can restore it. Otherwise it shows the context menu of the left panel.
     */
    @Override
    public void onOptions() 
    {
        super.onOptions();
        
        if(m_arrayAlternateContextItems != null)
        {
            savePosition();
            startActivityForResult(new Intent(this, EventsOptionsActivity.class), ACTIVITY_OPTIONS);
        }
        else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }
    /**
     * Rebuilds the visible data from the current window. The flat list gets a new cursor from
     * buildCursor; the expandable list gets a new group cursor whose children load per day.
     * m_lLastRefreshTime is set first, so onScroll stays quiet for 2 s even if the refresh returns
     * early. A waiting scroll to today runs once, and the tablet pane is redrawn.
     */
    @Override
    protected void refreshList(boolean bForce)
    {
        SimpleCursorAdapter adapter = null;
        EventTreeAdapter    treeAdapter = null;
        Cursor              cursor = null;
        
        Log.d(TAG, "refresh(" + bForce +")");

        m_lLastRefreshTime = System.currentTimeMillis();

        // Nothing to refresh until the view binder has been set
        if(mEventsViewBinder == null)
        {
            Log.d(TAG, "refresh() canceled, since view binder not set");
            return; 
        }
        
        if(mEventsViewBinder != null)
            mEventsViewBinder.setMaskPrivate(m_bMaskPrivate);
        if(mEventsViewBinder != null)
            mEventsViewBinder.refresh();
        if(mEventsTreeViewBinder != null)
            mEventsTreeViewBinder.refresh();
        if(m_bUseExpandableList == false)
        {
            adapter = (SimpleCursorAdapter)getListAdapter();
            if(adapter != null)
            {
                cursor = buildCursor();
                Cursor oldCursor = adapter.getCursor();
                if(oldCursor != null)
                    oldCursor.close();
                
                // Debug output of the first event in the list
                if(cursor != null && Log.isEnabled() && cursor.moveToFirst())
                {
                    String sSubject = cursor.getString(13); // subject field
                    long   lDisplayDay = cursor.getLong(4); // displayDay
                    Log.d(TAG, "buildCursor() First event: " + sSubject + " (" + ClxSimpleDateFormat.formatCL(getContext(), lDisplayDay) + ")");
                }
                
                // Ensures that the ListView is not pointing to a closed cursor
                adapter.changeCursor(cursor); 
                adapter.notifyDataSetChanged();
                Log.d(TAG, "refresh() notifying adapter");
            }
            else
                Log.d(TAG, "refresh() failed, adapter not found");
        }
        else
        {
            treeAdapter = (EventTreeAdapter)getExpandableListAdapter();
            if(treeAdapter != null)
            {
                // Group rows come from buildGroupCursor, and the adapter asks getChildrenCursor
                // for each day's events when it needs them. Groups are expanded again after the
                // swap.
                treeAdapter.setGroupCursor(buildGroupCursor());
                treeAdapter.notifyDataSetChanged();
                expandAllGroups();
            }
        }
        
        // One-time request: onCreate and onResume set the flag, and the first refresh after that
        // posts the scroll and clears it.
        if(m_bScrollToToday == true)
        {
            Log.d(TAG, "refresh() - Scrolling to today");
            postScrollToToday();
            m_bScrollToToday = false;
        }
        
        // In tablet mode, update the view portion of the screen since the record shown could have changed
        if(isTabletMode())
            showTabletViewRecord(m_lViewRecordId);
    }
    /**
     * Collects each day in the window that has events, adds every day from 30 days before today to
     * 30 days after so today always has a header, sorts them, and returns a four-column
     * MatrixCursor with the day in both _id and displayDay; clxcategory and location stay null.
     * Example: with a window that reaches them, events on days 3 and 40 from today give groups for
     * days -30 to 30 plus day 40, 62 in all.
     */
    protected Cursor buildGroupCursor()
    {
        if(App.DB == null)
            return(null);
        
        long    lStart = m_lStartIntervalDate;
        long    lEnd = m_lEndIntervalDate;
        ArrayList<Long> arrayDates = new ArrayList<Long>();
        
        Cursor cursor = App.DB.getInternalEventDisplayDays(lStart, lEnd);
        if(cursor != null)
        {
            for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
            {
                arrayDates.add(cursor.getLong(0));
            }
            cursor.close();
        }
        
        //
        // Make sure we add the next 30 and last 30 days to this list. This should ensure that the current date is
        // always present even if there are no appointments on it
        //
        Calendar calGroupByDate = Calendar.getInstance();
        calGroupByDate.setTimeInMillis(System.currentTimeMillis());
        // The upper limit is midnight 30 days from today. The walk then starts 60 days earlier, at
        // 30 days before today.
        calGroupByDate.add(Calendar.DAY_OF_MONTH, 30);
        calGroupByDate.set(Calendar.HOUR_OF_DAY, 0);
        calGroupByDate.set(Calendar.MINUTE, 0);
        calGroupByDate.set(Calendar.SECOND, 0);
        calGroupByDate.set(Calendar.MILLISECOND, 0);
        long lUpperDateLimit = calGroupByDate.getTimeInMillis();
        calGroupByDate.add(Calendar.DAY_OF_MONTH, -60);

        while(calGroupByDate.getTimeInMillis() <= lUpperDateLimit)
        {
            // contains() keeps days that already came from the events query from being added a
            // second time.
            if(arrayDates.contains(calGroupByDate.getTimeInMillis()) == false)
                arrayDates.add(calGroupByDate.getTimeInMillis());
            calGroupByDate.add(Calendar.DAY_OF_MONTH, 1);
            calGroupByDate.set(Calendar.HOUR_OF_DAY, 0);
            calGroupByDate.set(Calendar.MINUTE, 0);
            calGroupByDate.set(Calendar.SECOND, 0);
            calGroupByDate.set(Calendar.MILLISECOND, 0);
        }        

        Collections.sort(arrayDates);
        
        // Exactly four columns: EventsTreeViewBinder treats any row with four columns as a group
        // header.
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id", "displayDay", "clxcategory", "location"});
        for(Long lDisplayDay : arrayDates)
        {
            MatrixCursor.RowBuilder row = matrixCursor.newRow();
            row.add(lDisplayDay);
            row.add(lDisplayDay);
        }
        return(matrixCursor);
    }
    /** Builds the cursor for the current date range */
    protected Cursor buildCursor()
    {
        return(buildCursor(0));
    }
    /**
     * Builds the ORDER BY from the group-by mode. The base order is day, all-day first, start
     * time, display time and subject, and the group column is put in front. Example: group by
     * category (2) with filter * and ascending order gives "specialCode DESC, clxcategory COLLATE
     * LOCALIZED ASC, displayDay ASC, ...". A failure is logged, any partial cursor is closed, and
     * null is returned.
     */
    protected Cursor buildCursor(long lDisplayDay)
    {
        Cursor         cursor = null;
        boolean        bGroupByCategory = false;
        String         sSort1Order  = "ASC";
        String         sSort2Order  = "DESC";
        
        String sCategoryFilter = getCategoryFilter();

        // Sort order 0 makes the group column ascending and specialCode descending; any other
        // value swaps both.
        if(m_lGroupBySortOrder == 0)
        {
            sSort1Order = "ASC";
            sSort2Order = "DESC";
        }
        else
        {
            sSort1Order = "DESC";
            sSort2Order = "ASC";
        }
        
        mSortStr = "displayDay ASC, isAllDay DESC, startUTC ASC, displayTime ASC, subject COLLATE LOCALIZED";
        switch((int)m_lGroupBy)
        {
            case 3: // Alarm
                mSortStr = "alarmInstance " + sSort1Order + ", " + mSortStr; 
                break;
                
            case 2: // Category
                // bGroupByCategory is passed and specialCode added only when there is no category
                // filter or the filter is *. A filtered list sorts by clxcategory alone.
                if(sCategoryFilter == null || sCategoryFilter.equals("*") == true)
                {
                    bGroupByCategory = true;
                    mSortStr = "specialCode " + sSort2Order + ", clxcategory COLLATE LOCALIZED " + sSort1Order + ", " + mSortStr;
                }
                else
                    mSortStr = "clxcategory COLLATE LOCALIZED " + sSort1Order + ", " + mSortStr;
                break;
                
            case 1: // Location
                mSortStr = "location COLLATE LOCALIZED " + sSort1Order + ", " + mSortStr;
                break;
        }
        
        // The query receives the opposite of m_bHidePrivate as its masking flag.
        boolean bMaskPrivateRecords = !m_bHidePrivate;
        long    lShowCompleted = App.getPrefLong("calendarShowCompleted");
        String  sFilter = getFilter();
        
        try
        {
            if(App.DB != null)
            {
                // A day of 0 means the whole current window. Any other value asks for that single
                // day (an end of 0 selects the one-day query), as the expandable children need.
                if(lDisplayDay == 0)
                    cursor = App.DB.getInternalEvents(sFilter, sCategoryFilter, mSortStr, m_lStartIntervalDate, m_lEndIntervalDate, bGroupByCategory, bMaskPrivateRecords, lShowCompleted);
                else
                    cursor = App.DB.getInternalEvents(sFilter, sCategoryFilter, mSortStr, lDisplayDay, 0, bGroupByCategory, bMaskPrivateRecords, lShowCompleted);
            }
        
            if(cursor != null)
            {
                if(lDisplayDay == 0)
                    Log.d(TAG, "buildCursor(" + m_lStartIntervalDate + " [" + ClxSimpleDateFormat.formatCL(getContext(), m_lStartIntervalDate) + "], " + m_lEndIntervalDate  + " [" + ClxSimpleDateFormat.formatCL(getContext(), m_lEndIntervalDate) + "]) "  + cursor.getCount() + " records");
                else
                    Log.d(TAG, "buildCursor(" + lDisplayDay + " [" + ClxSimpleDateFormat.formatCL(getContext(), lDisplayDay) + "], " + lDisplayDay  + " [" + ClxSimpleDateFormat.formatCL(getContext(), lDisplayDay) + "]) "  + cursor.getCount() + " records");
            }
            else 
            {
                if(lDisplayDay == 0)
                    Log.d(TAG, "WARNING!! buildCursor(" + m_lStartIntervalDate + ", " + m_lEndIntervalDate + ") invalid cursor");
                else
                    Log.d(TAG, "WARNING!! buildCursor(" + lDisplayDay + ", " + lDisplayDay + ") invalid cursor");
            }
                
        }
        catch(Exception ex)
        {
            Log.e(TAG, "buildCursor() failed", ex);
            if(cursor != null)
            {
                try { cursor.close(); } catch(Exception ex2) {}
                cursor = null;
            }
        }
        return(cursor);
    }
    /**
     * Counts the internal events between lStart and lEnd, both ends included, that match the
     * list's category filter. Example: categories Work and - give "... AND (clxcategory=? OR
     * multiCategory LIKE ? OR clxcategory LIKE ? OR clxcategory ISNULL)" with the arguments Work,
     * %;Work;% and an empty string. When calendarShowCompleted is not 0, only rows with
     * completed=0 are counted. With masking on, only rows with private=0 are counted.
     */
    @Override
    protected int getBuildInternalRecordCount(long lStart, long lEnd)
    {
        ArrayList<String> arraySelectionArgs     = new ArrayList<String>();
        boolean           bShowCompleted = App.getPrefLong("calendarShowCompleted") == 0 ? false : true;
        boolean           bMaskPrivate   = !m_bHidePrivate;
        String            sCategoryFilter   = getCategoryFilter();
        String[]          arrayCategories = null;
        int               iRet           = 0;

        String sSelection = "(displayDay>=? AND displayDay<=?)";
        
        arraySelectionArgs.add(Long.toString(lStart));
        arraySelectionArgs.add(Long.toString(lEnd));
        
        // Now we check to see if we have categories set
        // Syntax for search will be: clxcategory=? OR multiCategory LIKE '%;category;%'
        if(sCategoryFilter != null && sCategoryFilter.length() > 0 && sCategoryFilter.equalsIgnoreCase("*") == false)
        {
            arrayCategories = Categories.categoriesToArray(sCategoryFilter);
            sSelection += " AND (";

            for(int iCategoryIndex = 0; iCategoryIndex < arrayCategories.length; iCategoryIndex++)
            {
                String sCategory = arrayCategories[iCategoryIndex];
            
                // If the category is '-' then search for NULL values as well
                if(sCategory.equalsIgnoreCase("-"))
                {
                    // " OR " goes before every term except the first, so the bracketed group stays
                    // valid SQL for any number of categories.
                    if(iCategoryIndex > 0)
                        sSelection += " OR ";
                    sSelection += "clxcategory LIKE ? OR clxcategory ISNULL";
                    arraySelectionArgs.add("");
                }
                else
                {
                    if(iCategoryIndex > 0)
                        sSelection += " OR ";
                    sSelection += "clxcategory=? OR multiCategory LIKE ?";
                    arraySelectionArgs.add(sCategory);
                    arraySelectionArgs.add("%;" + sCategory + ";%");
                }
            }
            sSelection += ")";
        }

        if(bShowCompleted == true)
        {
            sSelection += " AND (completed=?)";
            arraySelectionArgs.add("0");
        }
        
        if(bMaskPrivate == true)
        {
            sSelection += " AND (private=?)";
            arraySelectionArgs.add("0");
        }
        
        String[] array = new String[arraySelectionArgs.size()];
        array = arraySelectionArgs.toArray(array);
        iRet = (int)App.DB.getInternalEventRecordCount(sSelection, array);
        
        return(iRet);
    }
    /**
     * Widens the window to the range the builder reached, refreshes, and compares the new row
     * count with the last one; equal counts set m_bSkipScrollRetrieval so scrolling stops asking
     * for more. After a backward load it selects new count minus old count, e.g. 30 growing to 50
     * selects 20, where the old top row lands when all new rows come before it. It then clears the
     * build guard, stores the count and runs any waiting date or ID scroll.
     */
    @Override
    protected void onBuildInternalTableCompleted(int iCount, Object notifyObject)
    {
        super.onBuildInternalTableCompleted(iCount, notifyObject);
        
        // A build range of 0 means no range was recorded. The window only ever grows here.
        if(m_lBuildEndRange != 0 && m_lBuildEndRange > m_lEndIntervalDate)
            m_lEndIntervalDate = m_lBuildEndRange;
        if(m_lBuildStartRange != 0 && m_lBuildStartRange < m_lStartIntervalDate)
            m_lStartIntervalDate = m_lBuildStartRange;
        Log.d(TAG, "onBuildInternalTableCompleted() m_lStartIntervalDate = " + m_lStartIntervalDate + ", m_lEndIntervalDate = " + m_lEndIntervalDate + ", iCount = " + iCount + ", m_iLastRecordCount = " + m_iLastRecordCount);

        refreshList();

        // If we have the same number of records on both count checks, set the skip flag
        if(m_iLastRecordCount == getRecordCount())
        {
            m_bSkipScrollRetrieval = true;
            Log.d(TAG, "LastRecordCount = NewRecordCount, setting m_bSkipScrollRetrieval to true since no more records (" + m_iLastRecordCount + " count)");
        }
        else
        {
            m_bSkipScrollRetrieval = false;
            Log.d(TAG, "Clearing m_bSkipScrollRetrieval");
        }

        if(m_bScrollingBack == true)
        {
            Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling back to index " + m_iLastRecordCount);
            m_bScrollingBack = false;
            int iIndex = getRecordCount() - m_iLastRecordCount;
            if(iIndex > 0)
                setSelection(iIndex);
        }
        
        // Clearing the guard lets the next startBuildInternalTableDelayed call schedule a build.
        m_bInitializingInternalTable = false;
        
        m_iLastRecordCount = getRecordCount();
        
        if(m_lOnBuildScrollToDate != 0)
        {
            Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling to date " + m_lOnBuildScrollToDate);
            scrollToDate(m_lOnBuildScrollToDate);
            m_lOnBuildScrollToDate = 0;
        }
        
        if(m_lOnBuildScrollToID != 0)
        {
            Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling to ID " + m_lOnBuildScrollToID);
            scrollToID(m_lOnBuildScrollToID);
            m_lOnBuildScrollToID = 0;
        }
    }
    /**
     * In expandable mode the count is the sum of the child counts of all groups. Asking the
     * adapter for each day's children may run the per-day query of getChildrenCursor once for each
     * group.
     */
    @Override
    protected int getRecordCount()
    {
        if(m_bUseExpandableList == false)
        {
            SimpleCursorAdapter listAdapter = (SimpleCursorAdapter)getListAdapter();
            if(listAdapter != null)
            {
                Cursor cursor = listAdapter.getCursor();
                if(cursor != null)
                    return(cursor.getCount());
            }
            return(0);
        }
        else
        {
            EventTreeAdapter adapterExpandable = (EventTreeAdapter)getExpandableListAdapter();
            int      iGroupCount = adapterExpandable.getGroupCount();
            int      iCount = 0;
            for(int iGroupIndex = 0; iGroupIndex < iGroupCount; iGroupIndex++)
            {
                iCount += adapterExpandable.getChildrenCount(iGroupIndex);
            }
            return(iCount);
        }
    }
    /**
     * Called before another screen opens and after saved state is restored. loadPosition in
     * onResume copies these values back when m_bReloadPosition is set.
     */
    protected void savePosition()
    {
        m_lSavedEndIntervalDate = m_lEndIntervalDate;
        m_lSavedStartIntervalDate = m_lStartIntervalDate;
        m_iSavedLastScrollIndex = m_iLastScrollIndex;
    }
    protected void loadPosition()
    {
        m_lEndIntervalDate = m_lSavedEndIntervalDate;
        m_lStartIntervalDate = m_lSavedStartIntervalDate;
        m_iLastScrollIndex = m_iSavedLastScrollIndex;
    }
    /**
     * Returning from view, edit or options sets m_bReloadPosition. onResume runs after this,
     * restores the saved window instead of jumping to today, and the refresh here fills the list
     * in the meantime.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode)
        {
            case ACTIVITY_VIEWRECORD:
            case ACTIVITY_EDITRECORD:
            case ACTIVITY_OPTIONS:
            {
                m_bReloadPosition = true;
                refreshList();
                break;
            }
        }
    }
    /**
     * Starts the picker on the day of the last scrolled row (column 2) and falls back to the saved
     * window start. A stale cursor forces a refresh, and no picker opens. A picked date of 0 is
     * ignored.
     */
    protected void onGoToDate()
    {
        Calendar calStart = Calendar.getInstance();
        Log.d(TAG, "onGoToDate()");
        
        long lStartDefaultDate = m_lSavedStartIntervalDate; // Default the date selector to the last scrolled record

        if(getListAdapter() != null && m_iLastScrollIndex >= 0)
        {
            try
            {
                Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
                if(cursor != null && cursor.moveToPosition(m_iLastScrollIndex) == true)
                {
                    lStartDefaultDate = cursor.getLong(2);
                }
            }
            catch(StaleDataException ex)
            {
                Log.e(TAG, "onGoToDate()", ex);
                refreshList(true);
                return;
            }
        }
        
        calStart.setTimeInMillis(lStartDefaultDate);
        
        showDatePickerDialog(calStart.getTimeInMillis(), new BaseActivity.DatePickerDialogCallback()
        {
            @Override
            public void onResult(long lDate)
            {
                if(lDate != 0)
                    onGoToDate(lDate);
            }
            
        });
    }
    /** Extends the date range to include the date plus one month and scrolls to the date once built */
    protected void onGoToDate(long lDate)
    {
        // Only when the date lies before the window is the start moved, to midnight UTC one day
        // before the date. The end moves to the date plus 31 days when that is later than the
        // current end.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Log.d(TAG, "onGoToDate(" + lDate + ")");
        
        // If the date is before we start with, we must adjust it
        if(lDate < m_lStartIntervalDate)
        {
            cal.setTimeInMillis(lDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            m_lStartIntervalDate = cal.getTimeInMillis();
        }
        
        long lDateMonthAhead = lDate + INTERVAL_MILLISECONDS;
        if(lDateMonthAhead > m_lEndIntervalDate)
            m_lEndIntervalDate = lDateMonthAhead;
        
        // The scroll happens in onBuildInternalTableCompleted, once the widened table has been
        // built.
        m_lOnBuildScrollToDate = lDate;
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }
    /**
     * Restores the window and the top row ID written by onSaveInstanceState, copies them into the
     * saved position and sets m_bReloadPosition. onResume then reloads that window and scrolls
     * back to the ID: at once when a cursor exists, otherwise after the rebuild through
     * onBuildInternalTableCompleted.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState != null)
        {
            m_lOnBuildScrollToID = savedInstanceState.getLong("scrollID");
            m_lStartIntervalDate = savedInstanceState.getLong("m_lStartIntervalDate");
            m_lEndIntervalDate   = savedInstanceState.getLong("m_lEndIntervalDate");
            savePosition();
            m_bReloadPosition = true;
            Log.d(TAG, "onRestoreInstanceState() scrollID = " + m_lOnBuildScrollToID);
        }
    }
    /**
     * Stores the ID of the top visible row and the window bounds. Errors while reading the list
     * are logged instead of thrown, and the bundle check still runs after them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
        if(outState != null)
        {
            try
            {
                m_lOnBuildScrollToID = getScrollID();
                outState.putLong("scrollID", getScrollID());
                outState.putLong("m_lStartIntervalDate", m_lStartIntervalDate);
                outState.putLong("m_lEndIntervalDate", m_lEndIntervalDate);
                outState.putInt("m_iLastScrollIndex", m_iLastScrollIndex);
                Log.d(TAG, "onSaveInstanceState() scrollID = " + m_lOnBuildScrollToID);
            }
            catch(Exception ex)
            {
                Log.e(TAG, "onSaveInstanceState()", ex);
            }
        }
        checkSaveInstanceStateBundle(outState);
    }
    /**
     * Uses the flat adapter's cursor, so a flat list adapter must be set.
     */
    protected long getFirstNonPrivateRecordId()
    {
        SimpleCursorAdapter adapter = null;
        Cursor              cursor = null;
        
        adapter = (SimpleCursorAdapter) getListAdapter();
        cursor = adapter.getCursor();
        
        return(getFirstNonPrivateRecordId(cursor));
    }
    /**
     * Returns the ID of the first row whose column 17 is not 1, or 0 when every row is private or
     * the cursor is empty. Example: flags 1, 1, 0 give the third row's ID. With 1, 1, 1,
     * moveToNext fails on the last row, the cursor is after the end, and 0 is returned.
     */
    protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
        long lID = 0;
        
        if(cursor != null && cursor.moveToFirst() == true)
        {
            // Skip over records until you find a non-private or the end of the list
            while(cursor.getInt(17) == 1 && cursor.moveToNext() == true);
            
            // Check if we found a valid record that we can edit
            if(cursor.isAfterLast() != true)
                lID = cursor.getLong(0);
        }
        
        return(lID);
    }
    /**
     * Stores the filter under calendarCategory, which loadCategoryFilter reads back, and rebuilds
     * the current window.
     */
    @Override
    protected void onChangeCategoryFilter(String sCategoryFilter) 
    {
        super.onChangeCategoryFilter(sCategoryFilter);
        
        App.setPrefStr("calendarCategory", sCategoryFilter);

        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);        
    }
    /**
     * Perform a delay on the build internal calendar table. This prevents further delays when data changes have been detected
     * during user input such as typing a search value or during initialization in on resume when multiple calls can occur
     */
    protected void startBuildInternalTableDelayed(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement)
    {
        // A request that arrives while one is waiting is dropped, not merged, so the first
        // caller's range wins. Two calls within 500 ms run only the first.
        if(m_bInitializingInternalTable == false)
        {
            Log.d(TAG, "startBuildInternalTableDelayed()");
            m_bInitializingInternalTable = true;
            m_handler.postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                    startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement);
                }
            }, 500);
        }
        else
        {
            Log.d(TAG, "startBuildInternalTableDelayed() ignored, already initializing internal table");
        }
    }
    /**
     * Saves the group-by choice and its order for the next onCreate, refreshes the row binder,
     * then forces refreshList. That refresh also makes the tree binder read groupByEvents again
     * and rebuilds the ORDER BY.
     */
    @Override
    protected void onGroupBy()
    {        
        super.onGroupBy();
    	
    	Log.d(TAG, "onGroupBy()");
    	App.setPrefLong("groupByEvents", m_lGroupBy);
    	App.setPrefLong("groupByEventsSortOrder", m_lGroupBySortOrder);
    	
    	mEventsViewBinder.refresh();
    	
    	refreshList(true);
    }
    /**
     * Built once and kept in m_cGroupBy. IDs 0 to 3 are the m_lGroupBy values that buildCursor
     * switches on: 1 location, 2 category, 3 alarm.
     */
    @Override
    protected GenericOptionList.GenericOption[] getGroupByOptions()
    {
        if(m_cGroupBy == null)
        {
            ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        
            arrayOptions.add(new GenericOptionList.GenericOption(0, this.getString(R.string.None)));
            arrayOptions.add(new GenericOptionList.GenericOption(1, this.getString(R.string.Location)));
            arrayOptions.add(new GenericOptionList.GenericOption(2, this.getString(R.string.Category)));
            arrayOptions.add(new GenericOptionList.GenericOption(3, this.getString(R.string.alarm)));
            
            GenericOptionList.GenericOption options[] = new GenericOptionList.GenericOption[arrayOptions.size()];
            options = arrayOptions.toArray(options);
            m_cGroupBy = options;
        }
        return(m_cGroupBy);
    }
    /**
     * Reads column 17 of the internal event. A missing database or row counts as not private.
     */
    @Override
    protected boolean isPrivate(long lID)
    {
    	Cursor cursor = null;
    	boolean bPrivate = false;
    	
    	if(App.DB != null)
    		cursor = App.DB.getInternalEvent(lID, true);
    	
    	if(cursor != null)
    	{
    	    bPrivate = cursor.moveToFirst() && cursor.getInt(17) == 1;
    	    cursor.close();
    	}
    	
    	return bPrivate;
    }
    @Override
    protected boolean isPrivate(int iID, long lID)
    {
    	return isPrivate(lID);
    }
    /**
     * When completion codes are supported, the code prompt runs first. Either way the work ends in
     * onComplete(long, String).
     */
    protected void onComplete(long lID)
    {
        if(App.isCompletionCodeSupported())
            onCompleteCodePrompt(lID);
        else
            onComplete(lID, null);
    }
    /**
     * Skips the prompt when column 20 shows the event is already complete, since the toggle will
     * then mark it incomplete. The event is completed only if the dialog is dismissed with OK.
     */
    protected void onCompleteCodePrompt(final long lID)
    {
        Cursor cursor = null;
        
        if(App.DB != null)
            cursor = App.DB.getInternalEvent(lID, true);
        
        boolean bAlreadyCompleted = false;
        if(cursor != null)
        {
            bAlreadyCompleted = cursor.moveToFirst() && cursor.getLong(20) == 1;
            cursor.close();
        }
        
        // Don't prompt for a completion code since this is an un-complete action
        if(bAlreadyCompleted)
            onComplete(lID, null);
        else
        {
            final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if(dlg.isOK())
                        onComplete(lID, dlg.getCompletionCode());
                }
            });
            dlg.show();
        }
    }
    /**
     * Column 1 of an internal event row holds its master event ID. 0 is returned when no row is
     * found.
     */
    protected long getEventIDFromInternalEventID(long lID)
    {
        Cursor cursor = null;
        long lEventID = 0;
        
        if(App.DB != null)
            cursor = App.DB.getInternalEvent(lID, true);
        
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                lEventID = cursor.getLong(1);
            cursor.close();
        }
        return lEventID;
    }
    /**
     * Toggles completion. It reads the master ID, the completed flag and the event type from the
     * internal row, then opens the history dialog (only when marking complete with
     * historyUseCompletionDialog on) or completes the event directly. In the dialog path, OK ends
     * in onCompleteDone and cancel ends in refreshList(false).
     */
    protected void onComplete(long lID, String sCompletionCode)
    {
    	Log.d(TAG, "onComplete(" + lID + ")");
    	
    	Cursor       cursor = null;
    	long         lEventID = 0;
    	boolean      bComplete = false;
		long         lEventType = 0;
    	
    	if(App.DB != null)
    		cursor = App.DB.getInternalEvent(lID, true);
    	    	
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
		       	lEventID    = cursor.getLong(1);
	        	bComplete   = cursor.getLong(20) == 1;
	        	lEventType  = cursor.getLong(10);
			}
			cursor.close();
		}
		
		// Stops only when both IDs are 0 or the database is gone. A row whose master ID is 0 but
		// whose internal ID is not still goes ahead.
		if((lEventID == 0 && lID == 0) || App.DB == null)
			return;
		
		boolean bMarkComplete = !bComplete;
		
		// Show the history dialog when marking complete, if enabled
		if(bMarkComplete && App.getPrefBool("historyUseCompletionDialog"))
		{
		    HistoryMiniDialog.showDialogForEvent(getContext(), lEventID, lID, sCompletionCode, new HistoryMiniDialog.HistoryMiniDialogCompleted()
		    {
		        @Override
		        public void onCompleted(boolean bOK, long lRecordID)
		        {
		            if(bOK)
		                EventsListActivity.this.onCompleteDone();
		            else
		                EventsListActivity.this.refreshList(false);
		        }
		    }, lEventType);
		    return;
		}
		
		App.completeEvent(getContext(), lEventID, lID, bMarkComplete, sCompletionCode);
		onCompleteDone();
    }
    /**
     * Shared ending of both completion paths: a forced refresh, then a report that a record
     * changed.
     */
    private void onCompleteDone()
    {
        Log.d(TAG, "onCompleteDone()");
        refreshList(true);
        onUserChangedRecord(2, 0);
    }
    /**
     * Preselects the option whose ID equals calendarShowCompleted, or -1 when none matches.
     * Choosing an option stores its ID and forces a refresh, and buildCursor reads the new value.
     */
    protected void onShowCompleted()
    {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
        int                                        iSelected = -1;
        long                                       lShowCompleted = App.getPrefLong("calendarShowCompleted");
        
        for(int iIndex = 0; iIndex < arrayOptions.size(); iIndex++)
        {
            if(arrayOptions.get(iIndex).m_lID == lShowCompleted)
                {iSelected = iIndex; break;}
        }
        
        showGenericSelection(arrayOptions, iSelected, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arraySelections, boolean[] arrayChecked, int iCancelButton)
            {
                if(arraySelections != null && arraySelections.size() > 0)
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
                    if(option != null)
                    {
                        App.setPrefLong("calendarShowCompleted", option.m_lID);
                        refreshList(true);
                    }
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }
    
    /**
     * Rebuilds the internal table for the current window. onCloudSyncComplete uses this to reach
     * the scroll date it saved.
     */
    @Override
    protected void onCalendarRefresh()
    {
        super.onCalendarRefresh();
        
        Log.d(TAG, "onCalendarRefresh()");
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }
    
    /**
     * Column 19 of the row at iIndex holds the category list. null is returned when the row is
     * missing.
     */
    @Override
    protected String[] getCategories(int iIndex)
    {
    	Cursor   cursor = getCursor();
    	
    	if(cursor != null && cursor.moveToPosition(iIndex) == true)
    	{
    		return(Categories.categoriesToArray(cursor.getString(19)));
    	}
    	
    	return(null);
    }
    /**
     * Writes the new categories twice: to the master event (column 1 of the row) with modifiedHH,
     * and to the internal rows matched by that master ID with internal_modifiedHH. The first
     * category becomes clxcategory.
     */
    @Override
    protected void onChangeRecordCategories(int iIndex, String[] arrayCategories) 
    {
    	Log.d(TAG, "onChangeRecordCategories()");
    	
        Cursor cursor = getCursor();
        
        ContentValues values = new ContentValues();
        String sCategories = Categories.arrayToCategories(arrayCategories);

        if(cursor != null && cursor.moveToPosition(iIndex) == true)
        {
            long lMasterID = cursor.getLong(1); // Get the MasterID to update the event
            
        	values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
        	values.put("clxcategory", Categories.getFirstCategory(sCategories));
            values.put("modifiedHH", System.currentTimeMillis());
            App.DB.updateEvent(lMasterID, values);
            values.clear();
            
        	values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
        	values.put("clxcategory", Categories.getFirstCategory(sCategories));
            values.put("internal_modifiedHH", System.currentTimeMillis());
            App.DB.updateInternalEventByMasterID(lMasterID, values);
        	
            refreshList(false);
            onUserChangedRecord(2, lMasterID);
        }
    }
    /**
     * In multi-select mode the category goes to all selected records. Otherwise the cursor is
     * requeried and the row at m_iCategoryClickedPosition gets the category added to its
     * normalized list. Master and internal rows are written the same way as in
     * onChangeRecordCategories, and a private category also marks the event private.
     */
    @Override
    protected void onCategoryAdd(String sCategory) 
    {
    	if(isMultiSelectMode() == true)
    	{
    		onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
    		return;
    	}
    	
    	Log.d(TAG, "onCategoryAdd()");
    	
        Cursor cursor = getCursor();
        
        ContentValues values = new ContentValues();
        String sCategoryNew = null;

        if(cursor != null)
        {
            cursor.requery(); // Make sure the cursor reflects the current data
         
    		if(cursor.moveToPosition(m_iCategoryClickedPosition) == true)
    		{
                long lMasterID = cursor.getLong(1); // Get the MasterID to update the event
                
        		sCategoryNew = Categories.getNormalizedCategoryList(Categories.getNormalizedCategoryList(cursor.getString(19)) + sCategory);
            	values.put("multiCategory", sCategoryNew);
            	values.put("clxcategory", Categories.getFirstCategory(sCategoryNew));
                if(isCategoryPrivate(sCategory))
                    values.put("private", 1L);
                values.put("modifiedHH", System.currentTimeMillis());
                App.DB.updateEvent(lMasterID, values);
                values.clear();
                
            	values.put("multiCategory", sCategoryNew);
            	values.put("clxcategory", Categories.getFirstCategory(sCategoryNew));
                values.put("internal_modifiedHH", System.currentTimeMillis());
                App.DB.updateInternalEventByMasterID(lMasterID, values);
	            
	            refreshList(false);
	            onUserChangedRecord(2, lMasterID);
    		}
        }
    }
    /**
     * Takes the first ;-separated entry of column 21 and parses it as a contact ID. An empty entry
     * gives 0.
     */
    @Override
    protected long getContactID(int iIndex)
    {
    	Cursor   cursor = getCursor();
    	
    	String sContactID = null;
    	if(cursor.moveToPosition(iIndex) == true)
    	    sContactID = CL_Tables.getFirstEntryInList(cursor.getString(21), ";");
    	if(sContactID != null && sContactID.length() > 0)
	        return Long.parseLong(sContactID);
    	return(0);
    }
    /**
     * Column 15 of the row is used as the map address. A missing row or empty address does
     * nothing.
     */
    @Override
    protected void onSwipeMap(int iIndex)
    {
    	Cursor  cursor = getCursor();
    	String sAddress = null;

    	if(cursor != null && cursor.moveToPosition(iIndex) == true)
    	{
    		sAddress = cursor.getString(15);
    	}

    	if(sAddress != null && sAddress.length() > 0)
	        launchMap(sAddress);
    }

    /**
     * Returns "" when there is no context row or cursor and null when the position no longer
     * exists. Otherwise it returns the subject, shown as ***** for a private row while masking is
     * on.
     */
    @Override
    protected String getContextMenuSelectionName()
    {
    	Cursor  cursor = getCursor();
    	String sSelectionName = null;
    	
        if(m_iContextRecordPosition < 0 || cursor == null)
        	return("");
        else if(cursor.moveToPosition(m_iContextRecordPosition) == false)
            return(null);
        else
        {
            sSelectionName = cursor.getString(13); // subject
            if(m_bMaskPrivate && cursor.getInt(17) == 1) // Special handling of PRIVATE field
            	sSelectionName = "*****";
        }
        return(sSelectionName);
    }
    /**
     * Search also opens on launch when launchInSearchCalendar is 1.
     */
    @Override
    protected boolean showSearchOnLaunch()
    {
        boolean bRet = super.showSearchOnLaunch();
        
        if(bRet == false && App.getPrefLong("launchInSearchCalendar", 0) == 1)
            bRet = true;
        
        return(bRet);
    }
    /**
     * Returns the day (column 2) of the top visible row, or 0. A stale cursor forces a refresh and
     * still returns 0. onCloudSyncComplete uses it to come back to the same day.
     */
    protected long getScrollDate()
    {
        long     lScrollDate = 0;

        int iTopPos = getListView().getFirstVisiblePosition();        
        if(iTopPos >= 0)
        {
            Cursor cursor = getCursor();
            if(cursor != null)
            {
                try
                {
                    if(cursor.moveToPosition(iTopPos) == true)
                        lScrollDate = cursor.getLong(2);
                }
                catch(StaleDataException ex)
                {
                    Log.d(TAG, "getScrollDate() stale cursor, refreshing");
                    refreshList(true);
                }
            }
        }

        return(lScrollDate);
    }
    /**
     * Returns the ID of the top visible row, used to restore the position after a rebuild. In a
     * short flat list (under 10 rows) whose last row is visible, the last visible row is used
     * instead: 6 rows with positions 2 to 5 visible give row 5's ID. The expandable branch reads
     * column 1 of the child cursor that the base class returns for that group.
     */
    protected long getScrollID()
    {
        long     lID = 0;
        
        if(m_bUseExpandableList)
        {
            int iGroupPosition = getExpandableListView().getFirstVisiblePosition();        
            if(iGroupPosition >= 0)
            {
                Cursor cursor = getCursor(false, iGroupPosition, 0);
                if(cursor != null)
                    lID = cursor.getLong(1);
            }
        }
        else
        {
            int iTopPos = getListView().getFirstVisiblePosition(); 
            if(iTopPos >= 0)
            {
                Cursor cursor = getCursor();
                if(cursor != null)
                {
                    // When the last record is visible in a short list, use the last visible record instead of the first
                    if(getListView().getLastVisiblePosition() == cursor.getCount()-1 && cursor.getCount() < 10)
                        iTopPos = getListView().getLastVisiblePosition();
                    
                    if(cursor.moveToPosition(iTopPos) == true)
                         lID = cursor.getLong(0);
                }
            }
        }
        return(lID);
    }
    /**
     * Builds its own cursor, starts at iStartIndex, skips rows until it reaches the row at the top
     * of the screen, then returns up to iCount spoken lines from subject (13), start (4), end (5)
     * and all-day (6). If no top row ID could be read, lID stays -1 and reading starts at
     * iStartIndex itself. The cursor is closed before returning.
     */
    @Override
    protected ArrayList<String> getTTSForList(int iStartIndex, int iCount)
    {
        if(App.DB == null)
            return(null);
        
        ArrayList<String> arrayResponses = new ArrayList<String>();
        long              lID = -1;
        
        ListView listView = getListView();
        if(listView != null)
        {
            int iTopPos = listView.getFirstVisiblePosition(); 
            if(iTopPos >= 0)
            {
                Cursor cursor = getCursor();
                if(cursor != null && cursor.moveToPosition(iTopPos) == true)
                    lID = cursor.getLong(0);
            }
        }
        
        boolean bDone = lID == -1;
        Cursor  cursor = buildCursor();
        
        if(cursor != null)
        {
            boolean bMore = cursor.moveToPosition(iStartIndex);
            int iIndex = 0;
            while(bMore == true && iIndex < iCount)
            {
                // Skip records until we reach the first visible record
                if(bDone == false)
                {
                    if(cursor.getLong(0) != lID)
                    {
                        bMore = cursor.moveToNext();
                        continue;
                    }
                    bDone = true;
                }
                
                String  sSubject = cursor.getString(13); // subject
                long    lStartUTC = cursor.getLong(4);
                long    lEndUTC   = cursor.getLong(5);
                boolean bAllDay  = (cursor.getInt(6) == 1);
                
                arrayResponses.add(getTTSForEntry(getContext(), sSubject, lStartUTC, lEndUTC, bAllDay));
                iIndex++;
                bMore = cursor.moveToNext();
            }
            
            cursor.close();
        }

        return(arrayResponses);
    }
    /**
     * Joins the subject and the date text with ", ". All-day events are formatted in UTC, others
     * in the default time zone. Example: subject Dentist with date text d gives "Dentist, d"; a
     * null or empty subject gives just d.
     */
    public final static String getTTSForEntry(Context context, String sSubject, long lStartUTC, long lEndUTC, boolean bAllDay)
    {
        TimeZone tzDefault = TimeZone.getDefault();
        String   sDate = null;
        TimeZone tz = tzDefault;
        
        if(bAllDay)
            tz = TimeZone.getTimeZone("UTC");
        
        if(sSubject == null)
            sSubject = "";
        
        sDate = EventViewActivity.getDateTimeString(context, lStartUTC, lEndUTC, bAllDay, tz, true);
        if(sDate.length() > 0)
        {
            if(sSubject.length() > 0)
                sSubject += ", ";
            sSubject += sDate;
        }
        return sSubject;
    }
    /**
     * Defaults to *. A stored name that means all categories is also turned into *, which
     * buildCursor and the count query treat as no filter.
     */
    @Override
    protected void loadCategoryFilter()
    {
        String sCategoryFilter = App.getPrefStr("calendarCategory", "*");

        if(isCategoryNameAllCategories(sCategoryFilter))
        	sCategoryFilter = "*";

        m_sCategoryFilter = sCategoryFilter;
    }
    /**
     * Reads column 17 of the master event with this ID. null is returned when the database or the
     * row is missing.
     */
    @Override
    protected String getNote(long lID)
    {
    	String sNote = null;
    	
    	if(App.DB != null)
    	{
	    	Cursor cursor = App.DB.getEvent(lID);
	    	if(cursor != null)
	    	{
		    	if(cursor.moveToFirst())
		    		sNote = cursor.getString(17);
		    	cursor.close();
	    	}
    	}
    	
    	return(sNote);
    }
    /**
     * Creates the pane instances that tablet-mode view and edit calls switch between.
     */
    @Override
    protected void createTabletModeActivities()
    {
        m_cViewActivity = new EventViewActivity();
        m_cEditActivity = new EventActivity();
        updateTabletModeActivities();
    }
    /** Get the events with a location and a GPS position in the given date range (or all when the range is 0) */
    public static ArrayList<PlacesAutocomplete.PlacesEntry> getNearbyEvents(Context context, long lStartDate, long lEndDate)
    {
        String            sName = null;
        
        if(App.DB == null)
        {
            Log.d(TAG, "getNearbyEvents() failed, invalid DB");
            return(null);
        }
        
        // For each internal event with a location and completed=0, the master event supplies
        // subject (1), address (18), latitude (40) and longitude (39), and only entries with a set
        // position are kept. The label reads "Subject (time)" for today, with Tomorrow or a short
        // date in front for other days; all-day events show the all-day text instead of a time.
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayRet = new ArrayList<PlacesAutocomplete.PlacesEntry>();
        ClxSimpleDateFormat   timeFormat = ClxSimpleDateFormat.getTimeFormat(context);
        Calendar.getInstance();
        
        ArrayList<String> arraySelectionArgs = new ArrayList<String>();
        arraySelectionArgs.add("0"); // completed
        String sSelection;
        // A date filter applies only when both ends are non-zero. MAP_NEARBY_OPTION_ALL gets 0 and
        // 0 from the range helpers, so every located event is returned. For today, start and end
        // are the same midnight, so displayDay must equal it exactly.
        if(lStartDate != 0 && lEndDate != 0)
        {
            arraySelectionArgs.add(Long.toString(lStartDate));
            arraySelectionArgs.add(Long.toString(lEndDate));
            sSelection = "length(location)>0 AND completed=? AND displayDay>=? AND displayDay<=?";
        }
        else
            sSelection = "length(location)>0 AND completed=?";
        
        Cursor cursor = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_ALL, sSelection, 
                arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]), 
                null);
        
        if(cursor != null)
        {
            double            dLat = 0.0;
            double            dLng = 0.0;
            String            sAddress = null;
            
            for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
            {
                long lMasterID = cursor.getLong(1);
                Cursor cursorEvent = App.DB.getEvent(lMasterID);
                if(cursorEvent != null)
                {
                    if(cursorEvent.moveToFirst())
                    {
                        String sSubject = cursorEvent.getString(1);
                        sAddress = cursorEvent.getString(18);
                        dLat     = cursorEvent.getDouble(40);
                        dLng     = cursorEvent.getDouble(39);
                        
                        long lAllDay = cursor.getLong(6);
                        long lDate   = cursor.getLong(4);
                        boolean bAllDay = lAllDay == 1;

                        String sDay;
                        if(App.isToday(lDate, bAllDay) == false)
                            sDay = (App.isTomorrow(lDate, lAllDay == 1) ? context.getString(R.string.Tomorrow) : ClxSimpleDateFormat.getShortDateFormat(context).format(lDate)) + " ";
                        else
                            sDay = "";
                        
                        sName = (sSubject == null ? "" : sSubject) + " (" + (lAllDay == 0 ? sDay + timeFormat.format(lDate) : sDay + context.getString(R.string.all_day)) + ")";
                    }
                    
                    // Only add events that have a valid GPS location
                    if(CL_Tables.isLatLongSet(dLat, dLng))
                    {
                        PlacesAutocomplete.PlacesEntry entry = new PlacesAutocomplete.PlacesEntry();
                        entry.DetailName = sName;
                        entry.DetailFormattedAddress = sAddress;
                        entry.DetailLatitude = dLat;
                        entry.DetailLongitude = dLng;
                        arrayRet.add(entry);
                    }
                    
                    cursorEvent.close();
                }
            }
            
            cursor.close();
        }
        
        return(arrayRet);
    }
    /** Get a list of events that do not have a lat/long but do have an address */
    public static Cursor getFillEventLocationInfoCursor()
    {
        if(App.DB == null)
        {
            Log.d(TAG, "getFillEventLocationInfoCursor() failed, invalid DB");
            return(null);
        }
        
        ArrayList<String> arraySelectionArgs = new ArrayList<String>();
        String sSelection = "";
        
        {
            // Selects master events that have location text and whose two coordinates both equal
            // LATLONG_NOT_SET, passed as strings to the equality test.
            sSelection = "(length(location)>0 AND locLat==?";
            arraySelectionArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
            sSelection += " AND locLong==?";
            arraySelectionArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
            sSelection += ")";
        }
        
        String[] selectionArray = new String[arraySelectionArgs.size()];
        selectionArray = arraySelectionArgs.toArray(selectionArray);
        Cursor cursor = App.DB.getEvents(Events.Fields.FIELDS_ALL, sSelection, selectionArray, null);
        
        return(cursor);
    }
    /** Look up and store the GPS location of events that have a location but no lat/long yet */
    public static void fillEventLocationInfo(Context context, BaseActivity.FillLocationCallback callback)
    {
        // Looks up coordinates for each event from getFillEventLocationInfoCursor, one
        // autocomplete query per address. It stores the first result's position, or
        // LATLONG_INVALID in both columns when nothing usable comes back. The callback can stop
        // the walk between rows by returning false from onProgress, and onComplete receives
        // whether it ran to the end. The calling thread blocks, one-second sleeps included.
        boolean bComplete = true;
        
        if(App.DB == null)
        {
            Log.d(TAG, "fillEventLocationInfo() failed, DB not available");
            return;
        }
        
        Log.d(TAG, "fillEventLocationInfo() START");
        double          dLat = CL_Tables.LATLONG_INVALID;
        double          dLng = CL_Tables.LATLONG_INVALID;
        ContentValues   values = new ContentValues();
        Cursor          cursor = null;
        long            lRecordID = 0;
        String          sAddress = null;

        // Count the queries so they can be throttled
        int iQueryCount = 0;
        int    iTotalCount = 0;
        int    iCurrentCount = 0;
        int    iMapSource = (int)App.getPrefLong("mapSourceMapNearby");

        try
        {
        	 cursor = getFillEventLocationInfoCursor();
        	 if(cursor != null)
        	 {
            	 iCurrentCount = 0;
            	 iTotalCount = cursor.getCount();
            	 for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
    	         {
                    iCurrentCount++;
                    if(callback != null)
                    {
                        bComplete = callback.onProgress(iCurrentCount, iTotalCount);
                        if(bComplete == false)
                            break;
                    }
                    
                    Log.d(TAG, "fillEventLocationInfo() " + iCurrentCount + " of " + iTotalCount);
            	    lRecordID = cursor.getLong(0);
            	    sAddress  = cursor.getString(18);
            	    dLat      = cursor.getDouble(40);
            	    dLng      = cursor.getDouble(39);
    	            
    	            if(sAddress != null && sAddress.length() > 0 && dLng == CL_Tables.LATLONG_NOT_SET && dLat == CL_Tables.LATLONG_NOT_SET)
    	            {
                        // iQueryCount is never reset, so after the first 10 queries every later
                        // query waits one second first; 25 addresses mean 15 pauses.
                        if(iQueryCount >= 10)
                        {
                            Log.d(TAG, "fillEventLocationInfo() at query limit, sleeping for a second (" + iQueryCount + " queries)");
                            // Pause for a second to stay within the query limit
                            Thread.sleep(1000);
                        }
                        iQueryCount++;
            	        
                        ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults = PlacesAutocomplete.getAutocomplete(context, sAddress, true, iMapSource);
                        if(arrayResults != null && arrayResults.size() > 0)
                        {
                            PlacesAutocomplete.PlacesEntry entry = arrayResults.get(0);
                            
                            // Ensure we have valid long/lat values
                            entry.fillDetailsFromTerms(1);
                            // A position of (0,0) counts as missing and leads to a details lookup
                            // before the decision below.
                            if(entry.DetailLongitude == 0 && entry.DetailLatitude == 0)
                                entry.getDetails(context);
                            
                            if(entry.DetailLongitude != 0 || entry.DetailLatitude != 0)
                            {
                                values.clear();
                                values.put("locLong", entry.DetailLongitude);
                                values.put("locLat", entry.DetailLatitude);
                                App.DB.updateEvent(lRecordID, values);
                            }
                            else
                            {
                                Log.d(TAG, "fillEventLocationInfo() unable to fill gps location for address: " + sAddress);
                                values.clear();
                                values.put("locLat", CL_Tables.LATLONG_INVALID);
                                values.put("locLong", CL_Tables.LATLONG_INVALID);
                                App.DB.updateEvent(lRecordID, values);
                            }
                        }
                        else
                        {
                            Log.d(TAG, "fillEventLocationInfo() unable to fill location for address: " + sAddress);
                            values.clear();
                            values.put("locLat", CL_Tables.LATLONG_INVALID);
                            values.put("locLong", CL_Tables.LATLONG_INVALID);
                            App.DB.updateEvent(lRecordID, values);
                        }
    	            }
    	        }
        	 }
        }
        catch(Exception ex)
        {
            // Any failure, including an interrupted sleep, ends the walk. The cursor is still
            // closed and onComplete still runs.
            Log.e(TAG, "fillEventLocationInfo()", ex);
        }
 
        if(cursor != null)
            cursor.close();
        Log.d(TAG, "fillEventLocationInfo() END");
        
        if(callback != null)
            callback.onComplete(bComplete);
    }
    /**
     * Connects the base class's location-fill prompt to this list. It supplies one cursor of
     * events that need coordinates and the nearby-map range options. Filling goes through
     * fillEventLocationInfo followed by a usage update, and once a range is resolved the map opens
     * through onShowMapNearby.
     */
    private boolean checkAndPromptForLocationInfo()
    {
        BaseActivity.CheckAndPromptForLocationFillCallback callback = new BaseActivity.CheckAndPromptForLocationFillCallback()
        {
            @Override
            public Cursor getCursor(int iCursor)
            {
                return(EventsListActivity.getFillEventLocationInfoCursor());
            }

            @Override
            public ArrayList<GenericOptionList.GenericOption> getOptions()
            {
                return EventsListActivity.getMapNearbyOptions(EventsListActivity.this.getContext());
            }

            @Override
            public void onShowMap(long lOptionID, GpsHelper.GpsLocation currentLocation)
            {
                EventsListActivity.getMapNearbyOptionRange(EventsListActivity.this.getContext(), lOptionID, new MapNearbyGetOptionRangeCallback()
                {
                    @Override
                    public void onResults(boolean bOK, long lStartRange, long lEndRange)
                    {
                        EventsListActivity.this.onShowMapNearby(lStartRange, lEndRange);
                    }
                });
            }

            @Override
            public void fillLocationInfo(BaseActivity.FillLocationCallback callback)
            {
                EventsListActivity.fillEventLocationInfo(EventsListActivity.this.getContext(), callback);
                EventsListActivity.this.updatePlacesAPIUsage();
            }

            @Override
            public int getCursorCount()
            {
                return(1);
            }

            @Override public boolean useSourceLocationPrompt(){ return(false); }
        };
        
        return checkAndPromptForLocationInfo(callback);
    }
    /**
     * Without location permission it asks for it and passes a runnable that calls this method
     * again. With permission it goes on to the location-fill prompt.
     */
    protected void onMapNearby()
    {
        if(hasPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) == false)
        {
            requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new Runnable()
            {
                @Override
                public void run()
                {
                    onMapNearby();
                }
            });
            return;
        }
        
        checkAndPromptForLocationInfo();
    }
    /**
     * Shows a short toast when no located events fall in the range; otherwise opens the map with
     * all entries.
     */
    protected void onShowMapNearby(long lStartRange, long lEndRange)
    {
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayEntries = getNearbyEvents(getContext(), lStartRange, lEndRange);
        
        // No events found nearby, alert the user
        if(arrayEntries == null || arrayEntries.size() == 0)
        {
            Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
        }
        else
        {
            showMapLocations(arrayEntries);
        }        
    }
    /**
     * The option IDs are the MAP_NEARBY constants, so a selection can go straight to
     * getMapNearbyOptionRange.
     */
    public static ArrayList<GenericOptionList.GenericOption> getMapNearbyOptions(Context context)
    {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_TODAY,      context.getString(R.string.today)));
        arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_THIS_WEEK,  context.getString(R.string.this_week)));
        arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_ON_DATE,    context.getString(R.string.on_date)));
        arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_DATE_RANGE, context.getString(R.string.date_range)));
        arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_ALL, context.getString(R.string.all)));
        return arrayOptions;
    }
    /**
     * Today gives today's midnight. This week walks back one day at a time to Sunday, then takes
     * its midnight: a Wednesday gives the Sunday before it, and a Sunday gives itself. Other
     * options return 0.
     */
    public static long getMapNearbyOptionStartRange(long lOptionID)
    {
        Calendar cal = Calendar.getInstance();
        
        if(lOptionID == MAP_NEARBY_OPTION_TODAY)
        {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return(cal.getTimeInMillis());
        }
        else if(lOptionID == MAP_NEARBY_OPTION_THIS_WEEK)
        {
            while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return(cal.getTimeInMillis());
        }
        
        return(0);
    }
    /**
     * This week steps one day forward, walks to the next Sunday and steps back one day, so it ends
     * on Saturday at midnight: from a Sunday that is six days later, from a Saturday the same day.
     * Today returns today's midnight, so start and end are equal. Other options return 0.
     */
    public static long getMapNearbyOptionEndRange(long lOptionID)
    {
        Calendar cal = Calendar.getInstance();
        
        if(lOptionID == MAP_NEARBY_OPTION_TODAY)
            return(getMapNearbyOptionStartRange(lOptionID));
        else if(lOptionID == MAP_NEARBY_OPTION_THIS_WEEK)
        {
            cal.add(Calendar.DAY_OF_MONTH, +1);
            while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                cal.add(Calendar.DAY_OF_MONTH, +1);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return(cal.getTimeInMillis());
        }
        
        return(0);
    }
    /**
     * Receives the resolved range. The immediate options pass 0 and 0 for ALL, which
     * getNearbyEvents treats as no date limit.
     */
    public interface MapNearbyGetOptionRangeCallback
    {
        public void onResults(boolean bOK, long lStartRange, long lEndRange);
    }
    /**
     * Today, this week and all answer at once. On-date shows one picker and reports the same
     * midnight as start and end. Date-range shows a second picker preset to the first date and
     * reports the two dates in ascending order. With a null context or callback, or an unknown
     * option, nothing is called.
     */
    public static void getMapNearbyOptionRange(final Context context, final long lOptionID, final MapNearbyGetOptionRangeCallback callback)
    {
        if(callback == null || context == null)
            return;
        else if(lOptionID == MAP_NEARBY_OPTION_TODAY || lOptionID == MAP_NEARBY_OPTION_THIS_WEEK || lOptionID == MAP_NEARBY_OPTION_ALL)
        {
            callback.onResults(true, getMapNearbyOptionStartRange(lOptionID), getMapNearbyOptionEndRange(lOptionID));
        }
        else if(lOptionID == MAP_NEARBY_OPTION_ON_DATE)
        {
            // Use the dialog theme of the activity when available
            int iThemeID = R.style.CLTheme_White_Dialog;
            // Uses the activity's dialog theme when the context is a BaseActivity, and the white
            // dialog theme otherwise.
            if((context instanceof BaseActivity))
                iThemeID = ((BaseActivity)context).getDialogTheme();
            
            ClxDatePickerDialog dlg = new ClxDatePickerDialog(context, iThemeID); 
            Calendar cal = Calendar.getInstance(); // Default to today
            dlg.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
            {
                @Override
                public void onDateSelected(int iDatePickerValuesYear, int iDatePickerValuesMonth, int iDatePickerValuesDay)
                {
                    long lStartRange = 0;

                    // Dates are assumed to be 00:00:00.000 for the time
                    Calendar calTime = Calendar.getInstance();
                    calTime.set(Calendar.YEAR, iDatePickerValuesYear);
                    calTime.set(Calendar.MONTH, iDatePickerValuesMonth);
                    calTime.set(Calendar.DAY_OF_MONTH, iDatePickerValuesDay);
                    calTime.set(Calendar.HOUR_OF_DAY, 0);
                    calTime.set(Calendar.MINUTE, 0);
                    calTime.set(Calendar.SECOND, 0);
                    calTime.set(Calendar.MILLISECOND, 0);
                    lStartRange = calTime.getTimeInMillis();
                    
                    long lEndRange = calTime.getTimeInMillis(); // Start range to end range are same date
                    callback.onResults(true, lStartRange, lEndRange);
                }
            });
            dlg.show();
        }
        else if(lOptionID == MAP_NEARBY_OPTION_DATE_RANGE)
        {
            int iThemeID = R.style.CLTheme_White_Dialog;
            if((context instanceof BaseActivity))
                iThemeID = ((BaseActivity)context).getDialogTheme();
            final int iDialogThemeID = iThemeID;

            Calendar   calTime  = Calendar.getInstance();
            ClxDatePickerDialog dlg = new ClxDatePickerDialog(context, iThemeID); 
            
            // Prompt for the first date option. We default to today since it is listed in the options
            dlg.initialize(calTime.get(Calendar.YEAR), calTime.get(Calendar.MONTH), calTime.get(Calendar.DAY_OF_MONTH));
            dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
            {
                @Override
                public void onDateSelected(int iDatePickerValuesYear, int iDatePickerValuesMonth, int iDatePickerValuesDay)
                {
                    // Dates are assumed to be 00:00:00.000 for the time
                    Calendar calTime1 = Calendar.getInstance();
                    calTime1.set(Calendar.YEAR, iDatePickerValuesYear);
                    calTime1.set(Calendar.MONTH, iDatePickerValuesMonth);
                    calTime1.set(Calendar.DAY_OF_MONTH, iDatePickerValuesDay);
                    calTime1.set(Calendar.HOUR_OF_DAY, 0);
                    calTime1.set(Calendar.MINUTE, 0);
                    calTime1.set(Calendar.SECOND, 0);
                    calTime1.set(Calendar.MILLISECOND, 0);
                    final long lStartRange = calTime1.getTimeInMillis();
                    
                    // Default the end date to the selected start date
                    ClxDatePickerDialog dlg2 = new ClxDatePickerDialog(context, iDialogThemeID); 

                    dlg2.initialize(calTime1.get(Calendar.YEAR), calTime1.get(Calendar.MONTH), calTime1.get(Calendar.DAY_OF_MONTH));
                    dlg2.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
                    {
                        @Override
                        public void onDateSelected(int iDatePickerValuesYear, int iDatePickerValuesMonth, int iDatePickerValuesDay)
                        {
                            // Dates are assumed to be 00:00:00.000 for the time
                            Calendar calTime1 = Calendar.getInstance();
                            calTime1.set(Calendar.YEAR, iDatePickerValuesYear);
                            calTime1.set(Calendar.MONTH, iDatePickerValuesMonth);
                            calTime1.set(Calendar.DAY_OF_MONTH, iDatePickerValuesDay);
                            calTime1.set(Calendar.HOUR_OF_DAY, 0);
                            calTime1.set(Calendar.MINUTE, 0);
                            calTime1.set(Calendar.SECOND, 0);
                            calTime1.set(Calendar.MILLISECOND, 0);
                            // Equal dates take the else branch; the two values are the same, so
                            // the result is unchanged.
                            long lEndRange = calTime1.getTimeInMillis();
                            
                            // Verify the date range was correctly set with the end date larger than the start date, if not, switch them
                            if(lStartRange < lEndRange)
                                callback.onResults(true, lStartRange, lEndRange);
                            else
                                callback.onResults(true, lEndRange, lStartRange);
                        }
                    });
                    dlg2.show();
                }
            });
            dlg.show();
        }
    }
    @Override
    protected boolean isExpandableListView()
    {
        return(m_bUseExpandableList);
    }
    /**
     * Binder for the expandable list. Rows from the four-column group cursor become day headers,
     * and every other row goes to the shared EventsViewBinder.
     */
    protected class EventsTreeViewBinder implements SimpleCursorTreeAdapter.ViewBinder
    {
        protected int     m_iDisplaySize = 2;
        protected Context m_cContext      = null;
        protected EventsViewBinder m_eventsViewBinder = null;
        protected int      m_iStyle = 0;
        protected int      m_iStyleBold = 0;
        protected int      m_iStyleSmall = 0;
        
        protected int      m_iGroupByColumn = 0;
        
        public EventsTreeViewBinder(Context context, EventsViewBinder eventsViewBinder, int iDisplaySize)
        {
            m_cContext = context;
            m_eventsViewBinder = eventsViewBinder;
            setDisplaySize(iDisplaySize);
            updateGroupByColumn();
        }
        /**
         * Display size 1, 2 or 3 selects the business, delightful or type-A text styles; any other
         * value falls back to business. setViewValue uses the small style for group headers only
         * at size 2.
         */
        public void            setDisplaySize(int iDisplaySize)
        {
            m_iDisplaySize = iDisplaySize;
            switch(m_iDisplaySize)
            {
                case 1:
                    m_iStyle      =  R.style.BusinessTheme;
                    m_iStyleBold  =  R.style.BusinessThemeBold;
                    m_iStyleSmall =  R.style.BusinessTheme_Small;
                    break; 
                case 2:
                    m_iStyle      =  R.style.DelightfulTheme;
                    m_iStyleBold  =  R.style.DelightfulThemeBold;
                    m_iStyleSmall =  R.style.DelightfulTheme_Small;
                    break; 
                case 3:
                    m_iStyle      =  R.style.TypeATheme;
                    m_iStyleBold  =  R.style.TypeAThemeBold;
                    m_iStyleSmall =  R.style.TypeATheme_Small;
                    break; 
                default:
                    m_iStyle      =  R.style.BusinessTheme;
                    m_iStyleBold  =  R.style.BusinessThemeBold;
                    m_iStyleSmall =  R.style.BusinessTheme_Small;
            }
        }
        /**
         * Maps the groupByEvents preference to a group column that matches the GROUPCOLUMN
         * constants: 2 (category) to 2, 1 (location) to 3, 3 (alarm) to 4, and anything else to
         * the display day, 1. refresh() runs this again after the preference changes.
         */
        public void updateGroupByColumn()
        {
            long lValue = App.getPrefLong("groupByEvents", 0);
            
            if(lValue == 2)
                m_iGroupByColumn = 2;
            else if(lValue == 1)
                m_iGroupByColumn = 3;
            else if(lValue == 3)
                m_iGroupByColumn = 4;
            else
                m_iGroupByColumn = 1;
        }
        /**
         * When grouping by category, the header gets the category's color, and the no-category
         * name counts as empty. Other modes use the day-header background. The header text then
         * comes from the column picked for the mode: location, or a date formatted by the row
         * binder.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            String sText = null;
            // Group rows come from the 4 column group cursor
            if(cursor.getColumnCount() == 4)
            {
                TextView           textView = (TextView)view;
                ViewGroup parent     = (ViewGroup)view.getParent();
                
                if(m_iGroupByColumn == 2)
                {
                    sText = cursor.getString(2);
                    if(sText != null && sText.equalsIgnoreCase(m_sNoCategoryName))
                        sText = "";
                    int iCategoryColor = getCategoryColor(sText);
                    int iBorderColor = Categories.borderColor(iCategoryColor);
                    if(textView == null)
                    {
                        parent.setBackgroundColor(iBorderColor);
                        parent.setPadding(2, 2, 2, 2);
                    }
                    textView.setBackgroundColor(iCategoryColor);
                }
                else
                {
                    int iBackColor = App.Colors.ColorDayHeaderBackground;
                    // The text color follows how dark the background is, so the header stays
                    // readable on light and dark themes.
                    if(Categories.isColorDark(iBackColor))
                        textView.setTextColor(Color.WHITE);
                    else
                        textView.setTextColor(Color.BLACK);
                    parent.setBackgroundColor(iBackColor);
                }
                
                if(m_iGroupByColumn == 3)
                    sText = cursor.getString(3);
                else if(m_iGroupByColumn == 1)
                    sText = m_eventsViewBinder.getDateString(cursor.getLong(1));
                else if(m_iGroupByColumn == 4)
                    sText = m_eventsViewBinder.getDateString(cursor.getLong(4));
             
                if(sText == null || sText.length() == 0)
                {
                    if(m_iGroupByColumn == 14)
                        sText = getContext().getString(R.string.no_category);
                    else if(m_iGroupByColumn == 15)
                        sText = getContext().getString(R.string.no_location);
                    else if(m_iGroupByColumn == 7)
                        sText = getContext().getString(R.string.msg_no_alarms);
                }
                textView.setText(sText);
                textView.setVisibility(View.VISIBLE);
                
                if(m_iDisplaySize == 2)
                    textView.setTextAppearance(getContext(), m_iStyleSmall);
                else
                    textView.setTextAppearance(getContext(), m_iStyle);
            }
            else
            {
                return(m_eventsViewBinder.setViewValue(view, cursor, columnIndex));
            }
            
            return(true);
        }
        protected Context getContext()
        {
            return(m_cContext);
        }
        protected void refresh()
        {
            updateGroupByColumn();
        }
    }
    /**
     * Flat-list adapter that styles each new row once and tags each bound row with its cursor
     * position.
     */
    protected class EventCursorAdapter extends SimpleCursorAdapter
    {
        protected int             m_iStyle = 0;
        protected int             m_iStyleSmall = 0;
        protected GestureDetector m_gestureDetector = null;
        protected int             m_iPosition = -1;
        protected DisplayMetrics  m_dm = null;
        
        public EventCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
            m_dm = App.getDisplayMetrics(context);
        }
        /**
         * Applies the subject and date text styles, then measures the lines block with no limits
         * and gives the clickable category strip that height. With interface v4 or higher the
         * category line gets a 2 dp left margin instead of that height. A measured height of 0
         * leaves the inflated layout as it is.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = super.newView(context, cursor, parent);
            
            // Setup the style for this record line. This is only done for newly created views
            TextView textView = (TextView)view.findViewById(R.id.event_row_subject);
            textView.setTextAppearance(EventsListActivity.this.getContext(), EventsListActivity.this.getStyle());

            textView = (TextView)view.findViewById(R.id.event_row_date);
            textView.setTextAppearance(EventsListActivity.this.getContext(), EventsListActivity.this.getStyleSmall());
            
            BaseActivity.updateAllFonts((ViewGroup)view);
            
            // Set the height programmatically so the category views match the height of the row lines
            View viewLines = view.findViewById(R.id.LinearLayoutLines); 
            viewLines.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int iHeight = viewLines.getMeasuredHeight();
            if(iHeight > 0)
            {
                view.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height = iHeight;
                
                if(App.useInterfaceV4OrHigher(EventsListActivity.this.getContext()))
                    ((RelativeLayout.LayoutParams)view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams()).leftMargin = (int)(2 * m_dm.density);
                else
                    view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
            }
            return(view);
        }
        /**
         * Stores the cursor position on the row view as an Integer tag. A binding error is logged,
         * so one bad row does not break the list.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            try
            {
                super.bindView(view, context, cursor);
                view.setTag(Integer.valueOf(cursor.getPosition()));
            }
            catch(Exception ex)
            {
                Log.e(TAG, "bindView()", ex);
            }
        }
    }
    /**
     * Plan-plus builds open their own subclass of this list.
     */
    public static Intent getLaunchIntent(Context context)
    {
        if(App.isPlanPlus(context))
            return(new Intent(context, EventsListActivityPlanPlus.class));
        else
            return(new Intent(context, EventsListActivity.class));
    }
    /**
     * Search filters 0 to 3, plus the completed and date-range settings, come from calendar
     * preferences after the database has checked the stored date range. onSearchBarOptionChanged
     * writes the same keys back.
     */
    @Override
    protected BaseActivity.SearchBarOptions getSearchBarOptions()
    {
        BaseActivity.SearchBarOptions options = new BaseActivity.SearchBarOptions(2L, getString(R.string.calendar_search));
        
        options.Filters.add(new BaseActivity.BaseOption(0L, getString(R.string.Search_Subject)));
        options.Filters.add(new BaseActivity.BaseOption(1L, getString(R.string.SearchSubjectAndNotes)));
        options.Filters.add(new BaseActivity.BaseOption(2L, getString(R.string.search_contacts_all_fields)));
        options.Filters.add(new BaseActivity.BaseOption(3L, getString(R.string.search_contacts_all_fields_except_notes)));
        
        options.IncludeDateRange = true;
        options.IncludeCompleted = true;
        options.SelectedFilterValue = App.getPrefLong("calendarSortOptions", 1);
        options.Completed = App.getPrefLong("calendarSearchCompleted") == 1 ? true : false;
        if(App.DB != null)
            App.DB.verifySearchDateRange(2);
        options.StartDateFilter = App.getPrefLong("calendarSearchDateStart");
        options.EndDateFilter   = App.getPrefLong("calendarSearchDateEnd");
        options.UseDateRange = App.getPrefLong("calendarSearchDateUse") == 1 ? true : false;
        
        return(options);
    }
    /**
     * Saves every option under the keys getSearchBarOptions reads and commits the preferences
     * right away.
     */
    @Override
    protected void onSearchBarOptionChanged(BaseActivity.SearchBarOptions options)
    {
        super.onSearchBarOptionChanged(options);
        
        if(options != null)
        {
            App.setPrefLong("calendarSortOptions"      , options.SelectedFilterValue);
            App.setPrefLong("calendarSearchCompleted"  , options.Completed == true ? 1 : 0);
            App.setPrefLong("calendarSearchDateStart"  , options.StartDateFilter);
            App.setPrefLong("calendarSearchDateEnd"    , options.EndDateFilter);
            App.setPrefLong("calendarSearchDateUse"    , options.UseDateRange == true ? 1 : 0);
            
            App.DB.checkCommitPrefs(true);
        }
    }
    /**
     * Complete and send use this class's IDs 100 and 101 and reach onMultiSelectMenuOption. Delete
     * and the two category options use IDs 1 to 3.
     */
    @Override
    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
    	ArrayList<GenericOptionList.GenericOption> array = new ArrayList<GenericOptionList.GenericOption>();
    	
    	array.add(new GenericOptionList.GenericOption(MULTISELECT_COMPLETE, getString(R.string.action_complete), R.drawable.menu_complete));
    	array.add(new GenericOptionList.GenericOption(1, getString(R.string.Delete), R.drawable.menu_delete));
        array.add(new GenericOptionList.GenericOption(2, getString(R.string.AddCategory), R.drawable.menu_category));
        array.add(new GenericOptionList.GenericOption(3, getString(R.string.set_category), R.drawable.menu_category));
        array.add(new GenericOptionList.GenericOption(MULTISELECT_SEND_EVENT, getString(R.string.send_event), R.drawable.send_event));
		
		if(array.size() > 0)
		    return(array.toArray(new GenericOptionList.GenericOption[array.size()]));
		
		return(null);
    }
    
    /**
     * Only complete and send are handled here, after the base class has seen the selection.
     */
    @Override
    protected void onMultiSelectMenuOption(long lOptionSelected, ArrayList<Object> arraySelectedObjectRecordIds)
    {
        super.onMultiSelectMenuOption(lOptionSelected, arraySelectedObjectRecordIds);

        switch((int)lOptionSelected)
        {
            case MULTISELECT_COMPLETE: onMultiSelectComplete(arraySelectedObjectRecordIds); break;
            case MULTISELECT_SEND_EVENT: onMultiSelectSendEvent(arraySelectedObjectRecordIds); break;
        }
    }
    /**
     * Adds the category to each selected event's master record inside transactions of 20. The
     * counter starts at -1, so the 21st record ends the first transaction and opens the next. The
     * third argument is true only for option 3, set category.
     */
    @Override
    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arrayRecordIds, int iOptionSelected)
    {
    	if(App.DB == null)
    		return;
    	
        Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");
        int   	iCounter      = -1;
    	
        ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);

        App.DB.beginTransaction("EventsListActivity.onMultiSelectAddCategory()");
        for(Long lInternalEventID : arrayRecordIdsLong)
        {
            iCounter++;
            if(iCounter >= 20)
            {
                iCounter = 0;
                App.DB.endTransaction();
                App.DB.beginTransaction("EventsListActivity.onMultiSelectAddCategory()");
            }
            
            // Need to switch from internal event ID to master event value to cross-reference to the
            // external event and then change the category
            App.DB.addCategoryToEvent(sCategory, App.DB.getEventIdFromInternalEventId(lInternalEventID.longValue()), iOptionSelected == 3, isCategoryPrivate(sCategory));
        }
        
        App.DB.endTransaction();
        
        enableMultiSelectMode(false);
        refreshList();
    }
    /**
     * Each selected ID is an internal event ID. A recurring event loses only that instance; other
     * events are deleted through their master ID.
     */
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayRecordIds)
    {
    	if(App.DB == null)
    		return;
    	
        Log.d(TAG, "onMultiSelectDeleteConfirmed()");
        ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);
        
        for(Long lInternalEventID : arrayRecordIdsLong)
        {
            // Recurring records delete only this instance, otherwise delete normally
            if(isRecurring(lInternalEventID) == false)
                App.deleteEvent(App.DB.getEventIdFromInternalEventId(lInternalEventID.longValue()), lInternalEventID.longValue(), getContext());
            else
                App.deleteEventInstanceByID(App.DB.getEventIdFromInternalEventId(lInternalEventID.longValue()), lInternalEventID.longValue(), getContext());
        }
        
        enableMultiSelectMode(false);
        refreshList();
    }
    /**
     * A single record toggles through onComplete with no confirmation. Several records first ask
     * for confirmation showing their count, and are then always marked complete.
     */
    protected void onMultiSelectComplete(final ArrayList<Object> arrayRecordIds)
    {
        Log.d(TAG, "onMultiSelectComplete()");
        
        if(arrayRecordIds == null || arrayRecordIds.size() == 0)
            return;
        
        if(arrayRecordIds.size() == 1)
        {
            onComplete(((Long)arrayRecordIds.get(0)).longValue());
            enableMultiSelectMode(false);        
            refreshList();
            return;
        }
        
        String sMessage = Utility.getString(this.getString(R.string.complete_records_confirmation), Integer.toString(arrayRecordIds.size()));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(sMessage);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(App.isCompletionCodeSupported())
                    onMultiSelectCompleteConfirmedCodePrompt(arrayRecordIds);
                else
                    onMultiSelectCompleteConfirmed(arrayRecordIds, null);
            }
        });
        builder.setNegativeButton(R.string.No, null);
        builder.show();            
    }
    /**
     * The records are completed only if the dialog is dismissed with OK.
     */
    protected void onMultiSelectCompleteConfirmedCodePrompt(final ArrayList<Object> arrayRecordIds)
    {
        // Prompt for a completion code
        final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(dlg.isOK())
                    onMultiSelectCompleteConfirmed(arrayRecordIds, dlg.getCompletionCode());
            }
        });
        dlg.show();
    }
    /**
     * Marks every record complete, with no toggling, in transactions of 20. Each internal ID is
     * mapped to its master ID first.
     */
    protected void onMultiSelectCompleteConfirmed(ArrayList<Object> arrayRecordIds, String sCompletionCode)
    {
        if(App.DB == null || arrayRecordIds == null || arrayRecordIds.size() == 0)
            return;

        Log.d(TAG, "onMultiSelectCompleteConfirmed()");
        final int iLotSize = 20;
        int    iCounter = -1;
        ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);
        
        App.DB.beginTransaction("onMultiSelectCompleteConfirmed()");
        
        for(Long lInternalEventID : arrayRecordIdsLong)
        {
            iCounter++;
            if(iCounter >= iLotSize)
            {
                iCounter = 0;
                App.DB.endTransaction();
                App.DB.beginTransaction("onMultiSelectCompleteConfirmed()");
            }
            
            App.completeEvent(getContext(), App.DB.getEventIdFromInternalEventId(lInternalEventID.longValue()), lInternalEventID.longValue(), true, sCompletionCode);
        }
        
        App.DB.endTransaction();
        
        enableMultiSelectMode(false);        
        refreshList();
    }
    /**
     * A single record is sent and multi-select mode ends. Several records are sent together as one
     * list of master IDs.
     */
    protected void onMultiSelectSendEvent(ArrayList<Object> arrayRecordIds)
    {
        Log.d(TAG, "onMultiSelectSendEvent()");
        
        if(App.DB == null || arrayRecordIds == null || arrayRecordIds.size() == 0)
            return;
        
        // Each internal ID is first turned into its master event ID.
        if(arrayRecordIds.size() == 1)
        {
            sendVCal(App.DB.getEventIdFromInternalEventId(((Long)arrayRecordIds.get(0)).longValue()));
            enableMultiSelectMode(false);        
            return;
        }
        
        ArrayList<Long> arrayEventIDs = new ArrayList<Long>();
        
        for(Object id : arrayRecordIds)
        {
            arrayEventIDs.add(App.DB.getEventIdFromInternalEventId(((Long)id).longValue()));
        }
        
        sendVCal(arrayEventIDs);
    }
    
    /**
     * An event counts as recurring when its master row's column 11 holds a non-blank rule.
     */
    protected boolean isRecurring(long lID)
    {
        Cursor cursorEvent = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(lID));
        boolean bRecurring = false;

        if(cursorEvent != null)
        {
            if(cursorEvent.moveToFirst())
            {
                String sRRULE = cursorEvent.getString(11);
                if(sRRULE != null && sRRULE.trim().length() > 0)
                    bRecurring = true;
            }
            cursorEvent.close();
        }
        
        return(bRecurring);        
    }

    /**
     * The day of the top row is captured before the base handling and the rebuild.
     * onBuildInternalTableCompleted then scrolls back to it through m_lOnBuildScrollToDate.
     */
    @Override
    protected void onCloudSyncComplete(int where)
    {
        try
        {
            // On a cloud sync, we want to scroll to the same date as we were viewing after completing the sync
            m_lOnBuildScrollToDate = getScrollDate();

            super.onCloudSyncComplete(where);

            // Call onCalendarRefresh() which restarts building the internal table and start scrolling to the records where we were viewing prior to the sync
            onCalendarRefresh();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onCloudSyncComplete()", ex);
        }
    }
    /**
     * Each widget is compared with the snapshot taken in onResume; widgets whose settings did not
     * change are left alone.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Update the widgets whose settings were changed while on this screen
        if(WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge))
            WidgetTodayLarge.updateWidget(getContext(), false);
        if(WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall))
            WidgetTodaySmall.updateWidget(getContext(), false);
        if(WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge))
            WidgetTasksLarge.updateWidget(getContext());
        if(WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView))
            WidgetMonthView.updateWidget(getContext(), false);
    }
    /**
     * The children of each day group are loaded on demand by querying that day with
     * buildCursor(day).
     */
    protected class EventTreeAdapter extends SimpleCursorTreeAdapter
    {
        public EventTreeAdapter(Context context, Cursor cursor,
                int groupLayout, int groupCollapsedLayout, 
                String[] groupFrom, int[] groupTo,
                int childLayout, int childCollapsedLayout, 
                String[] childFrom, int[] childTo)
        {
            super(context, 
                cursor, 
                groupLayout, groupCollapsedLayout, groupFrom, groupTo, 
                childLayout, childCollapsedLayout, childFrom, childTo);
        }

        /**
         * Column 1 of the group row holds its day. A null group gets no children.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor cursorGroup)
        {
           if(cursorGroup == null)
               return(null);
           long lDisplayDay = cursorGroup.getLong(1);
           
           Cursor cursor = buildCursor(lDisplayDay);
           
           return cursor;
        }
        /**
         * Only child rows lose the in-row day header; group rows use their own header layout.
         */
        @Override
        public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) 
        {
            View viewChild = super.newChildView(context, cursor, isLastChild, parent);
            
            if(isExpandableListView())
            {
                viewChild.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE); // Make this invisible so doesn't take space
                viewChild.findViewById(R.id.LinearLayoutHeaderMain).setPadding(0, 0, 0, 0);
            }
            
            return viewChild;
        }
    }
    /**
     * Presets the picker to the internal event's current day (column 4) when it is known. The
     * event is then moved to midnight of the picked day and the list is refreshed.
     */
    protected void onChangeEventDate(final long lID, final long lEventID)
    {
        Log.d(TAG, "onChangeEventDate()");
        Cursor cursor = null;
        long lCurrentDate  = 0;
        
        if(App.DB != null)
            cursor = App.DB.getInternalEvent(lID, true);
        
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                lCurrentDate = cursor.getLong(4);
            cursor.close();
        }
        
        ClxDatePickerDialog dlg = new ClxDatePickerDialog(getContext(), getDialogTheme());
        if(lCurrentDate != 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lCurrentDate);
            dlg.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dlg.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(int iDatePickerValuesYear, int iDatePickerValuesMonth, int iDatePickerValuesDay)
            {
                // Dates are assumed to be 00:00:00.000 for the time
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, iDatePickerValuesYear);
                cal.set(Calendar.MONTH, iDatePickerValuesMonth);
                cal.set(Calendar.DAY_OF_MONTH, iDatePickerValuesDay);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                
                long lNewDate = cal.getTimeInMillis();
                App.DB.moveEvent(lID, lEventID, lNewDate, true);
                refreshList();
            }
        });
        dlg.show();
    }
    /**
     * Rebuilds the current window once a Wi-Fi sync has finished.
     */
    @Override
    protected void onWifiSyncComplete()
    {
        Log.d(TAG, "onWifiSyncComplete()");
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // When we return to the activity, rebuild the internal events table in case another screen changed it
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);        
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // A touch by the user clears the recent resume/refresh times and the skip flag so that scrolling loads more records again
        if(ev.getAction() == MotionEvent.ACTION_UP)
        {
            m_lLastOnResumeTime = 0;
            m_lLastRefreshTime = 0;
            m_bSkipScrollRetrieval = false;
            Log.d(TAG, "dispatchTouchEvent() ACTION_UP");
        }
        // The event is always passed on, so the flag and timer reset above does not change how the
        // touch itself is handled.
        return super.dispatchTouchEvent(ev);
    }
}
