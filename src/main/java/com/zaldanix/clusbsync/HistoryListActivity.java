/*
 * Lists history records from the app database with sorting, optional group-by section headers, a
 * category filter, per-row category color strips, masking of private rows, multi-select delete and
 * category changes, and spoken summaries. onCreate opens the database and loads the group-by
 * preferences. initializeView then builds the screen and calls refreshList, which sets m_sSortBy
 * from preferences, gets an ordered cursor from buildCursor and binds it through HistoryAdapter.
 * Sort, group-by and category choices live in preferences and are re-read on each rebuild. In
 * tablet mode records open in embedded view and edit panes instead of separate activities.
 */
package com.zaldanix.clusbsync;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class HistoryListActivity extends BaseListActivity {
	private static final String TAG = "HistoryListActivity";
	private String m_sSortBy = null;
	/**
	 * Columns requested from History.getHistory; each COLUMN_ constant below is the index of one
	 * entry here, so every cursor read by those constants relies on the cursor returning the
	 * columns in this order.
	 */
	protected String[]	m_sFields = new String[] {
		 "_id", // 0
		 "subject",
		 "multiCategory",
		 "type",
		 "private",
		 "timeStamp",
		 "contactIds",
		 "contactNames"
	};
	protected int 		COLUMN_ID 				= 0;
	protected int 		COLUMN_SUBJECT			= 1;
	protected int 		COLUMN_MULTICATEGORY	= 2;
	protected int 		COLUMN_TYPE				= 3;
	protected int 		COLUMN_PRIVATE			= 4;
	protected int 		COLUMN_TIMESTAMP 		= 5;
	protected int		COLUMN_CONTACTIDS		= 6;
	protected int		COLUMN_CONTACTNAMES		= 7;
	/**
	 * Evaluates to 8, one past the last requested field; it is read only when grouping by contacts
	 * (m_lGroupBy 3), the case in which buildCursor asks for the contacts join.
	 */
	protected int		COLUMN_JOINED_CONTACTS	= m_sFields.length; // aggregated field from the join, not in the above array.

	/**
	 * Cursor behind the list adapter, owned by this activity: refreshList closes and replaces it
	 * on a forced rebuild and requeries it otherwise. Row positions used by the category, edit and
	 * context-menu methods index into it.
	 */
	protected Cursor		m_cCursor = null;
	/**
	 * Paired by index with the view ids in m_iTo. _id appears twice only so that setViewValue gets
	 * called for the section header and the multi-select checkbox, which it fills from other
	 * columns.
	 */
	protected String m_sFrom[] = {
		"subject", 
		"multiCategory",
		"type", 
		"timeStamp",
		"_id",
		"contactNames",
		"_id",
	};
	protected int[] m_iTo = new int[] {
		R.id.bottom_text,
		R.id.CategoryLineViewCategory,
		R.id.main_text,
		R.id.corner_text,
		R.id.section_header,
		R.id.bottom_text_right,
		R.id.checkBoxSelected,
	};

    public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;

    @Override
    protected int getEditLayoutId() {
        return App.useInterfaceV4OrHigher(getContext()) ? R.layout.history_edit_newinterface : R.layout.history_edit;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Everything below needs an open database. The group-by values must be loaded before
		// initializeView, because initializeView ends in refreshList and buildCursor, which read
		// them.
		if ( App.initialize(this) == ClSqlDatabase.OpenDatabaseResult.Success ) {
			if ( isTabletMode() ) {
				createTabletModeActivities();
			} // if
			m_iContextMenuID = R.menu.history_list_context;

			m_lGroupBy = App.getPrefLong("groupByHistory", 0L);
			m_lGroupBySortOrder = App.getPrefLong("groupByHistorySortOrder");
	    	initializeView();

	    	setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
	    	
	    	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		} else {
			// The open failed; with encryption on, the screen is still built (refreshList skips
			// the query when App.DB is null) and the password prompt follows, otherwise the
			// activity closes.
			if ( ClSqlDatabase.useEncryption(getContext()) ) {
				initializeView();
				verifyEncryptionPassword();
			} else {
				finish();
			} // if
		} // if
	} // onCreate

	/**
	 * Initialize the members of this class that represent references to the view.
	 */
	@Override
	protected void initializeView() {
		super.initializeView();

        setContentView(R.layout.base_list);

        LinearLayout cContainerTitle = (LinearLayout) findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, cContainerTitle , this, 25);

        if ( isTabletMode() == false ) {
        	View cContainer = findViewById(R.id.LinearLayoutRight);
        	cContainer.setVisibility(View.GONE);
        } // if
        
		getListView().setFastScrollEnabled(true);
		
		m_spScheme = (Spinner) findViewById(R.id.SpinnerScheme);
		m_iSelectedSortOrderOptionsIndex = 0;
				
		// When the base class accepts the option, setSortOrderOption also saves it and forces a
		// cursor rebuild, so the list can already be filled here, before the refresh further down.
		setSortOrderOption(App.getPrefStr("historyPrimarySortDirection", "ASC")); // Set the asc/desc option from the preferences
		initContextMenu();
		getSortByOptions(true); // Refresh the "sort by" options as it is a member of this class
		setupListItemContextMenu();

		// A long press outside the rows opens the context menu with no adapter info, which
		// adjustContextMenu uses to hide edit and delete.
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

		initializeCategoryInfoArray();
        
		// In tablet mode, when the pane activity is not set yet, the current m_lViewRecordId is
		// shown.
		if ( App.DB != null && isTabletMode() == true && m_cTabletActivity == null ) {
			showTabletViewRecord(m_lViewRecordId);
		} // if
		
		// Reuses any cursor built by the earlier forced refresh and just requeries it.
		refreshList(false);

		setupRightLeftSwipeListener();
		
    	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    	
    	if ( App.DB != null ) {
    		m_hashCategoryInfo = App.DB.getCategoryListMap();
    	} // if
    	
    	initializeFilterEditText(false);
	} // initializeView
	
	@Override
	protected void refreshList(boolean bForceCursorRefresh) {
		boolean bNewCursor = false;
		
		// The sort column defaults to timeStamp and gets the saved direction appended, for example
		// "subject DESC". buildCursor reads this member, so it has to be set before a cursor is
		// built.
		String sAscDesc = App.getPrefStr(getContext(), "historyPrimarySortDirection");
		m_sSortBy = App.getPrefStr("historyPrimarySort", "timeStamp");
		if ( m_sSortBy != null ) {
			m_sSortBy += " " + sAscDesc;
		} // if

		if ( App.DB != null ) {
			// A forced refresh or a missing cursor closes the old cursor and builds a new one;
			// otherwise the cursor is requeried with its old ORDER BY, so sort, filter or group-by
			// changes need bForceCursorRefresh true.
			if ( bForceCursorRefresh == true || m_cCursor == null ) {
				if ( m_cCursor != null ) {
					m_cCursor.close();
					m_cCursor = null;
				} // if
				m_cCursor = buildCursor();
				bNewCursor = true;
			} else {
				m_cCursor.requery();
			} // if
		} // if
		
		// Check for an existing adapter, and reuse it if it exists.
		HistoryAdapter listAdapter = (HistoryAdapter) getListAdapter();
		// The adapter holds the cursor it was created with, so a new cursor object always needs a
		// new adapter.
		if ( bNewCursor == true || listAdapter == null ) {
			listAdapter = new HistoryAdapter(this, R.layout.history_row, m_cCursor, m_sFrom, m_iTo);
			setListAdapter(listAdapter);
		} // if

		// getSectionHeader remembers the first position of each header text, so the map is cleared
		// before redrawing; stale positions from the old data would hide or misplace headers.
		listAdapter.resetHeaders();
		listAdapter.notifyDataSetChanged();

		if (isTabletMode()) {
			showTabletViewRecord(m_lViewRecordId);
		} // if
	} // refreshList
	
	/**
	 * Get the list of records from the database.
	 */
	protected Cursor buildCursor() {
		String sOption = null;
		
		String sDisplaySortByPrimary = null;
		String sSortByTime = null;
		boolean bUseCategoryGrouping = false;
		boolean bUseContactsGrouping = false;
		
		// Group-by direction: 0 gives ASC, any other value DESC, applied to the group key.
		if (m_lGroupBySortOrder == 0) {
			sOption = "ASC";
		} else {
			sOption = "DESC";
		} // if
		
		String sCategoryGroupOrder = null;
		
		// Category grouping sorts specialCode the opposite way, so with order 0 specialCode is
		// DESC while the category name is ASC.
		if (m_lGroupBySortOrder == 0) {
			sCategoryGroupOrder = "DESC";
		} else { 
			sCategoryGroupOrder = "ASC";
		} // if
		
		String sAscDesc = App.getPrefStr(getContext(), "historyPrimarySortDirection");
		
		Cursor cCursor = null;
		
		try {
			Log.d(TAG, "buildCursor() START");
			if ( App.DB != null ) {
				// The group key comes first in the ORDER BY so rows with equal keys are adjacent,
				// which the adapter's first-occurrence header logic needs. Example: group by type
				// with order 0 and m_sSortBy "timeStamp DESC" gives "type ASC, timeStamp DESC".
				if (m_lGroupBy == 2L) {
					sDisplaySortByPrimary = "type " + sOption;
				} else if (m_lGroupBy == 1L) {
					sDisplaySortByPrimary = "categories.specialCode " + sCategoryGroupOrder;
					sDisplaySortByPrimary += ", categories.clxcategory COLLATE LOCALIZED " + sOption;
					bUseCategoryGrouping = true;
				} else if (m_lGroupBy == 3L) {
					sDisplaySortByPrimary = "contacts.fullName COLLATE LOCALIZED " + sOption;
					sDisplaySortByPrimary += ", type, subject";
					bUseContactsGrouping = true;
				} else {
					// With no grouping a time tie-breaker is queued unless the chosen sort already
					// names timeStamp; for m_sSortBy "subject ASC" and direction ASC the final
					// order is "subject ASC, timeStamp ASC".
					if ( m_sSortBy == null || m_sSortBy.indexOf("timeStamp") < 0 ) { // Only sort by time stamp afterwards if the sort by doesn't already use it
						sSortByTime = "timeStamp " + sAscDesc;
					} // if
				} // if
				
				String sSortBySecondary = m_sSortBy;
				// We always put the sort by first, then the time, so that we always get the latest at top/bottom.
				
				if ( sSortBySecondary != null && sSortBySecondary.length() > 0 ) {
					if ( sDisplaySortByPrimary == null || sDisplaySortByPrimary.length() == 0 ) {
						sDisplaySortByPrimary = sSortBySecondary;
					} else {
						sDisplaySortByPrimary += ", " + sSortBySecondary;
					} // if
					// sSortByTime is set only in the ungrouped case, so grouped orders skip this
					// step and get the timestamp from the check below.
					if ( sSortByTime != null && sSortByTime.length() > 0 ) {
						if ( sDisplaySortByPrimary == null || sDisplaySortByPrimary.length() <= 0 ) {
							sDisplaySortByPrimary = sSortByTime;
						} else {
							sDisplaySortByPrimary += ", " + sSortByTime;
						} // if
					} // if
					// Makes timeStamp end the ORDER BY when nothing else used it; for example
					// category grouping with order 0, primary sort "subject ASC" and direction ASC
					// yields "categories.specialCode DESC, categories.clxcategory COLLATE
					// LOCALIZED ASC, subject ASC, timeStamp ASC".
					if ( sDisplaySortByPrimary.indexOf("timeStamp") < 0 ) {
						// We use the time as the last sort if no other option includes the timestamp
						if ( sDisplaySortByPrimary.length() > 0 ) {
							sDisplaySortByPrimary += ", ";
						} // if
						sDisplaySortByPrimary += "timeStamp " + sAscDesc;
					} // if
				} // if
				
				String sFilter = getFilter();
				
				String sCategory = getCategoryFilter();
				// A null filter becomes "*", the same value loadCategoryFilter uses for all
				// categories.
				if ( sCategory == null ) {
					sCategory = "*";
				} // if
				
				// Any exception from the query is logged by the catch below and leaves cCursor
				// null.
				cCursor = History.getHistory(m_sFields,
						sFilter,
						sCategory, 
						sDisplaySortByPrimary, 
						!m_bHidePrivate, // Show private records based on the "show private" item being checked on the options menu
						bUseCategoryGrouping,
						bUseContactsGrouping);
			} // if
		} catch ( Exception e ) {
			Log.e(TAG, "buildCursor()", e);
		} // try
		
    	// In tablet mode with no record chosen yet, the first row's id becomes the record shown in
    	// the pane; this also happens when getTTSForList builds its own cursor.
    	if ( isTabletMode() == true && m_lViewRecordId <= 0 ) {
    		m_lViewRecordId = getFirstNonPrivateRecordId(cCursor);
    	} // if
    	
		Log.d(TAG, "buildCursor() END");
		
		return cCursor;
	} // buildCursor

	@Override
	protected void onResume() {
		super.onResume();
		// Records this class name as the last screen shown.
		App.setPrefStr("lastScreen", HistoryListActivity.class.getName());
	} // onResume
	
	@Override
	protected void onOptions() {
		super.onOptions();

		// When alternate context items exist, a separate options screen opens; otherwise the
		// options appear as the context menu of the left container.
		if (m_arrayAlternateContextItems != null) {
			Intent cIntent = new Intent(getContext(), JournalOptionsActivity.class);
			startActivity(cIntent);
		} else {
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
		} // if
	} // onOptions
	
	@Override
	public boolean onOptionsItemSelected(MenuItem cItem) {
		super.onOptionsItemSelected(cItem);

    	return onMenuItem(cItem.getItemId());
	} // onOptionsItemSelected

	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Null info means the menu was opened from the registered container rather than a row, so
		// there is no record to edit or delete.
		if (info == null) {
			MenuItem cMenuItem = null;
			cMenuItem = menu.findItem(R.id.item_menu_edit);
			cMenuItem.setVisible(false);		 
			cMenuItem = menu.findItem(R.id.item_menu_delete);
			cMenuItem.setVisible(false);		 
		} // if

		// The shortcut and read-aloud entries appear only while the tablet pane is showing a
		// record.
		boolean bIsVisible = isTabletMode() && isTabletModeOnViewRecord();
		
    	MenuItem i = menu.findItem(R.id.item_menu_createshortcut);
    	i.setVisible(bIsVisible);
    	i = menu.findItem(R.id.item_menu_tts_record);
    	i.setVisible(bIsVisible);
	} // adjustContextMenu
	
	@Override
	protected void onDelete(final long lRecordId) {
		int iRecordToSelectAfterDelete = m_iContextRecordPosition;
		
		super.onDelete(lRecordId);
		
		String sRecipientName = null;
		
		// The value at index 9 of the full record cursor is passed to the confirmation as the
		// recipient name; it stays null when the record is not found.
		Cursor cCursor = History.getRecord(lRecordId);
		if (cCursor != null) {
			if (cCursor.moveToFirst()) {
				sRecipientName = cCursor.getString(9);
			} // if
			cCursor.close();
		} // if
		
		// Runs after the confirmation with the dialog button. The list is refreshed and the
		// deletion reported for any result, but only a positive answer resets m_lViewRecordId to 0
		// in tablet mode.
		DejaLink.GenericCallback cCallback = new DejaLink.GenericCallback() {
			@Override
			public void onComplete(int iResultCode) {
				if ( iResultCode == DialogInterface.BUTTON_POSITIVE ) {
					if ( isTabletMode() ) {
						m_lViewRecordId = 0;
					} // if
				} // if
				
				if ( isMultiSelectMode() ) {
					enableMultiSelectMode(false);
				} // if

				refreshList();
				
				if ( isTabletMode() == true ) {
					showTabletViewRecord(m_lViewRecordId);
				} // if

				// 7 is the same record type code returned by getRecordType.
				onUserDeletedRecord(7, lRecordId);
			} // onComplete
		};
		App.deleteHistoryConfirm(getContext(), lRecordId, sRecipientName, cCallback);
	} // onDelete
	
	@Override
	protected boolean onView(int iRecordPosition, long lRecordId) {
		// Proceeds only when the base class accepted the view. Tablet mode records the row as the
		// context record and shows it in the pane; otherwise HistoryViewActivity opens with the
		// record URI under request code 588200, whose result refreshes the list.
		boolean bViewed = super.onView(iRecordPosition, lRecordId);
		
		if ( bViewed == true ) {
			if ( isTabletMode() == true ) {
				m_lContextRecordID = lRecordId;
				m_iContextRecordPosition = iRecordPosition;
			} // if
			if ( isTabletMode() ) {
				showTabletViewRecord(lRecordId);
			} else {
				Intent cIntent = new Intent(this, HistoryViewActivity.class);
				cIntent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRecordId)));
				cIntent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(cIntent, 588200);
			} // if
		} // if

		return bViewed;
	} // onView
	
	@Override
	protected void onAdd() {
		super.onAdd();
		
		if ( isTabletMode() ) {
			showTabletEditRecord(0);
		} else {
			Intent cIntent = new Intent(this, HistoryEditActivity.class);
	        cIntent.setAction(Intent.ACTION_INSERT);
	        
	    	// The current category filter is offered as the new record's category only when it
	    	// names a real category (not "*" or "-") and no default journal category preference is
	    	// set.
	    	String sCategoryFilter = getFirstCategoryFilter();
	    	if ( sCategoryFilter != null &&
	    		sCategoryFilter.equalsIgnoreCase("*") == false &&
	    		sCategoryFilter.equalsIgnoreCase("-") == false ) {
	    		// Try to set the category to the current category.
	    		
	    		String sDefaultCategory = App.getPrefStr("defaultCategoryJournal", "");
	    		if ( sDefaultCategory == null || sDefaultCategory.length() == 0 ) {		    		
		    		cIntent.putExtra("extraCategory", sCategoryFilter);
				} // if
            } // if

			// 588201 is shared with onEdit; onActivityResult refreshes the list for it.
			startActivityForResult(cIntent, 588201);
		} // if
	} // onAdd
	
	@Override
	protected boolean onEdit(int iRecordPosition, long lRecordId, Bundle cExtras) {
 		boolean bEdited = super.onEdit(iRecordPosition, lRecordId, cExtras);
 		
 		if ( bEdited == true ) {
 	 		// Without a context row, the passed position becomes the context; if that is negative
 	 		// too the edit is refused and false returned.
 	 		if ( m_iContextRecordPosition < 0 ) {
     			m_iContextRecordPosition = iRecordPosition;
     			m_lContextRecordID = lRecordId;
     		} // if

 			if ( m_iContextRecordPosition < 0 ) {
     			bEdited = false;
     		} else {
     			if ( isTabletMode() ) {
     		    	// A nonzero id becomes the record the pane shows.
     		    	if ( lRecordId != 0 ) {
     		    		m_lViewRecordId = lRecordId;
     		    	} // if
     				showTabletEditRecord(lRecordId, cExtras);
     			} else {
     				Intent cIntent = new Intent(this, HistoryEditActivity.class);
     		        cIntent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRecordId)));
     		        cIntent.setAction(Intent.ACTION_EDIT);
     		        if ( cExtras != null ) {
     		        	cIntent.putExtras(cExtras);
     		        } // if

        			startActivityForResult(cIntent, 588201);
     			} // if
     		} // if
 		} // if
 		
        return bEdited;
	} // onEdit

	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent cData) {
		super.onActivityResult(iRequestCode, iResultCode, cData);

		// Both request codes refresh with the existing cursor, requerying it with the current sort
		// and grouping.
		switch ( iRequestCode ) {
			case 588200:
				refreshList(false);
				break;
				
		    case 588201:
		    	refreshList(false);
		        break;
		    default:
		        break;
		} // switch
	} // onActivityResult
	
	@Override
	protected void onShowPrivate() {
		super.onShowPrivate();
	} // onShowPrivate

	/**
	 * Returns the _id of the cursor's first row, or 0 when the cursor has no rows; the private
	 * flag is not consulted.
	 */
	private long getFirstNonPrivateRecordId(Cursor cCursor) {
		long lRecordId = 0;
		
		if ( cCursor.moveToFirst() ) {
			lRecordId = cCursor.getLong(0);
		} // if

		return lRecordId;
	} // getFirstNonPrivateRecordId

	// Group By
	
	@Override
	protected GenericOptionList.GenericOption[] getGroupByOptions() {
		// Built once and cached. The ids are the m_lGroupBy values that buildCursor and
		// getSectionHeader test: 0 none, 2 type, 1 category, 3 contacts, listed in this display
		// order.
		if ( m_cGroupBy == null ) {
			ArrayList<GenericOptionList.GenericOption> cOptions = new ArrayList<GenericOptionList.GenericOption>();
			
			cOptions.add(new GenericOptionList.GenericOption(0L, 	getContext().getString(R.string.None)));
			cOptions.add(new GenericOptionList.GenericOption(2L, 	getContext().getString(R.string.field_type)));
			cOptions.add(new GenericOptionList.GenericOption(1L,	getContext().getString(R.string.Category)));
			cOptions.add(new GenericOptionList.GenericOption(3L,	getContext().getString(R.string.contacts)));

			m_cGroupBy = (GenericOptionList.GenericOption[]) cOptions.toArray(new GenericOptionList.GenericOption[cOptions.size()]);  
		} // if
		
		return m_cGroupBy;
	} // getGroupByOptions
	
	@Override
	protected void onGroupBy() {
		super.onGroupBy();
		
		// Saves the choice, then forces a cursor rebuild because the ORDER BY and the contacts
		// join depend on the group-by value.
		App.setPrefLong("groupByHistory", m_lGroupBy);
		App.setPrefLong("groupByHistorySortOrder", m_lGroupBySortOrder);
		refreshList(true);
		if ( App.DB != null ) {
			App.DB.fixHistoryCategories();
		} // if
		getSortByOptions(true);
	} // onGroupBy

	@Override
	protected String[] getCategories(int iPosition) {
		String sCategoryList = null;
		String[] sCategories = null;
		
		try {
			// Splits the multiCategory value of the row m_cCursor is on into an array; returns
			// null if reading or splitting throws.
			sCategoryList = m_cCursor.getString(COLUMN_MULTICATEGORY);
			sCategories = Categories.categoriesToArray(sCategoryList);
		} catch (Exception e) {
			Log.e(TAG, "getCategories(" + iPosition + ")", e);
		} // try

		return sCategories;
	} // getCategories
	
	@Override
	protected void onChangeRecordCategories(int iPosition, String[] sCategoryArray) {
		ContentValues cValues = new ContentValues();
		
		String sCategoryList = Categories.arrayToCategories(sCategoryArray);
		
        // The position indexes m_cCursor, and an out-of-range position changes nothing. The
        // category column mirrors the first entry of the new list, and modifiedHH gets the current
        // time in milliseconds.
        if ( m_cCursor != null && m_cCursor.moveToPosition(iPosition) == true ) {
            long lRecordId = m_cCursor.getLong(COLUMN_ID);
            
            cValues.put("multiCategory", sCategoryList);
            cValues.put("category", Categories.getFirstCategory(sCategoryList));
            cValues.put("modifiedHH", System.currentTimeMillis());
    		History.update(lRecordId, cValues);
    		refreshList(false);

        	onUserChangedRecord(7, lRecordId);
        } // if
	} // onChangeRecordCategories

	@Override
	protected void onCategoryAdd(String sCategory) {
		// In multi-select mode the category goes to every selected id using the add-category
		// option; otherwise only the clicked row gets it.
		if ( isMultiSelectMode() == true ) {
			onMultiSelectAddCategory(sCategory, 
					getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
		} else {
			ContentValues cValues = new ContentValues();

			if ( m_cCursor != null ) {
				// Requeried first so the row at m_iCategoryClickedPosition and its category list
				// are current before appending.
				m_cCursor.requery();
				
				if ( m_cCursor.moveToPosition(m_iCategoryClickedPosition) == true ) {
					String sCategoryList;
		            long lRecordId;

					lRecordId = m_cCursor.getLong(COLUMN_ID);
		            
		            // Update the category list for the record.
		            sCategoryList = Categories.getNormalizedCategoryList(m_cCursor.getString(COLUMN_MULTICATEGORY));
		            // The new category is concatenated to the normalized list and the result
		            // normalized again before it is stored.
		            sCategoryList = Categories.getNormalizedCategoryList(sCategoryList + sCategory);
		            cValues.put("multiCategory", sCategoryList);
		            cValues.put("category", Categories.getFirstCategory(sCategoryList));
		            cValues.put("modifiedHH", System.currentTimeMillis());
		            History.update(lRecordId, cValues);
		            
					refreshList(false);
		
		        	onUserChangedRecord(7, lRecordId);
				} // if
			} // if
		} // if
	} // onCategoryAdd
	
	@Override
	protected long getContactID(int iPosition) {
		long lContactID = 0;

		// Returns the _id of the history row at that position, or 0 when the position does not
		// exist.
		if (m_cCursor.moveToPosition(iPosition) == true) {
			lContactID = m_cCursor.getLong(COLUMN_ID);
		} // if

		return lContactID;
	} // getContactID

	@Override
	protected String getContextMenuSelectionName() {
		String sName = "";
		
		if ( m_iContextRecordPosition >= 0 ) {
			if ( m_cCursor != null ) {
	            if ( m_cCursor.moveToPosition(m_iContextRecordPosition) == true ) {
	                sName = m_cCursor.getString(COLUMN_SUBJECT);
	                // Private rows show five asterisks while masking is on.
	                if ( m_bMaskPrivate == true && m_cCursor.getInt(COLUMN_PRIVATE) == 1 ) {
	                	sName = "*****";
	                } // if
	            } // if
			} // if
		} // if
		
		return sName;
	} // getContextMenuSelectionName
	
	@Override
    protected boolean showSearchOnLaunch() {
    	boolean bShow = super.showSearchOnLaunch();
    	
    	// If no base search preferences were set, then look for the specific one
    	if ( bShow == false ) {
    		// Falls back to this screen's own launch preference, where 1 means start in search.
    		if ( App.getPrefLong("launchInSearchHistory", 0L) == 1 ) {
    			bShow = true;
    		} // if
    	} // if
    	
    	return bShow;
	} // showSearchOnLaunch

	/**
	 * Called when the category filter button is changed and the record list should change accordingly
	 */
	@Override
	protected void onChangeCategoryFilter(String sNewCategoryFilter) {
		super.onChangeCategoryFilter(sNewCategoryFilter);
		
		// Saved under historyCategory, which loadCategoryFilter reads; the rebuild is forced
		// because the filter is part of the query.
		App.setPrefStr("historyCategory", sNewCategoryFilter);
		refreshList(true);
	} // onChangeCategoryFilter

	/**
	 * Get the TTS for the grabbed list
	 * @param iStartIndex - The first record to start getting TTS information
	 * @param iRecordCount - The number of records to grab
	 * @return the TTS strings, or null if there is no database
	 */
	@Override
	protected ArrayList<String> getTTSForList(int iStartIndex, int iRecordCount) {
		// Builds a separate cursor with the current sort, filter and grouping so the list cursor's
		// position is untouched, then reads up to iRecordCount rows from iStartIndex; a start past
		// the end gives an empty list.
		ArrayList<String> sList = null;
		if (App.DB != null) {
			sList = new ArrayList<String>();
			
			Cursor cCursor = buildCursor();
			if (cCursor != null) {
				int iCount = 0;
				boolean bMoved = cCursor.moveToPosition(iStartIndex);
				while (bMoved == true && iCount < iRecordCount) {
					String sName = cCursor.getString(COLUMN_SUBJECT);
					int iType = cCursor.getInt(COLUMN_TYPE);
					long lTime = cCursor.getLong(COLUMN_TIMESTAMP);

					sList.add(getTTSForEntry(getContext(), sName, iType, lTime));
										
					iCount++;
					bMoved = cCursor.moveToNext();
				} // while
				
				cCursor.close();
			} // if
		} // if
		
		return sList;
	} // getTTSForList
	
	/**
	 * Get the TTS string to play for the given parameters
	 * @param cContext
	 * @param sSubject
	 * @param iType
	 * @param lTimestamp
	 * @return the type, subject and date joined by commas
	 */
	public final static String getTTSForEntry(Context cContext, String sSubject, int iType, long lTimestamp) {
		// Dates in the current year use the long format without year. Example: type "Call",
		// subject "Meeting" and a timestamp this year give "Call, Meeting, " followed by the date
		// and time; a timestamp of 0 drops the date part, giving "Call, Meeting".
		ClxSimpleDateFormat cDateFormat = ClxSimpleDateFormat.getLongDateFormat(cContext);
		ClxSimpleDateFormat cDateFormatNoYear = ClxSimpleDateFormat.getLongDateNoYearFormat(cContext);
		ClxSimpleDateFormat cTimeFormat = ClxSimpleDateFormat.getTimeFormat(cContext, false);

		Calendar cToday = Calendar.getInstance();
		Calendar cEventDay = Calendar.getInstance();
		
		String sTTS = "";
		// Null subject and type become empty strings, so the join below simply skips them.
		if (sSubject == null) {
			sSubject = "";
		} // if
		
		String sType = History.getType(cContext, iType);

		if (sType == null) {
			sType = "";
		} // if

		if ( lTimestamp > 0 ) {
			cEventDay.setTimeInMillis(lTimestamp);
			
			ClxSimpleDateFormat cSimpleDateFormat = null;
			if ( cEventDay.get(Calendar.YEAR) == cToday.get(Calendar.YEAR) ) {
				cSimpleDateFormat = cDateFormatNoYear;
			} else {
				cSimpleDateFormat = cDateFormat;
			} // if
			sTTS  = cSimpleDateFormat.format(lTimestamp) + " " + cTimeFormat.format(lTimestamp);
		} else {
			sTTS = null;
		} // if
		
		// Join only the non-empty parts with commas.
		if (sSubject != null && sSubject.length() > 0) {
			if (sType.length() > 0) {
				sType += ", ";
			} // if
			sType += sSubject;
		} // if
		if (sTTS != null && sTTS.length() > 0) {
			if (sType.length() > 0) {
				sType += ", ";
			} // if
			sType += sTTS;
		} // if
		
		return sType;
	} // getTTSForEntry
	
	@Override
	protected void loadCategoryFilter() {
		// Any name meaning all categories is stored as "*", the value buildCursor uses for no
		// filter.
		m_sCategoryFilter = App.getPrefStr("historyCategory", "*");
		if ( isCategoryNameAllCategories(m_sCategoryFilter) == true ) {
			m_sCategoryFilter = "*";
		} // if
	} // loadCategoryFilter

	/**
	 * Called to obtain the note associated with a history item.
	 */
	@Override
	protected String getNote(long lRecordId) {
		Cursor cCursor = null;
		String sNote = null;
		
		if ( App.DB != null ) {
		    cCursor = History.getRecord(lRecordId);
		    if ( cCursor != null) {
				if ( cCursor.moveToFirst() ) {
			    	sNote =  cCursor.getString(10); // Get the "note" field of the record.
				} // if
		        cCursor.close();
			} // if
		} // if

	    return sNote;
	} // getNote

	@Override
	protected void onSmsMmsRefresh() {
		Log.d(TAG, "onSmsMmsRefresh()");
		refreshList();
	} // onSmsMmsRefresh

	@Override
	protected void createTabletModeActivities() {
		// Creates the pane activities used in tablet mode.
		m_cViewActivity = new HistoryViewActivity();
		m_cEditActivity = new HistoryEditActivity();

		updateTabletModeActivities();
	} // createTabletModeActivities

	/**
	 * Cursor adapter that acts as its own ViewBinder and formats each mapped column itself. It
	 * keeps each header text's first position so that only the first row of a group shows a
	 * header.
	 */
	private class HistoryAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {

		protected View.OnClickListener	m_cCategoryViewClick = null;
		
		/**
		 * Header text mapped to the list position of its first row; cleared by resetHeaders on
		 * each refresh.
		 */
		protected Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
		
		protected ClxSimpleDateFormat mDateFormat = ClxSimpleDateFormat.getDateFormat(HistoryListActivity.this);
		protected ClxSimpleDateFormat mTimeFormat = ClxSimpleDateFormat.getTimeFormat(HistoryListActivity.this);

		protected DisplayMetrics m_dm = null;
		
		public HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			
	    	// Category strip click: the clicked view's tag holds the row position stored in
	    	// setViewValue and is passed to the category dialog.
	    	m_cCategoryViewClick = new View.OnClickListener() {
				@Override
				public void onClick(View cView) { 
					Integer iPosition = (Integer) cView.getTag();
					showCategoryAddEditDeleteDialog(iPosition);
				} // onClick
			};
	       
			setViewBinder(this);
			
			m_dm = App.getDisplayMetrics(context);
		} // constructor

		/**
		 * Returns the string to display as the section header if this is the first record in that section
		 */
		public String getSectionHeader(int iPosition, String sType, String sMultiCategory, Cursor cCursor) {
			String sReturnValue = null;
			
	    	// The header is the row's group key: the type name, the first ';'-separated category
	    	// or a no-category label, or the joined contact names or a no-contacts label.
	    	if ( m_lGroupBy == 0L ) {
	    		return null;
	    	} else if ( m_lGroupBy == 2L ) {
	    		sReturnValue = sType;
	    	} else if (m_lGroupBy == 1L) {
	    		sReturnValue = sMultiCategory;
	    		sReturnValue = CL_Tables.getFirstEntryInList(sReturnValue, ";");
	    		if ( sReturnValue == null || sReturnValue.length() == 0 ) {
	    			sReturnValue = getContext().getString(R.string.no_category);
	    		} // if
	        } else if (m_lGroupBy == 3L) {
	        	sReturnValue = cCursor.getString(COLUMN_JOINED_CONTACTS);
	        		
	    		if ( sReturnValue == null || sReturnValue.length() == 0 ) {
	    			sReturnValue = getContext().getString(R.string.no_contacts);
	    		} // if
	        } // if
	    	
	    	// See if there's already a header.
	    	Integer iIndexInt = null;
	    	iIndexInt = (Integer) m_hashHeaders.get(sReturnValue);
	    	// Example with type grouping and rows Call, Call, SMS at 0, 1, 2: row 0 stores Call at
	    	// 0 and shows it, row 1 finds 0 and gets null, row 2 shows SMS. Rebinding row 0 still
	    	// shows Call because its stored index matches.
	    	if ( iIndexInt == null ) {
	    		// This is the first occurance, record it at this index and return the header
	    		m_hashHeaders.put(sReturnValue, iPosition);
	    	} else {
	    		if ( iIndexInt.intValue() != iPosition ) {
	    			sReturnValue = null;
	    		} // if
	    	} // if
	    	
	    	return sReturnValue;
		} // getSectionHeader
		
		/**
		 * Create a new view for a list item.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Applies the activity's text styles to each cell after the base inflate; the corner
			// text uses the small style.
			View cListItem = super.newView(context, cursor, parent);

    		TextView cCell = (TextView) cListItem.findViewById(R.id.section_header);
    		cCell.setTextAppearance(getContext(), getStyle());

			cCell = (TextView) cListItem.findViewById(R.id.main_text);
			cCell.setTextAppearance(getContext(), getStyle());
			cCell = (TextView) cListItem.findViewById(R.id.bottom_text);
			cCell.setTextAppearance(getContext(), getStyle());
			cCell = (TextView) cListItem.findViewById(R.id.bottom_text_right);
			cCell.setTextAppearance(getContext(), getStyle());
			cCell = (TextView) cListItem.findViewById(R.id.corner_text);
			cCell.setTextAppearance(getContext(), getStyleSmall());
			
        	BaseActivity.updateAllFonts((ViewGroup) cListItem);

    		View cView = cListItem.findViewById(R.id.LinearLayoutLines);
    		// Measured with unspecified size to get the natural height of the text lines. That
    		// height goes to the clickable category area so taps cover the row; older interfaces
    		// give it to the color strip too, while V4 shifts the strip 2 dp right instead.
    		cView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); // needed to get the line height
    		int iHeight = cView.getMeasuredHeight();
    		View cViewCategory = null;
    		if ( iHeight > 0 ) {
    			// Adjust the height of the view for the clickable area of the category colors
    			cViewCategory = cListItem.findViewById(R.id.ViewCategoryClickable);
    			cViewCategory.getLayoutParams().height = iHeight;
    			if ( App.useInterfaceV4OrHigher(getContext()) ) {
					cView = cListItem.findViewById(R.id.CategoryLineViewCategory);
					RelativeLayout.LayoutParams cLayoutParams = (RelativeLayout.LayoutParams) cView.getLayoutParams();
					cLayoutParams.leftMargin = (int) (2.0f * m_dm.density);
				} else {
	    			cView = cListItem.findViewById(R.id.CategoryLineViewCategory);
	    			cView.getLayoutParams().height = iHeight;
	    		} // if
    		} // if

    		// The foreground color should depend on the theme of this application, not on the system since apps could have different themes
    		int iLineTwoTextColor;
			if ( m_iThemeID == R.style.CLTheme_White ) {
				iLineTwoTextColor = getResources().getColor(R.color.list_second_line_themewhite); 
			} else {
				iLineTwoTextColor = getResources().getColor(R.color.list_second_line_themeblack);
			} // if

			// Set explicit colors for the second line of text
			TextView cTextView = (TextView) cListItem.findViewById(R.id.bottom_text);
			cTextView.setTextColor(iLineTwoTextColor);
			cTextView = (TextView) cListItem.findViewById(R.id.bottom_text_right);
			cTextView.setTextColor(iLineTwoTextColor);

			// Without a measured height the clickable area was not looked up yet; its click
			// listener must be set in both cases.
			if ( cViewCategory == null ) {
				cViewCategory = cListItem.findViewById(R.id.ViewCategoryClickable);
			} // if
			cViewCategory.setOnClickListener(m_cCategoryViewClick);
			
			return cListItem;
		} // newView
		
		protected void resetHeaders() {
			if ( m_hashHeaders != null ) {
				m_hashHeaders.clear();
			} // if
		} // resetHeaders
		
		/**
		 * Compares the cursor current value of the field list sent and formats it into the View passed.
		 */
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Checks run in a fixed order and stop at the first that handles the view: checkbox,
			// section header, private masking, type, timestamp, category strip, contact names.
			// Returning false lets SimpleCursorAdapter bind the column itself, which is how an
			// unmasked subject is shown.
			boolean bHandled = false;
			TextView cTextView = null;
			long lValue;
			int iPosition = cursor.getPosition();
			
			// All text views will want this, so we initialize it if possible.
			if ( view instanceof TextView ) {
				cTextView = (TextView) view;
			} // if
			
	        if ( view.getId() == R.id.checkBoxSelected ) {
	        	CheckBox checkBox = (CheckBox) view;
				boolean bMultiSelectMode = isMultiSelectMode();

	        	// The checkbox is visible only in multi-select mode, and its state comes from the
	        	// selection at this position.
	        	if ( bMultiSelectMode == true ) {
	        		checkBox.setVisibility(View.VISIBLE);
	        		checkBox.setChecked(isListItemSelected(cursor.getPosition()));
	        	} else {
	        		checkBox.setVisibility(View.GONE);
	        	} // if
	        	
	        	bHandled = true;
	        } // if
			
			if ( bHandled == false && view.getId() == R.id.section_header ) {
				int iSectionBackgoundColor = getContext().getResources().getColor(R.color.groupby_header);
				if ( App.useInterfaceV4OrHigher(getContext()) ) {
					iSectionBackgoundColor = App.Colors.ColorGroupByBackground;
				} // if

				// Header text is black on light backgrounds and white on dark ones.
				int iSectionTextColor = ColorSettings.isColorLight(iSectionBackgoundColor) ? Color.BLACK : Color.WHITE;

				String sType = History.getType(getContext(), cursor.getInt(COLUMN_TYPE));
				String sMultiCategory = cursor.getString(COLUMN_MULTICATEGORY);
				String sHeader = getSectionHeader(iPosition, sType, sMultiCategory, cursor); 
				if ( sHeader != null ) {
					cTextView.setVisibility(View.VISIBLE);
					cTextView.setText(sHeader);
					cTextView.setBackgroundColor(iSectionBackgoundColor);
					cTextView.setTextColor(iSectionTextColor);
					
					((View)view.getParent()).setVisibility(View.VISIBLE); // This is needed in case the category is not visible we still want a header
					((View)view.getParent()).setBackgroundColor(iSectionBackgoundColor);	
				} else {
					// Rows that do not start a group hide both the header and its parent
					// container.
					cTextView.setVisibility(View.GONE);
					
					((View)view.getParent()).setVisibility(View.GONE);
				} // if
				bHandled = true;
	        } // if
			
			if ( bHandled == false && m_bMaskPrivate == true && 
			     (columnIndex == COLUMN_TYPE || columnIndex == COLUMN_SUBJECT || columnIndex == COLUMN_TIMESTAMP) ) {
				// Private rows (flag 1) show asterisks for type, subject and time; with type
				// grouping the time of other rows is blanked, but only while masking is on.
				lValue = cursor.getLong(COLUMN_PRIVATE);
				if ( lValue == 1 ) {
					cTextView.setText("*****");
					bHandled = true;				
				} else if ( m_lGroupBy == 2L && columnIndex == COLUMN_TIMESTAMP ) {
					cTextView.setText("");
					bHandled = true;
				} // if
			} // m_bMaskPrivate

			if ( bHandled == false && columnIndex == COLUMN_TYPE ) {
				String sValue;

				lValue = cursor.getLong(columnIndex);
				sValue = History.getType(getContext(), (int) lValue);

				cTextView.setText(sValue);
				bHandled = true;
			} // if

			if ( bHandled == false && columnIndex == COLUMN_TIMESTAMP ) {
				long lTimeStamp = cursor.getLong(columnIndex);
				// A zero timestamp shows as empty text.
				if ( lTimeStamp != 0 ) {
					cTextView.setText(mDateFormat.format(lTimeStamp) + " " + mTimeFormat.format(lTimeStamp));
				} else {
					cTextView.setText("");
				} // if

				bHandled = true;
			} // if

			// Set up the multi colored category color strip.
			if ( bHandled == false && columnIndex == COLUMN_MULTICATEGORY ) {
				CategoryLineView cCategoryLineView 	= (CategoryLineView)view;
				String sCategories = cursor.getString(columnIndex);
				String[] sCategoryList = Categories.categoriesToArray(sCategories);
				View cViewCategory = null;

				// Colors are cleared first because row views are reused; a row with no categories
				// gets the color for an empty category name.
				cCategoryLineView.clearColors();
				if ( sCategoryList != null && sCategoryList.length > 0 ) {
					for ( String sCategory : sCategoryList ) {
						cCategoryLineView.addColor(getCategoryColor(sCategory));						
					} // for
				} else {
					cCategoryLineView.addColor(getCategoryColor(""));
    			} // if

            	// The clickable area is looked up through the strip's parent.
            	cViewCategory = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
    			cViewCategory.setOnClickListener(m_cCategoryViewClick);
    			cViewCategory.setTag(Integer.valueOf(cursor.getPosition())); // store the position so categories can be changed from this view
				
				bHandled = true;
			} // if
			
			// Set up the contact names from the join
			if ( bHandled == false && columnIndex == COLUMN_CONTACTNAMES ) {
	    		String sContactNames = cursor.getString(columnIndex);
	    		// Only the first entry of the joined contact names is shown.
	    		if ( sContactNames == null || sContactNames.length() == 0 ) {
	    			sContactNames = "";
	    		} else {
	    			sContactNames = CL_Tables.getFirstEntryInList(sContactNames);
	    		} // if
				((TextView)view).setText(sContactNames);
				bHandled = true;
			} // if
			
			return bHandled;
		} // setViewValue

		@Override
		public void bindView(View cView, Context cContext, Cursor cCursor) {
			super.bindView(cView, cContext, cCursor);

			final int iCursorPosition = cCursor.getPosition();

			// Tags each row view with its cursor position.
			cView.setTag(Integer.valueOf(iCursorPosition));
		} // bindView

	} // HistoryAdapter

	@Override
	protected int getRecordType() {
    	// 7 is the same record type code this class passes to onUserChangedRecord and
    	// onUserDeletedRecord.
    	return 7;
    } // getRecordType
	
	@Override
	protected int getVoiceCommandAppID() {
    	return 7;
	} // getVoiceCommandAppID

	@Override
	protected int getViewLayoutId() {
		return R.layout.history_view;
	} // getViewLayoutId

	/**
	 * Get the intent to launch this particular activity.
	 */
	public static Intent getLaunchIntent(Context cContext) {
		Intent cIntent = new Intent(cContext, HistoryListActivity.class);
		return cIntent;
	} // getLaunchIntent

	// Start Multi-select methods

	/**
	 * Overridden from base class so that we can add custom menu items.
	 */
	@Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions() {
		GenericOptionList.GenericOption[] cMultiOptions;
		
		ArrayList<GenericOptionList.GenericOption> cOptions = new ArrayList<GenericOptionList.GenericOption>();
		// Option ids: 1 delete, 2 add category, 3 set category; onMultiSelectAddCategory treats 3
		// as replacing the record's categories.
		cOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
		cOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
		cOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));

		if ( cOptions.size() > 0 ) {
			cMultiOptions = (GenericOptionList.GenericOption[]) cOptions.toArray(new GenericOptionList.GenericOption[cOptions.size()]);  
		} else {
			cMultiOptions = null;
		} // if

		return cMultiOptions;
	} // getMultiSelectMenuOptions

	/**
	 * Called when the user selects "add category" multi select option.
	 */
	@Override
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> cRecordIds, int iOption) {
		if (App.DB == null) {
			return;
		}
		
		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");
		
		ArrayList<Long> cLongRecordIds = arrayObjectToLong(cRecordIds);

		// All category updates run inside one database transaction around the loop.
		App.DB.beginTransaction("onMultiSelectAddCategory()");
		for (long lRecordId : cLongRecordIds) {
			History.addCategoryToHistory(sCategory, lRecordId, iOption == 3); // option 3 replaces the categories
		} // for
		App.DB.endTransaction();

		enableMultiSelectMode(false); // Cancel multi select mode.
    } // onMultiSelectAddCategory

    @Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> cRecordIds) {
    	if (App.DB == null) {
    		return;
    	}
		
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		
		ArrayList<Long> cLongRecordIds = arrayObjectToLong(cRecordIds);

		// Each selected id is deleted through App.deleteHistory, then multi-select mode ends and
		// the list refreshes.
		for (long lRecordId : cLongRecordIds) {
			App.deleteHistory(getContext(), lRecordId);
		} // for

		enableMultiSelectMode(false); // Cancel multi select mode.

		refreshList();
	} // onMultiSelectDeleteConfirmed
	// End multi-select methods

    @Override
    protected boolean setSortOrderOption(String sOption) {
    	boolean bResult = super.setSortOrderOption(sOption);
    	
    	if ( bResult == true ) {
			// Only an accepted option is saved and triggers a forced rebuild, since the direction
			// is part of the ORDER BY.
			App.setPrefStr("historyPrimarySortDirection", sOption);
    		refreshList(true); // Rebuild the cursor with the new sort direction.
    	} // if
    	
    	return bResult;
    } // setSortOrderOption
    
	@Override
	protected void onSortBy(String sSortBy, long lLevel) {
		String sDefaultSortBy = App.getPrefStr("historyPrimarySort", "timeStamp");
		// Writes the preference only when the choice differs from the stored one (default
		// timeStamp); no refresh happens here.
		if ( sSortBy.equals(sDefaultSortBy) == false ) {
			App.setPrefStr("historyPrimarySort", sSortBy);
		} // if
	} // onSortBy

	/**
	 * Overridden from base class using special string values instead of integers since the database doesn't contain explicit values
	 */
	@Override
	protected GenericOptionList.GenericOption[] getSortByOptions(boolean bForceRefresh) {
		if ( m_cSortByOpts == null || bForceRefresh == true ) {
			ArrayList<GenericOptionList.GenericOption> cOptions = new ArrayList<GenericOptionList.GenericOption>();
			
			// Option values are column names that refreshList and buildCursor place directly into
			// the ORDER BY.
			cOptions.add(new GenericOptionList.GenericOption("timeStamp", getContext().getString(R.string.Date)));
			cOptions.add(new GenericOptionList.GenericOption("subject", getContext().getString(R.string.Subject)));
			
			m_cSortByOpts = (GenericOptionList.GenericOption[]) cOptions.toArray(new GenericOptionList.GenericOption[cOptions.size()]);
			
			// A negative selected index is set from the stored sort column, falling back to the
			// first option, Date, when no option matches.
			if ( m_iSelectedSortByOptionsIndex < 0 ) {
				m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr("historyPrimarySort", "timeStamp"));
			} // if
			if ( m_iSelectedSortByOptionsIndex < 0 ) {
				m_iSelectedSortByOptionsIndex = 0;
			} // if
		} // if
		
		return m_cSortByOpts;
	} // getSortByOptions
} // HistoryListActivity
