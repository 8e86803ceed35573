package com.zaldanix.clusbsync.activities.alarms;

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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmAppListActivity extends BaseListActivity implements FilterQueryProvider
{
  public static final String TAG = "AlarmAppListActivity";

  public static final int COL_GROUP_ID = 0;
  public static final int COL_GROUP_DISPLAYDAY = 1;

  protected String m_sUserConstraint = null;
  protected AlarmViewBinder m_cViewBinder = null;

  protected TaskViewActivity m_cTaskViewActivity = null;
  protected TaskActivity m_cTaskEditActivity = null;
  protected EventViewActivity m_cEventViewActivity = null;
  protected EventActivity m_cEventEditActivity = null;

  /**
   * Called when the activity is first created. This function will initialize the
   * database and set up the view.
   * @param savedInstanceState If the activity is being re-initialized after previously 
   *        being shut down then this Bundle contains the data it most recently supplied 
   *        in onSaveInstanceState(Bundle). Note: Otherwise it is null.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    if (ClSqlDatabase.OpenDatabaseResult.Success == App.initialize(this))
    {
      // The view and edit activities are only created in tablet mode. In other modes, records open
      // through intents, so these fields stay null.
      if (isTabletMode())
      {
        // Create Activities needed for Tablet Mode
        m_cTaskViewActivity = new TaskViewActivity();
        m_cTaskEditActivity = new TaskActivity();
        m_cEventViewActivity = new EventViewActivity();
        m_cEventEditActivity = new EventActivity();
        
        // Transfer attributes of our Activity into the views so they match
        m_cTaskViewActivity.m_iThemeID = m_iThemeID;
        m_cTaskEditActivity.m_iThemeID = m_iThemeID;
        m_cEventViewActivity.m_iThemeID = m_iThemeID;
        m_cEventEditActivity.m_iThemeID = m_iThemeID;
      }
      
      m_iContextMenuID = R.menu.alarm_app_list;
  
      // Initialize the View controls
      initializeCategoryInfoArray(false, true);
      initializeView();
    }
    else if (ClSqlDatabase.useEncryption(getContext()))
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

  /**
   * Initialize our View. This function will also take care of other user interface setup
   * that relies on controls being in the view.
   */
  @Override
  protected void initializeView()
  {
    super.initializeView();
    setContentView(R.layout.base_expandable_list);
    TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, Gravity.TOP | Gravity.LEFT);

    // The right-hand panel is only used in tablet mode and is hidden otherwise.
    if (isTabletMode())
      findViewById(R.id.LinearLayoutRight).setVisibility(View.VISIBLE);
    else
      findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

    setupListItemContextMenu();
    getListView().setFastScrollEnabled(true);
    registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
    setupCursorAndListView();
  }

  /**
   * This is our internal data refresh function that will re-populate the list.
   * @param bForceRequery true means to rebuild the group cursor from the database.
   *          false means to simply re-query the current cursor.
   */
  @Override
  protected void refreshList(boolean bForceRequery)
  {
    SimpleCursorTreeAdapter a = (SimpleCursorTreeAdapter)getExpandableListAdapter();

    try {
      Log.d(TAG, "refreshList(" + bForceRequery + ")");
      Cursor c = getCursor();
      // Without a forced requery, the existing group cursor is re-run in place. Otherwise it is
      // closed and a new DISTINCT-day cursor is built, which picks up days that were added or
      // removed.
      if (!bForceRequery && c != null)
        c.requery();
      else {
        if (c != null)
          c.close();
        
        c = buildGroupCursor();
        if (c != null)
          a.changeCursor(c);
      }
    } catch (Exception e) {
      Log.e(TAG, "refreshList()", e);
      // After a failure, the old cursor is released from activity management instead of being
      // closed, and the group cursor is rebuilt from scratch.
      Cursor c = getCursor();
      if (c != null)
        stopManagingCursor(c);

      c = buildGroupCursor();
      if (c != null)
        a.changeCursor(c);
    }
    
    // Groups are expanded again after every refresh, so any day groups added by the rebuild start
    // out open too.
    expandAllGroups();
  }

  /**
   * This function will return the layout ResourceID for our view control. It will
   * use the type of record currently loaded to return the various view layouts.
   * @return The layout ResourceID for the view control.
   */
  @Override
  protected int getViewLayoutId()
  {
    // Type 3 is a task and type 2 is an event. Any other type returns -1.
    if (m_iTabletRecordType == 3)
      return R.layout.task_view;
    else if (m_iTabletRecordType == 2)
      return R.layout.event_view;
    
    return -1;
  }

  /**
   * This function will return our View Activity object that will be used in either tablet
   * or regular view mode.
   * @return The current BaseViewActivity object for the current selected record.
   */
  @Override
  protected BaseViewActivity getViewActivity()
  {
    // For any other record type, the previously chosen view activity is returned unchanged. The
    // same applies to getEditActivity.
    if (m_iTabletRecordType == 2)
      m_cViewActivity = m_cEventViewActivity;
    else if (m_iTabletRecordType == 3)
      m_cViewActivity = m_cTaskViewActivity;

    return m_cViewActivity;
  }
  
  /**
   * This function will return our Edit Activity object that will be used in either tablet
   * or regular view mode.
   * @return The current BaseEditActivity object for the current selected record.
   */
  @Override
  protected BaseEditActivity getEditActivity()
  {
    if (m_iTabletRecordType == 2)
      m_cEditActivity = m_cEventEditActivity;
    else if (m_iTabletRecordType == 3)
      m_cEditActivity = m_cTaskEditActivity;
    
    return m_cEditActivity;
  }
  
  /**
   * This function will return the layout ResourceID for our Edit control. It will
   * use the type of record currently loaded to return the various Edit layouts.
   * @return The layout ResourceID for the Edit control.
   */
  @Override
  protected int getEditLayoutId()
  {
    if (m_iTabletRecordType == 3)
      return R.layout.task;
    else if (m_iTabletRecordType == 2)
      return R.layout.event;
    
    return -1;
  }

  /**
   * Create our cursor for our main view control and then set the view control up.
   */
  protected void setupCursorAndListView()
  {
    try {
      Cursor c = null;
      // When App.DB is null, the adapter is built with a null cursor and stays empty until a later
      // refresh.
      if (App.DB != null)
      {
        // Create our cursor based on the database
        c = buildGroupCursor();
        
        if (isTabletMode())
        {
          // On first setup in tablet mode, the record in m_lViewRecordId is shown in the
          // right-hand panel.
          if (m_cTabletActivity == null)
            showTabletViewRecord(m_lViewRecordId);
        }
      }
        
      // Create a two level Expandable/Collapsible view by using a ListView of grouped items
      SimpleCursorTreeAdapter adapter = new AlarmAppTreeAdapter(
          this.getContext(), // Context
          c, // Cursor
          R.layout.groupby_header, // groupRowLayout
          R.layout.groupby_header, // expandedGroupLayout
          new String[] { "displayDay" }, // groupFrom
          new int[] { R.id.textViewHeader }, // groupTo
          R.layout.alarmapp_row, // Row layout
          R.layout.alarmapp_row, // Last Child
          new String[] { "name", "alarmTime", "recordType", "multiCategory", "location" }, // Child From
          new int[] { R.id.textViewName, R.id.textViewAlarmTime, R.id.textViewRecordType, R.id.CategoryLineViewCategory, R.id.textViewLocation } // Child To
          );

      // Use our view binder class
      adapter.setViewBinder(m_cViewBinder = new AlarmViewBinder());
      
      // This is used to implement query functionality for dropdowns etc.
      adapter.setFilterQueryProvider(this);
      
      setListAdapter(adapter);
      // The expand/collapse indicator is hidden because every group is kept expanded.
      getExpandableListView().setGroupIndicator(null);
      expandAllGroups();

      // This is in the base class but it has to come after the list adapter is set up
      setupRightLeftSwipeListener();

      setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    } catch (Exception e) {
      Log.e(TAG, "setupCursorAndListView()", e);
    }
  }

  /**
   * This function will look through all of the alarms and get all of the day values one
   * time. These values will represent the groups with multiple items for each day (but only
   * one group/section for the day).
   * @return The Cursor object which contains all of the data.
   */
  protected Cursor buildGroupCursor()
  {
    Cursor cServer = null;
    String sWhere = null;
    Log.d(TAG, "buildGroupCursor()");
    ArrayList<String> list = new ArrayList <String>();
    
    // Hide archive records
    list.add(Integer.toString(2));
    // Records with status 2 are left out. The same status filter is used in buildCursor, so every
    // group has children from the same set of records.
    sWhere = "status!=?";
    
    // Hide private records
    if (m_bHidePrivate)
    {
      sWhere += " AND private=?";
      list.add("0");
    }
    
    // Convert our where arguments List into an array of Strings
    String sWhereArgs[] = list.toArray(new String[list.size()]);

    // Run the query for the data with just the DISTINCT day for the groupings
    String sGroupByColumn = "displayDay";
    // DISTINCT on displayDay gives one row per day, sorted by displayDay, so each day appears as
    // exactly one group in date order.
    cServer = App.AlarmDB.getAlarms(
        new String[] {"DISTINCT " + sGroupByColumn},
        sWhere,
        sWhereArgs,
        "displayDay");
    
    // Update our cursor with the information from our original database cursor
    // We need to manually create a cursor and put the cursor's information into the new 
    // cursor as a SimpleCursorTreeAdapter will not work when using a single cursor. You 
    // have to use two different cursors (one for the groups and one for the children)
    MatrixCursor cGroup = new MatrixCursor(new String[]{"_id", sGroupByColumn}, cServer.getCount());
    long iID = 1;
    for (boolean bMove = cServer.moveToFirst(); bMove == true; bMove = cServer.moveToNext())
    {
      cGroup.addRow(new Object[] {iID, 
          cServer.getString(0)
          });

      // Prepare for this row to be used later
      iID++;
    }

    cServer.close();
    return cGroup;
  }

  /**
   * This function will build the Cursor that will be used for the children of the list.
   * It will query the alarms table for all alarms that are in the right day.
   * @param iGroupDay The day in the grouping (displayDay field within scheduled alarms).
   * @return the Cursor.
   */
  protected Cursor buildCursor(long iGroupDay)
  {
    Log.d(TAG, "buildCursor(" + iGroupDay + ")");

    // Build our where clause. We are trying to only get non-archived alarms for the given day
    String sWhere = "status!=? AND displayDay=?" + (m_bHidePrivate ? " AND private=?" : "");

    // Set up the arguments for the where clause
    String sWhereArgs[] = m_bHidePrivate
        ? new String[] { Integer.toString(2), Long.toString(iGroupDay), "0" }
        : new String[] { Integer.toString(2), Long.toString(iGroupDay) };
    
    // Run the query
    Cursor cReturn = App.AlarmDB.getAlarms(
        AlarmDatabase.AlarmEntry.FIELDS_ALL,
        sWhere,
        sWhereArgs,
        "alarmTime");

    if (cReturn != null)
    {
      Log.d(TAG, "buildCursor() returned " + cReturn.getCount() + " records");
    }
    else
    {
      Log.d(TAG, "buildCursor() failed");
    }
    
    return cReturn;
  }

  /**
   * This function is called when one of our alarm records is clicked on. This function
   * will show the view for the record the selected alarm belongs to.
   * @param iRowPos The row position in the main cursor that has been clicked on.
   * @param iID The ID of the record selected. This may not be the ID of the record if it
   *        was clicked on from the group/header since that will have an ID of 0. The 
   *        only reliable ID that we can get is the row pos and from there we can get 
   *        the ID.
   * @return The result of the base class handling.
   */
  @Override
  protected boolean onView(int iRowPos, long iID)
  {
    boolean bReturn = super.onView(iRowPos, iID);
    if (bReturn == true)
    {
      if (isTabletMode() == true)
      {
        Cursor c = getCursor();
        
        if (isExpandableListView())
        {
          // We look up the child to get the row so the row that is passed in is
          // actually from the child cursor. We need to find the row in the main cursor
          SimpleCursorTreeAdapter a = (SimpleCursorTreeAdapter)getExpandableListAdapter();
          // iRowPos is a position within the child cursor of m_iGroupPos, so the row must be read
          // from that group's cursor.
          c = a.getChild(m_iGroupPos, iRowPos);
        }

        // Get the information from the cursor and open up the view screen
        long iViewID = 0;
        if (c.moveToPosition(iRowPos))
        {
          // Column 1 is the record type. Events take their target ID from column 7 and tasks from
          // column 6, so the ID opened is the linked record's ID and not the alarm row's own _id.
          m_iTabletRecordType = c.getInt(1);
          if (m_iTabletRecordType == 2)
          {
            iViewID = c.getLong(7);
          }
          else
          {
            iViewID = c.getLong(6);
          }
        }
        
        showTabletViewRecord(iViewID);
      }
      else
      {
        Cursor c = getCursor();
        if (isExpandableListView())
        {
          // We look up the child to get the row so the row that is passed in is
          // actually from the child cursor. We need to find the row in the main cursor
          SimpleCursorTreeAdapter a = (SimpleCursorTreeAdapter)getExpandableListAdapter();
          c = a.getChild(m_iGroupPos, iRowPos);
        }

        // Get the information from the cursor and open up the view screen
        int iRecordType = 2;
        long iViewID = 0;
        if (c.moveToPosition(iRowPos))
        {
          iRecordType = c.getInt(1);
          
          if (iRecordType == 2)
          {
            iViewID = c.getLong(7);
          }
          else
          {
            iViewID = c.getLong(6);
          }
        }
        
        if (iRecordType == 2)
        {
          Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, iViewID);

          Intent intent = new Intent(this.getContext(), EventViewActivity.class);
          intent.setData(uri);
          intent.setAction(Intent.ACTION_VIEW);
          startActivityForResult(intent, ACTIVITY_VIEWRECORD);
        }
        else if (iRecordType == 3)
        {
          Uri uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, iViewID);
          Intent intent = new Intent(this.getContext(), TaskViewActivity.class);
          intent.setData(uri);
          intent.setAction(Intent.ACTION_VIEW);
          startActivityForResult(intent, ACTIVITY_VIEWRECORD);
        }
      }
    }
      
    return bReturn;
  }

  /**
   * This function will edit the record represented by the given ID value. If in
   * tablet mode then it will also show the edit panel for the current view record.
   * @param iRowPos The position of the selected row in the cursor.
   * @param iID The global unique ID for the record.
   * @param cSavedInstanceState This is a Bundle object that contains the save state
   *        of the activity. It may deliver values required for the save operation
   *        or may be null.
   * @return This function will return true if it successfully launched the edit screen.
   */
  @Override
  protected boolean onEdit(int iRowPos, long iID, Bundle cSavedInstanceState)
  {
    boolean bReturn = super.onEdit(iRowPos, iID, cSavedInstanceState);
    if (bReturn == true)
    {
      // In tablet mode, the edit panel opens for m_lViewRecordId, the record already on view,
      // rather than for iID.
      if (isTabletMode() == true)
        showTabletEditRecord(m_lViewRecordId);
    }
    return bReturn;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    expandAllGroups();
  }

  /**
   * This function will return the name of the last-known context menu selection. This is
   * used to show the name of the selected record when a context menu selection is made.
   */
  @Override
  protected String getContextMenuSelectionName()
  {
    String sReturn = "";
    Cursor c = getCursor();
    
    if (m_iContextRecordPosition >= 0 && c != null && c.moveToPosition(m_iContextRecordPosition) == true)
    {
      sReturn = c.getString(2);
      if (m_bMaskPrivate && c.getInt(11) == 1)
        sReturn = "*****";
    }

    return sReturn;
  }

  /**
   * This function is called before the onCreateContextMenu function calls 
   * the super function. It will allow subclasses to adjust items in the menu
   * before it is displayed.
   */
  @Override
  protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.adjustContextMenu(menu, menuInfo);
    
    MenuItem menuItem = menu.findItem(R.id.add);
    if (menuItem != null)
      menuItem.setVisible(false);
    
    menuItem = menu.findItem(R.id.search);
    if (menuItem != null)
      menuItem.setVisible(false);

    menuItem = menu.findItem(R.id.item_menu_changetheme);
    if (menuItem != null)
      menuItem.setVisible(false);

    // A null menuInfo means the menu was opened without a record, for example from onOptions.
    if (menuInfo == null)
    {
      // No record selected: show the dismiss all/today items
      menu.findItem(R.id.item_menu_dismiss_all).setVisible(true);
      menu.findItem(R.id.item_menu_dismiss_today).setVisible(true);
      menu.findItem(R.id.item_menu_dismiss).setVisible(false);
    }
    else
    {
      // Record selected: show the single dismiss item
      menu.findItem(R.id.item_menu_dismiss_all).setVisible(false);
      menu.findItem(R.id.item_menu_dismiss_today).setVisible(false);
      menu.findItem(R.id.item_menu_dismiss).setVisible(true);
    }
  }

  /**
   * This function is called when the user hits the default options key. This is the
   * Menu key in some cases.
   */
  @Override
  public void onOptions()
  {
    super.onOptions();
    // The options screen is only opened when alternate context items exist. Otherwise the list's
    // own context menu is shown.
    if (m_arrayAlternateContextItems != null)
    {
      Intent intent = new Intent(this.getContext(), AlarmOptionsActivity.class);
      startActivity(intent);
    }
    else
    {
      // Show the default context menu
      openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }
  }
  
  /**
   * This callback indicates that private records should be shown, so the list is rebuilt.
   */
  @Override
  protected void onShowPrivate()
  {
    super.onShowPrivate();
    refreshList(true);
    expandAllGroups();
  }
  
  /**
   * This function will return the Intent object that can be used to start this 
   * activity. If required, you can add extras to the Intent and send values to the
   * new activity you are starting.
   * @param cContext The context of the application that is starting.
   * @return The Intent object you can use to start the activity with.
   */
  public static Intent getLaunchIntent(Context cContext)
  {
    return new Intent(cContext, AlarmAppListActivity.class);
  }
  
  /**
   * This is the common callback for menu items being selected.
   * @param iMenuItemId The resource ID for the menu item selected.
   * @return true If this is a Menu ID known by this activity.
   */
  @Override
  public boolean onMenuItem(int iMenuItemId)
  {
    // Saved before the base class handles the item, so the dismiss branch acts on the context
    // record ID from before that call.
    long iOldContextRecordID = m_lContextRecordID;
    int iOldContextRecordPosition = m_iLastContextRecordPosition;

    boolean bReturn = super.onMenuItem(iMenuItemId);
    if (iMenuItemId == R.id.item_menu_dismiss_all)
    {
      onDismissAll();
      return true;
    }
    else if (iMenuItemId == R.id.item_menu_dismiss_today)
    {
      onDismissToday();
      return true;
    }
    else if (iMenuItemId == R.id.item_menu_dismiss)
    {
      // The alarm row's own ID (column 0) and type (column 1) decide which dismiss call runs.
      // Types other than 2 or 3 only refresh the list.
      Cursor cAlarm = App.AlarmDB.getAlarmByID(iOldContextRecordID);
      if (cAlarm != null)
      {
        if (cAlarm.moveToFirst())
        { 
          long iID = cAlarm.getLong(0);
          long iRecordType = cAlarm.getLong(1);
          if (iRecordType == 2)
            App.AlarmDB.dismissEvent(iID);
          else if (iRecordType == 3)
            App.AlarmDB.dismissTask(iID);
          
          refreshList();
        }
        cAlarm.close();
        // true is returned only when the alarm lookup gave a cursor. A null cursor falls through
        // to the base class result.
        return true;
      }
    }
    
    return bReturn;
  }
  
  /**
   * This function will dismiss all alarms currently scheduled.
   */
  private void onDismissAll()
  {
    Log.d(TAG, "onDismissAll()");
    // 0 is passed as the cutoff here, whereas onDismissToday passes the end of the current day.
    App.AlarmDB.dismissAll(0);
    refreshList();
  }

  /**
   * This function will dismiss all alarms that are scheduled by today or earlier.
   */
  private void onDismissToday()
  {
    Log.d(TAG, "onDismissToday()");

    // Set the time to 23:59:59.999
    Calendar cCal = Calendar.getInstance();
    cCal.set(Calendar.HOUR_OF_DAY, 23);
    cCal.set(Calendar.MINUTE, 59);
    cCal.set(Calendar.SECOND, 59);
    cCal.set(Calendar.MILLISECOND, 999);
    
    App.AlarmDB.dismissAll(cCal.getTimeInMillis());
    refreshList();
  }
  
  /**
   * This function is required to implement the FilterQueryProvider interface. No
   * filtering is done here so it always returns null.
   */
  @Override
  public Cursor runQuery(CharSequence constraint)
  {
    return null;
  }

  protected class AlarmViewBinder implements SimpleCursorTreeAdapter.ViewBinder
  {
    protected ClxSimpleDateFormat m_dtTimeFormat = null;
    protected String m_sToday = null;
    protected String m_sTomorrow = null;
    protected boolean m_bShowWeekNumber = false; // Show the week number within the year
    protected ClxSimpleDateFormat m_dtEventLongFormatWithDayOfWeekWN;
    protected ClxSimpleDateFormat m_dtEventLongFormatWithDayOfWeek;
    
    public AlarmViewBinder()
    {
      m_dtTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
      m_sToday = getContext().getString(R.string.Today);
      m_sTomorrow = getContext().getString(R.string.Tomorrow);
      m_bShowWeekNumber = false;
      // The first day of the week defaults to Sunday. It only affects the week-number date format.
      int iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
      m_dtEventLongFormatWithDayOfWeekWN = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeekWN(
          getContext(), iFirstDayOfWeek);
      m_dtEventLongFormatWithDayOfWeek = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(getContext());
    }
    
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
      String sName = null;
      long lTime = 0;
      int iType = 0;
      String sCategory = null;
      String []arrayCategoryNames = null;

      // Only the group cursor has exactly two columns (_id and displayDay). Child rows come from
      // FIELDS_ALL and are bound by their fixed column positions below.
      if (cursor.getColumnCount() == 2)
      {
        if (columnIndex == COL_GROUP_DISPLAYDAY)
        {
          lTime = cursor.getLong(columnIndex);
          
          if (App.isToday(lTime, false) == true)
            sName = m_sToday;
          else if (App.isTomorrow(lTime, false) == true)
            sName = m_sTomorrow;
          else if (m_bShowWeekNumber)
            sName = m_dtEventLongFormatWithDayOfWeekWN.format(lTime);
          else
            sName = m_dtEventLongFormatWithDayOfWeek.format(lTime);
          ((TextView)view).setText(sName);
          return true;
        }
      }
      else
      {
        // Child column positions used here are 1 for the record type, 2 and 9 for the masked
        // texts, 3 for the alarm time, 11 for the private flag and 16 for the categories.
        if (columnIndex == 3)
        {
          // Alarm time
          lTime = cursor.getLong(columnIndex);
          sName = m_dtTimeFormat.format(lTime);          
          ((TextView)view).setText(sName);
          return true;
        }
        else if (columnIndex == 1)
        {
          iType = cursor.getInt(columnIndex);
          // A type other than 2 or 3 leaves sName null, so the type label is set to null text.
          if (iType == 2)
            sName = getString(R.string.calendar);
          else if (iType == 3)
            sName = getString(R.string.Tasks);

          ((TextView)view).setText(sName);
          return true;
        }
        else if (columnIndex == 16)
        {
          CategoryLineView v = (CategoryLineView)view;

          // Get the category colors of the record and set the view
          sCategory = cursor.getString(columnIndex);
          
          // Show category colors if we have a category
          arrayCategoryNames = Categories.categoriesToArray(sCategory);
          v.clearColors();
          // With no categories, the line still shows one color: the color returned for an empty
          // category name.
          if (arrayCategoryNames != null && arrayCategoryNames.length > 0)
          {
            for (String sCatName : arrayCategoryNames)
            {
              v.addColor(getCategoryColor(sCatName));
            }
          }
          else
          {
            // Show the line for no category
            v.addColor(getCategoryColor(""));
          }
          
          return true;
        }
        else if (columnIndex == 2 || columnIndex == 9)
        {
          // See if we need to mask private records
          if (m_bMaskPrivate)
          {
            if (cursor.getInt(11) == 1)
            {
              ((TextView)view).setText("*****");
              return true;
            }
          }
        }
      }
      
      // Any column not handled above falls back to the adapter's default binding.
      return false;
    }
  }

  /**
   * We are using a SimpleCursorTreeAdapter object but we need to extend the class in
   * order to include our custom font types. So this is where it happens.
   */
  protected class AlarmAppTreeAdapter extends SimpleCursorTreeAdapter
  {
    public AlarmAppTreeAdapter (Context context, Cursor cursor,
        int groupLayout, int expandedGroupLayout, String[] groupFrom, int[] groupTo,
        int childLayout, int lastChildLayout, String[] childFrom, int[] childTo)
    {
      super(context, cursor, groupLayout, expandedGroupLayout, 
          groupFrom, groupTo, childLayout, lastChildLayout, 
          childFrom, childTo);
    }
    
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor)
    {
      // Given the group, we return a cursor for all the children within that group
      long id = groupCursor.getLong( 1);

      // Get the cursor of the alarms for that day
      return buildCursor(id);
    }
    
    /**
     * This is the function that is called when a new child view is being built. We will 
     * use this function to set the font and text colors for the view so that we can adhere
     * to the custom themes we have created.
     * @param context The application context this view has been created from.
     * @param cursor The database cursor which will be used to populate the view fields.
     * @param isLastChild Tells us if this is the last child in a group. This can be used 
     *        to align the view better or make other changes as this is probably using
     *        Last child view.
     * @param parent The parent view for this view.
     */
    @Override
    public View newChildView (Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
    {
      View cv = super.newChildView(context, cursor, isLastChild, parent);

      // Second line of text uses the theme's second line color
      int iSecondLineColor;
      // Only the white theme uses its own second-line color. Every other theme uses the black
      // theme's color.
      if (m_iThemeID == R.style.CLTheme_White)
        iSecondLineColor = getResources().getColor(R.color.list_second_line_themewhite);
      else
        iSecondLineColor = getResources().getColor(R.color.list_second_line_themeblack);

      // Now set up the font 
      TextView v = (TextView)cv.findViewById(R.id.textViewName);
      v.setTextAppearance(getContext(), getStyle());

      v = (TextView)cv.findViewById(R.id.textViewLocation);
      v.setTextAppearance(getContext(), getStyle());

      v = (TextView)cv.findViewById(R.id.textViewAlarmTime);
      v.setTextAppearance(getContext(), getStyleSmall());

      v = (TextView)cv.findViewById(R.id.textViewRecordType);
      v.setTextAppearance(getContext(), getStyleSmall());

      BaseActivity.updateAllFonts((ViewGroup)cv);
      
      // Now update the colors of selected views
      ((TextView)cv.findViewById(R.id.textViewAlarmTime)).setTextColor(iSecondLineColor);
      ((TextView)cv.findViewById(R.id.textViewRecordType)).setTextColor(iSecondLineColor);
      
      // Now we would like the category line height to match the height of the other items
      View vLines = cv.findViewById(R.id.LinearLayoutLines);
      // The lines layout is measured with no size limits on either axis to get its natural height.
      // The category line is then made that tall. A height of 0 leaves the layout height as it
      // was.
      vLines.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      int iHeight = vLines.getMeasuredHeight();
      if (iHeight > 0)
      {
        cv.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
      }
      
      return cv;
    }
    
    /**
     * This is the function that is called when a new group/header view is being built. 
     * We will use this function to set the font and text colors for the view so that we 
     * can adhere to the custom themes we have created.
     * @param context The application context this view has been created from.
     * @param cursor The database cursor which will be used to populate the view fields.
     * @param isExpanded Tells us if this group header view is expanded or contracted.
     * @param parent The parent view for this view.
     */
    @Override
    public View newGroupView (Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
    {
      View cv = super.newGroupView(context, cursor, isExpanded, parent);

      if (App.useInterfaceV4OrHigher(getContext()) == true)
      {
        // Set our custom colors for the header backgrounds and text
        int iBackgroundColor = App.Colors.ColorGroupByBackground;
        cv.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iBackgroundColor);

        // Header text is black on a light background and white on a dark one, so it keeps contrast
        // with the user's chosen group color.
        boolean bLightBackground = ColorSettings.isColorLight(iBackgroundColor);
        if (bLightBackground)
          ((TextView)cv.findViewById(R.id.textViewHeader)).setTextColor(Color.BLACK);
        else
          ((TextView)cv.findViewById(R.id.textViewHeader)).setTextColor(Color.WHITE);
      }
      
      return cv;
    }
  }
}
