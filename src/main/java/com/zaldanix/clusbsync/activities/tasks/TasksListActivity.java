package com.zaldanix.clusbsync.activities.tasks;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityEditActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityViewActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.activities.settings.PriorityStringList;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.TasksListActivityPlanPlus;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Implements FilterQueryProvider so that the adapter's filter calls runQuery with the typed text,
 * which then builds a fresh cursor through buildCursor.
 */
public class TasksListActivity extends BaseListActivity implements FilterQueryProvider
{
    private static final String TAG = "TasksListActivity";
    /**
     * Row position last opened through onView; it is reset to -1 in onCreate and onDestroy. Being
     * static, one value is shared by every instance of this activity and its subclasses.
     */
    public static int                                           m_iCursorPosition = -1;
    /**
     * Reloaded in onResume from the taskCombineTapZoneCategoryCompletion preference (true only
     * when it is 1). When true, the category tap zone and the checkbox layout open the combined
     * categories/complete chooser instead of acting directly.
     */
    private boolean                                             m_bCombineTapZoneCategoryCompletion = true;
    /**
     * Option ids for the multi-select menu, kept apart from the ids 1, 2 and 3 that the same menu
     * uses for delete and the category actions; onMultiSelectMenuOption switches on these values.
     */
    private final int                                           MULTISELECT_COMPLETE = 100;
    private final int                                           MULTISELECT_UNCOMPLETE = 101;
    private final int                                           MULTISELECT_SET_DUEDATE = 102;
    private final int                                           MULTISELECT_SET_PRIORITY = 103;
    private final int                                           MULTISELECT_SEND_TASK = 104;
    /**
     * Query that buildCursor ran last; it is public and static, so it holds the last list query of
     * whichever instance built one most recently.
     */
    public static ClSqlDatabase.QueryInfo                       m_cLastQueryInfo = null;
    /**
     * Created in setupCursorAndListView, so it stays null until then; most callers test for null
     * before calling resetHeaders.
     */
    private TasksViewBinder                                     m_cTasksViewBinder = null;
    /**
     * Both display flags are recomputed on every buildCursor from the primary sort key:
     * alarmDateTime makes the date column show the alarm, and percentComplete makes the status
     * column show the percentage.
     */
    private boolean                                             m_bShowAlarmInsteadOfDueDate = false;
    private boolean                                             m_bShowPercentInsteadOfStatus = false;
    /**
     * Both listeners are created by the TasksViewBinder constructor; newView attaches the
     * status/date one to each new row, and the binder attaches the completed one to checkboxes.
     */
    private View.OnClickListener                                m_cOnClickListenerCompleted = null;
    private View.OnClickListener                                m_cOnClickListenerStatusDate = null;
    /**
     * Cached array from getShowOptionsActive(); the no-due-date entry inside it is also held in
     * m_cShowOptionNoDueDate so its checked state can be read after the dialog closes.
     */
    private GenericOptionList.GenericOption[]                   m_cShowOptionsActive = null;
    /**
     * Index into m_cShowOptionsActive of the chosen option; setShowOptionActive updates it and
     * getSelectedShowOptionActive indexes with it directly.
     */
    private int                                                 m_iSelectedShowOptionsActiveIndex = 0;
    /**
     * The checkable entry with id 13 found inside m_cShowOptionsActive; the selection dialog
     * toggles its m_bChecked, and the callbacks compare that with m_bShowOptionNoDueDate.
     */
    private GenericOptionList.GenericOption                     m_cShowOptionNoDueDate = null;
    private boolean                                             m_bShowOptionNoDueDate = false;
    /**
     * Past-due option array and its selected index, handled the same way as the active options but
     * with no checkable entry.
     */
    private GenericOptionList.GenericOption[]                   m_cShowOptionsPastDue = null;
    private int                                                 m_iSelectedShowOptionsPastDueIndex = 0;
    /**
     * Snapshots of each widget's settings taken in onResume; onPause compares them with the
     * current settings and updates only the widgets whose settings changed while this screen was
     * shown.
     */
    private ContentValues                                       m_valuesWidgetSettingsTodayLarge = null;
    private ContentValues                                       m_valuesWidgetSettingsTodaySmall = null;
    private ContentValues                                       m_valuesWidgetSettingsTasksLarge = null;
    private boolean                                             m_bSortOnComplete = false;
    
    @Override
    protected int getMenuId() 
    {
        return R.menu.mainmenu;
    }
    
    @Override
    protected int getVoiceCommandAppID() 
    {
        return 4;
    }
    
    /**
     * The edit layout depends on the interface version setting; this is read each time it is asked
     * for, not cached.
     */
    @Override
    protected int getEditLayoutId()
    {
        return App.useInterfaceV4OrHigher(getContext()) ? R.layout.task_edit_newinterface : R.layout.task;
    }
    
    @Override
    protected int getViewLayoutId()
    {
        return R.layout.task_view;
    }
    
    /**
     * The same record type value 3 is passed literally to onUserChangedRecord and
     * onUserDeletedRecord elsewhere in this class, and through this method to the category list
     * query in uncompleteTasksInCategory.
     */
    @Override
    protected int getRecordType()
    {
        return 3;
    }
    
    /**
     * Returns false here; OpportunityListActivity returns true to list the opportunities under their
     * own title and list settings, opened in the opportunity screens.
     */
    protected boolean isOpportunities()
    {
        return false;
    }

    /**
     * The key of the list setting sTaskKey ("taskPrimarySort"...); the opportunity list keeps its
     * own under the "opportunity..." keys.
     */
    private static String pref(boolean bOpportunities, String sTaskKey)
    {
        // The key must begin with the four letters "task", which are cut off: for example
        // "taskPrimarySort" becomes "opportunityPrimarySort" and "taskShowOptionsPastDue" becomes
        // "opportunityShowOptionsPastDue".
        return bOpportunities ? "opportunity" + sTaskKey.substring(4) : sTaskKey;
    }

    /**
     * Instance form used by every non-static caller; the static buildQueryInfo passes its own flag
     * to the two-argument form instead.
     */
    private String pref(String sTaskKey)
    {
        return pref(isOpportunities(), sTaskKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // super.onCreate runs first, and the try block below catches and logs any exception that
        // the rest of the setup throws.
        super.onCreate(savedInstanceState);

        try
        {
            // The static position is shared, so it is cleared here to drop any value left by an
            // earlier instance.
            m_iCursorPosition = -1;
            // The no-title feature has to be requested before any content view is set;
            // initializeView calls setContentView later.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // When the database does not open, an encrypted database still gets its view built so
            // that the password prompt has a screen; otherwise the activity finishes and shows a
            // storage error message.
            if(App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
            {
                if(ClSqlDatabase.useEncryption(getContext()))
                {
                    initializeView();
                    verifyEncryptionPassword();
                }
                else
                {
                    finish(); 
                    Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                    DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
                }
            }
            else
            {
                // Overdue tasks are rolled over before the first query is built, so the list opens
                // with the moved due dates; autoRolloverTasks returns at once when automatic
                // rollover is off.
                autoRolloverTasks(getContext());

                // Tablet panes are created before initializeView because setupCursorAndListView
                // may ask for the record view during the first build.
                if(isTabletMode()) createTabletModeActivities();
    
                // The row context menu id is set before initializeView, which registers the
                // context menus.
                m_iContextMenuID = R.menu.task_list_item_context;

                // Restore the saved group by setting
                m_lGroupBy = App.getPrefLong(isOpportunities() ? "opportunityGroupBy" : "groupByTasks", 0L);
                // Both group-by values are restored before initializeView because getSortByOptions
                // and buildQueryInfo read m_lGroupBy while the first cursor is built.
                m_lGroupBySortOrder = App.getPrefLong(isOpportunities() ? "opportunityGroupBySortOrder" : "groupByTasksSortOrder");

                initializeView();
            }
        }
        catch(Exception e)
        {
            // Any failure during setup is only logged, so the activity can stay open without a
            // list.
            Log.e(TAG, "onCreate()", e);
        }
    }

    @Override
    protected void initializeView()
    {
        // initializeView runs again on a display size change, so everything below must work both
        // on first creation and on a rebuild over an existing adapter.
        super.initializeView();

        // The layout is set before any findViewById call below; on a rebuild it replaces the
        // previous views.
        setContentView(R.layout.base_list);
        // The title bar gets the opportunity application id for the opportunity list and the plain
        // value 3 otherwise.
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, isOpportunities() ? TitleBarHelper.APPLICATION_OPPORTUNITY : 3);
        
        // The right pane is used only in tablet mode, so the list takes the whole width otherwise.
        if(isTabletMode() == false)
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

        // Fast scrolling adds the drag thumb for long lists.
        getListView().setFastScrollEnabled(true);
        
        // Keep the row's child views from taking focus
        getListView().setItemsCanFocus(false);

        // The scheme spinner is looked up here and kept in the base class field; this class does
        // not use it further.
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        
        // Context menu setup and the sort option array are prepared before the saved show and sort
        // options are applied below.
        initContextMenu();
        getSortByOptions(true);

        // The no-due-date flag is read first because the first getShowOptionsActive() call copies
        // it into the checkable option.
        m_bShowOptionNoDueDate = App.getPrefBool(pref("taskShowOptionsNoDueDate"));
        // Forced so that the selected index is found even when the stored value has not changed;
        // the forced refresh inside does nothing on first creation because refreshList returns
        // while there is no adapter yet.
        setShowOptionActive(App.getPrefLong(pref("taskShowOptions")), true);
        setShowOptionPastDue(App.getPrefLong(pref("taskShowOptionsPastDue")), true);
        // The sort order index is reset before the saved direction is applied, so the base class
        // compares against a known starting value.
        m_iSelectedSortOrderOptionsIndex = 0;
        // Missing direction preferences default to "ASC".
        setSortOrderOption(App.getPrefStr(pref("taskPrimarySortDirection"), "ASC"));
        setupListItemContextMenu();
        // Category info is prepared before the category filter button, which is built with the
        // current filter.
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
        // Registered on the left layout so that onOptions can open the same menu with
        // openContextMenu when there are no alternate items.
        registerForContextMenu(this.findViewById(R.id.LinearLayoutLeft));

        // The adapter and first cursor are built only after all settings above are in place,
        // because buildCursor reads them.
        setupCursorAndListView();
        // The filter text box is set up after the adapter exists, since its text reaches the
        // adapter's filter and then runQuery.
        initializeFilterEditText(false);
        onInitializeViewCompleted();
    }

    @Override
    protected void onDestroy()
    {
        // Clears the shared static position so another instance does not inherit this one's value.
        super.onDestroy();
        m_iCursorPosition = -1;
    }
    
    public Cursor runQuery(CharSequence constraint)
    {
        // The text is stored before the query is built so that buildCursor includes it in the
        // filter; a null constraint is not handled.
        m_sFilter = constraint.toString();
        
        Cursor cursor = null;
        // Without an open database the method returns null and the adapter keeps its current
        // cursor.
        if(App.DB != null)
            cursor = buildCursor();
        // Managed by the activity, so it follows the activity lifecycle. The adapter's changeCursor
        // closes the cursor this one replaces, so that stops being managed (a restart would requery it).
        if(cursor != null) startManagingCursor(cursor);
        if(cursor != null) stopManagingCursor(((SimpleCursorAdapter)getListAdapter()).getCursor());
        
        // The returned cursor is handed to the adapter by the filter machinery.
        return cursor;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The settings below come from the database, so nothing is refreshed when it is not open.
        if(App.DB == null) return;
        // The tap-zone choice, the sort-on-complete flag and the no-due-date flag are reread
        // because TasksOptionsActivity can change them while this screen is paused.
        m_bCombineTapZoneCategoryCompletion = App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1;
        // The widget settings are snapshotted here and compared in onPause to decide which widgets
        // need an update.
        m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
        m_bSortOnComplete = App.getPrefLong("taskSortOnComplete") == 1;
        m_bShowOptionNoDueDate = App.getPrefBool(pref("taskShowOptionsNoDueDate")); // may have changed in TasksOptionsActivity
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItem(item.getItemId());
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key opens the search box but still falls through to super.onKeyDown, so the
        // base class also sees the key.
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_SEARCH:
            onShowSearch();
            break;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            // All three request codes come from startActivityForResult calls in this class; any
            // other code is left to super.
            switch (requestCode) 
            {
            case 588200:    // View task
            case 588201:    // Edit task
            case 588205:    // Add task
                // The record may have moved to another group, so the cached header positions are
                // dropped before the cursor is requeried.
                if(m_cTasksViewBinder != null) m_cTasksViewBinder.resetHeaders();
                requery();
                this.notifyDataSetChanged();
                break;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "onActivityResult()", e);
        }
    }
    
    /*
     * Get the priority symbol depending on the priority style: the priority string,
     * the priority number or an arrow symbol
     */
    public static String getPrioritySymbol(int iPriority, String sPriority)
    {
        // The style is read on every call, so a style change in the settings takes effect on the
        // next row bound.
        long lStyle = Tasks.getPriorityStyle();
        
        // Style 2 shows the stored priority string and style 1 shows the number; for example
        // priority 3 with style 1 gives "3".
        if(lStyle == 2)
            return sPriority;
        else if(lStyle == 1)
            return Integer.toString(iPriority);
        else
        {
            // Any other style maps priority 1 to one arrow, 2 to an empty string so that normal
            // priority shows nothing, and 3 or any other value to the other arrow.
            switch(iPriority)
            {
            case 1: return "\u21E7";
            case 2: return "";
            case 3: return "\u21E9";
            default: return "\u21E9";
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item is passed to both super and onMenuItem, and the result is always true, so no
        // other handler sees the selection.
        super.onContextItemSelected(item);
        onMenuItem(item.getItemId());
        return true;
    }
    
    /**
     * Context menu entry point: it toggles the task, asking for a completion code only when
     * completion codes are supported.
     */
    private void onComplete(long lID, int iPosition, int iGroup)
    {
        if(App.isCompletionCodeSupported())
            onCompleteCodePrompt(lID, iPosition, iGroup);
        else
            onComplete(lID, iPosition, iGroup, null);
    }
    
    private void onCompleteCodePrompt(final long lID, final int iPosition, final int iGroup)
    {
        final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        // The cursor comes from the group and position given, so it also works for rows that
        // belong to a grouped list.
        Cursor cursor = getCursor(true, iGroup, iPosition);
        boolean bIsCompleted = false;
        
        if((cursor != null) && cursor.moveToPosition(iPosition))
            bIsCompleted = cursor.getInt(5) == 1;
        
        // A cached value from an earlier toggle overrides the cursor, which may not have been
        // requeried yet.
        if(isCachedField(lID, "completed"))
            bIsCompleted = getCachedBoolean(lID, "completed");
        
        // We are already completed(unchecking), no completion code prompt
        if(bIsCompleted)
        {
            onComplete(lID, iPosition, iGroup, null);
            return;
        }

        // The dialog result arrives only when it is dismissed; the completion happens there, after
        // show() has returned.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(dlg.isOK())
                    onComplete(lID, iPosition, iGroup, dlg.getCompletionCode());
                else
                    // Resync the checkbox in case the user cancelled
                    notifyDataSetChanged();
            }
        });
            
