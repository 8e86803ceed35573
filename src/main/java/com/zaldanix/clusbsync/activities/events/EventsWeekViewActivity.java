/*
 * Lays out one or more days, or a seven-day week, as side-by-side columns of event labels read
 * from the internal events table, and turns taps, long presses and menu choices into view, edit,
 * add, copy, cut, paste, delete and complete actions. m_calStart, kept at noon of the first day
 * shown, and m_iNumDays define the range. onCreate, onMoveDays and onGoToDate set them, then
 * refresh() starts the base class's internal table build, onBuildInternalTableCompleted passes the
 * range to fillData, which queries on a worker thread and posts the records back to showData. Long
 * presses store their target in m_lContextRecordID (an internal event ID, or -2 for a day header)
 * and m_calContextDay, which add, paste and the context menu read afterwards. Preferences carry
 * the first day of week, show-completed mode, category filter and search options, and widget
 * settings are snapshotted on resume and compared on pause.
 */
package com.zaldanix.clusbsync.activities.events;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.zaldanix.clusbsync.controls.EventWeekGridDayView;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;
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
import com.zaldanix.clusbsync.options.DayOfWeekInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/** Shows the events of a day (the "DAYVIEW" extra) or of a week as columns of days: the all-day
 *  events first, then the timed ones by start time. The data URI's last segment is a timestamp
 *  of the day to show (0 or none for today). Previous/next and a horizontal fling move by the
 *  number of days shown.
 */
public class EventsWeekViewActivity extends BaseActivity implements TitleBarHelper.TitleBar, EventMenuHelper.EventMenuBar {
	public static final String TAG 				 = "EventsWeekViewActivity";
	/**
	 * Boolean intent extra; true opens the day view, and onDayClicked sets it when a day header is
	 * tapped.
	 */
	public static final String EXTRA_DAYVIEW	 = "DAYVIEW";
	
	protected boolean			  m_bDayView		 = false;	  // Day view (true) or week view (false)
	protected int				  m_iNumDays		 = 7;		  // Days shown side by side
	/**
	 * Calendar DAY_OF_WEEK constant the week columns start on, read from preferences in onCreate.
	 */
	protected int                 m_iFirstDayOfWeek  = Calendar.SUNDAY;
	protected Calendar			  m_calStart	     = Calendar.getInstance();    // First day shown, at noon
	protected Calendar			  m_calContextDay	 = null;	  // Day set from context menu
	protected long				  m_lShowCompleted	 = 1;		  // What records the user wants to show, completed or not completed
	/**
	 * Records of the whole range from the last fillData whose range still matched; replaced as a
	 * whole on the handler's thread, and showData splits them by DisplayDay into columns.
	 */
	protected ArrayList<EventWeekGridDayView.GridRecord> m_arrayRecords = new ArrayList<EventWeekGridDayView.GridRecord>();
	/**
	 * Created in initializeView and fed every touch on the days scroll view so a fling can page.
	 */
	protected GestureDetector	  m_gestureDetector	 = null;
	
	/**
	 * Snapshots of each widget's settings taken in onResume; onPause compares them with the
	 * current settings and updates only the widgets whose settings differ.
	 */
	protected ContentValues m_valuesWidgetSettingsTodayLarge = null;
	protected ContentValues m_valuesWidgetSettingsTodaySmall = null;
	protected ContentValues m_valuesWidgetSettingsTasksLarge = null;
	protected ContentValues m_valuesWidgetSettingsMonthView = null;
	
	/** onCreate
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent cIntent = getIntent();
		// Without an intent or without the extra, the week view is used.
		m_bDayView = (cIntent!=null && cIntent.getBooleanExtra(EXTRA_DAYVIEW, false));
		// The day view keeps its display size apart from the week view (variant 1)
		m_iDisplaySizeMiscFlag = m_bDayView ? 1 : 0;
		
		// m_iDisplaySizeMiscFlag is already set when the base onCreate runs.
		super.onCreate(savedInstanceState);
		
		// Must be a Calendar day constant from 1 to 7, or getFirstDayOfWeek() never ends
		m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
		if(m_iFirstDayOfWeek<Calendar.SUNDAY || m_iFirstDayOfWeek>Calendar.SATURDAY)
			m_iFirstDayOfWeek = Calendar.SUNDAY;
		
		// Defaults to now, so a missing data URI, a 0 segment or an unparsable segment all show
		// the range that contains today.
		Calendar cal = Calendar.getInstance();
		if(cIntent!=null && cIntent.getData()!=null) {
			// The last path segment is a timestamp in milliseconds, 0 means today
			try {
				final long lTimeStamp = Long.parseLong(cIntent.getData().getLastPathSegment());
				if(lTimeStamp!=0)
					cal.setTimeInMillis(lTimeStamp);
			}
			catch(NumberFormatException e) {
				// A bad segment is only logged; cal keeps the current time.
				Log.e(TAG, "onCreate() invalid date in " + cIntent.getData(), e);
			}
		}
		
		if(m_bDayView) {
			// The day view may show several days side by side; values below 1 fall back to 1, so
			// the range is never empty.
			m_iNumDays = (int)App.getPrefLong("calendarDaysPerWeekDayview", 1);
			if(m_iNumDays<1)
				m_iNumDays = 1;
			// Example: a timestamp on Thursday 08:30 gives Thursday 12:00 in the day view; in the
			// week view with Monday as first day, getFirstDayOfWeek steps back three days to
			// Monday 12:00.
			m_calStart = getNoon(cal);
		}
		else {
			m_iNumDays = 7;
			m_calStart = getFirstDayOfWeek(cal);
		}
		
		// Window features have to be requested before initializeView sets the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();

		// onRecordCreateContextMenu and onDayCreateContextMenu inflate this menu on every long
		// press.
		m_iContextMenuID = R.menu.event_dayweek_context;
		
		Log.d(TAG, "onCreate() " + (m_bDayView ? "day" : "week") + " view from " + ClxSimpleDateFormat.getDateTimeFormatCL(getContext()).format(m_calStart));
	}
	
	/** initializeView() - Builds the screen: title bar, menu bar, category bar, the date range and
	 *  the days.
	 * 
	 * @return void
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.event_week_view);
		
		initContextMenu();
		// The main layout carries the screen-level context menu; record labels and day headers get
		// their own listeners in showData.
		registerForContextMenu(findViewById(R.id.RelativeLayoutMain));
		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);	
		// The menu bar is told which view is shown, and onEventMenu treats pressing that same
		// entry as going to today.
		EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), m_bDayView ? EventMenuHelper.MENUBAR_DAY : EventMenuHelper.MENUBAR_WEEK, this);
		
		this.initializeCategoryInfoArray(true, true);
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
		
		if(isThemeWhite(m_iThemeID))
			findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.white));
		else
			findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.black));
		
		// Previous and next move by a whole page: seven days in the week view, m_iNumDays in the
		// day view.
		findViewById(R.id.ButtonPrevious).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMoveDays(-m_iNumDays);
			}
		});
		findViewById(R.id.ButtonNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMoveDays(m_iNumDays);
			}
		});
		
		// A horizontal fling moves to the previous or next days
		m_gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The framework may pass null events; such flings are ignored.
				if(e1==null || e2==null)
					return false;
				final float fDistanceX = e2.getX()-e1.getX();
				// A fling counts only when it travels more than 100 pixels sideways and farther
				// sideways than up or down, so vertical scrolling of the days keeps working. A
				// leftward swipe has a negative distance and moves forward, e.g. with seven days
				// shown it adds 7 days.
				if(Math.abs(fDistanceX)>100 && Math.abs(fDistanceX)>Math.abs(e2.getY()-e1.getY())) {
					onMoveDays(fDistanceX<0 ? m_iNumDays : -m_iNumDays);
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.ScrollViewDays).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When the detector returns false the scroll view handles the touch itself, so
				// ordinary scrolling is unaffected.
				return m_gestureDetector.onTouchEvent(event);
			}
		});
		
		// showData draws the columns from m_arrayRecords as it stands; the records of the range
		// arrive later through the refresh in onResume.
		updateDateRangeText();
		showData();
		
		checkTimeZonePrompt(getContext());
	}
	
	/** getNoon() - Copy of the given date at noon, which avoids rolling bugs.
	 */
	private static Calendar getNoon(Calendar cCalendarIn) {
		// A new instance is returned, so callers may move the result without changing the input.
		Calendar cCalendar = Calendar.getInstance();
		cCalendar.setTimeInMillis(cCalendarIn.getTimeInMillis());
		// Noon keeps the value far from midnight, so adding or subtracting days across a
		// daylight-saving change does not land on the wrong date, and two days can be compared by
		// equal millisecond values.
		cCalendar.set(Calendar.HOUR_OF_DAY, 12);
		cCalendar.set(Calendar.MINUTE, 0);
		cCalendar.set(Calendar.SECOND, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);
		return cCalendar;
	}
	
