/*
 * Seeds records of several kinds and then opens each list screen to check how it is laid out.
 * Contacts and tasks are inserted straight through App.DB; memos, deal stages, deals, expenses and
 * history are typed into their edit screens and saved by finishing them. Most lists are reached
 * through the intent a main-menu icon starts, and assertRows checks that the list is tall and that
 * each expected text sits in a laid-out row. The alarm test schedules alarms for a public task and
 * a private task through DejaLink, waits until both are recorded, and checks that the alarm list
 * shows only the public one while private records are hidden. The shows helper searches a view
 * tree recursively for visible text.
 */
package com.zaldanix.clusbsync.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.deals.DealActivity;
import com.zaldanix.clusbsync.activities.deals.DealListActivity;
import com.zaldanix.clusbsync.activities.deals.DealStageEditActivity;
import com.zaldanix.clusbsync.activities.deals.DealStageListActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseCurrencyList;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The list screens as the user opens them: each list takes the height under its title bar and lays
 * out one row per record, with the record's text shown; the alarm list shows a pending alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest extends ProgramTest
{
	private <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		// setClass replaces any component already on the intent, so a main-menu intent and a bare
		// action intent both open cls.
		intent.setClass(m_context, cls);
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** Adds a record on its edit screen, typing sText into iField. */
	private Activity add(Class<? extends Activity> cls, int iField, String sText)
	{
		// ACTION_INSERT opens the edit screen for a new record; the caller types the text and then
		// saves.
		Activity a = start(cls, new Intent(Intent.ACTION_INSERT));
		((EditText)a.findViewById(iField)).setText(sText);
		return a;
	}

	private static void save(Activity a)
	{
		// These screens have no Save click here; finishing is relied on to store the record, and
		// the activity is not torn down.
		a.finish();
		idle();
	}

	/** The screen that the main menu icon iIcon starts. */
	private Activity fromMainMenu(long iIcon) throws Exception
	{
		Intent next = tapMainMenuIcon(iIcon);
		assertNotNull("icon " + iIcon, next);
		// The class is loaded from the component name, so the test follows whatever screen the
		// icon starts; asSubclass throws ClassCastException if that class is not an Activity.
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	private static boolean shows(View view, String sText)
	{
		// Only visible TextViews count, and their text must match exactly after trimming; the
		// search goes depth-first and stops at the first match.
		if(view instanceof TextView && view.isShown() && sText.equals(((TextView)view).getText().toString().trim()))
			return true;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				if(shows(((ViewGroup)view).getChildAt(i), sText))
					return true;
		return false;
	}

	/** The list fills the screen below the title and has a laid-out row showing each text. */
	private static void assertRows(Activity a, String... asTexts)
	{
		String sScreen = a.getClass().getSimpleName();
		ListView list = (ListView)a.findViewById(android.R.id.list);
		View content = a.findViewById(android.R.id.content);
		// The list must be taller than half the content area, which catches a list squeezed into a
		// strip under the title; for example, with 800 px of content the list must exceed 400 px.
		assertTrue(sScreen + " list height " + list.getHeight(), list.getHeight() > content.getHeight() / 2);
		for(String sText : asTexts)
		{
			View row = null;
			// Only laid-out children are searched, and the first row showing the text is used.
			for(int i = 0; i < list.getChildCount() && row == null; i++)
				if(shows(list.getChildAt(i), sText))
					row = list.getChildAt(i);
			assertNotNull(sScreen + " shows " + sText, row);
			// A positive height with its bottom inside the list means the row is actually drawn
			// within the list and not pushed below it.
			assertTrue(sScreen + " row of " + sText + " is laid out in the list", row.getHeight() > 0 && row.getBottom() <= list.getHeight());
		}
	}

	@Test
	public void everyListScreenLaysOutARowPerRecord() throws Exception
	{
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("useDejaExpense", 1);
		App.setPrefLong("useDejaJournal", 1);
		for(String sName : new String[] {"Lovelace", "Babbage"})
		{
			ContentValues values = new ContentValues();
			values.put("lastName", sName);
			values.put("fullName", sName);
			App.DB.insertContact(values);
			values = new ContentValues();
			values.put("subject", "Call " + sName);
			App.DB.insertTask(values);
		}
		for(String sText : new String[] {"Garden plan", "Car service"})
			save(add(MemoActivity.class, R.id.memo_subject, sText));
		for(String sText : new String[] {"Proposal", "Negotiation"})
			save(add(DealStageEditActivity.class, R.id.editTextStage, sText));
		for(String sText : new String[] {"Fleet contract", "Office move"})
			save(add(DealActivity.class, R.id.deal_subject, sText));
		for(String sText : new String[] {"Corner Cafe", "Taxi"})
		{
			Activity a = add(ExpenseActivity.class, R.id.expense_vendor, sText);
			((EditText)a.findViewById(R.id.expense_amount)).setText("12.50");
			save(a);
		}
		for(String sText : new String[] {"Asked about the engine", "Sent the plans"})
			save(add(HistoryEditActivity.class, R.id.subject, sText));
		App.DB.checkCommitPrefs(true);

		assertRows(fromMainMenu(2), "Lovelace", "Babbage");
		assertRows(fromMainMenu(4), "Call Lovelace", "Call Babbage");
		assertRows(fromMainMenu(5), "Garden plan", "Car service");
		assertRows(fromMainMenu(8), "Corner Cafe", "Taxi");
		assertRows(fromMainMenu(15), "Asked about the engine", "Sent the plans");
		// Reached from the deal settings and the expense settings
		assertRows(start(DealListActivity.class, new Intent()), "Fleet contract", "Office move");
		assertRows(start(DealStageListActivity.class, new Intent()), "Proposal", "Negotiation");
		// This test does not enter these currency texts, so they must come from data the screen
		// has by itself.
		assertRows(start(ExpenseCurrencyList.class, new Intent()), "$10.00", "€10.00");
	}

	@Test
	public void alarmListShowsThePendingAlarm() throws Exception
	{
		App.setPrefLong("firstSyncSetup", 1);
		ContentValues values = new ContentValues();
		values.put("subject", "Send the invoice");
		values.put("startTimestamp", System.currentTimeMillis());
		// The alarm rings one hour after now: 3600000 ms is 60 minutes.
		values.put("alarmDateTime", System.currentTimeMillis() + 3600000L);
		long lTask = App.DB.insertTask(values);
		// A private task ringing at the same time, while private records are hidden
		values.put("subject", "Salary review");
		values.put("private", 1);
		long lPrivateTask = App.DB.insertTask(values);
		App.setPrefLong("hidePrivate", 1);
		// As the task screen does on save
		DejaLink.startSetNextAlarm(m_context, true, true, new Handler(Looper.getMainLooper()));
		// The test waits until the alarm database exists and holds an alarm id for both tasks, so
		// the private alarm is stored too; hiding it is then the job of the list screen.
		assertTrue(waitFor(() -> App.AlarmDB != null && App.AlarmDB.getTaskAlarmId(lTask) != 0 && App.AlarmDB.getTaskAlarmId(lPrivateTask) != 0));
		App.DB.checkCommitPrefs(true);

		Activity alarms = fromMainMenu(16);
		// Exactly one group is expected, even though two alarms are stored.
		assertEquals(1, ((android.widget.ExpandableListView)alarms.findViewById(android.R.id.list)).getExpandableListAdapter().getGroupCount());
		assertRows(alarms, "Send the invoice");
		// The whole list is searched for visible text, so a private row that was shown anywhere
		// would fail this check.
		assertFalse("the private alarm is hidden", shows(alarms.findViewById(android.R.id.list), "Salary review"));
	}
}
