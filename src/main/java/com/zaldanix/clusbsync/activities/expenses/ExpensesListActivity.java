/*
 * Shows the expense records as an Android list that can be grouped, sorted, filtered by category
 * and searched, with a second pane for viewing and editing on tablets. buildCursor turns the
 * stored preferences and the group-by choice into an SQL sort string and queries App.DB;
 * setupCursorAndListView binds that cursor to ExpenseCursorAdapter, whose rows are filled by
 * ExpenseViewBinder. The binder works out group headers from the cursor itself and caches them, so
 * every path that rebuilds or requeries the cursor must clear that cache first. Menu, dialog,
 * multi-select and search handlers change preferences or the database and then refresh the list
 * through refreshList.
 */
package com.zaldanix.clusbsync.activities.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.settings.ExpenseOptionsActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * List screen for expense records. It also answers the adapter's filter queries through runQuery,
 * so text typed in the filter box rebuilds the cursor with the new filter.
 */
public class ExpensesListActivity extends BaseListActivity implements FilterQueryProvider
{
    /**
     * Id passed to showDialog for the purge-by-date dialog. onCreateDialog and onPrepareDialog
     * both branch on it.
     */
    private final static  int       DIALOG_DELETEOLD        = 1;
    private final static String     TAG = "ExpensesListActivity";
    /**
     * Static list position of the record last opened for viewing in one-pane mode. onCreate and
     * onDestroy reset it to -1.
     */
    public static int               m_iCursorPosition       = -1;
    /**
     * Static copy of App.DB.m_cLastQueryInfo, taken each time buildCursor runs a query.
     */
    public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
    
    /**
     * SQL ORDER BY text built by buildCursor; it is rebuilt from scratch on every call.
     */
    private String                  mSortStr;
    /**
     * Binder created in setupCursorAndListView. It stays null until then, so code that runs
     * earlier must not touch it.
     */
    private ExpenseViewBinder       m_cExpenseViewBinder    = null;
    /**
     * Currency id to symbol and digits map, loaded once in onCreate after a successful open. The
     * binder and the text-to-speech code use it to format amounts.
     */
    protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashCurrencyInfo = null;

    protected int getEditLayoutId()
    {
        // Picks the newer edit layout only when the app runs the version 4 or later interface.
        if (App.useInterfaceV4OrHigher(getContext()))
            return R.layout.expense_edit_newinterface;
        else
            return R.layout.expense;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The static position can survive from an earlier instance, so it is cleared on every
        // create.
        m_iCursorPosition = -1;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Tablet-mode view and edit activities are created before the database opens, so they
        // exist by the time initializeView fills the panes.
        if ( isTabletMode() )
            createTabletModeActivities();
        
        // Opening the database decides which path runs: a failed open either prompts for the
        // encryption password or closes the screen.
        ClSqlDatabase.OpenDatabaseResult iResult = App.initialize(this);
        if (iResult != ClSqlDatabase.OpenDatabaseResult.Success)
        {
            // With encryption, a failed open most likely means a password is still needed, so the
            // view is built and the password check started instead of finishing.
            if ( ClSqlDatabase.useEncryption(getContext()) )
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
            // Currency map and group-by preferences are loaded before initializeView.
            // initializeView reaches buildCursor and the binder, and both read m_lGroupBy and
            // m_lGroupBySortOrder.
            m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
            m_iContextMenuID = R.menu.expense_list_context;
    
            // 0 means no grouping; the other values are the group-by ids listed in
            // getGroupByOptions.
            m_lGroupBy = App.getPrefLong("groupByExpenses", 0L);
            m_lGroupBySortOrder = App.getPrefLong("groupByExpensesSortOrder");
    
            initializeView();
        }
    }
    
    /**
     * Builds the whole screen. onChangeDisplaySizeRefresh calls it again, so every step here must
     * be safe to repeat.
     */
    @Override
    protected void initializeView()
    {
        super.initializeView();
     
        setContentView(R.layout.base_list);

        // Adds the title bar into the title layout of base_list.
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 23);

        // If we are in one-pane mode, hide the right pane
        if ( !isTabletMode() )
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        getListView().setFastScrollEnabled(true);
        
        m_spScheme = (Spinner) findViewById(R.id.SpinnerScheme);
        // Resets the chosen sort direction entry, then applies the stored direction. refreshList
        // does nothing while no adapter is set, so the refresh inside setSortOrderOption has no
        // effect on first build.
        m_iSelectedSortOrderOptionsIndex = 0;
        setSortOrderOption(App.getPrefStr("expensePrimarySortDirection", "ASC"));
        initContextMenu();
        
        // Sort options are rebuilt before the cursor so they leave out whichever sort matches the
        // current grouping.
        getSortByOptions(true);
        setupListItemContextMenu();
        // Category info is loaded before the category filter button is set up.
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
            
        // The adapter and cursor are created only after the sort and filter state above is in
        // place, because buildCursor reads it.
        setupCursorAndListView();
        initializeFilterEditText(false);
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the static position stops a later instance from reusing a position that
        // belonged to a list that no longer exists.
        super.onDestroy();
        m_iCursorPosition = -1;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The base class gets the first chance to create the dialog; only ids it does not handle
        // fall through to the switch.
        Dialog dlg = super.onCreateDialog(id);
        if ( dlg == null )
        {
            switch(id)
            {
            case DIALOG_DELETEOLD:
                // Date picker used to choose the cut-off date for purging old expenses.
                ClxDatePickerDialog dateDlg = new ClxDatePickerDialog(getContext(), getDialogTheme());
                dateDlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
                {
                    // Holds the chosen cut-off in milliseconds between the date pick and the Yes
                    // click in the confirmation dialog.
                    long m_calDate = 0L;
                    
                    @Override
                    public void onDateSelected(int year, int month, int day)
                    {
                        ClxSimpleDateFormat dateFmt = ClxSimpleDateFormat.getLongDateFormat(ExpensesListActivity.this.getContext());
                        Calendar calDate = Calendar.getInstance();
                        // Only the date fields are set, so the time of day stays at the current
                        // time. The cut-off is therefore the chosen day at the moment the picker
                        // was confirmed.
                        calDate.set(year, month, day);
                        m_calDate = calDate.getTimeInMillis();
                        
                        String sDate = dateFmt.format(calDate.getTime());
                        
                        // warn the user and make sure the really do want to delete the expenses
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExpensesListActivity.this.getContext());
                        builder.setTitle(R.string.purge_expenses);
                        // The %1 placeholder in the confirmation text is replaced with the chosen
                        // date written in the long date format.
                        builder.setMessage(ExpensesListActivity.this.getContext().getString(R.string.purge_expenses_confirm).replace("%1", sDate));
                        builder.setNegativeButton(R.string.No, null);
                        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dialog, int whichButton) 
                            {
                                // The two arguments bind to the two ? marks in order. The delete
                                // removes rows whose datetime lies strictly between 0 and the
                                // cut-off, so records with datetime 0 (no date) are never purged.
                                ArrayList<String> args = new ArrayList<String>();
                                args.add(Long.toString(m_calDate));
                                args.add(Long.toString(0));
                                String[] arrayArgs = args.toArray(new String[args.size()]);
                                if ( App.DB != null )
                                    App.DB.delete(Expenses.CONTENT_URI, "datetime < ? AND datetime > ?", arrayArgs);
                                // Requeries the current cursor rather than rebuilding it, because
                                // the query and sort stay the same.
                                refreshList(false);
                            }
                        });