	/**
	 * The nearest earlier-or-same day whose DAY_OF_WEEK equals m_iFirstDayOfWeek, at noon.
	 */
	private Calendar getFirstDayOfWeek(Calendar cCalendarIn) {
		Calendar cCalendar = getNoon(cCalendarIn);
		
		// Example: a Wednesday with m_iFirstDayOfWeek MONDAY steps back twice to Monday; a day
		// that is already a Monday is returned unchanged.
		while(cCalendar.get(Calendar.DAY_OF_WEEK)!=m_iFirstDayOfWeek)
			cCalendar.add(Calendar.DATE, -1);
		
		return cCalendar;
	}
	
	/** getDateRangeText() - The text for iNumDays days from the given day: the date for one day,
	 *  else first and last date, e.g. "Mar 3 - 9, 2024", "Mar 31 - Apr 6, 2024" or
	 *  "Dec 29, 2024 - Jan 4, 2025". With bDayOfWeek the day names are included.
	 * 
	 * @param iMonth 0 based
	 * @return the date range text
	 */
	public static String getDateRangeText(Context context, int iYear, int iMonth, int iDay, int iNumDays, boolean bDayOfWeek) {
		final Calendar calFirst = Calendar.getInstance();
		// Noon, as in getNoon, so adding iNumDays-1 days below lands on the right date.
		calFirst.set(iYear, iMonth, iDay, 12, 0, 0);
		calFirst.set(Calendar.MILLISECOND, 0);
		
		// A count of zero or less is shown as a single day.
		if(iNumDays<=1) {
			if(bDayOfWeek)
				return ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(context).format(calFirst);
			return ClxSimpleDateFormat.getLongDateFormat(context).format(calFirst);
		}
		
		final Calendar calLast = Calendar.getInstance();
		calLast.setTimeInMillis(calFirst.getTimeInMillis());
		// Example: iYear 2024, iMonth 11, iDay 29 and iNumDays 7 put calLast on the 4th of January
		// 2025, so the first branch below puts the year on both ends.
		calLast.add(Calendar.DATE, iNumDays-1);
		
		final String sDayOfWeek = bDayOfWeek ? "EEE, " : "";
		String sFirst;
		String sLast;
		// Three cases: different years give both ends a year; a different month, or any request
		// with day names, drops the year from the first end only; otherwise the last end holds
		// only the day and the year.
		if(calFirst.get(Calendar.YEAR)!=calLast.get(Calendar.YEAR)) {
			sFirst = new ClxSimpleDateFormat(sDayOfWeek + "MMM d, yyyy").format(calFirst);
			sLast  = new ClxSimpleDateFormat(sDayOfWeek + "MMM d, yyyy").format(calLast);
		}
		else if(calFirst.get(Calendar.MONTH)!=calLast.get(Calendar.MONTH) || bDayOfWeek) {
			sFirst = new ClxSimpleDateFormat(sDayOfWeek + "MMM d").format(calFirst);
			sLast  = new ClxSimpleDateFormat(sDayOfWeek + "MMM d, yyyy").format(calLast);
		}
		else {
			sFirst = new ClxSimpleDateFormat("MMM d").format(calFirst);
			sLast  = new ClxSimpleDateFormat("d, yyyy").format(calLast);
		}
		
		return sFirst + " - " + sLast;
	}
	
	protected void updateDateRangeText() {
		final TextView textRange = (TextView)findViewById(R.id.TextViewDateRange);
		if(textRange!=null)
			textRange.setText(getDateRangeText(getContext(), m_calStart.get(Calendar.YEAR), m_calStart.get(Calendar.MONTH), m_calStart.get(Calendar.DATE), m_iNumDays, m_iNumDays==1));
	}
	
	/** onMoveDays() - Shows the days iDays later (earlier when negative).
	 */
	protected void onMoveDays(int iDays) {
		m_calStart.add(Calendar.DATE, iDays);
		// getNoon brings the time back to 12:00:00.000 after the move.
		m_calStart = getNoon(m_calStart);
		updateDateRangeText();
		// refresh is asynchronous; a query still running for the old range is dropped by the check
		// in fillData's posted runnable.
		refresh();
	}
	
	/** getAddDate() - Return the date we should use for an add operation.
	 * 			 
	 * @return the date to use for a new event
	 */
	public long getAddDate() {
		// -2 marks a long press on a day background
		if(m_calContextDay!=null && m_lContextRecordID==-2)
			return m_calContextDay.getTimeInMillis();
		
		// A record's long press, or none at all, falls back to today or the range's default day
		// from getEventDate.
		return getEventDate();
	}
	
	/** onEventMenu() - Pressing the menu of the view shown goes to today.
	 * 
	 * @return true if we handled the option, false if not
	 */
	@Override
	public boolean onEventMenu(int iMenuID) {
		// Any other entry returns false and is left to the caller.
		if((m_bDayView && iMenuID==EventMenuHelper.MENUBAR_DAY) || (!m_bDayView && iMenuID==EventMenuHelper.MENUBAR_WEEK)) {
			onGoToDate(Calendar.getInstance());
			return true;
		}
		
		return false;
	}
	
