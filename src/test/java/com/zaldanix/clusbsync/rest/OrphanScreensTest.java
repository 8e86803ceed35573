package com.zaldanix.clusbsync.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.CalendarListActivity;
import com.zaldanix.clusbsync.EventsDayListActivity;
import com.zaldanix.clusbsync.MainIconListActivity;
import com.zaldanix.clusbsync.PagerTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShakeSensor;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityViewActivity;
import com.zaldanix.clusbsync.activities.other.VoiceEditActivity;
import com.zaldanix.clusbsync.controls.ClxViewPager;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest
{
	private Context m_context;

	@Before
	public void setUp()
	{
		m_context = RuntimeEnvironment.getApplication();
		App.initialize(m_context);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	@Test
	public void mainIconGridShowsItsSixEntriesAndOpensContacts()
	{
		MainIconListActivity a = start(MainIconListActivity.class, new Intent(m_context, MainIconListActivity.class));
		GridView grid = (GridView)a.findViewById(R.id.GridViewIcons);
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
	public void eventsDayListShowsTodaysEvent()
	{
		long lNow = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("subject", "Dentist");
		values.put("startTimestampUTC", lNow);
		values.put("endTimestampUTC", lNow + 3600000L);
		values.put("startTimestampLocal", lNow + java.util.TimeZone.getDefault().getOffset(lNow));
		values.put("endTimestampLocal", lNow + 3600000L + java.util.TimeZone.getDefault().getOffset(lNow));
		long id = App.DB.insertEvent(values);
		App.DB.addInternalEvent(id);
		EventsDayListActivity a = start(EventsDayListActivity.class, new Intent(m_context, EventsDayListActivity.class));
		ListView list = a.getListView();
		Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT displayDay, subject, startUTC FROM internal_events", null);
		while (c.moveToNext()) System.out.println("ROW " + c.getLong(0) + " " + c.getString(1) + " " + c.getLong(2));
		System.out.println("DAY " + a.getEventDate());
		Cursor c2 = App.DB.getInternalEvents(null, "*", "displayDay ASC, displayTime ASC, calendar.subject", a.getEventDate());
		System.out.println("C2 " + (c2 == null ? "null" : "" + c2.getCount()));
		assertTrue("rows: " + list.getAdapter().getCount(), list.getAdapter().getCount() >= 1);
	}

	@Test public void calendarList() { start(CalendarListActivity.class, new Intent(m_context, CalendarListActivity.class)); }

	@Test
	public void voiceEditShowsTheSampleContact()
	{
		VoiceEditActivity a = start(VoiceEditActivity.class, new Intent(m_context, VoiceEditActivity.class));
		LinearLayout views = (LinearLayout)a.findViewById(R.id.linearLayoutVoiceViews);
		assertTrue(views.getChildCount() > 0);
	}

	@Test
	public void opportunityViewShowsItsFields()
	{
		ContentValues values = new ContentValues();
		values.put("subject", "Website deal");
		values.put("note", "Probability: 60\r\nTotal: 2600\r\nProcess: Web\r\nStage: Proposal\r\nEst. Close Date: 6/1/2030");
		long id = App.DB.insertTask(values);
		Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Tasks.CONTENT_URI, id));
		intent.setClass(m_context, OpportunityViewActivity.class);
		OpportunityViewActivity a = start(OpportunityViewActivity.class, intent);
		assertEquals("Proposal", ((TextView)a.findViewById(R.id.textViewOpportunityStage)).getText().toString());
	}
}
