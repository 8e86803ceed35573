package com.zaldanix.clusbsync.activities.events;

import android.Manifest;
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventMenuHelper;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetMonthView;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.controls.BorderDrawableSelector;
import com.zaldanix.clusbsync.controls.ClxGridView;
import com.zaldanix.clusbsync.controls.ClxLinearLayout;
import com.zaldanix.clusbsync.controls.ClxViewPager;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.MonthPickerDialog;
import com.zaldanix.clusbsync.dialogs.YearPickerDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DayOfMonthInfo;
import com.zaldanix.clusbsync.options.DayOfWeekInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class EventsMonthViewActivity extends BaseActivity 
                                     implements EventMenuHelper.EventMenuBar, 
                                                TitleBarHelper.TitleBar
{    
  private GridView              m_cGridCalendar    = null;
  private GridView              m_cGridDaysOfWeek  = null;
  private Button                m_cButtonMonth     = null;
  private Button                m_cButtonYear      = null;
  private GestureDetector       m_gestureDetector  = null;

  private int                   m_iMonth           = 0;
  private int                   m_iYear            = 0;
  protected int                 m_iContextMenuPos  = -1;
  private DayOfWeekInfo[]       m_cDaysOfWeek      = null;
  private DayOfMonthInfo[]      m_cDaysOfMonth     = null;
  private MonthOfYearInfo[]     m_cMonthsOfYear    = null;
  private static int            m_iFirstDayOfWeek  = Calendar.SUNDAY;
  private int                   m_iWeeksPerMonth   = 6;
  protected ArrayList<EventMonthPage> m_arrayMonthPages = new ArrayList<EventMonthPage>();
  
  protected ContentValues m_valuesWidgetSettingsTodayLarge  = null;
  protected ContentValues m_valuesWidgetSettingsTodaySmall  = null;
  protected ContentValues m_valuesWidgetSettingsTasksLarge  = null;
  protected ContentValues m_valuesWidgetSettingsMonthView   = null;
  
  protected boolean m_bShowWeeklyRecurrings = false;
  private static final String TAG = "EventsMonthViewActivity";
  
  protected static class EventMonthBuildObject
  {
    public int m_iYear  = 0;
    public int m_iMonth = 0;
    
    public EventMonthBuildObject(int year, int month)
    {
      m_iYear  = year;
      m_iMonth = month;
    }
  }
  /** A month which has a gridview and other controls, each month page
   *  has its own gridview and so on so we fill the pages and such and
   *  sync them to the view pager with itself.
   */
  protected static class EventMonthPage
  {
    public int             m_iYear            = 0;
    public int             m_iMonth           = 0;
    public DayOfMonthInfo[] m_cDaysOfMonth    = null;
    public LinearLayout    m_cLinearLayout    = null;
    public ClxGridView     m_cGridCalendar    = null;
    
    public EventMonthPage(int year, int month)
    {
      m_iYear  = year;
      m_iMonth = month;
    }
  }
  
  /**
   * Reads a date in milliseconds from the last path segment of the intent data. It must be all
   * digits, or Long.parseLong throws. 0 is returned when there is no intent, data or segment, so 0
   * means "no date".
   */
  private long getDateFromIntent()
  {
    Intent intent = getIntent();
    if(intent != null)
    {
      Uri data = intent.getData();        
      if(data != null)
      {
        if ( data.getLastPathSegment() != null )
          return Long.parseLong ( data.getLastPathSegment() );
      }      
    }
    
    return 0;
  }

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);		
		
	  Calendar cCalendar = Calendar.getInstance();
	  Date     date      = null;
    getIntent().getData();
    
    // m_iFirstDayOfWeek is static, so the value read here is shared by every instance and also by
    // the adapters' weekend test.
    m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    long lDate = getDateFromIntent();
    // If a date was specified in the intent, use it to determine the month and year.
    if(lDate != 0)
      date = new Date ( lDate );
    
    if(date != null)
    {
      cCalendar.setTime(date);
      // Only year and month are read below. The first of the month keeps the day from mattering.
      cCalendar.set ( Calendar.DAY_OF_MONTH, 1 ); //Set to first of the selected month
    }
    
    m_iYear    = cCalendar.get(Calendar.YEAR);
    m_iMonth   = cCalendar.get(Calendar.MONTH); //0-11
    
    // Tablet sizes display 5 weeks per month.
    if ( isTabletMode() )
      m_iWeeksPerMonth = 5;
    
    // Built once with 7 entries starting at m_iFirstDayOfWeek. The day-of-week header and the grid
    // columns both depend on this starting day.
    m_cDaysOfWeek   = DayOfWeekInfo.getAll(7, m_iFirstDayOfWeek, false, null);
    m_cMonthsOfYear = MonthOfYearInfo.getAll();
    
    if ( !supportsClxViewPager() )
      m_cDaysOfMonth  = DayOfMonthInfo.getAll(m_iYear, m_iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth ); 
    
    if ( !supportsClxViewPager() )
    {
      m_gestureDetector = new GestureDetector(this, new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
          /** Respond to a next gesture. */
          @Override
          public void onNext(){
            onNextMonth();
          }
          
          /** Respond to a previous gesture. */
          @Override
          public void onPrevious(){
            onPreviousMonth();
          }
        })
      );
    }
        
    // When the database does not open, an encrypted database still gets the view and a password
    // prompt. Otherwise the activity finishes with a toast. m_iContextMenuID is set only after a
    // successful open.
    ClSqlDatabase.OpenDatabaseResult result = App.initialize(this);
    if(result != ClSqlDatabase.OpenDatabaseResult.Success)
    {
      // If the database is encrypted then ask for the password.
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
      initializeView();
      m_iContextMenuID = R.menu.event_month_context;
    } //open database    
	}
	
	@Override
	protected void initializeView()
	{
	  super.initializeView();
    
		boolean bTabletMode = isTabletMode();
		int     id          = 0;
		
    if ( supportsClxViewPager() )
    {
      setContentView(R.layout.event_month_view2);
      // initializeView can run again (display size, category and private changes). The page list
      // is cleared because setContentView created a new, empty view pager.
      m_arrayMonthPages.clear();
    }
    else
      setContentView(R.layout.event_month_view);

    ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
    
    setTitle(R.string.calendar);

    if ( !supportsClxViewPager() )
    {
      boolean bUseCategoryColors = App.getPrefLong(getContext(), "calendarMonthViewCategoryColors") == 0;
      m_cGridCalendar = (GridView)findViewById(R.id.GridViewCalendar);
      m_cGridDaysOfWeek = (GridView)findViewById(R.id.GridViewDaysOfWeek);
      m_cGridDaysOfWeek.setAdapter(new DayOfWeekAdapter(this));
      m_cGridCalendar.setAdapter(new DayOfMonthAdapter(this, m_iThemeID, bTabletMode, m_cDaysOfMonth, m_iYear, m_iMonth, bUseCategoryColors));
      
      // The new interface uses its own month and year buttons.
      if ( App.useInterfaceV4OrHigher(getContext()) )
      {
        findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.VISIBLE);
        findViewById(R.id.LinearLayoutDate).setVisibility(View.GONE);
        m_cButtonMonth = (Button)findViewById(R.id.ButtonMonthNewInterface);
        m_cButtonYear  = (Button)findViewById(R.id.ButtonYearNewInterface);
        
        // Set the text color of the month and year.
        m_cButtonMonth.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground)?Color.WHITE:Color.BLACK);
        m_cButtonYear.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground)?Color.WHITE:Color.BLACK);
      }
      else
      {
        findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.GONE);
        findViewById(R.id.LinearLayoutDate).setVisibility(View.VISIBLE);
        m_cButtonMonth = (Button)findViewById(R.id.ButtonMonth);
        m_cButtonYear  = (Button)findViewById(R.id.ButtonYear);
      }
      
      m_cButtonYear.setText(Integer.toString(m_iYear));
      m_cButtonMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
      
      if(isTabletMode())
      {
        if(App.GetSdkVersion() < 14)
        {
          m_cButtonYear.setBackgroundResource(android.R.drawable.btn_default_small);
          m_cButtonMonth.setBackgroundResource(android.R.drawable.btn_default_small);
        }
        
        m_cGridCalendar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
      } //tablet mode
    } //support view pager
    
    if ( !supportsClxViewPager() )
    {
      ((ClxGridView)m_cGridCalendar).setOnSizeChangedListener(new ClxGridView.OnSizeChangedListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh)
        {
          if(h > oldh)
          {
            DayOfMonthAdapter adapter = (DayOfMonthAdapter)m_cGridCalendar.getAdapter();
            adapter.setGridViewHeight(h);
            m_cGridCalendar.invalidateViews();
          }
        } //onSizeChanged
      }); //onSizeChangedListener
      
      m_cButtonMonth.setOnClickListener(new View.OnClickListener() {    
        @Override
        public void onClick(View v)
        {
          GenericOptionList list = new GenericOptionList(EventsMonthViewActivity.this, m_cMonthsOfYear, getDialogTheme());
          list.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              GenericOptionList list = (GenericOptionList)dialog;
              // Only respond to the dialog result if it wasn't canceled.
              if(!list.m_bCanceled)
              {
                m_iMonth = ((MonthOfYearInfo)list.m_oResult).m_iMonth;
                onChangeDate();
              }
            }
          });
          list.show();
        } //onClick()
      });
      
      m_cButtonYear.setOnClickListener(new View.OnClickListener() {    
        @Override
        public void onClick(View v)
        {
          // 11 years centred on the shown year, 5 each side. For example 2020 lists 2015 through
          // 2025.
          Integer[] iYears = new Integer[11];
          
          for ( int iIndex = 0; iIndex < iYears.length; iIndex++ )
          {
            iYears[iIndex] = m_iYear - (iYears.length/2) + iIndex;
          }
          
          GenericOptionList list = new GenericOptionList(EventsMonthViewActivity.this, iYears, getDialogTheme());
          list.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              GenericOptionList list = (GenericOptionList)dialog;
              // Only respond to the dialog result if it wasn't canceled.
              if(!list.m_bCanceled)
              {
                m_iYear = (Integer)list.m_oResult;
                onChangeDate();
              }
            }
          });
          list.show();
        } //onClick()
      });
      
      m_cGridCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {      
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          Calendar cCalendar = Calendar.getInstance();
          cCalendar.set(m_cDaysOfMonth[position].m_iYear, m_cDaysOfMonth[position].m_iMonth, m_cDaysOfMonth[position].m_iDay, 0, 0, 0);
          cCalendar.set(Calendar.MILLISECOND, 0);
          
          Date date = cCalendar.getTime();
          long lMilliseconds = date.getTime();
          
          Intent intent = new Intent(EventsMonthViewActivity.this, EventsWeekViewActivity.class);
          intent.putExtra("DAYVIEW", true);          
          intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lMilliseconds)));
          startActivity(intent); 
          finish();
        } //onItemClick()
      });
                
      m_cGridCalendar.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
      {		
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(m_iContextMenuID, menu);
          
        	AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        	m_iContextMenuPos = adapterMenuInfo.position;
          
          // customize the menu based on the selected item
          adjustContextMenu(menu, adapterMenuInfo);
          displayAlternateContextMenu(menu);
          
          menu.clear(); //clear out the menu since the alternate context menu is shown instead
        }
      });
    } //support view pager
    
    if (supportsClxViewPager())
    {
      cViewPager.setOnPageChangedListener ( new ClxViewPager.OnPageChangedListener() {
        @Override
        public void onPageChanged(int iPosition)
        {
          // Page indexes in m_arrayMonthPages must match the view pager's page order. addMonthPage
          // inserts into both at the same index to keep this true.
          if ( iPosition < m_arrayMonthPages.size() )
          {
            EventMonthPage page = m_arrayMonthPages.get(iPosition);
            if ( page != null )
            {
              m_iYear  = page.m_iYear;
              m_iMonth = page.m_iMonth;
              
              // If we are close to the edge of our current builder then add
              // more month pages as necessary to both sides to make sure we 
              // have enough.
              Log.d(TAG, "onPageChanged(" + iPosition + ") Year: " + m_iYear + " Month: " + m_iMonth);
              // Only when a neighbour page is missing is work queued. The runnable re-checks all
              // three months against m_iYear and m_iMonth at run time, because further swipes may
              // have changed them during the 200 ms delay.
              if ( getMonthPage(m_iYear, m_iMonth - 1) == null || getMonthPage(m_iYear, m_iMonth + 1) == null ) 
              {
                m_handler.postDelayed(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    if ( getMonthPage(m_iYear, m_iMonth - 1) == null )
                      addMonthPage(m_iYear, m_iMonth - 1);
                    
                    if ( getMonthPage(m_iYear, m_iMonth) == null )
                      addMonthPage(m_iYear, m_iMonth);
                    
                    if ( getMonthPage(m_iYear, m_iMonth + 1) == null )
                      addMonthPage(m_iYear, m_iMonth + 1);                    
                    
                    ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
                    // Inserting a page before the current one shifts the indexes after it, so the
                    // current month is looked up again and reselected.
                    cViewPager.selectPageView(getMonthPageIndex(m_iYear, m_iMonth), false);
                  } //run
                }, 200);
              } //add new pages as necessary
            } //valid page
          } //valid position
        } //onPageChanged
      } ); // view pager page selected
    } //support view pager
    
    id = R.id.RelativeLayoutMain;
    EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(id), 3, this);
     
    id = R.id.LinearLayoutTitle;
    TitleBarHelper.addTitleBar(this,(LinearLayout)findViewById(id), this, 2);     
    
    initContextMenu();
    
    registerForContextMenu(findViewById(R.id.LinearLayoutRelativeChildren));
    registerForContextMenu(findViewById(R.id.RelativeLayoutMain));

    if ( supportsClxViewPager() )
    {
      // Add the current month now and the neighbouring months shortly after.
      addMonthPage(m_iYear, m_iMonth);
      m_handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          addMonthPage(m_iYear, m_iMonth - 1);
          addMonthPage(m_iYear, m_iMonth + 1); 
        }
      }, 1000);
    }
    
    initializeCategoryInfoArray();
    setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
    
    checkTimeZonePrompt(getContext());
	} //initializeView()
	
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The gesture detector is consulted here only for touches no view handled.
    boolean bResult = super.onTouchEvent(event);    
    
    if(!bResult && m_gestureDetector != null)
    {
      return m_gestureDetector.onTouchEvent(event);
    }

    return bResult;
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    boolean bResult = false;
    
    // The gesture detector sees every touch first. If it consumes one, child views never receive
    // it. In pager mode the detector is null and touches pass straight through.
    if ( m_gestureDetector != null )
      bResult = m_gestureDetector.onTouchEvent(event);
    
    if ( !bResult )
      bResult = super.dispatchTouchEvent(event);
    
    return bResult;
  }
  
	private void onNextMonth()
	{
    // The month wraps from December to January and the year moves with it. onPreviousMonth does
    // the reverse.
    m_iMonth++;
    if(m_iMonth > Calendar.DECEMBER)
    {
      m_iMonth = Calendar.JANUARY;
      m_iYear++;
    }	  
    onChangeDate();
	}
	
	private void onPreviousMonth()
	{
	  m_iMonth--;
    if(m_iMonth < Calendar.JANUARY)
    {
      m_iMonth = Calendar.DECEMBER;
      m_iYear--;
    }	  
    onChangeDate();
	}
	
	private void onChangeDate()
	{
	  Log.d(TAG, "onChangeDate()");
    if ( supportsClxViewPager() )
    {
      ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
      int          iIndex     = getMonthPageIndex(m_iYear, m_iMonth);
      // A month without a page gets one before it is selected. Pickers and go-to-date can jump to
      // any month.
      if ( iIndex < 0 )
        iIndex = addMonthPage(m_iYear, m_iMonth);
      cViewPager.selectPageView(iIndex, false);
      startFillData(m_iYear, m_iMonth); 
    }
    else
    {
      m_cButtonYear.setText(Integer.toString(m_iYear));
      m_cButtonMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
      m_cDaysOfMonth = DayOfMonthInfo.getAll(m_iYear, m_iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);
      DayOfMonthAdapter dayOfMonthAdapter = (DayOfMonthAdapter)m_cGridCalendar.getAdapter();
      dayOfMonthAdapter.recalculateHeight();
      startFillData();
    }
	}
	
  /** Starts filling the data of all month pages or of the current month. */
  private void startFillData()
  {
    if ( supportsClxViewPager() )
    {
      for ( EventMonthPage page : m_arrayMonthPages )
      {
        startFillData(page.m_iYear, page.m_iMonth);
      } //for each page
    }
    else
      startFillData(m_iYear, m_iMonth);
  } //startFillData
  
  /** Builds the internal table for the specified month, the data is filled when done. */
  private void startFillData(int iYear, int iMonth)
  {    
    long        lDateMin = 0;
    long        lDateMax = 0;
    Calendar    cCalendar = Calendar.getInstance();
    
    Log.d(TAG, "startFillData(" + iYear + ", " + iMonth + ")");
    // This range covers only the days of iMonth itself, not the leading and trailing days of the
    // grid. fillData queries the full grid range separately.
    cCalendar.set(iYear, iMonth, 1, 0, 0, 0);
    cCalendar.set(Calendar.MILLISECOND, 0);
    lDateMin = cCalendar.getTime().getTime();
    
    // getActualMaximum is evaluated before this set runs, while the calendar is on day 1 of
    // iMonth, so it yields that month's length. MILLISECOND stays 0 from the previous step, so the
    // range ends at 23:59:59.000 of the last day.
    cCalendar.set(iYear, iMonth, cCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
    lDateMax = cCalendar.getTime().getTime();
    
    // The EventMonthBuildObject comes back in onBuildInternalTableCompleted, which is how the
    // finished build knows which month page to fill.
    startBuildInternalTable(lDateMin, lDateMax, 0, 0L, new EventMonthBuildObject(iYear, iMonth));
  } //startFillData
	
	private void fillData(int iYear, int iMonth)
	{
	  Calendar ocalTableStart     = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	  Calendar calDateStart       = Calendar.getInstance();
	  String   sSubject           = null;
	  String   sEmoji             = null;
    boolean  bUseEmoji          = App.getPrefBool("calendarShowEmoji");
	  
    try
    {
      // Every exception in this method is caught and logged, so a failed fill leaves the grid
      // showing whatever it held before.
      DayOfMonthInfo[] cDaysOfMonth = m_cDaysOfMonth;
      EventMonthPage   currentPage  = null;
      if ( supportsClxViewPager() )
      {
        // In pager mode the days array belongs to the page for the requested month. If that page
        // no longer exists, nothing is filled.
        currentPage = getMonthPage(iYear, iMonth);
        if ( currentPage == null )
        {
          Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ") failed, invalid page");
          return;
        }
        
        cDaysOfMonth = currentPage.m_cDaysOfMonth;
      }
      
      Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ")");
      boolean bTabletMode = isTabletMode();
      
      // Build the start/end dates based on the current year and month.
      ocalTableStart.set(cDaysOfMonth[0].m_iYear, cDaysOfMonth[0].m_iMonth, cDaysOfMonth[0].m_iDay, 0, 0, 0);
      ocalTableStart.set(Calendar.MILLISECOND, 0);
      calDateStart.set(cDaysOfMonth[0].m_iYear, cDaysOfMonth[0].m_iMonth, cDaysOfMonth[0].m_iDay, 0, 0, 0);
      calDateStart.set(Calendar.MILLISECOND, 0);
      long lDateStart = calDateStart.getTimeInMillis();
      
      // Add a day so that the search end date always starts at 12:00:00AM
      int iLast = cDaysOfMonth.length-1;
      ocalTableStart.set(cDaysOfMonth[iLast].m_iYear, cDaysOfMonth[iLast].m_iMonth, cDaysOfMonth[iLast].m_iDay, 0, 0, 0);
      ocalTableStart.add(Calendar.DATE, 1);
      
      calDateStart.set(cDaysOfMonth[iLast].m_iYear, cDaysOfMonth[iLast].m_iMonth, cDaysOfMonth[iLast].m_iDay, 0, 0, 0);
      calDateStart.add(Calendar.DATE, 1);
      long lDateEnd = calDateStart.getTimeInMillis();
      
      // Clear the entries of each displayed day.
      for(int iDay = 0; iDay < cDaysOfMonth.length; iDay++)
      {
        // Entry lists are cleared before the query. Without this, each refill would add the same
        // events again.
        cDaysOfMonth[iDay].m_listObjects.clear();
      } //for iDay
        
      // Get the internal events of the displayed range.
      boolean bAllowPrivate      = !m_bHidePrivate;
      long    lShowCompleted     = App.getPrefLong("calendarShowCompleted");
      boolean bIncludeAllDay     = (App.getPrefLong("monthViewShowAllday") == 1);
      
      if ( App.isActivityTypeSupported() && ActivityTypes.Instance != null )
        ActivityTypes.Instance.verifyCache();
      
      Cursor cInternalEvent = null;
      if ( App.DB != null )
        cInternalEvent = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, getCategoryFilter(), lDateStart, lDateEnd, bAllowPrivate, lShowCompleted, false, bIncludeAllDay);
      if(cInternalEvent != null)
      {
        int        iDayLast = 0;
        for(boolean bValid = cInternalEvent.moveToFirst(); bValid; bValid = cInternalEvent.moveToNext())
        {
          // These column indexes depend on the order of InternalEvents.Fields.FIELDS_JOINED. The
          // date is read from column 2, start and end times from 4 and 5, all-day from 6, colour
          // from 8, emoji from 11, subject from 13, recurrence from 16, private from 17 and
          // complete from 20. Reordering that projection breaks every read here.
          long    lEventDate  = cInternalEvent.getLong(2);
          int     iColor      = cInternalEvent.getInt(8);
          boolean bIsComplete = false;
          sSubject = cInternalEvent.getString(13);
          boolean bAllDay     = (cInternalEvent.getInt(6)==1); //check for all day event?
          long    lStartTime  = cInternalEvent.getLong(4); //start time in milliseconds
          long    lEndTime    = cInternalEvent.getLong(5); //end time in milliseconds
          bIsComplete         = (cInternalEvent.getLong(20) == 1);
           
          sEmoji   = cInternalEvent.getString(11);
          
          String sRecurrence = cInternalEvent.getString(16);
          
          // Skip this entry if we are filtering out recurring entries that are weekly.
          if(!m_bShowWeeklyRecurrings && (sRecurrence != null && sRecurrence.length() > 0) )
          {
            RecurringHelper recurring = new RecurringHelper(sRecurrence, 0);
            if(recurring.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY)
              continue;
          } //if we are filtering out weekly recurring entries
          
          if ( App.isActivityTypeSupported() )
          {
            ActivityTypeInfo info = ActivityTypes.Instance.getActivityTypeInfo(sSubject);
            if ( info != null ) 
            {
              if ( bUseEmoji )
              {
                sSubject = info.SubjectNoType;
                
                // If the current subject doesn't have any emoji characters in it then
                // try to extract the emoji and add it to the front of the subject.
                if ( Utility.isNullOrEmpty(sEmoji) )
                {
                  sEmoji   = EmojiHelper.getEmojiFromFront(sSubject);
                  sSubject = EmojiHelper.removeEmojiFromFront ( sSubject );
                }
                
                if ( Utility.isNullOrEmpty(sEmoji) )
                  sEmoji = info.Emoji;
              } //use emoji
              else
              {
                if ( info.TypeData != null )
                  sSubject = info.TypeData.combineType(info.SubjectNoType, ActivityTypeHelper.FormatType.AbbreviationWithParenthesis);
              } //don't use emoji, use include type abbreviation
            } //activity type info
          } //check for activity type support
          else
          {
            // If the current subject doesn't have any emoji characters in it then
            // try to extract the emoji and add it to the front of the subject.
            if ( Utility.isNullOrEmpty(sEmoji) )
              sEmoji = EmojiHelper.getEmojiFromFront(sSubject);
            sSubject = EmojiHelper.removeEmojiFromFront ( sSubject );
          }
          
          if ( sEmoji != null && sEmoji.length() > 0 && bUseEmoji )
            sSubject = sEmoji + sSubject;
          
          calDateStart.setTimeInMillis(lEventDate);
          int iEventDay   = calDateStart.get(Calendar.DAY_OF_MONTH);
          int iEventMonth = calDateStart.get(Calendar.MONTH);
          int iEventYear  = calDateStart.get(Calendar.YEAR);
          
          boolean bIsPrivate = (cInternalEvent.getInt(17)==1);
          
          // On phone sizes we only display the first entry for a day so lets skip
          // entries on already set days.
          if(iEventDay == iDayLast && bTabletMode == false)
            continue;
          
          // The search assumes cDaysOfMonth is in date order. It stops at the matching cell, or at
          // the first cell past the event's day, month or year, by jumping iIndex to the end.
          for(int iIndex = 0; iIndex < cDaysOfMonth.length; iIndex++)
          {
            // If we found the day that the calendar event is on then lets add the details
            // to that day.
            if(iEventDay == cDaysOfMonth[iIndex].m_iDay && iEventMonth == cDaysOfMonth[iIndex].m_iMonth)
            {
              // A colour of 0 is shown as white. Each matching event overwrites the cell colour,
              // so the last event on a day sets it.
              if(iColor == 0)
                iColor = Color.rgb(255,255,255);
              if(iColor == Color.rgb(126, 126, 126))
                iColor = Color.rgb(125, 218, 175); //replace the old gray color
              cDaysOfMonth[iIndex].m_bHasRecord = true;
              cDaysOfMonth[iIndex].m_iColor = iColor;
              
              if(bTabletMode)
              {
                EventInfo eventInfo = new EventInfo();
                
                eventInfo.m_sDescription = sSubject;
                eventInfo.m_lStartTime   = lStartTime;
                eventInfo.m_lEndTime     = lEndTime;
                eventInfo.m_bAllday      = bAllDay;
                eventInfo.m_iColor       = iColor;
                eventInfo.m_bIsPrivate   = bIsPrivate;
                eventInfo.m_bIsComplete  = bIsComplete;
                
                cDaysOfMonth[iIndex].m_listObjects.add(eventInfo);
                
                // The description is trimmed after the object is added, which still changes the
                // listed entry because the list holds the same object.
                if(eventInfo.m_sDescription != null)
                  eventInfo.m_sDescription = eventInfo.m_sDescription.trim();
              }
              
              iIndex = cDaysOfMonth.length;
            } //Found our day of the month
            // Days are past the event's day, we can exit the loop
            else if(cDaysOfMonth[iIndex].m_iYear == iEventYear
                    && cDaysOfMonth[iIndex].m_iMonth == iEventMonth
                    && cDaysOfMonth[iIndex].m_iDay > iEventDay)
            {
              iIndex = cDaysOfMonth.length;
            }
            // Days are in next month, we can exit the loop
            else if(cDaysOfMonth[iIndex].m_iYear == iEventYear
                    && cDaysOfMonth[iIndex].m_iMonth > iEventMonth
                    )
            {
              iIndex = cDaysOfMonth.length;
            }
            // Days are in next year, we can exit the loop
            else if(cDaysOfMonth[iIndex].m_iYear > iEventYear)
            {
              iIndex = cDaysOfMonth.length;
            } //next year
          } //for each day of the month, find the day that the calendar event is on
          iDayLast = iEventDay;
        } //while there are records in the cursor
        
        cInternalEvent.close();
        
        // Sort the days of the month entries. Entries are sorted like this:
        // 1. All day events.
        // 2. Events sorted by their start times.
        // 3. Events sorted by their descriptions.
        for ( int iIndex = 0; iIndex < cDaysOfMonth.length; iIndex++ )
        {
          // EventInfo is used as its own comparator. The per-day sort puts all-day entries first,
          // then earlier start times, then descriptions in natural string order.
          Collections.sort(cDaysOfMonth[iIndex].m_listObjects, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
              EventInfo e1 = (EventInfo)o1;
              return e1.compare(e1, (EventInfo)o2);
            }          
          });
        } //for each list to sort
      } //valid cursor
      
      // Refresh the view.
      if ( supportsClxViewPager() )
      {
        BaseAdapter adapter = (BaseAdapter)currentPage.m_cGridCalendar.getAdapter();
        adapter.notifyDataSetChanged();
      }
      else
      {
        BaseAdapter adapter = (BaseAdapter)m_cGridCalendar.getAdapter();
        adapter.notifyDataSetChanged();
      }
    } //try
    catch(Exception e)
    {
      Log.e(TAG, "fillData()", e);
    } //catch
	} //fillData()

  @Override 
  public boolean onEventMenu(int id)
  {
    // The today item of the menu bar.
    if(id == 3)
    {
      scrollToToday();
      return true;
    }
    
    return false;
  } //onEventMenu  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    switch(requestCode)
    {
      // Returned from the event options.
      case ACTIVITY_OPTIONS:
        startFillData();
        break;
        
      // Returned from adding an event.
      case EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD:
        startFillData();
        break;
    } //switch
  } //onActivityResult()

  @Override
  public long getAddDate()
  {
    Calendar cCalendar = Calendar.getInstance();
    long     lDate     = this.getDateFromIntent();
    Calendar cIntentDate = Calendar.getInstance();

    if(lDate != 0)
    {
      cIntentDate.setTimeInMillis(lDate);
    } //check for a date in the intent
    
    int iYear  = cCalendar.get(Calendar.YEAR);
    int iMonth = cCalendar.get(Calendar.MONTH);
    // If the current month/year is same as this view then just use the current day
    // of the month, if this is a different date then we want to set the date to the
    // middle of this month so use half the number of days in the month.
    if(iYear != m_iYear || iMonth != m_iMonth)
    {
      // If we have a date from the intent that matches our view then use it, 
      // otherwise use the middle of the month date.
      if(lDate != 0 && cIntentDate.get(Calendar.YEAR) == m_iYear
                    && cIntentDate.get(Calendar.MONTH) == m_iMonth)
      {
        cCalendar.setTimeInMillis(lDate);
      }
      else
      {
        cCalendar.set(Calendar.YEAR, m_iYear);
        cCalendar.set(Calendar.MONTH, m_iMonth);
        cCalendar.set(Calendar.DAY_OF_MONTH, cCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) / 2);
      }
    } //check for different month/year of intent date
    // Minutes, seconds and milliseconds are cleared but the hour is kept, so the add date falls on
    // the current hour.
    cCalendar.set(Calendar.MINUTE, 0);
    cCalendar.set(Calendar.SECOND, 0);
    cCalendar.set(Calendar.MILLISECOND, 0);
    
    return cCalendar.getTimeInMillis();
  } //getAddDate
  
  @Override
  public long getEventDate() { return getAddDate(); }
    
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    super.onCreateOptionsMenu(menu);
    
    getMenuInflater().inflate(R.menu.event_view_menu, menu);    
    return true;
  } //onCreateOptionsMenu  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {    
    super.onOptionsItemSelected(item);
    
    return onMenuItem(item.getItemId());
  } //onOptionsItemSelected
  
  @Override
  public boolean onMenuItem(int id)
  {
    boolean bResult = super.onMenuItem(id);
    
    switch(id) 
    {
      case R.id.item_menu_categories:
        showDialog(DIALOG_CATEGORY_FILTER);
        bResult = true;
        break;
        
      case R.id.item_menu_gotodate:
        onGoToDate();
        break;
        
      case R.id.item_menu_show_weekly_recurrings:
        onShowWeeklyRecurrings();
        bResult = true;
        break;
        
      case R.id.item_menu_today:
        scrollToToday();
        bResult = true;
        break;
          
      case R.id.item_menu_map_nearby:
        onMapNearby();
        bResult = true;
        break;
        
      case R.id.item_menu_show_completed:
        onShowCompleted();
        break;
    }
    
    // The context menu position is reset after every menu action. A later add without a long press
    // then falls back to getAddDate.
    m_iContextMenuPos = -1;
    return bResult;
  } //onMenuItem
  
  @Override
  public void onAdd()
  {
    super.onAdd();
    
    Intent intent = new Intent(this, EventActivity.class);     
    intent.setAction(Intent.ACTION_INSERT);
    
    DayOfMonthInfo[] cDaysOfMonth = null;
    
    // Get the days of this month so we can choose which day we want to insert
    // a new event on.
    if ( supportsClxViewPager() )
    {
      EventMonthPage currentPage = getMonthPage(m_iYear, m_iMonth);
      cDaysOfMonth = currentPage.m_cDaysOfMonth;
    }
    else
      cDaysOfMonth = m_cDaysOfMonth;
    
    // If the user opened the context menu, we will use the day they selected.
    if ( m_iContextMenuPos >= 0 && cDaysOfMonth != null && m_iContextMenuPos < cDaysOfMonth.length )
    {
      Calendar cal = Calendar.getInstance();
      cal.set(cDaysOfMonth[m_iContextMenuPos].m_iYear, cDaysOfMonth[m_iContextMenuPos].m_iMonth, cDaysOfMonth[m_iContextMenuPos].m_iDay, 0, 0, 0 );
      intent.putExtra("displayDay", cal.getTimeInMillis());
    } //if we have a selected day
    else
      intent.putExtra("displayDay", getAddDate());
    
    String sCurrentCategory = getFirstCategoryFilter();
    // "*" and "-" are not real categories. The filter category is passed only when it is neither
    // of these and no default calendar category is set.
    if(sCurrentCategory != null && !sCurrentCategory.equalsIgnoreCase("*") && !sCurrentCategory.equalsIgnoreCase("-"))
    {
      // If we don't have a default category for calendar entries then use the
      // filter category.
      String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
      if(sDefaultCategory == null || sDefaultCategory.length() == 0)
        intent.putExtra("extraCategory", sCurrentCategory);
    } //category specified
    
    // Request code 16000 is matched in onActivityResult to refill the calendar after an add.
    startActivityForResult(intent, EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD);
  } //onAdd()
  
  @Override
  public void onOptions()
  {
    super.onOptions();
    if(m_arrayAlternateContextItems != null)
      startActivityForResult(new Intent(this, EventsOptionsActivity.class), ACTIVITY_OPTIONS);
    else
      openContextMenu(findViewById(R.id.RelativeLayoutMain));
  } //onOptions
  
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Without an open database nothing else on resume runs, including the widget snapshots
		// onPause compares against.
		if(App.DB == null)
		  return;
		
		App.setPrefStr("lastScreen", EventsMonthViewActivity.class.getName());
		
    // Save that we are viewing month view mode.
    if(App.getPrefLong("eventLastView") != 3)
    {
      App.setPrefLong("eventLastView", 3);
      postPrefCommit(true);
    }	    
		
    // Re-read on every resume so a change made on another screen applies here before the next
    // fill.
    m_bShowWeeklyRecurrings = App.getPrefBool("calendarShowWeeklyRecurring");
    
    // Change the displayed date to the current date.
    if ( m_iYear == 1969 )
    {
      Calendar cal = Calendar.getInstance();
      m_iYear  = cal.get(Calendar.YEAR);
      m_iMonth = cal.get(Calendar.MONTH); //0-11
    }
    
    if ( !supportsClxViewPager() )
      onChangeDate();
    
    // Widget settings are snapshotted on resume. onPause compares against this snapshot and
    // updates only the widgets whose settings changed.
    m_valuesWidgetSettingsTodayLarge  = WidgetTodayLarge.getWidgetSettings(getContext());
    m_valuesWidgetSettingsTodaySmall  = WidgetTodaySmall.getWidgetSettings(getContext());
    m_valuesWidgetSettingsTasksLarge  = WidgetTasksLarge.getWidgetSettings(getContext());
    m_valuesWidgetSettingsMonthView   = WidgetMonthView.getWidgetSettings(getContext());
	}

  @Override
  protected void onBuildInternalTableCompleted(int iResult, Object obj)
  {
    super.onBuildInternalTableCompleted(iResult, obj);
        
    // obj must be the EventMonthBuildObject passed to startBuildInternalTable. Any other object
    // fails the cast.
    EventMonthBuildObject   buildObject = (EventMonthBuildObject)obj;
    fillData(buildObject.m_iYear, buildObject.m_iMonth);
  } //onBuildInternalTableComplete
  
  protected void onGoToDate()
  {
    Calendar calendar = Calendar.getInstance();
    // The day is set to 1 before the month and year. Otherwise a day such as the 31st could roll
    // over when the target month is shorter.
    calendar.set(Calendar.DATE, 1);
    calendar.set(Calendar.MONTH, m_iMonth);
    calendar.set(Calendar.YEAR, m_iYear);
    
    showDatePickerDialog(calendar.getTimeInMillis(), new DatePickerDialogCallback() {
      @Override
      public void onResult(final long oResult)
      {  
        // A result of 0 means no date was chosen and is ignored.
        if ( oResult != 0 )
          onGoToDate(oResult);
      } //onResult()      
    }); // show date picker
  } //onGoToDate
  
  protected void onGoToDate(long lDate)
  { 
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(lDate);
    m_iYear  = cal.get(Calendar.YEAR);
    m_iMonth = cal.get(Calendar.MONTH);
    
    Log.d(TAG, "onGoToDate(" + m_iYear + ", " + m_iMonth + ")");
    onChangeDate(); //refresh our month/year buttons and days
  } //onGoToDate()
  
  @Override
  protected boolean isTabletMode()
  {
    return true;
  } //isTabletMode
  
  @Override
  protected void onChangeDisplaySize(int iDisplaySizeID)
  {
    // The old size is read before super runs, because super updates m_iDisplaySizeID.
    int iOldDisplaySize = m_iDisplaySizeID;
    
    super.onChangeDisplaySize(iDisplaySizeID);
    
    // If we've changed the display size then refresh the view, on the old
    // interface ask the user if they wish to save it for the event views.
    if(iOldDisplaySize != iDisplaySizeID)
    {
      if ( App.useInterfaceV4OrHigher(getContext()) )
      {
        onChangeDisplaySizeRefresh();
      }
      else
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.change_display_size_question);
        // Yes also stores the new display size for the event view and event edit screens. No only
        // refreshes this screen.
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            onChangeDisplaySizeRefresh();
            DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
            DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
          } // onClick
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            onChangeDisplaySizeRefresh();
          } // onClick
        });
        builder.show();        
      }
    } //if we've changed the display size
    
    // Re-calculate the number of weeks to display based on if we are a 
    // tablet display or not.
    if(isTabletMode())
      m_iWeeksPerMonth = 5;
    else
      m_iWeeksPerMonth = 6;
  } //onChangeDisplaySize()
  
  protected void onChangeDisplaySizeRefresh()
  {
    boolean bTabletMode = isTabletMode();
    
    initializeView();
    
    if ( !supportsClxViewPager() )
    {
      ((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).notifyDataSetChanged();
      ((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).setTabletMode(bTabletMode);
    }
    
    if(bTabletMode)
      startFillData();
  } //onChangeDisplaySizeRefresh()
  
  @Override
  protected void onShowPrivate()
  {
    super.onShowPrivate();
    
    onChangeDisplaySizeRefresh();
  }
  
  @Override
  protected boolean isPrivate(long id)
  {
    boolean   bResult         = false;
    Cursor    cInternalEvents = null;
    
    if ( App.DB != null )
      cInternalEvents = App.DB.getInternalEvent(id, true);
    if(cInternalEvents != null)
    {
      // An event is private only if its row exists and column 17 is 1. A missing row reads as not
      // private.
      if(cInternalEvents.moveToFirst() && cInternalEvents.getInt(17)==1)
        bResult = true;
      cInternalEvents.close();
    } //if valid cursor
    
    return bResult;
  } //isPrivate()
  
  /** Lets the user select which completed records are shown. */
  protected void onShowCompleted()
  {
    ArrayList<GenericOptionList.GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
    
    long lCompletedOption = App.getPrefLong("calendarShowCompleted");
    int  iSelected        = -1;
    // The stored option is preselected. If no option has that ID, nothing is preselected (-1).
    for(int iIndex = 0; iIndex < arrayOptions.size(); iIndex++)
    {
      if(arrayOptions.get(iIndex).m_lID == lCompletedOption)
      {
        iSelected = iIndex;
        break;
      }
    } //for each option
    
    showGenericSelection(arrayOptions, iSelected, false, new SelectionDlgCallback()
    {
      @Override
      public void onResult(ArrayList<Object> oResult, boolean[] iValues, int iButton)
      {
        // Only the first selected option is used. An empty or null result leaves the preference
        // unchanged.
        if(oResult != null && oResult.size() > 0)
        {
          GenericOptionList.GenericOption newOption = (GenericOptionList.GenericOption)oResult.get(0);
          if ( newOption != null )
          {
            App.setPrefLong("calendarShowCompleted", newOption.m_lID);
            startFillData();
          } //was a valid option selected
        } //valid result and size
      } //onResults()
      
      @Override
      public void onCancel() {}
    }); 
  } //onShowCompleted
  
  @Override
  protected void adjustAlternateContextMenu()
  {
    super.adjustAlternateContextMenu();
    
    // The show-completed entry's selection text is refreshed from the stored preference each time
    // the menu is adjusted, so it shows the current setting.
    for(int iIndex = 0; iIndex < m_arrayAlternateContextItems.size(); iIndex++)
    {
      final GenericOptionList.GenericOption currentOption = m_arrayAlternateContextItems.get(iIndex);
      if(currentOption.m_lID == 2131429146L)
        currentOption.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
    } //for each entry in the context menu
  } //adjustAlternateContextMenu()
  
  @Override
  protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
  {
    // customize the menu based on the selected item
    super.adjustContextMenu(menu, menuInfo);
    
    MenuItem menuItem = menu.findItem(R.id.item_menu_show_completed);
    // Only do this for plan plus
    if(menuItem != null && App.isPlanPlus(getContext()))
    {
      // Here the show-completed check mark defaults to on (1) when the preference was never set.
      if(App.getPrefLong("calendarShowCompleted", 1) == 1)
        menuItem.setChecked(true);
    }
    
    menuItem = menu.findItem(R.id.item_menu_show_weekly_recurrings);
    if(menuItem != null)
    {
      menuItem.setChecked(m_bShowWeeklyRecurrings);
    }
  } //adjustContextMenu()
  
  /** Adds a new page of the specified year and month.
   *  @param       iYear     The year of the month page.
   *  @param       iMonth    The month of the month page.
   *  @return                The index of the inserted view, -1 if could
   *                         not add the page.
   */
  protected int addMonthPage(int iYear, int iMonth)
  {
    boolean      isTabletMode         = isTabletMode();
    ClxViewPager cViewPager           = (ClxViewPager)findViewById(R.id.viewpager);
    boolean      bUseCategoryColors   = App.getPrefLong(getContext(), "calendarMonthViewCategoryColors") == 0;
    
    // Wrap months outside of the year into the previous or next year.
    if ( iMonth < 0 )
    {
      iYear   = iYear - 1;
      iMonth  = 11;
    }
    else if ( iMonth > 11 )
    {
      iYear   = iYear + 1;
      iMonth  = 0;
    }
    // A month that already has a page is not added twice. -1 is returned and the existing page is
    // left untouched.
    if ( getMonthPage(iYear, iMonth) != null )
    {
      Log.d(TAG, "addMonthPage(" + iYear + ", " + iMonth + ") ignoring, year/month already present");
      return -1;
    }
    
    Log.d(TAG, "addMonthPage(" + iYear + ", " + iMonth + ")");
    EventMonthPage page   = new EventMonthPage(iYear, iMonth);
    page.m_cDaysOfMonth   = DayOfMonthInfo.getAll(iYear, iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);
    page.m_cLinearLayout  = (LinearLayout)View.inflate(getContext(), R.layout.event_month_view_page, null);    
    page.m_cGridCalendar  = (ClxGridView)page.m_cLinearLayout.findViewById(R.id.GridViewCalendar);
    
    updateAllFonts(page.m_cLinearLayout);
    
    // The new interface draws the date header in the day header background color.
    if ( App.useInterfaceV4OrHigher(getContext()) )
    {
      page.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
      page.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
    }
    
    ClxGridView cGridCalendar  = page.m_cGridCalendar;
    GridView    cGridDaysOfWeek = (GridView)page.m_cLinearLayout.findViewById(R.id.GridViewDaysOfWeek);
    cGridDaysOfWeek.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);
    DayOfMonthAdapter adapterDays = new DayOfMonthAdapter(getContext(), m_iThemeID, isTabletMode, page.m_cDaysOfMonth, page.m_iYear, page.m_iMonth, bUseCategoryColors);
    DayOfWeekAdapter  adapterWeek = new DayOfWeekAdapter(getContext());
    cGridDaysOfWeek.setAdapter(adapterWeek);    
    cGridCalendar.setAdapter(adapterDays);    
    
    Button buttonMonth = null;
    Button buttonYear  = null;
    // The new interface uses its own month and year buttons.
    if ( App.useInterfaceV4OrHigher(getContext()) )
    {
      page.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.VISIBLE);
      page.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setVisibility(View.GONE);
      page.m_cLinearLayout.findViewById(R.id.viewButtonBarBottom).setVisibility(View.VISIBLE);
      buttonMonth = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonMonthNewInterface);
      buttonYear  = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonYearNewInterface);
      
      // Set the text color of the month and year.
      buttonMonth.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground)?Color.WHITE:Color.BLACK);
      buttonYear.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground)?Color.WHITE:Color.BLACK);    
    }
    else
    {
      page.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.GONE);
      page.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setVisibility(View.VISIBLE);
      buttonMonth = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonMonth);
      buttonYear  = (Button)page.m_cLinearLayout.findViewById(R.id.ButtonYear);
    }
    buttonYear.setText(Integer.toString(iYear));
    buttonMonth.setText(m_cMonthsOfYear[iMonth].m_sName);
    
    // Fill and configure the week numbers views.
    ClxLinearLayout cLinearLayoutWeekNumbers = (ClxLinearLayout)page.m_cLinearLayout.findViewById(R.id.LinearLayoutWeekNumbers);
    cLinearLayoutWeekNumbers.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);
    
    // Figure out the padding based off the day of week font, this will allow
    // us to push down the first row of week number views so they line up with
    // the week names.
    TextView textDow = new TextView(getContext());
    updateFont(textDow);
    if ( m_iDisplaySizeID == 3 )
      textDow.setTextAppearance(getContext(), R.style.TypeAThemeBold );
    else if ( m_iDisplaySizeID == 1 )
      textDow.setTextAppearance(getContext(), R.style.BusinessThemeBold_Small );
    else
      textDow.setTextAppearance(getContext(), R.style.DelightfulThemeBold_Small );
    
    textDow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  // any
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); // any        
    // The top padding equals the measured height of a text view styled like the day-of-week
    // header. This pushes the first week number down so it lines up with the first grid row
    // instead of the header.
    cLinearLayoutWeekNumbers.setPadding(0, textDow.getMeasuredHeight(), 0, 0);
    if ( App.getPrefLong("weekNumber", 0) == 0 )
      cLinearLayoutWeekNumbers.setVisibility(View.GONE);
    else
    {
      cLinearLayoutWeekNumbers.setVisibility(View.VISIBLE);
      
      float density = App.getDisplayMetrics(getContext()).density;
      page.m_cGridCalendar.setPadding(0, 0, 0, 0);
    }
    
    if(isTabletMode)
    {
      cGridCalendar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
      
      if(App.GetSdkVersion() < 14)
      {
        buttonYear.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.btn_default_small));
        buttonMonth.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.btn_default_small));
      } //low api
    } //tablet mode
    
    final EventMonthPage final_page = page;
    cGridCalendar.setOnSizeChangedListener(new ClxGridView.OnSizeChangedListener() {
      @Override
      public void onSizeChanged(int w, int h, int oldw, int oldh)
      {
        Log.d(TAG, "onSizeChanged() height = " + h);
        if(h > oldh)
        {          
          DayOfMonthAdapter adapter = (DayOfMonthAdapter)final_page.m_cGridCalendar.getAdapter();
          adapter.setGridViewHeight(h);
          final_page.m_cGridCalendar.invalidateViews();
        } //check for view size change
      } //onSizeChanged
    }); //onSizeChangedListener
    
    cGridCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {      
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Don't show the day view if the context menu is visible.
        if(m_bContextMenuVisible)
          return;
        
        Calendar cCalendar = Calendar.getInstance();
        // The tapped cell is turned into local midnight in milliseconds and sent as the last path
        // segment of the Events URI. The month view then finishes.
        cCalendar.set(final_page.m_cDaysOfMonth[position].m_iYear, final_page.m_cDaysOfMonth[position].m_iMonth, final_page.m_cDaysOfMonth[position].m_iDay, 0, 0, 0);
        cCalendar.set(Calendar.MILLISECOND, 0);
        
        Date date = cCalendar.getTime();
        long lMilliseconds = date.getTime();
        
        Intent intent = new Intent(EventsMonthViewActivity.this, EventsWeekViewActivity.class);
        intent.putExtra("DAYVIEW", true);          
        intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lMilliseconds)));
        startActivity(intent); 
        finish();
      } //onItemClick()
    });
              
    cGridCalendar.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {		
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(m_iContextMenuID, menu);
        
      	AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
      	// The long-pressed cell index is kept in m_iContextMenuPos so onAdd can insert on that
      	// day.
      	m_iContextMenuPos = adapterMenuInfo.position;
        
        // customize the menu based on the selected item
        adjustContextMenu(menu, adapterMenuInfo);
        displayAlternateContextMenu(menu);
        
        // The inflated menu only supplies the items for the alternate menu shown above. It is then
        // emptied so the standard context menu does not also appear.
        menu.clear(); //clear out the menu since the alternate context menu is shown instead
      }
    });
    
    final EventMonthPage final_page2 = page;
    buttonMonth.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v)
      {
        if ( App.useInterfaceV4OrHigher(getContext()) )
        {
          MonthPickerDialog monthPicker = new MonthPickerDialog(getContext());
          monthPicker.setSelectedDate(m_iYear, m_iMonth);
          monthPicker.setThemeID(m_iThemeID);
          monthPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              MonthPickerDialog.MonthPickerResult result = ((MonthPickerDialog)dialog).getResult();
              if ( result != null && result.Result )
              {
                m_iMonth = result.Month;
                m_iYear = result.Year;
                onChangeDate();
              }
            }
          });
          monthPicker.show();       
        }
        else
        {
          GenericOptionList list = new GenericOptionList(EventsMonthViewActivity.this, m_cMonthsOfYear, getDialogTheme());
          list.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              GenericOptionList list = (GenericOptionList)dialog;
              // Only respond to the dialog result if it wasn't canceled.
              if(!list.m_bCanceled)
              {
                m_iMonth = ((MonthOfYearInfo)list.m_oResult).m_iMonth;
                // The year comes from the page whose button was tapped, not from m_iYear, so the
                // chosen month lands in the shown year.
                m_iYear  = final_page2.m_iYear;
                onChangeDate();
              }        
            }
          });
          list.show();
        }
      } //onClick()
    });
    
    buttonYear.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v)
      {        
        if ( App.useInterfaceV4OrHigher(getContext()) )
        {
          YearPickerDialog yearPicker = new YearPickerDialog(getContext());
          yearPicker.setSelectedDate(m_iYear);
          yearPicker.setThemeID(m_iThemeID);
          yearPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              YearPickerDialog.YearPickerResult result = ((YearPickerDialog)dialog).getResult();
              if ( result != null && result.Result )
              {
                m_iYear = result.Year;
                onChangeDate();
              }
            }
          });
          yearPicker.show();           
        }
        else
        {
          // 11 years centred on this page's year, for example 2015 through 2025 for 2020. The
          // month is taken from the page so the chosen year opens the same month.
          Integer[] iYears = new Integer[11];
          
          for ( int iIndex = 0; iIndex < iYears.length; iIndex++ )
            iYears[iIndex] = final_page2.m_iYear - (iYears.length/2) + iIndex;
          
          GenericOptionList list = new GenericOptionList(EventsMonthViewActivity.this, iYears, getDialogTheme());
          list.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              GenericOptionList list = (GenericOptionList)dialog;
              // Only respond to the dialog result if it wasn't canceled.
              if(!list.m_bCanceled)
              {
                m_iMonth = final_page2.m_iMonth;
                m_iYear  = (Integer)list.m_oResult;
                onChangeDate();
              }
            }
          });
          list.show();
        }
      } //onClick()
    });
    
    final LinearLayout final_cLinearLayoutWeekNumbers2 = cLinearLayoutWeekNumbers;
    final EventMonthPage final_page3 = page;
    cLinearLayoutWeekNumbers.setOnSizeChangedListener(new ClxLinearLayout.OnSizeChangedListener() {
      @Override
      public void onSizeChanged(int w, int h, int oldw, int oldh)
      {
        if ( h > 0 )
        {
          int paddingTop  = final_cLinearLayoutWeekNumbers2.getPaddingTop();
          // weeks is the row count of the page grid, for example 42 days / 7 = 6 or 35 / 7 = 5.
          // rowHeight spreads the height below the top padding evenly, for example (620 - 20) / 6
          // = 100 pixels per week number.
          int weeks       = final_page3.m_cDaysOfMonth.length / 7;
          int rowHeight   = (h-paddingTop) / weeks;
          int childCount  = final_cLinearLayoutWeekNumbers2.getChildCount();
          
          // Add the child views if necessary.
          if ( childCount == 0 )
          {
            ClxSimpleDateFormat format = ClxSimpleDateFormat.getWNFormat(getContext(), m_iFirstDayOfWeek);
            Calendar            calendar = Calendar.getInstance();
            for ( int i = 0; i < weeks; i++ )
            {
              TextView textView = new TextView(getContext());
              updateFont(textView);
              
              // Set the week number text.
              calendar.set(Calendar.YEAR, final_page3.m_cDaysOfMonth[i*7].m_iYear);
              calendar.set(Calendar.MONTH, final_page3.m_cDaysOfMonth[i*7].m_iMonth);
              calendar.set(Calendar.DATE, final_page3.m_cDaysOfMonth[i*7].m_iDay);
              textView.setText(format.format(calendar));
              Log.d(TAG, "layoutWeekNumbers: " + final_page3.m_cDaysOfMonth[i*7].m_iYear + "-" + final_page3.m_cDaysOfMonth[i*7].m_iMonth + "-" + final_page3.m_cDaysOfMonth[i*7].m_iDay + ", " + format.format(calendar));
              
              if(App.GetSdkVersion() >= 4)
                textView.setGravity(Gravity.CENTER_VERTICAL);
              
              LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
              final_cLinearLayoutWeekNumbers2.addView(textView, params);
            } // create each text view
          } // childCount == 0
          
          // Adjust the layout of the child views.
          for ( int i = 0; i < weeks; i++ )
          {
            TextView textView = (TextView)final_cLinearLayoutWeekNumbers2.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
            params.height = rowHeight;
          } // each child
        } // valid height
      } // onSizeChanged
    }); // week numbers size changed listener  
    
    int iInsertIndex = -1;
    // Find the index to insert this new view at. We want them in sequential order.
    for ( int iIndex = 0, iMax = m_arrayMonthPages.size(); iIndex < iMax; iIndex++ )
    {
      EventMonthPage currentPage = m_arrayMonthPages.get(iIndex);
      if ( iYear < currentPage.m_iYear ||
           iYear == currentPage.m_iYear && iMonth < currentPage.m_iMonth )
      {
        iInsertIndex = iIndex;
        break;
      }
    }
    
    // If no index was found it needs to be inserted at the end.
    if ( iInsertIndex < 0 )
    {
      cViewPager.addPageView(page.m_cLinearLayout, -1, false);
      m_arrayMonthPages.add(page);
      iInsertIndex = m_arrayMonthPages.size()-1;
    }
    else
    {
      // Insert the view and the page at the found index.
      cViewPager.addPageView(page.m_cLinearLayout, iInsertIndex, false);
      m_arrayMonthPages.add(iInsertIndex, page);
    } //insert into specified index
    
    // Measure the view which will tell us what kind of height was required for
    // the view to display correctly.
    cViewPager.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  // any
                       View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); // any    
    Log.d(TAG, "ViewPagerHeight: " + cViewPager.getMeasuredHeight());
    
    // Each new page starts its own data build, so pages added in advance for neighbour months are
    // filled as well.
    startFillData(page.m_iYear, page.m_iMonth);
    
    return iInsertIndex;
  } //addMonthPage()
  
  /** Returns the EventMonthPage object which has the month day grid view,
   *  the linear layouts and so on for the specified month.
   *  @param    iYear   The year.
   *  @param    iMonth  The month.
   *  @returns          The month page, null if no page was found.
   */
  protected EventMonthPage getMonthPage(int iYear, int iMonth)
  {
    EventMonthPage result  = null;
    int            index   = getMonthPageIndex(iYear, iMonth);
    
    if ( index >= 0 )
      result = m_arrayMonthPages.get(index);
    
    return result;
  } //getMonthPage()
  
  /** Gets the index of the page which displays the specified year and
   *  month.
   *  @param    iYear   The year.
   *  @param    iMonth  The month.
   *  @return           The index of the page, -1 if no page was found.
   */
  protected int getMonthPageIndex(int iYear, int iMonth)
  {
    // The same one-step wrap as addMonthPage, so callers may pass m_iMonth - 1 or m_iMonth + 1
    // directly.
    if ( iMonth < 0 )
    {
      iYear   = iYear - 1;
      iMonth  = 11;
    }
    else if ( iMonth > 11 )
    {
      iYear   = iYear + 1;
      iMonth  = 0;
    }
    
    // Linear search over the loaded pages. Returns -1 when the month has no page.
    for ( int iIndex = 0, iMax = m_arrayMonthPages.size(); iIndex < iMax; iIndex++ )
    {
      if ( m_arrayMonthPages.get(iIndex).m_iYear == iYear && m_arrayMonthPages.get(iIndex).m_iMonth == iMonth ) 
      {
        return iIndex;
      }
    }
    
    return -1;
  } //getMonthPageIndex()
  
  /** Figure out if we have view pager support and can use the new
   *  view pagers.
   */
  protected boolean supportsClxViewPager()
  {
    return true;
  } //supportsClxViewPager()
  
  @Override
  protected void onCalendarRefresh()
  {
    super.onCalendarRefresh();
    
    startFillData();
  } //onCalendarRefresh()
  
  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
    
    // These keys must match the ones written in onSaveInstanceState.
    m_iYear  = inState.getInt("m_iYear");
    m_iMonth = inState.getInt("m_iMonth");
    
    onChangeDate(); //refresh our month/year buttons and days
  } //onRestoreInstanceState()
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    outState.putInt("m_iYear", m_iYear);
    outState.putInt("m_iMonth", m_iMonth);
    
    checkSaveInstanceStateBundle(outState);
  } //onSaveInstanceState()

  private boolean checkAndPromptForLocationInfo()
  {    
    return checkAndPromptForLocationInfo(new CheckAndPromptForLocationFillCallback() {
      @Override
      public Cursor getCursor(int iType)
      {
        return EventsListActivity.getFillEventLocationInfoCursor();
      }

      @Override
      public void onShowMap(long oResult, GpsHelper.GpsLocation gpsSearch)
      {
        EventsListActivity.getMapNearbyOptionRange(getContext(), oResult, new EventsListActivity.MapNearbyGetOptionRangeCallback() {
          @Override
          public void onResults(boolean bCanceled, long lStartDate, long lEndDate)
          {
            onShowMapNearby(lStartDate, lEndDate);
          } //onResults        
        });
      }

      @Override
      public void fillLocationInfo(FillLocationCallback callback)
      {
        EventsListActivity.fillEventLocationInfo(getContext(), callback);        
      }

      @Override
      public ArrayList<GenericOptionList.GenericOption> getOptions()
      {
        return EventsListActivity.getMapNearbyOptions(getContext());
      }

      @Override
      public int getCursorCount()
      {
        return 1;
      }

      @Override
      public boolean useSourceLocationPrompt()
      {
        return false;
      }
    });
  } //checkAndPromptForLocationInfo()
  
  protected void onShowMapNearby(long lStartDate, long lEndDate)
  {
    ArrayList<PlacesAutocomplete.PlacesEntry> arrayMatches = EventsListActivity.getNearbyEvents(getContext(), lStartDate, lEndDate);
    
    // A null or empty match list shows a toast instead of an empty map.
    if ( arrayMatches == null || arrayMatches.size() == 0 )
      Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
    else
      showMapLocations(arrayMatches);    
  } //onShowMapNearby()
  
  protected void onMapNearby()  
  {
    // Without location permission the request is made and this method runs again from the grant
    // callback. Otherwise it returns without prompting.
    if(!hasPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }))
    {
      requestPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, new Runnable() {
        @Override
        public void run() { onMapNearby(); } 
      });
      return;
    } //check for permissions and request if not allowed

    checkAndPromptForLocationInfo();
  } //onMapNearby

  /** Gets the intent which can be used to launch this activity.
   *  @param   context   The context for the intent.
   *  @return            The intent for the activity.
   */
  public static Intent getLaunchIntent(Context context)
  {
    Intent intent = new Intent(context, EventsMonthViewActivity.class);
    
    return intent;
  } //getLaunchIntent()
  
  @Override
  protected int getRecordType() { return 2; }

  @Override
  protected boolean isAllCategoryIncluded() { return true; }  
  
  /** Write the category filter to the preferences and re-do the data display. */
  @Override
  protected void onChangeCategoryFilter(String sFilter)
  {
    super.onChangeCategoryFilter(sFilter);
    
    // The filter is persisted before the view is rebuilt, so the rebuilt view reads the new
    // filter.
    App.setPrefStr("calendarCategory", sFilter);
    initializeView();
    startFillData();
  } //onChangeCategoryFilter()  
  
  @Override
  protected void loadCategoryFilter()
  {
    // Any name meaning all categories is stored as "*" so later comparisons need only check "*".
    m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
    
    if(isCategoryNameAllCategories(m_sCategoryFilter))
      m_sCategoryFilter = "*";
  } //loadCategoryFilter()  
  
  /** The name and index of a month of the year. */
  public static class MonthOfYearInfo
  {
    public int    m_iMonth = 0;
    public String m_sName  = "";
    
    public MonthOfYearInfo(String sName, int iMonth)
    {
      m_sName  = sName;
      m_iMonth = iMonth;
    } //constructor
    
    @Override
    public String toString()
    {
      return m_sName;
    } //toString
    
    public static MonthOfYearInfo[] getAll()
    {
      MonthOfYearInfo[]  cResults = new MonthOfYearInfo[12];
      ClxSimpleDateFormat sdf     = new ClxSimpleDateFormat("MMMM");
      Calendar            cCal    = Calendar.getInstance();
    
      // Starting on day 1 keeps each added month on day 1. A starting day such as the 31st would
      // be clamped and skip names. cResults[i] is month i, 0 based.
      cCal.set(2010, 0, 1);
      
      for(int iMonth = 0; iMonth < 12; iMonth++)
      {
        cResults[iMonth] = new MonthOfYearInfo(sdf.format(cCal.getTime()), iMonth);
          
        // Add a month to our month array
        cCal.add(Calendar.MONTH, 1);
      } //for each month of the year
      
      return cResults;
    } //getAll
  } //MonthOfYearInfo class
  
  private class DayOfWeekAdapter extends BaseAdapter 
  {
      private Context m_cContext;
      
      public DayOfWeekAdapter(Context c) 
      {
          m_cContext = c;
      }

      @Override
      public int getCount() 
      {
        return m_cDaysOfWeek.length;
      } //getCount

      @Override
      public Object getItem(int position) 
      {
        return m_cDaysOfWeek[position];
      } //getItem

      @Override
      public long getItemId(int position) 
      {
          return position;
      } //getItemId

      // Create a view for each day of the week.
      @Override
      public View getView(int position, View convertView, ViewGroup parent) 
      {
        DayOfWeekInfo dayOfWeek = (DayOfWeekInfo)getItem(position);
      	View          itemView = convertView;
      	
        if(itemView == null) 
        {
      		itemView = View.inflate(m_cContext, R.layout.dayofweek_entry, null);
      	} //configure view
      	
      	TextView textViewDay = (TextView)itemView.findViewById(R.id.TextViewDayOfWeek);
      	
      	textViewDay.setText(dayOfWeek.m_sSymbol);
      	if ( App.useInterfaceV4OrHigher(getContext()) )
      	{
      	  textViewDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_dow_header_newinterface));
      	}
      	else
      	{      	  
      	  if(m_iDisplaySizeID == 3)
      	    textViewDay.setTextAppearance(m_cContext, R.style.TypeAThemeBold);
      	  else if(m_iDisplaySizeID == 1)
      	    textViewDay.setTextAppearance(m_cContext, R.style.BusinessThemeBold_Small);
      	  else
      	    textViewDay.setTextAppearance(m_cContext, R.style.DelightfulThemeBold_Small);
      	}
      	
      	if ( App.useInterfaceV4OrHigher(getContext()) )
      	{
      	  textViewDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_sub_header_newinterface));      	  
          textViewDay.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayOfWeekBackground)?Color.WHITE:Color.BLACK);
      	}      	  
      	
      	updateFont(textViewDay);
      			      	
        return itemView;
      } //getView
  } //DayOfWeekAdapter class
  
  private class DayOfMonthAdapter extends BaseAdapter 
  {
      private int              m_iTodayYear         = 0;
      private int              m_iTodayMonth        = 0;
      private int              m_iTodayDay          = 0;
      private int              m_iThemeID           = 0;
      private boolean          m_bTabletMode        = false;
      private int              m_iHeightPerWeek     = 0;
      private int              m_iHeight            = 0;
      private int              m_iTodayHeaderColor  = 0;
      private int              m_iWeekendHeaderColor = 0;
      private int              m_iWeekdayHeaderColor = 0;

      private int              MAX_ENTRIES          = 2; 
      private int              ENTRY_SIZE           = 8;
      private int              WEEKS_PER_MONTH      = 6;
      
      protected DisplayMetrics m_dm                 = null;
      protected boolean        m_bColorOnBackground = true;
      
      private Context          m_cContext           = null;      
          
      protected DayOfMonthInfo[] m_cDaysOfMonth     = null;
      protected int              m_iYear            = 0;
      protected int              m_iMonth           = 0;
      
      public DayOfMonthAdapter(Context context, int iThemeID, boolean bTabletMode, DayOfMonthInfo[] cDaysOfMonth, int iYear, int iMonth, boolean bColorOnBackground)
      {
          m_cContext    = context;
          m_cDaysOfMonth = cDaysOfMonth;
          m_iYear        = iYear;
          m_iMonth       = iMonth;
          
          // Today's date is captured once, when the adapter is built. The highlighted day does not
          // move past midnight until a new adapter is created.
          Calendar cCalendar = Calendar.getInstance();          
              
          m_iTodayYear  = cCalendar.get(Calendar.YEAR);
          m_iTodayMonth = cCalendar.get(Calendar.MONTH);
          m_iTodayDay   = cCalendar.get(Calendar.DAY_OF_MONTH);
          m_iThemeID    = iThemeID;
          m_bTabletMode = bTabletMode;
          m_dm          = App.getDisplayMetrics(context);
          m_bColorOnBackground = bColorOnBackground;
          
          calculateWeeksPerMonth();
          
          if(m_bTabletMode)
          {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            d.getMetrics(dm);            
            // The starting grid height is the screen height minus the title bar, the menu bar and
            // a fixed 200 pixels. A larger height reported later through setGridViewHeight
            // replaces it.
            setGridViewHeight(dm.heightPixels - TitleBarHelper.getTitleHeight(context) - TitleBarHelper.getMenuHeight(context) - 200);
            
            switch(m_iDisplaySizeID)
            {
            case 1:
              ENTRY_SIZE = 10;
              break;
              
            case 2:
              ENTRY_SIZE = 12;
              break;
              
            case 3:
              ENTRY_SIZE = 8;
              break;
            } //switch
            
            // ENTRY_SIZE starts in density-independent units and is turned into pixels here. For
            // example 10 at density 2.0 gives 20 px, the day number is 28 px (getDaySize) and
            // other-month day numbers are 22 px.
            ENTRY_SIZE = (int)(ENTRY_SIZE * dm.density);
          } //check for tablet mode
          
          // Figure out if the today header colors should be white or black.
          if(Categories.isColorDark(App.Colors.ColorTodayBackground))
            m_iTodayHeaderColor = Color.WHITE;
          else
            m_iTodayHeaderColor = Color.BLACK;
          
          // Figure out if the weekend header colors should be white or black.
          if(App.Colors.hasColorCalendarWeekendBackground())
          {
            if(Categories.isColorDark(App.Colors.ColorWeekendBackground))
              m_iWeekendHeaderColor = Color.WHITE;
            else
              m_iWeekendHeaderColor = Color.BLACK;
          }
          else
          {
            if(m_iThemeID == R.style.CLTheme_Black)
              m_iWeekendHeaderColor = Color.WHITE;
            else
              m_iWeekendHeaderColor = Color.BLACK;
          }

          // Figure out if the weekday header colors should be white or black.
          if(m_iThemeID == R.style.CLTheme_Black)
            m_iWeekdayHeaderColor = Color.WHITE;
          else
            m_iWeekdayHeaderColor = Color.BLACK;          
      } //constructor

      @Override
      public int getCount() 
      {
        return m_cDaysOfMonth.length;
      } //getCount

      @Override
      public Object getItem(int position) 
      {
        return m_cDaysOfMonth[position];
      } //getItem

      @Override
      public long getItemId(int position) 
      {
          return position;
      } //getItemId

      // Create a view for each day of the month.
      @Override
      public View getView(int position, View convertView, ViewGroup parent) 
      {
        DayOfMonthInfo  dayOfMonth          = (DayOfMonthInfo)getItem(position);
        int             iGridColor          = 0;
        View            itemView            = convertView;
        Drawable        drawableWeekdayBackground = null;
        boolean         bIsToday            = false;
        boolean         bIsWeekend          = false;
          
        // The grid border color depends on the theme.
        if(m_iThemeID == R.style.CLTheme_Black)
          iGridColor = getResources().getColor(R.color.calendar_grid_themeblack);
        else
          iGridColor = getResources().getColor(R.color.calendar_grid_themewhite);
        
        if(App.useInterfaceV4OrHigher(getContext()))
        {
          int   color = App.Colors.ColorTodayBorder;
          float size  = App.getDisplayMetrics(getContext()).density;          
        }
        
        BorderDrawableSelector drawableToday = App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext());
        BorderDrawableSelector drawableWeekendBackground = new BorderDrawableSelector(App.Colors.ColorWeekendBackground, iGridColor, 1, getContext().getResources().getColor(R.color.selected));
        int iPadding = (int)(m_dm.density * 4.0);
        drawableToday.setPadding(iPadding, iPadding, iPadding, iPadding);
        drawableWeekendBackground.setPadding(iPadding, iPadding, iPadding, iPadding);
        
        if(App.Colors.isWeekdayColorSet())
        {
          BorderDrawableSelector drawableWeekday = new BorderDrawableSelector(App.Colors.ColorWeekdayBackground, iGridColor, 1, getContext().getResources().getColor(R.color.selected));
          drawableWeekday.setPadding(iPadding, iPadding, iPadding, iPadding);
          drawableWeekdayBackground = drawableWeekday;
        }        
        else if(m_iThemeID == R.style.CLTheme_Black)
          drawableWeekdayBackground = m_cContext.getResources().getDrawable(R.drawable.border_weekday_themeblack_selector);
        else
          drawableWeekdayBackground = m_cContext.getResources().getDrawable(R.drawable.border_weekday_themewhite_selector);
        
        if(m_bTabletMode)
        {
      		// A fresh view is inflated on every call and convertView is never reused. Entry rows
      		// are appended with addView below, so a recycled view would still hold the rows of the
      		// day it showed before.
      		itemView = View.inflate(m_cContext, R.layout.dayofmonth_entry_tablet, null);
      		if(m_iHeightPerWeek > 0)
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, m_iHeightPerWeek));
          } 
          else
          {
            itemView = View.inflate(m_cContext, R.layout.dayofmonth_entry, null);
          }
      	
        TextView       textDay         = (TextView)itemView.findViewById(R.id.TextViewDayOfMonth);
        LinearLayout   linearEntry     = (LinearLayout)itemView.findViewById(R.id.LinearLayoutEntry);
        LinearLayout   linearEntries   = null;
        LinearLayout   linearMain      = null;
        
        if(m_bTabletMode)
        {
          linearEntries = (LinearLayout)itemView.findViewById(R.id.LinearLayoutEntries);
          linearMain    = (LinearLayout)itemView.findViewById(R.id.LinearLayoutMain);
        }
        
        // If we are in landscape mode then change the orientation of the 
        // LinearLayoutMain to horizontal, this will make the day of month have a 
        // little more room.
        if(linearMain != null && App.isLandscape(m_cContext))
        {
          linearMain.setOrientation(LinearLayout.HORIZONTAL);
          linearEntries.setPadding(5, 0, 0, 0);
        }
          	
        // Highlight the current day
        if(dayOfMonth.m_iDay == m_iTodayDay 
          && dayOfMonth.m_iMonth == m_iTodayMonth 
          && dayOfMonth.m_iYear == m_iTodayYear )
        {
          itemView.setBackgroundDrawable(drawableToday);
          bIsToday   = true;
          bIsWeekend = false;
        } //if today
        else
        {
          // Weekend columns depend on the first day of the week. Column 6 is always a weekend.
          // With Sunday first, column 0 is too; otherwise column 5 is. Today's cell uses the today
          // drawable and never counts as a weekend.
          if(position % 7 == 6)
            bIsWeekend = true;
          else if(m_iFirstDayOfWeek == Calendar.SUNDAY && position % 7 == 0)
            bIsWeekend = true;
          else if(m_iFirstDayOfWeek != Calendar.SUNDAY && position % 7 == 5)
            bIsWeekend = true;
          
          if(bIsWeekend)
            itemView.setBackgroundDrawable(drawableWeekendBackground);            
          else
            itemView.setBackgroundDrawable(drawableWeekdayBackground);      
        } //check for weekend
          
        textDay.setText(Integer.toString(dayOfMonth.m_iDay));	    		    		
            
        if(linearEntry != null)
        {
          if(dayOfMonth.m_bHasRecord)
          {
            linearEntry.setVisibility(View.VISIBLE);
            if(m_iThemeID == R.style.CLTheme_White)
            {
              // On the white theme a white day colour (-1 is opaque white as an int) is replaced
              // with black in the shared DayOfMonthInfo itself. The change persists until fillData
              // sets the colour again.
              if(dayOfMonth.m_iColor == Color.rgb(255, 255, 255) || dayOfMonth.m_iColor == -1)
                dayOfMonth.m_iColor = Color.rgb(0, 0, 0);
            }            
            linearEntry.setBackgroundColor(dayOfMonth.m_iColor);
          } //if we have a record for the day
          else
            linearEntry.setVisibility(View.INVISIBLE);
        } //check for valid view for day entry color
        
        if(dayOfMonth.m_bHasRecord)
        {
          // -1 is opaque white and -16777216 is opaque black as Android colour ints. Both sides of
          // each test therefore name the same colour.
          if((m_iThemeID == R.style.CLTheme_Black && (dayOfMonth.m_iColor == -1 || dayOfMonth.m_iColor == Color.rgb(255, 255, 255)))
              || (m_iThemeID == R.style.CLTheme_White && (dayOfMonth.m_iColor == -16777216 || dayOfMonth.m_iColor == Color.rgb(0,0,0))))
            if(dayOfMonth.m_iMonth == m_iMonth)
              textDay.setTextAppearance(m_cContext, android.R.style.TextAppearance_Medium_Inverse);
            else
              textDay.setTextAppearance(m_cContext, R.style.normal);
        } //if we have something on this date
        else
        {
          if(dayOfMonth.m_iMonth == m_iMonth)
            textDay.setTextAppearance(m_cContext, android.R.style.TextAppearance_Medium);
          else
            textDay.setTextAppearance(m_cContext, R.style.normal);
        }
        
        if ( bIsToday )
          textDay.setTextColor(m_iTodayHeaderColor);
        else if ( bIsWeekend )
          textDay.setTextColor(m_iWeekendHeaderColor);
        // This is a weekday.
        else
          textDay.setTextColor(m_iWeekdayHeaderColor);
        
        if(m_bTabletMode)
        {
          if(dayOfMonth.m_iMonth == m_iMonth)
            textDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDaySize());
          else
            textDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDaySizeDifferentMonth());
        } //tablet mode
        
        // At most MAX_ENTRIES events are drawn per day. The list was sorted by fillData, so the
        // entries shown are the earliest all-day and timed ones.
        if(m_bTabletMode && dayOfMonth.m_listObjects != null)
        {
          int iEntries = dayOfMonth.m_listObjects.size();
          if(iEntries > MAX_ENTRIES)
            iEntries = MAX_ENTRIES;
          
          for(int iEntry = 0; iEntry < iEntries; iEntry++)
          {
            EventInfo eventInfo = (EventInfo)dayOfMonth.m_listObjects.get(iEntry);
            
            TextView textEntry = new TextView(getContext());
            textEntry.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textEntry.setEllipsize(TextUtils.TruncateAt.END);
            // With private masking on, private entries show a fixed mask instead of their subject.
            if(m_bMaskPrivate && eventInfo.m_bIsPrivate)
              textEntry.setText("*****");
            else
              textEntry.setText(eventInfo.m_sDescription);
            
            textEntry.setTextSize(TypedValue.COMPLEX_UNIT_PX, ENTRY_SIZE);
            textEntry.setMaxLines(1);
            // When colours are not drawn as backgrounds, the event colour becomes the text colour.
            // On the white and black themes its luminosity is clamped to at most 0.40 or at least
            // 0.60 so the text stays readable.
            if ( !m_bColorOnBackground )
            {
              if ( m_iThemeID == R.style.CLTheme_White )
                textEntry.setTextColor(Categories.maxLuminosity(eventInfo.m_iColor, 0.40D));
              else if ( m_iThemeID == R.style.CLTheme_Black )
                textEntry.setTextColor(Categories.minLuminosity(eventInfo.m_iColor, 0.60D));
              else
                textEntry.setTextColor(eventInfo.m_iColor);
            }
            else
            {
              textEntry.setBackgroundColor(eventInfo.m_iColor);
              
              // Set the text to white or black based on the background color.
              if(Categories.isColorDark(eventInfo.m_iColor))
                textEntry.setTextColor(Color.WHITE);
              else
                textEntry.setTextColor(Color.BLACK);
              
              textEntry.setPadding((int)(m_dm.density*2), 0, (int)(m_dm.density*2), 0);
            }
            
            // The strike-through flag is cleared as well as set, so the text view never carries
            // the flag from a previous state.
            if(eventInfo.m_bIsComplete)
              textEntry.setPaintFlags(textEntry.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            else
              textEntry.setPaintFlags(textEntry.getPaintFlags()&~Paint.STRIKE_THRU_TEXT_FLAG);
            
            // If we aren't the first entry then add a margin between entries.
            if(iEntry > 0)
              ((LinearLayout.LayoutParams)textEntry.getLayoutParams()).topMargin = 2;
            linearEntries.addView(textEntry);
          } //for each event
        } //for each event
          
        BaseActivity.updateAllFonts((ViewGroup)itemView);
      	
      	return itemView;
      } //getView
      
      protected int getDaySize()
      {
        return (int)(ENTRY_SIZE * 1.4);
      } //getDaySize
      
      protected int getDaySizeDifferentMonth()
      {
        return (int)(getDaySize() * 0.80);
      } //getDaySizeDifferentMonth
      
      public void setTabletMode(boolean bTabletMode)
      {
        m_bTabletMode = bTabletMode;
      } //setTabletMode
      
      public void setGridViewHeight(int iHeight)
      {
        int iRowHeight = 0;
        
        // WEEKS_PER_MONTH is refreshed from the current day array first, so a 5-week and a 6-week
        // layout divide the height correctly.
        calculateWeeksPerMonth();
        
        m_iHeight = iHeight;
        
        // Each week gets at least 60 pixels.
        m_iHeightPerWeek = m_iHeight / WEEKS_PER_MONTH;
        
        if(m_iHeightPerWeek < 60)
          m_iHeightPerWeek = 60;
        
        // In landscape mode the day of month is beside the entries so it takes
        // no vertical room.
        if(App.isLandscape(m_cContext))
          iRowHeight = 0;
        else
          iRowHeight = BaseActivity.getHeightOfTextView(getContext(), getDaySize());
        
        // Calculate the entry heights based on how many lines fit per height row.
        int iEntryHeightPixels = BaseActivity.getHeightOfTextView(getContext(), ENTRY_SIZE);
        // MAX_ENTRIES is how many entry lines fit in one week row, rounded to the nearest line by
        // adding half a line before dividing. For example (100 - 20 + 16/2) / 16 = 5. It never
        // drops below 1.
        MAX_ENTRIES = (m_iHeightPerWeek - iRowHeight + (iEntryHeightPixels/2)) / iEntryHeightPixels;        
        if(MAX_ENTRIES <= 0)
          MAX_ENTRIES = 1;        
      } //setGridViewHeight
      
      /** Adjusts the member variable WEEKS_PER_MONTH based on the actual
       *  days of the month.
       */
      protected void calculateWeeksPerMonth()
      {
        // Used for the vertical display size calculation.
        if(m_cDaysOfMonth != null)
          WEEKS_PER_MONTH = m_cDaysOfMonth.length / 7;                  
      } //calculateWeeksPerMonth
      
      /** Recalculates the height. */
      public void recalculateHeight()
      {
        setGridViewHeight(m_iHeight);
      } //recalculateHeight
  } //DayOfMonthAdapter class
  
	/**
	 * Holds one event line drawn in a day cell. Also acts as its own comparator for sorting a
	 * day's entries.
	 */
	public static class EventInfo implements Comparator<EventInfo>
  {
    public String  m_sDescription = null;
    public long    m_lStartTime   = 0;
    public long    m_lEndTime     = 0;
    public boolean m_bAllday      = false;
    public int     m_iColor       = 0;
    public boolean m_bIsPrivate   = false;
    public boolean m_bIsComplete  = false;
    
    @Override
    public int compare(EventInfo e1, EventInfo e2)
    {
      int   iReturn = 0;

      // We always want all day events before non-all day events 
      // so do that special case first.
      if(e1.m_bAllday && !e2.m_bAllday)
        iReturn = -1;
      else if(!e1.m_bAllday && e2.m_bAllday)
        iReturn = 1;
      
      // If the events are the same type, now we need to sort by
      // start time.
      if(iReturn == 0)
      {
        if(e1.m_lStartTime < e2.m_lStartTime)
          iReturn = -1;
        else if(e1.m_lStartTime > e2.m_lStartTime)
          iReturn = 1;
      } //if compare both events time
      
      // If the events are still tied sort by their description values
      if(iReturn == 0 && e1.m_sDescription != null && e2.m_sDescription != null)
        iReturn = e1.m_sDescription.compareTo(e2.m_sDescription);
      
      return iReturn; 
    } //compare()
  } //class EventInfo
  
  @Override
  protected void onCloudSyncComplete(int iResult)
  {
    try {
      super.onCloudSyncComplete(iResult);
      
      startFillData();
    } catch(Exception e) { Log.e(TAG, "onCloudSyncComplete()", e); }    
  } //onCloudSyncComplete()
  
  @Override
  protected void onPause() 
  {
    super.onPause();
    
    if(WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge))
      WidgetTodayLarge.updateWidget(getContext(), false);
    if(WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall))
      WidgetTodaySmall.updateWidget(getContext(), false);
    if(WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge))
      WidgetTasksLarge.updateWidget(getContext());
    if(WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView))
      WidgetMonthView.updateWidget(getContext(), false);
  } //onPause()
  
  /** Quick access function for the context menu to toggle the m_bShowWeeklyRecurrings
   *  value. 
   */
  protected void onShowWeeklyRecurrings()
  {
    // The toggled value is saved to calendarShowWeeklyRecurring, which onResume reads back, so the
    // choice survives leaving the screen.
    m_bShowWeeklyRecurrings = !m_bShowWeeklyRecurrings;
    App.setPrefBool("calendarShowWeeklyRecurring", m_bShowWeeklyRecurrings);
    
    startFillData();
  } //onShowWeeklyRecurrings
  
  @Override
  protected void onWifiSyncComplete()
  {
    startFillData();
  } //onWifiSyncComplete()
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    onChangeDate();
  } //onRestart()
  
  @Override
  protected SearchBarOptions getSearchBarOptions()
  {
    // Filter IDs 0 to 3 are the values stored in calendarSortOptions. SelectedFilterValue defaults
    // to 1.
    SearchBarOptions result = new SearchBarOptions(2L, getString(R.string.calendar_search));
    
    result.Filters.add(new BaseOption(Long.valueOf(0L), getString(R.string.Search_Subject)));
    result.Filters.add(new BaseOption(Long.valueOf(1L), getString(R.string.SearchSubjectAndNotes)));
    result.Filters.add(new BaseOption(Long.valueOf(2L), getString(R.string.search_contacts_all_fields)));
    result.Filters.add(new BaseOption(Long.valueOf(3L), getString(R.string.search_contacts_all_fields_except_notes)));
    
    result.IncludeDateRange     = true;
    result.IncludeCompleted     = true;
    
    result.SelectedFilterValue  = App.getPrefLong("calendarSortOptions", 1L);
    result.Completed            = App.getPrefLong("calendarSearchCompleted") == 1;
    
    // Update the automatic date ranges if necessary since the user expects the month/year
    // to be based on the current date.
    if ( App.DB != null )
      App.DB.verifySearchDateRange(2);
    
    result.StartDateFilter      = App.getPrefLong("calendarSearchDateStart");
    result.EndDateFilter        = App.getPrefLong("calendarSearchDateEnd");
    result.UseDateRange         = App.getPrefLong("calendarSearchDateUse") == 1;
    
    return result;
  } //getSearchBarOptions
  
  @Override
  protected void onSearchBarOptionChanged(SearchBarOptions option)
  {
    super.onSearchBarOptionChanged(option);
    
    if(option != null)
    {      
      App.setPrefLong("calendarSortOptions", option.SelectedFilterValue);
      App.setPrefLong("calendarSearchCompleted", option.Completed ? 1 : 0);
      App.setPrefLong("calendarSearchDateStart", option.StartDateFilter);
      App.setPrefLong("calendarSearchDateEnd", option.EndDateFilter);
      App.setPrefLong("calendarSearchDateUse", option.UseDateRange ? 1 : 0);
      App.DB.checkCommitPrefs(true);
    }
  } //onSearchBarOptionChanged()
  
  /** Change the month/year so that we are viewing the current month. */
  private void scrollToToday()
  {
    Calendar   calToday = Calendar.getInstance();

    m_iYear  = calToday.get(Calendar.YEAR);
    m_iMonth = calToday.get(Calendar.MONTH);
    onChangeDate();
  } //scrollToToday

  @Override
  public boolean onTitleBar(int id)
  {
    // No title bar actions are handled here.
    return false;
  } //onTitleBar

}