	/** getEventDate() - Today if it is shown, else the first day shown (day view) or the middle
	 *  of the week.
	 */
	@Override
	public long getEventDate() {
		final Calendar calStart = Calendar.getInstance();
		final Calendar calEnd   = Calendar.getInstance();
		final Calendar calNow   = Calendar.getInstance();

		calStart.setTimeInMillis(m_calStart.getTimeInMillis());
		// m_calStart is at noon with zero minutes, seconds and milliseconds, so setting the hour
		// to 0 gives midnight of the first day, and calEnd becomes midnight after the last day.
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		calEnd.setTimeInMillis(calStart.getTimeInMillis());
		calEnd.add(Calendar.DATE, m_iNumDays);
		// Example: a week starting Sunday 00:00 with now on Wednesday 09:15 returns Wednesday
		// 12:15, because only the hour is changed.
		if(calStart.getTimeInMillis()<=calNow.getTimeInMillis() && calNow.getTimeInMillis()<calEnd.getTimeInMillis()) {
			calNow.set(Calendar.HOUR_OF_DAY, 12);
			return calNow.getTimeInMillis();
		}
		
		// When today lies outside, a week view returns midnight two days after its first day, e.g.
		// Tuesday for a Sunday start; a day view returns midnight of its first day.
		if(m_iNumDays>=7)
			calStart.add(Calendar.DATE, 2);
		return calStart.getTimeInMillis();
	}
	
	/** refresh() - Rebuild the internal events of the days shown, then show them.
	 */
	protected void refresh() {
		final Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(m_calStart.getTimeInMillis());
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		final Calendar calEnd   = Calendar.getInstance();
		calEnd.setTimeInMillis(calStart.getTimeInMillis());
		// The range is from midnight of the first day up to, not including, midnight after the
		// last, the same start value fillData's posted check compares against.
		calEnd.add(Calendar.DATE, m_iNumDays);	// End at the start of the day after the last day
		
		// EventBuildInfo carries the range through the asynchronous build so
		// onBuildInternalTableCompleted knows which days it was for.
		final EventBuildInfo info = new EventBuildInfo(calStart.getTimeInMillis(), calEnd.getTimeInMillis());
		startBuildInternalTable(calStart.getTimeInMillis(), calEnd.getTimeInMillis(), info);
	}
	
	/** onBuildInternalTableCompleted() - Called when our internal table build is completed.
	 */
	@Override
	protected void onBuildInternalTableCompleted(int iContext, Object o) {
		super.onBuildInternalTableCompleted(iContext, o);
		
		// The cast relies on refresh passing an EventBuildInfo as the build's object.
		final EventBuildInfo info = (EventBuildInfo)o;
		fillData(info.StartTime, info.EndTime);
	}
	