                        builder.show();
                    }
                });
                return dateDlg;
            }
        }
        
        return dlg;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        
        // Runs each time the dialog is shown, so the picker always starts on today instead of the
        // last date picked.
        switch (id) 
        {
        case DIALOG_DELETEOLD:
            Calendar calToday = Calendar.getInstance();
            ClxDatePickerDialog dateDlg = (ClxDatePickerDialog) dlg;
            
            // Initialize the dialog with today
            dateDlg.initialize(calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH), calToday.get(Calendar.DAY_OF_MONTH));
            break;
        }        
    }

    //----------------------------------------------------------------------------------------------
    // FilterQueryProvider override
    //
    
    /**
     * The user has typed a filter. Refresh the list
     */
    public Cursor runQuery(CharSequence constraint)
    {
        Cursor cursor = null;

        m_sFilter = constraint.toString();
        if ( App.DB != null )
            cursor = buildCursor();
        if ( cursor != null )
            startManagingCursor(cursor);
        
        return cursor;
    }
    
    //----------------------------------------------------------------------------------------------
    // Activity override
    //
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Options menu items and context menu items both go through onMenuItem, so each id is
        // handled in one place.
        boolean bResults = onMenuItem(item.getItemId());
        
        return bResults;
    }    

    /** Called when a key is pressed; the search key opens the search bar */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key opens the search bar, and the event is still passed to the base class.
        if ( keyCode == KeyEvent.KEYCODE_SEARCH )
            onShowSearch();
       
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch ( requestCode)
        {
        // Viewing or editing can change the text in a row but not which rows exist, so the header
        // cache is cleared and the adapter is notified without a requery.
        case ACTIVITY_VIEWRECORD:
        case ACTIVITY_EDITRECORD:
            try
            {
                m_cExpenseViewBinder.resetHeaders();
                notifyDataSetChanged();
            }
            catch(Exception ex)
            {Log.e(TAG, "onActivityResult()", ex);}
            break;
        // A new record changes row positions and group sizes, so the cursor is requeried after the
        // header cache is cleared. Otherwise cached first-row positions would point at the wrong
        // rows.
        case ACTIVITY_ADDRECORD:
            try
            {
                m_cExpenseViewBinder.resetHeaders();
                getCursor().requery();
                notifyDataSetChanged();
            }
            catch(Exception ex)
            {Log.e(TAG, "onActivityResult()", ex);}
            break;
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Always returns true, whether or not onMenuItem handled the id.
        super.onContextItemSelected(item);
        
        onMenuItem(item.getItemId());

        return true;
    }
    
    /**
     * Asks for confirmation before deleting one expense, showing the record's text from cursor
     * column 13 in the prompt.
     */
    @Override
    protected void onDelete(final long lID)
    {
        super.onDelete(lID);
        
        String sDescription = "";
        // The row is read only to get that text. If there is no row, an empty description is
        // shown.
        Cursor cursor = App.DB.getExpense(lID);
        if ( cursor != null )
        {
            if ( cursor.moveToFirst() )
                sDescription = cursor.getString(13);
            cursor.close();
        }
        
        App.deleteExpenseConfirm(getContext(), lID, sDescription, new DejaLink.GenericCallback()
        {
            public void onComplete(int iResult)
            {
                // On a confirmed delete in tablet mode, the viewed id is cleared. The refresh then
                // runs buildCursor, which picks the first non-private record for the right pane.
                if ( iResult == Activity.RESULT_OK && isTabletMode() )
                    m_lViewRecordId = 0L;

                if ( isMultiSelectMode() )
                    enableMultiSelectMode(false);
                
                refreshList();
                
                if ( isTabletMode() )
                    showTabletViewRecord(m_lViewRecordId);
                
                // 6 is the same record type value that getRecordType returns.
                onUserDeletedRecord(6, lID);
            }
        });
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        
        // Context menus that are not opened on a list row have no adapter info, and then the edit
        // and delete items are hidden. moveToPosition also places the cursor on the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();

        if ( info == null || !cursor.moveToPosition(info.position) )
        {
            menu.findItem(R.id.item_menu_edit).setVisible(false);
            menu.findItem(R.id.item_menu_delete).setVisible(false);
        }
        
        // The shortcut and speech items are shown only when a tablet pane is displaying a record.
        boolean bShowTabletModeMenu = isTabletMode() && isTabletModeOnViewRecord();
        menu.findItem(R.id.item_menu_createshortcut).setVisible(bShowTabletModeMenu);
        menu.findItem(R.id.item_menu_tts_record).setVisible(bShowTabletModeMenu);
    }
    
    @Override
    public boolean onMenuItem(int iItemID)
    {
        // Base handling goes first; only ids it leaves unhandled reach export and purge.
        boolean bResult = super.onMenuItem(iItemID);
        if ( !bResult )
        {
            switch(iItemID)
            {
            case R.id.item_menu_export:
                exportExpenses();
                bResult = true;
                break;
            case R.id.item_menu_purge:
                // Opens the date dialog built in onCreateDialog, which leads to the purge
                // confirmation.
                showDialog(DIALOG_DELETEOLD);
                bResult = true;
                break;
            }
        }
        
        return bResult;
    }

    //----------------------------------------------------------------------------------------------
    // BaseListActivity override
    //
    
    @Override
    protected boolean onView(int iPosition, long lRecordID)
    {
        // The base result only gates whether the record opens. The method returns true in both
        // cases.
        boolean bResult = super.onView(iPosition, lRecordID);
        if ( bResult )
        {
            if ( isTabletMode() )
            {
                showTabletViewRecord(lRecordID);
            }
            else
            {
                Uri URI = ContentUris.withAppendedId(Expenses.CONTENT_URI, lRecordID);
                // Stores the tapped position in the static field before starting the view screen.
                ExpensesListActivity.m_iCursorPosition = iPosition;
                Intent intent = new Intent(this, ExpenseViewActivity.class);
                intent.setData(URI);
                intent.setAction(Intent.ACTION_VIEW);
                // Started for a result so that onActivityResult refreshes the list once the view
                // screen closes.
                startActivityForResult(intent, ACTIVITY_VIEWRECORD);
            }
        }
        
        return true;
    }

    @Override
    protected boolean onEdit(int iRow, long lRecordID, Bundle extras)
    {
        // The record opens only when the base class allows it, and that same result is returned.
        boolean bResult = super.onEdit(iRow, lRecordID, extras);
        
        if ( bResult )
        {
            if ( isTabletMode() )
            {
                // An id of 0 keeps the record already shown in the pane, so editing without a row
                // selection edits the record being viewed. With nothing viewed, no editor opens.
                if ( lRecordID != 0L )
                    m_lViewRecordId = lRecordID;
                
                if ( m_lViewRecordId != 0L )
                    showTabletEditRecord(m_lViewRecordId, extras);
            }
            else
            {
                Uri URI = ContentUris.withAppendedId(Expenses.CONTENT_URI, lRecordID);
                
                Intent intent = new Intent(this, ExpenseActivity.class);
                intent.setData(URI);
                intent.setAction(Intent.ACTION_EDIT);
                // Any caller-supplied extras are passed on to the edit screen unchanged.
                if ( extras != null )
                    intent.putExtras(extras);
                
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
            }
        }
        
        return bResult;
    }
    
    /**
     * This method is called when the user changes their preferred display size in the preferences.
     */
    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
        // The old size is captured before the base call so a change can be detected afterwards.
        int iOldDisplaySizeID = m_iDisplaySizeID;
        super.onChangeDisplaySize(iDisplaySizeID);
        
        // If the user change the display size, ask if they want to change the size for all views
        if ( iOldDisplaySizeID != iDisplaySizeID )
        {
            // On the version 4 interface, the new size is applied straight away with no question.
            if ( App.useInterfaceV4OrHigher(getContext()) )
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
                    public void onClick(DialogInterface dialogInterface, int iButton) 
                    {
                        onChangeDisplaySizeRefresh();
                        
                        // A Yes answer also stores the new size for the expense view and edit
                        // screens; a No answer only refreshes this list.
                        DejaLink.saveDisplaySize(ExpenseViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(ExpenseActivity.class, m_iDisplaySizeID, 0);
                    }
                });
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialogInterface, int iButton) 
                    {
                        onChangeDisplaySizeRefresh();
                    }
                });
                builder.show();
            }
        }
    }
    
    protected void onChangeDisplaySizeRefresh()
    {
        // The binder's style is updated first so rows built during the rebuild use the new size.
        // The notify then forces existing rows to rebind.
        m_cExpenseViewBinder.setStyle(getStyle());
        initializeView();
        ((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
    }
    
    @Override
    public void onOptions()
    {
        super.onOptions();

        // When alternate context items exist, the options screen opens; otherwise the list's
        // context menu is shown instead.
        if ( m_arrayAlternateContextItems != null )
            startActivity(new Intent(this, ExpenseOptionsActivity.class));
        else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));        
    }    

    public void onAdd()
    {
        super.onAdd();

        // In tablet mode an id of 0 opens an empty editor in the right pane.
        if ( isTabletMode() )
        {
            showTabletEditRecord(0L);
        }
        else
        {
            // The first category of the current filter can preset the new record's category.
            String sFirstCategory = getFirstCategoryFilter();
            Intent intent = new Intent(this, ExpenseActivity.class);
            intent.setAction(Intent.ACTION_INSERT);
            // The wildcard "*" and "-" are not real categories, so they are never passed on.
            if ( sFirstCategory != null && 
                 !sFirstCategory.equalsIgnoreCase("*") && 
                 !sFirstCategory.equalsIgnoreCase("-") )
            {
                // See if we have a default category and only use the specified category if empty        
                String sDefaultCategory = App.getPrefStr("defaultCategoryExpense", "");
                // A configured default category takes priority, so the filter category is passed
                // only when that preference is empty.
                if ( sDefaultCategory == null || sDefaultCategory.length() == 0 )
                    intent.putExtra("extraCategory", sFirstCategory);
            }
            
            // Started for a result so onActivityResult requeries the list and shows the new row.
            startActivityForResult(intent, ACTIVITY_ADDRECORD);
        }
    }
    
    @Override
    protected void onChangeCategoryFilter(String sCategory)
    {
        super.onChangeCategoryFilter(sCategory);
        
        // The filter is stored under the key that loadCategoryFilter reads back on the next
        // launch.
        App.setPrefStr("expenseCategory", sCategory);
        // true rebuilds the cursor, because the category is part of the query and a requery would
        // keep the old one.
        refreshList(true);
    }
    
    //----------------------------------------------------------------------------------------------
    // ExpenseListActivity specific
    //
    
	protected Cursor buildCursor()
	{
        boolean bIgnoreContact = false;
        boolean bIgnoreSpecialCode = false;

        String sFilter = getFilter();
        String sCategory = getCategoryFilter();
        String sPrimarySort = App.getPrefStr("expensePrimarySort", "typeString");
        String sSecondarySort = App.getPrefStr("expenseSecondarySort", "autoid");
        String sPrimarySortDirection = App.getPrefStr("expensePrimarySortDirection", "ASC");
        
        // The group sort direction comes from m_lGroupBySortOrder: 0 gives ASC and any other value
        // gives DESC.
        String sSortDirection = "DESC";
        if ( m_lGroupBySortOrder == 0L )
            sSortDirection = "ASC";
        
        // specialCode is sorted in the opposite direction to the group key.
        String sSpecialCodeSortDirection = "ASC";
        if ( m_lGroupBySortOrder == 0L )
            sSpecialCodeSortDirection = "DESC";
        
        mSortStr = "";

        if ( sPrimarySort != null && sPrimarySort.length() > 0 ) 
        {
            if ( mSortStr.length() > 0 )
                mSortStr += ", ";

            if ( sPrimarySort.equals("datetime") )
            {
                // Undated rows (datetime 0) get Long.MAX_VALUE as their sort key, so they come
                // last in ascending order and first in descending order. A dated row keeps its own
                // value, because max() of that value with itself is the value.
                mSortStr += " max(datetime,ifnull(nullif(datetime,0),9223372036854775807)) "
                            + sPrimarySortDirection;
            }
            else
            {
                mSortStr += sPrimarySort;
                // Text columns use LOCALIZED collation so names sort by the device locale instead
                // of by raw code points.
                if ( sPrimarySort.equals("typeString") ||
                     sPrimarySort.equals("clxcategory") )
                {
                    mSortStr += " COLLATE LOCALIZED " + sPrimarySortDirection;                    
                }
                else
                    mSortStr += " " + sPrimarySortDirection;
            }
        }
        
        // The secondary sort gets a direction only for currency then amount. For example, currency
        // DESC gives "currency DESC, amount DESC"; in the other cases it has no direction, which
        // in SQLite means ascending.
        if ( sSecondarySort != null && sSecondarySort.length() > 0 )
        {
            if ( mSortStr.length() > 0 )
                mSortStr += ", ";

            mSortStr += sSecondarySort;
            if ( sSecondarySort.equals("typeString") )
                mSortStr += " COLLATE LOCALIZED";
            if ( sPrimarySort.equals("currency") && sSecondarySort.equals("amount"))
                mSortStr += " " + sPrimarySortDirection;
        }        
        
        // Example: grouping by location (1) with the default prefs gives "location COLLATE
        // LOCALIZED ASC, typeString COLLATE LOCALIZED ASC, autoid" when the group sort order is 0.
        if ( m_lGroupBy != 0L )
        {
            // The sort will determine the header. Make sure to add the group sort 
            // order first so the main sort (primary and secondary) are second. 
            switch ((int)m_lGroupBy)
            {
            case 2:
                // With every category shown, rows are sorted by specialCode first, and the query
                // is told to ignore the special code. With one category chosen, only the category
                // key is put in front.
                if ( sCategory == null || sCategory.equalsIgnoreCase("*") )
                {
                    bIgnoreSpecialCode = true;
                    mSortStr = "specialCode " + sSpecialCodeSortDirection + ", clxcategory COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
                }
                else
                    mSortStr = "clxcategory COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
                break;
            case 6:
                // Date grouping uses the same zero-date mapping as the primary date sort, so
                // undated rows form a single block at one end.
                mSortStr = "max(datetime,ifnull(nullif(datetime,0),9223372036854775807)) " + sSortDirection + ", " + mSortStr;
                break;
            // Contact grouping replaces the whole sort string with the contact name and tells the
            // query to ignore the contact.
            case 5:
                bIgnoreContact = true;
                mSortStr = "contacts.fullName COLLATE LOCALIZED " + sSortDirection;
                break;
            case 4:
                mSortStr = "currency COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
                break;
            case 1:
                mSortStr = "location COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
                break;
            case 3:
                mSortStr = "typeString COLLATE LOCALIZED " + sSortDirection + ", " + mSortStr;
                break;
            }
        }
        
        // A missing category filter is treated as the "*" wildcard for the query.
        if ( sCategory == null )
            sCategory = "*";
        
        boolean bShowPrivate = !m_bHidePrivate;
        
        // When private rows are masked and a search filter is active, private rows are left out of
        // the results instead of being shown with masked text.
        if ( m_bMaskPrivate && 
             sFilter != null &&
             sFilter.length() > 0 )
            bShowPrivate = false;
        
		Cursor cursor = null;
		if ( App.DB != null )
		{
		    cursor = App.DB.getExpenses(sFilter, sCategory, mSortStr, bShowPrivate, bIgnoreSpecialCode, bIgnoreContact);
		    m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}
		
		// A new cursor invalidates the cached header positions, so they are cleared here for every
		// caller.
		if ( m_cExpenseViewBinder != null )
		    m_cExpenseViewBinder.resetHeaders();
        
		// In tablet mode with nothing selected, the first non-private record becomes the one shown
		// in the right pane.
		if ( isTabletMode() && m_lViewRecordId <= 0 )
		{
		    m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
		}
		
		return cursor;
	}
	
    /**
     * Refresh the list, rebuilding the cursor when requested.
     */
    protected void refreshList(boolean bRecycleCursor)
    {
        ListAdapter la = getListAdapter();
        
        if ( la != null )
        {
            Cursor cursor = getCursor();
            if ( bRecycleCursor || cursor == null )
            {
                if ( cursor != null )
                    cursor.close();

                cursor = buildCursor();
                if ( cursor != null )
                    ((SimpleCursorAdapter)la).changeCursor(cursor);
            }
            else
                cursor.requery();

            // After any refresh, the tablet pane shows the viewed record again, since its data or
            // its id may have changed.
            if ( isTabletMode() )
                showTabletViewRecord(m_lViewRecordId);
        }
    }    
    
    @Override
    protected boolean isPrivate(int iPosition)
    {
        super.isPrivate(iPosition);
        
        Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();

        // A row counts as private when cursor column 5 holds 1. A missing cursor or an
        // out-of-range position gives false.
        return ( cursor != null && 
                 cursor.moveToPosition(iPosition) &&
                 cursor.getLong(5) == 1 );
    }
    
    /**
     * Each sort helper writes the preferences that buildCursor reads and then calls refreshList
     * with the caller's flag. Type sort changes only the primary key and leaves the stored
     * secondary key as it is.
     */
    protected void onSortType(boolean bRefreshList)
    {
        App.setPrefStr("expensePrimarySort", "typeString");
        refreshList(bRefreshList);
    }
    protected void onSortAmount(boolean bRefreshList)
    {
        // The amount sort is currency then amount, so amounts are compared only within the same
        // currency.
        App.setPrefStr("expensePrimarySort", "currency");
        App.setPrefStr("expenseSecondarySort", "amount");
        refreshList(bRefreshList);
    }
    protected void onSortDate(boolean bRefreshList)
    {
        App.setPrefStr("expensePrimarySort", "datetime");
        App.setPrefStr("expenseSecondarySort", "typeString");
        refreshList(bRefreshList);
    }
    protected void onSortCategory(boolean bRefreshList)
    {
        App.setPrefStr("expensePrimarySort", "clxcategory");
        App.setPrefStr("expenseSecondarySort", "typeString");
        refreshList(bRefreshList);    
    }

    protected long getFirstNonPrivateRecordId()
    {
        Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
        return getFirstNonPrivateRecordId(cursor);
    }
    
    /**
     * Walks from the first row while column 5 equals 1 and returns the id in column 0 of the first
     * row that is not private. For example, private flags 1, 1, 0 give the third row's id. Returns
     * 0 for an empty cursor or an all-private one. The cursor is left moved.
     */
    protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
        if ( cursor.moveToFirst() )
        {
            // Find the first non-private record
            while ( cursor.getInt(5) == 1 )
            {
                if ( !cursor.moveToNext() )
                    break;
            }
            
            if ( !cursor.isAfterLast() )
                return cursor.getLong(0);
        }
        
        return 0;
    }

    @Override
    protected void onGroupBy()
    {
        // The base class updates the group-by fields before this runs; they are then stored so
        // onCreate restores them.
        super.onGroupBy();
        
        App.setPrefLong("groupByExpenses", m_lGroupBy); 
        App.setPrefLong("groupByExpensesSortOrder", m_lGroupBySortOrder);

        // The default here is "startTimestamp", unlike the "typeString" default used elsewhere, so
        // with no stored sort none of the checks below match.
        String sPrimarySort = App.getPrefStr("expensePrimarySort", "startTimestamp");
        // Headers are cleared and the binder's group column updated before any refresh, so rows do
        // not bind with the old grouping.
        m_cExpenseViewBinder.resetHeaders();
        m_cExpenseViewBinder.updateGroupByColumn();

        // When the primary sort would duplicate the new group key, it is switched: category or
        // amount or date grouping falls back to type sort, and type grouping falls back to date
        // sort. These calls pass false; the final refreshList(true) applies the change.
        if ( sPrimarySort.equalsIgnoreCase("clxcategory") && m_lGroupBy == 2L )
            onSortType(false);
        else if ( ( sPrimarySort.equalsIgnoreCase("typeString") || 
                    sPrimarySort.equalsIgnoreCase("type") ) && 
                  m_lGroupBy == 3L )
        {
            onSortDate(false);
        }
        else if ( sPrimarySort.equalsIgnoreCase("currency") && m_lGroupBy == 4L )
        {
           onSortType(false);
        }
        else if ( ( sPrimarySort.equalsIgnoreCase("datetime") ) && m_lGroupBy == 6L )
        {
           onSortType(false);
        }
        
        // Rebuilt so the sort matching the new group key is removed from the choices.
        getSortByOptions(true);
        refreshList(true);
    }
    
    @Override
    protected GenericOption[] getGroupByOptions()
    {
        // Built once and cached. The ids here are the m_lGroupBy values used by buildCursor,
        // updateGroupByColumn and onGroupBy.
        if ( m_cGroupBy == null )
        {
            ArrayList<GenericOption> list = new ArrayList<GenericOption>();

            list.add(new GenericOption(0L, getString(R.string.None)));
            list.add(new GenericOption(1L, getString(R.string.Location)));
            list.add(new GenericOption(2L, getString(R.string.Category)));
            list.add(new GenericOption(3L, getString(R.string.ExpenseType)));
            list.add(new GenericOption(4L, getString(R.string.Amount)));
            list.add(new GenericOption(5L, getString(R.string.contacts)));
            list.add(new GenericOption(6L, getString(R.string.Date)));

            m_cGroupBy = list.toArray(new GenericOption[list.size()]);
        }

        return m_cGroupBy;
    }

    @Override
    protected GenericOption[] getSortByOptions(boolean bForceRebuild)
    {
        // Rebuilt when empty or forced. The sort that matches the current group key is left out:
        // type for group 3, amount for group 4 and date for group 6.
        if ( m_cSortByOpts == null || bForceRebuild )
        {
            ArrayList<GenericOption> list = new ArrayList<GenericOption>();
            
            if ( m_lGroupBy != 3L )
                list.add(new GenericOption("typeString", getString(R.string.sort_by_type)));
            if ( m_lGroupBy != 4L )
                list.add(new GenericOption("currency", getString(R.string.sort_by_amount)));
            if ( m_lGroupBy != 6L )
                list.add(new GenericOption("datetime", getString(R.string.sort_by_date)));

            m_cSortByOpts = list.toArray(new GenericOption[list.size()]);
            
            // A negative selection is restored from the stored primary sort. If that lookup is
            // still negative, the first entry is used.
            if ( m_iSelectedSortByOptionsIndex < 0 )
                m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr(getContext(), "expensePrimarySort"));
            if ( m_iSelectedSortByOptionsIndex < 0 )
                m_iSelectedSortByOptionsIndex = 0;
        }
 
        return m_cSortByOpts;
    }
    
    /**
     * Pulling the query and ListView setup in to one "method."
     */
    protected void setupCursorAndListView()
    {
        try
        {
            Cursor cursor = null;
            if ( App.DB != null )
            {
                cursor = buildCursor();
                
                // When no tablet pane activity exists yet, the pane is filled with the record
                // chosen by buildCursor.
                if ( isTabletMode() && m_cTabletActivity == null )
                    showTabletViewRecord(m_lViewRecordId);
            }
    
            // Create an array to specify the fields we want to display in the list
            String[] arrayFromColumns = new String[] { "clxcategory",
                                                       "multiCategory", 
                                                       "typeString", 
                                                       "datetime", 
                                                       "vendor", 
                                                       "amount", 
                                                       "clxcategory",
                                                       "_id",
                                                       "_id" };
    
            // and an array of the fields we want to bind those fields to
            int[] arrayToIdColumns = new int[] { R.id.expense_section_header,
                                                 R.id.CategoryLineViewCategory, 
                                                 R.id.expense_type, 
                                                 R.id.expense_date, 
                                                 R.id.expense_vendor, 
                                                 R.id.expense_amount, 
                                                 R.id.LinearLayoutHeaderMain,
                                                 R.id.checkBoxSelected,
                                                 R.id.expense_section_header_count };
    
            // Now create simple cursor adapter and set it to display
            int iStyle = getStyle();
            // Row layout for every list item; newView and bindView in the adapter add styling and
            // a position tag.
            SimpleCursorAdapter cursorAdapter = new ExpenseCursorAdapter(this, R.layout.expense_row, cursor, arrayFromColumns, arrayToIdColumns);
            // A new binder is created on each call, so its header cache and group column start
            // fresh.
            m_cExpenseViewBinder = new ExpenseViewBinder(iStyle);
            cursorAdapter.setViewBinder(m_cExpenseViewBinder);
            // Lets the adapter's filter call runQuery when the filter text changes.
            cursorAdapter.setFilterQueryProvider(this);
            setListAdapter(cursorAdapter);
            // Typing on the list starts a local search.
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
            
            setupRightLeftSwipeListener();
            
            if ( App.DB != null )
                m_hashCategoryInfo = App.DB.getCategoryListMap();
        }
        catch (Exception ex)
        {Log.e(TAG, "setupCursorAndListView", ex);}
    }
    
    /**
     * Splits the category list stored in cursor column 2 of the given row. Returns null when there
     * is no cursor or no such row.
     */
    protected String[] getCategories(int iPosition)
    {
        Cursor cursor = getCursor();
        if ( cursor != null && cursor.moveToPosition(iPosition) )
            return Categories.categoriesToArray(cursor.getString(2));        
        return null;
    }
    
    /**
     * Replaces the row's categories. multiCategory gets the normalized list, clxcategory gets its
     * first entry, and modifiedHH gets the current time. The list is then requeried and the change
     * reported with record type 6.
     */
    protected void onChangeRecordCategories(int iPosition, String[] arrayCategories)
    {
        Cursor cursor = getCursor();
        ContentValues args = new ContentValues();
        String sCategories = Categories.arrayToCategories(arrayCategories);
        
        if ( cursor != null && cursor.moveToPosition(iPosition) )
        {
            long lRecordID = cursor.getLong(0);
            args.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
            args.put("clxcategory", Categories.getFirstCategory(sCategories));
            args.put("modifiedHH", System.currentTimeMillis());
            App.DB.updateExpense(lRecordID, args);
            refreshList(false);            
            onUserChangedRecord(6, lRecordID);
        }
    }    

    @Override
    protected void onCategoryAdd(String sCategory)
    {
        // In multi-select mode the category goes to every selected record; otherwise only the row
        // whose category strip was tapped gets it.
        if ( isMultiSelectMode() )
            onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
        else
        {
            Cursor cursor = getCursor();
            ContentValues args = new ContentValues();
            
            if ( cursor != null )
            {
                // Requeried first so m_iCategoryClickedPosition refers to current data before the
                // row's categories are read.
                cursor.requery();
                if ( cursor.moveToPosition(m_iCategoryClickedPosition) )
                {
                    long lRecordID = cursor.getLong(0);
                    String sCurrentCategories = cursor.getString(2);
                    // The category is appended to the normalized current list and the result is
                    // normalized again, and that final list is stored.
                    String sNewCategory = Categories.getNormalizedCategoryList(Categories.getNormalizedCategoryList(sCurrentCategories) + sCategory);
                    args.put("multiCategory", sNewCategory);
                    args.put("clxcategory", Categories.getFirstCategory(sNewCategory));
                    // Adding a private category marks the record private. This path never clears
                    // the flag.
                    if ( isCategoryPrivate(sCategory) )
                        args.put("private", 1L);
                    args.put("modifiedHH", System.currentTimeMillis());
                    App.DB.updateExpense(lRecordID, args);
                    refreshList(false);            
                    onUserChangedRecord(6, lRecordID);
                }
            }
        }
    }

    /**
     * Returns the first id from the ';'-separated list in cursor column 14, so "42;17" gives 42.
     * An empty entry or a missing row gives 0.
     */
    protected long getContactID(int iPosition)
    {
        String sContactID = null;
        Cursor cursor = getCursor();

        if ( cursor.moveToPosition(iPosition) )
            sContactID = CL_Tables.getFirstEntryInList(cursor.getString(14), ";");
        if ( sContactID != null && sContactID.length() > 0 )
            return Long.parseLong(sContactID);
        else
            return 0;
    }

    /**
     * Opens a map for the address in cursor column 12. Rows without an address are ignored.
     */
    protected void onSwipeMap(int iPosition)
    {
        String sAddress = null;
        
        Cursor cursor = getCursor();
        if ( cursor != null && cursor.moveToPosition(iPosition) )
            sAddress = cursor.getString(12);
        
        if ( sAddress != null && sAddress.length() > 0 )
            launchMap(sAddress);
    }

    /**
     * Returns the title for the context menu: the text in cursor column 13, shown as "*****" when
     * masking applies to a private row. It returns an empty string when no row is selected.
     */
    @Override
    protected String getContextMenuSelectionName()
    {
        Cursor cursor = getCursor();
        
        if ( m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(m_iContextRecordPosition) )
        {
            String sCalls = cursor.getString(13);
            if ( m_bMaskPrivate && cursor.getInt(5) == 1 )
                sCalls = "*****";

            return sCalls;
        }
        else
            return "";
    }
    
    @Override
    protected boolean showSearchOnLaunch()
    {
        // The search bar opens on launch if the base class asks for it or if the
        // launchInSearchExpense preference is 1.
        boolean bShowSearchOnLaunch = super.showSearchOnLaunch();
        if ( bShowSearchOnLaunch == false )
            bShowSearchOnLaunch = App.getPrefLong("launchInSearchExpense", 0L) == 1;
        return bShowSearchOnLaunch;
    }
    
    //----------------------------------------------------------------------------------------------
    // Text-To-Speech
    //
    
    protected ArrayList<String> getTTSForList(int firstVisibleItem, int visibleItemCount)
    {
        if ( App.DB == null )
            return null;
        
        ArrayList<String> ttsList = new ArrayList<String>();
        HashMap<Long, String> hashExpenseTypes = App.DB.getExpenseTypeNameMap();
        
        Cursor cursor = buildCursor();
        if ( cursor != null )
        {
            boolean success = cursor.moveToPosition(firstVisibleItem);
            int count = 0;
            while ( success && count < visibleItemCount )
            {
                // Columns read: 13 is the name, 6 the amount, 11 the currency id and 9 the type
                // id, matching the other readers in this class.
                String name = cursor.getString(13);
                long amount = cursor.getLong(6);
                long currency = cursor.getLong(11);
                long type = cursor.getLong(9);
                
                ttsList.add(getTTSForEntry(getContext(), name, amount, currency, type, m_hashCurrencyInfo, hashExpenseTypes));
                
                success = cursor.moveToNext();
                count++;
            }
            cursor.close();
        }
        
        return ttsList;
    }   
    
    /**
     * Builds the phrase for one expense. An empty name falls back to the type name, and a non-zero
     * amount is appended after a comma. For example, an empty name, type "Taxi" and amount 1250
     * with no currency info give "Taxi, 1250". With currency info, the amount is formatted using
     * that currency's symbol and digits.
     */
    public final static String getTTSForEntry(Context context, String name, long amount, long currency, long type, HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> hashCurrencyInfo, HashMap<Long, String> hashExpenseTypes)
    { 
        String typeName = "";
        if ( name == null )
            name = "";

        // A type id missing from the map gives an empty type name.
        if ( hashExpenseTypes != null )
        {
            typeName = hashExpenseTypes.get(type);
            if ( typeName == null )
                typeName = "";
        }
        else
            typeName = null;

        if ( name.length() == 0 )
            name = typeName;
        
        // A zero amount is left out, so the phrase is just the name.
        if ( amount != 0 )
        {
            if ( name.length() > 0 )
                name += ", ";
            
            ClSqlDatabase.ExpenseCurrencyInfo currencyInfo = null;
            if ( hashCurrencyInfo != null )
                currencyInfo = hashCurrencyInfo.get(currency);
            
            if ( currencyInfo != null )
                name += Expenses.getFormattedCurrency(currencyInfo.Symbol, currencyInfo.Digits, amount);
            else
                name += Long.toString(amount);
        }

        return name;
    }
    
    @Override
    protected void loadCategoryFilter()
    {
        // Reads the stored filter. Any name that means all categories is normalized to the "*"
        // wildcard used by buildCursor and onAdd.
        m_sCategoryFilter = App.getPrefStr("expenseCategory", "*");
        if ( isCategoryNameAllCategories(m_sCategoryFilter) )
           m_sCategoryFilter = "*";
    }

    /**
     * Returns the text in cursor column 7 of the expense row with the given id, or null when there
     * is no database or no row.
     */
    protected String getNote(long lContactID) 
    {
        String sNote = null;
        Cursor cursor = null;
        
        if ( App.DB != null )
            cursor = App.DB.getExpense(lContactID);
        if ( cursor != null )
        {
               if ( cursor.moveToFirst() )
                    sNote = cursor.getString(7);
            cursor.close();
        }

        return sNote;
    }    
    
    @Override
    protected void createTabletModeActivities()
    {
        // Pane instances that the tablet helpers show for viewing and editing.
        m_cViewActivity = new ExpenseViewActivity();
        m_cEditActivity = new ExpenseActivity();
        
        updateTabletModeActivities();
    }

    public static Intent getLaunchIntent(Context context)
    {
        return new Intent(context, ExpensesListActivity.class);
    }
    
    @Override
    protected GenericOption[] getMultiSelectMenuOptions()
    {
        // Menu ids: 1 deletes, 2 adds a category and 3 sets the category. onMultiSelectAddCategory
        // passes true to the database only for option 3.
        ArrayList<GenericOption> list = new ArrayList<GenericOption>();

        list.add(new GenericOption(1L, getString(R.string.Delete),         R.drawable.menu_delete));
        list.add(new GenericOption(2L, getString(R.string.AddCategory),    R.drawable.menu_category));
        list.add(new GenericOption(3L, getString(R.string.set_category),   R.drawable.menu_category));
        
        if ( list.size() > 0 )
            return list.toArray(new GenericOption[list.size()]);
        else
            return null;
    }
    
    /**
     * Adds or sets a category on each selected record, committing in batches of 20. For example,
     * 45 records give transactions of 20, 20 and 5. Multi-select mode is then turned off and the
     * list refreshed.
     */
    @Override
    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arrayRecordIDs, final int iOption)
    {
        if ( App.DB == null )
            return;

        Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");

        ArrayList<Long> arrayLongs = arrayObjectToLong(arrayRecordIDs);
        
        int iCounter = 0;
        int iCommitCount = 20;
        App.DB.beginTransaction("ExpensesListActivity.onMultiSelectAddCategory()");
        for ( long lRecordID : arrayLongs )
        {
            // Ends the open transaction and starts a new one after each 20 updates, so no single
            // transaction covers the whole selection.
            if ( iCounter >= iCommitCount )
            {
                App.DB.endTransaction();
                App.DB.beginTransaction("ExpensesListActivity.onMultiSelectAddCategory()");
                iCounter = 0;
            }
            iCounter++;

            App.DB.addCategoryToExpense(sCategory, lRecordID, iOption == 3, isCategoryPrivate(sCategory));

        }
        // Commits the last, possibly partial, batch; with no records it closes the empty
        // transaction opened above.
        App.DB.endTransaction();
        
        enableMultiSelectMode(false);
        refreshList();
    }
    
    /**
     * Deletes each selected record with no further prompt per record, then leaves multi-select
     * mode and refreshes.
     */
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayRecordIDs)
    {
        if ( App.DB == null )
            return;
        
        Log.d(TAG, "onMultiSelectDeleteConfirmed()");

        ArrayList<Long> arrayLongs = arrayObjectToLong(arrayRecordIDs);
        
        for ( long lRecordID : arrayLongs )
        {
            App.deleteExpense(getContext(), lRecordID);
        }
        
        enableMultiSelectMode(false);
        refreshList();
    }
    
    @Override
    protected boolean setSortOrderOption(String sSortDirection)
    {
        // The direction is stored and the cursor rebuilt only when the base class accepts the
        // value.
        boolean bResult = super.setSortOrderOption(sSortDirection);
        
        if ( bResult )
        {
            App.setPrefStr("expensePrimarySortDirection", sSortDirection);
            refreshList(true);
        }
        
        return bResult;
    }
    
    @Override
    protected void onSortBy(String sType, long lValue)
    {
        // Nothing happens when the chosen sort already matches the stored primary sort. Otherwise
        // the matching helper stores the new keys; unknown types are ignored.
        String sCurrentSort = App.getPrefStr("expensePrimarySort", "typeString");
        if ( !sType.equals(sCurrentSort) )
        {
            // Now do the actual sort
            if ( sType.equals("typeString") )
                onSortType(false);
            else if ( sType.equals("datetime") )
                onSortDate(false);
            else if ( sType.equals("clxcategory") )
                onSortCategory(false);
            else if ( sType.equals("currency") )
                onSortAmount(false);
        }
    }
    
    /**
     * Exports the expenses in the current category filter on a background task.
     */
    protected void exportExpenses()
    {
        Log.d(TAG, "exportExpenses()");
        new ExportExpenseTask(this, getCategoryFilter()).execute(); 
    }
    
    /**
     * 6 is the record type value used throughout this class.
     */
    @Override
    protected int getVoiceCommandAppID() { return 6; }
    
    @Override
    protected int getMenuId()
    {
        return R.menu.mainmenu;
    }

    @Override
    protected int getViewLayoutId()
    {
        return R.layout.expense_view;
    }
    
    @Override
    protected int getRecordType()
    {
        return 6;
    }
    
    /**
     * Adapter that applies the screen's text styles and colors to each new row. It also tags bound
     * rows with their cursor position.
     */
    class ExpenseCursorAdapter extends SimpleCursorAdapter
    {
        protected DisplayMetrics m_dm = null;
        
        public ExpenseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
            
            // Screen density is kept to turn the 2dp margin below into pixels.
            m_dm = App.getDisplayMetrics(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Styles are applied when a row view is created rather than on every bind, since
            // recycled rows keep them.
            View view = super.newView(context, cursor, parent);
            
            TextView txtView = (TextView)view.findViewById(R.id.expense_section_header);
            txtView.setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyle());            
            txtView = (TextView)view.findViewById(R.id.expense_section_header_count);
            txtView.setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyle());            
            txtView = (TextView)view.findViewById(R.id.expense_type);
            txtView.setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyle());            
            txtView = (TextView)view.findViewById(R.id.expense_amount);
            txtView.setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyle());            
            txtView = (TextView)view.findViewById(R.id.expense_date);
            txtView.setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyleSmall());            
            txtView = (TextView)view.findViewById(R.id.expense_vendor);
            txtView.setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyleSmall());            

            // Applies the app's font settings to every view in the row.
            updateAllFonts((ViewGroup)view);
            
            // Since this is a multi-line row, set the rectangle surface and 
            // text view to match the total ListRow height.
            View CategoryViewLine = view.findViewById(R.id.CategoryLineViewCategory);

            View linearLayout = view.findViewById(R.id.LinearLayoutLines);
            // Measured with UNSPECIFIED specs so the result is the content's natural height,
            // independent of the parent.
            linearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // This height sets the clickable category area, and on older interfaces the category
            // strip too, so both span every text line of the row.
            int iTextViewHeight = linearLayout.getMeasuredHeight();
            
            // If we haven't been talked with OnMeasure() yet, then there is no layout height and return 0
            if ( iTextViewHeight > 0 )
            {
                // Set the clickable view the same size as the line view.
                View lines = view.findViewById(R.id.ViewCategoryClickable);
                ViewGroup.LayoutParams param = lines.getLayoutParams();
                param.height = iTextViewHeight;
                
                if ( App.useInterfaceV4OrHigher(ExpensesListActivity.this.getContext()) )
                {
                    ViewGroup.LayoutParams paramCat = CategoryViewLine.getLayoutParams();
                    RelativeLayout.LayoutParams paramRel = (RelativeLayout.LayoutParams)paramCat;
                    // On the version 4 interface the strip keeps its own height and only gets a
                    // left margin of 2dp, for example 4 pixels at density 2.0.
                    paramRel.leftMargin = (int)(2.0f * m_dm.density);
                }
                else
                {
                    ViewGroup.LayoutParams paramCat = CategoryViewLine.getLayoutParams();
                    paramCat.height = iTextViewHeight;
                }
            }
            
            int iColor;
            // The second-line color for vendor and date depends on whether the white theme is
            // active.
            if ( ExpensesListActivity.this.m_iThemeID == R.style.CLTheme_White )
                iColor = getResources().getColor(R.color.list_second_line_themewhite);
            else
                iColor = getResources().getColor(R.color.list_second_line_themeblack);    

            txtView = (TextView)view.findViewById(R.id.expense_vendor);
            txtView.setTextColor(iColor);
            txtView = (TextView)view.findViewById(R.id.expense_date);
            txtView.setTextColor(iColor);
            
            return view;
        }
        
        /**
         * The row is tagged with its cursor position so handlers can find the record behind the
         * view.
         */
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);
                    
            view.setTag(cursor.getPosition());
        }
    }

    /**
     * Fills each row view from the cursor. It decides which rows start a group and so show a
     * header, caching the first position and row count of each group. It also masks private values
     * and formats dates, amounts and category colors.
     */
    class ExpenseViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        private ClxSimpleDateFormat mDueDateFormat = null;
        private int mSectionsCol = 0;
        protected int m_iStyle = 0;
        protected int m_iStyleSmall = 0;
        /**
         * Cursor column that holds the group key, or -1 when not grouping; set by
         * updateGroupByColumn.
         */
        private int m_iGroupByColumn = -1;
        protected View.OnClickListener m_cCategoryViewClick = null;
        boolean m_bShowCount = true;
        /**
         * Maps an upper-cased group key to the position of its first row, so each group's
         * boundaries are worked out once per cursor. Clearing this map forces a recount.
         */
        public Hashtable<String, Integer>     m_hashHeaders = new Hashtable<String, Integer>();
        /**
         * Row count per upper-cased group key, filled alongside m_hashHeaders.
         */
        public Hashtable<String, Integer>     m_hashHeaderCounts = new Hashtable<String, Integer>();

        ExpenseViewBinder(int iStyle)
        {
            mDueDateFormat = ClxSimpleDateFormat.getDateFormat(ExpensesListActivity.this);
            resetHeaders();
            setStyle(iStyle);
            updateGroupByColumn();
            m_cCategoryViewClick = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The tag is the row position set in setViewValue, so the dialog edits the
                    // tapped row's categories.
                    showCategoryAddEditDeleteDialog((Integer)v.getTag());
                }
            };
            
            m_bShowCount = App.getPrefBool("showGroupRecordCount");
        }
        
        public void setStyle(int iStyle)
        {
            m_iStyle = iStyle;
            
            // The small style defaults to the business theme and is replaced for the two display
            // sizes handled below.
            m_iStyleSmall = R.style.BusinessTheme_Small;
            
            switch(ExpensesListActivity.this.m_iDisplaySizeID)
            {
            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                m_iStyleSmall = R.style.DelightfulTheme_Small;
                break;
            case DisplaySize.DISPLAYSIZE_TYPEA:
                m_iStyleSmall = R.style.TypeATheme_Small;
                break;
            }
        }
                
        /**
         * Handles every view in the row and always returns true, so the adapter's default binding
         * never runs. Views not matched by id or column get the column's text, masked for private
         * rows.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            // Header background color: the groupby_header resource, replaced on the version 4
            // interface by the app's group-by color.
            int textcolor = ExpensesListActivity.this.getContext().getResources().getColor(R.color.groupby_header);
            
            // Determine the private flag and change the display name if we are masking private items.
            int iPrivate = cursor.getLong(5) == 1 ? 1 : 0;
            
            if ( App.useInterfaceV4OrHigher(getContext()) )
                textcolor = App.Colors.ColorGroupByBackground;
            
            TextView tv = null;
            if ( view instanceof TextView )
                tv = (TextView)view;
            
            boolean bReturn = false;
            
            // The selection checkbox is shown only in multi-select mode and is checked from the
            // row's selection state.
            if ( view.getId() == R.id.checkBoxSelected )
            {
                CheckBox checkBox = (CheckBox)view;
                
                if ( isMultiSelectMode() )
                {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(isListItemSelected(cursor.getPosition()));
                }
                else
                    checkBox.setVisibility(View.GONE);
                
                bReturn = true;
            }
            
            // These three views form the group header. They are shown only on the first row of a
            // group and hidden on every other row.
            if ( view.getId() == R.id.expense_section_header ||
                 view.getId() == R.id.LinearLayoutHeaderMain ||
                 view.getId() == R.id.expense_section_header_count )
            {
                String sTypeString = null;
                Integer positionFirst = null;
                Integer iCount = null;
                int iCurrentPosition = -1;
                
                if ( m_iGroupByColumn >= 0 )
                {
                    sTypeString = getGroupBy(cursor);
                    
                    // Read in or determine the header and total length array
                    positionFirst = m_hashHeaders.get(sTypeString.toUpperCase());
                    iCount = m_hashHeaderCounts.get(sTypeString.toUpperCase());
                    
                    iCurrentPosition = cursor.getPosition();
                    
                    // On a cache miss the scan walks backwards until the key changes, which gives
                    // the group's first position, then forwards from this row to finish the count.
                    // Example: rows 0 to 2 are "Food" and rows 3 and 4 are "Hotel"; binding row 4
                    // finds row 2 differs, so the first position is 3 and the count is 2.
                    if ( positionFirst == null )
                    {            
                        iCount = 1; // Add ourself
                        while ( cursor.moveToPrevious() )
                        {
                            if ( !getGroupBy(cursor).equalsIgnoreCase(sTypeString) )
                            {
                                // The previous record is in another group, so the group starts right after it
                                positionFirst = cursor.getPosition() + 1; 
                                break;
                            }
                            else
                                iCount++;
                        }
                        
                        // If positionFirst was never set then we are the first entry in the entire list.
                        if ( positionFirst == null )
                            positionFirst = 0;
                        
                        // Move back to our current record and move forward counting identical GroupBy headers
                        cursor.moveToPosition(iCurrentPosition);
                        // The forward scan needs the cursor back on the current row, because the
                        // backward scan left it elsewhere.
                        while ( cursor.moveToNext() )
                        {
                            if ( getGroupBy(cursor).equalsIgnoreCase(sTypeString) )
                                iCount++;
                            else
                                break;
                        }
                        
                        // Make sure to set the cursor back to this header record when done
                        cursor.moveToPosition(iCurrentPosition);
                        
                        m_hashHeaders.put(sTypeString.toUpperCase(), positionFirst);
                        m_hashHeaderCounts.put(sTypeString.toUpperCase(), iCount);
                    }
                    
                    // Only the group's first row shows the header, with the group's label and
                    // count.
                    if ( positionFirst != null && iCurrentPosition == positionFirst )
                    {
                        int headerbackgroundcolor = textcolor;
                        
                        // Category groups take their header color from the category itself. The
                        // no-category name is cleared so it gets the default color and the
                        // no-category label.
                        if ( m_lGroupBy == 2L )
                        {
                            sTypeString = cursor.getString(m_iGroupByColumn);
                            if ( sTypeString != null && sTypeString.equalsIgnoreCase(m_sNoCategoryName) )
                                sTypeString = "";
                            
                            textcolor = getCategoryColor(sTypeString);
                            headerbackgroundcolor = Categories.borderColor(textcolor);
                        }
                        
                        // An empty key shows a placeholder label chosen by the group column: no
                        // category, no location, no contacts, or None.
                        if ( sTypeString == null || sTypeString.length() == 0 )
                        {
                            if ( m_iGroupByColumn == 1 )
                                sTypeString = getString(R.string.no_category);
                            else if ( m_iGroupByColumn == 12 )
                                sTypeString = getString(R.string.no_location);
                            else if ( m_iGroupByColumn == Expenses.Fields.COL_JOINED_FULLNAME )
                                sTypeString = getString(R.string.no_contacts);
                            else // Fall back to None
                                sTypeString = getString(R.string.None);
                        }
                        
                        view.setVisibility(View.VISIBLE);
                        if ( tv != null )
                        {
                            // White text on dark header colors and black text on light ones.
                            if ( Categories.isColorDark(textcolor) )
                                tv.setTextColor(0xFFFFFFFF);
                            else
                                tv.setTextColor(0xFF000000);
                            
                            if ( view.getId() == R.id.expense_section_header_count )
                            {
                                if ( m_bShowCount )
                                {
                                    // The count text uses the singular string for one row;
                                    // otherwise the count replaces %1, for example "%1 records"
                                    // with 5 rows becomes "5 records".
                                    if ( iCount == 1 )
                                        tv.setText(ExpensesListActivity.this.getContext().getString(R.string.groupby_record_count_1));
                                    else
                                        tv.setText(ExpensesListActivity.this.getContext().getString(R.string.groupby_record_count).replace("%1", iCount.toString()));
                                }
                                else
                                    tv.setText("");
                            }
                            else
                                tv.setText(sTypeString);
                            
                            // Text views take the header color directly; the layout view behind
                            // them uses the background color, which for category groups is the
                            // category's border color.
                            tv.setBackgroundColor(textcolor);
                        }
                        else
                            view.setBackgroundColor(headerbackgroundcolor);
                    }
                    else
                        view.setVisibility(View.GONE);
                }
                else
                    view.setVisibility(View.GONE);

                bReturn = true;
            }
            
            if ( mSectionsCol == 17 )
            {
                if ( columnIndex == 17 )
                    columnIndex = 13;
                else if ( columnIndex == 13 )
                    columnIndex = 12;
            }

            // Column 8 holds the date in milliseconds. A value of 0 or less shows as blank, and a
            // formatted date is replaced with "*****" for private rows while masking is on.
            if ( !bReturn && columnIndex == 8 )
            {
                try
                {
                    long lDate = cursor.getLong(8);
    
                    if ( lDate > 0 )
                    {
                        String sDate = mDueDateFormat.format(new Date(lDate));            
                        if ( iPrivate == 1 && m_bMaskPrivate && sDate != null && sDate.length() > 0 )
                            sDate = "*****";         
                        tv.setText(sDate);
                    }
                    else
                        tv.setText("");
                }
                catch(Exception ex)
                {
                    // A failed format shows "err" in the row instead of stopping the bind.
                    Log.e(TAG, "Expense Date failed", ex);
                    if ( tv != null )
                        tv.setText("err");
                }
                bReturn = true;
            }
            else if ( !bReturn && columnIndex == 6 )
            {
                // The amount in column 6 is formatted with the symbol and digits of the currency
                // in column 11. An unknown currency shows the raw number.
                long lCurrency = cursor.getLong(11);
                long lAmount = cursor.getLong(6);
                String sAmount;
                
                ClSqlDatabase.ExpenseCurrencyInfo currencyInfo = m_hashCurrencyInfo.get(lCurrency);
                if ( currencyInfo != null )
                    sAmount = Expenses.getFormattedCurrency(currencyInfo.Symbol, currencyInfo.Digits, lAmount);
                else
                    sAmount = Long.toString(lAmount);
                
                tv.setText(sAmount);
                bReturn = true;
            }
            else if ( !bReturn && view.getId() == R.id.CategoryLineViewCategory )
            {
                // One color is drawn per category of the row. A row with no categories gets the
                // color returned for the empty name.
                CategoryLineView catView = (CategoryLineView)view;
                String sCategory = cursor.getString(columnIndex);
                String[] arrayCategories = Categories.categoriesToArray(sCategory);
                
                catView.clearColors();
                if ( arrayCategories != null && arrayCategories.length > 0 )
                {
                    for ( String category : arrayCategories )
                        catView.addColor(getCategoryColor(category));
                }
                else
                    catView.addColor(getCategoryColor(""));
                
                // Set the clickable button
                // The parent is a LinearLayout, the parents parent is a the ListRow. We need
                // to find the clickable button within the ListRow.
                View clickView = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
                clickView.setOnClickListener(m_cCategoryViewClick);
                clickView.setTag(cursor.getPosition());
                
                bReturn = true;
            }
            
            if ( bReturn == false )
            {
                if ( tv != null )
                {
                    // Default text path for columns without special handling; private rows show
                    // "*****" while masking is on.
                    String sValue = cursor.getString(columnIndex);
                    if ( iPrivate == 1 && m_bMaskPrivate )
                        sValue = "*****";
                    tv.setText(sValue);
                }
            }            
            return true;
        }

        /**
         * Clears only the first-position map; counts are rewritten whenever a group is scanned
         * again.
         */
        public void resetHeaders()
        {
            if ( m_hashHeaders != null )
                m_hashHeaders.clear();
        }
        
        /**
         * Maps the group-by id to the cursor column holding its key: category 1, location 12, type
         * 17, currency 11, contact name the joined column, and date 8. Any other id disables
         * grouping.
         */
        public void updateGroupByColumn()
        {
            if ( ExpensesListActivity.this.m_lGroupBy == 2L )
                m_iGroupByColumn = 1;
            else if ( ExpensesListActivity.this.m_lGroupBy == 1L )
                m_iGroupByColumn = 12;
            else if ( ExpensesListActivity.this.m_lGroupBy == 3L )
                m_iGroupByColumn = 17;
            else if ( ExpensesListActivity.this.m_lGroupBy == 4L )
                m_iGroupByColumn = 11;
            else if ( ExpensesListActivity.this.m_lGroupBy == 5L )
                m_iGroupByColumn = Expenses.Fields.COL_JOINED_FULLNAME;
            else if ( ExpensesListActivity.this.m_lGroupBy == 6L )
                m_iGroupByColumn = 8;
            else
                m_iGroupByColumn = -1;
        }
        
        /**
         * Returns the text that decides group membership. Currency groups use the currency symbol.
         * Date groups use the short date format, so two expenses on the same day at different
         * times share a header. Empty values become the placeholder labels also shown in the
         * header.
         */
        protected String getGroupBy(Cursor cursor)
        {
            String sGroupBy = null;
            ClxSimpleDateFormat fmtShortDate = ClxSimpleDateFormat.getDateFormat(getContext());
            
            if ( ExpensesListActivity.this.m_lGroupBy == 4L )
            {
                int iCurrency = cursor.getInt(m_iGroupByColumn);
                // The currency id is read as an int and widened to long to match the map's keys.
                ClSqlDatabase.ExpenseCurrencyInfo currencyInfo = m_hashCurrencyInfo.get((long)iCurrency);
                if ( currencyInfo != null )
                    sGroupBy = currencyInfo.Symbol;
            }
            else if ( ExpensesListActivity.this.m_lGroupBy == 6L )
            {
                long lDate = cursor.getLong(m_iGroupByColumn);
                
                // A date of 0 groups under the no-date label instead of a formatted date.
                if ( lDate != 0 )
                    sGroupBy = fmtShortDate.format(lDate);
                else
                    sGroupBy = getString(R.string.no_date);
            }
            else
                sGroupBy = cursor.getString(m_iGroupByColumn);
            
            if ( sGroupBy == null || sGroupBy.length() == 0 )
            {
                if ( m_iGroupByColumn == 1 )
                    sGroupBy = getString(R.string.no_category);
                else if ( m_iGroupByColumn == 12 )
                    sGroupBy = getString(R.string.no_location);
                else if ( m_iGroupByColumn == Expenses.Fields.COL_JOINED_FULLNAME )
                    sGroupBy = getString(R.string.no_contacts);
                else // Fall back to None
                    sGroupBy = getString(R.string.None);
            }
            
            return sGroupBy;
        }
        
        protected int getCategoryColor(String sCategory)
        {
            return ExpensesListActivity.this.getCategoryColor(sCategory);
        }
    }
    
    /**
     * Exports the expenses in the given category filter off the main thread. The activity is held
     * through a WeakReference, and the nested class is static, so the running task does not keep
     * the activity alive.
     */
    public static class ExportExpenseTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<BaseActivity>     m_cActivity = null;
        private String                          m_sCategoryFilter = null;
                
        public ExportExpenseTask(BaseActivity activity, String sCategoryFilter)
        {
            m_cActivity = new WeakReference<BaseActivity>(activity);
            m_sCategoryFilter = sCategoryFilter;
        }
        
        protected void onPreExecute()
        {
            Log.d(TAG, "ExportExpenseTask.onPreExecute()");
            
            super.onPreExecute();

            try
            {
                final BaseActivity exportingActivity = m_cActivity.get();
                // The progress indicator is shown only if the activity still exists.
                if ( exportingActivity != null )
                    exportingActivity.showProgress(true);
    
                Toast.makeText(exportingActivity, R.string.exporting_progress, Toast.LENGTH_SHORT).show();
            }
            catch(Exception ex)
            {Log.e(TAG, "ExportExpenseTask.onPreExecute()", ex);}
        }
        
        protected Void doInBackground(Void... arg)
        {            
            Log.d(TAG, "ExportExpenseTask.doInBackground() START");
            
            try
            {
                // Exports with the category filter captured when the task was created, even if the
                // filter changes while it runs. Failures are logged and the task still completes.
                Expenses.emailExport(m_cActivity.get(), m_sCategoryFilter, true);
            }
            catch(Exception ex)
            {Log.e(TAG, "ExportExpenseTask.doInBackground()", ex);}

            Log.d(TAG, "ExportExpenseTask.doInBackground() END");
            
            return null;
        }    

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            try
            {
                final BaseActivity exportingActivity = m_cActivity.get();
                // The progress indicator is hidden again if the activity still exists.
                if ( exportingActivity != null )
                    exportingActivity.showProgress(false);
            }
            catch(Exception ex)
            {Log.e(TAG, "ExportExpenseTask.onPostExecute()", ex);}
            
            Log.d(TAG, "ExportExpenseTask.onPostExecute()");
        }
    }    
    
    @Override
    protected SearchBarOptions getSearchBarOptions()
    {
        // Search bar for record type 6 that includes a date range. The range is checked by the
        // database before the stored values are read.
        SearchBarOptions options = new SearchBarOptions(6L, getString(R.string.expense_search));
        
        options.IncludeDateRange = true;
        if ( App.DB != null )
            App.DB.verifySearchDateRange(6);

        options.StartDateFilter = App.getPrefLong("expenseSearchDateStart");
        options.EndDateFilter = App.getPrefLong("expenseSearchDateEnd");
        // The stored value 1 means the date range applies; any other value leaves it off.
        options.UseDateRange = App.getPrefLong("expenseSearchDateUse") == 1;

        return options;
    }

    @Override
    protected void onSearchBarOptionChanged(SearchBarOptions options)
    {
        super.onSearchBarOptionChanged(options);
        
        if ( options != null )
        {
            // Stores the range under the same keys getSearchBarOptions reads, with 1 or 0 for
            // whether it is used, then asks the database to commit the preferences.
            App.setPrefLong("expenseSearchDateStart", options.StartDateFilter);
            App.setPrefLong("expenseSearchDateEnd", options.EndDateFilter);
            App.setPrefLong("expenseSearchDateUse", options.UseDateRange ? 1 : 0);
            App.DB.checkCommitPrefs(true);
        }
    }
}
