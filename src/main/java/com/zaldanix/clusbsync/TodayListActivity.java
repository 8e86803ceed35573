/*
 * Shows one scrollable list that mixes event, task and contact records returned by
 * Record.getTodayList, and lets the user view, edit, add, delete, complete, recategorize, read
 * aloud or map them. onResume posts a build of the internal table, and when it finishes
 * onBuildInternalTableCompleted calls buildTodayList, which hands the records to the private
 * RecordAdapter; the headers are then reset and the list is notified. Record type 1 is a contact,
 * 2 an event and 3 a task, matching the activities started for each. On tablets the activity also
 * keeps an embedded view screen and an edit screen per record type, selected through
 * m_iTabletRecordType. Show, past-due, completed, sort and category choices live in App
 * preferences, and changing them rebuilds the list and, when the stored value really changes,
 * refreshes the home-screen widgets.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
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
import android.os.Build;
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

import com.zaldanix.clusbsync.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * List screen built on BaseListActivity. The fields below hold the adapter, the embedded tablet
 * screens, widget-setting snapshots and the show-option state that is loaded from preferences in
 * initializeView.
 */
public class TodayListActivity extends BaseListActivity {
    private static final String TAG = "TodayListActivity";

    /**
     * Created in onCreate and only refilled through setData after that, so the list view keeps one
     * adapter for the activity's lifetime. onTTSList and isCompleted still check it for null.
     */
    private RecordAdapter m_adapter;
    /**
     * True when the "todayFutureDays" preference is above zero. getView then puts each event's
     * relative date in front of its time range, for example "<relative date>, 9:00 - 10:30".
     */
    private boolean m_bShowDate;
    /**
     * Reloaded in onResume from "taskCombineTapZoneCategoryCompletion", where only the value 1
     * makes it true. getView uses it to decide which click listener goes on the category zone and
     * on the completion checkbox's parent.
     */
    private boolean m_bCombineTapZoneCategoryCompletion = true;   // If true then the tap zone for the category and completion become synonymous.

    /**
     * Set by onTTSList when the adapter has no rows yet. onBuildInternalTableCompleted reads the
     * list aloud once loading finishes and then clears the flag, so a read-aloud request made
     * during loading is carried out later instead of being dropped.
     */
    private boolean m_bTTSOnLoad = false;
    
    /**
     * Embedded screens that are created only in tablet mode and stay null otherwise.
     * getViewActivity and getEditActivity pick one of them by m_iTabletRecordType.
     */
    protected TaskViewActivity m_cTaskViewActivity  = null;
    protected TaskActivity     m_cTaskEditActivity  = null;
    
    protected EventViewActivity m_cEventViewActivity  = null;
    protected EventActivity     m_cEventEditActivity  = null;

    protected ContactViewActivity  m_cContactViewActivity  = null;
    protected ContactEditActivity  m_cContactEditActivity  = null;

    /**
     * Snapshots of each widget's settings, taken in onResume. onPause compares the current
     * settings against them and redraws only the widgets whose settings differ.
     */
    protected ContentValues m_valuesWidgetSettingsTodayLarge = null;
    protected ContentValues m_valuesWidgetSettingsTodaySmall = null;
    protected ContentValues m_valuesWidgetSettingsTasksLarge = null;
    protected ContentValues m_valuesWidgetSettingsMonthView  = null;

    /**
     * Lazily filled by getShowOptionsActive. The index below points into this array, stays 0 until
     * setShowOptionActive finds the stored option ID, and is used by
     * getSelectedShowByOptionActive.
     */
    private GenericOption[] m_cShowOptionsActive  = null;
    private int             m_iSelectedShowOptionsActiveIndex = 0;
    /**
     * The active option whose ID is 13. It is kept so its checkbox state can be compared against
     * m_bShowOptionNoDueDate when the show dialog closes.
     */
    private GenericOption   m_cShowOptionNoDueDate = null;
    private boolean         m_bShowOptionNoDueDate = false;   // Determines if no due date is selected on the Show Active dialog.
    /**
     * Lazily filled by getShowOptionsPastDue. setShowOptionPastDue moves the index to the entry
     * whose ID matches the stored preference.
     */
    private GenericOption[] m_cShowOptionsPastDue = null;
    private int             m_iSelectedShowOptionsPastDueIndex = 0;
    
    /**
     * Reloaded from "calendarShowEmoji" in onResume. When it is true and an event has an emoji,
     * getView puts the emoji directly in front of the event name.
     */
    private boolean m_bShowEmoji = true;


    /**
     * Only clears the adapter and date flag. Adapter creation, tablet screens and view setup all
     * wait for onCreate.
     */
    public TodayListActivity() {
        super();
        m_adapter = null;
        m_bShowDate = false;
    }

    /**
     * Stores the embedded view screen for the current tablet record type in the inherited
     * m_cViewActivity and returns it; type 2, for example, returns m_cEventViewActivity. For any
     * type other than 1, 2 or 3 the field keeps its previous value, which is then returned.
     */
    protected BaseViewActivity getViewActivity() {
        if ( m_iTabletRecordType == 1 )
            m_cViewActivity = m_cContactViewActivity;
        else if ( m_iTabletRecordType == 2 )
            m_cViewActivity = m_cEventViewActivity;
        else if ( m_iTabletRecordType == 3 )
            m_cViewActivity = m_cTaskViewActivity;
        return m_cViewActivity;
    }

    /**
     * Works the same way as getViewActivity but for the edit screens: it stores and returns
     * m_cEditActivity, so a type outside 1 to 3 returns whatever edit screen was chosen last.
     */
    protected BaseEditActivity getEditActivity() {
        if ( m_iTabletRecordType == 1 )
            m_cEditActivity = m_cContactEditActivity;
        else if ( m_iTabletRecordType == 2 )
            m_cEditActivity = m_cEventEditActivity;
        else if ( m_iTabletRecordType == 3 )
            m_cEditActivity = m_cTaskEditActivity;
        
        return m_cEditActivity;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // In tablet mode one view screen and one edit screen are built for each record type up
        // front and given this activity's m_iThemeID. Outside tablet mode all six fields stay
        // null, so any code that touches them has to be behind an isTabletMode check.
        if ( isTabletMode() ) {
            m_cTaskViewActivity  = new TaskViewActivity();
            m_cTaskEditActivity  = new TaskActivity();
            
            m_cEventViewActivity  = new EventViewActivity();
            m_cEventEditActivity  = new EventActivity();

            m_cContactViewActivity  = new ContactViewActivity();
            m_cContactEditActivity  = new ContactEditActivity();
            
            // Make sure the views share the same theme...
            m_cTaskViewActivity.m_iThemeID  = m_iThemeID;
            m_cTaskEditActivity.m_iThemeID   = m_iThemeID;
            
            m_cEventViewActivity.m_iThemeID  = m_iThemeID;
            m_cEventEditActivity.m_iThemeID  = m_iThemeID;

            m_cContactViewActivity.m_iThemeID  = m_iThemeID;
            m_cContactEditActivity.m_iThemeID  = m_iThemeID;
        }

        // The no-title feature has to be requested before setContentView, which runs later inside
        // initializeView; the title bar is built separately by TitleBarHelper.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The adapter is built before App.initialize so it already exists on the success path, on
        // the encryption-password path and on the failure path.
        m_adapter = new RecordAdapter(this);
        
        // If DejaLink.initialize() returns false because of a problem opening the SD card,
        // check to see if the user has encryption enabled and if so then allow the user to
        // enter the password at this point.
        if ( App.initialize(this) == ClSqlDatabase.OpenDatabaseResult.Success ) {
            // Only after the database opens successfully are the context menu resource set, the
            // view built, typed keys routed to local search and overdue tasks rolled over through
            // TasksListActivity.autoRolloverTasks.
            m_iContextMenuID = R.menu.today_list_context;
            initializeView();
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
            TasksListActivity.autoRolloverTasks(getContext());
        } else {
            // If opening failed but encryption is enabled, the view is still built so
            // verifyEncryptionPassword can prompt for the password, and the activity stays open
            // without rolling tasks over.
            if ( ClSqlDatabase.useEncryption(getContext()) ) {
                initializeView();
                verifyEncryptionPassword();

                return;
            }
            
            // Any other open failure closes the screen. finish only schedules the close, so the
            // log line and the SD card error toast after it still run.
            finish();
            Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
            DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            return;
        }
    }
    
    @Override
    protected void initializeView() {
        // Runs from onCreate and again from onChangeDisplaySize, so every step here has to be safe
        // to repeat. It sets the content view and then rebinds the title bar, adapter, context
        // menus, show options, sort options and category filter.
        super.initializeView();
        setContentView(R.layout.base_list);
        
        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 10);
        
        // The right-hand pane holds the embedded record screen and is hidden outside tablet mode,
        // which leaves only the list visible.
        if ( !isTabletMode() ) {
            // If not in tablet mode then this view will be hidden.
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        }
        