	/** fillData() - Reads the events from lStart to lEnd (exclusive) off the main thread, then
	 *  shows them. Results for days no longer shown are dropped.
	 */
	protected void fillData(final long lStart, final long lEnd) {
		// The query and the building of records run off the UI thread; only the posted runnable
		// touches views and m_arrayRecords.
		final Thread threadFillData = new Thread() { 
		    @Override 
		    public void run() {
				// With no open database nothing is posted, so the columns keep their previous
				// records.
				if(App.DB==null) {
					Log.d(TAG, "fillData() failed, db not open");
					return;
				}
								
				try {
					// m_bHidePrivate keeps private records out of the query itself; m_bMaskPrivate
					// only hides their text later in showData.
					final boolean bIncludePrivate = !m_bHidePrivate;
					final ArrayList<EventWeekGridDayView.GridRecord> arrayRecords = new ArrayList<EventWeekGridDayView.GridRecord>();
					boolean bCalenderShowEmoji = App.getPrefBool("calendarShowEmoji");
	
					// Columns as getInternalEvents() returns them: 0 id, 2 display day, 4 start,
					// 5 end, 6 all day, 7 alarm, 11 emoji, 13 subject, 15 location, 16 rrule,
					// 17 private, 19 categories, 20 completed
					final Cursor cursor = App.DB.getInternalEvents(getCategoryFilter(), lStart, lEnd, bIncludePrivate, m_lShowCompleted);
					if(cursor!=null) {
						for(boolean bRecord=cursor.moveToFirst(); bRecord==true; bRecord=cursor.moveToNext()) {
							EventWeekGridDayView.GridRecord record = new EventWeekGridDayView.GridRecord();
							record.ID 	      = cursor.getLong(0);
							record.DisplayDay = cursor.getLong(2);
							record.StartTime  = cursor.getLong(4);
							record.EndTime    = cursor.getLong(5);
							record.Allday	  = cursor.getLong(6)==1?true:false;
							record.Private    = cursor.getLong(17)==1?true:false;
							record.Subject    = cursor.getString(13);
							record.Location   = cursor.getString(15);							
							// Any nonzero alarm value counts as alarmed, while the other flags
							// need exactly 1.
							record.Alarmed	  = cursor.getLong(7)!=0;
							record.Completed  = cursor.getLong(20)==1?true:false;

							// The emoji: the stored one, then one in front of the subject, then
							// the activity type's
							String sEmoji = cursor.getString(11);
							// With activity types supported, a subject with type info is first
							// reshaped: emoji display on gives info.SubjectNoType, otherwise
							// TypeData.combineType rebuilds it when TypeData exists.
							if(App.isActivityTypeSupported()) {
								final ActivityTypeInfo info = ActivityTypes.Instance.getActivityTypeInfo(record.Subject);
								if(info!=null) {
									if(bCalenderShowEmoji==true)
										record.Subject = info.SubjectNoType;
									else if(info.TypeData!=null)
										record.Subject = info.TypeData.combineType(record.Subject, info.Type);
									
									// Only when the stored emoji is empty is an emoji taken off
									// the front of the subject, and only if that also yields none
									// is the type's emoji used.
									if(Utility.isNullOrEmpty(sEmoji)) {
										sEmoji = EmojiHelper.getEmojiFromFront(record.Subject);
										record.Subject = EmojiHelper.removeEmojiFromFront(record.Subject);
									}
									if(Utility.isNullOrEmpty(sEmoji))
										sEmoji = info.Emoji;
								}
							}
							else {
								// Without activity types the leading emoji always comes from the
								// subject and replaces the stored value.
								sEmoji = EmojiHelper.getEmojiFromFront(record.Subject);
								record.Subject = EmojiHelper.removeEmojiFromFront(record.Subject);
							}
							
							// The emoji goes back in front only when emoji display is on;
							// otherwise the subject keeps what the steps above left.
							if(sEmoji!=null && sEmoji.length()>0 && bCalenderShowEmoji==true)
								record.Subject = sEmoji + record.Subject;

							String sRecurring = cursor.getString(16);
							// A rule of only whitespace does not count as recurring.
							if(sRecurring!=null && sRecurring.trim().length()>0)
								record.Recurring = true;
							
							// Each category adds its colour in order and showData uses the first;
							// a record with no categories gets the colour of the empty category
							// name, so CategoryColors is never empty here.
							String[] categories_array = Categories.categoriesToArray(cursor.getString(19));
							if(categories_array!=null && categories_array.length>0) {
								for(String sCategory : categories_array)
									record.CategoryColors.add(getCategoryColor(sCategory));
							}
							else
								record.CategoryColors.add(getCategoryColor(""));
							arrayRecords.add(record);
						}
						cursor.close();
					}
					
					Log.d(TAG, "fillData(" + lStart + ", " + lEnd + ") found " + arrayRecords.size() + " records");
					
					// Results go back through m_handler so the view changes run on the thread that
					// owns the handler.
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							final Calendar calStart = Calendar.getInstance();
							calStart.setTimeInMillis(m_calStart.getTimeInMillis());
							calStart.set(Calendar.HOUR_OF_DAY, 0);
							// Example: a fill started for Sunday 00:00, then next was pressed;
							// m_calStart now gives the following Sunday 00:00, which differs from
							// lStart, so these records are thrown away and the newer refresh posts
							// its own.
							if(calStart.getTimeInMillis()!=lStart)
								return;		// The days shown changed while the query ran
							
							// The list is replaced, not merged, so records of earlier ranges
							// disappear.
							m_arrayRecords = arrayRecords;
							showData();
						}
					});
				}
				catch(Exception exception) {
					// A failure while reading is only logged and nothing is posted.
					Log.e(TAG, "fillData() thread", exception);
				}
		   	}
	   	};
	   	
   		threadFillData.start();
	}
	
	/** showData() - Builds one column per day: its header, then its all-day events, then the
	 *  timed events by start time.
	 */
	protected void showData() {
		final LinearLayout layoutDays = (LinearLayout)findViewById(R.id.LinearLayoutDays);
		if(layoutDays==null)
			return;
		// Each call rebuilds every column from scratch out of m_arrayRecords.
		layoutDays.removeAllViews();
		
		final ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());
		final boolean bWhite = isThemeWhite(m_iThemeID);
		final int iTextColor = bWhite ? Color.BLACK : Color.WHITE;
		final DayOfWeekInfo[] aDays = DayOfWeekInfo.getAll(m_iNumDays, m_iFirstDayOfWeek, true, m_calStart, " ");
		// Noon values let today and each column be matched by plain millisecond equality.
		final Calendar calToday = getNoon(Calendar.getInstance());
		final Calendar calDay = getNoon(m_calStart);
		final Calendar calCompare = Calendar.getInstance();
		
		for(int iDay=0; iDay<m_iNumDays; iDay++) {
			// A separate copy per column, because calDay moves on at the end of each pass while
			// the listeners below keep this one.
			final Calendar calThisDay = getNoon(calDay);
			
			final LinearLayout layoutDay = new LinearLayout(getContext());
			layoutDay.setOrientation(LinearLayout.VERTICAL);
			// Zero width with weight 1 shares the row equally among the columns.
			layoutDay.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			layoutDay.setPadding(2, 2, 2, 2);
			
			// The header opens the day view of that day; a long press offers add and paste
			final TextView textHeader = new TextView(getContext());
			textHeader.setText(aDays[iDay].m_sSymbol);
			textHeader.setGravity(Gravity.CENTER_HORIZONTAL);
			textHeader.setTextColor(iTextColor);
			textHeader.setTextSize(getDaySize());
			// Today's header is underlined.
			if(calThisDay.getTimeInMillis()==calToday.getTimeInMillis())
				textHeader.setPaintFlags(textHeader.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			textHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDayClicked(calThisDay);
				}
			});
			textHeader.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					onDayCreateContextMenu(calThisDay, menu, v, menuInfo);
				}
			});
			layoutDay.addView(textHeader);
			
			// The records of this day
			final ArrayList<EventWeekGridDayView.GridRecord> arrayDay = new ArrayList<EventWeekGridDayView.GridRecord>();
			// A record goes into the column whose date matches its DisplayDay at noon, so its time
			// of day does not matter; records outside the shown days appear in no column.
			for(EventWeekGridDayView.GridRecord record : m_arrayRecords) {
				calCompare.setTimeInMillis(record.DisplayDay);
				if(getNoon(calCompare).getTimeInMillis()==calThisDay.getTimeInMillis())
					arrayDay.add(record);
			}
			Collections.sort(arrayDay, new Comparator<EventWeekGridDayView.GridRecord>() {
				@Override
				public int compare(EventWeekGridDayView.GridRecord record1, EventWeekGridDayView.GridRecord record2) {
					// All-day events come before timed ones, then ascending StartTime, e.g. an
					// all-day holiday, then 08:00, then 13:30.
					if(record1.Allday!=record2.Allday)
						return record1.Allday ? -1 : 1;
					return Long.compare(record1.StartTime, record2.StartTime);
				}
			});
			
			for(final EventWeekGridDayView.GridRecord record : arrayDay) {
				final TextView textRecord = new TextView(getContext());
				// Private records are masked when m_bMaskPrivate is set; a null subject becomes
				// empty text.
				String sText = (record.Private && m_bMaskPrivate) ? "*****" : record.Subject;
				if(sText==null)
					sText = "";
				// Timed events are prefixed with their start time in the time format; all-day
				// events show only the subject.
				if(!record.Allday)
					sText = sdfTime.format(record.StartTime) + " " + sText;
				textRecord.setText(sText);
				textRecord.setTextSize(getEntrySize());
				// The first category colour fills the label, with white text on dark colours and
				// black on light ones.
				final int iColor = record.CategoryColors.size()>0 ? record.CategoryColors.get(0) : getCategoryColor("");
				textRecord.setBackgroundColor(iColor);
				textRecord.setTextColor(Categories.isColorDark(iColor) ? Color.WHITE : Color.BLACK);
				// Completed records are struck through.
				if(record.Completed)
					textRecord.setPaintFlags(textRecord.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 2, 0, 0);
				textRecord.setLayoutParams(params);
				textRecord.setPadding(2, 1, 2, 1);
				textRecord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onRecordClicked(record);
					}
				});
				textRecord.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						onRecordCreateContextMenu(record, menu, v, menuInfo);
					}
				});
				layoutDay.addView(textRecord);
			}
			
			layoutDays.addView(layoutDay);
			// calDay moves on one date per column and stays at noon.
			calDay.add(Calendar.DATE, 1);
		}
	}
	
	/** The text size of the day headers for the display size */
	protected int getDaySize() {
		// Display size 3 gives 12, size 1 gives 14, any other 16; getEntrySize follows the same
		// steps two points smaller.
		return (m_iDisplaySizeID==3) ? 12 : (m_iDisplaySizeID==1 ? 14 : 16);
	}
	
	/** The text size of the events for the display size */
	protected int getEntrySize() {
		return (m_iDisplaySizeID==3) ? 10 : (m_iDisplaySizeID==1 ? 12 : 14);
	}
	
	/**
	 * Opens a day view starting on the tapped day and finishes this screen; the day's noon
	 * timestamp travels as the last URI segment that onCreate parses.
	 */
	private void onDayClicked(Calendar cal) {
		// In the day view the day is already shown
		if(m_bDayView && m_iNumDays==1)
			return;
		
		Intent intent = new Intent(EventsWeekViewActivity.this, EventsWeekViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(EXTRA_DAYVIEW, true);
		intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(cal.getTimeInMillis())));
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		App.setPrefStr("lastScreen", EventsWeekViewActivity.class.getName());
		
		// 1 is the day view and 2 the week view, as DejaLink.getEventActivityIntent() reads it
		final long lLastView = m_bDayView ? 1 : 2;
		// The preference is written and committed only when the view mode changed, not on every
		// resume.
		if(App.getPrefLong("eventLastView")!=lLastView) {
			App.setPrefLong("eventLastView", lLastView);
			postPrefCommit(true);
		}

		// The show-completed mode is read again on each resume and applies to the refresh below.
		m_lShowCompleted = App.getPrefLong("calendarShowCompleted");
		
		m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
		m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
		m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
		m_valuesWidgetSettingsMonthView  = WidgetMonthView.getWidgetSettings(getContext());
		
		// Each resume reloads the shown range, including the first display after onCreate.
		refresh();
	}
	
	@Override
	public void onOptions() {
		super.onOptions();
		
		// With alternate menu items present the options screen opens; otherwise the screen-level
		// context menu of the main layout opens.
		if(m_arrayAlternateContextItems!=null) {
			Intent intent = new Intent(this, EventsOptionsActivity.class);
			startActivityForResult(intent, ACTIVITY_OPTIONS);
		}
		else
			openContextMenu(findViewById(R.id.RelativeLayoutMain));
	}
	
	@Override
	protected void adjustAlternateContextMenu() {
		super.adjustAlternateContextMenu();
		
		GenericOptionList.GenericOption genericOption;
		// Only the show-completed entry gets a selection text: the description of the stored
		// calendarShowCompleted mode.
		for(int iIndex=0; iIndex<m_arrayAlternateContextItems.size(); iIndex++) {
			genericOption = m_arrayAlternateContextItems.get(iIndex);
			if(genericOption.m_lID==R.id.item_menu_show_completed)
				genericOption.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
		}
	}
	
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);
		
		// Greater than 0 is a record, -2 a day, anything else the screen in general
		final boolean bRecordSelected = m_lContextRecordID>0;
		final boolean bDaySelected    = m_lContextRecordID==-2;
		final boolean bScreen         = !bRecordSelected && !bDaySelected;
		
		// Record-only actions show only when a record was long pressed.
		final int[] aiRecordItems = {R.id.item_menu_edit, R.id.item_menu_edit_note, R.id.item_menu_delete, R.id.item_menu_cut, R.id.item_menu_complete, R.id.item_menu_change_date};
		for(int iItem : aiRecordItems)
			if(menu.findItem(iItem)!=null)
				menu.findItem(iItem).setVisible(bRecordSelected);
		
		// Screen-level actions show only for the general menu, not for a record or a day.
		final int[] aiScreenItems = {R.id.item_menu_search, R.id.item_menu_options, R.id.item_menu_categories, R.id.item_menu_sortby, R.id.item_menu_groupby, R.id.item_menu_gotodate, R.id.item_menu_show_completed, R.id.item_menu_today, R.id.item_menu_fontsize};
		for(int iItem : aiScreenItems)
			if(menu.findItem(iItem)!=null)
				menu.findItem(iItem).setVisible(bScreen);
		
		if(menu.findItem(R.id.item_menu_copy)!=null)
			menu.findItem(R.id.item_menu_copy).setVisible(bRecordSelected);
		// Paste needs a target, a record or a day, and a copied event in the database.
		if(menu.findItem(R.id.item_menu_paste)!=null)
			menu.findItem(R.id.item_menu_paste).setVisible((bRecordSelected || bDaySelected) && App.DB!=null && App.DB.getCopiedEvent()!=null);
		// Add shows for a day or the screen; for a day, getAddDate returns that day.
		if(menu.findItem(R.id.item_menu_add)!=null)
			menu.findItem(R.id.item_menu_add).setVisible(!bRecordSelected);
		if(menu.findItem(R.id.item_menu_createshortcut)!=null)
			menu.findItem(R.id.item_menu_createshortcut).setVisible(false);
		
		if(bRecordSelected) {
			// Holiday entries can't be edited
			int iEvent = 2;
			if(App.DB!=null) {
				Cursor cursor = App.DB.getInternalEvent(m_lContextRecordID);
				if(cursor!=null) {
					if(cursor.moveToFirst()==true)
						iEvent = cursor.getInt(10);
					cursor.close();
				}
			}
			final boolean bAllowEdit = !(iEvent==10000 || iEvent==10001 || iEvent==10002);
			if(menu.findItem(R.id.item_menu_edit)!=null)
				menu.findItem(R.id.item_menu_edit).setVisible(bAllowEdit);
			if(menu.findItem(R.id.item_menu_edit_note)!=null)
				menu.findItem(R.id.item_menu_edit_note).setVisible(bAllowEdit);
		}
	}
	
	@Override
	public boolean onMenuItem(int itemId) {
		// onDelete() resets m_lContextRecordID, so a local copy is taken first
		final long lContextRecordID = m_lContextRecordID;
		// The base class handles the item first; the cases below add this screen's handling and
		// return true whatever bRet was.
		final boolean bRet = super.onMenuItem(itemId);
		
		switch(itemId) {
			case R.id.item_menu_categories:
	    		showDialog(DIALOG_CATEGORY_FILTER);
	    		return true;
			case R.id.item_menu_send_event:
				// Sending needs the event ID, looked up from the internal ID; it is 0 when the
				// record can't be read.
				sendVCal(getEventIDFromInternalEventID(lContextRecordID));
				return true;
			case R.id.item_menu_complete:
				// Only a real record is completed; the day (-2) and screen contexts do nothing.
				if(lContextRecordID>0)
					onComplete(lContextRecordID);
				return true;
			case R.id.item_menu_gotodate:
				onGoToDate();
				return true;
			case R.id.item_menu_show_completed:
				onShowCompleted();
				return true;
			case R.id.item_menu_map_nearby:
				onMapNearby();
				return true;
			// Nothing beyond the base class call above is done for add here.
			case R.id.item_menu_add:
				return true;
			case R.id.item_menu_today:
				onGoToDate(Calendar.getInstance());
				return true;
		}
		return bRet;
	}
		
	protected void onGoToDate() {
		// The picker starts at the first day shown; a result of 0 counts as no date chosen and
		// changes nothing.
		showDatePickerDialog(m_calStart.getTimeInMillis(), new DatePickerDialogCallback() {
			@Override
			public void onResult(long lDate) {
				if(lDate!=0) {
					final Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(lDate);
					onGoToDate(cal);
				}
			}
		});		
	}
	
	/** onGoToDate() - Show the day (day view) or the week containing the given date.
	 */
	protected void onGoToDate(Calendar cal) {
		// Example: in the week view a Friday moves to the first day of its week; in the day view
		// the picked day becomes the first of m_iNumDays days.
		m_calStart = m_bDayView ? getNoon(cal) : getFirstDayOfWeek(cal);
		updateDateRangeText();
		refresh();
	}
	
	protected void onShowCompleted() {
		final ArrayList<GenericOptionList.GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
		
		final long lShowCompleted = App.getPrefLong("calendarShowCompleted");
		// -1 leaves no entry preselected when the stored mode matches no option.
		int iDefaultSelection = -1;
		for(int iIndex=0; iIndex<arrayOptions.size(); iIndex++) {
			if(arrayOptions.get(iIndex).m_lID==lShowCompleted) {
				iDefaultSelection = iIndex;
				break;
			}
		}
		
    	showGenericSelection(arrayOptions, iDefaultSelection, false, new SelectionDlgCallback() {
    		@Override
			public void onResult(ArrayList<Object> arraySelected, boolean[] boolResults, int iResult) {
				if(arraySelected!=null && arraySelected.size()>0) {
					final GenericOptionList.GenericOption genericOptionSelected = (GenericOptionList.GenericOption)arraySelected.get(0);
					if(genericOptionSelected!=null) {
						// Both the field fillData reads and the preference read again on resume
						// are updated before the refresh.
						m_lShowCompleted = genericOptionSelected.m_lID;
						App.setPrefLong("calendarShowCompleted", genericOptionSelected.m_lID);
						refresh();
					}
				}
			}
    		
    		@Override
    		public void onCancel() {
			}    		
		});
	}
	
	/** onAdd() - Add a new event on the day in focus (or the day long pressed).
	 */
	@Override
	public void onAdd() {
		super.onAdd();
		
		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		// getAddDate gives the long-pressed day, or else today or the range's default day.
		intent.putExtra("displayDay", getAddDate());

		String sCategory = getFirstCategoryFilter();
		// A category is passed only for a specific filter, not "*" or "-", and only when no
		// default calendar category is set.
		if(sCategory!=null && sCategory.equalsIgnoreCase("*")==false && sCategory.equalsIgnoreCase("-")==false) {
			String sDefaultCategoryName = App.getPrefStr("defaultCategoryCalendar", "");
			if(sDefaultCategoryName==null || sDefaultCategoryName.length()==0)
				intent.putExtra("extraCategory", sCategory);
		}		

		startActivityForResult(intent, EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD);
	}
	
	@Override
	protected void onChangeDisplaySize(final int DISPLAY_SIZE) {
		// Read before the base call, so the check below compares against the size in effect before
		// the change.
		final int iOldDisplaySize = m_iDisplaySizeID;
		super.onChangeDisplaySize(DISPLAY_SIZE);
		
		if(iOldDisplaySize!=DISPLAY_SIZE) {
			// Newer interfaces redraw right away; older ones ask whether to also save this size
			// for the event view and edit screens, and redraw either way.
			if(App.useInterfaceV4OrHigher(getContext())) {
				showData();
			}
			else {
				final AlertDialog.Builder dlg = new AlertDialog.Builder(EventsWeekViewActivity.this);
				dlg.setTitle(R.string.app_name);
				dlg.setMessage(R.string.change_display_size_question);			
				dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showData();
						DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0); 
						DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0); 
					}
				});
				dlg.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showData();
					}
				});				
				dlg.show();
			}
		}
	}

	@Override
	protected void onChangeCategoryFilter(String sFilter) {
		super.onChangeCategoryFilter(sFilter);
		
		// Stored under calendarCategory, the key loadCategoryFilter reads.
		App.setPrefStr("calendarCategory", sFilter);
		
		refresh();
	}
	
	/** onRecordClicked() - Opens the event: its view, or its edit screen, as prefs:eventOpenViewOnSelection says.
	 */
	protected void onRecordClicked(EventWeekGridDayView.GridRecord record) {
		// The URI holds the internal event ID, not the event ID.
		Uri uri = ContentUris.withAppendedId(InternalEvents.CONTENT_URI, record.ID);
		// The eventOpenViewOnSelection preference chooses between the view screen and the edit
		// screen.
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
	
	protected void onRecordCreateContextMenu(EventWeekGridDayView.GridRecord record, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		// The menu is inflated, adjusted for this record and handed to
		// displayAlternateContextMenu, then cleared; Android shows no context menu that has no
		// items.
		inflater.inflate(m_iContextMenuID, menu);
			
		// Must be set before adjustContextMenu, which picks the visible items from it.
		m_lContextRecordID     = 	 record.ID;
		m_iContextRecordPosition = -1;
		adjustContextMenu(menu, menuInfo);
		displayAlternateContextMenu(menu);
		menu.clear();
	}
	
	private void onDayCreateContextMenu(Calendar calDay, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// A copy is stored, keeping the time zone, so m_calContextDay is independent of the
		// column's calendar.
		m_calContextDay = Calendar.getInstance(calDay.getTimeZone());
		m_calContextDay.setTimeInMillis(calDay.getTimeInMillis());

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(m_iContextMenuID, menu);
			
		// getAddDate and onPaste then use m_calContextDay as the target day.
		m_lContextRecordID     = 	 -2;
		m_iContextRecordPosition = -1;
		adjustContextMenu(menu, menuInfo);
		displayAlternateContextMenu(menu);
		menu.clear();
	}
	
	@Override
	protected void onShowPrivate() {
		super.onShowPrivate();
		
		// Showing or hiding private records changes the query, so the range is reloaded.
		refresh();
	}
	
	@Override
	protected String getContextMenuSelectionName() {
		String sSelection = "";
		
		if(App.DB!=null) {
			// Column 13 is the subject and 17 the private flag, as in fillData; a record that
			// can't be read gives an empty name.
			Cursor cursor = App.DB.getInternalEvent(m_lContextRecordID, true);
			if(cursor!=null) {
				if(cursor.moveToFirst()==true) {
					sSelection = cursor.getString(13);
					if(m_bMaskPrivate==true && cursor.getInt(17)==1)
						sSelection = "*****";
				}
				cursor.close();
			}
		}
		
		return sSelection;
	}
	
	@Override
	protected boolean onEdit(int iType, long lID, Bundle data) {
		super.onEdit(iType, lID, data);
		
		Intent intent = new Intent(EventsWeekViewActivity.this, EventActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// lID is an event ID here (Events URI), not an internal event ID.
		intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lID)));
		
		// Extras from the caller are passed on to the edit screen unchanged.
		if(data!=null)
			intent.putExtras(data);
		
		// Started without a request code, unlike the record-click edit path, which uses
		// ACTIVITY_EDITRECORD.
		startActivity(intent);
		return true;
	}
	
	@Override
	protected void onCopy(long lInternalEventID) {
		super.onCopy(lInternalEventID);
		if(App.DB!=null) {
			// The event's text goes to the clipboard when there is any, and the database also
			// keeps the event for a later paste.
			String sData = App.DB.eventToString(lInternalEventID);
			if(sData!=null && sData.length()>0)
				App.copyToClipboard(getContext(), sData);

			// copyEvent takes the event ID, so the internal ID is translated first; false here
			// against true in onCut is the only difference between the two methods.
			App.DB.copyEvent(App.DB.getEventIdFromInternalEventId(lInternalEventID), false);
		}		
	}
	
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
	
	@Override
	protected void onDelete(final long lID) {
		super.onDelete(lID);
		
		// After confirmation the range is reloaded and the deletion is reported with record type 2
		// and the internal ID.
		App.deleteEventConfirm(lID, EventsWeekViewActivity.this, new DejaLink.GenericCallback() {
			@Override
			public void onComplete(int iVal) {
				refresh();
				onUserDeletedRecord(2, lID);
			}
		}, m_iThemeID);
	}
	
	private void onComplete(long lInternalEventID) {
		// With completion codes supported, the prompt path decides whether a code is asked for.
		if (App.isCompletionCodeSupported()) {
			onCompleteCodePrompt(lInternalEventID);
		} else {
			onComplete(lInternalEventID, null);
		}
	}

	/**
	 * Asks for the completion code when completing; un-completing needs none.
	 */
	private void onCompleteCodePrompt(final long lID) {
		boolean bCompleted = false;

		if (App.DB != null) {
			Cursor cursor = App.DB.getInternalEvent(lID, true);
			if (cursor != null) {
				if (cursor.moveToFirst())
					bCompleted = cursor.getLong(20) == 1;
				cursor.close();
			}
		}

		if (bCompleted) {
			onComplete(lID, null);
		} else {
			final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Completion happens only when the dialog ended with OK; cancelling leaves the
					// record unchanged.
					if (dlg.isOK())
						onComplete(lID, dlg.getCompletionCode());
				}
			});
			dlg.show();
		}
	}
	
	/**
	 * Column 1 holds the event ID; 0 is returned when there is no database or the row can't be
	 * read.
	 */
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
	
    /** onComplete() - Toggles the completion of the event; completing goes through the history
     *  dialog when prefs:historyUseCompletionDialog is on.
	 */
	protected void onComplete(long lInternalEventID, String completionCode) {
		if(App.DB==null)
			return;		

		// Defaults mean completing; a record whose column 20 is 1 is un-completed instead.
		boolean bComplete = true;
		long    lType     = 0;
		long    lEventID  = 0;
		Cursor cursor = App.DB.getInternalEvent(lInternalEventID, true);
		if(cursor!=null) {
			if(cursor.moveToFirst()==true) {
				lEventID = cursor.getLong(1);
				if(cursor.getLong(20)==1)
					bComplete = false;
				// Column 10 holds the type, passed on to the history dialog.
				lType = cursor.getLong(10);
			}
			cursor.close();
		}

		// Returns early only when both IDs are 0.
		if(lEventID==0 && lInternalEventID==0)
			return;

		// Un-completing never opens the history dialog; completing does when the preference is on,
		// and the dialog's result chooses between onCompleteDone and a plain refresh.
		if(bComplete==true && App.getPrefBool("historyUseCompletionDialog")==true) {
			HistoryMiniDialog.showDialogForEvent(getContext(), lEventID, lInternalEventID, completionCode, new HistoryMiniDialog.HistoryMiniDialogCompleted() {
				@Override
				public void onCompleted(boolean bCompleted, long lRecordID) {
					if(bCompleted==true)
						onCompleteDone();
					else
						refresh();
				}
			}, lType);
			return;
		}
		
		App.completeEvent(getContext(), lEventID, lInternalEventID, bComplete, completionCode);

		onCompleteDone();
	}
	
	private void onCompleteDone() {
		// Reloads, then reports a change for record type 2 with ID 0.
		refresh();
		onUserChangedRecord(2, 0L);
	}
	
	/** onPaste() - Paste the copied event onto the context day (or the day of the context
	 *  record), keeping its start hour, duration and time zone offset.
	 */
	@Override
	protected void onPaste() {
		super.onPaste();
		
		final Calendar calDateTarget    = Calendar.getInstance();
		final Calendar calDateCopySource = Calendar.getInstance();
		try {
			if(App.DB!=null && App.DB.getCopiedEvent()!=null) {
				// A long-pressed record sets the target day from its start time in column 4,
				// overriding any day stored earlier.
				if(m_lContextRecordID>0) {
					Cursor cursorInternalEvent = App.DB.getInternalEvent(m_lContextRecordID);
					if(cursorInternalEvent!=null) {
						if(cursorInternalEvent.moveToFirst()==true) {
							if(m_calContextDay==null)
								m_calContextDay = Calendar.getInstance();
							m_calContextDay.setTimeInMillis(cursorInternalEvent.getLong(4));
						}
						cursorInternalEvent.close();
					}
				}
				// With neither a record nor a day, the target is today or the range's default day.
				if(m_calContextDay==null) {
					m_calContextDay = Calendar.getInstance();
					m_calContextDay.setTimeInMillis(getEventDate());
				}
				
				// -1 no source, 24 all day, else the source start hour
				long   lAllDay	  = -1;
				if(App.DB.getCopiedEventID()>0) {
					Cursor cursorEvent = App.DB.getEvent(App.DB.getCopiedEventID());
					if(cursorEvent!=null) {
						if(cursorEvent.moveToFirst()==true) {
							// Column 3 is the source start and 5 its all-day flag; a timed source
							// gives its start hour in the device zone, e.g. a 14:30 start gives
							// 14.
							calDateCopySource.setTimeInMillis(cursorEvent.getLong(3));
							lAllDay = cursorEvent.getLong(5);
							if(lAllDay==1)
								lAllDay = 24;
							else
								lAllDay = calDateCopySource.get(Calendar.HOUR_OF_DAY);
						}
						cursorEvent.close();
					}
				}
				
				final ContentValues valuesCopied = App.DB.getCopiedEvent();
				String sEventTZTarget	      = valuesCopied.getAsString("eventTZ");
				// Duration and local offset come from the copied values, e.g. UTC 15:00 to 16:30
				// with local 10:00 gives 90 minutes and a 5-hour offset.
				final long lCopiedDuration       = valuesCopied.getAsLong("endTimestampUTC") - valuesCopied.getAsLong("startTimestampUTC");
				final long lCopiedLocalOffset    = valuesCopied.getAsLong("startTimestampUTC") - valuesCopied.getAsLong("startTimestampLocal");
				final long lCopiedOriginalUtcStart = valuesCopied.getAsLong("startTimestampUTC");
				// Without a stored zone the device zone is used.
				if(sEventTZTarget==null || sEventTZTarget.length()==0)
					sEventTZTarget = TimeZone.getDefault().getID();
							
				String sEventTZResult = sEventTZTarget;
				final int iYear  			  = m_calContextDay.get(Calendar.YEAR);
				final int iMonth 			  = m_calContextDay.get(Calendar.MONTH);
				final int iDayOfMonth 		  = m_calContextDay.get(Calendar.DATE);
				// All-day pastes are pinned to noon UTC on the target date and marked all day.
				if(lAllDay==24) {
					sEventTZResult = TimeZone.getTimeZone("UTC").getID();
					calDateTarget.setTimeZone(TimeZone.getTimeZone(sEventTZResult));
					calDateTarget.set(iYear, iMonth, iDayOfMonth, 12, 0, 0);
					valuesCopied.put("allDay", 1);					
				}
				else {
					// A timed event stored in UTC is moved to the device zone, then placed at the
					// source start hour on the target date; with no source (-1) it starts at
					// 00:00.
					if(sEventTZResult.equalsIgnoreCase(TimeZone.getTimeZone("UTC").getID()))
						sEventTZResult = TimeZone.getDefault().getID();
					calDateTarget.setTimeZone(TimeZone.getTimeZone(sEventTZResult));
					calDateTarget.set(iYear, iMonth, iDayOfMonth, (int)Math.max(lAllDay, 0), 0, 0);
					valuesCopied.put("allDay", 0);
				}
								
      		    // Example: target 14:00 in the event zone at time T gives end T+90 min and local
      		    // stamps T-5h and T-5h+90 min from the copied offset.
      		    calDateTarget.set(Calendar.MILLISECOND, 0);
      		    valuesCopied.put("startTimestampUTC", calDateTarget.getTimeInMillis());
      		    valuesCopied.put("endTimestampUTC", calDateTarget.getTimeInMillis()+lCopiedDuration);
      		    valuesCopied.put("startTimestampLocal", calDateTarget.getTimeInMillis()-lCopiedLocalOffset);
      		    valuesCopied.put("endTimestampLocal", calDateTarget.getTimeInMillis()-lCopiedLocalOffset+lCopiedDuration);
      		    
      		    valuesCopied.put("eventTZ", sEventTZResult);
      		    valuesCopied.put("rruleTZ", sEventTZResult);
      		    
      		    // A non-blank rule is rebuilt from the original UTC start to the new start in the
      		    // resulting zone.
      		    if(valuesCopied.containsKey("rrule")) {
	      		    String sRRULE = valuesCopied.getAsString("rrule");
	      		    if(sRRULE!=null && sRRULE.trim().length()>0) {  	      	    
	      		    	final RecurringHelper helper = new RecurringHelper(sRRULE, lCopiedOriginalUtcStart);
	      		    	helper.changeStartDate(valuesCopied.getAsLong("startTimestampUTC"), sEventTZResult);
	      		    	valuesCopied.put("rrule", helper.toRRule());
	      		    }
      		    }
				
				valuesCopied.put("modifiedHH", System.currentTimeMillis());
				
				App.DB.pasteEvent();
				
				refresh();
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "onPaste()", ex);
		}
	}	
	
	@Override
	protected void loadCategoryFilter () {
		// A missing preference means all categories, and any name the base class counts as all
		// categories is stored as "*".
		m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		if(isCategoryNameAllCategories(m_sCategoryFilter)==true)
			m_sCategoryFilter = "*";
	}
	
	private boolean checkAndPromptForLocationInfo() {
		// The callback reports one cursor and uses the event list screen's options, location
		// filling and range lookup; a chosen option becomes a time range passed to
		// onShowMapNearby.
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
		// A toast reports no nearby records; otherwise the map shows the results.
		if(arrayResults==null || arrayResults.size()==0)
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
		else
			showMapLocations(arrayResults);
	}
	
	protected void onMapNearby() {
		// When hasPermission reports false, the request runs first and its callback calls
		// onMapNearby again, which checks once more.
		if(hasPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})==false) {
			requestPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new Runnable() {
				@Override
				public void run() {
					onMapNearby();
				}
			});
			return;
		}
		
		checkAndPromptForLocationInfo();
	}
	
	/** The week view; callers add the "DAYVIEW" extra for the day view */
	public static Intent getLaunchIntent(Context context) {
	    return new Intent(context, EventsWeekViewActivity.class);
	}
	
    @Override
    protected void onCloudSyncComplete(int iExitCode) {
		// Errors while reloading after a cloud sync are logged instead of leaving the callback.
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

		if(WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge))
			WidgetTodayLarge.updateWidget(getContext(), false);
		
		if(WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall))
			WidgetTodaySmall.updateWidget(getContext(), false);		
		
		if(WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge))
			WidgetTasksLarge.updateWidget(getContext());		
				
		if(WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView))
			WidgetMonthView.updateWidget(getContext(), false);		
    }
	
	@Override
	protected void onWifiSyncComplete() {
		refresh();
	}
	
	@Override
	protected SearchBarOptions getSearchBarOptions() {
		// 2L is the same value getRecordType() returns.
		final SearchBarOptions cSearchBarOptions = new SearchBarOptions(2L, getString(R.string.calendar_search));
		
	    // Filter IDs 0 to 3 are stored as calendarSortOptions, which defaults to 1.
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(0L), getString(R.string.Search_Subject)));
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(1L), getString(R.string.SearchSubjectAndNotes)));
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(2L), getString(R.string.search_contacts_all_fields)));
	    cSearchBarOptions.Filters.add(new BaseOption(Long.valueOf(3L), getString(R.string.search_contacts_all_fields_except_notes)));
	    
	    cSearchBarOptions.IncludeDateRange = true;
	    cSearchBarOptions.IncludeCompleted  = true;
	    cSearchBarOptions.SelectedFilterValue = App.getPrefLong("calendarSortOptions", 1L);
	    cSearchBarOptions.Completed = (App.getPrefLong("calendarSearchCompleted")==1)?true:false;
	    
	    if(App.DB!=null)
	    	App.DB.verifySearchDateRange(2);
	    cSearchBarOptions.StartDateFilter = App.getPrefLong("calendarSearchDateStart");
	    cSearchBarOptions.EndDateFilter   = App.getPrefLong("calendarSearchDateEnd");
	    cSearchBarOptions.UseDateRange    = (App.getPrefLong("calendarSearchDateUse")==1)?true:false;
	    
	    return cSearchBarOptions;
	}
		
    @Override
    protected void onSearchBarOptionChanged(SearchBarOptions cOptions) {
    	super.onSearchBarOptionChanged(cOptions);
    	
    	if(cOptions!=null) {			
			// Booleans are stored as 1 or 0, the form getSearchBarOptions reads back.
			App.setPrefLong("calendarSortOptions",  cOptions.SelectedFilterValue);
			App.setPrefLong("calendarSearchCompleted",    (cOptions.Completed?1:0));
			App.setPrefLong("calendarSearchDateStart", cOptions.StartDateFilter);
			App.setPrefLong("calendarSearchDateEnd",   cOptions.EndDateFilter);
			App.setPrefLong("calendarSearchDateUse", (cOptions.UseDateRange?1:0));
			App.DB.checkCommitPrefs(true);
    	}
	}

	@Override
	protected int getRecordType() {
		// 2 is the record type also passed to onUserDeletedRecord and onUserChangedRecord.
		return 2;
	}

	@Override
	protected boolean isAllCategoryIncluded() {return true;}
	
	@Override
	public boolean onTitleBar(int iMenuID) {
		// Title bar actions are left unhandled here.
		return false;
	}
}
