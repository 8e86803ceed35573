package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;

import java.util.ArrayList;
import java.util.Hashtable;

public class MemosListActivity extends BaseListActivity implements FilterQueryProvider
{
	private static final String TAG = "MemosListActivity";
	/**
	 * The FIELD_* constants below index this projection by position, so reordering or inserting
	 * entries here means renumbering them. The substr expression is also the column name the
	 * adapter binds in setupCursorAndListView, so both strings must stay identical.
	 */
	protected static final String[] MEMO_FIELDS        = new String[] { "subject", "_id", "private", "clxcategory", "substr(newnote,0,100)", "multiCategory" };        
	protected static final int      FIELD_SUBJECT      = 0;
	protected static final int      FIELD_ID           = 1;
	protected static final int      FIELD_PRIVATE      = 2;
	protected static final int      FIELD_CATEGORY     = 3;
	protected static final int      FIELD_NEWNOTE      = 4;
	protected static final int      FIELD_MULTICATEGORY= 5;
	/**
	 * With six memo fields this is 6. Adding an entry to MEMO_FIELDS moves it.
	 */
	protected static final int      FIELD_JOINED_CONTACTS = MEMO_FIELDS.length; // Index of the joined contact column which follows the memo fields
    public static int m_iCursorPosition = -1;
    public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null; // The last Query information used in getMemos()
    
    protected MemosViewBinder m_cMemosViewBinder = null;
	
    /**
     * Get the Layout Id for the Edit or Add screens.
     */
    @Override protected int getEditLayoutId()
    {
    	if (App.useInterfaceV4OrHigher(getContext()))
    		return R.layout.memo_edit_newinterface;
    	else
    		return R.layout.memo;
    }
    
	/** Called when the activity is first created. */
    @Override protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // m_iCursorPosition is static, so it is reset on each create and destroy so that it does
        // not carry over between instances.
        m_iCursorPosition = -1;
        
        if (isTabletMode())
        {
        	createTabletModeActivities();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE); // must call before setContentView()
        
        Intent intent = getIntent();
        // Defaults the intent data to the memos URI when launched without one.
        if (intent.getData() == null)
        	intent.setData(Memos.CONTENT_URI);

    	// When initialization fails and encryption is on, the view is built so the password prompt
    	// has a screen behind it. Otherwise the activity finishes. Either way the group-by
    	// settings below are not loaded.
    	if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
    	{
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
	    	return; // All done...
    	}    	
    	   
    	m_iContextMenuID  = R.menu.memo_list_context;
    	m_lGroupBy = App.getPrefLong("groupByMemos", 0);
    	m_lGroupBySortOrder = App.getPrefLong("groupByMemosSortOrder"); // use the default value
    	
