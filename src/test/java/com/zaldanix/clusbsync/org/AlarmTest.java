/*
 * Exercises alarm scheduling, firing and notification actions against Robolectric's shadow
 * AlarmManager and NotificationManager. Records are inserted through App.DB and
 * DejaLink.startSetNextAlarm schedules them; the work that follows runs as the main looper is
 * idled. waitFor polls a condition while idling the looper, and waitForAlarm and
 * waitForNotification build on it. findAlarm matches a scheduled alarm by its receiver class or by
 * its intent action. fire sends an alarm's PendingIntent as the system would, and sendAction sends
 * the notification action whose title matches.
 */
package com.zaldanix.clusbsync.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.zaldanix.clusbsync.AlarmBroadcast;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.GenericBroadcastReceiver;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;

import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Alarms: an event with an alarm is scheduled with the AlarmManager, firing posts its
 * notification, the notification's snooze reschedules it; a task alarm fires and its dismiss
 * clears it; the new-day broadcast rolls overdue tasks to today and schedules the next new day.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends ProgramTest
{
	/**
	 * Both managers are fetched in setUp before each test, and the shadows of these instances are
	 * the ones inspected.
	 */
	private AlarmManager m_cAlarmManager;
	private NotificationManager m_cNotificationManager;

	@Before
	public void setUp()
	{
		m_cAlarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
		m_cNotificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void eventAlarmIsScheduledFiredAndSnoozed() throws Exception
	{
		// The event starts five minutes from now and lasts an hour.
		long lStart = System.currentTimeMillis() + 5 * 60000L;
		ContentValues values = new ContentValues();
		values.put("subject", "Board meeting");
		values.put("startTimestampUTC", lStart);
		values.put("endTimestampUTC", lStart + 3600000L);
		// Local timestamps are the UTC ones plus the default zone's offset at the start; in a zone
		// at UTC+2 that adds 7,200,000 ms.
		values.put("startTimestampLocal", lStart + TimeZone.getDefault().getOffset(lStart));
		values.put("endTimestampLocal", lStart + TimeZone.getDefault().getOffset(lStart) + 3600000L);
		values.put("alarmMins", 10);
		long lEventId = App.DB.insertEvent(values);
		// As the event screen does on save
		App.DB.addInternalEvent(lEventId);
		// The main-looper handler ties the scheduling to the looper that waitFor idles, so
		// waitForAlarm can see its result.
		DejaLink.startSetNextAlarm(m_context, false, true, new Handler(Looper.getMainLooper()));

		ShadowAlarmManager.ScheduledAlarm alarm = waitForAlarm(EventAlarm.class);
		assertNotNull("the event alarm is scheduled", alarm);

		// Fire it: the notification is posted
		fire(alarm);
		Notification notification = waitForNotification();
		assertNotNull("firing posts the notification", notification);
		// Title and text are joined because the subject may sit in either, and the joined text
		// doubles as the failure message.
		assertTrue(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)) + String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)),
				(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)) + String.valueOf(notification.extras.get(Notification.EXTRA_TEXT))).contains("Board meeting"));

		// Snooze from the notification: it goes away and the alarm comes back later
		sendAction(notification, m_context.getString(R.string.snooze));
		// Snoozing must remove every posted notification, not just this one.
		assertTrue("snooze clears the notification", waitFor(() -> shadowOf(m_cNotificationManager).getAllNotifications().isEmpty()));
		// The stored alarm time must be more than four minutes ahead, leaving a minute of slack
		// under the five-minute snooze for time spent polling.
		assertTrue("snooze moves the alarm about five minutes on", waitFor(() -> alarmTime(App.AlarmDB.getAlarmIDByEventID(lEventId)) > System.currentTimeMillis() + 4 * 60000L));
		assertNotNull("snooze reschedules the alarm", waitForAlarm(EventAlarm.class));
	}

	@Test
	public void taskAlarmFiresAndIsDismissed() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("subject", "Send the invoice");
		values.put("startTimestamp", untimed(0));
		// An alarm time one minute in the past makes the task's alarm already due when scheduled.
		values.put("alarmDateTime", System.currentTimeMillis() - 60000L);
		long lTaskId = App.DB.insertTask(values);
		// As the task screen does on save
		DejaLink.startSetNextAlarm(m_context, true, true, new Handler(Looper.getMainLooper()));

		ShadowAlarmManager.ScheduledAlarm alarm = waitForAlarm(TaskAlarm.class);
		assertNotNull("the task alarm is scheduled", alarm);
		fire(alarm);
		Notification notification = waitForNotification();
		assertNotNull("firing posts the notification", notification);

		// With the completion dialog on, Complete opens the dialog screen instead of completing
		App.setPrefBool("historyUseCompletionDialog", true);
		// The completion-dialog pref is set before Complete is sent, so the action opens a screen
		// instead of completing the task.
		sendAction(notification, m_context.getString(R.string.action_complete));
		assertTrue("complete opens the completion dialog", waitFor(() -> {
			// Drains the started activities in order, skipping any without a component, until the
			// first TransparentActivity, whose "id" extra must be the task's id.
			for(Intent started = shadowOf(m_context).getNextStartedActivity(); started != null; started = shadowOf(m_context).getNextStartedActivity())
				if(started.getComponent() != null && started.getComponent().getClassName().equals(TransparentActivity.class.getName()))
					return started.getLongExtra("id", 0) == lTaskId;
			return false;
		}));

		sendAction(notification, m_context.getString(R.string.dismiss));
		assertTrue("dismiss clears the notification", waitFor(() -> shadowOf(m_cNotificationManager).getAllNotifications().isEmpty()));
		// A task alarm id of 0 means the task has no stored alarm left.
		assertTrue("dismiss clears the alarm", waitFor(() -> App.AlarmDB.getTaskAlarmId(lTaskId) == 0));
	}

	@Test
	public void newDayBroadcastRollsTheDay() throws Exception
	{
		// Automatic rollover is switched on, so the new-day broadcast moves overdue tasks.
		App.setPrefLong(m_context, "taskRolloverAuto", 1L);
		ContentValues values = new ContentValues();
		values.put("subject", "Water the plants");
		// The task starts two days back, which makes it overdue.
		values.put("startTimestamp", untimed(-2));
		long lTaskId = App.DB.insertTask(values);

		Intent intent = new Intent(GenericBroadcastReceiver.ACTION_NEWDAY);
		intent.setClass(m_context, GenericBroadcastReceiver.class);
		// The broadcast is aimed at the receiver class explicitly, as a scheduled new-day alarm
		// would deliver it.
		m_context.sendBroadcast(intent);

		assertTrue("the overdue task is rolled to today", waitFor(() -> {
			Cursor cursor = App.DB.getTasks(new String[]{"startTimestamp"}, "autoid=?", new String[]{Long.toString(lTaskId)}, null);
			// The task counts as rolled if its start is no earlier than 43,200,000 ms, twelve
			// hours, before today's untimed value; a missing row counts as not rolled.
			boolean bToday = cursor != null && cursor.moveToFirst() && cursor.getLong(0) >= untimed(0) - 43200000L;
			if(cursor != null)
				cursor.close();
			return bToday;
		}));
		// Handling the broadcast schedules the next one, found by its action rather than by a
		// receiver class.
		assertTrue("the next new day is scheduled", waitFor(() -> findAlarm(GenericBroadcastReceiver.ACTION_NEWDAY) != null));
	}

	@Test
	public void deletingAnEventKeepsTheAlarmOfATaskWithTheSameId() throws Exception
	{
		// The older notification style, as picked in the alarm options
		App.setPrefLong(m_context, "notificationStyle41", 0L);
		// The style pref is set and then re-read with getNotificationStyle(m_context, true);
		// finally restores -1 and re-reads it, so later tests do not run with this style.
		AlarmBroadcast.getNotificationStyle(m_context, true);
		try
		{
			long lStart = System.currentTimeMillis() + 60 * 60000L;
			ContentValues values = new ContentValues();
			values.put("subject", "Dentist");
			values.put("startTimestampUTC", lStart);
			values.put("endTimestampUTC", lStart + 3600000L);
			values.put("startTimestampLocal", lStart + TimeZone.getDefault().getOffset(lStart));
			values.put("endTimestampLocal", lStart + TimeZone.getDefault().getOffset(lStart) + 3600000L);
			values.put("alarmMins", 10);
			long lEventId = App.DB.insertEvent(values);
			App.DB.addInternalEvent(lEventId);
			// Tasks are inserted until the task id reaches the event id, so the two tables hold a
			// record with the same number. If task ids were already past the event's, the loop
			// would stop at once and the equality check fails.
			long lLastTaskId = 0;
			while(lLastTaskId < lEventId)
			{
				values = new ContentValues();
				values.put("subject", "Call the bank");
				values.put("startTimestamp", untimed(1));
				values.put("alarmDateTime", lStart);
				lLastTaskId = App.DB.insertTask(values);
			}
			final long lTaskId = lLastTaskId;
			assertEquals("the task has the event's number", lEventId, lTaskId);
			DejaLink.startSetNextAlarm(m_context, true, true, new Handler(Looper.getMainLooper()));
			assertTrue("both alarms are stored", waitFor(() -> App.AlarmDB.getAlarmIDByEventID(lEventId) != 0 && App.AlarmDB.getTaskAlarmId(lTaskId) != 0));

			// Deleting the event must remove only the alarm keyed to the event id, while the task
			// alarm with the same number stays.
			App.DB.deleteEvent(lEventId);
			assertEquals("the event's alarm goes", 0, App.AlarmDB.getAlarmIDByEventID(lEventId));
			assertTrue("the task's alarm stays", App.AlarmDB.getTaskAlarmId(lTaskId) != 0);
		}
		finally
		{
			App.setPrefLong(m_context, "notificationStyle41", -1L);
			AlarmBroadcast.getNotificationStyle(m_context, true);
		}
	}

	/**
	 * Returns the stored time of an alarm row, or 0 when there is no such row.
	 */
	private static long alarmTime(long lAlarmId)
	{
		Cursor cursor = App.AlarmDB.getAlarmByID(lAlarmId);
		// Column 3 of the alarm row holds its time in milliseconds.
		long lTime = (cursor != null && cursor.moveToFirst()) ? cursor.getLong(3) : 0;
		if(cursor != null)
			cursor.close();
		return lTime;
	}


	/**
	 * Sends the alarm's PendingIntent directly, as the AlarmManager would when the alarm comes
	 * due.
	 */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
	{
		alarm.operation.send();
	}

	private void sendAction(Notification notification, String sTitle) throws Exception
	{
		assertNotNull("the notification has actions", notification.actions);
		for(Notification.Action action: notification.actions)
		{
			// contentEquals is used because action.title is a CharSequence that need not be a
			// String.
			if(sTitle.contentEquals(action.title))
			{
				action.actionIntent.send();
				return;
			}
		}
		// No matching title fails the test, naming the missing action.
		throw new AssertionError("no action " + sTitle);
	}

	/**
	 * target is either a receiver Class, matched by the saved intent's component class name, or a
	 * String, matched by its action; alarms without a PendingIntent are skipped.
	 */
	private ShadowAlarmManager.ScheduledAlarm findAlarm(Object target)
	{
		for(ShadowAlarmManager.ScheduledAlarm alarm: shadowOf(m_cAlarmManager).getScheduledAlarms())
		{
			PendingIntent pi = alarm.operation;
			if(pi == null)
				continue;
			Intent intent = shadowOf(pi).getSavedIntent();
			if(target instanceof Class && intent.getComponent() != null && intent.getComponent().getClassName().equals(((Class<?>)target).getName()))
				return alarm;
			if(target instanceof String && target.equals(intent.getAction()))
				return alarm;
		}
		return null;
	}

	private ShadowAlarmManager.ScheduledAlarm waitForAlarm(Class<?> receiver) throws Exception
	{
		final ShadowAlarmManager.ScheduledAlarm[] found = new ShadowAlarmManager.ScheduledAlarm[1];
		// The one-slot array lets the lambda keep the alarm it found; on timeout the result of
		// waitFor is ignored and null is returned.
		waitFor(() -> (found[0] = findAlarm(receiver)) != null);
		return found[0];
	}

	private Notification waitForNotification() throws Exception
	{
		waitFor(() -> !shadowOf(m_cNotificationManager).getAllNotifications().isEmpty());
		// Returns the first posted notification, or null if none arrived within the wait.
		return shadowOf(m_cNotificationManager).getAllNotifications().isEmpty() ? null : shadowOf(m_cNotificationManager).getAllNotifications().get(0);
	}

	/**
	 * Polls the condition up to 150 times and returns whether it came true; each round idles the
	 * main looper for 200 ms of looper time and then sleeps 100 ms of real time, so the real
	 * sleeping totals at most 15 s.
	 */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for(int i = 0; i < 150; i++)
		{
			// The condition is checked after idling, so queued main-thread work is done before
			// each check.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			if(condition.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
