/*
 * Exercises the calendar screens end to end under Robolectric. Each test seeds events directly
 * into App.DB, opens a view with the intent the app builds for it, and then polls the laid-out
 * view tree until the expected text appears, because the screens fill in their content after they
 * start. Taps are sent as real down and up touch events through the activity's window. When a
 * screen starts another one, the next screen is built from the intent Robolectric recorded. Shared
 * helpers search the view hierarchy depth first for text, month views or grid cells inside a
 * bounding rectangle.
 */
package com.zaldanix.clusbsync.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekGridViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.controls.EventWeekGridDayView;
import com.zaldanix.clusbsync.controls.EventWeekRelativeLayoutEvents;
import com.zaldanix.clusbsync.controls.MonthView;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.dialogs.GridPickerDialog;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.options.DayOfWeekInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calendar screens as the user sees them: the tab bar switches views, each view lays out the
 * events on their days, the event view shows the event, the emoji picker opens from the edit
 * screen. Text widths grow with the text size (ShadowMeasuringPaint), as the year view needs.
 */
@Config(shadows = {ShadowMeasuringPaint.class})
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest extends ProgramTest
{
	// Maps Calendar.DAY_OF_WEEK values (1 for Sunday through 7 for Saturday) to RecurringHelper's
	// day constants; index 0 is unused. For example, a start on a Tuesday gives Calendar.TUESDAY,
	// which is 3, and so DAYOFWEEK_TUESDAY.
	private static final int[] WEEKDAYS = {0, RecurringHelper.DAYOFWEEK_SUNDAY, RecurringHelper.DAYOFWEEK_MONDAY, RecurringHelper.DAYOFWEEK_TUESDAY,
			RecurringHelper.DAYOFWEEK_WEDNESDAY, RecurringHelper.DAYOFWEEK_THURSDAY, RecurringHelper.DAYOFWEEK_FRIDAY, RecurringHelper.DAYOFWEEK_SATURDAY};

	// Row id of the Dentist event, set by addEvents; the event view test uses it to register the
	// event and open it.
	private long m_lDentist;

	// Builds a one-hour event starting at lStart in UTC milliseconds. Both local columns add the
	// default zone's offset taken at lStart, so in a zone two hours ahead each local value is
	// 7200000 ms above its UTC value.
	private static ContentValues timed(String sSubject, long lStart)
	{
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		values.put("startTimestampUTC", lStart);
		values.put("endTimestampUTC", lStart + 3600000L);
		values.put("startTimestampLocal", lStart + TimeZone.getDefault().getOffset(lStart));
		values.put("endTimestampLocal", lStart + 3600000L + TimeZone.getDefault().getOffset(lStart));
		return values;
	}

	/**
	 * Today: "Holiday" all day, "Dentist" at 15:00 in Main street, "Team meeting" weekly at 9:00
	 * since a week ago. The built-in public holidays are off, so that today holds these alone.
	 */
	private void addEvents()
	{
		App.setPrefLong("showHolidays", 0);
		Calendar local = Calendar.getInstance();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		// clear() zeroes every field, milliseconds included, so the holiday falls exactly at 12:00
		// UTC on today's local calendar date; that same instant goes into all four timestamp
		// columns.
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		ContentValues holiday = new ContentValues();
		holiday.put("subject", "Holiday");
		holiday.put("allDay", 1);
		for(String sColumn : new String[] {"startTimestampUTC", "endTimestampUTC", "startTimestampLocal", "endTimestampLocal"})
			holiday.put(sColumn, utc.getTimeInMillis());
		App.DB.insertEvent(holiday);

		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 15);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		// 15:00 today in local time, with seconds and milliseconds zeroed.
		time.set(Calendar.MILLISECOND, 0);
		ContentValues dentist = timed("Dentist", time.getTimeInMillis());
		dentist.put("location", "Main street");
		m_lDentist = App.DB.insertEvent(dentist);

		// Goes back one week and sets 9:00, keeping the zeroed minutes and seconds. That day has
		// the same weekday as today, so the weekly rule built below has an occurrence today.
		time.add(Calendar.DATE, -7);
		time.set(Calendar.HOUR_OF_DAY, 9);
		ContentValues meeting = timed("Team meeting", time.getTimeInMillis());
		// The repeat day is taken from the start date through WEEKDAYS, and ENDDATE_NONE means the
		// series has no end date.
		meeting.put("rrule", new RecurringHelper(RecurringHelper.RECURRENCETYPE_WEEKLY, time.getTimeInMillis(), RecurringHelper.ENDDATE_NONE, 1,
				WEEKDAYS[time.get(Calendar.DAY_OF_WEEK)], 0, "").toRRule());
		// The rule and the event use the test's default zone, the same zone whose offset built the
		// local timestamps; exceptionDates is empty, so no occurrence is excluded.
		meeting.put("rruleTZ", TimeZone.getDefault().getID());
		meeting.put("eventTZ", TimeZone.getDefault().getID());
		meeting.put("exceptionDates", "");
		App.DB.insertEvent(meeting);
	}

	private static <T extends Activity> T show(Class<T> cls, Intent intent)
	{
		// Callers pass intents that already name cls, so, unlike the deals test's start, the
		// intent is used unchanged.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** A finger tap at the middle of view, sent to the activity's window as the screen sends it. */
	private static void tap(Activity activity, View view)
	{
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// The centre of the view in window coordinates, where a finger on the screen would land.
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		// Fails instead of tapping a view that is hidden, has no height or lies outside the
		// window, since such a touch would reach some other view or none at all.
		assertTrue("on screen: " + view, view.isShown() && view.getHeight() > 0 && x < window.getWidth() && y < window.getHeight());
		long lNow = SystemClock.uptimeMillis();
		// Down and up are 50 ms apart at the same point and go through the activity, so the
		// window's own touch handling routes them to the view under that point.
		activity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Taps the tab with icon iIcon and starts the screen it asks for. */
	private static Activity tapTab(Activity activity, int iIcon, Class<? extends Activity> expected)
	{
		tap(activity, activity.findViewById(iIcon));
		// Robolectric records a started intent instead of launching it; the test checks that the
		// intent names expected and that the old screen is finishing, then builds the new screen
		// from that intent.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(activity.getClass().getSimpleName() + " tab " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return show(expected, next);
	}

	@Test
	public void eachTabOfTheCalendarBarOpensItsView()
	{
		App.setPrefLong("firstSyncSetup", 1);
		App.DB.checkCommitPrefs(true);
		// Starts the app from the package's own launch intent, as the home screen would.
		DejaLink main = show(DejaLink.class, m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName()));
		AbsListView icons = (AbsListView)main.findViewById(R.id.GridViewIcons);
		// Clicks the icon grid entry whose item id is 3, the one this test expects to open the
		// calendar; it is found by id, not by position.
		for(int i = 0; i < icons.getAdapter().getCount(); i++)
			if(icons.getAdapter().getItemId(i) == 3)
				icons.performItemClick(null, i, 3);
		// The calendar opens as EventsWeekViewActivity with EXTRA_DAYVIEW set to true.
		Intent calendar = shadowOf(main).getNextStartedActivity();
		assertTrue(calendar.getBooleanExtra(EventsWeekViewActivity.EXTRA_DAYVIEW, false));
		Activity screen = show(EventsWeekViewActivity.class, calendar);

		// The Week tab reuses EventsWeekViewActivity without EXTRA_DAYVIEW; the cycle ends on the
		// Day tab, which has to set the flag again.
		screen = tapTab(screen, R.id.ImageViewWeek, EventsWeekViewActivity.class);
		assertFalse(screen.getIntent().getBooleanExtra(EventsWeekViewActivity.EXTRA_DAYVIEW, false));
		screen = tapTab(screen, R.id.ImageViewWeekGrid, EventsWeekGridViewActivity.class);
		screen = tapTab(screen, R.id.ImageViewMonth, EventsMonthViewActivity.class);
		screen = tapTab(screen, R.id.ImageViewList, EventsListActivity.class);
		screen = tapTab(screen, R.id.ImageViewYear, EventsYearActivity.class);
		screen = tapTab(screen, R.id.ImageViewDay, EventsWeekViewActivity.class);
		assertTrue(screen.getIntent().getBooleanExtra(EventsWeekViewActivity.EXTRA_DAYVIEW, false));
	}

	@Test
	public void theAgendaWithEmptyDateHeadersListsTheEventsUnderTheirDays()
	{
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("eventLastView", 4);
		App.setPrefBool("eventsShowEmptyDateHeaders", true);
		App.DB.checkCommitPrefs(true);
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 15);
		// Dentist is today and Haircut tomorrow, both at hour 15 with the current minutes and
		// seconds, so each falls inside its own local day.
		App.DB.insertEvent(timed("Dentist", day.getTimeInMillis()));
		day.add(Calendar.DATE, 1);
		App.DB.insertEvent(timed("Haircut", day.getTimeInMillis()));
		Activity list = show(EventsListActivity.class, tapMainMenuIcon(3));

		// Each event is a child of its day's header, the day being the group's column 1.
		ExpandableListAdapter days = ((ExpandableListView)list.findViewById(R.id.listExpandable)).getExpandableListAdapter();
		java.util.Map<String, Long> dayOf = new java.util.HashMap<String, Long>();
		// Because the list fills after it starts, this polls for up to 10 s until both subjects
		// have been mapped to a day.
		for(long lEnd = System.currentTimeMillis() + 10000; dayOf.size() < 2 && System.currentTimeMillis() < lEnd; waitABit())
			for(int i = 0; i < days.getGroupCount(); i++)
				for(int j = 0; j < days.getChildrenCount(i); j++)
				{
					Cursor event = (Cursor)days.getChild(i, j);
					dayOf.put(event.getString(event.getColumnIndexOrThrow("subject")), ((Cursor)days.getGroup(i)).getLong(1));
				}
		// Cutting the time to local midnight gives tomorrow's midnight, which is Haircut's header;
		// one day back, today's midnight is Dentist's header.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(Long.valueOf(day.getTimeInMillis()), dayOf.get("Haircut"));
		day.add(Calendar.DATE, -1);
		assertEquals(Long.valueOf(day.getTimeInMillis()), dayOf.get("Dentist"));
	}

	/** A text view under view showing sText, laid out inside the window (perhaps scrolled in a box), or null. */
	private static TextView shown(View view, String sText, Rect window)
	{
		// Searches depth first. A match must contain the text, be shown, have a non-zero size and
		// have its top-left corner inside window; otherwise the children are searched in order and
		// the first match wins.
		int[] location = new int[2];
		view.getLocationInWindow(location);
		if(view instanceof TextView && ((TextView)view).getText().toString().contains(sText) && view.isShown() && view.getWidth() > 0
				&& view.getHeight() > 0 && window.contains(location[0], location[1]))
			return (TextView)view;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				TextView found = shown(((ViewGroup)view).getChildAt(i), sText, window);
				if(found != null)
					return found;
			}
		return null;
	}

	/** Waits (up to 10 s) for the screen's background fill to lay out sText. */
	private static TextView assertShows(Activity activity, String sText)
	{
		View root = activity.getWindow().getDecorView();
		Rect window = new Rect(0, 0, root.getWidth(), root.getHeight());
		// Polls for up to 10 s, then searches once more so the assertion reports the final state.
		for(long lEnd = System.currentTimeMillis() + 10000; shown(root, sText, window) == null && System.currentTimeMillis() < lEnd; )
			waitABit();
		TextView text = shown(root, sText, window);
		assertNotNull(activity.getClass().getSimpleName() + " shows " + sText, text);
		return text;
	}

	/**
	 * Waits for the week grid to lay out sText in today's cell, then scrolls the cell to it as a user
	 * would: the cell scrolls its own rows, and today's may be a short one low on the page.
	 */
	private static void assertGridShowsToday(Activity grid, String sText, Calendar today)
	{
		View root = grid.getWindow().getDecorView();
		// The page covers every vertical position, so a row laid out above or below the visible
		// part still counts.
		Rect page = new Rect(0, Integer.MIN_VALUE, root.getWidth(), Integer.MAX_VALUE);
		for(long lEnd = System.currentTimeMillis() + 10000; shown(root, sText, page) == null && System.currentTimeMillis() < lEnd; )
			waitABit();
		TextView text = shown(root, sText, page);
		assertNotNull("the week grid lays out " + sText, text);
		View cell = text;
		// Climbs from the text to the EventWeekGridDayView cell that holds it, to learn which day
		// it belongs to.
		while(!(cell instanceof EventWeekGridDayView))
			cell = (View)cell.getParent();
		Calendar day = ((EventWeekGridDayView)cell).getDate();
		// Compares days as year times 1000 plus day of year, which is unique because a day of year
		// never reaches 1000; for example, day 45 of year Y gives Y*1000+45.
		assertEquals(sText, today.get(Calendar.YEAR) * 1000 + today.get(Calendar.DAY_OF_YEAR), day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR));
		// Asks the ancestors to scroll the text into view at once, after which it must appear
		// inside the real window bounds.
		text.requestRectangleOnScreen(new Rect(0, 0, text.getWidth(), text.getHeight()), true);
		idle();
		assertShows(grid, sText);
	}

	private static MonthView monthView(View view, int iYear, int iMonth)
	{
		// m_iMonth is compared with Calendar.MONTH values; views that do not match have their
		// children searched depth first.
		if(view instanceof MonthView && ((MonthView)view).m_cMonthInfo.m_iYear == iYear && ((MonthView)view).m_cMonthInfo.m_iMonth == iMonth)
			return (MonthView)view;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				MonthView found = monthView(((ViewGroup)view).getChildAt(i), iYear, iMonth);
				if(found != null)
					return found;
			}
		return null;
	}

	@Test
	public void eachCalendarViewLaysOutTheEventsOnTheirDays()
	{
		addEvents();
		Calendar today = Calendar.getInstance();
		String[] subjects = {"Holiday", "Dentist", "Team meeting"};

		// Each screen is opened with DejaLink's intent for a view number, shown as the activity
		// class that number starts; all five are loaded before any assertion.
		Activity day = show(EventsWeekViewActivity.class, DejaLink.getEventActivityIntent(m_context, 1));
		Activity week = show(EventsWeekViewActivity.class, DejaLink.getEventActivityIntent(m_context, 2));
		Activity list = show(EventsListActivity.class, DejaLink.getEventActivityIntent(m_context, 4));
		Activity grid = show(EventsWeekGridViewActivity.class, DejaLink.getEventActivityIntent(m_context, 6));
		Activity month = show(EventsMonthViewActivity.class, DejaLink.getEventActivityIntent(m_context, 3));
		for(Activity view : new Activity[] {day, week, list})
			for(String sSubject : subjects)
				assertShows(view, sSubject);
		// The grid may put today's cell below the page, so it gets the scrolling check instead of
		// assertShows.
		for(String sSubject : subjects)
			assertGridShowsToday(grid, sSubject, today);

		// The day and week columns start with the day's name and date; a month cell holds its number
		// and as many of the day's events as fit, all-day ones first
		String sToday = Integer.toString(today.get(Calendar.DAY_OF_MONTH));
		for(Activity view : new Activity[] {day, week})
		{
			// The parent of the Dentist text is its day column, whose first child is the heading;
			// that heading ends in a space and today's day of month.
			ViewGroup column = (ViewGroup)assertShows(view, "Dentist").getParent();
			assertTrue(((TextView)column.getChildAt(0)).getText().toString().endsWith(" " + sToday));
		}
		View cell = assertShows(month, "Holiday");
		// Climbs from the Holiday text to the GridView's direct child, which is today's month
		// cell.
		while(!(cell.getParent() instanceof GridView))
			cell = (View)cell.getParent();
		assertEquals(sToday, ((TextView)cell.findViewById(R.id.TextViewDayOfMonth)).getText().toString());

		// The year view puts a dot on each day that holds events
		App.setPrefLong("eventsShowYearDots", 1);
		Activity year = show(EventsYearActivity.class, DejaLink.getEventActivityIntent(m_context, 5));
		MonthView thisMonth = null;
		// The year view fills its months later, so this polls for up to 10 s until today in this
		// month's view has three dot colours, matching the three seeded events.
		for(long lEnd = System.currentTimeMillis() + 10000; System.currentTimeMillis() < lEnd; waitABit())
		{
			thisMonth = monthView(year.getWindow().getDecorView(), today.get(Calendar.YEAR), today.get(Calendar.MONTH));
			if(thisMonth != null && thisMonth.m_cMonthInfo.getDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).m_listDotColors.size() == 3)
				break;
		}
		assertNotNull(thisMonth);
		assertTrue(thisMonth.isShown() && thisMonth.getHeight() > 0);
		assertEquals(3, thisMonth.m_cMonthInfo.getDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).m_listDotColors.size());
	}

	@Test
	public void aMonthViewFromALayoutShowsTheDayNamesWhenItsAttributeAsks()
	{
		// Builds a MonthView as layout inflation would, with only dayOfWeekVisible set, and
		// measures it at exactly 700 by 700 before looking for the row of day names.
		MonthView month = new MonthView(m_context, Robolectric.buildAttributeSet().addAttribute(R.attr.dayOfWeekVisible, "true").build());
		month.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		// The expected symbol is the fourth entry that DayOfWeekInfo.getAll returns for these
		// arguments.
		String sName = DayOfWeekInfo.getAll(7, 1, false, null)[3].m_sSymbol;
		assertTrue("the row of day names holds " + sName, holdsText(month, sName));
	}

	private static boolean holdsText(View view, String sText)
	{
		// Unlike shown, this needs the whole text to match exactly and ignores visibility and
		// position.
		if(view instanceof TextView && ((TextView)view).getText().toString().equals(sText))
			return true;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				if(holdsText(((ViewGroup)view).getChildAt(i), sText))
					return true;
		return false;
	}

	@Test
	public void theWeekEventsLayoutPaintsItsEventsInOnDraw()
	{
		// A ViewGroup skips onDraw unless drawing is turned on, and this layout paints its events there
		assertFalse(new EventWeekRelativeLayoutEvents(m_context).willNotDraw());
	}

	@Test
	public void theEventViewShowsTheEvent()
	{
		addEvents();
		// Registers the Dentist row as an internal event, then opens the view on InternalEvents
		// using the internal id, not the event's own row id.
		App.DB.addInternalEvent(m_lDentist);
		Intent view = new Intent(m_context, EventViewActivity.class).setAction(Intent.ACTION_VIEW)
				.setData(android.content.ContentUris.withAppendedId(InternalEvents.CONTENT_URI, App.DB.getInternalEventId(m_lDentist)));
		EventViewActivity viewer = show(EventViewActivity.class, view);
		assertShows(viewer, "Dentist");
		assertShows(viewer, "Main street");
		assertShows(viewer, "4:00");
	}

	@Test
	public void theEmojiPickerOpensFromTheEditScreenAndSetsThePick()
	{
		App.setPrefBool("calendarShowEmoji", true);
		// Emoji display is switched on before the list opens; the title bar's Add button starts
		// EventActivity, which is built from the recorded intent.
		EventsListActivity list = show(EventsListActivity.class, DejaLink.getEventActivityIntent(m_context, 4));
		click(list, TitleBarHelper.TITLEBAR_ADD);
		EventActivity edit = show(EventActivity.class, shadowOf(list).getNextStartedActivity());
		((EditText)edit.findViewById(R.id.event_subject)).setText("Call Ada");
		edit.findViewById(R.id.buttonEmoji).performClick();
		idle();

		// The emoji button opens a GridPickerDialog, taken here as the latest dialog Robolectric
		// recorded.
		GridPickerDialog picker = (GridPickerDialog)ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		GridView grid = (GridView)picker.findViewById(R.id.gridView);
		View window = picker.getWindow().getDecorView();
		// Finds the text of the emoji the test picks inside the dialog's window, then clicks the
		// grid item that holds it, using that item's own position and id as a tap on the grid
		// would.
		TextView phone = shown(grid, "\uD83D\uDCDE", new Rect(0, 0, window.getWidth(), window.getHeight()));
		assertNotNull("the picker lays out the emojis", phone);
		View item = (View)phone.getParent();
		grid.performItemClick(item, grid.getPositionForView(item), grid.getItemIdAtPosition(grid.getPositionForView(item)));
		idle();
		// Picking an emoji closes the dialog and puts the emoji on the button.
		assertFalse(picker.isShowing());
		assertEquals("\uD83D\uDCDE", ((Button)edit.findViewById(R.id.buttonEmoji)).getText().toString());

		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		// The pattern starts with % because the saved subject begins with the picked emoji; the
		// assertion below checks the full text exactly.
		Cursor cursor = App.DB.getEvents(new String[] {"subject"}, "subject LIKE ?", new String[] {"%Call Ada"}, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("\uD83D\uDCDECall Ada", cursor.getString(0));
		cursor.close();
	}
}
