/*
 * Exercises each home-screen widget through Robolectric's shadow AppWidgetManager and checks that
 * the records it shows, and the screens its clicks open, match records put in the database first.
 * The single test inserts one contact, one memo, one timed event and one task. For each list
 * widget it clicks the header (clickTop), reads the rows its RemoteViewsService factory builds
 * (rows), and plays a row click by merging that row's fill-in intent into a broadcast to the
 * provider (clickRow). clickTop stores the new widget id in lastWidgetId, which the rows call
 * after it reads, so the two must run in that order. The small and month widgets are instead drawn
 * by their own update code and clicked in the inflated view.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetContactsLarge;
import com.zaldanix.clusbsync.WidgetMemosLarge;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.WidgetMonthView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home-screen widgets, updated through Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class WidgetsTest extends ProgramTest
{
	/**
	 * Walks the view tree depth first and appends the text of each visible TextView followed by
	 * '|', so texts from separate views stay apart. Non-TextView groups are only descended into.
	 */
	private static void texts(View view, StringBuilder out)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** The rows the widget's list service gives. */
	private static List<RemoteViews> rows(Class<? extends RemoteViewsService> service, int widgetId)
	{
		// Builds the list service as a widget host would, with the widget id extra on the intent,
		// and asks it for its factory.
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, service);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
		// The host calls onCreate and then onDataSetChanged before it asks for rows, and the same
		// order is kept here so getCount below is read after the data step.
		factory.onCreate();
		factory.onDataSetChanged();
		List<RemoteViews> rows = new ArrayList<RemoteViews>();
		// getViewAt can hand back null for a position; clickRow skips null entries.
		for (int i = 0; i < factory.getCount(); i++)
			rows.add(factory.getViewAt(i));
		return rows;
	}

	private static String text(RemoteViews row)
	{
		Application app = RuntimeEnvironment.getApplication();
		StringBuilder text = new StringBuilder();
		// The RemoteViews are applied into a throwaway FrameLayout parent so the inflated tree can
		// be read with texts.
		texts(row.apply(app, new FrameLayout(app)), text);
		return text.toString();
	}

	/** The fill-in intent a row sets on a view (what the host merges into the list's template). */
	private static Intent fillIn(RemoteViews row, int viewId) throws Exception
	{
		// Reads the private action list of RemoteViews by reflection. It keeps only
		// SetOnClickResponse actions, matches the view id held in the superclass field mViewId,
		// then digs the fill-in intent out of the action's response object. Returns null when no
		// click action targets viewId.
		Field actions = RemoteViews.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		for (Object action : (List<?>) actions.get(row))
		{
			if (!action.getClass().getSimpleName().equals("SetOnClickResponse"))
				continue;
			Field id = action.getClass().getSuperclass().getDeclaredField("mViewId");
			id.setAccessible(true);
			if (id.getInt(action) != viewId)
				continue;
			Field response = action.getClass().getDeclaredField("mResponse");
			response.setAccessible(true);
			Object remoteResponse = response.get(action);
			Field fill = remoteResponse.getClass().getDeclaredField("mFillIntent");
			fill.setAccessible(true);
			return (Intent) fill.get(remoteResponse);
		}
		return null;
	}

	/** Clicks the row showing sText: its fill-in goes to the provider as the list's template does. */
	private static Intent clickRow(List<RemoteViews> rows, String sText, AppWidgetProvider provider, String sAction, int entryId) throws Exception
	{
		// Takes the first non-null row whose joined text contains sText. Its fill-in for entryId
		// is merged into an intent aimed at the provider class with sAction. With flags 0,
		// Intent.fillIn keeps the action and component already set and copies the row's data and
		// extras. The provider gets it directly through onReceive, and the next started activity
		// is returned, which may be null.
		Application app = RuntimeEnvironment.getApplication();
		for (RemoteViews row : rows)
		{
			if (row == null || text(row).indexOf(sText) < 0)
				continue;
			Intent fillIn = fillIn(row, entryId);
			assertNotNull("row " + text(row) + " is clickable", fillIn);
			Intent click = new Intent(app, provider.getClass());
			click.setAction(sAction);
			click.fillIn(fillIn, 0);
			provider.onReceive(app, click);
			return shadowOf(app).getNextStartedActivity();
		}
		// Reached only when no row shows sText, so a missing record fails with the text that was
		// sought.
		throw new AssertionError("no row shows " + sText);
	}

	/**
	 * Unlike texts, this ignores visibility and needs the whole text to equal sText. It returns
	 * the first such TextView in depth-first order, or null.
	 */
	private static View findText(View view, String sText)
	{
		if (view instanceof TextView && sText.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findText(((ViewGroup) view).getChildAt(i), sText);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Creates a widget of the given provider from R.layout.widget_today_large, clicks its
	 * LayoutTop view, and returns the class name of the activity that click started, asserting
	 * that one started.
	 */
	private static String clickTop(Class<? extends AppWidgetProvider> provider)
	{
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(provider, R.layout.widget_today_large);
		View widget = shadowOf(manager).getViewFor(id);
		widget.findViewById(R.id.LayoutTop).performClick();
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(provider.getSimpleName() + " top opens a screen", started);
		// Kept so the next rows call can address this same widget.
		lastWidgetId = id;
		return started.getComponent().getClassName();
	}

	/**
	 * Written by clickTop and read by the test when fetching rows; being static, its value
	 * survives between calls within the class.
	 */
	private static int lastWidgetId;

	@Test
	public void listWidgetsShowRecordsAndOpenScreens() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		ContentValues values = new ContentValues();
		values.put("firstName", "Zebulon");
		values.put("lastName", "Quirk");
		values.put("fullName", "Zebulon Quirk");
		values.put("displayText", "Quirk, Zebulon");
		long contact = App.DB.insertContact(values);
		values = new ContentValues();
		values.put("subject", "Zebulon notes");
		values.put("note", "about Zebulon");
		long memo = App.DB.insertMemo(values);

		// The event starts one minute from now and ends an hour from now, so it is current when
		// the widgets load.
		long now = System.currentTimeMillis();
		values = new ContentValues();
		values.put("subject", "Zebulon lunch");
		values.put("startTimestampUTC", now + 60000L);
		values.put("endTimestampUTC", now + 3600000L);
		long event = App.DB.insertEvent(values);
		values = new ContentValues();
		values.put("subject", "Call Zebulon");
		values.put("startTimestamp", untimed(0));
		long task = App.DB.insertTask(values);

		assertEquals("com.zaldanix.clusbsync.activities.today.TodayListActivity", clickTop(WidgetTodayLarge.class));
		List<RemoteViews> rows = rows(WidgetTodayLarge.WidgetTodayLargeRemoteViewService.class, lastWidgetId);
		Intent view = clickRow(rows, "Zebulon lunch", new WidgetTodayLarge(), WidgetTodayLarge.ACTION_LISTITEMCLICKED, R.id.linearLayoutEntry);
		assertEquals("com.zaldanix.clusbsync.activities.events.EventViewActivity", view.getComponent().getClassName());
		assertEquals("com.zaldanix.clusbsync.activities.tasks.TasksListActivity", clickTop(WidgetTasksLarge.class));
		rows = rows(WidgetTodayLarge.WidgetTodayLargeRemoteViewService.class, lastWidgetId);
		view = clickRow(rows, "Call Zebulon", new WidgetTasksLarge(), WidgetTodayLarge.ACTION_LISTITEMCLICKED, R.id.linearLayoutEntry);
		assertEquals("com.zaldanix.clusbsync.activities.tasks.TaskViewActivity", view.getComponent().getClassName());
		// The opened task screen carries the record id as the last path segment of its data Uri.
		assertEquals(Long.toString(task), view.getData().getLastPathSegment());

		// The small widget is drawn by its update service; the month view by its own task
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int small = shadowOf(manager).createWidget(WidgetTodaySmall.class, R.layout.widget_today_small);
		// The update service is built and its onHandleIntent called directly with an empty Intent,
		// which fills the small widget's views.
		Robolectric.buildService(WidgetTodaySmall.UpdateService.class).create().get().onHandleIntent(new Intent());
		StringBuilder text = new StringBuilder();
		texts(shadowOf(manager).getViewFor(small), text);
		assertTrue(text.toString(), text.indexOf("Zebulon lunch") >= 0);
		// The right-hand area opens the event screen and the left-hand area opens the today list.
		shadowOf(manager).getViewFor(small).findViewById(R.id.LayoutRight).performClick();
		assertEquals("com.zaldanix.clusbsync.activities.events.EventViewActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(manager).getViewFor(small).findViewById(R.id.LayoutLeft).performClick();
		assertEquals("com.zaldanix.clusbsync.activities.today.TodayListActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		int month = shadowOf(manager).createWidget(WidgetMonthView.class, R.layout.widget_month_view);
		View monthView = null;
		// The month view is filled by its own task, so the test polls up to 100 times with 100 ms
		// sleeps, about ten seconds at most, and stops as soon as the event subject appears.
		for (int i = 0; i < 100; i++)
		{
			idle();
			text = new StringBuilder();
			texts(monthView = shadowOf(manager).getViewFor(month), text);
			if (text.indexOf("Zebulon lunch") >= 0)
				break;
			Thread.sleep(100);
		}
		assertTrue(text.toString(), text.indexOf("Zebulon lunch") >= 0);
		View day = findText(monthView, "Zebulon lunch");
		// Climbs from the subject's TextView to the enclosing layoutDay cell, which is the view
		// that takes the click.
		while (day.getId() != R.id.layoutDay)
			day = (View) day.getParent();
		day.performClick();
		assertEquals("com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		assertEquals("com.zaldanix.clusbsync.activities.contacts.ContactsListActivity", clickTop(WidgetContactsLarge.class));
		rows = rows(WidgetContactsLarge.WidgetContactsLargeRemoteViewService.class, lastWidgetId);
		// The contact row is matched by its last name, which appears in the display text.
		view = clickRow(rows, "Quirk", new WidgetContactsLarge(), WidgetContactsLarge.ACTION_LISTITEMCLICKED, R.id.linearLayoutEntry);
		assertEquals("com.zaldanix.clusbsync.activities.contacts.ContactViewActivity", view.getComponent().getClassName());
		assertEquals(Long.toString(contact), view.getData().getLastPathSegment());

		assertEquals("com.zaldanix.clusbsync.activities.memos.MemosListActivity", clickTop(WidgetMemosLarge.class));
		rows = rows(WidgetMemosLarge.WidgetMemosLargeRemoteViewService.class, lastWidgetId);
		view = clickRow(rows, "Zebulon notes", new WidgetMemosLarge(), WidgetMemosLarge.ACTION_LISTITEMCLICKED, R.id.linearLayoutEntry);
		assertEquals("com.zaldanix.clusbsync.activities.memos.MemoViewActivity", view.getComponent().getClassName());
		assertEquals(Long.toString(memo), view.getData().getLastPathSegment());
	}
}
