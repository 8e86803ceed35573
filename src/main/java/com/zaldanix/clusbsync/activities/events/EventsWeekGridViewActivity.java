package com.zaldanix.clusbsync.activities.events;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventMenuHelper;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetMonthView;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.controls.ClxViewPager;
import com.zaldanix.clusbsync.controls.EventWeekGridDayView;
import com.zaldanix.clusbsync.controls.EventWeekGridWeekView;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/** Shows event information in the form of a week view grid.
 *  
 */
public class EventsWeekGridViewActivity extends BaseActivity implements TitleBarHelper.TitleBar, EventMenuHelper.EventMenuBar {
	public static final String TAG 				 = "EventsWeekGridViewActivity";
	protected int                 m_iFirstDayOfWeek  = Calendar.SUNDAY;
	/**
	 * One entry per loaded week, keyed by the week's first day at 12:00:00.000 local time in
	 * milliseconds. Every lookup must build its key with getFirstDayOfWeek() so the time of day
	 * matches, and the entries should match the pages held by the pager.
	 */
	protected HashMap<Long,EventWeekGridWeekView> m_mapGridViews = new HashMap<Long,EventWeekGridWeekView>();
	/**
	 * Field initializers run before onCreate() reads the first-day preference, so this value uses
	 * the Sunday default. onCreate() recomputes it.
	 */
	protected Calendar            m_calFocus		 = getFirstDayOfWeek(Calendar.getInstance()); // Holds the first day of the week on focus
	protected int				  m_iGridMode		 = 0;
	protected Calendar			  m_calCurrent	     = Calendar.getInstance();    // The date of the current visible view
	protected Calendar			  m_calContextDay	 = null;	  // Day set from context menu
	protected long				  m_lShowCompleted	 = 1;		  // What records the user wants to show, completed or not completed
	
	protected ContentValues m_valuesWidgetSettingsTodayLarge = null;
	protected ContentValues m_valuesWidgetSettingsTodaySmall = null;
	protected ContentValues m_valuesWidgetSettingsTasksLarge = null;
	protected ContentValues m_valuesWidgetSettingsMonthView = null;
	
	/** onCreate
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must be set before any getFirstDayOfWeek() call, because that method walks back
		// until DAY_OF_WEEK equals this value. The value must be a Calendar day constant from 1 to
		// 7, or that loop never ends.
		m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeekEventGridView");
		m_calFocus = getFirstDayOfWeek(Calendar.getInstance());
		Intent cIntent = getIntent();
		if(cIntent!=null) {
			final Uri uri = cIntent.getData();
			if(uri!=null) {
				// The last path segment is read as a timestamp in milliseconds, and 0 means now. A
				// segment that is not a number throws NumberFormatException out of onCreate().
				final long lTimeStamp = Long.parseLong(uri.getLastPathSegment());
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(lTimeStamp==0?System.currentTimeMillis():lTimeStamp);
				m_calFocus = getFirstDayOfWeek(cal);
			}
		}
		// Only a stored 0 selects mode 0. Any other value, including the default of 1, selects
		// mode 1.
		m_iGridMode = (App.getPrefLong("weekGridMode", 1)==0)?0:1;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();

		// Both context menu handlers inflate this menu, so it must be set before the first long
		// press.
		m_iContextMenuID = R.menu.event_dayweek_context;

		ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
		Calendar nowCal = Calendar.getInstance();
		Log.d(TAG, "onCreate() Focus= " + sdfDate.format(m_calFocus) + " (" + m_calFocus.getTimeInMillis() + ")");
			
		// Add our initial week and the two on either side so the user can change views in either direction
		addWeek(m_calFocus.get(Calendar.YEAR), m_calFocus.get(Calendar.MONTH), m_calFocus.get(Calendar.DATE), false);
		// m_calCurrent holds the first day of the week in view. getMidWeekDate() reads it.
		m_calCurrent.setTimeInMillis(m_calFocus.getTimeInMillis());
		nowCal.setTimeInMillis(m_calFocus.getTimeInMillis());
		nowCal.add(Calendar.DATE, 7);
		// These weeks are added without loading data (false). onResume() calls refresh(), which
		// loads every week in the map, so each week is loaded once.
		addWeek(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DATE), false);
		nowCal.setTimeInMillis(m_calFocus.getTimeInMillis());
		nowCal.add(Calendar.DATE, -7);
		addWeek(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DATE), false);

		final ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
		ClxViewPager.OnPageChangedListener pageChangedListener = new ClxViewPager.OnPageChangedListener() {			
			@Override
			public void onPageChanged(int iPosition) {
				onPageViewChanged(iPosition);
			}
		};
		// Reaching the first or last page adds the next week on that side, so there is always
		// another page to swipe to.
		cViewPager.setOnPageChangedListener(pageChangedListener);
	}
	
	/** initializeView() - This function is called by onCreate() and is responsible for making the 
	 *  activity look the way we want it to.
	 * 
	 * @return void
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// Setup the view for this activity
		setContentView(R.layout.event_week_grid_view);
		
		// Register our context menus
		initContextMenu();
		registerForContextMenu(findViewById(R.id.RelativeLayoutMain));
		
		// Inflate and draw the title bar and bottom bar
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);	
		// The same 6 is handled by onEventMenu() as "go to today".
		EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 6, this);
		
		// Setup the category string, initialize the array of category names/colors and draw the category bar
		this.initializeCategoryInfoArray(true, true);
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
		
		// Set the background color to the current theme selection
		if(isThemeWhite(m_iThemeID))
			findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.white));
		else
			findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.black));
		
		// This runs once per setContentView(), after the layout exists.
		checkTimeZonePrompt(getContext());
	}
	
	/** getAddDate() - Return the date we should use for an add operation.
	 * 			 
	 * @return the date to use for a new event
	 */
	@Override
	public long getAddDate() {
		// -2 marks a long press on a day background (see onDayCreateContextMenu). Any other
		// context uses the week's default date.
		if(m_calContextDay!=null && m_lContextRecordID==-2)
			return m_calContextDay.getTimeInMillis();
		
		return getMidWeekDate();
	}
	
	/** onEventMenu() - Call the appropriate action for the menu item selected.
	 * 
	 * @param iMenuID the ID of the bar button pressed
	 * 
	 * @return true if we handled the option, false if not
	 */
	@Override
	public boolean onEventMenu(int iMenuID) {
		// Button 6 scrolls to the current week. Every other ID returns false so the caller can
		// handle it.
		if(iMenuID==6) {
			scrollToToday();
			return true;
		}
		
		return false;
	}
	
	@Override
	public long getEventDate() {
		return getMidWeekDate();
	}
	
	/** getMidWeekDate() - Returns today if it is in the current week, otherwise the middle date of the week.
	 * 
	 * @return the date to use for the current week
	 */
	protected long getMidWeekDate() {
		// The window runs from the first day at hour 0 to the last day at noon. m_calCurrent is
		// normalized to noon, so minutes and seconds are already 0. For a Sun 3 to Sat 9 week: now
		// is Wed 6 at 10:15, so the method returns Wed 6 at 12:15. On Sat 9 at 15:00, now is past
		// calEnd, so it falls through to the middle-of-week date.
		final Calendar calStart = Calendar.getInstance();
		final Calendar calEnd   = getLastDayOfWeek(m_calCurrent);
		final Calendar calNow   = Calendar.getInstance();
		final ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());

		calStart.setTimeInMillis(m_calCurrent.getTimeInMillis());
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		Log.d(TAG, "getMidWeekDate() Start=" + sdfDate.format(calStart) + ", End=" + sdfDate.format(calEnd) + ", Now=" + sdfDate.format(calNow));
		if(calStart.getTimeInMillis()<=calNow.getTimeInMillis() && calNow.getTimeInMillis()<calEnd.getTimeInMillis()) {
			// Today is in this week, use today at noon
			calNow.set(Calendar.HOUR_OF_DAY, 12);
			long lDate = calNow.getTimeInMillis();
			Log.d(TAG, "getMidWeekDate() Using today (" + lDate + ")");
			return lDate;
		}
		
