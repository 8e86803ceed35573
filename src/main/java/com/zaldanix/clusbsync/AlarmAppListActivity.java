/*
 * Shows alarm entries in an expandable list with one group per display day. The group cursor holds
 * the distinct displayDay values, copied into a MatrixCursor with generated ids. The adapter asks
 * buildCursor for each group's children, which are that day's alarms ordered by alarm time.
 * AlarmViewBinder formats headers, times, record types, category colours and masked private rows.
 * Selecting a child opens the matching event (type 2) or task (type 3), either in the right pane
 * in tablet mode or as a separate activity.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmAppListActivity extends BaseListActivity implements FilterQueryProvider
{
    public static final String TAG = "AlarmAppListActivity"; 
    
    /**
     * Embedded view and edit screens used only in tablet mode. onCreate creates them there and
     * leaves them null otherwise.
     */
    protected TaskViewActivity m_cTaskViewActivity = null;
    protected TaskActivity m_cTaskEditActivity = null;
    protected EventViewActivity m_cEventViewActivity = null;
    protected EventActivity m_cEventEditActivity = null;
    protected String m_sUserConstraint = null;
    
    protected AlarmViewBinder m_cViewBinder = null;
    
	/**
	 * Column positions in the group MatrixCursor built by buildGroupCursor. setViewValue and
	 * getChildrenCursor read displayDay at index 1.
	 */
	public static final int COL_GROUP_ID                = 0;
	public static final int COL_GROUP_DISPLAYDAY        = 1;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// If the database does not open and encryption is enabled, the view is built first so the
		// password prompt has a screen behind it. Without encryption the failure is treated as
		// missing storage: the activity finishes and shows a toast. Either way it returns before
		// the tablet and category setup below.
		if(App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
		{
            if( ClSqlDatabase.useEncryption(getContext()) == true )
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
	        return;
		}

        // The embedded screens take this activity's theme id so the right pane matches the list's
        // theme.
        if(isTabletMode())
        {
            m_cTaskViewActivity = new TaskViewActivity(); 
            m_cTaskEditActivity = new TaskActivity();
            m_cEventViewActivity = new EventViewActivity();
            m_cEventEditActivity = new EventActivity();
            
            m_cTaskViewActivity.m_iThemeID = m_iThemeID;
            m_cTaskEditActivity.m_iThemeID = m_iThemeID;
            m_cEventViewActivity.m_iThemeID = m_iThemeID;
            m_cEventEditActivity.m_iThemeID = m_iThemeID;
        }
        
        // Setup the context menu
        m_iContextMenuID = R.menu.base_list;
        
        // Category data is set up before initializeView builds the adapter whose binder looks up
        // category colours.
        initializeCategoryInfoArray(false, true);
        initializeView();
	}
	
	@Override
	protected void initializeView()
	{
        super.initializeView();
        setContentView(R.layout.base_expandable_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, Gravity.TOP | Gravity.LEFT);
 
        // The right-hand pane exists only in tablet mode. Hiding it on phones leaves the whole
        // width to the list.
        if(isTabletMode())
            findViewById(R.id.LinearLayoutRight).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        setupListItemContextMenu();
        
        getListView().setFastScrollEnabled(true);

        // Register the left pane for the context menu
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        setupCursorAndListView();
	}

    /**
     * When not forced and a cursor exists, it is requeried in place, which repeats its original
     * selection. Otherwise the old cursor is closed and a fresh group cursor is handed to the
     * adapter. On any exception the current cursor is unmanaged and the group cursor is rebuilt
     * anyway, so the list is not left on a broken cursor.
     */
    @Override
    protected void refreshList(boolean bForceRebuild)
    {
        SimpleCursorTreeAdapter cursorAdapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
        Cursor cursor;
        
        try
        {
            cursor = getCursor();
            if(bForceRebuild == false && cursor != null)
            {
                cursor.requery();
            }
            else
            {
                if(cursor != null)
                {
                    cursor.close();
                }
                
                cursor = buildGroupCursor();
                if(cursor != null)
                {
                    cursorAdapter.changeCursor(cursor);
                }
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "refreshList()", ex);
            
            cursor = getCursor();
            if(cursor != null)
            {
                stopManagingCursor(cursor);
            }
            
            cursor = buildGroupCursor();
            if(cursor != null)
            {
                cursorAdapter.changeCursor(cursor);
            }
        }
    }


    
    @Override
	protected int getViewLayoutId()
	{
		// In m_iTabletRecordType, 3 means task and 2 means event. Any other value returns -1,
		// meaning no layout.
		if(m_iTabletRecordType == 3)
			return R.layout.task_view;
		else if(m_iTabletRecordType == 2)
			return R.layout.event_view;
		else
			return -1;
	}
	
	@Override
	protected BaseViewActivity getViewActivity()
	{
        // For a type other than 2 or 3, the previously selected view screen is kept and returned
        // unchanged.
        if(m_iTabletRecordType == 2)
            m_cViewActivity = m_cEventViewActivity;
        else if(m_iTabletRecordType == 3)
            m_cViewActivity = m_cTaskViewActivity;
		
		return m_cViewActivity;
	}
	
	@Override
	protected BaseEditActivity getEditActivity()
	{
	    if(m_iTabletRecordType == 2)
            m_cEditActivity = m_cEventEditActivity;
        else if(m_iTabletRecordType == 3)
            m_cEditActivity = m_cTaskEditActivity;
		
		return m_cEditActivity;
	}

    @Override
    protected int getEditLayoutId()
    {
        if(m_iTabletRecordType == 3)
            return R.layout.task;
        else if(m_iTabletRecordType == 2)
            return R.layout.event;
        else
            return -1;
    }
    
    @TargetApi(5)
	protected void setupCursorAndListView()
	{
        try
        {
            Cursor cursor = null;
            // If App.DB is null, the adapter is still created with a null cursor, so the list
            // exists but shows nothing.
            if(App.DB != null) // Note it's possible the database path is empty or not valid
            {
                cursor = buildGroupCursor();
                
                // In tablet mode with no right-pane screen yet, the record in m_lViewRecordId is
                // shown there on first setup.
                if(isTabletMode() && m_cTabletActivity == null)
                    showTabletViewRecord(m_lViewRecordId);
            }
            
            // Group rows map displayDay to the header text. Child rows map five alarm columns to
            // the row's text views and category line, and the binder below overrides how each one
            // is shown.
            SimpleCursorTreeAdapter adapter = new AlarmAppTreeAdapter(
                getContext(),
                cursor,                                         // cursor
                R.layout.groupby_header,                        // collapsed group layout
                R.layout.groupby_header,                        // expanded group layout
                new String[] { "displayDay" },                  // From
                new int[] { R.id.textViewHeader },              // To
                R.layout.alarmapp_row, 
                R.layout.alarmapp_row, 
                new String[] {"name", "alarmTime", "recordType", "multiCategory", "location"}, 
                new int[] {R.id.textViewName, R.id.textViewAlarmTime, R.id.textViewRecordType, R.id.CategoryLineViewCategory, R.id.textViewLocation}
            );     
                        
            m_cViewBinder = new AlarmViewBinder();
            adapter.setViewBinder(m_cViewBinder);
            adapter.setFilterQueryProvider(this);
            setListAdapter(adapter);
            // Removing the group indicator and expanding every group makes the list read as a
            // flat, day-headed list.
            getExpandableListView().setGroupIndicator(null);
            expandAllGroups();
            
            // Setup simple swipe detection
            setupRightLeftSwipeListener();
    
            // Support keyboard input while the list is active
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "setupCursorAndListView()", ex);
        }
	}
	
	/**
	 * Builds the group cursor with one row per distinct display day.
	 * 
	 * @return
	 */
	protected Cursor buildGroupCursor()
	{
        // Rows with status 2 are always excluded. With m_bHidePrivate set, the selection becomes
        // "status!=? AND private=?" with arguments {"2","0"}.
        String sSelection         = "status!=?";
        ArrayList<String> aSelectionArgs = new ArrayList<String>();
        aSelectionArgs.add(Integer.toString(2));
        
        if(m_bHidePrivate)
        {
            sSelection = sSelection + " AND private=?";
            aSelectionArgs.add("0");
        }
		
        String[] selectionArgs = aSelectionArgs.toArray(new String[aSelectionArgs.size()]);
        
        // The DISTINCT column lists each display day once, sorted by day.
        Cursor tempCursor = App.AlarmDB.getAlarms(
            new String[] {"DISTINCT displayDay"},
			sSelection,
			selectionArgs,
			"displayDay"
		);

        // Now copy the tempCursor to a MatrixCursor
        long nID = 1; // Row ids start at 1
        // The copy adds an _id column, which the cursor adapter needs, numbering rows from 1. For
        // days D1 and D2 the rows are (1, D1) and (2, D2). The two-column shape is also what
        // setViewValue uses to tell group rows apart. tempCursor is closed once copied.
        MatrixCursor newCursor = new MatrixCursor(new String[] {"_id", "displayDay"}, tempCursor.getCount());
        boolean bMoreRecords = tempCursor.moveToFirst();
        while(bMoreRecords)
        {
            newCursor.addRow(new Object[]{nID++, tempCursor.getString(0)});
            bMoreRecords = tempCursor.moveToNext();
        }
        tempCursor.close();
        
        return newCursor;
	}
	
    /**
     * Returns one group's children: the same status and private filter as the groups plus
     * displayDay equal to lDisplayDay, ordered by alarmTime. For example, with private hidden and
     * day 1000 the arguments are {"2","1000","0"}.
     */
    protected Cursor buildCursor(long lDisplayDay)
    {
        String sSelection         = "status!=? AND displayDay=?" + (m_bHidePrivate ? " AND private=?" : "");  
        String[] selectionArgs = m_bHidePrivate
            ? new String[] {Integer.toString(2), Long.toString(lDisplayDay), "0"}
            : new String[] {Integer.toString(2), Long.toString(lDisplayDay)};
        
        Cursor cursor = App.AlarmDB.getAlarms(
            AlarmDatabase.AlarmEntry.FIELDS_ALL,
            sSelection,
            selectionArgs,
            "alarmTime"
        );
        
        return cursor;
    }
    
	
    @Override
    protected boolean onView(int iPos, long lId)
    {
        boolean bResult = super.onView(iPos, lId);
        
        if(bResult == true)
        {
            if(isTabletMode())
            {
                // getCursor holds the day groups, so in the expandable list it is replaced by the
                // child cursor of the tapped group. iPos is then the position within that group.
                Cursor cursor = getCursor();
                if(isExpandableListView())
                    cursor = ((SimpleCursorTreeAdapter)getExpandableListAdapter()).getChild(m_iGroupPos, iPos);
                
                long lRecordId = 0;
                // The code relies on the FIELDS_ALL column order: index 1 is the record type, and
                // the record id is at index 7 for events and at index 6 otherwise. If the move
                // fails, the id stays 0 and m_iTabletRecordType keeps its previous value.
                if(cursor.moveToPosition(iPos) == true)
                {
                    m_iTabletRecordType = cursor.getInt(1);
                    if(m_iTabletRecordType == 2)
                        lRecordId = cursor.getLong(7);
                    else
                        lRecordId = cursor.getLong(6);
                }
                
                showTabletViewRecord(lRecordId);
            }
            else
            {
                Cursor cursor = getCursor();
                if(isExpandableListView())
                    cursor = ((SimpleCursorTreeAdapter)getExpandableListAdapter()).getChild(m_iGroupPos, iPos);
                
                long lRecordId = 0;
                // Defaults to an event if the cursor cannot move. A record type other than 2 or 3
                // launches nothing.
                int iRecordType = 2;
                if(cursor.moveToPosition(iPos) == true)
                {
                	iRecordType = cursor.getInt(1);
                    if(iRecordType == 2)
                        lRecordId = cursor.getLong(7);
                    else
                        lRecordId = cursor.getLong(6);
                }
    
                if(iRecordType == 2)
                {
                    Uri cUri = ContentUris.withAppendedId(Events.CONTENT_URI, lRecordId);
                    Intent cIntent = new Intent(getContext(), EventViewActivity.class);
                    cIntent.setData(cUri);
                    cIntent.setAction(Intent.ACTION_VIEW);
                    
                    // Both record types use request code 588200, so any result handler sees events
                    // and tasks under the same code.
                    startActivityForResult(cIntent, 588200);
                }
                else if(iRecordType == 3)
                {
                    Uri cUri = ContentUris.withAppendedId(Tasks.CONTENT_URI, lRecordId);
                    Intent cIntent = new Intent(getContext(), TaskViewActivity.class);
                    cIntent.setData(cUri);            
                    cIntent.setAction(Intent.ACTION_VIEW);    
                    
                    startActivityForResult(cIntent, 588200);
                }
            }
        }
        
        return bResult;
    }
    
	@Override
	protected boolean onEdit(int iPos, long lId, Bundle cArguments)
	{		
        boolean bResult = super.onEdit(iPos, lId, cArguments);
        
        // Show the edited record on the right side
        if(bResult == true && isTabletMode())
            showTabletEditRecord(m_lViewRecordId);
        
		return bResult;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-expands every group on each resume so days always appear open when the activity
		// returns to the foreground.
		expandAllGroups(); 
	}
	
    @Override
    protected String getContextMenuSelectionName()
    {
        Cursor cursor = getCursor();
        String sResult = "";
        // Returns the name at column 2 of the row at m_iContextRecordPosition, or "" when there is
        // no row. When masking is on, a row whose private flag at column 11 is 1 is named "*****"
        // instead.
        if(m_iContextRecordPosition >= 0 && cursor != null)
        {
            if(cursor.moveToPosition(m_iContextRecordPosition) == true)
            {
                sResult = cursor.getString(2);
                
                if(m_bMaskPrivate == true && cursor.getInt(11) == 1)
                    sResult = "*****";
            }
        }

        return sResult;
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        super.adjustContextMenu(menu, contextMenuInfo);
        
        // Add, search and change-theme are hidden because this list does not support them. Each
        // item is checked for null since the menu may not contain it.
        MenuItem menuItemAdd = menu.findItem(R.id.add);
        if(menuItemAdd != null) menuItemAdd.setVisible(false);

        MenuItem menuItemSearch = menu.findItem(R.id.search);
        if(menuItemSearch != null) menuItemSearch.setVisible(false);
        
        MenuItem menuItemChangeTheme = menu.findItem(R.id.item_menu_changetheme);
        if(menuItemChangeTheme != null) menuItemChangeTheme.setVisible(false);
    }
    
    @Override
    protected void onOptions()
    {
        super.onOptions();
        // With alternate context items, the options screen is started directly. Otherwise the
        // context menu registered on the left pane is opened.
        if(m_arrayAlternateContextItems != null)
        {
            startActivity(new Intent(getContext(), AlarmOptionsActivity.class));
        }
        else
        {
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
        }
    }

    
    @Override
    protected void onShowPrivate()
    {
        // A forced rebuild is needed because the private filter is part of the selection, and a
        // requery would reuse the old arguments. The new cursor's groups start collapsed, so they
        // are expanded again.
        super.onShowPrivate();
        refreshList(true);
        expandAllGroups();
    }
    
    
    public static Intent getLaunchIntent(Context context)
    {
        Intent cIntent = new Intent(context, AlarmAppListActivity.class);
        return cIntent;
    }

    @Override
    public Cursor runQuery(CharSequence m_sUserConstraint)
    {
        // Filtering is not supported
        return null;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected class AlarmAppTreeAdapter extends SimpleCursorTreeAdapter
    {
        public AlarmAppTreeAdapter(Context context, Cursor cursor, int groupLayout, int expandedGroupLayout, String[] groupFrom, int[] groupTo, int childLayout, int lastChildLayout, String[] childFrom, int[] childTo)
        {
            super(context, cursor, groupLayout, expandedGroupLayout, groupFrom, groupTo, childLayout, lastChildLayout, childFrom, childTo);
        } 
        
        /**
         * Reads the day from group column 1 and queries that day's alarms. The adapter calls this
         * for each group it needs children for.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor)
        {
            long lGroupId = groupCursor.getLong(COL_GROUP_DISPLAYDAY);
            return buildCursor(lGroupId);
        }

        @Override
        public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
        {
            // Name and location get the normal text style, and alarm time and record type get the
            // small style. The second-line colour for the black or white theme is applied after
            // updateAllFonts so that later step does not override it.
            View result = super.newChildView(context, cursor, isLastChild, parent);
            
            int iColor = AlarmAppListActivity.this.getResources().getColor(R.color.list_second_line_themeblack);
            if(AlarmAppListActivity.this.m_iThemeID == R.style.CLTheme_White)
            {
                iColor = AlarmAppListActivity.this.getResources().getColor(R.color.list_second_line_themewhite);
            }
            
            TextView textView = (TextView)result.findViewById(R.id.textViewName);
            textView.setTextAppearance(AlarmAppListActivity.this.getContext(), AlarmAppListActivity.this.getStyle());

            textView = (TextView)result.findViewById(R.id.textViewLocation);
            textView.setTextAppearance(AlarmAppListActivity.this.getContext(), AlarmAppListActivity.this.getStyle());

            textView = (TextView)result.findViewById(R.id.textViewAlarmTime);
            textView.setTextAppearance(AlarmAppListActivity.this.getContext(), AlarmAppListActivity.this.getStyleSmall());
            
            textView = (TextView)result.findViewById(R.id.textViewRecordType);
            textView.setTextAppearance(AlarmAppListActivity.this.getContext(), AlarmAppListActivity.this.getStyleSmall());
            
            // Reapply fonts after setTextAppearance()
            BaseActivity.updateAllFonts((ViewGroup)result);
            
            textView = (TextView)result.findViewById(R.id.textViewAlarmTime);
            textView.setTextColor(iColor);
            
            textView = (TextView)result.findViewById(R.id.textViewRecordType);
            textView.setTextColor(iColor);
            
            // Size the CategoryLineView to the height of the text lines
            View layoutConstraint = result.findViewById(R.id.LinearLayoutLines);
            // Measuring with UNSPECIFIED specs gives the text block's natural height. That height
            // is set on the category line so the line spans the text. If the height is 0, the
            // layout parameters are left as they are.
            layoutConstraint.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int h = layoutConstraint.getMeasuredHeight();
            
            if (h > 0)
            {
            	View viewG = result.findViewById(R.id.CategoryLineViewCategory);
                ViewGroup.LayoutParams params=viewG.getLayoutParams();
                params.height=h;
            }
        
            return result;
        }
        
        @Override
        public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
        {
            View result = super.newGroupView(context, cursor, isExpanded, parent);
            // Only interfaces V4 and higher colour the header: the background uses the group-by
            // colour, and the text is black on a light background and white on a dark one.
            if(App.useInterfaceV4OrHigher(AlarmAppListActivity.this.getContext()))
            {
                result.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(App.Colors.ColorGroupByBackground);
                
                if(ColorSettings.isColorLight(App.Colors.ColorGroupByBackground)) 
                    ((TextView)result.findViewById(R.id.textViewHeader)).setTextColor(Color.BLACK);
                else
                    ((TextView)result.findViewById(R.id.textViewHeader)).setTextColor(Color.WHITE);
            }
            
            return result;
        }
    } // AlarmAppTreeAdapter
    
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @TargetApi(5)
	protected class AlarmViewBinder implements SimpleCursorTreeAdapter.ViewBinder 
	{
		/**
		 * These formatters and strings are resolved once when the binder is built, not per row.
		 * While m_bShowWeekNumber is false, group headers use the date format without the week
		 * number.
		 */
		protected ClxSimpleDateFormat m_dtTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		protected String m_sToday = getContext().getString(R.string.Today);
		protected String m_sTomorrow = getContext().getString(R.string.Tomorrow);
		protected boolean m_bShowWeekNumber = false;
		protected ClxSimpleDateFormat mEventLongFormatWithDayOfWeekWN = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeekWN(getContext(), (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY));
		protected ClxSimpleDateFormat mEventLongFormatWithDayOfWeek = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(getContext());

		public AlarmViewBinder()
		{
		}

        @Override
		public boolean setViewValue(final View view, final Cursor cursor, final int iColIndex) 
		{
			String sDisplay = null;
            
            int iColumnCount = cursor.getColumnCount();
        
            // Child column indices follow the FIELDS_ALL order used by buildCursor: record type 1,
            // name 2, alarm time 3, location 9, private flag 11 and categories 16.
            int iRecordTypeColIndex = 1;
            int iNameColIndex = 2;
            int iDateTimeColIndex = 3;
            int iLocationColIndex = 9;
            int iPrivateColIndex = 11;
            int iCategoryColIndex = 16;
            
			// Only group rows have exactly two columns. For these, only displayDay is bound here,
			// as "Today", "Tomorrow" or a long date with the day of the week. The _id column falls
			// through to the default binding.
			if(iColumnCount == 2) // This is the group by row 
			{
			    if(iColIndex == COL_GROUP_DISPLAYDAY)
			    {
    		        long lDate = cursor.getLong(iColIndex);
    		        if(App.isToday(lDate, false))
    		            sDisplay = m_sToday;
    		        else if(App.isTomorrow(lDate, false))
    		            sDisplay = m_sTomorrow;
    		        else if(m_bShowWeekNumber == true)
    		            sDisplay = mEventLongFormatWithDayOfWeekWN.format(lDate);
    		        else
    		            sDisplay = mEventLongFormatWithDayOfWeek.format(lDate);
                    
    		        ((TextView)view).setText(sDisplay);
                    
                    return true;
			    }
			}
			else if(iColIndex == iDateTimeColIndex)
			{
	            // Only the time of day is shown because the day already appears in the group
	            // header.
	            long lDateTime = cursor.getLong(iColIndex);
	            sDisplay = m_dtTimeFormat.format(lDateTime);
	            ((TextView)view).setText(sDisplay);

                return true;
			}
            else if(iColIndex == iRecordTypeColIndex)
            {
                sDisplay = null;
                // Type 2 shows the calendar label and type 3 shows the tasks label. Any other type
                // sets null text, leaving the field empty.
                int iRecordType = cursor.getInt(iColIndex);
                if(iRecordType == 2)
                    sDisplay = AlarmAppListActivity.this.getString(R.string.calendar);
                else if(iRecordType == 3)
                    sDisplay = AlarmAppListActivity.this.getString(R.string.Tasks);
                
                ((TextView)view).setText(sDisplay);

                return true;
            }
            else if(iColIndex == iCategoryColIndex)
            {
                CategoryLineView colorView = (CategoryLineView)view;
                
                // The category string is split into names and each name adds its colour to the
                // line. A row with no categories gets the colour that getCategoryColor returns for
                // "" so the line is never blank.
                String sCategories = cursor.getString(iColIndex);
                
                // Lets convert this into an array of string
                String[] asCategories = Categories.categoriesToArray(sCategories);
                colorView.clearColors();
                if(asCategories != null && asCategories.length > 0)
                {
                    for(String sCategory : asCategories)
                    {
                        colorView.addColor(getCategoryColor(sCategory)); // gets the color for this category
                    }
                }
                else
                {
                    colorView.addColor(getCategoryColor(""));
                }

                return true;
            }
            else if ((iColIndex == iNameColIndex || iColIndex == iLocationColIndex) && m_bMaskPrivate == true && cursor.getInt(iPrivateColIndex) == 1)
            {
                ((TextView)view).setText("*****");
                return true;
            }

            return false;
		}
	}
}
