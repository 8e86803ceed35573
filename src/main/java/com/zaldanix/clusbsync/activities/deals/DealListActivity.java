/*
 * Shows the deal records as a filterable, sortable and optionally grouped list. On phones it
 * starts separate view and edit activities; in tablet mode it shows them in a pane beside the
 * list. Sort and group choices live in app preferences, and buildCursor turns them through
 * buildQueryInfo into an ORDER BY text and query info, then asks App.DB for the cursor that
 * DealCursorAdapter displays. DealsViewBinder formats each row, masks private values and draws
 * group headers. It caches header positions and counts until resetHeaders is called, which the
 * activity-result, delete, group-by and cursor-building paths do. Category dialogs and
 * multi-select write through App.DB and then refresh the list or the cached per-record fields.
 */
package com.zaldanix.clusbsync.activities.deals;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Implements FilterQueryProvider so the list adapter's filter calls runQuery, which rebuilds the
 * deal cursor with the typed text as the search filter.
 */
public class DealListActivity extends BaseListActivity implements FilterQueryProvider {

    // Members
    static final private String TAG = "DealListActivity";
    /**
     * Query info of the most recent cursor built by buildCursor. It is public and static, so it
     * outlives this instance and can be read without a reference to the activity.
     */
    public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
    private DealsViewBinder m_cDealsViewBinder = null;
    /**
     * List position of the record last opened through onView in phone mode. It is reset to -1 on
     * create and destroy, and being static it is shared by every instance of this activity.
     */
    public static int m_iCursorPosition = -1;
    
    // Local members
    private String[] m_sFields = new String[] {
        "subject",
        "estCloseDate",
        "actualCloseDate"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
    	    // Deja sync specific initialization of the app
            m_iCursorPosition = -1;
            // Window features must be requested before any content is set, and initializeView
            // calls setContentView, so this call has to stay ahead of both branches below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // When the database opens, the full list is built. Otherwise, with encryption enabled,
            // the view is built first and the password is checked afterwards; without encryption
            // the activity closes and shows a storage message.
            if (App.initialize(this) == ClSqlDatabase.OpenDatabaseResult.Success)
            {
                if (isTabletMode() == true)
                    createTabletModeActivities();
                
                // Initialize window and activity members
                m_iContextMenuID = R.menu.deal_list_item_context;
                // The saved grouping and its direction are restored before initializeView, because
                // the sort options and the first query both read m_lGroupBy and
                // m_lGroupBySortOrder.
                m_lGroupBy = App.getPrefLong("groupByDeals", 0);
                m_lGroupBySortOrder = App.getPrefLong("groupByDealsSortOrder");
                initializeView();
            }
            else
            {
                // If encryption is being used
                if (ClSqlDatabase.useEncryption(getContext()))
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
        }
        catch(Exception ex)
        {
            // Any failure during setup is only logged, so the activity can stay open with a partly
            // built view.
            Log.e(TAG, "onCreate()", ex);
        }   
    }
    
