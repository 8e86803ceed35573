/*
 * Shows the memo records as a list that can be filtered by category and typed text, sorted by
 * subject, modified time or category, and grouped under headers by category or by linked contact.
 * buildQueryInfo turns preferences and the current filters into an ORDER BY clause and query
 * information. buildCursor runs that query, and the refresh paths swap the new cursor into
 * MemoCursorAdapter, whose MemosViewBinder draws each row, masks private text and computes group
 * headers and counts by scanning the cursor. Header positions are cached, so buildCursor clears
 * them on every rebuild and callers that requery in place clear them first. On a phone, viewing,
 * adding and editing open MemoViewActivity or MemoActivity for a result; in tablet mode they go
 * through showTabletViewRecord and showTabletEditRecord instead.
 */
package com.zaldanix.clusbsync.activities.memos;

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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.MemosListActivityPlanPlus;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetMemosLarge;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.settings.MemosOptionsActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Implements FilterQueryProvider so the adapter's text filter is answered by runQuery with a memo
 * query.
 */
public class MemosListActivity extends BaseListActivity implements FilterQueryProvider
{
	private static final String 			TAG = "MemosListActivity";
	
	/**
	 * Static, so it outlives this instance; buildCursor overwrites it each time it builds a query,
	 * including the extra query made for text-to-speech.
	 */
	public static ClSqlDatabase.QueryInfo 	m_cLastQueryInfo = null;	// Most recent query information
    
    /**
     * Static like the query info; onCreate and onDestroy reset it to -1, and only the phone path
     * of onView sets it, to the adapter position of the memo being opened.
     */
    public static int                       m_iCursorPosition   = -1;   // Position of the last viewed record in the list
    
    /**
     * Column list for the list query; FIELD_SUBJECT through FIELD_MULTICATEGORY are indexes into
     * this array, so reordering or inserting a name here means updating them. The note is
     * requested as a substr preview of newnote rather than the full text.
     */
    protected static final String[] MEMO_FIELDS = new String[] {
        "subject", "_id", "private", "clxcategory", "substr(newnote,0,100)", "multiCategory" };
    protected static final int FIELD_SUBJECT = 0;
    protected static final int FIELD_ID      = 1;
    protected static final int FIELD_PRIVATE = 2;
    protected static final int FIELD_CATEGORY = 3;
    protected static final int FIELD_NEWNOTE = 4;
    protected static final int FIELD_MULTICATEGORY = 5;
    /**
     * Equals 6, one past the last index of MEMO_FIELDS, so it addresses a column that lies beyond
     * the listed fields in the cursor.
     */
    protected static final int FIELD_JOINED_CONTACTS = MEMO_FIELDS.length;  // Used with group by contacts

    /**
     * Created in setupCursorAndListView; several methods call resetHeaders on it directly, so they
     * depend on the list having been set up first.
     */
    protected MemosViewBinder           m_cMemosViewBinder = null;
    /**
     * Snapshot of the large memo widget's settings taken in onResume and compared in onPause to
     * decide whether the widget must be redrawn.
     */
    protected ContentValues             m_valuesWidgetSettingsMemosLarge  = null;
        
    /**
     * Called by the adapter's filter with the text typed into the search field: the text is stored
     * as the current filter so buildCursor's query includes it, and the new cursor is handed to
     * the activity to manage its lifecycle.
     */
    @Override public Cursor runQuery(CharSequence constraint)
    {
    	m_sFilter = constraint.toString();
    	
        Cursor c = buildCursor();
        if (c != null)
            startManagingCursor(c);
        return c;
    }
    
    /**
     * Record type 4 is the same value this class passes to onUserDeletedRecord,
     * onUserChangedRecord, the title bar and the search bar options.
     */
    @Override
    protected int getRecordType()       { return 4; }
    
    @Override
    protected int getMenuId()           { return R.menu.mainmenu; }
    
    @Override
    protected int getVoiceCommandAppID(){ return 5; }

    /**
     * Picks the edit layout by interface version: the newer layout when App.useInterfaceV4OrHigher
     * is true, otherwise the older memo layout.
     */
    @Override
    protected int getEditLayoutId()
    {
        if( App.useInterfaceV4OrHigher(getContext()) == true )
            return R.layout.memo_edit_newinterface; 
        else
            return R.layout.memo;
    }
    
