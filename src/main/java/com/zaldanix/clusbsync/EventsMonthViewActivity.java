/*
 * Shows a month calendar of events, either as one grid that is redrawn in place or as a swipeable
 * pager that holds one page per month and keeps the neighbouring months loaded. The displayed
 * month lives in m_iYear and m_iMonth. Pickers, swipes, menu items, go-to-date and restored state
 * all set those two fields and then call onChangeDate, while a pager page change only updates them
 * and adds any missing neighbour pages. Loading takes two steps: startFillData asks the base
 * activity to build the internal event table for one month, and onBuildInternalTableCompleted
 * hands that month back to fillData, which marks the day cells and tells the grid adapter to
 * redraw. DayOfMonthAdapter draws each cell from its DayOfMonthInfo entry and, in tablet mode,
 * lists as many event titles as fit the computed row height.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Both EventMenuBar and TitleBar callbacks near the end of the class return false for every ID.
 * Whether the pager layout or the single-grid layout is used is decided by supportsClxViewPager,
 * which returns true in this class.
 */
public class EventsMonthViewActivity extends BaseActivity implements EventMenuHelper.EventMenuBar, TitleBarHelper.TitleBar
{	private static final String TAG = "EventsMonthViewActivity";
	/**
	 * Only set and used when the pager is off; in pager mode each EventMonthPage owns its own
	 * grid.
	 */
	private GridView m_cGridCalendar = null;
	private GridView m_cGridDaysOfWeek = null;
	private Button m_cButtonMonth = null;
	private Button m_cButtonYear = null;
	
	/**
	 * Created only when the pager is off; both touch overrides check it for null, so in pager mode
	 * touches go straight to the views.
	 */
	private GestureDetector m_gestureDetector = null;
	
	/**
	 * Together with m_iYear this names the month on screen, and both are written to and read back
	 * from the saved instance state.
	 */
	private int m_iMonth = 0; // 0-11
	private int m_iYear = 0;
	
	/**
	 * Set when a day cell's context menu opens, read by onAdd to preset the new event's date, and
	 * reset by onMenuItem after every menu action.
	 */
	protected int m_iContextMenuPos = -1; // The position associated with the context menu (-1 if no menu is showing)
	
	/**
	 * Static, so every instance shares it; onCreate overwrites it from the firstDayOfWeek
	 * preference, and the weekend column test in DayOfMonthAdapter depends on it.
	 */
	private static int m_iFirstDayOfWeek = Calendar.SUNDAY; // Pref to allow the user to override the start date
	
	/**
	 * Day-of-week headers, built once in onCreate and read by DayOfWeekAdapter on every draw.
	 */
	private DayOfWeekInfo[] m_cDaysOfWeek = null;
	/**
	 * The grid cells for the single-grid mode, rebuilt by onChangeDate each time the month
	 * changes; pager pages keep their own arrays.
	 */
	private DayOfMonthInfo[] m_cDaysOfMonth = null;
	/**
	 * Twelve entries indexed by month 0-11, so m_cMonthsOfYear[m_iMonth] gives the label for a
	 * month button.
	 */
	private MonthOfYearInfo[] m_cMonthsOfYear = null;
	/**
	 * Passed to DayOfMonthInfo.getAll as the number of week rows; the adapter later recovers it as
	 * cell count divided by 7.
	 */
	private int m_iWeeksPerMonth = 6;
	
	// New ViewPager Interface
	protected ArrayList<EventMonthPage> m_arrayMonthPages = new ArrayList<EventMonthPage>();
	
	/**
	 * Widget settings are captured here in onResume and compared in onPause, so a widget is
	 * refreshed only when the user changed its settings while this screen was open.
	 */
	protected ContentValues m_valuesWidgetSettingsTodayLarge = null;
	protected ContentValues m_valuesWidgetSettingsTodaySmall = null;
	protected ContentValues m_valuesWidgetSettingsTasksLarge = null;
	protected ContentValues m_valuesWidgetSettingsMonthView = null;
	/**
	 * Mirrors the calendarShowWeeklyRecurring preference: loaded in onResume, flipped by
	 * onShowWeeklyRecurrings, and read by fillData to decide whether weekly recurring rows are
	 * dropped.
	 */
	protected boolean m_bShowWeeklyRecurrings = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	super.onCreate(savedInstanceState);

		// Starts at the current moment, so without a date in the launch intent the current month
		// is shown.
		Calendar cCurrent = Calendar.getInstance();
		
		// Check the Intent parameters to see if we were launched with a date to display
        Intent intent = getIntent();
        // The launch URI carries an optional date as its last path segment in milliseconds.
        Uri uriData = intent.getData();
        
        // Allow the user to setup the first day of the week
        m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", 1);
        
        // Disable the action bar title, we will use our own
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Stays null when no URI is given or its segment is 0, and the current month is used
		// instead.
		Date dateToView = null;
        if(uriData != null)
        {	long lDate = Long.parseLong(uriData.getLastPathSegment());
			if(lDate != 0)
				dateToView = new Date(lDate);
        }//if(uriData != null)
        
		if(dateToView != null)
		{	// Load calendar with the passed in date
			// The day is moved to the 1st so that reading year and month below cannot be shifted
			// by the day of the given date.
			cCurrent.setTime(dateToView);
			cCurrent.set(Calendar.DAY_OF_MONTH, 1);
		}//if(dateToView != null)
		
		m_iYear = cCurrent.get(Calendar.YEAR);
		m_iMonth = cCurrent.get(Calendar.MONTH);
		
		// Tablet mode uses five week rows instead of six.
		if(isTabletMode())
			m_iWeeksPerMonth = 5;

		// Get an array of days of week
        m_cDaysOfWeek = DayOfWeekInfo.getAll(Calendar.SATURDAY, m_iFirstDayOfWeek, false, null);
        
        // Get an array of months
        m_cMonthsOfYear = MonthOfYearInfo.getAll();
        
        // Only the single-grid mode needs the shared cell array; in pager mode addMonthPage builds
        // one per page.
        if(supportsClxViewPager() == false)
        	m_cDaysOfMonth = DayOfMonthInfo.getAll(m_iYear, m_iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);

