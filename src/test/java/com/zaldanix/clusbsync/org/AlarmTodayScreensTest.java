/*
 * Opens screens as the program does and checks that their contents are shown, sized and inside
 * their windows, and that their buttons act. Tests cover the unlock popup of a locked database
 * over a due task alarm, the today list, the event rows of the day list and agenda, the caller
 * info window, the read-aloud dialog, and the privacy notice. The helpers split into setup
 * (addEvent, utcDay, drawCode) and layout checks (top, assertInside, rowOf, shownText, find).
 * shownText searches a view tree depth first for a shown TextView by trimmed text, and
 * assertInside compares on-screen bounds. ShadowActivityDialogs is installed as an extra shadow
 * for every test here.
 */
package com.zaldanix.clusbsync.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventsDayListActivity;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.other.DejaHelperActivity;
import com.zaldanix.clusbsync.activities.settings.AboutActivity;
import com.zaldanix.clusbsync.activities.settings.PrivateOptionsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.dialogs.DialogTTS;
import com.zaldanix.clusbsync.dialogs.UnlockDialog;
import com.zaldanix.clusbsync.helpers.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The alarm popup of a locked database, the today screen, the event rows of the calendar lists,
 * the caller info, the read-aloud dialog and the privacy notice, each opened as the program opens
 * it: what they hold is laid out where the user sees it, and their buttons act.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public class AlarmTodayScreensTest extends ProgramTest
{
	@Test
	public void aDueAlarmOnALockedDatabasePopsUpWithItsTitleAndItsSnoozeMovesTheAlarm() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("subject", "Send the invoice");
		values.put("startTimestamp", System.currentTimeMillis());
		values.put("alarmDateTime", System.currentTimeMillis() - 60000L);
		long lTaskId = App.DB.insertTask(values);
		// The task alarm is scheduled while the database is still open, before encryption is
		// turned on.
		DejaLink.startSetNextAlarm(m_context, true, true, new Handler(Looper.getMainLooper()));

		// The database is encrypted with an unlock code on the privacy screen
		ActivityController<PrivateOptionsActivity> privacy = Robolectric.buildActivity(PrivateOptionsActivity.class, new Intent(m_context, PrivateOptionsActivity.class)).setup();
		((SettingsCheckBox)privacy.get().findViewById(R.id.CheckBoxEncryptDatabase)).setChecked(true);
		idle();
		// The OK of the dialog raised by ticking the box is found by its text, as it is looked up
		// as a Button among the shown views.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), m_context.getString(R.string.ok)).performClick();
		idle();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button of the following dialog leads on to the unlock-code dialog.
		idle();
		UnlockDialog code = (UnlockDialog)ShadowDialog.getLatestDialog();
		// The same six-cell code is drawn twice.
		drawCode(code);
		drawCode(code);
		// Waits until the database is open, valid and encrypted before leaving the privacy screen.
		assertTrue("the database is encrypted", waitFor(() -> App.DB != null && App.DB.mOpenValidDb && App.DB.isEncrypted()));
		// The privacy screen is torn down fully before the database is closed below.
		privacy.pause().stop().destroy();

		// The lock time runs out and the database closes; then the alarm fires and its notification is tapped
		DejaLink.invalidateEncryptionTimeout();
		App.closeDatabase();
		AlarmManager alarms = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Keeps the last scheduled alarm whose receiver is TaskAlarm.
		for(ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
			if(shadowOf(a.operation).getSavedIntent().getComponent() != null && TaskAlarm.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				alarm = a;
		assertNotNull("the task alarm is scheduled", alarm);
		alarm.operation.send();
		NotificationManager notifications = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("the alarm fires while the database is locked", waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		idle();
		Intent open = shadowOf(m_context).getNextStartedActivity();
		// The first started intents may lack a component; they are skipped until the one naming a
		// screen.
		while(open.getComponent() == null)
			open = shadowOf(m_context).getNextStartedActivity();
		TaskViewActivity view = Robolectric.buildActivity(TaskViewActivity.class, open).setup().get();
		idle();

		// Building the task view over a closed database brings up the unlock popup, which also
		// carries the alarm's snooze and dismiss controls.
		UnlockDialog popup = (UnlockDialog)ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// The popup sits over the task view, which must stay open until Snooze is pressed.
		assertFalse("the screen under the popup stays open", view.isFinishing());
		assertEquals(m_context.getString(R.string.database_unlock), ((TextView)popup.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("Send the invoice", ((TextView)popup.findViewById(R.id.textViewLine1)).getText().toString());
		View window = popup.getWindow().getDecorView();
		// Every popup control must lie inside the popup's window.
		for(int iView : new int[] {R.id.textViewTitle, R.id.textViewLine1, R.id.UnlockControlMain, R.id.SpinnerSnoozeTime, R.id.ButtonSnoozeAlarm, R.id.ButtonDismissAlarm})
			assertInside(window, popup.findViewById(iView));

		// Ten minutes, then Snooze: the alarm comes back ten minutes on and the screen closes
		Spinner snooze = (Spinner)popup.findViewById(R.id.SpinnerSnoozeTime);
		// Picks the snooze item whose id is 600,000 ms, ten minutes.
		for(int i = 0; i < snooze.getCount(); i++)
			if(((Utility.SpinnerItem)snooze.getItemAtPosition(i)).m_lId == 600000L)
				snooze.setSelection(i);
		idle();
		popup.findViewById(R.id.ButtonSnoozeAlarm).performClick();
		idle();
		assertTrue(view.isFinishing());
		// The task's alarm row is read back to get its new time from column 3.
		Cursor row = App.AlarmDB.getAlarmByTaskID(lTaskId);
		assertTrue(row.moveToFirst());
		long lAlarmTime = row.getLong(3);
		row.close();
		// More than nine minutes ahead leaves a minute of slack under the ten-minute snooze.
		assertTrue("snoozed ten minutes", lAlarmTime > System.currentTimeMillis() + 9 * 60000L);
	}

	@Test
	public void theTodayScreenLaysOutARowForEachOfTodaysRecords() throws Exception
	{
		// firstSyncSetup is set before the main menu icon is tapped.
		App.setPrefLong("firstSyncSetup", 1);
		Calendar cal = Calendar.getInstance();
		// A timed event at 23:00 local time today.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 0);
		addEvent("Dentist", cal.getTimeInMillis(), false);
		// The all-day event starts at today's date as UTC midnight, with no zone offset.
		addEvent("Company holiday", utcDay(0), true);
		ContentValues values = new ContentValues();
		values.put("subject", "Call the bank");
		// The task starts at noon UTC of today's date.
		values.put("startTimestamp", utcDay(0) + 12 * 3600000L);
		App.DB.insertTask(values);
		values = new ContentValues();
		values.put("firstName", "Ada");
		values.put("lastName", "Lovelace");
		values.put("fullName", "Ada Lovelace");
		// The birthday is 1990 plus today's month and day, so March 7 gives "19900307", which puts
		// it on today's list.
		values.put("birthday", "1990" + new SimpleDateFormat("MMdd").format(cal.getTime()));
		App.DB.insertContact(values);
		App.DB.checkCommitPrefs(true);

		// Main menu icon 9
		Intent next = tapMainMenuIcon(9);
		// Main menu icon 9 must start TodayListActivity.
		assertEquals(TodayListActivity.class.getName(), next.getComponent().getClassName());
		TodayListActivity today = Robolectric.buildActivity(TodayListActivity.class, next).setup().get();
		ListView list = (ListView)today.findViewById(android.R.id.list);
		// The list fills in asynchronously, so the test waits for an adapter with 5 rows.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
		// Each row, scrolled to, is laid out in the list with its text; the first carries the calendar header
		assertInside(list, shownText(list, m_context.getString(R.string.calendar)));
		for(int i = 0; i < 5; i++)
		{
			String sName = ((Record)list.getAdapter().getItem(i)).sName;
			// setSelection scrolls row i into view; the child index is then i less the first
			// visible position, as only shown rows have child views.
			list.setSelection(i);
			idle();
			assertInside(list, shownText(list.getChildAt(i - list.getFirstVisiblePosition()), sName));
		}
	}

	@Test
	public void eventRowsOfTheDayListStartAtTheirTextAndTheAgendaKeepsItsDayHeader() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		addEvent("Team meeting", cal.getTimeInMillis(), false);
		addEvent("Lunch with Sam", cal.getTimeInMillis() + 3 * 3600000L, false);
		// The density turns the 8 dp slack into pixels; at density 2.0 a subject may start up to
		// 16 px below its row's top.
		float fDensity = m_context.getResources().getDisplayMetrics().density;

		EventsDayListActivity day = Robolectric.buildActivity(EventsDayListActivity.class, new Intent(m_context, EventsDayListActivity.class)).setup().get();
		ListView rows = (ListView)day.findViewById(android.R.id.list);
		// Waits until both events appear as rows of the day list.
		assertTrue(waitFor(() -> rows.getChildCount() == 2));
		for(String sText : new String[] {"Team meeting", "Lunch with Sam"})
		{
			View subject = shownText(rows, sText);
			View row = rowOf(rows, subject);
			// The subject's top, less its row's top, must be at most 8 dp; the gap in pixels is in
			// the message.
			assertTrue(sText + " starts " + (top(subject) - top(row)) + " px into its row", top(subject) - top(row) <= 8 * fDensity);
		}

		// The agenda is opened through DejaLink.getEventActivityIntent, as the program opens it.
		EventsListActivity agenda = Robolectric.buildActivity(EventsListActivity.class, DejaLink.getEventActivityIntent(m_context, 4)).setup().get();
		ListView agendaRows = (ListView)agenda.findViewById(android.R.id.list);
		// Waits up to ten seconds of real time for the agenda's first row.
		for(long lEnd = System.currentTimeMillis() + 10000; agendaRows.getChildCount() == 0 && System.currentTimeMillis() < lEnd; )
			waitABit();
		View header = agendaRows.getChildAt(0).findViewById(R.id.LinearLayoutHeaderMain);
		assertTrue("the first row carries the day header", header.isShown() && header.getHeight() > 0);
		View subject = agendaRows.getChildAt(0).findViewById(R.id.event_row_subject);
		// The gap between the header's bottom and the subject's top must be at most 8 dp.
		assertTrue("the event's text follows the header", top(subject) - top(header) - header.getHeight() <= 8 * fDensity);
	}

	@Test
	public void anIncomingCallFromAContactShowsItsInfoOverTheCallUntilClosed() throws Exception
	{
		// Caller info is switched on before the call arrives.
		App.setPrefLong("callerID", 1);
		ContentValues values = new ContentValues();
		values.put("firstName", "Zebulon");
		values.put("lastName", "Quirk");
		values.put("fullName", "Zebulon Quirk");
		values.put("companyName", "Quirk Shipping");
		values.put("emailValue1", "zeb@quirk.example");
		values.put("phoneValue1", "(555) 123-4567");
		App.DB.insertContact(values);

		// The companion app reports the call to a screen of the program
		Intent call = new Intent("com.zaldanix.clusbsync.action.INCOMMING_CALL_START");
		// setPackage keeps the call intent to this program's package.
		call.setPackage(m_context.getPackageName());
		// The number is sent as digits only, while the contact's phone is stored formatted as
		// "(555) 123-4567"; the info window must still find the contact.
		call.putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234567");
		Robolectric.buildActivity(DejaHelperActivity.class, call).setup();
		idle();
		// The caller info is a window added through the WindowManager, so it is found among the
		// shadow's views, not in an activity.
		ShadowWindowManagerImpl windows = Shadow.extract(m_context.getSystemService(Context.WINDOW_SERVICE));
		View info = null;
		// The window holding a close image is taken as the caller info; the last such window wins.
		for(View v : windows.getViews())
			if(v.findViewById(R.id.imageViewClose) != null)
				info = v;
		assertNotNull("the caller info is shown", info);
		assertNotNull("it has a background of its own", info.getBackground());
		for(String sText : new String[] {"Zebulon Quirk", "Quirk Shipping", "zeb@quirk.example"})
			assertInside(info, shownText(info, sText));
		// The phone line must start with the stored phone, leaving room for anything appended
		// after it.
		assertTrue(((TextView)info.findViewById(R.id.textViewPhone)).getText().toString().startsWith("(555) 123-4567"));
		assertInside(info, info.findViewById(R.id.imageViewClose));

		info.findViewById(R.id.imageViewClose).performClick();
		// Clicking close must remove the window from the WindowManager.
		assertFalse(windows.getViews().contains(info));
	}

	@Test
	public void theReadAloudDialogShowsTheTextsAndPausesAndPlays() throws Exception
	{
		long lNow = System.currentTimeMillis();
		for(String sSubject : new String[] {"Zebulon lunch", "Call the plumber"})
		{
			ContentValues values = new ContentValues();
			values.put("subject", sSubject);
			values.put("startTimestampUTC", lNow + 60000L);
			values.put("endTimestampUTC", lNow + 3600000L);
			// Both events start a minute from now and end an hour from now, and are added as the
			// event screen does on save.
			App.DB.addInternalEvent(App.DB.insertEvent(values));
		}
		TodayListActivity today = Robolectric.buildActivity(TodayListActivity.class, TodayListActivity.getLaunchIntent(m_context)).setup().get();
		idle();
		// The read-aloud item of the today screen's menu opens the dialog.
		shadowOf(today).clickMenuItem(R.id.item_menu_tts_list);
		idle();
		// The speech engine's successful start is reported by hand to the last TextToSpeech
		// created, since the test has no real engine.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();

		DialogTTS dialog = (DialogTTS)ShadowDialog.getLatestDialog();
		View window = dialog.getWindow().getDecorView();
		ListView texts = (ListView)dialog.findViewById(R.id.listViewText);
		// The first two rows' texts are joined so the subjects may appear in either order.
		String sTexts = ((TextView)texts.getChildAt(0)).getText() + " " + ((TextView)texts.getChildAt(1)).getText();
		assertTrue(sTexts, sTexts.contains("Call the plumber") && sTexts.contains("Zebulon lunch"));
		assertEquals(m_context.getString(R.string.tts_volume), ((TextView)dialog.findViewById(R.id.textViewVolume)).getText().toString());
		assertEquals(m_context.getString(R.string.tts_speed), ((TextView)dialog.findViewById(R.id.textViewSpeed)).getText().toString());
		for(int iView : new int[] {R.id.listViewText, R.id.imageViewVolumeButton, R.id.buttonPause, R.id.seekBarVolume, R.id.seekBarSpeed, R.id.buttonOK})
			assertInside(window, dialog.findViewById(iView));

		Button pause = (Button)dialog.findViewById(R.id.buttonPause);
		assertEquals(m_context.getString(R.string.pause), pause.getText().toString());
		// Pause turns the button into Play.
		pause.performClick();
		idle();
		assertEquals(m_context.getString(R.string.play), pause.getText().toString());
		dialog.findViewById(R.id.buttonOK).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void thePrivacyNoticeFromAboutShowsItsTextAndOkClosesIt() throws Exception
	{
		Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent(m_context, AboutActivity.class)).setup().get();
		// Clicking the privacy row of the About screen opens the notice dialog.
		about.findViewById(R.id.LinearLayoutPrivacy).performClick();
		idle();
		Dialog notice = ShadowDialog.getLatestDialog();
		View window = notice.getWindow().getDecorView();
		assertInside(window, shownText(window, m_context.getString(R.string.app_name_privacy)));
		// The notice text is loaded into a WebView, so its content is read from the data last
		// loaded rather than from a laid-out view.
		ShadowWebView page = Shadow.extract(notice.findViewById(R.id.WebViewPrivacy));
		assertTrue(page.getLastLoadData().data.contains("Your records are stored"));
		Button ok = (Button)notice.findViewById(R.id.ButtonOK);
		assertEquals(m_context.getString(R.string.ok), ok.getText().toString());
		assertInside(window, ok);
		ok.performClick();
		assertFalse(notice.isShowing());
	}

	/**
	 * Inserts an event as the event screen does on save. A timed event lasts an hour and gets
	 * local timestamps shifted by the zone offset at its start. An all-day event lasts 86,400,000
	 * ms, one day, with an offset of 0, so its local and UTC timestamps match.
	 */
	private static void addEvent(String sSubject, long lStart, boolean bAllDay)
	{
		long lOffset = bAllDay ? 0 : TimeZone.getDefault().getOffset(lStart);
		long lLength = bAllDay ? 86400000L : 3600000L;
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		values.put("startTimestampUTC", lStart);
		values.put("endTimestampUTC", lStart + lLength);
		values.put("startTimestampLocal", lStart + lOffset);
		values.put("endTimestampLocal", lStart + lOffset + lLength);
		values.put("allDay", bAllDay ? 1 : 0);
		// As the event screen does on save
		App.DB.addInternalEvent(App.DB.insertEvent(values));
	}

	/**
	 * Returns midnight UTC of the local calendar date, moved by the given number of days. On a
	 * local date of March 7, utcDay(0) is March 7 00:00 UTC and utcDay(1) is March 8 00:00 UTC,
	 * whatever the device's zone.
	 */
	private static long utcDay(int iDaysFromToday)
	{
		Calendar local = Calendar.getInstance();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the time fields, so only the date set below remains.
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		utc.add(Calendar.DAY_OF_MONTH, iDaysFromToday);
		return utc.getTimeInMillis();
	}

	/** Draws an unlock code of six cells: the top row, then down the right column and back one. */
	private static void drawCode(UnlockDialog dialog)
	{
		UnlockControl control = (UnlockControl)dialog.findViewById(R.id.UnlockControlMain);
		// The control is split into a 3 by 3 grid of square cells, each a third of the smaller
		// side. On a 300 by 240 control, each cell is 80 px and the grid is shifted right by (300
		// - 240) / 2 = 30 px.
		int iSide = Math.min(control.getWidth(), control.getHeight()) / 3;
		int iLeft = (control.getWidth() - iSide * 3) / 2;
		// Each pair is a row and a column; the touch point is the cell's centre, so cell {0, 2} in
		// the example above lands at x = 30 + 160 + 40 = 230, y = 40.
		int[][] cells = {{0, 0}, {0, 1}, {0, 2}, {1, 2}, {2, 2}, {2, 1}};
		long lNow = SystemClock.uptimeMillis();
		for(int i = 0; i < cells.length; i++)
		{
			float x = iLeft + cells[i][1] * iSide + iSide / 2f, y = cells[i][0] * iSide + iSide / 2f;
			// The first cell starts the stroke with DOWN, the rest continue it with MOVE, and UP
			// at the last cell ends it; every event shares one timestamp.
			control.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if(i == cells.length - 1)
				control.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle();
	}

	/**
	 * Returns the view's top edge in window coordinates, so distances between views in the same
	 * window can be compared.
	 */
	private static int top(View view)
	{
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[1];
	}

	/** The view is shown, has a size and lies inside the given view on the screen. */
	private static void assertInside(View outer, View view)
	{
		assertNotNull(view);
		int[] o = new int[2], v = new int[2];
		// Both positions are taken on screen so that views in different parents can be compared.
		outer.getLocationOnScreen(o);
		view.getLocationOnScreen(v);
		// The message names a TextView by its text and any other view by its resource entry name.
		String sView = view instanceof TextView ? ((TextView)view).getText().toString() : view.getResources().getResourceEntryName(view.getId());
		assertTrue(sView + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		// All four edges of view must fall within outer's bounds.
		assertTrue(sView + " lies inside", v[0] >= o[0] && v[1] >= o[1] && v[0] + view.getWidth() <= o[0] + outer.getWidth() && v[1] + view.getHeight() <= o[1] + outer.getHeight());
	}

	/**
	 * Climbs from a view inside a list item up to the list's direct child, which is that item's
	 * row.
	 */
	private static View rowOf(ListView list, View view)
	{
		while(view.getParent() != list)
			view = (View)view.getParent();
		return view;
	}

	/** The shown text view that reads sText (trimmed). */
	private static TextView shownText(View view, String sText)
	{
		// Depth first, the first shown TextView whose trimmed text equals sText wins; a view that
		// is not shown never matches, and null means there is no match anywhere in the tree.
		if(view instanceof TextView && view.isShown() && sText.equals(((TextView)view).getText().toString().trim()))
			return (TextView)view;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				TextView found = shownText(((ViewGroup)view).getChildAt(i), sText);
				if(found != null)
					return found;
			}
		return null;
	}

	private static Button find(View view, String sText)
	{
		// Returns null when the matching text is not on a Button, so callers cannot click a plain
		// label by mistake.
		View found = shownText(view, sText);
		return found instanceof Button ? (Button)found : null;
	}
}
