/*
 * Lists the task rows whose specialType is 2, using the "opportunity..." preference keys, and lets
 * the user complete, reschedule, recategorise, delete and bulk-edit them. onCreate opens the
 * database, may roll overdue tasks forward, then initializeView builds the adapter, whose cursor
 * always comes from buildCursor; buildCursor turns the saved sort, group, show and category
 * preferences into an ORDER BY string and one getTasks call. Text filtering reaches the same
 * builder through runQuery. The inner TasksViewBinder fills each row and finds group headers by
 * caching the first cursor position of each group value, so every action that changes data resets
 * those headers, requeries and redraws. Static helpers roll over overdue tasks, move a task and
 * its alarm to a new due date, and look up map coordinates for the nearby-locations map.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * The activity is also the adapter's FilterQueryProvider, so filter text typed into the list
 * reaches runQuery and is answered by a full buildCursor rather than by filtering rows in memory.
 */
public class OpportunityListActivity
extends BaseListActivity
implements FilterQueryProvider
{
	private static final String TAG = "OpportunityListActivity";
	/**
	 * ORDER BY text rebuilt from scratch on each buildCursor call; with primary "subject"
	 * ascending and secondary "priority" it becomes "subject COLLATE LOCALIZED ASC, priority ASC".
	 */
	private String mSortStr = null;
	/**
	 * Reread from the "opportunityShowCompleted" preference at the start of every buildCursor and
	 * passed straight to getTasks, so only a rebuilt cursor sees a changed value.
	 */
	private long mShowCompleted=0;
	/**
	 * Reread from "opportunitySearchOptions" on each buildCursor and handed to getTasks along with
	 * the text filter.
	 */
	private long mSearchFields=0;
	/**
	 * Reread from "opportunityShowOptions" on each buildCursor; setShowOption writes that
	 * preference and then forces a rebuild so the new value is used.
	 */
	private long mShowOptions=0;
	/**
	 * Reloaded in onResume; when true the category line tap zone and the completion checkbox's
	 * parent both open the combined categories/complete chooser instead of their own separate
	 * actions.
	 */
	private boolean m_bCombineTapZoneCategoryCompletion = true;
	/**
	 * Static, so it outlives a single instance; onCreate and onDestroy reset it to -1 and onView
	 * stores the tapped row before launching the view screen.
	 */
	public static int m_iCursorPosition = -1; // used in Activity flipping to know which record is being displayed
	/**
	 * Static copy of App.DB.m_cLastQueryInfo taken right after each getTasks call in buildCursor;
	 * it is only refreshed when App.DB is open.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null; // the return info for the last call to buildCursor
	
	/**
	 * Created in setupCursorAndListView; most callers null-check it, but onGroupBy and
	 * onChangeDisplaySizeRefresh call it directly and so expect the list to be set up first.
	 */
	private TasksViewBinder m_cTasksViewBinder = null;
	/**
	 * Set by buildCursor when the primary sort is alarmDateTime; the binder then fills the date
	 * view from column 8 with local-time formats instead of the UTC due date from column 4.
	 */
	protected boolean bShowAlarmInsteadOfDueDate = false;
	/**
	 * Set by buildCursor when the primary sort is percentComplete; the binder then shows column 11
	 * followed by "%" in the status text view, for example "40%".
	 */
	protected boolean bShowPercentInsteadOfStatus = false;
	/**
	 * Built in the TasksViewBinder constructor; it reads the row position from the clicked
	 * checkbox's tag and calls the position-based onComplete with the box's new checked state.
	 */
	protected View.OnClickListener m_cOnClickListenerCompleted = null;
	/**
	 * Also built in the binder constructor; newView attaches it to each row's status/date tap
	 * zone, and bindView keeps that zone's position tag current.
	 */
	protected View.OnClickListener m_cOnClickListenerStatusDate = null;
	/**
	 * Filled lazily by getShowOptions and then cached; getSelectedShowOption and setShowOption
	 * index into it, so it must be built before either is used.
	 */
	protected Utility.SpinnerItem[] m_cShowOptions = null;
	/**
	 * Position in m_cShowOptions of the saved show option, chosen in initializeView and updated by
	 * setShowOption; it stays 0 when the saved id matches no entry.
	 */
	protected int m_iSelectedShowOptionsIndex = 0;
	protected Utility.SpinnerItem[] m_cSortOrderOpts = null;
	protected int m_iSelectedSortOrderOptionsIndex = 0;
	
	public OpportunityListActivity()
	{
		super();
	}

	/**
	 * Ids for this class's own multi-select actions, handled in onMultiSelectMenuOption; the ids 1
	 * to 3 also offered by getMultiSelectMenuOptions fall to that switch's default and are left to
	 * the base class.
	 */
	protected final int MULTISELECT_COMPLETE   = 100;
	protected final int MULTISELECT_UNCOMPLETE = 101;
	protected final int MULTISELECT_SET_DUEDATE = 102;
	protected final int MULTISELECT_SET_PRIORITY = 103;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		try
		{
			// Reset on every creation because the field is static; no row counts as displayed
			// until onView stores one.
			m_iCursorPosition = -1; // initialize it
						
			// Has to run before setContentView, which happens later inside initializeView, because
			// Android rejects window features requested after content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE); // disable part of the default title
	        
			// When opening fails there are two paths: with encryption enabled the view is built
			// and a password check is started so setup can finish later; without it the activity
			// closes and shows the storage card error.
			if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
			{
			    if (ClSqlDatabase.useEncryption(getContext()) == true)
			    {
			    	// we need to get a good password to finish the initialization process
			    	initializeView();
			    	verifyEncryptionPassword();	
			    }
			    else
			    {
			    	// finish() only schedules the close, so the return below is what stops the
			    	// rollover and list setup, both of which need an open database.
			    	finish();
					Log.d(TAG,"DejaLink.initialize() failed, sdcard likely not available");
					DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
	                return;
			    }
			}
			else
			{
				// Do a rollover if the option is enabled
				autoRolloverTasks(getContext());
			
				// Rollover has already run at this point, before initializeView builds the first
				// cursor, so the list opens showing the moved due dates.
				if (isTabletMode() == true)
				{
					// Create an instance of the activities we may embed in this layout
					createTabletModeActivities();
				}

				// Assigned before initializeView runs, since that call sets up the list item
				// context menu.
				m_iContextMenuID = R.menu.task_list_item_context; // allow caller to override context menu if needed
				
				// Loaded before initializeView because getSortByOptions and buildCursor, both
				// reached from there, read m_lGroupBy to drop the grouped field from the sort list
				// and to prepend the group sort key.
				m_lGroupBy = App.getPrefLong("opportunityGroupBy");
				
				initializeView();
			}
		}
    	catch(Exception e)
        {
    		 // Failures are only logged, so the activity stays open with whatever setup had
    		 // finished.
    		 Log.e(TAG,"onCreate()", e);
        }
    }

	@Override
	protected void initializeView()
	{
		// Also called again by onChangeDisplaySizeRefresh, so everything here rebuilds the layout,
		// menus, adapter and binder from scratch each time.
		super.initializeView();

		setContentView(R.layout.base_list);
		// Adds the title bar into the title layout; the numeric argument is passed through
		// unchanged.
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 69);
		                
		// The right pane holds the embedded view and edit screens in tablet mode, so on phones it
		// is removed from the layout entirely.
		if (isTabletMode() == false)
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);		
		        
	    getListView().setFastScrollEnabled(true);
	    // With item focus disabled the rows themselves take focus, not the checkboxes and tap
	    // zones inside them, so key navigation moves from row to row.
	    getListView().setItemsCanFocus(false);
	        
	    m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
	               
        // Initialize the context menu and set the appropriate titles
        initContextMenu();
        
        // Forced rebuild of the sort list; besides the options it sets
        // m_iSelectedSortByOptionsIndex from the saved primary sort when that index is still
        // negative.
        getSortByOptions(true); // initialize selection array so categories are shown properly
        
		// Finds which show option matches the saved id; for example a saved id of 8 matches the
		// fourth entry, so the index becomes 3.
		long lShowOptions = App.getPrefLong("opportunityShowOptions");
		Utility.SpinnerItem[] items = getShowOptions();
        int iItemCount = items.length;
        m_iSelectedShowOptionsIndex = 0;
		for(int i=0; i < iItemCount; i++)
        {
            if (items[i].m_lId == lShowOptions)
            {
                m_iSelectedShowOptionsIndex = i; // found a match, store the index and break
                break;
            }
        }
		
		// The override writes the direction back and calls refreshList(true); on the first pass no
		// adapter exists yet, so refreshList returns at once and the cursor is built only by
		// setupCursorAndListView below.
		setSortOrderOption(App.getPrefStr("opportunityPrimarySortDirection", "ASC"));
		
	    // Create the context menu for list items (context menu for views is created when they load)
		setupListItemContextMenu();
		
    	// Load the list of category info so we know the category colors
        initializeCategoryInfoArray();
	
        // Category filter button built from the current category filter value.
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
		
        // Make the context menu load when the user hold onto an item in the list view
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        // Builds the first cursor, the adapter and the binder; the context menu and category info
        // above are set up before it.
        setupCursorAndListView();
                
        // initialize the filter text, this is how the list adapter and filtering works together
        initializeFilterEditText(false); 
	}

	@Override
	protected void onDestroy()
    {
        super.onDestroy();

        // Cleared so the static position does not point at a row of a destroyed list.
        m_iCursorPosition = -1;
    }
	
	@Override
    public Cursor runQuery(CharSequence constraint) 
	{
		// Stored before building the cursor; buildCursor takes its text filter from getFilter()
		// when composing the query.
		m_sFilter = constraint.toString();
		
		Cursor c = null;
		// A closed database yields null, which the filter machinery receives as the new cursor.
		if (App.DB != null)
		{
			c = buildCursor();
		}
		
		// A managed cursor follows the activity's lifecycle, so the caller does not close it. The
		// adapter's changeCursor closes the cursor this one replaces, so that stops being managed
		// (a restart would requery it).
		if (c != null)
			startManagingCursor(c);
		if (c != null)
			stopManagingCursor(((SimpleCursorAdapter) getListAdapter()).getCursor());
		
        return c;
    }	

	/**
	 * Overrides resume to refresh one preference-driven flag; the list itself is not requeried
	 * here.
	 */
	@Override 
	protected void onResume() 
	{
		super.onResume();
		
		// Nothing to refresh if the database is closed
		if (App.DB == null)
			return;
		
		// Reread on every resume, so a change to the preference applies the next time rows are
		// bound.
		m_bCombineTapZoneCategoryCompletion = (App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1);
	} // onResume
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Options menu items and context menu items end in the same onMenuItem dispatcher.
        return onMenuItem(item.getItemId());
    }
    
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent msg) 
    {
    	// The search key opens the search UI but is still passed to the base class afterwards, so
    	// default key handling also runs.
    	if (iKeyCode == KeyEvent.KEYCODE_SEARCH)
		{
    		onShowSearch();
		}
    	
    	return super.onKeyDown(iKeyCode, msg);
    }
    
    @Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {     
        super.onActivityResult(requestCode, resultCode, data);
        
    	switch (requestCode) 
        {
	        // 588200 and 588201 are the request codes this class passes when starting the view and
	        // edit screens; on return only the headers are reset and the list redrawn, without a
	        // requery.
	        case 588200: // view record
	        case 588201: // add or edit record
	        {
	            try
	            {
	            	if (m_cTasksViewBinder != null)
	            		m_cTasksViewBinder.resetHeaders();
	                	    
	                notifyDataSetChanged(); // force a redraw of the list now that we may have the tag values we need
	            }
	            catch(Exception e) { Log.e(TAG,"onActivityResult()", e); }
	            
	            break;
	        }
	        // For this request code the current cursor is requeried before the redraw; if
	        // getCursor() returns null the resulting exception is caught and logged.
	        case 588205:
	        {
	            try
	            {
	            	if (m_cTasksViewBinder != null)
	            		m_cTasksViewBinder.resetHeaders();
	                
					// Requery reruns the cursor's existing query, so rows change but the sort and
					// filter stay as they were.
					Cursor c = getCursor(); 
                	c.requery();
                
                	notifyDataSetChanged(); // force a redraw of the list now that we may have the tag values we need
	            }
	            catch(Exception e) { Log.e(TAG,"onActivityResult()", e); }
	            
	            break;
	        }
        }
    }   

	/*
	 * Returns a string suitable for display to represent the priority. This will be a text symbol (up, down), 
	 * number (1,2,3), or string (High, Low, Medium) based on the user options.
	 * 
	 * @param iPriority			1=High, 2=Normal, 3=Low
	 * @param sPriorityString	the string shown when string based priorities are in use
	 */
	static public String getPrioritySymbol(int iPriority, String sPriorityString)
	{
		// Display style comes from Tasks.getPriorityStyle(): 2 returns the given string, 1 returns
		// the number, anything else falls through to the symbol switch; for example priority 3
		// under style 1 gives "3".
		long lStyle = Tasks.getPriorityStyle();
		
		if (lStyle == 2) // String in use, return the string
			return sPriorityString;
		else if (lStyle == 1) // Numeric in use, return the number
			return Integer.toString(iPriority);
				
		// else symbol in use, format the string
		String s = "";
		
        // In symbol style high (1) and low (3) each get a one-character symbol, normal (2) gets an
        // empty string, and any other value is shown with the low symbol.
        switch(iPriority)
        {
            case 1: // high
            {
                s = "\u21E7";
                break;
            }
            case 2: // normal
            {
                s = "";
                break;
            }
            case 3: // low
            {
                s = "\u21E9";
                break;
            }
            default:
            {
                s = "\u21E9";
                break;
            }
        }
        
        return s;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// onMenuItem also passes the id to the base class, so context items are seen by both
		// levels; true is returned in every case to mark the event consumed.
		super.onContextItemSelected(item);
		onMenuItem(item.getItemId());		
	    return true;
	}

	/*
	 * Toggle the completion of a task.
	 * 
	 * lContactsId		the task ID
	 * iListPosition	the index within the cursor of the task in context
	 * iGroupPosition	the group of the task in context
	 */
	private void onComplete(long lContactsId, int iListPosition, int iGroupPosition)
    {
        // Toggle used by the context menu; the cursor is looked up by group and list position and
        // column 5 equal to 1 means the task is already completed.
        Cursor c = getCursor(true, iGroupPosition, iListPosition);
        boolean bCompleted = false;

        // A null cursor or an unreachable position leaves bCompleted false, so the call below
        // marks the task completed.
        if ((c != null) && (c.moveToPosition(iListPosition) == true) && (c.getInt(5) == 1))
        {
        	bCompleted = true; // already completed
        }

        // mark the task completed
        App.completeTask(getContext(), lContactsId, !bCompleted, null);

        // Headers are cleared before the requery because completing can change which row opens
        // each group.
        if (m_cTasksViewBinder != null)
            m_cTasksViewBinder.resetHeaders();
        // The requery is followed by notifyDataSetChanged so bound views pick up the new completed
        // state.
        if (c != null)
            c.requery();
        notifyDataSetChanged();

        // Allow sync now or later
        onUserChangedRecord(3, lContactsId);
        
        // The toast with the completed-task text is shown only when the task was just completed,
        // not when it was uncompleted.
        if (bCompleted == false)
        	Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lContactsId), Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Reads column 5 of the visible cursor at the given position; an out-of-range position returns
	 * false. The cursor is expected to be non-null.
	 */
	private boolean isCompleted(int iListPosition)
	{
		Cursor c = getCursor();

		boolean bCompleted = false;
		if ((c.moveToPosition(iListPosition) == true) && (c.getInt(5) == 1))
			bCompleted = true; // already completed

		return bCompleted;
	}
	
	/**
	 * Position-based variant used by the row checkbox and the categories/complete chooser; it
	 * reads the id from column 0 and the current state from column 5 before changing anything.
	 */
	private void onComplete(int iListPosition, boolean bComplete)
	{
        Cursor c = getCursor();
        boolean bCompleted = false;
        long lContactsId = 0;
        
        if (c.moveToPosition(iListPosition) == true) 
        {
        	lContactsId = c.getLong(0);
        	bCompleted = (c.getInt(5) == 1);
        }
        
        // Returns early when the row already has the requested state, for example a tick on a row
        // whose column 5 is already 1.
        if (bCompleted == bComplete)
        	return; // nothing to do, already in desired state
        
        // mark the task completed
        App.completeTask(getContext(), lContactsId, bComplete, null);

        if (m_cTasksViewBinder != null)
            m_cTasksViewBinder.resetHeaders();
        
        // The adapter's cursor is fetched again before requerying so the refresh acts on the
        // list's current cursor.
        c = getCursor();
        c.requery();
        notifyDataSetChanged();

        // Allow sync now or later
        onUserChangedRecord(3, lContactsId);
        
        if (bComplete == true)
        	Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lContactsId), Toast.LENGTH_SHORT).show();
	}
	
	/*
	 * Mark a task completed/uncompleted.
	 * 
	 * lContactsId	the task ID
	 */
	protected void onComplete(long lContactsId, boolean bComplete)
    {
		// Id-based variant used for a single multi-select id; it reads the state straight from the
		// database with getTask, so the task does not need to be at a known list position, and it
		// closes that cursor itself.
		if (App.DB == null)
			return;
		
        Cursor c = App.DB.getTask(lContactsId);
        boolean bCompleted = false;
        if (c != null)
        {
            if (c.moveToFirst() == true)
            {
                bCompleted = (c.getInt(5) == 1);
            }
            
            c.close();
        }
        
        // bail out early if we are already in the desired state
        if (bCompleted == bComplete)
        	return;
        
        // mark the task completed
        App.completeTask(getContext(), lContactsId, bComplete, null);
        
        if (m_cTasksViewBinder != null)
            m_cTasksViewBinder.resetHeaders();
        
        Cursor cNew = getCursor();
        cNew.requery();
        notifyDataSetChanged();

        // Allow sync now or later
        onUserChangedRecord(3, lContactsId);
        
        if (bComplete == true)
        	Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lContactsId), Toast.LENGTH_SHORT).show();
    }
	
	@Override
    protected void onDelete(final long id)
    {
        super.onDelete(id);
        
        // The callback runs when the confirmation closes with any return code; only the tablet
        // record reset depends on a positive answer, while the multi-select exit, refresh and
        // deleted notice run either way.
        App.deleteTaskConfirm(id, this, new DejaLink.GenericCallback()
        {
            @Override
            public void onComplete(int iReturnCode)
            {
                if (iReturnCode == DialogInterface.BUTTON_POSITIVE) // if the user verified the delete
                {
                    // Zero makes buildCursor pick the first non-private row again, since it only
                    // chooses a record when m_lViewRecordId is 0 or less.
                    if (isTabletMode() == true)
                        m_lViewRecordId = 0; // set to 0 so when we refresh we will view the first entry in the list by default
                }
                if (isMultiSelectMode() == true)
                    enableMultiSelectMode(false);
                
                refreshList();

                // After the refresh the embedded tablet view shows the record chosen during the
                // rebuild.
                if (isTabletMode() == true)
                    showTabletViewRecord(m_lViewRecordId);
                
                onUserDeletedRecord(3, id);	
            }
        }, m_iThemeID);
    }
    
	@Override
	protected void adjustAlternateContextMenu()
	{
		// Fills the selection text shown beside two alternate menu entries, matched by their
		// numeric ids.
		super.adjustAlternateContextMenu();
		
		// change the display for check items
        for(int i=0; i < m_arrayAlternateContextItems.size(); i++)
        {
            GenericOptionList.GenericOption o = m_arrayAlternateContextItems.get(i);
            
            // One entry shows the name of the selected show option and the other the description
            // of the saved show-completed setting; getSelectedShowOption needs m_cShowOptions,
            // which initializeView builds.
            if (o.m_lID == 2131100903L)
            	o.m_sSelection = getSelectedShowOption().m_sName;
            else if (o.m_lID == 2131100905L)
                o.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "opportunityShowCompleted"));
        }
	}
	
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.adjustContextMenu(menu, menuInfo);
	    
        // Context info gives the long-pressed row's position in the adapter's cursor.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = getCursor();
        boolean bShowTabletOnly = false;

        // With no row info or a position the cursor cannot reach, the record actions are hidden so
        // the menu offers only list-wide items.
        if ((info == null) || (cursor.moveToPosition(info.position) == false))
        {
            menu.findItem(R.id.item_menu_complete).setVisible(false);
            menu.findItem(R.id.item_menu_edit).setVisible(false);
            menu.findItem(R.id.item_menu_delete).setVisible(false);
        }
        else
        {
            // The complete item's title flips with column 5: an already completed task offers
            // "uncomplete", any other offers "complete".
            boolean bCompleted = (cursor.getInt(5) == 1);
            if (bCompleted == true)
                menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
            else
                menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
        }
        
        // Speak, send and shortcut items show only when a tablet is displaying a record beside the
        // list; the second rollover item is only ever hidden by this method.
        if ((isTabletMode() == true) && (isTabletModeOnViewRecord() == true))
        	bShowTabletOnly = true;
        
        menu.findItem(R.id.item_menu_tts_record).setVisible(bShowTabletOnly);
        menu.findItem(R.id.item_menu_send_task).setVisible(bShowTabletOnly);
        menu.findItem(R.id.item_menu_createshortcut).setVisible(bShowTabletOnly);
        if (bShowTabletOnly == false)
        	menu.findItem(R.id.item_menu_rollover2).setVisible(bShowTabletOnly);
        
        // If the context menu is for the view activity then show our additional non-editing options
        if ((isTabletMode() == true) && (isTabletModeOnViewRecord() == true))
        {
    	    // When a tablet shows a record, the embedded view activity adds its own adjustments to
    	    // the same menu.
    	    getViewActivity().adjustContextMenu(menu, menuInfo);
        }
	}

	@Override
	protected boolean onMenuItem(int iItemID)
	{
		// The context record id, position and group are copied before the base class handles the
		// item.
		long lContactsId = m_lContextRecordID;
	    int iListPosition = m_iContextRecordPosition;
	    int iGroupPosition = m_iGroupPos;
	    // The base class always sees the id; for ids handled below true is returned regardless of
	    // its result, and for all other ids its result is returned.
	    boolean bBaseReturn = super.onMenuItem(iItemID); // let the base class handle it as well
	    boolean bReturn = true;
	    
	    switch (iItemID)
        {
            case R.id.item_menu_complete:
            {
                onComplete(lContactsId, iListPosition, iGroupPosition);
                break;
            }
            case R.id.item_menu_map_nearby:
            {
            	onMapNearby();
            	break;
            }
            case R.id.item_menu_rollover:
            {
            	onRollover();
            	break;
            }
            case R.id.item_menu_show:
            {
                showShowOptions();
                break;
            }
            case R.id.item_menu_show_completed:
            {
                onShowCompleted();
                break;
            }
            case R.id.item_menu_uncomplete_by_category:
            {
            	uncompleteTasksInCategory();
            	break;
            }
            // Unknown ids return whatever the base class reported, so unhandled items stay
            // unhandled.
            default: bReturn = bBaseReturn; break;
        }
		
		return bReturn;
	}
	
	@Override
	protected boolean onView(int iPosition, final long id)
	{
		// call the base class, if we return true then the item was not handled by base class and we should display the action in our derived class
		if (super.onView(iPosition, id) == true)
		{
			// On tablets the record opens in the embedded right pane instead of a new screen.
			if (isTabletMode() == true)
	        {
	            showTabletViewRecord(id);
	        }
			else
			{
		        Uri taskUri = ContentUris.withAppendedId(Tasks.CONTENT_URI, id);
		
		        // Stored before launch so the view screen knows which cursor row it started from
		        // when flipping between records.
		        m_iCursorPosition = iPosition; // set the cursor position after the refresh
		
		        Intent i = new Intent(getContext(), OpportunityViewActivity.class);
		        i.setData(taskUri);
		        i.setAction(Intent.ACTION_VIEW);
		        // Request code 588200 makes onActivityResult reset headers and redraw when the
		        // view screen returns.
		        startActivityForResult(i, 588200);
			}
	    }
		
		// True is returned on every path, including when the base class handled the view itself.
		return true;
	}
	
	
	@Override
	protected boolean onEdit(int iPosition, final long id, Bundle extras)
	{
	    // Work continues only when the base class returns true, and that same value is returned to
	    // the caller.
	    boolean bHandled = super.onEdit(iPosition, id, extras);
	    if (bHandled == true)
	    {
			if (isTabletMode() == true)
			{
				// An id of 0 keeps the currently shown record as the one to edit; when that is
				// also 0 nothing opens.
				long lEditId = id;
				
				if (lEditId != 0)
					m_lViewRecordId = lEditId;
				
				if (m_lViewRecordId != 0)
					showTabletEditRecord(m_lViewRecordId, extras);
			}
			else
			{
		        // The phone path edits the task through its content URI and returns with request
		        // code 588201.
		        Uri taskUri = ContentUris.withAppendedId(Tasks.CONTENT_URI, id);
		        Intent intent = new Intent(getContext(), OpportunityEditActivity.class);
		        intent.setData(taskUri);
		        intent.setAction(Intent.ACTION_EDIT);
		        // add any extras (used right now for setting date)
		        if (extras != null)
		        	intent.putExtras(extras);
		        startActivityForResult(intent, 588201);
			}
	    }
		
        return bHandled;
	}
	
    @Override
    protected void onChangeDisplaySize(final int iID)
    {
		// The old size id is read before the base call so the comparison below can tell whether it
		// changed.
		final int iOldId = this.m_iDisplaySizeID;
	
		super.onChangeDisplaySize(iID);

		// Choosing the same size again returns without prompting or rebuilding anything.
		if (iOldId == iID)
			return; // nothing changed so don't prompt user or reload

        // The newer interface refreshes at once; older ones first ask whether the view and edit
        // screens should take the same size.
        if (App.useInterfaceV4OrHigher(getContext()) == true)
        	onChangeDisplaySizeRefresh();
        else
        {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.app_name);
    		builder.setMessage(R.string.change_display_size_question);
    		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
    		{
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) 
    		    {
    		    	// Both answers refresh this list; only "Yes" also saves the size for the view
    		    	// and edit screens.
    		    	onChangeDisplaySizeRefresh();
    		    	DejaLink.saveDisplaySize(OpportunityViewActivity.class, OpportunityListActivity.this.m_iDisplaySizeID, 0);
    				DejaLink.saveDisplaySize(OpportunityEditActivity.class, OpportunityListActivity.this.m_iDisplaySizeID, 0);
    		    }
    		});	
    		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
    		{
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) 
    		    {
    		    	onChangeDisplaySizeRefresh();
    		    }
    		});	
    		
    		builder.show();
        }
    }
    
    protected void onChangeDisplaySizeRefresh()
    {
    	// Needs the binder made by setupCursorAndListView; initializeView then rebuilds the
    	// layout, adapter and binder so new row views use the new size.
    	m_cTasksViewBinder.setStyle(getStyle());
    	initializeView(); // since we change the view (new header view is loaded) we need to recall this routine to reinit
    	notifyDataSetChanged();        		
    }
	
	@Override
	protected void onOptions()
	{
		super.onOptions();
		
		// If the options menu is not present then we assume the user wants the context menu
		if (m_arrayAlternateContextItems != null)
		{
			// When alternate context items exist the full options screen opens; otherwise the left
			// pane's context menu opens.
			Intent i = new Intent(getContext(), TasksOptionsActivity.class);
			startActivity(i);
		}
		else
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}
	
	@Override
	protected void onAdd()
	{
		super.onAdd();
		
		// Run by itself if we are not running on a tablet
		if (isTabletMode() == true)
		{
			// Id 0 opens the embedded editor on a new record, using the stored tablet extras.
			showTabletEditRecord(0, m_tabletExtras);
		}
		else
		{
			// The first category in the current filter is offered to the new record.
			String sCategory = getFirstCategoryFilter();

			Intent intent = new Intent(this, OpportunityEditActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			// "*" and "-" never become a category; for example a filter of "Work" with no default
			// category set adds the extra "Work".
			if ((sCategory != null) && (sCategory.equalsIgnoreCase("*") == false) && (sCategory.equalsIgnoreCase("-") == false))
			{
				// If the user has a default category set then we don't add the category, this will be automatically added for the user. If not set then we add the category
				String sDefCategory = App.getPrefStr("opportunityDefaultCategory");
				if ((sDefCategory == null) || (sDefCategory.length() == 0))
					intent.putExtra("extraCategory", sCategory);
			}
			startActivityForResult(intent, 588201);
		}
	}
	
	@Override
	protected void onChangeCategoryFilter(String sNewCategoryFilter)
	{
		super.onChangeCategoryFilter(sNewCategoryFilter);
		
        // update the saved category for easy loading
        App.setPrefStr("opportunityCategory", sNewCategoryFilter);

		// The category is part of the query, not the adapter's row filter, so the cursor must be
		// rebuilt rather than requeried.
		refreshList(true);
	}
	
	protected Cursor buildCursor()
	{
		// Same as passing a null mask string.
		return buildCursor(null);
	}

	/**
	 * Steps in order: reload preferences, settle the sort fields, build primary, secondary and
	 * tertiary ORDER BY terms, prepend the group key, decide whether private rows are shown, query
	 * rows of specialType 2, then reset headers and pick a tablet record.
	 */
	protected Cursor buildCursor(String sMaskFilterStr)
	{
		App.DB.fillTaskIsOpportunity(false);
		
		// Read again on every build, so preference changes take effect on the next forced refresh.
		mShowCompleted = App.getPrefLong("opportunityShowCompleted");
		mSearchFields = App.getPrefLong("opportunitySearchOptions");
		mShowOptions = App.getPrefLong("opportunityShowOptions");
		
		String sPrimarySort = App.getPrefStr("opportunityPrimarySort");
		String sSecondarySort = App.getPrefStr("opportunitySecondarySort");
		String sPrimarySortDirection = App.getPrefStr("opportunityPrimarySortDirection", "ASC");
		String sTertiarySort = null;
		
        // A tertiary sort exists only when the primary is startTimestamp; then subject breaks ties
        // after the secondary.
        if (sSecondarySort.equalsIgnoreCase("priority"))
        	sTertiarySort = null;

        // Sort by subject last when sorting by due date
        if (sPrimarySort.equalsIgnoreCase("startTimestamp"))
        	sTertiarySort = "subject";
        
		// Add a primary sort order if there is no primary sort
        if ((sSecondarySort != null) && (sSecondarySort.equalsIgnoreCase("autoid")) && (sPrimarySort != null))
		{
        	// When the secondary is "autoid" the matching onSort call writes the standard pair for
        	// the primary without refreshing; for example a "subject" primary gets "priority" as
        	// secondary, and an alarmDateTime primary is rewritten to startTimestamp.
        	if (sPrimarySort.equalsIgnoreCase("subject"))
        		onSortSubject(false);
		    else if (sPrimarySort.equalsIgnoreCase("priority") || sPrimarySort.equalsIgnoreCase("priorityString"))
		        onSortPriority(false);
	        else if (sPrimarySort.equalsIgnoreCase("startTimestamp"))
	            onSortDueDate(false);
	        else if (sPrimarySort.equalsIgnoreCase("clxcategory"))
	            onSortCategory(false);
	        else if (sPrimarySort.equalsIgnoreCase("status"))
	            onSortStatus(false);
	        else if (sPrimarySort.equalsIgnoreCase("alarmDateTime"))
	            onSortDueDate(false);
	        else if (sPrimarySort.equalsIgnoreCase("startDate2"))
	            onSortStartDate(false);
            
            // retrieve the new settings
            sPrimarySort = App.getPrefStr("opportunityPrimarySort");
            // Both values are reloaded because the onSort call above may have written new ones.
            sSecondarySort = App.getPrefStr("opportunitySecondarySort");
		}
       
       	// Our priority numbering scheme is high Number value = low real priority and low number value = high real priority so we need to reverse the order
        if ((sPrimarySort != null) && ((sPrimarySort.equalsIgnoreCase("priority")) || (sPrimarySort.equalsIgnoreCase("modifiedHH"))))
		{
			// For priority and modifiedHH the chosen direction is inverted; choosing ascending for
			// modifiedHH therefore yields DESC, listing the largest timestamps first.
			if ((sPrimarySortDirection != null) && (sPrimarySortDirection.equalsIgnoreCase("ASC")))
				sPrimarySortDirection = "DESC";
			else
				sPrimarySortDirection = "ASC";
		}
        
        // Build a field list for sorting
    	mSortStr = "";
        // The two display flags are reset only when a primary sort exists; with an empty primary
        // they keep their earlier values.
        if ((sPrimarySort != null) && (sPrimarySort.length() > 0))
        {
        	bShowAlarmInsteadOfDueDate = false;
        	bShowPercentInsteadOfStatus = false;
        	if (mSortStr.length() > 0)
         		mSortStr += ", ";

        	// The expression sends undated rows to the end: for startTimestamp 0, nullif gives
        	// NULL, ifnull gives Long.MAX_VALUE and max(0, MAX) is MAX; for 500, nullif gives 500
        	// and max(500, 500) is 500.
        	if (sPrimarySort.equals("startTimestamp")) 
    		{
    			mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
        	} 
        	else if (sPrimarySort.equals("alarmDateTime"))
        	{
    			// Same end-of-list handling for a zero alarm; sorting by alarm also switches the
    			// date column to the alarm date.
    			mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
    			bShowAlarmInsteadOfDueDate = true;
        	}
        	else if (sPrimarySort.equalsIgnoreCase("priorityString"))
        		mSortStr += ClSqlDatabase.getTaskPriorityStringSortField();
        	else 
        	{
    			// Any other field name from the preference is used as-is as the sort term.
    			mSortStr += sPrimarySort;
                
    			// LOCALIZED is the Android SQLite collation that orders text by the device locale;
    			// it is added for subject and category only.
    			if ((sPrimarySort.equals("subject")) || (sPrimarySort.equals("clxcategory")))
    				mSortStr += " COLLATE LOCALIZED";
        	}
                
        	if (sPrimarySort.equals("percentComplete"))
        		bShowPercentInsteadOfStatus = true;
                
        	// The saved direction applies only to the primary term; secondary and tertiary terms
        	// are always ASC.
        	mSortStr += " " + sPrimarySortDirection;
        }

        // Skip the due date as secondary sort when grouping by due date (6)
        if ((sSecondarySort != null) && (sSecondarySort.length() > 0) && (m_lGroupBy != 6 || (sSecondarySort.equals("startTimestamp") == false)))
        {
        	// When grouping by due date (6) a startTimestamp secondary is left out, because the
        	// group key already sorts by that value.
        	if (mSortStr.length() > 0)
         		mSortStr += ", ";

        	if (sSecondarySort.equals("startTimestamp")) 
    		{
    			mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
        	} 
        	else if (sSecondarySort.equals("alarmDateTime"))
        	{
    			mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
        	}
        	else
        	{
    			mSortStr += sSecondarySort;
                
    			if (sSecondarySort.equals("subject"))
    				mSortStr += " COLLATE LOCALIZED";
        	}
        	// Secondary order is always ascending.
        	mSortStr += " ASC";
        }
        
        // Only set above when the primary sort is startTimestamp, giving for example "... ,
        // priority ASC, subject COLLATE LOCALIZED ASC".
        if ((sTertiarySort != null) && (sTertiarySort.length() > 0))
        {
        	if (mSortStr.length() > 0)
         		mSortStr += ", ";

        	if (sTertiarySort.equals("startTimestamp")) 
    		{
    			mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
        	} 
        	else if (sTertiarySort.equals("alarmDateTime"))
        	{
    			mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
        	}
        	else
        	{
    			mSortStr += sTertiarySort;
                
    			if (sTertiarySort.equals("subject"))
    				mSortStr += " COLLATE LOCALIZED";
        	}
        	mSortStr += " ASC";
        }
        
        // If were grouping by then we pre-pend a sort for the group first
        String sCategoryFilter = getCategoryFilter();
        // The group key is put in front of the whole ORDER BY so the rows of each group are
        // contiguous; the binder's header search walks back only until the group value changes and
        // depends on that.
        boolean bGroupByAllCategories = false;
        boolean bGroupByContact = false;
        // Zero means no grouping, so the ORDER BY stays as built above.
        if (m_lGroupBy != 0)
        {
        	long lPriorityStyle = Tasks.getPriorityStyle();
        	
        	if (m_lGroupBy == 1) // location
        	{
        		mSortStr = "location COLLATE LOCALIZED, " + mSortStr;
        	}
        	else if (m_lGroupBy == 2) // category
        	{
        		// With a specific category filter rows sort by category alone; with "*" or no
        		// filter specialCode DESC goes first and getTasks is told that all categories are
        		// grouped.
        		if ((sCategoryFilter != null) && (sCategoryFilter.equalsIgnoreCase("*") == false))
        			mSortStr = "clxcategory COLLATE LOCALIZED, " + mSortStr;
        		else
        		{
        			mSortStr = "specialCode DESC, clxcategory COLLATE LOCALIZED, " + mSortStr;
        			bGroupByAllCategories = true;
        		}
        	}
        	else if (m_lGroupBy == 3) // priority
        	{
        		// String-style priorities sort through the database's priority-string sort term;
        		// the others by the priority column.
        		if (lPriorityStyle == 2) // 2 == string based priority
        			mSortStr = ClSqlDatabase.getTaskPriorityStringSortField() + ", " + mSortStr;
        		else
        			mSortStr = "priority COLLATE LOCALIZED, " + mSortStr;
        	}
        	else if (m_lGroupBy == 4) // status
        	{
        		mSortStr = "status COLLATE LOCALIZED, " + mSortStr;
        	}
        	else if (m_lGroupBy == 5) // contact
        	{
        		bGroupByContact = true;
        		mSortStr = "contacts.fullName COLLATE LOCALIZED, " + mSortStr;
        	}
        	else if (m_lGroupBy == 6) // due date
        	{
        		// Same undated-last expression as the due date sort, so tasks without a due date
        		// form the final group.
        		mSortStr = "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807)), " + mSortStr;
        	}
        	else if (m_lGroupBy == 7) // GTD status
        	{
        		mSortStr = "gtdstatus ASC, " + mSortStr;
        	}
        	else if (m_lGroupBy == 8) // project
        	{
        		mSortStr = "project COLLATE LOCALIZED, " + mSortStr;
        	}
        	else if (m_lGroupBy == 9) // start date
        	{
        		mSortStr = "max(startDate2,ifnull(nullif(startDate2,0),9223372036854775807)), " + mSortStr;
        	}
        }
        
        // A missing filter is sent to getTasks as "*".
        if (sCategoryFilter == null)
        	sCategoryFilter = "*";
        
        // Private records are left out when the user hides them
        boolean bShowPrivate = !m_bHidePrivate;
        
        // Masked private records are also left out while filtering so they don't match on their hidden text
        String sFilter = getFilter();
        // With masking on, any non-empty text filter also hides private rows.
        if ((m_bMaskPrivate == true) && (sFilter != null) && (sFilter.length() > 0))
         	bShowPrivate = false;        

        // always add a selection argument to match on the special type of opportunities
        ArrayList<String> arrayWhereArgs = new ArrayList<String>();
        // The value 2 is bound to the "specialType=?" placeholder passed to getTasks below.
        arrayWhereArgs.add(Short.toString((short)2));

		// Logs every argument of the getTasks call below.
		Log.d(TAG,
				"getTasks(" + sFilter + ", " + sCategoryFilter + ", " + mSortStr +
				", " + mShowCompleted + ", " + mSearchFields + ", " + mShowOptions + ", " + bShowPrivate +
				", " + bGroupByAllCategories + ", " + bGroupByContact + ", " + (m_lGroupBy == 7));
        
		Cursor c = null;
        if (App.DB != null)
		{
        	// Receives the text filter, category filter, ORDER BY, show and search flags, private
        	// visibility, the specialType clause with its argument, and whether grouping is by all
        	// categories, by contact, or group 7.
        	c = App.DB.getTasks(sFilter, sCategoryFilter, mSortStr, mShowCompleted, mSearchFields, mShowOptions, mShowOptions, bShowPrivate, "specialType=?", arrayWhereArgs, bGroupByAllCategories, bGroupByContact, (m_lGroupBy == 7), false);
		
        	// Copied only when the database is open; otherwise the previous static value is kept.
        	m_cLastQueryInfo = App.DB.m_cLastQueryInfo; // save the class variable so the subactivities know about this query
        }
        
        // New row order invalidates every cached header position.
        if (m_cTasksViewBinder != null)
        	m_cTasksViewBinder.resetHeaders();

		// A tablet with no chosen record shows the first non-private row of the new cursor, or 0
		// when there is none.
		if ((isTabletMode() == true) && (m_lViewRecordId <= 0))
			m_lViewRecordId = getFirstNonPrivateRecordId(c);
		
        return c;
	}
	
	protected void onShowCompleted()
	{
		// Options come from the shared tasks options code, with the saved opportunity value
		// preselected.
		ArrayList<GenericOptionList.GenericOption> alItems = TasksOptionsActivity.getShowCompletedOptions(getContext());
        long lSelectedItem = App.getPrefLong("opportunityShowCompleted");
        // Stays -1 when the saved value matches no option, so the dialog opens with nothing
        // preselected.
        int iSelectedPosition = -1;
        int iCount = alItems.size();
        
        // find the position of the current selected item
        for(int i=0; i < iCount; i++)
        {
            if (alItems.get(i).m_lID == lSelectedItem)
            {
                iSelectedPosition = i;
                break;
            }
        }
        
	    showGenericSelection(alItems, iSelectedPosition, false, new BaseActivity.SelectionDlgCallback()
	    {
            @Override
            public void onResult(ArrayList<Object> alResults, boolean[] bSelected, int iWhich)
            {
                if ((alResults != null) && (alResults.size() > 0))
                {
                    GenericOptionList.GenericOption o = (GenericOptionList.GenericOption)alResults.get(0);
                    if (o != null)
                    {
                    	// The choice is saved before the refresh because buildCursor reads it back
                    	// from preferences.
                    	App.setPrefLong("opportunityShowCompleted", o.m_lID);
                        
                        // A forced refresh is needed because the completed filter is part of the
                        // query.
                        OpportunityListActivity.this.refreshList(true);
                    }
                }
            }
        
            @Override
            public void onCancel()
            {
            }
	    });
	}		
	
	@Override
	protected void refreshList(boolean bForceRequery)
	{
		// Nothing happens before setupCursorAndListView has created the adapter, which is what
		// makes refresh calls during initializeView harmless.
		if (getListAdapter() == null)
			return; // no list adapter means list isn't initialized or all properly, don't try to refresh because it'll fail
		
	    Cursor c = getCursor();
	    
	    // Forced refreshes, or a missing cursor, rebuild the query so sort, group, category and
	    // show preferences apply; the new cursor replaces the old one in the adapter.
	    if (bForceRequery == true || (c == null))
	    {
            if (c != null)
                c.close();

            Cursor cNew = buildCursor();
            if (cNew != null)
            {
                ((SimpleCursorAdapter) getListAdapter()).changeCursor(cNew);
                ((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
            }
		}
	    else
	    {
            // A plain requery reruns the old query, so callers that changed sort, grouping or
            // filter preferences must pass true.
            c.requery(); // requery the cursor so the list is updated
	    }

	    // The embedded tablet view is refreshed to whatever record id is now selected.
	    if (isTabletMode() == true)
	    {
	    	showTabletViewRecord(m_lViewRecordId);
	    }
	}

	@Override
	protected boolean isPrivate(int iListPosition)
	{
		super.isPrivate(iListPosition);
		
		// Column 14 equal to 1 marks a private row; an out-of-range position or null cursor counts
		// as not private.
		Cursor cursor = getCursor();

		if ((cursor != null) && (cursor.moveToPosition(iListPosition) == true))
		{
			long lPrivate = cursor.getLong(14);
			if (lPrivate == 1)
				return true;
		}

		return false;
	}

	@Override
	protected boolean isPrivate(long lId)
	{
		// Looks the task up by id instead of by list position and closes its own cursor.
		super.isPrivate(lId);
		
		Cursor c = null;
		if (App.DB != null)
			c = App.DB.getTask(lId);
		
		boolean bPrivate = false;
		if (c != null)
		{
			if ((c.moveToFirst() == true) && (c.getLong(14) == 1))
				bPrivate = true;
			
			c.close();
			c = null;
		}
		
		return bPrivate;
	}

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
    
    /**
     * Each onSort variant writes primary and secondary sort preferences, and some also a tertiary
     * one; buildCursor, onGroupBy and onSortBy pass false because they refresh afterwards
     * themselves or are already building.
     */
    private void onSortSubject(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "subject");
    	App.setPrefStr("opportunitySecondarySort", "priority");
        if (bBuildCursor == true)
        	refreshList(true);
    }
    
    private void onSortPriority(boolean bBuildCursor)
    {
    	// String-based priority style (2) sorts on priorityString; the other styles sort on the
    	// numeric priority column.
    	App.setPrefStr("opportunityPrimarySort", (Tasks.getPriorityStyle() == 2) ? "priorityString" : "priority"); 
    	App.setPrefStr("opportunitySecondarySort", "subject");
        if (bBuildCursor == true)
        	refreshList(true);
    }
    
    private void onSortDueDate(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "startTimestamp");
    	App.setPrefStr("opportunitySecondarySort", "priority");
    	App.setPrefStr("opportunityTertiarySort", "subject");
        if (bBuildCursor == true)
        	refreshList(true);
    }

    private void onSortStartDate(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "startDate2");
    	App.setPrefStr("opportunitySecondarySort", "priority");
    	App.setPrefStr("opportunityTertiarySort", "subject");
        if (bBuildCursor == true)
        	refreshList(true);
    }

    private void onSortCategory(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "clxcategory");
    	App.setPrefStr("opportunitySecondarySort", "subject");
        if (bBuildCursor == true)
        	refreshList(true);
    }
    
    private void onSortStatus(boolean bBuildCursor)
    {
        App.setPrefStr("opportunityPrimarySort", "status");
        App.setPrefStr("opportunitySecondarySort", "priority");
        if (bBuildCursor == true)
        	refreshList(true);
    }
    
    private void onSortAlarmDate(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "alarmDateTime");
    	App.setPrefStr("opportunitySecondarySort", "priority");
        if (bBuildCursor == true)
        	refreshList(true);
    }

    private void onSortPercentComplete(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "percentComplete");
    	App.setPrefStr("opportunitySecondarySort", "startTimestamp");
        if (bBuildCursor == true)
        	refreshList(true);
    }

    private void onSortProject(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "project");
    	App.setPrefStr("opportunitySecondarySort", "startTimestamp");
    	App.setPrefStr("opportunityTertiarySort", "subject");
        if (bBuildCursor == true)
        	refreshList(true);
    }

    private void onSortModified(boolean bBuildCursor)
    {
    	App.setPrefStr("opportunityPrimarySort", "modifiedHH");
    	App.setPrefStr("opportunitySecondarySort", "startTimestamp");
    	App.setPrefStr("opportunityTertiarySort", "subject");
        if (bBuildCursor == true)
        	refreshList(true);
    }

    protected long getFirstNonPrivateRecordId()
    {
    	return getFirstNonPrivateRecordId(getCursor());
    }
    
    /**
     * Returns the id in column 0 of the first row whose column 14 is not 1, or 0 for a null or
     * empty cursor; it leaves the cursor on that row or past the last one.
     */
    protected long getFirstNonPrivateRecordId(Cursor c)
    {    	
		long lId = 0;
		if (c == null)
			return lId;
		
		if(c.moveToFirst() == true)
		{
			// Skips private rows; for rows private, private, then a public row with id 42 the
			// result is 42.
			while (c.getInt(14) == 1)
			{
				if (c.moveToNext() == false)
					break;
			}
			
			// Being past the end means every row was private, so 0 is returned.
			if (c.isAfterLast() == false)
				lId = c.getLong(0);
		}
		
		return lId;
    }
    
	@Override
	protected void onGroupBy()
	{
    	// The base class handles the group choice first; the m_lGroupBy value read below is the
    	// one it leaves.
    	super.onGroupBy();
    	
    	// The old primary sort is read before anything is written so it can be compared with the
    	// new grouping.
    	String sOldSort = App.getPrefStr("opportunityPrimarySort");
   	
		// Saved so onCreate restores the grouping on the next launch.
		App.setPrefLong("opportunityGroupBy", m_lGroupBy);
		
		// Requires the binder; headers are cleared and the group column remapped before any rows
		// are bound again.
		m_cTasksViewBinder.resetHeaders();
		m_cTasksViewBinder.updateGroupByColumn();
		
		// Don't sort by the same field we group by
		if ((sOldSort.equalsIgnoreCase("clxcategory")) && (m_lGroupBy == 2))
			onSortSubject(false);
		else if (((sOldSort.equalsIgnoreCase("priority")) || (sOldSort.equalsIgnoreCase("priorityString"))) && (m_lGroupBy == 3))
			onSortSubject(false);
		else if ((sOldSort.equalsIgnoreCase("status")) && (m_lGroupBy == 4))
			onSortSubject(false);
		else if ((sOldSort.equalsIgnoreCase("startTimestamp")) && (m_lGroupBy == 6))
			onSortSubject(false);
		else if ((sOldSort.equalsIgnoreCase("clxcategory")) && (m_lGroupBy == 2))
			onSortSubject(false);
		else if ((sOldSort.equalsIgnoreCase("startDate2")) && (m_lGroupBy == 9))
			onSortSubject(false);
			
		// The sort list is rebuilt so it drops the field now used for grouping; for example
		// switching to group 3 while sorted by priorityString resets the sort to subject with
		// priority as secondary.
		getSortByOptions(true);
		
		// Grouping changes the ORDER BY, so the cursor has to be rebuilt.
		refreshList(true);
	}
	
	@Override
	protected GenericOptionList.GenericOption[] getGroupByOptions()
	{
		// Built once and cached; the ids are not in display order, since start date (9) is listed
		// before GTD status (7) and project (8).
		if (m_cGroupBy == null)
		{		
            ArrayList<GenericOptionList.GenericOption> alItems = new ArrayList<GenericOptionList.GenericOption>();
            
            // 0 == group by off
            alItems.add(new GenericOptionList.GenericOption(0, getString(R.string.None)));
            
            alItems.add(new GenericOptionList.GenericOption(1, getString(R.string.Location)));
            alItems.add(new GenericOptionList.GenericOption(2, getString(R.string.Category)));
            alItems.add(new GenericOptionList.GenericOption(3, getString(R.string.Priority)));
            alItems.add(new GenericOptionList.GenericOption(4, getString(R.string.field_status)));
            alItems.add(new GenericOptionList.GenericOption(5, getString(R.string.contacts)));
            alItems.add(new GenericOptionList.GenericOption(6, getString(R.string.Due_Date)));
            alItems.add(new GenericOptionList.GenericOption(9, getString(R.string.field_startdate)));
            alItems.add(new GenericOptionList.GenericOption(7, getString(R.string.gtd_status)));
            alItems.add(new GenericOptionList.GenericOption(8, getString(R.string.field_project)));
            
            m_cGroupBy = (GenericOptionList.GenericOption[])alItems.toArray(new GenericOptionList.GenericOption[alItems.size()]);
		}
			
		return m_cGroupBy;
	}
	
    @Override
	protected GenericOptionList.GenericOption[] getSortByOptions(boolean bForceRefresh)
	{
		// Rebuilt whenever forced; each field used by the current grouping is left out, so group 3
		// removes priority and group 6 removes the due date.
		if ((m_cSortByOpts == null) || (bForceRefresh == true))
		{
	    	ArrayList<GenericOptionList.GenericOption> alItems = new ArrayList<GenericOptionList.GenericOption>();

	        alItems.add(new GenericOptionList.GenericOption("subject", getString(R.string.sort_by_subject)));
	        if (m_lGroupBy != 3)
		        alItems.add(new GenericOptionList.GenericOption("priority", getString(R.string.sort_by_priority)));
	        if (m_lGroupBy != 4)
	        	alItems.add(new GenericOptionList.GenericOption("status", getString(R.string.sort_by_status)));
        	if (m_lGroupBy != 6)
        		alItems.add(new GenericOptionList.GenericOption("startTimestamp", getString(R.string.sort_by_duedate)));
        	if (m_lGroupBy != 9)
        		alItems.add(new GenericOptionList.GenericOption("startDate2", getString(R.string.sort_by_startdate)));
	        alItems.add(new GenericOptionList.GenericOption("alarmDateTime", getString(R.string.sort_by_alarmdate)));
	        alItems.add(new GenericOptionList.GenericOption("percentComplete", getString(R.string.sort_by_percent_complete)));
	        if (m_lGroupBy != 2)
	        	alItems.add(new GenericOptionList.GenericOption("clxcategory", getString(R.string.sort_by_category)));
	        if (m_lGroupBy != 8)
		        alItems.add(new GenericOptionList.GenericOption("project", getString(R.string.sort_by_project)));
	        alItems.add(new GenericOptionList.GenericOption("modifiedHH", getString(R.string.sort_by_modified)));
	        alItems.add(new GenericOptionList.GenericOption("createDate", getString(R.string.sort_by_create_date)));

	        m_cSortByOpts = (GenericOptionList.GenericOption[])alItems.toArray(new GenericOptionList.GenericOption[alItems.size()]);
       
	        // The selected index is looked up from the saved primary sort only while it is still
	        // negative.
	        if (m_iSelectedSortByOptionsIndex < 0)
				m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr(getContext(), "opportunityPrimarySort"));
	        
	        // An index of -1 after the lookup falls back to the first entry, subject.
	        if (m_iSelectedSortByOptionsIndex < 0)
	        	m_iSelectedSortByOptionsIndex = 0;
        }
		
		return m_cSortByOpts;
	}

    public static void autoRolloverTasks(Context c)
    {
    	// Normal path: rolls over at most once per calendar day.
    	autoRolloverTasks(c, false);
    }

    /*
     * Determine if tasks need to be rolled over and rolls them over
     * 
     * c			                          the context this method was called from
     * bForceRolloverIgnoringRolloverDate    rolls the tasks over even if that was already done today
     */
    public static void autoRolloverTasks(Context c, boolean bForceRolloverIgnoringRolloverDate)
    {
        try
        {
            // Nothing happens without an open database or when the taskRolloverAuto preference is
            // 0.
            if (App.DB == null)
                return;

            // Bail out early if they have rollover disabled
            if (App.getPrefLong(c, "taskRolloverAuto", 0) == 0)
                return;

            Log.d(TAG,"autoRolloverTasks(" + bForceRolloverIgnoringRolloverDate + ")");
            
            // A missing preference reads as 0, which the calendar turns into the epoch, so a first
            // run always rolls over.
            long lLastRolloverDate = App.getPrefLong(c, "taskRolloverDate", 0);
            Calendar cLastRolloverDate = Calendar.getInstance();
            cLastRolloverDate.setTimeInMillis(lLastRolloverDate);
            
            // Only the day of year is compared; a last rollover yesterday gives different day
            // numbers and rolls over again.
            int iTodayDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int iLastRolloverDay = cLastRolloverDate.get(Calendar.DAY_OF_YEAR);
            // A stored stamp later than now, as after moving the clock back, also triggers a
            // rollover.
            long lToday = System.currentTimeMillis();
             
            /* If the last rollover was today then the tasks were already rolled over and
             * we don't want to roll them over again, else we do.
             */
            if (((iTodayDay != iLastRolloverDay) || (lLastRolloverDate > lToday)) || (bForceRolloverIgnoringRolloverDate == true))
            {
                Log.d(TAG,"autoRolloverTasks() rolling over tasks");
                
                rolloverTasks(c);
                // Stamped after rolloverTasks returns, so later calls on the same day are skipped.
                App.setPrefLong(c, "taskRolloverDate", Calendar.getInstance().getTimeInMillis());
            }
            else
            {
                Log.d(TAG,"autoRolloverTasks() ignoring rollover, already done them today");
            }
        }
        catch(Exception e) { Log.e(TAG,"autoRolloverTasks()", e); }
    }

    /*
     * Updates overdue task due dates and alarms to be today.
     * 
     * c            the context this activity was called from
     * 
     * returns true on success, false on failure
     */
    public static boolean rolloverTasks(Context c)
    {
    	// Both UTC calendars are reused for every row; each use sets all the fields it reads
    	// first.
    	Calendar cAlarmDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	Calendar cDefaulTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	
        ContentValues cvTask = new ContentValues();

        boolean bResult = false;
        try
        {
        	// Today's local date at noon, stored in UTC like the due dates
        	Calendar cToday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        	cToday.setTimeInMillis(ClSqlDatabase.changeTimeZoneAndKeepTime(System.currentTimeMillis(), TimeZone.getDefault().getID(), "UTC"));
        	cToday.set(Calendar.MINUTE, 0);
        	cToday.set(Calendar.SECOND, 0);
        	cToday.set(Calendar.MILLISECOND, 0);
        	cToday.set(Calendar.HOUR_OF_DAY, 12);
        	// Due dates before this noon stamp count as overdue; a task due at today's noon is not
        	// moved because the comparison is strict.
        	long lToday = cToday.getTimeInMillis();
        	
        	Log.d(TAG,"rolloverTasks() begin");
        	
            // Selects dated (startTimestamp above 0), non-recurring (rrule null or at most one
            // character), uncompleted tasks due before today's noon.
            String sWhere = "(startTimestamp<? AND startTimestamp>?";
            sWhere += " AND (NOT (length(rrule)>1) OR rrule IS NULL) AND completed=?";
            sWhere += ")";

            // Argument order follows the placeholders: today's noon, the zero lower bound for the
            // due date, then completed = 0.
            String[] sWhereArgs = new String[] {
                    Long.toString(lToday),
                    new String("0"), // no tasks without a due date
                    new String("0")  // not completed only
            };
            
            Cursor cTasks = null;
            if(App.DB != null)
            	cTasks = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, sWhere, sWhereArgs, null);

            // Set once any update was issued; it decides whether a sync is needed.
            boolean bRecordUpdated = false;
            if (cTasks != null) 
            {
                boolean bMoveNext = cTasks.moveToFirst();
                while (bMoveNext == true) 
                {
                    // Column 0 is the id, column 25 the original alarm and column 4 the due date.
                    long lTaskID = cTasks.getLong(0);
                    long lOriginalAlarm = cTasks.getLong(25);
                    long lOriginalStartDate = cTasks.getLong(4);
                    long lNewAlarmDate = 0;
                    
                    // Tasks without an original alarm are written with alarm 0, so they lose any
                    // current alarm.
                    if ((lOriginalAlarm != 0) && (lOriginalStartDate != 0))
                    {
                        cAlarmDate.setTimeInMillis(lOriginalAlarm);
                        
                        // Keep the alarm the same number of days away from the due date
                        int iDaysForward = 0;
                        if (lOriginalStartDate != 0)
                        {
                            Calendar cStartDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            cStartDate.setTimeInMillis(lOriginalStartDate);
                            // The day difference between alarm and due date is added to today's
                            // date, so an alarm on the due day itself gives an offset of 0 and
                            // fires today at the old alarm's time.
                            iDaysForward = Utility.calculateDayDifference(cAlarmDate, cStartDate);
                        }
                        
                        cDefaulTime.set(Calendar.YEAR, cToday.get(Calendar.YEAR));
                        cDefaulTime.set(Calendar.MONTH, cToday.get(Calendar.MONTH));
                        cDefaulTime.set(Calendar.DAY_OF_MONTH, cToday.get(Calendar.DAY_OF_MONTH));
                        cDefaulTime.add(Calendar.DAY_OF_MONTH, iDaysForward);
                        
                        // The alarm's hour, minute and second are kept; milliseconds are cleared.
                        cDefaulTime.set(Calendar.HOUR_OF_DAY, cAlarmDate.get(Calendar.HOUR_OF_DAY));
                        cDefaulTime.set(Calendar.MINUTE, cAlarmDate.get(Calendar.MINUTE));
                        cDefaulTime.set(Calendar.SECOND, cAlarmDate.get(Calendar.SECOND));
                        cDefaulTime.set(Calendar.MILLISECOND, 0);
                        lNewAlarmDate = cDefaulTime.getTimeInMillis();
                    }
                    
                    cvTask.clear();
                    // Due date becomes today's noon stamp; alarm and original alarm both get the
                    // recomputed value, and the modified stamp marks the row changed for sync.
                    cvTask.put("startTimestamp", Long.valueOf(lToday));
                    cvTask.put("alarmDateTime", Long.valueOf(lNewAlarmDate));
                    cvTask.put("originalAlarm", Long.valueOf(lNewAlarmDate));
                    cvTask.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
                    
                    if (App.DB != null)
                    {
                    	App.DB.updateTask(lTaskID, cvTask);
                    	bRecordUpdated = true;
                    }
                    
                    bMoveNext = cTasks.moveToNext();
                }
                
                cTasks.close();
            }

            // If we have data to send then push or defer as needed
            boolean bDeferSync = false;
            // With cloud push sync a changed row either starts a sync now or, if one is already
            // running, defers it.
            if ((bRecordUpdated == true) && (App.isCloudPushSync(c)))
            {
            	if ((CloudSyncService.Instance != null) && (CloudSyncService.Instance.isSyncing() == true))
            	{
            		Log.d(TAG,"Ignoring task rollover CloudSync, cloud sync is already syncing");
            		bDeferSync = true;
            	}
            	else
            	{
            		Log.d(TAG,"Starting CloudSync due to task rollovers");
            		CloudSyncService.startSync(c, 'P', "rolloverTasks()");
            	}
            }
            else if ((bRecordUpdated == true) && (App.getPrefLong(c, "syncType") == 8))
            {
            	// With sync type 8 and push setting 1 or 3 the sync is only deferred to the next
            	// connection.
            	long lPushSync = App.getPrefLong(c, "pushSync");
            	if ((lPushSync == 1) || (lPushSync == 3))
            		bDeferSync = true;
            }
            
            if (bDeferSync == true)
            {
            	Log.d(TAG,"Scheduling a cloud sync for later due to rollover");
            	App.setPrefLong(c, "cloudSyncOnConnect", 1); // Tell the system to sync on next connection
            }

            // Success means no exception occurred, including when no rows matched.
            bResult = true;
        }
        catch (Exception e) 
        { 
        	Log.e(TAG,"rolloverTasks()", e); 
        	bResult = false;
        }
        
        Log.d(TAG,"rolloverTasks() end");
        return bResult;
    }
    
    /*
     * Set up the cursor adapter
     */
    protected void setupCursorAndListView()
    {
    	try
    	{
	        Cursor c = null;
	        if(App.DB != null)
	        {
	            // A closed database leaves the cursor null, and the adapter is then created
	            // without rows.
	            c = buildCursor();
	            
				// A tablet with no embedded activity yet shows the record buildCursor chose.
				if ((isTabletMode() == true) && (m_cTabletActivity == null))
					showTabletViewRecord(m_lViewRecordId);
			}
	        
			int iStyleID = getStyle();
			// Priority style 0 draws images, so the priority column binds to the image view; other
			// styles use the text view.
			int iPriorityColumn = (Tasks.getPriorityStyle() == 0) ? R.id.imageViewPriority : R.id.task_row_priority;
			int iDateColumn = App.useInterfaceV4OrHigher(getContext()) ? R.id.task_row_image_newinterface : R.id.task_row_image;
	        // Column names pair with the view ids below by array index; clxcategory appears twice
	        // so it feeds both the section header text and the header layout, and _id feeds the
	        // selection checkbox.
	        String[] sColumnsToDisplay = new String[] { 
		            "priority", 
		            "subject", 
		            "startTimestamp", 
		            "clxcategory", 
		            "multiCategory", 
		            "alarmDateTime", 
		            "multiContactNames",
		            "location",
		            "percentComplete",
		            "clxcategory",
		            "status",
		            "completed",
		            "_id",
	        };
	        int[] iResources = new int[] { 
		            iPriorityColumn, 
		            R.id.task_row_subject,
		            R.id.task_row_duedate,
		            R.id.task_row_section_header,
		            R.id.CategoryLineViewCategory,
		            iDateColumn,
		            R.id.task_row_link,
		            R.id.task_row_location,
		            R.id.task_row_status,
		            R.id.LinearLayoutHeaderMain,
		            R.id.task_row_status_text,
		            R.id.CheckBoxCompleted,
		            R.id.checkBoxSelected,
	        };
	        
	        // The adapter passes each named column's cursor index to the binder, which branches on
	        // indexes such as 3, 4, 10 and 16.
	        SimpleCursorAdapter adapter = new TaskCursorAdapter(this,
	                R.layout.task_row, 
	                c,
	                sColumnsToDisplay,
	                iResources);
	        
	        // Every rebuild replaces the binder, which drops its cached headers along with the old
	        // one.
	        m_cTasksViewBinder = new TasksViewBinder(iStyleID);
	        adapter.setViewBinder(m_cTasksViewBinder);
	        // Filter text is answered by runQuery on this activity.
	        adapter.setFilterQueryProvider(this);
	            
	        setListAdapter(adapter);
	        
	        setupRightLeftSwipeListener();
	        
	    	// Typing in the list starts a local search.
	    	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	    	
	    	// Category map used for line and header colors.
	    	if (App.DB != null)
	    		m_hashCategoryInfo = App.DB.getCategoryListMap();
    	}
    	catch(Exception e) { Log.e(TAG,"setupCursorAndListView()", e); }
	}

    /*
     * Let the user choose between changing the status or the due date of a task
     */
    protected void onChangeStatusDate(final int iPosition)
    {
    	// Two choices with ids 0 and 1 that map to the status and due date editors below.
    	GenericOptionList.GenericOption[] arrayOptions = new GenericOptionList.GenericOption[] {
    			new GenericOptionList.GenericOption(0, getString(R.string.change_status)),
    			new GenericOptionList.GenericOption(1, getString(R.string.change_duedate))
    	};
    	
    	showGenericSelection(arrayOptions, null, false, new BaseActivity.SelectionDlgCallback()
    	{
            @Override
            public void onResult(ArrayList<Object> alResults, boolean[] bSelected, int iWhich)
            {
                // Only a result with exactly one item is acted on.
                if ((alResults != null) && (alResults.size() == 1))
                {
                    GenericOptionList.GenericOption o = (GenericOptionList.GenericOption)alResults.get(0);
                    if (o != null)
                    {
                    	switch ((int)o.m_lID)
                    	{
                    		case 0: OpportunityListActivity.this.onChangeStatus(iPosition); break;
                    		case 1: OpportunityListActivity.this.onChangeDueDate(iPosition); break;
                    		default: break;
                    	}
                    }
                }
            }
        
            @Override
            public void onCancel()
            {
            }
    	});
    }
    
    protected void onChangeStatus(int iPosition)
    {
    	// Reads the task id from column 0 and the current status from column 10 to prefill the
    	// input.
    	Cursor c = getCursor();
    	long lId = 0;
    	String sStatus = null;
    	
    	if (c.moveToPosition(iPosition) == true)
    	{
    		lId = c.getLong(0);
    		sStatus = c.getString(10);
    	}
    	
    	final long lTaskId = lId;
    	showTextInputDialog(getString(R.string.app_name), getString(R.string.change_status), sStatus, null, new TextInputDialog.OnTextInputListener()
    	{
    		@Override
    		public void onResult(String sText, boolean bResult)
    		{
    			ContentValues values = new ContentValues();
    			// Empty input changes nothing, so the status cannot be cleared from this dialog.
    			if ((sText != null) && (sText.length() > 0))
    			{
    				values.put("status", sText);
    				App.DB.updateTask(lTaskId, values);
    				
    				// Headers are reset before the requery since grouping by status may move the
    				// row.
    				if (OpportunityListActivity.this.m_cTasksViewBinder != null)
    					OpportunityListActivity.this.m_cTasksViewBinder.resetHeaders();
    				
    				OpportunityListActivity.this.getCursor().requery();
    				OpportunityListActivity.this.notifyDataSetChanged();
    			}
    		}
    	});
    }
    
    protected void onChangeDueDate(int iPosition)
    {
    	// The picker starts at the row's column 4 due date, or at 0 when the position is not in
    	// the cursor.
    	Cursor c = getCursor();
    	long lDueDate = 0;
    	long lId = 0;
    	
    	if (c.moveToPosition(iPosition) == true)
    	{
    		lId = c.getLong(0);
    		lDueDate = c.getLong(4);
    	}
    	
    	final long lTaskId = lId;
    	showDatePickerDialog(lDueDate, new BaseActivity.DatePickerDialogCallback()
    	{
    		@Override
    		public void onResult(long lDate)
    		{
    			Calendar cDate = Calendar.getInstance();
    			cDate.setTimeInMillis(lDate);
    			// The chosen date's local year, month and day are turned into an untimed date
    			// before the move.
    			long lUntimedDate = Tasks.getUntimedDate(cDate.get(Calendar.YEAR), cDate.get(Calendar.MONTH), cDate.get(Calendar.DAY_OF_MONTH));
    			
    			// moveTaskToDate also moves the alarm and any recurrence start.
    			moveTaskToDate(lTaskId, lUntimedDate);
    			
    			if (OpportunityListActivity.this.m_cTasksViewBinder != null)
    				OpportunityListActivity.this.m_cTasksViewBinder.resetHeaders();
    			
    			OpportunityListActivity.this.getCursor().requery();
    			OpportunityListActivity.this.notifyDataSetChanged();
    		}
    	});
    }

    /**
     * Binds every column of a row, builds the group headers, and keeps the click listeners for
     * rows; one instance exists per adapter.
     */
    class TasksViewBinder implements SimpleCursorAdapter.ViewBinder 
    {
        /**
         * UTC formats render the untimed due dates, which are stored as UTC; the local ones below
         * keep the default time zone and render alarm times.
         */
        private ClxSimpleDateFormat mDueDateFormatUTC = null;
        private ClxSimpleDateFormat mDueDateFormatYearUTC = null;
        private ClxSimpleDateFormat mDueDateFormatLocal = null;
        private ClxSimpleDateFormat mDueDateFormatYearLocal = null;
        private ClxSimpleDateFormat mDueDateFormatDOWUTC = null; // day of week
        private ClxSimpleDateFormat mDueDateFormatDOWLocal = null; // day of week
        /**
         * Start of today's local calendar date expressed as 00:00 UTC; due dates below it are
         * drawn red.
         */
        private long mFirstMinuteOfToday = 0; // milliseconds in UTC
        protected int m_iStyle = 0;
        protected int m_iStyleSmall = 0;
        private int m_iGroupByColumn = -1; // -1 means no group by, -2 means smart group, all other values mean group by in this column
        /**
         * Priority style captured at construction, so a style change needs a new binder.
         */
        private long m_iPriorityStyle = 0;
        private DisplayMetrics m_dm = null;
        protected View.OnClickListener m_cOnClickListenerCategory = null;
        protected View.OnClickListener m_cOnClickListenerCategoryCompletion = null;
        
        // set variables to compare dates fast (faster than parsing out a date string)
        private long m_lTodayTime = 0;
        private long m_lIncludeDOWMaxTime = 0; // dates from today up to this time include the day of week in the display
        
        /**
         * Maps an upper-cased group value to the cursor position of its first row; it is filled
         * lazily during binding and emptied by resetHeaders.
         */
        public Hashtable<String,Integer> m_hashHeaders = new Hashtable<String,Integer>();

        TasksViewBinder(int iStyle)
        {
    	    // get the date format, one with a year and one without
    	    mDueDateFormatUTC = ClxSimpleDateFormat.getShortDateFormat(getContext());
    	    mDueDateFormatYearUTC = ClxSimpleDateFormat.getDateFormat(getContext());

    	    mDueDateFormatLocal = ClxSimpleDateFormat.getShortDateFormat(getContext());
    	    mDueDateFormatYearLocal = ClxSimpleDateFormat.getDateFormat(getContext());

    	    mDueDateFormatDOWUTC = new ClxSimpleDateFormat("EEE");     // short day of week format
    	    mDueDateFormatDOWLocal = new ClxSimpleDateFormat("EEE");     // short day of week format

    	    // get the first minute of today, we use this to determine if we're showing overdue records
    	    Calendar cFirstHourOfToday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	    // Copies today's local year, month and day onto a UTC calendar at midnight, matching
    	    // how untimed due dates are stored.
    	    Calendar cNow = Calendar.getInstance();
    	    
    	    cFirstHourOfToday.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
    	    cFirstHourOfToday.set(Calendar.MONTH, cNow.get(Calendar.MONTH));
    	    cFirstHourOfToday.set(Calendar.DAY_OF_MONTH, cNow.get(Calendar.DAY_OF_MONTH));
    	    cFirstHourOfToday.set(Calendar.HOUR_OF_DAY, 0);
	  	    cFirstHourOfToday.set(Calendar.MINUTE, 0);
	  	    cFirstHourOfToday.set(Calendar.SECOND, 0);
	  	    cFirstHourOfToday.set(Calendar.MILLISECOND, 0);
	  	 
	  	    mFirstMinuteOfToday = cFirstHourOfToday.getTimeInMillis();
	  	    
	  	    mFirstMinuteOfToday /= 1000;
	  	    mFirstMinuteOfToday *= 1000;
	  	    
	  	    // used to decide how to display the due date
    	    mDueDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    	    mDueDateFormatYearUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    	    mDueDateFormatDOWUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    	    
	  	    // Headers, style and group column are all set before any row is bound.
	  	    resetHeaders();
	  	    
	  	    setStyle(iStyle);
	  	    
	  	    updateGroupByColumn();
	  	    
	  	    m_cOnClickListenerCompleted = new View.OnClickListener() 
	  	    {
                @Override
                public void onClick(View v) 
                {
                    CheckBox cb = (CheckBox)v;
                    // Row positions reach listeners through view tags set while binding.
                    int iPosition = ((Integer)v.getTag()).intValue();
                    onComplete(iPosition, cb.isChecked());
                }
            };
            m_cOnClickListenerStatusDate = new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    int iPosition = ((Integer)v.getTag()).intValue();
                    
                    onChangeStatusDate(iPosition);
                }
            };
            // Read once here; setViewValue chooses image or text priorities from this value.
            m_iPriorityStyle = Tasks.getPriorityStyle();
            m_dm = App.getDisplayMetrics(getContext());
            m_cOnClickListenerCategory = new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    int iPosition = ((Integer)v.getTag()).intValue();
                	onCategoryViewClick(iPosition);
                }
            };
            // Used instead of the separate category and completion listeners when the combined tap
            // zone preference is on.
            m_cOnClickListenerCategoryCompletion = new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    int iPosition = ((Integer)v.getTag()).intValue();
                    onCategoryCompletionViewClick(iPosition);
                }
            };
            // Weekday names are shown for dates from today's start through noon fourteen days
            // later; a date ten days out gets the weekday prefix, one twenty days out does not.
            m_lTodayTime = cFirstHourOfToday.getTimeInMillis();
            cFirstHourOfToday.add(Calendar.DAY_OF_MONTH, 14); // include the day of week for the next two weeks
            cFirstHourOfToday.set(Calendar.HOUR_OF_DAY, 12);
            m_lIncludeDOWMaxTime = cFirstHourOfToday.getTimeInMillis();
        }
        
        public void setStyle(int iStyle)
        {
            m_iStyle = iStyle;
            
            // The small text style follows the display size id 1, 2 or 3; any other id uses the
            // first small style.
            switch(m_iDisplaySizeID)
            {
                case 1: m_iStyleSmall = R.style.BusinessTheme_Small;        break;
                case 2: m_iStyleSmall = R.style.DelightfulTheme_Small;      break;
                case 3: m_iStyleSmall = R.style.TypeATheme_Small;           break;
                default: m_iStyleSmall = R.style.BusinessTheme_Small;       break;
            }
        }
          
        /**
         * Returning true tells SimpleCursorAdapter the view is already bound; false lets it apply
         * its default binding.
         */
        @Override
    	public boolean setViewValue(View viewBinderView, Cursor cCursor, int iColumnIndex)
        {
    	    boolean bSetValue = false;

            // Holds the default group header background color, replaced by the shared color on the
            // newer interface.
            int iLineHeight = getContext().getResources().getColor(R.color.groupby_header);
            if (App.useInterfaceV4OrHigher(getContext()))
            	iLineHeight = App.Colors.ColorGroupByBackground;
            
            // Column 14 is read for every view so private rows can be masked wherever text is
            // shown.
            final long TASK_COL_INDEX_PRIVATE  = 14;

    	    long lPrivate = cCursor.getLong((int)TASK_COL_INDEX_PRIVATE);
    	    boolean bPrivate = false;
    	    if (lPrivate == 1)
    	    	bPrivate = true;
    	    
            // Null for image views and layouts; text-only branches check it before use.
            final TextView tvView = (viewBinderView instanceof TextView) ? (TextView)viewBinderView : null;
            
    	    // since we set all the checkboxes to invisible each time we pass through, we need to show the ones that should be visible or invisible
    	    if (viewBinderView.getId() == R.id.checkBoxSelected)
            {
                // The selection checkbox is visible only in multi-select mode, where its tick
                // reflects the row's selection.
                CheckBox cb = (CheckBox)viewBinderView;

                if (isMultiSelectMode() == true)
                {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(isListItemSelected(cCursor.getPosition()));
                }
                else
                    cb.setVisibility(View.GONE);

                bSetValue = true;
            }
            
            // Second-line texts get the light or dark color matching the white or black theme.
            if ((viewBinderView.getId() == R.id.task_row_status_text) || (viewBinderView.getId() == R.id.task_row_location) || (viewBinderView.getId() == R.id.task_row_link))
            {
                // Make sure second line items are appropriate color black theme is light text, white theme is dark text
                if (m_iThemeID == R.style.CLTheme_White)
                	tvView.setTextColor(getResources().getColor(R.color.list_second_line_themewhite));
                else
                	tvView.setTextColor(getResources().getColor(R.color.list_second_line_themeblack));
            }

            /*
    	     * Show/hide and create section headers
    	    */
    	    if (((m_iGroupByColumn >= 0) || (m_iGroupByColumn == -2)) && ((viewBinderView.getId() == R.id.task_row_section_header) || (viewBinderView.getId() == R.id.LinearLayoutHeaderMain)))
            {
            	// Headers are drawn only while grouping is active and the view is one of the two
            	// header views.
            	String sFirstInSection = getGroupBy(cCursor);

            	// Lookup is case-insensitive because keys are stored upper-cased.
            	Integer iHeaderPos = m_hashHeaders.get(sFirstInSection.toUpperCase());
                int iPos = cCursor.getPosition();
                
                if (iHeaderPos == null)
                {
					// The first time a value is seen the cursor walks back until the value
					// changes; with rows 0 to 2 "Home" and 3 to 5 "Work", binding row 4 steps to
					// 3, then 2, and records 3 for "Work".
					boolean bFoundFirstPosition = false;

					// Locate the first record in this cursor with this group value
					while (cCursor.moveToPrevious() == true)
					{	
                		String sFirstInSectionTemp = getGroupBy(cCursor);
                		
                		if (sFirstInSectionTemp.equalsIgnoreCase(sFirstInSection) == false)
                		{
							iHeaderPos = cCursor.getPosition() + 1;
                			
							bFoundFirstPosition = true;
							break;	
                		}
					} // while moving back looking for first position

					// Reaching the top without a change puts the header at row 0; the cursor is
					// then moved back because the adapter keeps binding this row's other columns.
					if (bFoundFirstPosition == false)
						iHeaderPos = 0;

					// move the cursor back to the original test record so we can continue to process normally
					cCursor.moveToPosition(iPos);

					// add this group value to the list of headers
					m_hashHeaders.put(sFirstInSection.toUpperCase(), iHeaderPos);
                }
                
                // Only the row at the recorded position shows a header; every other row in the
                // group hides it.
                if ((iHeaderPos != null) && (iPos == iHeaderPos.intValue()))
                {
                	int iBorderColor = iLineHeight;
                	
                	// Category headers take their color from the category, and the border is
                	// derived from that color.
                	if (m_lGroupBy == 2) // grouping by category
            		{
                		sFirstInSection = cCursor.getString(m_iGroupByColumn);
                		// The "no category" name maps to empty, so it gets the empty-category
                		// color and the "no category" label below.
                		if ((sFirstInSection != null) && (sFirstInSection.equalsIgnoreCase(m_sNoCategoryName)))
                			sFirstInSection = "";
                		iLineHeight = getCategoryColor(sFirstInSection);
                		iBorderColor = Categories.borderColor(iLineHeight);
            		}

                	// Empty group values get a readable label chosen by the grouped column.
                	if ((sFirstInSection == null) || (sFirstInSection.length() == 0))
                	{
        				if (m_iGroupByColumn == 2)
        					sFirstInSection = getString(R.string.no_category);
        				else if (m_iGroupByColumn == 7)
        					sFirstInSection = getString(R.string.no_location);
        				else if (m_iGroupByColumn == 3)
        					sFirstInSection = getString(R.string.no_priority);
        				else if (m_iGroupByColumn == 10)
        					sFirstInSection = getString(R.string.no_status);
        				else if (m_iGroupByColumn == 16)
        					sFirstInSection = getString(R.string.no_contacts);
        				else if (m_iGroupByColumn == 20)
        					sFirstInSection = getString(R.string.no_project);
                	}

	            	// if this new column is the first in the list then load the appropriate section header
	                viewBinderView.setVisibility(View.VISIBLE);
	                
	                // Text headers pick white or black text by background darkness; the non-text
	                // header layout is filled with the border color.
	                if (tvView != null)
	                {
		                // Set the display colors only if we're using a textview, color the background for others
		                if (Categories.isColorDark(iLineHeight))
		                	tvView.setTextColor(Color.WHITE);
		                else
		                	tvView.setTextColor(Color.BLACK);
	                	
	                	tvView.setText(sFirstInSection);
		                tvView.setBackgroundColor(iLineHeight);
	                }
	                else
	                	viewBinderView.setBackgroundColor(iBorderColor);
	                
	                bSetValue = true;
                }
                else
                {
                    // Non-first rows of a group hide both header views.
                    viewBinderView.setVisibility(View.GONE);
    	    	    bSetValue = true;
                }
    	    } // if showing group by / section headers
    	    else if ((viewBinderView.getId() == R.id.task_row_section_header) || (viewBinderView.getId() == R.id.LinearLayoutHeaderMain))
    	    {
                // With grouping off both header views stay hidden.
                viewBinderView.setVisibility(View.GONE);
    	        bSetValue = true;
    	    }
    	    
    	    if (bSetValue == false)
    	    {
	        	// due date column, or the alarm date when sorting by alarm
	        	if (iColumnIndex == 4)
	        	{
	                // Column 4 is the due date; in alarm-sort mode the same view shows column 8
	                // instead.
	                try
	                {
	                	long lStartTimestamp = 0;
	    		    	ClxSimpleDateFormat cdfShort = null;
	    		        ClxSimpleDateFormat cdfYear = null;
	    		        ClxSimpleDateFormat cdfDOW = null;
	                	// The alarm is shown in local time; the due date is normalized with
	                	// verifyUntimedDateInUTC and shown in UTC.
	                	if (bShowAlarmInsteadOfDueDate == true)
	                	{
	                		lStartTimestamp = cCursor.getLong(8);	                		
			        	    cdfShort = mDueDateFormatLocal;
			        	    cdfYear  = mDueDateFormatYearLocal;
			        	    cdfDOW   = mDueDateFormatDOWLocal;
	                	}
	                	else
	                	{
	    		    	    lStartTimestamp = Utility.verifyUntimedDateInUTC(cCursor.getLong(4));
	    		        	cdfShort = mDueDateFormatUTC;
	    		            cdfYear  = mDueDateFormatYearUTC;
	    		            cdfDOW   = mDueDateFormatDOWUTC;
	                	}
	                	
	                	// A zero date shows as an empty view.
	                	if (lStartTimestamp != 0)
	                	{
	                		String sFormattedDate;
							// Hide the year for dates in the current year
		                	Calendar cStartTimestamp = Calendar.getInstance();
		                	// The current year is taken before the calendar is moved to the date,
		                	// so dates in this year drop the year.
		                	int iCurrentYear = cStartTimestamp.get(Calendar.YEAR);
		    		    	cStartTimestamp.setTimeInMillis(lStartTimestamp);
							if (cStartTimestamp.get(Calendar.YEAR) == iCurrentYear)
								sFormattedDate = cdfShort.format(lStartTimestamp);
							else
								sFormattedDate = cdfYear.format(lStartTimestamp);
		                        
		    		    	// Show the day of the week for the next couple of weeks
		    		    	if ((lStartTimestamp >= m_lTodayTime) && (lStartTimestamp <= m_lIncludeDOWMaxTime))
		    		    	{
		    		    		// Inside the two-week window the short weekday is prefixed, for
		    		    		// example "Tue 6/4".
		    		    		String sShortDayOfWeek = cdfDOW.format(lStartTimestamp);
		    		    		sFormattedDate = sShortDayOfWeek + " " + sFormattedDate; // ex: Tue 6/4
		    		    	}
		    		    	
		    		    	// Masked private rows show asterisks instead of any non-empty date.
		    		    	if (bPrivate == true && m_bMaskPrivate == true && sFormattedDate != null && sFormattedDate.length() > 0)
		    		    		sFormattedDate = "*****";
		    		    	
		    		    	if (tvView != null)
			                {
		    		    		// Dates before today's start are drawn red; the others use white
		    		    		// on the black theme and black otherwise.
		    		    		tvView.setText(sFormattedDate);
		    		    		
		    		    		// if the date is before today set the text color to red
			    		    	if (lStartTimestamp < mFirstMinuteOfToday)
			                    	tvView.setTextColor(Color.RED);
			                    else
			                    {
			                        if (m_iThemeID == R.style.CLTheme_Black)
			                        	tvView.setTextColor(Color.WHITE);
			                        else
			                        	tvView.setTextColor(Color.BLACK);
			                    }
			                }
		                }
		                else
		                {
		                	if (tvView != null)
		                	    tvView.setText("");
		                }
	                }
	                catch(Exception e) 
	                { 
	                    // Formatting failures leave the view blank rather than showing stale text.
	                    Log.e(TAG,"Task Due Date failed", e); 
	                	if (tvView != null) tvView.setText("");
	                }
	                bSetValue = true;
	        	}
	        	else
	        	{	        	
		        	// Column 10 is the status text; "Not Started", in English or the localized
		        	// string, is blanked.
		        	if (iColumnIndex == 10) // status
		        	{
		        		String sTemp = "";
		        		// Percent mode shows column 11 with a percent sign, such as "40%".
		        		if (bShowPercentInsteadOfStatus == true)
		        			sTemp = cCursor.getInt(11) + "%";
		        		else
		        			sTemp = cCursor.getString(iColumnIndex);
	                	if ((sTemp != null) && ((sTemp.equalsIgnoreCase("Not Started")) || (sTemp.equalsIgnoreCase(getString(R.string.status_not_started)))))
	                		sTemp = "";
			        	if (tvView != null) 
	                		tvView.setText(sTemp);
	                    bSetValue = true;
		        	}
		        	else
		        	{	        	
			        	// Column 3 holds the numeric priority used by both the image and the text
			        	// style.
			        	if (iColumnIndex == 3) // priority
			        	{
			        		int iPrioritySmall = (int)cCursor.getLong(3);
			        		
			        		// Determine which type of priority we're using
			        		if (m_iPriorityStyle == 0) // 0 = use pictures
			        		{
			        			// Image style shows a picture only for priorities 1 and 3; normal
			        			// and unknown values hide the view.
			        			ImageView iv = ((ImageView)viewBinderView);
				        		int iResource = 0;
				        		float fDPI = m_dm.density;
				        		
					            switch(iPrioritySmall)
					            {
					                case 1: iResource = R.drawable.priority_high; break;
					                case 2: iResource = 0; break; // normal
					                case 3: iResource = R.drawable.priority_low; break;
					                default: iResource = 0; break;
					            }
					            
					            if (iResource == 0)
					            	iv.setVisibility(View.GONE);
					            else
					            {
					            	iv.setVisibility(View.VISIBLE);
					            	iv.setImageDrawable(getResources().getDrawable(iResource));
					            }
			        		} 
			        		else
			        		{
			        			// Text style passes column 12 as the string shown when string
			        			// priorities are in use.
			        			String sPrioritySymbol = getPrioritySymbol(
			        					iPrioritySmall, 
			        					cCursor.getString(12));

			        			if (tvView != null)
			        			{
			        				tvView.setText(sPrioritySymbol);
			        				tvView.setVisibility(View.VISIBLE);
			        			}
			        		}
			        		bSetValue = true;
			        	}
			        	else
			        	{
	    			        // Column 16 lists contact names separated by ";"; only the first is
	    			        // shown, and ", " is appended when location (column 7) is not empty,
	    			        // so "Ann;Bob" with a location gives "Ann, ".
	    			        if (iColumnIndex == 16) // contact names
	    			        {
	    			            String sAttachedTo = "";
	    			            String[] saContactNames = Utility.splitString(cCursor.getString(16), ";");
	    			            if ((saContactNames != null) && (saContactNames.length > 0))
	    			            {
	    			            	sAttachedTo = saContactNames[0]; // we only show the name of the first contact in the list for display
	    			                if (cCursor.getString(7).contentEquals("") == false)
	    			                	sAttachedTo += ", ";
	    			            }
	    			            if (tvView != null)
	    			            {
	    			                tvView.setText(sAttachedTo);
	    			            }
	    			            bSetValue = true;
	    			        }
	    			        else
	    			        {
                                // The category line gets one color per category, or the
                                // empty-category color when there are none.
                                if (viewBinderView.getId() == R.id.CategoryLineViewCategory)
	    			            {
                                	String sCategories = cCursor.getString(iColumnIndex);
    	    			            String[] saCategories = Categories.categoriesToArray(sCategories);
    	    			            ArrayList<Integer> alColors = new ArrayList<Integer>();
    	    			            
    	    			            if ((saCategories != null) && (saCategories.length > 0))
    	    			            {
    	    			            	for (String sCategory : saCategories)
    	    			            		alColors.add(Integer.valueOf(getCategoryColor(sCategory)));
    	    			            }
	    			            	else 
	    			            		alColors.add(Integer.valueOf(getCategoryColor("")));
    	    			            
                                    CategoryLineView clv = (CategoryLineView)viewBinderView;
                                    
                                    clv.setColors(alColors);
                                    
                                    // The tap zone is a sibling in the row; it gets the listener
                                    // and the row position as its tag on every bind.
                                    View vClickable = ((View)viewBinderView.getParent()).findViewById(R.id.ViewCategoryClickable);
                                    
                                    // The tap zone either opens the categories or the category/completion choice
                                    if (m_bCombineTapZoneCategoryCompletion == true)
                                    	vClickable.setOnClickListener(m_cOnClickListenerCategoryCompletion);
                                    else
                                    	vClickable.setOnClickListener(m_cOnClickListenerCategory);
                                    vClickable.setTag(Integer.valueOf(cCursor.getPosition()));
                                    
                                    bSetValue = true;
	    			            }
                                
	    			        	else
	    			        	{
		    	    			    // The alarm icon is visible only when its column is nonzero.
		    	    			    if (viewBinderView.getId() == R.id.task_row_image_alarm)
	    				            {
	    				            	long lAlarmDate = cCursor.getLong(iColumnIndex);
	    				            	
	    				                viewBinderView.setVisibility((lAlarmDate == 0) ? View.GONE : View.VISIBLE);
	    				            }
		    			            else if (viewBinderView.getId() == R.id.task_row_image_recur)
	    				            {
	    				                // Column 21 is the rule text; more than one character
	    				                // counts as recurring.
	    				                String s = cCursor.getString(21);
	    				                
	    				                viewBinderView.setVisibility(((s == null) || (s.length() <= 1)) ? View.GONE : View.VISIBLE);
	    				            }
		    			            else if (viewBinderView.getId() == R.id.imageViewStatus)
		    			            {
		    			            	// nothing to bind for the status image
		    			            }
		    			            else if ((viewBinderView.getId() == R.id.task_row_image) || (viewBinderView.getId() == R.id.task_row_image_newinterface))
					                {
					                    // The date icon combines alarm and recurrence: both give
					                    // the recur-with-alarm picture, rule only the recur
					                    // picture, alarm only the alarm picture, neither hides it.
					                    long lAlarmDate = cCursor.getLong(iColumnIndex);
					                    String sRRule = cCursor.getString(21);
					                    
					                    int iResource = 0;
					                    
					                    ImageView iv = (ImageView)viewBinderView;
					                    
					                    // show the recurring image, the alarm image, or both combined
					                    if ((lAlarmDate > 0) && (sRRule != null) && (sRRule.length() > 1))
					                    {
					                    	// Recurrence pictures come in black and white variants
					                    	// chosen by the white theme.
					                    	if (m_iThemeID == R.style.CLTheme_White) 
					                        	iResource = R.drawable.recur28black_alarm;
					                    	else 
					                        	iResource = R.drawable.recur28white_alarm;
					                    }
					                    else if ((sRRule != null) && (sRRule.length() > 1)) 
					                    {
					                    	if (m_iThemeID == R.style.CLTheme_White) 
					                        	iResource = R.drawable.recur28black;
					                    	else 
					                        	iResource = R.drawable.recur28white;
					                    }
					                    else if ((lAlarmDate > 0) )
				                        	iResource = R.drawable.alarm28;
					                    
					                    if (iResource > 0)
					                    {
					                    	iv.setImageDrawable(getResources().getDrawable(iResource));
					                    	iv.setVisibility(View.VISIBLE);
					                    }
					                    else
					                    	iv.setVisibility(View.GONE);
					                }
				                    else
				                    {
				                    	// The completed box ticks when column 5 is 1 and stores
				                    	// the row position as its tag.
				                    	if (viewBinderView.getId() == R.id.CheckBoxCompleted)
    				                    {
    				                        // Check the box for completed tasks
    				                        if (cCursor.getInt(5) == 1)
    				                        	((CheckBox)viewBinderView).setChecked(true);
    				                        else
    				                        	((CheckBox)viewBinderView).setChecked(false);

                                            viewBinderView.setTag(Integer.valueOf(cCursor.getPosition()));
                                            
                                            View vCheckBoxParent = ((View)viewBinderView.getParent());
                                            // With the combined zone on, its parent opens the
                                            // chooser; otherwise the box itself toggles
                                            // completion.
                                            if (vCheckBoxParent.getId() == R.id.linearLayoutCheckBoxCompleted)
                                            {
                                                if (m_bCombineTapZoneCategoryCompletion == true)
                                                	vCheckBoxParent.setOnClickListener(m_cOnClickListenerCategoryCompletion);
                                                else
                                                	viewBinderView.setOnClickListener(m_cOnClickListenerCompleted);
                                                vCheckBoxParent.setTag(Integer.valueOf(cCursor.getPosition()));
                                            }
                                            
                                            bSetValue = true; // we already set it
                                        }
				                    }
			        	        }
		    			    }
	    			    }
			        }
	        	}
    	    }

            // if not setting the values above then just set the text and be done with it
            if ((bSetValue == false) && (tvView != null))
            {
                // Default text binding, used for subject, location and percent complete.
                String sText = cCursor.getString(iColumnIndex);

                // Masking replaces any text in a private row with asterisks.
                if (bPrivate == true && m_bMaskPrivate == true)
                {
                	sText = "*****";
                }
                else if (iColumnIndex == 11) // percent complete
                {
                	// Column 11 shows blank for "0" and adds "%" otherwise, so "40" becomes "40%".
                	if (sText.equals("0"))
                		sText = "";
                	else
                		sText += "%";
                }

                tvView.setText(sText);
                bSetValue = true;
            }
            
    	    return bSetValue;
        }
        
        /*
         * Clear the array of headers so we recalculate the size of the list.
         */
        public void resetHeaders()
        {
            // Must be called whenever row order or group values change, or headers stay at stale
            // positions.
            if (m_hashHeaders != null)
                m_hashHeaders.clear();
        }
        
        public void updateGroupByColumn()
        {
        	// Maps the grouping choice to the cursor column read for headers; string priorities
        	// use column 12, GTD status uses the smart group (-2), and no grouping gives -1.
        	if (m_lGroupBy == 2) // category
        		m_iGroupByColumn = 2;
        	else if (m_lGroupBy == 1) // location
        		m_iGroupByColumn = 7;
        	else if (m_lGroupBy == 3) // priority
        	{
        		if (Tasks.getPriorityStyle() == 2) // 2 == string based priority
        			m_iGroupByColumn = 12;
        		else
        			m_iGroupByColumn = 3;
        	}
        	else if (m_lGroupBy == 4) // status
        		m_iGroupByColumn = 10;
        	else if (m_lGroupBy == 5) // contact
        		m_iGroupByColumn = Tasks.COL_JOINED_FULLNAME;
        	else if (m_lGroupBy == 6) // due date
        		m_iGroupByColumn = 4;
        	else if (m_lGroupBy == 7) // GTD status
        		m_iGroupByColumn = -2;
        	else if (m_lGroupBy == 8) // project
        		m_iGroupByColumn = 20;
        	else if (m_lGroupBy == 9) // start date
        		m_iGroupByColumn = 13;
        	else
        		m_iGroupByColumn = -1;
        }
        
        protected String getGroupBy(Cursor cTemp)
        {
        	// Produces the header label for the row the cursor is on.
        	Context c = getContext();
        	String sReturn = null;

        	// Numeric priorities are turned into their display names.
        	if (m_iGroupByColumn == 3)
        		sReturn = Tasks.priorityToString(c, cTemp.getInt(m_iGroupByColumn));
        	else if (m_iGroupByColumn == 4)
        	{
        		// Due date groups read "weekday date" in UTC; 0 reads as the "no due date" string.
        		long lDate = cTemp.getLong(4);
        		if (lDate > 0)
        		{
		            String sToday = mDueDateFormatUTC.format(lDate);
		            String sShortDayOfWeek = mDueDateFormatDOWUTC.format(lDate);
        			sReturn = sShortDayOfWeek + " " + sToday;
        		}
        		else
        			sReturn = getString(R.string.no_due_date);
        	}
        	else if (m_iGroupByColumn == 13)
        	{
        		// Start date groups use column 13 the same way.
        		long lDate = cTemp.getLong(13);
        		if (lDate > 0)
        		{
		            String sToday = mDueDateFormatUTC.format(lDate);
		            String sShortDayOfWeek = mDueDateFormatDOWUTC.format(lDate);
        			sReturn = sShortDayOfWeek + " " + sToday;
        		}
        		else
        			sReturn = getString(R.string.no_start_date);
        	}
        	else if (m_iGroupByColumn == -2)
        	{
        		// the smart group is in the last column of the query
        		int iTimeRange = cTemp.getInt(cTemp.getColumnCount() - 1);
        		// The smart group reads the query's last column: 1 to 5 map to overdue, today,
        		// tomorrow, active and future, anything else to unknown.
        		switch(iTimeRange)
        		{
        			case 1: sReturn = getString(R.string.status_overdue); break;
        			case 2: sReturn = getString(R.string.today); break;
        			case 3: sReturn = getString(R.string.Tomorrow); break;
        			case 4: sReturn = getString(R.string.status_active); break;
        			case 5: sReturn = getString(R.string.status_future); break;
        			default: sReturn = getString(R.string.unknown); break;
        		}
        	}
	        else
	        	sReturn = cTemp.getString(m_iGroupByColumn);

			// If the string is empty then set it to some default indication it doesn't have that info
			if ((sReturn == null) || (sReturn.length() == 0))
			{					
				// Empty values fall back to a "no ..." label for the grouped column.
				if (m_iGroupByColumn == 2)
					sReturn = getString(R.string.no_category);
				else if (m_iGroupByColumn == 7)
					sReturn = getString(R.string.no_location);
				else if (m_iGroupByColumn == 3)
					sReturn = getString(R.string.no_priority);
				else if (m_iGroupByColumn == 10)
					sReturn = getString(R.string.no_status);
				else if (m_iGroupByColumn == Tasks.COL_JOINED_FULLNAME)
					sReturn = getString(R.string.no_contacts);
				else if (m_iGroupByColumn == 20)
					sReturn = getString(R.string.no_project);
			}
	        
	        return sReturn;
        }
        
        /*
         * Returns a color for a header based on a given category
         */
        protected int getCategoryColor(String sCategory)
        {
        	getContext().getResources().getColor(R.color.groupby_header);
            
            // Returns the activity's color for the category.
            return OpportunityListActivity.this.getCategoryColor(sCategory);
        }
    }
    
    /*
     * Cursor adapter that styles the task rows
     */
    protected class TaskCursorAdapter
    extends SimpleCursorAdapter
    {
        protected int m_iStyle = 0;
        protected int m_iStyleSmall = 0;
        protected GestureDetector m_gestureDetector = null;
        protected int m_iPosition = -1;
        protected DisplayMetrics m_dm = null;
        
        public TaskCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
            
            // Display metrics size the priority icon in newView.
            m_dm = App.getDisplayMetrics(context);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Styling is applied once per created row view; bindView reuses it for later rows.
            View view = super.newView(context, cursor, parent);
            
            // Set text views to the appropriate style
            ((TextView)view.findViewById(R.id.task_row_section_header)).setTextAppearance(getContext(), getStyle());
            ((TextView)view.findViewById(R.id.task_row_subject)).setTextAppearance(getContext(), getStyle());
            ((TextView)view.findViewById(R.id.task_row_priority)).setTextAppearance(getContext(), getStyle());
            ((TextView)view.findViewById(R.id.task_row_duedate)).setTextAppearance(getContext(), getStyle());          
            if (view.findViewById(R.id.task_row_link) != null)
                ((TextView)view.findViewById(R.id.task_row_link)).setTextAppearance(getContext(), getStyleSmall());
            if (view.findViewById(R.id.task_row_location) != null)
                ((TextView)view.findViewById(R.id.task_row_location)).setTextAppearance(getContext(), getStyleSmall());
            if (view.findViewById(R.id.task_row_status) != null)
                ((TextView)view.findViewById(R.id.task_row_status)).setTextAppearance(getContext(), getStyleSmall());
            if (view.findViewById(R.id.task_row_status_text) != null)
                ((TextView)view.findViewById(R.id.task_row_status_text)).setTextAppearance(getContext(), getStyleSmall());
            
            // Applies the app fonts to every view in the new row.
            BaseActivity.updateAllFonts((ViewGroup)view);
            
            // Resize icon for different theme styles
            View iv = view.findViewById(R.id.imageViewPriority);
        	float fDPI = m_dm.density;
            int iSize = 0;
            // Icon size in pixels is density times 20, 26 or 14 for display sizes 1, 2 and 3;
            // density 2.0 at size 2 gives 52, and any other size gives 0.
            switch(m_iDisplaySizeID)
            {
                case 1: iSize = (int)(fDPI * 20f); break;
                case 2: iSize = (int)(fDPI * 26f); break;
                case 3: iSize = (int)(fDPI * 14f); break;
            }
            
            iv.getLayoutParams().width = iSize;
            iv.getLayoutParams().height = iSize;
            
            // adjust the category color line: margin in the new interface, height in the old one
            View linearLayoutLines = view.findViewById(R.id.LinearLayoutLines);
            
            // Measuring with no constraints gives the lines layout its natural height.
            linearLayoutLines.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            		View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));

            int newHeight = linearLayoutLines.getMeasuredHeight();
            if (newHeight > 0)
            {
            	// The newer interface gives the category line a 2dp left margin; older ones
            	// stretch it to the measured height.
            	if (App.useInterfaceV4OrHigher(getContext()))
            	{
            		((RelativeLayout.LayoutParams)view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams()).leftMargin = (int)((float)m_dm.density * 2);
            	}
            	else
            		view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = newHeight;
            }
            
            // The listener is set once per view; bindView keeps the position tag current.
            final View.OnClickListener listener = m_cOnClickListenerStatusDate;
            View statusDateClickable = view.findViewById(R.id.ViewStatusDateClickable);
            statusDateClickable.setOnClickListener(listener);
            
            return view;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);

            // Tags are set after the base binding so listeners read the row's current position.
            view.setTag(Integer.valueOf(cursor.getPosition()));
            View statusDateClickable = view.findViewById(R.id.ViewStatusDateClickable);
            statusDateClickable.setTag(Integer.valueOf(cursor.getPosition()));
        }
    }
    
    protected void onRollover()
    {
        // Manual rollover asks first and ignores the once-a-day check.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.rollover_task_confirmation);
        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The progress dialog is open while the database work runs.
                showGenericProgress( getString(R.string.action_rollover_delay), -1);
                
                // Roll the tasks over on a separate thread
                new Thread()
                {
                    @Override 
                    public void run()
                    {
                        // Rollover runs off the UI thread; the result is applied back on it.
                        Log.d(TAG,"rolloverTasks() thread start");

                        if (App.DB != null)
							rolloverTasks(getContext());
						
                        runOnUiThread(new Runnable()
                        {  
                            @Override
                            public void run()
                            {
                                // Dismisses the progress dialog, then requeries; the query itself
                                // is unchanged, so a requery is enough.
                                if (m_dlgGenericProgress != null)
                                    m_dlgGenericProgress.dismiss();
                                
                            	refreshList(false);
                            }  
                        });
                        
                        Log.d(TAG,"rolloverTasks() thread end");
                    }
                }.start();
            }
        });
        alert.setNegativeButton(R.string.No, null);
        alert.show();
    }
	
    /*
     * Return the options for which opportunities are shown.
     */
    protected Utility.SpinnerItem[] getShowOptions()
    {
    	// Built once and cached; the ids are not in display order, so lookups compare ids rather
    	// than positions.
    	if (m_cShowOptions == null)
    	{
	        ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
	
	        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_last7), 1));
	        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next7), 2));
	        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next30), 7));
	        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next90), 8));
	        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_today), 3));
	        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_active), 6));
	        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_all), 0));
	       
	        m_cShowOptions = arrayItems.toArray(new Utility.SpinnerItem[arrayItems.size()]);
    	}
        
        return m_cShowOptions;
    }
    /**
     * Requires m_cShowOptions, built in initializeView.
     */
    protected Utility.SpinnerItem getSelectedShowOption()
    {
    	return m_cShowOptions[m_iSelectedShowOptionsIndex];
    }
    
    /*
     * Set the option for which opportunities we're going to show, i.e. due today only, due next 7 days, due next 30, etc
     * 
     * lShowOption                the id of one of the getShowOptions() entries
     */
    protected void setShowOption(long lShowOption)
    {
        // Picking the saved option again returns without a refresh.
        long lTemp = App.getPrefLong("opportunityShowOptions");
        if(lShowOption == lTemp)
            return; //already selected

        // Showing all resets the category filter and the completed option
        if (lShowOption == 0)
        {
            // Showing everything also clears the category filter and resets show-completed to 1.
            App.setPrefStr("opportunityCategory","*");
            App.setPrefLong("opportunityShowCompleted", 1);
        }
        
        // user selected a different option
        App.setPrefLong("opportunityShowOptions",lShowOption);

        // The refresh runs before the index update below, using the new preference.
        refreshList( true );
        
        //now find the index into the array and save it so we'll know how it's selected
        int iCount = m_cShowOptions.length;
        // Needs m_cShowOptions; the index stays unchanged when no id matches.
        for(int i=0;i<iCount;++i)
        {
            if(m_cShowOptions[i].m_lId == lShowOption)
            {
                m_iSelectedShowOptionsIndex = i;
                break;
            }
        }
    }
    
    @Override
    protected boolean setSortOrderOption(String sSortOrderOption)
    {
    	// The direction is saved and the list rebuilt only when the base class accepts the value.
    	boolean bSet = super.setSortOrderOption(sSortOrderOption);
    	if (bSet == true)
    	{
    		App.setPrefStr("opportunityPrimarySortDirection", sSortOrderOption);
    		refreshList(true);
    	}
    	
    	return bSet;
    }
    
    // Prompt the user for a category, confirm the change, and uncomplete all tasks in the category
    protected void uncompleteTasksInCategory()
    {
	    // Categories are listed for record type 3, the same type getRecordType returns.
	    ArrayList<ClSqlDatabase.CategoryInfo> alCategories = ClSqlDatabase.categoryInfoHashToList(
	    		App.DB.getCategoryListMap(getRecordType(), false, false));
	    
	    // show dialog
	    final GenericOptionList l = new GenericOptionList(getContext(), null, getDialogTheme());
	    l.updateOptions(alCategories.toArray(new ClSqlDatabase.CategoryInfo[alCategories.size()]));
	    // Dismissing without cancelling passes the chosen category's name on to the confirmation
	    // step.
	    l.setOnDismissListener(new DialogInterface.OnDismissListener()
	    {
	        @Override
	        public void onDismiss(DialogInterface dialog)
	        {
	            GenericOptionList l = (GenericOptionList)dialog;
                
            	if (l.m_bCanceled == false)
            	{
            		ClSqlDatabase.CategoryInfo oResult = (ClSqlDatabase.CategoryInfo)l.m_oResult;
	            	uncompleteTasksInCategoryPrompt(oResult.m_sName);
            	}
	        }
	    });
	    
	    l.show();
    }
    
    /*
     * Queries the database and returns an array containing the ID of all completed tasks that appear in the category
     * sCategory          The category name      
     */
    protected ArrayList<Long> getTasksInCategory(String sCategory)
    {
    	// Returns an empty list for a null or empty name or a closed database.
    	ArrayList<Long> array = new ArrayList<Long>();
		
    	if ((App.DB != null) && (sCategory != null) && (sCategory.length() > 0))
    	{    		
			// Matches the main category exactly or a ";name;" entry in the list; "Work" gives the
			// pattern "%;Work;%". No specialType condition is applied, and completed must be 1.
			String[] sArgs = new String[] {
				sCategory,
				"%;" + sCategory + ";%",
				"1"
			};
			
    		Cursor c = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, "(clxcategory=? OR multiCategory LIKE ?) AND completed=?", sArgs, null);
    		
    		if (c != null)
    		{
    			boolean bMoveNext = c.moveToFirst();
    			while(bMoveNext == true)
    			{
    				array.add(Long.valueOf(c.getLong(0)));
    				bMoveNext = c.moveToNext();
    			}
    			
    			c.close();
    			c = null;
    		}
    	}
    	
    	return array;
    }

    /*
     * Verify that the user wants these tasks uncompleted and then uncomplete them
     */
    protected void uncompleteTasksInCategoryPrompt(String sCategory)
    {
    	// No dialog appears when no completed task matches.
    	final ArrayList<Long> array = getTasksInCategory(sCategory);
    	
    	// if no records to update then don't prompt
    	if ((App.DB == null) || (array == null) || (array.size() <= 0))
    		return;
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.app_name);
        // The confirmation shows how many tasks will change.
        alert.setMessage(Utility.getString(getString(R.string.uncomplete_tasks_by_category_confirmation), Integer.toString(array.size())));
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	// The list is refreshed after the update so the uncompleted rows reappear under
            	// the current show settings.
            	uncompleteTasks(array);
				refreshList(true);
            }
        });
        alert.setNegativeButton(R.string.Cancel, null);
        alert.show();
    }
    
    /*
     * Set completed = 0 for an array of task IDs.
     */
    protected void uncompleteTasks(ArrayList<Long> array)
    {
    	// Every id gets the same values: completed 0, percent 0 and the status from
    	// Tasks.getStatus(context, 1).
    	ContentValues cv = new ContentValues();
    	
    	if ((array != null) && (App.DB != null))
    	{
    		cv.put("completed", Integer.valueOf(0));
    		cv.put("percentComplete", Integer.valueOf(0));
    		cv.put("status", Tasks.getStatus(getContext(), 1));
    		
    		// All updates run in one transaction.
    		App.DB.beginTransaction("OpprtunityListActivity.uncompleteTasks()");
    		
    		for(Long l : array)
    		{
    			App.DB.updateTask(l.longValue(), cv);
    		}
    		
    		App.DB.endTransaction();
    	}
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int iFirstRecord, int iRecordCount)
    {
    	// Returns null without a database.
    	if (App.DB == null)
    		return null;
    	
        int iReadCount = 0;
        ArrayList<String> alText = new ArrayList<String>();
        
        // A fresh cursor is built and closed here; the adapter's cursor is left untouched.
        Cursor c = buildCursor();
        if (c != null)
        {
            // Reads up to iRecordCount rows starting at iFirstRecord, stopping early at the end.
            boolean bGoodRow = c.moveToPosition(iFirstRecord);
            while((bGoodRow == true) && (iReadCount < iRecordCount))
            {
                String sEntry = c.getString(1);
                long lDueDate = c.getLong(4);
                long lStartDate = c.getLong(13);
                
            	// Column 1 is the text, column 4 the due date and column 13 the start date.
            	alText.add(getTTSForEntry(getContext(), sEntry, lStartDate, lDueDate));
                
                iReadCount++;
                bGoodRow = c.moveToNext();
            } // while
            
            c.close();
        }
        
        return alText;
    }
	
    /*
     * Returns the string entry for a TTS representation of a task
     */
    public static final String getTTSForEntry(Context c, String sEntry, long lStartDate, long lDueDate)
    {
        ClxSimpleDateFormat cdfYear = ClxSimpleDateFormat.getLongDateNoYearFormat(c);
        ClxSimpleDateFormat cdfShort = ClxSimpleDateFormat.getLongDateNoYearFormat(c);
		Calendar cCurrentDate = Calendar.getInstance();
	    Calendar cStartTimestamp = Calendar.getInstance();
	    // Dates are formatted in UTC to match the stored untimed dates.
	    cStartTimestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
	    
	    // set to UTC time zone to properly display dates in UTC (like task due date)
	    cdfYear.setTimeZone(TimeZone.getTimeZone("UTC"));
	    cdfShort.setTimeZone(TimeZone.getTimeZone("UTC"));
		
	    // A null entry is treated as empty.
	    if (sEntry == null)
	    	sEntry = "";
	    
		// use the due date if there is one, else the start date
	    long lTemp = lStartDate;
		if (lDueDate != 0)
			lTemp = lDueDate;

		// The due date is used when set, otherwise the start date; for "Call" with a due date the
		// result is "Call, " followed by the formatted date.
		if (lTemp != 0)
		{
			if (sEntry.length() > 0)
				sEntry += ", ";
			
    		cStartTimestamp.setTimeInMillis(lTemp);
    		// The year test compares the UTC year of the date with the current year.
    		if (cStartTimestamp.get(Calendar.YEAR) == cCurrentDate.get(Calendar.YEAR))
    			sEntry += cdfShort.format(lTemp);
    		else
    			sEntry += cdfYear.format(lTemp);
		}
		
        return sEntry;
    }
    
    /*
     * Load the saved category filter
     */
    @Override
    protected void loadCategoryFilter()
    {
        // The saved filter defaults to "*".
        m_sCategoryFilter = App.getPrefStr("opportunityCategory","*");
        // Any name meaning all categories is normalized to "*".
        if(isCategoryNameAllCategories( m_sCategoryFilter ) )
        {
            m_sCategoryFilter = "*";
        }
    }
    
    @Override 
    protected String getNote(long id)
   	{
   		String sTemp = null;
   		
   		if (App.DB != null)
   		{
	    	Cursor c = App.DB.getTask(id);
	    	
	        if (c != null)
	        {
	        	// Column 6 holds the note; a missing row returns null.
	        	if (c.moveToFirst() == true)
	            	sTemp = c.getString(6);
	        	
	        	c.close();
	        	c = null;
	        }
   		}
    	
    	return sTemp;
    }
    
    protected void onCategoryViewClick(int iPosition)
    {
    	// Opens the category add/edit/delete dialog for the row.
    	showCategoryAddEditDeleteDialog(iPosition);
    }
    protected void onCategoryCompletionViewClick(int iPosition)
    {
    	// The completion state is captured when the chooser opens, so the toggle uses that state.
    	final int iListPosition = iPosition;
    	final boolean bIsCompleted = isCompleted(iPosition);
    	ArrayList<GenericOptionList.GenericOption> alOptions = new ArrayList<GenericOptionList.GenericOption>();
    	BaseActivity.SelectionDlgCallback cGenericCallback = new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> alResults, boolean[] bSelected, int iWhich)
            {
                if ((alResults != null) && (alResults.size() > 0))
                {
                    GenericOptionList.GenericOption o = (GenericOptionList.GenericOption)alResults.get(0);
                    if (o != null)
                    {
                    	// Option 1 opens categories; option 2 flips completion.
                    	if (o.m_lID == 1)
                    		OpportunityListActivity.this.showCategoryAddEditDeleteDialog(iListPosition);
                    	else if (o.m_lID == 2)
                    		OpportunityListActivity.this.onComplete(iListPosition, !bIsCompleted);
                    }
                }
            }
        
            @Override
            public void onCancel()
            {
            }
        };
        
        alOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.categories), R.drawable.menu_category));
    	// The second option is labelled by the captured state.
    	if (bIsCompleted == true)
    		alOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.action_uncomplete), R.drawable.menu_complete));
    	else
    		alOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.action_complete), R.drawable.menu_complete));
    	
        // Nothing is preselected in the chooser.
        showGenericSelection(alOptions, -1, false, cGenericCallback, null);
    }
    
    @Override
    protected String[] getCategories(int iPosition)
    {
        String[] arrayCategories = null;
        
        Cursor c = getCursor();
        if ((c != null) && (c.moveToPosition(iPosition) == true))
        {
        	// Column 9 holds the row's category list.
        	String sCategories = c.getString(9);
        	arrayCategories = Categories.categoriesToArray(sCategories); 
        }
        
        return arrayCategories;
    }
    
    @Override
    protected void onChangeRecordCategories(int iPosition, String[] arrayCategories)
    {
		Cursor c = getCursor();
		ContentValues values = new ContentValues();
        // The list is normalized and its first category also becomes the main category.
        String sCategories = Categories.arrayToCategories(arrayCategories);
        long lId;
        
        if ((c != null) && (c.moveToPosition(iPosition) == true))
        {
        	lId = c.getLong(0);
        	
        	// Update task categories
            values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
            values.put("clxcategory", Categories.getFirstCategory(sCategories));
            values.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
            
            App.DB.updateTask(lId, values);
            
            // A requery is enough because the query did not change.
            refreshList(false);
            
            // Reports the change for record type 3.
            onUserDeletedRecord(3, lId);
        }
    }
    
    @Override
    protected void onCategoryAdd(String sCategory)
    {
    	// Multi-select mode adds the category to every selected record; otherwise only the clicked
    	// row changes.
    	if (isMultiSelectMode() == true)
		{
    		onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
    	}
		else // single selection
		{
			Cursor c = getCursor();
	        ContentValues values = new ContentValues();
	        String sOldCategories;
	        String sCategories;
	        long lId;
	        
			if (c != null)
	    	{
				// Requery first so m_iCategoryClickedPosition refers to current data.
				c.requery();
				
	    		if (c.moveToPosition(m_iCategoryClickedPosition) == true)
	    		{
	    			lId = c.getLong(0);
	    			
	    			// Update task categories
	    	        sOldCategories = Categories.getNormalizedCategoryList(c.getString(9));
	                // The new category is appended to the normalized old list, and the result is
	                // normalized again.
	                sCategories = Categories.getNormalizedCategoryList(sOldCategories + sCategory);
	                values.put("multiCategory", sCategories);
	                values.put("clxcategory", Categories.getFirstCategory(sCategories));
	                values.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
	                
	    	        App.DB.updateTask(lId, values);
	                
	                refreshList(false);
	                
	                onUserDeletedRecord(3, lId);
	    		}
	    	}
		}
    }
    
    @Override
    protected long getContactID(int iPosition)
    {
    	Cursor c = getCursor();
    	String sContactIDs = null;
    	
    	// Column 15 holds contact ids separated by ";"; only the first is used, so "12;40" gives
    	// 12.
    	if (c.moveToPosition(iPosition) == true)
    		sContactIDs = CL_Tables.getFirstEntryInList(c.getString(15), ";");
    	
    	long lReturn = 0;
    	// Missing ids return 0.
    	if ((sContactIDs != null) && (sContactIDs.length() > 0))
    	    lReturn = Long.parseLong(sContactIDs);
    	
    	return lReturn;
    }
    
    @Override
    protected void onSwipeMap(int iPosition)
    {
    	Cursor c = getCursor();
    	String sLocation = null;
    	
    	// Column 7 is the location; an empty one opens no map.
    	if ((c != null) && (c.moveToPosition(iPosition) == true))
    		sLocation = c.getString(7);
    	
        if ((sLocation != null) && (sLocation.length() > 0))
        {        	
        	launchMap(sLocation);
        }
    }
    
    @Override
    protected String getContextMenuSelectionName()
    {
        String sName = "";
        
        Cursor c = getCursor();
        // With no context row or no cursor the name is empty.
        if((m_iContextRecordPosition < 0) || (c == null))
            return "";
        
		if (c.moveToPosition(m_iContextRecordPosition) == true)
		{
		    sName = getRecordName(c);
		}
        
        return sName;
    }
    
    protected String getRecordName(Cursor c)
    {
        // cursor at correct row for this item
        String sName = c.getString(1);

        // Masked private rows, where column 14 is 1, show asterisks.
        if (m_bMaskPrivate == true)
        {
            if (c.getInt(14) == 1)
                sName = "*****";
        }
            
        return sName;
    }
    
    @Override
    protected boolean showSearchOnLaunch()
    {
    	boolean bSearch = super.showSearchOnLaunch();
    	
    	// Launching into search is enabled by either the base class or the opportunity preference.
    	if (bSearch == false)
    		bSearch = (App.getPrefLong("opportunityLaunchInSearch") == 1);
    	
    	return bSearch;
    }
    
    protected void onMapNearby()
    {
    	// Both location permissions are required; without them a request is made and the callback
    	// retries this method.
    	if (hasPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }) == false)
    	{
    		requestPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, new Runnable()
			{
				@Override
				public void run()
				{
					// Restart this method once the permission is granted
		        	onMapNearby();					
				}
    		});
    		
    		return;
    	}
    	
    	// With permission granted, the location data check and map prompt start.
    	checkAndPromptForLocationInfo();
    }
    
    protected void onShowMapNearby(long lStartDate, long lEndDate)
    {
    	// A null or empty result shows a toast instead of the map.
    	ArrayList<PlacesAutocomplete.PlacesEntry> alLocations = getNearbyTasks(getContext(), lStartDate, lEndDate);
    	
    	if ((alLocations == null) || (alLocations.size() == 0))
    	{
    		Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	showMapLocations(alLocations);
    }
    
    /*
     * Returns a list of open tasks within the given date range that have a location
     * 
     * @param c                    the application context
     * @param lStartDate				the first day to begin getting places for, in UTC time
     * @param lEndDate					the last day to get places for, in UTC time
     * 
     * @return alLocations            the ArrayList filled with PlacesEntry objects to display to the user
     */
    public static ArrayList<PlacesAutocomplete.PlacesEntry> getNearbyTasks(Context c, long lStartDate, long lEndDate)
    {
    	// Returns null when the database is closed.
    	if (App.DB == null)
    	{
    		Log.d(TAG,"getNearbyTasks() failed, invalid DB");
    		return null;
    	}
    	
    	ArrayList<PlacesAutocomplete.PlacesEntry> alLocations = new ArrayList<PlacesAutocomplete.PlacesEntry>();
    	String sLocation = null;
    	
    	// Set up the display format to use
        ClxSimpleDateFormat cdf = ClxSimpleDateFormat.getShortDateFormat(c);
        
    	ArrayList<String> alWhereArgs = new ArrayList<String>();
    	
    	// Nonzero bounds are normalized to untimed UTC dates.
    	if (lStartDate != 0)
    		lStartDate = Utility.verifyUntimedDateInUTC(lStartDate);
    	if (lEndDate != 0)
    		lEndDate = Utility.verifyUntimedDateInUTC(lEndDate);
    	
    	String sWhere = "";
    	sWhere += "(length(location)>0)";
    	// Rows with a location match when they have no dates at all, a start or due date inside
    	// the range, or a start-to-due span that covers either end of the range or lies inside it.
    	sWhere += " AND ((startDate2=? AND startTimestamp=?) OR ";
        sWhere += "(startDate2>=? AND startDate2<=?) OR ";
        sWhere += "(startTimestamp>=? AND startTimestamp<=?) OR "; 
        // For example a task started before the range and due after its start falls in this
        // branch.
        sWhere += "(startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR ";
        sWhere += "(startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR ";
        sWhere += "(startDate2!=? AND startTimestamp!=? AND startDate2>=? AND startTimestamp<=?))";
    	sWhere += " AND (completed=?)";
    	
    	// Arguments follow the placeholders in order, nineteen in all.
    	alWhereArgs.add(Long.toString(0));
    	alWhereArgs.add(Long.toString(0));

    	// start date or due date within the range
    	alWhereArgs.add(Long.toString(lStartDate));
    	alWhereArgs.add(Long.toString(lEndDate));
    	alWhereArgs.add(Long.toString(lStartDate));
    	alWhereArgs.add(Long.toString(lEndDate));

    	// range start between start date and due date
    	alWhereArgs.add(Long.toString(0));
    	alWhereArgs.add(Long.toString(0));
    	alWhereArgs.add(Long.toString(lStartDate));
    	alWhereArgs.add(Long.toString(lStartDate));

    	// range end between start date and due date
    	alWhereArgs.add(Long.toString(0));
    	alWhereArgs.add(Long.toString(0));
    	alWhereArgs.add(Long.toString(lEndDate));
    	alWhereArgs.add(Long.toString(lEndDate));

    	// start date and due date within the range
    	alWhereArgs.add(Long.toString(0));
    	alWhereArgs.add(Long.toString(0));
    	alWhereArgs.add(Long.toString(lStartDate));
    	alWhereArgs.add(Long.toString(lEndDate));

    	// only open tasks
    	alWhereArgs.add(Long.toString(0));
    	
    	// query for appropriate data
		Cursor cLocation = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, sWhere, (String[])alWhereArgs.toArray(new String[alWhereArgs.size()]), null);
		
		// A null cursor gives an empty list.
		if (cLocation != null)
		{
			boolean bMoveNext = cLocation.moveToFirst();
			PlacesAutocomplete.PlacesEntry gm;
	    	String sSubject = null;
	    	String sDate = null;
	    	double lLatitude = 0;
	    	double lLongitude = 0;
	    	long lDate = 0;
            
	    	while(bMoveNext == true)
	    	{
	    		sSubject = cLocation.getString(1);
	        	sLocation = cLocation.getString(7);
	        	// Column 29 is the latitude and column 28 the longitude.
	        	lLatitude = cLocation.getDouble(29);
	        	lLongitude = cLocation.getDouble(28);
	        	
	    		// Use the due date, else the start date
	    		sDate = "";
	    		// The due date is used, else column 13; both zero leave the date label empty.
	    		lDate = cLocation.getLong(4);
	    		if (lDate == 0)
	    			lDate = cLocation.getLong(13);
	    		if (lDate != 0)
		    	{
		    		// Today and tomorrow get words; other dates use the short format.
		    		if (App.isToday(lDate, true) == true)
		    			sDate = c.getString(R.string.Today);
		    		else if (App.isTomorrow(lDate, true) == true)
		    			sDate = c.getString(R.string.Tomorrow);
		    		else
		    			sDate = cdf.format(lDate);
		    	}
	        	
	        	if (sSubject == null)
	        		sSubject = "";
	            
	            // Labels read "subject (date)" when a date exists.
	            if (sDate != null && sDate.length() > 0)
	            	sSubject += " (" + sDate + ")";
	        	
		    	// Rows whose coordinates are not set are left off the map.
		    	if (CL_Tables.isLatLongSet(lLatitude, lLongitude) == true)
		    	{
		    		gm = new PlacesAutocomplete.PlacesEntry();
		    		gm.DetailName = sSubject;
		            gm.DetailFormattedAddress = sLocation;
		            gm.DetailLatitude = lLatitude;
		            gm.DetailLongitude = lLongitude;
		            alLocations.add(gm);
		    	}
		    	
	        	bMoveNext = cLocation.moveToNext(); // Run through the loop again
	    	} // while we have records
	    	
	    	cLocation.close();
	    	cLocation = null;
		}
    	
    	return alLocations;
    }

    /*
     * Returns the tasks that have a location which has not been looked up yet
     */
    protected static Cursor getFillTaskLocationInfoCursor()
    {
    	// Returns null without a database.
    	if (App.DB == null)
    	{
    		Log.d(TAG,"getFillTaskLocationInfoCursor() failed, invalid DB");
    		return null;
    	}
    	
    	ArrayList<String> alWhereArgs = new ArrayList<String>();
    	String sWhere = "";
    	
    	// Selects rows with location text whose latitude and longitude both equal LATLONG_NOT_SET.
    	sWhere += "(";
    	sWhere += "length(location)>0 AND ";
    	sWhere += "locLat==? AND ";
    	sWhere += "locLong==?";
    	sWhere += ")";
    	
    	alWhereArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
    	alWhereArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));

		// Both arguments are the not-set value, as text.
		return App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, sWhere, (String[])alWhereArgs.toArray(new String[alWhereArgs.size()]), null);
    }
    
    protected static void fillTaskLocationInfo(Context c, BaseActivity.FillLocationCallback cCallback)
    {
    	// Without a database the callback's onComplete is never called.
    	if (App.DB == null)
    	{
			Log.d(TAG,"fillTaskLocationInfo() failed, DB not available");
    		return;
    	}
    	
        Log.d(TAG,"fillTaskLocationInfo() START");
        
        Cursor cLocation = null;
    	
    	// One ContentValues is reused and cleared before each update.
    	ContentValues values = new ContentValues();
		String sLocation = null;
		double lLatitude = -1;
		double lLongitude = -1;
		boolean bResult = true;
        
	    try
	    {
	    	// The same query as getFillTaskLocationInfoCursor, so only unresolved rows are
	    	// visited.
	    	cLocation = getFillTaskLocationInfoCursor();
	    	
			if (cLocation != null)
			{
				boolean bMoveNext = cLocation.moveToFirst();
		    	int iCount = cLocation.getCount();
				PlacesAutocomplete.PlacesEntry gm;
		    	int iDone = 0;
				
		    	while(bMoveNext == true)
		    	{
		    		iDone++;
		    		
		    		// The callback gets the running count and total; returning false stops the
		    		// loop.
		    		if (cCallback != null)
		    		{
		    			bResult = cCallback.onProgress(iDone, iCount);
		    			if (bResult == false)
		    				break; // canceled by user if bResult is false
		    		}
		    		
		    		Log.d(TAG,"fillTaskLocationInfo() " + iDone + " of " + iCount);
		    		
		    		boolean bFoundLocation = false;
		            long lId = cLocation.getLong(0);
		        	sLocation = cLocation.getString(7);
		        	lLatitude = cLocation.getDouble(29);
		        	lLongitude = cLocation.getDouble(28);
		    		
		        	// The row is checked again before a lookup is made.
		        	if (sLocation != null && sLocation.length() > 0 && lLongitude == CL_Tables.LATLONG_NOT_SET && lLatitude == CL_Tables.LATLONG_NOT_SET)
		        	{
			    		ArrayList<PlacesAutocomplete.PlacesEntry> alPlaces = PlacesAutocomplete.getAutocomplete(c, sLocation);
			    		if (alPlaces != null && alPlaces.size() > 0)
			    		{
			    			// Only the first autocomplete result is used.
			    			gm = alPlaces.get(0);
			    			
			    			gm.fillDetailsFromTerms(1); // get latitude/longitude info for first result
			    			
			    			// When terms give no coordinates, details are fetched as a fallback.
			    			if (gm.DetailLongitude == 0 && gm.DetailLatitude == 0)
			    				gm.getDetails(c);
			    			
			    			// Coordinates of exactly 0,0 count as not found.
			    			if (gm.DetailLongitude != 0 || gm.DetailLatitude != 0)
			    			{
			    				values.clear();
			    				values.put("locLong", Double.valueOf(gm.DetailLongitude));
			    				values.put("locLat", Double.valueOf(gm.DetailLatitude));
					            App.DB.updateTask(lId, values);
					            
					            bFoundLocation = true;
			    			}
			    			else
			    				Log.d(TAG,"fillTaskLocationInfo() unable to fill gps location for address: " + sLocation);
			    		}
			    		else
			    			Log.d(TAG,"fillTaskLocationInfo() unable to fill location for address: " + sLocation);
			    		
			    		// No matches to our address so let this record know we failed so we don't keep trying
			    		if (bFoundLocation == false)
			    		{
		    				// Failures are stored as LATLONG_INVALID, so the row no longer matches
		    				// the not-set query and is not tried again.
		    				values.clear();
                            values.put("locLat", Double.valueOf(CL_Tables.LATLONG_INVALID));
                            values.put("locLong", Double.valueOf(CL_Tables.LATLONG_INVALID));
				            App.DB.updateTask(lId, values);
			    		}
		        	} // if the record had an address to process
		                
		            bMoveNext = cLocation.moveToNext(); // Run through the loop again
		    	} // while we have records
		    	
		    	cLocation.close();
		    	cLocation = null;
			}
	    }
	    catch (Exception e) 
		{ 
	    	Log.e(TAG,"fillTaskLocationInfo()", e); 
	    	// On error the cursor is closed and the loop ends.
	    	if (cLocation != null)
	    		cLocation.close();
	    	cLocation = null;
		}
	    
	    Log.d(TAG,"fillTaskLocationInfo() END");
	    
	    // onComplete receives false after a cancel, true otherwise.
	    if (cCallback != null)
	    	cCallback.onComplete(bResult);
    }
    
    private boolean checkAndPromptForLocationInfo()
    {
    	// Wires the shared location check to this class's queries and map.
    	return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback()
    	{
            @Override
            public Cursor getCursor(int iLocationsToShow) 
            {
                // The count of unresolved rows comes from the same query.
                return getFillTaskLocationInfoCursor();
            }

            @Override
            public void onShowMap(long lJumpIndex)
            {
            	EventsListActivity.MapNearbyGetOptionRangeCallback mapCallback = new EventsListActivity.MapNearbyGetOptionRangeCallback()
                {
                    @Override
                    public void onResults(boolean bContinue, long lStartDate, long lEndDate)
                    {
                    	OpportunityListActivity.this.onShowMapNearby(lStartDate, lEndDate);
                    }
                };
            	// The chosen range is passed to onShowMapNearby.
            	EventsListActivity.getMapNearbyOptionRange(OpportunityListActivity.this.getContext(), lJumpIndex, mapCallback);
            }

            @Override
            public void fillLocationInfo(BaseActivity.FillLocationCallback callBack)
            {
                // Lookups run through the static filler.
                fillTaskLocationInfo(OpportunityListActivity.this.getContext(), callBack);
            }

            @Override
            public ArrayList<GenericOptionList.GenericOption> getOptions()
            {
                return EventsListActivity.getMapNearbyOptions(OpportunityListActivity.this.getContext());
            }
    		
			@Override
			public int getCursorCount()
			{
				// Reports one cursor.
				return 1;
			}
    	});
    }

    public static Intent getLaunchIntent(Context c)
    {
        return new Intent(c, OpportunityListActivity.class);
    }
    
    @Override
    protected int getViewLayoutId()
    {
    	return R.layout.opportunity_view;
    }
    
    @Override
    protected int getEditLayoutId()
    {
    	return R.layout.opportunity_edit_newinterface;
    }

    @Override
    protected int getMenuId()
    {
    	return R.menu.mainmenu;
    }
    
    @Override
    protected int getRecordType()
    {
    	// Record type 3 is also passed in the change and delete notices.
    	return 3;
    }

    @Override
    protected int getVoiceCommandAppID()
    {
    	return 4;
    }

    @Override
    protected void createTabletModeActivities()
    {
    	// Embedded view and edit activities for tablet mode.
    	m_cViewActivity = new OpportunityViewActivity();
    	m_cEditActivity = new OpportunityEditActivity();
    	
    	// Then refreshes the embedded activities.
    	updateTabletModeActivities();
    }
	
    @Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
	{
	    // The list is never empty, so an array is always returned.
	    ArrayList<GenericOptionList.GenericOption> alOptions = new ArrayList<GenericOptionList.GenericOption>();
	    
        alOptions.add(new GenericOptionList.GenericOption(MULTISELECT_COMPLETE, getString(R.string.action_complete), R.drawable.menu_complete));
        alOptions.add(new GenericOptionList.GenericOption(MULTISELECT_UNCOMPLETE, getString(R.string.action_uncomplete), R.drawable.menu_complete));
        alOptions.add(new GenericOptionList.GenericOption(MULTISELECT_SET_DUEDATE, getString(R.string.action_set_duedate), R.drawable.menu_edit));
        alOptions.add(new GenericOptionList.GenericOption(MULTISELECT_SET_PRIORITY, getString(R.string.action_set_priority), R.drawable.menu_edit));
        alOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.Delete), R.drawable.menu_delete));
        alOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.AddCategory), R.drawable.menu_category));
        alOptions.add(new GenericOptionList.GenericOption(3, getString(R.string.set_category), R.drawable.menu_category));
        
        GenericOptionList.GenericOption[] arrayOptions = null;
        if (alOptions.size () > 0)
        	arrayOptions = alOptions.toArray(new GenericOptionList.GenericOption[alOptions.size()]);
        
        return arrayOptions;
	}
	
    @Override
    protected void onMultiSelectMenuOption(long lMenuOptionID, final ArrayList<Object> alIDs)
    {
    	// The base class sees each option first; only ids 100 to 103 are handled here.
    	super.onMultiSelectMenuOption(lMenuOptionID, alIDs);
    	
    	switch( (int)lMenuOptionID )
        {
    		case MULTISELECT_COMPLETE: onMultiSelectComplete(alIDs, (int)lMenuOptionID); break;
    		case MULTISELECT_UNCOMPLETE: onMultiSelectComplete(alIDs, (int)lMenuOptionID); break;
    		case MULTISELECT_SET_DUEDATE: onMultiSelectSetDueDate(alIDs); break;
    		case MULTISELECT_SET_PRIORITY: onMultiSelectSetPriority(alIDs); break;
    		default: break;
        }
    }
    
    @Override
    protected void onMultiSelectAddCategory(String sCategoryName, ArrayList<Object> alIDs, int iMultiSelectOption)
    {
        if (App.DB == null)
            return;

        Log.d(TAG,"onMultiSelectAddCategory(" + sCategoryName + ")");
        
        // Ids are converted, then all changes share one transaction.
        ArrayList<Long> a = arrayObjectToLong(alIDs);
        App.DB.beginTransaction("OpportunityListActivity.onMultiSelectAddCategory()");
        
        for(Long l : a)
        {
            // option 3 replaces the categories instead of adding one
            App.DB.addCategoryToTask(sCategoryName, l.longValue(), iMultiSelectOption == 3);
        }
        
        // Ends the transaction before leaving multi-select mode.
        App.DB.endTransaction();
        enableMultiSelectMode(false);
    }
 
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> alIDs)
    {
        if (App.DB == null)
            return;
        
        Log.d(TAG,"onMultiSelectDeleteConfirmed()");

        // Each task is deleted separately, with no transaction.
        ArrayList<Long> a = arrayObjectToLong(alIDs);
        for(Long lID : a)
        {
        	App.deleteTask(lID, getContext());
        }
        
        // Multi-select ends before the refresh.
        enableMultiSelectMode(false);
        refreshList();
    }
    
    protected void onMultiSelectComplete(final ArrayList<Object> alIDs, final int iMultiSelectOption)
    {
    	Log.d(TAG,"onMultiSelectComplete()");
    	if ((alIDs == null) || (alIDs.size() == 0))
    		return;
    	
    	// A single id is changed directly without a prompt.
    	if (alIDs.size() == 1)
    	{
        	onComplete(((Long)alIDs.get(0)).longValue(), (iMultiSelectOption == MULTISELECT_COMPLETE));
		    enableMultiSelectMode(false);
		    refreshList();
    	}
    	else
    	{
	        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
	        alert.setTitle(R.string.app_name);
	        // Several ids require confirmation showing the count.
	        alert.setMessage(Utility.getString(getString((iMultiSelectOption == MULTISELECT_COMPLETE) ? R.string.complete_records_confirmation : R.string.uncomplete_records_confirmation), Integer.toString(alIDs.size())));
	        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	onMultiSelectCompleteConfirmed(alIDs, iMultiSelectOption);
	            }
	        });
	        
	        alert.setNegativeButton(R.string.No, null);
	        alert.show();
    	}
    }
    
    protected void onMultiSelectCompleteConfirmed(final ArrayList<Object> alIDs, final int iMultiSelectOption)
    {
        if (App.DB == null)
            return;
        
        if ((alIDs == null) || (alIDs.size() == 0))
        	return;
        
        Log.d(TAG,"onMultiSelectCompleteConfirmed()");
    	ArrayList<Long> a = arrayObjectToLong(alIDs);
    	// All completions share one transaction.
    	App.DB.beginTransaction("OpprtunityListActivity.onMultiSelectCompleteConfirmed()");
    	
	    for(Long l : a)
	    {
		    App.completeTask(getContext(), l.longValue(), (iMultiSelectOption == MULTISELECT_COMPLETE), null);
	    }
	    
	    App.DB.endTransaction();
	    
	    enableMultiSelectMode(false);
	    refreshList();
    }

    protected void onMultiSelectSetDueDate(final ArrayList<Object> alIDs)
    {
    	// The picker starts on today's date.
    	final ClxDatePickerDialog dp = new ClxDatePickerDialog(getContext(), m_iThemeID);           
        
        Calendar c = Calendar.getInstance();
        
        dp.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(int iYear, int iMonth, int iDay)
            {
            	// A year of 0 means nothing was chosen.
            	if (iYear != 0)
                {
                    long lUntimedDate = Tasks.getUntimedDate(iYear, iMonth, iDay);
                	
                    OpportunityListActivity.this.onMultiSelectSetDueDate(alIDs, lUntimedDate);
                }
            }
        });
        
        dp.setSelectedDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.show();        
    }
    
    protected void onMultiSelectSetDueDate(final ArrayList<Object> alIDs, final long lNewDueDate)
    {
        if (App.DB == null)
            return;
        
        if ((alIDs == null) || (alIDs.size() == 0))
        	return;
        
        Log.d(TAG,"onMultiSelectSetdueDate()");
    	ArrayList<Long> a = arrayObjectToLong(alIDs);
    	// Every move shares one transaction.
    	App.DB.beginTransaction("OpportunityListActivity.onMultiSelectSetDueDate()");
    	
	    for(Long l : a)
	    {
	    	// Each task moves with its alarm and recurrence.
	    	moveTaskToDate(l.longValue(), lNewDueDate);
	    }
	    
	    App.DB.endTransaction();
	    
	    enableMultiSelectMode(false);
	    refreshList();
    }
    
    /*
     * Move a task to a new due date, moving the alarm along with it. If the task recurs the recurrence start is moved too. lNewDueDate is in UTC
     */
    public static void moveTaskToDate(long lTaskID, long lNewDueDate)
    {
    	// Also used as the modified stamp and as the limit for recurring alarms.
    	long lToday = System.currentTimeMillis();
    	
    	ContentValues cv = new ContentValues();
    	// UTC calendar that reads the calendar day of the new due date.
    	Calendar cDueDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // use UTC since due date is stored in UTC
    	
    	// the new due date at noon in the local time zone
    	Calendar cTemp = Calendar.getInstance();
    	cDueDate.setTimeInMillis(lNewDueDate);
    	cTemp.set(Calendar.YEAR, cDueDate.get(Calendar.YEAR));
    	cTemp.set(Calendar.MONTH, cDueDate.get(Calendar.MONTH));
    	cTemp.set(Calendar.DAY_OF_MONTH, cDueDate.get(Calendar.DAY_OF_MONTH));
    	// cTemp is that day at local noon, used as the new recurrence start.
    	cTemp.set(Calendar.HOUR_OF_DAY, 12);
    	cTemp.set(Calendar.MINUTE, 0);
    	cTemp.set(Calendar.SECOND, 0);
    	cTemp.set(Calendar.MILLISECOND, 0);
    	
    	// Old due date, start date, alarm, rule and original alarm are read from the task.
    	Cursor cTask = App.DB.getTask(lTaskID);
    	long lOldDueDate = 0;
    	long lStartDate = 0;
    	long lReminderTime = 0;
    	long lOriginalAlarm = 0;
    	String sRRule = null;
    	if (cTask != null)
		{
			if (cTask.moveToFirst() == true)
			{
				// Column 4 is the due date, 13 the start date, 8 the alarm, 21 the rule, 25 the
				// original alarm.
				lOldDueDate = cTask.getLong(4);
				lStartDate = cTask.getLong(13);
				long lAlarmDate = cTask.getLong(8);
				sRRule = cTask.getString(21);
				lOriginalAlarm = cTask.getLong(25);
				
				// base the moved alarm on the original alarm when there is one
				if (lOriginalAlarm != 0)
					lReminderTime = lOriginalAlarm;
				else
					lReminderTime = lAlarmDate;
			}
					
			cTask.close();
			cTask = null;
		}
    	
    	// The start date can't be after the new due date
    	if (lStartDate != 0 && lStartDate > lNewDueDate)
    	{
    		// A start date after the new due date is pulled back to it; a start on the 10th with a
    		// new due date on the 5th becomes the 5th.
    		cv.put("startDate2", Long.valueOf(lNewDueDate));
    		lStartDate = lNewDueDate;
    	}

    	// Recurring tasks start recurring from the new due date
    	if (sRRule != null && sRRule.trim().length() > 0)
		{
			// The rule is rebuilt starting at the new due date.
			RecurringHelper rh = new RecurringHelper(sRRule, cTemp.getTimeInMillis());
    		rh.changeStartDate(cTemp.getTimeInMillis());
    		cv.put("rrule", rh.toRRule());
    		cv.put("recurrenceStartDate", Long.valueOf(lNewDueDate));
		}
    	
		cv.put("modifiedHH", Long.valueOf(lToday));
		cv.put("startTimestamp", Long.valueOf(lNewDueDate));
		// The new alarm keeps its distance from the due date.
		cv.put("alarmDateTime", Long.valueOf(getMovedTaskAlarmDate(lNewDueDate, lOldDueDate, lStartDate, lReminderTime)));

		// Move the original alarm as well
		if (lOriginalAlarm != 0)
		{
			// Recurring tasks keep the alarm's time on the new due day; others copy the new alarm.
			if (sRRule != null && sRRule.trim().length() > 0)
			{
				Calendar cAlarm = Calendar.getInstance();
				cAlarm.setTimeInMillis(cv.getAsLong("alarmDateTime"));
				cAlarm.set(Calendar.YEAR, cDueDate.get(Calendar.YEAR));
				cAlarm.set(Calendar.MONTH, cDueDate.get(Calendar.MONTH));
				cAlarm.set(Calendar.DAY_OF_MONTH, cDueDate.get(Calendar.DAY_OF_MONTH));
	    		cAlarm.set(Calendar.HOUR_OF_DAY, cAlarm.get(Calendar.HOUR_OF_DAY));
	    		cAlarm.set(Calendar.MINUTE, cAlarm.get(Calendar.MINUTE));
	    		cAlarm.set(Calendar.SECOND, 0);
				cAlarm.set(Calendar.MILLISECOND, 0);
				cv.put("originalAlarm", Long.valueOf(cAlarm.getTimeInMillis()));
			}
			else
				cv.put("originalAlarm", cv.getAsLong("alarmDateTime"));
		}
		
		// Recurring tasks don't keep an alarm in the past
		if (sRRule != null && sRRule.trim().length() > 0 && cv.getAsLong("alarmDateTime") < lToday)
    		cv.put("alarmDateTime", Integer.valueOf(0));

		// All values are written in one update.
		App.DB.updateTask(lTaskID, cv);
	}
    
    /*
     * Returns the alarm date for a task moved to lNewDueDate, keeping the alarm at the same distance from the due date (or start date)
     */
    public static long getMovedTaskAlarmDate(long lNewDueDate, long lOldDueDate, long lStartDate, long lReminderTime)
    {
		// Returns 0 when there is no reminder.
		long lNewAlarmDate = 0;
    	
		// Special case, task has no reminder time so don't set one
		if (lReminderTime == 0)
			return 0;
		
		// With an old due date of 1,000,000, a reminder at 900,000 and a new due date of
		// 2,000,000, the result is 1,900,000.
		if (lOldDueDate != 0)
			lNewAlarmDate = lNewDueDate - (lOldDueDate - lReminderTime);
		else if (lStartDate != 0)
			lNewAlarmDate = lNewDueDate - (lStartDate - lReminderTime);
		else
		{
			// keep the time of day of the reminder on the new due date
            Calendar cAlarmDate = Calendar.getInstance();
            // Without dates, the reminder's time of day is placed on the new due date's local day.
            Calendar cTemp = Calendar.getInstance();
            Calendar cUTCNewDueDate = Calendar.getInstance();
            cUTCNewDueDate.setTimeInMillis(Tasks.getUntimedDateLocal(lNewDueDate));
            cAlarmDate.setTimeInMillis(lReminderTime);
            
            cTemp.set(Calendar.YEAR,  cUTCNewDueDate.get(Calendar.YEAR));
            cTemp.set(Calendar.MONTH, cUTCNewDueDate.get(Calendar.MONTH));
            cTemp.set(Calendar.DAY_OF_MONTH, cUTCNewDueDate.get(Calendar.DAY_OF_MONTH));
            cTemp.set(Calendar.HOUR_OF_DAY, cAlarmDate.get(Calendar.HOUR_OF_DAY));
            cTemp.set(Calendar.MINUTE, cAlarmDate.get(Calendar.MINUTE));
            cTemp.set(Calendar.SECOND, cAlarmDate.get(Calendar.SECOND));
            cTemp.set(Calendar.MILLISECOND, cAlarmDate.get(Calendar.MILLISECOND));
            // Milliseconds are kept from the reminder.
            lNewAlarmDate = cTemp.getTimeInMillis();
		}

		return lNewAlarmDate;
    }
    
    protected void onMultiSelectSetPriority(final ArrayList<Object> alIDs)
    {
        if (App.DB == null)
            return;
        
        if ((alIDs == null) || (alIDs.size() == 0))
        	return;
        
        // Priority choices depend on the priority style.
        ArrayList<TaskActivity.PriorityString> alPriorityStrings = TaskActivity.getPriorityStrings(getContext(), Tasks.getPriorityStyle());
        showGenericSelection(alPriorityStrings.toArray(new TaskActivity.PriorityString[alPriorityStrings.size()]), -1, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> alResults, boolean[] bSelected, int iWhich)
            {
                if ((alResults != null) && (alResults.size() > 0))
                {
                	TaskActivity.PriorityString ps = (TaskActivity.PriorityString)alResults.get(0);
                    if (ps != null)
                    {
                    	OpportunityListActivity.this.onMultiSelectSetPriority(alIDs, ps);
                    }
                }
            }
        
            @Override
            public void onCancel()
            {
            }
        });
    }
    
    protected void onMultiSelectSetPriority(final ArrayList<Object> alIDs, TaskActivity.PriorityString ps)
    {
        if (App.DB == null)
            return;
        
        if ((alIDs == null) || (alIDs.size() == 0))
        	return;

        Log.d(TAG,"onMultiSelectSetPriority()");
        
        ContentValues cv = new ContentValues();
        
        // String style with id -1 opens the string editor and returns, leaving multi-select on.
        long lPriorityStyle = Tasks.getPriorityStyle();
        long lPriority;
        String sPriorityString = "";
        
        if ((lPriorityStyle == 2) && (ps.ID == -1)) // -1 opens the list of priority strings for editing
        {
        	Intent i = new Intent(getContext(), PriorityStringList.class);
        	startActivityForResult(i, 877661100);
        	return;
        }
        
		lPriority = ps.ID;
		cv.put("priority", Long.valueOf(lPriority));
        
        // String style stores the chosen name; otherwise the name comes from the number.
        if (lPriorityStyle == 2) // 2 == string based priorities
        	sPriorityString = ps.Name;
        else
        	sPriorityString = Tasks.priorityToString(getContext(), (int)lPriority);
        
        cv.put("priorityString", sPriorityString);
        cv.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
		
    	ArrayList<Long> a = arrayObjectToLong(alIDs);
    	// All updates share one transaction.
    	App.DB.beginTransaction("OpportunityListActivity.onMultiSelectSetPriority()");
    	
	    for(Long l : a)
	    {
	    	App.DB.updateTask(l.longValue(), cv);
	    }
	    
	    App.DB.endTransaction();
    	
		enableMultiSelectMode(false);
	    refreshList();
    }
    
    protected void showShowOptions()
    {
    	// Nothing is preselected.
    	showGenericSelection(getShowOptions(), -1, false, new BaseActivity.SelectionDlgCallback()
	    {
            @Override
            public void onResult(ArrayList<Object> alResults, boolean[] bSelected, int iWhich)
            {
                if ((alResults != null) && (alResults.size() > 0))
                {
                    Utility.SpinnerItem si = (Utility.SpinnerItem)alResults.get(0);
                    OpportunityListActivity.this.setShowOption(si.m_lId);
                }
            }
        
            @Override
            public void onCancel()
            {
            }
	    });
    }
    
    @Override
    protected void onSortBy(String sSortBy, long lMask)
    {
        // Defaults to startTimestamp.
        final String sPrimarySort = App.getPrefStr("opportunityPrimarySort", "startTimestamp");
    	
    	// If the user selected what we are already doing then toggle the asc/desc
    	if ((sPrimarySort != null) && (sPrimarySort.equalsIgnoreCase(sSortBy) == true))
    	{
    		// Picking the current sort only toggles the direction.
    		toggleSortOrder();
    		return;
    	}
    	
        // Preferences are written without a refresh.
        if (sSortBy.equals("subject")) 			onSortSubject(false);
        else if (sSortBy.equals("priority") || sSortBy.equals("priorityString")) 		onSortPriority(false);
        else if (sSortBy.equals("startTimestamp")) 			onSortDueDate(false);
        else if (sSortBy.equals("clxcategory")) 		onSortCategory(false);
        else if (sSortBy.equals("status")) 			onSortStatus(false);
        else if (sSortBy.equals("alarmDateTime")) 			onSortAlarmDate(false);
        else if (sSortBy.equals("percentComplete")) 			onSortPercentComplete(false);
        else if (sSortBy.equals("startDate2")) 			onSortStartDate(false);
        else if (sSortBy.equals("project")) 			onSortProject(false);
        else if (sSortBy.equals("modifiedHH")) 			onSortModified(false);
    	
        // The rebuild runs after the order choice.
        showSortOrderOptions(new Runnable()
        {
			@Override
			public void run()
			{
				refreshList(true);				
			}
        });
    }
}