    @Override
	protected void initializeView()
	{
	    super.initializeView();
	    
        // initializeView also runs again from onChangeDisplaySizeRefresh, so everything below,
        // including the cursor, adapter and binder, is rebuilt from scratch each time it is
        // called.
        setContentView(R.layout.base_list);
        TitleBarHelper.addTitleBar(this, ((LinearLayout)findViewById(R.id.LinearLayoutTitle)), this, 72);
        // The right pane is used only in tablet mode; on phones it is hidden.
        if (isTabletMode() == false)
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        getListView().setFastScrollEnabled(true);
        getListView().setItemsCanFocus(false);
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        initContextMenu();

        // The sort options are rebuilt before the direction is applied. setSortOrderOption here
        // persists the direction and calls refreshList(true), which does nothing while no list
        // adapter is set.
        getSortByOptions(true);
        m_iSelectedSortOrderOptionsIndex = 0;
        setSortOrderOption(App.getPrefStr("dealPrimarySortDirection", "ASC"));
        setupListItemContextMenu();
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        // Builds the first cursor from the current preferences, text filter and category filter,
        // then creates the adapter and binder that display it.
        setupCursorAndListView();
        initializeFilterEditText(false);
        onInitializeViewCompleted();
	}
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the shared static position so a later instance does not start from a stale row.
        m_iCursorPosition = -1;
    }
    
    @Override
    public Cursor runQuery(CharSequence constraint)
    {
        Cursor theCursor = null;
        
        // The constraint is dereferenced, so the filter must pass a non-null value. It is stored
        // in m_sFilter before the cursor is built.
        m_sFilter = constraint.toString();
    
        if (App.DB != null)
            theCursor = buildCursor();
        
        // startManagingCursor ties the cursor to the activity lifecycle. A null cursor, which
        // occurs when there is no database, is returned as is.
        if (theCursor != null)
            startManagingCursor(theCursor);
        
        return theCursor;      
    }

    @Override 
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return onMenuItem(item.getItemId());
    }
    
    // Catch when the user hits the search button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key opens the search UI, and the event is still passed on to the base class
        // afterwards.
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_SEARCH:
            onShowSearch();
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {   
        super.onActivityResult(requestCode, resultCode, intent);

        try 
        {
            // Any return from the view, edit or add screens may have changed rows. The cached
            // group-header offsets are therefore dropped before the cursor is requeried; stale
            // offsets would put headers on the wrong rows.
            switch(requestCode)
            {
            case ACTIVITY_VIEWRECORD:
            case ACTIVITY_EDITRECORD:
            	if (m_cDealsViewBinder != null)
            	    m_cDealsViewBinder.resetHeaders();
                requery();
                notifyDataSetChanged();
                break;
            case ACTIVITY_ADDRECORD:
            	if (m_cDealsViewBinder != null)
            	    m_cDealsViewBinder.resetHeaders();
            	requery();
            	notifyDataSetChanged();
            	break;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onActivityResult()", ex);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);
        onMenuItem(item.getItemId());
        return true;
    }
    
    @Override
    protected void onDelete(final long lID)
    {
        super.onDelete(lID);
        // The record is looked up only to name it in the confirmation text. getRecordName shows
        // ***** for a private record when masking is on, and an empty name is used when the record
        // is not found.
        Cursor cursorDeal = App.DB.getDeal(lID);
        
        String theSelection = "";
        if (cursorDeal != null)
        {
            if (cursorDeal.moveToFirst())
                theSelection = getRecordName(cursorDeal);
            
            cursorDeal.close();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.Delete);
        alertDialogBuilder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), theSelection));
        alertDialogBuilder.setNegativeButton(R.string.No, null);
        // Deletion happens only on Yes. No has no listener, so nothing changes when it is chosen.
        alertDialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {               
                // The cursor is fetched before requery, and requery refreshes this same object. In
                // tablet mode the first remaining non-private record is therefore chosen from the
                // updated rows and shown.
                final Cursor cursor = getCursor();
                
                if (App.DB != null)
                    App.DB.deleteDeal(lID);
                
                if (m_cDealsViewBinder != null)
                    m_cDealsViewBinder.resetHeaders();
                
                DealListActivity.this.requery();
                DealListActivity.this.notifyDataSetChanged();
                
                if (isTabletMode() == true)
                {
                    m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
                    showTabletViewRecord(m_lViewRecordId);
                }
            }
        });
        alertDialogBuilder.show();
    }
    
    @Override
    protected void adjustAlternateContextMenu()
    {
        super.adjustAlternateContextMenu();
        
        for (int iIndex =0; iIndex < m_arrayAlternateContextItems.size(); iIndex++)
        {
            GenericOptionList.GenericOption theGenericOption = m_arrayAlternateContextItems.get(iIndex);
        }
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
    	 super.adjustContextMenu(menu, menuInfo);
    } 
    
    @Override
    public boolean onMenuItem(int iMenuItemID)
    {
        long lRecordID = m_lContextRecordID;
        int iRecordPosition =  m_iContextRecordPosition;
        int iGroupPos = m_iGroupPos;

        return super.onMenuItem(iMenuItemID);
    }

    @Override
    protected boolean onView(final int iPosition, final long lRecordID)
    {
        // Work is done only when the base class allows it, but true is returned either way, so the
        // caller always treats the event as handled.
        if(super.onView(iPosition, lRecordID) == true)
        {
            if (isTabletMode() == true)
            {
                showTabletViewRecord(lRecordID);
            }
            else
            {
            	// Phone mode opens DealViewActivity on the record's content URI and remembers the
            	// position in the static m_iCursorPosition. The result comes back through
            	// onActivityResult as ACTIVITY_VIEWRECORD.
            	Uri uri = ContentUris.withAppendedId(Deals.CONTENT_URI, lRecordID);
            	m_iCursorPosition = iPosition;
            	
                Intent intent = new Intent(getContext(), DealViewActivity.class);
                intent.setData(uri);
                intent.setAction("android.intent.action.VIEW");
                startActivityForResult(intent, ACTIVITY_VIEWRECORD);                
            }
        }
        
        return true;
    }

    @Override
	protected boolean  onEdit(final int iPosition, final long lRecordID, final Bundle bundleExtras)
    {
        boolean bContinue = super.onEdit(iPosition, lRecordID, bundleExtras);
    
        if (bContinue == true)
        {
            if (isTabletMode() == true)
            {
                // A record id of 0 keeps the record already shown in the tablet pane. For example,
                // onEdit(pos, 0, extras) with m_lViewRecordId 42 edits record 42; when both values
                // are 0, nothing opens.
                long lEditID = lRecordID;
                if (lEditID != 0)
                    m_lViewRecordId = lRecordID;
                if (m_lViewRecordId != 0)
                    showTabletEditRecord(m_lViewRecordId, bundleExtras);
            }
            else
            {
                // Phone mode passes any extras through to DealActivity, and onActivityResult
                // handles the return as ACTIVITY_EDITRECORD.
                Uri uri = ContentUris.withAppendedId(Deals.CONTENT_URI, lRecordID);
                Intent intent = new Intent(getContext(), DealActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                if (bundleExtras != null)
                    intent.putExtras(bundleExtras);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
            }
        }
        
        return bContinue;
    }
    
    @Override
    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
        // The old size is captured before the base call so the comparison below can tell whether
        // anything changed. Nothing is rebuilt when the same size is chosen again.
        int iOriginalDisplaySizeID = m_iDisplaySizeID;
        super.onChangeDisplaySize(iDisplaySizeID);

        if(iOriginalDisplaySizeID != iDisplaySizeID)
        {
            if (App.useInterfaceV4OrHigher(getContext()))
            {
                onChangeDisplaySizeRefresh();
            }
            else
            {
                // On older interfaces the user is asked about the new size. Both answers rebuild
                // this list, but only Yes also saves the size for DealViewActivity and
                // DealActivity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder.setMessage(R.string.change_display_size_question);
                alertDialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        onChangeDisplaySizeRefresh();
                        
                        // Save these settings to other activities as well since display sizing has changed
                        DejaLink.saveDisplaySize(DealViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(DealActivity.class, m_iDisplaySizeID, 0);
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        onChangeDisplaySizeRefresh();
                    }
                });
                alertDialogBuilder.show();
            }
        }
    }
    
    private void onChangeDisplaySizeRefresh()
    {
        // Rebuilds the whole layout, cursor and adapter through initializeView, then tells the
        // adapter to redraw.
        initializeView();
        notifyDataSetChanged();
    }
    
    @Override
	public void onOptions()
	{
	    super.onOptions();
	    // When alternate context items are present, nothing more happens here. Otherwise the
	    // context menu registered on the left pane in initializeView is opened.
	    if (m_arrayAlternateContextItems != null)
	        return;
	    
	    openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}    

    @Override
	public void onAdd()
    {
        super.onAdd();
        
    	if (isTabletMode() == true)
    	{
    		// Tablet mode opens the edit pane with id 0 for a new record, together with the stored
    		// tablet extras.
    		showTabletEditRecord(0, m_tabletExtras);
    	}
    	else
    	{
	        String theCategory = getFirstCategoryFilter();
	        Intent theIntent = new Intent(this, DealActivity.class);
	        theIntent.setAction("android.intent.action.INSERT");
	
	        // A concrete category filter is passed to the new deal as extraCategory. The values
	        // "*" and "-" are skipped, and no extra is sent when a defaultCategoryDeal preference
	        // is set.
	        if (theCategory != null && theCategory.equalsIgnoreCase("*") == false && theCategory.equalsIgnoreCase("-") == false)
	        {
	            // Unless the user has a default category, add the filter category to the new deal
	            String theDefaultCategory = App.getPrefStr("defaultCategoryDeal", "");
	            if (theDefaultCategory == null || theDefaultCategory.length() == 0)
	                theIntent.putExtra("extraCategory", theCategory);
	        }
	        startActivityForResult(theIntent, ACTIVITY_ADDRECORD);
    	}
    }
    
    @Override
	protected void onChangeCategoryFilter(String sCategory)
	{
        super.onChangeCategoryFilter(sCategory);
        // The filter is persisted under dealCategory, the key loadCategoryFilter reads back.
        // refreshList(true) then builds a new cursor instead of requerying the old one, because
        // the filter is part of the query.
        App.setPrefStr("dealCategory", sCategory);
        refreshList(true);
	}

    /**
     * Builds a new deal cursor from the sort and group preferences, the text filter and the
     * category filter. As side effects it records m_cLastQueryInfo, clears the binder's header
     * cache and, in tablet mode with no current record, picks the first non-private record. The
     * caller owns the returned cursor.
     */
    private Cursor buildCursor()
    {
        String primarySort = App.getPrefStr("dealPrimarySort", "subject");
        String secondarySort = App.getPrefStr("dealSecondarySort", "autoid");

        // A secondary sort of autoid is the preference default, so the matching onSort method
        // rewrites both keys here without refreshing. None of those methods stores autoid, so this
        // block stops running once a known primary sort has been found.
        if (secondarySort != null && secondarySort.equalsIgnoreCase("autoid") == true)
        {
            if (primarySort.equalsIgnoreCase("subject") == true)
                this.onSortSubject(false);
            else if (primarySort.equalsIgnoreCase("actualCloseDate") == true)
                this.onSortActualCloseDate(false);
            else if (primarySort.equalsIgnoreCase("clxcategory") == true)
                this.onSortCategory(false);
            else if (primarySort.equalsIgnoreCase("status") == true)
                this.onSortStatus(false);
            else if (primarySort.equalsIgnoreCase("estCloseDate") == true)
                this.onSortEstimatedCloseDate(false);
        }
        
        // If we are masking the private records in the main view and the filter is showing we don't want to hide the 
        // private records, so disable the private filter. If any records match this search then display them with
        // the '*****' mask showing for their values.
        boolean hideprivate = !m_bHidePrivate;
        // The value passed as buildQueryInfo's showprivate is the inverse of m_bHidePrivate,
        // forced to false when masking is on and filter text is present. Example: with
        // m_bHidePrivate false and masking on, it is true for an empty filter but false once the
        // filter is "ab".
        String sFilter = getFilter();
        if (m_bMaskPrivate == true && sFilter != null && sFilter.length() > 0)
            hideprivate = false;

        ClSqlDatabase.QueryInfo theQueryInfo = buildQueryInfo(m_lGroupBy, hideprivate, getFilter(), getCategoryFilter(), m_lGroupBySortOrder);
        
        Cursor cursor = null;
        // With no database or no query info the cursor stays null. getFirstNonPrivateRecordId and
        // the callers of this method accept null.
        if (App.DB != null && theQueryInfo != null)
        {
            Log.d(TAG, "Query: " + theQueryInfo.toString());
            cursor = App.DB.getDeals(theQueryInfo);
            m_cLastQueryInfo  = theQueryInfo;
        }
            
        
	    if (m_cDealsViewBinder != null)
	        m_cDealsViewBinder.resetHeaders();
	    
	    // if tablet mode and we have no current view, set the first non-private record
	    if (isTabletMode() == true && m_lViewRecordId <= 0)
	        m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
	    
        return cursor;
    }

    /**
     * Builds query info for other screens with no grouping, no text filter, showprivate false and
     * ascending group order. A null category and the localized all-categories label both become
     * "*".
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(Context context, String category)
    {
        if (category == null)
            category = "*";
        return buildQueryInfo(0, false, null, category.equalsIgnoreCase(context.getString(R.string.all_categories)) ? "*" : category, 0);
    }
    
    /**
     * Turns preferences and the group choice into an ORDER BY text, then asks App.DB for the
     * matching query info. The group column always goes first, which keeps the rows of one group
     * contiguous; the binder's header scan relies on this. Returns an empty QueryInfo when App.DB
     * is null.
     */
    @SuppressWarnings("null")
    private static ClSqlDatabase.QueryInfo buildQueryInfo(long lGroupByType, boolean showprivate, String query, String category, long lGroupBySortDirection)
    {        
        ClSqlDatabase.QueryInfo queryinfo = new ClSqlDatabase.QueryInfo();
        long lSearchFields = App.getPrefLong("dealSearchFields");
        String sGroupByOrderby = "ASC";
        String sSpecialCodeOrderby = "DESC";
        String secondarySort = null;
        
        // A non-zero group direction reverses both the group column order and the specialCode
        // order. Example: with 1, grouping by category over all categories sorts by specialCode
        // ASC, then clxcategory DESC.
        if (lGroupBySortDirection != 0)
        {
            sGroupByOrderby = "DESC";
            sSpecialCodeOrderby = "ASC";
        }
        
        String primarySort = App.getPrefStr("dealPrimarySort", "subject");
        secondarySort = App.getPrefStr("dealSecondarySort", "autoid");
        String primarySortDirection = App.getPrefStr("dealPrimarySortDirection", "ASC");
        String secondarySortDirection = App.getPrefStr("dealSecondarySortDirection", "ASC");
        String sortorder = "";
        
        if(primarySort != null && primarySort.length() > 0)
        {
            if(sortorder.length() > 0)
                sortorder += ", ";

            // Close-date sorts place empty dates last in ascending order. For 0, nullif gives
            // NULL, ifnull gives 9223372036854775807 (Long.MAX_VALUE) and max returns that. For a
            // real date, both arguments are the date and max returns it unchanged.
            if (primarySort.equals("actualCloseDate"))
                sortorder += "max(actualCloseDate,ifnull(nullif(actualCloseDate,0),9223372036854775807))";
            else if (primarySort.equals("estCloseDate"))
                sortorder += "max(estCloseDate,ifnull(nullif(estCloseDate,0),9223372036854775807))";
            else
            {
                sortorder += primarySort;
                // Text columns use the LOCALIZED collation so that names sort by the device
                // locale.
                if (primarySort.equals("subject") || primarySort.equals("clxcategory"))
                    sortorder += " COLLATE LOCALIZED";
            }
                
            sortorder += " " + primarySortDirection;
        }
        
        // Handle group by
        boolean bDateSort = false;
        boolean bContactSort = false;
        // The cases match the group-by option ids from getGroupByOptions, and any other id leaves
        // the order unchanged. Example: group 2 with all categories, primary subject and ASC at
        // direction 0 yields specialCode DESC, clxcategory COLLATE LOCALIZED ASC, subject COLLATE
        // LOCALIZED ASC.
        if (lGroupByType != 0)
        {
            switch((int)lGroupByType)
            {
            case 1:
                sortorder = "location COLLATE LOCALIZED " + sGroupByOrderby + ", " + sortorder;
                break;
            case 2:
                // Only when every category is shown is bDateSort set and specialCode placed first.
                // With a single category filter, only clxcategory is prepended.
                if (category == null || category.equalsIgnoreCase("*") == true)
                {
                    bDateSort = true;
                    sortorder = "specialCode " + sSpecialCodeOrderby + ", clxcategory COLLATE LOCALIZED " + sGroupByOrderby + ", " + sortorder;                    
                }
                else
                {
                    sortorder = "clxcategory COLLATE LOCALIZED " + sGroupByOrderby + ", " + sortorder;
                }
                break;
            case 4:
                sortorder = "status COLLATE LOCALIZED " + sGroupByOrderby + ", stage, " + sortorder;
                break;
            case 5:
                // Sorting on contacts.fullName names a second table, and bContactSort is passed to
                // getDealsQuery together with this order.
                sortorder = "contacts.fullName COLLATE LOCALIZED " + sGroupByOrderby + ", " + sortorder;
                bContactSort = true;
                break;
            case 9:
                sortorder = "max(actualCloseDate,ifnull(nullif(actualCloseDate,0),9223372036854775807)) " + sGroupByOrderby + ", " + sortorder;
                break;
            case 6:
                sortorder = "max(estCloseDate,ifnull(nullif(estCloseDate,0),9223372036854775807)) " + sGroupByOrderby + ", " + sortorder;
                break;
            }
        }

        if (category == null)
            category = "*";
        
        Log.d(TAG, "getDeals(" + query + ", " + category + ", " + sortorder + ", " + lSearchFields + ", " + showprivate + ", " + bDateSort + ", " + bContactSort + ")");
        if (App.DB != null)
        {
            queryinfo = App.DB.getDealsQuery(Deals.Fields.FIELDS_ALL, query, category, sortorder, showprivate, bDateSort, bContactSort);

            // Only load the start of the note for the list
            if (queryinfo.m_sFields != null)
            {
                // Swaps the note column for a substr expression capped at 100 characters, so list
                // rows do not load whole notes. getNote fetches the full text through a separate
                // single-record query.
                for (int i = 0; i < queryinfo.m_sFields.length; i++)
                {
                    if (queryinfo.m_sFields[i].equalsIgnoreCase("note"))
                    {
                        queryinfo.m_sFields[i] = "substr(note, 0, 100)";
                        break;
                    }
                }
            }
        }
        
        return queryinfo;
    }

    @Override
    protected void refreshList(boolean bNoCacheDatabase)
    {
        // With bNoCacheDatabase false and an existing cursor, the same query is rerun in place.
        // Otherwise the old cursor is closed and a fresh one from buildCursor replaces it, so
        // preference and filter changes take effect. Cached per-record fields are cleared first in
        // both cases.
        if (getListAdapter() != null)
        {
            clearCachedFields();
            Cursor cursor = getCursor();
            if (bNoCacheDatabase == false && cursor != null)
            {
                requery();
            }
            else 
            {
                if (cursor != null)
                    cursor.close();
                
	            cursor = buildCursor();
	            if (cursor != null)
	            {
		            ((SimpleCursorAdapter) getListAdapter()).changeCursor(cursor); 
		            ((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
	            }
            }

            // The tablet pane shows the current record again so it matches the refreshed rows.
            if (isTabletMode() == true)
            {
                showTabletViewRecord(m_lViewRecordId);
            }

         }
    }

    @Override
    protected boolean isPrivate(int iPosition)
    {
        // Reads the private flag (column 12 equal to 1) from the list cursor at the given
        // position. A position off the cursor yields false.
        super.isPrivate(iPosition);

        Cursor cursor = getCursor();
        boolean bPrivate = false;
        if (cursor != null && cursor.moveToPosition(iPosition))
            bPrivate = (cursor.getLong(12) == 1);
        
        return bPrivate;
    }

    @Override
    protected boolean isPrivate(long lRecordID)
    {
        // Reads the same flag from a separate single-record query, so it also works for records
        // outside the current filter. A missing record yields false.
        super.isPrivate(lRecordID);
        
        Cursor cursor = null;
        if (App.DB != null)
            cursor = App.DB.getDeal(lRecordID);
        
        boolean bPrivate = false;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                bPrivate = (cursor.getLong(12) == 1);
            
            cursor.close();
        }
            
        return bPrivate;        
    }
    
    private void onSortSubject()
    {
        onSortSubject(true);
    }

    private void onSortActualCloseDate()
    {
        onSortActualCloseDate(true);
    }
    
    private void onSortEstimatedCloseDate()
    {
        onSortEstimatedCloseDate(true);
    }

    private void onSortCategory()
    {
        onSortCategory(true);
    }

    private void onSortStatus()
    {
        onSortStatus(true);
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
     * Each sort method writes the primary and secondary sort keys and refreshes only when asked.
     * Callers that pass false, such as buildCursor, onGroupBy and onSortBy, are already in the
     * middle of a rebuild or leave the refresh to their caller.
     */
    private void onSortSubject(boolean bRequery)
    {
        App.setPrefStr("dealPrimarySort", "subject");
        App.setPrefStr("dealSecondarySort", "openDate");

        if(bRequery)
            refreshList(true);
     }

    /**
     * With actualCloseDate as the primary sort, deals without a close date end up last in
     * ascending order, through the expression built in buildQueryInfo.
     */
    private void onSortActualCloseDate(boolean bRequery)
    {
        App.setPrefStr("dealPrimarySort", "actualCloseDate");
        App.setPrefStr("dealSecondarySort", "subject");
        App.setPrefStr("dealTertiarySort", "subject");

        if (bRequery)
            refreshList(true);
    }
    
    private void onSortEstimatedCloseDate(boolean bRequery)
    {
        App.setPrefStr("dealPrimarySort", "estCloseDate");
        App.setPrefStr("dealSecondarySort", "subject");
        App.setPrefStr("dealTertiarySort", "subject");

        if (bRequery)
            refreshList(true);
    }
    
    private void onSortCategory(boolean bRequery)
    {
        App.setPrefStr("dealPrimarySort", "clxcategory");
        App.setPrefStr("dealSecondarySort", "subject");

        if(bRequery)
            refreshList(true);
    }

    private void onSortStatus(boolean bRequery)
    {
        App.setPrefStr("dealPrimarySort", "status");
        App.setPrefStr("dealSecondarySort", "subject");

        if(bRequery)
            refreshList(true);
    }
    
    private void onSortModified(boolean bRequery)
    {
        App.setPrefStr("dealPrimarySort", "modifiedHH");
        App.setPrefStr("dealSecondarySort", "subject");

        if(bRequery)
            refreshList(true);
    }
    
    private void onSortCreateDate(boolean bRequery)
    {
        App.setPrefStr("dealPrimarySort", "createDate");
        App.setPrefStr("dealSecondarySort", "subject");

        if(bRequery)
            refreshList(true);
    }
        
    /**
     * Walks from the first row past rows whose column 12 is 1 and returns column 0 of the first
     * other row. Returns 0 for a null cursor, an empty one, or one where every row is private.
     * Example: flags 1, 1, 0 on ids 5, 8, 11 return 11. The cursor is left where the walk stopped.
     */
    private long getFirstNonPrivateRecordId(Cursor cursor)
    {
        long lRecordId = 0;
        
        if (cursor == null)
            return 0;
        
        if (cursor.moveToFirst())
        {
            while(cursor.getInt(12) == 1)
            {
                if (cursor.moveToNext() == false)
                    break;
            }
            
            if (cursor.isAfterLast() == false)
                lRecordId = cursor.getLong(0);
        }
        
        return lRecordId;
    }

    @Override
    protected void onGroupBy()
    {
        super.onGroupBy();

        String primarySort = App.getPrefStr("dealPrimarySort", "subject");
        
        // The choice is persisted under the keys onCreate reads, so the grouping survives a
        // restart.
        App.setPrefLong("groupByDeals", m_lGroupBy);
        App.setPrefLong("groupByDealsSortOrder", m_lGroupBySortOrder);
        
        // Cached header positions are dropped and the binder is pointed at the new group column
        // before the list is refreshed. The binder must already exist at this point.
        m_cDealsViewBinder.resetHeaders();
        m_cDealsViewBinder.updateGroupByColumn();
        
        // Sorting by the same column the list is grouped by adds nothing, so the primary sort
        // falls back to subject. The sort options rebuilt below then leave the grouped column out.
        if (primarySort.equalsIgnoreCase("clxcategory") == true && m_lGroupBy == 2)
            onSortSubject(false);
        else if (primarySort.equalsIgnoreCase("status") == true && m_lGroupBy == 4)
            onSortSubject(false);
        else if (primarySort.equalsIgnoreCase("actualCloseDate") == true && m_lGroupBy == 9)
            onSortSubject(false);
        else if (primarySort.equalsIgnoreCase("clxcategory") == true && m_lGroupBy == 2)
            onSortSubject(false);
        else if (primarySort.equalsIgnoreCase("estCloseDate") == true && m_lGroupBy == 6)
            onSortSubject(false);
        
        getSortByOptions(true);
        refreshList(true);
    }
    
    @Override
    protected GenericOptionList.GenericOption[] getGroupByOptions()
    {
        // The options are built once per activity and cached in m_cGroupBy. Their ids are the
        // group types handled by buildQueryInfo and updateGroupByColumn, so adding one needs
        // matching cases in both.
        if (m_cGroupBy == null)
        {
            ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
    
            // The following list shows all the current groupby settings available.
            arrayOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.None)));
            arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Location)));
            arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.Category)));
            arrayOptions.add(new GenericOptionList.GenericOption(4L, getString(R.string.stage)));
            arrayOptions.add(new GenericOptionList.GenericOption(5L, getString(R.string.contacts)));
            arrayOptions.add(new GenericOptionList.GenericOption(9L, getString(R.string.actual_close_date)));
            arrayOptions.add(new GenericOptionList.GenericOption(6L, getString(R.string.estimated_close_date)));
            
            m_cGroupBy = arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
        }
        
        return m_cGroupBy;
    }
    
    @Override
    protected GenericOptionList.GenericOption[] getSortByOptions(boolean bRebuild)
    {
        // The sort option for the current group column is left out. Example: when grouped by stage
        // (4), the list holds subject, actual close date, estimated close date, category, modified
        // and created, six entries in all.
        if (m_cSortByOpts == null || bRebuild == true)
        {
            ArrayList<GenericOptionList.GenericOption> arrayList = new ArrayList<GenericOptionList.GenericOption>();
            arrayList.add(new GenericOptionList.GenericOption("subject", getString(R.string.sort_by_subject)));
            
            if (m_lGroupBy != 4)
                arrayList.add(new GenericOptionList.GenericOption("status", getString(R.string.stage)));
            
            if (m_lGroupBy != 9)
                arrayList.add(new GenericOptionList.GenericOption("actualCloseDate", getString(R.string.actual_close_date)));
            
            if (m_lGroupBy != 6)
                arrayList.add(new GenericOptionList.GenericOption("estCloseDate", getString(R.string.estimated_close_date)));
            
            if (m_lGroupBy != 2)
                arrayList.add(new GenericOptionList.GenericOption("clxcategory", getString(R.string.sort_by_category)));
            
            arrayList.add(new GenericOptionList.GenericOption("modifiedHH", getString(R.string.sort_by_modified)));
            arrayList.add(new GenericOptionList.GenericOption("createDate", getString(R.string.sort_by_create_date)));
            
            // Only an unset index is looked up from dealPrimarySort, and a key missing from the
            // list falls back to the first entry.
            m_cSortByOpts = arrayList.toArray(new GenericOptionList.GenericOption[arrayList.size()]);
            
            // Initialize the selected index if needed
            if (m_iSelectedSortByOptionsIndex < 0)
                m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr(getContext(), "dealPrimarySort"));
            
            // Make sure the index is valid after searching just in case there is an error
            if (m_iSelectedSortByOptionsIndex < 0)
                m_iSelectedSortByOptionsIndex = 0;
        }
        
        return m_cSortByOpts;
    }
    
    private void setupCursorAndListView()
    {
        try
        {
            Cursor cursor = null;
            if (App.DB != null)
            {
                cursor = buildCursor(); 
    
                // In tablet mode the record pane is shown here only when no tablet activity exists
                // yet.
                if (isTabletMode() == true && m_cTabletActivity == null)
                    showTabletViewRecord(m_lViewRecordId);
            }
            
            // Setup columns to query and target views in deal_row for data binding
            String[] columns = new String[] {
                    "subject",
                    "estCloseDate",
                    "clxcategory",
                    "multiCategory",
                    "multiContactNames",
                    "location",
                    "clxcategory",                          // This is used for the group by header data binding
                    "status",                               // For the stage text
                    "_id",                                  // For the check box
                    "_id"                                   // For the record count
            };
    
            // Columns and view ids pair up by position. SimpleCursorAdapter resolves each name to
            // its cursor column index, which setViewValue receives, so a name can be listed twice
            // to feed two views, as clxcategory and _id are.
            int[]  views = new int[] {
                    R.id.deal_row_subject,
                    R.id.deal_row_estimatedclosedate,
                    R.id.deal_row_section_header,
                    R.id.CategoryLineViewCategory,
                    R.id.deal_row_link,
                    R.id.deal_row_location,
                    R.id.LinearLayoutHeaderMain,
                    R.id.deal_row_status_text,
                    R.id.checkBoxSelected,
                    R.id.deal_row_section_header_count
            };
    
            SimpleCursorAdapter adapter = null;
            // The binder is stored in m_cDealsViewBinder so other methods can reset its header
            // cache. A new binder replaces the old one each time the view is rebuilt.
            adapter = new DealCursorAdapter(this, R.layout.deal_row, cursor, columns, views);
            m_cDealsViewBinder = new DealsViewBinder();
            adapter.setViewBinder(m_cDealsViewBinder);
            adapter.setFilterQueryProvider(this);   // register the filter query provider, otherwise you'll get null cursors returned 
            setListAdapter(adapter);
            
            // After listview is setup we can add swipe right/left handler
            setupRightLeftSwipeListener();
            
            // Typing on the list starts a local search, in line with the search-key handling in
            // onKeyDown.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL); 
            // m_hashCategoryInfo is also refreshed from the database here, after the adapter is
            // set.
            if (App.DB != null)
                m_hashCategoryInfo = App.DB.getCategoryListMap();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "setupCursorAndListView()", ex);
        }
    }
    
    @Override
    protected String[] getCategories(int iPosition)
    {
        String[] categoryArray = null;
        
        Cursor cursor = getCursor();
        // Column 8 holds the record's category list, which is split into an array. The result is
        // null when the position is off the cursor.
        if (cursor != null && cursor.moveToPosition(iPosition))
        {
            String sCategories = cursor.getString(8);
            categoryArray = Categories.categoriesToArray(sCategories);
        }
        
        return categoryArray;
    }

    @Override
    protected void onChangeRecordCategories(int iPosition, String[] categoryArray)
    {
        Cursor cursor = getCursor();
        ContentValues values = new ContentValues();
        
        String sCategories = Categories.arrayToCategories(categoryArray);
        
        // The list is stored normalized, its first entry is written as clxcategory so category
        // sorting and grouping follow it, and the modified time is updated.
        if (cursor != null && cursor.moveToPosition(iPosition))
        {
            long lRecordID = cursor.getLong(0);
                        
            values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
            values.put("clxcategory", Categories.getFirstCategory(sCategories));
            values.put("modifiedHH", System.currentTimeMillis());
            
            App.DB.updateDeal(lRecordID, values);
            // The new list is also cached for the record, so the category line redraws with it
            // before any requery.
            setCachedString(lRecordID, "multiCategory", Categories.getNormalizedCategoryList(sCategories));
            
            showRefresh(true);              
            onUserDeletedRecord(getRecordType(), lRecordID);             
            notifyDataSetChanged();
        }
    }
    
    @Override
	protected void onCategoryAdd(String sCategory)
	{
        // In multi-select mode the category goes to every selected record, and this method returns
        // without touching the clicked row.
        if(isMultiSelectMode() == true)
        {
            ArrayList<Object> arrayIds = getMultiSelectRecordIds();
            onMultiSelectAddCategory(sCategory, arrayIds, m_iMultiSelectOptionAddCategory);
            return;
        }
                
        // A negative clicked position means no row was picked, so nothing is written.
        if (m_iCategoryClickedPosition < 0)
        { 
            Log.d(TAG, "onCategoryAdd() invalid cursor position: " + m_iCategoryClickedPosition);
            return;
        }
        
        Cursor cursor = getCursor();
        ContentValues values = new ContentValues();
        
        if (cursor != null)
        {
            try
            {
                boolean bMoved;
                long lRecordID;
                // If reading the row throws, the cursor is requeried once and the read is retried.
                // A second failure ends in the outer catch, and nothing is saved.
                try
                {
                    bMoved = cursor.moveToPosition(m_iCategoryClickedPosition);
                    lRecordID = cursor.getLong(0);
                }
                catch(Exception ex)
                {
                    // Requery the cursor and try once more
                    Log.e(TAG, "onCategoryAdd()", ex);
                    requery();
                    
                    bMoved = cursor.moveToPosition(m_iCategoryClickedPosition);
                    lRecordID = cursor.getLong(0);
                }
                
                if (bMoved == true)
                {
                    String sCategories = cursor.getString(8);

                    // The existing list is normalized, the new name is appended, and the whole
                    // list is normalized again before it is stored.
                    sCategories = Categories.getNormalizedCategoryList(sCategories);
                    sCategories += sCategory;
                    
                    sCategories = Categories.getNormalizedCategoryList(sCategories);

                    values.put("multiCategory", sCategories);
                    values.put("clxcategory", Categories.getFirstCategory(sCategories));
                    // Adding a category that isCategoryPrivate reports as private also marks the
                    // deal itself private.
                    if (isCategoryPrivate(sCategory))
                        values.put("private", 1L);
                    values.put("modifiedHH", System.currentTimeMillis());

                    App.DB.updateDeal(lRecordID, values);
                    setCachedString(lRecordID, "multiCategory", sCategories);

                    showRefresh(true);
                    onUserDeletedRecord(getRecordType(), lRecordID);
                }                    
            }
            catch(Exception ex)
            {
                Log.e(TAG, "onCategoryAdd()", ex);
            }
        }
	}
    
    @Override
    protected long getContactID(int position)
    {
        Cursor cursor = getCursor();
        
        String theContactID = null;
        // Column 13 holds a semicolon-separated list, and its first entry is parsed as the contact
        // id. Returns 0 when the list is empty; a non-numeric entry makes parseLong throw.
        if (cursor.moveToPosition(position) == true)
            theContactID = CL_Tables.getFirstEntryInList(cursor.getString(13), ";");
        
        if (theContactID != null && theContactID.length() > 0)
            return Long.parseLong(theContactID);
        
        return 0;
    }
    
    @Override
    protected void onSwipeMap(int position)
    {
        Cursor cursor = getCursor();
        
        String theAddress = null;
        // Column 6 is used as the address to map. An empty or null address does nothing.
        if (cursor != null && cursor.moveToPosition(position) == true)
            theAddress = cursor.getString(6);
        
        if (theAddress != null && theAddress.length() > 0)
            launchMap(theAddress);
    }
    
    @Override
    protected String getContextMenuSelectionName()
    {
        String theName = "";
        
        Cursor cursor = getCursor();        
        if (m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(m_iContextRecordPosition) == true)
            theName = getRecordName(cursor);
        
        return theName;
    }
    
    private String getRecordName(Cursor cursor)
    {
        // Column 1 is the display name. When masking is on and column 12 is 1, the name becomes
        // *****, so private subjects stay hidden in menus and dialogs as well.
        String theName = cursor.getString(1);
        
        if (m_bMaskPrivate == true)
        {
            if (cursor.getInt(12) == 1)
            {
                theName = "*****";
            }            
        }    
        
        return theName;
    }
    
    @Override
    protected boolean showSearchOnLaunch()
    {
        boolean bValue = super.showSearchOnLaunch();
        
        // Search opens on launch when the base class says so, or when the launchInSearchDeals
        // preference is 1.
        if (bValue == false)
        {
            if (App.getPrefLong("launchInSearchDeals", 0) == 1)
               bValue = true;
        }
        
        return bValue;
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int iPosition, int iCount)
    {
        if (App.DB == null)
            return null;
        
        ArrayList<String> arr = new ArrayList<String>();
        // Builds its own cursor instead of using the adapter's, so buildCursor's side effects also
        // happen here. Up to iCount rows from iPosition are read and the cursor is closed
        // afterwards. Example: iPosition 10 and iCount 5 on 12 rows yield only rows 10 and 11.
        Cursor cursor = buildCursor();
        
        if (cursor != null)
        {
            boolean bValid = cursor.moveToPosition(iPosition);
            
            for (int i = 0; bValid && i < iCount; i++, bValid = cursor.moveToNext())
            {
                String sText = cursor.getString(1);
                // Columns 3 and 4 are passed as the start and end dates, and the end date falls
                // back to the start date when it is 0.
                long lStartDate = cursor.getLong(3);
                long lEndDate = cursor.getLong(4);
                
                arr.add(getTTSForEntry(getContext(), sText, lStartDate, lEndDate));
            }
            cursor.close();
        }
        
        return arr;
    }
    
    public static String getTTSForEntry(Context context, String sText, long lStartDate, long lEndDate)
    {
        ClxSimpleDateFormat sdfNoYear = ClxSimpleDateFormat.getLongDateNoYearFormat(context);
        ClxSimpleDateFormat sdfLong = ClxSimpleDateFormat.getLongDateNoYearFormat(context);
        Calendar calNow = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        // The calendar and both formats use UTC because the stored dates are UTC millisecond
        // values; only calNow stays local for the year comparison.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfNoYear.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfLong.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // Appends ", " and the end date formatted in UTC to the text. With both dates 0 the text
        // is returned alone, and a null text becomes empty.
        if (sText == null)
            sText = "";
        
        // Use start date if end date is zero
        if (lEndDate == 0)
            lEndDate = lStartDate;
        
        if (lEndDate != 0)
        {
            if (sText.length() > 0)
                sText += ", ";

            cal.setTimeInMillis(lEndDate);
            if (cal.get(Calendar.YEAR) == calNow.get(Calendar.YEAR))
                sText += sdfLong.format(lEndDate);
            else
                sText += sdfNoYear.format(lEndDate);
        }
        
        return sText;
    }
    
    @Override
    protected void loadCategoryFilter()
    {
        // Reads back the filter saved by onChangeCategoryFilter. An all-categories name is turned
        // into "*", the form that buildQueryInfo and onAdd test for.
        m_sCategoryFilter = App.getPrefStr("dealCategory", "*");
        if (isCategoryNameAllCategories(m_sCategoryFilter))
            m_sCategoryFilter = "*";
    }
    
    @Override
    protected String getNote(long lAutoID)
    {
        String theValue = null;
        
        if (App.DB != null)
        {
            // Fetches column 5 with a single-record query, because the list cursor carries only a
            // shortened note. Returns null when the record or the database is missing.
            Cursor cursor = App.DB.getDeal(lAutoID);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    theValue = cursor.getString(5);
                cursor.close();
            }
        }
        
        return theValue;
    }

    private void onCategoryViewClick(int iPosition)
    {
        // The position arrives through the view tag the binder sets while binding the category
        // line.
        showCategoryAddEditDeleteDialog(iPosition);
    }    
    
    @Override
    protected void createTabletModeActivities()
    {
        // In tablet mode the view and edit screens are created directly as objects and handed to
        // updateTabletModeActivities.
        m_cViewActivity = new DealViewActivity();
        m_cEditActivity = new DealActivity();
        updateTabletModeActivities();
    }
    
    public static Intent getLaunchIntent(Context context)
    {
        return new Intent(context, DealListActivity.class);
    }

    @Override
    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {           
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();

        // Ids 1, 2 and 3 mean delete, add category and set category. The list is never empty, so
        // an array is always returned.
        arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
        arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
        arrayOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
        
        // Create our array of options and return
        GenericOptionList.GenericOption[] theArray = null;
        if (arrayOptions.size() > 0)
            theArray = arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
        
        return theArray;
    }

    @Override
    protected void onMultiSelectMenuOption(long itemId, ArrayList<Object> arrayIds)
    {
        super.onMultiSelectMenuOption(itemId, arrayIds);
    }

    @Override
    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arrayIds, int iType)
    {
        if (App.DB == null)
            return;
        
        Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");
        // Adds the category to each selected record inside transactions committed every 20
        // records. Example: 45 records run in batches of 20, 20 and 5. The boolean passed is true
        // only for iType 3, the id under which the menu lists set_category.
        ArrayList<Long> arrayRecordIDs = arrayObjectToLong(arrayIds);
        App.DB.beginTransaction("DealsListActivity.onMultiSelectAddCategory()");
        int i = 0;
        for (Long lRecordID : arrayRecordIDs)
        {
            // Commit the transaction every 20 records
            if (i >= 20)
            {
                App.DB.endTransaction();
                App.DB.beginTransaction("DealsListActivity.onMultiSelectAddCategory()");
                i = 0;
            }
            i++;

            App.DB.addCategoryToDeal(sCategory, lRecordID, iType == 3, isCategoryPrivate(sCategory));
        }
        App.DB.endTransaction();
        
        enableMultiSelectMode(false);
        showRefresh(true);
    }
    
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayIds)
    {   
        if (App.DB == null)
            return;
        
        Log.d(TAG, "onMultiSelectDeleteConfirmed()");
        ArrayList<Long> arrayRecordIDs = arrayObjectToLong(arrayIds);
        // Each record is deleted with its own App.deleteDeal call. Multi-select then ends and the
        // list refreshes.
        for (Long lRecordID : arrayRecordIDs)
        {
            App.deleteDeal(getContext(), lRecordID);
        }
        
        enableMultiSelectMode(false);
        refreshList();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    /** 
     * Force the existing cursor to be re-queried from the database. 
     */
    private void requery()
    {
        // Cursor.requery reruns the same query, so changed sort or filter settings are not picked
        // up by it. Cached fields are cleared only when a cursor exists.
        Cursor cursor = getCursor();
        if (cursor != null)
        {
            cursor.requery();
            clearCachedFields();
        }
    }
    
    @Override
    protected boolean setSortOrderOption(String sKey)
    {
        boolean bResult = super.setSortOrderOption(sKey);
        
        // Only an accepted key is persisted as dealPrimarySortDirection and triggers a full
        // rebuild, because the direction is part of the ORDER BY text.
        if (bResult == true)
        {
            App.setPrefStr("dealPrimarySortDirection", sKey);
            refreshList(true);        
        }
        
        return bResult;
    }

    @Override
    protected void onSortBy(String sKey, long lAutoID)
    {
        // Only preferences change here, and no refresh is triggered in this method. A null or
        // unknown key leaves the preferences as they are.
        if (sKey != null)
        {
            if (sKey.equals("subject"))
                onSortSubject(false);
            else if (sKey.equals("actualCloseDate"))
                onSortActualCloseDate(false);
            else if (sKey.equals("clxcategory"))
                onSortCategory(false);
            else if (sKey.equals("status"))
                onSortStatus(false);
            else if (sKey.equals("estCloseDate"))
                onSortEstimatedCloseDate(false);
            else if (sKey.equals("modifiedHH"))
                onSortModified(false);
            else if (sKey.equals("createDate"))
                onSortCreateDate(false);
        }
    }

    @Override
    protected int getEditLayoutId()
    {
        return R.layout.deals_edit;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.mainmenu;
    }

    @Override
    protected int getRecordType()
    {
        return 9;
    }

    @Override
    protected int getViewLayoutId()
    {
        return R.layout.deal_view;
    }

    @Override
    protected int getVoiceCommandAppID()
    {
        return 11;
    }
    
    /**
     * Binds each cursor column to its row view. It formats the estimated close date, colors the
     * category line, fills the stage and contact text, masks private values, and shows a group
     * header only on the first row of each group. Returning false from setViewValue lets
     * SimpleCursorAdapter bind the view itself.
     */
    private class DealsViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        // members
        private ClxSimpleDateFormat mDueDateFormatUTC;
        private ClxSimpleDateFormat mDueDateFormatLocal;
        private ClxSimpleDateFormat mDueDateFormatDOWUTC;
        private ClxSimpleDateFormat mDueDateFormatDOWLocal;
        private ClxSimpleDateFormat mDueDateFormatYearUTC;
        /**
         * The cursor column the list is grouped by, or -1 for no grouping; it is set by
         * updateGroupByColumn.
         */
        private int m_iGroupByColumn = -1;
        private View.OnClickListener m_cOnClickListenerCategory = null;
        private long m_lTodayTime = 0;
        private boolean m_bShowCount = true;
        /**
         * Bounds, computed in the constructor, of the window in which close dates get a weekday
         * prefix.
         */
        private long m_lIncludeDOWMaxTime = 0;
        private long m_lIncludeDOWMinTime = 0;
        /**
         * The same instant as m_lTodayTime; dates before it are drawn in red.
         */
        private long mFirstMinuteOfToday = 0;
        /**
         * Stage definitions used to turn a stage and status pair into a name.
         */
        private ArrayList<Deals.DealStageInfo> m_listStages = null;
        
        // List position of each group header and the record count of each group, keyed by the upper case group value
        public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
        public Hashtable<String, Integer> m_hashHeaderCounts = new Hashtable<String, Integer>();
        
        // Constructor
        DealsViewBinder()
        {
            mDueDateFormatUTC = ClxSimpleDateFormat.getShortDateFormat(getContext());
            mDueDateFormatLocal = ClxSimpleDateFormat.getShortDateFormat(getContext());
            mDueDateFormatYearUTC = ClxSimpleDateFormat.getDateFormat(getContext());
   
            mDueDateFormatDOWUTC = new ClxSimpleDateFormat("EEE");
            mDueDateFormatDOWLocal = new ClxSimpleDateFormat("EEE");
            
            // Builds a UTC calendar at 00:00 on the local calendar date, so it compares directly
            // with dates stored as UTC midnight. This still holds on a local evening whose UTC
            // date has already moved to the next day.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar now = Calendar.getInstance();
            cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            mFirstMinuteOfToday = cal.getTimeInMillis();
            mFirstMinuteOfToday = (mFirstMinuteOfToday / 1000L) * 1000; // knock off millisecond so comparison works properly

            // Millisecond values for dates are always in UTC
            mDueDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDueDateFormatYearUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDueDateFormatDOWUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            // The header cache and the group column are set before any row is bound.
            resetHeaders();
            updateGroupByColumn();
            
            // Create the listener that will be used for clicking on a category views
            m_cOnClickListenerCategory = new View.OnClickListener()
            { 
                // The listener reads the position tag set during binding and opens the category
                // dialog for that row.
                public void onClick(View view) { onCategoryViewClick((Integer)view.getTag()); }
            };   
            
            // Initialize the current date time now for comparison, make it UTC
            m_lTodayTime = cal.getTimeInMillis();
            // From midnight, adding 14 days and setting the hour to 12 gives the upper bound.
            // Subtracting 28 days from that gives noon 14 days before today, the lower bound.
            cal.add(Calendar.DATE, 14);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            m_lIncludeDOWMaxTime = cal.getTimeInMillis();
            cal.add(Calendar.DATE, -28);
            m_lIncludeDOWMinTime = cal.getTimeInMillis();

            // The showGroupRecordCount preference decides whether the header count views show any
            // text.
            m_bShowCount = App.getPrefBool("showGroupRecordCount");
            m_listStages = Deals.getStages(getContext());
        }
        
        
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            boolean bReturn = false;
            
            if (view == null)
                return false;
            
            if (cursor == null)
                return false;
            
            Context context = getContext();
            int iDefaultColor = context.getResources().getColor(R.color.groupby_header);
            TextView tv = null;
            boolean bPrivate = false;
            long lRecordId = 0;
            
            if (cursor != null)
            {
                lRecordId = cursor.getLong(0);
            }
            
            try
            {
                if (App.useInterfaceV4OrHigher(context))
                    iDefaultColor = App.Colors.ColorGroupByBackground;
                    
                // Column 12 is the private flag used by every masking branch below.
                bPrivate = cursor.getLong(12) == 1;
                
                if (view instanceof TextView)
                    tv = (TextView)view;
                
                // The check box is matched by view id and always handled here. It is shown only in
                // multi-select mode, checked according to the selection state of this position.
                if (view.getId() == R.id.checkBoxSelected)
                {
                    CheckBox checkBox = ((CheckBox)view);
                    if (checkBox != null)
                    {
                        if (isMultiSelectMode() == true)
                        {
                            checkBox.setVisibility(View.VISIBLE);
                            checkBox.setChecked(isListItemSelected(cursor.getPosition()));
                        }
                        else
                        {
                            checkBox.setVisibility(View.GONE);
                        }                        
                    }
                    return true;                     
                }
                else if (columnIndex == 3)  // If looking at the estimated close date column
                {
                    try
                    {
                        // A cached estCloseDate for this record overrides the cursor value, so an
                        // edit made from the list shows before the next requery. A value of 0
                        // means no date and clears the text.
                        long lDate = Utility.verifyUntimedDateInUTC(cursor.getLong(3));
                        ClxSimpleDateFormat sdf = mDueDateFormatUTC;
                        ClxSimpleDateFormat sdfYear = mDueDateFormatYearUTC;
                        ClxSimpleDateFormat sdfDow = mDueDateFormatDOWUTC;
                        long lNow = lDate;
                        
                        if (isCachedField(lRecordId, "estCloseDate") == true)
                            lNow = getCachedLong(lRecordId, "estCloseDate");
                        
                        if (lNow == 0)
                        {
                            if (tv != null)
                                tv.setText("");
                        }
                        else
                        {
                            Calendar calNow = Calendar.getInstance();
                            // The current year is taken before calNow is moved to the date. A date
                            // in another year is formatted with the getDateFormat format instead
                            // of the short one.
                            int iNowYear = calNow.get(Calendar.YEAR); 
                            calNow.setTimeInMillis(lNow);
                            int iDueDateYear = calNow.get(Calendar.YEAR);
                            
                            // The format will include the year if they aren't in the same one
                            String sDate;
                            if (iDueDateYear == iNowYear)
                                sDate = sdf.format(lNow);
                            else
                                sDate = sdfYear.format(lNow);
                            
                            // Prefix the day of week for dates near today
                            if (lNow >= m_lTodayTime && lNow <= m_lIncludeDOWMaxTime)
                            {
                                // Dates from noon 14 days back to noon 14 days ahead get a weekday
                                // prefix. For example, a date 3 days ahead shows the weekday
                                // abbreviation, a space, then the short date.
                                sDate = sdfDow.format(lNow) + " " + sDate;
                            }
                            else if (lNow <= m_lTodayTime && lNow >= m_lIncludeDOWMinTime)
                            {
                                sDate = sdfDow.format(lNow) + " " + sDate;                                
                            }
                            
                            // Masking replaces only a non-empty date.
                            if (bPrivate == true && m_bMaskPrivate == true)
                            {
                                if (sDate != null && sDate.length() > 0)
                                    sDate = "*****";
                            }
                            
                            if (tv != null)
                            {
                                tv.setText(sDate);
                                
                                // Dates before today are shown in red, otherwise use black or white depending on theme
                                if (lNow < mFirstMinuteOfToday)
                                {
                                    tv.setTextColor(0xFFFF0000);
                                }
                                else
                                {
                                    // Dates from today on use white text on the black theme and
                                    // black text otherwise.
                                    if (m_iThemeID == R.style.CLTheme_Black)
                                        tv.setTextColor(0xFFFFFFFF);
                                    else
                                        tv.setTextColor(0xFF000000);
                                }
                            }
                        }
                        
                        bReturn = true;
                    }
                    catch(Exception ex2)
                    {
                        // A bad date is logged and shown blank, yet still counts as handled, so
                        // the adapter does not write the raw number.
                        Log.e(TAG, "Deal Due Date failed", ex2);
                        if (tv != null)
                            tv.setText("");
                                            
                        bReturn = true;
                    }
                }
                else if (view.getId() == R.id.CategoryLineViewCategory)
                {
                    String[] theCategoryArray;
                    ArrayList<Integer> theColors = new ArrayList<Integer>();
                    CategoryLineView categoryLine = (CategoryLineView) view;
                    // A cached multiCategory from a recent category edit overrides the cursor
                    // text.
                    String sCategories = cursor.getString(columnIndex);
                                    
                    if (isCachedField(lRecordId, "multiCategory"))
                    {
                        sCategories = getCachedString(lRecordId, "multiCategory");
                    }
                    
                    theCategoryArray = Categories.categoriesToArray(sCategories);
                    
                    if (theCategoryArray != null && theCategoryArray.length > 0)
                    {
                        for (String sCategory : theCategoryArray)
                            theColors.add(getCategoryColor(sCategory));
                    }
                    else
                    {
                        // A record without categories still gets one color, the one for the empty
                        // category name.
                        theColors.add(getCategoryColor(""));
                    }
                    
                    categoryLine.setColors(theColors);
    
                    // Reassign the category clickable view because this will have the right clicking tag for displaying the category menu
                    View dummyView = ((View)(view.getParent())).findViewById(R.id.ViewCategoryClickable);                    
                    // The clickable overlay is a sibling in the row. Because list rows are
                    // recycled, its listener and position tag are set again on every bind.
                    dummyView.setOnClickListener(m_cOnClickListenerCategory);
                    dummyView.setTag(Integer.valueOf(cursor.getPosition()));
                    
                    bReturn = true;
                }
                else if (view.getId() == R.id.deal_row_status_text)
                {
                    // The stage name comes from columns 37 and 9 matched against m_listStages; an
                    // unknown pair gives empty text.
                    String sStage = getStage(cursor.getLong(37), cursor.getLong(9));
                    ((TextView)view).setText(sStage);
                    bReturn = true;
                }
                else if (columnIndex == 14)
                {
                    String theText = "";
                    // Column 14 is a semicolon-separated name list, and only the first name is
                    // shown. A comma follows it when column 6, the location, is non-empty.
                    String[] arrayContacts = Utility.splitString(cursor.getString(14), ";");
                    bReturn = true;
                    if (arrayContacts != null && arrayContacts.length > 0)
                    {
                        // Use the first contact name
                        theText += arrayContacts[0];
                        if (cursor.getString(6).contentEquals("") == false)
                        {
                            theText += ", ";
                        }
                    }
                    
                    if (tv != null)
                        tv.setText(theText);
                }
            }
            catch (Exception ex1)
            {
                // A failure in the field branches skips the header logic below and returns what
                // was set so far.
                Log.e(TAG, "setViewValue() ViewID=" + view.getId() + ", ColumnIndex=" + columnIndex, ex1);
                return bReturn;
            }
            
            try
            {
                // Now handle the group headers, always check them
                // To make this work the cursor must be sorted via the column in GroupByColumn 
                if ((m_iGroupByColumn >= 0 || m_iGroupByColumn == -2) && (view.getId() == R.id.deal_row_section_header || 
                        view.getId() == R.id.LinearLayoutHeaderMain || view.getId() == R.id.deal_row_section_header_count))
                {
                    // Get the header associated with the group, this may be blank or null
                    String sGroupBy = getGroupBy(cursor);
                    if (sGroupBy == null)
                        sGroupBy = "";
                    
                    // If we have an offset for this header then this view is the one associated with it
                    Integer iHeaderOffset = m_hashHeaders.get(sGroupBy.toUpperCase());
                    // The count map is rewritten whenever the offset is missing, so clearing only
                    // m_hashHeaders in resetHeaders is enough to refresh both maps.
                    Integer iHeaderCount = m_hashHeaderCounts.get(sGroupBy.toUpperCase());
                    int iOriginalPosition = cursor.getPosition();
                    
                    if (iHeaderOffset == null)
                    {
                        // Example: group values A, A, B, B, B at rows 0 to 4, binding row 3. The
                        // backward scan counts row 2 and stops at row 1, giving offset 2; the
                        // forward scan adds row 4, giving a count of 3. A group that reaches row 0
                        // gets offset 0.
                        iHeaderCount = 1;
                        
                        // Scan backward until we reach a value that isn't the same as ourself
                        while (cursor.moveToPrevious() == true)
                        {
                            String theGroupByValue = getGroupBy(cursor);
                            if (theGroupByValue == null)
                                theGroupByValue = "";
                            
                            if (theGroupByValue.equalsIgnoreCase(sGroupBy) == false)
                            {
                                iHeaderOffset = (cursor.getPosition() + 1);
                                break;
                            }
                            
                            iHeaderCount++;
                        }

                        if (iHeaderOffset == null)
                            iHeaderOffset = 0;
                        
                        // Restoring the position matters because the adapter keeps binding the
                        // other views of this row from the same cursor.
                        cursor.moveToPosition(iOriginalPosition);   // restore the position to the current one

                        // Scan forward
                        while (cursor.moveToNext() == true)
                        {
                            String theGroupByValue = getGroupBy(cursor);
                            if (theGroupByValue == null)
                                theGroupByValue = "";
                            
                            if (theGroupByValue.equalsIgnoreCase(sGroupBy) == false)
                                break;
                            
                            iHeaderCount++;
                        }
                        
                        cursor.moveToPosition(iOriginalPosition);   // restore the position to the current one
    
                        // Cache the header so we don't have to do this calculation again
                        m_hashHeaders.put(sGroupBy.toUpperCase(), iHeaderOffset);
                        // Keys are upper-cased while the scans compare ignoring case, so values
                        // that differ only in case share one header.
                        m_hashHeaderCounts.put(sGroupBy.toUpperCase(), iHeaderCount);
                    }
                    
                    // If this cursor is at the header offset, this is the row where the header is to be displayed
                    if (iHeaderOffset != null && iOriginalPosition == iHeaderOffset)
                    {
                        int backgroundColor = iDefaultColor; 
                        int borderColor = iDefaultColor;
                        // For category grouping the raw column value is read again, and the
                        // no-category name becomes empty text. The header then takes that
                        // category's color, with a border color derived from it.
                        if (m_lGroupBy == 2)
                        {
                            sGroupBy = cursor.getString(m_iGroupByColumn);
                            
                            // Is it not categorized, if so convert to "" so it displays as the proper "No Category" text
                            if (sGroupBy != null && sGroupBy.equalsIgnoreCase(m_sNoCategoryName) == true)
                                sGroupBy = "";
                            
                            if (sGroupBy == null)
                                sGroupBy = "";
                            
                            // Update the view with the appropriate color of the category for this record
                            backgroundColor = getCategoryColor(sGroupBy);
                            borderColor = Categories.borderColor(backgroundColor);     // For categories always use the border color
                        }
                        
                        if (sGroupBy == null || sGroupBy.length() == 0)
                        {
                            // Empty group values get a resource label chosen by the group column.
                            int iCol = m_iGroupByColumn;
                            if (iCol == 2)
                                sGroupBy = getString(R.string.no_category);
                           	else if (iCol == 6)
                                sGroupBy = getString(R.string.no_location);
                            else if (iCol == 9)
                                sGroupBy = getString(R.string.no_status);
                            else if (iCol == 14)
                                sGroupBy = getString(R.string.no_contacts);
                        }
                                                
                        view.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            // If the color background is too dark, then use white text, otherwise use black text color
                            if (Categories.isColorDark(backgroundColor))
                                tv.setTextColor(0xFFFFFFFF);
                            else
                                tv.setTextColor(0xFF000000);

                            if (view.getId() == R.id.deal_row_section_header_count )
                            {
                                if (m_bShowCount)
                                {
                                    // The count text uses a singular string for 1; otherwise %1 in
                                    // the plural string is replaced with the count, so 3 puts "3"
                                    // in its place.
                                    if (iHeaderCount == 1)
                                        tv.setText(getContext().getString(R.string.groupby_record_count_1));
                                    else
                                        tv.setText(getContext().getString(R.string.groupby_record_count).replace("%1", iHeaderCount.toString()));
                                }
                                else
                                {
                                    tv.setText("");
                                }
                        	}
                            else
                                tv.setText(sGroupBy);
                            tv.setBackgroundColor(backgroundColor);
                        }
                        else
                        {
                            // A header view that is not a TextView gets the border color as its
                            // background.
                            view.setBackgroundColor(borderColor);
                        }
                    }
                    else
                    {
                        // Every other row of the group hides its header views, which also clears
                        // visibility left over on a recycled row.
                        view.setVisibility(View.GONE);
                    }
                    bReturn = true;
                }
                else if ((view.getId() == R.id.deal_row_section_header || view.getId() == R.id.LinearLayoutHeaderMain ||
                        view.getId() == R.id.deal_row_section_header_count))
                {              
                    // Without grouping, the header views are always hidden.
                    view.setVisibility(View.GONE);
                    bReturn = true;
                }
                   
                // If the field wasn't handled, just use the column value if it is a text view
                if (bReturn == false && tv != null)
                {
                    // Any view not handled above gets the raw column text, shown as ***** for a
                    // private record when masking is on.
                    String sText = cursor.getString(columnIndex);
                    if (bPrivate == true && m_bMaskPrivate == true)
                        sText = "*****";
                    
                    tv.setText(sText);
                    bReturn = true;
                }   
            }
            catch (Exception ex1)
            {
                Log.e(TAG, "setViewValue() ViewID=" + view.getId() + ", ColumnIndex=" + columnIndex, ex1);
            }
              
            return bReturn;
        }
        
        public void resetHeaders()
        {
            // Must be called whenever row positions may change, such as after a requery or a new
            // group choice. Otherwise headers appear at positions cached from old data.
            if (m_hashHeaders != null)
                m_hashHeaders.clear();
        }
        
        public void updateGroupByColumn()
        {
            // Set the column that will be used for grouping
            if (m_lGroupBy == 2)
                m_iGroupByColumn = 2;
            else if (m_lGroupBy == 1)
                m_iGroupByColumn = 6;
            else if (m_lGroupBy == 4)
                m_iGroupByColumn = 9;
            else if (m_lGroupBy == 5)
                m_iGroupByColumn = Deals.Fields.COL_JOINED_FULLNAME;
            else if (m_lGroupBy == 9)
                m_iGroupByColumn = 4;
            else if (m_lGroupBy == 6)
                m_iGroupByColumn = 3;
            else
                m_iGroupByColumn = -1;
        }
        
        // Returns the groupby column value from cursor's current row
        private String getGroupBy(Cursor cursor)
        {
            String sValue = "";
            Context context = getContext();
            
            // Date columns group by their formatted day, a weekday plus the short date in UTC, so
            // records on the same day share a header. A value of 0 or less gets a fixed resource
            // label.
            if (m_iGroupByColumn == 4)
            {
                long lDate = cursor.getLong(4);
                
                if (lDate > 0)
                {
                    sValue = mDueDateFormatUTC.format(lDate);
                    sValue = mDueDateFormatDOWUTC.format(lDate) + " " + sValue;
                }
                else
                {
                    sValue = getString(R.string.no_due_date);
                }
            }
            else if (m_iGroupByColumn == 3)
            {
                long lDate = cursor.getLong(3);
                
                if (lDate> 0)
                {
                    sValue = mDueDateFormatUTC.format(lDate);
                    sValue = mDueDateFormatDOWUTC.format(lDate) + " " + sValue;
                }
                else
                {
                    sValue = getString(R.string.no_start_date);
                }
            }
            else if (m_iGroupByColumn == 9)
            {
                // Stage grouping uses the stage name, so rows that share a name share a header.
                sValue = getStage(cursor.getLong(37), cursor.getLong(9));
            }
            else
            {
                sValue = cursor.getString(m_iGroupByColumn);
            }

            // Empty values for the category, location, stage and contact columns fall back to
            // resource labels, so their headers show text.
            if (sValue == null || sValue.length() == 0)
            {
                int iCol = m_iGroupByColumn;
                if (iCol == 2)
                    sValue = getString(R.string.no_category);
               	else if (iCol == 6)
                    sValue = getString(R.string.no_location);
                else if (iCol == 9)
                    sValue = getString(R.string.no_status);
                else if (iCol == Deals.Fields.COL_JOINED_FULLNAME)
                    sValue = getString(R.string.no_contacts);
            }
            
            return sValue;
        }
        
        // Returns the name of the stage matching the stage and status values
        private String getStage(long lStage, long lStatus)
        {
            // A linear search for the first definition whose stage and status both match; returns
            // empty text when none does.
            int iCount = m_listStages.size();
            for (int i = 0; i < iCount; i++)
            {
                Deals.DealStageInfo dsi = m_listStages.get(i);
                if (dsi.Stage == lStage && dsi.Status == lStatus)
                    return dsi.Name;

            }
            
            return "";
        }
        
        private int getCategoryColor(String sCategory)
        {
            Context context = getContext();
            int iDefaultColor = context.getResources().getColor(R.color.groupby_header);
            // Delegates to the activity's category color lookup.
            return DealListActivity.this.getCategoryColor(sCategory);
        }
    }
    
    /**
     * Adds theme styling and category-line sizing to new rows, and tags each bound row with its
     * cursor position.
     */
    private class DealCursorAdapter extends SimpleCursorAdapter
    {
        // Display metrics for this activity
        private DisplayMetrics m_dm = null;
        
        public DealCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);

            // The display metrics are read once and used to convert the dp margin to pixels in
            // newView.
            m_dm = App.getDisplayMetrics(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View v = super.newView(context, cursor, parent);

            // Apply the theme font styles to the row's text views
            ((TextView) v.findViewById(R.id.deal_row_section_header)).setTextAppearance(getContext(), getStyle());
            ((TextView) v.findViewById(R.id.deal_row_section_header_count)).setTextAppearance(getContext(), getStyle());
            ((TextView) v.findViewById(R.id.deal_row_subject)).setTextAppearance(getContext(), getStyle());
            ((TextView) v.findViewById(R.id.deal_row_estimatedclosedate)).setTextAppearance(getContext(), getStyle());
            
            // These views are checked for null before styling, so a row without one of them still
            // inflates.
            if (v.findViewById(R.id.deal_row_link) != null)
                ((TextView) v.findViewById(R.id.deal_row_link)).setTextAppearance(getContext(), getStyleSmall());
            
            if (v.findViewById(R.id.deal_row_location) != null)
                ((TextView) v.findViewById(R.id.deal_row_location)).setTextAppearance(getContext(), getStyleSmall());
            
            if (v.findViewById(R.id.deal_row_status) != null)
                ((TextView) v.findViewById(R.id.deal_row_status)).setTextAppearance(getContext(), getStyleSmall());
            
            if (v.findViewById(R.id.deal_row_status_text) != null)
                ((TextView) v.findViewById(R.id.deal_row_status_text)).setTextAppearance(getContext(), getStyleSmall());
            
            BaseActivity.updateAllFonts((ViewGroup) v);
            
            // Size the category lines to fit the row
            View parentView = v.findViewById(R.id.LinearLayoutLines);
            // Measuring with UNSPECIFIED gives the lines container its natural height before
            // layout. A height of 0 leaves the category line untouched.
            parentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int iParentHeight = parentView.getMeasuredHeight();
            
            if (iParentHeight > 0)
            {
                if (App.useInterfaceV4OrHigher(getContext()) == true)
                { 
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams(); 
                    // On V4 the line gets a 2 dp left margin, for example 3 px at density 1.5.
                    // Older interfaces instead stretch the line to the container height.
                    lp.leftMargin = (int) (2 * m_dm.density);
                }
                else
                {
                    v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iParentHeight; 
                }
            }
            
            return v;
        }  

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);
            // The row and the status-date view get the position as their tag after the base
            // binding, the same way the binder tags the category overlay, so a clicked view can be
            // traced back to its cursor row.
            view.setTag(Integer.valueOf(cursor.getPosition()));
            view.findViewById(R.id.ViewStatusDateClickable).setTag(Integer.valueOf(cursor.getPosition()));
        }
    }
}