    	initializeView();
    }
    
    /**
     * Called when the view should be refreshed. Useful when preferences have been changed and the layouts should now use different configurations. 
     */
    @Override protected void initializeView()
    {
        super.initializeView();
    	setContentView(R.layout.base_list);    	
    	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 4);
    	if (isTabletMode() == false)
    		findViewById(R.id.LinearLayoutRight).setVisibility(LinearLayout.GONE);
    	
    	setupListItemContextMenu();          
        
    	ListView listView = getListView();
        listView.setFastScrollEnabled(true); // Enable Fast Scroll if there are lots of memos
        
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        m_iSelectedSortOrderOptionsIndex = 0;
        setSortOrderOption(App.getPrefStr("memoPrimarySortDirection", "ASC")); // Get the sort order
        getSortByOptions(true);

        initContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
    	setupCursorAndListView();

    	initializeFilterEditText(false);
    }
    
    public Cursor runQuery(CharSequence constraint)
    {
    	// Stores the constraint so buildCursor applies it. startManagingCursor ties the new cursor
    	// to the activity lifecycle.
    	m_sFilter = constraint.toString();
    	Cursor cursor = buildCursor();
    	if (cursor != null)
    		startManagingCursor(cursor);
    	
        return cursor;
    }

	/**
	 * Called when the activity is brought to the front usually meaning the main activity is coming back into view so update any information which could be outdated.
	 */
    @Override protected void onResume()
    {
    	super.onResume();

    	if (App.DB == null)
    		return;
    	
    	App.setPrefStr("lastScreen", MemosListActivity.class.getName());
    	m_valuesWidgetSettingsMemosLarge = WidgetMemosLarge.getWidgetSettings(getContext());
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) 
    {
        return onMenuItem(item.getItemId());
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (keyCode == KeyEvent.KEYCODE_SEARCH)
    		onShowSearch(); 
    	
    	return super.onKeyDown(keyCode, event);
    }

    /**
     * User clicked an item in the list so view the record.
     */
    @Override protected boolean onView(int iPosition, long lId)
    {
    	boolean bResult = super.onView(iPosition, lId);
    	if (bResult == true)
    	{
    		if (isTabletMode() == true)
    		{	
    			showTabletViewRecord(lId);
    		}
    		else
    		{	
	    		// The list position is kept in a static field before opening the view screen.
	    		MemosListActivity.m_iCursorPosition = iPosition;
	            Uri rowUri = ContentUris.withAppendedId(Memos.CONTENT_URI, lId);
	            Intent intent = new Intent(this, MemoViewActivity.class);
	            intent.setData(rowUri);
	            intent.setAction(Intent.ACTION_VIEW);
	            // Request codes 588200 (view), 588201 (edit) and 588205 (add) are matched in
	            // onActivityResult; changing one means changing both places.
	            startActivityForResult(intent, 588200);
    		}
    	}
    	
        return bResult;
    }
    
    /** Change the display size. */
    @Override protected void onChangeDisplaySize(int iSizeID)
    {
        // Read before the superclass call, so the check below compares against the size that was
        // active on entry.
        int iCurrentDisplaySizeID = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iSizeID);
    	if (iCurrentDisplaySizeID != iSizeID)
    	{
    		if (App.useInterfaceV4OrHigher(getContext()) == true)
    		{	
    			onChangeDisplaySizeRefresh();
    		}
    		else
    		{	
		        // Ask if the new size should also be saved for the view and edit screens
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.app_name);
		        builder.setMessage(R.string.change_display_size_question);
		        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
		        {
		             public void onClick(DialogInterface dialog, int iWhich) 
		             {
		            	 onChangeDisplaySizeRefresh();
		            	 DejaLink.saveDisplaySize(MemoViewActivity.class, m_iDisplaySizeID, 0);
		            	 DejaLink.saveDisplaySize(MemoActivity.class, m_iDisplaySizeID, 0);
		             }
		        });
		        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
		        {
		             public void onClick(DialogInterface dialog, int iWhich) 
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
        initializeView();
        ((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();    		
    }
    
    /**
     * User wants to add a memo.
     */
    @Override protected void onAdd()
    {
    	super.onAdd();
        if (isTabletMode() == true)
        {
        	showTabletEditRecord(0);
        }
        else
        {	
	        String sFirstCategory = getFirstCategoryFilter(); 

	        Intent intent = new Intent(this, MemoActivity.class);
	        intent.setAction(Intent.ACTION_INSERT);
	        
	        // BEGIN: Default the new categories field to the current selection...
	        if (sFirstCategory != null && sFirstCategory.equalsIgnoreCase("*") == false && sFirstCategory.equalsIgnoreCase("-") == false)
	        {
		        String sDefaultCategory = App.getPrefStr("defaultCategoryMemo", "");
		        if (sDefaultCategory == null || sDefaultCategory.length() == 0)
		        	intent.putExtra("extraCategory", sFirstCategory);
	        }
	        // END: Default the new categories field to the current selection
	        
	        startActivityForResult(intent, 588205);
        }
    }
    
    /**
     * User requested to delete an item so display a confirmation prompt.
     */
    @Override protected void onDelete(final long lId)
    {
    	super.onDelete(lId); // Inform the super class about the event
    	
    	String sSubject = "";
    	Cursor cursor = App.DB.getMemo(lId);
        if (cursor != null)
        {
			if (cursor.moveToFirst() == true)
				sSubject = cursor.getString(1);
			cursor.close();
        }
		
    	App.deleteMemoConfirm(getContext(), lId, sSubject, new DejaLink.GenericCallback()
		{
			@Override public void onComplete(int iResult) 
			{
				// The viewed record id is cleared only when the user confirmed the delete.
				if (iResult == DialogInterface.BUTTON_POSITIVE)
				{
					if (isTabletMode() == true)
						m_lViewRecordId = 0;
				}
				if (isMultiSelectMode() == true)
					enableMultiSelectMode(false);
				
				refreshList();
				if (isTabletMode() == true)
					showTabletViewRecord(m_lViewRecordId);
				onUserDeletedRecord(4, lId);
			}
		});
    }
    
    /**
     * User requested to edit a memo so use the data at this uri.
     */
    @Override protected boolean onEdit(int iPosition, long lId, Bundle extras) 
    {
    	boolean bResult = super.onEdit(iPosition, lId, extras);
    	if (bResult == true)
    	{
	    	if (isTabletMode() == true)
	    	{
	    		// An id of 0 keeps the record currently shown in tablet mode; nothing is opened if
	    		// none is shown.
	    		if (lId != 0)
	    			m_lViewRecordId = lId;
	    		if (m_lViewRecordId != 0)
	    			showTabletEditRecord(m_lViewRecordId, extras);
	    	}
	    	else
	    	{	
	            Uri rowUri = ContentUris.withAppendedId(Memos.CONTENT_URI, lId);
	            Intent intent = new Intent(this, MemoActivity.class);
	            intent.setData(rowUri);
	            intent.setAction(Intent.ACTION_EDIT);
	            if (extras != null)
	            	intent.putExtras(extras);
	            startActivityForResult(intent, 588201);
	    	}
    	}
		return bResult;
    }
    
    /** User wants to see options. */
	@Override protected void onOptions()
	{
		super.onOptions();
		// The options screen is used when alternate context items exist; otherwise the context
		// menu opens instead.
		if (m_arrayAlternateContextItems != null)
		{
	        startActivity(new Intent(this, MemosOptionsActivity.class));
		}
		else
		{	
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
		}
	}    

    @Override protected void refreshList(boolean bRebuild)
    {
		Cursor cursor;
		
		SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();
		if (cursorAdapter == null)
			return;
		
    	try
    	{
			cursor = getCursor();
			// Without a rebuild the existing query is rerun in place. A rebuild is needed whenever
			// the ORDER BY or filter changes, because those are fixed when the query is built.
			if (bRebuild == false && cursor != null)
				cursor.requery();
			else
			{
				if (cursor != null)
					cursor.close();
		    	cursor = buildCursor();
		    	if (cursor != null)
		    		cursorAdapter.changeCursor(cursor);
			}
    	}
    	catch (Exception e)
    	{
    		// If requery or the rebuild throws, a completely new cursor is built as a fallback.
    		Log.e(TAG, "refreshList()", e);
    		cursor = getCursor();
    		if (cursor != null)
    			cursor.close();
	    	cursor = buildCursor();
	    	if (cursor != null)
	    		cursorAdapter.changeCursor(cursor);
    	}
    }
    
    @Override protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.adjustContextMenu(menu, menuInfo);

    	try
    	{
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	Cursor cursor = null;
	    	
	    	SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();
	    	if (cursorAdapter != null)
	    		cursor = cursorAdapter.getCursor();
	    	
	        // Edit and delete are hidden when the pressed position cannot be reached in the
	        // cursor.
	        if(info != null && cursor != null && cursor.moveToPosition(info.position) == false) 
	        {
	        	if (menu.findItem(R.id.item_menu_edit) != null)
	        		menu.findItem(R.id.item_menu_edit).setVisible(false);
	        	if (menu.findItem(R.id.item_menu_delete) != null)
	        		menu.findItem(R.id.item_menu_delete).setVisible(false);
	        }
	        
	        // Only show the following items if tablet mode is enabled and a record is being viewed
	    	boolean bShow = isTabletMode() && isTabletModeOnViewRecord();
	        if (menu.findItem(R.id.item_menu_email) != null)
	        	menu.findItem(R.id.item_menu_email).setVisible(bShow);
	        if (menu.findItem(R.id.item_menu_createshortcut) != null)
	        	menu.findItem(R.id.item_menu_createshortcut).setVisible(bShow);
	        if (menu.findItem(R.id.item_menu_tts_record) != null)
	        	menu.findItem(R.id.item_menu_tts_record).setVisible(bShow);
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "adjustContextMenu()", e);
    	}
    }
    
	/**
	 * User changed the selected categories so update filter.
	 */
	@Override protected void onChangeCategoryFilter(String sCategories)
	{
		super.onChangeCategoryFilter(sCategories);
   
        App.setPrefStr("memoCategory", sCategories);
        
    	Cursor cursor = buildCursor();
    	if (cursor != null)
    	{
    		// The old cursor is closed and swapped only when a new one was built; otherwise the
    		// list keeps its current cursor.
    		Cursor cursorOld = getCursor();
    		if (cursorOld != null)
    			cursorOld.close();
    		((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
    	}
	}
	
	/** 
	 * Create a cursor to be used in the list adapter. We need to allow for the 
	 * ability to filter the records based on other criteria other than just 
	 * categories.
	 */
    protected Cursor buildCursor()
    {
    	// No database available
    	if (App.DB == null)
    		return null;
    	
    	// BEGIN: Handle a special case where the user only wants records which match their filter criteria
    	String sFilter = "";
    	boolean bShowPrivateRecords = !m_bHidePrivate;
    	sFilter = getFilter();
    	
    	// If the user has a filter which is defined and the user wants to mask the private records then do not show them at all since they might not match the search
    	if (m_bMaskPrivate == true &&  sFilter != null && sFilter.length() > 0)
    	{	
    		bShowPrivateRecords = false;
    	}
    	// END: Handle a special case where the user only wants records which match their filter criteria

    	ClSqlDatabase.QueryInfo cQueryInfo = buildQueryInfo(MEMO_FIELDS, getCategoryFilter(), m_lGroupBy, bShowPrivateRecords, getFilter(), m_lGroupBySortOrder);
	    Cursor cursor = App.DB.getMemos(cQueryInfo);
	    // Static, so this holds whichever instance built a cursor most recently.
	    m_cLastQueryInfo = cQueryInfo; // Save the query we used
		
	    // If the user has not explicitly selected a record to view, the first record should be shown in tablet mode
	    if (isTabletMode() == true && m_lViewRecordId == 0)
	    {
	    	// In tablet mode a record is picked automatically only when none is selected (id 0).
	    	m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
	    }
	    
	    // A new cursor invalidates the cached header positions.
	    if (m_cMemosViewBinder != null)
	    	m_cMemosViewBinder.resetHeaders();
	    
    	return cursor;
    }

    /**
     * Build a query to find all memos in a category.
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(Context context, String sCategory)
    {
	    // Private records are included only when both the mask and the hide preferences are 0.
	    boolean bShowPrivateRecords = App.getPrefLong(context, "maskPrivate") == 0 && App.getPrefLong(context, "hidePrivate") == 0;

	    long lSortOrder = App.getPrefLong("groupByMemosSortOrder");

	    if (sCategory == null)
	    	sCategory = "*";
    	else if (sCategory.equalsIgnoreCase(context.getString(R.string.all_categories)) == true)
	        sCategory = "*";
	    return buildQueryInfo(Memos.MEMOS_FIELDS_ALL, sCategory, 0, bShowPrivateRecords, null, lSortOrder);
    }
    
    /**
     * Get the query information used for getMemos().
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(String[] sFields, String sCategory, long lGroupBy, boolean bShowPrivateRecords, String sFilter, long lGroupBySortOrder)
    {
	    // Determine which sort order scheme we should use
	    String sSortOrder;
	    if (lGroupBySortOrder == 0)
	    	sSortOrder = "ASC";
	    else
	    	sSortOrder = "DESC";
	    
	    // The secondary direction is always the opposite of sSortOrder.
	    String sSecondarySortOrder;
	    if (lGroupBySortOrder == 0)
	    	sSecondarySortOrder = "DESC";
	    else
	    	sSecondarySortOrder = "ASC";

	    String sPrimarySort = App.getPrefStr("memoPrimarySort", "subject");
	    String sSortDirection = App.getPrefStr("memoPrimarySortDirection", "ASC"); // Should be ASC or DESC
	    String sSortField;
	    
	    // Sorting by modified date uses memos.sortTime with the stored direction flipped. An "ASC"
	    // preference therefore gives "memos.sortTime DESC", newest first.
	    if (sPrimarySort.equals("modifiedHH"))
	    {
	    	sSortField = "memos.sortTime";
	    	
	    	if (sSortDirection.equals("ASC"))
	    		sSortDirection = "DESC";
	    	else
	    		sSortDirection = "ASC";   		
	    }
	    else if (sPrimarySort.equals("note"))
	    	sSortField = sPrimarySort + " COLLATE LOCALIZED";
	    else
	    	sSortField = sPrimarySort;

	    // The "note" sort option sorts by the subject column
	    String sOrderBy = (sSortField + " " + sSortDirection).replace("note", "subject");
	    
	    // Always sort by subject as the secondary sort
	    if (sPrimarySort.equals("subject") == false && sPrimarySort.equals("note") == false)
	    	sOrderBy = sOrderBy + ", subject COLLATE LOCALIZED";
	    
	    boolean bWantCategories = false;
	    boolean bWantContacts = false;
	    
	    // The grouping column is prepended to the ORDER BY so that each group's rows come out
	    // adjacent. The header detection in MemosViewBinder.setViewValue depends on this.
	    switch((int)lGroupBy)
        {
        	case 0: // none
	    		break;
		    
        	case 1: // Category
	    		if (sCategory == null || sCategory.equalsIgnoreCase("*") == true)
	    		{
			    	// Since we are sorting by category, and we are showing all categories, 
			    	// do a special SQL query to force items with no category to the end 
			    	// instead of to the beginning as SQL typically does with empty fields.
			    	bWantCategories = true;
			    	// With lGroupBySortOrder 0 and the default subject ascending sort, this gives
			    	// "specialCode DESC, clxcategory COLLATE LOCALIZED ASC, subject ASC".
			    	// specialCode always runs opposite to the category direction.
			    	sOrderBy = "specialCode " + sSecondarySortOrder + ", clxcategory COLLATE LOCALIZED " + sSortOrder + ", " + sOrderBy;
	    		}
	    		else
	    		{	
              		sOrderBy = "clxcategory COLLATE LOCALIZED " + sSortOrder + ", " + sOrderBy;	    			
	    		}
	    		break;

    		case 2: // Contacts
	    		bWantContacts = true;
			    // Grouping by contacts replaces the whole ORDER BY, so the primary sort and the
			    // subject tiebreak are dropped in this mode.
			    sOrderBy = "contacts.fullName COLLATE LOCALIZED " + sSortOrder; // Order the results by contact name
          		break;
        }
	    
	    // A null or empty category means all categories, written as "*".
	    if (sCategory == null || sCategory.length() == 0)
	    	sCategory = "*";
    	
    	return App.DB != null ? App.DB.getMemosQuery(sFields, sFilter, sCategory, sOrderBy, bShowPrivateRecords, bWantCategories, bWantContacts) : null;
    }
    
	/**
	 * Is this list item marked private or not.
	 */
    @Override protected boolean isPrivate(int iPosition)
    {
    	SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    	Cursor cursor = adapter.getCursor();
    	if (cursor != null && cursor.moveToPosition(iPosition) == true)
    		return cursor.getLong(FIELD_PRIVATE) == 1;
    	return false;
    }
    
    protected long getFirstNonPrivateRecordId()
    {
    	SimpleCursorAdapter listAdapter = (SimpleCursorAdapter)getListAdapter();
    	Cursor cursor = listAdapter.getCursor();
    	return getFirstNonPrivateRecordId(cursor);
    }
    
    /**
     * Skips private rows and returns the id of the first non-private one. Returns 0 for an empty
     * cursor or when every row is private. The cursor is left moved rather than restored.
     */
    protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
    	if (cursor.moveToFirst() == true)
		{	
    		while (cursor.getInt(FIELD_PRIVATE) == 1)
    		{
    			if (cursor.moveToNext() == false)
    				break;
    		}
    		// If the last row was private, moveToNext failed and left the cursor after the last
    		// row, so 0 is returned.
    		if (cursor.isAfterLast() == false)
    			return cursor.getLong(FIELD_ID);
		}
    	return 0;
    }
    
	/**
	 * User changed the selected group by value and would like to now see the changes.
	 */
	@Override protected void onGroupBy()
	{
 		super.onGroupBy();
        App.setPrefLong("groupByMemos", m_lGroupBy);
        App.setPrefLong("groupByMemosSortOrder", m_lGroupBySortOrder);

        // You can not group by a field and then sort by that same field since it negates the group by results so default to sort by subject
        if (m_lGroupBy == 1L && App.getPrefStr("memoPrimarySort").equalsIgnoreCase("clxcategory") == true)
        {	
        	App.setPrefStr("memoPrimarySort", "note");
        }
        
 		m_cMemosViewBinder.resetHeaders();
 		m_cMemosViewBinder.updateGroupByColumn();
    	refreshList(true);
    	getSortByOptions(true); // refresh the sort by list of options

	}
	
	/**
	 * Get the list of items to group by.
	 */
	@Override protected GenericOptionList.GenericOption[] getGroupByOptions()
	{
		// Built once and cached. The ids 0, 1 and 2 must match the switch in buildQueryInfo and
		// updateGroupByColumn.
		if (m_cGroupBy == null)
		{	
			ArrayList<GenericOptionList.GenericOption> oArrayList = new ArrayList<GenericOptionList.GenericOption>();	
			oArrayList.add(new GenericOptionList.GenericOption(0L, getString(R.string.None)));
        	oArrayList.add(new GenericOptionList.GenericOption(1L, getString(R.string.Category)));
        	
        	oArrayList.add(new GenericOptionList.GenericOption(2L, getString(R.string.contacts)));		
			m_cGroupBy = oArrayList.toArray(new GenericOptionList.GenericOption[oArrayList.size()]);
		}
		
        return m_cGroupBy;
	}
    
    protected void setupCursorAndListView()
    {
		try 
		{
			Cursor cursor = null;
			
	    	if (App.DB != null)
	    	{	
		    	cursor = buildCursor();
		    	
		        // Show the selected record in tablet mode
		        if (isTabletMode() == true && m_cTabletActivity == null)
		        {
		        	showTabletViewRecord(m_lViewRecordId);
		        }
	    	}
	    	
	        // The from and to arrays are paired by index. clxcategory feeds three views, and _id
	        // drives the selection checkbox. Every column name must exist in the MEMO_FIELDS
	        // projection.
	        SimpleCursorAdapter adapter = new MemoCursorAdapter
	        (
	        	this,
	        	R.layout.memo_row,
	            cursor,                                              // Pass in the cursor to allow us to query for the data
	            new String[] 
            	{
            		"subject", 
            		"clxcategory", 
            		"clxcategory",
            		"substr(newnote,0,100)", 
            		"clxcategory", 
            		"multiCategory",
            		"_id"
        		},
	        	new int[]    
            	{
            		R.id.memo_row_subject, 
            		R.id.memo_row_section_header, 
            		R.id.LinearLayoutCategory,
            		R.id.memo_row_note,
            		R.id.LinearLayoutHeaderMain,
            		R.id.CategoryLineViewCategory,
            		R.id.checkBoxSelected
        		}
	        );
	        m_cMemosViewBinder = new MemosViewBinder();
	        adapter.setViewBinder(m_cMemosViewBinder);
	        // Typing in the filter goes through runQuery on this activity.
	        adapter.setFilterQueryProvider(this);

        	setListAdapter(adapter);
	        setupRightLeftSwipeListener();
	        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

	        if (App.DB != null)
	        {
		        m_hashCategoryInfo = App.DB.getCategoryListMap();
	        }
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "setupCursorAndListView()", e);
		}
    }
   
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        {
	        case 588201: // edit
	        case 588200: // view
	        {
		        m_cMemosViewBinder.resetHeaders();
	        	refreshList(false);
	        	break;
	        }
	        
	        case 588205: // add
	        {
		        m_cMemosViewBinder.resetHeaders();
	        	refreshList(false);
	        	break;
	        }
        }
    }
    
    protected class MemoCursorAdapter extends SimpleCursorAdapter
    {
    	protected int m_iStyle      = 0;
    	protected int m_iStyleSmall = 0;
    	protected GestureDetector m_gestureDetector = null;
    	protected int m_iPosition   = -1;
    	protected DisplayMetrics m_dm = null;
	    	
    	public MemoCursorAdapter(Context context, int iLayout, Cursor cursor, String[] sFrom, int[] iTo)
    	{
    		super(context, iLayout, cursor, sFrom, iTo);
    		
    		m_dm = App.getDisplayMetrics(context);
    	}
    		
        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            View view = super.newView(context, cursor, parent);

    		TextView textView = (TextView)view.findViewById(R.id.memo_row_section_header);
            textView.setTextAppearance(getContext(), getStyle());
            textView = (TextView)view.findViewById(R.id.memo_row_subject);
            textView.setTextAppearance(getContext(), getStyle()); 
            textView = (TextView)view.findViewById(R.id.memo_row_note);
            textView.setTextAppearance(getContext(), getStyleSmall());
            BaseActivity.updateAllFonts((ViewGroup)view);
            
    		// Setup the height of the Category Color Line View
        	View linearLayoutLines = view.findViewById(R.id.LinearLayoutLines);
      		// Measured with UNSPECIFIED specs to get the natural height before layout. That height
      		// is then copied to the clickable category area, and nothing is changed when it comes
      		// out as 0.
      		linearLayoutLines.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      		int iHeight = linearLayoutLines.getMeasuredHeight();
      		if (iHeight > 0)
      		{	
      			view.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height = iHeight;
      			if (App.useInterfaceV4OrHigher(getContext()) == true)
      			{	
      				// Add some horizontal margin
      				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
      				// 2 dp converted to pixels; at density 2.0 this is 4 px.
      				layoutParams.leftMargin = (int)(2 * m_dm.density);
      			}
      			else
      				view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
      		}
      		
            return view;
        }
        
 
        @Override public void bindView(View view, Context context, Cursor cursor) 
        {
        	super.bindView(view, context, cursor);
        	// Each row view is tagged with its cursor position.
        	view.setTag(cursor.getPosition());
        }
    }

	protected class MemosViewBinder implements SimpleCursorAdapter.ViewBinder 
	{
        private int m_iGroupByColumn = -1;
	    protected View.OnClickListener m_cCategoryViewClick = null;
	    
	    // Position of the first record of each group, keyed by the upper case group value
        public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();

	    MemosViewBinder()
	    {
	    	resetHeaders();
		    updateGroupByColumn();

	        m_cCategoryViewClick = new View.OnClickListener()
	        {
	   			@Override public void onClick(View v) 
	   			{
	   				// The tag is the list position set in setViewValue, not a record id.
	   				showCategoryAddEditDeleteDialog((Integer)v.getTag());
	   			}
	        };
	    }

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
        {
            final Resources resources = getContext().getResources(); // get the resources
            int iDefaultSectionHeaderBackground = resources.getColor(R.color.groupby_header);
            if (App.useInterfaceV4OrHigher(getContext()) == true)
            	iDefaultSectionHeaderBackground = App.Colors.ColorGroupByBackground;
            String sString = null;
            boolean bSet = false;
    		TextView textView = null;
            
            if (view instanceof TextView)
        		textView = (TextView)view;
            
            boolean bPrivate = (cursor.getLong(FIELD_PRIVATE) == 1);
        	
    		if (view.getId() == R.id.memo_row_note)
    		{
            	if (m_iThemeID == R.style.CLTheme_White)
            		textView.setTextColor(getResources().getColor(R.color.list_second_line_themewhite));
            	else
            		textView.setTextColor(getResources().getColor(R.color.list_second_line_themeblack));
    		}

    		if (view.getId() == R.id.checkBoxSelected)
    		{
    			CheckBox checkBox = (CheckBox)view;
    			if (isMultiSelectMode() == true)
    			{	
    				checkBox.setVisibility(CheckBox.VISIBLE);
    				checkBox.setChecked(isListItemSelected(cursor.getPosition()));
    			}
    			else
    				checkBox.setVisibility(CheckBox.GONE);
    			bSet = true;
    		}

    		// Group headers depend on rows of one group being contiguous, which buildQueryInfo
    		// ensures by putting the group column first in ORDER BY. The first position of each
    		// group is cached under the upper-cased group value. Only the row at that position
    		// shows the header; every other row hides it.
    		if (m_iGroupByColumn >= 0 && (view.getId() == R.id.memo_row_section_header || view.getId() == R.id.LinearLayoutHeaderMain))
     		{
    			String sCurrentValue = getGroupBy(cursor);
    			if (sCurrentValue == null)
    				sCurrentValue = "";
    			// The cache is only valid for one cursor and one ordering. Whenever the rows or
    			// their order change, resetHeaders must be called (buildCursor, onGroupBy,
    			// onActivityResult and the category changes do this), or stale header positions
    			// would be shown.
    			Integer iStoredHeaderPosition = m_hashHeaders.get(sCurrentValue.toUpperCase()); // cached position of the first record in this group

    			int iPosition = cursor.getPosition();
    			if (iStoredHeaderPosition == null)
    			{	
    				// On a cache miss, walk backwards until a row's group value differs; the
    				// header then belongs to the row after it. Example: values A, A, B, B at
    				// positions 0 to 3. Binding position 3 walks back to position 1 (an A), so the
    				// header position is 2. If the walk reaches the start, the group begins at
    				// position 0.
    				while (cursor.moveToPrevious() == true)
					{
						// Did the current value change then the last record was the first one in the group by category so abort
						if (getGroupBy(cursor).equalsIgnoreCase(sCurrentValue) == false)
						{	
    						iStoredHeaderPosition = cursor.getPosition() + 1;
    						break;
						}
					}
    				if (iStoredHeaderPosition == null)
    					iStoredHeaderPosition = 0;
    				// The adapter reads the other columns of this row from the same cursor, so the
    				// cursor must be put back where it was before returning.
    				cursor.moveToPosition(iPosition); // return to the original record
    				m_hashHeaders.put(sCurrentValue.toUpperCase(), iStoredHeaderPosition);
    			}
    			if (iStoredHeaderPosition == null || iPosition != iStoredHeaderPosition)
    			{
    				view.setVisibility(View.GONE);
    			}
    			else
    			{
    				int iColor = iDefaultSectionHeaderBackground;
    				
    				// When grouping by category the header uses the category color
    				int iDarkerColor = iColor;
        			// In category mode the raw column is re-read, and the "no category" display
        			// name is mapped back to "" so the uncategorized color is looked up.
        			if (m_lGroupBy == 1L)
        			{	
        				sCurrentValue = cursor.getString(m_iGroupByColumn);
        				if (sCurrentValue != null && sCurrentValue.equalsIgnoreCase(m_sNoCategoryName))
        					sCurrentValue = "";
        				iColor = getCategoryColor(sCurrentValue);
        				iDarkerColor = Categories.borderColor(iColor);
        			}

    				if (sCurrentValue == null || sCurrentValue.length() == 0)
    				{
    					if (m_iGroupByColumn == 2 || m_iGroupByColumn == FIELD_CATEGORY)
    						sCurrentValue = getString(R.string.no_category);
    					else if (m_iGroupByColumn == FIELD_JOINED_CONTACTS)
    						sCurrentValue = getString(R.string.no_contacts);
    				}
   					view.setVisibility(View.VISIBLE);

   	        		// A TextView header gets the category color with white or black text,
   	        		// whichever contrasts with it. The non-text header layout gets the darker
   	        		// border color instead.
   	        		if (textView != null)
   	        		{	
   	        			if (Categories.isColorDark(iColor) == true)
   	        				textView.setTextColor(Color.WHITE);
   	        			else
   	        				textView.setTextColor(Color.BLACK);
   	        			textView.setText(sCurrentValue);
   	        			textView.setBackgroundColor(iColor);
   	        		}
   					else
   					{
   						// Used for the header layout which is not a text view
   						view.setBackgroundColor(iDarkerColor);
   					}
    			}
    			bSet = true;
    		}
    		else
    		if (view.getId() == R.id.memo_row_section_header || view.getId() == R.id.LinearLayoutHeaderMain)
    		{
    			// If we are not doing group by then make sure to clear the header
    			view.setVisibility(View.GONE); 
    			bSet = true;
    		}
    		
    		if (view.getId() == R.id.CategoryLineViewCategory)
    		{
    			String sCategories = cursor.getString(columnIndex);
    			String[] sArray = Categories.categoriesToArray(sCategories);
    			
    			CategoryLineView platformView = (CategoryLineView)view;
    			platformView.clearColors();
    			if (sArray == null || sArray.length == 0)
    				platformView.addColor(getCategoryColor(""));
    			else
    			{
					int iSize = sArray.length;
					for (int i = 0; i < iSize; i++)
					{
						platformView.addColor(getCategoryColor(sArray[i]));
					}
    			}    	
    			
				// Let the user change the category by tapping the view
    			View parentView = (View)view.getParent();
    			View categoryViewClickable = parentView.findViewById(R.id.ViewCategoryClickable);
    			categoryViewClickable.setOnClickListener(m_cCategoryViewClick);
    			// The row position is stored as the tag; the click listener in the constructor
    			// casts it back to Integer.
    			categoryViewClickable.setTag(cursor.getPosition());
    			
    			bSet = true;
    		}
    		

			// This is the plain text binding for columns not handled above. Private records are
			// shown as "*****" when masking is on.
			if (bSet == false && textView != null)
			{
				sString = cursor.getString(columnIndex);
				if (bPrivate == true && m_bMaskPrivate == true)
					sString = "*****";

				if (sString != null)
					sString = sString.trim();
				textView.setText(sString);
			}
			
			// Always returns true so SimpleCursorAdapter never applies its own binding over what
			// is set here.
			return true;
        }

        /**
         * Get the text which represents which group by category this item represents. This value will be used when viewing this item in the group by view.
         */
        protected String getGroupBy(Cursor cursor)
        {
        	String sReturn = cursor.getString(m_iGroupByColumn);
			if (sReturn == null || sReturn.length() == 0)
			{
				if (m_iGroupByColumn == 2 || m_iGroupByColumn == FIELD_CATEGORY)
					sReturn = getString(R.string.no_category);
				else if (m_iGroupByColumn == FIELD_JOINED_CONTACTS)
					sReturn = getString(R.string.no_contacts);
			}		
            return sReturn;
        }

        public void resetHeaders()
        {
        	if (m_hashHeaders != null)
        		m_hashHeaders.clear();  
        }
        
        public void updateGroupByColumn() 
        {
            // Group-by 1 reads the category column and 2 reads the joined contact column; anything
            // else disables headers.
            if (m_lGroupBy == 1L)
            	m_iGroupByColumn = FIELD_CATEGORY;
            else if (m_lGroupBy == 2L)
            	m_iGroupByColumn = FIELD_JOINED_CONTACTS;
            else
            	m_iGroupByColumn = -1;
        }
        
        protected int getCategoryColor(String sCategory)
        {
        	getContext().getResources().getColor(R.color.groupby_header);

            return MemosListActivity.this.getCategoryColor(sCategory);
        }
    }
	
    // Activity Lifecycle methods
    /**
     * The activity is getting destroyed so lets cleanup our resources.
     */
    @Override protected void onDestroy()
    {    	
    	super.onDestroy();
    	m_iCursorPosition = -1;
    }
    
	/**
	 * getCategories() is used in getSelectCategories() available in the BaseActivity subclass. This
	 * method will be used to determine which categories to show as already selected.
	 */
	@Override protected String[] getCategories(int iPosition)
	{
    	Cursor cursor = getCursor();
    	if (cursor != null && cursor.moveToPosition(iPosition) == true)
    		return Categories.categoriesToArray(cursor.getString(FIELD_MULTICATEGORY));
    	return null;
	}
	
    /**
     * User changed the multi categories for this record.
     */
	@Override protected void onChangeRecordCategories(int iPosition, String[] psaCategories)
    {
    	ContentValues values = new ContentValues();
		long    lId;

		String sCategories = Categories.arrayToCategories(psaCategories);    	
    	try
    	{	
	    	Cursor cursor = getCursor();
	    	if (cursor != null && cursor.moveToPosition(iPosition) == true)
	    	{
	    		lId = cursor.getLong(FIELD_ID);
	    		long l_HHModifiedDate = System.currentTimeMillis();
	    		// multiCategory keeps the normalized list and clxcategory its first entry.
	    		// modifiedHH and sortTime share one timestamp, so the modified-date sort reflects
	    		// this change.
	    		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
	    		values.put("clxcategory", Categories.getFirstCategory(sCategories));
	    		values.put("modifiedHH", l_HHModifiedDate);
	    		values.put("sortTime", l_HHModifiedDate);
	    		App.DB.updateMemo(lId, values);
	    		m_cMemosViewBinder.resetHeaders();
	    		refreshList(false);
				onUserChangedRecord(4, lId);    		
	    	}
    	} 
    	catch (Exception e) 
    	{
    		Log.e(TAG, "onChangeRecordCategories()", e);
    	}
    }
    
	/**
	 * User selected a category to add/set to the selected row
	 */
	@Override protected void onCategoryAdd(String sCategoryNew)
	{
    	if (isMultiSelectMode() == true)
    	{	
    		onMultiSelectAddCategory(sCategoryNew, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
    		return;
    	}
    	
    	Cursor cursor = getCursor();
    	ContentValues values = new ContentValues(); 
    	
    	if (cursor != null)
    	{	
    		// Requeried first so the categories read below are current before they are combined
    		// with the new one.
    		cursor.requery();
			if (cursor.moveToPosition(m_iCategoryClickedPosition) == true)
			{
			    long l_HHModifiedDate = System.currentTimeMillis();
			    
				// Get the category list an update the entry in the database
				long lId = cursor.getLong(FIELD_ID);
				String sCategory = Categories.getNormalizedCategoryList(cursor.getString(FIELD_MULTICATEGORY));
	    		// The new category is appended and the combined string is normalized again.
	    		sCategory = Categories.getNormalizedCategoryList(sCategory + sCategoryNew);
	    		values.put("multiCategory", sCategory);
	    		values.put("clxcategory", Categories.getFirstCategory(sCategory));
	    		values.put("modifiedHH", l_HHModifiedDate);
	    		values.put("sortTime", l_HHModifiedDate);
	    		App.DB.updateMemo(lId, values);
	    		m_cMemosViewBinder.resetHeaders();
	    		refreshList(false);
				onUserChangedRecord(4, lId);
			}
    	}
	}
	
	/**
	 * Given a position in the list return the contact record id for that list item.
	 */
	@Override protected long getContactID(int iPosition)
	{
		Cursor cursor = getCursor();
		long lRecordID = 0;
		// Returns the first linked contact id when the memo has one; otherwise the memo id itself
		// is returned. A non-numeric entry makes Long.parseLong throw NumberFormatException.
		if (cursor.moveToPosition(iPosition))
		{
			lRecordID = cursor.getLong(FIELD_ID);

			Cursor cursorRecord = App.DB.getMemo(lRecordID);
			if (cursorRecord != null)
			{
				String sContactIDs = null;
				if (cursorRecord.moveToFirst() == true)
					sContactIDs = CL_Tables.getFirstEntryInList(cursorRecord.getString(10), ";"); // It is possible for this field to be null. Column 10 holds the linked contact ids
				cursorRecord.close();
				if (sContactIDs != null && sContactIDs.length() > 0)
					lRecordID = Long.parseLong(sContactIDs);
			}
		}
				
		return lRecordID;
	}
	
	/**
	 * Get the name of this list item. If masked private entries option is selected and this is a private record, it will call this method to get the masked name. 
	 */
	@Override protected String getContextMenuSelectionName()
	{
		String sName = "";
		
		Cursor cursor = getCursor();
		// A negative context position yields an empty name.
		if (m_iContextRecordPosition >= 0 && cursor != null)
		{
			if (cursor.moveToPosition(m_iContextRecordPosition) == true)
			{
				sName = cursor.getString(FIELD_SUBJECT);
				if (m_bMaskPrivate == true && cursor.getInt(FIELD_PRIVATE) == 1)
					sName = "*****";
			}
		}
		else
			return "";
		return sName;
	}

    /**
     * Show the search dialog initially if the preferences indicate that this screen option should be shown instead of just showing the normal view with no filter. 
     */
	@Override protected boolean showSearchOnLaunch()
    {
        boolean bShowOnStart = super.showSearchOnLaunch();
        if (bShowOnStart == false && App.getPrefLong("launchInSearchMemos", 0) == 1)
        	return true;
        return bShowOnStart;
    }
	
	/**
	 * Given a starting position and a number of items to read from that point, return a list of strings to be spoken by the text to speech engine. The default implementation is to return the field value.
	 */
	@Override protected ArrayList<String> getTTSForList(int iStart, int iCount)
	{
    	if (App.DB == null)
    		return null;
    	
		ArrayList<String> arrayText = new ArrayList<String>();
	   	// Uses its own freshly built cursor, closed at the end, so the adapter's cursor position
	   	// is untouched. Reading stops after iCount rows or at the end.
	   	Cursor cursor = buildCursor();
        if (cursor != null)
        {
        	int i;
        	boolean bOkay;
        	
        	// Move to the starting position
        	bOkay = cursor.moveToPosition(iStart);
        	
            i = 0;
        	while (bOkay == true && i < iCount)
        	{
        		String sSubject = cursor.getString(FIELD_SUBJECT);
        		String sText    = getTTSForEntry(getContext(), sSubject);
        		arrayText.add(sText);
        		
        		bOkay = cursor.moveToNext();
        		i++;
            }
        	cursor.close();
        }	
        
		return arrayText;
	}
	
	public static final String getTTSForEntry(Context context, String sSubject)
	{
		if (sSubject == null)
			sSubject = "";
		
		return sSubject;
	}
	
	@Override protected void loadCategoryFilter()
	{
		// A stored "all categories" label is normalized to "*".
		m_sCategoryFilter = App.getPrefStr("memoCategory", "*");
	    if (isCategoryNameAllCategories(m_sCategoryFilter) == true)
	    	m_sCategoryFilter = "*";
	}
	
	@Override protected String getNote(long lId)
	{
		String sRecord = null;
		
		if (App.DB != null)
		{	
			Cursor cursor = App.DB.getMemo(lId);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{	
					String sSubject = cursor.getString(1);
					// Column 9 is read as the note body. A non-empty subject is put in front of it
					// on its own line.
					sRecord = cursor.getString(9);
					if (sSubject != null && sSubject.length() > 0)
						sRecord = sSubject + "\n" + sRecord;
				}
				cursor.close();
			}
		}
		
		return sRecord;
	}
	
	/**
	 * Get the app id used when recording a voice command.
	 **/ 
    @Override protected int getVoiceCommandAppID()
    {
    	return 5;
    }

    @Override protected void createTabletModeActivities()
    {
    	m_cViewActivity = new MemoViewActivity();
    	m_cEditActivity = new MemoActivity();
    	updateTabletModeActivities();
    }
    
    public static Intent getLaunchIntent(Context context)
    {
		if (App.isPlanPlus(context) == true)
			return new Intent(context, MemosListActivityPlanPlus.class);

		return new Intent(context, MemosListActivity.class);
    }
	
	/**
	 * Override this to get a menu describing which options to show for the multi select context menu. Return null to just show the default one, a menu with delete and cancel options. 
	 */
	@Override protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
	{
    	ArrayList<GenericOptionList.GenericOption> oArrayList = new ArrayList<GenericOptionList.GenericOption>();	
    	oArrayList.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete),      R.drawable.menu_delete));
    	oArrayList.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
    	oArrayList.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));

    	GenericOptionList.GenericOption[] arOptions = null; 
    	// Three options are always added, so null is never returned here.
    	if (oArrayList.size() > 0)
			arOptions = oArrayList.toArray(new GenericOptionList.GenericOption[oArrayList.size()]);	
		return arOptions;
	}
	
	/**
	 * Add or set the category on every selected record.
	 */
	@Override protected void onMultiSelectAddCategory(String sCategoryNew, ArrayList<Object> arrays, int iMultiSelectOption)
	{
    	if (App.DB == null)
    		return;
		Log.d(TAG, "onMultiSelectAddCategory(" + sCategoryNew + ")");
		
		ArrayList<Long> arrayRecordIds = arrayObjectToLong(arrays);
		
		App.DB.beginTransaction("MemosListActivity.onMultiSelectAddCategory()");
		for (Long lSelectedRecordId: arrayRecordIds)
		{
	        // Option 3 replaces the category; any other option adds to it. The updates run inside
	        // one transaction.
	        App.DB.addCategoryToMemo(sCategoryNew, lSelectedRecordId, (iMultiSelectOption == 3)); // 3 sets the category instead of adding it
	    }
		App.DB.endTransaction();
        enableMultiSelectMode(false);		
	}
	
	/**
	 * User comfirmed they want to delete the list of selected items in the list. Delete them all in the database and refresh the list view.
	 */
	@Override protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrays)
	{
    	if (App.DB == null)
    		return;
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		
		ArrayList<Long> arrayRecordIds = arrayObjectToLong(arrays);		
	
		for (Long lSelectedRecordId: arrayRecordIds)
		{
        	// Each record is deleted on its own, with no shared transaction.
        	App.deleteMemo(getContext(), lSelectedRecordId);
	    }
        enableMultiSelectMode(false);
        refreshList();
	}
	/** 
	 * We are leaving the screen so update the large memo widget if needed.
	 */
    @Override protected void onPause()
    {
    	super.onPause();
    	
        // Compared with the snapshot taken in onResume, so the widget is redrawn only when its
        // settings changed.
        if (WidgetMemosLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMemosLarge) == true)
        	WidgetMemosLarge.updateWidget(getContext());
    }
    
    protected ContentValues m_valuesWidgetSettingsMemosLarge = null;
    
	@Override protected boolean setSortOrderOption(String sSortOrder)
	{
		boolean bResult = super.setSortOrderOption(sSortOrder);
		if (bResult == true)
		{
			// The direction is stored before the rebuild, because buildQueryInfo reads it from
			// preferences.
			App.setPrefStr("memoPrimarySortDirection", sSortOrder);
			refreshList(true);
		}
		return bResult;
	}
	
	@Override protected void onSortBy(String sSortBy, long lSortOrder)
	{
		String sCurrentSortBy = App.getPrefStr("memoPrimarySort", "subject");
		
		if (sSortBy.equals(sCurrentSortBy) == false)
		{
	        // Leaving the Category sort while grouped by Category turns off the group by
	        if (sCurrentSortBy.equalsIgnoreCase("clxcategory") == true && m_lGroupBy == 1L)
	        {	
	        	m_lGroupBy = 0L;
	        	App.setPrefLong("groupByMemos", m_lGroupBy);
	        }
	        
			App.setPrefStr("memoPrimarySort", sSortBy);
		}
	}
	
	@Override protected GenericOptionList.GenericOption[] getSortByOptions(boolean bRefresh)
	{
		if (m_cSortByOpts == null || bRefresh == true)
		{	
			ArrayList<GenericOptionList.GenericOption> oArrayList = new ArrayList<GenericOptionList.GenericOption>();	
			// These keys are the values stored in memoPrimarySort and interpreted by
			// buildQueryInfo.
			oArrayList.add(new GenericOptionList.GenericOption("note",       getString(R.string.sort_by_subject)));
			oArrayList.add(new GenericOptionList.GenericOption("modifiedHH", getString(R.string.sort_by_modified)));
	        oArrayList.add(new GenericOptionList.GenericOption("clxcategory", getString(R.string.sort_by_category)));
			
			m_cSortByOpts = oArrayList.toArray(new GenericOptionList.GenericOption[oArrayList.size()]);
	
			// The index is taken from the preference only when unset; an unknown value falls back
			// to the first option.
			if (m_iSelectedSortByOptionsIndex < 0)
			{
				String sSortBy = App.getPrefStr("memoPrimarySort");
				m_iSelectedSortByOptionsIndex = findSortByIndex(sSortBy);
			}
			if (m_iSelectedSortByOptionsIndex < 0)
				m_iSelectedSortByOptionsIndex = 0;
		}
		return m_cSortByOpts;
	}

	@Override protected int getMenuId()
	{
		return R.menu.mainmenu;
	}
	
    @Override protected int getViewLayoutId()		
    {
    	return R.layout.memo_view;
    }
    
	@Override protected int getRecordType()
	{	
		// Record type 4 is the same value passed to onUserDeletedRecord and onUserChangedRecord in
		// this class.
		return 4;
	}
}