        dlg.show();
    }
    
    private void onComplete(final long lID, int iPosition, int iGroup, String sCompletionCode)
    {
        // Reads the current state the same way as onCompleteCodePrompt, so the prompt and the
        // toggle agree on the direction.
        Cursor cursor = getCursor(true, iGroup, iPosition);
        boolean bCompleted = false;
        
        if((cursor != null) && cursor.moveToPosition(iPosition))
        {
            bCompleted = cursor.getInt(5) == 1;
        }
        
        if(isCachedField(lID, "completed"))
            bCompleted = getCachedBoolean(lID, "completed");
        
        // The task is set to the opposite of its current state; for example a row showing
        // completed with no cache entry is uncompleted.
        App.completeTask(getContext(), lID, !bCompleted, sCompletionCode);
        // Completing can move a row to another group, for example when grouping by status, so the
        // cached header positions are dropped.
        if(m_cTasksViewBinder != null) m_cTasksViewBinder.resetHeaders();
        // The cache holds the new state so the checkbox and later toggles see it before the cursor
        // is requeried.
        setCachedBoolean(lID, "completed", !bCompleted);
        showRefresh(true);
        notifyDataSetChanged();
        // Reports the change to the base class with the record type 3 used throughout this class.
        onUserChangedRecord(3, lID);
        
        // The toast appears only when the task has just been completed, not when it is
        // uncompleted.
        if(!bCompleted)
            Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lID), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Reads the cursor; a cached "completed" value for the row takes precedence.
     */
    private boolean isCompleted(int iPosition)
    {
        // Used by the combined tap zone to label the choice; the cursor is the adapter's, so
        // iPosition is a cursor position.
        Cursor cursor = getCursor();
        boolean bCompleted = false;
        
        // A position outside the cursor gives false.
        if(cursor.moveToPosition(iPosition))
        {
            bCompleted = cursor.getInt(5) == 1;
            if(isCachedField(cursor.getLong(0), "completed"))
                bCompleted = getCachedBoolean(cursor.getLong(0), "completed");
        }
        
        return bCompleted;
    }
    
    /*
     * Set the complete flag of the task at a list position
     */
    private void onComplete(int iPosition, boolean bChecked)
    {
        // Checkbox and combined tap zone entry point, with the target state given rather than
        // toggled.
        if(App.isCompletionCodeSupported())
            onCompleteCodePrompt(iPosition, bChecked);
        else
            onComplete(iPosition, bChecked, null);
    }
    
    private void onCompleteCodePrompt(final int iPosition, final boolean bChecked)
    {
        // If unchecking, no completion code is necessary so don't prompt
        if(!bChecked)
        {
            onComplete(iPosition, bChecked, null);
            return;
        }

        final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(dlg.isOK())
                    onComplete(iPosition, bChecked, dlg.getCompletionCode());
                else
                    // Resync the checkbox in case the user cancelled
                    notifyDataSetChanged();
            }
        });
            
        dlg.show();
    }    
    
    private void onComplete(int iPosition, boolean bChecked, String sCompletionCode)
    {
        // The adapter cursor is used, so iPosition must be the cursor position stored in the row
        // tag.
        Cursor cursor = getCursor();
        long lID = 0;
        boolean bWasChecked = false;
        
        // A null cursor only logs; nothing is written.
        if(cursor != null)
        {
            if(cursor.moveToPosition(iPosition))
            {
                lID = cursor.getLong(0);
                bWasChecked = cursor.getInt(5) == 1;
                if(isCachedField(lID, "completed"))
                    bWasChecked = getCachedBoolean(lID, "completed");
            }

            // Nothing to do if the completed state doesn't change
            if(bWasChecked == bChecked) return;
            
            // The completion code is null when unchecking or when codes are not supported.
            App.completeTask(getContext(), lID, bChecked, sCompletionCode);
            if(m_cTasksViewBinder != null) m_cTasksViewBinder.resetHeaders();
            setCachedBoolean(lID, "completed", bChecked);
            showRefresh(true);
            notifyDataSetChanged();
            onUserChangedRecord(3, lID);
            
            if(bChecked == true)
                Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lID), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Log.d(TAG, "onComplete() failed, invalid cursor");
        }
    }
    
    /*
     * Set the complete flag of the task with the given id
     */
    private void onComplete(long lID, boolean bChecked)
    {
        // Entry point by record id, used by multi-select when only one task is selected.
        if(App.isCompletionCodeSupported())
            onCompleteCodePrompt(lID, bChecked);
        else
            onComplete(lID, bChecked, null);
    }
    
    private void onCompleteCodePrompt(final long lID, final boolean bChecked)
    {
        // If unchecking, no completion code is necessary so don't prompt
        if(!bChecked)
        {
            onComplete(lID, bChecked, null);
            return;
        }

        final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(dlg.isOK())
                    onComplete(lID, bChecked, dlg.getCompletionCode());
                else
                    // Resync the checkbox in case the user cancelled
                    notifyDataSetChanged();
            }
        });
            
        dlg.show();
    }    
    
    private void onComplete(long lID, boolean bChecked, String sCompletionCode)
    {
        if(App.DB == null) return;
        // Reads the task straight from the database, so the id does not have to be in the current
        // list.
        Cursor cursor = App.DB.getTask(lID);
        boolean bWasChecked = false;
        
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                bWasChecked = cursor.getInt(5) == 1;
                if(isCachedField(lID, "completed"))
                    bWasChecked = getCachedBoolean(lID, "completed");
            }
            // The cursor is closed before the update below, whether or not a row was found; a
            // missing row counts as not completed.
            cursor.close();
        }

        // Nothing to do if the completed state doesn't change
        if(bWasChecked == bChecked) return;
        
        // The remaining steps mirror the position-based form: write, drop the header positions,
        // cache, redraw and report the change.
        App.completeTask(getContext(), lID, bChecked, sCompletionCode);
        if(m_cTasksViewBinder != null) m_cTasksViewBinder.resetHeaders();
        setCachedBoolean(lID, "completed", bChecked);
        showRefresh(true);
        notifyDataSetChanged();
        onUserChangedRecord(3, lID);
        
        if(bChecked == true)
            Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lID), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onDelete(final long lID)
    {
    	// super.onDelete runs first, then the confirmation is shown; the list work happens in the
    	// callback after the user answers.
    	super.onDelete(lID);
    	
		// The result of the confirmation dialog arrives in onComplete; the theme id is passed so
		// the dialog matches the list.
		App.deleteTaskConfirm(lID, this, new DejaLink.GenericCallback()
		{
			@Override
			public void onComplete(int iResult) 
			{
                // After a confirmed delete in tablet mode the viewed id is cleared, so the
                // buildCursor inside refreshList picks the first non-private record to show.
                if((iResult == DialogInterface.BUTTON_POSITIVE) && isTabletMode()) m_lViewRecordId = 0;
                if(isMultiSelectMode()) enableMultiSelectMode(false);
                // The list is refreshed and the delete reported even when the user declined, since
                // the callback runs for every answer.
                refreshList();
                if(isTabletMode()) showTabletViewRecord(m_lViewRecordId);
                onUserDeletedRecord(3, lID);
			}
		}, m_iThemeID);
    }    
    
    @Override
    protected void adjustAlternateContextMenu()
    {
        super.adjustAlternateContextMenu();

        // Fills in the current choice shown beside the three show entries of the alternate menu;
        // the other entries keep their text.
        for(int i = 0; i < m_arrayAlternateContextItems.size(); i++)
        {
            GenericOptionList.GenericOption cOption = m_arrayAlternateContextItems.get(i);
            // getSelectedShowOptionActive indexes the cached array directly, so initializeView
            // must have built it first.
            if(cOption.m_lID == R.id.item_menu_show)
                cOption.m_sSelection = getSelectedShowOptionActive().m_sLabel;
            else if(cOption.m_lID == R.id.item_menu_show2)
                cOption.m_sSelection = getSelectedShowOptionPastDue().m_sLabel;
            else if(cOption.m_lID == R.id.item_menu_show_completed)
                cOption.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), pref("taskShowCompleted")));
        }
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        
        // When the menu is opened on the left layout rather than on a row, menuInfo is null
        // because plain views supply none, so the record items are hidden.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The context position is a cursor position; the cached completed value overrides the
        // cursor as in the other completion paths.
        Cursor cursor = getCursor();
        boolean bCompleted = false;
 
        if((info != null) && cursor.moveToPosition(info.position))
        {
            bCompleted = cursor.getInt(5) == 1;
            if(isCachedField(cursor.getLong(0), "completed"))
                bCompleted = getCachedBoolean(cursor.getLong(0), "completed");
            
            if(bCompleted == true)
                menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
            else
                menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
        }
        else
        {
            // Complete, edit and delete need a record, so they are hidden when there is no row.
            menu.findItem(R.id.item_menu_complete).setVisible(false);
            menu.findItem(R.id.item_menu_edit).setVisible(false);
            menu.findItem(R.id.item_menu_delete).setVisible(false);
        }

        // Speech, send and shortcut work on the record shown in the tablet pane, so they are
        // visible only in tablet mode while a record is viewed.
        boolean bShow = false;

        if(isTabletMode())
            bShow = isTabletModeOnViewRecord();
        
        menu.findItem(R.id.item_menu_tts_record).setVisible(bShow);  
        menu.findItem(R.id.item_menu_send_task).setVisible(bShow);  
        menu.findItem(R.id.item_menu_createshortcut).setVisible(bShow);
        
        // The second rollover entry is only hidden here; when bShow is true its visibility is left
        // as the menu defines it.
        if(!bShow)
            menu.findItem(R.id.item_menu_rollover2).setVisible(bShow);
        
        // If we are in tablet mode and viewing a record, adjust the view activity's version of the context menu
        if(isTabletMode() && isTabletModeOnViewRecord())
           getViewActivity().adjustContextMenu(menu, menuInfo);
    }

    @Override
    public boolean onMenuItem(int itemId)
    {
        boolean bAction = true;
        // The context record id, position and group are copied before super.onMenuItem runs, so
        // the complete action uses the values held on entry.
        long lContextRecordId = m_lContextRecordID;
        int iContextRecordPosition = m_iContextRecordPosition;
        int iGroupPos = m_iGroupPos;
        
        // super handles the shared actions first; its result is returned only for ids this switch
        // does not handle.
        boolean bResult = super.onMenuItem(itemId);

        switch(itemId)
        {
        case R.id.item_menu_rollover:            
            onRollover();
            break;

        case R.id.item_menu_show:
            showShowOptionsActive();
            break;

        case R.id.item_menu_show2:
            showShowOptionsPastDue();
            break;

        case R.id.item_menu_show_completed:
            onShowCompleted();
            break;

        case R.id.item_menu_map_nearby:            
            onMapNearby();
            break;

        case R.id.item_menu_uncomplete_by_category:
            uncompleteTasksInCategory();
            break;

        case R.id.item_menu_complete:
            onComplete(lContextRecordId, iContextRecordPosition, iGroupPos);
            break;

        // Ids not listed here report whatever super returned.
        default:
            bAction = bResult;
            break;
        }

        // Ids handled here always report true.
        return bAction;
    }

    @Override
    protected boolean onView(int iPosition, long lRecordId) 
    {
        // When super refuses the view nothing opens, yet the method still returns true.
        if(super.onView(iPosition, lRecordId))
        {
            // In tablet mode the record opens in the side pane, otherwise in a separate screen.
            if(isTabletMode())
            {
                showTabletViewRecord(lRecordId);
            }
            else
            {
                // The task URI carries the record id to the view screen.
                Uri uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, lRecordId);
                // The tapped position is stored before the view screen starts.
                m_iCursorPosition = iPosition;
                
                Intent intent = new Intent(getContext(), isOpportunities() ? OpportunityViewActivity.class : TaskViewActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                startActivityForResult(intent, 588200);
            }
        }
        // onActivityResult requeries the list when the view screen returns with code 588200.
        return true;
    } 

    @Override
    protected boolean onEdit(int iPosition, long lRecordId, Bundle extras) 
    {
        // Nothing opens unless super allows the edit, and super's result is returned unchanged.
        boolean bResult = super.onEdit(iPosition, lRecordId, extras);
        
        if(bResult)
        {
            if(isTabletMode())
            {
                // An id of 0 keeps the record already shown in the pane, so an edit without an id
                // edits what the user is looking at.
                if(lRecordId != 0)
                    m_lViewRecordId = lRecordId;

                // With no record shown and no id given, nothing opens in tablet mode.
                if(m_lViewRecordId != 0)
                    showTabletEditRecord(m_lViewRecordId, extras);
            }
            else
            {
                // The opportunity list edits in the opportunity editor; any extras are passed
                // along unchanged.
                Uri uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, lRecordId);
                Intent intent = new Intent(getContext(), isOpportunities() ? OpportunityEditActivity.class : TaskActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                if(extras != null) intent.putExtras(extras);
                startActivityForResult(intent, 588201);
            }
        }
        
        return bResult;
    }

    @Override
    protected void onChangeDisplaySize(int iDisplaySize)
    {
        // The old size is read before super stores the new one in m_iDisplaySizeID, so a real
        // change can be detected.
        int iPreviousDisplaySize = m_iDisplaySizeID;
        super.onChangeDisplaySize(iDisplaySize);
        
        // Choosing the same size again does nothing further.
        if(iPreviousDisplaySize != iDisplaySize)
        {
            // The V4+ interface refreshes without asking
            if(App.useInterfaceV4OrHigher(getContext()))
            {
                onChangeDisplaySizeRefresh();
            }
            else
            {
                // On older interfaces the user chooses whether the task view and edit screens take
                // the new size as well; both answers rebuild this list.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.change_display_size_question);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override 
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onChangeDisplaySizeRefresh();
                        // Only the Yes answer saves the size for the view and edit screens.
                        DejaLink.saveDisplaySize(TaskViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(TaskActivity.class, m_iDisplaySizeID, 0);
                    }
                });
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override 
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onChangeDisplaySizeRefresh();
                    }
                });
                
                builder.show();
            }
        }
    }
    
    private void onChangeDisplaySizeRefresh()
    {
        // The whole view is rebuilt because newView sizes the priority image from the display
        // size, and rows made before the change keep the old size.
        initializeView();
        notifyDataSetChanged();
    }
    
    @Override
    public void onOptions()
    {
        super.onOptions();
        
        // The options screen opens when the alternate menu items exist; otherwise the options are
        // offered through the context menu on the left layout.
        if(m_arrayAlternateContextItems != null)
            startActivity(new Intent(getContext(), TasksOptionsActivity.class));
        else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }
    
    @Override
    public void onAdd() 
    {
        super.onAdd();
        
        // In tablet mode a new record opens in the pane with the tablet extras.
        if(isTabletMode())
        {
            showTabletEditRecord(0, m_tabletExtras);
        }
        else
        {
            // The first category of the current filter, if any, is offered to the new task.
            String sCategory = getFirstCategoryFilter();
            
            Intent intent = new Intent(this, isOpportunities() ? OpportunityEditActivity.class : TaskActivity.class);
            intent.setAction(Intent.ACTION_INSERT);
            
            // Only pass in category if it is set
            if((sCategory != null) && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-"))
            {
                // Only pass in category if we don't have a default one set
                String sDefaultCategory = App.getPrefStr(isOpportunities() ? "opportunityDefaultCategory" : "defaultCategoryTask", "");
                // The filter category is passed only when no default category is set; for example
                // with filter "Work" and an empty default the new task gets "Work", while "*" and
                // "-" are never passed.
                if((sDefaultCategory == null) || (sDefaultCategory.length() == 0))
                    intent.putExtra("extraCategory", sCategory);
            }

            startActivityForResult(intent, 588205);
        }
    }

    @Override
    protected void onChangeCategoryFilter(String sCategory)
    {
        super.onChangeCategoryFilter(sCategory);

        // The filter is saved under the list's own key and the cursor rebuilt, since the category
        // is part of the query.
        App.setPrefStr(pref("taskCategory"), sCategory);
        refreshList(true);
    }
    
    private Cursor buildCursor()
    {
        // Defaults apply when nothing is saved: due date as the primary sort and autoid as the
        // secondary sort.
        String sValue = App.getPrefStr(pref("taskPrimarySort"), "startTimestamp");
        String sValue2 = App.getPrefStr(pref("taskSecondarySort"), "autoid");

        // A secondary sort still at "autoid" means the sort keys were never set; the onSort helper
        // for the primary key then writes a complete set of keys without refreshing, which
        // buildQueryInfo reads below.
        if((sValue2 != null) && sValue2.equalsIgnoreCase("autoid"))
        {
            if(sValue.equalsIgnoreCase("subject"))
                onSortSubject(false);
            else if(sValue.equalsIgnoreCase("priority") || sValue.equalsIgnoreCase("priorityString"))
                onSortPriority(false);
            else if(sValue.equalsIgnoreCase("startTimestamp"))
                onSortDueDate(false);
            else if(sValue.equalsIgnoreCase("clxcategory"))
                onSortCategory(false);
            else if(sValue.equalsIgnoreCase("status"))
                onSortStatus(false);
            else if(sValue.equalsIgnoreCase("alarmDateTime"))
                onSortDueDate(false);
            else if(sValue.equalsIgnoreCase("startDate2"))
                onSortStartDate(false);
        }
        
        if((sValue != null) && (sValue.length() > 0))
        {
            // Both display flags are cleared first and then at most one is set, so changing the
            // sort away from alarm or percent restores the normal columns.
            m_bShowAlarmInsteadOfDueDate = false;
            m_bShowPercentInsteadOfStatus = false;
            if(sValue.equals("alarmDateTime")) m_bShowAlarmInsteadOfDueDate = true;
            else if(sValue.equals("percentComplete")) m_bShowPercentInsteadOfStatus = true;
        }
        
        // Private records are included unless hidden; while masking is on, a text filter also
        // excludes them so a search does not list rows whose shown text is masked.
        boolean bIncludePrivate = !m_bHidePrivate;
        if(m_bMaskPrivate && (getFilter() != null) && (getFilter().length() > 0))
            bIncludePrivate = false;

        Cursor cursor = null;
        // The query reads the saved preferences again, so the keys written above are the ones
        // used.
        ClSqlDatabase.QueryInfo queryInfo = buildQueryInfo(isOpportunities(), m_lGroupBy, bIncludePrivate, getFilter(), getCategoryFilter(), m_lGroupBySortOrder);
        
        if(App.DB != null)
        {
            if(queryInfo != null)
            {
                // Tasks not yet sorted out are marked as opportunities or not by their note
                if(isOpportunities()) App.DB.fillTaskIsOpportunity(false);
                Log.d(TAG, "Query: " + queryInfo.toString());
                // The opportunity marks are filled in before the query runs.
                cursor = App.DB.getTasks(queryInfo);
                // Stored statically so it outlives this cursor.
                m_cLastQueryInfo = queryInfo;
            }
        }
        
        // A new cursor can place the groups at other positions, so the cached header positions are
        // dropped.
        if(m_cTasksViewBinder != null)
            m_cTasksViewBinder.resetHeaders();
        
        // In tablet mode with no record chosen, the first non-private row is shown; with an empty
        // or all-private list the id stays 0.
        if(isTabletMode() && m_lViewRecordId <= 0) m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
        
        return cursor;
    }
    
    /**
     * Entry point for a plain list: no grouping and no text filter; private records only with
     * bIncludePrivate. The localized "all categories" label maps to "*".
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(Context context, String sCategory, boolean bIncludePrivate)
    {
        // A null category means all categories.
        if(sCategory == null) sCategory = "*";
        // Always a task query with no grouping, no text filter and ascending group order.
        return buildQueryInfo(false, 0, bIncludePrivate, null, 
        		sCategory.equalsIgnoreCase(context.getString(R.string.all_categories))?"*":sCategory, 0);
    }
    /**
     * Builds the ORDER BY as a comma-separated string of primary, secondary and tertiary sort
     * terms, puts the group key in front when grouping, and passes it with the show and filter
     * preferences to getTasksQuery.
     */
    private static ClSqlDatabase.QueryInfo buildQueryInfo(boolean bOpportunities, long groupBy, boolean includePrivate, String sFilter, String sCategory, long lSortOrder)
    {
        // This empty QueryInfo is returned as is when the database is not open.
        ClSqlDatabase.QueryInfo queryInfo = new ClSqlDatabase.QueryInfo();
        
        // Every preference is read with the list's own keys, so the task and opportunity lists
        // sort and filter independently.
        long lShowCompleted = App.getPrefLong(pref(bOpportunities, "taskShowCompleted"));
        long lSearchFields = App.getPrefLong(bOpportunities ? "opportunitySearchOptions" : "taskSearchFields");
        long lShowOptions = App.getPrefLong(pref(bOpportunities, "taskShowOptions"));
        long lShowOptionsPastDue = App.getPrefLong(pref(bOpportunities, "taskShowOptionsPastDue"));
        // A nonzero group sort order turns the group key descending; the alternate direction is
        // always the opposite and is used only for specialCode when grouping by category.
        String sGroupSortDirection = "ASC";
        if(lSortOrder != 0) sGroupSortDirection = "DESC";
        String sGroupSortAlternateDirection = "DESC";
        if(lSortOrder != 0) sGroupSortAlternateDirection = "ASC";
        // The sort preferences default to due date, then autoid, both ascending.
        boolean bShowOptionNoDueDate = App.getPrefBool(pref(bOpportunities, "taskShowOptionsNoDueDate"));
        String taskPrimarySort = App.getPrefStr(pref(bOpportunities, "taskPrimarySort"), "startTimestamp");
        String taskSecondarySort = App.getPrefStr(pref(bOpportunities, "taskSecondarySort"), "autoid");
        String taskPrimarySortDirection = App.getPrefStr(pref(bOpportunities, "taskPrimarySortDirection"), "ASC");
        String taskSecondarySortDirection = App.getPrefStr(pref(bOpportunities, "taskSecondarySortDirection"), "ASC");
        // The tertiary sort is never read from preferences; it is derived from the primary sort
        // just below.
        String taskTertiarySort = null;
        
        // A secondary sort by priority is always ascending
        if(taskSecondarySort.equalsIgnoreCase("priority"))
        {
            taskSecondarySortDirection = "ASC";
        }
        
        // Only a due date or subject primary sort gets a tertiary sort; any other primary sort has
        // none.
        if(taskPrimarySort.equalsIgnoreCase("startTimestamp"))
            taskTertiarySort = "subject"; // When due dates match sort by subject
        if(taskPrimarySort.equalsIgnoreCase("subject"))
            taskTertiarySort = "startTimestamp"; // When subject matches sort by due date
        
        // Priority and modified sort in the reverse direction
        if((taskPrimarySort != null) && (taskPrimarySort.equalsIgnoreCase("priority") || taskPrimarySort.equalsIgnoreCase("modifiedHH")))
        {
            if((taskPrimarySortDirection != null) && taskPrimarySortDirection.equalsIgnoreCase("ASC"))
                taskPrimarySortDirection = "DESC";
            else
                taskPrimarySortDirection = "ASC";
        }
        
        // The order is built term by term, and each later term adds ", " only when something came
        // before it.
        String sOrder = "";
        
        // Display completed last
        if(lShowCompleted != 0)
            sOrder = sOrder + "completed ASC";
        
        // An empty primary sort adds no primary term.
        if((taskPrimarySort != null) && (taskPrimarySort.length() > 0))
        {
            if(sOrder.length() > 0) sOrder = sOrder + ", ";
            
            // max(x, ifnull(nullif(x,0), 9223372036854775807)) keeps a nonzero x as it is, while a
            // 0 becomes NULL through nullif and then the largest long through ifnull; undated
            // tasks therefore sort after dated ones in ascending order.
            if(taskPrimarySort.equals("startTimestamp"))
                sOrder = sOrder + "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
            else if(taskPrimarySort.equals("alarmDateTime"))
                sOrder = sOrder + "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
            else if(taskPrimarySort.equalsIgnoreCase("priorityString"))
                sOrder = sOrder + ClSqlDatabase.getTaskPriorityStringSortField();
            else
            {
                // Any other key, such as status or project, is used as a plain column name.
                sOrder = sOrder + taskPrimarySort;
                // Subject and category are text, so the localized collation orders them by the
                // device language; the other columns sort by value.
                if(taskPrimarySort.equals("subject") || taskPrimarySort.equals("clxcategory")) sOrder = sOrder + " COLLATE LOCALIZED";
            }
            
            // Example: primary "subject" with "ASC" and completed shown gives "completed ASC,
            // subject COLLATE LOCALIZED ASC" so far.
            sOrder = sOrder + " " + taskPrimarySortDirection;
        }
        
        // If we are grouping by due date, don't sort by due date in our secondary sort
        if((taskSecondarySort != null) && (taskSecondarySort.length() > 0) && ((groupBy != 6) || !taskSecondarySort.equals("startTimestamp")))
        {
            // The secondary term follows the same rules as the primary one, except that only
            // subject gets the collation.
            if(sOrder.length() > 0) sOrder = sOrder + ", ";
            
            // The same date expression puts undated tasks last within equal primary values.
            if(taskSecondarySort.equals("startTimestamp"))
                sOrder = sOrder + "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
            else if(taskSecondarySort.equals("alarmDateTime"))
                sOrder = sOrder + "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
            else
            {
                sOrder = sOrder + taskSecondarySort;
                if(taskSecondarySort.equals("subject")) sOrder = sOrder + " COLLATE LOCALIZED";
            }
            
            // Continuing the example, secondary "priority" is forced ASC and adds ", priority
            // ASC".
            sOrder = sOrder + " " + taskSecondarySortDirection;
        }
        
        // Tertiary sort so records with matching primary values stay in a stable order
        if((taskTertiarySort != null) && (taskTertiarySort.length() > 0))
        {
            // The tertiary term is always ascending; in the example the subject primary sort adds
            // the due date expression with "ASC".
            if(sOrder.length() > 0) sOrder = sOrder + ", ";
            
            if(taskTertiarySort.equals("startTimestamp"))
                sOrder = sOrder + "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
            else if(taskTertiarySort.equals("alarmDateTime"))
                sOrder = sOrder + "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
            else
            {
                sOrder = sOrder + taskTertiarySort;
                if(taskTertiarySort.equals("subject")) sOrder = sOrder + " COLLATE LOCALIZED";
            }
                
            // The full example order is "completed ASC, subject COLLATE LOCALIZED ASC, priority
            // ASC, max(startTimestamp,…) ASC".
            sOrder = sOrder + " ASC";
        }
        
        // The flags are passed to getTasksQuery so that it can add what the category and contact
        // groupings need.
        boolean bGroupByCategory = false;
        boolean bGroupByContacts = false;
        // With grouping, the group key is put in front of everything else, so the rows of each
        // group are contiguous; the header search in TasksViewBinder depends on this.
        if(groupBy != 0)
        {
            // The priority style picks which priority field is sorted when grouping by priority.
            long lPriorityStyle = Tasks.getPriorityStyle();

            // The group by field is sorted first
            if(groupBy == 2)
            {
                // With a single category filtered, every row shares that category, so only the
                // category name is sorted.
                if((sCategory != null) && !sCategory.equalsIgnoreCase("*"))
                {
                    sOrder = "clxcategory COLLATE LOCALIZED " + sGroupSortDirection + ", " + sOrder;
                }
                else
                {
                    // With all categories, specialCode goes first in the opposite direction and
                    // the category flag is raised for getTasksQuery.
                    sOrder = "specialCode " + sGroupSortAlternateDirection + ", clxcategory COLLATE LOCALIZED " + sGroupSortDirection + ", " + sOrder;
                    bGroupByCategory = true;
                }
            }
            else if(groupBy == 3)
            {
                // Priority style 2 groups by priority strings, so their sort field from
                // ClSqlDatabase is used instead of the number.
                if(lPriorityStyle == 2)
                    sOrder = ClSqlDatabase.getTaskPriorityStringSortField() + " " + sGroupSortDirection + ", " + sOrder;
                else
                    sOrder = "priority COLLATE LOCALIZED " + sGroupSortDirection + ", " + sOrder;
            }
            else if(groupBy == 4)
            {
                // Grouping by status sorts completed first and then the status text, both in the
                // group direction.
                sOrder = "completed " + sGroupSortDirection + ", "
                		+ "status COLLATE LOCALIZED " + sGroupSortDirection + ", " + sOrder;
            }
            else if(groupBy == 1)
            {
                sOrder = "location COLLATE LOCALIZED " + sGroupSortDirection + ", " + sOrder;
            }
            else if(groupBy == 5)
            {
                // The contact name comes from a joined contacts table, which the contacts flag
                // asks getTasksQuery to include.
                sOrder = "contacts.fullName COLLATE LOCALIZED " + sGroupSortDirection + ", " + sOrder;
                bGroupByContacts = true;
            }
            else if(groupBy == 6)
            {
                // Due date grouping uses the same undated-last expression; this is why the
                // secondary sort above skips startTimestamp for group 6.
                sOrder = "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807)) " + sGroupSortDirection + ", " + sOrder;
            }
            else if(groupBy == 9)
            {
                // Start date grouping applies the same expression to startDate2.
                sOrder = "max(startDate2,ifnull(nullif(startDate2,0),9223372036854775807)) " + sGroupSortDirection + ", " + sOrder;
            }
            else if(groupBy == 7)
            {
                // Grouping by GTD status sorts on gtdstatus; the group flag below tells
                // getTasksQuery to provide the status column that getGroupBy reads from the last
                // column.
                sOrder = "gtdstatus " + sGroupSortDirection + ", " + sOrder;
            }
            else if(groupBy == 8)
            {
                // Any groupBy value not handled here leaves the order unchanged and adds no group
                // key.
                sOrder = "project COLLATE LOCALIZED " + sGroupSortDirection + ", " + sOrder;
            }
        }
        
        // Only group 7 sets the GTD status flag.
        boolean bGroupByGtdStatus = (groupBy == 7);
        
        // A null category is turned into "*" before the query.
        if(sCategory == null) sCategory = "*";
        // Logs every argument passed to getTasksQuery below.
        Log.d(TAG, "getTasks(" + sFilter + ", " + sCategory + ", " + sOrder + ", " + lShowCompleted + ", " + lSearchFields + ", " + lShowOptions + ", " + lShowOptionsPastDue + ", " + includePrivate + ", " + bGroupByCategory + ", " + bGroupByContacts + ", " + bGroupByGtdStatus + ", " + ")");
        
        // The opportunity list lists only the tasks marked as opportunities (specialType 2)
        ArrayList<String> arrayWhereArgs = new ArrayList<String>();
        // The list of arguments stays empty for the task list, matching the null where clause
        // passed below.
        if(bOpportunities) arrayWhereArgs.add("2");
        // Without a database the empty QueryInfo created at the top is returned, not null, so
        // callers that only test for null would run it.
        if(App.DB != null)
            // Past-due tasks (due before today) are included unless the past-due option is None (12)
            queryInfo = App.DB.getTasksQuery(sFilter, sCategory, sOrder, lShowCompleted, lSearchFields, lShowOptions, includePrivate, bOpportunities ? "specialType=?" : null, arrayWhereArgs, bGroupByCategory, bGroupByContacts, bGroupByGtdStatus, lShowOptionsPastDue != 12, bShowOptionNoDueDate);
        
        // buildCursor passes this to getTasks; the public overload returns it to its caller.
        return queryInfo;
    }
    
    private void onShowCompleted()
    {
        // The options are the same ones that TasksOptionsActivity offers, so both screens store
        // compatible values.
        ArrayList<GenericOptionList.GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
        // The saved choice is looked up by id; when no option matches, the index stays -1 and
        // nothing is preselected.
        long lSelected = App.getPrefLong(pref("taskShowCompleted"));
        int iSelectedIndex = -1;
        
        for(int i = 0, c = arrayOptions.size(); i < c; i++)
        {
            if(arrayOptions.get(i).m_lID == lSelected)
            {
                iSelectedIndex = i; 
                break;
            }
        }
        
        // Single selection: the chosen option is the first element of the result.
        showGenericSelection(arrayOptions, iSelectedIndex, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayResult, boolean[] baChecked, int iSelected)
            {
                if((arrayResult != null) && (arrayResult.size() > 0))
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResult.get(0);
                    if(option != null)
                    {
                        // The choice is saved under the list's own key before the rebuild, since
                        // buildQueryInfo reads it from the preferences.
                        App.setPrefLong(pref("taskShowCompleted"), option.m_lID);
                        refreshList(true);
                        // The widgets are updated after the change.
                        WidgetHelper.updateWidgets(getContext(), false);
                    }
                }                
            }
            @Override public void onCancel() {}
        });
    }
    
    @Override
    protected void refreshList(boolean bBuildCursor)
    {
        // Returns before the adapter exists, which makes the forced show-option refreshes during
        // the first initializeView do nothing.
        if(getListAdapter() == null) return;
        
        // The cached edits are dropped because the data read next already holds them.
        clearCachedFields();
        
        // The adapter's current cursor, which may be null.
        Cursor cursor = getCursor();
        
        // Without a rebuild request an existing cursor is requeried in place, keeping its query;
        // filter, sort or show changes need bBuildCursor true.
        if(!bBuildCursor && (cursor != null))
        {
            requery();
        }
        else
        {   
            // The old cursor is closed and a new one built from the current preferences.
            if(cursor != null) cursor.close();
            cursor = buildCursor();
            
            // The adapter takes the new cursor only when one was built.
            if(cursor != null)
            {
                ((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
                ((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged(); 
            }
        }
        
        // In tablet mode the pane is refreshed with the current record, which buildCursor may have
        // just chosen.
        if(isTabletMode())
        {
            showTabletViewRecord(m_lViewRecordId);
        }
    }

    @Override
    protected boolean isPrivate(int iPosition)
    {
        // The result of super is not used; only the task's own private flag counts.
        super.isPrivate(iPosition);
        // Column 14 holds the private flag, and exactly 1 means private.
        Cursor cursor = getCursor();
        if((cursor != null) && cursor.moveToPosition(iPosition))
        {
            // A position outside the cursor returns false.
            return cursor.getLong(14) == 1;
        }
        return false;
    }
    
    @Override
    protected boolean isPrivate(long lRecordId)
    {
        super.isPrivate(lRecordId);
        Cursor cursor = null;
        // Reads the record from the database, so it works for records outside the current list; a
        // missing record counts as not private.
        if(App.DB != null)
            cursor = App.DB.getTask(lRecordId);
        if(cursor != null)
        {
            boolean bPrivate = false;
            if(cursor.moveToFirst())
            {
                bPrivate = cursor.getLong(14) == 1;
            }
            
            // The cursor is closed before returning.
            cursor.close();
            return bPrivate;
        }
        
        return false;
    }

    /**
     * The no-argument forms save the sort keys and rebuild the list at once; the boolean forms
     * below let buildCursor, onGroupBy and onSortBy save the keys without a refresh.
     */
    private void onSortSubject() 
    {
        onSortSubject(true);
    }
    private void onSortPriority()
    {
        onSortPriority(true);
    }
    private void onSortDueDate()
    {
        onSortDueDate(true);
    }
    private void onSortStartDate()
    {
        onSortStartDate(true);
    }
    private void onSortCategory() 
    {
        onSortCategory(true);
    }
    private void onSortStatus()
    {
        onSortStatus(true);
    }
    private void onSortAlarmDate()
    {
        onSortAlarmDate(true);
    }
    private void onSortPercentComplete()
    {
        onSortPercentComplete(true);
    }
    private void onSortProject()
    {
        onSortProject(true);
    }
    private void onSortModified()
    {
        onSortModified(true);
    }
    private void onSortCreateDate()
    {
        onSortCreateDate(true);
    }

    /**
     * Each sort helper writes the primary and secondary keys, and some also write the tertiary
     * key; buildQueryInfo reads the primary and secondary keys on the next build and derives its
     * own tertiary sort.
     */
    private void onSortSubject(boolean bRefresh) 
    {
        // A subject sort uses priority as the secondary key.
        App.setPrefStr(pref("taskPrimarySort"),   "subject");
        App.setPrefStr(pref("taskSecondarySort"), "priority");
        // Only a true flag rebuilds the cursor; with false the keys wait for the next build.
        if(bRefresh) refreshList(true);
    }
    
    private void onSortPriority(boolean bRefresh)
    {
        // The priority style decides whether the number or the string field is sorted.
        long lStyle = Tasks.getPriorityStyle();
        
        if(lStyle == 2)
            App.setPrefStr(pref("taskPrimarySort"),   "priorityString");
        else
            App.setPrefStr(pref("taskPrimarySort"),   "priority");

        // Subject breaks ties between equal priorities.
        App.setPrefStr(pref("taskSecondarySort"), "subject");
        if(bRefresh) refreshList(true);
    }
    
    private void onSortDueDate(boolean bRefresh)
    {
        // A due date sort falls back to priority and then subject; buildQueryInfo also adds
        // subject as its derived tertiary sort for this primary key.
        App.setPrefStr(pref("taskPrimarySort"),   "startTimestamp");
        App.setPrefStr(pref("taskSecondarySort"), "priority");
        App.setPrefStr(pref("taskTertiarySort"), "subject");
        if(bRefresh) refreshList(true);
    }

    private void onSortStartDate(boolean bRefresh)
    {
        App.setPrefStr(pref("taskPrimarySort"),   "startDate2");
        App.setPrefStr(pref("taskSecondarySort"), "priority");
        App.setPrefStr(pref("taskTertiarySort"), "subject");
        if(bRefresh) refreshList(true);
    }
    
    private void onSortCategory(boolean bRefresh) 
    {
        // A category sort falls back to subject.
        App.setPrefStr(pref("taskPrimarySort"),   "clxcategory");
        App.setPrefStr(pref("taskSecondarySort"), "subject");
        if(bRefresh) refreshList(true);
    }

    private void onSortStatus(boolean bRefresh)
    {
        // A status sort falls back to priority.
        App.setPrefStr(pref("taskPrimarySort"),   "status");
        App.setPrefStr(pref("taskSecondarySort"), "priority");
        if(bRefresh) refreshList(true);
    }
    
    private void onSortAlarmDate(boolean bRefresh)
    {
        App.setPrefStr(pref("taskPrimarySort"),   "alarmDateTime");
        App.setPrefStr(pref("taskSecondarySort"), "priority");
        if(bRefresh) refreshList(true);
    }
    
    private void onSortPercentComplete(boolean bRefresh)
    {
        // Percent complete, project, modified and create date sorts all fall back to the due date.
        App.setPrefStr(pref("taskPrimarySort"),   "percentComplete");
        App.setPrefStr(pref("taskSecondarySort"),   "startTimestamp");
        if(bRefresh) refreshList(true);
    }
    
    private void onSortProject(boolean bRefresh)
    {
        // A project sort falls back to the due date, with subject also saved as the tertiary key.
        App.setPrefStr(pref("taskPrimarySort"),   "project");
        App.setPrefStr(pref("taskSecondarySort"),   "startTimestamp");
        App.setPrefStr(pref("taskTertiarySort"),   "subject");
        if(bRefresh) refreshList(true);
    }    
    
    private void onSortModified(boolean bRefresh)
    {
        // The modified sort is turned around in buildQueryInfo, so a stored "ASC" runs as "DESC".
        App.setPrefStr(pref("taskPrimarySort"),   "modifiedHH");
        App.setPrefStr(pref("taskSecondarySort"),   "startTimestamp");
        App.setPrefStr(pref("taskTertiarySort"),   "subject");
        if(bRefresh) refreshList(true);
    }
    
    private void onSortCreateDate(boolean bRefresh)
    {
        // A create date sort uses the createDate column directly in the ORDER BY.
        App.setPrefStr(pref("taskPrimarySort"),   "createDate");
        App.setPrefStr(pref("taskSecondarySort"),   "startTimestamp");
        App.setPrefStr(pref("taskTertiarySort"),   "subject");
        if(bRefresh) refreshList(true);
    }
    
    /*
     * Used in tablet mode to find the first non-private record to show
     */
    private long getFirstNonPrivateRecordId(Cursor cursor)
    {
        // A null cursor returns 0, meaning no record.
        if(cursor == null) return 0;
        // Stays 0 for an empty cursor or when every row is private.
        long lID = 0;
        
        // The cursor position is left where the scan stopped; the adapter moves it again before
        // reading.
        if(cursor.moveToFirst())
        {
            // Skips rows whose column 14 private flag is 1; for example with rows private,
            // private, public, the third row's id is returned.
            while(cursor.getInt(14) == 1)
            {
                if(!cursor.moveToNext()) break;
            }
            
            // Running off the end means every row was private, so 0 is kept.
            if(!cursor.isAfterLast()) lID = cursor.getLong(0);
        }
        
        return lID;
    }

    @Override
    protected void onGroupBy()
    {
        // super changes the grouping first; the values it leaves in m_lGroupBy and
        // m_lGroupBySortOrder are saved below.
        super.onGroupBy();
        // The primary sort is read before any switch below, so the comparison uses the value in
        // force on entry.
        String sValue = App.getPrefStr(pref("taskPrimarySort"), "startTimestamp");
        
        // Save the group by setting for next time
        App.setPrefLong(isOpportunities() ? "opportunityGroupBy" : "groupByTasks", m_lGroupBy);
        // Both values are saved under the list's own keys so the next onCreate restores them.
        App.setPrefLong(isOpportunities() ? "opportunityGroupBySortOrder" : "groupByTasksSortOrder", m_lGroupBySortOrder);

        // The binder is used without a null test here, so grouping must only be changed after
        // setupCursorAndListView has run.
        m_cTasksViewBinder.resetHeaders();
        // The header column has to follow the new grouping before any row is bound.
        m_cTasksViewBinder.updateGroupByColumn();
        
        // When the primary sort is the field now grouped on, it is replaced by a subject sort,
        // since the group key already orders by that field.
        if(sValue.equalsIgnoreCase("clxcategory") && (m_lGroupBy == 2))
            onSortSubject(false);
        else if((sValue.equalsIgnoreCase("priority") || sValue.equalsIgnoreCase("priorityString")) && (m_lGroupBy == 3))
            onSortSubject(false);
        else if(sValue.equalsIgnoreCase("status") && (m_lGroupBy == 4))
            onSortSubject(false);
        else if(sValue.equalsIgnoreCase("startTimestamp") && (m_lGroupBy == 6))
            onSortSubject(false);
        else if(sValue.equalsIgnoreCase("clxcategory") && (m_lGroupBy == 2))
            onSortSubject(false);
        else if(sValue.equalsIgnoreCase("startDate2") && (m_lGroupBy == 9))
            onSortSubject(false);

        // The sort option list is rebuilt so it leaves out the field now grouped on.
        getSortByOptions(true);
        // The cursor is rebuilt because buildQueryInfo puts the new group key first.
        refreshList(true);
    }   
    
    @Override
    protected GenericOptionList.GenericOption[] getGroupByOptions()
    {
        // Built once and cached; the labels are read from the resources at that time.
        if(m_cGroupBy == null)
        {
            ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();

            // The ids are the groupBy values handled in buildQueryInfo and updateGroupByColumn; 0
            // means no grouping.
            arrayOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.None)));
            arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Location)));
            arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.Category)));
            arrayOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.Priority)));
            arrayOptions.add(new GenericOptionList.GenericOption(4L, getString(R.string.field_status)));
            arrayOptions.add(new GenericOptionList.GenericOption(5L, getString(R.string.contacts)));
            arrayOptions.add(new GenericOptionList.GenericOption(6L, getString(R.string.Due_Date)));
            // The start date (9) is listed before GTD status (7) and project (8), so the list
            // order is not the id order.
            arrayOptions.add(new GenericOptionList.GenericOption(9L, getString(R.string.field_startdate)));
            arrayOptions.add(new GenericOptionList.GenericOption(7L, getString(R.string.gtd_status)));
            arrayOptions.add(new GenericOptionList.GenericOption(8L, getString(R.string.field_project)));

            // Converted to the array type the base class expects.
            m_cGroupBy = arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
        }
        
        return m_cGroupBy;
    }

    @Override
    protected GenericOptionList.GenericOption[] getSortByOptions(boolean bForce)
    {
        // Rebuilt when forced, for example after a grouping change, since the entries depend on
        // m_lGroupBy.
        if((m_cSortByOpts == null) || bForce)
        {
            ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();

            // Subject is always offered, because no grouping uses it.
            arrayOptions.add(new GenericOptionList.GenericOption("subject", getString(R.string.sort_by_subject)));
            // Each field that can also be a group key is left out while the list is grouped by it,
            // matching the switches in onGroupBy.
            if(m_lGroupBy != 3)
                arrayOptions.add(new GenericOptionList.GenericOption("priority", getString(R.string.sort_by_priority)));
            
            if(m_lGroupBy != 4)
                arrayOptions.add(new GenericOptionList.GenericOption("status", getString(R.string.sort_by_status)));
            if(m_lGroupBy != 6)
                arrayOptions.add(new GenericOptionList.GenericOption("startTimestamp", getString(R.string.sort_by_duedate)));
            if(m_lGroupBy != 9)
                arrayOptions.add(new GenericOptionList.GenericOption("startDate2", getString(R.string.sort_by_startdate)));
            
            // Alarm, percent, modified and create date are always offered.
            arrayOptions.add(new GenericOptionList.GenericOption("alarmDateTime", getString(R.string.sort_by_alarmdate)));
            arrayOptions.add(new GenericOptionList.GenericOption("percentComplete", getString(R.string.sort_by_percent_complete)));
            
            // Category and project follow the same rule as the other group keys.
            if(m_lGroupBy != 2)
                arrayOptions.add(new GenericOptionList.GenericOption("clxcategory", getString(R.string.sort_by_category)));
            if(m_lGroupBy != 8)
                arrayOptions.add(new GenericOptionList.GenericOption("project", getString(R.string.sort_by_project)));
            
            arrayOptions.add(new GenericOptionList.GenericOption("modifiedHH", getString(R.string.sort_by_modified)));
            arrayOptions.add(new GenericOptionList.GenericOption("createDate", getString(R.string.sort_by_create_date)));

            // The option values are the sort key strings that onSortBy receives.
            m_cSortByOpts = arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);  

            // The selected index is looked up from the saved primary sort only when it is not
            // already set.
            if(m_iSelectedSortByOptionsIndex < 0)
                m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr(getContext(), pref("taskPrimarySort")));
            // An unknown saved key falls back to the first option, subject.
            if(m_iSelectedSortByOptionsIndex < 0)
                m_iSelectedSortByOptionsIndex = 0;
        }        
        
        return m_cSortByOpts;
    }
        
    // Rolls over overdue tasks once a day when automatic rollover is enabled
    public static void autoRolloverTasks(Context context)
    {
        // Not forced, so it rolls over at most once per calendar day.
        autoRolloverTasks(context, false);
    }
    /**
     * bForce rolls over even when a rollover already ran today.
     */
    public static void autoRolloverTasks(Context context, boolean bForce)
    {
        try
        {
            // Needs an open database and automatic rollover turned on; either missing returns
            // quietly.
            if(App.DB == null) return;
            if(App.getPrefLong(context, "taskRolloverAuto", 0L) == 0) return;
            Log.d(TAG, "autoRolloverTasks(" + bForce + ")");
            
            // The last rollover time defaults to 0 when none was saved.
            long lRolloverTime = App.getPrefLong(context, "taskRolloverDate", 0L);
            Calendar calRollover = Calendar.getInstance();
            calRollover.setTimeInMillis(lRolloverTime);
            // Only the day of the year is compared, in the device time zone.
            int iToday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int iRolloverDay = calRollover.get(Calendar.DAY_OF_YEAR);
            // A saved time later than now is treated as a clock set back, and the rollover runs
            // again.
            long lNow = System.currentTimeMillis();
            
            // Rollover if the last rollover didn't happen today, or if the last rollover
            // time lies in the future (the device clock was set back)
            if((iToday != iRolloverDay) || (lRolloverTime > lNow) || bForce)
            {
                Log.d(TAG, "autoRolloverTasks() rolling over tasks");
                rolloverTasks(context);
            
                // The time of this rollover is saved, so later calls today are skipped.
                App.setPrefLong(context, "taskRolloverDate", Calendar.getInstance().getTimeInMillis());
            }
            else
                Log.d(TAG, "autoRolloverTasks() ignoring rollover, already done them today");
        }
        catch(Exception e)
        {
            Log.e(TAG, "autoRolloverTasks()", e);
        }
    }
    
    /*
     * Rollover all tasks with due dates in the past.
     */
    public static boolean rolloverTasks(Context context)
    {
        // Returns false without a database or when an exception occurs during the rollover.
        boolean bSuccess = true;
        if(App.DB == null) return false;

        // Both calendars are in UTC and are reused for every row; calNewAlarm has its date and
        // time fields set again for each task.
        Calendar calOriginalAlarm = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calNewAlarm = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        try
        {
            // With the clear-alarm preference on, rolled tasks lose their alarm, because lNewAlarm
            // stays 0.
            boolean bClearAlarm = App.DB.getPrefBool("taskRolloverClearAlarm");
            
            // Due dates are untimed values in UTC. Take today's local date as a UTC date at noon.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(ClSqlDatabase.changeTimeZoneAndKeepTime(System.currentTimeMillis(), TimeZone.getDefault().getID(), "UTC"));
            // The minute, second and millisecond are cleared and the hour set to 12, giving noon
            // UTC on today's date.
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            // This value is both the cutoff in the where clause and the new due date written to
            // each matching row.
            long lRolloverTime = cal.getTimeInMillis();

            Log.d(TAG, "rolloverTasks() begin");
            boolean bRefreshWidgets = false;
            // One ContentValues is cleared and reused for every row.
            ContentValues sqlValues = new ContentValues();
            
            // The where clause has three placeholders, filled in order by whereArgs below.
            String whereClause = "";
            whereClause += "(";
            whereClause +=  "startTimestamp<?";
            whereClause +=  " AND startTimestamp>?";
            // NOT (length(rrule)>1) is NULL in SQL when rrule is NULL, so NULL rrules need their
            // own test; an rrule of one character or less counts as not recurring.
            whereClause +=  " AND (NOT (length(rrule)>1) OR rrule IS NULL)";    // Don't rollover recurring tasks
            whereClause +=  " AND completed=?";
            whereClause += ")";
            
            // The array size must match the three placeholders above.
            String[] whereArgs = new String[3];
            whereArgs[0] = Long.toString(lRolloverTime);    // Due dates before today
            whereArgs[1] = "0";                             // Skip tasks without a due date
            whereArgs[2] = "0";                             // Skip tasks that are complete
            
            Cursor cursor = null;
            if(App.DB != null)
                cursor = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, whereClause, whereArgs, null);
            // A null cursor means no tasks were changed, so no sync is started.
            if(cursor != null)
            {
                // Walks every overdue task and writes its new date.
                boolean bMoved = cursor.moveToFirst();
                while(bMoved)
                {
                    // Column 0 is the id, column 25 the original alarm and column 4 the due date.
                    long lID = cursor.getLong(0);
                    long lOriginalAlarm = cursor.getLong(25);
                    long lDueDate = cursor.getLong(4);
                    long lNewAlarm = 0;
                    
                    // If we have an original alarm and due date, move the alarm so it keeps
                    // its offset from the due date
                    if(lOriginalAlarm != 0 && lDueDate != 0 && bClearAlarm == false)
                    {
                        // The alarm keeps its day offset from the due date and its UTC time of day
                        // on the new date.
                        int iDayOffset = 0;
                        // The original alarm is read into a UTC calendar, so its hour and minute
                        // are UTC values.
                        calOriginalAlarm.setTimeInMillis(lOriginalAlarm);

                        // Number of days between the original alarm and the due date
                        if(lDueDate != 0)
                        {
                            Calendar calDueDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calDueDate.setTimeInMillis(lDueDate);
                            // The day difference is computed by Utility.calculateDayDifference and
                            // then added to the new due day below.
                            iDayOffset = Utility.calculateDayDifference(calOriginalAlarm, calDueDate);
                        }
                        
                        // The new alarm starts from today's UTC date, then moves by the offset.
                        calNewAlarm.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                        calNewAlarm.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                        calNewAlarm.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
                        calNewAlarm.add(Calendar.DAY_OF_MONTH, iDayOffset);
                        // The original alarm's time of day is kept, with milliseconds cleared.
                        calNewAlarm.set(Calendar.HOUR_OF_DAY, calOriginalAlarm.get(Calendar.HOUR_OF_DAY));
                        calNewAlarm.set(Calendar.MINUTE, calOriginalAlarm.get(Calendar.MINUTE));
                        calNewAlarm.set(Calendar.SECOND, calOriginalAlarm.get(Calendar.SECOND));
                        calNewAlarm.set(Calendar.MILLISECOND, 0);
                        // Without an alarm or due date, or when alarms are cleared, the new alarm
                        // stays 0.
                        lNewAlarm = calNewAlarm.getTimeInMillis();
                    }
                    
                    // Cleared so no value from the previous row is carried over.
                    sqlValues.clear();
                    // The due date, alarm and original alarm are written together; both alarm
                    // columns get the same value.
                    sqlValues.put("startTimestamp",   lRolloverTime);
                    sqlValues.put("alarmDateTime",    lNewAlarm);
                    sqlValues.put("originalAlarm",    lNewAlarm);
                    // The modified time is set to now for every rolled task.
                    sqlValues.put("modifiedHH",       System.currentTimeMillis());
                    if(App.DB != null)
                    {
                        // bRefreshWidgets records that at least one task changed, which later
                        // decides whether to sync.
                        App.DB.updateTask(lID, sqlValues);
                        bRefreshWidgets = true;
                    }
                    
                    bMoved = cursor.moveToNext();
                }
                
                cursor.close();
            }
            
            // A sync is started or scheduled only when a task was rolled over.
            boolean bPendingCloudSync = false;
            // The sync handling below runs only when at least one row was written.
            if(bRefreshWidgets == true)
            {
                // Only start a cloud sync if we are set for push sync and we are not already syncing
                if(App.isCloudPushSync(context))
                {
                    // When a cloud sync is already running, a new one is not started; the sync is
                    // scheduled for the next connection instead.
                    if((CloudSyncService.Instance != null) && CloudSyncService.Instance.isSyncing())
                    {
                        bPendingCloudSync = true;
                        Log.d(TAG, "Ignoring task rollover CloudSync, cloud sync is already syncing");
                    }
                    else
                    {
                        Log.d(TAG, "Starting CloudSync due to task rollovers");
                        // Starts a sync now, labeled with this method's name.
                        CloudSyncService.startSync(context, 'P', "rolloverTasks()");
                    }
                }
                else if(App.getPrefLong(context, "syncType") == 8)
                {
                    // These push sync settings sync on the next connect
                    if((App.getPrefLong(context, "pushSync") == 1)
                    || (App.getPrefLong(context, "pushSync") == 3))
                    {
                        // Only syncType 8 with pushSync 1 or 3 schedules a sync; other settings
                        // start none.
                        bPendingCloudSync = true;
                    }
                }
            }
            
            // cloudSyncOnConnect set to 1 asks for a sync on the next connection.
            if(bPendingCloudSync)
            {
                Log.d(TAG, "Scheduling a cloud sync for later due to rollover");
                App.setPrefLong(context, "cloudSyncOnConnect", 1L);
            }
        }
        catch(Exception e)
        {
            // Failures are logged and reported as false; the rollover date is not saved in that
            // case because autoRolloverTasks sets it only after this call returns.
            Log.e(TAG, "rolloverTasks()", e);
            bSuccess = false;
        }
        
        Log.d(TAG, "rolloverTasks() end");
        return bSuccess;
    }

    private void setupCursorAndListView()
    {
        try
        {
            // Without a database the adapter is created with a null cursor.
            Cursor queryCursor = null;
            if(App.DB != null)
            {
                // The first cursor also sets the display flags and, in tablet mode, the record to
                // show.
                queryCursor = buildCursor();
                // The pane is shown only when no tablet activity exists yet.
                if(isTabletMode() && (m_cTabletActivity == null)) showTabletViewRecord(m_lViewRecordId);
            }
            
            int iPriorityImageViewId;
            // Priority style 0 binds the priority to an image view; the other styles bind it to a
            // text view.
            if(Tasks.getPriorityStyle() == 0)
                iPriorityImageViewId = R.id.imageViewPriority;
            else
                iPriorityImageViewId = R.id.task_row_priority;
            
            // The alarm/recurrence image id depends on the interface version, newest first.
            int iImageViewId = R.id.task_row_image; 

            if(App.useInterfaceV5OrHigher(getContext()))
                iImageViewId = R.id.task_row_image_newinterface_v5;
            else if(App.useInterfaceV4OrHigher(getContext()))
                iImageViewId = R.id.task_row_image_newinterface;
            
            // The from and to arrays are parallel: each column name at index i is bound to the
            // view id at the same index; clxcategory appears twice, once for the section header
            // text and once for the header layout.
            String[] from = {"priority",            "subject",              "startTimestamp",           "clxcategory",                  "multiCategory",                "alarmDateTime",    "multiContactNames",    "location",                 "percentComplete",      "clxcategory",                  "status",                   "completed",            "_id"};
            // _id is bound to the selection checkbox only so that setViewValue is called for it;
            // the binder sets its visibility and check state.
            int[]    to   = {iPriorityImageViewId,  R.id.task_row_subject,  R.id.task_row_duedate,      R.id.task_row_section_header,   R.id.CategoryLineViewCategory,  iImageViewId,       R.id.task_row_link,     R.id.task_row_location,     R.id.task_row_status,   R.id.LinearLayoutHeaderMain,    R.id.task_row_status_text,  R.id.CheckBoxCompleted, R.id.checkBoxSelected};
            // The custom adapter styles and sizes each new row and tags it with its cursor
            // position.
            SimpleCursorAdapter adapter = new TaskCursorAdapter(this, R.layout.task_row, queryCursor, from, to);

            // The binder is kept in a field because the rest of this class calls resetHeaders and
            // updateGroupByColumn on it.
            m_cTasksViewBinder = new TasksViewBinder();
            adapter.setViewBinder(m_cTasksViewBinder);
            // Typing in the filter box reaches runQuery through this provider.
            adapter.setFilterQueryProvider(this);
            
            // Setting the adapter makes getListAdapter non-null, which refreshList needs.
            setListAdapter(adapter);
            
            // The swipe listener is attached after the adapter exists.
            setupRightLeftSwipeListener();
            
            // Typing on the list starts a local search.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

            // The category map is loaded only when the database is open.
            if(App.DB != null)
                m_hashCategoryInfo = App.DB.getCategoryListMap();
        }
        catch(Exception e)
        {
           // Errors are logged and the list may be left without an adapter.
           Log.e(TAG, "setupCursorAndListView()", e);
        }
    }
    
    /**
     * Styles and sizes each new row view, and tags each bound row with its cursor position for the
     * click handlers.
     */
    private class TaskCursorAdapter extends SimpleCursorAdapter
    {   
        /**
         * Display metrics read once in the constructor for the density-based sizes in newView.
         */
        private DisplayMetrics m_dm = null;
        
        public TaskCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
        {
            super(context, layout, c, from, to);
            
            // The metrics come from App.getDisplayMetrics for the given context.
            m_dm = App.getDisplayMetrics(context);
        }

        @Override
        public View newView (Context context,  Cursor cursor, ViewGroup parent)
        {
            // New views are only created when no recycled view is available, so settings applied
            // here stay with the view for every row it later shows.
            View v = super.newView(context, cursor, parent);
            
            // Text appearance uses the activity's context and styles
            ((TextView)v.findViewById(R.id.task_row_section_header)).setTextAppearance(getContext(), getStyle());
            ((TextView)v.findViewById(R.id.task_row_subject)).setTextAppearance(getContext(), getStyle());
            ((TextView)v.findViewById(R.id.task_row_priority)).setTextAppearance(getContext(), getStyle());
            ((TextView)v.findViewById(R.id.task_row_duedate)).setTextAppearance(getContext(), getStyle());
            if(v.findViewById(R.id.task_row_link) != null)
                ((TextView)v.findViewById(R.id.task_row_link)).setTextAppearance(getContext(), getStyleSmall());
            if(v.findViewById(R.id.task_row_location) != null)
                ((TextView)v.findViewById(R.id.task_row_location)).setTextAppearance(getContext(), getStyleSmall());
            if(v.findViewById(R.id.task_row_status) != null)
                ((TextView)v.findViewById(R.id.task_row_status)).setTextAppearance(getContext(), getStyleSmall());
            if(v.findViewById(R.id.task_row_status_text) != null)
                ((TextView)v.findViewById(R.id.task_row_status_text)).setTextAppearance(getContext(), getStyleSmall());

            // Applies the app fonts to every text view in the row after the text appearances are
            // set.
            BaseActivity.updateAllFonts((ViewGroup)v);
            
            // The priority image is sized for the display size; for example with density 2.0, size
            // 1 gives 40 pixels and size 3 gives 28.
            View imageViewPriority = v.findViewById(R.id.imageViewPriority);
            int iImageSize = 0;

            // Any other display size id gives 0, which makes the image zero-sized.
            switch(m_iDisplaySizeID)
            {
            case 1:
                iImageSize = (int)(m_dm.density * 20);
                break;
            case 2:
                iImageSize = (int)(m_dm.density * 26);
                break;
            case 3:
                iImageSize = (int)(m_dm.density * 14);
                break;
            default:
                // With no size set, the image takes no space.
                iImageSize = 0;
                break;
            }
            
            // The width and height are set to the same value.
            imageViewPriority.getLayoutParams().width = iImageSize;
            imageViewPriority.getLayoutParams().height = iImageSize;

            // The text lines are measured without limits to get their natural height.
            View layoutLines = v.findViewById(R.id.LinearLayoutLines);
            // UNSPECIFIED with size 0 lets the layout take whatever size it needs.
            int iMeasureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int iMeasureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // measure fills in the measured height read below.
            layoutLines.measure(iMeasureSpecWidth, iMeasureSpecHeight);
            
            // A height of 0 leaves the category line as it is.
            int iMeasureHeight = layoutLines.getMeasuredHeight();
            // The category line is adjusted only when the lines have a height.
            if(iMeasureHeight > 0)
            {
                // On the newer interface only a left margin of 2 dp is set, for example 3 pixels
                // at density 1.5; on older interfaces the line is stretched to the measured
                // height.
                if(App.useInterfaceV4OrHigher(getContext()))
                {
                    RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams)v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
                    // A small gap beside the category line
                    cParams.leftMargin = (int)(2 * m_dm.density);
                }
                else
                {
                    // Older layouts size the category line to match the text lines.
                    v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iMeasureHeight;            
                }
            }
            
            // One shared listener serves every row; it finds the row from the tag that bindView
            // sets.
            v.findViewById(R.id.ViewStatusDateClickable).setOnClickListener(m_cOnClickListenerStatusDate);
            
            return v;
        }

        @Override
        public void bindView (View view, Context context, Cursor cursor)
        {
            // The default binding runs first, which calls the view binder for each mapped view.
            super.bindView(view, context, cursor);
            
            // Views are recycled, so the cursor position is tagged on every bind, not once in
            // newView.
            view.setTag(cursor.getPosition());
            // The status/date tap zone carries the same position for onChangeStatusDate.
            view.findViewById(R.id.ViewStatusDateClickable).setTag(cursor.getPosition());
        }
    }
    
    private void onChangeStatusDate(final int iPosition)
    {
        // Ids 0 and 1 choose between changing the status and changing the due date.
        GenericOptionList.GenericOption[] options = new GenericOptionList.GenericOption[]{
                new GenericOptionList.GenericOption(0L, getString(R.string.change_status)),
                new GenericOptionList.GenericOption(1L, getString(R.string.change_duedate))};
        
        // No option is preselected.
        showGenericSelection(options, null, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayResult, boolean[] baChecked, int iSelected)
            {
                // Only a single-item result is acted on.
                if((arrayResult != null) && (arrayResult.size() == 1))
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResult.get(0);
                    if(option != null)
                    {
                        // Any other id does nothing.
                        switch((int)option.m_lID)
                        {
                        case 0:
                            onChangeStatus(iPosition);
                            break;
                        case 1:
                            onChangeDueDate(iPosition);
                            break;
                        }
                    }
                }                
            }
            @Override public void onCancel() {}
        });
    }

    private void onChangeStatus(int iPosition)
    {
        // The position is a cursor position, as tagged by bindView.
        Cursor cursor = getCursor();
        String status = null;
        long lID = 0;
        
        // Column 10 is the status text, used to prefill the input box.
        if((cursor != null) && cursor.moveToPosition(iPosition))
        {
            lID = cursor.getLong(0);
            status = cursor.getString(10);
        }
        
        // A position that could not be read gives id 0, and no dialog opens.
        if(lID != 0)
        {
            // A final copy of the id for the listener.
            final long lID2 = lID;
            
            // The current status prefills the input box.
            showTextInputDialog(getString(R.string.app_name), getString(R.string.change_status), status, null, new TextInputDialog.OnTextInputListener()
            {
                @Override
                public void onResult(String sText, boolean bIsPassword, GenericOptionList.GenericOption newSpinnerItem)
                {
                    ContentValues values = new ContentValues();
                    // Empty input is ignored, so the status cannot be cleared through this dialog.
                    if(sText != null && sText.length() > 0)
                    {
                        // Only the status column is written.
                        values.put("status", sText);
                        App.DB.updateTask(lID2, values);
                        // Status can be the group key, so the cached header positions are dropped.
                        if(m_cTasksViewBinder != null) m_cTasksViewBinder.resetHeaders();
                        showRefresh(true);
                        notifyDataSetChanged();
                    }
                } 
            });                        
        }
    }
    
    // iPosition is the position inside the cursor and not the position inside the list view.
    private void onChangeDueDate(int iPosition)
    {
        // The position is a cursor position, as tagged by bindView.
        Cursor cursor = getCursor();
        long lID = 0;
        long lDueDate = 0;
        
        // A null cursor only logs; no picker opens.
        if(cursor != null)
        {
            // Column 4 is the current due date, used as the picker's starting date.
            if(cursor.moveToPosition(iPosition))
            {
                lID = cursor.getLong(0);
                lDueDate = cursor.getLong(4);
            }
            
            // If the position could not be read, the id stays 0.
            final long lID2 = lID;
            
            // The callback runs after the user picks or clears a date.
            BaseActivity.DatePickerDialogCallback callback = new BaseActivity.DatePickerDialogCallback()
            {
                @Override public void onResult(long lDate)
                {
                    // A date of 0 skips the conversion and is passed as 0.
                    if(lDate != 0)
                    {
                        // The picked value's local year, month and day become an untimed due date.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(lDate);
                        // Tasks.getUntimedDate builds the stored due date from these local
                        // calendar fields.
                        lDate = Tasks.getUntimedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }

                    // Moves the due date, alarm and recurrence start of the task
                    moveTaskToDate(lID2, lDate);

                    // The cached due date makes the row show the new date before the cursor is
                    // requeried.
                    setCachedLong(lID2, "startTimestamp", lDate);
                    // A new due date can change the due date group, so the header positions are
                    // dropped.
                    if(m_cTasksViewBinder != null) m_cTasksViewBinder.resetHeaders();
                    showRefresh(true);
                    notifyDataSetChanged();
                }
            };
                    
            // The true argument is passed to showDatePickerDialog with the current due date.
            showDatePickerDialog(lDueDate, callback, true);
        }
        else
        {
            // Logs when there is no cursor.
            Log.d(TAG, "onChangeDueDate() failed, invalid cursor");
        }
    }
    
    @Override
    protected String[] getCategories(int iPosition)
    {
        // Returns null when there is no cursor or the position is outside it.
        Cursor cursor = getCursor();
        if(cursor == null) return null;
        if(!cursor.moveToPosition(iPosition)) return null;
        // Column 9 is the multi-category list.
        String sCategories = cursor.getString(9);
        // The stored list is split into an array.
        return Categories.categoriesToArray(sCategories);    
    }
    
    @Override
    protected void onChangeRecordCategories(int iPosition, String[] sCategories)
    {
        // The row is addressed by cursor position.
        Cursor cursor = getCursor();
        ContentValues values = new ContentValues();
        // The edited array is joined back into the stored list form.
        String sCategory = Categories.arrayToCategories(sCategories);

        if((cursor != null) && cursor.moveToPosition(iPosition))
        {
            long lID = cursor.getLong(0);
            // The normalized list and its first entry are written; the first entry becomes the
            // clxcategory value that sorting and grouping use.
            values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
            // Categories.getFirstCategory picks the entry stored as clxcategory.
            values.put("clxcategory", Categories.getFirstCategory(sCategory));
            values.put("modifiedHH", System.currentTimeMillis());

            App.DB.updateTask(lID, values);
            // The cache holds the same normalized list so the category line redraws with it before
            // a requery.
            setCachedString(lID, "multiCategory", Categories.getNormalizedCategoryList(sCategory));
            showRefresh(true);
            onUserDeletedRecord(3, lID);
            notifyDataSetChanged();
        }        
    }
    
    @Override
    protected void onCategoryAdd(String sCategory)
    {
        // In multi-select mode the category goes to every selected record instead of the clicked
        // row.
        if(isMultiSelectMode())
        {
            // Uses the selected ids and the option chosen in the multi-select menu.
            onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
            return;
        }
        
        // A negative clicked position means no row was chosen, so nothing is written.
        if(m_iCategoryClickedPosition < 0)
        {
            Log.d(TAG, "onCategoryAdd() invalid cursor position: " + m_iCategoryClickedPosition);
            return;
        }
        
        // The row is addressed by cursor position.
        Cursor cursor = getCursor();
        ContentValues values = new ContentValues();

        if(cursor != null)
        {
            // Any failure below, including the retry after a requery, is only logged.
            try
            {
                boolean bMoved;
                long lID;
                
                // If reading the row fails, the cursor is requeried once and read again.
                try
                {
                    // bMoved is false when the position is outside the cursor.
                    bMoved = cursor.moveToPosition(m_iCategoryClickedPosition);
                    lID = cursor.getLong(0);
                }
                catch(Exception e)
                {
                    // Requery and try once more
                    Log.e(TAG, "onCategoryAdd()", e);
                    // requery also clears the cached fields.
                    requery();
                    bMoved = cursor.moveToPosition(m_iCategoryClickedPosition);
                    lID = cursor.getLong(0);
                }
                
                // Nothing is written when the position could not be reached.
                if(bMoved)
                {
                    // The new category is appended to the normalized list, which is then
                    // normalized again.
                    String sCurrentCategories = Categories.getNormalizedCategoryList(cursor.getString(9));
                    // Normalizing again puts the appended category into the stored list form.
                    sCurrentCategories = Categories.getNormalizedCategoryList(sCurrentCategories + sCategory);
                    
                    values.put("multiCategory", sCurrentCategories);
                    values.put("clxcategory", Categories.getFirstCategory(sCurrentCategories));
                    values.put("modifiedHH", System.currentTimeMillis());

                    // The first category of the new list becomes the row's clxcategory.
                    App.DB.updateTask(lID, values);
                    // The cache holds the new list so the category line redraws with it before a
                    // requery.
                    setCachedString(lID, "multiCategory", sCurrentCategories);
                    showRefresh(true);
                    onUserDeletedRecord(3, lID);
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "onCategoryAdd()", e);
            }
        }
    }
    
    @Override
    protected long getContactID(int iPosition)
    {
        // The position is a cursor position.
        Cursor cursor = getCursor();
        String sIds = null;
        String sID = null;
        
        // Column 15 holds the contact ids separated by ";"; only the first is used, for example
        // "12;40" gives 12.
        if(cursor.moveToPosition(iPosition))
        {
            sIds = cursor.getString(15);
            // CL_Tables.getFirstEntryInList picks the first ";"-separated entry.
            sID = CL_Tables.getFirstEntryInList(sIds, ";");
        }
        
        // An empty list or no row gives 0.
        if(sID != null && sID.length() > 0)
        {
            // The first id is parsed as a long.
            return Long.parseLong(sID);
        }
        else
        {
            return 0;
        }
    }
    
    @Override
    protected void onSwipeMap(int iPosition)
    {
        // The position is a cursor position.
        Cursor cursor = getCursor();
        String location = null;
        
        // Column 7 is the location text.
        if((cursor != null) && cursor.moveToPosition(iPosition))
            location = cursor.getString(7);
        
        // An empty or missing location opens no map.
        if(location != null && location.length() > 0)
            launchMap(location);
    }

    
    @Override
    protected String getContextMenuSelectionName()
    {
        // An empty name is returned when there is no context record.
        String sValue = "";
        Cursor cursor = getCursor();
        
        // A negative context position means the menu was not opened on a row.
        if((m_iContextRecordPosition >= 0) && (cursor != null))
        {   
            // The name comes from getRecordName, which masks private records.
            if(cursor.moveToPosition(m_iContextRecordPosition))
                sValue = getRecordName(cursor);
        }
        else
            sValue = "";
        
        return sValue;
    }

    private String getRecordName(Cursor cursor)
    {
        // Column 1 is the subject.
        String sValue = cursor.getString(1);
        // While masking is on, private records show five asterisks instead of their subject.
        if(m_bMaskPrivate && (cursor.getInt(14) == 1))
        {
            sValue = "*****";    
        }
        
        return sValue;
    }
    
    @Override
    protected boolean showSearchOnLaunch()
    {
        // The base class setting wins; the list's own preference is read only when the base class
        // does not ask for search.
        boolean bLaunchInSearch = super.showSearchOnLaunch();
        
        // The list's own launch-in-search preference is on only when it is 1.
        if(!bLaunchInSearch)
            bLaunchInSearch = (App.getPrefLong(isOpportunities() ? "opportunityLaunchInSearch" : "launchInSearchTasks", 0L) == 1);

        return bLaunchInSearch;
    }
    
    @Override
    protected void loadCategoryFilter()
    {
        // Loaded from the list's own key, defaulting to "*".
        m_sCategoryFilter = App.getPrefStr(pref("taskCategory"), "*");
        // A stored localized "all categories" label is turned into "*".
        if(isCategoryNameAllCategories(m_sCategoryFilter))
            m_sCategoryFilter = "*";        
    }
        
    private void onRollover()
    {
        // The rollover runs only after the user confirms.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.rollover_task_confirmation);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            {
                // The progress dialog stays until the worker thread posts back to the UI thread.
                showGenericProgress(getString(R.string.action_rollover_delay), -1);

                // Run the rollover in a background thread since it may update many tasks
                new Thread()
                {
                    public void run()
                    {
                        Log.d(TAG, "rolloverTasks() thread start");

                        // The static rollover returns false without a database; the result is not
                        // checked.
                        if(App.DB != null)
                            rolloverTasks(getContext());

                        // The list must be refreshed on the UI thread, so the worker posts the
                        // refresh back.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // The progress dialog is dismissed only if it exists.
                                if(m_dlgGenericProgress != null) m_dlgGenericProgress.dismiss();
                                // A requery suffices, because the rollover changes data but not
                                // the query.
                                refreshList(false);
                            }
                        });
                        
                        Log.d(TAG, "rolloverTasks() thread end");
                    }
                }.start();

            }
        });
        // No action on No.
        builder.setNegativeButton(R.string.No, null);
        
        builder.show();
    }
    
    public static GenericOptionList.GenericOption[] getShowOptionsActive(Context context)
    {
        // The ids are the showOptions values that buildQueryInfo passes to getTasksQuery.
        ArrayList<GenericOptionList.GenericOption> listTimeWindow = new ArrayList<GenericOptionList.GenericOption>();
        
        // This is the show today only
        listTimeWindow.add(new GenericOptionList.GenericOption(3L, context.getString(R.string.today)));
        // The list runs from the shortest window to all.
        listTimeWindow.add(new GenericOptionList.GenericOption(2L, context.getString(R.string.time_day_7)));
        listTimeWindow.add(new GenericOptionList.GenericOption(7L, context.getString(R.string.time_day_30)));
        listTimeWindow.add(new GenericOptionList.GenericOption(8L, context.getString(R.string.time_day_90)));
        // 0 means all, with no time window.
        listTimeWindow.add(new GenericOptionList.GenericOption(0L, context.getString(R.string.all)));
        
        // The no-due-date entry (13) is a separate checkable toggle, not a time window, and is
        // stored in its own boolean preference.
        GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(13L, context.getString(R.string.no_due_date), 0, true);
        // Multi-selectable, so it can be checked alongside the single time window choice.
        option.m_bIsMultiSelectable = true;
        listTimeWindow.add(option);

        // Returned as a new array on every call.
        return listTimeWindow.toArray(new GenericOptionList.GenericOption[listTimeWindow.size()]);
    }

    public static GenericOptionList.GenericOption[] getShowOptionsPastDue(Context context)
    {
        ArrayList<GenericOptionList.GenericOption> listTimeWindow = new ArrayList<GenericOptionList.GenericOption>();
        
        // 12 means no past-due tasks; buildQueryInfo passes false for past-due tasks only for this
        // value.
        listTimeWindow.add(new GenericOptionList.GenericOption(12L, context.getString(R.string.None)));
        listTimeWindow.add(new GenericOptionList.GenericOption(9L, context.getString(R.string.time_day_1)));
        listTimeWindow.add(new GenericOptionList.GenericOption(10L, context.getString(R.string.time_day_2)));
        listTimeWindow.add(new GenericOptionList.GenericOption(1L, context.getString(R.string.time_day_7)));
        listTimeWindow.add(new GenericOptionList.GenericOption(11L, context.getString(R.string.time_day_30)));
        // 0 means all past-due tasks.
        listTimeWindow.add(new GenericOptionList.GenericOption(0L, context.getString(R.string.all)));
        
        return listTimeWindow.toArray(new GenericOptionList.GenericOption[listTimeWindow.size()]);
    }

    // The "no due date" option is a checkable option kept apart from the single selection
    private GenericOptionList.GenericOption[] getShowOptionsActive()
    {
        // Built once; the dialog later edits the checked state of this same array.
        if(m_cShowOptionsActive == null)
        {
            // Uses the static list, so these ids match those stored in the preferences.
            m_cShowOptionsActive = getShowOptionsActive(getContext());
            // Finds the checkable entry with id 13.
            for(GenericOptionList.GenericOption o : m_cShowOptionsActive)
            {
                // Only the first entry with id 13 is kept.
                if(o.m_lID == 13)
                {
                    m_cShowOptionNoDueDate = o;
                    break;
                }
            }
            // The toggle starts from the saved flag, which must be read before this first call.
            if(m_cShowOptionNoDueDate != null) m_cShowOptionNoDueDate.m_bChecked = m_bShowOptionNoDueDate;
        }
        
        return m_cShowOptionsActive;
    }
    
    private GenericOptionList.GenericOption getSelectedShowOptionActive()
    {
        // Indexes the cached array directly, so the array must be built first.
        return m_cShowOptionsActive[m_iSelectedShowOptionsActiveIndex];
    }
    
    private void setShowOptionActive(long lID)
    {
        // Not forced, so an unchanged value does nothing.
        setShowOptionActive(lID, false);
    }
    private void setShowOptionActive(long lID, boolean bForce)
    {
        // Builds the array if needed, so that the index search below has something to search.
        if(m_cShowOptionsActive == null) getShowOptionsActive();
        
        // We don't refresh the list or cursor if it wasn't a change
        long lShowOptionIDPrevious = App.getPrefLong(pref("taskShowOptions"));
        // Compared with the stored preference, not the selected index, so forcing is needed on
        // first load to set the index.
        if((lID != lShowOptionIDPrevious) || bForce)
        {
            // Saved before the rebuild because buildQueryInfo reads the preference.
            App.setPrefLong(pref("taskShowOptions"), lID);
            // The cursor is rebuilt with the new window; before the adapter exists this returns at
            // once.
            refreshList(true);
            
            // When no option has the id, the previous index is kept.
            for(int i = 0; i < m_cShowOptionsActive.length; i++)
            {
                if(m_cShowOptionsActive[i].m_lID == lID)
                {
                    m_iSelectedShowOptionsActiveIndex = i;
                    break;
                }
            }
            
            // Widgets are updated only when the value really changed.
            if(lID != lShowOptionIDPrevious)
                WidgetHelper.updateWidgets(getContext(), false);
        }
    }
    
    private void showShowOptionsActive() 
    {
        // The same array is shown, so the dialog changes the checked state of
        // m_cShowOptionNoDueDate in place.
        GenericOptionList.GenericOption[] arrayOptions = getShowOptionsActive();
        // The current index is preselected.
        showGenericSelection(arrayOptions, m_iSelectedShowOptionsActiveIndex, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayResult, boolean[] baChecked, int iSelected)
            {
                // The first element is the single window choice.
                if((arrayResult != null) && (arrayResult.size() > 0))
                {
                    // Set when the no-due-date toggle changed, to force a rebuild even if the
                    // window is unchanged.
                    boolean bNoDueDateChanged = false;
                    // The first element of the result is the chosen window.
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResult.get(0);
                    
                    // Save the no due date setting, and force a refresh if it changed
                    if((m_cShowOptionNoDueDate != null) && (m_cShowOptionNoDueDate.m_bChecked != m_bShowOptionNoDueDate))
                    {
                        m_bShowOptionNoDueDate = m_cShowOptionNoDueDate.m_bChecked;
                        App.setPrefBool(pref("taskShowOptionsNoDueDate"), m_bShowOptionNoDueDate);
                        bNoDueDateChanged = true;
                    }
                    
                    // Forced when the toggle changed, for example window still 7 days with
                    // no-due-date now checked.
                    setShowOptionActive(option.m_lID, bNoDueDateChanged);
                }
            }
            @Override 
            public void onCancel() 
            {
                // The no due date option may have been toggled before cancelling, save it anyway
                if((m_cShowOptionNoDueDate != null) && (m_cShowOptionNoDueDate.m_bChecked != m_bShowOptionNoDueDate))
                {
                    // A cancelled dialog still saves a changed toggle, then rebuilds and updates
                    // the widgets.
                    m_bShowOptionNoDueDate = m_cShowOptionNoDueDate.m_bChecked;
                    App.setPrefBool(pref("taskShowOptionsNoDueDate"), m_bShowOptionNoDueDate);
                    refreshList(true);
                    WidgetHelper.updateWidgets(getContext(), false);
                }
            }
        });
    }
    
    private GenericOptionList.GenericOption[] getShowOptionsPastDue()
    {
        // Built once.
        if(m_cShowOptionsPastDue == null)
            m_cShowOptionsPastDue = getShowOptionsPastDue(getContext());
        
        return m_cShowOptionsPastDue;
    }
    
    private GenericOptionList.GenericOption getSelectedShowOptionPastDue()
    {
        // Indexes the cached array directly, so the array must be built first.
        return m_cShowOptionsPastDue[m_iSelectedShowOptionsPastDueIndex];
    }
    
    private void setShowOptionPastDue(long lID)
    {
        setShowOptionPastDue(lID, false);
    }
    private void setShowOptionPastDue(long lID, boolean bForce)
    {
        // Builds the array if needed for the index search below.
        if(m_cShowOptionsPastDue == null) getShowOptionsPastDue();

        // We don't refresh the list or cursor if it wasn't a change
        long lShowOptionIDPrevious = App.getPrefLong(pref("taskShowOptionsPastDue"));
        // Compared with the stored preference, so forcing is needed on first load to set the
        // index.
        if((lID != lShowOptionIDPrevious) || bForce)
        {
            // Switching to "All" also shows all categories and completed tasks
            if((lID == 0) && (lShowOptionIDPrevious != lID))
            {
                App.setPrefStr(pref("taskCategory"), "*");
                App.setPrefLong(pref("taskShowCompleted"), 1L);
            }
            
            // Saved, along with the reset above, before the rebuild, because buildQueryInfo reads
            // all of them from the preferences.
            App.setPrefLong(pref("taskShowOptionsPastDue"), lID);
            // The rebuild uses the new past-due option.
            refreshList(true);
            
            for(int i = 0; i < m_cShowOptionsPastDue.length; i++)
            {
                if(m_cShowOptionsPastDue[i].m_lID == lID)
                {
                    m_iSelectedShowOptionsPastDueIndex = i;
                    break;
                }
            }
            
            // Widgets are updated only when the value really changed.
            if(lID != lShowOptionIDPrevious)
                WidgetHelper.updateWidgets(getContext(), false);
        }
    }

    private void showShowOptionsPastDue() 
    {
        // The current index is preselected.
        GenericOptionList.GenericOption[] arrayOptions = getShowOptionsPastDue();
        showGenericSelection(arrayOptions, m_iSelectedShowOptionsPastDueIndex, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayResult, boolean[] baChecked, int iSelected)
            {
                if((arrayResult != null) && (arrayResult.size() > 0))
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResult.get(0);
                    // Not forced, so choosing the current option again does nothing.
                    setShowOptionPastDue(option.m_lID);
                }                
            }
            @Override public void onCancel() {}
        });
    }
    
    private void uncompleteTasksInCategory()
    {
        // Lists the categories of this record type from the database.
        ArrayList<ClSqlDatabase.CategoryInfo> arrayCat = ClSqlDatabase.categoryInfoHashToList(App.DB.getCategoryListMap(getRecordType(), false, false));
        // The dialog shows the categories as options.
        final GenericOptionList dlg = new GenericOptionList(getContext(), null, getDialogTheme());
        // Converted to the array the dialog takes.
        dlg.updateOptions(arrayCat.toArray(new ClSqlDatabase.CategoryInfo[arrayCat.size()]));

        // Prompt to uncomplete the tasks of the chosen category
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override 
            public void onDismiss(DialogInterface iDialog)
            {
                // The chosen category is read only when the dialog was not cancelled.
                if(!dlg.m_bCanceled)
                {
                    // The chosen option is a CategoryInfo.
                    ClSqlDatabase.CategoryInfo info = (ClSqlDatabase.CategoryInfo)dlg.m_oResult;
                    // Its name is used to find the completed tasks.
                    uncompleteTasksInCategoryPrompt(info.m_sName);
                }
            }
        });

        // The result is handled in the dismiss listener, after show() returns.
        dlg.show();
    }
    
    private ArrayList<Long> getTasksInCategory(String sCategoryName)
    {
        // An empty list is returned without a database or category name.
        ArrayList<Long> arrayIds = new ArrayList<Long>();
        // Without a database the empty list is returned.
        if(App.DB == null) return arrayIds;
        // A null or empty name also gives an empty list.
        if((sCategoryName != null) && (sCategoryName.length() > 0))
        {
            Cursor cursor = null;
            
            // A task matches on its primary category or anywhere in its multi-category list, and
            // only when completed.
            String sWhereClause = "(";
            sWhereClause += "clxcategory=? OR ";
            sWhereClause += "multiCategory LIKE ?";
            sWhereClause += ")";
            sWhereClause += " AND completed=?";
            
            // For "Work" the arguments are "Work", "%;Work;%" and "1"; the LIKE pattern matches
            // the name between semicolons in the list.
            String[] saValues = new String[3];
            saValues[0] = sCategoryName;                // Category
            saValues[1] = "%;" + sCategoryName + ";%";  // multicategory
            saValues[2] = "1";                          // complete tasks
            
            // All fields are read, but only the id is used.
            cursor = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, sWhereClause, saValues, null);
            
            if(cursor != null)
            {
                // Collects the id of every matching task.
                boolean bMoved = cursor.moveToFirst();
                while(bMoved)
                {
                    arrayIds.add(cursor.getLong(0));
                    bMoved = cursor.moveToNext();
                }
                
                // The cursor is closed after reading.
                cursor.close();
            }
        }
        
        return arrayIds;
    }
    
    private void uncompleteTasksInCategoryPrompt(String sCategoryName)
    {
        // The ids are read before the prompt so that the count can be shown.
        final ArrayList<Long> arrayIds = getTasksInCategory(sCategoryName);
        if(App.DB == null) return;
        // With no completed tasks in the category nothing is shown.
        if((arrayIds == null) || (arrayIds.size() <= 0)) return;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        // The count fills the message's placeholder.
        builder.setMessage(Utility.getString(getString(R.string.uncomplete_tasks_by_category_confirmation), Integer.toString(arrayIds.size())));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        {
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            {
                // The ids found before the prompt are uncompleted, then the cursor is rebuilt.
                uncompleteTasks(arrayIds);
                // A rebuild, not a requery, is used.
                refreshList(true);
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        
        builder.show();
    }
    
    private void uncompleteTasks(ArrayList<Long> arrayIDs)
    {
        // One set of values is written to every task.
        ContentValues values = new ContentValues();
        
        if((arrayIDs == null) || (App.DB == null)) return;
        
        // Completed and percent complete go to 0 and the status is set through Tasks.getStatus;
        // these columns are written directly rather than through App.completeTask.
        values.put("completed", 0);
        values.put("percentComplete", 0);
        // Tasks.getStatus gives the status text written to every task.
        values.put("status", Tasks.getStatus(getContext(), 1, false));

        // The updates run inside one database transaction.
        App.DB.beginTransaction("uncompleteTasks()");
        
        // Each id is updated in turn.
        for(Long id : arrayIDs)
        {
            App.DB.updateTask(id, values);
        }
        
        // The transaction is ended after the loop.
        App.DB.endTransaction();
    }

    @Override
    protected ArrayList<String> getTTSForList(int iStart, int iReadCount)
    {
        // Returns null without a database.
        if(App.DB == null) return null;

        ArrayList<String> arrayText = new ArrayList<String>();
        
        int i = 0;
        String sSubject;
        long lDueDate, lStartDate;
        // A fresh cursor is built from the current settings, not the adapter's cursor, and it is
        // closed at the end.
        Cursor cursor = buildCursor();
        
        if(cursor != null)
        {
            // Reads from iStart up to iReadCount rows; for example start 5 and count 3 reads rows
            // 5, 6 and 7 when they exist.
            boolean bMoved = cursor.moveToPosition(iStart);
            // Stops at the count or at the end of the cursor.
            while(bMoved && (i < iReadCount))
            {
                sSubject = cursor.getString(1);
                lDueDate = cursor.getLong(4);
                // Column 13 is the start date and column 4 the due date.
                lStartDate = cursor.getLong(13);
                // Each entry is the spoken text from getTTSForEntry.
                arrayText.add(getTTSForEntry(getContext(), sSubject, lStartDate, lDueDate));
                i++;
                
                bMoved = cursor.moveToNext();
            }
            
            // The cursor is closed after reading.
            cursor.close();
        }
        
        return arrayText;
    }
    public static String getTTSForEntry(Context context, String sSubject, long lDateStart, long lDueDate)
    {
        // Both formats come from the same factory and get UTC below.
        ClxSimpleDateFormat formatLongMonthYear = ClxSimpleDateFormat.getLongDateNoYearFormat(context);
        ClxSimpleDateFormat formatLongMonth = ClxSimpleDateFormat.getLongDateNoYearFormat(context);

        Calendar calDateStart = null;
        Calendar calNow = Calendar.getInstance();
        
        // The date calendar is UTC while calNow stays local; only their years are compared.
        calDateStart = Calendar.getInstance();
        calDateStart.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatLongMonthYear.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatLongMonth.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A null subject becomes empty, and then no comma is added.
        if(sSubject == null) sSubject = "";
        // The due date wins over the start date when both are set.
        if(lDueDate != 0) lDateStart = lDueDate;
        // With neither date set, only the subject is returned.
        if(lDateStart != 0)
        {
            if(sSubject.length() > 0) sSubject += ", ";
            calDateStart.setTimeInMillis(lDateStart);
            // The same-year branch and the other-year branch use their own format.
            if(calDateStart.get(Calendar.YEAR) == calNow.get(Calendar.YEAR))
            {
                sSubject += formatLongMonth.format(lDateStart);
            }
            else
                sSubject += formatLongMonthYear.format(lDateStart);
        }
        
        // For example "Call" with a due date gives "Call, " followed by the formatted date.
        return sSubject;
    }
    
    @Override
    protected String getNote(long lRecordId)
    {
        String sNote = null;
        if(App.DB != null)
        {
            // Reads the task straight from the database by id.
            Cursor cursor = App.DB.getTask(lRecordId);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    // Column 6 is the note.
                    sNote = cursor.getString(6);
                }
                
                cursor.close();
            }
        }
        
        return sNote;
    }
    
    private void onCategoryViewClick(int iPosition)
    {
        // Opens the category add/edit/delete dialog for the row's cursor position.
        showCategoryAddEditDeleteDialog(iPosition);
    }
    
    // Offers the category dialog and completing/uncompleting the task from one tap zone
    private void onCategoryCompletionViewClick(final int iPosition)
    {
        // The current state is read once, so the label and the action agree.
        final boolean bIsCompleted = isCompleted(iPosition);
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        BaseActivity.SelectionDlgCallback callback = new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayResult, boolean[] baChecked, int iSelected)
            {
                if((arrayResult != null) && (arrayResult.size() > 0))
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResult.get(0);
                    if(option != null)
                    {
                        // 1 opens the category dialog and 2 toggles the completed state.
                        if(option.m_lID == 1)
                            showCategoryAddEditDeleteDialog(iPosition);
                        else if(option.m_lID == 2)
                            onComplete(iPosition, !bIsCompleted);
                    }
                }
            }
            @Override public void onCancel() {}
        };
        
        // The category option is always offered.
        arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.categories), R.drawable.menu_category));
        // The second option's label follows the current state.
        if(bIsCompleted)
            arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.action_uncomplete), R.drawable.menu_complete));
        else
            arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.action_complete), R.drawable.menu_complete));
        
        // No option is preselected.
        showGenericSelection(arrayOptions, -1, false, callback, null);
    }
    
    @Override
    protected void createTabletModeActivities()
    {
        // The same task view and edit activities serve the tablet panes.
        m_cViewActivity = new TaskViewActivity();
        m_cEditActivity = new TaskActivity();
        // updateTabletModeActivities is called after both are created.
        updateTabletModeActivities();
    }

    private class TasksViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        /**
         * Due dates are untimed UTC values, so they use UTC formats; alarms use the local formats.
         */
        private ClxSimpleDateFormat mDueDateFormatUTC     = null;
        private ClxSimpleDateFormat mDueDateFormatYearUTC = null;
        
        /**
         * The local formats keep the default time zone and format alarms.
         */
        private ClxSimpleDateFormat mDueDateFormatLocal     = null;
        private ClxSimpleDateFormat mDueDateFormatYearLocal = null;
        
        /**
         * Day-of-week formats prefix dates within the next two weeks.
         */
        private ClxSimpleDateFormat mDueDateFormatDOWUTC    = null;
        private ClxSimpleDateFormat mDueDateFormatDOWLocal  = null;
        
        /**
         * Today's local date expressed as UTC midnight; due dates before it are drawn red.
         */
        private long mFirstMinuteOfToday = 0;
        
        /**
         * Cursor column of the group value: -1 for no grouping, -2 for GTD status read from the
         * last column.
         */
        private int m_iGroupByColumn = -1;
        /**
         * The priority style is cached when the binder is created.
         */
        private long m_iPriorityStyle = 0;
        
        /**
         * The two category listeners are chosen per row from m_bCombineTapZoneCategoryCompletion.
         */
        private View.OnClickListener m_cOnClickListenerCategory = null;
        private View.OnClickListener m_cOnClickListenerCategoryCompletion = null;
        
        // Used to determine if an item should show the abbreviated day of week
        private long m_lTodayTime = 0;          // Start of today
        private long m_lIncludeDOWMaxTime = 0;  // Noon, two weeks from today
        
        /**
         * Maps each upper-cased group label to the cursor position of its group's first row; it
         * must be cleared whenever row positions can shift.
         */
        public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
                
        TasksViewBinder()
        {
            super();

            // The UTC and local formats start from the same patterns; only the UTC ones get a time
            // zone below.
            mDueDateFormatUTC = ClxSimpleDateFormat.getShortDateFormat(getContext());
            mDueDateFormatYearUTC = ClxSimpleDateFormat.getDateFormat(getContext());
            
            mDueDateFormatLocal = ClxSimpleDateFormat.getShortDateFormat(getContext());
            mDueDateFormatYearLocal = ClxSimpleDateFormat.getDateFormat(getContext());
            
            // "EEE" is the abbreviated day-of-week pattern.
            mDueDateFormatDOWUTC = new ClxSimpleDateFormat("EEE");
            mDueDateFormatDOWLocal = new ClxSimpleDateFormat("EEE");

            // Today's date is read from the device calendar and copied into a UTC calendar.
            Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar calDeviceTimeZone = Calendar.getInstance();
            
            // For example a device in UTC+10 at 08:00 on 3 May gives 3 May 00:00 UTC.
            calUTC.set(Calendar.YEAR, calDeviceTimeZone.get(Calendar.YEAR));
            calUTC.set(Calendar.MONTH, calDeviceTimeZone.get(Calendar.MONTH));
            calUTC.set(Calendar.DAY_OF_MONTH, calDeviceTimeZone.get(Calendar.DAY_OF_MONTH));
            calUTC.set(Calendar.HOUR_OF_DAY, 0);
            calUTC.set(Calendar.MINUTE, 0);
            calUTC.set(Calendar.SECOND, 0);
            calUTC.set(Calendar.MILLISECOND, 0);
            
            // The midnight value is stored as today's first minute.
            mFirstMinuteOfToday = calUTC.getTimeInMillis();
            
            // Trim to whole seconds
            mFirstMinuteOfToday = mFirstMinuteOfToday / 1000;
            mFirstMinuteOfToday = mFirstMinuteOfToday * 1000;
            
            // Only the UTC formats get the UTC zone.
            mDueDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDueDateFormatYearUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDueDateFormatDOWUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            // Starts with no headers and a group column that matches the current grouping.
            resetHeaders();
            updateGroupByColumn();
        
            // The listeners are stored in activity fields so that newView and setViewValue can
            // attach them.
            m_cOnClickListenerCompleted = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CheckBox c = (CheckBox)v;
                    // The tag holds the cursor position set by setViewValue.
                    int iPosition = (Integer)v.getTag();
                    onComplete(iPosition, c.isChecked());
                }
            };
            
            // The tag holds the position that bindView sets on the tap zone.
            m_cOnClickListenerStatusDate = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int iPosition = (Integer)v.getTag();
                    onChangeStatusDate(iPosition);
                }
            };

            // The priority style is read once here.
            m_iPriorityStyle = Tasks.getPriorityStyle();

            // Opens the category dialog directly.
            m_cOnClickListenerCategory = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int iPosition = (Integer)v.getTag();
                    onCategoryViewClick(iPosition);
                }
            };
            // Opens the combined category/complete chooser.
            m_cOnClickListenerCategoryCompletion = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int iPosition = (Integer)v.getTag();
                    onCategoryCompletionViewClick(iPosition);
                }
            };
            
            // Taken before the calendar moves, so this is still today's UTC midnight.
            m_lTodayTime = calUTC.getTimeInMillis();
            // 14 days ahead at noon; for example 3 May gives 17 May 12:00 UTC.
            calUTC.add(Calendar.DAY_OF_MONTH, 14);
            calUTC.set(Calendar.HOUR_OF_DAY, 12);
            // Dates up to this value get the day-of-week prefix.
            m_lIncludeDOWMaxTime = calUTC.getTimeInMillis();
        }

        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            // Returning false lets SimpleCursorAdapter bind the view itself; every branch below
            // that sets the view returns true.
            boolean bHandled = false;
            // The default header color; V4+ interfaces replace it with the app's group-by color.
            int iRowColor = getContext().getResources().getColor(R.color.groupby_header);
            TextView textView = null;
            long lID = 0;
            
            // Column 0 is the id, used as the key of the field cache.
            if(cursor != null)
                lID = cursor.getLong(0);

            // The newer interface uses the app's group-by color.
            if(App.useInterfaceV4OrHigher(getContext()))
                iRowColor = App.Colors.ColorGroupByBackground;

            // Column 14 is the private flag.
            boolean bIsPrivate = cursor.getLong(14) == 1;
            
            // textView stays null for image views, checkboxes and layouts.
            if(view instanceof TextView) 
                textView = (TextView)view;

            // The selection checkbox shows only in multi-select mode, checked from the selection
            // state of this cursor position.
            if(view.getId() == R.id.checkBoxSelected)
            {
                CheckBox c = (CheckBox)view;

                // In multi-select mode the checkbox is shown and checked from the selection.
                if(isMultiSelectMode())
                {
                   c.setVisibility(View.VISIBLE);
                   c.setChecked(isListItemSelected(cursor.getPosition()));
                }
                else
                    c.setVisibility(View.GONE);

                // Handled, so the default binding does not touch it.
                bHandled = true;
            }
            
            // Second line text color depends on the theme
            if(view.getId() == R.id.task_row_status_text || view.getId() == R.id.task_row_location || view.getId() == R.id.task_row_link)
            {
                // Only the white theme gets its own second-line color; every other theme uses the
                // black-theme color.
                if(m_iThemeID == R.style.CLTheme_White)
                    textView.setTextColor(getResources().getColor(R.color.list_second_line_themewhite));
                else
                    textView.setTextColor(getResources().getColor(R.color.list_second_line_themeblack));
            }
            
            // Set the header info
            // NOTE: this will be called once for every row, and we save the header position
            if(((m_iGroupByColumn >= 0) || (m_iGroupByColumn == -2)) && ((view.getId() == R.id.task_row_section_header) || (view.getId() == R.id.LinearLayoutHeaderMain)))
            {
                // The group label of the current row, as built by getGroupBy.
                String sGroupBy = getGroupBy(cursor);
                
                // Upper-cased so that labels that differ only in case share one header, matching
                // equalsIgnoreCase below.
                Integer iHeaderPosition = m_hashHeaders.get(sGroupBy.toUpperCase());
                // The current position, restored after the backward scan.
                int iCursorPosition = cursor.getPosition();
                // The first row bound for a group walks back to the row where the label changes;
                // for example rows 0–2 "Home" and 3–5 "Work", binding row 4 first, stops at row 2
                // and stores 3.
                if(iHeaderPosition == null)
                {
                    // Move back to the root of this group and set it in the hashtable
                    while(cursor.moveToPrevious())
                    {
                        // Contiguous groups come from buildQueryInfo putting the group key first
                        // in the ORDER BY.
                        if(!getGroupBy(cursor).equalsIgnoreCase(sGroupBy))
                        {
                            // Position we want is the first one, so move forward one
                            iHeaderPosition = cursor.getPosition() + 1;
                            break;
                        }
                    }
                    
                    // If this is the first row of the cursor, then we have to set the position ourselves
                    if(iHeaderPosition == null)
                        iHeaderPosition = 0;
                    
                    // Move back to where the view binder put us
                    cursor.moveToPosition(iCursorPosition);
                    
                    // Cached so that later rows of the group skip the scan.
                    m_hashHeaders.put(sGroupBy.toUpperCase(), iHeaderPosition);
                }
                
                // Show the section header on the first row of the group
                if((iHeaderPosition != null) && (iCursorPosition == iHeaderPosition))
                {
                    // Only the group's first row shows the header; every other row hides it.
                    int iBorderColor;
                    // Category headers are colored by the category, with a border color derived
                    // from that.
                    if(m_lGroupBy == 2)
                    {
                        // The raw category column is used, and the no-category name becomes "" so
                        // that it gets the no-category color.
                        sGroupBy = cursor.getString(m_iGroupByColumn);
                        // The no-category name compares without case.
                        if((sGroupBy != null) && sGroupBy.equalsIgnoreCase(m_sNoCategoryName)) sGroupBy = "";
                        // The row color comes from the category.
                        iRowColor = getCategoryColor(sGroupBy);
                        // The border color is derived from the category color.
                        iBorderColor = Categories.borderColor(iRowColor);
                    }
                    else
                        iBorderColor = iRowColor;
                    
                    // An empty label gets a placeholder that depends on the group column.
                    if((sGroupBy == null) || (sGroupBy.length() == 0))
                    {
                        if(m_iGroupByColumn == 2)
                            sGroupBy = getString(R.string.no_category);
                        else if(m_iGroupByColumn == 7)
                            sGroupBy = getString(R.string.no_location);
                        else if(m_iGroupByColumn == 3)
                            sGroupBy = getString(R.string.no_priority);
                        else if(m_iGroupByColumn == 10)
                            sGroupBy = getString(R.string.no_status);
                        else if(m_iGroupByColumn == 16)
                            sGroupBy = getString(R.string.no_contacts);
                        else if(m_iGroupByColumn == 20)
                        	sGroupBy = getString(R.string.no_project);
                    }
                    
                    // The header is shown on this row.
                    view.setVisibility(View.VISIBLE);                    

                    // The text header gets the label and background, while the header layout,
                    // which is not a TextView, gets only the border color.
                    if(textView != null)
                    {
                        // White text on dark colors, black otherwise.
                        if(Categories.isColorDark(iRowColor))
                            textView.setTextColor(Color.WHITE);
                        else
                            textView.setTextColor(Color.BLACK);
                        textView.setText(sGroupBy);
                        textView.setBackgroundColor(iRowColor);
                    }
                    else
                        view.setBackgroundColor(iBorderColor);
                }
                else
                    view.setVisibility(View.GONE);
                        
                // Handled, so the default binding does not touch it.
                bHandled = true;
            }
            else if((view.getId() == R.id.task_row_section_header) || (view.getId() == R.id.LinearLayoutHeaderMain))
            {
                // No grouping, so no section headers
                view.setVisibility(View.GONE);
                // Without grouping, both header views are hidden on every row.
                bHandled = true;
            }

            // Column-specific binding runs only for views not handled above.
            if(!bHandled)
            {
                // Column 4 is the due date column; with the alarm sort it shows the alarm from
                // column 8 in local time instead.
                if(columnIndex == 4)
                {
                    // Keep a bad date from crashing the list
                    try
                    {
                        // Any exception while formatting the date blanks the text and is logged.
                        long lValue = 0;
                        ClxSimpleDateFormat formatTimestamp = null;
                        ClxSimpleDateFormat formatTimestampYear = null;
                        ClxSimpleDateFormat formatTimestampDOW = null;

                        // Alarms are local times, due dates are untimed UTC values
                        if(m_bShowAlarmInsteadOfDueDate)
                        {
                            // Column 8 is the alarm.
                            lValue = cursor.getLong(8);
                            formatTimestamp = mDueDateFormatLocal;
                            formatTimestampYear = mDueDateFormatYearLocal;
                            formatTimestampDOW = mDueDateFormatDOWLocal;
                        }
                        else
                        {
                            // Due dates are checked as untimed UTC values by
                            // Utility.verifyUntimedDateInUTC before formatting.
                            lValue = Utility.verifyUntimedDateInUTC(cursor.getLong(4));
                            formatTimestamp = mDueDateFormatUTC;
                            formatTimestampYear = mDueDateFormatYearUTC;
                            formatTimestampDOW = mDueDateFormatDOWUTC;
                        }
                        
                        // Is our value cached?
                        if(isCachedField(lID, "startTimestamp"))
                            lValue = getCachedLong(lID, "startTimestamp");
                        
                        // A value of 0 is no date and is shown blank.
                        if(lValue == 0) 
                        {
                            if(textView != null)
                                textView.setText("");
                        }
                        else
                        {
                            // The year is compared in the device time zone; dates in another year
                            // get the format with the year.
                            Calendar calTemp = Calendar.getInstance();
                            // The current year, read before the calendar is moved.
                            int iThisYear = calTemp.get(Calendar.YEAR);
                            calTemp.setTimeInMillis(lValue);
                            int iDueDateYear = calTemp.get(Calendar.YEAR);                            
                            
                            String sValue = "";
                            
                            // Same year uses the short format, other years the format with the
                            // year.
                            if(iThisYear == iDueDateYear)
                                sValue = formatTimestamp.format(lValue);
                            else
                                sValue = formatTimestampYear.format(lValue);

                            // Within the next two weeks, prefix the day of week
                            if((lValue >= m_lTodayTime) && (lValue <= m_lIncludeDOWMaxTime))
                            {
                                // Dates from today's midnight to noon fourteen days later get the
                                // abbreviated weekday in front.
                                String sValueDOW = formatTimestampDOW.format(lValue);
                                sValue = sValueDOW + " " + sValue;
                            }

                            // Private dates are masked like the other text fields.
                            if(bIsPrivate && m_bMaskPrivate && (sValue != null) && (sValue.length() > 0))
                            {
                                sValue = "*****";
                            }
                            
                            // Dates before today's first minute are red; others are white on the
                            // black theme and black otherwise.
                            if(textView != null)
                            {
                                textView.setText(sValue);
                                // mFirstMinuteOfToday is today's date as UTC midnight.
                                if(lValue < mFirstMinuteOfToday)
                                    textView.setTextColor(Color.RED);
                                else if(m_iThemeID == R.style.CLTheme_Black)
                                    textView.setTextColor(Color.WHITE);
                                else
                                    textView.setTextColor(Color.BLACK);
                            }                            
                        }
                    }
                    catch(Exception e)
                    {
                        // Logs the failure; the text is then blanked.
                        Log.e(TAG, "Task Due Date failed", e);
                        if(textView != null)
                            textView.setText("");
                    }
                    // Handled even when it failed, so the default binding does not run.
                    bHandled = true;
                }
                else if(columnIndex == 10)
                {
                    // Column 10 is the status; with the percent sort it shows column 11 instead,
                    // for example 40 gives "40%".
                    String sValue = "";
                    // The percent sort switches this column to the percentage.
                    if(m_bShowPercentInsteadOfStatus)
                    {
                        // Column 11 is the percent complete.
                        sValue = cursor.getInt(11) + "%";
                    }
                    else
                    {
                        sValue = cursor.getString(columnIndex);
                    }
                    
                    // "Not Started", in English or in the local text, is shown blank.
                    if((sValue != null) && (sValue.equalsIgnoreCase("Not Started") || sValue.equalsIgnoreCase(getString(R.string.status_not_started))))
                        sValue = "";

                    if(textView != null)
                    {
                        textView.setText(sValue);
                    }
                    
                    bHandled = true;
                }
                else if(columnIndex == 3)
                {
                    // Column 3 is the priority number.
                    int iPriority = (int)cursor.getLong(3);
                    
                    // Style 0 uses images, the other styles the text symbol from
                    // getPrioritySymbol.
                    if(m_iPriorityStyle == 0)
                    {
                        int resId = 0;
                        ImageView imageView = (ImageView)view;

                        // 1 shows the high image and 3 the low image; 2 and any other value hide
                        // the image.
                        switch(iPriority)
                        {
                        case 1:
                            resId = R.drawable.priority_high;
                            break;
                        case 2:
                            resId = 0;
                            break;
                        case 3:
                            resId = R.drawable.priority_low;
                            break;
                        }
                         
                        // A resource id of 0 hides the image.
                        if(resId == 0)
                            imageView.setVisibility(View.GONE);
                        else
                        {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(getResources().getDrawable(resId));
                        }
                    }
                    else
                    {
                        // Column 12 is the priority string, which style 2 shows.
                        String sValue = getPrioritySymbol(iPriority, cursor.getString(12));
                        if(textView != null)
                        {
                            textView.setText(sValue);
                            textView.setVisibility(View.VISIBLE);
                        }
                        
                    }
                    
                    bHandled = true;
                }
                else if(columnIndex == 16)
                {
                    // Column 16 holds the contact names separated by ";"; only the first is shown.
                    String sValue = "";
                    // Utility.splitString splits the names on ";".
                    String[] saNames = Utility.splitString(cursor.getString(16), ";");

                    // An empty list shows nothing.
                    if((saNames != null) && (saNames.length > 0))
                    {
                        sValue = saNames[0];
                        // A comma follows the name when column 7, the location, is not empty.
                        if(!cursor.getString(7).contentEquals("")) sValue += ", ";
                    }

                    if(textView != null)
                        textView.setText(sValue);
                    
                    bHandled = true;
                }
                else if(view.getId() == R.id.CategoryLineViewCategory)
                {
                    // The category line is drawn with one color per category.
                    CategoryLineView line = (CategoryLineView)view;
                    ArrayList<Integer> arrayColors = new ArrayList<Integer>();
                    // The cached list from an edit wins over the cursor value.
                    String sCategory = cursor.getString(columnIndex);
                    String[] saMultiCategory = null;
                    
                    // The cached multi-category list is used when one exists.
                    if(isCachedField(lID, "multiCategory"))
                        sCategory = getCachedString(lID, "multiCategory");

                    // The list is split into an array.
                    saMultiCategory = Categories.categoriesToArray(sCategory);
                    
                    // A task with no categories gets a single no-category color.
                    if((saMultiCategory != null) && (saMultiCategory.length > 0))
                    {
                        for(String s : saMultiCategory)
                        {
                            int iCategoryColor = getCategoryColor(s);
                            arrayColors.add(iCategoryColor);
                        }
                    }
                    else
                    {
                        // No categories, use the no category color
                        arrayColors.add(getCategoryColor(""));
                    }
                    
                    // The line draws the collected colors.
                    line.setColors(arrayColors);
                    
                    // The tap zone is a sibling in the row, found through the parent.
                    View v= ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
                    // The tap zone opens the combined chooser or the category dialog, depending on
                    // m_bCombineTapZoneCategoryCompletion.
                    if(m_bCombineTapZoneCategoryCompletion)
                    {
                        v.setOnClickListener(m_cOnClickListenerCategoryCompletion);
                    }
                    else
                    {
                        v.setOnClickListener(m_cOnClickListenerCategory);
                    }
                    // The tag tells the listener which cursor row was tapped.
                    v.setTag(cursor.getPosition());

                    bHandled = true;
                }
                else if(view.getId() == R.id.task_row_image_alarm)
                {
                    // The alarm image shows only for a nonzero alarm; it is not marked handled,
                    // and since it is not a TextView nothing else binds it.
                    view.setVisibility(cursor.getLong(columnIndex) == 0 ? View.GONE : View.VISIBLE);
                }
                else if(view.getId() == R.id.task_row_image_recur)
                {
                    // Column 21 is the recurrence rule; more than one character means recurring.
                    String rrule = cursor.getString(21);
                    // A rule longer than one character counts as recurring.
                    boolean bRepeats = rrule != null && rrule.length() > 1;
                    view.setVisibility((bRepeats == false) ? View.GONE : View.VISIBLE);                    
                }
                else if((view.getId() == R.id.task_row_image) || (view.getId() == R.id.task_row_image_newinterface) || (view.getId() == R.id.task_row_image_newinterface_v5))
                {
                    // The bound column value is read as the alarm; a positive value counts as set.
                    long lValue = cursor.getLong(columnIndex);
                    ImageView imageView = (ImageView)view;
                    // Column 21 is the recurrence rule.
                    String rrule = cursor.getString(21);
                    
                    int iResourceId = 0;
    
                    // Recurring with an alarm, recurring alone, or alarm alone each pick an image;
                    // recurring images come in black or white for the theme.
                    if((lValue > 0) && (rrule != null) && (rrule.length() > 1))
                    {
                        if(m_iThemeID == R.style.CLTheme_White) 
                            iResourceId = R.drawable.recur28black_alarm;
                        else
                            iResourceId = R.drawable.recur28white_alarm;
                    }
                    else if((rrule != null) && (rrule.length() > 1))
                    {
                        if(m_iThemeID == R.style.CLTheme_White) 
                            iResourceId = R.drawable.recur28black;
                        else
                            iResourceId = R.drawable.recur28white;
                    }
                    else if(lValue > 0)
                    {
                        iResourceId = R.drawable.alarm28;
                    }
    
                    // Without an alarm or recurrence the image is hidden.
                    if(iResourceId > 0)
                    {
                        imageView.setImageDrawable(getResources().getDrawable(iResourceId));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else
                        imageView.setVisibility(View.GONE);
                                        
                    bHandled = true;
                }
                else if(view.getId() == R.id.CheckBoxCompleted)
                {
                    // Column 5 is the completed flag, and the cache overrides it after an in-place
                    // toggle.
                    boolean bComplete = cursor.getInt(5) == 1;
                    
                    // The cached completed value wins over the cursor.
                    if(isCachedField(lID, "completed"))
                        bComplete = getCachedBoolean(lID, "completed");
                                    
                    if(bComplete)
                        ((CheckBox)view).setChecked(true);
                    else
                        ((CheckBox)view).setChecked(false);

                    // The tag tells m_cOnClickListenerCompleted which cursor row was tapped.
                    view.setTag(cursor.getPosition());
                    
                    // If the checkbox sits in its own layout, that layout is the tap zone
                    View linearLayout = (View)view.getParent();
                    // Only a checkbox inside the completed-checkbox layout gets a listener here.
                    if(linearLayout.getId() == R.id.linearLayoutCheckBoxCompleted)
                    {
                        // With the combined tap zone, the whole layout opens the chooser;
                        // otherwise the checkbox itself toggles completion.
                        if(m_bCombineTapZoneCategoryCompletion)
                        {
                            linearLayout.setOnClickListener(m_cOnClickListenerCategoryCompletion);
                        }
                        else
                        {
                            // The checkbox's own click toggles completion for its row.
                            view.setOnClickListener(m_cOnClickListenerCompleted);
                        }
                        
                        // The layout carries the same position for the combined listener.
                        linearLayout.setTag(cursor.getPosition());
                    }
                    
                    bHandled = true;
                }
            }
            
            // Any other text column falls back to its plain string value.
            if(!bHandled)
            {
                if(textView != null)
                {
                    // The column value as text.
                    String sValue = cursor.getString(columnIndex);

                    // If this is private and private masking is on, mask it out and set the value
                    if(bIsPrivate && m_bMaskPrivate)
                    {
                        sValue = "*****";
                    }
                    else if(columnIndex == 11)
                    {
                        // Column 11, the percent complete: "0" is shown blank and any other value
                        // gets "%", for example "75" gives "75%".
                        if(sValue.equals("0"))
                            sValue = "";
                        else
                            sValue = sValue + "%";
                    }
                    
                    // Sets the text and marks the view handled.
                    textView.setText(sValue);
                    bHandled = true;
                }
            }
            
            // Views still unhandled, such as non-text views, are left to SimpleCursorAdapter.
            return bHandled;
        }

        public void resetHeaders()
        {
            // Clears the cached header positions; the next bind of each group scans for its start
            // again.
            if(m_hashHeaders != null)
            {
                m_hashHeaders.clear();
            }
        }
        
        public void updateGroupByColumn()
        {
            // Maps the group id to the cursor column read for labels: for example location (1)
            // reads column 7, status (4) column 10 and project (8) column 20; unknown ids give -1.
            if(m_lGroupBy == 2)
                m_iGroupByColumn = 2;
            else if(m_lGroupBy == 1)
                m_iGroupByColumn = 7;
            else if(m_lGroupBy == 3)
            {
                // Priority style 2 groups by the priority string in column 12, the other styles by
                // the number in column 3.
                if(Tasks.getPriorityStyle() == 2)
                    m_iGroupByColumn = 12;
                else
                    m_iGroupByColumn = 3;
            }
            else if(m_lGroupBy == 4)
                m_iGroupByColumn = 10;
            else if(m_lGroupBy == 5)
                m_iGroupByColumn = Tasks.Fields.COL_JOINED_FULLNAME;
            else if(m_lGroupBy == 6)
                m_iGroupByColumn = 4;
            else if(m_lGroupBy == 7)
                m_iGroupByColumn = -2;
            else if(m_lGroupBy == 8)
                m_iGroupByColumn = 20;
            else if(m_lGroupBy == 9)
                m_iGroupByColumn = 13;
            else
                m_iGroupByColumn = -1;
        }
        
        private String getGroupBy(Cursor cursor)
        {
            String sValue;
            // Builds the header label for the current row from the group column.
            Context context = getContext();
            
            // Priority numbers become their text through Tasks.priorityToString.
            if(m_iGroupByColumn == 3)
                sValue = Tasks.priorityToString(context, cursor.getInt(m_iGroupByColumn));
            else if(m_iGroupByColumn == 4)
            {
                // Due dates are grouped by their UTC weekday and short date text, so all times on
                // the same day share a header.
                long lDueDateStart = cursor.getLong(4);
                
                // A due date of 0 or less is labeled as no due date.
                if(lDueDateStart > 0)
                {
                    String sDueDateDay  = "";
                    String sDueDateData = "";
                    
                    // The short date text, in UTC.
                    sDueDateData = mDueDateFormatUTC.format(lDueDateStart);
                    sDueDateDay = mDueDateFormatDOWUTC.format(lDueDateStart);
                    // For example "Fri" followed by the short date.
                    sValue = sDueDateDay + " " + sDueDateData;
                }
                else
                    sValue = getString(R.string.no_due_date);
            }
            else if(m_iGroupByColumn == 13)
            {
                // Column 13, the start date, is labeled the same way, with its own no-start-date
                // label.
                long lDueDateStart = cursor.getLong(13);
                
                if(lDueDateStart > 0)
                {
                    String sDueDateDay  = "";
                    String sDueDateData = "";
                    
                    sDueDateData = mDueDateFormatUTC.format(lDueDateStart);
                    sDueDateDay = mDueDateFormatDOWUTC.format(lDueDateStart);
                    sValue = sDueDateDay + " " + sDueDateData;
                }
                else
                    sValue = getString(R.string.no_start_date);
            }            
            else if(m_iGroupByColumn == -2)
            {
                // GTD grouping reads the last column of the cursor.
                int iCol = cursor.getColumnCount() - 1; // Status column is last one
                
                // The GTD status value.
                int iValue = cursor.getInt(iCol);

                // Values 1 to 5 get the labels below; any other value is labeled unknown.
                switch(iValue)
                {
                case 1:
                    sValue = getString(R.string.status_overdue);
                    break;
                case 2:
                    sValue = getString(R.string.today);
                    break;
                case 3:
                    sValue = getString(R.string.Tomorrow);
                    break;
                case 4:
                    sValue = getString(R.string.status_active);
                    break;
                case 5:
                    sValue = getString(R.string.status_future);
                    break;
                default:
                    sValue = getString(R.string.unknown);
                    break;
                }
            }
            else
                sValue = cursor.getString(m_iGroupByColumn);

            // An empty value gets a placeholder that depends on the group column.
            if((sValue == null) || (sValue.length() == 0))
            {
                if(m_iGroupByColumn == 2)
                    sValue = getString(R.string.no_category);
                else if(m_iGroupByColumn == 7)
                    sValue = getString(R.string.no_location);
                else if(m_iGroupByColumn == 3)
                    sValue = getString(R.string.no_priority);
                else if(m_iGroupByColumn == 10)
                    sValue = getString(R.string.no_status);
                else if(m_iGroupByColumn == Tasks.Fields.COL_JOINED_FULLNAME)
                    sValue = getString(R.string.no_contacts);
                else if(m_iGroupByColumn == 20)
                    sValue = getString(R.string.no_project);
            }
            
            // The label may still be null for columns without a placeholder.
            return sValue;
        }
        
        private int getCategoryColor(String sCategory)
        {
            // The resource color is replaced by the activity's category color.
            int iColor = getContext().getResources().getColor(R.color.groupby_header);
            // Delegates to the activity's getCategoryColor.
            iColor = TasksListActivity.this.getCategoryColor(sCategory);                            

            return iColor;
        }
    }

    public static ArrayList<PlacesAutocomplete.PlacesEntry> getNearbyTasks(Context context, long lStartTime, long lEndTime)
    {
        // Returns null without a database, and an empty list when no task matches.
        if(App.DB == null) 
        {
            Log.d(TAG, "getNearbyTasks() failed, invalid DB");
            return null;
        }

        // One entry per task that has coordinates set.
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayLocations = new ArrayList<PlacesAutocomplete.PlacesEntry>();
        // Short dates label days after tomorrow.
        ClxSimpleDateFormat shortFormat = ClxSimpleDateFormat.getShortDateFormat(context);

        // The arguments are added in the same order as the placeholders in the where clause.
        ArrayList<String> arrayArgs = new ArrayList<String>();
        String sWhereClause = "";

        // Nonzero bounds are checked as untimed UTC values, matching the stored dates.
        if(lStartTime != 0) lStartTime = Utility.verifyUntimedDateInUTC(lStartTime);
        if(lEndTime != 0) lEndTime = Utility.verifyUntimedDateInUTC(lEndTime);
        // Only tasks with a location are considered.
        sWhereClause += "(length(location)>0)";
        
        // Tasks without start and due dates
        sWhereClause += " AND ((startDate2=? AND startTimestamp=?) OR ";
        // Tasks with neither date set always match.
        arrayArgs.add(Long.toString(0));
        arrayArgs.add(Long.toString(0));
        // Start date in our range
        sWhereClause += "(startDate2>=? AND startDate2<=?) OR ";
        // The start date lies within the range.
        arrayArgs.add(Long.toString(lStartTime));
        arrayArgs.add(Long.toString(lEndTime));
        // Due date in our range
        sWhereClause += "(startTimestamp>=? AND startTimestamp<=?) OR ";
        arrayArgs.add(Long.toString(lStartTime));
        arrayArgs.add(Long.toString(lEndTime));
        // Task spans the start of our range
        sWhereClause += "(startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR ";
        // A task with both dates that starts on or before the range start and ends on or after it
        // spans the start.
        arrayArgs.add(Long.toString(0));
        arrayArgs.add(Long.toString(0));
        arrayArgs.add(Long.toString(lStartTime));
        arrayArgs.add(Long.toString(lStartTime));
        // Task spans the end of our range
        sWhereClause += "(startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR ";
        // The same test against the range end.
        arrayArgs.add(Long.toString(0));
        arrayArgs.add(Long.toString(0));
        arrayArgs.add(Long.toString(lEndTime));
        arrayArgs.add(Long.toString(lEndTime));
        // Task lies inside our range
        sWhereClause += "(startDate2!=? AND startTimestamp!=? AND startDate2>=? AND startTimestamp<=?))";
        // Both dates set, the start at or after the range start and the due date at or before the
        // range end.
        arrayArgs.add(Long.toString(0));
        arrayArgs.add(Long.toString(0));
        arrayArgs.add(Long.toString(lStartTime));
        arrayArgs.add(Long.toString(lEndTime));
        
        // Don't report completed tasks
        sWhereClause += " AND (completed=?)";
        // Completed tasks are excluded.
        arrayArgs.add(Long.toString(0));

        // 19 arguments for the 19 placeholders.
        String sArgs[] = arrayArgs.toArray(new String[arrayArgs.size()]);
        // All fields are read.
        Cursor cursor = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, sWhereClause, sArgs, null);

        if(cursor != null)
        {
            boolean bMoved = cursor.moveToFirst();
            while(bMoved)
            {
                // Column 1 is the subject and column 7 the location.
                String sName = cursor.getString(1);
                String sLocation = cursor.getString(7);
                // Column 29 is the latitude and column 28 the longitude.
                double fLocLatitude = cursor.getDouble(29);
                double fLocLongitude = cursor.getDouble(28);
                String sStartDate = "";
                // The due date is used first, then the start date from column 13.
                long lStartDate = cursor.getLong(4);
                // Falls back to the start date when there is no due date.
                if(lStartDate == 0) lStartDate = cursor.getLong(13);
                
                // A date adds a label after the name: Today, Tomorrow or the short date.
                if(lStartDate != 0)
                {
                    // App.isToday and App.isTomorrow decide the label.
                    if(App.isToday(lStartDate, true))
                        sStartDate = context.getString(R.string.Today);
                    else if(App.isTomorrow(lStartDate, true))
                        sStartDate = context.getString(R.string.Tomorrow);
                    else
                        sStartDate = shortFormat.format(lStartDate);
                }
                
                // A null subject becomes empty.
                if(sName == null) sName = "";
                // For example "Call (Tomorrow)".
                if((sStartDate != null) && (sStartDate.length() > 0)) sName += " (" + sStartDate + ")";
                
                // Tasks whose coordinates are not set are left out of the map.
                if(CL_Tables.isLatLongSet(fLocLatitude, fLocLongitude))
                {
                    PlacesAutocomplete.PlacesEntry entry = new PlacesAutocomplete.PlacesEntry();
                    entry.DetailName = sName;
                    entry.DetailFormattedAddress = sLocation;
                    entry.DetailLatitude = fLocLatitude;
                    entry.DetailLongitude = fLocLongitude;

                    arrayLocations.add(entry);
                }
                
                bMoved = cursor.moveToNext();
            }
            
            // The cursor is closed before returning.
            cursor.close();
        }       
        
        // Returns the tasks that have coordinates.
        return arrayLocations;
    }

    private static Cursor getFillTaskLocationInfoCursor()
    {
        // Returns null without a database.
        if(App.DB == null) 
        {
            Log.d(TAG, "getFillTaskLocationInfoCursor() failed, invalid DB");
            return null;
        }
        // The two arguments fill the two coordinate placeholders.
        ArrayList<String> arrayArgs = new ArrayList<String>();
        String sWhereClause = "";
    
        // Tasks with a location whose coordinates have not been looked up yet
        sWhereClause += "(";
        // Only tasks with a location whose coordinates still hold the not-set marker.
        sWhereClause += "length(location)>0 AND ";
        // Both coordinates must hold the not-set marker.
        sWhereClause += "locLat==? AND ";
        sWhereClause += "locLong==?";
        sWhereClause += ")";
        
        // The not-set marker is passed as its string form.
        arrayArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
        arrayArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
        
        String[] sArgs = arrayArgs.toArray(new String[arrayArgs.size()]);  
        // All fields are read.
        Cursor cursor = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, sWhereClause, sArgs, null);
        
        // The caller closes the cursor.
        return cursor;
    }
    
    public static void fillTaskLocationInfo(Context context, BaseActivity.FillLocationCallback callback)
    {
        // Returns quietly without a database; the callback is not told.
        if(App.DB == null) 
        {
            Log.d(TAG, "fillTaskLocationInfo() failed, DB not available");
            return;
        }

        Log.d(TAG, "fillTaskLocationInfo() START");
        // Stays true unless the callback stops the loop.
        boolean bContinue = true;
        Cursor cursor = null;
        // Counts processed rows for the progress callback.
        int iCount = 0;

        ContentValues values = new ContentValues();
        
        try
        {
            // The same query as the check dialog uses, so both see the same tasks.
            cursor = getFillTaskLocationInfoCursor();
            if(cursor != null)
            {
                boolean bMoved = cursor.moveToFirst();
                // The total for progress reporting.
                int iTotal = cursor.getCount();
                
                while(bMoved)
                {
                    // The count is raised before the callback, so progress runs from 1 to the
                    // total.
                    iCount++;
                    // The callback can stop the loop by returning false, which is then passed to
                    // onComplete.
                    if((callback != null) && !(bContinue = callback.onProgress(iCount, iTotal))) break;
                                        
                    Log.d(TAG, "fillTaskLocationInfo() " + iCount + " of " + iTotal);
                    // Column 0 is the id and column 7 the location.
                    long lID = cursor.getLong(0);
                    boolean bFilledLocation = false;
                    String sLocation = cursor.getString(7);
                    // Column 29 is the latitude and column 28 the longitude.
                    double fLocLatitude = cursor.getDouble(29);
                    double fLocLongitude = cursor.getDouble(28);
                    
                    // Only fill in locations that haven't been looked up yet
                    if((sLocation != null) && (sLocation.length() > 0))
                    {
                        // Rows with coordinates already set or marked invalid are skipped.
                        if((fLocLongitude == CL_Tables.LATLONG_NOT_SET) && (fLocLatitude == CL_Tables.LATLONG_NOT_SET))
                        {
                            // The first result from PlacesAutocomplete for the location text is
                            // used.
                            ArrayList<PlacesAutocomplete.PlacesEntry> arrayLocations = PlacesAutocomplete.getAutocomplete(context, sLocation);
                            // An empty result is marked invalid below.
                            if((arrayLocations != null) && (arrayLocations.size() > 0))
                            {
                                // Only the first match is used.
                                PlacesAutocomplete.PlacesEntry entry = arrayLocations.get(0);
                                // Coordinates are taken from the result first, and its details are
                                // fetched only when both stay 0.
                                entry.fillDetailsFromTerms(1);
                                // Details are fetched only while both coordinates are 0.
                                if((entry.DetailLongitude == 0) && (entry.DetailLatitude == 0))
                                    entry.getDetails(context);
                                // Coordinates of exactly 0,0 count as not found.
                                if((entry.DetailLongitude != 0) || (entry.DetailLatitude != 0))
                                {
                                    // Writes the found coordinates.
                                    values.clear();
                                    values.put("locLong", entry.DetailLongitude);
                                    values.put("locLat", entry.DetailLatitude);
                                    App.DB.updateTask(lID, values);
                                    // Marks the row as filled so the invalid marker is not
                                    // written.
                                    bFilledLocation = true;
                                }
                                else
                                    Log.d(TAG, "fillTaskLocationInfo() unable to fill gps location for address: " + sLocation);
                            }
                            else
                                Log.d(TAG, "fillTaskLocationInfo() unable to fill location for address: " + sLocation);
                            
                            // Mark the location as invalid so it isn't looked up again
                            if(bFilledLocation == false)
                            {
                                // Tasks that could not be located get the invalid marker, so the
                                // not-set query does not return them again.
                                values.clear();
                                values.put("locLat", CL_Tables.LATLONG_INVALID);
                                values.put("locLong", CL_Tables.LATLONG_INVALID);
                                App.DB.updateTask(lID, values);
                            }
                        }
                    }
                    
                    // Continues with the next task.
                    bMoved = cursor.moveToNext();
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "fillTaskLocationInfo()", e);
        }
        
        // The cursor is closed even after an exception.
        if(cursor != null) cursor.close();
        Log.d(TAG, "fillTaskLocationInfo() END");
        
        // onComplete reports whether the loop ran to the end.
        if(callback != null)
            callback.onComplete(bContinue);
    }
    
    private boolean checkAndPromptForLocationInfo()
    {
        // The callback supplies the data the shared location check dialog needs.
        BaseActivity.CheckAndPromptForLocationFillCallback callback = new BaseActivity.CheckAndPromptForLocationFillCallback()
        {
            @Override
            public Cursor getCursor(int iActiveTimeOption)
            {
                // The active time option is not used; the same not-set query is returned.
                return getFillTaskLocationInfoCursor();
            }
            
            @Override
            public void onShowMap(long lBeginTime, GpsHelper.GpsLocation location)
            {
                // Asks for the date range, then shows the tasks within it.
                EventsListActivity.getMapNearbyOptionRange(TasksListActivity.this.getContext(), lBeginTime, new EventsListActivity.MapNearbyGetOptionRangeCallback()
                {
                    @Override
                    public void onResults(boolean bCanceled, long lStartDate, long lEndTime)
                    {
                        // The dates chosen by the range helper are passed on.
                        onShowMapNearby(lStartDate, lEndTime);
                    }
                });
            }

            @Override
            public void fillLocationInfo(BaseActivity.FillLocationCallback callback)
            {
                // Runs the static fill with this activity's context.
                fillTaskLocationInfo(TasksListActivity.this.getContext(), callback);
            }

            @Override
            public ArrayList<GenericOptionList.GenericOption> getOptions()
            {
                // The range options come from EventsListActivity.
                return EventsListActivity.getMapNearbyOptions(TasksListActivity.this.getContext());
            }
        
            @Override
            public int getCursorCount()
            {
                // Returns 1 for the single task cursor.
                return 1;
            }
            
            @Override
            public boolean useSourceLocationPrompt()
            {
                // No source location prompt.
                return false;
            }
        };
        
        // Returns the result of the base class check.
        return checkAndPromptForLocationInfo(callback);
    }
    private void onMapNearby()
    {
        // Either location permission is requested if missing.
        final String[] PERMISSION_LOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
        
        // Without permission, it asks and returns.
        if(!hasPermission(PERMISSION_LOCATION))
        {
            // After the permission request, the runnable calls onMapNearby again, which checks
            // once more before going on.
            requestPermission(PERMISSION_LOCATION, new Runnable()
            {
                @Override 
                public void run() 
                {
                    // Retries the whole method.
                    onMapNearby();
                }
            });
            return;
        }
        
        // The check may offer to fill missing coordinates before showing the map.
        checkAndPromptForLocationInfo();
    }
    private void onShowMapNearby(long lBeginTime, long lEndTime)
    {
        // Nearby tasks within the chosen range.
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayLocations = getNearbyTasks(getContext(), lBeginTime, lEndTime);
        // A null or empty result shows a toast instead of the map.
        if((arrayLocations == null) || (arrayLocations.size() == 0))
        {
            Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Shows the tasks on the map.
        showMapLocations(arrayLocations);
    }    
    
    /*
     * Get the launch intent for the edition that is running
     */
    public static Intent getLaunchIntent(Context context)
    {
        // The Plan Plus edition launches its own subclass of the list.
        if(App.isPlanPlus(context))
            return new Intent(context, TasksListActivityPlanPlus.class);
        else
            return new Intent(context, TasksListActivity.class);
    }

    @Override
    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
        // The order here is the order shown in the menu.
        ArrayList<GenericOptionList.GenericOption> optionList = new ArrayList<GenericOptionList.GenericOption>();

        // The ids 100 to 104 are handled in onMultiSelectMenuOption; 1, 2 and 3 are left to the
        // base class.
        optionList.add(new GenericOptionList.GenericOption(MULTISELECT_COMPLETE, getString(R.string.action_complete), R.drawable.menu_complete));
        optionList.add(new GenericOptionList.GenericOption(MULTISELECT_UNCOMPLETE, getString(R.string.action_uncomplete), R.drawable.menu_complete));
        optionList.add(new GenericOptionList.GenericOption(MULTISELECT_SET_DUEDATE, getString(R.string.action_set_duedate), R.drawable.menu_edit));
        optionList.add(new GenericOptionList.GenericOption(MULTISELECT_SET_PRIORITY, getString(R.string.action_set_priority), R.drawable.menu_edit));
        
        // Delete, add category and set category use ids 1 to 3.
        optionList.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
        optionList.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
        optionList.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));

        // Sending is offered last.
        optionList.add(new GenericOptionList.GenericOption(MULTISELECT_SEND_TASK, getString(R.string.send_task), R.drawable.send_task));
        
        // The list is never empty here, so an array is returned.
        return (optionList.size() > 0)?optionList.toArray(new GenericOptionList.GenericOption[optionList.size()]):null;
    }

    @Override
    protected void onMultiSelectMenuOption(long lOption, ArrayList<Object> arrayRecordIds)
    {
        // The base class sees every option first.
        super.onMultiSelectMenuOption(lOption, arrayRecordIds);
        // Only the ids 100 to 104 are handled here.
        switch((int)lOption)
        {
        case MULTISELECT_COMPLETE:
            // Complete and uncomplete share one handler, which reads the option.
            onMultiSelectComplete(arrayRecordIds, (int)lOption);
            break;
        case MULTISELECT_UNCOMPLETE:
            onMultiSelectComplete(arrayRecordIds, (int)lOption);
            break;
        case MULTISELECT_SET_DUEDATE:
            onMultiSelectSetDueDate(arrayRecordIds);
            break;
        case MULTISELECT_SET_PRIORITY:
            onMultiSelectSetPriority(arrayRecordIds);
            break;
        case MULTISELECT_SEND_TASK:
            onMultiSelectSendTask(arrayRecordIds);
            break;
        }
    }
    
    @Override
    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> listSelected, int iOptionAddCategory)
    {
        // Returns quietly without a database.
        if(App.DB == null) return;
        Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");

        // The selected objects are converted to ids.
        ArrayList<Long> listIDs = arrayObjectToLong(listSelected);

        // All additions run in one transaction.
        App.DB.beginTransaction("TasksListActivity.onMultiSelectAddCategory()");
        for(Long id : listIDs)
        {
            // The flag passed to addCategoryToTask is true only when the add-category option is 3.
            App.DB.addCategoryToTask(sCategory, id, (iOptionAddCategory == 3) ? true : false);
        }
        App.DB.endTransaction();
        
        // Multi-select ends after the additions.
        enableMultiSelectMode(false);        
    }

    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> listSelected)
    {
        if(App.DB == null) return;
        Log.d(TAG, "onMultiSelectDeleteConfirmed()");

        // The selected objects are converted to ids.
        ArrayList<Long> listIDs = arrayObjectToLong(listSelected);

        for(Long id : listIDs)
        {
            // Each task is deleted through App.deleteTask, without a transaction.
            App.deleteTask(id, getContext());
        }
        enableMultiSelectMode(false);
        // The list is refreshed after multi-select ends.
        refreshList();
    }

    private void onMultiSelectComplete(final ArrayList<Object> arrayRecordIds, final int iMultiSelectOption)
    {
        Log.d(TAG, "onMultiSelectComplete()");
        
        // Nothing happens with no selection.
        if((arrayRecordIds == null) || (arrayRecordIds.size() == 0)) return;
        
        // A single task skips the confirmation and goes through the by-id path, which asks for a
        // code itself.
        if(arrayRecordIds.size() == 1)
        {
            // The target state is complete only for MULTISELECT_COMPLETE.
            onComplete(((Long)arrayRecordIds.get(0)).longValue(), iMultiSelectOption == MULTISELECT_COMPLETE);
            // Multi-select ends right away, even while the code dialog is still open.
            enableMultiSelectMode(false);
            showRefresh(true);
        }
        else
        {
            // Several tasks need a confirmation that shows the count.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            String sMessage = null;
            
            // The message depends on complete or uncomplete.
            if(iMultiSelectOption == MULTISELECT_COMPLETE)
                sMessage = getString(R.string.complete_records_confirmation);
            else
                sMessage = getString(R.string.uncomplete_records_confirmation);
                
            // The count fills the message's placeholder.
            builder.setMessage(Utility.getString(sMessage, Integer.toString(arrayRecordIds.size())));
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
            {
                @Override 
                public void onClick(DialogInterface dialog, int which)
                {
                    // The confirmed option is passed on.
                    onMultiSelectCompleteConfirmed(arrayRecordIds, iMultiSelectOption);
                }
            });
            builder.setNegativeButton(R.string.No, null);
            builder.show();
        }
    }
    
    private void onMultiSelectCompleteConfirmed(ArrayList<Object> arrayRecordIds, int iMultiSelectOption)
    {
        // The completion code is asked for once and applied to every selected task.
        if(App.isCompletionCodeSupported())
            onMultiSelectCompleteConfirmedCodePrompt(arrayRecordIds, iMultiSelectOption);
        else
            onMultiSelectCompleteConfirmed(arrayRecordIds, iMultiSelectOption, null);
    }
    private void onMultiSelectCompleteConfirmedCodePrompt(final ArrayList<Object> arrayRecordIds, final int iMultiSelectOption)
    {
        // If unchecking, no completion code is necessary so don't prompt
        if(iMultiSelectOption != MULTISELECT_COMPLETE)
        {
            onMultiSelectCompleteConfirmed(arrayRecordIds, iMultiSelectOption, null);
            return;
        }

        // Only completion reaches the dialog.
        final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // A cancelled dialog leaves the tasks unchanged and multi-select still on.
                if(dlg.isOK())
                    onMultiSelectCompleteConfirmed(arrayRecordIds, iMultiSelectOption, dlg.getCompletionCode());
            }
        });
            
        dlg.show();
    }
    
    private void onMultiSelectCompleteConfirmed(ArrayList<Object> arrayRecordIds, int iMultiSelectOption, String sCompletionCode)
    {
        // Returns without a database or selection.
        if(App.DB == null) return;
        if((arrayRecordIds == null) || (arrayRecordIds.size() == 0)) return;
        Log.d(TAG, "onMultiSelectCompleteConfirmed()");
        
        // The selected objects are converted to ids.
        ArrayList<Long> listIDs = arrayObjectToLong(arrayRecordIds);
        
        // One transaction covers every task.
        App.DB.beginTransaction("TasksListActivity.onMultiSelectCompleteConfirmed()");
        for(Long id : listIDs)
        {
            // Every task gets the same state and code.
            App.completeTask(getContext(), id, iMultiSelectOption == MULTISELECT_COMPLETE, sCompletionCode);
            // The cache holds the new state for each row.
            setCachedBoolean(id, "completed", iMultiSelectOption == MULTISELECT_COMPLETE);
        }
        App.DB.endTransaction();

        // Multi-select ends after the writes.
        enableMultiSelectMode(false);
        showRefresh(true);
    }
    
    /*
     * Prompt the user for a date, then move each selected task to that date.
     */
    private void onMultiSelectSetDueDate(final ArrayList<Object> arrayRecordIds)
    {
        // The picker is themed like the list.
        ClxDatePickerDialog dlg = new ClxDatePickerDialog(getContext(), m_iThemeID, true);
        // The picker starts on today's date.
        Calendar cal  = Calendar.getInstance();
        
        dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(int iYear, int iMonth, int iDay)
            {
                // A year of 0 is ignored and nothing changes.
                if(iYear != 0)
                {
                    // The picked date becomes an untimed due date.
                    onMultiSelectSetDueDate(arrayRecordIds, Tasks.getUntimedDate(iYear, iMonth, iDay));
                }
            }
        });
        
        // The picker is preset to today.
        dlg.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }
    /*
     * Move each task that was selected in multi select mode to lDueDate, an untimed UTC value.
     */
    private void onMultiSelectSetDueDate(ArrayList<Object> arrayRecordIds, long lDueDate)
    {
        // Returns without a database or selection.
        if(App.DB == null) return;
        if((arrayRecordIds == null) || (arrayRecordIds.size() == 0)) return;
        Log.d(TAG, "onMultiSelectSetdueDate()");
        
        // The selected objects are converted to ids.
        ArrayList<Long> listIDs = arrayObjectToLong(arrayRecordIds);
        
        // One transaction covers every move.
        App.DB.beginTransaction("TasksListActivity.onMultiSelectSetDueDate()");
        for(Long id : listIDs)
        {
            // Each task's due date, alarm and recurrence start move as in moveTaskToDate.
            moveTaskToDate(id, lDueDate);
            // The cache holds the new due date for each row.
            setCachedLong(id, "startTimestamp", lDueDate);
        }
        App.DB.endTransaction();

        // Multi-select ends after the moves.
        enableMultiSelectMode(false);
        showRefresh(true);
    }
    
    /*
     * Send the selected tasks as vCal
     */
    private void onMultiSelectSendTask(ArrayList<Object> arrayRecordIds)
    {
        // Returns without a database or selection.
        Log.d(TAG, "onMultiSelectSendTask()");
        if(App.DB == null) return;

        if((arrayRecordIds == null) || (arrayRecordIds.size() == 0)) return;
        // A single task is sent by itself and multi-select ends.
        if(arrayRecordIds.size() == 1)
        {
            // Sends the one task.
            sendVCalTask((Long)arrayRecordIds.get(0));
            enableMultiSelectMode(false);
        }
        else
        {
            // The objects are cast to Long ids for sendVCalTasks.
            ArrayList<Long> listIDs = new ArrayList<Long>();
            
            for(Object id : arrayRecordIds)
            {
                listIDs.add((Long)id);
            }
            
            // Multi select mode stays on when sending several tasks
            sendVCalTasks(listIDs);
        }
    }
    
    private static void moveTaskToDate(long lID, long lDate)
    {
        // One timestamp is used both as the modified time and as "now" for the past-alarm test.
        long lNow = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The old values stay 0 when the task is not found.
        long lAlarmDate = 0;
        long lOldStartTSDate = 0;
        long lOldStartDate = 0;
        String sRRule = null;
        long lOriginalAlarm = 0;
        
        // lDate is an untimed UTC value, so its date fields are read in UTC.
        Calendar calSource = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The destination is the same date at noon in the device time zone, used for the
        // recurrence start.
        Calendar calDestination = Calendar.getInstance();
        // Reads the new date's fields in UTC.
        calSource.setTimeInMillis(lDate);
        
        // The new date at noon local time
        calDestination.set(Calendar.YEAR, calSource.get(Calendar.YEAR));
        calDestination.set(Calendar.MONTH, calSource.get(Calendar.MONTH));
        calDestination.set(Calendar.DAY_OF_MONTH, calSource.get(Calendar.DAY_OF_MONTH));
        calDestination.set(Calendar.HOUR_OF_DAY, 12);
        calDestination.set(Calendar.MINUTE, 0);
        calDestination.set(Calendar.SECOND, 0);
        calDestination.set(Calendar.MILLISECOND, 0);
        
        // Reads the task's current due date, start date, rule and alarms.
        Cursor cursor = App.DB.getTask(lID);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                // Column 4 is the due date and column 13 the start date.
                lOldStartTSDate = cursor.getLong(4);
                lOldStartDate = cursor.getLong(13);
                sRRule = cursor.getString(21);
                // Column 25 is the original alarm, preferred over the current alarm in column 8.
                lOriginalAlarm = cursor.getLong(25);
                
                // Prefer the original alarm, otherwise use the current alarm
                lAlarmDate = lOriginalAlarm;
                // Without an original alarm, the current alarm is used.
                if(lAlarmDate == 0) lAlarmDate = cursor.getLong(8);
            }
            
            cursor.close();
        }
        
        // A start date after the new due date is moved back to it
        if(lOldStartDate != 0)
        {
            // A start date after the new due date is pulled back to it; an earlier start date is
            // left as it is.
            if(lOldStartDate > lDate)
            {
                lOldStartDate = lDate;
                // Only a moved start date is written.
                values.put("startDate2", lOldStartDate);
            }
        }
        
        if(sRRule != null && sRRule.trim().length() > 0)
        {
            // Move the recurrence start to the new date
            RecurringHelper rhelper = new RecurringHelper(sRRule, calDestination.getTimeInMillis());
            // The rule is rebuilt with the new start, and the recurrence start date is set to the
            // untimed new date.
            rhelper.changeStartDate(calDestination.getTimeInMillis());
            values.put("rrule", rhelper.toRRule());
            // The recurrence start date is the untimed new date.
            values.put("recurrenceStartDate", lDate);
        }
        
        // The modified time, new due date and moved alarm are always written.
        values.put("modifiedHH", lNow);
        // The new due date.
        values.put("startTimestamp", lDate);
        // getMovedTaskAlarmDate keeps the alarm's offset from the old due or start date.
        values.put("alarmDateTime", getMovedTaskAlarmDate(lDate, lOldStartTSDate, lOldStartDate, lAlarmDate));
        // If the original alarm was set, move it with the alarm
        if(lOriginalAlarm != 0)
        {
            // A recurring task keeps the new alarm's local time of day on the new date's calendar
            // day.
            if((sRRule != null) && (sRRule.trim().length() > 0))
            {
                // Keep the alarm time on the new date
                Calendar calOriginalTime = Calendar.getInstance();
                // The date fields come from calSource, the new date in UTC.
                calOriginalTime.setTimeInMillis(values.getAsLong("alarmDateTime"));
                // Only the year, month and day change.
                calOriginalTime.set(Calendar.YEAR, calSource.get(Calendar.YEAR));
                calOriginalTime.set(Calendar.MONTH, calSource.get(Calendar.MONTH));
                calOriginalTime.set(Calendar.DAY_OF_MONTH, calSource.get(Calendar.DAY_OF_MONTH));
                calOriginalTime.set(Calendar.HOUR_OF_DAY, calOriginalTime.get(Calendar.HOUR_OF_DAY));
                calOriginalTime.set(Calendar.MINUTE, calOriginalTime.get(Calendar.MINUTE));
                calOriginalTime.set(Calendar.SECOND, 0);
                calOriginalTime.set(Calendar.MILLISECOND, 0);

                // The original alarm is stored for recurring tasks.
                values.put("originalAlarm", calOriginalTime.getTimeInMillis());
            }
            else
                // Just set the original alarm equal to the new alarm
                values.put("originalAlarm", values.getAsLong("alarmDateTime"));
        }
        
        // A recurring task with an alarm in the past gets its alarm cleared
        if((sRRule != null) && (sRRule.trim().length() > 0) && (values.getAsLong("alarmDateTime") < lNow))
           values.put("alarmDateTime", 0);
        
        // All changes are written in one update.
        App.DB.updateTask(lID, values);
    }

    private static long getMovedTaskAlarmDate(long lDueDate, long lOldStartTSDate, long lOldStartDate, long lOldAlarmDate)
    {
        // No alarm stays no alarm.
        if(lOldAlarmDate == 0) return 0;
        // Set by one of the three branches below.
        long lAlarmDate = 0;
        
        // Keeps the alarm's distance from the old due date; for example old due 1,000,000 and
        // alarm 400,000 give an offset of 600,000, so a new due 5,000,000 gives 4,400,000.
        if(lOldStartTSDate != 0)
        {
            // Keep the alarm's offset from the old due date
            lOldStartTSDate = lOldStartTSDate - lOldAlarmDate;
            // The same offset is taken from the new due date.
            lAlarmDate = lDueDate - lOldStartTSDate;
        }
        else if(lOldStartDate != 0)
        {
            // Keep the alarm's offset from the old start date
            lOldStartDate = lOldStartDate - lOldAlarmDate;
            // Without a due date, the same offset is kept from the old start date.
            lAlarmDate = lDueDate - lOldStartDate;
        }
        else
        {
            // Put the old alarm's time of day on the new date
            Calendar calAlarm = Calendar.getInstance();
            // With no dates at all, the old alarm's local time of day is placed on the new date.
            Calendar calStartDate = Calendar.getInstance();
            
            // The new date converted to local by Tasks.getUntimedDateLocal.
            calStartDate.setTimeInMillis(Tasks.getUntimedDateLocal(lDueDate));
            calAlarm.setTimeInMillis(lOldAlarmDate);
            
            // The old alarm's hour, minute, second and millisecond are copied.
            calStartDate.set(Calendar.HOUR_OF_DAY, calAlarm.get(Calendar.HOUR_OF_DAY));
            calStartDate.set(Calendar.MINUTE, calAlarm.get(Calendar.MINUTE));
            calStartDate.set(Calendar.SECOND, calAlarm.get(Calendar.SECOND));
            calStartDate.set(Calendar.MILLISECOND, calAlarm.get(Calendar.MILLISECOND));
            
            // The alarm on the new date.
            lAlarmDate = calStartDate.getTimeInMillis();
        }
        
        // Returns the new alarm, or 0 when there was none.
        return lAlarmDate;
    }

    
    /**
     * Called back with the priority that was set, by the static onMultiSelectSetPriority() forms
     * that other screens use.
     */
    public interface onSetTaskPriorityCompleted
    {
        public void onPriorityResult(TaskActivity.PriorityString cPriorityString);
    }
    
    /*
     * Prompt the user for a priority, then set all of the selected tasks priorities to that
     * priority
     */
    private void onMultiSelectSetPriority(final ArrayList<Object> arrayRecordIds)
    {
        // The shared static form is used, and the callback ends multi-select once a priority is
        // set.
        onMultiSelectSetPriority(this, arrayRecordIds, new onSetTaskPriorityCompleted()
        {
            @Override
            public void onPriorityResult(TaskActivity.PriorityString cPriorityString)
            {
                // Runs only after a priority is set, not on cancel.
                enableMultiSelectMode(false);
                showRefresh(true);
            }
        });
    }
    
    /*
     * Prompt the user for a priority, then set all of the selected tasks priorities to that
     * priority. cCompleted (may be null) hears the priority that was set.
     */
    public static void onMultiSelectSetPriority(final BaseActivity activity, final ArrayList<Object> arrayRecordIds, final onSetTaskPriorityCompleted cCompleted)
    {
        // Returns without a database or selection.
        if(App.DB == null) return;
        if((arrayRecordIds == null) || (arrayRecordIds.size() == 0)) return;
        // The priority style decides which priority strings are offered.
        long lStyle = Tasks.getPriorityStyle();
        
        // TaskActivity.getPriorityStrings supplies the choices for the style.
        ArrayList<TaskActivity.PriorityString> priorityStrings = TaskActivity.getPriorityStrings(activity, lStyle);

        // Shown through the given activity, so other screens can reuse it.
        activity.showGenericSelection(priorityStrings.toArray(new TaskActivity.PriorityString[priorityStrings.size()]), -1, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayResult, boolean[] baChecked, int iSelected)
            {
                // The first element is the chosen priority.
                if((arrayResult != null) && (arrayResult.size() > 0))
                {
                    // The chosen option is a PriorityString.
                    TaskActivity.PriorityString priority = (TaskActivity.PriorityString)arrayResult.get(0);
                    // A null choice does nothing.
                    if(priority != null)
                        onMultiSelectSetPriority(activity, arrayRecordIds, priority, cCompleted);
                }                
            }
            @Override public void onCancel() {}
        });        
    }
    private void onMultiSelectSetPriority(ArrayList<Object> arrayRecordIds, TaskActivity.PriorityString priority)
    {
        // Applies a known priority, then ends multi-select.
        onMultiSelectSetPriority(this, arrayRecordIds, priority, new onSetTaskPriorityCompleted()
        {
            @Override
            public void onPriorityResult(TaskActivity.PriorityString cPriorityString)
            {
                enableMultiSelectMode(false);
                showRefresh(true);
            }
        });
    }
    /*
     * Sets the priority of all of the given tasks. cCompleted (may be null) hears the priority
     * once it is set.
     */
    public static void onMultiSelectSetPriority(BaseActivity activity, ArrayList<Object> arrayRecordIds, TaskActivity.PriorityString priority, onSetTaskPriorityCompleted cCompleted)
    {
        // Returns without a database or selection.
        if(App.DB == null) return;
        if((arrayRecordIds == null) || (arrayRecordIds.size() == 0)) return;
        Log.d(TAG, "onMultiSelectSetPriority()");
        ContentValues values = new ContentValues();
        // The style decides how the priority string is filled.
        long lStyle = Tasks.getPriorityStyle();
        
        // The edit-list entry with style 2 opens the priority string list instead of setting
        // anything, and cCompleted is not called.
        if((lStyle == 2) && (priority.ID == TaskActivity.PRIORITYSTRING_ID_EDITLIST))
        {
            // The result comes back with TaskActivity.ACTIVITY_PRIORITYSTRINGS.
            activity.startActivityForResult(new Intent(activity, PriorityStringList.class), TaskActivity.ACTIVITY_PRIORITYSTRINGS);
            return;
        }

        // The number is always written; for example style 0 with ID 1 writes priority 1 and its
        // text from Tasks.priorityToString.
        values.put("priority", priority.ID);
        // Style 2 stores the chosen name, the other styles the generated text.
        if(lStyle == 2)
            values.put("priorityString", priority.Name);
        else
            values.put("priorityString", Tasks.priorityToString(activity, (int)priority.ID));
        
        // The modified time is set for every task.
        values.put("modifiedHH", System.currentTimeMillis());
        
        // The selected objects are converted to ids.
        ArrayList<Long> listIDs = arrayObjectToLong(arrayRecordIds);
        
        // One transaction covers every update.
        App.DB.beginTransaction("onMultiSelectSetPriority()");
        for(Long id : listIDs)
        {
            App.DB.updateTask(id, values);
        }
        App.DB.endTransaction();
        
        // cCompleted may be null.
        if(cCompleted != null)
            cCompleted.onPriorityResult(priority);
    }    
    
    /**
     * Returns the priority one step after lPriority for a tap on a task's priority: 1 follows the
     * lowest (5 levels with the numeric style 1, else 3). The value set last for lRecordID in
     * hashPreviousPriorities is the one stepped from, so repeated taps keep advancing before the
     * list shows the new value.
     */
    public static long getNextPriority(long lRecordID, long lPriority, Hashtable<Long, Long> hashPreviousPriorities)
    {
        // 5 levels with style 1, otherwise 3.
        long lMaxPriority = (Tasks.getPriorityStyle() == 1) ? 5 : 3;
        
        // A value from an earlier tap wins over the passed priority.
        if((hashPreviousPriorities != null) && hashPreviousPriorities.containsKey(lRecordID))
            lPriority = hashPreviousPriorities.get(lRecordID);
        
        // For example style 1 and last value 5 gives 6, which wraps to 1; style 0 and priority 2
        // gives 3.
        long lNextPriority = lPriority + 1;
        // Values below 1 also wrap to 1.
        if((lNextPriority < 1) || (lNextPriority > lMaxPriority))
            lNextPriority = 1;
        
        // The new value is stored so the next tap steps from it.
        if(hashPreviousPriorities != null)
            hashPreviousPriorities.put(lRecordID, lNextPriority);
        
        return lNextPriority;
    }
    
    @Override
    protected void onPause()
    {
        // Widgets whose settings changed since onResume are updated when leaving this screen.
        super.onPause();

        // Each widget is compared with its own snapshot from onResume.
        if(WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge) == true)
            WidgetTodayLarge.updateWidget(getContext(), false);

        if(WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall) == true)
            WidgetTodaySmall.updateWidget(getContext(), false);
        
        if(WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge) == true)
            WidgetTasksLarge.updateWidget(getContext());
    }
    
    private void requery()
    {
        // Does nothing when there is no cursor.
        Cursor cursor = getCursor();
        if(cursor != null)
        {
            // A record just added is marked as an opportunity or not before the list reads it again
            if(isOpportunities()) App.DB.fillTaskIsOpportunity(false);
            // Reruns the cursor's existing query.
            cursor.requery();
            // The cached edits are dropped after the requery.
            clearCachedFields();
        }
    }

    /*
     * Save the primary sort direction and refresh the list when it changes
     */
    @Override
    protected boolean setSortOrderOption(String sDirection)
    {
        // super reports whether the direction changed.
        boolean bResult = super.setSortOrderOption(sDirection);
        
        // We don't call refresh list if the new value is the same as the old
        if(bResult)
        {
            // Saved under the list's own key before the rebuild, since buildQueryInfo reads it.
            App.setPrefStr(pref("taskPrimarySortDirection"), sDirection);
            refreshList(true);
        }
        
        // Returns super's result.
        return bResult;
    }

    /*
     * Save the sort fields for the selected sort column
     */
    @Override
    protected void onSortBy(String sColumn, long lSortValue)
    {
        // A null column does nothing.
        if(sColumn == null) return;

        // Each column maps to its sort helper with no refresh, so only the keys are saved;
        // "priority" and "priorityString" both go through onSortPriority, which picks the key for
        // the current style.
        if(sColumn.equals("subject"))
            onSortSubject(false);
        else if(sColumn.equals("priority") || sColumn.equals("priorityString"))
            onSortPriority(false);
        else if(sColumn.equals("startTimestamp"))
            onSortDueDate(false);
        else if(sColumn.equals("clxcategory"))
            onSortCategory(false);
        else if(sColumn.equals("status"))
            onSortStatus(false);
        else if(sColumn.equals("alarmDateTime"))
            onSortAlarmDate(false);
        else if(sColumn.equals("percentComplete"))
            onSortPercentComplete(false);
        else if(sColumn.equals("startDate2"))
            onSortStartDate(false);
        else if(sColumn.equals("project"))
            onSortProject(false);
        else if(sColumn.equals("modifiedHH"))
            onSortModified(false);
        else if(sColumn.equals("createDate"))
            onSortCreateDate(false);
    }
}