    @Override
    protected int getViewLayoutId()
    {
        return R.layout.memo_view;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Clear the remembered list position, since the static value may remain from an earlier
        // instance of this screen.
        m_iCursorPosition = -1;
        
        // The embedded view and edit activities are created before initializeView, whose
        // setupCursorAndListView may ask to show a record in tablet mode.
        if( isTabletMode() == true )
            createTabletModeActivities();
        
        // Android only accepts window features before content is set, so this must precede
        // initializeView, which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent intent = getIntent();        

        // Default the data URI to the memo content URI when the launching intent has none.
        if (intent.getData() == null)
            intent.setData(Memos.CONTENT_URI);

        // The database must open before any query; on failure the screen either asks for the
        // encryption password or closes.
        ClSqlDatabase.OpenDatabaseResult initializeStatus = App.initialize(this);
        if( initializeStatus != ClSqlDatabase.OpenDatabaseResult.Success )
        {
            // With encryption enabled the layout is built and verifyEncryptionPassword is called
            // instead of closing; in this branch the context menu id and grouping preferences
            // below are not loaded.
            if( ClSqlDatabase.useEncryption(getContext()) == true )
            {
                initializeView();
                verifyEncryptionPassword();
            }
            else
            {
                // Without encryption the failure closes the screen, logs it and shows the
                // sd-card-not-available message.
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
            
            return;
        }

	    // Set the context menu layout for list view clicks
	    m_iContextMenuID = R.menu.memo_list_context;
        // Grouping and its direction come from preferences here, before initializeView builds the
        // first query with them; 0 means no grouping.
        m_lGroupBy = App.getPrefLong("groupByMemos", 0L);
        m_lGroupBySortOrder = App.getPrefLong("groupByMemosSortOrder");
	    
        initializeView();
    }

    @Override
    protected void initializeView()
    {
    	// Rebuilds the whole screen, so it is also used to apply a display size change: it calls
    	// setContentView again, re-reads preferences and recreates the adapter and binder.
    	super.initializeView();

    	setContentView(R.layout.base_list);
       
        // Setup the title bar
        TitleBarHelper.addTitleBar( this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 4 );
        
        // On a phone the right-hand details pane is hidden so the list uses the full width.
        if( isTabletMode() == false )
        {
            View layoutDetails = findViewById(R.id.LinearLayoutRight);
            layoutDetails.setVisibility(View.GONE);
        }
    
        setupListItemContextMenu();
        
        ListView listview = getListView();
        listview.setFastScrollEnabled(true);
        
        m_spScheme = (Spinner)findViewById( R.id.SpinnerScheme );
        
        // Reset the selected direction index before applying the saved direction;
        // setSortOrderOption, overridden below, saves the preference and rebuilds the list only
        // when the base class reports a change.
        m_iSelectedSortOrderOptionsIndex = 0;
        setSortOrderOption( App.getPrefStr("memoPrimarySortDirection", "ASC") );
        // Rebuild the sort field options and resolve which one is selected.
        getSortByOptions(true);
        
        initContextMenu();
        // The left list container gets the context menu so onOptions can open it when there are no
        // alternate items.
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        // Category data and the filter button are prepared before the cursor is built, since
        // buildCursor reads getCategoryFilter.
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
        setupCursorAndListView();
        
        initializeFilterEditText(false);
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Without an open database nothing else runs, so neither the last-screen preference nor
		// the widget snapshot is updated.
		if( App.DB == null )
			return;

        App.setPrefStr("lastScreen", MemosListActivity.class.getName());
        
        // Taken on each resume so onPause compares against the settings as they were when the
        // screen appeared.
        m_valuesWidgetSettingsMemosLarge = WidgetMemosLarge.getWidgetSettings(getContext());
	}
	
    /**
     * Menu item in the option menu was selected.  Return true
     * if processed.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Delegates every options-menu item to the shared onMenuItem handler, whose result becomes
    	// the return value.
    	return onMenuItem(item.getItemId());
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Show the search bar when the search key is pressed
        if( keyCode == KeyEvent.KEYCODE_SEARCH )
        {
            // Show the search bar, then still pass the key to the base class so its default
            // handling also runs.
            onShowSearch();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * @return True if the item was viewed
     */
    @Override
    protected boolean onView(int position, final long lMemoId)
    {
        // The base class decides whether the record may be viewed; nothing more happens here if it
        // returns false.
        boolean viewed = super.onView(position, lMemoId);

        if( viewed == true )
        {
            if( isTabletMode() == true )
            {
                // Tablet mode shows the memo in the embedded pane instead of starting a new
                // screen.
                showTabletViewRecord(lMemoId);
            }
            else
            {
                // Remember which row was opened in the static m_iCursorPosition.
                m_iCursorPosition = position;
                // Build the record URI by appending the id, e.g. id 42 gives the memo content URI
                // followed by /42.
                Uri uri = ContentUris.withAppendedId(Memos.CONTENT_URI, lMemoId);
                
                Intent intent = new Intent(this, MemoViewActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                // Started for a result so onActivityResult can reset headers and requery when the
                // view screen returns.
                startActivityForResult(intent, ACTIVITY_VIEWRECORD);
            }
        }
        
        return viewed;
    }
    
    @Override
    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
        // Capture the size before the base class call, which may update m_iDisplaySizeID, so the
        // comparison below still sees the previous value.
        final int iOldDisplaySizeID = m_iDisplaySizeID;
        super.onChangeDisplaySize(iDisplaySizeID);
        
        // Nothing is rebuilt when the same size is chosen again.
        if( iOldDisplaySizeID != iDisplaySizeID )
        {
            if( App.useInterfaceV4OrHigher(getContext()) == true )
            {
                // If we are using the new interface then actually perform the change display size
                // now without asking.
                onChangeDisplaySizeRefresh();
            }
            else
            {
                // Older interface: ask whether the new size should also apply to the memo view and
                // edit screens; either answer refreshes the list.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.change_display_size_question);
    
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Save the display size to the edit and view activities
                        onChangeDisplaySizeRefresh();
                        
                        // Yes also stores the size just chosen for both the view screen and the
                        // edit screen.
                        DejaLink.saveDisplaySize(MemoViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(MemoActivity.class, m_iDisplaySizeID, 0);
                    }
                });
                
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Refresh the list using the new style.
                        onChangeDisplaySizeRefresh();
                    }
                });
                
                builder.show();
            }
        } 
    }
    
    /**
     * Applies a new display size by rebuilding the layout and adapter through initializeView, then
     * tells the new adapter to redraw its rows.
     */
    protected void onChangeDisplaySizeRefresh()
    {
        initializeView();
        
        // This is the adapter just created by initializeView, not the one in use before.
        SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
        ca.notifyDataSetChanged();
    }

    /**
     * Add the current record. 
     */
    @Override
    public void onAdd()
    {
        super.onAdd();
        
        if( isTabletMode() == true )
        {
            // In tablet mode the embedded editor is opened with id 0, the value this class uses
            // for no record.
            showTabletEditRecord(0);
        }
        else
        {
            // Preset the new memo's category from the list filter only when the filter names a
            // single category: "*" and "-" are skipped, and so is any filter when a default memo
            // category is set. For example, a filter of Work with no default adds
            // extraCategory=Work.
            final String sCategoryFilter = getFirstCategoryFilter();
            Intent intent = new Intent( this, MemoActivity.class );
            intent.setAction(Intent.ACTION_INSERT);
            
            // Only add the selected category if the filter name is valid and a default is not set
            if( (sCategoryFilter != null && sCategoryFilter.equalsIgnoreCase("*") == false && sCategoryFilter.equalsIgnoreCase("-") == false) )
            {
                String sDefaultCategory = App.getPrefStr("defaultCategoryMemo", "");
                if( sDefaultCategory == null || sDefaultCategory.length() == 0 )
                    intent.putExtra("extraCategory", sCategoryFilter); 
            }
            // Launch the new memo activity
            startActivityForResult(intent, ACTIVITY_ADDRECORD);
        }
    }
    
    @Override
    protected void onDelete(long id)
    {
        super.onDelete(id);
        
        // Fetch only the subject, column 1 of the getMemo cursor, for the confirmation text; if
        // the record is missing the subject stays empty and the dialog still appears.
        Cursor c = App.DB.getMemo(id);
        String sSubject = "";
        if( c != null )
        {
            if( c.moveToFirst() == true )
                sSubject = c.getString(1);
            c.close();
        }
        
        // The delete itself happens inside App.deleteMemoConfirm; this callback runs afterwards,
        // whatever code it receives, and refreshes the screen.
        App.deleteMemoConfirm( getContext(), id, sSubject, new DejaLink.GenericCallback()
        {
            @Override
            public void onComplete(int returnCode)
            {
                // What to do when the dialog completes
                if( returnCode == -1 && isTabletMode() == true )
                    m_lViewRecordId = 0;     // Clear the currently viewed record ID
                
                if( isMultiSelectMode() == true )
                    enableMultiSelectMode(false);   // Disable multiple selection
                
                refreshList();

                // Call this again in case a different record was selected in the event they just deleted
                // the currently being viewed record.
                if( isTabletMode() == true )
                    showTabletViewRecord(m_lViewRecordId);
                
                // Report the deletion with this screen's record type 4.
                onUserDeletedRecord(4, id);
            }
        });
    }
    
    @Override
    protected boolean onEdit(int position, long id, Bundle bundleAddValues)
    {
        boolean edited = super.onEdit(position, id, bundleAddValues);        

        if( edited == true )
        {
            // Only try to display the record if it is a valid record
            if( isTabletMode() == true )
            {
                // An id of 0 keeps the memo already shown in the pane; the editor opens only if
                // some memo is selected.
                if( id != 0 )
                    m_lViewRecordId = id;
                
                if( m_lViewRecordId != 0 )
                    showTabletEditRecord(m_lViewRecordId, bundleAddValues);
            }
            else
            {
                // Phone path: open MemoActivity on the record URI for editing and forward any
                // extra values in bundleAddValues to it.
                Uri uri = ContentUris.withAppendedId(Memos.CONTENT_URI, id);
                Intent intent = new Intent( this, MemoActivity.class );
                
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                if( bundleAddValues != null )
                    intent.putExtras(bundleAddValues);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
            }
        }
        
        return edited; 
    }

    /**
     * Put up the options activity
     */
    public void onOptions()
    {
        super.onOptions();
        
        // When alternate context items exist, open the memo options screen; otherwise show the
        // context menu of the list container registered in initializeView.
        if( m_arrayAlternateContextItems != null )
        {
            Intent intent = new Intent( this, MemosOptionsActivity.class);
            startActivity(intent);
        }
        else
        {
            openContextMenu( findViewById(R.id.LinearLayoutLeft) ); 
        }
    }
    
    /**
     * Refreshes the rows one of two ways: with bRequery false and a cursor present, the current
     * cursor is requeried in place; otherwise the old cursor is closed and buildCursor runs the
     * query again with current preferences and filters, and the adapter switches to it. Nothing
     * happens when there is no adapter yet.
     */
    protected void refreshList(boolean bRequery)
    {
        SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
        if (ca != null)
        {
            try
            {
                Cursor c = getCursor();
                
                if( bRequery == false && c != null )
                {
                    // A requery keeps the old ORDER BY and filters, so changes to sort, grouping
                    // or category need bRequery true instead.
                    c.requery();
                }
                else
                {
                    if (c != null)
                        c.close();
                    
                    c = buildCursor();
                    if (c != null)
                        ca.changeCursor(c);
                }
            }
            catch( Exception e )
            {
                // A problem has occurred dealing with the cursor, so rebuild it.
                Log.e(TAG, "refreshList()", e);
                
	            // Any failure falls back to a full rebuild with a new cursor.
	            Cursor c = getCursor();
	            if( c != null )
	                c.close();

                c = buildCursor();
                if( c != null )
                    ca.changeCursor(c);
            }
        }
    }
    
    /**
     * Edit and delete are hidden when the menu's row can't be reached in the cursor; email,
     * shortcut and speech items appear only in tablet mode with a memo in the view pane. Any
     * exception is logged and leaves the menu as the base class adjusted it.
     */
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo){
        super.adjustContextMenu(menu, menuInfo);
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
            Cursor c = null;
            boolean showExtra = false;
            
            if (ca != null)
                c = ca.getCursor();

            // Make sure they have actually selected an item in the list
            if (info != null && c != null && c.moveToPosition(info.position) == false)
            {
                // If there is no selection the shouldn't be able to edit or delete
                if( menu.findItem(R.id.item_menu_edit) != null )
                    menu.findItem(R.id.item_menu_edit).setVisible(false);
                if( menu.findItem(R.id.item_menu_delete) != null )
                    menu.findItem(R.id.item_menu_delete).setVisible(false);
            }
            
            // showExtra starts false, so on a phone these three items are always hidden.
            if( isTabletMode() == true )
            {
                // If we are on the tablet edition then only show these if there is a view record, otherwise there is no note/subject to process
                if( isTabletModeOnViewRecord() == true )
                {
                    showExtra = true;
                }
            }

            if (menu.findItem(R.id.item_menu_email) != null)
                menu.findItem(R.id.item_menu_email).setVisible(showExtra);

            if (menu.findItem(R.id.item_menu_createshortcut) != null)
                menu.findItem(R.id.item_menu_createshortcut).setVisible(showExtra);

            if (menu.findItem(R.id.item_menu_tts_record) != null)
                menu.findItem(R.id.item_menu_tts_record).setVisible(showExtra);
        }
        catch( Exception e )
        {
            Log.e(TAG, "adjustContextMenu()", e);
        }
    }
    
    protected void onChangeCategoryFilter(String sCategoryName)
    {
        super.onChangeCategoryFilter(sCategoryName);
        // Saved under memoCategory, the key loadCategoryFilter reads on the next launch.
        App.setPrefStr("memoCategory", sCategoryName);

        // Build first and swap only when a cursor comes back, so a failed query leaves the
        // existing rows on screen.
        Cursor c = buildCursor();
        if( c != null )
        {
            Cursor oldCursor = getCursor();
            if( oldCursor != null )
                oldCursor.close();
            
            SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
            ca.changeCursor(c);
        }
    }
    
    /**
     * Runs the list query from the current state and returns the cursor without attaching it;
     * callers swap it into the adapter. Returns null without a database.
     */
    protected Cursor buildCursor()
    {
        if( App.DB == null )
            return null;
        
	    // The private flag passed on is the inverse of m_bHidePrivate, and it is forced to false
	    // while private records are masked and search text is entered. For example, with
	    // m_bHidePrivate false it starts true, and typing any search text with masking on turns it
	    // false.
	    boolean bHidePrivate = !m_bHidePrivate;
	    if( m_bMaskPrivate == true && getFilter() != null && getFilter().length() > 0 )
	        bHidePrivate = false;
	    ClSqlDatabase.QueryInfo queryInfo = buildQueryInfo(MEMO_FIELDS, getCategoryFilter(), m_lGroupBy, bHidePrivate, getFilter(), m_lGroupBySortOrder );
        Cursor c = App.DB.getMemos(queryInfo);
        m_cLastQueryInfo = queryInfo;
        
        // In tablet mode with no memo chosen, the pane defaults to the first non-private row of
        // the new result.
        if( isTabletMode() == true && m_lViewRecordId == 0 )
            m_lViewRecordId = getFirstNonPrivateRecordId(c);
        
        // Row order may have changed, so cached header positions are cleared.
        if( m_cMemosViewBinder != null )
            m_cMemosViewBinder.resetHeaders();

        return c;
    }
    
    /**
     * See description of buildQueryInfo(String[] sFields, String sCategoryName, long lGroupBy, boolean bHidePrivate, String sFilter, long lGroupByToSortOrder)
     * @param context Context to get preferences and string values from
     * @param sCategoryName Name of the category to filter by
     * @return Query information for the memo list
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(Context context, String sCategoryName)
    {
        // Private records are hidden only when both the maskPrivate and hidePrivate preferences
        // are 0; for example maskPrivate 1 keeps them in the query.
        boolean bHidePrivate = App.getPrefLong(context, "maskPrivate") == 0 && App.getPrefLong(context, "hidePrivate") == 0;
        
        // Grouping itself is off here (0 is passed below) but its saved direction still reaches
        // the query.
        long lGroupByToSortOrder = App.getPrefLong("groupByMemosSortOrder");
        // A null category and the localized all-categories name both become "*", the wildcard the
        // rest of this class uses for all categories.
        if( sCategoryName == null )
            sCategoryName = "*";
        if( sCategoryName.equalsIgnoreCase(context.getString(R.string.all_categories)) == true )
            sCategoryName = "*";
        
        // Requests every memo field rather than the list's MEMO_FIELDS, with no text filter.
        return buildQueryInfo(Memos.Fields.FIELDS_ALL, sCategoryName, 0, bHidePrivate, null, lGroupByToSortOrder);
    }
    
    /**
     * Builds the query information for the memo list view based on various filter criteria. Each parameter is described below:
     * @param sFields String array of fields to request in query
     * @param sCategoryName Category to match against multi category field
     * @param lGroupBy Integer value representing what to group by 
     * @param bHidePrivate True to hide private records
     * @param sFilter String to match with the subject field value
     * @param lGroupByToSortOrder Sort order of the groups, 0 for ascending
     * @return Resulting query information represents the list that will be displayed
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(String[] sFields, String sCategoryName, final long lGroupBy, boolean bHidePrivate, String sFilter, long lGroupByToSortOrder )
    {
        // SQL associated with the cursor
        String sSQL = null;
        // Set when ordering starts with specialCode; passed to getMemosQuery together with the
        // clause.
        boolean bSpecialCodeOnSQL  = false;
        // Set for contact grouping and passed to getMemosQuery, whose clause then orders by
        // contacts.fullName.
        boolean joinContacts       = false;
        String sSpecialCodeOrder = "DESC";
        String sOrder = "ASC";
        // Group direction: 0 sorts groups ascending and specialCode descending; any other value
        // swaps both.
        if( lGroupByToSortOrder == 0 )
        {
            sOrder = "ASC";
            sSpecialCodeOrder = "DESC";
        }
        else
        {
            sOrder = "DESC";
            sSpecialCodeOrder = "ASC";
        }
        
        // Sort field and direction come from preferences. modifiedHH is mapped to memos.sortTime
        // with its direction flipped, so a saved ASC becomes DESC; note gets localized collation.
        String sSortBy = App.getPrefStr("memoPrimarySort", "subject");
        String sSortBySQL = sSortBy;
        String sSortByOrder = App.getPrefStr("memoPrimarySortDirection", "ASC");
        if( sSortBySQL.equals("modifiedHH") == true )
        {
            sSortBySQL = "memos.sortTime";
            if( sSortByOrder.equals("ASC") == true )
                sSortByOrder = "DESC";
            else
                sSortByOrder = "ASC";
        }
        else if( sSortBySQL.equals("note") == true )
        {
            sSortBySQL += " COLLATE LOCALIZED";
        }
        
        // Worked values: modifiedHH with ASC gives memos.sortTime DESC, subject COLLATE LOCALIZED;
        // note with ASC gives note COLLATE LOCALIZED ASC, which the replace below turns into
        // subject COLLATE LOCALIZED ASC; subject with DESC stays subject DESC.
        sSQL = sSortBySQL + " " + sSortByOrder;
        // Every occurrence of the text note in the clause is replaced by subject, not only a
        // leading field name.
        sSQL = sSQL.replace("note", "subject");
        // Any other sort field gets subject as a tie-breaker, e.g. clxcategory ASC, subject
        // COLLATE LOCALIZED.
        if( sSortBy.equals("subject") == false && sSortBy.equals("note") == false )
            sSQL += ", subject COLLATE LOCALIZED";

	    // If grouping is on then setup the query accordingly
	    switch( (int)lGroupBy )
	    {
	        // Group by category: with one category selected, category order is put in front of the
	        // sort clause. With all categories ("*" or null), specialCode leads, so with default
	        // preferences the clause becomes specialCode DESC, clxcategory COLLATE LOCALIZED ASC,
	        // subject ASC.
	        case 1:
	        {
	            // See if we want to include category in the SQL, if they have selected a specific category
	            // then grouping by category on top of this makes no sense.
	            if( sCategoryName != null && sCategoryName.equalsIgnoreCase("*") == false )
	            {
		            sSQL = "clxcategory COLLATE LOCALIZED " + sOrder + ", " + sSQL;
	            }
	            else
	            {
	                bSpecialCodeOnSQL = true;   // Sort by the special code first when showing all categories
	                sSQL = "specialCode " + sSpecialCodeOrder + 
	                       ", clxcategory COLLATE LOCALIZED " + sOrder + 
	                       ", " + sSQL;
	            }
	            break;
	        }
	        
            // Group by contacts replaces the whole clause, so the primary sort preference is
            // ignored while this grouping is on.
            case 2:
            {
                joinContacts = true;
                sSQL = "contacts.fullName COLLATE LOCALIZED " + sOrder;
                break;
            }
            
	        // 0 and any unlisted value keep the primary sort alone.
	        case 0:
	        default:
	        {
	            // Do nothing, the default sort by is applied
	            break;
	        }
	    }        

	    // Only after the switch are null and empty names mapped to "*" for the query.
	    if( sCategoryName == null || sCategoryName.length() == 0 )
	        sCategoryName = "*";
	    
        // Without a database there is no query information, and callers get null.
        if( App.DB != null )
            return App.DB.getMemosQuery(sFields, sFilter, sCategoryName, sSQL, bHidePrivate, bSpecialCodeOnSQL, joinContacts );
        else
            return null;
    }
    
    /**
     * True only when the row exists in the adapter's current cursor and its private column equals
     * 1.
     */
    @Override
    protected boolean isPrivate(int position)
    {
        SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
        Cursor c = ca.getCursor();
        return ( c != null && c.moveToPosition(position) == true && c.getLong(FIELD_PRIVATE) == 1 );
    }

    /**
     * @return Return the record ID of the first non-private record currently selected
     */
    protected long getFirstNonPrivateRecordId()
    {
        // Searches the adapter's current cursor, moving its position.
        SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
        return getFirstNonPrivateRecordId(ca.getCursor());
    }
    
    /**
     * @param c Cursor to search for first non-private record ID
     * @return Return the record ID of the first non-private record currently selected
     */
    protected long getFirstNonPrivateRecordId(Cursor c)
    {
        // Skips rows whose private column is 1 and returns the first other row's id. Example: rows
        // flagged 1, 1, 0 return the third row's id; if every row is private the loop stops past
        // the last row, isAfterLast is true and 0 results; an empty cursor also gives 0.
        if( c.moveToFirst() == true )
        {
            while( c.getInt(FIELD_PRIVATE) == 1 )
            {
                if( c.moveToNext() == false )
                    break;
            }
            
            if( c.isAfterLast() == false )
                return c.getLong(FIELD_ID);
        }
        
        return 0;
    }
     
    @Override
    protected void onGroupBy()
    { 
        super.onGroupBy();
        
        // Persist the chosen grouping and direction so onCreate restores them on later launches.
        App.setPrefLong("groupByMemos", m_lGroupBy);
        App.setPrefLong("groupByMemosSortOrder", m_lGroupBySortOrder);
        
        // If grouping by category make sure they do not currently have sorting by category turned on because they will 
        // cancel each other out.
        if( m_lGroupBy == 1L && App.getPrefStr("memoPrimarySort").equalsIgnoreCase("clxcategory") == true )
            App.setPrefStr("memoPrimarySort", "note");
        
        // The header cache and grouping column change before the rebuild, because the binder reads
        // m_iGroupByColumn while binding the new rows.
        m_cMemosViewBinder.resetHeaders();
        m_cMemosViewBinder.updateGroupByColumn();
        // True forces a new query so the new ORDER BY takes effect; a plain requery would keep the
        // old one.
        refreshList(true);
        
        // Update the sort by drop down
        getSortByOptions(true);
    }
    
    @Override
    protected GenericOption[] getGroupByOptions()
    {
        // Built once and cached; the ids 0, 1 and 2 are the values buildQueryInfo's switch and
        // updateGroupByColumn treat as none, category and contacts.
        if( m_cGroupBy == null )
        {
	        ArrayList<GenericOption> options = new ArrayList<GenericOption>();
	        options.add( new GenericOption(0L, getString(R.string.None)) );
	        options.add( new GenericOption(1L, getString(R.string.Category)) );
	        options.add( new GenericOption(2L, getString(R.string.contacts)) );
	        m_cGroupBy = options.toArray(new GenericOption[options.size()]);
        }
        
        return m_cGroupBy;
    }
    
    /**
     * Build the cursor and the list adapter for the list view.
     */
    protected void setupCursorAndListView()
    {
        // Creates the adapter around a fresh cursor, installs the binder and filter provider, and
        // caches category colors; any failure is logged and the method returns.
        try
        {
            // The cursor stays null without a database, so the adapter starts empty.
            Cursor c = null;
            
            if( App.DB != null )
            {
                c = buildCursor();
                
                // In tablet mode, show the memo chosen by buildCursor in the pane unless
                // m_cTabletActivity is already set.
                if( isTabletMode() == true && m_cTabletActivity == null )
                    showTabletViewRecord(m_lViewRecordId);
            }

            // Now create an array adapter and set it to display using our row
            SimpleCursorAdapter records = new MemoCursorAdapter(this, R.layout.memo_row, 
                         c, new String[] { "subject", "clxcategory", "clxcategory", "substr(newnote,0,100)", "clxcategory", "multiCategory", "_id", "_id" },
                         new int[] { R.id.memo_row_subject, R.id.memo_row_section_header, R.id.LinearLayoutCategory, R.id.memo_row_note, R.id.LinearLayoutHeaderMain, R.id.CategoryLineViewCategory, R.id.checkBoxSelected, R.id.memo_row_section_header_count }
            );
            // The from and to arrays pair by index: clxcategory feeds the section header, the
            // category container and the main header, and _id feeds the checkbox and header count,
            // so the binder is called for each of those views. The new binder's constructor also
            // resets headers and picks the grouping column.
            m_cMemosViewBinder = new MemosViewBinder();
            records.setViewBinder(m_cMemosViewBinder);
            // Lets typed filter text reach runQuery.
            records.setFilterQueryProvider(this);
            setListAdapter(records);
            
            setupRightLeftSwipeListener();
            
            // Typing on the list starts a local search.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
            
            // Save the category information in a hash table so the category colors do not
            // have to be queried for every row.
            if( App.DB != null )
                m_hashCategoryInfo = App.DB.getCategoryListMap();
        }
        catch( Exception e )
        {
            Log.e(TAG, "setupCursorAndListView()", e);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data); 

        switch( requestCode )
        {
            // These codes require that the headers get refreshed after record DB data added or edited
            case ACTIVITY_ADDRECORD:
            case ACTIVITY_EDITRECORD:
            case ACTIVITY_VIEWRECORD:
            {
                // After viewing, adding or editing, drop cached headers and requery the existing
                // cursor so changed records appear in place.
                m_cMemosViewBinder.resetHeaders();
                refreshList(false);    
                break;
            }
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Clear the static position so it does not carry over to the next instance.
        m_iCursorPosition = -1;
    }
    
    @Override
    protected String[] getCategories(int position)
    {
        // Returns the row's multiCategory value split into an array, or null when the position is
        // not in the cursor.
        Cursor cursor = getCursor();

        if( cursor != null && cursor.moveToPosition(position) == true )
            return Categories.categoriesToArray(cursor.getString(FIELD_MULTICATEGORY));
        
        return null;
    }
    
    @Override
    protected void onChangeRecordCategories(int iCategoryClickedPosition, String[] sArrayNewCategories)
    {
        ContentValues values = new ContentValues();
        // The new category array is joined into one string; the stored multiCategory is its
        // normalized form and clxcategory holds its first category.
        String sNewCategories = Categories.arrayToCategories(sArrayNewCategories);
        
        try
        {
            Cursor c = getCursor();
            
            if( c != null && c.moveToPosition(iCategoryClickedPosition) == true )
            {
                long lMemoId = c.getLong(FIELD_ID);
    	        // The same timestamp goes into modifiedHH and sortTime, so a sort by modified,
    	        // which orders by sortTime, moves the memo accordingly.
    	        long modified = System.currentTimeMillis();
                
                // Set the new ones for the current record
                values.put("multiCategory", Categories.getNormalizedCategoryList(sNewCategories));
                values.put("clxcategory", Categories.getFirstCategory(sNewCategories));
	            values.put("modifiedHH", modified);
	            values.put("sortTime", modified);
	            
	            // Write, then clear headers and requery in place before reporting the change with
	            // record type 4; any exception is logged.
	            App.DB.updateMemo(lMemoId, values);
	            m_cMemosViewBinder.resetHeaders();
	            refreshList(false);
	            
	            onUserChangedRecord(4, lMemoId);
            }
        }
        catch( Exception e )
        {
            Log.e(TAG, "onChangeRecordCategories()", e);
        }
    }
    
    @Override
    protected void onCategoryAdd(String sCategory)
    {
        // With multi-select on, the category goes to every selected record using the current
        // multi-select option; otherwise only the row whose category area was clicked changes.
        if( isMultiSelectMode() == true )
        {
            ArrayList<Object>arrayRecordIds = getMultiSelectRecordIds();
            onMultiSelectAddCategory(sCategory, arrayRecordIds, m_iMultiSelectOptionAddCategory);
        }
        else
        {
            Cursor cursor = getCursor();
            ContentValues values = new ContentValues();
            
            if( cursor != null )
            {
                // Requery first so the row at m_iCategoryClickedPosition reflects the latest
                // stored categories.
                cursor.requery();
                
                if( cursor.moveToPosition(m_iCategoryClickedPosition) == true )
                {
    	            long modified = System.currentTimeMillis();
                    long lMemoId = cursor.getLong(FIELD_ID);

                    // They have clicked the add category button for the current record
                    String sCurrentCategories  = cursor.getString(FIELD_MULTICATEGORY);
                    // The new name is appended to the normalized list and the result normalized
                    // again, so adding a category the memo already has leaves the list unchanged.
                    sCurrentCategories = Categories.getNormalizedCategoryList(sCurrentCategories);
                    String sNewCategories = sCurrentCategories + sCategory;
                    
                    // Remove duplicates
                    sNewCategories = Categories.getNormalizedCategoryList(sNewCategories); 
                    
                    // Set the new ones for the current record
                    values.put("multiCategory", sNewCategories);
                    values.put("clxcategory", Categories.getFirstCategory(sNewCategories));

                    // A private category makes the record private; this path only ever sets the
                    // flag, never clears it.
                    if( isCategoryPrivate(sCategory) == true )
                        values.put("private", 1L);        // Set the record to private
                    
    	            values.put("modifiedHH", modified);
    	            values.put("sortTime", modified);
    	            App.DB.updateMemo(lMemoId, values);
    	            m_cMemosViewBinder.resetHeaders();
    	            refreshList(false);
    	            
    	            onUserChangedRecord(4, lMemoId);
                }
            }
        }
    }
    
    @Override
    protected long getContactID(int position)
    {
        // Returns the first contact linked to the memo at this row: column 10 of the memo record
        // holds a list separated by ; and its first entry is parsed as the id, so 17;23 gives 17.
        // With no linked contact, the memo's own id is returned instead.
        Cursor cursor = getCursor();
        long lContactID = 0;
        String sContactID = null;
        if( cursor.moveToPosition(position) == true )
        {
            lContactID = cursor.getLong(FIELD_ID);
            Cursor c = App.DB.getMemo(lContactID);
            if( c != null )
            {
                if( c.moveToFirst() == true )
                {
                    String allcontacts = c.getString(10);
                    sContactID = CL_Tables.getFirstEntryInList(allcontacts, ";" );
                }
                c.close();
            }
        }
        
        if( sContactID != null && sContactID.length() > 0 )
            return Long.parseLong(sContactID);
        else
            return lContactID;
    }
    
    @Override
    protected String getContextMenuSelectionName()
    { 
        // Returns the subject of the row the context menu was opened on, five asterisks when it is
        // private and masking is on, or an empty string when no valid row is set.
        Cursor cursor = getCursor();
        if( m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(m_iContextRecordPosition) == true )
        {
            String name = cursor.getString(FIELD_SUBJECT);
            
            if( m_bMaskPrivate == true && cursor.getInt(FIELD_PRIVATE) == 1 )
                return "*****";
                
            return name;
        }
        return "";
    }
    
    /**
     * The memo-specific launchInSearchMemos preference set to 1 also opens the search bar when the
     * base check did not.
     */
    @Override
    protected boolean showSearchOnLaunch()
    {
        // Base activity checks for launch in search bar preference
        boolean showSearch = super.showSearchOnLaunch();
        
        // If it was not found then check to make sure it is not turned on for memos
        if( showSearch == false && App.getPrefLong("launchInSearchMemos", 0) == 1 )
            showSearch = true;
        
        return showSearch;
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int position, int count)
    {
        if( App.DB == null )
            return null;
        
        ArrayList<String> arrayUtterance = new ArrayList<String>();
        // Builds its own cursor instead of using the adapter's, so moving through it does not
        // disturb the displayed list; it is closed afterwards.
        Cursor c = buildCursor();
        
        if( c != null )
        {
            // Reads up to count subjects starting at position and stops early at the end. For
            // example position 3 with count 2 reads rows 3 and 4; with only four rows it reads row
            // 3 alone.
            boolean goodMove = c.moveToPosition(position);            
            for( int i = 0; goodMove == true && i < count; i++, goodMove = c.moveToNext() )
            {
                String sSubject = c.getString(FIELD_SUBJECT);
                arrayUtterance.add( getTTSForEntry(getContext(), sSubject) );
            }
            
            c.close();
        }
        
        return arrayUtterance;
    }
    
    /**
     * Speech text for one memo is just its subject, with null turned into an empty string.
     */
    public static final String getTTSForEntry(Context context, String sSubject)
    {
        // If the subject is null
        if( sSubject == null )
            return "";

        return sSubject;
    }
    
    /**
     * Derived class assigns the category filter to be loaded from preferences.
     */
    @Override
    protected void loadCategoryFilter()
    {
        // Defaults to "*" when never saved, and the localized all-categories name is normalized to
        // "*" too.
        m_sCategoryFilter = App.getPrefStr("memoCategory", "*");
        
        if( isCategoryNameAllCategories(m_sCategoryFilter) == true )
            m_sCategoryFilter = "*";
    }
    
    @Override
    protected String getNote(long recordId)
    {
        // Returns subject and note joined by a newline, read from columns 1 and 9 of the getMemo
        // cursor: subject Shopping with note milk gives Shopping, a line break, then milk. An
        // empty subject gives the note alone; no database or record gives null.
        String 		sNote = null;
        
        if( App.DB != null )
        {
            Cursor c = App.DB.getMemo(recordId);
            
            if( c != null )
            {
                if( c.moveToFirst() == true )
                {
                    String sSubject = c.getString(1);
                    sNote   = c.getString(9);
                    
                    if( sSubject != null && sSubject.length() > 0 )
                        sNote = sSubject + "\n" + sNote;
                }
                c.close();
            }
        }
        
        return sNote;
    }
    
    @Override
    protected void createTabletModeActivities()
    {
        // Creates the view and edit activity objects embedded in tablet mode, then calls
        // updateTabletModeActivities.
        m_cViewActivity = new MemoViewActivity();
        m_cEditActivity = new MemoActivity();
        
        updateTabletModeActivities();
    }

    /**
     * When App.isPlanPlus is true the MemosListActivityPlanPlus class is launched instead of this
     * one.
     */
    public static Intent getLaunchIntent(Context context)
    {
        if( App.isPlanPlus(context) == true )
            return new Intent( context, MemosListActivityPlanPlus.class );
        else
            return new Intent( context, MemosListActivity.class );
    }
    
    @Override
    protected GenericOption[] getMultiSelectMenuOptions()
    {
        // Ids 1, 2 and 3 mean delete, add category and set category; onMultiSelectAddCategory
        // passes iOption == 3 to addCategoryToMemo, which is what separates set from add there.
        ArrayList<GenericOption> options = new ArrayList<GenericOption>();
        options.add(new GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
        options.add(new GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
        options.add(new GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
        
        if( options.size() > 0 )
        {
            return options.toArray(new GenericOption[options.size()]);
        }

        return null;
    }
    
    @Override
    protected void onMultiSelectAddCategory(String sCategoryName, ArrayList<Object>arrayRecordIds, int iOption)
    {
        if( App.DB == null )
            return;

        Log.d(TAG, "onMultiSelectAddCategory(" + sCategoryName + ")");
        // Record ids arrive as Objects and are converted to Long before the update.
        ArrayList<Long>arrayLongRecordIds = arrayObjectToLong(arrayRecordIds);
        
        // Updates run in transactions of at most 20 records: the counter is checked before each
        // record, so the 21st first commits the open transaction and starts another. For example
        // 45 ids are written as 20, 20 and 5.
        int iCountBeforeCursor = 0;
        App.DB.beginTransaction(TAG + ".onMultiSelectAddCategory()");
        for( Long lRecordId : arrayLongRecordIds )
        {
            if( iCountBeforeCursor >= 20 )
            {
                // Commit the changes in batches of 20 records
                App.DB.endTransaction();
                App.DB.beginTransaction(TAG + ".onMultiSelectAddCategory()");
                iCountBeforeCursor = 0;
            }
            
            iCountBeforeCursor++;
            // iOption == 3 is passed as the third argument, and the category's private setting is
            // passed along too.
            App.DB.addCategoryToMemo(sCategoryName, lRecordId, iOption == 3, isCategoryPrivate(sCategoryName));
        }
        // Commit the final batch, which may hold fewer than 20 records.
        App.DB.endTransaction();
        
        // Leave multi-select mode and refresh so the new categories show.
        enableMultiSelectMode(false);
        refreshList();
    }
    
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object>arrayRecordIds)
    {
        if( App.DB == null )
            return;

        Log.d(TAG, "onMultiSelectDeleteConfirmed()");
        ArrayList<Long>arrayLongRecordIds = arrayObjectToLong(arrayRecordIds);
        
        // Each record is deleted with its own App.deleteMemo call, with no transaction here, and
        // the list is refreshed once at the end.
        for( Long lRecordId : arrayLongRecordIds )
        {
            App.deleteMemo(getContext(), lRecordId);
        }
        
        enableMultiSelectMode(false);
        refreshList();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Update the widget if its settings were changed while this screen was shown
        if( WidgetMemosLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMemosLarge) == true )
            WidgetMemosLarge.updateWidget(getContext());
    }
    
    @Override
    protected boolean setSortOrderOption(String sSortOrder)
    {
        // Only a change reported by the base class is saved and triggers a full rebuild, since the
        // direction is read from preferences when the query is built.
        boolean changed = super.setSortOrderOption(sSortOrder);
        
        if( changed == true )
        {
            App.setPrefStr("memoPrimarySortDirection", sSortOrder);
            refreshList(true);
        }
        
        return changed;
    }
    
    @Override
    protected void onSortBy(String sSortBy, long lIndex)
    {
        // A new primary sort field is saved only when it differs from the stored one. If the
        // previous sort was by category while grouping by category was on, grouping is switched
        // off and saved; the list itself is not rebuilt here.
        String sCurrentSortBy = App.getPrefStr("memoPrimarySort", "subject");
        
        if( sSortBy.equals(sCurrentSortBy) == false )
        {
            if( sCurrentSortBy.equalsIgnoreCase("clxcategory") == true && m_lGroupBy == 1L )
            {
                m_lGroupBy = 0L;
                App.setPrefLong("groupByMemos", m_lGroupBy);
            }
            
            App.setPrefStr("memoPrimarySort", sSortBy);
        }
    }
    
    @Override
    protected GenericOption[] getSortByOptions(boolean bRefresh)
    {
        // The keys must be values buildQueryInfo accepts for memoPrimarySort; modifiedHH is the
        // one it maps to a different column.
        if( m_cSortByOpts == null || bRefresh == true )
        {
            ArrayList<GenericOption> options = new ArrayList<GenericOption>();
            options.add( new GenericOption("subject", getString(R.string.sort_by_subject)) );
            options.add( new GenericOption("modifiedHH", getString(R.string.sort_by_modified)) );
            options.add( new GenericOption("clxcategory", getString(R.string.sort_by_category)) );
            m_cSortByOpts = options.toArray(new GenericOption[options.size()]);
            
            // The selection is looked up from the saved preference only when none is set, and
            // falls back to the first option, subject, when the saved value is not among these.
            if( m_iSelectedSortByOptionsIndex < 0 )
                m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr("memoPrimarySort"));
            
            if( m_iSelectedSortByOptionsIndex < 0 )
                m_iSelectedSortByOptionsIndex = 0;
        }
        
        return m_cSortByOpts;
    }
    
    @Override
    protected BaseActivity.SearchBarOptions getSearchBarOptions()
    {
        // The search bar uses the same value 4 as getRecordType, with the memo search hint.
        return new BaseActivity.SearchBarOptions(4L, getString(R.string.memo_search));
    }
    
    @Override
    protected void onSearchBarOptionChanged(BaseActivity.SearchBarOptions options)
    {
        super.onSearchBarOptionChanged(options);
    }
    
    /**
     * Binds each mapped view in a memo row: masks private text, colors the category strip, toggles
     * the multi-select checkbox and draws group headers. Header positions and counts are cached by
     * upper-cased group name and must be cleared with resetHeaders whenever row order changes.
     */
    protected class MemosViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        /**
         * Cursor column used for grouping, or -1 when grouping is off; set by updateGroupByColumn
         * from m_lGroupBy.
         */
        private     int     m_iGroupByColumn = -1;

        /**
         * Opens the category dialog for the row whose position is stored in the clicked view's
         * tag.
         */
        protected   View.OnClickListener            m_cCategoryViewClick = null;
        /**
         * Upper-cased group name mapped to the row position where its header is shown.
         */
        public  Hashtable<String, Integer>          m_hashHeaders = new Hashtable<String, Integer>();
        public  Hashtable<String, Integer>          m_hashHeaderCounts = new Hashtable<String, Integer>();     // Number of times the key appears
        protected boolean                           m_bShowCount = true;                                        // True to show the count

        MemosViewBinder()
        {
            super(); 
            // Start with an empty cache and the column matching the current grouping.
            resetHeaders();
            updateGroupByColumn();
            
            m_cCategoryViewClick = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    int iIndex = (Integer)v.getTag();
                    showCategoryAddEditDeleteDialog(iIndex);
                }
            };
            
            // Whether header rows show a count comes from the showGroupRecordCount preference,
            // read once when the binder is created.
            m_bShowCount = App.getPrefBool("showGroupRecordCount");
        }
        
        /**
         * Every view that reaches the end is bound here, text views with the column text, and true
         * is returned; false comes back only when an exception occurs before any view was handled,
         * leaving binding to SimpleCursorAdapter.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            // Header background defaults to the groupby_header color, or
            // App.Colors.ColorGroupByBackground in the newer interface.
            int             iRowColor       = getContext().getResources().getColor(R.color.groupby_header);
            boolean         bSet            = false;
            
            try
            {
                if( App.useInterfaceV4OrHigher(getContext()) == true )
                    iRowColor = App.Colors.ColorGroupByBackground;
                
	            TextView text = null;
	            // Read for every view, so the cursor must hold the private column at index 2.
	            final boolean bIsPrivate = (cursor.getLong(FIELD_PRIVATE) == 1);

	            if( view instanceof TextView )
	                text = (TextView)view;
	            
                if( view.getId() == R.id.memo_row_note )
                {
                    // The note preview line gets a secondary text color chosen by the white or
                    // black theme; its text is set later by the default path.
                    if( m_iThemeID == R.style.CLTheme_White )
                        text.setTextColor( getResources().getColor(R.color.list_second_line_themewhite) );
                    else
                        text.setTextColor( getResources().getColor(R.color.list_second_line_themeblack) );
                }
                
                if( view.getId() == R.id.checkBoxSelected )
                {
                    CheckBox checkBoxSelected = (CheckBox)view;
                            
                    // If multiple select is enabled turn on the display option and
                    // adjust the state to show if the current record is selected
                    if( isMultiSelectMode() == true )
                    {
                        checkBoxSelected.setVisibility(View.VISIBLE);
                        // The checkbox state follows the list selection for this row's cursor
                        // position.
                        checkBoxSelected.setChecked(isListItemSelected(cursor.getPosition()));
                    }
                    else
                    {
                        checkBoxSelected.setVisibility(View.GONE);
                    }
                    
                    bSet = true;
                }
                
	            // if grouping is on and this is the first time we are displaying this category group,
	            // therefore we need to display the group label and count of the records below it
                if( m_iGroupByColumn >= 0 &&
                    (view.getId() == R.id.memo_row_section_header || view.getId() == R.id.LinearLayoutHeaderMain || view.getId() == R.id.memo_row_section_header_count) )
                {
                    // Group name for this row, with no_category or no_contacts substituted for
                    // empty values; cache keys are upper-cased so groups that differ only in case
                    // share a header.
                    String sHeaderText = getGroupBy(cursor);
                    if( sHeaderText == null )
                        sHeaderText = "";
                    
                    Integer iHeaderPosition = m_hashHeaders.get(sHeaderText.toUpperCase());
                    Integer iHeaderCount = m_hashHeaderCounts.get(sHeaderText.toUpperCase());
                    int position = cursor.getPosition();
                    
                    // First time this group is seen: scan backwards counting equal rows until
                    // another group begins, then forwards. Example: groups A, B, B, B, C with row
                    // 2 bound first; backwards row 1 matches (count 2) and row 0 differs, so the
                    // header position is 1; forwards row 3 matches (count 3) and row 4 stops.
                    if( iHeaderPosition == null )
                    {
                        // They are not in the hashtable yet so remember the posiition
                        // of where this header was first displayed.
                        iHeaderCount = 1;
                        
                        // Search upwards to see how many of these are used
                        while( cursor.moveToPrevious() == true )
                        {
                            String sLastHeaderText = getGroupBy(cursor);
                            if( sLastHeaderText.equalsIgnoreCase(sHeaderText) == false )
                            {
                                iHeaderPosition = cursor.getPosition() + 1;
                                break;
                            }
                            else
                                iHeaderCount++;
                        }
                        
                        // Reached the first row without meeting another group, so the group starts
                        // at row 0.
                        if( iHeaderPosition == null )
                            iHeaderPosition = 0;
                        
                        // Move back to where we were and search forwards
                        cursor.moveToPosition(position);
                        while( cursor.moveToNext() == true )
                        {
                            String sLastHeaderText = getGroupBy(cursor);
                            if( sLastHeaderText.equalsIgnoreCase(sHeaderText) == false )
                                break;
                            iHeaderCount++;
                        }                        

                        // Move back to where we originally were at the start of this method
                        cursor.moveToPosition(position);
                        
                        // Cache both results so later rows of the same group skip the scans.
                        m_hashHeaders.put(sHeaderText.toUpperCase(), iHeaderPosition);
                        m_hashHeaderCounts.put(sHeaderText.toUpperCase(), iHeaderCount);
                    }

                    // If the current record position is the position the header should be displayed at, then show
                    // it, otherwise hide it.
                    if( iHeaderPosition != null && position == iHeaderPosition )
                    {
                        // Only the group's first row shows the header; every other row hides these
                        // views.
                        int iBorderColor = iRowColor;
                        view.setVisibility(View.VISIBLE);   // First time this header is shown so make it visible
                        
                        // For category grouping the raw category text is read again for the color
                        // lookup; the no-category name maps to an empty string and its color, and
                        // the border color is derived from the header color.
                        if( m_lGroupBy == 1L )
                        {
                            sHeaderText = cursor.getString(m_iGroupByColumn);
                            if( sHeaderText != null && sHeaderText.equalsIgnoreCase(m_sNoCategoryName) == true )
                                sHeaderText = "";
                            
                            iRowColor = getCategoryColor(sHeaderText);
                            iBorderColor = Categories.borderColor(iRowColor);
                        }
                        
                        // Empty header text falls back to the no-category or no-contacts label
                        // only after the color has been chosen.
                        if( sHeaderText == null || sHeaderText.length() == 0 )
                        {
                            if( m_iGroupByColumn == FIELD_PRIVATE || m_iGroupByColumn == FIELD_CATEGORY )
                                sHeaderText = getString(R.string.no_category);    
                            else if( m_iGroupByColumn == FIELD_JOINED_CONTACTS )
                                sHeaderText = getString(R.string.no_contacts);
                        }

                        if( text != null )
                        {
                            // Text is white on dark header colors and black on light ones, so it
                            // contrasts with any category color.
                            if( Categories.isColorDark(iRowColor) == true )
                                text.setTextColor(Color.WHITE);
                            else
                                text.setTextColor(Color.BLACK);
                            
                            if( view.getId() == R.id.memo_row_section_header_count )
                            {
                                if( m_bShowCount == true )
                                {
                                    // The count uses a singular string for 1 and otherwise
                                    // replaces %1 with the number, e.g. 3 for a group of three.
                                    if( iHeaderCount == 1 )
                                        text.setText( getContext().getString(R.string.groupby_record_count_1) );
                                    else
                                        text.setText( getContext().getString(R.string.groupby_record_count).replace("%1", iHeaderCount.toString()) );
                                }
                                else
                                {
                                    text.setText("");
                                }
                            }
                            else
                            {
                                text.setText(sHeaderText);
                            }

                            text.setBackgroundColor(iRowColor);
                        }
                        else
                            view.setBackgroundColor(iBorderColor);
                    }
                    else
                    {
                        view.setVisibility(View.GONE);      // This is not where the header should be displayed so hide it
                    }
                    
                    bSet = true;
                }
                else
                {
                    // They do not want to display the header any more so hide it out if it is currently visible,
                    // don't hide out the other headers because they might be legit.
                    if( view.getId() == R.id.memo_row_section_header ||
                        view.getId() == R.id.LinearLayoutHeaderMain ||
                        view.getId() == R.id.memo_row_section_header_count )
                    {
                        view.setVisibility(View.GONE);
                        bSet = true;
                    }
                }
                
                // Now set the category line 2, make sure to do it here so the top part is adjusted and
                // the view does not just tell the program that the data was bound successfully.
                if( view.getId()==R.id.CategoryLineViewCategory )
                {
                    CategoryLineView cView = (CategoryLineView)view;
                    // Each category named in multiCategory adds one color to the strip; with none,
                    // a single color for the empty category name is drawn.
                    final String[] categories = Categories.categoriesToArray( cursor.getString(columnIndex) );
                    int nCurrentColor;
                    
                    cView.clearColors();
                    if( categories != null && categories.length > 0 )
                    {
                        for( int i = 0, length = categories.length; i < length; i++ )
                        {
                            nCurrentColor = getCategoryColor(categories[i]);
                            cView.addColor(nCurrentColor);
                        }
                    }
                    else
                    {
                        nCurrentColor = getCategoryColor("");
                        cView.addColor(nCurrentColor);
                    }
                    
                    // If they click the category they can add/remove
                    View clickableView = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
                    // The clickable area is found in the parent of the category line view and
                    // tagged with the row position, which the click listener reads to open the
                    // category dialog.
                    clickableView.setOnClickListener(m_cCategoryViewClick);
                    clickableView.setTag(cursor.getPosition());
                    
                    bSet = true;
                }
                
                // Default path for views not handled above: text views show the trimmed column
                // text, or five asterisks for private rows while masking is on; true is returned
                // even for other views, which leaves them untouched.
                if( bSet == false )
                {
                    String sValue;
                    
                    if( text != null )
                    {
                        sValue = cursor.getString(columnIndex);
                        if( bIsPrivate == true && m_bMaskPrivate == true )
                            sValue = "*****";
                        
                        text.setText( sValue != null ? sValue.trim() : null );
                    }
                    
                    return true;
                }
            }
            catch( Exception e )
            {
                Log.e(TAG, "MemosViewBinder.setViewValue()", e);
            }
            
            return bSet;
        }
        
        /**
         * Return the header based on the current column to group by.
         * @param cursor Current cursor to the record being processed.
         * @return Header text for the record
         */
        protected String getGroupBy(Cursor cursor)
        {
            // Reads m_iGroupByColumn, so it is only called while grouping is on and the column is
            // at least 0.
            String sGroupBy = cursor.getString(m_iGroupByColumn);
            if( sGroupBy == null || sGroupBy.length() == 0 )
            {
                if( m_iGroupByColumn == FIELD_PRIVATE || m_iGroupByColumn == FIELD_CATEGORY )
                    sGroupBy = getString(R.string.no_category);
                else if( m_iGroupByColumn == FIELD_JOINED_CONTACTS )
                    sGroupBy = getString(R.string.no_contacts);
            }
            
            return sGroupBy;
        }
        
        /**
         * Reset the currently displayed header info so on the next refresh we will reload all the headers onto the page
         */
        public void resetHeaders()
        {
            // Only the positions are cleared; counts are recomputed and overwritten whenever a
            // position is missing.
            if( m_hashHeaders != null )
                m_hashHeaders.clear();
        }
        
        /**
         * Update the group by column so the proper column is queried in the cursor for display. This is usually called after changing
         * options to re-map the columns.
         */
        public void updateGroupByColumn()
        {
            // Grouping 1 maps to column 3 and grouping 2 to column 6; any other value, including
            // 0, disables headers with -1.
            m_iGroupByColumn = -1;
            if( m_lGroupBy == 1L )
            {
                m_iGroupByColumn = FIELD_CATEGORY;
            }
            else if( m_lGroupBy == 2L )
            {
                m_iGroupByColumn = FIELD_JOINED_CONTACTS;
            }
        }
        
        /**
         * Return the color for the category. 
         * @param sCategoryName Name of the category to get color for.
         * @return Color of the category
         */
        protected int getCategoryColor(String sCategoryName)
        {
            int iRowColor = getContext().getResources().getColor(R.color.groupby_header);
            
            // The result comes from the outer activity's getCategoryColor for the given name.
            iRowColor = MemosListActivity.this.getCategoryColor(sCategoryName);
            return iRowColor;
        }
    }
    
    /**
     * Row adapter that styles each newly inflated memo row and tags every bound row with its
     * cursor position.
     */
    protected class MemoCursorAdapter extends SimpleCursorAdapter
    {
        protected   int                 m_iStyle = 0;
        protected   int                 m_iStyleSmall = 0;
        protected   GestureDetector     m_gestureDetector = null;
        protected   int                 m_iPosition = -1;               // Position of current item being displayed
        protected   DisplayMetrics      m_dm = null;

        public MemoCursorAdapter(Context context, int layout, Cursor c, 
                String[] from, int[] to ) 
        {
            super(context, layout, c, from, to);

            // Display metrics are kept for converting dp to pixels in newView.
            m_dm = App.getDisplayMetrics(context);
        }
        
        @Override 
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Header, count and subject get the normal text style and the note preview the small
            // one, then updateAllFonts is applied to the whole row.
            View v = super.newView(context, cursor, parent);

            TextView textHeader = (TextView)v.findViewById(R.id.memo_row_section_header);
            textHeader.setTextAppearance(getContext(), getStyle());
            
            textHeader = (TextView)v.findViewById(R.id.memo_row_section_header_count);
            textHeader.setTextAppearance(getContext(), getStyle());
            
            TextView text = (TextView)v.findViewById(R.id.memo_row_subject);
            text.setTextAppearance(getContext(), getStyle());
            
            text = (TextView)v.findViewById(R.id.memo_row_note);
            text.setTextAppearance(getContext(), getStyleSmall());

            updateAllFonts((ViewGroup)v);
            
            // Match the category views to the height of the text lines
            final View LinearLayoutLines = v.findViewById(R.id.LinearLayoutLines);
            // Measuring with UNSPECIFIED on both axes gives the natural height of the text lines,
            // used to size the category views to match.
            LinearLayoutLines.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            
            // Only adjust the size if we got a valid height, otherwise leave the default height set in the XML
            final int iNewHeight = LinearLayoutLines.getMeasuredHeight();
            if( iNewHeight > 0 )
            {
                ViewGroup.LayoutParams params = v.findViewById(R.id.ViewCategoryClickable).getLayoutParams();
                // The clickable category area takes the measured height.
                params.height = iNewHeight;
                
                if( App.useInterfaceV4OrHigher(getContext()) == true )
                {
                    RelativeLayout.LayoutParams paramsCategory = (RelativeLayout.LayoutParams)v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
                    // The newer interface keeps the strip's own height and sets a 2 dp left
                    // margin, e.g. 3 px at density 1.5; the older one stretches the strip to the
                    // measured height.
                    paramsCategory.leftMargin = (int)(2 * m_dm.density);
                }
                else
                {
                    params = v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
                    params.height = iNewHeight;
                }
            }
            
            return v;
         }
        
         
         @Override
         public void bindView(View view, Context context, Cursor cursor)
         {
             try
             {
                 super.bindView(view, context, cursor);
                 // Tag the row view with its cursor position after normal binding; exceptions are
                 // logged so one failing row does not propagate out of the adapter.
                 view.setTag(cursor.getPosition());
             }
             catch( Exception e )
             {
                 Log.e(TAG, "bindView()", e);
             }
         }
     }
}
