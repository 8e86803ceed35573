/*
 * Renders each widget as a home screen would and checks what it shows. Each provider's layout is
 * created through the AppWidgetManager shadow. A list widget gets its rows from its
 * RemoteViewsService factory through a wrapping adapter, and show() puts the result in a dp-sized
 * frame of a plain activity and lays it out. shown() and holds() search the view tree for text,
 * and shown() also requires the match to be visible with a nonzero size. The month test also
 * compares each visible day number's colour with its cell background.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetContactsLarge;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.WidgetMemosLarge;
import com.zaldanix.clusbsync.WidgetMonthView;
import com.zaldanix.clusbsync.WidgetTasksLarge;
import com.zaldanix.clusbsync.WidgetTodayLarge;
import com.zaldanix.clusbsync.WidgetTodaySmall;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The widgets as a launcher shows them: the provider's RemoteViews applied into a host view of a
 * home-screen size, list rows from the widget's own factory, then laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest extends ProgramTest
{
	/**
	 * Created on first use, then reused by every show() call within a test.
	 */
	private Activity m_host;

	/** Puts the widget's applied view into a launcher-sized frame of an activity and lays it out. */
	private View show(View widget, int iWidthDp, int iHeightDp)
	{
		if (m_host == null)
			m_host = Robolectric.buildActivity(Activity.class).setup().get();
		// Converts dp to pixels: 320 dp at density 1.5 becomes 480 px.
		float density = m_host.getResources().getDisplayMetrics().density;
		FrameLayout content = new FrameLayout(m_host);
		// A view can have only one parent and addView throws if it already has one, so a widget
		// shown before is detached first.
		if (widget.getParent() != null)
			((ViewGroup) widget.getParent()).removeView(widget);
		content.addView(widget, new FrameLayout.LayoutParams((int) (iWidthDp * density), (int) (iHeightDp * density)));
		// Replacing the content view drops any frame from an earlier show() call.
		m_host.setContentView(content);
		idle();
		return widget;
	}

	/** The list widget's view with its rows from the widget's factory, as the host's adapter gives them. */
	private View listWidget(Class<? extends AppWidgetProvider> provider, Class<? extends RemoteViewsService> service)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(m_context);
		// Every provider here gets the widget_today_large layout, which holds the listViewRecords
		// list the adapter is set on.
		int id = shadowOf(manager).createWidget(provider, R.layout.widget_today_large);
		Intent intent = new Intent(m_context, service);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The tasks flag is true only for WidgetTasksLarge, which shares the today service.
		intent.putExtra(WidgetTodayLarge.EXTRA_IS_TASKS_WIDGET, provider == WidgetTasksLarge.class);
		final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
		// Called in the order a host uses, onCreate then onDataSetChanged, before any getCount or
		// getViewAt.
		factory.onCreate();
		factory.onDataSetChanged();
		View widget = shadowOf(manager).getViewFor(id);
		((ListView) widget.findViewById(R.id.listViewRecords)).setAdapter(new BaseAdapter()
		{
			public int getCount() { return factory.getCount(); }
			public Object getItem(int i) { return null; }
			public long getItemId(int i) { return factory.getItemId(i); }
			public View getView(int i, View convertView, ViewGroup parent) { return factory.getViewAt(i).apply(m_context, parent); }
		});
		// 320 by 320 dp.
		return show(widget, 320, 320);
	}

	private static TextView shown(View view, String sText)
	{
		// A matching TextView that is hidden or has no size gives null, and the search goes on to
		// later siblings. So the first visible, sized match in depth-first order is returned.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(sText))
			return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 ? (TextView) view : null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = shown(((ViewGroup) view).getChildAt(i), sText);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean holds(View view, String sText)
	{
		// Like shown() but ignores visibility and size, so it can check a view that has not been
		// laid out.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(sText))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (holds(((ViewGroup) view).getChildAt(i), sText))
					return true;
		return false;
	}

	private static void assertShows(View widget, String... texts)
	{
		// Fails at the first text not shown, naming that text in the message.
		for (String sText : texts)
			assertNotNull("the widget shows " + sText, shown(widget, sText));
	}

	private static long insertEventNow(String sSubject)
	{
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		// Starts one minute and ends two minutes from now.
		values.put("startTimestampUTC", now + 60000L);
		values.put("endTimestampUTC", now + 120000L);
		return App.DB.insertEvent(values);
	}

	@Test
	public void eachWidgetLaysOutItsRecords() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("firstName", "Zebulon");
		values.put("lastName", "Quirk");
		values.put("fullName", "Zebulon Quirk");
		values.put("displayText", "Quirk, Zebulon");
		values.put("phoneValue1", "555-0101");
		values.put("companyName", "Quirk Mills");
		App.DB.insertContact(values);
		values = new ContentValues();
		values.put("subject", "Zebulon notes");
		values.put("note", "Zebulon notes\n\nabout the mill");
		values.put("newnote", "about the mill");
		App.DB.insertMemo(values);
		values = new ContentValues();
		values.put("subject", "Call Zebulon");
		values.put("startTimestamp", untimed(0));
		App.DB.insertTask(values);
		insertEventNow("Zebulon lunch");

		// The today widget shows both section headers and one record under each, and its empty
		// view is gone.
		View today = listWidget(WidgetTodayLarge.class, WidgetTodayLarge.WidgetTodayLargeRemoteViewService.class);
		assertShows(today, m_context.getString(R.string.calendar), "Zebulon lunch", m_context.getString(R.string.Tasks), "Call Zebulon");
		assertEquals(View.GONE, today.findViewById(R.id.empty_view).getVisibility());
		// The tasks widget uses the same service, told apart by the tasks flag.
		assertShows(listWidget(WidgetTasksLarge.class, WidgetTodayLarge.WidgetTodayLargeRemoteViewService.class), "Call Zebulon");
		assertShows(listWidget(WidgetContactsLarge.class, WidgetContactsLarge.WidgetContactsLargeRemoteViewService.class), m_context.getString(R.string.Contacts), "Quirk, Zebulon", "555-0101", "Quirk Mills");
		// Memo rows show the subject and the text after it.
		assertShows(listWidget(WidgetMemosLarge.class, WidgetMemosLarge.WidgetMemosLargeRemoteViewService.class), "Zebulon notes", "about the mill");

		AppWidgetManager manager = AppWidgetManager.getInstance(m_context);
		int small = shadowOf(manager).createWidget(WidgetTodaySmall.class, R.layout.widget_today_small);
		// The small widget is filled by calling its update service's onHandleIntent directly with
		// an empty intent.
		Robolectric.buildService(WidgetTodaySmall.UpdateService.class).create().get().onHandleIntent(new Intent());
		View widget = show(shadowOf(manager).getViewFor(small), 250, 80);
		// Shows the event and today's day of the month, such as "7" on the seventh.
		assertShows(widget, "Zebulon lunch", Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
	}

	@Test
	public void monthWidgetMarksTheDayOfAnEventAndItsDaysRead() throws Exception
	{
		insertEventNow("Zebulon lunch");
		AppWidgetManager manager = AppWidgetManager.getInstance(m_context);
		final int id = shadowOf(manager).createWidget(WidgetMonthView.class, R.layout.widget_month_view);
		// As after a change of records: the month's event table is built again and the widgets redrawn
		WidgetHelper.updateWidgets(m_context);
		// The redraw completes later, so the test polls until the widget's view holds the subject
		// before laying it out.
		assertTrue(waitFor(() -> holds(shadowOf(manager).getViewFor(id), "Zebulon lunch")));
		View month = show(shadowOf(manager).getViewFor(id), 320, 320);

		TextView entry = shown(month, "Zebulon lunch");
		assertNotNull(entry);
		// The entry's parent is a day cell, whose number must match the event's start day. The
		// start is taken one minute ahead, as in insertEventNow, so an event just before midnight
		// counts on the next day.
		View day = (View) entry.getParent();
		assertEquals(R.id.layoutDay, day.getId());
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(System.currentTimeMillis() + 60000L);
		assertEquals(Integer.toString(start.get(Calendar.DAY_OF_MONTH)), ((TextView) day.findViewById(R.id.textViewDay)).getText().toString());

		// Every day's number stands out from its cell
		ViewGroup main = (ViewGroup) month.findViewById(R.id.linearLayoutMain);
		int iDays = 0;
		// Starts at child 1, skipping the first child of linearLayoutMain. Each later child's
		// first child is a week row, and missing or hidden rows are skipped.
		for (int w = 1; w < main.getChildCount(); w++)
		{
			ViewGroup week = (ViewGroup) ((ViewGroup) main.getChildAt(w)).getChildAt(0);
			if (week == null || !week.isShown())
				continue;
			assertEquals(7, week.getChildCount());
			for (int d = 0; d < 7; d++)
			{
				View cell = week.getChildAt(d);
				TextView number = (TextView) cell.findViewById(R.id.textViewDay);
				assertTrue(number.getWidth() > 0 && number.getHeight() > 0);
				// The cell background is read in its current state as a GradientDrawable, and its
				// colour must differ from the number's text colour.
				int iCell = ((GradientDrawable) cell.getBackground().getCurrent()).getColor().getDefaultColor();
				assertNotEquals("day " + number.getText() + " reads on its cell", iCell, number.getCurrentTextColor());
				iDays++;
			}
		}
		// At least 28 cells means at least four full visible weeks were checked.
		assertTrue(iDays >= 28);
	}
}
