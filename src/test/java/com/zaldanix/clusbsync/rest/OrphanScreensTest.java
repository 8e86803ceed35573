package com.zaldanix.clusbsync.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.CalendarListActivity;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.EventsDayListActivity;
import com.zaldanix.clusbsync.LinkedRecordListActivity;
import com.zaldanix.clusbsync.MainIconListActivity;
import com.zaldanix.clusbsync.PagerTest;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityViewActivity;
import com.zaldanix.clusbsync.activities.other.VoiceEditActivity;
import com.zaldanix.clusbsync.controls.ClxViewPager;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens that nothing in the program starts: each opens and shows its content. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest extends ProgramTest
{
	/**
	 * setup() runs the activity through create, start and resume. The idle() after it lets work
	 * posted during startup run before the caller reads views.
	 */
	private <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * Matches any TextView containing sText, whatever its visibility, searching depth first.
	 */
	private static boolean showsText(View view, String sText)
	{
		if (view instanceof TextView && ((TextView)view).getText().toString().contains(sText))
			return true;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
				if (showsText(((android.view.ViewGroup)view).getChildAt(i), sText))
					return true;
		return false;
	}

	@Test
	public void mainIconGridShowsItsSixEntriesAndOpensContacts()
	{
		MainIconListActivity a = start(MainIconListActivity.class, new Intent(m_context, MainIconListActivity.class));
		GridView grid = (GridView)a.findViewById(R.id.GridViewIcons);
		// Entry 1 is Contacts and opens the contacts list, while clicking entry 0 starts no
		// activity.
		assertEquals(6, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals(a.getString(R.string.Contacts), ((TextView)cell.findViewById(R.id.TextViewName)).getText().toString());
		grid.performItemClick(cell, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactsListActivity.class.getName(), next.getComponent().getClassName());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pagerShowsFourPagesOnTheSecond()
	{
		PagerTest a = start(PagerTest.class, new Intent(m_context, PagerTest.class));
		ClxViewPager pager = (ClxViewPager)a.findViewById(R.id.viewpager);
		assertEquals(4, pager.getPageViewCount());
		assertEquals(1, pager.getSelectedPageViewIndex());
		assertEquals("Test Page 2", ((TextView)pager.getPageView(1).findViewById(R.id.TextView01)).getText().toString());
	}

	@Test
	public void pagerStaysOnItsPageWhenTwoPagesAreInsertedBeforeItAtOnce()
	{
		PagerTest a = start(PagerTest.class, new Intent(m_context, PagerTest.class));
		ClxViewPager pager = (ClxViewPager)a.findViewById(R.id.viewpager);
		// The pager is drawn once, then two pages are inserted back to back at index 0 before the
		// queue is idled.
		pager.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		pager.addPageView(new View(a), 0);
		pager.addPageView(new View(a), 0);
		idle();
		// The selected page was at index 1; two pages inserted before it move it to 3, and the
		// scroll follows at three page widths.
		assertEquals(3, pager.getSelectedPageViewIndex());
		assertEquals(3 * pager.getWidth(), pager.getScrollX());
	}

	@Test
	public void eventsDayListShowsTheDaysEventsAndMovesByDayAndAddsOnTheShownDay()
	{
		// At noon, so that the hour's event does not run into the next day.
		Calendar noon = Calendar.getInstance();
		// Only the hour is set to noon; minutes and seconds stay at the current time.
		noon.set(Calendar.HOUR_OF_DAY, 12);
		long lNow = noon.getTimeInMillis();
		ContentValues values = new ContentValues();
		values.put("subject", "Dentist");
		values.put("startTimestampUTC", lNow);
		values.put("endTimestampUTC", lNow + 3600000L);
		// The local timestamps are the UTC instants shifted by the default zone's offset at that
		// moment.
		values.put("startTimestampLocal", lNow + TimeZone.getDefault().getOffset(lNow));
		values.put("endTimestampLocal", lNow + 3600000L + TimeZone.getDefault().getOffset(lNow));
		App.DB.addInternalEvent(App.DB.insertEvent(values));

		EventsDayListActivity a = start(EventsDayListActivity.class, new Intent(m_context, EventsDayListActivity.class));
		ListView list = a.getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Dentist", ((TextView)row.findViewById(R.id.event_row_subject)).getText().toString());
		long lToday = a.getEventDate();
		// The day button shows the listed day in the medium date format.
		assertEquals(ClxSimpleDateFormat.getMediumDateFormat(a).format(lToday), ((Button)a.findViewById(R.id.events_daylist_day)).getText().toString());

		a.findViewById(R.id.events_daylist_next_day).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		// Calendar.add moves one calendar day, so the expected date stays on the same clock time
		// when a day is not 24 hours long.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(lToday);
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(tomorrow.getTimeInMillis(), a.getEventDate());

		shadowOf(a).clickMenuItem(R.id.add);
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		// The add screen opens for insertion on the day being shown, not on the current date.
		assertEquals(tomorrow.getTimeInMillis(), add.getLongExtra("displayDay", 0));
	}

	@Test
	public void eventsDayListManagesNoClosedCursorAfterMovingToAnotherDay()
	{
		// A restart requeries every managed cursor and throws on a closed one
		EventsDayListActivity a = start(EventsDayListActivity.class, new Intent(m_context, EventsDayListActivity.class));
		a.findViewById(R.id.events_daylist_next_day).performClick();
		// Every cursor the activity manages must still be open after it has moved to the next day.
		for (Cursor c : shadowOf(a).getManagedCursors())
			assertFalse(c.isClosed());
	}

	@Test
	public void linkedRecordListDatesAMultiDayAllDayEventFromItsFirstDayFarFromUtc()
	{
		TimeZone zone = TimeZone.getDefault();
		// 14 hours ahead of UTC: the stored noon UTC of an all-day date is the next day there
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		try
		{
			ContentValues contact = new ContentValues();
			contact.put("fullName", "Ada Lovelace");
			long lContact = App.DB.insertContact(contact);
			long lToday = addThreeDayAllDayEvent(lContact);

			LinkedRecordListActivity a = start(LinkedRecordListActivity.class, new Intent(m_context, LinkedRecordListActivity.class)
					.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContact))));
			ListView list = (ListView)a.findViewById(android.R.id.list);
			// Listed on each of its days, each row with its dates
			assertTrue(list.getAdapter().getCount() > 0);
			View row = list.getAdapter().getView(0, null, list);
			String sDates = ((TextView)row.findViewById(R.id.TextViewBottom)).getText().toString();
			String sToday = ClxSimpleDateFormat.getMediumDateFormat(a).format(lToday);
			// The row's date range must start with the first day as formatted in the device zone,
			// followed by " - ".
			assertTrue(sDates, sDates.startsWith(sToday + " - "));
		}
		finally
		{
			// Restoring the default zone keeps the change from reaching later tests.
			TimeZone.setDefault(zone);
		}
	}

	/** Plays the device's calendar provider: one calendar. */
	public static class CalendarProvider extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().equals("/calendars"))
				cursor.addRow(new Object[] {7L, "Work calendar", 1});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void calendarListShowsTheDevicesCalendars()
	{
		// Registers the provider under the system calendar authority, so the activity's calendar
		// queries reach it.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		CalendarListActivity a = start(CalendarListActivity.class, new Intent(m_context, CalendarListActivity.class));
		ListView list = a.getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// text1 shows the calendar id and text2 its name.
		assertEquals("7", ((TextView)row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Work calendar", ((TextView)row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void voiceEditShowsTheSampleContact()
	{
		VoiceEditActivity a = start(VoiceEditActivity.class, new Intent(m_context, VoiceEditActivity.class));
		LinearLayout views = (LinearLayout)a.findViewById(R.id.linearLayoutVoiceViews);
		assertTrue(views.getChildCount() > 0);
		// The sample contact's name and phone number appear somewhere among the created views.
		assertTrue(showsText(views, "Bob"));
		assertTrue(showsText(views, "503-555-1111"));
	}

	@Test
	public void opportunityViewShowsItsFields()
	{
		ContentValues values = new ContentValues();
		values.put("subject", "Website deal");
		// The note holds "Key: value" lines separated by "\r\n", and the stage value is expected
		// in its own field.
		values.put("note", "Probability: 60\r\nTotal: 2600\r\nProcess: Web\r\nStage: Proposal\r\nEst. Close Date: 6/1/2030");
		long id = App.DB.insertTask(values);
		Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Tasks.CONTENT_URI, id));
		// The view intent carries the task's content Uri, and its class is set explicitly to the
		// opportunity screen.
		intent.setClass(m_context, OpportunityViewActivity.class);
		OpportunityViewActivity a = start(OpportunityViewActivity.class, intent);
		assertEquals("Proposal", ((TextView)a.findViewById(R.id.textViewOpportunityStage)).getText().toString());
	}
}
