/*
 * Drives the event and task edit screens and the task and opportunity view screens under
 * Robolectric as a user reaches them, then reads back the rows they write. show builds an activity
 * through setup and idles. add clicks a list's Add title-bar button, checks the captured intent's
 * target class and shows that class itself. reach sums a field's offsets up to its scroll view,
 * scrolls there and asserts the field lies inside the scroll view's window bounds. tap sends a
 * touch pair to a view's centre, and type reaches an EditText before setting its text. Task rows
 * are inserted straight through App.DB and opened with a VIEW intent on the task content URI.
 */
package com.zaldanix.clusbsync.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.GridPickerDialog;
import com.zaldanix.clusbsync.dialogs.RecurringEditPromptDialog;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The event and task edit screens and the task and opportunity views as the user reaches them:
 * every field sits in the scroll view and can be scrolled to, the emoji button is tapped on the
 * screen, what is typed into the fields is saved, the alarm buttons show only for a due alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest extends ProgramTest
{
	/**
	 * Builds the activity with the intent, runs it through Robolectric's setup (create, start,
	 * resume, visible) and calls idle() before handing it back.
	 */
	private static <T extends Activity> T show(Class<T> cls, Intent intent)
	{
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The screen the list's Add button starts. */
	private static <T extends Activity> T add(Activity list, Class<T> cls)
	{
		// The started intent is only captured from the shadow, not launched. The test checks its
		// target class and then builds that activity itself from the same intent.
		click(list, TitleBarHelper.TITLEBAR_ADD);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return show(cls, next);
	}

	/** Scrolls field into view inside scroll, as a finger would, and checks it shows there with a size. */
	private static <T extends View> T reach(ScrollView scroll, T field)
	{
		// Each view's getTop is relative to its own parent, so summing tops up the chain gives the
		// field's offset from the scroll view's content top. Example: a field at top 40 inside a
		// row at top 300 inside content at 0 gives 340. The scroll view's own top is never added.
		int iTop = 0;
		View view = field;
		// The loop ends at the scroll view or at a parent that is not a View, such as the view
		// root. In the second case the field was outside the scroll view and the next assert
		// fails.
		for(; view != scroll && view.getParent() instanceof View; view = (View)view.getParent())
			iTop += view.getTop();
		assertTrue("inside the scroll view: " + field, view == scroll);
		// ScrollView clamps scrollTo to its scrollable range, so a field near the bottom may sit
		// lower than the viewport top. The on-screen check below still requires it to fit inside.
		scroll.scrollTo(0, iTop);
		idle();
		int[] at = new int[2], box = new int[2];
		field.getLocationInWindow(at);
		scroll.getLocationInWindow(box);
		assertTrue("shown with a size: " + field, field.isShown() && field.getWidth() > 0 && field.getHeight() > 0);
		// Both locations are in window coordinates. The field must start at or below the scroll
		// view's top and end at or above its bottom, so a field taller than the scroll view fails
		// here.
		assertTrue("on screen: " + field, at[1] >= box[1] && at[1] + field.getHeight() <= box[1] + scroll.getHeight());
		return field;
	}

	/** A finger tap at the middle of view, sent to the activity's window. */
	private static void tap(Activity activity, View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Centre of the view in window coordinates. Example: a 200x80 view at (10, 500) is tapped
		// at (110, 540).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long lNow = SystemClock.uptimeMillis();
		// A DOWN and then an UP at the same point, 50 ms apart, go through the activity's normal
		// touch dispatch. Unlike performClick, a view covering the target gets the touch instead
		// of the button.
		activity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * reach runs before the cast, so text is only set on a field shown inside the scroll view. A
	 * field that is not an EditText fails with ClassCastException.
	 */
	private static void type(ScrollView scroll, View field, String sText)
	{
		((EditText)reach(scroll, field)).setText(sText);
	}

	@Test
	public void theEventEditFieldsScrollIntoViewAndTheEmojiButtonIsTappedOpen()
	{
		// The list is opened with the intent DejaLink builds for the events screen; add then
		// requires its Add button to start EventActivity.
		EventsListActivity list = show(EventsListActivity.class, DejaLink.getEventActivityIntent(m_context, 4));
		EventActivity edit = add(list, EventActivity.class);
		ScrollView scroll = (ScrollView)edit.findViewById(R.id.event_scrollview);
		// reach fails on the first of these fields that is outside the scroll view, not shown or
		// without a size.
		for(int iField : new int[] {R.id.event_subject, R.id.event_start_date_button, R.id.event_start_time_button, R.id.event_end_date_button,
				R.id.spinnerDuration, R.id.event_all_day_checkbox, R.id.event_alarm_spinner, R.id.SpinnerRecurringType, R.id.event_location,
				R.id.button_category_add, R.id.event_note, R.id.buttonMore})
			reach(scroll, edit.findViewById(iField));
		// More shows the rest, down to the last check box
		edit.findViewById(R.id.buttonMoreControl).performClick();
		idle();
		// reach asserts isShown, so any of these fields still hidden after the More click fails
		// the test.
		for(int iField : new int[] {R.id.button_link_add, R.id.SpinnerBusyStatus, R.id.ButtonRingtone, R.id.CheckBoxPrivate, R.id.SpinnerTimeZone,
				R.id.checkBoxInCardLayoutAlwaysShowMore})
			reach(scroll, edit.findViewById(iField));

		// The emoji button is reached first so that its window position is valid, then tapped with
		// touch events. The newest dialog must be a showing GridPickerDialog.
		tap(edit, reach(scroll, edit.findViewById(R.id.buttonEmoji)));
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof GridPickerDialog);
		assertTrue(picker.isShowing());
	}

	@Test
	public void anEventTypedIntoTheEditScreenIsSaved()
	{
		EventsListActivity list = show(EventsListActivity.class, DejaLink.getEventActivityIntent(m_context, 4));
		EventActivity edit = add(list, EventActivity.class);
		ScrollView scroll = (ScrollView)edit.findViewById(R.id.event_scrollview);
		// Each text goes through type, so every field is scrolled into view and checked before it
		// is filled.
		type(scroll, edit.findViewById(R.id.event_subject), "Anniversary dinner");
		type(scroll, edit.findViewById(R.id.event_location), "Harbour inn");
		type(scroll, edit.findViewById(R.id.event_note), "Table by the window");
		// Yearly by date: the interval reads in years
		assertTrue(reach(scroll, (ButtonSpinner)edit.findViewById(R.id.SpinnerRecurringType)).setSelection(RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE));
		idle();
		// setSelection is given the recurrence type constant as a position, so this relies on the
		// spinner's item order matching the RecurringHelper type values, and its boolean result
		// must be true. Afterwards the interval label must read "Years".
		assertEquals("Years", ((TextView)reach(scroll, edit.findViewById(R.id.TextViewInterval))).getText().toString());
		click(edit, TitleBarHelper.TITLEBAR_SAVE);

		// The saved row is found by subject. Its rrule is parsed back through a RecurringHelper,
		// so the recurrence type is checked rather than the exact rule text.
		Cursor cursor = App.DB.getEvents(new String[] {"location", "note", "rrule"}, "subject=?", new String[] {"Anniversary dinner"}, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Harbour inn", cursor.getString(0));
		assertEquals("Table by the window", cursor.getString(1));
		assertEquals(RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE, new RecurringHelper(cursor.getString(2), 0, null, null).m_iRecurrenceType);
		cursor.close();
	}

	@Test
	public void aTaskTypedIntoTheEditScreenIsSaved()
	{
		TasksListActivity list = show(TasksListActivity.class, new Intent(m_context, TasksListActivity.class));
		TaskActivity edit = add(list, TaskActivity.class);
		ScrollView scroll = (ScrollView)edit.findViewById(R.id.task_scrollview);
		type(scroll, edit.findViewById(R.id.task_subject), "Renew the passport");
		type(scroll, edit.findViewById(R.id.task_location), "Town hall");
		type(scroll, edit.findViewById(R.id.task_project), "Travel");
		type(scroll, edit.findViewById(R.id.task_note), "Two photos");
		// One click on the private check box, so the saved row's private column must read 1.
		reach(scroll, (CheckBox)edit.findViewById(R.id.CheckBoxPrivate)).performClick();
		// The attachment list is only reached, not changed, to show it lies inside the scroll view
		// with a size.
		reach(scroll, edit.findViewById(R.id.attachmentListControl));
		click(edit, TitleBarHelper.TITLEBAR_SAVE);

		// The tasks table is read directly with raw SQL by subject, and private is read as an
		// integer.
		Cursor cursor = App.DB.mySqlDatabaseHelper.rawQuery("SELECT location, project, note, private FROM tasks WHERE subject=?", new String[] {"Renew the passport"});
		assertTrue(cursor.moveToFirst());
		assertEquals("Town hall", cursor.getString(0));
		assertEquals("Travel", cursor.getString(1));
		assertEquals("Two photos", cursor.getString(2));
		assertEquals(1, cursor.getInt(3));
		cursor.close();
	}

	/** Today as the untimed UTC noon value the program stores for due dates. */
	private static long noonToday()
	{
		// Takes today's year, month and day in the default time zone and rebuilds that date at
		// 12:00:00 in UTC. clear() first zeroes every other field, including milliseconds.
		// Example: local day D gives D at 12:00 UTC whatever the local offset.
		java.util.Calendar local = java.util.Calendar.getInstance();
		java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(java.util.Calendar.YEAR), local.get(java.util.Calendar.MONTH), local.get(java.util.Calendar.DAY_OF_MONTH), 12, 0, 0);
		return utc.getTimeInMillis();
	}

	/**
	 * Inserts a task with only subject, alarm time and note set, and returns the id from
	 * App.DB.insertTask. The tests pass an alarm of 0 for a task without an alarm.
	 */
	private long task(String sSubject, long lAlarm, String sNote)
	{
		ContentValues values = new ContentValues();
		values.put("subject", sSubject);
		values.put("alarmDateTime", lAlarm);
		values.put("note", sNote);
		return App.DB.insertTask(values);
	}

	/** The intent the task list sends to view a task. */
	private Intent view(Class<? extends Activity> cls, long lId)
	{
		// ACTION_VIEW on Tasks.CONTENT_URI plus the id, aimed at cls. The opportunity view is
		// opened with the same task URI.
		return new Intent(m_context, cls).setAction(Intent.ACTION_VIEW).setData(ContentUris.withAppendedId(Tasks.CONTENT_URI, lId));
	}

	@Test
	public void theTaskViewShowsTheAlarmButtonsOnlyForADueAlarm()
	{
		// One task's alarm lies a minute in the past, so it is due; the other has alarm 0.
		long lDue = task("Call the bank", System.currentTimeMillis() - 60000, "");
		long lNone = task("Buy stamps", 0, "");
		TaskViewActivity alarmed = show(TaskViewActivity.class, view(TaskViewActivity.class, lDue));
		// On the due task only the NewInterface pair is checked as shown. On the plain task all
		// four alarm buttons, in both variants, must not be shown.
		assertTrue(alarmed.findViewById(R.id.ButtonDismissAlarmNewInterface).isShown());
		assertTrue(alarmed.findViewById(R.id.ButtonSnoozeAlarmNewInterface).isShown());
		TaskViewActivity plain = show(TaskViewActivity.class, view(TaskViewActivity.class, lNone));
		// The subject check proves the plain view loaded its row, so a blank screen cannot pass
		// the not-shown checks below.
		assertEquals("Buy stamps", ((TextView)plain.findViewById(R.id.TextViewSubject)).getText().toString());
		for(int iButton : new int[] {R.id.ButtonDismissAlarmNewInterface, R.id.ButtonSnoozeAlarmNewInterface, R.id.ButtonDismissAlarm, R.id.ButtonSnoozeAlarm})
			assertFalse(plain.findViewById(iButton).isShown());
	}

	@Test
	public void viewScreensListAttachmentsWithoutAnAddButton()
	{
		long lId = task("Buy stamps", 0, "");
		// Gone for good, not only while the attachment row is hidden
		assertEquals(View.GONE, show(TaskViewActivity.class, view(TaskViewActivity.class, lId)).findViewById(R.id.buttonAddAttachment).getVisibility());
		// The opportunity view gets the same task id, so both view screens are checked on one row.
		assertEquals(View.GONE, show(OpportunityViewActivity.class, view(OpportunityViewActivity.class, lId)).findViewById(R.id.buttonAddAttachment).getVisibility());
	}

	@Test
	public void theOpportunityViewShowsItsFieldsInTheScrollView()
	{
		// The note holds labelled lines, and the stage shown must be the Stage line's value
		// "Proposal". The Est. Close Date line is left empty.
		long lId = task("Fleet renewal", 0, "Probability: 40\nTotal: 12000\nProcess: Sales\nStage: Proposal\nEst. Close Date: ");
		OpportunityViewActivity opportunity = show(OpportunityViewActivity.class, view(OpportunityViewActivity.class, lId));
		ScrollView scroll = (ScrollView)opportunity.findViewById(R.id.ScrollView01);
		assertEquals("Proposal", reach(scroll, (TextView)opportunity.findViewById(R.id.textViewOpportunityStage)).getText().toString());
		assertEquals("Fleet renewal", reach(scroll, (TextView)opportunity.findViewById(R.id.TextViewSubject)).getText().toString());
	}

	@Test
	public void aRecurringTaskAsksForAllOrThisInstanceBeforeItsEditScreen()
	{
		// Start, recurrence start and the rule's start all use today's noon in UTC, the form
		// noonToday produces.
		long lDue = noonToday();
		ContentValues values = new ContentValues();
		values.put("subject", "Water the plants");
		values.put("startTimestamp", lDue);
		// A weekly rule with no end date, built through RecurringHelper and stored as its RRULE
		// text.
		values.put("rrule", new RecurringHelper(RecurringHelper.RECURRENCETYPE_WEEKLY, lDue, RecurringHelper.ENDDATE_NONE, 1,
				RecurringHelper.DAYOFWEEK_MONDAY, 0, "").toRRule());
		values.put("recurrenceStartDate", lDue);
		long lId = App.DB.insertTask(values);
		TaskViewActivity task = show(TaskViewActivity.class, view(TaskViewActivity.class, lId));
		// Edit from the task view starts its screen for a result, so the intent comes from
		// getNextStartedActivityForResult.
		click(task, TitleBarHelper.TITLEBAR_EDIT);
		Intent next = shadowOf(task).getNextStartedActivityForResult().intent;
		TaskActivity edit = show(TaskActivity.class, next);

		// The prompt is shown by the edit screen as it starts, before any field is touched.
		RecurringEditPromptDialog prompt = (RecurringEditPromptDialog)ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertTrue(prompt.findViewById(R.id.ButtonAllInstances).isShown());
		assertTrue(prompt.findViewById(R.id.ButtonThisInstance).isShown());
		// The Future button exists in the prompt but is not shown. The Past button is not in the
		// dialog's views at all, so findViewById returns null.
		assertFalse(prompt.findViewById(R.id.ButtonFutureInstances).isShown());
		assertEquals(null, prompt.findViewById(R.id.ButtonPastInstances));
		prompt.findViewById(R.id.ButtonAllInstances).performClick();
		idle();
		// All instances closes the prompt and leaves the edit screen on the series, whose weekly
		// rule shows the day-of-week button.
		assertFalse(prompt.isShowing());
		ScrollView scroll = (ScrollView)edit.findViewById(R.id.task_scrollview);
		assertEquals("Water the plants", reach(scroll, (TextView)edit.findViewById(R.id.task_subject)).getText().toString());
		assertTrue(reach(scroll, edit.findViewById(R.id.ButtonRecurringDayOfWeek)).isShown());
	}
}