		// Else use the middle of the week
		final Calendar calMiddle = Calendar.getInstance();
		calMiddle.setTimeInMillis(calStart.getTimeInMillis());
		// From a midnight start, adding 2 days gives the third day at 00:00. For a Sunday start,
		// that is Tuesday.
		calMiddle.add(Calendar.DATE, 2);
		long lDate = calMiddle.getTimeInMillis();
		Log.d(TAG, "getMidWeekDate() Using middle of week (" + lDate + ")");
		return lDate;
	}
	
	/** getFirstDayOfWeek() - Given the year, month and day, determine the first day of a week 
	 *  and return it in a Calendar object. 
	 * 
	 * @return A Calendar object
	 */		 
	private Calendar getFirstDayOfWeek(int iYear, int iMonth, int iDayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, iYear);
		cal.set(Calendar.MONTH, iMonth);
		cal.set(Calendar.DATE, iDayOfMonth);
		// Use noon to avoid rolling bugs
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		cal = getFirstDayOfWeek(cal);
		
		return cal;
	}

	/** getLastDayOfWeek() - Given the year, month and day, determine the last day of a week 
	 *  and return it in a Calendar object. 
	 * 
	 * @return A Calendar object
	 */		 
	private Calendar getLastDayOfWeek(int iYear, int iMonth, int iDayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, iYear);
		cal.set(Calendar.MONTH, iMonth);
		cal.set(Calendar.DATE, iDayOfMonth);
		// Use noon to avoid rolling bugs
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		cal = getLastDayOfWeek(cal);
		
		return cal;
	}
	
	/**
	 * The input Calendar is copied and never modified. The result is the nearest earlier-or-same
	 * day whose DAY_OF_WEEK equals m_iFirstDayOfWeek, set to noon. The loop steps back at most 6
	 * days.
	 */
	private Calendar getFirstDayOfWeek(Calendar cCalendarIn) {
		Calendar cCalendar = Calendar.getInstance();
		cCalendar.setTimeInMillis(cCalendarIn.getTimeInMillis());
		
		// Determine what day of the week we're starting with
		final int iFirstDayOfWeek = m_iFirstDayOfWeek;
		while(cCalendar.get(Calendar.DAY_OF_WEEK)!=iFirstDayOfWeek)
			cCalendar.add(Calendar.DATE, -1);
		
		// Use noon to avoid rolling bugs
		cCalendar.set(Calendar.HOUR_OF_DAY, 12);
		cCalendar.set(Calendar.MINUTE, 0);
		cCalendar.set(Calendar.SECOND, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);
		
		return cCalendar;
	}
	
	private Calendar getLastDayOfWeek(Calendar cCalendarIn) {
		Calendar cCalendar = Calendar.getInstance();
		cCalendar.setTimeInMillis(cCalendarIn.getTimeInMillis());
		
		// Determine what day of the week our last day will be
		int iLastDayOfWeek = Calendar.SUNDAY;
		// Only Sunday, Monday and Saturday starts are mapped. For any other first day, the last
		// day stays Sunday.
		switch(m_iFirstDayOfWeek) {
			case Calendar.SUNDAY:
				iLastDayOfWeek = Calendar.SATURDAY;
				break;
			case Calendar.MONDAY:
				iLastDayOfWeek = Calendar.SUNDAY;
				break;
			case Calendar.SATURDAY:
				iLastDayOfWeek = Calendar.FRIDAY;
				break;
		}
		// This steps forward at most 6 days from the given date, not from the week start.
		while(cCalendar.get(Calendar.DAY_OF_WEEK)!=iLastDayOfWeek)
			cCalendar.add(Calendar.DATE, 1);
		
		// Use noon to avoid rolling bugs
		cCalendar.set(Calendar.HOUR_OF_DAY, 12);
		cCalendar.set(Calendar.MINUTE, 0);
		cCalendar.set(Calendar.SECOND, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);
		
		return cCalendar;
	}

	
	/** addWeek() - Adds the view for the week given in the parameters.
	 * 
	 * @param iYear        Year to include
	 * @param iMonth       Month to include (where January is 0)
	 * @param iDayOfMonth  Day of the month to include
	 * 
	 * @return void
	 */
	protected void addWeek(int iYear, int iMonth, int iDayOfMonth) {
		addWeek(iYear, iMonth, iDayOfMonth, true);
	}
		
	/** addWeek() - Adds the view for the week given in the parameters.
	 * 
	 * @param iYear        Year to include
	 * @param iMonth       Month to include (where January is 0)
	 * @param iDayOfMonth  Day of the month to include
	 * @param bFillData    If true then we'll load data for the new view
	 * 
	 * @return void
	 */		 
	protected void addWeek(int iYear, int iMonth, int iDayOfMonth, boolean bFillData){
		// Both ends are computed from the same date, so the pair spans the week that contains it.
		final Calendar calFirst = getFirstDayOfWeek(iYear, iMonth, iDayOfMonth);
		final Calendar calLast  = getLastDayOfWeek(iYear, iMonth, iDayOfMonth);
		
		final ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
		
		// First check if the view exists already and if not, create it		
		if(m_mapGridViews.containsKey(calFirst.getTimeInMillis())) {
			Log.d(TAG, "addWeek(" + iYear + ", " + iMonth + ", " + iDayOfMonth + ") - View already exists for this week, ignoring");
			return;
		}
		Log.d(TAG, "addWeek(" + iYear + ", " + iMonth + ", " + iDayOfMonth + ")");
		
		// If we're prepending, use insert index to insert at start, otherwise append to the end
		int iInsertIndex = -1;
		// Only page 0 is compared. A week earlier than the first page is prepended (index 0).
		// Anything else is appended (-1). This assumes new weeks are added only next to the
		// current ends.
		if(cViewPager.getPageViewCount()>0) {
			final EventWeekGridWeekView cCurrentWeekView = (EventWeekGridWeekView)cViewPager.getPageView(0);
			final Calendar calCurrent = cCurrentWeekView.getStartDate();
			if(calFirst.getTimeInMillis()<calCurrent.getTimeInMillis())
				iInsertIndex = 0;		// Insert at the beginning
		}
		
		// Create a view for the week
		final EventWeekGridWeekView cWeekView = new EventWeekGridWeekView(getContext(), m_iThemeID, calFirst, calLast, m_iGridMode, m_iFirstDayOfWeek);
		cWeekView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 		
		cWeekView.setDate(calFirst, calLast);
		cWeekView.setDisplaySize(m_iDisplaySizeID);
		cWeekView.setOnRecordClickedListener(m_cOnRecordClickedListener);
		cWeekView.setMaskPrivate(m_bMaskPrivate);
		cViewPager.addPageView(cWeekView, iInsertIndex);		
		cWeekView.setOnDayClickedListener(new EventWeekGridWeekView.OnDayClickedListener() {
            @Override
            public void onDayClicked(Calendar cal) {EventsWeekGridViewActivity.this.onDayClicked(cal);}
            @Override
            public void onCreateContextMenu(Calendar cal, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){EventsWeekGridViewActivity.this.onDayCreateContextMenu(cal, menu, v, menuInfo);}
		});

		// The map entry is added last, so fillData() and onGoToDate() find the view only once it
		// is in the pager.
		m_mapGridViews.put(calFirst.getTimeInMillis(), cWeekView);
		
		// This runs asynchronously. The grid fills in when onBuildInternalTableCompleted() calls
		// fillData().
		if(bFillData)
			startFillData(iYear, iMonth, iDayOfMonth);
	}
	
	/** onBuildInternalTableCompleted() - Called when our internal table build is completed.
	 * 
	 * @param iContext Our context when we started building the internal table
	 * @param o		 The EventBuildInfo passed when the build was started
	 * 
	 * @return void
	 */
	@Override
	protected void onBuildInternalTableCompleted(int iContext, Object o) {
		super.onBuildInternalTableCompleted(iContext, o);
		
		// o is the EventBuildInfo built by startFillData(). Its StartTime is the week's first day
		// at hour 0, so fillData() resolves back to the same week.
		final EventBuildInfo info = (EventBuildInfo)o;
		final Calendar calFocus = Calendar.getInstance();
		calFocus.setTimeInMillis(info.StartTime);
				
		fillData(calFocus.get(Calendar.YEAR), calFocus.get(Calendar.MONTH), calFocus.get(Calendar.DATE));
	}
	
	/** startFillData() - Start building the internal events for the week containing the given date.
	 * 
	 * @param iYear 	    Year of the week view to focus on
	 * @param iMonth 	    Month of the week view to focus on (0 based)
	 * @param iDayOfMonth   Day of the month of the week view to focus on
	 *  
	 * @return void
	 */
	protected void startFillData(final int iYear, final int iMonth, final int iDayOfMonth) {
		final Calendar calStart = getFirstDayOfWeek(iYear, iMonth, iDayOfMonth);
		final Calendar calEnd   = getLastDayOfWeek(iYear, iMonth, iDayOfMonth);		
		// The range ends at hour 0 on the day after the last day and excludes that point. For a
		// Sun 3 to Sat 9 week, the range is Sun 3 00:00 to Sun 10 00:00.
		calEnd.set(Calendar.HOUR_OF_DAY, 0);
		calEnd.add(Calendar.DATE, 1);	// End at the start of the day after the last day
		
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		final EventBuildInfo info = new EventBuildInfo(calStart.getTimeInMillis(), calEnd.getTimeInMillis());
		startBuildInternalTable(calStart.getTimeInMillis(), calEnd.getTimeInMillis(), info);
	}
	
	/** fillData() - Fill the data for the week view containing the given date.
	 * 
	 * @param iYear 	    Year of the week view to focus on
	 * @param iMonth 	    Month of the week view to focus on (0 based)
	 * @param iDayOfMonth   Day of the month of the week view to focus on
	 *  
	 * @return void
	 */
	protected void fillData(final int iYear, final int iMonth, final int iDayOfMonth) {
		// The database is queried off the main thread. The view is updated only through m_handler
		// on the main thread.
		final Thread threadFillData = new Thread() { 
		    @Override 
		    public void run() {
				if(App.DB==null) {
					Log.d(TAG, "fillData() failed, db not open");
					return;
				}
								
				try {
					final Calendar calStart = getFirstDayOfWeek(iYear, iMonth, iDayOfMonth);
					final Calendar calEnd   = getLastDayOfWeek(iYear, iMonth, iDayOfMonth);
					final boolean bHidePrivate = !m_bHidePrivate;
					final ArrayList<EventWeekGridDayView.GridRecord> arrayRecords = new ArrayList<EventWeekGridDayView.GridRecord>();
					boolean bCalenderShowEmoji = App.getPrefBool("calendarShowEmoji");
	
					// Get the view to bind our data to
					EventWeekGridWeekView cWeekView = m_mapGridViews.get(calStart.getTimeInMillis());
					// A week can be removed (for example by onGoToDate clearing the pager) before
					// this thread runs. Its results are then dropped.
					if(cWeekView==null) {
						Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ", " + iDayOfMonth + ") view not found, ignoring");
						return;
					}
					// Make sure we set the start of day and end of day to midnight (0)
					calStart.set(Calendar.HOUR_OF_DAY, 0);
					calEnd.set(Calendar.HOUR_OF_DAY, 0);
					calEnd.add(Calendar.DATE, 1);	// End at the start of the day after the last day
		
					String sCategoryFilter = getCategoryFilter();
					// The column indices below must match the column order returned by
					// getInternalEvents(). The same indices (4 start, 13 subject, 17 private, 20
					// completed) are used with getInternalEvent() elsewhere in this class.
					final Cursor cursor = App.DB.getInternalEvents(sCategoryFilter, calStart.getTimeInMillis(), calEnd.getTimeInMillis(), bHidePrivate, m_lShowCompleted);
					if(cursor!=null) {
						for(boolean bRecord=cursor.moveToFirst(); bRecord==true; bRecord=cursor.moveToNext()) {
							EventWeekGridDayView.GridRecord record = new EventWeekGridDayView.GridRecord();
							record.ID 	      = cursor.getLong(0);
							record.DisplayDay = cursor.getLong(2);
							record.StartTime  = cursor.getLong(4);
							record.EndTime    = cursor.getLong(5);
							// Only a stored 1 counts as true for these flags. Any other value is
							// false.
							record.Allday	  = cursor.getLong(6)==1?true:false;
							record.Private    = cursor.getLong(17)==1?true:false;
							
							record.Subject    = cursor.getString(13);
							record.Location   = cursor.getString(15);							
							record.Alarmed	  = cursor.getLong(7)!=0;
							record.Completed  = cursor.getLong(20)==1?true:false;

							// The emoji source, in order: the stored emoji column, then a leading
							// emoji in the adjusted subject, then the activity type's default
							// emoji.
							String sEmoji = cursor.getString(11);
							if(App.isActivityTypeSupported()) {
								final ActivityTypeInfo info = ActivityTypes.Instance.getActivityTypeInfo(record.Subject);
								if(info!=null) {
									if(bCalenderShowEmoji==true) {
										// Emoji mode, so remove the type prefix from the subject
										record.Subject = info.SubjectNoType;
									}
									else {
										// Non-emoji mode
										if(info.TypeData!=null)
											record.Subject = info.TypeData.combineType(record.Subject, info.Type);
									}
									
									// This runs after the subject has been changed for the type,
									// so the leading emoji is looked up in the adjusted subject.
									if(Utility.isNullOrEmpty(sEmoji)) {
										sEmoji = EmojiHelper.getEmojiFromFront(record.Subject);
										record.Subject = EmojiHelper.removeEmojiFromFront(record.Subject);
									}
									if(Utility.isNullOrEmpty(sEmoji))
										sEmoji = info.Emoji;
								}
							}
							else {
								// Get EMOJI from front of string, strip it from the subject (if possible)
								sEmoji = EmojiHelper.getEmojiFromFront(record.Subject);
								record.Subject = EmojiHelper.removeEmojiFromFront(record.Subject);
							}
							
							// Don't prepend emoji if we don't want emoji
							if(sEmoji!=null && sEmoji.length()>0 && bCalenderShowEmoji==true)
								record.Subject = sEmoji + record.Subject;

							String sRecurring = cursor.getString(16);
							if(sRecurring!=null && sRecurring.trim().length()>0)
								record.Recurring = true;
							
							// Each category adds one color, in order. A record with no categories
							// gets the color for "" so CategoryColors is never empty.
							String[] categories_array = Categories.categoriesToArray(cursor.getString(19));
							if(categories_array!=null && categories_array.length>0) {
								int iColor = 0;
								for(String sCategory : categories_array) {
									iColor = getCategoryColor(sCategory);
									record.CategoryColors.add(iColor);
								}
							}
							else {
								int iColor = getCategoryColor("");
								record.CategoryColors.add(iColor);								
							}
							arrayRecords.add(record);
						}
						cursor.close();
					}
					
					Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ", " + iDayOfMonth + ") found " + arrayRecords.size() + " records");
					
					// Set the data for the week view in the main thread
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							// The key is recomputed and looked up again on the main thread,
							// because the week may have been removed while the query ran.
							final Calendar calFirst = getFirstDayOfWeek(iYear, iMonth, iDayOfMonth);
							EventWeekGridWeekView cWeekView = m_mapGridViews.get(calFirst.getTimeInMillis());
							if(cWeekView!=null) {
								cWeekView.setData(arrayRecords);
							}
						}
					});
				}
				catch(Exception exception) {
					Log.e(TAG, "fillData() thread", exception);
				}
		   	}
	   	};
	   	
   		threadFillData.start();
	}
	
	private void onDayClicked(Calendar cal) {
		Intent intent = new Intent(EventsWeekGridViewActivity.this, EventsWeekViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("DAYVIEW", true);
		Uri uri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(cal.getTimeInMillis()));
		intent.setData(uri);
		startActivity(intent);
		
		// This screen is finished so Back from the day view does not return to this grid.
		finish();
	}
	
	/** refresh() - Refresh all loaded weeks with the latest data.
	 * 
	 * @return void
	 */
	protected void refresh() {
		// Each loaded week reloads its data, and any grid mode changed in preferences is applied
		// to views built with the old mode.
		for (EventWeekGridWeekView cWeekView: m_mapGridViews.values()) {
			final Calendar calStart = cWeekView.getStartDate();
			startFillData(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH));
			if(cWeekView.getGridMode()!=m_iGridMode)
				cWeekView.setGridMode(m_iGridMode);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Set the last screen preference so we return the user here once they start the app
		App.setPrefStr("lastScreen", EventsWeekGridViewActivity.class.getName());
		
		// The preference is written and committed only when the value changes.
		if(App.getPrefLong("eventLastView")!=6) {
			App.setPrefLong("eventLastView", 6);
			postPrefCommit(true);
		}

		m_iGridMode = (App.getPrefLong("weekGridMode", 1)==0)?0:1;
		m_lShowCompleted = App.getPrefLong("calendarShowCompleted");
		
		// Remember the widget settings so onPause() can tell if they changed
		m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
		m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
		m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
		m_valuesWidgetSettingsMonthView  = WidgetMonthView.getWidgetSettings(getContext());
		
		refresh();
	}
	
	protected void onPageViewChanged(int iPageIndex) {
		final ClxViewPager viewPager = (ClxViewPager)findViewById(R.id.viewpager);

		final int iViewCount = viewPager.getPageViewCount();
		if(iViewCount==0)
			return;
		
		// m_calCurrent is updated only when the first or last page is reached. Middle pages leave
		// it unchanged.
		if(iPageIndex==0) {
			// First page, add a week prior to this one
			final   EventWeekGridWeekView viewWeek = (EventWeekGridWeekView)viewPager.getPageView(iPageIndex);
			m_calCurrent.setTimeInMillis(viewWeek.getStartDate().getTimeInMillis());
			
			final Calendar calWeekStart = viewWeek.getStartDate();
			calWeekStart.add(Calendar.DATE, -7);
			
			// addWeek() ignores a week that is already loaded, so paging back onto an edge page
			// adds nothing.
			final Calendar calNewWeek = getFirstDayOfWeek(calWeekStart);
			addWeek(calNewWeek.get(Calendar.YEAR), calNewWeek.get(Calendar.MONTH), calNewWeek.get(Calendar.DATE));
		}
		else if(iPageIndex==viewPager.getPageViewCount()-1) {
			// Last page, add a week beyond this one
			final   EventWeekGridWeekView viewWeek = (EventWeekGridWeekView)viewPager.getPageView(iPageIndex);
			m_calCurrent.setTimeInMillis(viewWeek.getStartDate().getTimeInMillis());
			
			final Calendar calWeekStart = viewWeek.getStartDate();
			calWeekStart.add(Calendar.DATE, 7);
			
			final Calendar calNewWeek = getFirstDayOfWeek(calWeekStart);
			addWeek(calNewWeek.get(Calendar.YEAR), calNewWeek.get(Calendar.MONTH), calNewWeek.get(Calendar.DATE));
		}
	}
	
	/** onOptions() - Open the options screen, or the context menu when there is no alternate menu.
	 * 
	 */
	@Override
	public void onOptions() {
		super.onOptions();
		
		// With an alternate menu, Options opens the options screen. Without one, it opens the
		// context menu for the main layout.
		if(m_arrayAlternateContextItems!=null) {
			Intent intent = new Intent(this, EventsOptionsActivity.class);
			startActivityForResult(intent, ACTIVITY_OPTIONS);
		}
		else
			openContextMenu(findViewById(R.id.RelativeLayoutMain));
	}
	
	/** adjustAlternateContextMenu() - Update the display categories and any other information on this menu.		  
	 * 
	 * @return void
	 */
	@Override
	protected void adjustAlternateContextMenu() {
		super.adjustAlternateContextMenu();
		
		GenericOptionList.GenericOption genericOption;
		for(int iIndex=0; iIndex<m_arrayAlternateContextItems.size(); iIndex++) {
			genericOption = m_arrayAlternateContextItems.get(iIndex);
			if(genericOption.m_lID==R.id.item_menu_show_completed)
				genericOption.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
		}
	}
	
	/** adjustContextMenu() - Update the display categories and any other information on this menu.		  
	 * 
	 * @param menu The context menu we are to display
	 * @param menuInfo The info for the context menu
	 * 
	 * @return void
	 */
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);
		
		boolean bRecordSelected = false;
		boolean bDaySelected    = false;
		// Context ID rules: greater than 0 means a record, -2 means a day background, and anything
		// else means the screen in general.
		if(m_lContextRecordID>0)
			bRecordSelected = true;
		else if(m_lContextRecordID==-2)
			bDaySelected = true;
		
		if(menu.findItem(R.id.item_menu_edit)!=null)
			menu.findItem(R.id.item_menu_edit).setVisible(bRecordSelected);
		if(menu.findItem(R.id.item_menu_edit_note)!=null)
			menu.findItem(R.id.item_menu_edit_note).setVisible(bRecordSelected);
		if(menu.findItem(R.id.item_menu_delete)!=null)
			menu.findItem(R.id.item_menu_delete).setVisible(bRecordSelected);
		if(menu.findItem(R.id.item_menu_copy)!=null) {
			// Copy is hidden for a day. Paste stays available so a copied event can be dropped
			// onto that day.
			if(bDaySelected==true)
				menu.findItem(R.id.item_menu_copy).setVisible(false);
			else
				menu.findItem(R.id.item_menu_copy).setVisible(bRecordSelected);
		}
		if(menu.findItem(R.id.item_menu_cut)!=null)
			menu.findItem(R.id.item_menu_cut).setVisible(bRecordSelected);
		if(menu.findItem(R.id.item_menu_paste)!=null)
			menu.findItem(R.id.item_menu_paste).setVisible(bRecordSelected==true||bDaySelected==true);
		if(menu.findItem(R.id.item_menu_complete)!=null)
			menu.findItem(R.id.item_menu_complete).setVisible(bRecordSelected);
		if(menu.findItem(R.id.item_menu_change_date)!=null)
			menu.findItem(R.id.item_menu_change_date).setVisible(bRecordSelected);
		if(menu.findItem(R.id.item_menu_search)!=null)
			menu.findItem(R.id.item_menu_search).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_options)!=null)
			menu.findItem(R.id.item_menu_options).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_categories)!=null)
			menu.findItem(R.id.item_menu_categories).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_sortby)!=null)
			menu.findItem(R.id.item_menu_sortby).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_groupby)!=null)
			menu.findItem(R.id.item_menu_groupby).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_gotodate)!=null)
			menu.findItem(R.id.item_menu_gotodate).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_show_completed)!=null)
			menu.findItem(R.id.item_menu_show_completed).setVisible(!bRecordSelected && !bDaySelected);
		// Add is shown for a day or for the screen in general, and hidden for a record.
		if(menu.findItem(R.id.item_menu_add)!=null)
			menu.findItem(R.id.item_menu_add).setVisible(!bRecordSelected || bDaySelected);
		if(menu.findItem(R.id.item_menu_today)!=null)
			menu.findItem(R.id.item_menu_today).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_fontsize)!=null)
			menu.findItem(R.id.item_menu_fontsize).setVisible(!bRecordSelected && !bDaySelected);
		if(menu.findItem(R.id.item_menu_edit_note)!=null)
			menu.findItem(R.id.item_menu_edit_note).setVisible(bRecordSelected);
			
		if(menu.findItem(R.id.item_menu_show_completed)!=null) {
			if(App.isPlanPlus(getContext())) {
				if(App.getPrefLong("calendarShowCompleted", 1)==1)
					menu.findItem(R.id.item_menu_show_completed).setChecked(true);
			}
		}
		
		isTabletMode();
		if(menu.findItem(R.id.item_menu_createshortcut)!=null)
			menu.findItem(R.id.item_menu_createshortcut).setVisible(false);
		
		if(bRecordSelected==true) {
			Cursor cursor = null;
			if(App.DB!=null)
				cursor = App.DB.getInternalEvent(m_lContextRecordID);
			// When the record cannot be read, the value stays 2, which keeps Edit visible.
			int iEvent     = 2;
			if(cursor!=null) {
				if(cursor.moveToFirst()==true)
					iEvent = cursor.getInt(10);
				cursor.close();
			}
			
			// Holiday events can't be edited
			boolean bAllowEdit = true;
			if(iEvent==10000 ||
			   iEvent==10002 ||
			   iEvent==10001)
				bAllowEdit = false;
			if(menu.findItem(R.id.item_menu_edit)!=null)
				menu.findItem(R.id.item_menu_edit).setVisible(bAllowEdit);
			if(menu.findItem(R.id.item_menu_edit_note)!=null)
				menu.findItem(R.id.item_menu_edit_note).setVisible(bAllowEdit);
		}
	}
	
	/** onMenuItem() - Respond to actions taken on the options menu.
	 * 
	 * @param itemId The item to choose for an action
	 * 
	 * @return boolean Return the value of the superclass call, or true if we're handling the message
	 */
	@Override
	public boolean onMenuItem(int itemId) {
		// The copy is taken before super.onMenuItem(), which may reset the field.
		final long lContextRecordID = m_lContextRecordID;	// The onDelete() function resets the m_lContextRecordID value to 0, so we get a local copy
		final boolean bRet = super.onMenuItem(itemId);
		
		// The base class has already run for every item. The cases below return true even when the
		// base class returned false.
		switch(itemId) {
			case R.id.item_menu_categories:
	    		showDialog(DIALOG_CATEGORY_FILTER);
	    		return true;
			case R.id.item_menu_send_event:							// From base class
				sendVCal(getEventIDFromInternalEventID(lContextRecordID));
				return true;
			case R.id.item_menu_complete:
				if(lContextRecordID>0)
					onComplete(lContextRecordID);
				return true;
			case R.id.item_menu_gotodate:
				onGoToDate();
				return true;
			case R.id.item_menu_show_completed:
				onShowCompleted();
				return true;
			case R.id.item_menu_change_date:
				onChangeEventDate(lContextRecordID, getEventIDFromInternalEventID(lContextRecordID));
				return true;
			case R.id.item_menu_map_nearby:
				onMapNearby();
				return true;
			case R.id.item_menu_add:
				// Handled by the base class
				return true;
			case R.id.item_menu_today:
				scrollToToday();
				return true;
		}
		return bRet;
	}
		
	/** onGoToDate() - Ask the user what date to go to.
	 * 
	 * @return void
	 */
	protected void onGoToDate() {
		showDatePickerDialog(m_calFocus.getTimeInMillis(), new DatePickerDialogCallback() {
			@Override
			public void onResult(long lDate) {
				// A result of 0 means no date was chosen.
				if(lDate!=0)
					onGoToDate(lDate);
			}
		});		
	}
	
	/** onGoToDate() - Find the date indicated in the parameter and jump to it.
	 * 
	 * @param lGoToTimestamp the timestamp value to jump to
	 * 
	 * @return void
	 */
	protected void onGoToDate(long lGoToTimestamp) {		
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lGoToTimestamp);
		onGoToDate(cal);
	}
	
	/**
	 * An already loaded week is just selected. Otherwise the pager is rebuilt around the target,
	 * the same way as in onCreate(), and refresh() loads the three weeks.
	 */
	protected void onGoToDate(Calendar cal) {
		final ClxViewPager pager = (ClxViewPager)findViewById(R.id.viewpager);
		cal = getFirstDayOfWeek(cal);
		final EventWeekGridWeekView viewTarget = m_mapGridViews.get(cal.getTimeInMillis());
		if(viewTarget!=null) {
			m_calCurrent.setTimeInMillis(cal.getTimeInMillis());
			pager.selectPageView(viewTarget, true);	// Just tell the view to focus on it
		} else {
			// Replace the current views with the new ones
			pager.clearViews();		// Remove all the views, otherwise it's confusing
			m_mapGridViews.clear();
			m_calFocus = getFirstDayOfWeek(cal);
			m_calCurrent.setTimeInMillis(m_calFocus.getTimeInMillis());
			addWeek(m_calFocus.get(Calendar.YEAR), m_calFocus.get(Calendar.MONTH), m_calFocus.get(Calendar.DATE), false);
			cal.setTimeInMillis(m_calFocus.getTimeInMillis());
			cal.add(Calendar.DATE, 7);
			addWeek(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), false);
			cal.setTimeInMillis(m_calFocus.getTimeInMillis());
			cal.add(Calendar.DATE, -7);
			addWeek(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), false);

			refresh();
		}
	}
	
	/** onShowCompleted() - Ask what the user wants to show completed.
	 * 
	 * @return void
	 */
	protected void onShowCompleted() {
		final ArrayList<GenericOptionList.GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
		
		// Get the current selection
		final long lShowCompleted = App.getPrefLong("calendarShowCompleted");
		// The value stays -1 when the stored preference matches none of the options.
		int iDefaultSelection = -1;
		for(int iIndex=0; iIndex<arrayOptions.size(); iIndex++) {
			if(arrayOptions.get(iIndex).m_lID==lShowCompleted) {
				iDefaultSelection = iIndex;
				break;
			}
		}
		
    	showGenericSelection(arrayOptions, iDefaultSelection, false, new SelectionDlgCallback() {
			/** onResult() - This function will be called when the user decides on an option.
			 * 
			 * @param arraySelected The selected options
			 * @param boolResults Array of booleans indicating which option was selected
			 * @param iResult The result of the selection
			 * @return void
			 */
    		@Override
			public void onResult(ArrayList<Object> arraySelected, boolean[] boolResults, int iResult) {
				if(arraySelected!=null && arraySelected.size()>0) {
					final GenericOptionList.GenericOption genericOptionSelected = (GenericOptionList.GenericOption)arraySelected.get(0);
					if(genericOptionSelected!=null) {
						// The field and the preference are both updated, so refresh() and later
						// resumes agree.
						m_lShowCompleted = genericOptionSelected.m_lID;
						App.setPrefLong("calendarShowCompleted", genericOptionSelected.m_lID);
						refresh();
					}
				}
			}
    		
    		@Override
    		public void onCancel() {
    			return;
			}    		
		});
	}
	
	/** onAdd() - Add a new calendar entry, this will launch the event edit screen.
	 * 
	 * @return void
	 */
	@Override
	public void onAdd() {
		super.onAdd();
		
		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("displayDay", getAddDate());

		// Category
		String sCategory = getFirstCategoryFilter();
		// "*" and "-" are not real categories. The filter category is passed only when no default
		// calendar category is configured.
		if(sCategory!=null && sCategory.equalsIgnoreCase("*")==false && sCategory.equalsIgnoreCase("-")==false) {
			String sDefaultCategoryName = App.getPrefStr("defaultCategoryCalendar", "");
			if(sDefaultCategoryName==null || sDefaultCategoryName.length()==0)
				intent.putExtra("extraCategory", sCategory);
		}		

		startActivityForResult(intent, EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD);
	}
	
	/** onChangeDisplaySize() - Change the font size of the display.
	 * 
	 * @param DISPLAY_SIZE the size to display the list in
	 * 
	 * @return void
	 */
	@Override
	protected void onChangeDisplaySize(final int DISPLAY_SIZE) {
		// This is captured before super changes m_iDisplaySizeID, so a real change can be
		// detected.
		final int iOldDisplaySize = m_iDisplaySizeID;
		super.onChangeDisplaySize(DISPLAY_SIZE);
		
		if(iOldDisplaySize!=DISPLAY_SIZE) {
			if(App.useInterfaceV4OrHigher(getContext())) {
				onChangeDisplaySizeRefresh();		// New interface, just refresh
			}
			else {
				final AlertDialog.Builder dlg = new AlertDialog.Builder(EventsWeekGridViewActivity.this);
				dlg.setTitle(R.string.app_name);
				dlg.setMessage(R.string.change_display_size_question);			
				dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onChangeDisplaySizeRefresh();
						// Yes also stores the new size for the event view and edit screens. No
						// applies it only to this grid.
						DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0); 
						DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0); 
					}
				});
				dlg.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onChangeDisplaySizeRefresh();
					}
				});				
				dlg.show();
			}
		}
	}

	/** onChangeDisplaySizeRefresh() - Refresh the display to indicate the new size change.
	 * 
	 * @return void
	 */
	protected void onChangeDisplaySizeRefresh() {
		for (EventWeekGridWeekView cWeekView: m_mapGridViews.values())
			cWeekView.setDisplaySize(m_iDisplaySizeID);
	}
	
	/** onChangeCategoryFilter() - This function is called when the category filter value is
	 *  set or changed.
	 * 
	 * @param sFilter The category filter string to use
	 * @return void
	 */
	@Override
	protected void onChangeCategoryFilter(String sFilter) {
		super.onChangeCategoryFilter(sFilter);
		
		App.setPrefStr("calendarCategory", sFilter);
		
		refresh();
	}
	
	/** onRecordClicked() - Called when a record in the grid is clicked.
	 * 
	 * @param record the grid record calling this function
	 * 
	 * @return void
	 */
	protected void onRecordClicked(EventWeekGridDayView.GridRecord record) {
		// The URI holds the internal event ID, not the event ID.
		Uri uri = ContentUris.withAppendedId(InternalEvents.CONTENT_URI, record.ID);
		if(App.getPrefBool("eventOpenViewOnSelection")) {
			Intent intent = new Intent(getContext(), EventViewActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivityForResult(intent, ACTIVITY_VIEWRECORD);
		}
		else {
			Intent intent = new Intent(getContext(), EventActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			intent.setData(uri);
			startActivityForResult(intent, ACTIVITY_EDITRECORD);		
		}
	}
	
	/** onRecordCreateContextMenu() - Called when the context menu is requested for a record.
	 * 
	 * @param record the grid record calling this function
	 * 
	 * @return void
	 */
	protected void onRecordCreateContextMenu(EventWeekGridDayView.GridRecord record, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(m_iContextMenuID, menu);
			
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The record context must be set before adjustContextMenu(), which reads
		// m_lContextRecordID.
		m_lContextRecordID     = 	 record.ID;
		m_iContextRecordPosition = -1;
		adjustContextMenu(menu, info);
		displayAlternateContextMenu(menu);
		// The inflated items only feed the alternate menu. After the alternate menu is built, they
		// are cleared from the platform menu.
		menu.clear();
	}
	
	/** onDayCreateContextMenu() - Called when the user clicks on the week background and not the record.
	 * 
	 * @param calDay the day selected
	 * @param menu the associated menu
	 * @param v not used
	 * @param menuInfo extra information for the menu
	 * 
	 * @return void
	 */
	private void onDayCreateContextMenu(Calendar calDay, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "onDayCreateContextMenu()");
		// A record context set by the record handler takes priority over the day under it.
		if(m_lContextRecordID>0)
			return;		// If our context is set to a record do not override it with the day
		
		// The day is copied, keeping its time zone. getAddDate() and onPaste() read this copy.
		m_calContextDay = Calendar.getInstance(calDay.getTimeZone());
		m_calContextDay.setTimeInMillis(calDay.getTimeInMillis());
		Log.d(TAG, "onDayCreateContextMenu() " + ClxSimpleDateFormat.formatCL(getContext(), m_calContextDay.getTimeInMillis()));

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(m_iContextMenuID, menu);
			
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		m_lContextRecordID     = 	 -2;
		m_iContextRecordPosition = -1;
		adjustContextMenu(menu, info);
		displayAlternateContextMenu(menu);
		menu.clear();
	}
	
	/** onShowPrivate() - This function is called when we have to show or hide private events.	
	 * 				   
	 * @return void
	 */
	@Override
	protected void onShowPrivate() {
		super.onShowPrivate();
		
		updateMaskPrivate();
		
		refresh();
	}
	
	/** updateMaskPrivate() - Update the private mask on all week views.
	 * 
	 * @return void
	 */
	protected void updateMaskPrivate() {
		for(Long lTimeStamp: m_mapGridViews.keySet()) {
			EventWeekGridWeekView cWeekView = m_mapGridViews.get(lTimeStamp);
			cWeekView.setMaskPrivate(m_bMaskPrivate);
		}		
	}
	
	/** getContextMenuSelectionName() - Return the name of the current selection
	 *  for use in menu captions.
	 * 		
	 * @return the name of the current selection
	 */
	@Override
	protected String getContextMenuSelectionName() {
		// This returns "" when there is no database or no matching record.
		String sSelection = "";
		
		if(App.DB!=null) {
			Cursor cursor = App.DB.getInternalEvent(m_lContextRecordID, true);
			if(cursor!=null) {
				if(cursor.moveToFirst()==true) {
					sSelection = cursor.getString(13);
					// A private record's subject is replaced whenever masking is on.
					if(m_bMaskPrivate==true && cursor.getInt(17)==1)
						sSelection = "*****";
				}
				
				cursor.close();
				cursor = null;
			}
		}
		
		return sSelection;
	}
	
	/** onEdit() Called when the user wants to edit the event.
	 * 
	 * @param iType The record type
	 * @param lID The ID of the event to edit
	 * @param data Extras to pass to the edit activity
	 * @return true
	 */
	@Override
	protected boolean onEdit(int iType, long lID, Bundle data) {
		super.onEdit(iType, lID, data);
		
		Intent intent = new Intent(EventsWeekGridViewActivity.this, EventActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// lID is used as an event ID here (Events URI), not an internal event ID.
		intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lID)));
		
		if(data!=null)
			intent.putExtras(data);
		
		startActivity(intent);
		return true;
	}
	
	/** onCopy() - Copy the event to the clipboard.
	 * 
	 * @return void
	 */
	@Override
	protected void onCopy(long lInternalEventID) {
		super.onCopy(lInternalEventID);
		if(App.DB!=null) {
			String sData = App.DB.eventToString(lInternalEventID);
			if(sData!=null && sData.length()>0)
				App.copyToClipboard(getContext(), sData);

			// false copies the event. onCut() passes true. That is the only difference between the
			// two methods.
			App.DB.copyEvent(App.DB.getEventIdFromInternalEventId(lInternalEventID), false);
		}		
	}
	
	/** onCut() - Cut the current event.
	 * 
	 * @return void
	 */
	@Override
	protected void onCut(long lInternalEventID) {
		super.onCut(lInternalEventID);
		if(App.DB!=null) {
			String sData = App.DB.eventToString(lInternalEventID);
			if(sData!=null && sData.length()>0)
				App.copyToClipboard(getContext(), sData);

			App.DB.copyEvent(App.DB.getEventIdFromInternalEventId(lInternalEventID), true);
		}
	}
	
	/** onDelete() - Delete the record
	 * 
	 * @param lID Delete the record with the given ID
	 * 
	 * @return void
	 */
	@Override
	protected void onDelete(final long lID) {
		super.onDelete(lID);
		
		App.deleteEventConfirm(lID, EventsWeekGridViewActivity.this, new DejaLink.GenericCallback() {
			@Override
			public void onComplete(int iVal) {
				refresh();
				// 2 is the calendar record type, matching getRecordType().
				onUserDeletedRecord(2, lID);
			}
		}, m_iThemeID);
	}
	
    /** onComplete() - The user wants to complete/un-complete this event.
	 *  
	 * @return void
	 */
	private void onComplete(long lInternalEventID) {
		if (App.isCompletionCodeSupported()) {
			onCompleteCodePrompt(lInternalEventID);
		} else {
			onComplete(lInternalEventID, null);
		}
	}

	/**
	 * Display the completion code dialog, if necessary.
	 */
	private void onCompleteCodePrompt(final long lID) {
		boolean bCompleted = false;

		ClSqlDatabase db = App.DB;
		if (db != null) {
			Cursor cursor = db.getInternalEvent(lID, true);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final long lCompleted = cursor.getLong(20);
					bCompleted = lCompleted == 1;
				}
				cursor.close();
			}
		}

		// Un-completing needs no code, so an already completed record toggles back without
		// prompting.
		if (bCompleted) {
			onComplete(lID, null);
		} else {
			final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// The code is applied only when the dialog is confirmed. Any other dismissal
					// leaves the record unchanged.
					if (dlg.isOK())
						onComplete(lID, dlg.getCompletionCode());
				}
			});
			dlg.show();
		}
	}
	
	protected long getEventIDFromInternalEventID(long lInternalEventID) {
		long lEventID = 0;
		if(App.DB!=null) {
			Cursor cursor = App.DB.getInternalEvent(lInternalEventID, true);
			if(cursor!=null) {
				if(cursor.moveToFirst()==true)
					lEventID = cursor.getLong(1);
				cursor.close();
			}
		}
		
		return lEventID;
	}
	
    /** onComplete() - The user wants to complete/un-complete this event.
	 *  
	 * @return void
	 */
	protected void onComplete(long lInternalEventID, String completionCode) {
		if(App.DB==null)
			return;		

		boolean bComplete = true;
		long    lType     = 0;
		long    lEventID  = 0;
		Cursor cursor = App.DB.getInternalEvent(lInternalEventID, true);
		if(cursor!=null) {
			if(cursor.moveToFirst()==true) {
				lEventID = cursor.getLong(1);
				// This toggles: a completed record (1) is marked not complete, and anything else
				// is marked complete.
				if(cursor.getLong(20)==1)
					bComplete = false;
				lType = cursor.getLong(10);
			}
			cursor.close();
		}

		if(lEventID==0 && lInternalEventID==0)
			return;

		if(bComplete==true) {
			// We're marking complete
			final boolean bLink = App.getPrefBool("historyUseCompletionDialog");
			// When the history dialog is used, it does the completion itself. If it is cancelled,
			// refresh() redraws without a completion notice.
			if(bLink==true) {
				HistoryMiniDialog.showDialogForEvent(getContext(), lEventID, lInternalEventID, completionCode, new HistoryMiniDialog.HistoryMiniDialogCompleted() {
					@Override
					public void onCompleted(boolean bCompleted, long lHistoryID) {
						if(bCompleted==true)
							onCompleteDone();
						else
							refresh();
					}
				}, lType);
				return;
			}
		}
		
		App.completeEvent(getContext(), lEventID, lInternalEventID, bComplete, completionCode);

		onCompleteDone();
	}
	
    /** onCompleteDone() - Called when our completion changes have been made.	 
	 *  
	 * @return void
	 */
	private void onCompleteDone() {
		refresh();
		onUserChangedRecord(2, 0L);
	}
	
	/** onPaste() - Paste the copied event onto the context day.
	 * 
	 * @return void
	 */
	@Override
	protected void onPaste() {
		super.onPaste();
		
		final Calendar calDateTarget    = Calendar.getInstance();
		final Calendar calDateCopySource = Calendar.getInstance();
		try {
			if(App.DB!=null) {
				// Pasting onto a record uses that record's start time (column 4) as the target
				// day, replacing any day context.
				if(m_lContextRecordID>0) {
					Cursor cursorInternalEvent = App.DB.getInternalEvent(m_lContextRecordID);
					if(cursorInternalEvent!=null) {
						if(cursorInternalEvent.moveToFirst()==true) {
							if(m_calContextDay==null)
								m_calContextDay = Calendar.getInstance();
							m_calContextDay.setTimeInMillis(cursorInternalEvent.getLong(4));
						}
						cursorInternalEvent.close();
						cursorInternalEvent = null;
					}
				}
				
				// Set the allDay state of the source (copied) item if we can
				long   lAllDay	  = -1;
				// After this block, lAllDay holds -1 when there is no copied event ID, 24 for an
				// all-day source, or otherwise the source start hour (0 to 23).
				if(App.DB.getCopiedEventID()>0) {
					Cursor cursorEvent = App.DB.getEvent(App.DB.getCopiedEventID());
					if(cursorEvent!=null) {
						if(cursorEvent.moveToFirst()==true) {
							calDateCopySource.setTimeInMillis(cursorEvent.getLong(3));
							lAllDay = cursorEvent.getLong(5);
							if(lAllDay==1)
								lAllDay = 24;		// 24 indicates all day, which starts at 12 noon
							else
								lAllDay = calDateCopySource.get(Calendar.HOUR_OF_DAY);
						}
						cursorEvent.close();
						cursorEvent = null;
					}
				}
				
				final ContentValues valuesCopied = App.DB.getCopiedEvent();
				String sEventTZTarget	      = valuesCopied.getAsString("eventTZ");
				// Duration and the UTC-to-local offset are taken from the copy, so the pasted
				// event keeps both. Example: UTC 15:00 with local 10:00 gives an offset of 5
				// hours, and UTC 15:00 to 16:00 gives a duration of 1 hour.
				final long lCopiedDuration       = valuesCopied.getAsLong("endTimestampUTC") - valuesCopied.getAsLong("startTimestampUTC");
				final long lCopiedLocalOffset    = valuesCopied.getAsLong("startTimestampUTC") - valuesCopied.getAsLong("startTimestampLocal");
				final long lCopiedOriginalUtcStart = valuesCopied.getAsLong("startTimestampUTC");
				if(sEventTZTarget==null || sEventTZTarget.length()==0)
					sEventTZTarget = TimeZone.getDefault().getID();
							
				String sEventTZResult = sEventTZTarget;
				final int iYear  			  = m_calContextDay.get(Calendar.YEAR);
				final int iMonth 			  = m_calContextDay.get(Calendar.MONTH);
				final int iDayOfMonth 		  = m_calContextDay.get(Calendar.DATE);
				if(lAllDay==24) {
					// Source record is all day
					sEventTZResult = TimeZone.getTimeZone("UTC").getID();
					if(lAllDay==24)
						calDateTarget.setTimeZone(TimeZone.getTimeZone(sEventTZResult));
					calDateTarget.set(iYear, iMonth, iDayOfMonth, 12, 0, 0);
					valuesCopied.put("allDay", 1);					
				}
				else {
					// A timed event copied with a UTC zone is placed in the device zone instead.
					if(sEventTZResult.equalsIgnoreCase(TimeZone.getTimeZone("UTC").getID()))
						sEventTZResult = TimeZone.getDefault().getID();
					// Not all day so decide how to set time zone
					calDateTarget.setTimeZone(TimeZone.getTimeZone(sEventTZResult));
					// The source start hour is kept, and minutes and seconds become 0.
					calDateTarget.set(iYear, iMonth, iDayOfMonth, (int)lAllDay, 0, 0);
					valuesCopied.put("allDay", 0);
				}
								
      		    calDateTarget.set(Calendar.MILLISECOND, 0);			// Chop off those millisecond values
      		    valuesCopied.put("startTimestampUTC", calDateTarget.getTimeInMillis());
      		    valuesCopied.put("endTimestampUTC", calDateTarget.getTimeInMillis()+lCopiedDuration); // End set relative to start time to preserve duration
      		    // Local equals UTC minus the copied offset. Continuing the example: a target UTC
      		    // start of 14:00 gives local 09:00 to 10:00.
      		    valuesCopied.put("startTimestampLocal", calDateTarget.getTimeInMillis()-lCopiedLocalOffset);
      		    valuesCopied.put("endTimestampLocal", calDateTarget.getTimeInMillis()-lCopiedLocalOffset+lCopiedDuration);
      		    
      		    valuesCopied.put("eventTZ", sEventTZResult);
      		    valuesCopied.put("rruleTZ", sEventTZResult);
      		    
      		    if(valuesCopied.containsKey("rrule")) {
	      		    String sRRULE = valuesCopied.getAsString("rrule");
	      		    if(sRRULE!=null && sRRULE.trim().length()>0) {  	      	    
	      		    	// The rule is rebuilt from the original start so its anchor moves to the
	      		    	// new start.
	      		    	final RecurringHelper helper = new RecurringHelper(sRRULE, lCopiedOriginalUtcStart);		// Start from the original UTC start time
	      		    	helper.changeStartDate(valuesCopied.getAsLong("startTimestampUTC"), sEventTZResult);		// Move the recurrence to the new start in the target time zone
	      		    	String sRRULE2 = helper.toRRule();
	      		    	valuesCopied.put("rrule", sRRULE2);
	      		    }
      		    }
				
				// This write stamps the paste time on the copied values.
				valuesCopied.put("modifiedHH", System.currentTimeMillis());
				
				App.DB.pasteEvent();
				
				// The views reload so the pasted event shows on its new day.
				refresh();
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "onPaste()", ex);
		}
	}	
	
	@Override
	protected void loadCategoryFilter () {
		// Get the current calendar category filter from the preferences
		m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		if(isCategoryNameAllCategories(m_sCategoryFilter)==true)
			m_sCategoryFilter = "*";
	}
	
	/** checkAndPromptForLocationInfo() - Check to see if we want to prompt the user for location info.
	 * 
	 * @return the result of the base class check
	 */
	private boolean checkAndPromptForLocationInfo() {
		return super.checkAndPromptForLocationInfo(new CheckAndPromptForLocationFillCallback() {
			@Override
			public int getCursorCount() {return 1;}
			
			@Override
			public ArrayList<GenericOptionList.GenericOption> getOptions() {return EventsListActivity.getMapNearbyOptions(getContext());}
		
			@Override
			public void fillLocationInfo(FillLocationCallback fillLocationCallback) {
				EventsListActivity.fillEventLocationInfo(getContext(), fillLocationCallback);
			}
		
			@Override
			public Cursor getCursor(int iIndex) {
				return EventsListActivity.getFillEventLocationInfoCursor();	
			}
		
			@Override
			public boolean useSourceLocationPrompt() {return false;}

			@Override
			public void onShowMap(long lOption, GpsHelper.GpsLocation location) {
				EventsListActivity.getMapNearbyOptionRange(getContext(), lOption, new EventsListActivity.MapNearbyGetOptionRangeCallback() {
					@Override
					public void onResults(boolean bResult, long lStartTime, long lEndTime) {
						onShowMapNearby(lStartTime, lEndTime);
					}
				});
			}
		});
	}
	
	protected void onShowMapNearby(long lNearbyStartTime, long lNearbyEndTime) {
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults = EventsListActivity.getNearbyEvents(getContext(), lNearbyStartTime, lNearbyEndTime);
		if(arrayResults==null || arrayResults.size()==0)
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
		else
			showMapLocations(arrayResults);
	}
	
	protected void onMapNearby() {
		// Without location permission, the request runs first and this method retries from the
		// callback.
		if(hasPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})==false) {
			requestPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new Runnable() {
				@Override
				public void run() {
					onMapNearby();
				}
			});
			return;
		}
		
		// Its result is not used here.
		checkAndPromptForLocationInfo();
	}
	
	public static Intent getLaunchIntent(Context context) {
	    Intent intent = new Intent(context, EventsWeekGridViewActivity.class);
	    return intent;
	}
	
    /** onCloudSyncComplete() - Let the superclass complete the sync, then refresh the views.
     * 
     *  @param iExitCode The exit code of the sync
     *  
     * @return void
     */
    @Override
    protected void onCloudSyncComplete(int iExitCode) {
		// A failure in the base sync handling is logged and does not reach the caller. refresh()
		// is skipped in that case.
		try {    	
			super.onCloudSyncComplete(iExitCode);  	
			refresh();
		}
		catch(Exception ex) {
			Log.e(TAG, "onCloudSyncComplete()", ex);
		}    	
    }
		
	@Override
    protected void onPause() {
		super.onPause();

		// tell the widget manager to force update if the widget settings have been changed at this point
		if(WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge))
			WidgetTodayLarge.updateWidget(getContext(), false);
		
		if(WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall))
			WidgetTodaySmall.updateWidget(getContext(), false);		
		
		if(WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge))
			WidgetTasksLarge.updateWidget(getContext());		
				
		if(WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView))
			WidgetMonthView.updateWidget(getContext(), false);		
    }
	
	/** onWifiSyncComplete() - This is called when a wifi sync has completed.	
	 *    
	 * @return void
	 */
	@Override
	protected void onWifiSyncComplete() {
		refresh();
	}
	
	protected void onChangeEventDate(final long lInternalEventID, final long lEventID) {
		Log.d(TAG, "onChangeEventDate()");
		long lStartTime = 0;
		if(App.DB!=null) {		
			Cursor cursor = App.DB.getInternalEvent(lInternalEventID, true);
			if(cursor!=null) {
				if(cursor.moveToFirst()==true)
					lStartTime = cursor.getLong(4);
				cursor.close();
			}
		}
		
		final ClxDatePickerDialog dlg = new ClxDatePickerDialog(getContext(), getDialogTheme());
		if(lStartTime!=0) {		// Initialize to previous date
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lStartTime);
			dlg.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dlg.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
			@Override
			public void onDateSelected(int iYear, int iMonth, int iDay) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, iYear);
				cal.set(Calendar.MONTH, iMonth);
				cal.set(Calendar.DAY_OF_MONTH, iDay);
				// The event is moved to hour 0 of the chosen day, in the default time zone.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				final long lDate = cal.getTimeInMillis();
				
				App.DB.moveEvent(lInternalEventID, lEventID, lDate, true);
				
				refresh();
			}		
		});
		
		dlg.show();
	}
	
	/** getSearchBarOptions() - This function is called during a search bar creation step, we need to return a SearchBarOptions object.
	 * 
	 * @return the options for the search bar
	 */
	@Override
	protected SearchBarOptions getSearchBarOptions() {
		// 2L is the calendar record type, matching getRecordType().
		final SearchBarOptions cSearchBarOptions = new SearchBarOptions(2L, getString(R.string.calendar_search));
		
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(0L), getString(R.string.Search_Subject)));
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(1L), getString(R.string.SearchSubjectAndNotes)));
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(2L), getString(R.string.search_contacts_all_fields)));
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(3L), getString(R.string.search_contacts_all_fields_except_notes)));
	    
	    cSearchBarOptions.IncludeDateRange = true;
	    cSearchBarOptions.IncludeCompleted  = true;
	    cSearchBarOptions.SelectedFilterValue = App.getPrefLong("calendarSortOptions", 1L);
	    cSearchBarOptions.Completed = (App.getPrefLong("calendarSearchCompleted")==1)?true:false;
	    
	    // Make sure the saved search date range is valid
	    if(App.DB!=null)
	    	App.DB.verifySearchDateRange(2);
	    cSearchBarOptions.StartDateFilter = App.getPrefLong("calendarSearchDateStart");
	    cSearchBarOptions.EndDateFilter   = App.getPrefLong("calendarSearchDateEnd");
	    cSearchBarOptions.UseDateRange    = (App.getPrefLong("calendarSearchDateUse")==1)?true:false;
	    
	    return cSearchBarOptions;
	}
		
    /** onSearchBarOptionChanged() - The user has changed the search bar option.	 
	 * 
	 * @param cOptions The search option that was changed
	 * 
	 * @return void
	 */
    @Override
    protected void onSearchBarOptionChanged(SearchBarOptions cOptions) {
    	super.onSearchBarOptionChanged(cOptions);
    	
    	if(cOptions!=null) {			
			// Save the option changes
			App.setPrefLong("calendarSortOptions",  cOptions.SelectedFilterValue);
			App.setPrefLong("calendarSearchCompleted",    (cOptions.Completed?1:0));
			App.setPrefLong("calendarSearchDateStart", cOptions.StartDateFilter);
			App.setPrefLong("calendarSearchDateEnd",   cOptions.EndDateFilter);
			App.setPrefLong("calendarSearchDateUse", (cOptions.UseDateRange?1:0));
			
			// All five preferences are saved and then committed together.
			App.DB.checkCommitPrefs(true);
    	}
	}
    
    private void scrollToToday() {
    	// onGoToDate() normalizes to the week start again, so passing a week start is harmless.
    	onGoToDate(getFirstDayOfWeek(Calendar.getInstance()));
    }

    @Override
    protected void onApplyWindowInsets() {
	    super.onApplyWindowInsets();

	    // Insets can change the available size, so all weeks are reloaded.
	    refresh();
    }

	/** getRecordType() - Returns the type of record this activity supports.
	 *
	 * @return the type of record this activity supports
	 */
	@Override
	protected int getRecordType() {
		// The value 2 is also passed to onUserDeletedRecord() and onUserChangedRecord().
		return 2;
	}

	@Override
	protected boolean isAllCategoryIncluded() {return true;}
	
	@Override
	public boolean onTitleBar(int iMenuID) {
		return false;
	}
	
	/**
	 * This is a field initializer, so it exists before onCreate() calls addWeek(), which hands it
	 * to each week view.
	 */
	protected EventWeekGridDayView.OnRecordClickedListener m_cOnRecordClickedListener = new EventWeekGridDayView.OnRecordClickedListener() {
		@Override
		public void onRecordClicked(EventWeekGridDayView.GridRecord record) {
			EventsWeekGridViewActivity.this.onRecordClicked(record);
		}
		
		@Override
		public void onCreateContextMenu(EventWeekGridDayView.GridRecord record, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			EventsWeekGridViewActivity.this.onRecordCreateContextMenu(record, menu, v, menuInfo);
		}
	};
}