		if(supportsClxViewPager() == false)
		{	// Initialize our gesture detector so we can catch swipes
			// Left and right swipes step the month through onPreviousMonth and onNextMonth, which
			// wrap the year at the ends.
			m_gestureDetector = new GestureDetector(this, new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() 
			{
				@Override
				public void onPrevious()
				{
					onPreviousMonth();
				}//onPrevious()
				
				@Override
				public void onNext()
				{
					onNextMonth();
				}//onNext()
			}));//GenericGestureListener()
		}//if(supportsClxViewPager() == false)
        
        // Initialize our DB and other environment items
		if(App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
        {	if(ClSqlDatabase.useEncryption(getContext()))
 			{	// We must initialize the view for the password dialog to use our theme
 				// The view is built before the password prompt so that the dialog picks up the
 				// screen's theme.
 				initializeView();
 				verifyEncryptionPassword();
 			}//if(ClSqlDatabase.useEncryption(getContext())
 			else
 			{	finish();
 				
 				// Without encryption the screen is closed and a toast reports that storage is not
 				// available.
 				Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
 				DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
 			}//else from if(ClSqlDatabase.useEncryption(getContext()))
			// On any open failure the normal initializeView and context menu setup below are
			// skipped.
			return;
        }//if(App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
		
		initializeView();

		// Set after the view is built; the context menu listeners inflate this resource when a
		// cell is long-pressed.
		m_iContextMenuID = R.menu.event_month_context;
	}//onCreate()
	
	@Override
	protected void initializeView()
	{	super.initializeView();

		// Cached once because it is passed to the single-grid adapter below.
		boolean bTabletMode = isTabletMode();

		// The pager layout and the single-grid layout are different content views, so everything
		// found by ID below depends on this choice.
		if(supportsClxViewPager())
		{	setContentView(R.layout.event_month_view2);
			
			// setContentView replaces the old pager, so the page list is emptied to keep it in
			// step with the new, empty pager.
			m_arrayMonthPages.clear();
		}//if(supportsClxViewPager())
		else
			setContentView(R.layout.event_month_view);
		
		// Only the pager layout holds this view; outside the pager branch it is not used.
		ClxViewPager viewpager = (ClxViewPager)findViewById(R.id.viewpager);
		
		// Set the title && fill our Date Strings
		setTitle(R.string.calendar);
		
		if(supportsClxViewPager() == false)
		{	boolean bMonthViewCategoryColors = (App.getPrefLong(getContext(), "calendarMonthViewCategoryColors") == 0);
			
			// Both grids belong to the single-grid layout and are only looked up in that mode.
			m_cGridCalendar = (GridView)findViewById(R.id.GridViewCalendar);
			m_cGridDaysOfWeek = (GridView)findViewById(R.id.GridViewDaysOfWeek);

			m_cGridDaysOfWeek.setAdapter(new DayOfWeekAdapter(this));
			// The adapter is given the current m_cDaysOfMonth array and month; onChangeDate later
			// replaces the activity's array and asks the adapter to recalculate its height.
			m_cGridCalendar.setAdapter(new DayOfMonthAdapter(this, m_iThemeID, bTabletMode, m_cDaysOfMonth, m_iYear, m_iMonth, bMonthViewCategoryColors));
			
			// The two interface styles keep separate month and year buttons, and only the set
			// matching the style is shown and wired up.
			if(App.useInterfaceV4OrHigher(getContext()))
			{	findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayoutDate).setVisibility(View.GONE);
	
				m_cButtonMonth = (Button)findViewById(R.id.ButtonMonthNewInterface);
				m_cButtonYear = (Button)findViewById(R.id.ButtonYearNewInterface);
				// Button text is white on a dark header background and black on a light one.
				m_cButtonMonth.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);
				m_cButtonYear.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);
			}//if(App.useInterfaceV4OrHigher(getContext()))
			else
			{	findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.GONE);
				findViewById(R.id.LinearLayoutDate).setVisibility(View.VISIBLE);
	
				m_cButtonMonth = (Button)findViewById(R.id.ButtonMonth);
				m_cButtonYear = (Button)findViewById(R.id.ButtonYear);
			}//else from if(App.useInterfaceV4OrHigher(getContext()))
			// Button labels show the year as a number and the month as its localized full name.
			m_cButtonYear.setText(Integer.toString(m_iYear));
			m_cButtonMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
			
			// Tablets on SDK versions below 14 get the small default button background.
			if(isTabletMode())
			{	if(App.GetSdkVersion() < 14)
				{	m_cButtonYear.setBackgroundResource(android.R.drawable.btn_default_small);
					m_cButtonMonth.setBackgroundResource(android.R.drawable.btn_default_small);
				}//if(App.GetSdkVersion() < 14)
				
				// the month grid will be the only grid that expands
				m_cGridCalendar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			}//if(isTabletMode())
		}//if(supportsClxViewPager() == false)
		
		// The row height is recomputed only when the grid grows, so shrinking leaves the last
		// computed height in place.
		if(supportsClxViewPager() == false)
		{	((ClxGridView)m_cGridCalendar).setOnSizeChangedListener(new ClxGridView.OnSizeChangedListener()
			{	@Override
				public void onSizeChanged(int iWidth, int iHeight, int iOldWidth, int iOldHeight) 
				{	if(iHeight > iOldHeight)
					{	((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).setGridViewHeight(iHeight);
						// invalidateViews redraws every cell so each one picks up the new per-week
						// height.
						m_cGridCalendar.invalidateViews();
					}//if(iHeight > iOldHeight)
				}//onSizeChanged()
			});//setOnSizeChangedListener()
			
			// The month dialog lists the twelve MonthOfYearInfo entries and, unless canceled,
			// keeps the year and changes only the month.
			m_cButtonMonth.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View vClicked) 
				{	GenericOptionList dlg = new GenericOptionList(EventsMonthViewActivity.this, m_cMonthsOfYear, getDialogTheme());
					
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{	@Override
						public void onDismiss(DialogInterface vDlg) 
						{	GenericOptionList dlg = (GenericOptionList)vDlg;
							
							if(dlg.m_bCanceled == false)
							{	m_iMonth = ((MonthOfYearInfo)dlg.m_oResult).m_iMonth;
								
								onChangeDate();
							}//if(dlg.m_bCanceled == false)
						}//onDismiss()
					});//setOnDismissListener()
					dlg.show();
				}//onClick()
			});//setOnClickListener()
			
			// Offers the eleven years centered on the shown one; for year Y the list runs from Y-5
			// to Y+5.
			m_cButtonYear.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View vClicked) 
				{	Integer[] iRange = new Integer[11];
					
					for(int i = 0; i < iRange.length; i++)
						iRange[i] = m_iYear - 5 + i;
					
					GenericOptionList dlg = new GenericOptionList(EventsMonthViewActivity.this, iRange, getDialogTheme());
					
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{	@Override
						public void onDismiss(DialogInterface vDlg) 
						{	GenericOptionList dlg = (GenericOptionList)vDlg;
							
							if(dlg.m_bCanceled == false)
							{	m_iYear = ((Integer)dlg.m_oResult).intValue();
								
								onChangeDate();
							}//if(dlg.m_bCanceled == false)
						}//onDismiss()
					});//setOnDismissListener()
					dlg.show();
				}//onClick()
			});//setOnClickListener()

			// A tap on a cell opens the week view on that day and closes this screen.
			m_cGridCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{	@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{	Calendar cCurrent = Calendar.getInstance();
					long lTimeMilli;
					Intent intent;
					Uri uriData;
					
					// The cell's own year and month are used, so a tap on a leading or trailing
					// day of a neighbour month opens that month's date.
					cCurrent.set(m_cDaysOfMonth[position].m_iYear, m_cDaysOfMonth[position].m_iMonth, m_cDaysOfMonth[position].m_iDay, 0, 0, 0);
					cCurrent.set(Calendar.MILLISECOND, 0);

					lTimeMilli = cCurrent.getTime().getTime();
		   	
					// The date goes to the week view as a millisecond string appended to
					// Events.CONTENT_URI, the same format onCreate reads back.
					intent = new Intent(EventsMonthViewActivity.this, EventsWeekViewActivity.class);
					
					// if we're in the default day view, allow returning to month view via hardware back button
					intent.putExtra("DAYVIEW", true);
					
					// display the appointments page for this date
					uriData = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lTimeMilli));
					
					intent.setData(uriData);
					
					startActivity(intent);
					// Finishing here means going back from the week view does not return to this
					// instance.
					finish();
				}//onItemClick()
			});//setOnItemClickListener()
			
			// The context menu records which cell was pressed, lets the subclass chain adjust the
			// items, hands the menu to the alternate display, then empties the platform menu.
			m_cGridCalendar.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{	@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
				{	getMenuInflater().inflate(m_iContextMenuID, menu);
					
					AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
					
					// Read later by onAdd so an event added from this menu starts on the pressed
					// day.
					m_iContextMenuPos = adapterContextMenuInfo.position;
					
					adjustContextMenu(menu, adapterContextMenuInfo);
					
					// Change the menu if we are using the alternate style
					displayAlternateContextMenu(menu);
					
					menu.clear();
				}//onCreateContextMenu()
			});//setOnCreateContextMenuListener()
		}//if(supportsClxViewPager() == false)
		
		// Runs when the user settles on a page; indexes beyond the list are ignored.
		if(supportsClxViewPager())
		{	ClxViewPager.OnPageChangedListener listener = new ClxViewPager.OnPageChangedListener()
			{	@Override
				public void onPageChanged(int iPosition)
				{	if(iPosition >= m_arrayMonthPages.size())
						return;
				
					EventMonthPage monthPage = m_arrayMonthPages.get(iPosition);
					if(monthPage == null)
						return;
					
					// update our base month and year
					m_iYear = monthPage.m_iYear;
					// The fields now match the visible page, so menu actions and getAddDate use
					// this month.
					m_iMonth = monthPage.m_iMonth;

					Log.d(TAG, "onPageChanged(" + iPosition + ") Year: " + m_iYear + " Month: " + m_iMonth);
					
					// If we don't have the next and previous month, add them now
					if(getMonthPage(m_iYear, m_iMonth - 1) != null && getMonthPage(m_iYear, m_iMonth + 1) != null)
						return;
					
					// When a neighbour page is missing, the additions run 200 ms later instead of
					// inside the page-change callback.
					m_handler.postDelayed(new Runnable()
					{	@Override
						public void run()
						{	if(getMonthPage(m_iYear, m_iMonth - 1) == null)
								addMonthPage(m_iYear, m_iMonth - 1);
							if(getMonthPage(m_iYear, m_iMonth) == null)
								addMonthPage(m_iYear, m_iMonth);
							if(getMonthPage(m_iYear, m_iMonth + 1) == null)
								addMonthPage(m_iYear, m_iMonth + 1);
							
							// reselect the current page
							ClxViewPager viewpager = (ClxViewPager)findViewById(R.id.viewpager);
							// Inserting an earlier month shifts indexes, so the current month's
							// page is selected again at its new index.
							viewpager.selectPageView(getMonthPageIndex(m_iYear, m_iMonth), false);
						}//run()
					}, 200);//postDelayed
				}//onPageChanged()
			};//OnPageChangedListener
			// Only the pager layout gets this listener, since the variable is only used in pager
			// mode.
			viewpager.setOnPageChangedListener(listener);
		}//if(supportsClxViewPager())
		
        // Add in the EventsMenu
		EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 3, this);
		
		// add title bar
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);
		
		// Context menu setup comes after the menu bar and title bar are added to the layout.
		initContextMenu();
		
        // Both containers are registered so a long press on either one can open the activity's
        // context menu.
        registerForContextMenu(findViewById(R.id.LinearLayoutRelativeChildren));
        registerForContextMenu(findViewById(R.id.RelativeLayoutMain));
        
        // The visible month is added at once and its two neighbours one second later, which keeps
        // the first screen quick to show.
        if(supportsClxViewPager())
        {	addMonthPage(m_iYear, m_iMonth);

			// extra pages to add with a delay
			m_handler.postDelayed(new Runnable()
			{	@Override
				public void run()
				{	addMonthPage(m_iYear, m_iMonth - 1);
					// addMonthPage wraps month -1 and 12 into the adjacent year, so December and
					// January boundaries are handled there.
					addMonthPage(m_iYear, m_iMonth + 1);
				}//run()
			}, 1000);//postDelay
        }//if(supportsClxViewPager())
        
		// The category data must be in place before the filter button is built from the current
		// filter.
		initializeCategoryInfoArray();
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
	}//initializeView()
	
	/**
	 * When the base class does not use the event, it is offered to the swipe detector; in pager
	 * mode the detector is null and only the base result counts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{	boolean bUsed = super.onTouchEvent(e); // get gesture or animation events
		
		// Allow the gesture detector to detect a swipe event
		if(bUsed == false && m_gestureDetector != null)
			bUsed = m_gestureDetector.onTouchEvent(e);
		
		return bUsed;
	}//onTouchEvent()
	
	/**
	 * The detector sees every touch first, and children receive it only when the detector did not
	 * treat it as a swipe.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{	boolean bUsed = false;
		
	    // Pass touch events to the gesture detector.
	    if(m_gestureDetector != null)
	    	bUsed = m_gestureDetector.onTouchEvent(ev);
	    
	    // Pass along event to children if gesture detector didn't handle it
	    if(bUsed == false)
	    	return super.dispatchTouchEvent(ev);
	    
	    return bUsed;
	}//dispatchTouchEvent()
	
	/**
	 * Advances one month, wrapping from 11 to 0 and increasing the year, then redraws through
	 * onChangeDate.
	 */
	private void onNextMonth()
	{	m_iMonth++;

		// For example month 11 of year Y becomes month 0 of year Y+1.
		if(m_iMonth > 11)
		{	m_iMonth = 0;
			m_iYear++;
		}//if(m_iMonth > 11)
	
		onChangeDate();
	}//onNextMonth()
	
	/**
	 * Steps back one month, wrapping from 0 to 11 of the previous year, for example month 0 of Y
	 * becomes month 11 of Y-1.
	 */
	private void onPreviousMonth()
	{	m_iMonth--;
	
		if(m_iMonth < 0)
		{	m_iMonth = 11;
			m_iYear--;
		}//if(m_iMonth < 0)

		onChangeDate();
	}//onPreviousMonth()
	
	/**
	 * Applies the month in m_iYear and m_iMonth to whichever layout is in use.
	 */
	private void onChangeDate()
	{
		if(supportsClxViewPager())
		{	ClxViewPager viewpager = (ClxViewPager)findViewById(R.id.viewpager);
			// The page for the month is reused if it exists; otherwise it is built and inserted in
			// date order and its index returned.
			int iIndex = getMonthPageIndex(m_iYear, m_iMonth);
			if(iIndex < 0)
				iIndex = addMonthPage(m_iYear, m_iMonth);
			
			// The second argument is false on every selectPageView call here.
			viewpager.selectPageView(iIndex, false);
			
			// Only the selected month is refilled here; addMonthPage also posts its own fill for a
			// newly added page.
			startFillData(m_iYear, m_iMonth);
		}//if(supportsClxViewPager())
		else
		{	m_cButtonYear.setText(Integer.toString(m_iYear));
			m_cButtonMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
			// The cell array is rebuilt for the new month and the adapter is asked to redo its row
			// math before the reload.
			m_cDaysOfMonth = DayOfMonthInfo.getAll(m_iYear, m_iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);
			((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).recalculateHeight();
			
			startFillData();
		}//else from if(supportsClxViewPager())
	}//onChangeDate()
	
	/**
	 * In pager mode every loaded page is refilled, since a change such as a filter, a sync or a
	 * returned activity can affect any of them.
	 */
	private void startFillData()
	{
		if(supportsClxViewPager())
		{	for(EventMonthPage monthPage : m_arrayMonthPages)
				startFillData(monthPage.m_iYear, monthPage.m_iMonth);
		}//if(supportsClxViewPager())
		else
			startFillData(m_iYear, m_iMonth);
	}//startFillData
	
	/**
	 * Builds the internal table for one calendar month and tags the request with the year and
	 * month so the completion callback knows which grid to fill.
	 */
	private void startFillData(int iYear, int iMonth)
	{	Calendar cStart = Calendar.getInstance();
		
		// Start is local midnight on the 1st, with milliseconds cleared on the next line.
		cStart.set(iYear, iMonth, 1, 0, 0, 0);
		cStart.set(Calendar.MILLISECOND, 0);

		long lStartTime = cStart.getTime().getTime();
	
		// Move to the end of the last day of the month
		cStart.set(iYear, iMonth, cStart.getActualMaximum(Calendar.DATE), 23, 59, 59);
		
		long lEndTime = cStart.getTime().getTime();
		
		// The build runs in the base activity and its result comes back through
		// onBuildInternalTableCompleted, which calls fillData with this object's month.
		startBuildInternalTable(lStartTime, lEndTime, 0, 0, new EventMonthBuildObject(iYear, iMonth));
	}//startFillData()
	
	/**
	 * Refills one month's grid from the internal event table. The query spans every cell shown,
	 * including the leading and trailing days of the neighbouring months. For example, with 35
	 * cells it runs from local midnight of cell 0 to the day after cell 34. In pager mode a month
	 * that no longer has a page is skipped.
	 */
	private void fillData(int iYear, int iMonth)
	{	Calendar cCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar cLocal = Calendar.getInstance();
		// When the calendarShowEmoji preference is on, a row's emoji is put in front of its text.
		boolean bConvertedEmojiToText =  App.getPrefBool("calendarShowEmoji");   
		
		EventMonthPage monthPage = null;
		DayOfMonthInfo[] daysOfMonth = null;
		// A month whose page has been removed returns here without touching any grid.
		if(supportsClxViewPager())
		{	monthPage = getMonthPage(iYear, iMonth);
			if(monthPage == null)
				return;
			daysOfMonth = monthPage.m_cDaysOfMonth;
		}//if(supportsClxViewPager())
		else
			daysOfMonth = m_cDaysOfMonth;

		boolean bTabletMode = isTabletMode();
		cCalendar.set(daysOfMonth[0].m_iYear, daysOfMonth[0].m_iMonth, daysOfMonth[0].m_iDay, 0, 0, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);
		cLocal.set(daysOfMonth[0].m_iYear, daysOfMonth[0].m_iMonth, daysOfMonth[0].m_iDay, 0, 0, 0);
		cLocal.set(Calendar.MILLISECOND, 0);
		// The range starts at local midnight of the first cell, which can lie in the previous
		// month.
		long lRangeStartTime = cLocal.getTimeInMillis();

		cCalendar.set(daysOfMonth[daysOfMonth.length - 1].m_iYear, daysOfMonth[daysOfMonth.length - 1].m_iMonth, daysOfMonth[daysOfMonth.length - 1].m_iDay, 0, 0, 0);
		cCalendar.add(Calendar.DATE, 1); // move to the next day (get past the ending)
		cLocal.set(daysOfMonth[daysOfMonth.length - 1].m_iYear, daysOfMonth[daysOfMonth.length - 1].m_iMonth, daysOfMonth[daysOfMonth.length - 1].m_iDay, 0, 0, 0);
		cLocal.add(Calendar.DATE, 1); // move to the next day (get past the ending)
		// The range ends at local midnight after the last cell, so events on the trailing days of
		// the next month are included.
		long lRangeEndTime = cLocal.getTimeInMillis();

		// Clear the date from our list
		for(int i = 0; i < daysOfMonth.length; i++)
		{	daysOfMonth[i].m_listObjects.clear();
		}//for(int i = 0; i < daysOfMonth.length; i++)
		
		// Private rows are requested unless the activity is hiding them; completed rows follow
		// calendarShowCompleted and all-day rows follow monthViewShowAllday being 1.
		boolean bShowPrivate = m_bHidePrivate == false;
		long lShowCompleted = App.getPrefLong("calendarShowCompleted");
		boolean bShowAllday = App.getPrefLong("monthViewShowAllday") == 1;

		Cursor cur = null;
		// With no open database the cursor stays null, nothing is marked, and only the adapter
		// refresh at the end runs.
		if(App.DB != null)
			cur = App.DB.getInternalEvents(InternalEvents.INTERNALEVENTS_FIELDS_JOINED, getCategoryFilter(), lRangeStartTime, lRangeEndTime, bShowPrivate, lShowCompleted, false, bShowAllday);

		if(cur != null)
		{	boolean bMore = cur.moveToFirst();
			// Holds the day-of-month of the current row, compared with iLastDay to spot
			// consecutive rows on the same day.
			int iTime = 0;
			int iLastDay = 0;
		
			while(bMore)
			{	long lStartTime = cur.getLong(2);
				int iColor = cur.getInt(8);
				String sText = cur.getString(12);
				boolean bAllday = cur.getInt(6) == 1;
				long lEventStartTime = cur.getLong(4);
				long lEventEndTime = cur.getLong(5);
				long lCompleted = cur.getLong(19);
				String sEmoji = cur.getString(11);
				String sRecurringPattern = cur.getString(15);
				
				// Append the emoji if we can
				if(sEmoji != null && sEmoji.length() > 0 && bConvertedEmojiToText)
					sText = sEmoji + sText;
				
				// If we are not showing weekly recurrings, check to see if this one is.
				if(m_bShowWeeklyRecurrings == false && sRecurringPattern != null && sRecurringPattern.length() > 0)
				{	RecurringHelper rec = new RecurringHelper(sRecurringPattern, 0);
					
					// Rows whose pattern parses to type 2 are dropped only while the weekly toggle
					// is off; rows without a pattern are always kept.
					if(rec.m_iRecurrenceType == 2)
					{	// This is a weekly recurring, skip it
						bMore = cur.moveToNext();
						continue;
					}//if(rec.m_iRecurrenceType == 2)
				}//if(m_bShowWeeklyRecurrings == false && sRecurringPattern != null && sRecurringPattern.length() > 0)
				
				// The row's start time is read in local time so its day, month and year match the
				// cells' local dates.
				cLocal.setTimeInMillis(lStartTime);
				
				iTime = cLocal.get(Calendar.DAY_OF_MONTH);
				
				int iEventMonth = cLocal.get(Calendar.MONTH);
				// A grid spans at most six weeks, so no two cells share day and month; that is why
				// the match below compares only those two.
				int iEventYear = cLocal.get(Calendar.YEAR);
				
				// If this iTime is the same as the last one, skip it (unless our view is big enough)
				if(iTime != iLastDay || bTabletMode)
				{	for(int i = 0; i < daysOfMonth.length; i++)
					{	if(iTime == daysOfMonth[i].m_iDay && iEventMonth == daysOfMonth[i].m_iMonth)
						{	if(iColor == 0)
								iColor = Color.rgb(255, 255, 255);
							
							// Replace the gray color with a green one
							if(iColor == Color.rgb(126, 126, 126))
								iColor = Color.rgb(125, 218, 175);
							
							// The cell is marked as having records; in tablet mode each matching
							// row overwrites the color, so the last row of that day sets the cell
							// marker.
							daysOfMonth[i].m_bHasRecord = true;
							daysOfMonth[i].m_iColor = iColor;
							
							// Only tablet mode keeps per-event details for drawing titles;
							// otherwise the cell just gets its marker.
							if(bTabletMode)
							{	EventInfo eventInfo = new EventInfo();
							
								eventInfo.m_sDescription = sText;
								eventInfo.m_lStartTime = lEventStartTime;
								eventInfo.m_lEndTime = lEventEndTime;
								eventInfo.m_bAllday = bAllday;
								eventInfo.m_iColor = iColor;
								// Column 16 is also read as the private flag by isPrivate, where a
								// value of 1 means private.
								eventInfo.m_bIsPrivate = cur.getInt(16) == 1;
								eventInfo.m_bIsComplete = (lCompleted == 1);
								
								daysOfMonth[i].m_listObjects.add(eventInfo);
								
								// The description is trimmed after the object is added; the list
								// holds the same object, so it sees the trimmed text.
								if(eventInfo.m_sDescription != null)
									eventInfo.m_sDescription = eventInfo.m_sDescription.trim();
							}//if(bTabletMode)
							
							// One cell per row: after a match the scan stops.
							break;
						}//if(iTime == daysOfMonth[i].m_iDay && iEventMonth == daysOfMonth[i].m_iMonth)

						// Stop once the list is past the event's day
						if(daysOfMonth[i].m_iYear == iEventYear && daysOfMonth[i].m_iMonth == iEventMonth && daysOfMonth[i].m_iDay > iTime)
							break;
						// Stop once the list is past the event's month
						else if(daysOfMonth[i].m_iYear == iEventYear && daysOfMonth[i].m_iMonth > iEventMonth || daysOfMonth[i].m_iYear > iEventYear)
							break;
					}//for(int i = 0; i < daysOfMonth.length)
				}//if(iTime != iLastDay || bTabletMode)
				
				// Moving on before updating iLastDay lets the skip test compare each row with the
				// day of the row before it.
				bMore = cur.moveToNext();

				// If we move to the next day, set our "cache" of "lastDay"
				if(iTime != iLastDay)
					iLastDay = iTime;
			}//while(bMore)
		
			// The cursor is closed before sorting, since the lists now hold their own EventInfo
			// objects.
			cur.close();

			// Move through each day in the month and sort them
			for(int i = 0; i < daysOfMonth.length; i++)
			{	Collections.sort(daysOfMonth[i].m_listObjects, new Comparator<Object>()
				{	@Override
					public int compare(Object o1, Object o2) 
					{	EventInfo eventInfo1 = (EventInfo)o1;
						
						// Each day's entries are sorted with EventInfo.compare: all-day first,
						// then by start time, then by description.
						return eventInfo1.compare(eventInfo1, (EventInfo)o2);
					}//compare()
				});//Collections.sort()
			}//for(int i = 0; i < daysOfMonth.length)
		}//if(cur != null)

		// The refresh reaches the grid whose cells were marked, the page grid in pager mode or the
		// single grid otherwise.
		if(supportsClxViewPager())
			((BaseAdapter)monthPage.m_cGridCalendar.getAdapter()).notifyDataSetChanged();
		else
			((BaseAdapter)m_cGridCalendar.getAdapter()).notifyDataSetChanged();
	}//fillData()
	
    /**
     * Results from the add-event screen (83851, sent by onAdd) and the options screen (588203,
     * sent by onOptions) both trigger a full refill.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{	case 83851:
				startFillData();
				break;
			case 588203:
				startFillData();
				break;
		}//switch(requestCode)
	}//onActivityResult()
    
	/**
	 * Gives the default date for new events: the current time when the current month is on screen,
	 * otherwise the middle day of the shown month at the current hour.
	 */
	@Override
	public long getAddDate()
	{	Calendar cAddDate = Calendar.getInstance(); // default to NOW
		
		// See if the calendar is pointed at a different month
		int iMonth = cAddDate.get(Calendar.MONTH);
		int iYear = cAddDate.get(Calendar.YEAR);
		
		// For a shown 31-day month the day becomes 15, for a 28-day month it becomes 14.
		if(iYear != m_iYear || iMonth != m_iMonth)
		{	// Set to the middle of the currently selected month with the current time
			cAddDate.set(Calendar.YEAR, m_iYear);
			cAddDate.set(Calendar.MONTH, m_iMonth);
			cAddDate.set(Calendar.DAY_OF_MONTH, cAddDate.getActualMaximum(Calendar.DAY_OF_MONTH) / 2);
		}//if(iYear != m_iYear || iMonth != m_iMonth)

		// The hour is kept from the current time while minutes, seconds and milliseconds are
		// cleared.
		cAddDate.set(Calendar.MINUTE, 0);
		cAddDate.set(Calendar.SECOND, 0);
		cAddDate.set(Calendar.MILLISECOND, 0);
		
		return cAddDate.getTimeInMillis();
	}//getAddDate()
	
	/**
	 * New events and event lookups both use the same date from getAddDate.
	 */
	@Override
	public long getEventDate()
	{	return getAddDate(); // same functionality
	}//getEventDate()
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {	super.onCreateOptionsMenu(menu);

        // The event view menu is added on top of whatever the base class inflated.
        getMenuInflater().inflate(R.menu.event_view_menu, menu);
        
        return true;
    }//onCreateOptionsMenu()
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {	super.onOptionsItemSelected(item);
    	
    	// The result of the base call is not used; the handled flag comes from onMenuItem.
    	return onMenuItem(item.getItemId());
    }//onOptionsItemSelected()
    
    /**
     * Runs the base handling first, then the items this screen owns; bResult stays as the base
     * result for items not listed here.
     */
    @Override
    protected boolean onMenuItem(int iItemID) 
    {	boolean bResult = super.onMenuItem(iItemID);
    	
    	switch(iItemID)
    	{	case(R.id.item_menu_gotodate):
    			onGoToDate();
    			break;
    		case(R.id.item_menu_today):
	    		// Today moves both fields to the current month and redraws through onChangeDate.
	    		Calendar cCurrent = Calendar.getInstance();
	    
	    		// Load the current month and year
	    		m_iYear = cCurrent.get(Calendar.YEAR);
	    		m_iMonth = cCurrent.get(Calendar.MONTH);
	    		
	    		onChangeDate();
	    		bResult = true;
	    		break;
    		case (R.id.item_menu_map_nearby):
    			onMapNearby();
    			bResult = true;
    			break;
    		case (R.id.item_menu_show_completed):
    			onShowCompleted();
    			break;
    		case (R.id.item_menu_categories):
    			// Opens a dialog by the ID 5889008 through the activity's managed dialogs.
    			showDialog(5889008);
    			bResult = true;
    			break;
    		case (R.id.item_menu_show_weekly_recurrings):
    			onShowWeeklyRecurrings();
    			bResult = true;
    			break;
    	}//switch(iItemID)
    	
    	// No menu items are currently selected
    	m_iContextMenuPos = -1;
    	
    	// m_iContextMenuPos is reset just above for any item, so a later add without a context
    	// menu falls back to getAddDate.
    	return bResult;
    }//onMenuItem()
    
    /**
     * Starts the event editor for a new event; its result returns with request 83851, which
     * refills the calendar.
     */
    @Override
    protected void onAdd()
    {	super.onAdd();

		Intent intent = new Intent(this, EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		
		// Pass the date that was clicked on
		DayOfMonthInfo[] cDaysOfMonth = null;
		// In pager mode the cells come from the page of the shown month.
		if(supportsClxViewPager() == false)
			cDaysOfMonth = this.m_cDaysOfMonth;
		else
			cDaysOfMonth = this.getMonthPage(m_iYear, m_iMonth).m_cDaysOfMonth;
		
		// A pressed cell inside the array gives that day at local midnight; otherwise the default
		// from getAddDate is used.
		if(m_iContextMenuPos >= 0 && cDaysOfMonth != null && m_iContextMenuPos < cDaysOfMonth.length)
		{	Calendar calendar = Calendar.getInstance();
			calendar.set(cDaysOfMonth[m_iContextMenuPos].m_iYear, cDaysOfMonth[m_iContextMenuPos].m_iMonth, cDaysOfMonth[m_iContextMenuPos].m_iDay, 0, 0, 0);
			intent.putExtra("displayDay", calendar.getTimeInMillis());
		}//if(m_iContextMenuPos >= 0 && cDaysOfMonth != null && m_iContextMenuPos < cDaysOfMonth.length)
		else
			intent.putExtra("displayDay", getAddDate());
		
		// Check to see if we should set a category
		String sCategory = getFirstCategoryFilter();
		// The first category of the filter is offered only when it is a real category, not "*" or
		// "-", and no default calendar category is set.
		if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false)
		{	// See if the default category is something else
			String sDefault = App.getPrefStr("defaultCategoryCalendar", "");
			if(sDefault == null || sDefault.length() == 0)
				intent.putExtra("extraCategory", sCategory);
		}//if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false)
		
		startActivityForResult(intent, 83851);
    }//onAdd()
    
    /**
     * Opens the options screen when alternate context items exist, otherwise shows the context
     * menu on the main layout.
     */
    @Override
    protected void onOptions()
    {	super.onOptions();
    	
		//Open the Options Activity
    	if(m_arrayAlternateContextItems != null)
    		startActivityForResult(new Intent(this, EventsOptionsActivity.class), 588203);
    	else
    		openContextMenu(findViewById(R.id.RelativeLayoutMain));
    }//onOptions()

    /**
     * Records this screen as the last one, reloads the weekly recurring setting and takes widget
     * snapshots; with no database it returns before any of that.
     */
    @Override
	protected void onResume() 
    {	super.onResume();
    	
		if(App.DB == null)
			return;

		// The value 3 is stored under eventLastView alongside the class name under lastScreen.
		App.setPrefLong("eventLastView", 3);
		App.setPrefStr("lastScreen", EventsMonthViewActivity.class.getName()); // Save the last screen

        m_bShowWeeklyRecurrings = App.getPrefBool("calendarShowWeeklyRecurring");    

    	// A stored year of 1969 is replaced with the current year and month.
    	if(m_iYear == 1969)
		{	// Load the current month and year
			Calendar cCurrent = Calendar.getInstance();
			m_iYear = cCurrent.get(Calendar.YEAR);
			m_iMonth = cCurrent.get(Calendar.MONTH);
		}//if(m_iYear == 1969)
    	
		// Only the single-grid mode redraws here; pager pages load themselves when added.
		if(supportsClxViewPager() == false)
			onChangeDate();
        
        // These snapshots are the baseline onPause compares against, so they must be taken on
        // every resume.
        m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext()); 	
        m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsMonthView = WidgetMonthView.getWidgetSettings(getContext());
	}//onResume()

    /**
     * Receives the object passed to startBuildInternalTable and fills the month it names.
     */
    @Override
    protected void onBuildInternalTableCompleted(int iRequest, Object o)
    {	super.onBuildInternalTableCompleted(iRequest, o);
    	
    	EventMonthBuildObject monthBuildObject = (EventMonthBuildObject)o;
    	
		fillData(monthBuildObject.m_iYear, monthBuildObject.m_iMonth);
    }//onBuildInternalTableCompleted()
	
	/**
	 * Opens the date picker on the 1st of the shown month; a result of 0 is ignored.
	 */
	protected void onGoToDate()
	{	Calendar cDate = Calendar.getInstance();
	
		cDate.set(Calendar.DAY_OF_MONTH, 1);
		cDate.set(Calendar.MONTH, m_iMonth);
		cDate.set(Calendar.YEAR, m_iYear);

		showDatePickerDialog(cDate.getTimeInMillis(), new BaseActivity.DatePickerDialogCallback()
		{	@Override
			public void onResult(long lDateTime)
			{	if(lDateTime == 0)
					return;
				
				onGoToDate(lDateTime);
			}//onResult()
		});//showDatePickerDialog()
	}//onGoToDate()

	/**
	 * Only the year and month of the chosen time are kept, then the calendar moves there through
	 * onChangeDate.
	 */
	protected void onGoToDate(long lTime)
	{	Calendar cDate = Calendar.getInstance();
	
		cDate.setTimeInMillis(lTime);
		
		m_iYear = cDate.get(Calendar.YEAR);
		m_iMonth = cDate.get(Calendar.MONTH);
		
		onChangeDate();
	}//onGoToDate()

	/**
	 * The old size ID is read before the base call so the comparison sees the value that was in
	 * effect before this change.
	 */
	@Override
	protected void onChangeDisplaySize(int iID) 
	{	int iPrevID = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iID);
		
		// The new interface refreshes at once; the older one asks whether the size should also
		// apply to the event screens, and both answers refresh.
		if(iPrevID != iID)
		{	if(App.useInterfaceV4OrHigher(getContext()))
				onChangeDisplaySizeRefresh();
			else
			{	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.change_display_size_question);
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
				{	@Override
					public void onClick(DialogInterface dialog, int which) 
					{	onChangeDisplaySizeRefresh();
						
						// Save a custom display size for our main Event screen
						DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
						// A Yes answer stores the new size for the event view and event editor
						// screens too.
						DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
					}//onClick()
				});//setPositiveButton()
		    	builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
		    	{	@Override
		    		public void onClick(DialogInterface dialog, int which) 
		    		{	onChangeDisplaySizeRefresh();
		    		}//onClick()
		    	});//setNegativeButton()
		    	builder.show();				
			}//else from if(App.useInterfaceV4OrHigher(getContext()))
		}//if(iPrevID != iID)
		
		// Week rows are set again from tablet mode after any refresh started above.
		if(isTabletMode())
			m_iWeeksPerMonth = 5;
		else
			m_iWeeksPerMonth = 6;
	}//onChangeDisplaySize()
	
	/**
	 * Rebuilds the whole view, then in single-grid mode redraws with the tablet flag; in tablet
	 * mode every month is refilled.
	 */
	protected void onChangeDisplaySizeRefresh()
	{	boolean bTabletMode = isTabletMode();
		
		initializeView();

		if(supportsClxViewPager() == false)
		{	((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).notifyDataSetChanged();
			((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).setTabletMode(bTabletMode);
		}//if(supportsClxViewPager() == false)
		
		if(bTabletMode)
			startFillData();
	}//onChangeDisplaySizeRefresh()

	@Override
	protected void onShowPrivate()
	{	super.onShowPrivate();
		
		// Showing or hiding private items needs the query run again, so the full refresh path is
		// reused.
		onChangeDisplaySizeRefresh();
	}//onShowPrivate()
	
	/**
	 * Looks the event up in the internal table and reads column 16; a missing database, cursor or
	 * row counts as not private.
	 */
	@Override
	protected boolean isPrivate(long lID)
	{	Cursor cur = null;
	
		if(App.DB != null)
			cur = App.DB.getInternalEvent(lID, true);
		
		boolean bPrivate = false;
		
        if(cur != null)
        {	if(cur.moveToFirst())
        		bPrivate = cur.getInt(16) == 1;
        	
        	cur.close();
        }//if(cur != null)
        
        return bPrivate;
	}//isPrivate
	
	/**
	 * Shows the completed-item choices with the current preference preselected; iCurrentPos stays
	 * -1 when no option's ID matches.
	 */
	protected void onShowCompleted()
	{	ArrayList<GenericOptionList.GenericOption> arrayGenericOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
		long lShowCompleted = App.getPrefLong("calendarShowCompleted");
		
		int iCurrentPos = -1;
		int iPos = 0;
		for(GenericOptionList.GenericOption option : arrayGenericOptions)
		{	if(option.m_lID == lShowCompleted)
			{	iCurrentPos = iPos;
				break;
			}//if(option.m_lID == lShowCompleted)
			iPos++;
		}//for()
		
		// A single selection is expected; an empty or null result, or a null first entry, leaves
		// the preference unchanged.
		showGenericSelection(arrayGenericOptions, iCurrentPos, false, new BaseActivity.SelectionDlgCallback()
		{	@Override
			public void onResult(ArrayList<Object> arraySelections, boolean[] bValues, int iPosOffset)
			{	if(arraySelections == null || arraySelections.size() <= 0)
					return;
				
				GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
				if(option == null)
					return;
			
				// The chosen option ID is stored as the new calendarShowCompleted value and all
				// loaded months are reloaded.
				App.setPrefLong("calendarShowCompleted", option.m_lID);

				startFillData();
			}//onResult()
			
			@Override
			public void onCancel()
			{
			}//onCancel()
		});//showGenericSelection()
	}//onShowCompleted()
	
	/**
	 * Fills in the current completed-item setting as the selection text of that entry in the
	 * alternate menu list.
	 */
	@Override
	protected void adjustAlternateContextMenu()
	{	super.adjustAlternateContextMenu();
		
		// Show the current show completed setting
		for(int i = 0; i < m_arrayAlternateContextItems.size(); i++)
		{	GenericOptionList.GenericOption option = m_arrayAlternateContextItems.get(i);
			
			if(option.m_lID == R.id.item_menu_show_completed)
				option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
		}//for(int i = 0; i < m_arrayAlternateContextItems.size(); i++)
	}//adjustAlternateContextMenu()

	/**
	 * The show-completed item is checked only for plan plus users whose preference is 1, the
	 * default when unset.
	 */
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) 
	{	super.adjustContextMenu(menu, menuInfo);
		
		// Check show completed
        if(menu.findItem(R.id.item_menu_show_completed) != null && App.isPlanPlus(getContext()))
        {	if(App.getPrefLong("calendarShowCompleted", 1) == 1)
        		menu.findItem(R.id.item_menu_show_completed).setChecked(true);
        }//if(menu.findItem(R.id.item_menu_show_completed) != null && App.isPlanPlus(getContext()))
        
        // The weekly recurring item mirrors the current toggle.
        if(menu.findItem(R.id.item_menu_show_weekly_recurrings) != null)
        	menu.findItem(R.id.item_menu_show_weekly_recurrings).setChecked(m_bShowWeeklyRecurrings);
	}//adjustContextMenu()
	
	/**
	 * Builds a page for one month, wires its buttons, grid and week numbers, inserts it in date
	 * order and schedules its fill; returns the new index, or -1 if the month already has a page.
	 */
	protected int addMonthPage(int iYear, int iMonth)
	{	boolean bTabletMode = isTabletMode();
		ClxViewPager viewpager = (ClxViewPager)findViewById(R.id.viewpager);
		// The preference value 0 means event colors are drawn as backgrounds; any other value
		// colors the text instead.
		boolean bMonthViewCategoryColors = (App.getPrefLong(getContext(), "calendarMonthViewCategoryColors") == 0);

		// Only one step outside 0-11 is normalized, so -1 becomes December of the previous year
		// and 12 becomes January of the next.
		if(iMonth < 0)
		{	iYear--;
			iMonth = 11;
		}//if(iMonth < 0)
		else if(iMonth > 11)
		{	iYear++;
			iMonth = 0;
		}//else if(iMonth > 11)
		
		// If this is already added, ignore it
		if(getMonthPage(iYear, iMonth) != null)
		{	Log.d(TAG, "addMonthPage(" + iYear + ", " + iMonth + ") ignoring, year/month already present");
			return -1;
		}//if(getMonthPage(iYear, iMonth) != null)
		
		Log.d(TAG, "addMonthPage(" + iYear + ", " + iMonth + ")");
		final EventMonthPage page = new EventMonthPage(iYear, iMonth);
		
		// Each page owns its own cell array, which fillData and the click handlers read through
		// the page.
		page.m_cDaysOfMonth = DayOfMonthInfo.getAll(iYear, iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);
		// The page is inflated without a parent and attached to the pager only at the end.
		page.m_cLinearLayout = (LinearLayout)View.inflate(getContext(), R.layout.event_month_view_page, null);
		page.m_cGridCalendar = (ClxGridView)page.m_cLinearLayout.findViewById(R.id.GridViewCalendar);
		
		updateAllFonts(page.m_cLinearLayout);

		if(App.useInterfaceV4OrHigher(getContext()))
		{	page.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
			page.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
		}//if(App.useInterfaceV4OrHigher(getContext()))
		
		ClxGridView gridCalendar = page.m_cGridCalendar;
		
		GridView gridDays = (GridView)page.m_cLinearLayout.findViewById(R.id.GridViewDaysOfWeek);
		gridDays.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);
		// The same adapter class serves pages and the single grid, with color mode and month taken
		// from this page.
		DayOfMonthAdapter adapter = new DayOfMonthAdapter(getContext(), m_iThemeID, bTabletMode, page.m_cDaysOfMonth, page.m_iYear, page.m_iMonth, bMonthViewCategoryColors);
		
		gridDays.setAdapter(new DayOfWeekAdapter(getContext()));
		gridCalendar.setAdapter(adapter);
		
		Button buttonMonth = null;
		Button buttonYear = null;
		if(App.useInterfaceV4OrHigher(getContext()))
		{	page.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.VISIBLE);
			page.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setVisibility(View.GONE);

			// The bottom button bar is shown only in the new interface.
			page.m_cLinearLayout.findViewById(R.id.viewButtonBarBottom).setVisibility(View.VISIBLE);

			buttonMonth = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonMonthNewInterface);
			buttonYear = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonYearNewInterface);
			buttonMonth.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);
			buttonYear.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);
		}//if(App.useInterfaceV4OrHigher(getContext()))
		else
		{	page.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.GONE);
			page.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setVisibility(View.VISIBLE);

			buttonMonth = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonMonth);
			buttonYear = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonYear);
		}//else from if(App.useInterfaceV4OrHigher(getContext()))
		
		buttonYear.setText(Integer.toString(iYear));
		// Labels show this page's month, not the activity's current month.
		buttonMonth.setText(m_cMonthsOfYear[iMonth].m_sName);
		
		final ClxLinearLayout layoutWeekNumbers = (ClxLinearLayout)page.m_cLinearLayout.findViewById(R.id.LinearLayoutWeekNumbers);
		layoutWeekNumbers.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);
		// We need a temp view so we can line-up the text views in the layout with the day grid
		TextView textView = new TextView(getContext());
		// The hidden text view, styled like the day headers, is measured so the week number column
		// can be padded by exactly one header height.
		updateFont(textView);
		if(m_iDisplaySizeID == 3)
			textView.setTextAppearance(getContext(), R.style.TypeAThemeBold);
		else if(m_iDisplaySizeID == 1)
			textView.setTextAppearance(getContext(), R.style.BusinessThemeBold_Small);
		else
			textView.setTextAppearance(getContext(), R.style.DelightfulThemeBold_Small);

		textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// With UNSPECIFIED specs the measured height is the text's natural height, which becomes
		// the top padding so the first number starts level with the first week row.
		layoutWeekNumbers.setPadding(0, textView.getMeasuredHeight(), 0, 0);

		// A weekNumber preference of 0 hides the column; any other value shows it.
		long lShowWeekNumbers = App.getPrefLong("weekNumber", 0);
		if(lShowWeekNumbers == 0)
			layoutWeekNumbers.setVisibility(View.GONE);
		else
		{	layoutWeekNumbers.setVisibility(View.VISIBLE);
			float fGridSpacing = App.getDisplayMetrics(getContext()).density;
			page.m_cGridCalendar.setPadding(0, 0, 0, 0);
		}//else from if(lShowWeekNumbers == 0)

		// In tablet mode the month grid takes all remaining height.
		if(isTabletMode())
		{	// the month grid(s) will be the only grid that expands
			gridCalendar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

			if(App.GetSdkVersion() < 14)
			{	buttonYear.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.btn_default_small));
				buttonMonth.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.btn_default_small));
			}//if(App.GetSdkVersion() < 14)
		}//if(isTabletMode())
		
		// As in the single grid, only growth recomputes row height and entry count.
		gridCalendar.setOnSizeChangedListener(new ClxGridView.OnSizeChangedListener()
		{	@Override
			public void onSizeChanged(int iWidth, int iHeight, int iOldWidth, int iOldHeight) 
			{	Log.d(TAG, "onSizeChanged() height = " + iHeight);
				
				if(iHeight > iOldHeight)
				{							
					((DayOfMonthAdapter)page.m_cGridCalendar.getAdapter()).setGridViewHeight(iHeight);
					page.m_cGridCalendar.invalidateViews();
				}//if(iHeight > iOldHeight)
			}//onSizeChanged()
		});//setOnSizeChangedListener()
		
		gridCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{	@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{	if(m_bContextMenuVisible)
					return;
				
				// The tapped day is opened in the week view like the single-grid click, and this
				// screen closes.
				Calendar cCurrent = Calendar.getInstance();
				long lTimeMilli;
				Intent intent;
				Uri uriData;
				
				cCurrent.set(page.m_cDaysOfMonth[position].m_iYear, page.m_cDaysOfMonth[position].m_iMonth, page.m_cDaysOfMonth[position].m_iDay, 0, 0, 0);
				cCurrent.set(Calendar.MILLISECOND, 0);

				lTimeMilli = cCurrent.getTime().getTime();
	   	
				intent = new Intent(EventsMonthViewActivity.this, EventsWeekViewActivity.class);
				
				// if we're in the default day view, allow returning to month view via hardware back button
				intent.putExtra("DAYVIEW", true);
				
				// display the appointments page for this date
				uriData = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lTimeMilli));
				
				intent.setData(uriData);
				
				startActivity(intent);
				finish();
			}//onItemClick()
		});//setOnItemClickListener()
		
		// Records the pressed cell for onAdd and passes the menu to the alternate display, as the
		// single-grid listener does.
		gridCalendar.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{	@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{	getMenuInflater().inflate(m_iContextMenuID, menu);
				
				AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
				
				m_iContextMenuPos = adapterContextMenuInfo.position;
				
				adjustContextMenu(menu, adapterContextMenuInfo);
				
				// Change the menu if we are using the alternate style
				displayAlternateContextMenu(menu);
				
				menu.clear();
			}//onCreateContextMenu()
		});//setOnCreateContextMenuListener()
		
		buttonMonth.setOnClickListener(new View.OnClickListener()
		{	@Override
			public void onClick(View vClicked) 
			{	if(App.useInterfaceV4OrHigher(getContext()))
				{	MonthPickerDialog monthPickerDialog = new MonthPickerDialog(getContext());
					// The new-interface picker opens on the activity's current month and year, and
					// a confirmed result sets both.
					monthPickerDialog.setSelectedDate(m_iYear, m_iMonth);
					monthPickerDialog.setThemeID(m_iThemeID);
					monthPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{	@Override
						public void onDismiss(DialogInterface vDlg) 
						{	MonthPickerDialog monthPickerDialog = (MonthPickerDialog)vDlg;
							MonthPickerDialog.MonthPickerResult result = monthPickerDialog.getResult();
							if(result != null && result.Result)
							{	m_iMonth = result.Month;
								m_iYear = result.Year;
								
								onChangeDate();
							}//if(result != null && result.Result)
						}//onDismiss()
					});//setOnDismissListener()
					monthPickerDialog.show();
				}//if(App.useInterfaceV4OrHigher(getContext()))
				else
				{	GenericOptionList dlg = new GenericOptionList(EventsMonthViewActivity.this, m_cMonthsOfYear, getDialogTheme());
					
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{	@Override
						public void onDismiss(DialogInterface vDlg) 
						{	GenericOptionList dlg = (GenericOptionList)vDlg;
							
							if(dlg.m_bCanceled == false)
							{	m_iMonth = ((MonthOfYearInfo)dlg.m_oResult).m_iMonth;
								// The older dialog picks only a month, so the year is taken from
								// this page.
								m_iYear = page.m_iYear;
								
								onChangeDate();
							}//if(dlg.m_bCanceled == false)
						}//onDismiss()
					});//setOnDismissListener()
					dlg.show();
				}//else from if(App.useInterfaceV4OrHigher(getContext()))
			}//onClick()
		});//buttonMonth.setOnClickListener()
		
		buttonYear.setOnClickListener(new View.OnClickListener()
		{	@Override
			public void onClick(View vClicked) 
			{	if(App.useInterfaceV4OrHigher(getContext()))
				{	YearPickerDialog yearPickerDialog = new YearPickerDialog(getContext());
					// The year picker opens on the current year and changes only the year.
					yearPickerDialog.setSelectedDate(m_iYear);
					yearPickerDialog.setThemeID(m_iThemeID);
					yearPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{	@Override
						public void onDismiss(DialogInterface vDlg) 
						{	YearPickerDialog yearPickerDialog = (YearPickerDialog)vDlg;
							YearPickerDialog.YearPickerResult result = yearPickerDialog.getResult();
							if(result != null && result.Result)
							{	m_iYear = result.Year;
								
								onChangeDate();
							}//if(result != null && result.Result)
						}//onDismiss()
					});//setOnDismissListener()
					yearPickerDialog.show();
				}//if(App.useInterfaceV4OrHigher(getContext()))
				else
				{	Integer[] iRange = new Integer[11];
					
					// The older year list is centered on this page's year, Y-5 through Y+5, and
					// keeps this page's month.
					for(int i = 0; i < iRange.length; i++)
						iRange[i] = page.m_iYear - 5 + i;
					
					GenericOptionList dlg = new GenericOptionList(EventsMonthViewActivity.this, iRange, getDialogTheme());
					
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{	@Override
						public void onDismiss(DialogInterface vDlg) 
						{	GenericOptionList dlg = (GenericOptionList)vDlg;
							
							if(dlg.m_bCanceled == false)
							{	m_iMonth = page.m_iMonth;
								m_iYear = ((Integer)dlg.m_oResult).intValue();
								
								onChangeDate();
							}//if(dlg.m_bCanceled == false)
						}//onDismiss()
					});//setOnDismissListener()
					dlg.show();
				}//else from if(App.useInterfaceV4OrHigher(getContext()))
			}//onClick()
		});//setOnClickListener()
		
		// Lays out week number labels each time the column gets a height above zero.
		layoutWeekNumbers.setOnSizeChangedListener(new ClxLinearLayout.OnSizeChangedListener()
		{	@Override
			public void onSizeChanged(int iWidth, int iHeight, int iOldWidth, int iOldHeight)
			{	if(iHeight > 0)
				{	int iTopMargin = layoutWeekNumbers.getPaddingTop();
					int iWeeks = page.m_cDaysOfMonth.length / 7;
					// Each label gets an equal share of the height below the padding; for example
					// 630 pixels with 30 of padding and 6 weeks gives 100 each.
					int iEntryHeight = (iHeight - iTopMargin) / iWeeks;
					
					int iIndex = 0;
					int iChildren = layoutWeekNumbers.getChildCount();
					
					// Labels are created only on the first sizing; later calls just resize the
					// existing ones.
					if(iChildren == 0)
					{	ClxSimpleDateFormat weekFormat = ClxSimpleDateFormat.getWNFormat(getContext(), m_iFirstDayOfWeek);
						Calendar cCalendar = Calendar.getInstance();
						for(int i = 0; i < iWeeks; i++)
						{	TextView textView = new TextView(getContext());
							BaseActivity.updateFont(textView);
							
							// The week number for row i comes from its first cell, index 7*i,
							// formatted with the week pattern for the configured first day.
							cCalendar.set(Calendar.YEAR, page.m_cDaysOfMonth[7 * i].m_iYear);
							cCalendar.set(Calendar.MONTH, page.m_cDaysOfMonth[7 * i].m_iMonth);
							cCalendar.set(Calendar.DAY_OF_MONTH, page.m_cDaysOfMonth[7 * i].m_iDay);
							
							textView.setText(weekFormat.format(cCalendar));
							
							Log.d(TAG, "layoutWeekNumbers: " + page.m_cDaysOfMonth[7 * i].m_iYear + "-" + page.m_cDaysOfMonth[7 * i].m_iMonth + "-" + page.m_cDaysOfMonth[7 * i].m_iDay + ", " + weekFormat.format(cCalendar));
							
							// Vertical centering is applied only on SDK 4 and above.
							if(App.GetSdkVersion() >= 4)
								textView.setGravity(Gravity.CENTER_VERTICAL);
								
							layoutWeekNumbers.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						}//for(int i = 0; i < iWeeks; i++)
					}//if(iChildren == 0)
	
					// Every row's label gets the same computed height.
					for(int i = iIndex; i < iWeeks; i++)
					{	TextView textView = (TextView)layoutWeekNumbers.getChildAt(i);
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
						layoutParams.height = iEntryHeight; 
					}//for(int i = iIndex; i < iWeeks; i++)
				}//if(iHeight > 0)
			}//onSizeChanged()
		});//setOnSizeChangedListener()
		
		// Insert the page in year/month order, otherwise add it at the end
		int iAdd = -1;
		// Walks the pages to find the first one later than the new month, which keeps the list and
		// pager in date order.
		int iPages = m_arrayMonthPages.size();
		for(int i = 0; i < iPages; i++)
		{	EventMonthPage checkPage = m_arrayMonthPages.get(i);
			// For example with pages for March and May, adding April gives index 1 and lands
			// between them.
			if(iYear < checkPage.m_iYear || (iYear == checkPage.m_iYear && iMonth < checkPage.m_iMonth))
			{	iAdd = i;
				break;
			}//if(iYear < checkPage.m_iYear ||
		}//for(int i = 0; i < iPages; i++)
		
		// No later page exists, so the new one is appended to both the pager and the list.
		if(iAdd < 0)
		{	
			viewpager.addPageView(page.m_cLinearLayout, -1, false);
			m_arrayMonthPages.add(page);
			iAdd = m_arrayMonthPages.size() - 1;
		}//if(iAdd < 0)
		else
		{	viewpager.addPageView(page.m_cLinearLayout, iAdd, false);
			m_arrayMonthPages.add(iAdd, page);
		}//else from if(iAdd < 0)
		
		// The pager is measured right after insertion with unspecified size.
		viewpager.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Log.d(TAG, "ViewPagerHeight: " + viewpager.getMeasuredHeight());

		// The page's events load 200 ms later through startFillData, by which time the page is in
		// the list for fillData to find.
		m_handler.postDelayed(new Runnable()
		{	@Override
			public void run()
			{	startFillData(page.m_iYear, page.m_iMonth);
			}//run()
		}, 200);//postDelay
		
		return iAdd;
	}//addMonthPage()
	
	/**
	 * Returns the page for a month, with -1 and 12 normalized as in addMonthPage, or null when
	 * none is loaded.
	 */
	protected EventMonthPage getMonthPage(int iYear, int iMonth)
	{	int iIndex = getMonthPageIndex(iYear, iMonth);
		if(iIndex >= 0)
			return m_arrayMonthPages.get(iIndex);
		return null;
	}//getMonthPage()
	
	/**
	 * Normalizes one step outside 0-11 the same way addMonthPage does, so lookups for m_iMonth - 1
	 * and + 1 find the neighbouring year's pages.
	 */
	protected int getMonthPageIndex(int iYear, int iMonth)
	{	if(iMonth < 0)
		{	iYear--;
			iMonth = 11;
		}//if(iMonth < 0)
		else if(iMonth > 11)
		{	iYear++;
			iMonth = 0;
		}//else if(iMonth > 11)
		
		// Linear scan; the list holds only the pages added so far.
		int iPages = m_arrayMonthPages.size();
		for(int i = 0; i < iPages; i++)
		{	EventMonthPage page = m_arrayMonthPages.get(i);
			if(page.m_iYear == iYear && page.m_iMonth == iMonth)
				return i;
		}//for(int i = 0; i < iPages; i++)
		
		return -1;
	}//getMonthPageIndex()
	
	/**
	 * Any calendar refresh reloads every loaded month.
	 */
	@Override
	protected void onCalendarRefresh()
	{	super.onCalendarRefresh();
		
		startFillData();
	}//onCalendarRefresh()
	
	/**
	 * Draws one month's cells from a DayOfMonthInfo array; the header colors and tablet sizes are
	 * fixed when the adapter is created.
	 */
	private class DayOfMonthAdapter extends BaseAdapter
	{	private Context m_cContext = null;
		/**
		 * Today's date is fixed at creation, so the highlight does not move until a new adapter is
		 * built.
		 */
		private int m_iTodayYear = 0;
		private int m_iTodayMonth = 0;
		private int m_iTodayDay = 0;
		private int m_iThemeID = 0;
		private boolean m_bTabletMode = false;
		/**
		 * Height of one week row in pixels, 0 until setGridViewHeight runs; getView only applies
		 * it when above 0.
		 */
		private int m_iHeightPerWeek = 0;
		private int m_iHeight = 0;
		private int m_iTodayHeaderColor = 0;
		private int m_iWeekendHeaderColor = 0;
		private int m_iWeekdayHeaderColor = 0;
		/**
		 * MAX_ENTRIES is how many event titles a tablet cell shows, recomputed from the row
		 * height; ENTRY_SIZE is the title text size in pixels.
		 */
		private int MAX_ENTRIES = 2;
		private int ENTRY_SIZE = 8;
		/**
		 * Replaced by the cell count divided by 7 whenever calculateWeeksPerMonth runs.
		 */
		private int WEEKS_PER_MONTH = 6;
		protected DayOfMonthInfo[] m_cDaysOfMonth = null;
		protected int m_iYear = 0;
		protected int m_iMonth = 0;
		protected DisplayMetrics m_dm = null;
		/**
		 * True when event colors are drawn as backgrounds, false when they color the title text.
		 */
		protected boolean m_bColorOnBackground = true;
		
		public DayOfMonthAdapter(Context cContext, int iThemeID, boolean bTabletMode, DayOfMonthInfo[] cDaysOfMonth, int iYear, int iMonth, boolean bColorOnBackground)
		{	m_cContext = cContext;
			m_cDaysOfMonth = cDaysOfMonth;
			m_iYear = iYear;
			m_iMonth = iMonth;
			
			// Determine what today is
			Calendar cCurrent = Calendar.getInstance();
			m_iTodayYear = cCurrent.get(Calendar.YEAR);
			m_iTodayMonth = cCurrent.get(Calendar.MONTH);
			m_iTodayDay = cCurrent.get(Calendar.DAY_OF_MONTH);
			
			m_iThemeID = iThemeID;
			m_bTabletMode = bTabletMode;
			m_dm = App.getDisplayMetrics(cContext);
	
			m_bColorOnBackground = bColorOnBackground;
			
			// Must run before setGridViewHeight below, which divides by WEEKS_PER_MONTH.
			calculateWeeksPerMonth();
			
			if(m_bTabletMode)
			{	DisplayMetrics dm = new DisplayMetrics();
			
				((WindowManager)cContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

				// The starting height is the screen height minus the title bar, the menu bar and a
				// further 200 pixels.
				int iHeight = dm.heightPixels - TitleBarHelper.getTitleHeight(cContext) - TitleBarHelper.getMenuHeight(cContext) - 150 - 50;
				setGridViewHeight(iHeight);
				
				// Display size 1 gives 10, 2 gives 12, 3 gives 8; other IDs keep the default of 8.
				switch(m_iDisplaySizeID)
				{	case 1:
						ENTRY_SIZE = 10;
						break;
					case 2:
						ENTRY_SIZE = 12;
						break;
					case 3:
						ENTRY_SIZE = 8;
						break;
				}//switch(m_iDisplaySizeID)
				
				// Scaled by density, so size 2 at density 2.0 becomes 24 pixels.
				ENTRY_SIZE *= dm.density;
			}//if(m_bTabletMode)
			
			// Day numbers in today's cell are white on a dark today background and black
			// otherwise.
			if(Categories.isColorDark(App.Colors.ColorTodayBackground))
				m_iTodayHeaderColor = Color.WHITE;
			else
				m_iTodayHeaderColor = Color.BLACK;
			
			// With a custom weekend background the number color follows its darkness; otherwise
			// only the black theme gives white numbers.
			if(App.Colors.hasColorCalendarWeekendBackground())
			{	if(Categories.isColorDark(App.Colors.ColorWeekendBackground))
					m_iWeekendHeaderColor = Color.WHITE;
				else
					m_iWeekendHeaderColor = Color.BLACK;
			}//if(App.Colors.hasColorCalendarWeekendBackground())
			else
			{	if(m_iThemeID == R.style.CLTheme_Black)
					m_iWeekendHeaderColor = Color.WHITE;
				else
					m_iWeekendHeaderColor = Color.BLACK;
			}//else from if(App.Colors.hasColorCalendarWeekendBackground())
			
			if(m_iThemeID == R.style.CLTheme_Black)
				m_iWeekdayHeaderColor = Color.WHITE;
			else
				m_iWeekdayHeaderColor = Color.BLACK;
		}//DayOfMonthAdapter()
		
		/**
		 * One cell per DayOfMonthInfo, including the neighbour-month days at the start and end.
		 */
		@Override
		public int getCount()
		{	return m_cDaysOfMonth.length;
		}//getCount()

		@Override
		public Object getItem(int position)
		{	return m_cDaysOfMonth[position];
		}//getItem

		@Override
		public long getItemId(int position)
		{	return position;
		}//getItemId

		/**
		 * Day numbers are 1.4 times the entry size, so 24 pixels gives 33.
		 */
		protected int getDaySize() 
		{	return (int)((double)ENTRY_SIZE * 1.4);
		}//getDaySize()
		
		/**
		 * Days of other months are 0.8 of that, so 33 gives 26.
		 */
		protected int getDaySizeDifferentMonth() 
		{	return (int)((double)getDaySize() * 0.8); 
		}//getDaySizeDifferentMonth()
		
		/**
		 * Each call inflates a new cell, so the title rows added below never pile up on a reused
		 * cell.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	DayOfMonthInfo dayOfMonth = (DayOfMonthInfo)getItem(position);
			int iWeekdayColor = 0;
			
			if(m_iThemeID == R.style.CLTheme_Black)
				iWeekdayColor = getResources().getColor(R.color.calendar_grid_themeblack);
			else
				iWeekdayColor = getResources().getColor(R.color.calendar_grid_themewhite);
			
			BorderDrawableSelector todayBackground = null;
			todayBackground = App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext());
			BorderDrawableSelector weekendBackground = new BorderDrawableSelector(App.Colors.ColorWeekendBackground, iWeekdayColor, 1, getContext().getResources().getColor(R.color.selected));
			Drawable weekdayBackground = null;
			
			// Four density-scaled pixels of padding go on every custom border drawable.
			double dBorderPadding = 4 * m_dm.density;
			int iBorderPadding = (int)dBorderPadding;
			((BorderDrawableSelector)todayBackground).setPadding(iBorderPadding, iBorderPadding, iBorderPadding, iBorderPadding);
			((BorderDrawableSelector)weekendBackground).setPadding(iBorderPadding, iBorderPadding, iBorderPadding, iBorderPadding);
			
			// A custom weekday color gets its own border drawable; otherwise a theme drawable
			// resource is used.
			if(App.Colors.isWeekdayColorSet())
			{	weekdayBackground = new BorderDrawableSelector(App.Colors.ColorWeekdayBackground, iWeekdayColor, 1, getContext().getResources().getColor(R.color.selected));
				((BorderDrawableSelector)weekdayBackground).setPadding(iBorderPadding, iBorderPadding, iBorderPadding, iBorderPadding);
			}//if(App.Colors.isWeekdayColorSet())
			else if(m_iThemeID == R.style.CLTheme_Black)
				weekdayBackground = m_cContext.getResources().getDrawable(R.drawable.border_weekday_themeblack_selector);
			else
				weekdayBackground = m_cContext.getResources().getDrawable(R.drawable.border_weekday_themewhite_selector);
			
			if(m_bTabletMode)
			{	convertView = View.inflate(m_cContext, R.layout.dayofmonth_entry_tablet, null);
				
				// Use the calculated height per week
				if(m_iHeightPerWeek > 0)
				{	AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_iHeightPerWeek);
					// In tablet mode each cell takes the per-week height once it is known.
					convertView.setLayoutParams(params);
				}//if(m_iHeightPerWeek > 0)
			}//if(m_bTabletMode)
			else
				convertView = View.inflate(m_cContext, R.layout.dayofmonth_entry, null);
			
			TextView textDay = (TextView)convertView.findViewById(R.id.TextViewDayOfMonth);
			LinearLayout layoutEntry = (LinearLayout)convertView.findViewById(R.id.LinearLayoutEntry);
			LinearLayout layoutEntries = null;
			LinearLayout layoutEntry2 = null;
			
			if(m_bTabletMode)
			{	layoutEntries = (LinearLayout)convertView.findViewById(R.id.LinearLayoutEntries);
				layoutEntry2 = (LinearLayout)convertView.findViewById(R.id.LinearLayoutMain);
			}//if(m_bTabletMode)

			// In landscape the day number and the entry list sit side by side.
			if(layoutEntry2 != null && App.isLandscape(m_cContext))
			{	layoutEntry2.setOrientation(LinearLayout.HORIZONTAL);
				layoutEntries.setPadding(5, 0, 0, 0);
			}//if(layoutEntry2 != null && App.isLandscape(m_cContext))
			
			boolean bToday = false;
			// Today is matched on day, month and year, so the same day in a neighbour month is not
			// highlighted.
			if(dayOfMonth.m_iDay == m_iTodayDay && dayOfMonth.m_iMonth == m_iTodayMonth && dayOfMonth.m_iYear == m_iTodayYear)
			{	bToday = true;
				
				convertView.setBackgroundDrawable(todayBackground);
			}//if(dayOfMonth.m_iDay == m_iTodayDay && dayOfMonth.m_iMonth == m_iTodayMonth && dayOfMonth.m_iYear == m_iTodayYear)
			else
			{	boolean bWeekend = (position % 7) == 6;
				// Column 6 is always weekend; with a Sunday start column 0 is too, otherwise
				// column 5 is, which matches a Monday start.
				if(bWeekend == false)
				{	if(m_iFirstDayOfWeek == Calendar.SUNDAY)
						bWeekend = (position % 7) == 0;
					else
						bWeekend = (position % 7) == 5;
				}//if(bWeekend == false)
				
				if(bWeekend)
					convertView.setBackgroundDrawable(weekendBackground);
				else
					convertView.setBackgroundDrawable(weekdayBackground);
			}//else from if(dayOfMonth.m_iDay == m_iTodayDay)

			textDay.setText(Integer.toString(dayOfMonth.m_iDay));

			// An unmarked cell keeps its marker invisible so the space stays reserved and rows
			// stay aligned.
			if(layoutEntry != null)
			{	if(dayOfMonth.m_bHasRecord)
				{	layoutEntry.setVisibility(View.VISIBLE);
					
					// On the white theme a white marker is turned black; the change is written
					// back into the cell's own color field.
					if(m_iThemeID == R.style.CLTheme_White && (dayOfMonth.m_iColor == Color.rgb(255, 255, 255) || dayOfMonth.m_iColor == Color.WHITE))
						dayOfMonth.m_iColor = Color.rgb(0, 0, 0);
					
					layoutEntry.setBackgroundColor(dayOfMonth.m_iColor);
				}//if(dayOfMonth.m_bHasRecord)
				else
				{	layoutEntry.setVisibility(View.INVISIBLE); // this keeps the layout visible (as an empty space)
				}//else from if(dayOfMonth.m_bHasRecord)
			}//if(layoutEntry != null)
			
			// A marked day switches to the inverse text style only when its color matches the
			// theme's text color; other marked days keep their style.
			if(dayOfMonth.m_bHasRecord)
			{	// Make sure this day is still readable
				boolean bSpecialBlackColor = m_iThemeID == R.style.CLTheme_Black && (dayOfMonth.m_iColor == Color.WHITE || dayOfMonth.m_iColor == Color.rgb(255, 255, 255));
				boolean bSpecialWhiteColor = m_iThemeID == R.style.CLTheme_White && (dayOfMonth.m_iColor == Color.BLACK || dayOfMonth.m_iColor == Color.rgb(0, 0, 0));
				
				if(bSpecialBlackColor || bSpecialWhiteColor)
				{	if(dayOfMonth.m_iMonth == m_iMonth)
						textDay.setTextAppearance(m_cContext, android.R.style.TextAppearance_Medium_Inverse);
					else
						textDay.setTextAppearance(m_cContext, R.style.normal);
				}//if(bSpecialBlackColor || bSpecialWhiteColor)
			}//if(dayOfMonth.m_bHasRecord)
			else
			{	if(dayOfMonth.m_iMonth == m_iMonth)
					textDay.setTextAppearance(m_cContext, android.R.style.TextAppearance_Medium);
				else
					textDay.setTextAppearance(m_cContext, R.style.normal);
			}//else from if(dayOfMonth.m_bHasRecord)
			
			// The day number color follows today, weekend or weekday, using the same column test
			// as the background.
			if(bToday)
				textDay.setTextColor(m_iTodayHeaderColor);
			else
			{	boolean bWeekend = (position % 7) == 6;
				if(bWeekend == false)
				{	if(m_iFirstDayOfWeek == Calendar.SUNDAY)
						bWeekend = (position % 7) == 0;
					else
						bWeekend = (position % 7) == 5;
				}//if(bWeekend == false)

				if(bWeekend)
					textDay.setTextColor(m_iWeekendHeaderColor);
				else
					textDay.setTextColor(m_iWeekdayHeaderColor);
			}//else from if(bToday)
			
			// Tablet day numbers are set in pixels, smaller for days of other months.
			if(m_bTabletMode)
			{	if(dayOfMonth.m_iMonth == m_iMonth)
					textDay.setTextSize(0, getDaySize());
				else
					textDay.setTextSize(0, getDaySizeDifferentMonth());
			}//if(m_bTabletMode)
			
			if(m_bTabletMode && dayOfMonth.m_listObjects != null)
			{	int iCount = dayOfMonth.m_listObjects.size();
				
				// At most MAX_ENTRIES titles are drawn even when the day has more.
				if(iCount >= MAX_ENTRIES)
					iCount = MAX_ENTRIES;
				
				for(int i = 0; i < iCount; i++)
				{	EventInfo eventInfo = (EventInfo)dayOfMonth.m_listObjects.get(i);
					
					TextView textEntry = new TextView(getContext());
					textEntry.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					textEntry.setEllipsize(TextUtils.TruncateAt.END);
					// Private titles are masked when m_bMaskPrivate is set.
					if(m_bMaskPrivate && eventInfo.m_bIsPrivate)
						textEntry.setText("*****");
					else
						textEntry.setText(eventInfo.m_sDescription);
					textEntry.setTextSize(0, ENTRY_SIZE);
					textEntry.setMaxLines(1);
					
					// Text-color mode caps the brightness on the white theme at 0.4 and raises it
					// to at least 0.6 on the black theme so titles stay readable.
					if(m_bColorOnBackground == false)
					{	if(m_iThemeID == R.style.CLTheme_White)
							textEntry.setTextColor(Categories.maxLuminosity(eventInfo.m_iColor, 0.4));
						else if(m_iThemeID == R.style.CLTheme_Black)
							textEntry.setTextColor(Categories.minLuminosity(eventInfo.m_iColor, 0.6));
						else
							textEntry.setTextColor(eventInfo.m_iColor);
					}//if(m_bColorOnBackground == false)
					else
					{	textEntry.setBackgroundColor(eventInfo.m_iColor);
						// Background mode picks white or black text from the darkness of the event
						// color.
						if(Categories.isColorDark(eventInfo.m_iColor))
							textEntry.setTextColor(Color.WHITE);
						else
							textEntry.setTextColor(Color.BLACK);
						
						// Two density pixels of side padding keep the text off the colored edges.
						textEntry.setPadding((int)(2*m_dm.density), 0, (int)(2*m_dm.density), 0);
					}//else from if(m_bColorOnBackground == false)
					
					// Completed events get strike-through; the flag is also cleared explicitly for
					// events that are not complete.
					if(eventInfo.m_bIsComplete)
						textEntry.setPaintFlags(textEntry.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					else
						textEntry.setPaintFlags(textEntry.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					
					// Titles after the first get a 2-pixel top gap.
					if(i > 0)
						((LinearLayout.LayoutParams)textEntry.getLayoutParams()).topMargin = 2;
					
					layoutEntries.addView(textEntry);
				}//for(int i = 0)
			}//if(m_bTabletMode && dayOfMonth.m_listObjects != null)
			
			BaseActivity.updateAllFonts((ViewGroup)convertView);
			
			return convertView;
		}//getView()

		public void setTabletMode(boolean bTabletMode)
		{	m_bTabletMode = bTabletMode;
		}//setTabletMode()
		
		/**
		 * Recomputes row height and the number of titles per cell from a grid height in pixels.
		 */
		public void setGridViewHeight(int iHeight)
		{	int iEntrySize = ENTRY_SIZE;
			calculateWeeksPerMonth();
				
			// Do we have 6 weeks, or 5
			m_iHeight = iHeight;
			// Rows share the height equally with a floor of 60 pixels, for example 600 over 6
			// weeks gives 100.
			m_iHeightPerWeek = iHeight / WEEKS_PER_MONTH;
			if(m_iHeightPerWeek < 60) // Minimum height per week
				m_iHeightPerWeek = 60;
		
			// Calculate how many rows of events we can display
			int iDayHeight = App.isLandscape(m_cContext) ? 0 : getHeightOfTextView(EventsMonthViewActivity.this.getContext(), getDaySize());
			int iEntriesHeight = getHeightOfTextView(EventsMonthViewActivity.this.getContext(), iEntrySize);

			// Rounds to the nearest whole entry: with 100 per week, 20 for the day and 16 per
			// entry, (100 - 20 + 8) / 16 gives 5.
			MAX_ENTRIES = (m_iHeightPerWeek - iDayHeight + iEntriesHeight / 2) / iEntriesHeight;
			
			// safety
			if(MAX_ENTRIES <= 0)
				MAX_ENTRIES = 1;
		}//setGridViewHeight()
		
		/**
		 * A null array leaves the previous week count in place.
		 */
		protected void calculateWeeksPerMonth()
		{	if(m_cDaysOfMonth != null)
			{	// Do we have 6 weeks, or 5
				WEEKS_PER_MONTH = m_cDaysOfMonth.length / 7;
			}//if(m_cDaysOfMonth != null)
		}//calculateWeeksPerMonth()
		
		/**
		 * Reuses the last height given, so a month with a different week count is laid out again
		 * without a new size event.
		 */
		public void recalculateHeight()
		{	setGridViewHeight(m_iHeight);
		}//recalculateHeight()
	}//class DayOfMonthAdapter
	
	/**
	 * Draws the day-of-week header from the shared m_cDaysOfWeek array.
	 */
	private class DayOfWeekAdapter extends BaseAdapter
	{	private Context m_cContext = null;
		
		public DayOfWeekAdapter(Context cContext)
		{	m_cContext = cContext;
		}//DayOfWeekAdapter()
		
		@Override
		public int getCount()
		{	return m_cDaysOfWeek.length;
		}//getCount()

		@Override
		public Object getItem(int position)
		{	return m_cDaysOfWeek[position];
		}//getItem

		@Override
		public long getItemId(int position)
		{	return position;
		}//getItemId

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	DayOfWeekInfo dayOfWeek = (DayOfWeekInfo)getItem(position);
			
			// Header cells hold only a label that is reset each time, so recycled views are
			// reused.
			if(convertView == null) 
			{	// Inflate this data into the layout
				convertView = View.inflate(m_cContext, R.layout.dayofweek_entry, null);
			}//if(convertView == null)

			TextView textDayOfWeek = (TextView)convertView.findViewById(R.id.TextViewDayOfWeek);
			
			// Fill this data
			textDayOfWeek.setText(dayOfWeek.m_sSymbol);

			// The new interface sizes the header from a dimension; the older one picks a bold
			// style by display size.
			if(App.useInterfaceV4OrHigher(getContext()))
				textDayOfWeek.setTextSize(0, getResources().getDimension(R.dimen.calendar_dow_header_newinterface));
			else if(m_iDisplaySizeID == 3)
				textDayOfWeek.setTextAppearance(m_cContext, R.style.TypeAThemeBold);
			else if(m_iDisplaySizeID == 1)
				textDayOfWeek.setTextAppearance(m_cContext, R.style.BusinessThemeBold_Small);
			else
				textDayOfWeek.setTextAppearance(m_cContext, R.style.DelightfulThemeBold_Small);

			// The new interface sets a second size that replaces the one above, and picks white or
			// black text from the header background.
			if(App.useInterfaceV4OrHigher(getContext()))
			{	textDayOfWeek.setTextSize(0, getResources().getDimension(R.dimen.calendar_sub_header_newinterface));
				textDayOfWeek.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayOfWeekBackground) ? Color.WHITE : Color.BLACK);
			}//if(App.useInterfaceV4OrHigher(getContext()))
			
			BaseActivity.updateFont(textDayOfWeek);
			
			return convertView;
		}//getView()
	}//class DayOfWeekAdapter

	/**
	 * Tag passed to startBuildInternalTable so the completion callback knows which month to fill.
	 */
	protected class EventMonthBuildObject
	{	public int m_iYear = 0;
		public int m_iMonth = 0;
		
		public EventMonthBuildObject(int iYear, int iMonth)
		{	m_iYear = iYear;
			m_iMonth = iMonth;
		}//EventMonthBuildObject()
	}//class EventMonthBuildObject

	/**
	 * One loaded pager page: its month, its own cells, the inflated layout and its grid; fillData
	 * and the page's handlers read these fields.
	 */
	protected class EventMonthPage
	{	public int m_iYear = 0;
		public int m_iMonth = 0;
		public DayOfMonthInfo[] m_cDaysOfMonth = null;
		public LinearLayout m_cLinearLayout = null;
		public ClxGridView m_cGridCalendar = null;
		
		public EventMonthPage(int iYear, int iMonth)
		{	m_iYear = iYear;
			m_iMonth = iMonth;
		}//EventMonthPage()
	}//class EventMonthPage
	
	/**
	 * Month label and index used by the month picker and button labels; toString gives the name
	 * the option list shows.
	 */
	public static class MonthOfYearInfo
	{	public String m_sName = null;
		public int m_iMonth = 0;
		
		public MonthOfYearInfo(String sName, int iMonth)
		{	m_sName = sName;
			m_iMonth = iMonth;
		}//MonthOfYearInfo()
		
		@Override
		public String toString()
		{	return m_sName;
		}//toString()
		
		/**
		 * Formats the first of each month of one fixed year with the MMMM pattern, so entry i
		 * holds the localized full name of month i.
		 */
		public static MonthOfYearInfo[] getAll()
		{	MonthOfYearInfo[] monthOfYearInfo = new MonthOfYearInfo[12];
			ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("MMMM");
			Calendar cCalendar = Calendar.getInstance();

			cCalendar.set(2010, Calendar.JANUARY, 1);

			for(int i = 0; i < 12; i++)
			{	String sName = dateFormat.format(cCalendar.getTime());
				
				monthOfYearInfo[i] = new MonthOfYearInfo(sName, i);
				
				// Add one month
				cCalendar.add(Calendar.MONTH, 1);
			}//for(int i = 0; i < 12; i++)
			
			return monthOfYearInfo;
		}//getAll()
	}//class MonthOfYearInfo
	
	/**
	 * Display data for one title in a tablet cell, and the comparator used to order a day's
	 * titles.
	 */
	public static class EventInfo implements Comparator<EventInfo>
	{	public String m_sDescription = null;
		public long m_lStartTime = 0;
		public long m_lEndTime = 0;
		public boolean m_bAllday = false;
		public int m_iColor = 0;
		public boolean m_bIsPrivate = false;
		public boolean m_bIsComplete = false;
		
		/**
		 * All-day entries sort first, then earlier start times; equal starts are ordered by
		 * description, and when either description is null the result stays 0.
		 */
		@Override
		public int compare(EventInfo o1, EventInfo o2) 
		{	EventInfo eventInfo1 = (EventInfo)o1;
			EventInfo eventInfo2 = (EventInfo)o2;
			int iResult = 0;
			
			// Compare All day events first
			if(eventInfo1.m_bAllday && !eventInfo2.m_bAllday)
				iResult = -1;
			else if(!eventInfo1.m_bAllday && eventInfo2.m_bAllday)
				iResult = 1;
			
			// All day events are the same, compare by start time
			if(iResult == 0 && eventInfo1.m_lStartTime < eventInfo2.m_lStartTime)
				iResult = -1;
			else if(iResult == 0 && eventInfo1.m_lStartTime > eventInfo2.m_lStartTime)
				iResult = 1;
			
			// Start time is the same, compare by description
			if(iResult == 0 && eventInfo1.m_sDescription != null && eventInfo2.m_sDescription != null)
				iResult = eventInfo1.m_sDescription.compareTo(eventInfo2.m_sDescription);
			
			return iResult;
		}//compare()
	}//EventInfo
	
	/**
	 * Selects the pager layout; it returns true here.
	 */
	protected boolean supportsClxViewPager() { return true; }
	
	@Override
	protected int getRecordType() { return 2; }

	/**
	 * Returns true, which gives five week rows and title lists in every cell.
	 */
	@Override
	protected boolean isTabletMode() { return true; }

	@Override
	public boolean onEventMenu(int iID) { return false; }

	@Override
	public boolean onTitleBar(int iID) { return false; }
	
	/**
	 * Restores the saved month and redraws it through onChangeDate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{	super.onRestoreInstanceState(savedInstanceState);
		
		m_iYear = savedInstanceState.getInt("m_iYear");
		m_iMonth = savedInstanceState.getInt("m_iMonth");

		onChangeDate();
	}//onRestoreInstanceState()
	
	/**
	 * The keys written here are the ones onRestoreInstanceState reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{	super.onSaveInstanceState(outState);
		
		// Save the displayed year and month
		outState.putInt("m_iYear", m_iYear);
		outState.putInt("m_iMonth", m_iMonth);
	}//onSaveInstanceState()

	/**
	 * Supplies the nearby-map helper with one cursor of event locations, the option list and a
	 * range lookup that opens the map for the chosen range.
	 */
	private boolean checkAndPromptForLocationInfo()
	{	return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback()
		{	@Override
			public Cursor getCursor(int iIndex)
			{	return EventsListActivity.getFillEventLocationInfoCursor();
			}//getCursor()
			
			@Override
			public void fillLocationInfo(BaseActivity.FillLocationCallback fillLocationCallback)
			{	EventsListActivity.fillEventLocationInfo(getContext(), fillLocationCallback);
			}//fillLocationInfo()
			
			@Override
			public int getCursorCount()
			{	return 1;
			}//getCursorCount()
			
			@Override
			public ArrayList<GenericOptionList.GenericOption> getOptions()
			{	return EventsListActivity.getMapNearbyOptions(getContext());
			}//getOptions()

			@Override
			public void onShowMap(long lRangeID)
			{	EventsListActivity.getMapNearbyOptionRange(getContext(), lRangeID, new EventsListActivity.MapNearbyGetOptionRangeCallback()
				{	@Override
					public void onResults(boolean bResults, long lStartRange, long lEndRange)
					{	EventsMonthViewActivity.this.onShowMapNearby(lStartRange, lEndRange);
					}//onResults()
				});//MapNearbyGetOptionRangeCallback()
			}//onShowMap()
		});//checkAndPromptForLocationInfo()
	}//checkAndPromptForLocationInfo()
	
	/**
	 * Shows the events with locations in the range on a map, or a toast when there are none.
	 */
	protected void onShowMapNearby(long lStartTime, long lEndTime)
	{	ArrayList<PlacesAutocomplete.PlacesEntry> arrayEntries = EventsListActivity.getNearbyEvents(getContext(), lStartTime, lEndTime);
		
		if(arrayEntries == null || arrayEntries.size() == 0)
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
		else
			showMapLocations(arrayEntries);
	}//onShowMapNearby

	/**
	 * Without both location permissions a request is made with a runnable that calls this method
	 * again, so the check repeats before going on.
	 */
	protected void onMapNearby()
	{	if(hasPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}) == false)
		{	requestPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new Runnable()
			{	@Override
				public void run()
				{	EventsMonthViewActivity.this.onMapNearby();
				}//run();
			});//requestPermission()
			return;
		}//if(hasPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}) == false)
		
		checkAndPromptForLocationInfo();
	}//onMapNearby()
	
	/**
	 * Intent that opens this screen with no date, so it starts on the current month.
	 */
	public static Intent getLaunchIntent(Context context)
	{	return new Intent(context, EventsMonthViewActivity.class);
	}//getLaunchIntent()
	
	/**
	 * Saves the new filter, rebuilds the view so the filter button reflects it, then reloads every
	 * loaded month.
	 */
	@Override
	protected void onChangeCategoryFilter(String sCategoryFilter)
	{	super.onChangeCategoryFilter(sCategoryFilter);
		
		App.setPrefStr("calendarCategory", sCategoryFilter);
		initializeView();
		
		startFillData();
	}//onChangeCategoryFilter()
	
	/**
	 * Defaults to "*", and a filter whose name means all categories is also stored as "*".
	 */
	@Override
	protected void loadCategoryFilter()
	{	m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		
		// Did we mean All Categories?
		if(isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";
	}//loadCategoryFilter()

	/**
	 * Errors from the base handling or the reload are logged and not passed on.
	 */
	@Override
	protected void onCloudSyncComplete(int iResult)
	{	try
		{	super.onCloudSyncComplete(iResult);

			startFillData();
		}//try
		catch(Exception ex)
		{	Log.e(TAG, "onCloudSyncComplete()", ex);
		}//catch
	}//onCloudSyncComplete()
	
	/**
	 * Each widget is updated only when its settings differ from the snapshot taken in onResume.
	 */
	@Override
	protected void onPause()
	{	super.onPause();
	
		if(WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge))
        	WidgetTodayLarge.updateWidget(getContext(), false);
        
        if(WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall))
        	WidgetTodaySmall.updateWidget(getContext(), false);
        
        if(WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge))
        	WidgetTasksLarge.updateWidget(getContext());
        
        if(WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView))
        	WidgetMonthView.updateWidget(getContext(), false);
	}//onPause();

	/**
	 * Flips the weekly recurring toggle, saves it and reloads every loaded month.
	 */
	protected void onShowWeeklyRecurrings()
	{	m_bShowWeeklyRecurrings = (m_bShowWeeklyRecurrings == false);
	
		App.setPrefBool("calendarShowWeeklyRecurring", m_bShowWeeklyRecurrings);
		
		startFillData();
	}//onShowWeeklyRecurrings()
}//class EventsMonthViewActivity