        // Binds the existing adapter again after setContentView has replaced the list view, and
        // enables fast scrolling on the new list.
        setListAdapter(m_adapter);
        getListView().setFastScrollEnabled(true);

        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);

        initContextMenu();
        
        // Load the show options and apply them.
        m_bShowOptionNoDueDate = App.getPrefBool("todayShowOptionsNoDueDate");
        // The no-due-date flag is read just before this so getShowOptionsActive can copy it into
        // option 13. Both stored options are applied with bForceUpdate true, which saves the same
        // value again and rebuilds the list; widgets are not refreshed because the new ID equals
        // the stored one.
        setShowOptionActive(App.getPrefLong("todayShowOptions"), true);
        setShowOptionPastDue(App.getPrefLong("todayShowOptionsPastDue"), true);

        // Initialize the sort by options.
        getSortByOptions(true);
        
        // Any future-day count above zero means the list can include days other than today, so
        // event rows show their relative date.
        m_bShowDate = (App.getPrefLong("todayFutureDays", 0) > 0);
        // The left pane is registered for context menus so onOptions can open the screen-level
        // menu through openContextMenu; adjustContextMenu then sees a null menuInfo.
        setupListItemContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        setupRightLeftSwipeListener();
        
        // The category information is prepared before the category filter button is built with the
        // current filter from getCategoryFilter.
        initializeCategoryInfoArray();
        
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        initializeFilterEditText(false);
    }

    /**
     * Loads the records for the current filters into the adapter and, on tablets, makes sure the
     * viewed record is still present. It does not reset headers or notify the list; refreshList,
     * onBuildInternalTableCompleted and onShowPrivate do that right after calling it.
     */
    private void buildTodayList() {
        Log.d(TAG,"buildTodayList() START");

        // Calculate midnight at the start of tomorrow.
        final Calendar calAfter = Calendar.getInstance();
        // Clears the time-of-day fields and then adds one day. At 15:40 on any day, for example,
        // this gives 00:00:00.000 at the start of the next day.
        calAfter.set(Calendar.HOUR_OF_DAY, 0);
        calAfter.set(Calendar.MINUTE, 0);
        calAfter.set(Calendar.SECOND, 0);
        calAfter.set(Calendar.MILLISECOND, 0);
        calAfter.add(Calendar.DATE, 1);

        // If the filter is null then set the filter to "*":
        String sFilter = getCategoryFilter();
        // A null category filter becomes "*", the same value loadCategoryFilter uses for all
        // categories.
        if ( sFilter == null )
            sFilter = "*";

        // Private records are requested only when m_bHidePrivate is false. The category filter and
        // the text filter from getFilter are passed through to Record.getTodayList.
        ArrayList<Record> cData = Record.getTodayList(getContext(), (m_bHidePrivate == false), false, sFilter, getFilter());
        // The adapter keeps this list by reference, so later calls to getItem and getCount read it
        // directly.
        m_adapter.setData(cData);
        
        // On tablets, make sure the viewed record still exists.
        if ( isTabletMode() ) {
            // Make sure the viewing item still exists, it might have been deleted.
            boolean bFound = false;
            // Matches on record type and ID together, so an event and a task that share a numeric
            // ID are not mistaken for each other. With no viewed ID (0), the search is skipped and
            // the viewed record is treated as missing.
            if ( m_lViewRecordId > 0 ) {
                final int iCount = m_adapter.getCount();
                  for ( int iRow = 0; iRow < iCount; iRow++ ) {
                      Record cRecord = (Record) m_adapter.getItem(iRow);
                      if ( cRecord.getType() == m_iTabletRecordType &&
                           cRecord.m_lID == m_lViewRecordId ) {
                          bFound = true;
                          break;
                      }
                }
            }
            
            // Set the mode:
            if ( bFound == false ) {
                // Select the first non-private record.
                m_lViewRecordId = 0;
                // When the viewed record is gone or was never set, the first non-private row
                // becomes the viewed record and decides the tablet record type. If every row is
                // private, or the list is empty, m_lViewRecordId stays 0.
                final Record cRecord = getFirstNonPrivateRecord();
                if ( cRecord != null ) {
                    m_lViewRecordId    = cRecord.m_lID;
                    m_iTabletRecordType = cRecord.getType();
                }
            }
        }

        Log.d(TAG,"buildTodayList() END");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Each widget is redrawn only when isWidgetSettingsChanged reports a difference from the
        // snapshot taken in onResume. The tasks widget's updateWidget takes no extra flag, while
        // the other three are passed false.
        super.onPause();
        
        // Update any widgets one last time just to make sure they are up to date.
        if ( WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge) == true )
            WidgetTodayLarge.updateWidget(getContext(), false);

        if ( WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall) == true )
            WidgetTodaySmall.updateWidget(getContext(), false);

        if ( WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge) == true )
            WidgetTasksLarge.updateWidget(getContext());
        
        if ( WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView) == true )
            WidgetMonthView.updateWidget(getContext(), false);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.logIntent(getIntent(), "TodayListActivity.onResume()");
        
        // Without an open database the rest of resume is skipped, including the table build, the
        // widget snapshots and the preference reloads.
        if ( App.DB == null )
            return;
        
        if ( App.DB != null )
            m_hashCategoryInfo = App.DB.getCategoryListMap();
        
        // The build is posted on m_handler with a 10 ms delay so onResume returns first. It covers
        // the range from Record.getMinDate to Record.getMaxDate, and its result arrives in
        // onBuildInternalTableCompleted.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBuildInternalTable(Record.getMinDate(getContext()).getTimeInMillis(), Record.getMaxDate(getContext()).getTimeInMillis());
            }
        }, 10);
        
        // Remember the last screen we were on.
        App.setPrefStr("lastScreen", TodayListActivity.class.getName());
        // Tap-zone and display preferences are read again on every resume, so changes made on an
        // options screen take effect when the user comes back.
        m_bCombineTapZoneCategoryCompletion = (App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1);
        
        // Widget settings are captured here for onPause to compare against. Anything changed while
        // this screen is visible leads to a widget redraw when the screen pauses.
        m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsMonthView  = WidgetMonthView.getWidgetSettings(getContext());
        
        m_bShowEmoji = App.getPrefBool("calendarShowEmoji");
        m_bShowOptionNoDueDate = App.getPrefBool("todayShowOptionsNoDueDate");
    }
    
    @Override
    protected void onBuildInternalTableCompleted(int iResult, Object cResultData) {
        // After the internal table is built, the list is rebuilt from it. Headers are reset before
        // notifyDataSetChanged so getView can work out afresh which row opens each section.
        super.onBuildInternalTableCompleted(iResult, cResultData);

        buildTodayList();
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
        
        // Carries out a read-aloud request that onTTSList deferred because the list was still
        // empty, then clears the flag so it runs only once.
        if ( m_bTTSOnLoad == true ) {
            onTTSList();
            m_bTTSOnLoad = false;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result from super is ignored; whether the item was handled is decided only by
        // onMenuItem.
        super.onOptionsItemSelected(item);
        
        return onMenuItem(item.getItemId());
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu cMenu, ContextMenu.ContextMenuInfo menuInfo) {
        // Chooses which context-menu items fit the current tablet pane. Task view (type 3) and
        // event view (type 2) each get their own items. For contacts (type 1) the contact items
        // appear only while editing, and otherwise the add items appear. Outside tablet mode, or
        // with no record being viewed, all of these flags stay false.
        super.adjustContextMenu(cMenu, menuInfo);
        boolean bAddContext       = false;
        boolean bEventViewContext = false;
        boolean bTaskViewContext  = false;
        boolean bContactViewContext = false;
        
        boolean bTTSMenu = false;
        
        // If we are in tablet mode make sure the correct context menu is showing:
        if ( isTabletMode() == true &&
             isTabletModeOnViewRecord() ) {
            if ( m_iTabletRecordType == 3 ) {
                bTaskViewContext = true;
            } else if ( m_iTabletRecordType == 2 ) {
                bEventViewContext = true;
            } else if ( m_iTabletRecordType == 1 ) {
                if ( isTabletModeOnEditRecord() == true )
                    bContactViewContext = true;
                else
                    bAddContext = true;
            }
        }

        // A non-null menuInfo means a list row was long-pressed. The complete item is hidden for
        // non-task rows, and for tasks it is titled complete or uncomplete according to
        // bCompleted. A null menuInfo comes from the screen-level menu, where edit, delete and
        // complete are hidden.
        if ( menuInfo != null ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            if ( info != null ) {
                final Record cRecord = (Record) m_adapter.getItem(info.position);
                
                if ( cRecord != null ) {
                	if ( cRecord.getType() != 3 ) {
                		cMenu.findItem(R.id.item_menu_complete).setVisible(false);
                	} else {
                		if ( ((Record.Task) cRecord).bCompleted == true )
                    	    cMenu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
                        else
                    	    cMenu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
                	}
                }
            }
        } else {
            // Don't allow edit / delete / converts... just add and autosync.
            cMenu.findItem(R.id.item_menu_edit).setVisible(false);
            cMenu.findItem(R.id.item_menu_delete).setVisible(false);
            cMenu.findItem(R.id.item_menu_complete).setVisible(false);
        }
            
        // Show only the items that fit the current tablet view.
        cMenu.findItem(R.id.item_menu_send_event).setVisible(bEventViewContext);
        cMenu.findItem(R.id.item_menu_createshortcut_calendar).setVisible(bEventViewContext);

        cMenu.findItem(R.id.item_menu_send_task).setVisible(bTaskViewContext);
        cMenu.findItem(R.id.item_menu_createshortcut_task).setVisible(bTaskViewContext);
        cMenu.findItem(R.id.item_menu_rollover2).setVisible(bTaskViewContext);

        cMenu.findItem(R.id.item_menu_add_event).setVisible(bAddContext);
        cMenu.findItem(R.id.item_menu_add_task).setVisible(bAddContext);
        cMenu.findItem(R.id.item_menu_add_memo).setVisible(bAddContext);
        cMenu.findItem(R.id.item_menu_add_journal).setVisible(bAddContext);
        cMenu.findItem(R.id.item_menu_send_contact).setVisible(bAddContext);
        cMenu.findItem(R.id.item_menu_createshortcut_contact).setVisible(bAddContext);

        cMenu.findItem(R.id.item_menu_showphones).setVisible(bContactViewContext);
        cMenu.findItem(R.id.item_menu_merge).setVisible(bContactViewContext);

        // Text-To-Speech
        if ( bAddContext ||
             bEventViewContext ||
             bTaskViewContext )
            bTTSMenu = true;
        // The read-aloud item shows when the add, event-view or task-view flag is set. The
        // contact-view flag alone does not show it.
        cMenu.findItem(R.id.item_menu_tts_record).setVisible(bTTSMenu);

        // Adjust the context menu of the view activity.
        if ( isTabletMode() == true &&
             isTabletModeOnViewRecord() == true &&
             m_iTabletRecordType == 3 )
            getViewActivity().adjustContextMenu(cMenu, menuInfo);
   }

    /**
     * On tablets the viewed ID is cleared first, so the rebuild inside refreshList picks the first
     * non-private record as the new one, and showTabletViewRecord then displays it. Multi-select
     * is left before the list is rebuilt.
     */
    private void onRecordDeleted() {
        if ( isTabletMode() == true ) {
            // Make room for a new view.
            m_lViewRecordId = 0;
        }

        if ( isMultiSelectMode() )
            enableMultiSelectMode(false);
        
        refreshList(false);

        if ( isTabletMode() == true )
            showTabletViewRecord(m_lViewRecordId);
    }
    
    @Override
    protected void onDelete(long iPosition) {
        // The position is cast to an int index into the adapter, and each record type uses its own
        // confirmation helper. The callbacks run after the user answers. For tasks and contacts
        // they report the deletion and call onRecordDeleted whatever iResult is.
        super.onDelete(iPosition);

        final Record entry = (Record) m_adapter.getItem((int)iPosition);
        final String sName = entry.sName;
        
        if ( entry.getType() == 3 ) {
            App.deleteTaskConfirm(entry.m_lID, getContext(), new DejaLink.GenericCallback() {
                @Override
                public void onComplete(int iResult) {
                    onUserDeletedRecord(3, entry.m_lID);
                    onRecordDeleted();
                }
            }, m_iThemeID);
        } else if ( entry.getType() == 2 ) {
            App.deleteEventConfirm(entry.m_lID, this, new DejaLink.GenericCallback() {
                @Override
                public void onComplete(int iResult) {
                    // For events, only a RESULT_OK answer on a tablet clears the viewed ID before
                    // the list is refreshed and the tablet pane redrawn. onRecordDeleted then runs
                    // as well, clearing the ID on tablets and refreshing once more.
                    if ( iResult == Activity.RESULT_OK && isTabletMode() )
                        m_lViewRecordId = 0;
                    
                    refreshList(false);

                    // We need to show the new tablet record.
                    if ( isTabletMode() == true )
                        showTabletViewRecord(m_lViewRecordId);

                    onUserDeletedRecord(2, entry.m_lID);
                    onRecordDeleted();
                }
            }, m_iThemeID);
        } else if ( entry.getType() == 1 ) {
            App.deleteContactConfirm(getContext(), entry.m_lID, new DejaLink.GenericCallback() {
                @Override
                public void onComplete(int iResult) {
                    onUserDeletedRecord(1, entry.m_lID);
                    onRecordDeleted();
                }
            });
        }
        
    }
    
    @Override
    protected boolean onView(int iPosition, long lID) {
        // Continues only if super allows the view. The record's type becomes m_iTabletRecordType.
        // On tablets the record is shown in the right pane and the context position is remembered.
        // Otherwise a view activity is started with the record's content URI, for example
        // Events.CONTENT_URI plus "/42" for event ID 42.
        boolean bResult = super.onView(iPosition, lID);
        if ( bResult == true ) {
            if ( isTabletMode() == true ) {
                m_lContextRecordID       = lID;
                m_iContextRecordPosition = iPosition;
            }
            
            final Record cRecord = (Record) m_adapter.getItem(iPosition);
            if ( cRecord == null )
                return bResult;
            
            m_iTabletRecordType = cRecord.getType();

            if ( isTabletMode() ) {
                showTabletViewRecord(cRecord.m_lID);
            } else {
	            Intent intent = null;
	    		// Only types 2, 3 and 1 build an intent. Any other type leaves it null, and
	    		// nothing is started.
	    		switch ( m_iTabletRecordType ) {
				    case 2:
				    	intent = new Intent(getContext(), EventViewActivity.class);
				        Uri eventUri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(cRecord.m_lID));
				        intent.setData(eventUri);
				    	break;
				    case 3:
				    	intent = new Intent(getContext(), TaskViewActivity.class);
				        Uri taskUri = Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(cRecord.m_lID));
				        intent.setData(taskUri);
				    	break;
				    case 1:
				    	intent = new Intent(getContext(), ContactViewActivity.class);
				        final Uri uriContact = Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(cRecord.m_lID));
				        intent.setData(uriContact);
				    	break;
	    		}
	
	    		if ( intent != null ) {
		            intent.setAction(Intent.ACTION_VIEW);
		            // This request code is matched in onActivityResult, which refreshes the list
		            // when the view screen returns.
		            startActivityForResult(intent, 588200);
	    		}
            }
        }
        
        return bResult;
    }

    @Override
    protected boolean onEdit(int iPosition, long lID, Bundle extras) {
        // Uses the row remembered from a long press when there is one, and otherwise the given
        // position and ID. On tablets a non-zero lID replaces the viewed ID, while lID 0 keeps the
        // current record and opens it for editing.
        boolean bResult = super.onEdit(iPosition, lID, extras);
        if ( bResult == true ) {
            if ( m_iContextRecordPosition < 0 ) {
                // No context position was remembered, so use the given one.
                m_iContextRecordPosition = iPosition;
                m_lContextRecordID       = lID;
            }

            final Record cRecord = (Record) m_adapter.getItem(m_iContextRecordPosition);
            if ( cRecord == null )
                return bResult;
            
            m_iTabletRecordType = cRecord.getType();
            
            if ( isTabletMode() ) {
                if ( lID != 0 )
                    m_lViewRecordId = lID;
                showTabletEditRecord(m_lViewRecordId, extras);
            } else {
	            Intent intent = null;
	
	    		// Events build the URI with Uri.withAppendedPath and a string ID, while tasks and
	    		// contacts use ContentUris.withAppendedId. Both add the numeric ID as the last
	    		// path segment.
	    		if ( m_iTabletRecordType == 2 ) {
	    	        intent = new Intent(this, EventActivity.class);
	    	        Uri eventUri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(cRecord.m_lID));
	    	        intent.setData(eventUri);
	    		} else if ( m_iTabletRecordType == 3 ) {
	                Uri taskUri = ContentUris.withAppendedId(Tasks.CONTENT_URI, cRecord.m_lID);
	                intent = new Intent(this, TaskActivity.class);
	        		intent.setData(taskUri);
	    		} else if ( m_iTabletRecordType == 1 ) {
	                final Uri uriContact = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, cRecord.m_lID);
                	intent = new Intent(this, ContactEditActivity.class);
                	intent.setData(uriContact);
	    		}
	    		
	    		if ( intent != null ) {
		    		intent.setAction(Intent.ACTION_EDIT);
		    		// Extras supplied by the caller go to the editor unchanged. Request code
		    		// 588201 is shared with the add actions, and any return refreshes the list.
		    		if ( extras != null )
		        	    intent.putExtras(extras);
		    		
		            startActivityForResult(intent, 588201);	
	    		}
            }
        }
        
        return bResult;
    }

    @Override
    protected boolean onMenuItem(int iMenuId) {
        // The context row index is read before super runs, and only the complete case uses it.
        int      iId      = m_iContextRecordPosition;
        
        boolean bResult = super.onMenuItem(iMenuId);
        try {
            switch ( iMenuId ) {
                // Each handled item returns true at once. Any other item returns the result from
                // super.
                case R.id.item_menu_rollover: onRollover(); return true;
                case R.id.item_menu_show:     onShowTasksActive(); return true;
                case R.id.item_menu_show2:    onShowTasksPastDue(); return true;
                case R.id.item_menu_show_completed: onShowCompleted(); return true;
                
                case R.id.item_menu_complete: {
                    // The cast assumes the pressed row is a task, which adjustContextMenu ensures
                    // by hiding this item for other types. Any exception thrown in these handlers
                    // is caught and logged, and super's result is returned instead.
                    final Record.Task cTask = (Record.Task) m_adapter.getItem(iId);
                    if ( cTask != null )
                        onComplete(cTask.m_lID, !cTask.bCompleted);
                } return true;

                case R.id.item_menu_map_nearby: onMapNearby(); return true;
                                    
                default: break;
            }
        } catch(Exception e) {
            Log.e(TAG, "onMenuItem()", e);
        }
        
        return bResult;
    }
    
    /**
     * When completion codes are supported, the user is asked for one first. Otherwise the task is
     * completed right away with a null code.
     */
    protected void onComplete(final long lID, boolean bComplete) {
        if ( App.isCompletionCodeSupported() )
            onCompleteCodePrompt(lID, bComplete);
        else     
            onComplete(lID, bComplete, (String)null);
    }
    
    /**
     * The task changes only if the dialog is dismissed with OK. Any other dismissal leaves the
     * task as it was.
     */
    protected void onCompleteCodePrompt(final long lID, final boolean bComplete) {
        // Prompt the user for the completion code.
        final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if ( dlg.isOK() ) {
                    onComplete(lID, bComplete, dlg.getCompletionCode());
                }
            }
        });
        dlg.show();
    }
    
    protected void onComplete(final long lID, boolean bComplete, String sCompletionCode) {
        // Writes the completion state, rebuilds the list and reports a change to a type 3 record.
        // A toast is shown only when the task is being marked complete, not when it is
        // uncompleted.
        if ( App.DB == null )
            return;
        
        App.completeTask(getContext(), lID, bComplete, sCompletionCode);
        
        refreshList(false);
        onUserChangedRecord(3, lID);

        if ( bComplete == true )
            Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lID), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void refreshList(boolean bDeleteInternalTable) {
        buildTodayList();
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent cValues) {
        super.onActivityResult(iRequestCode, iResultCode, cValues);
        
        // Each of the three request codes only refreshes the list. Any other code is ignored here
        // after super has handled it.
        switch ( iRequestCode ) {
            case 588205: {
                refreshList(false);
            } break;

            case 588200: {   // View
                refreshList(false);
            } break;
            
            case 588201: {   // Add / Edit
                refreshList(false);
            } break;
    	}
    }

    @Override
    protected void onChangeDisplaySize(int iDisplaySizeID) {
        // The old size is captured before super runs, because the comparison below needs the value
        // from before the change. Choosing the same size again does nothing beyond super's own
        // work.
        final int iDisplaySizeID_Old = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iDisplaySizeID);
        
        if ( iDisplaySizeID_Old != iDisplaySizeID ) {
            // A new size rebuilds the whole view, reloads the adapter's text styles and redraws
            // every row with fresh headers.
            initializeView();
            m_adapter.resetHeaders();
            m_adapter.updateStyle();
            m_adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected boolean isPrivate(int iPosition) {
    	// The position has to be in range: getItem returns null outside it, and the result is
    	// dereferenced without a check.
    	return ((Record)m_adapter.getItem(iPosition)).bPrivate;
    }

    @Override
    protected void onShowPrivate() {
        // Rebuilds the list so that m_bHidePrivate, which super has just changed, decides whether
        // private records are fetched.
        super.onShowPrivate();
        
        buildTodayList();
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onOptions() {
        // When alternate context items exist, the options screen is opened. Otherwise the
        // screen-level context menu of the left pane is shown, which reaches adjustContextMenu
        // with a null menuInfo.
        super.onOptions();

        if ( m_arrayAlternateContextItems != null )
            startActivity(new Intent(getContext(), TodayOptionsActivity.class));
        else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }

	/**
	 * Gives the layout for the embedded view screen of the current record type, or -1 when the
	 * type is not 1, 2 or 3.
	 */
	protected int getViewLayoutId() {
		int iLayoutID = -1;

		if ( m_iTabletRecordType == 3 )
			iLayoutID = R.layout.task_view;
		else if ( m_iTabletRecordType == 2 )
			iLayoutID = R.layout.event_view;
		else if ( m_iTabletRecordType == 1 )
			iLayoutID = R.layout.contact_view;

		return iLayoutID;
	}

	/**
	 * Gives the layout for the embedded edit screen of the current record type, or -1 for any
	 * other type.
	 */
	protected int getEditLayoutId() {
		int iLayoutID = -1;

		if ( m_iTabletRecordType == 3 )
			iLayoutID = R.layout.task;
		else if ( m_iTabletRecordType == 2 )
			iLayoutID = R.layout.event;
		else if ( m_iTabletRecordType == 1 )
			iLayoutID = R.layout.contact_edit;

		return iLayoutID;
	}
	
	/**
     * Returns the first non-private record.
     * @return null if all records are private, return the first non-private record otherwise.
    */
    protected Record getFirstNonPrivateRecord() {
        // bFound is needed because after the loop cRecord holds the last row examined even when
        // that row was private. An empty list skips the loop and returns null.
        boolean bFound = false;
        Record cRecord = null;
        final int iCount = m_adapter.getCount();
        for ( int iRow = 0; iRow < iCount; iRow++ ) {
            cRecord = (Record) m_adapter.getItem(iRow);
            if ( cRecord.bPrivate == false ) {
                bFound = true;
                break;
            }
        }
        
        if ( bFound == false )
            cRecord = null;
        
        return cRecord;
    }
	
    @Override
    protected void adjustAlternateContextMenu() {
        // Fills in the current-selection text of the three show items in the alternate menu. The
        // active and past-due items show the selected option's label, and the completed item shows
        // the description of the stored "todayShowCompleted" value. A null or empty item list
        // leaves everything unchanged.
        super.adjustAlternateContextMenu();
        
        if ( m_arrayAlternateContextItems == null ||
        	 m_arrayAlternateContextItems.size() == 0 )
        	return;
        
        for ( int iItem = 0; iItem < m_arrayAlternateContextItems.size(); iItem++ ) {
            GenericOption option = m_arrayAlternateContextItems.get(iItem);
            if ( option != null ) {
                if ( option.m_lID == R.id.item_menu_show ) {
                    option.m_sSelection = getSelectedShowByOptionActive().m_sLabel;
                } else if ( option.m_lID == R.id.item_menu_show2 ) {
                    option.m_sSelection = getSelectedShowByOptionPastDue().m_sLabel;
                } else if ( option.m_lID == R.id.item_menu_show_completed ) {
                    option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "todayShowCompleted"));
                }
            }
        }
    }
	
            /**
             * Splits the row's stored category string into an array with
             * Categories.categoriesToArray. It returns null when the position has no record.
             */
            protected String[] getCategories(int position) {
                final Record cTasks = (Record) getListAdapter().getItem(position);
                if ( cTasks != null )
                    return Categories.categoriesToArray(cTasks.sCategory);
                
                return null;
            }
        
            /**
             * Joins the chosen categories into one string and stores both the normalized list and
             * its first category, plus a modified timestamp. Nothing is written when the position
             * has no record.
             */
            protected void onChangeRecordCategories(int iPosition, String[] sCategories) {
                final Record cRecord = (Record) getListAdapter().getItem(iPosition);
                ContentValues values = new ContentValues();
        
                final String sCategory = Categories.arrayToCategories(sCategories);
                
                if ( cRecord != null ) {
            		final long lRecordID = cRecord.m_lID;                
            		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
                    values.put("clxcategory", Categories.getFirstCategory(sCategory));
            		values.put("modifiedHH", System.currentTimeMillis());
                
                	if ( cRecord.getType() == 1 ) {
        	    	App.DB.updateContact(lRecordID, values);
        	    	onUserChangedRecord(1, lRecordID);
        	    } else if ( cRecord.getType() == 2 ) {
        			// Events in the list carry internal IDs, so the master event ID is looked up
        			// first. The master is updated, and then the same category values with an
        			// internal_modifiedHH timestamp go to the internal rows that belong to that
        			// master.
        			long lMasterEventId = App.DB.getEventIdFromInternalEventId(lRecordID);
        	    	App.DB.updateEvent(lMasterEventId, values);
        	    	
        	    	values.clear();
            		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
                    values.put("clxcategory", Categories.getFirstCategory(sCategory));
                    values.put("internal_modifiedHH", System.currentTimeMillis());
        	    	App.DB.updateInternalEventByMasterID(lMasterEventId, values);
        	    	// Event changes are reported under the master event ID, while contacts and
        	    	// tasks use their own row ID.
        	    	onUserChangedRecord(2, lMasterEventId);
                } else if ( cRecord.getType() == 3 ) {
            		App.DB.updateTask(lRecordID, values);
            		onUserChangedRecord(3, lRecordID);
                }
                
                refreshList(false);
            }
            }
    	    
    	    @Override
    	    protected void onCategoryAdd(String sCategory) {
    	        // In multi-select mode the category is added to every selected row. Otherwise only
    	        // the row stored in m_iCategoryClickedPosition is changed.
    	        if ( isMultiSelectMode() ) {
    	            onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
    	        } else {
    	            final Record cRecord = (Record) getListAdapter().getItem(m_iCategoryClickedPosition);
    	            ContentValues values = new ContentValues();
    	            if ( cRecord != null ) {
    	        		final long lRecordID = cRecord.m_lID;
    	        		String sCategories = Categories.getNormalizedCategoryList(cRecord.sCategory);
    	        		// The new category is appended to the already normalized list, and the
    	        		// combined string is normalized again so it follows the same rules as a
    	        		// list built by onChangeRecordCategories.
    	        		sCategories += sCategory;
                		sCategories = Categories.getNormalizedCategoryList(sCategories);
    	        		
    	                values.put("multiCategory", sCategories);
                        values.put("clxcategory", Categories.getFirstCategory(sCategories));
    	        		values.put("modifiedHH", System.currentTimeMillis());
    	                
    	            	if ( cRecord.getType() == 1 ) {
    	    	    		App.DB.updateContact(lRecordID, values);
    	    	    		onUserChangedRecord(1, lRecordID);
    	    	    	} else if ( cRecord.getType() == 2 ) {
    	        			// Like onChangeRecordCategories, an event updates its master record
    	        			// and then the internal rows tied to that master, each with its own
    	        			// modified timestamp.
    	        			long lMasterEventId = App.DB.getEventIdFromInternalEventId(lRecordID);
    	    	            App.DB.updateEvent(lMasterEventId, values);

    	    	            values.clear();
                            values.put("multiCategory", sCategories);
                            values.put("clxcategory", Categories.getFirstCategory(sCategories));
                            values.put("internal_modifiedHH", System.currentTimeMillis());
                            App.DB.updateInternalEventByMasterID(lMasterEventId, values);
                            onUserChangedRecord(2, lMasterEventId);
    	                } else if ( cRecord.getType() == 3 ) {
    	        			App.DB.updateTask(lRecordID, values);
    	        			onUserChangedRecord(3, lRecordID);
    	                }

    	            	refreshList(false);
    	            }
                }
    	    }
    
    @Override
    protected long getContactID(int iPosition) {
        // Takes the first semicolon-separated entry of sContactIds and parses it as a long, so
        // "12;40" gives 12. With no linked contacts the result is 0, and an entry that is not a
        // number makes Long.parseLong throw.
        Record cRecord = (Record) m_adapter.getItem(iPosition);
        long lContactID = 0;
        
        if ( cRecord.sContactIds != null &&
             cRecord.sContactIds.length() > 0 ) {
            String sContactId = CL_Tables.getFirstEntryInList(cRecord.sContactIds, ";");
            if ( sContactId != null &&
                 sContactId.length() > 0 )
                lContactID = Long.parseLong(sContactId);
        }
        
        return lContactID;
    }

    @Override
    protected void onSwipeMap(int iPosition) {
        // The map is opened only when the row has a non-empty location. Rows without one, or
        // positions without a record, are ignored.
        Record cRecord = (Record) m_adapter.getItem(iPosition);
        
        if ( cRecord != null &&
             cRecord.sLocation != null &&
             cRecord.sLocation.length() > 0 )
            launchMap(cRecord.sLocation);
   }

    @Override
    protected String getContextMenuSelectionName() {
        // Returns an empty title when no row is remembered. A private row's name is replaced by
        // "*****" while private masking is on.
        String sTitle = "";
        if ( m_iContextRecordPosition < 0 )
            sTitle =  "";
        else {
            Record cRecord = (Record) m_adapter.getItem(m_iContextRecordPosition);
            if ( cRecord != null ) {
                sTitle = cRecord.sName;
                
                if ( m_bMaskPrivate &&
                     cRecord.bPrivate )
                    sTitle = "*****";
            }
        }
        
        return sTitle;
    }

    @Override
    protected boolean showSearchOnLaunch() {
        // Opens the search on launch when super already wants it or when "launchInSearchToday" is
        // 1. Its default is 0, so the setting is off unless the user turns it on.
        boolean bResult = super.showSearchOnLaunch();
        
        if ( bResult == false &&
             App.getPrefLong("launchInSearchToday", 0) == 1 )
            bResult = true;
        
        return bResult;
    }
    
    @Override
    protected void onAdd() {
        // Offers two choices with IDs 0 (event) and 1 (task), and only the first selected option
        // is acted on. An empty selection or a cancel does nothing.
        super.onAdd();

        final GenericOption[] cOptions = { new GenericOption(0, getString(R.string.add_event), R.drawable.main_calendar),
                                           new GenericOption(1, getString(R.string.add_task), R.drawable.main_tasks) };
        
        showGenericSelection(cOptions, -1, false, new SelectionDlgCallback() {
            @Override
            public void onResult(ArrayList<Object> cSelected, boolean[] baSelected, int iWhich) {
                if ( cSelected == null ||
                     cSelected.size() <= 0 )
                    return;
                
                switch ( (int)((GenericOption)cSelected.get(0)).m_lID ) {
                    case 0: onAddEvent(); break;
                    case 1: onAddTask();  break;
                }
            }
            
            @Override
            public void onCancel() {
            }
        });
    }
    
    /**
     * Opens the event editor to add a new event.
     */
    protected void onAddEvent() {
        // Now execute the intent
        Intent intent = new Intent(this, EventActivity.class);
        // The editor opens in insert mode and gets the date from getAddDate as "displayDay".
        intent.setAction(Intent.ACTION_INSERT);
        
        intent.putExtra("displayDay", getAddDate());

        // The active category filter is offered as the new event's category only when it is a real
        // category rather than "*" or "-", and only when no default calendar category is set. A
        // filter of "Work" with an empty default, for example, sends "Work" as extraCategory.
        String sFilter = getFirstCategoryFilter();
        if ( sFilter != null &&
        	 sFilter.equalsIgnoreCase("*") == false &&
        	 sFilter.equalsIgnoreCase("-") == false ) {
            String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
            if ( sDefaultCategory == null || sDefaultCategory.length() == 0 )
            	intent.putExtra("extraCategory", sFilter);
        }
        
        // Shares request code 588201 with editing, so returning from the editor refreshes the
        // list.
        startActivityForResult(intent, 588201);
    }

    /**
     * Opens the task editor to add a new task.
     */
    protected void onAddTask() {
        // Now execute the intent
        Intent intent = new Intent(this, TaskActivity.class);
        // The task editor opens in insert mode with no date extra.
        intent.setAction(Intent.ACTION_INSERT);

        // Follows the same category rule as onAddEvent, but checks the "defaultCategoryTask"
        // preference instead.
        String sFilter = getFirstCategoryFilter();
        if ( sFilter != null &&
        	 sFilter.equalsIgnoreCase("*") == false &&
        	 sFilter.equalsIgnoreCase("-") == false ) {
            String sDefaultCategory = App.getPrefStr("defaultCategoryTask", "");
            if ( sDefaultCategory == null || sDefaultCategory.length() == 0 )
            	intent.putExtra("extraCategory", sFilter);
        }
        
        startActivityForResult(intent, 588201);
    }

    @Override
    protected void onChangeCategoryFilter(String sCategory) {
        // Saves the filter under "todayCategory", where loadCategoryFilter reads it back, and then
        // rebuilds the list with it.
        super.onChangeCategoryFilter(sCategory);
        
        App.setPrefStr("todayCategory", sCategory);
        refreshList(true);
    }

    @Override
    protected void onTTSList() {
        // Reading aloud waits until the adapter has at least one row. The flag is picked up in
        // onBuildInternalTableCompleted, so calling this before the table is built is fine.
        if ( m_adapter == null ||
             m_adapter.m_cData == null ||
             m_adapter.m_cData.size() == 0 ) {
            // If the list has not been loaded yet, postpone the TTS operation until it has.
            m_bTTSOnLoad = true;
        } else
            super.onTTSList();
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int iStart, int iCount) {
        // Returns up to iCount spoken strings starting at row iStart, in list order. With 7 rows,
        // iStart 5 and iCount 3, for example, only rows 5 and 6 are returned. Each record goes to
        // the getTTSForEntry overload that matches its subclass.
        if ( App.DB == null )
            return null;

        String sText = null;
        int iAdded = 0;

        ArrayList<String> cData = new ArrayList<String>();
        
        ArrayList<Record> cRecords = m_adapter.m_cData;
        if ( cRecords != null ) {
            int iEnd = cRecords.size();
            
            for ( int iRow = iStart; iRow < iEnd; iRow++ ) {
                if ( iAdded >= iCount )
                    break;
                
                Record cRecord = cRecords.get(iRow);
                
                if ( cRecord instanceof Record.Contact ) {
                    Record.Contact cContactRecord = (Record.Contact) cRecord;
                    sText = getTTSForEntry(getContext(), cContactRecord);
                }
                else if ( cRecord instanceof Record.Event ) {
                    Record.Event cEventRecord = (Record.Event) cRecord;
                    sText = getTTSForEntry(getContext(), cEventRecord);
                }
                else if ( cRecord instanceof Record.Task ) {
                    Record.Task cTaskRecord = (Record.Task) cRecord;
                    sText = getTTSForEntry(getContext(), cTaskRecord);
                }
                
                cData.add(sText);
                iAdded++;
            }
        }
                
        return cData;
    }
    
    /**
     * Builds "<contact label>, name, company" and leaves out the parts that are missing. A contact
     * with name A and no company gives "<contact label>, A", and one with only company B gives
     * "<contact label>, B".
     */
    public static final String getTTSForEntry(Context context, Record.Contact cContactRecord) {
        String sTTS = "";
        String sName = cContactRecord.sName;
        String sCompany = cContactRecord.sCompany;
        
        if ( sName == null ) sName = "";
        if ( sCompany == null ) sCompany = "";
        
        if ( sCompany.length() > 0 ) {
            if ( sName.length() > 0 )
                sName += ", ";
            sName += sCompany;
        }

        sTTS = context.getString(R.string.contact) + ", " + sName;
        
        return sTTS;
    }

    /**
     * Builds the event's spoken text with EventsListActivity from its name, start, end and all-day
     * flag, then puts the event label in front.
     */
    public static final String getTTSForEntry(Context context, Record.Event cRecord) {
        String sName = EventsListActivity.getTTSForEntry(context, cRecord.sName, cRecord.lStartTime, cRecord.lEndTime, cRecord.bAllday);

        sName = context.getString(R.string.Event) + ", " + sName;
        
        return sName;
    }
    
    /**
     * Builds the task's spoken text with TasksListActivity from its name, start and due times,
     * then puts the task label in front.
     */
    public static final String getTTSForEntry(Context context, Record.Task cRecord) {
        String sName = TasksListActivity.getTTSForEntry(context, cRecord.sName, cRecord.lStartTime, cRecord.lDueTime);

        sName = context.getString(R.string.Task) + ", " + sName;

        return sName;
    }
    
    @Override
    protected void loadCategoryFilter() {
        // The default is "*", and any stored name that counts as all categories is turned into "*"
        // as well, so later code only has to check for one form.
        m_sCategoryFilter = App.getPrefStr("todayCategory", "*");
        if ( isCategoryNameAllCategories(m_sCategoryFilter) )
            m_sCategoryFilter = "*";
    }

    @Override
    protected void onCalendarRefresh() {
        // Rebuilds the internal table over the full date range, and onBuildInternalTableCompleted
        // then rebuilds the list from it.
        super.onCalendarRefresh();
        
        startBuildInternalTable(Record.getMinDate(getContext()).getTimeInMillis(), Record.getMaxDate(getContext()).getTimeInMillis());
    }
    
    @Override
    protected void onRecordAdded(int iRecordType) {
        // A new task only needs the list rebuilt, while a new event needs the internal table
        // rebuilt through onCalendarRefresh. Contacts (type 1) and other types cause no refresh
        // here.
        if ( iRecordType == 3 )
            refreshList(true);
        else if ( iRecordType == 2 )
            onCalendarRefresh();
    }
    
    /**
     * Safely get the completed flag.
     * @param iPosition The list item position.
     * @return If the record type is a task or event then if the completed flag is set to true. False otherwise.
     */
    private boolean isCompleted(int iPosition) {
        // Events and tasks report their bCompleted flag. Contacts, an adapter that is not yet
        // created and positions out of range all give false.
        if ( m_adapter != null ) {
            Record cRecord = (Record) m_adapter.getItem(iPosition);
            if ( cRecord != null ) {
                if ( cRecord instanceof Record.Task )
                    return ((Record.Task)cRecord).bCompleted;
                else if ( cRecord instanceof Record.Event )
                    return ((Record.Event)cRecord).bCompleted;
            }
        }
        return false;
    }
    
    /**
     * The callback method for when the user touches the view instead of hitting the checkbox.
     * @param iPosition  In list adapter position.
     */
    protected void onCategoryViewClick(int iPosition) {
        // Opens the category dialog for the tapped row. It is used when the category and
        // completion tap zones are kept separate.
        showCategoryAddEditDeleteDialog(iPosition);
    }
    
    /**
     * The callback method for when the user touches the completion zone instead of the category zone.
     * @param iPosition  In list adapter position.
     */
    protected void onCategoryCompletionViewClick(final int iPosition) {
        // For a task this shows a small chooser: ID 1 opens the categories and ID 2 toggles
        // completion, labeled from the current state. Other records go straight to the category
        // dialog, and a missing record does nothing.
        Record cRecord = null;

        if ( m_adapter != null )
            cRecord = (Record) m_adapter.getItem(iPosition);

        if ( cRecord != null &&
             cRecord instanceof Record.Task ) {
            // The completion state is read when the chooser opens, so the toggle flips the state
            // the user saw. The record is fetched again at the same position once the choice is
            // made.
            final boolean bIsCompleted = isCompleted(iPosition);

            ArrayList<GenericOption> cOptions = new ArrayList<GenericOption>();

            SelectionDlgCallback cCallback = new SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> cSelected, boolean[] baSelected, int iWhichMultiSelect) {
                    if ( cSelected == null ||
                         cSelected.size() <= 0 )
                        return;
                    
                    GenericOption cSelectedOption = (GenericOption) cSelected.get(0);
                    if ( cSelectedOption != null ) {
                        if ( cSelectedOption.m_lID == 1 ) {
                            showCategoryAddEditDeleteDialog(iPosition);
                        } else if ( cSelectedOption.m_lID == 2 ) {
                            Record cRecord = (Record) m_adapter.getItem(iPosition);
                            if ( cRecord != null )
                                onComplete(cRecord.m_lID, !bIsCompleted);
                        }
                    }
                }
                
                @Override
                public void onCancel() {
                }
            };
            
            cOptions.add(new GenericOption(1, getString(R.string.categories), R.drawable.menu_category));
            if ( bIsCompleted )
                cOptions.add(new GenericOption(2, getString(R.string.action_uncomplete), R.drawable.menu_complete));
            else
                cOptions.add(new GenericOption(2, getString(R.string.action_complete), R.drawable.menu_complete));
            
            showGenericSelection(cOptions, -1, false, cCallback, null);
        } else if ( cRecord != null ) {
            showCategoryAddEditDeleteDialog(iPosition);
        }
        
    }
    
    /**
     * Checks to see if any of the items have a map location, if no map locations have been set yet then it will ask the
     * user what records to set the address for.  Once the address has been set and a list of records has Latitude and Longitude
     * set then it will ask the user what days to show and what colors to use.
     */
    private boolean checkAndPromptForLocationInfo() {
        // Uses one cursor, from EventsListActivity, for the location check. Filling covers both
        // events and tasks, and showing the map first asks for a time range before calling
        // onShowMapNearby.
        return checkAndPromptForLocationInfo(new CheckAndPromptForLocationFillCallback() {
            @Override
            public Cursor getCursor(int iCursor) {
                return EventsListActivity.getFillEventLocationInfoCursor();
            }

            @Override
            public int getCursorCount() {
                return 1;
            }

            @Override
            public void fillLocationInfo(FillLocationCallback cCallback) {
                // Fill both the event and the task location info.
                EventsListActivity.fillEventLocationInfo(getContext(), cCallback);
                TasksListActivity.fillTaskLocationInfo(getContext(), cCallback);
            }

            @Override
            public void onShowMap(long lRecords) {
                // First we need to ask for the option range.
                EventsListActivity.getMapNearbyOptionRange(getContext(), lRecords, new EventsListActivity.MapNearbyGetOptionRangeCallback() {
                    @Override
                    public void onResults(boolean bAddAlarmDate, long lStartTimeRange, long lEndTimeRange) {
                        onShowMapNearby(lStartTimeRange, lEndTimeRange);
                    }
                });
            }

            @Override
            public ArrayList<GenericOption> getOptions() {
                return EventsListActivity.getMapNearbyOptions(getContext());
            }
        });
    }
    
    protected void onShowMapNearby(long lStartTimeRange, long lEndTimeRange) {
        // Merges the nearby events and tasks into one list and gives each kind its own marker hue:
        // 0 for events and 210 for tasks. If neither has entries, showMapLocations is still called
        // with an empty list.
        ArrayList<PlacesAutocomplete.PlacesEntry> cEntries      = new ArrayList<PlacesAutocomplete.PlacesEntry>();
        ArrayList<PlacesAutocomplete.PlacesEntry> cEventEntries = EventsListActivity.getNearbyEvents(getContext(), lStartTimeRange, lEndTimeRange);
        ArrayList<PlacesAutocomplete.PlacesEntry> cTaskEntries  = TasksListActivity.getNearbyTasks(getContext(), lStartTimeRange, lEndTimeRange);

        if ( cEventEntries != null &&
             cEventEntries.size() > 0 ) {
            for ( PlacesAutocomplete.PlacesEntry entry : cEventEntries )
                entry.MapColorHue = 0;
            cEntries.addAll(cEventEntries);
        }

        if ( cTaskEntries != null &&
             cTaskEntries.size() > 0 ) {
            for ( PlacesAutocomplete.PlacesEntry entry : cTaskEntries )
                entry.MapColorHue = 210;
            cEntries.addAll(cTaskEntries);
        }
        
        showMapLocations(cEntries);
    }

    /**
     * Shows nearby events and tasks on a map, asking for the location permission first.
     */
    protected void onMapNearby() {
        // Without either location permission, both are requested and the method passes itself as
        // the Runnable to call again later; it returns without showing anything for now.
        if ( hasPermission(new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION, 
                                          android.Manifest.permission.ACCESS_FINE_LOCATION }) == false ) {
            requestPermission(new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION, 
                                             android.Manifest.permission.ACCESS_FINE_LOCATION }, new Runnable() {
                @Override
                public void run() {
                    onMapNearby();
                }
            });
            return;
        } 
        
        if ( checkAndPromptForLocationInfo() )
            return;
    }
    
    /**
     * Returns the intent that launches the Today list.
     * @param context The activity's context.
     * @return The Intent to launch the activity.
     */
    public static Intent getLaunchIntent(Context context) {
        // Returns an intent for TodayListActivityPlanPlus when App.isPlanPlus is true, and for
        // this class otherwise.
        Intent intent;
        if ( App.isPlanPlus(context) ) {
            intent = new Intent(context, TodayListActivityPlanPlus.class);
        } else {
            intent = new Intent(context, TodayListActivity.class);
        }
        
        return intent;
    }
    
    /**
     * Allows the user to execute rollover tasks via the TodayList activity.
     */
    protected void onRollover() {
        // Asks for confirmation first, and No simply closes the dialog. On Yes a progress dialog
        // is shown and the rollover runs on a background thread, so the UI thread stays free while
        // the database is updated.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.rollover_task_confirmation);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                showGenericProgress(getString(R.string.action_rollover_delay), -1);

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Log.d(TAG, "rolloverTasks() thread start");
                        // Without a database the rollover is skipped, but the progress dialog is
                        // still dismissed and the list refreshed.
                        if ( App.DB != null )
                            TasksListActivity.rolloverTasks(getContext());
                        
                        // Dismissing the dialog and refreshing the list touch views, so they are
                        // posted back to the UI thread once the rollover returns.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ( m_dlgGenericProgress != null ) {
                                    m_dlgGenericProgress.dismiss();
                                }
                                
                                refreshList(false);
                            }
                        });

                        Log.d(TAG, "rolloverTasks() thread end");
                    }
                };
                t.start();
            }
        });
        
        builder.setNegativeButton(R.string.No, null);
        builder.show();
    }
    
    /**
     * Shows the task show completed options.
     */
    protected void onShowCompleted() {
        // The stored "todayShowCompleted" value is matched against the option IDs to preselect
        // one. If none matches, -1 is passed and nothing is preselected.
        ArrayList<GenericOption> cOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
        final long lColumnValue = App.getPrefLong("todayShowCompleted");
        int iSelected = -1;
        int iIndex = 0;
        
        // Find the current selection:
        final int iSize = cOptions.size();
        for ( iIndex = 0; iIndex < iSize; iIndex++ ) {
            if ( cOptions.get(iIndex).m_lID == lColumnValue ) {
                iSelected = iIndex;
                break;
            }
        }
        
        showGenericSelection(cOptions, iSelected, false, new SelectionDlgCallback() {
            @Override
            public void onResult(ArrayList<Object> cSelected, boolean[] baSelected, int iWhichMultiSelect) {
                if ( cSelected == null || cSelected.size() <= 0 )
                    return;
                
                GenericOption option = (GenericOption) cSelected.get(0);
                if ( option != null ) {
                    // A choice is saved, the list rebuilt and the widgets refreshed. Choosing the
                    // option that is already stored still rebuilds the list.
                    App.setPrefLong("todayShowCompleted", option.m_lID);
                    refreshList(true);
                    
                    // Update any widgets.
                    WidgetHelper.updateWidgets(getContext(), false);
                }
            }
            
            @Override
            public void onCancel() {
            }
        });
    }
    
    @Override
    protected GenericOption[] getMultiSelectMenuOptions() {
        // The options have IDs 1 (delete), 2 (add category) and 3 (set category). The array is
        // never null here, since three options are always added.
        ArrayList<GenericOption> cOptions = new ArrayList<GenericOption>();
        cOptions.add(new GenericOption(1, getString(R.string.Delete), R.drawable.menu_delete));
        cOptions.add(new GenericOption(2, getString(R.string.AddCategory), R.drawable.menu_category));
        cOptions.add(new GenericOption(3, getString(R.string.set_category), R.drawable.menu_category));
        
        GenericOption[] baOptions = null;
        if ( cOptions.size() > 0 )
            baOptions = cOptions.toArray(new GenericOption[cOptions.size()]);
        
        return baOptions;
    }
    
    @Override
    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> cSelectedIndexes, int iOption) {
        // The selected entries are adapter positions. All the category writes run inside one
        // database transaction, and iOption 3, the set-category choice, passes true to the helpers
        // while any other value passes false.
        if ( App.DB == null )
            return;
		
		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");
        
		ArrayList<Long> cIndexes = arrayObjectToLong(cSelectedIndexes);

    	App.DB.beginTransaction("TodayListActivity.onMultiSelectAddCategory()");
    	final Iterator<Long> iter = cIndexes.iterator();
    	
        while ( iter.hasNext() ) {
            Long lIndex = iter.next();
            Record cRecord = (Record) m_adapter.getItem((int)(long)lIndex);
            
        	if ( cRecord.getType() == 1 )
        		App.DB.addCategoryToContact(sCategory, cRecord.m_lID, iOption == 3);
        	
        	if ( cRecord.getType() == 2 ) {
        		// Event rows carry internal IDs, so the category goes to the master event found
        		// through getEventIdFromInternalEventId.
        		App.DB.addCategoryToEvent(sCategory, App.DB.getEventIdFromInternalEventId(cRecord.m_lID), iOption == 3);
        	}
        	
        	if ( cRecord.getType() == 3 )
        		App.DB.addCategoryToTask(sCategory, cRecord.m_lID, iOption == 3);
        }
    	App.DB.endTransaction();
        
        enableMultiSelectMode(false);
    }

    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> cSelectedIndexes) {
        // Deletes each selected position by type. A non-recurring event is deleted whole, while a
        // recurring one loses only this occurrence, identified by its internal ID. The list is
        // refreshed once, after the loop.
        if ( App.DB == null )
            return;
        
        Log.d(TAG, "onMultiSelectDeleteConfirmed()");
        ArrayList<Long> cIndexes = arrayObjectToLong(cSelectedIndexes);

        final Iterator<Long> iter = cIndexes.iterator();
        while ( iter.hasNext() ) {
            Long lIndex = iter.next();
            Record cRecord = (Record) m_adapter.getItem((int)(long)lIndex);
            
            if ( cRecord.getType() == 1 )
                App.deleteContact(getContext(), cRecord.m_lID);
            
            if ( cRecord.getType() == 2 ) {
            	if ( isRecurringInternalEvent(cRecord.m_lID) == false )
                    App.deleteEvent(App.DB.getEventIdFromInternalEventId(cRecord.m_lID), cRecord.m_lID, getContext());
            	else
                    App.deleteEventInstanceByID(App.DB.getEventIdFromInternalEventId(cRecord.m_lID), cRecord.m_lID, getContext());
            } else if ( cRecord.getType() == 3 ) {
                App.deleteTask(cRecord.m_lID, getContext());
            }
            
            // The history entry is removed with the row's list position, for every record type.
            App.deleteHistory(getContext(), lIndex);
        }
        
        enableMultiSelectMode(false);
        refreshList();
    }
    
    /**
     * Returns true if the master event of the given internal event has a recurrence rule.
     */
    protected boolean isRecurringInternalEvent(long lID) {
        // Reads column 11 of the master event's cursor as the recurrence rule. A null, empty or
        // whitespace-only value counts as not recurring, and the cursor is closed in finally even
        // if reading throws.
        boolean bResult = false;
        
        Cursor cursor = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(lID));
        if ( cursor != null ) {
            try {
                if ( cursor.moveToFirst() ) {
                    String sRRule = cursor.getString(11);
                    if ( sRRule != null && sRRule.trim().length() > 0 )
                        bResult = true;
                }
            } finally {
                cursor.close();
            }
        }
        
        return bResult;
    }
    
    @Override
    protected GenericOption[] getSortByOptions(boolean bRefresh) {
        // The option IDs are not in display order: due date is ID 2 but appears fourth. The
        // selected index is taken from "todaySortOption" only while it is still unset (below 0),
        // and falls back to 0, the subject sort, when no option matches.
        if ( m_cSortByOpts == null ||
             bRefresh ) {
            ArrayList<GenericOption> cOptions = new ArrayList<GenericOption>();
            
            cOptions.add(new GenericOption(0, getString(R.string.sort_by_subject)));
            cOptions.add(new GenericOption(1, getString(R.string.sort_by_priority)));
            cOptions.add(new GenericOption(4, getString(R.string.sort_by_status)));
            cOptions.add(new GenericOption(2, getString(R.string.sort_by_duedate)));
            cOptions.add(new GenericOption(5, getString(R.string.sort_by_startdate)));
            cOptions.add(new GenericOption(3, getString(R.string.sort_by_alarmdate)));
            cOptions.add(new GenericOption(6, getString(R.string.sort_by_percent_complete)));
            cOptions.add(new GenericOption(7, getString(R.string.sort_by_project)));

            m_cSortByOpts = cOptions.toArray(new GenericOption[cOptions.size()]);
            
            if ( m_iSelectedSortByOptionsIndex < 0 )
            	m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefLong("todaySortOption"));
            
            if ( m_iSelectedSortByOptionsIndex < 0 )
            	m_iSelectedSortByOptionsIndex = 0;
        }
        
        return m_cSortByOpts;
    }

    @Override
    protected void onSortBy(String sField, long lValue) {
        // Only the chosen value is saved under "todaySortOption"; sField is not stored.
        App.setPrefLong("todaySortOption", lValue);
    }

    /**
     * Returns the active show options, setting the checked state of the no due date option once.
     */
    private GenericOption[] getShowOptionsActive() {
        // Loads the options once. Option 13's checkbox is set from m_bShowOptionNoDueDate only at
        // this first load, and later calls return the same cached array.
        if ( m_cShowOptionsActive == null ) {
            m_cShowOptionsActive = TasksListActivity.getShowOptionsActive(getContext());

            // Initialize the checked option.
            for ( GenericOption option : m_cShowOptionsActive ) {
                if ( option.m_lID == 13 ) {
                    m_cShowOptionNoDueDate = option;
                    break;
                }
            }
            
            if ( m_cShowOptionNoDueDate != null )
                m_cShowOptionNoDueDate.m_bChecked = m_bShowOptionNoDueDate;
        }
            
        return m_cShowOptionsActive;
    }
    
    protected void onShowTasksActive() {
        // Whether the dialog closes with a choice or is cancelled, option 13's checkbox is
        // compared with the saved flag, and a difference is saved. With a choice, the difference
        // forces setShowOptionActive to rebuild even if the same option was picked. On cancel the
        // list and widgets are refreshed directly.
        showGenericSelection(getShowOptionsActive(), m_iSelectedShowOptionsActiveIndex, false, new SelectionDlgCallback() {
            @Override
            public void onResult(ArrayList<Object> cSelected, boolean[] baSelected, int iWhichMultiSelect) {
                if ( cSelected == null || cSelected.size() <= 0 )
                    return;
                
                boolean bNoDueDateChanged = false;
                GenericOption option = (GenericOption) cSelected.get(0);

                // Save the no due date option if it was changed.
                if ( m_cShowOptionNoDueDate != null &&
                     m_cShowOptionNoDueDate.m_bChecked != m_bShowOptionNoDueDate ) {
                    m_bShowOptionNoDueDate = m_cShowOptionNoDueDate.m_bChecked;
                    
                    App.setPrefBool("todayShowOptionsNoDueDate", m_bShowOptionNoDueDate);
                    bNoDueDateChanged = true;
                }

                setShowOptionActive(option.m_lID, bNoDueDateChanged);
            }
            
            @Override
            public void onCancel() {
                // Save the no due date option if it was changed.
                if ( m_cShowOptionNoDueDate != null &&
                     m_cShowOptionNoDueDate.m_bChecked != m_bShowOptionNoDueDate ) {
                    m_bShowOptionNoDueDate = m_cShowOptionNoDueDate.m_bChecked;
                    
                    App.setPrefBool("todayShowOptionsNoDueDate", m_bShowOptionNoDueDate);
                    
                    refreshList(true);
                    WidgetHelper.updateWidgets(getContext(), false);
                }
            }
        });
    }
    
    /**
     * Applies an option without forcing, so choosing the stored option again does nothing.
     */
    private void setShowOptionActive(long lOptionID) {
        setShowOptionActive(lOptionID, false);
    }
    
    /**
     * With the same ID and no forcing, nothing happens. Otherwise the ID is saved, the list
     * rebuilt and the index moved to the matching entry; an unknown ID leaves the index where it
     * was. Widgets refresh only when the ID really changed, so stored 2, chosen 2 and forced gives
     * a rebuild but no widget update.
     */
    private void setShowOptionActive(long lOptionID, boolean bForceUpdate) {
        if ( m_cShowOptionsActive == null )
            getShowOptionsActive();
        
        boolean bChanged = true;
        long lPriorOption = App.getPrefLong("todayShowOptions");
        if ( lOptionID == lPriorOption &&
             bForceUpdate == false ) {
            bChanged = false;
        } else {
            App.setPrefLong("todayShowOptions", lOptionID);
            
            refreshList(true);
            
            for ( int iIndex = 0; iIndex < m_cShowOptionsActive.length; iIndex++ ) {
                if ( m_cShowOptionsActive[iIndex].m_lID == lOptionID ) {
                    m_iSelectedShowOptionsActiveIndex = iIndex;
                    break;
                }
            }
        }
        
        if ( bChanged &&
        	 lOptionID != lPriorOption )
            WidgetHelper.updateWidgets(getContext(), false);
    }
    
    /**
     * Makes sure the options are loaded. The cached array has to be non-empty for the index to
     * point at a real option.
     */
    protected GenericOption getSelectedShowByOptionActive() {
        if ( m_cShowOptionsActive == null )
            getShowOptionsActive();
        
        return m_cShowOptionsActive[m_iSelectedShowOptionsActiveIndex];
    }
    
    /**
     * Loads the past-due options once and returns the same cached array after that.
     */
    private GenericOption[] getShowOptionsPastDue() {
        if ( m_cShowOptionsPastDue == null )
            m_cShowOptionsPastDue = TasksListActivity.getShowOptionsPastDue(getContext());
            
        return m_cShowOptionsPastDue;
    }
    
    /**
     * The dialog starts at the current past-due index. A choice is applied without forcing, and a
     * cancel changes nothing.
     */
    protected void onShowTasksPastDue() {
        showGenericSelection(getShowOptionsPastDue(), m_iSelectedShowOptionsPastDueIndex, false, new SelectionDlgCallback() {
            @Override
            public void onResult(ArrayList<Object> cSelected, boolean[] baSelected, int iWhichMultiSelect) {
                if ( cSelected == null || cSelected.size() <= 0 )
                    return;
                
                GenericOption option = (GenericOption) cSelected.get(0);
                setShowOptionPastDue(option.m_lID);
            }
            
            @Override
            public void onCancel() {
            }
        });
    }
    
    /**
     * Applies a past-due option without forcing, so picking the stored option again does nothing.
     */
    private void setShowOptionPastDue(long lOptionID) {
        setShowOptionPastDue(lOptionID, false);
    }
    
    /**
     * Works like setShowOptionActive for the past-due setting. Moving to option 0 from any other
     * option also resets the saved category filter to "*" and "todayShowCompleted" to 1 before the
     * list is rebuilt.
     */
    private void setShowOptionPastDue(long lOptionID, boolean bForceUpdate) {
        if ( m_cShowOptionsPastDue == null )
            getShowOptionsPastDue();
        
        boolean bChanged = true;
        long lPriorOption = App.getPrefLong("todayShowOptionsPastDue");
        if ( lOptionID == lPriorOption &&
             bForceUpdate == false ) {
            bChanged = false;
        } else {
            if ( lOptionID == 0 &&
            	 lPriorOption != lOptionID ) {
            	App.setPrefStr("todayCategory", "*");
            	App.setPrefLong("todayShowCompleted", 1);
            }
                
            App.setPrefLong("todayShowOptionsPastDue", lOptionID);
            
            refreshList(true);
            
            for ( int iIndex = 0; iIndex < m_cShowOptionsPastDue.length; iIndex++ ) {
                if ( m_cShowOptionsPastDue[iIndex].m_lID == lOptionID ) {
                    m_iSelectedShowOptionsPastDueIndex = iIndex;
                    break;
                }
            }
        }
        
        if ( bChanged &&
        	 lOptionID != lPriorOption )
            WidgetHelper.updateWidgets(getContext(), false);
    }
    
    /**
     * Makes sure the past-due options are loaded and returns the one at the selected index, which
     * starts at 0.
     */
    protected GenericOption getSelectedShowByOptionPastDue() {
        if ( m_cShowOptionsPastDue == null )
            getShowOptionsPastDue();
        
        return m_cShowOptionsPastDue[m_iSelectedShowOptionsPastDueIndex];
    }

    @Override
    protected int getMenuId() {
        // Supplies the options menu resource for this screen.
        return R.menu.todaylist;
    }
    
	@Override
	protected int getVoiceCommandAppID() {
		return 9;
	}

    
    /**
     * Handle the record adapter, defining what views are
     * and how they should be populated:
     */
    private class RecordAdapter extends BaseAdapter {
        /**
         * Draws mixed event, task and contact rows from one list. Each row reuses a today_entry
         * container and swaps in the layout for that row's type. Section headers are placed using
         * the first-index fields, which resetHeaders clears before every redraw.
         */
        public ArrayList<Record> m_cData;
        private Context m_cContext = null;
        private ClxSimpleDateFormat m_cEventTimeFormat = null;
        private ClxSimpleDateFormat m_cTodoDateFormat  = null;
        
        /**
         * Each holds the position of the first row of its type that getView is called for after
         * resetHeaders. That row shows the section header, and -1 means none has been drawn yet.
         */
        private int m_iFirstTaskIndex    = -1;
        private int m_iFirstEventIndex   = -1;
        private int m_iFirstContactIndex = -1;
        
        /**
         * Style resources for normal, bold and small text, chosen by updateStyle from the stored
         * display size.
         */
        private int  m_iStyle       = 0;
        private int  m_iStyleBold   = 0;
        private int  m_iStyleSmall  = 0;
        /**
         * When non-zero, priority is shown as text from sPriority. When zero, it is shown as an
         * icon sized for the display.
         */
        private long m_iPriorityStyle = 0;
        
        /**
         * Used to turn dp values into pixels: with density 2.0, for example, 26 dp becomes 52
         * pixels.
         */
        private DisplayMetrics m_dm = null;

    	protected View.OnClickListener m_cOnClickListenerCategory = null;
    	protected View.OnClickListener m_cOnClickListenerCompleted = null;
    	protected View.OnClickListener m_cOnClickListenerCategoryCompletion = null;

        public RecordAdapter(Context context) {
        	m_cData = new ArrayList<Record>();
            m_cContext = context;
            m_cEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(m_cContext);
            m_cTodoDateFormat = ClxSimpleDateFormat.getShortDateFormat(m_cContext);
            // Due dates are formatted in UTC, so a stored due time is shown as its UTC calendar
            // date; a due time at midnight UTC shows the same date in every time zone.
            m_cTodoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            m_iPriorityStyle = Tasks.getPriorityStyle();
            m_dm = App.getDisplayMetrics(getContext());
            
            updateStyle();
            
        	// The listeners are shared by every row and find their row through the Integer
        	// position tag that getView sets on the clicked view.
        	m_cOnClickListenerCategory = new View.OnClickListener() {
        	    public void onClick(View v) {
        	        int iPosition = (Integer) v.getTag();
        	        onCategoryViewClick(iPosition);
        	    }
        	};

        	// After a click, isChecked already holds the new state, and that is what gets applied.
        	// The size check ignores positions that are no longer in the list.
        	m_cOnClickListenerCompleted = new View.OnClickListener() {
        	    public void onClick(View v) {
        	        CheckBox    cCheckBox = (CheckBox) v;
        	        int         iPosition = (Integer) v.getTag();
        	        
                    if ( m_cData != null &&
                         m_cData.size() > iPosition )
                        onComplete(m_cData.get(iPosition).m_lID, cCheckBox.isChecked());
        	    }
        	};

        	m_cOnClickListenerCategoryCompletion = new View.OnClickListener() {
        	    public void onClick(View v) {
        	        int iPosition = (Integer) v.getTag();
        	        onCategoryCompletionViewClick(iPosition);
        	    }
        	};
        }
        
        /**
         * Display sizes 1, 2 and 3 each choose their own set of three styles. Any other value
         * falls back to the same styles as size 1.
         */
        public void updateStyle() {
            int iDisplaySizeID = DejaLink.loadDisplaySize(TodayListActivity.this);
            
            switch ( iDisplaySizeID ) {
	            case 1: {
	                m_iStyleBold = R.style.BusinessThemeBold;
	                m_iStyle = R.style.BusinessTheme;
	                m_iStyleSmall = R.style.BusinessTheme_Small;
	            } break;
	            
	            case 2: {
	                m_iStyleBold = R.style.DelightfulThemeBold;
	                m_iStyle = R.style.DelightfulTheme;
	                m_iStyleSmall = R.style.DelightfulTheme_Small;
	            } break;
	
	            case 3: {
	                m_iStyleBold = R.style.TypeAThemeBold;
	                m_iStyle = R.style.TypeATheme;
	                m_iStyleSmall = R.style.TypeATheme_Small;
	            } break;
	            
	            default: {
	                m_iStyleBold = R.style.BusinessThemeBold;    
	                m_iStyle = R.style.BusinessTheme;    
	                m_iStyleSmall = R.style.BusinessTheme_Small;
	            }
            }
        }

        /**
         * Stores the list by reference and makes no copy. Passing null is allowed, and getCount
         * then returns 0.
         */
        public void setData(ArrayList<Record> cData) {
            this.m_cData = cData;
        }

        public int getCount() {
            if ( m_cData == null )
                return 0;
            else
                return m_cData.size();
        }

        /**
         * Returns null for a null list or a position out of range. Callers that cast the result
         * and use it need a valid position.
         */
        public Object getItem(int position) {
            if ( m_cData == null ||
            	 m_cData.size() <= position ||
            	 position < 0 )
               return null;
            else
               return m_cData.get(position);
        }

        
        /**
         * Returns the row position itself rather than a record ID, so item IDs from the list view
         * are positions; invalid positions give 0.
         */
        public long getItemId(int position) {
            if ( m_cData == null ||
            	 m_cData.size() <= position ||
            	 position < 0 )
               return 0;
            else
               return position;
        }
        
        
        /**
         * The outer today_entry layout is reused, and its single child is replaced whenever the
         * recycled row lacks the views of the current record type. bUpdateText marks a newly
         * inflated child, so its text styles and category heights are set further down.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CategoryLineView catline = null;
            final Record entry = (Record) getItem(position);
            
            int iHacks = 0;
            // iHacks is 1 for a private row while masking is on. Only the contact branch reads it,
            // to hide company and phone.
            if ( entry.bPrivate && m_bMaskPrivate ) {
                iHacks = 1;
            }
            
            // Create a new text view for the item if it can't be reused
            if (convertView == null) {
                view = View.inflate(m_cContext, R.layout.today_entry, null);
            }

            // Headers default to the groupby_header color with black text. On interface v4 or
            // later they take the configured group-by color, with black text on a light background
            // and white text on a dark one.
            int iSectionHeaderBackgroundColor = getContext().getResources().getColor(R.color.groupby_header);
            int iSectionHeaderTextColor = 0xFF000000;
            
            if ( App.useInterfaceV4OrHigher(getContext()) ) {              
                iSectionHeaderBackgroundColor = App.Colors.ColorGroupByBackground;
                
                if ( ColorSettings.isColorLight(iSectionHeaderBackgroundColor) == true )
                    iSectionHeaderTextColor = 0xFF000000;
                else
                    iSectionHeaderTextColor = 0xFFFFFFFF;
            }
            
            boolean bUpdateText = false;
            LinearLayout layout = (LinearLayout) view;
            View child = null;

            if ( entry.getType() == 2 ) {
                // If the recycled row has no event subject view, its children are removed and a
                // fresh event_row is inflated. It is added to the container at the end of getView.
                if ( view == null ||
                	 view.findViewById(R.id.LinearLayout01) == null ||
                	 view.findViewById(R.id.event_row_subject) == null ) {
                	layout.removeAllViews();
            		child = View.inflate(m_cContext, R.layout.event_row, null);
                    
                	bUpdateText = true;
                } else
                	child = view.findViewById(R.id.LinearLayout01);

                Record.Event cEntry = (Record.Event)entry;
                
                // The selection checkbox is shown only in multi-select mode, and its state comes
                // from isListItemSelected for this position.
                final CheckBox cCheckBox = (CheckBox) child.findViewById(R.id.checkBoxSelected);
                if ( cCheckBox != null ) {
                    if ( isMultiSelectMode() ) {
                        cCheckBox.setVisibility(View.VISIBLE);
                        cCheckBox.setChecked(isListItemSelected(position));
                    } else {
                        cCheckBox.setVisibility(View.GONE);
                    }
                }
                
                final TextView cHeader = (TextView) child.findViewById(R.id.event_row_section_header_main);
                if ( m_iFirstEventIndex == -1 )
                	m_iFirstEventIndex = position;
                
                // Only the first event row drawn since resetHeaders shows the calendar header;
                // every other event row hides both header containers.
                if ( m_iFirstEventIndex == position ) {
                    cHeader.setVisibility(View.VISIBLE);
                	cHeader.setText(m_cContext.getString(R.string.calendar));
                	cHeader.setBackgroundColor(iSectionHeaderBackgroundColor);
                	cHeader.setTextColor(iSectionHeaderTextColor);
                	
                    child.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
                    child.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iSectionHeaderBackgroundColor);
                    child.findViewById(R.id.event_row_section_header).setVisibility(View.GONE);
                } else {
                	cHeader.setVisibility(View.GONE);
                    child.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
                    child.findViewById(R.id.event_row_section_header).setVisibility(View.GONE);
                }
                
                TextView cViewGroup = (TextView) child.findViewById(R.id.event_row_subject);
                // A masked private event shows "*****". Otherwise the emoji, when present and
                // enabled, goes straight in front of the name.
                if ( cEntry.bPrivate && m_bMaskPrivate ) {
                    cViewGroup.setText("*****");
                } else {
	                if ( cEntry.sEmoji != null &&
	                	 cEntry.sEmoji.length() > 0 &&
	                	 m_bShowEmoji )
	                	cViewGroup.setText(cEntry.sEmoji + cEntry.sName);
	                else
	                	cViewGroup.setText(cEntry.sName);
                }

                // Add strike thru if it is completed
                if ( cEntry.bCompleted )
                	cViewGroup.setPaintFlags(cViewGroup.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else
                	cViewGroup.setPaintFlags(cViewGroup.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                cViewGroup = (TextView) child.findViewById(R.id.event_row_date);

                // All-day events show the all-day label. Others show the formatted start and end
                // times, for example "9:00 - 10:30", with the relative date in front when
                // m_bShowDate is true.
                String sStr = "";
                if ( cEntry.bAllday )
                    sStr = m_cContext.getString(R.string.all_day);
                else {
                	java.util.Date startDate = new java.util.Date(cEntry.lStartTime);
                	java.util.Date endDate   = new java.util.Date(cEntry.lEndTime);
                	sStr = m_cEventTimeFormat.format(startDate) + " - ";
                	sStr += m_cEventTimeFormat.format(endDate);
                }

                if ( TodayListActivity.this.m_bShowDate )
                    sStr = cEntry.sRelativeDate + ", " + sStr;
                
                if ( cEntry.bPrivate && m_bMaskPrivate )
                    cViewGroup.setText("*****");
                else
                    cViewGroup.setText(sStr);

                // Add strike thru if it is completed
                if ( cEntry.bCompleted )
                	cViewGroup.setPaintFlags(cViewGroup.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else
                	cViewGroup.setPaintFlags(cViewGroup.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                // Alarm plus recurrence uses a combined icon only under the black or white theme,
                // and recurrence alone works the same way. An alarm alone always uses alarm28,
                // whatever the theme.
                int iDrawableId = 0;
                if ( cEntry.bAlarmed &&
                	 cEntry.bRecurring ) {
                	if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_Black ) {
                    	iDrawableId = R.drawable.recur28white_alarm;
                	} else if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White ) {
                    	iDrawableId = R.drawable.recur28black_alarm;
                    }
                } else if ( cEntry.bAlarmed ) {
                    iDrawableId = R.drawable.alarm28;
                } else if ( cEntry.bRecurring ) {
	                if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_Black ) {
	                	iDrawableId = R.drawable.recur28white;
	            	} else if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White ) {
	                	iDrawableId = R.drawable.recur28black;
	                }
                }

                ImageView cImageView = null;
                
                // Which image view is filled depends on the interface version: v5 or later, v4 or
                // later, or the older view.
                if ( App.useInterfaceV5OrHigher(getContext()) )
                	cImageView = (ImageView) child.findViewById(R.id.event_row_image_newinterface_v5);
                else if ( App.useInterfaceV4OrHigher(getContext()) )
            	    cImageView = (ImageView) child.findViewById(R.id.event_row_image_newinterface);
            	else
            	    cImageView = (ImageView) child.findViewById(R.id.event_row_image);
                
                cImageView.setBackgroundColor(Color.TRANSPARENT);
                // With no icon the image view is made INVISIBLE, so event rows keep the icon's
                // space; task rows use GONE instead.
                if ( iDrawableId != 0 ) {
                    cImageView.setImageDrawable(m_cContext.getResources().getDrawable(iDrawableId));
                    cImageView.setVisibility(View.VISIBLE);
                } else
                    cImageView.setVisibility(View.INVISIBLE);
                
                // Make the event date text grey:
                int iSecondLineColorId = 0;
                // The date line uses the white theme's second-line color under CLTheme_White and
                // the black theme's color under every other theme.
                if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White )
                    iSecondLineColorId = TodayListActivity.this.getResources().getColor(R.color.list_second_line_themewhite);
                else
                    iSecondLineColorId = TodayListActivity.this.getResources().getColor(R.color.list_second_line_themeblack);
                
                TextView cDateTextView = (TextView) child.findViewById(R.id.event_row_date);
                cDateTextView.setTextColor(iSecondLineColorId);
            } else if ( entry.getType() == 3 ) {
                // Task rows use the same reuse check, based on the task subject view, and inflate
                // task_row when the recycled child belongs to another type.
                if ( view == null ||
                     view.findViewById(R.id.LinearLayout01) == null || 
                	 view.findViewById(R.id.task_row_subject) == null
                   )
                {
                	layout.removeAllViews();
                	child = View.inflate(m_cContext, R.layout.task_row, null);
     
                	bUpdateText = true;
                } else
                	child = view.findViewById(R.id.LinearLayout01);

                Record.Task cEntry = (Record.Task)entry;

                final CheckBox cCheckBox = (CheckBox) child.findViewById(R.id.checkBoxSelected);
                
                if ( isMultiSelectMode() ) {
                    cCheckBox.setVisibility(View.VISIBLE);
                    cCheckBox.setChecked(isListItemSelected(position));
                } else {
                    cCheckBox.setVisibility(View.GONE);
                }
                
                TextView cHeader = (TextView) child.findViewById(R.id.task_row_section_header);
                if ( m_iFirstTaskIndex == -1 )
                	m_iFirstTaskIndex = position;
                
                // Only the first task row drawn since resetHeaders shows the tasks header.
                if ( m_iFirstTaskIndex == position ) {
                    cHeader.setVisibility(View.VISIBLE);
                	cHeader.setText(m_cContext.getString(R.string.Tasks));
                	cHeader.setBackgroundColor(iSectionHeaderBackgroundColor);
                	cHeader.setTextColor(iSectionHeaderTextColor);
                	
                	child.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
                	child.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iSectionHeaderBackgroundColor);
                } else {
                	cHeader.setVisibility(View.GONE);
                	child.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
                }
                
                TextView cViewGroup = (TextView) child.findViewById(R.id.task_row_subject);
                if ( entry.bPrivate && m_bMaskPrivate ) {
                    cViewGroup.setText("*****");
                } else {
                	cViewGroup.setText(entry.sName);
                }

                cViewGroup = (TextView) child.findViewById(R.id.task_row_duedate);
                // A due time of 0 means no due date: the text is cleared and hidden with
                // INVISIBLE, which keeps its space. Overdue dates are red; others are black under
                // the white theme and white under any other.
                if ( cEntry.lDueTime == 0 ) {
                    cViewGroup.setText("");
                	cViewGroup.setVisibility(View.INVISIBLE);
                } else {
                	cViewGroup.setVisibility(View.VISIBLE);

                	if ( entry.bPrivate && m_bMaskPrivate ) {
                	    cViewGroup.setText("*****");
                    } else {
                        java.util.Date dueDate = new java.util.Date(cEntry.lDueTime);
                        cViewGroup.setText(m_cTodoDateFormat.format(dueDate));
                    }
                	
                	if ( ( cEntry.bOverdue ) ) {
                	    cViewGroup.setTextColor(0xFFFF0000);
                	} else {
                	    if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White )
                	        cViewGroup.setTextColor(0xFF000000);
                	    else
                	        cViewGroup.setTextColor(0xFFFFFFFF);
                	}
                }

                int iPriority = cEntry.iPriority;
                // With text priority, the label from sPriority is shown. With icons, 1 maps to the
                // high icon and 3 to the low icon, while 2 and any other value show no icon.
                if ( m_iPriorityStyle != 0 ) {
                    cViewGroup = (TextView) child.findViewById(R.id.task_row_priority);
                    cViewGroup.setText(cEntry.sPriority);
                } else {
                	ImageView cImageView = (ImageView) child.findViewById(R.id.imageViewPriority);
                	int iDrawableId = 0;
                	
                    // Add priority symbol.
                    switch ( iPriority ) {
                        case 1:
                            iDrawableId = R.drawable.priority_high;
                        break;
                        
                        case 2:
                        	iDrawableId = 0;
                        break;

                        case 3:
                            iDrawableId = R.drawable.priority_low;
                        break;
                    }
                    
                    // The icon is 26 dp by default, and 20, 26 or 14 dp for display sizes 1, 2 or
                    // 3. At density 1.5 and size 3, for example, it is (int)(14 * 1.5) = 21 pixels
                    // square.
                    int iHeight = (int)(26 * m_dm.density);
                    if ( iDrawableId == 0 ) {
                    	cImageView.setVisibility(View.GONE);
                    } else {
                    	cImageView.setVisibility(View.VISIBLE);
                    	cImageView.setImageDrawable(TodayListActivity.this.getResources().getDrawable(iDrawableId));
                    }

                    // Size the priority icon for the display size.
                    switch ( m_iDisplaySizeID ) {
                        case 1: iHeight = (int)(20*m_dm.density); break;
                        case 2: iHeight = (int)(26*m_dm.density); break;
                        case 3: iHeight = (int)(14*m_dm.density); break;
                    }

                    cImageView.getLayoutParams().width = iHeight;
                    cImageView.getLayoutParams().height = iHeight;
                }
                
                // Build the status line... what icons do we have to show...
                int iDrawableId = 0;
                // The status icon follows the same alarm and recurrence rules as events, but a row
                // with no icon hides the view with GONE.
                if ( cEntry.bAlarmed &&
                	 cEntry.bRecurring ) {
                	if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_Black ) {
                    	iDrawableId = R.drawable.recur28white_alarm;
                	} else if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White ) {
                    	iDrawableId = R.drawable.recur28black_alarm;
                    }
                } else if ( cEntry.bAlarmed ) {
                    iDrawableId = R.drawable.alarm28;
                } else if ( cEntry.bRecurring ) {
	                if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_Black ) {
	                	iDrawableId = R.drawable.recur28white;
	            	} else if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White ) {
	                	iDrawableId = R.drawable.recur28black;
	                }
                }

                ImageView cImageView = null;
                
                if ( App.useInterfaceV5OrHigher(getContext()) )
                    cImageView = (ImageView) child.findViewById(R.id.task_row_image_newinterface_v5);
                else if ( App.useInterfaceV4OrHigher(getContext()) )
                	cImageView = (ImageView) child.findViewById(R.id.task_row_image_newinterface);
                else
                	cImageView = (ImageView) child.findViewById(R.id.task_row_image);
                
                cImageView.setBackgroundColor(Color.TRANSPARENT);
                if ( iDrawableId != 0 ) {
                    cImageView.setVisibility(View.VISIBLE);
                    cImageView.setImageDrawable(m_cContext.getResources().getDrawable(iDrawableId));
                } else
                    cImageView.setVisibility(View.GONE);
                
                TextView cLinkTextView = (TextView) child.findViewById(R.id.task_row_link);
                if ( cLinkTextView != null ) {
	                // The first linked contact is shown, with ", " added when there is also a
	                // location. Contact X and location Y therefore read as "X, " followed by "Y"
	                // in the location view.
	                String sLinkText = Tasks.getFirstContact(cEntry.sContacts);
	                if ( sLinkText != null && sLinkText.length() > 0 ) {
	                    if ( cEntry.sLocation != null && cEntry.sLocation.length() > 0 )
	                        sLinkText += ", ";
	                }
	                
	                cLinkTextView.setText(sLinkText);
                }

                TextView cLocationTextView = (TextView) child.findViewById(R.id.task_row_location);
                if ( cLocationTextView != null ) {
	                String sLocation = cEntry.sLocation;
	                cLocationTextView.setText(sLocation);
                }

                TextView cStatusTextView = (TextView) child.findViewById(R.id.task_row_status);
                if ( cStatusTextView != null ) {
	                // Percent complete is shown as a number followed by "%", so 40 reads "40%".
	                String sStatus = cEntry.iPercentComplete  + "%";
	                cStatusTextView.setText(sStatus);
                }

                TextView cStatusTextTextView = (TextView) child.findViewById(R.id.task_row_status_text);
                if ( cStatusTextTextView != null ) {
	                String sStatus = cEntry.sStatus;
	                cStatusTextTextView.setText(sStatus);
                }

                // Update the completed checkbox
                CheckBox cCompletedCheckBox = (CheckBox) child.findViewById(R.id.CheckBoxCompleted);
                // The completion checkbox shows the task's state and carries the row position,
                // which m_cOnClickListenerCompleted reads.
                if ( cCompletedCheckBox != null ) {
                	cCompletedCheckBox.setChecked(((Record.Task)entry).bCompleted);
                	
                	cCompletedCheckBox.setTag(Integer.valueOf(position));
                }
                
                if ( cCompletedCheckBox != null ) {
                	// Find the parent view and set this completion change listener:
                	View cParent = (View) cCompletedCheckBox.getParent();
                	// Listeners are attached only when the checkbox sits in the expected
                	// container. In combined mode the whole container opens the
                	// category/completion chooser; otherwise the checkbox itself toggles
                	// completion. The container gets the position tag in both cases.
                	if ( cParent.getId() == R.id.linearLayoutCheckBoxCompleted ) {
                        if ( m_bCombineTapZoneCategoryCompletion )
                            cParent.setOnClickListener(m_cOnClickListenerCategoryCompletion);
                        else
                            cCompletedCheckBox.setOnClickListener(m_cOnClickListenerCompleted);
                        cParent.setTag(Integer.valueOf(position));
                	}
                }
                
                // Set any necessary line colors:
                int iSecondLineColorId = 0;
                // The status, location and link lines all use the theme's second-line color.
                if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White )
                    iSecondLineColorId = TodayListActivity.this.getResources().getColor(R.color.list_second_line_themewhite);
                else
                    iSecondLineColorId = TodayListActivity.this.getResources().getColor(R.color.list_second_line_themeblack);
                
                // Make the second line text grey:
                TextView cStatusTextView2 = (TextView) child.findViewById(R.id.task_row_status_text);
                if ( cStatusTextView2 != null )
                    cStatusTextView2.setTextColor(iSecondLineColorId);
                
                TextView cLocationTextView2 = (TextView) child.findViewById(R.id.task_row_location);
                if ( cLocationTextView2 != null )
                    cLocationTextView2.setTextColor(iSecondLineColorId);

                TextView cLinkTextView2 = (TextView) child.findViewById(R.id.task_row_link);
                if ( cLinkTextView2 != null )
                    cLinkTextView2.setTextColor(iSecondLineColorId);
                
            } else if ( entry.getType() == 1 ) {
                // Contact rows use the same reuse check, based on the TextViewText1 view, and
                // inflate contact_row when needed.
                if ( view == null ||
                	 view.findViewById(R.id.LinearLayout01) == null ||
                	 view.findViewById(R.id.TextViewText1) == null )
                {
                	layout.removeAllViews();
            		child = View.inflate(m_cContext, R.layout.contact_row, null);

                	bUpdateText = true;
                } else
                	child = view.findViewById(R.id.LinearLayout01);
                
                final Record.Contact cEntry = (Record.Contact)entry;
                
                final CheckBox cCheckBox = (CheckBox) child.findViewById(R.id.checkBoxSelected);
                
                if ( isMultiSelectMode() ) {
                    cCheckBox.setVisibility(View.VISIBLE);
                    cCheckBox.setChecked(isListItemSelected(position));
                } else {
                    cCheckBox.setVisibility(View.GONE);
                }
                
                TextView cText;
                cText = (TextView) child.findViewById(R.id.TextViewText1);
                // Text appearances are applied to contact rows on every bind, not only when the
                // layout is new.
                cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleBold());
                cText = (TextView) child.findViewById(R.id.section_header);
                cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                cText = (TextView) child.findViewById(R.id.TextViewText2);
                cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                cText = (TextView) child.findViewById(R.id.TextViewText3);
                cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                cText = (TextView) child.findViewById(R.id.TextViewText4);
                cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                cText = (TextView) child.findViewById(R.id.TextViewText5);
                cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());

                // The picture is hidden before measuring, so the natural height of the text lines,
                // measured with UNSPECIFIED specs after the fonts are applied, is not affected by
                // an earlier image.
                child.findViewById(R.id.ImageViewPicture).setVisibility(View.GONE);

                updateAllFonts((ViewGroup) child);
                View v = child.findViewById(R.id.LinearLayoutLines);
                v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                		  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int iViewHeight = v.getMeasuredHeight();
                
                // Add header if needed
                final TextView cHeader = (TextView) child.findViewById(R.id.section_header);
                if ( m_iFirstContactIndex == -1 )
                	m_iFirstContactIndex = position;
                
                // Only the first contact row drawn since resetHeaders shows the contacts header.
                if ( m_iFirstContactIndex == position ) {
                	child.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
                	cHeader.setText(m_cContext.getString(R.string.Contacts));
                	child.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iSectionHeaderBackgroundColor);
                	cHeader.setTextColor(iSectionHeaderTextColor);
                } else {
                	child.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
                }
                
                TextView cViewGroup = (TextView) child.findViewById(R.id.TextViewText1);
                if ( entry.bPrivate && m_bMaskPrivate ) {
                	cViewGroup.setText("*****");
                } else
                	cViewGroup.setText(entry.sName);

                cViewGroup = (TextView) child.findViewById(R.id.TextViewText2);
                cViewGroup.setVisibility(View.GONE);

                cViewGroup = (TextView) child.findViewById(R.id.TextViewText3);
                // Company and phone are masked together with the name for private rows.
                if ( iHacks == 1 )
                	cViewGroup.setText("*****");
                else
                	cViewGroup.setText(cEntry.sCompany);

                cViewGroup = (TextView) child.findViewById(R.id.TextViewText4);
                if ( iHacks == 1 )
                	cViewGroup.setText("*****");
                else
                	cViewGroup.setText(cEntry.sPhone);

                // Make the company and phone text grey:
                int iSecondLineTextColorID = 0;
                if ( TodayListActivity.this.m_iThemeID == R.style.CLTheme_White )
                    iSecondLineTextColorID = TodayListActivity.this.getResources().getColor(R.color.list_second_line_themewhite);
                else
                    iSecondLineTextColorID = TodayListActivity.this.getResources().getColor(R.color.list_second_line_themeblack);
                
                cText = (TextView) child.findViewById(R.id.TextViewText3);
                cText.setTextColor(iSecondLineTextColorID);
                cText = (TextView) child.findViewById(R.id.TextViewText4);
                cText.setTextColor(iSecondLineTextColorID);
                
                cViewGroup = (TextView) child.findViewById(R.id.TextViewText5);
                cViewGroup.setVisibility(View.GONE);

                ImageView imageView = (ImageView) child.findViewById(R.id.ImageViewPicture);
                // The picture appears only when its file exists. Its height matches the text lines
                // and its width follows the picture's aspect ratio, capped at that height. With
                // 120-pixel lines, a 300x200 picture would be 180 wide and is capped at 120, while
                // a 100x200 picture gets a width of 60.
                if ( imageView != null ) {
                    String sImagePath = App.getStorageLocationPictures(getContext(), cEntry.sPicture);
                    File file = new File(sImagePath);
                    
                    if ( file.exists() ) {
                        Drawable bitmap = null;
                        // ECLAIR or later loads the picture through ClxBitmapDrawable. Older
                        // versions use the BitmapDrawable constructor that takes a path.
                        if ( App.GetSdkVersion() >= Build.VERSION_CODES.ECLAIR ) {
                            bitmap = ClxBitmapDrawable.getBitmapDrawable(TodayListActivity.this.getContext().getResources(), sImagePath);
                        } else {
                            bitmap = new BitmapDrawable(sImagePath);
                        }
                        
                        double dPictureWidth = bitmap.getIntrinsicWidth();
                        double dPictureHeight = bitmap.getIntrinsicHeight();
                        double dPictureRatio = dPictureWidth / dPictureHeight;
                        
                        imageView.getLayoutParams().height = iViewHeight;
                        imageView.getLayoutParams().width = (int)(iViewHeight * dPictureRatio);
                        if ( imageView.getLayoutParams().width > iViewHeight )
                            imageView.getLayoutParams().width = iViewHeight;
                        imageView.setImageDrawable(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                    } else
                        imageView.setVisibility(View.GONE);
                }
            }
            
            // Runs for a newly inflated row or a swapped child. It sets type-specific text
            // appearances and fonts, then measures the text lines so the category tap zone gets
            // the same height.
            if ( view != convertView || bUpdateText == true ) {
                if ( entry.getType() == 2) {
                	TextView cText = (TextView) child.findViewById(R.id.event_row_section_header_main);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                	cText = (TextView) child.findViewById(R.id.event_row_section_header);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                	cText = (TextView) child.findViewById(R.id.event_row_subject);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleBold());
                	cText = (TextView) child.findViewById(R.id.event_row_date);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                } else if ( entry.getType() == 3) {
                	TextView cText = (TextView) child.findViewById(R.id.task_row_section_header);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                	cText = (TextView) child.findViewById(R.id.task_row_subject);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                	cText = (TextView) child.findViewById(R.id.task_row_duedate);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                	cText = (TextView) child.findViewById(R.id.task_row_priority);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());

                	cText = (TextView) child.findViewById(R.id.task_row_link);
                	if ( cText != null )
                		cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                	cText = (TextView) child.findViewById(R.id.task_row_location);
                	if ( cText != null )
                		cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                	cText = (TextView) child.findViewById(R.id.task_row_status);
                	if ( cText != null )
                		cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                	cText = (TextView) child.findViewById(R.id.task_row_status_text);
                	if ( cText != null )
                		cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                } else if ( entry.getType() == 1 ) {
                    TextView cText = (TextView) child.findViewById(R.id.section_header);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                	cText = (TextView) child.findViewById(R.id.TextViewText1);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyle());
                	cText = (TextView) child.findViewById(R.id.TextViewText3);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                	cText = (TextView) child.findViewById(R.id.TextViewText4);
                	cText.setTextAppearance(TodayListActivity.this.getContext(), getStyleSmall());
                }
                
                updateAllFonts((ViewGroup) child);
                View v = child.findViewById(R.id.LinearLayoutLines);
                v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                		  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int iViewHeight = v.getMeasuredHeight();
                
                // This item is being displayed for the first time, size the category
                // views to the now scaled (if necessary) lines.
                if ( iViewHeight > 0 ) {
                    final View category = child.findViewById(R.id.ViewCategoryClickable);
                    category.getLayoutParams().height = iViewHeight;
                    
                    // On interface v4 or later the category line gets a 2 dp left margin instead
                    // of a height. Older interfaces stretch it to the measured line height.
                    if ( App.useInterfaceV4OrHigher(getContext()) ) {
	                    CategoryLineView viewCategory = (CategoryLineView) child.findViewById(R.id.CategoryLineViewCategory);
	                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewCategory.getLayoutParams();
	                    params.leftMargin = (int) (2 * m_dm.density);
                    } else {
    	                catline = (CategoryLineView) child.findViewById(R.id.CategoryLineViewCategory);
                        catline.getLayoutParams().height = iViewHeight;
                    }
                }
            }

	        // Assign listener for category clicking:
            View viewCategory = child.findViewById(R.id.ViewCategoryClickable);
            // The category listener and position tag are set on every bind, because a recycled row
            // can move to a new position or switch tap-zone mode.
            if ( viewCategory != null ) {
                if ( m_bCombineTapZoneCategoryCompletion )
                    viewCategory.setOnClickListener(m_cOnClickListenerCategoryCompletion);
                else
                    viewCategory.setOnClickListener(m_cOnClickListenerCategory);
                viewCategory.setTag(Integer.valueOf(position));
            }
            
            if ( catline == null )
            	catline = (CategoryLineView) child.findViewById(R.id.CategoryLineViewCategory);

            // Update the category color(s)
            final String[] categories = Categories.categoriesToArray(entry.sCategory);
            catline.clearColors();
                        
            if ( categories != null &&
            	 categories.length > 0 ) {
            	for ( String sCategory : categories )
            		catline.addColor(getCategoryColor(sCategory));
            }
            else
            	catline.addColor(getCategoryColor(""));
            
            
            // The child is added only when the container has no children, which happens after
            // removeAllViews. A reused child is already attached.
            if ( layout.getChildCount() == 0 )
            	layout.addView(child);
            
    		return view;
        }
        
        /**
         * Reset the header tracking from table to table so that the 
         * headers will display properly.  This method should be
         * called before notifyDataSetChanged().
         */
        public void resetHeaders() {
        	// Setting all three to -1 lets the next pass of getView pick the first row of each
        	// type afresh. Without this, headers would stay on positions from the previous data.
        	m_iFirstTaskIndex    = -1;
            m_iFirstEventIndex   = -1;
        	m_iFirstContactIndex = -1;
        }
    }
    
}
