package com.zaldanix.clusbsync.activities.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.settings.JournalOptionsActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CallInfoHelper;
import com.zaldanix.clusbsync.sync.CallInfoSyncService;
import com.zaldanix.clusbsync.sync.SmsMmsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class HistoryListActivity extends BaseListActivity
{
	// Used to log messages
    private final static String TAG = "HistoryListActivity";

    // Request codes for the activities started from this list
    protected static final int ACTIVITY_ADD  = 12000;
	protected static final int ACTIVITY_EDIT = 12001;
	
	public 	   static final String EXTRA_CALLS_ONLY = "extraCallsOnly";
	
	// Current sort order for the list
	private String m_sSortBy;
	
	// Fields queried for the list
	protected String[] m_sFields = new String[] { 
			"_id",
			"subject",
			"multiCategory",
			"type",
			"private",
			"timeStamp",
			"contactIds",
			"contactNames",
			"result",
		};  	
	
	// Column indexes into m_sFields, the joined contacts column follows the fields
	protected int COLUMN_ID 			  = 0;
	protected int COLUMN_SUBJECT 		  = 1;
	protected int COLUMN_MULTICATEGORY	  = 2;
	protected int COLUMN_TYPE 			  = 3;
	protected int COLUMN_PRIVATE 		  = 4;
	protected int COLUMN_TIMESTAMP 		  = 5;
	protected int COLUMN_CONTACTIDS 	  = 6;
	protected int COLUMN_CONTACTNAMES 	  = 7;
	protected int COLUMN_RESULT 		  = 8;
	/**
	 * This equals m_sFields.length (9), the column just after the listed fields. It is only read
	 * when grouping by contacts, which is when History.getHistory is asked to join the contacts.
	 */
	protected int COLUMN_JOINED_CONTACTS  = m_sFields.length; 
	
	// Cursor representing the list items
	protected Cursor m_cCursor = null;
	
	// Last query info for this activity
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	
	// Map the DB fields to the Views
	protected String[] m_sFrom = { 
		"subject",
		"multiCategory",
		"type",
		"timeStamp",
		"_id",
		"contactNames",
		"_id",
		"_id"
	};
	/**
	 * This array runs parallel to m_sFrom, and both hold 8 entries. The three "_id" entries exist
	 * only so the adapter calls setViewValue for the section header, the checkbox and the header
	 * count views. Those views are handled by view id, not by column.
	 */
	protected int[] m_iTo = new int[] { 
		R.id.main_text,
		R.id.CategoryLineViewCategory,
		R.id.bottom_text,
		R.id.corner_text,
		R.id.section_header,
		R.id.bottom_text_right,
		R.id.checkBoxSelected,
		R.id.section_header_count,
	};
	
	// True when only the calls are shown
	private boolean m_bCallsOnly = false;
	
	/*****************************************************************************************************************
	 * Initialize the activity
	 *****************************************************************************************************************/
	@Override
	protected int getEditLayoutId()
	{
		if (App.useInterfaceV4OrHigher(getContext()) == true)
			return R.layout.history_edit_newinterface;

		return R.layout.history_edit;		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // Make sure we remove the window title bar from the window since we have our
	    // own title bar for list activities
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // Provide a way to access the encryption password
	    if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
		{
	    	// Initialize the view, we might be redrawing it later
	    	if (ClSqlDatabase.useEncryption(getContext()) == true)
	    	{
		    	initializeView();
				verifyEncryptionPassword();
		    }
	    	else
	    		finish();
			
		   	return;
		}

		if (isTabletMode() == true)
			createTabletModeActivities();

	    // Context menu used for the list
	    m_iContextMenuID = R.menu.history_list_context;
	    
	    // The grouping and its direction are restored from preferences before initializeView
	    // builds the first cursor.
	    m_lGroupBy 			= App.getPrefLong("groupByHistory", 0L);
	    m_lGroupBySortOrder = App.getPrefLong("groupByHistorySortOrder");

	    // Check the intent and see if we should only be running in call log mode, this will show all the calls
	    m_bCallsOnly = false;
	    Intent intent = this.getIntent();
	    if (intent != null)
	    	m_bCallsOnly = intent.getBooleanExtra(EXTRA_CALLS_ONLY, false);

	    // Get notified with the call info sync is completed
	    if (m_bCallsOnly == true)
	    {
	    	Log.d(TAG, "Setting listener");
	    	// In calls-only mode, a finished call sync rebuilds the list. The rebuild is posted
	    	// through m_handler, so refreshList runs on the handler's thread rather than inside
	    	// the sync callback.
	    	CallInfoSyncService.setListener(new CallInfoHelper.CallInfoSyncProgressListener()
			{		
				@Override
				public void onProgress(int iCurrent, int iTotal) {}
				
				@Override
				public void onComplete(int iErrorCode, int iItemsSynced) 
				{
					Log.d(TAG, "CallInfoSyncService.onComplete()");
					
					m_handler.post(new Runnable()
					{
					    public void run()
					    {
					    	refreshList(true);
					    }
					});
				}
			});
	    }
	    
	    initializeView();
	    
	    // Set the category button
	    setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());		
	    setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
	}
	
	@Override
	protected void initializeView() 
	{
	    super.initializeView();
	    setContentView(R.layout.base_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 25);
		
		if (isTabletMode() == false)
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

		getListView().setFastScrollEnabled(true);

		// Initialize controls
		m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
	    
	    // Setup the sort order
		m_iSelectedSortOrderOptionsIndex = 0;
		setSortOrderOption(App.getPrefStr("historyPrimarySortDirection", "ASC"));

		initContextMenu();		

	    // Create the sort by options
	    getSortByOptions(true);
	    
	    // Fill in the grid with the custom arrays
	    setupListItemContextMenu();
		
		// Associate this list with the context menu and choose the proper menu based on if there are categories
	    registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

		// Initialize category colors
        initializeCategoryInfoArray();

        if (App.DB != null && isTabletMode() == true && m_cTabletActivity == null)
        	this.showTabletViewRecord(m_lViewRecordId);

		// Show the current data
	    refreshList(false);
	    
		// If we use swipe left/right switch to different groupby option
		setupRightLeftSwipeListener();
		
		// Forces the user to type in response to on-screen keyboard rather then triggering shortcut
		// keys on hardware keyboard devices.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		if (App.DB != null)
			m_hashCategoryInfo = App.DB.getCategoryListMap();
		
		initializeFilterEditText(false);
		
		if (m_bCallsOnly == true)
			TitleBarHelper.updateTitle(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutTitle), getString(R.string.calls), null);
	}
		
	/*****************************************************************************************************************
	 * Regenerate the list items. This is done since we could have changed an item.
	 *****************************************************************************************************************/
	@Override
	protected void refreshList(boolean bRebuild) 
	{
        String sPrimaryOrder = App.getPrefStr(getContext(), "historyPrimarySortDirection");
        
        Log.d(TAG, "refreshList(" + bRebuild + ")");
        
    	m_sSortBy = App.getPrefStr("historyPrimarySort", "timeStamp");
    	if (m_sSortBy != null) 
    		m_sSortBy += " " + sPrimaryOrder;    	
    	
    	boolean requery = false;
	    if (App.DB != null)
	    {
	    	// A new cursor is built on a forced rebuild or when none exists yet, and any old
	    	// cursor is closed first. Otherwise the existing cursor is only requeried.
	    	if (bRebuild == true || m_cCursor == null)
	    	{
    			if (m_cCursor != null)
    			{
					m_cCursor.close();
					m_cCursor = null;
    			}
	    		m_cCursor    = buildCursor();
	    		requery = true;
	    		Log.d(TAG, "refreshList() buildCursor()");
	    	}
			else
	    	{
				Log.d(TAG, "refreshList() requery()");
	    		m_cCursor.requery();
	    	}
	    }
	    else
	    	Log.d(TAG, "refreshList() DB not available");

	    if (m_cCursor != null)
			Log.d(TAG, "refreshList() " + m_cCursor.getCount() + " records");
	    else
	    	Log.d(TAG, "refreshList() failed");
		
		// If it hasn't been created then create it and set the adaptor
		HistoryAdapter adapter = (HistoryAdapter)getListAdapter();
		// A new cursor needs a new adapter. After a plain requery, the existing adapter is kept,
		// its group header caches are cleared, and it is notified.
		if (requery == true || adapter == null)
		{
		    adapter = new HistoryAdapter(this, R.layout.history_row, m_cCursor, m_sFrom, m_iTo);
		    setListAdapter(adapter);
		}
		
		adapter.resetHeaders();
		
		// We have to notify that the data changed or it won't update
		adapter.notifyDataSetChanged();
		
		if (this.isTabletMode() == true)
			this.showTabletViewRecord(m_lViewRecordId);
	}	
	//***************************************************************************************************************************

	/*****************************************************************************************************************
	 * Build the cursor for displaying the database info
	 * @return Cursor - Cursor for the data
	 *****************************************************************************************************************/
	protected Cursor buildCursor() 
	{
		String 	sPrimarySort		= null;
		String 	sSecondarySorting 	= null;
	    String	sOrderTimeStamp;
	    String  sOrderCategories;
        String 	sPrimaryOrder = "ASC"; 
        
        // Create a string for the descending or ascending sort order
        if (this.m_lGroupBySortOrder == 0)
            sOrderTimeStamp = "ASC";
        else
            sOrderTimeStamp = "DESC";
        if (this.m_lGroupBySortOrder == 0)
            sOrderCategories = "DESC";
        else
            sOrderCategories = "ASC";

        // Make sure we use the proper sort direction
        sPrimaryOrder = App.getPrefStr(getContext(), "historyPrimarySortDirection");
        
		Cursor cursor = null;
		try
		{
			Log.d(TAG, "buildCursor() START");
			
			// Calls-only mode forces date grouping (4). The value is not saved to preferences;
			// choosing the histories menu item reloads it from "groupByHistory".
			if (this.m_bCallsOnly == true)
				m_lGroupBy = 4;
			
		    if (App.DB != null)
		    {
			    String orderby = null;
			    
			    // Check to see if they want the items grouped in value order
			    if (this.m_lGroupBy == 2)
			    {			
			    	orderby =  "type " + sOrderTimeStamp;
			    }
			    else if (this.m_lGroupBy == 1)
			    {
			    	// In this instance we need to join the categories and sort on that
			    	orderby =  "categories.specialCode " + sOrderCategories + ", " + 
			    			   "categories.clxcategory COLLATE LOCALIZED " + sOrderTimeStamp;
			    }
			    else if (this.m_lGroupBy == 3)
			    {
			    	// In this instance we need to join the contacts and sort on that
			    	orderby =  "contacts.fullName COLLATE LOCALIZED " + sOrderTimeStamp + ", " + 
			    			   "type, " +
			    			   "subject";
			    }
			    else if(this.m_lGroupBy == 4)
			    {
			    	orderby = "timeStamp " + sOrderTimeStamp;
			    }
			    else
			    {
			    	if (m_sSortBy == null || m_sSortBy.indexOf("timeStamp") < 0)
			    		sPrimarySort = "timeStamp " + sPrimaryOrder;
			    }		
			    
			    // If they specified a custom sort order we also sort by the custom order
			    if (m_sSortBy != null && m_sSortBy.length() > 0)
			    {
			    	if (orderby == null || orderby.length() == 0)
			    		orderby = m_sSortBy;
			    	else
			    		orderby += ", " + m_sSortBy;
			    		
			    	if (sPrimarySort != null && sPrimarySort.length() > 0)
			    	{
			    		if (orderby != null && orderby.length() > 0)
			    			orderby += ", " + sPrimarySort;
			    		else
			    			orderby = sPrimarySort;
			    	}
			    	
				    // If they selected a sort order other than the time stamp, we still need to sort by the time stamp
			    	if (orderby != null && orderby.indexOf("timeStamp") < 0)
			    	{
			    		if (orderby.length() > 0)
			    			orderby += ", "; 
		    			orderby += "timeStamp " + sPrimaryOrder;
			    	}
			    }
			    
			    String categoryVal = getCategoryFilter();
			    if (categoryVal == null)
			    	categoryVal = "*";
			    	
				String[] categoryArgs;
				
				if (m_bCallsOnly == true)
				{
					// Calls-only mode ignores the text filter, the category filter, the private
					// setting and the group-by sort order. It selects type 3 rows, newest first.
					String selection     = "type=?";
					categoryArgs 		 = new String[]{ Long.toString(3L) };
					sSecondarySorting    = "timeStamp DESC";
					cursor = History.getHistory(m_sFields, selection, categoryArgs, sSecondarySorting);
				}
				else
					cursor = History.getHistory(m_sFields, getFilter(), categoryVal, orderby, !m_bHidePrivate, 
											m_lGroupBy == 1, 
											m_lGroupBy == 3);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "buildCursor()", ex);
		}		
		
		// In tablet mode with no record chosen yet, the first row of the new cursor becomes the
		// record shown in the side pane.
		if (isTabletMode() == true && m_lViewRecordId <= 0)
			m_lViewRecordId = getFirstNonPrivateRecordId(cursor);

		Log.d(TAG, "buildCursor() END");
		
		return cursor;
	}
	//***************************************************************************************************************************
	
	/*****************************************************************************************************************
	 * Called when the activity is resumed/shown
	 *****************************************************************************************************************/
	@Override
	protected void onResume()
	{
		super.onResume();
		App.setPrefStr("lastScreen", HistoryListActivity.class.getName());
		
		// If we have SMS sync enabled then trigger a scan for the most recent SMS
		if (SmsMmsHelper.isSyncEnabled(getContext()) == true)
			DejaHelper.sendScanSMSForHistories(getContext());
	}

	/*****************************************************************************************************************
	 * Called when the Options menu button is pressed
	 *****************************************************************************************************************/
	@Override
	public void onOptions()
	{
		super.onOptions();	
		
		// When alternate context items are set, the options button opens the journal options
		// screen instead of the list menu.
		if (m_arrayAlternateContextItems != null)
		{
			// Start the journal options activity
			Intent intent = new Intent(getContext(), JournalOptionsActivity.class);
			this.startActivity(intent);
		}
		else
			openContextMenu (findViewById(R.id.LinearLayoutLeft));
	}
	//***************************************************************************************************************************
	
	/*****************************************************************************************************************
	 * Called when a menu item has been selected
	 * @param item - Item menu ID 
	 *****************************************************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		return onMenuItem(item.getItemId());
	}	
	
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
		
		final AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // If it is null they only provided a single select list item context menu
        if (aInfo == null)
        {
	        menu.findItem(R.id.item_menu_edit).setVisible(false);
	        menu.findItem(R.id.item_menu_delete).setVisible(false);
        }
		
		// Creating a shortcut and reading the record aloud are offered only when the tablet side
		// pane is showing a record.
		if (isTabletMode() == true && isTabletModeOnViewRecord() == true)
		{
			menu.findItem(R.id.item_menu_createshortcut).setVisible(true);
			menu.findItem(R.id.item_menu_tts_record).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.item_menu_createshortcut).setVisible(false);
			menu.findItem(R.id.item_menu_tts_record).setVisible(false);
		}

		// The calls and histories items only appear when the call log is used. Only the one that
		// switches away from the current mode is shown, and the grouping, sort, private and
		// category items are hidden in calls-only mode.
		if (App.getPrefBool("useCallLog") == true)
		{
			boolean bShowScanForCalls = false;
			if ((DejaHelper.useDejaHelper() == true && DejaHelper.isInstalled(getContext()) == true) && App.getPrefBool("useCallLog") == true)
				bShowScanForCalls = true;
			
			if (m_bCallsOnly == true)
			{
				menu.findItem(R.id.item_menu_view_calls).setVisible(false);
			}
			if (m_bCallsOnly == false)
			{
				menu.findItem(R.id.item_menu_view_histories).setVisible(false);
			}
			menu.findItem(R.id.item_menu_scan_for_calls).setVisible(bShowScanForCalls);
			
			menu.findItem(R.id.item_menu_groupby).setVisible(!m_bCallsOnly);
			menu.findItem(R.id.item_menu_sortby).setVisible(!m_bCallsOnly);
			menu.findItem(R.id.item_menu_showprivate).setVisible(!m_bCallsOnly);
			menu.findItem(R.id.item_menu_categories).setVisible(!m_bCallsOnly);
		}
		else
		{
			menu.findItem(R.id.item_menu_view_histories).setVisible(false);
			menu.findItem(R.id.item_menu_view_calls).setVisible(false);
			menu.findItem(R.id.item_menu_scan_for_calls).setVisible(false);
		}
	}
	
	@Override
	protected void onDelete(long iMenuInfoId)
	{
		int iPos = m_iContextRecordPosition;
		
		super.onDelete(iMenuInfoId);

		// The record is read after the base class handles the delete request. Only the
		// confirmation callback acts on the result.
		Cursor cHistory = History.getRecord(iMenuInfoId);
		String sSubject = null;
		if (cHistory != null)
		{
			if (cHistory.moveToFirst() == true)
				sSubject = cHistory.getString(9);
			
			cHistory.close();
		}
		
		// Column 9 of the record is passed on as the subject to show in the confirmation. The list
		// refresh and onUserDeletedRecord run whatever the dialog returns.
		App.deleteHistoryConfirm(getContext(), iMenuInfoId, sSubject, new DejaLink.GenericCallback()
		{
			@Override
			public void onComplete(int iReturnCode)
			{
				// If they chose to delete the record
				if (iReturnCode == -1)
				{
					if (isTabletMode() == true)
						m_lViewRecordId = 0;
				}
				
				if (isMultiSelectMode() == true)
					enableMultiSelectMode(false);

				refreshList();
				
				if (isTabletMode() == true)
					showTabletViewRecord(m_lViewRecordId);
				
				onUserDeletedRecord(7, iMenuInfoId);
			}
		});
	}
	
	@Override	
	protected boolean onView(int iPos, long rowId) 
	{
		boolean bReturn = super.onView(iPos, rowId);
		if (bReturn == true)
		{
			if (isTabletMode() == true)
			{
				m_lContextRecordID 	   	 	 = rowId;
		        m_iContextRecordPosition = iPos;
			}
			
			if (isTabletMode() == true)
				showTabletViewRecord(rowId);
			else if (m_bCallsOnly == true)
			{
				onEditNote(iPos, rowId);
			}
			else
			{
				// Start the view activity
				Intent intent = new Intent(this, HistoryViewActivity.class);
				intent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(rowId)));			
				intent.setAction(Intent.ACTION_VIEW);
				// The view activity uses the ACTIVITY_ADD request code. Both request codes refresh
				// the list when they return.
				this.startActivityForResult(intent, ACTIVITY_ADD);
			}
		}
		
		return bReturn;
	}

	@Override	
	protected boolean onEdit(int iPos, long rowId, Bundle bundle) 
	{
		boolean bReturn = super.onEdit(iPos, rowId, bundle);
		if (bReturn == true)
		{
			// If no context record is set yet use the passed in position and ID
	        if (m_iContextRecordPosition < 0)
			{
		        m_iContextRecordPosition = iPos;
		        m_lContextRecordID       = rowId;
	        }

			if (m_iContextRecordPosition < 0)
				return false;

			if (isTabletMode() == true)
			{
				// Adding a record in tablet mode passes 0, and that leaves the side pane's viewed
				// record unchanged.
				if (rowId != 0)
					m_lViewRecordId = rowId;
				
				showTabletEditRecord(rowId, bundle);
			}
			else
			{
				// Start the edit activity
				Intent intent = new Intent(this, HistoryEditActivity.class);
				intent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(rowId)));			
				intent.setAction(Intent.ACTION_EDIT);
				if (bundle != null)
					intent.putExtras(bundle);
				this.startActivityForResult(intent, ACTIVITY_EDIT);
			}
		}

		return bReturn;
	}
	
	/*****************************************************************************************************************
	 * Called when the user adds a new record
	 *****************************************************************************************************************/
	@Override
	public void onAdd()
	{
		super.onAdd();
	   
		// If a tablet device we need to embed the history edit activity
		if (this.isTabletMode() == true)
		{
			this.showTabletEditRecord(0);
		}
		else
		{
			// Start the edit activity, if you use the INSERT intent than uri does NOT need id to add records
			Intent intent = new Intent(this, HistoryEditActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
	
			// If they have a categories selected then make sure we assign that when we create the record
			String sCategory = getFirstCategoryFilter();				
			// The category filter is carried into a new record only when it names a single
			// category (not "*" or "-") and no default journal category is set.
			if (sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false)
			{
				String sDefaultCategory = App.getPrefStr("defaultCategoryJournal", "");				
				if (sDefaultCategory == null || sDefaultCategory.length() == 0)
					intent.putExtra("extraCategory", sCategory);	
			}
			
			this.startActivityForResult(intent, ACTIVITY_EDIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    switch (requestCode)
	    {
	    	// The list is refreshed without a rebuild after either activity returns, whatever the
	    	// result code.
	    	case ACTIVITY_ADD :
	    		refreshList(false);
	    		break;
              
            case ACTIVITY_EDIT :
                refreshList(false);
                break;
          }
	  }	

	@Override
	protected void onShowPrivate()
	{
		super.onShowPrivate();
	}

	/*****************************************************************************************************************
	 * Used to determine the record id of the first row.	
	 * @param sortCursor - Rows of the list
	 * @return long - record ID of the top most item, otherwise returns 0 if no items found.
	 *****************************************************************************************************************/
	private long getFirstNonPrivateRecordId(Cursor sortCursor) 
	{
		long rowId = 0;

		if (sortCursor.moveToFirst() == true)
		{
			rowId = sortCursor.getLong(0);
		}

		return rowId;
	}

	/*****************************************************************************************************************
	 * Used to return the options for the Group By selection
	 *****************************************************************************************************************/
	@Override
	protected GenericOptionList.GenericOption[] getGroupByOptions()
	{
		// Build the options only once
		if (m_cGroupBy == null)
		{
			final ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
	
			options.add(new GenericOptionList.GenericOption(0L, 		getContext().getString(R.string.None)));
			options.add(new GenericOptionList.GenericOption(2L, 		getContext().getString(R.string.field_type)));
			options.add(new GenericOptionList.GenericOption(1L, 	getContext().getString(R.string.Category)));
			options.add(new GenericOptionList.GenericOption(3L, 	getContext().getString(R.string.contacts)));
	
			m_cGroupBy = options.toArray(new GenericOptionList.GenericOption[options.size()]);
		}
		
		return m_cGroupBy;
	}
	
	@Override
	protected void onGroupBy()
	{
		super.onGroupBy();
		
		// The grouping is saved before the rebuild. The rebuild then uses the values the base
		// class just set.
		App.setPrefLong("groupByHistory", 		  m_lGroupBy);
		App.setPrefLong("groupByHistorySortOrder",m_lGroupBySortOrder);
		
		refreshList(true);
		
		// Make sure we assign each item the proper category
		if (App.DB != null)
			App.DB.fixHistoryCategories();
		
		getSortByOptions(true);
	}
	
	/*****************************************************************************************************************
	 * Get the list of categories for the current record list item
	 * @pararm iPos - Position in the current models list for the item that will be selected
	 * @return Array of categories 
	 *****************************************************************************************************************/
	@Override
	protected String[] getCategories(int iPos)
	{
		String[] sCategories = null;
		try
		{
			// This moves the shared cursor to iPos and reads the categories of that row.
			if (this.m_cCursor.moveToPosition(iPos) == true)
				sCategories = Categories.categoriesToArray(this.m_cCursor.getString(this.COLUMN_MULTICATEGORY));
		}
		catch (Exception ex)
		{
			Log.e(TAG, "getCategories(" + iPos + ")", ex);
		}
		
		return sCategories;
	}
	
	/*****************************************************************************************************************
	 * Used to save the new list of categories for the record.
	 * @pararm iPos - Position in the current models list that we want to change
	 * @param sCategories - Full list of new categories that the record should contain (does not include existing categories)
	 *****************************************************************************************************************/
	@Override
	protected void onChangeRecordCategories(int iPos, String[] sCategories)
	{
		ContentValues values 			= new ContentValues();
		String 		  sMultiCategories  = Categories.arrayToCategories(sCategories);		
		
		if (m_cCursor != null)
		{
			if (m_cCursor.moveToPosition(iPos) == true)
			{
				long rowId = this.m_cCursor.getLong(this.COLUMN_ID);
				
				// Update the record
				values.put("multiCategory", 	 sMultiCategories);
				// The single "category" column is kept equal to the first entry of the new
				// multi-category list.
				values.put("category", 	 	 Categories.getFirstCategory(sMultiCategories));
				values.put("modifiedHH",	 	 System.currentTimeMillis());
				History.update(rowId, values);
				
				refreshList(false);
				onUserChangedRecord(7, rowId);
			}
		}
	}

	/*****************************************************************************************************************
	 * Save the name of the category that should be added to the record 
	 * @pararm sCategoryName - Name of the category to add
	 *****************************************************************************************************************/
	@Override
	protected void onCategoryAdd(String sCategoryName)
	{
		if (isMultiSelectMode() == true)
		{
			// Add each of the selected items in the list to the category
			onMultiSelectAddCategory(sCategoryName, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
			return;			
		}
		
		ContentValues values 	  = new ContentValues();
		
		if (m_cCursor != null)
		{
			// The cursor is requeried before it is positioned, so that the row at
			// m_iCategoryClickedPosition reflects the current data.
			this.m_cCursor.requery();
			
			String oldCategories;
			if (m_cCursor.moveToPosition(m_iCategoryClickedPosition) == true)
			{			
				long rowId = this.m_cCursor.getLong(this.COLUMN_ID);
				
				oldCategories = Categories.getNormalizedCategoryList(this.m_cCursor.getString(COLUMN_MULTICATEGORY));
				
				// Make sure we have a trailing semicolon
				oldCategories = Categories.getNormalizedCategoryList(oldCategories + sCategoryName); 
				
				// Update the record
				values.put("multiCategory", 	 oldCategories);
				values.put("category", 	 	 Categories.getFirstCategory(oldCategories));
				// Adding a category that is private also marks the record as private.
				if (isCategoryPrivate(sCategoryName) == true)
					values.put("private",		1L);
				values.put("modifiedHH",	 	 System.currentTimeMillis());
				History.update(rowId, values);

				refreshList(false);
				onUserChangedRecord(7, rowId);
			}
		}		
	}
	
	/*****************************************************************************************************************
	 * Get the ROWID of the database record for the specified list item
	 * @pararm iPos - Position in the current models list for the item that we want to get the row ID of
	 * @return long - ID of the database record
	 *****************************************************************************************************************/
	@Override
	protected long getContactID(int iPos)
	{
		// Returns the _id of the row at iPos, or 0 when the position is not valid. m_cCursor must
		// not be null here.
		long rowId = 0;
		
		Cursor cursor = m_cCursor;
		if (cursor.moveToPosition(iPos) == true)
			rowId = cursor.getLong(COLUMN_ID);
		
		return rowId;
	}
	
	@Override
	protected String getContextMenuSelectionName()
	{
		String sReturn = "";
		
		if (m_iContextRecordPosition >= 0 && m_cCursor != null)
		{
			if (m_cCursor.moveToPosition(m_iContextRecordPosition) == true)
			{
				sReturn = m_cCursor.getString(this.COLUMN_SUBJECT);
				
				// A private row's subject is replaced with asterisks while masking is on, so the
				// menu title does not reveal it.
				if (m_bMaskPrivate == true && m_cCursor.getInt(COLUMN_PRIVATE) == 1)
					sReturn = "*****";
			}
		}
		
		return sReturn;
	}	
	
	/*****************************************************************************************************************
	 * Determine if we should show the search box when the activity is first shown
	 * @return boolean - true if we should shown the search box otherwise false
	 *****************************************************************************************************************/
	@Override
	protected boolean showSearchOnLaunch()
	{
		boolean bReturn = super.showSearchOnLaunch();
		if (bReturn == false)
		{
			// The search box is also shown on launch when the "launchInSearchHistory" preference
			// is 1.
			if (App.getPrefLong("launchInSearchHistory", 0) == 1)
				bReturn = true;
		}
		return bReturn;
	}	
	
	/*****************************************************************************************************************
	 * This is called when the user selects a new category for the category filter.
	 * @param categoryName - Name of the selected category
	 *****************************************************************************************************************/
	@Override
	protected void onChangeCategoryFilter(String categoryName)
	{
		// Call the base
		super.onChangeCategoryFilter(categoryName);
		
		App.setPrefStr("historyCategory", categoryName);
		refreshList(true);		
	}
	
	/*****************************************************************************************************************
	 * Return the TTS for list starting at the specified position and range
	 *****************************************************************************************************************/
	@Override
	protected ArrayList<String> getTTSForList(int iPosition, int iCount)
	{
		if (App.DB == null)
			return null;

	    final ArrayList<String> text = new ArrayList<String>();

	    // Text to speech builds and closes its own cursor, so the cursor behind the list is left
	    // where it is. buildCursor can still change m_lGroupBy and m_lViewRecordId.
	    Cursor cursor = buildCursor();
		if (cursor != null)
		{
		    int                 i;
		    String 				sSubject; 
		    int    				iType; 
		    long 				lTimeStamp; 
		    
			// Move to the first item
		    boolean bMoved = cursor.moveToPosition(iPosition);
			// Stops after iCount rows, or earlier when the cursor runs out. An iPosition past the
			// end gives an empty list.
			for (i=0; bMoved == true && i<iCount; i++)
		    {	        
		        sSubject  	= cursor.getString(COLUMN_SUBJECT);
		        iType	  	= cursor.getInt(COLUMN_TYPE);
		        lTimeStamp 	= cursor.getLong(COLUMN_TIMESTAMP);
		        
		        // Add the text string to our array
		        text.add(getTTSForEntry(getContext(), sSubject, iType, lTimeStamp));
		        
		        bMoved = cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return text;
	}
	
	
	/**
	 * Builds "type, subject, date time", leaving out empty parts and their commas. For example,
	 * type "Call", subject "Lunch" and a timestamp in the current year give "Call, Lunch, "
	 * followed by the date without the year and then the time. A timestamp of 0 or less adds no
	 * date.
	 */
	public static final String getTTSForEntry(Context context, String sSubject, int iType, long lTimeStamp)
	{
		String 				sTTS = "";
		String				sType  = "";
		String 				sTimeStamp = null;
		final 				ClxSimpleDateFormat dateFormat     = ClxSimpleDateFormat.getLongDateFormat(context);
		final 				ClxSimpleDateFormat dateFormatHs   = ClxSimpleDateFormat.getLongDateNoYearFormat(context);
		final 				ClxSimpleDateFormat timeFormat     = ClxSimpleDateFormat.getTimeFormat(context, false);
	    final 				Calendar 			calendar  =	Calendar.getInstance();
	    final 				Calendar 			calendarHs =	Calendar.getInstance();
		
        if (sSubject == null)
        	sSubject = "";
        sType = History.getType(context, iType);
        if (sType == null)
        	sType = "";
        
        // Start with the type of the entry
        sTTS = sType;
        
        if (lTimeStamp > 0)
        {
            calendarHs.setTimeInMillis(lTimeStamp);            
            // A date in the current year is spoken without the year.
            if (calendarHs.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
            	sTimeStamp = dateFormatHs.format(lTimeStamp) + " " + timeFormat.format(lTimeStamp);
            else
            	sTimeStamp = dateFormat.format(lTimeStamp) + " " + timeFormat.format(lTimeStamp);            	
        }

        if (sSubject != null && sSubject.length() > 0)
        {
        	if (sTTS.length() > 0)
        		sTTS += ", ";
        	sTTS += sSubject;
        }

        if (sTimeStamp != null && sTimeStamp.length() > 0)
        {
        	if (sTTS.length() > 0)
        		sTTS += ", ";
        	sTTS += sTimeStamp;
        }
		
		return sTTS;
	}
	
	@Override
	protected void loadCategoryFilter()
	{
        // Set the category filter
		m_sCategoryFilter = App.getPrefStr("historyCategory", "*");
		// Any name that means all categories is stored in the filter as "*".
		if (isCategoryNameAllCategories(m_sCategoryFilter) == true)
			m_sCategoryFilter = "*";
	}

	@Override
	protected String getNote(long rowID)
	{
		// Returns null when there is no database or no matching record. Otherwise it returns
		// column 10 of the record.
		if (App.DB == null)
			return null;
		
		String note = null;
		Cursor cursor = History.getRecord(rowID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
				note =  cursor.getString(10);
			
			cursor.close();
		}
		
		return note;				
	}
	
	@Override
	protected void onSmsMmsRefresh()
	{
		Log.d(TAG, "onSmsMmsRefresh()");
		refreshList();
	}

	@Override
	protected void createTabletModeActivities()
	{
		m_cViewActivity = new HistoryViewActivity();
		m_cEditActivity = new HistoryEditActivity();
		updateTabletModeActivities();
	}
		
	public static Intent getLaunchIntent(Context context)
	{
		return new Intent(context, HistoryListActivity.class);
	}
	
	public static Intent getLaunchIntent(Context context, boolean bCallsOnly)
	{
		Intent i = new Intent(context, HistoryListActivity.class);
		i.putExtra(EXTRA_CALLS_ONLY, bCallsOnly);
		return i;
	}	

	/*****************************************************************************************************************
	 * Adapter used to integrate our custom database columns with TextViews in our ListView
	 *****************************************************************************************************************/
	private class HistoryAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder
	{	
		protected View.OnClickListener m_cCategoryViewClick = null;
		
		protected Hashtable<String, Integer> m_hashHeaders 		= new Hashtable<String,Integer>();
		protected Hashtable<String, Integer> m_hashHeaderCounts = new Hashtable<String,Integer>();
		
		protected ClxSimpleDateFormat mDateFormat = ClxSimpleDateFormat.getDateFormat(HistoryListActivity.this);
		protected ClxSimpleDateFormat mTimeFormat = ClxSimpleDateFormat.getTimeFormat(HistoryListActivity.this);
		
		protected DisplayMetrics m_dm = null;
		protected boolean 		 m_bShowCount = true;
		
		/**
		 * Constructor
		 * @param context - Context
		 * @param layout - Layout to use for the item format
		 * @param c - Cursor
		 * @param from - Array of from fields 
		 * @param to - Array to field ID's
		 */
		public HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			
			m_cCategoryViewClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int iPos = (Integer)v.getTag(); 
					showCategoryAddEditDeleteDialog(iPos);
				}
			};
			
			// Registering the adapter as its own binder routes every mapped view through
			// setViewValue.
			this.setViewBinder(this);
			m_dm = App.getDisplayMetrics(context);
			
			// This preference is read once per adapter. A change takes effect when refreshList
			// builds a new adapter.
			m_bShowCount = App.getPrefBool("showGroupRecordCount");
		}
		
		/**
		 * Used to determine the section header
		 * @param sText - Text to format
		 * @param sCategories - Multicategories for the current item
		 * @param c - Cursor
		 * @param pos - Position
		 * @return String - Resulting section header text based on sText and sCategories
		 */
		public String getSectionHeader(int pos, String sText, String sCategories, Cursor c)
		{
			String sSectionHeader = null;
			
			if (m_lGroupBy == 0)
				return sSectionHeader;
			
			if (m_lGroupBy == 2)
				sSectionHeader = sText;
			else if (m_lGroupBy == 1)
			{
				sSectionHeader = CL_Tables.getFirstEntryInList(sCategories, ";");
				if (sSectionHeader == null || sSectionHeader.length() == 0)
					sSectionHeader = getContext().getString(R.string.no_category);
			}
			else if (m_lGroupBy == 3)
			{
				sSectionHeader = c.getString(COLUMN_JOINED_CONTACTS);
				if (sSectionHeader == null || sSectionHeader.length() == 0)
					sSectionHeader = getContext().getString(R.string.no_contacts);
			}
			else if (m_lGroupBy == 4)
			{
				long lTimeStamp = c.getLong(COLUMN_TIMESTAMP);
				ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());

				long lToday   = Utility.getDateOnlyLocal(System.currentTimeMillis());
				long lTheDate = Utility.getDateOnlyLocal(lTimeStamp);
				// The lToday != 0 check keeps a zero from getDateOnlyLocal from ever being
				// labelled as today.
				if (lToday == lTheDate && lToday != 0)
					sSectionHeader = getString(R.string.today);
				else
				{
					if (lTimeStamp != 0)
						sSectionHeader = dateFormat.format(lTimeStamp);
					else
						sSectionHeader = getString(R.string.no_date);
				}
			}
			
			// The first list position that asks for a header text owns it. Only that row shows the
			// header, and later rows with the same text get null, so the header row is hidden for
			// them. This only groups correctly when rows of one group are adjacent.
			Integer lookUpPos = m_hashHeaders.get(sSectionHeader);
			if (lookUpPos == null)
			{
				m_hashHeaders.put(sSectionHeader, pos);
				return sSectionHeader;
			}
			else
			{
				if (lookUpPos == pos)
					return sSectionHeader;
				else
					return null;
			}
		}
		
		/**
		 * Used to determine how many items in current list have the same header/section
		 * @param c Cursor
		 * @return int - Number of matches
		 */
		public int getGroupByCount(Cursor c)
		{
			// Counts the rows around the current position that share its group value. It walks
			// backward, then forward, and stops at the first row with a different value, so it
			// relies on buildCursor's ORDER BY keeping each group in one contiguous run. For
			// example, with types [A, A, B, B, B] and the cursor at position 2, it counts 1, then
			// 0 back and 2 forward, giving 3.
			int origPos = c.getPosition();
			
			Object origValue = null;
			Object value = null;
			
			// Get the original group value
			if (m_lGroupBy == 2)
				origValue = c.getLong(COLUMN_TYPE);
			else if (m_lGroupBy == 1)
				origValue = CL_Tables.getFirstEntryInList(c.getString(COLUMN_MULTICATEGORY), ";");
			else if (m_lGroupBy == 3)
				origValue = c.getString(COLUMN_JOINED_CONTACTS);
			else if (m_lGroupBy == 4)
				origValue = Utility.getDateOnlyLocal(c.getLong(COLUMN_TIMESTAMP));
			
			// Get the number and put in our listview
			String key = "";
			if (origValue != null)
				key = origValue.toString();

			Integer result = m_hashHeaderCounts.get(key);
			if (result == null)
			{
				result = 1;
				while (c.moveToPrevious() == true)
				{
					if (m_lGroupBy == 2)
						value = c.getLong(COLUMN_TYPE);
					else if (m_lGroupBy == 1)
						value = CL_Tables.getFirstEntryInList(c.getString(COLUMN_MULTICATEGORY), ";");
					else if (m_lGroupBy == 3)
						value = c.getString(COLUMN_JOINED_CONTACTS);
					else if (m_lGroupBy == 4)
						value = Utility.getDateOnlyLocal(c.getLong(COLUMN_TIMESTAMP));
					
					// Determine if we are still part of the same group
					if (isGroupByEqual(origValue, value) == false)
						break;
					
					result++;
				}
				
				c.moveToPosition(origPos);
				while (c.moveToNext() == true)
				{
					if (m_lGroupBy == 2)
						value = c.getLong(COLUMN_TYPE);
					else if (m_lGroupBy == 1)
						value = CL_Tables.getFirstEntryInList(c.getString(COLUMN_MULTICATEGORY), ";");
					else if (m_lGroupBy == 3)
						value = c.getString(COLUMN_JOINED_CONTACTS);
					else if (m_lGroupBy == 4)
						value = Utility.getDateOnlyLocal(c.getLong(COLUMN_TIMESTAMP));
					
					// Determine if we are still part of the same group
					if (isGroupByEqual(origValue, value) == false)
						break;
					
					result++;
				}
				// The cursor is put back on the row being bound, because SimpleCursorAdapter keeps
				// reading the remaining columns of that row from this same cursor.
				c.moveToPosition(origPos);

				// Counts are cached by the group value's text, so each group is walked only once
				// per refresh. A null group value is cached under the empty key.
				m_hashHeaderCounts.put(key, result);
			}
			
			return result == null ? 0 : result;
		}

		private boolean isGroupByEqual(Object obj1, Object obj2)
		{
			if (obj1 == null && obj2 == null)
				return true;
			
			if (obj1 == null && obj2 != null)
				return false;
			
			if (obj2 == null && obj1 != null)
				return false;
			
			return obj1.equals(obj2);
		}
		
		/**
		 * This method creates an instance of View from the layout that we specified when creating
		 * the adapter.
		 * @param context - Context
		 * @param cursor - current cursor
		 * @param parent - parent view group
		 * @return View - Newly created view
		 */
		@Override 
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View   v;
			
			v = super.newView(context, cursor, parent);
			
			// Set the styles
			((TextView)v.findViewById(R.id.section_header)).setTextAppearance(HistoryListActivity.this.getContext(), HistoryListActivity.this.getStyle());
			((TextView)v.findViewById(R.id.section_header_count)).setTextAppearance(HistoryListActivity.this.getContext(), HistoryListActivity.this.getStyle());
			((TextView)v.findViewById(R.id.main_text)).setTextAppearance(HistoryListActivity.this.getContext(), HistoryListActivity.this.getStyle());
			((TextView)v.findViewById(R.id.bottom_text)).setTextAppearance(HistoryListActivity.this.getContext(), HistoryListActivity.this.getStyleSmall());
			((TextView)v.findViewById(R.id.bottom_text_right)).setTextAppearance(HistoryListActivity.this.getContext(), HistoryListActivity.this.getStyleSmall());
			((TextView)v.findViewById(R.id.corner_text)).setTextAppearance(HistoryListActivity.this.getContext(), HistoryListActivity.this.getStyleSmall());

			// Update all the fonts
			BaseActivity.updateAllFonts((ViewGroup)v);
			
			// We have to control the height of the category color on the left.
			View viewLines = v.findViewById(R.id.LinearLayoutLines);
			// The line container is measured with no constraints to get its natural height. The
			// clickable category strip, and on older interfaces the category line view, are then
			// sized to match it.
			int iWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int iHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			viewLines.measure(iWidthSpec, iHeightSpec);
			int iHeight = viewLines.getMeasuredHeight();
			View viewClickable = null; 
			if (iHeight > 0)
			{
				viewClickable = v.findViewById(R.id.ViewCategoryClickable);
				viewClickable.getLayoutParams().height = iHeight;
				if (App.useInterfaceV4OrHigher(getContext()) == true)
					((RelativeLayout.LayoutParams)v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams()).leftMargin = (int)(m_dm.density*2.0f);
				else
					v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
			}
			
			// Set the second line to a gray color
			int iGray = 0;
			if (m_iThemeID == R.style.CLTheme_White)	
				iGray = getResources().getColor(R.color.list_second_line_themewhite);
			else	
				iGray = getResources().getColor(R.color.list_second_line_themeblack);
			
			((TextView)v.findViewById(R.id.bottom_text)).setTextColor(iGray);
			((TextView)v.findViewById(R.id.bottom_text_right)).setTextColor(iGray);			
				
			// Show the dialog with all the categories
			if (viewClickable == null)
				viewClickable = v.findViewById(R.id.ViewCategoryClickable);
			viewClickable.setOnClickListener(m_cCategoryViewClick);
	        
			return v;
		}
		
		/**
		 * Used to clear the headers which tracks the group by 
		 */
		protected void resetHeaders()
		{
			if (m_hashHeaders != null)
				m_hashHeaders.clear();
			if (m_hashHeaderCounts != null)
				m_hashHeaderCounts.clear();
		}
		
		/**
		 * These checks run in a fixed order: checkbox, section headers, private masking, type,
		 * timestamp, category lines, then contact names. The first one that applies handles the
		 * view. Returning false lets SimpleCursorAdapter bind the raw column text, which is what
		 * happens for the subject of a non-private row.
		 */
		@Override
	    public boolean setViewValue(View view, Cursor c, int iColumnIndex) 
		{
			TextView 	text = null;
			String      value;
	        boolean 	bProcessed = false;
	        final int 	iViewID   = view.getId();
	        final int 	iPosition = c.getPosition();
	        
	        if (view instanceof TextView)
	        	text = (TextView) view;
	        else
	        	value = "";

	        // Check for multi-select check boxes
			if (bProcessed == false)
			{
				if (iViewID == R.id.checkBoxSelected)
				{
		        	CheckBox 	checkBox = (CheckBox)view;
		        	
					if (isMultiSelectMode() == true)
					{
						checkBox.setVisibility(View.VISIBLE);
						checkBox.setChecked(isListItemSelected(c.getPosition()));
					}
					else
						checkBox.setVisibility(View.GONE);					
					
					bProcessed = true;
				}
			}
			
			// Section headers for the group by
			if (bProcessed == false)
			{
				if (view.getId() == R.id.section_header || view.getId() == R.id.section_header_count)
				{
					int backColor = getContext().getResources().getColor(R.color.groupby_header);
					if (App.useInterfaceV4OrHigher(getContext()) == true)
						backColor = App.Colors.ColorGroupByBackground;

					int forecolor = Color.WHITE;
					// The text colour follows the header background: black on a light background,
					// white otherwise.
					if (ColorSettings.isColorLight(backColor) == true)
						forecolor = Color.BLACK;

					// Set the section header view colors based on preferences
					TextView sectionHeader =  (TextView)view;
					String type = History.getType(getContext(), c.getInt(COLUMN_TYPE));
                    String sHeaderText = getSectionHeader(iPosition, type, c.getString(COLUMN_MULTICATEGORY), c); 
                    if (sHeaderText != null)
					{
						sectionHeader.setVisibility(View.VISIBLE);
						
						// The header text and its count are two views bound from separate "_id"
						// entries. Each one calls getSectionHeader for the same position and gets
						// the same non-null result.
						if (view.getId() == R.id.section_header_count)
						{
							if (m_bShowCount == true)
							{
								int iCount = getGroupByCount(c);
								if (iCount == 1)
									sectionHeader.setText(getContext().getString(R.string.groupby_record_count_1));
								else
									sectionHeader.setText(getContext().getString(R.string.groupby_record_count).replace("%1", Integer.toString(iCount)));
							}
							else
								sectionHeader.setText("");
						}
						else
						{
							sectionHeader.setText(sHeaderText);
						}
						sectionHeader.setBackgroundColor(backColor);
						sectionHeader.setTextColor(forecolor);
						
						// Show sibling
						((View)view.getParent()).setVisibility(View.VISIBLE);
						((View)view.getParent()).setBackgroundColor(backColor);
					}
					else
					{
						sectionHeader.setVisibility(View.GONE);
						((View)view.getParent()).setVisibility(View.GONE);
					}
					
	        		bProcessed = true;
				}
			} 
			           
			// If we have the private flag mask out the type, subject and time stamp
			if (bProcessed == false && m_bMaskPrivate == true)
			{
				if (iColumnIndex == COLUMN_TYPE || iColumnIndex == COLUMN_SUBJECT || iColumnIndex == COLUMN_TIMESTAMP)
				{
					long lPrivate = c.getLong(COLUMN_PRIVATE);
					if (lPrivate == 1)
					{
						value = "*****";
		        		text.setText(value);
						bProcessed = true;
					}
					// If in group by type mode we don't want the records time stamp to be shown
					else if (m_lGroupBy == 2 && iColumnIndex == COLUMN_TIMESTAMP)
					{
						value = "";
		        		text.setText(value);
		        		bProcessed = true;
					}
				}
			}

			// Show call type (if history or call log)
			if (bProcessed == false)
			{
				if (iColumnIndex == COLUMN_TYPE)
				{
					value = History.getType(getContext(), (int)c.getLong(iColumnIndex), c.getInt(COLUMN_RESULT));
	        		text.setText(value);
	        		bProcessed = true;
				}
			}
			
			// Format the timestamp
			if (bProcessed == false)
			{
				if (iColumnIndex == COLUMN_TIMESTAMP)
				{
					String sTimeStamp = "";
					long   lTimeStamp = c.getLong(iColumnIndex);
					
					if (lTimeStamp != 0)
		        		sTimeStamp = mDateFormat.format(lTimeStamp) + " " + mTimeFormat.format(lTimeStamp);
					
					text.setText(sTimeStamp);
	        		bProcessed = true;
				}
			}
			
			// Draw the lines for each category color
			if (bProcessed == false)
			{
				if (iColumnIndex == COLUMN_MULTICATEGORY)
				{
					CategoryLineView categoryView = (CategoryLineView)view;
					String[] sCategories = Categories.categoriesToArray(c.getString(iColumnIndex));
					
					categoryView.clearColors();					

					if (sCategories != null && sCategories.length > 0)
					{
						for (String sCategory : sCategories)
						{
							// Determine the color of the current color to show for this line
							categoryView.addColor(getCategoryColor(sCategory));
						}						
					}
					else
						categoryView.addColor(getCategoryColor(""));
					
					// Show the dialog with all the categories
					View viewClickable = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
					viewClickable.setOnClickListener(m_cCategoryViewClick);
					// The position is stored on the clickable strip so that m_cCategoryViewClick
					// can read it back when the strip is tapped.
					viewClickable.setTag(c.getPosition());
					
							
	        		bProcessed = true;
				}
			}			
			
			if (bProcessed == false)
			{
				if (iColumnIndex == COLUMN_CONTACTNAMES)
				{
					String sTemp = c.getString(iColumnIndex);
					if (sTemp == null || sTemp.length() == 0)
						sTemp = "";
					else
						sTemp = CL_Tables.getFirstEntryInList(sTemp);
					
					((TextView)view).setText(sTemp);
					return true;
				}
			}
			
			// If we have reached this point we let the base set the value
			return bProcessed;
	    }
		
	    @Override
	    public void bindView(View view, Context context, Cursor cursor) 
	    {	   		
	    	super.bindView(view, context, cursor);

	    	// Store the position in the tag
	    	view.setTag(cursor.getPosition());
	    }
	    
	}
	
	//
	// Multi-select support
	//
	@Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions() 
	{
		ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
		
		options.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
		options.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
		// These ids are the menu options. Option 3 is checked for in onMultiSelectAddCategory.
		options.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
		
		if (options.size() > 0)
			return options.toArray(new GenericOptionList.GenericOption[options.size()]);
	
		return null;
	}
	
	@Override
	protected void onMultiSelectAddCategory(String sCategoryName, ArrayList<Object> ids, int iOption)
	{
		if (App.DB == null)
			return;
		
		// Add each of the selected items in the list to the category
		Log.d(TAG, "onMultiSelectAddCategory(" + sCategoryName + ")");
		
		ArrayList<Long> idsLong = arrayObjectToLong(ids); 
		
		// Run the database changes as part of a transaction, committing every 20 records
		App.DB.beginTransaction("onMultiSelectAddCategory()");
		
		int iCount = 0;
		for (long id : idsLong)
		{
			// The updates are committed in batches of 20 ids. For example, 45 ids give
			// transactions of 20, 20 and 5.
			if (iCount >= 20)
			{
				App.DB.endTransaction();
				App.DB.beginTransaction("onMultiSelectAddCategory()");
				iCount = 0;
			}
			
			iCount++;

			// Option 3 is the "set category" entry from getMultiSelectMenuOptions, and it is
			// passed as true here. Option 2 (add category) passes false.
			History.addCategoryToHistory(sCategoryName, id, (iOption == 3), isCategoryPrivate(sCategoryName));			
		}
		
		App.DB.endTransaction();		
		
		enableMultiSelectMode(false);		
		refreshList();
	}
		
	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> ids)
	{		
		if (App.DB == null)
			return;

		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		ArrayList<Long> idsLong = arrayObjectToLong(ids); 
		
		// Records are deleted one call at a time, with no surrounding transaction.
		for (long id : idsLong)
			App.deleteHistory(getContext(), id);
		
		enableMultiSelectMode(false);
		refreshList();
	}
	
	@Override
	protected void onSortBy(String sortBy, long sortBySortOrder)
	{
		// Only the sort field is stored here, and only when it differs from the saved one. The
		// direction is stored by setSortOrderOption.
		if (sortBy.equals(App.getPrefStr("historyPrimarySort", "timeStamp")) == false)
			App.setPrefStr("historyPrimarySort", sortBy);
	}
	
	@Override
	protected boolean setSortOrderOption(String sortOrder)
	{
		boolean bReturn = super.setSortOrderOption(sortOrder);
		
		// The direction is saved and the list rebuilt only when the base class accepted the value.
		if (bReturn == true)
		{
			App.setPrefStr("historyPrimarySortDirection", sortOrder);
			refreshList(true);
		}
		
		return bReturn;
	}	
	
	/*****************************************************************************************************************
	 * Used to return the options for the Sort By selection.
	 * @see GenericOptionList
	 *****************************************************************************************************************/
	@Override
	protected GenericOptionList.GenericOption[] getSortByOptions(boolean bForceRefresh)
	{
		// Build the options if needed
		if (m_cSortByOpts == null || bForceRefresh == true)
		{
			final ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
	
			options.add(new GenericOptionList.GenericOption("timeStamp", getContext().getString(R.string.Date)));
			options.add(new GenericOptionList.GenericOption("subject", getContext().getString(R.string.Subject)));
			
			m_cSortByOpts = options.toArray(new GenericOptionList.GenericOption[options.size()]);
			
			// Find the proper index based on the primary sort order
			if (m_iSelectedSortByOptionsIndex < 0)
				m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr("historyPrimarySort", "timeStamp"));
	
			if (m_iSelectedSortByOptionsIndex < 0)
				m_iSelectedSortByOptionsIndex = 0;			
		}
		
		return m_cSortByOpts;
	}
	
	@Override
	protected BaseActivity.SearchBarOptions getSearchBarOptions()
	{
		BaseActivity.SearchBarOptions sortOptions = new BaseActivity.SearchBarOptions(7L, getString(R.string.history_search));
		
		// Filter 0 searches the subject, and filter 1 searches the subject and notes.
		sortOptions.Filters.add(new  BaseActivity.BaseOption(Long.valueOf(0L), 	getString(R.string.Search_Subject)));		
		sortOptions.Filters.add(new  BaseActivity.BaseOption(Long.valueOf(1L),  	getString(R.string.SearchSubjectAndNotes)));
		
		sortOptions.IncludeDateRange  = true;		
		sortOptions.SelectedFilterValue = App.getPrefLong("historySortOptions");
		
		// The saved date range is checked before the start and end preferences are read into the
		// options.
		if(App.DB != null)
			App.DB.verifySearchDateRange(7);
		sortOptions.StartDateFilter 		= App.getPrefLong("historySearchDateStart");
		sortOptions.EndDateFilter 			= App.getPrefLong("historySearchDateEnd");
		sortOptions.UseDateRange            = (App.getPrefLong("historySearchDateUse") == 1);
		
		return sortOptions;
	}
	
	@Override
	protected void onSearchBarOptionChanged(BaseActivity.SearchBarOptions sortOptions)
	{
		super.onSearchBarOptionChanged(sortOptions);

		if (sortOptions != null)
		{
			App.setPrefLong("historySortOptions",  sortOptions.SelectedFilterValue);
			App.setPrefLong("historySearchDateStart",  sortOptions.StartDateFilter);
			App.setPrefLong("historySearchDateEnd",    sortOptions.EndDateFilter);
			App.setPrefLong("historySearchDateUse",    (sortOptions.UseDateRange == true ? 1L : 0L));
			
			App.DB.checkCommitPrefs(true);
		}
	}
	
	@Override
	public boolean onMenuItem(int iMenuID)
	{
		boolean bReturn = super.onMenuItem(iMenuID);				
		
	    if (bReturn == false)
	    {
	        switch (iMenuID)
	    	{
	        	// These are for the options menu
	    		case R.id.item_menu_view_calls:
	    			// Switching to calls only relies on buildCursor to force date grouping.
	    			m_bCallsOnly = true;
	    			TitleBarHelper.updateTitle(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutTitle), getString(R.string.calls), null);
	    			refreshList();
	    			break;
	    			
	    		case R.id.item_menu_view_histories:
	    			m_bCallsOnly = false;
	    			// Leaving calls-only mode restores the saved grouping that buildCursor
	    			// overwrote with 4.
	    			m_lGroupBy = App.getPrefLong("groupByHistory",  0L);
	    			TitleBarHelper.updateTitle(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutTitle), getString(R.string.app_name_journal2), null);
	    			refreshList();
	    			break;
	    			
	    		case R.id.item_menu_scan_for_calls:
	    			scanForCalls();
	    			break;
	    	}
	    }
	    
	    return bReturn;
	}
	
	private void scanForCalls()
	{
		Log.d(TAG, "scanForCalls()");
		
		CallInfoSyncService.setListener(new CallInfoHelper.CallInfoSyncProgressListener()
		{		
			@Override
			public void onProgress(int iCurrent, int iTotal) {}
			
			@Override
			public void onComplete(int iErrorCode, int iItemsSynced) 
			{
				Log.d(TAG, "scanForCalls() onComplete()");
				
				m_handler.post(new Runnable()
				{
				    public void run()
				    {
				    	refreshList(true);
				    }
				});
			}
		});

		// Clear the time stamp which will trigger all the call logs to be sent
		App.setPrefLong("lastCallLogSync", 0);
		
		DejaHelper.sendScanCallLog(getContext(), true);
	}

	/******************************************************************
	 * @see BaseActivity#getRecordType()
	 *****************************************************************/
	@Override
	protected int getRecordType()
	{
		// This 7 must match the record type passed to onUserDeletedRecord, onUserChangedRecord,
		// verifySearchDateRange and the search bar options in this class.
		return 7;
	}

	/*****************************************************************************************************************
	 * Layout used to view a record
	 *****************************************************************************************************************/
	@Override
	protected int getViewLayoutId()
	{
		return R.layout.history_view;
	}	
	
	@Override
	protected int getVoiceCommandAppID()
	{
		return 7;
	}
}
