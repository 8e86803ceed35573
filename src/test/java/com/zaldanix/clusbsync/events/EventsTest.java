/*
 * Exercises the calendar screens end to end under Robolectric, with shadows for managed dialogs
 * and text measuring. addEvent fills a new event from the list's Add button, captured picker
 * results and spinners, saves it and returns its id, and several tests start from it. Helpers read
 * rows back through App.DB (event, eventId, count) and find shown text or month-view dots by
 * walking view trees. Where a screen fills in the background, they poll with waitABit for up to
 * ten seconds. The remaining tests call RecurringHelper and parseVCal directly to check instance
 * and end-date arithmetic.
 */
package com.zaldanix.clusbsync.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Calendar;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekGridViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MonthView;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.RecurringEditPromptDialog;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calendar screens: create, the views, open, edit one instance, delete, vCal send and import,
 * an end before the start. Managed dialogs are prepared on every show, as Android does
 * (ShadowActivityDialogs); text widths grow with the text size (ShadowMeasuringPaint).
 */
@Config(shadows = {ShadowActivityDialogs.class, ShadowMeasuringPaint.class})
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends ProgramTest
{
	// Id of the contact that addEvent inserts and links. Each addEvent call sets it, and the
	// creation test reads it back.
	private long m_lContactID;

	/** The hour picked in the date/time dialog that a start or end button opens. */
	private static void pickHour(EventActivity edit, int iButtonID, int iHour)
	{
		// The button opens the picker, which is taken as the newest dialog. The hour row is
		// clicked at position iHour, so this relies on the row position equalling the hour
		// (position 10 is 10:00). Minute row 0 is clicked and OK confirms.
		edit.findViewById(iButtonID).performClick();
		idle();
		ClxDateTimePickerDialog picker = (ClxDateTimePickerDialog)ShadowDialog.getLatestDialog();
		ListView hours = (ListView)picker.findViewById(R.id.ListViewHours);
		hours.performItemClick(null, iHour, iHour);
		ListView minutes = (ListView)picker.findViewById(R.id.ListViewMinutes);
		minutes.performItemClick(null, 0, 0);
		picker.findViewById(R.id.ButtonOK).performClick();
		idle();
	}

	private static int positionOf(ButtonSpinner spinner, String sText)
	{
		// Linear search on each item's toString, where the first match wins. No match fails the
		// test with an AssertionError instead of returning -1.
		for(int i = 0; i < spinner.getCount(); i++)
			if(spinner.getItemAtPosition(i).toString().equals(sText))
				return i;
		throw new AssertionError("no item " + sText);
	}

	private static ContentValues event(long lID)
	{
		// Copies the row getEvent returns into ContentValues keyed by column name. An id with no
		// row fails on moveToFirst.
		Cursor cursor = App.DB.getEvent(lID);
		assertNotNull(cursor);
		ContentValues values = new ContentValues();
		assertTrue(cursor.moveToFirst());
		android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
		cursor.close();
		return values;
	}

	/** The newest event with this subject. */
	private static long eventId(String sSubject)
	{
		// Sorted by _id descending, so when several rows share the subject (as after the vCal
		// import), the highest id is returned.
		Cursor cursor = App.DB.getEvents(new String[] {"_id"}, "subject=?", new String[] {sSubject}, "_id DESC");
		assertTrue(cursor.moveToFirst());
		long lID = cursor.getLong(0);
		cursor.close();
		return lID;
	}

	private static int hourOf(long lTime)
	{
		// Hour of day in the default time zone; the tests compare it with the hour picked in the
		// picker.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lTime);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/** Adds "Board meeting" from the list's add button: 10:00-11:00 today, daily, Business, alarm 15 minutes before, linked to Ada Lovelace. */
	private long addEvent()
	{
		// The contact is inserted first so that the contact picker result fed back below refers to
		// a real id.
		ContentValues ada = new ContentValues();
		ada.put("firstName", "Ada");
		ada.put("lastName", "Lovelace");
		ada.put("fullName", "Ada Lovelace");
		m_lContactID = App.DB.insertContact(ada);
		EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class, new Intent(m_context, EventsListActivity.class)).setup().get();
		idle();
		click(list, TitleBarHelper.TITLEBAR_ADD);
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), add.getComponent().getClassName());
		// The Add button must start the edit screen with ACTION_INSERT; the test then builds that
		// screen from the captured intent.
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		EventActivity edit = Robolectric.buildActivity(EventActivity.class, add).setup().get();
		idle();
		((EditText)edit.findViewById(R.id.event_subject)).setText("Board meeting");
		((EditText)edit.findViewById(R.id.event_location)).setText("Room 4");
		// Start is picked before end, so the end at 11 follows a 10:00 start and no adjustment
		// happens.
		pickHour(edit, R.id.event_start_time_button, 10);
		pickHour(edit, R.id.event_end_time_button, 11);

		edit.findViewById(R.id.button_category_add).performClick();
		// The category picker is never launched. Its intent is captured and a RESULT_OK carrying
		// extraCategoryName is fed back, as if Business had been picked.
		Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extraCategoryName", "Business"));
		idle();

		// The contact comes back from the contact picker the link button opens.
		edit.findViewById(R.id.button_link_add).performClick();
		Intent contacts = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(ContactsListActivity.class.getName(), contacts.getComponent().getClassName());
		// Both the id and the display name are supplied as extras of the fed-back result.
		shadowOf(edit).receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("extraContactID", m_lContactID).putExtra("extraContactName", "Ada Lovelace"));
		idle();

		ButtonSpinner alarm = (ButtonSpinner)edit.findViewById(R.id.event_alarm_spinner);
		// Items are matched by their localized labels from resources, not by a fixed position.
		alarm.setSelection(positionOf(alarm, m_context.getString(R.string.time_minute_15)));
		ButtonSpinner recurrence = (ButtonSpinner)edit.findViewById(R.id.SpinnerRecurringType);
		recurrence.setSelection(positionOf(recurrence, m_context.getString(R.string.Recur_Day)));

		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		// isFinishing confirms the save was accepted and the screen closed before the row is
		// looked up.
		assertTrue(edit.isFinishing());
		return eventId("Board meeting");
	}

	@Test
	public void eventIsCreatedWithTimeLocationCategoryAlarmAndRecurrence()
	{
		long lID = addEvent();
		ContentValues row = event(lID);
		assertEquals("Board meeting", row.getAsString("subject"));
		assertEquals("Room 4", row.getAsString("location"));
		assertEquals("Business", row.getAsString("clxcategory"));
		assertEquals(15, (long)row.getAsLong("alarmMins"));
		// The message argument prints the whole rule when FREQ=DAILY is missing.
		assertTrue(row.getAsString("rrule"), row.getAsString("rrule").contains("FREQ=DAILY"));
		// Both timestamps are read back as local hours and must equal the hours picked.
		assertEquals(10, hourOf(row.getAsLong("startTimestampUTC")));
		assertEquals(11, hourOf(row.getAsLong("endTimestampUTC")));
		// The linked contact is stored on the event and now counts as having linked records.
		assertEquals(";" + m_lContactID + ";", row.getAsString("multiContactIds"));
		// hasHistory must be non-zero after the save.
		Cursor contact = App.DB.getContact(m_lContactID, new String[] {"hasHistory"});
		assertTrue(contact.moveToFirst());
		assertTrue(contact.getLong(0) != 0);
		contact.close();
	}

	/** Texts shown anywhere in the activity's views. */
	private static String shownText(View view)
	{
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	// Depth-first walk. A TextView's text is appended with a newline. A ListView with an adapter
	// contributes a fresh view from the adapter for every item, so off-screen rows count; its
	// attached children are skipped by the else, so rows are not counted twice. Any other
	// ViewGroup recurses into its children.
	private static void collect(View view, StringBuilder text)
	{
		if(view instanceof android.widget.TextView)
			text.append(((android.widget.TextView)view).getText()).append('\n');
		if(view instanceof ListView && ((ListView)view).getAdapter() != null)
		{
			ListView list = (ListView)view;
			for(int i = 0; i < list.getAdapter().getCount(); i++)
				collect(list.getAdapter().getView(i, null, list), text);
		}
		else if(view instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
				collect(((android.view.ViewGroup)view).getChildAt(i), text);
	}

	/** Waits (up to 10 s) for the screen's background fill to show sText. */
	private static void assertShows(Activity activity, String sText)
	{
		// Collects the text again after each waitABit until it contains sText or ten seconds pass.
		// The final assert repeats the check, so a timeout fails with the activity's class name in
		// the message.
		for(long lEnd = System.currentTimeMillis() + 10000; !shownText(activity.getWindow().getDecorView()).contains(sText) && System.currentTimeMillis() < lEnd; )
			waitABit();
		assertTrue(activity.getClass().getSimpleName() + " shows " + sText, shownText(activity.getWindow().getDecorView()).contains(sText));
	}

	/** Whether a month view under view puts a dot on the day. */
	private static boolean hasRecord(View view, Calendar day)
	{
		// Only a MonthView showing the day's year and month is asked whether that day has any dot
		// colour. A MonthView on another month falls through to the child search below.
		if(view instanceof MonthView)
		{
			MonthView.MonthInfo info = ((MonthView)view).m_cMonthInfo;
			if(info.m_iYear == day.get(Calendar.YEAR) && info.m_iMonth == day.get(Calendar.MONTH))
				return info.getDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).m_listDotColors.size() > 0;
		}
		if(view instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
				if(hasRecord(((android.view.ViewGroup)view).getChildAt(i), day))
					return true;
		return false;
	}

	private <T extends Activity> T show(Class<T> cls, Intent intent)
	{
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void eventShowsInTheListDayWeekWeekGridMonthAndYearViews()
	{
		// A new event starts at the next hour, so after 23:00 on the next day: each view opens on the event's day.
		long lStart = event(addEvent()).getAsLong("startTimestampUTC");
		// The same data URI goes to every view. The day view is the week view activity with
		// EXTRA_DAYVIEW set to true.
		Uri uDay = Uri.parse("content://events/" + lStart);
		EventsListActivity list = show(EventsListActivity.class, new Intent(m_context, EventsListActivity.class).setData(uDay));
		assertShows(list, "Board meeting");
		EventsWeekViewActivity day = show(EventsWeekViewActivity.class, new Intent(m_context, EventsWeekViewActivity.class).setData(uDay).putExtra(EventsWeekViewActivity.EXTRA_DAYVIEW, true));
		assertShows(day, "Board meeting");
		EventsWeekViewActivity week = show(EventsWeekViewActivity.class, new Intent(m_context, EventsWeekViewActivity.class).setData(uDay));
		assertShows(week, "Board meeting");
		EventsWeekGridViewActivity grid = show(EventsWeekGridViewActivity.class, new Intent(m_context, EventsWeekGridViewActivity.class).setData(uDay));
		assertShows(grid, "Board meeting");
		EventsMonthViewActivity month = show(EventsMonthViewActivity.class, new Intent(m_context, EventsMonthViewActivity.class).setData(uDay));
		assertShows(month, "Board meeting");
		// With the year dots setting on, the year view puts a dot on each day that holds events.
		App.setPrefLong("eventsShowYearDots", 1);
		EventsYearActivity year = show(EventsYearActivity.class, new Intent(m_context, EventsYearActivity.class).setData(uDay));
		Calendar cDay = Calendar.getInstance();
		cDay.setTimeInMillis(lStart);
		// Polls until a month view of the event's month shows a dot on its day, or ten seconds
		// pass.
		for(long lEnd = System.currentTimeMillis() + 10000; !hasRecord(year.getWindow().getDecorView(), cDay) && System.currentTimeMillis() < lEnd; )
			waitABit();
		assertTrue(hasRecord(year.getWindow().getDecorView(), cDay));
	}

	/** The list row of an instance of event lID, once the list has filled. */
	private static int rowOf(EventsListActivity list, long lID)
	{
		// Waits until the adapter has any row, then matches on master_id, so any instance of the
		// series matches and the first in list order wins. The result is an adapter position.
		ListView rows = (ListView)list.findViewById(android.R.id.list);
		for(long lEnd = System.currentTimeMillis() + 10000; rows.getAdapter().getCount() == 0 && System.currentTimeMillis() < lEnd; )
			waitABit();
		for(int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			Cursor row = (Cursor)rows.getAdapter().getItem(i);
			if(row.getLong(row.getColumnIndexOrThrow("master_id")) == lID)
				return i;
		}
		throw new AssertionError("no row of event " + lID);
	}

	private static int count(String sSelection, String... args)
	{
		// Counts every row getEvents returns for the selection.
		Cursor cursor = App.DB.getEvents(new String[] {"_id"}, sSelection, args, null);
		int iCount = cursor.getCount();
		cursor.close();
		return iCount;
	}

	@Test
	public void eventOpensOneInstanceIsEditedApartFromTheSeriesAndTheSeriesIsDeleted()
	{
		long lID = addEvent();
		// With "open the view on selection" on, a tap on a row opens the view screen.
		App.setPrefLong("eventOpenViewOnSelection", 1);
		EventsListActivity list = show(EventsListActivity.class, new Intent(m_context, EventsListActivity.class));
		ListView rows = (ListView)list.findViewById(android.R.id.list);
		int iRow = rowOf(list, lID);
		// The row's adapter id is passed as the click id, as a real tap would pass it.
		rows.performItemClick(null, iRow, rows.getAdapter().getItemId(iRow));
		idle();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(EventViewActivity.class.getName(), view.getComponent().getClassName());
		EventViewActivity viewer = show(EventViewActivity.class, view);
		assertShows(viewer, "Board meeting");
		assertShows(viewer, "Room 4");

		// Edit from the view: the recurring prompt asks which instances; "this instance" makes an
		// exception apart from the series.
		click(viewer, TitleBarHelper.TITLEBAR_EDIT);
		// The event edit screen is started with a plain startActivity, so getNextStartedActivity
		// is used here.
		Intent editIntent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editIntent.getAction());
		EventActivity edit = show(EventActivity.class, editIntent);
		RecurringEditPromptDialog prompt = (RecurringEditPromptDialog)ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.ButtonThisInstance).performClick();
		idle();
		((EditText)edit.findViewById(R.id.event_subject)).setText("Board meeting moved");
		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		assertTrue(edit.isFinishing());
		long lException = eventId("Board meeting moved");
		// The exception row points to the series through parentId, and the series keeps its
		// original subject and daily rule.
		assertEquals(lID, (long)event(lException).getAsLong("parentId"));
		assertEquals("Board meeting", event(lID).getAsString("subject"));
		assertTrue(event(lID).getAsString("rrule").contains("FREQ=DAILY"));

		// Delete from the view of another instance of the series: the prompt's "all instances" removes it.
		list = show(EventsListActivity.class, new Intent(m_context, EventsListActivity.class));
		rows = (ListView)list.findViewById(android.R.id.list);
		iRow = rowOf(list, lID);
		rows.performItemClick(null, iRow, rows.getAdapter().getItemId(iRow));
		idle();
		viewer = show(EventViewActivity.class, shadowOf(list).getNextStartedActivity());
		// The delete is driven by calling onMenuItem directly, not through a shown menu.
		viewer.onMenuItem(R.id.item_menu_delete);
		idle();
		RecurringEditPromptDialog delete = (RecurringEditPromptDialog)ShadowDialog.getLatestDialog();
		delete.findViewById(R.id.ButtonAllInstances).performClick();
		idle();
		assertTrue(viewer.isFinishing());
		// The count only covers rows with clxdeleted 0, so the series passes whether it is removed
		// or flagged deleted. The exception below is checked with no such filter.
		assertEquals(0, count("_id=? AND clxdeleted=0", Long.toString(lID)));
		// The edited instance goes with its series, its list row too: no instance is left.
		assertEquals(0, count("_id=?", Long.toString(lException)));
		// The internal events table is checked by master_id for both the series and the exception.
		Cursor left = App.DB.getInternalEvents(new String[] {"_id"}, "master_id=? OR master_id=?", new String[] {Long.toString(lID), Long.toString(lException)}, null);
		assertEquals(0, left.getCount());
		left.close();
	}

	@Test
	public void eventIsSentAsVCalFileAndTheFileImportsBackThroughItsEditScreen() throws Exception
	{
		long lID = addEvent();
		// The view is opened on the InternalEvents URI, using the internal id that
		// getInternalEventId maps from the event id.
		Intent view = new Intent(m_context, EventViewActivity.class).setAction(Intent.ACTION_VIEW)
				.setData(android.content.ContentUris.withAppendedId(com.zaldanix.clusbsync.database.InternalEvents.CONTENT_URI, App.DB.getInternalEventId(lID)));
		EventViewActivity viewer = show(EventViewActivity.class, view);
		viewer.onMenuItem(R.id.item_menu_send_event);
		idle();
		Intent send = shadowOf(viewer).getNextStartedActivity();
		// A chooser wraps the real send intent in EXTRA_INTENT. It is unwrapped so the checks see
		// the SEND intent either way.
		if(Intent.ACTION_CHOOSER.equals(send.getAction()))
			send = send.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/x-vcalendar", send.getType());
		android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The default export format (calendarExportFormat 2) writes an iCalendar file.
		assertTrue(stream.toString(), stream.getPath().endsWith(".ics"));
		// The FileProvider's "shared_files" path is the app's files/shared_files folder.
		java.io.File shared = new java.io.File(new java.io.File(m_context.getFilesDir(), "shared_files"), stream.getLastPathSegment());
		// The shared file is read as UTF-8 text so its vCalendar markers and field values can be
		// searched.
		String sVCal = new String(java.nio.file.Files.readAllBytes(shared.toPath()), "UTF-8");
		assertTrue(sVCal, sVCal.contains("BEGIN:VCALENDAR"));
		assertTrue(sVCal, sVCal.contains("Board meeting"));
		assertTrue(sVCal, sVCal.contains("Room 4"));

		// Opened by VIEW, the file adds a copy of the event and opens the edit screen on it as an
		// import; cancelling that screen removes the copy again.
		App.setPrefLong("firstSyncSetup", 1);
		App.DB.checkCommitPrefs(true);
		// The exported text is written to a cache file and handed to DejaLink as a file URI with
		// the vCalendar type.
		java.io.File file = new java.io.File(m_context.getCacheDir(), "sent.ics");
		java.nio.file.Files.write(file.toPath(), sVCal.getBytes("UTF-8"));
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(file), "text/x-vcalendar")
				.setClassName(m_context, com.zaldanix.clusbsync.DejaLink.class.getName());
		com.zaldanix.clusbsync.DejaLink main = Robolectric.buildActivity(com.zaldanix.clusbsync.DejaLink.class, open).setup().get();
		Intent edit = null;
		// Polls for up to ten seconds. getNextStartedActivity consumes each intent, and any intent
		// not aimed at EventActivity is discarded, so other screens started on the way are
		// skipped.
		for(long lEnd = System.currentTimeMillis() + 10000; edit == null && System.currentTimeMillis() < lEnd; )
		{
			waitABit();
			edit = shadowOf(main).getNextStartedActivity();
			if(edit != null && !EventActivity.class.getName().equals(edit.getComponent() == null ? null : edit.getComponent().getClassName()))
				edit = null;
		}
		assertNotNull(edit);
		assertTrue(edit.getBooleanExtra(EventActivity.EXTRA_IMPORTED_FROM_VCAL, false));
		// Before the edit screen opens, two rows with this subject and location exist: the
		// original and the imported copy.
		assertEquals(2, count("subject=? AND location=?", "Board meeting", "Room 4"));
		EventActivity imported = show(EventActivity.class, edit);
		assertEquals("Board meeting", ((EditText)imported.findViewById(R.id.event_subject)).getText().toString());
		// Back brings up an AlertDialog whose positive button confirms leaving. The later count
		// only covers rows with clxdeleted 0, so a copy flagged deleted also satisfies it.
		click(imported, TitleBarHelper.TITLEBAR_BACK);
		((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(imported.isFinishing());
		assertEquals(1, count("subject=? AND location=? AND clxdeleted=0", "Board meeting", "Room 4"));

		// In a vCalendar 1.0 file an '=' that starts no quoted-printable code is plain text.
		java.util.ArrayList<ContentValues> rows = App.DB.parseVCal("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Tea=Free\r\nEND:VEVENT\r\nEND:VCALENDAR", null);
		assertNotNull(rows);
		assertEquals("Tea=Free", rows.get(0).getAsString("subject"));
	}

	@Test
	public void aRuleWithACountEndsAtItsLastCountedInstance()
	{
		long lStart = 1718013600000L; // Monday 10 June 2024 10:00 UTC
		RecurringHelper rh = new RecurringHelper("RRULE:FREQ=WEEKLY;BYDAY=MO;COUNT=4", lStart);
		// COUNT=4 on Mondays from a Monday start gives instances at 0, 7, 14 and 21 days, so the
		// end is the start plus 21 days, the last instance's start.
		assertEquals(lStart + 21 * RecurringHelper.MILLISECONDS_PER_DAY, rh.m_lRecurrenceEndDate);
		long lWednesday = 1807700400000L; // Wednesday 14 April 2027 11:00 UTC, a weekly rule with no BYDAY
		rh = new RecurringHelper("RRULE:FREQ=WEEKLY;COUNT=3", lWednesday);
		// With no BYDAY the rule repeats on the start's weekday. COUNT=3 gives 0, 7 and 14 days,
		// so the end is the start plus 14 days.
		assertEquals(lWednesday + 14 * RecurringHelper.MILLISECONDS_PER_DAY, rh.m_lRecurrenceEndDate);
		long lFriday = lWednesday + 2 * RecurringHelper.MILLISECONDS_PER_DAY;
		rh = new RecurringHelper("RRULE:FREQ=WEEKLY", lFriday);
		int iWeek = 0;
		// Within a 20-day window from the Friday start, each instance must fall a whole number of
		// weeks after it (0, 7 and 14 days). iWeek counts them and must reach at least three.
		for (RecurringHelper.RecurringInstance instance : rh.getInstances(lFriday, lFriday + 20 * RecurringHelper.MILLISECONDS_PER_DAY, -1, 0, null))
			assertEquals(lFriday + 7 * RecurringHelper.MILLISECONDS_PER_DAY * iWeek++, instance.m_lStartDate);
		assertTrue(iWeek >= 3);
		// A regenerative weekly rule goes on from today a week at a time, never the same date twice.
		Calendar calRegen = Calendar.getInstance();
		// The rule starts 30 days back at local midnight. getInstances is asked for 4 instances
		// with no upper bound (Long.MAX_VALUE).
		calRegen.add(Calendar.DAY_OF_MONTH, -30);
		calRegen.set(Calendar.HOUR_OF_DAY, 0);
		calRegen.set(Calendar.MINUTE, 0);
		calRegen.set(Calendar.SECOND, 0);
		calRegen.set(Calendar.MILLISECOND, 0);
		long lRegen = calRegen.getTimeInMillis();
		java.util.ArrayList<RecurringHelper.RecurringInstance> regen = new RecurringHelper("RRULE:FREQ=WEEKLY;REGEN=1", lRegen).getInstances(lRegen, Long.MAX_VALUE, 4, 0, null);
		assertEquals(4, regen.size());
		// Only the last two starts are compared, so a date repeated at the end fails here.
		assertTrue(regen.get(3).m_lStartDate > regen.get(2).m_lStartDate);
	}

	@Test
	public void aDailyRuleOverHalfADayGivesOnlyTheInstanceInThatRange()
	{
		long lStart = 1718013600000L; // Monday 10 June 2024 10:00 UTC
		// The window runs from lStart to lStart plus 12 hours. The next daily instance at plus 24
		// hours lies outside it, so only the one at lStart comes back.
		java.util.ArrayList<RecurringHelper.RecurringInstance> instances = new RecurringHelper("RRULE:FREQ=DAILY", lStart)
				.getInstances(lStart, lStart + 12 * 60 * 60 * 1000L, -1, 0, null);
		assertEquals(1, instances.size());
		assertEquals(lStart, instances.get(0).m_lStartDate);
	}

	@Test
	public void anImportedDailyRuleCountedPastAYearKeepsAllItsInstances()
	{
		java.util.ArrayList<ContentValues> rows = App.DB.parseVCal("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nDTSTART:20240610T100000Z\r\nDTEND:20240610T110000Z\r\nSUMMARY:Walk\r\nRRULE:FREQ=DAILY;COUNT=400\r\nEND:VEVENT\r\nEND:VCALENDAR", null);
		assertNotNull(rows);
		// The 400th day from 10 June 2024 is 14 July 2025
		String sRRule = rows.get(0).getAsString("rrule");
		// The parsed rule must carry an UNTIL; day 400, counted from the first instance, is the
		// start plus 399 days.
		assertTrue(sRRule, sRRule.contains("UNTIL=20250714T"));
	}

	@Test
	public void anEndPickedBeforeTheStartMovesTheStartBackByTheDuration()
	{
		Intent add = new Intent(m_context, EventActivity.class).setAction(Intent.ACTION_INSERT).putExtra("displayDay", System.currentTimeMillis());
		EventActivity edit = show(EventActivity.class, add);
		((EditText)edit.findViewById(R.id.event_subject)).setText("Early call");
		pickHour(edit, R.id.event_start_time_button, 10);
		// An end at 8 is picked after a 10:00 start. The saved start must be 7, the end minus one
		// hour, and the end stays 8.
		pickHour(edit, R.id.event_end_time_button, 8);
		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		ContentValues row = event(eventId("Early call"));
		assertEquals(7, hourOf(row.getAsLong("startTimestampUTC")));
		assertEquals(8, hourOf(row.getAsLong("endTimestampUTC")));
	}

	@Test
	public void aTimePickedAndThenLeftWithTheBackKeyIsNotKept()
	{
		Intent add = new Intent(m_context, EventActivity.class).setAction(Intent.ACTION_INSERT).putExtra("displayDay", System.currentTimeMillis());
		EventActivity edit = show(EventActivity.class, add);
		((EditText)edit.findViewById(R.id.event_subject)).setText("Back out");
		pickHour(edit, R.id.event_start_time_button, 10);
		pickHour(edit, R.id.event_end_time_button, 11);
		edit.findViewById(R.id.event_start_time_button).performClick();
		idle();
		ClxDateTimePickerDialog picker = (ClxDateTimePickerDialog)ShadowDialog.getLatestDialog();
		((ListView)picker.findViewById(R.id.ListViewHours)).performItemClick(null, 14, 14);
		// Hour 14 is selected, but the dialog is left with onBackPressed instead of OK. The saved
		// start must therefore still be 10 and the end 11.
		picker.onBackPressed();
		idle();
		click(edit, TitleBarHelper.TITLEBAR_SAVE);
		ContentValues row = event(eventId("Back out"));
		assertEquals(10, hourOf(row.getAsLong("startTimestampUTC")));
		assertEquals(11, hourOf(row.getAsLong("endTimestampUTC")));
	}

	/** Edit note from a private event's row menu asks for the privacy password before opening the event. */
	@Test
	public void editNoteOfAPrivateEventAsksForThePrivacyPassword()
	{
		long lID = addEvent();
		ContentValues values = new ContentValues();
		values.put("private", 1);
		// The private flag is written to both the event row and its internal rows by master_id.
		App.DB.updateEvent(lID, values);
		App.DB.updateInternalEvent("master_id=?", new String[] {Long.toString(lID)}, values);
		// A privacy password is set, with masking of private records switched on.
		App.setPrefLong("privacyUnlockMode", 0);
		App.setPrefStr("privatePassword", "rosebud");
		App.setPrefLong("maskPrivate", 1);

		EventsListActivity list = show(EventsListActivity.class, new Intent(m_context, EventsListActivity.class));
		ListView rows = (ListView)list.findViewById(android.R.id.list);
		int iRow = rowOf(list, lID);
		while(shadowOf(list).getNextStartedActivity() != null);
		// getChildAt takes a position among the attached children, so the adapter row is offset by
		// the first visible position.
		rows.getChildAt(iRow - rows.getFirstVisiblePosition()).performLongClick();
		idle();
		// The row menu is the newest dialog. The Edit note entry is found by comparing each
		// option's label with the localized string.
		ListView options = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
		int iEditNote = -1;
		for(int i = 0; i < options.getAdapter().getCount(); i++)
			if(m_context.getString(R.string.menu_edit_note).equals(((GenericOptionList.GenericOption)options.getAdapter().getItem(i)).m_sLabel))
				iEditNote = i;
		assertTrue(iEditNote >= 0);
		options.performItemClick(options.getChildAt(iEditNote), iEditNote, options.getAdapter().getItemId(iEditNote));
		idle();
		// No activity is started; a dialog is showing instead.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
