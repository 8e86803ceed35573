/*
 * Checks the today list screen in three ways: which events and tasks it shows; that a task row
 * reused for another position edits the task it now shows; and that a multi-select delete removes
 * the chosen task even when the list is rebuilt before the delete runs. Fixtures go straight into
 * the database through helpers. Events get UTC and local times, and tasks get a due value at noon
 * UTC of a local calendar day. The list fills asynchronously, so each test polls or idles before
 * reading the adapter. Priorities and counts are read back with raw SQL.
 */
package com.zaldanix.clusbsync.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The today view lists today's events and the tasks due today, and leaves out those of other days.
 */
@RunWith(RobolectricTestRunner.class)
public class TodayTest extends ProgramTest
{
	@Test
	public void todayListsTodaysEventsAndDueTasks() throws Exception
	{
		// The event is set to 23:00 local time today, so it falls on today whatever the time of
		// day. The other event is the same hour seven days later.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		addEvent("Dentist", cal.getTimeInMillis());
		addEvent("Conference next week", cal.getTimeInMillis() + 7 * 86400000L);
		// Offset 0 makes the task due today; 30 puts it a month out.
		addTask("Call the bank", utcDate(0));
		addTask("File taxes next month", utcDate(30));

		TodayListActivity activity = Robolectric.buildActivity(TodayListActivity.class, new Intent(m_context, TodayListActivity.class)).setup().get();
		ListView list = (ListView)activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		// Polls up to 100 rounds of idle plus a 100 ms sleep, about ten seconds, and stops once
		// any Record is listed. Adapter items of other types are skipped.
		for(int i = 0; i < 100 && names.isEmpty(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			ListAdapter adapter = list.getAdapter();
			for(int j = 0; adapter != null && j < adapter.getCount(); j++)
			{
				Object item = adapter.getItem(j);
				if(item instanceof Record)
					names.add(((Record)item).sName);
			}
			if(names.isEmpty())
				Thread.sleep(100);
		}
		// The listed names are the failure message, so a failing check shows everything that was
		// listed.
		assertTrue(names.toString(), names.contains("Dentist"));
		assertTrue(names.toString(), names.contains("Call the bank"));
		assertFalse(names.toString(), names.contains("Conference next week"));
		assertFalse(names.toString(), names.contains("File taxes next month"));
	}

	@Test
	public void tappingTheRecycledTaskRowsPriorityChangesTheTaskItShows() throws Exception
	{
		addTask("Call the bank", utcDate(0));
		addTask("Water the plants", utcDate(0));
		TodayListActivity activity = Robolectric.buildActivity(TodayListActivity.class, new Intent(m_context, TodayListActivity.class)).setup().get();
		ListView list = (ListView)activity.findViewById(android.R.id.list);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// Passing the row built for position 0 as convertView to getView(1) makes the adapter
		// rebind it to position 1. A click handler still tied to the first binding would change
		// the wrong task.
		ListAdapter adapter = list.getAdapter();
		// The row made for the first task is scrolled on and shows the second
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		String sShown = ((Record)adapter.getItem(1)).sName;
		String sOther = ((Record)adapter.getItem(0)).sName;
		// Both priorities are read before the click. Afterwards only the shown task's value may
		// differ, and the other's must be unchanged.
		long lShown = priority(sShown);
		long lOther = priority(sOther);
		row.findViewById(R.id.task_layout_priority).performClick();
		idle();
		assertTrue(sShown, priority(sShown) != lShown);
		assertEquals(sOther, lOther, priority(sOther));
	}

	@Test
	public void multiSelectDeleteDeletesTheSelectedTaskWhenTheListIsRebuiltMeanwhile() throws Exception
	{
		addTask("Call the bank", utcDate(0));
		addTask("Water the plants", utcDate(0));
		TodayListActivity activity = Robolectric.buildActivity(TodayListActivity.class, new Intent(m_context, TodayListActivity.class)).setup().get();
		ListView list = (ListView)activity.findViewById(android.R.id.list);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// The position of "Water the plants" is read at run time, 0 or 1, since the order of the
		// two tasks is not fixed here.
		int iPosition = "Water the plants".equals(((Record)list.getAdapter().getItem(0)).sName) ? 0 : 1;
		// The background delete is held until the list has been rebuilt with one more task
		List<Runnable> held = new ArrayList<Runnable>();
		// The paused AsyncTask executor only queues runnables here, so nothing of the delete runs
		// until they are run by hand below.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// onMultiSelectDeleteConfirmed is private, so it is called by reflection with a list
		// holding the chosen position as a Long.
		java.lang.reflect.Method delete = TodayListActivity.class.getDeclaredMethod("onMultiSelectDeleteConfirmed", ArrayList.class);
		delete.setAccessible(true);
		delete.invoke(activity, new ArrayList<Object>(List.of((long)iPosition)));
		// A third task and refreshList rebuild the list. The check after them confirms that the
		// chosen position no longer shows the selected task, so a delete that resolved the
		// position only now would hit another row.
		addTask("Buy stamps", utcDate(0));
		activity.refreshList();
		idle();
		assertFalse("Water the plants".equals(((Record)list.getAdapter().getItem(iPosition)).sName));
		// Running the held work performs the delete: only the selected task may be gone, and both
		// other tasks must still exist once.
		for(Runnable r : held)
			r.run();
		idle();
		assertEquals(0, count("Water the plants"));
		assertEquals(1, count("Call the bank"));
		assertEquals(1, count("Buy stamps"));
	}

	/**
	 * Reads a task's priority by subject from the tasks table; returns -1 when no row matches and
	 * the first row's value when several do.
	 */
	private static long priority(String sSubject)
	{
		Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT priority FROM tasks WHERE subject=?", new String[] { sSubject });
		long l = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return l;
	}

	/**
	 * Counts the tasks with this subject, so the delete check can tell removed from kept tasks.
	 */
	private static int count(String sSubject)
	{
		Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT COUNT(*) FROM tasks WHERE subject=?", new String[] { sSubject });
		int i = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return i;
	}

	/**
	 * clear() drops the current time, so only the fields set here count. Local day D with offset 0
	 * becomes D at 12:00 UTC, and offset 1 becomes noon UTC of the following day.
	 */
	private static long utcDate(int iDaysFromToday)
	{
		Calendar local = Calendar.getInstance();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		utc.add(Calendar.DAY_OF_MONTH, iDaysFromToday);
		return utc.getTimeInMillis();
	}

	/**
	 * Stores a one-hour event. The UTC fields hold the instant, and the local fields add the
	 * default zone's offset at that instant; at UTC+2 a start of S gives a local start of S +
	 * 7200000.
	 */
	private static void addEvent(String sSubject, long lStart)
	{
		long lOffset = TimeZone.getDefault().getOffset(lStart);
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		values.put("startTimestampUTC", lStart);
		values.put("endTimestampUTC", lStart + 3600000L);
		values.put("startTimestampLocal", lStart + lOffset);
		values.put("endTimestampLocal", lStart + lOffset + 3600000L);
		assertTrue(App.DB.insertEvent(values) > 0);
	}

	/**
	 * Only subject and startTimestamp are set; the value passed as the due date goes into
	 * startTimestamp.
	 */
	private static void addTask(String sSubject, long lDue)
	{
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		values.put("startTimestamp", lDue);
		assertTrue(App.DB.insertTask(values) > 0);
	}
}
