/*
 * Shows one combined "today" list of events, contacts and tasks, and sends taps, menu commands and
 * multi-select actions to viewing, editing, completing, deleting or recategorizing the records
 * behind the rows. Data flows in two steps: onResume starts an internal-table rebuild, and its
 * completion callback runs buildTodayList, which loads the filtered records into RecordAdapter
 * before the adapter is redrawn. Record types are coded as 1 for contacts, 2 for events and 3 for
 * tasks. On tablets, m_iTabletRecordType and m_lViewRecordId choose which record and which pane
 * object appear on the right. Show, sort and completed choices are stored as preferences; each
 * change rebuilds the list and, when the value differs, refreshes the widgets.
 */
package com.zaldanix.clusbsync.activities.today;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.TodayListActivityPlanPlus;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.WidgetMonthView;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.TodayOptionsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.controls.ClxBitmapDrawable;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Builds on BaseListActivity, whose inherited fields (context record position and id, tablet
 * record type and id, display size, theme, privacy flags) and helpers (multi-select, category
 * filter, cached fields, generic selection dialog) are used throughout. This class supplies the
 * parts that depend on record type.
 */
public class TodayListActivity extends BaseListActivity {
	private static final String TAG = "TodayListActivity";

	/**
	 * The one adapter, created in onCreate. initializeView reattaches it each time it runs, so the
	 * loaded records survive a layout rebuild after a display size change.
	 */
	private RecordAdapter m_adapter=null;
    /**
     * True when the "todayFutureDays" preference is above zero. Event rows then put
     * entry.sRelativeDate in front of their time text. Read in initializeView and again in every
     * onResume.
     */
    private boolean m_bShowDate=false;
    /**
     * Loaded in onResume and true only when the "taskCombineTapZoneCategoryCompletion" preference
     * equals 1. When true, taps on the category strip or the completed-checkbox area open one
     * chooser offering categories or complete, in place of two separate actions.
     */
    private boolean m_bCombineTapZoneCategoryCompletion=true;
    /**
     * Set by onTTSList when speech is asked for before any records are loaded.
     * onBuildInternalTableCompleted then reads the list aloud once and clears the flag, so the
     * request is not lost while the list is still loading.
     */
    private boolean m_bTTSOnLoad=false;
    
    // Variables to handle a second activity showing up on the right side on a tablet
    protected TaskViewActivity m_cTaskViewActivity=null;
    /**
     * These pane objects and their neighbours are created only in tablet mode, in onCreate;
     * otherwise they stay null. getViewActivity and getEditActivity choose among them by
     * m_iTabletRecordType.
     */
    protected TaskActivity m_cTaskEditActivity=null;
    protected EventViewActivity m_cEventViewActivity=null;
    protected EventActivity m_cEventEditActivity=null;
    protected ContactViewActivity m_cContactViewActivity=null;
    protected ContactEditActivity m_cContactEditActivity=null;
    
    /**
     * Snapshots of each widget's settings, taken in onResume. onPause compares them with current
     * values, so a widget is redrawn only when its settings changed while this screen was in
     * front.
     */
    protected ContentValues m_valuesWidgetSettingsTodayLarge=null;
    protected ContentValues m_valuesWidgetSettingsTodaySmall=null;
    protected ContentValues m_valuesWidgetSettingsTasksLarge=null;
    protected ContentValues m_valuesWidgetSettingsMonthView=null;
    
    /**
     * Built lazily from TasksListActivity.getShowOptionsActive on first use and then reused. The
     * index below records which entry the show dialog preselects.
     */
    private GenericOptionList.GenericOption[] m_cShowOptionsActive=null;
    /**
     * Updated by setShowOptionActive to the position of the entry whose id matches the stored
     * preference. If no entry matches, the index keeps its previous value.
     */
    private int m_iSelectedShowOptionsActiveIndex=0;
    /**
     * The entry with id 13 in the active show options. It is a checkbox outside the radio group,
     * and its m_bChecked mirrors m_bShowOptionNoDueDate. It stays null if no entry has that id.
     */
    private GenericOptionList.GenericOption m_cShowOptionNoDueDate=null;
    /**
     * Persisted as "todayShowOptionsNoDueDate". It is compared with the checkbox after the show
     * dialog closes to tell whether the user toggled it.
     */
    private boolean m_bShowOptionNoDueDate=false;
    
    /**
     * Past-due show options, built lazily the same way as the active ones but with no checkbox
     * entry. The selected index below is kept by setShowOptionPastDue.
     */
    private GenericOptionList.GenericOption[] m_cShowOptionsPastDue=null;
    private int m_iSelectedShowOptionsPastDueIndex=0;
    
    /**
     * Read from "calendarShowEmoji" on each resume. It controls whether rows put an emoji in front
     * of the subject and whether a recognized activity type is stripped from the subject.
     */
    private boolean m_bShowEmoji=true;
    
    // Keeps track of the previous priority of each record so that repeated priority changes can keep incrementing
    private Hashtable<Long, Long> m_hashPreviousPriorities = new Hashtable<Long, Long>();
    	    
    /**
     * Return the intent launch intent for this Activity
     * 
     * @param context The Context to use to check the edition
     * @return The intent to launch the Activity
     */
    public static Intent getLaunchIntent(Context context) {
    	// Check to see if we are in Plan+ edition and if so then return the Plan+ Intent helper
    	if (App.isPlanPlus(context)) { 
    		// In the Plan+ edition the launch goes to a separate activity class; every other
    		// edition gets this class.
    		return (new Intent(context, TodayListActivityPlanPlus.class));
    	}
    	
    	return(new Intent(context, TodayListActivity.class));
    }
    
    /**
     * Get the view activity to be shown off to the right for tablets
     */
    protected BaseViewActivity getViewActivity() {
    	// Maps the tablet record type to the matching pane object. For any other type,
    	// m_cViewActivity keeps whatever it last held, so the previous pane is returned. Outside
    	// tablet mode all candidates are null.
    	if (m_iTabletRecordType == 2) {
    		m_cViewActivity = m_cEventViewActivity;
    	} else if (m_iTabletRecordType == 3) {
    		m_cViewActivity = m_cTaskViewActivity;
    	} else if (m_iTabletRecordType == 1) {
    		m_cViewActivity = m_cContactViewActivity;
    	}
    	
    	return(m_cViewActivity);
    }
    
    /**
     * Get the edit activity to be shown off to the right for tablets
     */
    protected BaseEditActivity getEditActivity() {
    	// Same mapping as getViewActivity, but for the edit panes. An unmatched type leaves
    	// m_cEditActivity as it was.
    	if (m_iTabletRecordType == 2) {
    		m_cEditActivity = m_cEventEditActivity;
    	} else if (m_iTabletRecordType == 3) {
    		m_cEditActivity = m_cTaskEditActivity;
    	} else if (m_iTabletRecordType == 1) {
    		m_cEditActivity = m_cContactEditActivity;
    	}
    	
    	return(m_cEditActivity);
    }
    
	/**
	 * Creates the pane objects on tablets, the adapter, and the database connection. The full view
	 * and context menu are set up only when the database opens; auto rollover runs last, once the
	 * view exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Set up for tablet support
	    if (isTabletMode()) {
	    	// The pane objects are plain instances held by this activity, not started activities.
	    	// Each receives this activity's theme id so its views render with the same theme.
	    	m_cTaskViewActivity = new TaskViewActivity();
	    	m_cTaskEditActivity = new TaskActivity();
	    	m_cEventViewActivity = new EventViewActivity();
	    	m_cEventEditActivity = new EventActivity();
	    	m_cContactViewActivity = new ContactViewActivity();
	    	m_cContactEditActivity = new ContactEditActivity();
	    	
	    	m_cTaskViewActivity.m_iThemeID = m_iThemeID;
	    	m_cTaskEditActivity.m_iThemeID = m_iThemeID;
	    	m_cEventViewActivity.m_iThemeID = m_iThemeID;
	    	m_cEventEditActivity.m_iThemeID = m_iThemeID;
	    	m_cContactViewActivity.m_iThemeID = m_iThemeID;
	    	m_cContactEditActivity.m_iThemeID = m_iThemeID;
	    }
	    
	    
        // Must come before setContentView, which initializeView calls below. Android throws if a
        // window feature is requested after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Created before the database check, so the encrypted-database path can still call
        // initializeView, which attaches this adapter to the list.
        m_adapter=new RecordAdapter(this);
        
    	// Try to initialize the database
    	ClSqlDatabase.OpenDatabaseResult iResult=App.initialize(TodayListActivity.this);
        // On failure with encryption enabled, the view is built and the password prompt shown, but
        // the context menu id is not set and auto rollover does not run. Without encryption the
        // activity finishes and shows a toast. In both cases onCreate returns here.
        if (iResult != ClSqlDatabase.OpenDatabaseResult.Success) {
    		// Check to see if they have the database encrypted so that we can prompt them for the password
    		if (ClSqlDatabase.useEncryption(getContext()) == true) {
    			// The view is needed before the password prompt, so the prompt has a screen behind
    			// it.
    			initializeView();
    			verifyEncryptionPassword();
    		} else {
    			// Failed to initialize, close this view
	            finish();

	            Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
	            
    			DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
    		}

    		return;
        }
        
        // Set only on the successful path, before initializeView sets up and registers the context
        // menu.
        m_iContextMenuID = R.menu.today_list_context;
        
        // initializeView reads show options with force, which already builds the list once. The
        // full list arrives later, from the internal-table rebuild that onResume starts.
        initializeView();

        // Typing on the keyboard starts a local search
        this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        // Auto Rollover past due uncompleted tasks that have the "rollover daily" flag set
        TasksListActivity.autoRolloverTasks(getContext());
	}
	
	/**
	 * Builds or rebuilds the whole content view. onCreate calls it, and so does
	 * onChangeDisplaySize when the size changes. It must therefore be safe to run repeatedly: it
	 * sets the content view again, reattaches the same adapter and reloads all option state.
	 */
	protected void initializeView() {
		super.initializeView();

		// Replaces any previous content view, so every view lookup after this finds views from the
		// new layout.
		setContentView(R.layout.base_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 10);

		// Hide the right side of the screen when not in tablet mode
		if (isTabletMode() == false) findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
		
		setListAdapter(m_adapter);
		getListView().setFastScrollEnabled(true);
		m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
	    
		initContextMenu();
		
		// Initialize the show by options
	    m_bShowOptionNoDueDate = App.getPrefBool("todayShowOptionsNoDueDate");
	    // Passing true forces the preference write and a refreshList even when the stored value is
	    // unchanged, so each of these two calls rebuilds the list from the database. Because the
	    // value equals the stored one, neither call updates the widgets.
	    setShowOptionActive(App.getPrefLong("todayShowOptions"), true);
	    // Force also means a stored past-due value of 0 is written back again. The category and
	    // completed reset inside setShowOptionPastDue runs only on a change from a different
	    // value, so it does not fire here.
	    setShowOptionPastDue(App.getPrefLong("todayShowOptionsPastDue"), true);
        
		// Build the sort by options
        getSortByOptions(true);
        getSortByOptions2(true);
        
        // Default 0, so the date prefix stays off unless the preference is positive.
        m_bShowDate = (App.getPrefLong("todayFutureDays", 0) > 0);
        
		// Setup the secondary actions for the list items
		setupListItemContextMenu();
		// The context menu is registered on the left container. onOptions opens it there when no
		// alternate context items exist, and adjustContextMenu then receives a null menuInfo.
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
		
		// Setup the left and right swipe listener
		setupRightLeftSwipeListener();
		
		// Make sure we load up the cache of categories with all of their colors
		initializeCategoryInfoArray();
		// Category info is loaded first, so the filter button and the row color strips have colors
		// available.
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());

		// Setup handling to allow a quick search to be performed by using the alphabetic keys
		initializeFilterEditText(false);
		
	}
	
	/**
	 * Loads the filtered records into the adapter and, in tablet mode, keeps the right pane
	 * pointed at a record that is still listed. It does not redraw; every caller follows it with
	 * resetHeaders and notifyDataSetChanged.
	 */
	private void buildTodayList() {
    	Log.d(TAG, "buildTodayList() START");
    	
    	// Midnight of tomorrow
    	Calendar calTomorrow=Calendar.getInstance();
    	// Computes midnight at the start of tomorrow in the device zone by clearing the time
    	// fields and adding one day; month and year rollover are handled by Calendar.
    	calTomorrow.set(Calendar.HOUR_OF_DAY, 0);
    	calTomorrow.set(Calendar.MINUTE, 0);
    	calTomorrow.set(Calendar.SECOND, 0);
    	calTomorrow.set(Calendar.MILLISECOND, 0);
    	calTomorrow.add(Calendar.DAY_OF_MONTH, 1);
    	    		
		String sFilter=getCategoryFilter();
		String sUserFilter=getFilter();
		// A null category filter is treated as "*", meaning all categories, before the query.
		if (sFilter == null) sFilter="*";
		
		ArrayList<Record> recordList;
		// The first flag is true when private records are not hidden, so private rows are included
		// in that case. The adapter keeps this list as given.
		recordList=Record.getTodayList(getContext(), (m_bHidePrivate == false), false, sFilter, sUserFilter);
		m_adapter.setData(recordList);
    	
		// Verify that we have the correct record displayed on the right side of the screen if in tablet mode
		if (isTabletMode() == true) {
			// If we are not showing a record we need to find one to show
			if (m_lViewRecordId > 0) {
				// An existing pane record is kept only if a row with the same type and id is still
				// present. Type and id are compared together because contacts, events and tasks
				// come from separate content URIs, so their ids can coincide.
				boolean bFound = false;
	        	for (int i=0; i<m_adapter.getCount(); i++) {
	        		Record record = (Record)m_adapter.getItem(i);

	        		// Example: pane showing task 7. An event with id 7 does not match, because its
	        		// type is 2, not 3.
	        		if (record.getType() == m_iTabletRecordType && record.m_lID == m_lViewRecordId) {
	        			bFound = true;
	        			break;
	        		}
	        	}
	        	
	        	// The record is still listed, so the pane selection is left alone and the method
	        	// returns early.
	        	if (bFound == true) {
					Log.d(TAG, "buildTodayList() END");
	        		return;
	        	}
			}
			
			// Use the first record in the list that is not private
			m_lViewRecordId = 0;
			// Otherwise the first non-private row is used. If the list is empty or every row is
			// private, the id stays 0 and m_iTabletRecordType keeps its old value.
			Record record = getFirstNonPrivateRecord();
			if (record != null) {
				m_lViewRecordId = record.m_lID;
				m_iTabletRecordType = record.getType();
			}
		}
		
		// Reached both outside tablet mode and after a new pane record has been chosen.
		Log.d(TAG, "buildTodayList() END");
	}
	
	/**
	 * Called when the activity runs in it's onPause handler
	 */
	protected void onPause() {
		// Each widget is refreshed only if its current settings differ from the snapshot taken in
		// onResume. Settings changed on this screen therefore update only the widgets they affect.
		super.onPause();
		
		// Check to see if the widget needs to be updated
		if (WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge) == true) {
			WidgetTodayLarge.updateWidget(getContext(), false);
		}

		if (WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall) == true) {
			WidgetTodaySmall.updateWidget(getContext(), false);
		}
		
		if (WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge) == true) {
			WidgetTasksLarge.updateWidget(getContext());
		}
		
		if (WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView) == true) {
			WidgetMonthView.updateWidget(getContext(), false);
		}
	}
	
	/**
	 * Called when this Activity is visible to the user for each time it gets focus
	 */
	protected void onResume() {
		// Called on every return to this screen. It reloads categories and preferences and starts
		// the table rebuild whose completion callback fills the list.
		super.onResume();
		
		Log.logIntent(getIntent(), "TodayListActivity.onResume()");
		
	    // Check to see that we have an open database connection. If not, the file may not be created yet or 
	    // may have been deleted and needs to be created
	    if (App.DB == null) return;
	    
		// Reloads the category info map on each resume, so category colors on rows and in the
		// filter reflect current data.
		if (App.DB != null) m_hashCategoryInfo=App.DB.getCategoryListMap();
		
		// Rebuild the cache
		startBuildInternalTable(Record.getMinDate(getContext()).getTimeInMillis(), Record.getMaxDate(getContext()).getTimeInMillis());

		// Stores this class name as the last screen shown, under "lastScreen".
		App.setPrefStr("lastScreen", TodayListActivity.class.getName());
        
        // Only the value 1 enables the combined tap zone; any other stored value, including a
        // missing one, keeps the separate actions.
        long lCombineTapZones=App.getPrefLong("taskCombineTapZoneCategoryCompletion");
        m_bCombineTapZoneCategoryCompletion=(lCombineTapZones == 1);
        
        // Get the Widget settings
        m_valuesWidgetSettingsTodayLarge=WidgetTodayLarge.getWidgetSettings(getContext());
        // These snapshots are the baselines onPause compares against, so they must be taken on
        // every resume.
        m_valuesWidgetSettingsTodaySmall=WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge=WidgetTasksLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsMonthView=WidgetMonthView.getWidgetSettings(getContext());
        
        // Get the show emoji setting
        m_bShowEmoji=App.getPrefBool("calendarShowEmoji");
        
        // Get the show by options
	    m_bShowOptionNoDueDate = App.getPrefBool("todayShowOptionsNoDueDate");
        
        // Re-read on every resume, so a new "todayFutureDays" value takes effect without
        // recreating the activity.
        m_bShowDate = (App.getPrefLong("todayFutureDays", 0) > 0);
	}
	
	// Called after the build internal table thread has completed
    protected void onBuildInternalTableCompleted(int iResult, Object oResult) {
    	// Runs once the rebuild started in onResume or onCalendarRefresh finishes, and is where
    	// fresh data first reaches the adapter.
    	super.onBuildInternalTableCompleted(iResult, oResult);

    	// resetHeaders must run before notifyDataSetChanged. Otherwise the first-row indexes from
    	// the old data would put group headers on the wrong rows.
    	buildTodayList();
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
        
        // Check to see if TTS should be executed
        if (m_bTTSOnLoad == true) {
	        // Speech waits for this point so the list has content. The flag is cleared afterwards
	        // so later reloads do not speak again.
	        onTTSList();
        	m_bTTSOnLoad = false;
        }
    }
	
	/**
	 * Allow the user to change some of the default options
	 */
	public boolean onOptionsItemSelected (MenuItem item) {
		// The superclass result is ignored. The return value comes from onMenuItem alone, which
		// itself tries the superclass first.
		super.onOptionsItemSelected(item);
		
		return(onMenuItem(item.getItemId()));
	}
	
	/**
	 * Called so that the Activity can control the context menu 
	 * 
	 * @param menu The context menu from the R.menu file
	 * @param menuInfo The AdapterContextMenuInfo which will be used
	 */
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		// Adjusts the context menu for the row that was long-pressed and for the record in the
		// tablet pane, showing only the items that apply to its record type.
		super.adjustContextMenu(menu, menuInfo);

		// menuInfo is null when the menu was opened on the left container instead of a list row.
		// That case hides edit, delete and complete below.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
		
		
		// Without a selected record hide the edit, delete and complete items
		if (info != null) {
			// getItem returns null for an out-of-range position, and the visibility changes below
			// are then skipped.
			Record record=(Record)m_adapter.getItem(info.position);
	    	if (record != null) {
	    		// Only task rows can be completed. For tasks the item's title toggles between
	    		// complete and uncomplete according to the task's current state.
	    		if (record.getType() != 3) {
	    			menu.findItem(R.id.item_menu_complete).setVisible(false);
	    		} else {
	    			Record.Task task=(Record.Task)record;
	    			if (task.bCompleted == true) {
	    				menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
	    			} else {
	    				menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
	    			}
	    		}
	    	}
		} else {
    		// With no selected row, the record actions make no sense, so they are hidden.
    		menu.findItem(R.id.item_menu_edit).setVisible(false);
    		menu.findItem(R.id.item_menu_delete).setVisible(false);
    		menu.findItem(R.id.item_menu_complete).setVisible(false);
		}
		
		// Decide which record specific items to show for the record shown on the tablet's right side
		boolean bSendEvent=false;
		// All four flags stay false outside tablet mode, or when the pane is not showing a record,
		// so every pane-specific item below is hidden.
		boolean bSendTask=false;
		boolean bSendContact=false;
		boolean bPhones=false;
		// Pane items follow the pane record's type, not the long-pressed row.
		if (isTabletMode() == true && isTabletModeOnViewRecord() == true) {
			if (m_iTabletRecordType == 3) {
				bSendTask=true;
			} else if (m_iTabletRecordType == 2) {
				bSendEvent=true;
			} else if (m_iTabletRecordType == 1) {
				// A contact in the edit pane offers phones and merge. A contact in the view pane
				// offers send, shortcut and add-linked-record items.
				if (isTabletModeOnEditRecord() == true) {
					bPhones=true;
				} else {
					bSendContact=true;
				}
			}
		}
		
		// Each group of items is shown or hidden by one flag. Example: an event in the view pane
		// shows send event and calendar shortcut and hides the task, contact and phone items.
		menu.findItem(R.id.item_menu_send_event).setVisible(bSendEvent);
		menu.findItem(R.id.item_menu_createshortcut_calendar).setVisible(bSendEvent);
		
		menu.findItem(R.id.item_menu_send_task).setVisible(bSendTask);
		menu.findItem(R.id.item_menu_createshortcut_task).setVisible(bSendTask);
		menu.findItem(R.id.item_menu_rollover2).setVisible(bSendTask);
		
		menu.findItem(R.id.item_menu_add_event).setVisible(bSendContact);
		menu.findItem(R.id.item_menu_add_task).setVisible(bSendContact);
		menu.findItem(R.id.item_menu_add_memo).setVisible(bSendContact);
		menu.findItem(R.id.item_menu_add_journal).setVisible(bSendContact);
		
		menu.findItem(R.id.item_menu_send_contact).setVisible(bSendContact);
		menu.findItem(R.id.item_menu_createshortcut_contact).setVisible(bSendContact);
		
		menu.findItem(R.id.item_menu_showphones).setVisible(bPhones);
		menu.findItem(R.id.item_menu_merge).setVisible(bPhones);
		
		// Read-aloud for the pane record appears only when one of the send flags is set, that is,
		// for any viewed record except a contact in the edit pane.
		menu.findItem(R.id.item_menu_tts_record).setVisible((bSendContact || bSendEvent || bSendTask));
		
		// Let the task view on the right side adjust the menu as well
		if (isTabletMode() == true && isTabletModeOnViewRecord() == true) {
			// Of the three pane types, only the task view pane is given the chance to adjust the
			// menu further.
			if (m_iTabletRecordType == 3) {
				getViewActivity().adjustContextMenu(menu, menuInfo);
			}
		}
	}
	
	/**
	 * Shared cleanup after a delete. On tablets it clears the pane id so buildTodayList picks the
	 * first non-private record, leaves multi-select, rebuilds the list, then shows that record in
	 * the pane.
	 */
	private void onRecordDeleted() {
		if (isTabletMode() == true) {
			// Clearing the id before refreshList is what makes buildTodayList choose a new pane
			// record, instead of looking for the deleted one.
			m_lViewRecordId=0;
		}
		
		if (isMultiSelectMode() == true) {
			enableMultiSelectMode(false);
		}
		
		// Rebuilds synchronously, so the pane shows a record from the new list.
		refreshList(false);

		if (isTabletMode() == true) {
			showTabletViewRecord(m_lViewRecordId);
		}
	}
	
	/**
	 * The position comes in as a long and is narrowed to int for the adapter. Each record type
	 * uses its own confirm helper, and the callbacks run after the user answers.
	 */
	protected void onDelete(long iContextRecordPosition) {
		super.onDelete(iContextRecordPosition);
	    
        // Captured as final so the callbacks can use them. They keep referring to this record even
        // if the list is rebuilt while the dialog is open.
        final Record entry=(Record)m_adapter.getItem((int)iContextRecordPosition);
	    final String sName=entry.sName;
	    
	    // Tasks, events and contacts are deleted through separate App helpers; a row of any other
	    // type does nothing.
	    if (entry.getType() == 3) {
	    	App.deleteTaskConfirm(entry.m_lID, getContext(), new DejaLink.GenericCallback() {
				@Override
				public void onComplete(int iResult) {
					onUserDeletedRecord(3, entry.m_lID);
					onRecordDeleted();
				}
	    	}, m_iThemeID);
	    } else if (entry.getType() == 2) {
	    	// For events, the callback receives the dialog button that was pressed.
	    	App.deleteEventConfirm(entry.m_lID, TodayListActivity.this, new DejaLink.GenericCallback() {
				@Override
				public void onComplete(int iResult) {
					// Only the positive button clears the pane selection at this point. The list
					// is refreshed and the pane reshown for any button.
					if (iResult == DialogInterface.BUTTON_POSITIVE) {
						if (isTabletMode() == true) {
							m_lViewRecordId=0;
						}
					}
					
					refreshList(false);

					if (isTabletMode() == true) {
						showTabletViewRecord(m_lViewRecordId);
					}
					
					// The master record notification and the shared cleanup run for every button
					// this callback receives.
					onUserDeletedRecord(2, entry.m_lID);
					onRecordDeleted();
				}
	    	}, m_iThemeID);
	    } else if (entry.getType() == 1) {
	    	App.deleteContactConfirm(getContext(), entry.m_lID, new DejaLink.GenericCallback() {
				@Override
				public void onComplete(int iResult) {
					onUserDeletedRecord(1, entry.m_lID);
					onRecordDeleted();
				}
	    	});
	    }
	    
	}
	
	/**
	 * Opens a record only when the superclass reports the view as handled, and returns that result
	 * unchanged.
	 */
	protected boolean onView(int iContextRecordPosition, long iContextRecordID) {
		boolean bHandled=super.onView(iContextRecordPosition, iContextRecordID);

		// When the superclass declines, nothing is opened and false is returned.
		if (bHandled == true) {
			if (isTabletMode() == true) {
				// Tablet mode records the tapped row as the context record, because the pane and
				// later menu commands refer to it.
				m_lContextRecordID=iContextRecordID;
				m_iContextRecordPosition=iContextRecordPosition;
			}
			
			Intent intent = null;
			Record record = (Record)m_adapter.getItem(iContextRecordPosition);
			if (record != null) {
				// Set even outside tablet mode, because it chooses the activity class below and
				// the layout ids in getViewLayoutId and getEditLayoutId.
				m_iTabletRecordType = record.getType();
				
				if (isTabletMode() == true) {
					// On tablets the record opens in the right pane and no intent is built.
					showTabletViewRecord(record.m_lID);
				} else {
					// On phones each type opens its view activity with the record id appended to
					// that type's content URI. Example: task 42 becomes Tasks.CONTENT_URI/42.
					switch (m_iTabletRecordType) {
					case 1:
						intent = new Intent(getContext(), ContactViewActivity.class);
					    intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(record.m_lID)));
						break;
					case 2:
						intent = new Intent(getContext(), EventViewActivity.class);
					    intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(record.m_lID)));
						break;
					case 3:
						intent = new Intent(getContext(), TaskViewActivity.class);
					    intent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(record.m_lID)));
						break;
					}
				}
		    	
		    	if (intent != null) {
		    		intent.setAction(Intent.ACTION_VIEW);
	    			// ACTIVITY_VIEWRECORD makes onActivityResult rebuild the list when the viewer
	    			// closes, so changes made there appear.
	    			this.startActivityForResult(intent, ACTIVITY_VIEWRECORD);
		    	}
			}
		}
		
		return(bHandled);
	}
	
	/**
	 * Opens the edit screen or tablet edit pane for a row, only when the superclass reports it
	 * handled. Extras in cBundle are passed to the phone edit activity and to the tablet pane.
	 */
	protected boolean onEdit(int iContextRecordPosition, long iContextRecordID, Bundle cBundle) {
		boolean bHandled=super.onEdit(iContextRecordPosition, iContextRecordID, cBundle);

		if (bHandled == true) {
			// A negative context position means none is set, so the arguments are adopted.
			// Otherwise the existing context position wins over the passed position.
			if (m_iContextRecordPosition < 0) {
				m_iContextRecordPosition=iContextRecordPosition;
				m_lContextRecordID=iContextRecordID;
			}
			
			// The record comes from the context position, which may differ from
			// iContextRecordPosition when one was already set.
			Record record=(Record)m_adapter.getItem(m_iContextRecordPosition);
			Intent intent=null;
			if (record != null) {
				m_iTabletRecordType = record.getType();
				
				if (isTabletMode() == true) {
					// An id of 0 keeps the pane's current record id, so editing applies to
					// whatever the pane shows.
					if (iContextRecordID != 0) {
						m_lViewRecordId = iContextRecordID;
					}
					
					showTabletEditRecord(m_lViewRecordId, cBundle);
				} else {
					// Events build their URI with a string path and tasks and contacts with
					// ContentUris.withAppendedId. Both put the id as the last path segment.
					if (m_iTabletRecordType == 2) {
						intent=new Intent(this, EventActivity.class);
						intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(record.m_lID)));
					} else if (m_iTabletRecordType == 3) {
				        // The variable is named for tasks but holds the contact URI in the contact
				        // branch below.
				        Uri taskUri = ContentUris.withAppendedId(Tasks.CONTENT_URI, record.m_lID);
						intent=new Intent(this, TaskActivity.class);
						intent.setData(taskUri);
					} else if (m_iTabletRecordType == 1) {
				        Uri taskUri = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, record.m_lID);
						intent=new Intent(this, ContactEditActivity.class);
						intent.setData(taskUri);
					}
					
					if (intent != null) {
				    	intent.setAction(Intent.ACTION_EDIT);
				    	
						// Extras from the caller are copied into the intent only when a bundle was
						// given.
						if (cBundle != null) {
							intent.putExtras(cBundle);
						}
						
						startActivityForResult(intent, ACTIVITY_EDITRECORD);
					}
				}
			}
		}
		
		return(bHandled);
	}
	
    /**
     * Handles the commands specific to this screen after the superclass declines them. Any
     * exception in a command is logged and makes the command count as unhandled.
     */
    public boolean onMenuItem(int iCommandID) {
		// Read before the superclass handles the command, so the value used below is the one
		// current when the command arrived.
		int iContextRecordPosition=m_iContextRecordPosition;
    	
    	// Returns true at once if the superclass handled the command; the switch below runs only
    	// when it did not.
    	boolean bHandled=super.onMenuItem(iCommandID);
		if (bHandled == false) {
    		bHandled=true;
	    	switch (iCommandID) {
	    	// Completion is offered only on task rows. The cast throws for any other row type, and
	    	// the catch then logs and returns unhandled.
	    	case R.id.item_menu_complete:
	    		try {
	    			 // The new state is the opposite of the current one: an open task is
	    			 // completed, a completed one is reopened.
	    			 Record.Task task=(Record.Task)m_adapter.getItem(iContextRecordPosition);
	    			 if (task != null) {
	    				 onComplete(task.m_lID, (task.bCompleted == false));
	    			 }
	    		} catch(Exception ex) {Log.e(TAG, "onMenuItem()", ex); bHandled=false;}
    			break;
	    	case R.id.item_menu_map_nearby:
	    		try {
	    			onMapNearby();
	    		} catch(Exception ex) {Log.e(TAG, "onMenuItem()", ex); bHandled=false;}
	    		break;
	    	case R.id.item_menu_rollover:
	    		try {
	    			onRollover();
	    		} catch(Exception ex) {Log.e(TAG, "onMenuItem()", ex); bHandled=false;}
	    		break;
	    	case R.id.item_menu_show:
	    		try {
	    			onShowTasksActive();
	    		} catch (Exception e) {Log.e(TAG, "onMenuItem()", e); bHandled=false;}
	    		break;
	    	case R.id.item_menu_show2:
	    		try {
	    			onShowTasksPastDue();
	    		} catch (Exception e) {Log.e(TAG, "onMenuItem()", e); bHandled=false;}
	    		break;
	    	case R.id.item_menu_show_completed:
	    		try {
	    			onShowCompleted();
	    		} catch (Exception e) {Log.e(TAG, "onMenuItem()", e); bHandled=false;}
	    		break;
	    	default:
	    		bHandled=false;
	    		break;
	    	}
		}
		
	    return(bHandled);
	}
    
    /**
     * When completion codes are supported, the user is first asked for a code. Otherwise the
     * three-argument overload runs at once with a null code.
     */
    protected void onComplete(final long lID, boolean bComplete) {
    	if (App.isCompletionCodeSupported() == true) {
    		onCompleteCodePrompt(lID, bComplete);
    	} else {
    		onComplete(lID, bComplete, null);
    	}
    }
    
    /**
     * The dialog is final so the dismiss listener can read its result.
     */
    protected void onCompleteCodePrompt(final long lID, final boolean bComplete) {
    	final CompletionCodeDialog dlg=new CompletionCodeDialog(getContext());
    	
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Completion goes ahead only if the dialog closed with OK. Any other dismissal
				// leaves the task unchanged.
				if (dlg.isOK() == true) {
					onComplete(lID, bComplete, dlg.getCompletionCode());
				}
			}

        });
            	
    	dlg.show();
    }
    
    /**
     * Returns without action when no database is open.
     */
    protected void onComplete(final long lID, final boolean bComplete, final String sCompletionCode) {
    	if (App.DB == null) return;
    	
    	// Only completing, not uncompleting, with "historyUseCompletionDialog" on shows
    	// HistoryMiniDialog. App.completeTask is not called on that path in this class.
    	if (bComplete == true && App.getPrefBool("historyUseCompletionDialog") == true) {
    		HistoryMiniDialog.showDialogForTask(getContext(), lID, sCompletionCode, new HistoryMiniDialog.HistoryMiniDialogCompleted() {
				@Override
				public void onCompleted(boolean bResult, long iHistoryID) {
					if (bResult == true) {
						onCompleteDone(lID, bComplete);
					} else {
						// On a cancelled history dialog the list is still refreshed. Rebinding
						// from stored data puts a checkbox the user tapped in the row back in step
						// with the task.
						refreshList(false);
					}
				}
    		});
    	} else {
	    	// Direct path: the task state is stored first, then the list refreshes and observers
	    	// are notified.
	    	App.completeTask(getContext(), lID, bComplete, sCompletionCode);
			onCompleteDone(lID, bComplete);
    	}
    }
    
    /**
     * Shared after-completion step. It refreshes, notifies the record change as type 3, and on
     * completion shows the text App.getCompletedTaskString builds for the task.
     */
    protected void onCompleteDone(long lID, boolean bComplete) {
		refreshList(false);
		
		onUserChangedRecord(3, lID);
		
		// No toast is shown when a task is reopened.
		if (bComplete == true) {
		    Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lID), Toast.LENGTH_SHORT).show();
		}
    }
    
	/**
	 * Rebuilds adapter data synchronously through buildTodayList, then resets the header positions
	 * and redraws. It does not start an internal-table rebuild.
	 */
	protected void refreshList(boolean bReload) {
		buildTodayList();
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Refresh the current list view
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three request codes refresh the list, so records added, edited or changed while
		// viewing appear. Other request codes are left to the superclass.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ACTIVITY_EDITRECORD: {
				refreshList(false);
				break;
			}
			
			case ACTIVITY_VIEWRECORD: {
				refreshList(false);
				break;
			}

			case ACTIVITY_ADDRECORD: {
				refreshList(false);
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the layout and the adapter text styles only when the display size really changed.
	 */
	protected void onChangeDisplaySize(int iDisplaySizeID) {
		// Captured before super updates m_iDisplaySizeID, because afterwards the two ids could no
		// longer be compared.
		int iDisplaySizeIDOld=m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iDisplaySizeID);
		
		// initializeView inflates a new content view. updateStyle then reloads the style ids from
		// the stored display size, so rows rebind with the new text sizes.
		if (iDisplaySizeIDOld != iDisplaySizeID) {
			initializeView();
			
			m_adapter.resetHeaders();
			m_adapter.updateStyle();
	        m_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * This is to allow the base class to determine if an item is marked as private
	 */
	protected boolean isPrivate(int iPosition) {
		// The base class calls this per position. A position with no record makes getItem return
		// null, and the field read then throws.
		Record record=(Record)m_adapter.getItem(iPosition);
		return(record.bPrivate);
	}
	
	/**
	 * Called when the user chooses to show private records.
	 */
	protected void onShowPrivate() {
		// The superclass changes the privacy flags first; the list is then rebuilt so rows appear
		// or disappear under the new setting.
		super.onShowPrivate();
		
		buildTodayList();
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Show the Today options screen, or the context menu when there are no alternate context items
	 */
	public void onOptions() {
		// With alternate context items present, the full Today options screen opens. Otherwise the
		// context menu opens on the left container with a null menuInfo.
		super.onOptions();

		if (m_arrayAlternateContextItems != null) startActivity(new Intent(getContext(), TodayOptionsActivity.class));
		else openContextMenu(findViewById(R.id.LinearLayoutLeft)); 
	}
	
	/**
	 * Chooses the tablet view pane layout from the record type; any type other than 1, 2 or 3
	 * gives -1.
	 */
	protected int getViewLayoutId() {
		if (m_iTabletRecordType == 3) {
			return(R.layout.task_view);
		} else if (m_iTabletRecordType == 2) {
			return(R.layout.event_view);
		} else if (m_iTabletRecordType == 1) {
			return(R.layout.contact_view);
		} else {
			return(-1);
		}
	}

	/**
	 * Same type mapping for the tablet edit pane layout, with -1 for an unknown type.
	 */
	protected int getEditLayoutId() {
		if (m_iTabletRecordType == 3) {
			return(R.layout.task);
		} else if (m_iTabletRecordType == 2) {
			return(R.layout.event);
		} else if (m_iTabletRecordType == 1) {
			return(R.layout.contact_edit);
		} else {
			return(-1);
		}
	}
	
	/**
	 * Linear scan from the top. Example: rows [private task, event, contact] give the event. An
	 * empty list or one with only private rows gives null.
	 */
	protected Record getFirstNonPrivateRecord() {
		Record record=null;
    	int iRecords=m_adapter.getCount();
    	boolean bFoundValidRecord=false;
    	
    	for (int i=0; i<iRecords; i++) {
    		record=(Record)m_adapter.getItem(i);
    		
    		// The loop variable is left on the matching row when the loop breaks, which is why it
    		// is returned after the loop.
    		if (record.bPrivate == false) {
    			bFoundValidRecord = true;
    			break;
    		}
    	}
    	
    	// Without this check, a list of only private rows would return its last row.
    	if (bFoundValidRecord == false) {
    		return(null);
    	}
    	
    	return(record);
	}
	
	// Adjusts the items in the alternate context menu before it is shown to update their current selections
	protected void adjustAlternateContextMenu() {
		// Refreshes the selection text of the alternate context items before they are shown, so
		// each displays the current choice.
		super.adjustAlternateContextMenu();

		// Nothing to adjust when the items are missing or empty.
		if (m_arrayAlternateContextItems == null) return;
		if (m_arrayAlternateContextItems.size() == 0) return;
		
		for (int i=0; i<m_arrayAlternateContextItems.size(); i++) {
			GenericOptionList.GenericOption option = m_arrayAlternateContextItems.get(i);
			if (option == null) continue;
			
			// Entries whose id equals one of these three constants receive the label of the
			// selected active show option, the selected past-due show option, or the current
			// show-completed description.
			if (option.m_lID == 2131429144L) {
				option.m_sSelection = getSelectedShowByOptionActive().m_sLabel;
			} else if (option.m_lID == 2131429145L) {
				option.m_sSelection = getSelectedShowByOptionPastDue().m_sLabel;
			} else if (option.m_lID == 2131429146L) {
				option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "todayShowCompleted"));
			}
		}
	}
	
	/**
	 * 
	 * Overridden methods showing how to implement changing categories for a record
	 * 
	 */

	protected String[]getCategories(int iPosition) {
		// Returns the row's categories as an array, or null for a position with no record.
		Record record = (Record)getListAdapter().getItem(iPosition);
		if (record != null) {
			return(Categories.categoriesToArray(record.sCategory));
		}
		
		return(null);
	}
	
	/**
	 * Replaces a row's categories. multiCategory receives the normalized full list and clxcategory
	 * the first category. The list is rebuilt afterwards, and nothing happens for a position with
	 * no record.
	 */
	protected void onChangeRecordCategories(int iPosition, String[] sCategories) {
		Record record = (Record)getListAdapter().getItem(iPosition);
		ContentValues values=new ContentValues();
		String sCategory=Categories.arrayToCategories(sCategories);
		long lID=0;
		
		if (record != null) {
			lID=record.m_lID;
    		// Both category fields come from the same joined string, so they stay consistent with
    		// each other.
    		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
    		values.put("clxcategory", Categories.getFirstCategory(sCategory));
        	values.put("modifiedHH", System.currentTimeMillis());
    		
        	if (record.getType() == 1) {
	        	App.DB.updateContact(lID, values);
	        	onUserChangedRecord(1, lID);
        	} else if (record.getType() == 2) {
        		// Event rows carry an internal event id. The master event id is looked up, the
        		// master is updated, and then every internal row of that master gets the same
        		// values.
        		long lEventID=App.DB.getEventIdFromInternalEventId(lID);
    			App.DB.updateEvent(lEventID, values);
    			
    			// Cleared because the internal rows take internal_modifiedHH instead of
    			// modifiedHH; reusing the values without clearing would send both fields.
    			values.clear();
        		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
        		values.put("clxcategory", Categories.getFirstCategory(sCategory));
            	values.put("internal_modifiedHH", System.currentTimeMillis());
    			App.DB.updateInternalEventByMasterID(lEventID, values);
    			onUserChangedRecord(2, lEventID);
        	} else if (record.getType() == 3) {
        		App.DB.updateTask(lID, values);
        		onUserChangedRecord(3, lID);
        	}
        	
        	refreshList(false);
    	}

	}
	
	/**
	 * Called to add a category to the clicked record. In multi-select mode the category is added to all of the selected records.
	 * @param sCategory The category to be added
	 */
	protected void onCategoryAdd(String sCategory) {
		// Adds a category without removing existing ones. In multi-select mode every selected row
		// is handled in one batch; otherwise only the row whose category area was tapped.
		if (isMultiSelectMode() == true) {
			onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
		} else {
			Record record = (Record)getListAdapter().getItem(m_iCategoryClickedPosition);
			ContentValues values=new ContentValues();
			String sCategories;
			long lID=0;
			
			if (record != null) {
				lID=record.m_lID;
				// The existing list is normalized, the new category appended, and the result
				// normalized again. That combined string drives both category fields.
				sCategories=Categories.getNormalizedCategoryList(Categories.getNormalizedCategoryList(record.sCategory) + sCategory);
	    		values.put("multiCategory", sCategories);
	    		values.put("clxcategory", Categories.getFirstCategory(sCategories));
	    		
	    		// Adding a private category also marks the record private, by storing private as
	    		// 1.
	    		if (isCategoryPrivate(sCategory) == true) {
	        		values.put("private", 1L);
	    		}

	        	values.put("modifiedHH", System.currentTimeMillis());
	    		
	        	if (record.getType() == 1) {
		        	App.DB.updateContact(lID, values);
		        	onUserChangedRecord(1, lID);
	        	} else if (record.getType() == 2) {
	        		// Same master and internal event split as in onChangeRecordCategories. The
	        		// private flag is repeated because the values were cleared.
	        		long lEventID=App.DB.getEventIdFromInternalEventId(lID);
        			App.DB.updateEvent(lEventID, values);
        			
        			values.clear();
		    		values.put("multiCategory", sCategories);
		    		values.put("clxcategory", Categories.getFirstCategory(sCategories));
		    		
		    		if (isCategoryPrivate(sCategory) == true) {
		        		values.put("private", 1L);
		    		}
		    		
		        	values.put("internal_modifiedHH", System.currentTimeMillis());
        			App.DB.updateInternalEventByMasterID(lEventID, values);
        			onUserChangedRecord(2, lEventID);
	        	} else if (record.getType() == 3) {
	        		App.DB.updateTask(lID, values);
	        		onUserChangedRecord(3, lID);
	        	}
	        	
	        	refreshList(false);
        	}
		}
	}

	// Get the contact id for this record
	protected long getContactID(int iPosition) {
		// Returns the first id from the row's ";"-separated contact list, or 0 when the list is
		// missing, empty or its first entry is empty. Long.parseLong throws on a non-numeric
		// entry.
		long lContactID=0;
		
		Record record = (Record)m_adapter.getItem(iPosition);
		// A null or empty contact list is checked first, so a record without contacts returns 0
		// without parsing.
		if (record.sContactIds != null && record.sContactIds.length() > 0) {
			String sID = CL_Tables.getFirstEntryInList(record.sContactIds, ";");
			if (sID != null && sID.length() > 0) {
				lContactID = Long.parseLong(sID);
			}
		}
		
		return(lContactID);
	}

	// Display an address on the map
	protected void onSwipeMap(int iContextRecordPosition) {
		// The map opens only for an existing row with a non-empty location.
		Record record=(Record)m_adapter.getItem(iContextRecordPosition);
		if (record != null && record.sLocation.length() > 0) {
			launchMap(record.sLocation);
		}
	}
	
	/**
	 * Returns the name of the record of the current context menu selection
	 */
	protected String getContextMenuSelectionName() {
		// A negative context position means no selection, which gives "".
		if (m_iContextRecordPosition < 0) return("");
		String sName="";
		Record record=(Record)m_adapter.getItem(m_iContextRecordPosition);
		if (record != null) {
			sName=record.sName;
    		// Private names are replaced by asterisks whenever masking is on, so the name does not
    		// show in titles or prompts built from it.
    		if (m_bMaskPrivate == true && record.bPrivate == true) {
    			sName="*****";
    		}
		}
		
		return(sName);
	}
	
	/**
	 * Override this to determine whether or not the search edit filter control should be shown upon launching the application
	 */
	protected boolean showSearchOnLaunch() {
		// Search opens on launch when the superclass asks for it, or when "launchInSearchToday"
		// equals 1. This preference can only turn it on, never off.
		boolean bShowSearch=super.showSearchOnLaunch();
		
		if (bShowSearch == false) {
			if (App.getPrefLong("launchInSearchToday", 0) == 1) {
				bShowSearch=true;
			}
		}
		
		return(bShowSearch);
	}
	
	/**
	 * Let the user pick whether to add an event or a task
	 */
	public void onAdd() {
		// Offers two choices; the option id selects the action.
		super.onAdd();
		
		GenericOptionList.GenericOption[] arrayOptions = new GenericOptionList.GenericOption[] {
				new GenericOptionList.GenericOption(0L, getString(R.string.add_event), R.drawable.main_calendar),
				new GenericOptionList.GenericOption(1L, getString(R.string.add_task), R.drawable.main_tasks)
		};
		
		// The selection dialog returns the chosen option objects. The first option's id, 0 or 1,
		// picks event or task. Cancelling does nothing.
		showGenericSelection(arrayOptions, -1, false, new BaseActivity.SelectionDlgCallback() {
			@Override
    		public void onResult(ArrayList<Object> arrayObjects, boolean[] checkedArray, int selectedIndex) {
    			if (arrayObjects != null && arrayObjects.size() > 0) {
    				// The id is a long and is narrowed to int for the comparison.
    				int iOption = (int)((GenericOptionList.GenericOption)arrayObjects.get(0)).m_lID;
    				if (iOption == 0) {
    					onAddEvent();
    				} else if (iOption == 1) {
    					onAddTask();
    				}
    			}
    		}
    		
    		@Override
    		public void onCancel() { }
    	});
	}
	
	/**
	 * Opens a new-event editor for the add date, pre-filling the category from the current filter
	 * when that applies.
	 */
	protected void onAddEvent() {
		Intent intent = new Intent(this, EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		// getAddDate is passed as "displayDay", so the new event starts on that day.
		intent.putExtra("displayDay", getAddDate());
		
		// Use the category filter as the category of the new record when there is no default category
		String sCategory = getFirstCategoryFilter();
		// The filter category is used only when it names a specific category, neither "*" nor "-",
		// and no default calendar category is configured. A configured default is left to the
		// editor.
		if (sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false) {
			String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
			if (sDefaultCategory == null || sDefaultCategory.length() == 0) {
				intent.putExtra("extraCategory", sCategory);
			}
		}
		
		startActivityForResult(intent, ACTIVITY_EDITRECORD);
	}
	
	protected void onAddTask() {
		Intent intent = new Intent(this, TaskActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		
		// Use the category filter as the category of the new record when there is no default category
		String sCategory = getFirstCategoryFilter();
		// Same rule as for events, but checked against the default task category.
		if (sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false) {
			String sDefaultCategory = App.getPrefStr("defaultCategoryTask", "");
			if (sDefaultCategory == null || sDefaultCategory.length() == 0) {
				intent.putExtra("extraCategory", sCategory);
			}
		}
		
		startActivityForResult(intent, ACTIVITY_EDITRECORD);
	}
	
	protected void onChangeCategoryFilter(String sCategory) {
		// The filter is persisted under "todayCategory", the key loadCategoryFilter reads back,
		// and the list is rebuilt at once.
		super.onChangeCategoryFilter(sCategory);
		
		// Stored before refreshList, so the rebuild reads the new filter.
		App.setPrefStr("todayCategory", sCategory);
		refreshList(true);
	}
	
	/**
	 * Reads the list aloud now if it has records. With no records yet, it defers to
	 * onBuildInternalTableCompleted through m_bTTSOnLoad.
	 */
	protected void onTTSList() {
		// If the list has not been loaded yet, read it once it has been loaded
		if (m_adapter != null && m_adapter.m_cData != null && m_adapter.m_cData.size() != 0) {
			super.onTTSList();
		} else {
			m_bTTSOnLoad = true;
		}
	}
	
	/**
	 * Builds one spoken string per row, starting at iStart, for at most iCount rows, and stops at
	 * the end of the list. Example: 5 rows, start 3, count 4 gives rows 3 and 4 only.
	 */
	protected ArrayList<String> getTTSForList(int iStart, int iCount) {
		if (App.DB == null) return(null);
		
		String sText = null;
		ArrayList<String> arrayText = new ArrayList<String>();
		ArrayList<Record> arrayRecords = m_adapter.m_cData;
		if (arrayRecords != null) {
			int iSize = arrayRecords.size();
			// i counts strings produced and iPos walks positions, so the count bound and the list
			// bound are checked separately.
			for (int i=0, iPos=iStart; iPos<iSize && i<iCount; i++, iPos++) {
				Record record = arrayRecords.get(iPos);
				if (record instanceof Record.Contact) {
					sText = getTTSForEntry(getContext(), (Record.Contact)record);
				} else if (record instanceof Record.Event) {
					sText = getTTSForEntry(getContext(), (Record.Event)record);
				} else if (record instanceof Record.Task) {
					sText = getTTSForEntry(getContext(), (Record.Task)record);
				}
				
				arrayText.add(sText);
			}
		}
		
		return(arrayText);
	}
	
	/**
	 * Speaks the localized word for contact, then the name and company joined by ", ". Example:
	 * name N and company C give "<contact>, N, C"; an empty name gives "<contact>, C".
	 */
	public static final String getTTSForEntry(Context context, Record.Contact contact) {
		String sText = contact.sName;
		String sCompany = contact.sCompany;
		if (sText == null) sText = "";
		if (sCompany == null) sCompany = "";
		
		// Null fields were turned into "" above, so an empty company adds nothing, and the comma
		// appears only when both parts exist.
		if (sCompany.length() > 0) {
			if (sText.length() > 0) sText = sText + ", ";
			sText = sText + sCompany;
		}
		
		return(context.getString(R.string.contact) + ", " + sText);
	}
	
	/**
	 * Event speech reuses the events list text for subject, times and all-day, prefixed by the
	 * localized word for event.
	 */
	public static final String getTTSForEntry(Context context, Record.Event event) {
		String sText = EventsListActivity.getTTSForEntry(context, event.sName, event.lStartTime, event.lEndTime, event.bAllday);
		return(context.getString(R.string.Event) + ", " + sText);
	}
	
	/**
	 * Task speech reuses the tasks list text for subject, start and due times, prefixed by the
	 * localized word for task.
	 */
	public static final String getTTSForEntry(Context context, Record.Task task) {
		String sText = TasksListActivity.getTTSForEntry(context, task.sName, task.lStartTime, task.lDueTime);
		return(context.getString(R.string.Task) + ", " + sText);
	}
	
	/**
	 * Restores the filter stored by onChangeCategoryFilter, with "*" as default.
	 */
	protected void loadCategoryFilter() {
		m_sCategoryFilter = App.getPrefStr("todayCategory", "*");
		// Any stored name the base class recognizes as all categories is turned back into "*".
		if (isCategoryNameAllCategories(m_sCategoryFilter)) {
			m_sCategoryFilter = "*";
		}
	}
	
	/**
	 * Starts a fresh internal-table rebuild over the same date range as onResume. The list
	 * refreshes when it completes.
	 */
	protected void onCalendarRefresh() {
		super.onCalendarRefresh();
		
		// The rebuild runs asynchronously, and buildTodayList runs in
		// onBuildInternalTableCompleted.
		startBuildInternalTable(Record.getMinDate(getContext()).getTimeInMillis(), Record.getMaxDate(getContext()).getTimeInMillis());
	}
	
	/**
	 * Tasks rebuild the list directly. Events go through onCalendarRefresh, which restarts the
	 * internal-table rebuild. Any other type triggers nothing here.
	 */
	protected void onRecordAdded(int iRecordType) {
		if (iRecordType == 3) {
			refreshList(true);
		} else if (iRecordType == 2) {
			onCalendarRefresh();
		}
	}
	
	/**
	 * Renders the rows. Each row is a today_entry container holding one inner layout for an event,
	 * task or contact. The inner layout is swapped when a recycled row belonged to another type,
	 * and a group header shows on the first row of each type.
	 */
	private class RecordAdapter extends BaseAdapter {
        /**
         * Public because the speech methods read it directly. setData replaces the reference, and
         * getCount treats null as empty.
         */
        public ArrayList<Record> m_cData=new ArrayList<Record>();
        
        private Context m_cContext=null;
		/**
		 * Event start and end times use the device's time format.
		 */
		private ClxSimpleDateFormat m_cEventTimeFormat=null;
		/**
		 * Due dates use the short date format.
		 */
		private ClxSimpleDateFormat m_cTodoDateFormat=null;
	    /**
	     * -1 means no row of that type has been bound since the last resetHeaders. getView sets
	     * each index to the first position it binds for that type.
	     */
	    private int m_iFirstTaskIndex=-1;
	    private int m_iFirstEventIndex=-1;
	    private int m_iFirstContactIndex=-1;
		/**
		 * Text appearance ids chosen by updateStyle from the display size: normal, bold and small.
		 */
		private int m_iStyle=0;
	    private int m_iStyleBold=0;
	    private int m_iStyleSmall=0;
	    /**
	     * Priority display style. 0 shows an icon for high and low priority; any other value shows
	     * the priority text.
	     */
	    private long m_iPriorityStyle=0;
	    private DisplayMetrics m_dm=null;
	    
		/**
		 * One listener of each kind is shared by all rows. The row position comes from the view
		 * tag that getView sets on each bind.
		 */
		protected View.OnClickListener m_cOnClickListenerCategory=null;
		protected View.OnClickListener m_cOnClickListenerCompleted=null;
		protected View.OnClickListener m_cOnClickListenerCategoryCompletion=null;
		
	    private boolean m_bShowCount=true;
	    
	    /**
	     * Reads formats, priority style and display metrics once. Later preference changes reach
	     * the adapter only through updateStyle, which covers just the text styles.
	     */
	    public RecordAdapter(Context context) {
	        m_cContext=context;
	        m_cEventTimeFormat=ClxSimpleDateFormat.getTimeFormat(context);
	        m_cTodoDateFormat=ClxSimpleDateFormat.getShortDateFormat(m_cContext);
	        // Due times are formatted in UTC, not the device zone.
	        m_cTodoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        m_iPriorityStyle=Tasks.getPriorityStyle();
	        m_dm=App.getDisplayMetrics(TodayListActivity.this.getContext());
	        
	        updateStyle();
	        
	        // The tag is the list position and is boxed as an Integer.
	        m_cOnClickListenerCategory=new View.OnClickListener() {
    			public void onClick(View view) {
    				onCategoryViewClick((Integer)view.getTag());
    			}
        	};
        	
        	m_cOnClickListenerCompleted=new View.OnClickListener() {
    			public void onClick(View view) {
    				CheckBox checkCompleted=(CheckBox)view;
    				int iPosition=(Integer)view.getTag();
    				// The bounds check skips taps whose tagged position no longer exists because
    				// the list has since shrunk.
    				if (m_cData != null && m_cData.size() > iPosition) {
    					onComplete(m_cData.get(iPosition).m_lID, (checkCompleted.isChecked() == true));
    				}
    			}
        	};
        	
        	m_cOnClickListenerCategoryCompletion=new View.OnClickListener() {
    			public void onClick(View view) {
    				onCategoryCompletionViewClick((Integer)view.getTag());
    			}
        	};
        	
        	// Read once when the adapter is created, so changing "showGroupRecordCount" takes
        	// effect only with a new adapter.
        	m_bShowCount=App.getPrefBool("showGroupRecordCount");
	    }
	    
	    /**
	     * Maps the stored display size to three style ids. Any unknown size falls back to the
	     * Business styles.
	     */
	    public void updateStyle() {
	        int iDisplaySizeID = DejaLink.loadDisplaySize(TodayListActivity.this);
	        switch(iDisplaySizeID) {
	        case DisplaySize.DISPLAYSIZE_BUSINESS:
	        	m_iStyleBold=R.style.BusinessThemeBold;
	        	m_iStyle=R.style.BusinessTheme;
	        	m_iStyleSmall=R.style.BusinessTheme_Small;
	        	break;
	        case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
	        	m_iStyleBold=R.style.DelightfulThemeBold;
	        	m_iStyle=R.style.DelightfulTheme;
	        	m_iStyleSmall=R.style.DelightfulTheme_Small;
	        	break;
	        case DisplaySize.DISPLAYSIZE_TYPEA:
	        	m_iStyleBold=R.style.TypeAThemeBold;
	        	m_iStyle=R.style.TypeATheme;
	        	m_iStyleSmall=R.style.TypeATheme_Small;
	        	break;
        	// The default repeats the Business case, so an unset or unrecognized size still
        	// renders.
        	default:
	        	m_iStyleBold=R.style.BusinessThemeBold;
	        	m_iStyle=R.style.BusinessTheme;
	        	m_iStyleSmall=R.style.BusinessTheme_Small;
	        	break;
	        }
	    }
	    
	    

	    /**
	     * The list is stored as given. buildTodayList follows this with a redraw through its
	     * callers.
	     */
	    public void setData(ArrayList<Record> data) {
	    	m_cData = data;
	    }
	    
	    public int getCount() {
	    	// A null list counts as empty, so the ListView shows nothing instead of failing.
	    	if (m_cData == null) return(0);
	        return(m_cData.size());
	    }

	    /**
	     * Counts rows of one type by scanning the whole list. It is used only for the header count
	     * text, so it runs once per header bind.
	     */
	    private int getCount(int iRecordType) {
	    	int iCount=0;
	    	Iterator<Record> iter = m_cData.iterator();
	    	while(iter.hasNext()) {
	    		Record record = iter.next();
	    		if (record.getType() == iRecordType) iCount++;
	    	}
	    	
	    	return(iCount);
	    }
	    
	    /**
	     * Out-of-range and negative positions give null. Callers throughout the class check for
	     * null or rely on it.
	     */
	    public Object getItem(int position) {
	    	if (m_cData == null || m_cData.size() <= position || position < 0) return(null);
	        return(m_cData.get(position));
	    }
	    
	    /**
	     * The position serves as the id, and out-of-range positions give 0, the same value
	     * position 0 gives.
	     */
	    public long getItemId(int position) {
	    	if (m_cData == null || m_cData.size() <= position || position < 0) return(0);
	        return(position);
	    }
	    
	    /**
	     * Binds one row. It reuses convertView when given, replaces the inner layout if it belongs
	     * to another type, fills that type's fields, then wires the shared category tap area and
	     * color strip.
	     */
	    public View getView(int iPosition, View convertView, ViewGroup parent) {
	    	View vRowView = convertView;
	    	View vRecordView = null;
	    	boolean bRecreateView=false;
	    	Record record=(Record)getItem(iPosition);
	    	View vCategoryClickable = null;
	    	CategoryLineView cCategoryLineView=null;
	    	boolean bMask=false;
	    	
    		// bMask is used only by the contact branch. The event and task branches check privacy
    		// and masking inline.
    		if (record.bPrivate) {
    			bMask=(TodayListActivity.this.m_bMaskPrivate == true);
    		}
	    	
	    	// A new row starts as an empty container, and its inner layout is inflated below.
	    	if (vRowView == null) {
	    		vRowView = View.inflate(m_cContext, R.layout.today_entry, null);
	    	} 	
	    	
        	// The row root is the container that the inner record layout is added to and removed
        	// from.
        	LinearLayout linearLayout01=(LinearLayout)vRowView;
        	
        	// Interface v4 and higher take the header color from App.Colors and switch to white
        	// text when that color is not light. Older interfaces keep the resource color with
        	// black text.
        	int iHeaderColor=TodayListActivity.this.getContext().getResources().getColor(R.color.groupby_header);
        	int iHeaderTextColor=Color.BLACK;
        	
			if (App.useInterfaceV4OrHigher(TodayListActivity.this.getContext()) == true) {
	        	iHeaderColor=App.Colors.ColorGroupByBackground;
				if (ColorSettings.isColorLight(iHeaderColor) == false) {
		        	iHeaderTextColor=Color.WHITE;
				}
			}
			
	        // Each branch finds the inner layout by id and checks for a child unique to its type.
	        if (record.getType() == 2) {
                final Record.Event entry=(Record.Event)record;
                vRecordView=vRowView.findViewById(R.id.LinearLayout01);
                
                // A recycled row of another type lacks event_row_subject, so the container is
                // emptied and a fresh event layout inflated. It is added at the end, because the
                // container is then empty.
                if (vRecordView == null || vRowView.findViewById(R.id.event_row_subject) == null) {
                	linearLayout01.removeAllViews();
                	vRecordView = View.inflate(m_cContext, R.layout.event_row, null);
                    bRecreateView=true;
                }
                
                // The selection checkbox shows only in multi-select mode, ticked by the base class
                // selection state.
                CheckBox checkBoxSelected=(CheckBox)vRecordView.findViewById(R.id.checkBoxSelected);
	      		if (checkBoxSelected != null) {
	      			if (isMultiSelectMode() == true) {
	      				checkBoxSelected.setVisibility(View.VISIBLE);
	      				checkBoxSelected.setChecked(isListItemSelected(iPosition));
	      			} else {
	      				checkBoxSelected.setVisibility(View.GONE);
	      			}
	      		}
                
                TextView text1 = (TextView) vRecordView.findViewById(R.id.event_row_section_header_main);
                
                // The first event position bound after resetHeaders becomes the event header row;
                // every other event row hides the header parts.
                if (m_iFirstEventIndex == -1) m_iFirstEventIndex=iPosition;
                if (m_iFirstEventIndex == iPosition) {
                    text1.setVisibility(View.VISIBLE);
                    text1.setText(m_cContext.getString(R.string.calendar));
                    text1.setBackgroundColor(iHeaderColor);
                    text1.setTextColor(iHeaderTextColor);
                    
                    vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
                    vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iHeaderColor);
                    
    	        	vRecordView.findViewById(R.id.event_row_section_header).setVisibility(View.GONE);
    	        	vRecordView.findViewById(R.id.section_header_count).setVisibility(View.GONE);
    	        	
    				TextView textViewRowEventSectionHeaderCount=(TextView)vRecordView.findViewById(R.id.section_header_count_main);
    				// The header count is the total number of event rows in the data, not only
    				// those on screen.
    				int iCount=getCount(2);
    				textViewRowEventSectionHeaderCount.setVisibility(View.VISIBLE);
    				textViewRowEventSectionHeaderCount.setBackgroundColor(iHeaderColor);
    				textViewRowEventSectionHeaderCount.setTextColor(iHeaderTextColor);
    				
    				if (m_bShowCount == true) {
	        			// One row uses the singular string. Otherwise "%1" in the plural string is
	        			// replaced. Example: 4 events put "4" where "%1" was.
	        			if (iCount == 1) textViewRowEventSectionHeaderCount.setText(TodayListActivity.this.getContext().getString(R.string.groupby_record_count_1));
	        			else textViewRowEventSectionHeaderCount.setText(TodayListActivity.this.getContext().getString(R.string.groupby_record_count).replace("%1", Integer.toString(iCount)));
    				} else {
    					textViewRowEventSectionHeaderCount.setText("");
    				}
                } else {
                    text1.setVisibility(View.GONE);
                    vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
                    vRecordView.findViewById(R.id.event_row_section_header).setVisibility(View.GONE);
                    vRecordView.findViewById(R.id.section_header_count).setVisibility(View.GONE);
                }
                
                // text1 is reused for the subject line after serving as the header.
                text1=(TextView)vRecordView.findViewById(R.id.event_row_subject);
                if (entry.bPrivate == true && m_bMaskPrivate == true) {
                	text1.setText("*****");
                } else {
                	String sEmoji = entry.sEmoji;
                	String sSubject = entry.sName;
	                // With activity types supported and the subject recognized, the type is
	                // removed from the subject when emoji are shown. The emoji is the record's
	                // own, or one taken from the front of the subject, or the type's emoji, in
	                // that order.
	                if (App.isActivityTypeSupported() == true) {  
	                	ActivityTypeInfo typeInfo = ActivityTypes.Instance.getActivityTypeInfo(sSubject);
	                	if (typeInfo != null) {
	                		if (m_bShowEmoji == true) {
	                			sSubject = typeInfo.SubjectNoType;
	                		}
	                		
	                		// Only when the record has no emoji of its own is a leading emoji
	                		// moved from the subject.
	                		if (Utility.isNullOrEmpty(sEmoji) == true) {
		                		sEmoji = EmojiHelper.getEmojiFromFront(sSubject);
		                		sSubject = EmojiHelper.removeEmojiFromFront(sSubject);
	                		}
	                		
	                		if (Utility.isNullOrEmpty(sEmoji) == true) {
	                			sEmoji = typeInfo.Emoji;
	                		}
	                	}
	                } else {
	                	// Without activity-type support, the emoji always comes from the front of
	                	// the subject, and entry.sEmoji is not used.
	                	sEmoji = EmojiHelper.getEmojiFromFront(sSubject);
	                	sSubject = EmojiHelper.removeEmojiFromFront(sSubject);
	                }

	                // sEmoji is reused to hold the final text: emoji plus subject when both exist
	                // and emoji are shown, otherwise just the subject.
	                if (sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji == true) sEmoji = sEmoji + sSubject;
	                else sEmoji = sSubject;

	                text1.setText(sEmoji);
                }
	        	
	        	// Strike-through is set or cleared on every bind, because a recycled view keeps
	        	// the paint flags of the row it showed before.
	        	if (entry.bCompleted == true) {
	        		text1.setPaintFlags(text1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	        	} else {
	        		text1.setPaintFlags(text1.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	        	}
	
                text1=(TextView)vRecordView.findViewById(R.id.event_row_date);
                String sDate;
	        	// All-day events show the localized all-day text instead of a start-end range.
	        	if (entry.bAllday == true) {
	        		sDate=m_cContext.getString(R.string.all_day);
	        	} else {
	        		sDate=m_cEventTimeFormat.format(entry.lStartTime) + " - " + m_cEventTimeFormat.format(entry.lEndTime);
	        	}

	        	// The relative date comes first, for example "<relative date>, 9:00 - 10:00". With
	        	// masking, the whole line becomes asterisks.
	        	if (m_bShowDate == true) sDate=entry.sRelativeDate + ", " + sDate;
	        	if (entry.bPrivate == true && m_bMaskPrivate == true) {
	        		text1.setText("*****");
	        	} else {
	        		text1.setText(sDate);
	        	}
	        	
	        	if (entry.bCompleted == true) text1.setPaintFlags(text1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	        	else text1.setPaintFlags(text1.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	        	
	        	int iResourceID=0;
	        	// Alarm with recurrence, alarm only, or recurrence only each pick an icon. The
	        	// recurrence icons exist only for the black and white themes, so other themes get
	        	// 0 and the icon is hidden.
	        	if (entry.bAlarmed == true && entry.bRecurring == true) {
			        if (m_iThemeID == R.style.CLTheme_Black) {
			        	iResourceID=R.drawable.recur28white_alarm;
			        } else if (m_iThemeID == R.style.CLTheme_White) {
			        	iResourceID=R.drawable.recur28black_alarm;
			        }
	        	} else if (entry.bAlarmed == true) {
	        		iResourceID=R.drawable.alarm28;
	        	} else if (entry.bRecurring == true) {
			        if (m_iThemeID == R.style.CLTheme_Black) {
			        	iResourceID=R.drawable.recur28white;
			        } else if (m_iThemeID == R.style.CLTheme_White) {
			        	iResourceID=R.drawable.recur28black;
			        }
	        	}
	        	
	        	ImageView imageView;
	        	// Each interface version has its own image view in the layout, so the icon is
	        	// placed in the one that matches.
	        	if (App.useInterfaceV5OrHigher(TodayListActivity.this.getContext()) == true) {
	        		imageView=(ImageView)vRecordView.findViewById(R.id.event_row_image_newinterface_v5);
	        	} else if (App.useInterfaceV4OrHigher(TodayListActivity.this.getContext()) == true) {
	        		imageView=(ImageView)vRecordView.findViewById(R.id.event_row_image_newinterface);
	        	} else {
	        		imageView=(ImageView)vRecordView.findViewById(R.id.event_row_image);
	        	}
				imageView.setBackgroundColor(Color.TRANSPARENT);
				
	        	// For events a hidden icon becomes INVISIBLE and keeps its space, so event text
	        	// stays aligned; task rows use GONE.
	        	if (iResourceID != 0) {
	        		imageView.setImageDrawable(m_cContext.getResources().getDrawable(iResourceID));
	        		imageView.setVisibility(View.VISIBLE);
	        	} else {
	        		imageView.setVisibility(View.INVISIBLE);
	        	}
	        	
				// The date line color depends on the theme: white theme or any other.
				int iSecondLineColor;
		        if (m_iThemeID == R.style.CLTheme_White) {
		        	iSecondLineColor=TodayListActivity.this.getResources().getColor(R.color.list_second_line_themewhite);
		        } else {
		        	iSecondLineColor=TodayListActivity.this.getResources().getColor(R.color.list_second_line_themeblack);
		        }
	    		((TextView)vRecordView.findViewById(R.id.event_row_date)).setTextColor(iSecondLineColor);
	        } else if (record.getType() == 3) {
	        	// Task rows follow the same recycle-or-inflate pattern as event rows.
	        	Record.Task entry=(Record.Task)record;
	        	vRecordView=vRowView.findViewById(R.id.LinearLayout01);
	        	
	        	// Same rule as for events: a recycled child without the task layout is replaced.
	        	// initializeTaskView runs on every bind, so a recycled row taps the task it shows.
	        	if (vRecordView == null || vRowView.findViewById(R.id.task_row_subject) == null) {
	        		linearLayout01.removeAllViews();
	        		vRecordView = View.inflate(m_cContext, R.layout.task_row, null);
	        		bRecreateView=true;
	        	}
	        	// Runs on every bind, not only after inflating, so the priority area's listener
	        	// always refers to the task now shown in the row.
	        	initializeTaskView(vRecordView, entry);
	        	
                CheckBox checkBoxSelected=(CheckBox)vRecordView.findViewById(R.id.checkBoxSelected);
	      		if (isMultiSelectMode() == true) {
	      			checkBoxSelected.setVisibility(View.VISIBLE);
	      			checkBoxSelected.setChecked(isListItemSelected(iPosition));
	      		} else {
	      			checkBoxSelected.setVisibility(View.GONE);
	      		}
	      		
	        	TextView text1=(TextView)vRecordView.findViewById(R.id.task_row_section_header);
	        	
	        	// The first task position bound after resetHeaders gets the Tasks header and the
	        	// total task count.
	        	if (m_iFirstTaskIndex == -1) m_iFirstTaskIndex=iPosition;
	        	if (m_iFirstTaskIndex == iPosition) {
	        		text1.setVisibility(View.VISIBLE);
	        		text1.setText(m_cContext.getString(R.string.Tasks));
	        		text1.setBackgroundColor(iHeaderColor);
	        		text1.setTextColor(iHeaderTextColor);
	        		
	        		vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
	        		vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iHeaderColor);
	    			
	    			TextView textViewRowTaskSectionHeaderCount=(TextView)vRecordView.findViewById(R.id.task_row_section_header_count);
	    			int iCount=getCount(3);
	    			textViewRowTaskSectionHeaderCount.setVisibility(View.VISIBLE);
	    			textViewRowTaskSectionHeaderCount.setBackgroundColor(iHeaderColor);
	    			textViewRowTaskSectionHeaderCount.setTextColor(iHeaderTextColor);
	    			
	    			if (m_bShowCount == true) {
		    			if (iCount == 1) textViewRowTaskSectionHeaderCount.setText(TodayListActivity.this.getContext().getString(R.string.groupby_record_count_1));
		    			else textViewRowTaskSectionHeaderCount.setText(TodayListActivity.this.getContext().getString(R.string.groupby_record_count).replace("%1", Integer.toString(iCount)));
	    			} else {
	    				textViewRowTaskSectionHeaderCount.setText("");
	    			}
	        	}
	        	else {
	        		text1.setVisibility(View.GONE);
	        		vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
	        	}
	        	
	        	// First row
	        	text1=(TextView)vRecordView.findViewById(R.id.task_row_subject);
                if (entry.bPrivate == true && m_bMaskPrivate == true) {
                	text1.setText("*****");
                } else {
                	// Unlike events, tasks start with no record emoji, so the emoji comes from the
                	// subject front or the activity type only.
                	String sEmoji = null;
                	String sSubject = entry.sName;
	                if (App.isActivityTypeSupported() == true) {  
	                	ActivityTypeInfo typeInfo = ActivityTypes.Instance.getActivityTypeInfo(sSubject);
	                	if (typeInfo != null) {
	                		if (m_bShowEmoji == true) {
	                			sSubject = typeInfo.SubjectNoType;
	                		}
	                		
	                		if (Utility.isNullOrEmpty(sEmoji) == true) {
		                		sEmoji = EmojiHelper.getEmojiFromFront(sSubject);
		                		sSubject = EmojiHelper.removeEmojiFromFront(sSubject);
	                		}
	                		
	                		if (Utility.isNullOrEmpty(sEmoji) == true) {
	                			sEmoji = typeInfo.Emoji;
	                		}
	                		
	                		// If this is a Todo type, there is no need to show the Emoji, because it matches the Task list icon to the left
	                		if (typeInfo != null && typeInfo.TypeData != null && typeInfo.TypeData.isTodo() == true && typeInfo.TypeData.Emoji.equalsIgnoreCase(sEmoji) == true) {
	                			sEmoji = null;
	                		}
	                	}
	                } else {
	                	sEmoji = EmojiHelper.getEmojiFromFront(sSubject);
	                	sSubject = EmojiHelper.removeEmojiFromFront(sSubject);
	                }
	                
	                // Same composition as for events: the emoji goes in front of the subject only
	                // when both exist and emoji are shown.
	                if (sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji == true) sEmoji = sEmoji + sSubject;
	                else sEmoji = sSubject;

	                text1.setText(sEmoji);
                }
	        	
	        	text1=(TextView)vRecordView.findViewById(R.id.task_row_duedate);
	        	// A due time of 0 means no due date. The text is cleared and hidden but keeps its
	        	// space.
	        	if (entry.lDueTime == 0) {
	        		text1.setText("");
	        		text1.setVisibility(View.INVISIBLE);
	        	} else {
	        		text1.setVisibility(View.VISIBLE);
	                if (entry.bPrivate == true && m_bMaskPrivate == true) {
	                	text1.setText("*****");
	                } else {
	                    // The due date is formatted in UTC by m_cTodoDateFormat.
	                    text1.setText(m_cTodoDateFormat.format(new Date(entry.lDueTime)));
	                }
	                
					// Overdue tasks show the date in red; others use black on the white theme and
					// white on any other.
					if (entry.bOverdue == true) {
						text1.setTextColor(Color.RED);
					} else {
				        if (m_iThemeID == R.style.CLTheme_White) {
				        	text1.setTextColor(Color.BLACK);
				        } else {
				        	text1.setTextColor(Color.WHITE);
				        }
					}
	        	}
	        	
	        	// Second line
	        	int iPriority=entry.iPriority;
	        	String sPriority=entry.sPriority;
				// Values cached by the base class under this record id take precedence over the
				// record's own priority fields.
				if (isCachedField(entry.m_lID, "priority") == true) {
					iPriority=(int)getCachedLong(entry.m_lID, "priority");
				}
				
				if (isCachedField(entry.m_lID, "priorityString") == true) {
					sPriority=getCachedString(entry.m_lID, "priorityString");
				}
				
	        	// Icon style: 1 shows the high icon, 3 the low icon, and 2 or any other value
	        	// shows no image. The view stays visible so rows keep the same layout.
	        	if (m_iPriorityStyle == 0) {
	        		ImageView imageViewPriority=(ImageView)vRecordView.findViewById(R.id.imageViewPriority);
	        		int iImage=0;
		        	switch(iPriority) {
	    		    case 1: // High
	    		    	iImage=R.drawable.priority_high;
	    		    	break;
	    		    case 2: // Normal, just don't show
	    		    	break;
	    		    case 3: // Low
	    		    	iImage=R.drawable.priority_low;
	    		    	break;
		        	}
	
	    			imageViewPriority.setVisibility(View.VISIBLE);
	        		if (iImage == 0) {
	        			imageViewPriority.setImageDrawable(null);
	        		} else {
	        			imageViewPriority.setImageDrawable(TodayListActivity.this.getResources().getDrawable(iImage));
	        		}

	    			// Icon size in pixels is a dp size times density. Example: density 2.0 gives
	    			// 40 px for Business, 52 for Delightful, 28 for TypeA, and 52 for any other
	    			// size.
	    			int iImageSize=(int)(26*m_dm.density);
	    			switch(m_iDisplaySizeID) {
	    			case DisplaySize.DISPLAYSIZE_BUSINESS:
	    				iImageSize=(int)(20*m_dm.density);
	    				break;
	    			case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
	    				iImageSize=(int)(26*m_dm.density);
	    				break;
	    			case DisplaySize.DISPLAYSIZE_TYPEA:
	    				iImageSize=(int)(14*m_dm.density);
	    				break;
	    			}
	    			
	    			imageViewPriority.getLayoutParams().width=iImageSize;
	    			imageViewPriority.getLayoutParams().height=iImageSize;
	        	} else {
                	// Any other priority style shows the priority text instead of an icon.
                	text1=(TextView)vRecordView.findViewById(R.id.task_row_priority);
	        		text1.setVisibility(View.VISIBLE);
	    		    text1.setText(sPriority);
	        	}

	        	// Alarm and recurrence icon
	        	int iResourceID=0;
	        	// Same icon choice as for event rows, except that a task with no icon hides the
	        	// view with GONE.
	        	if (entry.bAlarmed == true && entry.bRecurring == true) {
			        if (m_iThemeID == R.style.CLTheme_Black) {
			        	iResourceID=R.drawable.recur28white_alarm;
			        } else if (m_iThemeID == R.style.CLTheme_White) {
			        	iResourceID=R.drawable.recur28black_alarm;
			        }
	        	} else if (entry.bAlarmed == true) {
	        		iResourceID=R.drawable.alarm28;
	        	} else if (entry.bRecurring == true) {
			        if (m_iThemeID == R.style.CLTheme_Black) {
			        	iResourceID=R.drawable.recur28white;
			        } else if (m_iThemeID == R.style.CLTheme_White) {
			        	iResourceID=R.drawable.recur28black;
			        }
	        	}
	        	
	        	ImageView imageView;
	        	if (App.useInterfaceV5OrHigher(TodayListActivity.this.getContext()) == true) {
	        		imageView=(ImageView)vRecordView.findViewById(R.id.task_row_image_newinterface_v5);
	        	} else if (App.useInterfaceV4OrHigher(TodayListActivity.this.getContext()) == true) {
	        		imageView=(ImageView)vRecordView.findViewById(R.id.task_row_image_newinterface);
	        	} else {
	        		imageView=(ImageView)vRecordView.findViewById(R.id.task_row_image);
	        	}
				imageView.setBackgroundColor(Color.TRANSPARENT);
				
	        	if (iResourceID != 0) {
	        		imageView.setVisibility(View.VISIBLE);
	        		imageView.setImageDrawable(m_cContext.getResources().getDrawable(iResourceID));
	        	} else {
	        		imageView.setVisibility(View.GONE);
	        	}

				// Third line
				String sContacts="";
				// The third-line views exist only in some task layouts, so each is looked up and
				// filled only if present.
				if (vRecordView.findViewById(R.id.task_row_link) != null) {
			        text1=(TextView)vRecordView.findViewById(R.id.task_row_link);
			        
			        // The first contact of the task is shown, followed by ", " only when a
			        // location follows. Example: contact X and location Y show "X, " then "Y".
			        sContacts=Tasks.getFirstContact(entry.sContacts);
			        if (sContacts != null && sContacts.length() > 0 && entry.sLocation != null && entry.sLocation.length() > 0) {
			        	sContacts=sContacts + ", ";
			        }
			        
		       		text1.setText(sContacts);
				}
				
				if (vRecordView.findViewById(R.id.task_row_location) != null) {
			        text1=(TextView)vRecordView.findViewById(R.id.task_row_location);
		       		text1.setText(entry.sLocation);
				}

				if (vRecordView.findViewById(R.id.task_row_status) != null) {
			        text1=(TextView)vRecordView.findViewById(R.id.task_row_status);
		       		text1.setText(entry.iPercentComplete + "%");
				}

				if (vRecordView.findViewById(R.id.task_row_status_text) != null) {
			        text1=(TextView)vRecordView.findViewById(R.id.task_row_status_text);
		       		text1.setText(entry.sStatus);
				}
	        	

	        	// The checkbox is tagged with the row position for the shared completion listener.
	        	CheckBox checkCompleted=(CheckBox)vRecordView.findViewById(R.id.CheckBoxCompleted);
	        	if (checkCompleted != null) {
	        		checkCompleted.setChecked(entry.bCompleted);
	        		checkCompleted.setTag(iPosition);
	        	}

	        	if (checkCompleted != null) {
	        		View viewCheckCompleted=(View)checkCompleted.getParent();
	        		// A listener is attached only when the checkbox sits in its own container
	        		// layout. The combined mode puts the chooser on the container; otherwise the
	        		// checkbox itself toggles completion.
	        		if (viewCheckCompleted.getId() == R.id.linearLayoutCheckBoxCompleted) {
	                	if (m_bCombineTapZoneCategoryCompletion == true) {
	        				viewCheckCompleted.setOnClickListener(m_cOnClickListenerCategoryCompletion);
	                	} else {
	                		checkCompleted.setOnClickListener(m_cOnClickListenerCompleted);
	                	}
	        			
	        			viewCheckCompleted.setTag(iPosition);
	        		}
	        	}
	        	

    	        // The second and third lines use the theme's secondary text color.
    	        int iSecondLineColor=0;
				if (m_iThemeID == R.style.CLTheme_White) {
		        	iSecondLineColor=TodayListActivity.this.getResources().getColor(R.color.list_second_line_themewhite);
		        } else {
		        	iSecondLineColor=TodayListActivity.this.getResources().getColor(R.color.list_second_line_themeblack);
		        }
				
    			TextView taskStatusTextView=(TextView)vRecordView.findViewById(R.id.task_row_status_text);
	       		if (taskStatusTextView != null) {
	       			taskStatusTextView.setTextColor(iSecondLineColor);
	       		}
				
    			taskStatusTextView=(TextView)vRecordView.findViewById(R.id.task_row_location);
	       		if (taskStatusTextView != null) {
	       			taskStatusTextView.setTextColor(iSecondLineColor);
	       		}
				
    			taskStatusTextView=(TextView)vRecordView.findViewById(R.id.task_row_link);
	       		if (taskStatusTextView != null) {
	       			taskStatusTextView.setTextColor(iSecondLineColor);
	       		}
	        } else if (record.getType() == 1) {
	        	final Record.Contact entry=(Record.Contact)record;
	        	vRecordView=vRowView.findViewById(R.id.LinearLayout01);
	        	
	        	// Contact rows use the same recycle test, keyed on TextViewText1.
	        	if (vRecordView == null || vRowView.findViewById(R.id.TextViewText1) == null) {
	        		linearLayout01.removeAllViews();
	        		vRecordView = View.inflate(m_cContext, R.layout.contact_row, null);
	        		bRecreateView=true;
	        	}
	        	
                CheckBox checkBoxSelected=(CheckBox)vRecordView.findViewById(R.id.checkBoxSelected);
	      		if (isMultiSelectMode() == true) {
	      			checkBoxSelected.setVisibility(View.VISIBLE);
	      			checkBoxSelected.setChecked(isListItemSelected(iPosition));
	      		} else {
	      			checkBoxSelected.setVisibility(View.GONE);
	      		}
	      		
			    ((TextView)vRecordView.findViewById(R.id.TextViewText1)).setTextAppearance(TodayListActivity.this.getContext(), getStyleBold());
			    ((TextView)vRecordView.findViewById(R.id.section_header)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
			    ((TextView)vRecordView.findViewById(R.id.TextViewText2)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
			    ((TextView)vRecordView.findViewById(R.id.TextViewText3)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
			    ((TextView)vRecordView.findViewById(R.id.TextViewText4)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
			    ((TextView)vRecordView.findViewById(R.id.TextViewText5)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                
			    // The picture starts hidden and is shown only after it loads, so a recycled row
			    // never shows the previous contact's photo.
			    vRecordView.findViewById(R.id.ImageViewPicture).setVisibility(View.GONE);
			    
			    // updateAllFonts is applied before measuring, so the measured height reflects the
			    // final fonts.
			    BaseActivity.updateAllFonts((ViewGroup)vRecordView);
			    
			    // Set the picture size by using the main LinearLayout
			    vRecordView.findViewById(R.id.LinearLayoutLines).measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
			    // makeMeasureSpec(0, 0) is size 0 in UNSPECIFIED mode, so this gives the natural
			    // height of the text lines. That height becomes the picture height.
			    int iHeight=vRecordView.findViewById(R.id.LinearLayoutLines).getMeasuredHeight();
                
                //find the view and update info
                TextView text1 = (TextView) vRecordView.findViewById(R.id.section_header);
                
                // The first contact position bound after resetHeaders gets the Contacts header and
                // the contact total.
                if (m_iFirstContactIndex == -1) m_iFirstContactIndex=iPosition;
                if (m_iFirstContactIndex == iPosition) {
                	vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
                    text1.setText(m_cContext.getString(R.string.Contacts));
                    vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iHeaderColor);
	        		text1.setTextColor(iHeaderTextColor);
	        		
	        		TextView textViewRowEventSectionHeaderCount=(TextView)vRecordView.findViewById(R.id.section_header_count);
	        		int iCount=getCount(1);
	        		textViewRowEventSectionHeaderCount.setVisibility(View.VISIBLE);
	        		textViewRowEventSectionHeaderCount.setBackgroundColor(iHeaderColor);
        			textViewRowEventSectionHeaderCount.setTextColor(iHeaderTextColor);
	        		
        			if (m_bShowCount == true) {
		    			if (iCount == 1) textViewRowEventSectionHeaderCount.setText(TodayListActivity.this.getContext().getString(R.string.groupby_record_count_1));
		    			else textViewRowEventSectionHeaderCount.setText(TodayListActivity.this.getContext().getString(R.string.groupby_record_count).replace("%1", Integer.toString(iCount)));
        			} else {
        				textViewRowEventSectionHeaderCount.setText("");
        			}
                } else {
                	vRecordView.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
                }
                
                text1=(TextView)vRecordView.findViewById(R.id.TextViewText1);
                if (entry.bPrivate == true && m_bMaskPrivate == true) {
                	text1.setText("*****");
                } else {
                	text1.setText(entry.sName);
                }
                	
                (vRecordView.findViewById(R.id.TextViewText2)).setVisibility(View.GONE);

                text1=(TextView)vRecordView.findViewById(R.id.TextViewText3);
                // Company and phone are masked using bMask, computed at the top of getView from
                // the record's privacy and the masking setting.
                if (bMask == true) text1.setText("*****");
                else text1.setText(entry.sCompany);

                text1=(TextView)vRecordView.findViewById(R.id.TextViewText4);
                if (bMask == true) text1.setText("*****");
                else text1.setText(entry.sPhone);
                
    	        int iSecondLineColor=0;
				if (m_iThemeID == R.style.CLTheme_White) {
		        	iSecondLineColor=TodayListActivity.this.getResources().getColor(R.color.list_second_line_themewhite);
		        } else {
		        	iSecondLineColor=TodayListActivity.this.getResources().getColor(R.color.list_second_line_themeblack);
		        }

    			TextView taskStatusTextView=(TextView)vRecordView.findViewById(R.id.TextViewText3);
	        	if (taskStatusTextView != null) {
	        		taskStatusTextView.setTextColor(iSecondLineColor);
	        	}
	        	
    			taskStatusTextView=(TextView)vRecordView.findViewById(R.id.TextViewText4);
	        	if (taskStatusTextView != null) {
	        		taskStatusTextView.setTextColor(iSecondLineColor);
	        	}

                (vRecordView.findViewById(R.id.TextViewText5)).setVisibility(View.GONE);

                ImageView imageViewPicture=(ImageView)vRecordView.findViewById(R.id.ImageViewPicture);
                // The picture loads only for a non-empty picture name whose file exists. On SDK 5
                // and higher it goes through ClxBitmapDrawable, otherwise through the path
                // constructor of BitmapDrawable.
                if (imageViewPicture != null && entry.sPicture != null && entry.sPicture.length() > 0) {
                	String sPictureFile=App.getStorageLocationPictures(TodayListActivity.this.getContext(), entry.sPicture);
                	File pictureFile=new File(sPictureFile);
                    if (pictureFile.exists()) {
                    	Drawable drawable=null;
			             	if (App.GetSdkVersion() >= 5) {
			             		 drawable=ClxBitmapDrawable.getBitmapDrawable(TodayListActivity.this.getContext().getResources(), sPictureFile);
			             	} else {
			             		drawable=new BitmapDrawable(sPictureFile);
			             	}
		             	
                		// The width follows the aspect ratio and is capped at the height, so the
                		// picture is at most square. Example: a 200x100 image with line height 60
                		// gives ratio 2 and width 120, capped to 60.
                		double dRatio=(double)drawable.getIntrinsicWidth()/(double)drawable.getIntrinsicHeight();
                		imageViewPicture.getLayoutParams().height=iHeight;
                		imageViewPicture.getLayoutParams().width=(int)(((double)iHeight) * dRatio);
                		if (imageViewPicture.getLayoutParams().width > iHeight) imageViewPicture.getLayoutParams().width=iHeight;

                		imageViewPicture.setImageDrawable(drawable);
                		imageViewPicture.setVisibility(View.VISIBLE);
        			} else {
        				imageViewPicture.setVisibility(View.GONE);
        			}
	        	}
	        }
	        
	    	// A freshly inflated row or inner layout has no styles yet, so text appearances, fonts
	    	// and strip sizes are applied. Recycled rows of the same type already have them and
	    	// skip this work.
	    	boolean bViewRecreated=(bRecreateView == true || vRowView != convertView);
	    	if (bViewRecreated == true) {
		    	if (record.getType() == 2) {
		        	((TextView)vRecordView.findViewById(R.id.event_row_section_header_main)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		        	((TextView)vRecordView.findViewById(R.id.event_row_section_header)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		        	((TextView)vRecordView.findViewById(R.id.section_header_count_main)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		        	((TextView)vRecordView.findViewById(R.id.section_header_count)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		        	((TextView)vRecordView.findViewById(R.id.event_row_subject)).setTextAppearance(TodayListActivity.this.getContext(), getStyleBold());
		        	((TextView)vRecordView.findViewById(R.id.event_row_date)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
		    	} else if (record.getType() == 3) {
		    		((TextView)vRecordView.findViewById(R.id.task_row_section_header)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		((TextView)vRecordView.findViewById(R.id.task_row_section_header_count)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		((TextView)vRecordView.findViewById(R.id.task_row_subject)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		((TextView)vRecordView.findViewById(R.id.task_row_duedate)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		((TextView)vRecordView.findViewById(R.id.task_row_priority)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		
	    			// The optional third-line views get the small style only when present in the
	    			// inflated task layout.
	    			if (((TextView)vRecordView.findViewById(R.id.task_row_link)) != null) ((TextView)vRecordView.findViewById(R.id.task_row_link)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
	    			if (((TextView)vRecordView.findViewById(R.id.task_row_location)) != null) ((TextView)vRecordView.findViewById(R.id.task_row_location)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
	    			if (((TextView)vRecordView.findViewById(R.id.task_row_status)) != null) ((TextView)vRecordView.findViewById(R.id.task_row_status)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
	    			if (((TextView)vRecordView.findViewById(R.id.task_row_status_text)) != null) ((TextView)vRecordView.findViewById(R.id.task_row_status_text)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
		    	} else if (record.getType() == 1) {
		    		((TextView)vRecordView.findViewById(R.id.section_header)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		((TextView)vRecordView.findViewById(R.id.section_header_count)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		((TextView)vRecordView.findViewById(R.id.TextViewText1)).setTextAppearance(TodayListActivity.this.getContext(), getStyle());
		    		((TextView)vRecordView.findViewById(R.id.TextViewText3)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
		    		((TextView)vRecordView.findViewById(R.id.TextViewText4)).setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
		    	}
		    	
		        BaseActivity.updateAllFonts((ViewGroup)vRecordView);
		        
		        // Re-measured after the fonts change, so the category tap area and strip match the
		        // real height of the text lines.
		        vRecordView.findViewById(R.id.LinearLayoutLines).measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
			    int iHeight=vRecordView.findViewById(R.id.LinearLayoutLines).getMeasuredHeight();
		        // Sizes are applied only for a positive measured height, so a zero height never
		        // collapses the tap area.
		        if (iHeight > 0) {
			        if (vCategoryClickable == null) vCategoryClickable=vRecordView.findViewById(R.id.ViewCategoryClickable);
	    			vCategoryClickable.getLayoutParams().height=iHeight;
	    			
					// On v4 and higher the strip gets a 2 dp left margin and keeps its height.
					// Older interfaces set the strip height to the lines height instead.
					if (App.useInterfaceV4OrHigher(TodayListActivity.this.getContext())) {
				        if (cCategoryLineView == null) cCategoryLineView=(CategoryLineView)vRecordView.findViewById(R.id.CategoryLineViewCategory);
		            	RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)cCategoryLineView.getLayoutParams();
		            	lp.leftMargin=(int)(2*m_dm.density);
					} else {
				        if (cCategoryLineView == null) cCategoryLineView=(CategoryLineView)vRecordView.findViewById(R.id.CategoryLineViewCategory);
						cCategoryLineView.getLayoutParams().height=iHeight;
					}
		        }
	        }

	        // The tap area is wired on every bind, because its listener depends on the current
	        // combine setting.
	        if (vCategoryClickable == null) vCategoryClickable = vRecordView.findViewById(R.id.ViewCategoryClickable);

	        // Combined mode opens the category/complete chooser for tasks; otherwise the tap goes
	        // straight to the category dialog.
	        if (m_bCombineTapZoneCategoryCompletion == true) {
				vCategoryClickable.setOnClickListener(m_cOnClickListenerCategoryCompletion);
			} else {
				vCategoryClickable.setOnClickListener(m_cOnClickListenerCategory);
			}
	        
	        // The tag tells the shared listeners which row position was tapped.
	        vCategoryClickable.setTag(iPosition); // position
	        
	        // Setup the category view regardless of whether or not we recreated it.
	        // Using the color list to draw the color strip block to the left of the list row
    		   if (cCategoryLineView == null) cCategoryLineView=(CategoryLineView)vRecordView.findViewById(R.id.CategoryLineViewCategory);
    		   // The strip is cleared and refilled on every bind, one color per category. A record
    		   // with no categories gets the single color for "".
    		   String sCategory=record.sCategory;
    		   String asCategories[]=Categories.categoriesToArray(sCategory);
    		   cCategoryLineView.clearColors();
    		   if (asCategories == null || asCategories.length == 0) {
    			   cCategoryLineView.addColor(getCategoryColor(""));
    		   } else {
    			   for (int x=0; x<asCategories.length; x++) {
    				   cCategoryLineView.addColor(getCategoryColor(asCategories[x]));
    			   }
    		   }
	        
	        // The inner view is added only when the container is empty, that is after a fresh
	        // inflate or removeAllViews. A recycled same-type row already holds it.
	        if (linearLayout01.getChildCount() == 0) {
	        	linearLayout01.addView(vRecordView);
	        }

	        return(vRowView);
	    }
	    
	    /**
	     * Clears the first-row indexes so the next binds assign group headers again. Callers run
	     * it before every notifyDataSetChanged after new data.
	     */
	    public void resetHeaders()
	    {
	        m_iFirstTaskIndex=-1;
	        m_iFirstEventIndex=-1;
	        m_iFirstContactIndex=-1;
	    }
	    
	    /**
	     * Wires the priority area of a task row. On click, cached priority values replace the
	     * task's own fields before onChangePriority receives them.
	     */
	    private void initializeTaskView(View vTaskView, Record.Task task) {
	    	View.OnClickListener priorityClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The task captured at bind time is used, so the click acts on the record
					// shown when the row was last bound.
					if (task != null) {
						long lID = task.m_lID;
						long iPriority = task.iPriority;
						String sPriority = task.sPriority;
						if (isCachedField(lID, "priority") == true) {
							iPriority = getCachedLong(lID, "priority");
						}
						
						if (isCachedField(lID, "priorityString") == true) {
							sPriority = getCachedString(lID, "priorityString");
						}
						
						onChangePriority(lID, iPriority, sPriority);
					}
				}	    		
	    	};
	    	
	        // The listener is replaced on each call, so only the latest bind's task is acted on.
	        vTaskView.findViewById(R.id.task_layout_priority).setOnClickListener(priorityClick);
	    }
	}
	
	/**
	 * Deletes the rows selected in multi-select on a background thread. It holds the activity only
	 * weakly, so a closed activity can be collected while deletes run.
	 */
	private static class DeleteMultipleTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Checked through get() on each use; a null result means the activity is gone and the work
		 * is skipped.
		 */
		private WeakReference<TodayListActivity> Activity = null;
		private ArrayList<Long> IDList = null;
		/** The record at each list position in IDList, taken on the UI thread before the loop. */
		private HashMap<Long, Record> Records = new HashMap<Long, Record>();
		
		/**
		 * Runs on the UI thread when the task is created, so reading the adapter here is done on
		 * the thread that owns it.
		 */
		public DeleteMultipleTask(TodayListActivity activity, ArrayList<Long> idList) {
			Activity = new WeakReference<TodayListActivity>(activity);
			IDList = idList;
			// Each list position is stored with its current record. A position with no record maps
			// to null and is skipped later.
			for (Long id : idList) Records.put(id, (Record)activity.m_adapter.getItem(id.intValue()));
		}
		
		/**
		 * Deletes each record by type on the worker thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
	    	try {
	    		TodayListActivity activity = Activity.get();
	    		if (activity != null) {
	    			for (Long id : IDList) {
	    				// The ids in IDList are list positions, not record ids; their records were
	    				// taken when the task was made, so a list rebuild meanwhile changes none.
	    				Record record=Records.get(id);
	    				if (record != null) {
	    					if (record.getType() == 1) {
	    						App.deleteContact(getContext(), record.m_lID);
	    					}
	    					
	    		        	// Events map from the internal event id to the master event. A
	    		        	// recurring event loses only this instance; a non-recurring one is
	    		        	// deleted whole.
	    		        	if (record.getType() == 2) {
	    		        		// Check to see if this is a recurring event by looking up the details of the event
	    		        		if (activity.isRecurringInternalEvent(record.m_lID) == false) {
	    		        			App.deleteEvent(App.DB.getEventIdFromInternalEventId(record.m_lID), record.m_lID, getContext());
	    		        		} else {
	        			        	App.deleteEventInstanceByID(App.DB.getEventIdFromInternalEventId(record.m_lID), record.m_lID, getContext());
	    		        		}
	    		        	} else if (record.getType() == 3) {
	    		        		App.deleteTask(record.m_lID, getContext());
	    		        	}
	    				}
	    				
	    				// Runs for every position in IDList, whether or not a record was found for
	    				// it.
	    				App.deleteHistory(getContext(), id);
	    			}
	    		}
	    	} catch(Exception ex) {
	    		// An exception stops the remaining deletes. onPostExecute still runs, leaving
	    		// multi-select and refreshing the list.
	    		Log.e(TAG, "DeleteMultipleTask.doInBackground()", ex);
	    	}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Back on the UI thread: multi-select ends and the list is refreshed through the base
			// class's refreshList().
			super.onPostExecute(result);
			
	    	try {
	    		TodayListActivity activity = Activity.get();
	    		if (activity != null) {
	    			activity.enableMultiSelectMode(false);
	    			activity.refreshList();
	    		}
	    	} catch(Exception ex) {
	    		Log.e(TAG, "DeleteMultipleTask.onPostExecute()", ex);
	    	}
		}
		
		/**
		 * Returns the activity as Context, or null once it has been collected.
		 */
		private Context getContext() { return Activity.get(); }
	}
	
	/**
	 * OnClick() for a category click
	 * @param position The position in the list that the category was clicked on
	 */
	protected void onCategoryViewClick(int position) {
		// Opens the base class dialog for adding, editing or deleting the categories of the row at
		// this position.
		showCategoryAddEditDeleteDialog(position);
	}
	
	/**
	 * Called when the category has been clicked in the category and completed checkbox region
	 * 
	 * @param position The position in the list that was clicked
	 */
	protected void onCategoryCompletionViewClick(int position) {
		// Handles a tap in the combined category/completion zone: task rows get a chooser, other
		// rows go straight to the category dialog.
		Record record = null;
		if (m_adapter != null) {
			record = (Record)m_adapter.getItem(position);
		}
		
		// A missing record does nothing, and a non-task record opens only the category dialog.
		if (record == null || (record instanceof Record.Task) == false) {
			if (record != null) showCategoryAddEditDeleteDialog(position);
			return;
		}
		
		final int iListID = position;
		// The completion state is captured when the chooser opens. Choosing option 2 applies its
		// opposite, so the menu label and the action agree.
		final boolean bCompleted = isCompleted(iListID);
		final ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		final BaseActivity.SelectionDlgCallback callback = new BaseActivity.SelectionDlgCallback() {
			@Override
    		public void onResult(ArrayList<Object> arrayObjects, boolean[] checkedArray, int selectedIndex) {
    			if (arrayObjects != null && arrayObjects.size() > 0) {
    				GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayObjects.get(0);
    				if (option == null) return;

    				// Option 1 opens the category dialog for the same position; option 2 toggles
    				// completion.
    				if (option.m_lID == 1) {
    					showCategoryAddEditDeleteDialog(iListID);
    				} else if (option.m_lID == 2) {
    					// The record is looked up again by position at choice time and is skipped
    					// if that position no longer exists.
    					Record record = null;
    					if (m_adapter != null) {
    						record = (Record)m_adapter.getItem(iListID);
    					}
    					if (record != null) {
    						onComplete(record.m_lID, !bCompleted);
    					}
    				}
    			}
    		}
    		
    		@Override
    		public void onCancel() {
    		}
    	};
		
		// The labels follow the captured state: uncomplete for a completed task, complete
		// otherwise.
		arrayOptions.add(new GenericOptionList.GenericOption((long)1, getString(R.string.categories), R.drawable.menu_category));
		if (bCompleted == true) {
			arrayOptions.add(new GenericOptionList.GenericOption((long)2, getString(R.string.action_uncomplete), R.drawable.menu_complete));
		} else {
			arrayOptions.add(new GenericOptionList.GenericOption((long)2, getString(R.string.action_complete), R.drawable.menu_complete));
		}

		// No option is preselected (-1).
		showGenericSelection(arrayOptions, -1, false, callback, null);
	}
	
	/**
	 * Tasks and events report their own completed flag; contacts and positions with no record give
	 * false.
	 */
	private boolean isCompleted(int iListID) {
		boolean bCompleted = false;
		
		if (m_adapter != null) {
			Record record = (Record)m_adapter.getItem(iListID);
			if (record != null) {
				if (record instanceof Record.Task) {
					bCompleted = ((Record.Task)record).bCompleted;
				} else if (record instanceof Record.Event) {
					bCompleted = ((Record.Event)record).bCompleted;
				}
			}
		}
		
		return(bCompleted);
	}
	
	/**
	 * Supplies the base class location check with event data and options. Location info is filled
	 * for both events and tasks, and the resulting range is shown through onShowMapNearby.
	 */
	private boolean checkAndPromptForLocationInfo() {
		return(checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback() {
			@Override
			public Cursor getCursor(int iIndex) {
				// A single cursor is used, as getCursorCount reports, so the index is ignored.
				return(EventsListActivity.getFillEventLocationInfoCursor());
			}

			@Override
			public void onShowMap(long lOption, GpsHelper.GpsLocation location) {
				EventsListActivity.getMapNearbyOptionRange(TodayListActivity.this.getContext(), lOption, new EventsListActivity.MapNearbyGetOptionRangeCallback() {
					@Override
					public void onResults(boolean bResult, long lStart, long lEnd) {
						TodayListActivity.this.onShowMapNearby(lStart, lEnd);
					}
				});
			}

			@Override
			public void fillLocationInfo(BaseActivity.FillLocationCallback callback) {
				// Fills events first and then tasks with the same callback object.
				EventsListActivity.fillEventLocationInfo(TodayListActivity.this.getContext(), callback);
				TasksListActivity.fillTaskLocationInfo(TodayListActivity.this.getContext(), callback);
			}

			@Override
			public ArrayList<GenericOptionList.GenericOption> getOptions() {
				return(EventsListActivity.getMapNearbyOptions(TodayListActivity.this.getContext()));
			}

			@Override
			public int getCursorCount() {
				// One cursor, matching getCursor above.
				return(1);
			}

			@Override
			public boolean useSourceLocationPrompt() {
				return(false);
			}
		}));
	}
	
	/**
	 * Show the nearby events and tasks on a map, each type with its own marker color
	 */
	protected void onShowMapNearby(long lStart, long lEnd) {
		// Merges nearby events and tasks in the time range into one list of map points.
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayLocations = new ArrayList<PlacesAutocomplete.PlacesEntry>();
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayEvents = EventsListActivity.getNearbyEvents(getContext(), lStart, lEnd);
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayTasks = TasksListActivity.getNearbyTasks(getContext(), lStart, lEnd);
		
		if (arrayEvents != null && arrayEvents.size() > 0) {
			Iterator<PlacesAutocomplete.PlacesEntry> iter = arrayEvents.iterator();
			while (iter.hasNext()) {
				// Events get hue 0.0 and tasks 210.0, so markers of the two types are drawn in
				// different colors.
				iter.next().MapColorHue = 0.0f;
			}
			arrayLocations.addAll(arrayEvents);
		}
		
		if (arrayTasks != null && arrayTasks.size() > 0) {
			Iterator<PlacesAutocomplete.PlacesEntry> iter = arrayTasks.iterator();
			while (iter.hasNext()) {
				// Tasks are added after events, so map entries list events first.
				iter.next().MapColorHue = 210.0f;
			}
			arrayLocations.addAll(arrayTasks);
		}
		
		showMapLocations(arrayLocations);
	}
	
	protected void onMapNearby() {
		// Both location permissions are checked. If either is missing, a request is made, and on
		// grant this method runs again through the Runnable.
		String[] asPermissions = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
		if (hasPermission(asPermissions) == false) {
			requestPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new Runnable() {
				@Override
				public void run() {
					onMapNearby();
				}
			});
			return;
		}
		
		// Reached only with permissions granted; it starts the location prompt and fill flow.
		checkAndPromptForLocationInfo();
	}
	
	/**
	 * Ask the user to confirm and then roll over the tasks in a background thread
	 */
	protected void onRollover() {
		// Asks for confirmation, then rolls over tasks on a plain background thread while a
		// progress dialog is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.rollover_task_confirmation);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The progress dialog is shown on the UI thread before the worker starts, and is
				// dismissed from the UI thread when it ends.
				showGenericProgress(getString(R.string.action_rollover_delay), -1);
				
				new Thread() {
					@Override
					public void run() {
						Log.d(TAG, "rolloverTasks() thread start");
						
						// With no database open, the rollover is skipped, but the progress dialog
						// is still dismissed and the list refreshed.
						if (App.DB != null) {
							TasksListActivity.rolloverTasks(TodayListActivity.this.getContext());
						}
						
						// List and dialog changes must happen on the UI thread, so they are posted
						// back to it.
						TodayListActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (m_dlgGenericProgress != null) {
									m_dlgGenericProgress.dismiss();
								}
								
								refreshList(false);
							}
						});
						
						Log.d(TAG, "rolloverTasks() thread end");
					}
				}.start();
			}
		});
		builder.setNegativeButton(R.string.No, null);
		builder.show();
	}
	
	protected void onShowCompleted() {
		// Preselects the option whose id equals the stored "todayShowCompleted" value, or none
		// (-1) if nothing matches.
		ArrayList<GenericOptionList.GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
		long lShowCompleted = App.getPrefLong("todayShowCompleted");
		
		// Find the option currently selected
		int iSelected = -1;
		// The first matching id wins.
		for (int i=0; i<arrayOptions.size(); i++) {
			if (arrayOptions.get(i).m_lID == lShowCompleted) {
				iSelected = i;
				break;
			}
		}
		
		// A choice stores the new value, rebuilds the list and updates the widgets. Cancelling
		// changes nothing.
		showGenericSelection(arrayOptions, iSelected, false, new BaseActivity.SelectionDlgCallback() {
			@Override
    		public void onResult(ArrayList<Object> arrayObjects, boolean[] checkedArray, int selectedIndex) {
    			if (arrayObjects != null && arrayObjects.size() > 0) {
    				GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayObjects.get(0);
    				if (option != null) {
    					// Stored before refreshList, so the rebuild uses the new setting.
    					App.setPrefLong("todayShowCompleted", option.m_lID);
    					refreshList(true);
    					WidgetHelper.updateWidgets(TodayListActivity.this.getContext(), false);
    				}
    			}
    		}
    		
    		@Override
    		public void onCancel() { }
    	});
	}
	
	/**
	 * Multi-select menu entries by id: 1 delete, 2 add category, 3 set category. The add-category
	 * flow receives the chosen id as iOption.
	 */
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions() {
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
		arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
		arrayOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
		
		if (arrayOptions.size() > 0) {
			return(arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]));
		}
		
		return(null);
	}
	
	/**
	 * Adds a category to every selected row, or replaces their categories when iOption is 3.
	 * Returns without action when no database is open.
	 */
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arrayRecordIDs, int iOption) {
		if (App.DB == null) return;
		
		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");
		
		// The selection ids are list positions, narrowed to int below to fetch each row.
		ArrayList<Long> arrayIDs = arrayObjectToLong(arrayRecordIDs);
		// Transaction work is split into batches of 20 rows by the loop below.
		App.DB.beginTransaction("TodayListActivity.onMultiSelectAddCategory()");
		
		// Commit the changes in batches of 20 records
		int iBatchCount = 0;
		for (Long lID : arrayIDs) {
			// After 20 rows the transaction is ended and a new one begun. Example: 45 rows give
			// transactions of 20, 20 and 5 rows, the last closed after the loop.
			if (iBatchCount >= 20) {
				App.DB.endTransaction();
				App.DB.beginTransaction("TodayListActivity.onMultiSelectAddCategory()");
				iBatchCount = 0;
			}
			iBatchCount++;
			
			// Rows are read from the adapter at their current positions.
			Record record = (Record)m_adapter.getItem((int)lID.longValue());
			if (record.getType() == 1) {
				// The third argument is true when option 3 was chosen. The private flag follows
				// whether the category is private.
				App.DB.addCategoryToContact(sCategory, record.m_lID, (iOption == 3), isCategoryPrivate(sCategory));
			}
			
			if (record.getType() == 2) {
				App.DB.addCategoryToEvent(sCategory, App.DB.getEventIdFromInternalEventId(record.m_lID), (iOption == 3), isCategoryPrivate(sCategory));
			} else if (record.getType() == 3) {
				App.DB.addCategoryToTask(sCategory, record.m_lID, (iOption == 3), isCategoryPrivate(sCategory));
			}
		}
		
		App.DB.endTransaction();
		// Multi-select ends and the list refreshes after the last batch is closed.
		enableMultiSelectMode(false);
		refreshList();
	}
	
	/**
	 * Deletion runs in DeleteMultipleTask off the UI thread; this method only starts it. Returns
	 * without action when no database is open.
	 */
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayRecordIDs) {
		if (App.DB == null) return;
		
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		
		ArrayList<Long> arrayIDs = arrayObjectToLong(arrayRecordIDs);
		// The positions are snapshotted into records in the task's constructor, on this thread.
		new DeleteMultipleTask(this, arrayIDs).execute();
	}
	
	/**
	 * Check whether the event of this internal event has a recurrence
	 */
	protected boolean isRecurringInternalEvent(long lInternalEventID) {
		// Looks up the master event of an internal event and reads the recurrence text at column
		// index 11 of its cursor. Non-blank text means recurring.
		Cursor cursor = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(lInternalEventID));
		boolean bRecurring = false;
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Whitespace-only recurrence text counts as not recurring.
				String sRecurrence = cursor.getString(11);
				if (sRecurrence != null && sRecurrence.trim().length() > 0) {
					bRecurring = true;
				}
			}
			cursor.close();
		}
		
		return(bRecurring);
	}
	
	/**
	 * Builds the sort options on first use or when bReload is set. Ids are not in display order,
	 * so the selected index is resolved by id.
	 */
	protected GenericOptionList.GenericOption[] getSortByOptions(boolean bReload) {
		// The selected index is taken from "todaySortOption" only while it is still negative, and
		// falls back to 0 when no option matches.
		if (m_cSortByOpts == null || bReload == true) {
			ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
			arrayOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.sort_by_subject)));
			arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.sort_by_priority)));
			arrayOptions.add(new GenericOptionList.GenericOption(4L, getString(R.string.sort_by_status)));
			arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.sort_by_duedate)));
			arrayOptions.add(new GenericOptionList.GenericOption(5L, getString(R.string.sort_by_startdate)));
			arrayOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.sort_by_alarmdate)));
			arrayOptions.add(new GenericOptionList.GenericOption(6L, getString(R.string.sort_by_percent_complete)));
			arrayOptions.add(new GenericOptionList.GenericOption(7L, getString(R.string.sort_by_project)));
			m_cSortByOpts = arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
			
			if (m_iSelectedSortByOptionsIndex < 0) {
				m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefLong("todaySortOption"));
			}
			
			if (m_iSelectedSortByOptionsIndex < 0) {
				m_iSelectedSortByOptionsIndex = 0;
			}
		}
		
		return(m_cSortByOpts);
	}
	
	/**
	 * Stores the chosen sort id and the current sort order id. The order id is written only when
	 * an order option is selected.
	 */
	protected void onSortBy(String sLabel, long lID) {
		App.setPrefLong("todaySortOption", lID);
		
		GenericOptionList.GenericOption option = getSelectedSortOrderOption();
		if (option != null) {
			App.setPrefStr("todaySortOptionOrder", option.m_sID);
		}
	}
	
	/**
	 * Second sort list, used for events, offering start date and alarm date. Same lazy build and
	 * index fallback as the first list.
	 */
	protected GenericOptionList.GenericOption[] getSortByOptions2(boolean bReload) {
		if (m_cSortByOpts2 == null || bReload == true) {
			ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
			arrayOptions.add(new GenericOptionList.GenericOption(5L, getString(R.string.sort_by_startdate)));
			arrayOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.sort_by_alarmdate)));
			m_cSortByOpts2 = arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
			
			if (m_iSelectedSortByOptionsIndex2 < 0) {
				m_iSelectedSortByOptionsIndex2 = findSortByIndex2(App.getPrefLong("todaySortOptionEvents"));
			}
			
			if (m_iSelectedSortByOptionsIndex2 < 0) {
				m_iSelectedSortByOptionsIndex2 = 0;
			}
		}
		
		return(m_cSortByOpts2);
	}
	
	/**
	 * Stores the event sort id and the current event order id.
	 */
	protected void onSortBy2(String sLabel, long lID) {
		App.setPrefLong("todaySortOptionEvents", lID);
		
		GenericOptionList.GenericOption option = getSelectedSortOrderOption2();
		if (option != null) {
			App.setPrefStr("todaySortOptionOrderEvents", option.m_sID);
		}
	}
	
	protected int getMenuId() {
    	return(R.menu.todaylist);
    }
	
	protected int getVoiceCommandAppID() {
		return(9);
	}
	
	/**
	 * Get the options for the Task's show by drop down options
	 */
	private GenericOptionList.GenericOption[] getShowOptionsActive() {
		// Built once from the tasks list options. The checkbox entry with id 13 is located, and
		// its checked state is set from the stored preference.
		if (m_cShowOptionsActive == null) {
			m_cShowOptionsActive=TasksListActivity.getShowOptionsActive(getContext());
			
			for (GenericOptionList.GenericOption option : m_cShowOptionsActive) {
				// Only the first entry with id 13 is used; without one, no checkbox state is
				// tracked.
				if (option.m_lID == 13) {
					m_cShowOptionNoDueDate = option;
					break;
				}
			}
			
			// The checked state is seeded only on the first build. After that the dialog toggles
			// it directly.
			if (m_cShowOptionNoDueDate != null) {
				m_cShowOptionNoDueDate.m_bChecked = m_bShowOptionNoDueDate;
			}
		}
		
		return(m_cShowOptionsActive);
	}
	
    /**
     * Called from the show menu item
     */
	protected void onShowTasksActive() {
		// Opens the active show options with the current index preselected. Both OK and cancel
		// compare the checkbox with the stored flag, because the dialog changes the option's
		// checked state in place.
		showGenericSelection(getShowOptionsActive(), m_iSelectedShowOptionsActiveIndex, false, new BaseActivity.SelectionDlgCallback() {
			@Override
    		public void onResult(ArrayList<Object> arrayObjects, boolean[] checkedArray, int selectedIndex) {
    			if (arrayObjects != null && arrayObjects.size() > 0) {
    				boolean bForceRefresh = false;
    				
    				GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayObjects.get(0);

    				// Check the custom list items which are not part of the radio group
    		        if (m_cShowOptionNoDueDate != null && m_cShowOptionNoDueDate.m_bChecked != m_bShowOptionNoDueDate) {
    		        	// A changed checkbox is persisted, and bForceRefresh makes
    		        	// setShowOptionActive rebuild even if the radio choice is unchanged.
    		        	m_bShowOptionNoDueDate = m_cShowOptionNoDueDate.m_bChecked;
    		        	App.setPrefBool("todayShowOptionsNoDueDate", m_bShowOptionNoDueDate);
    		        	bForceRefresh = true;
    		        }

    		        // The first returned object is the radio choice.
    		        setShowOptionActive(option.m_lID, bForceRefresh);
    			}
    		}
    		
    		@Override
    		public void onCancel() { 
				// Check the custom list items which are not part of the radio group
		        if (m_cShowOptionNoDueDate != null && m_cShowOptionNoDueDate.m_bChecked != m_bShowOptionNoDueDate) {
		        	// On cancel the checkbox change is still kept and saved, and the list and
		        	// widgets are refreshed directly.
		        	m_bShowOptionNoDueDate = m_cShowOptionNoDueDate.m_bChecked;
		        	App.setPrefBool("todayShowOptionsNoDueDate", m_bShowOptionNoDueDate);
		        	refreshList(true);
	       		 	WidgetHelper.updateWidgets(TodayListActivity.this.getContext(), false);
		        }
    		}
    	});
	}
	
	/**
	 * Non-forced form: an unchanged id does nothing.
	 */
	private void setShowOptionActive(long lID) {
		setShowOptionActive(lID, false);
	}
	
	/**
	 * Stores the option and rebuilds the list, unless the id equals the stored one and bForce is
	 * false. Widgets update only when the id actually changed.
	 */
	private void setShowOptionActive(long lID, boolean bForce) {
		if (m_cShowOptionsActive == null) {
			getShowOptionsActive();
		}
		
		long lIDPrevious = App.getPrefLong("todayShowOptions");
		// Example: the stored id repeated with bForce true still rebuilds the list, but skips the
		// widget update below.
		if (lID == lIDPrevious && bForce == false) return;
		
		App.setPrefLong("todayShowOptions", lID);
		// Stored before the rebuild, so buildTodayList reads the new option.
		refreshList(true);

		// Find the option which matches this ID so we can pick it again the next time the show by dialog is opened
		for (int i=0; i<m_cShowOptionsActive.length; i++) {
			if (m_cShowOptionsActive[i].m_lID == lID) {
				m_iSelectedShowOptionsActiveIndex=i;
				break;
			}
		}   			
		
		// Widgets follow the stored setting, so they are refreshed only on a real change.
		if (lID != lIDPrevious) {
	   		 	WidgetHelper.updateWidgets(getContext(), false);
		}
	}
	
    /**
     * Returns the entry at the remembered index, building the options first if needed.
     */
    protected GenericOptionList.GenericOption getSelectedShowByOptionActive() {
		if (m_cShowOptionsActive == null) {
			getShowOptionsActive();
		}
		
		// The index defaults to 0 and is updated only by setShowOptionActive.
		return(m_cShowOptionsActive[m_iSelectedShowOptionsActiveIndex]);
    }
	
	
	/**
	 * Get the options for the Task's past due drop down options
	 */
	private GenericOptionList.GenericOption[] getShowOptionsPastDue() {
		// Built once from the tasks list past-due options and reused.
		if (m_cShowOptionsPastDue == null) {
			m_cShowOptionsPastDue=TasksListActivity.getShowOptionsPastDue(getContext());
		}
		
		return(m_cShowOptionsPastDue);
	}
	
    /**
     * Called from the second show menu item
     */
	protected void onShowTasksPastDue() {
		// The choice is applied without force, so picking the current option again does nothing.
		showGenericSelection(getShowOptionsPastDue(), m_iSelectedShowOptionsPastDueIndex, false, new BaseActivity.SelectionDlgCallback() {
			@Override
    		public void onResult(ArrayList<Object> arrayObjects, boolean[] checkedArray, int iSelectedIndex) {
    			if (arrayObjects != null && arrayObjects.size() > 0) {
    				GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayObjects.get(0);
    				setShowOptionPastDue(option.m_lID);
    			}
    		}
    		
    		@Override
    		public void onCancel() { }
    	});
	}
	
	private void setShowOptionPastDue(long lID) {
		setShowOptionPastDue(lID, false);
	}
	
	/**
	 * Same store, refresh and widget logic as setShowOptionActive, applied to the past-due option.
	 */
	private void setShowOptionPastDue(long lID, boolean bForce) {
		if (m_cShowOptionsPastDue == null) {
			getShowOptionsPastDue();
		}
		
		long lIDPrevious = App.getPrefLong("todayShowOptionsPastDue");
		// Unchanged ids return early unless forced.
		if (lID == lIDPrevious && bForce == false) return;
		
		// Changing to id 0 from another value also resets the category filter to "*" and stores 1
		// for "todayShowCompleted", both before the rebuild.
		if (lID == 0 && lIDPrevious != lID) {
			App.setPrefStr("todayCategory", "*");
			App.setPrefLong("todayShowCompleted", 1);
		}
			
		App.setPrefLong("todayShowOptionsPastDue", lID);
		refreshList(true);

		// Find the option which matches this ID so we can pick it again the next time the show by dialog is opened
		for (int i=0; i<m_cShowOptionsPastDue.length; i++) {
			if (m_cShowOptionsPastDue[i].m_lID == lID) {
				m_iSelectedShowOptionsPastDueIndex=i;
				break;
			}
		}     	
		
		// Widgets are refreshed only when the id changed.
		if (lID != lIDPrevious) {
	   		 	WidgetHelper.updateWidgets(getContext(), false);
		}
	}
	
    protected GenericOptionList.GenericOption getSelectedShowByOptionPastDue() {
		if (m_cShowOptionsPastDue == null) {
			getShowOptionsPastDue();
		}
		
		// The index defaults to 0 and is updated by setShowOptionPastDue.
		return(m_cShowOptionsPastDue[m_iSelectedShowOptionsPastDueIndex]);
    }
    
	/**
	 * Called when a priority button is clicked
	 */
	protected void onChangePriority(long lRecordID, long iPriority, String sPriority) {
		// The record id is passed as a string in a one-entry list, the form the tasks list
		// multi-select methods take.
		ArrayList<Object> arrayRecordIDs = new ArrayList<Object>();
		arrayRecordIDs.add(Long.toString(lRecordID));
		
		long lPriorityStyle = Tasks.getPriorityStyle();
		// Priority style 2 opens the priority chooser. Any other style computes the next priority
		// from the current one and m_hashPreviousPriorities, applies it directly, then redraws.
		if (lPriorityStyle == 2) {
			onMultiSelectSetPriority(arrayRecordIDs);
		} else {
			// Get the records priority so we can increment that value
			iPriority = TasksListActivity.getNextPriority(lRecordID, iPriority, m_hashPreviousPriorities);
			// The next priority is used both as the display string and as the number.
			onMultiSelectSetPriority(arrayRecordIDs, new TaskActivity.PriorityString(Long.toString(iPriority), iPriority));
			// Only a redraw, not a rebuild. Rows then show the new priority through the cached
			// fields read in getView.
			notifyDataSetChanged();
		}
		
		return;
	}

	/**
	 * Called when the priority option is selected in the context menu
	 * 
	 * @param arrayRecordIDs An ArrayList of the record IDs
	 */
	public void onMultiSelectSetPriority(ArrayList<Object> arrayRecordIDs) {
		// Passing null priority lets TasksListActivity decide how the priority is chosen.
		TasksListActivity.onMultiSelectSetPriority(this, arrayRecordIDs, null);
	}
	
	/**
	 * Sets the given priority on the records
	 * 
	 * @param arrayRecordIDs An ArrayList of the record IDs
	 */
	private void onMultiSelectSetPriority(ArrayList<Object> arrayRecordIDs, TaskActivity.PriorityString priorityString) {
		// Applies the given priority string to every listed record through TasksListActivity.
		TasksListActivity.onMultiSelectSetPriority(this, arrayRecordIDs, priorityString, null);
	}

}
